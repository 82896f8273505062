/*
 * Holds the localized text for review notifications, validation errors, review and participant
 * status names, and audited process operations. When the class is first loaded, its static
 * initializer has Eclipse NLS read the bundle named by BUNDLE_NAME. NLS then assigns each public
 * static String field the property value whose key equals the field name, so callers simply read
 * the fields after that.
 */
package com.ibm.rdm.fronting.server.common;

import org.eclipse.osgi.util.NLS;

/**
 * Extends NLS so that initializeMessages can fill the fields by reflection, which means the fields
 * must stay public, static and non-final. A field with no matching key gets NLS's missing-message
 * placeholder instead of real text. Renaming a field or a key on only one side breaks the link
 * without any compile error.
 */
public class CommonMessages extends NLS{
	/**
	 * The bundle base name, resolved from the class path root, so it names the messages.properties
	 * file beside this class; it must stay in step with that file's location and name.
	 */
	final static private String BUNDLE_NAME = "com.ibm.rdm.fronting.server.common.messages"; //$NON-NLS-1$
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
	}
	
	/**
	 * Display names for the kinds of item that the review messages refer to.
	 */
	public static String Project;
	public static String Artifact;
	public static String Requirement;
	/**
	 * Texts for notifications about artifacts added to or removed from a review; the subject and
	 * the message body are separate keys.
	 */
	public static String Artifact_Added_To_Review_Subject;
	public static String Artifact_Added_To_Review_Message;
	public static String Artifact_Removed_From_Review_Message;
	/**
	 * Error texts for failed review and participant-result validation, covering state changes,
	 * role-based state changes, structure changes and missing properties.
	 */
	public static String Error_No_Review_Resource_in_Model;
    public static String Error_Participant_Result_State_Change_Validation_Message;
    public static String Error_Participant_Result_Role_Based_State_Change_Validation_Message;
    public static String Error_Review_State_Change_Validation_Message;
    public static String Error_State_Change_Validation_Base_Message;
    public static String Error_Structure_Change_Validation_Message;
	public static String Error_Expected_Property_Message;
	public static String Participant_Result_Diff_Title;	
	public static String Property_Changed_Default;
	public static String Result_Message_Intro_Content;
	public static String Result_Property_Is_Done;
	public static String Result_Property_Result_Status;
	public static String Result_Property_Participant_Result_Status;
	public static String Review_Changed;
	/**
	 * Message bodies for review invitations, participant removal, and added or changed properties,
	 * plus the text pointing to the review itself.
	 */
	public static String Review_Invite_Message_Content;
	public static String Review_Message_Participant_Removed;
	public static String Review_Message_Property_Changed;
	public static String Review_Message_Property_Added;
	public static String Review_Message_Access_The_Review;
	public static String Review_Name_Changed;
	public static String Review_Participants_Changed;
	/**
	 * Display names of review properties, with NotSet as the text for a property that has no
	 * value.
	 */
	public static String Review_Property_Has_Artifact_Review;
	public static String Review_Property_Has_ParticipantResult;
	public static String Review_Property_DueDate;
	public static String Review_Property_Instruction;
	public static String Review_Property_NotSet;
	public static String Review_Property_Review_Role;
	public static String Review_Property_Review_Status;
	public static String Review_Property_Artifact_Id;
	
	/**
	 * Subjects for the started and deleted review notifications.
	 */
	public static String Review_Started_Message_Subject;
	public static String Review_Deleted_Message_Subject;
	
	/**
	 * Fallback texts for a notification subject and an unrecognized review status, plus the error
	 * for a review update the user may not make.
	 */
	public static String ReviewNotification_No_Subject;
	public static String Review_Status_Unknown;
	public static String Error_Unauthorized_Review_Update_Message;
	
	/**
	 * Display names for each review status, one field per status.
	 */
	public static String Review_Status_Draft;
	public static String Review_Status_Started;
	public static String Review_Status_Paused;
	public static String Review_Status_Complete;
	public static String Review_Status_Finalized;
	
	/**
	 * Display names for each participant result status. The Finalised spelling is part of the key,
	 * so it must match the properties file exactly as written.
	 */
	public static String Participant_Result_Status_NotStarted;
	public static String Participant_Result_Status_InProgress;
	public static String Participant_Result_Status_Reviewed;
	public static String Participant_Result_Status_Approved;
	public static String Participant_Result_Status_Disapproved;
	public static String Participant_Result_Status_Abstained;
	public static String Participant_Result_Status_Finalised;
	
	/**
	 * Display names for the three review roles.
	 */
	public static String Review_Role_Required_Reviewer;
	public static String Review_Role_Optional_Reviewer;
	public static String Review_Role_Approver;

	/**
	 * Parser, multi-request and service descriptor messages. The numbered OSLC and
	 * ServiceDescriptor names are keys in their own right and must keep their exact suffixes to
	 * match the bundle.
	 */
	public static String DescribeQueryResultsParser_Share_Document_Builder;
	public static String MultiRequestInvalidMethod;
	public static String MultiRequestInvalidLocation;
	public static String OSLC10ServiceDescriptor_13;
	public static String OSLC10ServiceDescriptor_2;
	public static String OSLC10ServiceDescriptor_5;
	public static String OSLC10ServiceDescriptor_8;
	public static String OSLC20ServiceDescriptor_14;
	public static String OSLC20ServiceDescriptor_18;
	public static String OSLC20ServiceDescriptor_3;
	public static String OSLC20ServiceDescriptor_5;
	public static String OSLC20ServiceDescriptor_7;
	public static String OSLC20ServiceDescriptor_9;
	public static String OSLC20ServiceDescriptor_10;
	public static String OSLC20ServiceDescriptor_11;
	public static String OSLC20ServiceDescriptor_12;
	public static String ProjectTemplateStatus_Error_Serializing_Model;
	public static String ServiceDescriptor_1;
	public static String ServiceDescriptor_3;
	public static String ParentOfLinkLabel;
	
	//
	// RRC and OSLC Compact rendering translatable messages
	//
	public static String Compact_Rendering_Not_Available;
	
	// RRC Audited Operations
	public static String Process_Operation_Category_RRS_Description;
    /**
     * Audited operations come in pairs, with one _Name and one _Description key per operation.
     * Adding an operation therefore means adding both fields and both properties.
     */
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
    public static String Process_Operation_SaveRRCxResource_Description;
    public static String Process_Operation_SaveRRCxResource_Name;
	public static String Process_Operation_MigrateReqProData_Description;
	public static String Process_Operation_MigrateReqProData_Name;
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
	 * A second operation category starts here, with its own save-link action and the operation for
	 * modifying any review.
	 */
	public static String Process_Operation_Category_CLM_Description;
	public static String Process_Operation_Action_Save_CLM_Link_Name;
	public static String Process_Operation_Action_Save_CLM_Link_Description;
	public static String Process_Operation_ModifyAnyReview_Name;
	public static String Process_Operation_ModifyAnyReview_Description;
}
