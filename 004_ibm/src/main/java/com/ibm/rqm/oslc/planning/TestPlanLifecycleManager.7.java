package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.service.labmanagement.PlatformCoverage;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener {

	
	/**
	 * Holds one rqm_qm:planDetail entry. Every field may be null, and entries with a null date are
	 * dropped when serialized.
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

	/**
	 * Creates or updates one test phase for each rqm_qm:testSchedule on the plan and touches the
	 * plan after each write. Returns early without any lookup when the plan has no schedules.
	 */
	private void updateTestSchedule(IOslcServiceUri uri,
			IVersionedTestPlan vTestplan, Resource testplan,
			ITestPhaseRestService testPhaseRestService,
			ITestPhaseService testphaseSvc,
			IRepositoryItemService repositoryService,
			IIntegrationService integrationService)
			throws TeamRepositoryException {
		Model model = testplan.getModel();

		// get test schedule
		Property p = model
				.createProperty("http://galbenia.net/ns/qm/rqm#",
						"testSchedule");
		List<Statement> testSchedules = testplan.listProperties(p).toList();
		if (testSchedules.size() == 0) {
			return;
		}

		// Get existing test phases
		ITestPhase[] testphases = testphaseSvc.findAllTestPhaseByPlan(
				uri.getProjectAreaHandle(), false, vTestplan);
		List<UUID> existingPhases = new ArrayList<UUID>();
		for (ITestPhase phase : testphases) {
			existingPhases.add(phase.getItemId());
		}

		for (Statement ts : testSchedules) {
			Resource scheduleResource = ts.getObject().asResource();
			String scheduleUri = scheduleResource.getURI().toString();
			// Stays null when the schedule URI cannot be resolved to a phase, and the exception is
			// dropped; contains() below then decides whether the schedule is updated or created as
			// a new phase.
			UUID scheduleUuid = null;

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
			// These three values are passed to the phase as they are, whatever
			// getPropertyIntegerValue yields for an absent property.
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
			if (iterationStmt != null) {
				Resource iterationResource = iterationStmt.getObject().asResource();
				String iterationUri = iterationResource.getURI();
				// Takes the last path segment of the iteration URI as its UUID, so
				// ".../iteration/_abc" yields "_abc"; the URI must end in the id itself.
				int index = iterationUri.lastIndexOf("/") + 1;
				UUID iterationUuid = UUID.valueOf(iterationUri.substring(index,
						iterationUri.length()));
				
				IItemHandle iteratinHandle = IIteration.ITEM_TYPE.createItemHandle(iterationUuid, null);
				IItem item = repositoryService.fetchItem(iteratinHandle, null);
				// The iteration dates and name are only synced when the iteration item is found;
				// invalid process data is logged as a warning and the phase update still goes
				// ahead.
				if (item != null) {
					IIteration iteration = (IIteration)item.getWorkingCopy();
					try {
						// Passes Date.toString() strings, which differ in format from the
						// Timestamp strings sent to the phase service below.
						updateIterationIfNecessary(iteration, startDate == null ? null : startDate.toString(), 
								endDate == null ? null : endDate.toString(), title);
					} catch (ProcessDataValidationException e) {
						getLog().warn(Messages.getClientString("TestPhasePutHandler.INVALID_PROCESS_DATA", new Object[] {uri}), e);
					}
				}
			}

			// Plan details that are not resources are logged at debug level and skipped, so one
			// bad entry does not stop the other details or the schedule update.
			List<Statement> detailStatements = model.listStatements(scheduleResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), (RDFNode)null).toList();
			List<PlanDetail> details = new ArrayList<PlanDetail>(detailStatements.size());
			for (Statement detailStmt : detailStatements) {
				try {
					Resource detailResource = detailStmt.getObject().asResource();
					Date detailDate = RdfUtils.getPropertyDateValue(detailResource, model.createProperty("http://purl.org/dc/terms/", "date"));
					Timestamp dateTime = (detailDate != null) ? new Timestamp(TimeUtils.resolveCalendar(detailDate).getTimeInMillis()) : null;
					String comment = RdfUtils.getPropertyStringValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "comment"));
					Integer pointsAttemted = RdfUtils.getPropertyIntegerValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted"));
					Integer pointsCompleted = RdfUtils.getPropertyIntegerValue(detailResource, model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsCompleted"));

					PlanDetail detail = new PlanDetail(dateTime, comment, pointsAttemted, pointsCompleted);
					details.add(detail);
				} catch (Exception e) {
					getLog().debug("rqm_qm:planDetail should be resolved as a resource.");
				}
			}
			
			// if test phase exists, update it
			if (existingPhases.contains(scheduleUuid)) {
				// update test schedule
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
				
				// The detail JSON is only set when at least one detail parsed; otherwise the field
				// is left as the params object holds it.
				if (!details.isEmpty()) {
					updatePostParams.phaseDetailJsonString = getPlanDetailsJsonString(details);
				}

				testPhaseRestService.postUpdateTestPhase(updatePostParams);

				((ITestPlanService) this
						.getService(ITestPlanService.class))
						.touch(vTestplan);
			} else {
				// create test schedule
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
				// New schedules ask the service to create an iteration as well; updates do not,
				// since the iteration is synced directly above.
				postParams.createIteration = true;

				testPhaseRestService.postTestPhase(postParams);

				((ITestPlanService) this
						.getService(ITestPlanService.class))
						.touch(vTestplan);
			}
		}
	}

	/**
	 * Creates or updates one "keydate" phase for each rqm_qm:keyDate on the plan, touching the
	 * plan after each write. Returns early when the plan has none.
	 */
	private void updateKeyDate(IOslcServiceUri uri,
			IVersionedTestPlan vTestplan, Resource testplan,
			ITestPhaseRestService testPhaseRestService,
			ITestPhaseService testphaseService,
			IRepositoryItemService repositoryService, 
			IIntegrationService integrationService)
			throws TeamRepositoryException {
		Model model = testplan.getModel();

		// get key dates
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"keyDate");
		List<Statement> keyDates = testplan.listProperties(p).toList();
		if (keyDates.size() == 0) {
			return;
		}

		// get all exist key dates
		ITestPhase[] previousKeyDates = testphaseService
				.findAllKeyDateByPlan(uri.getProjectAreaHandle(), false,
						vTestplan);
		List<UUID> existingKeyDates = new ArrayList<UUID>();
		for (ITestPhase existingKeyDate : previousKeyDates) {
			existingKeyDates.add(existingKeyDate.getItemId());
		}

		for (Statement keyDateStmt : keyDates) {
			Resource keyDateResource = keyDateStmt.getObject().asResource();
			String keyDateUriStr = keyDateResource.getURI();
			// Stays null when the key date URI cannot be resolved or the lookup returns no match;
			// contains() below then decides between updating and creating.
			UUID keyDateUuid = null;
			try {				
				IIntegrationServiceURI keyDateURI = integrationService.resolveHref(new URI(keyDateUriStr));
				// look up the key date by its internal id
				ITestPhaseRestService.ParamsGetKeyDates params = new ITestPhaseRestService.ParamsGetKeyDates();
				params.id = keyDateURI.getInternalId();
				params.includeArchived = false;

				ITestPhase[] testPhases = testPhaseRestService.getKeyDates(params);
				if (testPhases != null && testPhases.length > 0) {
					// Takes the first match only; the lookup is by internal id, so more than one
					// result is not told apart.
					keyDateUuid = testPhases[0].getItemId();
				}
			} catch (Exception e) {
			}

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
			if (startDate != null) {
				ts_startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis());
			} else {
				ts_startDate = new Timestamp(System.currentTimeMillis());
			}

			if (existingKeyDates.contains(keyDateUuid) ) {
				// if key date exists, update it
				IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(keyDateUuid, null); 
				IItem testPhase = repositoryService.fetchItem(itemHandle, null);
				// When the key date item cannot be fetched, nothing is saved and the plan is not
				// touched.
				if (testPhase != null) {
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
	 * Returns the first section whose id equals the given one, or null when none matches.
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
		List<String> testEvnUUIDs = new ArrayList<String>();

		//Find oslc_qm:runsOnTestEnvironment properties
		Property p = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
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

		JSONArray jsArray = new JSONArray();
		for (PlanDetail detail : details) {
			Timestamp date = detail.getDate();
			if (date != null) {
				JSONObject object = new JSONObject();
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

		return jsArray.toString();
	}

	/**
	 * Lists the properties offered for this resource type: identifier and validated requirement
	 * collection.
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
	 * Maps a catalog entry to a coverage attribute only when its path matches the expected one for
	 * its name. "OperatingSystem" needs the path [operatingsystem] and "CPU" needs [cpu]. Any
	 * other name needs a two-element path made of operatingsystem and SoftwareInstall in either
	 * order, and the name is then looked up unchanged. Returns null on any mismatch.
	 */
	private IOslcConstants.CoverageAttribute getCoverageAttributeByWhitchInfo(ICatalogUpdateService.WhitchInfo whichInfo) {
		IOslcConstants.CoverageAttribute attribute = null;
		String name = whichInfo.name;
		List<String> checkedPath = new ArrayList<>();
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
		// Compares sizes and membership, not order, so [SoftwareInstall, operatingsystem] matches;
		// the duplicate path [operatingsystem, operatingsystem] also passes this check.
		if (checkedPath.size() == actualPath.size() && checkedPath.containsAll(actualPath)) {
			attribute = IOslcConstants.CoverageAttribute.getByName(name);
		}

		return attribute;
	}

	/**
	 * Attributes not listed here are ignored, and the values are appended to whatever the coverage
	 * already holds.
	 */
	private void setPlatformCoverageAttributeValue(PlatformCoverage coverage, IOslcConstants.CoverageAttribute attribute, List<String> values) {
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
	 * Link creation needs no action from this manager.
	 */
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem,
			URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {
	}
	
	@Override
	public void handleLinkCreated(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea,
			String gcConfigUri) throws TeamRepositoryException {
	}
	
	/**
	 * Delegates with a null configuration URI.
	 */
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem,
			URI targetURI, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		this.handleLinkDeleted(linkTypeId, sourceItem, targetURI, projectArea, null);
	}
	
	@Override
	public void handleLinkDeleted(String linkTypeId, IItemHandle sourceItem, URI targetURI, IProjectAreaHandle projectArea,
			String gcConfigUri) throws TeamRepositoryException {

		// Only when PLE is not enabled in the project area does removing a plan's related change
		// request also remove the matching related-plan quality task links.
		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest") 
				&& !isPLEEnabledInProjectArea(projectArea)) {
			
			deleteQualityTaskLinks("com.ibm.rqm.planning.linktype.relatedplan", sourceItem, targetURI);
		}
		
	}
	
	/**
	 * Refuses the deletion while a related-plan link to the source item comes from the target URI.
	 * All other link types may always be deleted.
	 */
	public boolean canDeleteRemoteLink(String linkTypeId, IItemHandle sourceItem, URI targetURI)
			throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
				.getServiceLibrary(ILinkServiceLibrary.class);
		if (linkTypeId.equals("com.ibm.rqm.planning.linktype.testplan.relatedChangeRequest")) {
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
		return true;
	}
}
