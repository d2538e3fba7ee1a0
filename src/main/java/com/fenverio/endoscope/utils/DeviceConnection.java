package com.fenverio.endoscope.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenverio.endoscope.AppContext;
import com.fenverio.utils.ResultCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Process-wide shell channel to the camera board: TCP port 8899, text lines both ways. The board
 * greets each connection with one line; that reply goes to the response callback, which then
 * sends the shell lines. Lines go out through the base-class queue once the socket is connected.
 */
public class DeviceConnection extends BaseConnection {

    private static final String TAG = "DeviceConnection";

    private static final int PORT = 8899;

    private static DeviceConnection instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile Socket socket;

    private volatile boolean connected;

    private volatile boolean failed;

    private volatile ResultCallback responseCallback;

    public static synchronized DeviceConnection getInstance() {
        if (instance == null) {
            instance = new DeviceConnection();
        }
        return instance;
    }

    /**
     * Opens a new connection to the board (closing the previous one); the board's reply is handed
     * to the callback on the main thread.
     */
    public void setResponseCallback(ResultCallback callback) {
        responseCallback = callback;
        // Closes the previous socket first; its reader then ends, and since socket no longer holds
        // it, it leaves the flags alone.
        onReset();
        // A fresh socket every time, since a closed Java socket cannot connect again.
        final Socket s = new Socket();
        socket = s;
        // Both false: isBusy holds queued lines until connect succeeds or fails.
        connected = false;
        failed = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // connect and readLine block, so they run on their own thread.
                read(s);
            }
        }, TAG).start();
    }

    /** Queues one shell line for the board. */
    public int sendString(String line) {
        // One line per call: "\n" appended, UTF-8 encoded.
        return enqueue((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Back to the default reading: later replies are only logged. */
    public void readDefault() {
        responseCallback = null;
    }

    private void read(Socket s) {
        AppContext app = AppContext.getInstance();
        // An empty serverIp falls back to the board's fixed address.
        String host = StringUtils.isEmpty(app.serverIp) ? app.defaultHost : app.serverIp;
        try {
            // Gives up after 3000 ms; the failure lands in finally and queued lines are then
            // dropped.
            s.connect(new InetSocketAddress(StringUtils.formatHost(host), PORT), 3000);
            connected = true;
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                final String reply = line;
                Log.i(TAG, "reply: " + reply);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read when the post runs, so replies posted before
                        // readDefault are then only logged.
                        ResultCallback callback = responseCallback;
                        if (callback != null) {
                            callback.process(reply, 0, 0, 0);
                        }
                    }
                });
            }
        } catch (IOException e) {
            Log.e(TAG, "shell channel to " + host + ":" + PORT + " closed: " + e);
        } finally {
            // Only the current socket sets the state; a replaced connection ends without touching
            // it.
            if (socket == s) {
                failed = true;
                connected = false;
            }
        }
    }

    /** Lines wait while the connection is being set up; after a failure they are dropped. */
    @Override
    public boolean isBusy(byte[] data) {
        return !connected && !failed;
    }

    @Override
    public int dispatch(byte[] data) {
        Socket s = socket;
        // After a failure or a reset no line is written; -1 goes back to the queue.
        if (s == null || !connected) {
            Log.e(TAG, "not connected, line dropped");
            return -1;
        }
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int onReset() {
        Socket s = socket;
        // Cleared before closing, so the reader's finally sees another socket and does not mark
        // failure.
        socket = null;
        connected = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
