package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>MultiLicenseUploadResultDTO</b></em>'.
 * @generated
 */
public interface MultiLicenseUploadResultDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Licenses</b></em>' reference.
	 * @generated
	 */
	List getLicenses();

	/**
	 * @generated
	 */
	void unsetLicenses();

	/**
	 * @generated
	 */
	boolean isSetLicenses();
} // MultiLicenseUploadResultDTO
