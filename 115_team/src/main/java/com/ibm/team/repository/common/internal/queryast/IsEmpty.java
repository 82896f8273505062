package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>IsEmpty</b></em>'.
 * @generated
 */
public interface IsEmpty extends SimplePredicate {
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
} // IsEmpty
