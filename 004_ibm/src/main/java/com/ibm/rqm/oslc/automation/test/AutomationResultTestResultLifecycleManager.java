/*
 * Exposes automation results as OSLC Automation resources backed by execution results, converting
 * between Jena RDF models and execution-result service calls. create and update walk the
 * statements of an incoming resource, validate each supported property, and fill one
 * ParamsPostExecResult before a single post to the execution result REST service. read fetches the
 * stored result and builds an RDF resource, emitting each property only when both the property
 * list and the select list allow it. delete archives the result and then removes its
 * change-request links, and getResourceShape describes the same properties as an OSLC resource
 * shape. Whether PLE is enabled in the project area decides whether
 * oslc_qm:affectedByChangeRequest is offered, read or accepted.
 */
package com.ibm.rqm.oslc.automation.test;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.defects.common.internal.rest.dto.WorkItemReference;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService.ParamsPostExecResult;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService.ParamsPostUpdateStepResult;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.handler.RichText;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcServiceUri.RequestType;
import com.ibm.rqm.oslc.common.IOslcTestAutomationService;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.AutomationOslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.ItemArchivedDeletedException;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager whose resource representation is a Jena Resource. It keeps no mutable state of
 * its own; every method looks up the services it needs through getService at call time.
 */
