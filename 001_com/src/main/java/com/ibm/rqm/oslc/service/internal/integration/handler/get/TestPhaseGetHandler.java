/*
 * Serves test phases to an integration GET endpoint. getItem finds one phase by project area and
 * internal or external id, and runPagedQuery pages through phases under archive, snapshot,
 * modifiedSince and field filters. marshal turns each phase into a Testphase JAXB object, with the
 * title and dates taken from its iteration. Iteration rows are read either from the per-request
 * cache or by a direct repository fetch. The "Iteration" prefetch is handled here by createInfo,
 * getPredicate and getSelectionElements, which must agree on column order; other prefetch
 * properties go to the superclass. The filter bindings live in one static map, built on first use.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rqm.common.item.TransactionItemRepository;
import com.ibm.rqm.common.service.enhance.IVargsEnhancedRepositoryItemService;
import com.ibm.rqm.common.service.enhance.impl.EnhancedServiceFactory;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.ContributorIdDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.IntegrationServiceUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemNameUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.oslc.exception.IterationMismatchException;
import com.ibm.rqm.oslc.xml.build.TestPhaseTestPlanBuildManager;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseDetail;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel;
import com.ibm.rqm.rqmprocess.common.model.query.BaseTestPhaseQueryModel.TestPhaseQueryModel;
import com.ibm.rqm.xml.bind.AbstractTestphase;
import com.ibm.rqm.xml.bind.Testphase;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The handler works on ITestPhase items and produces Testphase JAXB objects; the test plan and
 * iteration it reports come from the phase's target test plan and iteration references.
 */
public class TestPhaseGetHandler extends AbstractGetHandler<Testphase> {

    // This is the property name of the iteration prefetch info (see prefetch, createInfo, getPredicate, getSelectionElements)
    private static final String PROPERTY_ITERATION = "Iteration";             //$NON-NLS-1$

	/**
	 * Consulted only in marshal when building the test plan throws IterationMismatchException;
	 * true means the test plan carried by the exception is still emitted, false means the testplan
	 * element is left out.
	 */
	private boolean shouldIncludeRemovedTestPlans() {
		return getBooleanConfigProperty("TestPhaseGetHandler.includeRemovedTestPlans"); //$NON-NLS-1$
	}

	private IRepositoryItemService getIRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	/**
	 * The repository service is wrapped twice, first for type checking and then for varargs calls,
	 * and the builder gets the outer wrapper; a new builder is made for each marshalled phase that
	 * has a target test plan.
	 */
	private TestPhaseTestPlanBuildManager newTestPlanBuildManager(ITestPhase testPhase, IIntegrationServiceURI uri, boolean includeVegaId) {
		EnhancedServiceFactory enhancedFactory = new EnhancedServiceFactory();
		IRepositoryItemService repoService = getIRepositoryItemService();
		repoService = enhancedFactory.enhanceWithTypeChecking(repoService);
		IVargsEnhancedRepositoryItemService service = enhancedFactory.enhanceWithVargs(repoService);
		return new TestPhaseTestPlanBuildManager(testPhase, uri, includeVegaId,
				getPublicRepositoryURL(),
				service);
	}

	/**
	 * Static, so every handler instance shares one map; volatile so the fully filled map assigned
	 * inside the lock is visible to threads that only run the unlocked null check.
	 */
	private static volatile HashMap<String , IPredicateBinding> predicateBindingMap = null;

