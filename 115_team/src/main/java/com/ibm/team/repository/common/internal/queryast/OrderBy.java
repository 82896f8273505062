package com.ibm.team.repository.common.internal.queryast;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>OrderBy</b></em>'.
 * @generated
 */
public interface OrderBy extends EObject {
	/**
	 * Returns the value of the '<em><b>Field</b></em>' reference.
	 * @generated
	 */
	FeaturePath getField();

	/**
	 * Sets the value of the '{@link #getField() <em>Field</em>}' reference.
	 * @generated
	 */
	void setField(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetField();

	/**
	 * @generated
	 */
	boolean isSetField();

	/**
	 * Returns the value of the '<em><b>Asc</b></em>' attribute.
	 * @generated
	 */
	boolean isAsc();

	/**
	 * Sets the value of the '{@link #isAsc() <em>Asc</em>}' attribute.
	 * @generated
	 */
	void setAsc(boolean value);

	/**
	 * @generated
	 */
	void unsetAsc();

	/**
	 * @generated
	 */
	boolean isSetAsc();

	/**
	 * Returns the value of the '<em><b>UseLocale</b></em>' attribute.
	 * @generated
	 */
	boolean isUseLocale();

	/**
	 * Sets the value of the '{@link #isUseLocale() <em>UseLocale</em>}' attribute.
	 * @generated
	 */
	void setUseLocale(boolean value);

	/**
	 * @generated
	 */
	void unsetUseLocale();

	/**
	 * @generated
	 */
	boolean isSetUseLocale();
} // OrderBy
