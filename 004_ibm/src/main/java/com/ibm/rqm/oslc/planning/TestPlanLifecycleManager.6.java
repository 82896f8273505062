package com.ibm.rqm.oslc.planning;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.AbstractProcessEnabledLifecycleManager;
import com.ibm.rqm.oslc.ILinkListener;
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

public class TestPlanLifecycleManager extends AbstractProcessEnabledLifecycleManager implements ILinkListener
{

	/**
	 * Resolves the plan first, so a missing plan or versioned plan throws ItemNotFoundException
	 * instead of producing a URL.
	 */
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException
	{
		return createReportableResourceUrl(uri, getTestPlan(uri).getId());
	}

	/**
	 * helper
	 * 
	 * @param uri
	 * @return
	 * @throws TeamRepositoryException
	 */
	private ITestPlan getTestPlan(IOslcServiceUri uri) throws TeamRepositoryException
	{
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// obtain test plan handle from uri
		ITestPlanHandle tpHandle;
		IItemType itemType = uri.getItemType();
		// Item types are compared by reference. Any other type, including null, is treated as a
		// plain test plan id.
		if (itemType == IVersionedTestPlan.ITEM_TYPE)
		{
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = (IVersionedTestPlan) getItemFromRepository(vtpHandle);
			if (vtp == null)
			{
				throw new ItemNotFoundException(new StringBuilder("versionedtestplan not found with id ")
						.append(uri.getItemId()).toString());
			}

			tpHandle = vtp.getTestPlan();
			UUID tpStateId = vtp.getVersionStateId();
			// The plan handle takes the state recorded as the versioned plan's version state, not
			// the state id from the URI, so the fetch below reads the plan as of that version.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(tpHandle.getItemId(), tpStateId);
		}
		else
		{
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());
			IVersionedTestPlan vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
			if (vtp == null)
			{
				throw new ItemNotFoundException(new StringBuilder("versionedtestplan not found with id ")
						.append(uri.getItemId()).toString());
			}
			// The URI's state id is used only for the lookup. The returned handle always carries
			// the current version state of the versioned plan, so a URI naming an older state
			// still resolves to the current state.
			tpHandle = (ITestPlanHandle) TestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), vtp.getVersionStateId());
		}

		// then fetch complete stateTestPlan
		ITestPlan tp = null;
		try
		{
			// COMPLETE fetches every property. If the handle points at something that is not a
			// test plan, the ClassCastException is rethrown as a TeamRepositoryException so
			// callers handle one exception type.
			tp = (ITestPlan) itemService.fetchState(tpHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ClassCastException cce)
		{
			throw new TeamRepositoryException(cce);
		}

		if (tp != null)
		{
			return tp;
		}
		else
		{
			throw new ItemNotFoundException(new StringBuilder("testplan not found with id ").append(
					tpHandle.getItemId()).append(" with state ").append(tpHandle.getStateId()).toString());
		}
	}

	/**
	 * helper
	 * 
	 * @param uri
	 * @return
	 * @throws TeamRepositoryException
	 */
	private IVersionedTestPlan getVersionedTestPlan(IOslcServiceUri uri) throws OslcLifecycleOperationException,
			TeamRepositoryException
	{
		ITestPlanService testplanService = (ITestPlanService) getService(ITestPlanService.class);

		// obtain versioned test plan handle from uri
		IItemType itemType = uri.getItemType();
		IVersionedTestPlan vtp;
		if (itemType == IVersionedTestPlan.ITEM_TYPE)
		{
			IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
					.createItemHandle(uri.getItemId(), uri.getStateId());

			vtp = (IVersionedTestPlan) getItemFromRepository(vtpHandle);
		}
		else
		{
			ITestPlanHandle tpHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(uri.getItemId(), uri
					.getStateId());

			// Same lookup as in getTestPlan, but it returns the versioned plan itself instead of
			// the fetched plan state.
			vtp = testplanService.findVersionedTestPlanCurrentState(tpHandle, false);
		}

		if (vtp != null)
		{
			return vtp;
		}
		else
		{
			throw new ItemNotFoundException(new StringBuilder("testplan not found with id ").append(
					uri.getItemId()).toString());
		}
	}

	@Override
	protected String getDefaultTemplateId(IProjectAreaHandle projectArea, IItemType itemType)
			throws TeamRepositoryException
	{
		ITemplateRestService templateRestService = (ITemplateRestService) getService(ITemplateRestService.class);
		ITemplateRestService.GetDefaultParms parms = new ITemplateRestService.GetDefaultParms();
		// The default template is looked up for the test plan editor in the given project area.
		// The itemType argument is not consulted.
		parms.editorId = "com.ibm.rqm.planning.editor.testplan";
		parms.processAreaUUID = projectArea.getItemId().getUuidValue();
		TemplateDTO template = templateRestService.getDefaultTemplate(parms);
		return template.getItemId();
	}

	/**
	 * helper
	 * <p>
	 * Checks whether the given property may be set on a test plan: a fixed set
	 * of Dublin Core, QM, CALM, RQM, RQM process and Jazz process properties,
	 * every property in the RDF namespace, and custom attributes in the custom
	 * attribute namespace. On create, an unknown custom attribute that is not
	 * otherwise supported is added to the custom attribute set.
	 * 
	 * @param p
	 * @param isCreate
	 * @param customAttrPropsSet
	 * @param customAttributeNSPrefix
	 * @param customAttributeNS
	 * @return
	 */
	private boolean isValidProperty(Property p, boolean isCreate, Set<String> customAttrPropsSet,
			String customAttributeNSPrefix, String customAttributeNS)
	{
		// A property whose namespace matches no branch, or whose local name is not listed in its
		// namespace, stays invalid.
		boolean validProperty = false;

		String namespace = p.getNameSpace();
		String name = p.getLocalName();

		if ("http://purl.org/dc/terms/".equals(namespace))
		{
			if ("title".equals(name) || "description".equals(name)
					|| "contributor".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://open-services.net/ns/qm#".equals(namespace))
		{
			if ("relatedChangeRequest".equals(name)
					|| "usesTestCase".equals(name)
					|| "validatesRequirementCollection".equals(name)
					|| "runsOnTestEnvironment".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".equals(namespace))
		{
			if ("testsDevelopmentPlan".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace))
		{
			if ("category".equals(name) || "formalReview".equals(name)
					|| "copiedFrom".equals(name)
					|| "copiedRoot".equals(name)
					|| "eSignature".equals(name)
					|| "planningEffort".equals(name)
					|| "executionEffort".equals(name)
					|| "keyDate".equals(name) || "isLocked".equals(name)
					|| "objectiveStatus".equals(name)
					|| "richTextSection".equals(name)
					|| "platformCoverage".equals(name)
					|| "risk".equals(name) || "snapshot".equals(name)
					|| "testSchedule".equals(name)
					|| "containsTestSuite".equals(name)
					|| "attachment".equals(name) || "template".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/".equals(namespace))
		{
			if ("hasWorkflowState".equals(name)
					|| "hasPriority".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/ns/process#".equals(namespace))
		{
			if ("teamArea".equals(name) || "projectArea".equals(name))
			{
				validProperty = true;
			}
		}
		else if ("http://galbenia.net/ns/process#".equals(namespace))
		{
			if ("iteration".equals(name))
			{
				validProperty = true;
			}
		}
		// Default RDF Namespace
		else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace))
		{
			// Every property in the RDF namespace is accepted, for example rdf:type.
			validProperty = true;
		}
		// custom attribute namespace
		else if (customAttributeNS.equals(namespace))
		{
			// Custom attributes are keyed as prefix:localName. For example, prefix "ca" and local
			// name "size" give "ca:size", which must match the entries in customAttrPropsSet
			// exactly.
			StringBuilder fullPropName = new StringBuilder(customAttributeNSPrefix);
			fullPropName.append(":");
			fullPropName.append(name);

			if (customAttrPropsSet.contains(fullPropName.toString()))
			{
				validProperty = true;

			}
			else if (isCreate && !isSupportedProperty(fullPropName.toString()))
			{
				customAttrPropsSet.add(fullPropName.toString());
				validProperty = true;
			}
		}

		return validProperty;
	}

	/**
	 * @param uri1
	 * @param uri2
	 * @return true if uri1 and uri2 referenced the same resource
	 * @throws TeamRepositoryException
	 */
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException
	{
		if (uri1 == null || uri2 == null)
		{
			return false;
		}

		// direct same uri
		if (uri1.toString().equals(uri2.toString()))
		{
			return true;
		}

		// Each lookup can throw ItemNotFoundException, so comparing a URI for a deleted plan fails
		// instead of returning false.
		UUID id1 = getTestPlanId(uri1);
		UUID id2 = getTestPlanId(uri2);

		if (id1 == null || id2 == null)
		{
			return true;
		}
		else
		{
			return id1.equals(id2);
		}

	}

	private UUID getTestPlanId(IOslcServiceUri uri) throws TeamRepositoryException
	{
		if (uri == null)
		{
			return null;
		}
		if (IVersionedTestPlan.ITEM_TYPE.equals(uri.getItemType()))
		{
			// A versioned plan URI is mapped to the id of the test plan it versions, so a
			// versioned URI and a plan URI for the same plan compare equal.
			return getVersionedTestPlan(uri).getTestPlan().getItemId();
		}
		else if (ITestPlan.ITEM_TYPE.equals(uri.getItemType()))
		{
			return getTestPlan(uri).getItemId();
		}
		// Any URI that is neither a test plan nor a versioned test plan yields null.
		return null;
	}

	protected IOslcService getOslcService()
	{
		return (IOslcService) getService(IOslcQmService.class);
	}

	/**
	 * helper to calculate hours by unit type.
	 */
	private float computeEffortPersonHours(String effort, String unit)
	{
		// default hours unit (foundation unit in database)
		float effortPersonHours = Float.parseFloat(effort);
		// Conversion uses calendar hours, not working hours. For example, 2 PY gives 17520 hours,
		// 1.5 PM gives 1080 hours and 3 PD gives 72 hours. Any other unit, including "PH" or null,
		// leaves the number unchanged as hours. A non-numeric effort throws NumberFormatException.
		if ("PY".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 8760.0); // 24*365
		}
		else if ("PM".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 720.0); // 24*30
		}
		else if ("PD".equals(unit))
		{
			effortPersonHours = (float) (effortPersonHours * 24.0);
		}
		return effortPersonHours;
	}

	/**
	 * helper
	 * 
	 * @param vtp
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IOslcServiceUri> queryPlanTestSuites(IVersionedTestPlan vtp, IOslcService oslcService,
			IOslcServiceUri uri) throws TeamRepositoryException
	{
		// Returns early to skip the query when the plan has no suites. The returned empty list is
		// immutable.
		if (vtp.getTestSuites().isEmpty())
		{
			return Collections.emptyList();
		}

		List<IOslcServiceUri> testSuiteUriList = new ArrayList<IOslcServiceUri>();

		IQueryService qrySvc = (IQueryService) getService(IQueryService.class);

		BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel model = BaseVersionedTestPlanQueryModel.VersionedTestPlanQueryModel.ROOT;

		final IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		// Distinct ensures each suite id appears once even if the join yields repeated rows.
		dQry.distinct();
		dQry.select(new ISelectionElement[] { model.testSuites().itemId() });

		IPredicate predicate = model.itemId()._eq(dQry.newUUIDArg());
		// Archived suites are filtered out, so the result can be shorter than vtp.getTestSuites().
		predicate = predicate._and(model.testSuites().archived()._isFalse());
		dQry.filter(predicate);

		final Object[] args = new Object[] { vtp.getItemId() };

		// Results come in pages of 512 rows. Later pages are fetched with the token of the
		// previous page until hasNext is false.
		IDataQueryPage dPage = qrySvc.queryData(dQry, args, 512);
		while (dPage != null)
		{
			for (int i = 0; i < dPage.getSize(); i++)
			{
				final IDataRow row = dPage.getRow(i);
				UUID uuid = row.getUUID(0);

				// Suite URIs are built in the project area of the requesting URI, not the suite's
				// own area.
				IOslcServiceUri testSuiteUri = oslcService.createResourceUri(uri.getProjectAreaHandle(),
						IVersionedTestSuite.ITEM_TYPE, uuid);

				testSuiteUriList.add(testSuiteUri);
			}

			if (!dPage.hasNext())
			{
				dPage = null;
			}
			else
			{
				dPage = (IDataQueryPage) qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
			}

		}

		return testSuiteUriList;
	}

	/**
	 * helper
	 * 
	 * @param vtp
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IItemHandle> getExistingTestEnvironments(IVersionedTestPlan vtp, ILinkService linkService)
			throws TeamRepositoryException
	{
		List<IItemHandle> testEnvironmentList = new ArrayList<IItemHandle>();

		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		List<ILink> configurationLinks = Util.findLinksFrom(itemService, "com.ibm.rqm.planning.environments", vtp,
				linkService);
		for (ILink configuraitonLink : configurationLinks)
		{
			// Each link's target reference is resolved to an item handle. The list keeps the order
			// and any duplicates of the links.
			IItemHandle configurationHandle = (IItemHandle) configuraitonLink.getTargetRef().resolve();
			testEnvironmentList.add(configurationHandle);
		}

		return testEnvironmentList;
	}

	private UUID getParentIteration(Statement statement) throws TeamRepositoryException
	{
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		RDFNode rdfNode = statement.getObject();
		if (rdfNode.isURIResource())
		{
			String iterationUri = rdfNode.asResource().getURI();
			if (iterationUri != null)
			{
				IIteration iteration;
				try
				{
					// Takes the text after the last slash as the iteration UUID. A URI without a
					// slash is used whole. A trailing slash gives an empty string, and
					// UUID.valueOf then fails; that failure is caught below and only logged.
					int index = iterationUri.lastIndexOf("/") + 1;
					String uuid = iterationUri.substring(index, iterationUri.length());

					IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
							UUID.valueOf(uuid), null);
					iteration = (IIteration) RepositoryUtils.fetchItem(itemSvc, iterationHandle,
							IRepositoryItemService.COMPLETE);
					// Returns an id only when the fetched item really is an iteration.
					if (iteration != null && iteration.getItemType().equals(IIteration.ITEM_TYPE))
					{
						return iteration.getItemId();
					}
				}
				catch (Exception e)
				{
					// The URI does not resolve to an iteration
					getLog().warn(
							Messages.getClientString("LifecycleManagerInvalidIterationURL",
									new Object[] { iterationUri }), e);
				}
			}
			else
			{
				getLog().warn(
						Messages.getClientString("LifecycleManagerInvalidIterationURL", new Object[] { "NULL" }));
			}
		}
		// Returns null when the object is a literal or blank node, when the URI is null, or when
		// it does not resolve to an iteration.
		return null;
	}

	private boolean setEstimation(IOslcServiceUri uri, Model model, Resource testplan, IVersionedTestPlan vTestplan,
			ISizingService sizingService) throws TeamRepositoryException
	{
		boolean resourceChanged = false;

		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"planningEffort");
		Float planningEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);
		p = model.createProperty("http://galbenia.net/ns/qm/rqm#",
				"executionEffort");
		Float executionEffort = RdfUtils.getPropertyFloatValue(model, testplan, p);

		ISizingRecord sizingRecord = sizingService.findSizingRecordByArtifact(uri.getProjectAreaHandle(), vTestplan);
		boolean isCreated = false;
		// A sizing record is created only when the request supplies at least one effort value.
		// Otherwise, with no existing record, nothing is stored.
		if (sizingRecord == null && (planningEffort != null || executionEffort != null))
		{
			sizingRecord = sizingService.createSizingRecord(uri.getProjectAreaHandle(), vTestplan);
			isCreated = true;
		}

		// it's possible sizingRecord will initially be null but if planning or
		// execution are not set then still null i.e. no sizing information
		// exists
		if (sizingRecord != null)
		{
			// Changes go to a working copy, which is persisted only by the save below.
			ISizingRecord sizingRecordWorkingCopy = (ISizingRecord) sizingRecord.getWorkingCopy();

			// Unit and description are reset to "PH" on every update, so the effort values are
			// taken as person hours without conversion.
			sizingRecordWorkingCopy.setUnit("PH");
			sizingRecordWorkingCopy.setDescription("PH");

			if (planningEffort != null)
			{
				// Negative efforts are rejected with OslcInvalidXMLException before anything is
				// saved. Zero is accepted.
				if (planningEffort < 0)
				{
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				sizingRecordWorkingCopy.setEffort(planningEffort.toString());
				resourceChanged = true;
			}
			else
			{
				// A newly created record gets "0.0" for the effort the request did not supply. An
				// existing record keeps its stored value.
				if (isCreated)
				{
					sizingRecordWorkingCopy.setEffort("0.0");
				}
			}

			if (executionEffort != null)
			{
				// Negative execution effort is also rejected before saving.
				if (executionEffort < 0)
				{
					throw new OslcInvalidXMLException(Messages.getClientString("Integration_OslcService_23",
							new Object[] { "planningEffortPersonHours" }));
				}
				sizingRecordWorkingCopy.setEstimatedEffort(executionEffort.toString());
				resourceChanged = true;
			}
			else
			{
				if (isCreated)
				{
					sizingRecordWorkingCopy.setEstimatedEffort("0.0");
				}
			}

			// Save the sizing record if it was changed
			if (resourceChanged)
			{
				sizingService.save(sizingRecordWorkingCopy);
			}

		}
		// Reports whether any effort value was written, which lets callers know the plan's sizing
		// changed.
		return resourceChanged;
	}

}
