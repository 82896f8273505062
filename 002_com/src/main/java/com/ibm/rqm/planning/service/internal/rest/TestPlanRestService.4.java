package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CatalogTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CatalogTypeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestSuiteDTO;
import com.ibm.rqm.planning.service.internal.process.FormalReviewItemListDTOCreator;
import com.ibm.rqm.planning.service.internal.process.FormalReviewPendingTasksEvaluator;
import com.ibm.rqm.planning.service.internal.process.FormalReviewStateEvaluator;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemSummaryPage;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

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

		String clazz = TestPlanRestService.class.getSimpleName();
		String method = "testPlanToDTO"; //$NON-NLS-1$
		long start = System.currentTimeMillis();

		// Both the project area id and the JSON query are required; a missing value fails before
		// any query service is looked up.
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
		// Starts as an empty array so a null or empty work item page yields an empty result
		// instead of null.
		TestArtifactWorkItemSummaryDTO[] dtos = new TestArtifactWorkItemSummaryDTO[0]; 

		
		if (wiSummaryDTOs != null && wiSummaryDTOs.size() > 0) {
			dtos = toSummaryDTOs(wiSummaryDTOs.toArray(new WorkItemSummaryDTO[wiSummaryDTOs.size()]));
		}
		
		getLog().debug(clazz + "." + method + ": finished creating summary DTOs: " //$NON-NLS-1$//$NON-NLS-2$
				+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		return dtos;
	}

	@Override
	public ItemDTO[] getMyTasks(ParmsGetMyTask params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.processArea)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The process area parameter must be a valid UUID string; it is turned into a project area
		// handle with no state id.
		IProjectAreaHandle paHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(UUID.valueOf(params.processArea), null);

		GlobalToLocalConfigurationResolver configurationResolver = new GlobalToLocalConfigurationResolver(this,
				paHandle);
		// Resolves the global configuration to its local one and sets it in the team service
		// context before the callable runs.
		GlobalToLocalConfigurationResolver.GlobalAndLocalConfiguration configurations = configurationResolver.resolveAndSetLocalInTeamServiceContext();

		// The evaluation runs inside the resolved local configuration so that pending review
		// lookups see artifacts of that configuration.
		return runWithActiveConfiguration(new Callable<ItemDTO[]>() {

			public ItemDTO[] call() throws Exception {
				FormalReviewPendingTasksEvaluator tasksEvaluator = new FormalReviewPendingTasksEvaluator(
						getItemService(), getService(IQueryService.class),
						new FormalReviewStateEvaluator(getItemService(), getService(IQueryService.class)));
				// Only artifacts with reviews pending for the authenticated contributor in this
				// project area are returned.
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

		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

		String clazz = TestPlanRestService.class.getSimpleName();
		String method = "testPlanToDTO"; //$NON-NLS-1$

		long start = System.currentTimeMillis();
		TestPlanDTO dto = RestFactory.eINSTANCE.createTestPlanDTO();
		
		getLog().debug(clazz + "." + method + ": created empty DTO: " + (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// The versionable item id and state id are set first because a purged plan may carry only
		// these two values.
		dto.setVersionableItemId(versionable.getItemId().getUuidValue());
		UUID versionableStateId = versionable.getStateId();
		if (versionableStateId != null) {
			dto.setVersionableStateId(versionableStateId.getUuidValue());
		}

		// A null full state means the handle was not loaded with its content; a snapshot that is
		// not purged is read at the version's state id so the DTO shows the plan as it was at
		// snapshot time, while other plans, including purged ones, are fetched at the current
		// state.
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
		
		// The null check is on the plan's modifiedBy, but the contributor fetched is the
		// versionable's modifiedBy.
		if (testPlan.getModifiedBy() != null) {
			IContributor modifiedBy = (IContributor) rSvc.fetchItem(versionable.getModifiedBy(), null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
		}

		// A purged plan returns here with only id, name, item id, archived, purged and modified
		// data set; no further fields are read for it.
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

		String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
		if (teamAreaData != null) {
			// The team area data array is read as item id at index 0 and name at index 1; a null
			// result leaves both fields unset.
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}

		dto.setDescription(testPlan.getDescription());
		dto.setState(testPlan.getState());
		dto.setLocked(testPlan.isLocked());

		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) this
				.getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The process area is fetched in full because its project area is needed both for the
		// priority lookup and for category resolution later.
		IProcessArea processArea = (IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
				IRepositoryItemService.COMPLETE);
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		// Priority is resolved through the priority config service by the plan's priority id
		// within the owning project area.
		param.id = testPlan.getPriority();
		dto.setPriority(pSvc.getArtifactPriority(param));

		if (testPlan.getIteration() != null) {
			dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
		}
		
		IRiskHandle risk = versionable.getRisk();
		if (risk != null) {
			ItemDTO riskDTO = RestFactory.eINSTANCE.createItemDTO();
			riskDTO.setItemId(risk.getItemId().getUuidValue());
			// The risk DTO takes the risk item id from the handle but the state id from the
			// versionable, so both must be set together or the state lookup fails.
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

				// Only the state id, name and id properties are fetched for each suite, so reading
				// any other suite attribute from this object would need those properties added
				// here.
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

		if (dtoParam.includeWorkItems) {
			Collection<ILink> planLinks = getTestPlanService().findLinks(versionable,
					LinkEndpoints.RELATED_PLAN.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
			List<IReference> handles = new ArrayList<IReference>();

			// The configuration filter applies only when the project has PLE enabled, a global
			// configuration value is given and the related test plan link type is not stored
			// locally; otherwise every local link is kept unchanged.
			if (isPLEEnabledInProject(dtoParam.processArea) && dtoParam.gcConfigValue != null
					&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestPlan")) { //$NON-NLS-1$

				// only keep work item links that the link index reports for the given configuration
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(dtoParam.processArea);
				IRQMLinkIndexService rqmLinkIndexService = getService(IRQMLinkIndexService.class);

				// The target is the OSLC URI of this versionable in the project area, which is how
				// the link index records the plan.
				String[] targetURLs = new String[] { URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
						versionable).toString() };

				ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, dtoParam.gcConfigValue,
						new String[] { "http://open-services.net/ns/cm#relatedTestPlan" }); //$NON-NLS-1$

				// Source URLs are compared as exact strings against the local link URIs, so a work
				// item link whose URI differs only in form from the indexed source URL is dropped.
				Set<String> sourceURLs = new HashSet<String>();
				for (ILinkIndexService.LinkTriple remoteLink : results.links) {
					sourceURLs.add(remoteLink.sourceURL);
				}
				for (ILink link : planLinks) {
					IReference reference = link.getSourceRef();
					// Only URI references can match an indexed source URL; item references are
					// left out in this branch, though the else branch keeps them.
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

			// handles may be empty, in which case an empty work item list is added.
			TestArtifactWorkItemSummaryDTO[] workItemDTOs = toWorkItemSummaryDTOs(handles.toArray(new IReference[handles
					.size()]));
			dto.getWorkItems().addAll(Arrays.asList(workItemDTOs));
			
			getLog().debug(clazz + "." + method + ": resolved workitems / created workitem DTOs: " //$NON-NLS-1$ //$NON-NLS-2$
					+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$
		}

		// Categories are resolved for every non-purged plan regardless of the include flags, using
		// the project area of the plan's own process area.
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
				// A catalog type whose item can no longer be fetched is skipped whole, so the DTO
				// carries no name or values for it.
				try {
					IItem whitchItem = rSvc.fetchItem(whitchItemHandle, IRepositoryItemService.COMPLETE);
					List<CatalogTypeValueDTO> values = catTypeDTO.getValues();
					List<IItemHandle> terms = catType.getValues();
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

		// Copied artifacts are added for every non-purged plan, after catalog types.
		addCopiedArtifactsToDTO(versionable, dto);
		
		getLog().debug(clazz + "." + method + ": added catalog types: " //$NON-NLS-1$//$NON-NLS-2$
		+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		getLog().debug(clazz + "." + method + ": total time to create DTO: " //$NON-NLS-1$//$NON-NLS-2$
		+ (System.currentTimeMillis() - start) + "ms"); //$NON-NLS-1$

		return dto;
	}

}
