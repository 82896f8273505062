/*
 * Publishes one test suite execution record as an RDF resource and handles its shape, rendering,
 * create, update, archive and query support. getConceptResource loads the record and adds property
 * groups to a Jena model; most groups are gated by the property list and select filters carried on
 * the request URI. create and update turn statements about the incoming resource into one
 * ParametersPostTSER object and post it to the execution record REST service in a single call.
 * update considers only statements that differ from the current rendering, which it gets from
 * read. Linked plans, suites and results given as inline nodes instead of URIs are created first
 * through the lifecycle manager of their own type. The state id on the URI picks the record
 * version to load, and every write stores the record's new state id back on a URI.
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
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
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
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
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
 * Lifecycle manager for test suite execution records. It keeps no fields, and each method looks up
 * the services it needs through getService on every call.
 */
public class TestSuiteExecutionRecordLifecycleManager extends AbstractVersionResourceLifecycleManager {
	/**
	 * Returns the type URI. It is added as the rdf:type of every rendered record and is used as
	 * the resource label in the performance log.
	 */
	@Override
	public String getResourceType()
	{
		return "http://galbenia.net/ns/qm/rqm#TestSuiteExecutionRecord";
	}

	/**
	 * Builds the resource shape model that describes which properties a record has, with their
	 * occurrence and value types. The read-only properties are added only when
	 * includeReadOnlyProperties is true. The component property is added only in project areas
	 * where isPLEEnabledInProjectArea is true. Priority lookup failures are logged, and the shape
	 * is still returned. All properties are attached to the model that belongs to the shape
	 * resource, and that model is returned.
	 */
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		// Start time in milliseconds. It is used only for the elapsed-time entry written to the
		// performance log at the end.
		long start = System.currentTimeMillis();
		// Every createResourceShapeProperty call below adds statements to the model of this
		// resource, so this model is the method's result.
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();

		// Services are looked up once here. Most of them are passed on to the category and
		// priority helpers instead of being fetched again inside those helpers.
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

		// Decides, further down, whether the oslc_config:component property appears in the shape.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(resourceShapeUri.getProjectAreaHandle());

		// Every property in this block passes true as the flag after the occurrence. Every
		// property added after the block passes false. These are the fields that create and update
		// never read from the request.
		if (includeReadOnlyProperties)
		{
			// The trailing arguments give the value type, then representation, range and a final
			// flag. Calls that omit them rely on the shorter overload.
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string", null, null, true);
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:created",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true);		
			createResourceShapeProperty(true, resourceShapeResource, "rdf:type",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#TestSuiteExecutionRecord", true);
			createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape" , true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl",
					"http://open-services.net/ns/core#Zero-or-one", true,			
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", null, true);
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#integer", null, null, true);
			createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer", null, null, true);
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea",
					false, "http://galbenia.net/ns/process/shapes/ProjectArea");
			// Added only for project areas where PLE is enabled. When added, it is declared
			// Exactly-one, so every record in such a project must carry a component.
			if (isFgcEnabled) {		
				createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component",
						"http://open-services.net/ns/core#Exactly-one", true,
						"http://open-services.net/ns/core#Resource",
						"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false, createComponentResourceShapeUri());
			}			
			
			// This property and the three last* result properties below all point to the resource
			// shape of the execution result group item type in the same project area.
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:producesTestSuiteResult",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastPassedTestSuiteResult",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastFailedTestSuiteResult",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:lastRollupResult",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
					"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE));
			// The access context is the last read-only property. Everything from here on is added
			// whether or not read-only properties were requested.
			createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext",
					"http://open-services.net/ns/core#Zero-or-one", true,			
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", null, true);			
		} 

