// Part of the libVLC stand-in (org.videolan.libvlc, not served by any registry): the recording
// format of the stand-in MediaPlayer, MJPEG in AVI (RIFF "AVI ", one "00dc" chunk per JPEG frame,
// an idx1 index), written while recording and read back for playback.
package org.videolan.libvlc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class MjpegAvi {
    private static final int HEADER_SIZE = 224;
    // where the "movi" list's type sits; idx1 offsets count from it
    private static final int MOVI_TYPE_POS = 220;

    /** Appends frames to a new .avi file; close() writes the totals, frame rate and index. */
    static final class Writer {
        private final RandomAccessFile out;
        private final ByteArrayOutputStream index = new ByteArrayOutputStream();
        private final long startNanos = System.nanoTime();
        private int frames, width, height, largestFrame;

        Writer(File file) throws IOException {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(header(0, 0, 0));
        }

        void addFrame(byte[] jpeg, int width, int height) throws IOException {
            this.width = width;
            this.height = height;
            long pos = out.getFilePointer();
            out.write(chunkHeader("00dc", jpeg.length));
            out.write(jpeg);
            if ((jpeg.length & 1) != 0) {
                out.write(0);
            }
            index.write(indexEntry().put(ascii("00dc")).putInt(0x10).putInt((int) (pos - MOVI_TYPE_POS))
                    .putInt(jpeg.length).array(), 0, 16);
            frames++;
            largestFrame = Math.max(largestFrame, jpeg.length);
        }

        void close() throws IOException {
            long moviEnd = out.getFilePointer();
            out.write(chunkHeader("idx1", index.size()));
            out.write(index.toByteArray());
            long fileEnd = out.getFilePointer();
            long micros = (System.nanoTime() - startNanos) / 1000;
            out.seek(0);
            out.write(header(frames > 0 ? (int) (micros / frames) : 0, (int) (fileEnd - 8),
                    (int) (moviEnd - MOVI_TYPE_POS)));
            out.close();
        }

        private byte[] header(int usPerFrame, int riffSize, int moviSize) {
            ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            b.put(ascii("RIFF")).putInt(riffSize).put(ascii("AVI "));
            b.put(ascii("LIST")).putInt(192).put(ascii("hdrl"));
            b.put(ascii("avih")).putInt(56).putInt(usPerFrame).putInt(0).putInt(0).putInt(0x10)
                    .putInt(frames).putInt(0).putInt(1).putInt(largestFrame).putInt(width).putInt(height)
                    .putInt(0).putInt(0).putInt(0).putInt(0);
            b.put(ascii("LIST")).putInt(116).put(ascii("strl"));
            b.put(ascii("strh")).putInt(56).put(ascii("vids")).put(ascii("MJPG")).putInt(0).putInt(0)
                    .putInt(0).putInt(usPerFrame).putInt(1000000).putInt(0).putInt(frames)
                    .putInt(largestFrame).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putShort((short) width).putShort((short) height);
            b.put(ascii("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1)
                    .putShort((short) 24).put(ascii("MJPG")).putInt(width * height * 3).putInt(0).putInt(0)
                    .putInt(0).putInt(0);
            b.put(ascii("LIST")).putInt(moviSize).put(ascii("movi"));
            return b.array();
        }
    }

    /** The frames of an .avi file and their duration. */
    static final class Reader {
        private final RandomAccessFile in;
        private final List<long[]> frames = new ArrayList<>();
        final long usPerFrame;

        Reader(File file) throws IOException {
            in = new RandomAccessFile(file, "r");
            if (!"RIFF".equals(fourcc(0)) || !"AVI ".equals(fourcc(8))) {
                in.close();
                throw new IOException("not an AVI file: " + file);
            }
            long usPerFrame = 0;
            long pos = 12;
            // The lists (hdrl, strl, movi) are walked into, so every chunk is met in file order.
            while (pos + 8 <= in.length()) {
                String id = fourcc(pos);
                long size = int32(pos + 4) & 0xffffffffL;
                if (id.equals("LIST")) {
                    pos += 12;
                    continue;
                }
                if (id.equals("avih")) {
                    usPerFrame = int32(pos + 8);
                } else if (id.endsWith("dc") && Character.isDigit(id.charAt(0))) {
                    frames.add(new long[]{pos + 8, size});
                }
                pos += 8 + size + (size & 1);
            }
            this.usPerFrame = usPerFrame;
        }

        int frameCount() {
            return frames.size();
        }

        long lengthMs() {
            return frames.size() * usPerFrame / 1000;
        }

        byte[] frame(int i) throws IOException {
            long[] f = frames.get(i);
            byte[] data = new byte[(int) f[1]];
            in.seek(f[0]);
            in.readFully(data);
            return data;
        }

        void close() throws IOException {
            in.close();
        }

        private String fourcc(long pos) throws IOException {
            byte[] b = new byte[4];
            in.seek(pos);
            in.readFully(b);
            return new String(b, StandardCharsets.US_ASCII);
        }

        private int int32(long pos) throws IOException {
            in.seek(pos);
            return Integer.reverseBytes(in.readInt());
        }
    }

    private static byte[] chunkHeader(String id, int size) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(ascii(id)).putInt(size).array();
    }

    private static ByteBuffer indexEntry() {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
