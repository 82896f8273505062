/*
 * Base for header rows that can't be selected; subclasses supply the name, and each row draws as
 * an AddRemoveNodeFigure built with argument 3.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ui.forms.Node;

import org.eclipse.draw2d.IFigure;

/**
 * A {@link Node} used as a header
 */
public abstract class HeaderNode extends Node{


	protected HeaderNode(String name){
		super(name);
	}

	@Override
	protected IFigure createPresentation(){
		return new AddRemoveNodeFigure(3);
	}

	@Override
	protected boolean isSelectable(){
		return false;
	}
	
}
