package com.ibm.team.workitem.common.internal.rest;

import com.ibm.team.calm.foundation.common.internal.rest.dto.PickerDescriptionDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeTypeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.EditorPresentationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MailConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MultiOperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProcessAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ProjectAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.QuickInformationDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeCodeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimelineDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.UIItemSetDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WikiDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemCategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemEditableProperties;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTeamAreaDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemTimeLineDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;

@SuppressWarnings("javadoc")
public interface IWorkItemRestService extends ITeamModelledRestService {
	
	/**
	 * projectAreaItemId, categoryItemId and typeId matter only when creating a new work item;
	 * draftId identifies a draft that has not yet been saved.
	 */
	public static final class ParmsGetWorkItem2 implements IParameterWrapper {
		/**
		 * Url encoded String containing the IWorkItem item ID
		 */
		public String itemId;
		
		/**
		 * String with the work item ID of existing work items
		 */
		public String id;
		
		/**
		 * String with the URI-Handle of the project area of the work item
		 * @optional
		 */
		public String projectAreaItemId;
		
		/**
		 * String with the temporary work item ID of drafts
		 * @optional for new items only
		 */
		public String draftId;
		
		/**
		 * URI-Handle of the work item category to be used on new work items
		 * @optional
		 */
		public String categoryItemId;
		
		/**
		 * Work Item Type ID to be used on new work items
		 * @optional
		 */
		public String typeId;
		
		/**
		 * array of identifiers
		 * @optional
		 */
		public String[] attributes;
		
		/**
		 * include attributes on response
		 * @optional
		 */
		public Boolean includeAttributes;
		
		/**
		 * include links on response
		 * @optional
		 */
		public Boolean includeLinks;
		
		/**
		 * include approvals on response
		 * @optional
		 */
		public Boolean includeApprovals;
		
		/**
		 * include history on response
		 * @optional
		 */
		public Boolean includeHistory;
		
		/**
		 * include link history on response
		 * @optional
		 */
		public Boolean includeLinkHistory;
		
		/**
		 * include URIs on all properties
		 * @optional
		 */
		public Boolean absoluteURIs;
	}
	
	
	/**
	 * s lists the work item IDs to fetch, and a optionally narrows which attributes are returned;
	 * this same parameter type drives the GET, the POST, and the breakdown-structure reads.
	 */
	public static final class ParmsGetWorkItems implements IParameterWrapper {
		/**
		 * array of string with the work item ID
		 */
		public String[] s;
		
		/**
		 * array of identifiers
		 * @optional
		 */
		public String[] a;

		/**
		 * include or exclude links on response
		 * default is false
		 * @optional
		 */
		public Boolean includeLinks;
		
		/**
		 * include or exclude approvals on response
		 * default is false
		 * @optional
		 */
		public Boolean includeApprovals;
		
	}

	public static final class ParmsGetEditorPresentation implements IParameterWrapper {

		/**
		 * String with the work item ID of the current work item
		 */
		public String itemId;

		/**
		 * work item type identifier - used when creating new work items
		 */
		public String typeId;

		/**
		 * URI-Handle of the project area the work item resides in or for new items the project area of the filed against field
		 */
		public String projectAreaItemId;

		/** 
		 * indicates the target component for the presentation
		 */
		public String target;
	}

	public static final class ParmsGetQuickInfoPresentation implements IParameterWrapper {

		/**
		 * URI-Handle of the project the information is request for
		 */
		public String projectAreaItemId;

		/**
		 * Optional URI rof a configuration the presentation is requested for
		 */
		public String configurationId;
		
		/**
		 * work item type identifier
		 */
		public String workItemTypeId;

	}

	/**
	 * The changedAttributeIdentifiers and changedAttributeValues arrays are parallel and must
	 * match in length; for example, two identifiers need exactly two values, paired by index.
	 */
	public static final class ParmsGetAllValues implements IParameterWrapper {
		/**
		 * Url encoded String containing the IWorkItem item ID (empty string for new work items)
		 */
		public String itemId;
		
		/**
		 * "true" or "false" or an void string
		 * @optional
		 */
		public String newWorkItem;
		
		/**
		 * String with URI-Handle of the project area this work item is filed against
		 */
		public String projectAreaItemId;
		
		/**
		 * String with the work item category ID this work item is filed against.
		 */
		public String categoryItemId;
		
		/**
		 * Url encoded String with the timeline ID which is in filter condition
		 * @optional
		 */
		public String intervalItemId;
		
		/**
		 * array of identifiers
		 * @optional
		 */
		public String[] ids;
		
		/**
		 * workflow action
		 * @optional
		 */
		public String workflowActionId;
		
