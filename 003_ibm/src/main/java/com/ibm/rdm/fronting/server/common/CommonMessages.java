/*
 * Declares a message holder built on the Eclipse NLS class, with one public String field per piece
 * of user-facing or log text. The field names act as message keys, and BUNDLE_NAME names the
 * bundle they belong to. The fields fall into groups: generic resource nouns, review notification
 * and validation text, review and participant-result status labels, review roles, service
 * descriptor strings, paired names and descriptions for process operations, and request-check log
 * messages. No field has an initializer, so each is null until something assigns it.
 */
package com.ibm.rdm.fronting.server.common;

import org.eclipse.osgi.util.NLS;

public class CommonMessages extends NLS {
	/**
	 * The only constant in the class; every other member is an instance String field.
	 */
	public static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

  /**
   * Generic resource nouns that other messages in this class can refer to.
   */
  public  String Project;
  
  public  String Artifact;
  
  public  String Requirement;
  
  public  String Review;

  /**
   * Subject and body texts for notifications sent when artifacts are added to or removed from a
   * review.
   */
  public  String Artifact_Added_To_Review_Subject;
  
  public  String Artifact_Added_To_Review_Message;
  
  public  String Artifact_Removed_From_Review_Message;

  /**
   * Validation error texts for review and participant-result changes, including a shared base
   * message and a role-based variant.
   */
  public  String Error_No_Review_Resource_in_Model;

  public  String Error_Participant_Result_State_Change_Validation_Message;

  public  String Error_Participant_Result_Role_Based_State_Change_Validation_Message;

  public  String Error_Review_State_Change_Validation_Message;

  public  String Error_State_Change_Validation_Base_Message;

  public  String Error_Structure_Change_Validation_Message;

  public  String Error_Expected_Property_Message;
  
  /**
   * Labels used when describing what changed in a review or a participant result.
   */
  public  String Participant_Result_Diff_Title;
  
  public  String Property_Changed_Default;
  
  public  String Result_Message_Intro_Content;
  
  public  String Result_Property_Is_Done;
  
  public  String Result_Property_Result_Status;
  
  public  String Result_Property_Participant_Result_Status;
  
  public  String Review_Changed;
  
  /**
   * Body fragments for review invitation and change messages, including the line that points a
   * participant to the review.
   */
  public  String Review_Invite_Message_Content;
  
  public  String Review_Message_Participant_Removed;
  
  public  String Review_Message_Property_Changed;
  
  public  String Review_Message_Property_Added;

  public  String Review_Message_Access_The_Review;  
  
  public  String Review_Name_Changed;
  
  public  String Review_Participants_Changed;
  
  /**
   * Display names for review properties; Review_Property_NotSet covers a property with no value.
   */
  public  String Review_Property_Has_Artifact_Review;
  
  public  String Review_Property_Has_ParticipantResult;
  
  public  String Review_Property_DueDate;
  
  public  String Review_Property_Instruction;
  
  public  String Review_Property_NotSet;
  
  public  String Review_Property_Review_Role;
  
  public  String Review_Property_Review_Status;
  
  public  String Review_Property_Artifact_Id;
  
  /**
   * Subjects for review start and deletion notices; ReviewNotification_No_Subject applies when a
   * notice has none.
   */
  public  String Review_Started_Message_Subject;
  
  public  String Review_Deleted_Message_Subject;
  
  public  String ReviewNotification_No_Subject;
  
  public  String Review_Status_Unknown;
  
  public  String Review_Created_By;
  
  public  String DataTypeEnumeration_title_undefined_defaultvalue;  
  
  public  String Error_Unauthorized_Review_Update_Message;

  /**
   * One label per review status, from draft through finalized.
   */
  public  String Review_Status_Draft;

  public  String Review_Status_Started;
 
  public  String Review_Status_Paused;
  
  public  String Review_Status_Complete;
  
  public  String Review_Status_Finalized;
  
  /**
   * One label per participant-result status.
   */
  public  String Participant_Result_Status_NotStarted;
  
  public  String Participant_Result_Status_InProgress;
  
  public  String Participant_Result_Status_Reviewed;
  
  public  String Participant_Result_Status_Approved;
  
  public  String Participant_Result_Status_Disapproved;

  public  String Participant_Result_Status_Abstained;

  public  String Participant_Result_Status_Finalised;
  
  /**
   * Labels for the three review roles a participant can hold.
   */
  public  String Review_Role_Required_Reviewer;
  
  public  String Review_Role_Optional_Reviewer;
  
  public  String Review_Role_Approver;
  
  public  String DescribeQueryResultsParser_Share_Document_Builder;
  
  public  String MultiRequestInvalidMethod;

  /**
   * Service descriptor strings keyed by class name and a number suffix, used as they stand.
   */
  public  String OSLC10ServiceDescriptor_13;
  
  public String OSLC10ServiceDescriptor_2;
  
  public  String OSLC10ServiceDescriptor_5;
  
  public  String OSLC10ServiceDescriptor_8;
  
  public  String OSLC20ServiceDescriptor_14;
  
  public  String OSLC20ServiceDescriptor_18;

  public  String OSLC20ServiceDescriptor_3;

  public  String OSLC20ServiceDescriptor_5;

  public  String OSLC20ServiceDescriptor_7;

  public  String OSLC20ServiceDescriptor_9;
  
  public  String OSLC20ServiceDescriptor_19;
  
  public  String OSLC20ServiceDescriptor_10;
  
  public  String OSLC20ServiceDescriptor_11;
  
  public  String OSLC20ServiceDescriptor_12;
  
  public  String OSLC20ServiceDescriptor_15;
  
  public  String OSLC20ServiceDescriptor_20;

  /**
   * Error text used when a project template model cannot be serialized.
   */
  public  String ProjectTemplateStatus_Error_Serializing_Model;
  
  public  String ServiceDescriptor_1;
  
  public  String ServiceDescriptor_3;
  
  public  String ParentOfLinkLabel;
  
  /**
   * Text shown when a compact rendering cannot be produced.
   */
  public  String Compact_Rendering_Not_Available;
  
  /**
   * Four numbered strings for the extended service descriptor.
   */
  public String DNGExtendedServiceDescriptor_1;
  public String DNGExtendedServiceDescriptor_2;
  public String DNGExtendedServiceDescriptor_3;
  public String DNGExtendedServiceDescriptor_4;
  
  /**
   * Each process operation has a Name and a Description field, and the two are kept as a pair.
   * Adding an operation means adding both fields.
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
  public String Process_Operation_ClearSuspicion_Name;
  public String Process_Operation_ClearSuspicion_Description;
  
  /**
   * Log and error texts for rejected request paths and URLs, plus a log line for an unexpected
   * property met during ReqIF import.
   */
  public String PathTrasversal_Vulnerability;
  public String PathTrasversal_Vulnerability_Request_Log;
  public String PathTrasversal_Vulnerability_EmptyFile;
  public String SafeUrl_Vulnerability_Exception_Log;
  public String SafeUrl_Vulnerability_Request_Log;
  public String ReqifImport_UnexpectedProperty_Log;
  
  /**
   * Folder name used for module assets.
   */
  public String Module_AssetFolderName;
}
