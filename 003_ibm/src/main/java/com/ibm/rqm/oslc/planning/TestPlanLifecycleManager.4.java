package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.asq.catalog.common.IWhitchItemHandle;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.ICatalogType;
import com.ibm.rqm.planning.common.IObjective;
import com.ibm.rqm.planning.common.IObjectiveHandle;
import com.ibm.rqm.planning.common.IObjectiveStatus;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsGetSnapshots;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.process.common.ISizingRecord;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.deployment.ICatalogTypeLookupService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Builds the RDF concept resource for a test plan: its properties, links, objectives, sections,
// coverage, effort, key dates and snapshots, honouring the requested property list and selection.
public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager {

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
		
		// Shared empty parameter map for key date URIs, so each one is built with no extra query
		// parameters.
		final Map<String, String[]> empty = Collections.emptyMap();
		final boolean isFgcEnabled = isFgcEnabled(uri);

		long startTime = System.currentTimeMillis();

		final ITestPlan tp = getTestPlan(uri);
		final IVersionedTestPlan vtp= getVersionedTestPlan(uri);
		
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();

		final Resource testplan = model.createResource(uri.getConceptResourceURI());
		final Resource root = model.createResource(getResourceType());
		testplan.addProperty(RDF.type, root);

		// Every optional property below uses the same gate: it is emitted when the property list
		// is null, empty or names it, and likewise for the select. Both must allow it, so a select
		// can narrow a full property list and vice versa.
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
			// A null description is still written, as an empty literal, so the property is present
			// whenever it is requested.
			if(tp.getDescription() != null) {
				testplan.addLiteral(property, tp.getDescription());
			} else {
				testplan.addLiteral(property, ""); //$NON-NLS-1$
			}
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList
				.hasProperty("dcterms:identifier"))) && ((select == null) || (select.isEmpty()) || select.hasProperty("dcterms:identifier"))) {
			final Property property = model.createProperty("http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$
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
			final IOslcServiceUri shapeUri = oslcService.getResourceShapeUri(uri);
			final Resource shape = model.createResource(shapeUri.toString());
			testplan.addProperty(property, shape);
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("dcterms:relation"))) && ((select == null) || select.isEmpty() || (select.hasProperty("dcterms:relation")))) {

			final URI genURI = createReportableResourceUrl(
					uri, tp.getId());
			Resource reports = model.createResource(genURI.toString());
			final Property property = model.createProperty("http://purl.org/dc/terms/", "relation");

			final Statement linkStatement = model.createStatement(testplan, property, reports);

			model.add(linkStatement);
		}


		// oslc:shortId is a typed integer literal, while rqm_qm:shortIdentifier below carries the
		// same id as a string. For id 42 these are the integer 42 and the string "42".
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc:shortId"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc:shortId")))) {
			final Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			testplan.addLiteral(property, new Integer(tp.getId()));
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:shortIdentifier"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:shortIdentifier")))) {
			final Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			testplan.addLiteral(property, Integer.toString(tp.getId()));
		}


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:validatesRequirementCollection"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:validatesRequirementCollection")))) {
			// Links are read from the versioned plan, not the plan item. The emitted URI is the
			// target of the link that the reference points to, not the reference itself.
			final List<ILink> existingLinks = Util
			.findLinksFrom("com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet", vtp, linkServiceLibrary);

			for (final ILink link : existingLinks) {
				final IReference ref = link.getTargetRef();
				String requirementCollectionURI = ref.getLink().getTargetRef().createURI().toString();
				final Resource collection = model.createResource(requirementCollectionURI);
				final Property property = model.createProperty("http://open-services.net/ns/qm#",
						"validatesRequirementCollection");
				final Statement linkStatement = model.createStatement(testplan, property, collection);
				model.add(linkStatement);
				// The link comment is attached as a label on the statement only when reifications
				// are requested.
				if(includeReifications) {
					addLinkLabel(linkStatement, ref.getComment(), model);
				}
			}
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("calm:testsDevelopmentPlan"))) && ((select == null) || select.isEmpty() || (select.hasProperty("calm:testsDevelopmentPlan")))) {
			// When PLE is enabled in the project area these links are not emitted at all.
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
				// The unsupported-property message is logged only when a caller named the
				// property. A request that gets it through an empty or null list is silently
				// skipped.
				if((propertyList!=null && propertyList.hasProperty("calm:testsDevelopmentPlan"))||(select!=null&&select.hasProperty("calm:testsDevelopmentPlan")))	{
					getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported", new Object[] {"http://galbenia.net/xmlns/prod/jazz/calm/1.0/testsDevelopmentPlan"}));
				}
			}
		}
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("oslc_qm:relatedChangeRequest"))) && ((select == null) || select.isEmpty() || (select.hasProperty("oslc_qm:relatedChangeRequest")))){
			// Same PLE rule as for development plans: no links are emitted, and the message is
			// logged only when the property was named.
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
			
			// Nested property lists only come from an explicit oslc_qm:usesTestCase entry. With a
			// null list or select the test cases are emitted as bare URIs.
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
				// Without nested properties or selects, a URI reference is enough. Otherwise the
				// test case lifecycle manager reads the full resource, and its whole model is
				// merged into this one.
				if (nestedProperties == null && nestedSelects == null) {
					testcaseResource = model.createResource(testCaseUri.toString());
				} else {
					// The nested lists are set on the test case URI so that the read honours them.
					// Either may be null.
					testCaseUri.setPropertyList(nestedProperties);
					testCaseUri.setSelect(nestedSelects);
					testcaseResource = (Resource) testCaseLifecycleManager.read(testCaseUri, includeReifications);
					model.add(testcaseResource.getModel());
				}
				testplan.addProperty(property, testcaseResource);
			}
		} 

		// The calls from here to the team area and formal review are not gated by this method's
		// property list or select checks.
		addHasWorkflowStateProperty(tp,testplan, uri, IWorkflowService.WorkflowType.TESTPLAN, integrationService, workflowService, processService);
		
		addTeamAreaToResource(uri, tp.getProcessArea(), testplan, processService);

		addFormalReviewToResource(vtp,uri,testplan, approvalService,oslcService,processService);

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:hasChildPlan"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:hasChildPlan")))) {
			final List<IVersionedTestPlanHandle> childPlans = vtp.getChildren();            		
			for(final Iterator<IVersionedTestPlanHandle> iter = childPlans.iterator(); iter.hasNext(); ) {

				IVersionedTestPlanHandle handle = iter.next();
				// Null child handles are skipped rather than failing the whole plan.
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
				// Null environment handles are skipped. Each remaining one is fetched to get its
				// item id for the environment URI.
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


		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:planningEffort"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:planningEffort")))) {
			// The sizing record is looked up separately here and in execution effort, one lookup
			// per requested property. Blank effort strings produce no literal.
			ISizingRecord record = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(),vtp);            		
			if(record != null) {
				String effort = record.getEffort();
				if (effort != null && !effort.trim().isEmpty()) {
					// The stored effort is converted to person-hours using the record's unit, so
					// both effort properties share one unit.
					float personHours = computeEffortPersonHours(effort, record.getUnit());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
					testplan.addLiteral(property, personHours);
				}
			}
		}

		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:executionEffort"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:executionEffort")))) {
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
			ITestPhase[] keydates = testphaseService.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false, vtp);
			if(keydates != null && keydates.length > 0) {
				//KeyDate shapeUri
				String keyDateShapeUri = createLocalResourceShapeUri(oslcService, uri, "KeyDate");
				for (ITestPhase keydate : keydates) {
					// The URI path segment is the item type name lowercased with Locale.ROOT. This
					// keeps it independent of the server locale, which matters where a
					// default-locale lowercase would change letters such as I.
					IIntegrationServiceURI keyDateUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(), keydate.getItemType().getName().toLowerCase(Locale.ROOT), keydate.getId(), empty);
					Resource keyDate = model.createResource(keyDateUri.toString());
					keyDate.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#KeyDate"));
					keyDate.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(keyDateShapeUri));
					addServiceProvider(keyDate, uri,oslcService);			
					addProjectAreaToResource(uri, keyDate, processService);	
					
					// Title, date and description are each optional on a key date. A blank
					// description is treated as absent.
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
			List<IObjectiveStatus> objectiveStatusList = tp.getObjectives();			               
			if(objectiveStatusList != null && !objectiveStatusList.isEmpty()) {
				// Group and section URIs are derived from the versioned plan's resource URI, not
				// from the request URI.
				IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), vtp.getItemType(), vtp.getItemId());
				final Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatus");
				//ObjectiveStatus shapeUri
				String objStatusShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatus");
				//Objective shapeUri
				String objShapeUri = createLocalResourceShapeUri(oslcService, uri, "Objective");
				//ObjectiveStatusGroup shapeUri
				String objStatusGroupShapeUri = createLocalResourceShapeUri(oslcService, uri, "ObjectiveStatusGroup");
				
				// One status resource is emitted per entry. Its URI is keyed by the status state
				// id, so the same state id maps to the same resource.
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
						// The evaluator id is added as a plain string value, not as a resource.
						objectiveResource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "evaluator"), objective.getEvaluatorId());
					}
					
					// The group URI depends only on the plan URI and group name. Statuses in the
					// same group therefore share one group resource, and repeated identical
					// triples collapse in the model.
					Resource objectiveStatusGroupResource = model.createResource(createLocalResourceUri(testplanUri, groupName, new String[]{}));
					objectiveStatusGroupResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#ObjectiveStatusGroup"));
					objectiveStatusGroupResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
							model.createResource(objStatusGroupShapeUri));															
					addServiceProvider(objectiveStatusGroupResource, uri,oslcService);			
					addProjectAreaToResource(uri, objectiveStatusGroupResource, processService);			

					testplan.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "objectiveStatusGroup"), objectiveStatusGroupResource);
					objectiveStatusGroupResource.addProperty(p, objectiveStatusResource);
					// The three built-in group ids get fixed English titles and descriptions. Any
					// other group gets no title or description.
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
                    // The section URI is keyed by section id under the plan URI, so ids must be
                    // unique within a plan.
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
                    // sections use their own name and description, and only when those are set.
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
			if (parentIterationHandle!=null) {
				final String parentIterationURI  = processService.getFixedResourceURLForProcessItemHandle(parentIterationHandle);
				Resource parentIterationResource = model.createResource(parentIterationURI);
				testplan.addProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"), parentIterationResource);									
			}			
		}
		
		if (((propertyList == null) || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:platformCoverage")) && ((select == null) || select.isEmpty() || select.hasProperty("rqm_qm:platformCoverage"))) {
		    List<ICatalogType> types = tp.getCatalogTypeEntries();
		    // At most one coverage resource is produced, with a fixed name and the local id "1".
		    if(!types.isEmpty()) {
		        PlatformCoverage platformCoverage = new PlatformCoverage();
		        platformCoverage.setName("Platform Coverage 1");
		        
		        for(ICatalogType type : types) {
		            IItemHandle whitchItemHandle = type.getWhitchItem();
		            //Only handle types that are configured on the catalog.
		            if ((whitchItemHandle != null) && itemService.itemExists(whitchItemHandle)) {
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
		        
		        // The coverage is emitted only if it ends up valid. The plain attribute filtering
		        // above is not enough on its own.
		        if (platformCoverage.isValidCoverage()) {
		            String coverageURI = createLocalResourceUri(uri, "PlatformCoverage", new String[] {"1"});
		            addCoverageToResource(testplan, uri, coverageURI, platformCoverage, processService, oslcService);
		        }
		    }
			
		}

		addHasPriorityProperty(tp.getPriority(), testplan, uri, integrationService, priorityConfigService, processService);
		
		addProjectAreaToResource(uri, testplan,processService);	
		
		if (isFgcEnabled) {
			addComponentToResource(uri, testplan, tp);
		}
		
		addRiskToResource(vtp, uri, testplan, itemService, oslcService, processService);
				
		if (((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:snapshot"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:snapshot")))) {
			ParamsGetSnapshots snapshots = new ParamsGetSnapshots();
			snapshots.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();
			// Archived snapshots are excluded.
			snapshots.includeArchived = false;
			snapshots.uuid = tp.getItemId().getUuidValue();
			SnapshotInfo[] snapshotInfos = testplanRestService.getSnapshots(snapshots);
	
			addSnapshotToResource(testplan, uri, createReportableResourceUrl(
					uri, tp.getId()), snapshotInfos, oslcService, processService);
		}

        // Test schedules are always added, without a property list or select check here.
        ITestPhaseHandle[] allTestPhaseHandles = testphaseService.findAllTestPhaseHandlesByPlan(uri.getProjectAreaHandle(), false, vtp);               
        addTestScheduleToResource(allTestPhaseHandles, uri, testplan, integrationService, contributorService, itemService, processService, oslcService);

		if(((propertyList == null) || propertyList.isEmpty() || (propertyList.hasProperty("rqm_qm:containsTestSuite"))) && ((select == null) || select.isEmpty() || (select.hasProperty("rqm_qm:containsTestSuite")))) {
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
		
		// When no state id is set, one is resolved from the versioned plan and written back onto
		// the caller's URI. This happens before access control is added.
		if (uri.getStateId() == null) {
			// Generate the state Id if not already set
			uri.setStateId(CommonUtils.resolveStateId(vtp, itemService));
		}		
		addAccessControl(testplan, uri, oslcService);
				
		addProjectAccessContextToResource(uri, testplan, processService);
	
		// The elapsed time covers the whole build, from the service lookups onward, and is logged
		// only when OSLC performance logging is on.
		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestPlanLifecycleManager.getConceptResource", System.currentTimeMillis() - startTime);
		}			
		return testplan;
	}

}
