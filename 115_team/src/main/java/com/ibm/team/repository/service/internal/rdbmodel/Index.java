package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IIndex;


/**
 * A representation of the model object '<em><b>Index</b></em>'.
 * @generated
 */
public interface Index extends ColumnGroup, IIndex {
	/**
	 * Returns the value of the '<em><b>Unique</b></em>' attribute.
	 * @generated
	 */
	boolean isUnique();

	/**
	 * Sets the value of the '{@link #isUnique() <em>Unique</em>}' attribute.
	 * @generated
	 */
	void setUnique(boolean value);

	/**
	 * @generated
	 */
	void unsetUnique();

	/**
	 * @generated
	 */
	boolean isSetUnique();

	/**
	 * Returns the value of the '<em><b>Clustered</b></em>' attribute.
	 * @generated
	 */
	boolean isClustered();

	/**
	 * Sets the value of the '{@link #isClustered() <em>Clustered</em>}' attribute.
	 * @generated
	 */
	void setClustered(boolean value);

	/**
	 * @generated
	 */
	void unsetClustered();

	/**
	 * @generated
	 */
	boolean isSetClustered();
} // Index
