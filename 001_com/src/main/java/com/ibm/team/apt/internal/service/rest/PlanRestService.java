/*
 * Serves the planning web UI's REST calls: plan search, plan models and items, plan configuration,
 * progress, wiki pages, shared plan modes, attribute values, project data and resource
 * allocations. A typical call checks the request token with the web service guard, creates a
 * session item store, and builds a WebUISerializer on that store. It then obtains a plan resolve
 * helper from the serializer's context and serializes the main results into the result's items.
 * Referenced items come from buildDTOs, usually skipped when flag 1 is set, before
 * ProxyFactory.finish and PerfMeter.appendResults close the call. Client handles arrive as UI item
 * handle strings and are dispatched by item type. Writes check the handle's state ID against the
 * stored item before saving through the save helpers, the wiki service, the process server or a
 * transaction.
 */
package com.ibm.team.apt.internal.service.rest;

import com.ibm.team.apt.api.common.IUIItem;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.UIItemHandle;
import com.ibm.team.apt.api.common.internal.Flags;
import com.ibm.team.apt.api.common.planning.IProgressInformationDetailed;
import com.ibm.team.apt.common.IIterationPlanRecord;
import com.ibm.team.apt.common.IIterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.rcp.IPlanningItemStore;
import com.ibm.team.apt.internal.common.rest.dto.AttachedPageDTO;
import com.ibm.team.apt.internal.common.rest.dto.DevelopmentLineDTO;
import com.ibm.team.apt.internal.common.rest.dto.IterationPlanDTO;
import com.ibm.team.apt.internal.common.rest.dto.IterationPlanProgressDTO;
import com.ibm.team.apt.internal.common.rest.dto.IterationPlanTeamLoadResultDTO;
import com.ibm.team.apt.internal.common.rest.dto.RestFactory;
import com.ibm.team.apt.internal.common.rest.dto.SearchResultDTO;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemDTO;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemProgressDTO;
import com.ibm.team.apt.internal.common.rest.items.dto.ItemsFactory;
import com.ibm.team.apt.internal.common.rest.items.dto.ResultDTO;
import com.ibm.team.apt.internal.common.wiki.IWikiPage;
import com.ibm.team.apt.internal.common.wiki.IWikiPageAttachment;
import com.ibm.team.apt.internal.common.wiki.IWikiPageAttachmentService;
import com.ibm.team.apt.internal.common.wiki.IWikiService;
import com.ibm.team.apt.internal.common.wiki.transformer.WikiPageAttachmentReferenceDetector;
import com.ibm.team.apt.internal.service.APTServicePlugin;
import com.ibm.team.apt.internal.service.AbstractPlanService;
import com.ibm.team.apt.internal.service.progress.IPlanProgressService;
import com.ibm.team.apt.internal.service.progress.PlanProgressHelper;
import com.ibm.team.apt.internal.service.progress.ProgressServer;
import com.ibm.team.apt.internal.service.rest.helper.PlanProgressSerializer;
import com.ibm.team.apt.internal.service.rest.serialize.VSClient30WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializer;
import com.ibm.team.apt.internal.service.rest.serialize.items.IterationPlanSerializable;
import com.ibm.team.apt.internal.service.tools.WorkItemInfo;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.serviceability.IScenarioService;
import com.ibm.team.rtc.internal.common.service.IWebServiceGuardService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.wiki.transformer.AuditableCommonVariableResolver;
import com.ibm.team.workitem.common.internal.wiki.transformer.IItemReferenceDetector;
import com.ibm.team.workitem.common.internal.wiki.transformer.IReferenceTransformer;
import com.ibm.team.workitem.common.internal.wiki.transformer.Transformer;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Assert;
import com.ibm.team.apt.api.common.ItemType;
import com.ibm.team.apt.api.common.planning.IProgressInformation;
import com.ibm.team.apt.internal.common.IPlanningCommon;
import com.ibm.team.apt.internal.common.plantype.IPlanModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanMode;
import com.ibm.team.apt.internal.common.rest.dto.WorkItemsProgressDTO;
import com.ibm.team.apt.internal.service.calm.PlanReferences;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper;
import com.ibm.team.apt.internal.service.tools.DataRowIterator;
import com.ibm.team.apt.internal.service.tools.GroupIdProviderFactory;
import com.ibm.team.apt.internal.service.tools.PlanItemInfoNode;
import com.ibm.team.apt.internal.service.tools.PlanItemInfoNodeSelector;
import com.ibm.team.calm.foundation.common.linking.CALMFilterOperation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import com.ibm.team.apt.api.common.internal.CombinedIdentifier;
import com.ibm.team.apt.internal.common.InvalidConfigurationException;
import com.ibm.team.apt.internal.common.items.ItemUtil;
import com.ibm.team.apt.internal.common.plantype.IAttributeDefinitionDescriptor;
import com.ibm.team.apt.internal.common.plantype.IConfigurationElement;
import com.ibm.team.apt.internal.common.plantype.IParameter;
import com.ibm.team.apt.internal.common.plantype.IPlanType;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemAttributeSerializable;
import com.ibm.team.calm.foundation.common.ServiceProvider;
import com.ibm.team.calm.foundation.common.linking.ILocalProjectLink;
import com.ibm.team.calm.foundation.server.internal.LocalLinkProvider;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IPriority;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.ISeverity;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IStateGroup;
import com.ibm.team.workitem.common.workflow.IStateGroups;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.apt.internal.common.IStore;
import com.ibm.team.apt.internal.common.PlanConfigurationStore;
import com.ibm.team.apt.internal.common.nucleus.IterationPlanRecordHandle;
import com.ibm.team.apt.internal.common.rcp.IIterationPlanService;
import com.ibm.team.apt.internal.common.rest.dto.SharedPlanModeDTO;
import com.ibm.team.apt.internal.common.wiki.IWikiPageHandle;
import com.ibm.team.apt.internal.common.wiki.WikiCommon;
import com.ibm.team.apt.internal.service.rest.serialize.WebUISerializationContext;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.icu.text.Collator;
import com.ibm.team.apt.internal.common.ProgressMode;
import com.ibm.team.apt.internal.common.plantype.IColorizeDescription;
import com.ibm.team.apt.internal.common.plantype.IColumnDescriptor;
import com.ibm.team.apt.internal.common.plantype.IFilterDescription;
import com.ibm.team.apt.internal.common.plantype.IGroupModeDescription;
import com.ibm.team.apt.internal.common.plantype.ISharedPlanModeHandle;
import com.ibm.team.apt.internal.common.plantype.ISortModeDescription;
import com.ibm.team.apt.internal.common.plantype.IViewModeDescription;
import com.ibm.team.apt.internal.common.process.ConfigurationElementCache;
import com.ibm.team.apt.internal.common.process.ConfigurationElementFactory;
import com.ibm.team.apt.internal.common.rest.dto.ColorizeDTO;
import com.ibm.team.apt.internal.common.rest.dto.ColumnDescriptorDTO;
import com.ibm.team.apt.internal.common.rest.dto.ConfigurationDTO;
import com.ibm.team.apt.internal.common.rest.dto.ParameterDTO;
import com.ibm.team.apt.internal.service.rest.serialize.items.ProcessAreaSerializable;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.workitem.common.model.IDeliverable;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import com.ibm.team.apt.api.common.internal.PlanConfigurationData;
import com.ibm.team.apt.internal.common.rest.dto.PlanEditorResultDTO;
import com.ibm.team.apt.internal.common.util.CMode;
import com.ibm.team.apt.internal.common.util.IFilter;
import com.ibm.team.apt.internal.common.util.ItemHashSet;
import com.ibm.team.apt.internal.common.util.Node;
import com.ibm.team.apt.internal.service.rest.serialize.items.AllParentsSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.ContributorSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.PlanItemInfoSerializable;
import com.ibm.team.apt.internal.service.tools.AbstractPlanResolveHelper.PlanItemInfo;
import com.ibm.team.apt.internal.service.tools.LinkInfoAttribute;
import java.util.LinkedList;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.team.apt.api.common.planning.PlanningAttributeType;
import com.ibm.team.apt.internal.common.plantype.IPlanEditorTabContribution;
import com.ibm.team.apt.internal.common.rest.dto.UIItemHierarchyDTO;
import com.ibm.team.apt.internal.common.rest.dto.UIItemMappingDTO;
import com.ibm.team.apt.internal.common.util.ItemHashMap;
import com.ibm.team.apt.internal.service.rest.serialize.AbstractItemHierarchySerialzable;
import com.ibm.team.apt.internal.service.rest.serialize.AbstractItemMappingSerialzable;
import com.ibm.team.apt.internal.service.rest.serialize.configuration.PlanEditorTabConfigurationSerializable;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.apt.common.resource.IResourcePlanningService;
import com.ibm.team.apt.common.resource.IWorkLocationDefinition;
import com.ibm.team.apt.internal.common.Iterations;
import com.ibm.team.apt.internal.common.plantype.IProcessNature;
import com.ibm.team.apt.internal.common.plantype.IProperty;
import com.ibm.team.apt.internal.common.process.EstimateConfiguration;
import com.ibm.team.apt.internal.common.resource.ContributorWorkEnvironment;
import com.ibm.team.apt.internal.common.util.EstimateOutputFormat;
import com.ibm.team.apt.internal.common.util.IterationHierarchy;
import com.ibm.team.apt.internal.service.rest.helper.GeneralConfiguration;
import com.ibm.team.apt.internal.service.rest.serialize.items.DevelopmentLineSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.items.TeamAreaSerializable;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.apt.common.resource.IWorkResourceDetails;
import com.ibm.team.apt.common.resource.IWorkResourceDetailsHandle;
import com.ibm.team.apt.internal.common.resource.dto.DTO_ContributorInfo;
import com.ibm.team.apt.internal.common.rest.resource.dto.OperationReportDTO;
import com.ibm.team.apt.internal.service.rest.helper.AllocationDTOParser;
import com.ibm.team.apt.internal.service.rest.serialize.items.TeamAreaPathSerializable;
import com.ibm.team.apt.internal.service.rest.serialize.workitem.WorkItemSerializable;
import com.ibm.team.apt.internal.service.tools.AllocationResolver;
import com.ibm.team.apt.internal.service.utils.ReferenceUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.workitem.common.model.IStateTransition;
import java.util.Date;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.service.ProcessDataValidationException;

/**
 * REST service for APT APIs.
 */
public class PlanRestService extends AbstractPlanService implements IPlanRestService {
	
	/**
	 * Reference transformer used when wiki source is rendered for the web UI. It shortens
	 * references to wiki page attachments to their path and query, dropping scheme, host and port.
	 * References to any other service keep the URI the detector gave them.
	 */
	private class WebUILinkTransformer implements IReferenceTransformer {
        public void transform(IItemReferenceDetector.Reference reference) {
            // The transformer can be handed references without a location; those are left as they
            // are, and nothing is logged.
            if (reference == null)
                return;
            
            Location location = reference.getLocation();
            if (location == null)
                return;
            
            try {
                // Only locations whose service name equals the attachment service interface's
                // class name are rewritten.
                if (IWikiPageAttachmentService.class.getName().equals(location.getServiceName())) {
                    URI uri = location.toAbsoluteUri();
                    // The absolute URI is rebuilt from just its path, a question mark and its
                    // query, so the rendered link is relative to the host serving the page.
                    reference.setUri(new URI(uri.getPath() + "?" + uri.getQuery()));
                }
            }
            catch (URISyntaxException e) {
                // A URISyntaxException from building the shorter URI is logged through the plugin,
                // and the reference keeps its earlier URI; transform itself never throws.
                APTServicePlugin.getDefault().log(
                        NLS.bind(Messages.getServerString("PlanRestService.FailedToTranslateItemLink"), e)); //$NON-NLS-1$
            }
        } 
    }
	
	// fields
	private final static Log fgLogger = LogFactory.getLog(PlanRestService.class);
	
	/**
	 * Product, component and scenario ID under which registerPlanLoadingScenario records the plan
	 * loading scenario with the scenario service.
	 */
	private static final String PRODUCT = "Rational Team Concert"; //$NON-NLS-1$
	private static final String COMPONENT = "Planning"; //$NON-NLS-1$
	private static final String SCENARIO_ID = "RTC_Load_Plan"; //$NON-NLS-1$
	
	/**
	 * Server configuration property read by getAscendingSortConfigProperty; its boolean value is
	 * handed to every PlanSearcher built here to set the sort direction of plan search results.
	 */
	private static final String CONFIG_PROPERTY_PLAN_SEARCH_ASCENDING_SORT = "ascending.sort"; //$NON-NLS-1$
	
	/**
	 * Lists a plan's planned work items as bare WorkItemDTOs, each carrying only the item ID and a
	 * label. Every item is fetched completely from the session store, one fetch per planned item.
	 */
	@Deprecated
	public ResultDTO getPlanModel(PlannedWorkItemsParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanModel"); //$NON-NLS-1$
			
		IPlanningItemStore itemStore = createSessionItemStore(perf);
		
		// Rejects a missing plan ID before it is turned into a plan record handle.
		RestUtils.checkParameter(params.planId);
		
		AbstractPlanService.PlanResolveHelper helper = new AbstractPlanService.PlanResolveHelper(this, (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId), itemStore);
		ResultDTO result = ItemsFactory.eINSTANCE.createResultDTO(); 
		
		// Each WorkItemInfo only carries a handle, so the full work item is loaded to read its
		// number and summary.
		for (WorkItemInfo info : helper.fetchPlannedItems()) {
			WorkItemDTO dto = RestFactory.eINSTANCE.createWorkItemDTO();
			IWorkItem wi = (IWorkItem) itemStore.fetchCompleteItem(info.getHandle(), null);
			dto.setItemId(wi.getItemId().getUuidValue());
			// Label is the work item number, a colon and the plain text of the HTML summary; for
			// example, number 42 with summary "Fix login" gives "42: Fix login".
			dto.setLabel(NLS.bind("{0}: {1}", wi.getId(), wi.getHTMLSummary().getPlainText())); //$NON-NLS-1$
			
			result.getReferencedItems().add(dto);
		}
		// Timing results gathered by the meter are attached to the returned DTO.
		PerfMeter.appendResults(perf, result);
		
		return result;
	}

	/**
	 * Returns development line DTOs for the given handle strings. Each handle is read for its item
	 * ID only and is always treated as a development line, whatever type it names.
	 */
	@Deprecated
	public ResultDTO postGetItems(ItemsParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,"postGetItems"); //$NON-NLS-1$
			
		ResultDTO result = ItemsFactory.eINSTANCE.createResultDTO(); 

		IPlanningItemStore itemStore = createSessionItemStore(perf);
		for (String value : params.handles) {
			// Parses the UI handle string; only the item ID is used below.
			IUIItemHandle<IUIItem> handle = UIItemHandle.<IUIItem>fromHandle(value);
			
			// A development line handle is built from the item ID with no state ID, so the latest
			// state is fetched.
			IItemHandle itemHandle = IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(handle.getItemId()), null);
			IDevelopmentLine line = (IDevelopmentLine)itemStore.fetchCompleteItem(itemHandle, null);
			
			DevelopmentLineDTO lineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
			lineDTO.setItemId(line.getItemId().getUuidValue());
			// Label text comes from the foundation server's label provider, the same text the
			// server shows elsewhere for the line.
			lineDTO.setLabel(getService(IFoundationServerService.class).getServerLabelProvider().getText(line));
			lineDTO.setArchived(line.isArchived());
			
