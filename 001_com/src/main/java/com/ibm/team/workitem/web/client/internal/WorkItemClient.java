/*
 * Declares the client-side calls for work item services, each as a static native method with no
 * Java body, so the class keeps no state and only fixes the signatures that callers compile
 * against. Most calls take a ServiceResponseHandler typed to the expected result plus a nested
 * parameter object, and since they return void, the handler is the only way a result comes back. A
 * caller creates the parameter object and fills its public fields directly or through native
 * setters whose return type allows chaining, then passes it in. Some parameter classes serve more
 * than one call, so a field added to one of them reaches each of those calls.
 */
package com.ibm.team.workitem.web.client.internal;

import com.ibm.jdojo.lang.annotations.Stub;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.team.workitem.web.cache.internal.WorkItemProxy;
import com.ibm.team.workitem.web.cache.internal.WorkItemProxyClient;
import com.ibm.team.workitem.web.client.dtos.AccessContextDTO;
import com.ibm.team.workitem.web.client.dtos.CategoryDTO;
import com.ibm.team.workitem.web.client.dtos.ContributorDTO;
import com.ibm.team.workitem.web.client.dtos.EditorPresentationDTO;
import com.ibm.team.workitem.web.client.dtos.IterationDTO;
import com.ibm.team.workitem.web.client.dtos.LinkTypeDTO;
import com.ibm.team.workitem.web.client.dtos.MultiOperationReportDTO;
import com.ibm.team.workitem.web.client.dtos.OperationReportDTO;
import com.ibm.team.workitem.web.client.dtos.ParmsGetLinkTypes;
import com.ibm.team.workitem.web.client.dtos.ProjectAreaDTO;
import com.ibm.team.workitem.web.client.dtos.ReleaseDTO;
import com.ibm.team.workitem.web.client.dtos.TimelineDTO;
import com.ibm.team.workitem.web.client.dtos.UIItemSetDTO;
import com.ibm.team.workitem.web.client.dtos.WorkItemCategoryDTO;
import com.ibm.team.workitem.web.client.dtos.WorkItemDTO;
import com.ibm.team.workitem.web.client.dtos.WorkItemEditableProperties;
import com.ibm.team.workitem.web.client.dtos.WorkItemTeamAreaDTO;
import com.ibm.team.workitem.web.client.dtos.WorkItemTimeLineDTO;
import com.ibm.team.workitem.web.client.dtos.query.AttributeDTO;
import com.ibm.team.workitem.web.client.dtos.query.UIItemDTO;
import com.ibm.team.workitem.web.client.dtos.query.ValueProviderDTO;
import com.ibm.team.workitem.web.client.internal.rest.TeamRepositoryException;
import com.ibm.team.workitem.web.ui2.internal.presentation.model.LinkDTO;

/**
 * The workitem client.
 */
@Stub
public class WorkItemClient {
	/**
	 * gets a list of the link types bindings that are valid
	 * for the given parameters.
	 * 
	 * @param callback the callback on which the result shall be set
	 * @param parms the parameters for which the link types are fetched
	 */
	public static native void getLinkTypes(ServiceResponseHandler<LinkTypeDTO[]> callback, ParmsGetLinkTypes parms);

    /**
     * Unlike getHasOSLCLinkTypeMappings, whose handler is typed to Boolean, this call's handler is
     * typed to String; both calls identify the project area by its item id.
     */
    public static native void getOSLCTypeBinding(ServiceResponseHandler<String> callback, ParmsOSLCTypeBinding parms);
    
    /**
     * A plain holder with two public fields and no setters, so any field left unassigned stays
     * null.
     */
    public static final class ParmsOSLCTypeBinding {
        public String projectAreaItemId;
        public String oslcTypeId;
    }

	/**
	 * includeArchived in ParmsGetReleases is a primitive boolean, so an untouched instance carries
	 * false rather than null, unlike the Boolean flags in several other parameter classes.
	 */
	public static native void getReleases(ServiceResponseHandler<ReleaseDTO[]> callback, ParmsGetReleases parms);

