package com.ibm.team.repository.service.internal.dto;



/**
 * A representation of the model object '<em><b>PatchInfoDTO</b></em>'.
 * @generated
 */
public interface PatchInfoDTO extends ProductInfoDTO {
	/**
	 * Returns the value of the '<em><b>ParentVersion</b></em>' attribute.
	 * @generated
	 */
	String getParentVersion();

	/**
	 * Sets the value of the '{@link #getParentVersion() <em>ParentVersion</em>}' attribute.
	 * @generated
	 */
	void setParentVersion(String value);

	/**
	 * @generated
	 */
	void unsetParentVersion();

	/**
	 * @generated
	 */
	boolean isSetParentVersion();
} // PatchInfoDTO
