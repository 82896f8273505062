package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ComparisonOperator</b></em>'.
 * @generated
 */
public final class ComparisonOperator extends AbstractEnumerator {
	/**
	 * The '<em><b>EQUALS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int EQUALS = 0;

	/**
	 * The '<em><b>NOT_EQUALS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int NOT_EQUALS = 1;

	/**
	 * The '<em><b>LESS_THAN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LESS_THAN = 2;

	/**
	 * The '<em><b>LESS_THAN_OR_EQUALS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LESS_THAN_OR_EQUALS = 3;

	/**
	 * The '<em><b>GREATER_THAN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int GREATER_THAN = 4;

	/**
	 * The '<em><b>GREATER_THAN_OR_EQUALS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int GREATER_THAN_OR_EQUALS = 5;

	/**
	 * The '<em><b>EQUALS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator EQUALS_LITERAL = new ComparisonOperator(EQUALS, "EQUALS", "EQUALS");

	/**
	 * The '<em><b>NOT_EQUALS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator NOT_EQUALS_LITERAL = new ComparisonOperator(NOT_EQUALS, "NOT_EQUALS", "NOT_EQUALS");

	/**
	 * The '<em><b>LESS_THAN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator LESS_THAN_LITERAL = new ComparisonOperator(LESS_THAN, "LESS_THAN", "LESS_THAN");

	/**
	 * The '<em><b>LESS_THAN_OR_EQUALS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator LESS_THAN_OR_EQUALS_LITERAL = new ComparisonOperator(LESS_THAN_OR_EQUALS, "LESS_THAN_OR_EQUALS", "LESS_THAN_OR_EQUALS");

	/**
	 * The '<em><b>GREATER_THAN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator GREATER_THAN_LITERAL = new ComparisonOperator(GREATER_THAN, "GREATER_THAN", "GREATER_THAN");

	/**
	 * The '<em><b>GREATER_THAN_OR_EQUALS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ComparisonOperator GREATER_THAN_OR_EQUALS_LITERAL = new ComparisonOperator(GREATER_THAN_OR_EQUALS, "GREATER_THAN_OR_EQUALS", "GREATER_THAN_OR_EQUALS");

	/**
	 * An array of all the '<em><b>ComparisonOperator</b></em>' enumerators.
	 * @generated
	 */
	private static final ComparisonOperator[] VALUES_ARRAY =
		new ComparisonOperator[] {
			EQUALS_LITERAL,
			NOT_EQUALS_LITERAL,
			LESS_THAN_LITERAL,
			LESS_THAN_OR_EQUALS_LITERAL,
			GREATER_THAN_LITERAL,
			GREATER_THAN_OR_EQUALS_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ComparisonOperator</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ComparisonOperator</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ComparisonOperator get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ComparisonOperator result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ComparisonOperator</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ComparisonOperator getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ComparisonOperator result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ComparisonOperator</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ComparisonOperator get(int value) {
		switch (value) {
			case EQUALS: return EQUALS_LITERAL;
			case NOT_EQUALS: return NOT_EQUALS_LITERAL;
			case LESS_THAN: return LESS_THAN_LITERAL;
			case LESS_THAN_OR_EQUALS: return LESS_THAN_OR_EQUALS_LITERAL;
			case GREATER_THAN: return GREATER_THAN_LITERAL;
			case GREATER_THAN_OR_EQUALS: return GREATER_THAN_OR_EQUALS_LITERAL;
		}
		return null;
	}

	/**
	 * The SQL symbol of this comparison.
	 * @generated NOT
	 */
	public String getMathematicalOperator() {
		switch (getValue()) {
			case EQUALS: return "="; //$NON-NLS-1$
			case NOT_EQUALS: return "<>"; //$NON-NLS-1$
			case LESS_THAN: return "<"; //$NON-NLS-1$
			case LESS_THAN_OR_EQUALS: return "<="; //$NON-NLS-1$
			case GREATER_THAN: return ">"; //$NON-NLS-1$
			default: return ">="; //$NON-NLS-1$
		}
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ComparisonOperator(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ComparisonOperator