	public static final class ParmsGetReleases {
		public String projectAreaItemId;
		public boolean includeArchived;
	}

	/**
	 * The handler is typed to Void, so it receives no payload value, and releases is a single
	 * String rather than an array of ReleaseDTO.
	 */
	public static native void postReleases(ServiceResponseHandler<Void> callback, ParmsPostReleases parms);

	public static final class ParmsPostReleases {
		public String projectAreaItemId;
		public String releases;
	}
	
	/**
	 * This parameter class uses the "Params" prefix, and both "Parms" and "Params" names appear in
	 * this class, so search for both spellings when looking for a call's arguments.
	 */
	public static native void getHasOSLCLinkTypeMappings(ServiceResponseHandler<Boolean> callback, ParamsHasOSLCLinkTypeMappings parms);
	
	public static final class ParamsHasOSLCLinkTypeMappings {
		public String projectAreaItemId;
	}

	/**
	 * gets the plug link extension config uri.
	 * 
	 * @param callback the callback on which the result shall be set
	 * @param parms the project area, item handle and link type id of the link
	 */
	public static native void getConfigurationUriForWorkItemByLinkType(
			ServiceResponseHandler<LinkDTO> callback, ParmsGetPLEConfig parms);
	
	public static final class ParmsGetPLEConfig {
		public String projectAreaItemId;
		public String itemHandle;
		public String linkTypeId;		
	}
	
	/**
	 * ParmsGetWorkItems is shared with postGetWorkItemBreakdownStructure, so the same fields drive
	 * both requests.
	 */
	public static native void postGetWorkItems(ServiceResponseHandler<WorkItemDTO[]> callback, ParmsGetWorkItems parms);
	
	public static final class ParmsGetWorkItems {
		public String projectAreaItemId;
		public String[] s;
		public String[] a;
		/**
		 * includeLinks and includeApprovals are boxed Booleans, so they can stay null as well as
		 * hold true or false.
		 */
		public Boolean includeLinks;
		public Boolean includeApprovals;
	}

	public static native void postGetWorkItemBreakdownStructure(ServiceResponseHandler<WorkItemDTO[]> callback, ParmsGetWorkItems parms);

	/**
	 * Categories are posted as one String field rather than as the WorkItemCategoryDTO array that
	 * getWorkItemCategories returns, and the Void handler carries no value back.
	 */
	public static native void postWorkItemCategories(ServiceResponseHandler<Void> callback, ParmsPostWorkItemCategories parms);
	
	public static final class ParmsPostWorkItemCategories {
		public String projectAreaItemId;
		public String categories;
	}
	
	public static native void getWorkItemCategories(ServiceResponseHandler<WorkItemCategoryDTO[]> callback, ParmsGetWorkItemCategories parms);
	
	public static final class ParmsGetWorkItemCategories {
		public String projectAreaItemId;
		
		/**
		 * The method can share its name with the field above because Java keeps fields and methods
		 * in separate namespaces, and its return type lets a caller chain it right after
		 * construction.
		 */
		public native ParmsGetWorkItemCategories projectAreaItemId(String projectAreaItemId);
	}
	
	/**
	 * get the iteration timelines for the given project area.
	 * 
	 * @param callback the callback on which the response shall be set
	 * @param parms the parameters naming the project area
	 */
	public static native void getWorkItemTimeLines(ServiceResponseHandler<WorkItemTimeLineDTO[]> callback, ParmsGetWorkItemTimelines parms);
	
	public static final class ParmsGetWorkItemTimelines {
		public String projectAreaItemId;
	}
	
	public static native void getWorkItemTeamAreas(ServiceResponseHandler<WorkItemTeamAreaDTO[]> callback, ParmsGetWorkItemTeamAreas parms);
	
	public static final class ParmsGetWorkItemTeamAreas {
		public String projectAreaItemId;
	}
	

	public static native void getWorkItem(ServiceResponseHandler<WorkItemDTO> callback, ParmsWorkItem parms);

	public static final class ParmsWorkItem {
		/**
		 * A primitive int, so an unset id reads as 0, not null, whereas in ParamsPostWorkItem the
		 * id field is a String.
		 */
		public int id;
		public String itemId;
		public boolean includeHistory;
		
