// Stand-in for libVLC's MediaPlayer (org.videolan.libvlc, not served by any registry). It plays what
// it is given: an http:// MJPEG stream (multipart JPEG parts, each with a Content-Length, as the
// board serves /?action=stream) or a recording (MJPEG .avi, see MjpegAvi). Frames are decoded with
// BitmapFactory, drawn onto the attached video output, and their size is reported through
// IVLCVout.Callback.onNewLayout. Events go to the listener on the main thread with libVLC's event
// numbers. Snapshots are written from the newest frame; toggleRecord writes the frames that arrive
// into an .avi until it is toggled off (or playback stops).
package org.videolan.libvlc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays only MJPEG, either an http(s) multipart stream or an MJPEG .avi recording, decoding each
 * JPEG with BitmapFactory on one thread per play() call; libVLC instead decodes most audio and
 * video formats natively and plays sound as well.
 */
public class MediaPlayer {
    private static final String TAG = "MediaPlayer";

    public static class Event extends VLCEvent {
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int PausableChanged = 270;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends VLCEvent.Listener<MediaPlayer.Event> {
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final VideoOutput videoOutput = new VideoOutput();
    private volatile EventListener listener;
    private volatile boolean videoTrackEnabled = true;
    private Media media;
    private Playback playback;
    private volatile byte[] newestFrame;
    private MjpegAvi.Writer recorder;

    /**
     * The LibVLC argument is not kept, and nothing native is created.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    /** Boards send pictures only: the stand-in has no audio output to choose. */
    public boolean setAudioOutput(String aout) {
        // Always false in this stub; libVLC returns true when it accepts the named audio output.
        return false;
    }

    /** While off, frames are still decoded, reported and recorded, but not drawn. */
    public void setVideoTrackEnabled(boolean enabled) {
        videoTrackEnabled = enabled;
    }

    /** MJPEG frames are whole pictures: there is nothing to deinterlace. */
    public void setDeinterlaceFilter(String filter) {
    }

    public synchronized void setMedia(Media media) {
        this.media = media;
    }

    public synchronized Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Starts the media from its beginning, or resumes it when paused. */
    public synchronized void play() {
        if (playback != null && playback.media == media && playback.isAlive()) {
            playback.setPaused(false);
            return;
        }
        closePlayback();
        if (media != null) {
            playback = new Playback(media);
            playback.start();
        }
    }

    public synchronized void pause() {
        if (playback != null) {
            playback.setPaused(true);
        }
    }

    public synchronized void stop() {
        if (playback != null) {
            closePlayback();
            sendEvent(Event.Stopped);
        }
        stopRecording();
    }

    public synchronized boolean isPlaying() {
        return playback != null && playback.isAlive() && playback.playing && !playback.paused;
    }

    /** The length of a recording in ms; 0 for a live stream. */
    public synchronized long getLength() {
        return playback != null ? playback.lengthMs : 0;
    }

    public synchronized long getTime() {
        return playback != null ? playback.timeMs : 0;
    }

    /** Moves a recording to the given time (ms) and returns it. */
    public synchronized long setTime(long time) {
        if (playback != null) {
            playback.seek(time);
        }
        return time;
    }

    /**
     * Writes the newest frame as a JPEG, scaled to width x height when those are given and differ
     * from the frame's size. False when no frame has arrived yet or the file cannot be written.
     */
    public boolean takeSnapShot(String path, int width, int height) {
        byte[] frame = newestFrame;
        if (frame == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
                out.write(frame);
            } else {
                Bitmap.createScaledBitmap(bitmap, width, height, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "snapshot " + path, e);
            return false;
        }
    }

    /**
     * Starts recording the frames that arrive into directory/name.avi, or, while recording, ends the
     * file. Starting needs something playing.
     */
    public synchronized boolean toggleRecord(String directory, String name) {
        if (recorder != null) {
            stopRecording();
            return true;
        }
        if (playback == null) {
            return false;
        }
        try {
            new File(directory).mkdirs();
            recorder = new MjpegAvi.Writer(new File(directory, name + ".avi"));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "record " + name, e);
            return false;
        }
    }

    private synchronized void stopRecording() {
        if (recorder != null) {
            try {
                recorder.close();
            } catch (IOException e) {
                Log.e(TAG, "record", e);
            }
            recorder = null;
        }
    }

    private synchronized void record(byte[] jpeg, int width, int height) {
        if (recorder != null) {
            try {
                recorder.addFrame(jpeg, width, height);
            } catch (IOException e) {
                Log.e(TAG, "record", e);
                stopRecording();
            }
        }
    }

    private void closePlayback() {
        if (playback != null) {
            playback.close();
            playback = null;
        }
    }

