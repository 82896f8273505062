package com.ibm.team.repository.migration.internal.export;



/**
 * A representation of the model object '<em><b>ExportedAuditable</b></em>'.
 * @generated
 */
public interface ExportedAuditable extends ExportedItem {
	/**
	 * Returns the value of the '<em><b>Current</b></em>' attribute.
	 * @generated
	 */
	boolean isCurrent();

	/**
	 * Sets the value of the '{@link #isCurrent() <em>Current</em>}' attribute.
	 * @generated
	 */
	void setCurrent(boolean value);

	/**
	 * @generated
	 */
	void unsetCurrent();

	/**
	 * @generated
	 */
	boolean isSetCurrent();
} // ExportedAuditable
