package com.ibm.rdm.fronting.server.common;

import org.eclipse.osgi.util.NLS;

/**
 * NLS-style message holder; each public String field takes the value of the message key with the
 * same name, so renaming a field also requires renaming its key.
 */
public class CommonMessages extends NLS
{
	/**
	 * Base name of the properties bundle whose keys must match the field names below.
	 */
	public static final String BUNDLE_NAME = "messages";

	/**
	 * The fields are instance fields rather than static ones, so a value is available only through
	 * an instance populated for a locale.
	 */
	public String Project;
	public String Artifact;
	public String Requirement;
	public String Review;
	/** 0={0} - project context name, 1={1} - name of artifact added, 2={2} - name of review */
	public String Artifact_Added_To_Review_Subject;
	/** 0={0} - project context name, 1={1} - name of artifact added, 2={2} - name of review, 
	 *  3={3} - WebUI server URI, 4={4} - review URI
	 */
    public String Artifact_Added_To_Review_Message;
	/** 0={0} - project context name, 1={1} - name of artifact removed, 2={2} - name of review, 
	 *  3={3} - WebUI server URI, 4={4} - review URI
	 */
    public String Artifact_Removed_From_Review_Message;
    /** error message */
	public String Error_No_Review_Resource_in_Model;
	/** error message */
	public String Error_Participant_Result_State_Change_Validation_Message;
	/**
	 * Used for the role-based form of the participant result state change validation error.
	 */
	public String Error_Participant_Result_Role_Based_State_Change_Validation_Message;
	/** error message */
	public String Error_Review_State_Change_Validation_Message;
	/** error message */
	public String Error_State_Change_Validation_Base_Message;
	/** error message */
	public String Error_Structure_Change_Validation_Message;
	/** 0={0} - property name */
	public String Error_Expected_Property_Message;
	/** 0={0} - review name 1={1} the participant name, 2={3} the participant state. **/
	public String Participant_Result_Diff_Title;
	/** 0={0} - Property name 1={1} - Original value 2={2} - Current value. **/
	public String Property_Changed_Default;
	/** When a result is created for a review: 0={0} - review name */
	public String Result_Message_Intro_Content;
	/**
	 * Label for the done flag on a result.
	 */
	public String Result_Property_Is_Done;
	public String Result_Property_Result_Status;
	public String Result_Property_Participant_Result_Status;

	/**
	 * Notification text used when a review changes; placeholders, if any, are defined by the
	 * bundle text.
	 */
	public String Review_Changed;
	/** 0={0} - review name */
	public String Review_Invite_Message_Content;
	/** 0={0} - participant name */
	public String Review_Message_Participant_Removed;
	/** 0={0} - the property name, 1={1} - the property old value, 2={2} - the property new value . */
	public String Review_Message_Property_Changed;
	/** 0={0} - the property name, 1={1} - the property value. **/
	public String Review_Message_Property_Added;
	/**
	 * Text that directs recipients to open the review.
	 */
	public String Review_Message_Access_The_Review;
	public String Review_Name_Changed;
	public String Review_Participants_Changed;
	public String Review_Property_Has_Artifact_Review;
	public String Review_Property_Has_ParticipantResult;
	public String Review_Property_DueDate;
	public String Review_Property_Instruction;
	/**
	 * Shown in place of a property value that has not been set.
	 */
	public String Review_Property_NotSet;
	public String Review_Property_Review_Role;
	/** the review status */
	public String Review_Property_Review_Status;
	/** the artifact id of the review */
	public String Review_Property_Artifact_Id;
	/** 0={0} - review name 1={1} - the user name that started the review*/
	public String Review_Started_Message_Subject;

	/** 0={0} - review name */
	public String Review_Deleted_Message_Subject;
	/**
	 * Fallback subject for a review notification that has no subject of its own.
	 */
	public String ReviewNotification_No_Subject;
	public String Review_Status_Unknown;
	public String Review_Created_By;

	/** the title of the undefined default value */
	public String DataTypeEnumeration_title_undefined_defaultvalue;

