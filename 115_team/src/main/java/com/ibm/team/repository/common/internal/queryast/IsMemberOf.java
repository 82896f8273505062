package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>IsMemberOf</b></em>'.
 * @generated
 */
public interface IsMemberOf extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>CollectionPath</b></em>' reference.
	 * @generated
	 */
	FeaturePath getCollectionPath();

	/**
	 * Sets the value of the '{@link #getCollectionPath() <em>CollectionPath</em>}' reference.
	 * @generated
	 */
	void setCollectionPath(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetCollectionPath();

	/**
	 * @generated
	 */
	boolean isSetCollectionPath();

	/**
	 * Returns the value of the '<em><b>ElementPath</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getElementPath();

	/**
	 * Sets the value of the '{@link #getElementPath() <em>ElementPath</em>}' reference.
	 * @generated
	 */
	void setElementPath(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetElementPath();

	/**
	 * @generated
	 */
	boolean isSetElementPath();
} // IsMemberOf
