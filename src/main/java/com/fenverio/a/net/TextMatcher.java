/*
 * Sends a string's default-charset bytes down outgoing links.
 */
package com.fenverio.a.net;

import com.fenverio.a.match.MatchNode;

public class TextMatcher extends MatchNode {
	public int matchText(String data) {
		byte[] buffer = data.getBytes();
		return super.matchOutgoing(buffer,buffer.length);
	}
}
