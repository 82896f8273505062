/*
 * Holds the sidebar's localized strings. The static block has NLS fill each public static String
 * field from the messages bundle, matching keys to field names. The private constructor prevents
 * instances.
 */
package com.ibm.rdm.ui.sidebar;

import org.eclipse.osgi.util.NLS;

public class SidebarMessages extends NLS {
	
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.sidebar.messages";//$NON-NLS-1$

	public static String Overview_Loading_Title;
	public static String Overview_Artifact_Title;
	public static String Overview_Project_Title;
	public static String OverviewSection_Attribute_Groups;
	public static String OverviewSection_Sync_Documents;
	public static String Copy_Link;
	public static String Copy_Web_Link;
	public static String Created_On;
	public static String Modified_By;
	public static String Modified_On;
	public static String Project;
	public static String Project_Members;
	/**
	 * A MessageFormat pattern; PropertyFigure passes the property name as argument 0.
	 */
	public static String Property_FigureNameWithSeparator; 
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, SidebarMessages.class);
	}

	private SidebarMessages() {
	}
}
