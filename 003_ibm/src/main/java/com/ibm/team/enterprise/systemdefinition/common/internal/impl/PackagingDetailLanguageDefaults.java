/*
 * Resets a packaging detail to default property values. execute calls one setter per property in a
 * fixed order, and each setter writes either an empty string or a constant from IPackagingElements
 * into the given detail. Each setter is public, so a caller can also reset a single property
 * without touching the rest.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetailDefaults;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;

/**
 * An object that provides property default implementations.
 */
public class PackagingDetailLanguageDefaults  implements IPackagingDetailDefaults {

    // Public --------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Applies the default value of every property to the given packaging detail.
     * 
     * @param element IPackagingDetail to update
     */
    @Override
    public void execute(IPackagingDetail element) {
        // All seventeen setters below run once each. None of them reads the detail first, so every
        // property is overwritten whatever it held before, and a null element fails at this first
        // call with a NullPointerException.
        setDescription(element);
        setName(element);
        setBinary(element);
        setDistlib(element);
        setDistname(element);
        setExtension(element);
        setFmidoverride(element);
        setFolder(element);
        setId(element);
        setLocation(element);
        setMcstype(element);
        setOriginalDistlib(element);
        setOriginalFmidoverride(element);
        setOriginalSyslib(element);
        setProcessor(element);
        setShipalias(element);
        setSyslib(element);
    }

    // Public methods

    public void setDescription(IPackagingDetail packagingDetail) {
        // Text properties without a shared constant (description, name, distname, extension,
        // folder and shipalias) are cleared to an empty string rather than left null.
        packagingDetail.setDescription("");
    }

    public void setName(IPackagingDetail packagingDetail) {
        packagingDetail.setName("");
    }

    public void setBinary(IPackagingDetail packagingDetail) {
        // Properties that have a shared default take it from IPackagingElements, so changing a
        // constant there changes the default applied here.
        packagingDetail.setBinary(IPackagingElements.EDEFAULT_PACKAGING_BINARY);
    }

    public void setDistlib(IPackagingDetail packagingDetail) {
        packagingDetail.setDistlib(IPackagingElements.EDEFAULT_PACKAGING_DISTLIB);
    }

    public void setDistname(IPackagingDetail packagingDetail) {
        packagingDetail.setDistname("");
    }

    public void setExtension(IPackagingDetail packagingDetail) {
        packagingDetail.setExtension("");
    }

    public void setFmidoverride(IPackagingDetail packagingDetail) {
        packagingDetail.setFmidoverride(IPackagingElements.EDEFAULT_PACKAGING_FMIDOVERRIDE);
    }

    public void setFolder(IPackagingDetail packagingDetail) {
        packagingDetail.setFolder("");
    }

    public void setId(IPackagingDetail packagingDetail) {
        packagingDetail.setId(IPackagingElements.EDEFAULT_PACKAGING_ID);
    }

    public void setLocation(IPackagingDetail packagingDetail) {
        packagingDetail.setLocation(IPackagingElements.EDEFAULT_PACKAGING_LOCATION);
    }

    public void setMcstype(IPackagingDetail packagingDetail) {
        packagingDetail.setMcstype(IPackagingElements.EDEFAULT_PACKAGING_MCSTYPE);
    }

    public void setOriginalDistlib(IPackagingDetail packagingDetail) {
        // The original distlib, fmidoverride and syslib values are reset along with the current
        // ones, each from its own constant.
        packagingDetail.setOriginalDistlib(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALDISTLIB);
    }

    public void setOriginalFmidoverride(IPackagingDetail packagingDetail) {
        packagingDetail.setOriginalFmidoverride(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALFMIDOVERRIDE);
    }

    public void setOriginalSyslib(IPackagingDetail packagingDetail) {
        packagingDetail.setOriginalSyslib(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALSYSLIB);
    }

    public void setProcessor(IPackagingDetail packagingDetail) {
        packagingDetail.setProcessor(IPackagingElements.EDEFAULT_PACKAGING_PROCESSOR);
    }

    public void setShipalias(IPackagingDetail packagingDetail) {
        packagingDetail.setShipalias("");
    }

    public void setSyslib(IPackagingDetail packagingDetail) {
        packagingDetail.setSyslib(IPackagingElements.EDEFAULT_PACKAGING_SYSLIB);
    }
}
