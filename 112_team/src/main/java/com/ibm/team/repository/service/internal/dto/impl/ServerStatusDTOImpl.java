/*
 * Holds a server status record as an EMF object with four attributes: version and buildId strings,
 * an int servicesInitSuccess and a boolean repoInitSuccess. Each attribute keeps track of whether
 * it has been explicitly set. One int field, ALL_FLAGS, holds one set bit per attribute and also
 * stores the boolean's value, so there is no separate boolean field. Typed setters and unsetters
 * change a value and its bit, then send a SET or UNSET notification when adapters are listening.
 * The reflective eGet, eSet, eUnset and eIsSet methods map DtoPackage feature IDs to these typed
 * methods and pass any other ID to the superclass.
 */
package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

public class ServerStatusDTOImpl extends EObjectImpl implements ServerStatusDTO {


    /**
     * Bit layout: bit 0 is version set, bit 1 is buildId set, bit 2 is servicesInitSuccess set,
     * bit 3 is the repoInitSuccess value and bit 4 is repoInitSuccess set. It starts at 0, so
     * every attribute begins unset and the boolean begins false.
     */
    protected int ALL_FLAGS          = 0;
    protected ServerStatusDTOImpl() {}
    /**
     * Returns the metaclass from DtoPackage that describes this object's features; reflective
     * access relies on it.
     */
    protected EClass eStaticClass() {
        return DtoPackage.Literals.SERVER_STATUS_DTO;
    }

    protected static final String VERSION_EDEFAULT = null;
    protected String version = VERSION_EDEFAULT;
    protected static final int VERSION_ESETFLAG      = 1 << 0; 

    public String getVersion() {
        return version;
    }

