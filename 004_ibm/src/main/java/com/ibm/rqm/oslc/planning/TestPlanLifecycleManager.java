package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener
{

    @Override
    public String getResourceType()
    {
        return "http://open-services.net/ns/qm#TestPlan";  //$NON-NLS-1$
    }

    /**
     * Builds the OSLC resource shape for test plans, together with the nested shapes of its inline parts.
     * Read-only properties are only added when requested.
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties)
    {
        // Wall-clock start time, used only for the performance log entry written just before
        // returning.
        long start = System.currentTimeMillis();
        
        // All properties below are added to this one shape resource, and the model it belongs to
        // is what gets returned, so nested shapes must be created in the same model.
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService)getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        
        // The QM service is looked up but held as the general OSLC service type, which is what the
        // local shape URI helpers take.
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        // Two different PLE checks are made. This one is given the whole shape URI and decides,
        // further down, whether the change request and development plan links are offered.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        // This one is given only the project area handle and decides whether the component
        // property is added. The two flags can differ, so keep them apart rather than merging them
        // into one check.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
        {
            // Read-only properties come first and only when the caller asks for them. The boolean
            // after the occurrence value is true for every property in this block and false for
            // every property after it.
            if (includeReadOnlyProperties)
            {            
                // Identifier, short id and short identifier are declared Exactly-one, so a client
                // that reads the shape should expect each to be present on every test plan.
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one",  //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#string", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                    
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                    "http://xmlns.com/foaf/0.1/Person", //$NON-NLS-1$
                    false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$
            
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$
                
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$
                
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    null,
                    true);
                    
                createResourceShapeProperty(true, resourceShapeResource, "rdf:type", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan", //$NON-NLS-1$
                    true); 
                    
                createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#ResourceShape", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$
                    
                createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#ServiceProvider", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$
                    
                createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    null,
                    true);
                                    
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#integer", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                    
                createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#integer", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$
                    
                   
                // Copied-from and copied-root both point back to a test plan shape in the same
                // project area, built from the versioned test plan item type.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan",  //$NON-NLS-1$
                    false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));
                    
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan",  //$NON-NLS-1$
                    false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));       
                    
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#boolean"); //$NON-NLS-1$
                    
                // Inline properties such as e-signature, snapshot, platform coverage and rich text
                // section name a local shape by a fixed string. The matching nested shape must be
                // built under that same name, or the reference leads to no shape.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#E-Signature", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature")); //$NON-NLS-1$
                        
                createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                            true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                            "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                            "http://galbenia.net/ns/process#ProjectArea",  //$NON-NLS-1$
                            false,
                            "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$
                            
                // The component property is Exactly-one, so it is declared only when the project
                // area check above is true. Without that flag a test plan has no component to
                // report.
                if (isFgcEnabled)
                {
                    createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Exactly-one",  //$NON-NLS-1$
                            true, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                        	"http://open-services.net/ns/config#Component", //$NON-NLS-1$
                            false,
                            createComponentResourceShapeUri());
                }                
                
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                            true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                            "http://galbenia.net/ns/qm/rqm#Snapshot", //$NON-NLS-1$
                            false, 
                            createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot")); //$NON-NLS-1$
                            
                createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                        "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                        null,
                        true);
                        
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:platformCoverage", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#PlatformCoverage", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "PlatformCoverage")); //$NON-NLS-1$                    

                // The rich text section shape is built here, inside the read-only block, rather
                // than with the other nested shapes at the end. When read-only properties are not
                // requested, neither the property nor its shape is emitted.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#RichTextSection", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection")); //$NON-NLS-1$                                    
                                                            
                createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);                                                      

            }
                        
            // From here on the properties are written whether or not read-only properties were
            // requested. Title is Exactly-one, and both title and description are XML literals
            // rather than plain strings.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$                                                           
                    
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$                                           
                               
            // Category properties depend on the categories set up in the project area, so the
            // category, integration, item, OSLC and process services are all passed in to read
            // them.
            createCategoryShapeProperty(resourceShapeResource, resourceShapeUri, ITestPlan.ITEM_TYPE,
                categoryTypeRestService,
                categoryRestService,
                integrationService,
                itemService,
                oslcService,
                processService);
                
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                "http://xmlns.com/foaf/0.1/Person", //$NON-NLS-1$
                false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$            

            // The trailing argument names the property on the requirement collection side that
            // points back to this plan. The four nulls before it keep the positional arguments
            // aligned, so their count must not change.
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirementCollection", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                        false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                        "http://open-services.net/ns/rm#RequirementCollection",  //$NON-NLS-1$
                        false, 
                        "http://open-services.net/ns/rm#RequirementCollection", //$NON-NLS-1$
                        null, 
                        null,
                        null, 
                        null,
                        "http://open-services.net/ns/rm#validatedBy"); //$NON-NLS-1$                                                                                                                                                                                                        
                                                                                   
                    
            // Test cases may be given either inline or by reference, and their shape is the test
            // case shape of the same project area.
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:usesTestCase", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestCase", //$NON-NLS-1$
                    false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));                                
                    
            // Development plan and change request links are left out of the shape when PLE is
            // enabled for the project area.
            if (!isPleEnabledOnProjArea)
            {
                createResourceShapeProperty(true, resourceShapeResource, "calm:testsDevelopmentPlan", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                       false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                       "http://open-services.net/ns/cm-x#Plan", //$NON-NLS-1$
                       false,    
                       "http://open-services.net/ns/cm-x#Plan"); //$NON-NLS-1$                           
                    
                // As with the requirement collection link, the final argument gives the inverse
                // property on the change request, and the four nulls keep the arguments aligned.
                createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                       false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                       "http://open-services.net/ns/cm#ChangeRequest", //$NON-NLS-1$
                       false,    
                       "http://open-services.net/ns/cm#ChangeRequest", //$NON-NLS-1$
                       null, 
                       null,
                       null, 
                       null,
                       "http://open-services.net/ns/cm#relatedTestPlan"); //$NON-NLS-1$
            }
                    
            createResourceShapeProperty(true, resourceShapeResource, "process:teamArea", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/ns/process#TeamArea", //$NON-NLS-1$
                    false,
                    "http://galbenia.net/ns/process/shapes/TeamArea"); //$NON-NLS-1$

            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:hasChildPlan", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan", //$NON-NLS-1$
                    false, 
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),IVersionedTestPlan.ITEM_TYPE));
                    
                
            // Custom attributes are defined per project area, so their properties are added at
            // this point rather than being fixed in this method.
            ICustomAttributeRestService customAttributeRestService = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
            createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource, customAttributeRestService);
                                    
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:planningEffort", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/2001/XMLSchema#float"); //$NON-NLS-1$                                           
                            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:executionEffort", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/2001/XMLSchema#float"); //$NON-NLS-1$                   
                    
            // Key dates, objective status groups, risks and test phases are inline lists. Their
            // nested shapes are built at the end of the method under the same local names.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:keyDate", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#KeyDate",                      //$NON-NLS-1$
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate")); //$NON-NLS-1$
               
                                    
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:objectiveStatusGroup", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", //$NON-NLS-1$
                false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri,"ObjectiveStatusGroup")); //$NON-NLS-1$

            createResourceShapeProperty(true, resourceShapeResource, "process:iteration", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/ns/process#Iteration",            //$NON-NLS-1$
                    false,
                    "http://galbenia.net/ns/process/shapes/Iteration"); //$NON-NLS-1$
                    
            // These two values are shared by the workflow state and priority properties. A null
            // default or a null list of allowed values is passed on unchanged when a lookup fails.
            String [] legalPropValues = null;
            String propDefaultValue = null; 

            IProjectAreaHandle projArea = resourceShapeUri.getProjectAreaHandle();
            // A failed workflow lookup is logged and not rethrown, so the shape is still returned.
            // It then only lacks the default and the allowed states for the workflow state
            // property.
            try
            {
                propDefaultValue = getWorkflowDefaultValue(workflowService, integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN);
                // If the default lookup succeeds but this one throws, the default is kept while
                // the allowed values stay null.
                legalPropValues = getWorkflowAllowedValue(workflowService, integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN, resourceShapeResource);
            }
            catch (Exception ex)
            {
                getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] {IWorkflowService.WorkflowType.TESTPLAN.name(), projArea.getItemId().getUuidValue()}), ex); //$NON-NLS-1$
            }            

            createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$
                    false,
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$
                    propDefaultValue,
                    legalPropValues);
                    
            // Reset before the priority lookup so that workflow values cannot carry over into the
            // priority property when the priority lookup throws.
            legalPropValues = null;
            propDefaultValue = null;
            // Priority lookup failures are handled the same way as workflow ones: a warning is
            // logged and the property is still created.
            try 
            {
                propDefaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projArea);
                legalPropValues = getPriorityAllowedValues(priorityConfigService, integrationService, projArea, resourceShapeResource);
            }
            catch (Exception e) 
            {
                getLog().warn("Can not find priority id in the project area " + projArea.getItemId().getUuidValue(), e); //$NON-NLS-1$
            }
            createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", //$NON-NLS-1$
                    false,
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", //$NON-NLS-1$
                    propDefaultValue,
                    legalPropValues);            
                    
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:risk", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#Risk",                      //$NON-NLS-1$
                false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk")); //$NON-NLS-1$
                    
            // Test suites, like test cases, may be inline or referenced, and they use the test
            // suite shape of the same project area.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:containsTestSuite", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#TestSuite", //$NON-NLS-1$
                false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));
           
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsOnTestEnvironment", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#TestEnvironment", //$NON-NLS-1$
                false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE));
                
            // Attachment and template are plain references with no range or value shape given.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$
            
            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$
                    
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSchedule", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#TestPhase",                      //$NON-NLS-1$
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestPhase")); //$NON-NLS-1$
                    
            // The nested shapes for inline properties are built after all top-level properties.
            // Each one receives the read-only flag so that it can apply the same filtering to its
            // own properties.
            createFormalReviewResourceShape(model, resourceShapeResource, oslcService, resourceShapeUri, includeReadOnlyProperties);

                    
            createESignatureResourceShape(model, oslcService, resourceShapeUri,
                    includeReadOnlyProperties);
                    
            createKeyDateResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            createObjectiveStatusGroupResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createRiskResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createTestScheduleResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createSnapshotResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
                    
        }
            
        // The timing is written only when OSLC performance logging is on. The elapsed milliseconds
        // cover service lookups, workflow and priority lookups, and all nested shapes.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getResourceShape", System.currentTimeMillis()-start); //$NON-NLS-1$           
        }                    
        return model;
    }

}
