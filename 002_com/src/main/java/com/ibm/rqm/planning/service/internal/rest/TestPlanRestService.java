/*
 * Serves test plans over REST: it finds plans as versionables (an IVersionedTestPlan wrapping the
 * ITestPlan), converts them to full, summary or minimal DTOs, and writes requested changes back. A
 * post runs postTestPlanDTO, then postTestPlan, then adviseAndExecute, whose run method calls
 * doPostTestPlan to apply the parameters and either save or store a draft; SaveOperationParameters
 * carries the working copy in and the saved item out. Archiving, locking, triggers and bulk change
 * advise the same save operation with their own action lists. Thread-bound approval and
 * e-signature info is read and unset during a save, and lookups choose a query by revision, uid,
 * id, external id, name or originator.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.IDraftContainerService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import com.ibm.rqm.planning.common.IObjectiveStatus;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.model.ObjectiveStatus;
import com.ibm.rqm.planning.common.model.PlanningFactory;
import com.ibm.rqm.planning.common.service.IObjectiveEvaluator;
import com.ibm.rqm.planning.common.web.editor.dto.Attribute;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.rqm.process.deployment.ICopyService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContent;
import java.util.Iterator;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CatalogTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CatalogTypeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestSuiteDTO;
import com.ibm.rqm.planning.service.internal.process.FormalReviewItemListDTOCreator;
import com.ibm.rqm.planning.service.internal.process.FormalReviewPendingTasksEvaluator;
import com.ibm.rqm.planning.service.internal.process.FormalReviewStateEvaluator;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemSummaryPage;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.service.utils.LinkUtil;
import com.ibm.rqm.planning.service.utils.SharedResourceUtil;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import org.eclipse.core.runtime.Status;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import java.util.HashMap;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.IAttachmentItemRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.IRiskProfileHandle;
import com.ibm.team.repository.service.ITransactionRunnable;

/**
 * Declares no mutable fields of its own; each service is looked up through getService where it is
 * used, and data passes between methods through the parameter objects, the DTOs and
 * SaveOperationParameters rather than through instance state.
 */
