package com.fenverio.utils;

import java.util.Arrays;

/**
 * A byte buffer that is searched and read from its read point (FramedMatcher's frame parsing).
 * Positions count from the read point at the time they were found.
 * <p>
 * A take reads bytes and moves the read point past them. A take of zero bytes (skipping to a
 * position) and a take at the read point (pos null, the end of a frame) commit: the bytes before
 * the read point are dropped. Other takes are tentative: the next append rolls the read point back
 * to the last commit, so a frame whose head was read before its rest arrived is parsed again whole.
 */
public class ByteSearcher {

    public static class Position {
        public int pos;

        Position(int pos) {
            this.pos = pos;
        }
    }

    private byte[] data = new byte[1024];

    /**
     * size is the number of bytes held, start the last commit, cursor the read point.
     */
    private int size;

    private int start;

    private int cursor;

    public static ByteSearcher create() {
        return new ByteSearcher();
    }

    /** Adds bytes at the end; the read point goes back to the last commit. */
    public void append(byte[] src, int offset, int len) {
        // Drops the bytes before the last commit; with size 100 and start 40 the 60 bytes left
        // move to the front.
        System.arraycopy(data, start, data, 0, size - start);
        size -= start;
        start = 0;
        // Positions found before this append are no longer valid.
        cursor = 0;
        if (size + len > data.length) {
            // Grows to double, or to exactly the bytes needed when that is more.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
        }
        System.arraycopy(src, offset, data, size, len);
        size += len;
    }

    /** The first occurrence of pattern from the read point, or null. */
    public Position find(byte[] pattern) {
        return search(pattern, 0);
    }

    /** The first occurrence of pattern that starts after position after, or null. */
    public Position findAfter(byte[] pattern, Position after) {
        if (after == null) {
            return null;
        }
        // Starts one byte after after, so a match there is skipped while an overlapping one can
        // still be found.
        return search(pattern, after.pos + 1);
    }

    private Position search(byte[] pattern, int from) {
        // A match must fit wholly within the held bytes; a negative from is treated as the read
        // point.
        for (int i = cursor + Math.max(from, 0); i + pattern.length <= size; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                // The position is counted from the read point, not from the buffer's start.
                return new Position(i - cursor);
            }
        }
        return null;
    }

    /** The position n bytes after p. */
    public Position shift(Position p, int n) {
        // Not checked against the held bytes; take clamps it.
        return new Position(p.pos + n);
    }

    /** a.pos - b.pos; Integer.MIN_VALUE when either is missing. */
    public int distance(Position a, Position b) {
        if (a == null || b == null) {
            // The sentinel makes a test such as distance(a, b) >= n fail when either end was not
            // found.
            return Integer.MIN_VALUE;
        }
        return a.pos - b.pos;
    }

    /**
     * Reads n bytes at pos (at the read point when pos is null; fewer when fewer are held) and
     * moves the read point past them.
     */
    public byte[] take(Position pos, int n) {
        // A position past the held bytes gives an empty array rather than throwing.
        int from = Math.min(cursor + (pos == null ? 0 : pos.pos), size);
        int to = Math.min(from + n, size);
        byte[] out = Arrays.copyOfRange(data, from, to);
        cursor = to;
        // Only these two kinds of take commit; any other leaves start where it was.
        if (pos == null || n == 0) {
            start = cursor;
        }
        return out;
    }
}
