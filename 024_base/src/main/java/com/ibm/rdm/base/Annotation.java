package com.ibm.rdm.base;

import org.eclipse.emf.ecore.EObject;

/**
 * <!-- begin-user-doc --> A representation of the model object
 * '<em><b>Annotation</b></em>'. <!-- end-user-doc -->
 * 
 * <p>
 * The following features are supported:
 * </p>
 * <ul>
 * </ul>
 * 
 * @see com.ibm.rdm.base.BasePackage#getAnnotation()
 * @model
 * @generated
 */
public interface Annotation extends EObject {
} // Annotation
