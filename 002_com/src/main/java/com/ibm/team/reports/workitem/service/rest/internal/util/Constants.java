/*
 * Holds the shared constants that the report REST code uses to name model types and properties.
 * Some values come from the EMF package singletons: a feature's getName() supplies a property
 * name, or a class name plus namespace URI is looked up in the IHelperType registry. Others are
 * qualified type names built by joining the work item namespace URI, '.' and a simple name, and
 * the rest are plain string literals. Java runs these static initializers in textual order the
 * first time the class is used. So each package field must stay above every constant that reads
 * it, and a failing registry lookup fails the whole class initialization.
 */
package com.ibm.team.reports.workitem.service.rest.internal.util;

import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IHelperType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.IWorkItem;

/**
 * All members are static. The first read of any field makes every model lookup and registry lookup
 * below run once, in declaration order.
 */
public class Constants {

	/**
	 * Packages
	 */
	public static final ModelPackage WORKITEMS_MODEL = ModelPackage.eINSTANCE;
	/**
	 * The process package singleton, read by every DEVELOPMENT_LINE_* and ITERATION_* property
	 * name further down.
	 */
	public static final ProcessPackage PROCESS_MODEL = ProcessPackage.eINSTANCE;
	/**
	 * The repository package singleton, read by the three extension entry helper types and their
	 * value property names at the end of the class.
	 */
	public static final RepositoryPackage REPOSIOTRY_MODEL = RepositoryPackage.eINSTANCE;
	
	/**
	 * Work item related entities
	 */
	public static final IHelperType COMMENT_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(WORKITEMS_MODEL.getComment().getName(), WORKITEMS_MODEL.getNsURI());
	/**
	 * The registry is keyed by the model class name and the package namespace URI. The medium and
	 * large variants below follow the same pattern for the other two string extension entry
	 * classes.
	 */
	public static final IHelperType STRING_EXTENSION_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(REPOSIOTRY_MODEL.getStringExtensionEntry().getName(),REPOSIOTRY_MODEL.getNsURI());
	public static final IHelperType MEDIUM_STRING_EXTENSION_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(REPOSIOTRY_MODEL.getMediumStringExtensionEntry().getName(),REPOSIOTRY_MODEL.getNsURI());
	public static final IHelperType LARGE_STRING_EXTENSION_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(REPOSIOTRY_MODEL.getLargeStringExtensionEntry().getName(),REPOSIOTRY_MODEL.getNsURI());
	/**
	 * ModelPackage.eINSTANCE here is the same object as WORKITEMS_MODEL. Unlike COMMENT_TYPE, this
	 * lookup passes the namespace as the literal "com.ibm.team.workitem" instead of reading
	 * getNsURI().
	 */
	public static final IHelperType APPROVAL_DESCRIPTOR_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(ModelPackage.eINSTANCE.getApprovalDescriptor().getName(),"com.ibm.team.workitem");
	/**
	 * Uses the same literal namespace as the approval descriptor lookup above, with the model's
	 * Approval class name.
	 */
	public static final IHelperType APPROVAL_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(ModelPackage.eINSTANCE.getApproval().getName(),"com.ibm.team.workitem");		
	/**
	 * Declared mid-class but must stay above REFERENCE_TYPE, LINK_ARCHIVED_PROP and the link
	 * property names near the end. Moving it below them is an illegal forward reference, which
	 * does not compile.
	 */
	public static final LinksPackage LINKS_MODEL = LinksPackage.eINSTANCE;
	public static final IHelperType REFERENCE_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(LINKS_MODEL.getReference().getName(), LINKS_MODEL.getNsURI());
	/**
	 * Taking the name from the EMF feature keeps this string equal to whatever the links model
	 * calls its archived attribute.
	 */
	public static final String LINK_ARCHIVED_PROP = LINKS_MODEL.getAuditableLink_Archived().getName();
	/**
	 * The key comes from the work item model's StateTransition class name and namespace, the same
	 * pair COMMENT_TYPE uses.
	 */
	public static final IHelperType STATE_TRANSITION_TYPE = IHelperType.IRegistry.INSTANCE.getHelperType(WORKITEMS_MODEL.getStateTransition().getName(),WORKITEMS_MODEL.getNsURI());
	/**
	 * Value object types, qualified with the work item namespace
	 */
	public static final String ENUMERATION_TYPE = "Enumeration";
	/**
	 * The left operand is already a String, so the char '.' is appended as text and is not added
	 * numerically. With a namespace URI N the result is N + ".Enumeration". Each *_QTYPE below
	 * pairs with the *_TYPE just above it in the same way.
	 */
	public static final String ENUMERATION_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + ENUMERATION_TYPE;
	public static final String LITERAL_TYPE = "Literal";
	public static final String LITERAL_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + LITERAL_TYPE;
	public static final String STATE_TYPE = "State";
	public static final String STATE_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + STATE_TYPE;
	public static final String WORKFLOW_TYPE = "Workflow";
	public static final String WORKFLOW_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + WORKFLOW_TYPE;
	public static final String RESOLUTION_TYPE = "Resolution";
	public static final String RESOLUTION_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + RESOLUTION_TYPE;
	public static final String WORKITEM_TYPE_TYPE = "WorkItemType";
	public static final String WORKITEM_TYPE_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + WORKITEM_TYPE_TYPE;
	public static final String WORKITEM_TYPE_MAPPING_TYPE = "WorkItemTypeMapping";
	public static final String WORKITEM_TYPE_MAPPING_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + WORKITEM_TYPE_MAPPING_TYPE;
	public static final String DELETED_WORKITEM_TYPE = "DeletedWorkItem";
	public static final String DELETED_WORKITEM_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + DELETED_WORKITEM_TYPE;
	public static final String DELETED_LINK_TYPE = "DeletedLink";
	public static final String DELETED_LINK_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + DELETED_LINK_TYPE;
	public static final String EXTENSION_TYPE = "ExtensionEntry";
	public static final String EXTENSION_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + EXTENSION_TYPE;
	public static final String APPROVAL_STATE_TYPE = "ApprovalState";
	public static final String APPROVAL_STATE_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + APPROVAL_STATE_TYPE;
	public static final String APPROVAL_TYPE_TYPE = "ApprovalType";
	public static final String APPROVAL_TYPE_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + APPROVAL_TYPE_TYPE;	
	
