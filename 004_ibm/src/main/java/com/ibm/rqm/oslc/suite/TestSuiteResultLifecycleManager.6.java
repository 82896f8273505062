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
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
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
import com.ibm.rqm.oslc.AbstractOslcLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.IOslcTestAutomationService;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.Weights;
import com.ibm.rqm.oslc.properties.ParseException;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.team.process.common.ITeamArea;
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

public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager {

	/**
	 * Applies an OSLC PUT to an existing test suite result. Only statements that differ from the
	 * stored resource are turned into changes, and every field group is gated by the property
	 * list: an empty list means all properties, otherwise only the listed ones. The request model
	 * is validated first, all changes are posted in a single call, and the returned item's state
	 * id is written back to the uri.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource suiteresult)
			throws OslcLifecycleOperationException, TeamRepositoryException {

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

		long start = System.currentTimeMillis();

		Model model = suiteresult.getModel();

		IOslcPropertyList propertyList = uri.getPropertyList();
		validatePropertyList(uri, propertyList, model);

		String[] readOnlyProperties = { "dcterms:created", "dcterms:creator", "dcterms:identifier",
				"dcterms:modified", "dcterms:relation", "rdf:type", "acp:accessControl", "acc:accessContext",
				"oslc:instanceShape", "oslc:serviceProvider", "oslc:shortId", "rqm_qm:orderIndex",
				"process:projectArea", "oslc_config:component", "oslc_qm:runsOnTestEnvironment",
				"oslc_qm:reportsOnTestPlan", "rqm_qm:reportsOnTestSuite", "rqm_qm:testSchedule",
				"rqm_process:hasWorkflowState", "rqm_qm:isCurrent", "rqm_qm:isLocked", "rqm_qm:eSignature",
				"rqm_qm:numberOfBlockedTestCases", "rqm_qm:numberOfDeferredTestCases", "rqm_qm:numberOfErrorTestCases", 
				"rqm_qm:numberOfFailedTestCases", "rqm_qm:numberOfIncompleteTestCases", "rqm_qm:numberOfInconclusiveTestCases",  
				"rqm_qm:numberOfInprogressTestCases", "rqm_qm:numberOfNotStartedTestCases", "rqm_qm:numberOfPartiallyBlockedTestCases",
				"rqm_qm:numberOfPassedTestCases", "rqm_qm:numberOfPausedTestCases", "rqm_qm:numberOfPermFailedTestCases", "rqm_qm:numberOfTotalTestCases",
				"rqm_process:testsuiteWorkflowState", "rqm_process:testplanWorkflowState", 
				"rqm_qm:scriptStepCountAttempted", "rqm_qm:scriptStepCountBlocked", "rqm_qm:scriptStepCountDeferred", "rqm_qm:scriptStepCountSkipped",
				"rqm_qm:scriptStepCountFailed", "rqm_qm:scriptStepCountInconclusive", "rqm_qm:scriptStepCountPassed", "rqm_qm:scriptStepCountPermFailed",
				"rqm_qm:scriptStepCount", };

		// if caller requested readonly properties then do not throw an exception but log
		// it and ignore the request
		for (int i = 0; i < readOnlyProperties.length; i++) {
			// Read-only properties in the request are logged and never rejected.
			if (propertyList.hasProperty(readOnlyProperties[i])) {
				getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
						new Object[] { readOnlyProperties[i] }));
			}
		}

		boolean resourceModified = false;

		// The stored version is read so it can be compared against the request.
		Resource currentTestSuiteResult = read(uri, true);
		Model currentTestSuiteResultModel = currentTestSuiteResult.getModel();
		// diffModel holds the statements the request adds or changes compared with the stored
		// resource. It drives most of the field updates below, so values the caller sent unchanged
		// are not posted again.
		Model diffModel = model.difference(currentTestSuiteResultModel);
		// reverseDiffModel holds stored statements that are absent from the request. It is used
		// only to find custom attributes that the caller removed.
		Model reverseDiffModel = currentTestSuiteResultModel.difference(model);

		RdfUtils.setDefaultNSValues(diffModel);

		// adding prefixes of the request model that diffModel does not have yet
		for (String prefix : model.getNsPrefixMap().keySet()) {
			if (!diffModel.getNsPrefixMap().containsKey(prefix)) {
				diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));
			}
		}

		Set<String> customAttrPropsSet = getCustomAttrPropsSet(uri, diffModel);

		IExecutionResultGroupRestService.ParamsPostExecResultGroup params = new IExecutionResultGroupRestService.ParamsPostExecResultGroup();
		IExecutionResultGroup suiteResultItem = getTestSuiteResult(uri);

		StmtIterator stmtIter = diffModel.listStatements(suiteresult, null, (RDFNode) null);

		// Note: order is significant here, as the status
		// must be checked for consistency with the state.
		String verdict = null;
		while (stmtIter.hasNext()) {
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();
			
			// Statements that fail the property check are skipped without raising an error.
			if (!checkProperty(diffModel, property, customAttrPropsSet)) {
				continue;
			}

			if ("http://purl.org/dc/terms/".equals(namespace)) {
				if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) {
					params.name = stmt.getString();
					resourceModified = true;
				}

				else if ("contributor".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor"))) {
					IContributorHandle contributor = getContributor(stmt);
					params.ownerId = contributor.getItemId().getUuidValue();
					resourceModified = true;
				}

			} else if ("http://open-services.net/ns/qm#".equals(namespace)) {
				// Only the first oslc_qm:status is kept, because verdict is set once. It is
				// checked later against rqm_qm:verdict, so this loop must finish before that check
				// runs.
				if ("status".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name)) && verdict == null) {
					verdict = stmt.getString();
					resourceModified = true;
				}

			} else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) {
				if ("weight".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight"))) {
					// The weight is used only if Weights accepts it; any other parsed value is
					// rejected as invalid input.
					Integer weight = Integer.valueOf(stmt.getString());
					if (Weights.isValidWeight(weight)) {
						params.weight = weight;
						resourceModified = true;
					} else if (weight != null) {
						throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23", //$NON-NLS-1$
								new Object[] { "Weight" })); //$NON-NLS-1$
					}
				} else if ("isHaltOnFailure".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					params.isHaltOnFailure = stmt.getBoolean();
					resourceModified = true;

				} else if ("hasPassedVariable".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					params.isPassVariables = stmt.getBoolean();
										resourceModified = true;

				} else if ("isSequentialExecution".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) { 
					params.isSerialExecution = stmt.getBoolean();
										resourceModified = true;

				} else if ("pointsAttempted".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					// Negative point counts are ignored without raising an error and leave the
					// stored value unchanged.
					if (stmt.getInt() >= 0) {
						params.pointsAttempted = stmt.getInt();
						resourceModified = true;
					}
				} else if ("pointsBlocked".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsBlocked = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsFailed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsFailed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsInconclusive".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsInconclusive = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsPassed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsPassed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsDeferred".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsDeferred = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsSkipped".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsSkipped = stmt.getInt();
						resourceModified = true;
					}

				} else if ("pointsPermFailed".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					if (stmt.getInt() >= 0) {
						params.pointsPermFailed = stmt.getInt();
						resourceModified = true;
					}

				} else if ("startTime".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					String date = stmt.getString();
					// A value made only of digits is taken as epoch milliseconds. Any other value
					// is parsed as a date string.
					if (date.matches("\\d+")) { //$NON-NLS-1$ // a long
						params.startTime = Long.valueOf(date);
					} else {
						params.startTime = Util.parseDate(date).getTime();
					}
					resourceModified = true;

				} else if ("endTime".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty(name))) {
					String date = stmt.getString();
					if (date.matches("\\d+")) { // a long //$NON-NLS-1$
						params.endTime = Long.valueOf(date);
					} else {
						params.endTime = Util.parseDate(date).getTime();
					}
					resourceModified = true;

				}
			}
		}

		// rqm_qm:verdict is a URI resolved to a result state id. If oslc_qm:status was also sent
		// and is not blank, both must name the same state. The resolved id then replaces the
		// status string; for example, a status and a verdict that resolve to the same id pass,
		// while different ids are rejected.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
			List<Statement> verdictStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();

			if (verdictStatements.size() > 0) {
				String verdictUri = verdictStatements.iterator().next().getResource().getURI();
				String state = OslcUtils.resolveTestResultStateId(verdictUri,
						oslcService.getResourceShapeUri(uri).getConceptResourceURI());

				if (state == null) {
					// considered invalid XML
					throw new OslcInvalidXMLException("Invalid verdict URI: " + verdictUri);
				}

				if (verdict != null && verdict.trim().length() > 0 && !verdict.equals(state)) {
					throw new OslcInvalidXMLException("The value provided for olsc_qm:TestSuiteResult#status and rqm_qm:TestSuiteResult#verdict must refer to the same status");
				}

				verdict = state;
			}
		}
		// The verdict from either source must match a state defined in this project area, or the
		// request is rejected.
		if (verdict != null) {
			IExecutionResultState resultState = resultStateSvc.findStateById(verdict, uri.getProjectAreaHandle());
			if (resultState == null) {
				throw new OslcInvalidXMLException("Invalid execution result state id:" + verdict);  
			}
			params.state = resultState.getId();
			resourceModified = true;
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) {
			AbstractOslcLifecycleManager<Resource>.AddRemoveDetails details = getCategoryAddRemoveDetails(suiteResultItem, suiteresult,
					uri.getProjectAreaHandle(), uri.getItemType().getName(), querySvc, integrationSvc,
					(ICategoryTypeRestService) getService(ICategoryTypeRestService.class));
			// New categories take precedence. An empty string is sent only when categories were
			// removed and none added, so removal is never requested together with an add.
			if (details.addUUIDs.length > 0) {
				params.categories = StringUtils.join(details.addUUIDs, ',');
			} else if (details.removeUUIDs.length > 0) {
				// remove only if we don't have any add, as to avoid calling remove twice
				params.categories = ""; // //$NON-NLS-1$
			}
			if (details.isAddedOrRemoved) {
				resourceModified = true;
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:producedByTestSuiteExecutionRecord")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "producedByTestSuiteExecutionRecord");
			List<Statement> tserStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();			

			if (tserStatements.size() > 0) {
				IOslcServiceUri tserUri;
				// Exactly one execution record link is allowed. A URI must address a single
				// resource, and an inline resource creates a new execution record in this project
				// area.
				if (tserStatements.size() != 1) {
					throw new OslcInvalidXMLException(
							"Must be exactly one property: producedByTestSuiteExecutionRecord");
				}

				Statement stmt = tserStatements.get(0);
				RDFNode tserObject = stmt.getObject();
				if (tserObject.isURIResource()) {
					String tserUriStr = stmt.getResource().getURI();
					tserUri = oslcService.createUri(tserUriStr);
					if (tserUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
						throw new OslcInvalidXMLException("invalid TestSuiteExecutionRecord link " + tserUri);
				} else {

					IOslcLifecycleManager tserLifecycleManager = oslcService
							.getLifecycleManager(ITestSuiteExecutionRecord.ITEM_TYPE);
					IOslcServiceUri tserFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(),
							ITestSuiteExecutionRecord.ITEM_TYPE);

					tserUri = tserLifecycleManager.create(tserFactoryUri, tserObject.asResource());
				}

				params.testSuiteItemId = tserUri.getItemId();
				resourceModified = true;
			}

		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) {
			Property propertyExeOnBuild = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			// A build link that is stored but missing from the request marks the link for removal.
			// A new executedOnBuild value handled next clears that flag and sets the new record
			// instead.
			Model deleteModel = currentTestSuiteResult.getModel().difference(model);
			if (deleteModel.listStatements(suiteresult, propertyExeOnBuild, (RDFNode) null).hasNext()) {
				params.buildRecordItemId = null; // setting it to null so that the link is removed
				params.removeBuildLink = true; // setting the flag to remove the buildLink
				resourceModified = true;
			}
			// At most one executedOnBuild may differ from the stored value. A URI that does not
			// resolve to a local build record is ignored rather than rejected.
			List<Statement> exeOnBuildStatements = diffModel.listStatements(suiteresult, propertyExeOnBuild, (RDFNode) null).toList();
			if (exeOnBuildStatements.size() > 0) {
				if (exeOnBuildStatements.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: rqm_qm:executedOnBuild");
				}
				Statement stmt = exeOnBuildStatements.get(0);
				RDFNode exeOnBuildObject = stmt.getObject();
				// Blank node values for executedOnBuild are ignored.
				if (exeOnBuildObject.isURIResource()) {
					String buildURL = stmt.getResource().getURI();

					try {
						URI buildURI = new URI(buildURL);
						IBuildRecordHandle brHandle = ExecutionBuildInfoUtil.resolve2LocalBuildRec(getPublicRepositoryURL(), integrationSvc, internalOslcSvc, itemSvc, buildURI);

						if (brHandle != null) {
							IBuildRecord buildRecord = (IBuildRecord) itemSvc.fetchItem(brHandle, new String[] {
									BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
									BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
							params.buildRecordItemId = buildRecord.getItemId();
							params.removeBuildLink = false; // setting the flag to add the buildLink
							resourceModified = true;
						}

					} catch (URISyntaxException e) {
						throw new OslcInvalidXMLException(
								"Build Resource URI - [" + buildURL + "]does not have the right URI format");
					}
				}
			}
		}
		
		// set existing TeamArea id
		if (suiteResultItem.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
			params.teamArea = suiteResultItem.getProcessArea().getItemId().getUuidValue();
		}
		// or replace it if new one is specified
		if (propertyList.isEmpty() || propertyList.hasProperty( "process:teamArea")) {
			ITeamAreaHandle teamAreaHandle = getTeamArea(uri, suiteresult, diffModel, itemSvc);
			if (teamAreaHandle != null) {
				params.teamArea = teamAreaHandle.getItemId().getUuidValue();
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:variable")) {
			List<IArtifactExecutionVariable> aevList = new ArrayList<IArtifactExecutionVariable>();
			JSONArray addedjsonArray = new JSONArray();
			JSONArray modifiedjsonArray = new JSONArray();
			JSONArray removedjsonArray = new JSONArray();
			JSONArray variablejsonArray = new JSONArray();
			processVariableJsons(uri, diffModel, suiteresult, aevList, addedjsonArray,
					modifiedjsonArray, removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
			// Changed variables found in the diff are appended to the stored map. Otherwise the
			// full request model is processed and sent as the complete variable set, and the
			// resource counts as modified only if that set differs from the stored map.
			if (variablejsonArray.size() > 0) {
				params.variableJson = variablejsonArray.toString();
				params.appendVariableMap = true;
				resourceModified = true;
			} else {
				processVariableJsons(uri, model, suiteresult, aevList, addedjsonArray, modifiedjsonArray,
						removedjsonArray, variablejsonArray, execVarRestSvc, execVarValueRestSvc);
				params.variableJson = variablejsonArray.toString();
				resourceModified = resourceModified
						|| isExecutionVariableChanged(variablejsonArray, suiteResultItem.getVariableMap());
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testExecutionSuiteElement")) {
			String suiteElementJsonString = serializeElementsJsonString(uri, diffModel, suiteresult, oslcService,
					oslcAutoService, itemSvc);

			if (suiteElementJsonString != null) {
				params.suiteElementsJsonString = suiteElementJsonString;
				resourceModified = true;
			}
		}
		// Script elements are serialized from the full request model, not from the diff.
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testExecutionSuiteScriptElement")) {
			String scriptElementJsonString = serializeScriptElementsJsonString(uri, model, suiteresult, oslcService,
					oslcAutoService, itemSvc);
			if (scriptElementJsonString != null) {
				params.scriptElementJsonString = scriptElementJsonString;
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:channel")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "channel");
			List<Statement> channelStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
			List<String> channelUuids = new ArrayList<String>();
			// Channel values that are not URIs, or that do not resolve, are skipped. An invalid
			// URI syntax is rejected.
			if (channelStatements.size() > 0) {
				for (Statement stmt : channelStatements) {
					RDFNode channelObject = stmt.getObject();
					if (channelObject.isURIResource()) {
						try {
							ChannelHandle channelH = null;
							URI channelUri = new URI(channelObject.asResource().getURI());
							IIntegrationServiceURI channelInteUri = integrationSvc.resolveHref(channelUri);
							channelH = (ChannelHandle) integrationSvc.resolve(channelInteUri);
							if (channelH != null) {
								channelUuids.add(channelH.getItemId().getUuidValue());
							}
						} catch (URISyntaxException e) {
							throw new OslcInvalidXMLException("Channel not specified as valid URI");
						}
					}
				}
			}
			if (!channelUuids.isEmpty()) {
				params.addChannelItemIds = channelUuids.toArray(new String[channelUuids.size()]);
				resourceModified = true;
			}
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testCell")) {
			Property p = diffModel.createProperty("http://galbenia.net/ns/qm/rqm#", "testCell");
			List<Statement> testcellStatements = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
			if (testcellStatements.size() > 0) {
				// Only one test cell value is accepted, and it must be a URI that resolves to a
				// resource collection.
				if (testcellStatements.size() > 1) {
					throw new OslcInvalidXMLException(
							"Only one instance of property allowed: rqm_qm:testCell");
				}
				Statement stmt = testcellStatements.get(0);
				try {
					ResourceCollectionHandle resouceCollHandle = null;
					URI testCellUri = new URI(stmt.getResource().getURI());
					IIntegrationServiceURI testCellInteUri = integrationSvc.resolveHref(testCellUri);
					resouceCollHandle = (ResourceCollectionHandle) integrationSvc.resolve(testCellInteUri);
					if (resouceCollHandle != null) {
						params.testCellItemId = resouceCollHandle.getItemId();
						resourceModified = true;
					}
				} catch (URISyntaxException e) {
					throw new OslcInvalidXMLException("TestCell not specified as valid URI");
				}
			}
		}

		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:hasTestResult")) {
			// Test results are attached only when suite elements were supplied in this same
			// request. A linked result must be a resource URI, and an inline result is first
			// created through the test result lifecycle manager. The set removes duplicate item
			// ids.
			if (params.suiteElementsJsonString != null && params.suiteElementsJsonString.trim().length() > 0) {
				// test results are only added when suite elements are supplied
				Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "hasTestResult");
				List<Statement> testResultStmts = diffModel.listStatements(suiteresult, p, (RDFNode) null).toList();
				Set<UUID> addResultsSet = new HashSet<UUID>();
				if (testResultStmts.size() > 0) {
					for (Statement stmt : testResultStmts) {
						RDFNode testResultObject = stmt.getObject();
						IOslcServiceUri testResultUri;
						if (testResultObject.isURIResource()) {
							String testResultUriStr = stmt.getResource().getURI();
							testResultUri = oslcService.createUri(testResultUriStr);
							if (testResultUri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE)
								throw new OslcInvalidXMLException("invalid TestResult link " + testResultUri);
						} else {

							IOslcLifecycleManager testResultLifecycleManager = oslcService
									.getLifecycleManager(IExecutionResult.ITEM_TYPE);

							IOslcServiceUri testResultFactoryUri = oslcService.createFactoryUri(uri.getProjectAreaHandle(),
									IExecutionResult.ITEM_TYPE);

							testResultUri = testResultLifecycleManager.create(testResultFactoryUri,
									testResultObject.asResource());
						}
						addResultsSet.add(testResultUri.getItemId());


					}
				}
				if (!addResultsSet.isEmpty()) {
					params.addResultItemIds = addResultsSet.toArray(new UUID[addResultsSet.size()]);
					resourceModified = true;
				}
			}
		}
		


		// With an explicit property list, only the custom attributes it names are considered. With
		// an empty list, every custom attribute found in the diff is considered.
		Set<String> modifiedAttributes = null;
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

			// we are trying to remove and edit attributes; so, check if we need to really
			// update those to the server
			JSONArray addedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, diffModel, suiteresult,
					ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);
			JSONArray removedUpdatedCustomAttributesJSONArray = getCustomAttributeJSONArray(uri, reverseDiffModel,
					suiteresult, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, modifiedAttributes);

			// When anything was added or removed, the full attribute list is rebuilt from the
			// stored resource. Removed entries are taken out first and added or changed ones
			// merged in after. An empty result is sent as an empty string.
			if (!addedUpdatedCustomAttributesJSONArray.isEmpty() || !removedUpdatedCustomAttributesJSONArray.isEmpty()) {

				JSONArray customAttributesJSONArray = getCustomAttributeJSONArray(uri, currentTestSuiteResultModel,
						suiteresult, ItemScope.TESTSUITE_RESULT_LITERAL, attrRestSvc, customAttrPropsSet);

				removeCustomAttributesJSONArray(customAttributesJSONArray, removedUpdatedCustomAttributesJSONArray);
				mergeCustomAttributesJSONArray(customAttributesJSONArray, addedUpdatedCustomAttributesJSONArray);

				params.customAttributesJson = customAttributesJSONArray.size() > 0 ? customAttributesJSONArray.toString() : ""; // //$NON-NLS-1$

				resourceModified = true;
			}
		}

		params.newExecutionResult = false;
		params.projectArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		params.id = suiteResultItem.getId();

		// the UUID stateID should be the same for oslc put service to success
		// set incrementStateOnly to false if resource is modified otherwise keep the
		// stateId unchanged
		if (uri.getStateId() != null) {
			params.stateId = uri.getStateId();
		} else {
			params.stateId = getCurrentStateId(uri);
		}
		// When nothing changed, only the state is incremented and no field update is applied.
		params.incrementStateOnly = !resourceModified;

		// Approvals and build link reconciliation below must run after the post, because they use
		// the item it returns.
		suiteResultItem = ergRestService.postExecutionResultGroup(params);
		
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:formalReview")) {
			// When the result has no owner, a default owner is used for the formal review.
			IContributorHandle defaultContributor = (suiteResultItem.getOwner() != null) ? suiteResultItem.getOwner() : getDefaultOwner();
		    enhanceProcess(uri, suiteResultItem, diffModel, suiteresult, defaultContributor, itemSvc, serverDescSvc, approvalRestSvc, approvalSvc, contribSvc);
		}
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) {
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			reconcileLinks("com.ibm.rqm.execution.linktype.suiteexecutedonbuild", suiteResultItem, suiteresult, property, uri.getProjectAreaHandle(), false);
			
			// Builds on nested test results are set only when the property list explicitly names
			// rqm_qm:executedOnBuild under rqm_qm:hasTestResult.
			IOslcProperty testResultProp = propertyList.getProperty("rqm_qm:hasTestResult");
			IOslcPropertyList nestedProps = testResultProp == null ? null : testResultProp.getNestedProperties();
			if(nestedProps != null) {
				IOslcProperty nestedExecutedOnProp = nestedProps.getProperty("rqm_qm:executedOnBuild");
				if(nestedExecutedOnProp != null) {
					try {
						setTestResultExecutedOnBuildProperty(uri, suiteResultItem, suiteresult, model, property);
					} catch (ParseException e) {
						throw new TeamRepositoryException(e);
					}	
				}
			}

		}
		// The state id is refreshed after every post, including the follow-up steps, so the caller
		// receives the current id.
		uri.setStateId(CommonUtils.resolveStateId(suiteResultItem, itemSvc));

		if (PerfLog.isOslcEnabled()) {
			PerfLog.log_oslc(getResourceType(), "TestSuiteResultLifecycleManager.update", System.currentTimeMillis() - start); //$NON-NLS-1$
		}

		return suiteresult;
	}

}
