/*
 * Narrows the inherited child list to an EMF EList of flow nodes.
 */
package com.ibm.rdm.richtext.model;

import org.eclipse.emf.common.util.EList;

public interface ElementContainer extends FlowContainer {

	public abstract EList<FlowType> getChildren();

}
