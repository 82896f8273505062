package com.ibm.rdm.base;

import com.ibm.rdm.dublincore.elements.SimpleLiteral;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Titled Element</b></em>'. <!--
 * end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.TitledElement#getSynopsis <em>Synopsis</em>}</li>
 * <li>{@link com.ibm.rdm.base.TitledElement#getIdentifier <em>Identifier</em>}</li>
 * <li>{@link com.ibm.rdm.base.TitledElement#getTitle <em>Title</em>}</li>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getTitledElement()
 * @model abstract="true"
 * @generated
 */
public interface TitledElement extends Element {
	/**
	 * Returns the value of the '<em><b>Synopsis</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Synopsis</em>' containment reference.
	 * @see #setSynopsis(SimpleLiteral)
	 * @see com.ibm.rdm.base.BasePackage#getTitledElement_Synopsis()
	 * @model containment="true"
	 * @generated
	 */
	SimpleLiteral getSynopsis();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.TitledElement#getSynopsis <em>Synopsis</em>}'
	 * containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Synopsis</em>' containment reference.
	 * @see #getSynopsis()
	 * @generated
	 */
	void setSynopsis(SimpleLiteral value);

	/**
	 * Returns the value of the '<em><b>Identifier</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Identifier</em>' containment reference.
	 * @see #setIdentifier(SimpleLiteral)
	 * @see com.ibm.rdm.base.BasePackage#getTitledElement_Identifier()
	 * @model containment="true"
	 * @generated
	 */
	SimpleLiteral getIdentifier();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.TitledElement#getIdentifier
	 * <em>Identifier</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Identifier</em>' containment reference.
	 * @see #getIdentifier()
	 * @generated
	 */
	void setIdentifier(SimpleLiteral value);

	/**
	 * Returns the value of the '<em><b>Title</b></em>' containment reference. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Title</em>' containment reference.
	 * @see #setTitle(SimpleLiteral)
	 * @see com.ibm.rdm.base.BasePackage#getTitledElement_Title()
	 * @model containment="true"
	 * @generated
	 */
	SimpleLiteral getTitle();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.TitledElement#getTitle <em>Title</em>}'
	 * containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Title</em>' containment reference.
	 * @see #getTitle()
	 * @generated
	 */
	void setTitle(SimpleLiteral value);

} // TitledElement
