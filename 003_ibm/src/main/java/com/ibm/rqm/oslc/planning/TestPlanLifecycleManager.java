/*
 * Maps test plans between repository items and OSLC RDF resources built with Jena. It publishes
 * the resource shape, renders a plan as a resource, and creates, updates, copies and archives
 * plans from request models. Reads collect data from the plan, its versioned form, links, sizing
 * records, test phases and REST services, and add each property only when the request's property
 * list and select both allow it. Writes fill one ParamsPostTestPlan and post it through the test
 * plan REST service. Only after that post do they apply the steps that need the saved plan:
 * configurations, sizing, approvals, schedules, key dates and links. Update compares the request
 * with a fresh read, so scalar fields change only when they differ, and the post becomes a
 * state-only increment when nothing changed.
 */
package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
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
import com.ibm.rqm.oslc.internal.util.TimeUtils;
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
import java.net.URI;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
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
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.IItem;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Lifecycle manager for the test plan resource type. Service lookup, shape helpers, link
 * reconciliation and the category, priority, workflow and custom attribute helpers come from its
 * process-enabled base class. Names, sections, objectives and categories are read from the test
 * plan item. Links, test cases, children, sizing and phases are tied to the versioned test plan
 * item.
 */
public class TestPlanLifecycleManager extends
		AbstractProcessEnabledLifecycleManager {

	/**
	 * This URI is the rdf:type of every rendered plan. It is also the resource name used in log
	 * and error messages, such as the missing initial workflow state error in create.
	 */
	public String getResourceType() {
		return "http://open-services.net/ns/qm#TestPlan";
	}

	/**
	 * Builds the OSLC resource shape for test plans, including its nested
	 * local shapes.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri,
			boolean includeReadOnlyProperties) {
		// The start time feeds the performance log entry written just before the return, and only
		// when OSLC performance logging is on.
		long start = System.currentTimeMillis();

		// Every property and local shape below is added to the model of this shape resource, and
		// that same model is returned.
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();

		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService) getService(ICategoryRestService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);

		// Both flags are read from the shape URI's project area. The PLE flag removes the
		// development plan and change request properties further down. The FGC flag adds the
		// component property in the read-only block.
		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(resourceShapeUri);
		boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);

		// Create the required read only properties
		if (includeReadOnlyProperties) {
			// Read-only properties are declared only when the caller asks for them. A shape
			// without them also lacks the nested rich text section shape, which is built at the
			// end of this block.
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:identifier",
					"http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string",
					null,
					null,
					true);
			// Creator is read-only in the shape. Create and update take the plan owner from
			// dcterms:contributor instead.
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"dcterms:creator",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Either",
					"http://xmlns.com/foaf/0.1/Person",
					false,
					"http://xmlns.com/foaf/0.1/Person");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:created",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:modified",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#dateTime");
			createResourceShapeProperty(true, resourceShapeResource,
					"dcterms:relation",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			// rdf:type is read-only here. On create, isValidProperty still accepts any predicate
			// in the rdf namespace, but the create loop sets no field from it.
			createResourceShapeProperty(true, resourceShapeResource,
					"rdf:type",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:instanceShape",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape",
					true,
					"http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:serviceProvider",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider",
					true,
					"http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(true, resourceShapeResource,
					"acp:accessControl",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:orderIndex",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null,
					null,
					true);
			// shortId and shortIdentifier are both Exactly-one, read-only views of the same
			// numeric id. One is an integer and the other a string; getConceptResource writes them
			// from tp.getId().
			createResourceShapeProperty(true, resourceShapeResource,
					"oslc:shortId",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#integer",
					null,
					null,
					true);
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:shortIdentifier",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#string",
					null,
					null,
					true);
			// copiedFrom and copiedRoot point at other test plans. Their value shape is therefore
			// this project area's versioned test plan shape, not a local shape.
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:copiedFrom",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					false,
					createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE));
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:copiedRoot",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/qm#TestPlan",
					false,
					createResourceShapeUri(
							resourceShapeUri.getProjectAreaHandle(),
							IVersionedTestPlan.ITEM_TYPE));
			createResourceShapeProperty(true, resourceShapeResource,
					"rqm_qm:isLocked",
					"http://open-services.net/ns/core#Exactly-one",
					true,
					"http://www.w3.org/2001/XMLSchema#boolean");
			// Inline values such as eSignature, snapshot and rich text section name a local shape
			// through the last argument. The createXxxResourceShape calls at the end of this
			// method, and the rich text call in this block, add those local shapes to the same
			// model.
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:eSignature",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#E-Signature",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"E-Signature"));
			createResourceShapeProperty(true, resourceShapeResource,
					"process:projectArea",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/process#ProjectArea",
					false,
					"http://galbenia.net/ns/process/shapes/ProjectArea");

			// The component property is declared only for FGC-enabled project areas.
			// getConceptResource adds the component value under the same flag.
			if (isFgcEnabled) {
				createResourceShapeProperty(true, resourceShapeResource,
						"oslc_config:component",
						"http://open-services.net/ns/core#Exactly-one", true,
						"http://open-services.net/ns/core#Resource",
						"http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/config#Component",
						false, createComponentResourceShapeUri());
			}

			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:snapshot",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#Snapshot",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"Snapshot"));
			createResourceShapeProperty(true, resourceShapeResource,
					"acc:accessContext",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					null,
					true);
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:platformCoverage",
					"http://open-services.net/ns/core#Zero-or-one",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#PlatformCoverage",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"PlatformCoverage"));
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"rqm_qm:richTextSection",
					"http://open-services.net/ns/core#Zero-or-many",
					true,
					"http://open-services.net/ns/core#AnyResource",
					"http://open-services.net/ns/core#Inline",
					"http://galbenia.net/ns/qm/rqm#RichTextSection",
					false,
					createLocalResourceShapeUri(oslcService, resourceShapeUri,
							"RichTextSection"));

			// The rich text section shape is built only inside the read-only branch. A shape
			// without read-only properties therefore has no local RichTextSection shape in its
			// model.
			createRichTextSectionResourceShape(model, oslcService,
					resourceShapeUri, true);
		}

		// Create other properties
		createResourceShapeProperty(true, resourceShapeResource,
				"dcterms:title",
				"http://open-services.net/ns/core#Exactly-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// Writable properties follow and are declared whatever includeReadOnlyProperties is. Title
		// and description are XMLLiteral values, which create and update read with getString.
		createResourceShapeProperty(true, resourceShapeResource,
				"dcterms:description",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// Allowed category values come from the project's category types and categories for the
		// test plan item type. The Category value shape URI is built as this shape URI plus
		// '#Category', not through createLocalResourceShapeUri like the other local shapes.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:category",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Category",
				false,
				createResourceShapeUri(resourceShapeUri) + "#"
						+ "Category",
				null,
				getCategoryAllowedValues(resourceShapeResource.getModel(),
						resourceShapeUri, ITestPlan.ITEM_TYPE,
						categoryTypeRestService, categoryRestService,
						integrationService, itemService, oslcService,
						processService));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"dcterms:contributor",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Either",
				"http://xmlns.com/foaf/0.1/Person",
				false,
				"http://xmlns.com/foaf/0.1/Person");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:validatesRequirementCollection",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/rm#RequirementCollection",
				false,
				"http://open-services.net/ns/rm#RequirementCollection");
		// usesTestCase uses the Either representation, so values may be references or inline
		// resources. Create posts each inline test case through the test case lifecycle manager
		// before the plan itself is posted.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:usesTestCase",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://open-services.net/ns/qm#TestCase",
				false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestCase.ITEM_TYPE));
		// When PLE is enabled on the project area, the development plan and change request links
		// are left out of the shape. delete and getConceptResource skip the same two link types
		// under that flag.
		if (!isPleEnabledOnProjArea) {
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"calm:testsDevelopmentPlan",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm-x#Plan",
					false,
					"http://open-services.net/ns/cm-x#Plan");
			createResourceShapeProperty(
					true,
					resourceShapeResource,
					"oslc_qm:relatedChangeRequest",
					"http://open-services.net/ns/core#Zero-or-many",
					false,
					"http://open-services.net/ns/core#Resource",
					"http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/cm#ChangeRequest",
					false,
					"http://open-services.net/ns/cm#ChangeRequest");
		}
		// Team area is writable. Create and update resolve it from the request, and update keeps
		// the current team area when the request gives none.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"process:teamArea",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#TeamArea",
				false,
				"http://galbenia.net/ns/process/shapes/TeamArea");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:formalReview",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#QualityApproval",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"QualityApproval"));
		// hasChildPlan values reference other test plans through this project's versioned test
		// plan shape. Create and update send them as children of the plan and also reconcile them
		// as referenced-plan links.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:hasChildPlan",
				"http://open-services.net/ns/core#Zero-or-many", false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/qm#TestPlan", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestPlan.ITEM_TYPE));
		// Custom attributes defined for the project area are declared through the base helper,
		// using the custom attribute REST service.
		createCustomAttributesResourceShapeProperties(resourceShapeUri,
				resourceShapeResource, (ICustomAttributeRestService) getService(ICustomAttributeRestService.class));
		// Efforts are floats. setEstimation stores incoming values in unit PH. On read,
		// computeEffortPersonHours scales stored values by the record's unit.
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:planningEffort",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#float");
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:executionEffort",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://www.w3.org/2001/XMLSchema#float");

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:keyDate",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#KeyDate",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"KeyDate"));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:objectiveStatusGroup",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"ObjectiveStatusGroup"));

		// Iteration is a reference to a process iteration. getParentIteration reads the UUID back
		// from the last path segment of that URI.
		createResourceShapeProperty(true, resourceShapeResource,
				"process:iteration",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/process#Iteration", false,
				"http://galbenia.net/ns/process/shapes/Iteration");

		// Rqm Process workflow
		String[] allowedValuesArr = null;
		String defaultValue = null;
		IProjectAreaHandle projArea = resourceShapeUri.getProjectAreaHandle();
		// The workflow default and allowed values are looked up together. A failure is logged as a
		// warning, and hasWorkflowState is still declared with whatever was found before the
		// failure, which is null for both if the first lookup threw.
		try {
			defaultValue = getWorkflowDefaultValue(workflowService,
					integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN);
			allowedValuesArr = getWorkflowAllowedValue(workflowService,
					integrationService, projArea, IWorkflowService.WorkflowType.TESTPLAN,
					resourceShapeResource);
		} catch (Exception e) {
			getLog().warn(
					Messages.getClientString(
							"LifecycleManagerWorkflowIdNotFound",
							new Object[] { IWorkflowService.WorkflowType.TESTPLAN.name(),
									projArea.getItemId().getUuidValue() }),
					e);
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_process:hasWorkflowState",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				false,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/WorkflowState",
				defaultValue,
				allowedValuesArr);

		// Priority stuff
		allowedValuesArr = null;
		// Both values are reset so that workflow values cannot leak into the priority property if
		// the priority lookup fails on its first call.
		defaultValue = null;
		try {
			defaultValue = getPriorityDefaultValue(priorityConfigService,
					integrationService, projArea);
			allowedValuesArr = getPriorityAllowedValues(priorityConfigService,
					integrationService, projArea, resourceShapeResource);
		} catch (Exception e) {
			getLog().warn(
					"Can not find priority id in the project area "
							+ projArea.getItemId().getUuidValue(), e);
		}
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_process:hasPriority",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
				false,
				"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/Priority",
				defaultValue,
				allowedValuesArr);

		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:risk",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#Risk",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"Risk"));
		createResourceShapeProperty(true, resourceShapeResource,
				"rqm_qm:containsTestSuite",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Either",
				"http://galbenia.net/ns/qm/rqm#TestSuite", false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						IVersionedTestSuite.ITEM_TYPE));

		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"oslc_qm:runsOnTestEnvironment",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#Resource",
				"http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#TestEnvironment",
				false,
				createResourceShapeUri(resourceShapeUri.getProjectAreaHandle(),
						TEST_ENVIRONMENT_ITEM_TYPE));
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:attachment",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Reference");
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:template",
				"http://open-services.net/ns/core#Zero-or-one",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Reference");

		// testSchedule values are inline TestPhase resources. On create and update,
		// updateTestSchedule turns each one into a created or updated phase of the plan.
		createResourceShapeProperty(
				true,
				resourceShapeResource,
				"rqm_qm:testSchedule",
				"http://open-services.net/ns/core#Zero-or-many",
				false,
				"http://open-services.net/ns/core#AnyResource",
				"http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#TestPhase",
				false,
				createLocalResourceShapeUri(oslcService, resourceShapeUri,
						"TestPhase"));

		// Create local resource shapes
		createCategoryResourceShape(model, oslcService, resourceShapeUri,
				includeReadOnlyProperties);
		// Local shapes go into the same model as the main shape, so one returned model carries the
		// whole shape tree. Each builder receives includeReadOnlyProperties; the KeyDate and
		// ObjectiveStatusGroup builders pass it as the first argument of their property calls.
		createFormalReviewResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createESignatureResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createKeyDateResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createObjectiveStatusGroupResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createRiskResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createTestScheduleResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		createSnapshotResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);

		// The elapsed time is logged against this resource type only when OSLC performance logging
		// is enabled.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(),
					"TestPlanLifecycleManager.getResourceShape",
					System.currentTimeMillis() - start);
		}

		return model;
	}

	/**
	 * Builds the hidden KeyDate local shape. The boolean arrives as includeReadOnlyProperties from
	 * getResourceShape and is passed as the first argument of every property here, where
	 * getResourceShape itself always passes true.
	 */
	private void createKeyDateResourceShape(Model model, IOslcService oslcService,
			IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

		String keyDateShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "KeyDate");
		Resource keyDateShapeResource = createLocalResourceShapeResource(keyDateShapeUri, model,
					"http://galbenia.net/ns/qm/rqm#KeyDate", includeMultiLanguage);
		// oslc:hidden true is added as a literal. The ObjectiveStatusGroup, ObjectiveStatus and
		// Objective shapes below get the same literal.
		keyDateShapeResource.addLiteral(model.createProperty(
				"http://open-services.net/ns/core#", "hidden"), true);
			addServiceProvider(keyDateShapeResource, resourceShapeUri, oslcService);
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#KeyDate",
					false);
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape",
					true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true,
					"http://open-services.net/ns/core#ServiceProvider");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
			// date is Exactly-one. updateKeyDate substitutes the current time when a request omits
			// it, so a key date is still created.
			createResourceShapeProperty(includeMultiLanguage, keyDateShapeResource,
					"dcterms:date", "http://open-services.net/ns/core#Exactly-one", false,
					"http://www.w3.org/2001/XMLSchema#dateTime");
	}

	/**
	 * Builds three nested hidden shapes. ObjectiveStatusGroup holds One-or-many ObjectiveStatus
	 * values, and each ObjectiveStatus holds Objective values. The inner braces only scope
	 * variables, and all three shapes go into the same model.
	 */
	private void createObjectiveStatusGroupResourceShape(Model model, IOslcService oslcService,
			IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {

		String osgrShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatusGroup");
		Resource objectiveStatusGroupShapeResource = createLocalResourceShapeResource(osgrShapeUri, model,
							"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", includeMultiLanguage);
		objectiveStatusGroupShapeResource.addLiteral(model.createProperty(
				"http://open-services.net/ns/core#", "hidden"), true);
		addServiceProvider(objectiveStatusGroupShapeResource, resourceShapeUri, oslcService);
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup", false);
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
				"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
				"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
		// The ObjectiveStatus shape URI is computed once. It is used both as the value shape of
		// objectiveStatus and as the subject of the nested shape, so the reference and the
		// definition cannot drift apart.
		String osShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "ObjectiveStatus");
		createResourceShapeProperty(includeMultiLanguage, objectiveStatusGroupShapeResource,
				"rqm_qm:objectiveStatus", "http://open-services.net/ns/core#One-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline",
				"http://galbenia.net/ns/qm/rqm#ObjectiveStatus", false, osShapeUri);
		{
			Resource objectiveStatusShapeResource = createLocalResourceShapeResource(osShapeUri, model,
					"http://galbenia.net/ns/qm/rqm#ObjectiveStatus", includeMultiLanguage);
			objectiveStatusShapeResource.addLiteral(model.createProperty(
					"http://open-services.net/ns/core#", "hidden"), true);
			addServiceProvider(objectiveStatusShapeResource, resourceShapeUri, oslcService);
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://galbenia.net/ns/qm/rqm#ObjectiveStatus",
					false);
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true,
					"http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
					"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
			// Status fields here are read-only except comment. shortId, identifier, subject,
			// orderIndex, actualValue and state match what getConceptResource writes, with subject
			// carrying the group name.
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"oslc:shortId", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"dcterms:subject", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:orderIndex", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#integer");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:actualValue", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:state", "http://open-services.net/ns/core#Exactly-one", true,
					"http://www.w3.org/2001/XMLSchema#string");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:comment", "http://open-services.net/ns/core#Zero-or-one", false,
					"http://www.w3.org/2001/XMLSchema#string");

			// The Objective shape URI is likewise shared between the objective property of the
			// status shape and the Objective shape defined in the inner block.
			String objectiveShapeUri = createLocalResourceShapeUri(oslcService, resourceShapeUri, "Objective");
			createResourceShapeProperty(includeMultiLanguage, objectiveStatusShapeResource,
					"rqm_qm:objective", "http://open-services.net/ns/core#Zero-or-many", false,
					"http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Objective",
					false, objectiveShapeUri);
			{
				Resource objectiveShapeResource = createLocalResourceShapeResource(objectiveShapeUri, model,
						"http://galbenia.net/ns/qm/rqm#Objective", includeMultiLanguage);
				objectiveShapeResource.addLiteral(model.createProperty(
						"http://open-services.net/ns/core#", "hidden"), true);
				addServiceProvider(objectiveShapeResource, resourceShapeUri, oslcService);
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource",
						"http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#Objective", false);
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference",
						"http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:title", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");
				// In the Objective shape, operator and targetValue are writable and Exactly-one.
				// modified, creator and evaluator are read-only, and getConceptResource writes
				// evaluator as a plain string value.
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:operator", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:targetValue", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:modified", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#dateTime");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"dcterms:creator", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Either",
						"http://xmlns.com/foaf/0.1/Person", false, "http://xmlns.com/foaf/0.1/Person");
				createResourceShapeProperty(includeMultiLanguage, objectiveShapeResource,
						"rqm_qm:evaluator", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#string");
			}
		}
	}
	/**
	 * Returns a new list on each call with seventeen prefixed names. Category is the only property
	 * from the plan's own namespace included; workflow, priority, process and the other nested
	 * properties are absent.
	 */
	public IOslcPropertyList getPartialPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = { 
				new OslcProperty("dcterms:contributor"),
				new OslcProperty("dcterms:modified"),
				new OslcProperty("dcterms:creator"),
				new OslcProperty("dcterms:description"),
				new OslcProperty("dcterms:identifier"),
				new OslcProperty("dcterms:title"),
				new OslcProperty("oslc_qm:usesTestCase"),
				new OslcProperty("rqm_qm:category"),
				new OslcProperty("dcterms:created"),
				new OslcProperty("calm:testsDevelopmentPlan"),
				new OslcProperty("oslc_qm:relatedChangeRequest"),
				new OslcProperty("oslc_qm:validatesRequirementCollection"),
				new OslcProperty("oslc:shortId"),
				new OslcProperty("dcterms:relation"),
				new OslcProperty("oslc:instanceShape"),
				new OslcProperty("oslc:serviceProvider"),
                new OslcProperty("acp:accessControl")};
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	/**
	 * Returns only three property names. A fresh array is built on each call, so a caller that
	 * edits it cannot affect later calls.
	 */
	public String[] getPropertiesForOslcRenderer() {
		String[] properties = { "dcterms:identifier",
				"dcterms:description", "dcterms:modified"
		};
		return properties;
	}

	/**
	 * Null and empty names are rejected before any comparison. The match is exact and
	 * case-sensitive against prefixed names, so "dcterms:Title" or a full namespace URI returns
	 * false. The list is wider than getPartialPropertyList and also takes foaf names of nested
	 * person resources.
	 */
	public boolean isSupportedProperty(String property) {
		// During create, isValidProperty calls this with the 'prefix:name' form of properties in
		// the custom attribute namespace. A custom name that matches an entry here is therefore
		// not added as a new custom attribute.
		if(property != null && property.length() > 0 && (
				property.equals("dcterms:title") || 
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
				property.equals("oslc_qm:validatesRequirementCollection") || 
				property.equals("calm:testsDevelopmentPlan") || 
				property.equals("oslc_qm:relatedChangeRequest") ||
				property.equals("oslc_qm:usesTestCase") ||
				property.equals("rqm_process:hasWorkflowState") ||
				property.equals("process:teamArea") ||
				property.equals("rqm_qm:formalReview") ||
				property.equals("rqm_qm:hasChildPlan") ||
				property.equals("oslc_qm:runsOnTestEnvironment") ||
				property.equals("rqm_qm:copiedFrom") ||
				property.equals("rqm_qm:copiedRoot") ||
				property.equals("rqm_qm:eSignature") ||
				property.equals("rqm_qm:planningEffort") ||
				property.equals("rqm_qm:executionEffort") ||
				property.equals("rqm_qm:keyDate") ||
				property.equals("rqm_qm:isLocked") ||
				property.equals("rqm_qm:objectiveStatusGroup") ||
				property.equals("rqm_qm:richTextSection") ||
				property.equals("process:iteration") ||
				property.equals("rqm_qm:platformCoverage") ||
				property.equals("rqm_process:hasPriority") ||				
				property.equals("process:projectArea") ||
				property.equals("oslc_config:component") || 
				property.equals("rqm_qm:risk") ||
				property.equals("rqm_qm:snapshot") ||
				property.equals("rqm_qm:testSchedule") ||
				property.equals("rqm_qm:containsTestSuite") ||
				property.equals("rqm_qm:attachment") ||
				property.equals("rqm_qm:template") ||
				property.equals("acc:accessContext")
				)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only usesTestCase and containsTestSuite delegate to another lifecycle manager, found by
	 * versioned item type. Every other property, and null or empty input, returns null.
	 */
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		if (property != null && property.length() > 0) {
			final IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
			if (property.equals("oslc_qm:usesTestCase")) {
				return oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			} else if(property.equals("rqm_qm:containsTestSuite")){
				return oslcService.getLifecycleManager(IVersionedTestSuite.ITEM_TYPE);
			}
		}
		return null;
	}

	/**
	 * Creates a plan from a request resource in two phases. First, the fields postTestPlan accepts
	 * are gathered into params. After the post, configurations, sizing, formal review, schedules,
	 * key dates and links are applied against the new versioned plan, and the method returns the
	 * new resource URI with its state id.
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource testplan) throws OslcLifecycleOperationException, TeamRepositoryException {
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
		ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService)getService(ITestPhaseRestService.class); 
		ITestPhaseService testphaseService = (ITestPhaseService)getService(ITestPhaseService.class);
		long start = System.currentTimeMillis();
		Model model = testplan.getModel();
		
		// This set is shared state. isValidProperty adds newly seen custom attribute names to it
		// during the statement loop, and getCustomAttributeJSON sees those names only because it
		// runs after the loop.
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);

		String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
		
		String customAttributeNS = getResourceShapeNameSpace(uri);
		
		ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();
		// An empty current list makes every add/remove computation below treat each value in the
		// request as an addition.
		List<? extends IItemHandle> emptyList = Collections.emptyList();
	
		// Only statements whose subject is the plan are listed. Nested resources, such as inline
		// test cases, are reached through their own sections further down.
		StmtIterator stmtIter = model.listStatements(testplan, null, (RDFNode)null);

		boolean isPleEnabledOnProjArea = isPLEEnabledInProjectArea(uri);
		
		while (stmtIter.hasNext()) {
			Statement stmt = (Statement)stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			
			// Invalid properties are logged at info and skipped, not rejected, so a create with
			// unknown predicates still succeeds. The sections after this loop read their
			// properties straight from the model, so this check gates only the fields set in the
			// loop and the custom attribute set.
			if(!isValidProperty(property, true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS)){
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] {namespace+name}));
				continue;				
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name)) {
					params.name = stmt.getString();
				} else if ("description".equals(name)) {
					params.description = stmt.getString();
				} else if ("contributor".equals(name)) {
					IContributorHandle contributor = getContributor(stmt);
					// The owner comes from the contributor handle. A later contributor statement
					// overwrites an earlier one, so with several contributors the last one
					// iterated wins.
					params.ownerId = contributor.getItemId().getUuidValue();					
				}
			} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
				if ("iteration".equals(name)) {
					params.parentIteration = getParentIteration(stmt);					
				}
			}
			checkForUnsupportedLinkTypeInRequestModelIfPLEEnabled(isPleEnabledOnProjArea, property, uri);  
		}

		// Category UUIDs are resolved from the request for the test plan item type and sent as one
		// comma-joined string, so two categories a and b become 'a,b'. With no categories,
		// params.categories stays unset.
		List<String> categoryUuids = getCategoryUUIDs(testplan, uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(),  querySvc, integrationService);
		if (categoryUuids.size() > 0) {
			params.categories = StringUtils.join(categoryUuids.iterator(), ',') ;					
		}

		
		// usesTestCase values keep their request order in testCasesAdded. A URI value must parse
		// as a single-resource URI, or the whole create fails with OslcInvalidXMLException. Any
		// other node is treated as an inline test case and created first through the test case
		// lifecycle manager.
		Property p = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
		List<Statement> caseStatements = model.listStatements(testplan, p, (RDFNode)null).toList();
		if (caseStatements.size() > 0) {
			IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			params.testCasesAdded = new String[caseStatements.size()];
			for (int i=0; i<caseStatements.size(); i++) {
				Statement stmt = caseStatements.get(i);
				RDFNode caseObject = stmt.getObject();
				IOslcServiceUri caseUri;
				if (caseObject.isURIResource()) {
					String caseUriStr = stmt.getResource().getURI();						
					caseUri = oslcService.createUri(caseUriStr);
					if (caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
						throw new OslcInvalidXMLException("invalid TestCase link "+ caseUri);
					}									
				} else {
					IOslcServiceUri caseFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE);
					caseUri = testCaseLifecycleManager.create(caseFactoryUri, caseObject.asResource());
				}
				params.testCasesAdded[i] = caseUri.getItemId().getUuidValue();					
			}				
		}
		
		// The team area comes from the request model. When none is found, params.teamArea stays
		// unset.
		ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testplan, model, repositoryItemService);					
		if (teamAreaHandle != null) {
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		} 
		
		// Priority falls back in two steps: the priority named in the request, then the project
		// area's default priority. isNullReturnSupported lets the config service answer null, and
		// in that case params.priority stays null.
		String priorityId = getPriorityId(uri, model, testplan, priorityConfigService); 
		params.priority = priorityId;
		if (priorityId == null) {
			// Request priority configured for specific project area:
			IArtifactPriorityConfigRestService.ParamsGetConfig paramsGetConfig = new IArtifactPriorityConfigRestService.ParamsGetConfig();
			paramsGetConfig.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
			paramsGetConfig.isNullReturnSupported = true;

			ArtifactPriorityDTO priorityDTO = priorityConfigService.getDefaultPriority(paramsGetConfig);
			// A null default priority leaves params.priority unset.
			if (priorityDTO != null) {
				params.priority = priorityDTO.getId();
			}
		}
		
		// Custom attribute values are serialised for the test plan scope, using the set that the
		// statement loop filled.
		params.customAttributesJson = getCustomAttributeJSON(uri, model, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc, customAttrPropsSet);
								
		
		// test plan configurations
		List<String> testEvnUUIDs = new ArrayList<String>();
		// Environment URIs are checked and collected before the post but sent only after it,
		// because postConfigurations needs the new plan's UUID. A non-URI or non-resource value
		// aborts the create at this point.
		testEvnUUIDs = getTestEnvironmentsUUIDs(uri, model, testplan, oslcService);
		ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
		if (!testEvnUUIDs.isEmpty())
			paramsConf.addedConfigurations = testEvnUUIDs.toArray(new String[testEvnUUIDs.size()]);
				
		// children test plans
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
		// Child plans are sent as a JSON array with one object per UUID, so two children a and b
		// give [{"itemId":"a"},{"itemId":"b"}].
		AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
		if (details.addUUIDs.length > 0) {
			
			JSONArray childrenJSON = new JSONArray();
			for (String uuid : details.addUUIDs) {
				JSONObject childJSON = new JSONObject();
				childJSON.put("itemId", uuid);
				childrenJSON.add(childJSON);
			}
		    params.childrenAdded =  childrenJSON.toString();
		    // The children are hosted in the plan's default plan-children section
		    Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan", "com.ibm.rqm.planning.editor.section.planChildren");
			// The new plan gets a plan-children section built from the registered section
			// definition. If the section list cannot be marshalled, the plan is created without
			// the section and only a debug line is logged.
			ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
			section.setId(defn.getId());
			section.setName(defn.getName());
			section.setDescription(defn.getDescription());
			List<ISection> sections = new ArrayList<>();
			sections.add(section);
				try {
					String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
					params.sectionJsonString = sectionsJson;
				} catch (MarshallingException e) {
					getLog().debug("No section is created for test plan.");
				}

		}

		// test suites to be executed
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
		// Test suites are sent by UUID only. Links of the related-suite type are also reconciled
		// after the post.
		details = getAddRemoveDetails(testplan, p, emptyList, uri.getProjectAreaHandle());
		if (details.addUUIDs.length > 0) {
			params.testSuitesAdded = details.addUUIDs;					
		}		
		
		// Attachment values are resolved through the integration service, and each UUID string
		// must parse. One bad value raises OslcInvalidXMLException before anything is posted.
		details = getIntegrationResourceAddRemoveDetails(emptyList, testplan, "http://galbenia.net/ns/qm/rqm#", "attachment", true, integrationService);
		if (details.addUUIDs.length > 0) {
			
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
		
		// risk
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "risk");

		// putRisk is called with no existing risk handle. A null result is logged as a warning,
		// and the plan is created without risk fields.
		IRisk risk = putRisk(uri.getProjectAreaHandle(), model, testplan, null, null);
		if (risk != null) {
			params.riskItemId = risk.getItemId();
			params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
		} else {
			getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
		}		
		
		// newTestPlan is true here. Update sets it to false and also supplies itemId and stateId.
		params.newTestPlan = true;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		String templateItemId = getTemplateItemId(uri, model, testplan, integrationService, repositoryItemService);
		// When the request names no template, the template falls back to the project's default
		// test plan template.
		params.templateItemId =  (templateItemId != null) ? templateItemId : getDefaultTemplateId(uri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE);
		
		// Without a state in the request, the plan gets the initial state of the TESTPLAN
		// workflow. If the project area has no initial state, create fails with an error naming
		// the resource type, before the plan is posted.
		String stateId = getWorkflowStateId(uri, model, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
		params.state = stateId;
		if (stateId == null) {
			StateInfo initState = workflowService.getInitialStateInfo(uri.getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTPLAN.name());
			if (initState == null) {
				String msg = Messages.getClientString("LifecycleManagerWorkFlowInitialStateError", new Object[] {UriUtils.getResourceName(getResourceType())});
				throw new OslcLifecycleOperationException(msg);
			}
			params.state = initState.getId();
		}
			
		// This single post creates the versioned plan with every gathered field. Every step below
		// needs its item id.
		IVersionedTestPlan vTestplan = testPlanRestService.postTestPlan(params);
		
		// Configurations are posted only when the request named at least one environment.
		if (paramsConf.addedConfigurations != null) {
			paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
			testPlanRestService.postConfigurations(paramsConf);
		}
		
		// Sizing is written straight to a sizing record keyed by the new plan. Its boolean result
		// is not needed on create.
		this.setEstimation(uri, model, testplan, vTestplan, sizingService);
		
		
		// formal review
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "formalReview");
		
		// Formal review and approvals use the default owner as the fallback contributor. Update
		// prefers the plan owner when there is one.
		IContributorHandle defaultContributor = this.getDefaultOwner();
		this.enhanceProcess(uri, vTestplan, model, testplan, defaultContributor, repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		
		// test schedule
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
		// Schedules and key dates return at once when the request has none. Otherwise each one
		// creates test phases tied to the new plan.
		updateTestSchedule(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		
		// key date
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate");
		updateKeyDate(uri, vTestplan, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
	
		
		// validates requirement collection
		p = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection");
		// Six link types are reconciled against the new plan, each reading its predicate from the
		// request. Only create passes the trailing true; update uses the shorter overload.
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);
		
		// related change request
		p = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Develops plan
		p = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan");
		reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Child Plan
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
		reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// Test Suite 
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
		reconcileLinks("com.ibm.rqm.execution.linktype.relatedsuite", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// related test environment
		p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
		reconcileLinks("com.ibm.rqm.planning.environments", vTestplan, testplan, p, uri.getProjectAreaHandle(), true);

		// The returned URI names the versioned plan and carries its current state id.
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, vTestplan.getItemId());	
		newUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));
		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.create", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
		return newUri;		
	}

	/**
	 * Deletion archives the versioned plan instead of removing it, then deletes its outgoing links
	 * of each listed type. For versioned plan URIs, getTestPlan and getVersionedTestPlan report
	 * archived plans as not found.
	 */
	public void delete(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		ITestPlanRestService testPlanRestService = (ITestPlanRestService)getService(ITestPlanRestService.class);
		
		long start = System.currentTimeMillis();
		
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);

		ITestPlanRestService.ParamsArchive postParams = new ITestPlanRestService.ParamsArchive();
		postParams.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		postParams.archive = true;  // delete 
		postParams.uuids_versionable = new String[] { vtp.getItemId().getUuidValue() };
		testPlanRestService.postArchiveTestPlans(postParams);
		
		deleteLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, "oslc_qm:validatesRequirementCollection");
		
		// Development plan and change request links are only touched when PLE is off, the same
		// condition under which the shape declares them.
		if(!isPLEEnabledInProjectArea(uri)){
			deleteLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vtp, "calm:testsDevelopmentPlan");
			deleteLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vtp, "oslc_qm:relatedChangeRequest");
		}
		
		deleteLinks("com.ibm.rqm.planning.linktype.referencedplan", vtp, "rqm_qm:hasChildPlan");
		deleteLinks("com.ibm.rqm.execution.linktype.relatedsuite", vtp, "rqm_qm:containsTestSuite");
		deleteLinks("com.ibm.rqm.planning.environments", vtp, "oslc_qm:runsOnTestEnvironment");

		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.delete", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
	}

	public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		
		long start = System.currentTimeMillis();
		// Only the exact value include-backlinks makes the copy keep backlinks. Null or any other
		// text copies without them.
		boolean includeBacklinks = copyOptions != null && copyOptions.equals("include-backlinks");
		
		ICopyService copyService = (ICopyService)getService(ICopyService.class);
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);
		
		// The copy runs synchronously, so the copied plan's id and state are available for the
		// returned URI.
		IVersionedTestPlan copy =  (IVersionedTestPlan) copyService.copyItemSynchronously(vtp, includeBacklinks);
				
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, copy.getItemId());
		newUri.setStateId(CommonUtils.resolveStateId(copy, itemService));	
		
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc( getResourceType() , "TestPlanLifecycleManager.copy", (System.currentTimeMillis() - start)   );  // $NON-NLS-1$
		}
		return newUri;
	}


	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, TeamRepositoryException, IllegalArgumentException {
		// Any request type other than RESOURCE is rejected before a lookup.
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
			throw new IllegalArgumentException("Request type of provided URI must be RESOURCE");
		}
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IVersionedTestPlan vtp = getVersionedTestPlan(uri);
		
		return CommonUtils.resolveStateId(vtp, repositoryItemService);
	}
	
	

	/**
	 * Builds a new query support object on every call, from the versioned test plan query model
	 * root and the services it takes.
	 */
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		ITestPlanService testPlanService = (ITestPlanService)getService(ITestPlanService.class);
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigRestService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		
		return new TestPlanQuerySupport(BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT, oslcService, testPlanService, contributorService, linkService, integrationService, workflowService, priorityConfigRestService, attrRestSvc, itemService );
	}

	/**
	 * Renders one plan into the given model and returns the plan resource. Each optional property
	 * is added only when the property list and the select are each null, empty or naming it.
	 * Workflow state, team area, formal review, copy origin, custom attributes, e-signatures, lock
	 * flag, priority, project area, risk, test schedule, attachment, template and access control
	 * helpers are called here without that check.
	 */
	@Override
	public Resource getConceptResource(final Model model, final IOslcServiceUri uri,
			final boolean includeReifications) throws TeamRepositoryException {
		final ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		final IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		final IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);		
		final IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		final IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		final ISizingService sizingService = (ISizingService) getService(ISizingService.class);
		final ITestPhaseService testphaseService = (ITestPhaseService) getService(ITestPhaseService.class);
		final IApprovalService approvalService = (IApprovalService) getService(IApprovalService.class);
		final IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		final ITestPlanRestService testplanRestService = (ITestPlanRestService) getService(ITestPlanRestService.class);
		final ILinkService linkService = (ILinkService) getService(ILinkService.class);
		final ICatalogUpdateService catalogUpdateSvc = (ICatalogUpdateService) getService(ICatalogUpdateService.class);
		final ICatalogTypeLookupService ctlSvc = (ICatalogTypeLookupService) getService(ICatalogTypeLookupService.class);
		
		final Map<String, String[]> empty = Collections.emptyMap();
		final boolean isFgcEnabled = isFgcEnabled(uri);

		long startTime = System.currentTimeMillis();

		// Both forms of the plan are fetched. Names, dates, sections, objectives and categories
		// come from the test plan. Modified time, test cases, children, links, sizing and phases
		// come from the versioned plan.
		final ITestPlan tp = getTestPlan(uri);
		final IVersionedTestPlan vtp= getVersionedTestPlan(uri);
		
		// Either list may be null. Null and empty both mean no restriction.
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		final Resource testplan = model.createResource(uri.getConceptResourceURI());
		final Resource root = model.createResource(getResourceType());
		testplan.addProperty(RDF.type, root);

		// As an example of the gate: a property list naming only dcterms:identifier, with no
		// select, skips title. A select of dcterms:title with no property list keeps it.
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("dcterms:title"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:title"))) {
			final Property property = model
					.createProperty(
							"http://purl.org/dc/terms/",
							"title");
			testplan.addLiteral(property, tp.getName());
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("dcterms:description"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:description"))) {
			final Property property = model
					.createProperty(
							"http://purl.org/dc/terms/",
							"description");
			// A missing description is written as an empty literal, so description is always
			// present when it is requested.
			if(tp.getDescription() != null) {
				testplan.addLiteral(property, tp.getDescription());
			} else {
				testplan.addLiteral(property, ""); //$NON-NLS-1$
			}
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("dcterms:identifier"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:identifier"))) {
			final Property property = model.createProperty("http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$
			// identifier is the concept resource URI itself, not the numeric id.
			testplan.addLiteral(property, uri.getConceptResourceURI());
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("rqm_qm:category"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("rqm_qm:category"))) {
			addCategoriesToResource(tp.getCollections(), testplan, itemService, integrationService);
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("dcterms:creator"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:creator"))) {
			Property property = model.createProperty(
					"http://purl.org/dc/terms/",
					"creator"); //$NON-NLS-1$
			// Creator is the plan's originator and contributor is its owner. Each is rendered as a
			// reference to the contributor URI.
			String subscriberURI = contributorService.getURIForContributor(tp.getOriginator());
			Resource creator = model.createResource(subscriberURI);
			testplan.addProperty(property, creator);
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("dcterms:contributor"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:contributor")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			String subscriberURI = contributorService.getURIForContributor(tp.getOwner());
			Resource conrtibutor = model.createResource(subscriberURI);
			testplan.addProperty(property, conrtibutor);
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || propertyList.hasProperty("dcterms:created")) && ((select == null) || select.isEmpty() || select.hasProperty("dcterms:created"))) {
			final Property property = model.createProperty("http://purl.org/dc/terms/",              "created");  //$NON-NLS-1$
			final Calendar cal = TimeUtils.resolveCalendar(tp.getCreationDate());
			testplan.addLiteral(property, cal);
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) && ((select == null) || select.isEmpty() || select.hasProperty("dcterms:modified"))) {
			final Property property = model.createProperty("http://purl.org/dc/terms/",              "modified");  //$NON-NLS-1$
			final Calendar cal = TimeUtils.resolveCalendar(vtp.modified());
			testplan.addLiteral(property, cal);
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc:serviceProvider"))) && ((select == null) || select.isEmpty() || select.hasProperty("oslc:serviceProvider"))) {
			addServiceProvider(testplan, uri, oslcService);
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("oslc:instanceShape"))) && ((select == null) || select.isEmpty() || (select
						.hasProperty("oslc:instanceShape")))) {
			final Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			// instanceShape points at the shape URI that getResourceShapeUri derives for this
			// request.
			final IOslcServiceUri shapeUri = oslcService.getResourceShapeUri(uri);
			final Resource shape = model.createResource(shapeUri.toString());
			testplan.addProperty(property, shape);
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("dcterms:relation"))) && ((select == null) || select.isEmpty() || (select.hasProperty("dcterms:relation")))) {

			// relation points at the reportable URL built from the numeric plan id, the same URL
			// that resolveReportableResourceUri returns.
			final URI genURI = createReportableResourceUrl(
					uri, tp.getId());
			Resource reports = model.createResource(genURI.toString());
			final Property property = model.createProperty("http://purl.org/dc/terms/", "relation");

			final Statement linkStatement = model.createStatement(testplan, property, reports);

			model.add(linkStatement);
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc:shortId"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc:shortId")))) {
			final Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			// The numeric id appears twice: as an integer shortId and as its decimal string in
			// shortIdentifier. For example, id 42 gives 42 and "42".
			testplan.addLiteral(property, new Integer(tp.getId()));
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:shortIdentifier"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:shortIdentifier")))) {
			final Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			testplan.addLiteral(property, Integer.toString(tp.getId()));
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:validatesRequirementCollection"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:validatesRequirementCollection")))) {
			final List<ILink> existingLinks = Util
			.findLinksFrom("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, linkServiceLibrary);

			for (final ILink link : existingLinks) {
				final IReference ref = link.getTargetRef();
				// The target URI is read through the reference's link target reference, and each
				// link becomes a separate statement. With includeReifications, the reference
				// comment becomes that statement's label.
				String requirementCollectionURI = ref.getLink().getTargetRef().createURI().toString();
				final Resource collection = model.createResource(requirementCollectionURI);
				final Property property = model.createProperty("http://open-services.net/ns/qm#",
						"validatesRequirementCollection");
				final Statement linkStatement = model.createStatement(testplan, property, collection);
				model.add(linkStatement);
				if(includeReifications) {
					addLinkLabel(linkStatement, ref.getComment(), model);
				}
			}
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("calm:testsDevelopmentPlan"))) && ((select == null) || select.isEmpty() || (select.hasProperty("calm:testsDevelopmentPlan")))) {
			if (!isPLEEnabledInProjectArea(uri)){	
				final List<ILink> existingLinks = Util
				.findLinksFrom("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vtp, linkServiceLibrary);

				for (final ILink link : existingLinks) {
					final IReference ref = link.getTargetRef();
					String testsDevelopmentPlanURI = ref.getLink().getTargetRef().createURI().toString();
					final Resource plan = model.createResource(testsDevelopmentPlanURI);
					final Property property = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/",
							"testsDevelopmentPlan");
					final Statement linkStatement = model.createStatement(testplan, property, plan);
					model.add(linkStatement);
					if(includeReifications) {
						addLinkLabel(linkStatement, ref.getComment(), model);
					}
				}
			}else {
				if((propertyList!=null && propertyList.hasProperty("calm:testsDevelopmentPlan"))||(select!=null&&select.hasProperty("calm:testsDevelopmentPlan")))	{
					getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] {"http://galbenia.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan"}));
				}
			}
		}
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:relatedChangeRequest"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:relatedChangeRequest")))){
			if (!isPLEEnabledInProjectArea(uri)){	
				final List<ILink> existingLinks = Util
			.findLinksFrom("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vtp, linkServiceLibrary);

				for (final ILink link : existingLinks) {
					final IReference ref = link.getTargetRef();
					String changeRequestURI = ref.getLink().getTargetRef().createURI().toString();
					final Resource cr = model.createResource(changeRequestURI);
					final Property property = model.createProperty("http://open-services.net/ns/qm#",  "relatedChangeRequest");
					final Statement linkStatement = model.createStatement(testplan, property, cr);
					model.add(linkStatement);
					if(includeReifications) {
						addLinkLabel(linkStatement, ref.getComment(), model);
					}
				}
			}else {
				if((propertyList!=null && propertyList.hasProperty("oslc_qm:relatedChangeRequest"))||(select!=null&&select.hasProperty("oslc_qm:relatedChangeRequest")))	{
					getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] {"http://open-services.net/ns/qm#relatedChangeRequest"}));
				}
			}
		}
		

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:usesTestCase"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:usesTestCase")))) {
			final List<IVersionedTestCaseHandle> vtcHandles = vtp.getTestCases();
			
			// Nested properties or selects on usesTestCase switch from plain references to full
			// test case reads. Each test case is then read with those nested lists, and its whole
			// model is merged into this one.
			IOslcProperty testcaseProperty = propertyList == null ? null : propertyList.getProperty("oslc_qm:usesTestCase");
			IOslcPropertyList nestedProperties = testcaseProperty==null?null:testcaseProperty.getNestedProperties();
			
			IOslcPropertyList nestedSelects = null;
			IOslcProperty testCaseSelect = select == null ? null : select.getProperty("oslc_qm:usesTestCase");
			if (testCaseSelect != null) {
				nestedSelects = testCaseSelect.getNestedProperties();
			}

			final Property property = model	.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
			final IOslcLifecycleManager testCaseLifecycleManager = oslcService.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			
			for(final IVersionedTestCaseHandle vtcHandle : vtcHandles) {
				IOslcServiceUri testCaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
				Resource testcaseResource; 
				// With neither nested list, only the test case URI is added, so no read is made
				// per test case.
				if (nestedProperties == null && nestedSelects == null) {
					testcaseResource = model.createResource(testCaseUri.toString());
				} else {
					testCaseUri.setPropertyList(nestedProperties);
					testCaseUri.setSelect(nestedSelects);
					testcaseResource = (Resource) testCaseLifecycleManager.read(testCaseUri, includeReifications);
					model.add(testcaseResource.getModel());
				}
				testplan.addProperty(property, testcaseResource);
			}
		} 

		addHasWorkflowStateProperty(tp,testplan, uri, IWorkflowService.WorkflowType.TESTPLAN, integrationService, workflowService, processService);
		
		addTeamAreaToResource(uri, tp.getProcessArea(), testplan, processService);

		addFormalReviewToResource(vtp,uri,testplan, approvalService,oslcService,processService);

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:hasChildPlan"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:hasChildPlan")))) {
			final List<IVersionedTestPlanHandle> childPlans = vtp.getChildren();            		
			for(final Iterator<IVersionedTestPlanHandle> iter = childPlans.iterator(); iter.hasNext(); ) {

				IVersionedTestPlanHandle handle = iter.next();
				// Null handles in the children list are skipped.
				if(handle == null)
					continue;

				final Property property = model	.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
				IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), IVersionedTestPlan.ITEM_TYPE, handle.getItemId());
				final Resource childPlansURI = model.createResource(testplanUri.toString());
				final Statement linkStatement = model.createStatement(testplan, property, childPlansURI);
				model.add(linkStatement);
			}
		}	
	
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:runsOnTestEnvironment"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:runsOnTestEnvironment")))) {
			final List<IItemHandle> testEnvironmentHandles = getExistingTestEnvironments(vtp, linkService);
			for (final IItemHandle testEnvironmentHandle : testEnvironmentHandles) {
				// Null environment handles, from link targets that resolved to null, are skipped.
				// The rest are fetched in full before their URI is built.
				if (testEnvironmentHandle != null) {
					AssetConfiguration ac = (AssetConfiguration) itemService
					.fetchItem(testEnvironmentHandle,
							IRepositoryItemService.COMPLETE);
			
					IOslcServiceUri environmentUri = oslcService
							.createResourceUri(uri.getProjectAreaHandle(), TEST_ENVIRONMENT_ITEM_TYPE,
									ac.getItemId());
					Resource environment = model.createResource(environmentUri.toString());
					testplan.addProperty(model	.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment"), environment);
				}
			}
		}
	
		
		addCopiedFromAndCopiedRootProperties(vtp,testplan, uri, includeReifications, IVersionedTestPlan.ITEM_TYPE, itemService, oslcService);
			
		addCustomAttributeToResource(tp,uri,testplan, itemService);
		
		addESignatureToResource(tp.getESignatureRecords(), uri, testplan, oslcService, processService);


		// planningEffort comes from the record's effort and executionEffort from its estimated
		// effort, each scaled by the record unit. For example, effort "2" with unit PD gives 48.0.
		// Blank values and a missing record add nothing.
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:planningEffort"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:planningEffort")))) {
			ISizingRecord record = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(),vtp);            		
			if(record != null) {
				String effort = record.getEffort();
				if (effort != null && !effort.trim().isEmpty()) {
					float personHours = computeEffortPersonHours(effort, record.getUnit());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
					testplan.addLiteral(property, personHours);
				}
			}
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:executionEffort"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:executionEffort")))) {
			// The sizing record is looked up again here instead of being shared with the planning
			// effort block.
			ISizingRecord record = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(),vtp);            		
			if(record != null) {
				String effort = record.getEstimatedEffort();
				if (effort != null && !effort.trim().isEmpty()) {
					float personHours = computeEffortPersonHours(effort, record.getUnit());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionEffort");
					testplan.addLiteral(property, personHours);
				}
			}
		}
        
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:keyDate"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:keyDate")))) {
			// Key dates are rendered as inline resources with URIs in the integration service's
			// internal-id form. The item type name is lowercased with Locale.ROOT, so the URI text
			// does not depend on the server's default locale.
			ITestPhase[] keydates = testphaseService.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false, vtp);
			if(keydates != null && keydates.length > 0) {
				//KeyDate shapeUri
				String keyDateShapeUri = createLocalResourceShapeUri(oslcService, uri, "KeyDate");
				for (ITestPhase keydate : keydates) {
					IIntegrationServiceURI keyDateUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(), keydate.getItemType().getName().toLowerCase(Locale.ROOT), keydate.getId(), empty);
					Resource keyDate = model.createResource(keyDateUri.toString());
					keyDate.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#KeyDate"));
					keyDate.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(keyDateShapeUri));
					addServiceProvider(keyDate, uri,oslcService);			
					addProjectAreaToResource(uri, keyDate, processService);	
					
					// Title, date and description are each optional. A blank description is left
					// out rather than written as empty.
					if (keydate.getName() != null) {
						final Property nameProp = model.createProperty("http://purl.org/dc/terms/", "title");
						keyDate.addLiteral(nameProp, keydate.getName());
					}
					
					if (keydate.getStartDate() != null) {
						final Property nameProp = model.createProperty("http://purl.org/dc/terms/", "date");
						keyDate.addLiteral(nameProp, TimeUtils.resolveCalendar(keydate.getStartDate()));
					}
					
					if (keydate.getDescription() != null && !keydate.getDescription().trim().isEmpty()) {
						final Property nameProp = model.createProperty("http://purl.org/dc/terms/", "description");
						keyDate.addLiteral(nameProp, keydate.getDescription());
					}

					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate");
					testplan.addProperty(property, keyDate);								
				}
			}  
		}
		
		addIsLockedToResource(tp.isLocked(), uri, testplan);
        
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("rqm_qm:objectiveStatusGroup"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:objectiveStatusGroup")))) {
			// Each objective status yields three linked resources: the status, its objective and
			// the group named by getGroup. Group URIs come from the plan URI and the group name,
			// so statuses of the same group reuse one group resource. The repeated statements
			// collapse because an RDF model holds each statement once.
			List<IObjectiveStatus> objectiveStatusList = tp.getObjectives();			               
			if(objectiveStatusList != null && !objectiveStatusList.isEmpty()) {
				IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vtp.getItemType(), vtp.getItemId());
				final Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatus");
				//ObjectiveStatus shapeUri
				String objStatusShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatus");
				//Objective shapeUri
				String objShapeUri = createLocalResourceShapeUri(oslcService, uri, "Objective");
				//ObjectiveStatusGroup shapeUri
				String objStatusGroupShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatusGroup");
				
				for(IObjectiveStatus objectiveStatus : objectiveStatusList) {
				    String groupName = objectiveStatus.getGroup();

					//ObjectiveStatus resource URI
					String objectiveStatusUri = createLocalResourceUri(uri, "ObjectiveStatus", new String[]{objectiveStatus.getObjectiveStateId().getUuidValue()});
					Resource objectiveStatusResource = model.createResource(objectiveStatusUri);
					objectiveStatusResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#ObjectiveStatus"));
					objectiveStatusResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(objStatusShapeUri));
					addServiceProvider(objectiveStatusResource, uri,oslcService);			
					addProjectAreaToResource(uri, objectiveStatusResource, processService);							
					// The status shortId is the status's own id, and orderIndex is its group
					// order, as in the shape declared earlier.
					objectiveStatusResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "shortId"), objectiveStatus.getId());
					objectiveStatusResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), objectiveStatus.getObjectiveStateId().getUuidValue());
					objectiveStatusResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "subject"), groupName);
					objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "orderIndex"), objectiveStatus.getGroupOrder());

					objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualValue"), objectiveStatus.getActualValue());
					objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "state"), objectiveStatus.getState());
					if (objectiveStatus.getComment() != null && !objectiveStatus.getComment().isEmpty()) {
						objectiveStatusResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"), objectiveStatus.getComment().trim());
					}
					
					//Objective resource URI
					IObjectiveHandle objectiveHandle=(IObjectiveHandle)IObjective.ITEM_TYPE.createItemHandle(objectiveStatus.getObjective().getItemId(),objectiveStatus.getObjectiveStateId());
					IObjective objective = (IObjective) itemService.fetchItem(objectiveHandle, IRepositoryItemService.COMPLETE);
					String objectiveUri = createLocalResourceUri(uri, "Objective", new String[]{objective.getItemId().getUuidValue()});
					Resource objectiveResource = model.createResource(objectiveUri);
					objectiveStatusResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "objective"), objectiveResource);
					objectiveResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#Objective"));
					objectiveResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(objShapeUri));
					addServiceProvider(objectiveResource, uri,oslcService);			
					addProjectAreaToResource(uri, objectiveResource, processService);
					objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), objective.getId());

					if (objective.getName() != null && !objective.getName().isEmpty()) {
						objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), objective.getName());
					}
					if (objective.getDescription() != null && !objective.getDescription().isEmpty()) {
						objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), objective.getDescription());
					}
					objectiveResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "operator"), objective.getOperator());
					objectiveResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "targetValue"), objective.getTargetValue());
					objectiveResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "modified"), TimeUtils.resolveCalendar(objective.modified()));
									
					IContributorHandle objectiveCreatorHandle = objective.getOriginator();
					if (objectiveCreatorHandle != null) {
						String creatorURI = contributorService.getURIForContributor(objectiveCreatorHandle);
						Resource creatorResource = model.createResource(creatorURI);						
						objectiveResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "creator"), creatorResource);
					}
					
					if (objective.getEvaluatorId() != null && !objective.getEvaluatorId().isEmpty()) {
						objectiveResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "evaluator"), objective.getEvaluatorId());
					}
					
					Resource objectiveStatusGroupResource = model.createResource(createLocalResourceUri(testplanUri, groupName, new String[]{}));
					objectiveStatusGroupResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup"));
					objectiveStatusGroupResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(objStatusGroupShapeUri));															
					addServiceProvider(objectiveStatusGroupResource, uri,oslcService);			
					addProjectAreaToResource(uri, objectiveStatusGroupResource, processService);			

					testplan.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatusGroup"), objectiveStatusGroupResource);
					objectiveStatusGroupResource.addProperty(p, objectiveStatusResource);
					// Three known group ids get fixed English titles and descriptions. Any other
					// group gets neither.
					if(groupName.equals("com.ibm.rqm.process.web.qualityGoalSection")){
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Quality Objectives");
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines the overall metrics for what constitutes a quality product.");
					} else if(groupName.equals("com.ibm.rqm.process.web.entryCriteria")){
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Entry Criteria");
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines the prerequisite items that must be achieved before testing can begin.");
					} else if(groupName.equals("com.ibm.rqm.process.web.exitCriteria")){
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "title"), "Exit Criteria");
						objectiveStatusGroupResource.addProperty(model.createProperty("http://purl.org/dc/terms/", "description"), "Defines the conditions that need to be met before the testing can be concluded.");
					}
					
				}
			}
		}
		
        if (((propertyList == null) || propertyList.isEmpty() || (propertyList
                .hasProperty("rqm_qm:richTextSection"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:richTextSection")))) {
            List<ISection> sections = tp.getSections();               
            if(sections != null && !sections.isEmpty()) {
                IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vtp.getItemType(), vtp.getItemId());
                //RichTextSection shapeUri
                String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
                 for(ISection section : sections) {
                    //Sections without content and the plan assessment section are not exposed as RichTextSection.
                    if (section.getContent() == null || section.getId().equals("com.ibm.rqm.risk.editor.section.planAssessment")) {
                        continue;
                    }
                    String sectionId = section.getId();
                    // Section resources are addressed by section id under the plan URI, so each
                    // section id gives one resource.
                    String sectionURI = createLocalResourceUri(testplanUri, sectionId , new String[] {}); 
                    Resource sectionResource = model.createResource(sectionURI);
                    sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
                    sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
                                    model.createResource(sectionShapeUri));
                    addServiceProvider(sectionResource, uri,oslcService);           
                    addProjectAreaToResource(uri, sectionResource, processService);
                    sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);   
                    IContent sectionContent = section.getContent();
                    @SuppressWarnings("deprecation")
                    String strSectionContent = makeContentReader().readAsString(sectionContent);
                    sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), strSectionContent);
                    testplan.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);

                    
                    // Built-in section ids get fixed English titles and descriptions. Other
                    // sections use their own name and description when these are set.
                    if (sectionId.equals("com.ibm.rqm.planning.editor.section.planBusinessObjectives")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Business Objectives");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Define the overall business goals and strategy for your test phase(s).");
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestObjectives")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Objectives");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Define the overall execution goals and strategy for your test phase(s).");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestEquipment")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Instruments and Test Equipment");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies the instruments and test equipment which will be used  to execute this test plan. This section should also include the calibration policy and traceability for those instruments and test equipment, such as how, when, and how often the calibration is being done, and who is doing it. This section can also discuss what is the confidence level for each instrument and test equipment.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planSamplingStrategy")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Sampling Strategy");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies what is the sampling strategy to be used for the end-of-line testing of the system.  This section should define the size of the sample; and what method is being used; such as simple random sampling or systematic sampling.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestEnvDetails")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Software Test Environment Details");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use this section to document details of the Software Test Environment beyond what is documented in the Test Environment section of the test plan. Additional documentation should include any additional materials required for the test; any security; licensing or proprietary rights issues associated with the test environment. This section should also document the installation plan for the test environment as well as the orientation plan to describe an training or orientation needed prior to testing.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestBed")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Bed");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies the steps required to prepare the test bed to execute this test plan. This can include the way the target hardware should be configured; and how to connect the test tools to the target environment. This section should also explain differences between the test bed and the actual system if any; and the risks mitigations to ensure proper verification of the software capabilities.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestCondition")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Conditions");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies the test conditions to be applied; such as the temperature, pressure, humidity, acceleration, vibration, acoustic noise, shock, acidic atmosphere, icing; solar radiation and so forth.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestData")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Data");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies the data sets to be used to execute this test plan. This section should explain how to build the data sets or where they are stored, and if any transformation needs to occur to be able to use those. Also, this section should say whether or not it is needed to create a copy of the data set; because running the test would modify it.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestIdentification")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Identification");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use this section to document the following test details:  the levels of testing to be performed, the classes of testing to be performed, general test conditions and any data recording, reduction and analysis procedures which will be used. This section should also document the project unique identifier for this test.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestScope")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Plan Scope");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Use the full-text editor to provide the full identification of the software and system to which this test plan applies. The Test Plan Scope should also include an overview of the purpose of the software and systems associated with this test plan and describe any security or privacy implications associated with their use.");                        
                    } else if (sectionId.equals("com.ibm.rqm.planning.editor.section.planTestStrategy")) {
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), "Test Strategy");
                        sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), "Specifies what is covered by this test plan in terms of the test levels, such as unit testing, integration testing or system testing, and the quality characteristics, such as functionality, reliability, usability, the parts or components of the system under test, and the test design techniques, such as black_box or white-box testing, or state transition testing.");                        
                    } else {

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
		
		if (((propertyList == null) || propertyList.isEmpty() || propertyList.hasProperty("process:iteration")) && ((select == null) || select.isEmpty() || select.hasProperty("process:iteration"))) {
			IIterationHandle parentIterationHandle = tp.getIteration();
			// Iteration is a reference to the process item's fixed URL. It is omitted when the
			// plan has no iteration.
			if (parentIterationHandle!=null) {
				final String parentIterationURI  = processService.getFixedResourceURLForProcessItemHandle(parentIterationHandle);
				Resource parentIterationResource = model.createResource(parentIterationURI);
				testplan.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"), parentIterationResource);									
			}			
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:platformCoverage")) && ((select == null) || select.isEmpty() || select.hasProperty("rqm_qm:platformCoverage"))) {
		    // All coverage values go into one PlatformCoverage named 'Platform Coverage 1', with
		    // local id "1". A catalog type contributes only when its item exists, its info is
		    // found, it maps to a coverage attribute and its values yield at least one name.
		    List<ICatalogType> types = tp.getCatalogTypeEntries();
		    if(!types.isEmpty()) {
		        PlatformCoverage platformCoverage = new PlatformCoverage();
		        platformCoverage.setName("Platform Coverage 1");
		        
		        for(ICatalogType type : types) {
		            IItemHandle whitchItemHandle = type.getWhitchItem();
		            //Only handle types that are configured on the catalog.
		            if ((whitchItemHandle != null) && itemService.itemExists(whitchItemHandle)) {
		                // The catalog item is turned into its info through the catalog update
		                // service. A null info skips the type.
		                ICatalogUpdateService.WhitchInfo whitchInfo = catalogUpdateSvc.getWhitchInfo((IWhitchItemHandle) whitchItemHandle);
		                if (whitchInfo != null) {
		                    // See if there's an RDF node that matches this WHICH.
		                    IOslcConstants.CoverageAttribute attribute = getCoverageAttributeByWhitchInfo(whitchInfo);
		                    if (attribute != null) {
		                        List<IItemHandle> catalogHandles = type.getValues();
		                        List<ICatalogTypeLookupService.NameValuePair> names = ctlSvc.getTypeValues(catalogHandles);
		                        List<String> values = new ArrayList<String>(names.size());
		                        for (ICatalogTypeLookupService.NameValuePair name : names) {
		                            values.add(name.getName());
		                        }
		                        if(!values.isEmpty()) {
		                        	setPlatformCoverageAttributeValue(platformCoverage, attribute, values);
		                        }
		                    }
		                }
		            }
		        }
		        
		        // The coverage is added only when isValidCoverage accepts the values collected.
		        if (platformCoverage.isValidCoverage()) {
		            String coverageURI = createLocalResourceUri(uri, "PlatformCoverage", new String[] {"1"});
		            addCoverageToResource(testplan, uri, coverageURI, platformCoverage, processService, oslcService);
		        }
		    }
			
		}

		// Priority, project area, component and risk are added without the gate, and the component
		// only for FGC-enabled project areas.
		addHasPriorityProperty(tp.getPriority(), testplan, uri, integrationService, priorityConfigService, processService);
		
		addProjectAreaToResource(uri, testplan,processService);	
		
		if (isFgcEnabled) {
			addComponentToResource(uri, testplan, tp);
		}
		
		addRiskToResource(vtp, uri, testplan, itemService, oslcService, processService);
				
		// Snapshots exclude archived ones. They are looked up by the test plan item id, not the
		// versioned plan id.
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:snapshot"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:snapshot")))) {
			ParamsGetSnapshots snapshots = new ParamsGetSnapshots();
			snapshots.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
			snapshots.includeArchived = false;
			snapshots.uuid = tp.getItemId().getUuidValue();
			SnapshotInfo[] snapshotInfos = testplanRestService.getSnapshots(snapshots);
	
			addSnapshotToResource(testplan, uri, createReportableResourceUrl(
					uri, tp.getId()), snapshotInfos, oslcService, processService);
		}

        // Test phase handles are fetched on every read, whatever the property lists say;
        // addTestScheduleToResource receives them together with the URI.
        ITestPhaseHandle[] allTestPhaseHandles = testphaseService.findAllTestPhaseHandlesByPlan(uri.getProjectAreaHandle(), false, vtp);               
        addTestScheduleToResource(allTestPhaseHandles, uri, testplan, integrationService, contributorService, itemService, processService, oslcService);

		if(((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:containsTestSuite"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:containsTestSuite")))) {
			// Suites come from a data query instead of vtp.getTestSuites, so archived suites are
			// filtered out.
			List<IOslcServiceUri> suiteUriList = queryPlanTestSuites(vtp, oslcService, uri);
			if(suiteUriList.size() > 0) {
				for(IOslcServiceUri suiteUri : suiteUriList){
					Resource testSuite = model.createResource(suiteUri.toString());
					testplan.addProperty(model	
							.createProperty("http://galbenia.net/ns/qm/rqm#",
									"containsTestSuite"), testSuite);
				}
			}
		}

		addAttachmentToResource(tp.getAttachments(), uri, testplan, integrationService, itemService);
		
		addTemplateToResource (tp.getTemplate(), uri, testplan, integrationService, itemService);
		
		// The state id is set on the caller's URI only when it is absent, so a state id the caller
		// already set is kept.
		if (uri.getStateId() == null) {
			// Generate the state Id if not already set
			uri.setStateId(CommonUtils.resolveStateId(vtp, itemService));
		}		
		addAccessControl(testplan, uri, oslcService);
				
		addProjectAccessContextToResource(uri, testplan, processService);
	
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getConceptResource", System.currentTimeMillis() - startTime);
		}			
		return testplan;
	}
	/**
	 * Updates a plan from a request resource, which may be partial. Scalar fields are taken from
	 * the difference between the request and a fresh read, so values equal to the current ones are
	 * ignored. Collections are compared from the full request against the current plan. All
	 * gathered fields go into one postTestPlan call, with incrementStateOnly true when nothing
	 * changed. Schedules, key dates and four link types follow, and the request resource is
	 * returned.
	 */
	@Override
	public Resource update(IOslcServiceUri serviceUri, Resource testplan) throws OslcLifecycleOperationException,
			TeamRepositoryException
	{
		ITestPlanRestService testplanRestService = (ITestPlanRestService) getService(ITestPlanRestService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IArtifactPriorityConfigRestService priorityConfigService = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
		IApprovalService approvalSvc =  (IApprovalService) getService(IApprovalService.class);
		IContributorService contribSvc =  (IContributorService) getService(IContributorService.class);
		ISizingService sizingService = (ISizingService) getService(ISizingService.class);
		ITestPhaseRestService testPhaseRestService = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
		ITestPhaseService testphaseService = (ITestPhaseService) getService(ITestPhaseService.class);

		long start = System.currentTimeMillis();
		
		// An empty property list means the whole resource is in the request. A non-empty list
		// limits every section below to the names it contains.
		IOslcPropertyList propertyList = serviceUri.getPropertyList();
		/*
		 * Expect the test plan resource passed in is partial resource which
		 * only contains information that needs to be modified. If the
		 * propertList in the request is not empty, then it means only some
		 * properties of the resource need to be modified.
		 */
		/*
		 * Validate the model against the requested property list.
		 */
		Model model = testplan.getModel();
		// The request model is checked against the property list before anything is read or
		// changed.
		validatePropertyList(serviceUri, propertyList, model);
		
		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(serviceUri);
		/*
		 * Handle unsupported properties
		 */
		StmtIterator fullstmtIter = model.listStatements(testplan, null, (RDFNode) null);

		// Unsupported link types are checked against the full request model, including statements
		// equal to the current plan.
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList,  fullstmtIter, serviceUri);
		
		/*
		 * Read-only properties in the property list are not updated; only an
		 * info message is logged for each of them. Finally the resource from
		 * the request is returned.
		 */
		String[] readOnlyProperties = new String[] { "dcterms:created", "dcterms:creator", "dcterms:identifier", "dcterms:modified", "rdf:type",
				"acp:accessControl", "acc:accessContext", "oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex",
				"rqm_qm:copiedFrom", "rqm_qm:copiedRoot", "rqm_qm:isLocked", "rqm_qm:eSignature", "process:projectArea", "oslc_config:component",
				"rqm_qm:snapshot", "rqm_qm:template" };
		// Read-only names in the property list are only logged at info. Nothing here rejects them,
		// and no section below writes them.
		for (int i = 0; i < readOnlyProperties.length; i++)
		{
			String propertyName = readOnlyProperties[i];
			if (propertyList.hasProperty(propertyName))
			{
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", new Object[] { propertyName }));
			}
		}

		boolean resourceModified = false;

		// A full read with reifications supplies the current state to diff against. The same
		// resource is what putRisk later reads from.
		Resource currentTestPlan = read(serviceUri, true);
		/*
		 * Only take the difference from the current test plan.
		 */
		Model diffModel = model.difference(currentTestPlan.getModel());
		/*
		 * Make sure the diff model has the default namespace prefixes and
		 * those of the request model.
		 */
		RdfUtils.setDefaultNSValues(diffModel);
		// The diff keeps only request statements that are absent from the current read; an
		// unchanged title drops out, a new title stays. Prefixes from the request are copied into
		// the diff so prefixed names resolve against it as they do against the request.
		for (String key : model.getNsPrefixMap().keySet())
		{
			if (!diffModel.getNsPrefixMap().containsKey(key))
			{
				diffModel.setNsPrefix(key, model.getNsPrefixMap().get(key));
			}
		}

		// Both plan forms are fetched again from the service URI. tp supplies sections, template,
		// process area and owner; vtp supplies the current test cases, children, suites and risk.
		IVersionedTestPlan vtp = getVersionedTestPlan(serviceUri);
		ITestPlan tp = getTestPlan(serviceUri);
		/*
		 * Get a set of custom attribute property names from the model.
		 */
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(serviceUri, diffModel);
		
		/*
		 *  Start - Customizing the PUT for process.
		 */
		
		ITestPlanRestService.ParamsPostTestPlan params = new ITestPlanRestService.ParamsPostTestPlan();

		// Only changed statements reach this loop. Each field is taken only when the property list
		// is empty or names it, and each field taken marks the resource modified.
		StmtIterator stmtIter = diffModel.listStatements(testplan, null, (RDFNode) null);
		while (stmtIter.hasNext())
		{
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			// checkProperty decides against the diff model and the custom attribute set. Rejected
			// statements are skipped without a log line here.
			if (!checkProperty(diffModel, property, customAttrPropsSet))
			{
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace))
			{
				if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")))
				{
					params.name = stmt.getString();
					resourceModified = true;
				}
				else if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")))
				{
					params.description = stmt.getString();
					resourceModified = true;
				}
				else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")))
				{
					params.ownerId = getContributor(stmt).getItemId().getUuidValue();
					resourceModified = true;
				}
			}
			else if ("http://galbenia.net/ns/process#".equals(namespace))
			{
				if ("iteration".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("process:iteration")))
				{
					{
						params.parentIteration = getParentIteration(stmt);
						resourceModified = true;
					}
				}
			}
		}

		// Category changes are computed from the full request against the plan's current
		// categories. Only addUUIDs is sent, as a comma-joined string.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category"))
		{
			AddRemoveDetails details = this.getCategoryAddRemoveDetails(tp, testplan, serviceUri.getProjectAreaHandle(), ITestPlan.ITEM_TYPE.getName(),
					querySvc, integrationService);
			if (details.addUUIDs.length > 0)
			{
				params.categories = StringUtils.join(details.addUUIDs, ',');
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:usesTestCase"))
		{
			Property caseProperty = model.createProperty("http://open-services.net/ns/qm#", "usesTestCase");
			// Test case adds and removes compare the full request with vtp's current test cases.
			// Both arrays are sent whenever either one is non-empty.
			AddRemoveDetails details = this.getAddRemoveDetails(testplan, caseProperty, vtp.getTestCases(), serviceUri.getProjectAreaHandle());
			if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
			{
				params.testCasesAdded = details.addUUIDs;
				params.testCasesRemoved = details.removeUUIDs;
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState"))
		{
			// Workflow state and priority are read from the diff model, so re-sending the current
			// value yields no change. A null or empty id leaves the field unset.
			String state = getWorkflowStateId(serviceUri, diffModel, testplan, IWorkflowService.WorkflowType.TESTPLAN, workflowService);
			if (state != null && !state.isEmpty())
			{
				params.state = state;
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasPriority"))
		{
			String priority = getPriorityId(serviceUri, diffModel, testplan, priorityConfigService);
			if (priority != null && !priority.isEmpty())
			{
				params.priority = priority;
				resourceModified = true;
			}
		}

		// The current team area is preselected, so an update that does not change it keeps it. A
		// team area found in the diff then overrides it.
		if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE)
		{
			params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("process:teamArea"))
		{
			ITeamAreaHandle teamAreaHandle = getTeamArea(serviceUri, testplan, diffModel, repositoryItemService);
			if (teamAreaHandle != null)
			{
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview"))
		{
			// Approvals use the plan owner as the default contributor and fall back to the default
			// owner only when the plan has none. enhanceProcess reports whether anything changed.
			IContributorHandle defaultContributor = tp.getOwner() != null ? tp.getOwner() : getDefaultOwner();
			boolean formalReviewChanged = enhanceProcess(serviceUri, vtp, diffModel, testplan, defaultContributor, repositoryItemService,
					serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
			if (formalReviewChanged) {
				resourceModified = true;
			}
		}

		// With an empty property list, every custom name found in the diff is used; otherwise only
		// names also in the property list. For example, if the diff has a:x and a:y and the
		// property list names a:x, only a:x is serialised.
		Set<String> modifiedAttributes = null;
		if (!propertyList.isEmpty())
		{
			modifiedAttributes = new HashSet<String>();
			for (String attributeKey : customAttrPropsSet)
			{
				if (propertyList.hasProperty(attributeKey))
				{
					modifiedAttributes.add(attributeKey);
				}
			}
		}
		else
		{
			modifiedAttributes = customAttrPropsSet;
		}
		// An empty set skips serialisation, and a null JSON result also leaves the resource
		// unmodified.
		if (!modifiedAttributes.isEmpty())
		{
			String customAttributeJSON = getCustomAttributeJSON(serviceUri, diffModel, testplan, ItemScope.TEST_PLAN_LITERAL, attrRestSvc,
					modifiedAttributes);
			if (customAttributeJSON != null)
			{
				params.customAttributesJson = customAttributeJSON;
				resourceModified = true;
			}
		}
		// setEstimation runs only when the property list permits, because of the short-circuit. It
		// saves the sizing record itself, separately from postTestPlan, and its result only feeds
		// resourceModified.
		if ((propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:planningEffort") || propertyList.hasProperty("rqm_qm:executionEffort"))
				&& setEstimation(serviceUri, diffModel, testplan, vtp, sizingService))
		{
			resourceModified = true;
		}
		
		/*
	     * End - Customizing the PUT for process.
	     */
		
		/*
		 * Handle configuration: In the oslc.proerties path, go over the
		 * adding/removing configuration elements in
		 * oslc_qm:runsOnTestEnvironment to get the configuration string in uuid.
		 */
		ITestPlanRestService.ParamsPostConfiguration paramsConf = new ITestPlanRestService.ParamsPostConfiguration();
		// Configuration changes compare the full request with the stored configurations: existing
		// [A,B] and requested [B,C] give added [C] and removed [A]. With an empty property list
		// and no runsOnTestEnvironment in the request, every existing configuration is removed.
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment"))
		{
			List<String> existingConfLinks = new ArrayList<String>();
			ITestPlanRestService.ParamsGetConfiguration confParam = new ITestPlanRestService.ParamsGetConfiguration();
			confParam.testsPlanUUID = vtp.getItemId().getUuidValue();
			// Existing configurations come from the REST service by plan UUID, not from the
			// environment links.
			String[] configurations = testplanRestService.getConfigurations(confParam);
			for (String config : configurations)
			{
				existingConfLinks.add(config);
			}

			ArrayList<String> confAdded = new ArrayList<String>();
			ArrayList<String> confRemaining = new ArrayList<String>();
			List<String> testEvnUUIDs = getTestEnvironmentsUUIDs(serviceUri, model, testplan, oslcService);
			for (String testEnvUUID : testEvnUUIDs)
			{
				if (existingConfLinks.contains(testEnvUUID))
					confRemaining.add(testEnvUUID);
				else
					confAdded.add(testEnvUUID);
			}
			if (!confAdded.isEmpty())
			{
				paramsConf.addedConfigurations = confAdded.toArray(new String[confAdded.size()]);
				resourceModified = true;
			}

			ArrayList<String> confsRemoved = new ArrayList<String>();
			for (String existingConfLink : existingConfLinks)
			{
				if (!confRemaining.contains(existingConfLink))
				{
					confsRemoved.add(existingConfLink);
				}
			}
			if (!confsRemoved.isEmpty())
			{
				paramsConf.deletedConfigurations = confsRemoved.toArray(new String[confsRemoved.size()]);
				resourceModified = true;
			}
		}

		/*
		 * Handle containment: In the oslc.properties path: send the added and
		 * removed hasChildPlan/containsTestSuite elements as arrays in the
		 * request.
		 */
		{
			// hasChildPlan
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan"))
			{
				Property childPlanProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
				// Child plan removes are sent as a JSON array of UUID strings, while adds are
				// objects with itemId. Both are set whenever either list is non-empty.
				AddRemoveDetails details = getAddRemoveDetails(testplan, childPlanProperty, vtp.getChildren(), serviceUri.getProjectAreaHandle());
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					JSONArray childrenJSON = new JSONArray();
					for (String uuid : details.addUUIDs)
					{
						JSONObject childJSON = new JSONObject();
						childJSON.put("itemId", uuid);
						childrenJSON.add(childJSON);
					}
					params.childrenAdded = childrenJSON.toString();
					JSONArray removedJSON = new JSONArray();
					removedJSON.addAll(Arrays.asList(details.removeUUIDs));
					params.childrenRemoved = removedJSON.toString();

					// add the plan children section when the plan does not have it yet
					ISection childrenSection = findSection(tp, "com.ibm.rqm.planning.editor.section.planChildren");
					if (childrenSection == null)
					{
						Section defn = EditorExtensionRegistry.getInstance().getSectionDTO("com.ibm.rqm.planning.editor.testplan",
								"com.ibm.rqm.planning.editor.section.planChildren");
						ISection section = (ISection) ISection.HELPER_TYPE.createHelper();
						section.setId(defn.getId());
						section.setName(defn.getName());
						section.setDescription(defn.getDescription());
						List<ISection> sections = new ArrayList<ISection>();
						sections.add(section);
						try
						{
							String sectionsJson = SectionJSONUtil.createSectionsJSONString(sections);
							params.sectionJsonString = sectionsJson;
						}
						catch (MarshallingException e)
						{
							// ignored
						}
					}
					resourceModified = true;
				}
			}

			// containsTestSuite
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsTestSuite"))
			{
				Property caseProperty = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsTestSuite");
				// Suite changes compare the request with vtp's current suites, and both arrays are
				// sent when either is non-empty.
				AddRemoveDetails details = this.getAddRemoveDetails(testplan, caseProperty, vtp.getTestSuites(), serviceUri.getProjectAreaHandle());
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					params.testSuitesAdded = details.addUUIDs;
					params.testSuitesRemoved = details.removeUUIDs;
					resourceModified = true;
				}
			}
		}

		/*
		 * Handle attachment
		 */
		{
			if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment"))
			{
				/*
				 * Put the added and removed attachments out to the model now.
				 */
				AddRemoveDetails details = this.getIntegrationResourceAddRemoveDetails(tp.getAttachments(), testplan,
						"http://galbenia.net/ns/qm/rqm#", "attachment", true,
						integrationService);
				// Adds and removes are both converted to UUIDs. One unparsable string fails the
				// update with OslcInvalidXMLException before anything is posted.
				if (details.addUUIDs.length > 0 || details.removeUUIDs.length > 0)
				{
					List<UUID> addUuidArray = new ArrayList<UUID>(details.addUUIDs.length);
					for (String uuid : details.addUUIDs)
					{
						try
						{
							addUuidArray.add(UUID.valueOf(uuid));
						}
						catch (IllegalArgumentException e)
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
						}
						catch (IllegalArgumentException e)
						{
							throw new OslcInvalidXMLException(e);
						}
					}
					params.attachmentsRemoved = removeUuidArray.toArray(new UUID[removeUuidArray.size()]);
					resourceModified = true;
				}
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:risk"))
		{
			IRiskHandle riskHandle = null;
			// The current risk is addressed at the versioned plan's risk state id. putRisk gets
			// the diff model and the freshly read resource, and a non-null result always marks the
			// resource modified.
			if (vtp != null && vtp.getRisk() != null)
			{
				riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(vtp.getRisk().getItemId(), vtp.getRiskStateId());
			}
			IRisk risk = this.putRisk(serviceUri.getProjectAreaHandle(), diffModel, currentTestPlan, riskHandle, null);
			if (risk != null)
			{
				params.riskItemId = risk.getItemId();
				params.riskStateId = CommonUtils.resolveStateId(risk, repositoryItemService);
				resourceModified = true;
			}
			else
			{
				getLog().warn(Messages.getClientString("LifecycleManagerRiskNotExisted"));
			}
		}

		params.newTestPlan = false;
		params.projectArea = serviceUri.getProjectAreaHandle().getItemId().getUuidValue();
		// Repeats the team area default for the case where none was set above. When the plan's
		// process area is not a team area and the request named none, the field stays unset.
		if (tp.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE && params.teamArea == null)
		{
			params.teamArea = tp.getProcessArea().getItemId().getUuidValue();
		}

		// itemId and stateId identify the version being updated: the service URI's state id when
		// given, otherwise the current one looked up now.
		params.itemId = serviceUri.getItemId().getUuidValue();
		if (serviceUri.getStateId() != null)
		{
			params.stateId = serviceUri.getStateId().getUuidValue();
		}
		else
		{
			// getCurrentStateId resolves the versioned plan again and requires a URI of request
			// type RESOURCE.
			params.stateId = getCurrentStateId(serviceUri).getUuidValue();
		}
		// The template is always the plan's current one. update lists template as read-only, so a
		// template in the request never changes it.
		params.templateItemId = tp.getTemplate().getItemId().getUuidValue();

		// An update that changed nothing still posts, with incrementStateOnly true; a PUT equal to
		// the current plan is an example.
		params.incrementStateOnly = !resourceModified;

		IVersionedTestPlan vTestplan = testplanRestService.postTestPlan(params);
		// Configurations are posted after the plan, with the UUID of the plan returned, and only
		// when there are adds or deletes.
		if (paramsConf.addedConfigurations != null || paramsConf.deletedConfigurations != null)
		{
			paramsConf.testsPlanUUID = vTestplan.getItemId().getUuidValue();
			testplanRestService.postConfigurations(paramsConf);
		}
		
		/*
		 * Handle test phase
		 */
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testSchedule"))
		{
			// Schedules and key dates run after the post and save their own changes. Each creation
			// or change touches the plan.
			updateTestSchedule(serviceUri, vtp, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		}
		
		/*
		 * Handle key dates
		 */
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:keyDate"))
		{
			updateKeyDate(serviceUri, vtp, testplan, testPhaseRestService, testphaseService, repositoryItemService, integrationService);
		}

		/*
		 * Handle links
		 */
		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:validatesRequirementCollection"))
		{
			// Four link types are reconciled here: requirement collections, development plans,
			// change requests and child plans. Each runs only when the property list allows it.
			Property property = model.createProperty("http://open-services.net/ns/qm#", "validatesRequirementCollection");
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("calm:testsDevelopmentPlan"))
		{
			Property property = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "testsDevelopmentPlan");
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest"))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
			reconcileLinks("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasChildPlan"))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasChildPlan");
			reconcileLinks("com.ibm.rqm.planning.linktype.referencedplan", vTestplan, testplan, property,
					serviceUri.getProjectAreaHandle());
		}

		// The caller's URI receives the new state id. The returned resource is the request
		// resource, not a re-read.
		serviceUri.setStateId(CommonUtils.resolveStateId(vTestplan, repositoryItemService));

	    if (PerfLog.isOslcEnabled())
	    {
	        PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.update", (System.currentTimeMillis() - start));
	    }
		
		return testplan;
	}

	/**
	 * The reportable URL uses the plan's numeric id, found through getTestPlan, so both versioned
	 * plan and test plan URIs work.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {

		return createReportableResourceUrl(uri, getTestPlan(uri).getId());
	}

	/**
	 * Resolves a URI to the test plan item at the version that its versioned plan records. A
	 * versioned plan URI is fetched at its state id, or as current when it has none, and must not
	 * be archived. Any other URI is read as a test plan id, whose current versioned plan supplies
	 * the version state id. A fetched item of another type surfaces as TeamRepositoryException,
	 * and a null fetch as ItemNotFoundException.
	 */
	private ITestPlan getTestPlan(IOslcServiceUri uri) throws TeamRepositoryException {
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestPlanHandle tpHandle;
		IItemType itemType = uri.getItemType();

		if (itemType == IVersionedTestPlan.ITEM_TYPE) {
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(
					uri.getItemId(), uri.getStateId());

			IVersionedTestPlan vtp;
			// Without a state id the current item is fetched; with one, that exact state is
			// fetched.
			if (uri.getStateId() == null) {
				vtp = (IVersionedTestPlan) itemService.fetchItem(vtpHandle, IRepositoryItemService.COMPLETE);
			} else {
				vtp = (IVersionedTestPlan) itemService.fetchState(vtpHandle, IRepositoryItemService.COMPLETE);
			}
			if (vtp == null || vtp.isArchived()) {
				throw new ItemNotFoundException("versionedtestplan not found with id " + uri.getItemId());
			}
			tpHandle = vtp.getTestPlan();
			UUID tpStateId = vtp.getVersionStateId();
			// The test plan version comes from the versioned plan, not from the URI, so the test
			// plan returned matches that versioned plan.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(tpHandle.getItemId(), tpStateId);

		} else {
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null) {
				throw new ItemNotFoundException("versionedtestplan not found with id " + uri.getItemId());
			}
			// The URI's own state id is replaced by the current versioned plan's version state id.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), vtp.getVersionStateId());
		}
		ITestPlan tp = null;
		try {
			// A cast failure is wrapped, so callers see only repository exceptions from this
			// lookup.
			tp = (ITestPlan) itemService.fetchState(tpHandle, IRepositoryItemService.COMPLETE);
		} catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		if (tp != null) {
			return tp;
		}

		throw new ItemNotFoundException("testplan not found with id " + tpHandle.getItemId()
				+ " with state " + tpHandle.getStateId());
	}

	/**
	 * Resolves a URI to the versioned plan. A versioned plan URI is fetched directly, at its state
	 * id when present, and an archived plan is reported as not found. Any other URI is read as a
	 * test plan id whose current versioned plan is returned, or not found when there is none.
	 */
	private IVersionedTestPlan getVersionedTestPlan(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);

		IItemType itemType = uri.getItemType();
		IVersionedTestPlan vtp;

		if (itemType == IVersionedTestPlan.ITEM_TYPE) {
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(
					uri.getItemId(), uri.getStateId());
			if (uri.getStateId() == null) {
				vtp = (IVersionedTestPlan) itemService.fetchItem(vtpHandle, IRepositoryItemService.COMPLETE);
			} else {
				vtp = (IVersionedTestPlan) itemService.fetchState(vtpHandle, IRepositoryItemService.COMPLETE);
			}

			if (vtp.isArchived()) {
				throw new ItemNotFoundException("testplan not found with id " + uri.getItemId());
			}
		} else {
			ITestPlanHandle tpHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), uri.getStateId());
			vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null) {
				throw new ItemNotFoundException("testplan not found with id " + uri.getItemId());
			}
		}
		return vtp;
	}

	/**
	 * Asks the template service for the default template of the test plan editor in the given
	 * project area. Create uses it when the request names no template.
	 */
	@Override
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType)
			throws TeamRepositoryException {
		ITemplateRestService templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		parms.editorId = "com.ibm.rqm.planning.editor.testplan";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	/**
	 * Decides whether a predicate is accepted on create. Fixed names are checked per namespace,
	 * and every predicate in the rdf namespace passes. In the custom attribute namespace the name
	 * is built as prefix:local, so prefix p and name f give "p:f". A known name passes; on create
	 * an unknown name also passes and is added to customAttrPropsSet, unless isSupportedProperty
	 * lists it.
	 */
	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
			String customAttributeNSPrefix, String customAttributeNS) {
		boolean validProperty = false;
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		if ("http://purl.org/dc/terms/".equals(namespace)) {
			if ("title".equals(name) || "description".equals(name) || "contributor".equals(name)) {
				validProperty = true;
			}
		} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
			if ("relatedChangeRequest".equals(name) || "usesTestCase".equals(name)
					|| "validatesRequirementCollection".equals(name) || "runsOnTestEnvironment".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".equals(namespace)) {
			if ("testsDevelopmentPlan".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
			if ("category".equals(name) || "formalReview".equals(name) || "copiedFrom".equals(name)
					|| "copiedRoot".equals(name) || "eSignature".equals(name) || "planningEffort".equals(name)
					|| "executionEffort".equals(name) || "keyDate".equals(name) || "isLocked".equals(name)
					|| "objectiveStatus".equals(name) || "richTextSection".equals(name) || "risk".equals(name)
					|| "snapshot".equals(name) || "testSchedule".equals(name) || "containsTestSuite".equals(name)
					|| "attachment".equals(name) || "template".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace)) {
			if ("hasWorkflowState".equals(name)) {
				validProperty = true;
			} else if ("hasPriority".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("teamArea".equals(name) || "projectArea".equals(name) || "iteration".equals(name)) {
				validProperty = true;
			}
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			// Any rdf element or attribute is accepted
			validProperty = true;
		} else if (customAttributeNS.equals(namespace)) {
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(":");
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
	 * Null arguments give false, and equal string forms are the same resource. Otherwise each URI
	 * is resolved to its test plan item id, so a versioned plan URI and its test plan's URI
	 * compare equal.
	 */
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
		if (uri1 != null && uri2 != null) {
			if (uri1.toString().equals(uri2.toString())) {
				return true;
			}
			UUID id1 = getTestPlanId(uri1);
			UUID id2 = getTestPlanId(uri2);
			if (id1 != null && id2 != null) {
				return id1.equals(id2);
			}
			return true;
		}
		return false;
	}

	/**
	 * A versioned plan URI maps to the id of its test plan, a test plan URI to its own id, and any
	 * other type or null to null.
	 */
	private UUID getTestPlanId(IOslcServiceUri uri) throws TeamRepositoryException {
		if (uri != null) {
			if (IVersionedTestPlan.ITEM_TYPE.equals(uri.getItemType())) {
				return getVersionedTestPlan(uri).getTestPlan().getItemId();
			} else if (ITestPlan.ITEM_TYPE.equals(uri.getItemType())) {
				return getTestPlan(uri).getItemId();
			}
		}
		return null;
	}

	/**
	 * Always the quality management OSLC service, the same one the rest of this class looks up.
	 */
	protected IOslcService getOslcService() {
		return (IOslcService) getService(IOslcQmService.class);
	}

	/**
	 * Parses effort as a float and scales it by unit: PY times 8760, PM times 720, PD times 24.
	 * Any other unit, including PH and null, leaves it unchanged. For example, "2" in PD gives
	 * 48.0 and "1.5" in PH stays 1.5. A non-numeric effort throws NumberFormatException.
	 */
	private float computeEffortPersonHours(String effort, String unit) {
		float effortPersonHours = Float.parseFloat(effort);
		if ("PY".equals(unit)) {
			effortPersonHours = (float) (effortPersonHours * 8760.0);
		} else if ("PM".equals(unit)) {
			effortPersonHours = (float) (effortPersonHours * 720.0);
		} else if ("PD".equals(unit)) {
			effortPersonHours = (float) (effortPersonHours * 24.0);
		}
		return effortPersonHours;
	}

	private List<IOslcServiceUri> queryPlanTestSuites(IVersionedTestPlan vtp, IOslcService oslcService, IOslcServiceUri uri)
			throws TeamRepositoryException {
		// A plan with no suites skips the query entirely.
		if (vtp.getTestSuites().isEmpty()) {
			return Collections.emptyList();
		}
		List<IOslcServiceUri> testSuiteUriList = new ArrayList<IOslcServiceUri>();
		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);
		BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel model = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;
		// Distinct query for the suite ids of this versioned plan, keeping only suites that are
		// not archived. Rows are read in pages of 512, and the loop follows page tokens until
		// hasNext is false.
		IDataQuery dQry = IDataQuery.FACTORY.newInstance(model);
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testSuites().itemId() });
		IPredicate predicate = model.itemId()._eq(dQry.newUUIDArg());
		predicate = predicate._and(model.testSuites().archived()._isFalse());
		dQry.filter(predicate);
		// The single argument fills the UUID placeholder in the predicate with the versioned
		// plan's item id.
		IDataQueryPage dPage = qrySvc.queryData(dQry, new Object[] { vtp.getItemId() }, 512);
		while (dPage != null) {
			for (int i = 0; i < dPage.getSize(); i++) {
				IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);
				IOslcServiceUri testSuiteUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
						IVersionedTestSuite.ITEM_TYPE, uuid);
				testSuiteUriList.add(testSuiteUri);
			}
			if (!dPage.hasNext()) {
				dPage = null;
			} else {
				dPage = (IDataQueryPage) qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
			}
		}
		return testSuiteUriList;

	}

	/**
	 * Collects the resolved target of each environment link. A target that resolves to null stays
	 * in the list, and getConceptResource skips it.
	 */
	private List<IItemHandle> getExistingTestEnvironments(IVersionedTestPlan vtp, ILinkService linkService)
			throws TeamRepositoryException {
		List<IItemHandle> testEnvironmentList = new ArrayList<IItemHandle>();
		List<ILink> configurationLinks = Util.findLinksFrom("com.ibm.rqm.planning.environments", vtp, linkService);
		for (ILink configuraitonLink : configurationLinks) {
			IItemHandle configurationHandle = (IItemHandle) configuraitonLink.getTargetRef().resolve();
			testEnvironmentList.add(configurationHandle);
		}
		return testEnvironmentList;
	}

	/**
	 * Takes the iteration UUID from the last path segment of a URI object; a URI ending '/abc'
	 * gives 'abc'. A segment that is not a UUID, or a fetch that throws, is logged as a warning
	 * and gives null. A non-URI object, a missing item or an item of another type gives null
	 * without a log line.
	 */
	private UUID getParentIteration(Statement statement) throws TeamRepositoryException {

		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		RDFNode rdfNode = statement.getObject();

		if (rdfNode.isURIResource()) {
			String iterationUri = rdfNode.asResource().getURI();
			if (iterationUri != null) {

				// The last path segment of the URI is the iteration's UUID

				try {
					int index = iterationUri.lastIndexOf("/") + 1; //$NON-NLS-1$
					String uuid = iterationUri.substring(index, iterationUri.length());
					IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
							UUID.valueOf(uuid), null);
					IIteration iteration = (IIteration) RepositoryUtils.fetchItem(itemSvc, iterationHandle,
							IRepositoryItemService.COMPLETE);
					if (iteration == null || !iteration.getItemType().equals(IIteration.ITEM_TYPE)) {
						return null; // unable to find existing iteration
					}

					return iteration.getItemId();
				} catch (Exception e) {
					getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL",
							new Object[] { iterationUri }), e);
				}
			}
			else 
			{
				getLog().warn(Messages.getClientString("LifecycleManagerInvalidIterationURL", new Object[] { "NULL" }));
			}
		}

		return null;
	}

	/**
	 * Writes planningEffort and executionEffort from the model into the plan's sizing record, with
	 * unit PH. A record is created only when at least one value is present, and a new record gets
	 * "0.0" for a missing value. Negative values throw OslcInvalidXMLException. The record is
	 * saved, and true returned, only when some value was present. For example, no record, planning
	 * 5 and no execution give a new record with effort 5.0 and estimated effort 0.0.
	 */
	private boolean setEstimation(IOslcServiceUri uri, Model model, Resource testplan, IVersionedTestPlan vTestplan,
			ISizingService sizingService) throws TeamRepositoryException {
		boolean resourceChanged = false;
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
		Float planningEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionEffort");
		Float executionEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		ISizingRecord sizingRecord = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), vTestplan);
		boolean isCreated = false;
		if (sizingRecord == null && (planningEffort != null || executionEffort != null)) {
			sizingRecord = sizingService.createSizingRecord(uri.getProjectAreaHandle(), vTestplan);
			isCreated = true;
		}
		if (sizingRecord != null) {
			// Changes go through a working copy, and save is called only when a value was taken
			// from the model.
			ISizingRecord sizingRecordWorkingCopy = (ISizingRecord) sizingRecord.getWorkingCopy();
			sizingRecordWorkingCopy.setUnit("PH");
			sizingRecordWorkingCopy.setDescription("PH");
			if (planningEffort != null) {
				if (planningEffort < 0) {
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				sizingRecordWorkingCopy.setEffort(planningEffort.toString());
				resourceChanged = true;
			} else if (isCreated) {
				sizingRecordWorkingCopy.setEffort("0.0");
			}
			if (executionEffort != null) {
				if (executionEffort < 0) {
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				sizingRecordWorkingCopy.setEstimatedEffort(executionEffort.toString());
				resourceChanged = true;
			} else if (isCreated) {
				sizingRecordWorkingCopy.setEstimatedEffort("0.0");
			}
			if (resourceChanged) {
				sizingService.save(sizingRecordWorkingCopy);
			}

		}
		return resourceChanged;
	}
  /**
   * Applies each testSchedule resource in the request to the plan's test phases. A schedule whose
   * URI resolves to one of the plan's current phases is updated; any other is created as a new
   * phase. Title, description, dates, expected numbers and plan details are read from the nested
   * resource, and a linked iteration is updated first. Each update or creation is followed by a
   * touch of the plan.
   */
  private void updateTestSchedule(IOslcServiceUri uri, IVersionedTestPlan vTestplan, 
      Resource testplan, ITestPhaseRestService testPhaseRestService, ITestPhaseService testphaseSvc, 
      IRepositoryItemService repositoryService,IIntegrationService integrationService) 
          throws TeamRepositoryException
  {
    boolean createIteration = true;
    Model model =testplan.getModel();
    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
    List<Statement> testSchedules = testplan.listProperties(p).toList();
    if (testSchedules.size() == 0)
    {
      return;
    }
    
    
    // Phase ids are collected once, so matching below is against the phases that existed before
    // this call.
    ITestPhase[] testphases = testphaseSvc.findAllTestPhaseByPlan(uri.getProjectAreaHandle(), false, vTestplan);
    List<UUID> existingPhases = new ArrayList<UUID>();
    for (ITestPhase phase : testphases)
    {
      existingPhases.add(phase.getItemId());
    }
    for (Statement ts : testSchedules) {
      Resource scheduleResource = ts.getObject().asResource();
      String scheduleUri = scheduleResource.getURI();
      // an unresolvable schedule link is treated as a new schedule
      UUID scheduleUuid = null;
      try { 
       IIntegrationServiceURI testphaseUri = integrationService.resolveHref(new URI(scheduleUri));
       IItemHandle phaseHandle = integrationService.resolve(testphaseUri);
       scheduleUuid = phaseHandle.getItemId();
      }
      catch (Exception e){}
      
      String title = RdfUtils.getPropertyStringValue(scheduleResource,
            model.createProperty("http://purl.org/dc/terms/", "title"));
      String description = RdfUtils.getPropertyStringValue(scheduleResource,
          model.createProperty("http://purl.org/dc/terms/", "description"));
      
      Date startDate = RdfUtils.getPropertyDateValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "startDate"));
     
      Date endDate = RdfUtils.getPropertyDateValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "endDate"));
      
      Date expectedStartDate = RdfUtils.getPropertyDateValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedStartDate"));
      
      Date expectedEndDate = RdfUtils.getPropertyDateValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedEndDate"));
      
      
      int defectNumber = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber"));
      
      int validityRate = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate"));
      
      int expectedTotalPoints = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedTotalPoints"));
      
      // update the linked iteration
      Statement iterationStmt = scheduleResource.getProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"));
      
      // The iteration id is the last path segment of its URI. A missing iteration item is ignored,
      // and invalid process data is only logged.
      if (iterationStmt != null) {
        Resource iterationResource = iterationStmt.getObject().asResource();

        String iterationUri = iterationResource.getURI();
        int index = iterationUri.lastIndexOf("/") + 1;
        UUID iterationUuid = UUID.valueOf(iterationUri.substring(index, iterationUri.length()));
        IItemHandle iteratinHandle = IIteration.ITEM_TYPE.createItemHandle(iterationUuid, null);
        IItem item = repositoryService.fetchItem(iteratinHandle, null);
        if (item != null)
        {
          IIteration iteration = (IIteration) item.getWorkingCopy();
          try {
            updateIterationIfNecessary(iteration, startDate == null ? null : startDate.toString(),
                endDate == null ? null : endDate.toString(), title);
          } catch (ProcessDataValidationException e) {          
              getLog().warn(Messages.getClientString("TestPhasePutHandler.INVALID_PROCESS_DATA", new Object[] {uri}), e); //$NON-NLS-1$
          }
        }
      }
      
      // Each planDetail must be a resource. A detail that fails to convert is logged at debug and
      // dropped, while the others are still sent.
      List<Statement> detailStatements = model.listStatements(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), (RDFNode) null).toList();
      List<PlanDetail> details = new ArrayList<PlanDetail>(detailStatements.size());
      for (Statement detailStmt : detailStatements) {
        try {
          Resource detailResource = detailStmt.getObject().asResource();
          
          Date detailDate = RdfUtils.getPropertyDateValue(detailResource,
              model.createProperty("http://purl.org/dc/terms/", "date"));
          // Dates become Timestamps through a Calendar, and Timestamp.toString gives the JDBC
          // timestamp escape text that the phase service receives.
          Timestamp dateTime = detailDate != null ? new Timestamp(
              TimeUtils.resolveCalendar(detailDate).getTimeInMillis()) : null;
          String comment = RdfUtils.getPropertyStringValue(detailResource,
              model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
          
          Integer pointsAttemted = RdfUtils.getPropertyIntegerValue(detailResource,
              model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted"));
          
          Integer pointsCompleted = RdfUtils.getPropertyIntegerValue(detailResource,
              model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsCompleted"));
          
          PlanDetail detail = new PlanDetail(dateTime, comment,pointsAttemted, pointsCompleted);
          details.add(detail);
        } catch (Exception e) {
          getLog().debug("rqm_qm:planDetail should be resolved as a resource.");
        }
      }
      // Existing phases are updated by item id with the project area as process area. A new phase
      // also gets the plan id, and createIteration is true for every new schedule.
      if (existingPhases.contains(scheduleUuid))
      {
        // update existing schedule
        ITestPhaseRestService.ParamsPostUpdateTestPhase updatePostParams = new ITestPhaseRestService.ParamsPostUpdateTestPhase();
        updatePostParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(scheduleUuid, null);
        updatePostParams.itemId = itemHandle.getItemId().getUuidValue();
        updatePostParams.name = title;
        updatePostParams.description = description;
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
        if (!details.isEmpty()) {
          updatePostParams.phaseDetailJsonString = getPlanDetailsJsonString(details);
        }
        
        testPhaseRestService.postUpdateTestPhase(updatePostParams);
        ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
      }
      else
      {
        // create new schedule
        ITestPhaseRestService.ParamsPostTestPhase postParams = new ITestPhaseRestService.ParamsPostTestPhase();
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
        postParams.createIteration = createIteration;
        
        testPhaseRestService.postTestPhase(postParams);
        ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
      }
    }
  }
  
  /**
   * Applies each keyDate resource to the plan's key dates. A URI whose internal id finds a key
   * date among the plan's current ones is updated through a working copy. Anything else creates a
   * new "keydate" phase with a generated id and the default owner. The plan is touched after each
   * save or creation.
   */
  private void updateKeyDate(IOslcServiceUri uri, IVersionedTestPlan vTestplan,
      Resource testplan, ITestPhaseRestService testPhaseRestService, ITestPhaseService testphaseService,
      IRepositoryItemService repositoryService,IIntegrationService integrationService) 
          throws TeamRepositoryException
  {
    Model model = testplan.getModel();
    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "keyDate");
    List<Statement> keyDates = testplan.listProperties(p).toList();
    if (keyDates.size() == 0)
    {
      return;
    }
    ITestPhase[] previousKeyDates = testphaseService.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false, vTestplan);
    
    List<UUID> existingKeyDates = new ArrayList<UUID>();
    for (ITestPhase existingKeyDate : previousKeyDates)
    {
      existingKeyDates.add(existingKeyDate.getItemId());
    }
    for (Statement keyDateStmt : keyDates) {
      Resource keyDateResource = keyDateStmt.getObject().asResource();
      String keyDateUriStr = keyDateResource.getURI();
      UUID keyDateUuid = null;
      // Resolution failures are swallowed and leave keyDateUuid null, which always takes the
      // create path. When several key dates match the id, the first is used.
      try {
        IIntegrationServiceURI keyDateURI = integrationService.resolveHref(new URI(keyDateUriStr));
        ITestPhaseRestService.ParamsGetKeyDates params = new ITestPhaseRestService.ParamsGetKeyDates();
        params.id = keyDateURI.getInternalId();
        params.includeArchived = false;
        ITestPhase [] testPhases = testPhaseRestService.getKeyDates(params);
        if (testPhases != null && testPhases.length > 0) {
          keyDateUuid = testPhases[0].getItemId();
        }
      }
      catch (Exception e) {}
      
      String title = RdfUtils.getPropertyStringValue(keyDateResource,
          model.createProperty("http://purl.org/dc/terms/", "title"));

      String description = RdfUtils.getPropertyStringValue(keyDateResource,
          model.createProperty("http://purl.org/dc/terms/", "description"));

      Date startDate = null;
        startDate = RdfUtils.getPropertyDateValue(keyDateResource,
            model.createProperty("http://purl.org/dc/terms/", "date"));
       
      Timestamp ts_startDate;
      if (startDate != null) {
        ts_startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis());
      } else {	
        // A missing date becomes the current time, so every key date has a start date.
        ts_startDate = new Timestamp(System.currentTimeMillis());
      }
      if (existingKeyDates.contains(keyDateUuid))
      {
        IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(keyDateUuid, null);

        // A fetch that returns null skips the update and does not create a replacement.
        IItem testPhase = repositoryService.fetchItem(itemHandle, null);
        if (testPhase != null)
        {
          ITestPhase workingCopy = (ITestPhase) testPhase.getWorkingCopy();
          workingCopy.setName(title);
          workingCopy.setDescription(description);
          workingCopy.setStartDate(ts_startDate);
          testphaseService.save(workingCopy);
          ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
        }
      }
      else
      {
        // The end date is null, and the generated UUID text becomes the new phase's id argument.
        testphaseService.createTestPhase(uri.getProjectAreaHandle(), "keydate",
            title, description, ts_startDate, null,
            vTestplan, getDefaultOwner(), UUID.generate().getUuidValue());
        ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
      }
    }
  }
  
  /**
   * Linear search by exact section id that returns the first match, or null when none matches.
   */
  private ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException
  {
    for (Iterator iterator = item.getSections().iterator(); iterator.hasNext();)
    {
      ISection section = (ISection) iterator.next();
      if (section.getId().equals(id))
        return section;
    }
    return null;
  }
  
  /**
   * Every runsOnTestEnvironment value must be a URI of a single resource, otherwise
   * OslcInvalidXMLException is thrown. UUIDs keep the request order, and duplicates are kept.
   */
  private List<String> getTestEnvironmentsUUIDs(IOslcServiceUri uri, Model model, Resource testplan, IOslcService oslcService) throws TeamRepositoryException{
	List<String> testEvnUUIDs = new ArrayList<String>();
    Property p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
    List<Statement> envStatements = model.listStatements(testplan, p, (RDFNode) null).toList();
    for (Statement stmt : envStatements) {
      RDFNode testEnvNode = stmt.getObject();
      if (!testEnvNode.isURIResource()) {
    	  throw new OslcInvalidXMLException("Test Environment not specified as valid URI");
      } else {
     	String testEnvUriStr = stmt.getResource().getURI();
     	IOslcServiceUri testEnvUri = oslcService.createUri(testEnvUriStr);
     	if (testEnvUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) 
                throw new OslcInvalidXMLException("invalid TestEnvironment link " + testEnvUri);
        testEvnUUIDs.add(testEnvUri.getItemId().getUuidValue());
      }
    }
    return testEvnUUIDs;
  }

  /**
   * Value holder for one planDetail. Every field may be null; getPlanDetailsJsonString decides
   * which fields are written.
   */
  private class PlanDetail
  {
    private Timestamp date = null;
    private String comment = null;
    private Integer	pointsAttempted = null;
    private Integer	pointsCompleted = null;
    public PlanDetail(Timestamp date, String comment, Integer pointsAttempted, Integer pointsCompleted) {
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
  
  /**
   * Serialises plan details to a JSON array of objects. Entries without a date are dropped, empty
   * comments and null points are left out, and points are written as strings, so 3 points
   * attempted become "3".
   */
  private String getPlanDetailsJsonString(List<PlanDetail> details) {
    
    JSONArray jsArray = new JSONArray();
    for (PlanDetail detail : details) {
      Timestamp date = detail.getDate();
      
      // date is mandatory attribute
      if (date != null)
      {
        JSONObject object = new JSONObject();
        object.put("date", date.toString());
        
        if (detail.getComment() != null && !detail.getComment().isEmpty())
        {
          object.put("comment", detail.getComment());
        }
        
        if (detail.getPointsAttempted() != null)
        {
          object.put("pointsAttempted", String.valueOf(detail.getPointsAttempted()));
        }
        
        if (detail.getPointsCompleted() != null)
        {
          object.put("pointsCompleted", String.valueOf(detail.getPointsCompleted()));
        }
        
        jsArray.add(object);
      }
    }
    return jsArray.toString();
  }
  
  /**
   * Returns two properties only, identifier and validatesRequirementCollection, in a new list on
   * each call.
   */
  @SuppressWarnings("unchecked")
  public IOslcPropertyList getLdxPropertyList()
  {
    OslcPropertyList oslcPropertyList = new OslcPropertyList();
    IOslcProperty[] plist = new IOslcProperty[] {
        // match only the configured properties
        new OslcProperty("dcterms:identifier"), 
        new OslcProperty("oslc_qm:validatesRequirementCollection")
    };
    oslcPropertyList.addAll(Arrays.asList(plist));
    return oslcPropertyList;
  }
  
  /**
   * Maps catalog info to a coverage attribute only when its path matches. "OperatingSystem" needs
   * exactly the path operatingsystem and is looked up as "operatingsystem". "CPU" needs exactly
   * cpu and becomes "cpu". Any other name needs operatingsystem and SoftwareInstall and is looked
   * up unchanged.
   */
  private IOslcConstants.CoverageAttribute getCoverageAttributeByWhitchInfo(ICatalogUpdateService.WhitchInfo whichInfo){
	  IOslcConstants.CoverageAttribute attribute = null;
	  String name = whichInfo.name;
      List<String> checkedPath = new ArrayList<String>();
      
      if ("OperatingSystem".equals(name)) {
    	name = "operatingsystem";
        checkedPath.add("operatingsystem");
      } else if ("CPU".equals(name)) {
        name = "cpu";
        checkedPath.add("cpu");
      } else {
          checkedPath.add("operatingsystem");
          checkedPath.add("SoftwareInstall");
      }
      List<String> actualPath = Arrays.asList(whichInfo.path);
      // Equal size plus containsAll makes the match ignore path order. A mismatch returns null,
      // and getConceptResource then skips the type.
      if (checkedPath.size() == actualPath.size() && checkedPath.containsAll(actualPath)){
    	  attribute = IOslcConstants.CoverageAttribute.getByName(name);
      }
      return attribute;
  }
  
  /**
   * Appends the values to the coverage list for the attribute, so several catalog types with the
   * same attribute add to one list. An attribute outside the listed cases adds nothing.
   */
  private void setPlatformCoverageAttributeValue(PlatformCoverage coverage, IOslcConstants.CoverageAttribute attribute, List<String> values){
	 switch ( attribute){
		case OPERATING_SYSTEM:
			coverage.getOperatingSystems().addAll(values); break;
		case CPU:
			coverage.getCpus().addAll(values); break;
		case DATABASE:
			coverage.getDatabases().addAll(values); break;
		case APPLICATION_SERVER:
			coverage.getAppServers().addAll(values); break;
		case BROWSERS:
			coverage.getBrowsers().addAll(values); break;
		case TEST_ADAPTER:
			coverage.getAdapters().addAll(values); break;
		case MANAGEMENT_AGENGT:
			coverage.getAgents().addAll(values); break;
		default:
			break;	  
	  }
  }
}
