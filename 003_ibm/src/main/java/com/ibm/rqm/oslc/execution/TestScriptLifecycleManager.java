/*
 * Serves OSLC quality-management test scripts as RDF: it describes their resource shape, turns a
 * request graph into the post parameters that create or update an execution script, and renders a
 * stored script back into a Jena model. Create and update both gather values from the request
 * statements into one ParamsPostExecutionScript, post it through the execution script REST
 * service, and then reconcile requirement and change-request links, process data and test data
 * links against the saved version. Update works on the difference between the request model and a
 * fresh read of the current resource, so only changed statements drive the post. Reads, updates
 * and deletes resolve their target through getVersionedTestScript and getTestScript, which accept
 * either a versioned-script URI or a plain script URI.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.datapool.common.IDatapoolVariable;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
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
import com.ibm.rqm.oslc.common.IOslcTestAutomationService;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionScriptTypeRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.IExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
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
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Services are fetched through getService inside each method rather than kept in fields, so the
 * only state this class holds is the static set of predefined script type IDs, which
 * isPreDefinedTestScriptType fills on first use and getResourceShape reads.
 */
public class TestScriptLifecycleManager extends AbstractProcessEnabledLifecycleManager {

	// set of predefined test script types
	private static volatile Set<String> preDefScriptTypeIds = null;
	
    /**
     * The returned type URI is also the rdf:type that getConceptResource gives every rendered
     * script and the key under which each PerfLog timing in this class is recorded.
     */
    @Override
    public String getResourceType() {
        return "http://open-services.net/ns/qm#TestScript"; //$NON-NLS-1$
    }

