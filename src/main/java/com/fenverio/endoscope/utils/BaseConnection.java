/*
 * Sends outgoing byte payloads one at a time on a dedicated HandlerThread, so a subclass's
 * dispatch, isBusy and onReset all run on that one thread. Callers add payloads with enqueue,
 * which appends to a shared queue and posts a drain message. Each handler message checks isBusy
 * first and, while it returns true, re-posts itself every 100 ms instead of blocking.
 * scheduleReset posts a reset message that waits until the link is idle and the queue is empty,
 * then hands control to onReset.
 */
package com.fenverio.endoscope.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;

public abstract class BaseConnection {

    /**
     * Owns the looper the handler runs on, so every handleMessage branch and every abstract
     * callback runs on this thread, not on the caller's.
     */
    private HandlerThread thread;

    private Handler handler;

    /**
     * Written by enqueue on the caller's thread and read and removed on the handler thread, so it
     * relies on Vector's synchronized methods.
     */
    private Vector<byte[]> pending = new Vector<byte[]>();

    public BaseConnection() {

        // getThreadName is called from this constructor, so an override runs before the subclass's
        // own field initializers have run.
        thread = new HandlerThread(getThreadName());

        thread.start();

        handler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {

                // Retry interval in milliseconds, used whenever a message is put off because
                // isBusy returned true.
                final int DELAY = 100;

                switch (msg.what) {

                    // Sends msg.obj directly without the queue, reposting the same payload until
                    // isBusy is false.
                    case 1:

                        if (isBusy((byte[]) msg.obj)) {

                            Message m = handler.obtainMessage(msg.what, msg.obj);

                            handler.sendMessageDelayed(m, DELAY);

                        } else {

                            dispatch((byte[]) msg.obj);

                        }

                        break;

                    case 2:

                        // enqueue posts one drain message per item, so later messages often find
                        // the queue already empty and do nothing.
                        if (pending.size() > 0) {

                            // Only the head is tested and is not removed while busy, so queue
                            // order is kept across retries.
                            if (isBusy(pending.get(0))) {

                                Message m = handler.obtainMessage(msg.what);

                                handler.sendMessageDelayed(m, DELAY);

                            } else {

                                byte[] data = pending.remove(0);

                                // A null payload is removed but never dispatched.
                                if (data != null) {

                                    dispatch(data);
                                }

                                // With more items left, the thread sleeps 100 ms and then posts
                                // another drain 100 ms later, so this chain spaces sends by about
                                // 200 ms; drain messages posted by enqueue can still send sooner.
                                if (!pending.isEmpty()) {

                                    try {

                                        // Sleeping blocks the handler thread, so no other message,
                                        // including a reset, is handled meanwhile.
                                        Thread.sleep(100);

                                    } catch (InterruptedException e) {

                                        e.printStackTrace();

                                    }

                                    Message m = handler.obtainMessage(msg.what);

                                    handler.sendMessageDelayed(m, DELAY);

                                }

                            }

                        }

                        break;

                    // A reset also waits until the connection is not busy and the queue is sent.
                    // It then drops pending send messages, calls onReset, and clears the queue.
                    case 3:

                        // scheduleReset posts this message without an object, so isBusy receives
                        // null here.
                        if (isBusy((byte[]) msg.obj) || !pending.isEmpty()) {

                            Message m = handler.obtainMessage(msg.what, msg.obj);

                            handler.sendMessageDelayed(m, DELAY);

                        } else {

                            handler.removeMessages(2);

                            handler.removeMessages(1);

                            onReset();

                            pending.clear();
                        }

                        break;

                    default:
                        break;

                }

            }

        };

    }

    /**
     * Lets subclasses create handlers or clients on the same thread that dispatches.
     */
    public Looper getLooper() {
        return thread.getLooper();
    }

    /**
     * Returning true puts off the current send or reset by 100 ms; data is the payload, or null
     * for a reset.
     */
    public abstract boolean isBusy(byte[] data);

    public abstract int onReset();

    public abstract int dispatch(byte[] data);

    protected String getThreadName() {

        return this.getClass().getSimpleName();

    }

    protected void quitThread() {

        thread.quit();

    }

    /**
     * 入队
     */
    public int enqueue(byte[] data) {

        // One drain message is posted per call, and 0 is returned whether or not a send succeeds
        // later.
        pending.add(data);

        handler.obtainMessage(2).sendToTarget();

        return 0;

    }

    /**
     * delay is in milliseconds; the reset still waits for the queue to empty after it fires, and 0
     * is always returned.
     */
    public int scheduleReset(long delay) {

        Message msg = handler.obtainMessage(3);

        handler.sendMessageDelayed(msg, delay);

        return 0;

    }

}
