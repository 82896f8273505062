package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ScalarFunctionType</b></em>'.
 * @generated
 */
public final class ScalarFunctionType extends AbstractEnumerator {
	/**
	 * The '<em><b>ABS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ABS = 0;

	/**
	 * The '<em><b>INDEXOF</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INDEXOF = 1;

	/**
	 * The '<em><b>LOCATE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LOCATE = 2;

	/**
	 * The '<em><b>MOD</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int MOD = 3;

	/**
	 * The '<em><b>SQRT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SQRT = 4;

	/**
	 * The '<em><b>CONCAT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CONCAT = 5;

	/**
	 * The '<em><b>SUBSTRING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SUBSTRING = 6;

	/**
	 * The '<em><b>UPPER</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int UPPER = 7;

	/**
	 * The '<em><b>LOWER</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LOWER = 8;

	/**
	 * The '<em><b>LENGTH</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LENGTH = 9;

	/**
	 * The '<em><b>ABS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType ABS_LITERAL = new ScalarFunctionType(ABS, "ABS", "ABS");

	/**
	 * The '<em><b>INDEXOF</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType INDEXOF_LITERAL = new ScalarFunctionType(INDEXOF, "INDEXOF", "INDEXOF");

	/**
	 * The '<em><b>LOCATE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType LOCATE_LITERAL = new ScalarFunctionType(LOCATE, "LOCATE", "LOCATE");

	/**
	 * The '<em><b>MOD</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType MOD_LITERAL = new ScalarFunctionType(MOD, "MOD", "MOD");

	/**
	 * The '<em><b>SQRT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType SQRT_LITERAL = new ScalarFunctionType(SQRT, "SQRT", "SQRT");

	/**
	 * The '<em><b>CONCAT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType CONCAT_LITERAL = new ScalarFunctionType(CONCAT, "CONCAT", "CONCAT");

	/**
	 * The '<em><b>SUBSTRING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType SUBSTRING_LITERAL = new ScalarFunctionType(SUBSTRING, "SUBSTRING", "SUBSTRING");

	/**
	 * The '<em><b>UPPER</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType UPPER_LITERAL = new ScalarFunctionType(UPPER, "UPPER", "UPPER");

	/**
	 * The '<em><b>LOWER</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType LOWER_LITERAL = new ScalarFunctionType(LOWER, "LOWER", "LOWER");

	/**
	 * The '<em><b>LENGTH</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ScalarFunctionType LENGTH_LITERAL = new ScalarFunctionType(LENGTH, "LENGTH", "LENGTH");

	/**
	 * An array of all the '<em><b>ScalarFunctionType</b></em>' enumerators.
	 * @generated
	 */
	private static final ScalarFunctionType[] VALUES_ARRAY =
		new ScalarFunctionType[] {
			ABS_LITERAL,
			INDEXOF_LITERAL,
			LOCATE_LITERAL,
			MOD_LITERAL,
			SQRT_LITERAL,
			CONCAT_LITERAL,
			SUBSTRING_LITERAL,
			UPPER_LITERAL,
			LOWER_LITERAL,
			LENGTH_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ScalarFunctionType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ScalarFunctionType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ScalarFunctionType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ScalarFunctionType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ScalarFunctionType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ScalarFunctionType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ScalarFunctionType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ScalarFunctionType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ScalarFunctionType get(int value) {
		switch (value) {
			case ABS: return ABS_LITERAL;
			case INDEXOF: return INDEXOF_LITERAL;
			case LOCATE: return LOCATE_LITERAL;
			case MOD: return MOD_LITERAL;
			case SQRT: return SQRT_LITERAL;
			case CONCAT: return CONCAT_LITERAL;
			case SUBSTRING: return SUBSTRING_LITERAL;
			case UPPER: return UPPER_LITERAL;
			case LOWER: return LOWER_LITERAL;
			case LENGTH: return LENGTH_LITERAL;
		}
		return null;
	}

	/**
	 * The name of the function in queries, as the SQL generators look it up.
	 * @generated NOT
	 */
	public String getFunctionName() {
		return getName().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ScalarFunctionType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ScalarFunctionType
