package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationServiceURI;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles OSLC updates of a test result. The incoming resource is compared with the stored one,
 * and only the differences are turned into a single execution result post. Links to change
 * requests, builds and deployments are reconciled after that post.
 */
public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {

	/**
	 * Applies the incoming test result resource to the stored one, working out the changed
	 * properties and posting them as one execution result update.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource testresult)
			throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionResultRestService testresultRestSvc = 
		  (IExecutionResultRestService) getService(IExecutionResultRestService.class);
		
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IIntegrationService integrationSvc = 
		  (IIntegrationService) getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = 
		  (IRepositoryItemService) getService(IRepositoryItemService.class);
		IInternalOslcService internalOslcSvc = 
		  (IInternalOslcService) getService(IInternalOslcService.class);
		IWorkflowService workflowService = 
		  (IWorkflowService) getService(IWorkflowService.class);
		IProjectAliasService projectSvc =
		  (IProjectAliasService) getService(IProjectAliasService.class);
		IServerDescriptionService serverDescSvc = 
		  (IServerDescriptionService) getService(IServerDescriptionService.class);
		ICustomAttributeRestService attrRestSvc = 
		  (ICustomAttributeRestService) getService(ICustomAttributeRestService.class);
		IContributorService contribSvc = 
		  (IContributorService) getService(IContributorService.class);
		IApprovalRestService approvalRestSvc = 
		  (IApprovalRestService) getService(IApprovalRestService.class);
		IApprovalService approvalSvc = 
		  (IApprovalService) getService(IApprovalService.class);

		// add support for Artifact Execution Variable
		IExecutionVariableRestService execVarRestSvc = 
		  (IExecutionVariableRestService) getService(IExecutionVariableRestService.class);


		IExecutionVariableValueRestService execVarValueRestSvc =
		  (IExecutionVariableValueRestService) getService(IExecutionVariableValueRestService.class);

		long start = System.currentTimeMillis();	


		Model model = testresult.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		validatePropertyList(uri, propertyList, model);
		
		boolean isPLEEnabledOnProjectArea = isPLEEnabledInProjectArea(uri);
		
		// Fail if there are statements containing unsupported link type for PLE enabled scenario
		StmtIterator fullstmtIter = model.listStatements(testresult, null, (RDFNode) null);
		checkForUnsupportedLinkTypeIfPLEEnabled(isPLEEnabledOnProjectArea, propertyList, fullstmtIter, uri);

		String[] readOnlyProperties = new String[] {
				"dcterms:created", 
				"dcterms:identifier",
				"dcterms:modified", 
				"rdf:type", 
				"acp:accessControl", 
				"acc:accessContext", 
				"oslc:instanceShape", 
				"oslc:serviceProvider", 
				"oslc_qm:reportsOnTestPlan", 
				"dcterms:creator", 
				
				"isCurrent", 
				"testcaseWorkflowState",
				"testplanWorkflowState",
				"testscriptWorkflowState",
				"testedBy",
				"projectArea",
				"oslc_config:component",
				"runsOnTestEnvironment",
				"usesTestData",
				"isLocked",
				"testSchedule",
				"includedInTestSuiteResult",
				"rqm_qm:eSignature",
				"rqm_qm:stepResultsUpdateStatus",
				"rqm_qm:scriptStepCountAttempted",
				"rqm_qm:scriptStepCountBlocked", 
				"rqm_qm:scriptStepCountDeferred",
				"rqm_qm:scriptStepCountSkipped",
				"rqm_qm:scriptStepCountFailed",
				"rqm_qm:scriptStepCountInconclusive",
				"rqm_qm:scriptStepCountPassed",
				"rqm_qm:scriptStepCountPermFailed",
				"rqm_qm:scriptStepCount",
				"rqm_qm:copiedFrom",
				"rqm_qm:copiedRoot",
			};
		
		// Read-only properties are only logged when requested. They are not rejected, and nothing
		// below ever copies them into params.
		for (int i = 0; i < readOnlyProperties.length; i++) {
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info( Messages.getClientString("LifecycleManagerReadOnlyProperty", 
						new Object[] { readOnlyProperties[i] }) );
			}
		}
		
		boolean resourceModified = false;
		Resource currentTestResult = read(uri, true);
		Model currentTestResultModel = currentTestResult.getModel();
		// diffModel holds only statements that are in the request but not stored: new or changed
		// values. Unchanged properties drop out here, so every later block that reads diffModel
		// sees only what the client actually altered.
		Model diffModel = model.difference( currentTestResultModel );
		
		// reverseDiffModel is the mirror image: stored statements missing from the request, i.e.
		// values the client removed. Only the custom attribute handling reads it. Build and
		// channel removal compute the same difference again inline.
		Model reverseDiffModel = currentTestResultModel.difference( model );
		RdfUtils.setDefaultNSValues(diffModel);
		
		// The difference models do not carry the request's prefixes. Prefixes from the request are
		// copied into diffModel, without overwriting any default ones already set, so later
		// lookups by prefixed names still resolve.
		for( String prefix : model.getNsPrefixMap().keySet() )
		{
			if( diffModel.getNsPrefixMap().containsKey( prefix ) == false)
				diffModel.setNsPrefix( prefix, model.getNsPrefixMap().get( prefix ));
		}
		
		Property p = null;
		
		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);
		
		IExecutionResultRestService.ParamsPostExecResult params = new IExecutionResultRestService.ParamsPostExecResult();
		StmtIterator stmtIter = diffModel.listStatements(testresult, null, (RDFNode) null);
		
		while( stmtIter.hasNext() ) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name =  property.getLocalName();

			if( checkProperty(diffModel, property, customAttrPropsSet) == false )
				continue;

			if( "http://purl.org/dc/terms/".equals(namespace) ) {
				// Throughout this method an empty property list means the whole resource was sent
				// and every property is considered. A non-empty list limits the update to the
				// named properties.
				if( "title".equals(name) && ( propertyList.isEmpty() || propertyList.hasProperty("dcterms:title") ) ) {
					params.name = stmt.getString();
					resourceModified = true;
				} 
				else if( "contributor".equals(name) && ( propertyList.isEmpty() || propertyList.hasProperty("contributor") ) ) {
					IContributorHandle contributorHandle = getContributor(stmt);
					IContributor contributor = (IContributor) getSubItemFromRepository(contributorHandle);
					params.owner = contributor.getUserId();
					resourceModified = true;
				}
			}
			else if( "http://open-services.net/ns/qm#".equals(namespace) ) {
				if( (propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:status")) && "status".equals(name) ) {
					params.state = stmt.getString();
					resourceModified = true;
				}
			}
		}

		IExecutionResult resultItem = getTestResult(uri);
		
		// category support
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category") ) { 
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails( 
				resultItem, testresult, uri.getProjectAreaHandle(), uri.getItemType().getName(), 
				querySvc, integrationSvc, 
				(ICategoryTypeRestService) getService(ICategoryTypeRestService.class) 
			);
			if( details.addUUIDs.length > 0 ) {
				params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if( details.removeUUIDs.length > 0 ) {
				// set categories as empty to remove all 
				params.categories = "";
			}				
			
			if( details.isAddedOrRemoved )
				resourceModified = true;
		}
		
		
		// Step 2 - deal with properties that have object model beyond just a simple literal or URI ref
		// State URI reference. Need to convert to a state ID
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict") ) { 
			p = diffModel.createProperty( "http://galbenia.net/ns/qm/rqm#", "verdict" );
			List<Statement> verdictStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			// Only the first verdict statement is used. A verdict that does not resolve to a
			// result state fails the request. If a status literal was also sent, both must name
			// the same state, otherwise the update is refused.
			if( verdictStatements.size() > 0 ) {
				String verdictUri = verdictStatements.iterator().next().getResource().getURI();
				String state = OslcUtils.resolveTestResultStateId(verdictUri,
											oslcService.getResourceShapeUri(uri).getConceptResourceURI());	
				if( state == null ) {
					throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
				} else if( params.state!=null && params.state.trim().length()>0 ) {
					if( !params.state.equals(state) ) {
						throw new OslcInvalidXMLException("The value provided for olsc_qm:TestResult#status and rqm_qm:TestResult#verdict must refer to the same status");
					}
				}
				
				// The verdict-derived state always wins over the status literal.
				params.state = state; // test result status had to be derived from the verdict
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:executesTestScript") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "executesTestScript" );
			List<Statement> scriptStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( scriptStatements.size() > 0 ) {
				if( scriptStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:executesTestScript");
				}

				Statement stmt = scriptStatements.get(0);
				RDFNode scriptObject = stmt.getObject();
				if( scriptObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("TestScript not specified as URI");
				}

				String scriptUriStr = stmt.getResource().getURI();

				IOslcServiceUri scriptUri = oslcService.createUri(scriptUriStr);

				if( scriptUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcServiceUriException("Invalid TestScript link " + scriptUri);
				}

				params.script = scriptUri.getItemId().getUuidValue();
				resourceModified = true;
			}
		}


		// testCase is cleared here so that the reportsOnTestCase block can tell whether the
		// execution record was set in this request: non-null means the test case came from the
		// newly linked record.
		params.testCase = null;
		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:producedByTestExecutionRecord") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "producedByTestExecutionRecord" );
			List<Statement> terStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( terStatements.size() > 0 ) {
				if( terStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:producedByTestExecutionRecord");
				}

				Statement stmt = terStatements.get(0);
				RDFNode terObject = stmt.getObject();
				if( terObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("Test Execution Record not specified as URI");
				}

				String terUriStr = stmt.getResource().getURI();

				IOslcServiceUri terUri = oslcService.createUri(terUriStr);

				if( terUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid Test Execution Record link " + terUri);
				}

				params.ewiItemId = terUri.getItemId().getUuidValue();
				resourceModified = true;
				
				// find out the testcase
				ITestcaseExecutionRecord ter = getTestExecutionRecord(terUri);
				// The test case is derived from the new execution record, so the two links stay
				// consistent.
				params.testCase = ter.getTestCase().getItemId().getUuidValue();
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestCase") ) { 
			p = diffModel.createProperty( "http://open-services.net/ns/qm#", "reportsOnTestCase" );
			List<Statement> caseStatements = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( caseStatements.size() > 0 ) {
				if( caseStatements.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: oslc_qm:reportsOnTestCase");
				}

				Statement stmt = caseStatements.get(0);
				RDFNode caseObject = stmt.getObject();
				if( caseObject.isURIResource() == false ) {
					throw new OslcInvalidXMLException("TestCase not specified as URI");
				}

				boolean tcMatch = false;

				String caseUriStr = stmt.getResource().getURI();

				IOslcServiceUri caseUri = oslcService.createUri(caseUriStr);

				if( caseUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid TestCase link " + caseUri);
				}

				String tcUUID = caseUri.getItemId().getUuidValue();
				// No new execution record was sent, so the reported test case is checked against
				// the record already linked on the stored result.
				if( params.testCase == null ) {
					// the test execution record is not being modified, so check the test case
					// of the test execution record that is already specified
        	    	Property terProp = model.createProperty( "http://open-services.net/ns/qm#", "producedByTestExecutionRecord" );
        	    	Statement terStmt = currentTestResult.getProperty(terProp);
        	    	
        			String terUriStr = terStmt.getResource().getURI();

        			IOslcServiceUri terUri = oslcService.createUri(terUriStr);
        				
        			ITestcaseExecutionRecord ter = getTestExecutionRecord(terUri);
        			String tcUUIDFromTER = ter.getTestCase().getItemId().getUuidValue();
        			
        			// update the testCase in the parameter if they match
        			if( tcMatch = tcUUID.equalsIgnoreCase(tcUUIDFromTER) ) {
        				params.testCase = tcUUID;
        				
        				// no change but mark it as modified so the test case is sent
        				resourceModified = true; 
        			}
				} else {
					// reportsOnTestCase is provided; check it against the one retrieved from the
					// test execution record
					if( params.testCase.equalsIgnoreCase(tcUUID) ) {
						// TestCase matches
						tcMatch = true;
					}
				}
				
				// Any mismatch between the reported test case and the execution record's test case
				// rejects the whole update.
				if( tcMatch == false ) {
					// throw exception as the different testCases are specified
					throw new OslcInvalidXMLException("oslc_qm:reportsOnTestCase refers to different TestCase " +
						"from the one found in Test Execution Record specified by oslc_qm:producedByTestExecutionRecord");
 				}
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild") ){
			Property propertyExeOnBuild = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnBuild" );

			// The removal check must run before the add check. A build link that is replaced
			// appears in both models. Clearing the build fields first lets setBuildParams fill in
			// the new build afterwards, so the replacement is kept rather than lost.
			Model deleteModel = currentTestResult.getModel().difference(model);
			//delete
			if(deleteModel.listStatements(testresult, propertyExeOnBuild, (RDFNode)null).hasNext())
			{
				params.buildId = null;
				params.buildRecordItemId = null;
				params.removeBuildLink = true;
				resourceModified = true;
			}
			//add or update
			List<Statement> exeOnBuildStatements = diffModel.listStatements(testresult, propertyExeOnBuild, (RDFNode) null).toList();
			if(setBuildParams(integrationSvc, repositoryItemService, internalOslcSvc, params, exeOnBuildStatements))
				resourceModified = true;
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState") ) { 
			String state = getWorkflowStateId(uri, diffModel, testresult, IWorkflowService.WorkflowType.TESTCASERESULT, workflowService);
			if (state != null && !state.isEmpty() ) {
				params.workflowState = state;
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:endTime") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "endTime" );
			List<Statement> endTimeStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( endTimeStates.size() > 0 ) {
				if( endTimeStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:endTime");
				}

				Statement stmt = endTimeStates.get(0);
				RDFNode endTimeObject = stmt.getObject();
				if( endTimeObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("End Time not specified as DateTime");
				}

				Object endTime = stmt.getLiteral().getValue();

				// A literal that is not an xsd:dateTime is silently ignored here, and the end time
				// is left unchanged.
				if(endTime instanceof XSDDateTime) {				

					Calendar calendar = ((XSDDateTime) endTime).asCalendar(); 
					
					params.endTime = calendar.getTimeInMillis();
					resourceModified = true;
				}
			}
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:startTime") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "startTime" );
			List<Statement> startTimeStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( startTimeStates.size() > 0 ) {
				if( startTimeStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:startTime");
				}

				Statement stmt = startTimeStates.get(0);
				RDFNode startTimeObject = stmt.getObject();
				if( startTimeObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Start Time not specified as DateTime");
				}

				Object startTime = stmt.getLiteral().getValue();

				// Same rule as for end time: a start time of any other literal type is ignored.
				if(startTime instanceof XSDDateTime) {				

					Calendar calendar = ((XSDDateTime) startTime).asCalendar(); 
					
					params.startTime = calendar.getTimeInMillis();
					resourceModified = true;
				}
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:numberOfIterations") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "numberOfIterations" );
			List<Statement> iterationsStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( iterationsStates.size() > 0 ) {
				if( iterationsStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:numberOfIterations");
				}

				Statement stmt = iterationsStates.get(0);
				RDFNode iterationsObject = stmt.getObject();
				if( iterationsObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Number of Iterations not specified as Integer");
				}

				// getInt fails on a literal that is not an integer. The same holds for the points
				// properties below.
				params.iterations = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:executedOnMachine") ) { 
			p = model.createProperty( "http://galbenia.net/ns/auto/rqm#", "executedOnMachine" );
			List<Statement> labresourceStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( labresourceStates.size() > 0 ) {
				if( labresourceStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_auto:executedOnMachine");
				}

				Statement stmt = labresourceStates.get(0);
				RDFNode labresourceObject = stmt.getObject();
				if( labresourceObject.isResource() == false ) {
					throw new OslcInvalidXMLException("Labresource not specified as URI");
				}

				String lrUriStr = stmt.getResource().getURI();

				IOslcServiceUri lrUri = oslcService.createUri(lrUriStr);

				if( lrUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
					throw new OslcInvalidXMLException("Invalid Lab Resource link " + lrUri);
				}

				params.labResourceItemId = lrUri.getItemId();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:log") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "log" );
			List<Statement> logStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( logStates.size() > 0 ) {
				if( logStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:log");
				}

				Statement stmt = logStates.get(0);
				RDFNode logObject = stmt.getObject();
				if( logObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Log not specified as String");
				}

				params.log = stmt.getLiteral().getString();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsAttempted") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsAttempted" );
			List<Statement> pointsAttemptedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsAttemptedStates.size() > 0 ) {
				if( pointsAttemptedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsAttempted");
				}

				Statement stmt = pointsAttemptedStates.get(0);
				RDFNode pointsAttemptedObject = stmt.getObject();
				if( pointsAttemptedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Attempted not specified as Integer");
				}

				params.pointsAttempted = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsBlocked") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsBlocked" );
			List<Statement> pointsBlockedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsBlockedStates.size() > 0 ) {
				if( pointsBlockedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsBlocked");
				}

				Statement stmt = pointsBlockedStates.get(0);
				RDFNode pointsBlockedObject = stmt.getObject();
				if( pointsBlockedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Blocked not specified as Integer");
				}

				params.pointsBlocked = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsFailed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsFailed" );
			List<Statement> pointsFailedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsFailedStates.size() > 0 ) {
				if( pointsFailedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsFailed");
				}

				Statement stmt = pointsFailedStates.get(0);
				RDFNode pointsFailedObject = stmt.getObject();
				if( pointsFailedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Failed not specified as Integer");
				}

				params.pointsFailed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsInconclusive") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsInconclusive" );
			List<Statement> pointsInconclusiveStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsInconclusiveStates.size() > 0 ) {
				if( pointsInconclusiveStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsInconclusive");
				}

				Statement stmt = pointsInconclusiveStates.get(0);
				RDFNode pointsInconclusiveObject = stmt.getObject();
				if( pointsInconclusiveObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Inconclusive not specified as Integer");
				}

				params.pointsInconclusive = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPassed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsPassed" );
			List<Statement> pointsPassedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsPassedStates.size() > 0 ) {
				if( pointsPassedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPassed");
				}

				Statement stmt = pointsPassedStates.get(0);
				RDFNode pointsPassedObject = stmt.getObject();
				if( pointsPassedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Passed not specified as Integer");
				}

				params.pointsPassed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsDeferred") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsDeferred" );
			List<Statement> pointsDefferedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsDefferedStates.size() > 0 ) {
				if( pointsDefferedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsDeferred");
				}

				Statement stmt = pointsDefferedStates.get(0);
				RDFNode pointsDefferedObject = stmt.getObject();
				if( pointsDefferedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Deferred not specified as Integer");
				}

				params.pointsDeferred = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsSkipped") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsSkipped" );
			List<Statement> pointsSkippedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsSkippedStates.size() > 0 ) {
				if( pointsSkippedStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsSkipped");
				}

				Statement stmt = pointsSkippedStates.get(0);
				RDFNode pointsSkippedObject = stmt.getObject();
				if( pointsSkippedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Skipped not specified as Integer");
				}

				params.pointsSkipped = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPermFailed") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "pointsPermFailed" );
			List<Statement> pointsPermFailedStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( pointsPermFailedStates.size() > 0 ) {
				if( pointsPermFailedStates.size() > 1 ){
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:pointsPermFailed");
				}

				Statement stmt = pointsPermFailedStates.get(0);
				RDFNode pointsPermFailedObject = stmt.getObject();
				if( pointsPermFailedObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Points Perm Failed not specified as Integer");
				}

				params.pointsPermFailed = stmt.getLiteral().getInt();
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsStepResult") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "containsStepResult" );
			List<Statement> stepResultStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			
			List<IExecutionResultRestService.ParamsPostUpdateStepResult> stepResultsParams = new ArrayList<IExecutionResultRestService.ParamsPostUpdateStepResult>();
			// The post replaces the whole step result list. So all stored step results are loaded
			// first, and the ones newly linked in the request are appended. Without this, an
			// update would drop the existing steps.
			for(IExecutionElementResultHandle existingStepResultHandle: resultItem.getStepResults()){
			    IExecutionElementResult existingStepResult = (IExecutionElementResult)repositoryItemService.fetchItem(existingStepResultHandle, null);
			    stepResultsParams.add(setStepResultParams(existingStepResult));
			}
			
			if( stepResultStates.size() > 0 ) {

				for(Statement stmt: stepResultStates) {
					RDFNode stepResultObject = stmt.getObject();
					if( stepResultObject.isURIResource() == false ) {
						throw new OslcInvalidXMLException("Step Result not specified as URI");
					}

					IIntegrationServiceURI stepResultUri = 
						integrationSvc.resolveHref(URI.create(stmt.getResource().getURI()));
					IItemHandle stepResultHandle = 
						integrationSvc.resolve(stepResultUri);
					
					// Step result links that cannot be resolved to an item are skipped without
					// error.
					if(stepResultHandle != null){
						IExecutionElementResult stepResult = 
							(IExecutionElementResult)RepositoryUtils.fetchItem(repositoryItemService, stepResultHandle);
						stepResultsParams.add(setStepResultParams(stepResult));
					}
				}
				resourceModified = true;
			}
			
			// The array is always sent when this property is in scope, even when nothing new was
			// added. That keeps the stored steps intact.
			params.elementResultParams = 
				stepResultsParams.toArray(new IExecutionResultRestService.ParamsPostUpdateStepResult[stepResultsParams.size()]);
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "weight" );
			List<Statement> weightStates = diffModel.listStatements(testresult, p, (RDFNode) null).toList();
			if( weightStates.size() > 0 ) {
				if( weightStates.size() > 1 ) {
					throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:weight");
				}

				Statement stmt = weightStates.get(0);
				RDFNode weightObject = stmt.getObject();
				if( weightObject.isLiteral() == false ) {
					throw new OslcInvalidXMLException("Weight not specified as Integer");
				}

				// Integer.valueOf throws on non-numeric text. A numeric value outside the range
				// Weights accepts is rejected with a client message.
				Integer weight = Integer.valueOf(stmt.getString());
				if (Weights.isValidWeight(weight)) {
					params.weight = weight;
					resourceModified = true;
				} else if (weight != null) {
					throw new OslcInvalidXMLException(
						Messages.getClientString("Integration_OslcService_23", 
						new Object[] { "Weight" }) );
				}
			}
		}

		// The current team area is sent by default so the post keeps it. A team area given in the
		// request overrides it below.
		if(resultItem.getProcessArea().getItemType()==ITeamArea.ITEM_TYPE){
			params.teamArea = resultItem.getProcessArea().getItemId().getUuidValue();
		}		
		
		if( propertyList.isEmpty() || propertyList.hasProperty("process:teamArea") ) { 
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, testresult, diffModel, repositoryItemService) ;
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue(); 
				resourceModified = true;
			}
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview") ) { 
			// When the result has no owner, approvals fall back to the default owner.
			IContributorHandle defaultContributor = resultItem.getOwner()!=null ? resultItem.getOwner() : getDefaultOwner();
			if (enhanceProcess(uri, resultItem, diffModel, testresult, defaultContributor, 
						repositoryItemService, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc)) {
				resourceModified = true;
			}
		}

		if( propertyList.isEmpty() || 
			propertyList.hasProperty("rqm_qm:channel") ) { 

			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "channel" );

			List<String> channelAddedIDs = null;
			List<String> channelRemovedIDs = null;
			
			IIntegrationServiceURI integrationSvcUri = 
			  new IntegrationServiceURI( projectSvc, repositoryItemService );
	
			// Channels present only in the request are added. Channels present only in the stored
			// result are removed. Empty arrays are sent rather than null when there is nothing to
			// do.
			Model addedModel = diffModel;
				
			channelAddedIDs = getChannelIDs(
				integrationSvc, integrationSvcUri,
				addedModel, testresult);
			
			Model removedModel = currentTestResult.getModel().difference(model);
			
			channelRemovedIDs = getChannelIDs(
				integrationSvc, integrationSvcUri,
				removedModel, testresult);
			
			if( channelAddedIDs.size() > 0 ) {
				params.addChannelItemIds = channelAddedIDs.toArray(new String[channelAddedIDs.size()]);
				resourceModified = true;
			}
			else
			{
				params.addChannelItemIds = new String[0];
			}
	
			if( channelRemovedIDs.size() > 0 ) {
				params.removeChannelItemIds = channelRemovedIDs.toArray(new String[channelRemovedIDs.size()]);
				resourceModified = true;
			}
			else
			{
				params.removeChannelItemIds = new String[0];
			}
		}
		
		// With a limited property list, only custom attributes both in the list and in the request
		// are handled. Otherwise all custom attributes found in the request are handled.
		Set<String> modifiedAttributes = null;
		
		if( propertyList.isEmpty() == false )
		{
			modifiedAttributes = new HashSet<String> ();
			
			for(String attributeKey : customAttrPropsSet)
			{
				if(propertyList.hasProperty(attributeKey) == true)
					modifiedAttributes.add(attributeKey);
			}
		}
		else
		{
			modifiedAttributes = customAttrPropsSet;
		}
		
		if(modifiedAttributes.isEmpty() == false)
		{
			//added or updated attributes
			JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);
			
			//removed attributes
			JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);

			if( addedUpdatedCustomAttributesJSONArray.isEmpty() == false ||
				removedUpdatedCustomAttributesJSONArray.isEmpty() == false)
			{
					// The post replaces the full custom attribute set. So the set starts from
					// every stored attribute, drops the removed ones, then merges the added or
					// updated ones. An empty result is sent as an empty string.
					JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestResultModel, testresult, ItemScope.TESTCASE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);
					
					removeCustomAttributesJSONArray(customAttributesJSONArray , removedUpdatedCustomAttributesJSONArray);
					
					mergeCustomAttributesJSONArray(customAttributesJSONArray , addedUpdatedCustomAttributesJSONArray);

					params.customAttributesJson = customAttributesJSONArray.size()>0?customAttributesJSONArray.toString():"";
					resourceModified=true;
			}
		}
		
		//Artifact Execution Variable Support
		if( propertyList.isEmpty() ||
			propertyList.hasProperty("rqm_qm:variable") ) { 
			
			List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();

			JSONArray addedjsonArray = new JSONArray();
			JSONArray modifiedjsonArray = new JSONArray();
			JSONArray removedjsonArray = new JSONArray();
			JSONArray variablejsonArray = new JSONArray();

			processVariableJsons(uri, diffModel, testresult, aevList, addedjsonArray,
	                modifiedjsonArray, removedjsonArray, variablejsonArray,execVarRestSvc, execVarValueRestSvc);
			// Variables changed in the request are appended to the stored ones rather than
			// replacing them.
			if(variablejsonArray.size() > 0)
			{
				params.variableJson = variablejsonArray.toString();
				//sending this flag to indicate the servlet to append to existing aevs instead of replacing
				params.appendVariableMap = true;
				resourceModified = true;
			}
			//when some property (e.g. title) of the execution result is updated, we need to send over the existing variable values to avoid overwrite
			else
			{
				// No variable changes were found. The full set from the request is still sent so
				// that other updates do not wipe the stored values. It only counts as a change if
				// it differs from the stored variable map.
				processVariableJsons(uri, model, testresult, aevList, 
											addedjsonArray, modifiedjsonArray, removedjsonArray, variablejsonArray,execVarRestSvc, execVarValueRestSvc);
				params.variableJson = variablejsonArray.toString();	
				resourceModified = resourceModified ||  isExecutionVariableChanged(variablejsonArray, resultItem.getVariableMap());	
			}
		}
		
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment") ) { 
			p = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "attachment" );
			// Attachments are read from the full request, not the difference. The add/remove
			// details compare the complete requested list with the stored attachments, so an
			// attachment left out of the request counts as removed.
			List<Statement> attachments = model.listStatements(testresult, p, (RDFNode) null).toList();
			if( attachments.size() > 0 ) {
				AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getIntegrationResourceAddRemoveDetails(
					resultItem.getAttachments(), testresult, "http://galbenia.net/ns/qm/rqm#", "attachment", true, 
					integrationSvc);

				if( details.addUUIDs.length > 0 || details.removeUUIDs.length > 0 ) {
					params.addAttachmentItemIds = details.addUUIDs;
					params.removeAttachmentItemIds = details.removeUUIDs;
					resourceModified = true;
				}
			}
		}

		// Step Three - Make the service call				
		params.newExecutionResult = false;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		if(resultItem.getProcessArea().getItemType()==ITeamArea.ITEM_TYPE){
			params.teamArea = resultItem.getProcessArea().getItemId().getUuidValue();
		}
		// The id is taken from the stored result, so the post updates it rather than creating a
		// new one.
		params.id = getTestResult(uri).getId(); // update result
		
		// The state id sent with the request takes precedence. The current state id is only looked
		// up when none was given.
		if (uri.getStateId() != null) {
			params.resultStateId = uri.getStateId();
		} else {
			params.resultStateId = getCurrentStateId(uri);
		}

		// check this at the very end after resolving params.teamArea
		params.incrementStateOnly = !resourceModified;

		resultItem = testresultRestSvc.postExecutionResult(params);

		// Change request, build and deployment links are reconciled after the post, against the
		// item the post returned.
		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:affectedByChangeRequest") ) { 
			p = model.createProperty( "http://open-services.net/ns/qm#", "affectedByChangeRequest" );
			reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", resultItem, testresult, p, uri.getProjectAreaHandle(), false);
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest") ) { 
			p = model.createProperty( "http://open-services.net/ns/qm#", "relatedChangeRequest" );
			reconcileCmIntegrationLinks(uri, "com.ibm.rqm.execution.linktype.relatedtestresult", resultItem, testresult, p, uri.getProjectAreaHandle(), false);
		}

		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild") ) { 

			Property property = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnBuild" );
			reconcileLinks("com.ibm.rqm.execution.linktype.executedonbuild", resultItem, testresult, property, uri.getProjectAreaHandle(), false);

		}
		if( propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnDeployment") ) { 

			Property property = model.createProperty( "http://galbenia.net/ns/qm/rqm#", "executedOnDeployment" );
			reconcileLinks("com.ibm.rqm.execution.linktype.executedondeployment", resultItem, testresult, property, uri.getProjectAreaHandle(), false);

		}
		
		// The URI's state id is updated from the posted item so the response reflects the new
		// state.
		uri.setStateId(CommonUtils.resolveStateId(resultItem, repositoryItemService));

		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.update", 
			    System.currentTimeMillis()-start);
		
		return testresult;
	}

}