    private void sendEvent(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null) {
                    l.onEvent(new Event(type));
                }
            }
        });
    }

    /** One run of a media on its own thread: reads, decodes, shows and reports its frames. */
    private class Playback extends Thread {
        final Media media;
        volatile boolean playing, paused, closed;
        volatile long timeMs, lengthMs;
        private long seekMs = -1;
        private InputStream stream;
        private int width, height;

        Playback(Media media) {
            super("vlc-playback");
            this.media = media;
        }

        @Override
        public void run() {
            try {
                // Any scheme other than http or https is opened as a local MJPEG .avi recording,
                // not sniffed for its format as libVLC does.
                if ("http".equals(media.uri.getScheme()) || "https".equals(media.uri.getScheme())) {
                    playStream();
                } else {
                    playRecording();
                }
                if (!closed) {
                    playing = false;
                    sendEvent(Event.EndReached);
                }
            } catch (IOException | RuntimeException e) {
                if (!closed) {
                    Log.w(TAG, "playback of " + media.uri + ": " + e);
                    playing = false;
                    sendEvent(Event.EncounteredError);
                }
            }
        }

        private void playStream() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(media.uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
            synchronized (this) {
                stream = in;
                if (closed) {
                    in.close();
                    return;
                }
            }
            started();
            long start = System.currentTimeMillis();
            try {
                int length;
                while ((length = nextPartLength(in)) >= 0) {
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    if (!waitWhilePaused()) {
                        return;
                    }
                    timeMs = System.currentTimeMillis() - start;
                    showFrame(frame);
                }
            } catch (IOException e) {
                // the board went away in the middle of the stream: its end
                if (closed) {
                    return;
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        /** Reads the headers of the next multipart part; its Content-Length, or -1 at the end. */
        private int nextPartLength(InputStream in) throws IOException {
            int length = -1;
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) {
                    if (length >= 0) {
                        return length;
                    }
                    continue;
                }
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            return -1;
        }

        private String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return c == -1 && line.size() == 0 ? null : line.toString("US-ASCII");
        }

        private void playRecording() throws IOException {
            MjpegAvi.Reader avi = new MjpegAvi.Reader(new File(media.uri.getPath()));
            try {
                lengthMs = avi.lengthMs();
                started();
                long frameMs = avi.usPerFrame / 1000;
                for (int i = 0; i < avi.frameCount(); i++) {
                    if (!waitWhilePaused()) {
                        return;
                    }
                    synchronized (this) {
                        if (seekMs >= 0) {
                            i = (int) Math.min(avi.frameCount() - 1, seekMs * 1000 / Math.max(1, avi.usPerFrame));
                            seekMs = -1;
                        }
                    }
                    timeMs = i * avi.usPerFrame / 1000;
                    showFrame(avi.frame(i));
                    synchronized (this) {
                        if (!closed && seekMs < 0) {
                            wait(Math.max(1, frameMs));
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                avi.close();
            }
        }

        private void started() {
            playing = true;
            sendEvent(Event.Playing);
            sendEvent(Event.SeekableChanged);
            sendEvent(Event.PausableChanged);
        }

        private void showFrame(byte[] jpeg) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap == null || closed) {
                return;
            }
            newestFrame = jpeg;
            record(jpeg, bitmap.getWidth(), bitmap.getHeight());
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                if (width == 0) {
                    sendEvent(Event.ESAdded);
                    sendEvent(Event.Vout);
                }
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                videoOutput.newLayout(width, height);
            }
            if (videoTrackEnabled) {
                videoOutput.draw(bitmap);
            }
            sendEvent(Event.TimeChanged);
            sendEvent(Event.PositionChanged);
        }

        /** False once closed. */
        private synchronized boolean waitWhilePaused() {
            try {
                while (paused && !closed) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            return !closed;
        }

        synchronized void setPaused(boolean paused) {
            if (this.paused != paused && playing) {
                this.paused = paused;
                sendEvent(paused ? Event.Paused : Event.Playing);
                notifyAll();
            }
        }

        synchronized void seek(long time) {
            seekMs = time;
            notifyAll();
        }

        synchronized void close() {
            closed = true;
            playing = false;
            notifyAll();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The video output: a SurfaceView, a TextureView or a Surface, and the layout callbacks. */
    private class VideoOutput implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private volatile SurfaceView surfaceView;
        private volatile TextureView textureView;
        private volatile Surface surface;
        private volatile boolean attached;
        private int width, height;

        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
            surfaceView = videoSurfaceView;
            textureView = null;
            surface = null;
        }

        @Override
        public void setVideoView(TextureView videoTextureView) {
            textureView = videoTextureView;
            surfaceView = null;
            surface = null;
        }

        @Override
        public void setVideoSurface(Surface videoSurface, SurfaceHolder surfaceHolder) {
            surface = videoSurface;
            surfaceView = null;
            textureView = null;
        }

        @Override
        public void attachViews() {
            attached = true;
            for (Callback callback : callbacks()) {
                callback.onSurfacesCreated(this);
            }
            // a layout known before the views came is told to them
            if (width * height != 0) {
                newLayout(width, height);
            }
        }

        @Override
        public void detachViews() {
            if (attached) {
                attached = false;
                for (Callback callback : callbacks()) {
                    callback.onSurfacesDestroyed(this);
                }
            }
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        private synchronized List<Callback> callbacks() {
            return new ArrayList<>(callbacks);
        }

        void newLayout(final int width, final int height) {
            this.width = width;
            this.height = height;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Callback callback : callbacks()) {
                        // The visible size always equals the frame size here, and the sample
                        // aspect ratio is always 1:1, whereas libVLC passes the values of the
                        // decoded video.
                        callback.onNewLayout(VideoOutput.this, width, height, width, height, 1, 1);
                    }
                }
            });
        }

        /** Draws the frame over the whole output, when one is attached and ready. */
        void draw(Bitmap bitmap) {
            if (!attached) {
                return;
            }
            Surface target = surface;
            if (surfaceView != null) {
                target = surfaceView.getHolder().getSurface();
            } else if (textureView != null && textureView.getSurfaceTexture() != null) {
                target = new Surface(textureView.getSurfaceTexture());
            }
            if (target == null || !target.isValid()) {
                return;
            }
            Canvas canvas = target.lockCanvas(null);
            canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            target.unlockCanvasAndPost(canvas);
            if (target != surface && textureView != null) {
                target.release();
            }
        }
    }
}
