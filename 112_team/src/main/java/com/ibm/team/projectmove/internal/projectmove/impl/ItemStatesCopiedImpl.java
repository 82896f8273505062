/*
 * Holds one EMF model record made of a long id, two UUIDs and a reference to an
 * IProjectMoveStatusHandle, on top of SimpleItemImpl. Each of the four features has a typed
 * getter, setter, unsetter and isSet query. Whether a feature is set is kept as a bit in
 * ALL_FLAGS, separately from its value. Every change sends an EMF notification when listeners need
 * one. The reflective eGet, eSet, eUnset and eIsSet methods shift the package's feature IDs by
 * EOFFSET_CORRECTION onto the local numbers 17 to 20 and pass those calls to the typed methods.
 * Any other ID goes to SimpleItemImpl.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Item States Copied</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesCopiedImpl#getId <em>Id</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesCopiedImpl#getCopiedItemId <em>Copied Item Id</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesCopiedImpl#getCopiedStateId <em>Copied State Id</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ItemStatesCopiedImpl#getProjectMoveStatus <em>Project Move Status</em>}</li>
 * </ul>
 */
public class ItemStatesCopiedImpl extends SimpleItemImpl implements ItemStatesCopied {
    /**
     * Bit set of explicitly set features, using bits 11 to 14 here, one per feature; a feature
     * counts as set even when given its default, e.g. setId(0) then setCopiedItemId(null) turns on
     * bits 11 and 12 (2048 + 4096 = 6144) while both values still equal their defaults.
     */
    protected int ALL_FLAGS = 0;

    /**
     * The default value of the '{@link #getId() <em>Id</em>}' attribute.
     * 
     * @see #getId()
     */
    protected static final long ID_EDEFAULT = 0L;

    /**
     * The cached value of the '{@link #getId() <em>Id</em>}' attribute.
     * 
     * @see #getId()
     */
    protected long id = ID_EDEFAULT;

    /**
     * The flag representing whether the Id attribute has been set.
     */
    protected static final int ID_ESETFLAG = 1 << 11;

