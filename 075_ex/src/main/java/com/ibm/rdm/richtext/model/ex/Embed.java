package com.ibm.rdm.richtext.model.ex;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Embed</b></em>'.
 * <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.rdm.richtext.model.ex.Embed#getUri <em>Uri</em>}</li>
 * </ul>
 * </p>
 * 
 * @see com.ibm.rdm.richtext.model.ex.RichExtensionsPackage#getEmbed()
 * @model
 * @generated
 */
public interface Embed extends EObject {
	
	public URI getUri();
} // Embed
