/*
 * Holds the requirement UI's localized strings as public static fields. The static initializer
 * fills them from the messages bundle, matching each field name to a key of the same name.
 */
package com.ibm.rdm.requirement.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. NLS resolves it through the class loader, so moving or
	 * renaming the properties file needs this string changed as well.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.requirement.ui.messages"; //$NON-NLS-1$

	public static String RequirementEditModel_Doc_Based_Read_Only_Message;
	public static String RequirementDescriptionDirectEditPolicy_0;
	public static String ManageRequirementHeaderFigure_0;
	public static String ManageRequirementHeaderFigure_1;
	public static String RequirementHeaderDescriptionEditPart_0;
	public static String ExtractRequirementAction_ErrorExtractingRequirementFromTable;
	public static String ReqTypeMenu_0;
	public static String CreateRequirementAction_0;
	public static String CreateRequirementAction_1;
	public static String CreateRequirementAction_2;
	public static String ManagedRequirementActionLabel_0;
	public static String ManagedRequirementActionLabel_1;
	public static String ManagedRequirementActionLabel_2;
	public static String ManagedRequirementActionLabel_3;
	public static String ManagedRequirementActionLabel_4;
	public static String NewRequirementWizard_0;
	public static String NewRequirementWizard_1;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor stops instantiation, since only the static fields are used.
	 */
	private Messages() {
	}
}