		public native ParmsWorkItem id(int id);
		public native ParmsWorkItem itemId(String itemId);
		public native ParmsWorkItem includeHistory(boolean includeHistory);
	}

	/**
	 * this call forwards to the service to guess a category for the given work item.
	 * 
	 * @param callback the callback on which the guessed category shall be set.
	 * @param workItem the workItem to guess the category. 
	 */
	public static native void guessCategory(ServiceResponseHandler<CategoryDTO> callback, WorkItemProxy workItem);
	
	/**
	 * getAllValues and getWorkItemEditableProperties both take ParmsGetAllValues but answer with
	 * different result types: an array of UIItemSetDTO for this call and a single
	 * WorkItemEditableProperties for the other.
	 */
	public static native void getAllValues(ServiceResponseHandler<UIItemSetDTO[]> callback, ParmsGetAllValues parms);

	/**
	 * <p>
	 * Gets all work item types and their resolutions.
	 * </p>
	 * @param callback
	 * @param parms
	 */
	public static native void getWorkItemTypes(ServiceResponseHandler<UIItemSetDTO[]> callback, ParmsGetWorkItemTypes parms);
	
	public static final class ParmsGetWorkItemTypes {
		public String projectAreaItemId;
	}
	
	public static native void getHasWorkItemChanged(ServiceResponseHandler<Boolean> callback, ParmsGetHasWorkItemChanged parms);
	
	public static final class ParmsGetHasWorkItemChanged {
		public String itemId;
		public String stateId;
		public String[] targetLinkItemIds;
		public String[] targetLinkTypes;
	}
	
	/**
	 * Query the maximum attachment size allowed.
	 * 
	 * @param callback to return value
	 */
	public static native void getMaxAttachmentSize(ServiceResponseHandler<Double> callback);

	/**
	 * Shared by getAllValues and getWorkItemEditableProperties, and every flag here is a boxed
	 * Boolean while contributorLimit is a String, so each of these can be left null.
	 */
	public static final class ParmsGetAllValues {
		public String itemId;
		public String newWorkItem;
		public String projectAreaItemId;
		public String categoryItemId;
		public String intervalItemId;
		public String[] ids;
		public String workflowActionId;
		public String typeId;
		public Boolean ignoreDependencies;
		public Boolean absoluteURIs;
		public Boolean includeArchived;
		public String contributorLimit;
		public Boolean getTimelineIterationsOnly;
		public Boolean ignoreScriptBasedAttributeAdvisors;
		/**
		 * changedAttributeIdentifiers is a String array while changedAttributeValues is an Object
		 * array, so the values need not be strings.
		 */
		public String[] changedAttributeIdentifiers;
		public Object[] changedAttributeValues;
		public Boolean includeIterationsWithoutRelease;
	}

	public static native void getAllQueryableValues(ServiceResponseHandler<UIItemSetDTO> callback, ParmsGetAllQueryableValues parms);
	
	public static final class ParmsGetAllQueryableValues {
		public String projectAreaItemId;
		public String attributeId;
		public Boolean includeArchived;
	}
	
	public static native void getValues(ServiceResponseHandler<UIItemDTO[]> callback, ParmsGetValues parms);

	public static final class ParmsGetValues {
	    public String attributeName;
        public String itemId;
        public String typeId;
        public String projectAreaItemId;
        public String status;
        public String actionId;
        public String categoryItemId;
        public String intervalItemId;
        /**
         * attributeValues is an Object[] here but a String[] in ParamsPostWorkItem, so a String[]
         * fits this field while an Object[] cannot be assigned to the post field.
         */
        public String[] attributeIdentifiers;
        public Object[] attributeValues;
        public Boolean absoluteURIs;
        public Boolean includeArchived;
	}

	public static native void getEnumerationValues(ServiceResponseHandler<UIItemDTO[]> callback, ParmsGetEnumerationValues parms);

	public static final class ParmsGetEnumerationValues {
		public String enumerationId;
		public String projectAreaItemId;
		public Boolean includeArchived;
	}

