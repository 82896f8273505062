package com.ibm.rdm.ui.presentations.widgets;

/**
 * A tab of a ReqComposerSimpleCTabFolder (or of any ReqComposerCTabFolder).
 */
public class ReqComposerSimpleCTabItem extends ReqComposerCTabItem {

	/**
	 * Takes any ReqComposerCTabFolder as parent, not only a simple one.
	 */
	public ReqComposerSimpleCTabItem(ReqComposerCTabFolder parent, int style) {
		super(parent, style);
	}

	public ReqComposerSimpleCTabItem(ReqComposerCTabFolder parent, int style, int index) {
		super(parent, style, index);
	}
}
