package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.richtext.model.ImageType;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Embedded Story</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.EmbeddedStory#getFrameId <em>Frame Id</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedStory()
 * @model
 * @generated
 */
public interface EmbeddedStory extends ImageType, Embed {
	/**
	 * Returns the value of the '<em><b>Frame Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <p>
	 * If the meaning of the '<em>Frame Id</em>' attribute isn't clear,
	 * there really should be more of a description here...
	 * </p>
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Frame Id</em>' attribute.
	 * @see #setFrameId(String)
	 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedStory_FrameId()
	 * @model dataType="org.eclipse.xsd.XSDNMTOKEN" required="true"
	 *        extendedMetaData="kind='attribute' name='frameId'"
	 * @generated
	 */
	String getFrameId();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.richtext.model.ex.EmbeddedStory#getFrameId <em>Frame Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Frame Id</em>' attribute.
	 * @see #getFrameId()
	 * @generated
	 */
	void setFrameId(String value);

} // EmbeddedStory
