package com.ibm.team.repository.migration.internal.applicationmigration.query;

import com.ibm.team.repository.common.model.query.BaseSimpleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IManyItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.migration.internal.applicationmigration.query.impl.ApplicationMigrationStatusQueryModelImpl;

/**
 * The query model of '<em><b>ApplicationMigrationStatus</b></em>': its queryable properties and references.
 * @generated
 */
public interface BaseApplicationMigrationStatusQueryModel extends BaseSimpleItemQueryModel {
	public IStringField applicationId();
	public IStringField applicationName();
	public IEnumField migrationState();
	public IDateTimeField startTime();

	/**
	 * The model reached by a single-valued reference or used as a query root.
	 * @generated
	 */
	public interface ApplicationMigrationStatusQueryModel extends BaseApplicationMigrationStatusQueryModel, ISingleItemQueryModel {
		BaseApplicationMigrationStatusQueryModel.ApplicationMigrationStatusQueryModel ROOT = new ApplicationMigrationStatusQueryModelImpl(null, null);
	}

	/**
	 * The model reached by a multi-valued reference.
	 * @generated
	 */
	public interface ManyApplicationMigrationStatusQueryModel extends BaseApplicationMigrationStatusQueryModel, IManyItemQueryModel {
	}
}
