package com.ibm.team.repository.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>PLEEnablementState</b></em>'.
 * @generated
 */
public final class PLEEnablementState extends AbstractEnumerator {
	/**
	 * The '<em><b>OPT_OUT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OPT_OUT = 0;

	/**
	 * The '<em><b>OPT_IN_FULL</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OPT_IN_FULL = 1;

	/**
	 * The '<em><b>OPT IN SINGLE STREAM PER COMPONENT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OPT_IN_SINGLE_STREAM_PER_COMPONENT = 2;

	/**
	 * The '<em><b>OPT_OUT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PLEEnablementState OPT_OUT_LITERAL = new PLEEnablementState(OPT_OUT, "OPT_OUT", "OPT_OUT");

	/**
	 * The '<em><b>OPT_IN_FULL</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PLEEnablementState OPT_IN_FULL_LITERAL = new PLEEnablementState(OPT_IN_FULL, "OPT_IN_FULL", "OPT_IN_FULL");

	/**
	 * The '<em><b>OPT IN SINGLE STREAM PER COMPONENT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PLEEnablementState OPT_IN_SINGLE_STREAM_PER_COMPONENT_LITERAL = new PLEEnablementState(OPT_IN_SINGLE_STREAM_PER_COMPONENT, "OPT_IN_SINGLE_STREAM_PER_COMPONENT", "OPT_IN_SINGLE_STREAM_PER_COMPONENT");

	/**
	 * An array of all the '<em><b>PLEEnablementState</b></em>' enumerators.
	 * @generated
	 */
	private static final PLEEnablementState[] VALUES_ARRAY =
		new PLEEnablementState[] {
			OPT_OUT_LITERAL,
			OPT_IN_FULL_LITERAL,
			OPT_IN_SINGLE_STREAM_PER_COMPONENT_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>PLEEnablementState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>PLEEnablementState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static PLEEnablementState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			PLEEnablementState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>PLEEnablementState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static PLEEnablementState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			PLEEnablementState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>PLEEnablementState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static PLEEnablementState get(int value) {
		switch (value) {
			case OPT_OUT: return OPT_OUT_LITERAL;
			case OPT_IN_FULL: return OPT_IN_FULL_LITERAL;
			case OPT_IN_SINGLE_STREAM_PER_COMPONENT: return OPT_IN_SINGLE_STREAM_PER_COMPONENT_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private PLEEnablementState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //PLEEnablementState
