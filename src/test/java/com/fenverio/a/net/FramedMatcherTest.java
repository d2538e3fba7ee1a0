/*
 * Checks FramedMatcher's frames end to end: frame runs each payload through one matcher's
 * matchOutgoing and keeps the bytes it writes, and those bytes are then fed to a fresh matcher's
 * matchIncoming, whose incoming node appends each payload it hands on to received. The tests cover
 * a frame read whole, frames split across 3-byte reads behind junk that holds a start marker, a
 * frame with a negative length, and a frame longer than one read.
 */
package com.fenverio.a.net;

import com.fenverio.a.match.MatchNode;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The frames of the UDP 8866 and TCP 8877 links: what matchOutgoing writes comes out of matchIncoming whole. */
public class FramedMatcherTest {

    /**
     * Shared by every framer a test makes; JUnit builds a new test instance for each test method,
     * so it starts empty each time.
     */
    private final List<String> received = new ArrayList<String>();

    /** A framer whose matchOutgoing output is collected, and whose matchIncoming frames go to received. */
    private FramedMatcher framer(final ByteArrayOutputStream wire) {
        FramedMatcher framer = new FramedMatcher();
        // The outgoing node gets the framed bytes and copies them to the wire stream that frame
        // reads back.
        framer.linkOutgoing(new MatchNode() {
            @Override
            public int matchOutgoing(byte[] text, int len) {
                wire.write(text, 0, len);
                return 0;
            }
        });
        // The incoming node gets each payload the matcher passes on, decoded as UTF-8 so the
        // asserts can compare text.
        framer.linkIncoming(new MatchNode() {
            @Override
            public int matchIncoming(byte[] text, int len) {
                received.add(new String(text, 0, len, StandardCharsets.UTF_8));
                return 0;
            }
        });
        return framer;
    }

    /**
     * Builds frames with the real encoder rather than by hand, so the tests follow whatever layout
     * matchOutgoing writes.
     */
    private byte[] frame(String payload) {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        framer(wire).matchOutgoing(bytes, bytes.length);
        return wire.toByteArray();
    }

    @Test
    public void framesComeOutWholeSplitAndBehindGarbage() {
        byte[] one = frame("first");
        byte[] two = frame("second");
        FramedMatcher reader = framer(new ByteArrayOutputStream());

        // A frame given in one read must be passed on at once.
        reader.matchIncoming(one, one.length);
        assertEquals("[first]", received.toString());

        // garbage with a stray start marker, then two frames, fed a few bytes per read
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // "AAAA" inside the junk looks like a frame start; the real frames behind it must still
        // come out, and none may be lost to it.
        stream.write("xxAAAAyy".getBytes(StandardCharsets.US_ASCII), 0, 8);
        stream.write(two, 0, two.length);
        stream.write(one, 0, one.length);
        byte[] all = stream.toByteArray();
        // Three bytes per read, the last read shorter through Math.min (a 10-byte stream gives 3,
        // 3, 3 and 1), so frame edges fall mid-read.
        for (int i = 0; i < all.length; i += 3) {
            byte[] part = new byte[Math.min(3, all.length - i)];
            System.arraycopy(all, i, part, 0, part.length);
            reader.matchIncoming(part, part.length);
        }
        // The first "first" is left from the whole-frame read above.
        assertEquals("[first, second, first]", received.toString());
    }

    @Test
    public void frameWithBadLengthIsSkipped() {
        // 16 bytes: the start marker, a little-endian length of -5, then the "GGGG" and "EEEE"
        // markers with no payload; nothing from it may reach received, and the good frame after it
        // must.
        ByteBuffer bad = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        bad.put("AAAA".getBytes(StandardCharsets.US_ASCII)).putInt(-5)
                .put("GGGG".getBytes(StandardCharsets.US_ASCII)).put("EEEE".getBytes(StandardCharsets.US_ASCII));
        byte[] good = frame("ok");
        FramedMatcher reader = framer(new ByteArrayOutputStream());
        reader.matchIncoming(bad.array(), 16);
        reader.matchIncoming(good, good.length);
        assertEquals("[ok]", received.toString());
    }

    @Test
    public void frameLongerThanOneReadComesOutWhole() {
        // 300 copies of "AAAAEEEE" give 2400 payload bytes made of marker text, so markers inside
        // a payload must not end the frame; framed, it spans three 1024-byte reads.
        StringBuilder payload = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            payload.append("AAAAEEEE");
        }
        byte[] big = frame(payload.toString());
        FramedMatcher reader = framer(new ByteArrayOutputStream());
        // the control link reads 1024 bytes at a time
        for (int i = 0; i < big.length; i += 1024) {
            byte[] part = Arrays.copyOfRange(big, i, Math.min(i + 1024, big.length));
            reader.matchIncoming(part, part.length);
        }
        // Exactly one frame, equal to the whole payload.
        assertEquals(Arrays.asList(payload.toString()), received);
    }
}
