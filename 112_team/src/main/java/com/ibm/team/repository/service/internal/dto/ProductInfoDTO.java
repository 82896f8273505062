package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>ProductInfoDTO</b></em>'.
 * @generated
 */
public interface ProductInfoDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(String value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();

	/**
	 * Returns the value of the '<em><b>BuildId</b></em>' attribute.
	 * @generated
	 */
	String getBuildId();

	/**
	 * Sets the value of the '{@link #getBuildId() <em>BuildId</em>}' attribute.
	 * @generated
	 */
	void setBuildId(String value);

	/**
	 * @generated
	 */
	void unsetBuildId();

	/**
	 * @generated
	 */
	boolean isSetBuildId();

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>Version</b></em>' attribute.
	 * @generated
	 */
	String getVersion();

	/**
	 * Sets the value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 */
	void setVersion(String value);

	/**
	 * @generated
	 */
	void unsetVersion();

	/**
	 * @generated
	 */
	boolean isSetVersion();

	/**
	 * Returns the value of the '<em><b>Patches</b></em>' reference.
	 * @generated
	 */
	List getPatches();

	/**
	 * @generated
	 */
	void unsetPatches();

	/**
	 * @generated
	 */
	boolean isSetPatches();
} // ProductInfoDTO
