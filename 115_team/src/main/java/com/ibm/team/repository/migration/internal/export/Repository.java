package com.ibm.team.repository.migration.internal.export;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Repository</b></em>'.
 * @generated
 */
public interface Repository extends EObject {
	/**
	 * Returns the value of the '<em><b>Packages</b></em>' reference.
	 * @generated
	 */
	List getPackages();

	/**
	 * @generated
	 */
	void unsetPackages();

	/**
	 * @generated
	 */
	boolean isSetPackages();
} // Repository
