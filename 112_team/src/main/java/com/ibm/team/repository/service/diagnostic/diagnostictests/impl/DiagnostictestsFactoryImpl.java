/*
 * Creates the model objects of the diagnostic-tests package: init hands out a factory, preferring
 * one already registered under the package's namespace URI, and create turns an EClass's
 * classifier ID into a new item or handle implementation.
 */
package com.ibm.team.repository.service.diagnostic.diagnostictests.impl;

import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsFactory;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class DiagnostictestsFactoryImpl extends EFactoryImpl implements DiagnostictestsFactory
{

	public static DiagnostictestsFactory init()
	{
		// Any exception from the registry lookup is logged, not rethrown, so init always returns a
		// non-null factory.
		try
		{
			DiagnostictestsFactory theDiagnostictestsFactory = (DiagnostictestsFactory) EPackage.Registry.INSTANCE
					.getEFactory("com.ibm.team.diagnostictests"); //$NON-NLS-1$
			// A null result means nothing is registered for this URI, so control falls through to
			// building a fresh factory.
			if (theDiagnostictestsFactory != null)
			{
				return theDiagnostictestsFactory;
			}
		}
		catch (Exception exception)
		{
			EcorePlugin.INSTANCE.log(exception);
		}
		return new DiagnostictestsFactoryImpl();
	}

	public DiagnostictestsFactoryImpl()
	{
		super();
	}

	public EObject create(EClass eClass)
	{
		// Only classifier IDs 0 and 1 are handled; any other ID throws IllegalArgumentException
		// naming the class.
		switch (eClass.getClassifierID())
		{
		case 0:
			return (EObject) createDiagnosticTestResultItem();
		case 1:
			return (EObject) createDiagnosticTestResultItemHandle();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$
		}
	}

	public DiagnosticTestResultItem createDiagnosticTestResultItem()
	{
		DiagnosticTestResultItemImpl diagnosticTestResultItem = new DiagnosticTestResultItemImpl();
		return diagnosticTestResultItem;
	}

	public DiagnosticTestResultItemHandle createDiagnosticTestResultItemHandle()
	{
		DiagnosticTestResultItemHandleImpl diagnosticTestResultItemHandle = new DiagnosticTestResultItemHandleImpl();
		return diagnosticTestResultItemHandle;
	}

	public DiagnostictestsPackage getDiagnostictestsPackage()
	{
		// If this factory is bound to a different package, the cast fails with ClassCastException.
		return (DiagnostictestsPackage) getEPackage();
	}

	public static DiagnostictestsPackage getPackage()
	{
		// Reads the static package singleton, so no factory instance is needed.
		return DiagnostictestsPackage.eINSTANCE;
	}

}
