package com.ibm.team.projectmove.internal.projectmove;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>ProjectMoveState</b></em>'.
 * @generated
 */
public final class ProjectMoveState extends AbstractEnumerator {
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
	 * The '<em><b>CANCELLED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CANCELLED = 3;

	/**
	 * The '<em><b>SUSPENDED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SUSPENDED = 4;

	/**
	 * The '<em><b>FAILED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int FAILED = 5;

	/**
	 * The '<em><b>NOT_STARTED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState NOT_STARTED_LITERAL = new ProjectMoveState(NOT_STARTED, "NOT_STARTED", "NOT_STARTED");

	/**
	 * The '<em><b>IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState IN_PROGRESS_LITERAL = new ProjectMoveState(IN_PROGRESS, "IN_PROGRESS", "IN_PROGRESS");

	/**
	 * The '<em><b>COMPLETED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState COMPLETED_LITERAL = new ProjectMoveState(COMPLETED, "COMPLETED", "COMPLETED");

	/**
	 * The '<em><b>CANCELLED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState CANCELLED_LITERAL = new ProjectMoveState(CANCELLED, "CANCELLED", "CANCELLED");

	/**
	 * The '<em><b>SUSPENDED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState SUSPENDED_LITERAL = new ProjectMoveState(SUSPENDED, "SUSPENDED", "SUSPENDED");

	/**
	 * The '<em><b>FAILED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final ProjectMoveState FAILED_LITERAL = new ProjectMoveState(FAILED, "FAILED", "FAILED");

	/**
	 * An array of all the '<em><b>ProjectMoveState</b></em>' enumerators.
	 * @generated
	 */
	private static final ProjectMoveState[] VALUES_ARRAY =
		new ProjectMoveState[] {
			NOT_STARTED_LITERAL,
			IN_PROGRESS_LITERAL,
			COMPLETED_LITERAL,
			CANCELLED_LITERAL,
			SUSPENDED_LITERAL,
			FAILED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>ProjectMoveState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>ProjectMoveState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static ProjectMoveState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static ProjectMoveState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			ProjectMoveState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>ProjectMoveState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static ProjectMoveState get(int value) {
		switch (value) {
			case NOT_STARTED: return NOT_STARTED_LITERAL;
			case IN_PROGRESS: return IN_PROGRESS_LITERAL;
			case COMPLETED: return COMPLETED_LITERAL;
			case CANCELLED: return CANCELLED_LITERAL;
			case SUSPENDED: return SUSPENDED_LITERAL;
			case FAILED: return FAILED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private ProjectMoveState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //ProjectMoveState
