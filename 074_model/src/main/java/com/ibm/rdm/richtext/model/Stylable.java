/*
 * EMF object type with no members; BlockEntity, Span and TableRow extend it.
 */
package com.ibm.rdm.richtext.model;

import org.eclipse.emf.ecore.EObject;

public interface Stylable extends EObject {
}
