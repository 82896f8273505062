package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>AggregateFunctionType</b></em>'.
 * @generated
 */
public final class AggregateFunctionType extends AbstractEnumerator {
	/**
	 * The '<em><b>COUNT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COUNT = 0;

	/**
	 * The '<em><b>MIN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int MIN = 1;

	/**
	 * The '<em><b>MAX</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int MAX = 2;

	/**
	 * The '<em><b>SUM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SUM = 3;

	/**
	 * The '<em><b>AVG</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int AVG = 4;

	/**
	 * The '<em><b>COUNT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AggregateFunctionType COUNT_LITERAL = new AggregateFunctionType(COUNT, "COUNT", "COUNT");

	/**
	 * The '<em><b>MIN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AggregateFunctionType MIN_LITERAL = new AggregateFunctionType(MIN, "MIN", "MIN");

	/**
	 * The '<em><b>MAX</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AggregateFunctionType MAX_LITERAL = new AggregateFunctionType(MAX, "MAX", "MAX");

	/**
	 * The '<em><b>SUM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AggregateFunctionType SUM_LITERAL = new AggregateFunctionType(SUM, "SUM", "SUM");

	/**
	 * The '<em><b>AVG</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AggregateFunctionType AVG_LITERAL = new AggregateFunctionType(AVG, "AVG", "AVG");

	/**
	 * An array of all the '<em><b>AggregateFunctionType</b></em>' enumerators.
	 * @generated
	 */
	private static final AggregateFunctionType[] VALUES_ARRAY =
		new AggregateFunctionType[] {
			COUNT_LITERAL,
			MIN_LITERAL,
			MAX_LITERAL,
			SUM_LITERAL,
			AVG_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>AggregateFunctionType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>AggregateFunctionType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static AggregateFunctionType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AggregateFunctionType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AggregateFunctionType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static AggregateFunctionType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AggregateFunctionType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AggregateFunctionType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static AggregateFunctionType get(int value) {
		switch (value) {
			case COUNT: return COUNT_LITERAL;
			case MIN: return MIN_LITERAL;
			case MAX: return MAX_LITERAL;
			case SUM: return SUM_LITERAL;
			case AVG: return AVG_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private AggregateFunctionType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //AggregateFunctionType
