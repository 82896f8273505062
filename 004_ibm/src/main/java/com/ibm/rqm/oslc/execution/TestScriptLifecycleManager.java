/*
 * Exposes test scripts as OSLC quality management resources: it describes their RDF resource
 * shape, reads a stored script into a Jena model, and turns posted or changed RDF into parameters
 * for the execution script REST service. create and update both walk the statements whose subject
 * is the script. They fill one IExecutionScriptRestService.ParamsPostExecutionScript, post it
 * once, and then reconcile requirement and change request links, apply process data through
 * enhanceProcess and, for non-remote scripts, link a datapool. update first reads the current
 * script and works on the difference between the request model and that reading, so statements the
 * request leaves unchanged drive nothing. Reads honour both the property list and the select list
 * of the URI. Whether a script is remote decides which of the step, adapter, machine and datapool
 * properties apply.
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
import com.ibm.rqm.oslc.ILinkListener;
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
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.internal.registry.ExecutionScriptTypeRegistry;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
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
import com.ibm.rqm.template.common.ITemplateHandle;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TestScriptLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener{
	
	/**
	 * Null until isPreDefinedTestScriptType first runs, which fills it inside a class-level lock.
	 * It is static so every manager instance shares one set, and volatile so a thread that skips
	 * the lock reads the field from shared memory.
	 */
	private static volatile Set<String> preDefScriptTypeIds = null;
	
	/**
	 * Get the resource type for test scripts.
	 */
	@Override
	public  String getResourceType() {
		// Returned as the rdf:type of every resource that getConceptResource builds, and used as
		// the key for PerfLog timings in this class.
		return "http://open-services.net/ns/qm#TestScript";
	}
	
	/**
	 * Get the resource shape for test scripts.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, 
			boolean includeReadOnlyProperties) {
		// Start time for the PerfLog entry written at the end, which is written only when OSLC
		// performance logging is enabled.
		long start=System.currentTimeMillis();

        // Create an empty model with the correct resource
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri,true);
        // Every shape property, custom script type description and nested shape below is added to
        // this model, which is also the return value.
        Model model = resourceShapeResource.getModel();
        
        // Get additional OSLC services to help generate the resource shape
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IOslcService oslcService  = (IOslcService)getService(IOslcQmService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        
        // Two PLE checks drive different properties. isPleEnabledOnProjArea, taken from the URI,
        // hides oslc_qm:relatedChangeRequest. isFgcEnabled, taken from the project area handle,
        // adds oslc_config:component.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
        
        // Read-only properties are described only when the caller asks for them. The writable
        // block after this if is added in both cases, so a shape without read-only properties
        // still lists title, description, categories and the rest.
        if (includeReadOnlyProperties) {
            // In this block the fifth argument is true for every property; in the writable block
            // below it is false for most of them. The second to fourth arguments are the prefixed
            // property name and the oslc occurs value.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one",
            		true,"http://www.w3.org/2001/XMLSchema#string",null,null,true);
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", "http://open-services.net/ns/core#Zero-or-many",
            		true,"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either","http://xmlns.com/foaf/0.1/Person",false,"http://xmlns.com/foaf/0.1/Person");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", "http://open-services.net/ns/core#Zero-or-one",
            		true,"http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one",
            		true,"http://www.w3.org/2001/XMLSchema#dateTime");
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many",
            		true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",null,true);
            createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
            		true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference","http://open-services.net/ns/qm#TestScript",true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many",
            		true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference","http://open-services.net/ns/core#ServiceProvider",
            		true, "http://open-services.net/ns/core#ServiceProvider");
            createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one",
            		true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference","http://open-services.net/ns/core#ResourceShape",
            		true, "http://open-services.net/ns/core#ResourceShape");
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:executionInstructions", "http://open-services.net/ns/core#Zero-or-many",
            		true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");
            createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl",
            		"http://open-services.net/ns/core#Zero-or-one", true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",null,true); //$NON-NLS-1$
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer",null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer",null, null, true);
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
                    "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
            createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
                    "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea");
            // The configuration component property exists only when PLE is enabled for the project
            // area; getConceptResource adds the matching value under the same condition.
            if(isFgcEnabled)
            {
            	createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", "http://open-services.net/ns/core#Exactly-one",
                		true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference","http://open-services.net/ns/config#Component",false,
                		createComponentResourceShapeUri());
            }
            // copiedFrom and copiedRoot both point at the shape of versioned execution scripts, so
            // their values are test scripts of the same kind as the one being described.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom", "http://open-services.net/ns/core#Zero-or-one", true, 
            		"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, 
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),IVersionedExecutionScript.ITEM_TYPE)); 
            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot", "http://open-services.net/ns/core#Zero-or-one", true, 
            		"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false, 
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),IVersionedExecutionScript.ITEM_TYPE));
            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked", 
                    "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#boolean");
            
            // Steps are described by the IExecutionElement2 shape. getPropertyLifecycleManager
            // maps the same property to that item type's lifecycle manager when nested properties
            // are read.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:containsTestScriptStep", 
                    "http://open-services.net/ns/core#One-or-many", true, "http://open-services.net/ns/core#Resource", 
                    "http://open-services.net/ns/core#Either", "http://galbenia.net/ns/qm/rqm#TestScriptStep", false, 
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),IExecutionElement2.ITEM_TYPE));
            
            // e-Signature
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", 
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
                    "http://galbenia.net/ns/qm/rqm#E-Signature", false, createLocalResourceShapeUri(oslcService,resourceShapeUri,"E-Signature"));
            
            // TestScriptSnapshot 
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot",
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource",
                    "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Snapshot", false, createLocalResourceShapeUri(oslcService,resourceShapeUri,"Snapshot"));
            
            createResourceShapeProperty(true,resourceShapeResource, "acc:accessContext",
            		"http://open-services.net/ns/core#Zero-or-one", true,"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",null,true);
            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", 
                    "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
                    "http://galbenia.net/ns/qm/rqm#RichTextSection", false, createLocalResourceShapeUri(oslcService,resourceShapeUri,"RichTextSection"));
            // The rich text section shape is written into this same model, so clients get the
            // inline section shape together with the test script shape.
            createRichTextSectionResourceShape(model,oslcService,resourceShapeUri,true);
            // The script step count is listed only here, in the read-only part; update also names
            // it as read-only.
            createResourceShapeForScriptStepCount(resourceShapeUri, resourceShapeResource);
        }

        // Writable properties
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one",
        		false,"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Descriptions are typed as XMLLiteral like the title. getConceptResource always writes a
        // description literal when one is requested, using an empty string when the script has
        // none.
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
        // Categories are looked up with the manual execution script item type even for remote
        // scripts; create and update resolve categories with the same type name.
        createCategoryShapeProperty(resourceShapeResource, resourceShapeUri,
				IManualExecutionScript.ITEM_TYPE, categoryTypeRestService, categoryRestService, integrationService, itemService, oslcService, processService);
		
        createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", "http://open-services.net/ns/core#Zero-or-many",
        		false,"http://open-services.net/ns/core#AnyResource","http://open-services.net/ns/core#Either","http://xmlns.com/foaf/0.1/Person",false,"http://xmlns.com/foaf/0.1/Person");
        
        // The change request link is offered only when PLE is off. delete and getConceptResource
        // apply the same rule. The last argument here names the change request side property
        // relatedTestScript.
        if(!isPleEnabledOnProjArea)
        {
	        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest",
	                "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
	                "http://open-services.net/ns/cm#ChangeRequest",false,"http://open-services.net/ns/cm#ChangeRequest", 
	                null, null, null, null, null, "http://open-services.net/ns/cm#relatedTestScript");
        }
        createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement",
                "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
                "http://open-services.net/ns/rm#Requirement", false,"http://open-services.net/ns/rm#Requirement");
        
        // Process Item
        createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
                "http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
                "http://galbenia.net/ns/process#TeamArea", false,"http://galbenia.net/ns/process/shapes/TeamArea");
        
        // Both values stay null when the workflow lookup throws. The failure is logged as a
        // warning and the hasWorkflowState property is still described, just without a default or
        // allowed values.
        String[] allowedValues=null;
        String defaultValue=null;
        IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
		try{
			defaultValue = getWorkflowDefaultValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSCRIPT);
			allowedValues = getWorkflowAllowedValue(workflowService, integrationService, projectArea, IWorkflowService.WorkflowType.TESTSCRIPT, resourceShapeResource);
		}catch (Exception e){
			getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[]{IWorkflowService.WorkflowType.TESTSCRIPT.name(), projectArea.getItemId().getUuidValue()}), e);  //$NON-NLS-1$
		}
		createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState", "http://open-services.net/ns/core#Zero-or-one", false,
			"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", defaultValue,
			allowedValues);

		// Builds the allowed values of rqm_qm:scriptType from the script type registry. Each id
		// becomes a URI in the rqm namespace; ids Unknown and noscript (compared ignoring case)
		// are left out. Ids not in the predefined set also get an rdf:Property description in the
		// model, so clients can show a label for them.
		Set<String> allowedScriptType = new HashSet<String>();
		for(String type : ExecutionScriptTypeRegistry.getInstance().getTypes().keySet()){
			// The registry is keyed by type name, and each entry's id, not its name, becomes the
			// value URI.
			SimpleExtensionType extensionType = ExecutionScriptTypeRegistry.getInstance().getTypeByName(type);
			String id = extensionType.getId();
			if(id.equalsIgnoreCase("Unknown")||
					id.equalsIgnoreCase("com.ibm.rqm.planning.common.scripttype.noscript"))
				continue;
			String valueUri = "http://galbenia.net/ns/qm/rqm#" + id;
			allowedScriptType.add(valueUri);
			// Example: a registry id foo.type that is not predefined, whose adapter name is blank,
			// gets the label "Custom adapter with ID foo.type" and the comment "Test script that
			// runs in Custom adapter with ID foo.type.".
			if(!isPreDefinedTestScriptType(id)){
				String adapterName=extensionType.getName();
				// ExecutionScriptType entries carry an adapter name that replaces the plain
				// extension name; other extension types keep getName.
				if(extensionType instanceof ExecutionScriptType){
					adapterName=((ExecutionScriptType)extensionType).getAdapterName();
				}
				// Null, empty and whitespace-only adapter names all fall back to the id-based
				// label, so the rdfs:label is never blank.
				if(adapterName==null||adapterName.trim().length()==0){
					adapterName="Custom adapter with ID "+id;
				}
				Resource customScriptTypeResource = model.createResource(valueUri);
				customScriptTypeResource.addProperty(RDF.type, model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
				customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "label"), 
						adapterName);
				customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "isDefinedBy"), 
						model.createResource("http://galbenia.net/ns/qm/rqm#"));
				customScriptTypeResource.addProperty(model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "comment"), 
						"Test script that runs in "+adapterName+".");
			}
		}
        // allowedScriptType is a HashSet, so the order of the allowed values in the shape is not
        // fixed between calls. No default value is given.
        createResourceShapeProperty(true,resourceShapeResource, "rqm_qm:scriptType", "http://open-services.net/ns/core#Zero-or-one",
				false,"http://open-services.net/ns/core#Resource","http://open-services.net/ns/core#Reference","http://galbenia.net/ns/qm/rqm#ScriptType", false,"http://galbenia.net/ns/qm/rqm#ScriptType",
				null, allowedScriptType.toArray(new String[allowedScriptType.size()]));
        // These remote script settings are read by create and update from the request model, but
        // they are only copied into the post parameters when the script type is not manual.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isIncludeBuiltInVariables", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/2001/XMLSchema#boolean");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isManagedByAdapter", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/2001/XMLSchema#boolean");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:sharePrefix", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/2001/XMLSchema#string");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:fullPath", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/2001/XMLSchema#string");
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:relativePath", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://www.w3.org/2001/XMLSchema#string");
        // The adapter range comes from the automation service's shape for IToolAdapter, not from
        // the quality management service used for the other shapes.
        createResourceShapeProperty(true,resourceShapeResource, "rqm_qm:managedByAdapter",
        		"http://open-services.net/ns/core#Zero-or-one", false,"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://galbenia.net/ns/auto/rqm#AutomationAdapter", false,
        		((IOslcTestAutomationService) getService(IOslcTestAutomationService.class))
        				.createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE));
        createResourceShapeProperty(true,resourceShapeResource, "rqm_auto:runsOnMachine",
        		"http://open-services.net/ns/core#Zero-or-one", false,"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");
        
        // Custom attributes are added as writable shape properties; create accepts names in the
        // custom attribute namespace through isValidProperty.
        createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));

        // Variables are described by a local inline shape; create and update turn rqm_qm:variable
        // statements into JSON through processVariableJsons.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable",
                "http://open-services.net/ns/core#Zero-or-many",false,"http://open-services.net/ns/core#AnyResource",
                "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Variable", false,createLocalResourceShapeUri(oslcService,resourceShapeUri,"Variable"));
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:usesTestData", "http://open-services.net/ns/core#Zero-or-one",
        		true,"http://open-services.net/ns/core#Resource","http://open-services.net/ns/core#Reference","http://galbenia.net/ns/qm/rqm#TestData",
        		false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IDatapool.ITEM_TYPE));
        // The record selection criteria is inline and local; create and update require it to carry
        // rqm_qm:columnName and rqm_qm:value, and they use it only when a datapool is linked.
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:recordSelectionCriteria", "http://open-services.net/ns/core#Zero-or-one",
        		false,"http://open-services.net/ns/core#AnyResource","http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria", false, createLocalResourceShapeUri(oslcService,resourceShapeUri,"RecordSelectionCriteria"));
        
        
        createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", "http://open-services.net/ns/core#Zero-or-one", 
                false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");
        
		// The formal review shape also gets includeReadOnlyProperties, so it can add or skip its
		// own read-only parts.
		createFormalReviewResourceShape(model, resourceShapeResource, oslcService, resourceShapeUri,includeReadOnlyProperties);
		
		if(PerfLog.isOslcEnabled())
        	PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.getResourceShape", System.currentTimeMillis()-start); //$NON-NLS-1$
		return model;
	}
	
	/**
	 * Get partial property list for test scripts.
	 */
	public IOslcPropertyList getPartialPropertyList() {
		// A fresh list is built on each call from these 17 prefixed property names.
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = {new OslcProperty("dcterms:contributor"),
				new OslcProperty("dcterms:modified"),
				new OslcProperty("dcterms:creator"),
				new OslcProperty("dcterms:description"),
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("dcterms:title"),
				new OslcProperty("rqm_qm:category"),
                new OslcProperty("dcterms:created"),
                new OslcProperty("oslc_qm:relatedChangeRequest"),
                new OslcProperty("rqm_qm:containsTestScriptStep"),
                new OslcProperty("oslc:shortId"),
                new OslcProperty("oslc_qm:validatesRequirement"),
                new OslcProperty("dcterms:relation"),
				new OslcProperty("oslc:instanceShape"),
				new OslcProperty("oslc:serviceProvider"),
				new OslcProperty("acp:accessControl"),
				new OslcProperty("oslc_qm:executionInstructions")
				};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}
	
	/**
	 * Get the properties for the OSLC manual test script provider renderer.
	 */
	public String[] getPropertiesForOslcRenderer() {
		// Only the identifier and the modification date are handed to the renderer.
		String[] props={"dcterms:identifier",
				"dcterms:modified"
				};
		return props;
	}
	
	/**
	 * Return true if the given property is supported for the given script; otherwise, return false.
	 */
	@Override
	public boolean isSupportedProperty(String property){
		// Matches the exact prefixed name, case-sensitively. Null and empty names return false, as
		// does any name not listed, such as "DCTERMS:title". isValidProperty calls this in create
		// mode to keep a custom attribute from being registered under a built-in name.
		if (property != null && property.length() > 0){
			if (property.equals("dcterms:title")||
					property.equals("dcterms:description")||
					property.equals("dcterms:identifier")||
					property.equals("dcterms:creator")||
					property.equals("dcterms:contributor")||
					property.equals("rqm_qm:category")||
					property.equals("dcterms:relation")||
					property.equals("foaf:name")||
					property.equals("foaf:mbox")||
					property.equals("foaf:nick")||
					property.equals("dcterms:created")||
					property.equals("dcterms:modified")||
					property.equals("rdf:type")||
					property.equals("oslc:serviceProvider")||
					property.equals("oslc:instanceShape")||
					property.equals("oslc:shortId")||
					property.equals("process:projectArea")||
					property.equals("oslc_config:component")||
					property.equals("acp:accessControl")||
					property.equals("oslc_qm:validatesRequirement")||
					property.equals("oslc_qm:relatedChangeRequest")||
					property.equals("oslc_qm:executionInstructions")||
					property.equals("rqm_qm:copiedFrom")||
					property.equals("rqm_qm:copiedRoot")||
					property.equals("rqm_qm:isLocked")||
					property.equals("rqm_qm:containsTestScriptStep")||
					property.equals("rqm_qm:snapshot")||
					property.equals("rqm_process:hasWorkflowState")||
					property.equals("rqm_qm:scriptType")||
					property.equals("rqm_qm:isIncludeBuiltInVariables")||
					property.equals("rqm_qm:isManagedByAdapter")||
					property.equals("rqm_qm:sharePrefix")||
					property.equals("rqm_qm:fullPath")||
					property.equals("rqm_qm:relativePath")||
					property.equals("rqm_qm:managedByAdapter")||
					property.equals("rqm_auto:runsOnMachine")||
					property.equals("process:teamArea")||
					property.equals("rqm_qm:formalReview")||
					property.equals("rqm_qm:eSignature")||
					property.equals("rqm_qm:variable")||
					property.equals("rqm_qm:usesTestData")||
					property.equals("rqm_qm:recordSelectionCriteria")||
					property.equals("rqm_qm:template")||
					property.equals("richTextSection")||
					property.equals("acc:accessContext")||
					property.equals("rqm_qm:scriptStepCount"))
				return true;
			else
				return false;
		}
		return false;
	}
	
	/**
	 * Return the LifecycleManager for the given property of the test script; otherwise, return null.
	 */
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		// Only two properties have nested lifecycle managers. Steps go to the quality management
		// service's IExecutionElement2 manager and the adapter to the automation service's
		// IToolAdapter manager. Every other name, and null or empty, gives null. Both services are
		// looked up before the name is compared.
		if (property != null && property.length() > 0){
			IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
			IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
			if (property.equals("rqm_qm:containsTestScriptStep")){
				return oslcService.getLifecycleManager(IExecutionElement2.ITEM_TYPE);
			} else if (property.equals("rqm_qm:managedByAdapter")){
				return oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
			} 
		}
		return null;
	}
	
	@Override
	@SuppressWarnings("nls")
	public IOslcServiceUri create(IOslcServiceUri uri, Resource testscript) throws OslcLifecycleOperationException, TeamRepositoryException{
		// Every service used by create is fetched up front; they are used below in the order
		// create, post, links, process data, datapool link.
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
		IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService)getService(IExecutionScriptRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
		IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
		IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IManualExecutionScriptService manualExecutionScriptService = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
        
		long start=System.currentTimeMillis();
		// All input is read from the model that holds the posted resource. Nested resources such
		// as adapters, test data and criteria are found in the same model by their subject.
		Model model = testscript.getModel();
		
		// This set can grow during the statement loop, because isValidProperty adds new custom
		// attribute names while creating; getCustomAttributeJSON later reads the grown set.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri,model);
	    String customAttributeNS = getResourceShapeNameSpace(uri);
		
		// The script is posted once with these parameters. Fields left unset keep the defaults of
		// the parameter class.
		IExecutionScriptRestService.ParamsPostExecutionScript params = new IExecutionScriptRestService.ParamsPostExecutionScript();
		
		// Only statements whose subject is the posted resource are visited; statements about
		// nested resources are read later through listStatements.
		StmtIterator stmtIter=model.listStatements(testscript, null, (RDFNode)null);
		// Default to manual test script type
		params.type = "com.ibm.rqm.planning.common.scripttype.manual";
		// Starts as not remote and changes only when a scriptType statement names a type other
		// than manual.
		params.isRemote = false;
		Boolean isManagedByAdapter = null;
		String sharePrefix = null;
		String fullPath = null;
		String relativePath = null;
		// Passed to the per-statement check so that link types unsupported under PLE are reported
		// while the request is read.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
		while(stmtIter.hasNext()){
			Statement stmt=stmtIter.next();
			Property property=stmt.getPredicate();
			String namespace=property.getNameSpace();
			String name=property.getLocalName();
			// Properties outside the whitelist are logged and skipped; they do not make the
			// request fail.
			if (!isValidProperty(property, true, customAttrPropsSet,customAttributeNSPrefix,customAttributeNS)){
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[]{namespace+name}));
				continue;
			}
			if("http://purl.org/dc/terms/".equals(namespace)){
				if("title".equals(name)){
					params.name=stmt.getString();
				}else if("description".equals(name)){
					params.description=stmt.getString();
				}else if("contributor".equals(name)){
					// If several contributors are given, the one read last wins, and Jena gives no
					// fixed order for the statements.
					IContributorHandle contributor = getContributor(stmt);
					params.ownerId = contributor.getItemId().getUuidValue();
				}
			}
			if("http://galbenia.net/ns/qm/rqm#".equals(namespace)){
				if("isIncludeBuiltInVariables".equals(name)){
					params.includeBuiltinVars = stmt.getBoolean();
				}else if("scriptType".equals(name)){
					// Keeps what follows the first '#'. Example: ".../rqm#foo.type" gives
					// "foo.type" and isRemote true, while the manual type id gives isRemote false.
					// A URI without '#' gives indexOf -1, so the whole URI becomes the type.
					String scriptTypeUri=stmt.getObject().asResource().getURI();
					params.type=scriptTypeUri.substring(scriptTypeUri.indexOf("#")+1);
					params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type);
				}else if("isManagedByAdapter".equals(name)){
					// Kept as a Boolean so that a missing statement (null) can be told apart from
					// an explicit false; it is applied only for remote scripts.
					isManagedByAdapter=stmt.getBoolean();
				}else if("sharePrefix".equals(name)){
					sharePrefix=stmt.getString();
				}else if("fullPath".equals(name)){
					fullPath = stmt.getString();
				}else if("relativePath".equals(name)){
					relativePath = stmt.getString();
				}
			}
			checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea,property,uri);
		}
		// Category UUIDs are joined with commas, so ["a","b"] becomes "a,b". With no categories
		// params.categories is left unset.
		List<String> categoryUuids = getCategoryUUIDs(testscript, uri.getProjectAreaHandle(), IManualExecutionScript.ITEM_TYPE.getName(), querySvc, integrationSvc, 
				(ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
		if(categoryUuids.size()>0){
			params.categories = StringUtils.join(categoryUuids.iterator(),',');
		}

		// newScript true marks this post as a creation; update sends false together with the item
		// and state ids.
		params.newScript=true;
		//Set Project Area
		params.projectAreaItemId=uri.getProjectAreaHandle().getItemId().getUuidValue();
		//Set team area
		ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testscript, model, repositoryItemService);
		// With no team area in the request, no team area is sent.
		if (teamAreaHandle != null) {
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		}
		
		params.customAttributesJson = getCustomAttributeJSON(uri, model, testscript, ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, customAttrPropsSet);//$NON-NLS-1$ //$NON-NLS-2$
		
		// The requested workflow state wins. Without one the project's initial state for test
		// scripts is used, and without that creation stops with an error naming the resource type.
		String stateId = getWorkflowStateId(uri, model, testscript, IWorkflowService.WorkflowType.TESTSCRIPT,workflowService);//$NON-NLS-1$
		params.state = stateId;
		if (stateId == null) {
			StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTSCRIPT.name());
			if(initState == null) {
				String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError",
						new Object[] { UriUtils.getResourceName(getResourceType()) });
				throw new OslcLifecycleOperationException(msg);
			}
			params.state = initState.getId();
		}
		// Get variables
        List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
        // processVariableJsons fills these four arrays from the rqm_qm:variable statements. Each
        // empty array is sent as an empty string rather than "[]"; one added variable, for
        // example, gives addedProjectVariableJson "[{...}]" and "" for the rest.
        JSONArray addedjsonArray = new JSONArray();
        JSONArray modifiedjsonArray = new JSONArray();
        JSONArray removedjsonArray = new JSONArray();
        JSONArray variablejsonArray = new JSONArray();
        processVariableJsons(uri, model, testscript, aevList, addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
        params.addedProjectVariableJson=addedjsonArray.size()>0?addedjsonArray.toString():"";
        params.modifiededProjectVariableJson=modifiedjsonArray.size()>0?modifiedjsonArray.toString():"";
        params.removedProjectVariableJson=removedjsonArray.size()>0?removedjsonArray.toString():"";            
        params.variableJson=variablejsonArray.size()>0?variablejsonArray.toString():"";            
        
		if(params.isRemote){
			// Null means the request said nothing, so the parameter keeps its default instead of
			// being forced to false.
			if(isManagedByAdapter!=null){
				params.managedByAdapter = isManagedByAdapter.booleanValue();
			}			
			params.sharePrefix=sharePrefix;
			params.fullPath = fullPath;
			params.relativePath = relativePath;
			// At most one managedByAdapter statement is allowed. A URI is parsed as an automation
			// service URI. An inline resource is first created as a new adapter through the
			// adapter lifecycle manager, so that adapter exists before the script is posted.
			Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");
			List<Statement> managedByAdapterStmts = model.listStatements(testscript, p, (RDFNode) null).toList();
			if (managedByAdapterStmts.size() > 0)
			{
				if (managedByAdapterStmts.size() > 1)
				{
					throw new OslcInvalidXMLException("Only one instance of property allowed: managedByAdapter");
				}
				Statement managedByAdapterStmt = managedByAdapterStmts.get(0);
				RDFNode adapterObject = managedByAdapterStmt.getObject();
				IOslcServiceUri adapterUri = null;
				if(adapterObject.isURIResource()){
					adapterUri = oslcAutoService.createUri(managedByAdapterStmt.getResource().getURI());
				} else {
					IOslcLifecycleManager adapterLifecycleManager = (IOslcLifecycleManager) oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
					IOslcServiceUri adapterCreateFactoryUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE);
					adapterUri = adapterLifecycleManager.create(adapterCreateFactoryUri, adapterObject.asResource());
				}
				// The adapter URI must address one stored IToolAdapter with an item id. The
				// adapter is fetched so its numeric id, as a string, can be sent; anything else is
				// rejected as an invalid link.
				if (adapterUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE && adapterUri.getItemType() == IToolAdapter.ITEM_TYPE && adapterUri.getItemId() != null)
				{
					IToolAdapterHandle adapterHandle = (IToolAdapterHandle)IToolAdapter.ITEM_TYPE.createItemHandle(adapterUri.getItemId(), adapterUri.getStateId());
					IToolAdapter adapter = (IToolAdapter) RepositoryUtils.fetchItem(repositoryItemService, adapterHandle);
					params.adapterId = String.valueOf(adapter.getId());
				} else {
					throw new OslcInvalidXMLException("invalid AutomationAdapter link "+adapterUri);
				}			
			}
			// At most one runsOnMachine statement is allowed. Only a URI object is used; an inline
			// machine is passed over without error.
			p = model.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine");
			List<Statement> runsOnMachineStmts = model.listStatements(testscript, p, (RDFNode) null).toList();
			if (runsOnMachineStmts.size() > 0)
			{
				if (runsOnMachineStmts.size() > 1)
				{
					throw new OslcInvalidXMLException("Only one instance of property allowed: runsOnMachine");
				}
				Statement runsOnMachineStmt = runsOnMachineStmts.get(0);
				try {
					Resource machineResource = runsOnMachineStmt.getObject().asResource();
					if (machineResource.isURIResource()) {
						URI machineUri = new URI((machineResource.getURI()));
						// The machine URL is resolved through the integration service and looked
						// up with the GET handler for lab resources. A URL that resolves to no
						// item raises an error.
						IIntegrationServiceURI machineIUri = integrationSvc.resolveHref(machineUri);
						IURIHandler labResourceGetHandler = integrationSvc.getHandler("labresource", "GET");
						IItemHandle resourceHandle = labResourceGetHandler.getItem(machineIUri);
						if (resourceHandle == null) {
							throw new OslcServiceUriException("rqm_auto:runsOnMachine URI is not valid : " + machineUri.getPath());
						}
						
						params.favoriteMachineItemId = resourceHandle.getItemId().getUuidValue();
						
					}
				} catch (Exception e) {
					// Every failure in this block, including the invalid URI thrown above, is
					// rewrapped with one message that asks for a resource URL.
					throw new OslcInvalidXMLException("rqm_auto:runsOnMachine must provide a resource URL.", e);
				}
			}
		}
		
		// Test data and record selection criteria apply only to non-remote scripts; for remote
		// scripts the datapool stays null, and no datapool link is made after posting.
		IDatapool datapool = null;
		if(!params.isRemote)
		{
			Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");
			List<Statement> usesTestDataStmts = model.listStatements(testscript, p, (RDFNode) null).toList();
			if (usesTestDataStmts.size() > 0)
			{
				if (usesTestDataStmts.size() > 1)
				{
					throw new OslcInvalidXMLException("Only one instance of property allowed: usesTestData");
				}
				Statement usesTestDataStmt = usesTestDataStmts.get(0);
				// A URI object is resolved as a service URI. An inline object is created as a new
				// datapool through the datapool lifecycle manager. In both cases the result must
				// be a RESOURCE URI, and getTestData then fetches it and rejects archived test
				// data.
				try
				{
					Resource testDataResource = usesTestDataStmt.getObject().asResource();
					IOslcServiceUri testDataUri = null;
					if (testDataResource.isURIResource())
					{
						String testDataUriStr = testDataResource.getURI();
						testDataUri = oslcService.createUri(testDataUriStr);
					}
					else
					{
						IOslcLifecycleManager testDataLifecycleManager = oslcService.getLifecycleManager(IDatapool.ITEM_TYPE);
						IOslcServiceUri testDataFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IDatapool.ITEM_TYPE);
						testDataUri = testDataLifecycleManager.create(testDataFactoryUri, testDataResource);
					}
					if (testDataUri != null && testDataUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE)
					{
						datapool = getTestData(testDataUri);
					}
					else
					{
						throw new OslcInvalidXMLException("invalid TestData link " + testDataUri);
					}
				}
				
				catch (Exception e)
				{
					throw new OslcInvalidXMLException("rqm_qm:usesTestData must provide a resource URL.", e);
				}
			}
			// Criteria are read only once a datapool is known, because the column has to be found
			// among that datapool's variables.
			if (datapool != null)
			{
				p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
				List<Statement> criteriaStmts = model.listStatements(testscript, p, (RDFNode) null).toList();
				if (criteriaStmts.size() > 0)
				{
					if (criteriaStmts.size() > 1)
					{
						throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
					}
					Statement criteriaStmt = criteriaStmts.get(0);
					try
					{
						// Only the first columnName and the first value statement of the criteria
						// resource are used; a missing one is an error.
						Resource criteriaResource = criteriaStmt.getObject().asResource();
						p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
						StmtIterator iter = model.listStatements(criteriaResource, p, (RDFNode) null);
						if (!iter.hasNext())
						{
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
						}
						String columnName = iter.next().getString();
						p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
						iter = model.listStatements(criteriaResource, p, (RDFNode) null);
						if (!iter.hasNext())
						{
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
						}
						String criteriaValue = iter.next().getString();
						// Columns are matched by name ignoring case. For the first match the
						// datapool is queried for records whose value in that column equals the
						// criteria value; if the first DTO has records, the value, variable and
						// datapool are stored and the search stops. Example: columnName "city"
						// matches a variable "City" and value "Paris" finds two records, so
						// params.value is "Paris". With no matching column or no records nothing
						// is stored and no error is raised.
						List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
						IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
						for (int i = 0; i < dpColumns.size(); i++)
						{
							IDatapoolVariable var = (IDatapoolVariable) RepositoryUtils.fetchItem(repositoryItemService, dpColumns.get(i), null);
							if (var.getName().equalsIgnoreCase(columnName))
							{
								UUID variableItemId = var.getItemId();
								datapoolParam.isDataRequired = true;
								datapoolParam.isIterationRequired = true;
								datapoolParam.includeArchived = false;
								datapoolParam.itemId = datapool.getItemId().getUuidValue();
								datapoolParam.variableItemId = variableItemId.getUuidValue();
								datapoolParam.variableValue = criteriaValue;
								IDatapoolRestService dpSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);
								DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
								if (datapooldtos[0].getRecords().size() > 0)
								{
									params.value = criteriaValue;
									params.datapoolVariableItemId = variableItemId;
									params.datapoolItemId = datapool.getItemId();
									break;
								}								
							}
						}
					}
					catch (Exception e)
					{
						throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
					}
				}
			}	
			
			// The template comes from the request model first and otherwise from the project's
			// default template for manual scripts; it may stay null when neither exists.
			String templateItemId = getTemplateItemId(uri, model, testscript, integrationSvc, repositoryItemService);
			if (templateItemId == null) {
				ITemplateHandle templateHandle = manualExecutionScriptService.getDefaultTemplateForProject(uri.getProjectAreaHandle());
				if (templateHandle != null) {
					templateItemId = templateHandle.getItemId().getUuidValue();
				}
			}
			params.templateItemId = templateItemId;
		}
		
		// Saves the new script; everything after this needs the returned versioned script, which
		// links, process data and the datapool link all attach to.
		IVersionedExecutionScript vTestScript= scriptRestSvc.postExecutionScript(params);
		
		Property p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
		// Links are reconciled after the post because they need the saved versioned script as
		// their source; create passes true as the last argument, update calls the shorter forms.
		reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vTestScript, testscript, p, uri.getProjectAreaHandle(), true);
		p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
		reconcileLinks("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vTestScript, testscript, p, uri.getProjectAreaHandle(), true);
		
		// The saved script's owner is the default contributor for process data; getDefaultOwner is
		// used when the request set no owner.
		IExecutionScript savedScript = (IExecutionScript) RepositoryUtils.fetchItem(repositoryItemService, vTestScript.getExecutionScript());
		IContributorHandle defaultContributor = savedScript.getOwner() != null ? savedScript.getOwner()
				: getDefaultOwner();
		enhanceProcess(uri, vTestScript, model, testscript, defaultContributor, repositoryItemService, serverDescSvc,
				approvalRestSvc, approvalSvc, contribSvc);

		// create datapool back link only when not a remote script and datapool exists
		if (!params.isRemote && datapool != null)
		{
			linkDatapoolToScript(datapool, vTestScript);
		}

		// The returned URI addresses the versioned script and carries the state id of the version
		// just saved.
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE, vTestScript.getItemId());
		newUri.setStateId(CommonUtils.resolveStateId(vTestScript, repositoryItemService));
		
		if(PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.create", System.currentTimeMillis()-start); //$NON-NLS-1$
		return newUri;
	}

	public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		// Deletion archives the script instead of removing it, using the item id and the current
		// state id of the versioned script.
		IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService)getService(IExecutionScriptRestService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		long start = System.currentTimeMillis();
		IVersionedExecutionScript vts= getVersionedTestScript(uri);
		
		IExecutionScriptRestService.ParamsArchive postParams=new IExecutionScriptRestService.ParamsArchive();
		postParams.archive=true;
		postParams.versionableItemId=vts.getItemId().getUuidValue();
		postParams.stateId = CommonUtils.resolveStateIdValue(vts, repositoryItemService);
		scriptRestSvc.postArchiveExecutionScript(postParams);
		
		// Delete requirement validation links
		deleteLinks("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vts, "oslc_qm:validatesRequirement");
		if(!isPLEEnabledInProjectArea(uri)){
	        // Delete change request links
	        deleteLinks("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vts, "oslc_qm:relatedChangeRequest");
	        
	        // Delete any qm quality tasks linked to this script
	        deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedscript", vts);
		}
		
        if(PerfLog.isOslcEnabled())
        	PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.delete", System.currentTimeMillis()-start); //$NON-NLS-1$
	}

	public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		// Only RESOURCE URIs name a single script; factory and query URIs are rejected before any
		// lookup.
		if ( uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE )
			throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
		
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IVersionedExecutionScript vts= getVersionedTestScript(uri);
		
		UUID stateId = CommonUtils.resolveStateId(vts,  repositoryItemService);
		
		return stateId;
	}
	
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IExecutionScriptService executionScriptService = (IExecutionScriptService)getService(IExecutionScriptService.class);
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// A new query support object is built on each call, rooted at the versioned execution
		// script query model and holding the services it needs.
		return new TestScriptQuerySupport(BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT,
				oslcService, executionScriptService, contributorService, linkService, integrationService, workflowService, attrRestSvc, itemService);
	}
	
	@SuppressWarnings("nls")
	public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException {
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IOslcService oslcService  = (IOslcService)getService(IOslcQmService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		IToolAdapterRegistrationRestService adapterRegistRestSvc = (IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);
        IOslcService oslcAutoService  = (IOslcService)getService(IOslcTestAutomationService.class);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IApprovalService approvalService = (IApprovalService)getService(IApprovalService.class);
        IManualExecutionScriptRestService testscriptRestService = (IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class);
        IManualExecutionScriptService manualExecutionScriptService = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());
		long start=System.currentTimeMillis();
		// ts is the execution script at the state of its version and gives most values; vts, the
		// versioned script, gives the modification date, links, snapshots and step count.
		IExecutionScript ts =getTestScript(uri);
		IVersionedExecutionScript vts= getVersionedTestScript(uri);
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		// Each guarded block below is added only when both lists allow it: a list allows a
		// property when it is null, empty or names the property. Example: select {dcterms:title}
		// with no property list adds the title but not the description. The helpers called without
		// this guard are not filtered here.
		Resource testscript = model.createResource(uri.getConceptResourceURI());
		Resource root=model.createResource(getResourceType());
		testscript.addProperty(RDF.type, root);
		
		// Title
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:title"))
			 && (select==null||select.isEmpty()||select.hasProperty("dcterms:title"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "title");
			testscript.addLiteral(property, ts.getName());
		}
		
		// Description
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:description"))
	       && (select==null||select.isEmpty()||select.hasProperty("dcterms:description"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "description");
			// A script without a description still gets an empty literal, so the property is
			// present whenever it is requested.
			if(ts.getDescription() != null)
			   testscript.addLiteral(property, ts.getDescription());
			else{
			   testscript.addLiteral(property, "");
			}
		}
		
		// Identifier
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:identifier"))
	       && (select==null||select.isEmpty()||select.hasProperty("dcterms:identifier"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
			// The identifier literal is the concept resource URI itself.
			testscript.addLiteral(property, uri.getConceptResourceURI());
		}
		
		// Creator
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:creator"))
		&& (select==null||select.isEmpty()||select.hasProperty("dcterms:creator"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
			addContributorToResource(testscript, model, property, ts.getOriginator());
		}
		
		// Contributor
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:contributor"))
		&& (select==null||select.isEmpty()||select.hasProperty("dcterms:contributor"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			addContributorToResource(testscript, model, property, ts.getOwner());
		}
		
		// Created
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:created"))
	       && (select==null||select.isEmpty()||select.hasProperty("dcterms:created"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
			// The creation date comes from the script and the modification date from the versioned
			// script, both as xsd:dateTime literals.
			testscript.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(ts.getCreationDate()));
		}
		
		// Modified
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:modified"))
	       && (select==null||select.isEmpty()||select.hasProperty("dcterms:modified"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
			testscript.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(vts.modified()));
		}
		
		// Service Provider
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc:serviceProvider"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc:serviceProvider"))) {
			addServiceProvider(testscript, uri, oslcService);
		}
		
		// instanceShape
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc:instanceShape"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc:instanceShape"))) {
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			testscript.addProperty(property, instanceShapeResource);
		}
		
		// Category
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:category"))
		&& (select==null||select.isEmpty()||select.hasProperty("rqm_qm:category"))) {
			addCategoriesToResource(ts.getCollections(), testscript, itemSvc, integrationSvc);
		}
		
		// Reportable resource relation
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("dcterms:relation"))
		 && (select==null||select.isEmpty()||select.hasProperty("dcterms:relation"))) {
			// dcterms:relation points at the reportable resource URL built from the script's
			// numeric id, the same URL resolveReportableResourceUri returns.
			URI targetUri = createReportableResourceUrl(uri, ts.getId());
			Resource reportableResource = model.createResource(targetUri.toString());
			Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
			Statement linkStatement = model.createStatement(testscript, property, reportableResource);
			model.add(linkStatement);
		}
		
		// shortId
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc:shortId"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc:shortId"))) {
			Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			// The same number appears twice: as an integer literal on oslc:shortId and as a string
			// on rqm_qm:shortIdentifier. Example: id 42 gives 42 and "42".
			testscript.addLiteral(property, new Integer(ts.getId()));
			
		}
		
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:shortIdentifier"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:shortIdentifier"))) {
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
				testscript.addLiteral(property, Integer.toString(ts.getId()));
		}		
		
		// Validates Requirement
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc_qm:validatesRequirement"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc_qm:validatesRequirement"))) {
			// Each stored link of the validates requirement type from the versioned script becomes
			// one statement whose object is the link target's URI; with reifications the link
			// comment is added as its label.
			List<ILink> existingLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement", vts, linkServiceLibrary);
			for (ILink link : existingLinks) {
				IReference ref = link.getTargetRef();
				String targetUri = ref.getLink().getTargetRef().createURI().toString();
				Resource requirementResource = model.createResource(targetUri);
				Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
				Statement linkStatement = model.createStatement(testscript, property, requirementResource);
				model.add(linkStatement);
				if (includeReifications){
					addLinkLabel(linkStatement, ref.getComment(), model);
				}
			}
		}
		
		// Relates Change Request
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc_qm:relatedChangeRequest"))) {
			// Under PLE no change request links are written; a log entry is written only when a
			// non-null list explicitly names the property, not when it was allowed by an empty or
			// missing list.
			if(!isPLEEnabledInProjectArea(uri)){
				List<ILink> existingLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vts, linkServiceLibrary);
				for (ILink link : existingLinks) {
					IReference ref = link.getTargetRef();
					String targetUri = ref.getLink().getTargetRef().createURI().toString();
					Resource changeRequestResource = model.createResource(targetUri);
					Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
					Statement linkStatement = model.createStatement(testscript, property, changeRequestResource);
					model.add(linkStatement);
					if (includeReifications){
						addLinkLabel(linkStatement, ref.getComment(), model);
					}
				}
			}else{
				// Not added
				if((propertyList!=null&& propertyList.hasProperty("oslc_qm:relatedChangeRequest"))||
						(select!=null&&select.hasProperty("oslc_qm:relatedChangeRequest"))){
					getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[]{"http://open-services.net/ns/qm#relatedChangeRequest"}));
				}
				
			}
		}
		
		// ExecutionInstructions
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("oslc_qm:executionInstructions"))
		 && (select==null||select.isEmpty()||select.hasProperty("oslc_qm:executionInstructions"))) {
			Property property = model.createProperty("http://open-services.net/ns/qm#", "executionInstructions");
			// The execution instructions URI is an internal id URI whose resource type is
			// "remotescript" for remote scripts and "testscript" otherwise.
			Map<String, String[]> empty = Collections.emptyMap();
			String resourceType = "testscript";
			if (ts instanceof IRemoteExecutionScript){
				resourceType = "remotescript";
			}
			IIntegrationServiceURI execInstrUri = integrationSvc.createInternalIdURI(uri.getProjectAreaHandle(), resourceType, ts
					.getId(), empty);
			Resource execInstrResource = model.createResource(execInstrUri.toString());
			testscript.addProperty(property, execInstrResource);	
		}
		
		// Get the state id on CU if not already set
		if (uri.getStateId() == null) {
			// This sets the state id on the caller's URI object, so later use of that URI points
			// at the state that was read.
			uri.setStateId(CommonUtils.resolveStateId(vts, itemSvc));
		}
		
		//access control
		addAccessControl(testscript, uri, oslcService);
		
		addProjectAreaToResource(uri,  testscript, processService);
		
		
		if(isFgcEnabled)
		{
			addComponentToResource(uri,testscript,ts);
		}
		
		// Team area and workflow state are added without the property list guard here.
		addTeamAreaToResource(uri, ts.getProcessArea(),  testscript, processService);
		addHasWorkflowStateProperty(ts, testscript, uri, IWorkflowService.WorkflowType.TESTSCRIPT,
				integrationSvc,
				workflowService,
				processService);
		
		// Script type
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:scriptType"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:scriptType"))) {
			
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "scriptType");
			// Rebuilds the value that create and update parse back: the rqm namespace followed by
			// the stored type id.
			testscript.addProperty(property, model.createResource("http://galbenia.net/ns/qm/rqm#"+ts.getScriptType()));
		}
		
		addCopiedFromAndCopiedRootProperties(vts, testscript, uri, includeReifications, IVersionedExecutionScript.ITEM_TYPE,
									itemSvc,
									oslcService);
		
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:isIncludeBuiltInVariables"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:isIncludeBuiltInVariables"))) {
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isIncludeBuiltInVariables");
				testscript.addLiteral(property, ts.isIncludeBuiltInVars());
		}
		
		// Lock state, formal review, custom attributes and e-signatures are added through helpers
		// that receive the URI.
		addIsLockedToResource(ts.isLocked(), uri, testscript);
		
		addFormalReviewToResource(vts, uri, testscript, approvalService, oslcService,
										processService, (IContributorService) getService(IContributorService.class), itemSvc);
		
		addCustomAttributeToResource(ts, uri, testscript, itemSvc);
	
		addESignatureToResource(ts.getESignatureRecords(), uri, testscript, oslcService, processService);
		
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:snapshot"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:snapshot"))){
			// Snapshots are fetched from the manual script REST service without archived ones,
			// keyed by the versioned script's UUID.
			ParamsGetSnapshots params = new ParamsGetSnapshots();
			params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
			params.includeArchived = false;
			params.uuid = vts.getItemId().getUuidValue();
			SnapshotInfo[] infos = testscriptRestService.getSnapshots(params );
		
			addSnapshotToResource(testscript, uri, createReportableResourceUrl(uri, ts.getId()), infos, oslcService, processService);
		}
		
		addVariableToResource(ts, uri, testscript, integrationSvc, itemSvc, oslcService, processService);

		IDatapool datapool = null;
		// The datapool is fetched at most once: fetchedDatapool tells the criteria block whether
		// the test data block already ran.
		boolean fetchedDatapool=false;
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:usesTestData"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:usesTestData")))
		{
			datapool = extractDatapool(ts);
			fetchedDatapool=true;
			if (datapool != null)
			{
				IOslcServiceUri testDataUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IDatapool.ITEM_TYPE, datapool.getItemId());
				Resource testDataResource =  model.createResource(testDataUri.toString());
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");
				testscript.addProperty(property, testDataResource);
			}
			
		}
		
		
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:recordSelectionCriteria"))
			 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:recordSelectionCriteria")))
		{
			if(!fetchedDatapool)
			{
				datapool = extractDatapool(ts);
			}
			if (datapool != null)
			{
				// Criteria are written only when they belong to the linked datapool and their
				// variable is one of its columns. The resource gets a local URI from the criteria
				// item id, a type, a shape, provider and project area, the column name as both
				// title and columnName, and the value.
				IDatapoolRecordSelectionCriteriaHandle drsHandle = ts.getDatapoolRecordSelectionCriteria();
				if (drsHandle != null)
				{
					IDatapoolRecordSelectionCriteria drsc = (IDatapoolRecordSelectionCriteria)getSubItemFromRepository(drsHandle);
					if (drsc != null)
					{
						String dataPoolItemId = datapool.getItemId().getUuidValue();
						String drsDataPoolItemId = (drsc.getDatapool() != null) ? drsc.getDatapool().getItemId().getUuidValue() : null;
						String drsDataPoolVariableItemId = (drsc.getDatapoolVariable() != null) ? drsc.getDatapoolVariable().getItemId().getUuidValue() : null;
						String drsValue = drsc.getValue();
						if (dataPoolItemId != null && drsDataPoolItemId  != null && drsDataPoolItemId.equals(dataPoolItemId))
						{
							String columnName =	PlanningRestUtil.getDatapoolvariableName(itemSvc, drsc.getDatapoolVariable());
							List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
							String criteriaShapeUri = createLocalResourceShapeUri(oslcService, uri, "RecordSelectionCriteria");
							for (int i = 0 ; i < dpColumns.size(); i++)
							{
								if ((dpColumns.get(i).getItemId().getUuidValue()).equals(drsDataPoolVariableItemId))
								{
									String criteriaUri = createLocalResourceUri(uri, "RecordSelectionCriteria", new String[] {drsc.getItemId().getUuidValue()});
									Resource criteriaResource =  model.createResource(criteriaUri);
									criteriaResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria"));
									criteriaResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
																 model.createResource(criteriaShapeUri));
									addServiceProvider(criteriaResource, uri, oslcService); 
									addProjectAreaToResource(uri, criteriaResource, processService);
									criteriaResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), columnName);
									criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName"), columnName);
									criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), drsValue);
									testscript.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria"),
												   criteriaResource);
									break;
								}
							}
						}
					}
				}
			}
		}
		
		// Any script that is not remote is cast to a manual script here; remote scripts get their
		// adapter, path and machine properties instead of steps.
		if (!isRemoteScript(ts)){
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:containsTestScriptStep"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:containsTestScriptStep"))){
				IManualExecutionScript manualscript = (IManualExecutionScript) ts;
				List<IExecutionElement2> elementList = getElements(manualscript);
				
				// propertyList and select may be null here, as the guard above allows.
				IOslcProperty testScriptStepProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:containsTestScriptStep");
				IOslcPropertyList nestedProperties = testScriptStepProperty == null ? null : testScriptStepProperty.getNestedProperties();
				IOslcProperty testScriptStepSelect = select == null ? null : select.getProperty("rqm_qm:containsTestScriptStep");
				IOslcPropertyList nestedSelects = testScriptStepSelect == null ? null : testScriptStepSelect.getNestedProperties();
				
				Property containsTestScriptStepProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestScriptStep");
				IOslcLifecycleManager testScriptStepLifecycleManager = (IOslcLifecycleManager) oslcService.getLifecycleManager(IExecutionElement2.ITEM_TYPE);
				for (IExecutionElement2 element: elementList){
					IOslcServiceUri stepUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IExecutionElement2.ITEM_TYPE, element.getItemId());
					Resource stepResource = null;
					// With no nested selection each step is written as a bare reference. Otherwise
					// the step is read through its own lifecycle manager with the nested lists,
					// and its whole model is merged into this one.
					if (nestedProperties == null && nestedSelects == null){
						stepResource = model.createResource(stepUri.toString());							
					} else {
						stepUri.setPropertyList(nestedProperties);
						stepUri.setSelect(nestedSelects);
						stepResource = (Resource) testScriptStepLifecycleManager.read(stepUri, includeReifications);
						model.add(stepResource.getModel());
					}
					testscript.addProperty(containsTestScriptStepProperty, stepResource);
				}			
			}
		}else{
			IRemoteExecutionScript remoteScript=(IRemoteExecutionScript)ts;
			
			//isManagedByAdapter
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:isManagedByAdapter"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:isManagedByAdapter"))) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isManagedByAdapter");
					// isManagedByAdapter is always written when requested; the share prefix and
					// both paths are written only when the script holds a value.
					testscript.addLiteral(property, remoteScript.isManagedByAdapter());
			}
			//sharePrefix
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:sharePrefix"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:sharePrefix"))
				 && (remoteScript.getSharePrefix()!=null)) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "sharePrefix");
					testscript.addLiteral(property, remoteScript.getSharePrefix());
			}
			//fullPath
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:fullPath"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:fullPath"))
				 && (remoteScript.getFullPath()!=null)) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "fullPath");
					testscript.addLiteral(property, remoteScript.getFullPath());
			}
			//relativePath
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:relativePath"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:relativePath"))
				 && (remoteScript.getRelativePath()!=null)) {
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "relativePath");
					testscript.addLiteral(property, remoteScript.getRelativePath());
			}
			//managedByAdapter
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:managedByAdapter"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:managedByAdapter"))) {
				// The stored adapter id may be numeric or external. "17" is sent as id 17, while a
				// non-numeric value such as "myAdapter" is sent as externalId. Only the first
				// adapter returned is used.
				String adapterId = remoteScript.getAdapterId();
				if (adapterId != null) {
					IToolAdapter adapter = null;
					IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry getParams = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
					getParams.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
					try 
					{
						getParams.id = Integer.valueOf(adapterId);
					} 
					catch(NumberFormatException e) 
					{
						getParams.externalId = adapterId;
					}
					IToolAdapter[] adapters = adapterRegistRestSvc.getAdapters(getParams);
					if (adapters != null && adapters.length > 0) {
						adapter = adapters[0];
					} 
					
					if (adapter != null) {
						IOslcProperty adapterProperty = propertyList == null ? null : propertyList.getProperty("rqm_qm:managedByAdapter");
						IOslcPropertyList nestedProperties = adapterProperty == null ? null : adapterProperty.getNestedProperties();
						IOslcProperty adapterSelect = select == null ? null : select.getProperty("rqm_qm:managedByAdapter");
						IOslcPropertyList nestedSelects = adapterSelect == null ? null : adapterSelect.getNestedProperties();
						Property managedByAdapterProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");
						IOslcLifecycleManager adapterLifecycleManager = (IOslcLifecycleManager) oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
						IOslcServiceUri adapterUri = oslcAutoService.createResourceUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE, adapter.getItemId());
						Resource adapterResource = null;
						// As with steps, the adapter is written as a reference unless nested
						// properties or selects ask for a full read through the adapter lifecycle
						// manager.
						if (nestedProperties == null && nestedSelects == null){
							adapterResource = model.createResource(adapterUri.toString());							
						} else {
							adapterUri.setPropertyList(nestedProperties);
							adapterUri.setSelect(nestedSelects);
							adapterResource = (Resource) adapterLifecycleManager.read(adapterUri, includeReifications);
							model.add(adapterResource.getModel());
						}
						testscript.addProperty(managedByAdapterProperty, adapterResource);										
					}					
				}
			}
			
			//runsOnMachine
			if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_auto:runsOnMachine"))
					 && (select==null||select.isEmpty()||select.hasProperty("rqm_auto:runsOnMachine"))) {
				LabResourceHandle labresourceHandle = remoteScript.getFavoriteMachine();
				// The favourite machine is written only when its item still exists; its URI is an
				// internal id URI of the lab resource type.
				if(labresourceHandle != null && itemSvc.itemExists(labresourceHandle)){
					LabResource labresource = (LabResource) getSubItemFromRepository(labresourceHandle);
					if (labresource != null) {	
						Map<String, String[]> empty = Collections.emptyMap();
						IIntegrationServiceURI machineUri = integrationSvc.createInternalIdURI(uri.getProjectAreaHandle(), "labresource", labresource.getInternalId(), empty);
						Resource runsOnMachineResource = model.createResource(machineUri.toString());
						Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine");
						testscript.addProperty(property, runsOnMachineResource);										
					}
				}
						
			}
		}
		
		// template 
		if (ts instanceof IManualExecutionScript) {
			IManualExecutionScript manualExecutionScript = (IManualExecutionScript) ts;
			// The template is read from the manual script service and written for manual scripts
			// only, and without the property list guard.
			ITemplateHandle templateHandle = manualExecutionScriptService.getTemplateFromScript(manualExecutionScript);
			addTemplateToResource(templateHandle, uri, testscript, integrationSvc, itemSvc);
		}
		
		addProjectAccessContextToResource(uri, testscript, processService);
		
		// Each section with content is written as an inline resource whose local URI is built from
		// the script URI and the section id. Sections over the rich text size limit are skipped
		// entirely, and sections without content are skipped too.
		if ((propertyList==null||propertyList.isEmpty()||propertyList.hasProperty("rqm_qm:richTextSection"))
				 && (select==null||select.isEmpty()||select.hasProperty("rqm_qm:richTextSection")) && ts instanceof IManualExecutionScript){
			final IManualExecutionScript ms = (IManualExecutionScript) ts;
			final List<ISection> sections = ms.getManualScriptSections();
			if((sections!=null)&&(!sections.isEmpty())){
				IOslcQmService qmService = (IOslcQmService) getService(IOslcQmService.class);
				// The resource itself with no (or default) properties, used to construct URIs below
				IOslcServiceUri testscriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vts.getItemType(), vts.getItemId());
				final String sectionShapeUri = createLocalResourceShapeUri(oslcService,uri,"RichTextSection");
				for(ISection section:sections){
					IContent content = section.getContent();
					if(content!=null){
						String stringContent = makeContentReader().readAsString(content); 
						if(!qmService.isRTEWithinSizeLimit(stringContent)){
							continue;
						}
						String sectionId = section.getId(); 
						String sectionUri = createLocalResourceUri(testscriptUri, sectionId, new String[0]);
						Resource sectionResource = model.createResource(sectionUri);
						sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
						sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
								   model.createResource(sectionShapeUri));
						addServiceProvider(sectionResource, uri, oslcService); 
						addProjectAreaToResource(uri, sectionResource, processService);
						sectionResource.addLiteral(
								model.createProperty("http://purl.org/dc/terms/", "identifier"), 
								sectionId);
						sectionResource.addLiteral(
								model.createProperty("http://galbenia.net/ns/qm/rqm#","content"),
								stringContent);
						testscript.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"),
						   sectionResource);
						String sectionName = section.getName();
						// Section name and description are written only when set, so an unnamed
						// section has no dcterms:title.
						if(com.ibm.rqm.string.StringUtils.isSet(sectionName)) {
							sectionResource.addLiteral(
								model.createProperty("http://purl.org/dc/terms/", "title"), 
								sectionName);
						}
						String sectionDescription = section.getDescription();
						if(com.ibm.rqm.string.StringUtils.isSet(sectionDescription)){
							sectionResource.addLiteral(
									model.createProperty("http://purl.org/dc/terms/", "description"), 
									sectionDescription);
						}
					}
				}
			}
		}
		
		// The step count comes from the versioned script and is always passed to the helper.
		addScriptStepCountToResource(uri, testscript, vts.getScriptStepCount());
		
		if(PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.getConceptResource", System.currentTimeMillis()-start); //$NON-NLS-1$
		}
		return testscript;
	}

	@Override
	@SuppressWarnings("nls")
	public Resource update(IOslcServiceUri uri, Resource testscript) throws OslcLifecycleOperationException, TeamRepositoryException {
		// update keeps the order: validate, read the current script and compute the difference,
		// fill parameters, post, then process data, the datapool link and links.
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IOslcService oslcAutoService = (IOslcService)getService(IOslcTestAutomationService.class);
		IExecutionScriptRestService scriptRestSvc = (IExecutionScriptRestService) getService(IExecutionScriptRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
		IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
		IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IManualExecutionScriptService manualExecutionScriptService = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
		long start=System.currentTimeMillis();
		
		Model model = testscript.getModel(); // OSLC Model
		IOslcPropertyList propertyList = uri.getPropertyList();
		// Checked before anything is read, so a bad property list stops the update early.
		validatePropertyList(uri,propertyList,model);
		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
		StmtIterator fullstmtIter=model.listStatements(testscript, null, (RDFNode)null);
		// A separate iterator over all statements of the request is used for the PLE link check;
		// the field loop further down reads the difference model instead.
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea,propertyList,fullstmtIter,uri);
        
		//Check for the Read Only properties
		String[] readOnlyProperties = new String[]{"dcterms:created", "dcterms:creator", "dcterms:identifier", "dcterms:modified", "dcterms:relation", "rdf:type", "acp:accessControl", "acc:accessContext", "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex", "oslc_qm:executionInstructions", "rqm_qm:copiedFrom",
        		"rqm_qm:copiedRoot", "rqm_qm:isLocked", "rqm_qm:containsTestScriptStep", "process:projectArea", "oslc_config:component","rqm_qm:eSignature","rqm_qm:snapshot",
                                                    "rqm_qm:template", "rqm_qm:scriptStepCount"};
		// A requested read-only property is only logged. The update goes on, and since the loop
		// below reacts only to writable names, such values are not applied.
		for(int i = 0; i< readOnlyProperties.length; i++){
			if(propertyList.hasProperty(readOnlyProperties[i])){
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[]{readOnlyProperties[i]}));
			}
		}
		boolean resourceModified=false;
		// diffModel holds statements in the request but not in the current script, and
		// reverseDiffModel those in the current script but not in the request. Example: stored
		// title "A" and requested title "B" put title "B" in the first and title "A" in the
		// second; unchanged statements are in neither.
		Resource currentTestScript = read(uri,true);
		Model currentTestScriptModel = currentTestScript.getModel();
		Model diffModel = model.difference(currentTestScriptModel);
		Model reverseDiffModel = currentTestScriptModel.difference(model);
		// Prefixes of the request are copied into the difference model where missing, because
		// custom attribute lookups by prefixed name need them there.
		RdfUtils.setDefaultNSValues(diffModel);
		for (String prefix :  model.getNsPrefixMap().keySet())
		{
			if (!diffModel.getNsPrefixMap().containsKey(prefix))
			{
				diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
			}
		}
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

		IExecutionScriptRestService.ParamsPostExecutionScript  params = new IExecutionScriptRestService.ParamsPostExecutionScript();
		
		IExecutionScript scriptItem = getTestScript(uri);
		
		// The stored type and remote flag are the starting point; a scriptType statement in the
		// difference replaces both.
		params.type = scriptItem.getScriptType();
		params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type);
		
		Boolean isManagedByAdapter = null;
		String sharePrefix = null;
		String fullPath = null;
		String relativePath = null;
		
		
		StmtIterator stmtIter=diffModel.listStatements(testscript, null, (RDFNode)null);
		while(stmtIter.hasNext()) {
			Statement stmt=stmtIter.next();
			Property property=stmt.getPredicate();
			String namespace=property.getNameSpace();
			String name=property.getLocalName();
			// checkProperty filters the changed statements, and each field below is applied only
			// when the property list is empty or names it. Every applied field marks the resource
			// as modified.
			if (!checkProperty(diffModel,property,customAttrPropsSet)){
				continue;
			} else if("http://purl.org/dc/terms/".equals(namespace)) {
				if("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
					params.name=stmt.getString();
					resourceModified=true;
				}else if("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) {
					params.description=stmt.getString();
					resourceModified=true;
				}else if("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
					IContributorHandle contributor = getContributor(stmt);
					params.ownerId = contributor.getItemId().getUuidValue();
					resourceModified=true;
				}
			}
			else if("http://galbenia.net/ns/qm/rqm#".equals(namespace)){
				if("isIncludeBuiltInVariables".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isIncludeBuiltInVariables"))) {
					params.includeBuiltinVars=stmt.getBoolean();
					resourceModified=true;
				}else if("scriptType".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:scriptType"))) {
					String scriptTypeUri=stmt.getObject().asResource().getURI();
					params.type=scriptTypeUri.substring(scriptTypeUri.indexOf("#")+1);
					params.isRemote = !"com.ibm.rqm.planning.common.scripttype.manual".equals(params.type);
					resourceModified=true;
				}else if("isManagedByAdapter".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isManagedByAdapter"))) {
					isManagedByAdapter=stmt.getBoolean();
					resourceModified=true;
				}else if("sharePrefix".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:sharePrefix"))) {
					sharePrefix=stmt.getString();
					resourceModified=true;
				}else if("fullPath".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:fullPath"))) {
					fullPath=stmt.getString();
					resourceModified=true;
				}else if("relativePath".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:relativePath"))) {
					relativePath=stmt.getString();
					resourceModified=true;
				}
			}
		}
		// With categories added, the added UUIDs are sent joined by commas. With only removals an
		// empty string is sent. With neither, categories stays null; resourceModified follows
		// isAddedOrRemoved.
		if(propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(scriptItem, testscript, uri.getProjectAreaHandle(), 
                    IManualExecutionScript.ITEM_TYPE.getName(), 
                    querySvc, integrationSvc, (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
			if(details.addUUIDs.length>0) {
          params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if(details.removeUUIDs.length>0) {
			  params.categories = "";
			}
		    if(details.isAddedOrRemoved)
			resourceModified=true;
		}
						

		params.newScript=false;
		params.projectAreaItemId=uri.getProjectAreaHandle().getItemId().getUuidValue();
		// The current team area is sent by default when the script's process area is a team area,
		// so the post keeps it; a team area in the difference replaces it.
		if (scriptItem.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
			params.teamArea = scriptItem.getProcessArea().getItemId().getUuidValue();
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) {
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testscript, diffModel, repositoryItemService);
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		
		// Set item id and state id
		params.itemId = uri.getItemId().getUuidValue();
		// The state id of the URI is used when present, otherwise the current one is looked up.
		if (uri.getStateId() != null) {
			params.stateId = uri.getStateId().getUuidValue();
		} else {
			// Get the current state id if none set
			params.stateId = getCurrentStateId(uri).getUuidValue();
		}
		
        // With a non-empty property list only the custom attributes it names are considered;
        // otherwise every custom attribute in the difference is.
        Set<String> modifiedAttributes = null;
        if(!propertyList.isEmpty()) 
        {
            modifiedAttributes = new HashSet<String>();
            for(String attributeKey : customAttrPropsSet){
                if (propertyList.hasProperty(attributeKey))
                    modifiedAttributes.add(attributeKey);
            }
        }
        else
        {modifiedAttributes = customAttrPropsSet;}
        // custom attributes
        if(!modifiedAttributes.isEmpty())
        {
            JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, testscript,
                    ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, modifiedAttributes);
            JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel, testscript,
                    ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, modifiedAttributes);
            // When any attribute was added or removed, the full current list is rebuilt: old
            // values from the reverse difference are removed and new ones from the difference
            // merged in. Example: stored a=1,b=2 and requested a=1,b=3 give b=3 from one side and
            // b=2 from the other, so the result is a=1,b=3.
            if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {
            	JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestScriptModel, testscript,
                        ItemScope.TEST_SCRIPT_LITERAL, attrRestSvc, customAttrPropsSet);
            	removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
            	mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);
    			params.customAttributesJson=customAttributesJSONArray.size()>0?customAttributesJSONArray.toString():"";
                resourceModified=true;
            }
        }
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) {
			String state = getWorkflowStateId(uri, diffModel, testscript, IWorkflowService.WorkflowType.TESTSCRIPT, workflowService);//$NON-NLS-1$
			// A missing or empty state leaves the workflow state unchanged.
			if (state != null && !state.isEmpty()) {
				params.state = state;
				resourceModified = true;
			}
		}
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) {
            List<IArtifactExecutionVariable> aevList = scriptItem.getExecutionVariables();
            JSONArray addedjsonArray = new JSONArray();
            JSONArray modifiedjsonArray = new JSONArray();
            JSONArray variablejsonArray = new JSONArray();
            // Added and modified project variables come from the difference; the removed array of
            // this call is thrown away, because removals are computed from the full model below.
            processVariableJsons(uri, diffModel, testscript, aevList, addedjsonArray, modifiedjsonArray, new JSONArray(), variablejsonArray, execVarRestSvc, execVarValueRestSvc);
            if (addedjsonArray.size() > 0) {
                params.addedProjectVariableJson = addedjsonArray.toString();
                resourceModified = true;
            }
            else {
                params.addedProjectVariableJson = "";
            }
            if (modifiedjsonArray.size() > 0) {
                params.modifiededProjectVariableJson = modifiedjsonArray.toString();
                resourceModified = true;
            }
            else {
                params.modifiededProjectVariableJson = "";
            }
            // The diff leaves out the project variables the request keeps unchanged, so the removed
            // ones are those of the script that the full request model no longer lists.
            JSONArray removedFromModel = new JSONArray();
            JSONArray variablesFromModel = new JSONArray();
            processVariableJsons(uri, model, testscript, aevList, new JSONArray(), new JSONArray(), removedFromModel, variablesFromModel, execVarRestSvc, execVarValueRestSvc);
            if (removedFromModel.size() > 0) {
                params.removedProjectVariableJson = removedFromModel.toString();
                resourceModified = true;
            }
            else {
                params.removedProjectVariableJson = "";
            }
            // Variables found in the difference are sent with appendVariableMap. Otherwise the
            // full variable list of the request is sent, and it counts as a change only when
            // isExecutionVariableChanged finds it differs from the stored map.
            if (variablejsonArray.size() > 0) {
                params.variableJson = variablejsonArray.toString();
                params.appendVariableMap = true;
                resourceModified = true;
            }
            else {
                params.variableJson = variablesFromModel.toString();
                resourceModified = resourceModified || isExecutionVariableChanged(variablesFromModel, scriptItem.getVariableMap());
            }
        }
		// The remote settings only replace the post parameters for remote scripts; the adapter and
		// machine are read from the difference, so an unchanged adapter or machine is not looked
		// up again.
		if(params.isRemote){
			if(isManagedByAdapter!=null) {
				params.managedByAdapter=isManagedByAdapter.booleanValue();
			}
			params.sharePrefix=sharePrefix;
			params.fullPath = fullPath;
			params.relativePath = relativePath;
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:managedByAdapter")) {
				Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "managedByAdapter");
				List<Statement> managedByAdapterStmts = diffModel.listStatements(testscript, p, (RDFNode) null).toList();
				if (managedByAdapterStmts.size() > 0)
				{
					if (managedByAdapterStmts.size() > 1)
					{
						throw new OslcInvalidXMLException("Only one instance of property allowed: managedByAdapter");
					}
					Statement managedByAdapterStmt = managedByAdapterStmts.get(0);
					RDFNode adapterObject = managedByAdapterStmt.getObject();
					IOslcServiceUri adapterUri = null;
					if(adapterObject.isURIResource()){
						adapterUri = oslcAutoService.createUri(managedByAdapterStmt.getResource().getURI());
					} else {
						IOslcLifecycleManager adapterLifecycleManager = (IOslcLifecycleManager) oslcAutoService.getLifecycleManager(IToolAdapter.ITEM_TYPE);
						IOslcServiceUri adapterCreateFactoryUri = oslcAutoService.createFactoryUri(uri.getProjectAreaHandle(), IToolAdapter.ITEM_TYPE);
						adapterUri = adapterLifecycleManager.create(adapterCreateFactoryUri, adapterObject.asResource());
					}
					// The resolved adapter must be a RESOURCE URI of the IToolAdapter type; its
					// numeric id is sent as a string.
					if (adapterUri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE && adapterUri.getItemType() == IToolAdapter.ITEM_TYPE)
					{
						IToolAdapterHandle adapterHandle = (IToolAdapterHandle)IToolAdapter.ITEM_TYPE.createItemHandle(adapterUri.getItemId(), adapterUri.getStateId());
						IToolAdapter adapter = (IToolAdapter) RepositoryUtils.fetchItem(repositoryItemService, adapterHandle);
						params.adapterId = String.valueOf(adapter.getId());
						resourceModified = true;
					} else {
						throw new OslcInvalidXMLException("invalid AutomationAdapter link "+adapterUri);
					}			
				}
			}
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:runsOnMachine")) {
				Property p = diffModel.createProperty("http://galbenia.net/ns/auto/rqm#", "runsOnMachine");
				List<Statement> runsOnMachineStmts = diffModel.listStatements(testscript, p, (RDFNode) null).toList();
				if (runsOnMachineStmts.size() > 0)
				{
					if (runsOnMachineStmts.size() > 1)
					{
						throw new OslcInvalidXMLException("Only one instance of property allowed: runsOnMachine");
					}
					Statement runsOnMachineStmt = runsOnMachineStmts.get(0);
					// As in create, only a URI machine is used and every failure is rewrapped with
					// one message asking for a resource URL.
					try {
						Resource machineResource = runsOnMachineStmt.getObject().asResource();
						if (machineResource.isURIResource()) {
							URI machineUri = new URI((machineResource.getURI()));
							IIntegrationServiceURI machineIUri = integrationSvc.resolveHref(machineUri);
							IURIHandler labResourceGetHandler = integrationSvc.getHandler("labresource", "GET");
							IItemHandle resourceHandle = labResourceGetHandler.getItem(machineIUri);
							if (resourceHandle == null) {
								throw new OslcServiceUriException("rqm_auto:runsOnMachine URI is not valid : " + machineUri.getPath());
							}
							
							params.favoriteMachineItemId = resourceHandle.getItemId().getUuidValue();
							resourceModified = true;
							
						}
					} catch (Exception e) {
						throw new OslcInvalidXMLException("rqm_auto:runsOnMachine must provide a resource URL.", e);
					}		
				}
			}
		}
		
		// Starts from the datapool currently linked to the script. A usesTestData URI in the
		// difference replaces it, and it counts as modified when none was linked or the item ids
		// differ. Inline test data is not handled on update.
		IDatapool datapool = extractDatapool(scriptItem);
		
		boolean isDatapoolModified = false;
		if(!params.isRemote){
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");
			List<Statement> usesTestDataStmts = diffModel.listStatements(testscript, p, (RDFNode) null).toList();
			if (usesTestDataStmts.size() > 0)
			{
				if (usesTestDataStmts.size() > 1)
				{
					throw new OslcInvalidXMLException("Only one instance of property allowed: usesTestData");
				}
				Statement usesTestDataStmt = usesTestDataStmts.get(0);
				try
				{
					Resource testDataResource = usesTestDataStmt.getObject().asResource();
					if (testDataResource.isURIResource())
					{
						String testDataUriStr = testDataResource.getURI();
						IOslcServiceUri testDataUri = oslcService.createUri(testDataUriStr);
						IDatapool datapoolInModel = getTestData(testDataUri);
						
						if (datapoolInModel != null )
						{
							if (datapool == null)
							{
								isDatapoolModified = true;
							} 
							else 
							{
								if (!datapool.getItemId().equals(datapoolInModel.getItemId()))
								{
									isDatapoolModified = true;
								}
							}
							datapool = datapoolInModel;
						}
					}
				}
				catch (Exception e)
				{
					throw new OslcInvalidXMLException("rqm_qm:usesTestData must provide a resource URL.", e);
				}
			}
			// Criteria are read only when requested and a datapool is known. The statement is
			// found in the difference, but its column and value are read from the full request
			// model, since statements already in the stored script are absent from the difference.
			if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:recordSelectionCriteria"))
					&& datapool != null)
			{
				p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
				List<Statement> criteriaStmts = diffModel.listStatements(testscript, p, (RDFNode) null).toList();
				if (criteriaStmts.size() > 0)
				{
					if (criteriaStmts.size() > 1)
					{
						throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
					}
					Statement criteriaStmt = criteriaStmts.get(0);
					try
					{
						Resource criteriaResource = criteriaStmt.getObject().asResource();
						p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
						StmtIterator iter = model.listStatements(criteriaResource, p, (RDFNode) null);
						if (!iter.hasNext())
						{
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
						}
						String columnName = iter.next().getString();
						p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
						iter = model.listStatements(criteriaResource, p, (RDFNode) null);
						if (!iter.hasNext())
						{
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
						}
						String criteriaValue = iter.next().getString();
						// The datapool query runs only when the column name or value differs from
						// the stored criteria, or when the script has none.
						boolean isModified = false;
						IDatapoolRecordSelectionCriteriaHandle drsHandle = scriptItem.getDatapoolRecordSelectionCriteria();
						if (drsHandle == null)
						{
							isModified = true;
						} 
						else
						{
							IDatapoolRecordSelectionCriteria drs = (IDatapoolRecordSelectionCriteria)RepositoryUtils.fetchItem(repositoryItemService, drsHandle);
							String columnNameFromItem = PlanningRestUtil.getDatapoolvariableName(repositoryItemService, drs.getDatapoolVariable());
							String valueFromItem = drs.getValue();
							if (!columnName.equals(columnNameFromItem) || !criteriaValue.equals(valueFromItem)) {
								isModified = true;
							}
						}
						if (isModified) {
							List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
							IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
							// Same column search as in create: first column matching by name
							// ignoring case, stored only when the first DTO has records.
							for (int i = 0; i < dpColumns.size(); i++)
							{
								IDatapoolVariable var = (IDatapoolVariable) RepositoryUtils.fetchItem(repositoryItemService, dpColumns.get(i), null);
								if (var.getName().equalsIgnoreCase(columnName))
								{
									UUID variableItemId = var.getItemId();
									datapoolParam.isDataRequired = true;
									datapoolParam.isIterationRequired = true;
									datapoolParam.includeArchived = false;
									datapoolParam.itemId = datapool.getItemId().getUuidValue();
									datapoolParam.variableItemId = variableItemId.getUuidValue();
									datapoolParam.variableValue = criteriaValue;
									IDatapoolRestService dpSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);
									DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
									if (datapooldtos[0].getRecords().size() > 0)
									{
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
					catch (Exception e)
					{
						throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
					}
				}
			}		
		}
		
		// The stored template of a manual script is always sent back, so update never changes the
		// template.
		if (scriptItem instanceof IManualExecutionScript) {
			IManualExecutionScript manualExecutionScript = (IManualExecutionScript) scriptItem;
			ITemplateHandle templateHandle = manualExecutionScriptService.getTemplateFromScript(manualExecutionScript);
			if (templateHandle != null) {
				params.templateItemId = templateHandle.getItemId().getUuidValue();
			}
		}
		
		// When nothing was applied the post still happens, but it only advances the script's
		// state.
		params.incrementStateOnly=!resourceModified;
		
		IVersionedExecutionScript vTestscript= scriptRestSvc.postExecutionScript(params);
		
		// Process data is applied from the difference model, with the saved owner or the default
		// owner as default contributor.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
			IExecutionScript savedScript = (IExecutionScript) RepositoryUtils.fetchItem(repositoryItemService,
					vTestscript.getExecutionScript());
			IContributorHandle defaultContributor = savedScript.getOwner() != null ? savedScript.getOwner()
					: getDefaultOwner();
			enhanceProcess(uri, vTestscript, diffModel, testscript, defaultContributor, repositoryItemService,
					serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		}

		// The datapool link is posted only when test data may be changed, the script is not remote
		// and a different datapool was chosen.
		if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:usesTestData")) 
			&& !params.isRemote && isDatapoolModified)
		{
			linkDatapoolToScript(datapool, vTestscript);
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement")){
			Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
			// Links are reconciled against the full request model, not the difference, so links
			// missing from the request can be compared with stored ones.
			reconcileLinks(("com.ibm.rqm.oslc.linktype.testscript.validatesRequirement"), vTestscript, testscript, property, uri.getProjectAreaHandle());
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")){
			Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
			// For change request links this manager, as ILinkListener, is passed into the
			// reconciliation along with false.
			reconcileLinks(("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest"), vTestscript, testscript, property, uri.getProjectAreaHandle(),false,this);
		}
		
		// The caller's URI now carries the state of the version just posted.
		uri.setStateId(CommonUtils.resolveStateId(vTestscript, repositoryItemService));
		
		if(PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestScriptLifecycleManager.update", System.currentTimeMillis()-start); //$NON-NLS-1$
		return testscript;
	}
	
	/**
	 * A versioned script URI is fetched directly. Any other URI is treated as an execution script
	 * and mapped to its current versioned state. Both paths fail with ItemNotFoundException when
	 * nothing is found.
	 */
	private IVersionedExecutionScript getVersionedTestScript(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionScriptService executionScriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
		IItemType itemType = uri.getItemType();
		IVersionedExecutionScript vts;
		if (itemType == IVersionedExecutionScript.ITEM_TYPE) {
			IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			vts = (IVersionedExecutionScript)getItemFromRepository(vtsHandle);
			if (vts == null) {
				throw new ItemNotFoundException("TestScript not found with id "+uri.getItemId());
		    }
		} else {
			IExecutionScriptHandle tsHandle = (IExecutionScriptHandle)IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			vts = executionScriptSvc.findVersionedTestScriptCurrentState(tsHandle, false);
			if (vts == null) {
				throw new ItemNotFoundException("TestScript not found with id "+uri.getItemId());
		    }
		}
		return vts;
	}
	
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
		// The reportable URL is built from the numeric id of the script the URI resolves to.
		return createReportableResourceUrl(uri, getTestScript(uri).getId());
	}
	
	@SuppressWarnings({"restriction","nls"})
	private IExecutionScript getTestScript(IOslcServiceUri uri) throws TeamRepositoryException {
		IExecutionScriptService executionScriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IItemType itemType = uri.getItemType();
		IExecutionScriptHandle scriptHandle;
		if (itemType == IVersionedExecutionScript.ITEM_TYPE){
			IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedExecutionScript vts = null;
			vts = (IVersionedExecutionScript)getItemFromRepository(vtsHandle);
			if (vts == null) {
				throw new ItemNotFoundException("TestScript not found with id "+uri.getItemId());
			}
			scriptHandle = vts.getExecutionScript();
			UUID tsStateId = ((IVersionedExecutionScript)vts).getVersionStateId();
			scriptHandle = (IExecutionScriptHandle)scriptHandle.getItemType().createItemHandle(scriptHandle.getItemId(), tsStateId);
		}else{
			scriptHandle=(IExecutionScriptHandle)IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedExecutionScript vts = executionScriptSvc.findVersionedTestScriptCurrentState(scriptHandle, false);
			if (vts == null) {
				throw new ItemNotFoundException("TestScript not found with id "+uri.getItemId());
			}
			scriptHandle = (IExecutionScriptHandle) scriptHandle.getItemType(). createItemHandle(uri.getItemId(), vts.getVersionStateId());
		}
		IExecutionScript ts;
		try {
			// A fetched item of another type shows up as ClassCastException and is rethrown as
			// TeamRepositoryException.
			ts = (IExecutionScript) itemService.fetchState(scriptHandle, com.ibm.team.repository.service.IRepositoryItemService.COMPLETE);
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		
		if (ts != null) {
			return ts;
		} else {
			throw new ItemNotFoundException("TestScript not found with id " + scriptHandle.getItemId() + " with state " + scriptHandle.getStateId());
		}
	}
	
	@SuppressWarnings("nls")
	private boolean isValidProperty(Property p,boolean isCreate,Set<String> customAttrPropsSet,String customAttributeNSPrefix, String customAttributeNS){
		boolean validProperty = false;
		String namespace=p.getNameSpace();
		String name=p.getLocalName();
		if("http://purl.org/dc/terms/".equals(namespace)){
			if("title".equals(name)||"description".equals(name)||"contributor".equals(name)) {
				validProperty = true;
			}
		} else if("http://open-services.net/ns/qm#".equals(namespace)){
			if("relatedChangeRequest".equals(name)||"validatesRequirement".equals(name)) {
				validProperty = true;
			}
		} else if("http://galbenia.net/ns/qm/rqm#".equals(namespace)){
			if("category".equals(name)||"isIncludeBuiltInVariables".equals(name)||"isManagedByAdapter".equals(name)||
					"sharePrefix".equals(name)||"fullPath".equals(name)||"relativePath".equals(name)||
					"managedByAdapter".equals(name)||"scriptType".equals(name)||
					"formalReview".equals(name)||"variable".equals(name)||"usesTestData".equals(name)||"template".equals(name)||"richTextSection".equals(name)||
					"recordSelectionCriteria".equals(name)) {
				validProperty = true;
			}
		} else if("http://galbenia.net/ns/auto/rqm#".equals(namespace)){
			if("runsOnMachine".equals(name)) {
				validProperty = true;
			}
		} else if("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)){
			if("hasWorkflowState".equals(name)) {
				validProperty = true;
			}
		} else if("http://galbenia.net/ns/process#".equals(namespace)){
			if("projectArea".equals(name) || "teamArea".equals(name)) {
				validProperty = true;
			}
		} else if("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)){
			validProperty = true;
		}else if(customAttributeNS.equals(namespace)){
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(":");
			fullPropName.append(name);
			if(customAttrPropsSet.contains(fullPropName.toString())){
				validProperty = true;
			}else if(isCreate && !isSupportedProperty(fullPropName.toString())){
				customAttrPropsSet.add(fullPropName.toString());
				validProperty = true;
			}
		}
		
		return validProperty;
	}
	
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
		// Null never matches. Equal URI strings match directly; otherwise the underlying execution
		// script ids are compared, so a versioned URI and a plain script URI of the same script
		// match.
		if (uri1 == null || uri2 == null){
			return false;
		}
		if (uri1.toString().equals(uri2.toString())){
			return true; 
		}
		
		UUID id1 = getTestScriptId(uri1);	
		UUID id2 = getTestScriptId(uri2);	
		if (id1 == null || id2 == null){
			return true; // Not enough information to compare the resources
		} else {
			return id1.equals(id2);
		}
		
	}
	
	/**
	 * A versioned script URI gives the id of its execution script, a script URI gives the script's
	 * own id, and any other item type gives null.
	 */
	private UUID getTestScriptId(IOslcServiceUri uri) throws TeamRepositoryException{
		if (uri == null){
			return null;
		}
		if (IVersionedExecutionScript.ITEM_TYPE.equals(uri.getItemType())){
			return getVersionedTestScript(uri).getExecutionScript().getItemId();
		} else if (IExecutionScript.ITEM_TYPE.equals(uri.getItemType())){
			return getTestScript(uri).getItemId();
		} else return null;
	}

	@Override
	protected IOslcService getOslcService() {
		// The lifecycle manager belongs to the quality management service, not the automation
		// service.
		return (IOslcService)getService(IOslcQmService.class);
	}
	
	private boolean isRemoteScript(IExecutionScript script){
		return script instanceof IRemoteExecutionScript;
	}
	
	/**
	 * Steps are returned in the order of the step lookup for the script's current state id, each
	 * fetched as an element state.
	 */
	private List<IExecutionElement2> getElements(IManualExecutionScript script) throws TeamRepositoryException{
		List<IExecutionElement2> elements = new ArrayList<IExecutionElement2>();
		IExecutionElement2Service ee2Svc = (IExecutionElement2Service) getService(IExecutionElement2Service.class);
		IManualExecutionScriptStepLookupService lookupSvc = (IManualExecutionScriptStepLookupService) getService(IManualExecutionScriptStepLookupService.class);
		IManualExecutionScriptStepLookup lookup = lookupSvc.findScriptStepLookupByScript_StateId(script, script.getStateId());
		List<IExecutionElement2Helper> helpers = lookup.getElement2Helpers();
		for(IExecutionElement2Helper helper:helpers){
			IExecutionElement2 element = (IExecutionElement2) ee2Svc.getExecutionElement2State(helper);
			elements.add(element);
		}
		return elements;
	}
	
	/**
	 * Finds datapools linked to the script's item id, so the handle's state does not matter; the
	 * first result is used and none gives null.
	 */
	private IDatapool extractDatapool(IExecutionScriptHandle scriptHandle) throws TeamRepositoryException{
		IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
		datapoolGetParams.linkedTestScriptUUID = scriptHandle.getItemId().getUuidValue();
		IDatapool[] datapools = ((IDatapoolRestService)getService(IDatapoolRestService.class)).getDatapools(datapoolGetParams);
		if(datapools!=null && datapools.length>0) {
			return datapools[0];
		}
		return null;
	}
	
	/**
	 * Posts the datapool to script link with both state ids. Then, for every step and every
	 * datapool variable, it posts one variable link as
	 * [{"variables":[variableId],"stepItemId":stepId}]; three steps and two variables, for
	 * example, give six posts. The script is cast to a manual script, matching callers that pass
	 * only non-remote scripts.
	 */
	private void linkDatapoolToScript(IDatapool datapool,IVersionedExecutionScript vts) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IExecutionScriptService scriptService=(IExecutionScriptService)getService(IExecutionScriptService.class);
		IDatapoolRestService dpRestService = (IDatapoolRestService)getService(IDatapoolRestService.class);
		IManualExecutionScriptStepLookupService lookupService = (IManualExecutionScriptStepLookupService)getService(IManualExecutionScriptStepLookupService.class);
		
		IExecutionScript script = scriptService.getExecutionScript(vts);
		if (datapool != null) {
			IDatapoolRestService.ParamsDatapoolLink dpLink = new IDatapoolRestService.ParamsDatapoolLink();
			dpLink.dataItemUUID = datapool.getItemId().getUuidValue();
			dpLink.dataItemStateUUID = CommonUtils.resolveStateIdValue(datapool, itemService);
			dpLink.execItemUUID = script.getItemId().getUuidValue();
			dpLink.execItemStateUUID = CommonUtils.resolveStateIdValue(script, itemService);
			dpRestService.postDatapoolLink(dpLink);
			
			IManualExecutionScript mScript = (IManualExecutionScript) script;
			List<IExecutionElement2Helper> stepHelpers = lookupService.getScriptStepHelpers(mScript, null);
			List<IDatapoolVariableHandle> dpVariables = datapool.getVariables();
			for (IExecutionElement2Helper helper : stepHelpers)
			{
				for (IDatapoolVariableHandle dpVariableHandle : dpVariables)
				{
					IDatapoolVariable dpVar 	 = (IDatapoolVariable) RepositoryUtils.fetchItem(itemService, dpVariableHandle);
					JSONArray         varArray   = new JSONArray();
					JSONObject        stepJSON   = new JSONObject();
					varArray.add(dpVar.getItemId().getUuidValue());
					stepJSON.put("variables", varArray);
					stepJSON.put("stepItemId", helper.getElement2().getItemId().getUuidValue());
					JSONArray         stepArray  = new JSONArray();
					stepArray.add(stepJSON);
					IDatapoolRestService.ParamsDatapoolLink2 dpLink2 = new IDatapoolRestService.ParamsDatapoolLink2();
					dpLink2.jsonString = stepArray.toString();
					dpRestService.postDatapoolVariableLink2(dpLink2);
				}
			}
		}
	}
	
	@SuppressWarnings({"restriction","nls"})
	private IDatapool getTestData(IOslcServiceUri uri) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IDatapoolHandle testDataHandle=(IDatapoolHandle)IDatapool.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
		IDatapool testData =null;
		
		try{
			if (uri.getStateId() == null) {
				testData = (IDatapool) repositoryItemService.fetchItem(testDataHandle, IRepositoryItemService.COMPLETE);
			}else{
				testData = (IDatapool) repositoryItemService.fetchState(testDataHandle, IRepositoryItemService.COMPLETE);
			}
			if (testData == null)
			{
				throw new ItemNotFoundException("TestData not found with id "+uri.getItemId());
			}
			
			if(testData.isArchived()){
				throw new ItemArchivedDeletedException("TestData is archived and cannot be retrieved from this request type.");
			}
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		return testData;
	}
	
	/* Return property list for LdxNode */
	public IOslcPropertyList getLdxPropertyList() {
		// The list holds only the identifier and validated requirement links.
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = {new OslcProperty("dcterms:identifier"),
				new OslcProperty("oslc_qm:validatesRequirement")
				};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}
	
	/**
	 * Ten script type ids count as predefined. getResourceShape gives every other registry type
	 * its own rdf:Property description, with a label taken from its adapter.
	 */
	private static boolean isPreDefinedTestScriptType(String id){
		if(preDefScriptTypeIds==null){
			synchronized(TestScriptLifecycleManager.class){
				if(preDefScriptTypeIds==null){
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
	
	/**
	 * Link creation needs no follow-up for test scripts, in either form of the callback.
	 */
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
	}
	
	@Override
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea, String gcConfigUri) throws TeamRepositoryException
	{
	}
	
	
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		// The form without a configuration passes null as gcConfigUri to the full form.
		handleLinkDeleted(linkTypeId,sourceItem,targetURI,projectArea,null);
	}
	
	/**
	 * Only a removed change request link outside PLE project areas triggers removal of the quality
	 * task links from the same target to this script.
	 */
	@Override
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea, String gcConfigUri) throws TeamRepositoryException
	{
		// Delete any qm quality tasks linked to this script
		if (linkTypeId.equals("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest")&& !isPLEEnabledInProjectArea(projectArea)) 
           deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedscript", sourceItem, targetURI);
       
	}
	
	/**
	 * For change request links it returns false when a relatedscript link to the source item comes
	 * from the target URI, which keeps that remote link; every other case returns true.
	 */
	public boolean canDeleteRemoteLink(String linkTypeId, IItemHandle sourceItem, URI targetURI) throws TeamRepositoryException {
		
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
        
        if(linkTypeId.equals("com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest")){
        	List<ILink> links = Util.findLinksTo("com.ibm.rqm.planning.linktype.relatedscript", sourceItem, linkServiceLibrary);   
        	for (ILink link:links){
        		if (link.getSourceRef().createURI().equals(targetURI)){
        			return false;
        		}
        	}   
        }
		return true;
	}
	
}