	/**
	 * Has no qualified counterpart, unlike the value object type names above it.
	 */
	public static final String UNKNOWN_TYPE = "Unknown";
	
	/**
	 * Development line and iteration entities
	 */
	public static final String DEVELOPMENT_LINE_PROJECT_AREA_PROP = PROCESS_MODEL.getDevelopmentLine_InternalProjectArea().getName();
	public static final String DEVELOPMENT_LINE_START_DATE_PROP = PROCESS_MODEL.getDevelopmentLine_InternalStartDate().getName();
	public static final String DEVELOPMENT_LINE_END_DATE_PROP = PROCESS_MODEL.getDevelopmentLine_InternalEndDate().getName();
	public static final String DEVELOPMENT_LINE_CURRENT_ITERATION_PROP = PROCESS_MODEL.getDevelopmentLine_InternalCurrentIteration().getName();
	public static final String DEVELOPMENT_LINE_ITERATIONS_PROP = PROCESS_MODEL.getDevelopmentLine_InternalIterations().getName();
	public static final String DEVELOPMENT_LINE_ARCHIVED_PROP = PROCESS_MODEL.getDevelopmentLine_Archived().getName();
	public static final String ITERATION_DEVELOPMENT_LINE_PROP = PROCESS_MODEL.getIteration_InternalDevelopmentLine().getName();
	public static final String ITERATION_CHILDREN_PROP = PROCESS_MODEL.getIteration_InternalChildren().getName();
	public static final String ITERATION_PARENT_PROP = PROCESS_MODEL.getIteration_InternalParent().getName();
	public static final String ITERATION_START_DATE_PROP = PROCESS_MODEL.getIteration_InternalStartDate().getName();
	public static final String ITERATION_END_DATE_PROP = PROCESS_MODEL.getIteration_InternalEndDate().getName();
	public static final String ITERATION_HAS_DELIVRABLE_PROP = PROCESS_MODEL.getIteration_InternalHasDeliverable().getName();
	public static final String ITERATION_TYPE_ARCHIVED_PROP = PROCESS_MODEL.getIterationType_Archived().getName();
	public static final String ITERATION_ITERATION_TYPE_PROP = PROCESS_MODEL.getIteration_IterationType().getName();
	public static final String ITERATION_TYPE_PROJECT_AREA_PROP = PROCESS_MODEL.getIterationType_InternalProjectArea().getName();
	public static final String ITERATION_TYPE_DESC_SUMMARY_PROP = PROCESS_MODEL.getIterationType_DescSummary().getName();
	
