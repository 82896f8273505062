/*
 * Holds the localized UI strings for the process diagram. When the class is first loaded, the
 * static initializer fills each public static String field from the properties bundle it names,
 * and the bundle keys match the field names. Callers read the fields directly, so the first access
 * to any field triggers that load. The class only exposes these constants and cannot be created.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Command labels for linking and unlinking a call activity through dropped URIs. The loader
	 * matches fields to bundle keys by exact name, so a field must be renamed together with its
	 * key.
	 */
	public static String CallActivityDropURIsEditPolicy_LinkCallActivity;
	public static String CallActivityDropURIsEditPolicy_UnLinkCallActivity;
	/**
	 * Names and help text for each palette tool. The _0 fields in this group belong to the trigger
	 * and result property sections of events, not to tools.
	 */
	public static String SelectionTool_title;
	public static String SelectionTool_description;
	public static String ConnectorTool_title;
	public static String ConnectorTool_description;
	public static String MessageTool_title;
	public static String MessageTool_description;
	public static String DataObjectTool_title;
	public static String DataObjectTool_description;
	public static String TaskCreationTool_title;
	public static String TaskCreationTool_desc;
	public static String SubProcessCreationTool_title;
	public static String SubProcessCreationTool_desc;
	public static String IntermediateReceiveEvent_Empty_CreationTool_title;
	public static String IntermediateReceiveEvent_Empty_CreationTool_desc;
	public static String IntermediateReceiveTriggerSection_0;
	public static String IntermediateSendEvent_Empty_CreationTool_title;
	public static String IntermediateSendEvent_Empty_CreationTool_desc;
	public static String IntermediateSendResultSection_0;
	public static String StartEvent_Empty_CreationTool_title;
	public static String StartEvent_Empty_CreationTool_desc;
	public static String StartTriggerSection_0;
	public static String EndEvent_Empty_CreationTool_title;
	public static String EndEvent_Empty_CreationTool_desc;
	public static String EndResultSection_0;
	public static String PoolCreationTool_title;
	public static String PoolCreationTool_desc;
	/**
	 * Strings used by the pool and lane edit policies. They are keyed with a numeric suffix rather
	 * than a descriptive name.
	 */
	public static String PoolSemanticEditPolicy_0;
	public static String LaneComponentEditPolicy_0;
	public static String LaneCreationTool_title;
	public static String LaneCreationTool_desc;
	public static String DataBasedExclusiveGatewayCreationTool_title;
	public static String DataBasedExclusiveGatewayCreationTool_desc;
	public static String InclusiveGatewayTool_title;
	public static String InclusiveGatewayTool_desc;
	public static String ParallelGatewayTool_title;
	public static String ParallelGatewayTool_desc;
	public static String TextAnnotationTool_title;
	public static String TextAnnotationTool_desc;
	public static String GroupTool_title;
	public static String GroupTool_desc;
	
	/**
	 * Labels for the bounds command, copy and paste, preferences, document type selection, error
	 * titles, folder choice and the palette stacks that group several tools.
	 */
	public static String SetRoleBoundsCommand_label;
	public static String ProcessCopyUtil_0;
	public static String ProcessGroup_Title;
	public static String ProcessPasteAction_0;
	public static String ProcessPasteAction_1;
	public static String DiagramGeneralPreferencePage_localGroup_label;
	public static String DocumentTypesSelectionPage_available_doctypes;
	public static String DocumentTypesSelectionPage_query_running;
	public static String DocumentUtil_Error_title;
	public static String ActivityPaletteStack_title;
	public static String ActivityPaletteStack_description;
	public static String FolderChooser_root_folder_label;
	public static String GatewayPaletteStack_title;
	public static String GatewayPaletteStack_description;
	
	/**
	 * Labels offered when choosing between linking an existing process as a subprocess and
	 * creating a new one.
	 */
	public static String LinkToSubprocess_LinkTo;
	public static String LinkToSubprocess_ChooseExisting;
	public static String LinkToSubprocess_CreateNew;
	public static String LinkToSubprocess_Existing;
	public static String LinkToSubprocess_New;
	public static String NewProcessPanel_0;
	public static String NewProcessPanel_1;
	public static String NewProcessPanel_2;
	
	/**
	 * Display names for the event output kinds (none, message, timer, link), followed by the
	 * labels of the trigger and result choosers.
	 */
	public static String EventOutputType_NONE;
	public static String EventOutputType_MESSAGE;
	public static String EventOutputType_TIMER;
	public static String EventOutputType_LINK;
	public static String EventTriggerType_Label;
	public static String EventResultType_Label;
	
	/**
	 * Command labels for changing an event's trigger type or result type, and labels for the
	 * output type choosers.
	 */
	public static String SetEventTriggerTypeCmd_Label;
	public static String SetEventResultTypeCmd_Label;
	public static String EventOutputType_Label;
	public static String EventOutputResultType_Label;
	public static String EventOutputTriggerType_Label;
	
	/**
	 * Label and tooltip for the alignment group action and for its horizontal and vertical
	 * distribute entries.
	 */
	public static String AlignGroup_title;
	public static String AlignGroup_tooltip;
	
	public static String AlignDistributeHorizontally_title;
	public static String AlignDistributeHorizontally_tooltip;
	public static String AlignDistributeVertically_title;
	public static String AlignDistributeVertically_tooltip;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages("com.ibm.rdm.ba.process.ui.diagram.part.messages", Messages.class); //$NON-NLS-1$	
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private Messages() {
		//cannot be instantiated
	}
}
