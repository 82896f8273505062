package com.ibm.rdm.fronting.server.services.history.internal.textdiff;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Compares two range comparators by their longest common subsequence of ranges and returns the
 * whole comparison as alternating unchanged and changed ranges, covering both sides from start
 * to end.
 */
class RangeComparatorLCS {

	/**
	 * Above this many cells the middle part (after the common start and end are taken off) is
	 * reported as one change instead of being compared range by range.
	 */
	private static final long MAX_TABLE_SIZE = 20000000L;

	private RangeComparatorLCS() {
	}

	/**
	 * Finds the differences between left and right. The progress monitor may be null; a
	 * cancelled monitor ends the comparison with OperationCanceledException.
	 */
	public static RangeDifference[] findRanges(IProgressMonitor pm, IRangeComparator left, IRangeComparator right) {
		int leftCount = left.getRangeCount();
		int rightCount = right.getRangeCount();

		// common start and end are matched without the table
		int prefix = 0;
		while (prefix < leftCount && prefix < rightCount && left.rangesEqual(prefix, right, prefix)) {
			prefix++;
		}
		int suffix = 0;
		// The suffix is bounded by what the prefix left, so the two never overlap. With left "ab"
		// and right "abab", prefix is 2 and suffix is 0, not 2.
		while (suffix < leftCount - prefix && suffix < rightCount - prefix
				&& left.rangesEqual(leftCount - 1 - suffix, right, rightCount - 1 - suffix)) {
			suffix++;
		}

		int n = leftCount - prefix - suffix;
		int m = rightCount - prefix - suffix;

		// matched[i] is the right index matched to left index prefix + i, or -1
		int[] matched = new int[n];
		// -1 also stays in place for every index when the table is skipped, so the whole middle
		// becomes one change.
		for (int i = 0; i < n; i++) {
			matched[i] = -1;
		}
		// The product is taken as a long so it cannot overflow int. 5000 x 5000 = 25,000,000 is
		// over the limit, so no table is built.
		if (n > 0 && m > 0 && (long) n * m <= MAX_TABLE_SIZE) {
			// lcs[i][j] is the LCS length of the left middle from i and the right middle from j;
			// row n and column m stay 0.
			int[][] lcs = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--) {
				// Cancellation is checked once per row, not per cell.
				checkCanceled(pm);
				for (int j = m - 1; j >= 0; j--) {
					if (left.rangesEqual(prefix + i, right, prefix + j)) {
						lcs[i][j] = lcs[i + 1][j + 1] + 1;
					} else {
						lcs[i][j] = Math.max(lcs[i + 1][j], lcs[i][j + 1]);
					}
				}
			}
			int i = 0;
			int j = 0;
			while (i < n && j < m) {
				// A pair is taken only when it lies on an optimal path; on a tie the left index is
				// skipped first.
				if (left.rangesEqual(prefix + i, right, prefix + j) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
					matched[i] = prefix + j;
					i++;
					j++;
				} else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
					i++;
				} else {
					j++;
				}
			}
		}

		List<RangeDifference> result = new ArrayList<RangeDifference>();
		if (prefix > 0) {
			result.add(new RangeDifference(RangeDifference.NOCHANGE, 0, prefix, 0, prefix));
		}
		int leftPos = prefix;
		int rightPos = prefix;
		int i = 0;
		while (i < n) {
			if (matched[i] < 0) {
				i++;
				continue;
			}
			int leftMatch = prefix + i;
			int rightMatch = matched[i];
			// The gap before a match becomes a CHANGE; addChange drops the gap when both sides are
			// empty.
			addChange(result, leftPos, leftMatch, rightPos, rightMatch);
			// extend the run of consecutive matches
			int run = 1;
			// Matches that advance on both sides together are merged into one NOCHANGE run.
			while (i + run < n && matched[i + run] == rightMatch + run) {
				run++;
			}
			result.add(new RangeDifference(RangeDifference.NOCHANGE, rightMatch, run, leftMatch, run));
			leftPos = leftMatch + run;
			rightPos = rightMatch + run;
			i += run;
		}
		// This is the gap between the last match and the common end.
		addChange(result, leftPos, leftCount - suffix, rightPos, rightCount - suffix);
		if (suffix > 0) {
			result.add(new RangeDifference(RangeDifference.NOCHANGE, rightCount - suffix, suffix, leftCount - suffix, suffix));
		}
		return result.toArray(new RangeDifference[result.size()]);
	}

	private static void addChange(List<RangeDifference> result, int leftFrom, int leftTo, int rightFrom, int rightTo) {
		if (leftTo > leftFrom || rightTo > rightFrom) {
			result.add(new RangeDifference(RangeDifference.CHANGE, rightFrom, rightTo - rightFrom, leftFrom, leftTo - leftFrom));
		}
	}

	private static void checkCanceled(IProgressMonitor pm) {
		if (pm != null && pm.isCanceled()) {
			throw new OperationCanceledException();
		}
	}
}
