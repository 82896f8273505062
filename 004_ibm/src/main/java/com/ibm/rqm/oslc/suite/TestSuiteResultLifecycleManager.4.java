package com.ibm.rqm.oslc.suite;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.service.internal.rest.ExecutionBuildInfoUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcTestAutomationService;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.ParseException;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
* Lifecycle manager for Test Suite Results in OSLC
*/
@SuppressWarnings("restriction")
public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager {

	/**
	 * Creates a new test suite result given an OSLC payload and a resource representing the type of document to create.
	 *
	 * @return an {@link IOslcServiceUri} representing the newly created test suite result
	 */
	@SuppressWarnings("unchecked")
	@Override
    public IOslcServiceUri create(IOslcServiceUri uri, Resource resource) throws OslcLifecycleOperationException, TeamRepositoryException
	{
		long start = System.currentTimeMillis();
		Model model = resource.getModel();
	
		/*
		 * Obtain access to various services we will need
		 */
        IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
        IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        IExecutionResultGroupRestService ergRestService = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
        IOslcService oslcAutoService = (IOslcService) getService(IOslcTestAutomationService.class);
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
        IExecutionVariableRestService execVarRestSvc = (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);
        IExecutionVariableValueRestService execVarValueRestSvc = (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);
        IServerDescriptionService serverDescSvc = (IServerDescriptionService) getService(IServerDescriptionService.class);
        IApprovalRestService approvalRestSvc = (IApprovalRestService) getService(IApprovalRestService.class);
        IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
        Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, model);
        String customAttributeNSPrefix = getResourceShapeNSPrefix(uri, model);
        String customAttributeNS = getResourceShapeNameSpace(uri);
        
		/*
		 * Copy the state of the incoming data into a parameters object. Later, we will mint a
		 * test suite result by calling the REST service with the parameters object.
		 */
		IExecutionResultGroupRestService.ParamsPostExecResultGroup params = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		
		// Every statement about the resource is scanned once. Properties handled here are scalar
		// fields, and the multi-valued links are read separately further down.
		StmtIterator iter = model.listStatements(resource, null, (RDFNode) null);
		// Holds the oqm:status value until rqm:verdict is checked after the loop. Only then is the
		// state looked up, so a mismatch is rejected before any lookup.
		String stateId = null;	// To delay execution until we are certain that both result state and result state uri are valid. 

		while (iter.hasNext()) {
			Statement s = iter.next();
			Property p = s.getPredicate();
			String ns = p.getNameSpace();
			String name = p.getLocalName();
			
			// Properties outside the accepted set are logged and skipped, not rejected, so an
			// unknown property never fails the create.
			if (!isValidProperty(p,true, customAttrPropsSet, customAttributeNSPrefix, customAttributeNS))
			{
				getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", new Object[] {ns + name}));//$NON-NLS-1$
				continue;
			}
			if ("http://purl.org/dc/terms/".equals(ns)) 
			{
				if ("title".equals(name))
				{
					params.name = s.getString();
				}
				else if("contributor".equals(name))
				{
					IContributorHandle contributor = getContributor(s);
					params.ownerId = contributor.getItemId().getUuidValue();
				}
			}
			else if ("http://open-services.net/ns/qm#".equals(ns))
			{
				// If status appears more than once, only the first one in iteration order is kept.
				if("status".equals(name) && (stateId == null)) {
					stateId = s.getString();
				}
			}
			else if ("http://galbenia.net/ns/qm/rqm#".equals(ns))
			{
				if ("weight".equals(name))
				{
					String weight = s.getString();
					// A non-numeric weight makes Integer.valueOf throw NumberFormatException
					// rather than OslcInvalidXMLException.
					Integer weightRepresentation = Integer.valueOf(weight);
					if (Weights.isValidWeight(weightRepresentation))
					{
						params.weight = weightRepresentation;
					}
					else if (weightRepresentation != null)
					{
						throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", new Object[] {"Weight"}));
				}
				}
				else if("isHaltOnFailure".equals(name))
				{
					params.isHaltOnFailure = s.getBoolean();
				}
				else if("hasPassedVariable".equals(name))
				{
					params.isPassVariables = s.getBoolean();
				}
				else if("isSequentialExecution".equals(name))
				{
					params.isSerialExecution =s.getBoolean();
				}
				//Points statistics
				else if("pointsAttempted".equals(name))
				{
					// Zero or negative counts are stored as null, meaning unset. For example,
					// pointsAttempted 0 leaves the field unset, while 5 stores 5.
					params.pointsAttempted = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsBlocked".equals(name))
				{
					params.pointsBlocked = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
					
				}
				else if("pointsFailed".equals(name))
				{
					params.pointsFailed = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
				}
				else if("pointsInconclusive".equals(name))
				{
					params.pointsInconclusive = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsPassed".equals(name))
				{
					params.pointsPassed = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsDeferred".equals(name))
				{
					params.pointsDeferred = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsSkipped".equals(name))
				{
					params.pointsSkipped = (s.getInt() > 0)? Integer.valueOf(s.getInt()):null;
				}
				else if("pointsPermFailed".equals(name))
				{
					params.pointsPermFailed = (s.getInt() > 0)?Integer.valueOf(s.getInt()):null;
				}
				else if("startTime".equals(name))
				{
					String date = s.getString();
					// A value made only of digits is taken as epoch milliseconds, for example
					// "1700000000000". Any other value goes through Util.parseDate.
					if(date.matches("\\d+")) //$NON-NLS-1$
					{ 
						params.startTime=Long.valueOf(date).longValue();
					}else{ 
						params.startTime=Util.parseDate(date).getTime(); 
					}
				}
				else if("endTime".equals(name))
				{
					String date = s.getString();
					// Same rule as startTime: digits only means epoch milliseconds, otherwise the
					// value is parsed as a date.
					if(date.matches("\\d+")) //$NON-NLS-1$
					{ 
						params.endTime=Long.valueOf(date).longValue();
					}else{ 
						params.endTime=Util.parseDate(date).getTime();
					}
				}
			}
		}

		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
		List<Statement> verdictStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// Only the first verdict statement is used, and any others are ignored.
		if (verdictStatements.size() > 0){
			Statement s = verdictStatements.iterator().next();

			String value = s.getResource().getURI();
			// The verdict URI is resolved against the project's concept resource URI. A null
			// result means the URI names no known state.
			String resolvedstateId = OslcUtils.resolveTestResultStateId(value, oslcService.getResourceShapeUri(uri).getConceptResourceURI());
			if (resolvedstateId == null) {
				throw new OslcInvalidXMLException("Invalid verdict URI: " + value); //$NON-NLS-1$
			}
			// A status that is null or blank yields to the verdict. A non-blank status must equal
			// the verdict's state id, or the request is rejected.
			if ((stateId != null) && ((stateId.trim().length() > 0) && !stateId.equals(resolvedstateId))) {
				throw new OslcInvalidXMLException("The value provided for olsc_qm:TestSuiteResult#status and rqm_qm:TestSuiteResult#verdict must refer to the same status"); //$NON-NLS-1$
			} else {
				stateId = resolvedstateId;
			}
		}
		if (stateId != null) {
			// The state id is checked against the project area, so a state from another project is
			// rejected.
			IExecutionResultState resultState = resultStateSvc.findStateById(stateId, uri.getProjectAreaHandle());
			if (resultState == null) {
				throw new OslcInvalidXMLException("Invalid execution result state id:" + stateId); //$NON-NLS-1$
			}
			params.state = resultState.getId();
		}

		/*
		 * get Category 
		 */
		ICategoryTypeRestService categrestSvc = (ICategoryTypeRestService) getService(ICategoryTypeRestService.class);
		List<String> categoryUuids = getCategoryUUIDs(resource, uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc,integrationSvc,categrestSvc);
		// Category UUIDs are sent as one comma-separated string, for example "a,b". With no
		// categories the field stays unset.
		if (categoryUuids.size() > 0){
			params.categories = StringUtils.join(categoryUuids.iterator(), ',');
		}

		/*
		 * Get TSER URL
		 */

		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "producedByTestSuiteExecutionRecord");
		List<Statement> tserStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// Zero or several TSER links are both rejected, because the suite result must belong to
		// exactly one execution record.
		if (tserStatements.size() != 1)
		{
			throw new OslcInvalidXMLException("Must be exactly one property: producedByTestSuiteExecutionRecord"); //$NON-NLS-1$
		}
		Statement s = tserStatements.get(0);
		RDFNode object = s.getObject();

		/* If the TSER URL was specified, then obtain the UUID from that; Otherwise, a TSER must be created
		 */
		IOslcServiceUri tserUri;
		// A URI object links to an existing TSER. Any other object is treated as an inline
		// description and becomes a new TSER.
		if (object.isURIResource())
		{
			String tserUriStr = s.getResource().getURI();
			tserUri = oslcService.createUri(tserUriStr);
			// Only a single-resource URI is accepted; factory or query URIs are rejected.
			if (tserUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
			{
				throw new OslcInvalidXMLException("invalid TestSuiteExecutionRecord link " + tserUri); //$NON-NLS-1$
			}
		}
		else 
		{
			IOslcLifecycleManager tserLifecycleManager = oslcService.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
			IOslcServiceUri testDefFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), ITestSuiteExecutionRecord.ITEM_TYPE);
			// The nested TSER is created before this suite result is posted. A later failure in
			// this method does not undo it.
			tserUri = tserLifecycleManager.create(testDefFactoryUri, object.asResource());
		}
		params.testSuiteItemId = tserUri.getItemId();

		/*
		 * Get Build record URL
		 */
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
		List<Statement> exeOnBuildStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		// The build link is optional, but at most one is allowed.
		if (exeOnBuildStatements.size() > 0)
		{
			if (exeOnBuildStatements.size() > 1)
			{
				throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:executedOnBuild");
			}
			Statement s1 = exeOnBuildStatements.get(0);
			RDFNode exeOnBuildObject = s1.getObject();

			/* 
			 * check if the build exist in the RQM and ignore if it does not exist
			 */
			if (exeOnBuildObject.isURIResource())
			{
				String buildURL =  s1.getResource().getURI();
				try 
				{
					URI buildURI = new URI(buildURL);

					/*
					 * Resolve build to local build record
					 */
					IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, itemSvc, buildURI);

					// A build that cannot be resolved to a local record is silently skipped
					// instead of failing the create.
					if (null != brHandle)
					{
						IBuildRecord buildRecord = (IBuildRecord) getSubItemFromRepository(brHandle);
						if (null != buildRecord)
						{
							params.buildRecordItemId = buildRecord.getItemId();
							// The build link is kept only when a local build record was found.
							params.removeBuildLink = false;
						}
					}
					
				}
				catch (URISyntaxException e)
				{
					throw new OslcInvalidXMLException("Build Resource URI - [" + buildURL + "]does not have the right URI format");
				}
			}
		}

		
		/*
		 * Validate and save Team Area 
		 */
		ITeamAreaHandle teamAreaHandle = getTeamArea(uri, resource, model,itemSvc);
		if(teamAreaHandle != null){
			params.teamArea = teamAreaHandle.getItemId().getUuidValue();
		}
		
		/*
		 * JSON to set up Execution Variables.	
		 */
		List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
		JSONArray addedjsonArray = new JSONArray();
		JSONArray modifiedjsonArray = new JSONArray();
		JSONArray removedjsonArray = new JSONArray();
		JSONArray variablejsonArray = new JSONArray();
		processVariableJsons(uri, model, resource, aevList, addedjsonArray, modifiedjsonArray, removedjsonArray,variablejsonArray, execVarRestSvc, execVarValueRestSvc);
		params.variableJson = (variablejsonArray.size() > 0)?(variablejsonArray.toString()):"";

		
		/*
		 * Setup elements JSON for the suite elements and the script elements
		 */
		params.suiteElementsJsonString = serializeElementsJsonString(uri, model, resource, oslcService, oslcAutoService, itemSvc);
		params.scriptElementJsonString = serializeScriptElementsJsonString(uri, model, resource, oslcService, oslcAutoService, itemSvc);

		
		/*
		 * Set channel if we're able to successfully resolve the channel 
		 */
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
		List<Statement> channelStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		List<String> channelUuids = new ArrayList<String>();
		if (channelStatements.size() > 0) {
			// Several channels may be given. Objects that are not URIs, and channels that resolve
			// to null, are skipped.
			for (Statement s1 : channelStatements) {
				RDFNode channelObject = s1.getObject();
				if (channelObject.isURIResource())	{
					try {
					    ChannelHandle channelH = null;

					    /*
					     * Resolve to channel and, if successful, save the associated UUID
					     */
					    URI channelUri = new URI(channelObject.asResource().getURI());
					    IIntegrationServiceURI channelInteUri = integrationSvc.resolveHref(channelUri);
					    channelH = (ChannelHandle) integrationSvc.resolve(channelInteUri);
					    if (null != channelH)
					    {
							channelUuids.add(channelH.getItemId().getUuidValue());
					    }
					} catch (URISyntaxException e)		{
						throw new OslcInvalidXMLException("Channel not specified as valid URI");
					}
				}
			}
		} // end if
		// The channel field is set only when at least one channel resolved, so an empty array is
		// never sent.
		if (!channelUuids.isEmpty()) {
			params.addChannelItemIds = channelUuids.toArray(new String[channelUuids.size()]);
		}
		
		/*
		 * Set test cell 
		 */

		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
		
		List<Statement> testcellStatements = model.listStatements(resource, p, (RDFNode) null).toList();
		if (testcellStatements.size() > 0){
			// At most one test cell is allowed. One that resolves to null is ignored.
			if (testcellStatements.size() > 1){
				throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:testCell");
			}
			Statement s1 = testcellStatements.get(0);
			try {
				ResourceCollectionHandle tc = null;

			    /*
			     * Resolve to test cell and, if successful, save the associated UUID
			     */
				URI testCellUri = new URI(s1.getResource().getURI());
				IIntegrationServiceURI testCellInteUri = integrationSvc.resolveHref(testCellUri);
				tc = (ResourceCollectionHandle) integrationSvc.resolve(testCellInteUri);
				if (null != tc) {
					params.testCellItemId = tc.getItemId();
				}
			} catch (URISyntaxException e){
				throw new OslcInvalidXMLException("TestCell not specified as valid URI");
			}
		}
		
		/*
		 * Test Case Result List
		 * This code is only run if suiteElementsJsonString is set
		 */
		if (null != params.suiteElementsJsonString && params.suiteElementsJsonString.trim().length() > 0)
		{
			// Test result links are read only when suite elements were serialized. Otherwise any
			// hasTestResult statements are ignored.
			p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasTestResult");
			List<Statement> testResultStmts = model.listStatements(resource, p, (RDFNode) null).toList();
			// A set, so the same result linked twice is added only once.
			Set<UUID> addResultsSet = new HashSet<UUID>();
			/* For each Test Result document, 
			 * 		(1) extract link to TestResult;
			 * 		(2) resolve link
			 */
			if (testResultStmts.size() > 0)
			{
				for (Statement s1 : testResultStmts)
				{
					RDFNode testResultObject = s1.getObject();
					IOslcServiceUri testResultUri;
					// A URI links to an existing test result. An inline description creates a new
					// one through the test result lifecycle manager.
					if (testResultObject.isURIResource())
					{
						String testResultUriStr = s1.getResource().getURI();
						testResultUri = oslcService.createUri(testResultUriStr);
						if (testResultUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						{
							throw new OslcInvalidXMLException("invalid TestResult link " + testResultUri); //$NON-NLS-1$
						}
					}
					else 
					{
						IOslcLifecycleManager testResultLifecycleManager = oslcService.getLifecycleManager(IExecutionResult.ITEM_TYPE);
						IOslcServiceUri testResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(), IExecutionResult.ITEM_TYPE);
						// As with the TSER, the nested test result is created before the suite
						// result and is not undone if a later step fails.
						testResultUri = testResultLifecycleManager.create(testResultFactoryUri, testResultObject.asResource());
					}

					addResultsSet.add(testResultUri.getItemId());
				}

			}
			if (!addResultsSet.isEmpty()) { 
				params.addResultItemIds = addResultsSet.toArray(new UUID[addResultsSet.size()]);
			}
		}
		
		/*
		 * Collect custom attributes
		 */
		params.customAttributesJson = getCustomAttributeJSON(uri, model, resource, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
		
		/*
		 * Setup project area and indicate intent to create a new item
		 */
        params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
        // Marks the POST as a create, not an update of an existing group.
        params.newExecutionResult = true;

        /*
		 * Post and verify ownership
		 */
		IExecutionResultGroup erg = ergRestService.postExecutionResultGroup(params);
		// Falls back to the default owner when the payload named no contributor and the created
		// group has no owner.
		IContributorHandle defaultContributor = (erg.getOwner() != null)?erg.getOwner():getDefaultOwner();
		
		enhanceProcess(uri, erg, model, resource, defaultContributor, itemSvc, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);

		// Reconcile the executed-on-build links
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
		// Build links are reconciled after the post because they need the created group. The
		// trailing false is passed unchanged to reconcileLinks.
		reconcileLinks("com.ibm.rqm.execution.linktype.suiteexecutedonbuild", erg, resource, p, uri.getProjectAreaHandle(), false);

		// set executed on build links on subresources
		try {
		// Uses the same executedOnBuild property to set build links on the sub-resources.
		setTestResultExecutedOnBuildProperty(uri, erg, resource, model, p);
		} catch (ParseException e) {
			// Wrapped so callers only have to handle TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
		
		/*
		 * Set the URI to the URI of the newly-created TSERG
		 */
		IOslcServiceUri newUri = oslcService.createResourceUri(uri.getProjectAreaHandle(), com.ibm.rqm.execution.common.IExecutionResultGroup.ITEM_TYPE, erg.getItemId()); 
		// The returned URI carries the new item's state id, which resolveStateId reads from the
		// saved group.
		newUri.setStateId(CommonUtils.resolveStateId(erg, itemSvc));
		
        // Elapsed time covers the whole create, including any nested TSER and test result
        // creation.
        if (PerfLog.isOslcEnabled())
        {
		    PerfLog.log_oslc(getResourceType(), "TestSuiteResultLifecycleManager.create", System.currentTimeMillis() - start);
        }
		return newUri;
	}
}
