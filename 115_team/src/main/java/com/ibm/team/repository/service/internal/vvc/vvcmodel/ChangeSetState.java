package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ChangeSetState</b></em>'.
 * @generated
 */
public final class ChangeSetState extends AbstractEnumerator {
	/**
	 * The '<em><b>OPEN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int OPEN = 0;

	/**
	 * The '<em><b>COMPLETED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COMPLETED = 1;

	/**
	 * The '<em><b>COMMITTED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COMMITTED = 2;

	/**
	 * The '<em><b>DISCARDED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int DISCARDED = 3;

	/**
	 * The '<em><b>OPEN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ChangeSetState OPEN_LITERAL = new ChangeSetState(OPEN, "OPEN", "OPEN");

	/**
	 * The '<em><b>COMPLETED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ChangeSetState COMPLETED_LITERAL = new ChangeSetState(COMPLETED, "COMPLETED", "COMPLETED");

	/**
	 * The '<em><b>COMMITTED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ChangeSetState COMMITTED_LITERAL = new ChangeSetState(COMMITTED, "COMMITTED", "COMMITTED");

	/**
	 * The '<em><b>DISCARDED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ChangeSetState DISCARDED_LITERAL = new ChangeSetState(DISCARDED, "DISCARDED", "DISCARDED");

	/**
	 * An array of all the '<em><b>ChangeSetState</b></em>' enumerators.
	 * @generated
	 */
	private static final ChangeSetState[] VALUES_ARRAY =
		new ChangeSetState[] {
			OPEN_LITERAL,
			COMPLETED_LITERAL,
			COMMITTED_LITERAL,
			DISCARDED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ChangeSetState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ChangeSetState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ChangeSetState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ChangeSetState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ChangeSetState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ChangeSetState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ChangeSetState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ChangeSetState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ChangeSetState get(int value) {
		switch (value) {
			case OPEN: return OPEN_LITERAL;
			case COMPLETED: return COMPLETED_LITERAL;
			case COMMITTED: return COMMITTED_LITERAL;
			case DISCARDED: return DISCARDED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ChangeSetState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ChangeSetState
