package com.ibm.rdm.ba.glossary;

import com.ibm.rdm.ba.glossary.impl.GlossaryFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface GlossaryFactory extends EFactory {


	/**
	 * Shared factory instance, resolved once when the interface is first loaded.
	 */
	GlossaryFactory eINSTANCE = GlossaryFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Document Root</em>'.
	 * @return a new object of class '<em>Document Root</em>'.
	 */
	DocumentRoot createDocumentRoot();

	/**
	 * Returns a new object of class '<em>Glossary</em>'.
	 * @return a new object of class '<em>Glossary</em>'.
	 */
	Glossary createGlossary();

	/**
	 * Returns the package supported by this factory.
	 * @return the package supported by this factory.
	 */
	GlossaryPackage getGlossaryPackage();

}
