package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>MapElement</b></em>'.
 * @generated
 */
public interface MapElement extends EObject {
	/** @generated NOT */
	String computeFeaturePath();
} // MapElement
