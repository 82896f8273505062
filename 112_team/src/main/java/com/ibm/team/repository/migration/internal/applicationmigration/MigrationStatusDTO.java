package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.common.model.Helper;
import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>MigrationStatusDTO</b></em>'.
 * @generated
 */
public interface MigrationStatusDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>ApplicationName</b></em>' attribute.
	 * @generated
	 */
	String getApplicationName();

	/**
	 * Sets the value of the '{@link #getApplicationName() <em>ApplicationName</em>}' attribute.
	 * @generated
	 */
	void setApplicationName(String value);

	/**
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	String getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(String value);

	/**
	 * Returns the value of the '<em><b>Errors</b></em>' attribute.
	 * @generated
	 */
	String getErrors();

	/**
	 * Sets the value of the '{@link #getErrors() <em>Errors</em>}' attribute.
	 * @generated
	 */
	void setErrors(String value);

	/**
	 * Returns the value of the '<em><b>StartTime</b></em>' attribute.
	 * @generated
	 */
	Timestamp getStartTime();

	/**
	 * Sets the value of the '{@link #getStartTime() <em>StartTime</em>}' attribute.
	 * @generated
	 */
	void setStartTime(Timestamp value);
} // MigrationStatusDTO