    /**
     * The default value of the '{@link #getCopiedItemId() <em>Copied Item Id</em>}' attribute.
     * 
     * @see #getCopiedItemId()
     */
    protected static final UUID COPIED_ITEM_ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getCopiedItemId() <em>Copied Item Id</em>}' attribute.
     * 
     * @see #getCopiedItemId()
     */
    protected UUID copiedItemId = COPIED_ITEM_ID_EDEFAULT;

    /**
     * The flag representing whether the Copied Item Id attribute has been set.
     */
    protected static final int COPIED_ITEM_ID_ESETFLAG = 1 << 12;

    /**
     * The default value of the '{@link #getCopiedStateId() <em>Copied State Id</em>}' attribute.
     * 
     * @see #getCopiedStateId()
     */
    protected static final UUID COPIED_STATE_ID_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getCopiedStateId() <em>Copied State Id</em>}' attribute.
     * 
     * @see #getCopiedStateId()
     */
    protected UUID copiedStateId = COPIED_STATE_ID_EDEFAULT;

    /**
     * The flag representing whether the Copied State Id attribute has been set.
     */
    protected static final int COPIED_STATE_ID_ESETFLAG = 1 << 13;

    /**
     * The cached value of the '{@link #getProjectMoveStatus() <em>Project Move Status</em>}' reference.
     * 
     * @see #getProjectMoveStatus()
     */
    protected IProjectMoveStatusHandle projectMoveStatus;

    /**
     * The flag representing whether the Project Move Status reference has been set.
     */
    protected static final int PROJECT_MOVE_STATUS_ESETFLAG = 1 << 14;

    /**
     * The feature id offset correction for the id between this class and its interface.
     */
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.ITEM_STATES_COPIED
            .getFeatureID(ProjectmovePackage.Literals.ITEM_STATES_COPIED__ID)
            - 17;

    /**
     * A new instance starts with ALL_FLAGS at 0 and every field at its default, so all four isSet
     * queries return false.
     */
    protected ItemStatesCopiedImpl() {
        super();
    }

    /**
     * This metaclass is what the reflective machinery uses to look up feature IDs, and
     * EOFFSET_CORRECTION is computed from it.
     */
    @Override
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.ITEM_STATES_COPIED;
    }

    public long getId() {
        return id;
    }

    /**
     * The old set bit is read before the OR so the SET notification can carry true in its last
     * argument only on the first set, letting observers tell an unset-to-set change from a plain
     * value change.
     */
    public void setId(long newId) {
        long oldId = id;
        id = newId;
        boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
        ALL_FLAGS |= ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldId, id, !oldIdESet));
    }

    /**
     * The set bit is read before it is cleared, so the UNSET notification reports a set-state
     * change only if the feature was set; unsetting twice sends a second notification that reports
     * no such change.
     */
    public void unsetId() {
        long oldId = id;
        boolean oldIdESet = (ALL_FLAGS & ID_ESETFLAG) != 0;
        id = ID_EDEFAULT;
        ALL_FLAGS &= ~ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldId, ID_EDEFAULT,
                    oldIdESet));
    }

    public boolean isSetId() {
        return (ALL_FLAGS & ID_ESETFLAG) != 0;
    }

    public UUID getCopiedItemId() {
        return copiedItemId;
    }

    /**
     * Same pattern as setId under feature 18 plus the offset; storing null still marks the feature
     * as set.
     */
    public void setCopiedItemId(UUID newCopiedItemId) {
        UUID oldCopiedItemId = copiedItemId;
        copiedItemId = newCopiedItemId;
        boolean oldCopiedItemIdESet = (ALL_FLAGS & COPIED_ITEM_ID_ESETFLAG) != 0;
        ALL_FLAGS |= COPIED_ITEM_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldCopiedItemId,
                    copiedItemId, !oldCopiedItemIdESet));
    }

    /**
     * Resets to null and clears bit 12; isSetCopiedItemId then returns false even if null was
     * stored before.
     */
    public void unsetCopiedItemId() {
        UUID oldCopiedItemId = copiedItemId;
        boolean oldCopiedItemIdESet = (ALL_FLAGS & COPIED_ITEM_ID_ESETFLAG) != 0;
        copiedItemId = COPIED_ITEM_ID_EDEFAULT;
        ALL_FLAGS &= ~COPIED_ITEM_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldCopiedItemId,
                    COPIED_ITEM_ID_EDEFAULT, oldCopiedItemIdESet));
    }

    public boolean isSetCopiedItemId() {
        return (ALL_FLAGS & COPIED_ITEM_ID_ESETFLAG) != 0;
    }

    public UUID getCopiedStateId() {
        return copiedStateId;
    }

    /**
     * Same pattern as setCopiedItemId, using bit 13 and feature 19 plus the offset.
     */
    public void setCopiedStateId(UUID newCopiedStateId) {
        UUID oldCopiedStateId = copiedStateId;
        copiedStateId = newCopiedStateId;
        boolean oldCopiedStateIdESet = (ALL_FLAGS & COPIED_STATE_ID_ESETFLAG) != 0;
        ALL_FLAGS |= COPIED_STATE_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldCopiedStateId,
                    copiedStateId, !oldCopiedStateIdESet));
    }

    public void unsetCopiedStateId() {
        UUID oldCopiedStateId = copiedStateId;
        boolean oldCopiedStateIdESet = (ALL_FLAGS & COPIED_STATE_ID_ESETFLAG) != 0;
        copiedStateId = COPIED_STATE_ID_EDEFAULT;
        ALL_FLAGS &= ~COPIED_STATE_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldCopiedStateId,
                    COPIED_STATE_ID_EDEFAULT, oldCopiedStateIdESet));
    }

    public boolean isSetCopiedStateId() {
        return (ALL_FLAGS & COPIED_STATE_ID_ESETFLAG) != 0;
    }

    /**
     * If the stored handle is a proxy, eResolveProxy's result replaces it in the field, and a
     * RESOLVE notification is sent only when that result is a different object than the proxy.
     */
    public IProjectMoveStatusHandle getProjectMoveStatus() {
        if (projectMoveStatus != null && ((EObject) projectMoveStatus).eIsProxy()) {
            InternalEObject oldProjectMoveStatus = (InternalEObject) projectMoveStatus;
            projectMoveStatus = (IProjectMoveStatusHandle) eResolveProxy(oldProjectMoveStatus);
            if (projectMoveStatus != oldProjectMoveStatus) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20 + EOFFSET_CORRECTION,
                            oldProjectMoveStatus, projectMoveStatus));
            }
        }
        return projectMoveStatus;
    }

    /**
     * Returns the stored handle as is, possibly a proxy; eGet uses it when resolve is false.
     */
    public IProjectMoveStatusHandle basicGetProjectMoveStatus() {
        return projectMoveStatus;
    }

    public void setProjectMoveStatus(IProjectMoveStatusHandle newProjectMoveStatus) {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        projectMoveStatus = newProjectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        ALL_FLAGS |= PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldProjectMoveStatus,
                    projectMoveStatus, !oldProjectMoveStatusESet));
    }

    /**
     * The reference has no default constant, so it is reset straight to null and bit 14 is
     * cleared.
     */
    public void unsetProjectMoveStatus() {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        projectMoveStatus = null;
        ALL_FLAGS &= ~PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldProjectMoveStatus,
                    null, oldProjectMoveStatusESet));
    }

    public boolean isSetProjectMoveStatus() {
        return (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Subtracting EOFFSET_CORRECTION maps the package's IDs onto 17 to 20, e.g. if the package
        // numbers Id as 21 the correction is 4 and a request for 23 lands in case 19,
        // copiedStateId; this needs the four features to have consecutive IDs starting at Id.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            // The primitive long is boxed because the reflective getter returns Object.
            return new Long(getId());
        case 18:
            return getCopiedItemId();
        case 19:
            return getCopiedStateId();
        case 20:
            // The resolve argument decides whether a proxy status handle is resolved or returned
            // as stored.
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
            // The value must be a Long; a null or otherwise typed value throws at the unboxing or
            // cast before anything is stored.
            setId(((Long) newValue).longValue());
            return;
        case 18:
            setCopiedItemId((UUID) newValue);
            return;
        case 19:
            setCopiedStateId((UUID) newValue);
            return;
        case 20:
            setProjectMoveStatus((IProjectMoveStatusHandle) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        // Routes through the typed unsetters so that flag clearing and notifications match the
        // direct calls.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            unsetId();
            return;
        case 18:
            unsetCopiedItemId();
            return;
        case 19:
            unsetCopiedStateId();
            return;
        case 20:
            unsetProjectMoveStatus();
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        // Answers from the ALL_FLAGS bits, not by comparing values with their defaults.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            return isSetId();
        case 18:
            return isSetCopiedItemId();
        case 19:
            return isSetCopiedStateId();
        case 20:
            return isSetProjectMoveStatus();
        }
        return super.eIsSet(featureID);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // Every ID asked about for the handle interface gets -1, so none of its features map onto
        // this class.
        if (baseClass == ItemStatesCopiedHandle.class) {
            return -1;
        }
        if (baseClass == ItemStatesCopied.class) {
            // Base IDs from ItemStatesCopied map back to the same number because the interface and
            // this class share the offset; IDs outside the four give -1 instead of going to the
            // superclass.
            switch (baseFeatureID - EOFFSET_CORRECTION) {
            case 17:
                return 17 + EOFFSET_CORRECTION;
            case 18:
                return 18 + EOFFSET_CORRECTION;
            case 19:
                return 19 + EOFFSET_CORRECTION;
            case 20:
                return 20 + EOFFSET_CORRECTION;
            default:
                return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public String toString() {
        // A proxy prints only the superclass text, because its attribute fields hold nothing
        // loaded.
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        // Each attribute prints its value when its bit is on and "<unset>" otherwise, so an
        // explicit 0 or null can be told apart from never set, e.g. after only setId(7) the suffix
        // is " (id: 7, copiedItemId: <unset>, copiedStateId: <unset>)"; the status reference is
        // never printed.
        result.append(" (id: ");
        if ((ALL_FLAGS & ID_ESETFLAG) != 0)
            result.append(id);
        else
            result.append("<unset>");
        result.append(", copiedItemId: ");
        if ((ALL_FLAGS & COPIED_ITEM_ID_ESETFLAG) != 0)
            result.append(copiedItemId);
        else
            result.append("<unset>");
        result.append(", copiedStateId: ");
        if ((ALL_FLAGS & COPIED_STATE_ID_ESETFLAG) != 0)
            result.append(copiedStateId);
        else
            result.append("<unset>");
        result.append(')');
        return result.toString();
    }

} //ItemStatesCopiedImpl
