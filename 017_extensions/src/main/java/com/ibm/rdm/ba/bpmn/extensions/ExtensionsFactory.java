package com.ibm.rdm.ba.bpmn.extensions;

import com.ibm.rdm.ba.bpmn.extensions.impl.ExtensionsFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

/**
 * 
 * The <b>Factory</b> for the model. It provides a create method for each
 * non-abstract class of the model.
 * @see
 * com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage
 * 
 */
public interface ExtensionsFactory
	extends EFactory {

	/**
	 * The singleton instance of the factory.
	 * 
	 */
	ExtensionsFactory eINSTANCE = ExtensionsFactoryImpl
		.init();
	
	/**
	 * eINSTANCE is built by ExtensionsFactoryImpl.init() when this interface is first initialized.
	 * Every caller shares this one factory instead of constructing the implementation directly.
	 */
	String copyright = "Licensed Materials - Property of Example Vendor\r\nCopyright Example Vendor 2008.  All Rights Reserved.\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure\r\nrestricted by GSA ADP Schedule Contract with Example Vendor.\r\n";

	/**
	 * Returns a new object of class '<em>Annotation Element</em>'.
	 * 
	 * @return a new object of class '<em>Annotation Element</em>'.
	 */
	AnnotationElement createAnnotationElement();


	/**
	 * Returns the package supported by this factory.
	 * 
	 * @return the package supported by this factory.
	 */
	ExtensionsPackage getExtensionsPackage();

} //ExtensionsFactory
