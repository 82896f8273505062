/*
 * Holds an OAuth consumer registration as an EMF object with six single-valued features and one
 * list of strings, and each feature can be explicitly set or unset. The trusted value and the six
 * "is set" markers are bits of the one int ALL_FLAGS, while the other values have their own
 * fields. Each setter and unsetter updates the value and its marker together, then sends an EMF
 * notification only when listeners need one. The reflective eGet, eSet, eUnset and eIsSet methods
 * shift an EClass feature id by EOFFSET_CORRECTION, route local numbers 1 to 7 to the typed
 * methods, and pass any other id to the superclass.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.OAuthSecretType;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.OAuthConsumerRegistrationDTO;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class OAuthConsumerRegistrationDTOImpl extends HelperImpl implements OAuthConsumerRegistrationDTO {
    /**
     * Per-instance bit set shared by all features: bit 1<<2 holds the trusted value, and bits 1<<1
     * and 1<<3 to 1<<7 mark which features have been set. A new object starts with every bit
     * clear, so every feature starts unset and trusted reads false.
     */
    protected int ALL_FLAGS  = 0;
    protected static final String KEY_EDEFAULT = null;
    protected String key = KEY_EDEFAULT;
    /**
     * Each ESETFLAG must be a bit distinct from every other flag in ALL_FLAGS, or setting one
     * feature would also mark another as set.
     */
    protected static final int KEY_ESETFLAG = 1 << 1;
    protected static final boolean TRUSTED_EDEFAULT = false;
    /**
     * The trusted feature has no field of its own; this bit is its value, written by setTrusted
     * and unsetTrusted and read by isTrusted and toString.
     */
    protected static final int TRUSTED_EFLAG = 1 << 2;
    protected static final int TRUSTED_ESETFLAG = 1 << 3;
    protected static final String NAME_EDEFAULT = null;
    protected String name = NAME_EDEFAULT;
    protected static final int NAME_ESETFLAG = 1 << 4;
    protected static final String USER_ID_EDEFAULT = null;
    protected String userId = USER_ID_EDEFAULT;
    protected static final int USER_ID_ESETFLAG = 1 << 5;
    /**
     * Both unsetSecretType and a null passed to setSecretType fall back to this literal, so
     * through the methods shown getSecretType never returns null.
     */
    protected static final OAuthSecretType SECRET_TYPE_EDEFAULT = OAuthSecretType.STRING_LITERAL;
    protected OAuthSecretType secretType = SECRET_TYPE_EDEFAULT;
    protected static final int SECRET_TYPE_ESETFLAG = 1 << 6;
    protected static final String SECRET_EDEFAULT = null;
    protected String secret = SECRET_EDEFAULT;
    protected static final int SECRET_ESETFLAG = 1 << 7;
    /**
     * Stays null until getReasonsToDenyDeletion first creates it, which is why the unset and isSet
     * methods check for null.
     */
    protected EList reasonsToDenyDeletion;

    protected OAuthConsumerRegistrationDTOImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return DtoPackage.Literals.OAUTH_CONSUMER_REGISTRATION_DTO;
    }

    public String getKey() {
        return key;
    }

    /**
     * The key is marked as set even when newKey is null or equal to the old value. The
     * notification's last argument is true only when the key was unset before, for example on the
     * first call after construction, and no notification object is built when no listener needs
     * one.
     */
    public void setKey(String newKey) {
        String oldKey = key;
        key = newKey;
        boolean oldKeyESet = (ALL_FLAGS & KEY_ESETFLAG) != 0;
        ALL_FLAGS |= KEY_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldKey, key, !oldKeyESet));
    }

    /**
     * The old value and old marker are read before anything is cleared, so the notification can
     * report both what the key was and whether it had been set.
     */
    public void unsetKey() {
        String oldKey = key;
        boolean oldKeyESet = (ALL_FLAGS & KEY_ESETFLAG) != 0;
        key = KEY_EDEFAULT;
        ALL_FLAGS &= ~KEY_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldKey, KEY_EDEFAULT, oldKeyESet));
    }

    public boolean isSetKey() {
        return (ALL_FLAGS & KEY_ESETFLAG) != 0;
    }

    public boolean isTrusted() {
        return (ALL_FLAGS & TRUSTED_EFLAG) != 0;
    }

    /**
     * The old value is read from the bit before it changes, so the notification carries old and
     * new booleans. Setting false still marks the feature as set, so afterwards isSetTrusted is
     * true while isTrusted is false.
     */
    public void setTrusted(boolean newTrusted) {
        boolean oldTrusted = (ALL_FLAGS & TRUSTED_EFLAG) != 0;
        if (newTrusted) ALL_FLAGS |= TRUSTED_EFLAG; else ALL_FLAGS &= ~TRUSTED_EFLAG;
        boolean oldTrustedESet = (ALL_FLAGS & TRUSTED_ESETFLAG) != 0;
        ALL_FLAGS |= TRUSTED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldTrusted, newTrusted, !oldTrustedESet));
    }

    /**
     * Both bits are cleared, so the value drops back to the false default and the feature reads as
     * unset.
     */
    public void unsetTrusted() {
        boolean oldTrusted = (ALL_FLAGS & TRUSTED_EFLAG) != 0;
        boolean oldTrustedESet = (ALL_FLAGS & TRUSTED_ESETFLAG) != 0;
        ALL_FLAGS &= ~TRUSTED_EFLAG;
        ALL_FLAGS &= ~TRUSTED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldTrusted, TRUSTED_EDEFAULT, oldTrustedESet));
    }

    public boolean isSetTrusted() {
        return (ALL_FLAGS & TRUSTED_ESETFLAG) != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String newName) {
        String oldName = name;
        name = newName;
        boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
        ALL_FLAGS |= NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
    }

    public void unsetName() {
        String oldName = name;
        boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
        name = NAME_EDEFAULT;
        ALL_FLAGS &= ~NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
    }

    public boolean isSetName() {
        return (ALL_FLAGS & NAME_ESETFLAG) != 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String newUserId) {
        String oldUserId = userId;
        userId = newUserId;
        boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
        ALL_FLAGS |= USER_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldUserId, userId, !oldUserIdESet));
    }

    public void unsetUserId() {
        String oldUserId = userId;
        boolean oldUserIdESet = (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
        userId = USER_ID_EDEFAULT;
        ALL_FLAGS &= ~USER_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldUserId, USER_ID_EDEFAULT, oldUserIdESet));
    }

    public boolean isSetUserId() {
        return (ALL_FLAGS & USER_ID_ESETFLAG) != 0;
    }

    public OAuthSecretType getSecretType() {
        return secretType;
    }

    /**
     * The notification reports the stored value rather than the argument: calling
     * setSecretType(null) on a new object notifies old STRING_LITERAL and new STRING_LITERAL, and
     * it still marks the feature as set.
     */
    public void setSecretType(OAuthSecretType newSecretType) {
        OAuthSecretType oldSecretType = secretType;
        secretType = newSecretType == null ? SECRET_TYPE_EDEFAULT : newSecretType;
        boolean oldSecretTypeESet = (ALL_FLAGS & SECRET_TYPE_ESETFLAG) != 0;
        ALL_FLAGS |= SECRET_TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldSecretType, secretType, !oldSecretTypeESet));
    }

    public void unsetSecretType() {
        OAuthSecretType oldSecretType = secretType;
        boolean oldSecretTypeESet = (ALL_FLAGS & SECRET_TYPE_ESETFLAG) != 0;
        secretType = SECRET_TYPE_EDEFAULT;
        ALL_FLAGS &= ~SECRET_TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldSecretType, SECRET_TYPE_EDEFAULT, oldSecretTypeESet));
    }

    public boolean isSetSecretType() {
        return (ALL_FLAGS & SECRET_TYPE_ESETFLAG) != 0;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String newSecret) {
        String oldSecret = secret;
        secret = newSecret;
        boolean oldSecretESet = (ALL_FLAGS & SECRET_ESETFLAG) != 0;
        ALL_FLAGS |= SECRET_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldSecret, secret, !oldSecretESet));
    }

    public void unsetSecret() {
        String oldSecret = secret;
        boolean oldSecretESet = (ALL_FLAGS & SECRET_ESETFLAG) != 0;
        secret = SECRET_EDEFAULT;
        ALL_FLAGS &= ~SECRET_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldSecret, SECRET_EDEFAULT, oldSecretESet));
    }

    public boolean isSetSecret() {
        return (ALL_FLAGS & SECRET_ESETFLAG) != 0;
    }

    /**
     * The list is created on first access with feature id 7 plus the offset, so its own change
     * notifications name this feature. The live list is returned, so a caller's edits change this
     * object directly.
     */
    public List getReasonsToDenyDeletion() {
        if (reasonsToDenyDeletion == null) {
            reasonsToDenyDeletion = new EDataTypeUniqueEList.Unsettable(String.class, this, 7 + EOFFSET_CORRECTION);
        }
        return reasonsToDenyDeletion;
    }

    /**
     * A list that was never created already counts as unset, so there is nothing to do when it is
     * null.
     */
    public void unsetReasonsToDenyDeletion() {
        if (reasonsToDenyDeletion != null) ((InternalEList.Unsettable)reasonsToDenyDeletion).unset();
    }

    /**
     * Calling the getter only creates the list; the feature reads as set only after the list
     * itself reports that it has been set.
     */
    public boolean isSetReasonsToDenyDeletion() {
        return reasonsToDenyDeletion != null && ((InternalEList.Unsettable)reasonsToDenyDeletion).isSet();
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Subtracting the offset turns the EClass feature id into the local number 1 to 7 used by
        // the cases; any other result falls through to HelperImpl.
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return getKey();
            case 2:
                // The boolean is boxed because eGet returns Object.
                return isTrusted() ? Boolean.TRUE : Boolean.FALSE;
            case 3:
                return getName();
            case 4:
                return getUserId();
            case 5:
                return getSecretType();
            case 6:
                return getSecret();
            case 7:
                return getReasonsToDenyDeletion();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                setKey((String)newValue);
                return;
            case 2:
                setTrusted((Boolean)newValue);
                return;
            case 3:
                setName((String)newValue);
                return;
            case 4:
                setUserId((String)newValue);
                return;
            case 5:
                setSecretType((OAuthSecretType)newValue);
                return;
            case 6:
                setSecret((String)newValue);
                return;
            case 7:
                // The whole content is replaced: the list is cleared, then every element of
                // newValue, which must be a Collection, is added. Because the list is unique, a
                // string that appears twice is kept once.
                getReasonsToDenyDeletion().clear();
                getReasonsToDenyDeletion().addAll((Collection)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                unsetKey();
                return;
            case 2:
                unsetTrusted();
                return;
            case 3:
                unsetName();
                return;
            case 4:
                unsetUserId();
                return;
            case 5:
                unsetSecretType();
                return;
            case 6:
                unsetSecret();
                return;
            case 7:
                unsetReasonsToDenyDeletion();
                return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return isSetKey();
            case 2:
                return isSetTrusted();
            case 3:
                return isSetName();
            case 4:
                return isSetUserId();
            case 5:
                return isSetSecretType();
            case 6:
                return isSetSecret();
            case 7:
                return isSetReasonsToDenyDeletion();
        }
        return super.eIsSet(featureID);
    }

    /**
     * Converts a feature id given relative to baseClass into this class's id. For this interface,
     * local numbers 1 to 7 map to themselves and any other number gives -1; every other class is
     * left to the superclass.
     */
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == OAuthConsumerRegistrationDTO.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1: return 1 + EOFFSET_CORRECTION;
                case 2: return 2 + EOFFSET_CORRECTION;
                case 3: return 3 + EOFFSET_CORRECTION;
                case 4: return 4 + EOFFSET_CORRECTION;
                case 5: return 5 + EOFFSET_CORRECTION;
                case 6: return 6 + EOFFSET_CORRECTION;
                case 7: return 7 + EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    /**
     * A proxy shows only the superclass text. Otherwise each single-valued feature prints its
     * value when its marker bit is on and "<unset>" when it is off, and trusted is printed from
     * its value bit.
     */
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (key: ");
        if ((ALL_FLAGS & KEY_ESETFLAG) != 0) result.append(key);
        else result.append("<unset>");
        result.append(", trusted: ");
        if ((ALL_FLAGS & TRUSTED_ESETFLAG) != 0) result.append((ALL_FLAGS & TRUSTED_EFLAG) != 0);
        else result.append("<unset>");
        result.append(", name: ");
        if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name);
        else result.append("<unset>");
        result.append(", userId: ");
        if ((ALL_FLAGS & USER_ID_ESETFLAG) != 0) result.append(userId);
        else result.append("<unset>");
        result.append(", secretType: ");
        if ((ALL_FLAGS & SECRET_TYPE_ESETFLAG) != 0) result.append(secretType);
        else result.append("<unset>");
        result.append(", secret: ");
        if ((ALL_FLAGS & SECRET_ESETFLAG) != 0) result.append(secret);
        else result.append("<unset>");
        result.append(", reasonsToDenyDeletion: ");
        // The list is appended without a set check, so the text reads "null" when the list was
        // never created.
        result.append(reasonsToDenyDeletion);
        result.append(')');
        return result.toString();
    }

    // Maps the local feature numbers 1..7 onto the feature ids of the EClass.
    private static final int EOFFSET_CORRECTION = DtoPackage.Literals.OAUTH_CONSUMER_REGISTRATION_DTO.getFeatureID(DtoPackage.Literals.OAUTH_CONSUMER_REGISTRATION_DTO__KEY) - 1;

}
