package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>DeliverSessionState</b></em>'.
 * @generated
 */
public final class DeliverSessionState extends AbstractEnumerator {
	/**
	 * The '<em><b>INITIALIZED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int INITIALIZED = 0;

	/**
	 * The '<em><b>SCOPED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SCOPED = 1;

	/**
	 * The '<em><b>RESOLVING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int RESOLVING = 2;

	/**
	 * The '<em><b>DELIVERED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int DELIVERED = 3;

	/**
	 * The '<em><b>INITIALIZED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverSessionState INITIALIZED_LITERAL = new DeliverSessionState(INITIALIZED, "INITIALIZED", "INITIALIZED");

	/**
	 * The '<em><b>SCOPED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverSessionState SCOPED_LITERAL = new DeliverSessionState(SCOPED, "SCOPED", "SCOPED");

	/**
	 * The '<em><b>RESOLVING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverSessionState RESOLVING_LITERAL = new DeliverSessionState(RESOLVING, "RESOLVING", "RESOLVING");

	/**
	 * The '<em><b>DELIVERED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverSessionState DELIVERED_LITERAL = new DeliverSessionState(DELIVERED, "DELIVERED", "DELIVERED");

	/**
	 * An array of all the '<em><b>DeliverSessionState</b></em>' enumerators.
	 * @generated
	 */
	private static final DeliverSessionState[] VALUES_ARRAY =
		new DeliverSessionState[] {
			INITIALIZED_LITERAL,
			SCOPED_LITERAL,
			RESOLVING_LITERAL,
			DELIVERED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>DeliverSessionState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>DeliverSessionState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static DeliverSessionState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DeliverSessionState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>DeliverSessionState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static DeliverSessionState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DeliverSessionState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>DeliverSessionState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static DeliverSessionState get(int value) {
		switch (value) {
			case INITIALIZED: return INITIALIZED_LITERAL;
			case SCOPED: return SCOPED_LITERAL;
			case RESOLVING: return RESOLVING_LITERAL;
			case DELIVERED: return DELIVERED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private DeliverSessionState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //DeliverSessionState
