/*
 * Binds a rich-text TextRun model to a flow leaf edit part whose debug border is a TextRunBorder.
 */
package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.FlowBorder;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.richtext.figures.TextRunBorder;

import org.eclipse.emf.ecore.EObject;

public class TextRunPart extends AbstractFlowLeafPart<TextRun> {

	public TextRunPart(EObject model) {
		super(model);
	}

	/**
	 * Each call returns a new border instance.
	 */
	protected FlowBorder createDebugBorder() {
		return new TextRunBorder();
	}

}
