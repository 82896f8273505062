package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQueryPage;

/**
 * A representation of the model object '<em><b>QueryPage</b></em>'.
 * @generated
 */
public interface QueryPage extends Helper, IQueryPage {
	/**
	 * Returns the value of the '<em><b>Token</b></em>' attribute.
	 * @generated
	 */
	UUID getToken();

	/**
	 * Sets the value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 */
	void setToken(UUID value);

	/**
	 * @generated
	 */
	void unsetToken();

	/**
	 * @generated
	 */
	boolean isSetToken();

	/**
	 * Returns the value of the '<em><b>StartPosition</b></em>' attribute.
	 * @generated
	 */
	int getStartPosition();

	/**
	 * Sets the value of the '{@link #getStartPosition() <em>StartPosition</em>}' attribute.
	 * @generated
	 */
	void setStartPosition(int value);

	/**
	 * @generated
	 */
	void unsetStartPosition();

	/**
	 * @generated
	 */
	boolean isSetStartPosition();

	/**
	 * Returns the value of the '<em><b>Size</b></em>' attribute.
	 * @generated
	 */
	int getSize();

	/**
	 * Sets the value of the '{@link #getSize() <em>Size</em>}' attribute.
	 * @generated
	 */
	void setSize(int value);

	/**
	 * @generated
	 */
	void unsetSize();

	/**
	 * @generated
	 */
	boolean isSetSize();

	/**
	 * Returns the value of the '<em><b>ResultSize</b></em>' attribute.
	 * @generated
	 */
	int getResultSize();

	/**
	 * Sets the value of the '{@link #getResultSize() <em>ResultSize</em>}' attribute.
	 * @generated
	 */
	void setResultSize(int value);

	/**
	 * @generated
	 */
	void unsetResultSize();

	/**
	 * @generated
	 */
	boolean isSetResultSize();
} // QueryPage
