/*
 * Implements the component analysis report model object on EMF: it stores a name string and a move
 * status reference, records explicit assignment in bits of ALL_FLAGS, and sends EMF notifications
 * on change when listeners need them. The typed accessors hold the logic. The reflective eGet,
 * eSet, eUnset and eIsSet subtract EOFFSET_CORRECTION from the incoming feature id and route local
 * ids 17 and 18 to those accessors, passing any other id to SimpleItemImpl. The move status getter
 * resolves a proxy lazily, while basicGetMoveStatus returns the stored reference as is.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class ComponentAnalysisReportImpl extends SimpleItemImpl implements ComponentAnalysisReport {
    /**
     * Bit 11 (2048) marks name as set and bit 12 (4096) marks moveStatus as set; a set bit means
     * an explicit assignment, even of null, so setName(null) on a fresh object turns 0 into 2048
     * and isSetName becomes true while getName still returns null.
     */
    protected int ALL_FLAGS = 0;
    protected static final String NAME_EDEFAULT = null;
    protected String name = NAME_EDEFAULT;
    protected static final int NAME_ESETFLAG = 1 << 11;
    protected IProjectMoveStatusHandle moveStatus;
    protected static final int MOVE_STATUS_ESETFLAG = 1 << 12;
    // Shift between the local feature ids (17, 18) and the ids in the runtime EClass
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.COMPONENT_ANALYSIS_REPORT.getFeatureID(ProjectmovePackage.Literals.COMPONENT_ANALYSIS_REPORT__NAME) - 17;
    /**
     * Protected, so only subclasses and code in this package can construct it.
     */
    protected ComponentAnalysisReportImpl() {
        super();
    }
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.COMPONENT_ANALYSIS_REPORT;
    }
    public String getName() {
        return name;
    }
    public void setName(String newName) {
        String oldName = name;
        name = newName;
        boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
        ALL_FLAGS |= NAME_ESETFLAG;
        // The last argument flags an is-set change: it is true only on the first assignment, when
        // the bit was clear before, so listeners can tell an initial set from an overwrite.
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
    }
    public void unsetName() {
        String oldName = name;
        boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
        name = NAME_EDEFAULT;
        // The bit is cleared after the default is restored; the notification reports an is-set
        // change only if the name had been set.
        ALL_FLAGS &= ~NAME_ESETFLAG;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
    }
    public boolean isSetName() {
        if ((ALL_FLAGS & NAME_ESETFLAG) != 0) return true;
        return false;
    }
    public IProjectMoveStatusHandle getMoveStatus() {
        // A proxy stands in for a referenced object not yet loaded. Resolving replaces the stored
        // field so later calls skip the lookup, and a RESOLVE notification goes out only when
        // resolution yields a different object; the set flag is left untouched.
        if (moveStatus != null && ((EObject)moveStatus).eIsProxy()) {
            InternalEObject oldMoveStatus = (InternalEObject)moveStatus;
            moveStatus = (IProjectMoveStatusHandle)eResolveProxy(oldMoveStatus);
            if (moveStatus != oldMoveStatus) {
                if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 18 + EOFFSET_CORRECTION, oldMoveStatus, moveStatus));
            }
        }
        return moveStatus;
    }
    /**
     * Returns the stored reference without proxy resolution; eGet uses it when resolve is false.
     */
    public IProjectMoveStatusHandle basicGetMoveStatus() {
        return moveStatus;
    }
    public void setMoveStatus(IProjectMoveStatusHandle newMoveStatus) {
        IProjectMoveStatusHandle oldMoveStatus = moveStatus;
        moveStatus = newMoveStatus;
        boolean oldMoveStatusESet = (ALL_FLAGS & MOVE_STATUS_ESETFLAG) != 0;
        ALL_FLAGS |= MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldMoveStatus, moveStatus, !oldMoveStatusESet));
    }
    public void unsetMoveStatus() {
        IProjectMoveStatusHandle oldMoveStatus = moveStatus;
        boolean oldMoveStatusESet = (ALL_FLAGS & MOVE_STATUS_ESETFLAG) != 0;
        // The reference has no default constant, so unsetting stores null.
        moveStatus = null;
        ALL_FLAGS &= ~MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldMoveStatus, null, oldMoveStatusESet));
    }
    public boolean isSetMoveStatus() {
        if ((ALL_FLAGS & MOVE_STATUS_ESETFLAG) != 0) return true;
        return false;
    }
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // For example, if the runtime EClass lists name at feature id 20, the correction is 3, so
        // eGet(20, ...) switches on 17 and returns getName; with no shift the correction is 0 and
        // ids 17 and 18 are used directly.
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                return getName();
            case 18:
                // Only the reference feature honours the resolve argument; name is a plain string.
                if (resolve) return getMoveStatus();
                return basicGetMoveStatus();
        }
        return super.eGet(featureID, resolve, coreType);
    }
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                setName((String)newValue);
                return;
            case 18:
                // A value that is not a move status handle makes this cast throw
                // ClassCastException before any field changes.
                setMoveStatus((IProjectMoveStatusHandle)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }
    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                unsetName();
                return;
            case 18:
                unsetMoveStatus();
                return;
        }
        super.eUnset(featureID);
    }
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                return isSetName();
            case 18:
                return isSetMoveStatus();
        }
        return super.eIsSet(featureID);
    }
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // Maps a feature id seen from a base type to this class's id. The handle and public report
        // interfaces declare no features here, so every id from them yields -1. For
        // ComponentAnalysisReport, the corrected ids 17 and 18 map back to themselves in runtime
        // numbering.
        if (baseClass == IComponentAnalysisReportHandle.class) {
            switch (baseFeatureID) {
                default: return -1;
            }
        }
        if (baseClass == ComponentAnalysisReportHandle.class) {
            switch (baseFeatureID) {
                default: return -1;
            }
        }
        if (baseClass == IComponentAnalysisReport.class) {
            switch (baseFeatureID) {
                default: return -1;
            }
        }
        if (baseClass == ComponentAnalysisReport.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case 17: return 17 + EOFFSET_CORRECTION;
                case 18: return 18 + EOFFSET_CORRECTION;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }
    @Override
    public String toString() {
        // A proxy prints only the superclass form. Otherwise an unset name prints <unset>, while a
        // name set to null prints null because StringBuffer appends a null String as "null";
        // moveStatus is not shown.
        if (eIsProxy()) return super.toString();
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (name: ");
        if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }
}
