/*
 * Translates test execution records between OSLC RDF models built with Jena and the repository's
 * execution REST services. getResourceShape describes the properties a client may see or set.
 * getConceptResource reads one record and writes the properties allowed by the request URI's
 * property list and select, where a null or empty list means every property. create and update
 * walk the request's RDF statements, fill one ParametersPostExecWorkItem, post it, and only then
 * reconcile link-backed properties against the saved record. update compares the request with a
 * fresh read and sends only what differs, and delete archives the record before removing its
 * links.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.AbstractVersionResourceLifecycleManager;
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
import com.ibm.rqm.oslc.common.OslcResourceAlreadyExistException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager for the qm TestExecutionRecord type. Service lookup, shape helpers, link
 * reconciliation and custom-attribute handling are called here but defined in the base class; this
 * class supplies the property mapping for execution records.
 */
public class TestExecutionRecordLifecycleManager extends AbstractVersionResourceLifecycleManager {

    @Override
    public String getResourceType() {
        // The returned type URI is added as the rdf:type object in getConceptResource and tags
        // every PerfLog entry written by this class.
        return "http://open-services.net/ns/qm#TestExecutionRecord";
    }

    /**
     * Builds the resource shape in the model that owns the shape resource and returns that model.
     * Server-maintained properties are added only when includeReadOnlyProperties is true. In that
     * block the fourth argument to createResourceShapeProperty is always true, while every
     * property added after the block passes false. Category, priority and custom-attribute entries
     * depend on lookups against the project area, so the shape can differ between project areas.
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
        // Start time for the PerfLog entry written just before returning.
        long start = System.currentTimeMillis();

        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();
        // Services are looked up once here and handed to the category helper and the priority
        // lookups below; most of them are used only by those helpers.
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        // Two flags from the same check, one given the whole shape URI and one given only its
        // project area. The first decides whether the change-request link properties are offered;
        // the second decides whether oslc_config:component is declared.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());

        // Properties in this block can be read by clients but are not taken from them; most of
        // them also appear in the read-only list that update logs and leaves out.
        if (includeReadOnlyProperties) {
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true);

            // The creator is declared as zero or more foaf Person resources, in Either
            // representation, the same form used for the writable contributor further down.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");

            createResourceShapeProperty(true, resourceShapeResource, "dcterms:created",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");

            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");

            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", null, true);

            // rdf:type is constrained to the TestExecutionRecord type, the same URI
            // getConceptResource adds to every record it writes.
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestExecutionRecord", true);

            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
                    "http://open-services.net/ns/core#ServiceProvider");

            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
                    "http://open-services.net/ns/core#ResourceShape");

            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", null, true);

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);
            
            // Both identifiers come from the record's numeric id. getConceptResource writes
            // oslc:shortId as an integer and rqm_qm:shortIdentifier as its decimal string, so id
            // 42 yields 42 and "42".
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");

            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false,
                    "http://galbenia.net/ns/process/shapes/ProjectArea");
            // Declared only when the project area check at the top passes, matching
            // getConceptResource, which adds the component only under the same condition.
            if (isFgcEnabled) {
                createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false,
                    createComponentResourceShapeUri());
            }

            // All five result properties point at the execution-result shape of the same project
            // area. getConceptResource fills them from the execution result service and from the
            // record itself, and getPropertyLifecycleManager routes their nested reads to the
            // execution-result manager.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:producesTestResult",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(
                            resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:currentTestResult",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(
                            resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastRollupResult",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(
                            resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastPassedTestResult",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(
                            resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastFailedTestResult",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestResult", false, createResourceShapeUri(
                            resourceShapeUri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE));
            
            // The access context is read-only and a plain reference; getConceptResource adds it
            // unconditionally as its last property.
            createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", null, true);

            // The copy provenance links point back at the execution-record shape because their
            // targets are other execution records; update lists both as read-only.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestExecutionRecord", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE));

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestExecutionRecord", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE));
        }

        // Properties from here on are the ones create and update take from clients, and they are
        // declared whether or not read-only properties were requested.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor",
                "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");

        // Category properties are generated from the project area's category types, so their names
        // and number are not fixed here. The services are forwarded because the helper resolves
        // categories through them.
        createCategoryShapeProperty(resourceShapeResource, resourceShapeUri, ITestcaseExecutionRecord.ITEM_TYPE, categoryTypeRestService,
                categoryRestService, integrationService, itemService, oslcService, processService);

        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsOnTestEnvironment",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestEnvironment", false, createResourceShapeUri(
                        resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE));

        // Change-request links are left out of the shape when the project area check on the shape
        // URI is true; getConceptResource and delete skip the same links under the same check.
        if(!isPleEnabledOnProjArea) {
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:blockedByChangeRequest",
                    "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/cm#ChangeRequest", false,
                    "http://open-services.net/ns/cm#ChangeRequest", null, null, null, null, null,
                    "http://open-services.net/ns/cm#blocksTestExecutionRecord");

            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest",
                    "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/cm#ChangeRequest", false,
                    "http://open-services.net/ns/cm#ChangeRequest", null, null, null, null, null,
                    "http://open-services.net/ns/cm#relatedTestExecutionRecord");
        }
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:reportsOnTestPlan",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestPlan", false, createResourceShapeUri(
                        resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));

        // Exactly-one here matches create, which rejects a request that has zero, two or more
        // oslc_qm:runsTestCase statements.
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsTestCase",
                "http://open-services.net/ns/core#Exactly-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestCase", false, createResourceShapeUri(
                        resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));

        // Deployments are declared as zero or more AnyResource references to automation plans;
        // create and update store them as links through reconcileLinks, not as record fields.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:runsOnDeployment",
                "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/auto#AutomationPlan", false,
                "http://open-services.net/ns/auto#AutomationPlan");

        // The team area uses a fixed shape URI rather than one built from the project area, unlike
        // the test plan, case and script links.
        createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#TeamArea", false,
                "http://galbenia.net/ns/process/shapes/TeamArea");
        
        // Both start null so that a failed priority lookup still produces a
        // rqm_process:hasPriority entry, just without a default or allowed values.
        String[] allowedValues = null;
        String defaultValue = null;

        IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle(); 
        // A failure in either priority lookup is caught and logged as a warning carrying the
        // project area UUID, and shape building continues.
        try {
            defaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projectArea);
            allowedValues = getPriorityAllowedValues(priorityConfigService, integrationService, projectArea, resourceShapeResource);
        } catch(Exception e) {
            getLog().warn(com.ibm.rqm.oslc.Messages.getClientString("LifecycleManagerPriorityNotFound", 
                new Object[] { projectArea.getItemId().getUuidValue() }), e); 
        }

        // The default and allowed values gathered above are attached here; when the lookup failed
        // they are still null.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", false,
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", defaultValue, allowedValues);

        // Weight is mandatory in the shape; create and update check any supplied value with
        // Weights.isValidWeight and throw for values it refuses.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight",
                "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#integer", null, null, false);

        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:estimate",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#decimal", null, null, false);

        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:timeSpent",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#decimal", null, null, false);

        // The test schedule uses Inline representation and a local TestPhase shape URI built from
        // the service and this shape URI, unlike the item links above that use
        // createResourceShapeUri.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSchedule",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestPhase", false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestPhase"));

        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:executesTestScript",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(
                        resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE));

        // Add CA's
        createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource,
        		(ICustomAttributeRestService) getService(ICustomAttributeRestService.class));

        // Timing is logged only when OSLC performance logging is enabled; the label names this
        // method so its entries can be told apart from those of create, update, delete and
        // getConceptResource.
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestExecutionRecordLifecycleManager.getResourceShape", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }

        // The returned model owns resourceShapeResource, so every property added above is already
        // part of it.
        return model;
    }

    /**
     * Builds a new list of nineteen properties on each call, so a caller can change it without
     * affecting later calls. It leaves out, among others, the test result links, priority, weight,
     * estimate and the test schedule.
     */
    public IOslcPropertyList getPartialPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();

