package com.fenverio.a.match;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class MatchNode {
	private HashMap<MatchNode,Rule> rules;

	public MatchNode() {
		rules = new HashMap<MatchNode,Rule>();
	}

	// Per linked node: mode 1 passes data on through matchB, mode 2 through matchA.
	private class Rule {
		int modeA;
		int modeB;
	}

	private Rule ruleFor(MatchNode node) {
		Rule rule = rules.get(node);
		if (rules.get(node) == null) {
			rule = new Rule();
			rules.put(node, rule);
		}

		return rule;
	}

	public MatchNode linkB(MatchNode node) {
		ruleFor(node).modeB = 1;
		return node;
	}

	public MatchNode linkA(MatchNode node) {
		ruleFor(node).modeA = 2;
		return node;
	}

	public int setModes(MatchNode node, int modeA, int modeB) {
		Rule rule = ruleFor(node);
		rule.modeA = modeA;
		rule.modeB = modeB;
		return 0;
	}

	public int matchB(byte[] text,int len) {
		if (rules == null) return -1;
		int result = 0;
		Iterator<Entry<MatchNode, MatchNode.Rule>> iter = rules.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<MatchNode, MatchNode.Rule> entry = iter
					.next();
			MatchNode node = entry.getKey();
			Rule rule = entry.getValue();
			if (rule.modeB == 2) {
				result |= node.matchA(text, len);
			} else if (rule.modeB == 1) {
				result |= node.matchB(text, len);
			}
		}

		return result;
	}

	public int matchA(byte[] text,int len) {
		if (rules == null) return -1;
		int result = 0;
		Iterator<Entry<MatchNode, MatchNode.Rule>> iter  = rules.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<MatchNode, MatchNode.Rule> entry = iter
					.next();
			MatchNode node = entry.getKey();
			Rule rule = entry.getValue();
			if (rule.modeA == 2) {
				result |= node.matchA(text, len);
			} else if (rule.modeA == 1) {
				result |= node.matchB(text, len);
			}
		}

		return result;
	}

}
