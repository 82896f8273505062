package com.ibm.team.repository.common.internal.queryast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ElementType</b></em>'.
 * @generated
 */
public final class ElementType extends AbstractEnumerator {
	/**
	 * The '<em><b>INT</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INT = 0;

	/**
	 * The '<em><b>BOOLEAN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int BOOLEAN = 1;

	/**
	 * The '<em><b>STRING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int STRING = 2;

	/**
	 * The '<em><b>DATE_TIME</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int DATE_TIME = 3;

	/**
	 * The '<em><b>UUID</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int UUID = 4;

	/**
	 * The '<em><b>BIG_DECIMAL</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int BIG_DECIMAL = 5;

	/**
	 * The '<em><b>LONG</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LONG = 6;

	/**
	 * The '<em><b>ITEM_TYPE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_TYPE = 7;

	/**
	 * The '<em><b>ITEM_HANDLE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ITEM_HANDLE = 8;

	/**
	 * The '<em><b>ENUM</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ENUM = 9;

	/**
	 * The '<em><b>INT</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType INT_LITERAL = new ElementType(INT, "INT", "INT");

	/**
	 * The '<em><b>BOOLEAN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType BOOLEAN_LITERAL = new ElementType(BOOLEAN, "BOOLEAN", "BOOLEAN");

	/**
	 * The '<em><b>STRING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType STRING_LITERAL = new ElementType(STRING, "STRING", "STRING");

	/**
	 * The '<em><b>DATE_TIME</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType DATE_TIME_LITERAL = new ElementType(DATE_TIME, "DATE_TIME", "DATE_TIME");

	/**
	 * The '<em><b>UUID</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType UUID_LITERAL = new ElementType(UUID, "UUID", "UUID");

	/**
	 * The '<em><b>BIG_DECIMAL</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType BIG_DECIMAL_LITERAL = new ElementType(BIG_DECIMAL, "BIG_DECIMAL", "BIG_DECIMAL");

	/**
	 * The '<em><b>LONG</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType LONG_LITERAL = new ElementType(LONG, "LONG", "LONG");

	/**
	 * The '<em><b>ITEM_TYPE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType ITEM_TYPE_LITERAL = new ElementType(ITEM_TYPE, "ITEM_TYPE", "ITEM_TYPE");

	/**
	 * The '<em><b>ITEM_HANDLE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType ITEM_HANDLE_LITERAL = new ElementType(ITEM_HANDLE, "ITEM_HANDLE", "ITEM_HANDLE");

	/**
	 * The '<em><b>ENUM</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ElementType ENUM_LITERAL = new ElementType(ENUM, "ENUM", "ENUM");

	/**
	 * An array of all the '<em><b>ElementType</b></em>' enumerators.
	 * @generated
	 */
	private static final ElementType[] VALUES_ARRAY =
		new ElementType[] {
			INT_LITERAL,
			BOOLEAN_LITERAL,
			STRING_LITERAL,
			DATE_TIME_LITERAL,
			UUID_LITERAL,
			BIG_DECIMAL_LITERAL,
			LONG_LITERAL,
			ITEM_TYPE_LITERAL,
			ITEM_HANDLE_LITERAL,
			ENUM_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ElementType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ElementType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ElementType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ElementType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ElementType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ElementType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ElementType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ElementType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ElementType get(int value) {
		switch (value) {
			case INT: return INT_LITERAL;
			case BOOLEAN: return BOOLEAN_LITERAL;
			case STRING: return STRING_LITERAL;
			case DATE_TIME: return DATE_TIME_LITERAL;
			case UUID: return UUID_LITERAL;
			case BIG_DECIMAL: return BIG_DECIMAL_LITERAL;
			case LONG: return LONG_LITERAL;
			case ITEM_TYPE: return ITEM_TYPE_LITERAL;
			case ITEM_HANDLE: return ITEM_HANDLE_LITERAL;
			case ENUM: return ENUM_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ElementType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ElementType
