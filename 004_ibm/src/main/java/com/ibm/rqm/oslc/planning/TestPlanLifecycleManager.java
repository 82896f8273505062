/*
 * Publishes test plans as OSLC quality management resources over Jena RDF models. It describes
 * their shape, renders a stored plan as RDF, and turns posted or changed RDF into calls on the
 * test plan REST, repository, sizing, test phase and link services. getResourceShape and its
 * create...ResourceShape helpers build one shape model in which each inline part, such as key
 * dates, objective status groups, risks, schedules and snapshots, gets its own hidden local shape.
 * getConceptResource loads a plan through getTestPlan and getVersionedTestPlan and writes a
 * guarded property only when both the property list and the select list of the URI allow it.
 * create and update gather request values into one ParamsPostTestPlan, post it once, and only then
 * run the steps that need the saved plan, such as configurations, estimation, schedules, key dates
 * and link reconciliation. The link listener callbacks and the notify hooks react to link changes
 * by removing related links and posting plan-modified events.
 */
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
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import java.util.Arrays;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.editor.SectionJSONUtil;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestPlanQueryModel;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.deployment.ICopyService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IServerDescriptionService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.asq.catalog.common.IWhitchItemHandle;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.IObjective;
import com.ibm.rqm.planning.common.IObjectiveHandle;
import com.ibm.rqm.planning.common.IObjectiveStatus;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ISizingRecord;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import java.net.URI;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.team.process.common.ITeamArea;
import java.util.HashSet;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.model.TestPlan;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.IItem;
import java.sql.Timestamp;
import java.util.Date;
import com.ibm.rqm.common.notification.event.BaseEvent;
import com.ibm.rqm.common.notification.event.EventTrigger;
import com.ibm.rqm.event.EventBus;
import com.ibm.rqm.event.EventService;
import com.ibm.rqm.planning.common.event.TestPlanModifiedEvent;
import com.ibm.team.repository.common.transport.ITeamServiceContext;

