package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.model.TestPlan;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestPlanQueryModel;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.process.common.ISizingRecord;
import com.ibm.rqm.process.common.service.ISizingService;
import com.ibm.rqm.template.common.service.ITemplateRestService;
import com.ibm.rqm.template.common.web.rest.dto.TemplateDTO;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager {

	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {

		// The reportable URL is built from the test plan's id, resolved through its versioned
		// state when the URI names a version.
		return createReportableResourceUrl(uri, getTestPlan(uri).getId());
	}

	private ITestPlan getTestPlan(IOslcServiceUri uri) throws TeamRepositoryException {
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestPlanHandle tpHandle;
		IItemType itemType = uri.getItemType();

		if (itemType == IVersionedTestPlan.ITEM_TYPE) {
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(
					uri.getItemId(), uri.getStateId());

			IVersionedTestPlan vtp;
			// A URI without a state id loads the latest versioned item; with one, that exact
			// historical state is loaded.
			if (uri.getStateId() == null) {
				vtp = (IVersionedTestPlan) itemService.fetchItem(vtpHandle, IRepositoryItemService.COMPLETE);
			} else {
				vtp = (IVersionedTestPlan) itemService.fetchState(vtpHandle, IRepositoryItemService.COMPLETE);
			}
			// Archived versions are treated the same as missing ones, so callers never resolve a
			// URI to an archived plan.
			if (vtp == null || vtp.isArchived()) {
				throw new ItemNotFoundException("versionedtestplan not found with id " + uri.getItemId());
			}
			tpHandle = vtp.getTestPlan();
			UUID tpStateId = vtp.getVersionStateId();
			// The handle is rebuilt so the test plan is fetched at the state this version
			// recorded, not at the plan's current state.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(tpHandle.getItemId(), tpStateId);

		} else {
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null) {
				throw new ItemNotFoundException("versionedtestplan not found with id " + uri.getItemId());
			}
			// Without a state in the URI this resolves to the state held by the current version,
			// so a plan handle always carries a state when it reaches fetchState below.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), vtp.getVersionStateId());
		}
		ITestPlan tp = null;
		try {
			// The fetched item is cast to a test plan; a handle that resolves to another type
			// surfaces as a repository exception rather than a ClassCastException.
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
	 * Returns the version a URI names: the exact or latest version for a versioned URI, or the
	 * current version for a plain test plan URI.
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
			// A plain test plan URI maps to the plan's current version.
			vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null) {
				throw new ItemNotFoundException("testplan not found with id " + uri.getItemId());
			}
		}
		return vtp;
	}

	@Override
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType)
			throws TeamRepositoryException {
		ITemplateRestService templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		// The default template is looked up for the test plan editor within the given project
		// area.
		parms.editorId = "com.ibm.rqm.planning.editor.testplan";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
			String customAttributeNSPrefix, String customAttributeNS) {
		boolean validProperty = false;
		String namespace = p.getNameSpace();
		String name = p.getLocalName();
		// Namespace and local name must both match; a known local name under any other namespace
		// is rejected unless it falls under the custom attribute namespace.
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
			if ("teamArea".equals(name) || "projectArea".equals(name)) {
				validProperty = true;
			}
		} else if ("http://galbenia.net/ns/process#".equals(namespace)) {
			if ("iteration".equals(name)) {
				validProperty = true;
			}
		} else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) {
			// Any rdf element or attribute is accepted
			validProperty = true;
		} else if (customAttributeNS.equals(namespace)) {
			// Custom attributes are matched by prefixed name, e.g. prefix "ca" and local name
			// "size" give "ca:size".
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

	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
		if (uri1 != null && uri2 != null) {
			// Identical URI strings short-circuit before any repository lookup; otherwise both
			// URIs are resolved to the underlying test plan id, so a test plan URI and a versioned
			// test plan URI can name the same plan.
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

	private UUID getTestPlanId(IOslcServiceUri uri) throws TeamRepositoryException {
		if (uri != null) {
			// Only test plan and versioned test plan URIs resolve to an id; any other item type
			// yields null.
			if (IVersionedTestPlan.ITEM_TYPE.equals(uri.getItemType())) {
				return getVersionedTestPlan(uri).getTestPlan().getItemId();
			} else if (ITestPlan.ITEM_TYPE.equals(uri.getItemType())) {
				return getTestPlan(uri).getItemId();
			}
		}
		return null;
	}

	protected IOslcService getOslcService() {
		return (IOslcService) getService(IOslcQmService.class);
	}

	private float computeEffortPersonHours(String effort, String unit) {
		// Unknown units, including "PH", leave the value as person hours. Example: "2" with "PD"
		// gives 48.0, and with "PM" gives 1440.0. A non-numeric effort throws
		// NumberFormatException.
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
		// Skips the query when the plan holds no suites at all.
		if (vtp.getTestSuites().isEmpty()) {
			return Collections.emptyList();
		}
		List<IOslcServiceUri> testSuiteUriList = new ArrayList<IOslcServiceUri>();
		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);
		BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel model = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;
		IDataQuery dQry = IDataQuery.FACTORY.newInstance(model);
		// Distinct rows so a suite appears once in the result even if the join repeats it.
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testSuites().itemId() });
		IPredicate predicate = model.itemId()._eq(dQry.newUUIDArg());
		// Archived suites are left out of the result even though they still count toward the
		// emptiness check above.
		predicate = predicate._and(model.testSuites().archived()._isFalse());
		dQry.filter(predicate);
		// Rows are fetched 512 at a time; the loop keeps following page tokens until no further
		// page exists.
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

	private List<IItemHandle> getExistingTestEnvironments(IVersionedTestPlan vtp, ILinkService linkService)
			throws TeamRepositoryException {
		List<IItemHandle> testEnvironmentList = new ArrayList<IItemHandle>();
		List<ILink> configurationLinks = Util.findLinksFrom("com.ibm.rqm.planning.environments", vtp, linkService);
		for (ILink configuraitonLink : configurationLinks) {
			// Each environment link's target reference is resolved to an item handle; links are
			// returned in the order the link lookup gives them.
			IItemHandle configurationHandle = (IItemHandle) configuraitonLink.getTargetRef().resolve();
			testEnvironmentList.add(configurationHandle);
		}
		return testEnvironmentList;
	}

	private UUID getParentIteration(Statement statement) throws TeamRepositoryException {

		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		RDFNode rdfNode = statement.getObject();

		// Literal or blank-node objects are ignored and return null without a warning.
		if (rdfNode.isURIResource()) {
			String iterationUri = rdfNode.asResource().getURI();
			if (iterationUri != null) {

				// The last path segment of the URI is the iteration's UUID

				try {
					// Everything after the last slash is taken as the UUID; a URI ending in a
					// slash yields an empty string, and parsing it throws, so the warning below is
					// logged and null is returned.
					int index = iterationUri.lastIndexOf("/") + 1; //$NON-NLS-1$
					String uuid = iterationUri.substring(index, iterationUri.length());
					IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
							UUID.valueOf(uuid), null);
					IIteration iteration = (IIteration) RepositoryUtils.fetchItem(itemSvc, iterationHandle,
							IRepositoryItemService.COMPLETE);
					// The fetched item's type is checked so a UUID belonging to some other item
					// kind is not taken as an iteration.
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

	private boolean setEstimation(IOslcServiceUri uri, Model model, Resource testplan, IVersionedTestPlan vTestplan,
			ISizingService sizingService) throws TeamRepositoryException {
		boolean resourceChanged = false;
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "planningEffort");
		Float planningEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "executionEffort");
		Float executionEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		ISizingRecord sizingRecord = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), vTestplan);
		boolean isCreated = false;
		// A sizing record is created only when the request actually carries an effort value;
		// otherwise an absent record stays absent.
		if (sizingRecord == null && (planningEffort != null || executionEffort != null)) {
			sizingRecord = sizingService.createSizingRecord(uri.getProjectAreaHandle(), vTestplan);
			isCreated = true;
		}
		if (sizingRecord != null) {
			ISizingRecord sizingRecordWorkingCopy = (ISizingRecord) sizingRecord.getWorkingCopy();
			// The record is always stored in person hours, so effort values from the request are
			// taken as hours as they stand.
			sizingRecordWorkingCopy.setUnit("PH");
			sizingRecordWorkingCopy.setDescription("PH");
			if (planningEffort != null) {
				// Negative effort is rejected as invalid input before anything is saved.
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
			// The record is saved only when the request supplied at least one effort value; a
			// newly created record with no effort values is never reached here because creation
			// needs one.
			if (resourceChanged) {
				sizingService.save(sizingRecordWorkingCopy);
			}

		}
		return resourceChanged;
	}

}
