/*
 * Wraps outgoing payloads in frames and recovers payloads from incoming bytes. matchOutgoing
 * builds AAAA, a little-endian 4-byte length, GGGG, the payload and EEEE, then forwards the frame.
 * matchIncoming appends received bytes to one ByteSearcher kept across calls. It forwards each
 * complete payload to linked nodes through a callback, and partial frames wait there for later
 * data.
 */
package com.fenverio.a.net;

import com.fenverio.a.match.MatchNode;
import com.fenverio.utils.ByteSearcher;
import com.fenverio.utils.ResultCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FramedMatcher extends MatchNode {

	/*
	 * Format:
	 * 
	 * [AAAA][HEADER][GGGG]D1D2D3D4....[EEEE].....
	 */
	private StringBuffer buffer;
	private ByteArrayOutputStream output;
	private ByteSearcher searcher;
	public FramedMatcher() {
		super();
		buffer = new StringBuffer("");
		output = new ByteArrayOutputStream();
		searcher = ByteSearcher.create();
	}

	public void feed(byte[] data, int len ,ResultCallback<Integer> callback) {
		feedFrames(data, 0, len,callback);
	}

	public void feedFrames(byte[] data, int offset, int len,final ResultCallback<Integer> callback) {

		searcher.append(data, offset, len);
		ByteSearcher.Position startMarker = searcher.find("AAAA".getBytes());
		if (startMarker == null) return;

		searcher.take(startMarker, 0);

		startMarker = searcher.find("AAAA".getBytes());
		ByteSearcher.Position bodyMarker = searcher.findAfter(
				"GGGG".getBytes(), startMarker);
		ByteSearcher.Position endMarker = searcher.findAfter(
				"EEEE".getBytes(), bodyMarker);

		if (startMarker == null) return;

		while (true) {
			startMarker = searcher.find("AAAA".getBytes());
			if (startMarker == null)
				return;

			searcher.take(startMarker, 0);

			startMarker = searcher.find("AAAA".getBytes());
			bodyMarker = searcher.findAfter(
					"GGGG".getBytes(),  startMarker);
			if (bodyMarker == null)
				return;

			// the start marker and the 4-byte length must sit right before GGGG
			int headLength =  searcher.distance(bodyMarker, startMarker);

			// Any other gap means this AAAA is not a real header; stepping one byte past it lets
			// the next pass look for a later AAAA.
			if (headLength != 8) {
				startMarker.pos ++;
				searcher.take(startMarker,0);
				continue;
			}

			startMarker.pos += "AAAA".length();

			byte[] headLenData = searcher.take(startMarker, 4);

			ByteBuffer bBuf = ByteBuffer.wrap(headLenData);
			bBuf.order(ByteOrder.LITTLE_ENDIAN);
			// Read little-endian, as matchOutgoing writes it.
			int frameLen = bBuf.getInt();

			// Rejects negative lengths and lengths whose payload plus both markers would overflow
			// int in the shifts below.
			if (frameLen < 0 || frameLen > Integer.MAX_VALUE - "GGGG".length() - "EEEE".length()) {
				continue;
			}

			bodyMarker = searcher.find(
					"GGGG".getBytes());
			// For frameLen 5 with GGGG at p, the payload spans p+4 to p+8 and the EEEE search
			// starts at p+8, so a trailer at p+9 is found.
			ByteSearcher.Position frameEof = searcher.findAfter(
					"EEEE".getBytes(), searcher.shift(bodyMarker, "GGGG".getBytes().length + frameLen - 1));
			
			ByteSearcher.Position nextFrame =  searcher.shift(bodyMarker,"GGGG".getBytes().length + frameLen);

			headLength =  searcher.distance(frameEof, nextFrame);

			// Zero distance means EEEE begins exactly where the payload ends, so the frame is
			// complete.
			if (headLength == 0) {
				
				
				ByteSearcher.Position frameContentH = searcher.shift(bodyMarker, 4);
				byte[] frameContent = searcher.take(frameContentH, frameLen);
				
				// Only the payload array is passed; the callback gets no length or offset.
				callback.process(frameContent, 0, 0, 0);

				searcher.take(null,  "EEEE".getBytes().length);

			} else if (frameEof == null) {
				// its end is not buffered yet: the next append reads the frame again from its start
				return;
			} else {
				buffer.delete(0, 1);
			}
			
		}

	}

	@Override
	public int matchOutgoing(byte[] text, int len) {		
		// For len 5 this allocates 4+4+4+5+4 = 21 bytes.
		ByteBuffer bBuf = ByteBuffer.allocate("AAAA".length() + 4 +
		"GGGG".length() + len + "EEEE".length());
		bBuf.order(ByteOrder.LITTLE_ENDIAN);
		bBuf.put("AAAA".getBytes());
		bBuf.putInt(len);
		bBuf.put("GGGG".getBytes());
		bBuf.put(text, 0, len);
		bBuf.put("EEEE".getBytes());
		byte[] buffer = bBuf.array();

		return super.matchOutgoing(buffer, buffer.length);
	}

	@Override
	public int matchIncoming(byte[] text, int len) {
		feed(text, len, new ResultCallback<Integer>() {
			@Override
			public Integer process(Object data, int arg1, int arg2, int arg3) {
				if (data instanceof String) {
					byte[] buffer = ((String) data).getBytes();
					FramedMatcher.super.matchIncoming(buffer, buffer.length);
				} else {
					byte[] buffer = (byte[]) data;
					FramedMatcher.super.matchIncoming(buffer, buffer.length);
				}
				return null;
			}
		});

		// Results of forwarding are dropped; this always reports 0.
		return 0;
	}
}
