package com.ibm.sid.model.parts;

import com.ibm.sid.model.parts.internal.PartsFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface PartsFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	PartsFactory eINSTANCE = PartsFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>PartDocument</em>'.
	 * @generated
	 */
	PartDocument createPartDocument();

	/**
	 * Returns a new object of class '<em>PartDiagram</em>'.
	 * @generated
	 */
	PartDiagram createPartDiagram();

	/**
	 * Returns a new object of class '<em>Reuse</em>'.
	 * @generated
	 */
	Reuse createReuse();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	PartsPackage getPartsPackage();
} //PartsFactory
