/*
 * Underlines a Link's text while the pointer is over it by wrapping the text in an anchor on enter
 * and restoring the saved text on exit.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Link;

public class ReqComposerLinkHoverListener extends MouseTrackAdapter {
	public static final String ANCHOR_TAG = "<a>"; //$NON-NLS-1$
	public static final String END_ANCHOR_TAG = "</a>"; //$NON-NLS-1$
	
	private Link link;
	private String originalStr;
	
	public ReqComposerLinkHoverListener(Link link) {
		super();
		this.link = link;
	}
	
	@Override
	public void mouseEnter(MouseEvent e) {
		// Saved here so that mouseExit can put back the text without the anchor tags.
		originalStr = link.getText();
		link.setText(ANCHOR_TAG + originalStr + END_ANCHOR_TAG);
	}
	
	@Override
	public void mouseExit(MouseEvent e) {
		link.setText(originalStr);
	}
}
