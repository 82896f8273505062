package com.ibm.team.repository.service.internal.rdbmap;

import com.ibm.team.repository.service.internal.rdbmap.impl.RdbmapPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see RdbmapFactory
 * @generated
 */
public interface RdbmapPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "rdbmap"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository.rdbmap"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "rdbmap"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RdbmapPackage eINSTANCE = RdbmapPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.MapElement <em>MapElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MAP_ELEMENT = 0;

	/**
	 * The number of structural features of the '<em>MapElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int MAP_ELEMENT_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.AbstractORMap <em>AbstractORMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_OR_MAP = 1;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_OR_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_OR_MAP__COLUMN_MAPS = 1;

	/**
	 * The number of structural features of the '<em>AbstractORMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int ABSTRACT_OR_MAP_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.SchemaMap <em>SchemaMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP = 2;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Schema</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP__SCHEMA = 2;

	/**
	 * The feature id for the '<em><b>EPackage</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP__E_PACKAGE = 3;

	/**
	 * The feature id for the '<em><b>Roots</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP__ROOTS = 4;

	/**
	 * The number of structural features of the '<em>SchemaMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCHEMA_MAP_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.TableMap <em>TableMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP = 3;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Table</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__TABLE = 2;

	/**
	 * The feature id for the '<em><b>VersionTable</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__VERSION_TABLE = 3;

	/**
	 * The feature id for the '<em><b>Depth</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__DEPTH = 4;

	/**
	 * The feature id for the '<em><b>SubclassContributions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP__SUBCLASS_CONTRIBUTIONS = 5;

	/**
	 * The number of structural features of the '<em>TableMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int TABLE_MAP_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.ItemTableMap <em>ItemTableMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP = 4;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Table</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__TABLE = 2;

	/**
	 * The feature id for the '<em><b>VersionTable</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__VERSION_TABLE = 3;

	/**
	 * The feature id for the '<em><b>Depth</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__DEPTH = 4;

	/**
	 * The feature id for the '<em><b>SubclassContributions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__SUBCLASS_CONTRIBUTIONS = 5;

	/**
	 * The feature id for the '<em><b>ItemClass</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__ITEM_CLASS = 6;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP__KIND = 7;

	/**
	 * The number of structural features of the '<em>ItemTableMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_TABLE_MAP_FEATURE_COUNT = 8;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.ChildTableMap <em>ChildTableMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP = 5;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Table</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__TABLE = 2;

	/**
	 * The feature id for the '<em><b>VersionTable</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__VERSION_TABLE = 3;

	/**
	 * The feature id for the '<em><b>Depth</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__DEPTH = 4;

	/**
	 * The feature id for the '<em><b>SubclassContributions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP__SUBCLASS_CONTRIBUTIONS = 5;

	/**
	 * The number of structural features of the '<em>ChildTableMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHILD_TABLE_MAP_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureMap <em>FeatureMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP = 6;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP__FEATURE = 2;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP__KIND = 3;

	/**
	 * The number of structural features of the '<em>FeatureMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int FEATURE_MAP_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap <em>SingleValuedFeatureMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP = 7;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP__FEATURE = 2;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP__KIND = 3;

	/**
	 * The number of structural features of the '<em>SingleValuedFeatureMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int SINGLE_VALUED_FEATURE_MAP_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap <em>MultivaluedFeatureMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP = 8;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>Feature</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__FEATURE = 2;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__KIND = 3;

	/**
	 * The feature id for the '<em><b>ChildTableMap</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__CHILD_TABLE_MAP = 4;

	/**
	 * The feature id for the '<em><b>OwningRelationship</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP__OWNING_RELATIONSHIP = 5;

	/**
	 * The number of structural features of the '<em>MultivaluedFeatureMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int MULTIVALUED_FEATURE_MAP_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap <em>SubclassContributionMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SUBCLASS_CONTRIBUTION_MAP = 9;

	/**
	 * The feature id for the '<em><b>FeatureMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SUBCLASS_CONTRIBUTION_MAP__FEATURE_MAPS = 0;

	/**
	 * The feature id for the '<em><b>ColumnMaps</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SUBCLASS_CONTRIBUTION_MAP__COLUMN_MAPS = 1;

	/**
	 * The feature id for the '<em><b>SubClass</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SUBCLASS_CONTRIBUTION_MAP__SUB_CLASS = 2;

	/**
	 * The number of structural features of the '<em>SubclassContributionMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int SUBCLASS_CONTRIBUTION_MAP_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnMap <em>ColumnMap</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_MAP = 10;

	/**
	 * The feature id for the '<em><b>Column</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COLUMN_MAP__COLUMN = 0;

	/**
	 * The feature id for the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COLUMN_MAP__KIND = 1;

	/**
	 * The number of structural features of the '<em>ColumnMap</em>' class.
	 * @generated
	 * @ordered
	 */
	int COLUMN_MAP_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.Relationship <em>Relationship</em>}' class.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP = 11;

	/**
	 * The feature id for the '<em><b>Parent</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP__PARENT = 0;

	/**
	 * The feature id for the '<em><b>Child</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP__CHILD = 1;

	/**
	 * The feature id for the '<em><b>ParentColumns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP__PARENT_COLUMNS = 2;

	/**
	 * The feature id for the '<em><b>ChildColumns</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP__CHILD_COLUMNS = 3;

	/**
	 * The number of structural features of the '<em>Relationship</em>' class.
	 * @generated
	 * @ordered
	 */
	int RELATIONSHIP_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureKind <em>FeatureKind</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int FEATURE_KIND = 12;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.ItemKind <em>ItemKind</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int ITEM_KIND = 13;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnKind <em>ColumnKind</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int COLUMN_KIND = 14;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.MapElement <em>MapElement</em>}'.
	 * @generated
	 */
	EClass getMapElement();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.AbstractORMap <em>AbstractORMap</em>}'.
	 * @generated
	 */
	EClass getAbstractORMap();

	/**
	 * Returns the meta object for the EReference '<em>featureMaps</em>'.
	 * @generated
	 */
	EReference getAbstractORMap_FeatureMaps();

	/**
	 * Returns the meta object for the EReference '<em>columnMaps</em>'.
	 * @generated
	 */
	EReference getAbstractORMap_ColumnMaps();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.SchemaMap <em>SchemaMap</em>}'.
	 * @generated
	 */
	EClass getSchemaMap();

	/**
	 * Returns the meta object for the EReference '<em>schema</em>'.
	 * @generated
	 */
	EReference getSchemaMap_Schema();

	/**
	 * Returns the meta object for the EReference '<em>ePackage</em>'.
	 * @generated
	 */
	EReference getSchemaMap_EPackage();

	/**
	 * Returns the meta object for the EReference '<em>roots</em>'.
	 * @generated
	 */
	EReference getSchemaMap_Roots();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.TableMap <em>TableMap</em>}'.
	 * @generated
	 */
	EClass getTableMap();

	/**
	 * Returns the meta object for the EReference '<em>table</em>'.
	 * @generated
	 */
	EReference getTableMap_Table();

	/**
	 * Returns the meta object for the EReference '<em>versionTable</em>'.
	 * @generated
	 */
	EReference getTableMap_VersionTable();

	/**
	 * Returns the meta object for the EAttribute '<em>depth</em>'.
	 * @generated
	 */
	EAttribute getTableMap_Depth();

	/**
	 * Returns the meta object for the EReference '<em>subclassContributions</em>'.
	 * @generated
	 */
	EReference getTableMap_SubclassContributions();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.ItemTableMap <em>ItemTableMap</em>}'.
	 * @generated
	 */
	EClass getItemTableMap();

	/**
	 * Returns the meta object for the EReference '<em>itemClass</em>'.
	 * @generated
	 */
	EReference getItemTableMap_ItemClass();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getItemTableMap_Kind();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.ChildTableMap <em>ChildTableMap</em>}'.
	 * @generated
	 */
	EClass getChildTableMap();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureMap <em>FeatureMap</em>}'.
	 * @generated
	 */
	EClass getFeatureMap();

	/**
	 * Returns the meta object for the EReference '<em>feature</em>'.
	 * @generated
	 */
	EReference getFeatureMap_Feature();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getFeatureMap_Kind();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap <em>SingleValuedFeatureMap</em>}'.
	 * @generated
	 */
	EClass getSingleValuedFeatureMap();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap <em>MultivaluedFeatureMap</em>}'.
	 * @generated
	 */
	EClass getMultivaluedFeatureMap();

	/**
	 * Returns the meta object for the EReference '<em>childTableMap</em>'.
	 * @generated
	 */
	EReference getMultivaluedFeatureMap_ChildTableMap();

	/**
	 * Returns the meta object for the EReference '<em>owningRelationship</em>'.
	 * @generated
	 */
	EReference getMultivaluedFeatureMap_OwningRelationship();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap <em>SubclassContributionMap</em>}'.
	 * @generated
	 */
	EClass getSubclassContributionMap();

	/**
	 * Returns the meta object for the EReference '<em>subClass</em>'.
	 * @generated
	 */
	EReference getSubclassContributionMap_SubClass();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnMap <em>ColumnMap</em>}'.
	 * @generated
	 */
	EClass getColumnMap();

	/**
	 * Returns the meta object for the EReference '<em>column</em>'.
	 * @generated
	 */
	EReference getColumnMap_Column();

	/**
	 * Returns the meta object for the EAttribute '<em>kind</em>'.
	 * @generated
	 */
	EAttribute getColumnMap_Kind();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.rdbmap.Relationship <em>Relationship</em>}'.
	 * @generated
	 */
	EClass getRelationship();

	/**
	 * Returns the meta object for the EReference '<em>parent</em>'.
	 * @generated
	 */
	EReference getRelationship_Parent();

	/**
	 * Returns the meta object for the EReference '<em>child</em>'.
	 * @generated
	 */
	EReference getRelationship_Child();

	/**
	 * Returns the meta object for the EReference '<em>parentColumns</em>'.
	 * @generated
	 */
	EReference getRelationship_ParentColumns();

	/**
	 * Returns the meta object for the EReference '<em>childColumns</em>'.
	 * @generated
	 */
	EReference getRelationship_ChildColumns();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureKind <em>FeatureKind</em>}'.
	 * @generated
	 */
	EEnum getFeatureKind();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.rdbmap.ItemKind <em>ItemKind</em>}'.
	 * @generated
	 */
	EEnum getItemKind();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnKind <em>ColumnKind</em>}'.
	 * @generated
	 */
	EEnum getColumnKind();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	RdbmapFactory getRdbmapFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.MapElement <em>MapElement</em>}' EClass.
		 * @generated
		 */
		EClass MAP_ELEMENT = eINSTANCE.getMapElement();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.AbstractORMap <em>AbstractORMap</em>}' EClass.
		 * @generated
		 */
		EClass ABSTRACT_OR_MAP = eINSTANCE.getAbstractORMap();

		/**
		 * The meta object literal for the '<em><b>FeatureMaps</b></em>' feature.
		 * @generated
		 */
		EReference ABSTRACT_OR_MAP__FEATURE_MAPS = eINSTANCE.getAbstractORMap_FeatureMaps();

		/**
		 * The meta object literal for the '<em><b>ColumnMaps</b></em>' feature.
		 * @generated
		 */
		EReference ABSTRACT_OR_MAP__COLUMN_MAPS = eINSTANCE.getAbstractORMap_ColumnMaps();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.SchemaMap <em>SchemaMap</em>}' EClass.
		 * @generated
		 */
		EClass SCHEMA_MAP = eINSTANCE.getSchemaMap();

		/**
		 * The meta object literal for the '<em><b>Schema</b></em>' feature.
		 * @generated
		 */
		EReference SCHEMA_MAP__SCHEMA = eINSTANCE.getSchemaMap_Schema();

		/**
		 * The meta object literal for the '<em><b>EPackage</b></em>' feature.
		 * @generated
		 */
		EReference SCHEMA_MAP__E_PACKAGE = eINSTANCE.getSchemaMap_EPackage();

		/**
		 * The meta object literal for the '<em><b>Roots</b></em>' feature.
		 * @generated
		 */
		EReference SCHEMA_MAP__ROOTS = eINSTANCE.getSchemaMap_Roots();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.TableMap <em>TableMap</em>}' EClass.
		 * @generated
		 */
		EClass TABLE_MAP = eINSTANCE.getTableMap();

		/**
		 * The meta object literal for the '<em><b>Table</b></em>' feature.
		 * @generated
		 */
		EReference TABLE_MAP__TABLE = eINSTANCE.getTableMap_Table();

		/**
		 * The meta object literal for the '<em><b>VersionTable</b></em>' feature.
		 * @generated
		 */
		EReference TABLE_MAP__VERSION_TABLE = eINSTANCE.getTableMap_VersionTable();

		/**
		 * The meta object literal for the '<em><b>Depth</b></em>' feature.
		 * @generated
		 */
		EAttribute TABLE_MAP__DEPTH = eINSTANCE.getTableMap_Depth();

		/**
		 * The meta object literal for the '<em><b>SubclassContributions</b></em>' feature.
		 * @generated
		 */
		EReference TABLE_MAP__SUBCLASS_CONTRIBUTIONS = eINSTANCE.getTableMap_SubclassContributions();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.ItemTableMap <em>ItemTableMap</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_TABLE_MAP = eINSTANCE.getItemTableMap();

		/**
		 * The meta object literal for the '<em><b>ItemClass</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_TABLE_MAP__ITEM_CLASS = eINSTANCE.getItemTableMap_ItemClass();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_TABLE_MAP__KIND = eINSTANCE.getItemTableMap_Kind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.ChildTableMap <em>ChildTableMap</em>}' EClass.
		 * @generated
		 */
		EClass CHILD_TABLE_MAP = eINSTANCE.getChildTableMap();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureMap <em>FeatureMap</em>}' EClass.
		 * @generated
		 */
		EClass FEATURE_MAP = eINSTANCE.getFeatureMap();

		/**
		 * The meta object literal for the '<em><b>Feature</b></em>' feature.
		 * @generated
		 */
		EReference FEATURE_MAP__FEATURE = eINSTANCE.getFeatureMap_Feature();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute FEATURE_MAP__KIND = eINSTANCE.getFeatureMap_Kind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap <em>SingleValuedFeatureMap</em>}' EClass.
		 * @generated
		 */
		EClass SINGLE_VALUED_FEATURE_MAP = eINSTANCE.getSingleValuedFeatureMap();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap <em>MultivaluedFeatureMap</em>}' EClass.
		 * @generated
		 */
		EClass MULTIVALUED_FEATURE_MAP = eINSTANCE.getMultivaluedFeatureMap();

		/**
		 * The meta object literal for the '<em><b>ChildTableMap</b></em>' feature.
		 * @generated
		 */
		EReference MULTIVALUED_FEATURE_MAP__CHILD_TABLE_MAP = eINSTANCE.getMultivaluedFeatureMap_ChildTableMap();

		/**
		 * The meta object literal for the '<em><b>OwningRelationship</b></em>' feature.
		 * @generated
		 */
		EReference MULTIVALUED_FEATURE_MAP__OWNING_RELATIONSHIP = eINSTANCE.getMultivaluedFeatureMap_OwningRelationship();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap <em>SubclassContributionMap</em>}' EClass.
		 * @generated
		 */
		EClass SUBCLASS_CONTRIBUTION_MAP = eINSTANCE.getSubclassContributionMap();

		/**
		 * The meta object literal for the '<em><b>SubClass</b></em>' feature.
		 * @generated
		 */
		EReference SUBCLASS_CONTRIBUTION_MAP__SUB_CLASS = eINSTANCE.getSubclassContributionMap_SubClass();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnMap <em>ColumnMap</em>}' EClass.
		 * @generated
		 */
		EClass COLUMN_MAP = eINSTANCE.getColumnMap();

		/**
		 * The meta object literal for the '<em><b>Column</b></em>' feature.
		 * @generated
		 */
		EReference COLUMN_MAP__COLUMN = eINSTANCE.getColumnMap_Column();

		/**
		 * The meta object literal for the '<em><b>Kind</b></em>' feature.
		 * @generated
		 */
		EAttribute COLUMN_MAP__KIND = eINSTANCE.getColumnMap_Kind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.Relationship <em>Relationship</em>}' EClass.
		 * @generated
		 */
		EClass RELATIONSHIP = eINSTANCE.getRelationship();

		/**
		 * The meta object literal for the '<em><b>Parent</b></em>' feature.
		 * @generated
		 */
		EReference RELATIONSHIP__PARENT = eINSTANCE.getRelationship_Parent();

		/**
		 * The meta object literal for the '<em><b>Child</b></em>' feature.
		 * @generated
		 */
		EReference RELATIONSHIP__CHILD = eINSTANCE.getRelationship_Child();

		/**
		 * The meta object literal for the '<em><b>ParentColumns</b></em>' feature.
		 * @generated
		 */
		EReference RELATIONSHIP__PARENT_COLUMNS = eINSTANCE.getRelationship_ParentColumns();

		/**
		 * The meta object literal for the '<em><b>ChildColumns</b></em>' feature.
		 * @generated
		 */
		EReference RELATIONSHIP__CHILD_COLUMNS = eINSTANCE.getRelationship_ChildColumns();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.FeatureKind <em>FeatureKind</em>}' EEnum.
		 * @generated
		 */
		EEnum FEATURE_KIND = eINSTANCE.getFeatureKind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.ItemKind <em>ItemKind</em>}' EEnum.
		 * @generated
		 */
		EEnum ITEM_KIND = eINSTANCE.getItemKind();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.rdbmap.ColumnKind <em>ColumnKind</em>}' EEnum.
		 * @generated
		 */
		EEnum COLUMN_KIND = eINSTANCE.getColumnKind();
	}

} //RdbmapPackage
