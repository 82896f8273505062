/*
 * Holds one EMF model record made of a long processed-item count and a reference to an
 * IProjectMoveStatusHandle, on top of SimpleItemImpl. Each feature has a typed getter, setter,
 * unsetter and isSet query. Whether a feature is set is kept as a bit in ALL_FLAGS, and every
 * change sends an EMF notification when listeners need one. The reflective eGet, eSet, eUnset and
 * eIsSet methods subtract EOFFSET_CORRECTION to reach the local numbers 17 and 18 and call the
 * typed methods. Any other feature ID goes to SimpleItemImpl.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Item States Processed Count</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesProcessedCountImpl#getProcessedItemCount <em>Processed Item Count</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesProcessedCountImpl#getProjectMoveStatus <em>Project Move Status</em>}</li>
 * </ul>
 */
public class ItemStatesProcessedCountImpl extends SimpleItemImpl implements ItemStatesProcessedCount {
    /**
     * Bit set of explicitly set features, using bit 11 for the count and bit 12 for the status
     * reference; setting the count to 0 still turns bit 11 on (value 2048).
     */
    protected int ALL_FLAGS = 0;

    /**
     * The default value of the '{@link #getProcessedItemCount() <em>Processed Item Count</em>}' attribute.
     * 
     * @see #getProcessedItemCount()
     */
    protected static final long PROCESSED_ITEM_COUNT_EDEFAULT = 0L;

    /**
     * The cached value of the '{@link #getProcessedItemCount() <em>Processed Item Count</em>}' attribute.
     * 
     * @see #getProcessedItemCount()
     */
    protected long processedItemCount = PROCESSED_ITEM_COUNT_EDEFAULT;

    /**
     * The flag representing whether the Processed Item Count attribute has been set.
     */
    protected static final int PROCESSED_ITEM_COUNT_ESETFLAG = 1 << 11;

    /**
     * The cached value of the '{@link #getProjectMoveStatus() <em>Project Move Status</em>}' reference.
     * 
     * @see #getProjectMoveStatus()
     */
    protected IProjectMoveStatusHandle projectMoveStatus;

    /**
     * The flag representing whether the Project Move Status reference has been set.
     */
    protected static final int PROJECT_MOVE_STATUS_ESETFLAG = 1 << 12;

    /**
     * The feature id offset correction for the id between this class and its interface.
     */
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.ITEM_STATES_PROCESSED_COUNT
            .getFeatureID(ProjectmovePackage.Literals.ITEM_STATES_PROCESSED_COUNT__PROCESSED_ITEM_COUNT)
            - 17;

