package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IFetchResult;
import java.util.List;

/**
 * A representation of the model object '<em><b>FetchResult</b></em>'.
 * @generated
 */
public interface FetchResult extends Helper, IFetchResult {
	/**
	 * Returns the value of the '<em><b>RetrievedItems</b></em>' reference.
	 * @generated
	 */
	List getRetrievedItems();

	/**
	 * @generated
	 */
	void unsetRetrievedItems();

	/**
	 * @generated
	 */
	boolean isSetRetrievedItems();

	/**
	 * Returns the value of the '<em><b>NotFoundItems</b></em>' reference.
	 * @generated
	 */
	List getNotFoundItems();

	/**
	 * @generated
	 */
	void unsetNotFoundItems();

	/**
	 * @generated
	 */
	boolean isSetNotFoundItems();

	/**
	 * Returns the value of the '<em><b>PermissionDeniedItems</b></em>' reference.
	 * @generated
	 */
	List getPermissionDeniedItems();

	/**
	 * @generated
	 */
	void unsetPermissionDeniedItems();

	/**
	 * @generated
	 */
	boolean isSetPermissionDeniedItems();
} // FetchResult
