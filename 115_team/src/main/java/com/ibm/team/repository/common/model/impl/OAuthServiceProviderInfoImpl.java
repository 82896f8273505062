package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>OAuthServiceProviderInfo</b></em>'.
 * @generated
 */
public class OAuthServiceProviderInfoImpl extends HelperImpl implements OAuthServiceProviderInfo {
	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = RepositoryPackage.Literals.O_AUTH_SERVICE_PROVIDER_INFO.getFeatureID(RepositoryPackage.Literals.O_AUTH_SERVICE_PROVIDER_INFO__REALM) - 1;

	/**
	 * The default value of the '{@link #getRealm() <em>Realm</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String REALM_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getRealm() <em>Realm</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String realm = REALM_EDEFAULT;

	/**
	 * The flag representing whether the Realm attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int REALM_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getConsumerKey() <em>ConsumerKey</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String CONSUMER_KEY_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getConsumerKey() <em>ConsumerKey</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String consumerKey = CONSUMER_KEY_EDEFAULT;

	/**
	 * The flag representing whether the ConsumerKey attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int CONSUMER_KEY_ESETFLAG = 1 << 2;

	/**
	 * @generated
	 */
	protected OAuthServiceProviderInfoImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.O_AUTH_SERVICE_PROVIDER_INFO;
	}

	/**
	 * @generated
	 */
	public String getRealm() {
		return realm;
	}

	/**
	 * @generated
	 */
	public void setRealm(String newRealm) {
		String oldRealm = realm;
		realm = newRealm;
		boolean oldRealmESet = (ALL_FLAGS & REALM_ESETFLAG) != 0;
		ALL_FLAGS |= REALM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldRealm, realm, !oldRealmESet));
	}

	/**
	 * @generated
	 */
	public void unsetRealm() {
		String oldRealm = realm;
		boolean oldRealmESet = (ALL_FLAGS & REALM_ESETFLAG) != 0;
		realm = REALM_EDEFAULT;
		ALL_FLAGS &= ~REALM_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldRealm, REALM_EDEFAULT, oldRealmESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetRealm() {
		return (ALL_FLAGS & REALM_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getConsumerKey() {
		return consumerKey;
	}

	/**
	 * @generated
	 */
	public void setConsumerKey(String newConsumerKey) {
		String oldConsumerKey = consumerKey;
		consumerKey = newConsumerKey;
		boolean oldConsumerKeyESet = (ALL_FLAGS & CONSUMER_KEY_ESETFLAG) != 0;
		ALL_FLAGS |= CONSUMER_KEY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldConsumerKey, consumerKey, !oldConsumerKeyESet));
	}

	/**
	 * @generated
	 */
	public void unsetConsumerKey() {
		String oldConsumerKey = consumerKey;
		boolean oldConsumerKeyESet = (ALL_FLAGS & CONSUMER_KEY_ESETFLAG) != 0;
		consumerKey = CONSUMER_KEY_EDEFAULT;
		ALL_FLAGS &= ~CONSUMER_KEY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldConsumerKey, CONSUMER_KEY_EDEFAULT, oldConsumerKeyESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetConsumerKey() {
		return (ALL_FLAGS & CONSUMER_KEY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getRealm();
			case 2:
				return getConsumerKey();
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
				setRealm((String)newValue);
				return;
			case 2:
				setConsumerKey((String)newValue);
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
				unsetRealm();
				return;
			case 2:
				unsetConsumerKey();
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
				return isSetRealm();
			case 2:
				return isSetConsumerKey();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == OAuthServiceProviderInfo.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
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
		result.append(" (realm: ");
		if ((ALL_FLAGS & REALM_ESETFLAG) != 0) result.append(realm); else result.append("<unset>");
		result.append(", consumerKey: ");
		if ((ALL_FLAGS & CONSUMER_KEY_ESETFLAG) != 0) result.append(consumerKey); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //OAuthServiceProviderInfoImpl
