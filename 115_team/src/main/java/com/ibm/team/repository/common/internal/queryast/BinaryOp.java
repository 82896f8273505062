package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>BinaryOp</b></em>'.
 * @generated
 */
public final class BinaryOp extends AbstractEnumerator {
	/**
	 * The '<em><b>AND</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int AND = 0;

	/**
	 * The '<em><b>OR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OR = 1;

	/**
	 * The '<em><b>AND</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final BinaryOp AND_LITERAL = new BinaryOp(AND, "AND", "AND");

	/**
	 * The '<em><b>OR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final BinaryOp OR_LITERAL = new BinaryOp(OR, "OR", "OR");

	/**
	 * An array of all the '<em><b>BinaryOp</b></em>' enumerators.
	 * @generated
	 */
	private static final BinaryOp[] VALUES_ARRAY =
		new BinaryOp[] {
			AND_LITERAL,
			OR_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>BinaryOp</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>BinaryOp</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static BinaryOp get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			BinaryOp result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>BinaryOp</b></em>' literal with the specified name.
	 * @generated
	 */
	public static BinaryOp getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			BinaryOp result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>BinaryOp</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static BinaryOp get(int value) {
		switch (value) {
			case AND: return AND_LITERAL;
			case OR: return OR_LITERAL;
		}
		return null;
	}

	/**
	 * The SQL keyword of this operator.
	 * @generated NOT
	 */
	public String getMathematicalOperator() {
		return getName();
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private BinaryOp(int value, String name, String literal) {
		super(value, name, literal);
	}
} //BinaryOp
