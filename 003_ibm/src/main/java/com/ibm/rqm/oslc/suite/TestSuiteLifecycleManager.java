/*
 * Converts test suites between repository items and OSLC RDF resources built with Jena, and drives
 * create, update, archive and lookup for them. getConceptResource renders one suite into a model,
 * filtered by the request's property list and select, and getResourceShape describes the
 * properties clients may read or send. create and update turn the request model's statements into
 * one ParamsPostTestSuite and post it through the test-suite REST service. update first reads the
 * current rendering and works only on the statements that differ from it. getVersionedTestSuite
 * and getTestSuite resolve a URI that names either a suite or a versioned suite, and
 * createTestSuiteStepsJSON turns request elements into ordered step commands measured against the
 * existing steps.
 */
package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.ITestSuiteHandle;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestSuiteQueryModel;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.string.StringUtils;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle manager for the TestSuite resource.
 * 
 */
public class TestSuiteLifecycleManager extends AbstractProcessEnabledLifecycleManager
{

    /**
     * Builds the RDF description of one test suite in the given model and returns its subject
     * resource. Most property blocks share one test: a block runs only when the property list and
     * the select are each null, empty, or name that property. With select naming just
     * dcterms:title, the title block runs but the shortId block does not. The helper calls for
     * workflow state, team area, review, copy links, custom attributes, signatures, lock,
     * priority, project area, risk, variables, attachments, template and access context are not
     * gated here. Failed lookups throw out of the method.
     */
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException
    {
        // Each service is looked up once per read and handed to the helpers below, so the helpers
        // do not resolve services themselves.
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IContributorService contributorService = getService(IContributorService.class);
        IOslcService oslcService = getService(IOslcQmService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        ITestPlanService testplanService = getService(ITestPlanService.class);
        IProcessServerService processService = getService(IProcessServerService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IApprovalService approvalService = getService(IApprovalService.class);
        IArtifactPriorityConfigRestService priorityConfigService = getService(IArtifactPriorityConfigRestService.class);
        ITestSuiteQueryService testsuiteQueryService = getService(ITestSuiteQueryService.class);
        final ITestSuiteRestService suiteRestSvc = getService(ITestSuiteRestService.class);
        // Computed once at the start; it decides near the end whether the component link is added.
        final boolean isFgcEnabled = isFgcEnabled(uri);
        // Start time for the optional OSLC performance log entry written just before returning.
        long start = System.currentTimeMillis();
        // Both helpers accept a URI naming either the suite or a versioned suite, and throw
        // ItemNotFoundException for a missing or archived suite. The suite supplies names, people,
        // flags and the numeric id. The versioned suite supplies the modified time, links, plans,
        // scripts, snapshots and steps.
        ITestSuite ts = getTestSuite(uri);
        IVersionedTestSuite vts = getVersionedTestSuite(uri);
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();

        // The concept resource URI is the subject of every statement added below and is reused as
        // the dcterms:identifier literal.
        Resource testsuite = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType());
        testsuite.addProperty(RDF.type, root);

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:title")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            testsuite.addLiteral(property, ts.getName());
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:description")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");
            // A missing description still yields the property, as an empty literal, so a reader
            // that asks for it finds exactly one value.
            if (ts.getDescription() != null)
            {
                testsuite.addLiteral(property, ts.getDescription());
            } else
            {
                testsuite.addLiteral(property, "");
            }
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            testsuite.addLiteral(property, uri.getConceptResourceURI());
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
        {
            // Categories come from the suite's collections and are resolved through the item and
            // integration services.
            addCategoriesToResource(ts.getCollections(), testsuite, itemService, integrationService);
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:creator")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
            // The originator becomes dcterms:creator and, below, the owner becomes
            // dcterms:contributor, both through the same contributor helper.
            addContributorToResource(testsuite, model, property, ts.getOriginator());
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
            addContributorToResource(testsuite, model, property, ts.getOwner());
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:created"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:created")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "created");
            // TimeUtils.resolveCalendar turns the stored creation time into a Calendar, so Jena
            // writes the literal as a typed date-time.
            Calendar calendar = TimeUtils.resolveCalendar(ts.getCreationDate());
            testsuite.addLiteral(property, calendar);
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:modified")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
            // The modified time comes from the versioned suite rather than the suite, so each
            // version state reports its own change time.
            Calendar calendar = TimeUtils.resolveCalendar(vts.modified());
            testsuite.addLiteral(property, calendar);
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
        {
            addServiceProvider(testsuite, uri, oslcService);
        }

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape")))
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            // The OSLC service derives the shape URI from this resource's URI, so the shape
            // belongs to the same project area.
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            testsuite.addProperty(property, instanceShapeResource);
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation"))
                && (select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
        {
            // The reportable URL is built from the numeric suite id and linked through
            // dcterms:relation. The snapshot block builds the same URL again for its helper.
            URI targetUri = createReportableResourceUrl(uri, ts.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement linkStatement = model.createStatement(testsuite, property, reportableResource);
            model.add(linkStatement);
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc:shortId")))
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // The numeric id appears twice: here as an integer literal, and under
            // rqm_qm:shortIdentifier as its decimal string. Id 42 therefore yields 42 and "42".
            testsuite.addLiteral(property, new Integer(ts.getId()));
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
        {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            testsuite.addLiteral(property, Integer.toString(ts.getId()));
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc_qm:relatedChangeRequest")))
        {
            // When PLE is off in the project area, the related change requests are links of the
            // related-suite link type whose target end is this suite. Each link's source reference
            // URI becomes an object of oslc_qm:relatedChangeRequest.
            if (!isPLEEnabledInProjectArea(uri))
            {
                // Get the related change request from manual link
                Collection<ILink> links = testsuiteQueryService.findLinks(vts, LinkEndpoints.RELATED_SUITE.getLinkType(),
                        ITestArtifactCommon.EndpointType.TARGET);
                for (ILink link : links)
                {
                    IReference ref = link.getSourceRef();
                    String linkUri = ref.createURI().toString();
                    Resource changeRequestResource = model.createResource(linkUri);
                    Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");

                    Statement linkStatement = model.createStatement(testsuite, property, changeRequestResource);
                    model.add(linkStatement);
                    // The link comment is attached as a reified label only when the caller asked
                    // for reifications, so the plain statement is always present.
                    if (includeReifications)
                    {
                        addLinkLabel(linkStatement, ref.getComment(), model);
                    }
                }
            }
            else
            {
                // When PLE is on, nothing is emitted. The unsupported-property message is logged
                // only when the client named the property explicitly, so a plain full read writes
                // no log entry.
                if ((propertyList != null && propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
                        || (select != null && select.hasProperty("oslc_qm:relatedChangeRequest")))
                {
                    getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] { "http://open-services.net/ns/qm#relatedChangeRequest" }));
                }
            }
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan"))
                && (select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestPlan")))
        {

            // Plans are found through the versioned suite, and the suite's own snapshot flag is
            // passed as the last argument.
            IVersionedTestPlan[] vPlans = testplanService.findAllTestPlansByTestSuite(vts, false, true, vts.isSnapshot());
            List<IVersionedTestPlanHandle> planHandles = new ArrayList<IVersionedTestPlanHandle>();
            for (IVersionedTestPlan plan : vPlans)
            {
                planHandles.add((IVersionedTestPlanHandle) plan.getItemHandle());
            }

            // Nested property lists under oslc_qm:reportsOnTestPlan say which plan properties to
            // inline. A null outer list or select leaves the matching nested list null.
            IOslcProperty testplanProperty = (propertyList == null) ? null : propertyList.getProperty("oslc_qm:reportsOnTestPlan");
            IOslcPropertyList nestedProperties = (testplanProperty == null) ? null : testplanProperty.getNestedProperties();
            IOslcPropertyList nestedSelects = null;
            IOslcProperty testplanSelect = (select == null) ? null : select.getProperty("oslc_qm:reportsOnTestPlan");
            if (testplanSelect != null)
            {
                nestedSelects = testplanSelect.getNestedProperties();
            }

            Property reportsOnTestPlanProperty = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");

            // The plan lifecycle manager is fetched once and reused for every plan that has to be
            // inlined.
            IOslcLifecycleManager<?> testPlanLifecycleManager = oslcService.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
            Resource testPlanResource;
            for (IVersionedTestPlanHandle planHandle : planHandles)
            {
                IOslcServiceUri planUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, planHandle.getItemId());
                // With no nested request, each plan is a bare URI reference. Otherwise the plan
                // lifecycle manager reads the plan with the nested lists set on that plan's own
                // URI. The plan's whole model is then merged into this one, so the inlined plan
                // statements travel with the suite.
                if (nestedProperties == null && nestedSelects == null)
                {
                    testPlanResource = model.createResource(planUri.toString());
                }
                else
                {
                    planUri.setPropertyList(nestedProperties);
                    planUri.setSelect(nestedSelects);
                    testPlanResource = ((Resource) testPlanLifecycleManager.read(planUri, includeReifications));
                    model.add(testPlanResource.getModel());
                }
                testsuite.addProperty(reportsOnTestPlanProperty, testPlanResource);
            }
        }

        // These helpers run on every read; any filtering by property list happens inside them, not
        // here.
        addHasWorkflowStateProperty(ts, testsuite, uri, IWorkflowService.WorkflowType.TESTSUITE, integrationService, workflowService, processService);
        addTeamAreaToResource(uri, ts.getProcessArea(), testsuite, processService);
        addFormalReviewToResource(vts, uri, testsuite, approvalService, oslcService, processService);
        addCopiedFromAndCopiedRootProperties(vts, testsuite, uri, includeReifications, IVersionedTestSuite.ITEM_TYPE, itemService, oslcService);
        addCustomAttributeToResource(ts, uri, testsuite, itemService);
        addESignatureToResource(ts.getESignatureRecords(), uri, testsuite, oslcService, processService);
        addIsLockedToResource(ts.isLocked(), uri, testsuite);

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isHaltOnFailure"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isHaltOnFailure")))
        {
            boolean haltOnFailure = ts.isHaltOnFailure();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isHaltOnFailure");
            testsuite.addLiteral(property, haltOnFailure);
        }

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasPassedVariable"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:hasPassedVariable")))
        {
            boolean hasPassedVariable = ts.isPassVariables();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasPassedVariable");
            testsuite.addLiteral(property, hasPassedVariable);
        }

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isSequentialExecution"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isSequentialExecution")))
        {
            boolean isSequentialExecution = ts.isSequentialExecution();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isSequentialExecution");
            testsuite.addLiteral(property, isSequentialExecution);
        }

        // Script execution is reported only when the project option for scripts in suites is on. A
        // failure fetching that option propagates as TeamRepositoryException here, whereas
        // getResourceShape catches the same failure and only logs it.
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isScriptExecution"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isScriptExecution"))
                && PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService)getService(IOptionRestService.class), uri.getProjectAreaHandle().getItemId()))
        {
            boolean isScriptExecution = ts.isScriptExecution();
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isScriptExecution");
            testsuite.addLiteral(property, isScriptExecution);
            List<IVersionedExecutionScriptHandle> vScriptHList = vts.getTestScripts();
            if (vScriptHList != null && !vScriptHList.isEmpty())
            {
                // Only the first script handle of the versioned suite is considered, and it is
                // linked only when that script is not archived.
                IVersionedExecutionScriptHandle vScriptH = vScriptHList.get(0);
                IVersionedExecutionScript vExecutionScript = (IVersionedExecutionScript) itemService.fetchItem(vScriptH, null);
                if (!vExecutionScript.isArchived())
                {
                    Resource vExectionScriptResource = model.createResource(oslcService.createResourceUri(uri.getProjectAreaHandle(), vScriptH.getItemType(), vScriptH.getItemId())
                            .toString());
                    testsuite.addProperty(model.createProperty("http://open-services.net/ns/qm#", "usesTestScript"), vExectionScriptResource);
                }
            }
        }

        // Priority and project area are added on every read; the component link additionally needs
        // isFgcEnabled, and risk follows unconditionally.
        addHasPriorityProperty(ts.getPriority(), testsuite, uri, integrationService, priorityConfigService, processService);
        addProjectAreaToResource(uri, testsuite, processService);
        if (isFgcEnabled)
        {
            addComponentToResource(uri, testsuite, ts);
        }
        addRiskToResource(vts, uri, testsuite, itemService, oslcService, processService);

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:snapshot"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:snapshot")))
        {

            // Get snapshots
            ParamsGetSnapshots params = new ParamsGetSnapshots();
            // Archived snapshots are excluded. The project area and the versioned suite are
            // identified by their UUID strings.
            params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            params.includeArchived = false;
            params.uuid = vts.getItemId().getUuidValue();
            SnapshotInfo[] infos = suiteRestSvc.getSnapshots(params);
            addSnapshotToResource(testsuite, uri, createReportableResourceUrl(uri, ts.getId()), infos, oslcService, processService);
        }

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:estimate"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:estimate")))
        {
            long estimate = ts.getEstimate();
            // A negative estimate means no estimate and drops the property. An estimate of -1 is
            // omitted, while 0 is written as a zero literal.
            if (estimate > -1)
            {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "estimate");
                testsuite.addLiteral(property, estimate);
            }
        }
        addVariableToResource(ts, uri, testsuite, integrationService, itemService, oslcService, processService);
        // Weight follows the same rule as estimate, folded into the condition: a weight of -1 or
        // lower leaves the property out.
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight")) && ts.getWeight() > -1)
        {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
            testsuite.addLiteral(property, Integer.valueOf(ts.getWeight()));
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:richTextSection"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:richTextSection")))
        {
            List<ISection> sections = ts.getSections();
            if (sections != null && !sections.isEmpty())
            {
                // The section shape URI is computed once and shared by every section resource of
                // this suite.
                String richTextSectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
                for (ISection section : sections)
                {
                    // Sections with null content are skipped entirely, so they get neither a
                    // resource nor a richTextSection link.
                    if (section.getContent() != null)
                    {
                        String sectionId = section.getId();
                        // Each section is an inline resource whose URI is the versioned suite's
                        // resource URI followed by "#" and the section id, so section id x under
                        // suite URI u becomes u#x. The same id is also written as its
                        // dcterms:identifier.
                        String sectionUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vts.getItemType(), vts.getItemId()).toString().concat("#").concat(sectionId);
                        Resource sectionResource = model.createResource(sectionUri);
                        sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
                        sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(richTextSectionShapeUri));
                        addServiceProvider(sectionResource, uri, oslcService);
                        addProjectAreaToResource(uri, sectionResource, processService);
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);
                        IContent content = section.getContent();
                        // The content is read into a string through a fresh content reader for
                        // each section.
                        String stringContent = this.makeContentReader().readAsString(content);
                        sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent);
                        testsuite.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);
                        // Four built-in section ids get fixed English titles and descriptions. Any
                        // other section uses its own name and description, each only when
                        // StringUtils.isSet accepts it.
                        if (sectionId.equals("com.ibm.rqm.execution.editor.section.design"))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Suite Design"); //$NON-NLS-1$
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines the test suite design."); //$NON-NLS-1$
                        } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.testSuitePreCondition"))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Pre-Condition"); //$NON-NLS-1$
                            sectionResource
                                    .addLiteral(
                                            model.createProperty("http://purl.org/dc/terms/", "description"),
                                            "Defines the items that must occur before you can begin executing this test suite. For example, another test suite might have to complete before you can begin this particular test suite."); //$NON-NLS-1$
                        } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.testSuitePostCondition"))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Post-Condition"); //$NON-NLS-1$
                            sectionResource
                                    .addLiteral(
                                            model.createProperty("http://purl.org/dc/terms/", "description"),
                                            "Defines what needs to occur after the test suite has been completed. You can highlight any cleanup items here or uninstall instructions."); //$NON-NLS-1$
                        } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.testSuiteExpectedResults"))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Expected Results"); //$NON-NLS-1$
                            sectionResource
                                    .addLiteral(
                                            model.createProperty("http://purl.org/dc/terms/", "description"),
                                            "Document what results must be achieved before you can consider the test suite successful. You can attach a file or image that shows the state of the user interface or the resulting code."); //$NON-NLS-1$
                        } else {

                            String sectionName = section.getName();
                            if (StringUtils.isSet(sectionName))
                            {
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName); //$NON-NLS-1$
                            }
                            String sectionDescription = section.getDescription();
                            if (StringUtils.isSet(sectionDescription))
                            {
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }

        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSuiteElement"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:testSuiteElement")))
        {
            // Elements are the versioned suite's steps in stored order. The counter starts at 1,
            // so the third step gets the title TestSuiteElement_3 and orderIndex 3.
            List<ITestSuiteStep> elements = vts.getSteps();
            if (elements != null && elements.size() > 0)
            {
                int index = 1;
                String elementShapeUri = createLocalResourceShapeUri(oslcService, uri, "TestSuiteElement");
                for (ITestSuiteStep element : elements)
                {

                    // Element URIs are local to the suite and keyed by the step's internal id.
                    // createTestSuiteStepsJSON copies that same internal id into the updateStep
                    // command of a matched step.
                    String elementUri = createLocalResourceUri(uri, "TestSuiteElement", element.getInternalId().getUuidValue());
                    Resource elementResource = model.createResource(elementUri);
                    elementResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestSuiteElement"));
                    elementResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(elementShapeUri));
                    addServiceProvider(elementResource, uri, oslcService);
                    addProjectAreaToResource(uri, elementResource, processService);
                    elementResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "TestSuiteElement_" + index);
                    // The post-increment writes the current index and then advances it for the
                    // next element.
                    elementResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "orderIndex"), index++);
                    IVersionedTestCaseHandle vtcH = element.getVTestCase();
                    Resource tcResource;
                    if (vtcH != null)
                    {
                        // The test case is written as a plain reference built from its item type
                        // and id; it is not fetched here.
                        tcResource = model.createResource(oslcService.createResourceUri(uri.getProjectAreaHandle(), vtcH.getItemType(), vtcH.getItemId()).toString());
                        elementResource.addProperty(model.createProperty("http://open-services.net/ns/qm#", "runsTestCase"), tcResource);
                    }

                    // A step's script is linked only when it is still among the scripts of the
                    // step's test case and is not archived. A script that has been detached from
                    // the test case is therefore left out of the output.
                    IVersionedExecutionScriptHandle vScriptH = element.getVScript();
                    if (vScriptH != null)
                    {
                        IVersionedTestCase vtc = (IVersionedTestCase) itemService.fetchItem(vtcH, null);
                        List<IVersionedExecutionScriptHandle> scriptList = vtc.getVScripts();
                        boolean scriptFound = false;
                        for (IVersionedExecutionScriptHandle vsh : scriptList)
                        {
                            if (vsh.sameItemId(vScriptH))
                            {
                                scriptFound = true;
                                break;
                            }
                        }
                        if (scriptFound)
                        {
                            IVersionedExecutionScript vExecutionScript = (IVersionedExecutionScript) itemService.fetchItem(vScriptH, null);
                            if (!vExecutionScript.isArchived())
                            {
                                Resource vExectionScriptResource = model.createResource(oslcService.createResourceUri(uri.getProjectAreaHandle(), vScriptH.getItemType(),
                                        vScriptH.getItemId()).toString());
                                elementResource.addProperty(model.createProperty("http://open-services.net/ns/qm#", "usesTestScript"), vExectionScriptResource);
                            }
                        }
                    }
                    // A configuration that has been deleted or purged is left out; a live one
                    // becomes the oslc_qm:runsOnTestEnvironment object.
                    IItemHandle configH = element.getConfiguration();
                    if (configH != null)
                    {
                        AssetConfiguration config = (AssetConfiguration) itemService.fetchItem(configH, null);
                        if (!config.isDeleted() && !config.isPurged())
                        {
                            Resource configResource = model.createResource(oslcService.createResourceUri(uri.getProjectAreaHandle(), configH.getItemType(), configH.getItemId())
                                    .toString());
                            elementResource.addProperty(model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment"), configResource);
                        }
                    }

                    IContributorHandle contriH = element.getOwner();
                    if (contriH != null)
                    {
                        // The step owner becomes a reference to the contributor URI supplied by
                        // the contributor service.
                        Resource ownerResource = model.createResource(contributorService.getURIForContributor(contriH));
                        elementResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "contributor"), ownerResource);
                    }
                    testsuite.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSuiteElement"), elementResource);
                }
            }
        }
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCell"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:testCell")))
        {
            ResourceCollectionHandle testCellH = ts.getTestCell();
            if (testCellH != null)
            {
                // The test cell is referenced by an integration URI built from its external id
                // with no query parameters, not by its item id.
                ResourceCollection testCell = (ResourceCollection) RepositoryUtils.fetchItem(itemService, testCellH);
                Map<String, String[]> empty = Collections.emptyMap();
                IIntegrationServiceURI testcellUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(), "testcell", testCell.getExternalId(),
                        empty);
                Resource testcellResource = model.createResource(testcellUri.toString());
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
                testsuite.addProperty(property, testcellResource);
            }
        }
        // Attachments, template and access context are added on every read; any filtering happens
        // inside the helpers.
        addAttachmentToResource(ts.getAttachments(), uri, testsuite, integrationService, itemService);
        addTemplateToResource(ts.getTemplate(), uri, testsuite, integrationService, itemService);
        addProjectAccessContextToResource(uri, testsuite, processService);
        // When the request URI carried no state id, the versioned suite's current state id is
        // written back onto it, so the caller can see which state was rendered.
        if (uri.getStateId() == null)
        {
            uri.setStateId(CommonUtils.resolveStateId(vts, itemService));
        }
        addAccessControl(testsuite, uri, oslcService);

        // The elapsed milliseconds since entry are logged only when OSLC performance logging is
        // enabled.
        if (PerfLog.isOslcEnabled())
            PerfLog.log_oslc(getResourceType(), "TestSuiteLifecycleManager.getConceptResource", System.currentTimeMillis() - start);
        return testsuite;
    }

    /**
     * Returns the RDF type URI of the test suite resource. getConceptResource uses it for
     * rdf:type, and it also keys the performance log entries and names the resource in the
     * workflow error message.
     */
    public String getResourceType()
    {
        return "http://galbenia.net/ns/qm/rqm#TestSuite";
    }

    /**
     * Builds the resource shape model that lists the suite properties with their cardinalities,
     * value types and, for workflow state and priority, their allowed and default values. The
     * first block is added only when includeReadOnlyProperties is true; everything after it is
     * always added. Conditional entries mirror getConceptResource: the component needs
     * isFgcEnabled, script execution needs the project option, and related change requests need
     * PLE to be off. The element shape is built last, in the same model.
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties)
    {
        long start = System.currentTimeMillis();

        // The shape resource comes with its own model; every later property and the element shape
        // are added to that model.
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = getService(IArtifactPriorityConfigRestService.class);
        ICategoryTypeRestService categoryTypeRestService = getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = getService(ICategoryRestService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IOslcService oslcService = getService(IOslcQmService.class);
        IProcessServerService processService = getService(IProcessServerService.class);
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);
        // Starts false, so an option that cannot be read hides the script properties; the catch
        // below only logs.
        boolean isScriptExecution = false;
        try
        {
           if(PlanningRestUtil.isScriptInSuiteEnabled((IOptionRestService)getService(IOptionRestService.class), resourceShapeUri.getProjectAreaHandle().getItemId()))
           {
               isScriptExecution = true;
           }
        }
        catch(TeamRepositoryException e)
        {
            // Unable to retrieve the option, do not add the rqm_qm:isScriptExecution and oslc_qm:usesTestScript properties.
            getLog().info(Messages.getClientString("ErrorRetrievingProjectPropertyForSingleScriptExecution"));
        }

        // add read-only properties
        if (includeReadOnlyProperties)
        {
            // Every call in this block passes true as its fourth argument, while the writable
            // properties after the block pass false.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string",
                    null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person",
                    false, "http://xmlns.com/foaf/0.1/Person");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestSuite", true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                    "http://open-services.net/ns/core#ResourceShape");
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
                    "http://open-services.net/ns/core#ServiceProvider");
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer",
                    null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#string", null, null, true);
            // copiedFrom and copiedRoot point at other test suites, so their range shape is the
            // versioned suite shape of the same project area.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestSuite",
                            false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestSuite",
                            false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked", "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#boolean");
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#E-Signature",
                    false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature"));
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false,
                    "http://galbenia.net/ns/process/shapes/ProjectArea");

            // The component property is declared only when isFgcEnabled, matching the read path,
            // which adds the component under the same condition.
            if (isFgcEnabled)
            {
                createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", "http://open-services.net/ns/core#Exactly-one", true,
                        "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false,
                        createComponentResourceShapeUri());
            }
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Snapshot", false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot"));
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:reportsOnTestPlan", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestPlan", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RichTextSection", false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"));

            // The rich text section shape is emitted only together with the read-only block, which
            // is also the only place rqm_qm:richTextSection itself is declared.
            createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);

        }

        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // The allowed category values are computed from the project's category types and
        // categories for the suite item type, and are written into the same shape model.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:category", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Category", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category"), null,
                getCategoryAllowedValues(resourceShapeResource.getModel(), resourceShapeUri, ITestSuite.ITEM_TYPE, categoryTypeRestService, categoryRestService, integrationService,
                        itemService, oslcService, processService));
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person",
                false, "http://xmlns.com/foaf/0.1/Person");
        createResourceShapeProperty(true, resourceShapeResource, "process:teamArea", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#TeamArea", false,
                "http://galbenia.net/ns/process/shapes/TeamArea");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:formalReview", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#QualityApproval", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "QualityApproval"));
        // Custom attribute properties come from the custom attribute REST service for this shape
        // URI.
        createCustomAttributesResourceShapeProperties(resourceShapeUri, resourceShapeResource, getService(ICustomAttributeRestService.class));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:estimate", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#decimal");

        // The workflow lookups can fail for a project area; a failure is logged as a warning with
        // the project area id, and the property is still declared with null default and allowed
        // values.
        String[] allowedValues = null;
        String defaultValue = null;
        IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
        try
        {
            defaultValue = getWorkflowDefaultValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSUITE);
            allowedValues = getWorkflowAllowedValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSUITE, resourceShapeResource);
        }
        catch (Exception e)
        {
            getLog().warn(
                    Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] { IWorkflowService.WorkflowType.TESTSUITE.name(), projectArea.getItemId().getUuidValue() }), e);
        }
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false,
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", defaultValue, allowedValues);

        // Reset before the priority lookup, so that if it fails, the priority property is not
        // declared with the workflow state's leftover values.
        allowedValues = null;
        defaultValue = null;
        try
        {
            defaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projectArea);
            allowedValues = getPriorityAllowedValues(priorityConfigService, integrationService, projectArea, resourceShapeResource);
        }
        catch (Exception e)
        {
            getLog().warn(Messages.getClientString("LifecycleManagerPriorityNotFound", new Object[] { projectArea.getItemId().getUuidValue() }), e);
        }
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", false,
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", defaultValue, allowedValues);
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:risk", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Risk", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk"));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable", "http://open-services.net/ns/core#Zero-or-many", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Variable", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "Variable"));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isHaltOnFailure", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:hasPassedVariable", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isSequentialExecution", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://www.w3.org/2001/XMLSchema#boolean");
        // Both script properties depend on the project option read at the top.
        // oslc_qm:usesTestScript here also names TestSuiteElement as its last argument, as the
        // element shape does.
        if (isScriptExecution)
        {
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isScriptExecution", "http://open-services.net/ns/core#Zero-or-one", false,
                    "http://www.w3.org/2001/XMLSchema#boolean");
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:usesTestScript", "http://open-services.net/ns/core#Zero-or-one", false,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestSuiteElement");
        }
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSuiteElement", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestSuiteElement", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestSuiteElement"));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testCell", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", null, true);
        // Change request links are declared only when PLE is off, matching the read path, which
        // emits them only in that case.
        if (!isPleEnabledOnProjArea)
        {
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest", "http://open-services.net/ns/core#Zero-or-many", false,
                    "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/cm#ChangeRequest", false,
                    "http://open-services.net/ns/cm#ChangeRequest");
        }
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Reference");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Reference");

        // The element shape is added to this model, with includeReadOnlyProperties passed as its
        // includeMultiLanguage flag.
        createTestSuiteElementResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);

        if (PerfLog.isOslcEnabled())
            PerfLog.log_oslc(getResourceType(), "TestSuiteLifecycleManager.getResourceShape", System.currentTimeMillis() - start);
        return model;
    }

    /**
     * Adds the hidden local shape for inline test suite elements to the given model. It declares
     * the element's type, title, project area, instance shape, service provider and order index,
     * and the links an element can carry: exactly one test case, and at most one script,
     * environment and contributor. These cardinalities match createTestSuiteStepsJSON, which
     * rejects an element with zero or several runsTestCase values or with several of the others.
     * includeMultiLanguage is passed straight to the shape resource and to every property call.
     */
    private void createTestSuiteElementResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
    {
        String suiteElementShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestSuiteElement");
        Resource suiteElementShapeResource = createLocalResourceShapeResource(suiteElementShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestSuiteElement",
                includeMultiLanguage);
        suiteElementShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true);
        addServiceProvider(suiteElementShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestSuiteElement", true);
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false,
                "http://galbenia.net/ns/process/shapes/ProjectArea");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true,
                "http://www.w3.org/2001/XMLSchema#integer"); 
        // The range shape URIs of the linked test case, script and environment are built for the
        // same project area as the suite shape.
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "oslc_qm:runsTestCase", "http://open-services.net/ns/core#Exactly-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestCase", false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE), "TestSuiteElement");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "oslc_qm:usesTestScript", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE), "TestSuiteElement");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "oslc_qm:runsOnTestEnvironment", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestEnvironment", false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE), "TestSuiteElement");
        createResourceShapeProperty(includeMultiLanguage, suiteElementShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-one", false,
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false,
                "http://xmlns.com/foaf/0.1/Person");
    }

    /**
     * Lists the five Dublin Core properties of a partial representation: modified, description,
     * identifier, title and created. A new list is built on each call, so a caller that changes it
     * does not affect later calls.
     */
    public IOslcPropertyList getPartialPropertyList()
    {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();

        IOslcProperty[] plist = new IOslcProperty[] { new OslcProperty("dcterms:modified"),
                new OslcProperty("dcterms:description"),
                new OslcProperty("dcterms:identifier"),
                new OslcProperty("dcterms:title") ,
                new OslcProperty("dcterms:created") };

        oslcPropertyList.addAll(Arrays.asList(plist));

        return oslcPropertyList;
    }

    /**
     * Returns the two properties, identifier and modified, used by the OSLC renderer, as a new
     * array on each call.
     */
    public String[] getPropertiesForOslcRenderer()
    {
        String[] properties = new String[] { "dcterms:identifier", "dcterms:modified" };
        return properties;
    }

    /**
     * Tells whether a prefixed property name such as dcterms:title or rqm_qm:weight belongs to the
     * test suite vocabulary. Null and empty names return false. Matching is exact and case
     * sensitive, so DCTERMS:title returns false. isValidProperty also calls it to keep a new
     * custom attribute from taking the name of a built-in property.
     */
    public boolean isSupportedProperty(String property)
    {
        if (property == null || property.length() <= 0)
            return false;

        if (property.equals("dcterms:title")
                || property.equals("dcterms:description")
                || property.equals("dcterms:identifier")
                || property.equals("dcterms:relation")
                || property.equals("rqm_qm:category")
                || property.equals("dcterms:creator")
                || property.equals("dcterms:contributor")
                || property.equals("foaf:name") || property.equals("foaf:mbox")
                || property.equals("foaf:nick") || property.equals("dcterms:created")
                || property.equals("dcterms:modified")
                || property.equals("rdf:type")
                || property.equals("oslc:serviceProvider")
                || property.equals("oslc:instanceShape")
                || property.equals("oslc:shortId")
                || property.equals("acp:accessControl")
                || property.equals("oslc_qm:reportsOnTestPlan")
                || property.equals("oslc_qm:relatedChangeRequest")
                || property.equals("process:projectArea") || property.equals("oslc_config:component")
                || property.equals("process:teamArea")
                || property.equals("rqm_process:hasWorkflowState")
                || property.equals("rqm_process:hasPriority")
                || property.equals("rqm_qm:copiedFrom")
                || property.equals("rqm_qm:copiedRoot")
                || property.equals("rqm_qm:isLocked")
                || property.equals("rqm_qm:eSignature") || property.equals("rqm_qm:snapshot")
                || property.equals("rqm_qm:category")
                || property.equals("rqm_qm:formalReview") || property.equals("rqm_qm:estimate")
                || property.equals("rqm_qm:risk")
                || property.equals("rqm_qm:variable")
                || property.equals("rqm_qm:weight")
                || property.equals("rqm_qm:isHaltOnFailure")
                || property.equals("rqm_qm:hasPassedVariable")
                || property.equals("rqm_qm:isSequentialExecution")
                || property.equals("rqm_qm:isScriptExecution")
                || property.equals("oslc_qm:usesTestScript")
                || property.equals("rqm_qm:testSuiteElement")
                || property.equals("rqm_qm:testCell")
                || property.equals("rqm_qm:richTextSection")
                || property.equals("rqm_qm:attachment")
                || property.equals("rqm_qm:template")
                || property.equals("acc:accessContext"))

            return true;
        return false;
    }

    /**
     * Only oslc_qm:reportsOnTestPlan has a lifecycle manager for nested reads, the test plan one.
     * Every other name, including null or empty, yields null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property)
    {
        if (property != null && property.length() > 0)
        {
            IOslcService oslcService = getService(IOslcQmService.class);
            if (property.equals("oslc_qm:reportsOnTestPlan"))
            {
                return oslcService.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
            }
        }

        // other properties we don't support at this point
        return null;

    }

    /**
     * Creates a new test suite from the request resource and returns its URI with the new state
     * id. A first pass over the resource's statements checks each predicate and copies scalar
     * values into the post parameters. Later passes resolve the linked values: script, categories,
     * team area, priority, custom attributes, risk, variables, steps, test cell, template,
     * workflow state and attachments. After a single postTestSuite call, process data such as
     * formal reviews is applied to the new suite. Bad input raises OslcInvalidXMLException or
     * OslcLifecycleOperationException.
     */
    @Override
    public IOslcServiceUri create(final IOslcServiceUri uri, final Resource testsuite) throws OslcLifecycleOperationException, TeamRepositoryException
    {
        ITestSuiteRestService suiteRestSvc = getService(ITestSuiteRestService.class);
        IOslcService oslcService = getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IQueryService querySvc = getService(IQueryService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigService = getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = getService(IApprovalRestService.class);
        IApprovalService approvalSvc = getService(IApprovalService.class);
        IContributorService contribSvc = getService(IContributorService.class);
        IExecutionVariableRestService execVarRestSvc = getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = getService(IExecutionVariableValueRestService.class);

        long start = System.currentTimeMillis();
        Model model = testsuite.getModel();

        // Check whether there are any custom attributes to be stored
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
        String customAttributeNS = getResourceShapeNameSpace(uri);

        // Only statements whose subject is the suite resource are visited; statements about inline
        // resources such as elements are read later by createTestSuiteStepsJSON.
        StmtIterator stmtIter = model.listStatements(testsuite, null, (RDFNode) null);
        ITestSuiteRestService.ParamsPostTestSuite params = new ITestSuiteRestService.ParamsPostTestSuite();
        // check whether PLE is enabled for the project area
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        while (stmtIter.hasNext())
        {
            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // Verify that the property is valid. Valid properties must belong to a supported namespace/name. Custom
            // properties are tracked in customAttrPropsSet.
            if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS))
            {
                getLog()
                        .info(
                                Messages.getClientString("LifecycleManagerInvalidProperty",
                                        new Object[] { new StringBuilder(String.valueOf(namespace)).append(name).toString() }));
                continue;
            }
            if ("http://purl.org/dc/terms/".equals(namespace))
            {
                if ("title".equals(name))
                {
                    params.name = stmt.getString();
                } else if ("description".equals(name))
                {
                    params.description = stmt.getString();
                } else if ("contributor".equals(name))
                {
                    // Contributor and creator are resolved to contributor handles and stored as
                    // UUID strings for owner and originator.
                    IContributorHandle contributor = getContributor(stmt);
                    params.owner = contributor.getItemId().getUuidValue();
                } else if ("creator".equals(name))
                {
                    IContributorHandle contributor = getContributor(stmt);
                    params.originator = contributor.getItemId().getUuidValue();
                }
            } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
            {
                if ("estimate".equals(name))
                {
                    // The literal is parsed as a long, so non-numeric text throws
                    // NumberFormatException. Values of -1 and above are kept: -1 passes through,
                    // and -5 is ignored without error.
                    Long estimate = Long.valueOf(stmt.getString());
                    if (estimate != null && estimate > -2)
                    {
                        params.estimate = estimate;
                    }
                } else if ("weight".equals(name))
                {
                    // Weights.isValidWeight decides the accepted range; a parsed weight it rejects
                    // fails the whole request with OslcInvalidXMLException.
                    Integer weight = Integer.valueOf(stmt.getString());
                    if (Weights.isValidWeight(weight))
                    {
                        params.weight = weight;
                    } else if (weight != null)
                    {
                        throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" }));
                    }
                } else if ("isHaltOnFailure".equals(name))
                {
                    params.isHaltOnFailure = stmt.getBoolean();
                } else if ("hasPassedVariable".equals(name))
                {
                    params.isPassVariables = stmt.getBoolean();
                } else if ("isSequentialExecution".equals(name))
                {
                    params.isSequentialExecution = stmt.getBoolean();
                } else if ("isScriptExecution".equals(name))
                {
                    params.scriptExecution = stmt.getBoolean();
                }
            }
            // Runs for every statement, valid or not, so a link type that is unsupported under PLE
            // is caught even when the check above skipped the statement.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        // TestScript property
        Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
        // The suite-level script is optional but may appear at most once. A blank-node object is
        // ignored. A URI must resolve to a resource request, and its item id is what gets posted.
        List<Statement> scriptStatements = model.listStatements(testsuite, p, (RDFNode) null).toList();
        if (scriptStatements.size() > 0)
        {
            if (scriptStatements.size() > 1)
            {
                throw new OslcInvalidXMLException(Messages.getClientString("LifecycleManagerOnePropertyAllowed", new Object[] { "oslc_qm:usesTestScript" }));
            }
            Statement stmt = scriptStatements.get(0);
            RDFNode scriptObject = stmt.getObject();
            if (scriptObject.isURIResource())
            {
                String scriptUriStr = stmt.getResource().getURI();
                IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
                if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("LifecycleManagerInvalidScriptURL", new Object[] { scriptUri }));
                }
                params.scriptVersionableItemId = scriptUri.getItemId().getUuidValue();
            }
        }
        // The category UUIDs are found through the query and integration services for the suite
        // item type.
        List<String> categoryUuids = getCategoryUUIDs(testsuite, uri.getProjectAreaHandle(), ITestSuite.ITEM_TYPE.getName(), querySvc,
                integrationService);
        if (categoryUuids.size() > 0)
        {
            // The commons-lang StringUtils is named in full because another StringUtils class is
            // imported. Two categories a and b become "a,b"; with none, the parameter stays unset.
            params.categories = org.apache.commons.lang3.StringUtils.join(categoryUuids.iterator(), ',');
        }
        // The team area is set only when the request names one.
        ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testsuite, model, repositoryItemService);
        if (teamAreaHandle != null)
        {
            params.teamArea = teamAreaHandle.getItemId().getUuidValue();
        }
        String priorityId = getPriorityId(uri, model, testsuite, priorityConfigService);
        params.priority = priorityId;
        // Without a priority in the request, the project's default priority is used.
        // isNullReturnSupported lets that lookup return null, which leaves the suite without a
        // priority.
        if (priorityId == null)
        {
            IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
            paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            paramsGetConfig.isNullReturnSupported = true;
            ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
            params.priority = (priorityDTO != null) ? priorityDTO.getId() : null;
        }
        // customAttrPropsSet by now also holds the custom names admitted during the statement
        // loop.
        params.customAttributesJson = getCustomAttributeJSON(uri, model, testsuite, ItemScope.TEST_SUITE_LITERAL, attrRestSvc, customAttrPropsSet);

        IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testsuite, null, null);
        // A missing risk is only a warning; the suite is still created, without risk fields.
        if (risk != null)
        {
            params.riskItemId = risk.getItemId();
            params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
        } else
        {
            getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
        }

        List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
        JSONArray addedjsonArray = new JSONArray();
        JSONArray modifiedjsonArray = new JSONArray();
        JSONArray removedjsonArray = new JSONArray();
        JSONArray variablejsonArray = new JSONArray();

        // processVariableJsons fills the four arrays from the request, starting from an empty list
        // of existing variables. Each array that stays empty is posted as an empty string rather
        // than as an empty JSON array.
        processVariableJsons(uri, model, testsuite, aevList, addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);

        params.addedProjectVariableJson = addedjsonArray.size() > 0 ? addedjsonArray.toString() : "";
        params.modifiededProjectVariableJson = modifiedjsonArray.size() > 0 ? modifiedjsonArray.toString() : "";
        params.removedProjectVariableJson = removedjsonArray.size() > 0 ? removedjsonArray.toString() : "";
        params.variableJson = variablejsonArray.size() > 0 ? variablejsonArray.toString() : "";

        // With no existing versioned suite, every element becomes an addStep command in listing
        // order. The result is null when the request has no elements.
        params.stepsJsonString = createTestSuiteStepsJSON(uri, null, testsuite);

        // Test Cell
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
        List<Statement> testcellStatements = model.listStatements(testsuite, p, (RDFNode) null).toList();
        // At most one test cell is allowed. Any failure building or resolving its URI, including a
        // resolved item that is not a resource collection, is rethrown as OslcInvalidXMLException.
        if (testcellStatements.size() > 0)
        {
            if (testcellStatements.size() > 1)
            {
                throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:testCell");
            }
            Statement stmt = testcellStatements.get(0);
            try
            {
                ResourceCollectionHandle resouceCollHandle = null;
                URI testCellUri = new URI(stmt.getResource().getURI());
                IIntegrationServiceURI testCellInteUri = integrationService.resolveHref(testCellUri);
                resouceCollHandle = (ResourceCollectionHandle) integrationService.resolve(testCellInteUri);
                if (resouceCollHandle != null)
                {
                    params.testCellItemId = resouceCollHandle.getItemId();
                }
            } catch (Exception e)
            {
                throw new OslcInvalidXMLException("TestCell not specified as valid URI", e);
            }
        }

        params.isNewItem = true;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // A template named in the request is used; otherwise the default template of the suite
        // editor in this project area is used.
        String templateItemId = getTemplateItemId(uri, model, testsuite, integrationService, repositoryItemService);
        // Without a given template, the default template is passed in.
        params.templateItemId = (templateItemId != null) ? UUID.valueOf(templateItemId) : UUID.valueOf(getDefaultTemplateId(uri.getProjectAreaHandle(), ITestSuite.ITEM_TYPE));
        String stateId = getWorkflowStateId(uri, model, testsuite, IWorkflowService.WorkflowType.TESTSUITE, workflowService);
        params.state = stateId;
        if (stateId == null)
        {
            // When the request names no workflow state, the suite starts in the workflow's initial
            // state. A project area without an initial state makes creation fail with
            // OslcLifecycleOperationException.
            StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTSUITE.name());
            if (initState == null)
            {
                String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", new Object[] { UriUtils.getResourceName(getResourceType()) });
                throw new OslcLifecycleOperationException(msg);
            }
            params.state = initState.getId();
        }

        List<? extends IItemHandle> emptyList = Collections.emptyList();
        // An empty existing list means every attachment in the request counts as added. A
        // malformed UUID string fails the request.
        AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(emptyList, testsuite, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService);
        if (details.addUUIDs.length > 0)
        {
            List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
            for (String uuid : details.addUUIDs)
            {
                try
                {
                    uuidArray.add(UUID.valueOf(uuid));
                } catch (IllegalArgumentException e)
                {
                    throw new OslcInvalidXMLException(e);
                }
            }
            params.attachmentsAdded = uuidArray.toArray(new UUID[uuidArray.size()]);
        }

        // The single write of the new suite; everything before this only fills params or resolves
        // references.
        IVersionedTestSuite vTestsuite = suiteRestSvc.postTestSuite(params);

        // ------------------- Process management operations here
        IContributorHandle defaultContributor = getDefaultOwner();
        // Process data is applied to the posted suite, with the default owner as the fallback
        // contributor.
        enhanceProcess(uri, vTestsuite, model, testsuite, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);

        // The returned URI names the new versioned suite and carries its resolved state id.
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE, vTestsuite.getItemId());
        newUri.setStateId(CommonUtils.resolveStateId(vTestsuite, repositoryItemService));

        if (PerfLog.isOslcEnabled())
            PerfLog.log_oslc(getResourceType(), "TestSuiteLifecycleManager.create", System.currentTimeMillis() - start);

        return newUri;
    }

    /**
     * Deletion archives the versioned suite through the REST service rather than removing it;
     * afterwards getVersionedTestSuite and getTestSuite report the suite as not found. The suite
     * must exist and must not already be archived, because the lookup throws otherwise.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException
    {
        ITestSuiteRestService suiteRestSvc = getService(ITestSuiteRestService.class);
        long start = System.currentTimeMillis();
        IVersionedTestSuite vts = getVersionedTestSuite(uri);

        ITestSuiteRestService.ParamsArchiveSuite params = new ITestSuiteRestService.ParamsArchiveSuite();
        params.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        params.archive = true;
        params.uuid_versionable = vts.getItemId();
        suiteRestSvc.postArchiveTestSuite(params);

        if (PerfLog.isOslcEnabled())
            PerfLog.log_oslc(getResourceType(), "TestSuiteLifecycleManager.delete", System.currentTimeMillis() - start);
    }

    /**
     * Returns the state id of the versioned suite that the URI resolves to; only resource URIs are
     * accepted. For a versioned-suite URI that carries a state id, that exact state is fetched, so
     * the same id comes back.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException
    {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
        {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        }
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        IVersionedTestSuite vts = getVersionedTestSuite(uri);
        return CommonUtils.resolveStateId(vts, repositoryItemService);
    }

    /**
     * Builds a new query support object over the root of the versioned suite query model, handing
     * it the services it needs.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException
    {
        IOslcService oslcService = getService(IOslcQmService.class);
        ITestSuiteQueryService testSuiteService = getService(ITestSuiteQueryService.class);
        IContributorService contributorService = getService(IContributorService.class);
        ILinkService linkService = getService(ILinkService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigRestService = getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        return new TestSuiteQuerySupport(BaseVersionedTestSuiteQueryModel.VersionedTestSuiteQueryModel.ROOT, oslcService, testSuiteService, contributorService, linkService, integrationService, workflowService,
            priorityConfigRestService, attrRestSvc, itemService);
    }

    /**
     * Updates an existing suite from the request resource and returns that same resource. Only
     * statements absent from a fresh rendering of the current suite are applied, and a non-empty
     * property list narrows them further. Unchanged values stay unset in the params; when nothing
     * changed, incrementStateOnly makes the post only advance the state. Steps and the variable
     * list are always sent in full, and the current team area is always sent when the suite
     * belongs to one.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource testsuite) throws OslcLifecycleOperationException, TeamRepositoryException
    {
        ITestSuiteRestService suiteRestSvc = getService(ITestSuiteRestService.class);
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IQueryService querySvc = getService(IQueryService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigService = getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = getService(IApprovalRestService.class);
        IApprovalService approvalSvc = getService(IApprovalService.class);
        IContributorService contribSvc = getService(IContributorService.class);
        IExecutionVariableRestService execVarRestSvc = getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = getService(IExecutionVariableValueRestService.class);
        IOslcService oslcService = getService(IOslcQmService.class);

        long start = System.currentTimeMillis();
        Model model = testsuite.getModel();
        IOslcPropertyList propertyList = uri.getPropertyList();
        // The property list is checked against the request model before anything is read or
        // posted.
        validatePropertyList(uri, propertyList, model);
        // raise an exception if unsupported link type is passed in dcterm:relation
        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
        StmtIterator fullstmtIter = model.listStatements(testsuite, null, (RDFNode) null);
        // The PLE link check sees every request statement, not only the changed ones.
        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);

        String[] readOnlyProperties = new String[]
                { "dcterms:created", "dcterms:creator", "dcterms:identifier", "dcterms:modified", "rdf:type", "acp:accessControl", "acc:accessContext",
            "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex", "rqm_qm:copiedFrom", "rqm_qm:copiedRoot",
            "rqm_qm:isLocked", "rqm_qm:eSignature", "process:projectArea", "oslc_config:component", "rqm_qm:snapshot", "oslc_qm:reportsOnTestPlan",
                        "oslc_qm:relatedChangeRequest", "rqm_qm:template" };

        // Read-only properties named in the property list are logged, not rejected; the statement
        // loop below ignores them because it maps only writable names.
        for (int i = 0; i < readOnlyProperties.length; i++)
        {
            if (propertyList.hasProperty(readOnlyProperties[i]))
            {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { readOnlyProperties[i] }));
            }
        }
        boolean resourceModified = false;

        // check modifications
        Resource currentTestSuite = read(uri, true);
        Model diffModel = model.difference(currentTestSuite.getModel());
        RdfUtils.setDefaultNSValues(diffModel);
        // Prefixes that the request declared but diffModel lacks are copied in, so prefix-based
        // lookups such as custom attribute names work on the difference.
        for (String prefix : model.getNsPrefixMap().keySet())
        {
            if (!diffModel.getNsPrefixMap().containsKey(prefix))
            {
                diffModel.setNsPrefix(prefix, (String) model.getNsPrefixMap().get(prefix));
            }
        }

        IVersionedTestSuite vts = getVersionedTestSuite(uri);
        ITestSuite ts = getTestSuite(uri);
        // The suite is fetched again, completely, through the versioned suite's handle, so its
        // categories, attachments, variables, process area and template describe the suite being
        // updated.
        ts = (ITestSuite) RepositoryUtils.fetchItem(repositoryItemService, vts.getTestSuite(), IRepositoryItemService.COMPLETE);
        // Check whether there are any custom attributes to be updated
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

        ITestSuiteRestService.ParamsPostTestSuite params = new ITestSuiteRestService.ParamsPostTestSuite();
        StmtIterator stmtIter = diffModel.listStatements(testsuite, null, (RDFNode) null);
        while (stmtIter.hasNext())
        {
            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // checkProperty decides which changed predicates are processed. The dcterms values
            // below also need an empty property list or one that names them, while the rqm_qm
            // scalars are not filtered by the property list.
            if (checkProperty(diffModel, property, customAttrPropsSet))
            {
                if ("http://purl.org/dc/terms/".equals(namespace))
                {
                    if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")))
                    {
                        params.name = stmt.getString();
                        resourceModified = true;
                    } else if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")))
                    {
                        params.description = stmt.getString();
                        resourceModified = true;
                    } else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")))
                    {
                        params.owner = getContributor(stmt).getItemId().getUuidValue();
                        resourceModified = true;
                    }

                } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
                {
                    if ("estimate".equals(name))
                    {
                        // Same parsing rule as create: estimates of -1 and above are applied and
                        // mark a change, lower ones are ignored.
                        Long estimate = Long.valueOf(stmt.getString());
                        if (estimate != null && estimate > -2L)
                        {
                            params.estimate = estimate;
                            resourceModified = true;
                        }
                    } else if ("weight".equals(name))
                    {
                        Integer weight = Integer.valueOf(stmt.getString());
                        if (Weights.isValidWeight(weight))
                        {
                            params.weight = weight;
                            resourceModified = true;
                        } else if (weight != null)
                        {
                            throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" }));
                        }
                    } else if ("isHaltOnFailure".equals(name))
                    {
                        params.isHaltOnFailure = stmt.getBoolean();
                        resourceModified = true;
                    } else if ("hasPassedVariable".equals(name))
                    {
                        params.isPassVariables = stmt.getBoolean();
                        resourceModified = true;
                    } else if ("isSequentialExecution".equals(name))
                    {
                        params.isSequentialExecution = stmt.getBoolean();
                        resourceModified = true;
                    } else if ("isScriptExecution".equals(name))
                    {
                        params.scriptExecution = stmt.getBoolean();
                        resourceModified = true;
                    }
                }
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
        {
            // Category changes are computed against the stored suite; only the added UUIDs are
            // joined into params.categories.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(ts, testsuite, uri.getProjectAreaHandle(), ITestSuite.ITEM_TYPE.getName(), querySvc,
                integrationService);
            if (details.addUUIDs.length > 0)
            {
                params.categories = org.apache.commons.lang3.StringUtils.join(details.addUUIDs, ',');
                resourceModified = true;
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState"))
        {
            // State and priority are read from the difference, so an unchanged value yields null
            // and nothing is sent.
            String state = getWorkflowStateId(uri, diffModel, testsuite, IWorkflowService.WorkflowType.TESTSUITE, workflowService);
            if (state != null && !state.isEmpty())
            {
                params.state = state;
                resourceModified = true;
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
        {
            String priority = getPriorityId(uri, diffModel, testsuite, priorityConfigService);
            if (priority != null && !priority.isEmpty())
            {
                params.priority = priority;
                resourceModified = true;
            }
        }
        // set the parameter no matter if it is changed or not
        if (ts.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE)
        {
            params.teamArea = ts.getProcessArea().getItemId().getUuidValue();
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea"))
        {
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testsuite, diffModel, repositoryItemService);
            if (teamAreaHandle != null)
            {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }
        Set<String> modifiedAttributes = null;
        if (propertyList.isEmpty() == false)
        {
            modifiedAttributes = new HashSet<String>();
            for (String attributeKey : customAttrPropsSet)
            {
                if (propertyList.hasProperty(attributeKey))
                {
                    modifiedAttributes.add(attributeKey);
                }
            }
        } else
        {
            modifiedAttributes = customAttrPropsSet;
        }
        if (!modifiedAttributes.isEmpty())
        {
            String customAttributeJSON = getCustomAttributeJSON(uri, diffModel, testsuite, ItemScope.TEST_SUITE_LITERAL, attrRestSvc, modifiedAttributes);
            if (customAttributeJSON != null)
            {
                params.customAttributesJson = customAttributeJSON;
                resourceModified = true;
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk"))
        {
            // An existing risk becomes a handle at the suite's recorded risk state. It is passed
            // to putRisk together with the difference model and the current rendering.
            IRiskHandle riskHandle = null;
            if (vts != null && vts.getRisk() != null)
            {
                riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vts.getRisk().getItemId(), vts.getRiskStateId());
            }
            IRisk risk = putRisk(uri.getProjectAreaHandle(), diffModel, currentTestSuite, riskHandle, null);
            if (risk != null)
            {
                params.riskItemId = risk.getItemId();
                params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
                resourceModified = true;
            } else
            {
                getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
            }
        }
        // The stored execution variables are the baseline for sorting the request's variables into
        // added and modified ones.
        List<IArtifactExecutionVariable> aevList = ts.getExecutionVariables();
        JSONArray addedjsonArray = new JSONArray();
        JSONArray modifiedjsonArray = new JSONArray();
        JSONArray variablejsonArray = new JSONArray();

        // The removed array of this call is discarded, because removals are computed from the full
        // request model below.
        processVariableJsons(uri, diffModel, testsuite, aevList, addedjsonArray, modifiedjsonArray, new JSONArray(), variablejsonArray, execVarRestSvc, execVarValueRestSvc);

        if (addedjsonArray.size() > 0)
        {
            params.addedProjectVariableJson = addedjsonArray.toString();
            resourceModified = true;
        } else
        {
            params.addedProjectVariableJson = "";
        }
        if (modifiedjsonArray.size() > 0)
        {
            params.modifiededProjectVariableJson = modifiedjsonArray.toString();
            resourceModified = true;
        } else
        {
            params.modifiededProjectVariableJson = "";
        }
        // The diff leaves out the project variables the request keeps unchanged, so the removed
        // ones are those of the suite that the full request model no longer lists.
        JSONArray removedFromModel = new JSONArray();
        // Stays null when the property list excludes rqm_qm:variable, in which case no removals
        // are sent.
        JSONArray variablesFromModel = null;
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable"))
        {
            variablesFromModel = new JSONArray();
            // The full model, not the difference, is used, so unchanged variables are present and
            // only the truly missing ones land in removedFromModel.
            processVariableJsons(uri, model, testsuite, aevList, new JSONArray(), new JSONArray(), removedFromModel, variablesFromModel, execVarRestSvc, execVarValueRestSvc);
        }
        if (removedFromModel.size() > 0)
        {
            params.removedProjectVariableJson = removedFromModel.toString();
            resourceModified = true;
        } else
        {
            params.removedProjectVariableJson = "";
        }
        if (variablejsonArray.size() > 0)
        {
            params.variableJson = variablejsonArray.toString();
            resourceModified = true;
        } else
        {
            // Even nothing changed, we still have to pass complete info.
            if (variablesFromModel == null)
            {
                // Reuses the full-model list when the removal pass already built it; otherwise
                // builds it now, so the complete variable list is posted even when nothing
                // changed.
                variablesFromModel = new JSONArray();
                processVariableJsons(uri, model, testsuite, aevList, new JSONArray(), new JSONArray(), new JSONArray(), variablesFromModel, execVarRestSvc, execVarValueRestSvc);
            }
            params.variableJson = variablesFromModel.toString();
        }
        // Passing the versioned suite makes the steps JSON relative to its current steps, so
        // matched elements become updateStep and leftover steps removeStep.
        params.stepsJsonString = createTestSuiteStepsJSON(uri, vts, testsuite);

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCell"))
        {
            // Test Cell
            Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
            // Only a test cell that differs from the stored one appears in the difference; it is
            // resolved with the same rules as in create.
            List<Statement> testcellStatements = diffModel.listStatements(testsuite, p, (RDFNode) null).toList();
            if (testcellStatements.size() > 0)
            {
                if (testcellStatements.size() > 1)
                {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:testCell");
                }
                Statement stmt = testcellStatements.get(0);
                try
                {
                    ResourceCollectionHandle resouceCollHandle = null;
                    URI testCellUri = new URI(stmt.getResource().getURI());
                    IIntegrationServiceURI testCellInteUri = integrationService.resolveHref(testCellUri);
                    resouceCollHandle = (ResourceCollectionHandle) integrationService.resolve(testCellInteUri);
                    if (resouceCollHandle != null)
                    {
                        params.testCellItemId = resouceCollHandle.getItemId();
                        resourceModified = true;
                    }
                } catch (Exception e)
                {
                    throw new OslcInvalidXMLException("TestCell not specified as valid URI", e);
                }

            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestScript"))
        {
            Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
            // Same rules as create for the suite-level script, read from the difference so that an
            // unchanged script is not sent again.
            List<Statement> scriptStatements = diffModel.listStatements(testsuite, p, (RDFNode) null).toList();
            if (scriptStatements.size() > 0)
            {
                if (scriptStatements.size() > 1)
                {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:usesTestScript");
                }
                Statement stmt = scriptStatements.get(0);
                RDFNode scriptObject = stmt.getObject();
                if (scriptObject.isURIResource())
                {
                    String scriptUriStr = stmt.getResource().getURI();
                    IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);
                    if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
                    {
                        throw new OslcInvalidXMLException(Messages.getClientString("LifecycleManagerInvalidScriptURL", new Object[] { scriptUri }));
                    }
                    params.scriptVersionableItemId = scriptUri.getItemId().getUuidValue();
                    resourceModified = true;
                }
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment"))
        {
            // Attachments are compared with the stored list. When either additions or removals
            // exist, both arrays are posted, and a malformed UUID fails the update.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(ts.getAttachments(), testsuite, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService);
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
            {
                List<UUID> addUuidArray = new ArrayList<UUID>(details.addUUIDs.length);
                for (String uuid : details.addUUIDs)
                {
                    try
                    {
                        addUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e)
                    {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsAdded = addUuidArray.toArray(new UUID[addUuidArray.size()]);

                List<UUID> removeUuidArray = new ArrayList<UUID>(details.removeUUIDs.length);
                for (String uuid : details.removeUUIDs)
                {
                    try
                    {
                        removeUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e)
                    {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsRemoved = removeUuidArray.toArray(new UUID[removeUuidArray.size()]);
                resourceModified = true;
            }
        }
        params.isNewItem = false;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();

        if (ts.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE && params.teamArea == null)
        {
            // Fills in the current team area when no team area has been set by this point.
            params.teamArea = ts.getProcessArea().getItemId().getUuidValue();
        }

        params.versionableItemId = uri.getItemId().getUuidValue();

        // The state the client addressed is the one being updated; without one, the current state
        // is used.
        if (uri.getStateId() != null)
        {
            params.versionableStateId = uri.getStateId().getUuidValue();
        } else
        {
            params.versionableStateId = getCurrentStateId(uri).getUuidValue();
        }
        // if there is no modifications, pass in incrementStateOnly=true to only
        // increment version
        params.templateItemId = UUID.valueOf(ts.getTemplate().getItemId().getUuidValue());
        params.incrementStateOnly = !resourceModified;
        IVersionedTestSuite vTestsuite = suiteRestSvc.postTestSuite(params);

        // ------------------- Process management operations here
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview"))
        {
            // Process changes use the suite's owner, or the default owner when it has none, and
            // the versioned suite as it was before the post.
            IContributorHandle defaultContributor = ts.getOwner() != null ? ts.getOwner() : getDefaultOwner();
            enhanceProcess(uri, vts, diffModel, testsuite, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        }
        // After this the URI carries the state produced by the post.
        uri.setStateId(CommonUtils.resolveStateId(vTestsuite, repositoryItemService));
        if (PerfLog.isOslcEnabled())
            PerfLog.log_oslc(getResourceType(), "TestSuiteLifecycleManager.update", System.currentTimeMillis() - start);

        // The request resource is returned as given, not a fresh read of the stored suite.
        return testsuite;
    }

    /**
     * Resolves the URI to a versioned suite. For a versioned-suite URI without a state id the
     * current item is fetched; with a state id that exact state is fetched; an archived result is
     * reported as ItemNotFoundException. A suite URI instead yields the suite's current committed
     * versioned state, and a null result is likewise reported as not found.
     */
    private IVersionedTestSuite getVersionedTestSuite(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException
    {
        IVersionedTestSuite vts;

        ITestSuiteQueryService testSuiteSvc = getService(ITestSuiteQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        IItemType itemType = uri.getItemType();
        if (itemType == IVersionedTestSuite.ITEM_TYPE)
        {
            IVersionedTestSuiteHandle vtsHandle = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());

            if (uri.getStateId() == null)
                vts = (IVersionedTestSuite) itemService.fetchItem(vtsHandle, IRepositoryItemService.COMPLETE);
            else
                vts = (IVersionedTestSuite) itemService.fetchState(vtsHandle, IRepositoryItemService.COMPLETE);

            if (vts.isArchived())
                throw new ItemNotFoundException(new StringBuilder("TestSuite not found with id ").append(uri.getItemId()).toString()); //$NON-NLS-1$
        } else
        {
            ITestSuiteHandle suiteHandle = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());

            // Final state requested - just return the current committed state
            vts = testSuiteSvc.findVersionedTestSuiteCurrentState(suiteHandle, false);
            if (vts == null)
                throw new ItemNotFoundException(new StringBuilder("TestSuite not found with id ").append(uri.getItemId()).toString()); //$NON-NLS-1$
        }

        return vts;
    }

    /**
     * Returns the reportable URL built from the suite's numeric id; getTestSuite throws first for
     * a missing or archived suite.
     */
    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException
    {
        return createReportableResourceUrl(uri, getTestSuite(uri).getId());
    }

    /**
     * Resolves the URI to the suite item. A versioned-suite URI is fetched first to reach its
     * suite handle; a suite URI is first checked to have a current versioned state. Either way the
     * suite itself is then fetched completely, and a fetched item of another type surfaces as
     * TeamRepositoryException.
     */
    private ITestSuite getTestSuite(IOslcServiceUri uri) throws TeamRepositoryException
    {
        ITestSuiteQueryService testSuiteSvc = getService(ITestSuiteQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        ITestSuite suite;
        IItemType itemType = uri.getItemType();
        ITestSuiteHandle suiteHandle;
        if (itemType == IVersionedTestSuite.ITEM_TYPE)
        {
            IVersionedTestSuiteHandle vtsHandle = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
            IVersionedTestSuite vts = (IVersionedTestSuite) RepositoryUtils.fetchItem(itemService, vtsHandle, IRepositoryItemService.COMPLETE);
            if (vts == null || vts.isArchived())
                throw new ItemNotFoundException(new StringBuilder("TestSuite not found with id ").append(uri.getItemId()).toString()); //$NON-NLS-1$
            suiteHandle = vts.getTestSuite();
        } else
        {
            suiteHandle = (ITestSuiteHandle) ITestSuite.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());

            // Final state requested - just return the current committed state
            IVersionedTestSuite vts = testSuiteSvc.findVersionedTestSuiteCurrentState(suiteHandle, false);
            if (vts == null)
                throw new ItemNotFoundException(new StringBuilder("TestSuite not found with id ").append(uri.getItemId()).toString()); //$NON-NLS-1$
        }
        try
        {
            suite = (ITestSuite) RepositoryUtils.fetchItem(itemService, suiteHandle, IRepositoryItemService.COMPLETE);
        } catch (ClassCastException cce)
        {
            throw new TeamRepositoryException(cce);
        }
        return suite;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.rqm.oslc.AbstractLifecycleManager#getDefaultTemplateId(com.ibm.team.process.common. IProjectAreaHandle, com.ibm.team.repository.common.IItemType)
     */
    @Override
    protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException
    {
        // The default template is looked up by the suite editor id for this project area; create
        // uses its item id when the request names no template.
        ITemplateRestService templateRestService = getService(ITemplateRestService.class);
        ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
        parms.editorId = "com.ibm.rqm.planning.editor.testsuite";
        parms.processAreaUUID = projectArea.getItemId().getUuidValue();
        TemplateDTO template = templateRestService.getDefaultTemplate(parms);
        return template.getItemId();
    }

    /**
     * Tells whether two URIs denote the same test suite. Equal strings match at once. Otherwise
     * both URIs are mapped to the suite item id, so a versioned-suite URI at one state and the
     * suite URI of the same suite compare equal. When either id cannot be found because the URI is
     * of another item type, the result is true; a null URI gives false.
     */
    public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException
    {
        if (uri1 != null && uri2 != null)
        {
            // Check if its the same URI.
            if (uri1.toString().equals(uri2.toString()))
            {
                return true;
            } else
            {
                // Not the same URI so do try to see if they are different versions of the same test suite
                UUID id1 = getTestSuiteId(uri1);
                UUID id2 = getTestSuiteId(uri2);

                if (id1 == null || id2 == null)
                    return true;
                else
                    return id1.equals(id2);
            }
        } else
        {
            return false;
        }
    }

    /**
     * Maps a versioned-suite URI to its suite's item id and a suite URI to the fetched suite's id;
     * other item types and null give null. Both lookups throw for a missing or archived suite.
     */
    private UUID getTestSuiteId(IOslcServiceUri uri) throws TeamRepositoryException
    {
        if (uri == null)
            return null;
        if (IVersionedTestSuite.ITEM_TYPE.equals(uri.getItemType()))
            return getVersionedTestSuite(uri).getTestSuite().getItemId();
        if (ITestSuite.ITEM_TYPE.equals(uri.getItemType()))
            return getTestSuite(uri).getItemId();
        return null;
    }

    /**
     * Returns the QM OSLC service, the same one the other methods look up for URIs and shapes.
     */
    protected IOslcService getOslcService()
    {
        return getService(IOslcQmService.class);
    }

    /**
     * Decides whether a request predicate may be processed during create. Fixed names are accepted
     * per namespace, and any predicate in the rdf namespace is accepted. In the custom attribute
     * namespace, a name is accepted when prefix:name is already in customAttrPropsSet. In create
     * mode, an unknown custom name that isSupportedProperty does not claim is added to that set
     * and accepted, so with prefix p the name level becomes p:level and is later sent as a custom
     * attribute. Namespace matching is exact.
     */
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet, String customAttributeNSPrefix, String customAttributeNS)
    {
        boolean validProperty = false;
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        if ("http://purl.org/dc/terms/".equals(namespace))
        {
            if ("title".equals(name) || "description".equals(name) || "contributor".equals(name) || "identifier".equals(name) || "created".equals(name)
                    || "modified".equals(name))
            {
                validProperty = true;
            }
        } else if ("http://open-services.net/ns/qm#".equals(namespace))
        {
            if ("relatedChangeRequest".equals(name) || "reportsOnTestPlan".equals(name))
            {
                validProperty = true;
            }
        } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
        {
            if ("category".equals(name) || "copiedFrom".equals(name) || "copiedRoot".equals(name) || "isLocked".equals(name) || "eSignature".equals(name) || "snapshot".equals(name)
                    || "formalReview".equals(name) || "estimate".equals(name) || "risk".equals(name) || "variable".equals(name) || "weight".equals(name)
                    || "isHaltOnFailure".equals(name) || "hasPassedVariable".equals(name) || "isSequentialExecution".equals(name) || "isScriptExecution".equals(name)
                    || "testSuiteElement".equals(name) || "testCell".equals(name) || "richTextSection".equals(name) || "attachment".equals(name) || "template".equals(name))
            {
                validProperty = true;
            }
        } else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace))
        {
            if ("hasWorkflowState".equals(name) || "hasPriority".equals(name))
            {
                validProperty = true;
            }
        } else if ("http://galbenia.net/ns/process#".equals(namespace))
        {
            if ("teamArea".equals(name) || "projectArea".equals(name))
            {
                validProperty = true;
            }
        } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace))
        {
            validProperty = true;
        } else if (customAttributeNS.equals(namespace))
        {
            StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
            fullPropName.append(":");
            fullPropName.append(name);
            if (customAttrPropsSet.contains(fullPropName.toString()))
            {
                validProperty = true;
            } else if (isCreate && !isSupportedProperty(fullPropName.toString()))
            {
                customAttrPropsSet.add(fullPropName.toString());
                validProperty = true;
            }
        }
        return validProperty;
    }

    /**
     * Turns the request's testSuiteElement resources into a JSON array of step commands relative
     * to the existing steps of vTestSuite, or to no steps when it is null. Existing steps are
     * seeded as updateStep commands in stored order. Each element, taken in the order the model
     * lists them, is matched by test case id against the existing steps not yet consumed. A match
     * is moved to the current position and updated, a miss is inserted there as addStep, and
     * elements beyond the existing steps are appended. Unconsumed steps become removeStep.
     */
    private String createTestSuiteStepsJSON(IOslcServiceUri uri, IVersionedTestSuite vTestSuite, Resource testSuiteResource) throws TeamRepositoryException
    {
        IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
        Model testSuiteModel = testSuiteResource.getModel();

        List<Command> commands = new ArrayList<>();

        if (vTestSuite != null)
        {
            List<ITestSuiteStep> testSuiteSteps = vTestSuite.getSteps();
            for (ITestSuiteStep testSuiteStep : testSuiteSteps)
            {
                // Seeded commands keep the existing internal ids, which matched elements inherit
                // below.
                ElementObj elementObj = new ElementObj();
                elementObj.setTestCaseItemHandle(testSuiteStep.getVTestCase());
                elementObj.setScriptItemHandle(testSuiteStep.getVScript());
                elementObj.setConfigurationItemHandle(testSuiteStep.getConfiguration());
                elementObj.setOwnerItemHandle(testSuiteStep.getOwner());
                elementObj.setInternalId(testSuiteStep.getInternalId());
                // The seed index equals the list position, so three steps get 0, 1 and 2.
                elementObj.setIndex(commands.size());

                Command command = new Command();
                command.setElementObj(elementObj);
                command.setCmd("updateStep");

                commands.add(command);
            }
        }

        // Commands before existingCommandsIndex are settled; those from it up to
        // existingCommandsCount are existing steps not yet matched.
        int existingCommandsIndex = 0;
        int existingCommandsCount = commands.size();

        StmtIterator testSuiteElementStatementIterator = testSuiteModel.listStatements(testSuiteResource,
                testSuiteModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testSuiteElement"), (RDFNode) null);
        while (testSuiteElementStatementIterator.hasNext())
        {
            ElementObj elementObj = new ElementObj();
            Statement testSuiteElementStatement = (Statement) testSuiteElementStatementIterator.next();
            RDFNode testSuiteElementNode = testSuiteElementStatement.getObject();
            Resource testSuiteElementResource = testSuiteElementNode.asResource();

            List<Statement> runTestCaseStatements = testSuiteModel.listStatements(testSuiteElementResource,
                    testSuiteModel.createProperty("http://open-services.net/ns/qm#", "runsTestCase"), (RDFNode) null).toList();
            IOslcServiceUri testCaseOslcUri;

            // An element needs exactly one runsTestCase. Zero and several values are rejected with
            // different messages, and the test case must resolve to a resource in this project
            // area.
            if (runTestCaseStatements.size() > 0)
            {
                if (runTestCaseStatements.size() != 1)
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_24", new Object[] { "oslc_qm:runsTestCase" }));
                }

                Statement testCaseStatement = runTestCaseStatements.get(0);
                testCaseOslcUri = resolveOslcUri(uri, testCaseStatement.getResource(), IVersionedTestCase.ITEM_TYPE);

                if (testCaseOslcUri == null || !testCaseOslcUri.getProjectAreaHandle().sameItemId(uri.getProjectAreaHandle())
                        || testCaseOslcUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "oslc_qm:runsTestCase" }));
                }

                elementObj.setTestCaseItemId(testCaseOslcUri.getItemId());
            } else
            {
                throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_22", new Object[] { "oslc_qm:runsTestCase" }));
            }

            List<Statement> usesTestScriptStatements = testSuiteModel.listStatements(testSuiteElementResource,
                    testSuiteModel.createProperty("http://open-services.net/ns/qm#", "usesTestScript"), (RDFNode) null).toList();
            IOslcServiceUri testScriptOslcUri;
            // If no script qualifies, the element is sent without a script id. The test case is
            // fetched at the state its URI names, with only its script list loaded.
            if (usesTestScriptStatements.size() <= 0)
            {
                // No script given: use the first script of the test case that is neither archived nor a snapshot
                IVersionedTestCase versionedTestCase = (IVersionedTestCase) RepositoryUtils.fetchItem(repositoryItemService, IVersionedTestCase.ITEM_TYPE.createItemHandle(
                        testCaseOslcUri.getItemId(), testCaseOslcUri.getStateId()), new String[] { IVersionedTestCase.TEST_VSCRIPTS_PROPERTY });
                for (IVersionedExecutionScriptHandle versionedExecutionScriptHandle : versionedTestCase.getVScripts())
                {
                    IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript) RepositoryUtils.fetchItem(repositoryItemService,
                            versionedExecutionScriptHandle, new String[] { IVersionedExecutionScript.ARCHIVE_PROPERTY, IVersionedExecutionScript.SNAPSHOT_PROPERTY });
                    if (!versionedExecutionScript.isArchived() && !versionedExecutionScript.isSnapshot())
                    {
                        elementObj.setScriptItemId(versionedExecutionScriptHandle.getItemId());
                        break;
                    }
                }
            } else if (usesTestScriptStatements.size() != 1)
            {
                throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_24", new Object[] { "oslc_qm:usesTestScript" }));
            } else
            {
                // A single script must resolve to a resource request in this project area.
                Statement scriptStatement = usesTestScriptStatements.get(0);
                testScriptOslcUri = resolveOslcUri(uri, scriptStatement.getResource(), VersionedExecutionScript.ITEM_TYPE);

                if (testScriptOslcUri != null && testScriptOslcUri.getProjectAreaHandle().sameItemId(uri.getProjectAreaHandle())
                        && testScriptOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE)
                {
                    elementObj.setScriptItemId(testScriptOslcUri.getItemId());
                } else
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "oslc_qm:usesTestScript" }));
                }
            }

            List<Statement> runsOnTestEnvironmentStatements = testSuiteModel.listStatements(testSuiteElementResource,
                    testSuiteModel.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment"), (RDFNode) null).toList();
            IOslcServiceUri testEnvironmentOslcUri;
            // The environment is optional; when present it must be a single asset configuration
            // resource of this project area.
            if (runsOnTestEnvironmentStatements.size() > 0)
            {
                if (runsOnTestEnvironmentStatements.size() != 1)
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_24", new Object[] { "oslc_qm:runsOnTestEnvironment" }));
                }

                Statement scriptStatement = runsOnTestEnvironmentStatements.get(0);
                testEnvironmentOslcUri = resolveOslcUri(uri, scriptStatement.getResource(), ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE);

                if (testEnvironmentOslcUri != null && testEnvironmentOslcUri.getProjectAreaHandle().sameItemId(uri.getProjectAreaHandle())
                        && testEnvironmentOslcUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE)
                {
                    elementObj.setConfigurationItemId(testEnvironmentOslcUri.getItemId());
                } else
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "oslc_qm:runsOnTestEnvironment" }));
                }
            }

            List<Statement> contributorStatements = testSuiteModel.listStatements(testSuiteElementResource,
                    testSuiteModel.createProperty("http://purl.org/dc/terms/", "contributor"), (RDFNode) null).toList();
            // The contributor is optional; a single value that does not resolve to a contributor
            // is rejected.
            if (contributorStatements.size() > 0)
            {
                if (contributorStatements.size() != 1)
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_24", new Object[] { "dcterms:contributor" }));
                }

                Statement contributorStatement = contributorStatements.get(0);
                IContributorHandle contributor = getContributor(contributorStatement);

                if (contributor != null)
                {
                    elementObj.setOwnerItemId(contributor.getItemId());
                } else
                {
                    throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "dcterms:contributor" }));
                }
            }

            Command command = new Command();
            command.setElementObj(elementObj);

            // Unmatched existing steps remain, so this element is aligned with the next existing
            // position.
            if (existingCommandsIndex < existingCommandsCount)
            {
                UUID testCaseItemId = elementObj.getTestCaseItemId();

                // The search starts at the current position, so a consumed step is never matched
                // twice. When a test case repeats, the first remaining step of that test case is
                // taken.
                int foundCommandIndex = -1;
                for (int commandIndex = existingCommandsIndex; commandIndex < existingCommandsCount; commandIndex++)
                {
                    if (testCaseItemId.equals(commands.get(commandIndex).getElementObj().getTestCaseItemId()))
                    {
                        foundCommandIndex = commandIndex;
                        break;
                    }
                }

                // No remaining existing step runs this test case, so the element is inserted at
                // the current position as addStep. The unmatched range grows by one, and the steps
                // after it are renumbered.
                if (foundCommandIndex == -1)
                {
                    elementObj.setIndex(existingCommandsIndex);
                    command.setCmd("addStep");
                    commands.add(existingCommandsIndex, command);
                    existingCommandsCount++;
                    for (int commandIndex = existingCommandsIndex + 1; commandIndex < existingCommandsCount; commandIndex++)
                    {
                        commands.get(commandIndex).getElementObj().setIndex(commandIndex);
                    }
                } else
                {
                    Command foundCommand = commands.get(foundCommandIndex);

                    // The step at the current position moves into the matched step's slot, so it
                    // stays in the unmatched range. The element then takes the current position as
                    // updateStep, carrying the matched step's internal id.
                    if (foundCommandIndex != existingCommandsIndex)
                    {
                        Command existingCommand = commands.get(existingCommandsIndex);
                        existingCommand.getElementObj().setIndex(foundCommandIndex);
                        commands.set(foundCommandIndex, existingCommand);
                    }

                    elementObj.setIndex(existingCommandsIndex);
                    elementObj.setInternalId(foundCommand.getElementObj().getInternalId());
                    command.setCmd("updateStep");
                    commands.set(existingCommandsIndex, command);
                }

                existingCommandsIndex++;
            } else
            {
                // Once every existing step is consumed, further elements are appended with an
                // index equal to the list size.
                elementObj.setIndex(commands.size());
                command.setCmd("addStep");
                commands.add(command);
            }
        }

        // Existing steps not matched by any element are removed
        for (int commandIndex = existingCommandsIndex; commandIndex < existingCommandsCount; commandIndex++)
        {
            // Leftover existing steps become removeStep, renumbered from 0 within the removed
            // group. Trace for existing A,B,C and request B,A,D: after B the list is B,A,C at
            // position 1; A matches at 1; D is inserted at 2, pushing C to 3. C then becomes
            // removeStep with index 0, giving update B 0, update A 1, add D 2, remove C 0.
            Command command = commands.get(commandIndex);
            command.getElementObj().setIndex(commandIndex - existingCommandsIndex);
            command.setCmd("removeStep");
        }

        // Each command serializes itself. Null, rather than an empty array, is returned when there
        // are neither existing steps nor elements.
        if (!commands.isEmpty())
        {
            JSONArray jsonCommands = new JSONArray();
            for (Command command : commands)
            {
                jsonCommands.add(command.toJsonObject());
            }
            return jsonCommands.toString();
        }

        return null;
    }
}
