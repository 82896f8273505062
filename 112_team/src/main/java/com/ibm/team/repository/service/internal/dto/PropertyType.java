package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>PropertyType</b></em>'.
 * @generated
 */
public final class PropertyType extends AbstractEnumerator {
	/**
	 * The '<em><b>STRING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int STRING = 0;

	/**
	 * The '<em><b>INTEGER</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INTEGER = 1;

	/**
	 * The '<em><b>LONG</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LONG = 2;

	/**
	 * The '<em><b>BOOLEAN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int BOOLEAN = 3;

	/**
	 * The '<em><b>STRING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PropertyType STRING_LITERAL = new PropertyType(STRING, "STRING", "STRING");

	/**
	 * The '<em><b>INTEGER</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PropertyType INTEGER_LITERAL = new PropertyType(INTEGER, "INTEGER", "INTEGER");

	/**
	 * The '<em><b>LONG</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PropertyType LONG_LITERAL = new PropertyType(LONG, "LONG", "LONG");

	/**
	 * The '<em><b>BOOLEAN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final PropertyType BOOLEAN_LITERAL = new PropertyType(BOOLEAN, "BOOLEAN", "BOOLEAN");

	/**
	 * An array of all the '<em><b>PropertyType</b></em>' enumerators.
	 * @generated
	 */
	private static final PropertyType[] VALUES_ARRAY =
		new PropertyType[] {
			STRING_LITERAL,
			INTEGER_LITERAL,
			LONG_LITERAL,
			BOOLEAN_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>PropertyType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>PropertyType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static PropertyType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			PropertyType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>PropertyType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static PropertyType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			PropertyType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>PropertyType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static PropertyType get(int value) {
		switch (value) {
			case STRING: return STRING_LITERAL;
			case INTEGER: return INTEGER_LITERAL;
			case LONG: return LONG_LITERAL;
			case BOOLEAN: return BOOLEAN_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private PropertyType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //PropertyType
