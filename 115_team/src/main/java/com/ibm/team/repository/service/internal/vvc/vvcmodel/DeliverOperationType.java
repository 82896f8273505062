package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>DeliverOperationType</b></em>'.
 * @generated
 */
public final class DeliverOperationType extends AbstractEnumerator {
	/**
	 * The '<em><b>REBASE</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int REBASE = 0;

	/**
	 * The '<em><b>DELIVER</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int DELIVER = 1;

	/**
	 * The '<em><b>REBASE</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverOperationType REBASE_LITERAL = new DeliverOperationType(REBASE, "REBASE", "REBASE");

	/**
	 * The '<em><b>DELIVER</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final DeliverOperationType DELIVER_LITERAL = new DeliverOperationType(DELIVER, "DELIVER", "DELIVER");

	/**
	 * An array of all the '<em><b>DeliverOperationType</b></em>' enumerators.
	 * @generated
	 */
	private static final DeliverOperationType[] VALUES_ARRAY =
		new DeliverOperationType[] {
			REBASE_LITERAL,
			DELIVER_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>DeliverOperationType</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>DeliverOperationType</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static DeliverOperationType get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DeliverOperationType result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>DeliverOperationType</b></em>' literal with the specified name.
	 * @generated
	 */
	public static DeliverOperationType getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			DeliverOperationType result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>DeliverOperationType</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static DeliverOperationType get(int value) {
		switch (value) {
			case REBASE: return REBASE_LITERAL;
			case DELIVER: return DELIVER_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private DeliverOperationType(int value, String name, String literal) {
		super(value, name, literal);
	}
} //DeliverOperationType