    /**
     * A new instance starts with ALL_FLAGS at 0, the count at 0 and no status reference, so both
     * isSet queries return false.
     */
    protected ItemStatesProcessedCountImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.ITEM_STATES_PROCESSED_COUNT;
    }

    public long getProcessedItemCount() {
        return processedItemCount;
    }

    /**
     * The old set bit is read before the OR so the SET notification reports a set-state change
     * only the first time, e.g. setting 5 then 6 gives true on the first notification and false on
     * the second.
     */
    public void setProcessedItemCount(long newProcessedItemCount) {
        long oldProcessedItemCount = processedItemCount;
        processedItemCount = newProcessedItemCount;
        boolean oldProcessedItemCountESet = (ALL_FLAGS & PROCESSED_ITEM_COUNT_ESETFLAG) != 0;
        ALL_FLAGS |= PROCESSED_ITEM_COUNT_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldProcessedItemCount,
                    processedItemCount, !oldProcessedItemCountESet));
    }

    /**
     * Restores 0 and clears bit 11; the UNSET notification reports a set-state change only if the
     * bit was on beforehand.
     */
    public void unsetProcessedItemCount() {
        long oldProcessedItemCount = processedItemCount;
        boolean oldProcessedItemCountESet = (ALL_FLAGS & PROCESSED_ITEM_COUNT_ESETFLAG) != 0;
        processedItemCount = PROCESSED_ITEM_COUNT_EDEFAULT;
        ALL_FLAGS &= ~PROCESSED_ITEM_COUNT_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldProcessedItemCount,
                    PROCESSED_ITEM_COUNT_EDEFAULT, oldProcessedItemCountESet));
    }

    public boolean isSetProcessedItemCount() {
        return (ALL_FLAGS & PROCESSED_ITEM_COUNT_ESETFLAG) != 0;
    }

    /**
     * A proxy handle is swapped in the field for what eResolveProxy returns, and a RESOLVE
     * notification is sent only when that object differs from the proxy.
     */
    public IProjectMoveStatusHandle getProjectMoveStatus() {
        if (projectMoveStatus != null && ((EObject) projectMoveStatus).eIsProxy()) {
            InternalEObject oldProjectMoveStatus = (InternalEObject) projectMoveStatus;
            projectMoveStatus = (IProjectMoveStatusHandle) eResolveProxy(oldProjectMoveStatus);
            if (projectMoveStatus != oldProjectMoveStatus) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 18 + EOFFSET_CORRECTION,
                            oldProjectMoveStatus, projectMoveStatus));
            }
        }
        return projectMoveStatus;
    }

    /**
     * Returns the stored handle without resolving it; eGet uses it when resolve is false.
     */
    public IProjectMoveStatusHandle basicGetProjectMoveStatus() {
        return projectMoveStatus;
    }

    /**
     * Storing null still marks the reference as set, so isSetProjectMoveStatus stays true until
     * unsetProjectMoveStatus runs.
     */
    public void setProjectMoveStatus(IProjectMoveStatusHandle newProjectMoveStatus) {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        projectMoveStatus = newProjectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        ALL_FLAGS |= PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldProjectMoveStatus,
                    projectMoveStatus, !oldProjectMoveStatusESet));
    }

    /**
     * Resets the reference to null and clears bit 12, reading the old bit first so the
     * notification says whether the set state changed.
     */
    public void unsetProjectMoveStatus() {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        projectMoveStatus = null;
        ALL_FLAGS &= ~PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldProjectMoveStatus,
                    null, oldProjectMoveStatusESet));
    }

    public boolean isSetProjectMoveStatus() {
        return (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Subtracting EOFFSET_CORRECTION maps the package's IDs onto 17 and 18, e.g. if the
        // package numbers the count as 20 the correction is 3 and a request for 21 lands in case
        // 18, the status reference; this needs the two features to have consecutive IDs.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            // The long is boxed because the reflective getter returns Object.
            return new Long(getProcessedItemCount());
        case 18:
            if (resolve)
                return getProjectMoveStatus();
            return basicGetProjectMoveStatus();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            // The value must be a Long; null or another type throws at the unboxing or cast and
            // leaves the count untouched.
            setProcessedItemCount(((Long) newValue).longValue());
            return;
        case 18:
            setProjectMoveStatus((IProjectMoveStatusHandle) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            unsetProcessedItemCount();
            return;
        case 18:
            unsetProjectMoveStatus();
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        // Answers from the ALL_FLAGS bits, so a count explicitly set to 0 reports true.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            return isSetProcessedItemCount();
        case 18:
            return isSetProjectMoveStatus();
        }
        return super.eIsSet(featureID);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // Every ID asked about for the handle interface gets -1, so none of its features map onto
        // this class.
        if (baseClass == ItemStatesProcessedCountHandle.class) {
            return -1;
        }
        if (baseClass == ItemStatesProcessedCount.class) {
            // Base IDs from ItemStatesProcessedCount map back to the same number; any other ID
            // gives -1 rather than a superclass lookup.
            switch (baseFeatureID - EOFFSET_CORRECTION) {
            case 17:
                return 17 + EOFFSET_CORRECTION;
            case 18:
                return 18 + EOFFSET_CORRECTION;
            default:
                return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public String toString() {
        // A proxy prints only the superclass text.
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        // Only the count is printed, as its value when bit 11 is on and "<unset>" otherwise, e.g.
        // " (processedItemCount: 0)" after setProcessedItemCount(0) but " (processedItemCount:
        // <unset>)" on a new instance.
        result.append(" (processedItemCount: ");
        if ((ALL_FLAGS & PROCESSED_ITEM_COUNT_ESETFLAG) != 0)
            result.append(processedItemCount);
        else
            result.append("<unset>");
        result.append(')');
        return result.toString();
    }

} //ItemStatesProcessedCountImpl
