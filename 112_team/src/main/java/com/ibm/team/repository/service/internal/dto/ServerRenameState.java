package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ServerRenameState</b></em>'.
 * @generated
 */
public final class ServerRenameState extends AbstractEnumerator {
	/**
	 * The '<em><b>NOT_STARTED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int NOT_STARTED = 0;

	/**
	 * The '<em><b>IN_PROGRESS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int IN_PROGRESS = 1;

	/**
	 * The '<em><b>COMPLETED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COMPLETED = 2;

	/**
	 * The '<em><b>NOT_STARTED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ServerRenameState NOT_STARTED_LITERAL = new ServerRenameState(NOT_STARTED, "NOT_STARTED", "NOT_STARTED");

	/**
	 * The '<em><b>IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ServerRenameState IN_PROGRESS_LITERAL = new ServerRenameState(IN_PROGRESS, "IN_PROGRESS", "IN_PROGRESS");

	/**
	 * The '<em><b>COMPLETED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ServerRenameState COMPLETED_LITERAL = new ServerRenameState(COMPLETED, "COMPLETED", "COMPLETED");

	/**
	 * An array of all the '<em><b>ServerRenameState</b></em>' enumerators.
	 * @generated
	 */
	private static final ServerRenameState[] VALUES_ARRAY =
		new ServerRenameState[] {
			NOT_STARTED_LITERAL,
			IN_PROGRESS_LITERAL,
			COMPLETED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ServerRenameState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ServerRenameState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ServerRenameState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ServerRenameState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ServerRenameState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ServerRenameState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ServerRenameState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ServerRenameState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ServerRenameState get(int value) {
		switch (value) {
			case NOT_STARTED: return NOT_STARTED_LITERAL;
			case IN_PROGRESS: return IN_PROGRESS_LITERAL;
			case COMPLETED: return COMPLETED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ServerRenameState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ServerRenameState
