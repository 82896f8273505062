package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISearchResult;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Editor;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SearchResultDTO;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.template.common.model.query.BaseSectionQueryModel;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {

	/**
	 * Sections declared on the editor itself are checked first. Only templated editors fall
	 * through to a repository query for sections defined in the project area and allowed in this
	 * editor. An unknown editor id always yields false.
	 */
	protected boolean doesSectionExist(IProjectAreaHandle project, String editorId, String sectionId) throws TeamRepositoryException {
		Editor editor = EditorExtensionRegistry.getInstance().getEditorDTO(editorId);
		if (editor != null && !editor.getSections().isEmpty()) {
			for(Object element : editor.getSections()) {
				Section s = (Section) element;
				if(s.getId().equals(sectionId)) {
					return true;
				}
			}
		}
		if (editor != null && editor.isIsTemplated()) {
			BaseSectionQueryModel.SectionQueryModel model = BaseSectionQueryModel.SectionQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			IPredicate p = model.projectArea()._eq(query.newItemHandleArg());
			p = p._and(model.editorsAllowed().id()._eq(query.newStringArg()));
			p = p._and(model.id()._eq(query.newStringArg()));
			query.filter(p);
			// The parameter order must match the predicate: project area, then editor id, then
			// section id. Any hit is enough, so the page size only bounds the first page.
			IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] { project, editorId, sectionId }, 512);
			if (page.getResultSize() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries the handle's own type first. If that item is not found and the type is a test case,
	 * execution script, test plan or test suite, it retries with the same item id and state id
	 * under the matching versioned type. Both remote and manual scripts map to the versioned
	 * execution script type. Any other type rethrows the original ItemNotFoundException.
	 */
	protected IItem getUnknownItemTypeItem(IItemHandle itemHandle)
			throws TeamRepositoryException {
		TeamRepositoryException e = null;
		try {
			return getUnknownItemTypeItem2(itemHandle);
		} catch (ItemNotFoundException e1) {
			if (itemHandle.getItemType().equals(ITestCase.ITEM_TYPE)) {
				return  getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestCase.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(IRemoteExecutionScript.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedExecutionScript.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(IManualExecutionScript.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedExecutionScript.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(ITestPlan.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestPlan.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(ITestSuite.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestSuite.ITEM_TYPE));
			}
			throw e1;
		}
	}
	
	private IItemHandle getVersionedHandle(IItemHandle h, IItemType t) {
		return t.createItemHandle(h.getItemId(), h.getStateId());
	}

	/**
	 * With a state id, the exact state is fetched. If that state is gone, it falls back to the
	 * current item, so the caller may get a newer state than it asked for. Without a state id, the
	 * current item is fetched directly.
	 */
	private IItem getUnknownItemTypeItem2(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle.getStateId() == null) {
			return getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		}
		try {
			return getItemService().fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			return getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		}
	}

	/**
	 * Only test plans and test cases get a display label. All other types return their raw item
	 * type name.
	 */
	protected static String itemTypeToDisplayType(IItemType itemType) {
		String name = itemType.getName();
		if (itemType.equals(ITestPlan.ITEM_TYPE)) {
			return "Test Plan";
		} else if (itemType.equals(ITestCase.ITEM_TYPE)) {
			return "Test Case";
		}
		return name;
	}

	public static String DEFAULT_PROJECT_AREA_ID = null;

	protected Log log;

	/**
	 * The result is cached in a static field and shared by all instances. The first project area
	 * not named "Samples" (case-insensitive) wins. A "Samples" area is used only when it is the
	 * sole kind present. If no area is found, the field stays null and the lookup runs again on
	 * the next call.
	 */
	protected String getDefaultProjectAreaId() throws TeamRepositoryException {
		if (DEFAULT_PROJECT_AREA_ID == null) {
			IProjectArea[] projectAreas = getService(IProcessRestService.class).getProjectAreas();
			// This only runs when assertions are enabled. With no project areas, the method logs a
			// warning and returns null.
			assert(projectAreas.length > 0);
			String sampleProjectAreaId = null;
			for (IProjectArea projectArea : projectAreas) {
				String projectAreaName = projectArea.getName();
				if (!("Samples".equalsIgnoreCase(projectAreaName))) {
					DEFAULT_PROJECT_AREA_ID = projectArea.getItemId().getUuidValue();
					break;
				} else {
					sampleProjectAreaId = projectArea.getItemId().getUuidValue();
				}
			}
			if (DEFAULT_PROJECT_AREA_ID == null && sampleProjectAreaId != null) {
				DEFAULT_PROJECT_AREA_ID = sampleProjectAreaId;
			} else if (DEFAULT_PROJECT_AREA_ID == null) {
				if (log.isWarnEnabled()) {
					log.warn("could not find a default project area");
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("using default project area "+ DEFAULT_PROJECT_AREA_ID);
			}
		}
		return DEFAULT_PROJECT_AREA_ID;
	} // not static as it uses instance data and services
	
	/**
	 * 
	 * @param projectArea
	 * @return true if PLE multi stream enabled in the given project area
	 * @throws TeamRepositoryException
	 */
	protected boolean isPLEMultiStreamEnabledInProject(String projectArea) throws TeamRepositoryException{
		// A null project area id counts as multi stream disabled, and so does a null handle in the
		// overload below.
		if (projectArea == null)
			return false;
		IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(projectArea);
		ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		//Get the multi stream enabled value for the project
		return settingsService.isPLEMultiStreamEnabled(projectAreaHandle);
		
	}
	
	protected boolean isPLEMultiStreamEnabledInProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException{
		if (projectAreaHandle == null)
			return false;
		ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		return settingsService.isPLEMultiStreamEnabled(projectAreaHandle);
	
	}
	
	/**
	 * Create a project area handle with an given UUID.
	 * 
	 * @param processAreaUUID
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static IProjectAreaHandle createProjectAreaHandle(
			String processAreaUUID) throws TeamRepositoryException {

		// UUID.valueOf expects the string form of a UUID.
		return createProjectAreaHandle(UUID.valueOf(processAreaUUID));
	}
	
	public static IProjectAreaHandle createProjectAreaHandle(
			UUID processAreaUUID) throws TeamRepositoryException {
		// A null state id gives a handle to the current state of the project area.
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(processAreaUUID, null);
		return projectArea;
	}
	
	protected boolean isJazzAdmin() throws TeamRepositoryException {
		return TeamServiceContext.getCurrent().isUserInRole(
				"JazzAdmins");
	}

	protected SearchResultDTO toSearchResultDTO(ISearchResult result) throws TeamRepositoryException {
		SearchResultDTO dto = RestFactory.eINSTANCE.createSearchResultDTO();
		dto.setSize(result.getSize());
		dto.setTotalSize(result.getTotalSize());
		dto.setStatus(result.getStatus());
		dto.setMessage(result.getMessage());
		dto.setCurrentPage(result.getCurrentPage());
		dto.setTotalPages(result.getTotalPages());
		dto.setQueryToken(result.getQueryToken());
		return dto;
	}

	/**
	 * Gets all the items from the result of the query.
	 * @param page
	 * @return fills a list with all the resources output by the query
	 */
	public List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());
		IRepositoryItemService rSvc = getItemService();
		IQueryService qSvc = getService(IQueryService.class);
		while (true) {
			for (IItem item : rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE)) {
				results.add(item);
			}
			if (!page.hasNext()) {
				return results;
			}
			// Integer.MAX_VALUE asks for all remaining results at once, so normally only one extra
			// fetch happens.
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}

	/**
	 * Same paging as getAllItemsForPages, but only handles are collected and no items are fetched.
	 */
	protected List<IItemHandle> getAllItemHandlesForPages(IItemQueryPage page) throws TeamRepositoryException {
		IQueryService qSvc = getService(IQueryService.class);
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());
		while (true) {
			final List<IItemHandle> handles = page.getItemHandles();
			results.addAll(handles);
			if (!page.hasNext()) {
				return results;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}


	/**
	 * Queries and gets all the items associated with the query.
	 * @param <T>
	 * @param query
	 * @return fills a list with all the resources output by the query
	 */
	public <T> List<T> getAllItems(IItemQuery query) throws TeamRepositoryException
	{
		List<T> items = null;
	    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    IItemQueryPage page = getService(IQueryService.class)
				.queryItems(query, IQueryService.EMPTY_PARAMETERS, 2048);
		items = getAllItemsForPages(page, itemService, getService(IQueryService.class));
		return items;
	}

	/**
	 * The unchecked cast means the caller's T must match the item type the query returns. A
	 * mismatch surfaces later as a ClassCastException at the caller.
	 */
	private <T> List<T> getAllItemsForPages(IItemQueryPage page,
			IRepositoryItemService rSvc, IQueryService qSvc)
			throws TeamRepositoryException {
		List<T> results = new ArrayList<T>(page.getResultSize());
		while (true) {
			for (Object item : rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE)) {
				results.add((T) item);
			}
			if (!page.hasNext()) {
				return results;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}

	protected IItem[] fetchItemsBulk(IItemHandle handles[]) throws TeamRepositoryException {
		return fetchItemsBulk(handles, IRepositoryItemService.COMPLETE);
	}

	/**
	 * A null properties array means all properties. Handles are fetched in chunks of 2048 per
	 * call; for 5000 handles the chunks are 0–2048, 2048–4096 and 4096–5000. Result order follows
	 * handle order chunk by chunk.
	 */
	protected IItem[] fetchItemsBulk(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
	    properties = ((properties != null) ? properties : IRepositoryItemService.COMPLETE);
		List<IItem> itemList = new ArrayList<IItem>();
		IRepositoryItemService rpSrv = getItemService();
		List<IItemHandle> handleList = Arrays.asList(handles);
		// fetch in chunks of 2048 handles
		for (int cursor = 0; cursor < handles.length; cursor += 2048) {
			// This clamps the last chunk to the array end so subList never runs past the length.
			int toIndex = (cursor + 2048 > handles.length) ? handles.length : cursor + 2048;
			IItemHandle[] handleChunk = handleList.subList(cursor, toIndex).toArray(new IItemHandle[toIndex - cursor]);
		    itemList.addAll(Arrays.asList(rpSrv.fetchItems(handleChunk, properties)));
		}
		return itemList.toArray(new IItem[itemList.size()]);
	}

	protected void createUriLink(final String linkTypeId,
								 final IItem targetItem,
								 final String wiUri,
								 final String sectionId,
								 String providerProjectKey,
	                             final IAuditEventService auditEventSvc,
	                             final String gcConfigValue,
	                             final String processArea,
	                             final String remoteLinkType)
		throws TeamRepositoryException
	{
		assert (linkTypeId != null);
		assert (wiUri != null);
		IReference source;
		// The section id travels as the reference comment. removeUriLink compares it to tell apart
		// links from the same URI that were made for different sections.
		String comment = sectionId;

		try {
			source = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(wiUri), comment, providerProjectKey);
		} catch (URISyntaxException e) {
			// A malformed wiUri returns silently, so no link, index event or audit event is
			// created.
			return;
		}
		//in case of PLE check if data sharing is on and then create the link index event
		if (isPLEMultiStreamEnabledInProject(processArea) && gcConfigValue != null && !LinkIndexUtil.isLocalLinkType(remoteLinkType)) {
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processArea);
			
			//create URI for the target item
			String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, targetItem).toString();

			// link index update
			ILinkIndexService.LinkUpdateEvent linkUpdateEvent = new ILinkIndexService.LinkUpdateEvent(wiUri,
					remoteLinkType, targetURL, gcConfigValue,
					ILinkIndexService.LinkUpdateEvent.EventType.LINK_CREATED);
			IRQMLinkIndexService rqmLinkIndexService = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class));
			rqmLinkIndexService
					.cacheLinkUpdateEvents(new ILinkIndexService.LinkUpdateEvent[] { linkUpdateEvent });
		}

		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(targetItem);
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
		// History events can only be attached to auditable targets. For other targets the link is
		// saved without a history entry.
		if (targetItem.isAuditable())
		{
			auditEventSvc.createEvent(targetItem, Messages.getClientString("History_WorkItemCreated", new Object[] {wiUri})); //$NON-NLS-1$
		}
	}
	
	protected void removeUriLink(final String linkTypeId,
								 final IItem targetItem,
								 final String wiUri,
								 final String sectionId,
								 String providerProjectKey,
	                             final IAuditEventService auditEventSvc,
	                             final String gcConfigValue,
	                             final String processArea,
	                             final String remoteLinkType)
		throws TeamRepositoryException
	{
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) (((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class));
		IReferenceFactory factory = linkService.referenceFactory();
		ILinkQueryPage page = linkService.findLinksByTarget(linkTypeId, factory.createReferenceToItem(targetItem));
		Iterator linkIterator = page.getAllLinksFromHereOn().iterator();
		int linkCount = 0;
		while(linkIterator.hasNext())
		{
			ILink link = (ILink)linkIterator.next();
			IURIReference uriReference = (IURIReference)link.getSourceRef();
			// Every source of this link type is cast to IURIReference, so links found here are
			// expected to come from a URI and not from an item reference.
			if(uriReference.getURI().toString().equals(wiUri))
			{
			    linkCount++;
				// The section id was stored as the reference comment by createUriLink, so only
				// links from this URI that were created for this section are deleted.
				if(uriReference.getComment().toString().equals(sectionId))
				{
					linkService.deleteLink(link);
					if (targetItem.isAuditable())
					{
						auditEventSvc.createEvent(targetItem, Messages.getClientString("History_WorkItemRemoved", new Object[] {wiUri})); //$NON-NLS-1$
					}
				}
			}
		}
		//If there are no more links of the provided type, then remove the link index from the db
		if (linkCount == 1 && (isPLEMultiStreamEnabledInProject(processArea))
				&& gcConfigValue != null
				&& !LinkIndexUtil.isLocalLinkType(remoteLinkType)) {
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processArea);
			
			//create URI for the target item
			String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, targetItem).toString();
			
			// link index update
			ILinkIndexService.LinkUpdateEvent linkUpdateEvent = new ILinkIndexService.LinkUpdateEvent(wiUri,
					remoteLinkType, targetURL, gcConfigValue,
					ILinkIndexService.LinkUpdateEvent.EventType.LINK_DELETED);
			IRQMLinkIndexService rqmLinkIndexService = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class));
			rqmLinkIndexService
					.cacheLinkUpdateEvents(new ILinkIndexService.LinkUpdateEvent[] { linkUpdateEvent });
		}
	}

	/**
	 * Converts the attachments to DTOs; archived ones are skipped unless includeArchived is set.
	 */
	protected final List<UIItemDTO> toAttachmentDTO(List<IAttachmentHandle> attachments,
			boolean includeArchived)
	throws TeamRepositoryException
	{
		List<UIItemDTO> uIItems = new ArrayList<UIItemDTO>();
		// Archived attachments are dropped unless includeArchived is set. An empty input list
		// returns an empty list.
		if (attachments.size() > 0) {
			for (IAttachmentHandle attHandle : attachments) {
				// Handles without full state are fetched one by one here.
				IAttachment attachment = (IAttachment) ensureFullState(attHandle);
				if (attachment.isArchived() && !includeArchived) {
					continue;
				}
				uIItems.add(toAttachmentDTO(attachment));
			}
			return uIItems;
		}
		return uIItems;
	}

	private final UIItemDTO toAttachmentDTO(IAttachment attachment) throws TeamRepositoryException {
		UIItemDTO _dto = RestFactory.eINSTANCE.createUIItemDTO();
		_dto.setItemId(attachment.getItemId().getUuidValue());
		_dto.setName(attachment.getName());
		_dto.setDescription(attachment.getDescription());
		_dto.setCustomField(attachment.getCustomField());
		// The numeric attachment id is sent as a string.
		_dto.setId(Integer.valueOf(attachment.getId()).toString());
		// Size is only set when content exists, so attachments without content leave the DTO size
		// unset.
		if (attachment.getContent() != null) {
			_dto.setSize(attachment.getContent().getRawLength());
		}
		return _dto;
	}
	
	public void autoLockIfNecessary(IProcessAreaHandle processAreaHandle,
			IManagedItem item, String originalState, String newState,
			EStructuralFeature lockedFeature) throws TeamRepositoryException {
		// The process area is read with no extra properties, which is enough for the auto-lock
		// check.
		IProcessArea processArea = makeProcessAreaRepository().read(
				processAreaHandle, new String[0]);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);

		AutoLockUtil.autoLockIfNecessary(processArea, processServerService,
				item, originalState, newState, lockedFeature);
	}

	/**
	 * Answers a version of the handle that has <code>hasFullState() == true</code>.  If the given handle
	 * is not in the full state, the handle is resolved and the result is returned.  If the given handle was
	 * already a full state handle, returns the handle unchanged.
	 */
	protected final IItem ensureFullState(IItemHandle handle) throws TeamRepositoryException {
		// Fetching here makes a round trip. A handle that already has full state is returned as
		// is, cast to IItem.
		if (!handle.hasFullState()) {
			return getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		else {
			return (IItem) handle;
		}
	}

	protected final void setState(IProjectAreaHandle projectAreaHandle, IManagedItem item, String state, IWorkflowService.WorkflowType workflowType, boolean isWebUI)
	throws TeamRepositoryException
	{
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		// A new item is first put into the workflow's initial state. A requested state given in
		// the same call then replaces it, and is validated against that initial state.
		if (item.isNewItem()) {
			StateInfo stateInfo = workflowService.getInitialStateInfo(projectAreaHandle, workflowType.name());
			setState(item, stateInfo.getId());
		}
		if (RestUtils.isParameterSet(state)) {

			// The transition is only validated for web UI calls. Other callers can set any state
			// without a check.
			boolean isValid = isWebUI ? workflowService.validateState(projectAreaHandle, workflowType.name(),
					getState(item), state) : true;

			if (!isValid) {
				String message = createSetStateErrorMessage(projectAreaHandle, workflowType, item, state);
				throw new TeamRepositoryException(message);
			}
			setState(item, state);
		}
	}
	
}