	/** error message */
	public String Error_Unauthorized_Review_Update_Message;
	
	/** State Name */
	public String Review_Status_Draft;
	/** State Name */
	public String Review_Status_Started;
	/** State Name */
	public String Review_Status_Paused;
	/** State Name */
	public String Review_Status_Complete;
	/** State Name */
	public String Review_Status_Finalized;

	/** State Name */
	public String Participant_Result_Status_NotStarted;
	/** State Name */
	public String Participant_Result_Status_InProgress;
	/** State Name */
	public String Participant_Result_Status_Reviewed;
	/** State Name */
	public String Participant_Result_Status_Approved;
	/** State Name */
	public String Participant_Result_Status_Disapproved;
	/** State Name */
	public String Participant_Result_Status_Abstained;
	/** State Name */
	public String Participant_Result_Status_Finalised;

	/** Role Name */
	public String Review_Role_Required_Reviewer;
	/** Role Name */
	public String Review_Role_Optional_Reviewer;
	
	/** Role Name */
	public String Review_Role_Approver;
	
	/** Reporting help */
	public String DescribeQueryResultsParser_Share_Document_Builder;
	
	/**
	 * 0 = HTTP method, 1 = list of valid methods
	 */
	public String MultiRequestInvalidMethod;

	/**
	 * Numbered OSLC 1.0 descriptor strings; the suffix is only a key and does not define an order.
	 */
	public String OSLC10ServiceDescriptor_13;
	/** String that should be use as top-level service-provider title for all RDM services */
	public String OSLC10ServiceDescriptor_2;
	/** Title of query capability (Update artifact details) in a service providerused where OSLC 1.0 service providers have a query capability to support RDF POST updates */
	public String OSLC10ServiceDescriptor_5;

	/** project title on links **/
	public String OSLC10ServiceDescriptor_8;

	/**
	 * Numbered OSLC 2.0 descriptor strings; keep each field name identical to its key when adding
	 * entries.
	 */
	public String OSLC20ServiceDescriptor_14;
	
	/** 0 = media type, for example a list contains media types: media, graphic, and audio.*/
	public String OSLC20ServiceDescriptor_18;

	/** description for query resouce, used for query resource description property */
	public String OSLC20ServiceDescriptor_3;
	/** OSLC Web UI Service Description title for ServiceProviderCatalog Property project.title value */
	public String OSLC20ServiceDescriptor_5;
	/** title on initial creation UI for new requirement when using FullCreate as default mode */
	public String OSLC20ServiceDescriptor_7;
	/** OSLC Web UI Service Description title for ServiceProviderCatalog Property project Property dialogs.itemName */
	public String OSLC20ServiceDescriptor_9;
	/**
	 * Undocumented OSLC 2.0 descriptor string; look at its value in the bundle before reusing it.
	 */
	public String OSLC20ServiceDescriptor_19;

	// Dialogs
	
	/** OSLC Web UI Service Description title for Creation Dialog Property Label */
	public String OSLC20ServiceDescriptor_10;
	/** OSLC Web UI Service Description title for Creation Dialog Property description */
	public String OSLC20ServiceDescriptor_11;
	/** OSLC Web UI Service Description title for Creation Dialog Property fastpath.iconURI value */
	public String OSLC20ServiceDescriptor_12;
	/** OSLC Web UI Service Description title for Creation Dialog Property fastpath.label value */
	public String OSLC20ServiceDescriptor_15;
	/**
	 * The 20, 21 and 22 entries carry no description here; check their bundle values before
	 * changing them.
	 */
	public String OSLC20ServiceDescriptor_20;
	public String OSLC20ServiceDescriptor_21;
	public String OSLC20ServiceDescriptor_22;
	
	/** error message */
	public String ProjectTemplateStatus_Error_Serializing_Model;
	
	/**String error message for ServiceDescriptor**/	
	public String ServiceDescriptor_1;
	
	/**String error message for ServiceDescriptor**/	
	public String ServiceDescriptor_3;
	
	/**String for parent of label in requirement links**/
	public String ParentOfLinkLabel;
	
