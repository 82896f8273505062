package com.ibm.rdm.richtext.model.ex;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.richtext.model.Root;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Text</b></em>'.
 * <!-- end-user-doc -->
 *
 *
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getText()
 * @model
 * @generated
 */
public interface Text extends ArtifactRoot, Root {
} // Text
