package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.LicenseUploadResultDTO;
import com.ibm.team.repository.service.internal.dto.MultiLicenseUploadResultDTO;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>MultiLicenseUploadResultDTO</b></em>'.
 * @generated
 */
public class MultiLicenseUploadResultDTOImpl extends HelperImpl implements MultiLicenseUploadResultDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.MULTI_LICENSE_UPLOAD_RESULT_DTO.getFeatureID(DtoPackage.Literals.MULTI_LICENSE_UPLOAD_RESULT_DTO__LICENSES) - 1;

	/**
	 * The cached value of the '{@link #getLicenses() <em>Licenses</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList licenses;

	/**
	 * @generated
	 */
	protected MultiLicenseUploadResultDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.MULTI_LICENSE_UPLOAD_RESULT_DTO;
	}

	/**
	 * @generated
	 */
	public List getLicenses() {
		if (licenses == null) {
			licenses = new EObjectResolvingEList.Unsettable(LicenseUploadResultDTO.class, this, 1 + EOFFSET_CORRECTION);
		}
		return licenses;
	}

	/**
	 * @generated
	 */
	public void unsetLicenses() {
		if (licenses != null) ((InternalEList.Unsettable)licenses).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetLicenses() {
		return licenses != null && ((InternalEList.Unsettable)licenses).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getLicenses();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				getLicenses().clear();
				getLicenses().addAll((Collection)newValue);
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
			case 1:
				unsetLicenses();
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
			case 1:
				return isSetLicenses();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == MultiLicenseUploadResultDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //MultiLicenseUploadResultDTOImpl