	@Override
	protected HashMap <String, IPredicateBinding> getPredicateBindingMap()
	{
		// Double-checked locking: the first caller builds the map under the class lock with
		// services taken from its own instance, and later callers return the shared map without
		// locking.
		if (predicateBindingMap == null) {
			synchronized (TestPhaseGetHandler.class) {
				if (predicateBindingMap == null){
					TestPhaseQueryModel testPhaseQueryModel = TestPhaseQueryModel.ROOT;
					IContributorService contributorService = (IContributorService)getService(IContributorService.class);
					IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
					IProjectAliasService projectAliasService = (IProjectAliasService) getService(IProjectAliasService.class);

					// The map is filled in a local variable and published to the field only once
					// it is complete, so the unlocked outer check never sees a partly filled map.
					HashMap<String, IPredicateBinding> predicateBindingMap = new HashMap<String, IPredicateBinding>();
					// A phase's title is its iteration's name (marshal sets the title from
					// iterationInfo.name), so a title filter is matched against the iteration
					// name.
					predicateBindingMap.put (
							"title",	//$NON-NLS-1$
							new StringPredicateBinding (
									testPhaseQueryModel.iteration().name ()));

					// Both project area keys bind the same projectArea reference and differ only
					// in how the request value is turned into an item: by alias here, by item id
					// in an href below.
					predicateBindingMap.put (
							"projectArea/@alias",	//$NON-NLS-1$
							new SingleItemPredicateBinding (
									testPhaseQueryModel.projectArea (),
									new ProjectAreaAliasDeserializer (projectAliasService)));

					predicateBindingMap.put (
							"projectArea/@href",	//$NON-NLS-1$
							new SingleItemPredicateBinding (
									testPhaseQueryModel.projectArea (),
									new ItemOidUriDeserializer ()));

					predicateBindingMap.put (
							"owner",	//$NON-NLS-1$
							new SingleItemPredicateBinding (
									testPhaseQueryModel.owner (),
									new ContributorIdDeserializer (contributorService)));

					// Same owner reference as "owner", but the value goes through
					// ItemNameUriDeserializer, which wraps the contributor id deserializer.
					predicateBindingMap.put (
							"owner/@resource",	//$NON-NLS-1$
							new SingleItemPredicateBinding (
									testPhaseQueryModel.owner (),
									new ItemNameUriDeserializer (
											new ContributorIdDeserializer (contributorService))));

					// Matches the target test plan of the phase, with the href resolved through
					// the integration service.
					predicateBindingMap.put (
							"testplan/@href",	//$NON-NLS-1$
							new SingleItemPredicateBinding (
									testPhaseQueryModel.targetTestPlan (),
									new IntegrationServiceUriDeserializer (integrationService)));
					TestPhaseGetHandler.predicateBindingMap = predicateBindingMap;
				}
			}
		}
		return predicateBindingMap;
	}