		/**
		 * URI of the new resolution for work items with a STATE_TRANSITION
		 * @optional
		 */
		public String resolutionId;
		
		/**
		 * String with the work item type ID
		 * @optional
		 */
		public String typeId;
		
		/**
		 * if true do not return value providers or set value providers state to DISABLED
		 * @optional
		 */
		public Boolean ignoreDependencies;

		/**
		 * If true then all fields which provide user references return their
		 * URIs as well as their identifier.
		 * 
		 * @optional
		 */
		public Boolean absoluteURIs;

		/**
		 * Boolean if returned lists should include archived work items
		 * @optional
		 */
		public Boolean includeArchived;
		
		/**
		 * max number of contributors
		 * @optional
		 */
		public Integer contributorLimit;
		
		/**
		 * return only values for "Timeline" and "Iteration" attributes
		 * @optional
		 */
		public Boolean getTimelineIterationsOnly;

		/**
		 * If true then disable work item attribute script dependent Advisors
		 * 
		 * @optional
		 */
		public Boolean ignoreScriptBasedAttributeAdvisors;

		/**
		 * The list of identifiers (same length as changedAttributeValues) for the changed attributes.
		 * 
		 * @optional
		 *
		 */
		 public String[] changedAttributeIdentifiers;

		/**
		 *   The list of values (same length as changedAttributeIdentifiers) for the changed attributes.
		 *  
		 * @optional
		 */	 
		public String[] changedAttributeValues;

		/**
		 * The deliverable timeline list should include iterations even if they are not releases
		 * 
		 * @optional
		 */
		public Boolean includeIterationsWithoutRelease;
	}
	
	/**
	 * targetLinkItemIds and targetLinkTypes describe added links pairwise by index, so the two
	 * arrays should be sent together with matching lengths.
	 */
	public static final class ParmsGetHasWorkItemChanged implements IParameterWrapper {
		/**
		 * the item id of the work item
		 */
		public String itemId;
		
		/**
		 * the state id of the work item
		 */
		public String stateId;
		
		/**
		 * the item id of the added links as String array
		 * @optional
		 */
		public String[] targetLinkItemIds;
		
		/**
		 * the linkType of the added links as String array
		 * @optional
		 */
		public String[] targetLinkTypes;
	}
	
	public static final class ParmsGetIsContributorMemberOf implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of team area or project area
		 */
		public String contributorItemId;
		
