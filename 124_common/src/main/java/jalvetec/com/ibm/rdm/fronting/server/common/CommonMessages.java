/*
 * Holds the localized message strings for the common server code as public static String fields,
 * one per key in a properties bundle. The static initializer passes this class and the bundle base
 * name to Eclipse NLS.initializeMessages. That call fills each field from the entry whose key
 * equals the field name, so every field has its text once the class is initialized, before any
 * caller reads it. Adding a message means adding both a field here and a key of the same name in
 * the bundle.
 */
package jalvetec.com.ibm.rdm.fronting.server.common;

import org.eclipse.osgi.util.NLS;

/**
 * Fields must stay public, static and non-final, because NLS assigns them by reflection during
 * class initialization and a final field could not receive the loaded text.
 */
public class CommonMessages extends NLS {
    /**
     * Base name of the properties bundle, given with no package path. NLS resolves it as a
     * resource named after this base name plus locale suffixes and .properties, loaded through
     * this class's loader.
     */
    private static final String BUNDLE_NAME = "messages"; //$NON-NLS-1$

    /**
     * Each field name is a bundle key and must match it exactly, case included. Renaming a field
     * without renaming its key leaves the field without its text.
     */
    public static String        Project;

    public static String        Artifact;

    public static String        Requirement;

    public static String        Artifact_Added_To_Review_Subject;

    public static String        Artifact_Added_To_Review_Message;

    public static String        Artifact_Removed_From_Review_Message;

    public static String        Error_No_Review_Resource_in_Model;

    public static String        Error_Participant_Result_State_Change_Validation_Message;

    public static String        Error_Participant_Result_Role_Based_State_Change_Validation_Message;

    public static String        Error_Review_State_Change_Validation_Message;

    public static String        Error_State_Change_Validation_Base_Message;

    public static String        Error_Structure_Change_Validation_Message;

    public static String        Error_Expected_Property_Message;

    public static String        Participant_Result_Diff_Title;

    public static String        Property_Changed_Default;

    public static String        Result_Message_Intro_Content;

    public static String        Result_Property_Is_Done;

    public static String        Result_Property_Result_Status;

    public static String        Result_Property_Participant_Result_Status;

    public static String        Review_Changed;

    public static String        Review_Invite_Message_Content;

    public static String        Review_Message_Participant_Removed;

    public static String        Review_Message_Property_Changed;

    public static String        Review_Message_Property_Added;

    public static String        Review_Message_Access_The_Review;

    public static String        Review_Name_Changed;

    public static String        Review_Participants_Changed;

    public static String        Review_Property_Has_Artifact_Review;

    public static String        Review_Property_Has_ParticipantResult;

    public static String        Review_Property_DueDate;

    public static String        Review_Property_Instruction;

    public static String        Review_Property_NotSet;

    public static String        Review_Property_Review_Role;

    public static String        Review_Property_Review_Status;

    public static String        Review_Property_Artifact_Id;

    public static String        Review_Started_Message_Subject;

    public static String        ReviewNotification_No_Subject;

    public static String        Review_Status_Unknown;

    /**
     * Names with numeric suffixes are keys like any other. The numbers only have to agree with the
     * bundle, so renumbering one side alone breaks the lookup.
     */
    public static String        DescribeQueryResultsMapParser_15;

    public static String        DescribeQueryResultsMapParser_16;

    public static String        DescribeQueryResultsMapParser_17;

    public static String        DescribeQueryResultsMapParser_18;

    public static String        DescribeQueryResultsParser_15;

    public static String        DescribeQueryResultsParser_16;

    public static String        DescribeQueryResultsParser_17;

    public static String        DescribeQueryResultsParser_18;

    public static String        DescribeQueryResultsParser_Share_Document_Builder;

    public static String        MultiRequestInvalidMethod;

    public static String        OSLC10ServiceDescriptor_13;

    public static String        OSLC10ServiceDescriptor_2;

    public static String        OSLC10ServiceDescriptor_5;

    public static String        OSLC10ServiceDescriptor_8;

    public static String        OSLC20ServiceDescriptor_14;

    public static String        OSLC20ServiceDescriptor_18;

    public static String        OSLC20ServiceDescriptor_3;

    public static String        OSLC20ServiceDescriptor_5;

    public static String        OSLC20ServiceDescriptor_7;

    public static String        OSLC20ServiceDescriptor_9;

    public static String        ProjectTemplateStatus_Error_Serializing_Model;

    public static String        ServiceDescriptor_1;

    public static String        ServiceDescriptor_3;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
    }
}