			result.getReferencedItems().add(lineDTO);
		}
		PerfMeter.appendResults(perf, result);
		
		return result;
	}
	
	/**
	 * Older plan search that pages through plan records and serializes them with the VS client
	 * serializer. A page is read by token when one is given, and a fresh search runs otherwise or
	 * when the token search returns null.
	 */
	@Deprecated
	public SearchResultDTO getPlanSearchResults(SearchParams params) throws TeamRepositoryException {
		// Eclipse Assert throws IllegalArgumentException when more than 512 results are requested,
		// before any store or search work is done.
		Assert.isLegal(params.maxResults <= 512);
		
		IPlanningItemStore itemStore = createSessionItemStore();
		
		IItemQueryPage itemQueryPage = null;
		
		// Options set on the serializer decide whether plan DTOs carry team load, referenced items
		// and the extra progress details.
		WebUISerializer serializer = new VSClient30WebUISerializer(this, itemStore);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_TEAM_LOAD, params.includeTeamLoad);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_REFERENCED_ITEMS, params.includeReferencedItems);

		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		// Sort direction is read from the server configuration on each call.
		PlanSearcher searcher = new PlanSearcher(this, itemStore, getAscendingSortConfigProperty());

		// try to search with token
		if (params.token != null) {
			// A token names an earlier query; searchWithToken returns null when it cannot resume
			// it, which sends the call into the fresh search below.
			itemQueryPage = searcher.searchWithToken(params.token, params.startIndex, params.maxResults);
		}
		
		// no token or token search failed
		if (itemQueryPage == null) {
			
			// The searcher adds handles it wants serialized alongside the plans to this set.
			Set<IItemHandle> additionalReferences = new HashSet<IItemHandle>();
			// Fresh search by project area, relationship, related item and keywords; it also fills
			// additionalReferences.
			itemQueryPage = searcher.search(params.projectAreaId, params.relationshipType, params.relatedItemId, params.keywords, params.currentOnly, params.includeBacklog,false, params.startIndex, params.maxResults, additionalReferences);
			for (IItemHandle handle : additionalReferences) {
				// Serializing each extra handle with flag 2 registers it with the serializer, so
				// buildDTOs includes it among the referenced items.
				serializer.item(handle, 2);
			}
		} 
		
		SearchResultDTO result = RestFactory.eINSTANCE.createSearchResultDTO();
		
		result.setResultIndex(params.startIndex);
		// The total plan count and the token let the client ask for the next page with the same
		// query.
		result.setTotalPlans(itemQueryPage.getResultSize());
		result.setToken(itemQueryPage.getToken().getUuidValue());
		// Plans are serialized in the order the query page lists them.
		result.getItems().addAll(serializer.items(itemQueryPage.getItemHandles(), 2));
		// Referenced items include the extra handles registered above and whatever the plan
		// serializations pulled in.
		result.getReferencedItems().addAll(serializer.buildDTOs());
		return result;
	}

	/**
	 * Reads the plan search sort setting through the inherited boolean configuration lookup.
	 */
	private boolean getAscendingSortConfigProperty() throws TeamRepositoryException {
		return getBooleanConfigProperty(CONFIG_PROPERTY_PLAN_SEARCH_ASCENDING_SORT);
	}	

	/**
	 * Registers the plan loading scenario with the scenario service once; when the scenario
	 * already exists nothing is changed. The scenario lists two other REST service class names.
	 */
	private void registerPlanLoadingScenario() {
		IScenarioService scenarioService = ((IScenarioService)getService(IScenarioService.class));
		try {
			if (!scenarioService.doesScenarioExist(SCENARIO_ID)){
				List<String> classNames = new ArrayList<String>();
				
				classNames.add("com.ibm.team.apt.internal.service.rest.SnapshotRestService"); //$NON-NLS-1$
				classNames.add("com.ibm.team.apt.internal.service.rest.LinkRestService"); //$NON-NLS-1$
				
				// Scenario description comes from the server message bundle.
				String desc = Messages.getServerString("PlanRestService.PlanLoadingDescription"); //$NON-NLS-1$
				scenarioService.addScenario(SCENARIO_ID, PRODUCT, COMPONENT, desc, classNames);
			}
		}
		catch (TeamRepositoryException e) {
			// A failure is only logged, so service activation carries on without the scenario.
			getLog().error("Failed to create scenario RTC_Load_Plan", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Activation hook of the service; its only work here is registering the plan loading scenario.
	 */
	@Override
	protected void activate() {
		registerPlanLoadingScenario();
	}

	/**
	 * Guarded entry point: the request token is validated before the search runs in
	 * doGetPlanSearchResults2.
	 */
	public SearchResultDTO getPlanSearchResults2(SearchParams2 params) throws TeamRepositoryException {
		IWebServiceGuardService guardService = (IWebServiceGuardService) getService(IWebServiceGuardService.class);
		guardService.validateCall(IPlanRestService.class, params._t);
		return doGetPlanSearchResults2(params);
	}	
	
	/**
	 * Newer plan search. It adds configuration URI, archived plans and plan type filters to the
	 * deprecated search, and it can report timings for the token search, the fresh search and
	 * serialization.
	 */
	public SearchResultDTO doGetPlanSearchResults2(SearchParams2 params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "doGetPlanSearchResults2"); //$NON-NLS-1$
		// Same 512 result cap as the older search, enforced with IllegalArgumentException.
		Assert.isLegal(params.maxResults <= 512);

		IPlanningItemStore itemStore = createSessionItemStore(perf);
		
		// Flag 4 turns on the timing trace written into the result's trace field.
		boolean traceCalls = Flags.isSet(params.flags, 4);
		// Each timing stays 0 when its step does not run; for example, a call without a token
		// reports 0 for the token search.
		long timeSearchToken = 0;
		long timeSearchNew = 0;
		long timeSerialize = 0;
		
		IItemQueryPage itemQueryPage = null;
		
		// Unlike the deprecated search, the plain WebUISerializer is used here.
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_TEAM_LOAD, params.includeTeamLoad);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_REFERENCED_ITEMS, params.includeReferencedItems);

		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		PlanSearcher searcher = new PlanSearcher(this, itemStore, getAscendingSortConfigProperty());

		// try to search with token
		if (params.token != null) {
			// Time around the token search, measured in nanoseconds.
			long now = System.nanoTime();
			itemQueryPage = searcher.searchWithToken(params.token, params.startIndex, params.maxResults);
			timeSearchToken = System.nanoTime() - now;
		}
		
		// no token or token search failed
		if (itemQueryPage == null) {
			// Timing for the fresh search also covers serializing the additional references.
			long now = System.nanoTime();
			Set<IItemHandle> additionalReferences = new HashSet<IItemHandle>();
			// The additional references set is filled by the searcher and serialized right after.
			itemQueryPage = searcher.search(params.projectAreaId, params.relationshipType, params.relatedItemId, params.keywords, params.configurationURI,
					    params.currentOnly, params.includeBacklog, params.showArchived, params.includePlanTypes,
					    params.startIndex, params.maxResults, additionalReferences);
			for (IItemHandle handle : additionalReferences) {
				serializer.item(handle, 2);
			}
			timeSearchNew = System.nanoTime() - now;
		} 			
		SearchResultDTO result = RestFactory.eINSTANCE.createSearchResultDTO();
		
		result.setResultIndex(params.startIndex);
		result.setTotalPlans(itemQueryPage.getResultSize());
		result.setToken(itemQueryPage.getToken().getUuidValue());
		result.getItems().addAll(serializer.items(itemQueryPage.getItemHandles(), 2));
		
		// The serialize timing covers only buildDTOs; the items call above is outside the measured
		// span.
		long now = System.nanoTime();
		result.getReferencedItems().addAll(serializer.buildDTOs());
		timeSerialize = System.nanoTime() - now;
		if (traceCalls) {
			// The trace string binds the three nanosecond values in the order token search, fresh
			// search, serialization.
			result.set_trace(NLS.bind("TIMINGS: search from token: {0}, search from scratch: {1}, serialize data: {2}", timeSearchToken, timeSearchNew, timeSerialize)); //$NON-NLS-1$
		}		
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	/**
	 * Renders wiki source into a view for the web UI without saving it. When a page ID is given,
	 * the page is located under its owning plan so that its attachments can resolve attachment
	 * links.
	 */
	public AttachedPageDTO postWikiSource(AttachedPageSaveParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "postWikiSource"); //$NON-NLS-1$
		
		IWikiPage wikiPage = null;
		
		// Without a page ID the source is rendered with no page context and no attachments.
		if (params.pageId != null) {
			IWikiService wikiService = (IWikiService) getService(IWikiService.class);
			IPlanningItemStore itemStore = createSessionItemStore(perf);
			// The plan record is loaded only to act as the owner in the page lookup.
			IIterationPlanRecord owner = (IIterationPlanRecord) itemStore.fetchCompleteItem(RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId), null).getWorkingCopy();
			wikiPage = wikiService.findPageUsingOwner(owner, params.pageId);
			// A page ID that does not match a page of this plan fails the call with
			// ItemNotFoundException.
			if (wikiPage == null) {
				throw new ItemNotFoundException(params.pageId);
			}
			// The page found by the wiki service is reloaded through the session store before it
			// is used for the transform.
			wikiPage = (IWikiPage) itemStore.fetchCompleteItem(wikiPage, null).getWorkingCopy();
		}
		
		// A null source is rendered as an empty string, and the empty string is echoed back as the
		// source.
		String wikiSource = (params.wikiSource == null) ? "" : params.wikiSource;  //$NON-NLS-1$
		String wikiView = transformWikiSource(wikiPage, wikiSource);

		AttachedPageDTO result = RestFactory.eINSTANCE.createAttachedPageDTO();
		result.setPageContent(wikiView);
		result.setWikiSource(wikiSource);
		
		PerfMeter.appendResults(perf, result);

		return result;	
	}
	
	/**
	 * Builds a Transformer for one rendering. It uses an attachment reference detector rooted at
	 * the public repository URL, a variable resolver over the auditable server, and
	 * WebUILinkTransformer to shorten attachment links.
	 */
	private String transformWikiSource(IWikiPage wikiPage, String wikiSource) throws TeamRepositoryException {
		IWikiService wikiService = (IWikiService) getService(IWikiService.class);
		// With no page there are no attachments to match; otherwise the attachments of the page
		// are fetched from the wiki service.
		List<IWikiPageAttachment> attachments = (wikiPage == null) ? new ArrayList<IWikiPageAttachment>() : Arrays.asList(wikiService.findAttachments(wikiPage));
		Transformer transformer = new Transformer();
		IProcessArea processArea = wikiService.getProcessArea(wikiPage);
		// The detector gets the project area of the page's process area, or null when no process
		// area is found.
		WikiPageAttachmentReferenceDetector linkDetector = new WikiPageAttachmentReferenceDetector(URI.create(getPublicRepositoryURL()), processArea != null ? processArea.getProjectArea() : null, true);
		linkDetector.setAttachments(attachments);
		transformer.setItemReferenceDetector(linkDetector);
		transformer.setVariableResolver(new AuditableCommonVariableResolver((IAuditableCommon) getService(IAuditableServer.class)));
        transformer.setReferenceTransformer(new WebUILinkTransformer());
        
        // Full transform options are used only when the wiki service allows embedded XHTML;
        // otherwise the safe option set is used.
        return transformer.transform(wikiSource, wikiService.allowsEmbeddedXhtml() ? Transformer.ALL_OPTIONS : Transformer.SAFE_OPTIONS);
	}
	
	/**
	 * Computes team load and progress for several plans at once. One handle is built per plan ID
	 * in request order, and the result's load infos come from PlanProgressSerializer using the
	 * serializer's context.
	 */
	public IterationPlanTeamLoadResultDTO getTeamLoad(TeamLoadParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "getTeamLoad"); //$NON-NLS-1$
		
		IPlanningItemStore itemStore = createSessionItemStore(perf);
		 
		IterationPlanTeamLoadResultDTO result = RestFactory.eINSTANCE.createIterationPlanTeamLoadResultDTO();
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		// Controls whether each plan's progress carries the extra progress information.
		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		// The list is sized to the number of plan IDs, one handle per ID.
		List<IIterationPlanRecordHandle> planHandles = new ArrayList<IIterationPlanRecordHandle>(params.planIds.length);
		
		for (String planId : params.planIds) {
			planHandles.add((IIterationPlanRecordHandle) RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, planId));
		}
		
		result.getLoadInfos().addAll(PlanProgressSerializer.getPlansProgress(planHandles, serializer.getContext()));
		
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	/**
	 * Returns the progress of one plan after validating the request token.
	 */
	public IterationPlanProgressDTO postGetPlanProgress(PlanProgressParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "postGetPlanProgress"); //$NON-NLS-1$
		
		IWebServiceGuardService guardService = (IWebServiceGuardService) getService(IWebServiceGuardService.class);
		guardService.validateCall(IPlanRestService.class, params._t);

		// forceComplexity is an optional Boolean; a missing value counts as false.
		boolean forceComplexity = params.forceComplexity == null ? false : params.forceComplexity.booleanValue(); 
		
		IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);

		PlanProgressHelper planProgressHelper = new PlanProgressHelper((IPlanProgressService)getService(IPlanProgressService.class));
		// The helper computes the plan progress in REST form; the second argument is passed as
		// true and the third is the forceComplexity choice.
		IterationPlanProgressDTO dto = planProgressHelper.getIterationPlanProgressRest(planHandle, true, forceComplexity);
		
		PerfMeter.appendResults(perf, dto);
		
		return dto;
	}
	
	/**
	 * Returns the progress of one work item. The progress service computes it, and ProgressServer
	 * copies it into a DTO keyed by the item's UUID.
	 */
	public WorkItemProgressDTO getWorkItemProgress(WorkItemParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "getWorkItemProgress"); //$NON-NLS-1$
				
		IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, params.itemId);
		IProgressInformationDetailed progressInformation = 
			((IPlanProgressService)getService(IPlanProgressService.class)).computeProgressForWorkItem(workItemHandle, false);
					
		WorkItemProgressDTO to = RestFactory.eINSTANCE.createWorkItemProgressDTO();
		ProgressServer.convert(workItemHandle.getItemId().getUuidValue(), progressInformation, to); 
		
		PerfMeter.appendResults(perf, to);
		
		return to;
	}	
    
    /**
     * Returns progress for a list of work items in one project area, one DTO per accepted handle
     * and in handle order.
     */
    public WorkItemsProgressDTO postGetWorkItemsProgress(IPlanRestService.WorkItemsParams params) throws TeamRepositoryException {
        
        PerfMeter perf= PerfMeter.create(fgLogger, "postGetWorkItemsProgress");

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        
        IProjectAreaHandle projectAreaHandle= RestUtils.createItemHandle(
                IProjectArea.ITEM_TYPE,
                params.projectAreaId);

        // Collect the work item handles; handles of other item types are logged and skipped
        List<IWorkItemHandle> workItemHandles= new ArrayList<IWorkItemHandle>();
        // Parameter h holds UI handle strings; each is parsed and checked for its type.
        for (String value : params.h) {
            @SuppressWarnings("unchecked")
            IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(value);
            
            // Handles of any type other than WorkItem are logged as warnings and dropped, so the
            // result can hold fewer entries than the request.
            if (handle.getType() != ItemType.WorkItem) {
                APTServicePlugin.getDefault().log(
                        new Status(IStatus.WARNING, "com.ibm.team.apt.service",
                                NLS.bind("getWorkItemsProgress - not a work item handle - {0}",
                                        handle.getHandleValue())));
                continue;
            }
            
            IWorkItemHandle workItemHandle= RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE,
                    handle.getItemId());
            
            workItemHandles.add(workItemHandle);
        }

        WorkItemsProgressDTO result= RestFactory.eINSTANCE.createWorkItemsProgressDTO();        

        // With no accepted handles the progress service is not called and the DTO has no work item
        // entries.
        if (workItemHandles.size() > 0) {
            
            IPlanProgressService progressService= getService(IPlanProgressService.class);
            // The service is asked for all items at once; the false argument is passed through
            // unchanged.
            List<IProgressInformationDetailed> progressInformation=
                    progressService.computeProgressForWorkItems(
                            workItemHandles,
                            projectAreaHandle,
                            false);
            
            // Progress entries are paired with handles by index, so this relies on the service
            // returning one entry per handle in the same order.
            for (int i = 0; i < workItemHandles.size(); i++) {
                WorkItemProgressDTO progressDTO= RestFactory.eINSTANCE.createWorkItemProgressDTO();
                ProgressServer.convert(
                        workItemHandles.get(i).getItemId().getUuidValue(),
                        progressInformation.get(i),
                        progressDTO);

                result.getWorkItems().add(progressDTO);
            }
        }

        PerfMeter.appendResults(perf, result);

        return result;
    }
    
    /**
     * Walks every data row of a plan with a PlanItemInfoNodeSelector built from the given group ID
     * provider. It collects the nodes in a map keyed by the work item UUID of each node's plan
     * item info.
     */
    private HashMap<String, PlanItemInfoNode> fetchAllPlanItemsNodes(IPlanningItemStore itemStore, String planId,
            GroupIdProviderFactory.IGroupIdProvider groupIdProvider) throws TeamRepositoryException {
        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, planId);
        
        // The resolve helper comes from the serializer's context, so it shares that context's item
        // store.
        AbstractPlanResolveHelper planResolveHelper= serializer.getContext().getPlanResolver(planHandle);
        
        DataRowIterator<PlanItemInfoNode> dataIter= planResolveHelper
                .createWorkItemInfoIterator(new PlanItemInfoNodeSelector(groupIdProvider));
        HashMap<String, PlanItemInfoNode> nodes= new HashMap<>();
        try {
            // Null rows are skipped; when two rows carry the same work item UUID, the later row
            // replaces the earlier one in the map.
            while (dataIter.hasNext()) {
                PlanItemInfoNode next= dataIter.next();
                if (next != null) {
                    nodes.put(next.planItemInfo().handle.getItemId().getUuidValue(), next);
                }
            }
        } finally {
            // The iterator is closed in finally, so it is released even when reading a row throws.
            dataIter.close();
        }
        return nodes;
    }    
    
    /**
     * Returns one progress DTO that sums the progress of the given work items, computed by group
     * for the given plan, plan view and group element IDs.
     */
    public WorkItemProgressDTO postGetWorkItemsProgressByGroup(IPlanRestService.WorkItemProgressByGroupParams params) throws TeamRepositoryException {
        PerfMeter perf= PerfMeter.create(fgLogger, "postGetWorkItemProgressByGroup");
        
        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        
        List<IWorkItemHandle> workItemHandles= new ArrayList<IWorkItemHandle>();
        for (String value : params.h) {
            @SuppressWarnings("unchecked")
            IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(value);
            
            // Handles of other item types are logged as warnings and left out of the sum.
            if (handle.getType() != ItemType.WorkItem) {
                APTServicePlugin.getDefault().log(
                        new Status(IStatus.WARNING, "com.ibm.team.apt.service",
                                NLS.bind("getWorkItemProgressByGroup - not a work item handle - {0}",
                                        handle.getHandleValue())));
                continue;
            }
            
            IWorkItemHandle workItemHandle= RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE,
                    handle.getItemId());
            
            workItemHandles.add(workItemHandle);
        }

        WorkItemProgressDTO result= RestFactory.eINSTANCE.createWorkItemProgressDTO();

        // With no work item handles the DTO keeps the values it was created with.
        if (workItemHandles.size() > 0) {
            
            IPlanProgressService progressService= getService(IPlanProgressService.class);
            List<IProgressInformationDetailed> progressInformation=
                    progressService.computeProgressForWorkItemsByGroup(
                            workItemHandles, params.planId, params.planViewId, params.groupElementIds);

            // Adds up the per-item progress in the DTO.
            sumProgressInfos(workItemHandles, result, progressInformation);
        }

        PerfMeter.appendResults(perf, result);

        return result;
    }

    /**
     * Adds each item's open and closed counts, time figures and complexity figures onto the DTO's
     * current values. Progress entries are taken by index, so the list must hold at least one
     * entry per handle. Example: items with 3 and 5 hours done, starting from 0, leave work hours
     * done at 8.
     */
    private void sumProgressInfos(List<IWorkItemHandle> workItemHandles, WorkItemProgressDTO result,
            List<IProgressInformationDetailed> progressInformation) {
        for (int i= 0; i < workItemHandles.size(); i++) {
            IProgressInformationDetailed progressInfoDetailed= progressInformation.get(i);                
            
            result.setOpenCount(result.getOpenCount() + progressInfoDetailed.getOpenCount());
            result.setCloseCount(result.getCloseCount() + progressInfoDetailed.getCloseCount());
            
            // Time figures read the TIME unit, and the complexity figures below read COMPLEXITY,
            // so the two scales never mix in one field.
            result.setEstimatedCount(result.getEstimatedCount() + progressInfoDetailed.getEstimatedCount(IProgressInformation.Unit.TIME));
            result.setWorkHoursDone(result.getWorkHoursDone() + progressInfoDetailed.getStepsDone(IProgressInformation.Unit.TIME));
            result.setWorkHoursLeft(result.getWorkHoursLeft() + progressInfoDetailed.getStepsLeft(IProgressInformation.Unit.TIME));
            
            result.setComplexityUnitsEstimatedCount(result.getComplexityUnitsEstimatedCount() + progressInfoDetailed.getEstimatedCount(IProgressInformation.Unit.COMPLEXITY));
            result.setComplexityUnitsDone(result.getComplexityUnitsDone() + progressInfoDetailed.getStepsDone(IProgressInformation.Unit.COMPLEXITY));
            result.setComplexityUnitsLeft(result.getComplexityUnitsLeft() + progressInfoDetailed.getStepsLeft(IProgressInformation.Unit.COMPLEXITY));
        }
    }
    
    /**
     * Filters resource URLs for a CALM link type and returns the URLs that pass as the result's
     * items. The filter runs with an HTTP client from the HTTP service in the linking context of
     * the given project area.
     */
    public ResultDTO postGetCALMFilteredReferences(IPlanRestService.CALMFilteredReferencesParams params)
            throws TeamRepositoryException {

        PerfMeter perf= PerfMeter.create(fgLogger, "postGetCALMFilteredReferences"); //$NON-NLS-1$

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);

        IPlanningItemStore itemStore= createSessionItemStore(perf);

        // Status collector handed to the filter operation, which can add problems to it.
        MultiStatus status= new MultiStatus(
                "com.ibm.team.apt.service",
                0,
                "",
                null);

        // Link type information is looked up by the link type ID in parameter t.
        CALMLinkTypeInformation linkTypeInformation=
                CALMLinkTypeInformationRegistry.getLinkTypeInformation(params.t);

        IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);

        ProjectLinkingContext context=
                new ProjectLinkingContext(
                        projectAreaHandle,
                        getService(IRepositoryItemService.class));

        CALMFilterOperation operation=
                CALMFilterOperation.create(getService(IHttpService.class).getHttpClient(true), context);

        // Links are treated as possibly global configuration aware only for PLE link types in a
        // project area whose work item configuration has OSLC link type mappings; in every other
        // case false is passed.
        boolean linksMayBeGlobalConfigurationAware= false;
        if (WorkItemLinkTypes.ALL_PLE_LINK_TYPES.contains(params.t)) {
            if (getService(IWorkItemServer.class).getWorkItemConfiguration().hasOSLCLinkTypeMappings(projectAreaHandle)) {
                linksMayBeGlobalConfigurationAware= true;
            }
        }

        // Parameter f and the URL list u go to the filter along with the configuration flag and
        // status.
        Collection<String> filteredResourceURLs=
                operation.performCalmFilter(
                        linkTypeInformation,
                        params.f,
                        Arrays.asList(params.u),
                        linksMayBeGlobalConfigurationAware,
                        status);

        // Result shape is chosen by the request flags through ProxyFactory.
        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        WebUISerializer serializer= new WebUISerializer(this, itemStore);

        // The filtered URLs are returned as plain strings, in the order the filter returned them.
        for (String uri : filteredResourceURLs) {
            result.getItems().add(uri);
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());

        PerfMeter.appendResults(perf, result);

        return ProxyFactory.finish(result);
    }

    /**
     * Lists the plan modes a plan can use: first the modes of its plan type, then the shared plan
     * modes stored for the plan. Each is serialized with flag 66.
     */
    public ResultDTO getPlanModes(IPlanRestService.PlanModesParams params) throws TeamRepositoryException {
        
        PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "getPlanModes"); //$NON-NLS-1$
                
        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        
        IPlanningItemStore itemStore= createSessionItemStore(perf);
        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE,
                params.planId);

        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
        // Plan type modes come from the resolved plan type, so they follow the plan's process
        // configuration.
        IPlanModeDescription[] planModes= resolveHelper.getPlanType().getPlanModes();
        for (IPlanModeDescription planMode: planModes) {
            result.getItems().add(serializer.configuration(planMode, resolveHelper.getProjectArea(),
                    66));
        }
        // Shared plan modes are fetched by the resolve helper after the plan type modes are
        // serialized, so they follow them in the items.
        List<ISharedPlanMode> sharedPlanModes= resolveHelper.fetchSharedPlanModes();
        for (ISharedPlanMode sharedPlanMode: sharedPlanModes) {
            result.getItems().add(serializer.sharedPlanMode(sharedPlanMode, resolveHelper.getProjectArea(),
                    66));
        }
        
        // Flag 1 suppresses referenced items; then the client gets only the mode references.
        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }

        ResultDTO finish= ProxyFactory.finish(result);

        PerfMeter.appendResults(perf, finish);
        
        return finish;
    }    
    
    /**
     * Replaces a plan's links with those sent by the client and saves the plan, returning the
     * saved plan. The plan handle must name a plan record, and its state ID, when present, must
     * match the stored plan.
     */
    public ResultDTO postPlanModel(IPlanRestService.ModifiedPlanParams params) throws TeamRepositoryException {

        PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "postPlanModel"); //$NON-NLS-1$

        IWebServiceGuardService guardService= getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);

        ResultDTO result= ProxyFactory.createResultDTO(params.flags);

        IPlanningItemStore itemStore= createSessionItemStore(perf);

        @SuppressWarnings("unchecked")
        IUIItemHandle<IUIItem> handle= (IUIItemHandle<IUIItem>) UIItemHandle.fromHandle(params.planHandle);
        // Any other handle type is rejected with TeamRepositoryException before anything is
        // loaded.
        if (!handle.getType().equals(ItemType.PlanRecord)) {
            throw new TeamRepositoryException("postPlanModel does not support handle - "+handle.getType());
        }
        
        //Get Plan model
        IIterationPlanRecordHandle planHandle= RestUtils.createItemHandle(
                IIterationPlanRecord.ITEM_TYPE,
                handle.getItemId());

        WebUISerializer serializer= new WebUISerializer(this, itemStore);
        
        AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
        IIterationPlanRecord planItem= resolveHelper.getPlanRecord();

        // Runs before any change, so an outdated client copy fails the call with
        // StaleDataException and nothing is saved.
        checkForStaleData(planItem, handle);

        PlanReferences planReferences= null;
        // When no serialized links are sent, planReferences stays null and is passed to save as
        // such.
        if (params.serializedPlanLinks != null) {
            // Maps each of the plan's link types to a new list, so every type's references are
            // replaced; a type with no entries in the request ends up with an empty list.
            HashMap<ILinkType, List<IReference>> newReferences= new HashMap<ILinkType, List<IReference>>();
            
            planReferences= resolveHelper.getPlanReferences();
            Collection<ILinkType> linkTypes= planReferences.getLinkTypes();
            
            //init referrences lists by link type
            for (ILinkType linkType : linkTypes)
                newReferences.put(linkType, new ArrayList<IReference>());
            
            //fill the list for existing and new added
            JSONArray modifiedPlanLinks= RestUtils.getArray(params.serializedPlanLinks);
            // Each JSON entry must carry linkTypeId, uri and comment. One missing field fails the
            // whole call before save, and so does an unknown link type or one the plan does not
            // use.
            for (int i = 0; i < modifiedPlanLinks.size(); i++) {
                try {
                    JSONObject entry= (JSONObject) modifiedPlanLinks.get(i);
                    
                    String linkTypeId= RestUtils.getString(entry, "linkTypeId");
                    String linkURI= RestUtils.getString(entry, "uri");
                    String comment= RestUtils.getString(entry, "comment");
                    
                    if (linkTypeId != null && linkURI != null && comment != null) {
                     ILinkType linkType= ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
                        if(linkType == null)
                            throw new TeamRepositoryException(NLS.bind(
                                    "Invalid link type: {0}",linkTypeId));

                        // A registered link type that is not one of the plan's link types has no
                        // list in the map and is rejected here.
                        List<IReference> refs= newReferences.get(linkType);
                        if (refs == null)
                            throw new TeamRepositoryException(NLS.bind(
                                    "Invalid link type: {0}",linkType));
                        
                        // Builds the reference from the URI and the entry's comment.
                        refs.add(IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(linkURI), comment));
                    } else {
                        throw new TeamRepositoryException("Invalid reference parameters for postPlanModel");
                    } 
                } catch (URISyntaxException e) {
                    // A malformed URI fails the call and wraps the parse error.
                    throw new TeamRepositoryException("Invalid reference uri for postPlanModel", e);
                }
            }

            // Replaces the references per link type in the helper's PlanReferences object, which
            // is then handed to save.
            for (Map.Entry<ILinkType, List<IReference>> entry : newReferences.entrySet()) {
                planReferences.setReferences(entry.getKey(), entry.getValue());
            }
        }
        
        // A working copy is needed because save writes the plan.
        IIterationPlanRecord planItem2= (IIterationPlanRecord) planItem.getWorkingCopy();

        // Saves with the plan's current owner, the replaced references, the client's back link and
        // global configuration choices, and no wiki pages.
        IIterationPlanRecord newPlan= save(
                planItem2.getOwner(),
                planItem2,
                planReferences,
                params.ignoreBackLinkProblems,
                params.globalConfiguration,
                itemStore,
                new IWikiPage[0]).getIterationPlanRecord();

        // The saved plan is serialized with flag 2 as the single result item.
        result.getItems().add(serializer.item(newPlan, 2));

        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }

        ResultDTO finish= ProxyFactory.finish(result);

        PerfMeter.appendResults(perf, finish);

        return finish;
    }    

    /**
     * The iteration plan service doubles as the planning common interface for configuration
     * lookups in this class.
     */
    private IPlanningCommon getPlanningCommon() {
        return getIterationPlanService(); 
    }   
	// maps ItemType ordinals to the case indices used in resolveAndSerialize
	private static int[] $SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType;
	
	/**
	 * {@inheritDoc}
	 */
	public ResultDTO getPlanModel2(IPlanRestService.PlanModelParams2 params) 
	throws TeamRepositoryException {
		// Builds a full plan model for the web UI. It serializes the plan type, all attribute
		// definitions, the plan items and the scheduler configuration, in that order, and fails
		// when the plan's process area has no categories.
		PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "getPlanModel2"); //NON-NLS-1
		((IWebServiceGuardService) getService(IWebServiceGuardService.class)).validateCall(IPlanRestService.class, params._t);

		IPlanningItemStore itemStore= createSessionItemStore(perf);
		// Parameter h is a full handle string for the plan record.
		IIterationPlanRecordHandle planRecHandle= (IIterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
		WebUISerializer serializer= new WebUISerializer(this, itemStore, perf);
		AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planRecHandle);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		
		// Process store for the plan's project area; all configuration lookups below read from it.
		IPlanningItemStore.IPlanningProcessStore processStore= serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
		// Plan type is looked up by the ID stored on the plan record.
		IPlanType planType= getPlanningCommon().findPlanType2(processStore, resolveHelper.getPlanRecord().getPlanType(), null);
		result.getItems().add(serializer.configuration(planType, resolveHelper.getProjectArea(), 2));
		
		// collect all attribute definitions and pick up the custom iteration attribute of the plan type
		List<IAttributeDefinitionDescriptor> defaultConfigurations= getPlanningCommon().findConfigurationElements2(
				IAttributeDefinitionDescriptor.class, processStore, null);
		// Every attribute definition is serialized with flag 1. While scanning, the definition
		// named as the plan type's custom iteration attribute supplies its "attribute" parameter
		// to the helper, but only if the helper has no ID yet; a later "attribute" parameter
		// overwrites an earlier one.
		for (IAttributeDefinitionDescriptor descriptor : defaultConfigurations) {
			result.getItems().add(serializer.configuration(descriptor, resolveHelper.getProjectArea(), 1));
			
			if (planType.getCustomIterationAttribute() != null 
					&& resolveHelper.getCustomIterationAttributeId() == null
					&& descriptor.getId().equals(planType.getCustomIterationAttribute())) {
				for (IParameter param : descriptor.getParameters()) {
					if (param.getKey().equals("attribute")) { //$NON-NLS-1$
						resolveHelper.setCustomIterationAttributeId(param.getValue());
					}
				}
			}
		}

		// check that the current project or team area is properly setup
		List<ICategory> categories= resolveHelper.fetchTeamAreaCategories();
		// No team area categories means the plan cannot be shown, so the call fails with
		// InvalidConfigurationException carrying the process area's label.
		if (categories.isEmpty()) {
			String message;
			IProcessArea processArea= resolveHelper.getProcessArea();
			// The message key is chosen by whether the process area is a project area; both
			// messages bind the same label.
			if (processArea instanceof IProjectArea) {
				message= NLS.bind(Messages.getServerString("PlanRestService.ERR_NO_CATEGORIES_FOR_TEAM"), //$NON-NLS-1$
						serializer.getContext().getServerLabelProvider().getText(processArea));
			}
			else {
				message= NLS.bind(Messages.getServerString("PlanRestService.ERR_NO_CATEGORIES_FOR_PROJECT"), //$NON-NLS-1$
						serializer.getContext().getServerLabelProvider().getText(processArea));
			}
			throw new InvalidConfigurationException(message);
		}
		
		// compute plan items
		Collection<AbstractPlanResolveHelper.PlanItemInfo> planItemInfos= resolveHelper.fetchPlanItems();
		// Each plan item is serialized with flag 66 through addItemsToResult.
		addItemsToResult(result, serializer, planItemInfos);

		// Scheduler configuration comes last among the items.
		result.getItems().add(serializer.configuration(planType.getScheduler(), resolveHelper.getProjectArea(), 2));
		
		if (Flags.isNotSet(params.flags, 1)) {
			result.getReferencedItems().addAll(serializer.buildDTOs());
		}
		
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish); 
		return finish;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ResultDTO postGetItems2(IPlanRestService.ItemsParams2 params) 
	throws TeamRepositoryException {
		// Serializes the items behind a list of UI handle strings. The result's items stay empty,
		// and everything comes back as referenced items built from what resolveAndSerialize
		// registered with the serializer.
		PerfMeter perf= PerfMeter.create(params.flags, fgLogger, "postGetItems2"); //NON-NLS-1

		((IWebServiceGuardService) getService(IWebServiceGuardService.class)).validateCall(IPlanRestService.class, params._t);
		
		IPlanningItemStore itemStore= createSessionItemStore(perf);
		WebUISerializer serializer= new WebUISerializer(this, itemStore, perf);
		
		// Handle strings are parsed in request order.
		IUIItemHandle[] handles= new IUIItemHandle[params.h.length];
		for (int i= 0; i < handles.length; i++) {
			handles[i]= UIItemHandle.fromHandle(params.h[i]);
		}
		
		resolveAndSerialize(serializer, handles);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		result.getReferencedItems().addAll(serializer.buildDTOs());
		
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}
	
	/**
	 * Dispatches each UI handle by its item type to the matching serializer call. Plain item
	 * handles are collected and serialized in batches, and the remaining types are resolved from
	 * combined IDs, registries or the process configuration; unknown types are logged and skipped.
	 */
	private void resolveAndSerialize(WebUISerializer serializer, IUIItemHandle<IUIItem>[] handles)
	throws TeamRepositoryException {
		// Pending batch of plain item handles, serialized in groups further down.
		List<IItemHandle> itemHandles= new ArrayList<>();
		
		for (IUIItemHandle<IUIItem> handle : handles) {
			// Flags start at 2; 64 is added exactly when the handle carries a state ID, so a
			// handle with a state ID uses 66.
			int flags= 2 | (handle.getStateId() != null ? 64 : 0);
			
			CombinedIdentifier ci= null; 
			IProjectAreaHandle projectArea= null;
			
			// case labels are the ItemType indices of the switch table
			switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
			// Plain item cases: the handle itself names a repository item.
			case 2:
			case 3:
			case 17:
			case 18:
			case 19:
			case 21:
			case 26:
			case 36:
			case 38:
			case 39:
			case 40:
			case 41:
			case 59: {
				// these are simple cases where the handle defines an item
				IItemHandle itemHandle= RestUtils.createItemHandle(handle);
				// Items that do not exist in the repository are skipped without a warning.
				IRepositoryItemService itemService= (IRepositoryItemService) getService(IRepositoryItemService.class);
				if (itemService.itemExists(itemHandle)) {
					// Handles with a state ID are serialized one by one with flag 66; all others
					// go into the batch, so every batched handle has flags 2.
					if (Flags.isSet(flags, 64)) {
						serializer.item(itemHandle, flags);
					}
					else {
						itemHandles.add(itemHandle);
					}
					
					// The batch is flushed every 2048 handles; since only flag 2 handles are
					// batched, the flush flags are 2. Example: 5000 such handles flush at 2048 and
					// 4096, leaving 904 for the final flush.
					if (itemHandles.size() == 2048) {
						serializer.items(itemHandles, flags);
						itemHandles.clear();
					}
				}
				break;
			}
			case 4: {
				// For a link type handle the item ID is the link type's registry ID.
				ILinkType linkType= ILinkTypeRegistry.INSTANCE.getLinkType(handle.getItemId());
				serializer.linkType(linkType, flags);
				break;
			}
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 24:
			case 61: {
				// configuration elements: project area ID followed by the element ID
				ci= new CombinedIdentifier(handle.getItemId());
				// Configuration element handles combine a project area ID with the element ID;
				// newFrom(1) keeps everything after the first part as the element ID. The element
				// class comes from the handle's item type.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				Class<? extends IConfigurationElement> clazz= ItemUtil.getConfigurationType(handle.getType());
				resolveAndSerialize(serializer, projectArea, clazz, ci.newFrom(1));
				break;
			}
			case 8: {
				// shared plan mode handle has two IDs
				ci= new CombinedIdentifier(handle.getItemId());
				// Shared plan mode handles combine the project area ID and the shared plan mode's
				// item ID.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IItemHandle itemHandle= RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, ci.second());
				IItem item= serializer.getContext().fetchItem(itemHandle);
				serializer.sharedPlanMode((ISharedPlanMode) item, projectArea, flags);
				break;
			}
			case 22: {
				// The serialized reference returned here is not used; the call registers the
				// provider with the serializer.
				serializeCALMServiceProvider(serializer, handle);
				break;
			}
			case 27: {
				// work item type needs 2 IDs
				ci= new CombinedIdentifier(handle.getItemId());
				// Work item type handles combine the project area ID and the work item type ID.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				serializer.workItemType(Identifier.create(IWorkItemType.class, ci.second()), projectArea, flags);
				break;
			}
			case 28: {
				// work item attribute
				IItemHandle itemHandle= RestUtils.createItemHandle(IAttribute.ITEM_TYPE, handle.getItemId());
				// The attribute is fetched with the attribute serializable's profile, so the
				// serializer has the properties it reads.
				IAttribute attribute= (IAttribute) serializer.getContext().fetchItem(itemHandle, WorkItemAttributeSerializable.PROFILE);
				serializer.attribute(attribute, flags);
				break;
			}
			case 29: {
				// workflow
				ci= new CombinedIdentifier(handle.getItemId());
				// Workflow handles combine the project area ID and the workflow ID; the project's
				// combined workflow infos are searched for that ID.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				ICombinedWorkflowInfos infos= getWorkItemServer().findCombinedWorkflowInfos(projectArea, null);
				String workflow= null;
				IWorkflowInfo[] workflowInfos= infos.getWorkflowInfos();
				// The loop stops at the first matching workflow; when none matches nothing is
				// serialized for this handle.
				for (int i= 0; workflow == null && i < workflowInfos.length; i++) {
					if (workflowInfos[i].getIdentifier().equals(ci.second())) {
						workflow= serializer.workflowInfo(workflowInfos[i], projectArea, flags);						
					}
				}
				break;
			}
			case 30: {
				// State handles have three parts: project area ID, workflow ID and state ID.
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				Identifier<IState> state= Identifier.create(IState.class, ci.third());
				// findWorkflowInfo returns null when the workflow ID is not found, and that null
				// is passed to the serializer unchanged.
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.state(state, workflowInfo, projectArea, flags);
				break;
			}
			case 31: {
				// Workflow action handles have three parts: project area ID, workflow ID and
				// action ID.
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.workflowAction(Identifier.create(IWorkflowAction.class, ci.third()), workflowInfo, projectArea, flags);
				break;
			}
			case 32: {
				// Resolution handles use the same three-part layout, with the resolution ID last.
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IWorkflowInfo workflowInfo= findWorkflowInfo(projectArea, ci.second());
				serializer.workflowResolution(Identifier.create(IResolution.class, ci.third()), workflowInfo, projectArea, flags);
				break;
			}
			case 33: {
				// State group handles combine the project area ID and the state group ID.
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				IStateGroups stateGroups= getWorkItemServer().getWorkflowManager().getStateGroups(projectArea, null);
				IStateGroup stateGroup= stateGroups.getStateGroupById(ci.second());
				serializer.workflowStateGroup(stateGroup, projectArea, flags);
				break;
			}
			case 34: {
				// Literal handles have three parts: project area ID, attribute ID and literal ID.
				ci= new CombinedIdentifier(handle.getItemId());
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				String attributeId= ci.second();
				IAttribute attribute= getWorkItemServer().findAttribute(projectArea, attributeId, null);
				Class<? extends ILiteral> literalType;
				// The literal's identifier type follows the attribute: the priority attribute gets
				// IPriority, the severity attribute ISeverity, and any other attribute the generic
				// ILiteral.
				if( IWorkItem.PRIORITY_PROPERTY.equals(attributeId) ) {
					literalType= IPriority.class;
				}
				else if( IWorkItem.SEVERITY_PROPERTY.equals(attributeId) ) {
					literalType= ISeverity.class;
				}
				else {
					literalType= ILiteral.class;					
				}
				Identifier<? extends ILiteral> literal= Identifier.create(literalType, ci.third());
				serializer.literal(attribute, literal, flags);
				break;
			}
			case 42: {
				// Hierarchy handles hold the top item type, the focus item type and the focus item
				// ID; the focus handle is built without a state ID.
				ci= new CombinedIdentifier(handle.getItemId());
				ItemType topType= ItemType.fromString(ci.first());
				IItemHandle focus= RestUtils.createItemHandle(UIItemHandle.stateHandleFrom(
					ItemType.fromString(ci.second()), 
					ci.third(), 
					null
				));
				
				serializer.hierarchy(topType, focus, flags);
				break;
			}
			case 43: {
				// Mapping handles have four parts: key type, value type, focus item type and focus
				// item ID.
				ci= new CombinedIdentifier(handle.getItemId());
				ItemType keyType= ItemType.fromString(ci.first());
				ItemType valueType= ItemType.fromString(ci.second());
				IItemHandle focus= RestUtils.createItemHandle(UIItemHandle.stateHandleFrom(
					ItemType.fromString(ci.third()), 
					ci.forth(), 
					null
				));
				serializer.mapping(keyType, valueType, focus, flags);
				break;
			}
			case 44: {
				ci= new CombinedIdentifier(handle.getItemId());
				// Collection handles combine the project area ID with the item type name;
				// getAllOfType yields an empty collection for item types it does not handle.
				projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, ci.first());
				ItemType type= ItemType.fromString(ci.second());
				
				Collection<?> items= getAllOfType(serializer.getContext(), projectArea, type);
				serializer.collection(type, projectArea, items, flags);
				break;
			}
			case 57: {
				// Lean plan view handles are resolved by resolveAndSerializeLeanPlanView.
				resolveAndSerializeLeanPlanView(serializer, handle);
				break;
			}
			default: {
				// Item types with no case here are logged as warnings and skipped; the remaining
				// handles still run.
				APTServicePlugin.getDefault().log(new Status(
					Status.WARNING, 
					"com.ibm.team.apt.service", //$NON-NLS-1$
					NLS.bind("getItems - no item for {0}", handle.getHandleValue()))
				);
				break;
			}
			}
		}
		
		// catch stragglers 
		if (!itemHandles.isEmpty()) {
			// Serializes the handles left over after the last full batch of 2048, with flag 2.
			serializer.items(itemHandles, 2);
		}
	}
	
	/**
	 * Linear search of the project area's combined workflow infos for the given workflow ID;
	 * returns null when no workflow matches.
	 */
	private IWorkflowInfo findWorkflowInfo(IProjectAreaHandle projectArea, String workflowInfoId) 
	throws TeamRepositoryException {
		ICombinedWorkflowInfos infos= getWorkItemServer().findCombinedWorkflowInfos(projectArea, null);
		IWorkflowInfo[] workflowInfos= infos.getWorkflowInfos();
		for (int i= 0; i < workflowInfos.length; i++) {
			if (workflowInfos[i].getIdentifier().equals(workflowInfoId)) {
				return workflowInfos[i];						
			}
		}
		return null;
	}
	
	/**
	 * Serializes a CALM service provider named by a three-part ID: an optional project link ID,
	 * the link type ID and the project area ID. It returns null when the link type has no CALM
	 * information or no provider can be formed.
	 */
	private String serializeCALMServiceProvider(WebUISerializer serializer, IUIItemHandle<IUIItem> handle) throws TeamRepositoryException {
		CombinedIdentifier ci= new CombinedIdentifier(handle.getItemId());

		String projectAreaId= ci.third();
		IProjectAreaHandle projectArea= (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, projectAreaId);

		String linkTypeId= ci.second();

		CALMLinkTypeInformation linkTypeInfo = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkTypeId);
		if (linkTypeInfo != null) {
			ServiceProvider serviceProvider= null;
			String firstId= ci.first();

			// An empty first part means no project link item; the project area's local project
			// link for the link type's protocol is used instead.
			if (firstId.length() != 0) {
				IItemHandle itemHandle= RestUtils.createItemHandle(IProjectLink.ITEM_TYPE, firstId);
				// A non-empty first part is the item ID of a project link, fetched through the
				// serializer's context.
				IProjectLink projectLink= (IProjectLink) serializer.getContext().fetchItem(itemHandle);
				serviceProvider= new ServiceProvider(linkTypeInfo, projectLink);
			} 
			else {
				ILocalProjectLink localProjectLink = new LocalLinkProvider(projectArea).getLocalProjectLink(linkTypeInfo.getProtocolId());
				if (localProjectLink != null) {
					// A local project link may be missing, in which case no provider is serialized
					// and null is returned.
					serviceProvider = new ServiceProvider(linkTypeInfo, localProjectLink);
				}
			}

			if (serviceProvider != null) {
				return serializer.calmServiceProvider(serviceProvider, projectArea, 2);
			} else {
				return null;
			}

		} else {
			return null;
		}
	}

    /**
     * Collects every item of one item type in a project area, for collection handles.
     * Configuration element types read the process configuration, link types the link type
     * registry, and work item types and state groups the work item server; any other type yields
     * an empty list.
     */
    public Collection<?> getAllOfType(WebUISerializationContext cx, IProjectAreaHandle projectArea,
            ItemType itemType) throws TeamRepositoryException {
        Collection<Object> result = new ArrayList<Object>();
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[itemType.ordinal()]) {
        case 6:
        case 7:
        case 9:
        case 12:
        case 13:
        case 14:
        case 15:
        case 24:
            // The configuration class for the item type decides which elements are read from the
            // project's process store.
            IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
            Class<? extends IConfigurationElement> configurationType = ItemUtil.getConfigurationType(itemType);
            result.addAll(getPlanningCommon().findConfigurationElements2(configurationType, process, null));
            break;
        case 4:
            result.addAll(LinkTypeRegistry.INSTANCE.allEntries());
            break;
        case 27:
            result.addAll(getWorkItemServer().findWorkItemTypes(projectArea, null));
            break;
        case 33:
            result.addAll(getWorkItemServer().getWorkflowManager().getStateGroups(projectArea, null).getAll());
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Finds one configuration element of the given class by ID in the project area's process
     * configuration and serializes it with flag 2. A missing element fails with
     * ItemNotFoundException carrying the ID.
     */
    private String resolveAndSerialize(WebUISerializer serializer, IProjectAreaHandle projectArea, Class<? extends IConfigurationElement> clazz, String id) throws TeamRepositoryException {
        WebUISerializationContext cx = serializer.getContext();
        IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
        IConfigurationElement element = getPlanningCommon().findConfigurationElement2(clazz, id, process, null);
        if (element == null) {
            throw new ItemNotFoundException(id);
        }
        return serializer.configuration(element, projectArea, 2);
    }

    /**
     * Serializes the lean view of one plan mode. The handle's combined ID holds the project area
     * ID and the plan mode ID, and a missing plan mode fails with ItemNotFoundException.
     */
    private String resolveAndSerializeLeanPlanView(WebUISerializer serializer, IUIItemHandle<IUIItem> handle) throws TeamRepositoryException {
        WebUISerializationContext cx = serializer.getContext();
        CombinedIdentifier combinedIdentifier = new CombinedIdentifier(handle.getItemId());
        IProjectAreaHandle projectArea = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
        String id = combinedIdentifier.second();
        IPlanningItemStore.IPlanningProcessStore process = cx.getItemStore().getProcessStore(projectArea, null);
        IPlanModeDescription element = (IPlanModeDescription) getPlanningCommon().findConfigurationElement2(IPlanModeDescription.class, id, process, null);
        if (element == null) {
            throw new ItemNotFoundException(id);
        }
        return serializer.leanPlanView(element, projectArea, 2);
    }

    /**
     * Deletes the items named by UI handles: wiki pages, plan records and shared plan modes, in
     * request order. Other item types are logged and skipped, and the returned result has no
     * items.
     */
    public ResultDTO postDeleteItems(ItemsParams2 params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postDeleteItems");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);

        for (int i=0; i < params.h.length; i++) {
            IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h[i]);
            switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
            // This case deletes a wiki page through the wiki service.
            case 18:
                IWikiPageHandle wikiPageHandle = (IWikiPageHandle) RestUtils.createItemHandle(handle);
                getService(IWikiService.class).deletePage(wikiPageHandle);
                break;
            // This case deletes a plan record through the iteration plan service.
            case 17:
                IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(handle);
                getService(IIterationPlanService.class).delete(planHandle);
                break;
            case 8:
                // For shared plan modes the second part of the combined ID is the mode's item ID.
                CombinedIdentifier combinedIdentifier = new CombinedIdentifier(handle.getItemId());
                IItemHandle itemHandle = RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, combinedIdentifier.second());
                // The mode is fetched completely and passed as a working copy to the inherited
                // delete helper.
                ISharedPlanMode sharedPlanMode = (ISharedPlanMode) itemStore.fetchCompleteItem(itemHandle, null).getWorkingCopy();
                deleteSharedPlanMode(sharedPlanMode, itemStore);
                break;
            default:
                Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postDeleteItems - NO DELETE HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
                APTServicePlugin.getDefault().log(status);
                break;
            }
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Returns the text form of a plan record's auxiliary store; for any other item type a warning
     * is logged and null is returned.
     */
    public String getContent(ContentParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getContent");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h);
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
        case 17:
            IterationPlanRecordHandle planHandle = (IterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
            // The store is built from the plan handle with the auditable server, and its toString
            // is the text sent back.
            IStore store = IStore.FACTORY.createStore(planHandle, getAuditableServer(), null);
            return store.toString();
        default:
            Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("getContent - NO HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
            APTServicePlugin.getDefault().log(status);
            break;
        }
        PerfMeter.appendResults(perf, null);
        return null;
    }

    /**
     * Replaces a plan's auxiliary data with the text in parameter c and saves the plan. The
     * handle's state ID, when present, must match the stored plan, and the saved plan is returned
     * as the first item.
     */
    public ResultDTO postPutContent(PutContentParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postPutContent");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h);
        String reference = null;
        switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
        case 17:
            IterationPlanRecordHandle planHandle = (IterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
            IItem planItem = itemStore.fetchCompleteItem(planHandle, null);
            // Stale check runs on the fetched item, before it becomes a working copy.
            checkForStaleData(planItem, handle);
            IIterationPlanRecord plan = (IIterationPlanRecord)planItem.getWorkingCopy();
            // The text is stored as text/plain content, and the plan points to the new content.
            plan.setAuxiliaryData(getService(IContentService.class).storeText("text/plain", params.c, null)); //$NON-NLS-1$
            // Saved without link references and without wiki pages.
            plan = save(plan.getOwner(), plan, null, false, itemStore, new IWikiPage[0]).getIterationPlanRecord();
            reference = serializer.item(plan, 2);
           break;
        default:
            Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postPutContent - NO HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
            APTServicePlugin.getDefault().log(status);
            break;
        }
        if (reference != null) {
            // The saved plan's reference goes to the front of the items.
            result.getItems().add(0, reference);
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Creates or updates the items sent as parallel arrays: UI handle strings in h and their JSON
     * in json, paired by index. Wiki pages, plan records and shared plan modes are supported;
     * other types are logged and skipped.
     */
    public ResultDTO postPutItems(PutItemsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postPutItems");//$NON-NLS-1$
        getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        // Handles are processed from last to first, and each reference is inserted at index 0, so
        // the saved references end up in request order. Example: handles A and B are saved B
        // first, then A, and the items read A, B.
        for (int i=(params.h.length-1); i >=0;  i--) {
            IUIItemHandle<IUIItem> handle = UIItemHandle.fromHandle(params.h[i]);
            JSONObject object = RestUtils.getObject(params.json[i]);
            String reference = null;
            switch ($SWITCH_TABLE$com$ibm$team$apt$api$common$ItemType()[handle.getType().ordinal()]) {
            case 18: {
                // The JSON object is read through a DTO wrapper of the wiki page type.
                AttachedPageDTO wikiDto = (AttachedPageDTO) ProxyFactory.createPutItemsParamWrapper(AttachedPageDTO.class, object);
                IWikiService wikiService = getService(IWikiService.class);
                IWikiPage wikiPage;
                // A new page gets a wiki ID derived from its label and kept unique among the pages
                // of the same owner, plus name, owner and creator.
                if (ItemUtil.isNewItem(handle)) {
                    wikiPage = (IWikiPage) IWikiPage.ITEM_TYPE.createItem();
                    IWikiPage[] peers = wikiService.findAllPagesUsingOwner(RestUtils.createItemHandle(wikiDto.getOwner()));
                    wikiPage.setWikiID(WikiCommon.createUniqueWikiId(wikiDto.getLabel(), peers));
                    wikiPage.setName(wikiDto.getLabel());
                    wikiPage.setOwner(RestUtils.createItemHandle(wikiDto.getOwner()));
                    wikiPage.setCreator(getAuthenticatedContributor());
                } else {
                    // An existing page is fetched, checked against the handle's state ID and
                    // turned into a working copy.
                    IItemHandle itemHandle = RestUtils.createItemHandle(handle);
                    IItem wikiItem = itemStore.fetchCompleteItem(itemHandle, null);
                    checkForStaleData(wikiItem, handle);
                    wikiPage = (IWikiPage) wikiItem.getWorkingCopy();
                }
                // Page content is replaced by the sent wiki source as text/plain.
                wikiPage.setContent(getService(IContentService.class).storeText("text/plain", wikiDto.getWikiSource(), null)); //$NON-NLS-1$
                // The session store entry for the page is dropped so later fetches in this call do
                // not return the old state.
                itemStore.invalidate(wikiPage);
                wikiPage = wikiService.savePage(wikiPage);
                reference = serializer.item(wikiPage, 2);
                break;
            }
            case 17: {
                IIterationPlanRecord plan;
                IStore store;
                // A new plan starts with an empty auxiliary store; an existing plan is stale
                // checked and its current auxiliary store is fetched through the resolve helper.
                if (ItemUtil.isNewItem(handle)) {
                    plan = (IIterationPlanRecord) IIterationPlanRecord.ITEM_TYPE.createItem();
                    store = IStore.FACTORY.createEmptyStore();
                } else {
                    IItemHandle itemHandle = RestUtils.createItemHandle(handle);
                    IItem planItem = itemStore.fetchCompleteItem(itemHandle, null);
                    checkForStaleData(planItem, handle);
                    plan = (IIterationPlanRecord)planItem.getWorkingCopy();
                    store = serializer.getContext().getPlanResolver(plan).fetchAuxiliaryStore();
                }
                // Configuration settings are written into the store; they reach the plan only when
                // the store's text is saved as auxiliary data further down, so every setter must
                // come before that line.
                PlanConfigurationStore planConfigurationStore = new PlanConfigurationStore(store);
                IterationPlanDTO planDto = (IterationPlanDTO) ProxyFactory.createPutItemsParamWrapper(IterationPlanDTO.class, object);
                plan.setName(planDto.getLabel());
                // The plan type field keeps only the second part of the combined plan type ID sent
                // by the client.
                plan.setPlanType(new CombinedIdentifier(planDto.getPlanType()).second());
                plan.setOwner((IProcessAreaHandle) RestUtils.createItemHandle(planDto.getTeamArea()));
                planConfigurationStore.setDefaultPlanMode(planDto.getDefaultPlanMode());
                planConfigurationStore.setPlanDashboardUrl(planDto.getPlanDashboardUrl());
                planConfigurationStore.setRankingMode(planDto.getRankingMode());
                planConfigurationStore.setRestrictedScope(planDto.getRestrictedScope());
                planConfigurationStore.setFetchChildrenOnDemand(planDto.isFetchChildrenOnDemand());
                planConfigurationStore.setMigrated(planDto.isMigrated());
                plan.setIteration((IIterationHandle) RestUtils.createItemHandle(planDto.getIteration()));
                planConfigurationStore.setAlwaysLoadExecutionItems(planDto.isAlwaysLoadAllExecutionItems());
                // The whole store, including the settings just written, is stored as text/plain
                // auxiliary data.
                plan.setAuxiliaryData(getService(IContentService.class).storeText("text/plain", store.toString(), null)); //$NON-NLS-1$
                plan = save(plan.getOwner(), plan, null, false, itemStore, new IWikiPage[0]).getIterationPlanRecord();
                // A new plan also gets an empty wiki page with wiki ID "overview", created after
                // the save so that its owner is the saved plan.
                if (ItemUtil.isNewItem(handle)) {
                    IWikiPage wikiPage = (IWikiPage) IWikiPage.ITEM_TYPE.createItem();
                    wikiPage.setName(""); //$NON-NLS-1$
                    wikiPage.setWikiID("overview"); //$NON-NLS-1$
                    wikiPage.setCreator(getAuthenticatedContributor());
                    wikiPage.setOwner(plan);
                    wikiPage.setContent(getService(IContentService.class).storeText("text/plain", "", null)); //$NON-NLS-1$ //$NON-NLS-2$
                    itemStore.invalidate(wikiPage);
                    getService(IWikiService.class).savePage(wikiPage);
                }
                reference = serializer.item(plan, 2);
                break;
            }
            case 7: {
                // This case treats the sent mode as a new shared plan mode. The plan mode
                // description it is based on is serialized and appended to the items before the
                // new mode is saved.
                SharedPlanModeDTO dto = (SharedPlanModeDTO) ProxyFactory.createPutItemsParamWrapper(SharedPlanModeDTO.class, object);
                CombinedIdentifier combinedIdentifier = new CombinedIdentifier(dto.getItemId());
                IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
                // Base plan mode ID is the second part of the DTO's combined item ID.
                result.getItems().add(resolveAndSerialize(serializer, projectAreaHandle, IPlanModeDescription.class, combinedIdentifier.second()));
                reference = savePlanMode(serializer, dto, true);
                break;
            }
            case 8: {
                SharedPlanModeDTO dto = (SharedPlanModeDTO) ProxyFactory.createPutItemsParamWrapper(SharedPlanModeDTO.class, object);
                // This case updates a shared plan mode, or creates one when the handle marks a new
                // item.
                reference = savePlanMode(serializer, dto, ItemUtil.isNewItem(handle));
                break;
            }
            default: {
                Status status = new Status(IStatus.WARNING, "com.ibm.team.apt.service", NLS.bind("postPutItems - NO SAVE HANDLER FOR {0}", handle.getHandleValue())); //$NON-NLS-1$ //$NON-NLS-2$
                APTServicePlugin.getDefault().log(status);
                break;
            }
            }
            if (reference != null) {
                result.getItems().add(0, reference);
            }
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Compares the state ID in a client handle with the stored item's state. No state ID in the
     * handle means no check, and an item with no state ID is not checked either. Otherwise
     * differing values raise StaleDataException; for example, handle state s1 against stored s2
     * fails.
     */
    private static void checkForStaleData(IItem item, IUIItemHandle<? extends IUIItem> handle) throws StaleDataException {
        // Expects a fetched item, not a working copy; the assert is only checked when assertions
        // are enabled.
        assert (!item.isWorkingCopy());
        if (handle.getStateId() == null) {
            // wildcarded
            return;
        }
        if (item.getStateId() == null) {
            // never been saved
            return;
        }
        if (!item.getStateId().getUuidValue().equals(handle.getStateId())) {
            throw new StaleDataException(handle.toString());
        }
    }

    /**
     * Saves a plan mode configuration.
     * @param serializer Serialization helper.
     * @param dto Serialization DTO that should be saved.
     * @param isNew Whether this is a new shared plan mode rather than an existing one.
     * @return serializes the newly created or updated plan mode.
     * @throws TeamRepositoryException when any fetch or save operation fails.
     */
    private String savePlanMode(WebUISerializer serializer, SharedPlanModeDTO dto, boolean isNew) throws TeamRepositoryException {
        // Project area is set in both branches below and is needed for the process store lookup
        // and the final serialization.
        ISharedPlanMode sharedPlanMode;
        final IProjectAreaHandle projectArea;
        // For an existing mode, the project area and mode item ID come from the DTO's combined ID,
        // and a working copy of the stored mode is fetched.
        if (isNew == false) {
            CombinedIdentifier combinedIdentifier = new CombinedIdentifier(dto.getItemId());
            projectArea = (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, combinedIdentifier.first());
            ISharedPlanModeHandle handle = (ISharedPlanModeHandle) RestUtils.createItemHandle(ISharedPlanMode.ITEM_TYPE, combinedIdentifier.second());
            sharedPlanMode = (ISharedPlanMode) serializer.getContext().fetchItem(handle).getWorkingCopy();
            
            // When a configuration cache exists for the project area, this mode's entry is
            // validated with a strategy whose validate returns false.
            ConfigurationElementCache cacheIfExists = getPlanningCommon().getConfigurationElementCacheIfExists(projectArea);
            if (cacheIfExists != null) {
                cacheIfExists.validate(handle.getItemId(), new ConfigurationElementCache.IInvalidationStrategy() {
                    public boolean validate(Object cachedState) {
                        return false;
                    }
                });
            }
        } else {
            // A new mode takes its owner from the DTO and its plan from the scope's item ID; the
            // project area is read from the fetched owner process area.
            sharedPlanMode = (ISharedPlanMode) ISharedPlanMode.ITEM_TYPE.createItem();
            sharedPlanMode.setOwner(RestUtils.createItemHandle(dto.getOwner()));
            sharedPlanMode.setPlan(RestUtils.getItemId(dto.getScope()));
            IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) sharedPlanMode.getOwner();
            IProcessArea processArea = (IProcessArea) serializer.getContext().fetchItem(processAreaHandle, ProcessAreaSerializable.PROFILE);
            projectArea = processArea.getProjectArea();
        }
        // Collects every configuration element to write into the mode's XML description; elements
        // the process configuration already defines are referenced by ID and are not added here.
        ArrayList<Object> toSerialize = new ArrayList<Object>();
        
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(projectArea, null);
        
        // The description starts empty and takes the DTO's ID, label and progress bar mode.
        IPlanModeDescription description = ConfigurationElementFactory.emptyInstance(IPlanModeDescription.class);
        description.setId(dto.getId());
        description.setDisplayName(dto.getLabel());
        description.setProgressMode(ProgressMode.fromValue(dto.getBarMode()));

        ConfigurationDTO viewModeDto = dto.getViewMode();
        IViewModeDescription viewMode = getPlanningCommon().findConfigurationElement2(
                IViewModeDescription.class,
                viewModeDto.getId(),
                process,
                null);
        // A view mode missing from the process configuration is built from the DTO and stored with
        // the mode.
        if (viewMode == null) {
            viewMode = ConfigurationElementFactory.emptyInstance(IViewModeDescription.class);
            viewMode.setId(viewModeDto.getId());
            viewMode.setDisplayName(viewModeDto.getLabel());
            viewMode.setImplementationName(viewModeDto.getImplementation());
            toSerialize.add(viewMode);
        }
        // DTO parameters are copied onto the view mode where the view mode lacks them.
        ParametersHelper.copyParametersIfNotAbsent(viewModeDto, viewMode);
        description.setViewMode(viewMode);
        
        // Group mode is looked up by segment 1 of the DTO's group mode handle.
        description.setGroupMode(getPlanningCommon().findConfigurationElement2(
                IGroupModeDescription.class,
                RestUtils.getItemIdSegment(dto.getGroupMode(), 1),
                process,
                null));
        
        ConfigurationDTO sortModeDto = dto.getSortMode();
        // Sort mode is looked up in the process configuration by the DTO's sort mode ID.
        ISortModeDescription sortMode = getPlanningCommon().findConfigurationElement2(
                        ISortModeDescription.class,
                        sortModeDto.getId(),
                        process,
                        null);
        String sortModeId = sortMode.getId();
        // For the two ranking sort modes, parameters from the DTO are merged into the sort mode's
        // parameters with appendOrOverwrite, and the sort mode is stored with the mode so the
        // merged parameters persist.
        if(sortModeId.equals("com.ibm.team.apt.sortmode.newRanking") || sortModeId.equals("com.ibm.team.apt.sortmode.ranking")) { //$NON-NLS-1$ //$NON-NLS-2$
            if(sortModeDto.getParameters() != null) {
                IParameter.Factory factory = IParameter.FACTORY;
                IParameter[] parameters = sortMode.getParameters();
                for(Iterator<JSONObject> paramsIter = sortModeDto.getParameters().iterator(); paramsIter.hasNext(); ) {
                    ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, paramsIter.next());
                    parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                }
                sortMode.setParameters(parameters);
            }
            toSerialize.add(sortMode);
        }
        description.setSortMode(sortMode);
        
        List filter = dto.getFilters();
        if (!filter.isEmpty()) {
            // Filters keep the DTO's order; a filter found in the process configuration is used as
            // is, and an unknown one is built from the DTO with its parameters and stored with the
            // mode.
            IFilterDescription[] descriptions = new IFilterDescription[filter.size()];
            for (ListIterator<JSONObject> iter = filter.listIterator(); iter.hasNext(); ) {
                int i = iter.nextIndex();
                ConfigurationDTO filterDto = ProxyFactory.createPutItemsParamWrapper(ConfigurationDTO.class, iter.next());
                IFilterDescription filterDescription = getPlanningCommon().findConfigurationElement2(
                        IFilterDescription.class,
                        filterDto.getId(),
                        process,
                        null);
                if (filterDescription == null) {
                    filterDescription = ConfigurationElementFactory.emptyInstance(IFilterDescription.class);
                    filterDescription.setId(filterDto.getId());
                    filterDescription.setDisplayName(filterDto.getLabel());
                    filterDescription.setImplementationName(filterDto.getImplementation());
                    if (filterDto.getParameters() != null) {
                        IParameter.Factory factory = IParameter.FACTORY;
                        IParameter[] parameters = new IParameter[0];
                        for(Iterator<JSONObject> paramsIter = filterDto.getParameters().iterator(); paramsIter.hasNext(); ) {
                            ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, paramsIter.next());
                            parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                        }
                        filterDescription.setParameters(parameters);
                    }
                    toSerialize.add(filterDescription);
                }
                descriptions[i] = filterDescription;
            }
            description.setFilters(descriptions);
        }
        
        List columns = dto.getColumns();
        if (!columns.isEmpty()) {
            // Columns are always built fresh from the DTO: width, the attribute definition from
            // segment 1 of the attribute handle, and parameters merged in DTO order.
            IColumnDescriptor[] descriptions = new IColumnDescriptor[columns.size()];
            for (ListIterator<JSONObject> iter = columns.listIterator(); iter.hasNext(); ) {
                int i = iter.nextIndex();
                JSONObject next = iter.next();
                ColumnDescriptorDTO columnDTO = ProxyFactory.createPutItemsParamWrapper(ColumnDescriptorDTO.class, next);
                IColumnDescriptor column = ConfigurationElementFactory.emptyInstance(IColumnDescriptor.class);
                column.setWidth(columnDTO.getWidth());
                column.setAttribute(getPlanningCommon().findConfigurationElement2(
                        IAttributeDefinitionDescriptor.class,
                        RestUtils.getItemIdSegment(columnDTO.getAttribute(), 1),
                        process,
                        null));
                IParameter.Factory factory = IParameter.FACTORY;
                IParameter[] parameters = new IParameter[0];
                List<JSONObject> parameterDtos = columnDTO.getParameters();
                for (JSONObject parameterDto : parameterDtos) {
                    ParameterDTO param = ProxyFactory.createPutItemsParamWrapper(ParameterDTO.class, parameterDto);
                    parameters = factory.appendOrOverwrite(parameters, factory.create(param.getKey(), param.getValue()));
                }
                column.setParameter(parameters);
                descriptions[i] = column;
            }
            description.setColumns(descriptions);
        }
        List colorDTOs = dto.getColors();
        // Colors are set only when the DTO has at least one; each is copied field by field.
        if (colorDTOs != null && colorDTOs.size() > 0) {
            IColorizeDescription[] colors = new IColorizeDescription[colorDTOs.size()];
            for (int i = 0; i < colorDTOs.size(); i++) {
                ColorizeDTO colorizeDTO = ProxyFactory.createPutItemsParamWrapper(ColorizeDTO.class, (JSONObject) colorDTOs.get(i));
                IColorizeDescription newColor = ConfigurationElementFactory.emptyInstance(IColorizeDescription.class);
                newColor.setEnabled(colorizeDTO.isEnabled());
                newColor.setPriority(colorizeDTO.getPriority());
                newColor.setLabel(colorizeDTO.getLabel());
                newColor.setValue(colorizeDTO.getColor());
                newColor.setExpression(colorizeDTO.getExpression());
                colors[i] = newColor;
            }
            description.setColors(colors);
        }
        
        // Checks are attribute definition handle strings; each becomes the definition found by
        // segment 1, in list order.
        List checks = dto.getChecks();
        int n = checks.size();
        if (n > 0) {
            IAttributeDefinitionDescriptor[] checkAttrs = new IAttributeDefinitionDescriptor[n];
            for (ListIterator iter = checks.listIterator(); iter.hasNext(); ) {
                int i = iter.nextIndex();
                String handleValue = (String) iter.next();
                checkAttrs[i] = getPlanningCommon().findConfigurationElement2(
                        IAttributeDefinitionDescriptor.class,
                        RestUtils.getItemIdSegment(handleValue, 1),
                        process,
                        null);
            }
            description.setPlanChecks(checkAttrs);
        }
        
        // The mode's own description goes in last, after any view mode, sort mode and filters
        // collected above.
        toSerialize.add(description);
        // All collected elements are written into one memento with root "auxiliaryData", whose XML
        // text becomes the shared mode's description.
        XMLMemento memento = XMLMemento.createWriteRoot("auxiliaryData"); //$NON-NLS-1$
        for (Object object : toSerialize) {
            ConfigurationElementFactory.serializeIntoConfigData(object, memento);
        }
        try {
            sharedPlanMode.setDescription(memento.asXMLString());
        } catch (IOException e) {
            // An IOException while writing the XML fails the save as TeamRepositoryException.
            throw new TeamRepositoryException(e);
        }
        // The saved mode is serialized with flag 2, and that reference is the return value.
        sharedPlanMode = saveSharedPlanMode(sharedPlanMode, serializer.getContext().getItemStore());
        return serializer.sharedPlanMode(sharedPlanMode, projectArea, 2);
    }
    
    /**
     * Returns the values of several attributes for several work items. Attributes are fetched
     * first so the work items can be loaded once with just the properties the attributes need.
     */
    @Override
    public ResultDTO postGetWorkItemAttributeValues(AttributeValueParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkItemAttributeValues"); //$NON-NLS-1$
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IItemHandle[] attributeHandles = new IItemHandle[params.a.length];
        for (int i = 0; i < params.a.length; i++) {
            attributeHandles[i] = RestUtils.createItemHandle(params.a[i]);
        }
        List<IItem> attributes = serializer.getContext().fetchItems(Arrays.asList(attributeHandles), WorkItemAttributeSerializable.PROFILE);
        
        // The property set starts from the work item small profile.
        Set<String> properties = new HashSet<String>();
        properties.addAll(IWorkItem.SMALL_PROFILE.getProperties());
        for (IItem item : attributes) {
            IAttribute attribute = (IAttribute) item;
            // A built-in attribute adds its own identifier; any custom attribute adds the whole
            // set of custom attribute properties.
            if (attribute.isBuiltIn()) {
                properties.add(attribute.getIdentifier());
            } else {
                properties.addAll(IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES);
            }
        }
        // Work items are loaded in one fetch with the union of the properties collected above.
        List<IItem> workItems = serializer.getContext().fetchItems(RestUtils.createItemHandles(params.h), properties.toArray(new String[properties.size()]));
        
        // Values are attribute-major: for 2 attributes and 3 work items, the first 3 entries
        // belong to the first attribute.
        for (String attributeId : params.a) {
            IItemHandle attributeHandle = RestUtils.createItemHandle(attributeId);
            IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
            for (IItem item : workItems) {
                IWorkItem workItem = (IWorkItem) item;
                result.getItems().add(serializer.attributeValue(workItem, attribute, 2));
            }
        }
        if (Flags.isNotSet(params.flags, 1)) {
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Returns one value set per requested attribute for the given plan. Owner, iteration-type,
     * category and deliverable-type attributes get their allowed values, and any other attribute
     * gets a fixed literal, so entry i always belongs to attribute i.
     */
    @Override
    public ResultDTO postGetWorkItemAttributeValueSets(WorkItemAttributeValueSetsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkItemAttributeValueSets"); //$NON-NLS-1$
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(params.h);
        for (String attributeId : params.a) {
            IItemHandle attributeHandle = RestUtils.createItemHandle(attributeId);
            IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
            // The owner check runs before the type checks, so the owner attribute is always
            // answered with contributors.
            if (IWorkItem.OWNER_PROPERTY.equals(attribute.getIdentifier())) {
                List<IContributor> items = fetchOwnerValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, items, 2));
            }
            else if (attribute.getAttributeType().equals("interval")) { //$NON-NLS-1$
                Collection<IIteration> values = fetchIterationValues(planHandle, itemStore);
                result.getItems().add(serializer.valueSet(attribute, planHandle, values, 2));
            }
            else if (IWorkItem.CATEGORY_PROPERTY.equals(attribute.getIdentifier())) {
                List<ICategory> categories = fetchCategoryValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, categories, 2));
            }
            else if (attribute.getAttributeType().equals("deliverable")) { //$NON-NLS-1$
                Collection<IDeliverable> releases = fetchReleaseValues(planHandle, serializer);
                result.getItems().add(serializer.valueSet(attribute, planHandle, releases, 2));
            }
            else {
                // A fixed literal fills the slot for attributes without a value set, keeping
                // positions aligned with the requested IDs.
                result.getItems().add("_sM_UI_9bEd24fuo2IY3YYw"); //$NON-NLS-1$
            }
        }
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }
    
    /**
     * Team area categories of the plan, ordered by depth first and then by label.
     */
    protected List<ICategory> fetchCategoryValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        List<ICategory> categories = resolveHelper.fetchTeamAreaCategories();
        Collections.sort(categories, new CategoryComparator(serializer));
        return categories;
    }
    /**
     * Orders categories shallower first; categories of equal depth are ordered by their server
     * labels with the default locale's collator. Example: depth 1 before depth 2 whatever the
     * labels.
     */
    private final class CategoryComparator implements Comparator<ICategory> {
        private final WebUISerializer fSerializer;
        private CategoryComparator(WebUISerializer serializer) {
            fSerializer = serializer;
        }
        public int compare(ICategory o1, ICategory o2) {
            if (o1.getDepth() != o2.getDepth()) {
                if (o1.getDepth() > o2.getDepth()) {
                    return 1;
                } else {
                    return -1;
                }
            }
            try {
                String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(o1);
                String labelRight = fSerializer.getContext().getServerLabelProvider().getText(o2);
                // A new Collator instance is fetched on each compare.
                return Collator.getInstance().compare(labelLeft, labelRight);
            } catch (TeamRepositoryException e) {
                // Comparator cannot throw checked exceptions, so a label failure escapes as
                // RuntimeException and ends the sort.
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Visible deliverables of the plan's project area, fetched with the full profile and sorted by
     * label.
     */
    protected Collection<IDeliverable> fetchReleaseValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IProjectArea projectArea = resolveHelper.getProjectArea();
        List<IDeliverable> deliverables = getWorkItemServer().findVisibleDeliverablesByProjectArea(projectArea,false, IDeliverable.FULL_PROFILE, null);
        Collections.sort(deliverables, new ItemComparator(serializer));
        return deliverables;
    }
    /**
     * Orders items by their server labels using the default locale's collator; a label failure
     * escapes as RuntimeException.
     */
    private final class ItemComparator implements Comparator<IItem> {
        private final WebUISerializer fSerializer;
        private ItemComparator(WebUISerializer serializer) {
            fSerializer = serializer;
        }
        public int compare(IItem left, IItem right) {
            try {
                String labelLeft = fSerializer.getContext().getServerLabelProvider().getText(left);
                String labelRight = fSerializer.getContext().getServerLabelProvider().getText(right);
                return Collator.getInstance().compare(labelLeft, labelRight);
            } catch (TeamRepositoryException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Orders contributors by name using the default locale's collator.
     */
    private final class ContributorComparator implements Comparator<IContributor> {
        @Override
        public int compare(IContributor left, IContributor right) {
            return Collator.getInstance().compare(left.getName(), right.getName());
        }
    }

    /**
     * Lists the plan's context iterations in depth-first order, each iteration once. The filter
     * keeps per-call state, so an iteration reached twice in the tree is listed only at its first
     * visit.
     */
    protected Collection<IIteration> fetchIterationValues(IIterationPlanRecordHandle planHandle, IPlanningItemStore itemStore) throws TeamRepositoryException {
        Collection<IIteration> values = new ArrayList<IIteration>();
        Node<IIteration> iterations = getPlanningCommon().fetchContextIterations2(planHandle, itemStore, new NullProgressMonitor());
        Iterator<Node<IIteration>> iter = iterations.depthFirstIterator(new IFilter<IIteration>() {
            // Visited set compares handles in the current, handle-only mode.
            private final ItemHashSet<IItemHandle> visited = new ItemHashSet(CMode.CURRENT_HANDLEONLY);

            @Override
            public boolean accept(IIteration element) {
                // Null elements are rejected, and an element already seen is rejected too.
                if (element != null && !visited.contains(element)) {
                    visited.add(element);
                    return true;
                }
                return false;
            }
        });
        while (iter.hasNext()) {
            values.add(iter.next().getElement());
        }
        return values;
    }

    /**
     * Collects the members of every process area the plan includes for team membership, loads them
     * with the contributor profile and sorts them by name.
     */
    protected List<IContributor> fetchOwnerValues(IIterationPlanRecordHandle planHandle, WebUISerializer serializer) throws TeamRepositoryException {
        List<IItemHandle> handles = new LinkedList<IItemHandle>();
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        List<IProcessArea> processAreas = resolveHelper.fetchIncludedTeamMemberAreas();
        for (IProcessArea processArea : processAreas) {
            // Members are gathered area by area; the same contributor can appear once per area it
            // belongs to.
            handles.addAll(Arrays.asList(processArea.getMembers()));
        }
        List<IContributor> items = serializer.getContext().fetchItems(handles, ContributorSerializable.PROFILE);
        Collections.sort(items, new ContributorComparator());
        return items;
    }

    /**
     * Clears the iteration plan service's caches for the project area.
     */
    protected void clearCaches(IProjectAreaHandle projectArea) {
        PerfMeter.create(fgLogger, "clearCaches");
        getIterationPlanService().clearCaches(projectArea);
    }

    /**
     * Returns the plan item and its plan type configuration. Flag 2 is added only when flag 1 is
     * not set; for example, flags 0 become 2, and flags 1 stay 1.
     */
    @Override
    public ResultDTO getPlan2(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlan2");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        result.getItems().add(serializer.item(planHandle, flags));
        // Plan type configuration is serialized against the process store's project area.
        result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), process.getProjectArea(), flags));
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PerfMeter.appendResults(perf, result);
        return result;
    }

    /**
     * Returns the plan's root category as the only item.
     */
    @Override
    public ResultDTO getRootCategory(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getRootCategory");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        result.getItems().add(serializer.item(resolveHelper.findRootCategory(), 2));
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PerfMeter.appendResults(perf, result);
        return result;
    }

    /**
     * Returns the plan's default category; when there is none, the result has neither items nor
     * referenced items.
     */
    @Override
    public ResultDTO getDefaultCategory(PlanParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getDefaultCategory");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        ICategory defaultCategory = resolveHelper.findDefaultCategory();
        if (defaultCategory != null) {
            result.getItems().add(serializer.item(defaultCategory, 2));
            result.getReferencedItems().addAll(serializer.buildDTOs());
        }
        PerfMeter.appendResults(perf, result);
        return result;
    }

    /**
     * Returns the configuration of a plan editor: the requested plan view and attributes, then the
     * plan type, tabs and plan modes. Flag 2 is added to the request flags only when flag 1 is not
     * set.
     */
    @Override
    public PlanEditorResultDTO getPlanEditorConfiguration(PlanEditorParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanConfiguration");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        PlanEditorResultDTO result = RestFactory.eINSTANCE.createPlanEditorResultDTO();
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        IProjectArea projectArea = resolveHelper.getProjectArea();
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        // Plan view, attribute, scheduler and filter configuration come first; editor tabs and
        // modes follow.
        resolvePlanConfiguration(params.planModeId, serializer, resolveHelper, process, result, flags);
        resolvePlanEditorDetails(serializer, result, planHandle, resolveHelper, process, projectArea);
        result.getReferencedItems().addAll(serializer.buildDTOs());
        PlanEditorResultDTO finish = (PlanEditorResultDTO)ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Returns the plan type followed by the plan configuration for the requested plan mode, with
     * the same flag handling as getPlan2.
     */
    @Override
    public ResultDTO getPlanConfiguration(PlanConfigParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanConfiguration");
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        ResultDTO result = ProxyFactory.createResultDTO(params.flags);
        int flags = Flags.isNotSet(params.flags, 1) ? params.flags | 2 : params.flags;
        result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), resolveHelper.getProjectArea(), flags));
        resolvePlanConfiguration(params.planModeId, serializer, resolveHelper, process, result, flags);
        result.getReferencedItems().addAll(serializer.buildDTOs());
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Loads a plan's items for one plan view. The items are loaded with children delayed or with
     * every item, depending on the view, the request flags and the plan's setting.
     */
    public ResultDTO getPlanItems(PlanItemsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanItems()");
        IWebServiceGuardService guardService = (IWebServiceGuardService)getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        // Request flags are passed to the resolve helper.
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle, params.flags);
        // Process areas are not limited to the plan's timeline for this load.
        resolveHelper.setLimitProcessAreasToPlanTimeline(false);
        IPlanModeDescription planView = null;
        // The requested view is used when given and found; otherwise the plan's default view is
        // used.
        if (RestUtils.isParameterSet(params.planViewId)) {
            planView = resolveHelper.fetchPlanView(params.planViewId);
        }
        if (planView == null) {
            planView = resolveHelper.fetchDefaultPlanView();
        }
        // Provider of group IDs for the chosen view; a null provider forces the full load below.
        GroupIdProviderFactory.IGroupIdProvider groupIdProvider = GroupIdProviderFactory.getGroupIdProvider(planView);

        ResultDTO result;
        // Delayed children are used only when the view doesn't need all children, flag 256 is set
        // (the double negative reads as set), and the plan fetches children on demand; otherwise
        // all items load, with parents when the view has a parent hierarchy.
        if (!viewRequiresAllChildren(planView, groupIdProvider) && !Flags.isNotSet(params.flags, 256) && resolveHelper.isFetchChildrenOnDemand()) {
            result = loadPlanItemsDelayedChildren(serializer, resolveHelper, planView, groupIdProvider, params.flags, perf);
        }
        else {
            result = loadPlanItems(serializer, resolveHelper, resolveHelper.hasParentHierarchy(planView), params.flags);
        }
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Check if the passed planview requires loading all children.
     * This is the case if the view shows some computed attributes (the accumulated time and the cross project plancheck)
     * or if no group id provider is given.
     * @param planView the planview
     * @param groupIdProvder the group id provider of the planview
     * @return true if there is no group id provider or the view contains at least one column with accumulated time or the
     * cross project plancheck.
     * Otherwise false is returned.
     */
    private boolean viewRequiresAllChildren(IPlanModeDescription planView, GroupIdProviderFactory.IGroupIdProvider groupIdProvder) {
        if (null == groupIdProvder) {
            return true;
        }
        // With a group ID provider but no plan view, nothing forces a full load and false is
        // returned.
        if (null != planView) {
            IColumnDescriptor[] columns = planView.getColumns();
            for (IColumnDescriptor column : columns) {
                IAttributeDefinitionDescriptor attribute = column.getAttribute();
                String attributeId = attribute.getId();
                if ("com.ibm.team.apt.attribute.accumulatedTime".equals(attributeId) || "com.ibm.team.apt.attribute.accumulatedTimeReadOnly".equals(attributeId)) {
                   return true;
                }
            }
            IAttributeDefinitionDescriptor[] planChecks = planView.getPlanChecks();
            for (IAttributeDefinitionDescriptor planCheck : planChecks) {
                String planCheckId = planCheck.getId();
                if (PlanConfigurationData.crossProjectPlanCheck.getId().equals(planCheckId)) {
                    return true;
                }
            }
        }
       return false;
    }

    /**
     * Loads all plan items together with their parents, whatever the plan's settings.
     */
    @Override
    public ResultDTO getPlanItemsWithParents(PlanItemsWithParentsParams params) throws TeamRepositoryException {
        PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanItemsWithParents");
        IWebServiceGuardService guardService = (IWebServiceGuardService)getService(IWebServiceGuardService.class);
        guardService.validateCall(IPlanRestService.class, params._t);
        IPlanningItemStore itemStore = createSessionItemStore(perf);
        IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
        WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
        AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
        ResultDTO result = loadPlanItems(serializer, resolveHelper, true, params.flags);
        ResultDTO finish = ProxyFactory.finish(result);
        PerfMeter.appendResults(perf, finish);
        return finish;
    }

    /**
     * Loads all plan items. When includeParents is set, it adds the parents of those items and,
     * under flag 512, the descoped items. A plan without team area categories gives an empty
     * result instead of an error.
     */
    private ResultDTO loadPlanItems(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, boolean includeParents, int flags) throws TeamRepositoryException {
        ResultDTO result = ProxyFactory.createResultDTO(flags);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        // The custom iteration attribute must be known to the helper before the items are fetched.
        fetchAndSetCustomIteration(resolveHelper, process);
        if (!resolveHelper.fetchTeamAreaCategories().isEmpty()) {
            Collection<PlanItemInfo> planItemInfos = resolveHelper.fetchPlanItems2();
            Collection<PlanItemInfo> parents = null;
            addItemsToResult(result, serializer, planItemInfos);
            if (includeParents) {
                parents = resolveHelper.fetchParentsForPlanItemInfos(planItemInfos);
                // Parents are added in two parts: an all-parents entry among the items, serialized
                // with flag 1, and the parents themselves as one referenced item.
                AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());
                result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
                result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, flags));
            }
            // Descoped items need the parents computed above; without them the call returns at
            // once.
            serializeDescopedItems(resolveHelper, result, parents, flags);
            if (Flags.isNotSet(flags, 1)) {
                result.getReferencedItems().addAll(serializer.buildDTOs());
            }
        }
        return result;
    }

    /**
     * Loads plan items with children delayed. With link info for the view, only top items are
     * serialized, parents are added for the parent link type, and other items come back as delayed
     * handles; without link info, every item is loaded flat and counted.
     */
    protected ResultDTO loadPlanItemsDelayedChildren(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper,
            IPlanModeDescription planView,
            GroupIdProviderFactory.IGroupIdProvider groupIdProvider, int flags, PerfMeter perf) throws TeamRepositoryException {

        // Each begin on the meter is matched by an end in this method; this outer span closes just
        // before the return.
        perf.begin();
        ResultDTO result = ProxyFactory.createResultDTO(flags);
        IPlanningItemStore.IPlanningProcessStore process = serializer.getContext().getItemStore().getProcessStore(resolveHelper.getProjectArea(), null);
        perf.begin("fetchAndSetCustomIteration[]");
        fetchAndSetCustomIteration(resolveHelper, process);
        perf.end();
        if (!resolveHelper.fetchTeamAreaCategories().isEmpty()) {
            // Link info of the view decides between the nested load and the flat list.
            LinkInfoAttribute linkInfo = resolveHelper.getLinkInfoAttributeValue(planView, serializer);
            if (linkInfo != null) {
                Collection<PlanItemInfo> topPlanItemInfos = new ArrayList<PlanItemInfo>();
                Collection<PlanItemInfo> notIncludedItems = new ArrayList<PlanItemInfo>();
                // The helper fills topPlanItemInfos and notIncludedItems, which are passed in as
                // output lists, and returns the nested items.
                Collection<PlanItemInfo> nestedPlanItemInfos = resolveHelper.fetchInitiallyIncludedPlanItems(result, topPlanItemInfos, notIncludedItems, groupIdProvider, linkInfo);

                addItemsToResult(result, serializer, topPlanItemInfos);
                // Parents and descoped items are added only when the view links items by the
                // parent work item link type.
                if ("com.ibm.team.workitem.linktype.parentworkitem".equals(linkInfo.getLinkType())) {
                    perf.begin("'Add parents'[]");
                    Collection<PlanItemInfo> parents = resolveHelper.fetchParentsForPlanItemInfos(nestedPlanItemInfos);
                    AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());
                    result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
                    result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, flags));
                    serializeDescopedItems(resolveHelper, result, parents, flags);
                    perf.end();
                }
                // items not initially included are only reported as delayed handles
                for (PlanItemInfo planItemInfo : notIncludedItems) {
                    // Items not loaded now are reported by type and ID only, as handle strings in
                    // the delayed items list.
                    PlanItemInfoSerializable planItemInfoSerializable = new PlanItemInfoSerializable(planItemInfo);
                    result.getDelayedItems().add(UIItemHandle.itemHandleFrom(planItemInfoSerializable.getItemType(), planItemInfoSerializable.getItemId()).getHandleValue());
                }
            }
            else {
                // flat list if no link info given
                Collection<PlanItemInfo> allPlanItemInfos = resolveHelper.fetchPlanItems2();
                // The count is set only in the flat list path.
                result.setCount(allPlanItemInfos.size());
                addItemsToResult(result, serializer, allPlanItemInfos);
            }
            // Referenced items are built only when flag 1 is not set.
            if (Flags.isNotSet(flags, 1)) {
                result.getReferencedItems().addAll(serializer.buildDTOs());
            }
        }
        perf.end();
        return result;
    }

  /**
   * Adds handles of descoped plan items for the given parents. It runs only with flag 512 set and
   * a non-empty parent collection; otherwise the result is left unchanged.
   */
  private void serializeDescopedItems(AbstractPlanResolveHelper resolveHelper, ResultDTO result, Collection<AbstractPlanResolveHelper.PlanItemInfo> parents, int flags) throws TeamRepositoryException {
    if (!Flags.isSet(flags, 512) ||
        parents == null ||
        parents.isEmpty()) {
      return;
    }
    // The helper derives the descoped items from the parents.
    final Collection<AbstractPlanResolveHelper.PlanItemInfo> descopedInfos = resolveHelper.fetchDescopedPlanItemInfos(parents);

    for (AbstractPlanResolveHelper.PlanItemInfo info : descopedInfos) {
      PlanItemInfoSerializable planItemInfoSerializable = new PlanItemInfoSerializable(info);
      // Each descoped item is reported as a handle string built from its type and ID.
      IUIItemHandle<IUIItem> handle = UIItemHandle.itemHandleFrom(planItemInfoSerializable.getItemType(), planItemInfoSerializable.getItemId());
      result.getDescopedItems().add(handle.getHandleValue());
    }
  }

  /**
   * Serializes each plan item info with flag 66 and appends it to the items in collection order.
   */
  private void addItemsToResult(ResultDTO result, WebUISerializer serializer, Collection<AbstractPlanResolveHelper.PlanItemInfo> topPlanItemInfos) {
    for (AbstractPlanResolveHelper.PlanItemInfo planItemInfo : topPlanItemInfos) {
      result.getItems().add(serializer.planItemInfo(planItemInfo, 66));
    }
  }

  /**
   * Returns the parents of the given work items within a plan. The parents go in as an all-parents
   * entry and one referenced item, followed by descoped items under flag 512.
   */
  @Override
  public ResultDTO postGetParentItems(ParentItemsParams params) throws TeamRepositoryException {
    PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetParentItems");

    getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);
    IPlanningItemStore itemStore = createSessionItemStore(perf);
    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    WebUISerializer serializer = new WebUISerializer(this, itemStore, perf);
    ResultDTO result = ProxyFactory.createResultDTO(params.flags);

    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);

    List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>(params.handles.length);
    for (int i = 0; i < params.handles.length; i++) {
      // Every handle string is converted to a work item handle; the list keeps request order.
      workItemHandles.add(RestUtils.createItemHandle(UIItemHandle.fromHandle(params.handles[i])));

    }
    Collection<AbstractPlanResolveHelper.PlanItemInfo> parents = resolveHelper.fetchParentsForPlanItems(workItemHandles);
    AllParentsSerializable allParentsSerializable = new AllParentsSerializable(serializer.getContext(), resolveHelper.getPlanRecordHandle());

    result.getItems().add(serializer.allParents(resolveHelper.getPlanRecordHandle(), 1));
    result.getReferencedItems().add(allParentsSerializable.serializeParents(serializer.getContext(), parents, params.flags));

    if (Flags.isNotSet(params.flags, 1)) {
      result.getReferencedItems().addAll(serializer.buildDTOs());
    }

    // Descoped items are added after the referenced items, so they do not depend on flag 1.
    serializeDescopedItems(resolveHelper, result, parents, params.flags);
    ResultDTO finish = ProxyFactory.finish(result);

    PerfMeter.appendResults(perf, finish);

    return finish;
  }

  /**
   * Returns extra process data for a plan, collected by piggyBackPlanExtraData, as items with the
   * referenced items built from them.
   */
  public ResultDTO getPlanExtraData(PlanParams params) throws TeamRepositoryException {
    PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanExtraData");
    getService(IWebServiceGuardService.class).validateCall(IPlanRestService.class, params._t);

    IPlanningItemStore itemStore = createSessionItemStore(perf);
    WebUISerializer serializer = new WebUISerializer(this, itemStore);

    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
    Collection<String> references = piggyBackPlanExtraData(resolveHelper, serializer);

    ResultDTO result = ProxyFactory.createResultDTO(params.flags);
    result.getItems().addAll(references);
    result.getReferencedItems().addAll(serializer.buildDTOs());

    ResultDTO finish = ProxyFactory.finish(result);

    PerfMeter.appendResults(perf, finish);

    return finish;
  }

  /**
   * Serializes the process data a plan view needs: project area, iteration, development line,
   * process area, their hierarchies, the process area to category mapping, the unassigned category
   * and the project's work item types. The references come back in that order.
   */
  private Collection<String> piggyBackPlanExtraData(AbstractPlanResolveHelper resolveHelper, WebUISerializer serializer) throws TeamRepositoryException {
    // Hierarchy and mapping options are set on the shared serializer before any hierarchy is
    // serialized and stay set for the rest of the call.
    serializer.setOption(UIItemHierarchyDTO.class, AbstractItemHierarchySerialzable.RESOLVE_HIERARCHY, Boolean.TRUE);
    serializer.setOption(UIItemMappingDTO.class, AbstractItemMappingSerialzable.RESOLVE_HIERARCHY, Boolean.TRUE);
    Collection<String> processItems = new ArrayList<String>();

    processItems.add(serializer.item(resolveHelper.getProjectArea(), 2));
    processItems.add(serializer.item(resolveHelper.fetchIteration(), 2));
    processItems.add(serializer.item(resolveHelper.fetchDevelopmentLine(), 2));
    processItems.add(serializer.item(resolveHelper.getProcessArea(), 2));

    // Iteration hierarchy of the plan's development line, then the process area hierarchy.
    processItems.add(serializer.hierarchy(ItemType.Iteration, resolveHelper.fetchDevelopmentLine(), 2));
    processItems.add(serializer.hierarchy(ItemType.ProcessArea, resolveHelper.getProcessArea(), 2));
    processItems.add(serializer.mapping(ItemType.ProcessArea, ItemType.Category, resolveHelper.getProcessArea(), 2));

    // Unassigned category of the project area, fetched with the default category profile.
    processItems.add(serializer.item(getWorkItemServer().findUnassignedCategory(resolveHelper.getProjectArea(), ICategory.DEFAULT_PROFILE, null), 2));
    processItems.add(serializer.collection(ItemType.WorkItemType, resolveHelper.getProjectArea(),
                                           getWorkItemServer().findWorkItemTypes(resolveHelper.getProjectArea(), null), 2));

    return processItems;
  }

  /**
   * Adds editor details for a plan: the plan type with flag 1, the tabs, then every plan type mode
   * and every shared plan mode.
   */
  private void resolvePlanEditorDetails(WebUISerializer serializer, PlanEditorResultDTO result, IIterationPlanRecordHandle planHandle,
      AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process, IProjectArea projectArea) throws TeamRepositoryException {
    result.getItems().add(serializer.configuration(resolveHelper.getPlanType(), resolveHelper.getProjectArea(), 1));

    addTabConfigurations(planHandle, serializer, process, result);

    for (IPlanModeDescription planMode : resolveHelper.getPlanType().getPlanModes()) {
      result.getPlanModes().add(serializer.configuration(planMode, projectArea, 1));
      // Each plan type mode appears twice: its configuration in plan modes with flag 1 and its
      // lean view among the items with flag 2.
      result.getItems().add(serializer.leanPlanView(planMode, resolveHelper.getProjectArea(), 2));
    }

    List<ISharedPlanMode> sharedPlanModes = resolveHelper.fetchSharedPlanModes();
    for (ISharedPlanMode sharedPlanMode : sharedPlanModes) {
      // Shared modes use flag 2, so they carry more than the plan type modes listed above.
      result.getPlanModes().add(serializer.sharedPlanMode(sharedPlanMode, projectArea, 2));
    }
  }

  /**
   * Appends the plan's configuration: the requested or default plan view, all attribute
   * definitions, the scheduler and the collection of filters. The custom iteration attribute is
   * resolved before any of these is serialized.
   */
  private void resolvePlanConfiguration(String planModeId, WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper,
      IPlanningItemStore.IPlanningProcessStore process, ResultDTO result, int flags) throws TeamRepositoryException {

    // Always resolve custom iteration attribute
    // Retrieve for the plan type if not explicitly specified
    fetchAndSetCustomIteration(resolveHelper, process);
    // Plan view is serialized first among the configuration items.
    resolveRequestedPlanView(planModeId, serializer, resolveHelper, result, flags);

    // Resolve Attributes
    result.getItems().addAll(resolveAttributes(serializer, resolveHelper, process, flags));

    // Scheduler configuration of the plan type follows the attributes.
    result.getItems()
          .add(serializer.configuration(resolveHelper.getPlanType().getScheduler(), resolveHelper.getProjectArea(), flags));

    result.getItems().add(serializer.collection(ItemType.FilterDesc, resolveHelper.getProjectArea(),
        getPlanningCommon().findConfigurationElements2(IFilterDescription.class, process, null), flags));
  }

  /**
   * Sets the helper's custom iteration attribute ID from the plan type's custom iteration
   * attribute definition. Nothing changes when the plan type names none, the helper already has an
   * ID, or the definition is not found.
   */
  private void fetchAndSetCustomIteration(AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process) throws TeamRepositoryException {
    if (resolveHelper.getPlanType().getCustomIterationAttribute() != null && resolveHelper.getCustomIterationAttributeId() == null) {
      // The plan type names a custom iteration attribute; look up the work item attribute it refers to.
      IAttributeDefinitionDescriptor customIterationAttribute = getPlanningCommon().findConfigurationElement2(
          IAttributeDefinitionDescriptor.class, resolveHelper.getPlanType().getCustomIterationAttribute(), process, null);
      // Of several "attribute" parameters, the last one wins.
      if (customIterationAttribute != null) {
        IParameter[] parameters = customIterationAttribute.getParameters();
        for (IParameter param : parameters) {
          if (param.getKey().equals("attribute")) {
            resolveHelper.setCustomIterationAttributeId(param.getValue());
          }
        }

      }
    }
  }

  /**
   * Serializes the requested plan view, or the default view when the ID is not set or not found;
   * when neither exists nothing is added.
   */
  private void resolveRequestedPlanView(String planViewId, WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, ResultDTO result,
      int flags) throws TeamRepositoryException {
    IPlanModeDescription planView = null;
    if (RestUtils.isParameterSet(planViewId)) {
      planView = resolveHelper.fetchPlanView(planViewId);
    }
    if (planView == null) {
      planView = resolveHelper.fetchDefaultPlanView();
    }
    if (planView != null) {
      result.getItems().add(serializer.configuration(planView, resolveHelper.getProjectArea(), flags));
    }
  }

  /**
   * Serializes all attribute definitions of the process configuration, in order. Unless flag 32 is
   * set, it also serializes the work item attributes they map to and registers the link types of
   * reference attributes.
   */
  private Collection<String> resolveAttributes(WebUISerializer serializer, AbstractPlanResolveHelper resolveHelper, IPlanningItemStore.IPlanningProcessStore process,
      int flags) throws TeamRepositoryException {
    Collection<String> result = new ArrayList<String>();
    // The project's work item attributes are loaded once into a map by handle, so each definition
    // can find its attribute without a separate fetch.
    ItemHashMap<IItemHandle, IAttribute> workItemAttrsMap = new ItemHashMap<IItemHandle, IAttribute>();
    if (!Flags.isSet(flags, 32)) {
      List<IAttribute> attributes = serializer.getContext().getWorkItemService().findAttributes(resolveHelper.getProjectArea(), null);
      for (IAttribute attribute : attributes) {
        workItemAttrsMap.put(attribute.getItemHandle(), attribute);
      }
    }

    Collection<ILinkType> linkTypes = new ArrayList<ILinkType>();
    for (IAttributeDefinitionDescriptor attribute : getPlanningCommon().findConfigurationElements2(IAttributeDefinitionDescriptor.class, process, null)) {
      result.add(serializer.configuration(attribute, resolveHelper.getProjectArea(), flags));

      // With flag 32 set, only the definitions themselves are serialized.
      if (!Flags.isSet(flags, 32)) {
        collectAttributeRelatedData(serializer, attribute, result, linkTypes, workItemAttrsMap, flags);
      }
    }
    // Link types are registered with the serializer as one collection; its reference is not added
    // to the returned list, so it reaches the client only through the referenced items.
    if (!linkTypes.isEmpty()) {
      serializer.collection(ItemType.LinkType, resolveHelper.getProjectArea(), linkTypes, flags);
    }

    return result;
  }

  /**
   * Adds data for one attribute definition: the link type of a reference attribute, a rewritten
   * root parameter for the process area hierarchy attribute, and the serialized work item
   * attribute the definition maps to.
   */
  private void collectAttributeRelatedData(WebUISerializer serializer, IAttributeDefinitionDescriptor attribute, Collection<String> extraItems,
      Collection<ILinkType> linkTypes, ItemHashMap<IItemHandle, IAttribute> workItemAttrsMap, int flags) throws TeamRepositoryException {
    if (PlanningAttributeType.REFERENCE.equals(attribute.getType())) {
      // Only the first "linkType" parameter is used.
      for (IParameter parameter : attribute.getParameters()) {
        if (parameter.getKey().equals("linkType")) {
          linkTypes.add(ILinkTypeRegistry.INSTANCE.getLinkType(parameter.getValue()));
          break;
        }
      }
    }
    // For the process area hierarchy attribute, every "root" parameter is set in place on the
    // definition to the plan model owner attribute ID.
    if ("com.ibm.team.apt.attribute.planmodel.processAreaHierarchy".equals(attribute.getId())) {
      for (IParameter parameter : attribute.getParameters()) {
        if (parameter.getKey().equals("root")) {
          parameter.setValue("com.ibm.team.apt.attribute.planmodel.owner");
        }
      }
    }
    // Definitions that map to no work item attribute add nothing here.
    IAttributeHandle attributeHandle = IAttributeDefinitionDescriptor.FACTORY.getWorkItemAttribute(attribute);
    if (attributeHandle != null) {
      IAttribute workItemAttribute = workItemAttrsMap.get(attributeHandle);
      // An attribute missing from the map is fetched on its own with the attribute profile.
      if (workItemAttribute == null) {
        workItemAttribute = (IAttribute) serializer.getContext().fetchItem(attributeHandle, WorkItemAttributeSerializable.PROFILE);
      }

      extraItems.add(serializer.attribute(workItemAttribute, flags));
    }
  }

  /**
   * Returns a plan's editor tabs and plan modes, without the plan view and attribute
   * configuration.
   */
  @Override
  public PlanEditorResultDTO getPlan(PlanLoadParams params) throws TeamRepositoryException {
    PerfMeter perf = PerfMeter.create(fgLogger, "getPlan");

    PlanEditorResultDTO result = RestFactory.eINSTANCE.createPlanEditorResultDTO();

    IPlanningItemStore itemStore = createSessionItemStore(perf);
    IIterationPlanRecordHandle planHandle = RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
    WebUISerializer serializer = new WebUISerializer(this, itemStore);

    AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
    IProjectArea projectArea = resolveHelper.getProjectArea();
    IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectArea, null);

    // Tabs are added first, then plan type modes with flag 1, then shared modes with flag 2.
    addTabConfigurations(planHandle, serializer, process, result);

    for (IPlanModeDescription planMode : resolveHelper.getPlanType().getPlanModes()) {
      result.getPlanModes().add(serializer.configuration(planMode, projectArea, 1));
    }

    List<ISharedPlanMode> sharedPlanModes = resolveHelper.fetchSharedPlanModes();
    for (ISharedPlanMode sharedPlanMode : sharedPlanModes) {
      result.getPlanModes().add(serializer.sharedPlanMode(sharedPlanMode, projectArea, 2));
    }

    result.getReferencedItems().addAll(serializer.buildDTOs());

    PerfMeter.appendResults(perf, result);

    return result;
  }

  /**
   * Adds one dynamic tab per wiki page of the plan and then every tab contribution found in the
   * process configuration. Each tab is serialized through a
   * PlanEditorTabConfigurationSerializable.
   */
  private void addTabConfigurations(IIterationPlanRecordHandle planHandle, final WebUISerializer serializer, IPlanningItemStore.IPlanningProcessStore process,
      PlanEditorResultDTO result) throws TeamRepositoryException {
    IWikiPage[] wikiPages = getService(IWikiService.class).findAllPagesUsingOwner(planHandle);
    for (final IWikiPage wikiPage : wikiPages) {
      // Adapts the wiki page to the tab contribution interface so it can be serialized like the
      // contributed tabs.
      IPlanEditorTabContribution dynamicTab = new IPlanEditorTabContribution() {

        public String getId() {
          // Tab ID is the interface's class name followed directly by the wiki ID, with no
          // separator.
          return IPlanEditorTabContribution.class.getName() + wikiPage.getWikiID();
        }

        public String isDeprecated() {
          return null;
        }

        public IParameter[] getParameters() {
          // The one "handle" parameter holds the serialized wiki page; it is serialized again on
          // every call.
          return new IParameter[] { IParameter.FACTORY.create("handle", serializer.item(wikiPage, 2)) };
        }

        public String getImplementationName() {
          // Fixed web UI implementation name for wiki tabs.
          return "com.ibm.team.apt.web.ui.internal.editor.wiki.WikiTab";
        }

        public String getDisplayName() {
          try {
            return serializer.getContext().getServerLabelProvider().getText(wikiPage);
          } catch (TeamRepositoryException e) {
            // When the label lookup fails, the tab ID is used as its display name.
            return getId();
          }
        }

        public String getDescription() {
          return null;
        }

        public String getPriority() {
          // Every wiki tab reports priority "1000".
          return String.valueOf(1000);
        }
      };

      PlanEditorTabConfigurationSerializable serializable = new PlanEditorTabConfigurationSerializable(dynamicTab, serializer.getContext(),
          process.getProjectArea());
      result.getDynamicTabs().add(serializable.serialize(serializer.getContext()));
    }
    // Contributed tabs come from the project's process configuration, after all wiki tabs.
    for (IPlanEditorTabContribution contributedTab : getPlanningCommon().findConfigurationElements2(IPlanEditorTabContribution.class, process, null)) {
      PlanEditorTabConfigurationSerializable serializable = new PlanEditorTabConfigurationSerializable(contributedTab, serializer.getContext(),
          process.getProjectArea());
      result.getContributedTabs().add(serializable.serialize(serializer.getContext()));
    }
  }

	/**
	 * A default process nature whose single property sets the process type to 'agile'.
	 */
	private static class DefaultProcessNature implements IProcessNature {
		/**
		 * Properties array created once per instance and handed out as is by getProperties.
		 */
		private final IProperty[] fProperties;

		{
			// Instance initializer builds the single processType property with value "agile".
			fProperties = new IProperty[] { new DefaultProperty("processType",
					"agile") };
		}

		public String getId() {
			return "com.ibm.team.apt.processNature"; //$NON-NLS-1$
		}

		public String isDeprecated() {
			// Deprecation is reported as the string "false", not as null.
			return "false"; //$NON-NLS-1$
		}

		public String getName() {
			// Name comes from the server message bundle; the display name returns the same text.
			return Messages.getServerString("PlanRestService.DefaultProcessNature.name"); //$NON-NLS-1$
		}

		public String getDescription() {
			return null;
		}

		public IProperty[] getProperties() {
			return fProperties;
		}

		public String getDisplayName() {
			return getName();
		}
	}

	/**
	 * Lists the CALM service providers for the link types a plan uses. Link types with no CALM
	 * information are skipped, and providers are found in the linking context of the given project
	 * area.
	 */
	@Override
	public ResultDTO getCALMServiceProviders(
			CALMServiceProviderParams params) throws TeamRepositoryException
	{
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getCALMServiceProviders"); //$NON-NLS-1$
		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);
		IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		
		AbstractPlanResolveHelper resolveHelper = serializer.getContext().getPlanResolver(planHandle);
		PlanReferences planReferences = resolveHelper.getPlanReferences();
		
		Collection<ILinkType> linkTypes = planReferences.getLinkTypes();
		
		// Context uses the project area from the request, not necessarily the plan's own.
		IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectAreaHandle, (IRepositoryItemService) resolveHelper.getService(IRepositoryItemService.class));
		
		for (ILinkType linkType : linkTypes) {
			CALMLinkTypeInformation calmLinkType = CALMLinkTypeInformationRegistry.getLinkTypeInformation(linkType);

			if (calmLinkType != null) {
				Collection<ServiceProvider> serviceProviders = calmLinkType.getServiceProviders(linkingContext);
				
				for (ServiceProvider serviceProvider : serviceProviders) {
					// Each provider is serialized with flag 2 and added to the items in the order
					// found.
					String calmServiceProvider = serializer.calmServiceProvider(serviceProvider, projectAreaHandle, 2);
					result.getItems().add(calmServiceProvider);
				}
			}
		}

		result.getReferencedItems().addAll(serializer.buildDTOs());
		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	
	/**
	 * Returns the project area configuration for the planning UI: process nature, the unassigned
	 * contributor's work environment and general settings, and optionally each backlog's iteration
	 * and timeline.
	 */
	@Override
	public ResultDTO getProjectConfiguration(ProjectConfigurationParams params)
			throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,
				"getProjectConfiguration"); //$NON-NLS-1$

		IWebServiceGuardService service = getService(IWebServiceGuardService.class);
		service.validateCall(IPlanRestService.class, params._t);

		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		IProjectAreaHandle projectArea = projectAreaHandle;

		IIterationPlanService planService = getService(IIterationPlanService.class);
		// Planning configuration is validated before anything is serialized.
		planService.validatePlanningConfiguration(projectArea);

		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectAreaHandle, null);

		Class<? extends IConfigurationElement> clazz = ItemUtil.getConfigurationType(ItemType.ProcessNature);
		List<? extends IConfigurationElement> elements = getPlanningCommon().findConfigurationElements2(clazz,process, null);  
		// Only the first process nature is used; when there is none, a default agile nature is
		// serialized in its place.
		if (elements.size() > 0)
			result.getItems().add(serializer.configuration(elements.get(0), projectArea, 2));
		else
			result.getItems().add(serializer.configuration(new DefaultProcessNature(),projectArea, 2));

		// create "NULL" ContributorWorkEnvironment
		IResourcePlanningService rps = getService(IResourcePlanningService.class);
		// The unassigned contributor is the fixed null contributor item ID from the default model.
		IContributorHandle unassigned = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		IWorkLocationDefinition defaultWorkLocation = rps.findWorkLocation(projectArea);
		ContributorWorkEnvironment cwe = new ContributorWorkEnvironment(unassigned);
		cwe.setWorkLocationDefinition(defaultWorkLocation);
		// The unassigned entry gets the project's default work location and its work days.
		cwe.setWorkDayDefintions(defaultWorkLocation.getWorkDays());

		result.getItems().addAll(serializer.allocations(Collections.singletonList(cwe), 2));
		
		// Defaults stay in force when the project has no work item progress mode configuration.
		EstimateOutputFormat outputFormat = EstimateOutputFormat.Mixed; // the default
		String progressMode = "TimeSpent"; // the default
		IProcessConfigurationData data = process.findProcessConfiguration("com.ibm.team.apt.configuration.workItemProgressMode", null); //$NON-NLS-1$
		if ( data != null ) {
			EstimateConfiguration config = new EstimateConfiguration(data);
			progressMode = config.getProgressMode();
			outputFormat = config.getEstimateOutputFormat();
		}
		// A read access license failure does not fail the call; its localized message goes into
		// the general configuration, and the message stays empty when the license is granted.
		ILicenseService licenseService = getService(ILicenseService.class);
		String message="";
		try 
		{
		  licenseService.assertLicense("com.ibm.team.apt.readaccess"); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e)
		{
		message=e.getLocalizedMessage();
		}

		// General configuration also carries the project's complexity attribute, looked up through
		// the serializer's item store.
		GeneralConfiguration generalConfiguration = 
				new GeneralConfiguration(progressMode,outputFormat,message,getPlanningCommon().findComplexityAttribute2(projectArea, serializer.getContext().getItemStore(), null));
		result.getItems().add(serializer.configuration(generalConfiguration, projectArea, 2));
		
		// Backlog data is added only when the request asks for it.
		if (RestUtils.isTrue(params.includeBacklogIteration)) {
			Map<String, Iterations.BacklogPair> backlogInfo = Iterations.getBacklogInformation(projectAreaHandle, getPlanningCommon(), itemStore, new NullProgressMonitor());
			// Entries without a backlog pair, or with an error message, are skipped.
			for (Map.Entry<String, Iterations.BacklogPair> backlogEntry : backlogInfo.entrySet()) {
				// Skip entries whose backlog could not be determined.
				if (backlogEntry.getValue() == null || backlogEntry.getValue().errorMessage != null)
					continue;

				// Each backlog adds its iteration and its timeline as two items.
				result.getItems().add(serializer.item(backlogEntry.getValue().iteration, 2));
				result.getItems().add(serializer.item(backlogEntry.getValue().timeLine, 2));
			}
		}
		
		result.getReferencedItems().addAll(serializer.buildDTOs());
		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}

	/**
	 * Returns the process data bundle of a project area as items; no referenced items are built.
	 */
	@Override
	public ResultDTO getProjectExtraData(ProjectConfigurationParams params)
			throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,
				"getProjectExtraData"); //$NON-NLS-1$

		IWebServiceGuardService service = getService(IWebServiceGuardService.class);
		service.validateCall(IPlanRestService.class, params._t);
		IPlanningItemStore itemStore = createSessionItemStore(perf);

		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaId);

		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		IPlanningItemStore.IPlanningProcessStore process = itemStore.getProcessStore(projectAreaHandle, null);

		ResultDTO result = ProxyFactory.createResultDTO(params.flags);
		Collection<String> references = piggyBackProjectAreaData(process.getProjectArea(), serializer, process);
		result.getItems().addAll(references);

		result = ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, result);
		return result;
	}


	/**
	 * Serializes a large bundle of project area data with flag 1 unless noted. It covers the
	 * project area, its hierarchies, active team areas and development lines with their
	 * iterations, categories, the unassigned category and contributor, link types, seven kinds of
	 * configuration elements, mapped work item attributes and their literals, work item types and
	 * every workflow with its parts.
	 */
	private Collection<String> piggyBackProjectAreaData(
			IProjectArea projectArea, WebUISerializer serializer,
			IPlanningItemStore.IPlanningProcessStore process) throws TeamRepositoryException {

		Collection<String> result = new ArrayList<String>();
		result.add(serializer.item(projectArea, 1));
		result.add(serializer.hierarchy(ItemType.ProcessArea, projectArea, 1));
		result.add(serializer.hierarchy(ItemType.Category, projectArea, 1));

		// Archived team areas are fetched but left out.
		List<ITeamAreaHandle> teamAreas = projectArea.getTeamAreaHierarchy().getTeamAreas();
		for (ITeamAreaHandle teamAreaHandle : teamAreas) {
			ITeamArea teamArea = (ITeamArea) serializer.getContext().fetchItem(teamAreaHandle, TeamAreaSerializable.PROFILE);
			if (!teamArea.isArchived())
				result.add(serializer.item(teamArea, 1));
		}
		IDevelopmentLineHandle [] developmentLines = projectArea.getDevelopmentLines();
		for (IDevelopmentLineHandle developmentLineHandle : developmentLines) {
			IDevelopmentLine devLine = (IDevelopmentLine) serializer.getContext().fetchItem(developmentLineHandle, DevelopmentLineSerializable.PROFILE);
			// Archived development lines are left out; an active line adds itself, its iteration
			// hierarchy with flag 2, and all of its iterations with flag 2.
			if (!devLine.isArchived()) {
				result.add(serializer.item(devLine, 1));
				result.add(serializer.hierarchy(ItemType.Iteration, devLine, 2));
				IterationHierarchy iterationHierarchy = IterationHierarchy.create(developmentLineHandle, getAuditableServer(), null);
				result.addAll(serializer.items(iterationHierarchy.getAllIterations().toCollection(), 2));
			}
		}
		result.addAll(serializer.items(getWorkItemServer().findCategories(projectArea, ICategory.DEFAULT_PROFILE, null),
	    		1));
		result.add(serializer.item(getWorkItemServer().findUnassignedCategory(projectArea, ICategory.DEFAULT_PROFILE, null),
	    		1));

		// The unassigned contributor.
		result.add(serializer.item(serializer.getContext().fetchItem(IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null), ContributorSerializable.PROFILE),
				1));

		// Extra information about the configurations
		result.add(serializer.collection(ItemType.LinkType, projectArea, LinkTypeRegistry.INSTANCE.allEntries(), 1));

		// Each configuration kind adds one collection entry and then each element.
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanTypeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanningAttributeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.PlanModeDesc);

		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.ViewModeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.GroupModeDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.FilterDesc);
		piggyBackAllConfigurationElements(projectArea, serializer, process, result, ItemType.SortModeDesc);

		List<IAttributeDefinitionDescriptor> attributeDefinitions = getPlanningCommon().findConfigurationElements2(IAttributeDefinitionDescriptor.class, process, null);
		for (IAttributeDefinitionDescriptor attributeDefinition : attributeDefinitions) {
			// The work item attribute is found from the "itemId" parameter or, failing that, from
			// "synAttributeItemId"; definitions with neither are skipped.
			IParameter parameter = IParameter.FACTORY.findFirst("itemId", attributeDefinition.getParameters()); //$NON-NLS-1$
			if (parameter == null)
				parameter = IParameter.FACTORY.findFirst("synAttributeItemId", attributeDefinition.getParameters()); //$NON-NLS-1$
			if (parameter == null)
				continue;
			// The parameter value is parsed as a UUID to build the attribute handle.
			UUID itemId = UUID.valueOf(parameter.getValue());
			IItemHandle handle = IAttribute.ITEM_TYPE.createItemHandle(itemId, null);
			IAttribute attribute = (IAttribute) serializer.getContext().fetchItem(handle, WorkItemAttributeSerializable.PROFILE);
			result.add(serializer.attribute(attribute, 1));
			// Enumeration attributes also add every literal of their resolved enumeration.
			if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
				IEnumeration<? extends ILiteral> enumeration = getWorkItemServer().resolveEnumeration(attribute, null);
				List<? extends ILiteral> literals = enumeration.getEnumerationLiterals();
				for (ILiteral iLiteral : literals) {
					result.add(serializer.literal(attribute, iLiteral, enumeration, 1));
				}
			}
		}

		result.add(serializer.collection(ItemType.WorkItemType, projectArea, getWorkItemServer().findWorkItemTypes(projectArea, null), 1));

		// Workflows come from the cached combined workflow infos of the project.
		ICombinedWorkflowInfos combinedWorkflowInfo = getWorkItemServer().findCachedCombinedWorkflowInfos(projectArea);
		IWorkflowInfo[] workflowInfos = combinedWorkflowInfo.getWorkflowInfos();
		for (IWorkflowInfo workflowInfo: workflowInfos) {
			// For each workflow, actions, resolutions and states are serialized before the
			// workflow itself.
			Identifier[] allActionIds = workflowInfo.getAllActionIds();
			for (Identifier<IWorkflowAction> actionIdentifier: allActionIds) {
				result.add(serializer.workflowAction(actionIdentifier, workflowInfo, projectArea, 1));
			}
			Identifier[] allResolutionIds = workflowInfo.getAllResolutionIds();
			for (Identifier<IResolution> resolutionId: allResolutionIds) {
				result.add(serializer.workflowResolution(resolutionId, workflowInfo, projectArea, 1));
			}
			Identifier[] allStateIds = workflowInfo.getAllStateIds();
			for (Identifier<IState> stateId: allStateIds) {
				result.add(serializer.state(stateId, workflowInfo, projectArea, 1));
			}
			result.add(serializer.workflowInfo(workflowInfo, projectArea, 1));
		}
		return result;
	}


	/**
	 * Adds a collection entry for all configuration elements of one item type, then each element
	 * serialized with flag 1.
	 */
	private void piggyBackAllConfigurationElements(IProjectArea projectArea,
			WebUISerializer serializer, IPlanningItemStore.IPlanningProcessStore process,
			Collection<String> result, ItemType summary)
			throws TeamRepositoryException {
		List<? extends IConfigurationElement> elements = getPlanningCommon().findConfigurationElements2(ItemUtil.getConfigurationType(summary), process, null);
		result.add(serializer.collection(summary, projectArea, elements, 1));

		for (IConfigurationElement element : elements) {
			result.add(serializer.configuration(element, projectArea, 1));
		}
	}
	
	/**
	 * Returns a plan's resource details, allocations and absences. Contributors are added too
	 * unless flag 0 is set.
	 */
	public ResultDTO getResourceAllocations(ResourceAllocationParameter params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getResourceAllocations");
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, params._t);
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		
		IIterationPlanRecordHandle planHandle= (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);
		AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver(planHandle);
		// One allocation resolver serves all the fetches, bound to the plan's resolve helper.
		AllocationResolver allocationResolver= new AllocationResolver(resolveHelper);
		
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		result.getItems().addAll(serializer.allocations(allocationResolver.fetchResourceDetails(), 2));
		result.getItems().addAll(serializer.allocations(allocationResolver.fetchAllocations(), 2));
		result.getItems().addAll(serializer.items(allocationResolver.fetchAbsences(), 2));
		if (!Flags.isSet(params.flags, 0)) {
			result.getItems().addAll(serializer.items(allocationResolver.getContributors(), 2));
		}
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * Saves resource allocation changes for a plan after validating the token and checking that a
	 * plan ID was sent; the work runs in saveAllocations.
	 */
	public ResultDTO postResourceAllocations(final PostResourceAllocationParams args)
    		throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(args.flags, fgLogger, "postResourceAllocations");
    	
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, args._t);
    	
		final IPlanningItemStore itemStore = createSessionItemStore(perf);
		RestUtils.checkParameter(args.planId);
		ResultDTO result = saveAllocations(args, itemStore);
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * Returns every workflow of the given project area, serialized with flag 2.
	 */
	public ResultDTO postGetWorkflows(WorkflowsParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetWorkflows");
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);

		IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);
		ICombinedWorkflowInfos combined= getService(IWorkItemServer.class).findCombinedWorkflowInfos(projectAreaHandle, null);
		
		for (IWorkflowInfo workflowInfo : combined.getWorkflowInfos()) {
			result.getItems().add(serializer.workflowInfo(workflowInfo, projectAreaHandle, 2));
		}
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * Returns the timelines of the given project area as one serialized entry.
	 */
	public ResultDTO postGetTimelines(TimelinesParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetTimelines");
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);

		IProjectAreaHandle projectAreaHandle= RestUtils.getProjectArea(params.projectAreaId);
		result.getItems().add(serializer.timelines(projectAreaHandle, 2));
		result.getReferencedItems().addAll(serializer.buildDTOs());

		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * Returns the path of a team area. A missing team area ID, or an ID that loads an item which
	 * is not a team area, fails with IllegalArgumentException.
	 */
	public ResultDTO getTeamAreaPath(TeamAreaPathParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getTeamAreaPath");
    	IWebServiceGuardService guard = getService(IWebServiceGuardService.class);
    	
    	guard.validateCall(IPlanRestService.class, params._t);
    	
    	if (params.teamAreaId == null) {
    		throw new IllegalArgumentException();
    	}
    	
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		ITeamAreaHandle teamAreaHandle= (ITeamAreaHandle)RestUtils.createItemHandle(ITeamArea.ITEM_TYPE, params.teamAreaId);
		try {
			ITeamArea teamArea = (ITeamArea) serializer.getContext().fetchItem(teamAreaHandle, TeamAreaPathSerializable.PROFILE);
			result.getItems().add(serializer.teamAreaPath(teamArea, 2));	
		} catch (ClassCastException e) {
			// The ClassCastException from a non-team-area item is reported as
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * For each work item whose current state group lies in the requested mask, reports the
	 * earliest state transition into a state of a group in that mask. The target group must be 1,
	 * 2 or 4, and anything else fails with IllegalArgumentException.
	 */
	public ResultDTO postGetStateTransition(StateTransitionParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetStateTransition");
		if (params.targetStateGroup != 1 && params.targetStateGroup != 4 && params.targetStateGroup != 2) {
			throw new IllegalArgumentException();
		}
		
		// Mask 4 is widened to 6 by adding group 2; masks 1 and 2 stay as they are.
		if (params.targetStateGroup == 4) {
			// when the end group is requested, the work group is accepted as well
			params.targetStateGroup |= 2;
		}
    	
		IPlanningItemStore itemStore = createSessionItemStore(perf); 
		WebUISerializer serializer = new WebUISerializer(this, itemStore);

		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		List<IItem> workItems= serializer.getContext().fetchItems(RestUtils.createItemHandles(params.handles), WorkItemSerializable.PROFILE);
		
		for (IItem item : workItems) {
			IWorkItem wi= (IWorkItem)item;
			// Null entries from the fetch are skipped.
			if (wi != null) {
				IWorkflowInfo workflowInfo= getService(IWorkItemServer.class).findWorkflowInfo(wi, null);
				// Group of the item's current state, read from its workflow.
				int stateGroup= workflowInfo.getStateGroup(wi.getState2());
				// Item qualifies when its group bits are all inside the mask. Example: mask 6 and
				// group 2 pass, since 6 & 2 equals 2.
				if ((params.targetStateGroup & stateGroup) == stateGroup) {
					// Transitions are copied into a new list so they can be removed and sorted.
					List<IStateTransition> allStateTransitions= new ArrayList<IStateTransition>(wi.getStateTransitions().getAll());
					
					for (Iterator<IStateTransition> iter = allStateTransitions.iterator(); iter.hasNext();) {
						IStateTransition stateTransition = iter.next();
						Identifier<IState> targetStateId= stateTransition.getTargetStateId();
						int targetStateGroup= workflowInfo.getStateGroup(targetStateId);
						// Transitions whose target group falls outside the mask are removed; with
						// mask 6, a target in group 1 fails because 6 & 1 is 0.
						if ((params.targetStateGroup & targetStateGroup) != targetStateGroup) {
							iter.remove();
						}
					}
					Collections.sort(allStateTransitions, new Comparator<IStateTransition>() {
							public int compare(IStateTransition o1, IStateTransition o2) {
								// Ascending by transition time, so the first remaining element is
								// the earliest matching transition.
								return Long.compare(o1.getTransitionDate().getTime(), o2.getTransitionDate().getTime());
							}
						});
					// An item with no matching transition adds nothing.
					if (!allStateTransitions.isEmpty()) {
						result.getItems().add(serializer.stateTransition(allStateTransitions.get(0), wi.getId(), 2));
					}
				}		
			}
		}
		
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}

	/**
	 * For each work item, finds the planned-for iteration with the earliest end date among the
	 * work items it tracks. The result has one entry per fetched work item, with a null iteration
	 * when nothing qualifies.
	 */
	public ResultDTO postGetContributesToRelease(ContributesToReleaseParams params) throws TeamRepositoryException {
    	PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "postGetContributesToRelease");
		WebUISerializer serializer = new WebUISerializer(this, createSessionItemStore(perf));
		WebUISerializationContext serializerContext= serializer.getContext();
		ResultDTO result= ProxyFactory.createResultDTO(params.flags);
		
		List<IItem> workItems= serializerContext.fetchItems(RestUtils.createItemHandles(params.handles), WorkItemSerializable.PROFILE);
	
		ILinkServiceLibrary service = (ILinkServiceLibrary) getService(ILinkService.class).getServiceLibrary(
				ILinkServiceLibrary.class);
		IReferenceFactory factory = IReferenceFactory.INSTANCE;
		
		// create working references in buffers
		List<IReference> references= new ArrayList<IReference>(workItems.size());
		// References to the fetched work items serve as link sources.
		for (IItem workItem : workItems) {
			IItemReference reference = factory.createReferenceToItem(workItem);
			references.add(reference);
		}

		// follow the tracks links and keep the earliest ending planned-for iteration per source work item
		String[] linkTypeIds= new String[] { "com.ibm.team.workitem.linktype.trackedworkitem" };
		// Best iteration so far, keyed by the source work item's UUID.
		Map<String, IIteration> earliestPlannedForByItemId= new HashMap<String, IIteration>();
		// Runs at least once, so an empty reference list still makes one query with an empty
		// array.
		do {
			// Chunks hold at most 2048 references. Clearing the sublist view after the query
			// removes those references from the backing list, which moves the loop on. Example:
			// 5000 references take three queries of 2048, 2048 and 904.
			int len= Math.min(references.size(), 2*1024); // at most 2k references per query
			List<IReference> chunk= references.subList(0, len);
			
			// All tracks links leaving the references in this chunk.
			ILinkQueryPage page= service.findLinksBySource(linkTypeIds, chunk.toArray(new IReference[chunk.size()]));
			
			// we don't need the reference anymore, so clear it
			chunk.clear();

			// inspect the links found for this chunk
			for (Iterator<ILink> iter = page.getAllLinksFromHereOn().iterator(); iter.hasNext();) {
				// A target that does not resolve to a work item handle is skipped, as is a target
				// with no planned-for iteration.
				ILink link = iter.next();
				IWorkItemHandle targetWorkItemHandle= ReferenceUtils.resolveReferenceToWorkItemHandle(link.getTargetRef(), serializerContext);
				
				// a reference may not resolve to a handle, so it can't be loaded and is skipped
				if (targetWorkItemHandle != null) {
					IWorkItem targetWorkItem= (IWorkItem)serializerContext.fetchItem(targetWorkItemHandle);
					IIterationHandle plannedForHandle = targetWorkItem.getTarget();
					if (plannedForHandle != null) {
						IWorkItemHandle sourceWorkItemHandle = ReferenceUtils.resolveReferenceToWorkItemHandle(link.getSourceRef(), serializerContext);
						
						// a reference may not resolve to a handle, so it can't be loaded and is skipped
						if (sourceWorkItemHandle != null) {
							IIteration targetPlannedFor= (IIteration)serializerContext.fetchItem(plannedForHandle);
							String sourceWorkItemUuid= sourceWorkItemHandle.getItemId().getUuidValue();
							IIteration earliestPlannedFor= earliestPlannedForByItemId.get(sourceWorkItemUuid);
							// Keeps the candidate only when shouldUseTargetPlannedFor prefers it
							// over the current best.
							if (shouldUseTargetPlannedFor(earliestPlannedFor, targetPlannedFor)) {
								// no previous entry or this one ends earlier, so use it
								earliestPlannedForByItemId.put(sourceWorkItemUuid, targetPlannedFor);
							}
						}
					}
				}
			}
		} while (!references.isEmpty());
		
		// iterate over all workitems to find if there is something on the map for them
		for (IItem item : workItems) {
			IWorkItem workItem= (IWorkItem)item;
			if (workItem != null) {
				// Items without any tracked planned-for iteration get null.
				IIteration earliestPlannedFor= earliestPlannedForByItemId.get(workItem.getItemId().getUuidValue());
				result.getItems().add(serializer.contributesToRelease(earliestPlannedFor, workItem.getId(), 2));
			}
		}
		
		result.getReferencedItems().addAll(serializer.buildDTOs());
		ResultDTO finish= ProxyFactory.finish(result);
		PerfMeter.appendResults(perf, finish);
		return finish;
	}
	
	/**
	 * Decides whether the target iteration replaces the current earliest one. No current value:
	 * yes. Current has no end date: yes only if the target has one. Target has no end date: no.
	 * Otherwise yes only when the current ends strictly after the target. Example: current ending
	 * on day 20 and target on day 10 gives true.
	 */
	private boolean shouldUseTargetPlannedFor(IIteration earliestPlannedFor, IIteration targetPlannedFor) {
		if (earliestPlannedFor == null) {
			return true;
		}
		Date earliestPlannedForEndDate = earliestPlannedFor.getEndDate();
		Date targetPlannedForEndDate = targetPlannedFor.getEndDate();
		if (earliestPlannedForEndDate == null ){
			if (targetPlannedForEndDate == null) {
				return false;
			}
			else {
				return true;
			}
		}
		else {
			if (targetPlannedForEndDate == null) {
				return false;
			}
			else {
				return earliestPlannedForEndDate.after(targetPlannedForEndDate);
			}
		}
	}
	

	
	/**
	 * Runs every allocation change in one transaction. Listed allocations are deleted, new
	 * allocations are grouped by contributor, deleted contributors are removed, and each remaining
	 * contributor's allocations are saved, adding the contributor to the plan owner when needed.
	 * Saved allocations are returned.
	 */
	private ResultDTO saveAllocations(final PostResourceAllocationParams args, final IPlanningItemStore itemStore) throws TeamRepositoryException {
		final PlanRestService service = this;
		return runInTransaction(false, new ITransactionRunnable<ResultDTO>() {
			public ResultDTO run() throws TeamRepositoryException {
				List<IWorkResourceDetails> savedAllocationsList = new ArrayList<IWorkResourceDetails>();
				ResultDTO result= ProxyFactory.createResultDTO(args.flags);
				
				WebUISerializer serializer = new WebUISerializer(service, itemStore);
				AbstractPlanResolveHelper resolveHelper= serializer.getContext().getPlanResolver((IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, args.planId));
				// Plan owner is the plan's process area; it is replaced below by saved copies
				// whenever membership changes.
				IProcessArea planOwner= resolveHelper.getProcessArea();
				AllocationResolver allocationResolver= new AllocationResolver(resolveHelper);
				
				IResourcePlanningService resourcePlanningService= (IResourcePlanningService)getService(IResourcePlanningService.class);
				Map<String, DTO_ContributorInfo> contribInfoMap= new HashMap<String, DTO_ContributorInfo>();
	
				// remove allocations
				deleteAllocations(args.deletedAssignmentsIds, resourcePlanningService, itemStore);

				// Parsed new allocations grouped by contributor ID.
				Map<String, List<AllocationDTOParser>> parsedAllocationsMap = groupAllocationByContributor(args.assignments);

				// Removing contributors also drops their pending allocations from the map and
				// returns the updated owner.
				planOwner = removeContributors(args.deletedContributorsIds, planOwner, parsedAllocationsMap, allocationResolver,itemStore);

				// Process remaining assignments
				// As we are adding contributors to the pa in the allocation process,
				// so process one contributor at a time
				for (String contributorId : parsedAllocationsMap.keySet()) {
					// the contributor is only added as a member when one of
					// the allocations is owned by the plan's process area
					boolean memberCheck = false; 
					// A contributor is added as member only if one of their allocations names the
					// plan owner's UUID as owner.
					List<AllocationDTOParser> allocations = parsedAllocationsMap.get(contributorId);
					for (AllocationDTOParser allocation : allocations) {
						if (allocation.getOwner().equals(planOwner.getItemId().getUuidValue().toString())) {
							memberCheck = true;
						}
					}
					IContributorHandle currentContributor = getContributorHandle(contributorId);
					// Only non-members are added; each addition saves the process area, and the
					// contributor is serialized into the result.
					if (!planOwner.hasMember(currentContributor) && memberCheck) {
						planOwner = modifyProcessArea(planOwner, currentContributor, true, itemStore);
						result.getItems().add(serializer.item(currentContributor, 2));
					}
					// Contributor info is fetched once per contributor ID and reused through the
					// map.
					DTO_ContributorInfo contributorInfo= getContributorInfo2(contributorId, contribInfoMap); 
					AllocationSaveHandler ash= new AllocationSaveHandler(resourcePlanningService);
					OperationReportDTO resultDTO = ash.saveWorkAssignments(parsedAllocationsMap.get(contributorId), contributorInfo);
					if(null != resultDTO) {
						// Severity 4 in the save report aborts the transaction with the report's
						// first message.
						if(4 == resultDTO.getSeverity()) {
							TeamRepositoryException tre = new TeamRepositoryException(resultDTO.getMessages().get(0));
							// An empty stack trace is set, so only the message from the report is
							// carried.
							StackTraceElement[] trace = new StackTraceElement[0];
							tre.setStackTrace(trace);
							throw tre;
						}
					}
					// Allocations saved for this contributor are collected for the result.
					IWorkResourceDetails savedAllocations[] = ash.getSavedAllocations();
					if(null != savedAllocations && 0 < savedAllocations.length) {
						for(int i=0; i<savedAllocations.length; i+=1) {
							savedAllocationsList.add(savedAllocations[i]);
						}
					}
				}
				// All saved allocations are serialized together after every contributor has been
				// processed.
				result.getItems().addAll(serializer.allocations(savedAllocationsList, 2));
				result.getReferencedItems().addAll(serializer.buildDTOs());
				return result;
			}
		});
	}

	/**
	 * Deletes the allocations with the given IDs; null or empty input does nothing.
	 */
	private void deleteAllocations(String[] deletedAssignmentsIds, IResourcePlanningService resourcePlanningService, IPlanningItemStore itemStore) throws TeamRepositoryException {
		if (deletedAssignmentsIds==null || deletedAssignmentsIds.length==0) {
			return;
		}
		
		IWorkResourceDetailsHandle[] removedAllocations= getRemovedAllocationHandles(deletedAssignmentsIds, itemStore);
		resourcePlanningService.deleteWorkDetails(removedAllocations);
	}
	
	/**
	 * Turns allocation ID strings into handles, fetches the items through the store and returns
	 * them as handles in fetch order.
	 */
	private IWorkResourceDetailsHandle[] getRemovedAllocationHandles(String[] deletedAssignmentsIds, IPlanningItemStore itemStore) throws TeamRepositoryException {
		List<IWorkResourceDetailsHandle> removedAllocationHandles = new ArrayList<IWorkResourceDetailsHandle>(deletedAssignmentsIds.length);
		for (int i= 0; i< deletedAssignmentsIds.length; i++ ) {
			// Each ID is parsed as a UUID and becomes an auditable handle without a state ID.
			UUID deletedAssignmentsId = UUID.valueOf(deletedAssignmentsIds[i]);
			IWorkResourceDetailsHandle allocationHandle = (IWorkResourceDetailsHandle) getAuditableServer().createAuditableHandle(IWorkResourceDetails.ITEM_TYPE, deletedAssignmentsId, null);
			removedAllocationHandles.add(allocationHandle);
		}
		List<? extends IItem> deletedAllocations =  itemStore.fetchCompleteItems(removedAllocationHandles, null);
		IWorkResourceDetailsHandle[] result = new IWorkResourceDetailsHandle[deletedAllocations.size()];
		for(int i=0; i < deletedAllocations.size(); i++){
			IWorkResourceDetailsHandle deletedAllocation = (IWorkResourceDetailsHandle)deletedAllocations.get(i);
			if (deletedAllocation instanceof IWorkResourceDetailsHandle) {
				result[i] = (IWorkResourceDetailsHandle) deletedAllocation;
			}
		}
		return result;
	}

	/**
	 * Adds the contributor to, or removes them from, the process area and saves it through the
	 * process server. The process area is refetched first, so the change applies to its current
	 * state, and the saved copy from the response is returned when present.
	 */
	private IProcessArea modifyProcessArea(IProcessArea planOwner, IContributorHandle contributorHandle, boolean addAsMember, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		IContributor contributor = (IContributor) itemStore.fetchCompleteItem(contributorHandle, null);
		planOwner = (IProcessArea) itemStore.fetchCompleteItem(planOwner.getItemHandle(), null);
		IProcessArea processItem = (IProcessArea) planOwner.getWorkingCopy();
		if (addAsMember) {
			processItem.addMember(contributor);
		} else {
			processItem.removeMember(contributor);
		}
		final IItemsResponse response = getProcessServer().saveProcessItem(processItem);

		// The store entry is dropped so later fetches load the saved state.
		itemStore.invalidate(planOwner);
		IProcessArea savedOwner = planOwner;

		for (int i = 0; i < response.getClientItems().length; i++) {
			IItem savedItem = response.getClientItems()[i];
			// The response's client item with the same item ID is the saved owner; without it the
			// copy fetched before the change is returned.
			if (savedItem instanceof IProcessArea && savedItem.sameItemId(planOwner.getItemHandle())) {
				savedOwner = (IProcessArea) savedItem;
			}
		}
		return savedOwner;
	}

	/**
	 * Removes each listed contributor from the plan: drops their pending allocations, deletes
	 * their saved allocations owned by the plan owner and removes their membership. Null or empty
	 * input returns the owner unchanged.
	 */
	private IProcessArea removeContributors(String[] deletedContributorsIds, IProcessArea planOwner, Map<String, List<AllocationDTOParser>> parsedAllocationsMap, final AllocationResolver allocationResolver, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		if (deletedContributorsIds == null || deletedContributorsIds.length == 0) {
			return planOwner;
		} 
					
		final IResourcePlanningService resourcePlanningService = (IResourcePlanningService) getService(IResourcePlanningService.class);
		for (int i= 0; i< deletedContributorsIds.length; i++ ) {
			// Pending allocations of a removed contributor are dropped so they are not saved later
			// in the same transaction.
			if(parsedAllocationsMap.containsKey(deletedContributorsIds[i])){
				parsedAllocationsMap.remove(deletedContributorsIds[i]);
			}
			List<String> assignmentsToDelete = new ArrayList<String>();
			
			// Allocations are fetched again for each removed contributor.
			Collection<IWorkResourceDetails> workDetails = allocationResolver.fetchAllocations();
			for (IWorkResourceDetails detail : workDetails) {
				// An allocation is deleted only if it belongs to this contributor, is owned by the
				// plan owner and has been saved, meaning its state ID is not null.
				if(detail.getContributor().getItemId().getUuidValue().equals(deletedContributorsIds[i]) && detail.getOwner().getItemId().equals(planOwner.getItemId()) && detail.getStateId() != null){	
					assignmentsToDelete.add(detail.getItemId().getUuidValue());
				}
			}
			String[] deleteAssignments = new String[assignmentsToDelete.size()];
			deleteAssignments = assignmentsToDelete.toArray(deleteAssignments);
			if (deleteAssignments.length > 0 ) {
				deleteAllocations(deleteAssignments,  resourcePlanningService, itemStore);
			}
			// The owner is replaced by the saved copy so the next removal and the later membership
			// checks see the change.
			planOwner = removeFromPlan(planOwner, deletedContributorsIds[i], itemStore);
		}	
		return planOwner;
	}

	private IProcessArea removeFromPlan(IProcessArea planOwner, String contributorId, IPlanningItemStore itemStore) throws ProcessDataValidationException, TeamRepositoryException {
		IContributorHandle contributorHandle = getContributorHandle(contributorId);
		return modifyProcessArea(planOwner, contributorHandle, false, itemStore);
	}

	/**
	 * Parses each assignment string and groups the parsers by contributor ID, keeping input order
	 * within each group. Example: assignments for c1, c1 and c2 give c1 with two parsers and c2
	 * with one.
	 */
	private Map<String, List<AllocationDTOParser>> groupAllocationByContributor(String[] assignments) {
		Map<String, List<AllocationDTOParser>> parsedAllocationsMap = new HashMap<String, List<AllocationDTOParser>>();

		if (assignments == null || assignments.length == 0) {
			return parsedAllocationsMap;
		}
		
		for (int i = 0; i < assignments.length; i++) {
			final AllocationDTOParser allocationParser = new AllocationDTOParser(assignments[i]);
			allocationParser.parse();
			List<AllocationDTOParser> allocationForContrib = parsedAllocationsMap.get(allocationParser.getContributorId());
			if (allocationForContrib == null) {
				allocationForContrib = new ArrayList<AllocationDTOParser>();
				final String key = allocationParser.getContributorId();
				// A parser without a contributor ID is not put in the map, so its allocation is
				// dropped.
				if (key != null) {
					parsedAllocationsMap.put(key, allocationForContrib);
				}
			}
			allocationForContrib.add(allocationParser);
		}
		return parsedAllocationsMap;
	}

	/**
	 * Builds a contributor handle from the ID string, parsed as a UUID, with no state ID.
	 */
	private IContributorHandle getContributorHandle(String contributorId) {
		IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
		return (IContributorHandle) auditableServer.createAuditableHandle(IContributor.ITEM_TYPE, UUID.valueOf(contributorId), null);
	}
	
	/**
	 * Fetches info for one contributor and returns the first entry of the answer.
	 */
	private DTO_ContributorInfo getContributorInfo(IContributorHandle contributor) throws TeamRepositoryException {
		DTO_ContributorInfo[] contributorInfos = ((IResourcePlanningService) getService(IResourcePlanningService.class)).fetchContributorInfo(new IContributorHandle[] {contributor}, null,
				null, true);
		return contributorInfos[0];
	}
	
	/**
	 * Memoizes contributor info in the given map, so each contributor is fetched at most once per
	 * map.
	 */
	private DTO_ContributorInfo getContributorInfo2(String contributorId, Map<String, DTO_ContributorInfo> contribInfoMap) throws TeamRepositoryException {
		DTO_ContributorInfo contributorInfo = contribInfoMap.get(contributorId);
		if (contributorInfo == null) {
			contributorInfo = getContributorInfo(getContributorHandle(contributorId));
			contribInfoMap.put(contributorId, contributorInfo);
		}
		
		return contributorInfo;	
	
	}

	/**
	 * An attribute on a process nature
	 * 
	 * @see DefaultProcessNature
	 */
	private static class DefaultProperty implements IProperty {

		/**
		 * Key and value are fixed at construction; both setters throw
		 * UnsupportedOperationException.
		 */
		private final String fKey;
		private final String fValue;

		public DefaultProperty(final String key, final String value) {
			fKey = key;
			fValue = value;
		}

		public String getKey() {
			return fKey;
		}

		public String setKey(final String key) {
			throw new UnsupportedOperationException();
		}

		public String getValue() {
			return fValue;
		}

		public String setValue(final String value) {
			throw new UnsupportedOperationException();
		}

	}
}
