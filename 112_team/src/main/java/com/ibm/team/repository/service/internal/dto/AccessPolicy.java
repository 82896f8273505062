package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>AccessPolicy</b></em>'.
 * @generated
 */
public final class AccessPolicy extends AbstractEnumerator {
	/**
	 * The '<em><b>OPEN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OPEN = 0;

	/**
	 * The '<em><b>RESTRICTED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int RESTRICTED = 1;

	/**
	 * The '<em><b>SENSITIVE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SENSITIVE = 2;

	/**
	 * The '<em><b>OPEN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AccessPolicy OPEN_LITERAL = new AccessPolicy(OPEN, "OPEN", "OPEN");

	/**
	 * The '<em><b>RESTRICTED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AccessPolicy RESTRICTED_LITERAL = new AccessPolicy(RESTRICTED, "RESTRICTED", "RESTRICTED");

	/**
	 * The '<em><b>SENSITIVE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AccessPolicy SENSITIVE_LITERAL = new AccessPolicy(SENSITIVE, "SENSITIVE", "SENSITIVE");

	/**
	 * An array of all the '<em><b>AccessPolicy</b></em>' enumerators.
	 * @generated
	 */
	private static final AccessPolicy[] VALUES_ARRAY =
		new AccessPolicy[] {
			OPEN_LITERAL,
			RESTRICTED_LITERAL,
			SENSITIVE_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>AccessPolicy</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>AccessPolicy</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static AccessPolicy get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AccessPolicy result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AccessPolicy</b></em>' literal with the specified name.
	 * @generated
	 */
	public static AccessPolicy getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AccessPolicy result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AccessPolicy</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static AccessPolicy get(int value) {
		switch (value) {
			case OPEN: return OPEN_LITERAL;
			case RESTRICTED: return RESTRICTED_LITERAL;
			case SENSITIVE: return SENSITIVE_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private AccessPolicy(int value, String name, String literal) {
		super(value, name, literal);
	}
} //AccessPolicy