public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

	private static final String PLAN_FETCH_ALL_ERROR = "PLAN_FETCH_ALL_ERROR";

	/**
	 * Resolves the test plan service on each call instead of caching it; the same lookup also
	 * backs the count and paged search services below.
	 */
	private ITestPlanService getTestPlanService() {
		return (ITestPlanService) getService(ITestPlanService.class);
	}

	/**
	 * Counting is served by the object registered for ITestPlanService, so that object must also
	 * implement ICountSearchService or this cast throws ClassCastException.
	 */
	@Override
	public ICountSearchService getCountSearchService() {
		return (ICountSearchService) getService(ITestPlanService.class);
	}

	/**
	 * Finds the matching versionables first, then builds full DTOs. Test cases and test suites are
	 * listed only when a revision was requested: with revision 3 both flags become true, with no
	 * revision both become false, whatever the caller had set.
	 */
	@Override
	public TestPlanDTO[] getTestPlansDTO(ParamsGetTestPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getTestPlansAsVersionable(params);

		// The flags are written into the caller's params object after the lookup, so the lookup is
		// not affected but the caller sees the changed flags once this returns.
		params.includeTestCases = params.includeTestSuites = RestUtils.isParameterSet(params.revision);

		return toDTO(testPlans, params);
	}

	@Override
	public TestPlanSummaryDTO[] getTestPlansSummaryDTO(ParamsGetTestPlan params) throws TeamRepositoryException {
		// includeArchived is forced to false before the lookup reads it, whatever the caller sent,
		// and the change stays visible in the caller's params object.
		params.includeArchived = false;
		IVersionedTestPlan[] testPlans = getTestPlansAsVersionable(params);

		return toSummaryDTO(testPlans, params);
	}

	/**
	 * Paged search runs against the test plan service, which builds the query pages from the
	 * predicate returned by buildQueryPredicate.
	 */
	@Override
	public IPagedSearchService getPagedSearchService() {
		return getTestPlanService();
	}

	/**
	 * Validates and normalises the search parameters, then hands them all to the test plan
	 * service, which builds the predicate for searchQuery; queryParamList is passed through to
	 * that call unchanged.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
			final IPagedSearchRestService.PagedSearchParamWrapper searchParams) throws TeamRepositoryException {

		// project area is mandatory
		if (!RestUtils.isParameterSet(searchParams.processArea)) {
			// Without a project area the search cannot be scoped, so the request fails with a
			// localized missing-parameter message naming processArea before any handle is created.
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$
		}

		IProjectAreaHandle paHandle = createProjectAreaHandle(searchParams.processArea);
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(searchParams.teamAreas, searchParams.processArea);
		// Unset text filters are turned into null so the service receives one form for an absent
		// filter instead of empty strings.
		String name = RestUtils.isParameterSet(searchParams.name) ? searchParams.name : null;
		String locked = RestUtils.isParameterSet(searchParams.locked) ? searchParams.locked : null;
		String reqCollLink = RestUtils.isParameterSet(searchParams.reqCollLink) ? searchParams.reqCollLink : null;
		String devPlanLink = RestUtils.isParameterSet(searchParams.devPlanLink) ? searchParams.devPlanLink
				: null;

		// Categories, states, id, priorities, owner ...
		String[] categories = RestUtils.removeEmptyElements(searchParams.categories);
		// Blank entries are dropped from each list filter, so a list that held only empty values
		// ends up contributing no values to the predicate.
		String[] stateIds = RestUtils.removeEmptyElements(searchParams.stateIds);
		UUID[] originators = parseContributorsUUID(searchParams.originatorUUIDs);
		String[] priorities = RestUtils.removeEmptyElements(searchParams.priority);
		String[] iterations = RestUtils.removeEmptyElements(searchParams.testPhases);
		UUID[] owners = parseContributorsUUID(searchParams.ownerUUIDs);

		// modified times
		Long modifiedFrom = searchParams.modifiedFrom;
		// Both bounds of the modified window may be null; a null bound is passed on as is and
		// skips the ordering check below.
		Long modifiedTo = searchParams.modifiedTo;

		// risks default to -1 when not given
		int calculatedRisk = getIntValue(searchParams.calculatedRisk, -1);
		// Risk filters fall back to -1 when not sent; for example a missing communityRisk is
		// passed to the service as -1.
		int communityRisk = getIntValue(searchParams.communityRisk, -1);

		// verify that modifiedFrom is not more than modifiedTo
		if ((modifiedFrom != null) && (modifiedTo != null) && (modifiedTo.compareTo(modifiedFrom) < 0)) {
			// The modified window must not be inverted: from 200 and to 100 gives
			// 100.compareTo(200) < 0 and fails, while equal bounds or a missing bound pass.
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_TimeCompareError"));
		}

		// Arguments are positional and must stay in the service method's order; the custom
		// attribute filters are wrapped from the whole searchParams object rather than passed
		// field by field.
		IPredicate result = getTestPlanService().getTestPlanFilterPredicate(searchQuery, queryParamList, paHandle,
				teamAreas, searchParams.includeArchived, searchParams.isArchived, searchParams.isPurged, searchParams.id,
				name, originators, owners, categories, stateIds, searchParams.potentialChildren,
				searchParams.childrenPlansOnly, searchParams.parentVTestPlan, communityRisk, calculatedRisk,
				modifiedFrom, modifiedTo, searchParams.modifiedBy, searchParams.associatedReq,
				new ParamsCustomAttributes(searchParams), priorities, iterations, searchParams.approval,
				searchParams.relatedTestPlanForTestCaseItemId, searchParams.relatedTestPlanForTestSuiteItemId,
				searchParams.copiedRoot,searchParams.copiedFrom,locked,reqCollLink,devPlanLink);

		return result;
	}

	/**
	 * Converts one page of search hits into summary DTOs with test cases and suites left out, and
	 * categories, custom attributes and attributes resolved only when resolveAttributes is set.
	 * Every handle in results must be a full IVersionedTestPlan, since toArray into an
	 * IVersionedTestPlan array throws ArrayStoreException for any other element type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper searchParams)
			throws TeamRepositoryException {
		ParamsTestPlanToDTO paramDto = new ParamsTestPlanToDTO();
		paramDto.includeTestSuites = false;
		paramDto.includeTestCases = false;
		paramDto.includeCategories = paramDto.includeCustomAttributes = searchParams.resolveAttributes;
		paramDto.traceabilityViewType = searchParams.traceabilityViewType;
		paramDto.includeAttributes = searchParams.resolveAttributes;
		paramDto.gcConfigValue = searchParams.gcConfigValue;
		// The PLE flag and the process area are read later by toSummaryDTO to decide whether to
		// query the link index for traceability links.
		paramDto.isPLEEnabledInProject = isPLEEnabledInProject(searchParams.processArea);
		paramDto.processArea = searchParams.processArea;
		TestPlanSummaryDTO[] summaryDTOs = toSummaryDTO(
				results.toArray(new IVersionedTestPlan[results.size()]), paramDto);
		// Runs after conversion because flagChildren reads the versionable item ids that
		// toSummaryDTO wrote into the DTOs.
		flagChildren(searchParams.processArea, summaryDTOs);
		// Arrays.asList returns a fixed-size list backed by the DTO array, so callers cannot add
		// or remove entries from the result.
		return (List<TestPlanSummaryDTO>) Arrays.asList(summaryDTOs);
	}

	/**
	 * Either snapshots the current state of an existing plan or saves the posted changes, then
	 * renders the result as a full DTO. In the snapshot branch the DTO describes the current
	 * versionable, and the new snapshot appears only through its UUID.
	 */
	@Override
	public TestPlanDTO postTestPlanDTO(ParamsPostTestPlan params) throws TeamRepositoryException {
		IVersionedTestPlan snapshot = null;
		IVersionedTestPlan versionable = null;
		if (params.createSnapshot) {// create snapshot
			// The plan is fetched by itemId and its current versionable is found from it, so the
			// snapshot is taken of the latest state rather than a state named in the request.
			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId);
			ITestPlan testPlan = (ITestPlan) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			versionable = getTestPlanService().findVersionedTestPlanCurrentState(testPlan, true);

			snapshot = createSnapshot(params, versionable);
		} else {
			versionable = postTestPlan(params);
		}

		// Whatever the request asked for, the returned DTO lists work items but not test cases or
		// test suites.
		params.includeTestSuites = false;
		params.includeTestCases = false;
		params.includeWorkItems = true;
		TestPlanDTO dto = testPlanToDTO(versionable, params);
		if (snapshot != null) {
			dto.setCreatedSnapshotUUID(snapshot.getItemId().getUuidValue());
		}
		// In draft mode doPostTestPlan stores a draft instead of saving the plan, so the plan is
		// read again from the repository to report its stored state id, next to the draft id that
		// doPostTestPlan wrote into params.
		if (params.isDraft) {
			// report the draft item id and the test plan's current state id
			dto.setDraftItemId(params.draftItemId);
			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId);
			ITestPlan testPlan = (ITestPlan) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			dto.setCurrentStateId(testPlan.getStateId());
		}
		return dto;
	}

	/**
	 * Prepares the advised save: resolves or creates the working copies, collects the process
	 * actions and attributes that advisors check, then runs doPostTestPlan inside the save
	 * operation. The three lists are final because the anonymous operation reads them when the
	 * process calls getActions and the secondary-area methods.
	 */
	public IVersionedTestPlan postTestPlan(ParamsPostTestPlan params) throws TeamRepositoryException {
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The process context comes from the request; the project area is derived from it and used
		// for name uniqueness, workflow validation and the workflow action lookup.
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService,
				processContextHandle);
		final String processContextUUID = processContextHandle.getItemId().getUuidValue();

		// This will be set to the top level versionable when finished
		IVersionedTestPlan versionable = null;
		// The test plan of the versionable
		ITestPlan testPlan = null;

		// A new plan records the create action; its test plan is taken from the full state held by
		// the freshly created versionable.
		if (params.newTestPlan) {
			actions.add("create");
			versionable = getTestPlanService().createTestPlan(null);
			testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
		} else {
			actions.add("edit");

			// The handle carries params.stateId, so a specific state can be addressed; the item
			// type is resolved from the repository because the id may belong to either the plan or
			// its versionable.
			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId, params.stateId);

			// The handle may be for the test plan or for its versionable.
			IItem item = getUnknownItemTypeItem(itemHandle);
			// Both branches end with a working copy of the test plan and one of its versionable,
			// whichever of the two the id named.
			if (item.getItemType().equals(ITestPlan.ITEM_TYPE)) {
				// we only have the item for the test plan
				testPlan = (ITestPlan) item.getWorkingCopy();

				// Now we can get the versionable
				versionable = (IVersionedTestPlan) getTestPlanService()
						.findVersionedTestPlanCurrentState(testPlan, true).getWorkingCopy();

				// if the state id is set and it is not what we have then we
				// need to re-retrieve the testplan
				if ((params.versionableStateId != null)
						&& !RestUtils.sameUUID(params.versionableStateId, versionable.getStateId())) {
					// If the caller edited a versionable state other than the current one, that
					// state is fetched instead, so the edits are applied to the version the caller
					// saw.
					IVersionedTestPlanHandle vHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
							.createItemHandle(versionable.getItemId(), params.versionableStateId);
					versionable = (IVersionedTestPlan) getItemService()
							.fetchState(vHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
			} else {
				// itemHandle was for a versionable
				versionable = (IVersionedTestPlan) item.getWorkingCopy();

				// retrieve the testPlan to find the processArea
				itemHandle = versionable.getTestPlan();
				// The versionable's plan reference is rebuilt with params.stateId, so the
				// requested state of the plan is fetched rather than whatever state the stored
				// reference names.
				itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
				item = getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				testPlan = (ITestPlan) item.getWorkingCopy();
			}

			// Check if the test plan is in the project area of the context.
			if (!RestUtils.sameUUID(testPlan.getProcessArea().getItemId(), processContextUUID)) {
				// When the plan belongs to a process area other than the request context, that
				// area is added as a secondary area with an edit action, so its own process
				// configuration is also consulted.
				secondaryActions.add("edit");

				secondaryAreas.add((IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
						IRepositoryItemService.COMPLETE));
			}

			// Archive is added only when the requested flag differs from the current one;
			// doPostTestPlan uses the same comparison when it changes the flag.
			if (versionable.isArchived() != (params.archive)) {
				actions.add("archive");
			}

			// Binds the working-copy plan to the versionable so a save writes both. With
			// incrementStateOnly the pair is saved right away, skipping the name check, process
			// advice and doPostTestPlan, so none of the other request parameters are applied.
			versionable.setTestPlan(testPlan);
			// increment state only no new items added
			if (params.incrementStateOnly) {
				// return the versionable
				return getTestPlanService().save(versionable);
			}
		}

		// Check that name is unique to another test plan in the same project
		// area.
		if (RestUtils.isParameterSet(params.name)) {
			// The trimmed name is checked against other plans in the project area before advice
			// runs, matching the trimmed form that doPostTestPlan stores.
			String trimmed = params.name.trim();
			getTestPlanService().nameUniquenessConstraint(projectAreaHandle, testPlan, trimmed, false);
		}

		// set the item to be saved. Since we might make adjustment to this
		// item, we use it to
		// reflect the saved value.
		saveParams.setItem(versionable);

		// The state
		String state = testPlan.getState();
		if (state == null || state.equals("")) {
			state = params.state;
		}
		// ensure valid initial state when calculated state is not part of the
		// workflow
		if (!((IWorkflowService) getService(IWorkflowService.class))
				.isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name(), state)) {
			// If the chosen state is not part of the test plan workflow, the workflow's initial
			// state is reported instead. Only the attribute changes here; the plan itself is
			// corrected later by fixupInvalidState in doPostTestPlan.
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name());
			state = stateInfo.getId();
		}

		saveParams.addAttribute("state", state); //$NON-NLS-1$

		// For an existing plan, a new child plan in childrenAdded adds a second create action. The
		// loop stops at the first new child because one action covers them all.
		if (!params.newTestPlan && RestUtils.isParameterSet(params.childrenAdded)) {
			JSONArray childrenJSONArray = null;
			try {
				childrenJSONArray = (JSONArray) JSONArray.parse(new StringReader(params.childrenAdded));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			JSONObject[] childrenJSON = (JSONObject[]) childrenJSONArray
					.toArray(new JSONObject[childrenJSONArray.size()]);
			for (JSONObject childJson : childrenJSON) {
				// only determine state modification at first level children
				Object isNewObj = childJson.get("isNewItem"); //$NON-NLS-1$
				// A missing isNewItem counts as false; a present value must be a Boolean or the
				// cast throws ClassCastException.
				boolean isChildNew = (isNewObj != null) ? (Boolean) isNewObj : false;

				if (isChildNew) {
					actions.add("create"); //$NON-NLS-1$
					break;
				}
			}
		}

		// check for modified headers
		UUID templateItemId = (testPlan.getTemplate() == null) ? UUID.valueOf(params.templateItemId)
				: testPlan.getTemplate().getItemId();
		// The template in use decides which posted sections count as added or removed; a plan
		// without a template falls back to templateItemId from the request. Each kind of section
		// change adds its own action, so process configuration for creating, removing or renaming
		// sections can check the request.
		if (isSectionAdded(templateItemId, params.sectionJsonString, testPlan)) {
			actions.add("create section"); //$NON-NLS-1$
		}

		if (isSectionRemoved(templateItemId, params.sectionsRemoved, testPlan)) {
			actions.add("removesection"); //$NON-NLS-1$
		}

		if (isModifyingAnySectionHeader(projectAreaHandle, params.sectionJsonString, testPlan)) {
			actions.add("edit section header"); //$NON-NLS-1$
		}
		// Determine the workflow action of a state change
		String workflowAction = null;
		// An explicit workflow action wins. Otherwise, for an existing item with a requested
		// state, the action is derived from the plan's current state and that target state; new
		// plans get none at this step.
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		} else if ((!params.isNewItem && !params.newTestPlan) && RestUtils.isParameterSet(params.state)) {
		    workflowAction = findWorkflowAction(projectAreaHandle, testPlan,params.state,IWorkflowService.WorkflowType.TESTPLAN);
		}

		// Otherwise fall back to the workflow action and target state recorded
		// by the approval tracking of this thread
		if (workflowAction == null) {
			// Without an action, approval tracking bound to the thread can supply one and
			// overwrite params.state with its target state, which doPostTestPlan then applies. The
			// info is unset in this branch whether or not it was present.
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null) {
				workflowAction = info.getWorkflowAction();
				params.state = info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}

		// The action is recorded under the workflow path for test plans and also handed to
		// advisors as the workflowAction attribute.
		if (workflowAction != null) {
			actions.add(IWorkflowService.WorkflowType.TESTPLAN.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		// Advisors receive the test case and test suite lists built from the current references
		// together with the requested additions and removals, before anything is saved.
		saveParams.addAttribute("preCommitTestcases", buildPreCommitItemList(versionable.getTestCases(),
				params.testCasesAdded, params.testCasesRemoved, IVersionedTestCase.ITEM_TYPE)); //$NON-NLS-1$
		saveParams.addAttribute("preCommitTestsuites", buildPreCommitItemList(versionable.getTestSuites(),
				params.testSuitesAdded, params.testSuitesRemoved, IVersionedTestSuite.ITEM_TYPE)); //$NON-NLS-1$

		// The operation is advised in the request's context area; the plan's own area, when
		// different, was added as a secondary area above.
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(processContextHandle, IRepositoryItemService.COMPLETE);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);

		IServerProcess serverProcess = processServerService.getServerProcess(processArea);
		try {
			// Advisors run first; if they allow it, run applies the request to the working copy
			// read from saveParams and stores the saved result back there, so after this call
			// saveParams holds the saved versionable.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", //$NON-NLS-1$
					saveParams, processArea) {
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {
					IVersionedTestPlan workingCopy = (IVersionedTestPlan) saveParams.getItem();
					// doPostTestPlan saves or drafts inside the advised operation, so any
					// exception it throws surfaces from adviseAndExecute.
					IVersionedTestPlan newVersionable = doPostTestPlan(workingCopy, params);
					saveParams.setItem(newVersionable);
					return null;
				}

				// Returns the collected actions in insertion order, for example edit, then create
				// section, then a workflow action path.
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}

				// Every secondary area gets the same list, which holds at most the single edit
				// action added above.
				@Override
				public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
					return secondaryActions.toArray(new String[secondaryActions.size()]);
				}

				@Override
				public IProcessArea[] getSecondaryProcessAreas() {
					return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			// A veto from process behaviour is rethrown as a TeamRepositoryException whose message
			// is built from the operation report, with the original exception kept as its cause.
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		// After a draft post this is the unsaved working copy, because doPostTestPlan returns its
		// argument unchanged when it stores a draft.
		versionable = (IVersionedTestPlan) saveParams.getItem();
		// For a merge, the saved plan gets the source configuration as its predecessor; this runs
		// after the advised save, outside the operation.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			// set the predecessor to current Plan
			setPredecessorConfiguration(versionable, params.mergedFromConfigItemId, repositoryItemService,
					(IConfigurationAwareRepositoryItemService<?>) getService(
							IConfigurationAwareRepositoryItemService.class));
		}
		return versionable;
	}

	/**
	 * Applies the request to the working copies in a fixed order: area and lock, fields, state,
	 * references, attachments, categories, sections, children, catalog types and objectives; then
	 * saves or stores a draft; then handles work item links and writes an audit event.
	 */
	public IVersionedTestPlan doPostTestPlan(IVersionedTestPlan versionable,  ITestPlanRestService.ParamsPostTestPlan params) throws TeamRepositoryException {
		
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processContext = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processContextHandle, IRepositoryItemService.COMPLETE); 
		IProcessServerService processServerSvc =  (IProcessServerService) getService(IProcessServerService.class);
		
		String processContextUUID = processContextHandle.getItemId().getUuidValue();
		// Expects the plan reference to carry full state, as postTestPlan binds it with
		// setTestPlan; a plain handle would give null here.
		ITestPlan testPlan = (ITestPlan)versionable.getTestPlan().getFullState();
		
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(this.getItemService(), params);
		
		// A new plan takes the context area on both objects; an existing one must pass the lock
		// check for the requested state, and its archive flag is set only if it changes.
		if (params.newTestPlan) {
			versionable.setProcessArea(processContextHandle);
			testPlan.setProcessArea(versionable.getProcessArea());
		} else {
			assertArtifactLock(projectArea, testPlan, params.state, params.isWorkflowStateOnlyModified);
			if (versionable.isArchived() != params.archive) {
				versionable.setArchived(params.archive);
			}
		}
		
		// The state before any change, kept so autoLockIfNecessary can compare it with the
		// requested state after setState.
		String originalState = testPlan.getState();
		
		// A parent iteration replaces the plan's iteration, removeIteration clears it, and with
		// neither the current iteration is kept.
		if (RestUtils.isParameterSet(params.parentIteration)) {
			testPlan.setIteration((IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(params.parentIteration, null));
		} else if ( params.removeIteration ) {
			testPlan.setIteration((IIterationHandle) null);
		}
		
		// The name is trimmed and set only when it differs, so resending the same name with spaces
		// around it changes nothing.
		if(RestUtils.isParameterSet(params.name)) {
			String trimmed = params.name.trim();
			if (!trimmed.equals(testPlan.getName())) {
				testPlan.setName(trimmed);
			}
		}
		
		// Originator is set only for new plans: the given contributor, or the authenticated user
		// when none is sent.
		if(params.newTestPlan) {
			if (RestUtils.isParameterSet(params.originatorId)) {
				testPlan.setOriginator( (IContributorHandle)getItemHandle(IContributor.ITEM_TYPE, params.originatorId));
			} else {
				testPlan.setOriginator(getAuthenticatedContributor());
			}
		}
		
		// A null description leaves it alone; any other value is trimmed and stored, so an empty
		// string clears it.
		if (params.description != null) {
			testPlan.setDescription(params.description.trim());
		}
	
		// Saving from another process context moves both the plan and its versionable into the
		// context area.
		if (!RestUtils.sameUUID(testPlan.getProcessArea().getItemId(), processContextUUID)) {
			versionable.setProcessArea(processContextHandle);
			testPlan.setProcessArea(processContextHandle);
		}
			
		// A plan with an iteration must belong to a process area with a development line, and the
		// iteration must lie on that same line; either failure aborts the save. The area is read
		// from the versionable, which by now is the context area.
		if (testPlan.getIteration() != null) {
			IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getProcessArea(), IRepositoryItemService.COMPLETE);
			IDevelopmentLine developmentLine = processServerSvc.getDevelopmentLine(processArea);
			
			if (developmentLine == null) {
				throw new TeamRepositoryException(Messages.getClientString("Validation_No_Development_Line"));
			}
			
			//Check if Development Line is the same.
			IIteration iteration= (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getIteration(), IRepositoryItemService.COMPLETE);
			if (!iteration.getDevelopmentLine().getItemId().equals(developmentLine.getItemId())) {
				throw new TeamRepositoryException(Messages.getClientString("Validation_Development_Line_Does_Not_Match"));
			}
			
		}
				
		// An invalid stored state is corrected before the requested state is applied, so setState
		// starts from a state the workflow knows.
		fixupInvalidState(testPlan, projectArea, IWorkflowService.WorkflowType.TESTPLAN.name());
		setState(projectArea, testPlan, params.state, IWorkflowService.WorkflowType.TESTPLAN, params.isWebUI);
	
		// Lock is decided from the state before and after setState, using the context area's
		// configuration and the plan's locked attribute.
		autoLockIfNecessary(processContext,testPlan, originalState, params.state, PlanningPackage.eINSTANCE.getTestPlan_Locked());
	
		if (RestUtils.isParameterSet(params.externalId)) {
			testPlan.setExternalId(params.externalId);
		}

		// An explicit owner wins; a new plan without one gets the null contributor handle, and an
		// existing plan keeps its owner.
		if (RestUtils.isParameterSet(params.ownerId)) {
			testPlan.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
		} else if(testPlan.isNewItem()) {
			testPlan.setOwner((IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
		}
		
		// The legacy team area is replaced by the request value and cleared when none is sent, so
		// a post without legacyTeamAreaItemId removes a previously set one.
		if (RestUtils.isParameterSet(params.legacyTeamAreaItemId)) {
			testPlan.setTeamArea((ITeamAreaHandle) getItemHandle(ITeamArea.ITEM_TYPE, params.legacyTeamAreaItemId));
		} else {
			testPlan.setTeamArea(null);
		}
		
		updateRiskReference(versionable, params.riskItemId, params.riskStateId);		
				
		// An explicit priority wins; a new plan without one gets the project's default priority.
		// Only the project area property of the plan's process area is fetched to look up that
		// default.
		if (RestUtils.isParameterSet(params.priority)){
			testPlan.setPriority(params.priority);
		} else if(params.newTestPlan) {
			IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
			IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			IProcessArea processArea = (IProcessArea)	getItemService().fetchItem( testPlan.getProcessArea(),  new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()} );	
			param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			testPlan.setPriority(pSvc.getDefaultPriority(param).getId());
		}			
		
		// A new plan must name its template. The template state id is taken from the request or,
		// when absent, from the template's current state.
		if (params.newTestPlan) {
			if ( ! RestUtils.isParameterSet(params.templateItemId)) {
				throw new TeamRepositoryException( Messages.getClientString("Planning_MissingParameter",new Object[] {"templateItemId"} ));
			}
			ITemplateHandle templateHandle = (ITemplateHandle)ITemplate.ITEM_TYPE.createItemHandle(UUID.valueOf(params.templateItemId), null);
			testPlan.setTemplate(templateHandle);
			if (RestUtils.isParameterSet(params.templateStateId)) {
				testPlan.setTemplateStateId(UUID.valueOf(params.templateStateId));
			} else {
				ITemplate template = (ITemplate) getItemService().fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
				testPlan.setTemplateStateId(template.getStateId());
			}
		}
		
		// Adds the requested test case references through the shared helper, which also receives
		// the project area, the item service and the diff service.
		if (RestUtils.isParameterSet(params.testCasesAdded)) {					
			addNewReferences(versionable, versionable.getTestCases(), params.testCasesAdded, IVersionedTestCase.ITEM_TYPE, params, projectArea, getItemService(),  (IDiffService) getService(IDiffService.class));
		}
		
		if (RestUtils.isParameterSet(params.testCasesRemoved)) {
			// Each removal is matched against a copy of the list made by toArray, and the match is
			// removed from the live list; ids not present are ignored.
			for (String uuid : params.testCasesRemoved) {					
				IVersionedTestCaseHandle testCase = (IVersionedTestCaseHandle) getItemHandle(IVersionedTestCase.ITEM_TYPE, uuid);
				List<IVersionedTestCaseHandle> handles = versionable.getTestCases();
				IVersionedTestCaseHandle found = (IVersionedTestCaseHandle) findIn(handles.toArray(new IVersionedTestCaseHandle[handles.size()]), testCase );
				if (found != null) {
					handles.remove(found);
				}
			}
		}
		
		if (RestUtils.isParameterSet(params.testCasesOrder)) {
			// testCasesOrder is a comma-separated id list such as a,b,c; the comparator sorts the
			// live list in place by that order.
			List<String> orderedItemIds = Arrays.asList(params.testCasesOrder.split(","));
			
		    // The raw EList cast lets ECollections.sort reorder the versionable's own list in
		    // place instead of a copy.
		    ECollections.sort( (EList) versionable.getTestCases(), new IItemHandleComparator(orderedItemIds)  );						
		} 
		
		// Test suites follow the same add, remove and reorder steps as test cases, using their own
		// parameters.
		if (RestUtils.isParameterSet(params.testSuitesAdded)) {					
			addNewReferences(versionable, versionable.getTestSuites(), params.testSuitesAdded, IVersionedTestSuite.ITEM_TYPE, params, projectArea, getItemService(), (IDiffService) getService(IDiffService.class));
		}
		
		if (RestUtils.isParameterSet(params.testSuitesRemoved)) {
			for (String uuid : params.testSuitesRemoved) {					
				IVersionedTestSuiteHandle vTestSuiteH = (IVersionedTestSuiteHandle) getItemHandle(IVersionedTestSuite.ITEM_TYPE, uuid);
				List<IVersionedTestSuiteHandle> handles = versionable.getTestSuites();
				IVersionedTestSuiteHandle found = (IVersionedTestSuiteHandle) findIn(handles.toArray(new IVersionedTestSuiteHandle[handles.size()]), vTestSuiteH );
				if (found != null) {
					handles.remove(found);
				}
			}
		}
		
		if (RestUtils.isParameterSet(params.testSuitesOrder)) {
			List<String> orderedItemIds = Arrays.asList(params.testSuitesOrder.split(","));
			
		    ECollections.sort( (EList) versionable.getTestSuites(), new IItemHandleComparator(orderedItemIds)  );  					
		} 
		
		// Indirect references from a merge are added only when the source configuration is named
		// as well.
		if (RestUtils.isParameterSet(params.mergedIndirectReferences) && RestUtils.isParameterSet(params.mergedFromConfigItemId)){
			addNewReferences(versionable, params, projectArea, getItemService(), (IDiffService) getService(IDiffService.class));
		}
		
		if (RestUtils.isParameterSet(params.attachmentsRemoved)) {
			removeAttachments(testPlan, params.attachmentsRemoved);
		}
		if (RestUtils.isParameterSet(params.attachmentsAdded)) {
			addAttachments(testPlan, params.attachmentsAdded);
		}
		
		// E-signature info bound to the thread becomes a record on the plan, and is unset
		// afterwards whether or not it was present.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if(eSignRecordinfo != null)
		{
			testPlan.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}	
		ApprovalESignatureRecordsInfo.unSet();
		
		// Sent categories replace the plan's categories; when none are sent the existing ones
		// stay, but they must still include every required category or the save fails.
		IColumnMappingService columnMapper = (IColumnMappingService) this.getService(IColumnMappingService.class);
		if (params.categories != null ) {
			columnMapper.replaceCategoriesCollectionNEW(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, projectArea, params.categories, params.sortableCategories);
		} else {
            columnMapper.assertRequiredCategoriesAreSet(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, projectArea);
		}
		
		if (params.customAttributesJson != null) {
			processCustomAttributes(testPlan, params.customAttributesJson);
		}
		
		// Tracks whether the section count grew or sections were removed; this decides below
		// whether an unsortable sectionsOrder is kept.
		boolean sectionsAddedOrRemoved = false;
		
		List<String>savedSections = new ArrayList<String>();
		
		// The children section is looked up before the posted sections are applied, so null here
		// means the plan did not have one yet.
		ISection childSection = findSection(testPlan, "com.ibm.rqm.planning.editor.section.planChildren"); //$NON-NLS-1$
		
		if ( RestUtils.isParameterSet(params.sectionJsonString) ) {
			int startSectionCount = testPlan.getSections().size();			
			
			JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
			for (JSONObject sectionJSON : jObjects) {				
				String sectionId = (String)sectionJSON.get("id");
				
				// Adding the children section to a plan that already has a parent would make a
				// child into a master, so the request fails with a message naming the parent.
				if("com.ibm.rqm.planning.editor.section.planChildren".equals(sectionId) && childSection == null) //$NON-NLS-1$
				{
					IVersionedTestPlan vParent = getTestPlanService().findParent(versionable);
					if(vParent != null)
					{
						ITestPlan parent = (ITestPlan) getItemService().fetchItem(vParent.getTestPlan(), IRepositoryItemService.COMPLETE);
						throw new TeamRepositoryException(Messages.getClientString("Planning_TestPlanRestService_6",new Object[]{parent.getName()})); //$NON-NLS-1$
					}
				}

				// Every posted section id is recorded, so the template defaults added for a new
				// plan do not create a second copy.
				savedSections.add(sectionId);
				processSections(processContextHandle, testPlan.getSections(), sectionJSON, "com.ibm.rqm.planning.editor.testplan"); //$NON-NLS-1$
			}
			int finishSectionCount = testPlan.getSections().size();
			// Only a higher section count marks an addition; edits to existing sections leave the
			// flag false.
			if (startSectionCount < finishSectionCount)
			{
				sectionsAddedOrRemoved = true;
			}
		}
		// Removed ids are recorded as saved too, so template defaults do not bring a removed
		// section back.
		if (RestUtils.isParameterSet(params.sectionsRemoved)) {
			String[] removedSections = params.sectionsRemoved.split(",");
			removeSections(testPlan.getSections(), removedSections);
			savedSections.addAll(Arrays.asList(removedSections));
			sectionsAddedOrRemoved = true;
		}
		
		TemplateDTO template = null;
		// A new plan gets every template section it did not receive in the request, with the
		// template fetched by project area and template id.
		if (params.newTestPlan) {			
	        ITemplateRestService.GetTemplateParms getParms = new ITemplateRestService.GetTemplateParms();
	        getParms.processAreaUUID = projectArea.getItemId().getUuidValue();
	        getParms.itemId = params.templateItemId;
	        template = ((ITemplateRestService) getService(ITemplateRestService.class)).getTemplate(getParms);	        
			
			createDefaultSectionsReminingForTemplate(testPlan, savedSections, template);			
		}

		// If the sections cannot be sorted by the sent order and no section was added or removed,
		// sectionsOrder is cleared; save later drops that attribute from the transaction item when
		// it is null.
		if (params.sectionsOrder != null && !testPlan.getSections().isEmpty()) {
			List<ISection> sections = testPlan.getSections();
			if (!sortSections(sections, params.sectionsOrder)){
				if (!sectionsAddedOrRemoved){
					params.sectionsOrder = null;
				}
			}
		} else if (params.newTestPlan &&  template != null ){
            @SuppressWarnings("unchecked")
            EList<Section> sections = (EList<Section>) template.getSections();
		    // A new plan with no order sent is ordered like its template's sections, by template
		    // section id.
		    if (sections != null && sections.size() > 0 ) {
		        List<String> order = new ArrayList<String>(sections.size());
                for (Section section : sections) {
                   order.add(section.getId());
                }
		        ECollections.sort( (EList) testPlan.getSections(), new SectionComparator(order)  );	
		    }
		}
		
		// Runs after the sections are final because postChildren decides master status from the
		// presence of the children section.
		postChildren(versionable, testPlan, params);
		
		// A catalog type array wins over the JSON form; either one replaces all existing catalog
		// entries.
		if(RestUtils.isParameterSet(params.catalogTypes)) {			
			ICatalogType [] typeArray = params.catalogTypes;

			List<ICatalogType>typeList = new ArrayList<ICatalogType>();									
			for(ICatalogType type : typeArray) {				
				typeList.add(type);							
			}			
			testPlan.getCatalogTypeEntries().clear();
			testPlan.getCatalogTypeEntries().addAll(typeList);
			
		} else if (RestUtils.isParameterSet(params.catalogTypesJsonString)) {
            IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getProcessArea(), IRepositoryItemService.COMPLETE);			
            List<ICatalogType>typeList = createSupportedCatalogTypeList(processArea.getProjectArea(), params);
            testPlan.getCatalogTypeEntries().clear();
            testPlan.getCatalogTypeEntries().addAll(typeList);
		}
		
		// Each objective command is parsed from the JSON and applied to the plan in array order.
		if(RestUtils.isParameterSet(params.updateObjectivesJson)) {
			ObjectiveStatusCommand[] commands = ObjectiveStatusCommand.createMultiple(params.updateObjectivesJson);
			for(ObjectiveStatusCommand command : commands)
			{
				command.modify(testPlan);
			}
		}
		

		// A draft is stored in a draft container and its external id is handed back through
		// params; otherwise the versionable is saved and replaced by the saved result.
		if (params.isDraft) {
			IDraftContainer draftContainer = ((IDraftContainerService)getService(IDraftContainerService.class)).saveItemAsDraft(versionable, processContextHandle);
			params.draftItemId = com.ibm.team.repository.common.UUID.valueOf(draftContainer.getExternalId());
		} else {
			versionable = this.getTestPlanService().save(versionable);
		}

		if ( RestUtils.isParameterSet(params.workItemsJsonString) ) {

			JSONArray jsonArray = JSONUtil.toJSONArray(params.workItemsJsonString);
			JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
						
			IWorkflowService wfService = (IWorkflowService) getService(IWorkflowService.class);
			StateInfo stateInfo = wfService.getInitialStateInfo(processContext.getProjectArea(), IWorkflowService.WorkflowType.TESTPLAN.name());
			
			// New work items are accepted only while the test plan workflow's initial state is in
			// the draft group. For an existing plan only entries marked isNew are checked; for a
			// new plan any entry at all triggers the check.
			if (!params.newTestPlan) {	
				//check the workitems that posted to existing testplan
				for (JSONObject wiJSON : jObjects)
				{
					Boolean isNewWorkitem = (Boolean) wiJSON.get("isNew");
					if((isNewWorkitem == null) || !isNewWorkitem)
					{
						continue;
					}
					if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory())) {
						throw new TeamRepositoryException( Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestPlan.ITEM_TYPE.getName()} ));
					}
				}
			} else {
				//work items can only be posted with a new test plan whose initial state is a draft state
				if (!IWorkflowService.StateGroupCategory.DRAFT.equals(stateInfo.getGroupInfo().getCategory()) && jObjects.length > 0) {
					throw new TeamRepositoryException( Messages.getClientString("Planning_ArtifactCreatingNewWorkitemForbidden", new Object[] { ITestPlan.ITEM_TYPE.getName()} ));
				}
			}

			// Each entry adds or removes a related-plan link depending on its isRemoved flag,
			// using the request's configuration and process area.
			for (JSONObject wiJSON: jObjects) {	
				saveWorkItem2(versionable, wiJSON, params.gcConfigValue, params.processArea);	
			}						
		}
		
		// Requests not from the web UI get an audit event recording the REST change.
		if(!params.isWebUI){
			((IAuditEventService) getService(IAuditEventService.class)).createEvent(versionable, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent")); //$NON-NLS-1$

		}
		
		return versionable;
		
	}

	/**
	 * Moves a plan to targetState through the advised save operation, flagged as a trigger.
	 * Returns null when the plan is already in that state or when process behaviour cancels the
	 * operation; otherwise returns the saved versionable.
	 */
	public IItem invokeTriggers(IItem item, String workflowAction, String targetState) throws TeamRepositoryException {
		ITestPlan testPlan = (ITestPlan) item.getWorkingCopy();
		final String state = testPlan.getState();
		if (state.equals(targetState)) {
			return null;
		}
		final IVersionedTestPlan versionable = (IVersionedTestPlan) getTestPlanService().findVersionedTestPlanCurrentState(testPlan, true).getWorkingCopy();
		versionable.setTestPlan(testPlan);
		final SaveOperationParameters<IVersionedTestPlan> saveParams = new SaveOperationParameters<IVersionedTestPlan>();
		saveParams.setItem(versionable);
		// Advisors see the current state in the state attribute, not the target.
		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowAction", workflowAction);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		saveParams.setOperationTrigger(true);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
		final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(testPlan.getProcessArea(),
				IRepositoryItemService.COMPLETE);
		final IServerProcess serverProcess = (IServerProcess) processServerService.getServerProcess(processArea);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

				// Inside the operation the lock is updated from the old and new state, the state
				// is set directly, and required categories are checked before the save.
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					autoLockIfNecessary(processArea, testPlan, testPlan.getState(), targetState,
							PlanningPackage.eINSTANCE.getTestPlan_Locked());
					testPlan.setState(targetState);
					IColumnMappingService columnMapper = getService(IColumnMappingService.class);
					columnMapper.assertRequiredCategoriesAreSet(testPlan, IColumnMappingService.ArtifactType.TESTPLAN, processArea.getProjectArea());
					IVersionedTestPlan result = getTestPlanService().save(versionable);
					saveParams.setItem(result);
					return null;
				}
			});
		} catch (TeamOperationCanceledException e) {
			// A cancelled trigger is not reported as an error; the caller only receives null.
			return null;
		}
		return saveParams.getItem();
	}

	/**
	 * Builds a plan section from a template section: id, name, description and default content as
	 * XHTML. For each GRID attribute it adds a type property and, when configuration data exists,
	 * replaces the content with JSON: configuration data ["A","B"] becomes
	 * {"columnNames":["A","B"]} stored as plain text.
	 */
	private ISection createArtifactSectionFromTemplateSection(Section sectionDTO) throws TeamRepositoryException {
		String sectionId = sectionDTO.getId();
		// Create the instance.
		ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
		// Copy the attributes.
		section.setId(sectionId);
		section.setName(sectionDTO.getName());
		section.setDescription(sectionDTO.getDescription());
		// For the default content
		if (RestUtils.isParameterSet(sectionDTO.getContent())) {
			IContent content = createIContent(sectionDTO.getContent(), "application/xhtml+xml");
			section.setContent(content);
		}
		List<Attribute> attributes = sectionDTO.getAttributes();
		for (Iterator<Attribute> iterator = attributes.iterator(); iterator.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			// The attribute type is compared by its name, ignoring case.
			if (attribute.getAttributeType().toString().equalsIgnoreCase("GRID")) {
				IPropertyEntry prop = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
				prop.setKey("type");
				prop.setValue(attribute.getAttributeType().toString());
				prop.setPropertyType("string");
				section.getProperties().add(prop);
				String configData = sectionDTO.getConfigurationData();
				if(configData != null && configData.trim().length() > 0) {
					IContent content = createIContent("{\"columnNames\":" +configData +"}", "text/plain");
					section.setContent(content);					
				}
			}
		}
		return section;
	}

	/**
	 * Appends each template section whose id is not yet in savedSections and records the id as it
	 * goes, so a template listing an id twice yields one section.
	 */
	private void createDefaultSectionsReminingForTemplate(ITestPlan testPlan, List<String> savedSections, TemplateDTO template)
			throws TeamRepositoryException {
		List<Section> templateSections = template.getSections();
		for (Section defaultSection : templateSections) {
			String sectionId = defaultSection.getId();

			if (!savedSections.contains(sectionId)) {
				testPlan.getSections().add(createArtifactSectionFromTemplateSection(defaultSection));
				savedSections.add(sectionId);
			}
		}
	}

	/**
	 * Makes the plan a master exactly when it has the children section, then applies added and
	 * removed children. Without that section the plan is not a master, stops rolling up objectives
	 * and loses all its children.
	 */
	private void postChildren(IVersionedTestPlan versionable, ITestPlan testPlan, ParamsPostTestPlan params) throws TeamRepositoryException {

		// Categories and templates of new children use the project area when sent, otherwise the
		// process area.
		String projectUuid = RestUtils.isParameterSet(params.projectArea) ? params.projectArea : params.processArea;
		ISection childrenSection = findSection(testPlan, "com.ibm.rqm.planning.editor.section.planChildren");

		if (childrenSection == null) {
			testPlan.setRollupObjectives(false);
			versionable.setMaster(false);
			versionable.getChildren().clear();
			return;
		}

		versionable.setMaster(true);
		testPlan.setRollupObjectives(params.rollupObjectives);
		if (RestUtils.isParameterSet(params.childrenAdded)) {

			ITestPlanService planSvc = getTestPlanService();
			ICopyService copySvc = getService(ICopyService.class);
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			// child artifacts that are not found in the current
			// configuration, they can only come when a merge is executed.
			// they will be collected and then pulled into the configuration
			// later.
			List<IItemHandle> itemsNotInCurrentConfig = new ArrayList<IItemHandle>();
			IProcessArea processArea = (IProcessArea) itemService.fetchItem(testPlan.getProcessArea(), IRepositoryItemService.COMPLETE);

			JSONArray childrenJSONArray = null;
			try {
				childrenJSONArray = JSONArray.parse(new StringReader(params.childrenAdded));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			JSONObject[] childrenJSON = (JSONObject[]) childrenJSONArray.toArray(new JSONObject[childrenJSONArray.size()]);
			for (JSONObject childJson : childrenJSON) {

				Object isNewObj = childJson.get("isNewItem");
				boolean isNew = isNewObj != null ? (Boolean) isNewObj : false;

				// A new child copies this plan's test plan into the project area, then takes its
				// name, which is required, plus description, categories, template sections and
				// custom attributes from the JSON entry.
				if (isNew) {
					ITestPlan copy = (ITestPlan) copySvc.copyContainedItemSynchronously(testPlan, processArea.getProjectArea());
					String name = (String) childJson.get("name");
					if (!RestUtils.isParameterSet(name)) {
						throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", //$NON-NLS-1$
								new Object[] { "name" }));
					}
					copy.setName(name);

					String description = (String) childJson.get("description");
					if (RestUtils.isParameterSet(description)) {
						copy.setDescription(description);
					}
					JSONArray categoryRAText = (JSONArray) childJson.get("categories");
					String categories = "";
					String sortableCategories = null;
					// Category ids are joined with commas and the trailing comma is cut, so [c1,
					// c2] becomes c1,c2; sortable categories are read only when categories are
					// present.
					if (categoryRAText != null && categoryRAText.size() > 0) {
						for (Object catUUID : categoryRAText) {
							categories += (String) catUUID + ",";
						}
						if (categories.endsWith(",")) {
							categories = categories.substring(0, categories.length() - 1);
						}
						JSONArray sortableCategoryRAText = (JSONArray) childJson.get("sotableCategories");
						if (sortableCategoryRAText != null && sortableCategoryRAText.size() > 0) {
							sortableCategories = "";
							for (Object catUUID : sortableCategoryRAText) {
								sortableCategories += (String) catUUID + ",";
							}
							if (sortableCategories.endsWith(",")) {
								sortableCategories = sortableCategories.substring(0, sortableCategories.length() - 1);
							}
						}
					}
					IColumnMappingService columnMapper = getService(IColumnMappingService.class);
			        IProjectAreaHandle paHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectUuid), null);
					columnMapper.replaceCategoriesCollectionNEW(copy, IColumnMappingService.ArtifactType.TESTPLAN, paHandle, categories, sortableCategories);

					// A new child needs a template: its sections follow the template's order,
					// reusing a copied section with the same id and creating the rest from the
					// template section.
					String templateItemID = (String) childJson.get("templateItemId");
					String templateStateID = (String) childJson.get("templateStateId");

					TemplateDTO templateDTO = null;
					if (RestUtils.isParameterSet(templateItemID)) {
						ITemplateHandle templateHandle = (ITemplateHandle) ITemplate.ITEM_TYPE.createItemHandle(UUID.valueOf(templateItemID),
								RestUtils.isParameterSet(templateStateID) ? UUID.valueOf(templateStateID) : null);
						copy.setTemplate(templateHandle);

						if (RestUtils.isParameterSet(templateStateID)) {
							copy.setTemplateStateId(UUID.valueOf(templateStateID));
						} else {
							ITemplate template = (ITemplate) getItemService().fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
							copy.setTemplateStateId(template.getStateId());
						}

						ITemplateRestService.GetTemplateParms getParms = new ITemplateRestService.GetTemplateParms();
						getParms.processAreaUUID = projectUuid;
						getParms.itemId = templateItemID;
						templateDTO = getService(ITemplateRestService.class).getTemplate(getParms);

						List<ISection> sections = new ArrayList<ISection>();
						for (Section sectionDTO : templateDTO.getSections()) {
							ISection section = findSection(copy, sectionDTO.getId());
							if (section == null) {
								section = createArtifactSectionFromTemplateSection(sectionDTO);
							}
							if (section != null) {
								sections.add(section);
							}
						}

						copy.getSections().clear();
						copy.getSections().addAll(sections);
						String customAtts = (String)childJson.get("customAttributesJson");
						if(RestUtils.isParameterSet(customAtts)) {
							processCustomAttributes(copy, customAtts);
						}
						// The children section is removed from the copy so a new child cannot
						// itself be a master.
						ISection section = findSection(copy, "com.ibm.rqm.planning.editor.section.planChildren");
						if (section != null) {
							copy.getSections().remove(section);
						}

					} else { // a new child plan needs a template
						throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", //$NON-NLS-1$
								new Object[] { "templateItemId" })); //$NON-NLS-1$
					}
					// Objectives copied from the parent are reset to not started, with the actual
					// value and comment unset.
					for (IObjectiveStatus iStatus : copy.getObjectives()) {
						ObjectiveStatus status = (ObjectiveStatus)iStatus;
						status.unsetActualValue();
						status.unsetComment();
						status.setState(IObjectiveEvaluator.ObjectiveState.NOT_STARTED.getId());
					}
					// The parent's children are set aside while the versionable is copied and put
					// back afterwards; the copy is cleared of children and copy origin, saved, and
					// appended after the restored children.
					IVersionedTestPlanHandle[] oldChildren = (IVersionedTestPlanHandle[]) versionable.getChildren().toArray(new IVersionedTestPlanHandle[versionable.getChildren().size()]);
					versionable.getChildren().clear();
					IVersionedTestPlan vCopy = (IVersionedTestPlan) copySvc.copyContainedItemSynchronously(versionable, processArea.getProjectArea());
					vCopy.setTestPlan(copy);					
					vCopy.setVersionStateId(copy.getStateId());
					vCopy.setMaster(false);
					// The new child starts without children and without a copy origin.
					vCopy.getChildren().clear();
					vCopy.setCopiedFrom(null);
					vCopy.setCopiedRoot(null);
					planSvc.save(vCopy);

					for (IVersionedTestPlanHandle childPlanHandle : oldChildren) {
						versionable.getChildren().add(childPlanHandle);
					}

					versionable.getChildren().add(vCopy);

				} else {
					// Existing test plan: look it up by its item id.
					String uuid = (String) childJson.get("itemId");
					// An existing child is added only if it exists in the current configuration
					// and passes the integrity rules; missing ones are collected when a merge
					// source is named.
					IVersionedTestPlanHandle child = (IVersionedTestPlanHandle) getItemHandle(IVersionedTestPlan.ITEM_TYPE, uuid);

					if (!itemService.itemExists((IItemHandle) child)) {
						// the user is adding an artifact from a different config
						if (params.mergedFromConfigItemId != null) {
							// set a flag that this item needs to be resolved.
							itemsNotInCurrentConfig.add((IItemHandle) child);
						}
						// do nothing, do not add item
					} else {
						if (validateParentChildIntegrity(versionable, child, params)) {
							// The user has selected an existing test plan.
							versionable.getChildren().add(child);
						}
					}
				}
			}
			// With copyReferences during a merge, the collected children are first accepted into
			// the configuration and then validated and added one by one.
			if (params.copyReferences && params.mergedFromConfigItemId != null) {

				// the deltas have to be accepted and then the child has to
				// be added to the versionedTestPlan
				acceptItems(versionable, itemsNotInCurrentConfig, processArea.getProjectArea(), params, itemService, getService(IDiffService.class), true);
				for (IItemHandle handle : itemsNotInCurrentConfig) {
					// child is a handle of testplan pulled from configuration
					if (validateParentChildIntegrity(versionable, (IVersionedTestPlanHandle) handle, params)) {
						versionable.getChildren().add((IVersionedTestPlanHandle) handle);
					}
				}
			} else {
				for (IItemHandle handle : itemsNotInCurrentConfig) {
					versionable.getChildren().remove(handle);
				}
			}
		}

		// Now process the removal.
		if (RestUtils.isParameterSet(params.childrenRemoved)) {
			// childrenRemoved must be a JSON array of strings, or the toArray into a String array
			// throws ArrayStoreException; removals run after all additions.
			JSONArray removedJSON = null;
			try {
				removedJSON = JSONArray.parse(new StringReader(params.childrenRemoved));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			String[] removedUUIDs = (String[]) removedJSON.toArray(new String[removedJSON.size()]);
			for (String uuid : removedUUIDs) {
				IVersionedTestPlanHandle child = (IVersionedTestPlanHandle) getItemHandle(IVersionedTestPlan.ITEM_TYPE, uuid);
				List<IVersionedTestPlanHandle> handles = versionable.getChildren();
				IVersionedTestPlanHandle found = (IVersionedTestPlanHandle) findIn(handles.toArray(new IVersionedTestPlanHandle[handles.size()]), child);
				if (found != null) {
					handles.remove(found);
				}
			}
		}

	}

	/**
	 * Returns true only if child may be added under vTestPlan: not the plan itself, not already
	 * listed, without a parent and not a master. The first two fail quietly; the last two throw
	 * for the web UI and only log a warning for other clients.
	 */
	private boolean validateParentChildIntegrity(IVersionedTestPlan vTestPlan, IVersionedTestPlanHandle child, ParamsPostTestPlan params)
			throws TeamRepositoryException {
		// a test plan cannot be its own child.
		if (vTestPlan.getItemId().equals(child.getItemId())) {
			getLog().warn("You cannot add a test plan as a child of itself.");
			return false;
		}

		List<IVersionedTestPlanHandle> children = vTestPlan.getChildren();
		if (children.contains(child)) {
			return false;
		}

		ITestPlanService testPlanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = getItemService();

		IVersionedTestPlanHandle parent = testPlanService.findParent(child);

		IVersionedTestPlan childState = (IVersionedTestPlan) itemService.fetchItem(child, IRepositoryItemService.COMPLETE);
		if (parent != null) {
			ITestPlan childPlan = (ITestPlan) itemService.fetchItem(childState.getTestPlan(), IRepositoryItemService.COMPLETE);
			String message = Messages.getClientString("Planning_TestPlanRestService_4", new Object[] { childPlan.getId(), childPlan.getName() });

			if (params.isWebUI) {
				// if the client is the web client, we want to throw an
				// exception.
				throw new TeamRepositoryException(message);
			} else {
				// if it is not, we do not want the entire operation to fail on
				// validation,
				// only do not add invalid items.
				getLog().warn(message);
				return false;
			}

		}

		// a master test plan cannot become a child.
		if (childState.isMaster()) {
			ITestPlan childPlan = (ITestPlan) itemService.fetchItem(childState.getTestPlan(), IRepositoryItemService.COMPLETE);
			String message = Messages.getClientString("Planning_TestPlanRestService_5", new Object[] { childPlan.getId(), childPlan.getName() });

			if (params.isWebUI) {
				// if the client is the web client, we want to throw an
				// exception.
				throw new TeamRepositoryException(message);
			} else {
				// if it is not, we do not want the entire operation to fail on
				// validation,
				// only do not add invalid items.
				getLog().warn(message);
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires the create action on the snapshot operation in the request's process context before
	 * the service creates a snapshot with the given name and description.
	 */
	private IVersionedTestPlan createSnapshot(ParamsPostTestPlan params, final IVersionedTestPlan versionable) throws TeamRepositoryException {

		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessArea(
				ProcessUtil.getProcessContext(params).getUuidValue(), "com.ibm.rqm.planning.testplan.snapshot", "create");
		return ((ITestPlanService) getService(ITestPlanService.class)).createSnapshot(versionable, params.snapshotName, params.snapshotDescription,
				null);
	}

	/**
	 * Builds catalog types from JSON shaped as an array of objects, each holding a catalogType
	 * object with an id and a catalogEntries array of objects with a typeId string. Each typeId is
	 * parsed as an integer and resolved in the project area; a non-numeric one throws
	 * NumberFormatException.
	 */
	private List<ICatalogType> createSupportedCatalogTypeList(IProjectAreaHandle projectArea, ParamsPostTestPlan params) throws TeamRepositoryException {

		List<ICatalogType> catalogTypes = new ArrayList<ICatalogType>();

		JSONArray jsonArray = JSONUtil.toJSONArray(params.catalogTypesJsonString);

		JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

		ICatalogTypeLookupService ctlSvc = getService(ICatalogTypeLookupService.class);

		for (JSONObject catalogTypeJSON : jObjects) {
			ICatalogType type = PlanningFactory.eINSTANCE.createCatalogType();
			JSONObject typeJSON = (JSONObject) catalogTypeJSON.get("catalogType");
			List<IItemHandle> values = type.getValues();
			type.setWhitchItem(ctlSvc.getWhitchItem(UUID.valueOf((String) typeJSON.get("id"))));

			JSONArray catalogEntryArray = (JSONArray) catalogTypeJSON.get("catalogEntries");
			JSONObject[] catalogEntriesJSON = (JSONObject[]) catalogEntryArray.toArray(new JSONObject[catalogEntryArray.size()]);
			for (JSONObject catalogEntryJSON : catalogEntriesJSON) {
				IItemHandle lmType = ctlSvc.getType(projectArea, Integer.valueOf((String) catalogEntryJSON.get("typeId")));
				values.add(lmType);
			}
			catalogTypes.add(type);
		}
		return catalogTypes;
	}
	
	/**
	 * Adds or removes the related work item link that the given JSON describes.
	 * 
	 * @param vTestPlan
	 * @param wiJSON
	 * @throws TeamRepositoryException 
	 */
	private void saveWorkItem2(IVersionedTestPlan vTestPlan, JSONObject wiJSON, String gcConfigValue, String processArea) throws TeamRepositoryException {
		// Removal entries carry the work item URI in summary, additions carry it in id; both use
		// the related-plan link type and relation, with section and provider key taken from the
		// entry.
		String sectionId = (String) wiJSON.get("section");
		String providerProjectKey = (String) wiJSON.get("providerProjectKey");
		Boolean isRemovedWorkitem = (Boolean) wiJSON.get("isRemoved");
		
		if (isRemovedWorkitem != null && isRemovedWorkitem) {
			String wiUri = (String) wiJSON.get("summary");
			removeUriLink(
					"com.ibm.rqm.planning.linktype.relatedplan",
					vTestPlan, 
					wiUri, 
					sectionId,
					providerProjectKey, 
					(IAuditEventService) getService(IAuditEventService.class),
					gcConfigValue,
					processArea,
					"http://open-services.net/ns/cm#relatedTestPlan");
			
		} else {
			String wiUri = (String) wiJSON.get("id");
			createUriLink(
				"com.ibm.rqm.planning.linktype.relatedplan",
				vTestPlan, 
				wiUri, 
				sectionId,
				providerProjectKey, 
				(IAuditEventService) getService(IAuditEventService.class),
				gcConfigValue,
				processArea,
				"http://open-services.net/ns/cm#relatedTestPlan");
		}
	}

	/**
	 * Execute the given JSON query and return results represented by
	 * TestArtifactWorkItemSummaryDTOs.
	 * 
	 * @param params
	 *            the query parameters
	 * @return TestArtifactWorkItemSummaryDTO[]
	 * @throws TeamRepositoryException
	 */
	@Override
	public TestArtifactWorkItemSummaryDTO[] postExecuteQuery(IQueryRestService.ParmsPostExecute params)
			throws TeamRepositoryException {

		// Requires a project area and a JSON query, delegates the query to the work item query
		// service and converts the page; an empty or null page gives a zero-length array. All
		// debug timings are measured from the same start time.
		String clazz = TestPlanRestService.class.getSimpleName();
		String method = "testPlanToDTO"; //$NON-NLS-1$
		long start = System.currentTimeMillis();

		if (!RestUtils.isParameterSet(params.projectAreaItemId)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_MissingParameter", new Object[] { "projectAreaItemId" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (!RestUtils.isParameterSet(params.jsonQuery)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_MissingParameter", new Object[] { "jsonQuery" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		IQueryRestService service = getService(IQueryRestService.class);

		getLog().debug(clazz + "." + method + ": begin executing query: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		IWorkItemSummaryPage workItemPage = service.postExecute(params);
		getLog().debug(clazz + "." + method + ": finished executing query: " + (System.currentTimeMillis() - start) //$NON-NLS-1$//$NON-NLS-2$
				+ "ms"); //$NON-NLS-1$

		List<WorkItemSummaryDTO> wiSummaryDTOs = workItemPage.getWorkItemSummaryDTOs();
		TestArtifactWorkItemSummaryDTO[] dtos = new TestArtifactWorkItemSummaryDTO[0]; 

		
		if (wiSummaryDTOs != null && wiSummaryDTOs.size() > 0) {
			dtos = toSummaryDTOs(wiSummaryDTOs.toArray(new WorkItemSummaryDTO[wiSummaryDTOs.size()]));
		}
		
		getLog().debug(clazz + "." + method + ": finished creating summary DTOs: " //$NON-NLS-1$//$NON-NLS-2$
				+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		return dtos;
	}

	/**
	 * Resolves the request's global configuration to the local one, then evaluates pending formal
	 * reviews for the authenticated user and renders them while that local configuration is
	 * active.
	 */
	@Override
	public ItemDTO[] getMyTasks(ParmsGetMyTask params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.processArea)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		IProjectAreaHandle paHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.processArea), null);

		GlobalToLocalConfigurationResolver configurationResolver = new GlobalToLocalConfigurationResolver(this,
				paHandle);
		GlobalToLocalConfigurationResolver.GlobalAndLocalConfiguration configurations = configurationResolver.resolveAndSetLocalInTeamServiceContext();

		return runWithActiveConfiguration(new Callable<ItemDTO[]>() {

			public ItemDTO[] call() throws Exception {
				FormalReviewPendingTasksEvaluator tasksEvaluator = new FormalReviewPendingTasksEvaluator(
						getItemService(), getService(IQueryService.class),
						new FormalReviewStateEvaluator(getItemService(), getService(IQueryService.class)));
				List<IItemHandle> testArtifacts = tasksEvaluator.getListOfArtifactsWithPendingReviews(
						getAuthenticatedContributor(), paHandle);

				FormalReviewItemListDTOCreator dtoCreator = new FormalReviewItemListDTOCreator(getItemService());
				return dtoCreator.createDTOArray(testArtifacts);
			}
		}, configurations.localConfiguration);
	}

	/**
	 * 
	 * Creates a TestPlanDTO object for the test plan versionable handle
	 * 
	 * Note: the versionable can represent test plan in a completely purged
	 * state. That means testPlan contains no UUID, no Name, no State,
	 * versionable only contains itemId and stateId.
	 * 
	 * @param versionable
	 *            the versioned test plan
	 * @param dtoParam
	 *            what to include in the DTO
	 * @return TestPlanDTO
	 * @throws TeamRepositoryException
	 */
	private TestPlanDTO testPlanToDTO(IVersionedTestPlan versionable, ParamsTestPlanToDTO dtoParam)
			throws TeamRepositoryException {

		// Fills the DTO in a fixed order. Id, name, archived, purged, modified time and modifier
		// are set even for a purged plan; everything after the purge check needs the plan's full
		// content.
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		String clazz = TestPlanRestService.class.getSimpleName();
		String method = "testPlanToDTO"; //$NON-NLS-1$

		long start = System.currentTimeMillis();
		TestPlanDTO dto = RestFactory.eINSTANCE.createTestPlanDTO();
		
		getLog().debug(clazz + "." + method + ": created empty DTO: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		dto.setVersionableItemId(versionable.getItemId().getUuidValue());
		UUID versionableStateId = versionable.getStateId();
		if (versionableStateId != null) {
			dto.setVersionableStateId(versionableStateId.getUuidValue());
		}

		// A reference without full state is fetched: a live snapshot by the exact plan state it
		// recorded in versionStateId, anything else as the current item.
		ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
		if (testPlan == null) {
			if (versionable.isSnapshot() && !versionable.isPurged()) {
				IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE
						.createItemHandle(versionable.getTestPlan().getItemId(), versionable.getVersionStateId());
				testPlan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);
			} else {
				testPlan = (ITestPlan) rSvc.fetchItem(versionable.getTestPlan(), null);
			}
		}
		
		getLog().debug(clazz + "." + method + ": loaded testplan full state: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		dto.setId(testPlan.getId());
		dto.setName(testPlan.getName());
		dto.setItemId(testPlan.getItemId().getUuidValue());

		dto.setArchived(versionable.isArchived());

		dto.setPurged(versionable.isPurged());
		if(versionable.modified() != null) {
			dto.setModified(Long.toString(versionable.modified().getTime()));
		}
		
		if (testPlan.getModifiedBy() != null) {
			IContributor modifiedBy = (IContributor) rSvc.fetchItem(versionable.getModifiedBy(), null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
		}

		if (versionable.isPurged()) {
			getLog().debug(clazz + "." + method + ": total time to create DTO: " //$NON-NLS-1$//$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
			return dto;
		}

		UUID stateId = testPlan.getStateId();
		if (stateId != null) {
			dto.setStateId(stateId.getUuidValue());
		}

		if (versionable.isSnapshot()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(versionable);
			dto.setSnapshotInfo(snapshotInfo);
			getLog().debug(clazz + "." + method + ": loaded snapshotInfo: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Index 0 holds the team area id and index 1 its name.
		String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}

		dto.setDescription(testPlan.getDescription());
		dto.setState(testPlan.getState());
		dto.setLocked(testPlan.isLocked());

		// Priority is resolved in the project area that owns the plan's process area.
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) this
				.getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		IProcessArea processArea = (IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
				IRepositoryItemService.COMPLETE);
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		param.id = testPlan.getPriority();
		dto.setPriority(pSvc.getArtifactPriority(param));

		if (testPlan.getIteration() != null) {
			dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
		}
		
		// The risk is reported with the state id stored on the versionable, not the risk's latest
		// state.
		IRiskHandle risk = versionable.getRisk();
		if (risk != null) {
			ItemDTO riskDTO = RestFactory.eINSTANCE.createItemDTO();
			riskDTO.setItemId(risk.getItemId().getUuidValue());
			riskDTO.setStateId(versionable.getRiskStateId().getUuidValue());
			dto.setRisk(riskDTO);
		}

		dto.setIsMaster(versionable.isMaster());
		
		dto.setIsRollUpObjectives(testPlan.isRollupObjectives());
		ITemplateHandle templateHandle = testPlan.getTemplate();
		if(templateHandle != null) {
			dto.setTemplateItemId(templateHandle.getItemId().getUuidValue());
		}

		
		getLog().debug(clazz + "." + method + ": set DTO basic attributes: " //$NON-NLS-1$//$NON-NLS-2$
		+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		IContributor contributor = (IContributor) rSvc.fetchItem(testPlan.getOriginator(), null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));

		IContributor owner = (IContributor) rSvc.fetchItem(testPlan.getOwner(), null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		// Test cases that cannot be found are skipped and the rest still listed; test suites below
		// are not guarded this way.
		if (dtoParam.includeTestCases) {
			for (IVersionedTestCaseHandle handle : versionable.getTestCases().toArray(
					new IVersionedTestCaseHandle[] {})) {
				try {
					IVersionedTestCase vTestCase = (IVersionedTestCase) rSvc.fetchItem(handle, null);
					ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), null);
					TestCaseDTO caseDTO = RestFactory.eINSTANCE.createTestCaseDTO();
					caseDTO.setId(testCase.getId());
					caseDTO.setName(testCase.getName());
					caseDTO.setVersionableItemId(vTestCase.getItemId().getUuidValue());
					caseDTO.setItemId(testCase.getItemId().getUuidValue());
					caseDTO.setStateId(testCase.getStateId().getUuidValue());
					caseDTO.setArchived(vTestCase.isArchived());
					caseDTO.setPurged(vTestCase.isPurged());
					dto.getTestCases().add(caseDTO);
				} catch (ItemNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			getLog().debug(clazz + "." + method + ": fetched full states for 'testCases': " //$NON-NLS-1$//$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
		}

		if (dtoParam.includeTestSuites) {
			List<IVersionedTestSuiteHandle> suiteHandles = versionable.getTestSuites();

			for (IVersionedTestSuiteHandle handle : suiteHandles) {
				IVersionedTestSuite vTestSuite = (IVersionedTestSuite) rSvc.fetchItem(handle, null);

				// Only state id, name and id of each suite are fetched.
				ITestSuite minimalTestSuite = (ITestSuite) rSvc
						.fetchItem(
								vTestSuite.getTestSuite(),
								new String[] { ITestSuite.STATE_ID_PROPERTY, ITestSuite.NAME_PROPERTY,
										ITestSuite.ID_PROPERTY });
				TestSuiteDTO suiteDTO = RestFactory.eINSTANCE.createTestSuiteDTO();
				suiteDTO.setId(minimalTestSuite.getId());
				suiteDTO.setName(minimalTestSuite.getName());
				suiteDTO.setVersionableItemId(vTestSuite.getItemId().getUuidValue());
				suiteDTO.setItemId(minimalTestSuite.getItemId().getUuidValue());
				suiteDTO.setStateId(minimalTestSuite.getStateId().getUuidValue());
				suiteDTO.setArchived(vTestSuite.isArchived());
				suiteDTO.setPurged(vTestSuite.isPurged());
				dto.getTestSuites().add(suiteDTO);
			}
			
			getLog().debug(clazz + "." + method + ": fetched minimal states for 'testSuites': " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// Work items come from related-plan links where this plan is the target. With PLE on, a
		// configuration given and the relation not stored locally, only links the link index
		// reports for this plan's URI in that configuration are kept: with links from W1 and W2
		// and an index reporting only W1, the DTO lists W1.
		if (dtoParam.includeWorkItems) {
			Collection<ILink> planLinks = getTestPlanService().findLinks(versionable,
					LinkEndpoints.RELATED_PLAN.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IReference> handles = new ArrayList<IReference>();

			if (isPLEEnabledInProject(dtoParam.processArea) && dtoParam.gcConfigValue != null
					&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestPlan")) { //$NON-NLS-1$

				// only keep work item links that the link index reports for the given configuration
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(dtoParam.processArea);
				IRQMLinkIndexService rqmLinkIndexService = getService(IRQMLinkIndexService.class);

				String[] targetURLs = new String[] { URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
						versionable).toString() };

				ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, dtoParam.gcConfigValue,
						new String[] { "http://open-services.net/ns/cm#relatedTestPlan" }); //$NON-NLS-1$

				Set<String> sourceURLs = new HashSet<String>();
				for (ILinkIndexService.LinkTriple remoteLink : results.links) {
					sourceURLs.add(remoteLink.sourceURL);
				}
				for (ILink link : planLinks) {
					IReference reference = link.getSourceRef();
					if (reference.isURIReference()) {
						IURIReference uriReference = (IURIReference) reference;
						String uri = uriReference.getURI().toString();
						if (sourceURLs.contains(uri)) {
							handles.add(link.getSourceRef());
						}
					}
				}
			} else {
				for (ILink link : planLinks) {
					handles.add(link.getSourceRef());
				}
			}

			TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(handles.toArray(new IReference[handles
					.size()]));
			dto.getWorkItems().addAll(Arrays.asList(workItemDTOs));
			
			getLog().debug(clazz + "." + method + ": resolved workitems / created workitem DTOs: " //$NON-NLS-1$ //$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
		}

		// Categories are always resolved for the full DTO, unlike the summary DTO, where a flag
		// decides.
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) testPlan.getCollections().toArray(
				new ICategoryHandle[testPlan.getCollections().size()]);
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
				(ICategoryRestService) getService(ICategoryRestService.class), getTestPlanService(), testPlan,
				processArea.getProjectArea());

		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		getLog().debug(clazz + "." + method + ": resolved categories / created category DTOs: " //$NON-NLS-1$//$NON-NLS-2$
				+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		if (dtoParam.includeCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testPlan));
			
			getLog().debug(clazz + "." + method + ": resolved custom attributes / created custom attribute DTOs: " //$NON-NLS-1$ //$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
		}

		if (dtoParam.resolveESignatureRecords) {
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(testPlan.getESignatureRecords()));
		}

		if (testPlan.getTeamArea() != null) {
			dto.setLegacyTeamArea(teamAreaToDTO(testPlan.getTeamArea()));
			
			getLog().debug(clazz + "." + method + ": resolved teamarea / created DTO: " //$NON-NLS-1$ //$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
		}

		dto.getSections().addAll(sectionsToDTOs(testPlan.getSections()));
		
		getLog().debug(clazz + "." + method + ": resolved sections / created section DTOs: " //$NON-NLS-1$ //$NON-NLS-2$
				+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		// Add catalog types whose item can still be fetched
		List<ICatalogType> catalogTypes = testPlan.getCatalogTypeEntries();
		if (catalogTypes.size() > 0) {
			ICatalogTypeLookupService ctlSvc = getService(ICatalogTypeLookupService.class);
			List<CatalogTypeDTO> typeDTOs = dto.getCatalogTypes();
			for (ICatalogType catType : catalogTypes) {
				CatalogTypeDTO catTypeDTO = RestFactory.eINSTANCE.createCatalogTypeDTO();
				IItemHandle whitchItemHandle = catType.getWhitchItem();
				try {
					IItem whitchItem = rSvc.fetchItem(whitchItemHandle, IRepositoryItemService.COMPLETE);
					List<CatalogTypeValueDTO> values = catTypeDTO.getValues();
					List<IItemHandle> terms = catType.getValues();
					// The catalog type's name is the lookup service's JSON rendering of its
					// referenced item.
					catTypeDTO.setName(ctlSvc.getWhitchItemJSON(whitchItem));
					// only set the values if there are some
					if(terms.size() > 0) {
						for(ICatalogTypeLookupService.NameValuePair value : ctlSvc.getTypeValues(terms)) {
							CatalogTypeValueDTO valueDTO = RestFactory.eINSTANCE.createCatalogTypeValueDTO();
							valueDTO.setId(value.getValue());
							valueDTO.setName(value.getName());
							values.add(valueDTO);
						}
					}

					typeDTOs.add(catTypeDTO);
				} catch (ItemNotFoundException e) {
					// skip catalog types whose item no longer exists
				}
			}
		}

		// Copy links are added after the catalog types and still before the total time is logged.
		addCopiedArtifactsToDTO(versionable, dto);
		
		getLog().debug(clazz + "." + method + ": added catalog types: " //$NON-NLS-1$//$NON-NLS-2$
		+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		getLog().debug(clazz + "." + method + ": total time to create DTO: " //$NON-NLS-1$//$NON-NLS-2$
		+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		return dto;
	}
    private void addLinksTypeToDTO(TestPlanSummaryDTO dto, TestArtifactLinkTypeDTO linkTypeDTO)
            throws TeamRepositoryException {
        if (null != linkTypeDTO) {
            dto.getLinkTypeDTOs().add(linkTypeDTO);
        }
    }

    /**
     * Full DTOs receive copied-to and copied-from links; the copied-root callback does nothing.
     */
    private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestPlanDTO dto)
            throws TeamRepositoryException {
        addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO() {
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
            }

        });
    }

    /**
     * Summary DTOs skip resolving copied-to references and receive copied-from and copied-root
     * links instead.
     */
    private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestPlanSummaryDTO dto)
            throws TeamRepositoryException {
        addCopiedArtifactsToDTO(versionable, new SetCopyInfoOnDTO() {
            @Override
            public boolean resolveCopiedToReferences() {
                return false;
            }

            @Override
            public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
                dto.setCopiedFromArtifact(linkDTO);
            }

            @Override
            public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {
                dto.setCopiedRootArtifact(linkDTO);
            }

            @Override
            public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
            }
        });
    }

    /**
     * Builds a summary DTO in tiers: identity and copy info for every plan, state and lock unless
     * purged, then owner, team area, priority, iteration, risk, cases, suites, categories, custom
     * attributes and trace links only as the flags ask.
     */
    private TestPlanSummaryDTO testPlanToSummaryDTO(IVersionedTestPlan versionable, ParamsTestPlanToDTO dtoParam)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        TestPlanSummaryDTO dto = RestFactory.eINSTANCE.createTestPlanSummaryDTO();

        dto.setVersionableItemId(versionable.getItemId().getUuidValue());

        ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
        if (testPlan == null) {
            if (versionable.isSnapshot() && !versionable.isPurged()) {
                ITestPlanHandle testPlanHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(
                        versionable.getTestPlan().getItemId(), versionable.getVersionStateId());
                testPlan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);
            } else {
                testPlan = (ITestPlan) rSvc.fetchItem(versionable.getTestPlan(), null);
            }
        }

        dto.setId(testPlan.getId());
        dto.setName(testPlan.getName());
        dto.setItemId(testPlan.getItemId().getUuidValue());

        if (versionable.isSnapshot()) {
            SnapshotInfo snapshotInfo = createMinimalSnapshotInfo(versionable);
            dto.setSnapshotInfo(snapshotInfo);
        }

        if (versionable.modified() != null) {
            dto.setModified(Long.toString(versionable.modified().getTime()));
        }

        dto.setArchived(versionable.isArchived());
        dto.setPurged(versionable.isPurged());

        if (testPlan.getModifiedBy() != null) {
            IContributor modifiedBy = (IContributor) rSvc.fetchItem(versionable.getModifiedBy(), null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
        }

        // Unlike the full DTO, the originator is fetched only when one is set.
        if (testPlan.getOriginator() != null) {
            IContributor createdBy = (IContributor) rSvc.fetchItem(testPlan.getOriginator(), null);
            dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
        }

        // these information are still filled-in even if the versionable is
        // purged

        addCopiedArtifactsToDTO(versionable, dto);
        // below this line, no info available if purged
        if (versionable.isPurged()) {
            return dto;
        }

        dto.setState(testPlan.getState());
        dto.setIsMaster(versionable.isMaster());
        dto.setLocked(testPlan.isLocked());

        IProcessArea processArea = (IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
                IRepositoryItemService.COMPLETE);

        if (dtoParam.includeAttributes) {
            IContributorHandle oHandle = testPlan.getOwner();
            // An owner that already carries full state is used as is, saving a fetch.
            if (oHandle != null) {
                IContributor owner = (IContributor) (oHandle.hasFullState() ? oHandle.getFullState() : rSvc
                        .fetchItem(oHandle, IRepositoryItemService.COMPLETE));

                dto.setOwnerItemId(owner.getItemId().getUuidValue());
                dto.setOwnerName(owner.getName());
            }

            String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
            if (teamAreaData != null) {
                dto.setTeamArea(teamAreaData[0]);
                dto.setTeamAreaName(teamAreaData[1]);
            }

            IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(
                    IArtifactPriorityConfigRestService.class);
            IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
            param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
            param.id = testPlan.getPriority();
            dto.setPriority(pSvc.getArtifactPriority(param));

            if (testPlan.getIteration() != null) {
                dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
                IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                IIteration iteration = (IIteration) itemSvc.fetchItem(testPlan.getIteration(),
                        IRepositoryItemService.COMPLETE);
                dto.setIterationName(iteration.getName());
            }

            // The risk appears as summary text from the risk service, using the risk state stored
            // on the versionable.
            IRiskHandle riskItem = versionable.getRisk();
            if (riskItem != null) {
                String summary = ((IRiskService) getService(IRiskService.class)).getRiskSummary(riskItem.getItemId(),
                        versionable.getRiskStateId());
                dto.setRisk(summary);
                dto.setRiskItemId(riskItem.getItemId().getUuidValue());
            }
        }

        // Archived test cases are left out and missing ones logged and skipped; ids and names are
        // added in the same order, so index i of each list describes the same case.
        if (dtoParam.includeTestCases) {
            IVersionedTestCaseHandle[] vTestCases = (IVersionedTestCaseHandle[]) versionable.getTestCases().toArray(new IVersionedTestCaseHandle[versionable.getTestCases().size()]);
            List<ITestCase> fetchedCases = new ArrayList<ITestCase>();
            for (IVersionedTestCaseHandle handle : vTestCases) {
                try {
                    IVersionedTestCase vTestCase = (IVersionedTestCase) getItemService().fetchItem(handle, null);
                    if (!vTestCase.isArchived()) {
                        ITestCase testCase = (ITestCase) getItemService().fetchItem(vTestCase.getTestCase(), null);
                        fetchedCases.add(testCase);
                    }
                } catch (ItemNotFoundException e) {
                    getLog().warn("test case not found", e);
                }
            }

            for (ITestCase testcase : fetchedCases) {
                dto.getTestCaseIds().add(testcase.getId());
                dto.getTestCaseNames().add(testcase.getName());
            }
        }

        // Archived suites are left out and only name and id of the rest are fetched; a missing
        // suite is not caught here.
        if (dtoParam.includeTestSuites) {
            List<IVersionedTestSuiteHandle> vSuiteHandles = versionable.getTestSuites();
            List<ITestSuite> fetchedSuites = new ArrayList<ITestSuite>();
            for (IVersionedTestSuiteHandle vSuiteHandle : vSuiteHandles) {
                IVersionedTestSuite vTestSuite = (IVersionedTestSuite) getItemService().fetchItem(vSuiteHandle, null);

                if (!vTestSuite.isArchived()) {
                    ITestSuite minimalTestSuite = (ITestSuite) getItemService()
                            .fetchItem(vTestSuite.getTestSuite(),
                                    new String[] { ITestSuite.NAME_PROPERTY, ITestSuite.ID_PROPERTY });
                    fetchedSuites.add(minimalTestSuite);
                }
            }

            for (ITestSuite minimalTestSuite : fetchedSuites) {
                dto.getTestSuiteIds().add(minimalTestSuite.getId());
                dto.getTestSuiteNames().add(minimalTestSuite.getName());
            }
        }

        if (dtoParam.includeCategories) {
            ICategoryHandle[] categoryHandles = testPlan.getCollections()
                    .toArray(new ICategoryHandle[testPlan.getCollections().size()]);

            CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
                    (ICategoryRestService) getService(ICategoryRestService.class), getTestPlanService(), testPlan,
                    processArea.getProjectArea());
            dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        }

        if (dtoParam.includeCustomAttributes) {
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testPlan));
        }

        // The requirement set link type is always added in traceability view. The development plan
        // link is read locally only when PLE is off or that relation is stored locally; otherwise
        // toSummaryDTO may fill it from the link index when a configuration is given.
        if (dtoParam.traceabilityViewType) {
            addLinksTypeToDTO(dto,
                    getLinkTypeDTOByType(versionable, "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet"));
            if (!dtoParam.isPLEEnabledInProject || LinkIndexUtil
                    .isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan")) {
                addLinksTypeToDTO(dto,
                        getLinkTypeDTOByType(versionable, "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan"));
            }
        }

        return dto;
    }

    /**
     * Builds the smallest summary: identity and archive and purge flags for every plan, then team
     * area, iteration, snapshot info and the resources section only for unpurged plans.
     */
    private TestPlanSummaryDTO testPlanToMinimalSummaryDTO(IVersionedTestPlan versionable)
            throws TeamRepositoryException {
        TestPlanSummaryDTO dto = RestFactory.eINSTANCE.createTestPlanSummaryDTO();

        ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
        if (testPlan == null) {
            if (versionable.isSnapshot() && !versionable.isPurged()) {
                IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(
                        versionable.getTestPlan().getItemId(), versionable.getVersionStateId());
                testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchState(testPlanHandle, null);
            } else {
                testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(versionable.getTestPlan(), null);
            }
        }

        // info available if the versionable is purged
        dto.setVersionableItemId(versionable.getItemId().getUuidValue());
        dto.setItemId(testPlan.getItemId().getUuidValue());
        dto.setName(testPlan.getName());
        dto.setId(testPlan.getId());

        dto.setArchived(versionable.isArchived());
        dto.setPurged(versionable.isPurged());

        if (versionable.isPurged()) {
            return dto;
        }

        // info below not available if the versionable is purged

        String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        if (testPlan.getIteration() != null) {
            dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
        }

        if (versionable.isSnapshot()) {
            SnapshotInfo snapshotInfo = createMinimalSnapshotInfo(versionable);
            dto.setSnapshotInfo(snapshotInfo);
        }

        // Only the first section with the resources id is included; the loop stops there.
        for (ISection section : testPlan.getSections()) {
            if ("com.ibm.rqm.planning.editor.section.planResources".equals(section.getId())) { //$NON-NLS-1$
                SectionDTO sectionDto = sectionToMinimalDTO(section);
                dto.getSections().add(sectionDto);
                break;
            }
        }

        return dto;
    }

    /**
     * Asks the service which of the listed plans are children within the project area and flags
     * every DTO whose versionable id matches, so duplicates in dtos are all flagged.
     */
    private void flagChildren(String areaUUID, TestPlanSummaryDTO[] dtos) throws TeamRepositoryException {
        List<UUID> uuids = new ArrayList<UUID>();
        for (TestPlanSummaryDTO dto : dtos) {
            uuids.add(UUID.valueOf(dto.getVersionableItemId()));
        }

        IProjectAreaHandle area = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(areaUUID),
                null);
        IVersionedTestPlanHandle[] children = getTestPlanService().findChildPlans(area, uuids);
        for (IVersionedTestPlanHandle child : children) {
            for (TestPlanSummaryDTO dto : dtos) {
                if (dto.getVersionableItemId().equals(child.getItemId().getUuidValue())) {
                    dto.setIsChild(true);
                }
            }
        }
    }

    private SectionDTO sectionToMinimalDTO(ISection section) throws TeamRepositoryException {
        SectionDTO dto = RestFactory.eINSTANCE.createSectionDTO();

        String id = section.getId();
        dto.setId(id);
        dto.setName(section.getName());
        String content = fromIContent(section.getContent());
        // Content of the resources section passes through SharedResourceUtil.maybeFixData; other
        // sections keep their stored content.
        if ("com.ibm.rqm.planning.editor.section.planResources".equals(id)) { //$NON-NLS-1$
            content = SharedResourceUtil.maybeFixData(content);
        }

        dto.setContent(content);

        return dto;
    }

    /**
     * Renders a team area with its members; a missing description gives an empty summary, and each
     * member is fetched separately.
     */
    private TeamAreaDTO teamAreaToDTO(ITeamAreaHandle teamHandle) throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea) getItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);

        TeamAreaDTO teamAreaDTO = com.ibm.team.process.internal.common.rest.RestFactory.eINSTANCE.createTeamAreaDTO();
        teamAreaDTO.setName(teamArea.getName());
        IDescription teamAreaDescription = teamArea.getDescription();
        if (teamAreaDescription != null) {
            teamAreaDTO.setSummary(teamAreaDescription.getSummary());
        } else {
            teamAreaDTO.setSummary(""); //$NON-NLS-1$
        }

        IContributorHandle[] members = teamArea.getMembers();
        for (int i = 0; i < members.length; i++) {
            IContributor contrib = (IContributor) getItemService().fetchItem(members[i],
                    IRepositoryItemService.COMPLETE);
            ContributorDTO contribDTO = com.ibm.team.process.internal.common.rest.RestFactory.eINSTANCE
                    .createContributorDTO();
            contribDTO.setName(contrib.getName());
            contribDTO.setEmailAddress(contrib.getEmailAddress());
            contribDTO.setUserId(contrib.getUserId());
            contribDTO.setItemId(contrib.getItemId().getUuidValue());
            teamAreaDTO.getMembers().add(contribDTO);
        }
        return teamAreaDTO;
    }

    /**
     * Runs a post for a transaction item and reports success with the saved versionable's id. When
     * sectionsOrder is null, whether never sent or cleared by doPostTestPlan because it could not
     * be applied, the attribute is removed from the item too.
     */
    @Override
    public ITransactionStatus save(TransactionItem item, ParamsPostTestPlan wrapper) throws TeamRepositoryException {
        TestPlanDTO result = postTestPlanDTO(wrapper);

        // no sections order was sent, so drop the attribute from the item
        if (null == wrapper.sectionsOrder) {
            item.getItemDetail().getAttributes().remove("sectionsOrder");
        }

        return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getVersionableItemId()), result);
    }

    /**
     * Only item references to a versioned test plan pass the filter; for those, the versionable
     * and its plan are fetched to build a link comment from the plan's id, name and archived flag.
     */
    public void linkAdded(IReference reference) throws TeamRepositoryException {
        if (reference instanceof IItemReference) {
            IItemHandle handle = ((IItemReference) reference).getReferencedItem();
            if (!IVersionedTestPlan.ITEM_TYPE.equals(handle.getItemType())) {
                return;
            }

            IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc.fetchItem(handle,
                    IRepositoryItemService.COMPLETE);
            ITestPlan testPlan = (ITestPlan) itemSvc.fetchItem(vTestPlan.getTestPlan(),
                    IRepositoryItemService.COMPLETE);

            String comment = LinkUtil.createLinkComment(testPlan.getId(), testPlan.getName(), vTestPlan.isArchived());
            reference = IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
        }
    }

    /**
     * Returns an array containing the versionable instances of the test plans matching the search parameters
     * 
     * @param params A set of parameters which define the context of the search.
     * 
     * @return An array of the versionable instances matching the search parameters.  This array
     * may contain no values if no matches are found.
     * 
     * @throws TeamRepositoryException If the repository access fails.
     */
    public IVersionedTestPlan[] getTestPlansAsVersionable(ITestPlanRestService.ParamsGetTestPlan params)
    throws TeamRepositoryException {
        // Picks one lookup by precedence. With a revision: uid, then external id, then id, each
        // returning that revision, else nothing. Without: uid, id, external id, name, originator,
        // authenticated contributor, then all plans of the project area. With both uid and name
        // set, only uid is used.
        if (params.revision != null) {
            if (params.uid != null) {
                ITestPlanHandle handle = (ITestPlanHandle)ITestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);
                // The revision must be an integer string, or parseInt throws
                // NumberFormatException.
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(handle, Integer.parseInt(params.revision), params.includeArchived);
                return new IVersionedTestPlan[] { vtp };
            } else if (params.externalId != null) {
                IProjectAreaHandle pa = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
                IVersionedTestPlan head = getTestPlanService().findTestPlanWithExternalIdAsVersionable(pa, params.externalId, params.includeArchived);
                // An unknown external id yields an empty result rather than an error.
                if (head == null) {
                    return new IVersionedTestPlan[0];
                }
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(head.getTestPlan(), Integer.parseInt(params.revision), params.includeArchived);                
                return new IVersionedTestPlan[] { vtp };
            } else if (params.id != null) {
                // The id lookup on the revision path is not scoped to a project area.
                ITestPlan testPlan = getTestPlanService().findTestPlanWithId(Integer.parseInt(params.id));
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(testPlan, Integer.parseInt(params.revision), params.includeArchived);
                return new IVersionedTestPlan[] { vtp };
            } else {
                return new IVersionedTestPlan[0];
            }
        } else {
            IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);
            IVersionedTestPlan testPlan;
            if (params.uid != null) {
                ITestPlanHandle handle = (ITestPlanHandle)ITestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);
                testPlan = getTestPlanService().findVersionedTestPlanCurrentState(handle, params.includeArchived);
                return new IVersionedTestPlan[] { testPlan };
            } else if (params.id != null) {
                testPlan = getTestPlanService().findTestPlanWithIdAsVersionable(projectArea, Integer.parseInt(params.id), params.includeArchived);
                return testPlan != null ? new IVersionedTestPlan[] { testPlan } : new IVersionedTestPlan[0];

            } else if (RestUtils.isParameterSet(params.externalId)) {
                testPlan = getTestPlanService().findTestPlanWithExternalIdAsVersionable(projectArea, params.externalId, params.includeArchived);
                return testPlan != null ? new IVersionedTestPlan[] { testPlan } : new IVersionedTestPlan[0];

            } else if (params.name != null) {
                return getTestPlanService().findTestPlansWithNameAsVersionable(createProjectAreaHandle(params.processArea), 
                        params.name, params.includeArchived);

            } else if (params.originator != null) {
                UUID uuid = UUID.valueOf(params.originator);
                IContributorHandle contributor = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(uuid, null);
                return getTestPlanService().findAllTestPlansByOriginatorAsVersionable(createProjectAreaHandle(params.processArea), 
                        contributor, params.includeArchived);

            } else if (RestUtils.isParameterSet(params.authenticatedContributor)) {
                UUID uuid = UUID.valueOf(params.authenticatedContributor);
                IContributorHandle contributor = (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(uuid, null);
                return getTestPlanService().findAllTestPlansByOrignatorOrAssociatedWithMyWorkItems(createProjectAreaHandle(params.processArea),
                        contributor, params.includeArchived);
                
            } else { // retrieving all plans in the project area.
                // Listing all plans uses the unretired-plans query unless includeRetiredPlan is
                // set; with that flag only a single versionable id is accepted, and otherwise the
                // request is logged with project area name and user id and rejected with
                // IllegalArgumentException.
                if(!params.includeRetiredPlan){
                    return getTestPlanService().findAllUnretiredTestPlansAsVersionable(
                            createProjectAreaHandle(params.processArea), params.includeArchived);
                }
                else{
                 // fetch by the versionable item id, otherwise reject the request
                    if (params.versionableItemId != null) {
                        IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                                UUID.valueOf(params.versionableItemId), null);
                        IVersionedTestPlan vtp = (IVersionedTestPlan)getItemService().fetchItem(vtpHandle, IRepositoryItemService.COMPLETE);
                        return new IVersionedTestPlan[] { vtp };
                    } else {
                        String projectAreaName = ((IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();
                        String userid = getAuthenticatedUserId();
                        LogUtils.error("com.ibm.rqm.planning.service", 
                                "PLAN_FETCH_ALL_ERROR", 
                                new Object[] {projectAreaName, userid});
                        throw new IllegalArgumentException(
                                LogUtils.getMessage("com.ibm.rqm.planning.service", "PLAN_FETCH_ALL_ERROR", new Object[] {projectAreaName, userid})
                        );
                    }
                    
                }
            }
        }
    }

    /**
     * Converts instances of IVersionedTestPlan to an array of TestPlanDTO.
     * 
     * @param testPlans The test plans to convert.
     * @return An array of the converted instances.  Note that this may be a zero-length array.
     * 
     * @throws TeamRepositoryException If the repository access fails.
     */
    public TestPlanDTO[] toDTO(IVersionedTestPlan[] testPlans, ITestPlanRestService.ParamsTestPlanToDTO dtoParam)
    throws TeamRepositoryException {
        // Converts in input order, one testPlanToDTO call per plan, and logs the total time with
        // the plan count.
        final String clazz = TestPlanRestService.class.getSimpleName(); 
        String method = "toDTO[]";
        long start = System.currentTimeMillis();
        List<TestPlanDTO> dtos = new ArrayList<TestPlanDTO>();
        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add(testPlanToDTO(testPlan, dtoParam));
        }
        getLog().debug(new StringBuilder(clazz).append(".").append(method).append(": completed toDTO (for ").append(dtos.size()).
                append(" test plans): ").
                append(System.currentTimeMillis() - start).append("ms").toString());        
        return dtos.toArray(new TestPlanDTO[dtos.size()]);
    }

    /**
     * 
     * Converts a single instance of IVersionedTestPlan to a minimal TestPlanDTO.
     * 
     * @param versionable The versionable instance to convert.
     * @return The converted TestPlanDTO object.
     * @throws TeamRepositoryException If the repository access fails.
     */
    public TestPlanDTO toMinimalDTO(IVersionedTestPlan versionable) throws TeamRepositoryException {
        // Fills only versionable id, team area, name, id, archived and purged, loading the plan
        // the same way as the full conversion.
        TestPlanDTO dto = RestFactory.eINSTANCE.createTestPlanDTO();
        dto.setVersionableItemId(versionable.getItemId().getUuidValue());
        String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
        if (teamAreaData != null) { 
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        ITestPlan testPlan = (ITestPlan)versionable.getTestPlan().getFullState();
        if (testPlan == null) {
            if (versionable.isSnapshot() && (! versionable.isPurged())) { // fetch via the snapshot.
                IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(), 
                   versionable.getVersionStateId());
                testPlan = (ITestPlan)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(testPlanHandle, null);            
            } else { // versionable isn't a snapshot (and is regularly fetchable).
                testPlan = (ITestPlan)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(versionable.getTestPlan(), null);
            }
        }
        dto.setName(testPlan.getName());
        dto.setId(testPlan.getId());
        dto.setArchived(versionable.isArchived());
        dto.setPurged(versionable.isPurged());
        return dto;
    }
    
    /**
     * Converts the incoming list of test plans to summary DTOs
     * @param testPlans The test plans to convert.
     * @return The converted DTOs
     * @throws TeamRepositoryException 
     */
    public TestPlanSummaryDTO[] toSummaryDTO(IVersionedTestPlan[] testPlans, ITestPlanRestService.ParamsTestPlanToDTO dtoParam)
    throws TeamRepositoryException {
        // Converts in input order, so dtos.get(i) belongs to testPlans[i]; a null dtoParam is
        // replaced with defaults. With traceability view, PLE, a configuration and a non-local
        // relation, links to these plans are read from the link index and attached.
        if (dtoParam == null) {
            dtoParam = new ITestPlanRestService.ParamsTestPlanToDTO();
        }
        List<TestPlanSummaryDTO> dtos = new ArrayList<TestPlanSummaryDTO>();
        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add(testPlanToSummaryDTO(testPlan, dtoParam));
        }

        // add link type DTOs for the traceability view
        if (testPlans.length > 0 && dtoParam.traceabilityViewType
                && dtoParam.isPLEEnabledInProject && dtoParam.gcConfigValue != null
                && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan")) {

            try {
                // get relevant fields for the query for links to these test plans
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(dtoParam.processArea);
                // Link type DTOs take their shape from the target endpoint of the
                // tests-development-plan link type, while the index is queried for the
                // tested-by-test-plan relation.
                IEndPointDescriptor linkEndpoint = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan").getTargetEndPointDescriptor();

                IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);

                // query Link Index service for all links with these URLs
                int numberOfQueryURIs = testPlans.length;
                String[] targetURIs = new String[numberOfQueryURIs];
                for (int i = 0; i < testPlans.length; ++i) {
                    IVersionedTestPlan testPlan = testPlans[i];
                    targetURIs[i] = URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, testPlan).toString();
                }

                ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(
                        targetURIs,
                        dtoParam.gcConfigValue,
                        new String[] { "http://galbenia.net/xmlns/prod/jazz/calm/1.0/testedByTestPlan" });

                // One link type DTO is created per target URI and collects each source as both URL
                // and comment: with sources S1 and S2 for plan 2's URI and none for plan 1, only
                // the second DTO gets a link type, holding two links.
                HashMap<String, TestArtifactLinkTypeDTO> linkTypeDTOs = new HashMap<String, TestArtifactLinkTypeDTO>();
                for (ILinkIndexService.LinkTriple remoteLink : results.links) {
                    TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get(remoteLink.targetURL);
                    if (linkTypeDTO == null) {
                        linkTypeDTO = linkTypeToDTO(linkEndpoint);
                        linkTypeDTOs.put(remoteLink.targetURL, linkTypeDTO);
                    }
                    
                    TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                    linkDTO.setUrl(remoteLink.sourceURL);
                    linkDTO.setComment(remoteLink.sourceURL);
                    linkTypeDTO.getLinkDTOs().add(linkDTO);
                }

                // targetURIs[i] was built from testPlans[i], so the index maps each found link
                // type to its DTO.
                for (int i = 0; i < targetURIs.length; ++i) {
                    TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get(targetURIs[i]);
                    if (linkTypeDTO != null) {                        
                        dtos.get(i).getLinkTypeDTOs().add(linkTypeDTO);
                    }
                }
            } catch (TeamRepositoryException teamExp) {
                // A link index failure is logged and the DTOs are returned without those links.
                getLog().error(teamExp.getMessage());
            }
        }

        return dtos.toArray(new TestPlanSummaryDTO[dtos.size()]);
    }

    /**
     * Converts the incoming list of test plans to minimal summary DTOs
     * @param testPlans The test plans to convert.
     * @return The converted DTOs
     * @throws TeamRepositoryException 
     */
    public TestPlanSummaryDTO[] toMinialSummaryDTO(IVersionedTestPlan[] testPlans) throws TeamRepositoryException {
        List<TestPlanSummaryDTO> dtos = new ArrayList<TestPlanSummaryDTO>();      
        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add(testPlanToMinimalSummaryDTO(testPlan));
        }       

        return dtos.toArray(new TestPlanSummaryDTO[dtos.size()]);
    }
    
    // Converts all versions of the given test plan to plan snapshot info
    // DTOs.
    public SnapshotInfo[] getSnapshots(ParamsGetSnapshots params) throws TeamRepositoryException {
        ITestPlanHandle handle = (ITestPlanHandle)ITestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uuid), null);
        IVersionableItem[] snapshots = ((ITestPlanService)getService(ITestPlanService.class)).findAllVersions(handle, params.includeArchived);
        return createSnapshotInfo(snapshots);
    }
    
    /**
     * @param params Parameters identifying the test plan.
     * @return The UUID values of the associated configuration / environment items (each converted to a string).  This may be
     * a zero-length array if no configurations are currently associated with the test plan.
     * @throws TeamRepositoryException 
     */
    public String[] getConfigurations(ITestPlanRestService.ParamsGetConfiguration params) throws TeamRepositoryException {
        // Lists the targets of environments links from the plan's versionable; links whose target
        // does not resolve are skipped.
        IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                UUID.valueOf(params.testsPlanUUID), null);

        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReference src = linkServiceLibrary.referenceFactory().createReferenceToItem(handle);
        
        ILinkQueryPage resultPage = linkServiceLibrary.findLinksBySource(
                "com.ibm.rqm.planning.environments", src);
        Collection<ILink> links = resultPage.getAllLinksFromHereOn().getLinksById(
                "com.ibm.rqm.planning.environments");
        
        List<String> result = new ArrayList<String>();
        for (ILink link : links) {
            Object resolved = link.getTargetRef().resolve();
            if (resolved != null) {
                result.add(((IItemHandle)resolved).getItemId().getUuidValue());
            }
        }
        
        return result.toArray(new String[result.size()]);
    }
    
    /**
     * Adds or removes configurations from the test plan environments link.
     * 
     * @param params Parameters used to define the target configurations.
     * @throws TeamRepositoryException If the repository access fails.
     */
    public void postConfigurations(ITestPlanRestService.ParamsPostConfiguration params) throws TeamRepositoryException {
        // Creates an environments link for each added id and deletes such links for each removed
        // id; the target item type comes from the link type's target endpoint.
        IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                UUID.valueOf(params.testsPlanUUID), null);

        ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.planning.environments");
        ItemType itemType = (ItemType)linkType.getTargetEndPointDescriptor().getReferencedItemType();
        
        if (RestUtils.isParameterSet(params.addedConfigurations)) { // create
            for (String uuid : params.addedConfigurations) {
                IItemHandle target = ItemUtil.createItemHandle(itemType, UUID.valueOf(uuid), null);
                getTestPlanService().createAuditableLink("com.ibm.rqm.planning.environments", handle, target);
            }
        }

        
        if (RestUtils.isParameterSet(params.deletedConfigurations)) { // delete stage.
            ILinkService linkService = (ILinkService)getService(ILinkService.class);
            ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
            for (String uuid : params.deletedConfigurations) {
                IItemHandle target = ItemUtil.createItemHandle(itemType, UUID.valueOf(uuid), null);
                IReference targetRef = linkServiceLibrary.referenceFactory().createReferenceToItem(target);
                // This finds every environments link that points at the configuration, by target
                // alone, not only the links from this plan. Only those from this plan are deleted.
                ILink[] result = (ILink[])((ILinkService)getService(ILinkService.class)).findAuditableLinksByNamesByTarget(
                        new String[] { "com.ibm.rqm.planning.environments" }, targetRef);
                for (int i = 0; i < result.length; i++) {
                    IReference sourceRef = result[i].getSourceRef();
                    if (sourceRef instanceof IItemReference
                            && ((IItemReference) sourceRef).getReferencedItem().getItemId().equals(handle.getItemId())) {
                        linkServiceLibrary.deleteLink(result[i]);
                    }
                }
            }
        }
    }
    
    public TestPlanSummaryDTO[] getRelatedTestPlanByCaseSummaryDTO(ITestPlanRestService.ParamsGetRelatedPlan params) throws TeamRepositoryException {
        IVersionedTestPlan[] testPlans = getRelatedTestPlanByCase(params);
        return toSummaryDTO(testPlans, params);
    }

    // Retrieve the test plans related to a specific test case.
    // Matching test plans are provided within the result as Minimal Summary DTO's.
    public TestPlanSummaryDTO[] getRelatedTestPlanByCaseMinimalSummaryDTO(ITestPlanRestService.ParamsGetRelatedPlan params)
    throws TeamRepositoryException {
        IVersionedTestPlan[] testPlans = getRelatedTestPlanByCase(params);
        return toMinialSummaryDTO(testPlans);
    }

    // Retrieve common related test plan for each test case.
    // Matching test plans are provided within the result as Minimal Summary DTO's.
    public TestPlanSummaryDTO[] getCommonTestPlansByCaseMinimalSummaryDTO(ITestPlanRestService.ParamsGetRelatedPlan params)
    throws TeamRepositoryException {
        IVersionedTestPlan[] testPlans = getCommonTestPlanByCase(params);
        return toMinialSummaryDTO(testPlans);
    }
    /**
     * Retrieve the test plan(s) related to a specific test case. 
     * <p>
     * Matching test plans are provided within the result as DTO's.
     */
    public TestPlanDTO[] getRelatedTestPlanByCaseDTO(ITestPlanRestService.ParamsGetRelatedPlan params)
    throws TeamRepositoryException {
        IVersionedTestPlan[] testPlans = getRelatedTestPlanByCase(params);
        return toDTO(testPlans, params);
    }

    /**
     * Obtain the related IVersionedTestPlan objects for the given parameters.
     * 
     * @param params Parameters identifying the test case.
     * @return The set of related plans (which will be a zero-length array if none exist).
     * @throws TeamRepositoryException
     */
    public IVersionedTestPlan[] getRelatedTestPlanByCase(ITestPlanRestService.ParamsGetRelatedPlan params) 
    throws TeamRepositoryException {
        // An id plus process area overrides uuid. With neither usable, or when the id lookup
        // yields null, the result is empty.
        IVersionedTestCaseHandle handle = null;
        if ( RestUtils.isParameterSet(params.uuid) ) {
            UUID itemId = UUID.valueOf(params.uuid);
            handle = (IVersionedTestCaseHandle)IVersionedTestCase.ITEM_TYPE.createItemHandle(itemId, itemId);
        }
        if ( RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
          int id = Integer.parseInt(params.id);
          IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
          handle = ((ITestCaseService)getService(ITestCaseService.class)).findTestCaseWithIdAsVersionable(projectArea, id, false);
      }
        if (handle == null) {
            getLog().info("When find TestCase related TestPlan, TestCase is null");
            return new IVersionedTestPlan[0];
        } else {
            return getTestPlanService().findContainingTestPlans(handle, params.includeRetiredPlan, params.includeSnapshots);
        }
    }

    /**
     * Checks whether the given test cases are contained within the test plan.
     * @throws TeamRepositoryException 
     */
    public boolean getTestcasesAreContainedWithinTestPlan(ITestPlanRestService.ParamsIsContainedWithinPlan params) throws TeamRepositoryException{

        // True only if each listed test case is in the plan; an empty list gives true.
        IVersionedTestPlanHandle handle = null;
        if ( RestUtils.isParameterSet(params.uuidTestplan) ) {
            UUID itemId = params.uuidTestplan;
            handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, itemId);
        }

        IVersionedTestPlan testPlan = (IVersionedTestPlan)getFullState(handle);
        List<IVersionedTestCaseHandle> testCases = testPlan.getTestCases();
        return isArtifactsContainedWithinPlan(params.uuidList, testCases);
    }

    
    /**
     * Checks whether the given test suites are contained within the test plan.
     * @throws TeamRepositoryException 
     */
    public boolean getTestsuitesAreContainedWithinTestPlan(ITestPlanRestService.ParamsIsContainedWithinPlan params) throws TeamRepositoryException{

        IVersionedTestPlanHandle handle = null;
        if ( RestUtils.isParameterSet(params.uuidTestplan) ) {
            UUID itemId = params.uuidTestplan;
            handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, itemId);
        }

        IVersionedTestPlan testPlan = (IVersionedTestPlan)getFullState(handle);
        List<IVersionedTestSuiteHandle> testCases = testPlan.getTestSuites();
        return isArtifactsContainedWithinPlan(params.uuidList, testCases);
    }

	/**
	 * Stops at the first missing id: with ids a and b and a plan holding only a, a passes, b fails
	 * and the result is false. No ids gives true.
	 */
	@Override
	protected boolean isArtifactsContainedWithinPlan(UUID[] uuids, List testArtifacts) {

		boolean isContained = true;

		for (UUID uuid : uuids) {
			isContained = CommonUtils.containsHandle(testArtifacts, uuid.getUuidValue());
			if (isContained == false) {
				break;
			}
		}

		return isContained;
	}

	/**
	 * Intersects the plans containing each listed test case, returning an empty result early when
	 * a case is in no plan or the running intersection is empty: cases in {P1,P2} and {P2,P3} give
	 * {P2}. An empty list, or a null first entry, also gives an empty result.
	 */
	private IVersionedTestPlan[] getCommonTestPlanByCase(ParamsGetRelatedPlan params) throws TeamRepositoryException {

		IVersionedTestCaseHandle handle = null;
		IVersionedTestPlan[] commonTestPlans = null;
		IVersionedTestPlan[] tempTestPlans = null;
		IVersionedTestPlan[] testPlans = null;

		UUID[] uuid = null;
		uuid = params.uuidList;

		for (int i = 0; i < uuid.length; i++) {

			if (uuid[i] != null) {
				UUID itemId = uuid[i];
				handle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(itemId, null);
			}
			if (handle == null) {
				getLog().warn("When find TestCase related TestPlan, TestCase is null");
				return new IVersionedTestPlan[0];
			}

			tempTestPlans = getTestPlanService().findContainingTestPlans(handle, params.includeRetiredPlan, params.includeSnapshots);
			if (tempTestPlans.length == 0) {
				return new IVersionedTestPlan[0];
			}

			if (i == 0) {
				testPlans = tempTestPlans;
				commonTestPlans = tempTestPlans;
			} else {
				commonTestPlans = getCommonTestPlanList(tempTestPlans, testPlans);
				if (commonTestPlans.length == 0) {
					return new IVersionedTestPlan[0];
				} else {
					testPlans = commonTestPlans;
				}

			}

		}

		return commonTestPlans == null ? new IVersionedTestPlan[0] : commonTestPlans;
	}

	/**
	 * Keeps the plans of the running result that also appear in tempTestPlans, in the running
	 * result's order.
	 */
	private IVersionedTestPlan[] getCommonTestPlanList(IVersionedTestPlan[] tempTestPlans, IVersionedTestPlan[] testPlans) throws TeamRepositoryException {

		ArrayList<IVersionedTestPlan> commonTestPlans = new ArrayList<IVersionedTestPlan>();

		boolean matchFound = false;

		for (IVersionedTestPlan vPlan : testPlans) {
			matchFound = CommonUtils.containsHandle(tempTestPlans, vPlan);
			if (matchFound) {
				commonTestPlans.add(vPlan);
			}
		}

		return commonTestPlans.toArray(new IVersionedTestPlan[commonTestPlans.size()]);
	}

	@Override
	public TestPlanSummaryDTO[] getRelatedTestPlanBySuiteSummaryDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toSummaryDTO(testPlans, params);
	}

	@Override
	public TestPlanSummaryDTO[] getRelatedTestPlanBySuiteMinimalSummaryDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toMinialSummaryDTO(testPlans);
	}

	@Override
	public TestPlanDTO[] getRelatedTestPlanBySuiteDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toDTO(testPlans, params);
	}

	/**
	 * Finds the suite by uuid, or by id within the project area when both are given, then returns
	 * the plans holding it; a suite that cannot be found gives an empty result.
	 */
	@Override
	public IVersionedTestPlan[] getRelatedTestPlanBySuite(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		Object testSuite = null;

		if (RestUtils.isParameterSet(params.uuid)) {
			UUID itemId = UUID.valueOf(params.uuid);
			testSuite = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(itemId, null);
		}

		// an id together with a project area takes precedence over the uuid
		if (RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
			int id = Integer.parseInt(params.id);
			IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

			testSuite = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).findTestSuiteById(id, false, projectArea);

		}

		if (testSuite == null) {
			getLog().info("When find TestSuite related TestPlan, TestSuite is null");
			return new IVersionedTestPlan[0];
		}

		return getTestPlanService().findAllTestPlansByTestSuite((IVersionedTestSuiteHandle) testSuite, false, params.includeRetiredPlan, params.includeSnapshots);
	}

	/**
	 * Acts only when the flag changes. Archiving goes through the advised save with an archive
	 * action and the plan's state, replaced by the initial state when invalid; unarchiving checks
	 * the archive action on the save operation in the plan's area and calls the service directly,
	 * without advice.
	 */
	@Override
	public void postArchiveTestPlan(ParamsArchive params) throws TeamRepositoryException {

		if (RestUtils.isParameterSet(params.uuid_versionable)) {
			// get the value object
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IVersionedTestPlan vTestPlan = (IVersionedTestPlan) rSvc.fetchItem(getItemHandle(IVersionedTestPlan.ITEM_TYPE, params.uuid_versionable), IRepositoryItemService.COMPLETE);

			if (params.archive != vTestPlan.isArchived()) {
				if (params.archive) {
					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

					// get the value object
					ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(vTestPlan.getTestPlan(), null);
					String state = testPlan.getState();
					IProcessAreaHandle processAreaH = vTestPlan.getProcessArea();
					IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaH, null);
					IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

					boolean stateValid = ((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name(), state);

					if (!stateValid) {
						StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name());
						state = stateInfo.getId();
					}

					saveParams.addAttribute("state", state);
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());

					IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
					List<String> actions = new ArrayList<String>();
					actions.add("archive");

					try {
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
								IVersionedTestPlan vPlan = (IVersionedTestPlan) vTestPlan.getWorkingCopy();
								getTestPlanService().archive(vPlan);
								return null;
							}

							public String[] getActions() throws TeamRepositoryException {
								return actions.toArray(new String[actions.size()]);
							}
						});
					} catch (TeamOperationCanceledException e) {
						IOperationReport report = e.getReport();
						String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
						throw new TeamRepositoryException(message, e);
					}

				} else {
					((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(vTestPlan.getProcessArea(),
							"com.ibm.rqm.planning.testplan.save", "archive");
					IVersionedTestPlan vPlan = (IVersionedTestPlan) vTestPlan.getWorkingCopy();
					getTestPlanService().unarchive(vPlan);
				}
			}
		}
	}

	/**
	 * Locks or unlocks through the advised save, passing e-signature password, comment and reason
	 * as attributes for advisors. Inside the operation the plan is fetched again, a signature
	 * record is added only when a password is sent, and signature and comment audit events follow
	 * the save.
	 */
	@Override
	public TestPlanDTO postLockTestPlan(final ParamsLock params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}

		List<String> actions = new ArrayList<String>();
		actions.add(params.lock ? "lock" : "unlock");

		SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		saveParams.addAttribute("esignPassword", params.esignPassword);
		saveParams.addAttribute("esignComment", params.esignComment);
		saveParams.addAttribute("esignReason", params.esignReason);

		IRepositoryItemService repoService = getItemService();
		final IVersionedTestPlan vPlan = (IVersionedTestPlan) repoService.fetchItem(getItemHandle(IVersionedTestPlan.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
		ITestPlan plan = (ITestPlan) getItemService().fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
		IProcessAreaHandle processAreaHnadle = vPlan.getProcessArea();
		IProcessArea processArea = (IProcessArea) repoService.fetchItem(processAreaHnadle, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		saveParams.addAttribute("state", plan.getState());
		saveParams.setItem(vPlan);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					IVersionedTestPlan vWorkingCopy = (IVersionedTestPlan) vPlan.getWorkingCopy();
					ITestPlan plan = ((ITestPlan) getItemService().fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE));
					ITestPlan workingCopy = (ITestPlan) plan.getWorkingCopy();

					if (RestUtils.isParameterSet(params.esignPassword)) {
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}

					workingCopy.setLocked(params.lock);
					vWorkingCopy.setTestPlan(workingCopy);

					IVersionedTestPlan current = getTestPlanService().save(vWorkingCopy);

					if (RestUtils.isParameterSet(params.esignPassword)) {
						((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
					}
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService) getService(IAuditEventService.class)).createEvent(current, params.comment);
					}
					saveParams.setItem(current);

					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		IVersionedTestPlan current = (IVersionedTestPlan) saveParams.getItem();
		ParamsTestPlanToDTO dtoParms = new ParamsTestPlanToDTO();
		dtoParms.includeWorkItems = true;
		return testPlanToDTO(current, dtoParms);

	}

	/**
	 * The base class applies the risk change for the versionable, given the save operation id; the
	 * working copy it returns is then saved here.
	 */
	@Override
	public IVersionedTestPlan postTestPlanRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException {

		IVersionedTestPlan riskItemWC = (IVersionedTestPlan) postRiskForRiskItem(params, IVersionedTestPlan.ITEM_TYPE, "com.ibm.rqm.planning.testplan.save");

		IVersionedTestPlan vPlan = ((ITestPlanService) getService(ITestPlanService.class)).save(riskItemWC);

		return vPlan;
	}

	/**
	 * New sections need the create section action on the plan save operation in the given area.
	 */
	@Override
	protected void assertNewSectionPermission(IProcessAreaHandle processArea) throws TeamRepositoryException {
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.planning.testplan.save", "create section");
	}

	/**
	 * Loads the live snapshot state or the current plan, converts all its sections and returns the
	 * one whose id matches, or null when none does.
	 */
	@Override
	public SectionDTO getTestPlanSection(ParamsGetTestPlanSection params) throws TeamRepositoryException {

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testPlanVersionableUUID), null);

		IVersionedTestPlan versionable = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle,
				IRepositoryItemService.COMPLETE);
		ITestPlan testPlan = null;
		if (versionable.isSnapshot() && !versionable.isPurged()) {
			ITestPlanHandle tpHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(), versionable.getVersionStateId());
			testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(tpHandle, IRepositoryItemService.COMPLETE);
		} else {
			testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getTestPlan(), IRepositoryItemService.COMPLETE);
		}
		SectionDTO sectionDto = null;
		List<SectionDTO> sectionsDto = sectionsToDTOs(testPlan.getSections());
		for (int i = 0; i < sectionsDto.size(); ++i) {
			sectionDto = sectionsDto.get(i);
			if (sectionDto.getId().equals(params.sectionId))
				break;
			else
				sectionDto = null;
		}

		if (sectionDto != null)
			return sectionDto;

		return null;
	}

	/**
	 * Requires uid; returns null when the service returns no array, otherwise minimal or summary
	 * DTOs with categories and custom attributes included.
	 */
	@Override
	public TestPlanSummaryDTO[] getTestPlanChildren(ParamsGetTestPlan params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.uid))
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "uid" }));

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);

		IVersionedTestPlan[] children = getTestPlanService().findChildrenNoArchive(handle);
		ParamsTestPlanToDTO dtoParam = new ParamsTestPlanToDTO();
		dtoParam.includeTestSuites = false;
		dtoParam.includeTestCases = false;
		dtoParam.includeCustomAttributes = true;
		dtoParam.includeCategories = true;
		dtoParam.traceabilityViewType = params.traceabilityViewType;
		if (children != null)
			return params.minimal ? toMinialSummaryDTO(children) : toSummaryDTO(children, dtoParam);

		// none found
		return null;
	}

	/**
	 * Returns the parent's summary with the optional parts off, or null when the plan has no
	 * parent.
	 */
	@Override
	public TestPlanSummaryDTO getTestPlanParent(ParamsGetTestPlan params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.uid))
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "uid" }));

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);

		IVersionedTestPlan parent = getTestPlanService().findParent(handle);
		ParamsTestPlanToDTO dtoParam = new ParamsTestPlanToDTO();
		dtoParam.includeCustomAttributes = false;
		dtoParam.includeCategories = false;
		dtoParam.includeTestSuites = false;
		dtoParam.includeTestCases = false;
		return (parent != null) ? toSummaryDTO(new IVersionedTestPlan[] { parent }, dtoParam)[0] : null;
	}

	/**
	 * Reads attachments from the live snapshot state when the versionable is a snapshot, otherwise
	 * from the current plan.
	 */
	@Override
	public UIItemDTO[] getAttachmentsDTO(IAttachmentItemRestService.ParamsGetAttachments params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(params.versionableItemId, null);
		IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);

		ITestPlan testPlan = null;

		if (vPlan.isSnapshot() && !vPlan.isPurged()) {
			ITestPlanHandle stateH = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(vPlan.getTestPlan().getItemId(), vPlan.getVersionStateId());
			testPlan = (ITestPlan) rSvc.fetchState(stateH, IRepositoryItemService.COMPLETE);
		} else {
			testPlan = (ITestPlan) rSvc.fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
		}

		return resolveAttachments(testPlan);
	}

	/**
	 * Fails when any related work item is not closed, listing their ids joined by a comma and
	 * space, for example 12, 40.
	 */
	@Override
	protected void assertWorkItemsCompleted(IItemHandle item) throws TeamRepositoryException {
		Integer[] result = getTestPlanService().getAllNotClosedWorkItems(item, "com.ibm.rqm.planning.linktype.relatedplan");
		if (result.length > 0) {
			StringBuffer workItemList = new StringBuffer();
			for (Integer workItemId : result) {
				if (workItemList.length() > 0) {
					workItemList.append(", ");
				}
				workItemList.append(workItemId);
			}
			String message = Messages.getClientString("Planning_TestPlanRestService_7", new Object[] { workItemList.toString() });
			throw new TeamRepositoryException(message);
		}

	}

    /**
     * Applies one change set to many plans inside runInTransaction, advising and saving each plan
     * separately and returning summary DTOs in uid order. An exception from any plan ends the
     * loop, so later plans are not processed.
     */
    @SuppressWarnings("nls")
    @Override
    public TestPlanSummaryDTO[] postBulkChangeTestPlanSummaryDTO(
	    ParamsPostBulkChangeTestPlan params) throws TeamRepositoryException {

	final IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
	final IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
	final IColumnMappingService columnMapper = (IColumnMappingService)getService(IColumnMappingService.class);
	final IRiskService riskSvc = (IRiskService)getService(IRiskService.class);
	final ITestPlanService testPlanSvc = (ITestPlanService)getService(ITestPlanService.class);

	IVersionedTestPlan[] results = runInTransaction(
			false,
			new ITransactionRunnable<IVersionedTestPlan[]>() {

			    @Override
			    public IVersionedTestPlan[] run()
				    throws TeamRepositoryException {
				List<IVersionedTestPlan> lstTestPlan = new ArrayList<IVersionedTestPlan>();
				// The target team area, when given, is both where the plans move and where their
				// saves are advised.
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
				IProcessArea processArea = teamAreaHandle != null ? (IProcessArea) itemSvc.fetchItem(
					teamAreaHandle, IRepositoryItemService.COMPLETE)
					: null;
				for (int i = 0; i < params.uid.length; ++i) {
					IItemHandle handle = IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid[i]), null);
					IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc
						.fetchItem(handle, IRepositoryItemService.COMPLETE)
						.getWorkingCopy();

					ITestPlan testPlan = (ITestPlan) itemSvc
						.fetchItem(vTestPlan.getTestPlan(),
								IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
					final List<String> actions = new ArrayList<String>();
					final List<String> secondaryActions = new ArrayList<String>();
					final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
					// Without a team area, the first plan's area is fetched and kept for the rest,
					// so later plans from another area are advised there and get their own area as
					// secondary.
					if (processArea == null) {
					    processArea = (IProcessArea) itemSvc
						    .fetchItem(vTestPlan.getProcessArea(), IRepositoryItemService.COMPLETE);
					}
					IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
						.getServerProcess(processArea);

					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vTestPlan);

					// Lock is checked and the state fixed before advice, and the workflow action
					// is derived from the current and requested state.
					assertArtifactLock(projectArea, testPlan, params.state, params.isWorkflowStateOnlyModified);
					actions.add("edit");
					fixupInvalidState(
							testPlan,
							ProcessUtil.getProjectAreaHandle(itemSvc,
									testPlan.getProcessArea()), IWorkflowService.WorkflowType.TESTPLAN.name());
					String workflowAction = findWorkflowAction(projectArea, testPlan, params.state,
							IWorkflowService.WorkflowType.TESTPLAN);
					if (workflowAction != null) {
					    actions.add(IWorkflowService.WorkflowType.TESTPLAN
						    .actionPath(workflowAction));
					    saveParams.addAttribute("workflowAction", workflowAction);
					}

					if (RestUtils.sameUUID(processArea.getItemId(), vTestPlan
						.getProcessArea().getItemId()) == false) {
					    secondaryActions.add("edit");
					    secondaryAreas.add((IProcessArea) getItemService()
						    .fetchItem(vTestPlan.getProcessArea(), IRepositoryItemService.COMPLETE));
					}

					// Advisors see the current, possibly corrected, state and a bulk-change flag.
					saveParams.addAttribute("state", testPlan.getState());
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
					saveParams.setBulkChange(true);

					try {
						serverProcess.adviseAndExecute(new AdvisableOperation(
								"com.ibm.rqm.planning.testplan.save",
								saveParams, processArea) {

						    @Override
						    public IOperationReport run(
							    IBehaviorConfiguration configuration,
							    IProgressMonitor monitor)
							    throws TeamRepositoryException {
							// Inside the operation: lock update, state change and move to the team
							// area, then owner, risk profile, categories by type and priority when
							// sent, before the pair is bound and saved.
							autoLockIfNecessary(getProcessArea(), testPlan, testPlan.getState(), params.state,
									PlanningPackage.eINSTANCE
										.getTestPlan_Locked());
							setState(projectArea, testPlan, params.state,
								IWorkflowService.WorkflowType.TESTPLAN,
								params.isWebUI);
							if (teamAreaHandle != null){
								vTestPlan.setProcessArea(teamAreaHandle);
								testPlan.setProcessArea(teamAreaHandle);
							}
							if (RestUtils
								.isParameterSet(params.ownerId)) {
							    testPlan.setOwner((IContributorHandle) getItemHandle(
										    IContributor.ITEM_TYPE,
										    params.ownerId, null));
							}
					    
							if (RestUtils
								.isParameterSet(params.riskProfileItemId)) {

							    IRiskHandle riskHandle = null;
							    // The existing risk, if any, is addressed at the state stored on
							    // the versionable; the profile change uses riskProfileReplace and
							    // its result becomes the versionable's risk.
							    if (vTestPlan
								.getRisk() != null) {
								riskHandle = (IRiskHandle) IRisk.ITEM_TYPE
										.createItemHandle(
												vTestPlan
												.getRisk()
														.getItemId(),
												vTestPlan
													.getRiskStateId());
							    }
							    IRiskProfileHandle profile = (IRiskProfileHandle) IRiskProfile.ITEM_TYPE
										.createItemHandle(
											params.riskProfileItemId,
												null);
							    IRisk risk = riskSvc
										.changeRiskProfile(
												riskHandle,
												profile, params.riskProfileReplace);
							    vTestPlan.setRisk(risk);
							}

							if (RestUtils
								.isParameterSet(params.categories)
								&& RestUtils.isParameterSet(params.categoryTypeIds)) {
							    columnMapper.updateCategoriesCollectionNEW(testPlan,
									    IColumnMappingService.ArtifactType.TESTPLAN,
									    projectArea,
									    params.categoryTypeIds,
									    params.categories,
									    params.sortableCategories);

							}
					    
							if(RestUtils.isParameterSet(params.priority)){
							    testPlan.setPriority(params.priority);
							}
							vTestPlan.setTestPlan(testPlan);
							IVersionedTestPlan newVersionable = testPlanSvc
								.save(vTestPlan);
							saveParams
								.setItem(newVersionable);
							return null;
						    }

						    @Override
						    public String[] getActions()
							    throws TeamRepositoryException {
							return actions
								.toArray(new String[actions
									.size()]);
						    }

						    @Override
						    public String[] getSecondaryActions(
							    IProcessArea processArea)
							    throws TeamRepositoryException {
							return secondaryActions
								.toArray(new String[secondaryActions
									.size()]);
						    }

						    @Override
						    public com.ibm.team.process.common.IProcessArea[] getSecondaryProcessAreas() {
							return secondaryAreas
								.toArray(new IProcessArea[secondaryAreas
										.size()]);
						    }
						});
					} catch (TeamOperationCanceledException e) {
					    IOperationReport report = e.getReport();
					    String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					    throw new TeamRepositoryException(message,e);
					}
				    lstTestPlan
					    .add((IVersionedTestPlan)saveParams.getItem());
				}
				return lstTestPlan.toArray(new IVersionedTestPlan[lstTestPlan.size()]);
			    }
			});

	return toSummaryDTO(results, params);
    }
    
    /**
     * The approval item is the plan itself, fetched from the versionable's reference, so ITestPlan
     * must implement IApprovalItem for this cast to succeed.
     */
    @Override
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IVersionedTestPlan vPlan = (IVersionedTestPlan)item;
        return (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), null);
    }

    @Override
    public IItem getItem(UUID itemId) throws TeamRepositoryException {
        IVersionedTestPlanHandle vPlanH = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, null);
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        return (IVersionedTestPlan)rSvc.fetchItem(vPlanH, null);
    }

    @Override
    public String getLinkTypeId() {
	return "com.ibm.rqm.process.linktype.testPlanApproval"; //$NON-NLS-1$
    }

    @Override
    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(itemH, null);
        return vPlan.isArchived();
    }
        
    @Override
    public boolean isVersionable() throws TeamRepositoryException {
	return true;
    }

    /**
     * Resolves the plan's state in the test plan workflow and fails with a message naming the
     * state when the workflow does not define it.
     */
    @Override
    public StateInfo getWorkflowStateInfo(
	    IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem)
	    throws TeamRepositoryException {
	IWorkflowService service = (IWorkflowService)getService(IWorkflowService.class);
	String stateId = ((ITestPlan) approvalItem).getState();
	StateInfo stateInfo = service.getStateInfo(projectAreaHandle,
		IWorkflowService.WorkflowType.TESTPLAN.name(), stateId);
	if (stateInfo == null) {
		String message = com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_WorkflowService_3", new Object[]{stateId}); //$NON-NLS-1$
		throw new TeamRepositoryException(message);
	}

	return stateInfo;
    }
    
    /**
     * Saves an unchanged working copy of the versionable, producing a new state; the asserts only
     * run when assertions are enabled.
     */
    @Override
    public IItem dummySave(IItem item) throws TeamRepositoryException {
	assert !item.isWorkingCopy();
	assert (item instanceof IVersionedTestPlan);
	return getTestPlanService().save((IVersionedTestPlan)item.getWorkingCopy());
    }
    
    /**
     * Adds a signature record to a working copy of the plan, binds it to a working copy of the
     * versionable and saves both together.
     */
    @Override
    public IItem dummySaveWithSignatureRecord(IItem item, String eSignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {
	assert !item.isWorkingCopy();
	assert (item instanceof IVersionedTestPlan);
	
	getService(IRepositoryItemService.class);
	
	ITestPlan testPlan = (ITestPlan)getApprovalItem(item);
	testPlan = (ITestPlan)testPlan.getWorkingCopy();
	testPlan.addESignatureRecord(createESignatureRecord(eSignAction, esignComment, esignInfo, signed));
	IVersionedTestPlan vPlan = (IVersionedTestPlan)item.getWorkingCopy();
	vPlan.setTestPlan(testPlan);
	return getTestPlanService().save(vPlan);
    }
    
    @Override
    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTPLAN.name();
    }

    /**
     * Takes in a test plan or versioned test plan handle and returns the ITestPlan.
     */
    private ITestPlan resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException {
	// Accepts a handle to either the plan or its versionable and returns the plan's full state,
	// fetching twice for a versionable.
	IItemHandle item = getFullState(handle);
	if (item instanceof IVersionedTestPlan) {
	    item = ((IVersionedTestPlan) item).getTestPlan();
	}
	return (ITestPlan) getFullState(item);
    }

    protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
	return resolveItemByHandle(handle).getName();
    }
    
    protected int getId(IItemHandle handle) throws TeamRepositoryException {
	return resolveItemByHandle(handle).getId();
    }
    
    /**
     * Always throws, so archive follow-up is not available for test plans.
     */
    @Override
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
	throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$
    }
}
