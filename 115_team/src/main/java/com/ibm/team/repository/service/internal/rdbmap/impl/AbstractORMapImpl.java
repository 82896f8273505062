package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import java.util.ArrayList;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnKind;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>AbstractORMap</b></em>'.
 * @generated
 */
public abstract class AbstractORMapImpl extends MapElementImpl implements AbstractORMap {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RdbmapPackage.Literals.ABSTRACT_OR_MAP.getFeatureID(RdbmapPackage.Literals.ABSTRACT_OR_MAP__FEATURE_MAPS) - 0;

	/**
	 * The cached value of the '{@link #getFeatureMaps() <em>FeatureMaps</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<FeatureMap> featureMaps;

	/**
	 * The cached value of the '{@link #getColumnMaps() <em>ColumnMaps</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList<ColumnMap> columnMaps;

	/**
	 * @generated
	 */
	protected AbstractORMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.ABSTRACT_OR_MAP;
	}

	/**
	 * @generated
	 */
	public EList<FeatureMap> getFeatureMaps() {
		if (featureMaps == null) {
			featureMaps = new EObjectContainmentEList.Unsettable<FeatureMap>(FeatureMap.class, this, 0 + EOFFSET_CORRECTION);
		}
		return featureMaps;
	}

	/**
	 * @generated
	 */
	public void unsetFeatureMaps() {
		if (featureMaps != null) ((InternalEList.Unsettable)featureMaps).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetFeatureMaps() {
		return featureMaps != null && ((InternalEList.Unsettable)featureMaps).isSet();
	}

	/**
	 * @generated
	 */
	public EList<ColumnMap> getColumnMaps() {
		if (columnMaps == null) {
			columnMaps = new EObjectContainmentEList.Unsettable<ColumnMap>(ColumnMap.class, this, 1 + EOFFSET_CORRECTION);
		}
		return columnMaps;
	}

	/**
	 * @generated
	 */
	public void unsetColumnMaps() {
		if (columnMaps != null) ((InternalEList.Unsettable)columnMaps).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetColumnMaps() {
		return columnMaps != null && ((InternalEList.Unsettable)columnMaps).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return ((InternalEList)getFeatureMaps()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList)getColumnMaps()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getFeatureMaps();
			case 1:
				return getColumnMaps();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				getFeatureMaps().clear();
				getFeatureMaps().addAll((Collection)newValue);
				return;
			case 1:
				getColumnMaps().clear();
				getColumnMaps().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				unsetFeatureMaps();
				return;
			case 1:
				unsetColumnMaps();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return isSetFeatureMaps();
			case 1:
				return isSetColumnMaps();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == AbstractORMap.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * The map of the table that holds this map's columns.
	 * @generated NOT
	 */
	public TableMap getTableMap() {
		EObject c = eContainer();
		while (c != null && !(c instanceof AbstractORMap)) c = c.eContainer();
		return c == null ? null : ((AbstractORMap)c).getTableMap();
	}

	/**
	 * Returns the map of the given feature among this map's feature maps, or null.
	 * @generated NOT
	 */
	public FeatureMap getFeatureMap(EStructuralFeature feature) {
		for (Object f : getFeatureMaps()) {
			FeatureMap featureMap = (FeatureMap)f;
			if (featureMap.getFeature() == feature) return featureMap;
		}
		return null;
	}

	/**
	 * Returns the first of this map's columns of the given kind (a ColumnKind value), or null.
	 * @generated NOT
	 */
	public ColumnMap findColumnByKind(int kind) {
		for (Object c : getColumnMaps()) {
			ColumnMap columnMap = (ColumnMap)c;
			if (columnMap.getKind() != null && columnMap.getKind().getValue() == kind) return columnMap;
		}
		return null;
	}

	/**
	 * Whether this map's columns sit in a table that also holds rows or columns of other maps,
	 * so that they may stay empty.
	 * @generated NOT
	 */
	public boolean isInlined() {
		return false;
	}

	/**
	 * Whether every row of this map's table has values for this map's columns.
	 * @generated NOT
	 */
	public boolean isRequiredInTable() {
		return !isInlined();
	}

	/**
	 * @generated NOT
	 */
	public List<FeatureMap> getFeatureMaps(EClass eClass) {
		List<FeatureMap> result = new ArrayList<FeatureMap>(getFeatureMaps());
		if (this instanceof TableMap) {
			for (SubclassContributionMap contribution : ((TableMap) this).getSubclassContributions()) {
				if (contribution.getSubClass() != null && contribution.getSubClass().isSuperTypeOf(eClass)) {
					result.addAll(contribution.getFeatureMaps(eClass));
				}
			}
		}
		return result;
	}
} //AbstractORMapImpl
