package com.ibm.team.repository.common.model;

import java.util.List;

/**
 * A representation of the model object '<em><b>ServerDescription</b></em>'.
 * @generated
 */
public interface ServerDescription extends Helper {
	/**
	 * Returns the value of the '<em><b>PackageDescriptions</b></em>' reference.
	 * @generated
	 */
	List getPackageDescriptions();

	/**
	 * @generated
	 */
	void unsetPackageDescriptions();

	/**
	 * @generated
	 */
	boolean isSetPackageDescriptions();
} // ServerDescription
