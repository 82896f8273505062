package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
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
import com.ibm.team.process.common.IIteration;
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

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager
{
  private void updateTestSchedule(IOslcServiceUri uri, IVersionedTestPlan vTestplan, 
      Resource testplan, ITestPhaseRestService testPhaseRestService, ITestPhaseService testphaseSvc, 
      IRepositoryItemService repositoryService,IIntegrationService integrationService) 
          throws TeamRepositoryException
  {
    boolean createIteration = true;
    Model model =testplan.getModel();
    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testSchedule");
    List<Statement> testSchedules = testplan.listProperties(p).toList();
    // With no testSchedule statements the plan's phases are left untouched; schedules absent from
    // the request are never deleted here.
    if (testSchedules.size() == 0)
    {
      return;
    }
    
    
    // The ids of this plan's current phases decide update versus create below; the false argument
    // is passed as it stands.
    ITestPhase[] testphases = testphaseSvc.findAllTestPhaseByPlan(uri.getProjectAreaHandle(), false, vTestplan);
    List<UUID> existingPhases = new ArrayList<UUID>();
    for (ITestPhase phase : testphases)
    {
      existingPhases.add(phase.getItemId());
    }
    // For each rqm:testSchedule link: if the linked resource resolves to a phase already under
    // this plan it is updated, otherwise a new test phase is created. A schedule that resolves to
    // a phase of another plan is also created anew, since only this plan's phases are in
    // existingPhases.
    for (Statement ts : testSchedules) {
      Resource scheduleResource = ts.getObject().asResource();
      String scheduleUri = scheduleResource.getURI().toString();
      // an unresolvable schedule link is treated as a new schedule
      UUID scheduleUuid = null;
      // Any failure to resolve the link, including a malformed URI, leaves scheduleUuid null, and
      // existingPhases.contains(null) is false, so the schedule falls through to creation.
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
      
      
      // These three values are assigned to int locals, so each getter result is unboxed here.
      int defectNumber = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedDefectNumber"));
      
      int validityRate = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedValidityRate"));
      
      int expectedTotalPoints = RdfUtils.getPropertyIntegerValue(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "expectedTotalPoints"));
      
      // update the linked iteration
      Statement iterationStmt = scheduleResource.getProperty(model.createProperty("http://galbenia.net/ns/process#", "iteration"));
      
      if (iterationStmt != null) {
        Resource iterationResource = iterationStmt.getObject().asResource();

        String iterationUri = iterationResource.getURI();
        // The iteration id is taken as the text after the last slash, e.g. ".../iteration/_abc"
        // gives "_abc"; a URI without a slash yields index 0 and the whole string is passed to
        // UUID.valueOf.
        int index = iterationUri.lastIndexOf("/") + 1;
        UUID iterationUuid = UUID.valueOf(iterationUri.substring(index, iterationUri.length()));
        IItemHandle iteratinHandle = IIteration.ITEM_TYPE.createItemHandle(iterationUuid, null);
        IItem item = repositoryService.fetchItem(iteratinHandle, null);
        // An iteration that cannot be fetched is skipped silently; the schedule itself is still
        // updated or created.
        if (item != null)
        {
          IIteration iteration = (IIteration) item.getWorkingCopy();
          try {
            // Only the actual start and end dates and the title are pushed to the iteration, as
            // Date.toString() text, not the Timestamp format used for the phase parameters.
            updateIterationIfNecessary(iteration, startDate == null ? null : startDate.toString(),
                endDate == null ? null : endDate.toString(), title);
          } catch (ProcessDataValidationException e) {          
              getLog().warn(Messages.getClientString("TestPhasePutHandler.INVALID_PROCESS_DATA", new Object[] {uri}), e); //$NON-NLS-1$
          }
        }
      }
      
      List<Statement> detailStatements = model.listStatements(scheduleResource,
          model.createProperty("http://galbenia.net/ns/qm/rqm#", "planDetail"), (RDFNode) null).toList();
      List<PlanDetail> details = new ArrayList<PlanDetail>(detailStatements.size());
      for (Statement detailStmt : detailStatements) {
        // A detail whose object is not a resource, or whose values fail to parse, is logged and
        // dropped; the remaining details are kept.
        try {
          Resource detailResource = detailStmt.getObject().asResource();
          
          Date detailDate = RdfUtils.getPropertyDateValue(detailResource,
              model.createProperty("http://purl.org/dc/terms/", "date"));
          // A detail without a date is kept here with a null timestamp but is left out of the JSON
          // by getPlanDetailsJsonString.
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
      // Same parameter mapping as the create branch below, except that it targets the existing
      // phase id and sends no plan id or createIteration flag.
      if (existingPhases.contains(scheduleUuid))
      {
        // update existing schedule
        ITestPhaseRestService.ParamsPostUpdateTestPhase updatePostParams = new ITestPhaseRestService.ParamsPostUpdateTestPhase();
        updatePostParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(scheduleUuid, null);
        updatePostParams.itemId = itemHandle.getItemId().getUuidValue();
        updatePostParams.name = title;
        updatePostParams.description = description;
        // Null dates leave the parameter unset rather than sending an empty value; non-null dates
        // are sent as Timestamp text, e.g. "2020-01-31 00:00:00.0".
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
        // The detail JSON is only sent when at least one detail was read, so an empty list leaves
        // phaseDetailJsonString unset.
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
        // createIteration is always true here, so every new schedule is created with an iteration.
        postParams.createIteration = createIteration;
        
        testPhaseRestService.postTestPhase(postParams);
        ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
      }
    }
  }
  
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
    // Mirrors updateTestSchedule: a keyDate link that resolves to a key date already on this plan
    // is updated, anything else is created as a new key date.
    for (Statement keyDateStmt : keyDates) {
      Resource keyDateResource = keyDateStmt.getObject().asResource();
      String keyDateUriStr = keyDateResource.getURI();
      UUID keyDateUuid = null;
      try {
        IIntegrationServiceURI keyDateURI = integrationService.resolveHref(new URI(keyDateUriStr));
        ITestPhaseRestService.ParamsGetKeyDates params = new ITestPhaseRestService.ParamsGetKeyDates();
        params.id = keyDateURI.getInternalId();
        params.includeArchived = false;
        // The key date is looked up through the REST service by internal id, and the first match
        // is taken; archived key dates are excluded, so a link to an archived one leads to
        // creation.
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
      // A key date with no dcterms:date gets the current time as its date.
      if (startDate != null) {
        ts_startDate = new Timestamp(TimeUtils.resolveCalendar(startDate).getTimeInMillis());
      } else {	
        ts_startDate = new Timestamp(System.currentTimeMillis());
      }
      if (existingKeyDates.contains(keyDateUuid))
      {
        IItemHandle itemHandle = ITestPhase.ITEM_TYPE.createItemHandle(keyDateUuid, null);

        IItem testPhase = repositoryService.fetchItem(itemHandle, null);
        // If the existing key date cannot be fetched nothing is saved and the plan is not touched.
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
        // New key dates are created as test phases of type "keydate" with no end date, owned by
        // the default owner and given a freshly generated UUID.
        testphaseService.createTestPhase(uri.getProjectAreaHandle(), "keydate",
            title, description, ts_startDate, null,
            vTestplan, getDefaultOwner(), UUID.generate().getUuidValue());
        ((ITestPlanService) getService(ITestPlanService.class)).touch(vTestplan);
      }
    }
  }
  
  /**
   * Returns the first section of the item whose id equals the given id, or null when none matches;
   * a section with a null id throws.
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
   * Every runsOnTestEnvironment value must be a URI that resolves to a single resource; a blank
   * node, literal or collection URI rejects the whole request instead of being skipped.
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
   * Holds one rqm:planDetail entry; any field may be null.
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
   * Builds a JSON array with one object per detail that has a date; a detail without a date is
   * omitted. Empty comments and null points are left out, and points are written as strings, e.g.
   * {"date":"2020-01-31 00:00:00.0","pointsAttempted":"5"}.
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
    // With no dated details this returns "[]" rather than null.
    return jsArray.toString();
  }
  
  @SuppressWarnings("unchecked")
  public IOslcPropertyList getLdxPropertyList()
  {
    OslcPropertyList oslcPropertyList = new OslcPropertyList();
    // Only these two properties are part of the LDX property list.
    IOslcProperty[] plist = new IOslcProperty[] {
        // match only the configured properties
        new OslcProperty("dcterms:identifier"), 
        new OslcProperty("oslc_qm:validatesRequirementCollection")
    };
    oslcPropertyList.addAll(Arrays.asList(plist));
    return oslcPropertyList;
  }
  
  /**
   * Maps catalog info to a coverage attribute only when its path holds exactly the expected
   * segments: ["operatingsystem"] for OperatingSystem, ["cpu"] for CPU, and
   * ["operatingsystem","SoftwareInstall"] for any other name. Otherwise it returns null.
   */
  private IOslcConstants.CoverageAttribute getCoverageAttributeByWhitchInfo(ICatalogUpdateService.WhitchInfo whichInfo){
	  IOslcConstants.CoverageAttribute attribute = null;
	  String name = whichInfo.name;
      List<String> checkedPath = new ArrayList<String>();
      
      if ("OperatingSystem".equals(name)) {
    	// The name is lowercased for these two cases before the lookup; all other names are passed
    	// to getByName unchanged.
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
      // The size check plus containsAll ignores order, so ["SoftwareInstall","operatingsystem"]
      // also matches; a duplicate such as ["operatingsystem","operatingsystem"] would match too.
      if (checkedPath.size() == actualPath.size() && checkedPath.containsAll(actualPath)){
    	  attribute = IOslcConstants.CoverageAttribute.getByName(name);
      }
      return attribute;
  }
  
  /**
   * Appends the values to the coverage list for the attribute; attributes without a case are
   * ignored. A null attribute throws NullPointerException at the switch.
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
