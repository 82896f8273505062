package com.ibm.rdm.base;

import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> Element: An element is the base element of the clusters base,
 * dublincore and richtext. The content features are complex types of the cluster, which means you
 * may not find them in one of those packages. There is no useful complex type in those clusters,
 * containing multiple elements. So Element has features owned by base, richtext and dublincore.
 * The clusters itself don't benefit from Element. A representation of the model object
 * '<em><b>Element</b></em>'. <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * <li>{@link com.ibm.rdm.base.Element#getAnnotations <em>Annotations</em>}</li>
 * <li>{@link com.ibm.rdm.base.Element#getLinks <em>Links</em>}</li>
 * <li>{@link com.ibm.rdm.base.Element#getDescription <em>Description</em>}</li>
 * <li>{@link com.ibm.rdm.base.Element#getId <em>Id</em>}</li>
 * <li>{@link com.ibm.rdm.base.Element#getName <em>Name</em>}</li>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getElement()
 * @generated
 */
public interface Element extends EObject {
	/**
	 * Returns the value of the '<em><b>Annotations</b></em>' containment reference list. The list
	 * contents are of type {@link com.ibm.rdm.base.Annotation}. <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Annotations</em>' containment reference list.
	 * @see com.ibm.rdm.base.BasePackage#getElement_Annotations()
	 * @model containment="true"
	 * @generated
	 */
	EList<Annotation> getAnnotations();

	/**
	 * Returns the value of the '<em><b>Links</b></em>' containment reference list. The list contents
	 * are of type {@link com.ibm.rdm.richtext.model.Link}. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the value of the '<em>Links</em>' containment reference list.
	 * @see com.ibm.rdm.base.BasePackage#getElement_Links()
	 * @model containment="true"
	 * @generated
	 */
	EList<Link> getLinks();

	/**
	 * Returns the value of the '<em><b>Description</b></em>' containment reference. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @return the value of the '<em>Description</em>' containment reference.
	 * @see #setDescription(Body)
	 * @see com.ibm.rdm.base.BasePackage#getElement_Description()
	 * @model containment="true"
	 * @generated
	 */
	Body getDescription();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getDescription <em>Description</em>}'
	 * containment reference. <!-- begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Description</em>' containment reference.
	 * @see #getDescription()
	 * @generated
	 */
	void setDescription(Body value);

	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the value of the '<em>Id</em>' attribute.
	 * @see #setId(String)
	 * @generated
	 */
	String getId();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getId <em>Id</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Id</em>' attribute.
	 * @see #getId()
	 * @generated
	 */
	void setId(String value);

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute. <!-- begin-user-doc --> <!--
	 * end-user-doc -->
	 * 
	 * @return the value of the '<em>Name</em>' attribute.
	 * @see #setName(String)
	 * @see com.ibm.rdm.base.BasePackage#getElement_Name()
	 * @model id="true"
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.base.Element#getName <em>Name</em>}' attribute. <!--
	 * begin-user-doc --> <!-- end-user-doc -->
	 * 
	 * @param value
	 *            the new value of the '<em>Name</em>' attribute.
	 * @see #getName()
	 * @generated
	 */
	void setName(String value);

	/**
	 * Retrieves all text of all Paragraphs that are part of this Body. Images or tables are not
	 * taken into account, they are displayed as empty 'space' in the result with the following
	 * context:
	 * 
	 * paragraph,(paragraph)*
	 * 
	 * @return the text of this paragraph
	 *
	 * @generated NOT
	 */
	public String getDescriptionAsText();

} // Element
