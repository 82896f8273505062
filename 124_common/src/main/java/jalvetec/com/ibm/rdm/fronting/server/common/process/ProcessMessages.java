/*
 * Holds the localized strings for process operations and categories. The static block loads the
 * bundle named messages through Eclipse NLS, which gives each public static String field the value
 * of the property key with the same name. Field names and keys must therefore match exactly.
 * Operation reads these fields while it initializes its enums, which makes this class initialize
 * first.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.process;

import org.eclipse.osgi.util.NLS;

public class ProcessMessages extends NLS {
	private static final String MESSAGES_BUNDLE = "messages"; //$NON-NLS-1$
	static {
		// This must run before any field is read; as a static initializer it runs on first use of
		// the class.
		initializeMessages(MESSAGES_BUNDLE, ProcessMessages.class);
	}

	/**
	 * The fields must stay public statics so that NLS can set them by reflection, and renaming one
	 * requires renaming its key in the bundle.
	 */
	public static String Process_Operation_Category_RRS_Description;
	public static String Process_Operation_ModifyTemplate_Description;
	public static String Process_Operation_ModifyTemplate_Name;
	public static String Process_Operation_ModifyAttributeGroup_Description;
	public static String Process_Operation_ModifyAttributeGroup_Name;
	
	public static String Process_Operation_ModifyReqProIntegration_Description;
	public static String Process_Operation_ModifyReqProIntegration_Name;
	public static String Process_Operation_ModifyDOORSIntegration_Description;
	public static String Process_Operation_ModifyDOORSIntegration_Name;
	
	public static String Process_Operation_ModifyResource_Description;
	public static String Process_Operation_ModifyResource_Name;
	public static String Process_Operation_ModifyReview_Description;
	public static String Process_Operation_ModifyReview_Name;
	public static String Process_Operation_ModifyType_Description;
	public static String Process_Operation_ModifyType_Name;
	public static String Process_Operation_ModifyComment_Description;
	public static String Process_Operation_ModifyComment_Name;
	public static String Process_Operation_ModifyReviewApproval_Description;
	public static String Process_Operation_ModifyReviewApproval_Name;
	public static String Process_Operation_ModifyPrivateQuery_Description;
	public static String Process_Operation_ModifyPrivateQuery_Name;
	public static String Process_Operation_ModifyPrivateTag_Description;
	public static String Process_Operation_ModifyPrivateTag_Name;

	public static String Process_Operation_ModifyProjectTemplate_Description;
	public static String Process_Operation_ModifyProjectTemplate_Name;
	public static String Process_Operation_CreateProjectSnapshot_Description;
	public static String Process_Operation_CreateProjectSnapshot_Name;
	
	public static String Process_Operation_Action_Modify_Description;
	public static String Process_Operation_Action_Modify_Name;
	
	/**
	 * The CLM category text and the save-link name and description supply OperationCategory.CLM
	 * and OperationInfo.SaveCLMLink.
	 */
	public static String Process_Operation_Category_CLM_Description;
	public static String Process_Operation_Action_Save_CLM_Link_Name;
	public static String Process_Operation_Action_Save_CLM_Link_Description;
}