		// Title is Exactly-one and stored as an XMLLiteral. create copies it into params.name, and
		// update copies it when it differs from the current value.
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:title",
				"http://open-services.net/ns/core#Exactly-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many", false,			
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either", "http://xmlns.com/foaf/0.1/Person", 
				false, "http://xmlns.com/foaf/0.1/Person");
		
		// Adds one category property for each category type that applies to this item type in the
		// project. It needs all of the services looked up above.
		createCategoryShapeProperty(resourceShapeResource, resourceShapeUri, ITestSuiteExecutionRecord.ITEM_TYPE, categoryTypeRestService,
				categoryRestService, integrationService, itemService, oslcService, processService);
	
		// Team area is writable. create and update read it back through getTeamArea.
		createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#TeamArea", 
				false, "http://galbenia.net/ns/process/shapes/TeamArea");

		// Both values stay null unless their lookup succeeds. If getPriorityDefaultValue throws,
		// getPriorityAllowedValues is never called and both stay null. If only the allowed-values
		// lookup throws, the default value found first is kept.
		String[] allowedValues = null;
		String defaultValue = null;	
		IProjectAreaHandle  projectArea = resourceShapeUri.getProjectAreaHandle();
		try {
			defaultValue = getPriorityDefaultValue(priorityConfigService, integrationService, projectArea);			
			allowedValues = getPriorityAllowedValues(priorityConfigService, integrationService, projectArea, resourceShapeResource);
		} catch (Exception e) {
			// The warning names the project area by its UUID. The exception is logged, not
			// rethrown, so the shape is still built without priority values.
			getLog().warn(Messages.getClientString("LifecycleManagerPriorityNotFound",
						new Object[] {projectArea.getItemId().getUuidValue()}), e);
		}
						
		// The only property given a default value and a list of allowed values. Either may be null
		// after the lookup above.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						 "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority" , false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
						 defaultValue, allowedValues);
		// Weight is declared Exactly-one. create and update check it with Weights.isValidWeight
		// before accepting it.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight",
				"http://open-services.net/ns/core#Exactly-one", false,
				"http://www.w3.org/2001/XMLSchema#integer", null, null, false);

		// Estimate and timeSpent are decimals in the shape. create and update read them with
		// getLong.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:estimate",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#decimal", null, null, false);

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:timeSpent",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#decimal", null, null, false);
		
		// The test schedule is inline and uses a shape local to this service, created from the
		// "TestPhase" name, not a shape keyed by item type.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testSchedule",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#TestPhase", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestPhase"));
		createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:runsOnTestEnvironment",
				"http://open-services.net/ns/core#Zero-or-one", false,												
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://galbenia.net/ns/qm/rqm#TestEnvironment", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE));
		createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:reportsOnTestPlan",
				"http://open-services.net/ns/core#Zero-or-one", false,												
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
						"http://open-services.net/ns/qm#TestPlan", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE));
		// runsTestSuite is the only link declared Exactly-one. create enforces this by rejecting
		// any request that does not have exactly one such statement.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:runsTestSuite",
				"http://open-services.net/ns/core#Exactly-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
						"http://galbenia.net/ns/qm/rqm#TestSuite", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE));
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:currentTestSuiteResult",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
				"http://galbenia.net/ns/qm/rqm#TestSuiteResult", false, createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE));
				
		// Custom attributes configured in the project are added last, as writable properties.
		createCustomAttributesResourceShapeProperties(true, resourceShapeUri, resourceShapeResource, 
				(ICustomAttributeRestService) getService(ICustomAttributeRestService.class));
		
		// Logs the elapsed milliseconds only when OSLC performance logging is on.
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(),"TestSuiteExecutionRecordLifecycleManager.getResourceShape", System.currentTimeMillis()
					- start);

		return model;
	}

	/**
	 * Renders the record named by uri into model and returns its subject resource. Each filtered
	 * property is added only when the property list is null, empty or contains it, and the select
	 * is also null, empty or contains it. For example, with select {dcterms:title} and no property
	 * list, only the title and the unfiltered groups are added. The unfiltered groups are
	 * rdf:type, access control, project area, component, team area, priority, custom attributes,
	 * test schedule and access context. Throws ItemNotFoundException when no record exists for the
	 * URI.
	 */
	public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException {
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);		
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IExecutionResultGroupService executionResultGroupService = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		// Controls whether addComponentToResource is called after the link properties.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());
		// Timing starts after the service lookups, so the logged time covers only loading and
		// rendering.
		long start = System.currentTimeMillis();

		// Loads the record at the URI's item id and state id. A URI that carries a state id
		// therefore renders that stored state, not necessarily the latest one.
		ITestSuiteExecutionRecord erg = getTestSuiteExecutionRecord(uri);

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		// The subject is the concept resource URI. Every statement added below uses it as the
		// subject.
		Resource tser = model.createResource(uri.getConceptResourceURI());
		Resource root = model.createResource(this.getResourceType());

		// rdf:type is added without any filter check.
		tser.addProperty(RDF.type, root);

		// Every filtered block below repeats this two-part test. A property must pass both the
		// property list and the select, and a null or empty filter lets everything through.
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			// dcterms:contributor comes from the record's owner, while dcterms:creator below comes
			// from its originator.
			addContributorToResource(tser, model, property, erg.getOwner());
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:created")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:created"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
			tser.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(erg.getCreationDate()));
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:creator"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
			addContributorToResource(tser, model, property, erg.getOriginator());

		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
			// The identifier literal is the concept resource URI string itself, not the numeric
			// id.
			tser.addLiteral(property, uri.getConceptResourceURI());
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:modified"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
			tser.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(erg.modified()));
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:title"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "title");
			tser.addLiteral(property, erg.getName());
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) 
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:description"))) {
			Property property = model.createProperty("http://purl.org/dc/terms/", "description");
			// A null summary is written as an empty string, so a requested description is always
			// present in the output.
			if (erg.getSummary() != null)
				tser.addLiteral(property, erg.getSummary());
			else
				tser.addLiteral(property, "");
		}
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
			addCategoriesToResource(erg.getCollections(), tser, itemSvc, integrationSvc);
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape") )
				&& (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape"))) {
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			// The instance shape URI is derived from the resource URI by the OSLC service. It is
			// added as a resource link, not a literal.
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri); 
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			tser.addProperty(property, instanceShapeResource);
		}
	
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider"))
				&& (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
			addServiceProvider(tser, uri, oslcService);

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation"))
				&& (select == null || select.isEmpty() || select.hasProperty("dcterms:relation"))) {
			// dcterms:relation points to the reportable resource URL, built from the record's
			// numeric id. resolveReportableResourceUri returns the same URL.
			URI targetUri = createReportableResourceUrl(uri, erg.getId());
			Resource reportableResource = model.createResource(targetUri.toString());			
			Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
			Statement linkStatement = model.createStatement(tser, property, reportableResource);
			model.add(linkStatement);			
		}	
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId")) 
				&& (select == null || select.isEmpty() || select.hasProperty("oslc:shortId"))) {
			Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			// The same numeric id is written twice. oslc:shortId is an integer literal, while
			// rqm_qm:shortIdentifier below is a string literal. For id 42 they are 42 and "42".
			tser.addLiteral(property, new Integer(erg.getId()));
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier"))
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier"))) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			tser.addLiteral(property, Integer.toString(erg.getId()));
		}		

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment"))
				&& (select == null || select.isEmpty() || select.hasProperty("oslc_qm:runsOnTestEnvironment"))) {
			// A test environment is linked only when the record has a configuration handle and
			// that item can be fetched. A handle whose item is missing adds nothing.
			IItemHandle envHandle = erg.getConfiguration();
			
			if (envHandle != null) {
				// The environment URI is built from the fetched item's id within the request's
				// project area, using the test environment item type.
				AssetConfiguration env = (AssetConfiguration)getSubItemFromRepository(envHandle);
				if (env != null) {
					IOslcServiceUri envUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE, env.getItemId());
					Resource testEnvResource = model.createResource(envUri.toString());
					Property property = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
					tser.addProperty(property, testEnvResource);
				}
			}
		}
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan"))
				&& (select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestPlan"))) {
			// Unlike the environment, the test plan is not fetched. Its URI is built directly from
			// the handle's item id.
			IVersionedTestPlanHandle vtpHandle = erg.getTestPlan();
			if (vtpHandle != null) {
				Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
				IOslcServiceUri tpUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), VersionedTestPlan.ITEM_TYPE, vtpHandle.getItemId());
				Resource testplanResource = model.createResource(tpUri.toString());
				tser.addProperty(property, testplanResource);
			}		
		}		
	
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:runsTestSuite")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:runsTestSuite"))) {
			// The suite link comes from the versioned suite handle. A null handle adds nothing,
			// even though the shape declares the property Exactly-one.
			IVersionedTestSuiteHandle vtsHandle = erg.getVSuite();
			if (vtsHandle != null) {
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "runsTestSuite");
				IOslcServiceUri testsuiteUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE, vtsHandle.getItemId());
				Resource testsuite = model.createResource(testsuiteUri.toString());
				tser.addProperty(property, testsuite);
			}
		}
		// The calls from here to the custom attributes are made without this method's filter test.
		addAccessControl(tser, uri, oslcService);
		
		addProjectAreaToResource(uri, tser, processService);
		
		if(isFgcEnabled) {
			// The component is taken from the record itself and is added only in PLE-enabled
			// project areas, matching the shape.
			addComponentToResource(uri, tser, erg);
		}
		
		addTeamAreaToResource(uri, erg.getProcessArea(), tser, processService);
		// The priority is resolved from the record's execution priority through the project's
		// priority configuration.
		addHasPriorityProperty(erg.getExecutionPriority(), tser, uri, integrationSvc, priorityConfigRestSvc, processService);
		// add customized attributes
		addCustomAttributeToResource(erg, uri, tser, itemSvc);
		// add weight
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight"))) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
			// Weight is written whenever it is requested, with no range check on output.
			tser.addLiteral(property, new Integer(erg.getWeight()));
		}

		// add estimate
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:estimate")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:estimate"))) {
			// Only values of 0 or more are written. A value of -1 or lower leaves the property
			// out. For example, 0 is written and -1 is not.
			if (erg.getEstimate() > -1)
			{
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "estimate");
				tser.addLiteral(property, new Long(erg.getEstimate()));
			}
		}

		// add timeSpent
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:timeSpent")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:timeSpent"))) {
			if (erg.getTimeSpent() > -1)
			{
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "timeSpent");
				tser.addLiteral(property, new Long(erg.getTimeSpent()));
			}
		}
		
		// The phase handle is passed in a one-element array even when it is null. Null handling is
		// left to addTestScheduleToResource.
		ITestPhaseHandle phaseHandle = erg.getPhase();			

		addTestScheduleToResource(new ITestPhaseHandle[] { phaseHandle }, uri, tser,
				integrationSvc, contribSvc, itemSvc, processService, oslcService);

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:producesTestSuiteResult")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:producesTestSuiteResult"))) {
			// Finds every result group that belongs to this record in the project, passing false
			// for the service's boolean flag. Each group is emitted as producesTestSuiteResult.
			IExecutionResultGroupHandle[] handles = executionResultGroupService.findExecutionResultGroupWithTestSuiteExecutionRecord((ITestSuiteExecutionRecordHandle)erg.getItemHandle(),
					false, uri.getProjectAreaHandle());
			addTestSuiteResultProperties(handles, tser, uri, includeReifications, "rqm_qm:producesTestSuiteResult", 
					"http://galbenia.net/ns/qm/rqm#", "producesTestSuiteResult", oslcService);
		}		
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:currentTestSuiteResult")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:currentTestSuiteResult"))) {
			// The current result handle may be null. addTestSuiteResultProperties skips null
			// entries, so a record with no current result adds nothing.
			IExecutionResultGroupHandle[] handles = new IExecutionResultGroupHandle[] { erg.getCurrentResult(itemSvc) };
			addTestSuiteResultProperties(handles, tser, uri, includeReifications, "rqm_qm:currentTestSuiteResult", 
					"http://galbenia.net/ns/qm/rqm#", "currentTestSuiteResult", oslcService);
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:lastRollupResult")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:lastRollupResult"))) {
			// The last rollup result is fetched so that archived results can be left out. It is
			// emitted only when the handle exists, the item loads and it is not archived.
			IExecutionResultGroupHandle handle = erg.getLastRollupResult(itemSvc);
			IExecutionResultGroup rollupResult = null;
			if(handle != null){
				 rollupResult = (IExecutionResultGroup) getSubItemFromRepository(handle);
			}
			
			if (rollupResult != null && !rollupResult.isArchived()) {
				// getLastRollupResult is asked again here instead of reusing handle. Both calls
				// are passed the same item service.
				IExecutionResultGroupHandle[] handles = new IExecutionResultGroupHandle[] { erg.getLastRollupResult(itemSvc) };
				addTestSuiteResultProperties(handles, tser, uri, includeReifications, "rqm_qm:lastRollupResult",	
						"http://galbenia.net/ns/qm/rqm#", "lastRollupResult", oslcService);
			}
		}

		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:lastPassedTestSuiteResult")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:lastPassedTestSuiteResult"))) {
			// Asks for the latest result group of this record whose state id is PASSED. The block
			// below does the same with FAILED. A null handle becomes a one-element array that adds
			// nothing.
			IExecutionResultGroupHandle handle = executionResultGroupService.findLastExecutionResultGroupInTSERWithStateId((ITestSuiteExecutionRecordHandle)erg.getItemHandle(),
				    false, false, uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.PASSED.getId());
			IExecutionResultGroupHandle[] handles = new IExecutionResultGroupHandle[] { handle };
			addTestSuiteResultProperties(handles, tser, uri, includeReifications, "rqm_qm:lastPassedTestSuiteResult",
					"http://galbenia.net/ns/qm/rqm#", "lastPassedTestSuiteResult", oslcService);
		}
		
		if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:lastFailedTestSuiteResult")) 
				&& (select == null || select.isEmpty() || select.hasProperty("rqm_qm:lastFailedTestSuiteResult"))) {
			IExecutionResultGroupHandle handle = executionResultGroupService.findLastExecutionResultGroupInTSERWithStateId((ITestSuiteExecutionRecordHandle)erg.getItemHandle(),
				    false, false, uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.FAILED.getId());
			IExecutionResultGroupHandle[] handles = new IExecutionResultGroupHandle[] { handle };
			addTestSuiteResultProperties(handles, tser, uri, includeReifications, "rqm_qm:lastFailedTestSuiteResult",
					"http://galbenia.net/ns/qm/rqm#", "lastFailedTestSuiteResult", oslcService);
		}
	
		// When the request URI had no state id, the state of the record just rendered is stored on
		// it. The caller can then see which version the output came from.
		if(uri.getStateId() == null)
		{
			uri.setStateId(CommonUtils.resolveStateId(erg, itemSvc));
		}
		// Access context is added last and without the filter test.
		addProjectAccessContextToResource(uri, tser, processService);
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(),"TestSuiteExecutionRecordLifecycleManager.getConceptResource", System.currentTimeMillis() - start );

		// The returned resource belongs to the caller's model, which now holds every statement
		// added above, including those merged from nested result reads.
		return tser;
	}
	
	/**
	 * The short property set used for partial renderings: modified, description, identifier, title
	 * and created. A new list is built on every call, so callers may change it.
	 */
	public IOslcPropertyList getPartialPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty plist[] = {
				new OslcProperty("dcterms:modified"),
				new OslcProperty("dcterms:description"),
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("dcterms:title"),
				new OslcProperty("dcterms:created")};
				
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}
	
	/**
	 * Only identifier and modified are passed to the OSLC renderer. A new array is returned on
	 * each call.
	 */
	public String[] getPropertiesForOslcRenderer() {
		final String[] properties = { 
					"dcterms:identifier",
					"dcterms:modified"
				};
		 return properties;
	}

	/**
	 * Tests whether a prefixed name such as "dcterms:title" is one of the 34 names listed. The
	 * match is exact and case sensitive, and null or empty input returns false. isValidProperty
	 * also uses it: on create, a custom attribute is accepted as new only if its prefixed name is
	 * not one of these.
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		if (property != null && property.length() > 0) {
			if (property.equals("dcterms:title")
					|| property.equals("dcterms:description")
					|| property.equals("dcterms:identifier")
					|| property.equals("dcterms:creator")
					|| property.equals("dcterms:contributor")
					|| property.equals("foaf:name")
					|| property.equals("foaf:mbox")
					|| property.equals("foaf:nick")
					|| property.equals("dcterms:created")
					|| property.equals("dcterms:modified")
					|| property.equals("dcterms:relation")
					|| property.equals("rqm_qm:category")
					|| property.equals("rdf:type")
					|| property.equals("oslc:serviceProvider")
					|| property.equals("oslc:instanceShape")
					|| property.equals("oslc:shortId")
					|| property.equals("process:projectArea")
					|| property.equals("oslc_config:component")
					|| property.equals("acp:accessControl")
					|| property.equals("rqm_qm:producesTestSuiteResult")
					|| property.equals("rqm_qm:currentTestSuiteResult")
					|| property.equals("rqm_qm:lastRollupResult")
					|| property.equals("rqm_qm:lastPassedTestSuiteResult")
					|| property.equals("rqm_qm:lastFailedTestSuiteResult")
					|| property.equals("process:teamArea")
					|| property.equals("rqm_process:hasPriority")
					|| property.equals("rqm_qm:weight")
					|| property.equals("rqm_qm:estimate")
					|| property.equals("rqm_qm:timeSpent")
					|| property.equals("rqm_qm:testSchedule")
					|| property.equals("oslc_qm:runsOnTestEnvironment")
					|| property.equals("oslc_qm:reportsOnTestPlan")
					|| property.equals("rqm_qm:runsTestSuite")
					|| property.equals("acc:accessContext")) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a link property to the lifecycle manager of its target type. runsTestSuite goes to the
	 * versioned suite manager, reportsOnTestPlan to the versioned plan manager, and the five
	 * result properties to the execution result group manager. Any other name, null or empty
	 * returns null.
	 */
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property){
		IOslcLifecycleManager<?> propertyLifecycleManager = null;
		if (property != null && property.length() > 0) {
			IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
			
			if (property.equals("rqm_qm:runsTestSuite"))
				propertyLifecycleManager = oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
			else if (property.equals("oslc_qm:reportsOnTestPlan"))
				propertyLifecycleManager = oslcService.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
			else if (property.equals("rqm_qm:producesTestSuiteResult")
				|| property.equals("rqm_qm:currentTestSuiteResult")
				|| property.equals("rqm_qm:lastRollupResult")
				|| property.equals("rqm_qm:lastPassedTestSuiteResult")
				|| property.equals("rqm_qm:lastFailedTestSuiteResult"))
				propertyLifecycleManager = oslcService.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
		}
		return propertyLifecycleManager;
	}

	/**
	 * Creates a record from the statements about tser and returns the new record's resource URI,
	 * with its state id set. Simple fields come from one pass over tser's statements. Links,
	 * categories, priority, custom attributes and schedule come from dedicated lookups in the
	 * model. Exactly one rqm_qm:runsTestSuite is required, otherwise OslcInvalidXMLException is
	 * thrown. That check runs after the environment and plan lookups, so an inline plan is created
	 * before the suite count is checked.
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource tser) throws OslcLifecycleOperationException, TeamRepositoryException {
		
		Model model = tser.getModel();
		
		ITestSuiteExecutionRecordRestService tserRestSvc = (ITestSuiteExecutionRecordRestService) getService(ITestSuiteExecutionRecordRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);

		long start = System.currentTimeMillis();
		// The custom attribute set, prefix and namespace come from the request model.
		// isValidProperty may add new custom attribute names to this set, and the set is used
		// later when the attribute JSON is built.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);

		ITestSuiteExecutionRecordRestService.ParametersPostTSER params = new ITestSuiteExecutionRecordRestService.ParametersPostTSER();
		// Lists every statement whose subject is tser. Statements about nested inline resources
		// are not visited here.
		StmtIterator stmtIter = model.listStatements(tser, null, (RDFNode) null);
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();

			// Properties not accepted by isValidProperty are logged at info level and skipped, not
			// rejected. Acceptance matters only for the fields set inside this loop.
			if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
				getLog().info(
						Messages.getClientString("LifecycleManagerInvalidProperty",
								new Object[] { namespace + name }));
				continue;
			}
			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) {
					// getString requires a literal object. A title or description given as a
					// resource makes Jena throw instead of being skipped.
					params.name = stmt.getString();
				} else if ("description".equals(name)) {
					params.summary = stmt.getString();
				} else if ("contributor".equals(name)) {
					IContributorHandle contributor = getContributor(stmt);
					// The owner is sent as the contributor's UUID string.
					params.owner = contributor.getItemId().getUuidValue();
				}
			} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
				if ("weight".equals(name)) {
					// Integer.valueOf throws NumberFormatException for text such as "3.5". Because
					// valueOf never returns null, any weight that fails isValidWeight always ends
					// in OslcInvalidXMLException.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
						params.weight = weight;
					} else if (weight != null) {
						throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" }));
					}
				} else if ("estimate".equals(name)) {
					// Estimate and timeSpent are read as longs, so a decimal literal that Jena
					// cannot convert to a long causes an exception.
					params.estimate = stmt.getLong();					
				} else if ("timeSpent".equals(name)) {
					params.timeSpent = stmt.getLong();
				}
			}
		}
		
		// Categories are resolved from the resource against the project's category types,
		// independent of the statement loop above.
		List<String> categoryUuids =
				getCategoryUUIDs(tser, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc, integrationSvc, 
						(ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
		
		if (categoryUuids.size() > 0) {
			// The UUIDs are joined with commas. For example, [a, b] becomes "a,b". With no
			// categories, params.categories stays unset.
			params.categories = StringUtils.join(categoryUuids.iterator(), ',');
		}
		
		// At most one test environment is allowed, and it must be a URI that the OSLC service
		// parses as a RESOURCE request. Only its item UUID string is kept.
		Property p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
		List<Statement> envStatements = model.listStatements(tser, p, (RDFNode) null).toList();
		if (envStatements.size() > 0) {
			if (envStatements.size() > 1)
				throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:runsOnTestEnvironment");
			Statement stmt = (Statement) envStatements.get(0);
			RDFNode testEnvNode = stmt.getObject();
			if (!testEnvNode.isURIResource())
				throw new OslcInvalidXMLException("Test Environment not specified as valid URI");
			String testEnvUriStr = stmt.getResource().getURI();
			IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
			if (testEnvUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
				throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
			params.envConfigItemId = testEnvUri.getItemId().getUuidValue();
		}

		// At most one test plan is allowed. A URI must be a RESOURCE request. A blank or inline
		// node is first created as a new test plan through the plan factory URI of this project,
		// and the new plan's id is used.
		p = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
		List<Statement> planStatements = model.listStatements(tser, p, (RDFNode) null).toList();
		if (planStatements.size() > 0) {
			if (planStatements.size() > 1)
				throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestPlan");		
			
			Statement stmt = (Statement) planStatements.get(0);
			RDFNode planObject = stmt.getObject();
			IOslcServiceUri planUri;
			if (planObject.isURIResource()) {
				String planUriStr = stmt.getResource().getURI();
				planUri = oslcService.createUri(planUriStr);
				if (planUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
					throw new OslcInvalidXMLException("invalid TestPlan link " + planUri);
			} else {
				IOslcLifecycleManager testPlanLifecycleManager = oslcService.getLifecycleManager(VersionedTestPlan.ITEM_TYPE);
				IOslcServiceUri planFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE);
				planUri = testPlanLifecycleManager.create(planFactoryUri, planObject.asResource());
			}
			// The plan is sent as the item id object, while the environment above is sent as a
			// UUID string.
			params.versionedTestPlanItemId = planUri.getItemId();
		}
		// Everything from here to the REST call runs only when exactly one suite statement exists.
		// Zero or several end in the else branch.
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "runsTestSuite");
		List<Statement> testSuiteStatements = model.listStatements(tser, p, (RDFNode) null).toList();
		if (testSuiteStatements.size() == 1) {			
			Statement stmt = (Statement) testSuiteStatements.get(0);
			RDFNode testSuiteObject = stmt.getObject();
			IOslcServiceUri testSuiteUri;
			// The suite can be linked by URI or created inline, in the same way as the test plan.
			if (testSuiteObject.isURIResource()) {
				String testSuiteUriStr = stmt.getResource().getURI();
				testSuiteUri = oslcService.createUri(testSuiteUriStr);
				if (testSuiteUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
					throw new OslcInvalidXMLException("invalid TestSuite link " + testSuiteUri);
			} else {
				IOslcLifecycleManager testSuiteLifecycleManager = oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
				IOslcServiceUri testSuiteFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE);
				testSuiteUri = testSuiteLifecycleManager.create(testSuiteFactoryUri, testSuiteObject.asResource());
			}
			params.suiteVersionableItemId = testSuiteUri.getItemId();

			// The team area is optional. Without one, params.teamArea stays unset.
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, tser, model, repositoryItemService);
			if (teamAreaHandle != null)
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
			
			// An explicit priority in the request wins. Otherwise the project's default priority
			// is asked for with null returns allowed, and a null result leaves executionPriority
			// unset.
			String priorityId = getPriorityId(uri, model, tser, priorityConfigRestSvc);
			if (priorityId == null) {
				IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
				paramsGetConfig.projectArea = uri.getProjectAreaHandle()
						.getItemId().getUuidValue();
				paramsGetConfig.isNullReturnSupported = true;
				ArtifactPriorityDTO priorityDTO = priorityConfigRestSvc
						.getDefaultPriority(paramsGetConfig);
				// the default priority may be absent since null returns are allowed
				if (priorityDTO != null)
					params.executionPriority = priorityDTO.getId();
			} else {
				params.executionPriority = priorityId;
			}

			// The attribute JSON is built with the set filled during validation, so new custom
			// attributes accepted by isValidProperty are included.
			params.customAttributesJson = getCustomAttributeJSON(uri, model, tser, ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL,
					attrRestSvc, customAttrPropsSet);
			
			// Several schedules may resolve, but only the first phase UUID is sent.
			List<String> phaseUUIDs = getTestScheduleUUIDs(uri, tser, model, true, 
					querySvc, integrationSvc, processService, oslcService, repositoryItemService);

			if (!phaseUUIDs.isEmpty()) {
				params.testPhaseItemId = phaseUUIDs.get(0);
			}
			
			// At most one current result is allowed. It is taken by URI, or created inline through
			// the result group lifecycle manager, as with plan and suite.
			p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentTestSuiteResult");
			List<Statement> curTsrStatements = model.listStatements(tser, p, (RDFNode) null).toList();
			if (curTsrStatements.size() > 0) {
				if (curTsrStatements.size() > 1)
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:currentTestSuiteResult");		
				
				Statement curTsrStmt = (Statement) curTsrStatements.get(0);
				RDFNode curTsrObj = curTsrStmt.getObject();
				IOslcServiceUri curTsrUri;
				if (curTsrObj.isURIResource()) {
					String curTsrUriStr = curTsrStmt.getResource().getURI();
					curTsrUri = oslcService.createUri(curTsrUriStr);
					if (curTsrUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestSuiteResult link " + curTsrUri);
				} else {
					IOslcLifecycleManager testSuiteResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
					IOslcServiceUri testSuiteResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE);
					curTsrUri = testSuiteResultLifecycleManager.create(testSuiteResultFactoryUri, curTsrObj.asResource());
				}
				params.currentResultGroup = curTsrUri.getItemId();
			}

			params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			// newTestExecutionSuite is true here and false in update. The same REST call serves
			// both operations.
			params.newTestExecutionSuite = true;

			ITestSuiteExecutionRecord testSuiteExecRecord = null;
			try {
				testSuiteExecRecord = tserRestSvc.postTestSuiteExecutionRecordEx(params);
			}catch(DuplicateResourceException e){
				ITestSuiteExecutionRecord existingTSER = (ITestSuiteExecutionRecord) e.getItem();				
				IOslcServiceUri alreadyExistUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), ITestSuiteExecutionRecord.ITEM_TYPE, existingTSER.getItemId());
				throw new OslcResourceAlreadyExistException(existingTSER.getItemType().getName(), alreadyExistUri);
			}
			IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), ITestSuiteExecutionRecord.ITEM_TYPE, testSuiteExecRecord.getItemId());
			
			// The returned URI carries the state id of the record just created.
			newUri.setStateId(CommonUtils.resolveStateId(testSuiteExecRecord, repositoryItemService));
			if (PerfLog.isOslcEnabled())
				PerfLog.log_oslc(getResourceType(),"TestSuiteExecutionRecordLifecycleManager.create", System.currentTimeMillis() - start );
			return newUri;
		} else {
			throw new OslcInvalidXMLException("Must be exactly one property: rqm_qm:runsTestSuite");
		}
	}

	/**
	 * Delete archives the record instead of removing it, by posting archive = true with the
	 * record's item id. The record is loaded first, so an unknown id throws ItemNotFoundException
	 * before any REST call.
	 */
	public void delete(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		ITestSuiteExecutionRecordRestService tserRestSvc = (ITestSuiteExecutionRecordRestService) getService(ITestSuiteExecutionRecordRestService.class);
		long start = System.currentTimeMillis();
		ITestSuiteExecutionRecord tser = getTestSuiteExecutionRecord(uri);		
		ITestSuiteExecutionRecordRestService.ParamsArchiveTSER params = new ITestSuiteExecutionRecordRestService.ParamsArchiveTSER();
		params.archive = true;
		params.uuid_ts = tser.getItemId();
		tserRestSvc.postArchiveTestSuiteExecutionRecord(params);
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(),"TestSuiteExecutionRecordLifecycleManager.delete", System.currentTimeMillis() - start );
	}
	
	/**
	 * Returns the state id of the record the URI names. Only RESOURCE URIs are accepted. The
	 * record is loaded with the URI's own state id, so a URI without one yields the latest state.
	 */
	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
			throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestSuiteExecutionRecord tser = getTestSuiteExecutionRecord(uri);
		return CommonUtils.resolveStateId(tser, repositoryItemService);
	}

	/**
	 * Builds a new query support object on every call, rooted at the execution record query model
	 * and given the services it needs.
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
		
		return new TestSuiteExecutionRecordQuerySupport(BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT, oslcService, contributorService, 
				linkService, integrationService, priorityConfigRestSvc, processService, attrRestSvc, itemSvc);
	}

	/**
	 * Applies changes from tser to the existing record and returns tser itself. Only statements
	 * that differ from the current rendering are applied, and each group is applied only when the
	 * property list is empty or names it. Because propertyList methods are called without a null
	 * check, the URI must carry a non-null property list. A post is always made: with no effective
	 * change it only advances the state.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource tser) throws OslcLifecycleOperationException, TeamRepositoryException 
	{		
		ITestSuiteExecutionRecordRestService tserRestSvc = (ITestSuiteExecutionRecordRestService) getService(ITestSuiteExecutionRecordRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IArtifactPriorityConfigRestService priorityConfigRestSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		long start = System.currentTimeMillis();

		Model model = tser.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();		
		// Checks the requested property list against the request model before any read-only or
		// diff handling.
		validatePropertyList(uri, propertyList, model);
		
		// Read-only names are only logged below. The statement loop reads no statements for them,
		// so a client value for these names has no effect.
		String[] readOnlyProperties = { "dcterms:created", "dcterms:creator",
					"dcterms:identifier", "dcterms:modified", "dcterms:relation", "rdf:type",
					"acp:accessControl", "acc:accessContext", "oslc:instanceShape",					
					"oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex",
					"process:projectArea", "oslc_config:component", 
					"rqm_qm:producesTestSuiteResult",
					"rqm_qm:lastPassedTestSuiteResult", "rqm_qm:lastFailedTestSuiteResult"
				};

		for (int i = 0; i < readOnlyProperties.length; i++) {
			if (propertyList.hasProperty(readOnlyProperties[i]))
				getLog().info(
						Messages.getClientString(
								"LifecycleManagerReadOnlyProperty",
								new Object[] { readOnlyProperties[i] }));
		}

		boolean resourceModified = false;
		// Current state of the record, rendered with reifications. It is compared with the request
		// to find what changed.
		Resource currentTser = read(uri, true);
		Model currentTserModel = currentTser.getModel();		
		// diffModel holds statements present only in the request (new or changed values), and
		// reverseDiffModel holds statements present only in the current rendering (old or removed
		// values). If the title changes from "A" to "B", diffModel has title "B" and
		// reverseDiffModel has title "A".
		Model diffModel = model.difference(currentTserModel);
		Model reverseDiffModel = currentTserModel.difference(model);

		// The diff model starts without prefixes. Default prefixes are set, then request prefixes
		// not yet present are copied. Prefix-based lookups such as custom attribute names then
		// work on the diff model.
		RdfUtils.setDefaultNSValues(diffModel);
		for (String prefix : model.getNsPrefixMap().keySet())
			if (!diffModel.getNsPrefixMap().containsKey(prefix))
				diffModel.setNsPrefix(prefix, (String) model.getNsPrefixMap().get(prefix));

		// Custom attributes are taken from the diff model, so only changed attributes are found
		// here.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);
		ITestSuiteExecutionRecordRestService.ParametersPostTSER params = new ITestSuiteExecutionRecordRestService.ParametersPostTSER();
		StmtIterator stmtIter = diffModel.listStatements(tser, null, (RDFNode) null);
		
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement) stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			
			// checkProperty decides which changed statements the loop may handle. Others are
			// skipped without a log entry.
			if(! checkProperty(diffModel, property, customAttrPropsSet)) {
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				// Each field is set only when it changed and the property list is empty or names
				// it. Setting a field marks the resource as modified, which decides
				// incrementStateOnly at the end.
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
					// Same weight rule as in create: non-numeric text throws
					// NumberFormatException, and a number that fails isValidWeight throws
					// OslcInvalidXMLException.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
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
		
		// The stored record is needed for the category comparison and for its current process
		// area.
		ITestSuiteExecutionRecord erg = getTestSuiteExecutionRecord(uri);
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
			// Categories are compared with those on the record. With additions, only the added
			// UUIDs are joined and sent. With only removals, an empty string is sent. For example,
			// adding x sends "x", while removing y alone sends "".
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(erg, tser, uri.getProjectAreaHandle(), uri.getItemType().getName(), 
					querySvc, integrationSvc,(ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
			if (details.addUUIDs.length > 0)
				params.categories = StringUtils.join(details.addUUIDs, ',');
			else if (details.removeUUIDs.length > 0) 
				params.categories = "";
			if (details.isAddedOrRemoved)
				resourceModified = true;
		}
		// Environment, plan and suite are read from the diff model, so a link equal to the stored
		// one yields no statement and is not sent again.
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) {
			Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
			List<Statement> envStatements = diffModel.listStatements(tser, p, (RDFNode) null).toList();
			if (envStatements.size() > 0) {
				// Two differing environment statements are rejected even if only one of them is
				// new.
				if (envStatements.size() > 1)
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:runsOnTestEnvironment");
				Statement stmt = (Statement) envStatements.get(0);
				RDFNode testEnvNode = stmt.getObject();
				if (!testEnvNode.isURIResource())
					throw new OslcInvalidXMLException("Test Environment not specified as valid URI");
				String testEnvUriStr = stmt.getResource().getURI();
				IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
				if (testEnvUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
					throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
				params.envConfigItemId = testEnvUri.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) {
			Property p = diffModel.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
			List<Statement> planStatements = diffModel.listStatements(tser, p, (RDFNode) null).toList();
			if (planStatements.size() > 0) {
				if (planStatements.size() > 1)
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestPlan");		
				Statement stmt = (Statement) planStatements.get(0);
				RDFNode planObject = stmt.getObject();
				IOslcServiceUri planUri;
				if (planObject.isURIResource()) {
					String planUriStr = stmt.getResource().getURI();
					planUri = oslcService.createUri(planUriStr);
					if (planUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestPlan link " + planUri);
				} else {
					IOslcLifecycleManager testPlanLifecycleManager = oslcService.getLifecycleManager(VersionedTestPlan.ITEM_TYPE);
					IOslcServiceUri planFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), VersionedTestPlan.ITEM_TYPE);
					// An inline plan node in the diff is created as a new plan before the update
					// is posted, as in create.
					planUri = testPlanLifecycleManager.create(planFactoryUri, planObject.asResource());
				}
				params.versionedTestPlanItemId = planUri.getItemId();	
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:runsTestSuite")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "runsTestSuite");
			List<Statement> suiteStatements = diffModel.listStatements(tser, p, (RDFNode) null).toList();
			if (suiteStatements.size() > 0) {
				// Unlike create, update allows zero suite statements, meaning the suite is left
				// unchanged. More than one differing statement is rejected.
				if (suiteStatements.size() > 1)
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:runsTestSuite");
				Statement stmt = (Statement) suiteStatements.get(0);
				RDFNode suiteObject = stmt.getObject();
				IOslcServiceUri suiteUri;
				if (suiteObject.isURIResource()) {
					String suiteUriStr = stmt.getResource().getURI();
					suiteUri = oslcService.createUri(suiteUriStr);
					if (suiteUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestSuite link " + suiteUri);
				} else {
					IOslcLifecycleManager testSuiteLifecycleManager = oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
					IOslcServiceUri suiteFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestSuite.ITEM_TYPE);
					suiteUri = testSuiteLifecycleManager.create(suiteFactoryUri, suiteObject.asResource());
				}
				params.suiteVersionableItemId = suiteUri.getItemId();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) {
			// A null or empty priority id leaves the execution priority unchanged.
			String priority = getPriorityId(uri, diffModel, tser, priorityConfigRestSvc);
			if(priority != null && !priority.isEmpty()) {
				params.executionPriority = priority;
				resourceModified = true;
			}
		}
		
		Set<String> modifiedAttributes = null;
		// With a property list, only custom attributes it names are considered. With an empty
		// list, every changed custom attribute found in the diff is considered.
		if (!propertyList.isEmpty()) {
		  modifiedAttributes = new HashSet<String>();
		  for (String attributeKey : customAttrPropsSet) {
		      if (propertyList.hasProperty(attributeKey)) {
		          modifiedAttributes.add(attributeKey);
		      }
		  }
		} else {
		  modifiedAttributes = customAttrPropsSet;
		}
		
		if (!modifiedAttributes.isEmpty()) {
			// Added or changed values come from the diff and removed or old values from the
			// reverse diff. When either is non-empty, the full current attribute list is rebuilt
			// from the current rendering: removals are applied first, then additions are merged
			// in, and an empty result is sent as "".
			JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, tser, ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL, attrRestSvc,
		    modifiedAttributes);
			JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel, tser, ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL, attrRestSvc,
		    modifiedAttributes);
			
			if(addedUpdatedCustomAttributesJSONArray.isEmpty() == false || removedUpdatedCustomAttributesJSONArray.isEmpty() == false) {
				JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTserModel, tser, ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL, attrRestSvc,
			    customAttrPropsSet);
				removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
				mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);
				params.customAttributesJson = customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : "";
				resourceModified = true;
			}
		}
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule")) {
			List<String> phaseUUIDs = getTestScheduleUUIDs(uri, tser, diffModel, true, 
					querySvc, integrationSvc, processService, oslcService, repositoryItemService);
			if (!phaseUUIDs.isEmpty()) {
				params.testPhaseItemId = phaseUUIDs.get(0);
				resourceModified = true;
			}
		}
		
		// The record's existing team area is always copied into params. A record owned by the
		// project area itself, not a team area, gets none here. A team area in the request
		// overrides it below.
		if(erg.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
			params.teamArea = erg.getProcessArea().getItemId().getUuidValue();
		}
		
		if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) {
			// getTeamArea reads the diff model, so an unchanged team area returns null and the
			// copied value above is kept.
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, tser, diffModel, repositoryItemService);
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();	
				resourceModified = true;
			} 
		}	
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:currentTestSuiteResult")) {
			Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "currentTestSuiteResult");
			// Statements are listed from the diff model. The property object comes from the
			// request model, but Jena matches properties by URI, so this works.
			List<Statement> curTsrStatements = diffModel.listStatements(tser, p, (RDFNode) null).toList();
			if (curTsrStatements.size() > 0) {
				if (curTsrStatements.size() > 1)
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:currentTestSuiteResult");		
				
				Statement stmt = (Statement) curTsrStatements.get(0);
				RDFNode curTsrObj = stmt.getObject();
				IOslcServiceUri curTsrUri;
				if (curTsrObj.isURIResource()) {
					String curTsrUriStr = stmt.getResource().getURI();
					curTsrUri = oslcService.createUri(curTsrUriStr);
					if (curTsrUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestSuiteResult link " + curTsrUri);
				} else {
					IOslcLifecycleManager testSuiteResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
					IOslcServiceUri testSuiteResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE);
					curTsrUri = testSuiteResultLifecycleManager.create(testSuiteResultFactoryUri, curTsrObj.asResource());
				}
				params.currentResultGroup = curTsrUri.getItemId();
				resourceModified = true;
			}
		}	
		
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		params.newTestExecutionSuite = false;
		// The record to update is named by the URI's item id, not by anything in the request body.
		params.itemId = uri.getItemId().getUuidValue();
		
		// The client's state id is sent when present. Otherwise the current state id is fetched so
		// the post names the latest state.
		if(uri.getStateId() != null)
		{
			params.stateId = uri.getStateId();
		}
		else
		{
			params.stateId = getCurrentStateId(uri);
		}
		// When no group above set a field, the post only advances the record's state.
		params.incrementStateOnly = !resourceModified;
		erg = tserRestSvc.postTestSuiteExecutionRecordEx(params);
		
		// The URI gets the state id produced by this post, for the caller to return.
		uri.setStateId(CommonUtils.resolveStateId(erg, repositoryItemService));
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(),"TestSuiteExecutionRecordLifecycleManager.update", System.currentTimeMillis() - start );
		
		// Returns the request resource as given, not a fresh rendering of the updated record.
		return tser;
	}

	/**
	 * Loads the record to get its numeric id and builds the same reportable URL that
	 * getConceptResource emits as dcterms:relation.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri)
			throws TeamRepositoryException {
		return createReportableResourceUrl(uri, getTestSuiteExecutionRecord(uri).getId());
	}
	
	/**
	 * Builds a handle from the URI's item id and state id and loads the record. A null state id is
	 * passed through to createItemHandle as it is.
	 */
	private ITestSuiteExecutionRecord getTestSuiteExecutionRecord(
			IOslcServiceUri uri) throws TeamRepositoryException {
		ITestSuiteExecutionRecordHandle tserh= (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
				.createItemHandle(uri.getItemId(), uri.getStateId());
		
		ITestSuiteExecutionRecord tser = null;
		try {
			tser = (ITestSuiteExecutionRecord) getItemFromRepository(tserh);
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}

		// A missing item becomes ItemNotFoundException, so callers never receive null.
		if (tser == null) {
			throw new ItemNotFoundException("TestSuiteExecutionRecord not found with item id " + uri.getItemId());
		}

		return tser;
	}

	/**
	 * Decides whether create's statement loop handles or skips a property, by namespace URI and
	 * local name. Any local name in the RDF namespace is accepted. Only the listed names are
	 * accepted in the other fixed namespaces. Dedicated lookups after the loop read links,
	 * category, schedule, priority and team area from the model regardless of this result.
	 */
	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
			String customAttributeNSPrefix, String customAttributeNS) {
		boolean validProperty = false;
		String namespace = p.getNameSpace();
		String name = p.getLocalName();

		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name) || "description".equals(name) 
					|| "contributor".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("runsOnTestEnvironment".equals(name) || "reportsOnTestPlan".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
			if ("category".equals(name) || "runsOnDeployment".equals(name) || "weight".equals(name) || "estimate".equals(name) || "timeSpent".equals(name)
					|| "testSchedule".equals(name) 
					|| "runsTestSuite".equals(name) || "currentTestSuiteResult".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {			
			if ("hasPriority".equals(name)) 
				validProperty = true;	
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("projectArea".equals(name) || "teamArea".equals(name)) {
				validProperty = true;
			}	
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			validProperty = true;
		} else if (customAttributeNS.equals(namespace)) {
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(':');
			fullPropName.append(name);
			
			if (customAttrPropsSet.contains(fullPropName.toString())) {
				// Only when isCreate is true, an unknown custom attribute that is not a supported
				// built-in name is added to the caller's set and accepted. This changes the set
				// that create later passes to getCustomAttributeJSON.
				validProperty = true;
			} else if (isCreate && !isSupportedProperty(fullPropName.toString())) {
				// CREATE: can have a property not already included in shape, just add it to set				
				customAttrPropsSet.add(fullPropName.toString());
				validProperty = true;
			}				
		}
		return validProperty;
	}
	
	/**
	 * Gives shared helpers the OSLC service, looked up by the QM service interface, as every other
	 * method here does.
	 */
	protected IOslcService getOslcService() {
		return (IOslcService) getService(IOslcQmService.class);
	}
	
	/**
	 * Adds one link per non-null handle under the given property, where property is the prefixed
	 * name and propertyNS/propertyName form the predicate. A null array adds nothing. When the
	 * request has nested properties or nested selects for that property, for example
	 * rqm_qm:currentTestSuiteResult{dcterms:title}, each result is read in full through the result
	 * group lifecycle manager and its statements are merged into this model.
	 */
	private void addTestSuiteResultProperties(IExecutionResultGroupHandle[] handles, Resource resource, IOslcServiceUri uri, boolean includeReifications, 
		String property, String propertyNS, String propertyName, IOslcService oslcService) throws TeamRepositoryException {

		if (handles == null)
			return;

		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		Model model = resource.getModel();
		IOslcLifecycleManager testSuiteResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
		// Nested filters are looked up by the prefixed property name. Either may be null when the
		// request has no filter or no entry for this property.
		IOslcProperty oslcProperty = propertyList == null ? null : propertyList.getProperty(property);
		IOslcPropertyList nestedProperties = oslcProperty == null ? null : oslcProperty.getNestedProperties();	
		IOslcProperty oslcSelect = select == null ? null : select.getProperty(property);
		IOslcPropertyList nestedSelects = oslcSelect == null ? null : oslcSelect.getNestedProperties();	
		
		for (IExecutionResultGroupHandle handle : handles) {
			if (handle != null) {
				Property executionResultProperty = model.createProperty(propertyNS, propertyName);
				IOslcServiceUri ergUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IExecutionResultGroup.ITEM_TYPE, handle.getItemId());
				Resource ergResource = null;
				// Without nested filters, only a bare URI resource is linked and the result is not
				// loaded.
				if (nestedProperties == null && nestedSelects == null) {
					ergResource = model.createResource(ergUri.toString());
				} else {
					// The nested filters are carried on the result's URI, so the result manager
					// applies them to its own rendering.
					ergUri.setPropertyList(nestedProperties);
					ergUri.setSelect(nestedSelects);
					ergResource = (Resource)testSuiteResultLifecycleManager.read(ergUri, includeReifications);
					// The nested read fills its own model, so its statements are copied into this
					// model to appear in the same response.
					model.add(ergResource.getModel());
				}
				resource.addProperty(executionResultProperty, ergResource);
			}
		}
	}
}
