package com.ibm.rdm.ba.process.ui.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The enumeration values enumerating the valid types of Process diagrams.
 */
public enum ProcessDiagramType implements Enumerator {
	/**
	 * Each constant's value must match its *_VALUE constant below, which get(int) switches on.
	 */
	NONE(0, "none", "none"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	ABSTRACT(1, "abstract", "abstract"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	PRIVATE(2, "private", "private"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	COLLABORATION(3, "collaboration", "collaboration") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	;

	/**
	 * The '<em><b>None</b></em>' value.
	 */
	public static final int NONE_VALUE = 0;

	/**
	 * The '<em><b>Abstract</b></em>' value.
	 */
	public static final int ABSTRACT_VALUE = 1;

	/**
	 * The '<em><b>Private</b></em>' value.
	 */
	public static final int PRIVATE_VALUE = 2;

	/**
	 * The '<em><b>Collaboration</b></em>' value.
	 */
	public static final int COLLABORATION_VALUE = 3;

	/**
	 * An array of all the '<em><b>Process Diagram Type</b></em>' enumerators.
	 */
	private static final ProcessDiagramType[] VALUES_ARRAY =
		new ProcessDiagramType[] {
			NONE,
			ABSTRACT,
			PRIVATE,
			COLLABORATION,
		};

	/**
	 * A public read-only list of all the '<em><b>Process Diagram Type</b></em>' enumerators.
	 */
	public static final List<ProcessDiagramType> VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>Process Diagram Type</b></em>' literal with the specified literal value.
	 */
	public static ProcessDiagramType get(String literal) {
		// Matches on the literal that toString returns. An unknown literal gives null instead of
		// an exception.
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProcessDiagramType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Process Diagram Type</b></em>' literal with the specified name.
	 */
	public static ProcessDiagramType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProcessDiagramType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>Process Diagram Type</b></em>' literal with the specified integer value.
	 */
	public static ProcessDiagramType get(int value) {
		// Any integer outside 0 to 3 yields null.
		switch (value) {
			case NONE_VALUE: return NONE;
			case ABSTRACT_VALUE: return ABSTRACT;
			case PRIVATE_VALUE: return PRIVATE;
			case COLLABORATION_VALUE: return COLLABORATION;
		}
		return null;	
	}

	/**
	 * Only this class can construct instances.
	 */
	private ProcessDiagramType(int value, String name, String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** Name */
	private final String name;
	/** literal */
	private final String literal;
	/** value */
	private final int value;
	
	/**{@inheritDoc} */
	public int getValue() {
	  return value;
	}

	/**{@inheritDoc} */
	public String getName() {
	  return name;
	}

	/**{@inheritDoc} */
	public String getLiteral() {
	  return literal;
	}

	/**
	 * Returns the literal value of the enumerator, which is its string representation.
	 */
	@Override
	public String toString() {
		return literal;
	}
}
