package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ServerStatusDTO</b></em>'.
 * @generated
 */
public interface ServerStatusDTO extends EObject {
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
	 * Returns the value of the '<em><b>ServicesInitSuccess</b></em>' attribute.
	 * @generated
	 */
	int getServicesInitSuccess();

	/**
	 * Sets the value of the '{@link #getServicesInitSuccess() <em>ServicesInitSuccess</em>}' attribute.
	 * @generated
	 */
	void setServicesInitSuccess(int value);

	/**
	 * @generated
	 */
	void unsetServicesInitSuccess();

	/**
	 * @generated
	 */
	boolean isSetServicesInitSuccess();

	/**
	 * Returns the value of the '<em><b>RepoInitSuccess</b></em>' attribute.
	 * @generated
	 */
	boolean isRepoInitSuccess();

	/**
	 * Sets the value of the '{@link #isRepoInitSuccess() <em>RepoInitSuccess</em>}' attribute.
	 * @generated
	 */
	void setRepoInitSuccess(boolean value);

	/**
	 * @generated
	 */
	void unsetRepoInitSuccess();

	/**
	 * @generated
	 */
	boolean isSetRepoInitSuccess();
} // ServerStatusDTO
