package com.ibm.team.links.internal.links;

import com.ibm.team.links.internal.links.impl.LinksFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface LinksFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	LinksFactory eINSTANCE = LinksFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>AuditableLinkHandle</em>'.
	 * @generated
	 */
	AuditableLinkHandle createAuditableLinkHandle();

	/**
	 * Returns a new object of class '<em>AuditableLink</em>'.
	 * @generated
	 */
	AuditableLink createAuditableLink();

	/**
	 * Returns a new object of class '<em>Reference</em>'.
	 * @generated
	 */
	Reference createReference();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	LinksPackage getLinksPackage();
} //LinksFactory
