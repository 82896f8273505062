/*
 * Holds the texts of the file-system core plug-in as public static String fields that Eclipse NLS
 * fills in when the class is first loaded. The static initializer passes the bundle name and this
 * class to NLS.initializeMessages. That call reads the properties file and assigns each key's text
 * to the field of the same name. Callers then read the fields directly.
 */
package com.ibm.team.filesystem.rcp.core.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the file-system core plug-in, read from messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * Base name of the bundle, without the .properties suffix. NLS resolves it through the class
	 * loader and tries locale variants such as messages_de before the default file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.filesystem.rcp.core.internal.messages"; //$NON-NLS-1$

	/**
	 * Each field name must equal a key in messages.properties exactly. If a field has no matching
	 * key, NLS sets it to a text naming the missing message instead of leaving it null.
	 */
	public static String BaseChangeLogEntryVisitor_0;
	public static String BaseChangeLogEntryVisitor_1;
	public static String BaseChangeLogEntryVisitor_INCOMING;
	public static String BaseChangeLogEntryVisitor_OUTGOING;
	public static String BaseChangeLogEntryVisitor_MULTIPLE_WORKITEM_NUMBERS_AND_SINGLE_NAME;
	public static String BaseChangeLogEntryVisitor_OSLC_NUMBER_AND_SUMMARY;
	public static String BaseChangeLogEntryVisitor_WORKITEM_LIST_GENERATOR;
	public static String BaseChangeLogEntryVisitor_WORKITEM_NUMBER_AND_SUMMARY;
	public static String ChangeLogCustomizer_UNRESOLVED_PATH;
	public static String EclipseChangeLogEntryVisitor_BASELINE_NAME_CREATOR;
	public static String EclipseChangeLogEntryVisitor_BASELINE_NAME_DATE;
	public static String EclipseChangeLogEntryVisitor_BASELINE_NAME_MISSING;
	public static String EclipseChangeLogEntryVisitor_BASELINE_NUMBER_NAME;
	public static String EclipseChangeLogEntryVisitor_BASELINE_TITLE;
	public static String EclipseChangeLogEntryVisitor_CHANGESET_AND_CREATOR;
	public static String EclipseChangeLogEntryVisitor_CHANGESET_AND_DATE;
	public static String EclipseChangeLogEntryVisitor_COMPONENT;
	public static String EclipseChangeLogEntryVisitor_COMPONENT_ADDED;
	public static String EclipseChangeLogEntryVisitor_COMPONENT_REMOVED;
	public static String EclipseChangeLogEntryVisitor_MISSING_CHANGESET_COMMENT;
	public static String EclipseChangeLogEntryVisitor_WORKITEM_TEXT_AND_CHANGESET_COMMENT;
	public static String ExternalCompareToolsUtil_0;
	public static String ExternalCompareToolsUtil_1;
	public static String ExternalCompareToolsUtil_3;
	public static String ExternalCompareToolsUtil_4;
	public static String ExternalCompareToolsUtil_5;
	public static String ExternalCompareToolsUtil_6;
	public static String ExternalCompareToolsUtil_7;
	public static String ExternalCompareToolsUtil_8;
	public static String ExternalCompareToolsUtil_9;
	public static String GenerateChangeLogOperation_INITIAL_STATUS;
	public static String GenerateChangeLogOperation_MISSING_CHANGESET;
	public static String GenerateChangeLogOperation_PREFETCH_BASELINES;
	public static String GenerateChangeLogOperation_PREFETCH_CHANGESETS;
	public static String GenerateChangeLogOperation_PREFETCH_COMPONENTS;
	public static String GenerateChangeLogOperation_REFLECTION_FAILED;
	public static String GenerateChangeLogOperation_RESOLVING_CONTRIBUTORS;
	public static String GenerateChangeLogOperation_RESOLVING_PATHS_IN_CHANGE_SET;
	public static String GenerateChangeLogOperation_RESOLVING_WORKITEMS;
	public static String GenerateChangeLogOperation_STATUS_PREFETCH;

	static {
		// Runs once at class initialization, so reading any field first loads the texts. NLS
		// writes the fields by reflection, which is why they are public, static and not final.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are used, so no instance is ever made.
	 */
	private Messages() {
	}
}
