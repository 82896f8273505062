package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;

import org.eclipse.emf.common.util.URI;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Embedded Richtext</b></em>'.
 * <!-- end-user-doc -->
 *
 *
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedRichtext()
 * @model
 * @generated
 */
public interface EmbeddedRichtext extends FlowContainer, BlockEntity, Embed {
	/**
	 * Returns the value of the '<em><b>Uri</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Uri</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Uri</em>' attribute.
	 * @see #setUri(URI)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedRichtext_Uri()
	 * @model dataType="org.eclipse.rdm.richtext.model.RichURI"
	 *        extendedMetaData="kind='attribute' name='uri'"
	 * @generated
	 */
	URI getUri();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.EmbeddedRichtext#getUri <em>Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Uri</em>' attribute.
	 * @see #getUri()
	 * @generated
	 */
	void setUri(URI value);

	/**
	 * Returns the value of the '<em><b>Body</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Body</em>' containment reference isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Body</em>' containment reference.
	 * @model containment="true" transient="true" volatile="true" derived="true"
	 *        extendedMetaData="kind='element' name='body' namespace='##targetNamespace'"
	 * @generated
	 */
	Body getBody();

} // EmbeddedRichtext
