package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.asq.catalog.common.IWhitchItemHandle;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.IObjective;
import com.ibm.rqm.planning.common.IObjectiveHandle;
import com.ibm.rqm.planning.common.IObjectiveStatus;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ISizingRecord;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the OSLC test plan resource in a Jena model. Other lifecycle managers also link to it
 * through ILinkListener.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener
{
    /**
     * Fills the model with the test plan as an RDF resource and returns that resource. Each
     * optional property is emitted only when both the property list and the select list allow it.
     * A list allows a property when it is null, empty or names that property, so with no query at
     * all every property is written. The type triple is always added. The helpers called between
     * the property blocks (workflow state, team area, formal review, custom attributes and others)
     * run without this local check. The nested usesTestCase read adds the test case's own model
     * into this one.
     */
    @Override
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications)
        throws TeamRepositoryException
    {
        // The link service library is fetched through the link service rather than directly. Only
        // the validates, testsDevelopmentPlan and relatedChangeRequest blocks use it.
        ILinkServiceLibrary lsl = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
            .getServiceLibrary(ILinkServiceLibrary.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The QM service is used through the generic IOslcService interface for URI and shape
        // creation. The rich text block fetches it again as IOslcQmService for the size check.
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        ISizingService sizingService = (ISizingService) getService(ISizingService.class);
        ITestPhaseService tphaseService = (ITestPhaseService) getService(ITestPhaseService.class);
        IApprovalService approvalService = (IApprovalService) getService(IApprovalService.class);
        IArtifactPriorityConfigRestService artifactPriorityConfigService =
            (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        ITestPlanRestService testPlanService = (ITestPlanRestService) getService(ITestPlanRestService.class);
        ILinkService linkService = ((ILinkService) getService(ILinkService.class));
        ICatalogUpdateService catalogUpdateService = (ICatalogUpdateService) getService(ICatalogUpdateService.class);
        ICatalogTypeLookupService catalogTypeLookupService =
            (ICatalogTypeLookupService) getService(ICatalogTypeLookupService.class);

        // Parameters start as an empty immutable map. They are passed only when building key date
        // URIs, so no extra query parameters are added to those links.
        Map<String, String[]> parameters = Collections.emptyMap();
        // Read once here, this flag only decides whether the component is added near the end. The
        // testsDevelopmentPlan and relatedChangeRequest blocks ask the service again with the
        // whole uri instead.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());

        // cache the start time for performance logging
        long start = System.currentTimeMillis();

        // now read the actual test plan data
        ITestPlan testPlan = getTestPlan(uri);
        // Both the plan item and its versioned handle are read up front. Properties such as title,
        // owner and objectives come from the plan. Modification date, links, test cases and
        // children come from the versioned plan.
        IVersionedTestPlan versionedTestPlan = getVersionedTestPlan(uri);

        // check for any requested properties
        IOslcPropertyList propertyQuery = uri.getPropertyList();
        IOslcPropertyList selectQuery = uri.getSelect();

        // The subject URI is the concept resource URI. The identifier property repeats this same
        // string as a literal.
        Resource testplanResource = model.createResource(uri.getConceptResourceURI());
        Resource resourceType = model.createResource(getResourceType());
        testplanResource.addProperty(RDF.type, resourceType);

        // This two-list condition recurs for every optional property. A property is skipped as
        // soon as either list is non-empty and leaves it out.
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:title")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:title")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "title");
            testplanResource.addLiteral(p, testPlan.getName());
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:description")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:description")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "description");
            // A missing description is written as an empty literal, so a selected
            // dcterms:description is always present in the output.
            if (testPlan.getDescription() != null)
            {
                testplanResource.addLiteral(p, testPlan.getDescription());
            }
            else
            {
                testplanResource.addLiteral(p, "");
            }
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:identifier")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:identifier")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "identifier");
            testplanResource.addLiteral(p, uri.getConceptResourceURI());
        }

        // Categories are added by a helper that gets the collections together with the item and
        // integration services.
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:category")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:category")))
        {
            addCategoriesToResource(testPlan.getCollections(), testplanResource, itemService, integrationService);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:creator")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:creator")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "creator");
            // Creator is the plan's originator and contributor is its owner. Both are written as
            // resources whose URI comes from the contributor service.
            String creatorUri = contributorService.getURIForContributor(testPlan.getOriginator());
            Resource creatorResource = model.createResource(creatorUri);
            testplanResource.addProperty(p, creatorResource);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:contributor")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:contributor")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "contributor");
            String contributorUri = contributorService.getURIForContributor(testPlan.getOwner());
            Resource contributorResource = model.createResource(contributorUri);
            testplanResource.addProperty(p, contributorResource);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:created")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:created")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "created");
            testplanResource.addLiteral(p, RdfUtils.createXsdDateTimeLiteral(testPlan.getCreationDate()));
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:modified")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:modified")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "modified");
            // The modified date comes from the versioned plan, not from the plan's creation data.
            testplanResource.addLiteral(p, RdfUtils.createXsdDateTimeLiteral(versionedTestPlan.modified()));
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("oslc:serviceProvider")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("oslc:serviceProvider")))
        {
            // now add back pointer to the service provider for the resource type (so one could go back
            // and query for the other properties which haven't been returned in this resource)
            addServiceProvider(testplanResource, uri, oslcService);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("oslc:instanceShape")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("oslc:instanceShape")))
        {
            // add back pointer to resource shape for this particular resource
            Property instanceShapeProperty = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            IOslcServiceUri resourceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource resourceShapeResource = model.createResource(resourceShapeUri.toString());
            testplanResource.addProperty(instanceShapeProperty, resourceShapeResource);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:relation")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:relation")))
        {
            // The relation points at the reportable REST URL built from the plan's integer id, not
            // at the concept URI.
            URI reportableRestUri = createReportableResourceUrl(uri, testPlan.getId());
            Resource report = model.createResource(reportableRestUri.toString());
            // now create the relation between the two objects
            Property relationProperty = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement s = model.createStatement(testplanResource, relationProperty, report);
            model.add(s);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("oslc:shortId")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("oslc:shortId")))
        {
            // now create the OSLC shortId property for integer ids
            Property shortIdProperty = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // The same integer id is written twice: here as an integer literal for oslc:shortId,
            // and below as a string for rqm_qm:shortIdentifier.
            testplanResource.addLiteral(shortIdProperty, new Integer(testPlan.getId()));
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:shortIdentifier")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:shortIdentifier")))
        {
            Property identifierProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            testplanResource.addLiteral(identifierProperty, Integer.toString(testPlan.getId()));
        }

        if ((propertyQuery == null ||
            propertyQuery.isEmpty() ||
            propertyQuery.hasProperty("oslc_qm:validatesRequirementCollection")) &&
            (selectQuery == null ||
            selectQuery.isEmpty() ||
            selectQuery.hasProperty("oslc_qm:validatesRequirementCollection")))
        {
            List<ILink> validatesLinks =
                Util.findLinksFrom(itemService, "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet",
                    versionedTestPlan, lsl);
            // One validatesRequirementCollection triple is written per link, aimed at the URI of
            // the link's target reference. With no links, nothing is written.
            for (Iterator<ILink> iter = validatesLinks.iterator(); iter.hasNext();)
            {
                ILink link = iter.next();
                // get the requirement set resource uri
                IReference reference = link.getTargetRef();
                // The target URI is read through the reference's owning link rather than from the
                // reference itself.
                String foreignId = reference.getLink().getTargetRef().createURI().toString();
                Resource requirementCollectionResource = model.createResource(foreignId);
                // now create the relation between the two objects
                Property rcProperty = model.createProperty("http://open-services.net/ns/qm#",
                    "validatesRequirementCollection");
                Statement s = model.createStatement(testplanResource, rcProperty, requirementCollectionResource);
                model.add(s);
                // Link comments are attached as labels only when the caller asks for reifications.
                // Without them the statement carries no label.
                if (includeReifications)
                {
                    String label = reference.getComment();
                    addLinkLabel(s, label, model);
                }
            }
        }

        /*
         * The testsDevelopmentPlan property is only returned if PLE is not enabled.
         */
        if ((propertyQuery == null ||
            propertyQuery.isEmpty() ||
            propertyQuery.hasProperty("calm:testsDevelopmentPlan")) &&
            (selectQuery == null ||
            selectQuery.isEmpty() ||
            selectQuery.hasProperty("calm:testsDevelopmentPlan")))
        {
            // With PLE enabled these links are not emitted. A log entry is written only if the
            // property was named explicitly. An empty or absent query skips it silently.
            if (!isPLEEnabledInProjectArea(uri))
            {
                List<ILink> testsDevelopmentPlanLinks =
                    Util.findLinksFrom(itemService, "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan",
                        versionedTestPlan, lsl);
                for (Iterator<ILink> iter = testsDevelopmentPlanLinks.iterator(); iter.hasNext();)
                {
                    ILink link = iter.next();
                    // get the plan resource uri
                    IReference reference = link.getTargetRef();
                    String foreignId = reference.getLink().getTargetRef().createURI().toString();
                    Resource plan = model.createResource(foreignId);
                    // now create the relation between the two objects
                    Property testDevelopmentPlanProperty =
                        model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan");
                    Statement s = model.createStatement(testplanResource, testDevelopmentPlanProperty, plan);
                    model.add(s);
                    if (includeReifications)
                    {
                        String label = reference.getComment();
                        addLinkLabel(s, label, model);
                    }
                }
            }
            else if ((propertyQuery != null && propertyQuery.hasProperty("calm:testsDevelopmentPlan")) ||
                (selectQuery != null && selectQuery.hasProperty("calm:testsDevelopmentPlan")))
            {
                // This only logs. The response simply lacks the property, and the caller gets no
                // error.
                getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
                    new Object[] { "http://galbenia.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan" }));
            }
        }

        /*
         * The relatedChangeRequest property is only returned if PLE is not enabled.
         */
        if ((propertyQuery == null ||
            propertyQuery.isEmpty() ||
            propertyQuery.hasProperty("oslc_qm:relatedChangeRequest")) &&
            (selectQuery == null ||
            selectQuery.isEmpty() ||
            selectQuery.hasProperty("oslc_qm:relatedChangeRequest")))
        {
            // Same PLE rule as testsDevelopmentPlan: links only when PLE is off, and a log entry
            // only when the property was named explicitly.
            if (!isPLEEnabledInProjectArea(uri))
            {
                List<ILink> relatedChangeRequestLinks =
                    Util.findLinksFrom(itemService, "com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest",
                        versionedTestPlan, lsl);
                for (Iterator<ILink> iter = relatedChangeRequestLinks.iterator(); iter.hasNext();)
                {
                    ILink link = iter.next();
                    // get the change request resource uri
                    IReference reference = link.getTargetRef();
                    String foreignId = reference.getLink().getTargetRef().createURI().toString();
                    Resource changeRequest = model.createResource(foreignId);
                    // now create the relation between the two objects
                    Property relatedChangeRequestProperty =
                        model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
                    Statement s = model.createStatement(testplanResource, relatedChangeRequestProperty, changeRequest);
                    model.add(s);
                    if (includeReifications)
                    {
                        String label = reference.getComment();
                        addLinkLabel(s, label, model);
                    }

                }
            }
            else if ((propertyQuery != null && propertyQuery.hasProperty("oslc_qm:relatedChangeRequest")) ||
                (selectQuery != null && selectQuery.hasProperty("oslc_qm:relatedChangeRequest")))
            {
                getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
                    new Object[] { "http://open-services.net/ns/qm#relatedChangeRequest" }));
            }
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("oslc_qm:usesTestCase")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("oslc_qm:usesTestCase")))
        {
            List<IVersionedTestCaseHandle> testCases = versionedTestPlan.getTestCases();
            // Nested property and select lists for usesTestCase come from the matching entries of
            // each list. Either one may be null when that list is absent or does not name
            // usesTestCase.
            IOslcProperty testCaseProperty =
                propertyQuery == null ? null : propertyQuery.getProperty("oslc_qm:usesTestCase");
            IOslcPropertyList nestedTestCaseProperty = null;
            if (testCaseProperty != null)
            {
                nestedTestCaseProperty = testCaseProperty.getNestedProperties();
            }

            IOslcPropertyList nestedSelects = null;
            IOslcProperty testCaseSelect =
                selectQuery == null ? null : selectQuery.getProperty("oslc_qm:usesTestCase");
            if (testCaseSelect != null)
            {
                nestedSelects = testCaseSelect.getNestedProperties();
            }

            Property hasTestCaseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
            IOslcLifecycleManager vtcRmgr = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            for (IVersionedTestCaseHandle vtcHandle : testCases)
            {
                IOslcServiceUri vtcUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                    IVersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
                Resource vtcResource;
                // With no nested lists, only a URI reference to each test case is written. With
                // nested lists, the test case lifecycle manager reads the full resource and its
                // whole model is merged in.
                if (nestedTestCaseProperty == null && nestedSelects == null)
                {
                    vtcResource = model.createResource(vtcUri.toString());
                }
                else
                {
                    // The nested lists are set on the test case URI before reading, so the nested
                    // read applies them in the test case's own scope.
                    vtcUri.setPropertyList(nestedTestCaseProperty);
                    vtcUri.setSelect(nestedSelects);
                    vtcResource = (Resource) vtcRmgr.read(vtcUri, includeReifications);
                    Model vtcModel = vtcResource.getModel();
                    model.add(vtcModel);
                }
                testplanResource.addProperty(hasTestCaseProperty, vtcResource);
            }
        }
        // Workflow state, team area and formal review are added here without checking the property
        // list or select list in this method.
        addHasWorkflowStateProperty(testPlan, testplanResource, uri, IWorkflowService.WorkflowType.TESTPLAN,
            integrationService, workflowService, processServerService);
        addTeamAreaToResource(uri, testPlan.getProcessArea(), testplanResource, processServerService);
        // if formal review
        addFormalReviewToResource(versionedTestPlan, uri, testplanResource, approvalService, oslcService,
            processServerService, (IContributorService) getService(IContributorService.class), itemService);

        // Null child handles are skipped. Each remaining child is written as a test plan URI in
        // the same project area.
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:hasChildPlan")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:hasChildPlan")))
        {

            List<IVersionedTestPlanHandle> testPlanHandleList = versionedTestPlan.getChildren();
            Iterator<IVersionedTestPlanHandle> iter = testPlanHandleList.iterator();
            while (iter.hasNext())
            {
                IVersionedTestPlanHandle childTestPlanHandle = iter.next();
                if (childTestPlanHandle != null)
                {
                    Property hasChildPlanProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
                    IOslcServiceUri childPlanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                        IVersionedTestPlan.ITEM_TYPE, childTestPlanHandle.getItemId());
                    Resource childPlanResource = model.createResource(childPlanUri.toString());
                    Statement s = model.createStatement(testplanResource, hasChildPlanProperty, childPlanResource);
                    model.add(s);
                }
            }
        }

        if ((propertyQuery == null ||
            propertyQuery.isEmpty() ||
            propertyQuery.hasProperty("oslc_qm:runsOnTestEnvironment")) &&
            (selectQuery == null ||
            selectQuery.isEmpty() ||
            selectQuery.hasProperty("oslc_qm:runsOnTestEnvironment")))
        {
            // Each test environment handle is resolved to an AssetConfiguration. Null handles and
            // environments that cannot be resolved are skipped without a log entry.
            List<IItemHandle> testEnvironmentHandles = getExistingTestEnvironments(versionedTestPlan, linkService);
            for (IItemHandle testEnvronmentHandle : testEnvironmentHandles)
            {
                if (testEnvronmentHandle != null)
                {
                    AssetConfiguration testEnvironments =
                        ((AssetConfiguration) getSubItemFromRepository(testEnvronmentHandle));
                    if (testEnvironments != null)
                    {

                        IOslcServiceUri runsOnTestEnvironmentUri =
                            oslcService.createResourceUri(uri.getProjectAreaHandle(),
                                TEST_ENVIRONMENT_ITEM_TYPE, testEnvironments.getItemId());
                        Resource runsOnTestEnviromentResource = model.createResource(runsOnTestEnvironmentUri.toString());
                        Property runsOnTestEnvironmentProperty = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
                        testplanResource.addProperty(runsOnTestEnvironmentProperty, runsOnTestEnviromentResource);
                    }
                }
            }

        }
        addCopiedFromAndCopiedRootProperties(versionedTestPlan, testplanResource, uri, includeReifications,
            IVersionedTestPlan.ITEM_TYPE, itemService, oslcService);
        addCustomAttributeToResource(testPlan, uri, testplanResource, itemService);
        addESignatureToResource(testPlan.getESignatureRecords(), uri, testplanResource, oslcService,
            processServerService);
        // Planning effort comes from the sizing record's effort string, and execution effort comes
        // from its estimated effort. A missing record, or a blank or null string, adds nothing.
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:planningEffort")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:planningEffort")))
        {
            ISizingRecord record =
                sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), versionedTestPlan);
            if (record != null)
            {
                String esti = record.getEffort();
                if (esti != null && !esti.trim().isEmpty())
                {
                    // The unit is passed along so the helper can normalize the value. The result
                    // is written as a float literal, whatever its variable name suggests.
                    float effortMinute = computeEffortPersonHours(esti, record.getUnit());
                    Property timeToFixProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
                    testplanResource.addLiteral(timeToFixProperty, effortMinute);
                }
            }
        }
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:executionEffort")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:executionEffort")))
        {
            // The sizing record is looked up a second time here, separately from the planning
            // effort block.
            ISizingRecord record =
                sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), versionedTestPlan);
            if (record != null)
            {
                String esti = record.getEstimatedEffort();
                if (esti != null && !esti.trim().isEmpty())
                {
                    float effortMinute = computeEffortPersonHours(esti, record.getUnit());
                    Property executionEffort = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionEffort");
                    testplanResource.addLiteral(executionEffort, effortMinute);
                }
            }
        }
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:keyDate")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:keyDate")))
        {
            // Get all the key dates for a test plan
            ITestPhase[] keyDateArray =
                tphaseService.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false, versionedTestPlan);
            // A null or empty key date array adds nothing. The KeyDate shape URI is built only
            // when at least one key date exists.
            if (keyDateArray != null && keyDateArray.length > 0)
            {
                String keyDateShapeUri = createLocalResourceShapeUri(oslcService, uri, "KeyDate");
                for (ITestPhase keydate : keyDateArray)
                {
                    // The key date URI uses the item type name lowercased with Locale.ROOT, so the
                    // path segment does not change with the server's default locale.
                    IIntegrationServiceURI restUri =
                        integrationService.createInternalIdURI(uri.getProjectAreaHandle(), keydate.getItemType()
                            .getName().toLowerCase(Locale.ROOT), keydate.getId(), parameters);
                    Resource keydateResource = model.createResource(restUri.toString());
                    keydateResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#KeyDate"));
                    keydateResource.addProperty(
                        model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                        model.createResource(keyDateShapeUri));
                    // now add back pointer to the service provider for the resource type (so one could go back
                    // and query for the other properties which haven't been returned in this resource)
                    addServiceProvider(keydateResource, uri, oslcService);
                    // now add back pointer to the project area of this resource
                    addProjectAreaToResource(uri, keydateResource, processServerService);
                    // Title, date and description are each optional on a key date. The description
                    // is written only when it contains something besides whitespace.
                    if (keydate.getName() != null)
                    {
                        Property nameProp = model.createProperty("http://purl.org/dc/terms/", "title"); // title of the key date
                        keydateResource.addLiteral(nameProp, keydate.getName());
                    }
                    if (keydate.getStartDate() != null)
                    {
                        Property estDelDate = model.createProperty("http://purl.org/dc/terms/", "date"); // date of the key date
                        keydateResource
                            .addLiteral(estDelDate, RdfUtils.createXsdDateTimeLiteral(keydate.getStartDate()));
                    }
                    if (keydate.getDescription() != null && !keydate.getDescription().trim().isEmpty())
                    {
                        Property description = model.createProperty("http://purl.org/dc/terms/", "description");
                        keydateResource.addLiteral(description, keydate.getDescription());
                    }
                    Property keyDateProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate");
                    testplanResource.addProperty(keyDateProperty, keydateResource);
                }
            }
        }
        addIsLockedToResource(testPlan.isLocked(), uri, testplanResource);

        /**
         * Objective statuses of the test plan, grouped by their section.
         */
        if ((propertyQuery == null ||
            propertyQuery.isEmpty() ||
            propertyQuery.hasProperty("rqm_qm:objectiveStatusGroup")) &&
            (selectQuery == null ||
            selectQuery.isEmpty() ||
            selectQuery.hasProperty("rqm_qm:objectiveStatusGroup")))
        {

            List<IObjectiveStatus> objectives = testPlan.getObjectives();
            // A null or empty objective list adds nothing. The shape URIs and the test plan URI
            // are built only when at least one status exists.
            if (objectives != null && !objectives.isEmpty())
            {
                IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                    versionedTestPlan.getItemType(), versionedTestPlan.getItemId());
                // The objectiveStatus property is created lazily on the first status that passes
                // the archive and purge filter, and then reused for every group.
                Property p = null;
                String objectiveStatusShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatus");
                String objectiveShapeUri = createLocalResourceShapeUri(oslcService, uri, "Objective");
                String objectiveStatusGroupShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatusGroup");

                for (IObjectiveStatus objectiveStatus : objectives)
                {
                    IObjective objectiveCurrentState =
                        (IObjective) getSubItemFromRepository(objectiveStatus.getObjective());
                    // do not consider archived or purged objectives
                    if (objectiveCurrentState != null &&
                        !objectiveCurrentState.isArchived() &&
                        !objectiveCurrentState.isPurged())
                    {
                        
                        if (p == null)
                        {
                            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatus");
                        }
                        String group = objectiveStatus.getGroup();

                        // Each status URI is keyed by the state id of the objective it recorded,
                        // so each state gets a distinct resource.
                        String objectiveStatusUri =
                            createLocalResourceUri(uri, "ObjectiveStatus", new String[] { objectiveStatus
                                .getObjectiveStateId().getUuidValue() });
                        Resource objectiveStatusResource = model.createResource(objectiveStatusUri);
                        objectiveStatusResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#ObjectiveStatus"));
                        objectiveStatusResource.addProperty(
                            model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(objectiveStatusShapeUri));
                        // now add back pointer to the service provider for the resource type (so one could go back
                        // and query for the other properties which haven't been returned in this resource)
                        addServiceProvider(objectiveStatusResource, uri, oslcService);
                        // now add back pointer to the project area of this resource
                        addProjectAreaToResource(uri, objectiveStatusResource, processServerService);
                        objectiveStatusResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"),
                            objectiveStatus.getId());
                        objectiveStatusResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
                            objectiveStatus.getObjectiveStateId().getUuidValue());
                        objectiveStatusResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "subject"),
                            group);
                        objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "orderIndex"),
                            objectiveStatus.getGroupOrder());
                        objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualValue"),
                            objectiveStatus.getActualValue());
                        objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "state"),
                            objectiveStatus.getState());
                        if (objectiveStatus.getComment() != null && !objectiveStatus.getComment().isEmpty()) {
                            objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"),
                                    objectiveStatus.getComment().trim());
                        }
                        // This handle points at the exact objective state recorded on the status,
                        // not the current state that was checked above.
                        IObjectiveHandle objectiveHandle =
                            (IObjectiveHandle) IObjective.ITEM_TYPE.createItemHandle(objectiveStatus.getObjective()
                                .getItemId(), objectiveStatus.getObjectiveStateId());

                        IObjective objectiveState = null;
                        try
                        {
                            objectiveState =
                                (IObjective) itemService.fetchState(objectiveHandle, IRepositoryItemService.COMPLETE);
                        }
                        catch (ItemNotFoundException e)
                        {
                            if (objectiveHandle != null)
                            {
                                getLog().warn(
                                    Messages.getClientString("LifecycleManagerReferencedResourceDeleted",
                                        new Object[] { objectiveHandle.getItemType().getName(),
                                            objectiveHandle.getItemId().getUuidValue() }));
                            }

                        }
                        if (objectiveState != null)
                        {

                            String objectiveUri =
                                createLocalResourceUri(uri, "Objective", new String[] { objectiveState.getItemId()
                                    .getUuidValue() });
                            Resource objectiveResource = model.createResource(objectiveUri);
                            objectiveStatusResource.addProperty(
                                model.createProperty("http://galbenia.net/ns/qm/rqm#", "objective"), objectiveResource);
                            objectiveResource.addProperty(RDF.type,
                                model.createResource("http://galbenia.net/ns/qm/rqm#Objective"));
                            objectiveResource.addProperty(
                                model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                                model.createResource(objectiveShapeUri));
                            // now add back pointer to the service provider for the resource type (so one could go back
                            // and query for the other properties which haven't been returned in this resource)
                            addServiceProvider(objectiveResource, uri, oslcService);
                            // now add back pointer to the project area of this resource
                            addProjectAreaToResource(uri, objectiveResource, processServerService);
                            objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),
                                objectiveState.getId());
                            if (objectiveState.getName() != null && !objectiveState.getName().isEmpty())
                            {
                                objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                    objectiveState.getName());
                            }
                            if (objectiveState.getDescription() != null && !objectiveState.getDescription().isEmpty())
                            {
                                objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
                                    objectiveState.getDescription());
                            }
                            objectiveResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "operator"),
                                objectiveState.getOperator());
                            objectiveResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetValue"),
                                objectiveState.getTargetValue());
                            objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"),
                                RdfUtils.createXsdDateTimeLiteral(objectiveState.modified()));

                            IContributorHandle cid = objectiveState.getOriginator();
                            if (cid != null)
                            {
                                String contributorUri = contributorService.getURIForContributor(cid);
                                Resource contributorResource = model.createResource(contributorUri);
                                objectiveResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "creator"),
                                    contributorResource);
                            }
                            if (objectiveState.getEvaluatorId() != null && !objectiveState.getEvaluatorId().isEmpty())
                            {
                                objectiveResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "evaluator"),
                                    objectiveState.getEvaluatorId());
                            }
                        }

                        // The group resource URI comes from the plan URI plus the group id.
                        // Statuses with the same group therefore share one group resource, and the
                        // group's type, shape and title triples repeat.
                        Resource objectiveStatusGroupResource =
                            model.createResource(createLocalResourceUri(testplanUri, group, new String[0]));
                        objectiveStatusGroupResource.addProperty(RDF.type,
                            model.createResource("http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup"));
                        objectiveStatusGroupResource.addProperty(
                            model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                            model.createResource(objectiveStatusGroupShapeUri));
                        // now add back pointer to the service provider for the resource type (so one could go back
                        // and query for the other properties which haven't been returned in this resource)
                        addServiceProvider(objectiveStatusGroupResource, uri, oslcService);
                        // now add back pointer to the project area of this resource
                        addProjectAreaToResource(uri, objectiveStatusGroupResource, processServerService);

                        testplanResource.addProperty(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatusGroup"),
                            objectiveStatusGroupResource);
                        objectiveStatusGroupResource.addProperty(p, objectiveStatusResource);

                        // The three known group ids get a fixed English title and description. Any
                        // other group gets neither.
                        if (group.equals("com.ibm.rqm.process.web.qualityGoalSection")) {
							objectiveStatusGroupResource.addProperty(
									model.createProperty("http://purl.org/dc/terms/", "title"),
									"Quality Objectives");
							objectiveStatusGroupResource
									.addProperty(
											model.createProperty("http://purl.org/dc/terms/",
													"description"),
											"Defines the overall metrics for what constitutes a quality product.");
						} else if (group
								.equals("com.ibm.rqm.process.web.entryCriteria")) {
							objectiveStatusGroupResource.addProperty(model
									.createProperty("http://purl.org/dc/terms/", "title"),
									"Entry Criteria");
							objectiveStatusGroupResource
									.addProperty(
											model.createProperty("http://purl.org/dc/terms/",
													"description"),
											"Defines the prerequisite items that must be achieved before testing can begin.");
						} else if (group
								.equals("com.ibm.rqm.process.web.exitCriteria")) {
							objectiveStatusGroupResource.addProperty(model
									.createProperty("http://purl.org/dc/terms/", "title"),
									"Exit Criteria");
							objectiveStatusGroupResource
									.addProperty(
											model.createProperty("http://purl.org/dc/terms/",
													"description"),
											"Defines the conditions that need to be met before the testing can be concluded.");
						}
                    }
                }
            }
        }

        /**
         * Rich text sections of the test plan.
         */
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:richTextSection")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:richTextSection")))
        {

            List<ISection> sections = testPlan.getSections();
            // Sections whose rich text exceeds the allowed size are left out of the response.
            IOslcQmService oslcQmService = (IOslcQmService) getService(IOslcQmService.class);
            // A null or empty section list adds nothing. Sections with no content are skipped.
            if (sections != null && !sections.isEmpty())
            {
                IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                    versionedTestPlan.getItemType(), versionedTestPlan.getItemId());
                String richTextSectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
                for (ISection section : sections)
                {
                    if (section.getContent() == null)
                    {
                        continue;
                    }
                    // add conditions for the sections
                    String id = section.getId();
                    // The risk assessment section is never written as a rich text section, even
                    // when it has content.
                    if (id.equals("com.ibm.rqm.risk.editor.section.planAssessment"))
                    {
                        // The risk assessment section is not returned as a rich text section.
                        continue;
                    }
                    IContent rteContent = section.getContent();
                    // Content is read in full as a string before the size check, so oversized
                    // sections are still read even though they are then left out.
                    String rteContentAsString = makeContentReader().readAsString(rteContent);
                    if (!oslcQmService.isRTEWithinSizeLimit(rteContentAsString))
                    {
                        // Do not add this section in the response as this exceeds the allowed limit.
                        continue;
                    }
                    // The section URI is the plan URI plus the section id, so each section id
                    // appears at most once per plan.
                    String sectionUri = createLocalResourceUri(testplanUri, id, new String[0]);
                    Resource sectionResource = model.createResource(sectionUri);
                    sectionResource.addProperty(RDF.type,
                        model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
                    sectionResource.addProperty(
                        model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                        model.createResource(richTextSectionShapeUri));
                    // now add back pointer to the service provider for the resource type (so one could go back
                    // and query for the other properties which haven't been returned in this resource)
                    addServiceProvider(sectionResource, uri, oslcService);
                    // now add back pointer to the project area of this resource
                    addProjectAreaToResource(uri, sectionResource, processServerService);

                    sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), id);
                    sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"),
                        rteContentAsString);
                    testplanResource.addProperty(
                        model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"),
                        sectionResource);

                    // Known built-in section ids get fixed English titles and descriptions. Any
                    // other section uses its own name and description, and only when they are set.
                    if (id.equals("com.ibm.rqm.planning.editor.section.planBusinessObjectives"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Business Objectives");
                        sectionResource.addLiteral(
                            model.createProperty("http://purl.org/dc/terms/", "description"),
                            "Define the overall business goals and strategy for your test phase(s).");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestObjectives"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Objectives");
                        sectionResource
                            .addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
                                "Define the overall execution goals and strategy for your test phase(s).");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestEquipment"))
                    {
                        sectionResource
                                .addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                        "Instruments and Test Equipment");
                        sectionResource
                                .addLiteral(
                                        model.createProperty("http://purl.org/dc/terms/", "description"),
                                        "Specifies the instruments and test equipment which will be used " +
                         		" to execute this test plan. This section should also include the calibration policy and traceability" +
                         		" for those instruments and test equipment, such as how, when, and how often the calibration is being done, " +
                         		"and who is doing it. This section can also discuss what is the confidence level for each instrument and test equipment.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planSamplingStrategy"))
                    {
                        sectionResource
                                .addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                        "Sampling Strategy");
                        sectionResource
                                .addLiteral(
                                        model.createProperty("http://purl.org/dc/terms/", "description"),
                                        "Specifies what is the sampling strategy to be used for the end-of-line testing" +
                         		" of the system.  This section should define the size of the sample; and what method is being used; such as" +
                         		" simple random sampling or systematic sampling.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestEnvDetails"))
                    {
                        sectionResource
                                .addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                                        "Software Test Environment Details");
                        sectionResource
                                .addLiteral(
                                        model.createProperty("http://purl.org/dc/terms/", "description"),
                                        "Use this section to document details of the Software Test Environment beyond what is documented" +
                         		" in the Test Environment section of the test plan. Additional documentation should include any additional materials required" +
                         		" for the test; any security; licensing or proprietary rights issues associated with the test environment. This section should" +
                         		" also document the installation plan for the test environment as well as the orientation plan to describe an training or orientation" +
                         		" needed prior to testing.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestBed"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Bed");
                        sectionResource
                                .addLiteral(
                        model.createProperty("http://purl.org/dc/terms/", "description"),
                        "Specifies the steps required to prepare the test bed to execute this test plan. This can include the way the " +
                         		"target hardware should be configured; and how to connect the test tools to the target environment. This section should also explain" +
                         		" differences between the test bed and the actual system if any; and the risks mitigations to ensure proper verification of the software capabilities.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestCondition"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Conditions");
                        sectionResource
                                .addLiteral(
                        model.createProperty("http://purl.org/dc/terms/", "description"),
                        "Specifies the test conditions to be applied; such as the temperature, pressure, humidity, acceleration," +
                         		" vibration, acoustic noise, shock, acidic atmosphere, icing; solar radiation and so forth.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestData"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Data");
                        sectionResource
                                .addLiteral(
                        model.createProperty("http://purl.org/dc/terms/", "description"),
                        "Specifies the data sets to be used to execute this test plan. This section should explain how to build" +
                         		" the data sets or where they are stored, and if any transformation needs to occur to be able to use those. Also, this section should" +
                         		" say whether or not it is needed to create a copy of the data set; because running the test would modify it.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestIdentification"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Identification");
                        sectionResource
                                .addLiteral(
                        model.createProperty("http://purl.org/dc/terms/", "description"),
                        "Use this section to document the following test details:  the levels of testing to be performed," +
                         		" the classes of testing to be performed, general test conditions and any data recording, reduction and analysis procedures which will be used." +
                         		" This section should also document the project unique identifier for this test.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestScope"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Plan Scope");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"),
                            "Use the full-text editor to provide the full identification of the software and system" +
                         		" to which this test plan applies." +
                         		" The Test Plan Scope should also include an overview of the purpose of the software and systems associated with this test plan" +
                         		" and describe any security or privacy implications associated with their use.");
                    }
                    else if (id.equals("com.ibm.rqm.planning.editor.section.planTestStrategy"))
                    {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
                            "Test Strategy");
                        sectionResource
                                .addLiteral(
                        model.createProperty("http://purl.org/dc/terms/", "description"),
                        "Specifies what is covered by this test plan in terms of" +
                         		" the test levels, such as unit testing, integration testing or system testing, and the quality characteristics," +
                         		" such as functionality, reliability, usability, the parts or components of the system under test, and the test design techniques," +
                         		" such as black_box or white-box testing, or state transition testing.");
                    }
                    else
                    {
                        // Want to write out a title for the dynamic sections
                        String name = section.getName();
                        if (StringUtils.isSet(name))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), name);
                        }
                        // Want to write out a description for the dynamic sections
                        String description = section.getDescription();
                        if (StringUtils.isSet(description))
                        {
                            sectionResource.addLiteral(
                                model.createProperty("http://purl.org/dc/terms/", "description"), description);
                        }
                    }
                }
            }
        }

        /**
         * User assigned iteration of the test plan
         */

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("process:iteration")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("process:iteration")))
        {
            IIterationHandle iterationHandle = testPlan.getIteration();
            if (iterationHandle != null)
            {
                String iterationPUrl = processServerService.getFixedResourceURLForProcessItemHandle(iterationHandle);
                Resource iterationResource = model.createResource(iterationPUrl);
                testplanResource.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"), iterationResource);
            }
        }

        /**
         * Platform coverage.
         */
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:platformCoverage")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:platformCoverage"))) {
            
            List<ICatalogType> catalogEntries = testPlan.getCatalogTypeEntries();
            // The coverage name and the local URI index "1" are fixed, so at most one platform
            // coverage resource is written per plan.
            if (!catalogEntries.isEmpty())
            {
                PlatformCoverage coverage = new PlatformCoverage();
                coverage.setName("Platform Coverage 1");
                for (ICatalogType ct: catalogEntries) {
                    IItemHandle whitchItemHandle = ct.getWhitchItem();
                    // Catalog entries are used only when their item handle exists in the
                    // repository and the catalog service returns info for it.
                    if (whitchItemHandle != null && itemService.itemExists(whitchItemHandle)) {
                        // make sure we have a valid catalog type
                        ICatalogUpdateService.WhitchInfo whitchInfo = catalogUpdateService.getWhitchInfo((IWhitchItemHandle)whitchItemHandle);
                        if (whitchInfo != null) {
                            // add the values to the coverage object under the configured attribute, or create a 'customType' coverage information
                            IOslcConstants.CoverageAttribute coverageAttribute = getCoverageAttributeByWhitchInfo(whitchInfo);
                            // A known coverage attribute gets the list of value names, and only
                            // when that list is not empty. An unknown attribute stores each value
                            // as a custom type under the catalog type's name.
                            if (coverageAttribute != null) {
                                List<IItemHandle> termIds = ct.getValues();
                                List<ICatalogTypeLookupService.NameValuePair> values = catalogTypeLookupService.getTypeValues(termIds);
                                List<String> valueNames = new ArrayList<String>(values.size());
                                for (ICatalogTypeLookupService.NameValuePair pair : values) {
                                    valueNames.add(pair.getName());
                                }
                                if (!valueNames.isEmpty()) {
                                    setPlatformCoverageAttributeValue(coverage, coverageAttribute, valueNames);
                                }
                            } else {
                                List<IItemHandle> termIds = ct.getValues();
                                List<ICatalogTypeLookupService.NameValuePair> values = catalogTypeLookupService.getTypeValues(termIds);
                                for (ICatalogTypeLookupService.NameValuePair value : values) {
                                    coverage.putCustomType(whitchInfo.name, value.getName());
                                }
                            }
                        }
                    }
                }
                
                // The coverage is written only when it reports itself valid. Entries that were all
                // skipped leave it unwritten.
                if (coverage.isValidCoverage())
                {
                    String coverageUri = createLocalResourceUri(uri, "PlatformCoverage", new String[] { "1" });
                    // now add the coverage to the response
                    addCoverageToResource(testplanResource, uri, coverageUri, coverage, processServerService, oslcService);
                }
            }
        }
        addHasPriorityProperty(testPlan.getPriority(), testplanResource, uri, integrationService,
            artifactPriorityConfigService, processServerService);
        addProjectAreaToResource(uri, testplanResource, processServerService);
        // The component is added only when PLE was enabled at the time this method started.
        if (isFgcEnabled)
        {
            addComponentToResource(uri, testplanResource, testPlan);
        }
        addRiskToResource(versionedTestPlan, uri, testplanResource, itemService, oslcService, processServerService);
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:snapshot"))
            && (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:snapshot")))
        {
            // Snapshots are queried for this plan in its project area, leaving out archived ones.
            // They are attached against the plan's reportable URL.
            ParamsGetSnapshots snapshotParams = new ParamsGetSnapshots();
            snapshotParams.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            snapshotParams.includeArchived = false;
            snapshotParams.uuid = testPlan.getItemId().getUuidValue();
            SnapshotInfo[] snapshotList = testPlanService.getSnapshots(snapshotParams);
            addSnapshotToResource(testplanResource, uri, createReportableResourceUrl(uri, testPlan.getId()),
                snapshotList, oslcService, processServerService);
        }
        // Test phases are looked up and added every time, with no check against the property or
        // select lists.
        ITestPhaseHandle[] testPhases =
            tphaseService.findAllTestPhaseHandlesByPlan(uri.getProjectAreaHandle(), false, versionedTestPlan);
        addTestScheduleToResource(testPhases, uri, testplanResource, integrationService, contributorService,
            itemService, processServerService, oslcService);
        
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:containsTestSuite")) &&
            (selectQuery  == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:containsTestSuite"))) {
            List<IOslcServiceUri> testSuiteList = queryPlanTestSuites(versionedTestPlan, oslcService, uri);
            if (testSuiteList.size() > 0) {
                for (IOslcServiceUri suiteUri: testSuiteList ) {
                    Resource containsTestSuite = model.createResource(suiteUri.toString());
                    Property containsTestSuiteProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
                    testplanResource.addProperty(containsTestSuiteProperty, containsTestSuite);
                }
            }
        }
        
        addAttachmentToResource(testPlan.getAttachments(), uri, testplanResource, integrationService, itemService);
        addTemplateToResource(testPlan.getTemplate(), uri, testplanResource, integrationService, itemService);
        
        // A state id is resolved only when the uri has none. This call changes the caller's uri
        // object.
        if (uri.getStateId() == null) {
            uri.setStateId(CommonUtils.resolveStateId(versionedTestPlan, itemService));
        }
        
        // Access control and project access context are added last, after the state id has been
        // resolved.
        addAccessControl(testplanResource, uri, oslcService);
        addProjectAccessContextToResource(uri, testplanResource, processServerService);
        
        // performance logging
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getConceptResource", System
                .currentTimeMillis() - start);
        }

        return testplanResource;
    }

}
