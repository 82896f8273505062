package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IVirtual;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Virtual</b></em>'.
 * @generated
 */
public interface Virtual extends EObject, IVirtual {
} // Virtual
