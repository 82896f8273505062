/*
 * Stand-in for JFace's org.eclipse.jface.util.Assert (JFace 3.2 and earlier), which the JFace on the
 * classpath no longer has and which GEF 3.2 still calls: its checks are those of
 * org.eclipse.core.runtime.Assert, which it delegates to.
 */
package org.eclipse.jface.util;

/**
 * Assertions on arguments and state; a failed one throws an
 * org.eclipse.core.runtime.AssertionFailedException.
 */
public final class Assert {

	private Assert() {
	}

	/**
	 * Asserts that the given object is not null.
	 */
	public static void isNotNull(Object object) {
		org.eclipse.core.runtime.Assert.isNotNull(object);
	}

	/**
	 * Asserts that the given object is not null, with the given message if it is.
	 */
	public static void isNotNull(Object object, String message) {
		org.eclipse.core.runtime.Assert.isNotNull(object, message);
	}

	/**
	 * Asserts that the given expression is true; returns it.
	 */
	public static boolean isTrue(boolean expression) {
		return org.eclipse.core.runtime.Assert.isTrue(expression);
	}

	/**
	 * Asserts that the given expression is true, with the given message if it is not; returns it.
	 */
	public static boolean isTrue(boolean expression, String message) {
		return org.eclipse.core.runtime.Assert.isTrue(expression, message);
	}
}
