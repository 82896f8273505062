package com.ibm.team.projectmove.internal.projectmovedto;

import com.ibm.team.projectmove.internal.projectmovedto.impl.ProjectmovedtoFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface ProjectmovedtoFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	ProjectmovedtoFactory eINSTANCE = ProjectmovedtoFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>ItemCopyStatus</em>'.
	 * @generated
	 */
	ItemCopyStatus createItemCopyStatus();

	/**
	 * Returns a new object of class '<em>ProjectMoveStatusDTO</em>'.
	 * @generated
	 */
	ProjectMoveStatusDTO createProjectMoveStatusDTO();

	/**
	 * Returns a new object of class '<em>LinkCopyStatus</em>'.
	 * @generated
	 */
	LinkCopyStatus createLinkCopyStatus();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	ProjectmovedtoPackage getProjectmovedtoPackage();
} //ProjectmovedtoFactory
