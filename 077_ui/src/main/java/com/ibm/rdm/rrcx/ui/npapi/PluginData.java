/*
 * Holds data about one plugin instance as public fields: its URL, XML, cookies, native handles,
 * size, shell and workbench window.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class PluginData {

	public String url;
	public String xml;
	public String objecttype;
	public String cookies;
	public long plugin;
	public int width;
	public int height;
	public Shell shell;
	public long hwnd;
	public IWorkbenchWindow window;
}
