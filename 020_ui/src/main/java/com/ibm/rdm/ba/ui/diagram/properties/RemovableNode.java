/*
 * Base for selectable form rows; each subclass decides in removeSelf how its row is removed.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ui.forms.Node;

public abstract class RemovableNode extends Node {
	
	protected RemovableNode(String name)
	{
		super(name);
	}
	
	abstract void removeSelf();
	
	@Override
	protected boolean isSelectable()
	{
		return true;
	}
}
