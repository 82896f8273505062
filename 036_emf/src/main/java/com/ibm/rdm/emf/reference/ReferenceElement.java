package com.ibm.rdm.emf.reference;

import com.ibm.rdm.base.ArtifactRoot;

import java.net.URL;

import org.eclipse.emf.common.util.URI;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Reference Element</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.emf.reference.ReferenceElement#getContentType <em>Content Type</em>}</li>
 *   <li>{@link com.ibm.rdm.emf.reference.ReferenceElement#getReference <em>Reference</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.emf.reference.ReferencePackage#getReferenceElement()
 * @model
 * @generated
 */
public interface ReferenceElement extends ArtifactRoot {
	/**
	 * Returns the value of the '<em><b>Content Type</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Content Type</em>' attribute.
	 * @see #setContentType(String)
	 * @see com.ibm.rdm.emf.reference.ReferencePackage#getReferenceElement_ContentType()
	 * @model
	 * @generated
	 */
	String getContentType();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.emf.reference.ReferenceElement#getContentType <em>Content Type</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Content Type</em>' attribute.
	 * @see #getContentType()
	 * @generated
	 */
	void setContentType(String value);

	/**
	 * Returns the value of the '<em><b>Reference</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Reference</em>' attribute.
	 * @see #setReference(URI)
	 * @see com.ibm.rdm.emf.reference.ReferencePackage#getReferenceElement_Reference()
	 * @model dataType="org.eclipse.emf.ecore.xml.type.AnyURI"
	 * @generated
	 */
	URI getReference();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.emf.reference.ReferenceElement#getReference <em>Reference</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Reference</em>' attribute.
	 * @see #getReference()
	 * @generated
	 */
	void setReference(URI value);

	/**
	 * Returns the URL created using value set under the property : {@link com.ibm.rdm.emf.reference.ReferenceElement#getReference <em>Reference</em>}' attribute
	 * 
	 */
	public URL getReferenceURL();
	

} // ReferenceElement
