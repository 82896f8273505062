/*
 * Provides server-side storage, lookup and linking for build records. Each finder builds an item
 * query over the build record query model, usually restricted to one project area and, unless
 * asked otherwise, to unarchived records, then collects every result page. Saving assigns
 * defaults, an id and the context for new records, and enforces name uniqueness inside a
 * bucket-locked transaction before the saved record is indexed. Linking a build record to a work
 * item also refreshes latest-build links on the items reached through that work item's
 * blocking-defect links. A build definition's state comes from its unarchived record with the
 * latest end time.
 */
package com.ibm.rqm.buildintegration.service.internal;

import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.internal.registry.BuildProviderDefinitionRegistry;
import com.ibm.rqm.buildintegration.common.internal.registry.BuildStateDefinition;
import com.ibm.rqm.buildintegration.common.model.query.BaseBuildRecordQueryModel.BuildRecordQueryModel;
import com.ibm.rqm.buildintegration.common.service.IBuildRecordService;
import com.ibm.rqm.buildintegration.service.internal.query.BuildRecordArtifact;
import com.ibm.rqm.buildintegration.service.rest.internal.Messages;
import com.ibm.rqm.common.item.TransactionItemRepository;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService.GetOptionParameters;
import com.ibm.rqm.common.service.rest.IOptionRestService.ProjectCategory;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integrationprovider.service.internal.util.BuildRecordPurgeHandler;
import com.ibm.rqm.integrationprovider.service.internal.util.BuildRecordRestoreHandler;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.NameUniquenessUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.interop.common.IExternalProxy;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BuildRecordService extends TestArtifactCommon implements IBuildRecordService, IIdGeneratorService{
	/**
	 * Passed as the artifact type key when asking NameUniquenessUtils whether the name uniqueness
	 * constraint is active for build records.
	 */
	private static final String BUILD_RECORD_NAMEUNIQUENESS_CONSTANT = "BUILDRECORD"; //$NON-NLS-1$

	/*
	 * Return the query model of build records
	 */
	@Override
	public ISingleItemQueryModel getISingleItemQueryModel() {
		// The same root model is used by every query built in this class.
		return BuildRecordQueryModel.ROOT;
	}

	public IDistributedOperationService getCacheService() {
		return getService(IDistributedOperationService.class);
	}

	/*
	 * return the query to retrieve all build records.
	 */
	private static IItemQuery createAllBuildRecordQuery() {
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		// No filter is set, so this query matches every build record in every project area,
		// archived or not.
		return (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
	}

	
	/*
	 * return the query to retrieve all build records of the project area.
	 */
	private static IItemQuery createAllBuildRecordQuery(boolean includeArchived, IProjectAreaHandle projectArea) {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);		
		// A non-null id acts as an always-true base predicate, so the archived and project area
		// filters can be chained onto it with _and.
		IPredicate predicate = queryModel.id()._isNull()._not();
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		return query;
		
	}
	
	/*
	 * return the query to retrieve the build records of the project area by external id.
	 */
	private static IItemQuery createBuildRecordByExternalIdQuery(boolean includeArchived, IProjectAreaHandle projectArea) {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// The single string argument is bound positionally to the externalId passed by
		// findBuildRecordWithExternalId.
		IPredicate predicate = queryModel.externalId()._eq(query.newStringArg());
		
		query.filter(appendExcludePredicate(predicate,includeArchived)._and(projectAreaPredicate));
		
		return query;
		
	}
	
	/*
	 * return the query to retrieve a build record by id.  This will be used in findBuildRecordById
	 */
	private static IItemQuery createBuildRecordByIdQuery() {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// Unlike the overload below, this filter checks only the id, so a match can come from any
		// project area and may be archived.
		query.filter(queryModel.id()._eq(query.newIntegerArg()));
		
		return query;
		
	}
	
	
	/*
	 * return the query to retrieve a build record of the project area by id.  This will be used in findBuildRecordWithId
	 */
	private static IItemQuery createBuildRecordByIdQuery(boolean includeArchived, IProjectAreaHandle projectArea) {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);
		
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate predicate = queryModel.id()._eq(query.newIntegerArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
		
	}
	
	/*
	 * return the query to retrieve all build records of the project area whose name matches a pattern.  This will be used in findAllBuildRecordByName
	 */
	private static IItemQuery createBuildRecordByNameQuery(boolean includeArchived, IProjectAreaHandle projectArea) {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// The argument is used as a LIKE pattern, so the caller must supply any wildcards;
		// findAllBuildRecordByName wraps the name in '%'.
		IPredicate predicate =queryModel.name()._like(query.newStringArg());
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
		
	}
	
	/*
	 * return the query to retrieve all build records of the project area modified after a given time.  This will be used in findAllBuildRecordsByModifiedSince
	 */
	private static IItemQuery createAllBuildRecordByModifiedSinceQuery(boolean includeArchived, IProjectAreaHandle projectArea) {
		
		BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
		IPredicate projectAreaPredicate = queryModel.projectArea()._eq(projectArea);			
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// _gt makes the comparison strict, so a record modified exactly at the given time is not
		// returned.
		IPredicate predicate = queryModel.modified()._gt(query.newDateTimeArg());
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
		
	}


	/********************************************************************************
	 * FIND SERVICES
	 * These use the queries described above and are implemented using that query
	 ********************************************************************************/

	/*
	 * Find all build records.  The results are fetched page by page.
	 */
	@Override
	public IBuildRecord[] findAllBuildRecords() throws TeamRepositoryException
	{
		// Page size 512 only sets how many items each page holds; getAllItemsForPages still
		// gathers every page into one list.
		IItemQueryPage queryPage = getQueryService().queryItems(createAllBuildRecordQuery(), IQueryService.EMPTY_PARAMETERS, 512);
		
		List<IItem> results = getAllItemsForPages(queryPage);
		
		return results.toArray(new IBuildRecord[results.size()]);
		
	} 

	/*
	 * Find all build records in this project area.  The results are fetched page by page.
	 */
	@Override
	public IBuildRecord[] findAllBuildRecords(boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		
		// With Integer.MAX_VALUE as the page size, every match is requested in one page.
		IItemQueryPage page = getQueryService().queryItems(createAllBuildRecordQuery(archived, projectArea), IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE);
		List<IItem> results = getAllItemsForPages(page);
		
		return results.toArray(new IBuildRecord[results.size()]);
		
	}

	/*
	 * Find the build record with the specified external id, otherwise null.  If externalId is null, null is returned
	 */
	@Override
	public IBuildRecord findBuildRecordWithExternalId(String externalId, boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		// A null externalId skips the query altogether and falls through to return null.
		if(externalId != null)
		{
			IItemQueryPage page = getQueryService().queryItems(createBuildRecordByExternalIdQuery(archived, projectArea), new Object[] {externalId}, 1000);
			
			List<IItem> results = getAllItemsForPages(page);
			
			// No ordering is set on the query, so when several records share an external id, which
			// one comes first is not fixed here.
			if(results.size() > 0)
			{
				return (IBuildRecord)results.get(0);
			}
		}
		
		return null;		
	}

	/*
	 * look up a build record by id.  If none is found null is returned
	 */
	@Override
	public IBuildRecord findBuildRecordById(int id) throws TeamRepositoryException
	{
		// The id is boxed into the single parameter slot that matches the integer argument
		// declared in createBuildRecordByIdQuery.
		Object[] params = { id };
		IItemQueryPage queryPage = getQueryService().queryItems(createBuildRecordByIdQuery(), params, 512);
		
		List<IItem> results = getAllItemsForPages(queryPage);
		
		if(results.size() > 0)
		{
			return (IBuildRecord) results.get(0);
		}
		
		// check whether it is created within the same transaction
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		ITransactionService transactionService = getService(ITransactionService.class);
		TransactionItemRepository buildRecordCacheRepo =  TransactionItemRepository.make(rSvc, transactionService, IBuildRecord.ITEM_TYPE);
		// Outside a write transaction there are no pending saves to inspect and null is returned
		// directly.
		if (buildRecordCacheRepo.isInContextOfWriteTransaction()){
			List<IItemHandle> objectsPendingSave = buildRecordCacheRepo.findItemsPendingSave();
			for (IItemHandle iItemHandle : objectsPendingSave) {
				// Each pending handle is fetched completely just to compare its id, so the cost
				// grows with the number of build records pending save.
				IBuildRecord resolvedItem = (IBuildRecord)rSvc.fetchItem(iItemHandle, IRepositoryItemService.COMPLETE);
				if (resolvedItem.getId() == id) {
					return resolvedItem;
				}
			}
		}
		return null;		
	}

	/*
	 * look up a build record by id.  If none is found or id is 0, null is returned
	 */
	@Override
	public IBuildRecord findBuildRecordWithId(int id, boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException
	{
		
		// Zero is treated as no id, so it never reaches the query.
		if(id != 0)
		{
			IItemQueryPage page = getQueryService().queryItems(createBuildRecordByIdQuery(archived, projectArea), new Object[] {id}, 1000);
			
			List<IItem> results = getAllItemsForPages(page);
				
			if(results.size() > 0)
			{
				return (IBuildRecord) results.get(0);
			}
		
		}
		
		return null;

	}
	
	
	/*
	 * Search for all build records whose name contains the specified name.
	 */
	@Override
	public IBuildRecord[] findAllBuildRecordByName(String name, boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException 
	{

		if(name != null)
		{
			// For example, the name nightly becomes %nightly%, which matches both nightly-42 and
			// my nightly; the caller must filter for exact equality where that matters.
			IItemQueryPage page = getQueryService().queryItems(createBuildRecordByNameQuery(archived, projectArea), new Object[] {"%" + name + "%"}, 1000);

			List<IItem> results = getAllItemsForPages(page);

			return results.toArray(new IBuildRecord[results.size()]);

		}
		else
		{
			return findAllBuildRecords();
		}
	}
	
	/**
	 * Validate the value of newName to ensure that is unique in the project area projectArea
	 * based on whether the configuration requires uniqueness. For automatically generated
	 * build records a unique name is generated, otherwise an exception is thrown.
	 * 
	 * @param projectArea
	 * @param newName
	 * @param isAutomatic 
	 * @return
	 * @throws TeamRepositoryException
	 */
	private String validateNameUniqueness(IProjectAreaHandle projectArea, String newName, boolean isAutomatic)throws TeamRepositoryException{
		
		// Throws for a manual clash, or for an automatic one returns a generated unique name, and
		// otherwise returns newName unchanged.
		IArtifactNameUniquenessConfigService nameUService = getService(IArtifactNameUniquenessConfigService.class);
		// The project's append-id option is read again here so the check can be skipped for
		// automatic records whose names already carry the id suffix.
		boolean appendId = getAppendIdProjectOption(projectArea.getItemId());
		// The check runs only if the record is not both automatic and under the append-id option,
		// the project's constraint is active, and another record has exactly this name. For
		// example, an automatic record in a project with append-id on skips it, while a manual
		// record in the same project is still checked.
		if ((!appendId || !isAutomatic) &&
				NameUniquenessUtils.activeUniquessNameContraint(nameUService, projectArea, BUILD_RECORD_NAMEUNIQUENESS_CONSTANT) &&			// Is name uniqueness constraint active
				doesAnotherBuildRecordExistWithThisName(projectArea, newName))
		{
			if(!isAutomatic){
				// A manually created record with a clashing name is rejected rather than renamed.
				throw new TeamRepositoryException(Messages.getClientString("BuildIntegration_BuildIntegrationRestService_NameUniqueness_Error", new Object[] {newName}));
			}else{
				newName = generateUniqueBuildRecordName(projectArea, newName);
			}

		}
		return newName;

	}
	/**
	 * Verify on the server to see if there is a build record with the same name.
	 * 
	 * @param projectArea
	 * @param newName
	 * @return
	 * @throws TeamRepositoryException
	 */
	private boolean doesAnotherBuildRecordExistWithThisName(IProjectAreaHandle projectArea,String newName) throws TeamRepositoryException {

		// The lookup is a containment match ("%name%"), so only records whose name equals newName
		// exactly count as a clash.
		IBuildRecord[] records = findAllBuildRecordByName(newName, true, projectArea);
		// includeArchived is true in the lookup above, so archived records also count as name
		// clashes.
		if(records != null && records.length > 0)
		{
			for (IBuildRecord record : records) {
				if (newName.equals(record.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public IBuildRecord saveBuildRecord(final IBuildRecord buildRecord) throws TeamRepositoryException {
		
		// Need to keep track of this build created by the integration record.
		final boolean isAutomatic = buildRecord.isAutoGenerated();

		// Reset it before the save
		buildRecord.setAutoGenerated(false);
		
		//We first let to check new name is same as earlier name
		boolean nameIsSameAsBefore = false;
		
		//give default name if name string is not set.
		if(StringUtils.isNotSet(buildRecord.getName())){
			// An unset name is replaced with the localized default before the old-name comparison
			// and the uniqueness check, so both see the default.
			buildRecord.setName(Messages.getClientString("BuildIntegration_BuildRecordService_DefaultBuildRecordName"));
		}
			
		if(!buildRecord.isNewItem()){
			// Only the name property of the stored copy is fetched, which is all the comparison
			// below needs.
			IBuildRecordHandle oldStateBuildRecordHandle = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(buildRecord.getItemId(), null);
			IBuildRecord oldStateBuildRecord = (IBuildRecord)getItemService().fetchItem(oldStateBuildRecordHandle, new String[]{IBuildRecord.NAME_PROPERTY});
			// If the name is unchanged, the uniqueness check and the lock are skipped further
			// down.
			nameIsSameAsBefore = oldStateBuildRecord.getName().equals(buildRecord.getName());
		}else{
			// New records are given the public context and a freshly computed id here;
			// nameIsSameAsBefore stays false, so a new record always takes the locked, validated
			// save path.
			buildRecord.setContextId(IContext.PUBLIC);
			final int id = computeId();
			buildRecord.setId(id);
			
			// If name suffixed with ID is chosen in project option and build record was automatically generated then append name with id.
			if(isAutomatic && 
					getAppendIdProjectOption(buildRecord.getProjectArea().getItemId())){
				// The localized message is filled with the current name and the new id, which is
				// why the id must be assigned before this step.
				String name = Messages.getClientString("BuildIntegration_BuildRecordService_AppendID", new Object[] {buildRecord.getName(), Integer.valueOf(id)}); //$NON-NLS-1$
				buildRecord.setName(name);
			}
		}
		
		IBuildRecord record = null;

		// If Name is same as earlier, Nothing to worry, straight save
		if(nameIsSameAsBefore){
			// The name is unchanged, so no uniqueness check or lock is needed and the record is
			// saved directly.
			record = TransactionUtils.saveItem(getItemService(), buildRecord);
		}else{

			// The uniqueness check and the save run together in one runnable, so the name that was
			// checked is the name that gets saved. The lock arguments are evaluated before the
			// runnable runs, so they use the name before any rename.
			record = getService(IBucketLockService.class).runInTransactionS(new ITransactionRunnable<IBuildRecord>() {

				@Override
				public IBuildRecord run() throws TeamRepositoryException{
					
					// Validate if name is unique, if not then again generate a new name.
					String newName = validateNameUniqueness(buildRecord.getProjectArea(), buildRecord.getName(), isAutomatic);
					// The validated name may differ from the requested one when an automatic
					// record was renamed to avoid a clash.
					buildRecord.setName(newName);
					
					IBuildRecord savedRecord = TransactionUtils.saveItem(getItemService(), buildRecord);
					
					return savedRecord;
				}
			},
			buildRecord.getProjectArea(),
			IBuildRecord.ITEM_TYPE.getName(),
			buildRecord.getName());
		}
		
		// Every saved record, whichever path saved it, is indexed as a BuildRecordArtifact before
		// being returned.
		index(new BuildRecordArtifact(record,getItemService()));
		return record;
	}

	public IRepositoryItemService  getItemService() {
		return getService(IRepositoryItemService.class);
	}
	

	/**
	 * Returns true only when the APPEND_BUILD_ID project option exists and its value equals true,
	 * ignoring case.
	 */
	public boolean getAppendIdProjectOption(UUID projectAreaItemId) throws TeamRepositoryException{
		IOptionRestService optSvc = (IOptionRestService)getService(IOptionRestService.class);
		GetOptionParameters params = new GetOptionParameters();
		params.projectAreaItemId = projectAreaItemId;
		params.category = ProjectCategory.APPEND_BUILD_ID.name();			
		IOption option = optSvc.getProjectOption(params);
		// For example, TRUE or True gives true, while yes, false or a missing option give false.
		if(option != null && !option.getValue().equals("") && option.getValue().toLowerCase().equals("true")){ //$NON-NLS-1$
			 return true;
		}else {
			return false;
		}
			
	}
	
	

	private String generateUniqueBuildRecordName(IProjectAreaHandle projectArea, String oldName) throws TeamRepositoryException{
		// Takes the query model, the project area and name attributes, and the query and item
		// services, so the generated name is checked against existing build record names in the
		// same project area.
		return NameUniquenessUtils.generateUniqueName(BuildRecordQueryModel.ROOT, BuildRecordQueryModel.ROOT.projectArea(), BuildRecordQueryModel.ROOT.name(), getService(IServerQueryService.class),
				getService(IRepositoryItemService.class), projectArea, oldName, IBuildRecord.ITEM_TYPE);
	}

	/**
	 * Selects the highest build record id over all build records, with no project area or archived
	 * filter.
	 */
	@Override
	protected IDataQuery getMaxIdQuery() {
		BuildRecordQueryModel model = BuildRecordQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.id()));
		return query;
	}

	
	/**
	 * Shared by every project-scoped query builder, so a false includeArchived always adds an
	 * archived == false condition and true adds nothing.
	 */
	private static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived) {
		if(!includeArchived){
			IPredicate excludeArchivedPredicate = BuildRecordQueryModel.ROOT.archived()._eq(false);
			return predicate._and(excludeArchivedPredicate);
		} else {
			return predicate;
		}
	}

	/**
	 * Converts the Date to a Timestamp to fill the date-time argument of the modified-since query,
	 * and requests every match in one page.
	 */
	@Override
	public IBuildRecord[] findAllBuildRecordsByModifiedSince(Date date ,boolean archived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IItemQueryPage page= getQueryService().queryItems(createAllBuildRecordByModifiedSinceQuery(archived, projectArea), new Object[] {new Timestamp(date.getTime())}, Integer.MAX_VALUE);
		
		List<IItem> results = getAllItemsForPages(page);
		
		return results.toArray(new IBuildRecord[results.size()]);
	}

	
	/**
	 * The blocking-defect propagation runs only when a new inclusion link is created; if the exact
	 * link already exists, the method returns early.
	 */
	@Override
	public void createLinkToWIProxy(IBuildRecord buildRecord,IExternalProxy workItemproxy) throws TeamRepositoryException {
		String linkType = "com.ibm.rqm.buildintegrration.linktype.wiincludedinbuild";
		// check if link exists already or not
		ILink foundLink = findExactLink(linkType, buildRecord, workItemproxy);
		if (foundLink == null) {
			createAuditableLink("com.ibm.rqm.buildintegrration.linktype.wiincludedinbuild", buildRecord, workItemproxy);
		}else
			return;
			
		// The blocking-defect links are searched with the work item proxy as their source, and
		// each target is given a latest-build link to this build record.
		ILinkType linkTypeBlockingDefect = ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.execution.linktype.ewiblockingdefect");
		Collection<ILink> blockingLinks = findLinks(workItemproxy, linkTypeBlockingDefect, ITestArtifactCommon.EndpointType.SOURCE);
		for (Iterator<ILink> iterator = blockingLinks.iterator(); iterator.hasNext();) {
			ILink link = iterator.next();
			Object object = link.getTargetRef().resolve();
			// Targets that do not resolve to an item handle are skipped.
			if(object instanceof IItemHandle){
				IItemHandle targetHandle = (IItemHandle)link.getTargetRef().resolve();
				linkTERWithLatestBuild(targetHandle, buildRecord);

			}
		}
	}
	

	/**
	 * Unlike the proxy variant, this one looks up and creates links through Util using the work
	 * item URI, but it keeps the same rule: blocking-defect targets are updated only when a new
	 * inclusion link was created.
	 */
	@Override
	public void createLinkToWIUri(IBuildRecord buildRecord, URI workItemUri) throws TeamRepositoryException {
		ILinkService linkService = getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IAuditEventService auditEventService = getService(IAuditEventService.class);
		
		List<ILink> existingLinks = Util.findLinks("com.ibm.rqm.buildintegrration.linktype.wiincludedinbuild", buildRecord, workItemUri, linkServiceLibrary);
		// If any link of this type already joins the record and the URI, nothing is created or
		// propagated.
		if(existingLinks.isEmpty()) {
			Util.createLink("com.ibm.rqm.buildintegrration.linktype.wiincludedinbuild", buildRecord, null, workItemUri, null, linkService, linkServiceLibrary, auditEventService);
			List<ILink> executionWorkItemLinks = Util.findLinksFrom("com.ibm.rqm.execution.linktype.ewiblockingdefect", workItemUri, linkServiceLibrary);
			for (ILink executionWorkItemLink : executionWorkItemLinks) {
				Object object = executionWorkItemLink.getTargetRef().resolve();			// ETER
				if(object instanceof IItemHandle){
					IItemHandle targetHandle = (IItemHandle)executionWorkItemLink.getTargetRef().resolve();
					linkTERWithLatestBuild(targetHandle, buildRecord);

				}
			}
		}
	}


	
	/**
	 * Link estContributingToWorkItem with bri as latest build of work item (estContributingToWorkItem.)
	 * @param estContributingToWorkItem
	 * @param bri
	 * @throws TeamRepositoryException 
	 */
	private void linkTERWithLatestBuild(IItemHandle estContributingToWorkItem, IBuildRecord bri) throws TeamRepositoryException {
		
		// Keeps at most one latest-build link from the given item to a build record, which the
		// rest of this method maintains.
		ILinkServiceLibrary linkServiceLib = getService(ILinkService.class).getServiceLibrary(ILinkServiceLibrary.class);
		IItemReference br = linkServiceLib.referenceFactory().createReferenceToItem(bri);
		IItemReference ewi = linkServiceLib.referenceFactory().createReferenceToItem(estContributingToWorkItem);
		ILinkQueryPage linkPage =  linkServiceLib.findLinks("com.ibm.rqm.execution.linktype.latestbuildforter", ewi);
    	Collection<ILink> links = linkPage.getAllLinksFromHereOn();
    	
    	boolean createNew = true;
    	if(links != null && links.size() > 0) {
    		// Only the first existing link's target is examined, but the delete calls below remove
    		// all links found.
    		Object object = links.iterator().next().getTargetRef().resolve();
    		if(object instanceof IBuildRecordHandle) {
    			IBuildRecord buildRecord = (IBuildRecord) getItemService().fetchItem((IBuildRecordHandle)object, new String [] {IBuildRecord.ATT_START_TIME});
    			// If the linked build's start time is at or after bri's, the old links are deleted
    			// and a link to bri is created. If it is earlier, the links are kept and nothing
    			// is created. A target that is not a build record handle is always deleted and
    			// replaced.
    			if(buildRecord.getStartTime() >= bri.getStartTime())
    				linkServiceLib.deleteLinks(links);
    			else
    				createNew = false;
    		}else
    			linkServiceLib.deleteLinks(links);
    	}
    	if(createNew){
    		ILink link  = linkServiceLib.createLink("com.ibm.rqm.execution.linktype.latestbuildforter", ewi, br);
    		linkServiceLib.saveLink(link);
    		
    	}
	}
	
	/**
	 * Looks up a link that has the given type, target and source, returning it fully fetched or
	 * null if there is none.
	 */
	private ILink findExactLink(String linkType, IItemHandle buildRecord, IItemHandle workItemproxy) throws TeamRepositoryException {
		AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
		IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(model);
		// Parameters must be added in the same order as their args are declared: link type name,
		// then target item, then source UUID. The source arg is a UUID arg and receives the build
		// record's item id.
		List<Object> parameter = new ArrayList<Object>(5);
		IPredicate isLinkType = model.name()._eq(
				itemQuery.newStringArg());
		parameter.add(linkType);
		
		IPredicate isTarget =  model.targetRef().referencedItem()._eq(
				itemQuery.newItemHandleArg());
		parameter.add(workItemproxy);
		
		IPredicate isSource = null;					
		isSource = model.sourceRef().referencedItem()
				.itemId()._eq(itemQuery.newUUIDArg());
		
		parameter.add(buildRecord.getItemId());
		itemQuery.filter(isLinkType._and(isTarget)._and(isSource));

		IQueryService queryService = getService(IQueryService.class);
		// A page size of 1 is enough because only the existence of a first match is used.
		IItemQueryPage page = queryService.queryItems(itemQuery, parameter.toArray(), 1);
		List<IItemHandle> list = page.getItemHandles();
		ILink foundLink = null;
		if(!list.isEmpty()){
			IItemHandle handle = list.iterator().next();
			IRepositoryItemService itemService = getService(IRepositoryItemService.class);
			foundLink = (ILink)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);

		}
		return foundLink;
	}
	
	/**
	 * Feeds the array to an in-list query argument one UUID at a time; the counter lives in the
	 * returned object, so each returned source can be consumed only once.
	 */
	protected IInListValueSource<UUID> getInLargeListArgReference(final UUID[] uuids){
		return new IInListValueSource<UUID>(){

			int counter = 0;
			@Override
			public boolean hasNext() throws TeamRepositoryException {
				if(counter<uuids.length){
					return true;
				}else{
					return false;
				}
			}

			@Override
			public UUID next() throws TeamRepositoryException {
				// Calling next after hasNext has returned false indexes past the array and throws
				// ArrayIndexOutOfBoundsException.
				UUID result = uuids[counter];
				counter++;
				return result;
			}
			
		};
	}


	/**
	 * Returns the state of the definition's unarchived build record with the latest end time, or
	 * the unassigned build state when it has no records.
	 */
	@Override
	public BuildStateDefinition getStateInformation(IBuildDefinition buildDef)throws TeamRepositoryException {
		 List<IBuildRecordHandle> buildRecords = buildDef.getBuildRecords();
		 int nBR = buildRecords.size();
		 // With no build records there is nothing to query, so the unassigned state for the build
		 // provider type is returned at once.
		 if(nBR == 0){
			 String state = "com.ibm.buildintegration.common.states.unassigned";
			 String providerTypeId = "com.ibm.rqm.buildintegration.common.providerType.build";
			 return  BuildProviderDefinitionRegistry.getBuildStatusByStateid(state, providerTypeId);
		 }
		 UUID[] buildRecUUIDs = new UUID[nBR];
		 
			for(int i = 0; i<nBR;i++) {
				buildRecUUIDs[i] = buildRecords.get(i).getItemId();
			}

			BuildRecordQueryModel queryModel = BuildRecordQueryModel.ROOT;
			IPredicate searchPredicate = queryModel.archived()._isFalse();
			
			IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
			List<Object> queryParams = new ArrayList<Object>();
			
			// The in-list predicate binds the UUIDs into queryParams, so those parameters must be
			// passed to queryItems in the order they were added.
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), buildRecUUIDs, queryParams, query);
			searchPredicate = searchPredicate._and(inListPredicate);

			query.filter(searchPredicate);
			// Ordering by end time descending and asking for a page of one returns the record that
			// finished last. For example, if the definition has three records and one is archived,
			// the latest of the other two decides the state.
			query.orderByDsc(queryModel.endTime());
			query.distinct();
			
			IQueryService qSvc = getQueryService();
			//we just want first result in ordered list
			IItemQueryPage page = qSvc.queryItems(query, queryParams.toArray(), 1);
			List<IItemHandle> handles = page.getItemHandles();
		 // This case is reached when every record of the definition is archived, and it gets the
		 // same unassigned state as a definition with none.
		 if(handles.size()==0){
			 String state = "com.ibm.buildintegration.common.states.unassigned";
			 String providerTypeId = "com.ibm.rqm.buildintegration.common.providerType.build";
			 return  BuildProviderDefinitionRegistry.getBuildStatusByStateid(state, providerTypeId);
		 }
		 IItemHandle handle = handles.get(0);
		 IBuildRecord buildRec = (IBuildRecord) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		 
		 // The state definition is looked up with the record's own status and provider type, so
		 // the result can belong to a provider other than the plain build provider.
		 return  BuildProviderDefinitionRegistry.getBuildStatusByStateid(buildRec.getStatus(), buildRec.getProviderTypeId());
	}
	
	
	@Override
	public RestoreHandler<IBuildRecord> getRestoreHandler() {
		// A new handler bound to this service is created on each call; the raw cast adapts it to
		// the generic return type.
		final BuildRecordRestoreHandler handler = new BuildRecordRestoreHandler(this);
		return (RestoreHandler)handler;
	}
	@Override
	public PurgeHandler<IBuildRecord> getPurgeHandler() {
		// As with the restore handler, a new purge handler bound to this service is built on each
		// call and returned through a raw cast.
		final BuildRecordPurgeHandler handler = new BuildRecordPurgeHandler(this);
		return (PurgeHandler)handler;
	}

}
