package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowBorder;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.ui.richtext.figures.DebugTagBorder;
import com.ibm.rdm.ui.richtext.figures.ExUnderlineBorder;

import org.eclipse.emf.ecore.EObject;

/**
 * An edit part that represents a line break in the model
 * 
 */
public class LineBreakPart extends AbstractFlowLeafPart<LineBreak> {
	
	public LineBreakPart(EObject model) {
		super(model);
		
	}
	/**
	 * Debug tag for a line break, drawn over the underline border like inlines.
	 */
	protected FlowBorder createDebugBorder() {
		return new DebugTagBorder("br", new ExUnderlineBorder()); //$NON-NLS-1$
	}
	
}
