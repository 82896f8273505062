/*
 * Holds the settings of a friend entry as an EMF object built on HelperImpl: a title, a root
 * services URL, an OAuth consumer key and secret, an internal flag, an id and an SCR URL. Every
 * feature keeps a bit in ALL_FLAGS recording whether it was explicitly set. The boolean internal
 * feature keeps its value in that same int instead of a field. Feature numbers are local indexes 1
 * to 7 shifted by EOFFSET_CORRECTION. That shift makes the typed accessors, the notifications and
 * the generic eGet, eSet, eUnset, eIsSet and eDerivedStructuralFeatureID switches agree with the
 * numbering DtoPackage gives FRIEND_DTO.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.FriendDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class FriendDTOImpl extends HelperImpl implements FriendDTO {
	/**
	 * Bits 1 to 3 and 6 to 8 are the set flags of the string features. Bit 4 holds the internal
	 * value itself and bit 5 its set flag.
	 */
	protected int ALL_FLAGS = 0;
	protected static final String TITLE_EDEFAULT = null;

	protected String title = TITLE_EDEFAULT;
	protected static final int TITLE_ESETFLAG = 1 << 1;

	protected static final String ROOT_SERVICES_URL_EDEFAULT = null;

	protected String rootServicesURL = ROOT_SERVICES_URL_EDEFAULT;
	protected static final int ROOT_SERVICES_URL_ESETFLAG = 1 << 2;

	protected static final String OAUTH_CONSUMER_KEY_EDEFAULT = null;

	protected String oAuthConsumerKey = OAUTH_CONSUMER_KEY_EDEFAULT;
	protected static final int OAUTH_CONSUMER_KEY_ESETFLAG = 1 << 3;

	protected static final boolean INTERNAL_EDEFAULT = false;

	/**
	 * Value bit for internal. isInternal reads it, so with the bit clear the result equals
	 * INTERNAL_EDEFAULT.
	 */
	protected static final int INTERNAL_EFLAG = 1 << 4;
	protected static final int INTERNAL_ESETFLAG = 1 << 5;

	protected static final String ID_EDEFAULT = "";

	protected String id = ID_EDEFAULT;
	protected static final int ID_ESETFLAG = 1 << 6;

	protected static final String OAUTH_CONSUMER_SECRET_EDEFAULT = null;

	protected String oAuthConsumerSecret = OAUTH_CONSUMER_SECRET_EDEFAULT;
	protected static final int OAUTH_CONSUMER_SECRET_ESETFLAG = 1 << 7;

	protected static final String SCR_URL_EDEFAULT = null;

	protected String scrURL = SCR_URL_EDEFAULT;
	protected static final int SCR_URL_ESETFLAG = 1 << 8;

	/**
	 * Difference between the title's feature ID in FRIEND_DTO and the local index 1, computed once
	 * at class load. For example, if DtoPackage gives title ID 3, this is 2. Local index 4
	 * (internal) then maps to ID 6, and an incoming ID 6 minus 2 selects case 4.
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.FRIEND_DTO.getFeatureID(DtoPackage.Literals.FRIEND_DTO__TITLE) - 1;

	protected FriendDTOImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.FRIEND_DTO;
	}

	public String getTitle() {
		return this.title;
	}
	/**
	 * Every string setter here follows one order: save the old value and old set bit, store, mark
	 * set, then notify with its local index plus EOFFSET_CORRECTION. The final argument is true
	 * only on the first set; a null argument still counts as set.
	 */
	public void setTitle(String newTitle) {
		String oldTitle = this.title;
		this.title = newTitle;
		boolean oldTitleESet = (this.ALL_FLAGS & TITLE_ESETFLAG) != 0;
		this.ALL_FLAGS |= TITLE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldTitle, this.title, !oldTitleESet));
		}
	}
	/**
	 * Resets to null and clears the set bit. The notification's last argument tells listeners
	 * whether a set value was actually removed.
	 */
	public void unsetTitle() {
		String oldTitle = this.title;
		boolean oldTitleESet = (this.ALL_FLAGS & TITLE_ESETFLAG) != 0;
		this.title = TITLE_EDEFAULT;
		this.ALL_FLAGS &= ~TITLE_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldTitle, TITLE_EDEFAULT, oldTitleESet));
		}
	}

	public boolean isSetTitle() {
		if ((this.ALL_FLAGS & TITLE_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getRootServicesURL() {
		return this.rootServicesURL;
	}
	public void setRootServicesURL(String newRootServicesURL) {
		String oldRootServicesURL = this.rootServicesURL;
		this.rootServicesURL = newRootServicesURL;
		boolean oldRootServicesURLESet = (this.ALL_FLAGS & ROOT_SERVICES_URL_ESETFLAG) != 0;
		this.ALL_FLAGS |= ROOT_SERVICES_URL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldRootServicesURL, this.rootServicesURL, !oldRootServicesURLESet));
		}
	}
	public void unsetRootServicesURL() {
		String oldRootServicesURL = this.rootServicesURL;
		boolean oldRootServicesURLESet = (this.ALL_FLAGS & ROOT_SERVICES_URL_ESETFLAG) != 0;
		this.rootServicesURL = ROOT_SERVICES_URL_EDEFAULT;
		this.ALL_FLAGS &= ~ROOT_SERVICES_URL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldRootServicesURL, ROOT_SERVICES_URL_EDEFAULT, oldRootServicesURLESet));
		}
	}

	public boolean isSetRootServicesURL() {
		if ((this.ALL_FLAGS & ROOT_SERVICES_URL_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getOAuthConsumerKey() {
		return this.oAuthConsumerKey;
	}
	public void setOAuthConsumerKey(String newOAuthConsumerKey) {
		String oldOAuthConsumerKey = this.oAuthConsumerKey;
		this.oAuthConsumerKey = newOAuthConsumerKey;
		boolean oldOAuthConsumerKeyESet = (this.ALL_FLAGS & OAUTH_CONSUMER_KEY_ESETFLAG) != 0;
		this.ALL_FLAGS |= OAUTH_CONSUMER_KEY_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldOAuthConsumerKey, this.oAuthConsumerKey, !oldOAuthConsumerKeyESet));
		}
	}
	public void unsetOAuthConsumerKey() {
		String oldOAuthConsumerKey = this.oAuthConsumerKey;
		boolean oldOAuthConsumerKeyESet = (this.ALL_FLAGS & OAUTH_CONSUMER_KEY_ESETFLAG) != 0;
		this.oAuthConsumerKey = OAUTH_CONSUMER_KEY_EDEFAULT;
		this.ALL_FLAGS &= ~OAUTH_CONSUMER_KEY_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldOAuthConsumerKey, OAUTH_CONSUMER_KEY_EDEFAULT, oldOAuthConsumerKeyESet));
		}
	}

	public boolean isSetOAuthConsumerKey() {
		if ((this.ALL_FLAGS & OAUTH_CONSUMER_KEY_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Derived purely from bit 4, since internal has no field of its own.
	 */
	public boolean isInternal() {
		if ((this.ALL_FLAGS & INTERNAL_EFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Reads the old value from the value bit before overwriting it, then sets or clears that bit,
	 * and only afterwards raises the separate set bit. The notification uses the boolean form of
	 * ENotificationImpl.
	 */
	public void setInternal(boolean newInternal) {
		boolean oldInternal = (this.ALL_FLAGS & INTERNAL_EFLAG) != 0;
		if (newInternal) this.ALL_FLAGS |= INTERNAL_EFLAG; else this.ALL_FLAGS &= ~INTERNAL_EFLAG;
		boolean oldInternalESet = (this.ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		this.ALL_FLAGS |= INTERNAL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldInternal, newInternal, !oldInternalESet));
		}
	}
	/**
	 * Clears both bits, so afterwards isInternal and isSetInternal both return false. By contrast,
	 * setInternal(false) leaves isSetInternal true.
	 */
	public void unsetInternal() {
		boolean oldInternal = (this.ALL_FLAGS & INTERNAL_EFLAG) != 0;
		boolean oldInternalESet = (this.ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		this.ALL_FLAGS &= ~INTERNAL_EFLAG;
		this.ALL_FLAGS &= ~INTERNAL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldInternal, INTERNAL_EDEFAULT, oldInternalESet));
		}
	}

	public boolean isSetInternal() {
		if ((this.ALL_FLAGS & INTERNAL_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getId() {
		return this.id;
	}
	public void setId(String newId) {
		String oldId = this.id;
		this.id = newId;
		boolean oldIdESet = (this.ALL_FLAGS & ID_ESETFLAG) != 0;
		this.ALL_FLAGS |= ID_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldId, this.id, !oldIdESet));
		}
	}
	/**
	 * Restores ID_EDEFAULT, the only string default here that is not null, so getId after unsetId
	 * does not return null while isSetId returns false.
	 */
	public void unsetId() {
		String oldId = this.id;
		boolean oldIdESet = (this.ALL_FLAGS & ID_ESETFLAG) != 0;
		this.id = ID_EDEFAULT;
		this.ALL_FLAGS &= ~ID_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT, oldIdESet));
		}
	}

	public boolean isSetId() {
		if ((this.ALL_FLAGS & ID_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getOAuthConsumerSecret() {
		return this.oAuthConsumerSecret;
	}
	public void setOAuthConsumerSecret(String newOAuthConsumerSecret) {
		String oldOAuthConsumerSecret = this.oAuthConsumerSecret;
		this.oAuthConsumerSecret = newOAuthConsumerSecret;
		boolean oldOAuthConsumerSecretESet = (this.ALL_FLAGS & OAUTH_CONSUMER_SECRET_ESETFLAG) != 0;
		this.ALL_FLAGS |= OAUTH_CONSUMER_SECRET_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldOAuthConsumerSecret, this.oAuthConsumerSecret, !oldOAuthConsumerSecretESet));
		}
	}
	public void unsetOAuthConsumerSecret() {
		String oldOAuthConsumerSecret = this.oAuthConsumerSecret;
		boolean oldOAuthConsumerSecretESet = (this.ALL_FLAGS & OAUTH_CONSUMER_SECRET_ESETFLAG) != 0;
		this.oAuthConsumerSecret = OAUTH_CONSUMER_SECRET_EDEFAULT;
		this.ALL_FLAGS &= ~OAUTH_CONSUMER_SECRET_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldOAuthConsumerSecret, OAUTH_CONSUMER_SECRET_EDEFAULT, oldOAuthConsumerSecretESet));
		}
	}

	public boolean isSetOAuthConsumerSecret() {
		if ((this.ALL_FLAGS & OAUTH_CONSUMER_SECRET_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getScrURL() {
		return this.scrURL;
	}
	/**
	 * Uses local index 7, the last one the generic switches below accept.
	 */
	public void setScrURL(String newScrURL) {
		String oldScrURL = this.scrURL;
		this.scrURL = newScrURL;
		boolean oldScrURLESet = (this.ALL_FLAGS & SCR_URL_ESETFLAG) != 0;
		this.ALL_FLAGS |= SCR_URL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldScrURL, this.scrURL, !oldScrURLESet));
		}
	}
	public void unsetScrURL() {
		String oldScrURL = this.scrURL;
		boolean oldScrURLESet = (this.ALL_FLAGS & SCR_URL_ESETFLAG) != 0;
		this.scrURL = SCR_URL_EDEFAULT;
		this.ALL_FLAGS &= ~SCR_URL_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldScrURL, SCR_URL_EDEFAULT, oldScrURLESet));
		}
	}

	public boolean isSetScrURL() {
		if ((this.ALL_FLAGS & SCR_URL_ESETFLAG) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Subtracts EOFFSET_CORRECTION to turn the DtoPackage feature ID back into the local index 1
	 * to 7; any other result is left to HelperImpl. Internal is returned as Boolean.TRUE or
	 * Boolean.FALSE.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return getTitle();
			case 2:
				return getRootServicesURL();
			case 3:
				return getOAuthConsumerKey();
			case 4:
				return isInternal() ? Boolean.TRUE : Boolean.FALSE;
			case 5:
				return getId();
			case 6:
				return getOAuthConsumerSecret();
			case 7:
				return getScrURL();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Case 4 unboxes the Boolean, so null there throws NullPointerException, while the string
	 * cases accept null and mark the feature set. A value of the wrong type fails its cast.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				setTitle((String)newValue);
				return;
			case 2:
				setRootServicesURL((String)newValue);
				return;
			case 3:
				setOAuthConsumerKey((String)newValue);
				return;
			case 4:
				setInternal((Boolean)newValue);
				return;
			case 5:
				setId((String)newValue);
				return;
			case 6:
				setOAuthConsumerSecret((String)newValue);
				return;
			case 7:
				setScrURL((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Goes through the typed unsetters so defaults, set bits and notifications match what those
	 * methods do.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				unsetTitle();
				return;
			case 2:
				unsetRootServicesURL();
				return;
			case 3:
				unsetOAuthConsumerKey();
				return;
			case 4:
				unsetInternal();
				return;
			case 5:
				unsetId();
				return;
			case 6:
				unsetOAuthConsumerSecret();
				return;
			case 7:
				unsetScrURL();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * Answers from set bits only, so a feature set to null, or internal set to false, counts as
	 * set.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 1:
				return isSetTitle();
			case 2:
				return isSetRootServicesURL();
			case 3:
				return isSetOAuthConsumerKey();
			case 4:
				return isSetInternal();
			case 5:
				return isSetId();
			case 6:
				return isSetOAuthConsumerSecret();
			case 7:
				return isSetScrURL();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Translates a feature ID given relative to the FriendDTO interface into this class's ID. Each
	 * case adds back the correction it subtracted, so a known ID comes back unchanged and anything
	 * outside 1 to 7 gives -1. IDs for other base classes go to HelperImpl.
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == FriendDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 1:
					return 1 + EOFFSET_CORRECTION;
				case 2:
					return 2 + EOFFSET_CORRECTION;
				case 3:
					return 3 + EOFFSET_CORRECTION;
				case 4:
					return 4 + EOFFSET_CORRECTION;
				case 5:
					return 5 + EOFFSET_CORRECTION;
				case 6:
					return 6 + EOFFSET_CORRECTION;
				case 7:
					return 7 + EOFFSET_CORRECTION;
				default:
					return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * Prints each feature's value when its set bit is on, else <unset>. Internal prints true or
	 * false from its value bit, but only when its set bit is on.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (title: ");
		if ((this.ALL_FLAGS & TITLE_ESETFLAG) != 0)
			result.append(this.title);
		else
			result.append("<unset>");
		result.append(", rootServicesURL: ");
		if ((this.ALL_FLAGS & ROOT_SERVICES_URL_ESETFLAG) != 0)
			result.append(this.rootServicesURL);
		else
			result.append("<unset>");
		result.append(", oAuthConsumerKey: ");
		if ((this.ALL_FLAGS & OAUTH_CONSUMER_KEY_ESETFLAG) != 0)
			result.append(this.oAuthConsumerKey);
		else
			result.append("<unset>");
		result.append(", internal: ");
		if ((this.ALL_FLAGS & INTERNAL_ESETFLAG) != 0)
			result.append((this.ALL_FLAGS & INTERNAL_EFLAG) != 0);
		else
			result.append("<unset>");
		result.append(", id: ");
		if ((this.ALL_FLAGS & ID_ESETFLAG) != 0)
			result.append(this.id);
		else
			result.append("<unset>");
		result.append(", oAuthConsumerSecret: ");
		if ((this.ALL_FLAGS & OAUTH_CONSUMER_SECRET_ESETFLAG) != 0)
			result.append(this.oAuthConsumerSecret);
		else
			result.append("<unset>");
		result.append(", scrURL: ");
		if ((this.ALL_FLAGS & SCR_URL_ESETFLAG) != 0)
			result.append(this.scrURL);
		else
			result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} //FriendDTOImpl
