/*
 * Holds the localized strings for the window title, the top-level menus and the New submenu as
 * public static fields, filled when the class loads.
 */
package com.ibm.rdm.ui.application;

import org.eclipse.osgi.util.NLS;

public class RDMApplicationMessages extends NLS{
	public static String RDMApplication_Application_title;
	public static String RDMApplication_Menu_File_label;
	public static String RDMApplication_Menu_Edit_label;
	public static String RDMApplication_Menu_Window_label;
	public static String RDMApplication_Menu_Help_label;
	public static String RDMApplication_Menu_Navigate_label;
	public static String RDMApplication_Action_New_label;
	
	static{
		// Fills each field from the bundle key of the same name.
		NLS.initializeMessages("com.ibm.rdm.ui.application.messages", RDMApplicationMessages.class); //$NON-NLS-1$
	}
	
	private RDMApplicationMessages(){
		//no instance
	}
}
