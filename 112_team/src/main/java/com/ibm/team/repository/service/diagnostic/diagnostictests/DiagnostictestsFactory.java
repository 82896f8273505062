package com.ibm.team.repository.service.diagnostic.diagnostictests;

import com.ibm.team.repository.service.diagnostic.diagnostictests.impl.DiagnostictestsFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface DiagnostictestsFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	DiagnostictestsFactory eINSTANCE = DiagnostictestsFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>DiagnosticTestResultItem</em>'.
	 * @generated
	 */
	DiagnosticTestResultItem createDiagnosticTestResultItem();

	/**
	 * Returns a new object of class '<em>DiagnosticTestResultItemHandle</em>'.
	 * @generated
	 */
	DiagnosticTestResultItemHandle createDiagnosticTestResultItemHandle();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	DiagnostictestsPackage getDiagnostictestsPackage();
} //DiagnostictestsFactory
