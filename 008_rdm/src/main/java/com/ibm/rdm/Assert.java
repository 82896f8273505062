package com.ibm.rdm;

/**
 * Checks of what a method is given. A failed check is logged and stops the method with an
 * IllegalArgumentException naming the value.
 */
public abstract class Assert {

	public static final void assertNotNull(String sName, Object oValue) {
		if (oValue == null) {
			// The failure is logged before the throw, so it is on record even if a caller catches
			// the exception.
			RdmDebug.error("Assert: " + sName + " is null");
			throw new IllegalArgumentException(sName + " is null");
		}
	}
}
