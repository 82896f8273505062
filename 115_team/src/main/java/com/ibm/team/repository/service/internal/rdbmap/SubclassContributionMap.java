package com.ibm.team.repository.service.internal.rdbmap;

import org.eclipse.emf.ecore.EClass;

/**
 * A representation of the model object '<em><b>SubclassContributionMap</b></em>'.
 * @generated
 */
public interface SubclassContributionMap extends AbstractORMap {
	/**
	 * Returns the value of the '<em><b>SubClass</b></em>' reference.
	 * @generated
	 */
	EClass getSubClass();

	/**
	 * Sets the value of the '{@link #getSubClass() <em>SubClass</em>}' reference.
	 * @generated
	 */
	void setSubClass(EClass value);

	/**
	 * @generated
	 */
	void unsetSubClass();

	/**
	 * @generated
	 */
	boolean isSetSubClass();

	/** @generated NOT */
	AbstractORMap getParent();
} // SubclassContributionMap
