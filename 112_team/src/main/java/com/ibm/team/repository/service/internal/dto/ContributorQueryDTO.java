package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Virtual;
import java.util.List;

/**
 * A representation of the model object '<em><b>ContributorQueryDTO</b></em>'.
 * @generated
 */
public interface ContributorQueryDTO extends Virtual {
	/**
	 * Returns the value of the '<em><b>Contributors</b></em>' reference.
	 * @generated
	 */
	List getContributors();

	/**
	 * @generated
	 */
	void unsetContributors();

	/**
	 * @generated
	 */
	boolean isSetContributors();

	/**
	 * Returns the value of the '<em><b>TotalResults</b></em>' attribute.
	 * @generated
	 */
	int getTotalResults();

	/**
	 * Sets the value of the '{@link #getTotalResults() <em>TotalResults</em>}' attribute.
	 * @generated
	 */
	void setTotalResults(int value);

	/**
	 * @generated
	 */
	void unsetTotalResults();

	/**
	 * @generated
	 */
	boolean isSetTotalResults();

	/**
	 * Returns the value of the '<em><b>StartIndex</b></em>' attribute.
	 * @generated
	 */
	int getStartIndex();

	/**
	 * Sets the value of the '{@link #getStartIndex() <em>StartIndex</em>}' attribute.
	 * @generated
	 */
	void setStartIndex(int value);

	/**
	 * @generated
	 */
	void unsetStartIndex();

	/**
	 * @generated
	 */
	boolean isSetStartIndex();

	/**
	 * Returns the value of the '<em><b>Token</b></em>' attribute.
	 * @generated
	 */
	String getToken();

	/**
	 * Sets the value of the '{@link #getToken() <em>Token</em>}' attribute.
	 * @generated
	 */
	void setToken(String value);

	/**
	 * @generated
	 */
	void unsetToken();

	/**
	 * @generated
	 */
	boolean isSetToken();
} // ContributorQueryDTO
