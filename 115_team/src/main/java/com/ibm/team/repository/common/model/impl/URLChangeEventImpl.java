package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.URLChangeEvent;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>URLChangeEvent</b></em>'.
 * @generated
 */
public class URLChangeEventImpl extends HelperImpl implements URLChangeEvent {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.URL_CHANGE_EVENT.getFeatureID(RepositoryPackage.Literals.URL_CHANGE_EVENT__OLD_URL) - 1;

	/**
	 * The default value of the '{@link #getOldURL() <em>OldURL</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String OLD_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getOldURL() <em>OldURL</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String oldURL = OLD_URL_EDEFAULT;

	/**
	 * The flag representing whether the OldURL attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int OLD_URL_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getNewURL() <em>NewURL</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String NEW_URL_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getNewURL() <em>NewURL</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String newURL = NEW_URL_EDEFAULT;

	/**
	 * The flag representing whether the NewURL attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int NEW_URL_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #isDerived() <em>Derived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean DERIVED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isDerived() <em>Derived</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DERIVED_EFLAG = 1 << 3;

	/**
	 * The flag representing whether the Derived attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DERIVED_ESETFLAG = 1 << 4;

	/**
	 * @generated
	 */
	protected URLChangeEventImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.URL_CHANGE_EVENT;
	}

	/**
	 * @generated
	 */
	public String getOldURL() {
		return oldURL;
	}

	/**
	 * @generated
	 */
	public void setOldURL(String newOldURL) {
		String oldOldURL = oldURL;
		oldURL = newOldURL;
		boolean oldOldURLESet = (ALL_FLAGS & OLD_URL_ESETFLAG) != 0;
		ALL_FLAGS |= OLD_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldOldURL, oldURL, !oldOldURLESet));
	}

	/**
	 * @generated
	 */
	public void unsetOldURL() {
		String oldOldURL = oldURL;
		boolean oldOldURLESet = (ALL_FLAGS & OLD_URL_ESETFLAG) != 0;
		oldURL = OLD_URL_EDEFAULT;
		ALL_FLAGS &= ~OLD_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldOldURL, OLD_URL_EDEFAULT, oldOldURLESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetOldURL() {
		return (ALL_FLAGS & OLD_URL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getNewURL() {
		return newURL;
	}

	/**
	 * @generated
	 */
	public void setNewURL(String newNewURL) {
		String oldNewURL = newURL;
		newURL = newNewURL;
		boolean oldNewURLESet = (ALL_FLAGS & NEW_URL_ESETFLAG) != 0;
		ALL_FLAGS |= NEW_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldNewURL, newURL, !oldNewURLESet));
	}

	/**
	 * @generated
	 */
	public void unsetNewURL() {
		String oldNewURL = newURL;
		boolean oldNewURLESet = (ALL_FLAGS & NEW_URL_ESETFLAG) != 0;
		newURL = NEW_URL_EDEFAULT;
		ALL_FLAGS &= ~NEW_URL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldNewURL, NEW_URL_EDEFAULT, oldNewURLESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetNewURL() {
		return (ALL_FLAGS & NEW_URL_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isDerived() {
		return (ALL_FLAGS & DERIVED_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setDerived(boolean newDerived) {
		boolean oldDerived = (ALL_FLAGS & DERIVED_EFLAG) != 0;
		if (newDerived) ALL_FLAGS |= DERIVED_EFLAG; else ALL_FLAGS &= ~DERIVED_EFLAG;
		boolean oldDerivedESet = (ALL_FLAGS & DERIVED_ESETFLAG) != 0;
		ALL_FLAGS |= DERIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldDerived, newDerived, !oldDerivedESet));
	}

	/**
	 * @generated
	 */
	public void unsetDerived() {
		boolean oldDerived = (ALL_FLAGS & DERIVED_EFLAG) != 0;
		boolean oldDerivedESet = (ALL_FLAGS & DERIVED_ESETFLAG) != 0;
		if (DERIVED_EDEFAULT) ALL_FLAGS |= DERIVED_EFLAG; else ALL_FLAGS &= ~DERIVED_EFLAG;
		ALL_FLAGS &= ~DERIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldDerived, DERIVED_EDEFAULT, oldDerivedESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDerived() {
		return (ALL_FLAGS & DERIVED_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getOldURL();
			case 2:
				return getNewURL();
			case 3:
				return isDerived() ? Boolean.TRUE : Boolean.FALSE;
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
				setOldURL((String)newValue);
				return;
			case 2:
				setNewURL((String)newValue);
				return;
			case 3:
				setDerived(((Boolean)newValue).booleanValue());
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
				unsetOldURL();
				return;
			case 2:
				unsetNewURL();
				return;
			case 3:
				unsetDerived();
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
				return isSetOldURL();
			case 2:
				return isSetNewURL();
			case 3:
				return isSetDerived();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == URLChangeEvent.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (oldURL: ");
		if ((ALL_FLAGS & OLD_URL_ESETFLAG) != 0) result.append(oldURL); else result.append("<unset>");
		result.append(", newURL: ");
		if ((ALL_FLAGS & NEW_URL_ESETFLAG) != 0) result.append(newURL); else result.append("<unset>");
		result.append(", derived: ");
		if ((ALL_FLAGS & DERIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & DERIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //URLChangeEventImpl
