/*
 * Keeps one shared connection to the camera board and encodes commands with CommandCodec, sending
 * them through the BaseConnection queue. connect builds a TcpClient on the worker looper for the
 * host on port 8877 and links a FramedMatcher and a TcpReceiver to it. Sends are held back by
 * isBusy until a second after the Runnable given to the TcpClient has run. The frame filter
 * switches to a second protocol when a frame starts with a marker string; after that, dispatch
 * writes through the FramedMatcher instead of the client. A reset destroys the singleton, so
 * sendInit makes a one-shot session.
 */
package com.fenverio.endoscope.utils;

import android.os.Handler;
import android.util.Log;

import com.fenverio.a.match.MatchNode;
import com.fenverio.a.net.FramedMatcher;
import com.fenverio.a.net.TcpClient;
import com.fenverio.endoscope.AppContext;
import com.fenverio.utils.ResultCallback;

public class CameraManager extends BaseConnection {

    private static CameraManager instance;

    /**
     * Guards the singleton reference and is also held by dispatch while it writes.
     */
    private static Object LOCK = new Object();

    private TcpClient tcpClient = null;

    private FramedMatcher dataSink = null;

    /**
     * Set true only by the delayed task in connect and cleared by connect and destroy; isBusy
     * returns its negation.
     */
    private boolean ready = false;

    private String host;

    private CommandCodec codec;

    /**
     * Only ever set to true in this class, so it stays on until the instance is dropped and a new
     * one starts false.
     */
    private boolean protoV2Detected;

    private ResultCallback<Integer> frameFilter = new ResultCallback() {

        String marker = "protov2:use:di";
    	
		@Override
		public Object process(Object frame, int offset, int length, int extra) {
			return handleFrame(frame, offset, length, extra);
		}
		
		public Integer handleFrame(Object frame, int offset, int length, int extra) {
			
			byte[] data = (byte[]) frame;
			// The whole array is decoded with the platform charset; the offset and length
			// parameters play no part in this check.
			String str = new String(data);
			
			if (str.startsWith(marker)) {
				
				protoV2Detected = true;
				
				// Returns 14, the marker's length, for a marker frame and 0 on every other path.
				return marker.length();
				
			}
			
			if (protoV2Detected) {
				return 0;
			}
			
			// Before the switch, each frame that reaches this filter is decoded as a protobuf
			// message and routed to the listener.
			codec.handleBytes(data);
			
			return 0;
			
		}
		
	};
	
	public static interface CameraListener {
		
		public int onEvent(int msgType, int data, int size);
		
	}
	
	private CameraManager() {
		
		super();
		
		codec = new CommandCodec();
		
	}

	/**
	 * Reuses an existing instance, sets its host and connects, then queues a read of GPIO14;
	 * connect does nothing if a client already exists.
	 */
	public static void start(String host) {

		synchronized (LOCK) {

			if (instance == null) {
				instance = new CameraManager();
			}

			instance.setHost(host);
			
			instance.connect();
			
			instance.readGpio();
			
		}

	}

	public void setHost(String host) {

		this.host = host;

	}

