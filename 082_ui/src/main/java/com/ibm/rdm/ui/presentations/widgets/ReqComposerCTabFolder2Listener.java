/*
 * Adds close, minimize, maximize, restore and showList callbacks that take a
 * ReqComposerCTabFolderEvent, overloading the SWT tab folder listener's methods of the same names.
 */
package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.custom.CTabFolder2Listener;

public interface ReqComposerCTabFolder2Listener extends CTabFolder2Listener {
	public abstract void close(ReqComposerCTabFolderEvent event);
	public abstract void minimize(ReqComposerCTabFolderEvent event);
	public abstract void maximize(ReqComposerCTabFolderEvent event);
	public abstract void restore(ReqComposerCTabFolderEvent event);
	public abstract void showList(ReqComposerCTabFolderEvent event);
}
