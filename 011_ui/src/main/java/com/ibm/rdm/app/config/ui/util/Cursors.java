/*
 * Holds two shared SWT cursors, help and wait, created once when the class loads.
 */
package com.ibm.rdm.app.config.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;

public class Cursors {
	public static final Cursor CURSOR_HELP = new Cursor(null, SWT.CURSOR_HELP); 	
	public static final Cursor CURSOR_BUSY = new Cursor(null, SWT.CURSOR_WAIT); 	  	
}
