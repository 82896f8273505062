package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>IsTypeOf</b></em>'.
 * @generated
 */
public interface IsTypeOf extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>Feature</b></em>' reference.
	 * @generated
	 */
	FeaturePath getFeature();

	/**
	 * Sets the value of the '{@link #getFeature() <em>Feature</em>}' reference.
	 * @generated
	 */
	void setFeature(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetFeature();

	/**
	 * @generated
	 */
	boolean isSetFeature();

	/**
	 * Returns the value of the '<em><b>Type</b></em>' reference.
	 * @generated
	 */
	FilterElement getType();

	/**
	 * Sets the value of the '{@link #getType() <em>Type</em>}' reference.
	 * @generated
	 */
	void setType(FilterElement value);

	/**
	 * @generated
	 */
	void unsetType();

	/**
	 * @generated
	 */
	boolean isSetType();
} // IsTypeOf
