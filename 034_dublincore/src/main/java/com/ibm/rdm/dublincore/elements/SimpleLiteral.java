package com.ibm.rdm.dublincore.elements;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Simple Literal</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.dublincore.elements.SimpleLiteral#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.elements.SimpleLiteral#getLang <em>Lang</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.dublincore.elements.DCElementsPackage#getSimpleLiteral()
 * @generated
 */
public interface SimpleLiteral extends EObject {
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Mixed</em>' attribute list.
	 * @see com.ibm.rdm.dublincore.elements.DCElementsPackage#getSimpleLiteral_Mixed()
	 * @generated
	 */
	FeatureMap getMixed();

	/**
	 * Returns the value of the '<em><b>Lang</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Lang</em>' attribute.
	 * @see #setLang(String)
	 * @see com.ibm.rdm.dublincore.elements.DCElementsPackage#getSimpleLiteral_Lang()
	 * @generated
	 */
	String getLang();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.dublincore.elements.SimpleLiteral#getLang <em>Lang</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Lang</em>' attribute.
	 * @see #getLang()
	 * @generated
	 */
	void setLang(String value);

} // SimpleLiteral