/**
 * Lifecycle manager for test plans that also receives link creation and deletion callbacks. It
 * declares no fields of its own, so each method looks up the services it needs through getService
 * on every call.
 */
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener
{

    @Override
    public String getResourceType()
    {
        // The QM TestPlan type URI. getConceptResource writes it as the rdf:type of each rendered
        // plan, and every performance log entry in this class is filed under it.
        return "http://open-services.net/ns/qm#TestPlan";  //$NON-NLS-1$
    }

    /**
     * Builds the OSLC resource shape for test plans, together with the nested shapes of its inline parts.
     * Read-only properties are only added when requested.
     */
    protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties)
    {
        // Start time for the OSLC performance log entry written just before the model is returned.
        long start = System.currentTimeMillis();
        
        // Every property created below, and every nested shape built at the end of this method, is
        // added to the model of this resource, so this one model is what the caller receives.
        Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
        Model model = resourceShapeResource.getModel();
        // The services are fetched once here and handed to the helpers that need them, rather than
        // looked up inside each helper call.
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
        ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
        ICategoryRestService categoryRestService = (ICategoryRestService)getService(ICategoryRestService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        
        // The OSLC service is looked up under the IOslcQmService key; this method needs it only to
        // form the local shape URIs of the inline parts.
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        // Two flags come from overloads of the same check, one given the shape URI and one its
        // project area handle. When the first is set, calm:testsDevelopmentPlan and
        // oslc_qm:relatedChangeRequest are left out of the shape; when the second is set,
        // oslc_config:component is added.
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
        boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());
        {
            // Properties the server maintains are described only on request. Every call inside
            // this block passes true as its third argument and every call after the block passes
            // false, which is the one difference between the two groups.
            if (includeReadOnlyProperties)
            {            
                // The identifier that getConceptResource writes is the plan's concept resource
                // URI, stored as a plain string literal rather than as a resource.
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one",  //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#string", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                    
                // dcterms:creator holds the plan's originator. dcterms:contributor, further down,
                // holds the owner and is the one create and update accept.
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                    "http://xmlns.com/foaf/0.1/Person", //$NON-NLS-1$
                    false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$
            
                // dcterms:created comes from the plan's creation date and dcterms:modified from
                // the versioned plan, both written as xsd:dateTime literals by getConceptResource.
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:created", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$
                
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$
                
                // dcterms:relation points at the reportable REST URL that getConceptResource
                // builds from the numeric plan id.
                createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    null,
                    true);
                    
                // rdf:type is limited to the QM TestPlan class, the only type getConceptResource
                // writes for a plan.
                createResourceShapeProperty(true, resourceShapeResource, "rdf:type", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan", //$NON-NLS-1$
                    true); 
                    
                // Each rendered plan points back at its shape through this property;
                // getConceptResource fills it with the shape URI the OSLC service returns for the
                // plan URI.
                createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#ResourceShape", //$NON-NLS-1$
                    true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$
                    
                // The service provider back pointer lets a client go back and query for properties
                // a partial response left out.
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
                                    
                // Declared for the plan, but getConceptResource writes rqm_qm:orderIndex only on
                // objective status resources, where it carries the group order.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#integer", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                    
                // oslc:shortId carries the numeric plan id as an integer; rqm_qm:shortIdentifier
                // below carries the same number as a string, so id 42 appears as 42 and "42".
                createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#integer", //$NON-NLS-1$
                    null, 
                    null,
                    true);
                
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$
                    
                   
                // copiedFrom and copiedRoot both range over test plans, so their shape reference
                // is built from the versioned test plan item type in the same project area.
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
                    
                // Written from the plan's locked flag by addIsLockedToResource; update lists it as
                // read-only and only logs when a request names it.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one", //$NON-NLS-1$
                    true, "http://www.w3.org/2001/XMLSchema#boolean"); //$NON-NLS-1$
                    
                // Inline properties refer to a local shape by name. The name given here must equal
                // the one used when the nested shape itself is built, or the reference points at a
                // shape that is not in the model.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#E-Signature", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature")); //$NON-NLS-1$
                        
                // A fixed external shape for process project areas, the same for every plan.
                createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                            true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                            "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                            "http://galbenia.net/ns/process#ProjectArea",  //$NON-NLS-1$
                            false,
                            "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$
                            
                // The component property is only part of the shape when the project area handle
                // check is set; getConceptResource adds a component value under the same
                // condition.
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
                
                // The Snapshot local shape is built by createSnapshotResourceShape at the end of
                // this method, under the same name.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                            true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                            "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                            "http://galbenia.net/ns/qm/rqm#Snapshot", //$NON-NLS-1$
                            false, 
                            createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot")); //$NON-NLS-1$
                            
                // The access context is filled by addProjectAccessContextToResource in
                // getConceptResource; update treats it as read-only.
                createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                        "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                        null,
                        true);
                        
                // getConceptResource writes platform coverage as one inline resource assembled
                // from the plan's catalog type entries.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:platformCoverage", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-one", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#PlatformCoverage", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "PlatformCoverage")); //$NON-NLS-1$                    

                // Rich text sections are written inline, one resource per section that has content
                // within the size limit.
                createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                        true, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                        "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                        "http://galbenia.net/ns/qm/rqm#RichTextSection", //$NON-NLS-1$
                        false, 
                        createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection")); //$NON-NLS-1$                                    
                                                            
                // This nested shape is built inside the read-only block, so it is in the model
                // only when read-only properties are requested, the same condition under which
                // rqm_qm:richTextSection is referenced above.
                createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);                                                      

            }
                        
            // From here on, properties are described whether or not read-only ones were requested;
            // these are the values create and update read from a request.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Exactly-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$                                                           
                    
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$                                           
                               
            // Category properties depend on the category types configured in the project area, so
            // they are built from the category services rather than listed here.
            createCategoryShapeProperty(resourceShapeResource, resourceShapeUri, ITestPlan.ITEM_TYPE,
                categoryTypeRestService,
                categoryRestService,
                integrationService,
                itemService,
                oslcService,
                processService);
                
            // Writable counterpart of dcterms:creator; create and update send the contributor's
            // UUID as ownerId.
            createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                "http://xmlns.com/foaf/0.1/Person", //$NON-NLS-1$
                false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$            

            // This longer form ends with four nulls and then the RM validatedBy property;
            // relatedChangeRequest below uses the same form with the CM relatedTestPlan property.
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
                                                                                   
                    
            // Either representation matches both sides: getConceptResource writes test cases as
            // references or inline when nested properties are asked for, and create accepts a URI
            // or an inline test case.
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:usesTestCase", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestCase", //$NON-NLS-1$
                    false,
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));                                
                    
            // The two link properties below are left out when the URI check is set; delete and
            // getConceptResource apply the same check before reading or removing these links.
            if (!isPleEnabledOnProjArea)
            {
                createResourceShapeProperty(true, resourceShapeResource, "calm:testsDevelopmentPlan", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                       false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                       "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                       "http://open-services.net/ns/cm-x#Plan", //$NON-NLS-1$
                       false,    
                       "http://open-services.net/ns/cm-x#Plan"); //$NON-NLS-1$                           
                    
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

            // Child plans are other test plans in the same project area, so they share the
            // versioned test plan shape.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:hasChildPlan", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many", //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                    "http://open-services.net/ns/qm#TestPlan", //$NON-NLS-1$
                    false, 
                    createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),IVersionedTestPlan.ITEM_TYPE));
                    
                
            // Custom attributes are defined per project area and scope, so their properties come
            // from the custom attribute service.
            ICustomAttributeRestService customAttributeRestService = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
            // Adds one property per custom attribute defined for the project area, alongside the
            // fixed ones.
            createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource, customAttributeRestService);
                                    
            // Both effort values are floats in person hours, the unit getConceptResource converts
            // stored values to and setEstimation stores with unit "PH".
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:planningEffort", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/2001/XMLSchema#float"); //$NON-NLS-1$                                           
                            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:executionEffort", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://www.w3.org/2001/XMLSchema#float"); //$NON-NLS-1$                   
                    
            // Key dates are inline; the KeyDate local shape is built by createKeyDateResourceShape
            // at the end of this method.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:keyDate", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#KeyDate",                      //$NON-NLS-1$
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate")); //$NON-NLS-1$
               
                                    
            // Objective status groups nest two further local shapes, ObjectiveStatus and
            // Objective, which createObjectiveStatusGroupResourceShape builds together with the
            // group shape.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:objectiveStatusGroup", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", //$NON-NLS-1$
                false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri,"ObjectiveStatusGroup")); //$NON-NLS-1$

            // The iteration value that getConceptResource writes is the fixed process resource URL
            // of the plan's iteration.
            createResourceShapeProperty(true, resourceShapeResource, "process:iteration", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/ns/process#Iteration",            //$NON-NLS-1$
                    false,
                    "http://galbenia.net/ns/process/shapes/Iteration"); //$NON-NLS-1$
                    
            // Default and allowed values for the workflow state; both stay null if the lookup
            // below fails.
            String [] legalPropValues = null;
            String propDefaultValue = null; 

            // The project area also appears in the warning messages below, by UUID.
            IProjectAreaHandle projArea = resourceShapeUri.getProjectAreaHandle();
            // A failed lookup only logs a warning, so the shape is still returned and
            // hasWorkflowState is described without a default or allowed values.
            try
            {
                propDefaultValue = getWorkflowDefaultValue(workflowService, integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN);
                // Unlike the default value lookup, this call also receives the shape resource.
                legalPropValues = getWorkflowAllowedValue(workflowService, integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN, resourceShapeResource);
            }
            catch (Exception ex)
            {
                getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] {IWorkflowService.WorkflowType.TESTPLAN.name(), projArea.getItemId().getUuidValue()}), ex); //$NON-NLS-1$
            }            

            // The workflow state property is created after the lookup whatever its outcome, with
            // the default and allowed values as the last two arguments.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$
                    false,
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", //$NON-NLS-1$
                    propDefaultValue,
                    legalPropValues);
                    
            // Cleared so a failed priority lookup cannot leave the workflow values on the priority
            // property.
            legalPropValues = null;
            propDefaultValue = null;
            try 
            {
                // As with the workflow state, values found before a failure are kept: if the
                // default lookup succeeds and the allowed values lookup throws, hasPriority keeps
                // its default; if the first call throws, both stay null.
                propDefaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projArea);
                legalPropValues = getPriorityAllowedValues(priorityConfigService, integrationService, projArea, resourceShapeResource);
            }
            catch (Exception e) 
            {
                getLog().warn("Can not find priority id in the project area " + projArea.getItemId().getUuidValue(), e); //$NON-NLS-1$
            }
            // The priority property is created whatever the outcome of the lookup above.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#Resource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference",  //$NON-NLS-1$
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", //$NON-NLS-1$
                    false,
                    "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", //$NON-NLS-1$
                    propDefaultValue,
                    legalPropValues);            
                    
            // Risks are inline and use the Risk local shape built by createRiskResourceShape.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:risk", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#Risk",                      //$NON-NLS-1$
                false,
                createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk")); //$NON-NLS-1$
                    
            // Test suites reach the server in two ways, as a plan field and as relatedsuite links,
            // and create handles both.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:containsTestSuite", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Either", //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#TestSuite", //$NON-NLS-1$
                false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));
           
            // Test environments use the inherited test environment item type for their shape
            // reference.
            createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsOnTestEnvironment", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#Resource", //$NON-NLS-1$
                "http://open-services.net/ns/core#Reference", //$NON-NLS-1$
                "http://galbenia.net/ns/qm/rqm#TestEnvironment", //$NON-NLS-1$
                false,
                createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE));
                
            // Attachments and the template use the short form, which gives no range and no shape
            // reference.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", //$NON-NLS-1$
                "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$
            
            
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-one",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$
                    
            // Test schedules are inline test phases; updateTestSchedule reads this property on
            // create and on update.
            createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSchedule", //$NON-NLS-1$
                    "http://open-services.net/ns/core#Zero-or-many",  //$NON-NLS-1$
                    false, "http://open-services.net/ns/core#AnyResource",  //$NON-NLS-1$
                    "http://open-services.net/ns/core#Inline",  //$NON-NLS-1$
                    "http://galbenia.net/ns/qm/rqm#TestPhase",                      //$NON-NLS-1$
                    false,
                    createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestPhase")); //$NON-NLS-1$
                    
            // Formal review is the only nested builder that also receives the top-level shape
            // resource.
            createFormalReviewResourceShape(model, resourceShapeResource, oslcService, resourceShapeUri, includeReadOnlyProperties);

                    
            // The nested builders below add their shapes to the same model and receive the
            // read-only flag; createKeyDateResourceShape and
            // createObjectiveStatusGroupResourceShape pass that flag to every property they
            // create.
            createESignatureResourceShape(model, oslcService, resourceShapeUri,
                    includeReadOnlyProperties);
                    
            createKeyDateResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            createObjectiveStatusGroupResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createRiskResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createTestScheduleResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
            
            createSnapshotResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
                    
        }
            
        // Elapsed milliseconds are logged only when OSLC performance logging is on.
        if (PerfLog.isOslcEnabled())
        {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getResourceShape", System.currentTimeMillis()-start); //$NON-NLS-1$           
        }                    
        // The model holds the main shape and every nested shape built above.
        return model;
    }

	/**
	 * Builds the hidden KeyDate local shape. Its flag is the caller's includeReadOnlyProperties
	 * and is passed both to the shape resource and as the first argument of every property call,
	 * where the main shape always passes true.
	 */
	private void createKeyDateResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
	{
		// Must use the same local name, KeyDate, as the reference in getResourceShape and the
		// instance shape written by getConceptResource, so all three resolve to one URI.
		final String keyDateShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate"); //$NON-NLS-1$
		final Resource keyDateShapeResource = createLocalResourceShapeResource(keyDateShapeUri, model, "http://galbenia.net/ns/qm/rqm#KeyDate", includeMultiLanguage); //$NON-NLS-1$
		// Marks the shape as hidden through the OSLC core hidden property set to true; the other
		// local shapes built in this class do the same.
		keyDateShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$	 //$NON-NLS-2$
		// Gives the local shape the same service provider back pointer that plan resources carry.
		addServiceProvider(keyDateShapeResource, resourceShapeUri, oslcService);
		
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#KeyDate", false); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		// Exactly one date: getConceptResource writes dcterms:date only when a key date has a
		// start date, and updateKeyDate uses the current time when a request leaves the date out.
		createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource, "dcterms:date", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Builds three nested hidden local shapes, group to status to objective, each linked to the
	 * next by an inline property whose shape reference is the next shape's URI.
	 */
	private void createObjectiveStatusGroupResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage)
	{
		// Local name shared with the reference in getResourceShape and the instance shape written
		// by getConceptResource.
		final String osgrShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatusGroup"); //$NON-NLS-1$
		final Resource objectiveStatusGroupShapeResource = createLocalResourceShapeResource(osgrShapeUri, model, "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", includeMultiLanguage); //$NON-NLS-1$
		objectiveStatusGroupShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$	 //$NON-NLS-2$
		addServiceProvider(objectiveStatusGroupShapeResource, resourceShapeUri, oslcService);
		
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", false); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// objective status
		{
			final String osShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatus"); //$NON-NLS-1$
			// A group needs at least one status; getConceptResource only creates a group resource
			// at the moment it adds a status to it.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource, "rqm_qm:objectiveStatus", "http://open-services.net/ns/core#One-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false, osShapeUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			// The status shape is built after the property that points at it; both use the URI
			// computed just above, so the order of these calls does not matter to the model.
			final Resource objectiveStatusShapeResource = 
					createLocalResourceShapeResource(osShapeUri, model, "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", includeMultiLanguage); //$NON-NLS-1$
			objectiveStatusShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$ //$NON-NLS-2$
			addServiceProvider(objectiveStatusShapeResource, resourceShapeUri, oslcService);
			
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
			// The status literals below match what getConceptResource writes: the short id, the
			// objective state UUID as identifier, the group id as subject, the group order, the
			// actual value and the state.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "dcterms:subject", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#integer"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:actualValue", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:state", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			// comment is the only writable status property; getConceptResource writes it trimmed
			// and only when it is not empty.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$

			// objective
			{
				final String objectiveShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Objective"); //$NON-NLS-1$
				// Declared zero-or-many, but getConceptResource links at most one objective per
				// status, and none when the recorded objective state can no longer be fetched.
				createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource, "rqm_qm:objective", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Objective", false, objectiveShapeUri); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				final Resource objectiveShapeResource = createLocalResourceShapeResource(objectiveShapeUri, model, "http://galbenia.net/ns/qm/rqm#Objective", includeMultiLanguage); //$NON-NLS-1$
				objectiveShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$ //$NON-NLS-2$
				addServiceProvider(objectiveShapeResource, resourceShapeUri, oslcService);
				
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",  "http://galbenia.net/ns/qm/rqm#Objective", false); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$
				// The objective identifier is the objective's numeric id, while the enclosing
				// status uses the objective state UUID as its identifier.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:operator", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:targetValue", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$
				// Filled from the objective's originator when one is set.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "dcterms:creator", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person"); //$NON-NLS-1$ //$NON-NLS-2$ 
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource, "rqm_qm:evaluator", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
	
    /**
     * Returns a new list of seventeen fixed properties on each call, in the order given below.
     */
    public IOslcPropertyList getPartialPropertyList(){
    	OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = new IOslcProperty[]{
			new OslcProperty("dcterms:contributor"), //$NON-NLS-1$
			new OslcProperty("dcterms:modified"), //$NON-NLS-1$
			new OslcProperty("dcterms:creator"), //$NON-NLS-1$
			new OslcProperty("dcterms:description"), //$NON-NLS-1$
			new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
			new OslcProperty("dcterms:title"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:usesTestCase"), //$NON-NLS-1$
			new OslcProperty("rqm_qm:category"), //$NON-NLS-1$
			new OslcProperty("dcterms:created"), //$NON-NLS-1$
			new OslcProperty("calm:testsDevelopmentPlan"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:relatedChangeRequest"), //$NON-NLS-1$
			new OslcProperty("oslc_qm:validatesRequirementCollection"), //$NON-NLS-1$
			new OslcProperty("oslc:shortId"), //$NON-NLS-1$
			new OslcProperty("dcterms:relation"), //$NON-NLS-1$
			new OslcProperty("oslc:instanceShape"), //$NON-NLS-1$
			new OslcProperty("oslc:serviceProvider"), //$NON-NLS-1$
			new OslcProperty("acp:accessControl") //$NON-NLS-1$
		};
		// The list keeps the array order.
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
    }
	
	/**
	 * Three properties, in a new array on each call.
	 */
	public String[] getPropertiesForOslcRenderer() {
		final String[] properties = new String[]{"dcterms:identifier", "dcterms:description", "dcterms:modified"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return properties;
	}
	
	/**
	 * Matches the prefixed name exactly, so a full URI or another prefix for the same namespace is
	 * not recognised; null or empty input gives false. isValidProperty uses this on create to keep
	 * an unknown custom attribute from taking a name already supported here.
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		if (property != null && property.length() > 0) {
			if (property.equals("dcterms:title") || //$NON-NLS-1$
				property.equals("dcterms:description") || //$NON-NLS-1$
				property.equals("dcterms:identifier") || //$NON-NLS-1$
				property.equals("dcterms:relation") || //$NON-NLS-1$
				property.equals("rqm_qm:category") || //$NON-NLS-1$
				property.equals("dcterms:creator") || //$NON-NLS-1$
				property.equals("dcterms:contributor") || //$NON-NLS-1$
				property.equals("foaf:name") || //$NON-NLS-1$
				property.equals("foaf:mbox") || //$NON-NLS-1$
				property.equals("foaf:nick") || //$NON-NLS-1$
				property.equals("dcterms:created") || //$NON-NLS-1$
				property.equals("dcterms:modified") || //$NON-NLS-1$
				property.equals("rdf:type") || //$NON-NLS-1$
				property.equals("oslc:serviceProvider") || //$NON-NLS-1$
				property.equals("oslc:instanceShape") || //$NON-NLS-1$
				property.equals("oslc:shortId") || //$NON-NLS-1$
				property.equals("acp:accessControl") || //$NON-NLS-1$
				property.equals("oslc_qm:validatesRequirementCollection") || //$NON-NLS-1$
				property.equals("calm:testsDevelopmentPlan") || //$NON-NLS-1$
				property.equals("oslc_qm:relatedChangeRequest") || //$NON-NLS-1$
				property.equals("oslc_qm:usesTestCase") || //$NON-NLS-1$
				property.equals("rqm_process:hasWorkflowState") || //$NON-NLS-1$
				property.equals("process:teamArea") || //$NON-NLS-1$
				property.equals("rqm_qm:formalReview") || //$NON-NLS-1$
				property.equals("rqm_qm:hasChildPlan") || //$NON-NLS-1$
				property.equals("oslc_qm:runsOnTestEnvironment") || //$NON-NLS-1$
				property.equals("rqm_qm:copiedFrom") || //$NON-NLS-1$
				property.equals("rqm_qm:copiedRoot") || //$NON-NLS-1$
				property.equals("rqm_qm:eSignature") || //$NON-NLS-1$
				property.equals("rqm_qm:planningEffort") || //$NON-NLS-1$
				property.equals("rqm_qm:executionEffort") || //$NON-NLS-1$
				property.equals("rqm_qm:keyDate") || //$NON-NLS-1$
				property.equals("rqm_qm:isLocked") || //$NON-NLS-1$
				property.equals("rqm_qm:objectiveStatusGroup") || //$NON-NLS-1$
				property.equals("rqm_qm:richTextSection") || //$NON-NLS-1$
				property.equals("process:iteration") || //$NON-NLS-1$
				property.equals("rqm_qm:platformCoverage") || //$NON-NLS-1$
				property.equals("rqm_process:hasPriority") || //$NON-NLS-1$
				property.equals("process:projectArea") || //$NON-NLS-1$
				property.equals("oslc_config:component") || //$NON-NLS-1$
				property.equals("rqm_qm:risk") || //$NON-NLS-1$
				property.equals("rqm_qm:snapshot") || //$NON-NLS-1$
				property.equals("rqm_qm:testSchedule") || //$NON-NLS-1$
				property.equals("rqm_qm:containsTestSuite") || //$NON-NLS-1$
				property.equals("rqm_qm:attachment") || //$NON-NLS-1$
				property.equals("rqm_qm:template") || //$NON-NLS-1$
				property.equals("acc:accessContext")) { //$NON-NLS-1$
				// Any one of the listed names is enough; the order of the comparisons does not
				// affect the result.
				return true;
			}
		}
		return false;
	}
	
	
    /**
     * Only properties whose targets have their own lifecycle manager are delegated, test cases and
     * test suites; every other property, and null or empty input, gives null.
     */
    protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property){
    	if(property != null && property.length() >0){
    		// The OSLC service is looked up only after the input check, so null or empty input
    		// costs no service lookup.
    		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
    		if(property.equals("oslc_qm:usesTestCase")){ //$NON-NLS-1$
    			return oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
    		}else if(property.equals("rqm_qm:containsTestSuite")){ //$NON-NLS-1$
    			return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
    		}
    	}
		return null;
	}
    
	/**
     * {@inheritDoc}
     * @see com.ibm.rqm.oslc.common.IOslcLifecycleManager#create(com.ibm.rqm.oslc.common.IOslcServiceUri, com.hp.hpl.jena.rdf.model.Resource)
     */
    @Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource testplan) throws OslcLifecycleOperationException, TeamRepositoryException {

        // Creates a plan from a posted RDF resource. Request values are collected into one
        // ParamsPostTestPlan and posted once; links, schedules, key dates, estimation and
        // configurations are applied afterwards because they need the saved plan. If a step before
        // the post throws, the plan is never posted, while the steps after it work on a plan that
        // already exists.
        ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
        ISizingService sizingService = (ISizingService)getService(ISizingService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService)getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
        IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
        ITestPhaseRestService testPhaseRestService =(ITestPhaseRestService)getService(ITestPhaseRestService.class);
        ITestPhaseService testphaseService =(ITestPhaseService)getService(ITestPhaseService.class);
        
        long start = System.currentTimeMillis();

        // Statements are read from the model the posted resource belongs to, which may hold inline
        // test cases and other nested resources too.
        Model model = testplan.getModel();
        // The custom attribute set, prefix and namespace are passed to isValidProperty, which on
        // create may add unknown custom attributes to this same set.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);    
        String customAttributeNS = getResourceShapeNameSpace(uri);
        
        // Accumulates every field of the new plan; nothing is saved until postTestPlan is called
        // with it.
        ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

        // Used as the list of existing items in the add/remove diffs below, so every item the
        // request names counts as added and nothing as removed.
        List<? extends IItemHandle> emptyList = Collections.emptyList();

        // Only statements whose subject is the posted resource are read here; nested resources are
        // handled through their own properties further down.
        StmtIterator stmtIter = model.listStatements(testplan, null, (RDFNode)null);
        boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
        // The loop only reads simple values; list-like and link properties are gathered by the
        // dedicated steps after it.
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // if the property is not valid, tell the user and skip it
            if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
                getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", 
                    new Object[]{(namespace + name)}));
                continue;
            }
            
            // Only title, description, contributor and iteration are copied in this loop; other
            // valid properties pass through without effect here.
            if ("http://purl.org/dc/terms/".equals(namespace)) {
                if ("title".equals(name)) {
                    params.name = stmt.getString();
                }
                else if ("description".equals(name)) {
                    params.description = stmt.getString();
                }
                else if ("contributor".equals(name)) {
                    // The owner is sent as the contributor's UUID string.
                    IContributorHandle contributor = getContributor(stmt);
                    params.ownerId = contributor.getItemId().getUuidValue();
                }
            }
            else if ("http://galbenia.net/ns/process#".equals(namespace) && "iteration".equals(name)) {
                // getParentIteration gives null when the value is not a resolvable iteration URI,
                // so the plan is then created without a parent iteration.
                params.parentIteration = getParentIteration(stmt);
            }
            
            // Runs only for properties that passed the validity check, since invalid ones were
            // skipped by the continue above.
            checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
        }

        // Category UUIDs are joined with commas, so two categories with ids a and b are sent as
        // "a,b"; with none, params.categories stays unset.
        List<String> categoryUuids = getCategoryUUIDs(testplan, uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(), querySvc, integrationService, (ICategoryTypeRestService)getService(ICategoryTypeRestService.class));
        if (categoryUuids.size() > 0) {
            params.categories = StringUtils.join(categoryUuids.iterator(), ',');
        }
        
        // usesTestCase
        Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase"); //$NON-NLS-1$
        // Collected into a list first so the array below can be sized to the number of statements.
        List<Statement> caseStatements = model.listStatements(testplan, p, (RDFNode)null).toList();
        if (caseStatements.size() > 0) {
            // The test case lifecycle manager is fetched once and reused for every inline test
            // case.
            IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            // Each slot is filled in statement order, one test case UUID per usesTestCase value.
            params.testCasesAdded = new String[caseStatements.size()];
            for (int i = 0; i < caseStatements.size(); i++) {
                Statement stmt = caseStatements.get(i);
                RDFNode caseObject = stmt.getObject();
                IOslcServiceUri caseUri;
                // A URI value names an existing test case and must parse as a RESOURCE request;
                // anything else throws, which aborts the create before the plan is posted.
                if (caseObject.isURIResource()) {
                    
                    // The object is read through the statement as a resource to get its URI
                    // string.
                    final String caseUriStr = stmt.getResource().getURI();
                    caseUri = oslcService.createUri(caseUriStr);

                    if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
                        throw new OslcInvalidXMLException("invalid TestCase link " + caseUri);
                    }
                }
                else {
                    // create Test Case
                    IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE);
                    // An inline value is created as a new test case first, through the test case
                    // manager, so its UUID can be sent in testCasesAdded.
                    caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
                }

                // setup the param with the uuid of the test case
                params.testCasesAdded[i] = caseUri.getItemId().getUuidValue();
            }
        }

        // team area
        ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testplan, model, repositoryItemService);
        // The team area is sent only when the request names one that resolves.
        if (teamAreaHandle != null) {
            params.teamArea = teamAreaHandle.getItemId().getUuidValue();
        }

        // priority
        String priorityId = getPriorityId(uri, model, testplan, priorityConfigService);
        // A priority named in the request is sent as given; the default lookup below only runs
        // when none was found.
        params.priority = priorityId;
        // A priority named in the request is used as given; with none, the project's default
        // priority is used.
        if (priorityId == null) {
            // handle case where we don't pass priority as part of the RDF
            IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
            // The default priority lookup is scoped to the project area of the create URI.
            paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
            // The default priority lookup may return null, which leaves params.priority unset.
            paramsGetConfig.isNullReturnSupported = true;
            // A null result leaves params.priority null, so the plan is posted without a priority.
            ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
            if (priorityDTO != null)
            {
                params.priority = priorityDTO.getId();
            }
        }

        // custom attributes
        params.customAttributesJson = getCustomAttributeJSON(uri, model, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
        
        // test environment
     
        List<String> testEvnUUIDs = new ArrayList<String>();
        // Throws if any environment value is not a URI or does not parse as a RESOURCE request,
        // which aborts the create before the plan is posted.
        testEvnUUIDs = getTestEnvironmentsUUIDs(uri, model, testplan, oslcService);
        
        
        
        // Configurations are prepared now but posted after the plan exists, because the post needs
        // the new plan's UUID.
        ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
        // addedConfigurations stays null when there are no environments, which is what skips the
        // configuration post later.
        if ( !testEvnUUIDs.isEmpty() )
            paramsConf.addedConfigurations = testEvnUUIDs.toArray(new String[testEvnUUIDs.size()]);
        
        
      // reference test plan
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$
        
        // Child plans come from rqm_qm:hasChildPlan values, compared against the empty list, so
        // all of them count as added.
        AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
        if (details.addUUIDs.length > 0) {
            
            JSONArray childrenJSON = new JSONArray();
            // Each child becomes an object with one itemId entry, so children a and b are sent as
            // [{"itemId":"a"},{"itemId":"b"}].
            for (final String uuid : details.addUUIDs) {
                JSONObject childJSON = new JSONObject();
                childJSON.put("itemId", uuid);
                childrenJSON.add(childJSON);
            }
            
            // Only additions are sent on create; removals cannot occur against an empty list.
            params.childrenAdded = childrenJSON.toString();
            //add the corresponding "Plan Children" section to the test plan
            Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");
            
            // A single section is sent, with id, name and description copied from the registered
            // Plan Children definition of the test plan editor.
            ISection section = (ISection)ISection.HELPER_TYPE.createHelper();
            section.setId(defn.getId());
        	section.setName(defn.getName());
        	section.setDescription(defn.getDescription());
                     
        	List<ISection> sections = new ArrayList<ISection>();
        	sections.add(section);
        	
        	String sectionsJson;
			// Serialisation failure is logged at debug level only, and the plan is still created
			// without the section.
			try {
				sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
				params.sectionJsonString = sectionsJson;
			} catch (MarshallingException e) {
				
				getLog().debug("No section is created for test plan.");
			}
        	
        }
        
        // test suite
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$
        // Test suites are compared against the empty list too, so only additions can result.
        details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
        if (details.addUUIDs.length > 0) {
            params.testSuitesAdded = details.addUUIDs;
        }
        
        // attachments
        details = getIntegrationResourceAddRemoveDetails(emptyList, testplan, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService); //$NON-NLS-1$
        // Each attachment id must parse as a UUID; a malformed id throws OslcInvalidXMLException
        // before the plan is posted.
        if (details.addUUIDs.length > 0) {
            List<UUID> uuidArray = new ArrayList<UUID>(details.addUUIDs.length);
            for (final String uuid : details.addUUIDs) {
                try {
                    uuidArray.add(UUID.valueOf(uuid));
                }
                catch (IllegalArgumentException e) {
                    throw new OslcInvalidXMLException(e);
                }
            }
            params.attachmentsAdded = uuidArray.toArray(new UUID[uuidArray.size()]);
        }
        
        // risk
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk"); //$NON-NLS-1$
        // putRisk receives no existing risk handle on create; when it returns a risk, both its
        // item id and its resolved state id are sent with the plan.
        IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testplan, null, null);
        if (risk != null) {
            params.riskItemId = risk.getItemId();
            params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
        }

        // Marks the post as a create; update sends false with an item id and state id.
        params.newTestPlan = true;
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();

        // lifecycle - set the template item ID OR set the default templateID
        String templateItemId = getTemplateItemId(uri, model, testplan, integrationService, repositoryItemService);
        // A template named in the request wins; otherwise the test plan editor's default template
        // for the project area is used, through getDefaultTemplateId.
        params.templateItemId = templateItemId != null ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE);

        // lifecycle - set the workflow state ID OR set the default state ID
        String stateId = getWorkflowStateId(uri, model, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
        // A workflow state named in the request is used as given; otherwise the initial state of
        // the test plan workflow is looked up below.
        params.state = stateId;
        if (stateId == null) {
            // With no initial state configured the create fails before the plan is posted.
            StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTPLAN.name());
            if (initState == null)
            { 
                String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", //$NON-NLS-1$ 
                    new Object[] { UriUtils.getResourceName(getResourceType()) });
                throw new OslcLifecycleOperationException(msg);
            }

            params.state = initState.getId();
        }

        // The single post that creates the plan; every value gathered above takes effect here.
        IVersionedTestPlan vTestplan = testPlanRestService.postTestPlan(params);
        
        // Configurations are posted only when the request named at least one test environment.
        if ( paramsConf.addedConfigurations != null ) 
        {
            paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
            testPlanRestService.postConfigurations(paramsConf);
        }

        // Estimation runs after the post because the sizing record is found or created for the
        // saved versioned plan.
        setEstimation(uri, model, testplan, vTestplan, sizingService);
        
        // enhance process -- formal review
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview"); //$NON-NLS-1$

        // The default owner is the fallback contributor for formal review on create; update uses
        // the plan's owner when there is one.
        IContributorHandle defaultContributor = getDefaultOwner();
        

        // Formal review data from the request is applied to the saved plan.
        enhanceProcess(uri, vTestplan, model, testplan, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
        

        
        // test schedule
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule"); //$NON-NLS-1$
        // Schedules and key dates are created against the saved plan, since they reference it by
        // id.
        updateTestSchedule(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        
        // key date
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate"); //$NON-NLS-1$
        updateKeyDate(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        
        // validates requirement collection
        p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection"); //$NON-NLS-1$
        // Each link property is reconciled against the saved plan using the link type that stores
        // it; these calls pass true as the last argument, unlike the five-argument calls in
        // update.
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // related change requests
        p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

        // tests plan links
        p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // reference test plan
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$
        // Child plans are thus sent twice: as childrenAdded in the post and as referencedplan
        // links here. Test suites and environments follow the same pattern below.
        reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // test suite
        p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.execution.linktype.relatedsuite", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // test environments
        p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment"); //$NON-NLS-1$
        reconcileLinks("com.ibm.rqm.planning.environments", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
        
        // The returned URI names the new versioned plan in the request's project area.
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, vTestplan.getItemId());
        // The state id resolved from the saved item is set on the URI, so the caller receives the
        // plan's current state.
        newUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.create", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        
        return newUri;
    }
    
    
  

    /**
     * Deletes by archiving the plan and then removing its outgoing links; the plan item itself is
     * kept.
     */
    public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class);
        long start = System.currentTimeMillis();

        // Throws ItemNotFoundException when the URI does not resolve to a plan, before anything is
        // archived.
        IVersionedTestPlan vtp = getVersionedTestPlan(uri);

        // archive the test plan
        com.ibm.rqm.planning.common.service.rest.ITestPlanRestService.ParamsArchive postParams = new ITestPlanRestService.ParamsArchive();
        // The archive request names the project area of the URI and a single versioned plan UUID.
        postParams.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        postParams.archive = true;
        postParams.uuids_versionable = new String[]{vtp.getItemId().getUuidValue()};
        testPlanRestService.postArchiveTestPlans(postParams);

        // Links are removed only after the archive call returns, so a failing archive leaves every
        // link in place.
        deleteLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, "oslc_qm:validatesRequirementCollection"); //$NON-NLS-1$
        // The same URI check that hides these link properties in the shape also decides whether
        // they are removed here.
        if (!isPLEEnabledInProjectArea(uri)) {
            deleteLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vtp, "calm:testsDevelopmentPlan"); //$NON-NLS-1$
            deleteLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vtp, "oslc_qm:relatedChangeRequest"); //$NON-NLS-1$
            // if PLE is not enabled, allow deletion of PLE related links.
            deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedplan", vtp); //$NON-NLS-1$
        }
        // These links are removed whatever the outcome of the check above.
        deleteLinks("com.ibm.rqm.planning.linktype.referencedplan", vtp, "rqm_qm:hasChildPlan");  //$NON-NLS-1$//$NON-NLS-2$
        deleteLinks("com.ibm.rqm.execution.linktype.relatedsuite", vtp, "rqm_qm:containsTestSuite");  //$NON-NLS-1$//$NON-NLS-2$
        deleteLinks("com.ibm.rqm.planning.environments", vtp, "oslc_qm:runsOnTestEnvironment");

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.delete", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
    }

   
    
    /**
     * Copies a plan synchronously and returns the URI of the copy.
     */
    public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
        long start = System.currentTimeMillis();
        // Backlinks are included only for the exact option string include-backlinks; null or any
        // other value gives false.
        boolean includeBacklinks = copyOptions != null && copyOptions.equals("include-backlinks"); //$NON-NLS-1$
        ICopyService copyService = (ICopyService)getService(ICopyService.class);
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        IVersionedTestPlan vtp = getVersionedTestPlan(uri);
        // The copy is made before returning, so the new item id is known for the URI built next.
        IVersionedTestPlan copy = (IVersionedTestPlan)copyService.copyItemSynchronously(vtp, includeBacklinks);
        // The copy's URI uses the project area of the source URI.
        IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, copy.getItemId());
        newUri.setStateId(CommonUtils.resolveStateId(copy, itemService));

        if (PerfLog.isOslcEnabled()) {
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.copy", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        return newUri;
    }

    /**
     * Resolves the state id of the plan's current state; only resource URIs are accepted.
     */
    public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
        // Factory and query URIs do not name one plan, so they are rejected.
        if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
            throw new IllegalArgumentException("Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
        }

        IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IVersionedTestPlan vtp = getVersionedTestPlan(uri);
        return CommonUtils.resolveStateId(vtp, repositoryItemService);
    }


    /**
     * Builds a new query support object on each call, rooted at the versioned test plan query
     * model and given every service it queries with.
     */
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
        IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
        ITestPlanService testPlanService = (ITestPlanService)getService(ITestPlanService.class);
        IContributorService contributorService = (IContributorService)getService(IContributorService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
        IWorkflowService workflowService =  (IWorkflowService)getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigRestService =  (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
        IRepositoryItemService itemService =  (IRepositoryItemService)getService(IRepositoryItemService.class);

        return new TestPlanQuerySupport(BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT, oslcService, testPlanService, contributorService, linkService, integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService);
    }
    /**
     * Renders one plan into the given model and returns its resource. Guarded blocks run only when
     * both filters allow the property; the helper calls between them run unconditionally here.
     * Example: a select naming only dcterms:title and oslc_qm:usesTestCase, with no property list,
     * writes those two, skips the other guarded blocks, and still runs the unguarded helpers.
     */
    @Override
    public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications)
        throws TeamRepositoryException
    {
        // The link service library is what Util.findLinksFrom needs to look up the plan's outgoing
        // links.
        ILinkServiceLibrary lsl = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
            .getServiceLibrary(ILinkServiceLibrary.class);
        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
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

        // Passed when building key date URIs, which need no extra query parameters.
        Map<String, String[]> parameters = Collections.emptyMap();
        // Controls whether the component is added near the end of this method.
        boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());

        // cache the start time for performance logging
        long start = System.currentTimeMillis();

        // now read the actual test plan data
        ITestPlan testPlan = getTestPlan(uri);
        // The plan supplies the name, description, ids, dates and sections; the versioned plan
        // supplies the modified date, test cases, children and links.
        IVersionedTestPlan versionedTestPlan = getVersionedTestPlan(uri);

        // check for any requested properties
        IOslcPropertyList propertyQuery = uri.getPropertyList();
        // A filter allows a property when it is null, empty or names that property, and both
        // filters must allow it.
        IOslcPropertyList selectQuery = uri.getSelect();

        // The subject is the concept resource URI of the request.
        Resource testplanResource = model.createResource(uri.getConceptResourceURI());
        Resource resourceType = model.createResource(getResourceType());
        // rdf:type is written regardless of the filters.
        testplanResource.addProperty(RDF.type, resourceType);

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:title")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:title")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "title");
            // The title is the plan's name.
            testplanResource.addLiteral(p, testPlan.getName());
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:description")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:description")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "description");
            // A null description is written as an empty literal, so dcterms:description is present
            // whenever the filters allow it.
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
            // The identifier is the concept resource URI itself, not the numeric plan id.
            testplanResource.addLiteral(p, uri.getConceptResourceURI());
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:category")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:category")))
        {
            // Categories are read from the plan's collections.
            addCategoriesToResource(testPlan.getCollections(), testplanResource, itemService, integrationService);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:creator")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:creator")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "creator");
            // creator is the plan's originator; contributor below is its owner.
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
            // The creation date comes from the plan, while modified below comes from the versioned
            // plan.
            testplanResource.addLiteral(p, RdfUtils.createXsdDateTimeLiteral(testPlan.getCreationDate()));
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("dcterms:modified")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("dcterms:modified")))
        {
            Property p = model.createProperty("http://purl.org/dc/terms/", "modified");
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
            // The relation target is the reportable REST URL built from the numeric plan id.
            URI reportableRestUri = createReportableResourceUrl(uri, testPlan.getId());
            Resource report = model.createResource(reportableRestUri.toString());
            // now create the relation between the two objects
            Property relationProperty = model.createProperty("http://purl.org/dc/terms/", "relation");
            // The statement is built first and then added, the same effect as addProperty.
            Statement s = model.createStatement(testplanResource, relationProperty, report);
            model.add(s);
        }

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("oslc:shortId")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("oslc:shortId")))
        {
            // now create the OSLC shortId property for integer ids
            Property shortIdProperty = model.createProperty("http://open-services.net/ns/core#", "shortId");
            // shortId is an integer literal; shortIdentifier below is the same number as a string,
            // e.g. 42 and "42".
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
            // Outgoing validatesRequirementSet links from the versioned plan; each becomes one
            // validatesRequirementCollection value.
            List<ILink> validatesLinks =
                Util.findLinksFrom(itemService, "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet",
                    versionedTestPlan, lsl);
            for (Iterator<ILink> iter = validatesLinks.iterator(); iter.hasNext();)
            {
                ILink link = iter.next();
                // get the requirement set resource uri
                IReference reference = link.getTargetRef();
                // The target URI is taken from the link's target reference and used as the object
                // resource.
                String foreignId = reference.getLink().getTargetRef().createURI().toString();
                Resource requirementCollectionResource = model.createResource(foreignId);
                // now create the relation between the two objects
                Property rcProperty = model.createProperty("http://open-services.net/ns/qm#",
                    "validatesRequirementCollection");
                Statement s = model.createStatement(testplanResource, rcProperty, requirementCollectionResource);
                model.add(s);
                // With reifications, the reference's comment is attached to the statement as its
                // link label.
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
            if (!isPLEEnabledInProjectArea(uri))
            {
                // Each link of this type becomes one testsDevelopmentPlan value, labelled like the
                // links above.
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
            if (!isPLEEnabledInProjectArea(uri))
            {
                // Each link of this type becomes one relatedChangeRequest value.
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
            // Test cases are read from the versioned plan.
            List<IVersionedTestCaseHandle> testCases = versionedTestPlan.getTestCases();
            // Nested property lists from either filter decide whether test cases are written
            // inline.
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

            // The property and the test case manager are created once and reused for every test
            // case.
            Property hasTestCaseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
            IOslcLifecycleManager vtcRmgr = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
            for (IVersionedTestCaseHandle vtcHandle : testCases)
            {
                IOslcServiceUri vtcUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                    IVersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
                Resource vtcResource;
                // Without nested lists each test case is a bare reference; with them each one is
                // read through the test case manager and its whole model merged into this one, one
                // read per test case.
                if (nestedTestCaseProperty == null && nestedSelects == null)
                {
                    vtcResource = model.createResource(vtcUri.toString());
                }
                else
                {
                    // vtcUri is built fresh for each test case, so the nested lists set here do
                    // not carry over between iterations.
                    vtcUri.setPropertyList(nestedTestCaseProperty);
                    vtcUri.setSelect(nestedSelects);
                    vtcResource = (Resource) vtcRmgr.read(vtcUri, includeReifications);
                    Model vtcModel = vtcResource.getModel();
                    // Merges all statements of the test case's model, including its own nested
                    // resources.
                    model.add(vtcModel);
                }
                testplanResource.addProperty(hasTestCaseProperty, vtcResource);
            }
        }
        // The workflow state, team area and formal review are written without a filter check here.
        addHasWorkflowStateProperty(testPlan, testplanResource, uri, IWorkflowService.WorkflowType.TESTPLAN,
            integrationService, workflowService, processServerService);
        addTeamAreaToResource(uri, testPlan.getProcessArea(), testplanResource, processServerService);
        // if formal review
        addFormalReviewToResource(versionedTestPlan, uri, testplanResource, approvalService, oslcService,
            processServerService, (IContributorService) getService(IContributorService.class), itemService);

        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:hasChildPlan")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:hasChildPlan")))
        {

            // Child plans come from the versioned plan; null handles in the list are skipped.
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
            // Environments come from environment links; a null handle, or one whose item cannot be
            // loaded, is skipped.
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
        // copiedFrom, copiedRoot, custom attributes and e-signatures are also written without a
        // filter check here.
        addCopiedFromAndCopiedRootProperties(versionedTestPlan, testplanResource, uri, includeReifications,
            IVersionedTestPlan.ITEM_TYPE, itemService, oslcService);
        addCustomAttributeToResource(testPlan, uri, testplanResource, itemService);
        addESignatureToResource(testPlan.getESignatureRecords(), uri, testplanResource, oslcService,
            processServerService);
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:planningEffort")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:planningEffort")))
        {
            // The planning effort comes from the sizing record's effort and the execution effort,
            // below, from its estimated effort.
            ISizingRecord record =
                sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), versionedTestPlan);
            if (record != null)
            {
                String esti = record.getEffort();
                // A missing or blank effort writes nothing; otherwise it is converted to person
                // hours, so "2" in unit "PD" is written as 48.0.
                if (esti != null && !esti.trim().isEmpty())
                {
                    float effortMinute = computeEffortPersonHours(esti, record.getUnit());
                    Property timeToFixProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
                    testplanResource.addLiteral(timeToFixProperty, effortMinute);
                }
            }
        }
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:executionEffort")) &&
            (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:executionEffort")))
        {
            // The sizing record is looked up again for the execution effort, independently of the
            // block above.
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
            // The key date shape URI is computed once and shared by every key date resource.
            if (keyDateArray != null && keyDateArray.length > 0)
            {
                String keyDateShapeUri = createLocalResourceShapeUri(oslcService, uri, "KeyDate");
                for (ITestPhase keydate : keyDateArray)
                {
                    // Each key date URI is built from its lower-cased item type name and id;
                    // Locale.ROOT keeps the lower-casing the same under any server locale.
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
                    // Title and date are written only when set; the description only when it is
                    // not blank.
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
        // The locked flag is written without a filter check here.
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

            // Objective statuses come from the plan.
            List<IObjectiveStatus> objectives = testPlan.getObjectives();
            if (objectives != null && !objectives.isEmpty())
            {
                IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
                    versionedTestPlan.getItemType(), versionedTestPlan.getItemId());
                // The objectiveStatus property is created lazily on the first status that is kept.
                Property p = null;
                String objectiveStatusShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatus");
                String objectiveShapeUri = createLocalResourceShapeUri(oslcService, uri, "Objective");
                String objectiveStatusGroupShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatusGroup");

                for (IObjectiveStatus objectiveStatus : objectives)
                {
                    // The objective's current state is fetched only to skip statuses whose
                    // objective is missing, archived or purged.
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
                        // The group id both names the group resource and is written as the
                        // status's subject.
                        String group = objectiveStatus.getGroup();

                        // Each status resource is keyed by its objective state UUID.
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
                        // A handle to the objective at the state recorded in the status, so the
                        // objective is written as it was when the status recorded it rather than
                        // in its current state.
                        IObjectiveHandle objectiveHandle =
                            (IObjectiveHandle) IObjective.ITEM_TYPE.createItemHandle(objectiveStatus.getObjective()
                                .getItemId(), objectiveStatus.getObjectiveStateId());

                        // Stays null when that state no longer exists; the status is then written
                        // without an objective.
                        IObjective objectiveState = null;
                        try
                        {
                            objectiveState =
                                (IObjective) itemService.fetchState(objectiveHandle, IRepositoryItemService.COMPLETE);
                        }
                        catch (ItemNotFoundException e)
                        {
                            // The handle is never null at this point, so the warning always names
                            // the item type and id.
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

                        // The group resource is keyed by the plan URI plus the group id. Statuses
                        // sharing a group therefore land on the same resource: three entryCriteria
                        // statuses give one group resource with three objectiveStatus values, and
                        // its repeated type and shape statements are kept once.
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

                        // Added once per status, but in the model the plan keeps a single
                        // statement per group resource.
                        testplanResource.addProperty(
                            model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatusGroup"),
                            objectiveStatusGroupResource);
                        objectiveStatusGroupResource.addProperty(p, objectiveStatusResource);

                        // The three known group ids get fixed English titles and descriptions; any
                        // other group gets none.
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

            // Sections come from the plan.
            List<ISection> sections = testPlan.getSections();
            // Sections whose rich text exceeds the allowed size are left out of the response.
            IOslcQmService oslcQmService = (IOslcQmService) getService(IOslcQmService.class);
            // Sections without content, the risk assessment section and sections over the size
            // limit are left out below.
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
                    // Section ids are compared exactly, so a null id would fail here.
                    if (id.equals("com.ibm.rqm.risk.editor.section.planAssessment"))
                    {
                        // The risk assessment section is not returned as a rich text section.
                        continue;
                    }
                    IContent rteContent = section.getContent();
                    // The content is read fully into a string so it can be checked against the
                    // size limit and then written as a literal.
                    String rteContentAsString = makeContentReader().readAsString(rteContent);
                    if (!oslcQmService.isRTEWithinSizeLimit(rteContentAsString))
                    {
                        // Do not add this section in the response as this exceeds the allowed limit.
                        continue;
                    }
                    // Each section resource is keyed by the plan URI plus the section id.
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

                    // The known section ids get fixed English titles and descriptions; any other
                    // section falls through to its own name and description.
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
                        // The title is written only when the section's name is set.
                        if (com.ibm.rqm.string.StringUtils.isSet(name))
                        {
                            sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), name);
                        }
                        // Want to write out a description for the dynamic sections
                        String description = section.getDescription();
                        // The description is written only when set.
                        if (com.ibm.rqm.string.StringUtils.isSet(description))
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
            // Written only when the plan has an iteration.
            IIterationHandle iterationHandle = testPlan.getIteration();
            if (iterationHandle != null)
            {
                // The iteration is written as its fixed process resource URL.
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
            // Coverage is built only when the plan has catalog type entries.
            if (!catalogEntries.isEmpty())
            {
                PlatformCoverage coverage = new PlatformCoverage();
                // A single coverage object is built per plan, with fixed local id "1" in its URI
                // below.
                coverage.setName("Platform Coverage 1");
                for (ICatalogType ct: catalogEntries) {
                    IItemHandle whitchItemHandle = ct.getWhitchItem();
                    // Entries whose item handle is null or whose item no longer exists are
                    // skipped.
                    if (whitchItemHandle != null && itemService.itemExists(whitchItemHandle)) {
                        // make sure we have a valid catalog type
                        ICatalogUpdateService.WhitchInfo whitchInfo = catalogUpdateService.getWhitchInfo((IWhitchItemHandle)whitchItemHandle);
                        // A catalog type with no info is skipped.
                        if (whitchInfo != null) {
                            // add the values to the coverage object under the configured attribute, or create a 'customType' coverage information
                            IOslcConstants.CoverageAttribute coverageAttribute = getCoverageAttributeByWhitchInfo(whitchInfo);
                            // A mapped attribute receives the entry's value names in one batch; an
                            // unmapped one stores each value under a custom type named after the
                            // catalog type.
                            if (coverageAttribute != null) {
                                List<IItemHandle> termIds = ct.getValues();
                                List<ICatalogTypeLookupService.NameValuePair> values = catalogTypeLookupService.getTypeValues(termIds);
                                List<String> valueNames = new ArrayList<String>(values.size());
                                for (ICatalogTypeLookupService.NameValuePair pair : values) {
                                    valueNames.add(pair.getName());
                                }
                                // Nothing is added for a mapped attribute when the entry has no
                                // values.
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
                
                // Nothing is written unless the assembled coverage is valid.
                if (coverage.isValidCoverage())
                {
                    String coverageUri = createLocalResourceUri(uri, "PlatformCoverage", new String[] { "1" });
                    // now add the coverage to the response
                    addCoverageToResource(testplanResource, uri, coverageUri, coverage, processServerService, oslcService);
                }
            }
        }
        // Priority, project area, component and risk are written without a filter check here; the
        // component only when the project area handle check is set.
        addHasPriorityProperty(testPlan.getPriority(), testplanResource, uri, integrationService,
            artifactPriorityConfigService, processServerService);
        addProjectAreaToResource(uri, testplanResource, processServerService);
        if (isFgcEnabled)
        {
            addComponentToResource(uri, testplanResource, testPlan);
        }
        addRiskToResource(versionedTestPlan, uri, testplanResource, itemService, oslcService, processServerService);
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:snapshot"))
            && (selectQuery == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:snapshot")))
        {
            // Snapshots exclude archived ones and are looked up by the plan's UUID.
            ParamsGetSnapshots snapshotParams = new ParamsGetSnapshots();
            snapshotParams.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
            snapshotParams.includeArchived = false;
            snapshotParams.uuid = testPlan.getItemId().getUuidValue();
            SnapshotInfo[] snapshotList = testPlanService.getSnapshots(snapshotParams);
            // Snapshots are linked relative to the plan's reportable URL.
            addSnapshotToResource(testplanResource, uri, createReportableResourceUrl(uri, testPlan.getId()),
                snapshotList, oslcService, processServerService);
        }
        // Test phases are fetched and written without a filter check here.
        ITestPhaseHandle[] testPhases =
            tphaseService.findAllTestPhaseHandlesByPlan(uri.getProjectAreaHandle(), false, versionedTestPlan);
        addTestScheduleToResource(testPhases, uri, testplanResource, integrationService, contributorService,
            itemService, processServerService, oslcService);
        
        if ((propertyQuery == null || propertyQuery.isEmpty() || propertyQuery.hasProperty("rqm_qm:containsTestSuite")) &&
            (selectQuery  == null || selectQuery.isEmpty() || selectQuery.hasProperty("rqm_qm:containsTestSuite"))) {
            // Archived test suites are excluded by the query.
            List<IOslcServiceUri> testSuiteList = queryPlanTestSuites(versionedTestPlan, oslcService, uri);
            if (testSuiteList.size() > 0) {
                for (IOslcServiceUri suiteUri: testSuiteList ) {
                    Resource containsTestSuite = model.createResource(suiteUri.toString());
                    Property containsTestSuiteProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
                    testplanResource.addProperty(containsTestSuiteProperty, containsTestSuite);
                }
            }
        }
        
        // Attachments and the template are written without a filter check here.
        addAttachmentToResource(testPlan.getAttachments(), uri, testplanResource, integrationService, itemService);
        addTemplateToResource(testPlan.getTemplate(), uri, testplanResource, integrationService, itemService);
        
        // The URI's state id is filled only when the caller left it empty, so an explicit state is
        // kept.
        if (uri.getStateId() == null) {
            uri.setStateId(CommonUtils.resolveStateId(versionedTestPlan, itemService));
        }
        
        // Access control and access context are written without a filter check here.
        addAccessControl(testplanResource, uri, oslcService);
        addProjectAccessContextToResource(uri, testplanResource, processServerService);
        
        // performance logging
        if (PerfLog.isOslcEnabled())
        {
            // Time from the start mark to here is logged only when OSLC performance logging is on.
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getConceptResource", System
                .currentTimeMillis() - start);
        }

        // The returned resource's model holds the plan and every resource added for it.
        return testplanResource;
    }

    /**
     * Updates a plan from a posted resource. An empty property list means a full update; a
     * non-empty one limits every block below to the properties it names. Simple values come from
     * the difference between the posted and current models, so unchanged values are not re-sent;
     * list-like values are compared against the plan's current items.
     */
    @Override
    public Resource update(IOslcServiceUri oslcServiceUri, Resource newResource)
            throws OslcLifecycleOperationException, TeamRepositoryException {
        ITestPlanRestService testPlanService = (ITestPlanRestService) getService(ITestPlanRestService.class);
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(
                IArtifactPriorityConfigRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(
                IServerDescriptionService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(
                ICustomAttributeRestService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        ISizingService sizingService = (ISizingService) getService(ISizingService.class);
        ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
        ITestPhaseService testphaseService = (ITestPhaseService) getService(ITestPhaseService.class);

        // Start timing for the performance log
        long start = System.currentTimeMillis();

        // Each block below checks this list before touching its property.
        IOslcPropertyList propertyList = oslcServiceUri.getPropertyList();

        Model model = newResource.getModel();

        // Validation runs before anything is read or written.
        validatePropertyList(oslcServiceUri, propertyList, model);

        boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(oslcServiceUri);

        // This iterator covers the whole posted model, not the difference computed later.
        StmtIterator fullstmtIter = model.listStatements(newResource, null, (RDFNode) null);

        checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, oslcServiceUri);

        // Read-only properties are only reported: naming one in the property list logs a message
        // and the update goes on without it.
        String[] readOnlyProperties = {
                "dcterms:created",
                "dcterms:creator",
                "dcterms:identifier",
                "dcterms:modified",
                "rdf:type",
                "acp:accessControl",
                "acc:accessContext",
                "oslc:instanceShape",
                "oslc:serviceProvider",
                "oslc:shortId",
                "rqm_qm:orderIndex",
                "rqm_qm:copiedFrom",
                "rqm_qm:copiedRoot",
                "rqm_qm:isLocked",
                "rqm_qm:eSignature",
                "process:projectArea",
                "oslc_config:component",
                "rqm_qm:snapshot",
                "rqm_qm:template", };

        for (int i = 0; i < readOnlyProperties.length; i++) {
            if (propertyList.hasProperty(readOnlyProperties[i])) {
                getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
                        new Object[] { readOnlyProperties[i] }));
            }
        }

        boolean resourceModified = false;

        // Load the base resource
        Resource currentTestPlan = (Resource) read(oslcServiceUri, true);
        // The current plan is rendered fully, with reifications, as the base for the differences
        // below.
        Model currentTestPlanModel = currentTestPlan.getModel();
        // The difference holds new or changed values and the reverse holds old or removed ones:
        // retitling from "A" to "B" puts title "B" in diffModel and title "A" in reverseDiffModel.
        // Both need the posted resource to use the same subject URI as the rendered one.
        Model diffModel = model.difference(currentTestPlanModel);
        Model reverseDiffModel = currentTestPlanModel.difference(model);

        // Set the default namespace values on the diff model
        RdfUtils.setDefaultNSValues(diffModel);

        // Sync up namespace prefixes
        for (String prefix : model.getNsPrefixMap().keySet()) {
            // Prefixes missing from the difference are copied from the posted model, so prefixed
            // names read from diffModel resolve the same way.
            if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
                diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
            }
        }

        // Both item forms are needed: the versioned plan for test cases, children, suites and
        // risk, the plan for categories, sections, attachments, template and team area.
        IVersionedTestPlan vtp = getVersionedTestPlan(oslcServiceUri);
        ITestPlan tp = getTestPlan(oslcServiceUri);

        // Generate a set of property keys used for custom attributes
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(oslcServiceUri, diffModel);

        // A single parameter object, posted once below whether or not anything changed.
        ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

        // Only changed statements are read here, so a title equal to the stored one is not sent.
        StmtIterator stmtIter = diffModel.listStatements(newResource, null, (RDFNode) null);
        while (stmtIter.hasNext()) {
            Statement stmt = stmtIter.next();
            Property property = stmt.getPredicate();
            String namespace = property.getNameSpace();
            String name = property.getLocalName();

            // Statements that fail checkProperty are skipped without a message.
            if (!checkProperty(diffModel, property, customAttrPropsSet)) {
                continue;
            }

            if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
                if ("title".equals(name)) { //$NON-NLS-1$
                    // Each value is taken only when the property list is empty or names it.
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) { //$NON-NLS-1$
                        params.name = stmt.getString();
                        resourceModified = true;
                    }
                } else if ("description".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) { //$NON-NLS-1$
                        params.description = stmt.getString();
                        resourceModified = true;
                    }
                } else if ("contributor".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) { //$NON-NLS-1$
                        params.ownerId = getContributor(stmt).getItemId().getUuidValue();
                        resourceModified = true;
                    }
                }
            } else if ("http://galbenia.net/ns/process#".equals(namespace)) { //$NON-NLS-1$
                if ("iteration".equals(name)) { //$NON-NLS-1$
                    if (propertyList.isEmpty() || propertyList.hasProperty("process:iteration")) { //$NON-NLS-1$
                        params.parentIteration = getParentIteration(stmt);
                        resourceModified = true;
                    }
                }
            }
        }

        // Categories are compared between the stored plan and the posted resource. Additions are
        // sent joined with commas; with removals only, an empty string is sent, e.g. removing the
        // last category sends "".
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) { //$NON-NLS-1$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(tp, newResource,
                    oslcServiceUri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(), querySvc, integrationService,
                    (ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
            // When there are additions, removals are not sent separately; only the added ids go
            // into params.categories.
            if (details.addUUIDs.length > 0) {
                params.categories = StringUtils.join(details.addUUIDs, ',');
            } else if (details.removeUUIDs.length > 0) {
                // No categories but still want to remove original categories
                params.categories = "";
            }
            if (details.isAddedOrRemoved) {
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestCase")) { //$NON-NLS-1$
            Property caseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase"); //$NON-NLS-1$ //$NON-NLS-2$
            // Test cases are compared between the full posted resource and the versioned plan's
            // list; added and removed UUIDs are both sent.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource,
                    caseProperty, vtp.getTestCases(), oslcServiceUri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                params.testCasesAdded = details.addUUIDs;
                params.testCasesRemoved = details.removeUUIDs;
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) { //$NON-NLS-1$
            // Read from the difference, so a state equal to the stored one yields nothing to send.
            String state = getWorkflowStateId(oslcServiceUri, diffModel, newResource, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
            if (state != null && !state.isEmpty()) {
                params.state = state;
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) { //$NON-NLS-1$
            // Also read from the difference; a null or empty id leaves the priority unchanged.
            String priority = getPriorityId(oslcServiceUri, diffModel, newResource, priorityConfigService);
            if (priority != null && !priority.isEmpty()) {
                params.priority = priority;
                resourceModified = true;
            }
        }

        // Copy the team area from the test plan into the parameters
        if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
            // Seeds the team area from the stored plan when its process area is a team area; a
            // team area from the request below replaces it.
            params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) { //$NON-NLS-1$
            ITeamAreaHandle teamAreaHandle = getTeamArea(oslcServiceUri, newResource, diffModel, repositoryItemService);
            if (teamAreaHandle != null) {
                params.teamArea = teamAreaHandle.getItemId().getUuidValue();
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) { //$NON-NLS-1$
            // Formal review falls back to the default owner only when the plan has no owner.
            IContributorHandle defaultContributor = (tp.getOwner() != null ? tp.getOwner() : getDefaultOwner());
            if (enhanceProcess(oslcServiceUri, vtp, diffModel, newResource, defaultContributor,
                    repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc)) {
                resourceModified = true;
            }
        }

        // Only process modified custom attributes that are listed in property list
        Set<String> modifiedAttributes = null;
        // With a partial update, only custom attributes named in the property list are considered;
        // with a full update, all of them are.
        if (!propertyList.isEmpty()) {
            modifiedAttributes = new HashSet<>();
            for (String attributeKey : customAttrPropsSet) {
                if (propertyList.hasProperty(attributeKey)) {
                    modifiedAttributes.add(attributeKey);
                }
            }
        } else {
            modifiedAttributes = customAttrPropsSet;
        }

        if (!modifiedAttributes.isEmpty()) {
            // Generate JSONArrays that contain added or updated and removed custom attributes.
            JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri, diffModel,
                    newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, modifiedAttributes);
            JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri,
                    reverseDiffModel,
                    newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, modifiedAttributes);

            // When anything changed, the current values are rebuilt, removals applied, then
            // additions merged: current a=1,b=2 with posted a=1,b=3 gives b=3 added and b=2
            // removed, so the result is a=1,b=3.
            if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {
                // The JSONArray with added or updated custom attributes are not responsible for removing custom attributes.
                // This code will merge the current custom attribute with a set of filtered JSONArrays based on added,
                // removed and updated custom attributes.
                JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(oslcServiceUri, currentTestPlanModel,
                        newResource, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
                removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
                mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);

                // An empty result is sent as an empty string.
                params.customAttributesJson = (customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : "");
                resourceModified = true;
            }
        }

        // The && makes setEstimation run only when the property list allows one of the efforts; it
        // reads the difference, so unchanged efforts are not saved again.
        if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:planningEffort") //$NON-NLS-1$
                || propertyList.hasProperty("rqm_qm:executionEffort")) //$NON-NLS-1$
                && setEstimation(oslcServiceUri, diffModel, newResource, vtp, sizingService)) {
            resourceModified = true;
        }

        ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();

        // Environments are compared against the configurations stored for the plan: existing e1,e2
        // with posted e2,e3 gives e3 added and e1 removed.
        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) { //$NON-NLS-1$
            List<String> existingConfLinks = new ArrayList<String>();

            ITestPlanRestService.ParamsGetConfiguration confParam = new ITestPlanRestService.ParamsGetConfiguration();
            confParam.testsPlanUUID = vtp.getItemId().getUuidValue();
            String[] confs = testPlanService.getConfigurations(confParam);
            for (String config : confs) {
                existingConfLinks.add(config);
            }
            ArrayList<String> confAdded = new ArrayList<String>();
            ArrayList<String> confRemaining = new ArrayList<String>();
            // Read from the full posted model, so environments the request leaves unchanged count
            // as remaining.
            List<String> testEvnUUIDs = getTestEnvironmentsUUIDs(oslcServiceUri, model, newResource, oslcService);

            for (String testEnvUUID : testEvnUUIDs) {
                if (existingConfLinks.contains(testEnvUUID)) {
                    confRemaining.add(testEnvUUID);
                } else {
                    confAdded.add(testEnvUUID);
                }
            }

            if (!confAdded.isEmpty()) {
                paramsConf.addedConfigurations = confAdded.toArray(new String[confAdded.size()]);
                resourceModified = true;
            }

            ArrayList<String> confsRemoved = new ArrayList<String>();
            // Any existing configuration not named again in the request is removed.
            for (String existingConfLink : existingConfLinks) {
                if (confRemaining.contains(existingConfLink))
                    continue;
                confsRemoved.add(existingConfLink);
            }

            if (!confsRemoved.isEmpty()) {
                paramsConf.deletedConfigurations = confsRemoved.toArray(new String[confsRemoved.size()]);
                resourceModified = true;
            }
        }

        // Child plans are compared against the versioned plan's children; added ones go out as
        // itemId objects and removed ones as a JSON array of UUID strings.
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan")) { //$NON-NLS-1$
            Property childPlanProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource, childPlanProperty,
                    vtp.getChildren(), oslcServiceUri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                JSONArray childrenJSON = new JSONArray();
                for (String uuid : details.addUUIDs) {
                    JSONObject childJSON = new JSONObject();
                    childJSON.put("itemId", uuid);
                    childrenJSON.add(childJSON);
                }
                params.childrenAdded = childrenJSON.toString();

                JSONArray removedJSON = new JSONArray();
                removedJSON.addAll(Arrays.asList(details.removeUUIDs));
                params.childrenRemoved = removedJSON.toString();

                // We're trying to add children, but there is no section.  In that case, we need to construct a default one
                ISection childrenSection = findSection(tp, "com.ibm.rqm.planning.editor.section.planChildren");
                // A Plan Children section is sent only when the plan does not already have one.
                if (childrenSection == null) {
                    Section defn = (Section) EditorExtensionRegistry.getInstance().getSectionDTO(
                            "com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");

                    ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
                    section.setId(defn.getId());
                    section.setName(defn.getName());
                    section.setDescription(defn.getDescription());

                    List<ISection> sections = new ArrayList<ISection>();
                    sections.add(section);

                    // A serialisation failure only means the section is not sent; the update
                    // continues.
                    try {
                        String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
                        params.sectionJsonString = sectionsJson;
                    } catch (MarshallingException e) {
                        // Failing to build the section JSON is not fatal.
                    }
                }

                // Set whenever children were added or removed, whether or not a section was sent.
                resourceModified = true;
            }
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsTestSuite")) { //$NON-NLS-1$
            Property caseProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite"); //$NON-NLS-1$ //$NON-NLS-2$
            // Test suites are compared against the versioned plan's suites; both directions are
            // sent.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(newResource,
                    caseProperty, vtp.getTestSuites(), oslcServiceUri.getProjectAreaHandle());
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
                params.testSuitesAdded = details.addUUIDs;
                params.testSuitesRemoved = details.removeUUIDs;
                resourceModified = true;
            }
        }

        // Attachments
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) { //$NON-NLS-1$
            // Attachments are compared against the plan's attachments; each id must parse as a
            // UUID, and a malformed one throws before anything is posted.
            AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(
                    tp.getAttachments(),
                    newResource, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService); //$NON-NLS-1$ //$NON-NLS-2$
            if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {

                List<UUID> addUuidArray = new ArrayList<>(details.addUUIDs.length);
                for (String uuid : details.addUUIDs) {
                    try {
                        addUuidArray.add(UUID.valueOf(uuid));
                    } catch (IllegalArgumentException e) {
                        throw new OslcInvalidXMLException(e);
                    }
                }
                params.attachmentsAdded = addUuidArray.toArray(new UUID[addUuidArray.size()]);

                List<UUID> removeUuidArray = new ArrayList<>(details.removeUUIDs.length);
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

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk")) { //$NON-NLS-1$
            IRiskHandle riskHandle = null;
            // The existing risk handle, if any, points at the risk state the versioned plan
            // records.
            if (vtp != null && vtp.getRisk() != null) {
                riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vtp.getRisk().getItemId(), vtp.getRiskStateId());
            }

            // putRisk receives the difference model, the resource read from the current plan and
            // the existing risk handle; a returned risk replaces the plan's risk id and state.
            IRisk risk = putRisk(oslcServiceUri.getProjectAreaHandle(), diffModel, currentTestPlan, riskHandle, null);

            if (risk != null) {
                params.riskItemId = risk.getItemId();
                params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
                resourceModified = true;
            }
        }

        // Marks the post as an update of the item named below.
        params.newTestPlan = false;
        params.projectArea = oslcServiceUri.getProjectAreaHandle().getItemId().getUuidValue();

        // Fall back to the test plan's team area if none has been set
        if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE && params.teamArea == null) {
            params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
        }
        // The item id always comes from the request URI.
        params.itemId = oslcServiceUri.getItemId().getUuidValue();

        // If a stateId has been passed in, use it.  Otherwise, use the current state id
        if (oslcServiceUri.getStateId() != null) {
            // The caller's state id is sent when present; otherwise the current state id is
            // resolved and sent.
            params.stateId = oslcServiceUri.getStateId().getUuidValue();
        } else {
            params.stateId = getCurrentStateId(oslcServiceUri).getUuidValue();
        }

        // The template is always the plan's current one; update never changes it.
        params.templateItemId = tp.getTemplate().getItemId().getUuidValue();
        // With no change detected the post still runs, but only asks for the state to be
        // incremented.
        params.incrementStateOnly = !resourceModified;

        // The single post that applies the gathered changes.
        IVersionedTestPlan vTestplan = testPlanService.postTestPlan(params);

        // Configurations are posted only when environments were added or removed, against the item
        // id returned by the post.
        if (paramsConf.addedConfigurations != null || paramsConf.deletedConfigurations != null) {
            paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
            testPlanService.postConfigurations(paramsConf);
        }

        // Reconcile test schedules
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule")) { //$NON-NLS-1$
            // Schedules are reconciled against the versioned plan loaded before the post.
            updateTestSchedule(oslcServiceUri, vtp, newResource, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        }
        // Reconcile key dates
        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:keyDate")) { //$NON-NLS-1$
            // Key dates are reconciled against that same earlier versioned plan.
            updateKeyDate(oslcServiceUri, vtp, newResource, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirementCollection")) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection"); //$NON-NLS-1$ //$NON-NLS-2$
            // Link reconciliation uses the versioned plan returned by the post.
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("calm:testsDevelopmentPlan")) { //$NON-NLS-1$
            Property property = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) { //$NON-NLS-1$
            Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest"); //$NON-NLS-1$ //$NON-NLS-2$
            // Unlike the others, this call passes false and this manager as link listener, so
            // deleting one of these links can reach handleLinkDeleted.
            reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle(), false, this);
        }

        if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan")) { //$NON-NLS-1$
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan"); //$NON-NLS-1$ //$NON-NLS-2$
            reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", //$NON-NLS-1$
                    vTestplan, newResource, property, oslcServiceUri.getProjectAreaHandle());
        }

        // update state id
        oslcServiceUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

        // Write the elapsed time to the performance log
        if (PerfLog.isOslcEnabled()) {
            // The elapsed time since the start mark is logged only when OSLC performance logging
            // is on.
            PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
        }

        // Returns the posted resource as given, not a fresh read of the updated plan.
        return newResource;
    }

	/**
	 * Resolves the plan behind the URI and builds its reportable REST URL from the numeric plan
	 * id.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException
	{
		return createReportableResourceUrl(uri, getTestPlan(uri).getId());
	}

	/**
	 * helper
	 * 
	 * @param uri
	 * @return
	 * @throws TeamRepositoryException
	 */
	private ITestPlan getTestPlan(IOslcServiceUri uri) throws TeamRepositoryException
	{
		// Resolves a plan from either a versioned plan URI or a plan URI and always returns it in
		// the state tied to a versioned plan.
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// obtain test plan handle from uri
		ITestPlanHandle tpHandle;
		// The two branches differ in how the versioned plan is found: at the URI's state, or as
		// the plan's current versioned plan.
		IItemType itemType = uri.getItemType();
		if (itemType == IVersionedTestPlan.ITEM_TYPE)
		{
			// A versioned plan URI is fetched at the URI's state id, which may be null.
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = (IVersionedTestPlan) getItemFromRepository(vtpHandle);
			if (vtp == null)
			{
				throw new ItemNotFoundException(new StringBuilder("versionedtestplan not found with id ")
						.append(uri.getItemId()).toString());
			}

			// The plan handle is rebuilt with the version state id the versioned plan records, so
			// the plan matches that version.
			tpHandle = vtp.getTestPlan();
			UUID tpStateId = vtp.getVersionStateId();
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(tpHandle.getItemId(), tpStateId);
		}
		else
		{
			// For a plan URI, the URI's state id is used only to find the current versioned plan;
			// the plan itself is fetched at that versioned plan's version state.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null)
			{
				throw new ItemNotFoundException(new StringBuilder("versionedtestplan not found with id ")
						.append(uri.getItemId()).toString());
			}
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), vtp.getVersionStateId());
		}

		// then fetch complete stateTestPlan
		ITestPlan tp = null;
		// The complete state is fetched so callers can read sections, objectives and other plan
		// data.
		try
		{
			tp = (ITestPlan) itemService.fetchState(tpHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ClassCastException cce)
		{
			// A fetched item of another type surfaces as a ClassCastException, rethrown as a
			// repository exception.
			throw new TeamRepositoryException(cce);
		}

		if (tp != null)
		{
			return tp;
		}
		else
		{
			throw new ItemNotFoundException(new StringBuilder("testplan not found with id ").append(
					tpHandle.getItemId()).append(" with state ").append(tpHandle.getStateId()).toString());
		}
	}

	/**
	 * helper
	 * 
	 * @param uri
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IVersionedTestPlan getVersionedTestPlan(IOslcServiceUri uri) throws OslcLifecycleOperationException,
			TeamRepositoryException
	{
		// Versioned plan URIs are fetched at the URI's state; plan URIs map to the current
		// versioned plan. A missing result throws instead of returning null.
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);

		// obtain versioned test plan handle from uri
		IItemType itemType = uri.getItemType();
		// Set by exactly one branch before the null check.
		IVersionedTestPlan vtp;
		if (itemType == IVersionedTestPlan.ITEM_TYPE)
		{
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), uri.getStateId());

			vtp = (IVersionedTestPlan) getItemFromRepository(vtpHandle);
		}
		else
		{
			ITestPlanHandle tpHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri
					.getStateId());

			vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
		}

		if (vtp != null)
		{
			return vtp;
		}
		else
		{
			throw new ItemNotFoundException(new StringBuilder("testplan not found with id ").append(
					uri.getItemId()).toString());
		}
	}

	/**
	 * Returns the default template of the test plan editor in the given project area; the item
	 * type argument does not affect the lookup.
	 */
	@Override
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType)
			throws TeamRepositoryException
	{
		ITemplateRestService templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		parms.editorId = "com.ibm.rqm.planning.editor.testplan";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	/**
	 * helper
	 * <p>
	 * Checks whether the given property may be set on a test plan: a fixed set
	 * of Dublin Core, QM, CALM, RQM, RQM process and Jazz process properties,
	 * every property in the RDF namespace, and custom attributes in the custom
	 * attribute namespace. On create, an unknown custom attribute that is not
	 * otherwise supported is added to the custom attribute set.
	 * 
	 * @param p
	 * @param isCreate
	 * @param customAttrPropsSet
	 * @param customAttributeNSPrefix
	 * @param customAttributeNS
	 * @return
	 */
	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
			String customAttributeNSPrefix, String customAttributeNS)
	{
		// Namespaces are compared first and names second, so the same local name is accepted in
		// one namespace and rejected in another.
		boolean validProperty = false;

		String namespace = p.getNameSpace();
		String name = p.getLocalName();

		if ("http://purl.org/dc/terms/".equals(namespace))
		{
			if ("title".equals(name) || "description".equals(name)
					|| "contributor".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://open-services.net/ns/qm#".equals(namespace))
		{
			if ("relatedChangeRequest".equals(name)
					|| "usesTestCase".equals(name)
					|| "validatesRequirementCollection".equals(name)
					|| "runsOnTestEnvironment".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".equals(namespace))
		{
			if ("testsDevelopmentPlan".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
		{
			if ("category".equals(name) || "formalReview".equals(name)
					|| "copiedFrom".equals(name)
					|| "copiedRoot".equals(name)
					|| "eSignature".equals(name)
					|| "planningEffort".equals(name)
					|| "executionEffort".equals(name)
					|| "keyDate".equals(name) || "isLocked".equals(name)
					|| "objectiveStatus".equals(name)
					|| "richTextSection".equals(name)
					|| "platformCoverage".equals(name)
					|| "risk".equals(name) || "snapshot".equals(name)
					|| "testSchedule".equals(name)
					|| "containsTestSuite".equals(name)
					|| "attachment".equals(name) || "template".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace))
		{
			if ("hasWorkflowState".equals(name)
					|| "hasPriority".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/ns/process#".equals(namespace))
		{
			if ("teamArea".equals(name) || "projectArea".equals(name) || "iteration".equals(name))
			{
				validProperty = true;
			}
		}
		// Default RDF Namespace
		else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace))
		{
			// Every property in the RDF namespace is accepted, such as rdf:type.
			validProperty = true;
		}
		// custom attribute namespace
		else if (customAttributeNS.equals(namespace))
		{
			// Custom attributes are looked up by prefixed name, so prefix ca and local name owner
			// give ca:owner.
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(":");
			fullPropName.append(name);

			if (customAttrPropsSet.contains(fullPropName.toString()))
			{
				validProperty = true;

			}
			else if (isCreate && !isSupportedProperty(fullPropName.toString()))
			{
				customAttrPropsSet.add(fullPropName.toString());
				validProperty = true;
			}
		}

		return validProperty;
	}

	/**
	 * @param uri1
	 * @param uri2
	 * @return true if uri1 and uri2 referenced the same resource
	 * @throws TeamRepositoryException
	 */
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException
	{
		// A null URI on either side gives false.
		if (uri1 == null || uri2 == null)
		{
			return false;
		}

		// direct same uri
		if (uri1.toString().equals(uri2.toString()))
		{
			// Identical URI strings need no lookup.
			return true;
		}

		// Otherwise both are resolved to the underlying plan id, so a versioned plan URI and a
		// plan URI for the same plan match.
		UUID id1 = getTestPlanId(uri1);
		UUID id2 = getTestPlanId(uri2);

		if (id1 == null || id2 == null)
		{
			return true;
		}
		else
		{
			return id1.equals(id2);
		}

	}

	/**
	 * Maps a versioned plan URI to the id of its plan, and a plan URI to the plan's own id; other
	 * item types and null give null.
	 */
	private UUID getTestPlanId(IOslcServiceUri uri) throws TeamRepositoryException
	{
		if (uri == null)
		{
			return null;
		}
		if (IVersionedTestPlan.ITEM_TYPE.equals(uri.getItemType()))
		{
			return getVersionedTestPlan(uri).getTestPlan().getItemId();
		}
		else if (ITestPlan.ITEM_TYPE.equals(uri.getItemType()))
		{
			return getTestPlan(uri).getItemId();
		}
		return null;
	}

	/**
	 * The OSLC service used by the inherited helpers, looked up under the IOslcQmService key.
	 */
	protected IOslcService getOslcService()
	{
		return (IOslcService) getService(IOslcQmService.class);
	}

	/**
	 * helper to calculate hours by unit type.
	 */
	private float computeEffortPersonHours(String effort, String unit)
	{
		// default hours unit (foundation unit in database)
		float effortPersonHours = Float.parseFloat(effort);
		// Units other than PY, PM and PD, including PH, leave the parsed value unchanged; a
		// non-numeric effort throws from Float.parseFloat. For example "1.5" in unit "PD" gives
		// 36.0.
		if ("PY".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 8760.0); // 24*365
		}
		else if ("PM".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 720.0); // 24*30
		}
		else if ("PD".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 24.0);
		}
		return effortPersonHours;
	}

	/**
	 * helper
	 * 
	 * @param vtp
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IOslcServiceUri> queryPlanTestSuites(IVersionedTestPlan vtp, IOslcService oslcService,
			IOslcServiceUri uri) throws TeamRepositoryException
	{
		// Plans without suites skip the query.
		if (vtp.getTestSuites().isEmpty())
		{
			return Collections.emptyList();
		}

		List<IOslcServiceUri> testSuiteUriList = new ArrayList<IOslcServiceUri>();

		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);

		BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel model = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;

		// Selects distinct suite item ids for the given plan id, leaving out archived suites.
		final IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testSuites().itemId() });

		IPredicate predicate = model.itemId()._eq(dQry.newUUIDArg());
		predicate = predicate._and(model.testSuites().archived()._isFalse());
		dQry.filter(predicate);

		final Object[] args = new Object[] { vtp.getItemId() };

		// Rows arrive in pages of 512; each further page is fetched with the token of the previous
		// one until none remains.
		IDataQueryPage dPage = qrySvc.queryData(dQry, args, 512);
		while (dPage != null)
		{
			for (int i = 0; i < dPage.getSize(); i++)
			{
				final IDataRow row = dPage.getRow(i);
				// The only selected column holds the suite's item id.
				UUID uuid = row.getUUID(0);

				IOslcServiceUri testSuiteUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
						IVersionedTestSuite.ITEM_TYPE, uuid);

				testSuiteUriList.add(testSuiteUri);
			}

			if (!dPage.hasNext())
			{
				dPage = null;
			}
			else
			{
				dPage = (IDataQueryPage) qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
			}

		}

		return testSuiteUriList;
	}

	/**
	 * helper
	 * 
	 * @param vtp
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IItemHandle> getExistingTestEnvironments(IVersionedTestPlan vtp, ILinkService linkService)
			throws TeamRepositoryException
	{
		// One handle per environment link, in link order; a target reference that does not resolve
		// to an item handle fails the cast.
		List<IItemHandle> testEnvironmentList = new ArrayList<IItemHandle>();

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		List<ILink> configurationLinks = Util.findLinksFrom(itemService, "com.ibm.rqm.planning.environments", vtp,
				linkService);
		for (ILink configuraitonLink : configurationLinks)
		{
			IItemHandle configurationHandle = (IItemHandle) configuraitonLink.getTargetRef().resolve();
			testEnvironmentList.add(configurationHandle);
		}

		return testEnvironmentList;
	}

	/**
	 * Returns the UUID of the iteration a URI value names, or null when the value is not a URI or
	 * does not resolve.
	 */
	private UUID getParentIteration(Statement statement) throws TeamRepositoryException
	{
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		RDFNode rdfNode = statement.getObject();
		if (rdfNode.isURIResource())
		{
			String iterationUri = rdfNode.asResource().getURI();
			if (iterationUri != null)
			{
				IIteration iteration;
				try
				{
					// The text after the last slash is taken as the iteration UUID: a URI ending
					// in /abc gives abc, which must then parse as a UUID.
					int index = iterationUri.lastIndexOf("/") + 1;
					String uuid = iterationUri.substring(index, iterationUri.length());

					IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
							UUID.valueOf(uuid), null);
					iteration = (IIteration) RepositoryUtils.fetchItem(itemSvc, iterationHandle,
							IRepositoryItemService.COMPLETE);
					// Only an item of the iteration type is accepted.
					if (iteration != null && iteration.getItemType().equals(IIteration.ITEM_TYPE))
					{
						return iteration.getItemId();
					}
				}
				catch (Exception e)
				{
					// The URI does not resolve to an iteration
					getLog().warn(
							Messages.getClientString("LifecycleManagerInvalidIterationURL",
									new Object[] { iterationUri }), e);
				}
			}
			else
			{
				getLog().warn(
						Messages.getClientString("LifecycleManagerInvalidIterationURL", new Object[] { "NULL" }));
			}
		}
		return null;
	}

	/**
	 * Writes planning and execution effort, in person hours, onto the plan's sizing record and
	 * returns whether either value was given.
	 */
	private boolean setEstimation(IOslcServiceUri uri, Model model, Resource testplan, IVersionedTestPlan vTestplan,
			ISizingService sizingService) throws TeamRepositoryException
	{
		boolean resourceChanged = false;

		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"planningEffort");
		// Both values are read from the given model, the difference model on update, so unchanged
		// efforts read as null.
		Float planningEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"executionEffort");
		Float executionEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);

		ISizingRecord sizingRecord = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), vTestplan);
		boolean isCreated = false;
		// A record is created only when at least one value is given; without one, and without an
		// existing record, nothing happens and false is returned.
		if (sizingRecord == null && (planningEffort != null || executionEffort != null))
		{
			sizingRecord = sizingService.createSizingRecord(uri.getProjectAreaHandle(), vTestplan);
			isCreated = true;
		}

		// it's possible sizingRecord will initially be null but if planning or
		// execution are not set then still null i.e. no sizing information
		// exists
		if (sizingRecord != null)
		{
			ISizingRecord sizingRecordWorkingCopy = (ISizingRecord) sizingRecord.getWorkingCopy();

			// The unit is always reset to person hours, whatever the record held before.
			sizingRecordWorkingCopy.setUnit("PH");
			sizingRecordWorkingCopy.setDescription("PH");

			if (planningEffort != null)
			{
				// Negative efforts are rejected before anything is saved.
				if (planningEffort < 0)
				{
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				sizingRecordWorkingCopy.setEffort(planningEffort.toString());
				resourceChanged = true;
			}
			else
			{
				// A newly created record with only one value gets "0.0" for the other, so neither
				// field is left unset.
				if (isCreated)
				{
					sizingRecordWorkingCopy.setEffort("0.0");
				}
			}

			if (executionEffort != null)
			{
				if (executionEffort < 0)
				{
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				// The value is stored as the float's string form, e.g. 2.5 becomes "2.5".
				sizingRecordWorkingCopy.setEstimatedEffort(executionEffort.toString());
				resourceChanged = true;
			}
			else
			{
				if (isCreated)
				{
					sizingRecordWorkingCopy.setEstimatedEffort("0.0");
				}
			}

			// Save the sizing record if it was changed
			if (resourceChanged)
			{
				// The record is saved only when a value was given, which is always the case for a
				// newly created one.
				sizingService.save(sizingRecordWorkingCopy);
			}

		}
		return resourceChanged;
	}

	
	/**
	 * Holds the values of one rqm_qm:planDetail of a schedule; a null field means the value was
	 * absent.
	 */
	private class PlanDetail {
		private Timestamp date = null;
		private String comment = null;
		private Integer pointsAttempted = null;
		private Integer pointsCompleted = null;

		public PlanDetail(Timestamp date, String comment,
				Integer pointsAttempted, Integer pointsCompleted) {
			this.date = date;
			this.comment = comment;
			this.pointsAttempted = pointsAttempted;
			this.pointsCompleted = pointsCompleted;
		}

		public Timestamp getDate() {
			return date;
		}

		public String getComment() {
			return comment;
		}

		public Integer getPointsAttempted() {
			return pointsAttempted;
		}

		public Integer getPointsCompleted() {
			return pointsCompleted;
		}
	}

	private void updateTestSchedule(IOslcServiceUri uri,
			IVersionedTestPlan vTestplan, Resource testplan,
			ITestPhaseRestService testPhaseRestService,
			ITestPhaseService testphaseSvc,
			IRepositoryItemService repositoryService,
			IIntegrationService integrationService)
			throws TeamRepositoryException {
		// Creates or updates one test phase per rqm_qm:testSchedule value; a resource without that
		// property is left alone.
		Model model = testplan.getModel();

		// get test schedule
		Property p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#",
						"testSchedule");
		// Schedules are read from the resource's own statements.
		List<Statement> testSchedules = testplan.listProperties(p).toList();
		if (testSchedules.size() == 0) {
			return;
		}

		// Get existing test phases
		ITestPhase[] testphases = testphaseSvc.findAllTestPhaseByPlan(
				uri.getProjectAreaHandle(), false, vTestplan);
		// The plan's existing phase ids decide below whether a schedule is updated or created.
		List<UUID> existingPhases = new ArrayList<UUID>();
		for (ITestPhase phase : testphases) {
			existingPhases.add(phase.getItemId());
		}

		for (Statement ts : testSchedules) {
			// The value must be a resource; its URI is then resolved through the integration
			// service.
			Resource scheduleResource = ts.getObject().asResource();
			String scheduleUri = scheduleResource.getURI();
			UUID scheduleUuid = null;

			// Any resolution failure leaves scheduleUuid null, and since the existing list holds
			// only item ids the schedule is then created as a new phase.
			try {
				IIntegrationServiceURI testphaseUri = integrationService.resolveHref(new URI(scheduleUri));
				IItemHandle phaseHandle = integrationService.resolve(testphaseUri);
				scheduleUuid = phaseHandle.getItemId();
			} catch (Exception e) {
			}

			String title = RdfUtils.getPropertyStringValue(scheduleResource,
					model.createProperty("http://purl.org/dc/terms/",
							"title"));
			String description = RdfUtils.getPropertyStringValue(scheduleResource,
					model.createProperty("http://purl.org/dc/terms/",
							"description"));
			Date startDate = RdfUtils.getPropertyDateValue(scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"startDate"));
			Date endDate = RdfUtils.getPropertyDateValue(scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"endDate"));
			Date expectedStartDate = RdfUtils.getPropertyDateValue(
					scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"expectedStartDate"));
			Date expectedEndDate = RdfUtils.getPropertyDateValue(
					scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"expectedEndDate"));
			// The three counts are sent as read on both the update and the create path.
			int defectNumber = RdfUtils.getPropertyIntegerValue(
					scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"expectedDefectNumber"));
			int validityRate = RdfUtils.getPropertyIntegerValue(
					scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#",
							"expectedValidityRate"));
			int expectedTotalPoints = RdfUtils.getPropertyIntegerValue(
					scheduleResource,
					model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedTotalPoints"));
			

			//update iteration's starts and end dates
			Statement iterationStmt = scheduleResource.getProperty(
					model.createProperty("http://galbenia.net/ns/process#",
							"iteration"));
			// When the schedule names an iteration, its UUID is taken from the text after the last
			// slash of the URI and the iteration's dates and title are updated.
			if (iterationStmt != null) {
				Resource iterationResource = iterationStmt.getObject().asResource();
				String iterationUri = iterationResource.getURI();
				int index = iterationUri.lastIndexOf("/") + 1;
				UUID iterationUuid = UUID.valueOf(iterationUri.substring(index,
						iterationUri.length()));
				
				IItemHandle iteratinHandle = IIteration.ITEM_TYPE.createItemHandle(iterationUuid, null);
				IItem item = repositoryService.fetchItem(iteratinHandle, null);
				if (item != null) {
					IIteration iteration = (IIteration)item.getWorkingCopy();
					try {
						// Dates are passed as Date.toString text, or null when absent.
						updateIterationIfNecessary(iteration, startDate == null ? null : startDate.toString(), 
								endDate == null ? null : endDate.toString(), title);
					} catch (ProcessDataValidationException e) {
						// Invalid process data only logs a warning; the schedule itself is still
						// saved.
						getLog().warn(Messages.getClientString("TestPhasePutHandler.INVALID_PROCESS_DATA", new Object[] {uri}), e);
					}
				}
			}

			// Each plan detail is parsed on its own, so one bad detail does not drop the others.
			List<Statement> detailStatements = model.listStatements(scheduleResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), (RDFNode)null).toList();
			List<PlanDetail> details = new ArrayList<PlanDetail>(detailStatements.size());
			for (Statement detailStmt : detailStatements) {
				try {
					Resource detailResource = detailStmt.getObject().asResource();
					Date detailDate = RdfUtils.getPropertyDateValue(detailResource, model.createProperty("http://purl.org/dc/terms/", "date"));
					// A detail without a date keeps a null timestamp and is left out later by
					// getPlanDetailsJsonString.
					Timestamp dateTime = (detailDate != null) ? new Timestamp(TimeUtils.resolveCalendar(detailDate).getTimeInMillis()) : null;
					String comment = RdfUtils.getPropertyStringValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
					Integer pointsAttemted = RdfUtils.getPropertyIntegerValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted"));
					Integer pointsCompleted = RdfUtils.getPropertyIntegerValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsCompleted"));

					PlanDetail detail = new PlanDetail(dateTime, comment, pointsAttemted, pointsCompleted);
					details.add(detail);
				} catch (Exception e) {
					// A failing detail is logged at debug level and skipped.
					getLog().debug("rqm_qm:planDetail should be resolved as a resource.");
				}
			}
			
			// if test phase exists, update it
			if (existingPhases.contains(scheduleUuid)) {
				// update test schedule
				ITestPhaseRestService.ParamsPostUpdateTestPhase updatePostParams = new ITestPhaseRestService.ParamsPostUpdateTestPhase();
				// The update names the phase by its item id within the project area.
				updatePostParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(scheduleUuid, null);
				updatePostParams.itemId = itemHandle.getItemId().getUuidValue();
				updatePostParams.name = title;
				updatePostParams.description = description;

				// Dates are sent as Timestamp strings; an absent date is left unset.
				if (startDate != null) {
					updatePostParams.startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis()).toString();
				}
				if (endDate != null) {
					updatePostParams.endDate = new Timestamp(TimeUtils.resolveCalendar(endDate).getTimeInMillis()).toString();
				}
				if (expectedStartDate != null) {
					updatePostParams.expectedStartDate = new Timestamp(TimeUtils.resolveCalendar(expectedStartDate).getTimeInMillis()).toString();
				}
				if (expectedEndDate != null) {
					updatePostParams.expectedEndDate = new Timestamp(TimeUtils.resolveCalendar(expectedEndDate).getTimeInMillis()).toString();
				}
				updatePostParams.expectedDefects = defectNumber;
				updatePostParams.expectedValidityRate = validityRate;
				updatePostParams.expectedTotalPoints = expectedTotalPoints;
				
				// Details are sent only when at least one was parsed.
				if (!details.isEmpty()) {
					updatePostParams.phaseDetailJsonString = getPlanDetailsJsonString(details);
				}

				// After the phase is saved the plan is touched, so it records a modification too.
				testPhaseRestService.postUpdateTestPhase(updatePostParams);

				((ITestPlanService) this
						.getService(ITestPlanService.class))
						.touch(vTestplan);
			} else {
				// create test schedule
				ITestPhaseRestService.ParamsPostTestPhase postParams = new ITestPhaseRestService.ParamsPostTestPhase();
				// A new phase is tied to the plan by its versioned plan UUID.
				postParams.testPlanId = vTestplan.getItemId().getUuidValue();
				postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
				postParams.name = title;
				postParams.description = description;
				
				if (startDate != null) {
					postParams.startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis()).toString();
				}
				if (endDate != null) {
					postParams.endDate = new Timestamp(TimeUtils.resolveCalendar(endDate).getTimeInMillis()).toString();
				}
				if (expectedStartDate != null) {
					postParams.expectedStartDate = new Timestamp(TimeUtils.resolveCalendar(expectedStartDate).getTimeInMillis()).toString();
				}
				if (expectedEndDate != null) {
					postParams.expectedEndDate = new Timestamp(TimeUtils.resolveCalendar(expectedEndDate).getTimeInMillis()).toString();
				}
				postParams.expectedDefects = defectNumber;
				postParams.expectedValidityRate = validityRate;
				postParams.expectedTotalPoints = expectedTotalPoints;
				
				if (!details.isEmpty()) {
					postParams.phaseDetailJsonString = getPlanDetailsJsonString(details);
				}
				// New phases ask the server to create an iteration as well.
				postParams.createIteration = true;

				// The plan is touched after the new phase is posted, as on the update path.
				testPhaseRestService.postTestPhase(postParams);

				((ITestPlanService) this
						.getService(ITestPlanService.class))
						.touch(vTestplan);
			}
		}
	}

	private void updateKeyDate(IOslcServiceUri uri,
			IVersionedTestPlan vTestplan, Resource testplan,
			ITestPhaseRestService testPhaseRestService,
			ITestPhaseService testphaseService,
			IRepositoryItemService repositoryService, 
			IIntegrationService integrationService)
			throws TeamRepositoryException {
		// Creates or updates one key date per rqm_qm:keyDate value; a resource without that
		// property is left alone.
		Model model = testplan.getModel();

		// get key dates
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"keyDate");
		// Key dates are read from the resource's own statements.
		List<Statement> keyDates = testplan.listProperties(p).toList();
		if (keyDates.size() == 0) {
			return;
		}

		// get all exist key dates
		ITestPhase[] previousKeyDates = testphaseService
				.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false,
						vTestplan);
		// Only key dates already on this plan can be updated; any other value creates a new one.
		List<UUID> existingKeyDates = new ArrayList<UUID>();
		for (ITestPhase existingKeyDate : previousKeyDates) {
			existingKeyDates.add(existingKeyDate.getItemId());
		}

		for (Statement keyDateStmt : keyDates) {
			Resource keyDateResource = keyDateStmt.getObject().asResource();
			String keyDateUriStr = keyDateResource.getURI();
			UUID keyDateUuid = null;
			try {				
				// The key date URI is resolved to its internal id, and the first non-archived key
				// date with that id is used.
				IIntegrationServiceURI keyDateURI = integrationService.resolveHref(new URI(keyDateUriStr));
				// look up the key date by its internal id
				ITestPhaseRestService.ParamsGetKeyDates params = new ITestPhaseRestService.ParamsGetKeyDates();
				// The internal id from the resolved URI is the lookup key.
				params.id = keyDateURI.getInternalId();
				params.includeArchived = false;

				// Any failure in this lookup leaves keyDateUuid null, so the value is created as a
				// new key date.
				ITestPhase[] testPhases = testPhaseRestService.getKeyDates(params);
				if (testPhases != null && testPhases.length > 0) {
					keyDateUuid = testPhases[0].getItemId();
				}
			} catch (Exception e) {
			}

			// A missing title or description is passed on as null.
			String title = RdfUtils.getPropertyStringValue(keyDateResource, 		
					model.createProperty("http://purl.org/dc/terms/",
							"title"));
			String description = RdfUtils.getPropertyStringValue(keyDateResource, 		
					model.createProperty("http://purl.org/dc/terms/",
							"description"));
			Date startDate = null;
			startDate = RdfUtils.getPropertyDateValue(keyDateResource, 
					model.createProperty("http://purl.org/dc/terms/",
							"date"));

			Timestamp ts_startDate;
			// A missing date falls back to the current time, since a key date always needs a start
			// date.
			if (startDate != null) {
				ts_startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis());
			} else {
				ts_startDate = new Timestamp(System.currentTimeMillis());
			}

			// A null UUID is never in the list, so unresolved values reach the create branch.
			if (existingKeyDates.contains(keyDateUuid) ) {
				// if key date exists, update it
				IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(keyDateUuid, null); 
				// Updated through a working copy of the stored key date, then saved and the plan
				// touched.
				IItem testPhase = repositoryService.fetchItem(itemHandle, null);
				if (testPhase != null) {
					// Name, description and date are replaced with the request values, including
					// nulls.
					ITestPhase workingCopy = (ITestPhase) testPhase.getWorkingCopy();
					workingCopy.setName(title);
					workingCopy.setDescription(description);
					workingCopy.setStartDate(ts_startDate);
					testphaseService.save(workingCopy);
					((ITestPlanService) this
							.getService(ITestPlanService.class))
							.touch(vTestplan);
				}
			} else {
				// otherwise create a new key date
				testphaseService.createTestPhase(uri.getProjectAreaHandle(), 
						"keydate", 
						title, description, ts_startDate, null,
						vTestplan, getDefaultOwner(), UUID.generate().getUuidValue());
				((ITestPlanService) this
						.getService(ITestPlanService.class))
						.touch(vTestplan);
			}
		}
	}

	/**
	 * Returns the first section with the given id, or null when none matches.
	 */
	private ISection findSection(ISectionEnabledItem item, String id)
			throws TeamRepositoryException {
		for (Iterator iterator = item.getSections().iterator(); iterator
				.hasNext();) {
			ISection section = (ISection) iterator.next();
			if (section.getId().equals(id))
				return section;
		}

		return null;
	}

	/**
	 * @return List with UUIDs of the test environments referenced by the test plan
	 */
	private List<String> getTestEnvironmentsUUIDs(IOslcServiceUri uri, Model model, Resource testplan, IOslcService oslcService) throws TeamRepositoryException {
		// Reads every runsOnTestEnvironment value of the resource and returns their UUIDs in
		// statement order.
		List<String> testEvnUUIDs = new ArrayList<String>();

		//Find oslc_qm:runsOnTestEnvironment properties
		Property p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
		// Every value must be a URI resource that parses as a RESOURCE request; the first that
		// does not throws, so no partial list is returned.
		List<Statement> envStatements = model.listStatements(testplan, p, (RDFNode)null).toList();
		for (Statement stmt : envStatements) {
			RDFNode testEnvNode = stmt.getObject();
			if (!testEnvNode.isURIResource()) {
				throw new OslcInvalidXMLException("Test Environment not specified as valid URI");
			}
			String testEnvUriStr = stmt.getResource().getURI();
			IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
			if (testEnvUri.getRequestType()!=IOslcServiceUri.RequestType.RESOURCE)
				throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
			testEvnUUIDs.add(testEnvUri.getItemId().getUuidValue());
		}

		return testEvnUUIDs;
	}

	// rqm_qm:planDetail
	// Convert plan details into an arry of JSON object string.
	// Plan details without a date are skipped.
	private String getPlanDetailsJsonString(List<PlanDetail> details) {

		// Counts are written as strings and an empty comment is left out, so date t with 5
		// attempted points gives {"date":"t","pointsAttempted":"5"}.
		JSONArray jsArray = new JSONArray();
		for (PlanDetail detail : details) {
			Timestamp date = detail.getDate();
			if (date != null) {
				JSONObject object = new JSONObject();
				// The date is written in Timestamp's string form.
				object.put("date", date.toString());
				if (detail.getComment() != null && !detail.getComment().isEmpty()) {
					object.put("comment", detail.getComment());
				}
				if (detail.getPointsAttempted() != null) {
					object.put("pointsAttempted", String.valueOf(detail.getPointsAttempted()));
				}
				if (detail.getPointsCompleted() != null) {
					object.put("pointsCompleted", String.valueOf(detail.getPointsCompleted()));
				}
				jsArray.add(object);
			}
		}

		// An empty list, or one with no dated details, gives an empty JSON array.
		return jsArray.toString();
	}

	/**
	 * Returns a new list of two properties on each call: the identifier and the requirement
	 * collection links.
	 */
	public IOslcPropertyList getLdxPropertyList() {    	
		OslcPropertyList oslcPropertyList = new OslcPropertyList();

		IOslcProperty[] plist = new IOslcProperty[] {
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("oslc_qm:validatesRequirementCollection"),
		};
		oslcPropertyList.addAll(Arrays.asList(plist));


		return oslcPropertyList;
	}

	/**
	 * Maps a catalog type to a coverage attribute by name and path. OperatingSystem needs the path
	 * operatingsystem, CPU the path cpu, and any other name the two-part path operatingsystem and
	 * SoftwareInstall in either order.
	 */
	private IOslcConstants.CoverageAttribute getCoverageAttributeByWhitchInfo(ICatalogUpdateService.WhitchInfo whichInfo) {
		IOslcConstants.CoverageAttribute attribute = null;
		String name = whichInfo.name;
		List<String> checkedPath = new ArrayList<>();
		// The two special names are lower-cased before the lookup, because the attribute names are
		// lower case.
		if ("OperatingSystem".equals(name)) {
			name = "operatingsystem";
			checkedPath.add("operatingsystem");
		} else if ("CPU".equals(name)) {
			name = "cpu";
			checkedPath.add("cpu");
		}else {
			checkedPath.add("operatingsystem");
			checkedPath.add("SoftwareInstall");
		}

		List<String> actualPath = Arrays.asList(whichInfo.path);
		// The path must have the same size and the same elements; only then is the attribute
		// looked up by name.
		if (checkedPath.size() == actualPath.size() && checkedPath.containsAll(actualPath)) {
			// For other names the lookup uses the catalog type name unchanged, e.g. database with
			// the two-part path gives the database attribute.
			attribute = IOslcConstants.CoverageAttribute.getByName(name);
		}

		return attribute;
	}

	private void setPlatformCoverageAttributeValue(PlatformCoverage coverage, IOslcConstants.CoverageAttribute attribute, List<String> values) {
		// Appends the value names to the list matching the attribute; an attribute not listed here
		// adds nothing.
		switch (attribute) {
		case cpu:
			coverage.getCpus().addAll(values);
			break;
		case operatingsystem:
			coverage.getOperatingSystems().addAll(values);
			break;
		case database:
			coverage.getDatabases().addAll(values);
			break;
		case appserver:
			coverage.getAppServers().addAll(values);
			break;
		case browser:
			coverage.getBrowsers().addAll(values);
			break;
		case adapter:
			coverage.getAdapters().addAll(values);
			break;
		case agent:
			coverage.getAgents().addAll(values);
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Link creation needs no action here.
	 */
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem,
			URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {
	}
	
	/**
	 * Link creation with a configuration URI needs no action either.
	 */
	@Override
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea,
			String gcConfigUri) throws TeamRepositoryException {
	}
	
	/**
	 * Delegates to the overload below with no configuration URI.
	 */
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem,
			URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		this.handleLinkDeleted(linkTypeId, sourceItem, targetURI, projectArea, null);
	}
	
	/**
	 * Deleting a related change request link also deletes the matching relatedplan quality task
	 * links, but only when the project area check is not set.
	 */
	@Override
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea,
			String gcConfigUri) throws TeamRepositoryException {

		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest") 
				&& !isPLEEnabledInProjectArea(projectArea)) {
			
			deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedplan", sourceItem, targetURI);
		}
		
	}
	
	/**
	 * Refuses deletion of a related change request link when an incoming relatedplan link has the
	 * target URI as its source, i.e. the other side of the pair still exists.
	 */
	public boolean canDeleteRemoteLink(String linkTypeId, IItemHandle sourceItem, URI targetURI)
			throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
				.getServiceLibrary(ILinkServiceLibrary.class);
		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest")) {
			// Finds the relatedplan links that point at the source item.
			@SuppressWarnings("unchecked")
			List<ILink> links = Util.findLinksTo(
					"com.ibm.rqm.planning.linktype.relatedplan", sourceItem,
					linkServiceLibrary);
			for (ILink link : links) {
				if (link.getSourceRef().createURI().equals(targetURI)) {
					return false;
				}
			}
		}
		// Every other link type, and a related change request with no matching relatedplan link,
		// may be deleted.
		return true;
	}

	/**
	 * Posts a plan-modified event for added links when the link type maps to an event; other link
	 * types post nothing.
	 */
	protected void notifyOnLinksAdded(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {

		EventTrigger event = mapToNotificationType(linkTypeId);

		if (null != event) {
			notifyLinksChangedEvent(event, true, itemHandle, targetLinks, paHandle);
		}
	}

	/**
	 * The same as notifyOnLinksAdded, for removed links.
	 */
	protected void notifyOnLinksRemoved(String linkTypeId, IItemHandle itemHandle, List<String> targetLinks,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {

		EventTrigger event = mapToNotificationType(linkTypeId);

		if (null != event) {
			notifyLinksChangedEvent(event, false, itemHandle, targetLinks, paHandle);
		}
	}

	/**
	 * Only requirement collection and development plan links produce events; every other link type
	 * maps to null.
	 */
	private EventTrigger mapToNotificationType(String linkTypeId) throws TeamRepositoryException {

		// map the OSLC link type to a notification event trigger
		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet")) { //$NON-NLS-1$
			return EventTrigger.REQUIREMENT_COLLECTION_CHANGED;
		} else if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan")) { //$NON-NLS-1$
			return EventTrigger.DEVELOPMENT_PLAN_CHANGED;
		} else {
			return null;
		}
	}

	/**
	 * Builds and posts a TestPlanModifiedEvent on the project area's event bus, describing the
	 * plan and how many links were added or removed.
	 */
	private void notifyLinksChangedEvent(EventTrigger event, boolean isAdded, IItemHandle itemHandle,
			List<String> targetLinks, IProjectAreaHandle paHandle) throws TeamRepositoryException {

		EventBus eventBus = ((EventService) getService(EventService.class)).eventBus(paHandle);
		TestPlanModifiedEvent tpEvent = new TestPlanModifiedEvent();
		IRepositoryItemService repoSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		try {
			// The full versioned plan is fetched so the event can carry its state and the plan
			// behind it.
			IVersionedTestPlan vTestplan = (IVersionedTestPlan) repoSvc.fetchItem(itemHandle,
					IRepositoryItemService.COMPLETE);
			// The plan handle may not carry a full state, in which case the plan is fetched from
			// the repository.
			ITestPlan testPlan = (ITestPlan) vTestplan.getTestPlan().getFullState();
			if (testPlan == null) {
				testPlan = (ITestPlan) repoSvc.fetchItem(vTestplan.getTestPlan(), null);
			}

			List<EventTrigger> triggers = new ArrayList<EventTrigger>();
			triggers.add(event);

			ITeamServiceContext tsc = getTeamServiceContext();
			// The event is initialised with the service context's configuration, the versioned
			// plan's state, the single trigger, and the request locales when there is a request.
			BaseEvent.initialize(tpEvent, this, paHandle, tsc.getConfiguration(),
					vTestplan.getFullState(), triggers,
					tsc.getHttpServletRequest() != null ? tsc.getHttpServletRequest().getLocales() : null);

			// The numeric plan id is sent as a string.
			tpEvent.webId = String.valueOf(testPlan.getId());
			tpEvent.title = testPlan.getName();
			tpEvent.creatorItemId = (testPlan.getOriginator() != null ? testPlan.getOriginator().getItemId()
					.getUuidValue() : null);
			tpEvent.ownerItemId = (testPlan.getOwner() != null ? testPlan.getOwner().getItemId().getUuidValue() : null);
			// Only the counters for the triggering link type are set: adding three requirement
			// collection links gives 3 added and 0 removed.
			if (event.equals(EventTrigger.REQUIREMENT_COLLECTION_CHANGED)) {
				tpEvent.numRemovedRequirementCollectionLinks = isAdded ? 0 : targetLinks.size();
				tpEvent.numAddedRequirementCollectionLinks = isAdded ? targetLinks.size() : 0;
			} else {
				tpEvent.numRemovedDevelopmentPlanLinks = isAdded ? 0 : targetLinks.size();
				tpEvent.numAddedDevelopmentPlanLinks = isAdded ? targetLinks.size() : 0;
			}

			// The event is posted only after all of its fields are filled.
			eventBus.post(tpEvent);

		} catch (Throwable e) {
		}
	}
}
