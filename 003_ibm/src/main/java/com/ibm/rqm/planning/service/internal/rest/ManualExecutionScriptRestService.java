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
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.ServiceUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.ActionInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import java.util.concurrent.Callable;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.IDatapoolRecordSelectionRestService;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.editor.dto.Attribute;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.template.common.ISectionHandle;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.util.Iterator;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContext;
import java.util.Collections;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionElementDTO;
import com.ibm.rqm.planning.common.web.rest.dto.KeywordSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RemoteExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import java.util.HashSet;
import org.eclipse.emf.ecore.EStructuralFeature;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.web.rest.dto.ItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociation;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociationHandle;
import com.ibm.rqm.keyword.common.IVersionedKeyword;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.keyword.common.web.rest.dto.ChannelReadynessDTO;
import com.ibm.rqm.keyword.common.web.rest.dto.KeywordReadynessForChannelDTO;
import com.ibm.rqm.keyword.common.web.rest.dto.ScriptReadynessForChannelDTO;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IManagedItem;
import java.util.Date;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.draft.common.IDraftContainerHandle;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.rqm.planning.common.internal.registry.ManualStepPredefinedAttributeRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.web.editor.dto.CustomAttribute;
import com.ibm.rqm.planning.common.web.editor.dto.CustomAttributeEnumerationValue;
import com.ibm.rqm.planning.common.web.editor.dto.EditorFactory;
import com.ibm.rqm.planning.common.web.editor.dto.PredefinedAttribute;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeEnumerationValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.service.internal.IInternalContentService;

/**
 * Extends the counting base class and joins paged search. The two service getters supply the
 * search and count services, buildQueryPredicate turns the request filters into a query predicate,
 * and toSearchResultsDTO renders the handles that match.
 */
