package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContributorDetails</b></em>'.
 * @generated
 */
public class ContributorDetailsImpl extends AuditableImpl implements ContributorDetails {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.CONTRIBUTOR_DETAILS.getFeatureID(RepositoryPackage.Literals.CONTRIBUTOR_DETAILS__PHOTO) - 20;

	/**
	 * The cached value of the '{@link #getPhoto() <em>Photo</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected IContent photo;

	/**
	 * The flag representing whether the Photo reference has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PHOTO_ESETFLAG = 1 << 13;

	/**
	 * @generated
	 */
	protected ContributorDetailsImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_DETAILS;
	}

	/**
	 * @generated
	 */
	public IContent getPhoto() {
		return photo;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetPhoto(IContent newPhoto, NotificationChain msgs) {
		IContent oldPhoto = photo;
		photo = newPhoto;
		boolean oldPhotoESet = (ALL_FLAGS & PHOTO_ESETFLAG) != 0;
		ALL_FLAGS |= PHOTO_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldPhoto, newPhoto, !oldPhotoESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setPhoto(IContent newPhoto) {
		if (newPhoto != photo) {
			NotificationChain msgs = null;
			if (photo != null)
				msgs = ((InternalEObject)photo).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (20 + EOFFSET_CORRECTION), null, msgs);
			if (newPhoto != null)
				msgs = ((InternalEObject)newPhoto).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (20 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetPhoto(newPhoto, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPhotoESet = (ALL_FLAGS & PHOTO_ESETFLAG) != 0;
			ALL_FLAGS |= PHOTO_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, newPhoto, newPhoto, !oldPhotoESet));
		}
	}

	/**
	 * @generated
	 */
	public NotificationChain basicUnsetPhoto(NotificationChain msgs) {
		IContent oldPhoto = photo;
		photo = null;
		boolean oldPhotoESet = (ALL_FLAGS & PHOTO_ESETFLAG) != 0;
		ALL_FLAGS &= ~PHOTO_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldPhoto, null, oldPhotoESet);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void unsetPhoto() {
		if (photo != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject)photo).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (20 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicUnsetPhoto(msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			boolean oldPhotoESet = (ALL_FLAGS & PHOTO_ESETFLAG) != 0;
			ALL_FLAGS &= ~PHOTO_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, null, null, oldPhotoESet));
		}
	}

	/**
	 * @generated
	 */
	public boolean isSetPhoto() {
		return (ALL_FLAGS & PHOTO_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return basicUnsetPhoto(msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getPhoto();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setPhoto((IContent)newValue);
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
			case 20:
				unsetPhoto();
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
			case 20:
				return isSetPhoto();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ContributorDetailsHandle.class) {
			return -1;
		}
		if (baseClass == IContributorDetails.class) {
			return -1;
		}
		if (baseClass == ContributorDetails.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //ContributorDetailsImpl
