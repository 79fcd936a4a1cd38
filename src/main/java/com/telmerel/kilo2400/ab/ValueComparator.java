/*
 * Orders the keys of a count map by their counts, largest first. Equal counts fall back to the
 * keys' own order, so a TreeMap built with it keeps every key.
 */
package com.telmerel.kilo2400.ab;

import java.util.Comparator;
import java.util.Map;

public class ValueComparator implements Comparator<String> {
	public ValueComparator(Map<String, Long> base) {
		mBase = base;
	}

	@Override
	public int compare(String a, String b) {
		int byCount = mBase.get(b).compareTo(mBase.get(a));
		return byCount != 0 ? byCount : a.compareTo(b);
	}

	private Map<String, Long> mBase;
}
