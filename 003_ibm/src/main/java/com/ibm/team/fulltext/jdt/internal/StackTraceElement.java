package com.ibm.team.fulltext.jdt.internal;

/**
 * One stack trace line found in a text: where it stands (start and end offsets) and the method it
 * names, qualified and with the type unqualified.
 */
public class StackTraceElement {

	public final int start;

	public final int end;

	public final String methodReference;

	public final String unqualifiedTypeReference;

	/**
	 * Shares its simple name with java.lang.StackTraceElement; outside this package, code without
	 * the import gets the java.lang one.
	 */
	public StackTraceElement(int start, int end, String methodReference, String unqualifiedTypeReference) {
		this.start = start;
		this.end = end;
		this.methodReference = methodReference;
		this.unqualifiedTypeReference = unqualifiedTypeReference;
	}
}