public class AutomationResultTestResultLifecycleManager extends
		AbstractOslcLifecycleManager<Resource>{
	/**
	 * These punctuation constants are used only by toResultDetailSectionJson, which assembles its
	 * JSON text by hand rather than through a JSON library.
	 */
	private static final String COMMA = ","; //$NON-NLS-1$

	private static final String LEFT_SQUARE_BRACKET = "["; //$NON-NLS-1$

	private static final String RIGHT_SQUARE_BRACKET = "]"; //$NON-NLS-1$

	private static final String LEFT_CURLY_BRACKET = "{"; //$NON-NLS-1$

	private static final String RIGHT_CURLY_BRACKET = "}"; //$NON-NLS-1$

	private static final String QUOT = "\""; //$NON-NLS-1$

	/**
	 * Automation results delegate no property to a nested lifecycle manager, so every property
	 * name maps to null.
	 */
	@Override
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(
			String property) {
				return null;	
	}

	/**
	 * Builds the resource shape by adding one shape property per supported RDF property to a fresh
	 * shape resource, then returns the model that holds all of those statements. Read-only
	 * properties are added only on request, category and custom-attribute shape properties come
	 * from the project area's configuration, and the change-request property depends on PLE.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		IOslcQmService qmOslcSvc = getService(IOslcQmService.class);
		ICategoryTypeRestService categoryTypeRestService = getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = getService(ICategoryRestService.class);
		IIntegrationService integrationService = getService(IIntegrationService.class);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		IProcessServerService processService = getService(IProcessServerService.class);
		// Create the Test Result resource
		Resource resourceShapeResource = createResourceShapeResource(
				resourceShapeUri, true);
		
		// Computed once before any property is added because it decides, further down, whether
		// oslc_qm:affectedByChangeRequest appears in the shape at all.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);

		// Only properties the server sets itself (identifier, dates, links to the provider and
		// shape, test plan, access control, state and order index) sit in this block, so a shape
		// requested without read-only properties lists just what a client may write.
		if (includeReadOnlyProperties) {			
			createResourceShapeProperty(true,
					resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string", null, null, true);			
			createResourceShapeProperty(true,
					resourceShapeResource, "dcterms:created", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");			
			createResourceShapeProperty(true,
					resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");			
			createResourceShapeProperty(true,
					resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many",
					true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); 
			createResourceShapeProperty(true,
					resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many",
					true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", 
					"http://open-services.net/ns/auto#AutomationResult", true);
			createResourceShapeProperty(true,
					resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many",
					true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true,
					"http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(true,
					resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true,
					"http://open-services.net/ns/core#ResourceShape");
			// The range of reportsOnTestPlan is the test plan shape of the same project area,
			// resolved through the quality-management OSLC service rather than the automation
			// service.
			createResourceShapeProperty(true,
					resourceShapeResource, "oslc_qm:reportsOnTestPlan",
					"http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestPlan", false,
					qmOslcSvc.createResourceShapeUri(
									resourceShapeUri.getProjectAreaHandle(),
									IVersionedTestPlan.ITEM_TYPE));
			createResourceShapeProperty(true,
					resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					null, true);
			createResourceShapeProperty(true,
					resourceShapeResource, "oslc_auto:state", "http://open-services.net/ns/core#Exactly-one",
					false, "http://open-services.net/ns/core#Resource");
			createResourceShapeProperty(true,
					resourceShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Zero-or-one",
					true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true);

		}
		

		// The properties from here on are included whether or not read-only properties were
		// requested.
		createResourceShapeProperty(true,
				resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_auto:startTime", "http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#dateTime");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_auto:endTime", "http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#dateTime");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_auto:attachment", "http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_auto:executedOnMachine", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference");

		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_auto:contribution", "http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_auto:verdict", "http://open-services.net/ns/core#Exactly-one", false,
				"http://open-services.net/ns/core#Resource");
		// Category shape properties are generated from the category types that apply to execution
		// results in this project area, so the shape can differ between project areas.
		createCategoryShapeProperty(resourceShapeResource, resourceShapeUri,
				IExecutionResult.ITEM_TYPE, categoryTypeRestService,
				categoryRestService, integrationService, itemService,
				qmOslcSvc, processService);

		// With PLE enabled the change-request link is left out of the shape; create and update
		// check for it separately and read only logs that it is unsupported.
		if (!isPleEnabledOnProjArea) {
		    createResourceShapeProperty(true,
					resourceShapeResource, "oslc_qm:affectedByChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/cm#ChangeRequest", false,
					"http://open-services.net/ns/cm#ChangeRequest");
		}
		
		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_qm:executesTestScript",
				"http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestScript", false,
				qmOslcSvc.createResourceShapeUri(
								resourceShapeUri.getProjectAreaHandle(),
								IVersionedExecutionScript.ITEM_TYPE));

		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_qm:reportsOnTestCase",
				"http://open-services.net/ns/core#Exactly-one", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", "http://open-services.net/ns/qm#TestCase", false,
				qmOslcSvc.createResourceShapeUri(
								resourceShapeUri.getProjectAreaHandle(),
								IVersionedTestCase.ITEM_TYPE));

		// Automation request and automation plan shapes are built with this manager's own
		// createResourceShapeUri, while test script and test case shapes above come from the
		// quality-management service.
		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_auto:producedByAutomationRequest",
				"http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", "http://open-services.net/ns/auto#AutomationRequest", false,
				createResourceShapeUri(
								resourceShapeUri.getProjectAreaHandle(),
								IExecutionRequest.ITEM_TYPE));
		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_auto:reportsOnAutomationPlan",
				"http://open-services.net/ns/core#Zero-or-one", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either", "http://open-services.net/ns/auto#AutomationPlan", false,
				createResourceShapeUri(
								resourceShapeUri.getProjectAreaHandle(),
								ITestcaseExecutionRecord.ITEM_TYPE));
		
		// Output parameters are inline ParameterInstance resources; create passes the matching
		// statements to AutomationOslcUtils.getOutputParameters to turn them into variable
		// properties.
		createResourceShapeProperty(true,
				resourceShapeResource, "oslc_auto:outputParameter",
				"http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Inline", "http://open-services.net/ns/auto#ParameterInstance", false,
				"http://open-services.net/ns/auto#ParameterInstance");

		// The point counters and weight are plain optional integers here; create and update reject
		// a value given more than once or not given as a literal.
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsAttempted", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsBlocked", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsFailed", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsInconclusive", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsPassed", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsDeferred", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsSkipped", "http://open-services.net/ns/core#Zero-or-one",
				false, "http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:pointsPermFailed",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#integer");
		createResourceShapeProperty(true,
				resourceShapeResource, "rqm_qm:weight",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#integer");

		// Custom attributes defined for this item type are appended last, after all fixed
		// properties.
		createCustomAttributesResourceShapeProperties(true, resourceShapeUri,
				resourceShapeResource, getService(ICustomAttributeRestService.class));

		// The shape resource and all its property descriptions live in one model, so returning
		// that model returns the whole shape.
		return resourceShapeResource.getModel();
	}

	/**
	 * Creates a new execution result from an OSLC automation result. Required inputs are exactly
	 * one automation plan, exactly one automation request and exactly one test case; everything
	 * else is optional. After the result is posted, the automation request is updated to reference
	 * it and change-request links are reconciled. Returns the new resource URI with its state id
	 * set.
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource automationResult)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionResultRestService testresultRestSvc = getService(IExecutionResultRestService.class);
		IOslcService oslcQmService = getService(IOslcQmService.class);
		IOslcService oslcAutoService = getOslcService();
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		IIntegrationService integrationSvc = getService(IIntegrationService.class);
		IQueryService querySvc = getService(IQueryService.class);

		Model model = automationResult.getModel();

		// Constructing ParamsPostExecResult
		ParamsPostExecResult params = new ParamsPostExecResult();
		// A first pass over every statement whose subject is the incoming resource picks up the
		// simple scalar fields; the linked resources are looked up one property at a time after
		// the loop.
		StmtIterator stmtIter = model.listStatements(automationResult, null,
				(RDFNode) null);
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			// Unknown properties are logged and skipped rather than rejected, so a client can send
			// extra triples without failing the create.
			if (!isValidProperty(property)) {
				getLog().info(
						Messages.getClientString("LifecycleManagerInvalidProperty", //$NON-NLS-1$
								new Object[]{ new StringBuilder(String.valueOf(namespace)).append(name).toString()}));
				continue;
			}

			// Namespaces are compared as full URIs, so a property counts only when both its
			// namespace and its local name match exactly.
			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) { //$NON-NLS-1$
					params.name = stmt.getString();
				}
			} else if ("http://open-services.net/ns/auto#".equals(namespace)) {
				if ("verdict".equals(name)) { //$NON-NLS-1$
					// The verdict is given as a resource whose URI is mapped to an internal
					// verdict id.
					params.state = AutomationOslcUtils.AutomationVerdict
							.getVerdictIdByAutoVerdictURI(stmt.getResource()
									.getURI());
				} else if ("contribution".equals(name)) { //$NON-NLS-1$
					// The contribution literal is stored as a custom rich-text detail section,
					// converted to the JSON form the execution result service takes.
					params.sectionJsonString = toResultDetailSectionJson(stmt.getString());

				}
			} else if ("http://galbenia.net/ns/auto/rqm#".equals(namespace)) {
				// Dates arrive as XML date strings; Util.parseDate turns them into dates and
				// getTime stores epoch milliseconds.
				if ("startTime".equals(name)) { //$NON-NLS-1$
					String xmlStartDate = stmt.getString();
					params.startTime = Util.parseDate(xmlStartDate).getTime();
				} else if ("endTime".equals(name)) { //$NON-NLS-1$
					String xmlEndDate = stmt.getString();
					params.endTime = Util.parseDate(xmlEndDate).getTime();
				}
			}
			
			
			// Runs for every valid property, including ones the branches above ignore, so an
			// unsupported link type is caught even when no field is set from it.
			checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
			
		}

		// Automation plan handling: none throws, more than one throws, and a literal value or a
		// URI that does not address a single resource throws too.
		Property p = model.createProperty("http://open-services.net/ns/auto#", "reportsOnAutomationPlan"); //$NON-NLS-1$
		List<Statement> autoPlanStatements = model
				.listStatements(automationResult, p, (RDFNode) null).toList();
		IOslcServiceUri autoPlanUri = null;
		if (autoPlanStatements.size() > 0) {
			if (autoPlanStatements.size() > 1) {
				throw new OslcLifecycleOperationException(
						"Only one instance of property allowed: oslc_auto:reportsOnAutomationPlan");
			}
			Statement stmt = (Statement) autoPlanStatements.get(0);
			RDFNode autoPlanObject = stmt.getObject();
			if (autoPlanObject.isURIResource()) {
				String autoPlanUriStr = stmt.getResource().getURI();
				autoPlanUri = oslcAutoService.createUri(autoPlanUriStr);
				// Only a RESOURCE request type carries an item id; query or collection URIs are
				// refused before getItemId is called.
				if (autoPlanUri.getRequestType() != RequestType.RESOURCE) {
					throw new OslcServiceUriException(
							new StringBuilder(
									"invalid Automation Plan link ") //$NON-NLS-1$
									.append(autoPlanUri).toString());
				}
				// The plan's item id becomes ewiItemId, which ties the new result to that
				// execution record.
				params.ewiItemId = autoPlanUri.getItemId().getUuidValue();
			} else {
				throw new OslcServiceUriException(
						"Automation Plan not specified as URI");
			}
		} else {
			throw new OslcServiceUriException(
					"Automation Plan id required to create Automation Result");
		}

		// Searching for machine 
		p = model
				.createProperty("http://galbenia.net/ns/auto/rqm#", "executedOnMachine"); //$NON-NLS-1$

		// The machine is optional but limited to one value, and it is resolved through the
		// integration service's labresource GET handler rather than through OSLC.
		List<Statement> machineStatements = model
				.listStatements(automationResult, p, (RDFNode) null).toList();
		if (machineStatements.size() > 0) {
			if (machineStatements.size() > 1) {
				throw new OslcLifecycleOperationException(
						"Only one instance of machine allowed: rqm_auto:executedOnMachine");
			}
			Statement stmt1 = (Statement) machineStatements.get(0);
			try {
				URI machineUri = new URI(stmt1.getResource().getURI());
				IIntegrationServiceURI machineIUri = integrationSvc
						.resolveHref(machineUri);
				IURIHandler labResourceGetHandler = integrationSvc.getHandler(
						"labresource", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
				IItemHandle resourceHandle = labResourceGetHandler
						.getItem(machineIUri);
				// A URI that parses but does not resolve to a lab resource is rejected, reporting
				// only the path of the URI.
				if (resourceHandle == null) {
					throw new OslcServiceUriException(
							new StringBuilder(
									"rqm_auto:executedOnMachine URI not valid : ") //$NON-NLS-1$
									.append(machineUri.getPath()).toString());
				}
				params.labResourceItemId = resourceHandle.getItemId();

			} catch (URISyntaxException e) {
				throw new OslcServiceUriException(
						"rqm_auto:executedOnMachine not specified as valid URI");
			}
		}

		// Searching for an automation request
		p = model.createProperty("http://open-services.net/ns/auto#",
				"producedByAutomationRequest"); //$NON-NLS-1$
		// Stays null only if the required-request check below throws, so it is always set once the
		// method gets past that check and is later used to link the request to the new result.
		IOslcServiceUri autoRequestUri=null;
		List<Statement> autoRequestStatements = model
				.listStatements(automationResult, p, (RDFNode) null).toList();
		if (autoRequestStatements.size() > 0) {
			if (autoRequestStatements.size() > 1) {
				throw new OslcLifecycleOperationException(
						"Only one instance of property allowed: oslc_auto:producedByAutomationRequest"); 
			}
			Statement stmt1 = (Statement) autoRequestStatements.get(0);
			RDFNode autoRequestObject = stmt1.getObject();
			if (autoRequestObject.isURIResource()) {
				String autoRequestUriStr = stmt1.getResource().getURI();
				autoRequestUri = oslcAutoService
						.createUri(autoRequestUriStr);
				if (autoRequestUri.getRequestType() != RequestType.RESOURCE) {
					throw new OslcServiceUriException(
							new StringBuilder(
									"invalid Automation Request link ") //$NON-NLS-1$
									.append(autoRequestUri).toString());
				}

				// Resolve automation request to get the launch machine when it is not directly specified above
		
				if (params.labResourceItemId == null) {

					try {
						// When no machine was given, the machine comes from the request's selected
						// tool adapter. A request or adapter that cannot be found leaves
						// labResourceItemId null rather than failing the create.
						IExecutionRequest request = (IExecutionRequest) RepositoryUtils
								.fetchItem(
										repositoryItemService,
										IExecutionRequest.ITEM_TYPE
												.createItemHandle(
														autoRequestUri
																.getItemId(),
														null), null);
						IToolAdapterHandle adapterHandle = request
								.getSelectedAdapter();
						// A request with no selected adapter, or an adapter with no machine, also
						// leaves the machine unset.
						if (adapterHandle != null) {
							IToolAdapter adapter = (IToolAdapter) RepositoryUtils
									.fetchItem(repositoryItemService,
											adapterHandle, null);
							if (adapter.getMachine() != null) {
								params.labResourceItemId = adapter.getMachine()
										.getItemId();
							}
						}

					} catch (ItemNotFoundException e) {
						// do nothing leave machine attribute blank
					}
				}

			} else {
				throw new OslcServiceUriException(
						"Automation Request is not specified as URI");
			}
		} else {
			throw new OslcServiceUriException(
					"Automation Request id required to create Automation Result");
		}

		// Get categories
		List<String> categoryUuids =getCategoryUUIDs(automationResult, uri.getProjectAreaHandle(), uri.getItemType().getName() ,querySvc, integrationSvc, getService(ICategoryTypeRestService.class));
		// Categories are sent as one comma-joined string of UUIDs, for example ["a","b"] becomes
		// "a,b"; when there are none the field is not set.
		if (categoryUuids.size() > 0) {
			params.categories = StringUtils.join(categoryUuids.iterator(), ',');
		}

		// Searching for Test Script

		p = model.createProperty("http://open-services.net/ns/qm#",
				"executesTestScript"); //$NON-NLS-1$
		// The test script is optional, but if present it must be a single URI that addresses one
		// resource; its UUID is what is posted.
		List<Statement> scriptStatements = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (scriptStatements.size() > 0) {
			if (scriptStatements.size() > 1) {
				throw new OslcLifecycleOperationException(
						"Only one instance of property allowed: oslc_qm:executesTestScript"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) scriptStatements.get(0);
			RDFNode scriptObject = stmt.getObject();
			if (scriptObject.isURIResource()) {
				String scriptUriStr = stmt.getResource().getURI();
				IOslcServiceUri scriptUri = oslcQmService
						.createUri(scriptUriStr);
				if (scriptUri.getRequestType() != RequestType.RESOURCE) {
					throw new OslcServiceUriException(
							"invalid TestScript link " + scriptUri); //$NON-NLS-1$
				}
				params.script = scriptUri.getItemId().getUuidValue();

			} else {
				throw new OslcServiceUriException(
						"TestScript not specified as URI");
			}
		}

		// Searching for Test Case

		p = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestCase"); //$NON-NLS-1$

		List<Statement> caseStatements = model.listStatements(automationResult,
				p, (RDFNode) null).toList();

		// The test case is mandatory: zero or several reportsOnTestCase values both fail with the
		// same message.
		if (caseStatements.size() == 1) {
			Statement stmt = (Statement) caseStatements.get(0);
			RDFNode caseObject = stmt.getObject();
			if (caseObject.isURIResource()) {
				String caseUriStr = stmt.getResource().getURI();
				IOslcServiceUri caseUri = oslcQmService.createUri(caseUriStr);
				if (caseUri.getRequestType() != RequestType.RESOURCE) {
					throw new OslcServiceUriException(
							"invalid TestCase link " + caseUri); //$NON-NLS-1$
				}
				String tcUUID = caseUri.getItemId().getUuidValue();
				// If params.testCase was already filled in, the two ids must be equal; otherwise
				// the test case from this link is used as is.
				if (params.testCase == null) {
					params.testCase = tcUUID;
				} else if (!params.testCase.equals(tcUUID)) {
					throw new OslcLifecycleOperationException(
							"oslc_qm:reportsOnTestCase refers to different TestCase from the one found in Test Execution Record specified by oslc_qm:producedByTestExecutionRecord"); //$NON-NLS-1$
				}
			} else {
				throw new OslcServiceUriException("TestCase not specified as URI");
			}
		} else {
			throw new OslcLifecycleOperationException(
					"Must be exactly one property: oslc_qm:reportsOnTestCase"); //$NON-NLS-1$
		}

		// Points Attempted
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsAttempted"); //$NON-NLS-1$
		// Each point counter follows the same pattern: optional, at most one value, and it must be
		// a literal. getInt on that literal supplies the number.
		List<Statement> pointsAttemptedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsAttemptedStates.size() > 0) {
			if (pointsAttemptedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsAttempted"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsAttemptedStates.get(0);
			RDFNode pointsAttemptedObject = stmt.getObject();
			if (pointsAttemptedObject.isLiteral()) {
				params.pointsAttempted = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Attempted not specified as Integer");
			}
		}

		// Points Blocked
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked"); //$NON-NLS-1$
		List<Statement> pointsBlockedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsBlockedStates.size() > 0) {
			if (pointsBlockedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsBlocked"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsBlockedStates.get(0);
			RDFNode pointsBlockedObject = stmt.getObject();
			if (pointsBlockedObject.isLiteral()) {
				params.pointsBlocked = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Blocked not specified as Integer");
			}
		}

		// Points Failed
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed"); //$NON-NLS-1$
		List<Statement> pointsFailedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsFailedStates.size() > 0) {
			if (pointsFailedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsFailed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsFailedStates.get(0);
			RDFNode pointsFailedObject = stmt.getObject();
			if (pointsFailedObject.isLiteral()) {
				params.pointsFailed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Failed not specified as Integer");
			}
		}

		// Points Inconclusive
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsInconclusive"); //$NON-NLS-1$
		List<Statement> pointsInconclusiveStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsInconclusiveStates.size() > 0) {
			if (pointsInconclusiveStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsInconclusive"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsInconclusiveStates.get(0);
			RDFNode pointsInconclusiveObject = stmt.getObject();
			if (pointsInconclusiveObject.isLiteral()) {
				params.pointsInconclusive = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Inconclusive not specified as Integer");
			}
		}

		// Points Passed
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed"); //$NON-NLS-1$
		List<Statement> pointsPassedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsPassedStates.size() > 0) {
			if (pointsPassedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsPassed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsPassedStates.get(0);
			RDFNode pointsPassedObject = stmt.getObject();
			if (pointsPassedObject.isLiteral()) {
				params.pointsPassed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Passed not specified as Integer");
			}
		}

		// Points Defferred
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsDeferred"); //$NON-NLS-1$
		List<Statement> pointsDefferedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsDefferedStates.size() > 0) {
			if (pointsDefferedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsDeferred"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsDefferedStates.get(0);
			RDFNode pointsDefferedObject = stmt.getObject();
			if (pointsDefferedObject.isLiteral()) {
				params.pointsDeferred = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Deferred not specified as Integer");
			}
		}

		// Points Skipped
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped"); //$NON-NLS-1$
		List<Statement> pointsSkippedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsSkippedStates.size() > 0) {
			if (pointsSkippedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsSkipped"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsSkippedStates.get(0);
			RDFNode pointsSkippedObject = stmt.getObject();
			if (pointsSkippedObject.isLiteral()) {
				params.pointsSkipped = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Skipped not specified as Integer");
			}
		}

		// Points Perm Failed
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsPermFailed"); //$NON-NLS-1$
		List<Statement> pointsPermFailedStates = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		if (pointsPermFailedStates.size() > 0) {
			if (pointsPermFailedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsPermFailed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsPermFailedStates.get(0);
			RDFNode pointsPermFailedObject = stmt.getObject();
			if (pointsPermFailedObject.isLiteral()) {
				params.pointsPermFailed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
				"Points Perm Failed not specified as Integer");
			}
		}

		// weight
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"); //$NON-NLS-1$
		List<Statement> weightStates = model.listStatements(automationResult, p,
				(RDFNode) null).toList();
		// Weight is the only integer that is range-checked: after reading it as an int,
		// Weights.isValidWeight decides whether it is accepted, and a rejected value raises
		// OslcInvalidXMLException with a localized message.
		if (weightStates.size() > 0) {
			if (weightStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:weight"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) weightStates.get(0);
			RDFNode weightObject = stmt.getObject();
			if (weightObject.isLiteral()) {
				int weight = stmt.getLiteral().getInt();
				params.weight = weight;
				if (!Weights.isValidWeight(params.weight)) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"Integration_OslcService_23", new Object[] { "Weight" })); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				throw new OslcInvalidXMLException(
						"Weight not specified as Integer");
			}
		}

		// Step results come from inline rqm_auto StepResult nodes; an empty array leaves
		// elementResultParams unset.
		ParamsPostUpdateStepResult stepResults[] = getStepResults(
				automationResult, uri.getProjectAreaHandle());
		if (stepResults != null && stepResults.length > 0) {
			params.elementResultParams = stepResults;
		}

		p = model.createProperty("http://galbenia.net/ns/auto/rqm#",
				"attachment"); //$NON-NLS-1$
		List<Statement> attachmentStatements = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		// The attachment handler is fetched once and reused for every attachment statement.
		if (attachmentStatements.size() > 0) {
			IURIHandler attachmentGetHandler = integrationSvc.getHandler(
					"attachment", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
			// A set, so two statements that resolve to the same attachment add its id once; the
			// order of the resulting array is not defined.
			Set<String> attachmentIds = new HashSet<String>();
			for (Statement stmt : attachmentStatements) {
				try {
					URI attachmentUri = new URI(stmt.getResource().getURI());
					IIntegrationServiceURI attachmentIUri = integrationSvc
							.resolveHref(attachmentUri);
					IItemHandle attachment = attachmentGetHandler
							.getItem(attachmentIUri);
					// A URI that does not resolve to an attachment is dropped without error,
					// unlike the machine, which fails on the same condition.
					if (attachment != null) {
						attachmentIds.add(attachment.getItemId().getUuidValue());
					}
				} catch (URISyntaxException e) {
					throw new OslcServiceUriException(
							"Environment not specified as valid URI");
				}
			}
			params.addAttachmentItemIds = attachmentIds
					.toArray(new String[attachmentIds.size()]);
		}

		// Search for output parameters

		p = model.createProperty("http://open-services.net/ns/auto#", "outputParameter"); //$NON-NLS-1$

		List<Statement> outputParamsPlanStatements = model.listStatements(
				automationResult, p, (RDFNode) null).toList();
		// Output parameters are converted only when at least one outputParameter statement exists,
		// so a result without them sends no variable properties.
		if (outputParamsPlanStatements.size() > 0) {
			params.variableProperties = AutomationOslcUtils.getOutputParameters(
					model, outputParamsPlanStatements);
		}

		// Both flags mark this post as creating a result rather than updating one, and the project
		// area UUID scopes the new item.
		params.newExecutionResult = true;
		params.isNewItem = true;
		params.projectArea = uri.getProjectAreaHandle().getItemId()
				.getUuidValue();

		// The single call that persists the result; nothing before it writes to the repository.
		IExecutionResult Testresult = testresultRestSvc.postExecutionResult(params);
		// After the result exists, the automation request is posted again as an existing item
		// (isNew false) carrying the new result's id, which links the request to its result.
		IAdapterRequestRestService.ParamsPostRequest requestParam = new  IAdapterRequestRestService.ParamsPostRequest();
		requestParam.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
		requestParam.isNew = false;
		requestParam.itemId  = autoRequestUri.getItemId();
		requestParam.resultItemId = Testresult.getItemId().getUuidValue();
		IAdapterRequestRestService requestRestSvc = getService(IAdapterRequestRestService.class);
		requestRestSvc.postCreateRequest(requestParam);
	
		// Copy change requests from the automation result to the newly created test result
		p = model.createProperty("http://open-services.net/ns/qm#",
				"affectedByChangeRequest"); //$NON-NLS-1$
		// The final true argument is passed only here; update passes false for the same
		// reconciliation of change-request links.
		reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", Testresult, automationResult, p, uri.getProjectAreaHandle(), true);
		
		// The returned URI is built from the new item id in the caller's project area, and its
		// state id is resolved from the posted item so later conditional updates can compare
		// against it.
		IOslcServiceUri newUri = oslcAutoService.createResourceUri(uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE, Testresult.getItemId());
		
		newUri.setStateId(CommonUtils.resolveStateId(Testresult, repositoryItemService));

		return newUri;
	}
	
	/**
	 * Builds a one-element JSON array describing a custom rich-text detail section. The XML is
	 * escaped, wrapped in an XHTML div, and then escaped for JSON so the value
	 * fits inside a JSON string. For input "a<b", the value becomes the div-wrapped form of
	 * "a&lt;b". Input already wrapped in a div is unwrapped first, so it is wrapped only once.
	 */
	private String  toResultDetailSectionJson(String xmlDetails){
		
		// Output shape:
		// [{"id":...,"name":...,"attributes":[{"type":"richtext","name":"content","value":"..."}]}].
		// The id and name are fixed strings; only the value depends on the input.
		StringBuilder resultDetailJson = new StringBuilder(LEFT_SQUARE_BRACKET);
		resultDetailJson.append(LEFT_CURLY_BRACKET);
    	resultDetailJson.append(QUOT).append("id").append(QUOT).append(":")
    			.append(QUOT).append("com.ibm.rqm.execution.editor.section.testresult.custom").append(QUOT);
    	resultDetailJson.append(COMMA);
    	resultDetailJson.append(QUOT).append("name").append(QUOT).append(":")
    			.append(QUOT).append("RQM-KEY-ER-RESULT-CUSTOM-DETAIL-TITLE").append(QUOT);
    	resultDetailJson.append(COMMA);
    	resultDetailJson.append("\"attributes\": [{ ");
    	resultDetailJson.append("\"type\": \"richtext\"");
    	resultDetailJson.append(",");
    	resultDetailJson.append("\"name\": \"content\"");
    	resultDetailJson.append(",");
    	resultDetailJson.append("\"value\": ").append(QUOT);
    	// Both branches escape for XML, wrap in the div, and escape for JSON in that order; the
    	// only difference is the unwrap step.
    	if (RichText.isWrappedInXhtmlDiv(xmlDetails)) {
    		resultDetailJson.append(StringEscapeUtils.escapeJson(RichText.wrapInXhtmlDiv(StringEscapeUtils.escapeXml(RichText.unwrapFromXhtmlDiv(xmlDetails))))); //$NON-NLS-1$
    	} else {
    		resultDetailJson.append(StringEscapeUtils.escapeJson(RichText.wrapInXhtmlDiv(StringEscapeUtils.escapeXml(xmlDetails)))); //$NON-NLS-1$
    	}
    			
    	resultDetailJson.append(QUOT);    	
    	// Closing order matters: attribute object, attributes array, section object, then the
    	// outer array, mirroring the four openings above.
    	resultDetailJson.append(RIGHT_CURLY_BRACKET);    	
    	resultDetailJson.append(RIGHT_SQUARE_BRACKET);
    	resultDetailJson.append(RIGHT_CURLY_BRACKET);
    	resultDetailJson.append(RIGHT_SQUARE_BRACKET);
		
		return resultDetailJson.toString();
	}

	/**
	 * Deletes by archiving the result through the REST service, then removing its change-request
	 * links. The result is fetched first, so an unknown or already archived id fails before
	 * anything changes.
	 */
	public void delete(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionResultRestService testresultRestSvc = getService(IExecutionResultRestService.class);
		ICmIntegrationRestService cmIntSvc = getService(ICmIntegrationRestService.class);
		IAuditEventService auditSvc = getService(IAuditEventService.class);
		IExecutionResult testresult = getTestResult(uri);
		
		// delete links (change request)
		// 1. Get links
        // 2. Delete ER
		
		ICmIntegrationRestService.ParamsGetPlanItemLinks getParms = new ICmIntegrationRestService.ParamsGetPlanItemLinks();
		getParms.testArtifactItemId = testresult.getItemId().getUuidValue();
		getParms.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
		// Links are collected before the archive call, and the same array drives the later
		// deletion.
		WorkItemReference[] wiRefs = cmIntSvc.getCCMLinks(getParms, IExecutionResult.ITEM_TYPE, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", "http://open-services.net/ns/cm#affectedByDefect");
		
		//  Now, archive the Execution Result using the service
		
	    IExecutionResultRestService.ParamsArchive postParams  =new IExecutionResultRestService.ParamsArchive();
	    postParams.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
	    postParams.archive = true;
	    postParams.uuid_er = testresult.getItemId().getUuidValue();
	    // Archiving is the deletion; the item is archived, not removed from the repository.
	    testresultRestSvc.postArchiveER(postParams);
		
         // delete orphaned work item links 
		if  ((wiRefs.length > 0) && (!isPLEEnabledInProjectArea(uri))) {
			ICmIntegrationRestService.ParamsDeletePlanItemLinks deleteParms = new ICmIntegrationRestService.ParamsDeletePlanItemLinks();
			deleteParms.testArtifactItemId = getParms.testArtifactItemId;
			deleteParms.workItemUris = new String[wiRefs.length];
			for(int i=0;  i < wiRefs.length; i++) 
				deleteParms.workItemUris[i] = wiRefs[i].getUri();
			// Every collected work item URI is removed in one call, and an audit event naming the
			// link type is recorded against the archived result.
			try {
			  cmIntSvc.postDeleteCCMLinks(deleteParms, IExecutionResult.ITEM_TYPE, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", "http://open-services.net/ns/cm#affectedByDefect");
			
		      String eventS = Messages.getServerString("LifecycleManagerClearedLinks",
				          new Object[] { "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"});
			  auditSvc.createEvent(testresult, eventS);
			} catch  (Exception e) {
				getLog().debug("failed to delete change request link");
				getLog().debug("Test result URI: " + uri.toString());
				for (WorkItemReference wiRef : wiRefs) {
					getLog().debug("Change Request URI: " + wiRef.getUri());
				}
				throw new TeamRepositoryException(e);
			}
		}
	}

	/**
	 * Returns the state id of the stored result, resolved from the item fetched for this URI. Only
	 * RESOURCE URIs are accepted, since other request types do not name one item.
	 */
	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		if (uri.getRequestType() != RequestType.RESOURCE) {
			throw new IllegalArgumentException(
					"Request type of provided URI must be RESOURCE");
		}
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IExecutionResult result = getTestResult(uri);
		UUID stateId = CommonUtils.resolveStateId(result, rSvc);
		
		return stateId;
	}

	/**
	 * The query support is built over the root execution result query model with the services it
	 * needs; a new instance is made on each call.
	 */
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
		IOslcService oslcService = getService(IOslcTestAutomationService.class);
		IContributorService contributorService = getService(IContributorService.class);
		ILinkService linkService = getService(ILinkService.class);
		IIntegrationService integrationService = getService(IIntegrationService.class);
		IOslcQmService qmOslcSvc = getService(IOslcQmService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ICustomAttributeRestService attrRestSvc = getService(ICustomAttributeRestService.class);
		return new AutomationResultTestResultQuerySupport(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT, rSvc, oslcService, qmOslcSvc,
				contributorService, linkService, attrRestSvc,
				integrationService);
	}

	/**
	 * Used as the rdf:type of every resource built by read.
	 */
	public String getResourceType() {
		return "http://open-services.net/ns/auto#AutomationResult";
	}

	/**
	 * Returns true only for a set parameter that equals one of the listed prefixed names exactly.
	 * Names such as rqm_auto:startTime are not on the list, so queries on them are reported as
	 * unsupported.
	 */
	public boolean isSupportedProperty(String property) {
		// verify if the query uses only supported properties
		boolean result = false;

		if (RestUtils.isParameterSet(property)) {

			if (((property.equals("dcterms:title")
					|| property.equals("dcterms:description")
					|| property.equals("dcterms:identifier")
					|| property.equals("dcterms:creator")
					|| property.equals("dcterms:contributor")
					|| property.equals("dcterms:created")
					|| property.equals("dcterms:modified")
					|| property.equals("rdf:type")
					|| property.equals("rqm_qm:pointsAttempted")
					|| property.equals("rqm_qm:pointsBlocked")
					|| property.equals("rqm_qm:pointsDeferred")
					|| property.equals("rqm_qm:pointsFailed")
					|| property.equals("rqm_qm:pointsInconclusive")
					|| property.equals("rqm_qm:pointsPassed")
					|| property.equals("rqm_qm:pointsPermFailed")
					|| property.equals("rqm_qm:weight")
					|| property.equals("oslc:serviceProvider")
					|| property.equals("oslc:instanceShape")
					|| property.equals("oslc_qm:affectedByChangeRequest")
					|| property.equals("oslc_qm:executesTestScript")
					|| property.equals("oslc_qm:reportsOnTestCase")
					|| property.equals("oslc_qm:reportsOnTestPlan")
					))) {
				result = true;
			}
		}		
		return result;
	}

	/**
	 * Builds the RDF form of a stored result. Each property is added only if both the property
	 * list and the select list are missing, empty or name it; custom attributes and access control
	 * are added at the end whatever was selected. Also fills in the URI's state id when it had
	 * none.
	 */
	public Resource read(IOslcServiceUri uri, boolean includeReifications)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IIntegrationService integrationService  = getService(IIntegrationService.class);
		IExecutionResult result = getTestResult(uri);

		Model model = RdfUtils.getDefaultModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		// Both lists are validated against the same fresh model before any property is written.
		validatePropertyList(uri, propertyList, model);
        
        IOslcPropertyList select = uri.getSelect();
		validatePropertyList(uri, select, model);
        
		Resource rdfResult = model.createResource(uri.toString());
        
		Property root = model.createProperty(getResourceType());
		// The rdf:type statement is added before any filtering, so every response carries it.
		rdfResult.addProperty(RDF.type, root);

        // A missing or empty list means no restriction. For example, with no property list and
        // select "dcterms:title", only the title (plus rdf:type and the always-added parts) passes
        // the checks.
        boolean noPropertyList = (propertyList == null || propertyList.isEmpty());
        boolean noSelectList = (select == null || select.isEmpty());
        
		if( (noPropertyList || propertyList.hasProperty("dcterms:created")) 
                && (noSelectList || select.hasProperty("dcterms:created"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "created");
            rdfResult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(result.getCreationDate()));
        }
        
		if( (noPropertyList || propertyList.hasProperty("dcterms:identifier"))
                && (noSelectList || select.hasProperty("dcterms:identifier"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
            // The identifier is the full request URI string, not the numeric id of the result.
            rdfResult.addLiteral(property, uri.toString());
        }
		if( (noPropertyList || propertyList.hasProperty("dcterms:modified"))
                && (noSelectList || select.hasProperty("dcterms:modified"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
            rdfResult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(result.modified()));
        }
        
		if( (noPropertyList || propertyList.hasProperty("dcterms:title"))
                && (noSelectList || select.hasProperty("dcterms:title"))) {
            Property property = model.createProperty("http://purl.org/dc/terms/", "title");
            rdfResult.addLiteral(property, result.getName());
        }
        
		if( (noPropertyList || propertyList.hasProperty("oslc:serviceProvider"))
				&& (noSelectList || select.hasProperty("oslc:serviceProvider"))) {
            Property property = model.createProperty("http://open-services.net/ns/core#",
                    "serviceProvider");
            IOslcServiceUri serviceProviderUri = getOslcService().getServiceProviderUri(uri);
            Resource serviceProviderResource = model.createResource(serviceProviderUri
                    .toString());
            rdfResult.addProperty(property, serviceProviderResource);
        }
        
		if( (noPropertyList || propertyList.hasProperty("oslc:instanceShape"))
                && (noSelectList || select.hasProperty("oslc:instanceShape"))) {
            Property property = model.createProperty("http://open-services.net/ns/core#",
                    "instanceShape");
            IOslcServiceUri instanceShapeUri = getOslcService().getResourceShapeUri(uri);
            Resource instanceShapeResource = model.createResource(instanceShapeUri
                    .toString());
            rdfResult.addProperty(property, instanceShapeResource);
        }

		// Categories are resolved from the result's collections through the repository and
		// integration services.
		if( (noPropertyList || propertyList.hasProperty("rqm_qm:category"))
                && (noSelectList || select.hasProperty("rqm_qm:category"))) {
            addCategoriesToResource(result.getCollections(), rdfResult, rSvc, integrationService );
        }

		if ((noPropertyList || propertyList.hasProperty("dcterms:relation")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("dcterms:relation"))) {
			// The relation points to the reportable resource URL for this result's numeric id, the
			// same URL resolveReportableResourceUri returns.
			URI targetUri = createReportableResourceUrl(uri, result.getId());
			Resource reportableResource = model.createResource(targetUri
					.toString());
			Property property = model.createProperty("http://purl.org/dc/terms/",
					"relation"); //$NON-NLS-1$
			Statement linkStatement = model.createStatement(rdfResult,
					property, reportableResource);
			model.add(linkStatement);
		}

		// Get the result verdict
		IExecutionResultStateHandle stateH = result.getState();
		// The verdict state is fetched even if verdict is not selected, because the state property
		// falls back to it when there is no automation request.
		IExecutionResultState resultVerdict =  (IExecutionResultState) RepositoryUtils.fetchItem(rSvc, stateH);
		
		// Handle automation request, we need this result for the remaining property calculations
		IAdapterRequestService requestService = getService(IAdapterRequestService.class);
		// The request that produced this result is looked up once and reused for both the state
		// and the producedByAutomationRequest link; it may be null.
		IExecutionRequest request = requestService.findExecutionRequestByTerResult(uri.getProjectAreaHandle(), result);

		if ((noPropertyList || propertyList.hasProperty("oslc_auto:state")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_auto:state"))) {
			
			// With a request, the automation state follows the request's state; without one, it is
			// derived from the result's verdict.
			String autoState = request != null
					? AutomationOslcUtils.AutomationState
							.getAutoStateURIFromRequestState(request.getState())
					: AutomationOslcUtils.verdictIdToAutoState(resultVerdict);
			Property property = model.createProperty("http://open-services.net/ns/auto#", //$NON-NLS-1$
					"state");
			Resource stateResource = model.createResource(autoState);
			rdfResult.addProperty(property, stateResource);
		}

		// The verdict URI is mapped back from the stored verdict id, the inverse of the mapping
		// create and update use.
		if ((noPropertyList || propertyList.hasProperty("oslc_auto:verdict")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_auto:verdict"))) {
			Property property = model.createProperty("http://open-services.net/ns/auto#", //$NON-NLS-1$
					"verdict");
			// Get the status

			Resource verdictResource = model.createResource(AutomationOslcUtils.AutomationVerdict
					.getAutoVerdictURIByVerdictId(resultVerdict.getId()));
			rdfResult.addProperty(property, verdictResource);
		}

		IOslcService oslcAutoService = getService(IOslcTestAutomationService.class);
		IOslcQmService oslcQmService = getService(IOslcQmService.class);
		// Handle automation request
		if ((noPropertyList || propertyList.hasProperty("oslc_auto:producedByAutomationRequest")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_auto:producedByAutomationRequest"))
                && request != null) {
			// Added only when a request was found, so a result with no request simply has no
			// producedByAutomationRequest statement.
			Property property = model.createProperty("http://open-services.net/ns/auto#",	"producedByAutomationRequest"); //$NON-NLS-1$
			IOslcServiceUri requestUri = oslcAutoService.createResourceUri(
					uri.getProjectAreaHandle(),IExecutionRequest.ITEM_TYPE,request.getItemId());
			Resource rdfERequest = model.createResource(requestUri
					.toString());
			rdfResult.addProperty(property, rdfERequest);

		}
			//Test Execution Record handle
		if ((noPropertyList || propertyList.hasProperty("oslc_auto:reportsOnAutomationPlan")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_auto:reportsOnAutomationPlan"))) {
		    Property property = model.createProperty("http://open-services.net/ns/auto#",	"reportsOnAutomationPlan"); //$NON-NLS-1$
		
		    // The execution record is fetched to obtain its item id, and the link is typed as a
		    // test case execution record.
		    IExecutionRecordHandle  eRecordH = result.getExecutionRecord();
		    IExecutionRecord eRecord = (IExecutionRecord) RepositoryUtils.fetchItem(rSvc, eRecordH);
		    IOslcServiceUri eRecordUri = oslcAutoService.createResourceUri(uri.getProjectAreaHandle(),
		    		                                                ITestcaseExecutionRecord.ITEM_TYPE, eRecord.getItemId());
		    Resource rdfERecord = model.createResource(eRecordUri.toString());
			rdfResult.addProperty(property, rdfERecord);
		}
		// Test script for the automation result
		if ((noPropertyList || propertyList.hasProperty("oslc_qm:executesTestScript")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_qm:executesTestScript"))) {
			Property property = model.createProperty("http://open-services.net/ns/qm#",	"executesTestScript"); //$NON-NLS-1$
			// Get the Script
			IVersionedExecutionScriptHandle vtsHandle  = result.getVScript();
			// A result with no script, case or plan handle omits that link instead of failing.
			if (vtsHandle != null) {
			    IOslcServiceUri scriptUri = oslcQmService.createResourceUri(
			  	    uri.getProjectAreaHandle(),VersionedExecutionScript.ITEM_TYPE, vtsHandle.getItemId());
			    Resource ets = model.createResource(scriptUri.toString());
			    rdfResult.addProperty(property, ets);
			}
		}
		// Test Case for Automation Result
		if ((noPropertyList || propertyList.hasProperty("oslc_qm:reportsOnTestCase")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_qm:reportsOnTestCase"))) {
			Property property = model.createProperty("http://open-services.net/ns/qm#",	"reportsOnTestCase"); //$NON-NLS-1$
			
			IVersionedTestCaseHandle vtcHandle  = result.getTestCase();
			if (vtcHandle != null) {
			    IOslcServiceUri tcUri = oslcQmService.createResourceUri(
			    		uri.getProjectAreaHandle(),VersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
			    Resource tc = model.createResource(tcUri.toString());
			    rdfResult.addProperty(property, tc);
			}
		}
		
		//Test Plan for Test Result
		if ((noPropertyList || propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_qm:reportsOnTestPlan"))) {
			Property property = model.createProperty("http://open-services.net/ns/qm#",	"reportsOnTestPlan"); //$NON-NLS-1$
			
			IVersionedTestPlanHandle vtpHandle  = result.getVTestPlan();
			if (vtpHandle != null) {
				IOslcServiceUri tpUri = oslcQmService.createResourceUri(
			    		uri.getProjectAreaHandle(),VersionedTestPlan.ITEM_TYPE, vtpHandle.getItemId());
			    Resource tp = model.createResource(tpUri.toString());
			    rdfResult.addProperty(property, tp);
			}
		}
		
	
		
		// Change Requests
		if ((noPropertyList || propertyList.hasProperty("oslc_qm:affectedByChangeRequest")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("oslc_qm:affectedByChangeRequest"))) {

			// With PLE disabled, change requests come from links of the result-to-defect link
			// type; each URI reference source becomes one affectedByChangeRequest statement.
			if (!isPLEEnabledInProjectArea(uri)) {
				ILinkServiceLibrary linkServiceLibrary = getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
				Property property = model.createProperty("http://open-services.net/ns/qm#", //$NON-NLS-1$
						"affectedByChangeRequest"); //$NON-NLS-1$
				List<ILink> defectLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
						result, linkServiceLibrary);
				for (ILink defectLink : defectLinks) {
					IReference defectReference = defectLink.getSourceRef();
					if (defectReference.isURIReference()) {
						URI defectUri = ((IURIReference) defectReference).getURI();
						if (defectUri != null) {
							Resource changeRequestResource = model
									.createResource(defectUri.toString());
							Statement linkStatement = model.createStatement(
									rdfResult, property, changeRequestResource);
							model.add(linkStatement);
							String label = defectReference.getComment();
							// The link comment becomes a reified label only when the caller asked
							// for reifications and the comment is not null.
							if (includeReifications && label != null) {
								addLinkLabel(linkStatement, label.toString(), model);
							}
						}
					}
				}
			} else {
				// With PLE enabled nothing is emitted; a log entry is written only if the client
				// named the property explicitly rather than by default.
				if ((propertyList != null && propertyList.hasProperty("oslc_qm:affectedByChangeRequest"))
						|| (select != null && select.hasProperty("oslc_qm:affectedByChangeRequest"))) {
					getLog().info(
							Messages.getClientString("LifecycleManagerPropertyUnsupported", //$NON-NLS-1$
									new Object[] {"http://open-services.net/ns/qm#affectedByChangeRequest"}));
				}
			}
		
		}

		if ((noPropertyList || propertyList.hasProperty("rqm_auto:startTime")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("rqm_auto:startTime"))) {
			Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#",
					 "startTime"); //$NON-NLS-1$
			// Start and end times are wrapped in Timestamp to produce xsd:dateTime literals from
			// the stored values.
			rdfResult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Timestamp(result.getStartTime())));
		}

		if ((noPropertyList || propertyList.hasProperty("rqm_auto:endTime")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("rqm_auto:endTime"))) {
			Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", //$NON-NLS-1$
					"endTime"); //$NON-NLS-1$
			rdfResult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Timestamp(result.getEndTime())));
		}
		
		if ((noPropertyList || propertyList.hasProperty("rqm_auto:attachment")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("rqm_auto:attachment"))) {
			List<IAttachmentHandle> attachments = result.getAttachments();
			// Archived attachments are skipped; the rest are addressed by their internal id
			// through the integration service's attachment URI form.
			for (IAttachmentHandle attachmentH : attachments) {
				IAttachment attachment = (IAttachment) RepositoryUtils.fetchItem(rSvc, attachmentH);
				// Only add the attachment if it is not archived
				if (!attachment.isArchived()) {
					Map<String, String[]> empty = Collections.emptyMap();
					IIntegrationServiceURI attachmentUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(), "attachment", //$NON-NLS-1$
							attachment.getId(), empty);
					Resource attachmentResource = model.createResource(attachmentUri
							.toString());
					Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", //$NON-NLS-1$
							"attachment"); //$NON-NLS-1$
					rdfResult.addProperty(property, attachmentResource);
				}
			}
		}
		
		if ((noPropertyList || propertyList.hasProperty("rqm_auto:executedOnMachine")) //$NON-NLS-1$
                && (noSelectList || select.hasProperty("rqm_auto:executedOnMachine"))) {
			LabResourceHandle machineH = result.getExecutedOn();
			// The machine is optional; when set, it is exposed by the lab resource's internal id,
			// not its item id.
			if (machineH != null) {
				LabResource machine = (LabResource) RepositoryUtils.fetchItem(rSvc, machineH);
				Map<String, String[]> empty = Collections.emptyMap();
				IIntegrationServiceURI machineUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(),
						"labresource", //$NON-NLS-1$
						machine.getInternalId(), empty);
				Resource machineResource = model.createResource(machineUri
						.toString());
				Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", //$NON-NLS-1$
						"executedOnMachine"); //$NON-NLS-1$
				rdfResult.addProperty(property, machineResource);
			}
		}
		
		if ((noPropertyList || propertyList.hasProperty("oslc_auto:outputParameter"))
                && (noSelectList || select.hasProperty("oslc_auto:outputParameter"))) {
			// Output parameters come from the result's variable map and are attached under the
			// outputParameter property.
			AutomationOslcUtils.addParametersToResource(result, result.getVariableMap(), rdfResult, "outputParameter");
		}

		// These checks spell out the same rule as noPropertyList and noSelectList, so the counters
		// and weight follow the same filtering.
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsAttempted"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsAttempted"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted");
            rdfResult.addLiteral(property, result.getPointsAttempted());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsBlocked"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsBlocked"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked");
            rdfResult.addLiteral(property, result.getPointsBlocked());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsFailed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsFailed"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed");
            rdfResult.addLiteral(property, result.getPointsFailed());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsInconclusive"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsInconclusive"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsInconclusive");
            rdfResult.addLiteral(property, result.getPointsInconclusive());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPassed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPassed"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed");
            rdfResult.addLiteral(property, result.getPointsPassed());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsDeferred"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsDeferred"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsDeferred");
            rdfResult.addLiteral(property, result.getPointsDeferred());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsSkipped"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsSkipped"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped");
            rdfResult.addLiteral(property, result.getPointsSkipped());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPermFailed"))
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPermFailed"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPermFailed");
            rdfResult.addLiteral(property, result.getPointsPermFailed());
        }
        
		if( (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight")) 
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight"))) {
            Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
            rdfResult.addLiteral(property, result.getWeight());
        }
        
		// A state id already carried by the URI is kept; only a URI without one is filled in.
		if (uri.getStateId() == null) {
		    uri.setStateId(CommonUtils.resolveStateId(result, rSvc));
		}
		addCustomAttributeToResource(result, uri, rdfResult, rSvc);
		addAccessControl(rdfResult, uri, oslcAutoService);
		return rdfResult;

	}

	/**
	 * Updates a result by comparing the incoming resource with the current stored form and posting
	 * the changes. Title, verdict, categories, script and automation plan are taken from the
	 * difference, while the point counters and weight are read from the full incoming model.
	 * Returns the incoming resource unchanged; the new state id is written back into the URI.
	 */
	public Resource update(IOslcServiceUri uri, Resource resultResource)
			throws OslcLifecycleOperationException, TeamRepositoryException {
	    IExecutionResultRestService testresultRestSvc = getService(IExecutionResultRestService.class);
		IOslcService oslcQmService = getService(IOslcQmService.class);
		IOslcTestAutomationService oslcAutoService = getService(IOslcTestAutomationService.class);
		IQueryService querySvc = getService(IQueryService.class);
		IIntegrationService integrationSvc = getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = getService(IRepositoryItemService.class);
		Model model = resultResource.getModel();
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		// Unlike read, update calls propertyList methods directly, so it expects the URI to supply
		// a property list.
		validatePropertyList(uri, propertyList, model);

		boolean isPleEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);

		StmtIterator fullstmtIter = model.listStatements(resultResource, null, (RDFNode) null);
		// The PLE check gets an iterator over every statement about the resource, before any
		// differencing.
		checkForUnsupportedLinkTypeIfPLEEnabled(isPleEnabledOnProjectArea, propertyList, fullstmtIter, uri);
		
		// log any read-only properties that are being updated
		String readOnlyProperties[] = new String[] {
				"dcterms:created",
				"dcterms:identifier",
				"dcterms:modified",
				"rdf:type",
				"acp:accessControl",
				"oslc:instanceShape",
				"oslc:serviceProvider",
				"oslc_auto:state",
				"oslc_qm:reportsOnTestPlan"};
		// Read-only properties in the property list are only logged; they are not rejected, and
		// they are not sent either, since the loop below does not handle them.
		for (int i = 0; i < readOnlyProperties.length; i++) {
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info(
						Messages.getClientString(
								"LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
								new Object[] { readOnlyProperties[i] }));
			}
		}
		
		boolean resourceModified = false;

		// The current form is read with reifications so it can be compared statement by statement
		// with the request.
		Resource currentTestResult = read(uri, true);
		// The difference keeps only statements in the request that the stored form lacks. For
		// example, a request whose title equals the stored title yields no title statement, so the
		// title is not sent.
		Model diffModel = model.difference(currentTestResult.getModel());
		RdfUtils.setDefaultNSValues(diffModel);
		// Prefixes from the request are copied only where the difference model has no mapping yet,
		// so default prefixes set just above stay in place.
		for (String prefix : model.getNsPrefixMap().keySet()) {
		    if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
				diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
		    }
		}
		Property p = null;
		
        // Custom attribute property names found in the difference are gathered first so
        // checkProperty can accept them in the loop below.
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

		// Constructing ParamsPostExecResult
		ParamsPostExecResult params = new ParamsPostExecResult();

		// Only the title and verdict are set in this loop; other changed statements are handled by
		// the dedicated sections after it.
		StmtIterator stmtIter = diffModel.listStatements(resultResource, null,
				(RDFNode) null);
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			if (!checkProperty(diffModel, property, customAttrPropsSet)) {
				continue;
			}  
			if ("http://purl.org/dc/terms/".equals(namespace)) {
				// The title is sent only when the property list is empty or names dcterms:title,
				// and that marks the resource as modified.
				if ("title".equals(name) //$NON-NLS-1$
						&& (propertyList.isEmpty() || propertyList .hasProperty("dcterms:title"))) {
					params.name = stmt.getString();
					resourceModified = true;
				} 
			} else if ("http://open-services.net/ns/auto#".equals(namespace)) {
				// The verdict is not filtered by the property list; any changed verdict in the
				// difference is sent.
				if ("verdict".equals(name)) { //$NON-NLS-1$
					params.state = AutomationOslcUtils.AutomationVerdict
							.getVerdictIdByAutoVerdictURI(stmt.getResource()
									.getURI());
					resourceModified = true;
				}
			}
		}

	    // Fetched here for category comparison and again later for the team area; getTestResult
	    // honours the state id already in the URI.
	    IExecutionResult resultItem = getTestResult(uri);
		
		// Category changes are computed between the stored item and the full request. When there
		// are additions, only the added UUIDs are joined; when there are only removals, an empty
		// string is sent.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) { //$NON-NLS-1$
			AddRemoveDetails details = getCategoryAddRemoveDetails(resultItem,
					resultResource, uri.getProjectAreaHandle(), uri.getItemType().getName() ,querySvc, integrationSvc, getService(ICategoryTypeRestService.class));
			if (details.addUUIDs.length > 0) {
				params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if (details.removeUUIDs.length > 0) {
				params.categories = ""; //$NON-NLS-1$
			}
			if (details.isAddedOrRemoved) {
				resourceModified = true;
			}
		}

		// Searching for Test Script

		if (propertyList.isEmpty() || propertyList
                .hasProperty("oslc_qm:executesTestScript")) { //$NON-NLS-1$
			// A changed script must be a single URI that addresses one resource, the same rules as
			// in create.
			p = diffModel.createProperty(
					"http://open-services.net/ns/qm#",	"executesTestScript"); //$NON-NLS-1$
			List<Statement> scriptStatements = diffModel.listStatements(
					resultResource, p, (RDFNode) null).toList();
			if (scriptStatements.size() > 0) {
				if (scriptStatements.size() > 1) {
				throw new OslcLifecycleOperationException("Only one instance of property allowed: oslc_qm:executesTestScript"); //$NON-NLS-1$
				}
				Statement stmt = (Statement) scriptStatements.get(0);
				RDFNode scriptObject = stmt.getObject();
				if (scriptObject.isURIResource()) {
					String scriptUriStr = stmt.getResource().getURI();
					IOslcServiceUri scriptUri = oslcQmService
							.createUri(scriptUriStr);
					if (scriptUri.getRequestType() != RequestType.RESOURCE) {
						throw new OslcServiceUriException(
								"Invalid TestScript link " + scriptUri); //$NON-NLS-1$
					}
						params.script = scriptUri.getItemId().getUuidValue();
						resourceModified = true;
				} else {
					throw new OslcServiceUriException(
							"TestScript not specified as URI");
				}
			}
		}
		
		// Searching for Test Execution Record

		if (propertyList.isEmpty() || propertyList
                .hasProperty("oslc_auto:reportsOnAutomationPlan")) { //$NON-NLS-1$
			// Changing the automation plan also resets the test case to the one held by that
			// execution record, so the two stay consistent.
			p = diffModel.createProperty("http://open-services.net/ns/auto#",
					"reportsOnAutomationPlan"); //$NON-NLS-1$
			List<Statement> autoPlanStatements = diffModel.listStatements(
					resultResource, p, (RDFNode) null).toList();
			if (autoPlanStatements.size() > 0) {
				if (autoPlanStatements.size() > 1) {
					throw new OslcLifecycleOperationException("Only one instance of property allowed: oslc_auto:reportsOnAutomationPlan"); 
				}
				Statement stmt = (Statement) autoPlanStatements.get(0);
				RDFNode autoPlanObject = stmt.getObject();
				if (autoPlanObject.isURIResource()) {
					String autoPlanUriStr = stmt.getResource().getURI();
					IOslcServiceUri autoPlanUri = oslcAutoService
							.createUri(autoPlanUriStr);
					
					if (autoPlanUri.getRequestType() != RequestType.RESOURCE) {
						throw new OslcServiceUriException(
								"Invalid Test Execution Record link " + autoPlanUri); //$NON-NLS-1$
					}
						params.ewiItemId = autoPlanUri.getItemId()
								.getUuidValue();
						resourceModified = true;

						// The execution record is fetched to read its test case handle; its UUID
						// becomes params.testCase.
						ITestcaseExecutionRecord ter = getTestExecutionRecord(autoPlanUri);
						params.testCase = ter.getTestCase().getItemId().getUuidValue();
				} else {
					throw new OslcServiceUriException("Automation Plan not specified as URI");
				}
			}
		}
		if (propertyList.isEmpty() || propertyList
                .hasProperty("oslc_auto:outputParameter")) { //$NON-NLS-1$
			// Search for output parameters

			p = diffModel.createProperty("http://open-services.net/ns/auto#", "outputParameter"); //$NON-NLS-1$

			// The statements are listed from the difference model with currentTestResult as the
			// subject and then converted against the request model.
			List<Statement> outputParamsPlanStatements = diffModel
					.listStatements(currentTestResult, p, (RDFNode) null).toList();
			if (outputParamsPlanStatements.size() > 0) {
				params.variableProperties = AutomationOslcUtils
						.getOutputParameters(model,
								outputParamsPlanStatements);
			}
		}
		// Points Attempted
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsAttempted"); //$NON-NLS-1$
		// The counters are read from the full request model, not the difference, so supplied
		// values are sent even if unchanged, and they do not set resourceModified.
		List<Statement> pointsAttemptedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsAttemptedStates.size() > 0) {
			if (pointsAttemptedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsAttempted"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsAttemptedStates.get(0);
			RDFNode pointsAttemptedObject = stmt.getObject();
			if (pointsAttemptedObject.isLiteral()) {
				params.pointsAttempted = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Attempted not specified as Integer");
			}
		}

		// Points Blocked
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked"); //$NON-NLS-1$
		List<Statement> pointsBlockedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsBlockedStates.size() > 0) {
			if (pointsBlockedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsBlocked"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsBlockedStates.get(0);
			RDFNode pointsBlockedObject = stmt.getObject();
			if (pointsBlockedObject.isLiteral()) {
				params.pointsBlocked = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Blocked not specified as Integer");
			}
		}

		// Points Failed
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed"); //$NON-NLS-1$
		List<Statement> pointsFailedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsFailedStates.size() > 0) {
			if (pointsFailedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsFailed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsFailedStates.get(0);
			RDFNode pointsFailedObject = stmt.getObject();
			if (pointsFailedObject.isLiteral()) {
				params.pointsFailed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Failed not specified as Integer");
			}
		}

		// Points Inconclusive
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsInconclusive"); //$NON-NLS-1$
		List<Statement> pointsInconclusiveStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsInconclusiveStates.size() > 0) {
			if (pointsInconclusiveStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsInconclusive"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsInconclusiveStates.get(0);
			RDFNode pointsInconclusiveObject = stmt.getObject();
			if (pointsInconclusiveObject.isLiteral()) {
				params.pointsInconclusive = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Inconclusive not specified as Integer");
			}
		}

		// Points Passed
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed"); //$NON-NLS-1$
		List<Statement> pointsPassedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsPassedStates.size() > 0) {
			if (pointsPassedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsPassed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsPassedStates.get(0);
			RDFNode pointsPassedObject = stmt.getObject();
			if (pointsPassedObject.isLiteral()) {
				params.pointsPassed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Passed not specified as Integer");
			}
		}

		// Points Defferred
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsDeferred"); //$NON-NLS-1$
		List<Statement> pointsDefferedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsDefferedStates.size() > 0) {
			if (pointsDefferedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsDeferred"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsDefferedStates.get(0);
			RDFNode pointsDefferedObject = stmt.getObject();
			if (pointsDefferedObject.isLiteral()) {
				params.pointsDeferred = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Deferred not specified as Integer");
			}
		}

		// Points Skipped
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped"); //$NON-NLS-1$
		List<Statement> pointsSkippedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsSkippedStates.size() > 0) {
			if (pointsSkippedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsSkipped"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsSkippedStates.get(0);
			RDFNode pointsSkippedObject = stmt.getObject();
			if (pointsSkippedObject.isLiteral()) {
				params.pointsSkipped = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Skipped not specified as Integer");
			}
		}

		// Points Perm Failed
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"pointsPermFailed"); //$NON-NLS-1$
		List<Statement> pointsPermFailedStates = model.listStatements(
				resultResource, p, (RDFNode) null).toList();
		if (pointsPermFailedStates.size() > 0) {
			if (pointsPermFailedStates.size() > 1) {
				throw new OslcInvalidXMLException(
						"Only one instance of property allowed: rqm_qm:pointsPermFailed"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) pointsPermFailedStates.get(0);
			RDFNode pointsPermFailedObject = stmt.getObject();
			if (pointsPermFailedObject.isLiteral()) {
				params.pointsPermFailed = stmt.getLiteral().getInt();
			} else {
				throw new OslcInvalidXMLException(
						"Points Perm Failed not specified as Integer");
			}
		}

		// weight
		p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#", "weight"); //$NON-NLS-1$
		List<Statement> weightStates = model.listStatements(resultResource, p,
				(RDFNode) null).toList();
		if (weightStates.size() > 0) {
			if (weightStates.size() > 1) {
				throw new OslcInvalidXMLException(
				"Only one instance of property allowed: rqm_qm:weight"); //$NON-NLS-1$
			}
			Statement stmt = (Statement) weightStates.get(0);
			RDFNode weightObject = stmt.getObject();
			if (weightObject.isLiteral()) {
				// Same validation as in create: the weight must pass Weights.isValidWeight or the
				// update fails before anything is posted.
				int weight = stmt.getLiteral().getInt();
				params.weight = weight;
				if (!Weights.isValidWeight(params.weight)) {
					throw new OslcInvalidXMLException(Messages.getClientString(
							"Integration_OslcService_23", new Object[] { "Weight" })); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				throw new OslcInvalidXMLException(
						"Weight not specified as Integer");
			}
		}

		// Marks this post as an update of an existing result in the URI's project area.
		params.newExecutionResult = false ;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // A team area is passed only when the result's process area is a team area; otherwise the
        // field stays unset.
        if (resultItem.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
            params.teamArea = resultItem.getProcessArea().getItemId().getUuidValue();
        }
		// The numeric id identifies which result to update; it is fetched again through
		// getTestResult.
		params.id = getTestResult(uri).getId();
		// The client's state id is sent when it supplied one; otherwise the current stored state
		// id is used.
		if (uri.getStateId() != null) {
			params.resultStateId = uri.getStateId();
		} else {
			// fall back to the current state id when none was supplied
			params.resultStateId = getCurrentStateId(uri);
		}
		// When none of the tracked fields changed, only the state is asked to move forward.
		params.incrementStateOnly = !resourceModified;
		// The post returns the updated item, whose new state id is then copied back into the
		// caller's URI.
		resultItem = testresultRestSvc.postExecutionResult(params);
		
		uri.setStateId(CommonUtils.resolveStateId(resultItem, repositoryItemService));
		
		// Change-request links are reconciled after the post and only when the property list is
		// empty or names the property.
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:affectedByChangeRequest")) {
			p = model.createProperty("http://open-services.net/ns/qm#", "affectedByChangeRequest"); //$NON-NLS-1$
			reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", resultItem, resultResource, p, uri.getProjectAreaHandle(), false);
		}
		
		return resultResource;
	}

	/**
	 * Automation services resolve URIs, shapes and providers for this resource type.
	 */
	@Override
	protected IOslcService getOslcService() {
		return getService(IOslcTestAutomationService.class);
	}

	/**
	 * Returns true when the property belongs to the accepted set for create. Names are checked per
	 * namespace, so the same local name may be valid in one namespace and not in another; an
	 * unknown namespace always yields false.
	 */
	private boolean isValidProperty(Property p) {
		boolean validProperty = false;
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		
		
		
		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/auto#".equals(namespace)) {
			if ("state".equals(name)
					|| "desiredState".equals(name)
					|| "verdict".equals(name)
					|| "inputParameter".equals(name) 
					|| "outputParameter"
							.equals(name)
					|| "contribution".equals(name)
					|| "reportsOnAutomationPlan".equals(name)
					|| "producedByAutomationRequest".equals(name)
							) {
				
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("affectedByChangeRequest".equals(name)
					|| "executesTestScript".equals(name)
					|| "producedByTestExecutionRecord".equals(name) 
					|| "reportsOnTestCase".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/auto/rqm#".equals(namespace)) {
			if ("startTime".equals(name)
					|| "endTime".equals(name)
					|| "category".equals(name)
					|| "executedOnMachine"
							.equals(name)
					|| "attachment"
							.equals(name)) {
				validProperty = true;
			}
		}
		// Any property in the rdf: namespace is accepted
		else if ( "http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace) ) {
			validProperty = true;
		}
		//RQM properties
		else if("http://galbenia.net/ns/qm/rqm#".equals(namespace) &&(
				"pointsAttempted".equals(name) ||
				"pointsBlocked".equals(name) ||
				"pointsFailed".equals(name) ||
				"pointsInconclusive".equals(name) ||
				"pointsPassed".equals(name) ||
				"pointsDeferred".equals(name) ||
				"pointsSkipped".equals(name) ||
				"pointsPermFailed".equals(name) ||	
				"weight".equals(name)) 	) {
			validProperty = true;
		}
		return validProperty;
	}

	/**
	 * Maps a result URI to the reportable resource URL for the result's numeric id; it fails the
	 * same way getTestResult does.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri)
			throws TeamRepositoryException {
		return createReportableResourceUrl(uri, getTestResult(uri).getId());
	}

	/**
	 * Fetches the result named by the URI, at the state given in the URI when it has one. A
	 * missing item raises ItemNotFoundException, and an archived item raises
	 * ItemArchivedDeletedException unless it is a snapshot clone.
	 */
	private IExecutionResult getTestResult(IOslcServiceUri uri) throws TeamRepositoryException {
		IExecutionResultHandle resultHande = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
		IExecutionResult er =  (IExecutionResult) RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), resultHande, null);
		if (er == null) {
			throw new ItemNotFoundException("Automation Result not found with id " + uri.getItemId());
		} else 	if (er.isArchived() && !er.isClonedForSnapshot()) {
			throw new ItemArchivedDeletedException("Automation Result is archived and cannot be retrieved from this request type.");
		}
	    return er;
	}

	/**
	 * Converts each inline StepResult node into step parameters in statement order. Nodes given as
	 * URIs are skipped, each step must have a verdict, and only the first value of each other
	 * property is read. Any failure while reading a step ends the whole conversion with an
	 * OslcLifecycleOperationException.
	 */
	protected ParamsPostUpdateStepResult[] getStepResults(Resource resource,
			IProjectAreaHandle projectArea)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		Model model = resource.getModel();

		Property p = model.createProperty("http://galbenia.net/ns/auto/rqm#",
				"StepResult"); //$NON-NLS-1$
		List<Statement> stepStatements = model.listStatements(resource, p,
				(RDFNode) null).toList();
		List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
		for (Statement statement : stepStatements) {
			IExecutionResultRestService.ParamsPostUpdateStepResult stepParam = new  IExecutionResultRestService.ParamsPostUpdateStepResult();
			// The object is turned into a resource before the try block, so a failure at this
			// point is not wrapped by the catch below.
			Resource stepResultResource = statement.getObject().asResource();
			try {
				// Only blank (inline) step nodes are read; a URI-valued step adds nothing to the
				// list.
				if (!stepResultResource.isURIResource()) {
					Property starttimeProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"startTime"); //$NON-NLS-1$
					StmtIterator startTimeIter = model.listStatements(
							stepResultResource, starttimeProperty, (RDFNode) null);
					// Step times are optional; a missing time leaves the field at its default.
					if (startTimeIter.hasNext()) {
						String xmlStartDate = ((Statement) startTimeIter.next())
								.getString();
						stepParam.startTime = Util.parseDate(xmlStartDate)
								.getTime();
					} 

					Property endtimeProperty = model.createProperty("http://galbenia.net/ns/auto/rqm#",
									"endTime"); //$NON-NLS-1$
					StmtIterator endtimeIter = model.listStatements(
							stepResultResource, endtimeProperty,
							(RDFNode) null);
					if (endtimeIter.hasNext()) {
						String xmlEndDate = ((Statement) endtimeIter.next())
								.getString();
						stepParam.endTime = Util.parseDate(xmlEndDate)
								.getTime();
					} 

					Property verdictProperty = model.createProperty("http://open-services.net/ns/auto#", "verdict"); //$NON-NLS-1$
					StmtIterator verdictIter = model.listStatements(
							stepResultResource, verdictProperty,
							(RDFNode) null);
					// The verdict is read with getString and mapped to an element state type id;
					// without it the step, and the whole call, fails.
					if (verdictIter.hasNext()) { 
						stepParam.resultElementStateTypeId = AutomationOslcUtils.AutomationVerdict
								.getVerdictIdByAutoVerdictURI(((Statement) verdictIter
										.next()).getString());
					} else {
						throw new OslcLifecycleOperationException(
								"Step is missing required property: verdict");
					}

					Property descriptionProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"description"); //$NON-NLS-1$
					StmtIterator descriptionIter = model.listStatements(
							stepResultResource, descriptionProperty,
							(RDFNode) null);
					if (descriptionIter.hasNext()) { 
						stepParam.description = ((Statement) descriptionIter
								.next()).getString();
					} 

					Property expResultProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"expectedResult"); //$NON-NLS-1$
					StmtIterator expResultIter = model.listStatements(
							stepResultResource, expResultProperty,
							(RDFNode) null);
					if (expResultIter.hasNext()) { 
						stepParam.expectedResult = ((Statement) expResultIter
								.next()).getString();
					} 

					Property actualResultProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"actualResult"); //$NON-NLS-1$
					StmtIterator actualResultIter = model.listStatements(
							stepResultResource, actualResultProperty,
							(RDFNode) null);
					if (actualResultIter.hasNext()) { 
						stepParam.actualResult = ((Statement) actualResultIter
								.next()).getString();
					} 

					Property commentProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"comment"); //$NON-NLS-1$
					StmtIterator commentIter = model.listStatements(
							stepResultResource, commentProperty,
							(RDFNode) null);
					if (commentIter.hasNext()) { 
						stepParam.comment = ((Statement) commentIter.next())
								.getString();
					} 

					Property stepTypeProperty = model
							.createProperty("http://galbenia.net/ns/auto/rqm#",
									"stepType"); //$NON-NLS-1$
					StmtIterator stepTypeIter = model.listStatements(
							stepResultResource, stepTypeProperty,
							(RDFNode) null);
					if (stepTypeIter.hasNext()) { 
						stepParam.stepType = ((Statement) stepTypeIter.next()).getString();
					}
					else
					{
						// A step without a type gets the manual execution element type.
						stepParam.stepType = IManualExecutionScript.EXECUTION_ELEMENT_TYPE;
					}
					stepResultsParams.add(stepParam);
				}
			} catch (Exception e) {
				// Any exception while reading a step, including the missing-verdict one above, is
				// rethrown wrapped in this exception with the original as the cause.
				throw new OslcLifecycleOperationException(
						"category properties must either provide a resource URL or an inline Category resource with a dcterms:title and dcterms:subject", //$NON-NLS-1$
						e);
			}
		}
		// Returns an empty array, not null, when there are no inline steps; create treats empty
		// and null alike.
		return stepResultsParams.toArray(new ParamsPostUpdateStepResult[stepResultsParams.size()]);
	}
}
