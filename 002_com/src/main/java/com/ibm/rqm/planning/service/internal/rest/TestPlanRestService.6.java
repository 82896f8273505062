package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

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
        // When a revision is given, the lookup order is uid, then external id, then id. An
        // unparsable revision or id throws NumberFormatException.
        if (params.revision != null) {
            if (params.uid != null) {
                ITestPlanHandle handle = (ITestPlanHandle)ITestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(handle, Integer.parseInt(params.revision), params.includeArchived);
                return new IVersionedTestPlan[] { vtp };
            } else if (params.externalId != null) {
                // The external id is resolved against the head version first. Only when that
                // version exists is the requested revision looked up from its test plan.
                IProjectAreaHandle pa = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
                IVersionedTestPlan head = getTestPlanService().findTestPlanWithExternalIdAsVersionable(pa, params.externalId, params.includeArchived);
                if (head == null) {
                    return new IVersionedTestPlan[0];
                }
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(head.getTestPlan(), Integer.parseInt(params.revision), params.includeArchived);                
                return new IVersionedTestPlan[] { vtp };
            } else if (params.id != null) {
                ITestPlan testPlan = getTestPlanService().findTestPlanWithId(Integer.parseInt(params.id));
                IVersionedTestPlan vtp = getTestPlanService().findTestPlanVersion(testPlan, Integer.parseInt(params.revision), params.includeArchived);
                return new IVersionedTestPlan[] { vtp };
            } else {
                // A revision with no identifier to apply it to gives an empty result rather than
                // an error.
                return new IVersionedTestPlan[0];
            }
        } else {
            // Without a revision, the first identifier or filter that is set wins, in this order:
            // uid, id, external id, name, originator, authenticated contributor, and finally all
            // plans in the project area.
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
                // Listing every plan is allowed only when retired plans are excluded. When retired
                // plans are included, the request must name a single versionable item, or it is
                // rejected below.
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
                        // The project area name and user id are written to the log and also put
                        // into the exception message, so a rejected request can be traced.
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
        final String clazz = TestPlanRestService.class.getSimpleName(); 
        String method = "toDTO[]";
        long start = System.currentTimeMillis();
        List<TestPlanDTO> dtos = new ArrayList<TestPlanDTO>();
        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add(testPlanToDTO(testPlan, dtoParam));
        }
        // The debug line records how many plans were converted and the elapsed time in
        // milliseconds.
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
        TestPlanDTO dto = RestFactory.eINSTANCE.createTestPlanDTO();
        dto.setVersionableItemId(versionable.getItemId().getUuidValue());
        String[] teamAreaData = getTeamAreaData(versionable.getProcessArea());
        if (teamAreaData != null) { 
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        // The full state may not be loaded on the handle. A snapshot that has not been purged is
        // read at its own version state, so the name and id match that snapshot rather than the
        // current plan.
        ITestPlan testPlan = (ITestPlan)versionable.getTestPlan().getFullState();
        if (testPlan == null) {
            if (versionable.isSnapshot() && (! versionable.isPurged())) { // fetch via the snapshot.
                IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(), 
                   versionable.getVersionStateId());
                testPlan = (ITestPlan)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(testPlanHandle, null);            
            } else { // versionable isn't a snapshot (and is regularly fetchable).
                // This branch also covers purged snapshots, which are read from the current state.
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
        // A missing parameter object is replaced by default parameters, so the conversion and the
        // traceability check below never see null.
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
                // The link type is looked up by id here while the skip test above uses its URI;
                // both name the plan-to-development-plan relation, and only the target end point
                // is used, to label every link group built below.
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

                HashMap<String, TestArtifactLinkTypeDTO> linkTypeDTOs = new HashMap<String, TestArtifactLinkTypeDTO>();
                // Links are grouped by target URL, so a plan that appears as the target of several
                // links gets one link type DTO holding all of them rather than one DTO per link.
                for (ILinkIndexService.LinkTriple remoteLink : results.links) {
                    TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get(remoteLink.targetURL);
                    if (linkTypeDTO == null) {
                        linkTypeDTO = linkTypeToDTO(linkEndpoint);
                        linkTypeDTOs.put(remoteLink.targetURL, linkTypeDTO);
                    }
                    
                    TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                    linkDTO.setUrl(remoteLink.sourceURL);
                    // The comment field is set to the source URL as well, so the link shows that
                    // URL when no other label is available.
                    linkDTO.setComment(remoteLink.sourceURL);
                    linkTypeDTO.getLinkDTOs().add(linkDTO);
                }

                // targetURIs was filled in the same order as testPlans, and dtos was filled from
                // testPlans in that order too, so index i pairs each URI with its own summary DTO.
                // Reordering either list would attach links to the wrong plan.
                for (int i = 0; i < targetURIs.length; ++i) {
                    TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get(targetURIs[i]);
                    if (linkTypeDTO != null) {                        
                        dtos.get(i).getLinkTypeDTOs().add(linkTypeDTO);
                    }
                }
            } catch (TeamRepositoryException teamExp) {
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
        IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                UUID.valueOf(params.testsPlanUUID), null);

        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
        IReference src = linkServiceLibrary.referenceFactory().createReferenceToItem(handle);
        
        // Only links with the environments link id are kept, across all remaining result pages.
        ILinkQueryPage resultPage = linkServiceLibrary.findLinksBySource(
                "com.ibm.rqm.planning.environments", src);
        Collection<ILink> links = resultPage.getAllLinksFromHereOn().getLinksById(
                "com.ibm.rqm.planning.environments");
        
        List<String> result = new ArrayList<String>();
        for (ILink link : links) {
            Object resolved = link.getTargetRef().resolve();
            // Targets that cannot be resolved are skipped, so the result can be shorter than the
            // number of links.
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
        IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(
                UUID.valueOf(params.testsPlanUUID), null);

        ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.planning.environments");
        ItemType itemType = (ItemType)linkType.getTargetEndPointDescriptor().getReferencedItemType();
        
        // Additions are applied before deletions. A configuration listed in both is linked and
        // then unlinked again.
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
                // alone, not only the links from this plan. All of them are deleted.
                ILink[] result = (ILink[])((ILinkService)getService(ILinkService.class)).findAuditableLinksByNamesByTarget(
                        new String[] { "com.ibm.rqm.planning.environments" }, targetRef);
                for (int i = 0; i < result.length; i++) {
                    linkServiceLibrary.deleteLink(result[i]);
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
        IVersionedTestCaseHandle handle = null;
        if ( RestUtils.isParameterSet(params.uuid) ) {
            UUID itemId = UUID.valueOf(params.uuid);
            // The item id is also used as the state id of the handle.
            handle = (IVersionedTestCaseHandle)IVersionedTestCase.ITEM_TYPE.createItemHandle(itemId, itemId);
        }
        // A test case id together with a process area overrides any uuid given above.
        if ( RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
          int id = Integer.parseInt(params.id);
          IProjectAreaHandle projectArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);
          handle = ((ITestCaseService)getService(ITestCaseService.class)).findTestCaseWithIdAsVersionable(projectArea, id, false);
      }
        // An unknown or unfound test case gives an empty array instead of an error.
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

        IVersionedTestPlanHandle handle = null;
        // When no test plan uuid is set, the handle stays null and is passed on to the full-state
        // lookup as it is.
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
        // Same lookup as for test cases; the list checked here holds the plan's test suites.
        if ( RestUtils.isParameterSet(params.uuidTestplan) ) {
            UUID itemId = params.uuidTestplan;
            handle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, itemId);
        }

        IVersionedTestPlan testPlan = (IVersionedTestPlan)getFullState(handle);
        List<IVersionedTestSuiteHandle> testCases = testPlan.getTestSuites();
        return isArtifactsContainedWithinPlan(params.uuidList, testCases);
    }


}
