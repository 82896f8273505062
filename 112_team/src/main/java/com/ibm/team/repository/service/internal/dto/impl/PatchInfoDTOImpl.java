/*
 * Extends the product-info DTO with one optional string feature, parentVersion. Its value has its
 * own field, while its "is set" marker is a bit of the inherited ALL_FLAGS. The reflective eGet,
 * eSet, eUnset and eIsSet methods handle only local feature number 6 and pass every other id up to
 * ProductInfoDTOImpl.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.PatchInfoDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class PatchInfoDTOImpl extends ProductInfoDTOImpl implements PatchInfoDTO {
    protected static final String PARENT_VERSION_EDEFAULT = null;
    protected String parentVersion = PARENT_VERSION_EDEFAULT;
    /**
     * This is a bit of the inherited ALL_FLAGS, so it must not coincide with any bit the
     * superclass uses for its own features, or setting parentVersion would also mark one of them
     * as set.
     */
    protected static final int PARENT_VERSION_ESETFLAG = 1 << 5;

    protected PatchInfoDTOImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return DtoPackage.Literals.PATCH_INFO_DTO;
    }

    public String getParentVersion() {
        return parentVersion;
    }

    /**
     * The feature is marked as set even for a null value, and the notification's last argument is
     * true only on the first set since construction or since the last unset.
     */
    public void setParentVersion(String newParentVersion) {
        String oldParentVersion = parentVersion;
        parentVersion = newParentVersion;
        boolean oldParentVersionESet = (ALL_FLAGS & PARENT_VERSION_ESETFLAG) != 0;
        ALL_FLAGS |= PARENT_VERSION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldParentVersion, parentVersion, !oldParentVersionESet));
    }

    /**
     * The old state is read before clearing, so the notification reports whether parentVersion had
     * been set.
     */
    public void unsetParentVersion() {
        String oldParentVersion = parentVersion;
        boolean oldParentVersionESet = (ALL_FLAGS & PARENT_VERSION_ESETFLAG) != 0;
        parentVersion = PARENT_VERSION_EDEFAULT;
        ALL_FLAGS &= ~PARENT_VERSION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldParentVersion, PARENT_VERSION_EDEFAULT, oldParentVersionESet));
    }

    public boolean isSetParentVersion() {
        return (ALL_FLAGS & PARENT_VERSION_ESETFLAG) != 0;
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // If the parentVersion feature id were 9, the offset would be 3, and eGet(9, ...) would
        // reach case 6. Every other id, including the superclass's features, goes to super.
        switch (featureID - EOFFSET_CORRECTION) {
            case 6:
                return getParentVersion();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 6:
                setParentVersion((String)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 6:
                unsetParentVersion();
                return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 6:
                return isSetParentVersion();
        }
        return super.eIsSet(featureID);
    }

    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // For PatchInfoDTO only local number 6 maps to an id and any other number gives -1; every
        // other class is resolved by the superclass.
        if (baseClass == PatchInfoDTO.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 6: return 6 + EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    /**
     * The parentVersion part is appended after the whole superclass text, so a full string shows
     * the superclass's bracketed features first.
     */
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (parentVersion: ");
        if ((ALL_FLAGS & PARENT_VERSION_ESETFLAG) != 0) result.append(parentVersion);
        else result.append("<unset>");
        result.append(')');
        return result.toString();
    }

    // Maps the local feature number 6 onto the feature id of the EClass.
    private static final int EOFFSET_CORRECTION = DtoPackage.Literals.PATCH_INFO_DTO.getFeatureID(DtoPackage.Literals.PATCH_INFO_DTO__PARENT_VERSION) - 6;

}