    /**
     * The last notification argument is !oldVersionESet, so listeners learn whether this call
     * changed the attribute from unset to set. On a fresh object it is true; on a second call it
     * is false.
     */
    public void setVersion(String newVersion)   {
        String oldVersion = version;
        version = newVersion;
        // This must be read before the next line sets the bit. In the other order it would always
        // be true, and every notification would report no change in set state.
        boolean oldVersionESet     = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
        ALL_FLAGS     |= VERSION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVER_STATUS_DTO__VERSION,
                                          oldVersion,
                                          version, 
                                          !oldVersionESet));
    }

    /**
     * Puts back the null default and clears the bit. The notification reports a set-state change
     * only if the attribute was set before, so unsetting twice reports no change the second time.
     * This is unlike setVersion(null), which leaves isSetVersion true.
     */
    public void unsetVersion() { 
        String oldVersion = version;
        boolean oldVersionESet     = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
        version = VERSION_EDEFAULT;
        ALL_FLAGS  &= ~VERSION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVER_STATUS_DTO__VERSION,
                                          oldVersion, 
                                          VERSION_EDEFAULT, 
                                          oldVersionESet));
    }

    /**
     * Reads only the bit, so a version explicitly set to null still counts as set.
     */
    public boolean isSetVersion() { 
        return (ALL_FLAGS & VERSION_ESETFLAG) != 0;
    }

    protected static final String BUILD_ID_EDEFAULT = null;
    protected String buildId = BUILD_ID_EDEFAULT;
    protected static final int BUILD_ID_ESETFLAG      = 1 << 1; 

    public String getBuildId() {
        return buildId;
    }

    /**
     * Follows the same pattern as setVersion, using bit 1.
     */
    public void setBuildId(String newBuildId)   {
        String oldBuildId = buildId;
        buildId = newBuildId;
        boolean oldBuildIdESet     = (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
        ALL_FLAGS     |= BUILD_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVER_STATUS_DTO__BUILD_ID,
                                          oldBuildId,
                                          buildId, 
                                          !oldBuildIdESet));
    }

    /**
     * Follows the same pattern as unsetVersion: buildId goes back to null and bit 1 is cleared.
     */
    public void unsetBuildId() { 
        String oldBuildId = buildId;
        boolean oldBuildIdESet     = (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
        buildId = BUILD_ID_EDEFAULT;
        ALL_FLAGS  &= ~BUILD_ID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVER_STATUS_DTO__BUILD_ID,
                                          oldBuildId, 
                                          BUILD_ID_EDEFAULT, 
                                          oldBuildIdESet));
    }

    public boolean isSetBuildId() { 
        return (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
    }

    /**
     * getServicesInitSuccess returns 0 both when the value was never set and when it was set to 0.
     * Only isSetServicesInitSuccess tells the two apart.
     */
    protected static final int SERVICES_INIT_SUCCESS_EDEFAULT = 0;
    protected int servicesInitSuccess = SERVICES_INIT_SUCCESS_EDEFAULT;
    protected static final int SERVICES_INIT_SUCCESS_ESETFLAG      = 1 << 2; 

    public int getServicesInitSuccess() {
        return servicesInitSuccess;
    }

    public void setServicesInitSuccess(int newServicesInitSuccess)   {
        int oldServicesInitSuccess = servicesInitSuccess;
        servicesInitSuccess = newServicesInitSuccess;
        boolean oldServicesInitSuccessESet     = (ALL_FLAGS & SERVICES_INIT_SUCCESS_ESETFLAG) != 0;
        ALL_FLAGS     |= SERVICES_INIT_SUCCESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS,
                                          oldServicesInitSuccess,
                                          servicesInitSuccess, 
                                          !oldServicesInitSuccessESet));
    }

    /**
     * Resets the value to 0 and clears bit 2. The old value and old set state are captured first
     * so the UNSET notification can report them.
     */
    public void unsetServicesInitSuccess() { 
        int oldServicesInitSuccess = servicesInitSuccess;
        boolean oldServicesInitSuccessESet     = (ALL_FLAGS & SERVICES_INIT_SUCCESS_ESETFLAG) != 0;
        servicesInitSuccess = SERVICES_INIT_SUCCESS_EDEFAULT;
        ALL_FLAGS  &= ~SERVICES_INIT_SUCCESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS,
                                          oldServicesInitSuccess, 
                                          SERVICES_INIT_SUCCESS_EDEFAULT, 
                                          oldServicesInitSuccessESet));
    }

    public boolean isSetServicesInitSuccess() { 
        return (ALL_FLAGS & SERVICES_INIT_SUCCESS_ESETFLAG) != 0;
    }

    protected static final boolean REPO_INIT_SUCCESS_EDEFAULT = false;
    /**
     * The boolean value is kept in bit 3 of ALL_FLAGS rather than in a field. Bit 4 records
     * separately whether it was set, so an explicit false is distinct from the unset default
     * false.
     */
    protected static final int REPO_INIT_SUCCESS_EFLAG = 1 << 3;
    protected static final int REPO_INIT_SUCCESS_ESETFLAG      = 1 << 4; 

    public boolean isRepoInitSuccess() {
        return (ALL_FLAGS & REPO_INIT_SUCCESS_EFLAG) != 0;
    }

    /**
     * Example: with ALL_FLAGS at 0, setRepoInitSuccess(true) sets bits 3 and 4, making ALL_FLAGS
     * 24. The notification then reports old false, new true and a set-state change.
     */
    public void setRepoInitSuccess(boolean newRepoInitSuccess)   {
        // The old value has to be read from bit 3 before the next line overwrites that bit.
        boolean oldRepoInitSuccess = (ALL_FLAGS & REPO_INIT_SUCCESS_EFLAG) != 0;
        if (newRepoInitSuccess) ALL_FLAGS |= REPO_INIT_SUCCESS_EFLAG; else ALL_FLAGS &= ~REPO_INIT_SUCCESS_EFLAG;
        boolean oldRepoInitSuccessESet     = (ALL_FLAGS & REPO_INIT_SUCCESS_ESETFLAG) != 0;
        ALL_FLAGS     |= REPO_INIT_SUCCESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.SET, 
                                          DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS,
                                          oldRepoInitSuccess,
                                          newRepoInitSuccess, 
                                          !oldRepoInitSuccessESet));
    }

    /**
     * Clears both the value bit and the set bit, so isRepoInitSuccess returns the false default
     * afterwards.
     */
    public void unsetRepoInitSuccess() { 
        boolean oldRepoInitSuccess = (ALL_FLAGS & REPO_INIT_SUCCESS_EFLAG) != 0;
        boolean oldRepoInitSuccessESet     = (ALL_FLAGS & REPO_INIT_SUCCESS_ESETFLAG) != 0;
        ALL_FLAGS  &= ~REPO_INIT_SUCCESS_EFLAG;
        ALL_FLAGS  &= ~REPO_INIT_SUCCESS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this,
                                          Notification.UNSET, 
                                          DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS,
                                          oldRepoInitSuccess, 
                                          REPO_INIT_SUCCESS_EDEFAULT, 
                                          oldRepoInitSuccessESet));
    }

    public boolean isSetRepoInitSuccess() { 
        return (ALL_FLAGS & REPO_INIT_SUCCESS_ESETFLAG) != 0;
    }

    /**
     * The int and boolean values are boxed because the return type is Object. The resolve and
     * coreType arguments do not affect these attributes.
     */
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
            case DtoPackage.SERVER_STATUS_DTO__VERSION:
                return getVersion();
            case DtoPackage.SERVER_STATUS_DTO__BUILD_ID:
                return getBuildId();
            case DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS:
                return new Integer(getServicesInitSuccess());
            case DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS:
                return isRepoInitSuccess() ? Boolean.TRUE : Boolean.FALSE;
        }
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * The casts throw ClassCastException for a value of the wrong type. A null value for the int
     * or boolean feature throws NullPointerException when unboxed.
     */
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
            case DtoPackage.SERVER_STATUS_DTO__VERSION:
                setVersion((String)newValue);
                return;
            case DtoPackage.SERVER_STATUS_DTO__BUILD_ID:
                setBuildId((String)newValue);
                return;
            case DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS:
                setServicesInitSuccess(((Integer)newValue).intValue());
                return;
            case DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS:
                setRepoInitSuccess(((Boolean)newValue).booleanValue());
                return;
        }
        super.eSet(featureID, newValue);
    }

    /**
     * Unsetting through this path sends the same UNSET notifications as the typed unset methods.
     */
    public void eUnset(int featureID) {
        switch (featureID) {
            case DtoPackage.SERVER_STATUS_DTO__VERSION:
                unsetVersion();
                return;
            case DtoPackage.SERVER_STATUS_DTO__BUILD_ID:
                unsetBuildId();
                return;
            case DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS:
                unsetServicesInitSuccess();
                return;
            case DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS:
                unsetRepoInitSuccess();
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * Reports the set bits rather than comparing values with their defaults, so a feature
     * explicitly set to its default still counts as set.
     */
    public boolean eIsSet(int featureID) {
        switch (featureID) {
            case DtoPackage.SERVER_STATUS_DTO__VERSION:
                return isSetVersion();
            case DtoPackage.SERVER_STATUS_DTO__BUILD_ID:
                return isSetBuildId();
            case DtoPackage.SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS:
                return isSetServicesInitSuccess();
            case DtoPackage.SERVER_STATUS_DTO__REPO_INIT_SUCCESS:
                return isSetRepoInitSuccess();
        }
        return super.eIsSet(featureID);
    }

    /**
     * A proxy shows only the superclass text. Otherwise each attribute is appended after the
     * superclass text, or "<unset>" if its set bit is clear. Example: with only version set to
     * "1.0", the result ends "(version: 1.0, buildId: <unset>, servicesInitSuccess: <unset>,
     * repoInitSuccess: <unset>)".
     */
    public String toString() {
        if (eIsProxy()) return super.toString();
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (version: ");
        if ((ALL_FLAGS & VERSION_ESETFLAG)!= 0) result.append(version); else result.append("<unset>");
        result.append(", buildId: ");
        if ((ALL_FLAGS & BUILD_ID_ESETFLAG)!= 0) result.append(buildId); else result.append("<unset>");
        result.append(", servicesInitSuccess: ");
        if ((ALL_FLAGS & SERVICES_INIT_SUCCESS_ESETFLAG)!= 0) result.append(servicesInitSuccess); else result.append("<unset>");
        result.append(", repoInitSuccess: ");
        // The boolean is printed from bit 3, since no field holds it.
        if ((ALL_FLAGS & REPO_INIT_SUCCESS_ESETFLAG)!= 0) result.append((ALL_FLAGS & REPO_INIT_SUCCESS_EFLAG) != 0); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }

}
