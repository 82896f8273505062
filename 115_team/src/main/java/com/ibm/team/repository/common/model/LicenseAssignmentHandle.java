package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>LicenseAssignmentHandle</b></em>'.
 * @generated
 */
public interface LicenseAssignmentHandle extends SimpleItemHandle {
} // LicenseAssignmentHandle
