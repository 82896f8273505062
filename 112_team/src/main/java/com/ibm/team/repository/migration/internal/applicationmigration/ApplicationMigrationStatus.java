package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.migration.IApplicationMigrationStatus;
import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>ApplicationMigrationStatus</b></em>'.
 * @generated
 */
public interface ApplicationMigrationStatus extends SimpleItem, ApplicationMigrationStatusHandle, IApplicationMigrationStatus {
	/**
	 * The item type of the application migration statuses.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
			ApplicationmigrationPackage.eINSTANCE.getApplicationMigrationStatus().getName(), ApplicationmigrationPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>ApplicationId</b></em>' attribute.
	 * @generated
	 */
	String getApplicationId();

	/**
	 * Sets the value of the '{@link #getApplicationId() <em>ApplicationId</em>}' attribute.
	 * @generated
	 */
	void setApplicationId(String value);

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
	 * Returns the value of the '<em><b>MigrationState</b></em>' attribute.
	 * @generated
	 */
	MigrationState getMigrationState();

	/**
	 * Sets the value of the '{@link #getMigrationState() <em>MigrationState</em>}' attribute.
	 * @generated
	 */
	void setMigrationState(MigrationState value);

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
} // ApplicationMigrationStatus
