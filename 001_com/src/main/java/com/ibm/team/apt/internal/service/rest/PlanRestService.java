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

public class PlanRestService extends AbstractPlanService implements IPlanRestService {
	
	/**
	 * Rewrites attachment links found in wiki markup while it is transformed for the web UI. Null
	 * references and references without a location are ignored.
	 */
	private class WebUILinkTransformer implements IReferenceTransformer {
        public void transform(IItemReferenceDetector.Reference reference) {
            if (reference == null)
                return;
            
            Location location = reference.getLocation();
            if (location == null)
                return;
            
            try {
                // Only references to wiki page attachments are rewritten; links to any other
                // service keep the URI set by the detector.
                if (IWikiPageAttachmentService.class.getName().equals(location.getServiceName())) {
                    URI uri = location.toAbsoluteUri();
                    // Keeps only the path and query of the absolute attachment URI, so the
                    // rendered link is relative to the server the page is viewed from. If the URI
                    // has no query, the string "null" is appended after the "?".
                    reference.setUri(new URI(uri.getPath() + "?" + uri.getQuery()));
                }
            }
            catch (URISyntaxException e) {
                APTServicePlugin.getDefault().log(
                        NLS.bind(Messages.getServerString("PlanRestService.FailedToTranslateItemLink"), e)); //$NON-NLS-1$
            }
        } 
    }
	
	private final static Log fgLogger = LogFactory.getLog(PlanRestService.class);
	
	private static final String PRODUCT = "Rational Team Concert"; //$NON-NLS-1$
	private static final String COMPONENT = "Planning"; //$NON-NLS-1$
	private static final String SCENARIO_ID = "RTC_Load_Plan"; //$NON-NLS-1$
	
	private static final String CONFIG_PROPERTY_PLAN_SEARCH_ASCENDING_SORT = "ascending.sort"; //$NON-NLS-1$
	
	@Deprecated
	public ResultDTO getPlanModel(PlannedWorkItemsParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "getPlanModel"); //$NON-NLS-1$
			
		IPlanningItemStore itemStore = createSessionItemStore(perf);
		
		RestUtils.checkParameter(params.planId);
		