    public static native void postWorkItem(ServiceResponseHandler<WorkItemDTO> callback, ParamsPostWorkItem parms);

    public static final class ParamsPostWorkItem {
        public String itemId;
        public String stateId;
        public String id;
        public String projectAreaItemId;
        public Boolean move;
        public String action;
        public String[] attributeIdentifiers;
        public String[] attributeValues;
        public String[] updateLinks;
        public String[] updateApprovals;
        public String[] additionalSaveParameters;
        public Boolean absoluteURIs;
        /**
         * sanitizeHTHML is a primitive boolean and defaults to false, whereas absoluteURIs and
         * move above are Booleans that default to null.
         */
        public boolean sanitizeHTHML;
        public String type;
    }

    /**
     * Takes an array of WorkItemProxyClient.PostWorkItemAppArgs instead of a parameter class and
     * answers with a single MultiOperationReportDTO, while postDeleteWorkItems answers with an
     * array of OperationReportDTO.
     */
    public static native void postWorkItemN(ServiceResponseHandler<MultiOperationReportDTO> callback, WorkItemProxyClient.PostWorkItemAppArgs[] parms);

    public static native void postDeleteWorkItems(ServiceResponseHandler<OperationReportDTO[]> callback, ParamsPostDeleteWorkItems parms);

    public static final class ParamsPostDeleteWorkItems {
        public String[] workItemIds;
    }
    
    /**
     * ParamsGetIterations and ParamsGetTimelinesWithIterations declare the same three fields and
     * setters yet are separate classes, so one cannot be passed where the other is expected.
     */
    public static native void getIterations(ServiceResponseHandler<IterationDTO[]> callback, ParamsGetIterations parms);

    public static final class ParamsGetIterations {
        public String projectAreaItemId;
        /**
         * Both flags are primitive booleans that are false unless set.
         */
        public boolean includeArchived;
        public boolean requireDeliverable;
        
        public native ParamsGetIterations projectAreaItemId(String projectAreaItemId);
        public native ParamsGetIterations includeArchived(boolean includeArchived);
        public native ParamsGetIterations requireDeliverable(boolean requireDeliverable);
	}
	
    public static native void getTimelinesWithIterations(ServiceResponseHandler<TimelineDTO[]> callback, ParamsGetTimelinesWithIterations parms);

    public static final class ParamsGetTimelinesWithIterations {
        public String projectAreaItemId;
        public boolean includeArchived;
        public boolean requireDeliverable;
        
        public native ParamsGetTimelinesWithIterations projectAreaItemId(String projectAreaItemId);
        public native ParamsGetTimelinesWithIterations includeArchived(boolean includeArchived);
        public native ParamsGetTimelinesWithIterations requireDeliverable(boolean requireDeliverable);
    }

    /**
     * This is the only call without a handler: it takes just a project area item id and returns
     * nothing.
     */
    public static native void clearIterations(String projectAreaItemId);
    
    /**
     * This call is declared both to return a WikiContent and to take a handler typed to
     * WikiContent, unlike the void calls around it.
     */
    public static native WikiContent transformWikiSource(ServiceResponseHandler<WikiContent> callback, ParamsTransformWikiContent params);

    public static final class ParamsTransformWikiContent {
        public String wikiSource;
    }

    /**
     * Holds HTML and wiki text in fields with chainable setters of the same names.
     */
    public static final class WikiContent {
        public String htmlText;
        public String wikiText;
        
        public native WikiContent htmlText(String htmlText);
        public native WikiContent wikiText(String wikiText);
    }

    /**
     * categoryItemId is passed as a separate argument outside
     * ParmsGetDynamicAttributesPropertiesConfiguration, which holds only the project area item id.
     */
    public static native void getDynamicAttributesPropertiesConfiguration(
            ServiceResponseHandler<ValueProviderDTO[]> callback,
            ParmsGetDynamicAttributesPropertiesConfiguration parms,
            String categoryItemId);

    public static final class ParmsGetDynamicAttributesPropertiesConfiguration {
        public String projectAreaItemId;
    }