		/**
		 * URI-Handle of project area (only when teamArea is set)
		 * @optional
		 */
		public String projectAreaItemId;
	}
	
	public static final class ParmsGetDynaCacheWorkItemStateId implements IParameterWrapper {
		/**
		 * Prefixed id of the work item
		 */
		public String id;
	}

	public static final class ParmsGetAllQueryableValues implements IParameterWrapper {
		/**
		 * The URI of the project area to get the values for
		 */
		public String projectAreaItemId;
		
		/**
		 * The attribute id of the queryable attribute
		 */
		public String attributeId;
		
		/**
		 * if true - archived items should be returned
		 * @optional
		 */
		public Boolean includeArchived;
		
		/**
		 * true restrict to planned items
		 * @optional
		 */
		public Boolean restrictPlannedFor;
	}
	
	/**
	 * attributeIdentifiers and attributeValues are parallel arrays paired by index, following the
	 * same pattern as the other requests in this interface.
	 */
	public static final class ParmsGetValues implements IParameterWrapper {
		/**
		 * String with attribute name of the attribute which value provider 
		 * has to be evaluated.
		 */
		public String attributeName;
		
		/**
		 * String with the work item ID of the current work item
		 * @default empty string
		 */
		public String itemId;
		
		/**
		 * the work item type identifier
		 */
		public String  typeId;
		/**
		 * String with URI-Handle of the project area this work item is filed against
		 */
		public String projectAreaItemId;
		
		/**
		 * the state identifier
		 */
		public String status;
		
		/**
		 * the action identifier for UI of A_MY_* category or state transition filter
		 * @optional
		 */
		public String actionId;
		
		/**
		 * URI-Handle of the work item category to which this work item belongs. 
		 * Note category only needs to be specified if the work item exists 
		 * in a project area which has both plans and categories.
		 * @optional
		 */
		public String categoryItemId;
		
		/**
		 * Url encoded String with the timeline ID which is in filter condition
		 * @optional
		 */
		public String  intervalItemId;
		
		/**
		 * array of identifiers
		 * @optional
		 */
		public String[]  attributeIdentifiers;
		
		/**
		 * array of values
		 * @optional
		 */
		public String[]  attributeValues;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
		
		/**
		 * true for include archived iterations
		 * @optional
		 */
		public Boolean includeArchived;

		/**
		 * include iterations without any deliverables
		 * @optional
		 */
		public Boolean includeIterationsWithoutDeliverable;
	}
	
	public static final class ParmsGetEnumerationValues implements IParameterWrapper {
		/**
		 * id identifying the enumeration
		 */
		public String enumerationId;
		
		/**
		 * String with URI-Handle of the project area this enumeration is registered in
		 */
		public String projectAreaItemId;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
		
		/**
		 * incude archived enumeration entries
		 * @optional
		 */
		public Boolean includeArchived;
	}
	
	public static final class ParmsGetRequiredAttributeDescriptors implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of the project are whose required attributes are requested 
		 */
		public String projectAreaItemId;
	}
	
	public static final class GetDynamicAttributesPropertiesDescriptors implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of the project are whose dynamic attributes properties are requested 
		 */
		public String projectAreaItemId;
	}
	
	public static final class ParmsApprovals implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of the project area this enumeration is registered in
		 */
		public String projectAreaItemId;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
	}
	
	public static final class ParmsGetLinkTypes implements IParameterWrapper {
		/**
		 * String with URI-Handle of the project area this work item is filed against
		 */
		public String projectAreaItemId;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
	}
	
	/**
	 * This class is deprecated and is used only by the two deprecated picker-description
	 * operations.
	 */
	@Deprecated
	public static final class ParmsGetPickerDescription implements IParameterWrapper {
		/**
		 * String with URI-Handle of the project area the link belongs to
		 */
		public String projectAreaItemId;
		
		/**
		 * String with URI-Handle of the target for the link
		 */
		public String serviceDocumentLocation;
		
		/**
		 * String with URI-Handle of the link type dialog decription for
		 * @optional
		 */
		public String workItemLinkTypeId;
	}
	
	/**
	 * The attributeIdentifiers and attributeValues arrays are parallel: the value at index i
	 * belongs to the identifier at index i, so both must have the same length and the same order.
	 */
	public static final class ParmsPostWorkItem2 implements IParameterWrapper {
		
		/**
		 * String with the work item ID
		 */
		public String itemId;
		
		/**
		 * String with the state ID of drafts for initializing
		 * @optional
		 */
		public String stateId;

		/**
		 * String with the work item ID of existing work items
		 */
		public String id;
		
		/**
		 * String with the URI-Handle of the project area of the work item
		 * @optional
		 */
		public String projectAreaItemId;
		
		/**
		 * move work item to new project area if true
		 * @optional
		 */
		public Boolean move;
		
		/**
		 * copy Attachments from original work item if true
		 * @optional
		 */
		public Boolean copyAttachments;
		
		/**
		 * An action to execute before saving the workitem.
		 * @optional
		 */
		public String action;
		
		/**
		 *  the Attribute Identifiers of the changed attributes
		 */
		public String[] attributeIdentifiers;
		
		/**
		 * the Values of the changed attributes (same count as attributeIdentifiers)
		 */
		public String[] attributeValues;

		/**
		 * the links to update for the work item
		 * @optional
		 */
		public String[] updateLinks;

		/**
		 * the approvals to update for the work item
		 * @optional
		 */
		public String[] updateApprovals;
		
		/**
		 * bundle array of strings of other parameter from POSTs on the workitem save rest service dialog (like save and edit never save)
		 * @optional
		 */
		public String[] additionalSaveParameters;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
		
		/**
		 * if true does sanitize the HTML code in rich text attributes
		 * @optional
		 */
		public Boolean sanitizeHTML;

		/**
		 * the unique REST ID of this attempt to save the workitem, in case the user wishes to cancel it
		 * before completion
		 */
		public String saveRetryId;
		
		/**
		 * the REST client went through the resubmission dialog and decided a non-default action
		 * involving an explicit attempt to specify that no OSCL resubmissions should be attempted,
		 * even if defaults would have resulted in trying again.
		 */
		public boolean doNotAutoAdd;
	}
	
	public static final class ParmsPostWorkItemN implements IParameterWrapper {
		/**
		 * array of work item data to be saved or destroyed 
		 */
		public String[] postWorkItemParams;
	}
	
	public static final class ParmsGetUsesTimeRemaining implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of the project area to check the use of remaining time against
		 */
		public String projectAreaItemId;
	}
	
	public static final class ParmsPostSplitWorkItem implements IParameterWrapper {
		/**
		 * Url encoded String containing the IWorkItem item ID of the work item to split
		 */
		public String itemId;
		
		/**
		 * String with the state ID of drafts for initializing
		 * @optional
		 */
		public String stateId;

		/**
		 * String with the work item ID of existing work items
		 */
		public String id;
		
		/**
		 * String with the URI-Handle of the project area of the work item
		 * @optional
		 */
		public String projectAreaItemId;
		
		/**
		 * URI of the user to assign the newly created work item to
		 */
		public String newOwnerId;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
	}
	
	/**
	 * Every work item listed in itemIds receives the same identifier/value pairs, and the result
	 * array holds one OperationReportDTO per update.
	 */
	public static final class ParmsBulkUpdate implements IParameterWrapper {
		/**
		 * array of the URI-Handle of the work item to update 
		 */
		public String[] itemIds;
		
		/**
		 *  the Attribute Identifiers of the changed attributes
		 */
		public String[] attributeIdentifiers;
		
		/**
		 * the Values of the changed attributes (same count as attributeIdentifiers)
		 */
		public String[] attributeValues;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
	}	
	
	public static final class ParmsGetContributorMailConfig implements IParameterWrapper {
		/**
		 * Url encoded String containing the UUID of the contributor
		 */
		public String uuid;
	}
	
	public static final class ParmsPostContributorMailConfig implements IParameterWrapper {
		/**
		 * Url encoded String containing the UUID of the contributor
		 */
		public String uuid;
		
		/**
		 * String containing the configuration in JSON
		 */
		public String configuration;
	}
	
	/**
	 * startIndex and count are used together for paging; for example, startIndex 20 with count 10
	 * asks for the 21st through 30th matches of the filtered list.
	 */
	public static final class ParmsGetContributors implements IParameterWrapper {
		/**
		 * to string use for the filtering
		 * @optional
		 */
		public String nameFilter;

		/**
		 * filtered list index for paging access 
		 * @optional if 'count' is used ! 
		 */
		public Integer startIndex;
		
		/**
		 * max number of contributor for paging access 
		 * @optional if 'startIndex' is used !
		 */
		public Integer count;
	}

	/**
	 * A null projectAreaItemId is treated as 'all', which widens the lookup to every project area.
	 */
	public static final class ParmsGetTeamMembers implements IParameterWrapper {
		/**
		 * id of the active project area or 'all' for any project area (used when null is passed)
		 */
		public String projectAreaItemId;
		
		/**
		 * include these users no matter what
		 * @optional
		 */
		public String[] forcedUserItemIds;
	}
	
	/**
	 * attributeType starts out null, meaning no filter by type.
	 */
	public static final class ParmsGetAttributes implements IParameterWrapper {

		/**
		 * id of the active project area
		 */
		public String projectAreaItemId;
		
		/**
		 * string to filter the attributes by localized DisplayName (case insensitive)
		 */
		public String filter;

		/**
		 * return just icons as base64 URIs
		 * @optional
		 */
		public Boolean iconsOnly;
		
		/**
		 * See AttributeTypeDTO for possible values
		 * @optional
		 */
		public String attributeType = null;
	}

	public static final class ParmsGetWorkItem implements IParameterWrapper {
		/**
		 * Url encoded String containing the IWorkItem item ID
		 */
		public String itemId;
		
		/**
		 * String with the work item ID of existing work items
		 */
		public String id;
		
		/**
		 * "true" or "false" or an void string
		 * @optional
		 */
		public String newWorkItem;
		
		/**
		 * String with the URI-Handle of the project area of the work item
		 * @optional
		 */
		public String projectAreaItemId;
		
		/**
		 * String with URI-Handle of the work item type to be used
		 * @optional
		 */
		public String typeId;
		
		/**
		 * include URIs on all properties - defaults to false
		 * @optional
		 */
		public Boolean absoluteURIs;
	}
	
	/**
	 * duration and dueDate are primitives, so when the parameters are omitted they read as 0
	 * rather than null, and a 0 due date cannot be told apart from "not sent".
	 */
	public static final class ParmsPostWorkItem implements IParameterWrapper {
		
		/**
		 * String with the work item ID
		 */
		public String itemId;
		
		/**
		 * String with the state ID of drafts for initializing
		 * @optional
		 */
		public String stateId;

		/**
		 * String with the work item ID of existing work items
		 */
		public String id;
		
		/**
		 * String with the URI-Handle of the project area of the work item
		 * @optional
		 */
		public String projectAreaItemId;
		
		/**
		 * String with the summary String of the work item. Required for new work items.
		 * @optional
		 */
		public String summary;
		
		/**
		 * String with the new state ID when changing the state (only used during the save phase)
		 * @optional
		 */
		public String state;
		
		/**
		 * String with the new resolution ID when changing the resolution (only used during the save phase)
		 * @optional
		 */
		public String resolution;
		
		/**
		 * String with the new work item type ID (value remains unchanged if left out)
		 * @optional
		 */
		public String type;

		/**
		 * String with URI-Handle of the new severity when changing the severity value (value remains unchanged if left out)
		 * @optional
		 */
		public String severity;
		
		/**
		 * String with URI-Handle of the build where new defects were found
		 * @optional
		 */
		public String foundIn;

		/**
		 * String with URI-Handle of the new work item category (value remains unchanged if left out)
		 * @optional
		 */
		public String categoryItemId;
		
		/**
		 * URL-encoded String with URI-Handle of the new work items owner when changing the owner value (value remains unchanged if left out)
		 * @optional
		 */
		public String ownerItemId;

		/**
		 * String with URI-Handle of the new priority value (value remains unchanged if left out)
		 * @optional
		 */
		public String priority;
		
		/**
		 * Url encoded String with URI-Handle of the timeline to be used when changing the work item (only used during the save phase)
		 * @optional
		 */
		public String  intervalItemId;

		/**
		 * String with the description of the work item
		 * @optional
		 */
		public String description;
		
		/**
		 * String with the tags
		 * @optional
		 */
		public String  tags;
		
		/**
		 * int with the duration value
		 * @optional
		 */
		public int duration;
		
		/**
		 * date with the due date or undefined for 'no due date'. The date value is measured in milliseconds since the epoch
		 * @optional
		 */
		public long dueDate;
		
		/**
		 * a comment to be added to the work item when saving
		 * @optional
		 */
		public String  comment;
		
		/**
		 * array of contributer ids the contributer ids to be added to the watch list
		 * @optional
		 */
		public String[] addSubscriber;
		
		/**
		 * array of contributer ids the contributer ids to be removed from the watch list
		 * @optional
		 */
		public String[] removeSubscriber;
		
		/**
		 * array of work items ids the work items ids this work items blocks
		 * @optional
		 */
		public String[] blocks;
		
		/**
		 * array of work items ids the work items ids this work items has as child items
		 * @optional
		 */
		public String[] children;
		
		/**
		 * array work work items ids the work item to be used as parent of this work item
		 * @optional
		 */
		public String[] parent;
		
		/**
		 * array of work items ids the work items this work items depends on
		 * @optional
		 */
		public String[] dependsOn;
		
		/**
		 * array of work items ids the work items this work items is duplicate of
		 * @optional
		 */
		public String[] duplicateOf;
		
		/**
		 * array of work items ids the work items this work item is related to
		 * @optional
		 */
		public String[] related;
		
		/**
		 * files to be attached to this work items: File handles or urls
		 * @optional
		 */
		public String[] addAttachment;
		
		/**
		 * array of urls of attachments to remove from this work items
		 * @optional
		 */
		public String[] removeAttachment;
		
		/**
		 * array of Attribute Identifiers of custom attributes
		 * @optional
		 */
		public String[] attributeIdentifiers;
		
		/**
		 * array of values of custom attributes
		 * @optional
		 */
		public String[] attributeValues;
		
		/**
		 * Data for updating approvals
		 * @optional
		 */
		public String[] updateApproval;

		/**
		 * the unique REST ID of this attempt to save the workitem, in case the user wishes to cancel it
		 * before completion
		 */
		public String saveRetryId;
	}
	
	public static final class ParmsGuessCategory implements IParameterWrapper {
		/**
		 * Url encoded String with URI-Handle of the project area this work item is filed against
		 */
		public String projectAreaItemId;
		
		/**
		 * String with URI-Handle of the work item, if the work exist 
		 * @optional
		 */
		public String workItemId;
		
		/**
		 * The work item summary text.
		 */
		public String itemSummary;
		
		/**
		 * The work item description text.
		 */
		public String itemContent;
	}
	
	/**
	 * includeArchived here is a primitive boolean that defaults to false, unlike the Boolean
	 * fields elsewhere in this interface, which can be null when the parameter is absent.
	 */
	public static final class ParmsGetReleases implements IParameterWrapper {
		
		/**
		 * string with the project area id
		 */
		public String projectAreaItemId;
		
		/**
		 * include archived elements
		 * @optional
		 */
		public boolean includeArchived;
	}
	
	/**
	 * releases is a single string, not an array, even though its comment speaks of an array of
	 * values, so callers send the whole collection encoded as one string.
	 */
	public static final class ParmsPostReleases implements IParameterWrapper {
		
		/**
		 * string with the project area id
		 */
		public String projectAreaItemId;
		
		/**
		 * array of values of releases
		 * @optional
		 */
		public String releases;
	}	
	
	
	public static final class ParmsGetAttachmentsCount implements IParameterWrapper {
		
		/**
		 * String with URI-ID of the workItem
		 * @optional
		 */
		public String workItemId;
	}	

	public static final class ParmsGetWorkItemCategories implements IParameterWrapper {

		/**
		 * The project area Id
		 */
		public String projectAreaItemId;
	}

	public static final class ParmsGetWorkItemTimelines implements IParameterWrapper {

		/**
		 * The project area Id
		 */
		public String projectAreaItemId;
	}
	
	public static final class ParmsGetWorkItemTeamAreas implements IParameterWrapper {

		/**
		 * The project area Id
		 */
		public String projectAreaItemId;
	}
	
	public static final class ParmsGetProcessAreaHierarchy implements IParameterWrapper {
		
		/**
		 * returns the hierarchy the given project area belongs to 
		 */
		public String projectAreaItemId;
	
	}
	
	/**
	 * categories is likewise a single string holding the entire category collection.
	 */
	public static final class ParmsPostWorkItemCategories implements IParameterWrapper {

		/**
		 * The project area Id
		 */
		public String projectAreaItemId;

		/**
		 * array with work item categories
		 */
		public String categories;
	}	

	public static final class ParmsPostDeleteWorkItems implements IParameterWrapper {

		/**
		 * array with WorkItem ids to be deleted
		 */
		public String[] workItemIds;
	}	
	
	public static final class ParamsPostWikiSource implements IParameterWrapper {

		/**
		 * the wiki source in json format
		 */
		public String wikiSource;
	}
	
	public static final class ParmsGetIterations implements IParameterWrapper {
	    
	    	/**
	    	 * the projcte area Item if to use
	    	 */
		public String projectAreaItemId;
		
    	/**
    	 * include also archived iterations
    	 * @optional
    	 */
        public Boolean includeArchived;
        
    	/**
    	 * if true iterations without deliverables will be skipped
    	 * @optional
    	 */
        public Boolean requireDeliverable;
        
	}

	  public static final class ParmsGetTimelinesWithIterations implements IParameterWrapper {

	      /**
	       * the projcte area Item if to use
	       */
	      public String projectAreaItemId;
	      
	      /**
	       * include also archived iterations
	       * @optional
	       */
	      public Boolean includeArchived;
	      
	      /**
	       * if true iterations without deliverables will be skipped
	       * @optional
	       */
	      public Boolean requireDeliverable;
	      
	  }
	  
	 public static final class ParmsGetTimeCodes implements IParameterWrapper {

	      /**
	       * the projcte area Item if to use
	       */
	      public String projectAreaItemId;
	      
	  }

	 /**
	  * Both flags are primitive booleans and default to false, so leaving both out places no
	  * archive restriction on the result.
	  */
	 public static final class ParmsGetAllProjectAreas implements IParameterWrapper {

		 /**
		  * If to return "not-archived" Project Areas
		  */
		public boolean hideArchivedProjects;
		
		/**
		 * If to return only "archived" Project Areas
		 */
		public boolean onlyArchivedProjects;
		
		/**
		 * String to filter the resourcs by localized DisplayName (case insensitive)
		 */
		public String nameFilter;
		  
	 } 
	 
	 /**
	  * maxResults is a primitive int, so when it is omitted it arrives as 0 rather than null.
	  */
	 public static final class ParamsGetAccessContexts implements IParameterWrapper {
	    
		 /**
		  * The project area item id to use
		  */
		public String projectAreaItemId;
		
		/**
		 * The work item item id to use
		 */
		public String workItemItemId;
		
		/**
		 * String to filter the resourcs by localized DisplayName (case insensitive)
		 */
		public String nameFilter;
		
		/**
		 * max number of resources to be returned
		 */
		public int maxResults;
		
		/**
		 * Optional contextId to select
		 */
		public String contextId;
		
	}
	 
	public static final class ParamsGetPLEConfig implements IParameterWrapper {
	    
		/**
		 * The local Item handle of the target work item
		 */
	    public String itemHandle;
	    
	    /**
	     * The wanted LinKType id
	     */
	    public String linkTypeId;
	    
	    /**
	     * The local Project Area Handle
	     */
	    public String projectAreaItemId;
	    
	}
	
	public static final class ParamsHasOSLCLinkTypeMappings implements IParameterWrapper {
		
		/**
		 * The Project Area item id to use
		 */
		public String projectAreaItemId;
		
	}
	
	public static final class ParamsGetDynaCacheToken implements IParameterWrapper {
		
		/**
		 * The project area item id to use
		 */
		public String projectAreaItemId;
		
	}	
	
	/**
	 * This request identifies the cache entries to invalidate by project area together with a
	 * value id.
	 */
	public static final class ParmsPostDynaCacheInvalidateEntries implements IParameterWrapper {
		
		/**
		 * The project area item id to use
		 */
		public String projectAreaItemId;
		
		/**
		 * The value id to use
		 */
		public String id;
		
	}	
	
	/**
	 * Each Parms* class is a plain bag of public fields that the REST layer fills from request
	 * parameters by field name, so renaming a field changes the wire parameter name and breaks
	 * existing callers.
	 */
	public WorkItemDTO getWorkItemDTO2(ParmsGetWorkItem2 request) throws TeamRepositoryException;

	public WorkItemDTO[] getWorkItems(ParmsGetWorkItems request) throws TeamRepositoryException;

	public WorkItemDTO[] postGetWorkItems(ParmsGetWorkItems request) throws TeamRepositoryException;

	public WorkItemDTO[] postGetWorkItemBreakdownStructure(ParmsGetWorkItems request) throws TeamRepositoryException;
	
	public EditorPresentationDTO getEditorPresentation(ParmsGetEditorPresentation request) throws TeamRepositoryException;

	public QuickInformationDTO[] getQuickInformationPresentation(ParmsGetQuickInfoPresentation request) throws TeamRepositoryException;

	public WorkItemEditableProperties getWorkItemEditableProperties(ParmsGetAllValues request) throws TeamRepositoryException;
	
	/**
	 * postGetAllValues takes the same parameters as getAllValues, delivered in a POST body instead
	 * of the query string.
	 */
	public UIItemSetDTO[] getAllValues(ParmsGetAllValues request) throws TeamRepositoryException;
	
	public UIItemSetDTO[] postGetAllValues(ParmsGetAllValues request) throws TeamRepositoryException;
	
	public boolean getHasWorkItemChanged(ParmsGetHasWorkItemChanged request) throws TeamRepositoryException;
	
	public boolean getIsContributorMemberOf(ParmsGetIsContributorMemberOf request) throws TeamRepositoryException;
	
	public String getDynaCacheWorkItemStateId(ParmsGetDynaCacheWorkItemStateId request) throws TeamRepositoryException;
	
	public long getMaxAttachmentSize() throws TeamRepositoryException;
	
	public UIItemSetDTO getAllQueryableValues(ParmsGetAllQueryableValues request) throws TeamRepositoryException;
	
	public UIItemDTO[] getValues(ParmsGetValues request) throws TeamRepositoryException;
	
	public UIItemDTO[] getEnumerationValues(ParmsGetEnumerationValues request) throws TeamRepositoryException;
	
	/**
	 * returns an array of value provider with reduced attribute descriptors
	 * for those that are custom attributes which requirement depends on a workflow action.
	 */
	public ValueProviderDTO[] getRequiredAttributesConfiguration(ParmsGetRequiredAttributeDescriptors request) throws TeamRepositoryException;

	/**
	 * Returns an array of Custom Attribute Identifiers for Custom Attributes with dynamic properties.
	 */
	public ValueProviderDTO[] getDynamicAttributesPropertiesConfiguration(GetDynamicAttributesPropertiesDescriptors request) throws TeamRepositoryException;
	
	/**
	 * The approval lookups declare no checked exception.
	 */
	public UIItemDTO[] getApprovalStates(ParmsApprovals request);
	
	public UIItemDTO[] getApprovalTypes(ParmsApprovals request);
		
	public LinkTypeDTO[] getLinkTypes() throws TeamRepositoryException;
	
	public LinkTypeDTO[] getLinkTypesForProject(ParmsGetLinkTypes request) throws TeamRepositoryException;
	
	@Deprecated
	public PickerDescriptionDTO getPickerDescription(ParmsGetPickerDescription request) throws TeamRepositoryException;
	
	@Deprecated
	public PickerDescriptionDTO[] getDialogDescriptions(ParmsGetPickerDescription request) throws TeamRepositoryException;
	
	/**
	 * This and the other save operations return an OperationReportDTO and declare no
	 * TeamRepositoryException, so save failures reach the client inside the report rather than as
	 * a thrown exception.
	 */
	public OperationReportDTO postMoveWorkItem(ParmsPostWorkItem2 request);
	
	public OperationReportDTO postWorkItem2(ParmsPostWorkItem2 request);
	
	/**
	 * Each entry of postWorkItemN carries the data for one save or destroy; the result gathers one
	 * report per entry into a MultiOperationReportDTO.
	 */
	public MultiOperationReportDTO postWorkItemN(ParmsPostWorkItemN request);
	
	public String getUsesTimeRemaining(ParmsGetUsesTimeRemaining request) throws TeamRepositoryException;
	
	public OperationReportDTO postSplitWorkItem(ParmsPostSplitWorkItem request);
	
	/**
	 * This is the only operation that also declares IOException, alongside
	 * TeamRepositoryException.
	 */
	public OperationReportDTO[] postBulkChangeWorkItems(ParmsBulkUpdate request) throws TeamRepositoryException, IOException;
	
	public ContributorDTO[] getContributors(ParmsGetContributors request) throws TeamRepositoryException;
	
	public MailConfigDTO getContributorMailConfigDTO(ParmsGetContributorMailConfig request) throws TeamRepositoryException;

	public void postContributorMailConfig(ParmsPostContributorMailConfig request) throws TeamRepositoryException;

	public ContributorDTO[] getTeamMembers(ParmsGetTeamMembers request) throws TeamRepositoryException;
	
	public String getTime() throws TeamRepositoryException;
	
	public AttributeDTO[] getAttributes(ParmsGetAttributes request) throws TeamRepositoryException ;
	
	public AttributeTypeDTO[] getAttributeDTOs(ParmsGetAttributes request) throws TeamRepositoryException;
	
	/**
	 * This older getter is deprecated; getWorkItemDTO2 takes its place and offers more options for
	 * shaping the response.
	 */
	@Deprecated	
	public WorkItemDTO getWorkItemDTO(ParmsGetWorkItem request) throws TeamRepositoryException;
	
	/**
	 *  load the real work item using ids from a (old) dto
	 */
	@Deprecated
	public IWorkItem postWorkItem(ParmsPostWorkItem request) throws TeamRepositoryException;
	
	public CategoryDTO postGuessCategory(ParmsGuessCategory request) throws TeamRepositoryException;
	
	public ReleaseDTO[] getReleases(ParmsGetReleases request) throws TeamRepositoryException;
	
	public void postReleases(ParmsPostReleases request) throws TeamRepositoryException;
	
	public int getAttachmentsCount(ParmsGetAttachmentsCount request) throws TeamRepositoryException;
	
	/**
	 * returns TRUE if UI shoud not display the screenshot info dialog
	 */
	public boolean getSkipScreenCaptureInfoDialog() throws TeamRepositoryException;
	
	public WorkItemCategoryDTO[] getWorkItemCategories(ParmsGetWorkItemCategories request) throws TeamRepositoryException;
	
	public void postWorkItemCategories(ParmsPostWorkItemCategories request) throws TeamRepositoryException;
	
	public WorkItemTimeLineDTO[] getWorkItemTimeLines(ParmsGetWorkItemTimelines request) throws TeamRepositoryException;
	
	public WorkItemTeamAreaDTO[] getWorkItemTeamAreas(ParmsGetWorkItemTeamAreas request) throws TeamRepositoryException;
	
	public OperationReportDTO[] postDeleteWorkItems(ParmsPostDeleteWorkItems request) throws TeamRepositoryException;
	
	public WikiDTO postWikiSource(ParamsPostWikiSource request) throws TeamRepositoryException;
	
	public UIItemDTO[] getIterations(ParmsGetIterations request) throws TeamRepositoryException;
	
    public TimelineDTO[] getTimelinesWithIterations(ParmsGetTimelinesWithIterations request) throws TeamRepositoryException;
    
    public TimeCodeDTO[] getTimeCodes(ParmsGetTimeCodes request) throws TeamRepositoryException;
    
    public ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas request) throws TeamRepositoryException;
    
    public AccessContextDTO[] getAccessContexts( ParamsGetAccessContexts request ) throws TeamRepositoryException;
    
    public ProcessAreaDTO[] getProcessAreaHierarchies(ParmsGetProcessAreaHierarchy request) throws TeamRepositoryException;
    
    public boolean getIsAutoLinkArchivingEnabled() throws TeamRepositoryException;
    
    public LinkDTO getConfigurationUriForWorkItemByLinkType( ParamsGetPLEConfig request ) throws TeamRepositoryException;
    
    public boolean getHasOSLCLinkTypeMappings( ParamsHasOSLCLinkTypeMappings request ) throws TeamRepositoryException;
    
    public boolean getIsExtendedRichTextEnabled() throws TeamRepositoryException;
    
    public String getDynaCacheToken( ParamsGetDynaCacheToken request) throws TeamRepositoryException;    
    
	/**
	 * Unlike most operations here, this one declares no checked exception, so an implementation
	 * cannot report a TeamRepositoryException to the caller and must handle or wrap it itself.
	 */
	public void postDynaCacheInvalidateEntries( ParmsPostDynaCacheInvalidateEntries entry );
    
}
