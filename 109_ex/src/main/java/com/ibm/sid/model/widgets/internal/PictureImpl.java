package com.ibm.sid.model.widgets.internal;

import com.ibm.sid.model.widgets.Picture;
import com.ibm.sid.model.widgets.UserImage;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Picture</b></em>'.
 * @generated
 */
public class PictureImpl extends WidgetImpl implements Picture {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = WidgetsPackage.Literals.PICTURE.getFeatureID(WidgetsPackage.Literals.PICTURE__USER_IMAGE) - 8;

	/**
	 * The cached value of the '{@link #getUserImage() <em>UserImage</em>}' reference.
	 * @generated
	 * @ordered
	 */
	protected UserImage userImage;

	/**
	 * @generated
	 */
	protected PictureImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return WidgetsPackage.Literals.PICTURE;
	}

	/**
	 * @generated
	 */
	public UserImage getUserImage() {
		return userImage;
	}

	/**
	 * @generated
	 */
	public NotificationChain basicSetUserImage(UserImage newUserImage, NotificationChain msgs) {
		UserImage oldUserImage = userImage;
		userImage = newUserImage;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldUserImage, newUserImage);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * @generated
	 */
	public void setUserImage(UserImage newUserImage) {
		if (newUserImage != userImage) {
			NotificationChain msgs = null;
			if (userImage != null)
				msgs = ((InternalEObject)userImage).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - (8 + EOFFSET_CORRECTION), null, msgs);
			if (newUserImage != null)
				msgs = ((InternalEObject)newUserImage).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - (8 + EOFFSET_CORRECTION), null, msgs);
			msgs = basicSetUserImage(newUserImage, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else {
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, newUserImage, newUserImage));
		}
	}

	/**
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				return basicSetUserImage(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				return getUserImage();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 8:
				setUserImage((UserImage)newValue);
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
			case 8:
				setUserImage((UserImage)null);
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
			case 8:
				return userImage != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == Picture.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 8: return 8 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}
} //PictureImpl
