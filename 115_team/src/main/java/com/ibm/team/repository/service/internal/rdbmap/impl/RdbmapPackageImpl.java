package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MapElement;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapFactory;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.RdbPackage;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class RdbmapPackageImpl extends EPackageImpl implements RdbmapPackage {
	/**
	 * @generated
	 */
	private EClass mapElementEClass = null;

	/**
	 * @generated
	 */
	private EClass abstractORMapEClass = null;

	/**
	 * @generated
	 */
	private EClass schemaMapEClass = null;

	/**
	 * @generated
	 */
	private EClass tableMapEClass = null;

	/**
	 * @generated
	 */
	private EClass itemTableMapEClass = null;

	/**
	 * @generated
	 */
	private EClass childTableMapEClass = null;

	/**
	 * @generated
	 */
	private EClass featureMapEClass = null;

	/**
	 * @generated
	 */
	private EClass singleValuedFeatureMapEClass = null;

	/**
	 * @generated
	 */
	private EClass multivaluedFeatureMapEClass = null;

	/**
	 * @generated
	 */
	private EClass subclassContributionMapEClass = null;

	/**
	 * @generated
	 */
	private EClass columnMapEClass = null;

	/**
	 * @generated
	 */
	private EClass relationshipEClass = null;

	/**
	 * @generated
	 */
	private EEnum featureKindEEnum = null;

	/**
	 * @generated
	 */
	private EEnum itemKindEEnum = null;

	/**
	 * @generated
	 */
	private EEnum columnKindEEnum = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private RdbmapPackageImpl() {
		super(eNS_URI, RdbmapFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static RdbmapPackage init() {
		if (isInited) return (RdbmapPackage)EPackage.Registry.INSTANCE.getEPackage(RdbmapPackage.eNS_URI);

		RdbmapPackageImpl theRdbmapPackage = (RdbmapPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof RdbmapPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new RdbmapPackageImpl());

		isInited = true;

		RdbPackage.eINSTANCE.eClass();
		theRdbmapPackage.createPackageContents();
		theRdbmapPackage.initializePackageContents();
		theRdbmapPackage.freeze();

		EPackage.Registry.INSTANCE.put(RdbmapPackage.eNS_URI, theRdbmapPackage);
		return theRdbmapPackage;
	}

	/**
	 * @generated
	 */
	public EClass getMapElement() {
		return mapElementEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAbstractORMap() {
		return abstractORMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getAbstractORMap_FeatureMaps() {
		return (EReference)abstractORMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getAbstractORMap_ColumnMaps() {
		return (EReference)abstractORMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getSchemaMap() {
		return schemaMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getSchemaMap_Schema() {
		return (EReference)schemaMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getSchemaMap_EPackage() {
		return (EReference)schemaMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getSchemaMap_Roots() {
		return (EReference)schemaMapEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EClass getTableMap() {
		return tableMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getTableMap_Table() {
		return (EReference)tableMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getTableMap_VersionTable() {
		return (EReference)tableMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getTableMap_Depth() {
		return (EAttribute)tableMapEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getTableMap_SubclassContributions() {
		return (EReference)tableMapEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getItemTableMap() {
		return itemTableMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getItemTableMap_ItemClass() {
		return (EReference)itemTableMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getItemTableMap_Kind() {
		return (EAttribute)itemTableMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getChildTableMap() {
		return childTableMapEClass;
	}

	/**
	 * @generated
	 */
	public EClass getFeatureMap() {
		return featureMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getFeatureMap_Feature() {
		return (EReference)featureMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getFeatureMap_Kind() {
		return (EAttribute)featureMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getSingleValuedFeatureMap() {
		return singleValuedFeatureMapEClass;
	}

	/**
	 * @generated
	 */
	public EClass getMultivaluedFeatureMap() {
		return multivaluedFeatureMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getMultivaluedFeatureMap_ChildTableMap() {
		return (EReference)multivaluedFeatureMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getMultivaluedFeatureMap_OwningRelationship() {
		return (EReference)multivaluedFeatureMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getSubclassContributionMap() {
		return subclassContributionMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getSubclassContributionMap_SubClass() {
		return (EReference)subclassContributionMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getColumnMap() {
		return columnMapEClass;
	}

	/**
	 * @generated
	 */
	public EReference getColumnMap_Column() {
		return (EReference)columnMapEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getColumnMap_Kind() {
		return (EAttribute)columnMapEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getRelationship() {
		return relationshipEClass;
	}

	/**
	 * @generated
	 */
	public EReference getRelationship_Parent() {
		return (EReference)relationshipEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getRelationship_Child() {
		return (EReference)relationshipEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getRelationship_ParentColumns() {
		return (EReference)relationshipEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EReference getRelationship_ChildColumns() {
		return (EReference)relationshipEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EEnum getFeatureKind() {
		return featureKindEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getItemKind() {
		return itemKindEEnum;
	}

	/**
	 * @generated
	 */
	public EEnum getColumnKind() {
		return columnKindEEnum;
	}

	/**
	 * @generated
	 */
	public RdbmapFactory getRdbmapFactory() {
		return (RdbmapFactory)getEFactoryInstance();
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

		mapElementEClass = createEClass(MAP_ELEMENT);
		abstractORMapEClass = createEClass(ABSTRACT_OR_MAP);
		createEReference(abstractORMapEClass, ABSTRACT_OR_MAP__FEATURE_MAPS);
		createEReference(abstractORMapEClass, ABSTRACT_OR_MAP__COLUMN_MAPS);
		schemaMapEClass = createEClass(SCHEMA_MAP);
		createEReference(schemaMapEClass, SCHEMA_MAP__SCHEMA);
		createEReference(schemaMapEClass, SCHEMA_MAP__E_PACKAGE);
		createEReference(schemaMapEClass, SCHEMA_MAP__ROOTS);
		tableMapEClass = createEClass(TABLE_MAP);
		createEReference(tableMapEClass, TABLE_MAP__TABLE);
		createEReference(tableMapEClass, TABLE_MAP__VERSION_TABLE);
		createEAttribute(tableMapEClass, TABLE_MAP__DEPTH);
		createEReference(tableMapEClass, TABLE_MAP__SUBCLASS_CONTRIBUTIONS);
		itemTableMapEClass = createEClass(ITEM_TABLE_MAP);
		createEReference(itemTableMapEClass, ITEM_TABLE_MAP__ITEM_CLASS);
		createEAttribute(itemTableMapEClass, ITEM_TABLE_MAP__KIND);
		childTableMapEClass = createEClass(CHILD_TABLE_MAP);
		featureMapEClass = createEClass(FEATURE_MAP);
		createEReference(featureMapEClass, FEATURE_MAP__FEATURE);
		createEAttribute(featureMapEClass, FEATURE_MAP__KIND);
		singleValuedFeatureMapEClass = createEClass(SINGLE_VALUED_FEATURE_MAP);
		multivaluedFeatureMapEClass = createEClass(MULTIVALUED_FEATURE_MAP);
		createEReference(multivaluedFeatureMapEClass, MULTIVALUED_FEATURE_MAP__CHILD_TABLE_MAP);
		createEReference(multivaluedFeatureMapEClass, MULTIVALUED_FEATURE_MAP__OWNING_RELATIONSHIP);
		subclassContributionMapEClass = createEClass(SUBCLASS_CONTRIBUTION_MAP);
		createEReference(subclassContributionMapEClass, SUBCLASS_CONTRIBUTION_MAP__SUB_CLASS);
		columnMapEClass = createEClass(COLUMN_MAP);
		createEReference(columnMapEClass, COLUMN_MAP__COLUMN);
		createEAttribute(columnMapEClass, COLUMN_MAP__KIND);
		relationshipEClass = createEClass(RELATIONSHIP);
		createEReference(relationshipEClass, RELATIONSHIP__PARENT);
		createEReference(relationshipEClass, RELATIONSHIP__CHILD);
		createEReference(relationshipEClass, RELATIONSHIP__PARENT_COLUMNS);
		createEReference(relationshipEClass, RELATIONSHIP__CHILD_COLUMNS);
		featureKindEEnum = createEEnum(FEATURE_KIND);
		itemKindEEnum = createEEnum(ITEM_KIND);
		columnKindEEnum = createEEnum(COLUMN_KIND);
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

		RdbPackage theRdbPackage = (RdbPackage)EPackage.Registry.INSTANCE.getEPackage(RdbPackage.eNS_URI);
		abstractORMapEClass.getESuperTypes().add(this.getMapElement());
		schemaMapEClass.getESuperTypes().add(this.getAbstractORMap());
		tableMapEClass.getESuperTypes().add(this.getAbstractORMap());
		itemTableMapEClass.getESuperTypes().add(this.getTableMap());
		childTableMapEClass.getESuperTypes().add(this.getTableMap());
		featureMapEClass.getESuperTypes().add(this.getAbstractORMap());
		singleValuedFeatureMapEClass.getESuperTypes().add(this.getFeatureMap());
		multivaluedFeatureMapEClass.getESuperTypes().add(this.getFeatureMap());
		subclassContributionMapEClass.getESuperTypes().add(this.getAbstractORMap());
		columnMapEClass.getESuperTypes().add(this.getMapElement());
		relationshipEClass.getESuperTypes().add(this.getMapElement());

		initEClass(mapElementEClass, MapElement.class, "MapElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(abstractORMapEClass, AbstractORMap.class, "AbstractORMap", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getAbstractORMap_FeatureMaps(), this.getFeatureMap(), null, "featureMaps", null, 0, -1, AbstractORMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAbstractORMap_ColumnMaps(), this.getColumnMap(), null, "columnMaps", null, 0, -1, AbstractORMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(schemaMapEClass, SchemaMap.class, "SchemaMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSchemaMap_Schema(), theRdbPackage.getSchema(), null, "schema", null, 0, 1, SchemaMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSchemaMap_EPackage(), ecorePackage.getEPackage(), null, "ePackage", null, 0, 1, SchemaMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getSchemaMap_Roots(), this.getItemTableMap(), null, "roots", null, 0, -1, SchemaMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(tableMapEClass, TableMap.class, "TableMap", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTableMap_Table(), theRdbPackage.getTable(), null, "table", null, 0, 1, TableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTableMap_VersionTable(), theRdbPackage.getTable(), null, "versionTable", null, 0, 1, TableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getTableMap_Depth(), ecorePackage.getEInt(), "depth", null, 0, 1, TableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTableMap_SubclassContributions(), this.getSubclassContributionMap(), null, "subclassContributions", null, 0, -1, TableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(itemTableMapEClass, ItemTableMap.class, "ItemTableMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getItemTableMap_ItemClass(), ecorePackage.getEClass(), null, "itemClass", null, 0, 1, ItemTableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItemTableMap_Kind(), this.getItemKind(), "kind", null, 0, 1, ItemTableMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(childTableMapEClass, ChildTableMap.class, "ChildTableMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(featureMapEClass, FeatureMap.class, "FeatureMap", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getFeatureMap_Feature(), ecorePackage.getEStructuralFeature(), null, "feature", null, 0, 1, FeatureMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getFeatureMap_Kind(), this.getFeatureKind(), "kind", null, 0, 1, FeatureMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(singleValuedFeatureMapEClass, SingleValuedFeatureMap.class, "SingleValuedFeatureMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(multivaluedFeatureMapEClass, MultivaluedFeatureMap.class, "MultivaluedFeatureMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getMultivaluedFeatureMap_ChildTableMap(), this.getChildTableMap(), null, "childTableMap", null, 0, 1, MultivaluedFeatureMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getMultivaluedFeatureMap_OwningRelationship(), this.getRelationship(), null, "owningRelationship", null, 0, 1, MultivaluedFeatureMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(subclassContributionMapEClass, SubclassContributionMap.class, "SubclassContributionMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSubclassContributionMap_SubClass(), ecorePackage.getEClass(), null, "subClass", null, 0, 1, SubclassContributionMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(columnMapEClass, ColumnMap.class, "ColumnMap", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getColumnMap_Column(), theRdbPackage.getColumn(), null, "column", null, 0, 1, ColumnMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getColumnMap_Kind(), this.getColumnKind(), "kind", null, 0, 1, ColumnMap.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(relationshipEClass, Relationship.class, "Relationship", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getRelationship_Parent(), this.getTableMap(), null, "parent", null, 0, 1, Relationship.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getRelationship_Child(), this.getChildTableMap(), null, "child", null, 0, 1, Relationship.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getRelationship_ParentColumns(), this.getColumnMap(), null, "parentColumns", null, 0, -1, Relationship.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getRelationship_ChildColumns(), this.getColumnMap(), null, "childColumns", null, 0, -1, Relationship.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEEnum(featureKindEEnum, FeatureKind.class, "FeatureKind");
		addEEnumLiteral(featureKindEEnum, FeatureKind.ATTRIBUTE_LITERAL);
		addEEnumLiteral(featureKindEEnum, FeatureKind.ITEM_BUILTIN_LITERAL);
		addEEnumLiteral(featureKindEEnum, FeatureKind.ITEM_LITERAL);
		addEEnumLiteral(featureKindEEnum, FeatureKind.ITEM_HIERARCHY_LITERAL);
		addEEnumLiteral(featureKindEEnum, FeatureKind.HELPER_LITERAL);
		addEEnumLiteral(featureKindEEnum, FeatureKind.HELPER_HIERARCHY_LITERAL);
		initEEnum(itemKindEEnum, ItemKind.class, "ItemKind");
		addEEnumLiteral(itemKindEEnum, ItemKind.AUDITABLE_LITERAL);
		addEEnumLiteral(itemKindEEnum, ItemKind.SIMPLE_LITERAL);
		addEEnumLiteral(itemKindEEnum, ItemKind.UNMANAGED_LITERAL);
		initEEnum(columnKindEEnum, ColumnKind.class, "ColumnKind");
		addEEnumLiteral(columnKindEEnum, ColumnKind.ATTRIBUTE_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.INHERITANCE_DISCRIMINATOR_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.REFERENCE_TARGET_DISCRIMINATOR_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.ROOT_KEY_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.PARENT_KEY_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.POSITION_LITERAL);
		addEEnumLiteral(columnKindEEnum, ColumnKind.CHILD_COLLECTION_ID_LITERAL);

		createResource(eNS_URI);
	}

} //RdbmapPackageImpl
