package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.LicenseTypeDTO;

/**
 * A representation of the model object '<em><b>LicenseUploadResultDTO</b></em>'.
 * @generated
 */
public interface LicenseUploadResultDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>FileName</b></em>' attribute.
	 * @generated
	 */
	String getFileName();

	/**
	 * Sets the value of the '{@link #getFileName() <em>FileName</em>}' attribute.
	 * @generated
	 */
	void setFileName(String value);

	/**
	 * @generated
	 */
	void unsetFileName();

	/**
	 * @generated
	 */
	boolean isSetFileName();

	/**
	 * Returns the value of the '<em><b>KeyType</b></em>' attribute.
	 * @generated
	 */
	String getKeyType();

	/**
	 * Sets the value of the '{@link #getKeyType() <em>KeyType</em>}' attribute.
	 * @generated
	 */
	void setKeyType(String value);

	/**
	 * @generated
	 */
	void unsetKeyType();

	/**
	 * @generated
	 */
	boolean isSetKeyType();

	/**
	 * Returns the value of the '<em><b>Policy</b></em>' reference.
	 * @generated
	 */
	LicenseTypeDTO getPolicy();

	/**
	 * Sets the value of the '{@link #getPolicy() <em>Policy</em>}' reference.
	 * @generated
	 */
	void setPolicy(LicenseTypeDTO value);

	/**
	 * @generated
	 */
	void unsetPolicy();

	/**
	 * @generated
	 */
	boolean isSetPolicy();

	/**
	 * Returns the value of the '<em><b>Agreement</b></em>' attribute.
	 * @generated
	 */
	String getAgreement();

	/**
	 * Sets the value of the '{@link #getAgreement() <em>Agreement</em>}' attribute.
	 * @generated
	 */
	void setAgreement(String value);

	/**
	 * @generated
	 */
	void unsetAgreement();

	/**
	 * @generated
	 */
	boolean isSetAgreement();
} // LicenseUploadResultDTO
