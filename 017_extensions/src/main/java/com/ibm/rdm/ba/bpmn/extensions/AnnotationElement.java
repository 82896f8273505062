package com.ibm.rdm.ba.bpmn.extensions;

import com.ibm.rdm.base.ElementWithID;

import org.eclipse.emf.ecore.EAnnotation;

/**
 * 
 * An Annotation Element: an element with an ID that is also an EAnnotation,
 * so its properties are kept as annotation source, details, contents and
 * references.
 *
 */
public interface AnnotationElement
	extends ElementWithID, EAnnotation {

	/**
	 * The annotation source used for Annotation Elements.
	 */
	String SOURCE = "com.ibm.rdm.ba.bpmn.extensions.AnnotationElement";

	/**
	 * A plain string constant. It is neither a model feature nor the SOURCE value, so changing it
	 * has no effect on stored annotations.
	 */
	String copyright = "Licensed Materials - Property of Example Vendor\r\nCopyright Example Vendor 2008.  All Rights Reserved.\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure\r\nrestricted by GSA ADP Schedule Contract with Example Vendor.\r\n";

}
