package com.ibm.team.repository.migration.internal.applicationmigration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.emf.common.util.AbstractEnumerator;

/**
 * A representation of the literals of the enumeration '<em><b>MigrationState</b></em>'.
 * @generated
 */
public final class MigrationState extends AbstractEnumerator {
	/**
	 * The '<em><b>ONLINE_MIGRATION_PENDING</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ONLINE_MIGRATION_PENDING = 0;

	/**
	 * The '<em><b>ONLINE_MIGRATION_IN_PROGRESS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int ONLINE_MIGRATION_IN_PROGRESS = 1;

	/**
	 * The '<em><b>FINALIZATION_IN_PROGRESS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int FINALIZATION_IN_PROGRESS = 2;

	/**
	 * The '<em><b>VERIFICATION_IN_PROGRESS</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int VERIFICATION_IN_PROGRESS = 3;

	/**
	 * The '<em><b>COMPLETED_SUCCESSFULLY</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int COMPLETED_SUCCESSFULLY = 4;

	/**
	 * The '<em><b>FAILED</b></em>' literal value.
	 * @generated
	 * @ordered
	 */
	public static final int FAILED = 5;

	/**
	 * The '<em><b>ONLINE_MIGRATION_PENDING</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState ONLINE_MIGRATION_PENDING_LITERAL = new MigrationState(ONLINE_MIGRATION_PENDING, "ONLINE_MIGRATION_PENDING", "ONLINE_MIGRATION_PENDING");

	/**
	 * The '<em><b>ONLINE_MIGRATION_IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState ONLINE_MIGRATION_IN_PROGRESS_LITERAL = new MigrationState(ONLINE_MIGRATION_IN_PROGRESS, "ONLINE_MIGRATION_IN_PROGRESS", "ONLINE_MIGRATION_IN_PROGRESS");

	/**
	 * The '<em><b>FINALIZATION_IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState FINALIZATION_IN_PROGRESS_LITERAL = new MigrationState(FINALIZATION_IN_PROGRESS, "FINALIZATION_IN_PROGRESS", "FINALIZATION_IN_PROGRESS");

	/**
	 * The '<em><b>VERIFICATION_IN_PROGRESS</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState VERIFICATION_IN_PROGRESS_LITERAL = new MigrationState(VERIFICATION_IN_PROGRESS, "VERIFICATION_IN_PROGRESS", "VERIFICATION_IN_PROGRESS");

	/**
	 * The '<em><b>COMPLETED_SUCCESSFULLY</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState COMPLETED_SUCCESSFULLY_LITERAL = new MigrationState(COMPLETED_SUCCESSFULLY, "COMPLETED_SUCCESSFULLY", "COMPLETED_SUCCESSFULLY");

	/**
	 * The '<em><b>FAILED</b></em>' literal object.
	 * @generated
	 * @ordered
	 */
	public static final MigrationState FAILED_LITERAL = new MigrationState(FAILED, "FAILED", "FAILED");

	/**
	 * An array of all the '<em><b>MigrationState</b></em>' enumerators.
	 * @generated
	 */
	private static final MigrationState[] VALUES_ARRAY =
		new MigrationState[] {
			ONLINE_MIGRATION_PENDING_LITERAL,
			ONLINE_MIGRATION_IN_PROGRESS_LITERAL,
			FINALIZATION_IN_PROGRESS_LITERAL,
			VERIFICATION_IN_PROGRESS_LITERAL,
			COMPLETED_SUCCESSFULLY_LITERAL,
			FAILED_LITERAL
		};

	/**
	 * A public read-only list of all the '<em><b>MigrationState</b></em>' enumerators.
	 * @generated
	 */
	public static final List VALUES = Collections.unmodifiableList(Arrays.asList(VALUES_ARRAY));

	/**
	 * Returns the '<em><b>MigrationState</b></em>' literal with the specified literal value.
	 * @generated
	 */
	public static MigrationState get(String literal) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MigrationState result = VALUES_ARRAY[i];
			if (result.toString().equals(literal)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>MigrationState</b></em>' literal with the specified name.
	 * @generated
	 */
	public static MigrationState getByName(String name) {
		for (int i = 0; i < VALUES_ARRAY.length; ++i) {
			MigrationState result = VALUES_ARRAY[i];
			if (result.getName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the '<em><b>MigrationState</b></em>' literal with the specified integer value.
	 * @generated
	 */
	public static MigrationState get(int value) {
		switch (value) {
			case ONLINE_MIGRATION_PENDING: return ONLINE_MIGRATION_PENDING_LITERAL;
			case ONLINE_MIGRATION_IN_PROGRESS: return ONLINE_MIGRATION_IN_PROGRESS_LITERAL;
			case FINALIZATION_IN_PROGRESS: return FINALIZATION_IN_PROGRESS_LITERAL;
			case VERIFICATION_IN_PROGRESS: return VERIFICATION_IN_PROGRESS_LITERAL;
			case COMPLETED_SUCCESSFULLY: return COMPLETED_SUCCESSFULLY_LITERAL;
			case FAILED: return FAILED_LITERAL;
		}
		return null;
	}

	/**
	 * Only this class can construct instances.
	 * @generated
	 */
	private MigrationState(int value, String name, String literal) {
		super(value, name, literal);
	}
} //MigrationState
