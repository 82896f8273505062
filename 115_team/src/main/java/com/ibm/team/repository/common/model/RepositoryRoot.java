package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IRepositoryRoot;

/**
 * A representation of the model object '<em><b>RepositoryRoot</b></em>'.
 * @generated
 */
public interface RepositoryRoot extends Auditable, RepositoryRootHandle, IRepositoryRoot {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getRepositoryRoot().getName(), RepositoryPackage.eNS_URI);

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
	 * Returns the value of the '<em><b>ResetRequired</b></em>' attribute.
	 * @generated
	 */
	boolean isResetRequired();

	/**
	 * Sets the value of the '{@link #isResetRequired() <em>ResetRequired</em>}' attribute.
	 * @generated
	 */
	void setResetRequired(boolean value);

	/**
	 * @generated
	 */
	void unsetResetRequired();

	/**
	 * @generated
	 */
	boolean isSetResetRequired();

	/**
	 * Returns the value of the '<em><b>LicenseState</b></em>' attribute.
	 * @generated
	 */
	String getLicenseState();

	/**
	 * Sets the value of the '{@link #getLicenseState() <em>LicenseState</em>}' attribute.
	 * @generated
	 */
	void setLicenseState(String value);

	/**
	 * @generated
	 */
	void unsetLicenseState();

	/**
	 * @generated
	 */
	boolean isSetLicenseState();

	/**
	 * Returns the value of the '<em><b>Mode</b></em>' attribute.
	 * @generated
	 */
	String getMode();

	/**
	 * Sets the value of the '{@link #getMode() <em>Mode</em>}' attribute.
	 * @generated
	 */
	void setMode(String value);

	/**
	 * @generated
	 */
	void unsetMode();

	/**
	 * @generated
	 */
	boolean isSetMode();
} // RepositoryRoot
