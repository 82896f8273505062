package com.ibm.team.repository.service.internal.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>TaskStates</b></em>'.
 * @generated
 */
public final class TaskStates extends AbstractEnumerator {
	/**
	 * The '<em><b>CREATED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CREATED = 0;

	/**
	 * The '<em><b>SCHEDULED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int SCHEDULED = 1;

	/**
	 * The '<em><b>WAITING_TO_RUN</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int WAITING_TO_RUN = 2;

	/**
	 * The '<em><b>RUNNING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int RUNNING = 3;

	/**
	 * The '<em><b>CANCELLED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int CANCELLED = 4;

	/**
	 * The '<em><b>ERROR</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ERROR = 5;

	/**
	 * The '<em><b>CREATED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates CREATED_LITERAL = new TaskStates(CREATED, "CREATED", "CREATED");

	/**
	 * The '<em><b>SCHEDULED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates SCHEDULED_LITERAL = new TaskStates(SCHEDULED, "SCHEDULED", "SCHEDULED");

	/**
	 * The '<em><b>WAITING_TO_RUN</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates WAITING_TO_RUN_LITERAL = new TaskStates(WAITING_TO_RUN, "WAITING_TO_RUN", "WAITING_TO_RUN");

	/**
	 * The '<em><b>RUNNING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates RUNNING_LITERAL = new TaskStates(RUNNING, "RUNNING", "RUNNING");

	/**
	 * The '<em><b>CANCELLED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates CANCELLED_LITERAL = new TaskStates(CANCELLED, "CANCELLED", "CANCELLED");

	/**
	 * The '<em><b>ERROR</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final TaskStates ERROR_LITERAL = new TaskStates(ERROR, "ERROR", "ERROR");

	/**
	 * An array of all the '<em><b>TaskStates</b></em>' enumerators.
	 * @generated
	 */
	private static final TaskStates[] VALUES_ARRAY =
		new TaskStates[] {
			CREATED_LITERAL,
			SCHEDULED_LITERAL,
			WAITING_TO_RUN_LITERAL,
			RUNNING_LITERAL,
			CANCELLED_LITERAL,
			ERROR_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>TaskStates</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>TaskStates</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static TaskStates get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			TaskStates result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>TaskStates</b></em>' literal with the specified name.
	 * @generated
	 */
	public static TaskStates getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			TaskStates result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>TaskStates</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static TaskStates get(int value) {
		switch (value) {
			case CREATED: return CREATED_LITERAL;
			case SCHEDULED: return SCHEDULED_LITERAL;
			case WAITING_TO_RUN: return WAITING_TO_RUN_LITERAL;
			case RUNNING: return RUNNING_LITERAL;
			case CANCELLED: return CANCELLED_LITERAL;
			case ERROR: return ERROR_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private TaskStates(int value, String name, String literal) {
		super(value, name, literal);
	}
} //TaskStates
