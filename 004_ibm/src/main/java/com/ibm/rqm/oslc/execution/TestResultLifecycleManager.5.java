package com.ibm.rqm.oslc.execution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.VersionedExecutionScript;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.VersionedTestPlan;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the RDF description of a test result.
 */
public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {
	/**
	 * Builds the RDF description of one test result in the given model and returns its resource.
	 * Every block that emits a property uses the same filter. A property is written only if the
	 * property list is null, empty or names it, and the select list is also null, empty or names
	 * it. Null and empty both mean "everything". The helper calls that sit outside any filter
	 * (project area, team area, review, channel, custom attributes, e-signatures, variables,
	 * attachments, access context, step counters) always run, whatever was requested.
	 */
	@Override
	public Resource getConceptResource(Model model, IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException
	{
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IIntegrationService integrationSvc = (IIntegrationService) getService(IIntegrationService.class);
		IContributorService contribSvc = (IContributorService) getService(IContributorService.class);
		IApprovalService approvalSvc = (IApprovalService) getService(IApprovalService.class);
		IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IExecutionResultStateService resultStateService = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		// The step result cache is cleared at the start of every read, so values cached by an
		// earlier request are not reused here.
		TestScriptStepResultService.clearCache();

		// Read once and used only for the component near the end. The change request blocks call
		// the overload that takes the whole uri.
		boolean isFgcEnabled = isPLEEnabledInProjectArea(uri.getProjectAreaHandle());

		// Start time for the performance log entry written just before returning.
		long start = System.currentTimeMillis();
		IExecutionResult er = getTestResult(uri);
		IOslcPropertyList propertyList = uri.getPropertyList();
		LabResource executedOn = null;
		LmPackage.eINSTANCE.getLabResource_Name().getName();
		ITestcaseExecutionRecord ewi = null;

		IOslcPropertyList select = uri.getSelect();
		Resource testresult = model.createResource(uri.getConceptResourceURI());
		Resource root = model.createResource(getResourceType());
		testresult.addProperty(RDF.type, root);

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:created")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:created")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "created");
			testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(er.getCreationDate()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:identifier")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "identifier");
			testresult.addLiteral(property, uri.getConceptResourceURI());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:modified")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "modified");
			testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(er.modified()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:title")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "title");
			testresult.addLiteral(property, er.getName());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:serviceProvider")))
		{
			addServiceProvider(testresult, uri, oslcService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:instanceShape")))
		{
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape");
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			testresult.addProperty(property, instanceShapeResource);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:status")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:status")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "status");
			// Inconclusive is the fallback in two cases: when the result has no state handle, and
			// when the state item can no longer be loaded. The status is therefore never empty.
			String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			IExecutionResultStateHandle stateHandle = er.getState();
			if(stateHandle != null)
			{
				IExecutionResultState erState = (IExecutionResultState) getSubItemFromRepository(stateHandle);
				if(erState != null)
					state = erState.getId();
			}

			testresult.addLiteral(property, state);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:verdict")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:verdict")))
		{
			// This repeats the state lookup from oslc_qm:status. If either is changed, change
			// both, or status and verdict can disagree.
			String state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			IExecutionResultStateHandle stateHandle = er.getState();
			if(stateHandle != null)
			{
				IExecutionResultState erState = (IExecutionResultState) getSubItemFromRepository(stateHandle);
				if(erState != null)
					state = erState.getId();
			}
			Map<String, String> allowedStatusMap = getStatusAllowedValues(resultStateService,
							uri.getProjectAreaHandle());

			// The id may be missing from the allowed values map. In that case name is null, and
			// getVerdictPropertyForResource receives it that way together with the raw state id.
			String name = allowedStatusMap.get(state);

			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "verdict");
			Resource verdictResource = getVerdictPropertyForResource(model, oslcService, uri, name, state);

			testresult.addProperty(property, verdictResource);
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:category")))
		{
			addCategoriesToResource(er.getCollections(), testresult, itemSvc, integrationSvc);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:relation")))
		{
			// The reportable resource is addressed by the result's numeric id, not by its item id.
			URI targetUri = createReportableResourceUrl(uri, er.getId());
			Resource reportableResource = model.createResource(targetUri.toString());

			Property property2 = model.createProperty("http://purl.org/dc/terms/", "relation");
			Statement linkStatement = model.createStatement(testresult, property2, reportableResource);
			model.add(linkStatement);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc:shortId")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc:shortId")))
		{
			Property property = model.createProperty("http://open-services.net/ns/core#", "shortId");
			// shortId is written as an integer literal, while rqm_qm:shortIdentifier below carries
			// the same id as a string. Keep both forms when editing.
			testresult.addLiteral(property, new Integer(er.getId()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:shortIdentifier")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:shortIdentifier")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "shortIdentifier");
			testresult.addLiteral(property, Integer.toString(er.getId()));
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:affectedByChangeRequest")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:affectedByChangeRequest")))
		{
			// Defect links are emitted only when isPLEEnabledInProjectArea is false for this uri.
			// Otherwise nothing is added for this property.
			if(!isPLEEnabledInProjectArea(uri))
			{
				Property property = model.createProperty("http://open-services.net/ns/qm#", "affectedByChangeRequest");
				List<ILink> defectLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
								er, linkServiceLibrary);
				for(ILink defectLink : defectLinks)
				{
					IReference defectReference = defectLink.getSourceRef();
					if(defectReference.isURIReference())
					{
						URI defectUri = ((IURIReference) defectReference).getURI();
						if(defectUri != null)
						{
							Resource changeRequestResource = model.createResource(defectUri.toString());
							Statement linkStatement = model.createStatement(testresult, property, changeRequestResource);
							model.add(linkStatement);
							String label = defectReference.getComment();
							// A link label is attached only when reifications are requested and
							// the link carries a comment.
							if((includeReifications) && (label != null))
							{
								addLinkLabel(linkStatement, label.toString(), model);
							}
						}
					}
				}
			} else if(((propertyList != null) &&
							(propertyList.hasProperty("oslc_qm:affectedByChangeRequest")))
							|| ((select != null) &&
									(select.hasProperty("oslc_qm:affectedByChangeRequest"))))
			{
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
								new Object[] {"http://open-services.net/ns/qm#affectedByChangeRequest"}));
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:relatedChangeRequest")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:relatedChangeRequest")))
		{
			// This follows the same rule as affectedByChangeRequest, but for related test result
			// links.
			if(!isPLEEnabledInProjectArea(uri))
			{
				Property property = model.createProperty("http://open-services.net/ns/qm#", "relatedChangeRequest");
				List<ILink> testItemLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.relatedtestresult",
								er, linkServiceLibrary);
				for(ILink testItemLink : testItemLinks)
				{
					IReference testItemReference = testItemLink.getSourceRef();
					if(testItemReference.isURIReference())
					{
						URI testItemUri = ((IURIReference) testItemReference).getURI();
						if(testItemUri != null)
						{
							Resource changeRequestResource = model.createResource(testItemUri.toString());
							Statement linkStatement = model.createStatement(testresult, property, changeRequestResource);
							model.add(linkStatement);
							String label = testItemReference.getComment();
							if((includeReifications) && (label != null))
							{
								addLinkLabel(linkStatement, label.toString(), model);
							}
						}
					}
				}
			} else if(((propertyList != null) &&
							(propertyList.hasProperty("oslc_qm:relatedChangeRequest")))
							|| ((select != null) &&
									(select.hasProperty("oslc_qm:relatedChangeRequest"))))
			{
				getLog().info(Messages.getClientString("LifecycleManagerPropertyUnsupported",
								new Object[] {"http://open-services.net/ns/qm#relatedChangeRequest"}));
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:executesTestScript")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:executesTestScript")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "executesTestScript");
			IVersionedExecutionScriptHandle vtsHandle = er.getVScript();
			// Nested properties or selects turn the reference into an inline description. With
			// neither, only the script URI is emitted. With either, the script's own lifecycle
			// manager reads it, and its whole model is merged into this one.
			IOslcProperty testplanProperty = propertyList.getProperty("oslc_qm:executesTestScript");
			IOslcPropertyList nestedProperties = testplanProperty == null ? null : testplanProperty.getNestedProperties();
			IOslcProperty testplanSelect = select.getProperty("oslc_qm:executesTestScript");
			IOslcPropertyList nestedSelects = testplanSelect == null ? null : testplanSelect.getNestedProperties();
			IOslcLifecycleManager<?> scriptLifecycleManager = oslcService
							.getLifecycleManager(IVersionedExecutionScript.ITEM_TYPE);
			if(vtsHandle != null)
			{
				IOslcServiceUri scriptUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedExecutionScript.ITEM_TYPE, vtsHandle.getItemId());
				Resource ets;
				// No nested lists means a bare link. This keeps the response small unless the
				// caller asked for detail.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ets = model.createResource(scriptUri.toString());
				} else
				{
					scriptUri.setPropertyList(nestedProperties);
					scriptUri.setSelect(nestedSelects);
					ets = (Resource) scriptLifecycleManager.read(scriptUri, includeReifications);
					model.add(ets.getModel());
				}

				testresult.addProperty(property, ets);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:producedByTestExecutionRecord")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:producedByTestExecutionRecord")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "producedByTestExecutionRecord");
			// The execution record is loaded lazily and kept in ewi. The test environment block
			// reuses it instead of loading it a second time.
			if(ewi == null)
			{
				ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
				ewi = (ITestcaseExecutionRecord) getSubItemFromRepository(ewiHandle);
			}
			IOslcProperty ewiProperty = propertyList.getProperty("oslc_qm:producedByTestExecutionRecord");
			IOslcPropertyList nestedProperties = ewiProperty == null ? null : ewiProperty.getNestedProperties();
			IOslcProperty ewiSelect = select.getProperty("oslc_qm:producedByTestExecutionRecord");
			IOslcPropertyList nestedSelects = ewiSelect == null ? null : ewiSelect.getNestedProperties();
			IOslcLifecycleManager<?> ewiLifecycleManager = oslcService
							.getLifecycleManager(ITestcaseExecutionRecord.ITEM_TYPE);
			if(ewi != null)
			{
				IOslcServiceUri terUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								TestcaseExecutionRecord.ITEM_TYPE, ewi.getItemId());
				Resource ter;
				// This works the same way as executesTestScript: a bare link unless nested
				// properties or selects were given.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ter = model.createResource(terUri.toString());
				} else
				{
					terUri.setPropertyList(nestedProperties);
					terUri.setSelect(nestedSelects);
					ter = (Resource) ewiLifecycleManager.read(terUri, includeReifications);
					model.add(ter.getModel());
				}

				testresult.addProperty(property, ter);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestCase")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestCase")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestCase");
			IVersionedTestCaseHandle vtcHandle = er.getTestCase();
			IOslcProperty testcaseProperty = propertyList.getProperty("oslc_qm:reportsOnTestCase");
			IOslcPropertyList nestedProperties = testcaseProperty == null ? null : testcaseProperty.getNestedProperties();
			IOslcProperty testCaseSelect = select.getProperty("oslc_qm:reportsOnTestCase");
			IOslcPropertyList nestedSelects = testCaseSelect == null ? null : testCaseSelect.getNestedProperties();
			IOslcLifecycleManager<?> testCaseLifecycleManager = oslcService
							.getLifecycleManager(IVersionedTestCase.ITEM_TYPE);
			if(vtcHandle != null)
			{
				IOslcServiceUri testcaseUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedTestCase.ITEM_TYPE, vtcHandle.getItemId());
				Resource tc;
				// This follows the same link-or-inline rule as the script and execution record
				// blocks.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					tc = model.createResource(testcaseUri.toString());
				} else
				{
					testcaseUri.setPropertyList(nestedProperties);
					testcaseUri.setSelect(nestedSelects);
					tc = (Resource) testCaseLifecycleManager.read(testcaseUri, includeReifications);
					model.add(tc.getModel());
				}

				testresult.addProperty(property, tc);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:reportsOnTestPlan")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:reportsOnTestPlan")))
		{
			Property property = model.createProperty("http://open-services.net/ns/qm#", "reportsOnTestPlan");
			IVersionedTestPlanHandle vtpHandle = er.getVTestPlan();
			IOslcProperty testplanProperty = propertyList.getProperty("oslc_qm:reportsOnTestPlan");
			IOslcPropertyList nestedProperties = testplanProperty == null ? null : testplanProperty.getNestedProperties();
			IOslcProperty testplanSelect = select.getProperty("oslc_qm:reportsOnTestPlan");
			IOslcPropertyList nestedSelects = testplanSelect == null ? null : testplanSelect.getNestedProperties();
			IOslcLifecycleManager<?> testPlanLifecycleManager = oslcService
							.getLifecycleManager(IVersionedTestPlan.ITEM_TYPE);
			if(vtpHandle != null)
			{
				IOslcServiceUri testplanUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								VersionedTestPlan.ITEM_TYPE, vtpHandle.getItemId());
				Resource tp;
				// This follows the same link-or-inline rule as the script and execution record
				// blocks.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					tp = model.createResource(testplanUri.toString());
				} else
				{
					testplanUri.setPropertyList(nestedProperties);
					testplanUri.setSelect(nestedSelects);
					tp = (Resource) testPlanLifecycleManager.read(testplanUri, includeReifications);
					model.add(tp.getModel());
				}

				testresult.addProperty(property, tp);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnBuild")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executedOnBuild")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnBuild");
			// The empty label stays in place when no build record can be loaded and no link
			// supplies a comment.
			String label = "";
			String buildRecordUri = null;
			List<ILink> buildLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.executedonbuild",
							er, linkServiceLibrary);
			// A build record set directly on the result takes precedence over executedonbuild
			// links. The links are consulted only when no record is set.
			if(er.getBuildRecord() != null)
			{
				IBuildRecordHandle buildHandle = er.getBuildRecord();
				IOslcQmService oslcRqmService = (IOslcQmService) getService(IOslcQmService.class);
				IBuildRecord buildRecord = (IBuildRecord) getSubItemFromRepository(buildHandle);
				if(buildRecord != null)
				{
					// The build is addressed by a version URI built from the record's state id, so
					// it points at that specific state of the record.
					buildRecordUri = oslcRqmService
									.createVersionResourceUri(uri.getProjectAreaHandle(),
													IBuildRecord.ITEM_TYPE, buildHandle.getItemId(),
													buildRecord.getStateId())
									.getConceptResourceURI();

					IBuildDefinition bdef = ((IBuildDefinitionService) getService(IBuildDefinitionService.class))
									.findBuildDefinitionWithBuildRecordId(buildRecord.getId(), false,
													buildRecord.getProjectArea());
					// Label format is "id: definition : name". For example, record 42 with
					// definition "Nightly" and name "B7" gives "42: Nightly : B7". Without a
					// definition it gives "42: B7".
					label = new StringBuilder(String.valueOf(buildRecord.getId())).append(": ").toString();
					if(bdef != null)
						label = new StringBuilder(String.valueOf(label)).append(bdef.getName()).append(" : ").toString();
					label = new StringBuilder(String.valueOf(label)).append(buildRecord.getName()).toString();
				}
			} else if(!buildLinks.isEmpty())
			{
				// Only the first executedonbuild link is used, even if several exist.
				ILink link = buildLinks.get(0);
				IReference buildRef = link.getTargetRef();
				if(buildRef != null)
				{
					buildRecordUri = buildRef.createURI().toString();
					label = buildRef.getComment();
					// Link URIs in the old style are rewritten to the current build record form
					// before they are emitted.
					buildRecordUri = OslcUtils.replaceOldStyleOSlcBuildRecordLink(buildRecordUri);
				}
			}
			if(buildRecordUri != null)
			{
				Resource buildResource = model.createResource(buildRecordUri);
				Statement linkStatement = model.createStatement(testresult, property, buildResource);
				model.add(linkStatement);
				if(includeReifications)
				{
					addLinkLabel(linkStatement, label, model);
				}
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executedOnDeployment")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executedOnDeployment")))
		{
			List<ILink> existingLinks = Util.findLinksFrom(itemSvc, "com.ibm.rqm.execution.linktype.executedondeployment",
							er, linkServiceLibrary);
			// Every executedondeployment link adds its own statement. The target is taken from the
			// link behind the reference, not from the reference's own URI.
			for(ILink link : existingLinks)
			{
				IReference ref = link.getTargetRef();
				String targetUri = ref.getLink().getTargetRef().createURI().toString();
				Resource deploymentResource = model.createResource(targetUri);

				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executedOnDeployment");
				Statement linkStatement = model.createStatement(testresult, property, deploymentResource);
				model.add(linkStatement);
				if(includeReifications)
				{
					addLinkLabel(linkStatement, ref.getComment(), model);
				}

			}

		}

		// The state id is filled in only when the uri does not already carry one. This happens
		// before addAccessControl and the helpers that receive uri after it.
		if(uri.getStateId() == null)
		{
			uri.setStateId(CommonUtils.resolveStateId(er, itemSvc));
		}

		addAccessControl(testresult, uri, oslcService);

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:creator")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:creator")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "creator");
			addContributorToResource(testresult, model, property, er.getOriginator());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:contributor")) &&
						(select == null || select.isEmpty() || select.hasProperty("dcterms:contributor")))
		{
			Property property = model.createProperty("http://purl.org/dc/terms/", "contributor");
			addContributorToResource(testresult, model, property, er.getOwner());
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:hasWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:hasWorkflowState")))
		{
			addHasWorkflowStateProperty(er.getWorkflowState(), testresult, uri,
							IWorkflowService.WorkflowType.TESTCASERESULT, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:endTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:endTime")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "endTime");
			long endTime = er.getEndTime();
			// Zero means the end time was never recorded, so no literal is written.
			if(endTime != 0L)
			{
				testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Date(endTime)));
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:startTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:startTime")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "startTime");
			long startTime = er.getStartTime();
			// Zero means the start time was never recorded, so no literal is written.
			if(startTime != 0L)
			{
				testresult.addLiteral(property, RdfUtils.createXsdDateTimeLiteral(new Date(startTime)));
			}
		}
		// These rollup totals are computed outside any filter because pausedTime, totalRunTime and
		// actualRunTime all read them. For each earlier result, active time is end minus start,
		// minus pause when the pause is positive. Example: results 0..100 paused 20, and 200..260
		// paused 0. totalDuration is 80 + 60 = 140 and totalPauseDuration is 20. Results that can
		// no longer be loaded are skipped.
		long totalDuration = 0L;
		long totalPauseDuration = 0L;
		if(er.isRollupResult())
		{
			List<IExecutionTaskResultHandle> taskResultList = er.getRollupFromPreviousResults();
			if((taskResultList != null) && (taskResultList.size() > 0))
			{
				for(IExecutionTaskResultHandle taskResult : taskResultList)
				{
					IExecutionResult result = (IExecutionResult) getSubItemFromRepository(taskResult);
					if(result != null)
					{
						totalDuration += result.getEndTime() - result.getStartTime();
						if(result.getPausedDuration() > 0L)
						{
							totalDuration -= result.getPausedDuration();
						}
						totalPauseDuration += result.getPausedDuration();
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pausedTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pausedTime")))
		{
			// A rollup always emits its summed pause, even zero. A single result omits a zero
			// pause.
			if(er.isRollupResult())
			{
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"),
								totalPauseDuration);
			} else
			{
				long pausedTime = er.getPausedDuration();
				if(pausedTime != 0L)
				{
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "pausedTime"), pausedTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:totalRunTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalRunTime")))
		{
			if(er.isRollupResult())
			{
				// Total run time for a rollup is active time plus pause. In the example above this
				// is 140 + 20 = 160, not the span from the first start to the last end.
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
								totalDuration + totalPauseDuration);
			} else
			{
				long startTime = er.getStartTime();
				long endTime = er.getEndTime();
				// The value is written only when both timestamps were recorded. Example: start
				// 1000, end 5000 gives 4000.
				if((startTime != 0L) && (endTime != 0L))
				{
					long totalRunTime = endTime - startTime;
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalRunTime"),
									totalRunTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:actualRunTime")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:actualRunTime")))
		{
			if(er.isRollupResult())
			{
				testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"),
								totalDuration);
			} else
			{
				long startTime = er.getStartTime();
				long endTime = er.getEndTime();
				long pausedTime = er.getPausedDuration();
				// For a single result, actualRunTime is written only when a pause was recorded. A
				// result with start and end but no pause gets totalRunTime and no actualRunTime.
				// Example: 1000..5000 paused 500 gives 3500.
				if((startTime != 0L) && (endTime != 0L) && (pausedTime != 0L))
				{
					long actualRunTime = (endTime - startTime) - pausedTime;
					testresult.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "actualRunTime"),
									actualRunTime);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isCurrent")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrent")))
		{
			ITestcaseExecutionRecordHandle tcerHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
			if(tcerHandle != null)
			{
				ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) getSubItemFromRepository(tcerHandle);
				if(tcer != null)
				{
					// isCurrent is emitted only when the execution record exists and has a current
					// result. The comparison is by item id, so any state of this result counts as
					// current.
					IExecutionResultHandle curERHandle = tcer.getCurrentResult(itemSvc);
					if(curERHandle != null)
					{
						Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrent");
						testresult.addLiteral(property,
										er.getItemId().equals(curERHandle.getItemId()));
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isCurrentForBuild")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isCurrentForBuild")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isCurrentForBuild");
			testresult.addLiteral(property, er.isCurrentForBuild());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isRollup")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isRollup")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isRollup");
			testresult.addLiteral(property, er.isRollupResult());
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:stepResultsUpdateStatus")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:stepResultsUpdateStatus")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "stepResultsUpdateStatus");
			String stepResultUpdateStatusUrl = resolveStepResultUpdateStatusUrl(er.getStepResultsUpdateStatus());
			Resource stepResultUpdateStatusResource = model.createResource(stepResultUpdateStatusUrl);
			testresult.addProperty(property, stepResultUpdateStatusResource);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:numberOfIterations")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:numberOfIterations")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "numberOfIterations");
			testresult.addLiteral(property, er.getIterations());
		}
		// The log is read only when a log content item exists. It is written only if the text read
		// from it is set.
		if((((propertyList == null) || (propertyList.isEmpty()) || (propertyList.hasProperty("rqm_qm:log"))) && ((select == null)
						|| (select.isEmpty()) || (select.hasProperty("rqm_qm:log")))) && (er.getLog() != null))
		{
			String logContent = makeContentReader().readAsString(er.getLog());
			if(isSet(logContent))
			{
				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "log");
				testresult.addLiteral(property, logContent);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsAttempted")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsAttempted")))
		{
			// pointsAttempted is written on its own and is not part of totalPoints.
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsAttempted");
			testresult.addLiteral(property, er.getPointsAttempted());
		}
		// The point counts are read outside their filters because totalPoints always needs all
		// seven, even when a single count is not requested.
		int pointsBlocked = er.getPointsBlocked();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsBlocked")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsBlocked")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsBlocked");
			testresult.addLiteral(property, pointsBlocked);
		}
		int pointsFailed = er.getPointsFailed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsFailed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsFailed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsFailed");
			testresult.addLiteral(property, pointsFailed);
		}
		int pointsInconclusive = er.getPointsInconclusive();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsInconclusive")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsInconclusive")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsInconclusive");
			testresult.addLiteral(property, pointsInconclusive);
		}
		int pointsPassed = er.getPointsPassed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPassed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPassed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPassed");
			testresult.addLiteral(property, pointsPassed);
		}
		int pointsDeferred = er.getPointsDeferred();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsDeferred")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsDeferred")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsDeferred");
			testresult.addLiteral(property, pointsDeferred);
		}
		int pointsSkipped = er.getPointsSkipped();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsSkipped")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsSkipped")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsSkipped");
			testresult.addLiteral(property, pointsSkipped);
		}
		int pointsPermFailed = er.getPointsPermFailed();
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:pointsPermFailed")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:pointsPermFailed")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "pointsPermFailed");
			testresult.addLiteral(property, pointsPermFailed);
		}
		// totalPoints is the sum of the seven outcome counts. For example, blocked 3, failed 1,
		// passed 6 and the rest 0 gives 10.
		int totalPoints = pointsBlocked + pointsFailed + pointsInconclusive + pointsPassed + pointsDeferred + pointsSkipped +
						pointsPermFailed;
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:totalPoints")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:totalPoints")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "totalPoints");
			testresult.addLiteral(property, totalPoints);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:containsStepResult")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:containsStepResult")))
		{
			List<IExecutionElementResultHandle> stepResultHandles = er.getStepResults();
			if((stepResultHandles != null) && (stepResultHandles.size() > 0))
			{
				// One containsStepResult link is added per step result handle. The links are built
				// from item ids, so the step items are not loaded.
				for(IExecutionElementResultHandle stepResultHandle : stepResultHandles)
				{
					String stepResultUri = oslcService.createResourceUri(uri
									.getProjectAreaHandle(), IExecutionElementResult.ITEM_TYPE, stepResultHandle.getItemId()).toString();

					Resource stepResultResource = model.createResource(stepResultUri.toString());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "containsStepResult");
					testresult.addProperty(property, stepResultResource);
				}
			}

		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testcaseWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testcaseWorkflowState")))
		{
			addWorkflowStateProperty("rqm_process:testcaseWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testcaseWorkflowState", er.getHistoricalTestCaseWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTCASE, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testplanWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testplanWorkflowState")))
		{
			addWorkflowStateProperty("rqm_process:testplanWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testplanWorkflowState", er.getHistoricalTestPlanWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTPLAN, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_process:testscriptWorkflowState")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_process:testscriptWorkflowState")))
		{
			addWorkflowStateProperty("rqm_process:testscriptWorkflowState", "http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
							"testscriptWorkflowState", er.getHistoricalTestScriptWorkflowStateId(), testresult, uri,
							IWorkflowService.WorkflowType.TESTSCRIPT, integrationSvc, workflowService, processService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testedBy")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:testedBy")))
		{
			List<IContributorHandle> testers = er.getTestedBy();
			if((testers != null) && (testers.size() > 0))
			{
				// One testedBy statement is added per contributor in list order.
				for(IContributorHandle testerHandle : testers)
				{
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testedBy");
					String targetUriStr = contribSvc.getURIForContributor(testerHandle);
					Resource testerResource = model.createResource(targetUriStr);
					testresult.addProperty(property, testerResource);
				}
			}
		}

		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:weight")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:weight")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "weight");
			testresult.addLiteral(property, er.getWeight());
		}
		addProjectAreaToResource(uri, testresult, processService);


		// The component is added only when isPLEEnabledInProjectArea was true for the project area
		// at the start.
		if(isFgcEnabled)
			addComponentToResource(uri, testresult, er);

		IProcessAreaHandle processAreaHandle = er.getProcessArea();
		// A team area is added only when the owning process area is a team area. Project areas are
		// covered by addProjectAreaToResource above.
		if(processAreaHandle.getItemType() == ITeamArea.ITEM_TYPE)
		{
			addTeamAreaToResource(uri, processAreaHandle, testresult, processService);
		}
		addFormalReviewToResource(er, uri, testresult, approvalSvc, oslcService, processService, contribSvc, itemSvc);
		addChannelToResource(er, uri, testresult, itemSvc, integrationSvc);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("oslc_qm:runsOnTestEnvironment")) &&
						(select == null || select.isEmpty() || select.hasProperty("oslc_qm:runsOnTestEnvironment")))
		{
			AssetConfigurationHandle configurationHandle = er.getConfiguration();
			// The result's own configuration wins. Without one, the execution record's
			// configuration is used, loading ewi here if the execution record block did not
			// already load it.
			if(configurationHandle == null)
			{

				if(ewi == null)
				{
					ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) er.getExecutionRecord();
					ewi = (ITestcaseExecutionRecord) getSubItemFromRepository(ewiHandle);
				}
				if(ewi != null)
					configurationHandle = ewi.getConfiguration();
			}
			if(configurationHandle != null)
			{
				AssetConfiguration env = (AssetConfiguration) getSubItemFromRepository(configurationHandle);
				if(env != null)
				{
					IOslcServiceUri testEnvUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
									TEST_ENVIRONMENT_ITEM_TYPE, env.getItemId());

					Resource configurationResource = model.createResource(testEnvUri.toString());
					Property property = model.createProperty("http://open-services.net/ns/qm#", "runsOnTestEnvironment");
					testresult.addProperty(property, configurationResource);
				}
			}
		}

		addCopiedFromAndCopiedRootProperties(er, er.getCopiedRoot(), er.getCopiedFrom(), testresult, uri,
						includeReifications, IExecutionResult.ITEM_TYPE, itemSvc, oslcService);
		addCustomAttributeToResource(er, uri, testresult, itemSvc);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:usesTestData")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:usesTestData")))
		{
			IDatapoolHandle datapoolHandle = er.getDatapool();
			if(datapoolHandle != null)
			{
				IDatapool datapool = (IDatapool) getSubItemFromRepository(datapoolHandle);
				if(datapool != null)
				{
					IOslcServiceUri testDataUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
									IDatapool.ITEM_TYPE, datapool.getItemId());

					Resource testDataResource = model.createResource(testDataUri.toString());
					Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "usesTestData");
					testresult.addProperty(property, testDataResource);
				}
			}
		}
		addESignatureToResource(er.getESignatureRecords(), uri, testresult, oslcService, processService);
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_auto:executedOnMachine")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_auto:executedOnMachine")))
		{
			LabResourceHandle lrHandle = er.getExecutedOn();
			if(lrHandle != null)
			{
				executedOn = (LabResource) getSubItemFromRepository(lrHandle);
			}

			if(executedOn != null)
			{
				// The lab resource URI is built from its internal id with no extra parameters.
				Map<String, String[]> emptyMap = Collections.emptyMap();
				IIntegrationServiceURI labResourceUri = integrationSvc
								.createInternalIdURI(uri.getProjectAreaHandle(), "labresource",
												executedOn.getInternalId(), emptyMap);

				String title = executedOn.getName();

				Resource labresourceResource = model.createResource(labResourceUri.toString());
				Property property = model.createProperty("http://galbenia.net/ns/auto/rqm#", "executedOnMachine");
				testresult.addProperty(property, labresourceResource);
				// The machine title is attached to the lab resource node itself, and only when the
				// name is not empty.
				if(!StringUtils.isEmpty(title))
				{
					labresourceResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"),
									title);
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:executionCustomProperty")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:executionCustomProperty")))
		{
			List<IPropertyEntry> properties = er.getProperties();
			if(properties != null)
			{
				for(int i = 0; i < properties.size(); i++)
				{
					IPropertyEntry property = properties.get(i);
					// Only PropertyEntryImpl entries are emitted, each as one "key=value" literal.
					// For example, key os and value linux give "os=linux". A null key or value
					// appears as the text "null" through String.valueOf and append.
					if(property instanceof PropertyEntryImpl)
					{
						PropertyEntryImpl entry = (PropertyEntryImpl) property;
						String propertyName = entry.getKey();
						String propertyValue = entry.getValue();
						Property prop = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionCustomProperty");
						testresult.addLiteral(prop, new StringBuilder(String.valueOf(propertyName)).append("=")
										.append(propertyValue).toString());
					}
				}
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:isLocked")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:isLocked")))
		{
			Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "isLocked");
			testresult.addLiteral(property, er.isLocked());
		}
		ITestPhaseHandle testphaseHandle = er.getPhase();
		if(testphaseHandle != null)
		{
			// The single phase is wrapped in an array because addTestScheduleToResource takes
			// several phases.
			ITestPhaseHandle[] phases = { testphaseHandle };
			addTestScheduleToResource(phases, uri, testresult, integrationSvc, contribSvc, itemSvc, processService,
							oslcService);
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:includedInTestSuiteResult")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:includedInTestSuiteResult")))
		{
			IExecutionResultGroup[] suiteResults = getExecutionResultGroup(er);
			if((suiteResults != null) && (suiteResults.length > 0))
			{
				// Only the first suite result is linked, even if the result belongs to several.
				IExecutionResultGroup suiteResult = suiteResults[0];
				IOslcLifecycleManager<?> testSuiteResultLifecycleManager = oslcService
								.getLifecycleManager(IExecutionResultGroup.ITEM_TYPE);
				IOslcProperty oslcProperty = propertyList.getProperty("rqm_qm:includedInTestSuiteResult");
				IOslcPropertyList nestedProperties = oslcProperty == null ? null : oslcProperty
								.getNestedProperties();
				IOslcProperty oslcSelect = select.getProperty("rqm_qm:includedInTestSuiteResult");
				IOslcPropertyList nestedSelects = oslcSelect == null ? null : oslcSelect
								.getNestedProperties();
				IOslcServiceUri ergUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
								IExecutionResultGroup.ITEM_TYPE, suiteResult.getItemId());
				Resource ergResource = null;
				// This follows the same link-or-inline rule as the other nested references.
				if((nestedProperties == null) && (nestedSelects == null))
				{
					ergResource = model.createResource(ergUri.toString());
				} else
				{
					ergUri.setPropertyList(nestedProperties);
					ergUri.setSelect(nestedSelects);
					ergResource = (Resource) testSuiteResultLifecycleManager.read(ergUri, includeReifications);
					model.add(ergResource.getModel());
				}

				Property property = model.createProperty("http://galbenia.net/ns/qm/rqm#", "includedInTestSuiteResult");
				testresult.addProperty(property, ergResource);
			}
		}
		if((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:richTextSection")) &&
						(select == null || select.isEmpty() || select.hasProperty("rqm_qm:richTextSection")))
		{
			List<ISection> sections = er.getSections();
			IOslcQmService qmService = (IOslcQmService) getService(IOslcQmService.class);

			// All sections, including the notes below, share one shape URI.
			String sectionShapeUri = createLocalResourceShapeUri(oslcService, uri, "RichTextSection");
			if((sections != null) && (!sections.isEmpty()))
			{
				for(ISection section : sections)
				{
					IContent content = section.getContent();
					if(content != null)
					{

						String stringContent = makeContentReader().readAsString(content);
						// Sections whose text exceeds the rich text size limit are left out
						// without any message.
						if(qmService.isRTEWithinSizeLimit(stringContent))
						{
							String sectionId = section.getId();

							// Pre- and post-condition sections get a fixed title and description.
							// Every other section uses its own name and description.
							if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePreCondition"))
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, "Pre-Condition",
												"Defines the items that must occur before you can begin executing this test case.  For example, another test case might have to complete before you can begin this particular test case.",
												stringContent,
												true, oslcService, processService);
							} else if(sectionId.equals("com.ibm.rqm.planning.editor.section.testCasePostCondition"))
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, "Post-Condition",
												"Defines what needs to occur after the test case has been completed.  You can highlight any cleanup items here or uninstall instructions.",
												stringContent, true, oslcService, processService);
							} else
							{
								addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
												sectionId, section.getName(), section.getDescription(),
												stringContent, true, oslcService, processService);
							}
						}
					}
				}
			}

			// The result notes are emitted as an extra rich text section with a fixed id. This
			// runs even when there are no sections, and the same size limit applies.
			if(er.getContent() != null)
			{
				IContent content = er.getContent();
				String stringContent = makeContentReader().readAsString(content);
				if(qmService.isRTEWithinSizeLimit(stringContent))
				{
					addRichTextSectionToResource(model, testresult, uri, sectionShapeUri,
									"com.ibm.rqm.execution.editor.section.tcResultNotes", "Notes",
									"Defines a detailed description for the test case result.", stringContent, true,
									oslcService, processService);
				}
			}
		}
		addVariableToResource(er, uri, testresult, integrationSvc, itemSvc, oslcService, processService);
		addAttachmentToResource(er.getAttachments(), uri, testresult, integrationSvc, itemSvc);
		addProjectAccessContextToResource(uri, testresult, processService);
		addScriptStepCountersToResource(uri, testresult, er.getScriptStepCount(),
						er.getScriptStepCountAttempted(),
						er.getScriptStepCountBlocked(),
						er.getScriptStepCountDeferred(),
						er.getScriptStepCountSkipped(), er.getScriptStepCountFailed(),
						er.getScriptStepCountInconclusive(), er.getScriptStepCountPassed(),
						er.getScriptStepCountPermFailed());

		// The elapsed time covers the whole build of this resource, including any nested reads.
		if(PerfLog.isOslcEnabled())
		{
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.getConceptResource",
							System.currentTimeMillis() - start);
		}
		return testresult;
	}

	/**
	 * Adds a rich text section resource, with its content, title and description, to the test result.
	 */
	private void addRichTextSectionToResource(final Model model, final Resource testresult, final IOslcServiceUri uri,
					final String sectionShapeUri, final String sectionId, final String sectionName,
					final String sectionDescription, final String stringContent, final boolean isReadOnly,
					final IOslcService oslcService, final IProcessServerService processService) throws TeamRepositoryException
	{
		String sectionUri = createLocalResourceUri(uri, sectionId);
		Resource sectionResource = model.createResource(sectionUri);
		sectionResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#RichTextSection"));
		sectionResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"),
						model.createResource(sectionShapeUri));
		addServiceProvider(sectionResource, uri, oslcService);
		addProjectAreaToResource(uri, sectionResource, processService);
		sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "identifier"), sectionId);

		sectionResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "readOnly"), isReadOnly);
		sectionResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", "content"), stringContent);
		testresult.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "richTextSection"), sectionResource);
		if (com.ibm.rqm.string.StringUtils.isSet(sectionName)){
			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "title"), sectionName);
		}
		if (com.ibm.rqm.string.StringUtils.isSet(sectionDescription)){
			sectionResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", "description"), sectionDescription);		}
	}

}
