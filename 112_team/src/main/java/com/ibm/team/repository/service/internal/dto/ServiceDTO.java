package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ServiceDTO</b></em>'.
 * @generated
 */
public interface ServiceDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>InterfaceName</b></em>' attribute.
	 * @generated
	 */
	String getInterfaceName();

	/**
	 * Sets the value of the '{@link #getInterfaceName() <em>InterfaceName</em>}' attribute.
	 * @generated
	 */
	void setInterfaceName(String value);

	/**
	 * @generated
	 */
	void unsetInterfaceName();

	/**
	 * @generated
	 */
	boolean isSetInterfaceName();

	/**
	 * Returns the value of the '<em><b>Visibililty</b></em>' attribute.
	 * @generated
	 */
	ServiceVisibility getVisibililty();

	/**
	 * Sets the value of the '{@link #getVisibililty() <em>Visibililty</em>}' attribute.
	 * @generated
	 */
	void setVisibililty(ServiceVisibility value);

	/**
	 * @generated
	 */
	void unsetVisibililty();

	/**
	 * @generated
	 */
	boolean isSetVisibililty();

	/**
	 * Returns the value of the '<em><b>ImplementationClassName</b></em>' attribute.
	 * @generated
	 */
	String getImplementationClassName();

	/**
	 * Sets the value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 */
	void setImplementationClassName(String value);

	/**
	 * @generated
	 */
	void unsetImplementationClassName();

	/**
	 * @generated
	 */
	boolean isSetImplementationClassName();

	/**
	 * Returns the value of the '<em><b>AliasName</b></em>' attribute.
	 * @generated
	 */
	String getAliasName();

	/**
	 * Sets the value of the '{@link #getAliasName() <em>AliasName</em>}' attribute.
	 * @generated
	 */
	void setAliasName(String value);

	/**
	 * @generated
	 */
	void unsetAliasName();

	/**
	 * @generated
	 */
	boolean isSetAliasName();
} // ServiceDTO
