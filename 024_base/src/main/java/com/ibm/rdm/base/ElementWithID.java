package com.ibm.rdm.base;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Element With ID</b></em>'.
 * <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.ElementWithID#getId <em>Id</em>}</li>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getElementWithID()
 * @model abstract="true"
 * @generated
 */
public interface ElementWithID extends Element {
	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the value of the '<em>Id</em>' attribute.
	 * @see #setId(String)
	 * @see com.ibm.rdm.base.BasePackage#getElementWithID_Id()
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.ElementWithID#getId <em>Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Id</em>' attribute.
	 * @see #getId()
	 * @generated
	 */
	void setId(String value);

} // ElementWithID
