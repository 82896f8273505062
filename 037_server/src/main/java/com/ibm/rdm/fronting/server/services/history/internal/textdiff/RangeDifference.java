package com.ibm.rdm.fronting.server.services.history.internal.textdiff;

/**
 * One range of a two-way comparison: a run of ranges that is the same on both sides (NOCHANGE)
 * or a run on the left replaced by a run on the right (CHANGE). Starts and lengths count ranges
 * of the comparators, not characters.
 */
class RangeDifference {

	/** The two sides are the same in this range. */
	public static final int NOCHANGE = 0;

	/** The left side was replaced by the right side; either side may be empty. */
	public static final int CHANGE = 2;

	private final int kind;
	private final int leftStart;
	private final int leftLength;
	private final int rightStart;
	private final int rightLength;

	/**
	 * Right start and length come before the left ones; every caller has to pass them in this
	 * order.
	 */
	RangeDifference(int kind, int rightStart, int rightLength, int leftStart, int leftLength) {
		this.kind = kind;
		this.rightStart = rightStart;
		this.rightLength = rightLength;
		this.leftStart = leftStart;
		this.leftLength = leftLength;
	}

	public int kind() {
		return kind;
	}

	public int leftStart() {
		return leftStart;
	}

	public int leftLength() {
		return leftLength;
	}

	/**
	 * The end is exclusive: start 3 with length 2 gives 5.
	 */
	public int leftEnd() {
		return leftStart + leftLength;
	}

	public int rightStart() {
		return rightStart;
	}

	public int rightLength() {
		return rightLength;
	}

	public int rightEnd() {
		return rightStart + rightLength;
	}

	@Override
	public String toString() {
		// Any kind other than NOCHANGE prints as CHANGE.
		return "RangeDifference {" + (kind == NOCHANGE ? "NOCHANGE" : "CHANGE") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", Left: (" + leftStart + ", " + leftLength + ") Right: (" + rightStart + ", " + rightLength + ")}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
