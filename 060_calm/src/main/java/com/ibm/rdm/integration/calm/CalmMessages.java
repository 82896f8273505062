/*
 * Loads localized user-interface strings into static fields through Eclipse's NLS mechanism. When
 * the class is first initialized, the static block passes the bundle name and this class to
 * NLS.initializeMessages. That call assigns to each public static String field the value of the
 * property whose key equals the field's name. Callers then read the fields directly as constants;
 * the class holds nothing else and is never instantiated.
 */
package com.ibm.rdm.integration.calm;

import org.eclipse.osgi.util.NLS;

public class CalmMessages extends NLS {
    /**
     * Base name of the properties file that supplies the values. NLS derives locale-specific file
     * names from it, so moving or renaming the file means changing this constant.
     */
    private static final String BUNDLE_NAME = "com.ibm.rdm.integration.calm.messages"; //$NON-NLS-1$


	/**
	 * Every field below must stay public, static and non-final so NLS can assign it reflectively.
	 * Its name must match a key in the bundle exactly. A field with no matching key gets a
	 * placeholder message instead of being left null, so renaming a field without renaming its key
	 * shows that placeholder in the UI.
	 */
	public static String AttemptLoginJob_AttemptLoginJobName;

	public static String AttemptLoginJob_TestingConnection;

	public static String AttemptLoginJob_Unauthorized;

	public static String AttemptLoginJob_UnknownConnectionError;

	public static String CalmLinkUtil_BackLinkFailedMessage;

	public static String CalmLinkUtil_DevelopmentItems;

	public static String CalmLinkUtil_FailedTestCases;
	
	public static String CalmLinkUtil_NoTestCases;

	public static String CalmLinkUtil_NoDevelopmentItems;

	public static String CalmLinkUtil_OpenDevelopmentItems;

	public static String CalmLinkUtil_PassedTestCases;

	public static String CalmLinkUtil_ReadyForTestingDevelopmentItems;

	public static String CalmLinkUtil_ReciprocalLinkFailedTitle;

	public static String CalmLinkUtil_ReciprocalLinkFailedMessage;

	public static String CalmLinkUtil_ReciprocalLinkFailedOkButton;

	public static String CalmLinkUtil_ResolvedDevelopmentItems;

	public static String CalmLinkUtil_TestCases;

	public static String CalmLinkUtil_UnattemptedTestCases;

	/**
	 * NLS matches fields to keys by name, so the order of declarations does not matter and new
	 * entries can go anywhere in the class.
	 */
	public static String CalmLoginComposite_Login;

	public static String CalmLoginComposite_Cancel;

	public static String CalmLoginComposite_LoginTo;
	
	public static String CalmOutgoingLinkCompositeFigure_LoadingLinks;

	public static String CalmOutgoingLinkCompositeFigure_RefreshLinks;

	public static String CalmOutgoingLinkFigure_LoadingText;

	public static String CalmOutgoingLinkFigure_RenderingLinkJobTitle;
	
	public static String CalmSelectionDialog_ChooseExisting;

	public static String CalmSelectionDialog_CreateNew;

	public static String CalmSelectionDialog_NoOptionsAvailable;

	public static String CalmSelectionDialog_ParseErrorTitle;

	public static String CalmSelectionDialog_ProjectAreas;

	public static String CopyCalmLinkAction_CopyLink;

	public static String CreateCalmLinkAction_ImplementedBy;

	public static String CreateCalmLinkAction_LinkCreationFailedMessage;

	public static String CreateCalmLinkAction_LinkCreationFailedTitle;

	public static String CreateCalmLinkAction_LinkToDevelopmentPlan;

	public static String CreateCalmLinkAction_LinkToTestPlan;

	public static String CreateCalmLinkAction_ValidatedBy;

	public static String CreateCalmLinkOperation_BackLinkWarningTitle;

	public static String CreateCalmLinkOperation_CreatingLink;

	public static String DeleteCalmLinkAction_ConfirmDeleteLinkMessage;

	public static String DeleteCalmLinkAction_ConfirmDeleteLinkTitle;

	public static String DeleteCalmLinkAction_DeleteLink;

	public static String DeleteCalmLinkAction_LinkDeletionFailedMessage;

	public static String DeleteCalmLinkAction_LinkDeletionFailedTitle;

	public static String DeleteCalmLinkOperation_DeletingLink;

	/**
	 * Like every other field, these unprefixed names must match their bundle keys character for
	 * character, including case.
	 */
	public static String Implemented_By;

	public static String Implemented_By_Count;
	
	public static String RichHoverWidget_OpenItem;

	public static String SaveAsDevelopmentItemAction_DevelopmentItem;

	public static String SaveAsTestCaseAction_TestCase;

	public static String ServiceProvidersPreferencePage_Connect;

	public static String ServiceProvidersPreferencePage_Connected;

	public static String ServiceProvidersPreferencePage_ConnectionError;

	public static String ServiceProvidersPreferencePage_ConnectionLegend;

	public static String ServiceProvidersPreferencePage_Disconnect;

	public static String ServiceProvidersPreferencePage_Disconnected;

	public static String ServiceProvidersPreferencePage_Edit;

	public static String ServiceProvidersPreferencePage_ErrorSavingCredentials;

	public static String ServiceProvidersPreferencePage_LinkType;

	public static String ServiceProvidersPreferencePage_Password;

	public static String ServiceProvidersPreferencePage_Reconnect;

	public static String ServiceProvidersPreferencePage_ReconnectMessage;

	public static String ServiceProvidersPreferencePage_ServiceProviders;

	public static String ServiceProvidersPreferencePage_URL;

	public static String ServiceProvidersPreferencePage_UserID;

	public static String ServiceProvidersPreferencePage_Username;
	
	public static String UserCredentialsDialog_LogInToProjectArea;

	public static String UserLoginWidget_ConnectToRepository;

	public static String UserLoginWidget_Server;
	
	public static String UserLoginWidget_UnableToSaveCredentialsMessage;

	public static String UserLoginWidget_UnableToSaveCredentialsTitle;

	public static String Validated_By;

	public static String Validated_By_Count;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, CalmMessages.class);
    }

    /**
     * Private so the class is used only through its static fields; NLS fills them when the class
     * is initialized, so no instance is ever needed.
     */
    private CalmMessages() {}
}
