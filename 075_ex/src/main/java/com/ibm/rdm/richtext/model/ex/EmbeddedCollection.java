package com.ibm.rdm.richtext.model.ex;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Embedded Collection</b></em>'.
 * <!-- end-user-doc -->
 *
 *
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedCollection()
 * @model
 * @generated
 */
public interface EmbeddedCollection extends EmbeddedRichtext  {
} // EmbeddedCollection
