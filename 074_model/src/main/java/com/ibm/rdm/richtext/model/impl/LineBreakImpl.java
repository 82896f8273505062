/*
 * Models a line break as a leaf in the rich-text flow, with a carriage return as its text, a size
 * of one and a localized display name.
 */
package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.Messages;

import org.eclipse.emf.ecore.EClass;

public class LineBreakImpl extends FlowLeafImpl
		implements LineBreak {

	protected LineBreakImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RichtextPackage.Literals.LINE_BREAK;
	}

	/**
	 * A LineBreak is represented as a CR.
	 */
	public String getText() {
		return "\r"; //$NON-NLS-1$
	}

	public String getDisplayName() {
		return Messages.LineBreak;
	}

	@Override
	public int size() {
		// One unit, matching the single character that getText returns.
		return 1;
	}

}
