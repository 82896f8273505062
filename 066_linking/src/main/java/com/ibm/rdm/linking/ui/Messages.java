/*
 * Holds the localized strings of the linking UI. When the class loads, NLS.initializeMessages
 * reads the messages bundle and assigns to each public static String field the value whose key
 * equals the field's name. The class is never instantiated: other code reads the fields directly,
 * as ManageRequirementsControl does for its action labels. Field names are grouped by prefix, but
 * NLS matches them by name only, so their order, spacing and grouping have no effect.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name resolved through the class loader, so the bundle is messages.properties in the
	 * com/ibm/rdm/linking/ui package, with locale variants such as messages_de.properties chosen
	 * for the current locale.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.linking.ui.messages"; //$NON-NLS-1$

	static { NLS.initializeMessages(BUNDLE_NAME, Messages.class); }
	/**
	 * Private so that no instance is ever created; the class exists only to hold the static
	 * fields.
	 */
	private Messages() {}

	/**
	 * Each field name must match a bundle key exactly; if a key is missing, NLS assigns a text
	 * reporting the missing message instead of leaving the field null, so renaming a field without
	 * renaming its key shows that text in the UI.
	 */
	public static String CreateLinkDialog_21;
	public static String CreateLinkDialog_Artifact;
	public static String CreateLinkDialog_ChooseArtifact;
	public static String CreateLinkDialog_ChooseFile;
	public static String CreateLinkDialog_ConnFailed;
	public static String CreateLinkDialog_CreateNewArtifact;
	public static String CreateLinkDialog_Error;
	public static String CreateLinkDialog_Existing;
	public static String CreateLinkDialog_External;
	public static String CreateLinkDialog_ExternalURL;
	public static String CreateLinkDialog_ImportError;
	public static String CreateLinkDialog_LinkDesc;
	
	public static String CreateLinkDialog_LinkTo;
	public static String CreateLinkDialog_LinkToX;
	public static String CreateLinkDialog_New;
	public static String CreateLinkDialog_NoLink;
	public static String CreateLinkDialog_ResourceNoUpload;
	public static String CreateLinkDialog_SpecifyExtRes;
	public static String CreateLinkDialog_Upload;
	public static String CreateLinkDialog_URLValidate;
	
	/**
	 * Like every field here, these are public and non-final because NLS writes them by reflection
	 * when the class loads; other code should only read them.
	 */
	public static String AddLinkAction_AddLink;
	public static String AddLinkAction_LinkToArtifacts;
	
	public static String ManageLinksAction_LinkToArtifacts;
	public static String ManageLinksAction_ManageLinks;
	
	public static String FilterLinkCategory_ArtifactTypes;
	public static String FilterLinkCategory_ExternalURLs;
	public static String FilterLinkCategory_MimeTypes;
	public static String FilterLinkCategory_Placeholders;
	
	public static String FilterLinkType_ExternalURL;
	public static String FilterLinkType_Placeholder;
	public static String FilterLinkType_Unknown;
	public static String FilterLinkType_Uploaded;
	
	public static String LinkFilterComposite_ClearFilters;
	public static String LinkFilterComposite_SelectTypes;
	public static String LinkUtil_ManagedReq;
	
	public static String LinkUtil_ReqLinkDesc;
	public static String CreateRequirementDialog_0;
	public static String CreateRequirementDialog_ChooseReq;
	public static String CreateRequirementDialog_CreateNewReq;
	public static String CreateRequirementDialog_ExistingReq;
	public static String CreateRequirementDialog_FolderDesc;
	public static String CreateRequirementDialog_MarkReq;
	public static String CreateRequirementDialog_NewReq;
	public static String CreateRequirementDialog_ReqLinkTo;
	public static String AbstractLinksHelper_Unknown;
	
	public static String ExistingRequirementPanel_AppendReq;
	/**
	 * Read by ManageRequirementsControl's static label table, where EditReq serves as both the
	 * edit action's name and its tooltip, and OpenReq serves as both for the open action.
	 */
	public static String ManageRequirementsControl_AddReq;
	public static String ManageRequirementsControl_CreateRe;
	public static String ManageRequirementsControl_EditReq;
	public static String ManageRequirementsControl_DeleteReq;
	public static String ManageRequirementsControl_DeleteLink;
	
	public static String ManageRequirementsControl_OpenReq;
	public static String ManageRequirementsAction_MarkReq;
	public static String ManageRequirementsAction_ShowReqs;
    
	/**
	 * The differing indentation from here on has no effect; these fields are filled in the same
	 * way as those above.
	 */
	public static String LinksSidebarComposite_IncomingNoFilter;
    public static String LinksSidebarComposite_OutgoingNoFilter;
    public static String LinksSidebarComposite_LinksCounts;
    public static String LinksSidebarComposite_Create;
    public static String LinksSidebarComposite_CreateNew;
    public static String LinksSidebarComposite_ManageLinks;
    public static String LinksSidebarComposite_CreateLink;
    public static String LinksSidebarComposite_Incoming;
    public static String LinksSidebarComposite_Outgoing;
    public static String LinksSidebarComposite_ExternalURL;
    public static String LinksSidebarComposite_Placeholder;
    public static String LinksSidebarComposite_OutgoingLinks;
    public static String LinksSidebarComposite_IncomingLinks;
    public static String LinksSidebarSection_Links;
    public static String LinksSidebarComposite_Filter;
    public static String LinksSidebarComposite_Sort;
    public static String LinksSidebarComposite_Refresh;
    public static String LinksSidebarComposite_HighlightAll;
    public static String LinksSidebarComposite_Loading; 
    public static String LinksSidebarComposite_SortType;
    public static String LinksSidebarComposite_SortName;
    public static String LinksSidebarComposite_SortDLM;
	
    public static String IncomingLinksQueryManager_Alternative;
    
    public static String OutgoingLinkFigure_From;
    
    
	/**
	 * The values are read as stored in the bundle; any placeholders they contain must be filled in
	 * by the callers, for example with NLS.bind.
	 */
	public static String RequirementsSidebarComposite_ReqCreateFor;
	
	public static String AbstractLinksHelper_LinksTitle;
	public static String RequirementsSidebarComposite_ReqsLoading;
	public static String RequirementsSidebarComposite_ReqCount;
	public static String RequirementsSidebarComposite_ReqCountNofN;
	public static String RequirementsSidebarComposite_CreateReq;
	public static String RequirementsSidebarComposite_FilterReqs;
	public static String RequirementsSidebarComposite_SortReqs;
	public static String RequirementsSidebarComposite_RefreshReqs;
	public static String RequirementsSidebarComposite_HighlightReqs;
	public static String RequirementsSidebarComposite_ManageReqs;
	public static String RequirementsSidebarComposite_CreateNewReq;
	public static String RequirementFilterComposite_HowRecent;
    public static String RequirementFilterComposite_All;
    public static String RequirementFilterComposite_Today;
    public static String RequirementFilterComposite_Yesterday;
    public static String RequirementFilterComposite_PastWeek;
    public static String RequirementFilterComposite_PastMonth;
    public static String RequirementFilterComposite_Any;
    public static String RequirementFilterComposite_Earlier;
    public static String RequirementFilterComposite_By;
    public static String RequirementFilterComposite_ModifiedBy;
    public static String RequirementFilterComposite_ClearFilters;
	
    public static String IncomingTooltipFigure_LastModified;
    public static String IncomingTooltipFigure_Loading;
    public static String IncomingTooltipFigure_Location;
    public static String IncomingTooltipFigure_Q;
    public static String IncomingTooltipFigure_ToolTipLabel;
    public static String IncomingTooltipFigure_WhenByWho;
    
    public static String OutgoingTooltipFigure_LastModified;
    public static String OutgoingTooltipFigure_Loading;
    public static String OutgoingTooltipFigure_Location;
    public static String OutgoingTooltipFigure_Question;
    public static String OutgoingTooltipFigure_ToolTipLabel;
    public static String OutgoingTooltipFigure_WhenByWho;
    public static String NewRequirementPanel_AvailableReqTypes;
    public static String NewRequirementPanel_EmbedReq;
    public static String NewRequirementPanel_InvalidName;
    public static String NewRequirementPanel_Location;
    public static String NewRequirementPanel_Name;
    public static String NewRequirementPanel_NewReq;
    public static String NewRequirementPanel_Projects;
    public static String NewRequirementPanel_SelectLocation;
    
}
