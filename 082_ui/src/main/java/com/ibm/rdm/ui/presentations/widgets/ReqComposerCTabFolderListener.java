/*
 * Adds to the SWT tab folder listener one itemClosed callback taking a ReqComposerCTabFolderEvent.
 */
package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.custom.CTabFolder2Listener;

public interface ReqComposerCTabFolderListener extends CTabFolder2Listener {
	public abstract void itemClosed(ReqComposerCTabFolderEvent event);
}
