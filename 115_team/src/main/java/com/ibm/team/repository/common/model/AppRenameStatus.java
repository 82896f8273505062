package com.ibm.team.repository.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>AppRenameStatus</b></em>'.
 * @generated
 */
public final class AppRenameStatus extends AbstractEnumerator {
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
	 * The '<em><b>READ_ONLY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int READ_ONLY = 2;

	/**
	 * The '<em><b>COMPLETED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COMPLETED = 3;

	/**
	 * The '<em><b>NOT_STARTED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AppRenameStatus NOT_STARTED_LITERAL = new AppRenameStatus(NOT_STARTED, "NOT_STARTED", "NOT_STARTED");

	/**
	 * The '<em><b>IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AppRenameStatus IN_PROGRESS_LITERAL = new AppRenameStatus(IN_PROGRESS, "IN_PROGRESS", "IN_PROGRESS");

	/**
	 * The '<em><b>READ_ONLY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AppRenameStatus READ_ONLY_LITERAL = new AppRenameStatus(READ_ONLY, "READ_ONLY", "READ_ONLY");

	/**
	 * The '<em><b>COMPLETED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final AppRenameStatus COMPLETED_LITERAL = new AppRenameStatus(COMPLETED, "COMPLETED", "COMPLETED");

	/**
	 * An array of all the '<em><b>AppRenameStatus</b></em>' enumerators.
	 * @generated
	 */
	private static final AppRenameStatus[] VALUES_ARRAY =
		new AppRenameStatus[] {
			NOT_STARTED_LITERAL,
			IN_PROGRESS_LITERAL,
			READ_ONLY_LITERAL,
			COMPLETED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>AppRenameStatus</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>AppRenameStatus</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static AppRenameStatus get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AppRenameStatus result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AppRenameStatus</b></em>' literal with the specified name.
	 * @generated
	 */
	public static AppRenameStatus getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			AppRenameStatus result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>AppRenameStatus</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static AppRenameStatus get(int value) {
		switch (value) {
			case NOT_STARTED: return NOT_STARTED_LITERAL;
			case IN_PROGRESS: return IN_PROGRESS_LITERAL;
			case READ_ONLY: return READ_ONLY_LITERAL;
			case COMPLETED: return COMPLETED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private AppRenameStatus(int value, String name, String literal) {
		super(value, name, literal);
	}
} //AppRenameStatus