    IOslcProperty[] plist = new IOslcProperty[] { 
        new OslcProperty("dcterms:contributor"),
        new OslcProperty("dcterms:modified"),
        new OslcProperty("dcterms:creator"),
        new OslcProperty("dcterms:description"),
        new OslcProperty("dcterms:identifier"),
        new OslcProperty("dcterms:title"),
        new OslcProperty("oslc_qm:blockedByChangeRequest"),
        new OslcProperty("rqm_qm:category"),
        new OslcProperty("oslc_qm:runsOnTestEnvironment"),
        new OslcProperty("dcterms:created"),
        new OslcProperty("rqm_qm:runsOnDeployment"),
        new OslcProperty("oslc_qm:runsTestCase"),
        new OslcProperty("oslc_qm:reportsOnTestPlan"),
        new OslcProperty("oslc:shortId"),
        new OslcProperty("oslc_qm:relatedChangeRequest"),
        new OslcProperty("dcterms:relation"),
        new OslcProperty("oslc:instanceShape"),
        new OslcProperty("oslc:serviceProvider"),
        new OslcProperty("acp:accessControl") };

        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }

    /**
     * Returns a new two-element array on each call: the identifier and the modification time.
     */
    public String[] getPropertiesForOslcRenderer() {
        String[] properties = new String[] { "dcterms:identifier",
                "dcterms:modified" };

        return properties;
    }

    /**
     * Answers by exact, case-sensitive match against the prefixed names listed, so null, the empty
     * string and any unlisted name, including custom attributes, give false. isValidProperty
     * relies on this to accept an unlisted name in the custom-attribute namespace as a new custom
     * attribute during create. Example: "dcterms:title" gives true, while "DCTERMS:title" gives
     * false.
     */
    @Override
    public boolean isSupportedProperty(String property) {
         //filter out the custom attribute properties
        if (property != null && property.length() > 0 && 
               (property.equals("dcterms:title") ||
                property.equals("dcterms:description") ||
                property.equals("dcterms:identifier") ||
                property.equals("dcterms:creator") ||
                property.equals("dcterms:contributor") ||
                property.equals("foaf:name") ||
                property.equals("foaf:mbox") ||
                property.equals("foaf:nick") ||
                property.equals("dcterms:created") ||
                property.equals("dcterms:modified") ||
                property.equals("dcterms:relation") ||
                property.equals("rqm_qm:category") ||
                property.equals("rdf:type") ||
                property.equals("oslc:serviceProvider") ||
                property.equals("oslc:instanceShape") ||
                property.equals("oslc:shortId") ||
                property.equals("process:projectArea") ||
                property.equals("oslc_config:component") ||
                property.equals("acp:accessControl") || 
                property.equals("oslc_qm:blockedByChangeRequest") ||
                property.equals("oslc_qm:runsOnTestEnvironment") ||
                property.equals("oslc_qm:relatedChangeRequest") ||
                property.equals("oslc_qm:reportsOnTestPlan") ||
                property.equals("oslc_qm:runsTestCase") ||
                property.equals("rqm_qm:runsOnDeployment") ||
                property.equals("rqm_qm:producesTestResult") ||
                property.equals("rqm_qm:currentTestResult") ||
                property.equals("rqm_qm:lastRollupResult") ||
                property.equals("rqm_qm:lastPassedTestResult") ||
                property.equals("rqm_qm:lastFailedTestResult") ||
                property.equals("process:teamArea") ||
                property.equals("rqm_process:hasPriority") ||
                property.equals("rqm_qm:weight") ||
                property.equals("rqm_qm:estimate") ||
                property.equals("rqm_qm:timeSpent") ||
                property.equals("rqm_qm:testSchedule") ||
                property.equals("rqm_qm:copiedFrom") ||
                property.equals("rqm_qm:copiedRoot") ||
                property.equals("oslc_qm:executesTestScript") ||
                property.equals("acc:accessContext")))       
            return true;

        return false;
    }

    /**
     * Maps the link properties whose targets can be expanded to the lifecycle manager of the
     * target type: test case, test plan, test script, and the five result properties to execution
     * results. Any other property, as well as null or empty input, yields null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
        if (property != null && property.length() > 0) {
            // The service is fetched only when a non-empty property name was given.
            IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
            if (property.equals("oslc_qm:runsTestCase")) {
                return oslcService.getLifecycleManager(VersionedTestCase.ITEM_TYPE);
            } else if (property.equals("oslc_qm:reportsOnTestPlan")) {
                return oslcService.getLifecycleManager(VersionedTestPlan.ITEM_TYPE);
            } else if (property.equals("oslc_qm:executesTestScript")) {
            return oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
            } else if (property.equals("rqm_qm:producesTestResult") || property.equals("rqm_qm:currentTestResult")
                    || property.equals("rqm_qm:lastRollupResult")
                    || property.equals("rqm_qm:lastPassedTestResult")
                    || property.equals("rqm_qm:lastFailedTestResult")) {
                return oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
            }
        }
        return null;
    }

    /**
     * Creates a record from the statements whose subject is testExecutionRecord. Scalar fields are
     * read in one pass, and linked items are resolved afterwards, creating nested test plans, test
     * cases or scripts when they are given inline rather than by URI. Exactly one
     * oslc_qm:runsTestCase is required. After the post succeeds, change-request and deployment
     * links are reconciled against the saved item, and the new resource URI is returned with the
     * item's state id.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testExecutionRecord) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        Model model = testExecutionRecord.getModel();
        ITestcaseExecutionRecordRestService terRestSvc = (ITestcaseExecutionRecordRestService) getService(ITestcaseExecutionRecordRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        
        long start = System.currentTimeMillis();
        
        // get custom attributes properties from request model
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        // The custom-attribute prefix and namespace let isValidProperty recognise custom attribute
        // statements; customAttrPropsSet can grow during the loop below as new names are accepted.
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
        String customAttributeNS = getResourceShapeNameSpace(uri);
        
        // One parameter object collects every field and is posted once; fields the request does
        // not mention keep their initial values.
        ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();

        // A null predicate and a null object list every statement whose subject is the record,
        // including link and category statements that the loop only validates.
        StmtIterator stmtIter = model.listStatements(testExecutionRecord, null, (RDFNode) null);

		// Computed once and passed to the link check for each valid statement in the loop.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        // Process remaining properties
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
           
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            
            // Unknown properties are logged and skipped rather than rejected, so a request
            // carrying extra properties still creates the record.
            if(!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
                getLog().info(com.ibm.rqm.oslc.Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { namespace + name }));
                continue;
            }
        
            // Only title, description, contributor, weight, estimate and time spent are taken in
            // this loop; other accepted properties are handled by dedicated lookups after it.
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                if ("title".equals(name)) {
                    params.name = stmt.getString();
                } else if ("description".equals(name)) {
                    params.summary = stmt.getString();
                } else if ("contributor".equals(name)) {
                    // The contributor statement is resolved to a contributor handle and sent as
                    // its UUID string in params.owner.
                    IContributorHandle contributor = getContributor(stmt);
                    params.owner = contributor.getItemId().getUuidValue();
                }
            } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
                if ("weight".equals(name)) {
                    // Weight arrives as a literal string parsed with Integer.valueOf, so a
                    // non-numeric string throws NumberFormatException; a number refused by
                    // Weights.isValidWeight raises OslcInvalidXMLException naming Weight.
                    Integer weight = Integer.valueOf(stmt.getString());
                    if (Weights.isValidWeight(weight) == true) {
                        params.weight = weight;
                    } else if (weight != null) {
                        throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" }));
                    }
                } else if ("estimate".equals(name)) {
                    // Estimate and time spent are read as long literals; getConceptResource later
                    // omits either one when the stored value is below zero.
                    params.estimate = stmt.getLong();
                } else if ("timeSpent".equals(name)) {
                    params.timeSpent = stmt.getLong();
                }
            }
            
            // Handle links
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        // Category UUIDs are joined with commas, so [a, b] becomes "a,b"; with no categories
        // params.categories stays unset.
        List<String> categoryUuids = getCategoryUUIDs(testExecutionRecord, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc,
                integrationSvc, (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
        if (categoryUuids.size() > 0) {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }

        // At most one test environment is accepted, and it must be a URI that resolves to a
        // RESOURCE request; its item UUID goes to params.testConfig. Inline environments throw,
        // unlike inline plans, cases and scripts.
        Property p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
        List<Statement> envStatements = model.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
        if (envStatements.size() > 0) {
            if (envStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:runsOnTestEnvironment"); //$NON-NLS-1$   
            }
            Statement stmt = envStatements.get(0); 
            RDFNode testEnvNode = stmt.getObject();
            if (!testEnvNode.isURIResource()) {
                throw new OslcInvalidXMLException("Test Environment not specified as valid URI"); //$NON-NLS-1$
            } 
            String testEnvUriStr = stmt.getResource().getURI();
            IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
            if (testEnvUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
            }
            params.testConfig = testEnvUri.getItemId().getUuidValue();
        }
        
        // A test plan may be referenced by URI or given inline. An inline plan is created through
        // the test plan lifecycle manager in this project area as soon as it is reached, before
        // the execution record itself is posted.
        p = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
        List<Statement> planStatements = model.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
        if (planStatements.size() > 0) {
            if (planStatements.size() > 1) {
                throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestPlan"); //$NON-NLS-1$   
            }
            Statement stmt = planStatements.get(0); 
            RDFNode planObject = stmt.getObject();
            IOslcServiceUri planUri;
            if (planObject.isURIResource()) {
                String planUriStr = stmt.getResource().getURI();
                planUri = oslcService.createUri(planUriStr);
                if (planUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                    throw new OslcInvalidXMLException("invalid TestPlan link " + planUri);
                }
            } else {
                IOslcLifecycleManager testPlanLifecycleManager = oslcService.getLifecycleManager(VersionedTestPlan.ITEM_TYPE);
                IOslcServiceUri planFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedTestPlan.ITEM_TYPE);
                planUri = testPlanLifecycleManager.create(planFactoryUri, planObject.asResource());
            }
            params.testPlanItemId = planUri.getItemId().getUuidValue();
        }
        
        // Everything from here on, including the post, runs only when exactly one
        // oslc_qm:runsTestCase statement exists; zero, two or more fall through to the exception
        // at the end.
        p = model.createProperty("http://open-services.net/ns/qm#", "runsTestCase");
        List<Statement> caseStatements = model.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
        if (caseStatements.size() == 1) {
            Statement stmt = caseStatements.get(0); 
            RDFNode caseObject = stmt.getObject();
            IOslcServiceUri caseUri;
            if (caseObject.isURIResource()) {
                String caseUriStr = stmt.getResource().getURI();
                caseUri = oslcService.createUri(caseUriStr);
                if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                    throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
                }
            } else {
                // An inline test case is first created through its own lifecycle manager and
                // factory URI, and the item id of the resulting URI becomes params.testCase.
                IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(VersionedTestCase.ITEM_TYPE);
                IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedTestCase.ITEM_TYPE);
                caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
            }
            params.testCase = caseUri.getItemId().getUuidValue();
            // The team area is optional; when none is given params.teamArea stays unset.
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testExecutionRecord, model, repositoryItemService);
            if (teamAreaHandle != null) {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
            }
            // The requested priority is used first; only when it is null is the project area's
            // configured default looked up, with isNullReturnSupported set on the request.
            String priorityId = getPriorityId(uri, model, testExecutionRecord, priorityConfigRestSvc);
            params.executionPriority = priorityId;
            if (priorityId == null) {
                IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
                paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                paramsGetConfig.isNullReturnSupported = true;
                ArtifactPriorityDTO priorityDTO = priorityConfigRestSvc.getDefaultPriority(paramsGetConfig);
                // no default priority may be configured
                if (priorityDTO != null) {
                    params.executionPriority = priorityDTO.getId();
                }
            }            
            // Built from customAttrPropsSet after the statement loop, so custom attributes first
            // accepted by isValidProperty during this request are included.
            params.customAttributesJson = getCustomAttributeJSON(uri, model, testExecutionRecord, ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL,
                attrRestSvc, customAttrPropsSet);

            // The default script follows the same rules as the test plan: at most one, given by a
            // RESOURCE URI or inline, with an inline script created before the record is posted.
            p = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
            List<Statement> scriptStatements = model.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
            if (scriptStatements.size() > 0) {
                if (scriptStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript"); //$NON-NLS-1$   
                }
                Statement stmt1 = scriptStatements.get(0); // NOSONAR
                RDFNode scriptObject = stmt1.getObject();
                IOslcServiceUri scriptUri;
                if (scriptObject.isURIResource()) {
                    String scriptUriStr = stmt1.getResource().getURI();
                    scriptUri = oslcService.createUri(scriptUriStr);
                    if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestScript link " + scriptUri);
                    }
                } else {
                    IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
                    IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE);
                    scriptUri = testScriptLifecycleManager.create(scriptFactoryUri, scriptObject.asResource());
                }
                params.defaultScript = scriptUri.getItemId().getUuidValue();
            }

            // Only the first phase UUID is used, since a record holds a single phase, as getPhase
            // in getConceptResource shows; further schedule entries are ignored.
            List<String> phaseUUIDs = getTestScheduleUUIDs(uri, testExecutionRecord, model, true, querySvc, integrationSvc, processService,
                    oslcService, repositoryItemService);
            if(!phaseUUIDs.isEmpty()) {
               params.testPhase = phaseUUIDs.get(0);
            }
            
            params.rethrowOnExistingEWI = true;
            // update passes false here on the same post call, so this flag is what separates
            // creating a work item from changing one.
            params.newExecutionWorkItem = true;
            params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            // Stays null until the post returns the saved record; the link reconciliation below
            // needs that saved item.
            ITestcaseExecutionRecord ter = null;
           
            // Save the new TestcaseExecutionRecord
            try {
                ter = terRestSvc.postWorkItem(params);
            }
            catch (DuplicateResourceException e) {
                // The existing record's id is turned into its resource URI and reported, with its
                // item type name, in OslcResourceAlreadyExistException.
                ITestcaseExecutionRecord existingEWI = (ITestcaseExecutionRecord) e.getItem();
                IOslcServiceUri alreadyExistUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE,
                        existingEWI.getItemId());
                throw new OslcResourceAlreadyExistException(existingEWI.getItemType().getName(), alreadyExistUri);
            }

            // Links are written only now because they attach to the saved record ter, which does
            // not exist before the post.
            p = model.createProperty("http://open-services.net/ns/qm#", "blockedByChangeRequest");
            reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.ewiblockingdefect", ter, testExecutionRecord, p, uri.getProjectAreaHandle(), true);

            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "runsOnDeployment");
            reconcileLinks("com.ibm.rqm.execution.linktype.runsondeployment", ter, testExecutionRecord, p, uri.getProjectAreaHandle(), true);

            p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
            reconcileCmIntegrationLinks(uri, "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest", ter, testExecutionRecord, p,
                    uri.getProjectAreaHandle(), true);

            // The new URI carries the saved item's state id, which a later update can take from
            // its URI as params.ewiStateId.
            IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), ITestcaseExecutionRecord.ITEM_TYPE, ter.getItemId());
            newUri.setStateId(CommonUtils.resolveStateId(ter, repositoryItemService));

            if (PerfLog.isOslcEnabled()) {
                PerfLog.log_oslc(getResourceType(), "TestExecutionRecordLifecycleManager.create", (System.currentTimeMillis() - start)); //$NON-NLS-1$
            }

            return newUri;
        }
        // Reached when the request has no oslc_qm:runsTestCase or has more than one; the execution
        // record has not been posted at this point.
        throw new OslcInvalidXMLException("Must be exactly one property: oslc_qm:runsTestCase");
    }

    /**
     * Archives the record rather than removing it, then removes its links. Change-request link
     * lists are read before the archive call and passed on, and their removal is skipped when the
     * project area check is true, as in the shape. Deployment links are removed in every case.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestcaseExecutionRecordRestService testExecutionRecordRestSvc = (ITestcaseExecutionRecordRestService) getService(ITestcaseExecutionRecordRestService.class);

        long start = System.currentTimeMillis();

        ITestcaseExecutionRecord testER = getTestExecutionRecord(uri);

        ITestcaseExecutionRecordRestService.ParamsArchive params = new ITestcaseExecutionRecordRestService.ParamsArchive();
        params.archive = true;
        params.uuid_ewi = testER.getItemId().getUuidValue();

        String[] wiRefs = getCRLinks(uri, "blockedByChangeRequest");
        String[] relWiRefs = getCRLinks(uri, "relatedChangeRequest");
        testExecutionRecordRestSvc.postArchiveEWI(params);

        if (!isPLEEnabledInProjectArea(uri)) {
            deleteCmIntegrationCRLinks(testER, "com.ibm.rqm.execution.linktype.ewiblockingdefect", "blockedByChangeRequest",
                    wiRefs);

            deleteCmIntegrationCRLinks(testER, "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest", "relatedChangeRequest",
                    relWiRefs);
        }

        deleteLinks("com.ibm.rqm.execution.linktype.runsondeployment", testER, "rqm_qm:runsOnDeployment");

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestExecutionRecordLifecycleManager.delete", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
    }

    /**
     * State id of the stored record; update calls this when the request URI carries none. Only
     * RESOURCE URIs are accepted, and anything else throws IllegalArgumentException before any
     * lookup.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException,
            IllegalArgumentException {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        }
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        UUID stateId = CommonUtils.resolveStateId(getTestExecutionRecord(uri), repositoryItemService);

        return stateId;
    }

    /**
     * Builds a new query support object on each call, rooted at the execution record query model
     * and given the services it needs to resolve contributors, links, priorities, custom
     * attributes and items.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        return new TestExecutionRecordQuerySupport(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT, oslcService,
                contributorService, linkService, integrationService, priorityConfigRestSvc, processService, attrRestSvc, itemSvc);
    }

    /**
     * Writes the record as RDF into model and returns its subject. Most properties are guarded by
     * the same test: the property list and the select must each be null, empty or name the
     * property. For example, with select {dcterms:title} and no property list, title is written
     * but created, creator and the links are not. The helper-added properties near the end, such
     * as access control, project and team area, priority, copy links, custom attributes and test
     * schedule, are called regardless of those lists.
     */
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException {
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
                .getServiceLibrary(ILinkServiceLibrary.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        IExecutionResultService executionResultService = (IExecutionResultService) getService(IExecutionResultService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle()); 

        long start = System.currentTimeMillis();

        ITestcaseExecutionRecord testER = getTestExecutionRecord(uri);

        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();

        // The subject is the request's concept URI, which is also written as the
        // dcterms:identifier literal below.
        Resource executionRecord = model.createResource(uri.getConceptResourceURI());

        Resource root = model.createResource(getResourceType());
        executionRecord.addProperty(RDF.type, root);

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:contributor")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:contributor"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
            // dcterms:contributor carries the record's owner, while dcterms:creator below carries
            // its originator; both go through addContributorToResource.
            addContributorToResource(executionRecord, model, property, testER.getOwner());
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:created")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:created"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "created");
            executionRecord.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(testER.getCreationDate()));
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:creator")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:creator"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
            addContributorToResource(executionRecord, model, property, testER.getOriginator());
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:identifier")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:identifier"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            executionRecord.addLiteral(property,uri.getConceptResourceURI());
            
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:modified")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:modified"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
            executionRecord.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(testER.modified()));
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:title")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:title"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            executionRecord.addLiteral(property, testER.getName());
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:description")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:description"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");
            // A null summary is written as an empty literal, so a selected description is always
            // present.
            if (testER.getSummary() != null) {
                executionRecord.addLiteral(property, testER.getSummary());
            } else {
                executionRecord.addLiteral(property, ""); //$NON-NLS-1$
            }
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:category")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:category"))) {
            addCategoriesToResource(testER.getCollections(), executionRecord, itemSvc, integrationSvc);
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc:instanceShape")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc:instanceShape"))) {
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            executionRecord.addProperty(property, instanceShapeResource);
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc:serviceProvider")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc:serviceProvider"))) {
            addServiceProvider(executionRecord, uri, oslcService);
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("dcterms:relation")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("dcterms:relation"))) {
            // The relation points to the reportable URL built from the numeric id, the same URL
            // that resolveReportableResourceUri returns.
            URI targetUri = createReportableResourceUrl(uri, testER.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement linkStatement = model.createStatement(executionRecord, property, reportableResource);
            model.add(linkStatement);
        }

       // shortId is an internal numeric sequenceId for the TCER (aka WorkItem),
       // does not correspond to identifier
       if ((propertyList == null || propertyList.isEmpty() ||
            propertyList.hasProperty("oslc:shortId")) &&
           (select == null || select.isEmpty() ||
            select.hasProperty("oslc:shortId"))) {
           Property property = model.createProperty("http://open-services.net/ns/core#",
                                                    "shortId");
           // Boxed as Integer so the literal is typed as an integer, while shortIdentifier below
           // writes the same id as a plain string.
           executionRecord.addLiteral(property, new Integer(testER.getId()));
       }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:shortIdentifier")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:shortIdentifier"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
            executionRecord.addLiteral(property, Integer.toString(testER.getId()));
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:blockedByChangeRequest")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:blockedByChangeRequest"))) {
            
        	// Change-request links are stored pointing at the record, so findLinksTo is used and
        	// the change request is the link source. Only URI references with a non-null URI are
        	// emitted, and a label is added as a reification only when includeReifications is set
        	// and the reference has a comment.
        	if(!(isPLEEnabledInProjectArea(uri))) {
	            Property property = model.createProperty("http://open-services.net/ns/qm#", "blockedByChangeRequest");
	            List<ILink> existingLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.ewiblockingdefect", testER, linkServiceLibrary);
	            for (ILink defectLink : existingLinks) {
	                IReference defectReference = defectLink.getSourceRef();
	                if (defectReference.isURIReference()) {
	                    URI defectUri = ((IURIReference) defectReference).getURI();
	                    if (defectUri != null) {
	                        Resource changeRequestResource = model.createResource(defectUri.toString());
	                        Statement linkStatement = model.createStatement(executionRecord, property, changeRequestResource);
	                        model.add(linkStatement);
	                        
	                        String label = defectReference.getComment();
	                        if (includeReifications && label != null) {
	                            addLinkLabel(linkStatement, label.toString(), model);
	                        }
	                    }
	                }
	            }
        	} else {
        		// With the project area check true, links are not read. A request that names the
        		// property is logged, while the default case of null or empty lists leaves it out
        		// silently.
        		if((propertyList != null && propertyList.hasProperty("oslc_qm:blockedByChangeRequest")) || 
        				(select != null && select.hasProperty("oslc_qm:blockedByChangeRequest"))) {
        			getLog().info(com.ibm.rqm.oslc.Messages.getClientString("LifecycleManagerPropertyUnsupported", 
        					new Object[] { "http://open-services.net/ns/qm#blockedByChangeRequest" }));
        		}
        	}
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:runsOnTestEnvironment"))) {
            // A missing configuration handle, or a null result when fetching the environment,
            // leaves the property out.
            AssetConfigurationHandle envHandle = testER.getConfiguration();
            if (envHandle != null) {
                AssetConfiguration env = (AssetConfiguration) getSubItemFromRepository(envHandle);
                if(env != null) {
                    Property property = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
                    IOslcServiceUri testEnvUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE, env.getItemId());
                    Resource testEnvResource = model.createResource(testEnvUri.toString());
                    executionRecord.addProperty(property, testEnvResource);
                }
            }
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:relatedChangeRequest"))) {
        	// Same handling as blockedByChangeRequest, applied to the related-change-request link
        	// type.
        	if(!(isPLEEnabledInProjectArea(uri))) {
        		Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
	            List<ILink> existingLinks = Util.findLinksTo("com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest", testER, linkServiceLibrary);
	            for (ILink link : existingLinks) {
	                IReference linkReference = link.getSourceRef();
	                if (linkReference.isURIReference()) {
	                    URI linkUri = ((IURIReference) linkReference).getURI();
	                    if (linkUri != null) {
	                        Resource changeRequestResource = model.createResource(linkUri.toString());
	                        Statement linkStatement = model.createStatement(executionRecord, property, changeRequestResource);
	                        model.add(linkStatement);
	                        
	                        String label = linkReference.getComment();
	                        if (includeReifications && label != null) {
	                            addLinkLabel(linkStatement, label.toString(), model);
	                        }
	                    }
	                }
	            }
        	} else {
        		if((propertyList != null && propertyList.hasProperty("oslc_qm:relatedChangeRequest")) || 
        				(select != null && select.hasProperty("oslc_qm:relatedChangeRequest"))) {
        			getLog().info(com.ibm.rqm.oslc.Messages.getClientString("LifecycleManagerPropertyUnsupported", 
        					new Object[] { "http://open-services.net/ns/qm#relatedChangeRequest" }));
        		}
        	}
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:reportsOnTestPlan"))) {
	     // Test plan and test case links are written as plain references to their resource URIs in
	     // this project area and are not expanded here.
	     IVersionedTestPlanHandle vtpHandle = testER.getTestPlan();
            if (vtpHandle != null) {
                Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
                IOslcServiceUri tpUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                        VersionedTestPlan.ITEM_TYPE, vtpHandle.getItemId());
                Resource testplanResource = model.createResource(tpUri.toString());
                executionRecord.addProperty(property, testplanResource);
            }
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:runsTestCase")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:runsTestCase"))) {
            IVersionedTestCaseHandle vtcHandle = testER.getTestCase();
            if (vtcHandle != null) {
                Property property = model.createProperty("http://open-services.net/ns/qm#", "runsTestCase");
                IOslcServiceUri testcaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                        VersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
                Resource tc = model.createResource(testcaseUri.toString());
                executionRecord.addProperty(property, tc);
            }
        }

        if ((propertyList == null || 
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:runsOnDeployment")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:runsOnDeployment"))) {
            // Deployment links go from the record outward, so findLinksFrom is used and the target
            // URI is read from the link's target reference; with includeReifications the reference
            // comment is added as the label.
            List<ILink> existingLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.runsondeployment", testER, linkServiceLibrary);
            for (ILink link : existingLinks) {
                IReference ref = link.getTargetRef();
                String targetUri = ref.getLink().getTargetRef().createURI().toString();
                Resource deploymentResource = model.createResource(targetUri);
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "runsOnDeployment");
                Statement linkStatement = model.createStatement(executionRecord, property, deploymentResource);
                model.add(linkStatement);
                if (includeReifications) {
                    addLinkLabel(linkStatement, ref.getComment(), model);
                }
            }
        }

        // Sets the state id on the caller's URI only when it has none, so an id the caller
        // supplied is kept.
        if (uri.getStateId() == null) {
            uri.setStateId(CommonUtils.resolveStateId(testER, itemSvc));
        }
        
        addAccessControl(executionRecord, uri, oslcService); 
        
        // Project area, component and team area are added after the guarded blocks; the component
        // is added only when the project area check made at the top of the method is true.
        addProjectAreaToResource(uri, executionRecord, processService);
        if(isFgcEnabled) {
            addComponentToResource(uri, executionRecord, testER);
        }
        addTeamAreaToResource(uri, testER.getProcessArea(), executionRecord, processService);
        addHasPriorityProperty(testER.getExecutionPriority(), executionRecord, uri, integrationSvc, priorityConfigRestSvc, processService);
        addCopiedFromAndCopiedRootProperties(testER, testER.getCopiedRoot(), testER.getCopiedFrom(), executionRecord, uri, includeReifications, 
        ITestcaseExecutionRecord.ITEM_TYPE,itemSvc,oslcService);

        addCustomAttributeToResource(testER, uri, executionRecord, itemSvc);
        
        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:weight")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:weight"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
            // Weight is written whenever it is selected, with no unset check, matching its
            // Exactly-one shape entry.
            executionRecord.addLiteral(property, new Integer(testER.getWeight()));
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:estimate")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:estimate"))) {
            // A negative value means no estimate: -1 is omitted, while 0 is written as 0. Time
            // spent below follows the same rule.
            if (testER.getEstimate() > -1) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "estimate");
                // Boxed as Long so the literal is typed as a long integer value.
                executionRecord.addLiteral(property, new Long(testER.getEstimate()));
            }
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:timeSpent")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:timeSpent"))) {
            if (testER.getTimeSpent() > -1) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "timeSpent");
                executionRecord.addLiteral(property, new Long(testER.getTimeSpent()));
            }
        }
        
        // The record's single phase is wrapped in a one-element array for the shared schedule
        // helper, which is called regardless of the property list and select.
        ITestPhaseHandle phaseHandle = testER.getPhase();
        addTestScheduleToResource(new ITestPhaseHandle[] {phaseHandle}, uri, executionRecord, integrationSvc, contribSvc, itemSvc,
                processService, oslcService);
        
        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("oslc_qm:executesTestScript")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("oslc_qm:executesTestScript"))) {
            IVersionedExecutionScriptHandle vtsHandle = testER.getVDefaultScript();
            // The script is written as a plain reference unless the property list or select gives
            // nested properties for oslc_qm:executesTestScript. In that case the script is read
            // through its own manager with those nested lists, and its whole model is merged into
            // this one, so the script appears inline, for instance for an OSLC select of the form
            // oslc_qm:executesTestScript{dcterms:title}.
            if (vtsHandle != null) {
                // propertyList and select may be null here, as the guards above allow.
                IOslcProperty testScriptProperty = (propertyList == null) ? null : propertyList.getProperty("oslc_qm:executesTestScript");
                IOslcPropertyList nestedProperties = (testScriptProperty == null) ? null : testScriptProperty.getNestedProperties();
                IOslcProperty testScriptSelect = (select == null) ? null : select.getProperty("oslc_qm:executesTestScript");
                IOslcPropertyList nestedSelects = (testScriptSelect == null) ? null : testScriptSelect.getNestedProperties();
                
                Property execTestScriptProperty = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
                IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
                IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE, vtsHandle.getItemId());
                Resource testScriptResource = null;
                if (nestedProperties == null && nestedSelects == null) {
                    testScriptResource = model.createResource(scriptUri.toString());
               	} else {
               		scriptUri.setPropertyList(nestedProperties);
               		scriptUri.setSelect(nestedSelects);
               		testScriptResource = (Resource) testScriptLifecycleManager.read(scriptUri, includeReifications);
               		model.add(testScriptResource.getModel());
               	}
		        executionRecord.addProperty(execTestScriptProperty, testScriptResource);
	        }
	    }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:producesTestResult")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:producesTestResult"))) {
            // Every execution result found for this record is added as a separate
            // rqm_qm:producesTestResult value, with the same inline-or-reference choice as the
            // script.
            IExecutionResultHandle[] handles = executionResultService.findExecutionResultWithTestcaseExecutionRecord(
                    (ITestcaseExecutionRecordHandle) testER.getItemHandle(), false, uri.getProjectAreaHandle());
            addTestResultProperties(handles, executionRecord, uri, includeReifications, "rqm_qm:producesTestResult",
                    "http://galbenia.net/ns/qm/rqm#", "producesTestResult", oslcService); //$NON-NLS-1$ 
        }
        
        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:currentTestResult")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:currentTestResult"))) {
            // A null current result gives a one-element array holding null, which
            // addTestResultProperties skips, so the property is then absent.
            IExecutionResultHandle[] handles = new IExecutionResultHandle[] { testER.getCurrentResult(itemSvc) };
            addTestResultProperties(handles, executionRecord, uri, includeReifications, "rqm_qm:currentTestResult",
                    "http://galbenia.net/ns/qm/rqm#", "currentTestResult", oslcService); //$NON-NLS-1$ 
        }
        
        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:lastRollupResult")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:lastRollupResult"))) {
            // The rollup result is written only when its handle is non-null and resolves to an
            // item that is not archived.
            IExecutionResultHandle handle = testER.getLastRollupResult(itemSvc);
            IExecutionResult rollupResult = null;
            if (handle != null) {
                // The item is fetched so that isArchived can be checked; the other result
                // properties are written from their handles without such a fetch.
                rollupResult = (IExecutionResult) getSubItemFromRepository(handle);
                if (rollupResult != null && !rollupResult.isArchived()) {
                    IExecutionResultHandle[] handles = new IExecutionResultHandle[] { handle };
                    addTestResultProperties(handles, executionRecord, uri, includeReifications,
                            "rqm_qm:lastRollupResult", "http://galbenia.net/ns/qm/rqm#", "lastRollupResult", oslcService); //$NON-NLS-1$ 
                }
            }
        }
        
        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:lastPassedTestResult")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:lastPassedTestResult"))) {
            // The last passed and last failed results are found by execution state id; when none
            // exists the null handle is skipped and the property is absent.
            IExecutionResultHandle handle = executionResultService.findLastExecutionResultInTCERWithStateId(
                    (ITestcaseExecutionRecordHandle) testER.getItemHandle(), false,
                    false, uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.PASSED.getId());
            IExecutionResultHandle[] handles = new IExecutionResultHandle[] { handle };
            addTestResultProperties(handles, executionRecord, uri, includeReifications, "rqm_qm:lastPassedTestResult",
                    "http://galbenia.net/ns/qm/rqm#", "lastPassedTestResult", oslcService); //$NON-NLS-1$ 
        }

        if ((propertyList == null ||
                propertyList.isEmpty() || 
                propertyList.hasProperty("rqm_qm:lastFailedTestResult")) &&
                (select == null ||
                select.isEmpty() || 
                select.hasProperty("rqm_qm:lastFailedTestResult"))) {
            IExecutionResultHandle handle = executionResultService.findLastExecutionResultInTCERWithStateId(
                    (ITestcaseExecutionRecordHandle) testER.getItemHandle(), false, 
                    false,
                    uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.FAILED.getId());
            IExecutionResultHandle[] handles = new IExecutionResultHandle[] { handle };
            addTestResultProperties(handles, executionRecord, uri, includeReifications, "rqm_qm:lastFailedTestResult",
                    "http://galbenia.net/ns/qm/rqm#", "lastFailedTestResult", oslcService); //$NON-NLS-1$ 
        }
        
        // Added unconditionally, after every property block.
        addProjectAccessContextToResource(uri, executionRecord, processService);

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestExecutionRecordLifecycleManager.getConceptResource", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
        // The returned subject lives in the caller's model, which also holds any script or result
        // models merged in above.
        return executionRecord;
    }

    /**
     * Applies only what changed: the request is compared with a fresh read of the record, and
     * fields are taken from statements that are new in the request. The property list limits which
     * fields are considered, an empty list meaning all. The record is posted in every case, with
     * incrementStateOnly set when nothing changed. Links are then reconciled from the full
     * request, and the URI receives the new state id.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource testExecutionRecord) throws OslcLifecycleOperationException,
            TeamRepositoryException {
        ITestcaseExecutionRecordRestService testExecutionRecordRestSvc = (ITestcaseExecutionRecordRestService) getService(ITestcaseExecutionRecordRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        // Used as a filter throughout: an empty list means every supported property, while a
        // non-empty list restricts the update to the names it holds.
        IOslcPropertyList propertyList = uri.getPropertyList();
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        long start = System.currentTimeMillis();

        Model model = testExecutionRecord.getModel();
        // Validated against the request model before any comparison or write happens.
        validatePropertyList(uri , propertyList, model);
        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);

        StmtIterator fullstmtIter = model.listStatements(testExecutionRecord, null, (RDFNode) null);
        // The link check runs on the whole request rather than only the changes, so a link type is
        // checked even when its value equals the stored one.
        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);
        
        final String[] readOnlyProperties = new String[] { 
				"dcterms:created",
				"dcterms:creator",
				"dcterms:identifier",
				"dcterms:modified",
				"dcterms:relation", 
				"rdf:type",
				"acp:accessControl",
				"acc:accessContext",
				"oslc:instanceShape",
				"oslc:serviceProvider",
				"oslc:shortId",
                "rqm_qm:orderIndex",
				"process:projectArea",
                // For fgc enabled project area
                "oslc_config:component",
				"rqm_qm:producesTestResult",
				"rqm_qm:currentTestResult",
				"rqm_qm:lastRollupResult",
				"rqm_qm:lastPassedTestResult",
				"rqm_qm:lastFailedTestResult",
		        "rqm_qm:copiedFrom",
		        "rqm_qm:copiedRoot"
        };
        // Read-only names found in the property list are only logged; none of them is read into
        // params below.
        for (int i = 0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i])) {
                getLog().info(com.ibm.rqm.oslc.Messages.getClientString("LifecycleManagerReadOnlyProperty", 
                    new Object[] { readOnlyProperties[i] }));
            }
        }

        boolean resourceModified = false;
        
    	// The current state is read with reifications, so link labels are part of the model that
    	// the request is compared against.
    	Resource currentTcer = read(uri, true);
    	Model currentTcerModel = currentTcer.getModel();
        // diffModel holds request statements missing from the current record, that is new or
        // changed values; reverseDiffModel holds current statements missing from the request, that
        // is old or removed values. Example: stored title "A" and requested title "B" put title
        // "B" in diffModel and title "A" in reverseDiffModel, while an unchanged description
        // appears in neither.
        Model diffModel = model.difference(currentTcerModel);
        Model reverseDiffModel = currentTcerModel.difference(model);
        // diffModel gets the default prefixes and then each request prefix it lacks, without
        // overriding prefixes already set, so prefixed names such as custom attribute keys resolve
        // in the diff as they do in the request.
        RdfUtils.setDefaultNSValues(diffModel);
        for(String prefix: model.getNsPrefixMap().keySet()) {
            if(!diffModel.getNsPrefixMap().containsKey(prefix)){
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }
        // get only modified custom attributes
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);
       
        // Fields left unset here keep their initial values in the post; resourceModified records
        // whether any field was filled.
        ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem params = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();
        
        // Only changed statements are walked, so resending an unchanged title sets neither
        // params.name nor resourceModified.
        StmtIterator stmtIter = diffModel.listStatements(testExecutionRecord, null, (RDFNode) null);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            
            // checkProperty filters the diff's statements before any field is read from them.
            if(!checkProperty(diffModel, property, customAttrPropsSet)) {
                continue;
            }
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                // Each field is taken only when the property list is empty or names it. Example:
                // with the list {dcterms:title}, a changed description in the request is ignored.
                if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
                    params.name = stmt.getString();
                    resourceModified = true;
	            } else if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) {
	                params.summary = stmt.getString();
	                resourceModified = true;
	            } else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
                    params.owner = getContributor(stmt).getItemId().getUuidValue();
                    resourceModified = true;
	            }
	        } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
                if ("weight".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight"))) {
                    // Same parsing and validation as in create, applied only when the weight
                    // changed.
                    Integer weight = Integer.valueOf(stmt.getString());
                    if (Weights.isValidWeight(weight) == true) {
                        params.weight = weight;
                        resourceModified = true;
                    } else if (weight != null) {
                        throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" }));
                    }
                } else if ("estimate".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:estimate"))) {
                    params.estimate = stmt.getLong();
                    resourceModified = true;
                } else if ("timeSpent".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:timeSpent"))) {
                    params.timeSpent = stmt.getLong();
                    resourceModified = true;
                }
            }
        }
       
        // The stored record supplies the category baseline, the current default script and the
        // process area used below.
        ITestcaseExecutionRecord ter = getTestExecutionRecord(uri);
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
	        // Pass up the categories as comma separated SUUID's to be added and removed.
	        AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details =
	                getCategoryAddRemoveDetails(ter, testExecutionRecord, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc, integrationSvc,
	                        (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
	        
	        // With additions, only the added UUIDs are sent, comma joined; with removals and no
	        // additions, an empty string is sent. Example: adding [x, y] and removing [z] gives
	        // "x,y".
	        if (details.addUUIDs.length > 0) {
	            params.categories = StringUtils.join(details.addUUIDs, ',');
	        } else if (details.removeUUIDs.length > 0) {
	        	params.categories = ""; //$NON-NLS-1$
	        }
	        
	        // A category change alone is enough to count as a modification.
	        if (details.isAddedOrRemoved == true) {
	        	resourceModified = true;
	        }	        
        }

        // Only a changed environment is sent, checked as in create; an environment equal to the
        // stored one produces no statement in the diff and so sends nothing.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) {
            Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
            List<Statement> envStatements = diffModel.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
            if (envStatements.size() > 0) {
                if (envStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:runsOnTestEnvironment"); //$NON-NLS-1$   
                }
                Statement stmt = envStatements.get(0); 
                RDFNode testEnvNode = stmt.getObject();
                if (!testEnvNode.isURIResource()) {
                    throw new OslcInvalidXMLException("Test Environment not specified as valid URI"); //$NON-NLS-1$
                } 
                String testEnvUriStr = stmt.getResource().getURI();
                IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
                if (testEnvUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                    throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
                }
                params.testConfig = testEnvUri.getItemId().getUuidValue();
                resourceModified = true;
            }
        }
        
        // Same rules as in create, but the plan is read from the diff, so an unchanged plan is
        // neither resolved nor resent.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) {
            Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
            List<Statement> planStatements = diffModel.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
            if (planStatements.size() > 0) {
                if (planStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestPlan"); //$NON-NLS-1$   
                }
                Statement stmt = planStatements.get(0); 
                RDFNode planObject = stmt.getObject();
                IOslcServiceUri planUri;
                if (planObject.isURIResource()) {
                    String planUriStr = stmt.getResource().getURI();
                    planUri = oslcService.createUri(planUriStr);
                    if (planUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestPlan link " + planUri);
                    }
                } else {
                    IOslcLifecycleManager testPlanLifecycleManager = oslcService.getLifecycleManager(VersionedTestPlan.ITEM_TYPE);
                    IOslcServiceUri planFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedTestPlan.ITEM_TYPE);
                    planUri = testPlanLifecycleManager.create(planFactoryUri, planObject.asResource());
                }
                params.testPlanItemId = planUri.getItemId().getUuidValue();
                resourceModified = true;
            }
        }
        
        // Unlike create, zero statements are allowed here and send no test case; two or more still
        // throw.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsTestCase")) {
            Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "runsTestCase");
            List<Statement> caseStatements = diffModel.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
            if (caseStatements.size() > 0) {
                if (caseStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:runsTestCase"); //$NON-NLS-1$   
                }
                Statement stmt = caseStatements.get(0); 
                RDFNode caseObject = stmt.getObject();
                IOslcServiceUri caseUri;
                if (caseObject.isURIResource()) {
                    String caseUriStr = stmt.getResource().getURI();
                    caseUri = oslcService.createUri(caseUriStr);
                    if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
                    }
                } else {
                    IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(VersionedTestCase.ITEM_TYPE);
                    IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedTestCase.ITEM_TYPE);
                    caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
                }
                params.testCase = caseUri.getItemId().getUuidValue();
                resourceModified = true;
            }
        }

        // Priority is read from the diff; a null or empty id is not sent.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) {
            String priority = getPriorityId(uri, diffModel, testExecutionRecord, priorityConfigRestSvc);
            if (priority != null && !priority.isEmpty()) {
                params.executionPriority = priority;
                resourceModified = true;
            }
        } 
       
        Set<String> modifiedAttributes = null;
        // With an explicit property list, only the custom attributes it names are processed; with
        // an empty list, every changed custom attribute is.
        if(!propertyList.isEmpty()) {
            modifiedAttributes = new HashSet<String>();
            for(String attributeKey: customAttrPropsSet) {
                if(propertyList.hasProperty(attributeKey)) {
                    modifiedAttributes.add(attributeKey);
                }
                
            }
        } else {
            modifiedAttributes = customAttrPropsSet;
        }
        if(!modifiedAttributes.isEmpty()) {
            // Added or changed values come from the diff, and old or removed values come from the
            // reverse diff. When either array is non-empty, the custom attribute array built from
            // the current model is rebuilt and sent.
            JSONArray addedUpdatedCustomAttributesJSONArray =
                getCustomAttributeJSONArray(uri, diffModel, testExecutionRecord, ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL,
                    attrRestSvc, modifiedAttributes);
            JSONArray removedUpdatedCustomAttributesJSONArray =
                getCustomAttributeJSONArray(uri, reverseDiffModel, testExecutionRecord, ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL,
                    attrRestSvc, modifiedAttributes);
 
            if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {
               JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTcerModel, testExecutionRecord,
                   ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL, attrRestSvc, customAttrPropsSet);
               
               // Removal runs before merge: a value changed from 2 to 3 appears as 2 in the
               // removed array and 3 in the added one, so the old entry is taken out before the
               // new one is merged in.
               removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
               mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);
               
               // An empty rebuilt array is sent as an empty string.
               params.customAttributesJson = customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : "";
               
               resourceModified = true;
            }
        }

        // The stored default script is preset so that it is resent unchanged unless the request
        // changes it below.
        if(ter.getVDefaultScript() != null) {
            params.defaultScript = ter.getVDefaultScript().getItemId().getUuidValue();
        }
        // Same rules as the plan and case above; a changed inline script is created before the
        // record is posted.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:executesTestScript")) {
            Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
            List<Statement> scriptStatements = diffModel.listStatements(testExecutionRecord, p, (RDFNode) null).toList();
            if (scriptStatements.size() > 0) {
                if (scriptStatements.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript"); //$NON-NLS-1$   
                }
                Statement stmt = scriptStatements.get(0); 
                RDFNode scriptObject = stmt.getObject();
                IOslcServiceUri scriptUri;
                if (scriptObject.isURIResource()) {
                    String scriptUriStr = stmt.getResource().getURI();
                    scriptUri = oslcService.createUri(scriptUriStr);
                    if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestScript link " + scriptUri);
                    }
                } else {
                    IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
                    IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE);
                    scriptUri = testScriptLifecycleManager.create(scriptFactoryUri, scriptObject.asResource());
                }
                params.defaultScript = scriptUri.getItemId().getUuidValue();
                resourceModified = true;
            }
	    }
        
        // Only the first schedule UUID from the diff is used, as in create.
        if(propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule")) {
            List<String> phaseUUIDs = getTestScheduleUUIDs(uri, testExecutionRecord, diffModel, true, querySvc, integrationSvc, processService,
                    oslcService, repositoryItemService);
            if(!phaseUUIDs.isEmpty()) {
                params.testPhase = phaseUUIDs.get(0);
                resourceModified = true;
            }
        } 
        
        // false marks a change to the existing item named by params.itemId, where create passes
        // true.
        params.newExecutionWorkItem = false;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // The stored team area is preset only when the record's process area is a team area; a
        // team area found in the diff replaces it below.
        if(ter.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
            params.teamArea = ter.getProcessArea().getItemId().getUuidValue();
        }
        
        if(propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) {
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testExecutionRecord, diffModel, repositoryItemService);
            if (teamAreaHandle != null) {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }

        // The state id from the request URI is preferred; without one, the current stored state id
        // is used.
        params.itemId = uri.getItemId();
        if (uri.getStateId() != null) {
            params.ewiStateId = uri.getStateId();
        } else {
            params.ewiStateId = getCurrentStateId(uri);
        }
        // When nothing was filled in, the post is still made with incrementStateOnly true, for
        // example for a request that changes only links.
        params.incrementStateOnly = !resourceModified;
        
        // ter is replaced by the saved record returned by the post, and the links below are
        // reconciled against it.
        ter = testExecutionRecordRestSvc.postWorkItem(params);
        
        // Links are reconciled from the full request model, not the diff, so the complete
        // requested link set is passed on; the final argument is false here, where create passes
        // true.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:blockedByChangeRequest")) {
            Property property = model.createProperty("http://open-services.net/ns/qm#", "blockedByChangeRequest");
            reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.ewiblockingdefect", ter, testExecutionRecord, property, uri.getProjectAreaHandle(), false);
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) {
            Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
            reconcileCmIntegrationLinks(uri, "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest", ter, testExecutionRecord, property, uri.getProjectAreaHandle(), false);
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:runsOnDeployment")) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "runsOnDeployment");
            reconcileLinks("com.ibm.rqm.execution.linktype.runsondeployment", ter, testExecutionRecord, property, uri.getProjectAreaHandle(), false);
        }
        
        // The caller's URI receives the saved record's new state id.
        uri.setStateId(CommonUtils.resolveStateId(ter, repositoryItemService));
        
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestExecutionRecordLifecycleManager.update", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
        
        // Returns the incoming resource, not a fresh read of the saved record.
        return testExecutionRecord;
    }

    
    /**
     * Allow-list called by create: a property is valid when its namespace and local name appear in
     * the fixed lists, when it is in the RDF namespace, or when it is a custom attribute. For the
     * custom-attribute namespace, a known prefixed name is valid, and with isCreate an unknown
     * name that isSupportedProperty rejects is added to customAttrPropsSet and accepted, changing
     * the caller's set. Example: prefix "ca" and name "severity" give "ca:severity".
     */
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet, String customAttributeNSPrefix,
    		String customAttributeNS) {
    	boolean validProperty = false;
    	String namespace = p.getNameSpace();
		String name = p.getLocalName();
        
		if ("http://purl.org/dc/terms/".equals(namespace)) {
		    if ("title".equals(name) ||
		        "description".equals(name) ||
		        "contributor".equals(name)) {
		    	validProperty = true;
		    }
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
		    if ("blockedByChangeRequest".equals(name) ||
		        "runsOnTestEnvironment".equals(name) ||
		        "relatedChangeRequest".equals(name) ||
		        "reportsOnTestPlan".equals(name) ||
		        "runsTestCase".equals(name) ||
		        "executesTestScript".equals(name)) {
		    	validProperty = true;
		    }
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
		    if ("category".equals(name) ||
		        "runsOnDeployment".equals(name) ||
		        "weight".equals(name) ||
		        "estimate".equals(name) ||
		        "timeSpent".equals(name) ||
		        "copiedFrom".equals(name) ||
		        "copiedRoot".equals(name) || 
                "testSchedule".equals(name)) {
		    	validProperty = true;
		    }
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {
		    if ("hasPriority".equals(name)) {
		    	validProperty = true;
		    }
        } else if ("http://galbenia.net/ns/process#".equals(namespace)) {
            // Project and team area are accepted here; create reads the team area through
            // getTeamArea after its statement loop.
            if ("projectArea".equals(name) || "teamArea".equals(name)) {
            validProperty = true;
      } 
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
		    // Any property in the RDF namespace, such as rdf:type, is accepted without looking at
		    // its local name.
		    validProperty = true;
		} else if (customAttributeNS.equals(namespace)) {
            StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
            fullPropName.append(":");
            fullPropName.append(name);
            if(customAttrPropsSet.contains(fullPropName.toString())) {
                validProperty = true;
            } else if(isCreate && !isSupportedProperty(fullPropName.toString())) { // process create only
                // Recording the new name lets later statements with the same name pass the
                // contains check above, and lets the custom attribute JSON built in create include
                // it.
                customAttrPropsSet.add(fullPropName.toString());
                validProperty = true;
            }
        }
        return validProperty;
    }

    /**
     * Returns the service registered under IOslcQmService, cast to the general IOslcService
     * interface used throughout this class.
     */
    protected IOslcService getOslcService() {
        return (IOslcService) getService(IOslcQmService.class);
    }

    /**
     * Adds one statement per non-null handle under propertyNS and propertyName, and a null array
     * adds nothing. property is the prefixed name used to find nested properties and selects; with
     * none, each result is a plain reference, otherwise it is read through the execution-result
     * manager and its model is merged in. Example: handles {r1, null} add a single statement for
     * r1.
     */
    private void addTestResultProperties(IExecutionResultHandle[] handles, Resource resource, IOslcServiceUri uri, boolean includeReifications,
            String property, String propertyNS, String propertyName, IOslcService oslcService) throws TeamRepositoryException {
        if (handles == null) {
            return;
        }
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        
		Model model = resource.getModel();
		IOslcLifecycleManager executionResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);         		
      
        IOslcProperty oslcProperty = (propertyList == null) ? null : propertyList.getProperty(property);
        IOslcPropertyList nestedProperties = (oslcProperty == null) ? null : oslcProperty.getNestedProperties();
                
        IOslcProperty oslcSelect = (select == null) ? null : select.getProperty(property);
        IOslcPropertyList nestedSelects = (oslcSelect == null) ? null : oslcSelect.getNestedProperties();
                        
        for (IExecutionResultHandle handle : handles) {
        	if (handle != null) {
        		Property executionResultProperty = model.createProperty(propertyNS, propertyName);
        		IOslcServiceUri erUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE, handle.getItemId());
        		        	
        		Resource erResource = null;
        		if (nestedProperties == null && nestedSelects == null) {
        			erResource = model.createResource(erUri.toString());
        		} else {
        			erUri.setPropertyList(nestedProperties);
        			erUri.setSelect(nestedSelects);
        			erResource = (Resource) executionResultLifecycleManager.read(erUri, includeReifications);
        			model.add(erResource.getModel());
        		}
        		resource.addProperty(executionResultProperty, erResource);
        	}	
        }
    }

	/**
	 * Returns the same reportable URL that getConceptResource writes as dcterms:relation, built
	 * from the record's numeric id.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
		return createReportableResourceUrl(uri, getTestExecutionRecord(uri).getId());
	}
}
