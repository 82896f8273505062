/*
 * Implements the item resolution helper on EMF with two plain string attributes, description and
 * newValue. Each setter and unsetter updates the field, flips its bit in ALL_FLAGS and notifies
 * listeners when required. The reflective eGet, eSet, eUnset and eIsSet shift the incoming feature
 * id by EOFFSET_CORRECTION and route local ids 1 and 2 to those typed methods, deferring any other
 * id to HelperImpl.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.analysisreport.IItemResolution;
import com.ibm.team.projectmove.internal.projectmove.ItemResolution;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class ItemResolutionImpl extends HelperImpl implements ItemResolution {
    /**
     * Bit 1 (value 2) records an explicit description and bit 2 (value 4) an explicit newValue;
     * setting both on a fresh object gives 6, and unsetDescription then leaves 4.
     */
    protected int ALL_FLAGS = 0;
    protected static final String DESCRIPTION_EDEFAULT = null;
    protected String description = DESCRIPTION_EDEFAULT;
    protected static final int DESCRIPTION_ESETFLAG = 1 << 1;
    protected static final String NEW_VALUE_EDEFAULT = null;
    protected String newValue = NEW_VALUE_EDEFAULT;
    protected static final int NEW_VALUE_ESETFLAG = 1 << 2;
    // Shift between the local feature ids (1, 2) and the ids in the runtime EClass
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.ITEM_RESOLUTION.getFeatureID(ProjectmovePackage.Literals.ITEM_RESOLUTION__DESCRIPTION) - 1;
    /**
     * Protected, so only subclasses and code in this package can construct it.
     */
    protected ItemResolutionImpl() {
        super();
    }
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.ITEM_RESOLUTION;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String newDescription) {
        String oldDescription = description;
        description = newDescription;
        boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
        ALL_FLAGS |= DESCRIPTION_ESETFLAG;
        // The final argument is true only when this call turns the description from unset to set;
        // a second setDescription call reports false.
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
    }
    public void unsetDescription() {
        String oldDescription = description;
        boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
        description = DESCRIPTION_EDEFAULT;
        // Clearing the bit is what separates an unset description from one set to null, since the
        // getter returns null in both cases.
        ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
    }
    public boolean isSetDescription() {
        if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) return true;
        return false;
    }
    public String getNewValue() {
        return newValue;
    }
    public void setNewValue(String newNewValue) {
        String oldNewValue = newValue;
        newValue = newNewValue;
        boolean oldNewValueESet = (ALL_FLAGS & NEW_VALUE_ESETFLAG) != 0;
        ALL_FLAGS |= NEW_VALUE_ESETFLAG;
        // Uses the same pattern as setDescription, with bit value 4 and local id 2.
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldNewValue, newValue, !oldNewValueESet));
    }
    public void unsetNewValue() {
        String oldNewValue = newValue;
        boolean oldNewValueESet = (ALL_FLAGS & NEW_VALUE_ESETFLAG) != 0;
        newValue = NEW_VALUE_EDEFAULT;
        ALL_FLAGS &= ~NEW_VALUE_ESETFLAG;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldNewValue, NEW_VALUE_EDEFAULT, oldNewValueESet));
    }
    public boolean isSetNewValue() {
        if ((ALL_FLAGS & NEW_VALUE_ESETFLAG) != 0) return true;
        return false;
    }
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // With a correction of 0, eGet(2, ...) returns getNewValue; resolve and coreType are
        // ignored here because neither attribute is a reference.
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return getDescription();
            case 2:
                return getNewValue();
        }
        return super.eGet(featureID, resolve, coreType);
    }
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                // A non-String value makes the cast throw ClassCastException before the field
                // changes.
                setDescription((String)newValue);
                return;
            case 2:
                setNewValue((String)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }
    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                unsetDescription();
                return;
            case 2:
                unsetNewValue();
                return;
        }
        super.eUnset(featureID);
    }
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 1:
                return isSetDescription();
            case 2:
                return isSetNewValue();
        }
        return super.eIsSet(featureID);
    }
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // IItemResolution contributes no features here, so any id from it maps to -1. Ids of
        // ItemResolution are corrected, matched against 1 and 2, and returned in runtime
        // numbering.
        if (baseClass == IItemResolution.class) {
            switch (baseFeatureID) {
                default: return -1;
            }
        }
        if (baseClass == ItemResolution.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 1: return 1 + EOFFSET_CORRECTION;
                case 2: return 2 + EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }
    @Override
    public String toString() {
        // A proxy falls back to the superclass text. Otherwise an attribute whose bit is clear
        // prints <unset>, and one set to null prints null.
        if (eIsProxy()) return super.toString();
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (description: ");
        if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
        result.append(", newValue: ");
        if ((ALL_FLAGS & NEW_VALUE_ESETFLAG) != 0) result.append(newValue); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }
}
