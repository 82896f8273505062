package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.internal.rdbmodel.impl.RdbPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see RdbFactory
 * @generated
 */
public interface RdbPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "rdbmodel"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository.rdbmodel"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "rdbmodel"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RdbPackage eINSTANCE = RdbPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.DbElement <em>DbElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DB_ELEMENT = 0;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_ELEMENT__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_ELEMENT__DB_NAME = 1;

	/**
	 * The number of structural features of the '<em>DbElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int DB_ELEMENT_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Schema <em>Schema</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCHEMA = 1;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>Tables</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__TABLES = 2;

	/**
	 * The feature id for the '<em><b>Views</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__VIEWS = 3;

	/**
	 * The feature id for the '<em><b>Virtual</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__VIRTUAL = 4;

	/**
	 * The feature id for the '<em><b>DbProvider</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCHEMA__DB_PROVIDER = 5;

	/**
	 * The number of structural features of the '<em>Schema</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Table <em>Table</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TABLE = 2;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TABLE__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TABLE__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE__COLUMNS = 2;

	/**
	 * The feature id for the '<em><b>PrimaryKey</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE__PRIMARY_KEY = 3;

	/**
	 * The feature id for the '<em><b>Indices</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE__INDICES = 4;

	/**
	 * The number of structural features of the '<em>Table</em>' class.
	 * @generated
	 * @ordered
	 */
	int TABLE_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.View <em>View</em>}' class.
	 * @generated
	 * @ordered
	 */
	int VIEW = 3;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VIEW__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VIEW__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>DbSelect</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VIEW__DB_SELECT = 2;

	/**
	 * The number of structural features of the '<em>View</em>' class.
	 * @generated
	 * @ordered
	 */
	int VIEW_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Column <em>Column</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN = 4;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>DbType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__DB_TYPE = 2;

	/**
	 * The feature id for the '<em><b>JdbcType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__JDBC_TYPE = 3;

	/**
	 * The feature id for the '<em><b>Nullable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__NULLABLE = 4;

	/**
	 * The feature id for the '<em><b>DefaultValueLiteral</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN__DEFAULT_VALUE_LITERAL = 5;

	/**
	 * The number of structural features of the '<em>Column</em>' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.ColumnGroup <em>ColumnGroup</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_GROUP = 5;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_GROUP__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_GROUP__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_GROUP__COLUMNS = 2;

	/**
	 * The number of structural features of the '<em>ColumnGroup</em>' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_GROUP_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Key <em>Key</em>}' class.
	 * @generated
	 * @ordered
	 */
	int KEY = 6;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int KEY__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int KEY__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int KEY__COLUMNS = 2;

	/**
	 * The number of structural features of the '<em>Key</em>' class.
	 * @generated
	 * @ordered
	 */
	int KEY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Index <em>Index</em>}' class.
	 * @generated
	 * @ordered
	 */
	int INDEX = 7;

	/**
	 * The feature id for the '<em><b>LogicalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INDEX__LOGICAL_NAME = 0;

	/**
	 * The feature id for the '<em><b>DbName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INDEX__DB_NAME = 1;

	/**
	 * The feature id for the '<em><b>Columns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int INDEX__COLUMNS = 2;

	/**
	 * The feature id for the '<em><b>Unique</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INDEX__UNIQUE = 3;

	/**
	 * The feature id for the '<em><b>Clustered</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INDEX__CLUSTERED = 4;

	/**
	 * The number of structural features of the '<em>Index</em>' class.
	 * @generated
	 * @ordered
	 */
	int INDEX_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.db.provider.IDbProvider <em>DbProvider</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int DB_PROVIDER = 8;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.DbElement <em>DbElement</em>}'.
	 * @generated
	 */
	EClass getDbElement();

	/**
	 * Returns the meta object for the EAttribute '<em>logicalName</em>'.
	 * @generated
	 */
	EAttribute getDbElement_LogicalName();

	/**
	 * Returns the meta object for the EAttribute '<em>dbName</em>'.
	 * @generated
	 */
	EAttribute getDbElement_DbName();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.Schema <em>Schema</em>}'.
	 * @generated
	 */
	EClass getSchema();

	/**
	 * Returns the meta object for the EReference '<em>tables</em>'.
	 * @generated
	 */
	EReference getSchema_Tables();

	/**
	 * Returns the meta object for the EReference '<em>views</em>'.
	 * @generated
	 */
	EReference getSchema_Views();

	/**
	 * Returns the meta object for the EAttribute '<em>virtual</em>'.
	 * @generated
	 */
	EAttribute getSchema_Virtual();

	/**
	 * Returns the meta object for the EAttribute '<em>dbProvider</em>'.
	 * @generated
	 */
	EAttribute getSchema_DbProvider();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.Table <em>Table</em>}'.
	 * @generated
	 */
	EClass getTable();

	/**
	 * Returns the meta object for the EReference '<em>columns</em>'.
	 * @generated
	 */
	EReference getTable_Columns();

	/**
	 * Returns the meta object for the EReference '<em>primaryKey</em>'.
	 * @generated
	 */
	EReference getTable_PrimaryKey();

	/**
	 * Returns the meta object for the EReference '<em>indices</em>'.
	 * @generated
	 */
	EReference getTable_Indices();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.View <em>View</em>}'.
	 * @generated
	 */
	EClass getView();

	/**
	 * Returns the meta object for the EAttribute '<em>dbSelect</em>'.
	 * @generated
	 */
	EAttribute getView_DbSelect();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.Column <em>Column</em>}'.
	 * @generated
	 */
	EClass getColumn();

	/**
	 * Returns the meta object for the EAttribute '<em>dbType</em>'.
	 * @generated
	 */
	EAttribute getColumn_DbType();

	/**
	 * Returns the meta object for the EAttribute '<em>jdbcType</em>'.
	 * @generated
	 */
	EAttribute getColumn_JdbcType();

	/**
	 * Returns the meta object for the EAttribute '<em>nullable</em>'.
	 * @generated
	 */
	EAttribute getColumn_Nullable();

	/**
	 * Returns the meta object for the EAttribute '<em>defaultValueLiteral</em>'.
	 * @generated
	 */
	EAttribute getColumn_DefaultValueLiteral();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.ColumnGroup <em>ColumnGroup</em>}'.
	 * @generated
	 */
	EClass getColumnGroup();

	/**
	 * Returns the meta object for the EReference '<em>columns</em>'.
	 * @generated
	 */
	EReference getColumnGroup_Columns();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.Key <em>Key</em>}'.
	 * @generated
	 */
	EClass getKey();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmodel.Index <em>Index</em>}'.
	 * @generated
	 */
	EClass getIndex();

	/**
	 * Returns the meta object for the EAttribute '<em>unique</em>'.
	 * @generated
	 */
	EAttribute getIndex_Unique();

	/**
	 * Returns the meta object for the EAttribute '<em>clustered</em>'.
	 * @generated
	 */
	EAttribute getIndex_Clustered();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.service.db.provider.IDbProvider <em>DbProvider</em>}'.
	 * @generated
	 */
	EDataType getDbProvider();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	RdbFactory getRdbFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.DbElement <em>DbElement</em>}' EClass.
		 * @generated
		 */
		EClass DB_ELEMENT = eINSTANCE.getDbElement();

		/**
		 * The meta object literal for the '<em><b>LogicalName</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_ELEMENT__LOGICAL_NAME = eINSTANCE.getDbElement_LogicalName();

		/**
		 * The meta object literal for the '<em><b>DbName</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_ELEMENT__DB_NAME = eINSTANCE.getDbElement_DbName();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Schema <em>Schema</em>}' EClass.
		 * @generated
		 */
		EClass SCHEMA = eINSTANCE.getSchema();

		/**
		 * The meta object literal for the '<em><b>Tables</b></em>' feature.
		 * @generated
		 */
		EReference SCHEMA__TABLES = eINSTANCE.getSchema_Tables();

		/**
		 * The meta object literal for the '<em><b>Views</b></em>' feature.
		 * @generated
		 */
		EReference SCHEMA__VIEWS = eINSTANCE.getSchema_Views();

		/**
		 * The meta object literal for the '<em><b>Virtual</b></em>' feature.
		 * @generated
		 */
		EAttribute SCHEMA__VIRTUAL = eINSTANCE.getSchema_Virtual();

		/**
		 * The meta object literal for the '<em><b>DbProvider</b></em>' feature.
		 * @generated
		 */
		EAttribute SCHEMA__DB_PROVIDER = eINSTANCE.getSchema_DbProvider();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Table <em>Table</em>}' EClass.
		 * @generated
		 */
		EClass TABLE = eINSTANCE.getTable();

		/**
		 * The meta object literal for the '<em><b>Columns</b></em>' feature.
		 * @generated
		 */
		EReference TABLE__COLUMNS = eINSTANCE.getTable_Columns();

		/**
		 * The meta object literal for the '<em><b>PrimaryKey</b></em>' feature.
		 * @generated
		 */
		EReference TABLE__PRIMARY_KEY = eINSTANCE.getTable_PrimaryKey();

		/**
		 * The meta object literal for the '<em><b>Indices</b></em>' feature.
		 * @generated
		 */
		EReference TABLE__INDICES = eINSTANCE.getTable_Indices();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.View <em>View</em>}' EClass.
		 * @generated
		 */
		EClass VIEW = eINSTANCE.getView();

		/**
		 * The meta object literal for the '<em><b>DbSelect</b></em>' feature.
		 * @generated
		 */
		EAttribute VIEW__DB_SELECT = eINSTANCE.getView_DbSelect();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Column <em>Column</em>}' EClass.
		 * @generated
		 */
		EClass COLUMN = eINSTANCE.getColumn();

		/**
		 * The meta object literal for the '<em><b>DbType</b></em>' feature.
		 * @generated
		 */
		EAttribute COLUMN__DB_TYPE = eINSTANCE.getColumn_DbType();

		/**
		 * The meta object literal for the '<em><b>JdbcType</b></em>' feature.
		 * @generated
		 */
		EAttribute COLUMN__JDBC_TYPE = eINSTANCE.getColumn_JdbcType();

		/**
		 * The meta object literal for the '<em><b>Nullable</b></em>' feature.
		 * @generated
		 */
		EAttribute COLUMN__NULLABLE = eINSTANCE.getColumn_Nullable();

		/**
		 * The meta object literal for the '<em><b>DefaultValueLiteral</b></em>' feature.
		 * @generated
		 */
		EAttribute COLUMN__DEFAULT_VALUE_LITERAL = eINSTANCE.getColumn_DefaultValueLiteral();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.ColumnGroup <em>ColumnGroup</em>}' EClass.
		 * @generated
		 */
		EClass COLUMN_GROUP = eINSTANCE.getColumnGroup();

		/**
		 * The meta object literal for the '<em><b>Columns</b></em>' feature.
		 * @generated
		 */
		EReference COLUMN_GROUP__COLUMNS = eINSTANCE.getColumnGroup_Columns();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Key <em>Key</em>}' EClass.
		 * @generated
		 */
		EClass KEY = eINSTANCE.getKey();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmodel.Index <em>Index</em>}' EClass.
		 * @generated
		 */
		EClass INDEX = eINSTANCE.getIndex();

		/**
		 * The meta object literal for the '<em><b>Unique</b></em>' feature.
		 * @generated
		 */
		EAttribute INDEX__UNIQUE = eINSTANCE.getIndex_Unique();

		/**
		 * The meta object literal for the '<em><b>Clustered</b></em>' feature.
		 * @generated
		 */
		EAttribute INDEX__CLUSTERED = eINSTANCE.getIndex_Clustered();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.db.provider.IDbProvider <em>DbProvider</em>}' EDataType.
		 * @generated
		 */
		EDataType DB_PROVIDER = eINSTANCE.getDbProvider();
	}

} //RdbPackage