		// The plan id is checked before the handle is built, and the helper resolves planned items
		// through the same session store.
		AbstractPlanService.PlanResolveHelper helper = new AbstractPlanService.PlanResolveHelper(this, (IIterationPlanRecordHandle)RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId), itemStore);
		ResultDTO result = ItemsFactory.eINSTANCE.createResultDTO(); 
		
		for (WorkItemInfo info : helper.fetchPlannedItems()) {
			WorkItemDTO dto = RestFactory.eINSTANCE.createWorkItemDTO();
			// Each planned item is loaded in full and cast to IWorkItem; its label takes the form
			// "id: plain-text summary".
			IWorkItem wi = (IWorkItem) itemStore.fetchCompleteItem(info.getHandle(), null);
			dto.setItemId(wi.getItemId().getUuidValue());
			dto.setLabel(NLS.bind("{0}: {1}", wi.getId(), wi.getHTMLSummary().getPlainText())); //$NON-NLS-1$
			
			result.getReferencedItems().add(dto);
		}
		PerfMeter.appendResults(perf, result);
		
		return result;
	}

	@Deprecated
	public ResultDTO postGetItems(ItemsParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger,"postGetItems"); //$NON-NLS-1$
			
		ResultDTO result = ItemsFactory.eINSTANCE.createResultDTO(); 

		IPlanningItemStore itemStore = createSessionItemStore(perf);
		for (String value : params.handles) {
			// Each handle string is decoded, but only its item id is used, and it is always looked
			// up as a development line.
			IUIItemHandle<IUIItem> handle = UIItemHandle.<IUIItem>fromHandle(value);
			
			IItemHandle itemHandle = IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(handle.getItemId()), null);
			IDevelopmentLine line = (IDevelopmentLine)itemStore.fetchCompleteItem(itemHandle, null);
			
			DevelopmentLineDTO lineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
			lineDTO.setItemId(line.getItemId().getUuidValue());
			lineDTO.setLabel(getService(IFoundationServerService.class).getServerLabelProvider().getText(line));
			lineDTO.setArchived(line.isArchived());
			
			result.getReferencedItems().add(lineDTO);
		}
		PerfMeter.appendResults(perf, result);
		
		return result;
	}
	
	@Deprecated
	public SearchResultDTO getPlanSearchResults(SearchParams params) throws TeamRepositoryException {
		// Caps one page at 512 plans; a larger maxResults fails with an IllegalArgumentException
		// before any store access.
		Assert.isLegal(params.maxResults <= 512);
		
		IPlanningItemStore itemStore = createSessionItemStore();
		
		IItemQueryPage itemQueryPage = null;
		
		WebUISerializer serializer = new VSClient30WebUISerializer(this, itemStore);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_TEAM_LOAD, params.includeTeamLoad);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_REFERENCED_ITEMS, params.includeReferencedItems);

		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		PlanSearcher searcher = new PlanSearcher(this, itemStore, getAscendingSortConfigProperty());

		// try to search with token
		if (params.token != null) {
			itemQueryPage = searcher.searchWithToken(params.token, params.startIndex, params.maxResults);
		}
		
		// no token or token search failed
		if (itemQueryPage == null) {
			
			Set<IItemHandle> additionalReferences = new HashSet<IItemHandle>();
			itemQueryPage = searcher.search(params.projectAreaId, params.relationshipType, params.relatedItemId, params.keywords, params.currentOnly, params.includeBacklog,false, params.startIndex, params.maxResults, additionalReferences);
			// Items the searcher reports as extra references are registered with the serializer at
			// depth 2, so buildDTOs below includes them in the referenced items.
			for (IItemHandle handle : additionalReferences) {
				serializer.item(handle, 2);
			}
		} 
		
		SearchResultDTO result = RestFactory.eINSTANCE.createSearchResultDTO();
		
		result.setResultIndex(params.startIndex);
		// Both reads assume the page is non-null, which holds because the full search always runs
		// when the token search returns nothing.
		result.setTotalPlans(itemQueryPage.getResultSize());
		// The returned token lets the client page through later results with searchWithToken
		// instead of searching again.
		result.setToken(itemQueryPage.getToken().getUuidValue());
		result.getItems().addAll(serializer.items(itemQueryPage.getItemHandles(), 2));
		result.getReferencedItems().addAll(serializer.buildDTOs());
		return result;
	}

	private boolean getAscendingSortConfigProperty() throws TeamRepositoryException {
		return getBooleanConfigProperty(CONFIG_PROPERTY_PLAN_SEARCH_ASCENDING_SORT);
	}	

	/**
	 * Registers the plan-load serviceability scenario once, naming the snapshot and link REST
	 * services as its classes. A failure is logged and not rethrown, so activation continues.
	 */
	private void registerPlanLoadingScenario() {
		IScenarioService scenarioService = ((IScenarioService)getService(IScenarioService.class));
		try {
			if (!scenarioService.doesScenarioExist(SCENARIO_ID)){
				List<String> classNames = new ArrayList<String>();
				
				classNames.add("com.ibm.team.apt.internal.service.rest.SnapshotRestService"); //$NON-NLS-1$
				classNames.add("com.ibm.team.apt.internal.service.rest.LinkRestService"); //$NON-NLS-1$
				
				String desc = Messages.getServerString("PlanRestService.PlanLoadingDescription"); //$NON-NLS-1$
				scenarioService.addScenario(SCENARIO_ID, PRODUCT, COMPONENT, desc, classNames);
			}
		}
		catch (TeamRepositoryException e) {
			getLog().error("Failed to create scenario RTC_Load_Plan", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Runs the scenario registration when the service is activated.
	 */
	@Override
	protected void activate() {
		registerPlanLoadingScenario();
	}

	/**
	 * Validates the request's _t value through the web service guard before doing any work.
	 * doGetPlanSearchResults2 is public and skips this check.
	 */
	public SearchResultDTO getPlanSearchResults2(SearchParams2 params) throws TeamRepositoryException {
		IWebServiceGuardService guardService = (IWebServiceGuardService) getService(IWebServiceGuardService.class);
		guardService.validateCall(IPlanRestService.class, params._t);
		return doGetPlanSearchResults2(params);
	}	
	
	/**
	 * Runs the search without the guard check; the timing trace fields are reported only when flag
	 * 4 is set.
	 */
	public SearchResultDTO doGetPlanSearchResults2(SearchParams2 params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(params.flags, fgLogger, "doGetPlanSearchResults2"); //$NON-NLS-1$
		// Same 512 page cap as the deprecated search.
		Assert.isLegal(params.maxResults <= 512);

		IPlanningItemStore itemStore = createSessionItemStore(perf);
		
		// Flag bit 4 turns on the timing trace that is attached to the result below. The three
		// times are nanosecond differences and stay 0 for phases that did not run.
		boolean traceCalls = Flags.isSet(params.flags, 4);
		long timeSearchToken = 0;
		long timeSearchNew = 0;
		long timeSerialize = 0;
		
		IItemQueryPage itemQueryPage = null;
		
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_TEAM_LOAD, params.includeTeamLoad);
		serializer.setOption(IterationPlanDTO.class, IterationPlanSerializable.INCLUDE_REFERENCED_ITEMS, params.includeReferencedItems);

		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		PlanSearcher searcher = new PlanSearcher(this, itemStore, getAscendingSortConfigProperty());

		// try to search with token
		if (params.token != null) {
			long now = System.nanoTime();
			itemQueryPage = searcher.searchWithToken(params.token, params.startIndex, params.maxResults);
			timeSearchToken = System.nanoTime() - now;
		}
		
		// no token or token search failed
		if (itemQueryPage == null) {
			long now = System.nanoTime();
			Set<IItemHandle> additionalReferences = new HashSet<IItemHandle>();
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
		
		// Only the buildDTOs call is timed as serialization; the items() call above is not
		// counted.
		long now = System.nanoTime();
		result.getReferencedItems().addAll(serializer.buildDTOs());
		timeSerialize = System.nanoTime() - now;
		if (traceCalls) {
			result.set_trace(NLS.bind("TIMINGS: search from token: {0}, search from scratch: {1}, serialize data: {2}", timeSearchToken, timeSearchNew, timeSerialize)); //$NON-NLS-1$
		}		
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	public AttachedPageDTO postWikiSource(AttachedPageSaveParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "postWikiSource"); //$NON-NLS-1$
		
		IWikiPage wikiPage = null;
		
		// Without a pageId there is no page, so the source is rendered with no attachments to
		// resolve against.
		if (params.pageId != null) {
			IWikiService wikiService = (IWikiService) getService(IWikiService.class);
			IPlanningItemStore itemStore = createSessionItemStore(perf);
			IIterationPlanRecord owner = (IIterationPlanRecord) itemStore.fetchCompleteItem(RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId), null).getWorkingCopy();
			wikiPage = wikiService.findPageUsingOwner(owner, params.pageId);
			// findPageUsingOwner returns null for a page that is not owned by this plan; that case
			// is reported as ItemNotFoundException with the requested id.
			if (wikiPage == null) {
				throw new ItemNotFoundException(params.pageId);
			}
			wikiPage = (IWikiPage) itemStore.fetchCompleteItem(wikiPage, null).getWorkingCopy();
		}
		
		// A missing source is treated as an empty page, so the transformer never receives null and
		// the DTO echoes back "".
		String wikiSource = (params.wikiSource == null) ? "" : params.wikiSource;  //$NON-NLS-1$
		String wikiView = transformWikiSource(wikiPage, wikiSource);

		AttachedPageDTO result = RestFactory.eINSTANCE.createAttachedPageDTO();
		result.setPageContent(wikiView);
		result.setWikiSource(wikiSource);
		
		PerfMeter.appendResults(perf, result);

		return result;	
	}
	
	private String transformWikiSource(IWikiPage wikiPage, String wikiSource) throws TeamRepositoryException {
		IWikiService wikiService = (IWikiService) getService(IWikiService.class);
		// A null page yields an empty attachment list, so attachment links cannot resolve. The
		// page is still passed to getProcessArea.
		List<IWikiPageAttachment> attachments = (wikiPage == null) ? new ArrayList<IWikiPageAttachment>() : Arrays.asList(wikiService.findAttachments(wikiPage));
		Transformer transformer = new Transformer();
		IProcessArea processArea = wikiService.getProcessArea(wikiPage);
		// The project area is passed only when the page has a process area, otherwise null.
		WikiPageAttachmentReferenceDetector linkDetector = new WikiPageAttachmentReferenceDetector(URI.create(getPublicRepositoryURL()), processArea != null ? processArea.getProjectArea() : null, true);
		linkDetector.setAttachments(attachments);
		transformer.setItemReferenceDetector(linkDetector);
		transformer.setVariableResolver(new AuditableCommonVariableResolver((IAuditableCommon) getService(IAuditableServer.class)));
        transformer.setReferenceTransformer(new WebUILinkTransformer());
        
        // Embedded XHTML is rendered only if the wiki service allows it; otherwise the restricted
        // option set is used.
        return transformer.transform(wikiSource, wikiService.allowsEmbeddedXhtml() ? Transformer.ALL_OPTIONS : Transformer.SAFE_OPTIONS);
	}
	
	public IterationPlanTeamLoadResultDTO getTeamLoad(TeamLoadParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "getTeamLoad"); //$NON-NLS-1$
		
		IPlanningItemStore itemStore = createSessionItemStore(perf);
		 
		IterationPlanTeamLoadResultDTO result = RestFactory.eINSTANCE.createIterationPlanTeamLoadResultDTO();
		WebUISerializer serializer = new WebUISerializer(this, itemStore);
		serializer.setOption(IterationPlanProgressDTO.class, IterationPlanSerializable.INCLUDE_ADDITIONAL_PROGRESS_INFO,
				params.includeTeamLoadAdditionalInfo);
		
		// Plan ids are turned into handles in request order, and the progress results are added to
		// the result in the order getPlansProgress returns them.
		List<IIterationPlanRecordHandle> planHandles = new ArrayList<IIterationPlanRecordHandle>(params.planIds.length);
		
		for (String planId : params.planIds) {
			planHandles.add((IIterationPlanRecordHandle) RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, planId));
		}
		
		result.getLoadInfos().addAll(PlanProgressSerializer.getPlansProgress(planHandles, serializer.getContext()));
		
		PerfMeter.appendResults(perf, result);
		return result;
	}
	
	public IterationPlanProgressDTO postGetPlanProgress(PlanProgressParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "postGetPlanProgress"); //$NON-NLS-1$
		
		// The guard check runs before the plan handle is built, so a rejected call does no plan
		// work.
		IWebServiceGuardService guardService = (IWebServiceGuardService) getService(IWebServiceGuardService.class);
		guardService.validateCall(IPlanRestService.class, params._t);

		// A null forceComplexity is treated as false.
		boolean forceComplexity = params.forceComplexity == null ? false : params.forceComplexity.booleanValue(); 
		
		IIterationPlanRecordHandle planHandle = (IIterationPlanRecordHandle) RestUtils.createItemHandle(IIterationPlanRecord.ITEM_TYPE, params.planId);

		PlanProgressHelper planProgressHelper = new PlanProgressHelper((IPlanProgressService)getService(IPlanProgressService.class));
		IterationPlanProgressDTO dto = planProgressHelper.getIterationPlanProgressRest(planHandle, true, forceComplexity);
		
		PerfMeter.appendResults(perf, dto);
		
		return dto;
	}
	
	public WorkItemProgressDTO getWorkItemProgress(WorkItemParams params) throws TeamRepositoryException {
		PerfMeter perf = PerfMeter.create(fgLogger, "getWorkItemProgress"); //$NON-NLS-1$
				
		// The false argument is passed unchanged to computeProgressForWorkItem; the progress is
		// then copied into a new DTO keyed by the work item's UUID.
		IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(IWorkItem.ITEM_TYPE, params.itemId);
		IProgressInformationDetailed progressInformation = 
			((IPlanProgressService)getService(IPlanProgressService.class)).computeProgressForWorkItem(workItemHandle, false);
					
		WorkItemProgressDTO to = RestFactory.eINSTANCE.createWorkItemProgressDTO();
		ProgressServer.convert(workItemHandle.getItemId().getUuidValue(), progressInformation, to); 
		
		PerfMeter.appendResults(perf, to);
		
		return to;
	}	
}
