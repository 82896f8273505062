package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.service.utils.LinkUtil;
import com.ibm.rqm.planning.service.utils.SharedResourceUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.Status;

public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {
    private void addLinksTypeToDTO(TestPlanSummaryDTO dto, TestArtifactLinkTypeDTO linkTypeDTO)
            throws TeamRepositoryException {
        // A null link type is skipped, so the list holds only link types that were found.
        if (null != linkTypeDTO) {
            dto.getLinkTypeDTOs().add(linkTypeDTO);
        }
    }

    private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestPlanDTO dto)
            throws TeamRepositoryException {
        // The full DTO takes copied-to links and the copied-from link, but ignores the copied
        // root.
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

    private void addCopiedArtifactsToDTO(IVersionableItem versionable, final TestPlanSummaryDTO dto)
            throws TeamRepositoryException {
        // The summary DTO does not resolve copied-to references; it keeps only the copied-from and
        // copied-root links.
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

    private TestPlanSummaryDTO testPlanToSummaryDTO(IVersionedTestPlan versionable, ParamsTestPlanToDTO dtoParam)
            throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        TestPlanSummaryDTO dto = RestFactory.eINSTANCE.createTestPlanSummaryDTO();

        dto.setVersionableItemId(versionable.getItemId().getUuidValue());

        // The handle may already carry full state; the repository is called only when it does not.
        ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
        if (testPlan == null) {
            // For an unpurged snapshot, the test plan is read at the state recorded on the
            // versionable, not at its current state, so the summary shows the plan as it was when
            // the snapshot was taken.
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
            // The check is on the test plan's modifiedBy, but the contributor fetched is the
            // versionable's modifiedBy, so the two must be set together.
            IContributor modifiedBy = (IContributor) rSvc.fetchItem(versionable.getModifiedBy(), null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(modifiedBy));
        }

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

        // The process area is fetched whatever the flags say, because both the priority lookup and
        // the category conversion need its project area.
        IProcessArea processArea = (IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
                IRepositoryItemService.COMPLETE);

        if (dtoParam.includeAttributes) {
            IContributorHandle oHandle = testPlan.getOwner();
            if (oHandle != null) {
                // The owner is fetched only when the handle lacks full state.
                IContributor owner = (IContributor) (oHandle.hasFullState() ? oHandle.getFullState() : rSvc
                        .fetchItem(oHandle, IRepositoryItemService.COMPLETE));

                dto.setOwnerItemId(owner.getItemId().getUuidValue());
                dto.setOwnerName(owner.getName());
            }

            // The first element is the team area id and the second is its name; null means there
            // is no team area, and both fields are then left unset.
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

            IRiskHandle riskItem = versionable.getRisk();
            if (riskItem != null) {
                String summary = ((IRiskService) getService(IRiskService.class)).getRiskSummary(riskItem.getItemId(),
                        versionable.getRiskStateId());
                dto.setRisk(summary);
                dto.setRiskItemId(riskItem.getItemId().getUuidValue());
            }
        }

        if (dtoParam.includeTestCases) {
            // The handle list is turned into an array and each entry is fetched one by one; a test
            // case that can no longer be found is logged and skipped, so the summary lists only
            // the cases that exist and are not archived.
            IVersionedTestCaseHandle[] vTestCases = (IVersionedTestCaseHandle[]) versionable.getTestCases().toArray();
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

            // Ids and names go into two lists in the same order, so the entries at one index
            // describe the same test case.
            for (ITestCase testcase : fetchedCases) {
                dto.getTestCaseIds().add(testcase.getId());
                dto.getTestCaseNames().add(testcase.getName());
            }
        }

        if (dtoParam.includeTestSuites) {
            List<IVersionedTestSuiteHandle> vSuiteHandles = versionable.getTestSuites();
            List<ITestSuite> fetchedSuites = new ArrayList<ITestSuite>();
            for (IVersionedTestSuiteHandle vSuiteHandle : vSuiteHandles) {
                // Unlike the test-case loop, a suite that cannot be found is not caught here, so
                // the whole summary fails.
                IVersionedTestSuite vTestSuite = (IVersionedTestSuite) getItemService().fetchItem(vSuiteHandle, null);

                if (!vTestSuite.isArchived()) {
                    // Only the name and id properties are fetched, because those are the only
                    // suite fields the summary reads.
                    ITestSuite minimalTestSuite = (ITestSuite) getItemService()
                            .fetchItem(vTestSuite.getTestSuite(),
                                    new String[] { ITestSuite.NAME_PROPERTY, ITestSuite.ID_PROPERTY });
                    fetchedSuites.add(minimalTestSuite);
                }
            }

            // Ids and names are added in matching order, so the two lists line up by index.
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

        // The validates-requirement-set link type is always added here; the tests-development-plan
        // type is added only when PLE is off in the project or that link type is stored locally.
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
     * This builds the smallest summary: ids, name, flags, team area, root iteration, snapshot info
     * and the plan-resources section, with no further fetches by the caller.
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

        // A purged plan returns with ids, name and flags only.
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

        // Only the first plan-resources section is copied; the loop stops once it is found.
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
     * Marks each DTO whose versionable is a child plan in the given project area. All ids go in
     * one query, and each result is matched back to its DTO by versionable item id.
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
        // Only the plan-resources section has its content passed through
        // SharedResourceUtil.maybeFixData.
        if ("com.ibm.rqm.planning.editor.section.planResources".equals(id)) { //$NON-NLS-1$
            content = SharedResourceUtil.maybeFixData(content);
        }

        dto.setContent(content);

        return dto;
    }

    private TeamAreaDTO teamAreaToDTO(ITeamAreaHandle teamHandle) throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea) getItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);

        TeamAreaDTO teamAreaDTO = com.ibm.team.process.internal.common.rest.RestFactory.eINSTANCE.createTeamAreaDTO();
        teamAreaDTO.setName(teamArea.getName());
        IDescription teamAreaDescription = teamArea.getDescription();
        if (teamAreaDescription != null) {
            teamAreaDTO.setSummary(teamAreaDescription.getSummary());
        } else {
            // A team area with no description gets an empty summary, so the DTO never carries a
            // null summary.
            teamAreaDTO.setSummary(""); //$NON-NLS-1$
        }

        IContributorHandle[] members = teamArea.getMembers();
        for (int i = 0; i < members.length; i++) {
            // Each member is fetched in its own repository call, so the cost grows with the team
            // size.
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

    @Override
    public ITransactionStatus save(TransactionItem item, ParamsPostTestPlan wrapper) throws TeamRepositoryException {
        TestPlanDTO result = postTestPlanDTO(wrapper);

        // no sections order was sent, so drop the attribute from the item
        if (null == wrapper.sectionsOrder) {
            item.getItemDetail().getAttributes().remove("sectionsOrder");
        }

        // The status is keyed by the versionable item id of the saved plan, not by the test plan's
        // own item id.
        return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getVersionableItemId()), result);
    }

    public void linkAdded(IReference reference) throws TeamRepositoryException {
        // Only item references to versioned test plans are handled; any other reference returns
        // without doing anything.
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
            // Only the local parameter is reassigned, so the caller's reference does not change
            // and the new comment goes no further than this method.
            reference = IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
        }
    }
}
