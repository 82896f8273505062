package com.ibm.rdm.dublincore.terms;

import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Document Root</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getMixed <em>Mixed</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getXSISchemaLocation <em>XSI Schema Location</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getDescription <em>Description</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getIdentifier <em>Identifier</em>}</li>
 *   <li>{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getTitle <em>Title</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot()
 * @generated
 */
public interface DocumentRoot extends EObject
{
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Mixed</em>' attribute list.
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_Mixed()
	 * @generated
	 */
	FeatureMap getMixed();

	/**
	 * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>XMLNS Prefix Map</em>' map.
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_XMLNSPrefixMap()
	 * @generated
	 */
	EMap<String, String> getXMLNSPrefixMap();

	/**
	 * Returns the value of the '<em><b>XSI Schema Location</b></em>' map.
	 * The key is of type {@link java.lang.String},
	 * and the value is of type {@link java.lang.String},
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>XSI Schema Location</em>' map.
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_XSISchemaLocation()
	 * @generated
	 */
	EMap<String, String> getXSISchemaLocation();

	/**
	 * Returns the value of the '<em><b>Description</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Description</em>' containment reference.
	 * @see #setDescription(SimpleLiteral)
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_Description()
	 * @generated
	 */
	SimpleLiteral getDescription();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getDescription <em>Description</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 * @generated
	 */
	void setDescription(SimpleLiteral value);

	/**
	 * Returns the value of the '<em><b>Title</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Title</em>' containment reference.
	 * @see #setTitle(SimpleLiteral)
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_Title()
	 * @generated
	 */
	SimpleLiteral getTitle();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getTitle <em>Title</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Title</em>' containment reference.
	 * @see #getTitle()
	 * @generated
	 */
	void setTitle(SimpleLiteral value);

	/**
	 * Returns the value of the '<em><b>Identifier</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Identifier</em>' containment reference.
	 * @see #setIdentifier(SimpleLiteral)
	 * @see com.ibm.rdm.dublincore.terms.DCTermsPackage#getDocumentRoot_Identifier()
	 * @generated
	 */
	SimpleLiteral getIdentifier();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.dublincore.terms.DocumentRoot#getIdentifier <em>Identifier</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Identifier</em>' containment reference.
	 * @see #getIdentifier()
	 * @generated
	 */
	void setIdentifier(SimpleLiteral value);

} // DocumentRoot
