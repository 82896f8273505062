/*
 * Edit part for inline container elements, drawn as an InlineFlow with an underline border. In
 * debug mode the border is instead a debug tag that wraps the underline. Non-recursive
 * line-boundary and row caret searches are re-anchored on this part and handed to the text parent;
 * other searches use the superclass behaviour.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.InlineFlow;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.richtext.model.MixedContainer;
import com.ibm.rdm.ui.richtext.figures.DebugTagBorder;
import com.ibm.rdm.ui.richtext.figures.ExUnderlineBorder;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * An edit part representing an inline such as u, q, span in the model.
 * 
 * 
 */
public class InlineContainerPart<TEObject extends MixedContainer> extends
		FlowContainerPart<TEObject> {
	
	public InlineContainerPart(EObject model) {
		super(model);
		
	}
	
	protected IFigure createFigure() {
		return createFig();
	}
	
	protected static IFigure createFig() {
		return new InlineFlow();
	}

	protected String getDebugText() {
		return "u";		 //$NON-NLS-1$
	}

	public void getTextLocation(CaretRequest search, SearchResult result) {
		if (!search.isRecursive
				&& (search.getType() == CaretRequest.LINE_BOUNDARY || search
						.getType() == CaretRequest.ROW)) {
			// The reference location becomes offset 0 when moving forward and getLength() when
			// moving backward, and the text parent then runs the search from there.
			search.setReferenceTextLocation(this,
					search.isForward ? 0
							: getLength());
			getTextParent().getTextLocation(search, result); 
		} else
			super.getTextLocation(search, result);
	}

	
	/**
	 * An existing ExUnderlineBorder is kept, and any other border, including a debug one, is
	 * replaced.
	 */
	public static void refreshBorder(IFigure figure) {
		if (!(figure.getBorder() instanceof ExUnderlineBorder))
			figure.setBorder(new ExUnderlineBorder());
	}
	
	protected void refreshBorder() {
		boolean debug = inDebugMode();
		// A debug border is created only when the figure does not already have one. Leaving debug
		// mode goes through the static refreshBorder, which swaps the debug border back to a plain
		// underline.
		if (debug && !(getFigure().getBorder() instanceof DebugTagBorder)) {
			getFigure().setBorder(new DebugTagBorder(getDebugText(), new ExUnderlineBorder()));
		} else if (!debug) {
			refreshBorder(getFigure());
		}
	}
	
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshBorder();
	}
}
