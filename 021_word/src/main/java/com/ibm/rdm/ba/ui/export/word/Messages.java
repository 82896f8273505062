/*
 * Holds the localized labels used by the glossary and term export.
 */
package com.ibm.rdm.ba.ui.export.word;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * NLS fills each public static field from the bundle key of the same name when the class
	 * loads.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ba.ui.export.word.messages"; //$NON-NLS-1$

	public static String GlossaryDocWriter_Related_Terms;
	public static String GlossaryDocWriter_Synonyms;
	public static String GlossaryDocWriter_Abbreviation;
	public static String GlossaryDocWriter_Definition;
	public static String GlossaryDocWriter_Name_Colon_Desc;
	public static String GlossaryDocWriter_No_Terms;
	public static String GlossaryDocWriter_Status;
	public static String GlossaryDocWriter_Terms;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so no instance is created.
	 */
	private Messages() {
	}
}
