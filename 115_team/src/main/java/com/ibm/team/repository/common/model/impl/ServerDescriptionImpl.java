package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.PackageDescription;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerDescription;
import java.util.Collection;
import java.util.List;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>ServerDescription</b></em>'.
 * @generated
 */
public class ServerDescriptionImpl extends HelperImpl implements ServerDescription {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.SERVER_DESCRIPTION.getFeatureID(RepositoryPackage.Literals.SERVER_DESCRIPTION__PACKAGE_DESCRIPTIONS) - 1;

	/**
	 * The cached value of the '{@link #getPackageDescriptions() <em>PackageDescriptions</em>}' list.
	 * @generated
	 * @ordered
	 */
	protected EList packageDescriptions;

	/**
	 * @generated
	 */
	protected ServerDescriptionImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SERVER_DESCRIPTION;
	}

	/**
	 * @generated
	 */
	public List getPackageDescriptions() {
		if (packageDescriptions == null) {
			packageDescriptions = new EObjectContainmentEList.Unsettable(PackageDescription.class, this, 1 + EOFFSET_CORRECTION);
		}
		return packageDescriptions;
	}

	/**
	 * @generated
	 */
	public void unsetPackageDescriptions() {
		if (packageDescriptions != null) ((InternalEList.Unsettable)packageDescriptions).unset();
	}

	/**
	 * @generated
	 */
	public boolean isSetPackageDescriptions() {
		return packageDescriptions != null && ((InternalEList.Unsettable)packageDescriptions).isSet();
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return ((InternalEList)getPackageDescriptions()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getPackageDescriptions();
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
				getPackageDescriptions().clear();
				getPackageDescriptions().addAll((Collection)newValue);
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
				unsetPackageDescriptions();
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
				return isSetPackageDescriptions();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ServerDescription.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ServerDescriptionImpl
