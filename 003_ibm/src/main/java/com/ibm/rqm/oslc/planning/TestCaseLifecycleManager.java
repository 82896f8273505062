/*
 * Serves the QM TestCase resource type: it builds the RDF resource shape, renders a stored test
 * case as an RDF resource, creates and updates test cases from RDF sent by a client, archives them
 * on delete, and supplies query support. Every method looks up the services it needs through
 * getService on each call, and the class holds no fields of its own. Create and update both gather
 * request values into a single ITestCaseRestService.ParamsPostTestCase, post it once, and only
 * then reconcile planning links and approvals against the saved test case. Update reads the
 * current resource first and works mainly from the difference between the request and that
 * resource. Link events for validatesRequirement are forwarded to the requirement REST service so
 * its records follow the planning links.
 */
package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolVariable;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.datapool.common.web.rest.dto.DatapoolDTO;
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
import com.ibm.rqm.oslc.internal.util.TimeUtils;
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
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Lifecycle manager for test cases, built on the process-enabled base manager. As an ILinkListener
 * it is passed as the listener to reconcileLinks in create and update, so that
 * validatesRequirement link changes reach the requirement service.
 */
public class TestCaseLifecycleManager extends AbstractProcessEnabledLifecycleManager
		implements ILinkListener {

	/**
	 * Returns the QM TestCase type URI. It is written as rdf:type on every rendered test case,
	 * used as the key in performance log entries, and used to name the resource in the
	 * missing-initial-state error raised by create.
	 */
	public String getResourceType() {
		return "http://open-services.net/ns/qm#TestCase";
	}

	/**
	 * returns a Model object representing the resource shape for a TestCase resource.
	 */
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		// Taken before any work so that the total time spent building the shape can be logged at
		// the end when OSLC performance logging is on.
		long start = System.currentTimeMillis();

		// The root shape resource and its model collect every property shape added below,
		// including the nested local shapes built at the end, and that model is what the method
		// returns.
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();

		// Services are looked up once here and handed to the helpers that compute allowed and
		// default values, so each helper does not repeat the lookups.
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

		// The first flag removes the change-request link properties further down. The second adds
		// the component property. Both depend on the project area named in the shape URI.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
		boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);


		// Properties that a client can read but not set are described only when the caller asks
		// for them. The boolean after the occurs value is true throughout this block and false for
		// the writable properties that follow, and update logs most of these names as read-only
		// when a client sends them.
		if (includeReadOnlyProperties){
			// identifier holds the concept resource URI of the test case, which is why it is
			// exactly-one and a string.
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string", null, null, true);

			// creator accepts either an inline or a referenced person, matching how the read path
			// writes the originator through addContributorToResource.
			createResourceShapeProperty(true, resourceShapeResource, "dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either",
					"http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");

			createResourceShapeProperty(true, resourceShapeResource, "dcterms:created",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");

			createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#dateTime");

			createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation",
					"http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null, true);

			// rdf:type is restricted to the QM TestCase type, which is the single type the read
			// path writes.
			createResourceShapeProperty(true, resourceShapeResource, "rdf:type",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestCase", true);

			createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");

			createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");

			createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					null, true);

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://www.w3.org/2001/XMLSchema#integer", null, null, true);

			// shortId and shortIdentifier describe the same numeric test case id, once as an
			// integer and once as a string. The read path writes 42 and "42" for a test case whose
			// id is 42.
			createResourceShapeProperty(true, resourceShapeResource, "oslc:shortId",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer", null, null, true);

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string", null, null, true);

			// copiedFrom and copiedRoot reference other test cases, so their value shape is this
			// project's own versioned test case shape rather than a fixed URI.
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedFrom",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestCase", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:copiedRoot",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestCase", false,
					createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE));

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isLocked",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean");

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:isSuspect",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#boolean");

			createResourceShapeProperty(true, resourceShapeResource, "process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/process#ProjectArea", false,
					"http://galbenia.net/ns/process/shapes/ProjectArea");

			// The component property is described only when isFgcEnabled holds for the project, in
			// step with getConceptResource, which writes the component under the same condition.
			if(isFgcEnabled){
				createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component",
						"http://open-services.net/ns/core#Exactly-one", true,
						"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/config#Component", false,
						createComponentResourceShapeUri());
			}

			// Inline properties point to a local shape built under this shape URI by name, here
			// E-Signature and Snapshot, so the inline value has a shape of its own.
			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:eSignature",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#E-Signature", false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri, "E-Signature"));

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:snapshot",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#Snapshot", false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri, "Snapshot"));

			createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext",
					"http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					null, true);

			// Adds the scriptStepCount property, which the read path fills from the versioned test
			// case and update lists among its read-only names.
			createResourceShapeForScriptStepCount(resourceShapeUri, resourceShapeResource);

			createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:richTextSection",
					"http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#RichTextSection", false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri, "RichTextSection"));
			// The RichTextSection shape itself is added to the same model only in this read-only
			// block, so a shape requested without read-only properties carries no rich text
			// section shape.
			createRichTextSectionResourceShape(model, oslcService, resourceShapeUri, true);
		}

		// Writable properties start here and are described whether or not read-only properties
		// were requested.
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:title",
				"http://open-services.net/ns/core#Exactly-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(true, resourceShapeResource, "dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// The allowed category values are computed from the category types of the project area for
		// the ITestCase item type, so each project area gets its own list.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:category",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Category", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category"), null,
				getCategoryAllowedValues(resourceShapeResource.getModel(), resourceShapeUri,
						ITestCase.ITEM_TYPE, categoryTypeRestService, categoryRestService,
						integrationService, itemService, oslcService, processService));

		createResourceShapeProperty(true, resourceShapeResource, "dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many", false,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either",
					"http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");

		// The two change-request link properties are left out when isPLEEnabledInProjectArea
		// holds. Delete and getConceptResource skip the same link types under the same condition.
		if(!isPleEnabledOnProjArea){
			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:relatedChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many", false,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest", false, "http://open-services.net/ns/cm#ChangeRequest");

			createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:testsChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many", false,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest", false, "http://open-services.net/ns/cm#ChangeRequest");
		}

		// The Either representation matches create, which accepts a URI for an existing script or
		// an inline script resource that it creates first.
		createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:usesTestScript",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Either",
				"http://open-services.net/ns/qm#TestScript", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(), IVersionedExecutionScript.ITEM_TYPE));

		createResourceShapeProperty(true, resourceShapeResource, "oslc_qm:validatesRequirement",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/rm#Requirement", false, "http://open-services.net/ns/rm#Requirement");

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:activity",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(true, resourceShapeResource, "process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#TeamArea", false, "http://galbenia.net/ns/process/shapes/TeamArea");

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:formalReview",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#QualityApproval", false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri, "QualityApproval"));

		// Adds a property for each custom attribute defined for test cases, using the custom
		// attribute REST service.
		createCustomAttributesResourceShapeProperties(resourceShapeUri, resourceShapeResource, (ICustomAttributeRestService)getService(ICustomAttributeRestService.class));

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:estimate",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#decimal");

		// Both values start as null so that, if the workflow lookup throws, the property is still
		// described, only without a default value or allowed values. The failure is logged as a
		// warning rather than failing the whole shape request.
		String[] allowedValues = null;
		String defaultValue = null;
		IProjectAreaHandle projectArea = resourceShapeUri.getProjectAreaHandle();
		try {
			defaultValue = getWorkflowDefaultValue(workflowService, integrationService,
					projectArea, IWorkflowService.WorkflowType.TESTCASE);
			allowedValues = getWorkflowAllowedValue(workflowService, integrationService,
					projectArea, IWorkflowService.WorkflowType.TESTCASE, resourceShapeResource);
		} catch (Exception e){
			getLog().warn(Messages.getClientString("LifecycleManagerWorkflowIdNotFound", new Object[] { IWorkflowService.WorkflowType.TESTCASE.name(), projectArea.getItemId().getUuidValue()}), e); //$NON-NLS-1$
		}
		createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				defaultValue,
				allowedValues);

		// Reset before the priority lookup so that, if it throws, the priority property does not
		// inherit the workflow state's default or allowed values from above.
		allowedValues = null;
		defaultValue = null;
		try {
			defaultValue = getPriorityDefaultValue(priorityConfigService, integrationService,
					projectArea);
			allowedValues = getPriorityAllowedValues(priorityConfigService, integrationService,
					projectArea, resourceShapeResource);
		} catch (Exception e) {
			getLog().warn(Messages.getClientString("LifecycleManagerPriorityNotFound", new Object[] { projectArea.getItemId().getUuidValue()}), e); //$NON-NLS-1$
		}
		createResourceShapeProperty(true, resourceShapeResource, "rqm_process:hasPriority",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority", false, "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
				defaultValue,
				allowedValues);

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:risk",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Risk", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Risk"));

		// The inline TestCaseRecordSelectionCriteria value shape is built at the end of this
		// method by createTestCaseSelectionCriteriaResourceShape.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testCaseRecordSelectionCriteria",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestCaseRecordSelectionCriteria"));

		// trigger and activity are plain strings. Create and update keep them only if the value is
		// a key registered in the matching registry.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:trigger",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#string");

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:variable",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Variable", false, createLocalResourceShapeUri(oslcService, resourceShapeUri, "Variable"));

		// weight is an integer. Create and update reject the whole request when
		// Weights.isValidWeight refuses the value.
		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:weight",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://www.w3.org/2001/XMLSchema#integer");

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");

		createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:template",
				"http://open-services.net/ns/core#Zero-or-one", false,
				"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference");


		// The nested selection-criteria and variable shapes are added to the same model after all
		// root properties. includeReadOnlyProperties is passed in as their multi-language flag.
		createTestCaseSelectionCriteriaResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);

		createVariableResourceShape(model, oslcService,
				resourceShapeUri, includeReadOnlyProperties);

		// The elapsed time is logged only when OSLC performance logging is enabled, so the timing
		// costs nothing otherwise.
		if (PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.getResourceShape", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
		return model;
	}

	/**
	 * Returns a fixed list of seventeen properties. It is a subset of the names
	 * isSupportedProperty accepts, and none of the rqm_qm or process properties is in it except
	 * category.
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
				new OslcProperty("acp:accessControl")
			};
			oslcPropertyList.addAll(Arrays.asList(plist));

			return oslcPropertyList;
	}

	/**
	 * The renderer gets only identifier, description and modified, in that order.
	 */
	public String[] getPropertiesForOslcRenderer() {
		String[] properties = new String[] {
				"dcterms:identifier",
				"dcterms:description",
				"dcterms:modified"
		};
		return properties;
	}

	/**
	 * Matches exact, case-sensitive prefixed names. Null or empty input gives false. The foaf
	 * names are accepted although no root property uses them, since they appear as nested person
	 * properties. isValidProperty also calls this to stop a new custom attribute from taking a
	 * supported name.
	 */
	public boolean isSupportedProperty(String property) {
		boolean isSupported = false;
		if (property != null && property.length() > 0){
			isSupported = (property.equals("dcterms:title")
					|| property.equals("dcterms:description")
					|| property.equals("dcterms:identifier")
					|| property.equals("dcterms:relation")
					|| property.equals("rqm_qm:category")
					|| property.equals("dcterms:creator")
					|| property.equals("dcterms:contributor")
					|| property.equals("foaf:name")
					|| property.equals("foaf:mbox")
					|| property.equals("foaf:nick")
					|| property.equals("dcterms:created")
					|| property.equals("dcterms:modified")
					|| property.equals("rdf:type")
					|| property.equals("oslc:serviceProvider")
					|| property.equals("oslc:instanceShape")
					|| property.equals("oslc:shortId")
					|| property.equals("acp:accessControl")
					|| property.equals("oslc_qm:relatedChangeRequest")
					|| property.equals("oslc_qm:testsChangeRequest")
					|| property.equals("oslc_qm:usesTestScript")
					|| property.equals("oslc_qm:validatesRequirement")
					|| property.equals("rqm_process:hasWorkflowState")
					|| property.equals("rqm_qm:copiedFrom")
					|| property.equals("rqm_qm:copiedRoot")
					|| property.equals("rqm_qm:isLocked")
					|| property.equals("rqm_qm:isSuspect")
					|| property.equals("process:projectArea")
					|| property.equals("oslc_config:component")
					|| property.equals("rqm_qm:snapshot")
					|| property.equals("rqm_qm:activity")
					|| property.equals("process:teamArea")
					|| property.equals("rqm_qm:formalReview")
					|| property.equals("rqm_qm:eSignature")
					|| property.equals("rqm_qm:estimate")
					|| property.equals("rqm_process:hasPriority")
					|| property.equals("rqm_qm:risk")
					|| property.equals("rqm_qm:testCaseRecordSelectionCriteria")
					|| property.equals("rqm_qm:trigger")
					|| property.equals("rqm_qm:variable")
					|| property.equals("rqm_qm:weight")
					|| property.equals("rqm_qm:richTextSection")
					|| property.equals("rqm_qm:attachment")
					|| property.equals("rqm_qm:template")
					|| property.equals("acc:accessContext")
					|| property.equals("rqm_qm:scriptStepCount")
				);
		}
		return isSupported;
	}

	/**
	 * returns the lifecycle manager object for a particular property, or null
	 * if the property has no lifecycle manager of its own.
	 *
	 * @param property
	 * @return
	 */
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property){
		// Only oslc_qm:usesTestScript has a lifecycle manager of its own, namely the one
		// registered for the versioned execution script type. Every other property, and null or
		// empty input, yields null.
		if (property != null && property.length() > 0){
			IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);

			if (property.equals("oslc_qm:usesTestScript")) {
				//return script lifecyclemanager
				return oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
			}
		}

		return null;
	}

	/**
	 * Objects of type TestCaseLifecycleManager are responsible for returning
	 * a URI of the created object.
	 *
	 * @throws TeamRepositoryException
	 * @throws OslcLifecycleOperationException
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource testcase)
		throws OslcLifecycleOperationException, TeamRepositoryException {
		// Services are gathered once at the start. The script lifecycle manager is needed below to
		// create inline scripts before the test case exists.
		ITestCaseRestService testcaseRestSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
    	IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
		IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
		IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
		IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
		IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);

		long start = System.currentTimeMillis();

		Model model = testcase.getModel();
		// This set is not only read. isValidProperty adds custom attribute names it has not seen
		// before while scanning the request, and getCustomAttributeJSON later uses the grown set,
		// so new attributes in the request are included.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		String customAttributeNS = getResourceShapeNameSpace(uri);

		// Holds everything sent to the REST service. Nothing is written to the repository until
		// postTestCase is called near the end, apart from inline scripts and the risk, which are
		// created earlier.
		ITestCaseRestService.ParamsPostTestCase params = new ITestCaseRestService.ParamsPostTestCase();

		// Walks every statement whose subject is the test case. When a scalar property appears
		// more than once, the statement the iterator yields last sets the value.
		StmtIterator stmtIter = model.listStatements(testcase, null, (RDFNode)null);
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			// Unknown predicates are logged at info level and skipped rather than rejected, so a
			// client can send extra properties without the create failing.
			if (!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)) {
				// Un-recognized
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] { namespace + name })); //$NON-NLS-1$
				continue;
			}
			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) {
					params.name = stmt.getString();
				} else if ("description".equals(name)) {
					params.description = stmt.getString();
				} else if ("contributor".equals(name)) {
					// getContributor resolves the person given in the statement, and only its item
					// id is sent as the owner.
					IContributorHandle contributor = getContributor(stmt);
					params.ownerId = contributor.getItemId().getUuidValue();
				}
			} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
				if ("isSuspect".equals(name)) {
					params.suspect = stmt.getBoolean();
				} else if ("activity".equals(name)) {
					// Only activity ids registered in TestCaseActivityRegistry are kept. An
					// unknown id is dropped without any error, and the test case is created
					// without an activity.
					String activity = stmt.getString();
					SimpleExtensionType type = (SimpleExtensionType) TestCaseActivityRegistry.getInstance().getTypes().get(activity);
					if (type != null) {
						params.activityId = activity;
					}
				} else if ("estimate".equals(name)) {
					// The estimate must be an integer string, since Long.valueOf throws on
					// anything else. Values of -1 and above are kept and lower values are ignored,
					// so "-1" is sent while "-5" leaves the estimate unset.
					Long estimate = Long.valueOf(stmt.getString());
					if (estimate != null && estimate > -2l) {
						params.estimate = estimate;
					}
				}	else if ("trigger".equals(name)) {
					// As with activity, a trigger id that TestCaseTriggerRegistry does not know is
					// dropped without any error.
					String trigger = stmt.getString();
					SimpleExtensionType type = (SimpleExtensionType) TestCaseTriggerRegistry.getInstance().getTypes().get(trigger);
					if (type != null) {
						params.triggerId = trigger;
					}
				} else if ("weight".equals(name)) {
					// Unlike the estimate, a weight that Weights.isValidWeight refuses fails the
					// whole create with OslcInvalidXMLException, while a non-numeric string fails
					// earlier inside Integer.valueOf.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
						params.weight = weight;
					} else if (weight != null) {
						throw new OslcInvalidXMLException( Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" })); //$NON-NLS-1$
					}
				}
			}

			// Runs for every statement, including ones already handled above, so any link type
			// that is unsupported while isPLEEnabledInProjectArea holds is reported.
			checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);
		}

    	//Categories
    	List<String> categoryUuids = getCategoryUUIDs(testcase, uri.getProjectAreaHandle(), ITestCase.ITEM_TYPE.getName(), querySvc, integrationSvc);
		// Category UUIDs are sent as one comma-joined string, for example "a,b,c". The field stays
		// unset when none are given.
		if (categoryUuids.size() > 0) {
			params.categories = StringUtils.join(categoryUuids.iterator(), ',');
		}

    	// Handle execution scripts.
    	Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
    	List<Statement> scriptStatements = model.listStatements(testcase, p, (RDFNode)null).toList();
    	if (scriptStatements.size() > 0) {
    		// The array is sized to the statement count and filled by index, so every
    		// usesTestScript statement yields exactly one script UUID or an exception.
    		params.testCaseExecutionScriptsAdded = new String[scriptStatements.size()];
    		for (int i=0;i<scriptStatements.size();i++) {
    			Statement stmt = scriptStatements.get(i);
    			RDFNode scriptObject = stmt.getObject();
    			IOslcServiceUri scriptUri;
    			// A URI value must parse to a RESOURCE request type, otherwise the request is
    			// rejected. Any other value is treated as an inline script and created through the
    			// script lifecycle manager, before the test case itself is posted.
    			if (scriptObject.isURIResource()) {
    				String scriptUriStr = stmt.getResource().getURI();
    				scriptUri = oslcService.createUri(scriptUriStr);
	    			if (scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
	    				throw new OslcInvalidXMLException("invalid TestScript link "+scriptUri); //$NON-NLS-1$
	    			}
				} else {
					IOslcServiceUri scriptFactoryUri = oslcService.createFactoryUri(
							uri.getProjectAreaHandle(), VersionedExecutionScript.ITEM_TYPE);
					scriptUri = testScriptLifecycleManager.create(scriptFactoryUri, (Resource)scriptObject.asResource());
				}
    			params.testCaseExecutionScriptsAdded[i] = scriptUri.getItemId().getUuidValue();
    		}
    	}

		// Process Area (Team Area)
    	ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testcase, model, repositoryItemService);
		// Left unset when the request names no team area, so the REST service gets no team area
		// value.
		if (teamAreaHandle != null) {
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		}

		// A priority given in the request is used as given; the project's default is used only
		// when none was given. isNullReturnSupported allows the project to have no default,
		// which leaves priority null.
		String priorityId = getPriorityId(uri, model, testcase, priorityConfigService);
		params.priority = priorityId;
		if (priorityId == null){
			IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			paramsGetConfig.isNullReturnSupported = true;
			ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
			// The REST service is asked to allow a null default, so a project without one leaves
			// priority null here instead of failing.
			params.priority = (priorityDTO != null) ? priorityDTO.getId() : null;
		}

		// build custom attributes json.
		params.customAttributesJson = getCustomAttributeJSON(uri, model, testcase, ItemScope.TEST_CASE_LITERAL, attrRestSvc, customAttrPropsSet);

		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");
		// The risk is given the weight from the request (null when none was sent), and null is
		// passed as the existing risk handle because a new test case has no stored risk.
		IRestHandler.RestHandlerPutParams riskPutParams = new IRestHandler.RestHandlerPutParams();
		riskPutParams.artifactWeight = params.weight;
		IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testcase, null, riskPutParams);
		// A missing risk is only logged. The test case is still created, with riskItemId and
		// riskStateId unset.
		if (risk != null) {
			params.riskItemId = risk.getItemId();
			params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
		} else {
			getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
		}

		// Each TestCaseRecordSelectionCriteria must name its script through executesTestScript.
		// The first one without a script fails the whole create.
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria");
		List<Statement> tcCriteriaStmts = model.listStatements(testcase, p, (RDFNode)null).toList();
		JSONArray jsonArray = new JSONArray();
		for (Statement tcCriteriaStmt : tcCriteriaStmts) {
			Resource tcCriteriaResource = tcCriteriaStmt.getObject().asResource();
			p = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
			StmtIterator iter = model.listStatements(tcCriteriaResource, p, (RDFNode)null);
			if (!iter.hasNext()) {
				throw new OslcInvalidXMLException("testCaseRecordSelectionCriteria is missing a oslc_qm:executesTestScript property");
			}
			String testscriptURI = ((Statement)iter.next()).getResource().getURI();
			IOslcServiceUri testscriptOSLCURI = oslcService.createUri(testscriptURI);
			// getTestScript accepts either a versioned or a plain script URI and returns the
			// script at the matching state.
			IExecutionScript script = getTestScript(testscriptOSLCURI);

			if(script != null){
				// look up the datapool linked to the script
				IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
				datapoolParam.linkedTestScriptUUID = script .getItemId().getUuidValue();
				IDatapool[] datapools = dpSvc.getDatapools(datapoolParam);
				IDatapool datapool = null;

				// A criterion is recorded only when the script has exactly one linked datapool.
				// With none or several, the criterion is skipped without any error.
				if (datapools != null && datapools.length == 1) {
					datapool = datapools[0];
					List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();

					p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
					List<Statement> criteriaStmts = model.listStatements(tcCriteriaResource, p, (RDFNode)null).toList();

					// At most one inline recordSelectionCriteria is allowed per
					// TestCaseRecordSelectionCriteria. Zero means this criterion adds nothing.
					if (criteriaStmts.size() > 0) {
						if (criteriaStmts.size() > 1){
							throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
						}

						Statement criteriaStmt = criteriaStmts.get(0);
			    		// Every exception in this block, including the missing columnName and
			    		// value errors thrown just below, is rewrapped into one general message
			    		// that keeps the original as its cause.
			    		try {
							Resource criteriaResource = criteriaStmt.getObject().asResource();

							p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
							iter = model.listStatements(criteriaResource, p, (RDFNode)null);
							if (!iter.hasNext()) {
								throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
							}
							String columnName = ((Statement)iter.next()).getString();

							p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
							iter = model.listStatements(criteriaResource, p, (RDFNode)null);
							if (!iter.hasNext()) {
								throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
							}
							String criteriaValue = ((Statement)iter.next()).getString();


							// Each datapool column is fetched in full to compare names without
							// regard to case. The first column whose name matches and whose value
							// selects at least one record is used, and the break stops the search.
							for (int i=0; i<dpColumns.size(); i++){
								IDatapoolVariable var = (IDatapoolVariable)repositoryItemService.fetchItem(dpColumns.get(i),  IRepositoryItemService.COMPLETE);
								if (var.getName().equalsIgnoreCase(columnName)) {
									com.ibm.team.repository.common.UUID variableItemId = var.getItemId();

									// The parameters already holding the linked script UUID are
									// reused to ask for that datapool's records filtered by this
									// column and value. For column "Region" and value "North", an
									// entry is added only if some record has Region equal to
									// North.
									datapoolParam.isDataRequired = true;
									datapoolParam.isIterationRequired = true;
									datapoolParam.includeArchived = false;
									datapoolParam.itemId = datapool.getItemId().getUuidValue();
									datapoolParam.variableItemId = variableItemId.getUuidValue();
									datapoolParam.variableValue = criteriaValue;
									DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
									if(datapooldtos[0].getRecords().size() > 0){

										// Each entry names the script, column, datapool and value
										// by id, which is the form the REST service takes for
										// updatedRecordJsonString.
										JSONObject jsonTrsc = new JSONObject();
										jsonTrsc.put("executionScript", script.getItemId().getUuidValue());
										jsonTrsc.put("variableItemId", variableItemId.getUuidValue());
										jsonTrsc.put("datapoolItemId", datapool.getItemId().getUuidValue());
										jsonTrsc.put("value",  criteriaValue);

										jsonArray.add(jsonTrsc);

										break;
									}
								}
							}
			    		} catch (Exception e) {
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
			    		}

					}
				}

			}

		}
		// An empty string, not null, is sent when no criterion qualified.
		params.updatedRecordJsonString = (jsonArray.size() > 0) ? jsonArray.toString():"";

		// processVariableJsons splits the request's variables into added, modified, removed and
		// full lists. The list of existing variables is empty because a new test case has none.
		List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
		JSONArray addedjsonArray = new JSONArray(); //added variables
		JSONArray modifiedjsonArray = new JSONArray(); //modified variables
		JSONArray removedjsonArray = new JSONArray(); // removed variables
		JSONArray variablejsonArray = new JSONArray();
		processVariableJsons(uri, model, testcase, aevList,
									addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
		params.addedProjectVariableJson = (addedjsonArray.size() > 0) ? addedjsonArray.toString():""; //$NON-NLS-1$
		params.modifiededProjectVariableJson = (modifiedjsonArray.size() > 0) ? modifiedjsonArray.toString():""; //$NON-NLS-1$
		params.removedProjectVariableJson = (removedjsonArray.size() > 0) ? removedjsonArray.toString():""; //$NON-NLS-1$
		params.variableJson = (variablejsonArray.size() > 0) ? variablejsonArray.toString():""; //$NON-NLS-1$

		// Marks the post as a creation.
		params.newTestCase = true;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		String templateItemId = getTemplateItemId(uri, model, testcase, integrationSvc, repositoryItemService);
		// A template given in the request wins. Otherwise the project area's default template for
		// the test case type is used.
		params.templateItemId = (templateItemId == null) ? getDefaultTemplateId(uri.getProjectAreaHandle(), ITestCase.ITEM_TYPE) : templateItemId;
		String stateId = getWorkflowStateId(uri, model, testcase, IWorkflowService.WorkflowType.TESTCASE, workflowService);
		params.state = stateId;
		// With no workflow state in the request, the workflow's initial state is used. A workflow
		// without an initial state aborts the create before anything is posted.
		if (stateId == null) {
			StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTCASE.name());
			if (initState == null) {
				String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError",
						new Object[] { UriUtils.getResourceName(getResourceType())});
				throw new OslcLifecycleOperationException(msg);
			}
			params.state = initState.getId();
		}

		List<? extends IItemHandle> emptyList = Collections.emptyList();
		// An empty existing list makes every attachment in the request count as added. A value
		// that UUID.valueOf cannot parse fails the request with OslcInvalidXMLException.
		AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(emptyList, testcase, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
		if (details.addUUIDs.length > 0) {
			List<com.ibm.team.repository.common.UUID> uuidArray = new ArrayList<com.ibm.team.repository.common.UUID>(details.addUUIDs.length);
			for (String uuid: details.addUUIDs) {
				try {
					uuidArray.add(com.ibm.team.repository.common.UUID.valueOf(uuid));
				} catch (IllegalArgumentException e) {
					throw new OslcInvalidXMLException(e);
				}
			}
			params.attachmentsAdded = uuidArray.toArray(new com.ibm.team.repository.common.UUID[uuidArray.size()]);
		}

		String gcUrl = uri.getGlobalConfigurationContextUri();
        // The global configuration URI is forwarded only when RestUtils.isParameterSet accepts it.
        if (RestUtils.isParameterSet(gcUrl)) {
        	params.gcConfigValue = gcUrl;
		}

		// The single write that creates the test case. The versioned test case it returns is the
		// source for the links and the new URI below.
		IVersionedTestCase vTestcase = testcaseRestSvc.postTestCase(params);
		//update planning links
		p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
		// Links are reconciled only after the post, because they need the stored versioned test
		// case as their source. Passing this as the listener lets validatesRequirement changes
		// reach handleLinkCreated.
		reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vTestcase, testcase, p, uri.getProjectAreaHandle(), true, this);
		p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
		reconcileLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", vTestcase, testcase, p, uri.getProjectAreaHandle(), true, this);
		p = model.createProperty("http://open-services.net/ns/qm#", "testsChangeRequest");
		reconcileLinks("com.ibm.rqm.planning.linktype.testedByTestCase", vTestcase, testcase, p, uri.getProjectAreaHandle(), true, this);
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview");
		// The default owner is passed to enhanceProcess, which works on the approval services
		// handed to it along with the request model.
		IContributorHandle defaultContributor = getDefaultOwner();
		enhanceProcess(uri, vTestcase, model, testcase, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);

		// The new URI uses the versioned test case type and carries the resolved state id, so a
		// caller can pass it straight to update without another read.
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
				IVersionedTestCase.ITEM_TYPE, vTestcase.getItemId());

		newUri.setStateId(CommonUtils.resolveStateId(vTestcase, repositoryItemService));
		if (PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.create", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
		return newUri;
	}

	/**
	 * delete the testcase object referenced by the uri.
	 * @param uri
	 * @throws TeamRepositoryException
	 * @throws OslcLifecycleOperationException
	 */
	public void delete(IOslcServiceUri uri)
		throws OslcLifecycleOperationException, TeamRepositoryException {
		ITestCaseRestService testCaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
		long start = System.currentTimeMillis();

		// Fails with ItemNotFoundException when the test case is already archived, so deleting
		// twice reports a missing item.
		IVersionedTestCase vtc = getVersionedTestCase(uri);

		// archive the test case
		ITestCaseRestService.ParamsArchive postParams = new ITestCaseRestService.ParamsArchive();
		postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		postParams.archive = true;
		postParams.uuids_versionable = new String[] { vtc.getItemId().getUuidValue() };
		testCaseRestService.postArchiveTestCases(postParams);

		// all planning links - except category
		deleteLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vtc, "oslc_qm:validatesRequirement");
		handleDeleteAllCalmLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vtc, postParams.processArea);

		// Change-request links are removed only when isPLEEnabledInProjectArea is false, the same
		// condition under which they are read and described.
		if (!isPLEEnabledInProjectArea(uri)){
			deleteLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", vtc, "oslc_qm:relatedChangeRequest");
			deleteLinks("com.ibm.rqm.planning.linktype.testedByTestCase", vtc, "oslc_qm:testsChangeRequest");
		}

		if (PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.delete", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
	}

	/**
	 * Return an object of type UUID that represents the current state of the testcase.
	 *
	 * @throws TeamRepositoryException
	 * @throws OslcLifecycleOperationException
	 * @throws IllegalArgumentException
	 */
	public com.ibm.team.repository.common.UUID getCurrentStateId(IOslcServiceUri uri)
		throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		// Only URIs naming a single resource are accepted. Factory or query URIs raise
		// IllegalArgumentException before any lookup.
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
	        throw new IllegalArgumentException("Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
		}
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IVersionedTestCase vtc = getVersionedTestCase(uri);

		// Resolves the state id of the versioned test case that getVersionedTestCase returns, that
		// is, the latest state unless the URI names one.
		return CommonUtils.resolveStateId(vtc, repositoryItemService);
	}

	/**
	 * returns the query support for test cases
	 *
	 * @throws TeamRepositoryException
	 */
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException{
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		ITestCaseService testCaseService = (ITestCaseService) getService(ITestCaseService.class);
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigRestService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// A new query support object is built on each call, rooted at the versioned test case
		// query model and given every service it needs.
		return new TestCaseQuerySupport(BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT, oslcService, testCaseService, contributorService, linkService, integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService);
	}

	/**
	 * returns a Model Resource for the provided uri, limited to the
	 * requested properties and selects.
	 *
	 * @throws TeamRepositoryException
	 */
	public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications)
			throws TeamRepositoryException {
		// The link service library is used further down to find outgoing links from the versioned
		// test case.
		ILinkServiceLibrary linkServiceLibrary =

			(ILinkServiceLibrary) ((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IOslcLifecycleManager testScriptLifecycleManager = oslcService.getLifecycleManager(VersionedExecutionScript.ITEM_TYPE);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IApprovalService approvalService = (IApprovalService)getService(IApprovalService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		ITestCaseRestService testcaseRestService = (ITestCaseRestService) getService(ITestCaseRestService.class);
		IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);

		boolean isFgcEnabled = isFgcEnabled(uri);

		long start = System.currentTimeMillis();

		// Both views are loaded. The test case state gives most field values, while the versioned
		// test case gives modification time, scripts, links, risk, copy origin and step count.
		ITestCase tc = getTestCase(uri);
		IVersionedTestCase vtc = getVersionedTestCase(uri);

		// Each optional property below is written only when the property list and the select are
		// each null, empty or name it. With select set to just "dcterms:title", the title is
		// written and the guarded fields are skipped.
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		Resource testcase = model.createResource(uri.getConceptResourceURI());
		Resource root = model.createResource(getResourceType());
		// rdf:type is written every time, whatever the property list and select ask for.
		testcase.addProperty(RDF.type, root);

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:title")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:title"))){

			Property property = model.createProperty("http://purl.org/dc/terms/", "title");
			testcase.addLiteral(property, tc.getName());
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:description")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:description"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "description");
			if (tc.getDescription() != null) {
				testcase.addLiteral(property, tc.getDescription());
			} else {
				// A missing description is written as an empty literal, so a requested description
				// is always present in the output.
				testcase.addLiteral(property, StringUtils.EMPTY);
			}
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:identifier")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:identifier"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
			// The identifier is the concept resource URI itself, not the numeric id.
			testcase.addLiteral(property, uri.getConceptResourceURI());
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("rqm_qm:category")) &&
		   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:category"))){
			addCategoriesToResource(tc.getCollections(), testcase, itemService, integrationService);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:creator")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:creator"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
			// creator comes from the originator, while contributor below comes from the owner.
			addContributorToResource(testcase,  model, property, tc.getOriginator());
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:contributor")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:contributor"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			addContributorToResource(testcase, model, property, tc.getOwner());
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:created")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:created"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
			// TimeUtils.resolveCalendar turns the stored timestamp into a Calendar, which is
			// written as a dateTime literal.
			Calendar calendar = TimeUtils.resolveCalendar(tc.getCreationDate());
			testcase.addLiteral(property, calendar);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:modified")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:modified"))){
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
			Calendar calendar = TimeUtils.resolveCalendar(vtc.modified());
			testcase.addLiteral(property, calendar);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("oslc:serviceProvider")) &&
		   (select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider"))){
			addServiceProvider(testcase, uri, oslcService);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("oslc:instanceShape")) &&
		   (select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape"))){
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			testcase.addProperty(property, instanceShapeResource);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("dcterms:relation")) &&
		   (select == null || select.isEmpty() || select.hasProperty("dcterms:relation"))){
			// relation points at the reportable resource URL built from the numeric test case id,
			// the same URL resolveReportableResourceUri returns.
			URI targetUri = createReportableResourceUrl(uri, tc.getId());
			Resource reportableResource = model.createResource(targetUri.toString());
			Property property = model.createProperty("http://purl.org/dc/terms/", "relation");
			Statement linkStatement = model.createStatement(testcase, property, reportableResource);
			model.add(linkStatement);
		}

		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("oslc:shortId")) &&
		   (select == null || select.isEmpty() || select.hasProperty("oslc:shortId"))){
			Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			testcase.addLiteral(property, Integer.valueOf(tc.getId()));
		}
		if ((propertyList == null || propertyList.isEmpty()
		   || propertyList.hasProperty("rqm_qm:shortIdentifier")) &&
		   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier"))){
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			testcase.addLiteral(property, Integer.toString(tc.getId()));
		}
		if ((propertyList == null || propertyList.isEmpty()
		    || propertyList.hasProperty("oslc_qm:validatesRequirement")) &&
		    (select == null || select.isEmpty() || select.hasProperty("oslc_qm:validatesRequirement"))){
			// Each outgoing validatesRequirement link becomes one statement to its target URI. A
			// link label is added as a reification only when includeReifications is set.
			List<ILink> existingLinks = Util.findLinksFrom("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vtc, linkServiceLibrary);
			for(ILink link: existingLinks){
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
		if ((propertyList == null || propertyList.isEmpty()
		    || propertyList.hasProperty("oslc_qm:testsChangeRequest")) &&
		    (select == null || select.isEmpty() || select.hasProperty("oslc_qm:testsChangeRequest"))){
			// When isPLEEnabledInProjectArea holds, no links are written. An info message is
			// logged only if the property was named explicitly, not when it is merely implied by
			// an empty list or select.
			if(!isPLEEnabledInProjectArea(uri)){
				List<ILink> existingLinks = Util.findLinksFrom("com.ibm.rqm.planning.linktype.testedByTestCase", vtc, linkServiceLibrary);
				for(ILink link: existingLinks){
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
			} else if((propertyList != null && propertyList.hasProperty("oslc_qm:testsChangeRequest")) ||
					(select != null && select.hasProperty("oslc_qm:testsChangeRequest"))){
				//fine logging to inform we are returning unsupported properties
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] { "http://open-services.net/ns/qm#testsChangeRequest"}));
			}
		}
		if ((propertyList == null || propertyList.isEmpty()
		    || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
		    (select == null || select.isEmpty() || select.hasProperty("oslc_qm:relatedChangeRequest"))){
			if(!isPLEEnabledInProjectArea(uri)){
				List<ILink> existingLinks = Util.findLinksFrom("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", vtc, linkServiceLibrary);
				for(ILink link: existingLinks){
					IReference ref = link.getTargetRef();
					String targetUri = ref.getLink().getTargetRef().createURI().toString();
					Resource changeRequestResource = model.createResource(targetUri);
					Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
					Statement linkStatement = model.createStatement(testcase, property, changeRequestResource);
					model.add(linkStatement);
					if (includeReifications) {
						addLinkLabel(linkStatement, ref.getComment(), model);
					}
				}
			} else if((propertyList != null && propertyList.hasProperty("oslc_qm:relatedChangeRequest")) ||
					(select != null && select.hasProperty("oslc_qm:relatedChangeRequest"))){
				//fine logging to inform we are returning unsupported properties
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] { "http://open-services.net/ns/qm#relatedChangeRequest"}));
			}
		}
		if ((propertyList == null || propertyList.isEmpty()
		    || propertyList.hasProperty("oslc_qm:usesTestScript")) &&
		    (select == null || select.isEmpty() || select.hasProperty("oslc_qm:usesTestScript"))){
			// Without nested properties or selects, each script appears as a bare URI. With
			// either, the script is read in full through the script lifecycle manager using those
			// nested lists.
			List<IVersionedExecutionScriptHandle> scriptHandles = vtc.getVScripts();
			IOslcProperty testScriptProperty = (propertyList == null) ? null : propertyList.getProperty("oslc_qm:usesTestScript");
			IOslcPropertyList nestedProperties = (testScriptProperty == null) ? null : testScriptProperty.getNestedProperties();
			IOslcPropertyList nestedSelects = null;
			IOslcProperty testScriptSelect = (select == null) ? null : select.getProperty("oslc_qm:usesTestScript");
			if (testScriptSelect != null){
				nestedSelects = testScriptSelect.getNestedProperties();
			}
			Property usesTestScriptProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
			for (IVersionedExecutionScriptHandle scriptHandle: scriptHandles){
				IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
						VersionedExecutionScript.ITEM_TYPE, scriptHandle.getItemId());
				Resource testScriptResource = null;
				if (nestedProperties == null && nestedSelects == null){
					testScriptResource = model.createResource(scriptUri.toString());
				} else {
					scriptUri.setPropertyList(nestedProperties);
					scriptUri.setSelect(nestedSelects);
					testScriptResource = (Resource) testScriptLifecycleManager.read(scriptUri,
							includeReifications);
					// Merging the script's model brings its statements in, so the nested script is
					// rendered inline within this response.
					model.add(testScriptResource.getModel());
				}
				testcase.addProperty(usesTestScriptProperty, testScriptResource);
			}
		}

		// These helpers receive the URI and are called without the property and select check used
		// for the fields above.
		addHasWorkflowStateProperty(tc, testcase, uri, IWorkflowService.WorkflowType.TESTCASE, integrationService, workflowService, processService);
		addTeamAreaToResource(uri, tc.getProcessArea(), testcase, processService);

		if ((propertyList == null || propertyList.isEmpty() ||
		   propertyList.hasProperty("rqm_qm:activity")) &&
		   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:activity"))){
			// Nothing is written for a null or empty activity.
			if (tc.getActivity() != null && !tc.getActivity().isEmpty()){
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "activity");
				testcase.addLiteral(property, tc.getActivity());
			}
		}

		addFormalReviewToResource(vtc, uri, testcase, approvalService, oslcService, processService);

		addCopiedFromAndCopiedRootProperties(vtc, testcase, uri, includeReifications, IVersionedTestCase.ITEM_TYPE, itemService, oslcService);

		addCustomAttributeToResource(tc, uri, testcase, itemService);

		addESignatureToResource(tc.getESignatureRecords(), uri, testcase, oslcService, processService);

		if ((propertyList == null || propertyList.isEmpty() ||
		   propertyList.hasProperty("rqm_qm:estimate")) &&
		   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:estimate"))){
			long estimate = tc.getEstimate();
			// An estimate of -1 or lower means none is set and is not written. An estimate of 0 is
			// written.
			if (estimate > -1) {
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "estimate");
				testcase.addLiteral(property, estimate);
			}
		}

		addIsLockedToResource(tc.isLocked(), uri, testcase);

		addHasPriorityProperty(tc.getPriority(), testcase, uri, integrationService, priorityConfigService, processService);

		addProjectAreaToResource(uri, testcase, processService);

		// The component is written only when isFgcEnabled holds, as in the resource shape.
		if(isFgcEnabled){
			addComponentToResource(uri, testcase, tc);
		}

		addRiskToResource(vtc, uri, testcase, itemService, oslcService, processService);

		if ((propertyList == null || propertyList.isEmpty() ||
				   propertyList.hasProperty("rqm_qm:snapshot")) &&
				   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:snapshot"))){
			// Only snapshots that are not archived are listed, and each is tied to the reportable
			// URL of this test case.
			ParamsGetSnapshots params = new ParamsGetSnapshots();
			params.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
			params.includeArchived = false;
			params.uuid = tc.getItemId().getUuidValue();
			SnapshotInfo[] infos = testcaseRestService.getSnapshots(params);
			addSnapshotToResource(testcase, uri, createReportableResourceUrl(uri, tc.getId()), infos, oslcService, processService);
		}

		if ((propertyList == null || propertyList.isEmpty() ||
				   propertyList.hasProperty("rqm_qm:isSuspect")) &&
				   (select == null || select.isEmpty() || select.hasProperty("rqm_qm:isSuspect"))){
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isSuspect");
			testcase.addLiteral(property, tc.isSuspect());
		}

		if ((propertyList == null || propertyList.isEmpty() ||
			propertyList.hasProperty("rqm_qm:testCaseRecordSelectionCriteria")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:testCaseRecordSelectionCriteria"))){
			List<IScriptDatapoolRecordSelectionMap> sdrsMap = tc.getScriptDatapoolRecordSelectionMap();
			// Null map entries and entries without a criterion are skipped. Each remaining
			// criterion is fetched in full and rendered as an inline
			// TestCaseRecordSelectionCriteria.
			if (sdrsMap != null && sdrsMap.size() > 0){
				for (int k=0; k<sdrsMap.size(); k++){
					IScriptDatapoolRecordSelectionMap scriptDrs = sdrsMap.get(k);
					if (scriptDrs == null) continue;
					IDatapoolRecordSelectionCriteriaHandle drsHandle = scriptDrs.getRecordSelectionCriteria();
					if (drsHandle == null) continue;
					IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)itemService.fetchItem(drsHandle,  IRepositoryItemService.COMPLETE);

					IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
					Resource tcCriteriaRes = null;

						// The local URI is built from the criterion's item id, so the same
						// criterion always gets the same URI.
						String tcCriteriaUri = createLocalResourceUri(uri, "TestCaseRecordSelectionCriteria", new String[]{query.getItemId().getUuidValue()});
						tcCriteriaRes = model.createResource(tcCriteriaUri);

						tcCriteriaRes.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria"));
						String tcCriteriaShapeUri = createLocalResourceShapeUri(oslcService, uri, "TestCaseRecordSelectionCriteria");
						tcCriteriaRes.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(tcCriteriaShapeUri));

						addServiceProvider(tcCriteriaRes, uri, oslcService);
						addProjectAreaToResource(uri, tcCriteriaRes, processService);

						// Without a script handle, the datapool parameters carry no script UUID,
						// and the lookup below runs with them unset.
						IExecutionScriptHandle eScriptH = scriptDrs.getExecutionScript();
						if (eScriptH != null){
							datapoolGetParams.linkedTestScriptUUID = eScriptH.getItemId().getUuidValue();
							IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
									eScriptH.getItemType(), eScriptH.getItemId());
							Resource scriptResource = model.createResource(scriptUri.toString());
							tcCriteriaRes.addProperty(model.createProperty("http://open-services.net/ns/qm#", "executesTestScript"), scriptResource);
						}

						IDatapool[] datapools = dpSvc.getDatapools(datapoolGetParams);
						// Only the first datapool returned is checked, and the inner criterion is
						// written only when it is the same datapool the stored criterion refers
						// to.
						if (datapools != null && datapools.length > 0){
							IDatapool datapool = datapools[0];
							String datapoolItemId = datapool.getItemId().getUuidValue();
							String drsDatapoolItemId = query.getDatapool().getItemId().getUuidValue();
							if (datapoolItemId != null && drsDatapoolItemId != null && datapoolItemId.equals(drsDatapoolItemId)) {
								List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
								String criteriaShapeUri = createLocalResourceShapeUri(oslcService, uri, "RecordSelectionCriteria");
								for (int i=0; i<dpColumns.size(); i++){
									String variableItemId = query.getDatapoolVariable().getItemId().getUuidValue();
									// The column whose item id equals the criterion's variable
									// gets a RecordSelectionCriteria holding its column name and
									// value. Its local URI uses the same criterion item id under
									// the RecordSelectionCriteria name.
									if (dpColumns.get(i).getItemId().getUuidValue().equals(variableItemId)){
										String criteriaUri = createLocalResourceUri(uri, "RecordSelectionCriteria", new String[]{query.getItemId().getUuidValue()});
										Resource criteriaResource = model.createResource(criteriaUri);
										criteriaResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria"));
										criteriaResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(criteriaShapeUri));
										addServiceProvider(criteriaResource, uri, oslcService);
										addProjectAreaToResource(uri, criteriaResource, processService);
										criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName"), PlanningRestUtil.getDatapoolvariableName(itemService, query.getDatapoolVariable()));
										criteriaResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "value"), query.getValue());

										tcCriteriaRes.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria"), criteriaResource);
									}
								}
							}
						}

						// Added whether or not an inner criterion was found, so a client can see
						// the script link even when the datapool no longer matches.
						testcase.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria"), tcCriteriaRes);


				}

			}
		}

		if ((propertyList == null || propertyList.isEmpty() ||
				   propertyList.hasProperty("rqm_qm:trigger")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:trigger"))){
				// As with activity, an empty or null trigger is left out.
				if (tc.getTrigger() != null && !tc.getTrigger().isEmpty()){
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "trigger");
					testcase.addLiteral(property, tc.getTrigger());
				}
		}

		addVariableToResource(tc, uri, testcase, integrationService, itemService, oslcService, processService);

		// The weight is written only when it is -1 or above; -1 itself passes the check.
		if ((propertyList == null || propertyList.isEmpty() ||
			propertyList.hasProperty("rqm_qm:weight")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight")) &&
			tc.getWeight() > -1){
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
			testcase.addLiteral(property, Integer.valueOf(tc.getWeight()));
		}

		if ((propertyList == null || propertyList.isEmpty() ||
			propertyList.hasProperty("rqm_qm:richTextSection")) &&
			(select == null || select.isEmpty() || select.hasProperty("rqm_qm:richTextSection"))){

			List<ISection> sections = tc.getSections();
			// Sections without content are skipped. Each other section gets a local URI under the
			// versioned test case URI, built from its section id.
			if (sections != null && !sections.isEmpty()) {
				IOslcServiceUri testcaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
						vtc.getItemType(),
						vtc.getItemId());
				String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");

				for (ISection section : sections) {
					if(section.getContent() != null){
						String sectionId = section.getId();
						String sectionUri = createLocalResourceUri(testcaseUri, sectionId, new String[] {});
						Resource sectionResource = model.createResource(sectionUri);

						sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
						sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
								model.createResource(sectionShapeUri));
						addServiceProvider(sectionResource, uri, oslcService);
						addProjectAreaToResource(uri, sectionResource, processService);
						sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);
						IContent content = section.getContent();
						// The section content is read through a content reader into a string
						// before it is written as a literal.
						String stringContent = makeContentReader().readAsString(content);
						sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent);
						testcase.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);

						// The built-in section ids listed here get a fixed English title and
						// description. Any other section uses its own name and description when
						// they are set.
						if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseDesign")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Case Design");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Define the overall design for the current test case.  This can include any background " + //$NON-NLS-1$
							    "setup information or topologies.");
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePreCondition")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Pre-Condition");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines the items that must occur before you can begin executing this test case.  For " + //$NON-NLS-1$
								"example, another test case might have to complete before you can begin this " + //$NON-NLS-1$
								"particular test case.");
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePostCondition")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Post-Condition");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines what needs to occur after the test case has been completed.  " + //$NON-NLS-1$
									"You can highlight any cleanup items here or uninstall instructions.");
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseExpectedResults")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Expected Results");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Document what results must be achieved before you can consider " + //$NON-NLS-1$
								"the test case successful. You can attach a file or image that shows the state " + //$NON-NLS-1$
								"of the user interface or the resulting code."); //$NON-NLS-1$
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCaseNotes")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Notes");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Record any related details that you want to reference from your " + //$NON-NLS-1$
								"test case."); //$NON-NLS-1$
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestScope")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Case Scope");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use this section to provide the full identification of the " + //$NON-NLS-1$
								"software and system to which this test case  applies. The Test Case  " + //$NON-NLS-1$
								"Scope should also include an overview of the purpose of the software and " + //$NON-NLS-1$
								"systems associated with this test case  and describe any security or privacy " + //$NON-NLS-1$
								"implications associated with their use.");
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestDescription")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Description");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use this section to document the description of the test case. " + //$NON-NLS-1$
								"This should include a project-unique identifier of the test case. It should " + //$NON-NLS-1$
								"also include pre-requisites for running the test, a description of the test " + //$NON-NLS-1$
								"data and an explanation of the criteria which will be used to evaluate the " + //$NON-NLS-1$
								"results. Any assumptions or constraints associated with the test case should " + //$NON-NLS-1$
								"be noted in this section."); //$NON-NLS-1$
						} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.caseTestPreparation")){
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Preparation");
							sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use this section to document details of the preparing for the test. " + //$NON-NLS-1$
								"This should include the procedures necessary to prepare or configure any " + //$NON-NLS-1$
								"hardware or software used in the test, including the software under test. " + //$NON-NLS-1$
								"This section should also document any other preparations, procedures or " + //$NON-NLS-1$
								"personnel actions required to perform the test."); //$NON-NLS-1$
						} else{
							String sectionName = section.getName();
							if (com.ibm.rqm.string.StringUtils.isSet(sectionName)) {
								sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName);
							}

							String sectionDescription = section.getDescription();
							if (com.ibm.rqm.string.StringUtils.isSet(sectionDescription)) {
								sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription);
							}
						}
					}
				}
			}
		}

		addAttachmentToResource(tc.getAttachments(), uri, testcase, integrationService, itemService);

		addTemplateToResource(tc.getTemplate(), uri, testcase, integrationService, itemService);

		// Filled in only when the caller gave no state, so that after a read the URI tells the
		// caller which state was rendered.
		if (uri.getStateId() == null) {
			uri.setStateId(CommonUtils.resolveStateId(vtc, itemService));
		}

		addAccessControl(testcase, uri, oslcService);

		addProjectAccessContextToResource(uri, testcase, processService);

		// The step count comes from the versioned test case and is written through its helper.
		addScriptStepCountToResource(uri, testcase, vtc.getScriptStepCount());

		if (PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.getConceptResource", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
		return testcase;
	}

	@Override
	public Resource update(IOslcServiceUri uri, Resource testcase)
		throws OslcLifecycleOperationException, TeamRepositoryException {
		// Services are gathered at the start. The property list, when not empty, limits which
		// fields the request may change.
		ITestCaseRestService testcaseRestSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcPropertyList propertyList = uri.getPropertyList();
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService)getService(IApprovalRestService.class);
		IApprovalService approvalSvc = (IApprovalService)getService(IApprovalService.class);
		IContributorService contribSvc = (IContributorService)getService(IContributorService.class);
		IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
		IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IDatapoolRestService dpSvc = (IDatapoolRestService) getService(IDatapoolRestService.class);

		long start = System.currentTimeMillis();
		Model model = testcase.getModel();

		// The property list is checked against the request model before anything else is read or
		// written.
		validatePropertyList(uri, propertyList, model);

		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
		// The full request model, not the difference, is checked, so an unsupported link type is
		// reported even when it matches stored data.
		StmtIterator fullstmtIter = model.listStatements(testcase, null, (RDFNode)null);
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea,
				propertyList, fullstmtIter, uri);

		// Read-only properties in the property list are only logged and then ignored. The update
		// goes on without them.
		String[] readOnlyProperties = new String[] {
				"dcterms:created",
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
		//fine logging to inform we are ignoring read only properties
		for (int i=0; i<readOnlyProperties.length; i++) {
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { readOnlyProperties[i] }));
			}
		}


		boolean resourceModified = false;
		// The current resource is read with reifications, and the difference keeps only statements
		// the request adds. A request repeating the stored title with a new description yields
		// only the description statement.
		Resource currentTestCase = read(uri, true);
		Model diffModel = model.difference(currentTestCase.getModel());
		RdfUtils.setDefaultNSValues(diffModel);
		// The difference model does not carry every prefix of the request, so missing ones are
		// copied over, letting prefixed names resolve against it.
		for(String prefix:model.getNsPrefixMap().keySet())
		{
			if(!diffModel.getNsPrefixMap().containsKey(prefix))
			{
				diffModel.setNsPrefix(prefix, (String) model.getNsPrefixMap().get(prefix));
			}
		}
		IVersionedTestCase vtc = getVersionedTestCase(uri);
		ITestCase tc = getTestCase(uri);
		// Custom attributes are taken from the difference, so only changed attribute values are
		// considered.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

		// Build the params structure for posting/updating the testcase
		ITestCaseRestService.ParamsPostTestCase params = new ITestCaseRestService.ParamsPostTestCase();

		// Only changed statements are visited, so a field the request leaves unchanged is never
		// sent back.
		StmtIterator stmtIter = diffModel.listStatements(testcase, null, (RDFNode)null);
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();

			// checkProperty filters the difference model's statements, unlike create, which uses
			// isValidProperty.
			if (!checkProperty(diffModel, property, customAttrPropsSet)) {
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) {
					// An empty property list means every field in the request may change.
					// Otherwise only the named fields are applied, and resourceModified records
					// that some real change was found.
					if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) {
						params.name = stmt.getString();
						resourceModified = true;
					}
				} else if ("description".equals(name)) {
					if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) {
						params.description = stmt.getString();
						resourceModified = true;
					}
				} else if ("contributor".equals(name)) {
					if (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) {
						params.ownerId = getContributor(stmt).getItemId().getUuidValue();
						resourceModified = true;
					}
				}
			} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
				if ("isSuspect".equals(name)) {
					// isSuspect is applied whatever the property list says and does not set
					// resourceModified, so a suspect change alone still posts as a state-only
					// increment.
					params.suspect = stmt.getBoolean();
				} else if ("activity".equals(name)) {
					String activity = stmt.getString();
					SimpleExtensionType type = (SimpleExtensionType) TestCaseActivityRegistry.getInstance().getTypes().get(activity);
					if (type != null) {
						params.activityId = activity;
						resourceModified = true;
					}
				} else if ("estimate".equals(name)) {
					// Same rule as create: -1 and above is applied, lower values are ignored, and
					// non-numeric text makes Long.valueOf throw.
					Long estimate = Long.valueOf(stmt.getString());
					if (estimate != null && estimate > -2l) {
						params.estimate = estimate;
						resourceModified = true;
					}
				} else if ("trigger".equals(name)) {
					String trigger = stmt.getString();
					SimpleExtensionType type = (SimpleExtensionType) TestCaseTriggerRegistry.getInstance().getTypes().get(trigger);
					if (type != null) {
						params.triggerId = trigger;
						resourceModified = true;
					}
				} else if ("weight".equals(name)) {
					// An invalid weight fails the update in the same way as it does in create.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
						params.weight = weight;
						resourceModified = true;
					} else if (weight != null) {
						throw new OslcInvalidXMLException( Messages.getClientString("Integration_OslcService_23", new Object[] { "Weight" })); //$NON-NLS-1$
					}
				}
			}
		}

		// params.categories is set only when the add/remove details report additions, and it
		// carries those added UUIDs joined by commas.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
			//Categories
	    	AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(tc, testcase, uri.getProjectAreaHandle(),
	    			ITestCase.ITEM_TYPE.getName(), querySvc, integrationSvc);
	    	if (details.addUUIDs.length > 0) {
	    		params.categories = StringUtils.join(details.addUUIDs, ',');
		    	resourceModified = true;
	    	}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestScript")) {
    		//Execution scripts
    		Property scriptProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestScript");
    		// Scripts are compared between the full request resource and the stored versioned
    		// scripts, so added and removed scripts are both found.
    		AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testcase, scriptProperty, vtc.getVScripts(),
    										uri.getProjectAreaHandle());
    		if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
	    		params.testCaseExecutionScriptsAdded = details.addUUIDs;
	    		params.testCaseExecutionScriptsRemoved = details.removeUUIDs;

		    	resourceModified = true;
	    	}
		}

		// Process Area (Team Area)
    	if (tc.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
    		params.teamArea = tc.getProcessArea().getItemId().getUuidValue();
    	}
    	if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea")) {
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testcase, diffModel, repositoryItemService);
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
    	}

		// Only a non-empty state changes the workflow state. Otherwise the state is left unset and
		// the REST service receives no new state.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) {
			String state = getWorkflowStateId(uri, diffModel, testcase, IWorkflowService.WorkflowType.TESTCASE, workflowService);
			if (state != null && !state.isEmpty()) {
				params.state = state;
				resourceModified = true;
			}
		}

		// Priority follows the same rule as the workflow state, read from the difference model.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority")) {
			String priority = getPriorityId(uri, diffModel, testcase, priorityConfigService);
			if (priority != null && !priority.isEmpty()) {
				params.priority = priority;
				resourceModified = true;
			}
		}

		Set<String> modifiedAttributes = null;
		// With a property list, only custom attributes named in it are sent. Without one, every
		// custom attribute found in the difference is sent.
		if (!propertyList.isEmpty()){
			modifiedAttributes = new HashSet<String>();
			for (String attributeKey: customAttrPropsSet){
				if (propertyList.hasProperty(attributeKey)){
					modifiedAttributes.add(attributeKey);
				}
			}
		} else {
			modifiedAttributes = customAttrPropsSet;
		}
		if (!modifiedAttributes.isEmpty()){
			String customAttributeJSON = getCustomAttributeJSON(uri, diffModel, testcase,
							ItemScope.TEST_CASE_LITERAL, attrRestSvc, modifiedAttributes);
			// A null JSON means nothing to send, so params.customAttributesJson stays unset and
			// the update is not counted as a change.
			if (customAttributeJSON != null) {
				params.customAttributesJson = customAttributeJSON;
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk")) {
			IRiskHandle riskHandle = null;
			// The stored risk's handle carries its risk state id, so putRisk can work on that
			// exact risk. It is null when the test case has no risk.
			if (vtc != null && vtc.getRisk() != null) {
				riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vtc.getRisk().getItemId(), vtc.getRiskStateId());
			}
			IRestHandler.RestHandlerPutParams riskPutParams = new IRestHandler.RestHandlerPutParams();
			riskPutParams.artifactWeight = params.weight;
			// putRisk gets the difference model together with the current resource read earlier,
			// along with the weight from this request.
			IRisk risk = putRisk(uri.getProjectAreaHandle(), diffModel, currentTestCase, riskHandle, riskPutParams);
			if (risk != null){
				params.riskItemId = risk.getItemId();
				params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
				resourceModified = true;
			} else {
				getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCaseRecordSelectionCriteria")) {

			// Maps each script UUID to its saved criterion, so every requested criterion can be
			// compared with what is stored for the same script.
			List<IScriptDatapoolRecordSelectionMap> sdrsMap = tc.getScriptDatapoolRecordSelectionMap();
			Map<String, IDatapoolRecordSelectionCriteria> drscMap = new HashMap<String, IDatapoolRecordSelectionCriteria>();
			if (sdrsMap != null && sdrsMap.size() > 0){
				for (int k=0; k<sdrsMap.size(); k++){
					IScriptDatapoolRecordSelectionMap scriptDrs = sdrsMap.get(k);
					if (scriptDrs != null) {
						IExecutionScriptHandle scriptHandle = scriptDrs.getExecutionScript();
						IDatapoolRecordSelectionCriteriaHandle drscHandle = scriptDrs.getRecordSelectionCriteria();
						if (scriptHandle != null && drscHandle != null) {
							IDatapoolRecordSelectionCriteria drsc = (IDatapoolRecordSelectionCriteria)repositoryItemService.fetchItem(drscHandle,  IRepositoryItemService.COMPLETE);
							drscMap.put(scriptHandle.getItemId().getUuidValue(), drsc);
						}
					}
				}
			}

			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testCaseRecordSelectionCriteria");
			List<Statement> tcCriteriaStmts = diffModel.listStatements(testcase, p, (RDFNode)null).toList();
			JSONArray jsonArray = new JSONArray();
			boolean criteriaModified = false;
			Iterator<Statement> iterator = tcCriteriaStmts.iterator();
			while (iterator.hasNext()) {
				Statement tcCriteriaStmt = iterator.next();
				Resource tcCriteriaResource = tcCriteriaStmt.getObject().asResource();
				p = diffModel.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
				StmtIterator iter = diffModel.listStatements(tcCriteriaResource, p, (RDFNode)null);
				if (! iter.hasNext()) {
					throw new OslcInvalidXMLException("testCaseRecordSelectionCriteria is missing a oslc_qm:executesTestScript property");
				}
				String testscriptURI = ((Statement)iter.next()).getResource().getURI();
				IOslcServiceUri testscriptOSLCURI = oslcService.createUri(testscriptURI);
				IExecutionScript script = getTestScript(testscriptOSLCURI);

				if(script != null){
					p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "recordSelectionCriteria");
					List<Statement> criteriaStmts = diffModel.listStatements(tcCriteriaResource, p, (RDFNode)null).toList();
					if (criteriaStmts.size() > 0) {
						if (criteriaStmts.size() > 1){
							throw new OslcInvalidXMLException("Only one instance of property allowed: recordSelectionCriteria");
						}
						Statement criteriaStmt = criteriaStmts.get(0);
			    		try {
							Resource criteriaResource = criteriaStmt.getObject().asResource();

							p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "columnName");
							iter = diffModel.listStatements(criteriaResource, p, (RDFNode)null);
							if (!iter.hasNext()) {
								throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:columnName property");
							}
							String columnName = ((Statement)iter.next()).getString();

							p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
							iter = diffModel.listStatements(criteriaResource, p, (RDFNode)null);
							if (!iter.hasNext()) {
								throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria is missing a rqm_qm:value property");
							}
							String criteriaValue = ((Statement)iter.next()).getString();

							//check (columnName, value) against the saved data.
							if (!drscMap.keySet().contains(script.getItemId().getUuidValue())){
								criteriaModified = true;
							} else {
								IDatapoolRecordSelectionCriteria drsc = drscMap.get(script.getItemId().getUuidValue());
								String columnNameFromItem = PlanningRestUtil.getDatapoolvariableName(repositoryItemService, drsc.getDatapoolVariable());
								String valueFromItem = drsc.getValue();
								if (!columnName.equals(columnNameFromItem) || !criteriaValue.equals(valueFromItem)){
									criteriaModified = true;
								}
							}

							// look up the datapool linked to the script
							IDatapoolRestService.ParamsGetDatapool datapoolParam = new IDatapoolRestService.ParamsGetDatapool();
							datapoolParam.linkedTestScriptUUID = script.getItemId().getUuidValue();
							IDatapool[] datapools = dpSvc.getDatapools(datapoolParam);
							IDatapool datapool = null;

							// As in create, a criterion is sent only when the script has exactly
							// one linked datapool and the column and value select at least one
							// record.
							if (datapools != null && datapools.length == 1) {
								datapool = datapools[0];
								List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();


								for (int i=0; i<dpColumns.size(); i++){
									IDatapoolVariable var = (IDatapoolVariable)repositoryItemService.fetchItem(dpColumns.get(i),  IRepositoryItemService.COMPLETE);
									if (var.getName().equalsIgnoreCase(columnName)) {
										com.ibm.team.repository.common.UUID variableItemId = var.getItemId();

										datapoolParam.isDataRequired = true;
										datapoolParam.isIterationRequired = true;
										datapoolParam.includeArchived = false;
										datapoolParam.itemId = datapool.getItemId().getUuidValue();
										datapoolParam.variableItemId = variableItemId.getUuidValue();
										datapoolParam.variableValue = criteriaValue;
										DatapoolDTO[] datapooldtos = dpSvc.getDatapoolDTOs(datapoolParam);
										if(datapooldtos[0].getRecords().size() > 0){

											JSONObject jsonTrsc = new JSONObject();

											jsonTrsc.put("executionScript", script.getItemId().getUuidValue());
											jsonTrsc.put("variableItemId", variableItemId.getUuidValue());
											jsonTrsc.put("datapoolItemId", datapool.getItemId().getUuidValue());
											jsonTrsc.put("value",  criteriaValue);

											jsonArray.add(jsonTrsc);

											break;
										}
									}
								}
							}
			    		} catch (Exception e) {
							throw new OslcInvalidXMLException("rqm_qm:recordSelectionCriteria property must provide an inline RecordSelectionCriteria resource with a rqm_qm:columnName and a rqm_qm:value", e);
			    		}

					}
				}
			}
			// The criteria JSON is sent only when some criterion changed. It may be an empty
			// string when none qualified against its datapool.
			if (criteriaModified){
				params.updatedRecordJsonString = (jsonArray.size() > 0) ? jsonArray.toString():"";
				resourceModified = true;
			}
		}


		// Get a collection of the Execution Variable resources
		List<IArtifactExecutionVariable> aevList = tc.getExecutionVariables();
		JSONArray addedjsonArray = new JSONArray(); //added variables
		JSONArray modifiedjsonArray = new JSONArray(); //modified variables
		JSONArray variablejsonArray = new JSONArray();
		processVariableJsons(uri, diffModel, testcase, aevList,
				addedjsonArray, modifiedjsonArray, new JSONArray(), variablejsonArray, execVarRestSvc, execVarValueRestSvc);
		if (addedjsonArray.size() > 0) {
			params.addedProjectVariableJson = addedjsonArray.toString();
			resourceModified = true;
		} else {
			params.addedProjectVariableJson = StringUtils.EMPTY;
		}
		if (modifiedjsonArray.size() > 0) {
			params.modifiededProjectVariableJson = modifiedjsonArray.toString();
			resourceModified = true;
		} else {
			params.modifiededProjectVariableJson = StringUtils.EMPTY;
		}
		// The diff leaves out the project variables the request keeps unchanged, so the removed
		// ones are those of the test case that the full request model no longer lists.
		JSONArray removedFromModel = new JSONArray();
		JSONArray variablesFromModel = null;
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) {
			variablesFromModel = new JSONArray();
			processVariableJsons(uri, model, testcase, aevList, new JSONArray(), new JSONArray(), removedFromModel, variablesFromModel, execVarRestSvc, execVarValueRestSvc);
		}
		if (removedFromModel.size() > 0) {
			params.removedProjectVariableJson = removedFromModel.toString();
			resourceModified = true;
		} else {
			params.removedProjectVariableJson = StringUtils.EMPTY;
		}

		// variableJson is always sent. It comes from the difference when that yields variables and
		// from the full request model otherwise, reusing the list already built when variables
		// were in scope.
		if (variablejsonArray.size() > 0) {
			params.variableJson = variablejsonArray.toString();
			resourceModified = true;
		} else {
			// Set variableJson anyway, computed from the full request model
			if (variablesFromModel == null) {
				variablesFromModel = new JSONArray();
				processVariableJsons(uri, model, testcase, aevList,
						new JSONArray(), new JSONArray(), new JSONArray(), variablesFromModel, execVarRestSvc, execVarValueRestSvc);
			}
			params.variableJson = variablesFromModel.toString();
		}

		// Build a collection of Attachment UUIDs
    	if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) {
			// Attachments in the full request are compared with the stored ones, so both additions
			// and removals are sent. A UUID that cannot be parsed fails the update.
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(tc.getAttachments(), testcase,
					"http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationSvc);
			if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0) {
				List<com.ibm.team.repository.common.UUID> addUuidArray = new ArrayList<com.ibm.team.repository.common.UUID>(details.addUUIDs.length);
				for (String uuid: details.addUUIDs) {
					try {
						addUuidArray.add(com.ibm.team.repository.common.UUID.valueOf(uuid));
					} catch (IllegalArgumentException e) {
						throw new OslcInvalidXMLException(e);
					}
				}
				params.attachmentsAdded = addUuidArray.toArray(new com.ibm.team.repository.common.UUID[addUuidArray.size()]);
				List<com.ibm.team.repository.common.UUID> removeUuidArray = new ArrayList<com.ibm.team.repository.common.UUID>(details.removeUUIDs.length);
				for (String uuid: details.removeUUIDs) {
					try {
						removeUuidArray.add(com.ibm.team.repository.common.UUID.valueOf(uuid));
					} catch (IllegalArgumentException e) {
						throw new OslcInvalidXMLException(e);
					}
				}
				params.attachmentsRemoved = removeUuidArray.toArray(new com.ibm.team.repository.common.UUID[removeUuidArray.size()]);
				resourceModified = true;
			}
		}

    	// Add the remaining fixed parameters
    	params.newTestCase = false;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		// The stored team area is used here only when no team area was chosen at the team-area
		// step above.
		if (params.teamArea == null && tc.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
    		params.teamArea = tc.getProcessArea().getItemId().getUuidValue();
    	}
		// The item id and state id identify the test case version being updated. The state id
		// comes from the URI the caller read, or from the current state when the URI carries none.
		params.itemId = uri.getItemId().getUuidValue();
		if (uri.getStateId() != null) {
			params.stateId = uri.getStateId().getUuidValue();
		} else {
			params.stateId = getCurrentStateId(uri).getUuidValue();
		}
		// The template is taken from the stored test case, because template is read-only on
		// update.
		params.templateItemId = tc.getTemplate().getItemId().getUuidValue();

		// When nothing above counted as a change, the post still goes through but asks only for a
		// new state.
		params.incrementStateOnly = !resourceModified;

		String gcUrl = uri.getGlobalConfigurationContextUri();
        if (RestUtils.isParameterSet(gcUrl)) {
        	params.gcConfigValue = gcUrl;
		}

		IVersionedTestCase vTestcase = testcaseRestSvc.postTestCase(params);

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
			// Approvals use the test case owner as the default contributor, and the default owner
			// only when the test case has no owner.
			IContributorHandle defaultContributor = (tc.getOwner() != null) ? tc.getOwner() : getDefaultOwner();
			enhanceProcess(uri, vTestcase, diffModel, testcase, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		}

		//update planning links
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirement")) {
			Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirement");
			reconcileLinks("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", vTestcase, testcase, property, uri.getProjectAreaHandle(), false, this);
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) {
			Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
			reconcileLinks("com.ibm.rqm.planning.linktype.testcase.relatedChangeRequest", vTestcase, testcase, property, uri.getProjectAreaHandle(), false, this);
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:testsChangeRequest")) {
			Property property = model.createProperty("http://open-services.net/ns/qm#", "testsChangeRequest");
			reconcileLinks("com.ibm.rqm.planning.linktype.testedByTestCase", vTestcase, testcase, property, uri.getProjectAreaHandle(), false, this);
		}

		// The URI is given the new state id, so a caller holding it refers to the version just
		// saved.
		uri.setStateId(CommonUtils.resolveStateId(vTestcase, repositoryItemService));
		if (PerfLog.isOslcEnabled()){
			PerfLog.log_oslc(getResourceType(), "TestCaseLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
		return testcase;
	}

	/**
	 * Resolves the versioned test case from either a versioned or a plain test case URI. With a
	 * versioned URI, a null state id fetches the latest item and a given one fetches that exact
	 * state. Archived items are reported as not found.
	 */
	private IVersionedTestCase getVersionedTestCase(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestCaseService testcaseService = (ITestCaseService) getService(ITestCaseService.class);

		IItemType itemType = uri.getItemType();
		IVersionedTestCase vtc = null;
		if (itemType == IVersionedTestCase.ITEM_TYPE) {
			IVersionedTestCaseHandle vtcHandle = (IVersionedTestCaseHandle)IVersionedTestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			if (uri.getStateId() == null) {
				vtc = (IVersionedTestCase) itemService.fetchItem(vtcHandle, IRepositoryItemService.COMPLETE);
			} else {
				vtc = (IVersionedTestCase) itemService.fetchState(vtcHandle, IRepositoryItemService.COMPLETE);
			}

			if (vtc.isArchived()) {
				throw new ItemNotFoundException("TestCase not found with id " + uri.getItemId());
			}
		} else {
			ITestCaseHandle tcHandle = (ITestCaseHandle)TestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			// A plain test case URI is mapped to its versioned test case's current state. A null
			// result becomes ItemNotFoundException.
			vtc = testcaseService.findVersionedTestCaseCurrentState(tcHandle, false);
			if (vtc == null) {
				throw new ItemNotFoundException("TestCase not found with id " + uri.getItemId());
			}
		}

		return vtc;
	}

	/**
	 * Builds the reportable URL from the numeric id of the test case the URI names.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
		return createReportableResourceUrl(uri, getTestCase(uri).getId());
	}

	/**
	 * Returns the test case state that goes with the URI. For a versioned URI, the test case is
	 * fetched at the versioned item's version state id. For a plain URI, the current versioned
	 * state supplies that state id. Failed casts and missing items become repository exceptions.
	 */
	private ITestCase getTestCase(IOslcServiceUri uri) throws TeamRepositoryException {
		ITestCaseService testcaseService = (ITestCaseService) getService(ITestCaseService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItemType itemType = uri.getItemType();
		ITestCaseHandle tcHandle;
		if (itemType == IVersionedTestCase.ITEM_TYPE) {
			IVersionedTestCaseHandle vtcHandle = (IVersionedTestCaseHandle)IVersionedTestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestCase vtc;
			if (uri.getStateId() == null) {
				vtc = (IVersionedTestCase) itemService.fetchItem(vtcHandle, IRepositoryItemService.COMPLETE);
			} else {
				vtc = (IVersionedTestCase) itemService.fetchState(vtcHandle, IRepositoryItemService.COMPLETE);
			}
			if (vtc == null || vtc.isArchived()) {
				throw new ItemNotFoundException("versiontestcase not found with id " + uri.getItemId());
			}

			tcHandle = vtc.getTestCase();
			UUID tcStateId = vtc.getVersionStateId();
			tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(tcHandle.getItemId(), tcStateId);
		} else {
			tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestCase vtc = testcaseService.findVersionedTestCaseCurrentState(tcHandle, false);
			if (vtc == null) {
				throw new ItemNotFoundException("testcase not found with id " + uri.getItemId());
			}
			tcHandle = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(uri.getItemId(), vtc.getVersionStateId());
		}
		ITestCase tc = null;
		try {
			tc = (ITestCase) itemService.fetchState(tcHandle, IRepositoryItemService.COMPLETE);
		} catch (ClassCastException cce){
			throw new TeamRepositoryException(cce);
		}

		if (tc != null) {
			return tc;
		}
		throw new ItemNotFoundException("testcase not found with id " + tcHandle.getItemId() + " with state " + tcHandle.getStateId());
	}

	/**
	 * Is this a valid property that should be saved and can be operated on?
	 */
	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet, String customAttributeNSPrefix, String customAttributeNS) {
		boolean validProperty = false;
		String namespace = p.getNameSpace();
		String name = p.getLocalName();

		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name) || "description".equals(name) || "contributor".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("relatedChangeRequest".equals(name) || "usesTestScript".equals(name) || "validatesRequirement".equals(name) || "testsChangeRequest".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
			if ("category".equals(name) || "copiedFrom".equals(name) ||
					"copiedRoot".equals(name) ||
					"isLocked".equals(name) || "isSuspect".equals(name) ||
					"snapshot".equals(name) || "activity".equals(name) ||
					"formalReview".equals(name) || "eSignature".equals(name) ||
					"estimate".equals(name) || "risk".equals(name) ||
					"testCaseRecordSelectionCriteria".equals(name) ||
					"trigger".equals(name) || "variable".equals(name) ||
					"weight".equals(name) || "richTextSection".equals(name) ||
					"attachment".equals(name) ||
					"template".equals(name)){
				validProperty = true;
			}
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {
			if ("hasWorkflowState".equals(name) ||
				"hasPriority".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("teamArea".equals(name) || "projectArea".equals(name)) {
				validProperty = true;
			}
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			validProperty = true;
		} else if (customAttributeNS.equals(namespace)) {
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(":"); //$NON-NLS-1$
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

	@Override
	public void handleLinkCreated( String linkTypeId,
			IItemHandle sourceItem,	URI targetURI,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// Only validatesRequirement links are forwarded, posting the requirement's URI, the
		// project area and the test case item id to the requirement REST service. Other link types
		// are ignored.
		if(linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")){
			ICalmRequirementRestService calmSrv = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
			ICalmRequirementRestService.ParametersPostCalmReq params = new ICalmRequirementRestService.ParametersPostCalmReq();
			params.internalReqURI = targetURI.toString();
			params.processArea = paHandle.getItemId().getUuidValue();
			params.testCaseItemId = sourceItem.getItemId().getUuidValue();
			calmSrv.postCalmRequirement(params);
		}
	}

	@Override
	public void handleLinkDeleted( String linkTypeId,
			IItemHandle sourceItem,	URI targetURI,
			IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// The delete mirror of handleLinkCreated, applied to the same single link type and sending
		// the same three values.
		if(linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")){
			ICalmRequirementRestService calmSrv = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
			ICalmRequirementRestService.ParametersDeleteReqFromTestCase delCalmLinkParam = new ICalmRequirementRestService.ParametersDeleteReqFromTestCase();
			delCalmLinkParam.processArea  = paHandle.getItemId().getUuidValue();
			delCalmLinkParam.internalReqURI = targetURI.toString();
			delCalmLinkParam.testCaseItemId = sourceItem.getItemId().getUuidValue();
			calmSrv.getDeleteRequirementLinkFromTestCase(delCalmLinkParam);
		}
	}

	/**
	 * Called by delete to remove every requirement record of the test case at once, since the
	 * archived test case's links are being removed.
	 */
	private void handleDeleteAllCalmLinks(String linkTypeId,
				IVersionedTestCase vtc, String processArea) throws TeamRepositoryException {
		if(linkTypeId.equals("com.ibm.rqm.planning.linktype.testcase.validatesRequirement")){
			ICalmRequirementRestService calmSrv = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
			ICalmRequirementRestService.ParametersdeleteAllCalmReqFromTestCase delCalmLinkParam = new ICalmRequirementRestService.ParametersdeleteAllCalmReqFromTestCase();
			delCalmLinkParam.processArea = processArea;
			delCalmLinkParam.testCaseItemId =  vtc.getItemId().getUuidValue();
			calmSrv.deleteAllCalmReqFromTestCase(delCalmLinkParam);
		}
	}

	/**
	 * Two URIs name the same resource when their strings match, or when both resolve to the same
	 * test case id. A null URI gives false. When either URI's item type yields no id, the method
	 * answers true.
	 */
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
		if (uri1 == null || uri2 == null){
			return false;
		}
		if (uri1.toString().equals(uri2.toString())){
			return true;
		} else {
			UUID id1 = getTestCaseId(uri1);
			UUID id2 = getTestCaseId(uri2);

			if (id1 != null && id2 != null){
				return id1.equals(id2);
			} else {
				return true;
			}
		}
	}

	private UUID getTestCaseId(IOslcServiceUri uri) throws TeamRepositoryException {
		if (uri == null) {
			return null;
		}
		// A versioned URI is mapped to its test case's item id, so a versioned and a plain URI for
		// the same test case resolve to equal ids.
		if (IVersionedTestCase.ITEM_TYPE.equals(uri.getItemType())){
			return getVersionedTestCase(uri).getTestCase().getItemId();
		} else if (ITestCase.ITEM_TYPE.equals(uri.getItemType())){
			return getTestCase(uri).getItemId();
		}
		return null;
	}

	/**
	 * Gives the base class access to the QM OSLC service.
	 */
	protected IOslcService getOslcService(){
		return (IOslcService) getService(IOslcQmService.class);
	}

	/**
	 * Get the List of Properties rendered for LDX catalog
	 * @return
	 */
	public IOslcPropertyList getLdxPropertyList() {
		// The LDX catalog shows only the identifier and the validatesRequirement links.
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = new IOslcProperty[] {
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("oslc_qm:validatesRequirement")
			};
			oslcPropertyList.addAll(Arrays.asList(plist));

			return oslcPropertyList;
	}

	/**
	 * creates the test case selection criteria resource shape and property shapes
	 * + RecordSelectionCriteria
	 *
	 * @param model
	 * @param oslcService
	 * @param resourceShapeUri
	 * @param includeMultiLanguage
	 */
	private void createTestCaseSelectionCriteriaResourceShape(Model model,
			IOslcService oslcService, IOslcServiceUri resourceShapeUri,
			boolean includeMultiLanguage) {

		// The local shape is built under the test case shape URI and marked hidden, because the
		// criteria only appear inline inside a test case.
		String tcSelectionCriteriaShapeUri = createLocalResourceShapeUri(
				oslcService, resourceShapeUri, "TestCaseRecordSelectionCriteria");
		Resource tcSelectionCriteriaShapeResource = createLocalResourceShapeResource(
				tcSelectionCriteriaShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria",
				includeMultiLanguage);
		tcSelectionCriteriaShapeResource.addLiteral(model
				.createProperty("http://open-services.net/ns/core#", "hidden"),
				true);

		addServiceProvider(tcSelectionCriteriaShapeResource, resourceShapeUri,
				oslcService);

		createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "rdf:type",
				"http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestCaseRecordSelectionCriteria",
				false);
		createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc:instanceShape",
				"http://open-services.net/ns/core#Zero-or-one", true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true,
				"http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc:serviceProvider",
				"http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true,
				"http://open-services.net/ns/core#ServiceProvider");
		// executesTestScript is exactly-one here, matching create and update, which reject a
		// criterion without a script.
		createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "oslc_qm:executesTestScript",
								"http://open-services.net/ns/core#Exactly-one",
								false,
								"http://open-services.net/ns/core#Resource",
								"http://open-services.net/ns/core#Either",
								"http://open-services.net/ns/qm#TestScript",
								false,
								createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
										IVersionedExecutionScript.ITEM_TYPE), "TestCaseRecordSelectionCriteria");

		String recordSelectionShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "RecordSelectionCriteria");
		// recordSelectionCriteria is zero-or-one, in step with create and update, which reject
		// more than one per criterion.
		createResourceShapeProperty(includeMultiLanguage, tcSelectionCriteriaShapeResource, "rqm_qm:recordSelectionCriteria",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#RecordSelectionCriteria",
				false,
				recordSelectionShapeUri, "TestCaseRecordSelectionCriteria");
		// Builds the nested RecordSelectionCriteria shape that recordSelectionCriteria points to.
		createSelectionCriteriaResourceShape(model, oslcService, resourceShapeUri, includeMultiLanguage);
	}

	/**
	 * Resolves a script URI to the script state the same way getTestCase resolves test cases. A
	 * versioned URI is fetched by item or by state and must not be archived, while a plain URI
	 * goes through the current versioned state.
	 */
	private IExecutionScript getTestScript(IOslcServiceUri uri) throws TeamRepositoryException {
		IExecutionScriptService executionScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItemType itemType = uri.getItemType();
		IExecutionScriptHandle scriptHandle;
		if (itemType == IVersionedExecutionScript.ITEM_TYPE) {
			IVersionedExecutionScriptHandle vtsHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedExecutionScript vts = null;
			if (uri.getStateId() == null) {
				vts = (IVersionedExecutionScript) itemService.fetchItem(vtsHandle, IRepositoryItemService.COMPLETE);
			} else {
				vts = (IVersionedExecutionScript) itemService.fetchState(vtsHandle, IRepositoryItemService.COMPLETE);
			}
			if (vts == null || vts.isArchived()) {
				throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId());
			}
			scriptHandle = vts.getExecutionScript();
			UUID tsStateId = vts.getVersionStateId();
			scriptHandle = (IExecutionScriptHandle)scriptHandle.getItemType().createItemHandle(scriptHandle.getItemId(), tsStateId);
		} else {
			scriptHandle = (IExecutionScriptHandle)IExecutionScript.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedExecutionScript vts = executionScriptSvc.findVersionedTestScriptCurrentState(scriptHandle, false);
			if (vts == null) {
				throw new ItemNotFoundException("TestScript not found with id " + uri.getItemId());
			}
			scriptHandle = (IExecutionScriptHandle)scriptHandle.getItemType().createItemHandle(uri.getItemId(), vts.getVersionStateId());
		}
		IExecutionScript ts = null;
		// A stored item of another type surfaces as a ClassCastException, which is rewrapped as
		// TeamRepositoryException.
		try {
			ts = (IExecutionScript) itemService.fetchState(scriptHandle, IRepositoryItemService.COMPLETE);
		} catch (ClassCastException cce){
			throw new TeamRepositoryException(cce);
		}

		return ts;
	}
}
