package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * A ReqComposerCTabFolder drawn with simple (square) tabs.
 */
public class ReqComposerSimpleCTabFolder extends ReqComposerCTabFolder {

	public ReqComposerSimpleCTabFolder(Composite parent, int style) {
		super(parent, style);
		// Square tabs are switched on after the superclass has installed its renderer.
		setSimple(true);
	}
}
