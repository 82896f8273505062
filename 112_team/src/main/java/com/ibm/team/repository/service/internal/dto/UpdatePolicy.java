package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>UpdatePolicy</b></em>'.
 * @generated
 */
public final class UpdatePolicy extends AbstractEnumerator {
	/**
	 * The '<em><b>NO_RESTART</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int NO_RESTART = 0;

	/**
	 * The '<em><b>SERVICE_RESTART</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SERVICE_RESTART = 1;

	/**
	 * The '<em><b>FRAMEWORK_RESTART</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int FRAMEWORK_RESTART = 2;

	/**
	 * The '<em><b>NO_RESTART</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final UpdatePolicy NO_RESTART_LITERAL = new UpdatePolicy(NO_RESTART, "NO_RESTART", "NO_RESTART");

	/**
	 * The '<em><b>SERVICE_RESTART</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final UpdatePolicy SERVICE_RESTART_LITERAL = new UpdatePolicy(SERVICE_RESTART, "SERVICE_RESTART", "SERVICE_RESTART");

	/**
	 * The '<em><b>FRAMEWORK_RESTART</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final UpdatePolicy FRAMEWORK_RESTART_LITERAL = new UpdatePolicy(FRAMEWORK_RESTART, "FRAMEWORK_RESTART", "FRAMEWORK_RESTART");

	/**
	 * An array of all the '<em><b>UpdatePolicy</b></em>' enumerators.
	 * @generated
	 */
	private static final UpdatePolicy[] VALUES_ARRAY =
		new UpdatePolicy[] {
			NO_RESTART_LITERAL,
			SERVICE_RESTART_LITERAL,
			FRAMEWORK_RESTART_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>UpdatePolicy</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>UpdatePolicy</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static UpdatePolicy get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			UpdatePolicy result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>UpdatePolicy</b></em>' literal with the specified name.
	 * @generated
	 */
	public static UpdatePolicy getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			UpdatePolicy result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>UpdatePolicy</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static UpdatePolicy get(int value) {
		switch (value) {
			case NO_RESTART: return NO_RESTART_LITERAL;
			case SERVICE_RESTART: return SERVICE_RESTART_LITERAL;
			case FRAMEWORK_RESTART: return FRAMEWORK_RESTART_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private UpdatePolicy(int value, String name, String literal) {
		super(value, name, literal);
	}
} //UpdatePolicy
