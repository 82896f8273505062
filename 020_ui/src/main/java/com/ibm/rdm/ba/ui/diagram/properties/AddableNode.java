/*
 * Base for selectable nodes whose subclasses turn a name into a new removable node in their group.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ui.forms.Node;

public abstract class AddableNode extends Node {
	
	protected AddableNode(String name) {
		super(name);
	}
	
	abstract void addNewRemovableNode(String name);


	@Override
	protected boolean isSelectable() {
		return true;
	}

}
