/*
 * Holds one URL mapping item for EMF: a target URL, a source URL and a reference to a project move
 * status handle. Each of the three has its own "is set" bit in ALL_FLAGS. The typed setters and
 * unsetters change the field and its bit together and, when listeners are attached, send an
 * ENotificationImpl with the old and new values. The reflective eGet, eSet, eUnset and eIsSet
 * methods shift the incoming feature ID by EOFFSET_CORRECTION, send local IDs 17, 18 and 19 to the
 * typed methods and pass every other ID to SimpleItemImpl. The status reference is resolved from a
 * proxy only when it is read.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.common.IURLMapping;
import com.ibm.team.projectmove.common.IURLMappingHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.URLMapping;
import com.ibm.team.projectmove.internal.projectmove.URLMappingHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>URL Mapping</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.URLMappingImpl#getTargetURL <em>Target URL</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.URLMappingImpl#getSourceURL <em>Source URL</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.URLMappingImpl#getProjectMoveStatus <em>Project Move Status</em>}</li>
 * </ul>
 * </p>
 */
public class URLMappingImpl extends SimpleItemImpl implements URLMapping {
    /**
     * Holds the "is set" markers, one bit per feature of this class: 2048, 4096 and 8192, which
     * are bits 11 to 13. A clear bit means the feature was never set or has been unset.
     */
    protected int ALL_FLAGS = 0;
    /**
     * targetURL starts with this value and returns to it on unset. Because it is an empty string,
     * a URL explicitly set to "" differs from an unset one only in its flag bit.
     */
    protected static final String TARGET_URL_EDEFAULT = ""; //$NON-NLS-1$
    /**
     * The cached value of the '{@link #getTargetURL() <em>Target URL</em>}' attribute.
     * @see #getTargetURL()
     */
    protected String targetURL = TARGET_URL_EDEFAULT;

    /**
     * The bit in ALL_FLAGS recording whether the Target URL attribute has been set.
     */
    protected static final int TARGET_URL_ESETFLAG = 2048;

    /**
     * Applies the same rule to sourceURL: a URL set to "" and an unset one differ only by
     * SOURCE_URL_ESETFLAG.
     */
    protected static final String SOURCE_URL_EDEFAULT = ""; //$NON-NLS-1$
    /**
     * The cached value of the '{@link #getSourceURL() <em>Source URL</em>}' attribute.
     * @see #getSourceURL()
     */
    protected String sourceURL = SOURCE_URL_EDEFAULT;

    /**
     * The bit in ALL_FLAGS recording whether the Source URL attribute has been set.
     */
    protected static final int SOURCE_URL_ESETFLAG = 4096;

    /**
     * The cached value of the '{@link #getProjectMoveStatus() <em>Project Move Status</em>}' reference.
     * @see #getProjectMoveStatus()
     */
    protected IProjectMoveStatusHandle projectMoveStatus;

    /**
     * The bit in ALL_FLAGS recording whether the Project Move Status reference has been set.
     */
    protected static final int PROJECT_MOVE_STATUS_ESETFLAG = 8192;

    /**
     * The feature offset correction;
     */
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.URL_MAPPING.getFeatureID(ProjectmovePackage.Literals.URL_MAPPING__TARGET_URL) - 17;

    protected URLMappingImpl() {
        super();
    }