	/**
	 * Category entities
	 */
	public static final String CATEGORY_QUALIFIED_NAME_PROP = "qualifiedName";
	
	/**
	 * Work Item entities
	 */
	public static final String WORKITEM_DAY_MODIFIED_PROP = "dayModified";
	public static final String WORKITEM_TEAM_AREA_PROP = "teamArea";
	public static final String WORKITEM_STATE_PROP = "state";
	public static final String WORKITEM_SEVERITY_PROP = "severity";
	public static final String WORKITEM_PRIORITY_PROP = "priority";
	public static final String WORKITEM_RESOLUTION_PROP = "resolution";
	/**
	 * Holds the same string "type" as EXTENSION_TYPE_PROP, so code matching on the value cannot
	 * tell the two apart.
	 */
	public static final String WORKITEM_TYPE_PROP = "type";
	public static final String WORKITEM_COMMENTS_PROP = "comments";
	public static final String WORKITEM_TAGS_PROP = "tags";
	public static final String WORKITEM_SUBSCRIPTIONS_PROP = "subscriptions";	
	/**
	 * Equal in value to APPROVALS_PROP in the approval section.
	 */
	public static final String WORKITEM_APPROVALS_PROP = "approvals";
	public static final String WORKITEM_APPROVAL_DESCRIPTORS_PROP = "approvalDescriptors";
	public static final String WORKITEM_PARENT_PROP = "parent";
	public static final String WORKITEM_TIMESHEET_ENTRIES_PROP = "timeSheetEntries";	
	public static final String WORKITEM_CHILDREN_PROP = "children";
	public static final String WORKITEM_BLOCKS_PROP = "blocks";
	public static final String WORKITEM_DEPENDS_ON_PROP = "dependsOn";
	public static final String WORKITEM_DUPLICATE_OF_PROP = "duplicateOf";
	public static final String WORKITEM_DUPLICATED_BY_PROP = "duplicatedBy";
	public static final String WORKITEM_RELATED_PROP = "related";
	/**
	 * Together with WORKITEM_SUBSCRIBER_COUNT_PROP on the next line, this gives a second literal
	 * name beside the collection names "comments" and "subscriptions".
	 */
	public static final String WORKITEM_COMMENT_COUNT_PROP = "commentCount";
	public static final String WORKITEM_SUBSCRIBER_COUNT_PROP = "subscriberCount";
	public static final String WORKITEM_ALL_EXTENSIONS_PROP = "allExtensions";
	public static final String WORKITEM_STATE_TRANSITIONS_PROP = "stateTransitions";
	public static final String WORKITEM_FORMATTED_SUMMARY_PROP = "formattedSummary";
	public static final String WORKITEM_FORMATTED_DESCRIPTION_PROP = "formattedDescription";
	/**
	 * One property name per value kind of complexity: string, integer, float, long and double.
	 */
	public static final String WORKITEM_STRING_COMPLEXITY_PROP = "stringComplexity";
	public static final String WORKITEM_INTEGER_COMPLEXITY_PROP = "integerComplexity";
	public static final String WORKITEM_FLOAT_COMPLEXITY_PROP = "floatComplexity";
	public static final String WORKITEM_LONG_COMPLEXITY_PROP = "longComplexity";
	public static final String WORKITEM_DOUBLE_COMPLEXITY_PROP = "doubleComplexity";
	public static final String WORKITEM_TYPE_ID_PROP = "workItemTypeId";
	public static final String WORKITEM_ACTIVATION_DATE_PROP = "activationDate";	
	
