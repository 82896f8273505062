/*
 * Holds a String url and a reference to an IItemHandle as an EMF helper object built on
 * HelperImpl. Each feature has a typed getter, setter, unsetter and isSet query. Set state is kept
 * in ALL_FLAGS bits 1 and 2, and changes send EMF notifications when listeners need them. The
 * reflective methods subtract EOFFSET_CORRECTION to reach local numbers 1 and 2, and pass any
 * other ID to HelperImpl.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.impl.HelperImpl;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Project Info</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectInfoImpl#getUrl <em>Url</em>}</li>
 *   <li>{@link com.ibm.team.projectmove.internal.projectmove.impl.ProjectInfoImpl#getItem <em>Item</em>}</li>
 * </ul>
 */
public class ProjectInfoImpl extends HelperImpl implements ProjectInfo {
    /**
     * Bit set of explicitly set features, with bit 1 for url and bit 2 for item; storing null
     * still turns the bit on, so isSet and a null value are independent.
     */
    protected int ALL_FLAGS = 0;

    /**
     * The default value of the '{@link #getUrl() <em>Url</em>}' attribute.
     * 
     * @see #getUrl()
     */
    protected static final String URL_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getUrl() <em>Url</em>}' attribute.
     * 
     * @see #getUrl()
     */
    protected String url = URL_EDEFAULT;

    /**
     * The flag representing whether the Url attribute has been set.
     */
    protected static final int URL_ESETFLAG = 1 << 1;

    /**
     * The cached value of the '{@link #getItem() <em>Item</em>}' reference.
     * 
     * @see #getItem()
     */
    protected IItemHandle item;

    /**
     * The flag representing whether the Item reference has been set.
     */
    protected static final int ITEM_ESETFLAG = 1 << 2;

    /**
     * The feature id offset correction for the id between this class and its interface.
     */
    private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.PROJECT_INFO
            .getFeatureID(ProjectmovePackage.Literals.PROJECT_INFO__URL)
            - 1;

    /**
     * A new instance starts with url and item null and both bits clear.
     */
    protected ProjectInfoImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        return ProjectmovePackage.Literals.PROJECT_INFO;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The old bit is read before the OR so the SET notification reports a set-state change only on
     * the first set of url.
     */
    public void setUrl(String newUrl) {
        String oldUrl = url;
        url = newUrl;
        boolean oldUrlESet = (ALL_FLAGS & URL_ESETFLAG) != 0;
        ALL_FLAGS |= URL_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldUrl, url, !oldUrlESet));
    }

    /**
     * Resets url to null and clears bit 1, reading the bit first so the UNSET notification says
     * whether it was set.
     */
    public void unsetUrl() {
        String oldUrl = url;
        boolean oldUrlESet = (ALL_FLAGS & URL_ESETFLAG) != 0;
        url = URL_EDEFAULT;
        ALL_FLAGS &= ~URL_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldUrl, URL_EDEFAULT,
                    oldUrlESet));
    }

    public boolean isSetUrl() {
        return (ALL_FLAGS & URL_ESETFLAG) != 0;
    }

    /**
     * A proxy item handle is swapped in the field for what eResolveProxy returns, with a RESOLVE
     * notification only when that object differs from the proxy.
     */
    public IItemHandle getItem() {
        if (item != null && ((EObject) item).eIsProxy()) {
            InternalEObject oldItem = (InternalEObject) item;
            item = (IItemHandle) eResolveProxy(oldItem);
            if (item != oldItem) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, 2 + EOFFSET_CORRECTION, oldItem, item));
            }
        }
        return item;
    }

    /**
     * Returns the stored handle without resolving it; eGet uses it when resolve is false.
     */
    public IItemHandle basicGetItem() {
        return item;
    }

    public void setItem(IItemHandle newItem) {
        IItemHandle oldItem = item;
        item = newItem;
        boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
        ALL_FLAGS |= ITEM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldItem, item, !oldItemESet));
    }

    /**
     * The reference has no default constant, so it is reset straight to null and bit 2 is cleared.
     */
    public void unsetItem() {
        IItemHandle oldItem = item;
        boolean oldItemESet = (ALL_FLAGS & ITEM_ESETFLAG) != 0;
        item = null;
        ALL_FLAGS &= ~ITEM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldItem, null, oldItemESet));
    }

    public boolean isSetItem() {
        return (ALL_FLAGS & ITEM_ESETFLAG) != 0;
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Subtracting EOFFSET_CORRECTION maps the package's IDs onto 1 and 2, e.g. if the package
        // numbers url as 4 the correction is 3 and a request for 5 lands in case 2, the item; this
        // needs url and item to have consecutive IDs.
        switch (featureID - EOFFSET_CORRECTION) {
        case 1:
            return getUrl();
        case 2:
            // The resolve argument decides whether a proxy item handle is resolved or returned as
            // stored.
            if (resolve)
                return getItem();
            return basicGetItem();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 1:
            // A value that is not a String throws at the cast; null is accepted and marks url as
            // set.
            setUrl((String) newValue);
            return;
        case 2:
            setItem((IItemHandle) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 1:
            unsetUrl();
            return;
        case 2:
            unsetItem();
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
        case 1:
            return isSetUrl();
        case 2:
            return isSetItem();
        }
        return super.eIsSet(featureID);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        // Base IDs from ProjectInfo map back to the same number; any other ID gives -1 rather than
        // a superclass lookup.
        if (baseClass == ProjectInfo.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
            case 1:
                return 1 + EOFFSET_CORRECTION;
            case 2:
                return 2 + EOFFSET_CORRECTION;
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
        // Only url is printed, as its value when bit 1 is on and "<unset>" otherwise, so a url set
        // to null prints "null"; the item reference is never printed.
        result.append(" (url: ");
        if ((ALL_FLAGS & URL_ESETFLAG) != 0)
            result.append(url);
        else
            result.append("<unset>");
        result.append(')');
        return result.toString();
    }

} //ProjectInfoImpl
