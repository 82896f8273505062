package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.richtext.model.ImageType;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Embedded Diagram</b></em>'.
 * <!-- end-user-doc -->
 *
 *
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbeddedDiagram()
 * @model
 * @generated
 */
public interface EmbeddedDiagram extends ImageType, Embed {
} // EmbeddedDiagram
