package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>CounterType</b></em>'.
 * @generated
 */
public final class CounterType extends AbstractEnumerator {
	/**
	 * The '<em><b>RANGE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int RANGE = 0;

	/**
	 * The '<em><b>SCALAR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SCALAR = 1;

	/**
	 * The '<em><b>RANGE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final CounterType RANGE_LITERAL = new CounterType(RANGE, "RANGE", "RANGE");

	/**
	 * The '<em><b>SCALAR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final CounterType SCALAR_LITERAL = new CounterType(SCALAR, "SCALAR", "SCALAR");

	/**
	 * An array of all the '<em><b>CounterType</b></em>' enumerators.
	 * @generated
	 */
	private static final CounterType[] VALUES_ARRAY =
		new CounterType[] {
			RANGE_LITERAL,
			SCALAR_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>CounterType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>CounterType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static CounterType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			CounterType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>CounterType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static CounterType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			CounterType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>CounterType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static CounterType get(int value) {
		switch (value) {
			case RANGE: return RANGE_LITERAL;
			case SCALAR: return SCALAR_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private CounterType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //CounterType
