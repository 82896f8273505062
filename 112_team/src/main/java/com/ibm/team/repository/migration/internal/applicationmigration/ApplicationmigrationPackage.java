package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.migration.internal.applicationmigration.impl.ApplicationmigrationPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;

/**
 * The <b>Package</b> for the model.
 * @see ApplicationmigrationFactory
 * @generated
 */
public interface ApplicationmigrationPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "applicationmigration"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.applicationmigration"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "applicationmigration"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	ApplicationmigrationPackage eINSTANCE = ApplicationmigrationPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus <em>ApplicationMigrationStatus</em>}' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS = 0;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ApplicationId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__APPLICATION_ID = 17;

	/**
	 * The feature id for the '<em><b>ApplicationName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__APPLICATION_NAME = 18;

	/**
	 * The feature id for the '<em><b>MigrationState</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__MIGRATION_STATE = 19;

	/**
	 * The feature id for the '<em><b>Errors</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__ERRORS = 20;

	/**
	 * The feature id for the '<em><b>StartTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS__START_TIME = 21;

	/**
	 * The number of structural features of the '<em>ApplicationMigrationStatus</em>' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_FEATURE_COUNT = 22;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE = 1;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ApplicationMigrationStatusHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE_FACADE = 2;

	/**
	 * The number of structural features of the '<em>ApplicationMigrationStatusHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.IApplicationMigrationStatus <em>ApplicationMigrationStatusFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_FACADE = 3;

	/**
	 * The number of structural features of the '<em>ApplicationMigrationStatusFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int APPLICATION_MIGRATION_STATUS_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO <em>MigrationStatusDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO = 4;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>ApplicationName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO__APPLICATION_NAME = 1;

	/**
	 * The feature id for the '<em><b>State</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO__STATE = 2;

	/**
	 * The feature id for the '<em><b>Errors</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO__ERRORS = 3;

	/**
	 * The feature id for the '<em><b>StartTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO__START_TIME = 4;

	/**
	 * The number of structural features of the '<em>MigrationStatusDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATUS_DTO_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationState <em>MigrationState</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int MIGRATION_STATE = 5;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus <em>ApplicationMigrationStatus</em>}'.
	 * @generated
	 */
	EClass getApplicationMigrationStatus();

	/**
	 * Returns the meta object for the EAttribute '<em>applicationId</em>'.
	 * @generated
	 */
	EAttribute getApplicationMigrationStatus_ApplicationId();

	/**
	 * Returns the meta object for the EAttribute '<em>applicationName</em>'.
	 * @generated
	 */
	EAttribute getApplicationMigrationStatus_ApplicationName();

	/**
	 * Returns the meta object for the EAttribute '<em>migrationState</em>'.
	 * @generated
	 */
	EAttribute getApplicationMigrationStatus_MigrationState();

	/**
	 * Returns the meta object for the EAttribute '<em>errors</em>'.
	 * @generated
	 */
	EAttribute getApplicationMigrationStatus_Errors();

	/**
	 * Returns the meta object for the EAttribute '<em>startTime</em>'.
	 * @generated
	 */
	EAttribute getApplicationMigrationStatus_StartTime();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandle</em>}'.
	 * @generated
	 */
	EClass getApplicationMigrationStatusHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandleFacade</em>}'.
	 * @generated
	 */
	EClass getApplicationMigrationStatusHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.IApplicationMigrationStatus <em>ApplicationMigrationStatusFacade</em>}'.
	 * @generated
	 */
	EClass getApplicationMigrationStatusFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO <em>MigrationStatusDTO</em>}'.
	 * @generated
	 */
	EClass getMigrationStatusDTO();

	/**
	 * Returns the meta object for the EAttribute '<em>applicationName</em>'.
	 * @generated
	 */
	EAttribute getMigrationStatusDTO_ApplicationName();

	/**
	 * Returns the meta object for the EAttribute '<em>state</em>'.
	 * @generated
	 */
	EAttribute getMigrationStatusDTO_State();

	/**
	 * Returns the meta object for the EAttribute '<em>errors</em>'.
	 * @generated
	 */
	EAttribute getMigrationStatusDTO_Errors();

	/**
	 * Returns the meta object for the EAttribute '<em>startTime</em>'.
	 * @generated
	 */
	EAttribute getMigrationStatusDTO_StartTime();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationState <em>MigrationState</em>}'.
	 * @generated
	 */
	EEnum getMigrationState();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	ApplicationmigrationFactory getApplicationmigrationFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus <em>ApplicationMigrationStatus</em>}' EClass.
		 * @generated
		 */
		EClass APPLICATION_MIGRATION_STATUS = eINSTANCE.getApplicationMigrationStatus();

		/**
		 * The meta object literal for the '<em><b>ApplicationId</b></em>' feature.
		 * @generated
		 */
		EAttribute APPLICATION_MIGRATION_STATUS__APPLICATION_ID = eINSTANCE.getApplicationMigrationStatus_ApplicationId();

		/**
		 * The meta object literal for the '<em><b>ApplicationName</b></em>' feature.
		 * @generated
		 */
		EAttribute APPLICATION_MIGRATION_STATUS__APPLICATION_NAME = eINSTANCE.getApplicationMigrationStatus_ApplicationName();

		/**
		 * The meta object literal for the '<em><b>MigrationState</b></em>' feature.
		 * @generated
		 */
		EAttribute APPLICATION_MIGRATION_STATUS__MIGRATION_STATE = eINSTANCE.getApplicationMigrationStatus_MigrationState();

		/**
		 * The meta object literal for the '<em><b>Errors</b></em>' feature.
		 * @generated
		 */
		EAttribute APPLICATION_MIGRATION_STATUS__ERRORS = eINSTANCE.getApplicationMigrationStatus_Errors();

		/**
		 * The meta object literal for the '<em><b>StartTime</b></em>' feature.
		 * @generated
		 */
		EAttribute APPLICATION_MIGRATION_STATUS__START_TIME = eINSTANCE.getApplicationMigrationStatus_StartTime();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandle</em>}' EClass.
		 * @generated
		 */
		EClass APPLICATION_MIGRATION_STATUS_HANDLE = eINSTANCE.getApplicationMigrationStatusHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.IApplicationMigrationStatusHandle <em>ApplicationMigrationStatusHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass APPLICATION_MIGRATION_STATUS_HANDLE_FACADE = eINSTANCE.getApplicationMigrationStatusHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.IApplicationMigrationStatus <em>ApplicationMigrationStatusFacade</em>}' EClass.
		 * @generated
		 */
		EClass APPLICATION_MIGRATION_STATUS_FACADE = eINSTANCE.getApplicationMigrationStatusFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO <em>MigrationStatusDTO</em>}' EClass.
		 * @generated
		 */
		EClass MIGRATION_STATUS_DTO = eINSTANCE.getMigrationStatusDTO();

		/**
		 * The meta object literal for the '<em><b>ApplicationName</b></em>' feature.
		 * @generated
		 */
		EAttribute MIGRATION_STATUS_DTO__APPLICATION_NAME = eINSTANCE.getMigrationStatusDTO_ApplicationName();

		/**
		 * The meta object literal for the '<em><b>State</b></em>' feature.
		 * @generated
		 */
		EAttribute MIGRATION_STATUS_DTO__STATE = eINSTANCE.getMigrationStatusDTO_State();

		/**
		 * The meta object literal for the '<em><b>Errors</b></em>' feature.
		 * @generated
		 */
		EAttribute MIGRATION_STATUS_DTO__ERRORS = eINSTANCE.getMigrationStatusDTO_Errors();

		/**
		 * The meta object literal for the '<em><b>StartTime</b></em>' feature.
		 * @generated
		 */
		EAttribute MIGRATION_STATUS_DTO__START_TIME = eINSTANCE.getMigrationStatusDTO_StartTime();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.applicationmigration.MigrationState <em>MigrationState</em>}' EEnum.
		 * @generated
		 */
		EEnum MIGRATION_STATE = eINSTANCE.getMigrationState();
	}

} //ApplicationmigrationPackage
