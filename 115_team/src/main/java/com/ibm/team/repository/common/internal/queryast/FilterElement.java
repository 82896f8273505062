package com.ibm.team.repository.common.internal.queryast;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>FilterElement</b></em>'.
 * @generated
 */
public interface FilterElement extends EObject {
} // FilterElement
