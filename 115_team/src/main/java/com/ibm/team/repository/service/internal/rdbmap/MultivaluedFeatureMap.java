package com.ibm.team.repository.service.internal.rdbmap;



/**
 * A representation of the model object '<em><b>MultivaluedFeatureMap</b></em>'.
 * @generated
 */
public interface MultivaluedFeatureMap extends FeatureMap {
	/**
	 * Returns the value of the '<em><b>ChildTableMap</b></em>' reference.
	 * @generated
	 */
	ChildTableMap getChildTableMap();

	/**
	 * Sets the value of the '{@link #getChildTableMap() <em>ChildTableMap</em>}' reference.
	 * @generated
	 */
	void setChildTableMap(ChildTableMap value);

	/**
	 * @generated
	 */
	void unsetChildTableMap();

	/**
	 * @generated
	 */
	boolean isSetChildTableMap();

	/**
	 * Returns the value of the '<em><b>OwningRelationship</b></em>' reference.
	 * @generated
	 */
	Relationship getOwningRelationship();

	/**
	 * Sets the value of the '{@link #getOwningRelationship() <em>OwningRelationship</em>}' reference.
	 * @generated
	 */
	void setOwningRelationship(Relationship value);

	/**
	 * @generated
	 */
	void unsetOwningRelationship();

	/**
	 * @generated
	 */
	boolean isSetOwningRelationship();

	/** @generated NOT */
	ColumnMap getCollectionIdColumn();
	/** @generated NOT */
	ColumnMap getPositionColumn();
} // MultivaluedFeatureMap
