package com.ibm.team.repository.service.mapping;

/**
 * Marks the current thread as one that runs the server rename itself, so that its queries are let through while a
 * rename is in progress. The marks nest: {@link #setCurrentThreadAllowedAccess()} returns the previous mark, which
 * {@link #resetCurrentThreadAllowedAccess(Boolean)} puts back.
 */
public final class QueryDuringServerRenameAccessController {

	/**
	 * There is no initial value, so a thread that was never marked reads null.
	 */
	private static final ThreadLocal<Boolean> ALLOWED = new ThreadLocal<Boolean>();

	private QueryDuringServerRenameAccessController() {
	}

	/**
	 * Allows the current thread access.
	 *
	 * @return the previous mark of the thread (null when it had none)
	 */
	public static Boolean setCurrentThreadAllowedAccess() {
		Boolean previous = ALLOWED.get();
		ALLOWED.set(Boolean.TRUE);
		return previous;
	}

	/**
	 * Puts back the mark returned by {@link #setCurrentThreadAllowedAccess()}.
	 */
	public static void resetCurrentThreadAllowedAccess(Boolean previous) {
		if (previous == null) {
			// remove() rather than set(null), so a thread that had no mark again has no entry.
			// Callers should pass back the value that setCurrentThreadAllowedAccess returned, in a
			// finally block.
			ALLOWED.remove();
		} else {
			ALLOWED.set(previous);
		}
	}
}
