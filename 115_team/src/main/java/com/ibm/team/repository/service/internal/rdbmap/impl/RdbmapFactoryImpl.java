package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapFactory;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.Relationship;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class RdbmapFactoryImpl extends EFactoryImpl implements RdbmapFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static RdbmapFactory init() {
		try {
			RdbmapFactory theRdbmapFactory = (RdbmapFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.repository.rdbmap"); //$NON-NLS-1$
			if (theRdbmapFactory != null) {
				return theRdbmapFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new RdbmapFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public RdbmapFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case RdbmapPackage.SCHEMA_MAP: return (EObject)createSchemaMap();
			case RdbmapPackage.ITEM_TABLE_MAP: return (EObject)createItemTableMap();
			case RdbmapPackage.CHILD_TABLE_MAP: return (EObject)createChildTableMap();
			case RdbmapPackage.SINGLE_VALUED_FEATURE_MAP: return (EObject)createSingleValuedFeatureMap();
			case RdbmapPackage.MULTIVALUED_FEATURE_MAP: return (EObject)createMultivaluedFeatureMap();
			case RdbmapPackage.SUBCLASS_CONTRIBUTION_MAP: return (EObject)createSubclassContributionMap();
			case RdbmapPackage.COLUMN_MAP: return (EObject)createColumnMap();
			case RdbmapPackage.RELATIONSHIP: return (EObject)createRelationship();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public Object createFromString(EDataType eDataType, String initialValue) {
		switch (eDataType.getClassifierID()) {
			case RdbmapPackage.FEATURE_KIND:
				return createFeatureKindFromString(eDataType, initialValue);
			case RdbmapPackage.ITEM_KIND:
				return createItemKindFromString(eDataType, initialValue);
			case RdbmapPackage.COLUMN_KIND:
				return createColumnKindFromString(eDataType, initialValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
			case RdbmapPackage.FEATURE_KIND:
				return convertFeatureKindToString(eDataType, instanceValue);
			case RdbmapPackage.ITEM_KIND:
				return convertItemKindToString(eDataType, instanceValue);
			case RdbmapPackage.COLUMN_KIND:
				return convertColumnKindToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public SchemaMap createSchemaMap() {
		SchemaMapImpl schemaMap = new SchemaMapImpl();
		return schemaMap;
	}

	/**
	 * @generated
	 */
	public ItemTableMap createItemTableMap() {
		ItemTableMapImpl itemTableMap = new ItemTableMapImpl();
		return itemTableMap;
	}

	/**
	 * @generated
	 */
	public ChildTableMap createChildTableMap() {
		ChildTableMapImpl childTableMap = new ChildTableMapImpl();
		return childTableMap;
	}

	/**
	 * @generated
	 */
	public SingleValuedFeatureMap createSingleValuedFeatureMap() {
		SingleValuedFeatureMapImpl singleValuedFeatureMap = new SingleValuedFeatureMapImpl();
		return singleValuedFeatureMap;
	}

	/**
	 * @generated
	 */
	public MultivaluedFeatureMap createMultivaluedFeatureMap() {
		MultivaluedFeatureMapImpl multivaluedFeatureMap = new MultivaluedFeatureMapImpl();
		return multivaluedFeatureMap;
	}

	/**
	 * @generated
	 */
	public SubclassContributionMap createSubclassContributionMap() {
		SubclassContributionMapImpl subclassContributionMap = new SubclassContributionMapImpl();
		return subclassContributionMap;
	}

	/**
	 * @generated
	 */
	public ColumnMap createColumnMap() {
		ColumnMapImpl columnMap = new ColumnMapImpl();
		return columnMap;
	}

	/**
	 * @generated
	 */
	public Relationship createRelationship() {
		RelationshipImpl relationship = new RelationshipImpl();
		return relationship;
	}

	/**
	 * @generated
	 */
	public FeatureKind createFeatureKindFromString(EDataType eDataType, String initialValue) {
		FeatureKind result = FeatureKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertFeatureKindToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public ItemKind createItemKindFromString(EDataType eDataType, String initialValue) {
		ItemKind result = ItemKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertItemKindToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public ColumnKind createColumnKindFromString(EDataType eDataType, String initialValue) {
		ColumnKind result = ColumnKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return result;
	}

	/**
	 * @generated
	 */
	public String convertColumnKindToString(EDataType eDataType, Object instanceValue) {
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * @generated
	 */
	public RdbmapPackage getRdbmapPackage() {
		return (RdbmapPackage)getEPackage();
	}
} //RdbmapFactoryImpl
