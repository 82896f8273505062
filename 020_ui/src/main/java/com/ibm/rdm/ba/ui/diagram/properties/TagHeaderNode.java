/*
 * Header row of the tags group, drawn as an AddRemoveNodeFigure with a text label. It inherits
 * selectability from RemovableNode, but its removeSelf leaves it in place.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

public class TagHeaderNode extends RemovableNode {


	protected TagHeaderNode() {
		super(Messages.TagHeaderNode_0);
	}

	@Override
	protected IFigure createPresentation() {
		IFigure figure = new AddRemoveNodeFigure(3);
		figure.add(new Label(Messages.TagHeaderNode_1));

		return figure;
	}

	@Override
	void removeSelf() {
		// do nothing		
	}
}
