package com.ibm.sid.model.sketch;

import com.ibm.sid.model.sketch.internal.SketchFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface SketchFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	SketchFactory eINSTANCE = SketchFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>SketchDocument</em>'.
	 * @generated
	 */
	SketchDocument createSketchDocument();

	/**
	 * Returns a new object of class '<em>SketchDiagram</em>'.
	 * @generated
	 */
	SketchDiagram createSketchDiagram();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	SketchPackage getSketchPackage();
} //SketchFactory
