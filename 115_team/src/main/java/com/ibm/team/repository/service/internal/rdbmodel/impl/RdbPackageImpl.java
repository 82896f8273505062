package com.ibm.team.repository.service.internal.rdbmodel.impl;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.ColumnGroup;
import com.ibm.team.repository.service.internal.rdbmodel.DbElement;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class RdbPackageImpl extends EPackageImpl implements RdbPackage {
	/**
	 * @generated
	 */
	private EClass dbElementEClass = null;

	/**
	 * @generated
	 */
	private EClass schemaEClass = null;

	/**
	 * @generated
	 */
	private EClass tableEClass = null;

	/**
	 * @generated
	 */
	private EClass viewEClass = null;

	/**
	 * @generated
	 */
	private EClass columnEClass = null;

	/**
	 * @generated
	 */
	private EClass columnGroupEClass = null;

	/**
	 * @generated
	 */
	private EClass keyEClass = null;

	/**
	 * @generated
	 */
	private EClass indexEClass = null;

	/**
	 * @generated
	 */
	private EDataType dbProviderEDataType = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private RdbPackageImpl() {
		super(eNS_URI, RdbFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static RdbPackage init() {
		if (isInited) return (RdbPackage)EPackage.Registry.INSTANCE.getEPackage(RdbPackage.eNS_URI);

		RdbPackageImpl theRdbPackage = (RdbPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof RdbPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new RdbPackageImpl());

		isInited = true;

		theRdbPackage.createPackageContents();
		theRdbPackage.initializePackageContents();
		theRdbPackage.freeze();

		EPackage.Registry.INSTANCE.put(RdbPackage.eNS_URI, theRdbPackage);
		return theRdbPackage;
	}

	/**
	 * @generated
	 */
	public EClass getDbElement() {
		return dbElementEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getDbElement_LogicalName() {
		return (EAttribute)dbElementEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getDbElement_DbName() {
		return (EAttribute)dbElementEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getSchema() {
		return schemaEClass;
	}

	/**
	 * @generated
	 */
	public EReference getSchema_Tables() {
		return (EReference)schemaEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getSchema_Views() {
		return (EReference)schemaEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getSchema_Virtual() {
		return (EAttribute)schemaEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getSchema_DbProvider() {
		return (EAttribute)schemaEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getTable() {
		return tableEClass;
	}

	/**
	 * @generated
	 */
	public EReference getTable_Columns() {
		return (EReference)tableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getTable_PrimaryKey() {
		return (EReference)tableEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getTable_Indices() {
		return (EReference)tableEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getView() {
		return viewEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getView_DbSelect() {
		return (EAttribute)viewEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getColumn() {
		return columnEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getColumn_DbType() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getColumn_JdbcType() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getColumn_Nullable() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getColumn_DefaultValueLiteral() {
		return (EAttribute)columnEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getColumnGroup() {
		return columnGroupEClass;
	}

	/**
	 * @generated
	 */
	public EReference getColumnGroup_Columns() {
		return (EReference)columnGroupEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getKey() {
		return keyEClass;
	}

	/**
	 * @generated
	 */
	public EClass getIndex() {
		return indexEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getIndex_Unique() {
		return (EAttribute)indexEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getIndex_Clustered() {
		return (EAttribute)indexEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EDataType getDbProvider() {
		return dbProviderEDataType;
	}

	/**
	 * @generated
	 */
	public RdbFactory getRdbFactory() {
		return (RdbFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		dbElementEClass = createEClass(DB_ELEMENT);
		createEAttribute(dbElementEClass, DB_ELEMENT__LOGICAL_NAME);
		createEAttribute(dbElementEClass, DB_ELEMENT__DB_NAME);
		schemaEClass = createEClass(SCHEMA);
		createEReference(schemaEClass, SCHEMA__TABLES);
		createEReference(schemaEClass, SCHEMA__VIEWS);
		createEAttribute(schemaEClass, SCHEMA__VIRTUAL);
		createEAttribute(schemaEClass, SCHEMA__DB_PROVIDER);
		tableEClass = createEClass(TABLE);
		createEReference(tableEClass, TABLE__COLUMNS);
		createEReference(tableEClass, TABLE__PRIMARY_KEY);
		createEReference(tableEClass, TABLE__INDICES);
		viewEClass = createEClass(VIEW);
		createEAttribute(viewEClass, VIEW__DB_SELECT);
		columnEClass = createEClass(COLUMN);
		createEAttribute(columnEClass, COLUMN__DB_TYPE);
		createEAttribute(columnEClass, COLUMN__JDBC_TYPE);
		createEAttribute(columnEClass, COLUMN__NULLABLE);
		createEAttribute(columnEClass, COLUMN__DEFAULT_VALUE_LITERAL);
		columnGroupEClass = createEClass(COLUMN_GROUP);
		createEReference(columnGroupEClass, COLUMN_GROUP__COLUMNS);
		keyEClass = createEClass(KEY);
		indexEClass = createEClass(INDEX);
		createEAttribute(indexEClass, INDEX__UNIQUE);
		createEAttribute(indexEClass, INDEX__CLUSTERED);
		dbProviderEDataType = createEDataType(DB_PROVIDER);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		schemaEClass.getESuperTypes().add(this.getDbElement());
		tableEClass.getESuperTypes().add(this.getDbElement());
		viewEClass.getESuperTypes().add(this.getDbElement());
		columnEClass.getESuperTypes().add(this.getDbElement());
		columnGroupEClass.getESuperTypes().add(this.getDbElement());
		keyEClass.getESuperTypes().add(this.getColumnGroup());
		indexEClass.getESuperTypes().add(this.getColumnGroup());

		initEClass(dbElementEClass, DbElement.class, "DbElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getDbElement_LogicalName(), ecorePackage.getEString(), "logicalName", null, 0, 1, DbElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getDbElement_DbName(), ecorePackage.getEString(), "dbName", null, 0, 1, DbElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(schemaEClass, Schema.class, "Schema", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSchema_Tables(), this.getTable(), null, "tables", null, 0, -1, Schema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSchema_Views(), this.getView(), null, "views", null, 0, -1, Schema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSchema_Virtual(), ecorePackage.getEBoolean(), "virtual", null, 0, 1, Schema.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getSchema_DbProvider(), this.getDbProvider(), "dbProvider", null, 0, 1, Schema.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(tableEClass, Table.class, "Table", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTable_Columns(), this.getColumn(), null, "columns", null, 0, -1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTable_PrimaryKey(), this.getKey(), null, "primaryKey", null, 0, 1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTable_Indices(), this.getIndex(), null, "indices", null, 0, -1, Table.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(viewEClass, View.class, "View", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getView_DbSelect(), ecorePackage.getEString(), "dbSelect", null, 0, 1, View.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(columnEClass, Column.class, "Column", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getColumn_DbType(), ecorePackage.getEString(), "dbType", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_JdbcType(), ecorePackage.getEInt(), "jdbcType", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_Nullable(), ecorePackage.getEBoolean(), "nullable", "true", 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumn_DefaultValueLiteral(), ecorePackage.getEString(), "defaultValueLiteral", null, 0, 1, Column.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(columnGroupEClass, ColumnGroup.class, "ColumnGroup", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getColumnGroup_Columns(), this.getColumn(), null, "columns", null, 0, -1, ColumnGroup.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(keyEClass, Key.class, "Key", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(indexEClass, Index.class, "Index", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getIndex_Unique(), ecorePackage.getEBoolean(), "unique", null, 0, 1, Index.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getIndex_Clustered(), ecorePackage.getEBoolean(), "clustered", null, 0, 1, Index.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEDataType(dbProviderEDataType, IDbProvider.class, "DbProvider", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //RdbPackageImpl
