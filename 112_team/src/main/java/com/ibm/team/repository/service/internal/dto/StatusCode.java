package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>StatusCode</b></em>'.
 * @generated
 */
public final class StatusCode extends AbstractEnumerator {
	/**
	 * The '<em><b>ERROR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ERROR = 0;

	/**
	 * The '<em><b>OK</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OK = 1;

	/**
	 * The '<em><b>WARNING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int WARNING = 2;

	/**
	 * The '<em><b>ERROR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final StatusCode ERROR_LITERAL = new StatusCode(ERROR, "ERROR", "ERROR");

	/**
	 * The '<em><b>OK</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final StatusCode OK_LITERAL = new StatusCode(OK, "OK", "OK");

	/**
	 * The '<em><b>WARNING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final StatusCode WARNING_LITERAL = new StatusCode(WARNING, "WARNING", "WARNING");

	/**
	 * An array of all the '<em><b>StatusCode</b></em>' enumerators.
	 * @generated
	 */
	private static final StatusCode[] VALUES_ARRAY =
		new StatusCode[] {
			ERROR_LITERAL,
			OK_LITERAL,
			WARNING_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>StatusCode</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>StatusCode</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static StatusCode get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			StatusCode result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>StatusCode</b></em>' literal with the specified name.
	 * @generated
	 */
	public static StatusCode getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			StatusCode result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>StatusCode</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static StatusCode get(int value) {
		switch (value) {
			case ERROR: return ERROR_LITERAL;
			case OK: return OK_LITERAL;
			case WARNING: return WARNING_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private StatusCode(int value, String name, String literal) {
		super(value, name, literal);
	}
} //StatusCode