	/**
	 * Comment entities
	 */
	public static final String COMMENT_FORMATTED_CONTENT_PROP = "formattedContent";
	
	/**
	 * Project Area entities
	 */
	public static final String PROJECT_AREA_STATES_PROP = "states";
	public static final String PROJECT_AREA_RESOLUTIONS_PROP = "resolutions";
	public static final String PROJECT_AREA_WORKITEM_TYPES_PROP = "workItemTypes";
	public static final String PROJECT_AREA_WORKITEM_TYPE_MAPPINGS_PROP = "workItemTypeMappings";
	public static final String PROJECT_AREA_ENUMERATIONS_PROP = "enumerations";
	public static final String PROJECT_AREA_APPROVAL_STATES_PROP = "approvalStates";
	public static final String PROJECT_AREA_APPROVAL_TYPES_PROP = "approvalTypes";
	public static final String PROJECT_AREA_EXTENSION_METADATA_PROP = "extensionMetadata";
	
	/**
	 * Enumeration entities
	 */
	public static final String ENUMERATION_LITERALS_PROP = "literals";
	
    /**
     * IIdentifiable entities
     */
	public static final String ID_PROP = "id";
	public static final String NAME_PROP = "name";
		
	public static final String GROUP_PROP = "group";
	public static final String WORKFLOW_PROP = "workflow";
	public static final String DESCRIPTION_PROP = "description";	
	
	/**
	 * Timesheet entries
	 */
	public static final String TIME_SHEET_ENTRY_TIME_SPENT_PROP = "timeSpent";
	public static final String TIME_SHEET_ENTRY_TIME_CODE_PROP = "timeCode";
	public static final String TIME_SHEET_ENTRY_TIME_CODE_ID_PROP = "timeCodeId";
	public static final String TIME_SHEET_ENTRY_WORK_TYPE_PROP = "workType";	
	public static final String TIME_SHEET_ENTRY_WORKITEM_PROP = "workItem";
	
	/**
	 * State Transition entities
	 */
	public static final String STATE_TRANSITION_SOURCE_STATE_PROP = WORKITEMS_MODEL.getStateTransition_SourceState().getName();
	public static final String STATE_TRANSITION_TARGET_STATE_PROP = WORKITEMS_MODEL.getStateTransition_TargetState().getName();
	public static final String STATE_TRANSITION_SOURCE_RESOLUTION_PROP = WORKITEMS_MODEL.getStateTransition_SourceResolution().getName();
	public static final String STATE_TRANSITION_TARGET_RESOLUTION_PROP = WORKITEMS_MODEL.getStateTransition_TargetResolution().getName();
	public static final String STATE_TRANSITION_SOURCE_STATE_ID_PROP = "sourceStateId";
	public static final String STATE_TRANSITION_TARGET_STATE_ID_PROP = "targetStateId";
	public static final String STATE_TRANSITION_SOURCE_RESOLUTION_ID_PROP = "sourceResolutionId";
	public static final String STATE_TRANSITION_TARGET_RESOLUTION_ID_PROP = "targetResolutionId";	
	
	/**
	 * Property names of generated model entities
	 */
	public static final String COMMENT_CONTENT_PROP = WORKITEMS_MODEL.getComment_Content().getName();	
	public static final String STRING_EXTENSION_VALUE_PROP = REPOSIOTRY_MODEL.getStringExtensionEntry_Value().getName();
	public static final String MEDIUM_STRING_EXTENSION_VALUE_PROP = REPOSIOTRY_MODEL.getMediumStringExtensionEntry_Value().getName();
	public static final String LARGE_STRING_EXTENSION_VALUE_PROP = REPOSIOTRY_MODEL.getLargeStringExtensionEntry_Value().getName();
	/**
	 * A literal, unlike the model-derived value property names around it.
	 */
	public static final String STRING_EXTENSION_NUMERIC_VALUE_PROP = "numericValue";
	/**
	 * Reads LINKS_MODEL, which is set near the top of the class, so it is already initialized
	 * here.
	 */
	public static final String LINK_TYPE_PROP = LINKS_MODEL.getAuditableLink_Name().getName();
	public static final String SOURCE_REFERENCE_PROP = LINKS_MODEL.getAuditableLink_SourceRef().getName();
	public static final String TARGET_REFERENCE_PROP = LINKS_MODEL.getAuditableLink_TargetRef().getName();
	/**
	 * The Reference feature names match the class that REFERENCE_TYPE looks up in the registry.
	 */
	public static final String REFERENCE_SIDE_PROP = LINKS_MODEL.getReference_ReferenceSide().getName();
	public static final String REFERENCE_URL_PROP = LINKS_MODEL.getReference_Uri().getName();					
	