    /**
     * Returns URL_MAPPING as the metaclass for reflective feature lookup; the feature ID of its
     * targetURL also fixes EOFFSET_CORRECTION.
     */
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.URL_MAPPING;
    }

    public String getTargetURL() {
        return targetURL;
    }

    /**
     * Stores the value as given, including null, and marks the feature set even when the new value
     * equals the old one.
     */
    public void setTargetURL(String newTargetURL) {
        String oldTargetURL = targetURL;
        targetURL = newTargetURL;
        // The bit is read before it is set so the last notification argument can be true only on
        // the call that moves the feature from unset to set.
        boolean oldTargetURLESet = (ALL_FLAGS & TARGET_URL_ESETFLAG) != 0;
        ALL_FLAGS |= TARGET_URL_ESETFLAG;
        // The notification is built only when adapters are listening. It uses feature ID 17 plus
        // EOFFSET_CORRECTION, the same ID that eGet maps back to targetURL.
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldTargetURL, targetURL, !oldTargetURLESet));
    }

    /**
     * Restores the empty default and clears the bit. The notification's last argument is true only
     * if the feature was set before, so unsetting an already unset URL reports no change of set
     * state.
     */
    public void unsetTargetURL() {
        String oldTargetURL = targetURL;
        boolean oldTargetURLESet = (ALL_FLAGS & TARGET_URL_ESETFLAG) != 0;
        targetURL = TARGET_URL_EDEFAULT;
        ALL_FLAGS &= ~TARGET_URL_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldTargetURL, TARGET_URL_EDEFAULT, oldTargetURLESet));
    }

    /**
     * Reads only the flag bit, so a URL set to "" still counts as set.
     */
    public boolean isSetTargetURL() {
        if ((ALL_FLAGS & TARGET_URL_ESETFLAG) != 0)
            return true;
        return false;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    /**
     * Follows setTargetURL, using bit 4096 and feature 18 plus EOFFSET_CORRECTION.
     */
    public void setSourceURL(String newSourceURL) {
        String oldSourceURL = sourceURL;
        sourceURL = newSourceURL;
        boolean oldSourceURLESet = (ALL_FLAGS & SOURCE_URL_ESETFLAG) != 0;
        ALL_FLAGS |= SOURCE_URL_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldSourceURL, sourceURL, !oldSourceURLESet));
    }

    /**
     * Follows unsetTargetURL for the source URL, restoring "" and clearing bit 4096.
     */
    public void unsetSourceURL() {
        String oldSourceURL = sourceURL;
        boolean oldSourceURLESet = (ALL_FLAGS & SOURCE_URL_ESETFLAG) != 0;
        sourceURL = SOURCE_URL_EDEFAULT;
        ALL_FLAGS &= ~SOURCE_URL_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldSourceURL, SOURCE_URL_EDEFAULT, oldSourceURLESet));
    }

    public boolean isSetSourceURL() {
        if ((ALL_FLAGS & SOURCE_URL_ESETFLAG) != 0)
            return true;
        return false;
    }

    /**
     * Returns the status handle. If the cached value is a proxy, it is first replaced with the
     * result of eResolveProxy, so later reads get the resolved object without resolving again.
     */
    public IProjectMoveStatusHandle getProjectMoveStatus() {
        if (projectMoveStatus != null && ((EObject) projectMoveStatus).eIsProxy()) {
            InternalEObject oldProjectMoveStatus = (InternalEObject) projectMoveStatus;
            projectMoveStatus = (IProjectMoveStatusHandle) eResolveProxy(oldProjectMoveStatus);
            // A RESOLVE notification is sent only when resolution returned a different object. If
            // eResolveProxy hands back the same proxy, nothing is sent and the proxy stays cached.
            if (projectMoveStatus != oldProjectMoveStatus) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 19 + EOFFSET_CORRECTION, oldProjectMoveStatus, projectMoveStatus));
            }
        }
        return projectMoveStatus;
    }

    /**
     * Returns the cached value without proxy resolution, so the result may be an unresolved proxy.
     * eGet uses this when resolve is false.
     */
    public IProjectMoveStatusHandle basicGetProjectMoveStatus() {
        return projectMoveStatus;
    }

    /**
     * Like the URL setters, this sets bit 8192 even for a null handle, so setting null still reads
     * as set while unsetting does not.
     */
    public void setProjectMoveStatus(IProjectMoveStatusHandle newProjectMoveStatus) {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        projectMoveStatus = newProjectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        ALL_FLAGS |= PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 19 + EOFFSET_CORRECTION, oldProjectMoveStatus, projectMoveStatus, !oldProjectMoveStatusESet));
    }

    /**
     * Clears both the reference (to null) and its bit. The notification's last argument is true
     * only if the reference had been set.
     */
    public void unsetProjectMoveStatus() {
        IProjectMoveStatusHandle oldProjectMoveStatus = projectMoveStatus;
        boolean oldProjectMoveStatusESet = (ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0;
        projectMoveStatus = null;
        ALL_FLAGS &= ~PROJECT_MOVE_STATUS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 19 + EOFFSET_CORRECTION, oldProjectMoveStatus, null, oldProjectMoveStatusESet));
    }

    public boolean isSetProjectMoveStatus() {
        if ((ALL_FLAGS & PROJECT_MOVE_STATUS_ESETFLAG) != 0)
            return true;
        return false;
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Subtracting EOFFSET_CORRECTION turns the runtime feature ID into the local numbers 17 to
        // 19. For example, if the package gave targetURL ID 20, the correction is 3, and an
        // incoming ID of 21 becomes 18, the source URL.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            return getTargetURL();
        case 18:
            return getSourceURL();
        case 19:
            // resolve chooses between getProjectMoveStatus, which resolves proxies, and
            // basicGetProjectMoveStatus, which returns the raw cached value.
            if (resolve)
                return getProjectMoveStatus();
            return basicGetProjectMoveStatus();
        }
        // Any ID that does not match after correction belongs to an inherited feature.
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            // The cast throws ClassCastException if a non-String value is passed for a URL
            // feature.
            setTargetURL((String) newValue);
            return;
        case 18:
            setSourceURL((String) newValue);
            return;
        case 19:
            setProjectMoveStatus((IProjectMoveStatusHandle) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        // Routes to the typed unsetters, so reflective unsets restore the defaults, clear the bits
        // and notify exactly as direct calls do.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            unsetTargetURL();
            return;
        case 18:
            unsetSourceURL();
            return;
        case 19:
            unsetProjectMoveStatus();
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        // Reports the flag bits, not a comparison with the default values.
        switch (featureID - EOFFSET_CORRECTION) {
        case 17:
            return isSetTargetURL();
        case 18:
            return isSetSourceURL();
        case 19:
            return isSetProjectMoveStatus();
        }
        return super.eIsSet(featureID);
    }

    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // The handle and item interfaces declare no features of their own here, so -1 tells EMF
        // that no feature in this class matches.
        if (baseClass == IURLMappingHandle.class) {
            return -1;
        } else if (baseClass == URLMappingHandle.class) {
            return -1;
        }
        if (baseClass == IURLMapping.class) {
            return -1;
        }
        if (baseClass == URLMapping.class) {
            // Features declared on URLMapping keep the same IDs in this class. Any other ID, after
            // correction, gives -1.
            switch (baseFeatureID - EOFFSET_CORRECTION) {
            case 17:
                return 17 + EOFFSET_CORRECTION;
            case 18:
                return 18 + EOFFSET_CORRECTION;
            case 19:
                return 19 + EOFFSET_CORRECTION;
            default:
                return -1;
            }
        }
        // Any other base class is mapped by SimpleItemImpl.
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public String toString() {
        // A proxy prints only the inherited form, with no attribute values.
        if (eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (targetURL: ");
        // Prints "<unset>" when the bit is clear, so an unset URL and one set to "" look
        // different. The status reference is never printed.
        if ((ALL_FLAGS & TARGET_URL_ESETFLAG) != 0) {
            result.append(targetURL);
        } else {
            result.append("<unset>");
        }
        result.append(", sourceURL: ");
        if ((ALL_FLAGS & SOURCE_URL_ESETFLAG) != 0) {
            result.append(sourceURL);
        } else {
            result.append("<unset>");
        }
        result.append(')');
        return result.toString();
    }

} //URLMappingImpl
