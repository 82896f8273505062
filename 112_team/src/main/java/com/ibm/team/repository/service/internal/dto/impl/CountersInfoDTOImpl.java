package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.CounterGroupDTO;
import com.ibm.team.repository.service.internal.dto.CountersInfoDTO;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>CountersInfoDTO</b></em>'.
 * @generated
 */
public class CountersInfoDTOImpl extends EObjectImpl implements CountersInfoDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.COUNTERS_INFO_DTO.getFeatureID(DtoPackage.Literals.COUNTERS_INFO_DTO__GROUPS) - 0;

	/**
	 * The cached value of the '{@link #getGroups() <em>Groups</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList groups;

	/**
	 * @generated
	 */
	protected CountersInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.COUNTERS_INFO_DTO;
	}

	/**
	 * @generated
	 */
	public List getGroups() {
		if (groups == null) {
			groups = new EObjectResolvingEList.Unsettable(CounterGroupDTO.class, this, 0 + EOFFSET_CORRECTION);
		}
		return groups;
	}

	/**
	 * @generated
	 */
	public void unsetGroups() {
		if (groups != null) ((InternalEList.Unsettable)groups).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetGroups() {
		return groups != null && ((InternalEList.Unsettable)groups).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getGroups();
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
				getGroups().clear();
				getGroups().addAll((Collection)newValue);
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
				unsetGroups();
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
				return isSetGroups();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == CountersInfoDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //CountersInfoDTOImpl
