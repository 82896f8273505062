package com.ibm.rdm.base;

import java.io.Serializable;

/**
 * An RDM version as text "major.minor.service.build", e.g. "4.20.3.10330". A part that is
 * missing or not a number reads as -1.
 */
public class RdmVersion implements Serializable {

	private final String sVersion;
	private final int[] aiParts = { -1, -1, -1, -1 };

	public RdmVersion(String sVersion) {
		this.sVersion = sVersion;
		// Null gives no parts, so all four stay -1.
		String[] asParts = sVersion == null ? new String[0] : sVersion.trim().split("\\.");
		// For example, "4.20" gives 4, 20, -1, -1. Parts past the fourth are ignored.
		for (int i = 0; i < asParts.length && i < aiParts.length; i++) {
			try {
				aiParts[i] = Integer.parseInt(asParts[i]);
			} catch (NumberFormatException nfe) {
				aiParts[i] = -1;
			}
		}
	}

	/**
	 * -1 when the version has fewer than four numeric parts.
	 */
	public int getBuildNumber() {
		return aiParts[3];
	}

	public String toString() {
		return sVersion;
	}
}
