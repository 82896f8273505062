/*
 * Serves test cases over OSLC. It publishes the RDF resource shape that describes them, renders a
 * stored test case as an RDF resource, and turns request RDF into REST parameters for creating,
 * updating and archiving. create and update walk the request statements and fill a single
 * ITestCaseRestService.ParamsPostTestCase, which is posted once. Only after that post do they
 * reconcile links and the formal review against the returned versioned test case, because those
 * steps need its item. update first reads the stored resource and works on the difference between
 * the two models, posting with incrementStateOnly when nothing changed, and the link-listener
 * callbacks keep requirement records and quality-task links in step.
 */
package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.notification.event.BaseEvent;
import com.ibm.rqm.common.notification.event.EventTrigger;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolVariable;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.event.EventBus;
import com.ibm.rqm.event.EventService;
import com.ibm.rqm.integration.common.IRestHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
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
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IScriptDatapoolRecordSelectionMap;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.event.TestCaseModifiedEvent;
import com.ibm.rqm.planning.common.internal.registry.TestCaseActivityRegistry;
import com.ibm.rqm.planning.common.internal.registry.TestCaseTriggerRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.TestCase;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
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
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * OSLC lifecycle manager for test cases.
 */
public class TestCaseLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener
{

    /**
     * Holds no fields. Every method fetches the services it needs through getService when it is
     * called, so an instance carries no state from one request to the next and the same instance
     * can serve any project area.
     */
    public TestCaseLifecycleManager()
    {
    }

    /**
     * The returned type URI has several uses. It is added as rdf:type of every rendered test case,
     * it names the resource in the initial-workflow-state error raised by create, and it tags each
     * PerfLog timing entry written by the public operations.
     */
    @Override
    public String getResourceType()
    {
        return "http://open-services.net/ns/qm#TestCase";
    }

