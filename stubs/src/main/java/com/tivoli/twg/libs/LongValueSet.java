/*
 * Stand-in for com.tivoli.twg.libs.LongValueSet of the systems-management server's libraries,
 * which can't be had: a sorted set of long values (managed object ids), without repeats.
 */
package com.tivoli.twg.libs;

import java.io.Serializable;
import java.util.Arrays;

public class LongValueSet implements Serializable {

	private long[] values = new long[0];

	public LongValueSet() {
	}

	/** Adds v unless it is there already; returns true when it was added. */
	public synchronized boolean InsertValue(long v) {
		int at = Arrays.binarySearch(values, v);
		if (at >= 0)
			return false;
		int ins = -at - 1;
		long[] n = new long[values.length + 1];
		System.arraycopy(values, 0, n, 0, ins);
		n[ins] = v;
		System.arraycopy(values, ins, n, ins + 1, values.length - ins);
		values = n;
		return true;
	}

	public synchronized boolean RemoveValue(long v) {
		int at = Arrays.binarySearch(values, v);
		if (at < 0)
			return false;
		long[] n = new long[values.length - 1];
		System.arraycopy(values, 0, n, 0, at);
		System.arraycopy(values, at + 1, n, at, values.length - at - 1);
		values = n;
		return true;
	}

	public synchronized boolean Contains(long v) {
		return Arrays.binarySearch(values, v) >= 0;
	}

	public boolean containsValue(Long v) {
		return v != null && Contains(v.longValue());
	}

	/** Adds count values of the array, from offset on. */
	public void InsertArray(long[] a, int offset, int count) {
		for (int i = offset; i < offset + count && i < a.length; i++)
			InsertValue(a[i]);
	}

	public synchronized int Length() {
		return values.length;
	}

	public synchronized long GetValue(int index) {
		return values[index];
	}

	/** The values found in both sets; null when either set is null. */
	public static LongValueSet Intersect(LongValueSet a, LongValueSet b) {
		if (a == null || b == null)
			return null;
		LongValueSet r = new LongValueSet();
		for (int i = 0; i < a.Length(); i++) {
			if (b.Contains(a.GetValue(i)))
				r.InsertValue(a.GetValue(i));
		}
		return r;
	}

	public String toString() {
		return Arrays.toString(values);
	}
}
