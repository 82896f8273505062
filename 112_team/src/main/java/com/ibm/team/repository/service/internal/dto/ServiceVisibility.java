package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ServiceVisibility</b></em>'.
 * @generated
 */
public final class ServiceVisibility extends AbstractEnumerator {
	/**
	 * The '<em><b>LOCAL</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int LOCAL = 0;

	/**
	 * The '<em><b>REMOTE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int REMOTE = 1;

	/**
	 * The '<em><b>LOCAL</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ServiceVisibility LOCAL_LITERAL = new ServiceVisibility(LOCAL, "LOCAL", "LOCAL");

	/**
	 * The '<em><b>REMOTE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ServiceVisibility REMOTE_LITERAL = new ServiceVisibility(REMOTE, "REMOTE", "REMOTE");

	/**
	 * An array of all the '<em><b>ServiceVisibility</b></em>' enumerators.
	 * @generated
	 */
	private static final ServiceVisibility[] VALUES_ARRAY =
		new ServiceVisibility[] {
			LOCAL_LITERAL,
			REMOTE_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ServiceVisibility</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ServiceVisibility</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ServiceVisibility get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ServiceVisibility result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ServiceVisibility</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ServiceVisibility getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ServiceVisibility result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ServiceVisibility</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ServiceVisibility get(int value) {
		switch (value) {
			case LOCAL: return LOCAL_LITERAL;
			case REMOTE: return REMOTE_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ServiceVisibility(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ServiceVisibility