	/**
	 * Extension properties
	 */	
	public static final String EXTENSION_KEY_PROP = "key";
	public static final String EXTENSION_TYPE_PROP = "type";
	public static final String EXTENSION_BOOLEAN_VALUE_PROP = "booleanValue";
	public static final String EXTENSION_INTEGER_VALUE_PROP = "integerValue";
	public static final String EXTENSION_LONG_VALUE_PROP = "longValue";
	public static final String EXTENSION_DOUBLE_VALUE_PROP = "doubleValue";
	/**
	 * The three string value names split by size: small, medium and large.
	 */
	public static final String EXTENSION_SMALL_STRING_VALUE_PROP = "smallStringValue";
	public static final String EXTENSION_MEDIUM_STRING_VALUE_PROP = "mediumStringValue";
	public static final String EXTENSION_LARGE_STRING_VALUE_PROP = "largeStringValue";
	public static final String EXTENSION_TIMESTAMP_VALUE_PROP = "timestampValue";
	public static final String EXTENSION_DECIMAL_VALUE_PROP = "decimalValue";
	public static final String EXTENSION_DISPLAY_NAME_PROP = "displayName";
	public static final String EXTENSION_DISPLAY_VALUE_PROP = "displayValue";
	public static final String EXTENSION_ITEM_VALUE_PROP = "itemValue";
	public static final String EXTENSION_ITEM_LIST_PROP = "itemList";
	public static final String EXTENSION_IS_ENUMERATION_PROP = "isEnumeration";
	public static final String EXTENSION_ARCHIVED_PROP = "archived";
	public static final String EXTENSION_WORKITEM_TYPE_PROP = "workItemType";
	
	/**
	 * OSLC Extension constants
	 */
	public static final String OSLC_TYPE_ID_PROP = "oslcTypeId";
	
	/**
	 * Approval related entities
	 */
	public static final String APPROVALS_PROP = "approvals";
	public static final String APPROVAL_DESCRIPTOR_PROP = "approvalDescriptor";
	/**
	 * The state and type of an approval each get an id name and a display name.
	 */
	public static final String APPROVAL_STATE_ID_PROP = "stateId";
	public static final String APPROVAL_STATE_NAME_PROP = "stateName";
	public static final String APPROVAL_TYPE_ID_PROP = "typeId";
	public static final String APPROVAL_TYPE_NAME_PROP = "typeName";
	public static final String APPROVAL_CUMULATIVE_STATE_NAME_PROP = "cumulativeStateName";	
	
	/**
	 * Multi-item extension related entities
	 */
	public static final String WORKITEM_ITEM_EXTENSIONS_PROP = WORKITEMS_MODEL.getWorkItem_ItemExtensions().getName();
	public static final String WORKITEM_ITEMS_EXTENSIONS_PROP = WORKITEMS_MODEL.getWorkItem_MultiItemExtensions().getName();

	/**
	 * A literal label with no model lookup behind it.
	 */
	public static final String UNASSIGNED = "Unassigned";
	
	/**
	 * Extension Metadata
	 */
	public static final String EXTENSION_METADATA_TYPE = "ExtensionMetadata";
	/**
	 * Built the same way as the other *_QTYPE names: the work item namespace URI, a '.', then the
	 * simple type name.
	 */
	public static final String EXTENSION_METADATA_QTYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + '.' + EXTENSION_METADATA_TYPE;
}
