package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>UsedLicenseInfoDTO</b></em>'.
 * @generated
 */
public interface UsedLicenseInfoDTO extends Helper {
} // UsedLicenseInfoDTO
