/*
 * Holds the localized user-interface strings for the search plug-in as public static fields. When
 * the class is first used, its static block asks Eclipse NLS to load the properties bundle named
 * below and copy each key's text into the field of the same name. Callers then read the fields
 * directly, for example as labels, tooltips or message templates. No method sets a field
 * afterwards, so the values stay as loaded for the life of the class.
 */
package com.ibm.rdm.ui.search;

import org.eclipse.osgi.util.NLS;

public class RDMUISearchMessages extends NLS {

	/**
	 * Base name of the properties bundle. NLS looks it up through the class loader and picks the
	 * best-matching locale variant, with the base file as the fallback.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.search.rdmUISearchMessages"; //$NON-NLS-1$

	/**
	 * Each field name is the lookup key, matched exactly and by case. Renaming a field without
	 * renaming its key in the properties file leaves the field holding a missing-message
	 * placeholder. NLS needs these fields to be public static and not final, because it sets them
	 * by reflection.
	 */
	public static String Name;
	public static String New;
	public static String LastModifiedBy;
	public static String LastModifiedDate;
	public static String Size;
	public static String AttributeGroups;
	public static String RequirementType;
	public static String RequirementTypes;
	public static String PastMonth;
	public static String PastWeek;
	public static String Path;
	public static String ShowSidebar;
	public static String HideSideBar;
	public static String GroupBy;
	public static String Open;
	public static String OpenEmbedded;
	public static String OpenExternal;
	public static String NoResults;
	public static String SearchCanceled;
	public static String Searching;
	public static String SearchArtifactsByName;
	public static String Advanced;
	/**
	 * Names with a class prefix and an underscore are still plain keys. The prefix is not resolved
	 * against any class, so moving code between classes needs no change here.
	 */
	public static String AdvancedQueryComposite_Last_Modified_By_Colon;
	public static String AdvancedQueryComposite_Type_Colon;
	public static String SearchYieldedResults;
	public static String SearchYieldedNoResults;
	public static String SearchYieldedPagedResults;
	public static String SearchString;
	public static String ArtifactListControlsFigure_ConfigureColumnProps;
	public static String ArtifactName;
	public static String ArtifactRenameAction_Enter_New_name;
	public static String ArtifactRenameAction_Renaming;
	public static String ArtifactRenameAction_Rename;
	public static String ArtifactRenameAction_Rename_Artiface;
	/**
	 * Numbered names such as this one say nothing about their text. Read the properties file
	 * before reusing one, because the meaning exists only there.
	 */
	public static String FileMoveCommand_3;
	public static String FileMoveCommand_4;
	public static String FileMoveCommand_Checking_Dup_Names;
	public static String FileMoveCommand_Moving_Files;
	public static String FullText;
	public static String FullTextSearchComposite_Type_Colon;
	public static String Search;
	public static String Cancel;
	public static String More;
	public static String Less;
	public static String Type;
	public static String Relevance;
	public static String Tags;
	public static String SelectTags;
	public static String SelectTagsTooltip;
	public static String SearchContentsDetailLoadingMessage;
	public static String SearchContentsDetailDocType;
	public static String SearchContentsDetailTerms;
	public static String SearchContentsDetailLastUpdated;
	public static String SearchContentsDetailModifiedBy;
	public static String SearchContentsDetailNoDescription;
	public static String SearchJob_Compute_Search_Results;
	public static String AdvancedSearchSelectProjectForMore;
	public static String Term;
	public static String Today;
	public static String Definition;
	public static String Download;
	public static String MatchingTerms;
	public static String MatchingDefinitions;
	public static String Actor;
	public static String Context;
	public static String ShowMoreResults;
	public static String ShowAllResults;
	public static String SummaryLinksFigure_AddComment;
	public static String Delete;
	public static String DeleteSingle;
	public static String DeleteMulti;
	public static String DeleteConfirmTitle;
	public static String DeleteEntryAction_Deleting;
	public static String CopyLink;
	public static String CopyWebLink;
	public static String CreateTemplateAction_Create_Document_Template;
	public static String CreateTemplateAction_Template;
	public static String Earlier;
	public static String EntryDetailsFigure_Colon_Label_Text;
	public static String EntryDetailsFigure_Label_Text_Colon;
	public static String EntryDetailsFigure_Last_Modified_By_Colon;
	public static String UseCase;
	public static String MatchingActors;
	public static String MatchingContexts;
	public static String MatchingUseCases;
	public static String Pool;
	public static String Lane;
	public static String Loading;
	
	/**
	 * Blank lines and grouping have no effect on loading. Only the field name matters, so a new
	 * string can go anywhere in the list.
	 */
	public static String FlowObject;		

	public static String MatchingPools;
	public static String MatchingLanes;
	public static String MatchingFlowObjects;

	/**
	 * Keys that start in lower case are matched the same way as the capitalized ones, so the key
	 * in the bundle must keep this exact casing.
	 */
	public static String groupByLastModified;
	public static String groupByLastModifiedBy;
	public static String groupByType;

	public static String noGrouping;
	public static String sortAlphabetically;
	public static String sortByLastModifiedBy;
	public static String sortByLastModifiedDate;
	public static String sortByType;
	public static String sortByRelevance;
	public static String Yesterday;
	
	public static String generateReportTooltip;
	
	public static String alControlsSortGroupTooltip;
	public static String alControlsTableViewTooltip;
	public static String alControlsThumbnailsListViewTooltip;
	public static String alControlsThumbnailsViewTooltip;
	public static String alControlsHighlightModifiedTooltip;
	public static String alControlsHighlightCommentedTooltip;
	

	public static String Manage_Requirements_Title;
	public static String QueryControlsComposite_Advanced_Search;
	public static String QueryControlsComposite_Text_Search;
	public static String MoveCommand_0;
	public static String MoveCommand_1;
	public static String MoveCommand_2;
	public static String MoveCommand_3;
	public static String MoveCommand_4;
	public static String MoveCommand_5;
	public static String MoveCommand_6;
	public static String MoveCommand_7;
	public static String MoveCommand_8;

	public static String MoveEntryAction_0;
	public static String MoveEntryAction_1;
	

	public static String CreateCopyOfEntryAction_0;
	public static String CreateCopyOfEntryAction_1;
	public static String CreateCopyOfEntryAction_2;
	public static String CreateCopyOfEntryAction_3;
	public static String CreateCopyOfEntryAction_4;

	public static String Image;
	public static String Video;


	/**
	 * Some entries may hold template text for NLS.bind or a similar formatter. The placeholders,
	 * if any, are defined in the bundle, so check them there before passing arguments.
	 */
	public static String NumberInParens;
	public static String UnknownInParens;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, RDMUISearchMessages.class);
	}

	/**
	 * The private constructor means the class is never instantiated, and all access is through the
	 * static fields. Those fields are filled by the static initializer before any read, because
	 * Java runs that initializer on the first access to the class.
	 */
	private RDMUISearchMessages() {
	}
}
