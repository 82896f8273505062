package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.IExpandableFigure;

/**
 * Base class for a node that can be expanded and collapsed
 * and is identified by an id
 */
public abstract class ExpandableNode extends Node {
	
	private String id;

	protected ExpandableNode(String name, String id) {
		super(name);
		this.id = id;
	}

	/**
	 * Must return an IExpandableFigure, because getPresentation casts to it.
	 */
	protected abstract IExpandableFigure createPresentation();
	
	public abstract void setExpanded(boolean value);
	
	/**
	 * The expansion state is read from the presentation figure, not kept on the node.
	 */
	public boolean isExpanded() {
		return getPresentation().isExpanded();
	}
	
	public IExpandableFigure getPresentation() {
		return (IExpandableFigure) super.getPresentation();
	}

	public String getId() {
		return id;
	}

}
