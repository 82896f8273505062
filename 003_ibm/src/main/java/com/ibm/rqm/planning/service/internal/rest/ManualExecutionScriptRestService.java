package com.ibm.rqm.planning.service.internal.rest;

import com.google.common.base.Objects;
import com.ibm.rqm.common.IPagedSearchParticipant;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.PagedQueryUtil;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements
		IManualExecutionScriptRestService, IPagedSearchParticipant {

	private static final String PLAN_SCRIPTS_FETCH_ALL_ERROR = "PLAN_SCRIPTS_FETCH_ALL_ERROR"; //$NON-NLS-1$
	private static final String DEPRECATED_VERIFICATION_POINT_ID = "com.ibm.rqm.execution.common.elementtype.verification"; //$NON-NLS-1$

	@Override
	public IPagedSearchService getPagedSearchService() {
		return getExecutionScriptService();
	}

	@Override
	public ICountSearchService getCountSearchService() {
		return getExecutionScriptService();
	}

	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IPagedSearchRestService.PagedSearchParamWrapper params)
			throws TeamRepositoryException {

		if(!RestUtils.isParameterSet(params.processArea))
	        throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_4")); //$NON-NLS-1$
		IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);

		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(params.teamAreas, params.processArea);
		String name = RestUtils.isParameterSet(params.name) ? params.name : null;
		String locked = RestUtils.isParameterSet(params.locked) ? params.locked : null;

		String[] stateIds = RestUtils.removeEmptyElements(params.stateIds);

		UUID[] originators = parseContributorsUUID(params.originatorUUIDs);
		UUID[] owners = parseContributorsUUID(params.ownerUUIDs);
		String[] categories = RestUtils.removeEmptyElements(params.categories);

		String[] parentVTestCases = RestUtils.removeEmptyElements(params.parentVTestCases);
		String[] parentKeywords = RestUtils.removeEmptyElements(params.parentKeywords);
		String[] usedKeywords = RestUtils.removeEmptyElements(params.usedKeywords);

		String reqlLink = RestUtils.isParameterSet(params.reqlLink) ? params.reqlLink : null;

		IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);

		// Type filters may be given by id or by name; each one is resolved and both its id and its
		// name are passed on, so a stored script matches whichever form it carries. An unknown id
		// or name fails the whole search.
		String[] scriptTypeIds = (RestUtils.containsValues(params.scriptTypeIds)) ?
				RestUtils.removeEmptyElements(params.scriptTypeIds) : null;
		if(scriptTypeIds != null) {
			ArrayList<String> scriptTypeIdsAndNames = new ArrayList<String>();
			for (int i = 0; i < scriptTypeIds.length; i++) {
				SimpleExtensionType type = scriptSvc.getTypeByIdOrName(paHandle, scriptTypeIds[i]);
				if(type == null) {
					throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_5", new Object[]{scriptTypeIds[i]})); //$NON-NLS-1$
				}
				scriptTypeIdsAndNames.add(type.getId());
				scriptTypeIdsAndNames.add(type.getName());
			}
			// After the loop this list holds exactly two entries per input type, so it is empty
			// only when every input was blank and removed.
			if(scriptTypeIdsAndNames.size() > 0) {
				scriptTypeIds = scriptTypeIdsAndNames.toArray(new String[scriptTypeIdsAndNames.size()]);
			}
		}

		Long modifiedFrom = params.modifiedFrom;
		Long modifiedTo = params.modifiedTo;
		String modifiedBy = params.modifiedBy;
        // A range whose end lies before its start is rejected up front; an open range with only
        // one bound is accepted.
        if(modifiedFrom != null && modifiedTo != null && modifiedTo.compareTo(modifiedFrom) < 0){
            throw new TeamRepositoryException(Messages.getClientString("Planning_TimeCompareError"));  //$NON-NLS-1$
        }

		// A step count filter of -1 means no filter; a non-numeric value throws
		// NumberFormatException instead of a TeamRepositoryException.
		int scriptStepCountValue = RestUtils.isParameterSet(params.scriptStepCountValue)? Integer.parseInt(params.scriptStepCountValue.trim()) : -1;

		return scriptSvc.getExecutionScriptFilterPredicate(searchQuery, queryParamList, paHandle,
				teamAreas, params.includeArchived, params.isArchived, params.isPurged, params.includeSnapshots,
				params.id, name, originators, owners, categories, stateIds, scriptTypeIds,
                modifiedFrom, modifiedTo, modifiedBy, params.parentVTestPlan, params.parentVTestCase,
                params.includeParentVTestCase, parentVTestCases, parentKeywords, usedKeywords, new ParamsCustomAttributes(params),
                params.approval, params.copiedRoot, params.copiedFrom, locked, reqlLink, params.excludeManualScript, scriptStepCountValue, params.scriptStepCountComparator);
	}

	@Override
	protected void getIdsFromHandles(IRepositoryItemService rService, IItemHandle[] handles, Collection<Integer> resultIds) throws TeamRepositoryException 
	{
		IItem[] idItems = null;
		Method idMethod = null;

		// Fetching only the id property is cheaper, but some services refuse partial fetches with
		// IllegalStateException, so the complete items are fetched instead.
		try {
			idItems = rService.fetchItems(handles, new String[]{"id"}); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			idItems = rService.fetchItems(handles, IRepositoryItemService.COMPLETE);	
		}

		// Entries line up with the handles by index; a null entry for a missing item is skipped.
		final int n = handles.length;
		for(int i = 0; i < n; i++) {
			Object obj = idItems[i];
			if(obj != null) {
				// The getId method is looked up once, from the first non-null item, and reused for
				// all the others, so every item is assumed to share that class.
				if(idMethod == null) {
					idMethod = getIdMethod(obj);
				}
				try {
					Object response = idMethod.invoke(obj, (Object[]) null);
					if(response != null) {
						resultIds.add((Integer) response);
					}
				} catch (InvocationTargetException e) {
					log.debug("InvocationTargetException calling getId: "); //$NON-NLS-1$
				} catch (IllegalAccessException e) {
					log.debug("IllegalAccessException calling getId: "); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper paramWrapper) throws TeamRepositoryException {
		// The handles in the paged results are expected to be fetched versioned script items,
		// since they are cast straight into the array.
		ExecutionScriptSummaryDTO[] dtos = toSummaryDTO(results.toArray(new IVersionedExecutionScript[results.size()]), paramWrapper, null);
		return Arrays.asList(dtos);
	}

	private enum ItemIdType
	{
		itemId,
		stateId
	};

	/**
	 * Lookups are tried in a fixed priority: revision first, then draft, id, versionable item id,
	 * external id, name, originator, item id with state id, and keywords. The first parameter set
	 * wins and the rest are ignored. With none set, an error is logged and
	 * IllegalArgumentException is thrown, so a request never lists every script.
	 */
	@Override
	public IVersionedExecutionScript[] getExecutionScripts(ParamsGetExecutionScripts params) throws TeamRepositoryException
	{
		if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided")); //$NON-NLS-1$
		}

		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectAreaItemId, null);

		if(params.revision != null) {
			if(params.itemId != null) {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript)((IRepositoryItemService)(getService(IRepositoryItemService.class ))).fetchItem(
						getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.itemId), IRepositoryItemService.COMPLETE);
				// The requested revision is looked up on the script behind the given versioned
				// item, not on that item's own state.
				IManualExecutionScriptHandle handle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), null);
				vScript = getExecutionScriptService().findTestScriptVersion(handle, Integer.parseInt(params.revision), params.includeArchived, projectAreaHandle);
				return vScript != null ? new IVersionedExecutionScript[]{ vScript } : new IVersionedExecutionScript[0];
			} else if(params.externalId != null) {
				IProjectAreaHandle pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
				IVersionedExecutionScript head = ((IManualExecutionScriptService)((getService(IManualExecutionScriptService.class )))).findManualScriptByExternalId(params.externalId, params.includeArchived, projectAreaHandle);
				// An unknown external id gives an empty result, whereas an unknown numeric id
				// further down is not checked before use.
				if(head == null) return new IVersionedExecutionScript[0];
				IVersionedExecutionScript script = getExecutionScriptService().findTestScriptVersion((IManualExecutionScriptHandle) head.getExecutionScript(), Integer.parseInt(params.revision), params.includeArchived, pa);
				return new IVersionedExecutionScript[]{script};
			} else if (params.id != null) {
				IProjectAreaHandle pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
				IVersionedExecutionScript script = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), params.includeArchived, pa);
				script = getExecutionScriptService().findTestScriptVersion((IManualExecutionScriptHandle) script.getExecutionScript(), Integer.parseInt(params.revision), params.includeArchived, pa);
				return new IVersionedExecutionScript[]{script};
			} else {
				return new IVersionedExecutionScript[0];
			}
		}

		if(RestUtils.isParameterSet(params.draftId) || RestUtils.isParameterSet(params.draftItemId)) {
			IVersionedExecutionScript vScript = getDraftItem(projectAreaHandle, params.draftId, params.draftItemId);
			if(vScript == null)
				return new IVersionedExecutionScript[0];
			return new IVersionedExecutionScript[] { vScript };
		} else if(params.id != null) {
			IVersionedExecutionScript script = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), params.includeArchived, projectAreaHandle);
			return script != null ? new IVersionedExecutionScript[]{ script } : new IVersionedExecutionScript[0];
		} else if(params.versionableItemId != null) {
			IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId, params.versionableStateId);
			IVersionedExecutionScript vScript = null;
			// A state id selects one historical state; without it the current state is fetched.
			if(vScriptHandle.getStateId() != null) {
				vScript = (IVersionedExecutionScript) getItemService().fetchState(vScriptHandle, IRepositoryItemService.COMPLETE);
			} else {
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
			}
			return new IVersionedExecutionScript[]{ vScript };
		} else if(params.externalId != null) {
			return getExecutionScriptService().findAllExecutionScriptByExternalId(params.externalId, params.includeArchived, projectAreaHandle);
		} else if (params.name != null) {
			return getExecutionScriptService().findAllExecutionScriptWithName(params.name, params.includeArchived, projectAreaHandle);
		} else if (params.originator != null) {
			UUID uuid = UUID.valueOf(params.originator);
			IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
			return getExecutionScriptService().findAllExecutionScriptByContributor(contributor, params.includeArchived, projectAreaHandle);
		} else if ((params.itemId != null) && (params.stateId != null)) {
			IVersionedExecutionScript testScript = getExecutionScriptService().findExecutionScriptByItemIdByStateId(params.itemId, params.stateId, projectAreaHandle);
			return (testScript != null) ? new IVersionedExecutionScript[]{ testScript } : new IVersionedExecutionScript[0];
		} else if(RestUtils.isParameterSet(params.usingKeywordItemIds)){
			IKeywordHandle[] keywordHandles = new IKeywordHandle[params.usingKeywordItemIds.length];
			for(int i = 0; i < params.usingKeywordItemIds.length; i++){
				keywordHandles[i] = (IKeywordHandle)IKeyword.ITEM_TYPE.createItemHandle(params.usingKeywordItemIds[i], null);
			}
			IVersionedExecutionScriptHandle[] itemHandles = ((IManualExecutionScriptService)((getService(IManualExecutionScriptService.class )))).findAllManualScriptsUsingKeywords(params.includeArchived, (IProjectAreaHandle)projectAreaHandle, keywordHandles);
			if (itemHandles.length == 0){
				return new IVersionedExecutionScript[0];
			}
			IItem[] items = fetchItemsBulk(itemHandles);
			// Results keep the same order as the handles returned by the keyword search.
			IVersionedExecutionScript[] results = new IVersionedExecutionScript[itemHandles.length];
			for (int i = 0; i < itemHandles.length; i++){
				results[i] = (IVersionedExecutionScript)items[i];
			}
			return results;
		} else {
			// Project area name and user id are only gathered to make the error message traceable.
			String projectAreaName = ((IProjectArea)(((IRepositoryItemService) getService(IRepositoryItemService.class )).fetchItem(projectAreaHandle, null))).getName();
			String userid = getAuthenticatedUserId();

			LogUtils.error("com.ibm.rqm.planning.service", PLAN_SCRIPTS_FETCH_ALL_ERROR,  new Object[]{  projectAreaName, userid  }); //$NON-NLS-1$
			throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service", PLAN_SCRIPTS_FETCH_ALL_ERROR,  new Object[]{  projectAreaName, userid  }) ); //$NON-NLS-1$
		}
	}

	@Override
	public ExecutionScriptDTO[] getExecutionScriptsDTO(ParamsGetExecutionScripts params) throws TeamRepositoryException
	{
		IVersionedExecutionScript[] scripts = getExecutionScripts(params);
		return toDTO(scripts, params);
	}

	@Override
	public ExecutionScriptSummaryDTO[] getExecutionScriptsSummaryDTO(ParamsGetExecutionScripts params) throws TeamRepositoryException {
		IVersionedExecutionScript[] scripts = getExecutionScripts(params);
		return params.minimal ? toMinimalDTO(scripts) : toSummaryDTO(scripts);
	}

	@Override
	public ExecutionScriptSummaryDTO[] getTestCaseExecutionScriptsDTO(ParamsGetTestCaseScripts params)
			throws TeamRepositoryException {

		// See if project area matches test case pa first
		IVersionedTestCaseHandle vCaseHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(UUID.valueOf(params.versionedTestCaseItemId), null);
		IVersionedTestCase vCase = (IVersionedTestCase) getItemService().fetchItem(vCaseHandle, null);
		ITestCase testCase = (ITestCase) getItemService().fetchItem(vCase.getTestCase(), null);
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(
				getItemService()).readProjectAreaProperty(
				testCase.getProcessArea());

		// A test case belonging to a different project area than the caller asked for yields an
		// empty result instead of an error.
		if(!projectArea.getItemId().getUuidValue().equals(params.projectAreaItemId))
			return new ExecutionScriptSummaryDTO[0];

		// Fetch all scripts of the test case, skipping missing and archived ones
		IVersionedExecutionScriptHandle[] scriptHandles = (IVersionedExecutionScriptHandle[]) vCase.getVScripts().toArray(
				new IVersionedExecutionScriptHandle[vCase.getVScripts().size()]);

		// Scripts that cannot be found or are archived are left out silently instead of failing
		// the request.
		List<IVersionedExecutionScript> fetchedScripts = new ArrayList<IVersionedExecutionScript>();
		for(IVersionedExecutionScriptHandle handle: scriptHandles) {
			IVersionedExecutionScript vScript = null;
			try {
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(handle, null);
			} catch(ItemNotFoundException e) {

			}
			if(vScript != null && !vScript.isArchived())
				fetchedScripts.add(vScript);
		}

		// Only the traceability view type is carried over; all other summary options stay at their
		// defaults.
		IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		paramWrapper.traceabilityViewType = params.traceabilityViewType;
		
		return toSummaryDTO(fetchedScripts.toArray(new IVersionedExecutionScript[fetchedScripts.size()]), paramWrapper, testCase);
	}

	@Override
	public final PagedSearchResultDTO getPagedTestCaseTestScriptsResultDTO(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		// Without a parent test case there is nothing to page, so an empty paged result is
		// returned.
		if(!RestUtils.isParameterSet(pagingParams.parentVTestCase)){
			return PagedQueryUtil.toPagedSearchResultDTO(null);
		}

		// Forces the parent test case filter on, so the search is limited to that test case's
		// scripts.
		pagingParams.includeParentVTestCase = true;
		IVersionedExecutionScriptHandle[] vScriptHandles = null;
		IVersionedTestCaseHandle vCaseHandle = null;
		IVersionedTestCase vCase = null;
		
		// When filtering or sorting is requested, no handles are passed and the result comes from
		// the query; otherwise the test case's own script list is paged directly.
		if(!doesContainFilterSortingParams(pagingParams)) {
			vCaseHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(pagingParams.parentVTestCase, null);
			vCase = (IVersionedTestCase) getItemService().fetchItem(vCaseHandle, null);
			vScriptHandles = (IVersionedExecutionScriptHandle[]) vCase.getVScripts().toArray(
					new IVersionedExecutionScriptHandle[vCase.getVScripts().size()]);
		}

		return getPagedParentArtifactChildrensResultDTO(pagingParams, vScriptHandles);
	}


	/**
	 * Posts the manual execution script without creating a snapshot on the way,
	 * then creates a snapshot of the posted script and returns its information.
	 */
	@Override
	public SnapshotInfo postExecutionScriptSnapshot(ParamsPostExecutionScript params) throws TeamRepositoryException {
		// Turned off so that postExecutionScript does not make its own snapshot; only the single
		// snapshot below is created.
		params.createSnapshot = false;

		IVersionedExecutionScript vScript = postExecutionScript(params);
		IVersionedExecutionScript snapshot = createSnapshot(params, vScript);

		return createSnapshotInfo(snapshot);
	}

	/**
	 * An edit at a character position: either literal text to insert there or, when isRemoval is
	 * set, text to remove. Instances sort by position only.
	 */
	public static class Insertion implements Comparable<Insertion> {
		public int startPosition;
		public String literal;
		public boolean isRemoval;

		public Insertion(int startPosition, String literal) {
			this.startPosition = startPosition;
			this.literal = literal;
		}

		public Insertion(int startPosition, String literal, boolean isRemoval) {
			this.startPosition = startPosition;
			this.literal = literal;
			this.isRemoval = isRemoval;
		}

		/**
		 * Two edits at the same position compare as 0 even when they differ, so this ordering is
		 * not consistent with equals; a sorted set would keep only one of them.
		 */
		public int compareTo(Insertion o) {
			if(this.startPosition < o.startPosition)
				return -1;
			if(this.startPosition > o.startPosition)
				return 1;
			else
				return 0;
		}

		@Override
		public boolean equals(Object other) {
			if(this == other)
				return true;
			if(!(other instanceof Insertion))
				return false;
			return _equals((Insertion)other);
		}

		/**
		 * A null literal throws NullPointerException when the other edit's literal is null.
		 */
		private boolean _equals(Insertion other) {
			if(other.startPosition == startPosition
					&& other.literal.equals(literal)
					&& other.isRemoval == isRemoval)
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			// Uses the same three fields as equals, so equal edits share a hash code.
			return Objects.hashCode(startPosition, literal, isRemoval);
		}
	}

}
