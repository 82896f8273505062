package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>LicenseKeyHandle</b></em>'.
 * @generated
 */
public interface LicenseKeyHandle extends SimpleItemHandle {
} // LicenseKeyHandle