public class ManualExecutionScriptRestService extends TestArtifactCountRestCommon implements
		IManualExecutionScriptRestService, IPagedSearchParticipant {

	/**
	 * Message key used twice by getExecutionScripts when no selector is given: once to log the
	 * error and once to build the IllegalArgumentException text, both with the project area name
	 * and the user id.
	 */
	private static final String PLAN_SCRIPTS_FETCH_ALL_ERROR = "PLAN_SCRIPTS_FETCH_ALL_ERROR"; //$NON-NLS-1$
	/**
	 * Same element type id that element2ToDTO and elementToDTO replace with the reporting element
	 * type before they look the type up in the registry.
	 */
	private static final String DEPRECATED_VERIFICATION_POINT_ID = "com.ibm.rqm.execution.common.elementtype.verification"; //$NON-NLS-1$

	/**
	 * Paged search and counting both use the execution script service, so a count and a page built
	 * from the same predicate search the same item set.
	 */
	@Override
	public IPagedSearchService getPagedSearchService() {
		return getExecutionScriptService();
	}

	@Override
	public ICountSearchService getCountSearchService() {
		return getExecutionScriptService();
	}

	/**
	 * Builds the filter predicate for a paged script search. Each optional request value is
	 * normalised first: an unset string becomes null and string arrays lose their empty entries.
	 * Everything is then passed in one call to the script service, which owns the query shape.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IPagedSearchRestService.PagedSearchParamWrapper params)
			throws TeamRepositoryException {

		// The process area is the one filter that is required; it is checked before anything else
		// is resolved, because the project handle, team areas and script types all depend on it.
		if(!RestUtils.isParameterSet(params.processArea))
	        throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_4")); //$NON-NLS-1$
		IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);

		// Team areas are resolved relative to the given process area, so team ids are read within
		// that project.
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(params.teamAreas, params.processArea);
		String name = RestUtils.isParameterSet(params.name) ? params.name : null;
		String locked = RestUtils.isParameterSet(params.locked) ? params.locked : null;

		// removeEmptyElements strips blank entries so that a request such as stateIds=, does not
		// turn into a filter that matches nothing.
		String[] stateIds = RestUtils.removeEmptyElements(params.stateIds);

		// Originator and owner filters arrive as contributor UUID strings and are parsed into UUID
		// arrays for the predicate.
		UUID[] originators = parseContributorsUUID(params.originatorUUIDs);
		UUID[] owners = parseContributorsUUID(params.ownerUUIDs);
		String[] categories = RestUtils.removeEmptyElements(params.categories);

		String[] parentVTestCases = RestUtils.removeEmptyElements(params.parentVTestCases);
		String[] parentKeywords = RestUtils.removeEmptyElements(params.parentKeywords);
		String[] usedKeywords = RestUtils.removeEmptyElements(params.usedKeywords);

		// The requirement link filter is passed as null when unset, so the predicate adds no link
		// condition.
		String reqlLink = RestUtils.isParameterSet(params.reqlLink) ? params.reqlLink : null;

		IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);

		// Script type filters are only looked at when the parameter holds at least one value;
		// otherwise null is passed and no type condition is applied.
		String[] scriptTypeIds = (RestUtils.containsValues(params.scriptTypeIds)) ?
				RestUtils.removeEmptyElements(params.scriptTypeIds) : null;
		if(scriptTypeIds != null) {
			ArrayList<String> scriptTypeIdsAndNames = new ArrayList<String>();
			// Each entry may be a type id or a type name. It is resolved against the project area,
			// and an unknown value stops the whole search with an error naming that value rather
			// than being ignored.
			for (int i = 0; i < scriptTypeIds.length; i++) {
				SimpleExtensionType type = scriptSvc.getTypeByIdOrName(paHandle, scriptTypeIds[i]);
				if(type == null) {
					throw new TeamRepositoryException(Messages.getClientString("Planning_TestCaseRestService_5", new Object[]{scriptTypeIds[i]})); //$NON-NLS-1$
				}
				// The predicate gets both the id and the name of each resolved type, so stored
				// values in either form match. An input of one entry becomes two entries: the
				// type's id followed by its name.
				scriptTypeIdsAndNames.add(type.getId());
				scriptTypeIdsAndNames.add(type.getName());
			}
			// If every entry was blank, the list stays empty and the array from
			// removeEmptyElements is kept unchanged.
			if(scriptTypeIdsAndNames.size() > 0) {
				scriptTypeIds = scriptTypeIdsAndNames.toArray(new String[scriptTypeIdsAndNames.size()]);
			}
		}

		Long modifiedFrom = params.modifiedFrom;
		Long modifiedTo = params.modifiedTo;
		String modifiedBy = params.modifiedBy;
        // A date range whose end comes before its start is rejected. Equal bounds are allowed, and
        // a range with only one bound is not checked. For example from=2000 and to=1000 throws,
        // while from=to=1000 passes.
        if(modifiedFrom != null && modifiedTo != null && modifiedTo.compareTo(modifiedFrom) < 0){
            throw new TeamRepositoryException(Messages.getClientString("Planning_TimeCompareError"));  //$NON-NLS-1$
        }

		// The step-count filter is trimmed and parsed as an int; -1 stands for "not set". A value
		// that is not a number fails here with NumberFormatException before any query runs.
		int scriptStepCountValue = RestUtils.isParameterSet(params.scriptStepCountValue)? Integer.parseInt(params.scriptStepCountValue.trim()) : -1;

		return scriptSvc.getExecutionScriptFilterPredicate(searchQuery, queryParamList, paHandle,
				teamAreas, params.includeArchived, params.isArchived, params.isPurged, params.includeSnapshots,
				params.id, name, originators, owners, categories, stateIds, scriptTypeIds,
                modifiedFrom, modifiedTo, modifiedBy, params.parentVTestPlan, params.parentVTestCase,
                params.includeParentVTestCase, parentVTestCases, parentKeywords, usedKeywords, new ParamsCustomAttributes(params),
                params.approval, params.copiedRoot, params.copiedFrom, locked, reqlLink, params.excludeManualScript, scriptStepCountValue, params.scriptStepCountComparator);
	}

	/**
	 * Collects the numeric ids of the given items into resultIds. It fetches only the "id"
	 * property when it can, and reads the value by reflection so that any item type with a getId
	 * method works.
	 */
	@Override
	protected void getIdsFromHandles(IRepositoryItemService rService, IItemHandle[] handles, Collection<Integer> resultIds) throws TeamRepositoryException 
	{
		IItem[] idItems = null;
		Method idMethod = null;

		try {
			// A partial fetch of just the id property is tried first to keep the load small; if
			// the repository service refuses that profile with IllegalStateException, the complete
			// items are fetched instead.
			idItems = rService.fetchItems(handles, new String[]{"id"}); //$NON-NLS-1$
		} catch (IllegalStateException e) {
			idItems = rService.fetchItems(handles, IRepositoryItemService.COMPLETE);	
		}

		final int n = handles.length;
		// The loop runs over the handles and reads idItems at the same index, so it relies on
		// fetchItems returning one entry per handle in the same order; null entries are skipped.
		for(int i = 0; i < n; i++) {
			Object obj = idItems[i];
			if(obj != null) {
				// The getId method is looked up once, from the first non-null item, and reused for
				// all later items, so every item in one call is expected to share that class.
				if(idMethod == null) {
					idMethod = getIdMethod(obj);
				}
				try {
					// A null result is skipped and a reflection failure is only logged at debug
					// level, so resultIds can end up with fewer ids than there were handles.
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

	/**
	 * Converts a page of search hits to summary DTOs. The list is copied into an
	 * IVersionedExecutionScript array, so every hit must be a versioned script. The search
	 * parameters are passed on so that flags such as traceability and category resolution are
	 * honoured, and no parent test case is given.
	 */
	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper paramWrapper) throws TeamRepositoryException {
		ExecutionScriptSummaryDTO[] dtos = toSummaryDTO(results.toArray(new IVersionedExecutionScript[results.size()]), paramWrapper, null);
		return Arrays.asList(dtos);
	}

	/**
	 * The constant names are placed literally into the regular expression in getResult, so
	 * renaming a constant changes which part of a stale-data message gets matched.
	 */
	private enum ItemIdType
	{
		itemId,
		stateId
	};

	/**
	 * Finds versioned scripts by the first selector that is present. If a revision is given, the
	 * revision lookups win; otherwise the order is draft, numeric id, versionable item id,
	 * external id, name, originator, item id with state id, and keywords in use. With no selector
	 * at all, the call is refused instead of returning every script.
	 */
	@Override
	public IVersionedExecutionScript[] getExecutionScripts(ParamsGetExecutionScripts params) throws TeamRepositoryException
	{
		// Every lookup is scoped to a project area, so a missing project area id is rejected at
		// once.
		if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided")); //$NON-NLS-1$
		}

		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectAreaItemId, null);

		// A revision value switches to looking up a specific version. It is parsed as an int, and
		// the script is identified by item id, external id or numeric id, in that order of
		// preference.
		if(params.revision != null) {
			if(params.itemId != null) {
				// Here itemId names a versioned script. It is fetched only to reach its underlying
				// script, whose handle, without a state, is then used to find the requested
				// revision.
				IVersionedExecutionScript vScript = (IVersionedExecutionScript)((IRepositoryItemService)(getService(IRepositoryItemService.class ))).fetchItem(
						getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.itemId), IRepositoryItemService.COMPLETE);
				IManualExecutionScriptHandle handle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), null);
				vScript = getExecutionScriptService().findTestScriptVersion(handle, Integer.parseInt(params.revision), params.includeArchived, projectAreaHandle);
				// A revision that does not exist gives an empty array instead of a null element.
				return vScript != null ? new IVersionedExecutionScript[]{ vScript } : new IVersionedExecutionScript[0];
			} else if(params.externalId != null) {
				IProjectAreaHandle pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
				IVersionedExecutionScript head = ((IManualExecutionScriptService)((getService(IManualExecutionScriptService.class )))).findManualScriptByExternalId(params.externalId, params.includeArchived, projectAreaHandle);
				// An unknown external id gives an empty array; otherwise the head version found by
				// external id leads to the requested revision.
				if(head == null) return new IVersionedExecutionScript[0];
				IVersionedExecutionScript script = getExecutionScriptService().findTestScriptVersion((IManualExecutionScriptHandle) head.getExecutionScript(), Integer.parseInt(params.revision), params.includeArchived, pa);
				return new IVersionedExecutionScript[]{script};
			} else if (params.id != null) {
				IProjectAreaHandle pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
				// The numeric id lookup gives the current versioned script, and its script handle
				// is then used to find the requested revision in the same project area.
				IVersionedExecutionScript script = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), params.includeArchived, pa);
				script = getExecutionScriptService().findTestScriptVersion((IManualExecutionScriptHandle) script.getExecutionScript(), Integer.parseInt(params.revision), params.includeArchived, pa);
				return new IVersionedExecutionScript[]{script};
			} else {
				// A revision given with no identifying selector matches nothing.
				return new IVersionedExecutionScript[0];
			}
		}

		// Draft selectors come first among the non-revision lookups; getDraftItem prefers the
		// draft item id over the external draft id.
		if(RestUtils.isParameterSet(params.draftId) || RestUtils.isParameterSet(params.draftItemId)) {
			IVersionedExecutionScript vScript = getDraftItem(projectAreaHandle, params.draftId, params.draftItemId);
			if(vScript == null)
				return new IVersionedExecutionScript[0];
			return new IVersionedExecutionScript[] { vScript };
		} else if(params.id != null) {
			IVersionedExecutionScript script = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), params.includeArchived, projectAreaHandle);
			return script != null ? new IVersionedExecutionScript[]{ script } : new IVersionedExecutionScript[0];
		} else if(params.versionableItemId != null) {
			// With a versionable state id, the handle points at a historical state and fetchState
			// returns that state; without one, fetchItem returns the current item.
			IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId, params.versionableStateId);
			IVersionedExecutionScript vScript = null;
			if(vScriptHandle.getStateId() != null) {
				vScript = (IVersionedExecutionScript) getItemService().fetchState(vScriptHandle, IRepositoryItemService.COMPLETE);
			} else {
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
			}
			return new IVersionedExecutionScript[]{ vScript };
		} else if(params.externalId != null) {
			// The external id and name lookups can match more than one script, so the service's
			// arrays are returned as they are.
			return getExecutionScriptService().findAllExecutionScriptByExternalId(params.externalId, params.includeArchived, projectAreaHandle);
		} else if (params.name != null) {
			return getExecutionScriptService().findAllExecutionScriptWithName(params.name, params.includeArchived, projectAreaHandle);
		} else if (params.originator != null) {
			// The originator string must be a valid UUID value; UUID.valueOf parses it into a
			// contributor handle.
			UUID uuid = UUID.valueOf(params.originator);
			IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
			return getExecutionScriptService().findAllExecutionScriptByContributor(contributor, params.includeArchived, projectAreaHandle);
		} else if ((params.itemId != null) && (params.stateId != null)) {
			// The item id and state id pair selects one historical state and is used only when
			// both are present.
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
			IVersionedExecutionScript[] results = new IVersionedExecutionScript[itemHandles.length];
			// Results are copied by index, so they keep the order of the handles returned by the
			// service.
			for (int i = 0; i < itemHandles.length; i++){
				results[i] = (IVersionedExecutionScript)items[i];
			}
			return results;
		} else {
			// The project area name and the user id are read only to build the error message
			// below.
			String projectAreaName = ((IProjectArea)(((IRepositoryItemService) getService(IRepositoryItemService.class )).fetchItem(projectAreaHandle, null))).getName();
			String userid = getAuthenticatedUserId();

			// The same key is used for the log entry and the exception text, so the server log and
			// the client see the same message.
			LogUtils.error("com.ibm.rqm.planning.service", PLAN_SCRIPTS_FETCH_ALL_ERROR,  new Object[]{  projectAreaName, userid  }); //$NON-NLS-1$
			throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service", PLAN_SCRIPTS_FETCH_ALL_ERROR,  new Object[]{  projectAreaName, userid  }) ); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the same lookup as getExecutionScripts and converts every hit to a full DTO, passing
	 * the request on as the DTO options.
	 */
	@Override
	public ExecutionScriptDTO[] getExecutionScriptsDTO(ParamsGetExecutionScripts params) throws TeamRepositoryException
	{
		IVersionedExecutionScript[] scripts = getExecutionScripts(params);
		return toDTO(scripts, params);
	}

	@Override
	public ExecutionScriptSummaryDTO[] getExecutionScriptsSummaryDTO(ParamsGetExecutionScripts params) throws TeamRepositoryException {
		IVersionedExecutionScript[] scripts = getExecutionScripts(params);
		// The minimal flag selects the light summary, which skips the contributor, category,
		// parent and keyword lookups.
		return params.minimal ? toMinimalDTO(scripts) : toSummaryDTO(scripts);
	}

	/**
	 * Lists the non-archived scripts of one versioned test case as summaries, but only if the test
	 * case belongs to the requested project area; otherwise the result is empty rather than an
	 * error.
	 */
	@Override
	public ExecutionScriptSummaryDTO[] getTestCaseExecutionScriptsDTO(ParamsGetTestCaseScripts params)
			throws TeamRepositoryException {

		// See if project area matches test case pa first
		IVersionedTestCaseHandle vCaseHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(UUID.valueOf(params.versionedTestCaseItemId), null);
		IVersionedTestCase vCase = (IVersionedTestCase) getItemService().fetchItem(vCaseHandle, null);
		ITestCase testCase = (ITestCase) getItemService().fetchItem(vCase.getTestCase(), null);
		// The project area is read from the test case's process area, which may be a team area, so
		// the check below compares project areas.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(
				getItemService()).readProjectAreaProperty(
				testCase.getProcessArea());

		// The test case's project UUID string is compared with the requested one; a mismatch
		// returns an empty array and does not throw.
		if(!projectArea.getItemId().getUuidValue().equals(params.projectAreaItemId))
			return new ExecutionScriptSummaryDTO[0];

		// Fetch all scripts of the test case, skipping missing and archived ones
		IVersionedExecutionScriptHandle[] scriptHandles = (IVersionedExecutionScriptHandle[]) vCase.getVScripts().toArray(
				new IVersionedExecutionScriptHandle[vCase.getVScripts().size()]);

		List<IVersionedExecutionScript> fetchedScripts = new ArrayList<IVersionedExecutionScript>();
		// A script handle whose item no longer exists throws ItemNotFoundException, which is
		// caught and leaves vScript null, so the missing script is left out like an archived one.
		for(IVersionedExecutionScriptHandle handle: scriptHandles) {
			IVersionedExecutionScript vScript = null;
			try {
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(handle, null);
			} catch(ItemNotFoundException e) {

			}
			if(vScript != null && !vScript.isArchived())
				fetchedScripts.add(vScript);
		}

		// Only the traceability flag is carried into the summary options; every other resolve flag
		// keeps its default.
		IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		paramWrapper.traceabilityViewType = params.traceabilityViewType;
		
		// The test case is passed as the parent, so scriptToSummaryDTO can add the datapool record
		// selection that the test case stores for each script.
		return toSummaryDTO(fetchedScripts.toArray(new IVersionedExecutionScript[fetchedScripts.size()]), paramWrapper, testCase);
	}

	/**
	 * Pages the scripts of one versioned test case. Without a parent test case it returns an empty
	 * paged result.
	 */
	@Override
	public final PagedSearchResultDTO getPagedTestCaseTestScriptsResultDTO(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		if(!RestUtils.isParameterSet(pagingParams.parentVTestCase)){
			return PagedQueryUtil.toPagedSearchResultDTO(null);
		}

		// The parent test case is marked as included so the paged machinery treats the request as
		// a child listing of that test case.
		pagingParams.includeParentVTestCase = true;
		IVersionedExecutionScriptHandle[] vScriptHandles = null;
		IVersionedTestCaseHandle vCaseHandle = null;
		IVersionedTestCase vCase = null;
		
		// Only when no filter or sort parameters are present are the child handles taken straight
		// from the test case; otherwise vScriptHandles stays null when passed on.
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
		// Turning createSnapshot off makes postExecutionScript do a normal save instead of handing
		// back to createSnapshotForExecutionScript; the snapshot is then taken of the script that
		// was just saved.
		params.createSnapshot = false;

		IVersionedExecutionScript vScript = postExecutionScript(params);
		IVersionedExecutionScript snapshot = createSnapshot(params, vScript);

		return createSnapshotInfo(snapshot);
	}

	/**
	 * One edit that cleanXml makes to an HTML string: a literal to insert, or to remove when
	 * isRemoval is set, at a character position in the original text.
	 */
	public static class Insertion implements Comparable<Insertion> {
		/**
		 * Offset into the original, unedited string; cleanXml applies edits from the highest
		 * offset down so that offsets still to be applied stay valid.
		 */
		public int startPosition;
		/**
		 * Text to insert, or for a removal the exact tag text whose length decides how many
		 * characters are deleted.
		 */
		public String literal;
		public boolean isRemoval;

		/**
		 * This constructor leaves isRemoval false, so it always describes an insertion.
		 */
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
		 * Orders by position only. Two edits at the same offset compare equal even if their text
		 * differs, while equals also compares the literal and the removal flag; Collections.sort
		 * is stable, so edits at one offset keep the order in which they were added.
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
		 * Two edits are equal only if position, literal text and the removal flag all match.
		 */
		private boolean _equals(Insertion other) {
			if(other.startPosition == startPosition
					&& other.literal.equals(literal)
					&& other.isRemoval == isRemoval)
				return true;
			return false;
		}

		/**
		 * Hashes the same three fields that equals compares, so equal edits hash alike.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(startPosition, literal, isRemoval);
		}
	}


	/**
	 * Saves or snapshots a script and returns its full DTO. With createSnapshot set, nothing is
	 * edited: the stored script is snapshotted and the DTO describes the fetched script, not the
	 * new snapshot.
	 */
	public ExecutionScriptDTO postExecutionScriptDTO(final ParamsPostExecutionScript params) throws TeamRepositoryException {

		IVersionedExecutionScript vScript = null;
		if (params.createSnapshot) {
			vScript = createSnapshotForExecutionScript(params);
		} else {
			vScript = postExecutionScript(params);
		}

		return toDTO(vScript, params, false);
	}

	public IVersionedExecutionScript createSnapshotForExecutionScript(final ParamsPostExecutionScript params) throws TeamRepositoryException {
		IVersionedExecutionScript vScript = null;
		// Only versionableItemId identifies the script here; the other selectors that
		// postExecutionScript understands are not read on this path.
		final IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(params.versionableItemId), null);
		vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);

		// The snapshot that createSnapshot returns is discarded; the caller receives the versioned
		// script as it was fetched.
		createSnapshot(params, vScript);

		return vScript;
	}


	/**
	 * Saves a manual script from request parameters under process control. It loads the target,
	 * collects the primary and secondary process actions, and runs doPostExecutionScript inside an
	 * advised operation. Afterwards it records the merge predecessor and an audit event for
	 * non-web requests. With createSnapshot set, it only takes a snapshot.
	 */
	@Override
	public IVersionedExecutionScript postExecutionScript(final ParamsPostExecutionScript params) throws TeamRepositoryException {

		if (params.createSnapshot) {
			return createSnapshotForExecutionScript(params);
		}

		final ProcessAreaRepository processRepository = makeProcessAreaRepository();
		// The process context can be a team area; the project area is derived from it for the
		// workflow checks below.
		final IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		final IProcessArea processContext = processRepository.read(processContextHandle, new String[0]);

		final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService, processContextHandle);

		// Captured here so that the advised operation can run the save inside the configuration
		// component named in the request.
		final IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		// These lists are final because the anonymous operation below reads them; the advisors
		// receive them through getActions, getSecondaryActions and getSecondaryProcessAreas.
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();

		// Parameters for the advised save operation.
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		// Get the initial items (script and versioned script).
		actions.add(params.newScript ? "create" : "edit"); //$NON-NLS-1$//$NON-NLS-2$
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		final IProjectAreaHandle projectArea = processContext.getProjectArea();

		IManualExecutionScript script = null;
		IVersionedExecutionScript vScript = null;
		// For a new script this item only serves the checks before the save; doPostExecutionScript
		// builds the script that gets saved again from the parameters through
		// marshallParamsToExecutionScript.
		if (params.newScript) {
			actions.add("create");
			vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).createExecutionScript(params.name, params.type, projectArea);
			script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
		} else {
			actions.add("edit");
			if (RestUtils.isParameterSet(params.draftId)) {
				// Editing a draft.
				vScript = getDraftItem(projectArea, params.draftId, null);
				script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
			} else if (RestUtils.isParameterSet(params.id)) {
				final boolean includeArchived = params.archive;
				vScript = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id), includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error")); //$NON-NLS-1$
				} else {
					final String itemId = vScript.getExecutionScript().getItemId().getUuidValue();
					// The script is fetched at the requested state id, when one is given, so the
					// edit is based on the state the client last read.
					final IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
					script = (IManualExecutionScript) rSvc.fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				}

			} else if (RestUtils.isParameterSet(params.externalId)) {
				final boolean includeArchived = params.archive;
				vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).findManualScriptByExternalId(params.externalId, includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error")); //$NON-NLS-1$
				} else {
					final String itemId = vScript.getExecutionScript().getItemId().getUuidValue();
					final IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
					script = (IManualExecutionScript) rSvc.fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
				}

			} else if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
				final IItem item = getUnknownItemTypeItem(itemHandle);
				if (item.getItemType().equals(IVersionedExecutionScript.ITEM_TYPE)) {
					// Got a versionable script.
					vScript = (IVersionedExecutionScript) item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
					script = (IManualExecutionScript) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				} else {
					script = (IManualExecutionScript) item.getWorkingCopy();
					// When itemId names the script itself, its versioned wrapper is found as the
					// current state and made a working copy.
					vScript = (IVersionedExecutionScript) getExecutionScriptService().findVersionedTestScriptCurrentState(script, true).getWorkingCopy();
				}
			} else if (RestUtils.isParameterSet(params.versionableItemId)) {

				IItemHandle itemHandle = getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId, params.versionableStateId);

				final IItem item = getUnknownItemTypeItem(itemHandle);
				vScript = (IVersionedExecutionScript) item.getWorkingCopy();
				itemHandle = vScript.getExecutionScript();
				// The script is fetched without a state id here, so it is always the current state
				// of the script, whatever versionableStateId selected.
				itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), null);
				script = (IManualExecutionScript) rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			}

			// incrementStateOnly saves the item just as it was loaded, without request changes and
			// outside the advised operation, which creates a new state and returns at once.
			if (params.incrementStateOnly) {

				vScript.setExecutionScript(script);
				vScript = getExecutionScriptService().saveExecutionScript(vScript);
				return vScript;
			}

			// Is this crossing a process area boundary?
			if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(), processContextHandle.getItemId())) {
				secondaryActions.add("edit");
				secondaryAreas.add(processRepository.read(vScript.getProcessArea(), new String[0]));
			}

		}

		// At this point there should be a valid 'script'.

		// Is it being renamed?
		String workflowAction = null;
		// The new name is checked in trimmed form against the other scripts of the project before
		// anything is saved.
		if (RestUtils.isParameterSet(params.name)) {
			// Be very certain that the name does not collide with another.
			final String trimmed = params.name.trim();
			getExecutionScriptService().nameUniquenessConstraint(projectArea, script, trimmed, false);
		}

		// Is the state being changed?
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		} else if (!params.newScript && !params.newScript && RestUtils.isParameterSet(params.state)) {
			workflowAction = findWorkflowAction(projectAreaHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT);
		}

		if (workflowAction == null) {
			if (RestUtils.isParameterSet(params.approvalTrackingWorkflowAction)) {
				workflowAction = params.approvalTrackingWorkflowAction;
				// An approval-tracking action also sets params.state to that action's target
				// state, so the later setState agrees with the action.
				final ActionInfo action = ((IWorkflowService) getService(IWorkflowService.class)).getActionInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name(), workflowAction);
				params.state = action.getStateInfo().getId();
			} else {
				// Stored approval-tracking information supplies both the action and the target
				// state. unSet is called whether or not information was found, so it cannot be
				// applied to a later save.
				final ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
				if (info != null) {
					workflowAction = info.getWorkflowAction();
					params.state = info.getTargetState();
				}
				ApprovalTrackingsInfo.unSet();

			}
		}

		if (workflowAction != null) {

			// The action path is added to the checked actions, so the advisors check permission
			// for this specific transition as well as for create or edit.
			actions.add(IWorkflowService.WorkflowType.TESTSCRIPT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);

		}

		// Is it being archived or unarchived?
		if (vScript.isArchived() != params.archive) {
			actions.add("archive");
		}

		// Have any new sections been created?
		if (!params.newScript) {
			if (RestUtils.isParameterSet(params.sectionJsonString)) {
				final JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
				final JSONObject[] jObjects = jsonArray.toArray(new JSONObject[jsonArray.size()]);
				for (final JSONObject sectionJSON : jObjects) {
					final String sectionId = (String) sectionJSON.get("id");
					final ISection section = findSection(script, sectionId);
					if (section == null) {
						actions.add("create section");
						break;
					}
				}
			}
		}
		//Check sections are being removed
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			actions.add("removesection");
		}

		// Access control check.
		vScript.setExecutionScript(script);
		String oldState = script.getState();
		// A script with no state yet takes the requested state, and a state that is not valid in
		// the workflow falls back to the initial state, so the advisors always get a known state.
		if (oldState == null || oldState.isEmpty()) {
			oldState = params.state;
		}

		if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name(), oldState)) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
			oldState = stateInfo.getId();
		}

		saveParams.addAttribute("state", oldState);
		saveParams.addAttribute("workflowAction", workflowAction);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());
		saveParams.setItem(vScript);

		final IProcessArea processArea = processRepository.read(processContextHandle, new String[0]);
		final IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

		try {
			// The advised operation runs the save inside run. Advisors see the actions and the
			// state attributes first, and the saved item comes back through saveParams.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) {

				@Override
				public IOperationReport run(final IBehaviorConfiguration configuration, final IProgressMonitor monitor) throws TeamRepositoryException {
					final IVersionedExecutionScript workingCopy = (IVersionedExecutionScript) saveParams.getItem();
					// doPostExecutionScript runs with the request's component UUID active, so the
					// save happens in that configuration component.
					final IVersionedExecutionScript newVersionable = (IVersionedExecutionScript) qmConfigExeSvc.runWithActiveSubcomponentUUID(new Callable<IVersionedExecutionScript>() {
						@Override
						public IVersionedExecutionScript call() throws Exception {
							return doPostExecutionScript(workingCopy, params);
						}
					}, params.componentUUID);

					// The saved versionable replaces the working copy in saveParams; the caller
					// reads it back once adviseAndExecute returns.
					saveParams.setItem(newVersionable);
					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				@Override
				public String[] getSecondaryActions(final IProcessArea secondaryArea) throws TeamRepositoryException {
					// The secondaryArea argument is ignored: every secondary area receives the
					// same action list.
					return secondaryActions.toArray(new String[secondaryActions.size()]);
				}

				@Override
				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);

				}
			});
		} catch (final TeamOperationCanceledException e) {
			final IOperationReport report = e.getReport();
			final String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message);
		}

		vScript = (IVersionedExecutionScript) saveParams.getItem();

		// set configuration.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {

			final IConfigurationAwareRepositoryItemService configRepositoryItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
			setPredecessorConfiguration(vScript, params.mergedFromConfigItemId, repositoryItemService, configRepositoryItemService);
		}

		// Requests that do not come from the web UI are tagged with a REST audit event on the
		// saved script.
		if (!params.isWebUI) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			auditSvc.createEvent(vScript, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}
		return vScript;
	}

	/**
	 * Does the work of the save inside the advised operation. It ignores the incoming working
	 * copy's content and rebuilds the script from the parameters, adds any pending e-signature,
	 * saves through the plain or the step-aware service, writes audit events and updates work item
	 * links.
	 */
	private IVersionedExecutionScript doPostExecutionScript(IVersionedExecutionScript vScript, final ParamsPostExecutionScript params) throws TeamRepositoryException {
		// Either a process area or a project area must be named, since the process context that
		// the parameters are applied against comes from one of them.
		if (!RestUtils.isParameterSet(params.processArea) && !RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
		}

		final ProcessAreaRepository processRespository = makeProcessAreaRepository();
		final IProcessArea processArea = processRespository.read(ProcessUtil.getProcessContextHandle(params), new String[0]);

		// Copy the request parameters onto the script.
		final List<String> auditEvents = new ArrayList<String>();
		final List<IExecutionElement2> scriptSteps = new ArrayList<IExecutionElement2>();
		vScript = marshallParamsToExecutionScript(processArea, params, auditEvents, scriptSteps);

		final IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();


		// A pending e-signature record is added to the script once and then cleared with unSet, so
		// it is not attached to a later save.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();

		if (eSignRecordinfo != null) {
			script.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}

		TestArtifactCommon.createAuditEvents((IAuditEventService) getService(IAuditEventService.class), vScript, params.isWebUI);
		ApprovalESignatureRecordsInfo.unSet();

		// Save the changes.
		try {
			vScript.setExecutionScript(script);
			// With no new steps and no step JSON, the plain script save is enough; otherwise the
			// manual script service saves the script together with its steps.
			if (scriptSteps.isEmpty() && !RestUtils.isParameterSet(params.elementsJsonString)) {

				vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).saveExecutionScript(vScript);
			} else {
				vScript = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class)).save(vScript, script, scriptSteps);
			}
		} catch (final StaleDataException e) {
			processStaleDataException(script, e);
		}

		// Audit events collected during marshalling are written only for existing scripts.
		if (!params.newScript && !params.newScript ) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			for (final String event : auditEvents) {
				auditSvc.createEvent(vScript, event);
			}
		}

		// Work item links are processed after the save because they link to the stored script.
		if (RestUtils.isParameterSet(params.workItemsJsonString)) {

			final JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			final JSONObject[] jObjects = jsonArray.toArray(new JSONObject[jsonArray.size()]);
			// New work items are allowed only when the test script workflow's initial state is in
			// the DRAFT category; the check uses the initial state, not the script's current
			// state.
			final StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(processArea.getProjectArea(), IWorkflowService.WorkflowType.TESTSCRIPT.name());
			// For an existing script only entries flagged isNew are checked; for a new script any
			// non-empty work item list is refused outside DRAFT.
			if (!params.newScript) {
				for (final JSONObject wiJSON : jObjects) {
					final Boolean isNewWorkitem = (Boolean) wiJSON.get("isNew");
					if (isNewWorkitem != null && isNewWorkitem) {
						if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())) {
							throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", IExecutionScript.ITEM_TYPE.getName()));
						}
					}

				}
			} else if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()) && jObjects.length > 0) {
				// cannot create test scripts with work items if the state is not in DRAFT category
				throw new TeamRepositoryException(Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", IExecutionScript.ITEM_TYPE.getName()));
			}
			// Each entry is linked or, if marked removed, unlinked through saveWorkItem2.
			for (final JSONObject wiJSON : jObjects) {
				saveWorkItem2(vScript, wiJSON, params.gcConfigValue, params.processArea);
			}
		}

		if (!params.isWebUI) {
			final IAuditEventService auditSvc = (IAuditEventService) getService(IAuditEventService.class);
			auditSvc.createEvent(vScript, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
		}
		return vScript;
	}

	/**
	 * Rebuilds the script's used-keyword list from its steps and refuses a keyword whose script
	 * would lead back to this script. An empty or null step list leaves the existing keywords as
	 * they are.
	 */
	private void updateExeScriptkeywords(final IManualExecutionScript script, final List<IExecutionElement2> scriptElement2s) throws TeamRepositoryException {

		if (scriptElement2s == null || scriptElement2s.isEmpty()) {
			return;
		}

		// The list is cleared and rebuilt, so keywords only used by removed or archived steps drop
		// out.
		script.getUsedKeywords().clear();

		// ind is the 1-based step position used in the error; it counts archived steps too. With
		// steps A(kw1), B(archived, kw2), C(kw1), the used list becomes [kw1], and an error from C
		// would report step 3.
		int ind = 1;
		for (final IExecutionElement2 elem2 : scriptElement2s) {
			if (!elem2.isArchived()) {
				final IKeywordHandle keyH = (IKeywordHandle) elem2.getKeyword();
				// Keywords are kept once each, by item id; the cycle check runs only the first
				// time a keyword is added.
				if (null != keyH && !ServiceUtils.isContainedInList(keyH.getItemId(), script.getUsedKeywords())) {
					script.getUsedKeywords().add(keyH);

					final IKeyword keyword = (IKeyword) getItemService().fetchItem(keyH, IRepositoryItemService.COMPLETE);
					final IVersionedExecutionScriptHandle vManualScriptH = keyword.getVManualScript();

					// A keyword backed by a manual script is followed recursively through that
					// script's keyword steps; reaching this script again makes the step invalid.
					if (null != vManualScriptH && checkCyclicKeywordRecursive(getItemService(), script, vManualScriptH)) {
						throw new TeamRepositoryException(Messages.getClientString("ManualExecutionScriptRestService.9", ind));

					}
				}
			}
			ind++;
		}

	}

    /**
     * Builds a manual execution script from the request parameters, applying names, state, owner,
     * categories, variables, sections and steps to it.
     */
    private IVersionedExecutionScript marshallParamsToExecutionScript(IProcessArea processArea,
        IManualExecutionScriptRestService.ParamsPostExecutionScript params,
        List<String> auditEvents, List<IExecutionElement2> scriptSteps) throws TeamRepositoryException
    {
        // Applies the request parameters to a working copy of the script in a fixed order: load,
        // lock check, template, process area, names, external id, state and lock, owner, flags,
        // categories, variables, sections, steps, datapool, custom attributes. The caller saves
        // the result.
        ProjectAreaRepository projectRepository = ProjectAreaRepository.make(getItemService());

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
        // helperGetScript returns the versioned script with a script working copy already attached
        // for every selector it handles.
        IVersionedExecutionScript vScript = helperGetScript(processArea, params);
        IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
        // When the handle carries no full state, the script is fetched and a working copy is made
        // so it can be changed.
        if (script == null)
        {
            script = (IManualExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), null).getWorkingCopy();
        }
        IProjectAreaHandle projectArea = projectRepository.readProjectAreaProperty(processArea.getProjectArea());
        // The lock is checked before any change, with the requested state, so an allowed
        // state-only change on a locked script can pass.
        assertArtifactLock(projectArea, script, params.state, params.isWorkflowStateOnlyModified);
        // The state is read before setState changes it, so that autoLockIfNecessary can compare
        // the old state with the new one.
        String originalState = script.getState();

        if (params.newScript)
        {
            // New scripts take an explicit template, at the given state or at the template's
            // current state; otherwise they take the template the service picks for the script, if
            // any.
            if (RestUtils.isParameterSet(params.templateItemId))
            {
                ITemplateHandle templateH = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(params.templateItemId), null);
                script.setTemplate(templateH);
                if (RestUtils.isParameterSet(params.templateStateId))
                {
                    script.setTemplateStateId(UUID.valueOf(params.templateStateId));
                }
                else
                {
                    ITemplate template = ((ITemplate) getItemService().fetchItem(templateH,
                                            IRepositoryItemService.COMPLETE));
                    script.setTemplateStateId(template.getStateId());
                }
            }
            else
            {
                ITemplate template = manualSvc.getTemplateFromScript(script);
                if (template != null)
                {
                    script.setTemplate(template);
                    script.setTemplateStateId(template.getStateId());
                }
            }
        }

        // set the project area
        if (!RestUtils.sameUUID(vScript.getProcessArea().getItemId(), processArea.getItemId()))
        {
            IPermissionService permService = (IPermissionService) getService(IPermissionService.class);
            permService.assertPermissionProcessAreaHandle(vScript.getProcessArea(),
                "com.ibm.rqm.planning.testscript.save", "edit");
            vScript.setProcessArea(processArea);
            script.setProcessArea(processArea);
        }

        if (RestUtils.isParameterSet(params.name))
        {
            script.setName(params.name.trim());
        }
        // Only null leaves the description alone; an empty string is trimmed and stored, clearing
        // it.
        if (params.description != null)
        {
            script.setDescription(params.description.trim());
        }
        // An external id is assigned only when a new script asks for one that differs from the
        // current value.
        if(params.newScript && RestUtils.isParameterSet(params.externalId) &&
                !params.externalId.equals(script.getExternalId()))
        {
            final UUID itemId =  script.getItemId();
            ArtifactExternalIdConstraint testexecutionScriptExternalIdConstraint = new ArtifactExternalIdConstraint(
                    rSvc,(ITransactionService) getService(ITransactionService.class),script.getItemType())
            {

                // Gives the constraint the external id of a possible duplicate by following its
                // versioned wrapper to the underlying script.
                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
                        IVersionedExecutionScript duplicatedVExecutionScript = (IVersionedExecutionScript) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                        IExecutionScript duplicatedExecutionScript = (IExecutionScript) rSvc.fetchItem(duplicatedVExecutionScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
                        return duplicatedExecutionScript.getExternalId();
                }

                // Duplicates are searched in all configurations of the project, leaving out this
                // script's own item id.
                @Override
                public IItemHandle[] findInRepository(boolean includeArchived)throws TeamRepositoryException {
                    return ManualExecutionScriptRestService.this.getExecutionScriptService().findDuplicateExecutionScriptsWithExternalIdAsVersionableInAllConfigurations(projectArea, itemId,params.externalId,false);
                }
            };
            // assertExternalId returns the external id to store; it may differ from the requested
            // value.
            String externalId = testexecutionScriptExternalIdConstraint.assertExternalId(params.externalId);
            script.setExternalId(externalId);
        }
        IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class),
            processArea);
        // An invalid stored state is fixed before setState, so the transition starts from a state
        // the workflow knows.
        fixupInvalidState(script, projectAreaHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
        setState(projectAreaHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT, params.isWebUI);
        autoLockIfNecessary(processArea, script, originalState, params.state,
            PlanningPackage.eINSTANCE.getExecutionScript_Locked());

        // An explicit owner is set; a brand new script without one gets the null contributor as
        // owner, and an existing script keeps its owner.
        if (RestUtils.isParameterSet(params.ownerId))
        {
            script.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE,
                params.ownerId));
        }
        else if(script.isNewItem())
        {
            script.setOwner((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
        }
        
        // Both flags are always overwritten from the request, so callers must send the current
        // values to keep them.
        script.setArchived(params.archive);
        script.setIncludeBuiltInVars(params.includeBuiltinVars);

        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        // A category list replaces the script's categories. Without one, new scripts get the
        // default categories, and the required-categories check runs unless a new script is being
        // created for a keyword.
        if (params.categories != null)
        {
            columnMapper.replaceCategoriesCollection(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectAreaHandle,
                params.categories, params.sortableCategories);
        }
        else
        {
            if(params.newScript)
            {
            columnMapper.setDefaultCategories(script, IColumnMappingService.ArtifactType.TESTSCRIPT, projectArea);
            }
            if(!(params.newScript && params.isKeywordCreation))
            {
                columnMapper.assertRequiredCategoriesAreSet(script, IColumnMappingService.ArtifactType.TESTSCRIPT,
                        projectAreaHandle);
            }
        }

        if (RestUtils.isParameterSet(params.variableJson))
        {
            // Variables replace the script's map unless appendVariableMap is set; duplicate
            // execution variables are then checked.
            ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap,
                script.getVariableMap(), params.variableJson);
            ExecutionVariableUtil.findDuplicateForExecutionVariable(script, rSvc);
        }
        // Clearing comes before the add, modify and remove steps, so one request can replace the
        // whole set of project variables.
        if (params.removeAllProjectExecutionVariable)
        {
            script.getExecutionVariables().clear();
        }
        if (RestUtils.isParameterSet(params.addedProjectVariableJson))
        {
            ExecutionVariableUtil.addProjectVariableToArtifact(script,
                params.addedProjectVariableJson, rSvc);
        }
        if (RestUtils.isParameterSet(params.modifiededProjectVariableJson))
        {
            ExecutionVariableUtil.modifyProjectVariableInArtifact(script,
                params.modifiededProjectVariableJson, rSvc);
        }
        if (RestUtils.isParameterSet(params.removedProjectVariableJson))
        {
            ExecutionVariableUtil.removeProjectVariableFromArtifact(script,
                params.removedProjectVariableJson, rSvc);
        }
        // Variables are copied from the parent script only when both the parent id and the
        // variable ids are given; the parent's variable list is passed in so the copies match it.
        if (RestUtils.isParameterSet(params.parentScriptItemId)
        		&& RestUtils.isParameterSet(params.parentScriptExecutionVariableItemIds))
        {
            IManualExecutionScriptHandle parentScriptH = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
                    UUID.valueOf(params.parentScriptItemId), null);
            IManualExecutionScript parentScript = (IManualExecutionScript) rSvc.fetchItem(parentScriptH, null);
        	ExecutionVariableUtil.addProjectVariableToArtifactfromParent(script, params.parentScriptExecutionVariableItemIds, parentScript.getExecutionVariables(),rSvc);
        }
        // sections is the list returned by getManualScriptSections; the adds and the sort further
        // down act on it.
        List<ISection> sections = script.getManualScriptSections();
        // if there is no section on manual execution script, we add it from template defaults
        if (sections == null || sections.isEmpty()) {
        	ITemplate template = manualSvc.getTemplateFromScript(script);
        	List<ISection> defaultSections = manualSvc.getSectionFromScriptTemplate(template);
        	script.getManualScriptSections().addAll(defaultSections);
        }
        if (RestUtils.isParameterSet(params.sectionJsonString)) {
        	JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
        	JSONObject[] jObjects = (JSONObject[])jsonArray.toArray(new JSONObject[jsonArray.size()]);
        	// Each section object in the request is applied to the script's current section list
        	// in turn.
        	for (JSONObject sectionJSON : jObjects) {
        		processSections(processArea, script.getManualScriptSections(), sectionJSON, "com.ibm.rqm.planning.editor.manualtestscript");
        	}
        }
        if (RestUtils.isParameterSet(params.sectionsRemoved)) {
        	// The removed-section parameter is a comma-separated list of section ids.
        	String[] sectionsRemoved = params.sectionsRemoved.split(",");
        	removeSections(script.getManualScriptSections(), sectionsRemoved);
        }
        // Section ids in the order list that the script lacks are fetched as template sections of
        // this process area, rebuilt as script sections and added, and the whole list is then
        // sorted into the requested order.
        if (params.sectionsOrder != null && !sections.isEmpty()) {
        	List<com.ibm.rqm.template.common.ISection> missingSection = new ArrayList<com.ibm.rqm.template.common.ISection>();
        	List<String> sctionOrders = Arrays.asList(params.sectionsOrder.split(","));
        	for (Iterator<String> it = sctionOrders.iterator(); it.hasNext();) {
        		String sectionId = it.next();
        		boolean found = false;
        		for (Iterator<ISection> i = sections.iterator(); i.hasNext();) {
        			ISection section = i.next();
        			if (sectionId.equals(section.getId())) {
        				found = true;
        				break;
        			}
        		}
        		if (!found) {
        			ITemplateSectionRestService.GetSectionParms getparams = new ITemplateSectionRestService.GetSectionParms();
        			getparams.id = sectionId;
        			getparams.processAreaUUID = processArea.getItemId().getUuidValue();
        			Section[] sectionsWithId = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
        					.getSections(getparams);
        			// A section id is used only when the template service returns exactly one
        			// section for it; no match or several matches leave it out.
        			if (null != sectionsWithId && sectionsWithId.length == 1) {
                        IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
        				ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(
										        						UUID.valueOf(sectionsWithId[0].getItemId()),
        																null);
        				com.ibm.rqm.template.common.ISection templateSection = (com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
        				missingSection.add(templateSection);
        			}
                }
        	}
        	Section[] sectionDTOs = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
        			.toDTO(missingSection.toArray(new com.ibm.rqm.template.common.ISection[missingSection
        					.size()]), null, false);
            // Each missing template section becomes a new script section with the template's id,
            // name, description and artifact attributes.
            for (Section defaultSection : sectionDTOs) {
                String sectionId =  defaultSection.getId();
                // create a new section object based on a default from the template, set its id accordingly
                ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
                section.setId(sectionId);
                section.setName(defaultSection.getName());
                section.setDescription(defaultSection.getDescription());
                section.getArtifactAttributes().clear();
                List<ArtifactAttribute> sectionArtifactAttributes = defaultSection.getArtifactAttributes();
                for (ArtifactAttribute artifactAttribute : sectionArtifactAttributes)
                {
                    IArtifactAttribute attribute = (IArtifactAttribute) IArtifactAttribute.HELPER_TYPE.createHelper(); 
                	// A template attribute refers either to a custom attribute, by item id, or to
                	// a predefined attribute, by id.
                	if(artifactAttribute.getCustomAttribute() != null){
                		ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle)ICustomAttribute.ITEM_TYPE.createItemHandle(UUID.valueOf(artifactAttribute.getCustomAttribute().getItemId()), null);
                    	attribute.setCustomAttribute(customAttributeHandle);
                	}else{
                		attribute.setPredefinedAttributeId(artifactAttribute.getPredefinedAttribute().getId());
                	}
                	section.getArtifactAttributes().add(attribute);
                }
                List attributes = defaultSection.getAttributes();
        		Iterator iterator = attributes.iterator();
        		while (iterator.hasNext()) {
        			Attribute attribute = (Attribute) iterator.next();
        			// Grid attributes get a "type" property, and the section's configuration data
        			// becomes its content wrapped as a JSON object. Configuration data ["A","B"]
        			// is stored as {"columnNames":["A","B"]}.
        			if (attribute.getAttributeType().toString()
        					.equalsIgnoreCase("GRID")) {
        				// set type grid
        				IPropertyEntry prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE
        						.createHelper();
        				prop.setKey("type");
        				prop.setValue(attribute.getAttributeType().toString());
        				prop.setPropertyType("string");
        				section.getProperties().add(prop);
        				// set content
        				String configData = defaultSection.getConfigurationData();
        				if (configData != null
        						&& configData.trim().length() > 0) {
        					IContent content = createIContentObject("{\"columnNames\":"+ configData + "}",
        							"text/plain");
        					section.setContent(content);
        				}
        			}
        		}

                // add this new section to the section collection
                sections.add(section);
            }
            sortSections(sections, params.sectionsOrder);
        }

        

        // Applies attribute selections per section. Each request object names a template section
        // by item id, or by id looked up in the process area, and lists the attribute ids for the
        // matching script section.
        if(RestUtils.isParameterSet(params.sectionArtifactAttributeJsonString)){
            List<ISection> scriptSections = script.getManualScriptSections();
            JSONArray sectionArtifactAttributeJsonArray = JSONUtil
                    .toJSONArray(params.sectionArtifactAttributeJsonString);
            JSONObject[] sectionArtifactAttributeJsonObjects = (JSONObject[]) sectionArtifactAttributeJsonArray
                    .toArray(new JSONObject[sectionArtifactAttributeJsonArray.size()]);
            for (JSONObject sectionAttributeObj : sectionArtifactAttributeJsonObjects)
            {

                com.ibm.rqm.template.common.ISection templateSection = null;
                Object sectionItemId = sectionAttributeObj.get("itemId");
                if(sectionItemId != null){
                    IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
                    ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(UUID.valueOf(sectionItemId.toString()),
                            null);                                      
                    templateSection=(com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
                }else{
                    Object id = sectionAttributeObj.get("id");
                    if(id != null){
                        ITemplateSectionRestService.GetSectionParms getparams = new ITemplateSectionRestService.GetSectionParms();
                        getparams.id = (String) id;
                        getparams.processAreaUUID = processArea.getItemId().getUuidValue();
                        Section[] sectionsWithId = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class))
                                .getSections(getparams);
                        if (null != sectionsWithId && sectionsWithId.length == 1) {
                            IItemType iItemType = IItemType.IRegistry.INSTANCE.getItemType("StaticSection", "com.ibm.rqm.template");
                            ISectionHandle sectionH = (ISectionHandle) iItemType.createItemHandle(
                                                                    UUID.valueOf(sectionsWithId[0].getItemId()),
                                                                    null);                                      
                            templateSection=(com.ibm.rqm.template.common.ISection) rSvc.fetchItem(sectionH, null);
                        }
                        
                    }
                }
                
                
                
                if(templateSection != null){
                    // get actual section to be save
                    ISection section = null;
                    boolean found = false;
                    // The request applies only to a section the script already has; a template
                    // section the script lacks is skipped.
                    for (ISection scriptSection : scriptSections)
                    {
                        if(scriptSection.getId().equals(templateSection.getId())){
                            section = scriptSection;
                            found = true;
                            break;
                        }
                    }
                    if(found){
                        List<String> predefinedAttributeIdList = new ArrayList<String>();
                        // Predefined attribute ids are recognised only in the manual step section;
                        // in any other section every id is taken as a custom attribute UUID.
                        if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
                            predefinedAttributeIdList = PlanningRestUtil.getPredefinedAttributeForManualStep();
                        }
                        JSONArray artifactAttributeJsonArray = (JSONArray) sectionAttributeObj
                                .get("sectionArtifactAttributeIds");
                        JSONObject[] artifactAttributeJsonObjects = (JSONObject[]) artifactAttributeJsonArray
                                .toArray(new JSONObject[artifactAttributeJsonArray.size()]);
                        // Existing attributes are cleared only when the request lists at least
                        // one, so an empty list keeps the current attributes.
                        if(artifactAttributeJsonObjects != null && artifactAttributeJsonObjects.length > 0){
                            section.getArtifactAttributes().clear();
                        }
                        for (JSONObject attributeObj : artifactAttributeJsonObjects)
                        {
                            IArtifactAttribute attribute = (IArtifactAttribute) IArtifactAttribute.HELPER_TYPE.createHelper();
                            String id = (String) attributeObj.get("id");
                            if(predefinedAttributeIdList.contains(id)){
                                attribute.setPredefinedAttributeId(id);
                            }else {
                                ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle) ICustomAttribute.ITEM_TYPE.createItemHandle(
                                                        UUID.valueOf(id), null);
                                // A custom attribute id that does not name an existing item stops
                                // the save with an error naming that id.
                                if (rSvc.itemExists(customAttributeHandle))
                                {
                                    attribute.setCustomAttribute(customAttributeHandle);
                                }
                                else
                                {
                                    throw new TeamRepositoryException(com.ibm.rqm.template.service.internal.rest.Messages.getClientString(
                                                    "Planning_TemplateRestService_9", new String[]
                                                    { id }));
                                }
                            }
                            section.getArtifactAttributes().add(attribute);
                        }
                    }
                }
                
            }
        }
        
        

        // Steps come from the first source present: the elements JSON, then for new scripts the
        // test case design HTML, then the draft's stored elements.
        if (RestUtils.isParameterSet(params.elementsJsonString))
        {

            scriptSteps
                .addAll(processScriptElementCommand(params.elementsJsonString, params.isWebUI,
                    vScript, script, projectAreaHandle, auditEvents, params));
        }
        else if (params.newScript && RestUtils.isParameterSet(params.testCaseDesignHTML))
        {

            // Steps built from design HTML replace any existing elements and used keywords on the
            // new script.
            script.getElements().clear();
            script.getUsedKeywords().clear();
            scriptSteps.addAll(convertTestCaseDesignToScriptElements(vScript,
                params.testCaseDesignHTML, params.dictionaryJsonString, projectAreaHandle));
        }
        else if (RestUtils.isParameterSet(params.draftId))
        {

            scriptSteps.addAll(getScriptStepsFromDraftItem(vScript, script, projectAreaHandle));
        }

        // The used-keyword list is rebuilt from the steps just collected, and keyword cycles are
        // checked.
        updateExeScriptkeywords(script, scriptSteps);

        // Clearing the datapool selection wins over setting one; a new selection needs the
        // datapool, the variable and the value together.
        if (params.clearDatapoolSelectionCriteria)
        {
            script.setDatapoolRecordSelectionCriteria(null);
        }
        else if(RestUtils.isParameterSet(params.datapoolVariableItemId) && RestUtils.isParameterSet(params.value) && RestUtils.isParameterSet(params.datapoolItemId)){
        	final IDatapoolRecordSelectionRestService drsSvc = (IDatapoolRecordSelectionRestService) getService(IDatapoolRecordSelectionRestService.class);
        	IDatapoolRecordSelectionCriteriaHandle drsHandle = drsSvc.postDatapoolRecordSelectionCriteria(params.datapoolItemId, params.datapoolVariableItemId, params.value);
        	script.setDatapoolRecordSelectionCriteria(drsHandle);
        }
        
        if (params.customAttributesJson != null){
        	processCustomAttributes(script, params.customAttributesJson);
        }

        // The changed script is attached to its versioned wrapper, which is what the caller saves.
        vScript.setExecutionScript(script);
        return vScript;
    }

	/**
	 * Converts the script's stored elements into new step objects with matching type, summary,
	 * content, expected result, comment, compare value, keyword and attachments.
	 */
	private List<IExecutionElement2> getScriptStepsFromDraftItem(IVersionedExecutionScriptHandle vScriptH,
			IManualExecutionScript manual, IProjectAreaHandle projArea) throws TeamRepositoryException {
		IExecutionElement2Service elem2Svc = (IExecutionElement2Service)getService(IExecutionElement2Service.class);
		List<IExecutionElement2> elem2s = new ArrayList<IExecutionElement2>();
		List<IExecutionElement> elems = manual.getElements();
		for (IExecutionElement elem : elems) {
			// The keyword is passed by item id when the element has one, and null otherwise.
			IExecutionElement2 newElem2 = elem2Svc.createExecutionElement2(vScriptH, "", elem.getSummary(), "", "",
					elem.getComment(), elem.getCompare(), elem.getKeyword() != null ? elem.getKeyword().getItemId() : null, null, projArea);
			newElem2.setElementType(elem.getElementType());
			newElem2.setContent(elem.getContent());
			newElem2.setExpectedResult(elem.getExpectedResult());
			List<IAttachmentHandle> attachments = elem.getAttachments();
			for (IAttachmentHandle attachH : attachments) {
				newElem2.getAttachments().add(attachH);
			}
			elem2s.add(newElem2);
		}
		return elem2s;
	}

	/**
	 * Writes new step objects back into the script's stored element list for a draft. Only steps
	 * past the number of existing elements are appended: with 3 elements and 5 steps, steps 4 and
	 * 5 are added. element2s must hold at least as many entries as there are elements, or subList
	 * throws.
	 */
	@SuppressWarnings("deprecation")
	private void putScriptStepsIntoDraftItem(IManualExecutionScript manual, IProjectAreaHandle projArea,
			List<IExecutionElement2> element2s) throws TeamRepositoryException {
		if (element2s == null) {
			return;
		}
		IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
		int existingElemSize = manual.getElements() != null ? manual.getElements().size() : 0;
		List<IExecutionElement2> newSteps = element2s.subList(existingElemSize, element2s.size());
		for (IExecutionElement2 elem2 : newSteps) {
			UUID keywordUUID = null;
			if (elem2.getKeyword() != null) {
				keywordUUID = elem2.getKeyword().getItemId();
			}
			IExecutionElement newElem = manualScriptSvc.createExecutionElement("", elem2.getSummary(), "", "", elem2
					.getComment(), elem2.getCompare(), keywordUUID, null, projArea);
			newElem.setElementType(elem2.getElementType());
			newElem.setContent(elem2.getContent());
			newElem.setExpectedResult(elem2.getExpectedResult());
			List<IAttachmentHandle> attachments = elem2.getAttachments();
			for (IAttachmentHandle attachH : attachments) {
				newElem.getAttachments().add(attachH);
			}
			manual.getElements().add(newElem);
		}
	}

	/**
	 * Loads or creates the script the parameters name and returns its versioned wrapper with a
	 * working copy of the script attached. It uses the same selector order as postExecutionScript:
	 * new, draft, id, external id, item id, versionable item id.
	 */
	private IVersionedExecutionScript helperGetScript(final IProcessArea processArea,
			final ParamsPostExecutionScript params) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IVersionedExecutionScript vScript = null;
		IManualExecutionScript script = null;

		IProjectAreaHandle projectArea = processArea.getProjectArea();

		if (params.newScript) {
			vScript = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
					.createExecutionScript(params.name, params.type, projectArea);

			vScript.setProcessArea(processArea);
			script = (IManualExecutionScript)vScript.getExecutionScript().getFullState();
			// A new script records the requested originator, or the caller when none is given.
			if (RestUtils.isParameterSet(params.originatorId)) {
				script.setOriginator((IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.originatorId));
			} else {
				script.setOriginator(getAuthenticatedContributor());
			}
			script.setProcessArea(processArea);
		} else {
			if (RestUtils.isParameterSet(params.draftId)) {
				vScript = getDraftItem(projectArea, params.draftId, null);

				script = (IManualExecutionScript)vScript.getExecutionScript().getFullState();
			} else if (RestUtils.isParameterSet(params.id)) {
				// The archive flag doubles as includeArchived for the id and external id lookups.
				boolean includeArchived = params.archive;
				vScript = getExecutionScriptService().findExecutionScriptWithIdAsVersionable(Integer.parseInt(params.id),
						includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
				}
				String itemId = vScript.getExecutionScript().getItemId().getUuidValue();

				// The script is fetched at the requested state id when one is given, so changes
				// build on the state the client read.
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
				script = (IManualExecutionScript)rSvc.fetchState((IAuditableHandle)itemHandle,
						IRepositoryItemService.COMPLETE).getWorkingCopy();
				vScript = (IVersionedExecutionScript)vScript.getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.externalId)) {
				boolean includeArchived = params.archive;
				vScript = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
						.findManualScriptByExternalId(params.externalId, includeArchived, projectArea);
				if (vScript == null) {
					throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
				}
				String itemId = vScript.getExecutionScript().getItemId().getUuidValue();

				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemId, params.stateId);
				script = (IManualExecutionScript)rSvc.fetchState((IAuditableHandle)itemHandle,
						IRepositoryItemService.COMPLETE).getWorkingCopy();
				vScript = (IVersionedExecutionScript)vScript.getWorkingCopy();
			} else if (RestUtils.isParameterSet(params.itemId)) {
				IItemHandle itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, params.itemId, params.stateId);
				IItem item = getUnknownItemTypeItem(itemHandle);

				if (item.getItemType().equals(IVersionedExecutionScript.ITEM_TYPE)) {
					vScript = (IVersionedExecutionScript)item.getWorkingCopy();
					itemHandle = vScript.getExecutionScript();
					itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(),
							params.stateId);
					script = (IManualExecutionScript)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE)
							.getWorkingCopy();
				} else {
					script = (IManualExecutionScript)item.getWorkingCopy();
					vScript = (IVersionedExecutionScript)getExecutionScriptService().findVersionedTestScriptCurrentState(
							script, true).getWorkingCopy();
				}
			} else if (RestUtils.isParameterSet(params.versionableItemId)) {
				IItemHandle itemHandle = getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId,
						params.versionableStateId);
				IItem item = getUnknownItemTypeItem(itemHandle);
				vScript = (IVersionedExecutionScript)item.getWorkingCopy();
				itemHandle = vScript.getExecutionScript();

				itemHandle = getItemHandle(IManualExecutionScript.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), null);
				script = (IManualExecutionScript)rSvc.fetchItem(itemHandle, IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
			}
			// For existing scripts the loaded working copy is attached to the wrapper, so callers
			// can reach it through getFullState.
			vScript.setExecutionScript(script);
		}
		return vScript;
	}

	/**
	 * Turns test case design HTML into new steps: findStepTypeUsingDictionary splits the HTML and
	 * picks a type for each part, and each part becomes one step. Null HTML gives null instead of
	 * a list.
	 */
	private List<IExecutionElement2> convertTestCaseDesignToScriptElements(IVersionedExecutionScriptHandle vScriptH,
			String testCaseDesignHTML,
			String dictionaryJsonString,
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if (testCaseDesignHTML == null) {
			return null;
		}

		String summary;
		SimpleExtensionType type;
		List<IExecutionElement2> elements = new ArrayList<IExecutionElement2>();
		String[][] steps = findStepTypeUsingDictionary(testCaseDesignHTML, dictionaryJsonString);
		if (steps != null && steps.length > 0) {
			for (int i = 0; i < steps.length; i++) {
				// Rows without a type or with blank text are skipped; these include the unfilled
				// rows at the end of the array.
				if (steps[i] != null && steps[i][0] != null && steps[i][1] != null && steps[i][1].trim().length() > 0) {
					summary = "";
					// Steps are typed by registry name, "Reporting Step" or "Execution Step", as
					// assigned during splitting.
					type = ExecutionElementTypeRegistry.getInstance().getTypeByName(steps[i][0]);

					PlainTextHandler textHandler = new PlainTextHandler();
					HTML2TextReader.parse(XMLString.createFromXMLText(steps[i][1]), textHandler);
					String plainText = textHandler.getText();

					// The summary is the plain text cut to 50 characters, trimmed, and for longer
					// text cut back at the last space so no word is split. If nothing is left, the
					// first 50 characters of the raw HTML are used.
					summary = plainText.length() <= 50 ? plainText : plainText.substring(0, 50);
					summary = summary.trim();

					int indexOfSpace = summary.lastIndexOf(" ");
					if (plainText.length() > 50 && indexOfSpace > -1) {
						summary = summary.substring(0, summary.lastIndexOf(" "));
					}
					if (summary.length() == 0) {
						summary = steps[i][1].length() <= 50 ? steps[i][1] : steps[i][1].substring(0, 50);
					}

					// The step keeps the full HTML as its content and gets only the generated
					// summary.
					IExecutionElement2 element2 = ((IExecutionElement2Service)getService(IExecutionElement2Service.class))
							.createExecutionElement2(vScriptH, type.getId(), summary, steps[i][1], null, null, null,
									null, null, projectArea);
					element2.setContextId(IContext.PUBLIC);
					elements.add(element2);
				}
			}
			return elements;
		}
		return elements;
	}

	/**
	 * Normalizes the given step description by handling missing formatting. If
	 * it cannot normalize the text, the original HTML is returned.
	 * 
	 * @param stepDescription
	 * @return The String array of copies of strings stepDescription. When an
	 *         element of stepDescription could not be normalized, the array
	 *         element will have the value of the unchanged stepDescription
	 *         element.
	 */
	private String[] handleMissingFormatingTags(String[] stepDescription) {
		for (int i = 0; i < stepDescription.length; i++) {
			String normalizedText = stepDescription[i];

			try {
				normalizedText = cleanXml(stepDescription[i]);
			} catch (Exception e) {
				log.trace(Messages.getClientString("ManualExecutionScriptRestService.31",
						new Object[] { stepDescription[i] }), e);
			}
			stepDescription[i] = normalizedText;
		}

		return stepDescription;
	}

	/*
	 * Normalizes dirtyXml by inserting closing tags when necessary. If no
	 * normalization is possible, dirtyXml is returned.
	 */
	private String cleanXml(String dirtyHtml) throws TeamRepositoryException {
		List<Insertion> insertions = new ArrayList<Insertion>();
		Stack<String> tags = new Stack<String>();

		String startTag = "<\\s*\\w.*?>";
		// a tag of the form <p />
		String startAndEndTag = "<\\s*\\w.*?/>";
		String endTag = "</\\s*\\w.*?>";
		// Matches any start or end tag whose name starts with a word character; the lazy .*? stops
		// at the first '>'.
		String anyTag = "</?\\s*\\w.*?>";
		Pattern pattern = Pattern.compile(anyTag);
		Matcher matcher = pattern.matcher(dirtyHtml);

		while (matcher.find()) {
			String tag = matcher.group();

			// Do nothing if <img .. />
			if (tag.matches(startAndEndTag)) {
				// NO OP
				continue;
			}
			// add start tags to stack for later analysis
			else if (tag.matches(startTag)) {
				tags.push(tag);
			}
			// check for a corresponding start tag and correct if needed
			else if (tag.matches(endTag)) {
				normalizeRec(tags, tag, insertions, matcher);
			}
		}

		// Close the start tags that have not found their closing tag.
		while (!tags.empty()) {
			// Start tags never closed are closed at the end of the text, innermost first, because
			// they come off the stack in that order.
			insertions.add(new Insertion(dirtyHtml.length(), tags.pop().replace("<", "</")));
		}

		// Sorting keeps edits at the same offset in the order they were added. Applying from the
		// last to the first then puts "</b>" before "</p>" when both are inserted at one offset.
		Collections.sort(insertions);

		// Modify the input based on the collected insertions and deletions
		StringBuilder sb = new StringBuilder(dirtyHtml);
		// Edits are applied from the highest offset down, so each edit leaves the offsets of the
		// remaining ones valid. "<p><b>x</p>" becomes "<p><b>x</b></p>", and "abc</p>" becomes
		// "abc".
		for (int j = insertions.size() - 1; j >= 0; j--) {
			Insertion ins = insertions.get(j);
			if (ins.isRemoval) {
				sb.delete(ins.startPosition, ins.startPosition + ins.literal.length());
			} else {
				sb.insert(ins.startPosition, ins.literal);
			}
		}
		return sb.toString();
	}

	/*
	 * Fixes the normalization of catastrophic end tags For example: a tag that
	 * closes the most recently opened tag is not a problem. The abnormal case is
	 * a closing tag that jumps across other open tags. For example, the
	 * </someOpenTag> below jumps across the open font, strong and table tags
	 * before it:
	 * 
	 * <pre><code>
	 * a jump  -> <table> 
	 *              <tr><td>
	 *              <strong>
	 *              <font color="red">
	 *                Text in red inside a strong inside a table
	 *              </someOpenTag>
	 *              </strong></table></td></tr>
	 * </code></pre>
	 */
	private void normalizeRec(Stack<String> tags, String tag, List<Insertion> insertions, Matcher matcher) {
		// With no open tags, an end tag has nothing to close and is marked for removal at its
		// match position.
		if (tags.isEmpty()) {
			// The input is not well normalized after this error.
			insertions.add(new Insertion(matcher.start(), tag, true));
			return;
		}

		boolean startTagFound = false;
		String lastStartTag = tags.peek();
		// The end tag becomes a start-tag prefix without '>', so start tags that carry attributes
		// still match.
		String possibleStartTag = tag.replace("</", "<");

		// Example: '<a href="#foo" class="moo">' will be treated as '<a href="#foo"
		// class="moo"' which should be sufficient
		possibleStartTag = possibleStartTag.replace(">", "");

		// The stack is scanned from bottom to top, and any open tag containing the prefix counts
		// as the matching start tag.
		for (String tagElement : tags.toArray(new String[] {})) {
			if (tagElement.indexOf(possibleStartTag) < 0) {
				continue;
			}
			startTagFound = true;

			// Possibly fix an inner jump.
			if (!lastStartTag.regionMatches(1, tag, 2, tag.length() - 3)) {
				String possibleEndTag = lastStartTag.replace("<", "</");
				insertions.add(new Insertion(matcher.start(), possibleEndTag));

				tags.pop();
				// handle rare case of a catastrophic closing tag that is
				// the
				// closing of more than one pair of open and close tag
				// with inner jumps in between them.
				normalizeRec(tags, tag, insertions, matcher);
			} else {
				tags.pop();
			}
			break;
		}
		// An end tag with no matching open tag anywhere on the stack is marked for removal.
		if (!startTagFound) {
			// The input is not well normalized after this error.
			insertions.add(new Insertion(matcher.start(), tag, true));
			return;
		}
	}

	/**
	 * Breaks up the the inputed text got formatted into different sections
	 * 
	 */
	private String[] separateStringUsingP(String text) {
		// Splits HTML into step fragments at each closing p tag, adds "</p>" back to every piece,
		// and splits each piece again at br tags. "<p>a</p><p>b<br/>c</p>" gives "<p>a</p>",
		// "<p>b" and "c</p>". Text without a closing p gives an empty array.
		String[] pArray = new String[0];
		String[] finalArray;
		ArrayList<String> finalList = new ArrayList<String>();
		if (text.contains("</p>") || text.contains("</P>")) {
			pArray = text.split("</p>|</P>");
			if (pArray.length > 1) {
				for (String line : pArray) {
					line = line + "</p>";
					// Matches br tags in opening, closing and self-closing form, with or without
					// attributes.
					String brTag = "</?br((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";
					String[] brArray = line.split(brTag);
					if (brArray.length > 1) {
						for (String brLine : brArray) {
							finalList.add(brLine);
						}
					} else {
						finalList.add(line);
					}
				}
			} else {
				// A single paragraph is returned unsplit, even if it contains br tags.
				finalList.add(text);
			}
		}
		finalArray = finalList.toArray(new String[finalList.size()]);
		return finalArray;
	}

	/**
	 * Splits design HTML into step texts and types each one. The result has one row of two strings
	 * per description: the step type name and the HTML. Only the first rows are filled; rows left
	 * over after blank descriptions are skipped stay null.
	 */
	private String[][] findStepTypeUsingDictionary(String testCaseDesignHTML, String dictionaryJsonString)
		throws TeamRepositoryException {
		if (log.isTraceEnabled()) {
			log.trace(new StringBuilder("ENTRY:").append(ManualExecutionScriptRestService.class)
					.append("findStepTypeUsingDictionary(testCaseDesignHTML::>").append(testCaseDesignHTML)
					.append("<::dictionaryJsonString::>").append(dictionaryJsonString).append("<:: ").append(")")
					.toString());
		}

		// Reporting keywords come from the dictionary's "rpValues" entry, lower-cased; without a
		// dictionary every step becomes an execution step.
		String[] reportingPoints = dictionaryJsonString == null ? new String[0] : stepTypeFindersFromJSONString(
				dictionaryJsonString, "rpValues");

		String[] descriptions = null;
		// Remove empty paragraph tags because we don't want empty steps
		testCaseDesignHTML = testCaseDesignHTML.replaceAll("<p><br(/>|>)</p>", "");
		String brTag = "</?br((\\s+\\w+(\\s*=\\s*(?:\".*?\"|'.*?'|[^'\">\\s]+))?)+\\s*|\\s*)/?>";

		// Splitting rules in order: closing paragraph tags, then br tags, then line breaks for
		// HTML pasted from a word processor.
		if (testCaseDesignHTML.contains("</p>") || testCaseDesignHTML.contains("</P>")) {
			descriptions = separateStringUsingP(testCaseDesignHTML);
		} else if (testCaseDesignHTML.split(brTag).length > 1) {
			descriptions = testCaseDesignHTML.split(brTag);
		} else if ((testCaseDesignHTML.contains("<w:WordDocument>") || testCaseDesignHTML
				.contains("content=\"Word.Document\""))) {
			// For word-processor HTML, everything before the first paragraph tag is dropped when
			// the tag is not at the start.
			if (testCaseDesignHTML.indexOf("<p") > 0) {
				testCaseDesignHTML = testCaseDesignHTML.substring(testCaseDesignHTML.indexOf("<p"), testCaseDesignHTML
						.length());
			}
			descriptions = testCaseDesignHTML.split("\n");
		}

		// Split fragments have their tags repaired; when nothing was split, the whole HTML becomes
		// a single description.
		if (descriptions != null && descriptions.length != 0) {
			handleMissingFormatingTags(descriptions);
		} else {
			descriptions = new String[1];
			descriptions[0] = testCaseDesignHTML;
		}

		String[][] stepTypeDescriptionMapping = new String[descriptions.length][2];
		boolean foundMatch = false;

		int stepNum = 0;
		for (int i = 0; i < descriptions.length; i++) {
			// A fresh textHandler is used for each description, so no text from one parse carries
			// into the next.
			PlainTextHandler textHandler = new PlainTextHandler();
			HTML2TextReader.parse(XMLString.createFromXMLText(descriptions[i]), textHandler);
			String plainText = textHandler.getText().toLowerCase(Locale.ROOT);

			// A description is skipped only when both its plain text and its raw HTML are blank.
			if (!(plainText.trim().length() == 0 && descriptions[i].toString().trim().length() == 0)) {
				foundMatch = false;

				if (!foundMatch) {
					// if it contains a reporting point keyword
					for (int j = 0; j < reportingPoints.length; j++) {
						// Matching is a lower-case substring test. With the dictionary value
						// "verify", "Verify the dialog closes" becomes a reporting step and "Click
						// OK" an execution step.
						if (plainText.contains(reportingPoints[j])) {
							foundMatch = true;
							stepTypeDescriptionMapping[stepNum][0] = "Reporting Step";
							break;
						}
					}
				}
				if (!foundMatch) {
					stepTypeDescriptionMapping[stepNum][0] = "Execution Step";
				}
				stepTypeDescriptionMapping[stepNum][1] = descriptions[i];
				stepNum++;
			}

		}

		return stepTypeDescriptionMapping;
	}

	/**
	 * Finds a section of the script by id, falling back to the template's sections when the script
	 * has none; returns null when no section has that id.
	 */
	@Override
	protected ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException {
		IManualExecutionScript testscript = (IManualExecutionScript)item;
		List<ISection> sections = testscript.getManualScriptSections();
		if (sections == null || sections.isEmpty()) {
			IManualExecutionScriptService msSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
			ITemplate template = msSvc.getTemplateFromScript(testscript);
			sections = ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
					.getSectionFromScriptTemplate(template);
		}
		for (ISection section : sections) {
			if (section.getId().equals(id)) {
				return section;
			}
		}
		return null;
	}

	/**
	 * Reads a list of values from the dictionary JSON: the first array element must be an object
	 * whose key type holds an object with a "value" array.
	 * [{"rpValues":{"value":["Verify","Check"]}}] gives ["verify","check"].
	 */
	private String[] stepTypeFindersFromJSONString(String dictionaryJsonString, String type)
		throws TeamRepositoryException {
		JSONArray jsArray = JSONUtil.toJSONArray(dictionaryJsonString);
		JSONObject data = (JSONObject)jsArray.get(0);
		JSONObject itemObject = (JSONObject)data.get(type);
		JSONArray values = (JSONArray)itemObject.get("value");
		String[] arrayvalues = new String[values.size()];
		int i = 0;
		for (Iterator<?> iterator = values.iterator(); iterator.hasNext();) {
			String object = iterator.next().toString();
			arrayvalues[i++] = object.toLowerCase(Locale.ROOT);

		}
		return arrayvalues;
	}

	/**
	 * Creates a snapshot after checking the snapshot create permission in the request's process
	 * context; the project area is taken from the script's own process area.
	 */
	private IVersionedExecutionScript createSnapshot(final ParamsPostExecutionScript params,
			IVersionedExecutionScript vScript) throws TeamRepositoryException {

		ProcessAreaRepository processRepository = makeProcessAreaRepository();
		IPermissionService perm = (IPermissionService)this.getService(IPermissionService.class);
		perm.assertPermissionProcessArea(ProcessUtil.getProcessContext(params).getUuidValue(),
				"com.ibm.rqm.planning.testscript.snapshot", "create");
		IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(vScript.getProcessArea());

		return ((IExecutionScriptService)getService(IExecutionScriptService.class)).createSnapshot(vScript,
				params.snapshotName, params.snapshotDescription, projectArea, null);
	}

	/**
	 * Saves one item of a transaction document through postExecutionScriptDTO and reports success
	 * with the saved versionable id and the DTO.
	 */
	@Override
	public ITransactionStatus save(TransactionItem txItem, ParamsPostExecutionScript params)
			throws TeamRepositoryException {
		final ExecutionScriptDTO dto = postExecutionScriptDTO(params);
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(dto.getVersionableItemId()), (EObject) dto);
	}

	/**
	 * Link additions need no follow-up for scripts, so this method does nothing.
	 */
	public void linkAdded(IReference linkToken) throws TeamRepositoryException {

	}

	@Override
	public ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts) throws TeamRepositoryException {
		return toSummaryDTO(vts, false);
	}

	/**
	 * Builds the summary options with only the traceability flag set and leaves out the parent
	 * test case.
	 */
	private ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts, boolean isTraceabilityViewType)
			throws TeamRepositoryException {

		final IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		paramWrapper.traceabilityViewType = isTraceabilityViewType;

		return toSummaryDTO(vts, paramWrapper, null);
	}

	/**
	 * Converts each script to a summary and logs the time taken. Requirement links from the link
	 * index are added only when the list is not empty, a global configuration is given, the
	 * traceability view is asked for and the project has multi-stream enabled.
	 */
	private ExecutionScriptSummaryDTO[] toSummaryDTO(IVersionedExecutionScript[] vts,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper, ITestCase parentTestCase)
			throws TeamRepositoryException {

		String clazz = ManualExecutionScriptRestService.class.getSimpleName();
		String method = "toSummaryDTO";
		long begin = System.currentTimeMillis();

		List<ExecutionScriptSummaryDTO> summaryDTOs = new ArrayList<ExecutionScriptSummaryDTO>();
		for (IVersionedExecutionScript vt : vts) {
			summaryDTOs.add(scriptToSummaryDTO(vt, false, paramWrapper, parentTestCase));
		}

		// The project area parameter is preferred, with the process area parameter used when it is
		// absent.
		String currentProjectArea = (paramWrapper.projectArea != null) ? paramWrapper.projectArea
				: paramWrapper.processArea;

		if (vts.length > 0 && paramWrapper.gcConfigValue != null && paramWrapper.traceabilityViewType
				&& isPLEMultiStreamEnabledInProject(currentProjectArea)) {

			addLinkIndexLinksToDTO(currentProjectArea, paramWrapper.gcConfigValue, vts, null, summaryDTOs,
					"http://galbenia.net/ns/ccm#Implements");
		}

		log.debug(clazz + "." + method + ": completed (for " + summaryDTOs.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return summaryDTOs.toArray(new ExecutionScriptSummaryDTO[summaryDTOs.size()]);
	}

	/**
	 * Like the full summary, but with light set, so contributors, categories, parents, keywords
	 * and copy information are not looked up.
	 */
	@Override
	public ExecutionScriptSummaryDTO[] toMinimalDTO(IVersionedExecutionScript[] vts) throws TeamRepositoryException {
		String clazz = ManualExecutionScriptRestService.class.getSimpleName();
		String method = "toMinimalDTO";
		long begin = System.currentTimeMillis();

		IPagedSearchRestService.PagedSearchParamWrapper paramWrapper = new IPagedSearchRestService.PagedSearchParamWrapper();
		paramWrapper.traceabilityViewType = false;
		List<ExecutionScriptSummaryDTO> summaryDTOs = new ArrayList<ExecutionScriptSummaryDTO>();
		for (IVersionedExecutionScript vt : vts) {
			summaryDTOs.add(scriptToSummaryDTO(vt, true, paramWrapper, null));
		}

		log.debug(clazz + "." + method + ": completed (for " + summaryDTOs.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return summaryDTOs.toArray(new ExecutionScriptSummaryDTO[summaryDTOs.size()]);
	}

	/**
	 * Converts each script to a full DTO with the same options, not as a draft, and logs the time
	 * taken.
	 */
	public ExecutionScriptDTO[] toDTO(IVersionedExecutionScript[] vts, ParamsScriptToDTO paramToDTO)
			throws TeamRepositoryException {

		String clazz = TestCaseRestService.class.getSimpleName();
		String method = "toDTO[]";
		long begin = System.currentTimeMillis();

		List<ExecutionScriptDTO> dtos = new ArrayList<>();
		for (IVersionedExecutionScript vs : vts) {
			dtos.add(toDTO(vs, paramToDTO, false));
		}

		log.debug(clazz + "." + method + ": completed (for " + dtos.size() + " test scripts): "
				+ (System.currentTimeMillis() - begin) + "ms");

		return dtos.toArray(new ExecutionScriptDTO[dtos.size()]);
	}

	// pass the state id for the execution script, to get the old values
	public ExecutionScriptDTO executionScriptStateToDTO(IVersionedExecutionScript vScript, String scriptStateID)
			throws TeamRepositoryException {

		// 1. get the state
		IExecutionScriptHandle statehandle = (IExecutionScriptHandle) getStateHandle(vScript.getExecutionScript()
				.getItemType(), vScript.getExecutionScript().getItemId().getUuidValue(), scriptStateID);
		IExecutionScript stateScript = (IExecutionScript) getService(IRepositoryItemService.class).fetchState(
				statehandle, null);

		// 2. translate to DTO
		ExecutionScriptDTO dto = toDTOCommon(vScript, stateScript, null);
		if (dto.isPurged()) {
			return dto;
		}

		if (stateScript instanceof IManualExecutionScript) {
			IManualExecutionScript manual = (IManualExecutionScript) stateScript;
			IManualExecutionScriptStepLookup lookup = getService(IManualExecutionScriptStepLookupService.class)
					.findScriptStepLookupByScript_StateId(manual, UUID.valueOf(scriptStateID));

			// Steps come from the step lookup for that state. Archived steps are shown in full
			// only when the versioned script itself is archived.
			List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
			if (elem2helpers != null && elem2helpers.size() > 0) {
				ExecutionElementDTO[] elementsDTO = element2sToDTOs(elem2helpers, vScript,
						manual.getExecutionVariables(), lookup.getManualExecutionScript(),
						lookup.getScriptStateIdentifier(), vScript.isArchived());
				((ManualExecutionScriptDTO) dto).getElements().addAll(Arrays.asList(elementsDTO));
			}
		} else if (stateScript instanceof IRemoteExecutionScript) {
			IRemoteExecutionScript remote = (IRemoteExecutionScript) stateScript;
			RemoteExecutionScriptDTO remoteDto = (RemoteExecutionScriptDTO) dto;
			remoteDto.getProperties().addAll(propertiesToDTO(remote.getProperties()));
			remoteDto.setAdapterId(remote.getAdapterId());
			remoteDto.setFullPath(remote.getFullPath());
			remoteDto.setManagedByAdapter(remote.isManagedByAdapter());
			remoteDto.setRelativePath(remote.getRelativePath());
			remoteDto.setSharePrefix(remote.getSharePrefix());
			Map<String, IVariableValue> inputParamMap = remote.getInputParameters();
			Set<String> inputParams = inputParamMap.keySet();
			for (String paramName : inputParams) {
				IVariableValue value = inputParamMap.get(paramName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(paramName);
				varDto.setValue(value.getValue());
				remoteDto.getInputParameters().add(varDto);
			}
		}
		
		return dto;
	}

	private IExecutionScriptService getExecutionScriptService() {
		return getService(IExecutionScriptService.class);
	}

	/**
	 * Builds one summary DTO. isPrintCmd returns only the versionable id; purged scripts skip the
	 * state, team and datapool data; light skips the contributor, category, parent and keyword
	 * lookups. Configuration info and the step count are always set.
	 */
	protected ExecutionScriptSummaryDTO scriptToSummaryDTO(IVersionedExecutionScript vSript, boolean light,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper, ITestCase parentTestCase)
			throws TeamRepositoryException {

		IExecutionScriptService scriptSvc = getService(IExecutionScriptService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IExecutionScript script = scriptSvc.getExecutionScript(vSript);
		ExecutionScriptSummaryDTO dto = RestFactory.eINSTANCE.createExecutionScriptSummaryDTO();
		dto.setVersionableItemId(vSript.getItemId().getUuidValue());

		if (paramWrapper.isPrintCmd) {
			// nothing else to do here. rest of the function should do any
			// processing that is required for rendering data only.
			return dto;
		}

		dto.setId(script.getId());
		dto.setItemId(script.getItemId().getUuidValue());
		dto.setLocked(script.isLocked());
		// A snapshot's name gets a postfix from its snapshot info, and the snapshot's own name and
		// revision are added.
		if (vSript.isSnapshot() && !vSript.isPurged()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(vSript);
			dto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
			dto.setSnapshotInfoName(vSript.getName());
			dto.setSnapshotInfoRevision(vSript.getRevision());
		} else {
			dto.setName(script.getName());
		}

		SimpleExtensionType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
		dto.setScriptTypeId(type.getId());
		dto.setScriptTypeName(type.getName());
		if (vSript.modified() != null) {
			// The modified time is sent as milliseconds since the epoch, written as a decimal
			// string.
			dto.setModified(Long.toString(vSript.modified().getTime()));
		}

		if (!vSript.isPurged()) {
			String[] ta = getTeamAreaData(script.getProcessArea());
			if (ta != null) {
				dto.setTeamArea(ta[0]);
				dto.setTeamAreaName(ta[1]);
			}

			if (paramWrapper.resolveCustomAttributes) {
				dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(script));
			}

			dto.setState(script.getState());
			dto.setStateId(script.getStateId().getUuidValue());
		}
		dto.setArchived(script.isArchived());
		dto.setPurged(vSript.isPurged());

		if (!light) {
			IContributorHandle modifiedBy = vSript.getModifiedBy();
			// The modifier is looked up only for archived or purged scripts.
			if (modifiedBy != null && (vSript.isArchived() || vSript.isPurged())) {
				IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
			}

			ProcessAreaRepository processRepository = makeProcessAreaRepository();
			IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(script.getProcessArea());

			if (!vSript.isPurged()) {
				// The owner helper is used so that a script without an owner still yields a
				// contributor for the name and item id fields.
				IContributor owner = getOwnerByHandleOrUnnasignedWhenNull(script.getOwner());
				dto.setOwnerName(owner.getName());
				dto.setOwnerItemId(owner.getItemId().getUuidValue());

				if (script.getOriginator() != null) {
					IContributor createdBy = (IContributor) rSvc.fetchItem(script.getOriginator(), null);
					dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
				}

				if (paramWrapper.resolveCategories) {
					ICategoryHandle[] keywordHandles = (ICategoryHandle[]) script.getCollections().toArray(
							new ICategoryHandle[script.getCollections().size()]);
					CategoryDTO[] categoryDTOs = categoriesToDTO(keywordHandles,
							getService(ICategoryRestService.class), getExecutionScriptService(), script, projectArea,
							true);
					dto.getCategories().addAll(Arrays.asList(categoryDTOs));
				}
			}

			if (paramWrapper.resolveParentTestCases) {
				IVersionedTestCase[] parentTestCases = getService(ITestCaseService.class).findTestCasesByTestScript(
						projectArea, vSript);
				if (parentTestCases.length > 0) {
					TestCaseSummaryDTO[] caseDTOs = testCasesToSummaryDTOs(parentTestCases);
					dto.getTestCaseSummary().addAll(Arrays.asList(caseDTOs));
				}
			}

			if (paramWrapper.resolveParentKeywords) {
				IKeyword[] parentKeywords = getService(IKeywordService.class).findAllKeywordsWithScript(vSript,
						projectArea);
				if (parentKeywords.length > 0) {
					KeywordSummaryDTO[] keywordDTOs = keywordToSummaryDTOs(parentKeywords);
					dto.getKeywordSummary().addAll(Arrays.asList(keywordDTOs));
				}
			}

			if (paramWrapper.resolveUsedKeywords) {
				List<IItemHandle> keywordHandles = script.getUsedKeywords();
				if (keywordHandles.size() > 0) {
					IItem[] items = rSvc.fetchItems(keywordHandles.toArray(new IItemHandle[keywordHandles.size()]),
							null);
					List<IItem> keywords = Arrays.asList(items);
					KeywordSummaryDTO[] keywordDTOs = keywordToSummaryDTOs(keywords
							.toArray(new IKeyword[keywords.size()]));
					dto.getUsedKeywordSummary().addAll(Arrays.asList(keywordDTOs));
				}
			}
			addCopiedArtifactsToDTO(vSript, dto);
		}

		if (!vSript.isPurged()) {
			ILinkService lSvc = getService(ILinkService.class);
			ILinkServiceLibrary library = (ILinkServiceLibrary) lSvc.getServiceLibrary(ILinkServiceLibrary.class);
			String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(library, rSvc, script);
			if (datapoolItemId != null) {
				dto.setDatapoolItemId(datapoolItemId);

				// Get the record selection from the test case, if any
				IDatapoolRecordSelectionCriteriaHandle testCaseRecordSelectionHandle = null;
				List<IScriptDatapoolRecordSelectionMap> scriptRecordMap = null;
				// The test case's record selection is found by matching the script in its
				// selection map, and it is added only if it uses the same datapool as the script.
				if (parentTestCase != null) {
					scriptRecordMap = parentTestCase.getScriptDatapoolRecordSelectionMap();
				}
				if (scriptRecordMap != null) {
					for (IScriptDatapoolRecordSelectionMap sdrs : scriptRecordMap) {
						if (sdrs.getExecutionScript().sameItemId(script)) {
							testCaseRecordSelectionHandle = sdrs.getRecordSelectionCriteria();
							break;
						}
					}
				}
				if (testCaseRecordSelectionHandle != null) {
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(
							testCaseRecordSelectionHandle, null);
					if (datapoolItemId.equals(selection.getDatapool().getItemId().getUuidValue())) {
						DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE
								.createDatapoolRecordSelectionDTO();
						selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
						selectionDTO.setValue(selection.getValue());
						selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc,
								selection.getDatapoolVariable()));
						dto.setTestCaseRecordSelection(selectionDTO);
					}
				}

				// Get the record selection from the script, if any
				IDatapoolRecordSelectionCriteriaHandle selectionHandle = script.getDatapoolRecordSelectionCriteria();
				if (selectionHandle != null) {
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria) rSvc.fetchItem(
							selectionHandle, null);
					DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());
					selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc,
							selection.getDatapoolVariable()));
					dto.setDatapoolRecordSelection(selectionDTO);
				}
			}

			// Add in link types
			if (paramWrapper.traceabilityViewType) {
				// A revision above zero marks the item as a snapshot, which selects the snapshot
				// variant of the test step requirement link type.
				addLinksTypeToDTO(dto,
						getValidatesRequirementLinkTypeDTO(script, (vSript.getRevision() > 0) ? true : false));
			}
		}

		IQualityManagerConfigurationExecutionService configSvc = getService(IQualityManagerConfigurationExecutionService.class);
		dto.setFgc(configSvc.getFGCInfoDTO((vSript)));

		dto.setScriptStepCount(vSript.getScriptStepCount());

		return dto;

	}
	
	/**
	 * Builds test case summaries. When a test case's full state is not loaded, snapshots are read
	 * at their version state and other test cases at their current state. Modifier and modified
	 * time are added only for archived or purged test cases.
	 */
	protected TestCaseSummaryDTO[] testCasesToSummaryDTOs(
			IVersionedTestCase[] vTestCases) throws TeamRepositoryException {
		
		String clazz = TestSuiteRestService.class.getSimpleName();
		String method = "toDTO[]";
		long start = System.currentTimeMillis();
		
		IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		TestCaseSummaryDTO[] dtos = new TestCaseSummaryDTO[vTestCases.length];
		int x = 0;
		for(IVersionedTestCase versionable : vTestCases) {
			ITestCase testCase = (ITestCase)versionable.getTestCase().getFullState();
			if(testCase == null) {
				if(versionable.isSnapshot() && !versionable.isPurged()) {
					IAuditableHandle testCaseHandle = (IAuditableHandle)ITestCase.ITEM_TYPE.createItemHandle(versionable.getTestCase().getItemId(), versionable.getVersionStateId());
					testCase = (ITestCase)repoService.fetchState(testCaseHandle, null);
				} else {
					testCase = (ITestCase)repoService.fetchItem(versionable.getTestCase(), null);
				}
			}
			TestCaseSummaryDTO caseDto = RestFactory.eINSTANCE.createTestCaseSummaryDTO();
			caseDto.setName(testCase.getName());
			caseDto.setItemId(testCase.getItemId().getUuidValue());
			caseDto.setVersionableItemId(versionable.getItemId().getUuidValue());
			caseDto.setId(testCase.getId());
			caseDto.setArchived(versionable.isArchived());
			caseDto.setPurged(versionable.isPurged());
			
			if(versionable.isArchived() || versionable.isPurged()){
				IContributorHandle modifiedBy = versionable.getModifiedBy();
				if(modifiedBy != null){
					IContributor contributor = (IContributor)repoService.fetchItem(versionable.getModifiedBy(), null);
					caseDto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
				}
				if(versionable.modified() != null){
					caseDto.setModified(Long.toString(versionable.modified().getTime()));
				}
			}
	
			dtos[x] = caseDto;
			x++;
		}
		log.debug(clazz+"."+method+": completed toDTO (for "+dtos.length+" test cases): "+(System.currentTimeMillis()-start)+"ms");
		return dtos;
	}
	
	/**
	 * Copies the name, item id and numeric id of each keyword into a summary, keeping the order.
	 */
	public KeywordSummaryDTO[] keywordToSummaryDTOs(IKeyword[] keywords)
			throws TeamRepositoryException {
		
		String clazz = TestSuiteRestService.class.getSimpleName();
		String method = "toDTO[]";
		long start = System.currentTimeMillis();
		
		KeywordSummaryDTO[] dtos = new KeywordSummaryDTO[keywords.length];
		int x = 0;
		for(IKeyword keyword : keywords) {
			KeywordSummaryDTO keywordDto = RestFactory.eINSTANCE
					.createKeywordSummaryDTO();
			keywordDto.setName(keyword.getName());
			keywordDto.setItemId(keyword.getItemId().getUuidValue());
			keywordDto.setId(keyword.getId());
	
			dtos[x] = keywordDto;
			x++;
		}
		log.debug(clazz+"."+method+": completed toDTO (for "+dtos.length+" test cases): "+(System.currentTimeMillis()-start)+"ms");
		return dtos;
	}
	
	/**
	 * A null link type DTO means there are no links, so nothing is added.
	 */
	private void addLinksTypeToDTO(ExecutionScriptSummaryDTO dto, TestArtifactLinkTypeDTO linkTypeDTO) throws TeamRepositoryException {
		if(linkTypeDTO != null){
			dto.getLinkTypeDTOs().add(linkTypeDTO);
		}
	}
	/**
	 * Gathers the requirement links of all steps of a manual script under one link type DTO,
	 * listing each target URL once; returns null when no link was found, which is always the case
	 * for scripts that are not manual.
	 */
	private TestArtifactLinkTypeDTO getValidatesRequirementLinkTypeDTO(IExecutionScript script, boolean isSnapshot) throws TeamRepositoryException {
		ILinkService linkSvc = (ILinkService)this.getService(ILinkService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class);
		
		String linkTypeString = null;
		if(!isSnapshot){
			linkTypeString = "com.ibm.rqm.calmrequirement.linkType.testStep";
		}
		else{
			linkTypeString = "com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot";
		}
		TestArtifactLinkTypeDTO linkTypeDTO = this.linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeString).getTargetEndPointDescriptor());

		if(script instanceof IManualExecutionScript){
			IManualExecutionScript manualScript = (IManualExecutionScript)script;
			// The step lookup is keyed by the script's resolved state id, so the steps are those
			// of that state.
			UUID scriptStateId = CommonUtils.resolveStateId(manualScript, rSvc);
			IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(manualScript, scriptStateId);
			//Use a set to avoid UI display duplicates for the same calmLink
			Set<String> calmLinksSet = new HashSet<String>();
			List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
			for(IExecutionElement2Helper helper :  helpers){
				IExecutionElement2Handle elementH = helper.getElement2();
				List<ILink> existingCalmReqLinks = null;
				if(!isSnapshot){
					existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", elementH, linkSvc) ;
				}
				else{
					// Snapshot links are stored against the step's state, so a state handle is
					// built for the link query.
					StateHandle fakeHandle = new StateHandle(helper.getElement2StateIdentifier(), IExecutionElement2.ITEM_TYPE);
					existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeHandle, linkSvc) ;
				}
				for(ILink link : existingCalmReqLinks){
					IReference target = link.getTargetRef();
					if(target.isItemReference()){

						IItemReference ref = (IItemReference)link.getTargetRef();
						IItemHandle handle = ref.getReferencedItem();
						IItem item = rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
						EObject eobject = (EObject)item.getAdapter(EObject.class);
						// The target's "calmLink" value is read through the EMF structural feature
						// of that name, so any target item type that has that feature works.
						EStructuralFeature calmLinkFeature = eobject.eClass().getEStructuralFeature("calmLink");
						String calmLink = (String)eobject.eGet(calmLinkFeature);
						if(!calmLinksSet.contains(calmLink)){
							TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
							linkDTO.setUrl(calmLink);
							linkDTO.setComment(ref.getComment());
							calmLinksSet.add(calmLink);
							linkTypeDTO.getLinkDTOs().add(linkDTO);
						}
					}
				}

			}
		}
		if(linkTypeDTO.getLinkDTOs().isEmpty()){
			return null;
		}
		return linkTypeDTO;
	}
	
	/**
	 * Builds the full DTO. toDTOCommon supplies the shared fields; manual scripts add their
	 * template, steps, optional snapshot info and datapool selection; remote scripts add adapter
	 * data and their favourite machine. Purged scripts return right after the shared fields.
	 */
	private ExecutionScriptDTO toDTO(IVersionedExecutionScript vScript, ParamsScriptToDTO dtoParam, boolean isFromDraft) throws TeamRepositoryException {
		if(dtoParam == null){
			dtoParam = new ParamsScriptToDTO();
		}
		
		IExecutionScriptService scriptSvc = (IExecutionScriptService)this.getService(IExecutionScriptService.class);
		IExecutionScript script = scriptSvc.getExecutionScript(vScript);
		IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
		
		ExecutionScriptDTO dto = this.toDTOCommon(vScript, script, dtoParam);
		if (dto.isPurged()) {
			return dto;
		}
		if(script instanceof IManualExecutionScript){
			IManualExecutionScript manual = (IManualExecutionScript)script;
			if(manual.getTemplate() != null){
				((ManualExecutionScriptDTO)dto).setTemplateItemId(manual.getTemplate().getItemId().getUuidValue());
			}
			
			// Stored scripts take their steps from the step lookup at the version state; drafts
			// take them from the elements saved in the draft content.
			if(!isFromDraft){
				UUID scriptStateId = vScript.getVersionStateId();
				IManualExecutionScriptStepLookup lookup = ((IManualExecutionScriptStepLookupService)this.getService(IManualExecutionScriptStepLookupService.class)).findScriptStepLookupByScript_StateId(manual, scriptStateId);
				List<IExecutionElement2Helper> elem2helpers = lookup.getElement2Helpers();
				if(elem2helpers != null && elem2helpers.size() > 0) {
					ExecutionElementDTO[] elementsDTO = this.element2sToDTO(elem2helpers, vScript);
					((ManualExecutionScriptDTO)dto).getElements().addAll(Arrays.asList(elementsDTO));
				}
			}else {
				List<IExecutionElement> elems = manual.getElements();
				if(elems != null && elems.size() > 0) {		
					ExecutionElementDTO[] elementsDTO = this.elementsToDTO(elems, vScript, dtoParam.includeArchivedAttachments);
					((ManualExecutionScriptDTO)dto).getElements().addAll(Arrays.asList(elementsDTO));
				}
			}
			if(dtoParam.includeSnapshotInfo){
				SnapshotInfo ssInfo = createSnapshotInfo(vScript);
				dto.setSnapshotInfo(ssInfo);
			}
			ILinkServiceLibrary linkSvc = (ILinkServiceLibrary)((ILinkService)this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
			String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
			
			if(datapoolItemId != null){
				dto.setDatapoolItemId(datapoolItemId);
				IDatapoolRecordSelectionCriteriaHandle selectionHandle = script.getDatapoolRecordSelectionCriteria();
				if(selectionHandle != null){
					IDatapoolRecordSelectionCriteria selection = (IDatapoolRecordSelectionCriteria)rSvc.fetchItem(selectionHandle, null);
					DatapoolRecordSelectionDTO selectionDTO = RestFactory.eINSTANCE.createDatapoolRecordSelectionDTO();
					selectionDTO.setVariableItemId(selection.getDatapoolVariable().getItemId().getUuidValue());
					selectionDTO.setValue(selection.getValue());
					selectionDTO.setVariableName(PlanningRestUtil.getDatapoolvariableName(rSvc, selection.getDatapoolVariable()));
					((ManualExecutionScriptDTO)dto).setDatapoolRecordSelection(selectionDTO);
				}
			}
		}
		else if(script instanceof IRemoteExecutionScript){
			IRemoteExecutionScript remote = (IRemoteExecutionScript)script;
			RemoteExecutionScriptDTO remoteDto = (RemoteExecutionScriptDTO)dto;
			remoteDto.getProperties().addAll(this.propertiesToDTO(remote.getProperties()));
			remoteDto.setAdapterId(remote.getAdapterId());
			remoteDto.setFullPath(remote.getFullPath());
			remoteDto.setManagedByAdapter(remote.isManagedByAdapter());
			remoteDto.setRelativePath(remote.getRelativePath());
			remoteDto.setSharePrefix(remote.getSharePrefix());
			
			Map<String, IVariableValue> inputParamMap = remote.getInputParameters();
			Set<String> inputParams = inputParamMap.keySet();
			for(String paramName : inputParams){
				IVariableValue value = inputParamMap.get(paramName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(paramName);
				varDto.setValue(value.getValue());
				remoteDto.getInputParameters().add(varDto);
			}
			
			// Only the name and internal id properties of the favourite machine are fetched.
			LabResourceHandle favoritMachine = remote.getFavoriteMachine();
			if(favoritMachine != null){
				String[] machineProfile = new String[]{ LmPackage.eINSTANCE.getLabResource_Name().getName(), LmPackage.eINSTANCE.getLabResource_InternalId().getName() };
				LabResource labResourceNameId = (LabResource)rSvc.fetchItem(favoritMachine, machineProfile);
				remoteDto.setFavoriteMachineId(labResourceNameId.getInternalId());
				remoteDto.setFavoriteMachineItemId(favoritMachine.getItemId());
				remoteDto.setFavoriteMachineName(labResourceNameId.getName());
			}
			remoteDto.setAdapterId(remote.getAdapterId());

		}
		addCopiedArtifactsToDTO(vScript,dto);
		
		IQualityManagerConfigurationExecutionService fgcExecutionSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		dto.setFgc(fgcExecutionSvc.getFGCInfoDTO(vScript));
		
		return dto;
	}

	/**
	 * Fills copy information for the full DTO: copied-to and copied-from are set, and the copy
	 * root is left out.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final ExecutionScriptDTO dto) throws TeamRepositoryException {
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO(this) {
			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				dto.getCopiedToArtifacts().addAll(linkDTOs);
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}

			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				// Copy root not needed
			}
		});
	}
	
	/**
	 * Fills copy information for the summary: copied-to is not resolved at all, and copied-from
	 * and the copy root are set.
	 */
	private void addCopiedArtifactsToDTO(IVersionableItem versionable, final ExecutionScriptSummaryDTO dto) throws TeamRepositoryException {
		addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO(this) {
			@Override
			public boolean resolveCopiedToReferences() {
				return false;
			}

			@Override
			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
				// Copied to IDs not needed
			}

			@Override
			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedFromArtifact(linkDTO);
			}

			@Override
			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
				dto.setCopiedRootArtifact(linkDTO);
			}
		});
	}

	
	/**
	 * Fills the fields both script kinds share. The DTO class follows the script's kind, and any
	 * other kind throws. Purged scripts get only identity, name, times, owner and type; everything
	 * else depends on the resolve flags in dtoParam.
	 */
	private ExecutionScriptDTO toDTOCommon(IVersionedExecutionScript vScript, IExecutionScript script, ParamsScriptToDTO dtoParam) throws TeamRepositoryException {
	
		IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) this.getService(IManualExecutionScriptService.class);
		if(dtoParam == null){
			dtoParam = new ParamsScriptToDTO();
		}
		ExecutionScriptDTO dto = null;
		
		if(script instanceof IManualExecutionScript){
			dto = RestFactory.eINSTANCE.createManualExecutionScriptDTO();
		} else if(script instanceof IRemoteExecutionScript){
			dto =  RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
		} else {
			throw new TeamRepositoryException(Messages.getClientString(
					"Planning_ManualExecutionScriptRestService_7", new Object[]{vScript != null ?vScript.getClass().getName(): "null"}));//$NON-NLS-1$ //$NON-NLS-2$
			
		}

		dto.setArchived(vScript.isArchived());
		dto.setPurged(vScript.isPurged());
		dto.setVersionableItemId(vScript.getItemId().getUuidValue());
		dto.setId(script.getId());
		dto.setItemId(script.getItemId().getUuidValue());
		if(vScript.isSnapshot() && !vScript.isPurged()){
			SnapshotInfo snapshotInfo = createSnapshotInfo(vScript);
			dto.setSnapshotInfo(snapshotInfo);
			dto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
		} else {
			dto.setName(script.getName());
		}
		
		if(vScript.modified() != null){
			dto.setModified(Long.toString(vScript.modified().getTime()));
		}

		// owner
		IContributor owner = getOwnerByHandleOrUnnasignedWhenNull(script.getOwner());
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		// script type - encoded as a simple extension point contribution
		SimpleExtensionType type = getExecutionScriptService().getTypeByIdOrName(
				script.getProcessArea(),
				script.getScriptType());
		dto.setScriptType(type);


		if(!vScript.isPurged()){
			// resolve team area data
			String[] teamArea = getTeamAreaData(script.getProcessArea());
			if (teamArea != null){
			    dto.setTeamArea(teamArea[0]);
			    dto.setTeamAreaName(teamArea[1]);
			}

			// state data
			if(script.getStateId() != null){
				dto.setStateId(script.getStateId().getUuidValue());
			}
			dto.setState(script.getState());

			dto.setDescription(script.getDescription());
			dto.setTags(script.getTags());
			dto.setLocked(script.isLocked());
			dto.setIncludeBuiltinVars(script.isIncludeBuiltInVars());

			// who created the script
			IContributor originator = (IContributor) ((IRepositoryItemService)
					this.getService(IRepositoryItemService.class)).
					fetchItem(
							script.getOriginator(), null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));

			// who modified the script
			if(script.getModifiedBy() != null){
				IContributor modifiedBy = (IContributor) this.getItemService().
						fetchItem(
								vScript.getModifiedBy(), null);
				dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
			}
			if (dtoParam.resolveWorkItems) {
				Collection<ILink> links = getExecutionScriptService()
						.findLinks(
								vScript,
								LinkEndpoints.RELATED_SCRIPT.getLinkType(),
								ITestArtifactCommon.EndpointType.TARGET);
				List<IReference> wiHandles = new ArrayList<IReference>();

				//Special handling for the multi stream case
				// If a related link exists then check the link index to make sure the link is valid
				if(this.isPLEMultiStreamEnabledInProject(dtoParam.processArea) && dtoParam.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestScript")){
					// Access the Link Index Service to check if the link is valid
					IProjectAreaHandle  projectAreaHandle = createProjectAreaHandle(dtoParam.processArea);

					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
					String[] targetURLs = new String[] {URLUtil.toOslcURI(getPublicRepositoryURL(),projectAreaHandle, vScript).toString()};
					ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs,dtoParam.gcConfigValue,new String[] { "http://open-services.net/ns/cm#relatedTestScript" });
					Set<String> sourceURLs = new HashSet<String>();
					for(ILinkIndexService.LinkTriple remoteLink : results.links){
						sourceURLs.add(remoteLink.sourceURL);
					}
					for (ILink link : links) {
						IReference reference = link.getSourceRef();
						if(reference.isURIReference()){
							IURIReference uriReference = (IURIReference)reference;
							String uri = uriReference.getURI().toString();
							// If the current link source exists in the remote link list then the link is valid
							if(sourceURLs.contains(uri)){
								wiHandles.add(link.getSourceRef());
							}
						}
					}
				} else {
					for (ILink link : links) {
						wiHandles.add(link.getSourceRef());
					}
				}
				TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(wiHandles.toArray(new IReference[wiHandles.size()]));				
				List<TestArtifactWorkItemSummaryDTO> allWorkitems = Arrays.asList(workItemDTOs);			
				dto.getWorkItems().addAll(allWorkitems);
			}

			if(script instanceof IManualExecutionScript){
				// Sections are deduplicated by id, keeping the first. A manual step section
				// without attributes takes the template's, a missing manual step section is
				// appended from the template, and a script with no sections shows the template's.
				List<ISection> manualSections = ((IManualExecutionScript)script.getWorkingCopy()).getManualScriptSections();
				boolean isSectionSet = false;
				boolean isManualStepSectionFound = false;
				if(manualSections != null && !manualSections.isEmpty()){
					List<ISection> sections = new ArrayList<ISection>();
					for (ISection manualSection : manualSections) {
						String sectionId = manualSection.getId();
						boolean found = false;
						loop:
						for (ISection section : sections) {
							if(section.getId().equals(sectionId)){
								found = true;
								break loop;
							}
						}
						if(!found){
							sections.add(manualSection);
						}
					}
					loop:
					for (ISection section : sections) {
						if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
							isManualStepSectionFound = true;
							List<IArtifactAttribute> attributes = section.getArtifactAttributes();
							// fall back to the template's step attributes when the section has none
							if(attributes == null || attributes.isEmpty()){
								ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
								List<ISection> sectionApplicable = manualSvc.getSectionFromScriptTemplate(template);
								for (ISection sectionAppl : sectionApplicable) {
									if(sectionAppl.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
										List<IArtifactAttribute>  attributesAppl = sectionAppl.getArtifactAttributes();
										attributes.addAll(attributesAppl);
										break loop;
									}
								}
							}
						}
					}
					if(!isManualStepSectionFound){
						ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
						List<ISection> sectionApplicable = manualSvc.getSectionFromScriptTemplate(template);
						for (ISection section : sectionApplicable) {
							if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")){
								sections.add(section);
							}
						}
					}
					dto.getSections().addAll(sectionsToDTOs(sections));
					isSectionSet = true;
				}
				if(! isSectionSet){
					ITemplate template = manualSvc.getTemplateFromScript((IManualExecutionScript)script);
					manualSections = manualSvc.getSectionFromScriptTemplate(template);
					dto.getSections().addAll(sectionsToDTOs(manualSections));
				}
			} else {
				dto.getSections().addAll(sectionsToDTOs(script.getSections()));
			}
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(script));
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(script.getESignatureRecords()));

			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) script.getCollections().toArray(new ICategoryHandle[script.getCollections().size()]);
			ProcessAreaRepository processRepository = makeProcessAreaRepository();
			IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(script.getProcessArea());
	
			CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
					(ICategoryRestService)this.getService(ICategoryRestService.class),
					this.getExecutionScriptService(), script, projectArea);
			dto.getCategories().addAll(Arrays.asList(categoryDTOs));

			Map<String, IVariableValue> varMap = script.getVariableMap();
			Set<String> variables = varMap.keySet();
			for (String variableName : variables) {
				IVariableValue value = varMap.get(variableName);
				VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
				varDto.setName(variableName);
				varDto.setValue(value.getValue());
				dto.getVariableMap().add(varDto);
			}

			// Project execution variables are resolved only for snapshots when asked for. Archived
			// variables are skipped, and an archived value leaves the variable without a value.
			if (dtoParam.resolveProjectExecutionVariable && vScript.isSnapshot()) {
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

				List<IArtifactExecutionVariable> aevs = script.getExecutionVariables();
				for (IArtifactExecutionVariable aev : aevs) {
					IExecutionVariable var = (IExecutionVariable) rSvc.fetchItem(aev.getExecutionVariable(), null);
					if(!var.isArchived()){
						VariableMapEntryDTO varDto = RestFactory.eINSTANCE.createVariableMapEntryDTO();
						varDto.setName(var.getName());
						if(aev.getExecutionVariableValue() != null){
							IExecutionVariableValue value = (IExecutionVariableValue)rSvc.fetchItem(aev.getExecutionVariableValue(), null);
							if(!value.isArchived()){
								varDto.setValue(value.getName());
							}
						}
						dto.getExecutionVariables().add(varDto);
					}
				}
			}

			if (dtoParam.resolveKeywords) {
				IKeyword[] keywords = getExecutionScriptService().findAllKeywordsAssociatedWithScript(false, projectArea, vScript);
				for (IKeyword keyword : keywords) {
					dto.getKeywords().add(keyword.getName());
					dto.getKeywordItemIds().add(keyword.getItemId().getUuidValue());
				}

				// Other scripts using this script's keywords are listed only for non-snapshots,
				// with only their names and ids fetched.
				if (dtoParam.resolveScriptsUsingKeywords && !vScript.isSnapshot()) {
					IVersionedExecutionScriptHandle[] itemHandles = ((IManualExecutionScriptService) getService(IManualExecutionScriptService.class))
							.findAllManualScriptsUsingKeywords(false, projectArea, (IKeywordHandle[]) keywords);
					if (itemHandles.length > 0) {
						IItem[] items = fetchItemsBulk(itemHandles, new String[] {IVersionedExecutionScript.ITEM_ID_PROPERTY, IVersionedExecutionScript.EXECUTION_SCRIPT_PROPERTY});
						for (IItem item : items) {
							IVersionedExecutionScript vsItem = (IVersionedExecutionScript)item;
							IExecutionScript esItem = getExecutionScriptService().getExecutionScriptByProperty(vsItem, new String[] {IExecutionScript.NAME_PROPERTY, IExecutionScript.ID_PROPERTY});
							ItemDTO itemDto = RestFactory.eINSTANCE.createItemDTO();
							itemDto.setId(Integer.toString(esItem.getId()));
							itemDto.setName(esItem.getName());
							itemDto.setItemId(vsItem.getItemId().getUuidValue());
							dto.getScriptsUsingKeywords().add(itemDto);
						}
					}
				}
			}
		}
		return dto;
	}
	
	/**
	 * Convert an array of IExecutionElement2s to DTOs. for manual test script The DTO array must be ordered. 
	 * Includes the execution element's variables and values.
	 * 
	 * @param elem2helpers  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	public ExecutionElementDTO[] element2sToDTO(List<IExecutionElement2Helper> elem2helpers, IVersionedExecutionScript vScript) throws TeamRepositoryException{
		// Reads the script at the snapshot's version state, or its current state, so the steps are
		// shown with the variables and state id of that script.
		IManualExecutionScript script = null;
		if (vScript.isSnapshot()){
			IManualExecutionScriptHandle h = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(),
					vScript.getVersionStateId());
			script = (IManualExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchState(h,null);
		} else {
			script = (IManualExecutionScript) ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItem(vScript.getExecutionScript(), null);
		}
		 return element2sToDTOs(elem2helpers,vScript,script.getExecutionVariables(),script, script.getStateId(), vScript.isArchived());
	}

	
	/**
	 * Convert an array of IExecutionElement2s to DTOs. for manual test script The DTO array must be ordered. 
	 * Includes the execution element's variables and values.
	 * 
	 * @param elem2helpers  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementDTO[] element2sToDTOs(List<IExecutionElement2Helper> elem2helpers, IVersionedExecutionScript vScript,List<IArtifactExecutionVariable> variables, IManualExecutionScriptHandle mScriptH, UUID scriptStateUUID, boolean allowArchivedStep) throws TeamRepositoryException{
		// stepIndex is 1-based and only used in the message for an archived step.
		List<ExecutionElementDTO> dtos = new ArrayList<ExecutionElementDTO>();
		int stepIndex = 0;
		for (IExecutionElement2Helper element : elem2helpers) {
			stepIndex++;
			dtos.add(element2ToDTO(element,vScript,variables,stepIndex,mScriptH, scriptStateUUID, allowArchivedStep));
		}
		return dtos.toArray(new ExecutionElementDTO[dtos.size()]);
	}


	/**
	 * Convert an array of IExecutionElements to DTOs. The DTO array must be ordered.
	 * 
	 * @param elements  the elements to convert
	 * @return  array of the corresponding DTOs
	 * @throws TeamRepositoryException
	 */
	private ExecutionElementDTO[] elementsToDTO(List<IExecutionElement> elements, IVersionedExecutionScript vScript, boolean includeArchivedAttachments) throws TeamRepositoryException{
		List<ExecutionElementDTO> dtos = new ArrayList<ExecutionElementDTO>();
		for (IExecutionElement element : elements) {
			dtos.add(elementToDTO(element,vScript,includeArchivedAttachments));
		}
		return dtos.toArray(new ExecutionElementDTO[dtos.size()]);
	}
	
	/**
	 * Converts an IExecutionElement2Helper object to an ExecutionElementDTO object
	 */
	private final ExecutionElementDTO element2ToDTO(IExecutionElement2Helper element2helper,
			IVersionedExecutionScript vScript, List<IArtifactExecutionVariable> artifactVariables, int stepIndex,
			IManualExecutionScriptHandle mScriptH, UUID scriptStateId, boolean allowArchive) throws TeamRepositoryException
	{
		// Builds a step DTO from the step's recorded state. An archived step, unless allowed, gets
		// an error text as summary and content and an error log entry instead of its data.
		IExecutionElement2Handle elem2handle = element2helper.getElement2();
		UUID elem2StateId = element2helper.getElement2StateIdentifier();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		ILinkService linkSvc = (ILinkService)getService(com.ibm.team.links.common.service.ILinkService.class);

		IExecutionElement2Handle elem2StateHandle = (IExecutionElement2Handle)getStateHandle(IExecutionElement2.ITEM_TYPE,
				elem2handle.getItemId().getUuidValue(), elem2StateId.getUuidValue());
		IExecutionElement2 element = (IExecutionElement2)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(elem2StateHandle, null);
		
		
		ExecutionElementDTO dto = RestFactory.eINSTANCE.createExecutionElementDTO();
        String typeId = element.getElementType();
		
		// The old verification element type is shown as the reporting type.
		if ("com.ibm.rqm.execution.common.elementtype.verification".equals(typeId))
			typeId = IManualExecutionScript.REPORTING_ELEMENT_TYPE;
		
		SimpleExtensionType type =  ExecutionElementTypeRegistry.getInstance().getTypeById(typeId);

        dto.setItemId(element.getItemId().getUuidValue());
		dto.setElementType(type);
		
		if (allowArchive || ! element.isArchived()) {

			boolean hasExecVar = false;
			List<IExecutionVariableHandle> variables = element.getExecutionVariables();
			if(variables != null && variables.size() > 0)
			{
				hasExecVar = true;
			}
	
			dto.setSummary(element.getSummary());
			
			if (element.getContent() != null)
			{ 
				try {
					String strContent = fromIContent(element.getContent());
					// Content of steps with execution variables is unescaped and the project
					// variable values are filled in; steps without variables return the stored
					// content unchanged.
					if(hasExecVar)
					{
						strContent =  CommonUtils.unescape(strContent);
						strContent = CommonUtils.unEscapeUnicode(strContent);
						
						strContent = ExecutionVariableUtil.replaceProjectExecutionVariables(strContent, artifactVariables, false, rSvc);
					}
			        	dto.setContent(strContent);
				} catch (ContentNotFound e) {
								log.warn(e.getMessage(), e);
				}
			}
	
			if (element.getExpectedResult() != null)
			{
				try {
					String expectedResult = fromIContent(element.getExpectedResult());
					if(hasExecVar)
					{
						expectedResult =  CommonUtils.unescape(expectedResult );
						expectedResult = CommonUtils.unEscapeUnicode(expectedResult);
						
						expectedResult = ExecutionVariableUtil.replaceProjectExecutionVariables(expectedResult, artifactVariables, false, rSvc);
					}
			        	dto.setExpectedResult(expectedResult);
				} catch (ContentNotFound e) {
								log.warn(e.getMessage(), e);
				}
			}
	
	
	        dto.getProperties().addAll(propertiesToDTO(element.getProperties()));
	        dto.getAttachments().addAll(toAttachmentDTO(element.getAttachments(), allowArchive));
	        dto.setComment(element.getComment());
	        dto.setCompare(element.getCompare());
	        
	        IItemHandle itemH = element.getKeyword();
	        setKeyworkInDTO(vScript, dto, itemH);
	
	        dto.getCustomAttributes().addAll(getElementCustomAttributeValueDTOs(element));
	        
	        // A revision above zero selects the snapshot link type, queried against the step's
	        // state.
	        boolean isSnapshot = vScript.getRevision() > 0;
	        List<ILink> existingCalmReqLinks = null;
	        if (!isSnapshot)
	        {
	            existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep", elem2handle, linkSvc);
	        }
	        else {
	        	StateHandle fakeHandle = new StateHandle(elem2StateId, IExecutionElement2.ITEM_TYPE);
	            existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeHandle, linkSvc);
	        }
	        for (ILink link : existingCalmReqLinks)
	        {
	            IReference target = link.getTargetRef();
	            if (target.isItemReference())
	            {
	            	IItemReference ref = (IItemReference)link.getTargetRef();
	            	IItemHandle handle = ref.getReferencedItem();
	            	IItem item = rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
	     		   EObject eobject = (EObject)item.getAdapter(EObject.class);
	     		   EStructuralFeature calmLinkFeature = 
	     			   eobject.eClass().getEStructuralFeature("calmLink");
	     		   String calmLink = (String)eobject.eGet(calmLinkFeature);
	     		   TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
	     		   
	     		   linkDTO.setUrl(calmLink);
	     		   linkDTO.setComment(ref.getComment());
	     		   
	     		   dto.getLinkDTOs().add(linkDTO);
	            }
	        }		
		} else {
			String errMsg = LogUtils.getMessage("com.ibm.rqm.planning.service",
					"EXEC_SCRIPT_ARCHIVED_STEP_ERROR", 
					new Object [] {stepIndex, elem2handle.getItemId(), elem2StateId, mScriptH.getItemId(), scriptStateId});
			
			dto.setSummary(errMsg);
			dto.setContent(errMsg);
			
			LogUtils.error(
					"com.ibm.rqm.planning.service", 
					"EXEC_SCRIPT_ARCHIVED_STEP_ERROR", 
					new Object [] {stepIndex, elem2handle.getItemId(), elem2StateId, mScriptH.getItemId(), scriptStateId});
			
		}
		return dto;
	}
 
	
	/**
	 * Obtains custom attributes against a given ICustomAttributeItem
	 * @param artifact - ICustomAttributeItem provided by the caller
	 * @return list of CustomAttributeValueDTO
	 * @throws TeamRepositoryException
	 */
	protected List<CustomAttributeValueDTO> getElementCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException
	{
		// Returns the element's plain custom attribute values followed by one entry per enumerated
		// value, giving the attribute's item id and the value's name. The artifact must be a step
		// object.
		List<CustomAttributeValueDTO> dtos = getCustomAttributeValueDTOs(artifact); 
		// now process the enum 
		IExecutionElement2 element = (IExecutionElement2)artifact;
		List<ICustomAttributeValueHandle>  values = element.getEnumeratedCustomAttributeValues();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		for (ICustomAttributeValueHandle handle : values)
		{
			ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(handle, null);
			CustomAttributeValueDTO dto = RestFactory.eINSTANCE.createCustomAttributeValueDTO();
			dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
			dto.setValue(value.getName());
			dtos.add(dto);
		}
		
		return dtos;
	}
	
	/**
	 * Converts an IExecutionElement object to an ExecutionElementDTO object
	 */
	private final ExecutionElementDTO elementToDTO(IExecutionElement element, IVersionedExecutionScript vScript, boolean includeArchivedAttachments) throws TeamRepositoryException
	{
		ExecutionElementDTO dto = RestFactory.eINSTANCE.createExecutionElementDTO();
        String typeId = element.getElementType();
		
		if ("com.ibm.rqm.execution.common.elementtype.verification".equals(typeId))
			typeId = IManualExecutionScript.REPORTING_ELEMENT_TYPE;
		
		SimpleExtensionType type =  ExecutionElementTypeRegistry.getInstance().getTypeById(typeId);
		
        dto.setItemId(element.getItemId().getUuidValue());
		dto.setElementType(type);
		
		dto.setSummary(element.getSummary());
		
		if (element.getContent() != null)
		{ 
			try {
		        dto.setContent(fromIContent(element.getContent()));
			} catch (ContentNotFound e) {
    			log.warn(e.getMessage(), e);
			}
		}

		if (element.getExpectedResult() != null)
		{
			try {
	        	dto.setExpectedResult(fromIContent(element.getExpectedResult()));
			} catch (ContentNotFound e) {
				log.warn(e.getMessage(), e);
			}
		}
		

        dto.getProperties().addAll(propertiesToDTO(element.getProperties()));
        dto.getAttachments().addAll(toAttachmentDTO(element.getAttachments(),includeArchivedAttachments));
        dto.setComment(element.getComment());
        dto.setCompare(element.getCompare());
        
        IItemHandle itemH = element.getKeyword();
        setKeyworkInDTO(vScript, dto, itemH);
        
        return dto;
	}

	/**
	 * Adds keyword data to a step DTO when the keyword still exists: the summary becomes the
	 * keyword's name, and empty content, "" or "&nbsp;", becomes the name too. For snapshots, the
	 * name and script references come from the keyword version the snapshot holds.
	 */
	private void setKeyworkInDTO(IVersionedExecutionScript vScript, ExecutionElementDTO dto, IItemHandle keyworkItemH)
			throws TeamRepositoryException {
		if (keyworkItemH != null)
        {
        	// The handle is rebuilt as a keyword handle from the item id, whatever handle type the
        	// step stores.
        	IKeywordHandle keyH = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(keyworkItemH.getItemId(), null);
        	IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        	if (rSvc.itemExists(keyH)){
        		dto.setKeywordItemId(keyH.getItemId());
        		IKeyword keyword = (IKeyword)rSvc.fetchItem(keyH, null);
        		dto.setSummary( keyword.getName());

        		String content = dto.getContent();
        		if(content == null || content.equals("") || content.equals("&nbsp;")){
        			dto.setContent(keyword.getName());
        		}

        		if (vScript.isSnapshot()) {
        			IVersionedKeyword vKeyword = ((IKeywordService)getService(IKeywordService.class)).findVersionedKeyword(keyH, vScript);
        			if (vKeyword != null){
        				UUID stateId = vKeyword.getKeywordStateId();
        				// If the keyword's state cannot be read, the summary keeps the current
        				// keyword name.
        				try {
        					IKeywordHandle stateOfKeyHandle = (IKeywordHandle) IKeyword.ITEM_TYPE.createItemHandle(keyworkItemH.getItemId(), stateId);
        					IKeyword stateOfKw = (IKeyword)rSvc.fetchState(stateOfKeyHandle, IRepositoryItemService.COMPLETE);
        					dto.setSummary( stateOfKw.getName());
        				} catch (TeamRepositoryException e) {
        					// the summary keeps the current keyword name
        				}
        				dto.setKeywordStateId(stateId.getUuidValue());
        				dto.setKeywordScriptRefSnapshotItemId(vKeyword.getScriptRefSnapshotItemId().getUuidValue());					
        				// The default script snapshot is taken from an association with no channel
        				// that is both the default and a snapshot.
        				for (IKeywordChannelScriptAssociationHandle handle : vKeyword.getChannelScriptRelation()){
        					IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) rSvc.fetchItem(handle, null);
        					if (association.getChannel()==null && association.isDefaultScript() && association.isSnapshot()){
        						dto.setKeywordDefaultScriptRefSnapshotItemId( association.getVScript().getItemId().getUuidValue() );
        					} 
        				}
        			}	
        		}
        	}
        }
	}

	
	/**
	 * Converts each property entry to a DTO with its key, type and value, keeping the order.
	 */
	public List<ExecutionPropertyDTO> propertiesToDTO(List<IPropertyEntry> properties) throws TeamRepositoryException {
		
	    List<ExecutionPropertyDTO> dtos = new ArrayList<ExecutionPropertyDTO>();
	    
	    for (IPropertyEntry mapValue : properties) 
	    		dtos.add(propertyToDTO(mapValue.getKey(), mapValue.getPropertyType(), mapValue.getValue() ));
	    
		return dtos;
	}
	
	public ExecutionPropertyDTO propertyToDTO(String propertyName, String propertyType, String propertyValue)	throws	TeamRepositoryException
	{
		ExecutionPropertyDTO dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();

        dto.setPropertyName(propertyName);
        dto.setPropertyType(propertyType);
        dto.setPropertyValue(propertyValue);
		return dto;
	}
	
	/**
	 * Archives or unarchives a test script.
	 *
	 * @param params	Set of parameters needed to do the operation
	 */

	public void postArchiveTestScript(IManualExecutionScriptRestService.ParamsArchive params) throws TeamRepositoryException
	{
		// A missing versionable id or an archive flag that already matches the stored one makes
		// this a no-op.
		if (!RestUtils.isParameterSet(params.versionableItemId))
			return;
	
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
	
		// Get the current version of the item
		IVersionableItem item = (IVersionableItem)itemService.fetchItem(
			getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId), 
			IRepositoryItemService.COMPLETE);
		
		if (params.archive ==item.isArchived())
			return;
		
		IVersionedExecutionScript vScript = (IVersionedExecutionScript)item;
		
		try
		{
			// Archiving runs through the advised save operation with the "archive" action; the
			// state passed to advisors falls back to the workflow's initial state when the stored
			// one is invalid. Unarchiving calls the service directly without advice.
			if (params.archive)
			{
				SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
	            IExecutionScript testScript = (IExecutionScript)itemService.fetchItem(vScript.getExecutionScript(), null);
	            String state = testScript.getState();
	            ProcessAreaRepository processRepository = makeProcessAreaRepository();
				IProcessArea processArea = processRepository.read( vScript.getProcessArea(), new String[] {} );
				IProjectAreaHandle projectArea = processArea.getProjectArea();
	            if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectArea,
	                    IWorkflowService.WorkflowType.TESTSCRIPT.name(), state)) {
	                StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(
	                		projectArea, IWorkflowService.WorkflowType.TESTSCRIPT.name());
	                state = stateInfo.getId();
	            }
	            saveParams.addAttribute("state", state);
	            saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());

	            // Execute workflow operation and say we want to archive it
				IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);
				final List<String> actions = new ArrayList<String>();
				actions.add("archive");
				
				try {
					serverProcess.adviseAndExecute(
		                new AdvisableOperation(
		                    "com.ibm.rqm.planning.testscript.save", saveParams, processArea) {
		                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
		                        throws TeamRepositoryException {
		                        IVersionedExecutionScript versionedScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
		                        getExecutionScriptService().archive(versionedScript);
		                        return null;
		                    }
		                    
		                    public String[] getActions()
		                    throws TeamRepositoryException
		                    {
		                         return actions.toArray(new String [actions.size()]);
		                    }
		                });
				} catch (TeamOperationCanceledException e) {
					IOperationReport report = e.getReport();
		            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
		            throw new TeamRepositoryException(message, e);
				}
			}
			else 
			{
				// Unarchive
				getExecutionScriptService().unarchive((IVersionedExecutionScript)vScript.getWorkingCopy());
			}
		}
		catch (StaleDataException sde)
		{
			((IPermissionService)getService(IPermissionService.class))
			.assertPermissionProcessAreaHandle(item.getProcessArea(), "com.ibm.rqm.planning.testscript.save", "archive");
			processStaleDataException(((IExecutionScriptService)getService(IExecutionScriptService.class)).getExecutionScript(vScript), sde);
		}
	}
    
	/**
	 * Works out which channels can run all keywords of a manual script. Each keyword contributes
	 * the channels of its non-archived associations, where null stands for "unassigned"; channels
	 * shared by every keyword are ready and the rest are not. Returns null with no id, for
	 * non-manual scripts or when the script has no keywords.
	 */
	@Override
	public ScriptReadynessForChannelDTO getScriptChannelReadyness(ParamsChannelReadyness params) throws TeamRepositoryException {
		
		if(!RestUtils.isParameterSet(params.versionableItemId)) return null;
		
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ISavedChannelRestService cSvc = getService(ISavedChannelRestService.class);
		
		ProcessAreaRepository processRepository = makeProcessAreaRepository();
		
		IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem (
		        getItemHandle(IVersionedExecutionScript.ITEM_TYPE,params.versionableItemId), 
		        			IRepositoryItemService.COMPLETE);
	
		//Find Project Area handle from the process area
		IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(vScript.getProcessArea());
		
		if(!(vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)) return null;
		
		ScriptReadynessForChannelDTO srdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createScriptReadynessForChannelDTO();
		List<Set<UUID>> channelSetList = new ArrayList<Set<UUID>>();
		Set<UUID> allChannelSet = new HashSet<UUID>();
		IKeyword[] keywords = getService(IExecutionElement2Service.class).getKeywordsForScriptSteps(vScript, false);
		if(keywords != null && keywords.length > 0)
		for (IKeyword keyword : keywords) {
			KeywordReadynessForChannelDTO krdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createKeywordReadynessForChannelDTO();
			if(params.includeKeywordReadyness) {
				krdto.setId(keyword.getId());
				krdto.setItemId(keyword.getItemId().getUuidValue());
				krdto.setName(keyword.getName());
			}
			List<IKeywordChannelScriptAssociationHandle> associationHandles = keyword.getChannelScriptRelation();
			Set<UUID> channelSet = new HashSet<UUID>();
			for (IKeywordChannelScriptAssociationHandle associationH : associationHandles) {
				IKeywordChannelScriptAssociation association = (IKeywordChannelScriptAssociation) rSvc.fetchItem(associationH, null);
				if(association.isArchived()) continue;
				ChannelHandle channelHandle = association.getChannel();
				if(channelHandle != null) {
					channelSet.add(channelHandle.getItemId());
					allChannelSet.add(channelHandle.getItemId());
				} else {
					// A null entry in the sets stands for an association without a channel.
					channelSet.add(null);
					allChannelSet.add(null);
				}
			}
			channelSetList.add(channelSet);
			if(params.includeKeywordReadyness) {
				for (UUID channelItemId : channelSet) {
					if(channelItemId == null) {
						krdto.setIsReadyForUnassignedChannel(true);
					} else {
						ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
						param.id = channelItemId;
						param.projectAreaItemId = projectArea.getItemId();
						param.includeAttributes = false;
						krdto.getChannels().add(cSvc.getChannel(param));
					}
				}
				srdto.getKeywordReadyness().add(krdto);
			}
		}
		
		// With keyword 1 on {A, B} and keyword 2 on {B, unassigned}, B is common and ready, while
		// A and unassigned are listed as not ready.
		if(channelSetList.size() > 0) {
			Set<UUID> targetChannels = channelSetList.get(0);
			Set<UUID> commonChannels = new HashSet<UUID>();
			for (UUID itemId : targetChannels) {
				boolean found = true;
				for (Set<UUID> channelItemIds : channelSetList) {
					if(!channelItemIds.contains(itemId)) {
						found = false;
						break;
					}
				}
				if(found) {
					commonChannels.add(itemId);
					allChannelSet.remove(itemId);
				}
			}
			
			for (UUID channelItemId : commonChannels) {
				if(channelItemId == null) {
					srdto.setIsReadyForUnassignedChannel(true);
				} else {
					ChannelReadynessDTO crdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createChannelReadynessDTO();
					ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
					param.id = channelItemId;
					param.projectAreaItemId = projectArea.getItemId();
					param.includeAttributes = false;
					crdto.setChannel(cSvc.getChannel(param));
					crdto.setIsReady(true);
					srdto.getChannelReadyness().add(crdto);
				}
				
			}
			
			for (UUID channelItemId : allChannelSet) {
				if(channelItemId == null) {
					srdto.setIsReadyForUnassignedChannel(false);
				} else {
					ChannelReadynessDTO crdto = com.ibm.rqm.keyword.common.web.rest.dto.RestFactory.eINSTANCE.createChannelReadynessDTO();
					ISavedChannelRestService.SavedChannelParameters param = new ISavedChannelRestService.SavedChannelParameters();
					param.id = channelItemId;
					param.projectAreaItemId = projectArea.getItemId();
					param.includeAttributes = false;
					crdto.setChannel(cSvc.getChannel(param));
					crdto.setIsReady(false);
					srdto.getChannelReadyness().add(crdto);
				}
			}
			
			return srdto;
		}
		
		return null;
	}

    /**
     * Locks or unlocks a script through the advised save operation. The e-signature data is passed
     * to advisors, and the script is fetched again inside the operation so the change applies to
     * its current state.
     */
    public ExecutionScriptDTO postLockTestScript(ParamsLock params) throws TeamRepositoryException {
        if(!RestUtils.isParameterSet(params.versionableItemId)) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] {"versionableItemId"}));       //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        final List<String> actions = new ArrayList<String>();
        actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$
        
        final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
        
        saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
        saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
        saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$
        
        final ProcessAreaRepository processRepository = makeProcessAreaRepository();
        
        final IVersionedExecutionScript item = (IVersionedExecutionScript) getItemService().
                fetchItem(
                    getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
        
        final IExecutionScript script = (IExecutionScript) getItemService().
                fetchItem(item.getExecutionScript(), IRepositoryItemService.COMPLETE);
        
        final IProcessArea processArea = processRepository.read(item.getProcessArea(), new String[]{});
        
        final IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
        
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name()); //$NON-NLS-1$
        saveParams.addAttribute("state", script.getState()); //$NON-NLS-1$
        
        saveParams.setItem(item);

        try {
            serverProcess.adviseAndExecute(
                new AdvisableOperation("com.ibm.rqm.planning.testscript.save", saveParams, processArea) { //$NON-NLS-1$
                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                        IVersionedExecutionScript workingCopy = (IVersionedExecutionScript) item.getWorkingCopy();
                        IExecutionScript script = (IExecutionScript) getService(IRepositoryItemService.class).fetchItem(workingCopy.getExecutionScript(), null);   
                        
                        script = (IExecutionScript) script.getWorkingCopy();
                        
                        // An e-signature record is added only when a password was given; reason
                        // and comment become separate signature audit events after the save.
                        if(RestUtils.isParameterSet(params.esignPassword)) {
                            script.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
                        }
                        
                		script.setLocked(params.lock);
                		
                		workingCopy.setExecutionScript(script);
                		
                		IVersionedExecutionScript current = getExecutionScriptService().saveExecutionScript(workingCopy);
                		
                		if(RestUtils.isParameterSet(params.esignPassword)) {
                		    if(RestUtils.isParameterSet(params.esignReason))getService(IAuditEventService.class).createSignatureEvent(current, params.esignReason);
                		    if(RestUtils.isParameterSet(params.esignComment))getService(IAuditEventService.class).createSignatureEvent(current, params.esignComment);
                		}
                		
                		if(RestUtils.isParameterSet(params.comment)) {
                         getService(IAuditEventService.class).createEvent(current, params.comment);   
                		}
                		
                		saveParams.setItem(current);
                        
                        return null;
                    }

                    @Override
                    public String[] getActions() throws TeamRepositoryException {
                        return (String[]) actions.toArray(new String[actions.size()]);
                    }});
        } catch(TeamOperationCanceledException e) {
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            
            throw new TeamRepositoryException(message);
        }
        
        IVersionedExecutionScript current = (IVersionedExecutionScript) saveParams.getItem();
        return toDTO(current, null, false);
    }

    /**
     * Links or unlinks one work item in the script's related-link section. A removed entry gives
     * its URI in "summary", a new one in "id".
     */
    private void saveWorkItem2(IVersionedExecutionScript vTestScript, JSONObject wiJSON,
            String gcConfigValue, String processArea) throws TeamRepositoryException {
    			
        String sectionId = (String) wiJSON.get("section");
        String providerProjectKey = (String) wiJSON.get("providerProjectKey");
        
        Boolean isRemovedWorkitem = (Boolean) wiJSON.get("isRemoved");
        if (isRemovedWorkitem != null && isRemovedWorkitem) {
            String wiUri = (String) wiJSON.get("summary");
            removeUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey, getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
        }
        else {
            String wiUri = (String) wiJSON.get("id");
            createUriLink("com.ibm.rqm.planning.linktype.relatedscript", vTestScript, wiUri, sectionId, providerProjectKey, getService(IAuditEventService.class), gcConfigValue, processArea, "http://open-services.net/ns/cm#relatedTestScript");
        }
        
    }

    /**
     * Always throws. It reports who last changed the item and how long ago, using the ids parsed
     * from the exception message, or the item's own ids when no exception is given; if parsing
     * fails, the original exception is rethrown.
     */
    private void processStaleDataException(IExecutionScript item,
            StaleDataException e) throws TeamRepositoryException {
        UUID itemId;
        UUID stateId;
        if( e != null ) {
            itemId = parseItemId(e.getMessage());
            stateId = parseStateId(e.getMessage());
            
            if( itemId == null || stateId == null ) { // Failed to parse, re-throw original exception
                throw e;
            }
        } else {
            itemId = item.getItemId();
            stateId = item.getStateId();
        }
        
        IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
        
        // Only the modifier and modification time of the conflicting state are fetched, since only
        // they go into the message.
        IAuditable auditable = getService(IRepositoryItemService.class).fetchState(
            (IAuditableHandle) itemHandle, new String[] {
                IManagedItem.MODIFIED_BY_PROPERTY, 
                IManagedItem.MODIFIED_PROPERTY
            });
        
        IContributor contributor = (IContributor) getService(IRepositoryItemService.class).
        fetchItem(auditable.getModifiedBy(), new String[] {IContributor.NAME_PROPERTY});
        String relativeTime = getRelativeTime(auditable.modified());
        throw new TeamRepositoryException(Messages.getClientString("ManualExecutionScriptRestService.69", new Object[] {contributor.getName(), relativeTime}), e); //$NON-NLS-1$
    }

    private static UUID parseStateId(String message) {
        return getResult(message, ItemIdType.stateId);
    }

    private static UUID parseItemId(String message) {
        return getResult(message, ItemIdType.itemId);
    }

    /**
     * Pulls the UUID after "Current" for the given field, from a fragment of the form "Current ...
     * itemId: [UUID value], "; returns null when there is no such fragment.
     */
    private static UUID getResult(String message, ItemIdType type) {
        Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
        
        Matcher m = p.matcher(message);
        if( m.find() ) {
            String uuid = m.group(1);
            return UUID.valueOf(uuid);
        }
        
        return null;
    }

    /**
     * Gives elapsed whole minutes as text, rounded down: under a minute and exactly one minute
     * have their own messages, any other count goes into the generic one. 150 seconds gives the
     * generic message with 2.
     */
    private static String getRelativeTime(Date date) {
        long modified = date.getTime();
        long current = System.currentTimeMillis();
        
        long minElapsed = (current - modified) / 60000;
        if( minElapsed == 0 ) {
            return Messages.getClientString("ManualExecutionScriptRestService.4"); //$NON-NLS-1$
        } else if( minElapsed == 1 ) {
            return Messages.getClientString("ManualExecutionScriptRestService.3"); //$NON-NLS-1$
        }
        
        return Messages.getClientString("ManualExecutionScriptRestService.1", new Object[] {minElapsed}); //$NON-NLS-1$
    }

    /**
     * Lists all versions of the script whose versioned item id is params.uuid, within the project
     * area.
     */
    public SnapshotInfo[] getSnapshots(ParamsGetSnapshots params) throws TeamRepositoryException {
        if(!RestUtils.isParameterSet(params.projectAreaItemId)) throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));  //$NON-NLS-1$

        IProjectAreaHandle projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectAreaItemId, null);
        
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) getService(IRepositoryItemService.class).fetchItem( 
                getItemHandle(IVersionedExecutionScript.ITEM_TYPE, params.uuid), IRepositoryItemService.COMPLETE);
        
        IManualExecutionScriptHandle handle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(vScript.getExecutionScript().getItemId(), null);
        
        IVersionableItem[] snapshots = getService(IExecutionScriptService.class).findAllVersions(handle, params.includeArchived, projectArea);
        
        return createSnapshotInfo(snapshots);
    }

    /**
     * Applies the same team, owner, state, category and custom attribute changes to many scripts
     * in one transaction, so a failure on any script rolls back all of them. Each script is saved
     * through its own advised operation.
     */
    public ExecutionScriptSummaryDTO[] postBulkChangeTestScriptDTO(final IManualExecutionScriptRestService.ParamsPostBulkChangeExecutionScript params)
        throws TeamRepositoryException
    {
        final ParamsPostBulkChangeExecutionScript args = params;
        // services we will need
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        final IExecutionScriptService scriptService = getExecutionScriptService();

        // Execute the batch of updates in a transaction.
        // If any one update fails the entire set will roll-back
        IVersionedExecutionScript[] results = ((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
            new ITransactionRunnable<IVersionedExecutionScript[]>() {

                @Override
                public IVersionedExecutionScript[] run() throws TeamRepositoryException
                {
                    List<IVersionedExecutionScript> lstScript = new ArrayList<IVersionedExecutionScript>();
                    ProcessAreaRepository processRepository = makeProcessAreaRepository();
                    
                    // Get the project area to route the request to
                    final IProjectAreaHandle paHandle = ProcessUtil.getProjectAreaHandle(getItemService(), params);
                    
                    // Get the team area to which the test scripts are being moved to
                    IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
                    // With no target team area, processArea stays null here and is read from each
                    // script's own area inside the loop.
                    IProcessArea processArea = teamAreaHandle != null ? processRepository.read(teamAreaHandle) : null;
                    
                    for (int i = 0; i < args.ids.length; i++)
                    {
                        IVersionedExecutionScript vScript = null;
                        IExecutionScript script = null;
                        // Blank ids are skipped; an id that does not exist stops the whole batch
                        // with ItemNotFoundException.
                        if (RestUtils.isParameterSet(args.ids[i]))
                        {
                            vScript = scriptService.findExecutionScriptWithIdAsVersionable(Integer.parseInt(args.ids[i]), false, paHandle);
                            if (vScript == null)
                                throw new ItemNotFoundException(Messages.getClientString("Planning_Internal_Error"));
                            script = (IExecutionScript) rSvc.fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE)
                                .getWorkingCopy();
                            vScript = (IVersionedExecutionScript) vScript.getWorkingCopy();
                            List<String> actions = new ArrayList<String>();
                            List<String> secondaryActions = new ArrayList<String>();
                            List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
    
                            if (teamAreaHandle == null)
                            {
                                // Find the test script's original processArea
                                processArea = processRepository.read(script.getProcessArea());
                            }

                            IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
                                .getServerProcess(processArea);
                            SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vScript);
    
                            actions.add("edit");
                            
                            // set workflow to requested workflow passed to service
                            fixupInvalidState(script, paHandle, IWorkflowService.WorkflowType.TESTSCRIPT.name());
                            String workflowAction = findWorkflowAction(paHandle, script, params.state, IWorkflowService.WorkflowType.TESTSCRIPT);
                            if (workflowAction != null)
                            {
                                actions.add(IWorkflowService.WorkflowType.TESTSCRIPT.actionPath(workflowAction));
                                saveParams.addAttribute("workflowAction", workflowAction);
                            }
    
                            // If the test script is being moved to another area, also check edit on its original processArea.
                            if (!RestUtils.sameUUID(processArea.getItemId(), script.getProcessArea().getItemId()))
                            {
                                secondaryActions.add("edit");
                                secondaryAreas.add(processRepository.read(script.getProcessArea()));
                            }
                            saveParams.addAttribute("state", script.getState());
                            saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSCRIPT.name());
                            saveParams.setBulkChange(true);
                            final IVersionedExecutionScript workingCopy = vScript;
                            final IExecutionScript testscript = script;
                            try
                            {
                                // Execute the save, checking related permissions
                                serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testscript.save",
                                    saveParams, processArea)
                                {
                                    @Override
                                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                                        throws TeamRepositoryException
                                    {
    
                                        // Ensure the artifact lock allows this change.
                                        assertArtifactLock(paHandle, testscript, params.state, params.isWorkflowStateOnlyModified);
                                        // If moved to another area, update the processArea
                                        if (teamAreaHandle != null)
                                        {
                                            workingCopy.setProcessArea(teamAreaHandle);
                                            testscript.setProcessArea(teamAreaHandle);
                                        }
                                        if (RestUtils.isParameterSet(args.ownerId))
                                            testscript.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, args.ownerId));
                                        
                                        autoLockIfNecessary(getProcessArea(), testscript, testscript.getState(), params.state,
                                                PlanningPackage.eINSTANCE.getExecutionScript_Locked());
                                        
                                        // If state was requested update to new state
                                        if (RestUtils.isParameterSet(args.state))
                                            setState(paHandle, testscript, args.state, IWorkflowService.WorkflowType.TESTSCRIPT, args.isWebUI);
                                        
                                        // modify categories
                                        if (args.categories != null && args.categoryTypeIds != null)
                                        {
                                            columnMapper.updateCategoriesCollection(
                                                testscript,
                                                IColumnMappingService.ArtifactType.TESTSCRIPT, paHandle,
                                                args.categoryTypeIds, args.categories,
                                                args.sortableCategories);
                                        }
                                        // Update custom attributes
                                        if (params.customAttributesJson != null)
                                        {
                                            updateCustomAttributes(
                                                testscript,
                                                params.customAttributesJson
                                            );
                                        }
                                        // Save the test script to the repository 
                                        IVersionedExecutionScript newVersionable = null;
                                        try
                                        {
                                            workingCopy.setExecutionScript(testscript);
                                            newVersionable = scriptService.saveExecutionScript(workingCopy);
                                        }
                                        catch (StaleDataException e)
                                        {
                                            processStaleDataException(testscript, e);
                                        }
    
                                        saveParams.setItem(newVersionable);
    
                                        return null;
                                    }
    
                                    @Override
                                    public String[] getActions() throws TeamRepositoryException
                                    {
                                        return actions.toArray(new String[actions.size()]);
                                    }
    
                                    @Override
                                    public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
                                    {
                                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                                    }
    
                                    public IProcessArea[] getSecondaryProcessAreas()
                                    {
                                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                                    }
                                });
                            }
                            catch (TeamOperationCanceledException e)
                            {
                                IOperationReport report = e.getReport();
                                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                                throw new TeamRepositoryException(message);
                            }

                            // The list collects the working copies that were loaded, not the saved
                            // versionables kept in saveParams.
                            lstScript.add(vScript);
                        }
                    }
                    return lstScript.toArray(new IVersionedExecutionScript[lstScript.size()]);
                }
            });

        return toSummaryDTO(results);
    }

    /**
     * Determine if adding this keyword should be disabled because the chosen
     * keyword will cause a cyclic relationship between keywords (can not add a
     * keyword to itself).
     * 
     * @param rSvc
     *            repository service
     * @param cyclicScript
     *            the script that is the source of the cyclic relationship
     * @param keywordVManualScriptH
     *            the keyword script being checked
     * @return true if it introduces a cyclic relationship
     * @throws TeamRepositoryException
     */
    private boolean checkCyclicKeywordRecursive(IRepositoryItemService rSvc, IManualExecutionScript cyclicScript,
            IVersionedExecutionScriptHandle keywordVManualScriptH) throws TeamRepositoryException
    {
        if (keywordVManualScriptH == null)
            return false;
        if (keywordVManualScriptH.getItemId().equals(cyclicScript.getItemId()))
            return true;
        IVersionedExecutionScript keywordVScript = (IVersionedExecutionScript) rSvc.fetchItem(keywordVManualScriptH,
                IRepositoryItemService.COMPLETE);
        if (keywordVScript.getExecutionScript() instanceof IManualExecutionScriptHandle)
        {
            IExecutionElement2Service eElement2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            IKeyword[] keywords = eElement2Svc.getKeywordsForScriptSteps(keywordVScript, false);
            for (IKeyword keyword : keywords)
            {
                IVersionedExecutionScriptHandle vManualScriptH = keyword.getVManualScript();
                if (vManualScriptH != null && checkCyclicKeywordRecursive(rSvc, cyclicScript, vManualScriptH))
                    return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the given manual script has a keyword step.
     * 
     * @param vManualScriptH
     *            the script being checked
     * @return true if the script is a manual script with a keyword step
     * @throws TeamRepositoryException
     */
    public boolean doesScriptHaveKeywordStep(IVersionedExecutionScriptHandle vManualScriptH) throws TeamRepositoryException
    {
        if (vManualScriptH == null)
            return false;
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(vManualScriptH, IRepositoryItemService.COMPLETE);
        if (vScript.getExecutionScript() instanceof IManualExecutionScriptHandle)
        {
            IExecutionElement2Service eElement2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
            return eElement2Svc.doesScriptHaveKeywordStep(vManualScriptH, false);
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // RTC Draft APIs
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /** {@inheritDoc} */
    @Override
    public ExecutionScriptDTO getDraftItemDTO(IProcessAreaHandle processArea, String draftId, UUID draftItemId) throws TeamRepositoryException
    {
        IDraftContainer draft = null;
        if (draftItemId != null)
        {
            IDraftContainerHandle draftH = (IDraftContainerHandle) IDraftContainer.ITEM_TYPE.createItemHandle(draftItemId, null);
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            draft = (IDraftContainer) rSvc.fetchItem(draftH, IRepositoryItemService.COMPLETE);
        }
        else
        {
            if (draftId == null)
                throw new IllegalArgumentException("parameter draftItemId or draftId must be provided"); //$NON-NLS-1$
            IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
            draft = draftSvc.getDraftByExternalId(draftId);
            if (draft == null)
                throw new ItemNotFoundException("No draft item found with externalId " + draftId); //$NON-NLS-1$
        }
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) getExecutionScriptService().unmarshalDraftItem(draft.getDraftItem());
        ExecutionScriptDTO dto = toDTO(vScript, null, true);
        updateDraftDTO(draft, dto);
        return dto;
    }

    /** {@inheritDoc} */
    @Override
    public IVersionedExecutionScript getDraftItem(IProcessAreaHandle processArea, String draftId, UUID draftItemId) throws TeamRepositoryException
    {
        IDraftContainer draft = null;
        if (draftItemId != null)
        {
            IDraftContainerHandle draftH = (IDraftContainerHandle) IDraftContainer.ITEM_TYPE.createItemHandle(draftItemId, null);
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            draft = (IDraftContainer) rSvc.fetchItem(draftH, IRepositoryItemService.COMPLETE);
        }
        else if (draftId != null)
        {
            IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
            draft = draftSvc.getDraftByExternalId(draftId);
            if (draft == null)
                throw new ItemNotFoundException("No draft item found with externalId " + draftId); //$NON-NLS-1$
        }
        else
        {
            throw new IllegalArgumentException("parameter draftItemId or draftId must be provided"); //$NON-NLS-1$
        }
        return (IVersionedExecutionScript) getExecutionScriptService().unmarshalDraftItem(draft.getDraftItem());
    }

    /** {@inheritDoc} */
    @Override
    public IVersionedExecutionScript postDraftItem(ParamsPostExecutionScript params) throws TeamRepositoryException
    {
        ProcessAreaRepository processRepository = makeProcessAreaRepository();
        IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
        IProcessArea processContext = processRepository.read(processContextHandle);
        List<IExecutionElement2> scriptSteps = new ArrayList<IExecutionElement2>();
        IVersionedExecutionScript vScript = marshallParamsToExecutionScript(processContext, params, new ArrayList<>(),
            scriptSteps);
        
        IManualExecutionScript script = (IManualExecutionScript) vScript.getExecutionScript().getFullState();
        if (script == null)
        {
            script = (IManualExecutionScript) getItemService().fetchItem(vScript.getExecutionScript(), null)
                .getWorkingCopy();
        }
        IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(getItemService(), processContext);
        putScriptStepsIntoDraftItem(script, projectAreaHandle, scriptSteps);
        IContent draftContent = getExecutionScriptService().marshalDraftItem(vScript, null);
        IDraftContainerService draftSvc = (IDraftContainerService) getService(IDraftContainerService.class);
        IDraftContainer draft = null;
        if( params.newScript )
        {
           draft = draftSvc.createDraftContainer(vScript.getProcessArea(), draftContent, params.draftId,
                getAuthenticatedContributor(), IVersionedExecutionScript.ITEM_TYPE.getName(), params.name, null);
        }
        else
        {
           draft = draftSvc.getDraftByExternalId(params.draftId);
           if (draft == null)
               throw new ItemNotFoundException("No draft item found with externalId " + params.draftId);
           draft = (IDraftContainer) draft.getWorkingCopy();
           draft.setDraftItem(draftContent);
           draft.setTitle( params.name );
        }
        draft = draftSvc.saveDraftContainer(draft);
        return vScript;
    }

    /**
     * Accepts a handle to either the versioned wrapper or the script and returns the script's full
     * state.
     */
    private IExecutionScript resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException
    {
        IItemHandle item = getFullState(handle);
        if (item instanceof IVersionedExecutionScript)
            item = ((IVersionedExecutionScript) item).getExecutionScript();
        return (IExecutionScript) getFullState(item);
    }

    @Override
    protected String getItemName(IItemHandle handle) throws TeamRepositoryException
    {
        return resolveItemByHandle(handle).getName();
    }

    @Override
    protected int getId(IItemHandle handle) throws TeamRepositoryException
    {
        return resolveItemByHandle(handle).getId();
    }

    /**
     * Repairs stored step content and expected results whose delta predecessor no longer exists,
     * then saves each script that changed. A failure on one script is logged or skipped and does
     * not stop the run; the returned message gives the totals.
     */
    public String postRepairManualScript(ParamsPostExecutionScript params) throws TeamRepositoryException
    {
        if (RestUtils.isParameterSet(params.projectAreaName))
        {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IExecutionScriptService scriptSvc = getExecutionScriptService();
            IProjectAreaHandle projectAreaHandle = getProjectAreaByName(params.projectAreaName);
            IVersionedExecutionScript manualScripts[] = scriptSvc.findAllExecutionScript(true, projectAreaHandle);
            int cntScriptRepaired = 0;
            log.debug("manualScripts.length : " + manualScripts.length);
            for (int i = 0; i < manualScripts.length; i++)
            {

                IVersionedExecutionScript script = manualScripts[i];
                IExecutionScriptHandle scriptH = script.getExecutionScript();
                if (scriptH != null)
                {
                    try
                    {
                        IManualExecutionScript manualScript = (IManualExecutionScript) scriptH.getFullState();
                        if (manualScript == null)
                        {
                            manualScript = (IManualExecutionScript) rSvc.fetchItem(script.getExecutionScript(), null)
                                .getWorkingCopy();
                        }
                        if (manualScript == null)
                        {
                            log.debug("The IManualExecutionScript Handle is null");
                            continue;
                        }
                        IContent repaired_content;
                        IContent repaired_expectedResult;
                        boolean stepsRepaired = false;
                        final List<IExecutionElement> elem1 = manualScript.getElements();
                        log.debug("Processing Manual Script : " + manualScript.getName());
                        log.debug("Number of steps : " + elem1.size());
                        try
                        {

                            for (int t = 0; t < elem1.size(); t++)
                            {
                                IExecutionElement e = elem1.get(t);
                                repaired_content = computeRepairedContent(e.getContent());
                                repaired_expectedResult = computeRepairedContent(e.getExpectedResult());
                                if (repaired_content != null)
                                {
                                    log.debug("repaired_content  : " + repaired_content);
                                    e.setContent(repaired_content);
                                    // Removing and re-adding at index t puts the repaired element
                                    // back at the same position, keeping the step order.
                                    manualScript.getElements().remove(t);
                                    manualScript.getElements().add(t, e);
                                    stepsRepaired = true;
                                }

                                if (repaired_expectedResult != null)
                                {
                                    log.debug("repaired_expectedResult  : " + repaired_expectedResult);
                                    e.setExpectedResult(repaired_expectedResult);
                                    manualScript.getElements().remove(t);
                                    manualScript.getElements().add(t, e);
                                    stepsRepaired = true;
                                }

                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            log.error(ex);
                        }
                        if (stepsRepaired == true)
                        {
                            try
                            {
                                final IExecutionScript eScript = manualScript;
                                script = (IVersionedExecutionScript) script.getWorkingCopy();
                                script.setExecutionScript(eScript);
                                scriptSvc.saveExecutionScript(script);
                                log.debug("save finished");
                                ++cntScriptRepaired;
                                log.debug("Script " + manualScript.getName() + "  Repaired");
                            }

                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                log.error(ex);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        /* Just ignore the exception and continue to next repository item */
                    }
                }
            }
            String message = "Out of " + manualScripts.length + " Manual Scripts, total number of Manual scripts repaired : " + cntScriptRepaired;
            log.debug(message);
            return message;
        }
        else
        {
            log.debug(Messages.getClientString("Planning_ProjectAreaNotProvided"));
            throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
        }

    }

	/**
	 * Returns new xhtml content built from the old text when the delta predecessor is missing, and
	 * null when no repair is needed or content is null.
	 */
	private IContent computeRepairedContent(final IContent content) throws TeamRepositoryException {
		if (content != null) {
		
			UUID deltaPredecessor = ((Content) content).getDeltaPredecessor();
			if (deltaPredecessor != null && !contentExists(deltaPredecessor)) {
			// content may contain a deleted delta predecessor, content repair needed
			String contentString = fromIContent(content);
			return createIContentObject(contentString, "application/xhtml+xml");
			}
		}

		return null;
	}

	private boolean contentExists(UUID uuid) throws TeamRepositoryException {
		return ((IInternalContentService) getService(IInternalContentService.class)).contentExists(uuid);
	}
	
	/**
	 * Archiving a script has no follow-up step, so calling this always throws.
	 */
	@Override
	public void archiveFollowUp(IItemHandle scriptItemHandle) throws TeamRepositoryException {
		throw new TeamRepositoryException("archiveFollowUp Not Supported");
	}

	@Override
	public String getWorkflowType() {
		return IWorkflowService.WorkflowType.TESTSCRIPT.name();
	}
	
	/**
	 * Lists every manual step attribute available in a project: the predefined attributes in
	 * registry order, then the custom attributes scoped to manual steps, each with its default
	 * value only.
	 */
	@Override
	public List<ArtifactAttribute> getManualStepAttributes(ParamsArtifactAttribute param) throws TeamRepositoryException {
		if(!RestUtils.isParameterSet(param.projectAreaItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_ProjectAreaNotProvided"));
		}
		
		List<ArtifactAttribute> attributes = new ArrayList<>();
		List<String> predefinedAttributes = ManualStepPredefinedAttributeRegistry.getInstance().getPredefinedAttributeForManualStep();
		
		for(String predefinedAttribute : predefinedAttributes) {
			ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(predefinedAttribute);
			attributes.add(attribute);
		}
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ICustomAttributeRestService custSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
		ICustomAttributeRestService.ParamsGetCustomAttributes custParams = new ICustomAttributeRestService.ParamsGetCustomAttributes();
		custParams.processAreaUUID = param.projectAreaItemId;
		custParams.scope = ItemScope.MANUAL_STEP_LITERAL.getName();
		custParams.resolveValues = true;
		
		for(ICustomAttribute customAttribute : custSvc.getCustomAttributes(custParams)) {
			ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, param.projectAreaItemId.getUuidValue(), false, rSvc);
			attributes.add(attribute);
		}
		
		return attributes;
	}
	
	/**
	 * Returns the attributes of the script's manual step section, falling back to the template's
	 * when the script has none or the section is empty. Custom attributes come with their
	 * enumeration values.
	 */
	@Override
	public ArtifactAttribute[] getManualStepAttributeForScript(IManualExecutionScript script) throws TeamRepositoryException {
		IManualExecutionScriptService manualSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
		
		List<IArtifactAttribute> manualStepAttributes = new ArrayList<IArtifactAttribute>();
		
		List<ISection> sections = script.getManualScriptSections();
		
		if(sections == null || sections.isEmpty()) {
			ITemplate template = manualSvc.getTemplateFromScript(script);
			sections = manualSvc.getSectionFromScriptTemplate(template);
		}
		
		for(ISection section : sections) {
			if(section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
				List<IArtifactAttribute> attributes = section.getArtifactAttributes();
				
				if(attributes == null || attributes.isEmpty()) {
					// It might be the case that the the value of the sections are not saved which is the
					// default behavior, if this is the case take the default attributes and return them
					ITemplate template = manualSvc.getTemplateFromScript(script);
					List<ISection> defaultSections = manualSvc.getSectionFromScriptTemplate(template);
					Iterator<ISection> iterator = defaultSections.iterator();
					while(iterator.hasNext()) {
						ISection defaultSection = iterator.next();
						if(defaultSection.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
							List<IArtifactAttribute> defaultAttributes = defaultSection.getArtifactAttributes();
							manualStepAttributes.addAll(defaultAttributes);
							break;
						}
					}
				} else {
					manualStepAttributes.addAll(attributes);
				}
				
				break;
			}
		}
		
		List<ArtifactAttribute> attributes = new ArrayList<ArtifactAttribute>();
		
		IProjectAreaHandle paHandle = createProjectAreaHandle(script.getProcessArea().getItemId().getUuidValue());
		
		for(IArtifactAttribute manualStepAttribute : manualStepAttributes) {
			ICustomAttributeHandle customAttributeHandle = manualStepAttribute.getCustomAttribute();
			if(customAttributeHandle != null) {
				ICustomAttribute customAttribute = (ICustomAttribute) rSvc.fetchItem(customAttributeHandle, null);
				ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, paHandle.getItemId().getUuidValue(), true, rSvc);
				attributes.add(attribute);
			} else {
				ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(manualStepAttribute.getPredefinedAttributeId());
				attributes.add(attribute);
			}
		}
		
		return attributes.toArray(new ArtifactAttribute[attributes.size()]);
	}

	/**
	 * Builds a predefined attribute DTO marked required as the registry says.
	 */
	private ArtifactAttribute getAttributeDTOForPrfinedAttribute(String predefinedAttribute) {
		PredefinedAttribute preAttr = EditorFactory.eINSTANCE.createPredefinedAttribute();
		preAttr.setId(predefinedAttribute);
		preAttr.setRequired(ManualStepPredefinedAttributeRegistry.getInstance().isRequiedAttribute(predefinedAttribute));
		ArtifactAttribute attribute = EditorFactory.eINSTANCE.createArtifactAttribute();
		attribute.setPredefinedAttribute(preAttr);
		return attribute;
	}

	private ArtifactAttribute getAttributeDTOForCustomAttribute(ICustomAttribute customAttribute,
			ICustomAttributeValueRestService valueSvc, String projectArea, boolean includeValue, IRepositoryItemService rSvc) throws TeamRepositoryException {
		ArtifactAttribute attribute = EditorFactory.eINSTANCE.createArtifactAttribute();
		CustomAttribute attributeDto = EditorFactory.eINSTANCE.createCustomAttribute();
		attributeDto.setItemId(customAttribute.getItemId().getUuidValue());
		attributeDto.setIdentifier(customAttribute.getIdentifier());
		attributeDto.setScope(customAttribute.getScope().getName());
		attributeDto.setType(customAttribute.getType().getName());
		attributeDto.setRequired(customAttribute.isRequired());
		attributeDto.setExternalURI(customAttribute.getExternalURI());
		attributeDto.setName(customAttribute.getName());
		attributeDto.setArchived(customAttribute.isArchived());
		attributeDto.setPurged(customAttribute.isPurged());
		
		if (customAttribute.getAdditionalEditableScope() != null) {
			attributeDto.setAdditionalEditableScope(customAttribute.getAdditionalEditableScope().getLiteral());
		}
		
		// type value 4: list all enumeration values; otherwise only the default value
		if(includeValue && customAttribute.getType().getValue() == 4) {
			ICustomAttributeValueRestService.ParamsGetCustomAttributeValue params = new ICustomAttributeValueRestService.ParamsGetCustomAttributeValue();
			params.processArea = projectArea;
			params.customAttributeItemId = customAttribute.getItemId().getUuidValue();
			params.isSortAlphabetically = true;
			CustomAttributeEnumerationValueDTO[] values = valueSvc.getCustomAttributeValuesDTO(params);
			if(values != null && values.length > 0) {
				for(CustomAttributeEnumerationValueDTO value : values) {
					CustomAttributeEnumerationValue customValue = EditorFactory.eINSTANCE.createCustomAttributeEnumerationValue();
					customValue.setItemId(value.getItemId());
					customValue.setName(value.getName());
					customValue.setIsDefault(value.isIsDefault());
					customValue.setArchived(value.isArchived());
					customValue.setPurged(value.isPurged());
					if(value.isIsDefault()) {
						attributeDto.setDefaultValue(customValue);
					}
					attributeDto.getValues().add(customValue);
				}
			}
		} else {
			ICustomAttributeValueHandle handle = customAttribute.getDefaultEnumerationValue();
			if(handle != null) {
				ICustomAttributeValue defaultValue = (ICustomAttributeValue) rSvc.fetchItem(handle, null);
				//Check for Purged or Archived and don't add default value.
				if (!defaultValue.isArchived() && !defaultValue.isPurged()) {
					CustomAttributeEnumerationValue customValue = EditorFactory.eINSTANCE.createCustomAttributeEnumerationValue();
					customValue.setItemId(defaultValue.getItemId().getUuidValue());
					customValue.setName(defaultValue.getName());
					customValue.setArchived(defaultValue.isArchived());
					customValue.setPurged(defaultValue.isPurged());
					attributeDto.setDefaultValue(customValue);
				}
			}
		}
		
		attribute.setCustomAttribute(attributeDto);
		return attribute;
	}
	
	/**
	 * Replaces the attributes the superclass put on the section DTO with ones rebuilt from the
	 * stored section, resolving custom attributes against their own project area and with their
	 * values.
	 */
	@Override
	protected SectionDTO sectionToDTO(ISection section) throws TeamRepositoryException {
		SectionDTO dto = super.sectionToDTO(section);
		List<IArtifactAttribute> artifactAttributes = section.getArtifactAttributes();
		dto.getArtifactAttributes().clear();
		List<ArtifactAttribute> attributes = dto.getArtifactAttributes();
		
		if (artifactAttributes != null) {
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
			
			for(IArtifactAttribute manualStepAttribute : artifactAttributes) {
				ICustomAttributeHandle customAttributeHandle = manualStepAttribute.getCustomAttribute();
				if(customAttributeHandle != null) {
					ICustomAttribute customAttribute = (ICustomAttribute) rSvc.fetchItem(customAttributeHandle, null);
					ArtifactAttribute attribute = getAttributeDTOForCustomAttribute(customAttribute, valueSvc, customAttribute.getProjectArea().getItemId().getUuidValue(), true, rSvc);
					attributes.add(attribute);
				} else {
					ArtifactAttribute attribute = getAttributeDTOForPrfinedAttribute(manualStepAttribute.getPredefinedAttributeId());
					attributes.add(attribute);
				}
			}
		    
			return dto;
		} else {
			return dto;
		}
	}

	/**
	 * A repository helper over the item service, made fresh for each caller.
	 */
	private ProcessAreaRepository makeProcessAreaRepository() {
		return ProcessAreaRepository.make(getItemService());
	}
}
