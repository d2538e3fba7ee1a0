/*
 * Builds a graph of nodes that pass byte data to one another. Each node keeps one rule per linked
 * node, with a mode for each direction. matchOutgoing and matchIncoming read the matching mode and
 * call the linked node's matchOutgoing or matchIncoming. Subclasses override both methods to
 * transform data, then call the superclass to forward it.
 */
package com.fenverio.a.match;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class MatchNode {
	/**
	 * Keyed by the linked node; HashMap iteration has no link order, so the order in which linked
	 * nodes get data is unspecified.
	 */
	private HashMap<MatchNode,Rule> rules;

	public MatchNode() {
		rules = new HashMap<MatchNode,Rule>();
	}

	// Per linked node: mode 1 passes data on through matchOutgoing, mode 2 through matchIncoming.
	private class Rule {
		int incomingMode;
		int outgoingMode;
	}

	/**
	 * Returns the existing rule, or creates one with both modes 0, which the match methods treat
	 * as no forwarding.
	 */
	private Rule ruleFor(MatchNode node) {
		Rule rule = rules.get(node);
		if (rules.get(node) == null) {
			rule = new Rule();
			rules.put(node, rule);
		}

		return rule;
	}

	/**
	 * Sets only the outgoing mode and returns the target so links chain, as in
	 * a.linkOutgoing(b).linkOutgoing(c).
	 */
	public MatchNode linkOutgoing(MatchNode node) {
		ruleFor(node).outgoingMode = 1;
		return node;
	}

	public MatchNode linkIncoming(MatchNode node) {
		ruleFor(node).incomingMode = 2;
		return node;
	}

	public int setModes(MatchNode node, int incomingMode, int outgoingMode) {
		Rule rule = ruleFor(node);
		rule.incomingMode = incomingMode;
		rule.outgoingMode = outgoingMode;
		return 0;
	}

	public int matchOutgoing(byte[] text,int len) {
		if (rules == null) return -1;
		// Child results are OR-ed together; with no links the result is 0.
		int result = 0;
		Iterator<Entry<MatchNode, MatchNode.Rule>> iter = rules.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<MatchNode, MatchNode.Rule> entry = iter
					.next();
			MatchNode node = entry.getKey();
			Rule rule = entry.getValue();
			if (rule.outgoingMode == 2) {
				result |= node.matchIncoming(text, len);
			} else if (rule.outgoingMode == 1) {
				result |= node.matchOutgoing(text, len);
			}
		}

		return result;
	}

	public int matchIncoming(byte[] text,int len) {
		if (rules == null) return -1;
		int result = 0;
		Iterator<Entry<MatchNode, MatchNode.Rule>> iter  = rules.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<MatchNode, MatchNode.Rule> entry = iter
					.next();
			MatchNode node = entry.getKey();
			Rule rule = entry.getValue();
			if (rule.incomingMode == 2) {
				result |= node.matchIncoming(text, len);
			} else if (rule.incomingMode == 1) {
				result |= node.matchOutgoing(text, len);
			}
		}

		return result;
	}

}
