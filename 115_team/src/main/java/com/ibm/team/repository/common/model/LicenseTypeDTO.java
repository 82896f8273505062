package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>LicenseTypeDTO</b></em>'.
 * @generated
 */
public interface LicenseTypeDTO extends Helper {
} // LicenseTypeDTO