    /**
     * Builds the test case resource shape in a fresh model and returns that model. Read-only
     * properties are written only when includeReadOnlyProperties is set, and writable ones always
     * follow. Two PLE checks shape the result. With PLE on for the URI, isSuspect and both
     * change-request links are left out. With PLE on for the project area, an
     * oslc_config:component property is added. Workflow and priority properties carry default and
     * allowed values when those lookups succeed; on failure a warning is logged and the property
     * is still written. Nested shapes for criteria, variables and formal review are added last.
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties)
    {
        // Start time for the PerfLog entry written just before the return. The elapsed time is
        // only reported when OSLC performance logging is on.
        long start = System.currentTimeMillis();
        // Create resource-shape resource in model
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        // Every property and nested shape below is added to this model, which is also the one
        // returned. Each helper call must therefore target this resource or this model, or its
        // output is lost.
        Model model = resourceShapeResource.getModel();
        
        // All services are looked up once, up front. Several of them are only handed on to the
        // category, workflow and priority helpers further down, and are never called directly
        // here.
        IWorkflowService workflowService = getService(IWorkflowService.class);        
        IArtifactPriorityConfigRestService priorityConfigService = getService(
                IArtifactPriorityConfigRestService.class);
        ICategoryTypeRestService categoryTypeRestService = getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = getService(ICategoryRestService.class);
        IIntegrationService integrationService = getService(IIntegrationService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IOslcService oslcService = getService(IOslcQmService.class);
        IProcessServerService processService = getService(IProcessServerService.class);
        
        // The overload taking the whole URI decides whether isSuspect and the two change-request
        // properties appear. The overload taking only the project area handle, stored on the next
        // line, decides whether oslc_config:component appears.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
        
        // Each property in this block passes true in the fourth argument, the position that is
        // false for every property written after the block. A shape built without read-only
        // properties therefore lists only the fields that create and update read.
        if (includeReadOnlyProperties) {
            // identifier is required exactly once and typed as a string. getConceptResource fills
            // it with the concept URI rather than the numeric id; the number goes into
            // oslc:shortId instead.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier",
                    "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#string",
                    null, null,
                    true);
            // creator may be given inline or by reference (Either) and points at a person. create
            // does not read it, because isValidProperty rejects dcterms:creator on input and the
            // statement is logged and skipped.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Either",
                    "http://xmlns.com/foaf/0.1/Person",
                    false,
                    "http://xmlns.com/foaf/0.1/Person");
            // created and modified are optional date-time values. getConceptResource takes created
            // from the test case and modified from the versioned test case, so the two can come
            // from different items.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:created",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    null,
                    true);
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/qm#TestCase",
                    true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/core#ServiceProvider",
                    true,
                    "http://open-services.net/ns/core#ServiceProvider");
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/core#ResourceShape",
                    true,
                    "http://open-services.net/ns/core#ResourceShape");
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    null,
                    true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://www.w3.org/2001/XMLSchema#integer",
                    null, null,
                    true);
            // shortId is the integer test case id and shortIdentifier is the same number as a
            // string. getConceptResource writes both from tc.getId(); an id of 42 gives the
            // integer 42 and the string "42".
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId",
                    "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#integer",
                    null, null,
                    true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
                    "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#string");
            // copiedFrom and copiedRoot point at test cases. Their range shape is the versioned
            // test case shape of the same project area, so a client can follow either link to a
            // matching shape.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/qm#TestCase", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/qm#TestCase", false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));

            // isLocked is exactly one boolean. update lists it as read-only, so a client that
            // names it only gets an info log entry and the stored lock state stays as it is.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked",
                    "http://open-services.net/ns/core#Exactly-one", true,
                    "http://www.w3.org/2001/XMLSchema#boolean");
            
            // isSuspect is left out of the shape when PLE is on for this URI. getConceptResource
            // skips the value in the same case and logs only when a client asks for it by name.
            if (!isPleEnabledOnProjArea) {
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isSuspect",
                        "http://open-services.net/ns/core#Exactly-one", true,
                        "http://www.w3.org/2001/XMLSchema#boolean");
            }
            
            // projectArea points at the owning project area, with the project area's own shape as
            // its range. getConceptResource writes it through addProjectAreaToResource.
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://galbenia.net/ns/process#ProjectArea",
                    false,
                    "http://galbenia.net/ns/process/shapes/ProjectArea");
            // The component property is required exactly once when present, and is added only when
            // the project-area check above is true. getConceptResource uses the same check before
            // calling addComponentToResource, so shape and data agree.
            if (isFgcEnabled) {
                createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component",
                        "http://open-services.net/ns/core#Exactly-one", true,
                        "http://open-services.net/ns/core#Resource",
                        "http://open-services.net/ns/core#Reference",
                        "http://open-services.net/ns/config#Component",
                        false,
                        createComponentResourceShapeUri());
            }
            // eSignature, snapshot and richTextSection are inline resources. Their range shapes
            // are local shape URIs built from this shape's URI and a fixed local name, and the
            // rich text section shape itself is built by the call just after its property.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Inline",
                    "http://galbenia.net/ns/qm/rqm#E-Signature",
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature"));
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Inline",
                    "http://galbenia.net/ns/qm/rqm#Snapshot",
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot"));
            // accessContext is a read-only reference. getConceptResource fills it through
            // addProjectAccessContextToResource, and update logs it when named instead of applying
            // it.
            createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext",
                    "http://open-services.net/ns/core#Zero-or-one", true,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    null,
                    true);
            // The script step count property comes from a helper. getConceptResource writes the
            // matching value from vtc.getScriptStepCount(), and update lists it as read-only.
            this.createResourceShapeForScriptStepCount(resourceShapeUri, resourceShapeResource);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection",
                    "http://open-services.net/ns/core#Zero-or-many", true,
                    "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Inline",
                    "http://galbenia.net/ns/qm/rqm#RichTextSection",
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"));
            
            // The rich text section shape is created only inside this read-only block. A shape
            // built without read-only properties therefore has no nested RichTextSection shape.
            createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);
            
        }
        
        // title is the one writable property required exactly once, and it is typed as an XML
        // literal. create and update copy it with stmt.getString() into params.name.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title",
                "http://open-services.net/ns/core#Exactly-one", false,
                "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        
	// description is optional. On read a null description is written as an empty literal, so the
	// property appears whenever it is selected.
	createResourceShapeProperty(true, resourceShapeResource, "dcterms:description",
		"http://open-services.net/ns/core#Zero-or-one", false, 
		"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        
        // Category properties are generated per category type from the project area's
        // configuration. The set of category predicates can therefore differ from one project area
        // to the next.
        createCategoryShapeProperty(resourceShapeResource, resourceShapeUri, ITestCase.ITEM_TYPE, 
                                    categoryTypeRestService, categoryRestService, integrationService, 
                                    itemService, oslcService, processService);
        
        // contributor maps to the test case owner. create and update resolve the person from the
        // statement and send its item id as params.ownerId.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Either", 
                                    "http://xmlns.com/foaf/0.1/Person",
                                    false, "http://xmlns.com/foaf/0.1/Person");
        // Both change-request links are left out under PLE. Each passes the inverse predicate on
        // the change-request side as its last argument, so clients can pair the two directions of
        // the link.
        if (!isPleEnabledOnProjArea) {
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest",
                    "http://open-services.net/ns/core#Zero-or-many", false,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/cm#ChangeRequest",
                    false, "http://open-services.net/ns/cm#ChangeRequest", null, null, null, null, null,
                    "http://open-services.net/ns/cm#relatedTestCase");
            
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:testsChangeRequest",
                    "http://open-services.net/ns/core#Zero-or-many", false,
                    "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference",
                    "http://open-services.net/ns/cm#ChangeRequest",
                    false, "http://open-services.net/ns/cm#ChangeRequest", null, null, null, null, null,
                    "http://open-services.net/ns/cm#testedByTestCase");
        }
        
        // usesTestScript accepts either form. create takes a URI reference to an existing script,
        // or an inline script that it first creates through the test script lifecycle manager and
        // then links by its new id.
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:usesTestScript",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Either", 
                                    "http://open-services.net/ns/qm#TestScript",
                                    false,
                                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE));
        // validatesRequirement also names its inverse predicate. Links of this type are reconciled
        // after the post in create and update, and changes to them reach handleLinkCreated and
        // handleLinkDeleted.
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Reference", 
                                    "http://open-services.net/ns/rm#Requirement",
                                    false,
                                    "http://open-services.net/ns/rm#Requirement", null, null, null, null, null,
                                    "http://open-services.net/ns/rm#validatedBy");
        // Architecture-element links carry no inverse predicate, unlike the requirement and
        // change-request links. On read they are listed from the versioned test case like
        // requirement links.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:validatesArchitectureElement",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#Resource",
                                    "http://open-services.net/ns/core#Reference", 
                                    "http://open-services.net/ns/am#Resource",
                                    false,
                                    "http://open-services.net/ns/am#Resource");
        
        // activity is a plain string in the shape. create and update keep only values registered
        // in TestCaseActivityRegistry, so an unknown value is dropped without an error.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:activity",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://www.w3.org/2001/XMLSchema#string");

        // teamArea is a writable reference. update keeps the current team area unless the request
        // supplies one that resolves.
        createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", 
                "http://galbenia.net/ns/process#TeamArea",
                false,
                "http://galbenia.net/ns/process/shapes/TeamArea");
        
        // Custom attribute properties are appended from the project's custom attribute
        // definitions. Their prefixed names are what isValidProperty and the custom attribute JSON
        // helpers match against.
        createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource,
                (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));
	
        // estimate is optional. getConceptResource writes it only when the stored value is above
        // -1, so an estimate of -1 is treated as unset.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:estimate",
                                    "http://open-services.net/ns/core#Zero-or-one", false, 
                                    "http://www.w3.org/2001/XMLSchema#decimal");
        
        
        // The two variables serve the workflow-state property first and are then reset and reused
        // for the priority property.
        String[] allowedValues = null;
        String defaultValue = null;
        IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
        try
        {
            // Both lookups sit in one try. If the default is found but the allowed values fail,
            // the default is kept and allowedValues stays null, and the property below is still
            // written with whatever was obtained.
            defaultValue = getWorkflowDefaultValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTCASE);
            allowedValues = getWorkflowAllowedValue(workflowService, integrationService, projectArea, 
                                                    IWorkflowService.WorkflowType.TESTCASE, resourceShapeResource);
        }
        catch (Exception e)
        {
            // A failed lookup is logged as a warning with the workflow type and the project area
            // id, instead of failing the whole shape request.
            getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] {
                    IWorkflowService.WorkflowType.TESTCASE.name(), projectArea.getItemId().getUuidValue()
            }), e);
        }
        
        // The workflow-state property carries the values fetched above; either of them may be null
        // when its lookup failed.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", 
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
                false,
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
                defaultValue, allowedValues);
	
        // Reset so that a failed priority lookup cannot leave the workflow default or allowed
        // values attached to the priority property.
        allowedValues = null;
        defaultValue = null;
        try
        {
            // Same pattern as the workflow lookup: partial success keeps the default, and any
            // exception is logged as a warning while the property is written anyway.
            defaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projectArea);
            allowedValues = getPriorityAllowedValues(priorityConfigService, integrationService, projectArea, 
                                                     resourceShapeResource);
        }
        catch (Exception e)
        {
            getLog().warn( Messages.getClientString("LifecycleManagerPriorityNotFound", new Object[] {
                    projectArea.getItemId().getUuidValue()
            }), e );
        }
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference", 
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
                false,
                "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
                defaultValue, allowedValues);
        
        // risk is an inline resource. create and update hand it to putRisk together with the
        // artifact weight parsed from the request.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:risk",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Inline", 
                                    "http://galbenia.net/ns/qm/rqm#Risk",
                                    false,
                                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk"));
        
        // Criteria are inline resources. Their own shape, and the nested record selection shape,
        // are added by createTestCaseSelectionCriteriaResourceShape after this list.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testCaseRecordSelectionCriteria",
                                    "http://open-services.net/ns/core#Zero-or-many", false, 
                                    "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Inline",
                                    "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria",
                                    false,
                                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestCaseRecordSelectionCriteria"));
        // trigger accepts only ids registered in TestCaseTriggerRegistry; create and update drop
        // any other value without an error.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:trigger",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://www.w3.org/2001/XMLSchema#string");
	
        // Variables are inline resources described by the Variable shape that
        // createVariableResourceShape builds. create and update turn them into project variable
        // JSON through processVariableJsons.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable",
                                    "http://open-services.net/ns/core#Zero-or-many", false,
                                    "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Inline",
                                    "http://galbenia.net/ns/qm/rqm#Variable",
                                    false,
                                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "Variable"));
        // weight is an integer checked by Weights.isValidWeight in create and update. A number
        // that fails the check throws OslcInvalidXMLException naming Weight.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://www.w3.org/2001/XMLSchema#integer");
        // attachment is a reference to an attachment. create treats every referenced attachment as
        // added, while update computes additions and removals against the stored attachments.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment",
                                    "http://open-services.net/ns/core#Zero-or-many", false,
                                    "http://open-services.net/ns/core#AnyResource",
                                    "http://open-services.net/ns/core#Reference");
	
	// template passes false in the fourth argument like the other writable properties. create
	// resolves it through getTemplateItemId or the project's default template, while update lists
	// it as read-only and always resends the stored template.
	createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", 
		"http://open-services.net/ns/core#Zero-or-one", false, 
		"http://open-services.net/ns/core#AnyResource",
		"http://open-services.net/ns/core#Reference");
        
        // Add the related resources to the shape file
        createTestCaseSelectionCriteriaResourceShape(model,oslcService,resourceShapeUri,includeReadOnlyProperties);
        // variable and datatype resource shapes
        createVariableResourceShape( model, oslcService, resourceShapeUri, includeReadOnlyProperties);

        // Unlike the other nested-shape helpers, the formal review helper also receives the main
        // shape resource, not only the model.
        createFormalReviewResourceShape(model, resourceShapeResource,
                oslcService, resourceShapeUri, includeReadOnlyProperties);

        // The elapsed time since start is logged only when OSLC performance logging is enabled.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.getResourceShape", System.currentTimeMillis()
                    - start);
        }
        
        return model;
    }
    
    /**
     * Returns a new list of eighteen fixed property names on each call, so a caller may change the
     * list without affecting later calls.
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
                new OslcProperty("rqm_qm:category"),
                new OslcProperty("dcterms:created"),
                new OslcProperty("oslc_qm:relatedChangeRequest"),
                new OslcProperty("oslc_qm:usesTestScript"),
                new OslcProperty("oslc_qm:validatesRequirement"),
                new OslcProperty("oslc:shortId"),
                new OslcProperty("oslc_qm:testsChangeRequest"),
                new OslcProperty("dcterms:relation"),
                new OslcProperty("oslc:instanceShape"),
                new OslcProperty("oslc:serviceProvider"),
                new OslcProperty("acp:accessControl"),
                new OslcProperty("rqm_qm:validatesArchitectureElement")

        };
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }

    /**
     * Returns three fixed property names in a new array on each call; the order is fixed.
     */
    public String[] getPropertiesForOslcRenderer() {               
        String[] properties = {
                "dcterms:identifier",
                "dcterms:description",
                "dcterms:modified"
        };

        return properties;
    }
    
    
    /**
     * Matches prefixed names exactly and case-sensitively, so "DCTERMS:title" or a full namespace
     * URI is not supported. Null or empty input returns false. isValidProperty uses this check on
     * create to refuse a new custom attribute whose prefixed name collides with one of these
     * names.
     */
    @Override
    public boolean isSupportedProperty(String property)
    {
        if(property == null || property.length() <= 0) {
            return false;
        }
        
        if(property.equals("dcterms:title") || 
                property.equals("dcterms:description") ||
                property.equals("dcterms:identifier") ||
                property.equals("dcterms:relation") ||
                property.equals("rqm_qm:category") || 
                property.equals("dcterms:creator") || 
                property.equals("dcterms:contributor") || 
                property.equals("foaf:name") || 
                property.equals("foaf:mbox") || 
                property.equals("foaf:nick") || 
                property.equals("dcterms:created") || 
                property.equals("dcterms:modified") ||
                property.equals("rdf:type") ||
                property.equals("oslc:serviceProvider") ||
                property.equals("oslc:instanceShape") ||
                property.equals("oslc:shortId") ||
                property.equals("acp:accessControl") ||
                property.equals("oslc_qm:relatedChangeRequest") ||
                property.equals("oslc_qm:testsChangeRequest") ||                
                property.equals("oslc_qm:usesTestScript") ||
                property.equals("oslc_qm:validatesRequirement") ||
                property.equals("rqm_process:hasWorkflowState") ||
                property.equals("rqm_qm:copiedFrom") ||
                property.equals("rqm_qm:copiedRoot") ||
                property.equals("rqm_qm:isLocked") ||
                property.equals("rqm_qm:isSuspect") ||
                property.equals("process:projectArea") ||
                property.equals("oslc_config:component") ||
                property.equals("rqm_qm:snapshot") ||
                property.equals("rqm_qm:activity") ||
                property.equals("process:teamArea") ||
                property.equals("rqm_qm:formalReview") ||
                property.equals("rqm_qm:eSignature") ||
                property.equals("rqm_qm:estimate") ||
                property.equals("rqm_process:hasPriority") ||
                property.equals("rqm_qm:risk") ||
                property.equals("rqm_qm:testCaseRecordSelectionCriteria") ||
                property.equals("rqm_qm:trigger") ||
                property.equals("rqm_qm:variable") ||
                property.equals("rqm_qm:weight") ||
                property.equals("rqm_qm:richTextSection")||
                property.equals("rqm_qm:attachment") || 
		property.equals("rqm_qm:template") || 
		property.equals("acc:accessContext") ||
		property.equals("rqm_qm:scriptStepCount") ||
                property.equals("rqm_qm:validatesArchitectureElement"))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Only oslc_qm:usesTestScript has a lifecycle manager of its own, the one for versioned
     * execution scripts. Every other name, and a null or empty name, yields null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property)
    {
        if (property != null && property.length() > 0)
        {
            IOslcService oslcService = getService(IOslcQmService.class);
            if ("oslc_qm:usesTestScript".equals(property))
            {
                return oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
            }
        }
        return null;
    }
    
    
    /**
     * Creates a test case from the request resource and returns its new resource URI carrying the
     * new state id. A single ParamsPostTestCase is filled in steps: plain fields in a statement
     * loop, then categories, scripts, team area, priority, custom attributes, risk, record
     * selection criteria, variables, template, workflow state and attachments. After postTestCase
     * returns the versioned test case, the four link types and the formal review are applied to
     * it, because they need the created item. Inline scripts and the risk are created before that
     * post.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testcase)
            throws OslcLifecycleOperationException,
            TeamRepositoryException {
        
        // Services are fetched once. The test script lifecycle manager fetched here is needed only
        // when a script is given inline.
        ITestCaseRestService testcaseRestSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = 
                                            getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
        
        // Start time for the PerfLog entry written before the return.
        long start = System.currentTimeMillis();    
        Model model = testcase.getModel();
        
        // This set is passed to isValidProperty, which adds each new custom attribute name it
        // accepts. The same set then selects the attributes for getCustomAttributeJSON below, so
        // the order of those two steps matters.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet( uri, model );
        String customAttributeNSPrefix = getResourceShapeNSPrefix( uri, model );
        String customAttributeNS = getResourceShapeNameSpace( uri );
        
        // All values collected below go into this one parameter object, which is posted once near
        // the end.
        ITestCaseRestService.ParamsPostTestCase params = new ITestCaseRestService.ParamsPostTestCase();
        
        Property p;
        StmtIterator iter;
        
        // Only statements whose subject is the test case are listed. Inline resources such as
        // scripts, risks and criteria are read later by following their predicates.
        StmtIterator stmtIter = model.listStatements(testcase,
                                                     (Property) null, (RDFNode) null);

        // Computed once and passed to the unsupported-link check for every statement in the loop.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        
        while (stmtIter.hasNext()) 
        {
            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // A property that isValidProperty rejects is logged at info with its namespace and
            // local name and then skipped, so an unknown predicate never fails a create.
            if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
                getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] {
                        namespace + name
                }));
                continue;
            }
            // Only title, description and contributor reach this branch in the Dublin Core
            // namespace, since isValidProperty rejects the other terms on create.
            if ("http://purl.org/dc/terms/".equals(namespace)) 
            {
                if ("title".equals(name)) 
                {
                    params.name = stmt.getString();
                } 
                else if ("description".equals(name))
                {
                    params.description = stmt.getString();
                } 
                else if ("contributor".equals(name))
                {
                    // The contributor statement is resolved to a repository contributor, whose
                    // item id becomes the owner of the new test case.
                    IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = contributor.getItemId().getUuidValue();
                }
                
            } 
            else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
            {
                // isSuspect is copied as given; stmt.getBoolean fails when the literal is not a
                // boolean.
                if ("isSuspect".equals(name))
                {
                    params.suspect = stmt.getBoolean();
                }
                
                else if ("activity".equals(name))
                {
                    // The activity id is kept only when the activity registry knows it. For an
                    // unknown id params.activityId stays unset and no error is raised.
                    String activity = stmt.getString();
                    SimpleExtensionType type = (SimpleExtensionType)TestCaseActivityRegistry.getInstance().getTypes().get(activity);
                    if (type != null)
                    {
                        params.activityId = activity;
                    }
                }
                
                else if ("estimate".equals(name))
                {
                    // Long.valueOf rejects non-numeric text with a NumberFormatException. Values
                    // of -1 and above pass the check; getConceptResource later writes an estimate
                    // only when it is above -1, so -1 is accepted here but is not shown on read.
                    Long estimate = Long.valueOf(stmt.getString());
                    if (estimate != null && estimate > -2)
                    {
                        params.estimate = estimate;
                    }
                }
                
                else if ("trigger".equals(name))
                {
                    // Same rule as activity, checked against the trigger registry.
                    String trigger = stmt.getString();
                    SimpleExtensionType type = (SimpleExtensionType)TestCaseTriggerRegistry.getInstance().getTypes().get(trigger);
                    if (type != null)
                    {
                        params.triggerId = trigger;
                    }
                }
                
                else if ("weight".equals(name))
                {
                    // Integer.valueOf rejects non-numeric text, and a number that fails
                    // Weights.isValidWeight raises OslcInvalidXMLException naming Weight. The
                    // accepted weight is later handed to putRisk, so it has to be parsed in this
                    // loop before the risk step.
                    Integer weight = Integer.valueOf(stmt.getString());
                    if (Weights.isValidWeight(weight))
                    {
                        params.weight = weight;
                    }
                    else if (weight != null)
                    {
                        throw new OslcInvalidXMLException(Messages.getClientString( "Integration_OslcService_23", new Object[] {
                                "Weight"
                        }));
                    }
                }
                
            }
	    
            // Runs for every statement that passed validation, whatever its namespace. It passes
            // the PLE flag, the predicate and the URI to the inherited check for link types that
            // PLE does not support.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }
        
        // Category UUIDs come from the request resource. With two found, say a and b,
        // params.categories becomes "a,b"; with none it stays unset.
        List<String> categoryUuids = getCategoryUUIDs(
                                        testcase, 
                                        uri.getProjectAreaHandle(), 
                                        ITestCase.ITEM_TYPE.getName(), 
                                        querySvc, 
                                        integrationSvc, 
                                        (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
        if (categoryUuids.size() > 0)
        {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }
        
       
        // Script links are read in statement order, and each script's item id is stored at the
        // same index in testCaseExecutionScriptsAdded.
        p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
        List<Statement> scriptStatements = model.listStatements(testcase, p, (RDFNode) null).toList();
        
        if (scriptStatements.size() > 0)
        {
            params.testCaseExecutionScriptsAdded = new String[scriptStatements.size()];
            for (int i = 0; i < scriptStatements.size(); i++)
            {
                Statement stmt = scriptStatements.get(i);
                RDFNode scriptObject = stmt.getObject() ;
                IOslcServiceUri scriptUri = null;
                // A URI object must resolve to a RESOURCE request. A factory or query URI is
                // refused with OslcInvalidXMLException that names the link.
                if (scriptObject.isURIResource()) 
                {
                    String scriptUriStr = stmt.getResource().getURI();
                    scriptUri = oslcService.createUri(scriptUriStr);
                    if(scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) 
                    {
                        throw new OslcInvalidXMLException("invalid TestScript link " + scriptUri);
                    }
                }
                else 
                {
                    // An inline script is created first through the script lifecycle manager's
                    // create, using the project's script factory URI. The new script's id is then
                    // linked like any referenced script.
                    IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(
                            uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE);
                    
                    scriptUri = testScriptLifecycleManager.create(scriptFactoryUri,scriptObject.asResource());
                }
                params.testCaseExecutionScriptsAdded[i] = scriptUri.getItemId().getUuidValue();
            }
            
        }
        
        
        // The team area comes from the request; when none resolves, params.teamArea stays unset.
        ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testcase, model, repositoryItemService);
        
        if(teamAreaHandle != null)
        {
            params.teamArea = teamAreaHandle.getItemId().getUuidValue();
        }
        
        // The priority from the request is used when present. Otherwise the project default is
        // requested with isNullReturnSupported set, and a project without a default leaves the
        // priority null.
        String priorityId = getPriorityId(uri, model, testcase, priorityConfigService);
        params.priority = priorityId;
        if (priorityId == null)
        {
            IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = 
                    new IArtifactPriorityConfigRestService.ParamsGetConfig();
            paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            paramsGetConfig.isNullReturnSupported = true;
            ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
            params.priority = priorityDTO != null ? priorityDTO.getId() : null;
        }
        // Uses customAttrPropsSet as filled during validation, so custom attributes first seen in
        // this request are included in the JSON.
        params.customAttributesJson = getCustomAttributeJSON(uri, model, testcase, ItemScope.TEST_CASE_LITERAL, 
                                                             attrRestSvc, customAttrPropsSet); 
                
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
        
        // putRisk receives null as the existing risk, so it works from the request alone. It also
        // gets the artifact weight parsed in the loop, which is null when the request has no
        // weight.
        IRestHandler.RestHandlerPutParams riskPutParams = new IRestHandler.RestHandlerPutParams();
        riskPutParams.artifactWeight = params.weight;
        IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testcase, null, riskPutParams);
        
        // When a risk results, its item id and resolved state id are both sent, so the new test
        // case points at that exact risk state.
        if (risk != null)
        {
            params.riskItemId = risk.getItemId();
            params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
        }
        
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria");
        List<Statement> tcCriteriaStmts = model.listStatements(testcase, p, (RDFNode) null).toList();
        
        // Collects one JSON entry for each criteria that selects at least one datapool record.
        JSONArray jsonArray = new JSONArray();
        for(Statement tcCriteriaStmt : tcCriteriaStmts)
        {
            Resource tcCriteriaResource = tcCriteriaStmt.getObject().asResource();
            
            p = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
            iter = model.listStatements(tcCriteriaResource, p, (RDFNode) null);
            // Each criteria must name its script. Without oslc_qm:executesTestScript the whole
            // create fails with OslcInvalidXMLException.
            if (!iter.hasNext()) 
            {
                throw new OslcInvalidXMLException("testCaseRecordSelectionCriteria is missing a oslc_qm:executesTestScript property");
            }
            String testscriptURI = iter.nextStatement().getResource().getURI();
            IOslcServiceUri testscriptOSLCURI = oslcService.createUri(testscriptURI);
            
            // getTestScript resolves a versioned or a plain script URI, and throws for a missing
            // script or an archived versioned script.
            IExecutionScript script = getTestScript(testscriptOSLCURI);
            
            if (script != null)
            {
                IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
                datapoolParam.linkedTestScriptUUID = script.getItemId().getUuidValue();
                IDatapool[] datapools = dpSvc.getDatapools(datapoolParam);
                IDatapool datapool = null;
                // Criteria are kept only for a script with exactly one linked datapool. With none
                // or with several, the criteria is skipped without an error.
                if ( datapools == null || datapools.length != 1 )
                {
                	//No datapool linked to script
                	continue;
                }
                
                datapool = datapools[0];
                List<IDatapoolVariableHandle> dpColumns  = datapool.getVariables();
                    
                p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
                List<Statement> criteriaStmts = model.listStatements(tcCriteriaResource, p, (RDFNode) null).toList();
                // A criteria without recordSelectionCriteria adds nothing, and two or more are
                // refused.
                if(criteriaStmts.size() > 0) {
                            
                if (criteriaStmts.size() > 1) 
                {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
                }
                Statement criteriaStmt = criteriaStmts.get(0);
                
                // Every exception raised in this block, including the missing columnName or value
                // errors, is rethrown as one OslcInvalidXMLException with a general message and
                // the original exception as cause.
                try 
                {
                    Resource criteriaResource = criteriaStmt.getObject().asResource();
                    
                    p =  model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
                    iter = model.listStatements(criteriaResource, p, (RDFNode) null);
                    if(!iter.hasNext()) 
                    {
                        throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
                    }
                    String columnName = iter.nextStatement().getString();
                    
                    p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
                    iter = model.listStatements(criteriaResource, p, (RDFNode) null);
                    if(!iter.hasNext()) 
                    {
                        throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
                    }
                    String criteriaValue = iter.nextStatement().getString();
                    
                    // Each datapool variable is fetched in full so its name can be compared with
                    // columnName ignoring case; "City" matches "city". The first matching variable
                    // whose value selects at least one record adds the entry and ends the loop.
                    for(int i=0; i < dpColumns.size(); i++) 
                    {
                        IDatapoolVariable var = (IDatapoolVariable)repositoryItemService.fetchItem( dpColumns.get(i), IRepositoryItemService.COMPLETE);
                        if ( var.getName().equalsIgnoreCase(columnName) )
                        {
                            UUID variableItemId = var.getItemId();
                            // The parameter object used to find the datapool is reused, now asking
                            // for the data filtered by this variable and this value.
                            datapoolParam.isDataRequired = true;
                            datapoolParam.isIterationRequired = true;
                            datapoolParam.includeArchived = false;
                            datapoolParam.itemId= datapool.getItemId().getUuidValue();
                            datapoolParam.variableItemId=variableItemId.getUuidValue();
                            datapoolParam.variableValue=criteriaValue;
                            DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
                            // An entry is added only when the first returned datapool has records
                            // for the value; otherwise the loop moves on to the next variable.
                            if ((datapooldtos[0].getRecords()).size() > 0)
                            {
                                // The entry ties script, variable and datapool together by item id
                                // along with the value, under the key names that the REST service
                                // reads.
                                JSONObject jsonTrsc = new JSONObject();
                                jsonTrsc.put("executionScript", script.getItemId().getUuidValue());
                                jsonTrsc.put("variableItemId", variableItemId.getUuidValue());
                                jsonTrsc.put("datapoolItemId", datapool.getItemId().getUuidValue());
                                jsonTrsc.put("value", criteriaValue);
                                jsonArray.add(jsonTrsc);
                                break;
                            }
                        }
                        
                    }
                                        
                } catch(Exception e) {
                    
                    throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
                    
                }
                
                }
            }
            
        }
        // An empty string, not null, is sent when no criteria selected any records.
        params.updatedRecordJsonString = jsonArray.size()>0 ? jsonArray.toString(): "";
        
         
        // The new test case has no stored variables, so processVariableJsons works from an empty
        // list and fills the added, modified, removed and variable arrays from the request alone.
        List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
        JSONArray addedjsonArray=new JSONArray();
        JSONArray modifiedjsonArray=new JSONArray();
        JSONArray removedjsonArray=new JSONArray();
        JSONArray variablejsonArray=new JSONArray();
        processVariableJsons(uri
            ,model
            ,testcase
            ,aevList
            ,addedjsonArray
            ,modifiedjsonArray
            ,removedjsonArray
            ,variablejsonArray
            ,execVarRestSvc
            ,execVarValueRestSvc);
        // Each array is sent as JSON text, or as an empty string when it has no entries.
        params.addedProjectVariableJson = addedjsonArray.size()>0 ? addedjsonArray.toString(): "";
        params.modifiededProjectVariableJson = modifiedjsonArray.size()>0 ? modifiedjsonArray.toString(): "";
        params.removedProjectVariableJson = removedjsonArray.size()>0 ? removedjsonArray.toString(): "";
        params.variableJson = variablejsonArray.size()>0 ? variablejsonArray.toString(): "";
        
        // Marks this post as a creation; update sends false here.
        params.newTestCase=true;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        
	// The template from the request wins. Without one, the project's default template for test
	// cases is used.
	String templateItemId = getTemplateItemId(uri, model, testcase, integrationSvc, repositoryItemService);
	params.templateItemId = templateItemId != null ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(),
		ITestCase.ITEM_TYPE);
        
        // The workflow state from the request wins. Without one, the project's initial test case
        // state is used, and if the project has no initial state the create fails with
        // OslcLifecycleOperationException.
        String stateId = getWorkflowStateId(uri, model, testcase, IWorkflowService.WorkflowType.TESTCASE, workflowService);
        params.state = stateId;
        if(stateId == null)
        {
            StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), 
                                                                      IWorkflowService.WorkflowType.TESTCASE.name());
            if(initState == null)
            {
                    String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError",
                        new Object[]
                    { UriUtils.getResourceName( getResourceType() ) } );
                    throw new OslcLifecycleOperationException(msg);
            }
            params.state = initState.getId();
        }
        // Attachments are compared against an empty list, so every attachment the request
        // references counts as added. An id that is not a valid UUID fails the create with
        // OslcInvalidXMLException.
        List<? extends IItemHandle> emptyList = Collections.emptyList();
        AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(emptyList, testcase,
                "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
        if(details.addUUIDs.length > 0)
        {
            List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
            for (String uuid : details.addUUIDs) {
                try {
                    uuidArray.add(UUID.valueOf(uuid));
                } catch (IllegalArgumentException e) {
                    throw new OslcInvalidXMLException(e);
                }
            }
            params.attachmentsAdded = uuidArray.toArray(new UUID[uuidArray.size()]);
        }
        
        // The global configuration is forwarded only when the URI carries one.
        String gcUrl = uri.getGlobalConfigurationContextUri();
        if (RestUtils.isParameterSet(gcUrl)) {
            params.gcConfigValue = gcUrl;
        }
        // The single post that creates the test case; every later step works on the versioned test
        // case it returns.
        IVersionedTestCase vTestcase = testcaseRestSvc.postTestCase(params);
	
        // We need the versioned test case in the reconcileLinks below
        p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
        
        // Links are reconciled against the full request model with true here, where update passes
        // false. This instance is the listener, so its link callbacks run for links added here.
        this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", 
                                    vTestcase, 
                                    testcase, 
                                    p, 
                                    uri.getProjectAreaHandle(), 
                                    true, 
                                    this); 
        
        p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
        this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", 
                                    vTestcase, 
                                    testcase, 
                                    p, 
                                    uri.getProjectAreaHandle(), 
                                    true, 
                                    this);
        
        p = model.createProperty("http://open-services.net/ns/qm#", "testsChangeRequest");
        this.reconcileLinks("com.ibm.rqm.planning.linktype.testedByTestCase", 
                                    vTestcase, 
                                    testcase, 
                                    p, 
                                    uri.getProjectAreaHandle(), 
                                    true, 
                                    this);
        
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "validatesArchitectureElement");
        this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement", 
                                    vTestcase, 
                                    testcase, 
                                    p, 
                                    uri.getProjectAreaHandle(), 
                                    true, 
                                    this);
        
        // Formal review and approval data from the request are applied to the new versioned test
        // case, with the default owner as the fallback contributor.
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview");
        IContributorHandle defaultContributor = getDefaultOwner();
        enhanceProcess(uri, vTestcase, model, testcase, defaultContributor, repositoryItemService,
            serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        
        // The returned URI names the versioned test case together with its current state id, so a
        // following update can pass it straight back.
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE, vTestcase.getItemId());
        newUri.setStateId(CommonUtils.resolveStateId(vTestcase, repositoryItemService));
        
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.create", System.currentTimeMillis() - start);
        }
        return newUri;
    }

    /**
     * Archives the test case instead of removing it, and then deletes its outgoing links:
     * requirement links together with all of its CALM requirement records, architecture-element
     * links and, when PLE is off, change-request, quality-task and tests-change-request links. The
     * versioned test case is looked up first, so an unknown URI throws ItemNotFoundException
     * before anything is archived.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestCaseRestService testCaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
        
        long start = System.currentTimeMillis();
        
        IVersionedTestCase vtc = this.getVersionedTestCase(uri);
        
        ITestCaseRestService.ParamsArchive postParams = new ITestCaseRestService.ParamsArchive();
        postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        
        postParams.archive = true;
        // The archive request names the single versioned item id of this test case in its project
        // area.
        postParams.uuids_versionable = new String[] { vtc.getItemId().getUuidValue() };
        testCaseRestService.postArchiveTestCases(postParams);
        
        deleteLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vtc, "oslc_qm:validatesRequirement");
        // Besides the link itself, all CALM requirement records held for this test case in the
        // project area are removed.
        handleDeleteAllCalmLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vtc, postParams.processArea);
        
        deleteLinks("com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement", vtc, "rqm_qm:validatesArchitectureElement");
        
        // Change-request and quality-task links are cleaned up only when PLE is off for the URI.
        if (!isPLEEnabledInProjectArea(uri)) 
        {
            deleteLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", vtc, "oslc_qm:relatedChangeRequest");
            deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedcase", vtc);
            deleteLinks("com.ibm.rqm.planning.linktype.testedByTestCase", vtc, "oslc_qm:testsChangeRequest");
        }
        
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.delete", System.currentTimeMillis() - start);
        }
    }

    /**
     * Works only for RESOURCE URIs; any other request type raises IllegalArgumentException. The
     * state comes from the versioned test case the URI resolves to, and update calls this when its
     * URI carries no state id.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        }
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IVersionedTestCase vtc = this.getVersionedTestCase(uri);
        UUID stateId = CommonUtils.resolveStateId(vtc, repositoryItemService);
        
        return stateId;
    }

    /**
     * Builds a new query-support object on each call, rooted at the versioned test case query
     * model and handed the services listed here.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
            IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
            ITestCaseService testCaseService = (ITestCaseService) getService(ITestCaseService.class);
            IContributorService contributorService = getService(IContributorService.class);
            ILinkService linkService = getService(ILinkService.class);
            IIntegrationService integrationService = getService(IIntegrationService.class);
            IWorkflowService workflowService = getService(IWorkflowService.class);
            IArtifactPriorityConfigRestService priorityConfigRestService = 
                                                                    getService(IArtifactPriorityConfigRestService.class);
            ICustomAttributeRestService attrRestSvc = getService(ICustomAttributeRestService.class);
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            return new TestCaseQuerySupport(BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT,
                            oslcService, testCaseService, contributorService, linkService,
                            integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService);
    }

    /**
     * Renders one test case as an RDF resource in the given model and returns it. The test case
     * supplies most fields, while the versioned test case supplies modified, links, scripts, risk,
     * formal review and the state id. Most properties are written only when both the property list
     * and the select list are null, empty or name the property; several helpers, such as workflow
     * state, team area and custom attributes, are called without that check here.
     * includeReifications adds link labels taken from each link reference's comment.
     */
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications )
            throws TeamRepositoryException {
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IProcessServerService processService = getService(IProcessServerService.class);
        IApprovalService approvalService = getService(IApprovalService.class);
        IArtifactPriorityConfigRestService priorityConfigService = getService(IArtifactPriorityConfigRestService.class);
        ITestCaseRestService testcaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
        IDatapoolRestService dpSvc = getService( IDatapoolRestService.class );
        
        // The URI-based PLE check governs change-request links and isSuspect; the project-area
        // check governs the component.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());

        long start = System.currentTimeMillis();
        // Both items are fetched. getTestCase pins the test case state to the version the URI
        // resolves to, so the fields taken from the two items agree.
        ITestCase tc = getTestCase(uri);
        
        // get versioned test case
        IVersionedTestCase vtc = getVersionedTestCase(uri);
        
        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();

        // The subject is the concept URI, and rdf:type is set on it unconditionally, whatever the
        // filters ask for.
        Resource testcase = model.createResource(uri.getConceptResourceURI());

        Resource root = model.createResource(getResourceType());

        // Set the type of this resource
        testcase.addProperty(RDF.type, root);

        // The filter pattern used throughout: a property is written when the property list allows
        // it and the select list allows it. With propertyList null and select naming only
        // dcterms:title, the title is written and the description is not.
        if ((propertyList == null || propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:title")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:title")))
        {            
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            testcase.addLiteral(property, tc.getName());
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:description")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:description")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");
            // A null description becomes an empty literal, so a selected description is always
            // present.
            if (tc.getDescription() != null) {
                testcase.addLiteral(property, tc.getDescription());
            } else {
                testcase.addLiteral(property, "");
            }
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:identifier")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:identifier")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            // identifier holds the concept URI, not the numeric id.
            testcase.addLiteral(property, uri.getConceptResourceURI());
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("rqm_qm:category")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("rqm_qm:category")))
        {
            // Categories are rendered from the test case's collections.
            addCategoriesToResource(tc.getCollections(), testcase, itemService, integrationService);
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:creator")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:creator")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
            // creator is the originator; contributor, written next, is the owner.
            addContributorToResource(testcase, model, property, tc.getOriginator());
        }
	
        if ((propertyList == null || 
            propertyList.isEmpty() ||
            propertyList.hasProperty("dcterms:contributor")) &&
       (select == null || 
            select.isEmpty() ||
            select.hasProperty("dcterms:contributor")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
            addContributorToResource(testcase, model, property, tc.getOwner());
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:created")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:created")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "created");
            // created comes from the test case and modified from the versioned test case.
            testcase.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(tc.getCreationDate()));
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:modified")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:modified")))
        {
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");           
            testcase.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(vtc.modified()));
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc:serviceProvider")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc:serviceProvider")))
        {
            // The service provider helper gets the request URI and the OSLC service to build the
            // provider reference.
            addServiceProvider(testcase, uri, oslcService);
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc:instanceShape")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc:instanceShape")))
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
            // The instance shape URI is derived from the request URI by the OSLC service.
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            testcase.addProperty(property, (RDFNode) instanceShapeResource);
        }
        
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("dcterms:relation")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("dcterms:relation")))
        {
            // relation points at the reportable-resource URL built from the numeric test case id.
            URI targetUri = createReportableResourceUrl(uri, tc.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
            Statement linkStatement = model.createStatement(testcase, property, reportableResource);
            model.add(linkStatement);
        }
        
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc:shortId")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc:shortId")))
        {
            Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // shortId is an integer literal; shortIdentifier below writes the same number as a
            // string.
            testcase.addLiteral(property, new Integer(tc.getId()));
        }
        // rqm_qm:shortIdentifier
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:shortIdentifier")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:shortIdentifier")))
         {
               Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
               testcase.addLiteral(property, Integer.toString(tc.getId()));
         }

        // linked requirements
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc_qm:validatesRequirement")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc_qm:validatesRequirement")))
        {
            // Requirement links are listed from the versioned test case. Each target reference is
            // turned into a URI and added as a statement, and with includeReifications the
            // reference comment becomes the link label.
            List<ILink> existingLinks = Util.findLinksFrom(itemService,
                    "com.ibm.rqm.planning.linktype.testcase.validatesRequirement",
                    vtc, linkServiceLibrary);
            
            for (ILink link : existingLinks) {
                IReference ref = link.getTargetRef();
                String targetUri = ref.getLink().getTargetRef().createURI().toString();
                Resource requirementResource = model.createResource(targetUri);
                
                Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
                Statement linkStatement = model.createStatement(testcase, property, requirementResource);
                model.add(linkStatement);
                
                if (includeReifications) {
                    addLinkLabel(linkStatement, ref.getComment(), model);
                }
            }
        }
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:validatesArchitectureElement")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:validatesArchitectureElement")))
            {
               // Same as requirement links, for architecture elements under the rqm_qm predicate.
               List<ILink> existingLinks = Util.findLinksFrom(itemService,
                       "com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement",
                       vtc, linkServiceLibrary);

               for (ILink link : existingLinks) {
                   IReference ref = link.getTargetRef();
                   String targetUri = ref.getLink().getTargetRef().createURI().toString();
                   Resource architectureElementResource = model.createResource(targetUri);

                   Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "validatesArchitectureElement");
                   Statement linkStatement = model.createStatement(testcase, property, architectureElementResource);
                   model.add(linkStatement);

                   if (includeReifications) {
                       addLinkLabel(linkStatement, ref.getComment(), model);
                   }
               }
            }

        // linked change requests (tests)
        if ((propertyList == null || 
            propertyList.isEmpty() ||
            propertyList.hasProperty("oslc_qm:testsChangeRequest")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc_qm:testsChangeRequest")))            
        {
            // Under PLE no tests-change-request links are written. An info message is logged only
            // when the caller named the property explicitly, so a default read with empty lists
            // stays silent.
            if (isPleEnabledOnProjArea) {
                if ((propertyList != null && propertyList
                        .hasProperty("oslc_qm:testsChangeRequest"))
                        || (select != null && select.hasProperty("oslc_qm:testsChangeRequest"))) {
                    getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
                            new Object[] { "http://open-services.net/ns/qm#testsChangeRequest"}));
                }
                
            } else {
                // Without PLE, links of the tested-by type from the versioned test case are
                // written under testsChangeRequest.
                List<ILink> existingLinks = Util.findLinksFrom(itemService,
                        "com.ibm.rqm.planning.linktype.testedByTestCase",
                        vtc, linkServiceLibrary);

                for (ILink link : existingLinks) {
                    IReference ref = link.getTargetRef();
                    String targetUri = ref.getLink().getTargetRef().createURI().toString();
                    Resource changeRequestResource = model.createResource(targetUri);

                    Property property = model.createProperty("http://open-services.net/ns/qm#", "testsChangeRequest");
                    Statement linkStatement = model.createStatement(testcase, property, changeRequestResource);

                    model.add(linkStatement);

                    if (includeReifications) {
                        addLinkLabel(linkStatement, ref.getComment(), model);
                    }
                }
            }
        }
        
        // linked change requests (related)
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc_qm:relatedChangeRequest")))
        {
            if(isPleEnabledOnProjArea) {
                if((propertyList != null && propertyList.hasProperty("oslc_qm:relatedChangeRequest")) ||
                    (select != null && select.hasProperty("oslc_qm:relatedChangeRequest"))) {
                    getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
                            new Object[] { "http://open-services.net/ns/qm#relatedChangeRequest" }));
                } 
            } else {
                
                List<ILink> existingLinks = Util.findLinksFrom(itemService,
                    "com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest",
                    vtc, linkServiceLibrary);

                for (ILink link : existingLinks) {
                    IReference ref = link.getTargetRef();
                    String targetUri = ref.getLink().getTargetRef().createURI().toString();
                    // A relative target that starts with the work item oid prefix is made absolute
                    // against the public repository URL. If that fails, a warning is logged and
                    // the link is skipped. Other relative targets are written unchanged.
                    if(!URLUtil.isURLAbsolute(targetUri)){
                        if(targetUri.trim().startsWith("itemOid/com.ibm.team.workitem.WorkItem")){
                            try{
                                targetUri = URLUtil.getAbsoluteURL(getPublicRepositoryURL(), targetUri);
                            }catch(Exception ex){ 
                                LogUtils.warning( "com.ibm.rqm.oslc.service",
                                        "CALM_OSLC_URL_NOT_POSSIBLE_TO_ABSOLUTIFY", new Object[0] );
                                continue;
                            }
                        }
                    } 
                    Resource changeRequestResource = model.createResource(targetUri);

                    Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
                    Statement linkStatement = model.createStatement(testcase, property, changeRequestResource);
                    model.add(linkStatement);

                    if (includeReifications) {
                        addLinkLabel(linkStatement, ref.getComment(), model);
                    }
                }
            }

        }  
        
        // linked test scripts
        if ((propertyList == null || 
             propertyList.isEmpty() ||
             propertyList.hasProperty("oslc_qm:usesTestScript")) &&
            (select == null || 
             select.isEmpty() ||
             select.hasProperty("oslc_qm:usesTestScript")))
        {
            // Script links point at versioned script URIs. When the request names usesTestScript
            // with nested properties or selects, each script is read in full through its lifecycle
            // manager and merged into this model; otherwise only a reference is added.
            List<IVersionedExecutionScriptHandle> scriptHandles = vtc.getVScripts();
            
            IOslcProperty testScriptProperty = (propertyList == null) ? null : propertyList.getProperty("oslc_qm:usesTestScript");
            IOslcPropertyList nestedProperties = testScriptProperty == null ? null
                    : testScriptProperty.getNestedProperties();
            IOslcPropertyList nestedSelects = null;
            IOslcProperty testScriptSelect = (select == null) ? null : select.getProperty("oslc_qm:usesTestScript");
            if (testScriptSelect != null) {
                nestedSelects = testScriptSelect.getNestedProperties();
            }
            for(IVersionedExecutionScriptHandle scriptHandle : scriptHandles) {
                IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE, scriptHandle.getItemId());
                Resource testScriptResource;
                if (nestedProperties == null && nestedSelects == null) {
                    testScriptResource = model.createResource(scriptUri.toString());
                } else {
                    // The nested lists are set on the script URI, so the script read applies the
                    // same filtering rules one level down.
                    scriptUri.setPropertyList(nestedProperties);
                    scriptUri.setSelect(nestedSelects);
                    testScriptResource = (Resource) testScriptLifecycleManager.read(scriptUri, includeReifications);
                    model.add(testScriptResource.getModel());
                }
                Property property = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
                testcase.addProperty(property, (RDFNode) testScriptResource);
            }
        }

        // workflow state
        addHasWorkflowStateProperty(tc, testcase, uri, IWorkflowService.WorkflowType.TESTCASE, integrationService,
                workflowService, processService);

        // process team area
        addTeamAreaToResource(uri, tc.getProcessArea(), testcase, processService);
        
        // activity
        if (((propertyList == null || 
                    propertyList.isEmpty() ||
                    propertyList.hasProperty("rqm_qm:activity")) &&
                   (select == null || 
                    select.isEmpty() ||
                    select.hasProperty("rqm_qm:activity"))) &&
                   (tc.getActivity() != null && tc.getActivity().isEmpty() == false))
        {
            // activity is written only when the filters allow it and the stored activity is
            // non-empty.
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "activity");
            testcase.addLiteral(property, tc.getActivity());
        }
        
        // The formal review, copy links, custom attributes and e-signatures are written by helpers
        // without a filter check in this method.
        addFormalReviewToResource(vtc, uri, testcase, approvalService, oslcService, processService, 
                                  (IContributorService)getService(IContributorService.class),itemService);
        
        addCopiedFromAndCopiedRootProperties(vtc, testcase, uri, 
                                             includeReifications, IVersionedTestCase.ITEM_TYPE, 
                                             itemService, oslcService);
        
        addCustomAttributeToResource(tc, uri, testcase, itemService);
        
        addESignatureToResource(tc.getESignatureRecords(), uri, testcase, oslcService, processService);
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:estimate")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:estimate")))
        {
            // An estimate of -1 or below is treated as unset and omitted.
            long estimate = tc.getEstimate();
            if (estimate > -1)
            {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "estimate");
                testcase.addLiteral(property, estimate);
            }
        }
        
        // The lock state, priority and project area are added by helpers without a filter check
        // here.
        addIsLockedToResource(tc.isLocked(), uri, testcase);
        
        addHasPriorityProperty(tc.getPriority(), testcase, uri, integrationService,
                               priorityConfigService, processService);
        
        addProjectAreaToResource(uri, testcase, processService);
        
        // The component is added only when the project-area PLE check is true, matching the shape.
        if(isFgcEnabled) {
            addComponentToResource(uri, testcase, tc);
        }
        
        // The risk is written from the versioned test case by a helper.
        addRiskToResource(vtc, uri, testcase, itemService, oslcService, processService);
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:snapshot")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:snapshot")))
        {
            // Snapshots are requested by the test case item id, leaving archived snapshots out.
            ParamsGetSnapshots params = new ParamsGetSnapshots();
            params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            params.includeArchived = false;
            params.uuid = tc.getItemId().getUuidValue();
            SnapshotInfo[] infos = testcaseRestService.getSnapshots(params);
            addSnapshotToResource(testcase, uri, createReportableResourceUrl(uri, tc.getId()), infos,
                                  oslcService, processService);
        }
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:isSuspect")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:isSuspect")  ))
        {
            // Under PLE isSuspect is omitted, with an info log only when it was requested by name.
            if(isPleEnabledOnProjArea) {
                if ((propertyList != null && propertyList.hasProperty("rqm_qm:isSuspect"))
                        || (select != null && select.hasProperty("rqm_qm:isSuspect"))) {
                    getLog().info(
                            Messages.getClientString("LifecycleManagerPropertyCmUnsupported",
                                    new Object[] { "rqm_qm:isSuspect"}));
                    
                }
            } else {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isSuspect");
                testcase.addLiteral(property, tc.isSuspect());
            }
        }
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:testCaseRecordSelectionCriteria")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:testCaseRecordSelectionCriteria")))
        {
            // Each stored map entry with a criteria handle yields a
            // TestCaseRecordSelectionCriteria resource whose local URI is keyed by the criteria
            // item id. It links its script and, when the first datapool linked to that script is
            // the criteria's own datapool, gets a nested RecordSelectionCriteria holding the
            // column name and value. The outer resource is attached to the test case even when no
            // datapool matches.
            List<IScriptDatapoolRecordSelectionMap> sdrsMap = tc.getScriptDatapoolRecordSelectionMap();
            if(sdrsMap != null && sdrsMap.size() > 0)
            {
                for(int k=0; k<sdrsMap.size(); k++)
                {
                    IScriptDatapoolRecordSelectionMap scriptDrs = sdrsMap.get(k);
                    if(scriptDrs != null)
                    {
                        IDatapoolRecordSelectionCriteriaHandle drsHandle = scriptDrs.getRecordSelectionCriteria();
                        
                        if(drsHandle != null)
                        {
                            IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria) getSubItemFromRepository(drsHandle);
                            
                            if(query != null) {
                                IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
                                String tcCriteriaUri = createLocalResourceUri(uri, "TestCaseRecordSelectionCriteria", new String[] {query.getItemId().getUuidValue()});
                                Resource tcCriteriaRes = model.createResource(tcCriteriaUri);
                                tcCriteriaRes.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria"));
                                
                                String tcCriteriaShapeUri = 
                                    createLocalResourceShapeUri(oslcService, uri, "TestCaseRecordSelectionCriteria");
                                tcCriteriaRes.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(tcCriteriaShapeUri));
                                
                                addServiceProvider(tcCriteriaRes, uri, oslcService);
                                
                                addProjectAreaToResource(uri, tcCriteriaRes, processService);
                                
                                // The script link uses the handle's own item type, and the same
                                // script id drives the datapool lookup.
                                IExecutionScriptHandle eScriptH = scriptDrs.getExecutionScript();
                                if(null != eScriptH){
                                    datapoolGetParams.linkedTestScriptUUID = eScriptH.getItemId().getUuidValue();
                                    IOslcServiceUri scriptUri = oslcService.createResourceUri(
                                        uri.getProjectAreaHandle(), eScriptH.getItemType(), eScriptH.getItemId());
                                    Resource scriptResource = model.createResource(scriptUri.toString());
                                    tcCriteriaRes.addProperty(model.createProperty("http://open-services.net/ns/qm#", "executesTestScript"),(RDFNode)scriptResource);
                                    
                                    
                                }
                                
                                IDatapool[] datapools = dpSvc.getDatapools(datapoolGetParams);
                                // Only the first returned datapool is compared with the criteria's
                                // datapool, by item id.
                                if ( datapools != null && datapools.length > 0)
                                {
                                    IDatapool datapool = datapools[0];
                                    String datapoolItemId = datapool.getItemId().getUuidValue();
                                    String drsDatapoolItemId = query.getDatapool().getItemId().getUuidValue();
                                    if(null != datapoolItemId && null != drsDatapoolItemId && datapoolItemId.equals(drsDatapoolItemId))
                                    {
                                        List<IDatapoolVariableHandle> dpColumns  = datapool.getVariables();
                                        
                                        String criteriaShapeUri = 
                                                createLocalResourceShapeUri(oslcService, uri, "RecordSelectionCriteria");
                                        // A nested criteria is written for each datapool column
                                        // whose item id equals the criteria's variable.
                                        for(int i=0; i < dpColumns.size(); i++) {
                                            String variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
                                            if(dpColumns.get(i).getItemId().getUuidValue().equals(variableItemId))
                                            {
                                                // The nested resource uses the same criteria item id
                                                // as the outer one, under the
                                                // RecordSelectionCriteria local type, so the two
                                                // URIs differ only by type name.
                                                String criteriaUri = createLocalResourceUri(uri, "RecordSelectionCriteria", new String[] {query.getItemId().getUuidValue()});
                                                Resource criteriaResource = model.createResource(criteriaUri);
                                                criteriaResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria"));
                                                criteriaResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(criteriaShapeUri));
                                                addServiceProvider(criteriaResource, uri, oslcService);
                                                addProjectAreaToResource(uri, criteriaResource, processService);
                                                // The column name is looked up from the criteria's
                                                // variable, and the value is copied from the
                                                // criteria.
                                                criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName"), PlanningRestUtil.getDatapoolvariableName(itemService, query.getDatapoolVariable()));
                                                criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), query.getValue());
                                                tcCriteriaRes.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria"), criteriaResource);
                                            
                                            }
                                        }
                                    }
                                } 
                                testcase.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria"), tcCriteriaRes);
                            }
                        }
                    }
                    
                }
            }
        }
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:trigger")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:trigger")))
        { 
            // trigger is written only when non-empty.
            if (tc.getTrigger() != null && tc.getTrigger().isEmpty() == false)
            {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "trigger");
                testcase.addLiteral(property, tc.getTrigger());
            }
        }
   
        // Variables are added by a helper without the filter check here.
        addVariableToResource(tc, uri, testcase, integrationService, itemService, oslcService, processService);
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:weight")) &&
               (select == null || 
                select.isEmpty() ||
                   select.hasProperty("rqm_qm:weight")))
        {
            // A weight of -1 or below is treated as unset and omitted.
            if (tc.getWeight() > -1)
            {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
                testcase.addLiteral(property, Integer.valueOf(tc.getWeight()));
                
            }
        }
        
        if ((propertyList == null || 
                propertyList.isEmpty() ||
                propertyList.hasProperty("rqm_qm:richTextSection")) &&
               (select == null || 
                select.isEmpty() ||
                select.hasProperty("rqm_qm:richTextSection")))
        {
	    // A section is written only when it has content and that content, read as a string, passes
	    // the size-limit check; oversize sections are left out entirely. Each section URI is built
	    // from the versioned test case URI and the section id.
	    List<ISection> sections = tc.getSections();	    
	    if(sections != null && ! sections.isEmpty()) {
		IOslcQmService qmService = (IOslcQmService) getService(IOslcQmService.class);
		IOslcServiceUri testcaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vtc.getItemType(),
			vtc.getItemId());
		String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
		for (ISection section : sections) {
                    if(section.getContent() != null) {
                        IContent content = section.getContent();                    
                        String stringContent = makeContentReader().readAsString(content);	    
                        if(qmService.isRTEWithinSizeLimit(stringContent)) {

                            String sectionId = section.getId();
                            String sectionUri = createLocalResourceUri(testcaseUri, sectionId);
                            Resource sectionResource = model.createResource(sectionUri);
                            sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
                            sectionResource.addProperty(
                                    model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                                        model.createResource(sectionShapeUri));
                            addServiceProvider(sectionResource, uri, oslcService);
                            addProjectAreaToResource(uri, sectionResource, processService);
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"),sectionId);
                            sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"),stringContent);
                            testcase.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);
                            
                            // Eight built-in section ids get fixed English titles and
                            // descriptions. Any other section uses its own name and description,
                            // each written only when set.
                            if ( sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseDesign") ) 
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Case Design");                            	
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
                                		"Define the overall design for the current test case.  This can include any background setup information or topologies."); //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePreCondition") ) 
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Pre-Condition");                            	
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                                "Defines the items that must occur before you can begin executing this test case.  For example, another test case might have to complete before you can begin this particular test case.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePostCondition") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Post-Condition");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                                "Defines what needs to occur after the test case has been completed.  You can highlight any cleanup items here or uninstall instructions.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseExpectedResults") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Expected Results");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                               "Document what results must be achieved before you can consider the test case successful. You can attach a file or image that shows the state of the user interface or the resulting code.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseNotes") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Notes");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                               "Record any related details that you want to reference from your test case.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestScope") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Case Scope");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                               "Use this section to provide the full identification of the software and system to which this test case  applies. The Test Case  Scope should also include an overview of the purpose of the software and systems associated with this test case  and describe any security or privacy implications associated with their use.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestDescription") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Description");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                               "Use this section to document the description of the test case. This should include a project-unique identifier of the test case. It should also include pre-requisites for running the test, a description of the test data and an explanation of the criteria which will be used to evaluate the results. Any assumptions or constraints associated with the test case should be noted in this section.");  //$NON-NLS-1$
                            }
                            else if( sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestPreparation") )                             
                            {
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Preparation");                            	
                            	sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), 
		                               "Use this section to document details of the preparing for the test. This should include the procedures necessary to prepare or configure any hardware or software used in the test, including the software under test. This section should also document any other preparations, procedures or personnel actions required to perform the test.");  //$NON-NLS-1$
                            }
                            else
                            {
                            	// For other sections the name and description are written only
                            	// when StringUtils.isSet accepts them.
                            	String sectionName = section.getName();
                            	if( com.ibm.rqm.string.StringUtils.isSet( sectionName ) )
                            	{
		                    sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName);
                            	}
                            	
                            	String sectionDescription = section.getDescription();
                            	if( com.ibm.rqm.string.StringUtils.isSet( sectionDescription ) )
                            	{
	                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription);
                            	}
                            }
                        }
                    }
		}
	    }          
        }
        
        // Attachments and the template are written by helpers from the stored list and handle.
        addAttachmentToResource(tc.getAttachments(), uri, testcase, integrationService, itemService);

	addTemplateToResource(tc.getTemplate(), uri, testcase, integrationService, itemService);

        // The caller's URI is given the current state id when it had none, so the caller can see
        // which state was rendered.
        if (uri.getStateId() == null) {
            uri.setStateId( CommonUtils.resolveStateId(vtc, itemService) );
        }

        // Access control and project access context are added unconditionally.
        addAccessControl(testcase, uri, oslcService);
        
        addProjectAccessContextToResource(uri, testcase, processService);
        
        // Add script step count
        addScriptStepCountToResource(uri, testcase, vtc.getScriptStepCount());
        
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.getConceptResource", System.currentTimeMillis()
                    - start);
        }
        return testcase; // Return the resource for this concept.
    }

    /**
     * Applies a request resource to an existing test case and returns the request resource. It
     * checks the property list, logs read-only properties, reads the stored resource and builds
     * two difference models: what the request adds and what it drops. Plain fields, team area,
     * workflow state, priority, risk and criteria come from the additions, custom attributes
     * combine both, and links are reconciled against the full request. Most sections honour the
     * property list, where an empty list means all. One post sends the parameters, with
     * incrementStateOnly set when nothing changed, and then formal review and links are applied.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource testcase)
            throws OslcLifecycleOperationException, TeamRepositoryException {

        ITestCaseRestService testcaseRestSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IOslcPropertyList propertyList = uri.getPropertyList();
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IWorkflowService workflowService = getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = 
                                            getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);
        
        long start = System.currentTimeMillis();
        Model model = testcase.getModel();

        // Validate the property list
        validatePropertyList(uri, propertyList, model);
        
        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
        
        /*
         * checking explicitly for the link types which are not supported when PLE is enabled
         */
        StmtIterator fullstmtIter = model.listStatements(testcase,(Property) null, (RDFNode) null);
        // The unsupported-link check runs on the full request statements before any differencing,
        // so links that match the stored ones are still seen by it.
        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);
        
        // Then iterate over read only properties and ensure that any provided ones are treated as no-ops (log this information)
        String requestReadOnlyList[] = { "dcterms:created",
                                         "dcterms:creator",
                                         "dcterms:identifier",
                                         "dcterms:modified",
                                         "rdf:type",
                                         "acp:accessControl",
                                         "acc:accessContext",
                                         "oslc:instanceShape",
                                         "oslc:serviceProvider",
                                         "rqm_qm:copiedFrom",
                                         "rqm_qm:copiedRoot",
                                         "rqm_qm:isLocked",
                                         "rqm_qm:eSignature",
                                         "process:projectArea",
                                         "oslc_config:component",
                                         "rqm_qm:snapshot",
                                         "rqm_qm:template",
					 "rqm_qm:scriptStepCount"
        };
        // Read-only properties named in the property list are only logged at info. None of them is
        // copied into the parameters below, so their values in the request have no effect.
        // propertyList is used here without a null check, so update expects a non-null list.
        for(int i=0; i<requestReadOnlyList.length; i++)
        {
            if(propertyList.hasProperty(requestReadOnlyList[i]))
            {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] {
                        requestReadOnlyList[i]
                }));
            }
        }
  
        // Then iterate over update properties and update as needed  
        boolean resourceModified = false;

        // diffModel holds the statements in the request but not in the stored resource, and
        // reverseDiffModel the opposite. A request title "B" against a stored "A" puts title B in
        // diffModel and title A in reverseDiffModel; an unchanged title appears in neither, so it
        // produces no parameter.
        Resource currentTestCase =  read(uri, true);
        Model currentTestCaseModel = currentTestCase.getModel();

        Model diffModel = model.difference(currentTestCaseModel);
        Model reverseDiffModel = currentTestCaseModel.difference(model);
        // Prefixes are copied into the difference model so prefixed property names resolve there
        // as they do in the request.
        RdfUtils.setDefaultNSValues(diffModel);

        for(String prefix : model.getNsPrefixMap().keySet()) {
            if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }
        
        
        Property p;
        StmtIterator iter;

        // get versioned test case
        IVersionedTestCase vtc = getVersionedTestCase(uri);

        // get test case
        ITestCase tc = getTestCase(uri);
        
        // Custom attribute names are gathered from the difference model, so only attributes with
        // new values are candidates.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet( uri, diffModel );
        
        ITestCaseRestService.ParamsPostTestCase params = new ITestCaseRestService.ParamsPostTestCase();
        
        StmtIterator stmtIter = diffModel.listStatements(testcase,
                (Property) null, (RDFNode) null);
        
        while (stmtIter.hasNext()) 
        {
            Statement stmt = stmtIter.nextStatement();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // checkProperty filters the difference statements against the custom attribute set;
            // statements it rejects are skipped.
            if ( !checkProperty( diffModel, property, customAttrPropsSet ) ) {
                continue;
            }   
                
            if ("http://purl.org/dc/terms/".equals(namespace)) 
            {
                if ("title".equals(name)) 
                {
                    // Title, description and contributor apply only when the property list is
                    // empty or names them, and each marks the resource modified.
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))
                    {
                        params.name = stmt.getString();
                        resourceModified = true;
                    }
                } 
                else if ("description".equals(name) &&
                        (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")))
                {
                    params.description = stmt.getString();
                    resourceModified = true;
                } 
                else if ("contributor".equals(name))
                {
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) 
                    {
                        params.ownerId = getContributor(stmt).getItemId().getUuidValue();
                        resourceModified = true;
                    }
                }                
            } 
            else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
            {
                // isSuspect, activity, estimate, trigger and weight are applied whenever they
                // appear in the difference, without a property-list check; isSuspect alone does
                // not set resourceModified.
                if ("isSuspect".equals(name))
                {
                    params.suspect = stmt.getBoolean();
                }
                
                else if ("activity".equals(name))
                {
                        String activity = stmt.getString();
                        SimpleExtensionType type = (SimpleExtensionType)TestCaseActivityRegistry.getInstance().getTypes().get(activity);
                        if (type != null)
                        {
                            params.activityId = activity;
                            resourceModified = true;
                        }
                }
                
                else if ("estimate".equals(name))
                {
                    // Same parsing and limits as in create.
                    Long estimate = Long.valueOf(stmt.getString());
                    if (estimate != null && estimate > -2)
                    {
                        params.estimate = estimate;
                        resourceModified = true;
                    }
                }
                
                else if ("trigger".equals(name))
                {
                    String trigger = stmt.getString();
                    SimpleExtensionType type = (SimpleExtensionType)TestCaseTriggerRegistry.getInstance().getTypes().get(trigger);
                    if (type != null)
                    {
                        params.triggerId = trigger;
                        resourceModified = true;
                    }
                }
                
                else if ("weight".equals(name))
                {
                    Integer weight = Integer.valueOf(stmt.getString());
                    if (Weights.isValidWeight(weight))
                    {
                        params.weight = weight;
                        resourceModified = true;
                    }
                    else if (weight != null)
                    {
                        throw new OslcInvalidXMLException(Messages.getClientString( "Integration_OslcService_23", new Object[] {
                                "Weight"
                        }));
                    }
                }
            }
        }

        // Categories are compared with the stored collections; when there are additions, the full
        // add list is joined with commas and sent.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
        {
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(
                                                    tc, 
                                                    testcase, 
                                                    uri.getProjectAreaHandle(), 
                                                    ITestCase.ITEM_TYPE.getName(), 
                                                    querySvc, 
                                                    integrationSvc, 
                                                    (ICategoryTypeRestService) 
                                                    getService(ICategoryTypeRestService.class));
            if (details.addUUIDs.length > 0)
            {
                params.categories = StringUtils.join(details.addUUIDs, ',');
            }
            else if (details.removeUUIDs.length > 0)
            {
                // If there are only remove UUIDs, we need to send in an empty string explicitly
                params.categories = "";
            }
            if (details.isAddedOrRemoved)
            {
                resourceModified = true;
            }
        }

        // Scripts are compared with the stored versioned script handles, and both lists are sent
        // when either is non-empty.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestScript"))
        {
            p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testcase, p, vtc.getVScripts(), uri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
            {
                params.testCaseExecutionScriptsAdded = details.addUUIDs;
                params.testCaseExecutionScriptsRemoved = details.removeUUIDs;
                resourceModified = true;
            }
        }
        
        // keep the current team area
        if(tc.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) 
        {
            // The current process area is kept as the team area when it is a team area, so a post
            // without team area data does not drop it.
            params.teamArea = tc.getProcessArea().getItemId().getUuidValue();
        }
        
        if (propertyList.isEmpty() ||
                propertyList.hasProperty("process:teamArea")) {
            
            // A team area found in the difference replaces the kept one and marks the change.
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testcase, diffModel, repositoryItemService);
            
            if(teamAreaHandle != null)
            {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }
        
        // workflow state
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState"))
        {
            // The workflow state is read from the difference; null or empty leaves params.state
            // unset.
            String state = getWorkflowStateId(uri, diffModel, testcase, IWorkflowService.WorkflowType.TESTCASE, workflowService); 
            
            if (state != null && !state.isEmpty())
            {
                params.state = state;
                resourceModified = true;
            }
        }
        // priority
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
        {
            // Same as workflow state, for priority.
            String priority = getPriorityId(uri, diffModel, testcase, priorityConfigService);
            
            if (priority != null && !priority.isEmpty())
            {
                params.priority = priority;
                resourceModified = true;
            }
        }

        // Custom attribute
        Set<String> modifiedAttributes = null;
        // With a property list, only the custom attributes it names are handled; with an empty
        // list, every custom attribute in the difference is.
        if ( !propertyList.isEmpty() )
        {
            modifiedAttributes = new HashSet<String>();
            for ( String attributeKey : customAttrPropsSet ) 
            {
                if ( propertyList.hasProperty( attributeKey ) )
                {
                    modifiedAttributes.add( attributeKey );
                }
            }
        }
        else
        {
            modifiedAttributes = customAttrPropsSet;
        }

        if ( !modifiedAttributes.isEmpty() )
        {            
            // Added or changed values come from diffModel and old values from reverseDiffModel. If
            // either has entries, the full stored attribute JSON is rebuilt: old values removed,
            // new ones merged, and the whole array sent. Stored x=1 and y=2 with a request of x=3
            // gives y=2 and x=3.
            JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, testcase,
                                ItemScope.TEST_CASE_LITERAL, attrRestSvc, modifiedAttributes);
            
            JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel, testcase,
                                ItemScope.TEST_CASE_LITERAL, attrRestSvc, modifiedAttributes);

            if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) 
            {
                JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestCaseModel, testcase,
                                ItemScope.TEST_CASE_LITERAL, attrRestSvc, customAttrPropsSet);
                
                removeCustomAttributesJSONArray( customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray );
                mergeCustomAttributesJSONArray( customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray );

                params.customAttributesJson = customAttributesJSONArray.size()>0 ? customAttributesJSONArray.toString(): ""; 

                resourceModified = true;
            }
        }
         
        // risk
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk"))
        {
            // The existing risk is addressed with the stored risk state id, and putRisk gets the
            // difference model and the stored resource.
            IRiskHandle riskHandle = null;
            if (vtc != null && vtc.getRisk() != null)
            {
                riskHandle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(vtc.getRisk().getItemId(), vtc.getRiskStateId());
            }
            
            IRestHandler.RestHandlerPutParams riskPutParams = new IRestHandler.RestHandlerPutParams();
            riskPutParams.artifactWeight = params.weight;
            IRisk risk = putRisk(uri.getProjectAreaHandle(), diffModel, currentTestCase, riskHandle, riskPutParams);
            
            if (risk != null)
            {
                params.riskItemId = risk.getItemId();
                params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
                resourceModified = true;
            }
        }
        
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCaseRecordSelectionCriteria")) {
            //to get already linked test case selection criteria in a map
            List<IScriptDatapoolRecordSelectionMap> sdrsMap = tc.getScriptDatapoolRecordSelectionMap();
            // Maps each stored criteria by the uuid of its execution script, so request criteria
            // can be compared per script.
            Map<String,IDatapoolRecordSelectionCriteria> drscMap = new HashMap<String,IDatapoolRecordSelectionCriteria>();
            if(sdrsMap != null && sdrsMap.size() > 0) {
                for (int k = 0; k < sdrsMap.size(); k++) {
                    IScriptDatapoolRecordSelectionMap scriptDrs = sdrsMap.get(k);
                    if (scriptDrs != null) {
                        IExecutionScriptHandle scriptHandle = scriptDrs.getExecutionScript();
                        IDatapoolRecordSelectionCriteriaHandle drscHandle = scriptDrs.getRecordSelectionCriteria();
                        if(scriptHandle != null && drscHandle != null){
                            // Each stored criteria is fetched in full because its variable and
                            // value are needed for the comparison.
                            IDatapoolRecordSelectionCriteria drsc = (IDatapoolRecordSelectionCriteria) repositoryItemService.fetchItem(drscHandle, IRepositoryItemService.COMPLETE);
                            drscMap.put(scriptHandle.getItemId().getUuidValue(), drsc);
                            
                        }
                    }
                }
            }
            
            p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria");
            List<Statement> tcCriteriaStmts = diffModel.listStatements(testcase, p, (RDFNode) null).toList();
            // add records in a json array if any one is modified
            JSONArray jsonArray = new JSONArray();
            // Becomes true when any script in the difference has no stored criteria, or has a
            // different column name or value.
            boolean criteriaModified = false;
            DatapoolDTO[] datapooldtos;
            
            for (Statement tcCriteriaStmt : tcCriteriaStmts) 
            {
                Resource tcCriteriaResource = tcCriteriaStmt.getObject().asResource();

                p = diffModel.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
                iter = diffModel.listStatements(tcCriteriaResource, p, (RDFNode) null);
                if (!iter.hasNext()) 
                {
                    throw new OslcInvalidXMLException("testCaseRecordSelectionCriteria is missing a oslc_qm:executesTestScript property");
                }
                String testscriptURI = iter.nextStatement().getResource().getURI();
                IOslcServiceUri testscriptOSLCURI = oslcService.createUri(testscriptURI);
                
                // get the test script
                IExecutionScript script = getTestScript(testscriptOSLCURI);
                
                // When getTestScript returns null, the criteria is skipped.
                if (script != null) {
                    p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
                    List<Statement> criteriaStmts = diffModel.listStatements(tcCriteriaResource, p, (RDFNode) null).toList();
                    if (criteriaStmts.size() > 0) 
                    {
                                                
	                    // More than one recordSelectionCriteria per criteria is refused.
	                    if (criteriaStmts.size() > 1) 
	                    {
	                        throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
	                    }
  
	                    Statement criteriaStmt = criteriaStmts.get(0);
                        try {
                            Resource criteriaResource = criteriaStmt.getObject().asResource();
                            
                            // get column name
                            p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
                            iter = diffModel.listStatements(criteriaResource, p, (RDFNode) null);
                            if (!iter.hasNext()) 
                            {
                                throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
                            }
                            String columnName = iter.nextStatement().getString();
                            
                            p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
                            iter = diffModel.listStatements(criteriaResource, p, (RDFNode) null);
                            if (!iter.hasNext()) 
                            {
                                throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
                            }
                            String criteriaValue = iter.nextStatement().getString();
                            // the criteria is modified if none existed for the script
                            // or if its column name or value differ from the stored one
                            if(!drscMap.keySet().contains(script.getItemId().getUuidValue())){
                                 criteriaModified = true;
                            }else{
                                
                                // Column name and value are compared case-sensitively here, while
                                // the datapool column match below ignores case, so "City" against
                                // a stored "city" counts as modified.
                                IDatapoolRecordSelectionCriteria drsc = drscMap.get(script.getItemId().getUuidValue());
                                String columnNameFromItem = PlanningRestUtil.getDatapoolvariableName(repositoryItemService, drsc.getDatapoolVariable());
                                String valueFromItem = drsc.getValue();
                              
                                if(!columnName.equals(columnNameFromItem) || !criteriaValue.equals(valueFromItem)){
                                    criteriaModified = true;
                                }                               
                                
                            }
                                
                            // add the matching datapool variable and value to the json array
                            // when the datapool has records for them
                            IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
                            datapoolParam.linkedTestScriptUUID = script.getItemId().getUuidValue();
                            IDatapool[] datapools = dpSvc.getDatapools(datapoolParam);
                            IDatapool datapool = null;
                            // Exactly one linked datapool is needed to add an entry; otherwise
                            // criteriaModified may still be set but no entry is added.
                            if ( datapools != null && datapools.length == 1 )
                            {
                                datapool = datapools[0];
                                List<IDatapoolVariableHandle> dpColumns  = datapool.getVariables();
                                
                                for(int i=0; i < dpColumns.size(); i++) {
                                    IDatapoolVariable var = (IDatapoolVariable)repositoryItemService.fetchItem( dpColumns.get(i), IRepositoryItemService.COMPLETE);
                                    if ( var.getName().equalsIgnoreCase(columnName) )
                                    {
                                        UUID variableItemId = var.getItemId();
                                        datapoolParam.isDataRequired = true;
                                        datapoolParam.isIterationRequired = true;
                                        datapoolParam.includeArchived = false;
                                        datapoolParam.itemId= datapool.getItemId().getUuidValue();
                                        datapoolParam.variableItemId=variableItemId.getUuidValue();
                                        datapoolParam.variableValue=criteriaValue;
                                        datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
                                        if ((datapooldtos[0].getRecords()).size() > 0)
                                        {
                                            JSONObject jsonTrsc = new JSONObject();
                                            jsonTrsc.put("executionScript", script.getItemId().getUuidValue());
                                            jsonTrsc.put("variableItemId", variableItemId.getUuidValue());
                                            jsonTrsc.put("datapoolItemId", datapool.getItemId().getUuidValue());
                                            jsonTrsc.put("value", criteriaValue);
                                            jsonArray.add(jsonTrsc);
                                            break;
                                        }
                                    }
                                    
                                }
                            } 
                        }
                        catch (Exception e)
                        {
                            // Any exception in the block, including the missing-property errors
                            // above, becomes one OslcInvalidXMLException with a general message.
                            throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
                        }
                        
                    }
	                }
              
            }
            // The array is sent only when a change was detected; when criteria changed but no
            // record matched, an empty string is sent.
            if (criteriaModified)
            {
                params.updatedRecordJsonString = jsonArray.size()>0 ? jsonArray.toString(): "";
                resourceModified = true;
            }
        }      
        
        // The first pass over the difference gives added and modified project variables and
        // variable entries. Its removed output goes into a discarded array, because removals need
        // the full request model.
        List<IArtifactExecutionVariable> aevList = tc.getExecutionVariables();
        Map <String,IVariableValue> variableMap = tc.getVariableMap();
        JSONArray addedjsonArray=new JSONArray();
        JSONArray modifiedjsonArray=new JSONArray();
        JSONArray variablejsonArray=new JSONArray();
        processVariableJsons(uri
                ,diffModel
                ,testcase
                ,aevList
                ,addedjsonArray
                ,modifiedjsonArray
                ,new JSONArray()
                ,variablejsonArray
                ,execVarRestSvc
                ,execVarValueRestSvc);
        if(addedjsonArray.size()>0) {
            params.addedProjectVariableJson = addedjsonArray.toString();
            resourceModified = true;
        }else{
            params.addedProjectVariableJson = "";
        }
        if(modifiedjsonArray.size()>0) {
            params.modifiededProjectVariableJson = modifiedjsonArray.toString();
            resourceModified = true;
        }else{
            params.modifiededProjectVariableJson = "";
        }
        // The diff leaves out the project variables the request keeps unchanged, so the removed
        // ones are those of the test case that the full request model no longer lists.
        JSONArray removedFromModel = new JSONArray();
        JSONArray variablesFromModel = null;
        // The second pass over the full model runs only when variables are in scope, and its
        // removed entries are what is sent.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) {
            variablesFromModel = new JSONArray();
            processVariableJsons(uri, model, testcase, aevList, new JSONArray(), new JSONArray(),
                    removedFromModel, variablesFromModel, execVarRestSvc, execVarValueRestSvc);
        }
        if(removedFromModel.size()>0) {
            params.removedProjectVariableJson = removedFromModel.toString();
            resourceModified = true;
        }else{
            params.removedProjectVariableJson = "";
        }
        if(variablejsonArray.size()>0) {
            params.variableJson = variablejsonArray.toString();
            // appendVariableMap is set only when the difference itself produced variable entries.
            params.appendVariableMap = true;
            resourceModified = true;
        }else{
            // If the diff produced no variable entries, the variables of the full request model
            // are posted (processed here unless the removal pass above already did), and the
            // change flag is set only when they differ from the stored variable map.
            if (variablesFromModel == null) {
                variablesFromModel = new JSONArray();
                processVariableJsons(uri, model, testcase, aevList, new JSONArray(), new JSONArray(),
                        new JSONArray(), variablesFromModel, execVarRestSvc, execVarValueRestSvc);
            }
            params.variableJson = variablesFromModel.toString();
            // A flag that is already true stays true; otherwise the full request variables are
            // compared with the stored variable map.
            resourceModified = resourceModified || isExecutionVariableChanged(variablesFromModel,variableMap);
        }
        
        // Attachments are compared with the stored list, and any id that is not a valid UUID fails
        // the update.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) {
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(tc.getAttachments(), testcase,
                    "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
            {
                List<UUID> addUuidArray = new ArrayList<UUID>(details.addUUIDs.length);
                for (String uuid : details.addUUIDs) {
                    try {
                        addUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsAdded = addUuidArray.toArray(new UUID[addUuidArray.size()]);
                List<UUID> removeUuidArray = new ArrayList<UUID>(details.removeUUIDs.length);
                for (String uuid : details.removeUUIDs) {
                    try {
                        removeUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsRemoved = removeUuidArray.toArray(new UUID[removeUuidArray.size()]);
                resourceModified = true;
            }
        }
        
        params.newTestCase=false;
        
        // Final update of versioned test case including incrementing state id if something has
        // changed
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        
        // keep the current team area when none was chosen above
        if(params.teamArea == null && tc.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) 
        {
            params.teamArea = tc.getProcessArea().getItemId().getUuidValue();
        }
        
        // The item id comes from the URI. The state id comes from the URI as well, or from
        // getCurrentStateId when absent, which needs a RESOURCE URI.
        params.itemId = uri.getItemId().getUuidValue();
        if (uri.getStateId() != null)
        {
            params.stateId = uri.getStateId().getUuidValue();
        }
        else
        {
            params.stateId = getCurrentStateId(uri).getUuidValue();
        }
        
        // The stored template is always sent, so a template in the request never changes it.
        params.templateItemId = tc.getTemplate().getItemId().getUuidValue();
        
        // When no step marked a change, the post carries incrementStateOnly as true; a request
        // that repeats every stored value ends up here.
        params.incrementStateOnly = !resourceModified;
        String gcUrl = uri.getGlobalConfigurationContextUri();
        if (RestUtils.isParameterSet(gcUrl)) {
            params.gcConfigValue = gcUrl;
        }
        IVersionedTestCase vTestcase = testcaseRestSvc.postTestCase(params);
        
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
            // The stored owner is the fallback contributor, or the default owner when the test
            // case has none.
            IContributorHandle defaultContributor = tc.getOwner() != null ? tc.getOwner() : getDefaultOwner();
            enhanceProcess(uri, vTestcase, diffModel, testcase,defaultContributor, repositoryItemService,
                serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        }
        
        // From links
        
        // validates requirement
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement"))
        {
            // Requirement and architecture-element links are reconciled against the full request
            // model, not the difference, and pass gcUrl; the change-request links below are
            // reconciled without it.
            p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
            this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement",
                                vTestcase,
                                testcase,
                                p,
                                uri.getProjectAreaHandle(),
                                false,
                                this,
                                gcUrl);
        }
        
        // validates architecture element
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:validatesArchitectureElement")) {
            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "validatesArchitectureElement");
            this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesArchitectureElement", vTestcase,
                    testcase,
                    p, uri.getProjectAreaHandle(), false, this, gcUrl);
        }

        // related change requests
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
        {
            p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
            this.reconcileLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest",
                                vTestcase,
                                testcase,
                                p,
                                uri.getProjectAreaHandle(),
                                false,
                                this);
        }
        
        // tests change requests
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:testsChangeRequest"))
        {
            p = model.createProperty("http://open-services.net/ns/qm#", "testsChangeRequest");
            this.reconcileLinks("com.ibm.rqm.planning.linktype.testedByTestCase",
                                vTestcase,
                                testcase,
                                p,
                                uri.getProjectAreaHandle(),
                                false,
                                this);
        }

        // The caller's URI receives the new state id.
        uri.setStateId(CommonUtils.resolveStateId(vTestcase, repositoryItemService));
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.update", System.currentTimeMillis() - start);
        }

        // The request resource is returned as given; it is not read again after the post.
        return testcase;

    }

    /**
     * A versioned test case URI is fetched directly at its state, while a test case URI is turned
     * into its current versioned state. A null result throws ItemNotFoundException.
     */
    private IVersionedTestCase getVersionedTestCase(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException
    {
        ITestCaseService testcaseService = (ITestCaseService) getService(ITestCaseService.class);
        IItemType itemType = uri.getItemType();
        IVersionedTestCase vtc;
        if (itemType == IVersionedTestCase.ITEM_TYPE)
        {
            IVersionedTestCaseHandle vtcHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE
                    .createItemHandle(uri.getItemId(), uri.getStateId());
            vtc = (IVersionedTestCase) getItemFromRepository(vtcHandle);
        }
        else
        {
            ITestCaseHandle tcHandle = (ITestCaseHandle) TestCase.ITEM_TYPE.createItemHandle(uri.getItemId(),
                    uri.getStateId());
            vtc = testcaseService.findVersionedTestCaseCurrentState(tcHandle, false);
        }

        if (vtc == null)
        {
            throw new ItemNotFoundException("TestCase not found with id " + uri.getItemId());
        }

        return vtc;
    }
    
    /**
     * Resolves the test case to get its numeric id, then builds the reportable URL from that id.
     */
    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException
    {
    	return createReportableResourceUrl(uri, getTestCase(uri).getId()); 
    }
    
    /**
     * Always returns the test case state that belongs to a version: for a versioned URI the
     * version's state id, and for a test case URI the version state of its current versioned test
     * case. A state id in a test case URI is therefore not used for the final fetch. A missing
     * item or the wrong item kind becomes a repository exception.
     */
    private ITestCase getTestCase(IOslcServiceUri uri)
            throws TeamRepositoryException
    {
        ITestCaseService testcaseService = (ITestCaseService) getService(ITestCaseService.class); 
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItemType itemType = uri.getItemType();
        ITestCaseHandle tcHandle;
        if (itemType == IVersionedTestCase.ITEM_TYPE)
        {
            IVersionedTestCaseHandle vtcHandle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE
                    .createItemHandle(uri.getItemId(), uri.getStateId());
            IVersionedTestCase vtc = (IVersionedTestCase) getItemFromRepository(vtcHandle);
            if (vtc == null)
            {
                throw new ItemNotFoundException("versiontestcase not found with id " + uri.getItemId());
            }
            tcHandle = vtc.getTestCase();
            UUID tcStateId = vtc.getVersionStateId();
            tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(tcHandle.getItemId(), tcStateId);
        }
        else
        {
            tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(uri.getItemId(),
                    uri.getStateId());
            IVersionedTestCase vtc = testcaseService.findVersionedTestCaseCurrentState(tcHandle, false);
            if (vtc == null)
            {
                throw new ItemNotFoundException("testcase not found with id " + uri.getItemId());
            }
            
            //always use state
            tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), vtc.getVersionStateId());
        }
        ITestCase tc = null;
        try
        {
        	tc =  (ITestCase) itemService.fetchState(tcHandle, IRepositoryItemService.COMPLETE);
        }
        catch (ClassCastException cce)
        {
            throw new TeamRepositoryException(cce);
        }
        if (tc != null)
        {
            return tc;
        }
        throw new ItemNotFoundException("testcase not found with id " + tcHandle.getItemId() + " with state "
                + tcHandle.getStateId());
    }

    /**
     * Accepts a predicate by namespace and local name from fixed lists, and passes any rdf
     * property. In the custom attribute namespace a name already in customAttrPropsSet passes. On
     * create an unknown name passes too, and is added to the set, unless its prefixed form is a
     * built-in name per isSupportedProperty. With prefix "ca", a predicate foo becomes "ca:foo".
     * Everything else returns false.
     */
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet, String customAttributeNSPrefix, String customAttributeNS )
    {
        boolean validProperty = false;
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        if ("http://purl.org/dc/terms/".equals(namespace)) 
        {
            if ("title".equals(name) || 
                "description".equals(name) ||
                "contributor".equals(name))
            {
                validProperty = true;
            }
        }
        else if ("http://open-services.net/ns/qm#".equals(namespace))
        {
            if ("relatedChangeRequest".equals(name) ||
               "usesTestScript".equals(name) ||
               "validatesRequirement".equals(name) ||
               "testsChangeRequest".equals(name))
            {   
                validProperty = true;
            }
        }
        else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
        {
            if ("category".equals(name) ||
                "copiedFrom".equals(name) ||
                "copiedRoot".equals(name) ||
                "isLocked".equals(name) ||
                "isSuspect".equals(name) ||
                "snapshot".equals(name) ||
                "activity".equals(name) ||
                "formalReview".equals(name) ||
                "eSignature".equals(name) ||
                "estimate".equals(name) ||
                "risk".equals(name) ||
                "testCaseRecordSelectionCriteria".equals(name) ||
                "trigger".equals(name) ||
                "variable".equals(name) ||
                "weight".equals(name) ||
                "richTextSection".equals(name) ||
                "attachment".equals(name)  ||
		        "template".equals(name) || 
		        "validatesArchitectureElement".equals(name))
            {
                validProperty = true;
            }
        }
        else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace))
        {
            if ("hasWorkflowState".equals(name) ||
                "hasPriority".equals(name))
            {
                validProperty = true;
            }
        }
        else if ("http://galbenia.net/ns/process#".equals(namespace))
        {
            if ("teamArea".equals(name) ||
                "projectArea".equals(name))
            {
                validProperty = true;
            }
        } 
        else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace))
        {
            // rdf properties are accepted
            validProperty = true;
        }
        else
        if ( customAttributeNS.equals( namespace )  )
        {
            StringBuilder fullPropName = new StringBuilder( customAttributeNSPrefix );
            fullPropName.append(":");
            fullPropName.append(name);

            if (customAttrPropsSet.contains(fullPropName.toString()))
            {
                validProperty = true;
            }
            else if ( isCreate )
            {
                if (isSupportedProperty(fullPropName.toString()) == false)
                {
                    customAttrPropsSet.add(fullPropName.toString());
                    validProperty = true;
                }
            }
        }

        return validProperty;
    }

    /**
     * Delegates with a null configuration, so no approval update is attempted.
     */
    public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle paHandle)
        throws TeamRepositoryException
    {
        handleLinkCreated(linkTypeId, sourceItem, targetURI, paHandle, null);
    }
    
    
    /**
     * Reacts only to requirement links, posting a CALM requirement record for the target, the
     * project area and the test case. With a non-empty configuration it first casts sourceItem to
     * IVersionedTestCase and asks the test case service for its approval-related update, so
     * callers that pass a configuration must pass the full versioned test case.
     */
    @Override
    public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle paHandle, String gcConfig)
        throws TeamRepositoryException
    {
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement"))
        {
            ICalmRequirementRestService calmSrv = getService(ICalmRequirementRestService.class);
            ICalmRequirementRestService.ParametersPostCalmReq params = new ICalmRequirementRestService.ParametersPostCalmReq();
            params.internalReqURI = targetURI.toString();
            params.processArea = paHandle.getItemId().getUuidValue();
            params.testCaseItemId = sourceItem.getItemId().getUuidValue();
            
            if(gcConfig != null && gcConfig.isEmpty() == false) 
            {
                IVersionedTestCase vTestCase = (IVersionedTestCase)sourceItem;
                ITestCaseService testCaseSvc = getService(ITestCaseService.class);
                
                testCaseSvc.updateIfValidOnApproveEnabled(vTestCase, gcConfig, Arrays.asList(targetURI.toString()));
            }
            
            calmSrv.postCalmRequirement(params);
        }
    }

    /**
     * Delegates with a null configuration.
     */
    public void handleLinkDeleted(String linkTypeId, IItemHandle sourceTestCaseItemHandle, URI targetUri, IProjectAreaHandle paHandle) throws TeamRepositoryException {
        handleLinkDeleted(linkTypeId, sourceTestCaseItemHandle, targetUri, paHandle, null);
    }
    
    /**
     * Requirement links remove the matching CALM requirement record. Related change-request links,
     * when PLE is off for the project area, also remove the quality-task links between the test
     * case and that target. Other link types are ignored.
     */
    @Override
    public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItemHandle, URI targetUri, IProjectAreaHandle paHandle, String global) throws TeamRepositoryException {

        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")) {
            ICalmRequirementRestService calmSrv = getService(ICalmRequirementRestService.class);
            ICalmRequirementRestService.ParametersDeleteReqFromTestCase delCalmLinkParam = new ICalmRequirementRestService.ParametersDeleteReqFromTestCase();
            delCalmLinkParam.processArea = paHandle.getItemId().getUuidValue();
            delCalmLinkParam.internalReqURI = targetUri.toString();
            delCalmLinkParam.testCaseItemId = sourceItemHandle.getItemId().getUuidValue();
            calmSrv.getDeleteRequirementLinkFromTestCase(delCalmLinkParam);
        }
        
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest")) 
        {
            if (!isPLEEnabledInProjectArea(paHandle)) 
            {
                /*
                 * Deleting related quality tasks (if any) for the test case <-> CR link being deleted
                 */
                deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedcase", sourceItemHandle, targetUri);
            }
        }

    }
    
    /**
     * Only the requirement link type triggers removal of every CALM requirement record of the test
     * case in the given process area.
     */
    private void handleDeleteAllCalmLinks(String linkTypeId, IVersionedTestCase vtc, String processArea)
            throws TeamRepositoryException {
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")) 
        {
            ICalmRequirementRestService calmSrv = getService(ICalmRequirementRestService.class);
            ICalmRequirementRestService.ParametersdeleteAllCalmReqFromTestCase delCalmLinkParam = 
                                new ICalmRequirementRestService.ParametersdeleteAllCalmReqFromTestCase();
            delCalmLinkParam.processArea = processArea;
            delCalmLinkParam.testCaseItemId = vtc.getItemId().getUuidValue();
            calmSrv.deleteAllCalmReqFromTestCase(delCalmLinkParam);
        }
    }
    
    /**
     * Returns false if a related-case link from the target still points to the test case,
     * true otherwise.
     */
    public boolean canDeleteRemoteLink( String linkTypeId, IItemHandle sourceItem, URI targetURI ) throws TeamRepositoryException
    {
        ILinkService linkService = getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        /*
         * If delete related CR link type is received, determine if other links exist between the CR and TC.
         * If no other links exist between the test case and CR, only then it is safe to unlink it.
         */
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest")) 
        {
            // Looks for related-case links pointing at the test case whose source is the target. A
            // change request that still has such a link to the test case makes this return false,
            // and other link types always return true.
            List<ILink> links = Util.findLinksTo("com.ibm.rqm.planning.linktype.relatedcase", sourceItem,
                                                  linkServiceLibrary);
            for (ILink link : links) 
            {
                if (link.getSourceRef().createURI().equals(targetURI)) 
                {
                    return false;
                }
            }
        }
       
        return true;
    }

    /**
     * Two resources are the same if the test case item id matches, or if the item ids cannot be resolved.
     * 
     * @throws TeamRepositoryException
     */
    public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2)
            throws TeamRepositoryException {
        if (uri1 == null || uri2 == null) {
            return false;
        }
        if (uri1.toString().equals(uri2.toString())) {
            // The URIs are perfectly identical
            return true;
        }

        // get the ITestCase ItemIds
        UUID id1 = getTestCaseId(uri1);
        UUID id2 = getTestCaseId(uri2);
        if (id1 == null || id2 == null) {
            return true;
        }
        // Comparing test case ids makes a versioned test case URI and a plain test case URI of the
        // same test case equal.
        return id1.equals(id2);
    }

    /**
     * Maps either URI kind to the underlying test case item id; any other item type gives null,
     * which isSameResource treats as a match.
     */
    private UUID getTestCaseId(IOslcServiceUri uri) throws TeamRepositoryException {
        if (uri == null) {
            return null;
        }

        if (IVersionedTestCase.ITEM_TYPE.equals(uri.getItemType())) {
            IVersionedTestCase vtc = getVersionedTestCase(uri);
            return vtc.getTestCase().getItemId();
        } else if (ITestCase.ITEM_TYPE.equals(uri.getItemType())) {
            ITestCase tc = getTestCase(uri);
            return tc.getItemId();
        }
        return null;
    }

    /**
     * Returns the service registered under IOslcQmService, the same lookup the other methods make
     * inline.
     */
    protected IOslcService getOslcService() 
    {
        return (IOslcService) getService(IOslcQmService.class);
    }

    /**
     * Returns three fixed property names in a new list on each call.
     */
    public IOslcPropertyList getLdxPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = new IOslcProperty[] {
                new OslcProperty("dcterms:identifier"),
                new OslcProperty("oslc_qm:validatesRequirement"),
                new OslcProperty("rqm_qm:validatesArchitectureElement")
        };
        oslcPropertyList.addAll(Arrays.asList(plist));
        return oslcPropertyList;
    }
    
    /**
     * Builds the hidden shape for TestCaseRecordSelectionCriteria. It declares rdf:type, instance
     * shape and service provider, a required executesTestScript given inline or by reference, and
     * an optional inline recordSelectionCriteria whose shape createSelectionCriteriaResourceShape
     * then adds. The boolean passed in goes to the shape resource and to every property call.
     */
    private void createTestCaseSelectionCriteriaResourceShape(Model model, IOslcService oslcService,
                                                IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
        
        
        String tcSelectionCriteriaShapeUri = 
            createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestCaseRecordSelectionCriteria");
        Resource tcSelectionCriteriaShapeResource =
            createLocalResourceShapeResource(tcSelectionCriteriaShapeUri, model, 
                                             "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria", 
                                             includeMultiLanguage);
        tcSelectionCriteriaShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"),true);
            
        addServiceProvider(tcSelectionCriteriaShapeResource, resourceShapeUri, oslcService);
        
        createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "rdf:type",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria",
                false);
        createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc:instanceShape",
                "http://open-services.net/ns/core#Zero-or-one", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ResourceShape",
                true, "http://open-services.net/ns/core#ResourceShape");
        createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc:serviceProvider",
                "http://open-services.net/ns/core#Zero-or-many", true,
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/core#ServiceProvider",
                true, "http://open-services.net/ns/core#ServiceProvider");  
        createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc_qm:executesTestScript",
                "http://open-services.net/ns/core#Exactly-one", false, 
                "http://open-services.net/ns/core#Resource",
                "http://open-services.net/ns/core#Either",
                "http://open-services.net/ns/qm#TestScript",
                false, 
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE),
                "TestCaseRecordSelectionCriteria");
        
        String recordSelectionShapeUri = 
            createLocalResourceShapeUri(oslcService, resourceShapeUri, "RecordSelectionCriteria");
        createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "rqm_qm:recordSelectionCriteria",
                "http://open-services.net/ns/core#Zero-or-one", false, 
                "http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline",
                "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria",false, recordSelectionShapeUri, "TestCaseRecordSelectionCriteria" );
        createSelectionCriteriaResourceShape(model, oslcService, resourceShapeUri, includeMultiLanguage);
    }
    
    /**
     * Resolves a script URI to the script state that belongs to a version. A versioned URI is
     * fetched at its state, or as the latest item when it has none, and is refused when archived.
     * A plain script URI goes through its current versioned state. Missing scripts throw
     * ItemNotFoundException, and a wrong item kind becomes TeamRepositoryException.
     */
    private IExecutionScript getTestScript(IOslcServiceUri uri)
            throws TeamRepositoryException
    {
        IExecutionScriptService executionScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItemType itemType = uri.getItemType();
        IExecutionScriptHandle scriptHandle;
        if (itemType == IVersionedExecutionScript.ITEM_TYPE)
        {
            IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
                    .createItemHandle(uri.getItemId(), uri.getStateId());
            IVersionedExecutionScript vts = null;
            if ( uri.getStateId() == null )
            {
                vts = (IVersionedExecutionScript) itemService.fetchItem(vtsHandle, IRepositoryItemService.COMPLETE );
            }
            else
            {
                vts = (IVersionedExecutionScript) itemService.fetchState(vtsHandle, IRepositoryItemService.COMPLETE );
            }
            
                 
            if (vts == null)
            {
                throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId());
            }
            if (vts.isArchived())
            {
                throw new ItemArchivedDeletedException("TestScript is archived and cannot be retrieved from this request type.");
            }
            scriptHandle = vts.getExecutionScript();
            UUID tsStateId = vts.getVersionStateId();
            scriptHandle = (IExecutionScriptHandle) scriptHandle.getItemType().createItemHandle(scriptHandle.getItemId(),tsStateId);
            
        }
        else
        {
            scriptHandle = (IExecutionScriptHandle) IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(),
                    uri.getStateId());
            IVersionedExecutionScript vts = executionScriptSvc.findVersionedTestScriptCurrentState(scriptHandle, false);
            if (vts == null)
            {
                throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId());
            }
            scriptHandle = (IExecutionScriptHandle) scriptHandle.getItemType().createItemHandle(uri.getItemId(),vts.getVersionStateId());
        }
        IExecutionScript ts = null;
        
        try
        {
            ts = (IExecutionScript) itemService.fetchState(scriptHandle, IRepositoryItemService.COMPLETE);
        }
        catch (ClassCastException cce)
        {
            
            throw new TeamRepositoryException(cce);
        }
        return ts;
    }

    /**
     * Maps the link type to an event trigger and posts an added-links event; link types without a
     * trigger post nothing.
     */
    protected void notifyOnLinksAdded(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle)
            throws TeamRepositoryException {
        
        EventTrigger event = mapToNotificationType(linkTypeId);
        notifyLinksChangedEvent(event, true, itemHandle, targetLinks, paHandle);
    }
    
    /**
     * Same as notifyOnLinksAdded, reporting removed links.
     */
    protected void notifyOnLinksRemoved(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks, IProjectAreaHandle paHandle)
            throws TeamRepositoryException {
        
        EventTrigger event = mapToNotificationType(linkTypeId);
        notifyLinksChangedEvent(event, false, itemHandle, targetLinks, paHandle);
    }
    
    /**
     * Requirement links map to REQUIREMENT_LINK_CHANGED and related change requests to
     * DEVELOPMENT_ITEM_CHANGED; all other link types map to null.
     */
    private EventTrigger mapToNotificationType(String linkTypeId) throws TeamRepositoryException {
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")) {
            return EventTrigger.REQUIREMENT_LINK_CHANGED;
        }
        else
        if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest")) {
            return EventTrigger.DEVELOPMENT_ITEM_CHANGED;
        }
        else {
            return null;
        }
    }

    /**
     * Builds a TestCaseModifiedEvent for the versioned test case and posts it on the project
     * area's event bus. A null trigger returns at once. Any failure while fetching the items,
     * filling the event or posting it is caught and dropped, so those steps cannot fail the link
     * operation.
     */
    private void notifyLinksChangedEvent(EventTrigger event, boolean isAdded, IItemHandle itemHandle,
            List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException
    {
        if (event == null)
        {
            return;
        }
        
        EventBus eventBus = getService(EventService.class).eventBus(paHandle);
        TestCaseModifiedEvent tcEvent = new TestCaseModifiedEvent();
        
        IRepositoryItemService repoSvc = getService(IRepositoryItemService.class);
        try 
        {
            IVersionedTestCase vTestcase = (IVersionedTestCase)repoSvc.fetchItem(itemHandle, 
                                                                                  IRepositoryItemService.COMPLETE);
            // The versioned item is fetched complete, then its test case, which supplies the web
            // id, title, creator and owner.
            ITestCase testCase = (ITestCase)repoSvc.fetchItem(vTestcase.getTestCase(), null);
            List<EventTrigger> triggers = new ArrayList<EventTrigger>();
            triggers.add(event); 
            
            // Locales are passed only when a servlet request is available
            ITeamServiceContext tsc = getTeamServiceContext();
            BaseEvent.initialize(tcEvent, this, paHandle, tsc.getConfiguration(), 
                                 vTestcase.getFullState(), triggers,
                                 (tsc.getHttpServletRequest()!=null)?tsc.getHttpServletRequest().getLocales():null);
            tcEvent.webId = String.valueOf(testCase.getId());
            tcEvent.title = testCase.getName();
            tcEvent.creatorItemId = (testCase.getOriginator() != null) ? testCase.getOriginator().getItemId().getUuidValue() : null;
            tcEvent.ownerItemId = (testCase.getOwner() != null) ? testCase.getOwner().getItemId().getUuidValue() : null;                            
            // Requirement triggers fill the requirement counts and the other trigger fills the
            // development item counts. For three removed links the removed count is 3 and the
            // added count is 0.
            if(event.equals(EventTrigger.REQUIREMENT_LINK_CHANGED)) {
                tcEvent.numRemovedRequirementLinks = (isAdded) ? 0 : targetLinks.size();
                tcEvent.numAddedRequirementLinks = (isAdded) ? targetLinks.size() : 0;
            } else {
                tcEvent.numRemovedDevelopmentItemLinks = (isAdded) ? 0 : targetLinks.size();
                tcEvent.numAddedDevelopmentItemLinks = (isAdded) ? targetLinks.size() : 0;
            }
            
            eventBus.post(tcEvent);
        } catch (Throwable t) {
            // do nothing
        }
    }
}
