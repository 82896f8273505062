package com.ibm.sid.model.diagram;

import com.ibm.sid.model.diagram.internal.DiagramFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface DiagramFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	DiagramFactory eINSTANCE = DiagramFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>EPoint</em>'.
	 * @generated
	 */
	EPoint createEPoint();

	/**
	 * Returns a new object of class '<em>ERectangle</em>'.
	 * @generated
	 */
	ERectangle createERectangle();

	/**
	 * Returns a new object of class '<em>DocumentRoot</em>'.
	 * @generated
	 */
	DocumentRoot createDocumentRoot();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	DiagramPackage getDiagramPackage();
} //DiagramFactory