    public static native void getAllProjectAreas(ServiceResponseHandler<ProjectAreaDTO[]> callback, ParmsGetAllProjectAreas parms);

    public static final class ParmsGetAllProjectAreas {
        /**
         * hideArchivedProjects and onlyArchivedProjects are independent primitive booleans, both
         * false by default, and nothing in this class stops a caller from setting both.
         */
        public boolean hideArchivedProjects;
        public boolean onlyArchivedProjects;
        public String projectAreaItemId;
        
        public native ParmsGetAllProjectAreas hideArchivedProjects(boolean hideArchivedProjects);
        public native ParmsGetAllProjectAreas onlyArchivedProjects(boolean onlyArchivedProjects);
        public native ParmsGetAllProjectAreas projectAreaItemId(String projectAreaItemId);
    }

    public static native void getAccessContexts(ServiceResponseHandler<AccessContextDTO[]> callback, ParamsGetAccessContexts parms);

    public static final class ParamsGetAccessContexts {
        public String projectAreaItemId;
        public String workItemItemId;
        public String nameFilter;
        /**
         * maxResults is an int, so it is 0 unless set.
         */
        public int maxResults;
        public String contextId;
    }
    
    public static native void getTeamMembers(ServiceResponseHandler<ContributorDTO[]> callback, ParmsGetTeamMembers parms);

    public static final class ParmsGetTeamMembers {
        public String projectAreaItemId;
        /**
         * forcedUserItemIds is an array field that stays null unless assigned.
         */
        public String[] forcedUserItemIds;
    }
    
    public static native void getEditorPresentation(ServiceResponseHandler<EditorPresentationDTO> callback, ParmsGetEditorPresentation parms);

    public static final class ParmsGetEditorPresentation {
        public String projectAreaItemId;
        public String typeId;
        public String itemId;
        public String target;
    }
    
    public static native void getAttributes(ServiceResponseHandler<AttributeDTO[]> callback, ParmsGetAttributes parms);

    public static final class ParmsGetAttributes {
        public String projectAreaItemId;
        public String projectAreaConfigurationStateId;
        public String filter;
        public Boolean iconsOnly;
        public String attributeType;
        public Boolean forceFetch;
    }
    
    /**
     * Approval types and approval states share ParmsApprovals, so the same project area id and
     * absoluteURIs flag apply to both calls.
     */
    public static native void getApprovalTypes(ServiceResponseHandler<UIItemDTO[]> callback, ParmsApprovals parms);
    public static native void getApprovalStates(ServiceResponseHandler<UIItemDTO[]> callback, ParmsApprovals parms);
    
    public static final class ParmsApprovals {
        public String projectAreaItemId;
        public Boolean absoluteURIs;
    }
    
    /**
     * This call reuses ParmsGetAllValues, so it accepts every field that getAllValues accepts.
     */
    public static native void getWorkItemEditableProperties(ServiceResponseHandler<WorkItemEditableProperties> callback, ParmsGetAllValues parms);
    
    /**
     * ParmsGetValueSets takes a String array of attribute names, where ParmsGetValues takes a
     * single attributeName.
     */
    public static native void getValueSets(ServiceResponseHandler<UIItemSetDTO[]> callback, ParmsGetValueSets parms);
    
    public static final class ParmsGetValueSets {
		public String[] attributeNames;
		public String itemId;
		public String typeId;
		public String projectAreaItemId;
		public String actionId;
		public String resolution;
		public String[] attributeIdentifiers;
		public Object[] attributeValues;
		public Boolean includeArchived;
	}
    
    /**
     * This is the only call that declares a checked exception, TeamRepositoryException, so callers
     * must catch or declare it; it also both returns a boolean and takes a handler typed to
     * Boolean.
     */
    public static native boolean getIsContributorMemberOf(ServiceResponseHandler<Boolean> callback, ParmsGetIsContributorMemberOf parms) throws TeamRepositoryException;
    
    public static final class ParmsGetIsContributorMemberOf {
    	public String contributorItemId;
    	public String projectAreaItemId;
    	public String processAreaItemId;
    }
}
