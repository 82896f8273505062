package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

import java.util.List;

/**
 * An implementation of the model object '<em><b>ChildTableMap</b></em>'.
 * @generated
 */
public class ChildTableMapImpl extends TableMapImpl implements ChildTableMap {

	/**
	 * @generated
	 */
	protected ChildTableMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.CHILD_TABLE_MAP;
	}


	/**
	 * The multi-valued feature whose elements this table holds.
	 * @generated NOT
	 */
	public MultivaluedFeatureMap getFeatureMap() {
		return eContainer() instanceof MultivaluedFeatureMap ? (MultivaluedFeatureMap)eContainer() : null;
	}

	/** @generated NOT */
	public ColumnMap getParentKeyColumn() {
		return findColumnByKind(ColumnKind.PARENT_KEY);
	}

	/**
	 * The features whose columns this table holds: those mapped under its collection's feature map.
	 * @generated NOT
	 */
	@Override
	public List<FeatureMap> getFeatureMaps(EClass eClass) {
		MultivaluedFeatureMap featureMap = getFeatureMap();
		return featureMap != null ? featureMap.getFeatureMaps(eClass) : super.getFeatureMaps(eClass);
	}

	/**
	 * The map of a feature whose columns this table holds (mapped under its collection's feature map).
	 * @generated NOT
	 */
	@Override
	public FeatureMap getFeatureMap(EStructuralFeature feature) {
		MultivaluedFeatureMap featureMap = getFeatureMap();
		return featureMap != null ? featureMap.getFeatureMap(feature) : super.getFeatureMap(feature);
	}

	/** @generated NOT */
	public ColumnMap getRootKeyColumn() {
		return findColumnByKind(ColumnKind.ROOT_KEY);
	}

	/** @generated NOT */
	public ColumnMap getPositionColumn() {
		return findColumnByKind(ColumnKind.POSITION);
	}

	/**
	 * The item class at the top of the chain of tables above this one.
	 * @generated NOT
	 */
	public EClass getTopLevelEClass() {
		MultivaluedFeatureMap featureMap = getFeatureMap();
		if (featureMap == null || featureMap.getParent() == null) return null;
		return featureMap.getParent().getTableMap().getTopLevelEClass();
	}

	/**
	 * Whether this table holds a collection of item references.
	 * @generated NOT
	 */
	public boolean isReferenceCollection() {
		MultivaluedFeatureMap featureMap = getFeatureMap();
		return featureMap != null && featureMap.isItemRef();
	}

	/**
	 * @generated NOT
	 */
	@Override
	public boolean isHelperCollection() {
		MultivaluedFeatureMap featureMap = getFeatureMap();
		return featureMap != null && featureMap.isHelperRef();
	}

	/**
	 * @generated NOT
	 */
	public String computeFeaturePath() {
		return getFeatureMap() == null ? "" : getFeatureMap().computeFeaturePath(); //$NON-NLS-1$
	}
} //ChildTableMapImpl
