package com.ibm.rdm.base;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * <!-- begin-user-doc --> A representation of the model object '<em><b>Document Root</b></em>'. <!--
 * end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getMixed <em>Mixed</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getXMLNSPrefixMap <em>XMLNS Prefix Map</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getXSISchemaLocation <em>XSI Schema
 * Location</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getAnnotation <em>Annotation</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getArtifactRoot <em>Artifact Root</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getDescription <em>Description</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getElement <em>Element</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getLink <em>Link</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getStringAnnotation <em>String Annotation</em>}</li>
 * <li>{@link com.ibm.rdm.base.DocumentRoot#getTitledElement <em>Titled Element</em>}</li>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot()
 * @generated
 */
public interface DocumentRoot extends EObject {
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list. The list contents are of
	 * type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Mixed</em>' attribute list.
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_Mixed()
	 * @model unique="false" dataType="org.eclipse.emf.ecore.EFeatureMapEntry" many="true"
	 * @generated
	 */
	FeatureMap getMixed();

	/**
	 * Returns the value of the '<em><b>XMLNS Prefix Map</b></em>' map. The key is of type
	 * {@link java.lang.String}, and the value is of type {@link java.lang.String}, <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>XMLNS Prefix Map</em>' map.
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_XMLNSPrefixMap()
	 * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>"
	 *        transient="true" changeable="false" derived="true"
	 * @generated
	 */
	EMap<String, String> getXMLNSPrefixMap();

	/**
	 * Returns the value of the '<em><b>XSI Schema Location</b></em>' map. The key is of type
	 * {@link java.lang.String}, and the value is of type {@link java.lang.String}, <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>XSI Schema Location</em>' map.
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_XSISchemaLocation()
	 * @model mapType="org.eclipse.emf.ecore.EStringToStringMapEntry<org.eclipse.emf.ecore.EString, org.eclipse.emf.ecore.EString>"
	 *        transient="true" changeable="false" derived="true"
	 * @generated
	 */
	EMap<String, String> getXSISchemaLocation();

	/**
	 * Returns the value of the '<em><b>Annotation</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Annotation</em>' containment reference.
	 * @see #setAnnotation(Annotation)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_Annotation()
	 * @model containment="true"
	 * @generated
	 */
	Annotation getAnnotation();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getAnnotation
	 * <em>Annotation</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Annotation</em>' containment reference.
	 * @see #getAnnotation()
	 * @generated
	 */
	void setAnnotation(Annotation value);

	/**
	 * Returns the value of the '<em><b>Artifact Root</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Artifact Root</em>' containment reference.
	 * @see #setArtifactRoot(ArtifactRoot)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_ArtifactRoot()
	 * @model containment="true"
	 * @generated
	 */
	ArtifactRoot getArtifactRoot();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getArtifactRoot
	 * <em>Artifact Root</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Artifact Root</em>' containment reference.
	 * @see #getArtifactRoot()
	 * @generated
	 */
	void setArtifactRoot(ArtifactRoot value);

	/**
	 * Returns the value of the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Description</em>' containment reference.
	 * @see #setDescription(Body)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_Description()
	 * @model containment="true"
	 * @generated
	 */
	Body getDescription();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getDescription
	 * <em>Description</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 * @generated
	 */
	void setDescription(Body value);

	/**
	 * Returns the value of the '<em><b>Element</b></em>' containment reference. <!-- begin-user-doc
	 * --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Element</em>' containment reference.
	 * @see #setElement(Element)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_Element()
	 * @model containment="true"
	 * @generated
	 */
	Element getElement();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getElement
	 * <em>Element</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Element</em>' containment reference.
	 * @see #getElement()
	 * @generated
	 */
	void setElement(Element value);

	/**
	 * Returns the value of the '<em><b>Link</b></em>' containment reference. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Link</em>' containment reference.
	 * @see #setLink(Link)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_Link()
	 * @model containment="true"
	 * @generated
	 */
	Link getLink();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getLink <em>Link</em>}'
	 * containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Link</em>' containment reference.
	 * @see #getLink()
	 * @generated
	 */
	void setLink(Link value);

	/**
	 * Returns the value of the '<em><b>String Annotation</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>String Annotation</em>' containment reference.
	 * @see #setStringAnnotation(StringAnnotation)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_StringAnnotation()
	 * @model containment="true"
	 * @generated
	 */
	StringAnnotation getStringAnnotation();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getStringAnnotation
	 * <em>String Annotation</em>}' containment reference. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>String Annotation</em>' containment reference.
	 * @see #getStringAnnotation()
	 * @generated
	 */
	void setStringAnnotation(StringAnnotation value);

	/**
	 * Returns the value of the '<em><b>Titled Element</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Titled Element</em>' containment reference.
	 * @see #setTitledElement(TitledElement)
	 * @see com.ibm.rdm.base.BasePackage#getDocumentRoot_TitledElement()
	 * @model containment="true"
	 * @generated
	 */
	TitledElement getTitledElement();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.DocumentRoot#getTitledElement
	 * <em>Titled Element</em>}' containment reference. <!-- begin-user-doc --> <!-- end-user-doc
	 * -->
	 * 
	 * @param value
	 *            the new value of the '<em>Titled Element</em>' containment reference.
	 * @see #getTitledElement()
	 * @generated
	 */
	void setTitledElement(TitledElement value);

} // DocumentRoot