	/**
	 * String error message for document type where oslc compact is not available
	 */
	public String Compact_Rendering_Not_Available;
	
	/**String error message for DNGExtendedServiceDescriptor**/	
	public String DNGExtendedServiceDescriptor_1;
	/**
	 * Further service descriptor messages that follow DNGExtendedServiceDescriptor_1.
	 */
	public String DNGExtendedServiceDescriptor_2;
	public String DNGExtendedServiceDescriptor_3;
	public String DNGExtendedServiceDescriptor_4;
	public String DNGExtendedServiceDescriptor_5;
	public String DNGExtendedServiceDescriptor_6;
	public String DNGExtendedServiceDescriptor_7;
	/**
	 * Process operation labels come in Name and Description pairs; add and remove both members of
	 * a pair together.
	 */
	public String Process_Operation_ModifyTemplate_Description;
	public String Process_Operation_ModifyTemplate_Name;
	public String Process_Operation_ModifyPublicTag_Description;
	public String Process_Operation_ModifyPublicTag_Name;
	public String Process_Operation_ModifyPublicView_Description;
	public String Process_Operation_ModifyPublicView_Name;
	public String Process_Operation_ManageViewSchedule_Name;
	public String Process_Operation_ManageViewSchedule_Description;
	public String Process_Operation_CreateTemplate_Description;
	public String Process_Operation_CreateTemplate_Name;
	public String Process_Operation_MigrateReqProData_Description;
	public String Process_Operation_MigrateReqProData_Name;
	public String Process_Operation_ModifyReview_Description;
	public String Process_Operation_ModifyReview_Name;
	public String Process_Operation_ModifyType_Description;
	public String Process_Operation_ModifyType_Name;
	public String Process_Operation_ModifyComment_Description;
	public String Process_Operation_ModifyComment_Name;
	public String Process_Operation_ModifyReviewApproval_Description;
	public String Process_Operation_ModifyReviewApproval_Name;
	public String Process_Operation_ModifyPrivateQuery_Description;
	public String Process_Operation_ModifyPrivateQuery_Name;
	public String Process_Operation_ModifyPrivateTag_Description;
	public String Process_Operation_ModifyPrivateTag_Name;
	public String Process_Operation_ModifyProjectTemplate_Description;
	public String Process_Operation_ModifyProjectTemplate_Name;
	public String Process_Operation_ManageReqIF_Description;
	public String Process_Operation_ManageReqIF_Name;
	public String Process_Operation_ImportReqIF_Description;
	public String Process_Operation_ImportReqIF_Name;
	public String Process_Operation_ExportReqIF_Description;
	public String Process_Operation_ExportReqIF_Name;
	public String Process_Operation_CreateProjectSnapshot_Description;
	public String Process_Operation_CreateProjectSnapshot_Name;
	public String Process_Operation_CreateModuleBaseline_Description;
	public String Process_Operation_CreateModuleBaseline_Name;
	public String Process_Operation_Action_Modify_Description;
	public String Process_Operation_Action_Modify_Name;
	public String Process_Operation_Action_Save_CLM_Link_Name;
	public String Process_Operation_Action_Save_CLM_Link_Description;
	public String Process_Operation_ModifyAnyReview_Name;
	public String Process_Operation_ModifyAnyReview_Description;
	/**
	 * Log and error texts about rejected paths and URLs. The field names keep their current
	 * spelling because they must match the bundle keys.
	 */
	public String PathTrasversal_Vulnerability;
	public String PathTrasversal_Vulnerability_Request_Log;
	public String PathTrasversal_Vulnerability_EmptyFile;
	public String SafeUrl_Vulnerability_Exception_Log;
	public String SafeUrl_Vulnerability_Request_Log;
	/**
	 * Log text for a property that a ReqIF import did not expect.
	 */
	public String ReqifImport_UnexpectedProperty_Log;
	/**
	 * Folder name used for module assets.
	 */
	public String Module_AssetFolderName;
	public String ExplanatoryTextForDefaultDiagramDuringConversion;
}
