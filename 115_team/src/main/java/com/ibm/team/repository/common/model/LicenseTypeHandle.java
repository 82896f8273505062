package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>LicenseTypeHandle</b></em>'.
 * @generated
 */
public interface LicenseTypeHandle extends SimpleItemHandle {
} // LicenseTypeHandle
