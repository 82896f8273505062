package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>PackageDescription</b></em>'.
 * @generated
 */
public interface PackageDescription extends Helper {
	/**
	 * Returns the value of the '<em><b>NsURI</b></em>' attribute.
	 * @generated
	 */
	String getNsURI();

	/**
	 * Sets the value of the '{@link #getNsURI() <em>NsURI</em>}' attribute.
	 * @generated
	 */
	void setNsURI(String value);

	/**
	 * @generated
	 */
	void unsetNsURI();

	/**
	 * @generated
	 */
	boolean isSetNsURI();

	/**
	 * Returns the value of the '<em><b>JavaURI</b></em>' attribute.
	 * @generated
	 */
	String getJavaURI();

	/**
	 * Sets the value of the '{@link #getJavaURI() <em>JavaURI</em>}' attribute.
	 * @generated
	 */
	void setJavaURI(String value);

	/**
	 * @generated
	 */
	void unsetJavaURI();

	/**
	 * @generated
	 */
	boolean isSetJavaURI();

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
} // PackageDescription
