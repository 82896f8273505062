package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>KeyExists</b></em>'.
 * @generated
 */
public interface KeyExists extends SimplePredicate {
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
	 * Returns the value of the '<em><b>Key</b></em>' attribute.
	 * @generated
	 */
	String getKey();

	/**
	 * Sets the value of the '{@link #getKey() <em>Key</em>}' attribute.
	 * @generated
	 */
	void setKey(String value);

	/**
	 * @generated
	 */
	void unsetKey();

	/**
	 * @generated
	 */
	boolean isSetKey();
} // KeyExists