	public void connect() {

		// A second call keeps the existing client, so a host set later takes effect only after
		// destroyInstance.
		if (tcpClient != null)
			return;

		ready = false;

		TcpReceiver receiver = new TcpReceiver();

		dataSink = new FramedMatcher();

		// A null host falls back to the application's default host, and that value is stored back
		// into the field.
		if (host == null)
			host = AppContext.getInstance().defaultHost;

		// The Runnable posts a 1000 ms delay before setting ready, so queued sends wait at least
		// one second after it runs.
		tcpClient = new TcpClient(getLooper(), StringUtils.formatHost(host), 8877,
				new Runnable() {

					@Override
					public void run() {

						Handler handler = new Handler(getLooper());

						final int WAIT = 1000;

						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								ready = true;

							}

						}, WAIT);

					}

				});

		dataSink.linkOutgoing(tcpClient);

		tcpClient.linkIncoming(dataSink).linkIncoming(receiver);

		tcpClient.setCallback(frameFilter);
		
		tcpClient.start();

	}

	public static boolean isRunning() {

		synchronized (LOCK) {

			return instance != null;

		}

	}

	/**
	 * Creates an instance without connecting it; until start or connect runs, dispatch finds no
	 * client and returns -1.
	 */
	public static CameraManager getInstance() {

		synchronized (LOCK) {

			if (instance == null) {

				instance = new CameraManager();

			}

		}

		return instance;

	}

	public void sendInit() {

		enqueue(codec.buildInitMessage());

		// After 1000 ms the reset waits for the init message to leave the queue, then onReset
		// tears the whole singleton down.
		scheduleReset(1000);

	}

	public void sendGpioSetup(String[] gpioIds, int[] values, int[] directions) {

		enqueue(codec.buildGpioSetup(gpioIds, values, directions));
	}

  public void setFrequency(int value){
	  enqueue(codec.buildCustomCmd("set_freq", value, 0));
  }
  
  public void requestAdc(){
	  enqueue(codec.buildCustomCmd("get_adc", 0, 0));
  }
  
	private class TcpReceiver extends MatchNode {

		@Override
		public int matchIncoming(byte[] input, int length) {

			// The length argument is not used; the whole input array is parsed.
			codec.handleBytes(input);

			return 0;

		}

	}

	@Override
	public int dispatch(byte[] data) {

		synchronized (LOCK) {
			// In the second-protocol branch the method falls through to the final return, so it
			// yields -1 even after a write through dataSink.
			if (protoV2Detected) {

				if (dataSink != null) {

					try {

						dataSink.matchOutgoing(data, data.length);

					} catch (Exception e) {

						e.printStackTrace();

					}

				}

			} else {

				if (tcpClient != null) {

					int ret = tcpClient.matchOutgoing(data, data.length);
					Log.e("CameraBroadCtrl", "ret===" + ret + " data length="
							+ data.length);
					// Returns the client's own result for the write; the log line records it along
					// with the payload size.
					return ret;

				} else {

					Log.e("CameraBroadCtrl", "tcp already close");

				}

			}

		}

		return -1;

	}

	@Override
	public int onReset() {
		// Runs on the worker thread; destroyInstance quits that thread's looper, so later queued
		// messages are not delivered.
		Log.e("CameraBroadCtrl", "delayClose");
		destroyInstance();
		return 0;
	}

	/**
	 * data is ignored; only the delayed ready flag decides.
	 */
	@Override
	public boolean isBusy(byte[] data) {

		return !ready;

	}

	public int readGpio() {
		return enqueue(codec.buildReadGpio("GPIO14"));
	}

	public void setListener(CameraListener listener) {
		
		codec.setListener(listener);
		
	}

	private void destroy() {

		// The thread is quit before the client is closed; a null client skips only the close and
		// the field reset.
		super.quitThread();

		if (tcpClient != null) {

			Log.e("CameraBroadCtrl", "destroy");

			ready = false;

			tcpClient.close();

			tcpClient = null;

			dataSink = null;

		}

	}

	/**
	 * Clearing the reference lets the next start or getInstance build a fresh instance with a new
	 * worker thread.
	 */
	public static void destroyInstance() {

		synchronized (LOCK) {

			if (instance != null) {

				instance.destroy();

				instance = null;

			}

		}

	}

	/**
	 * 按 num 将 GPIO17-21 中的一路输出置 0
	 */
	public void setGpioOutput(int num) {

		String[] gpios = new String[] { "GPIO17", "GPIO18", "GPIO19",
				"GPIO20", "GPIO21" };
		int values[] = new int[] { 1, 1, 1, 1, 1 };
		int directions[] = new int[] { 1, 1, 1, 1, 1 };

		// Lines are matched in reverse: num 5 gives case 6 and drives GPIO17 low, num 1 gives case
		// 2 and drives GPIO21 low; any other num leaves all five at 1.
		switch (num + 1) {
		case 6:
			values[0] = 0;
			break;
		case 5:
			values[1] = 0;
			break;
		case 4:
			values[2] = 0;
			break;
		case 3:
			values[3] = 0;
			break;
		case 2:
			values[4] = 0;
			break;
		default:
			break;
		}

		// The setup goes to the shared singleton rather than to this object, so it can create a
		// new unconnected instance if none exists.
		CameraManager.getInstance().sendGpioSetup(gpios, values, directions);

	}

}
