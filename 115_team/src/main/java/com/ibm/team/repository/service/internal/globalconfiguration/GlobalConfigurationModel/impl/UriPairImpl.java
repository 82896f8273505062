/*
 * Holds one URI pair item: a component URI, a configuration URI and a lazily built list of child
 * pair handles, each tracked for set/unset state. The typed setters and the reflective
 * eGet/eSet/eUnset/eIsSet share the same fields. Before dispatching, the reflective methods
 * translate runtime feature IDs to the local IDs 17 to 19 by subtracting EOFFSET_CORRECTION, and
 * they pass any other ID to SimpleItemImpl. Each change fires an EMF notification when listeners
 * require one.
 */
package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemImpl;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPair;
import com.ibm.team.repository.service.globalconfiguration.model.IUriPairHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPair;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPairHandle;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class UriPairImpl extends SimpleItemImpl implements UriPair {

    /**
     * Bit set of set-state flags. Bit 11 records componentURI and bit 12 records configurationURI,
     * so a URI explicitly set to null still counts as set.
     */
    protected int ALL_FLAGS = 0;
    protected static final String COMPONENT_URI_EDEFAULT = null;
    protected String componentURI = COMPONENT_URI_EDEFAULT;
    protected static final int COMPONENT_URI_ESETFLAG = 1 << 11;
    protected static final String CONFIGURATION_URI_EDEFAULT = null;
    protected String configurationURI = CONFIGURATION_URI_EDEFAULT;
    protected static final int CONFIGURATION_URI_ESETFLAG = 1 << 12;
    /**
     * Created on the first getChildren call; until then it stays null, which unsetChildren and
     * isSetChildren treat as unset.
     */
    protected EList children;

    protected UriPairImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return GlobalConfigurationModelPackage.Literals.URI_PAIR;
    }

    public String getComponentURI() {
        return componentURI;
    }

    public void setComponentURI(String newComponentURI) {
        String oldComponentURI = componentURI;
        componentURI = newComponentURI;
        // The old flag is read before it is forced on so that the notification can report a set
        // change. On a fresh object the first set finds the old value null and the flag clear, so
        // it sends isSetChange true; a second set sends false.
        boolean oldComponentURIESet = (ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0;
        ALL_FLAGS |= COMPONENT_URI_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldComponentURI, componentURI, !oldComponentURIESet));
    }

    public void unsetComponentURI() {
        String oldComponentURI = componentURI;
        // Unset restores the null default, clears bit 11 and reports a set change only if the
        // value had been set.
        boolean oldComponentURIESet = (ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0;
        componentURI = COMPONENT_URI_EDEFAULT;
        ALL_FLAGS &= ~COMPONENT_URI_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldComponentURI, COMPONENT_URI_EDEFAULT, oldComponentURIESet));
    }

    public boolean isSetComponentURI() {
        if ((ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0)
            return true;
        return false;
    }

    public String getConfigurationURI() {
        return configurationURI;
    }

    public void setConfigurationURI(String newConfigurationURI) {
        String oldConfigurationURI = configurationURI;
        configurationURI = newConfigurationURI;
        boolean oldConfigurationURIESet = (ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0;
        ALL_FLAGS |= CONFIGURATION_URI_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldConfigurationURI, configurationURI, !oldConfigurationURIESet));
    }

    public void unsetConfigurationURI() {
        String oldConfigurationURI = configurationURI;
        boolean oldConfigurationURIESet = (ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0;
        configurationURI = CONFIGURATION_URI_EDEFAULT;
        ALL_FLAGS &= ~CONFIGURATION_URI_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldConfigurationURI, CONFIGURATION_URI_EDEFAULT, oldConfigurationURIESet));
    }

    public boolean isSetConfigurationURI() {
        if ((ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0)
            return true;
        return false;
    }

    public List getChildren() {
        if (children == null) {
            // An unsettable, proxy-resolving list restricted to IUriPairHandle elements. It is
            // bound to feature 19 plus the correction, so its notifications carry this object's
            // runtime feature ID.
            children = (EList) new EObjectResolvingEList.Unsettable(IUriPairHandle.class, this, 19 + EOFFSET_CORRECTION);
        }
        return children;
    }

    public void unsetChildren() {
        // Nothing to do if the list was never created, since it already counts as unset.
        if (children != null) ((InternalEList.Unsettable) children).unset();
    }

    public boolean isSetChildren() {
        if (children != null && ((InternalEList.Unsettable) children).isSet()) return true;
        return false;
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Example: if componentURI has runtime ID 20, the correction is 3, so ID 22 maps to case
        // 19, children. Any ID that does not land on 17 to 19 after the subtraction falls through
        // to the superclass.
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                return getComponentURI();
            case 18:
                return getConfigurationURI();
            case 19:
                return getChildren();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                setComponentURI((String) newValue);
                return;
            case 18:
                setConfigurationURI((String) newValue);
                return;
            case 19:
                {
                    // Replaces the list's contents rather than the list object, so the element
                    // type check and notifications stay in place; newValue must be a Collection.
                    getChildren().clear();
                    getChildren().addAll((Collection) newValue);
                    return;
                }
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                unsetComponentURI();
                return;
            case 18:
                unsetConfigurationURI();
                return;
            case 19:
                unsetChildren();
                return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case 17:
                return isSetComponentURI();
            case 18:
                return isSetConfigurationURI();
            case 19:
                return isSetChildren();
        }
        return super.eIsSet(featureID);
    }

    /**
     * Maps a feature ID seen from a supertype to this class. The handle and facade types declare
     * no features of their own, so they answer -1. UriPair's IDs map to themselves, and any other
     * class goes to the superclass.
     */
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == IUriPairHandle.class) {
            return -1;
        }
        if (baseClass == UriPairHandle.class) {
            return -1;
        }
        if (baseClass == IUriPair.class) {
            return -1;
        }
        if (baseClass == UriPair.class) {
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
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    public String toString() {
        // Proxies print only the superclass text. Otherwise each URI shows its value, or <unset>
        // when its flag is clear, so a URI set to null prints differently from an unset one.
        if (eIsProxy()) return super.toString();
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (componentURI: ");
        if ((ALL_FLAGS & COMPONENT_URI_ESETFLAG) != 0) result.append(componentURI); else result.append("<unset>");
        result.append(", configurationURI: ");
        if ((ALL_FLAGS & CONFIGURATION_URI_ESETFLAG) != 0) result.append(configurationURI); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }

    // Shift between the static feature IDs used above and the runtime feature IDs of this class
    private static final int EOFFSET_CORRECTION = GlobalConfigurationModelPackage.Literals.URI_PAIR.getFeatureID(GlobalConfigurationModelPackage.Literals.URI_PAIR__COMPONENT_URI) - 17;

}
