/*
 * A header row: a HEADER figure, whose first child is an empty Label, followed by two text labels
 * that share the remaining width equally. removeSelf ignores requests.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;

public class AnnotationHeaderNode extends RemovableNode {

	protected AnnotationHeaderNode() {
		super(Messages.AnnotationHeaderNode_0);
	
	}
	
	protected IFigure createPresentation(){
		IFigure figure = new AddRemoveNodeFigure(AddRemoveNodeFigure.HEADER);
		figure.add(new Label(Messages.AnnotationHeaderNode_1));
		figure.add(new Label(Messages.AnnotationHeaderNode_2));
		return figure;
	}

	@Override
	void removeSelf() {
		// The header cannot be removed.
	}
	
}
