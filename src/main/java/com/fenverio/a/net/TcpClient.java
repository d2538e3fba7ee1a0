/*
 * Acts as the socket endpoint of a MatchNode graph, connecting on a background thread.
 * matchOutgoing writes bytes to the socket. Bytes read go first to an optional callback, then the
 * unconsumed part goes to linked nodes. The constructor starts the thread, which waits for start()
 * or close() before connecting. Connection flags are volatile because the worker and callers share
 * them.
 */
package com.fenverio.a.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenverio.a.match.MatchNode;
import com.fenverio.utils.ResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient extends MatchNode {

	private Handler handler;
	private Socket socket;
	private final  String host;
	private final  int port;
	private Runnable onConnected;
	private  byte[] readBuffer = null;
	private final int bufferSize;

	private ConnectionThread worker = null;
	private boolean reconnect = true;
	private volatile boolean connected;
	private volatile boolean started;
	private volatile boolean stopped;
	private volatile boolean failed;

	public TcpClient(Looper looper, String host, int port, int bufferSize, final Runnable onConnected) {
		super();
		socket = null;
		readBuffer = null;
		worker = null;
		reconnect = true;
		this.host = host;
		this.port = port;
		this.bufferSize = bufferSize;
		this.onConnected = onConnected;
		handler = new Handler(looper);

		if (worker == null) {
			worker = new ConnectionThread();
			worker.setName(host + ":" + port);
			worker.start();
		}

	}

	public void start() {
		this.started = true;
	}
	public TcpClient(Looper looper, String host, int port,  Runnable onConnected) {
		this(looper, host, port, 1024, onConnected);
	}

	/**
	 * Setting the stop flag before closing the socket makes the interrupted read end the worker
	 * loop instead of reconnecting; the join waits at most one second.
	 */
	public int close() {

		try {
			if (socket != null) {
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (worker != null)
			worker.requestStop();

		if (socket != null) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (worker != null) {
			try {
				worker.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	/**
	 * Blocks the caller, polling every 100 ms, until a connect succeeds or an attempt fails;
	 * returns -1 on failure, 0 once len bytes are flushed.
	 */
	public int write(byte[] buffer, int len) {
		
		while ((connected == false) && (failed == false)) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (failed) {
			return - 1;
		}
		
		OutputStream os;
		try {
			os = socket.getOutputStream();
			os.write(buffer, 0, len);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Returns -1 both on IOException and at end of stream, and the worker loop treats both alike.
	 */
	public int read(byte[] buffer) {
		int ret = -1;
		try {
			if (socket.isConnected() == false)
				return -1;
			InputStream in;
			in = socket.getInputStream();
			ret = in.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;

	}

	@Override
	public int matchOutgoing(byte[] buffer, int len) {
		return write(buffer, len);
	}

	@Override
	public int matchIncoming(byte[] buffer, int len) {
		return super.matchIncoming(buffer, len);
	}

	ResultCallback<Integer> callback;
	public void setCallback(ResultCallback<Integer> callback) {
		this.callback = callback;
	}

	private class ConnectionThread extends Thread {
		public void requestStop() {
			TcpClient.this.stopped = true;
		}

		/**
		 * Each call replaces socket; failed is cleared first so writers keep waiting through the
		 * 3-second attempt.
		 */
		private void connect() {
			// do connect here

			failed = false;
			try {
				socket = new Socket();
				InetSocketAddress socketAddress = new InetSocketAddress(
						InetAddress.getByName(host), port);
				socket.setTcpNoDelay(true);
				socket.setReuseAddress(true);
				socket.connect(socketAddress, 3000);
			} catch (IOException e) {

				Log.e("TCPClient", "connect " + host + ":" + port + "timeout");
				failed = true;
				return;
			}

			connected = true;

			try {
				// connected

				if (onConnected != null) {
					// Runs on the looper's thread after every successful connect, reconnects
					// included.
					handler.post(onConnected);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}

		@Override
		public void run() {

			// Polling lets close() before start() end the thread without connecting.
			while(!started && !stopped) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (stopped) return;
			connect();
			while (!stopped) {	

				// Reused for every read, so nodes handed it directly must not keep it past the
				// call.
				if (readBuffer == null) {
					readBuffer = new byte[bufferSize];
				}

				int len = read(readBuffer);

				if (len  > 0) {
					int consumed = 0;

					if (callback != null) {
						byte[] buffer = new byte[len];
						System.arraycopy(readBuffer, 0, buffer, 0, len);
						// The callback gets a copy and returns how many leading bytes it consumed;
						// for len 10 and consumed 4, the last 6 bytes from offset 4 go on.
						consumed = callback.process(buffer, 0,len,0);

					}

					if (consumed == 0) {
						if (len - consumed > 0) {
							matchIncoming(readBuffer, len);
						}
					} else {
						int diff = len - consumed ;
						if (diff > 0) {
							byte[] buffer = new byte[diff];
							System.arraycopy(readBuffer, consumed, buffer,0, buffer.length);
							matchIncoming(buffer,  buffer.length);
						}						
					}


				} else if (len < 0) {
					// After a failed connect the socket is unconnected, so read returns -1 here
					// and a retry follows after 500 ms.
					connected = false;
					if (socket.isConnected()) {
						try {
							socket.shutdownInput();
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							socket.shutdownOutput();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					try {
						if (socket.isClosed() == false)
							socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (stopped == false && reconnect) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							connect();
						}
					}

				} 
			}	
			connected = false;
			

		}
	}

	public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}

}
