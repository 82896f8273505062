package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.common.service.util.TestArtifactFactory;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.service.utils.SharedResourceUtil;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.template.common.IDynamicSection;
import com.ibm.rqm.template.service.internal.rest.TemplateSectionRestService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {

    /**
     * Each array names only the id and name features, so fetches that use it load just those two
     * properties.
     */
    private static final String[]    TEST_PLAN_MINIMAL                          = { PlanningPackage.eINSTANCE.getTestPlan_Id().getName(),
            PlanningPackage.eINSTANCE.getTestPlan_Name().getName()                };

    private static final String[]    TEST_CASE_MINIMAL                          = { PlanningPackage.eINSTANCE.getTestCase_Id().getName(),
            PlanningPackage.eINSTANCE.getTestCase_Name().getName()                };

    private static final String[]    TEST_SCRIPT_MINIMAL                        = { PlanningPackage.eINSTANCE.getExecutionScript_Id().getName(),
            PlanningPackage.eINSTANCE.getExecutionScript_Name().getName()         };

    private static final String[]    TEST_SUITE_MINIMAL                         = { PlanningPackage.eINSTANCE.getTestSuite_Id().getName(),
            PlanningPackage.eINSTANCE.getTestSuite_Name().getName()               };

    private HashSet<String>          ALL_TYPES;

    protected Log                    log;

    protected TestArtifactWorkItemSummaryDTO[] toSummaryDTOs( WorkItemSummaryDTO[] wiSummaryDTOs )
            throws TeamRepositoryException {
        HashMap<UUID, TestArtifactWorkItemSummaryDTO> summaryMap = new HashMap<UUID, TestArtifactWorkItemSummaryDTO>();
        Set<IItemReference> references = new HashSet<IItemReference>();

        for (WorkItemSummaryDTO dto : wiSummaryDTOs) {
            // Each summary is keyed by work item UUID, so two input DTOs for the same work item
            // leave only the last summary in the result.
            TestArtifactWorkItemSummaryDTO summaryDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactWorkItemSummaryDTO();

            // The fields are copied into a new work item DTO instead of reusing the input one, and
            // only these seven fields are carried over.
            WorkItemSummaryDTO new_dto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemSummaryDTO();

            new_dto.setId( dto.getId() );
            new_dto.setSummary( dto.getSummary() );
            new_dto.setTypeName( dto.getTypeName() );
            new_dto.setType2( dto.getType2() );
            new_dto.setStateName( dto.getStateName() );
            new_dto.setModified( dto.getModified() );
            new_dto.setLocationUri( dto.getLocationUri() );

            summaryDTO.setWorkItemSummary( new_dto );

            IWorkItemHandle wiHandle = (IWorkItemHandle) ( IWorkItem.ITEM_TYPE ).createItemHandle( dto.getWorkItemItemId(),
                    null );

            references.add( IReferenceFactory.INSTANCE.createReferenceToItem( (IWorkItemHandle) wiHandle ) );
            summaryMap.put( dto.getWorkItemItemId(), summaryDTO );
        }

        ILinkService linkSvc = (ILinkService) getService( ILinkService.class );
        ILinkServiceLibrary linkSvcLibrary = (ILinkServiceLibrary) linkSvc.getServiceLibrary( ILinkServiceLibrary.class );
        // One query asks for the links of all work items at once; the pages are then walked until
        // none remain, so every link is seen before any grouping.
        ILinkQueryPage linksPage = linkSvcLibrary.findLinks( references.toArray( new IItemReference[0] ) );

        List<ILink> links = new ArrayList<ILink>();
        links.addAll( linksPage.getLinks() );

        while (linksPage.hasNext()) {
            linksPage = linksPage.next();
            links.addAll( linksPage.getLinks() );
        }

        for (ILink link : links) {
            // Only links whose type id is in ALL_TYPES are shown; every other link found for the
            // work items is dropped.
            if (ALL_TYPES.contains( link.getLinkTypeId() )) {
                IEndPointDescriptor endpoint = LinkEndpoints.getEndpoint( link.getLinkType() );
                // The work item is at the end opposite the descriptor's side: when the descriptor
                // is the source, the work item is the target, and the other way round.
                IWorkItemHandle h = (IWorkItemHandle) ( endpoint.isSource()
                        ? link.getTargetRef().resolve()
                        : link.getSourceRef().resolve() );
                // The resolved work item was among the references queried, so its id should be a
                // key of summaryMap; a link from a work item outside the input would give a null
                // summary here.
                TestArtifactWorkItemSummaryDTO summary = summaryMap.get( h.getItemId() );

                TestArtifactLinkTypeDTO linkTypeDTO = findLinkTypeDTO( summary, endpoint );

                // One link-type DTO is kept per link type id for each work item; later links of
                // the same type are added to the same DTO.
                if (linkTypeDTO == null) {
                    linkTypeDTO = linkTypeToDTO( endpoint );
                    summary.getLinkTypeDTOs().add( linkTypeDTO );
                }

                // This reference is the test artifact at the descriptor's own end, the opposite
                // end from the work item resolved above.
                IItemReference ref = (IItemReference) ( endpoint.isSource()
                        ? link.getSourceRef()
                        : link.getTargetRef() );

                TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                linkDTO.setComment( ref.getComment() );
                linkDTO.setItemId( ref.getReferencedItem().getItemId().getUuidValue() );
                setIdentifier( ref.getReferencedItem(), linkDTO );

                linkTypeDTO.getLinkDTOs().add( linkDTO );
            }
        }

        // The order of the result follows HashMap iteration, not the order of the input array.
        return summaryMap.values().toArray( new TestArtifactWorkItemSummaryDTO[summaryMap.size()] );
    }

    /**
     * Returns the link-type DTO of the summary whose id equals the endpoint's link type id, or
     * null when none has been added yet.
     */
    private TestArtifactLinkTypeDTO findLinkTypeDTO( TestArtifactWorkItemSummaryDTO dto, IEndPointDescriptor endpoint ) {
        for (Iterator iterator = dto.getLinkTypeDTOs().iterator(); iterator.hasNext();) {
            TestArtifactLinkTypeDTO linkTypeDTO = (TestArtifactLinkTypeDTO) iterator.next();
            if (endpoint.getLinkType().getLinkTypeId().equals( linkTypeDTO.getId() ))
                return linkTypeDTO;
        }
        return null;
    }

    /**
     * Internal method, protected to help out extensions, to add the LinkIndex links of the
     * given target items to the matching DTOs of a list of resources/DTOs
     * 
     * @param processAreaUUID
     * @param globalConfigURL
     * @param targetItems
     * @param linkEndPointDescriptor
     * @param dtos
     * @param linkType
     */
    protected void addLinkIndexLinksToDTO( String processAreaUUID, String globalConfigURL, IItem[] targetItems,
            IEndPointDescriptor linkEndPointDescriptor, List dtos, String linkType ) {
        try {
            // Link-index links are added only when a non-empty configuration URL is given, the
            // project has PLE multi-stream enabled and the URL is a global configuration;
            // otherwise the DTOs are left untouched and nothing is queried.
            if (globalConfigURL == null || globalConfigURL.isEmpty()) {
                return;
            }

            IProjectAreaHandle projectAreaHandle = createProjectAreaHandle( processAreaUUID );
            if (!isPLEMultiStreamEnabledInProject( projectAreaHandle )) {
                return;
            }

            IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService( IQualityManagerConfigurationExecutionService.class );
            if (!qmceSvc.isGlobalConfigurationURL( globalConfigURL )) {
                return;
            }

            IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService( IRQMLinkIndexService.class );

            String[] targetURLs = new String[targetItems.length];

            for (int i = 0; i < targetItems.length; i++) {
                TestArtifact testArtifact = TestArtifactFactory.INSTANCE.createTestArtifact( targetItems[i],
                        getItemService() );
                targetURLs[i] = URLUtil
                        .toOslcURI( getPublicRepositoryURL(), projectAreaHandle,
                                testArtifact.resolveAsVersionableElseItem() )
                        .toString();
            }

            ILinkIndexService.LinkQueryResults results = rqmLinkIndexService
                    .queryForLinksToTargetIncludingRTCLinks( projectAreaHandle, targetURLs, globalConfigURL,
                            new String[] { linkType } );

            HashMap<String, TestArtifactLinkTypeDTO> linkTypeDTOs = new HashMap<String, TestArtifactLinkTypeDTO>();
            for (ILinkIndexService.LinkTriple remoteLink : results.links) {

                // Every triple that shares a target URL lands in one link-type DTO, so each target
                // artifact gets at most one link-type entry from this method, holding all of its
                // source URLs.
                TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get( remoteLink.targetURL );

                if (linkTypeDTO == null) {
                    // The endpoint descriptor, when given, supplies display name, icon and
                    // direction; without it only the link type id is set.
                    if (linkEndPointDescriptor != null) {
                        linkTypeDTO = linkTypeToDTO( linkEndPointDescriptor );
                    } else {
                        linkTypeDTO = createLinkTypeDTO( linkType );
                    }
                    linkTypeDTOs.put( remoteLink.targetURL, linkTypeDTO );
                }

                TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                linkDTO.setUrl( remoteLink.sourceURL );
                // The source URL is used as the comment too, because a remote link carries no
                // label of its own here.
                linkDTO.setComment( remoteLink.sourceURL );

                linkTypeDTO.getLinkDTOs().add( linkDTO );
            }

            for (int i = 0; i < targetURLs.length; i++) {
                TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get( targetURLs[i] );
                if (linkTypeDTO != null) {

                    // Position i of targetURLs matches position i of targetItems, so dtos must
                    // hold one DTO per target item in the same order; a shorter list makes this
                    // get throw.
                    EObject dtoObject = (EObject) dtos.get( i );
                    EStructuralFeature feature = dtoObject.eClass().getEStructuralFeature( "linkTypeDTOs" ); //$NON-NLS-1$
                    // The DTO is reached through its EMF feature by name, so any DTO class passed
                    // in must declare a "linkTypeDTOs" list feature; a class without one aborts
                    // the whole method with this exception, since only TeamRepositoryException is
                    // caught below.
                    if (feature == null) {
                        throw new IllegalArgumentException( "'linkTypeDTOs' is not a property of " + dtoObject ); //$NON-NLS-1$
                    }

                    List<TestArtifactLinkTypeDTO> listOfLinkTypes = (List<TestArtifactLinkTypeDTO>) dtoObject
                            .eGet( feature );
                    listOfLinkTypes.add( linkTypeDTO );
                }
            }
        } catch (TeamRepositoryException teamExp) {
            // Remote Link problem is not fatal to RQM operations.
            getLog().error( teamExp.getMessage() );
        }
    }

    protected TestArtifactLinkTypeDTO linkTypeToDTO( IEndPointDescriptor endpoint ) throws TeamRepositoryException {
        TestArtifactLinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createTestArtifactLinkTypeDTO();
        linkTypeDTO.setDisplayName( endpoint.getDisplayName() );
        linkTypeDTO.setIconUrl( endpoint.getIcon() != null
                ? endpoint.getIcon().toExternalForm()
                : "" ); //$NON-NLS-1$
        linkTypeDTO.setId( endpoint.getLinkType().getLinkTypeId() );
        linkTypeDTO.setIsSingleValued( endpoint.isSingleValued() );
        linkTypeDTO.setIsSource( endpoint.isSource() );

        IItemType itemType = endpoint.getReferencedItemType();
        String itemTypeStr = itemType != null
                ? itemType.getName()
                : ""; //$NON-NLS-1$
        linkTypeDTO.setItemType( itemTypeStr );

        return linkTypeDTO;
    }

    protected TestArtifactLinkTypeDTO createLinkTypeDTO( String linkId ) throws TeamRepositoryException {
        TestArtifactLinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createTestArtifactLinkTypeDTO();
        linkTypeDTO.setId( linkId );
        return linkTypeDTO;
    }

    /**
     * Note: There is special processing for the "Custom" or "Dynamic" sections. The overall
     * rules are: 1- If there is at least one Custom section, then all of its duplicates
     * will be returned (excluding the non-Custom duplicates of course) 2- If there are no
     * Custom sections, then the first section occurrence will be returned, excluding its
     * duplicates.
     * 
     * @param sections
     * @return the list of sections
     */
    protected List<SectionDTO> sectionsToDTOs( List<ISection> sections ) throws TeamRepositoryException {
        // This map contains as key section template Id as value a Boolean that indicates
        // if the section is a customized section or not. If true, then it is customized,
        // false otherwise. the key used in the Map is the section Id as it can be setup
        // when a custom section is ready to create.
        HashMap<String, Boolean> validSectionMap = new HashMap<String, Boolean>();

        List<SectionDTO> dtoList = new ArrayList<SectionDTO>();

        // This list contains the section ids and they are sorted
        // to keep the right order.
        List<String> sortingOrder = new ArrayList<String>();

        // A section whose id repeats keeps its first position in sortingOrder, so the final sort
        // puts all copies of one id together, in order of first appearance.
        for (ISection section : sections) {
            boolean addSection = false;

            // an IDynamicSection only contributes its id to the sorting order
            if (section instanceof IDynamicSection) {
                addSection = true;
            }

            if (!sortingOrder.contains( section.getId() )) {
                sortingOrder.add( section.getId() );
            }

            if (!addSection) {
                // A customized section is added even when its id was already seen; a
                // non-customized one is added only for the first occurrence of its id.
                boolean isCustomized = TemplateSectionRestService.isCustomizedSection( section.getId(),
                        section.getContent(), section.getName(), section.getDescription() );

                Boolean entry = validSectionMap.get( section.getId() );

                // There is already a section object with that Id, lets see if we want
                // add it or not...
                if (entry != null) {
                    // Customized sections are the only ones we want to add duplicates for
                    if (!isCustomized) {
                        continue;
                    }
                }

                // The current section is a customized section but the section previously
                // added is not, so remove the previous one (thus the below algorithm
                // ensures that we only add duplicate customized sections).
                if (isCustomized && Boolean.FALSE.equals( validSectionMap.get( section.getId() ) )) {

                    for (Iterator it = dtoList.iterator(); it.hasNext();) {
                        SectionDTO iteratedSection = (SectionDTO) it.next();

                        if (section.getId().equals( iteratedSection.getId() )) {
                            // Only entries of dtoList that test as customized are removed here; a
                            // non-customized entry with the same id is kept.
                            if (TemplateSectionRestService.isCustomizedSection( iteratedSection.getId(),
                                    iteratedSection.getContent(), iteratedSection.getName(),
                                    iteratedSection.getDescription() )) {
                                it.remove();
                            }
                        }
                    }
                }
                dtoList.add( sectionToDTO( section ) );
                validSectionMap.put( section.getId(), isCustomized );
            }
        }

        // The sort must run after all additions, since removals and customized duplicates change
        // the list while it is being built.
        Collections.sort( dtoList, new SectionComparator( sortingOrder ) );

        return dtoList;
    }

    protected SectionDTO sectionToDTO( ISection section ) throws TeamRepositoryException {
        SectionDTO dto = RestFactory.eINSTANCE.createSectionDTO();
        String id = section.getId();
        dto.setId( id );
        dto.setName( section.getName() );
        dto.setDescription( section.getDescription() );

        String content = fromIContent( section.getContent() );

        // Only the plan-resources section has its content passed through
        // SharedResourceUtil.maybeFixData before it is returned.
        if ("com.ibm.rqm.planning.editor.section.planResources".equals( id )) { //$NON-NLS-1$
            content = SharedResourceUtil.maybeFixData( content );
        }

        dto.setContent( content );
        List<IPropertyEntry> properties = section.getProperties();

        // An empty or null property list leaves the DTO's properties untouched.
        if (properties != null && properties.size() > 0) {
            dto.getProperties().addAll( properties );
        }

        return dto;
    }

    protected TestPlanSummaryDTO[] toSummaryDTO( IVersionedTestPlan[] testPlans ) throws TeamRepositoryException {
        String clazz = getClass().getName();
        String method = "toDTO[]"; //$NON-NLS-1$
        long start = System.currentTimeMillis();

        List<TestPlanSummaryDTO> dtos = new ArrayList<TestPlanSummaryDTO>();

        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add( testPlanToSummaryDTO( testPlan ) );
        }

        if (log.isDebugEnabled()) {
            log.debug( clazz + "." + method + ": completed toDTO (for " + dtos.size() + " test plans): " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ( System.currentTimeMillis() - start ) + "ms" ); //$NON-NLS-1$
        }

        return dtos.toArray( new TestPlanSummaryDTO[dtos.size()] );
    }

    /**
     * This method create a TestPlanSummaryDTO instance that is a summary of the test plan.
     * It sets the test plan id, name and the flags that indicate if the test plan is
     * archived or purged.
     * 
     * @param versionable
     * @return the summary DTO of the test plan
     */
    protected TestPlanSummaryDTO testPlanToSummaryDTO( IVersionedTestPlan versionable ) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService( IRepositoryItemService.class );

        TestPlanSummaryDTO dto = RestFactory.eINSTANCE.createTestPlanSummaryDTO();

        ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();

        // When the handle carries no full state, a snapshot that is not purged is read at its own
        // version state id, so the summary shows the plan as it was in that snapshot; any other
        // plan is read at its current state.
        if (testPlan == null) {
            if (versionable.isSnapshot() && !versionable.isPurged()) {
                IAuditableHandle testPlanHandle = (IAuditableHandle) ( ITestPlan.ITEM_TYPE ).createItemHandle(
                        versionable.getTestPlan().getItemId(), versionable.getVersionStateId() );
                testPlan = (ITestPlan) rSvc.fetchState( (IAuditableHandle) testPlanHandle, null );
            } else {
                testPlan = (ITestPlan) rSvc.fetchItem( versionable.getTestPlan(), null );
            }
        }

        dto.setVersionableItemId( versionable.getItemId().getUuidValue() );
        dto.setName( testPlan.getName() );
        dto.setId( testPlan.getId() );
        dto.setArchived( versionable.isArchived() );
        dto.setPurged( versionable.isPurged() );

        // Who changed the plan and when are reported only for archived or purged plans.
        if (versionable.isArchived() || versionable.isPurged()) {
            IContributorHandle modifiedBy = versionable.getModifiedBy();
            if (modifiedBy != null) {
                IContributor contributor = (IContributor) rSvc.fetchItem( versionable.getModifiedBy(), null );
                dto.setModifiedBy( ContributorDTOManager.getInstance().getContributorDTO( contributor ) );
            }

            if (versionable.modified() != null) {
                // The modified time goes out as a string of epoch milliseconds, for example "1000"
                // for one second after the epoch.
                dto.setModified( Long.toString( versionable.modified().getTime() ) );
            }
        }

        return dto;
    }

    protected void setIdentifier( Object o, TestArtifactLinkDTO linkDTO ) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getItemService();
        // Versioned handles are read in full first, and then only the id and name of the item they
        // point to, using the two-field arrays defined at the top.
        if (o instanceof IVersionedTestPlanHandle) {
            IVersionedTestPlan vItem = (IVersionedTestPlan) rSvc.fetchItem( (IVersionedTestPlanHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestPlan item = (ITestPlan) rSvc.fetchItem( vItem.getTestPlan(), TEST_PLAN_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedTestCaseHandle) {
            IVersionedTestCase vItem = (IVersionedTestCase) rSvc.fetchItem( (IVersionedTestCaseHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestCase item = (ITestCase) rSvc.fetchItem( vItem.getTestCase(), TEST_CASE_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IExecutionScriptHandle) {
            IExecutionScript item = (IExecutionScript) rSvc.fetchItem( (IExecutionScriptHandle) o, TEST_SCRIPT_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedTestSuiteHandle) {
            IVersionedTestSuite vItem = (IVersionedTestSuite) rSvc.fetchItem( (IVersionedTestSuiteHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestSuite item = (ITestSuite) rSvc.fetchItem( vItem.getTestSuite(), TEST_SUITE_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedExecutionScriptHandle) {
            IVersionedExecutionScript vItem = (IVersionedExecutionScript) rSvc.fetchItem(
                    (IVersionedExecutionScriptHandle) o, IRepositoryItemService.COMPLETE );

            IExecutionScript item = (IExecutionScript) rSvc.fetchItem( vItem.getExecutionScript(), TEST_SCRIPT_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof ICategoryHandle) {
            ICategory item = (ICategory) rSvc.fetchItem( (ICategoryHandle) o, IRepositoryItemService.COMPLETE );
            linkDTO.setItemId( item.getItemId().getUuidValue() );
            linkDTO.setComment( item.getName() );
        } else {
            // For any other item type, getId and getName are looked up by reflection; an item
            // without them, or an id that does not parse as an integer, is only logged at debug
            // level and the link DTO keeps no id.
            try {
                IItem item = rSvc.fetchItem( (IItemHandle) o, null );

                Method getId = item.getClass().getMethod( "getId", new Class[] {} ); //$NON-NLS-1$
                String id = getId.invoke( item, new Object[] {} ).toString();
                Method getName = item.getClass().getMethod( "getName", new Class[] {} ); //$NON-NLS-1$
                String name = getName.invoke( item, new Object[] {} ).toString();

                linkDTO.setId( Integer.valueOf( id ) );
                linkDTO.setComment( name );

            } catch (Exception e) {
                log.debug( "setIdentifier: could not determine id of item " + o //$NON-NLS-1$
                        + ( ( o != null ) ? ( (IItemHandle) o ).getItemType() : null ), e );

            }
        }
    }
}
