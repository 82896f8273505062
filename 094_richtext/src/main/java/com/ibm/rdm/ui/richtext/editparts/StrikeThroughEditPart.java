/*
 * Edit part for strike-through inline containers, whose figure carries a StrikeThroughBorder, or
 * in debug mode a DebugTagBorder labelled "del" wrapping one. The static refreshBorder lets the
 * figure factory apply the same border without an edit part.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.richtext.model.StrikeThrough;
import com.ibm.rdm.ui.richtext.figures.DebugTagBorder;
import com.ibm.rdm.ui.richtext.figures.StrikeThroughBorder;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

public class StrikeThroughEditPart extends InlineContainerPart<StrikeThrough> {

	public StrikeThroughEditPart(EObject model) {
		super(model);
	}
	
	public static final void refreshBorder(IFigure figure) {
		figure.setBorder(new StrikeThroughBorder());
	}
	
	@Override
	protected void refreshBorder(){
		// The instanceof checks replace the border only when the debug mode has changed, so
		// repeated refreshes keep the existing border object.
		boolean debugMode = inDebugMode();
		if (debugMode && ! (getFigure().getBorder() instanceof DebugTagBorder)) 
			getFigure().setBorder(new DebugTagBorder(getDebugText(), new StrikeThroughBorder()));
		else if (! debugMode && ! (getFigure().getBorder() instanceof StrikeThroughBorder))
			refreshBorder(getFigure());
	}

	@Override
	protected String getDebugText() {
		return "del"; //$NON-NLS-1$
	}

}