    /**
     * Builds every property on one shape resource and returns that resource's whole model, which
     * also picks up vocabulary resources for custom script types. The block guarded by
     * includeReadOnlyProperties comes first; the properties after it are written on every call.
     * Two project-area flags change the set: FGC adds oslc_config:component and PLE removes
     * oslc_qm:relatedChangeRequest.
     */
    @Override
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
        // Wall-clock start, used only for the PerfLog entry written just before the model is
        // returned.
        long start = System.currentTimeMillis();
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();
        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService)getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        // Both flags are read once from the shape URI's project area and reused below, so a shape
        // always matches the settings of the project area it was asked for.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);
        // Only callers that ask for read-only properties get this block, which covers identifiers,
        // timestamps, provenance, locking, snapshots, signatures, rich-text sections and the step
        // count.
        if (includeReadOnlyProperties) {  // read-only properties
	        createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        createResourceShapeProperty(true, resourceShapeResource, "rdf:type", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/qm#TestScript", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:executionInstructions", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", //$NON-NLS-1$
		            "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", //$NON-NLS-1$
		            "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // The component property is Exactly-one and is added only when FGC is on; without FGC
            // the shape carries no component at all.
            if(isFgcEnabled) {
               createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component",  //$NON-NLS-1$
                      "http://open-services.net/ns/core#Exactly-one",   //$NON-NLS-1$
                      true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",//$NON-NLS-1$ //$NON-NLS-2$
                      "http://open-services.net/ns/config#Component",  //$NON-NLS-1$
                      false,
                      createComponentResourceShapeUri()); 
            }
	        // copiedFrom and copiedRoot both point at the shape of the versioned execution script
	        // item type, so a copy is described with the same shape as the script it came from.
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean"); //$NON-NLS-1$ //$NON-NLS-2$
	        // Steps use the shape of the execution element item type, matching
	        // getPropertyLifecycleManager, which hands rqm_qm:containsTestScriptStep to that item
	        // type's lifecycle manager.
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:containsTestScriptStep", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://galbenia.net/ns/qm/rqm#TestScriptStep", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionElement2.ITEM_TYPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#E-Signature", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$
	            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Snapshot", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", //$NON-NLS-1$
	            "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$
	        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", //$NON-NLS-1$
	                "http://open-services.net/ns/core#Zero-or-many", true, //$NON-NLS-1$
	                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RichTextSection", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	        // Adds the rich-text section shape itself to the same model, next to the
	        // rqm_qm:richTextSection property that refers to it by its local shape URI.
	        createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);
	        // Adds the rqm_qm:scriptStepCount property, which getConceptResource fills through
	        // addScriptStepCountToResource and update lists as read-only.
	        createResourceShapeForScriptStepCount(resourceShapeUri, resourceShapeResource);
        }
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", //$NON-NLS-1$
            "http://open-services.net/ns/core#Exactly-one",false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one",false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
        // Allowed category values are looked up for the manual execution script item type, and
        // that same list is offered for every script type, remote ones included.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:category", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-many",false,  //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Category", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category"), null, getCategoryAllowedValues(resourceShapeResource.getModel(), resourceShapeUri, IManualExecutionScript.ITEM_TYPE, categoryTypeRestService,categoryRestService, integrationService, itemService, oslcService, processService)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-many",false, //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Under PLE the change-request link is left out of the shape; getConceptResource, create
        // and delete likewise treat that link type specially when PLE is on.
        if(!isPleEnabledOnProjArea) {
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/cm#ChangeRequest", false, "http://open-services.net/ns/cm#ChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-many",false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/rm#Requirement", false, "http://open-services.net/ns/rm#Requirement"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createResourceShapeProperty(true, resourceShapeResource, "process:teamArea", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one",false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // Both stay null when the workflow lookup fails, and the hasWorkflowState property below
        // is then written without a default or allowed values.
        String[] allowedValues = null;
        String defaultValue = null;
        IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
        // A failed workflow lookup is logged with the workflow type and the project area UUID and
        // does not abort shape building.
        try {
            defaultValue = getWorkflowDefaultValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSCRIPT);
            allowedValues = getWorkflowAllowedValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSCRIPT, resourceShapeResource);
        } catch(Exception e) {
            getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] { IWorkflowService.WorkflowType.TESTSCRIPT.name(), projectArea.getItemId().getUuidValue() }), e);  //$NON-NLS-1$
        }
        createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", defaultValue, allowedValues); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        
        // find the list of test script types
        Set<String> allowedScriptType = new HashSet<String>();
        // Each registered script type becomes one allowed value of rqm_qm:scriptType; the registry
        // is asked twice per type, once for its keys and once for the extension type behind each
        // key.
        for(String type :ExecutionScriptTypeRegistry.getInstance().getTypes().keySet()) {
            SimpleExtensionType extensionType = ExecutionScriptTypeRegistry.getInstance().getTypeByName(type);
            String id = extensionType.getId();
            // The comparison ignores case, so an ID of "unknown" is dropped just like "Unknown",
            // and the no-script type never appears as an allowed value.
            if(id.equalsIgnoreCase("Unknown") || id.equalsIgnoreCase("com.ibm.rqm.planning.common.scripttype.noscript")) {
                continue;
            }
            // The allowed value is the rqm_qm namespace followed directly by the type ID, so an ID
            // such as com.ibm.rqm.adapter.selenium yields a URI ending in
            // #com.ibm.rqm.adapter.selenium, which is the form create and update later split at
            // the '#'.
            String valueUri = new StringBuilder("http://galbenia.net/ns/qm/rqm#").append(id).toString(); //$NON-NLS-1$
            allowedScriptType.add(valueUri);
            // Predefined types get only the allowed value; every other type also gets an RDF
            // property resource in the shape model with a label, an isDefinedBy link to the rqm_qm
            // namespace and a comment, so clients can show a readable name.
            if (!isPreDefinedTestScriptType(id)) {
                String adapterName = extensionType.getName();
                // ExecutionScriptType carries an adapter name that replaces the generic extension
                // name; other extension types keep getName().
                if (extensionType instanceof ExecutionScriptType) {
                    adapterName = ((ExecutionScriptType)extensionType).getAdapterName();
                }
                // A null or blank name falls back to the ID: for an ID of x.custom the label
                // becomes "Custom adapter with ID x.custom" and the comment "Test script that runs
                // in Custom adapter with ID x.custom.".
                if (adapterName == null || adapterName.trim().length() == 0) {
                    adapterName = new StringBuilder("Custom adapter with ID ").append(id).toString();
                }
                // createResource on the same URI returns the same node, so a repeated call for one
                // type adds to one resource rather than making a second.
                Resource customScriptTypeResource = model.createResource(valueUri);
                customScriptTypeResource.addProperty(RDF.type, model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
                customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), adapterName);
                customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), model.createResource("http://galbenia.net/ns/qm/rqm#"));
                customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"), new StringBuilder("Test script that runs in ").append(adapterName).append(".").toString());
            }
        }
        // The HashSet collapses duplicate URIs and gives no stable order, so the allowed values
        // may be listed in a different order between calls.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:scriptType", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#ScriptType", false, "http://galbenia.net/ns/qm/rqm#ScriptType", null, allowedScriptType.toArray(new String[allowedScriptType.size()])); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isIncludeBuiltInVariables", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isManagedByAdapter", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#boolean"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:sharePrefix", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:fullPath", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:relativePath", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
        // The adapter shape URI comes from the test automation service, not the QM service,
        // because adapters are its item type.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:managedByAdapter", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://galbenia.net/ns/auto/rqm#AutomationAdapter", false, ((IOslcTestAutomationService) getService(IOslcTestAutomationService.class)).createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_auto:runsOnMachine", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$ //$NON-NLS-2$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:formalReview", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-many", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#QualityApproval", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "QualityApproval")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        //Create resourceshape properties for custom attributes
        createCustomAttributesResourceShapeProperties(resourceShapeUri, resourceShapeResource, (ICustomAttributeRestService)getService(ICustomAttributeRestService.class));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-many", false, //$NON-NLS-1$
            "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Variable", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Variable")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        // The test data reference points at the datapool item type's shape; create and update only
        // act on it for non-remote scripts.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:usesTestData", //$NON-NLS-1$
            "http://open-services.net/ns/core#Zero-or-one", true, //$NON-NLS-1$
            "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestData", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IDatapool.ITEM_TYPE)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:recordSelectionCriteria", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "RecordSelectionCriteria")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-one", false, //$NON-NLS-1$
                "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$ //$NON-NLS-2$
        // Timing is logged only when OSLC performance logging is enabled, so normal calls skip the
        // PerfLog call entirely.
        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.getResourceShape", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        return model;
    }

    /**
     * Returns the seventeen properties used for partial representations; a new list is built on
     * each call, so changing the returned list does not affect later calls.
     */
    @Override
    public IOslcPropertyList getPartialPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = { 
                new OslcProperty("dcterms:contributor"),   //$NON-NLS-1$
                new OslcProperty("dcterms:modified"),   //$NON-NLS-1$
                new OslcProperty("dcterms:creator"),   //$NON-NLS-1$
                new OslcProperty("dcterms:description"),  //$NON-NLS-1$ 
                new OslcProperty("dcterms:identifier"),   //$NON-NLS-1$
                new OslcProperty("dcterms:title"),  //$NON-NLS-1$ 
                new OslcProperty("rqm_qm:category"), //$NON-NLS-1$ 
                new OslcProperty("dcterms:created"),   //$NON-NLS-1$
                new OslcProperty("oslc_qm:relatedChangeRequest"),   //$NON-NLS-1$
                new OslcProperty("rqm_qm:containsTestScriptStep"),   //$NON-NLS-1$
                new OslcProperty("oslc:shortId"),   //$NON-NLS-1$
                new OslcProperty("oslc_qm:validatesRequirement"), //$NON-NLS-1$ 
                new OslcProperty("dcterms:relation"),  //$NON-NLS-1$
                new OslcProperty("oslc:instanceShape"),  //$NON-NLS-1$
                new OslcProperty("oslc:serviceProvider"),  //$NON-NLS-1$
                new OslcProperty("acp:accessControl"),    //$NON-NLS-1$
                new OslcProperty("oslc_qm:executionInstructions")   //$NON-NLS-1$
        };

        oslcPropertyList.addAll(Arrays.asList(plist));
        
        return oslcPropertyList;
    }

    @Override
    public String[] getPropertiesForOslcRenderer() {
        // Only the identifier and the modification time are handed to the renderer.
        String[] properties = {
                "dcterms:identifier", //$NON-NLS-1$
                "dcterms:modified", //$NON-NLS-1$
      };
        return properties;
    }

    /**
     * Matches the exact, case-sensitive prefixed name; null or empty input returns false.
     * isValidProperty also calls it on create, to keep a new custom attribute name from shadowing
     * a name listed here.
     */
    @Override
    public boolean isSupportedProperty(String property) {
        if ((property == null) || (property.length() == 0))
        {
            return false;
        }
        if (    property.equals("dcterms:title") ||  //$NON-NLS-1$
                property.equals("dcterms:description") ||  //$NON-NLS-1$
                property.equals("dcterms:identifier") ||  //$NON-NLS-1$
                property.equals("dcterms:creator") ||  //$NON-NLS-1$
                property.equals("dcterms:contributor") ||  //$NON-NLS-1$
                property.equals("rqm_qm:category") ||  //$NON-NLS-1$
                property.equals("dcterms:relation") ||  //$NON-NLS-1$
                property.equals("foaf:name") ||  //$NON-NLS-1$
                property.equals("foaf:mbox") ||  //$NON-NLS-1$
                property.equals("foaf:nick") ||  //$NON-NLS-1$
                property.equals("dcterms:created") ||  //$NON-NLS-1$
                property.equals("dcterms:modified") ||  //$NON-NLS-1$
                property.equals("rdf:type") ||  //$NON-NLS-1$
                property.equals("oslc:serviceProvider") ||  //$NON-NLS-1$
                property.equals("oslc:instanceShape") ||  //$NON-NLS-1$
                property.equals("oslc:shortId") || //$NON-NLS-1$
                property.equals("process:projectArea") || //$NON-NLS-1$
                property.equals("oslc_config:component") || //$NON-NLS-1$
                property.equals("acp:accessControl") || //$NON-NLS-1$
                property.equals("oslc_qm:validatesRequirement") ||  //$NON-NLS-1$
                property.equals("oslc_qm:relatedChangeRequest") ||  //$NON-NLS-1$
                property.equals("oslc_qm:executionInstructions") ||  //$NON-NLS-1$
                property.equals("rqm_qm:copiedFrom") ||  //$NON-NLS-1$
                property.equals("rqm_qm:copiedRoot") ||  //$NON-NLS-1$
                property.equals("rqm_qm:isLocked") ||  //$NON-NLS-1$
                property.equals("rqm_qm:containsTestScriptStep") ||  //$NON-NLS-1$
                property.equals("rqm_qm:snapshot") || //$NON-NLS-1$
                property.equals("rqm_process:hasWorkflowState") || //$NON-NLS-1$ 
                property.equals("rqm_qm:scriptType") || //$NON-NLS-1$ 
                property.equals("rqm_qm:isIncludeBuiltInVariables") || //$NON-NLS-1$ 
                property.equals("rqm_qm:isManagedByAdapter") || //$NON-NLS-1$ 
                property.equals("rqm_qm:sharePrefix") || //$NON-NLS-1$ 
                property.equals("rqm_qm:fullPath") || //$NON-NLS-1$ 
                property.equals("rqm_qm:relativePath") || //$NON-NLS-1$ 
                property.equals("rqm_qm:managedByAdapter") || //$NON-NLS-1$
                property.equals("rqm_auto:runsOnMachine") || //$NON-NLS-1$
                property.equals("process:teamArea") || //$NON-NLS-1$
                property.equals("rqm_qm:formalReview") || //$NON-NLS-1$
                property.equals("rqm_qm:eSignature") || //$NON-NLS-1$
                property.equals("rqm_qm:variable") || //$NON-NLS-1$
                property.equals("rqm_qm:usesTestData") || //$NON-NLS-1$
                property.equals("rqm_qm:recordSelectionCriteria") || //$NON-NLS-1$
                property.equals("rqm_qm:template") || //$NON-NLS-1$
                property.equals("richTextSection") || //$NON-NLS-1$
                property.equals("acc:accessContext") || //$NON-NLS-1$
                property.equals("rqm_qm:scriptStepCount") //$NON-NLS-1$
            ) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Only the two nested properties that have their own item types get a manager: steps go to the
     * QM service's execution element manager and adapters to the automation service's tool adapter
     * manager. Every other property, and a null or empty name, yields null.
     */
    @Override
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
        if ((property != null) && (property.length() > 0)) {
            IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
            IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
            if ( property.equals("rqm_qm:containsTestScriptStep") ) { //$NON-NLS-1$
                return oslcService.getLifecycleManager(IExecutionElement2.ITEM_TYPE);
            } 
            else if ( property.equals("rqm_qm:managedByAdapter") ) { //$NON-NLS-1$
                return oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
            } 
        }
        return null;
    }
    
    /**
     * Reads the request graph once into post parameters, then does the work that needs the saved
     * item: link reconciliation, process enhancement and datapool linking. Adapter and test data
     * given inline are created first through their own lifecycle managers, before the script
     * itself is posted. Returns a resource URI for the new versioned script with its resolved
     * state ID.
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testscript)
        throws OslcLifecycleOperationException, TeamRepositoryException {
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
        IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService)getService(IExecutionScriptRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
        IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService)getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService)getService(IExecutionVariableValueRestService.class);

        
        long start = System.currentTimeMillis();
        
        Model model = testscript.getModel();
        // The set may grow while statements are checked, because isValidProperty adds custom
        // attribute names it accepts on create; getCustomAttributeJSON later gets this same grown
        // set.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
        String customAttributeNS = getResourceShapeNameSpace(uri);
        IExecutionScriptRestService.ParamsPostExecutionScript params = new IExecutionScriptRestService.ParamsPostExecutionScript();
        
        // Every statement whose subject is the script is visited; nested resources are read
        // separately below by listing their own statements.
        StmtIterator stmtIter = model.listStatements(testscript, null, (RDFNode)null);
        // Default script type is manual and not remote
        params.type = "com.ibm.rqm.planning.common.scripttype.manual"; //$NON-NLS-1$
        // Stays false unless a rqm_qm:scriptType statement names a type other than manual.
        params.isRemote = false;

        // Values for managed script
        Boolean isManagedByAdapter = null;
        // These three, like isManagedByAdapter, are collected whatever the script type but copied
        // into the params only in the remote branch.
        String sharePrefix = null;
        String fullPath = null;
        String relativePath = null;
        
        // Read once and passed to the per-statement PLE check inside the loop.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // A rejected property is logged and skipped with continue, which also skips the PLE
            // link-type check at the end of the loop body for that statement.
            if (isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
                if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
                    if ("title".equals(name)) { //$NON-NLS-1$
                        // getString expects a literal object; a resource object here makes Jena
                        // throw out of create.
                        params.name = stmt.getString();
                    } 
                    else if ("description".equals(name)) { //$NON-NLS-1$
                        params.description = stmt.getString();
                    } else if ("contributor".equals(name)) { //$NON-NLS-1$
                        // The contributor becomes the owner; its UUID is sent as a string.
                        final IContributorHandle contributor = getContributor(stmt);
                        params.ownerId = contributor.getItemId().getUuidValue();
                    }
                }
                if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) { //$NON-NLS-1$
                    if ("isIncludeBuiltInVariables".equals(name)) { //$NON-NLS-1$
                        params.includeBuiltinVars = Boolean.valueOf(stmt.getBoolean());
                    } else if ("scriptType".equals(name)) { //$NON-NLS-1$
                        // The type ID is everything after the first '#': a URI ending in
                        // #com.ibm.rqm.adapter.selenium gives com.ibm.rqm.adapter.selenium, so
                        // isRemote becomes true. With no '#', indexOf returns -1 and the whole URI
                        // is used.
                        String scriptTypeUri = stmt.getObject().asResource().getURI();
                        params.type = scriptTypeUri.substring(scriptTypeUri.indexOf("#")+1); //$NON-NLS-1$
                        params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type); //$NON-NLS-1$
                    } else if ("isManagedByAdapter".equals(name)) { //$NON-NLS-1$
                        // Kept as a Boolean so that "not given" (null) differs from an explicit
                        // false; only a non-null value is copied to params later.
                        isManagedByAdapter = Boolean.valueOf(stmt.getBoolean());
                    } else if ("sharePrefix".equals(name)) { //$NON-NLS-1$
                        sharePrefix = stmt.getString();
                    } else if ("fullPath".equals(name)) { //$NON-NLS-1$
                        fullPath = stmt.getString();
                    } else if ("relativePath".equals(name)) { //$NON-NLS-1$
                        relativePath = stmt.getString();
                    }
                }
            } 
            else {
                getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { namespace + name })); //$NON-NLS-1$
                continue;
            }
            // Runs for each accepted property, so a link type that PLE does not allow can fail the
            // whole request before anything is posted.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }
        
        // Category UUIDs are resolved for the manual execution script item type regardless of the
        // requested script type.
        List<String> categoryUuids = getCategoryUUIDs(testscript, uri.getProjectAreaHandle(), IManualExecutionScript.ITEM_TYPE.getName(), querySvc, integrationSvc);
        if (categoryUuids.size() > 0) {
            // Joined with commas, for example two UUIDs a and b become "a,b"; with no categories
            // the field is left unset.
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }
        
        // Marks the post as a new script; update sets this to false and supplies item and state
        // IDs instead.
        params.newScript = true;
        params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // The team area is optional; without one the params carry only the project area.
        ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testscript, model, repositoryItemService);
        if (teamAreaHandle != null) {
            params.teamArea = teamAreaHandle.getItemId().getUuidValue();
        }
        
        params.customAttributesJson = getCustomAttributeJSON(uri, model, testscript, ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, customAttrPropsSet);

        // A state named in the request is used as is; otherwise the workflow's initial state is
        // used, and a workflow with no initial state fails the create with an
        // OslcLifecycleOperationException.
        String stateId = getWorkflowStateId(uri, model, testscript, IWorkflowService.WorkflowType.TESTSCRIPT, workflowService);
        params.state = stateId;
        if (stateId == null) {
            StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTSCRIPT.name());
            if (initState == null) {
                String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", new Object[] { UriUtils.getResourceName(getResourceType()) }); //$NON-NLS-1$
                throw new OslcLifecycleOperationException(msg);
            }
            params.state = initState.getId();
        }        

        // A new script has no existing execution variables, so an empty list is passed and every
        // variable in the request is treated as new.
        List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
        JSONArray addedjsonArray = new JSONArray();
        JSONArray modifiedjsonArray = new JSONArray();
        JSONArray removedjsonArray = new JSONArray();
        JSONArray variablejsonArray = new JSONArray();
        processVariableJsons(uri, model, testscript, aevList, addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);

        // Each empty array is sent as an empty string rather than "[]".
        params.addedProjectVariableJson = addedjsonArray.size() > 0 ? addedjsonArray.toString() : ""; //$NON-NLS-1$
        params.modifiededProjectVariableJson = modifiedjsonArray.size() > 0 ? modifiedjsonArray.toString() : ""; //$NON-NLS-1$
        params.removedProjectVariableJson = removedjsonArray.size() > 0 ? removedjsonArray.toString() : ""; //$NON-NLS-1$
        params.variableJson = variablejsonArray.size() > 0 ? variablejsonArray.toString() : ""; //$NON-NLS-1$

        // Adapter, path and machine settings apply to remote scripts only; for a manual script
        // they are dropped even if the request gave them.
        if (params.isRemote) {
            if (isManagedByAdapter != null) {
                params.managedByAdapter = isManagedByAdapter.booleanValue();
            }
            params.sharePrefix = sharePrefix;
            params.fullPath = fullPath;
            params.relativePath = relativePath;
            
            // Find managed by Adapter
            Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");   //$NON-NLS-1$ //$NON-NLS-2$
            // toList gathers all matches so the count can be checked; two or more statements fail
            // the request with OslcInvalidXMLException.
            List<Statement> managedByAdapterStmts = model.listStatements(testscript, p, (RDFNode)null).toList();
            
            if (managedByAdapterStmts.size() > 0) {
                if (managedByAdapterStmts.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: managedByAdapter");
                }
                Statement managedByAdapterStmt = (Statement) managedByAdapterStmts.get(0);
                RDFNode adapterObject = managedByAdapterStmt.getObject();

                IOslcServiceUri adapterUri = null;
                // A URI object is parsed as an automation service URI; a blank node is posted as a
                // new adapter through the adapter lifecycle manager, whose returned URI is then
                // checked the same way.
                if (adapterObject.isURIResource()) {
                    adapterUri = oslcAutoService.createUri(managedByAdapterStmt.getResource().getURI());
                }
                else {
                    IOslcLifecycleManager adapterLifecycleManager = oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
                    IOslcServiceUri adapterCreateFactoryUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE);
                    adapterUri = adapterLifecycleManager.create(adapterCreateFactoryUri, adapterObject.asResource());
                }
                // The link must resolve to a single adapter resource with an item ID; a factory or
                // query URI, another item type or a missing ID all fail here.
                if (adapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE ||
                        adapterUri.getItemType() != IToolAdapter.ITEM_TYPE ||
                        adapterUri.getItemId() == null) {
                    throw new OslcInvalidXMLException("invalid AutomationAdapter link " + adapterUri); //$NON-NLS-1$
                }
                IToolAdapterHandle adapterHandle =
                        (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterUri.getItemId(), adapterUri.getStateId());
                IToolAdapter adapter = (IToolAdapter) RepositoryUtils.fetchItem(repositoryItemService, adapterHandle);
                // The adapter is fetched to read its numeric ID, which the post takes as a string.
                params.adapterId = String.valueOf(adapter.getId());
            }
            p = model.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine");   //$NON-NLS-1$ //$NON-NLS-2$
            List<Statement> runsOnMachineStmts = model.listStatements(testscript, p, (RDFNode)null).toList();
            
            if (runsOnMachineStmts.size() > 0) {
                if (runsOnMachineStmts.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: runsOnMachine");
                }
                Statement runsOnMachineStmt = (Statement) runsOnMachineStmts.get(0);
                try {
                    Resource machineResource = runsOnMachineStmt.getObject().asResource();
                    // Only a URI object is resolved; a blank node is silently ignored and no
                    // favorite machine is set.
                    if (machineResource.isURIResource()) {
                        URI machineUri = new URI(machineResource.getURI());
                        IIntegrationServiceURI machineIUri = integrationSvc.resolveHref(machineUri);
                        IURIHandler labResourceGetHandler = integrationSvc.getHandler("labresource", "GET");//$NON-NLS-1$ //$NON-NLS-2$
                        IItemHandle resourceHandle = labResourceGetHandler.getItem(machineIUri);
                        // This exception is raised inside the try, so the catch below rewraps it,
                        // and callers always see an OslcInvalidXMLException for any machine link
                        // problem.
                        if (resourceHandle == null) {
                            throw new OslcServiceUriException("rqm_auto:runsOnMachine URI is not valid : " + machineUri.getPath()); //$NON-NLS-1$
                        }
                        params.favoriteMachineItemId = resourceHandle.getItemId().getUuidValue();
                    }
                }
                catch (Exception e) {
                    throw new OslcInvalidXMLException("rqm_auto:runsOnMachine must provide a resource URL.", e); //$NON-NLS-1$
                }
            }
        }

        // Stays null for remote scripts and when the request names no test data; the datapool link
        // after the post depends on it.
        IDatapool datapool = null;
        if (!params.isRemote) {
            Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");   //$NON-NLS-1$ //$NON-NLS-2$
            List<Statement> usesTestDataStmts = model.listStatements(testscript, p, (RDFNode)null).toList();
            
            if (usesTestDataStmts.size() > 0) {
                if (usesTestDataStmts.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: usesTestData");
                }
                Statement usesTestDataStmt = (Statement) usesTestDataStmts.get(0);
                try {
                    Resource testDataResource = usesTestDataStmt.getObject().asResource();
                    IOslcServiceUri testDataUri = null;
                    // A URI object is parsed as a QM service URI; an inline resource is first
                    // created as a new datapool through the datapool lifecycle manager.
                    if (testDataResource.isURIResource()) {
                    	String testDataUriStr = testDataResource.getURI();
                        testDataUri = oslcService.createUri(testDataUriStr);
                    }
                    else {
                        IOslcLifecycleManager testDataLifecycleManager = oslcService.getLifecycleManager(IDatapool.ITEM_TYPE);
                        IOslcServiceUri testDataFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IDatapool.ITEM_TYPE);
                        testDataUri = testDataLifecycleManager.create(testDataFactoryUri, testDataResource);
                    }
                    if (testDataUri == null ||
                            testDataUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestData link " + testDataUri); //$NON-NLS-1$
                    }
                    // getTestData throws for an archived datapool, and the catch below turns that
                    // into OslcInvalidXMLException like any other test data failure.
                    datapool = getTestData(testDataUri);
                }
                catch (Exception e) {
                    throw new OslcInvalidXMLException("rqm_qm:usesTestData must provide a resource URL.", e); //$NON-NLS-1$
                }
            }
            // Record selection criteria are only read when a datapool was named, since the column
            // must belong to it; criteria sent without test data are ignored.
            if (datapool != null) {
                // check for record selection criteria
                p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");   //$NON-NLS-1$ //$NON-NLS-2$
                List<Statement> criteriaStmts = model.listStatements(testscript, p, (RDFNode)null).toList();
                
                if (criteriaStmts.size() > 0) {
                    if (criteriaStmts.size() > 1) {
                        throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
                    }
                    Statement criteriaStmt = (Statement) criteriaStmts.get(0);
                    try {
                        Resource criteriaResource = criteriaStmt.getObject().asResource();
                        
                        // extract column name
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");   //$NON-NLS-1$ //$NON-NLS-2$
                        // The column name and value are read from the criteria resource's own
                        // statements; a missing one throws, and the catch rewraps that with the
                        // generic criteria message.
                        StmtIterator iter = model.listStatements(criteriaResource, p, (RDFNode)null);
                        if (!iter.hasNext()) {
                            throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
                        }
                        String columnName = iter.next().getString();
                        
                        // extract value
                        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");   //$NON-NLS-1$ //$NON-NLS-2$
                        iter = model.listStatements(criteriaResource, p, (RDFNode)null);
                        if (!iter.hasNext()) {
                            throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
                        }
                        String criteriaValue = iter.next().getString();

                        List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
                        // verify datapool and column name exists
                        IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
                        // Each column is fetched to compare names, so the cost grows with the
                        // number of columns until a match is found.
                        for (int i = 0; i < dpColumns.size(); i++) {
                            IDatapoolVariable var = (IDatapoolVariable) RepositoryUtils.fetchItem(repositoryItemService, dpColumns.get(i), null);
                            // Names match without regard to case: a request column "name" matches
                            // a datapool column "Name".
                            if (var.getName().equalsIgnoreCase(columnName)) {
                                UUID variableItemId = var.getItemId();

                                datapoolParam.isDataRequired = true;
                                datapoolParam.isIterationRequired = true;
                                datapoolParam.includeArchived = false;
                                datapoolParam.itemId = datapool.getItemId().getUuidValue();
                                datapoolParam.variableItemId = variableItemId.getUuidValue();
                                datapoolParam.variableValue = criteriaValue;

                                IDatapoolRestService dpSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);
                                // Asks the datapool service for records where that column holds
                                // the requested value; only the first returned DTO is checked.
                                DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);                                
                                // The first matching column that has at least one record with the
                                // value sets the criteria and ends the loop; if no column
                                // qualifies, the script is created without criteria and no error
                                // is raised.
                                if (datapooldtos[0].getRecords().size() > 0) {
                                    params.value = criteriaValue;
                                    params.datapoolVariableItemId = variableItemId;
                                    params.datapoolItemId = datapool.getItemId();
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        throw new OslcInvalidXMLException(
                            "rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a " +  //$NON-NLS-1$
                                "rqm_qm:columnName and a rqm_qm:value", e);//$NON-NLS-1$
                    }
                }
            }
            // Remote scripts get no template; manual ones use the template in the request, or else
            // the project area's default manual script template.
            String templateItemId = getTemplateItemId(uri, model, testscript, integrationSvc, repositoryItemService);
            params.templateItemId = templateItemId != null ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(), IManualExecutionScript.ITEM_TYPE);
        }
            
        // The post returns the versioned script, which every later step uses as the saved item.
        IVersionedExecutionScript vTestScript = scriptRestSvc.postExecutionScript(params);
        
        // Reconcile validatesRequirement and relatedChangeRequest links of the new test script
        Property p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$
        // Both link types are reconciled against the full request model with the trailing flag set
        // to true, which update does not pass.
        reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vTestScript, testscript, p, uri.getProjectAreaHandle(), true); //$NON-NLS-1$
        p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
        reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vTestScript, testscript, p, uri.getProjectAreaHandle(), true); //$NON-NLS-1$

        // The saved script's owner, or the default owner when none is set, is the contributor
        // handed to enhanceProcess for formal review and signature handling.
        IExecutionScript savedScript = (IExecutionScript) RepositoryUtils.fetchItem(repositoryItemService, vTestScript.getExecutionScript());
        IContributorHandle defaultContributor = (savedScript.getOwner() != null) ? savedScript.getOwner() : getDefaultOwner();
        enhanceProcess(uri, vTestScript, model, testscript, defaultContributor, 
                       repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);

        // Datapool linking needs the saved script's ID and state, so it can only run after the
        // post.
        if (!params.isRemote && datapool != null) {
            linkDatapoolToScript(datapool, vTestScript);
        }
        
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), 
                                                               IVersionedExecutionScript.ITEM_TYPE, 
                                                               vTestScript.getItemId());
        // The state ID is set so the returned URI names the exact version just created.
        newUri.setStateId(CommonUtils.resolveStateId(vTestScript, repositoryItemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), 
                    "TestScriptLifecycleManager.create",  //$NON-NLS-1$
                    System.currentTimeMillis() - start); 
        }

        return newUri;
    }
    
    /**
     * Archives the script rather than removing it, then drops its outgoing requirement links and,
     * when PLE is off, its change-request links.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {

        IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService) getService(IExecutionScriptRestService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        long start = System.currentTimeMillis();
        IVersionedExecutionScript vts = getVersionedTestScript(uri);
        
        IExecutionScriptRestService.ParamsArchive postParams = new IExecutionScriptRestService.ParamsArchive();
        postParams.archive = true;
        postParams.versionableItemId =  vts.getItemId().getUuidValue();
        // Archiving uses the resolved current state ID of the versioned script.
        postParams.stateId = CommonUtils.resolveStateIdValue(vts, repositoryItemService);
        scriptRestSvc.postArchiveExecutionScript(postParams);
        
        deleteLinks("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vts, "oslc_qm:validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // delete the relatedChangeRequest links of vts
        if(!isPLEEnabledInProjectArea(uri)) {
            deleteLinks("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vts, "oslc_qm:relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.delete", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }        
        return;
    }
    
    /**
     * Only resource URIs are accepted; factory or query URIs throw IllegalArgumentException before
     * any lookup.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri)
            throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
        }
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IVersionedExecutionScript vts = getVersionedTestScript(uri);
        return CommonUtils.resolveStateId(vts, repositoryItemService);
    }

    /**
     * Builds a new query support object on each call, rooted at the versioned execution script
     * query model, so queries run over versioned scripts.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IExecutionScriptService executionScriptService =
                (IExecutionScriptService) getService(IExecutionScriptService.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        return new TestScriptQuerySupport(BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, 
                                          oslcService, 
                                          executionScriptService, 
                                          contributorService,
                                          linkService,
                                          integrationService,
                                          workflowService,
                                          attrRestSvc,
										  itemService);
    }

    /**
     * Each optional property is added only when both the URI's property list and its select are
     * null, empty, or name that property. A select of just dcterms:title therefore yields the
     * title, while description, identifier and the other filtered properties are skipped. Several
     * helpers further down are called without that check.
     */
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) 
            throws TeamRepositoryException {
        
        // get required services
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)((ILinkService)getService(ILinkService.class)).
                                                                                                getServiceLibrary(ILinkServiceLibrary.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        IToolAdapterRegistrationRestService adapterRegistRestSvc = (IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);
        IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IApprovalService approvalService = (IApprovalService) getService(IApprovalService.class);
        IManualExecutionScriptRestService testscriptRestService = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);
        // FGC is read once here and decides later whether the component is added.
        boolean isFgcEnabled = isFgcEnabled(uri);
        long start = System.currentTimeMillis();

        // get execution script
        IExecutionScript ts = getTestScript(uri);
        // Both the script and its versioned wrapper are loaded: names, owners and IDs come from
        // the script, while the modification time, links and state come from the versioned script.
        final IVersionedExecutionScript vts = getVersionedTestScript(uri);

        IOslcPropertyList propertyList = uri.getPropertyList();
        IOslcPropertyList select = uri.getSelect();
        // The subject is the concept resource URI of the request, which is also the identifier
        // literal below.
        Resource testscript = model.createResource(uri.getConceptResourceURI());
        Resource root = model.createResource(getResourceType());
        testscript.addProperty(RDF.type, root);

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:title")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:title"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");   //$NON-NLS-1$ //$NON-NLS-2$
            testscript.addLiteral(property, ts.getName());
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:description")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:description"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "description");   //$NON-NLS-1$ //$NON-NLS-2$
            // A script with no description still gets an empty literal, so the property is always
            // present when requested.
            if (ts.getDescription() != null) {
                testscript.addLiteral(property, ts.getDescription());
            } else {
                testscript.addLiteral(property, "");//$NON-NLS-1$
            }
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:identifier")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:identifier"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");   //$NON-NLS-1$ //$NON-NLS-2$
            testscript.addLiteral(property, uri.getConceptResourceURI());
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:creator")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:creator"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "creator");   //$NON-NLS-1$ //$NON-NLS-2$
            // The creator is the script's originator and the contributor its owner.
            addContributorToResource(testscript, model, property, ts.getOriginator());
        }
        
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:contributor")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:contributor"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");   //$NON-NLS-1$ //$NON-NLS-2$
            addContributorToResource(testscript, model, property, ts.getOwner());
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:created")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:created"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "created"); //$NON-NLS-1$ //$NON-NLS-2$
            // The creation time comes from the script, but the modification time comes from the
            // versioned script.
            Calendar calendar = TimeUtils.resolveCalendar(ts.getCreationDate());
            testscript.addLiteral(property, calendar);
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:modified")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:modified"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified"); //$NON-NLS-1$ //$NON-NLS-2$
            Calendar calendar = TimeUtils.resolveCalendar(vts.modified());
            testscript.addLiteral(property, calendar);
        }
        
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc:serviceProvider")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc:serviceProvider"))) { //$NON-NLS-1$
            addServiceProvider(testscript, uri, oslcService);
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc:instanceShape")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc:instanceShape"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape"); //$NON-NLS-1$ //$NON-NLS-2$
            IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
            testscript.addProperty(property, instanceShapeResource);
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:category")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:category"))) { //$NON-NLS-1$
            addCategoriesToResource(ts.getCollections(), testscript, itemSvc, integrationSvc);        
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("dcterms:relation")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:relation"))) { //$NON-NLS-1$
            // dcterms:relation points at the reportable resource URL built from the numeric script
            // ID, the same URL resolveReportableResourceUri returns.
            URI targetUri = createReportableResourceUrl(uri, ts.getId());
            Resource reportableResource = model.createResource(targetUri.toString());
            Property property = model.createProperty("http://purl.org/dc/terms/", "relation");   //$NON-NLS-1$ //$NON-NLS-2$
            Statement linkStatement = model.createStatement(testscript, property, reportableResource);
            model.add(linkStatement);
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc:shortId")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc:shortId"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/core#", "shortId"); //$NON-NLS-1$ //$NON-NLS-2$
            // The same numeric ID is written twice: as an integer for oslc:shortId and as a string
            // for rqm_qm:shortIdentifier.
            testscript.addLiteral(property, Integer.valueOf(ts.getId()));
        }

		if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:shortIdentifier")) && //$NON-NLS-1$
				((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:shortIdentifier"))) { //$NON-NLS-1$
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier"); //$NON-NLS-1$ //$NON-NLS-2$
			testscript.addLiteral(property, Integer.toString(ts.getId()));
		}

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc_qm:validatesRequirement")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc_qm:validatesRequirement"))) { //$NON-NLS-1$
            // Each outgoing link of this type becomes one statement whose object is the link
            // target's URI.
            List<ILink> existingLinks =  Util.findLinksFrom("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vts, linkServiceLibrary); //$NON-NLS-1$
            for(ILink link : existingLinks) {
                IReference ref = link.getTargetRef();
                String targetUri = ref.getLink().getTargetRef().createURI().toString();
                Resource requirementResource = model.createResource(targetUri);
                Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$
                Statement linkStatement = model.createStatement(testscript, property, requirementResource);
                model.add(linkStatement);
                // With reifications, the link's comment is attached to the statement as its label.
                if (includeReifications) {
                    addLinkLabel(linkStatement, ref.getComment(), model);
                }
            }
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc_qm:relatedChangeRequest"))) { //$NON-NLS-1$
            
            // Under PLE no change-request links are read; the request is only logged when it named
            // the property explicitly, and an empty or null list passes silently.
            if(!isPLEEnabledInProjectArea(uri)) {
            List<ILink> existingLinks =  Util.findLinksFrom("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vts, linkServiceLibrary); //$NON-NLS-1$
            for(ILink link : existingLinks) {
                IReference ref = link.getTargetRef();
                String targetUri = ref.getLink().getTargetRef().createURI().toString();
                Resource changeRequestResource = model.createResource(targetUri);
                Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
                Statement linkStatement = model.createStatement(testscript, property, changeRequestResource);
                model.add(linkStatement);
                if (includeReifications) {
                    addLinkLabel(linkStatement, ref.getComment(), model);
                }
            }
            }
            else if((propertyList != null && propertyList.hasProperty("oslc_qm:relatedChangeRequest") || (select != null && select.hasProperty("oslc_qm:relatedChangeRequest")))) {
                getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] {"http://open-services.net/ns/qm#relatedChangeRequest"})); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("oslc_qm:executionInstructions")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("oslc_qm:executionInstructions"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/qm#", "executionInstructions"); //$NON-NLS-1$ //$NON-NLS-2$
            Map<String, String[]> empty = Collections.emptyMap();
            // Execution instructions point at an internal-ID URI of kind "testscript" built from
            // the numeric ID, with no query parameters.
            IIntegrationServiceURI execInstrUri = integrationSvc.createInternalIdURI(uri.getProjectAreaHandle(), "testscript", ts.getId(), empty); //$NON-NLS-1$
            Resource execInstrResource = model.createResource(execInstrUri.toString());
            testscript.addProperty(property, execInstrResource);
        }
    
		// A URI without a state ID gets the current one, so code below that reads the URI sees the
		// resolved version.
		if (uri.getStateId() == null)
			uri.setStateId(CommonUtils.resolveStateId(vts, itemSvc));
		// From here to the workflow state the helpers are called without this method's list check.
		addAccessControl(testscript, uri, oslcService);
        addProjectAreaToResource(uri, testscript, processService);
        if(isFgcEnabled) {
        	addComponentToResource(uri, testscript, ts);
        }
        addTeamAreaToResource(uri, ts.getProcessArea(), testscript, processService);
        
        addHasWorkflowStateProperty(ts, testscript, uri, IWorkflowService.WorkflowType.TESTSCRIPT, integrationSvc, workflowService, processService);

		if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:scriptType")) && //$NON-NLS-1$
		  ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:scriptType"))) { //$NON-NLS-1$
		    Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptType"); //$NON-NLS-1$ //$NON-NLS-2$
		    // The script type is written back as the rqm_qm namespace plus the stored type ID, the
		    // same form create and update parse.
		    testscript.addProperty(property, model.createResource("http://galbenia.net/ns/qm/rqm#" + ts.getScriptType())); //$NON-NLS-1$
		}
        addCopiedFromAndCopiedRootProperties(vts, testscript, uri, includeReifications, IVersionedExecutionScript.ITEM_TYPE, itemSvc, oslcService);
        
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:isIncludeBuiltInVariables")) && //$NON-NLS-1$
          ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:isIncludeBuiltInVariables"))) { //$NON-NLS-1$
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isIncludeBuiltInVariables"); //$NON-NLS-1$ //$NON-NLS-2$
            testscript.addLiteral(property, ts.isIncludeBuiltInVars());
        }
        addIsLockedToResource(ts.isLocked(), uri, testscript);
        addFormalReviewToResource(vts, uri, testscript, approvalService, oslcService, processService);
        addCustomAttributeToResource(ts, uri, testscript, itemSvc);
        addESignatureToResource(ts.getESignatureRecords(), uri, testscript, oslcService, processService);

        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:snapshot")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:snapshot"))) { //$NON-NLS-1$
            // Snapshots exclude archived ones and are looked up by the versioned script's UUID.
            ParamsGetSnapshots params = new ParamsGetSnapshots();
            params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            params.includeArchived = false;
            params.uuid = vts.getItemId().getUuidValue();
            SnapshotInfo[] infos = testscriptRestService.getSnapshots(params);
            addSnapshotToResource(testscript, uri, createReportableResourceUrl(uri, ts.getId()), infos, oslcService, processService);
        }
        
        addVariableToResource(ts, uri, testscript, integrationSvc, itemSvc, oslcService, processService);
        IDatapool datapool = null;
        // Remembers whether the datapool was already fetched, so the criteria block does not
        // repeat the REST call when both properties are requested.
        boolean fetchedDatapool = false;
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:usesTestData")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:usesTestData"))) { //$NON-NLS-1$
            datapool = extractDatapool(ts);
            fetchedDatapool = true;
            if (datapool != null) {
                IOslcServiceUri testDataUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                                                                            IDatapool.ITEM_TYPE,
                                                                            datapool.getItemId());
                Resource testDataResource = model.createResource(testDataUri.toString());
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData"); //$NON-NLS-1$ //$NON-NLS-2$
                testscript.addProperty(property, testDataResource);
            }
        }
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:recordSelectionCriteria")) && //$NON-NLS-1$
            ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:recordSelectionCriteria"))) { //$NON-NLS-1$
        	if (!fetchedDatapool) {
        		datapool = extractDatapool(ts);
        	}
        	if (datapool != null) {
        		// Criteria are written only when the script has a criteria item whose datapool is
        		// the one linked to the script; otherwise nothing is added.
        		IDatapoolRecordSelectionCriteriaHandle drsHandle = ts.getDatapoolRecordSelectionCriteria();
        		if (drsHandle != null) {
        			IDatapoolRecordSelectionCriteria drsc = (IDatapoolRecordSelectionCriteria) RepositoryUtils.fetchItem(itemSvc, drsHandle);
        			if (drsc != null) {
	        			String dataPoolItemId = datapool.getItemId().getUuidValue();
	        			String drsDataPoolItemId = (drsc.getDatapool() != null ? drsc.getDatapool().getItemId().getUuidValue() : null);
	        			String drsDataPoolVariableItemId = (drsc.getDatapoolVariable() != null ? drsc.getDatapoolVariable().getItemId().getUuidValue() : null);
	        			String drsValue = drsc.getValue();
	        			if (dataPoolItemId != null && drsDataPoolItemId != null && drsDataPoolItemId.equals(dataPoolItemId)) {
	        				String columnName = PlanningRestUtil.getDatapoolvariableName(itemSvc, drsc.getDatapoolVariable());
	        				List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
	        				String criteriaShapeUri = createLocalResourceShapeUri(oslcService, uri, "RecordSelectionCriteria"); //$NON-NLS-1$
	        				// The criteria's column must also be one of the linked datapool's
	        				// columns; the first match writes one inline criteria resource and
	        				// stops.
	        				for (int i = 0; i < dpColumns.size(); i++) {
	        					if (dpColumns.get(i).getItemId().getUuidValue().equals(drsDataPoolVariableItemId)) {
	        	                    // The local URI carries the criteria item's UUID, so each
	        	                    // criteria item gets its own resource.
	        	                    String criteriaUri = createLocalResourceUri(uri, "RecordSelectionCriteria", new String[] { drsc.getItemId().getUuidValue() }); //$NON-NLS-1$
	        	                    Resource criteriaResource = model.createResource(criteriaUri);
	        				        criteriaResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria")); //$NON-NLS-1$
	        				        criteriaResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(criteriaShapeUri)); //$NON-NLS-1$ //$NON-NLS-2$
	        				        addServiceProvider(criteriaResource, uri, oslcService);
	        				        addProjectAreaToResource(uri, criteriaResource, processService);
	        				        criteriaResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), columnName); //$NON-NLS-1$ //$NON-NLS-2$
	        				        criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName"), columnName); //$NON-NLS-1$ //$NON-NLS-2$
	        				        criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), drsValue); //$NON-NLS-1$ //$NON-NLS-2$
	        				        testscript.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria"), criteriaResource);	        				       //$NON-NLS-1$ //$NON-NLS-2$
	        				        break;
	        					}
	        				}
	        			}
        			}
        		}
        	}
        }

        if (!isRemoteScript(ts)) {
            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:containsTestScriptStep")) && //$NON-NLS-1$
                ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:containsTestScriptStep"))) { //$NON-NLS-1$
                // Any script that is not remote is cast to the manual type here to reach its
                // steps.
                IManualExecutionScript manualscript = (IManualExecutionScript) ts;
                List<IExecutionElement2> elementList = getElements(manualscript);
                // Nested property lists for the steps come from the parent lists; null when the
                // parent list is null or does not name the property.
                IOslcProperty testScriptStepProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:containsTestScriptStep"); //$NON-NLS-1$
                IOslcPropertyList nestedProperties = testScriptStepProperty == null ? null : testScriptStepProperty.getNestedProperties();
                IOslcProperty testScriptStepSelect = select == null ? null : select.getProperty("rqm_qm:containsTestScriptStep"); //$NON-NLS-1$
                IOslcPropertyList nestedSelects = testScriptStepSelect == null ? null : testScriptStepSelect.getNestedProperties();
                Property containsTestScriptStepProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestScriptStep");   //$NON-NLS-1$ //$NON-NLS-2$
                IOslcLifecycleManager testScriptStepLifecycleManager = oslcService.getLifecycleManager(IExecutionElement2.ITEM_TYPE);
                for (IExecutionElement2 element : elementList) {
                    IOslcServiceUri stepUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IExecutionElement2.ITEM_TYPE, element.getItemId());
                    Resource stepResource = null;
                    // With no nested lists each step is only referenced by URI; otherwise the step
                    // manager reads it with the nested lists and its whole model is merged in.
                    if (nestedProperties == null && nestedSelects == null) {
                        stepResource = model.createResource(stepUri.toString());
                    }
                    else {
                        stepUri.setPropertyList(nestedProperties);
                        stepUri.setSelect(nestedSelects);
                        stepResource = (Resource)testScriptStepLifecycleManager.read(stepUri, includeReifications);
                        model.add(stepResource.getModel());
                    }                   
                    testscript.addProperty(containsTestScriptStepProperty, stepResource);
                }
            }
        } else {
            IRemoteExecutionScript remoteScript = (IRemoteExecutionScript) ts;
            
            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:isManagedByAdapter")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:isManagedByAdapter"))) { //$NON-NLS-1$
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isManagedByAdapter"); //$NON-NLS-1$ //$NON-NLS-2$
                testscript.addLiteral(property, remoteScript.isManagedByAdapter());
            }

            // The path properties are skipped when the stored value is null, so a requested but
            // unset path does not appear.
            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:sharePrefix")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:sharePrefix")) && //$NON-NLS-1$
              remoteScript.getSharePrefix() != null) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "sharePrefix"); //$NON-NLS-1$ //$NON-NLS-2$
                testscript.addLiteral(property, remoteScript.getSharePrefix());
            }

            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:fullPath")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:fullPath")) && //$NON-NLS-1$
              remoteScript.getFullPath() != null) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "fullPath"); //$NON-NLS-1$ //$NON-NLS-2$
                testscript.addLiteral(property, remoteScript.getFullPath());
            }

            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:relativePath")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:relativePath")) && //$NON-NLS-1$
              remoteScript.getRelativePath() != null) {
                Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "relativePath"); //$NON-NLS-1$ //$NON-NLS-2$
                testscript.addLiteral(property, remoteScript.getRelativePath());
            }
            
            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:managedByAdapter")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:managedByAdapter"))) { //$NON-NLS-1$
                String adapterId = remoteScript.getAdapterId();
                if (adapterId != null) {
                	IToolAdapter adapter = null;
                    IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry getParams = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
                    getParams.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
                    // A numeric adapter ID is looked up by ID; any other string, for example one
                    // with letters, is treated as an external ID.
                    try {
                    	getParams.id = Integer.valueOf(adapterId);
                    } catch (NumberFormatException e) {
                    	getParams.externalId = adapterId;
                    }
                    IToolAdapter[] adapters = adapterRegistRestSvc.getAdapters(getParams);
                    // When the registry returns several adapters, the first one is used.
                    if (adapters != null && adapters.length > 0) {
                    	adapter = adapters[0];
                    }
                    if (adapter != null) {
                        IOslcProperty adapterProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:managedByAdapter"); //$NON-NLS-1$
                        IOslcPropertyList nestedProperties = adapterProperty == null ? null : adapterProperty.getNestedProperties();
                        IOslcProperty adapterSelect = select == null ? null : select.getProperty("rqm_qm:managedByAdapter"); //$NON-NLS-1$
                        IOslcPropertyList nestedSelects = adapterSelect == null ? null : adapterSelect.getNestedProperties();
                        Property managedByAdapterProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");   //$NON-NLS-1$ //$NON-NLS-2$
                        IOslcLifecycleManager adapterLifecycleManager = oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
                        IOslcServiceUri adapterUri = oslcAutoService.createResourceUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE, adapter.getItemId());
                        Resource adapterResource = null;
                        // As with steps, the adapter is a bare reference unless nested lists ask
                        // for its properties, in which case it is read and merged in.
                        if (nestedProperties == null && nestedSelects == null) {
                            adapterResource = model.createResource(adapterUri.toString());
                        }
                        else {
                            adapterUri.setPropertyList(nestedProperties);
                            adapterUri.setSelect(nestedSelects);
                            adapterResource = (Resource)adapterLifecycleManager.read(adapterUri, includeReifications);
                            model.add(adapterResource.getModel());
                        }
                        testscript.addProperty(managedByAdapterProperty, adapterResource);
                    }
                }
            }

            if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_auto:runsOnMachine")) && //$NON-NLS-1$
              ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_auto:runsOnMachine"))) { //$NON-NLS-1$
                LabResourceHandle labresourceHandle = remoteScript.getFavoriteMachine();
                // A machine handle whose item no longer exists is skipped, so no dangling machine
                // link is written.
                if (labresourceHandle != null && itemSvc.itemExists(labresourceHandle)) {
                    final LabResource labresource = (LabResource) RepositoryUtils.fetchItem(itemSvc,labresourceHandle);
                    Map<String, String[]> empty = Collections.emptyMap();
                    // The machine link is an internal-ID URI of kind "labresource", the same kind
                    // create and update resolve when a machine is given.
                    IIntegrationServiceURI machineUri = integrationSvc.createInternalIdURI(uri.getProjectAreaHandle(), "labresource", labresource.getInternalId(), empty); //$NON-NLS-1$
                    Resource runsOnMachineResource = model.createResource(machineUri.toString());
                    Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine"); //$NON-NLS-1$ //$NON-NLS-2$
                    testscript.addProperty(property, runsOnMachineResource);
                }
            }
        }
        // Only manual scripts carry a template.
        if (ts instanceof IManualExecutionScript) {
          IManualExecutionScript ms = (IManualExecutionScript) ts;
          addTemplateToResource(ms.getTemplate(), uri, testscript, integrationSvc, itemSvc);
      }
        
        addProjectAccessContextToResource(uri, testscript, processService);
        
        if (((propertyList == null) || (propertyList.isEmpty()) || propertyList.hasProperty("rqm_qm:richTextSection")) && //$NON-NLS-1$
                ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:richTextSection"))) { //$NON-NLS-1$
            if (ts instanceof IManualExecutionScript) {
                IManualExecutionScript ms = (IManualExecutionScript) ts;
                List<ISection> sections = ms.getManualScriptSections();
                if (sections != null && !sections.isEmpty()){
                    // Section URIs hang off the versioned script's resource URI rather than the
                    // request URI.
                    IOslcServiceUri testscriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vts.getItemType(), vts.getItemId());
                    String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection"); //$NON-NLS-1$
                    for (ISection section : sections) {
                        if (section.getContent() != null) { // Exclude sections without content
                            String sectionId = section.getId();
                            // The section ID is the local name under the script URI, with no extra
                            // parameters.
                            String sectionUri = createLocalResourceUri(testscriptUri, sectionId, new String[0]);
                            Resource sectionResource = model.createResource(sectionUri);
                            sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection")); //$NON-NLS-1$
                            sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(sectionShapeUri)); //$NON-NLS-1$ //$NON-NLS-2$
                            addServiceProvider(sectionResource, uri, oslcService);
                            addProjectAreaToResource(uri, sectionResource, processService);
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId); //$NON-NLS-1$ //$NON-NLS-2$
                            IContent content = section.getContent();
                            // The section content is read into a string and written as a plain
                            // literal.
                            String stringContent = makeContentReader().readAsString(content);
                            sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent); //$NON-NLS-1$ //$NON-NLS-2$
                            testscript.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource); //$NON-NLS-1$ //$NON-NLS-2$
                            String sectionName = section.getName();
                            // Title and description are added only when set, so an empty section
                            // name adds no title.
                            if (com.ibm.rqm.string.StringUtils.isSet(sectionName)) {
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            String sectionDescription = section.getDescription();
                            if (com.ibm.rqm.string.StringUtils.isSet(sectionDescription)) {
                                sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                    }
                }
            }
        }
        // The step count comes from the versioned script, and the helper is called whatever the
        // property lists say.
        addScriptStepCountToResource(uri, testscript, vts.getScriptStepCount());

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(),
                    "TestScriptLifecycleManager.getConceptResource", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
        return testscript;
    }

    /**
     * Compares the request with a fresh read of the script and only the resulting difference
     * drives the post; anything unchanged is left alone. An empty property list means every
     * property in the request may be applied, otherwise only the listed ones are. When nothing
     * changed, the post asks only for a new state. Returns the request resource, with the URI's
     * state ID set to the new version.
     */
    @Override
    public Resource update(IOslcServiceUri uri, Resource testscript)
        throws OslcLifecycleOperationException, TeamRepositoryException {

        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);

        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
        IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService)getService(IExecutionScriptRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
        IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService)getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService)getService(IExecutionVariableValueRestService.class);

        long start = System.currentTimeMillis();
        
        Model model = testscript.getModel();
        IOslcPropertyList propertyList = uri.getPropertyList();
        // The property list is checked against the request before any statement is used.
        validatePropertyList(uri, propertyList, model);
        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
        StmtIterator fullstmtIter = model.listStatements(testscript, null, (RDFNode)null);
        // The PLE link-type check runs over every request statement, not only the changed ones.
        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);
        
        // Read-only properties named in the list are only logged; they are not rejected, and none
        // of them are applied below.
        String[] readOnlyProperties = {"dcterms:created", "dcterms:creator", "dcterms:identifier", "dcterms:modified", "dcterms:relation", "rdf:type", "acp:accessControl", "acc:accessContext", "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex", "oslc_qm:executionInstructions",
                "rqm_qm:copiedFrom", "rqm_qm:copiedRoot", "rqm_qm:isLocked", "rqm_qm:containsTestScriptStep", "process:projectArea", "oslc_config:component", "rqm_qm:eSignature", "rqm_qm:snapshot", "rqm_qm:template", "rqm_qm:scriptStepCount"}; //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < readOnlyProperties.length; i++) {
          if (propertyList.hasProperty(readOnlyProperties[i])) {
            getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { readOnlyProperties[i] })); //$NON-NLS-1$
          }
        }
        
        boolean resourceModified = false;

        // The current representation is read with reifications, so that graph is what the request
        // is compared with.
        Resource currentTestScript = read(uri, true);
        // The difference holds only request statements not present in the current read; a title
        // equal to the stored one produces no statement, so params.name stays null and the name is
        // left as is.
        Model diffModel = model.difference(currentTestScript.getModel());

        // diff model has no NS prefs, add default NS prefs
        RdfUtils.setDefaultNSValues(diffModel);
        // then add NS prefs from the request model that are not already set
        for (String prefix : model.getNsPrefixMap().keySet()) {
            // Request prefixes are added only when the default set lacks them, so a default prefix
            // wins when both define the same one.
            if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }
        // Custom attribute property names are resolved against the difference model, which now
        // carries the prefixes.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);
        IExecutionScriptRestService.ParamsPostExecutionScript params = new IExecutionScriptRestService.ParamsPostExecutionScript();

        // default script type and remote flag from the current script
        IExecutionScript scriptItem = getTestScript(uri);
        // The current script type is the default, so a request without a changed scriptType keeps
        // the script remote or manual as it was.
        params.type = scriptItem.getScriptType();
        params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type); //$NON-NLS-1$
        
          // values for managed script
        Boolean isManagedByAdapter = null;
        String sharePrefix = null;
        String fullPath = null;
        String relativePath = null;

        // Only changed statements about the script are visited.
        StmtIterator stmtIter = diffModel.listStatements(testscript, null, (RDFNode)null);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();
            // Statements that checkProperty rejects are skipped without logging, unlike create,
            // which logs each invalid property.
            if (!checkProperty(diffModel, property, customAttrPropsSet)) {
                continue;
            }
            if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
                // Each field is applied only when it changed and the list is empty or names it;
                // for example, a changed title with a list of just dcterms:description is ignored.
                if ("title".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))){ //$NON-NLS-1$
                    params.name = stmt.getString();
                    resourceModified = true;
                } 
                else if ("description".equals(name) && //$NON-NLS-1$
                    (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) { //$NON-NLS-1$
                    params.description = stmt.getString();
                    resourceModified = true;
                } else if ("contributor".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) { //$NON-NLS-1$
                    final IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = contributor.getItemId().getUuidValue();
                    resourceModified = true;
                }
            }
            if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) { //$NON-NLS-1$
                if ("isIncludeBuiltInVariables".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isIncludeBuiltInVariables"))) { //$NON-NLS-1$
                    params.includeBuiltinVars = Boolean.valueOf(stmt.getBoolean());
                    resourceModified = true;
                } else if ("scriptType".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:scriptType"))) { //$NON-NLS-1$
                  // The type ID is split at the first '#', exactly as in create, and changing the
                  // type can switch the script between remote and manual.
                  String scriptTypeUri = stmt.getObject().asResource().getURI();
                  params.type = scriptTypeUri.substring(scriptTypeUri.indexOf("#")+1); //$NON-NLS-1$
                  params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type); //$NON-NLS-1$
                  resourceModified = true;
                } else if ("isManagedByAdapter".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isManagedByAdapter"))) { //$NON-NLS-1$
                  isManagedByAdapter = Boolean.valueOf(stmt.getBoolean());
                  resourceModified = true;
                } else if ("sharePrefix".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:sharePrefix"))) { //$NON-NLS-1$
                  sharePrefix = stmt.getString();
                  resourceModified = true;
                } else if ("fullPath".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:fullPath"))) { //$NON-NLS-1$
                  fullPath = stmt.getString();
                  resourceModified = true;
                } else if ("relativePath".equals(name) && //$NON-NLS-1$
                  (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:relativePath"))) { //$NON-NLS-1$
                  relativePath = stmt.getString();
                  resourceModified = true;
                }
            }
        }
        
        // Only category additions are sent; when no UUIDs are added the categories field stays
        // unset.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) { //$NON-NLS-1$
          AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(scriptItem, testscript, uri.getProjectAreaHandle(), IManualExecutionScript.ITEM_TYPE.getName(), querySvc, integrationSvc);
          if (details.addUUIDs.length > 0) {
              params.categories = StringUtils.join(details.addUUIDs, ',');
              resourceModified = true;
          }
        }
        
        params.newScript = false;

        params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // The current team area is carried over when the script belongs to a team area rather than
        // the project area, and a team area in the request replaces it.
        if(scriptItem.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
            params.teamArea = scriptItem.getProcessArea().getItemId().getUuidValue();
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) { //$NON-NLS-1$
            ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testscript, diffModel, repositoryItemService);
            if (teamAreaHandle != null) {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }
                 
        params.itemId = uri.getItemId().getUuidValue();
        // The URI's state ID is used when present; otherwise the current state is looked up.
        if (uri.getStateId() != null) {
            params.stateId = uri.getStateId().getUuidValue();
        }
        else {        
            params.stateId = getCurrentStateId(uri).getUuidValue();
        }
        
        // get the custom attribute ids that had their properties modified in the request
        Set<String> modifiedAttributes = null;
        // With a non-empty list only the custom attributes it names are sent; with an empty list
        // every attribute in the set is.
        if (!propertyList.isEmpty()) {
            modifiedAttributes = new HashSet<String>();
            for (String attributeKey : customAttrPropsSet) {
                if (propertyList.hasProperty(attributeKey)) {
                    modifiedAttributes.add(attributeKey);
                }
            }
        } else {
            // if the property list is empty nothing was explicitly excluded and all attributes should be updated
            modifiedAttributes = customAttrPropsSet;
        }
        
        if (!modifiedAttributes.isEmpty()){
            String customAttributeJSON = getCustomAttributeJSON(uri, diffModel, testscript, ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, modifiedAttributes);
            // A null JSON leaves custom attributes untouched and does not count as a change.
            if (customAttributeJSON != null) {
                params.customAttributesJson = customAttributeJSON;
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) { //$NON-NLS-1$
            String state = getWorkflowStateId(uri, diffModel, testscript, IWorkflowService.WorkflowType.TESTSCRIPT, workflowService);
            // A null or empty state leaves the workflow state unchanged.
            if (state != null && !state.isEmpty()) {
                params.state = state;
                resourceModified = true;
            }
        }
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) { //$NON-NLS-1$
            // The script's existing variables are passed so the variable processing can tell new
            // ones from changed ones.
            List<IArtifactExecutionVariable> aevList = scriptItem.getExecutionVariables();
            JSONArray addedjsonArray = new JSONArray();
            JSONArray modifiedjsonArray = new JSONArray();
            JSONArray variablejsonArray = new JSONArray();
            // The removed array here is a throwaway; removals come from the pass over the full
            // model below.
            processVariableJsons(uri, diffModel, testscript, aevList, addedjsonArray, modifiedjsonArray, new JSONArray(), variablejsonArray, execVarRestSvc, execVarValueRestSvc);

            if (addedjsonArray.size() > 0 ) {
                params.addedProjectVariableJson = addedjsonArray.toString();
                resourceModified = true;
            } else {
                params.addedProjectVariableJson = ""; //$NON-NLS-1$
            }
            if (modifiedjsonArray.size() > 0 ) {
                params.modifiededProjectVariableJson = modifiedjsonArray.toString();
                resourceModified = true;
            } else {
                params.modifiededProjectVariableJson = ""; //$NON-NLS-1$
            }
            // The diff leaves out the project variables the request keeps unchanged, so the removed
            // ones are those of the script that the full request model no longer lists.
            JSONArray removedFromModel = new JSONArray();
            JSONArray variablesFromModel = new JSONArray();
            processVariableJsons(uri, model, testscript, aevList, new JSONArray(), new JSONArray(), removedFromModel, variablesFromModel, execVarRestSvc, execVarValueRestSvc);
            if (removedFromModel.size() > 0) {
                params.removedProjectVariableJson = removedFromModel.toString();
                resourceModified = true;
            } else {
                params.removedProjectVariableJson = ""; //$NON-NLS-1$
            }
            if (variablejsonArray.size() > 0 ) {
                params.variableJson = variablejsonArray.toString();
                resourceModified = true;
            } else {
                // When the diff adds no variable entries, the variables of the full request model
                // are posted, so the post still carries the request's whole variable list. This path
                // does not mark the resource as modified.
                params.variableJson = variablesFromModel.toString();
            }
        }
        // As in create, adapter, path and machine values apply only when the script is, or
        // becomes, remote.
        if (params.isRemote) {
            if (isManagedByAdapter != null) {
                params.managedByAdapter = isManagedByAdapter.booleanValue();
            }
            params.sharePrefix = sharePrefix;
            params.fullPath = fullPath;
            params.relativePath = relativePath;

            // Find managed by Adapter
            if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:managedByAdapter")) { //$NON-NLS-1$
                Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");   //$NON-NLS-1$ //$NON-NLS-2$
                // Only a changed adapter link is in the difference model; an unchanged one leaves
                // params.adapterId unset.
                List<Statement> managedByAdapterStmts = diffModel.listStatements(testscript, p, (RDFNode)null).toList();
                
                if (managedByAdapterStmts.size() > 0) {
                    if (managedByAdapterStmts.size() > 1) {
                        throw new OslcInvalidXMLException("Only one instance of property allowed: managedByAdapter");
                    }
                    Statement managedByAdapterStmt = (Statement) managedByAdapterStmts.get(0);
                    RDFNode adapterObject = managedByAdapterStmt.getObject();
    
                    IOslcServiceUri adapterUri = null;
                    // A URI object is parsed as an automation service URI, and an inline adapter
                    // is created through the adapter lifecycle manager before use.
                    if (adapterObject.isURIResource()) {
                        adapterUri = oslcAutoService.createUri(managedByAdapterStmt.getResource().getURI());
                    }
                    else {
                        IOslcLifecycleManager adapterLifecycleManager = oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
                        IOslcServiceUri adapterCreateFactoryUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE);
                        adapterUri = adapterLifecycleManager.create(adapterCreateFactoryUri, adapterObject.asResource());
                    }
                    if (adapterUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE ||
                            adapterUri.getItemType() != IToolAdapter.ITEM_TYPE) {
                        throw new OslcInvalidXMLException("invalid AutomationAdapter link " + adapterUri); //$NON-NLS-1$
                    }
                    IToolAdapterHandle adapterHandle =
                            (IToolAdapterHandle) IToolAdapter.ITEM_TYPE.createItemHandle(adapterUri.getItemId(), adapterUri.getStateId());
                    IToolAdapter adapter = (IToolAdapter)RepositoryUtils.fetchItem(repositoryItemService, adapterHandle);
                    // The adapter is fetched to read its numeric ID, which the post takes as a
                    // string.
                    params.adapterId = String.valueOf(adapter.getId());
                    resourceModified = true;
                }
            }
            
            // Find runs on Machine
            if (propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:runsOnMachine")) { //$NON-NLS-1$
                Property p = diffModel.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine");   //$NON-NLS-1$ //$NON-NLS-2$
                List<Statement> runsOnMachineStmts = diffModel.listStatements(testscript, p, (RDFNode)null).toList();
                
                if (runsOnMachineStmts.size() > 0) {
                    if (runsOnMachineStmts.size() > 1) {
                        throw new OslcInvalidXMLException("Only one instance of property allowed: runsOnMachine");
                    }
                    Statement runsOnMachineStmt = (Statement) runsOnMachineStmts.get(0);
                    
                    try {
                        Resource machineResource = runsOnMachineStmt.getObject().asResource();
                        // A blank-node machine is ignored; a URI whose lab resource cannot be
                        // resolved throws, and the catch below rewraps it as
                        // OslcInvalidXMLException.
                        if (machineResource.isURIResource()) {
                            URI machineUri = new URI(machineResource.getURI());
                            IIntegrationServiceURI machineIUri = integrationSvc.resolveHref(machineUri);
                            IURIHandler labResourceGetHandler = integrationSvc.getHandler("labresource", "GET");//$NON-NLS-1$ //$NON-NLS-2$
                            IItemHandle resourceHandle = labResourceGetHandler.getItem(machineIUri);
                            if (resourceHandle != null) {
                                params.favoriteMachineItemId = resourceHandle.getItemId().getUuidValue();
                                resourceModified = true;
                            } else {
                                throw new OslcServiceUriException("rqm_auto:runsOnMachine URI is not valid : " + machineUri.getPath()); //$NON-NLS-1$
                            }
                        }
                    }
                    catch (Exception e) {
                        throw new OslcInvalidXMLException("rqm_auto:runsOnMachine must provide a resource URL.", e); //$NON-NLS-1$
                    }
                }
            }
        }
        
        // Starts from the datapool currently linked to the script, so criteria can be checked even
        // when the request does not name test data.
        IDatapool datapool = extractDatapool(scriptItem);
        boolean isDatapoolModified = false;
        if (!params.isRemote) {
            Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");   //$NON-NLS-1$ //$NON-NLS-2$
            List<Statement> usesTestDataStmts = diffModel.listStatements(testscript, p, (RDFNode)null).toList();
            
            if (usesTestDataStmts.size() > 0) {
                if (usesTestDataStmts.size() > 1) {
                    throw new OslcInvalidXMLException("Only one instance of property allowed: usesTestData");
                }
                Statement usesTestDataStmt = (Statement) usesTestDataStmts.get(0);
                try {
                    Resource testDataResource = usesTestDataStmt.getObject().asResource();
                    // Only a URI object is used; an inline test data resource is not created on
                    // update and leaves the linked datapool as is.
                    if (testDataResource.isURIResource()) {
                    	String testDataUriStr = testDataResource.getURI();
                        IOslcServiceUri testDataUri = oslcService.createUri(testDataUriStr);
                        IDatapool datapoolInModel = getTestData(testDataUri);
                        if (datapoolInModel != null) {
                        	// The link is marked changed when the script had no datapool or had
                        	// one with another item ID; naming the same datapool again changes
                        	// nothing.
                        	if (datapool == null) {
                        		isDatapoolModified = true;
                        	} else if (!datapool.getItemId().equals(datapoolInModel.getItemId())) {
                        		isDatapoolModified = true;
                        	}
                        	datapool = datapoolInModel;
                        }
                    }
                }
                catch (Exception e) {
                    throw new OslcInvalidXMLException("rqm_qm:usesTestData must provide a resource URL.", e); //$NON-NLS-1$
                }
            }
            
            // Criteria are handled only for non-remote scripts that have a datapool, either the
            // current one or the one just named.
            if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:recordSelectionCriteria")) {
                // check for record selection criteria
                if (datapool != null) {
                    p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");   //$NON-NLS-1$ //$NON-NLS-2$
                    List<Statement> criteriaStmts = diffModel.listStatements(testscript, p, (RDFNode)null).toList();
                    
                    if (criteriaStmts.size() > 0) {
                        if (criteriaStmts.size() > 1) {
                            throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
                        }
                        Statement criteriaStmt = (Statement) criteriaStmts.get(0);
                        try {
                            Resource criteriaResource = criteriaStmt.getObject().asResource();
                            
                            // extract column name
                            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");   //$NON-NLS-1$ //$NON-NLS-2$
                            // Column name and value are read from the full request model, because
                            // values equal to the stored ones are missing from the difference
                            // model.
                            StmtIterator iter = model.listStatements(criteriaResource, p, (RDFNode)null);
                            if (!iter.hasNext()) {
                                throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
                            }
                            String columnName = iter.next().getString();
                            
                            // extract value
                            p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");   //$NON-NLS-1$ //$NON-NLS-2$
                            iter = model.listStatements(criteriaResource, p, (RDFNode)null);
                            if (!iter.hasNext()) {
                                throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
                            }
                            String criteriaValue = iter.next().getString();
            
                            // The criteria count as changed when the script has none or when the
                            // column name or value differs; the name check is case-sensitive, so
                            // "name" against a stored "Name" counts as changed.
                            boolean isModified = false;
                            IDatapoolRecordSelectionCriteriaHandle drsHandle = scriptItem.getDatapoolRecordSelectionCriteria();
                            if (drsHandle == null) {
                            	isModified = true;
                            } else {
                            	IDatapoolRecordSelectionCriteria drs = (IDatapoolRecordSelectionCriteria) RepositoryUtils.fetchItem(repositoryItemService, drsHandle);
                            	String columnNameFromItem = PlanningRestUtil.getDatapoolvariableName(repositoryItemService, drs.getDatapoolVariable());
                            	String valueFromItem = drs.getValue();
                            	if (!columnName.equals(columnNameFromItem) || !criteriaValue.equals(valueFromItem)) {
                                	isModified = true;
                            	}
                            }
                            if (isModified) {
	                            List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
	                            // verify datapool and column name exists
	                            IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
	                            // As in create, the first column whose name matches without regard
	                            // to case and whose value finds at least one record sets the
	                            // criteria; if none does, the criteria stay as they were without
	                            // an error.
	                            for (int i = 0; i < dpColumns.size(); i++) {
	                                IDatapoolVariable var = (IDatapoolVariable) RepositoryUtils.fetchItem(repositoryItemService, dpColumns.get(i), null);
	                                if (var.getName().equalsIgnoreCase(columnName)) {
	                                    UUID variableItemId = var.getItemId();
	                                    datapoolParam.isDataRequired = true;
	                                    datapoolParam.isIterationRequired = true;
	                                    datapoolParam.includeArchived = false;
	                                    datapoolParam.itemId = datapool.getItemId().getUuidValue();
	                                    datapoolParam.variableItemId = variableItemId.getUuidValue();
	                                    datapoolParam.variableValue = criteriaValue;
	            
	                                    IDatapoolRestService dpSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);
	                                    DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);                               
	                                    if (datapooldtos[0].getRecords().size() > 0) {
	                                        params.value = criteriaValue;
	                                        params.datapoolVariableItemId = variableItemId;
	                                        params.datapoolItemId = datapool.getItemId();
	                                        resourceModified = true;
	                                        break;
	                                    }
	                                }
	                            }
                            }
                        }
                        catch (Exception e) {
                            throw new OslcInvalidXMLException(
                                "rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a " +  //$NON-NLS-1$
                                    "rqm_qm:columnName and a rqm_qm:value", e);//$NON-NLS-1$
                        }
                    }
                }
            }

        }
        
        // A manual script reposts its current template, so the template never changes on update.
        if (scriptItem instanceof IManualExecutionScript) {
          params.templateItemId = ((IManualExecutionScript) scriptItem).getTemplate().getItemId().getUuidValue();
        }

        // With no applied change the post only advances the state.
        params.incrementStateOnly = !resourceModified;
            
        IVersionedExecutionScript vTestscript = scriptRestSvc.postExecutionScript(params);
        
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
            IExecutionScript savedScript = (IExecutionScript) RepositoryUtils.fetchItem(repositoryItemService, vTestscript.getExecutionScript());
            IContributorHandle defaultContributor = (savedScript.getOwner() != null)? savedScript.getOwner() : getDefaultOwner();
            // Formal review and signature data are taken from the difference model.
            enhanceProcess(uri, vTestscript, diffModel, testscript, defaultContributor,
                           repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        }

        // The datapool is relinked only when it changed, the script is manual, and the list allows
        // rqm_qm:usesTestData.
        if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:usesTestData")) &&
            !params.isRemote && isDatapoolModified) {
            linkDatapoolToScript(datapool, vTestscript);
        }
        
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement")) { //$NON-NLS-1$
        	Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement"); //$NON-NLS-1$ //$NON-NLS-2$
        	// Links are reconciled against the full request model rather than the difference, so
        	// links the request keeps unchanged are still part of the set passed in.
        	reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vTestscript, testscript, property, uri.getProjectAreaHandle()); //$NON-NLS-1$
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) { //$NON-NLS-1$
        	Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
        	reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vTestscript, testscript, property, uri.getProjectAreaHandle()); //$NON-NLS-1$
        }
        
        // The caller's URI now names the version the post produced.
        uri.setStateId(CommonUtils.resolveStateId(vTestscript, repositoryItemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(),
                    "TestScriptLifecycleManager.update", (System.currentTimeMillis() - start)); //$NON-NLS-1$
        }
        return testscript;
    }
    
    /**
     * A versioned-script URI is fetched directly, by item when it has no state ID and by state
     * when it has one, and an archived result is reported as not found. Any other URI is treated
     * as a plain script whose current versioned script is looked up, and a missing one is reported
     * as not found.
     */
    private IVersionedExecutionScript getVersionedTestScript(final IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IExecutionScriptService executionScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        
        IVersionedExecutionScript vts;
        final IItemType itemType = uri.getItemType();
        if (itemType == IVersionedExecutionScript.ITEM_TYPE) {
          IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
          if (uri.getStateId() == null) {
              vts = (IVersionedExecutionScript) itemService.fetchItem(vtsHandle, IRepositoryItemService.COMPLETE);
          } else {
              vts = (IVersionedExecutionScript) itemService.fetchState(vtsHandle, IRepositoryItemService.COMPLETE);
          }
          if (vts.isArchived()) {
              throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId()); //$NON-NLS-1$
          }
        }
        else {
            IExecutionScriptHandle tsHandle = (IExecutionScriptHandle) IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
            vts = executionScriptSvc.findVersionedTestScriptCurrentState(tsHandle, false);
            if(vts == null) {
                throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId()); //$NON-NLS-1$
            }
        }
        return vts;
    }
    
    @Override
    public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
        // The reportable URL is built from the script's numeric ID.
        return createReportableResourceUrl(uri, getTestScript(uri).getId());
    }
    
    /**
     * For a versioned-script URI, the script state is the one recorded as that version's state, so
     * an older version yields the matching older script. For a plain script URI, the current
     * versioned script is looked up and its version state is used in place of any state ID in the
     * URI.
     */
    private IExecutionScript getTestScript(final IOslcServiceUri uri) throws TeamRepositoryException {
        IExecutionScriptService executionScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        final IItemType itemType = uri.getItemType();
        IExecutionScriptHandle scriptHandle;
        if (itemType == IVersionedExecutionScript.ITEM_TYPE) {
            IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
            IVersionedExecutionScript vts = null;
            if (uri.getStateId() == null) {
                vts = (IVersionedExecutionScript) itemService.fetchItem(vtsHandle, IRepositoryItemService.COMPLETE);
            } else {
                vts = (IVersionedExecutionScript) itemService.fetchState(vtsHandle, IRepositoryItemService.COMPLETE);
            }
            if (vts == null || vts.isArchived()) {
                throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId()); //$NON-NLS-1$
            }
            scriptHandle = vts.getExecutionScript();
            UUID tsStateId = vts.getVersionStateId();
            scriptHandle = (IExecutionScriptHandle) scriptHandle.getItemType().createItemHandle(scriptHandle.getItemId(), tsStateId);
        } else {
            scriptHandle = (IExecutionScriptHandle) IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
            IVersionedExecutionScript vts = executionScriptSvc.findVersionedTestScriptCurrentState(scriptHandle, false);
            if (vts == null) {
                throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId()); //$NON-NLS-1$
            } else {
			    scriptHandle = (IExecutionScriptHandle) scriptHandle.getItemType()
					    		.createItemHandle(uri.getItemId(), vts.getVersionStateId());
            }
        }
        IExecutionScript ts = null;
        try {
        	// A handle that resolves to another item class makes the cast fail, and that is
        	// rethrown as a TeamRepositoryException.
        	ts = (IExecutionScript) itemService.fetchState(scriptHandle, IRepositoryItemService.COMPLETE);
        } catch (ClassCastException cce){
        	throw new TeamRepositoryException(cce);
        }
        if (ts != null) {
            return ts;
        } else {
            throw new ItemNotFoundException("TestScript not found with id " + scriptHandle.getItemId() + " with state " + scriptHandle.getStateId()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
    
    /**
     * Asks the template service for the default template of the manual test script editor in the
     * given project area; the item type argument is not used.
     */
    @Override
    protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
        ITemplateRestService templateRestService = (ITemplateRestService)getService(ITemplateRestService.class);
        ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
        parms.editorId = "com.ibm.rqm.planning.editor.manualtestscript"; //$NON-NLS-1$
        parms.processAreaUUID = projectArea.getItemId().getUuidValue();
        TemplateDTO template = templateRestService.getDefaultTemplate(parms);
        return template.getItemId();
    }
    
    /**
     * Create uses this filter and update uses checkProperty. Fixed names are accepted per
     * namespace, every RDF-namespace property is accepted, and the custom attribute namespace is
     * matched by its prefixed name. Everything else is rejected.
     */
    private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,  
                                                 String customAttributeNSPrefix, String customAttributeNS) {
        boolean validProperty = false;
        String namespace = p.getNameSpace();
        String name = p.getLocalName();
        
        if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
            if ("title".equals(name) || //$NON-NLS-1$
                "description".equals(name) || //$NON-NLS-1$
                "contributor".equals(name)) { //$NON-NLS-1$
                validProperty = true;
            } 
        } else if  ("http://open-services.net/ns/qm#".equals(namespace)) {
            if ("relatedChangeRequest".equals(name)|| //$NON-NLS-1$
                "validatesRequirement".equals(name)) { //$NON-NLS-1$
                validProperty = true;
            } 
        } else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) { //$NON-NLS-1$
            if ("category".equals(name) || //$NON-NLS-1$
                "isIncludeBuiltInVariables".equals(name) || //$NON-NLS-1$
                 "isManagedByAdapter".equals(name) || //$NON-NLS-1$
                 "sharePrefix".equals(name) || //$NON-NLS-1$
                 "fullPath".equals(name) || //$NON-NLS-1$
                 "relativePath".equals(name) || //$NON-NLS-1$
                 "managedByAdapter".equals(name) || //$NON-NLS-1$
                 "scriptType".equals(name) || //$NON-NLS-1$
                 "formalReview".equals(name) || //$NON-NLS-1$
                 "variable".equals(name) || //$NON-NLS-1$
                 "usesTestData".equals(name) || //$NON-NLS-1$
                 "template".equals(name) || //$NON-NLS-1$
                 "richTextSection".equals(name) || //$NON-NLS-1$
                 "recordSelectionCriteria".equals(name)) { //$NON-NLS-1$
                validProperty = true;
            }
        } else if ("http://galbenia.net/ns/auto/rqm#".equals(namespace)) { //$NON-NLS-1$
            if ("runsOnMachine".equals(name)) { //$NON-NLS-1$
                validProperty = true;
            }
        } else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) { //$NON-NLS-1$
            if ("hasWorkflowState".equals(name)){ //$NON-NLS-1$
                validProperty = true;
            }
        } else if ("http://galbenia.net/ns/process#".equals(namespace)) { //$NON-NLS-1$
            if ("projectArea".equals(name) || "teamArea".equals(name)){ //$NON-NLS-1$ //$NON-NLS-2$
                validProperty = true;
            }
        } else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
            // Any property in the RDF namespace passes, rdf:type included.
            validProperty = true;
        } else if (customAttributeNS.equals(namespace)) {
            StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
            fullPropName.append (":") ; //$NON-NLS-1$
            fullPropName.append(name);
            if (customAttrPropsSet.contains(fullPropName.toString())) {
                validProperty = true; 
            } else if (isCreate && !isSupportedProperty(fullPropName.toString())) {
                customAttrPropsSet.add(fullPropName.toString());
                validProperty = true;
            }
        }
        return validProperty;
    }
    
    /**
     * Equal URI strings match at once. Otherwise both URIs are reduced to the underlying execution
     * script ID, so a versioned-script URI and a plain script URI for the same script compare
     * equal. A null on either side gives false.
     */
    public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
        if (uri1 != null && uri2 != null) {
            if (uri1.toString().equals(uri2.toString())) {
                return true;
            }
            final UUID id1 = getTestScriptId(uri1);
            final UUID id2 = getTestScriptId(uri2);
            if (id1 != null && id2 != null) {
                return id1.equals(id2);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Versioned-script URIs go through the versioned script's script handle and plain script URIs
     * through the script itself; other item types give null.
     */
    private UUID getTestScriptId(IOslcServiceUri uri) throws TeamRepositoryException {        
        if (uri == null) {
            return null;
        }
        if (IVersionedExecutionScript.ITEM_TYPE.equals(uri.getItemType())) {
            return getVersionedTestScript(uri).getExecutionScript().getItemId();
        }
        else if (IExecutionScript.ITEM_TYPE.equals(uri.getItemType())) {
            return getTestScript(uri).getItemId();
        }
        return null;
    }   
    
    @Override
    protected IOslcService getOslcService() {
        // All QM resources for this manager come from the QM service.
        return (IOslcService)getService(IOslcQmService.class);
    }
    
    /**
     * A script counts as remote only when it implements IRemoteExecutionScript; other scripts are
     * handled as manual.
     */
    private boolean isRemoteScript(IExecutionScript script) {
        return script instanceof IRemoteExecutionScript;
    }
    
    /**
     * Steps come back in the order of the step lookup found for the script's current state, each
     * resolved to its element state.
     */
    private List<IExecutionElement2> getElements(final IManualExecutionScript script) throws TeamRepositoryException {
        List<IExecutionElement2> elements = new ArrayList<IExecutionElement2>();
        
        IExecutionElement2Service ee2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
        IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
        final IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(script, script.getStateId());
        
        List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
        for (IExecutionElement2Helper helper : helpers) {
            IExecutionElement2 element = ee2Svc.getExecutionElement2State(helper);
            elements.add(element);
        }
        return elements;
    }
    
    /**
     * Finds datapools linked to the script's item ID and returns the first, or null when none or a
     * null array is returned.
     */
    private IDatapool extractDatapool(IExecutionScriptHandle scriptHandle) throws TeamRepositoryException {
        IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
        datapoolGetParams.linkedTestScriptUUID = scriptHandle.getItemId().getUuidValue();

        IDatapool[] datapools = 
                ((IDatapoolRestService)getService(IDatapoolRestService.class)).getDatapools(datapoolGetParams);
        if (datapools != null && datapools.length > 0) {
            return datapools[0];
        }
        return null;
    }

    /**
     * Posts one link between the datapool and the script, then one variable link per step and
     * datapool column: a script with 3 steps and a datapool with 4 columns makes 12 posts, each
     * holding a single-element step array naming one variable.
     */
    private void linkDatapoolToScript(IDatapool datapool, IVersionedExecutionScript vts) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IExecutionScriptService scriptService = (IExecutionScriptService)getService(IExecutionScriptService.class);
        IDatapoolRestService dpRestService = (IDatapoolRestService)getService(IDatapoolRestService.class);
        IManualExecutionScriptStepLookupService lookupService = (IManualExecutionScriptStepLookupService)getService(IManualExecutionScriptStepLookupService.class);

        // The script behind the versioned script is read so its ID and resolved state go into the
        // link.
        IExecutionScript script = scriptService.getExecutionScript(vts);
        
        if (datapool != null) {
            IDatapoolRestService.ParamsDatapoolLink dpLink = new IDatapoolRestService.ParamsDatapoolLink();
            dpLink.dataItemUUID = datapool.getItemId().getUuidValue();
            dpLink.dataItemStateUUID = CommonUtils.resolveStateIdValue(datapool, itemService);
            dpLink.execItemUUID = script.getItemId().getUuidValue();
            dpLink.execItemStateUUID = CommonUtils.resolveStateIdValue(script, itemService);
            dpRestService.postDatapoolLink(dpLink);
            
            // The script is cast to the manual type, which matches callers that link a datapool
            // only to non-remote scripts.
            IManualExecutionScript mScript = (IManualExecutionScript)script;
            List<IExecutionElement2Helper> stepHelpers = lookupService.getScriptStepHelpers(mScript, null);
            List<IDatapoolVariableHandle> dpVariables = datapool.getVariables();
            
            for(IExecutionElement2Helper helper : stepHelpers) {
                for(IDatapoolVariableHandle dpVariableHandle : dpVariables) {
                    IDatapoolVariable dpVar = (IDatapoolVariable)RepositoryUtils.fetchItem(itemService, dpVariableHandle);
                    JSONArray varArray = new JSONArray();
                    JSONObject stepJSON = new JSONObject();
                    varArray.add(dpVar.getItemId().getUuidValue());
                    stepJSON.put("variables", varArray); //$NON-NLS-1$
                    stepJSON.put("stepItemId", helper.getElement2().getItemId().getUuidValue()); //$NON-NLS-1$
                    JSONArray stepArray = new JSONArray();
                    stepArray.add(stepJSON);
                    IDatapoolRestService.ParamsDatapoolLink2 dpLink2 = new IDatapoolRestService.ParamsDatapoolLink2(); 
                    dpLink2.jsonString = stepArray.toString();
                    dpRestService.postDatapoolVariableLink2(dpLink2);
                }
            }
        }
    }
    
    private IDatapool getTestData(final IOslcServiceUri uri) throws TeamRepositoryException {
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDatapoolHandle testDataHandle = (IDatapoolHandle) IDatapool.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
        IDatapool testData = null;
        try {
            // With no state ID the current item is fetched, otherwise the given state; an archived
            // datapool is reported as not found.
            if (uri.getStateId() == null) {
                testData = (IDatapool) repositoryItemService.fetchItem(testDataHandle, IRepositoryItemService.COMPLETE);
            } else {
                testData = (IDatapool) repositoryItemService.fetchState(testDataHandle, IRepositoryItemService.COMPLETE);
            }
        }
        catch (ClassCastException cce){
            // A URI pointing at another item type fails the cast, which is rethrown as
            // TeamRepositoryException.
            throw new TeamRepositoryException(cce);
        }

        if(testData != null && !testData.isArchived()) {
            return testData;
        }
        else {
            throw new ItemNotFoundException("TestData not found with id " + uri.getItemId()); //$NON-NLS-1$
        }
    }
    
    /**
     * Only the identifier and the requirement links are exposed in the LDX property list; a new
     * list is built on each call.
     */
    @Override
    public IOslcPropertyList getLdxPropertyList() {
        OslcPropertyList oslcPropertyList = new OslcPropertyList();
        IOslcProperty[] plist = { 
                new OslcProperty("dcterms:identifier"),   //$NON-NLS-1$
                new OslcProperty("oslc_qm:validatesRequirement"), //$NON-NLS-1$ 
        };

        oslcPropertyList.addAll(Arrays.asList(plist));
        
        return oslcPropertyList;
    }

    /**
     * The ID set is built on first use under the class lock; the outer null check skips the lock
     * on later calls. The match is exact and case-sensitive, so getResourceShape adds vocabulary
     * entries for every type ID not in this list.
     */
    private static boolean isPreDefinedTestScriptType(String id) {
		if (preDefScriptTypeIds == null) {
			synchronized (TestScriptLifecycleManager.class) {
				if (preDefScriptTypeIds == null) {
					preDefScriptTypeIds = new HashSet<String>();
					preDefScriptTypeIds.add("com.ibm.rqm.executionframework.common.scripttype.robot");
					preDefScriptTypeIds.add("com.ibm.rqm.adapter.rft");
					preDefScriptTypeIds.add("com.ibm.rqm.adapter.commandline");
					preDefScriptTypeIds.add("com.ibm.rqm.adapter.selenium");
					preDefScriptTypeIds.add("com.ibm.rqm.executionframework.common.scripttype.rst");
					preDefScriptTypeIds.add("com.ibm.rqm.appscan.common.scripttype.ase");
					preDefScriptTypeIds.add("com.ibm.rqm.adapter.testrt");
					preDefScriptTypeIds.add("com.ibm.rqm.planning.common.scripttype.manual");
					preDefScriptTypeIds.add("com.ibm.rqm.executionframework.common.scripttype.rtw");
					preDefScriptTypeIds.add("com.ghc.ghTester.rqm.execution.web.type");
				}
			}
		}
		return preDefScriptTypeIds.contains(id);
	}
}