    @Override
    protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate) throws TeamRepositoryException {
        // Abbreviated output skips the prefetch, so marshal reads each phase's iteration with a
        // separate fetch for the title.
        if (abbreviate)
            return Collections.emptyMap();

        Map<IItemType, Map<UUID, ItemInfo>> cacheMap = new HashMap<IItemType, Map<UUID, ItemInfo>>();

        // Three prefetches keyed by item type; "Iteration" is served by this class's overrides of
        // createInfo, getPredicate and getSelectionElements, while "Owner" and "Plan" go to the
        // superclass versions.
        cacheMap.put(IIteration.ITEM_TYPE, prefetch(handles, BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT, PROPERTY_ITERATION));
        cacheMap.put(IContributor.ITEM_TYPE, prefetch(handles, BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT, "Owner")); //$NON-NLS-1$
        cacheMap.put(IVersionedTestPlan.ITEM_TYPE, prefetch(handles, BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT, "Plan")); //$NON-NLS-1$

        return cacheMap;
    }

    @Override
    protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {
        ITestPhase testPhase = (ITestPhase)item;

		// The external id wins when it has non-blank text. Otherwise an id is built from the IRI
		// prefix, the resource type and the numeric id: for resource type "testphase" and id 12
		// the suffix is "testphase:12".
		String resourceId = testPhase.getExternalId();
		if (resourceId == null || resourceId.trim().isEmpty())
			resourceId = this.getIRIPrefix() + uri.getResourceType() + ":" + testPhase.getId(); //$NON-NLS-1$

		// The chosen id is resolved against the resource type of the request URI to give the
		// identifier URL.
		return uri.resolve(uri.getResourceType(), resourceId).toString(true);
    }

    @Override
	protected Testphase marshal(IItemHandle item, IIntegrationServiceURI uri, boolean abbreviate, IFields fields) throws TeamRepositoryException {

		IRepositoryItemService itemService = getIRepositoryItemService();
		// Only the exact metadata value "UUID" turns this on; it is passed to the test plan build
		// manager.
		boolean includeVegaId = "UUID".equals(uri.getMetadata()); //$NON-NLS-1$

		// A bare handle has no full state, so the item is fetched from the repository in that
		// case.
		ITestPhase testPhase = (ITestPhase)item.getFullState();
		if (testPhase == null)
			testPhase = (ITestPhase)RepositoryUtils.fetchItem(itemService, item);

		Testphase jaxbTestphase = new Testphase();

        // The title, start time, end time and iteration link below all read iterationInfo. If a
        // test phase has no iteration handle, iterationInfo stays null and those fields are
        // skipped.
        IterationInfo iterationInfo = null;
        IIterationHandle iterationHandle = testPhase.getIteration();
        if (iterationHandle != null) {
            // The cast relies on any cached entry for an iteration handle being an IterationInfo,
            // as createIterationInfo builds.
            iterationInfo = (IterationInfo)uri.getCachedItem(iterationHandle);
            if (iterationInfo == null) {
                try {
                    // Any exception from fetching the iteration or from building IterationInfo is
                    // rethrown as a TeamRepositoryException that names the phase id and the
                    // project area name.
                    IIteration iteration = (IIteration)RepositoryUtils.fetchItem(itemService, (IIterationHandle)testPhase.getIteration(), null);
                    iterationInfo = new IterationInfo(iteration.getItemId(), iteration.getName(), iteration.getStartDate(), iteration.getEndDate(), iteration.getDevelopmentLine().getItemId());
                } catch (Exception e) {
                    IProjectAreaHandle projectArea = uri.getProjectArea();
                    throw new TeamRepositoryException("An iteration for test phase " + testPhase.getId() + " in project area " + makeProjectAreaRepository().readNameProperty(projectArea) + " does not exist in the repository.", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }

		// A null fields object selects every field; otherwise only the named ones are written.
		if ((fields == null) || fields.select("identifier"))
			jaxbTestphase.setIdentifier(resolveIdentifierProperty(uri, testPhase));

        if (iterationInfo != null && ((fields == null) || fields.select("title")))
			jaxbTestphase.setTitle(iterationInfo.name);

		if ((fields == null) || fields.select("description"))
			jaxbTestphase.setDescription(testPhase.getDescription());

		if ((fields == null) || fields.select("updated"))
		{
			Date modified = testPhase.modified();
			if (modified != null)
			{
			    // Every date in this method goes through the same conversion, with the request's
			    // ETL mode flag.
			    XMLGregorianCalendar xmlModified = Util.getGregorianCalendar(modified, uri.isEtlMode());
				jaxbTestphase.setUpdated(xmlModified);
			}
		}

		// Abbreviated output stops after identifier, title, description and updated.
		if (!abbreviate)
		{
			if (iterationInfo != null && ((fields == null) || fields.select("starttime")))
			{
				Date start = iterationInfo.startDate;
				if (start != null)
				{
				    XMLGregorianCalendar xmlStart = Util.getGregorianCalendar(start, uri.isEtlMode());
					jaxbTestphase.setStarttime(xmlStart);
				}
			}

			if (iterationInfo != null && ((fields == null) || fields.select("endtime")))
			{
				Date end = iterationInfo.endDate;
				if (end != null)
				{
				    XMLGregorianCalendar xmlEnd = Util.getGregorianCalendar(end, uri.isEtlMode());
					jaxbTestphase.setEndtime(xmlEnd);
				}
			}

			if (iterationInfo != null && ((fields == null) || fields.select("iteration")))
            {
                // create iteration link
			    IProcessServerService processSvc = (IProcessServerService)getService(IProcessServerService.class);
                // The link needs only the iteration id, so a handle is made from the cached id
                // rather than from a fetched iteration.
                String iterationUrl = processSvc.getResourceURLForProcessItemHandle((IIterationHandle)IIteration.ITEM_TYPE.createItemHandle(iterationInfo.itemId, null));
    			AbstractTestphase.Iteration jaxbIteration = new AbstractTestphase.Iteration();
                jaxbIteration.setHref(iterationUrl);
                jaxbTestphase.setIteration(jaxbIteration);
            }

			if ((fields == null) || fields.select("owner"))
		    {
    			// Owner conversion is done by the superclass helper; this method only passes the
    			// owner handle.
    			jaxbTestphase.setOwner(utilGetJazzUser(uri, itemService, testPhase.getOwner()));
		    }

			if ((fields == null) || fields.select("custom1"))
            {
                jaxbTestphase.setCustom1(testPhase.getCustomField1());
            }

			if ((fields == null) || fields.select("custom2"))
            {
                jaxbTestphase.setCustom2(testPhase.getCustomField2());
            }

			if ((fields == null) || fields.select("custom3"))
            {
                jaxbTestphase.setCustom3(testPhase.getCustomField3());
            }

			if ((fields == null) || fields.select("expectedStartDate"))
			{
				Timestamp expectedStart = testPhase.getExpectedStartDate();

				if (expectedStart != null)
				{
				    XMLGregorianCalendar xmlExStart = Util.getGregorianCalendar(expectedStart, uri.isEtlMode());
	    			jaxbTestphase.setExpectedStartDate(xmlExStart);
				}
			}

			if ((fields == null) || fields.select("expectedEndDate"))
			{
				Timestamp expectedEnd = testPhase.getExpectedEndDate();

				if (expectedEnd != null)
				{
                    XMLGregorianCalendar xmlExEnd = Util.getGregorianCalendar(expectedEnd, uri.isEtlMode());
					jaxbTestphase.setExpectedEndDate(xmlExEnd);
				}
			}

			if ((fields == null) || fields.select("expectedDefects"))
			{
	    		// A value beyond int range wraps, e.g. 3000000000 becomes -1294967296.
	    		long expectedDefects = testPhase.getExpectedDefects();
				//Truncate long to int here.
	    		jaxbTestphase.setExpectedDefects((int)expectedDefects);
			}

			if ((fields == null) || fields.select("expectedTotalPoints"))
			{
				// Same narrowing as expectedDefects, with the same wrap for values beyond int
				// range.
				long expectedTotalPoints = testPhase.getExpectedTotalPoints();
				//Truncate long to int here.
				jaxbTestphase.setExpectedTotalPoints((int)expectedTotalPoints);
			}

			if ((fields == null) || fields.select("expectedValidityRate"))
			{
				int validityRate = testPhase.getExpectedValidityRate();
				jaxbTestphase.setExpectedValidityRate(validityRate);
			}

			if ((fields == null) || fields.select("testplan"))
			{
				// A phase with no target test plan gets no testplan element.
				IVersionedTestPlanHandle versionedTestPlanHandle = testPhase.getTargetTestPlan();
				if (versionedTestPlanHandle != null)
				{
					try {
						TestPhaseTestPlanBuildManager buildManager = newTestPlanBuildManager(testPhase, uri, includeVegaId);

						AbstractTestphase.Testplan testPlan = buildManager.build(versionedTestPlanHandle);
						jaxbTestphase.setTestplan(testPlan);
					} catch (IterationMismatchException e) {
						// The exception is not rethrown; when the config flag is false, the phase
						// is returned without a testplan element.
						if (shouldIncludeRemovedTestPlans())
						{
							jaxbTestphase.setTestplan(e.getTestPlan());
						}
					}
				}
			}

			if ((fields == null) || fields.select("detail"))
			{
    			List<ITestPhaseDetail> details = testPhase.getPhaseDetails();

    			// Entries are added to the list that getDetail returns, the usual JAXB pattern for
    			// repeated elements, so the phase is changed through that list.
    			List<AbstractTestphase.Detail> jaxbDetailList = jaxbTestphase.getDetail();

    			for (ITestPhaseDetail detail : details)
    			{
    				AbstractTestphase.Detail jaxbDetail = new AbstractTestphase.Detail();
    				jaxbDetail.setComment(detail.getComment());

    				Timestamp date = detail.getDate();

    				if (date != null)
    				{
    				    XMLGregorianCalendar xmlDate = Util.getGregorianCalendar(date, uri.isEtlMode());
    					jaxbDetail.setDate(xmlDate);
    				}

    				jaxbDetail.setPointsAttempted(detail.getPointsAttempted());
    				jaxbDetail.setPointsCompleted(detail.getPointsCompleted());

    				jaxbDetailList.add(jaxbDetail);
    			}
			}
		}

		return jaxbTestphase;
	}

	@Override
	public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
		IQueryService querySvc = (IQueryService)this.getService(IQueryService.class);

		BaseTestPhaseQueryModel.TestPhaseQueryModel queryModel = BaseTestPhaseQueryModel.TestPhaseQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);

		// Bind arguments are filled in the order they are created: the project area handle first,
		// then the id argument below.
		IPredicate predicate = queryModel.projectArea()._eq(query.newItemHandleArg());

		// Unless archived items are asked for, a phase whose iteration or target test plan is
		// archived is not found.
		if (!iuri.isIncludeArchived()) {
		    predicate = predicate._and(queryModel.iteration().archived()._isFalse());
            predicate = predicate._and(queryModel.targetTestPlan().archived()._isFalse());
		}

		// Slot 0 holds the project area and slot 1 the id, matching the two bind arguments.
		Object[] parameters = new Object[2];
		parameters[0] = iuri.getProjectAreaHandle();
		IItemHandle testphase = null;

		// A numeric internal id is matched against the id column; otherwise the URI id is matched
		// against the external id string.
		if (iuri.hasInternalId())
		{
			predicate = predicate._and(queryModel.id()._eq(query.newIntegerArg()));
			parameters[1] = Integer.valueOf(iuri.getInternalId());
		}
		else
		{
			predicate = predicate._and(queryModel.externalId()._eq(query.newStringArg()));
			parameters[1] = iuri.getId();
		}

		query.filter(predicate);
		query.distinct();

		// One row is fetched, but the result size is checked as well, so duplicate matches are
		// logged and the first row is returned.
		IItemQueryPage page = querySvc.queryItems(query, parameters, 1);
		int resultSize = page.getResultSize();
		if(resultSize > 0) {
			testphase = (IItemHandle)page.getItemHandles().get(0);

			if(resultSize > 1) {
				log.warn("expected to find exactly one test phase but found " + resultSize + " test phases for request URL " + iuri.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		else if (isSet(iuri.getId())) { // then maybe this entry has been entered but not saved yet
		    IRepositoryItemService repoService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		    ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);

		    TransactionItemRepository phaseCacheRepo = TransactionItemRepository.make(repoService, transactionService, ITestPhase.ITEM_TYPE);
		    if (phaseCacheRepo.isInContextOfWriteTransaction()) {
		        for (IItemHandle handle : phaseCacheRepo.findItemsPendingSave()) {
		            // Each pending item is fetched in full, so its external id can be compared.
		            ITestPhase phase = (ITestPhase)repoService.fetchItem(handle, IRepositoryItemService.COMPLETE);
		            if (iuri.getId().equals(phase.getExternalId())) { // found a match
		                testphase = phase;
		                break;
		            }
		        }
		    }
		}

		return testphase;
	}

    @Override
    public String getSubactionURLPart(IItemHandle resource) throws TeamRepositoryException {
        // Test phases have no subaction part in their URLs.
        return null;
    }

    @Override
    public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders, int maxPageSize, boolean includeArchived, boolean includeSnapshot, IFields fields)
            throws TeamRepositoryException {
    	TestPhaseQueryModel queryModel = TestPhaseQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);

		List<Object> parameters = new ArrayList<Object>();

		// A null filter means no project area qualified, and an empty page is returned without
		// querying.
		IPredicate predicate = resolveProjectAreasFilter(iuri, query, parameters, queryModel.projectArea());
		if (predicate == null) {
			return IItemQueryPage.EMPTY_RESULT;
		}

		// Only rows whose table type is "phase" are test phases.
		predicate = predicate._and(queryModel.tableType()._eq(TestPhaseGetHandler.TABLE_TYPE_PHASE));
		if(!includeSnapshot) {
			predicate = predicate._and(queryModel.targetTestPlan().snapshot()._isFalse());
		}

		// Unlike getItem, this also excludes phases that are archived themselves.
		if (!includeArchived) {
		    predicate = predicate._and(queryModel.iteration().archived()._isFalse());
            predicate = predicate._and(queryModel.targetTestPlan().archived()._isFalse());
            predicate = predicate._and(queryModel.archived()._isFalse());
		}

		// The modifiedSince value comes from the request headers map and is parsed by
		// Util.parseDate.
		String date_str = requestHeaders.get("modifiedSince"); //$NON-NLS-1$
		if(date_str != null)
		{
			try {
				// parse the date into a timestamp
				Timestamp ts = new Timestamp(Util.parseDate(date_str).getTime());

		        // Special rule here
		        // If the test plan has been archived, then we need to include the archived
		        // test plan if the modified date of the test plan is later than the modified filter.
		        IPredicate targetTestPlanIsArchivedAndModifiedPredicate =
		        		queryModel.targetTestPlan().archived()._isTrue()._and(
		    			queryModel.targetTestPlan().modified()._gt(query.newDateTimeArg()));
		        // The predicate has three date-time arguments, and all three are bound to the same
		        // timestamp, so the count of values must be three. A phase matches if it, its
		        // iteration, or its archived target test plan changed after that time.
		        parameters.add(ts);
		        predicate = predicate._and(
		                queryModel.modified()._gt(query.newDateTimeArg())._or(
		                queryModel.iteration().modified()._gt(query.newDateTimeArg()))._or(
		                targetTestPlanIsArchivedAndModifiedPredicate));

				parameters.add(ts);
				parameters.add(ts);
			} catch (IllegalArgumentException e) {
				// A header that cannot be parsed is logged and the exception is rethrown, so the
				// request fails rather than returning unfiltered results.
				this.log.warn("Cannot parse modifiedSince request parameter: " + date_str, e); //$NON-NLS-1$
				throw e;
			}
		}

		// Field filters run after the date filter, so their bind values are appended after the
		// three timestamps.
		predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);

        query.filter(predicate);

        sortQueryResults(iuri, query, queryModel, queryModel.projectArea());
        query.distinct();

		IQueryService qSvc = (IQueryService)getService(IQueryService.class);
		// Parameters are passed in the order they were added, which matches the order in which the
		// arguments were created.
		return qSvc.queryItems(query, parameters.toArray(), maxPageSize);
    }

    @Override
    public boolean isArchived(IItem item) throws TeamRepositoryException {
        IQueryService querySvc = (IQueryService)this.getService(IQueryService.class);
        TestPhaseQueryModel queryModel = TestPhaseQueryModel.ROOT;
        // A data query reads just two archive flags for the phase instead of loading items.
        IDataQuery dQry = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);

        dQry.filter(queryModel._eq(dQry.newItemHandleArg()));
        dQry.select(new ISelectionElement[] {queryModel.iteration().archived(), queryModel.targetTestPlan().archived() });

        IDataQueryPage dPage = querySvc.queryData(dQry, new Object[] {item}, 1);

        // The phase counts as archived when either its iteration or its target test plan is
        // archived; the phase's own archived flag is not read here.
        if (dPage.getResultSize() != 0) {
            IDataRow row = dPage.getRow(0);
            boolean iterationIsArchived = row.getBoolean(0);
            boolean planIsArchived = row.getBoolean(1);

            if (planIsArchived || iterationIsArchived) {
                return true;
            }

            return false;
        }

        // If the test phase isn't found it's archived
        return true;
    }

    @Override
    public boolean isPurged(IItem item) throws TeamRepositoryException {
        // Only the "purged" property of the target test plan is fetched, and the phase is reported
        // as purged exactly when that plan is.
        IVersionedTestPlan testPlan = (IVersionedTestPlan)RepositoryUtils.fetchItem(getIRepositoryItemService(), ((ITestPhase)item).getTargetTestPlan(), new String[]{"purged"}); //$NON-NLS-1$
        return testPlan.isPurged();
    }

    /**
     * Handles the iteration prefetch here; other properties go to the superclass.
     */
    @Override
    protected Map<UUID, ItemInfo> createInfo (
            IQueryModel model,
            IQueryService qrySvc,
            IDataQueryPage dPage,
            String prefetchProp) throws TeamRepositoryException {
        // Only the iteration prefetch is built here; the other properties use the superclass's row
        // handling.
        if (prefetchProp.equals(PROPERTY_ITERATION)) {
            return createIterationInfo(model, qrySvc, dPage);
        } else {
            return super.createInfo(model, qrySvc, dPage, prefetchProp);
        }
    }

    private Map<UUID, ItemInfo> createIterationInfo(
            IQueryModel model,
            IQueryService qrySvc,
            IDataQueryPage dPage) throws TeamRepositoryException {
        // Every row of every page is read. Further pages are fetched with the query token, 512
        // rows at a time, until hasNext is false.
        Map<UUID, ItemInfo> iterMap = new HashMap <UUID, ItemInfo>();
        while(true)
        {
            for(int i = 0; i < dPage.getSize(); i++) {
                IDataRow row = dPage.getRow(i);

                // Column positions must match getIterationSelectionElements: 0 item id, 1 name, 2
                // start date, 3 end date, 4 development line id.
                UUID itemId = row.getUUID(0);
                String name = row.getString(1);
                Timestamp startDate = row.getTimestamp(2);
                Timestamp endDate = row.getTimestamp(3);
                UUID developmentLineItemId = row.getUUID(4);

                iterMap.put (itemId, new IterationInfo(itemId, name, startDate, endDate, developmentLineItemId));
            }

            if (!dPage.hasNext()) {
                break;
            }

            dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
        }

        return iterMap;
    }

    /**
     * Handles the iteration prefetch here; other properties go to the superclass.
     */
    @Override
    protected IPredicate getPredicate (List<IItemHandle> handles, IQueryModel model, IDataQuery dQry, String prefetchProp, List<Object> queryParams) {
        if (prefetchProp.equals(PROPERTY_ITERATION)) {
            return getIterationPredicate(handles, dQry, model, queryParams);
        } else {
            return super.getPredicate(handles, model, dQry, prefetchProp, queryParams);
        }
    }

    private IPredicate getIterationPredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            BaseTestPhaseQueryModel.TestPhaseQueryModel tpModel = (BaseTestPhaseQueryModel.TestPhaseQueryModel)model;
            // Builds an IN-list on the iteration item id from the given handles, appending the
            // bind values to queryParams.
            return CommonUtils.getBoundInListUUIDPredicate(tpModel.iteration().itemId(), handles, queryParams, dQry);
        }

        // A model that is not the test phase model gives no predicate.
        return null;
    }

    /**
     * Adds the archive checks on iteration and target test plan to the owner predicate.
     */
    @Override
    protected IPredicate getContributorPredicate (List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            // The superclass owner predicate is narrowed to phases whose iteration and target test
            // plan are both unarchived; a null predicate from the superclass is returned
            // unchanged.
            IPredicate predicate = super.getContributorPredicate(handles, dQry, model, queryParams);
            if(predicate != null) {
                BaseTestPhaseQueryModel.TestPhaseQueryModel tpModel = (BaseTestPhaseQueryModel.TestPhaseQueryModel)model;
                predicate = predicate._and(tpModel.iteration().archived()._isFalse())._and(tpModel.targetTestPlan().archived()._isFalse());
            }
            return predicate;
        }

        return null;
    }

    protected IPredicate getPlanPredicate (List<IItemHandle> handles, IDataQuery dQry, IQueryModel model, List<Object> queryParams) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            BaseTestPhaseQueryModel.TestPhaseQueryModel tpModel = (BaseTestPhaseQueryModel.TestPhaseQueryModel)model;
            // Matches the given handles by the phase's own item id and requires both the iteration
            // and the target test plan to be unarchived.
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(tpModel.itemId(), handles, queryParams, dQry);
            return tpModel.iteration().archived()._isFalse()._and(inListPredicate)._and(tpModel.targetTestPlan().archived()._isFalse());
        }

        return null;
    }

    @Override
    protected ISelectionElement[] getSelectionElements(IQueryModel model, String prefetchProp) {
        if (prefetchProp.equals(PROPERTY_ITERATION)) {
            return getIterationSelectionElements(model);
        } else {
            return super.getSelectionElements(model, prefetchProp);
        }
    }

    private ISelectionElement[] getIterationSelectionElements (IQueryModel model) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            BaseTestPhaseQueryModel.TestPhaseQueryModel tpModel = (BaseTestPhaseQueryModel.TestPhaseQueryModel)model;
            // This order is the row layout that createIterationInfo reads by index; reordering one
            // without the other mixes up the fields.
            return new ISelectionElement[] {
                    tpModel.iteration().itemId(),
                    tpModel.iteration().name(),
                    tpModel.iteration().internalStartDate(),
                    tpModel.iteration().internalEndDate(),
                    tpModel.iteration().internalDevelopmentLine().itemId()
            };
        }

        return null;
    }

    @Override
    protected ISelectionElement[] getCreatorSelectionElements (IQueryModel model) {
        return super.getCreatorSelectionElements(model);
    }

    @Override
    protected ISelectionElement[] getOwnerSelectionElements (IQueryModel model) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            // The owner's contributor sub-model is passed to the superclass, so the selected owner
            // columns are taken relative to the contributor.
            BaseContributorQueryModel.ContributorQueryModel contributorModel = ((BaseTestPhaseQueryModel.TestPhaseQueryModel)model).owner();
            return super.getOwnerSelectionElements(contributorModel);
        }

        return null;
    }

    protected ISelectionElement[] getPlanSelectionElements (IQueryModel model) {
        if (model instanceof BaseTestPhaseQueryModel.TestPhaseQueryModel) {
            BaseTestPhaseQueryModel.TestPhaseQueryModel tpModel = (BaseTestPhaseQueryModel.TestPhaseQueryModel)model;
            // Selects the versioned plan id, the test plan's numeric id and the test plan's
            // external id, in that order.
            return new ISelectionElement[] {
                    tpModel.targetTestPlan().itemId(),
                    tpModel.targetTestPlan().testPlan().id(),
                    tpModel.targetTestPlan().testPlan().externalId()
            };
        }

        return null;
    }

    @Override
    public IItemType getItemType() {
        return ITestPhase.ITEM_TYPE;
    }

    /**
     * Used by runPagedQuery to keep only rows whose table type is "phase".
     */
    private static final String TABLE_TYPE_PHASE = "phase"; //$NON-NLS-1$

    @Override
    protected IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles, List<Object> queryArgs) throws TeamRepositoryException {
        TestPhaseQueryModel queryModel = TestPhaseQueryModel.ROOT;
        // Each result row pairs a phase id with its project area id, for the phases in
        // itemHandles.
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);

        query.select(queryModel.itemId());
        query.select(queryModel.projectArea().itemId());

        // The IN-list bind values are appended to queryArgs, which the caller must pass when it
        // runs the query.
        IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemHandles, queryArgs, query);

        query.filter(predicate);

        return query;
    }

	/**
	 * Used only to read the project area name for the error message in marshal.
	 */
	private ProjectAreaRepository makeProjectAreaRepository()
	{
		return ProjectAreaRepository.make(getIRepositoryItemService());
	}

	/**
	 * Holds the iteration fields that marshal needs: name, start and end dates, and development
	 * line id. itemId comes from ItemInfo, and start and end may be null.
	 */
	private class IterationInfo extends ItemInfo {
        public String name = null;
        public Date startDate = null;
        public Date endDate = null;
        public UUID developmentLineItemId = null;

        public IterationInfo(UUID itemId, String name, Date startDate, Date endDate, UUID developmentLineItemId) {
            // These checks run only when assertions are enabled; otherwise null values are stored
            // as given.
            assert (itemId != null);
            assert (name != null);
            assert (developmentLineItemId != null);
            this.itemId = itemId;
            this.name = name;
            this.startDate = startDate;
            this.endDate = endDate;
            this.developmentLineItemId = developmentLineItemId;
        }
    }
}
