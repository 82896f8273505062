/*
 * Builds, finds, ages and deletes TRS bases, which are snapshots of item states split into saved
 * pages. createBase goes through each registered contributor's item type and each
 * configuration/project-area pair. For each pair it runs the contributor's data query under that
 * configuration and packs distinct item states into pages of basePageSize items, saving each page
 * as it fills and saving the base last with its page size, item total and cutoff event. A static
 * AtomicBoolean allows one creation at a time and backs isBaseCreationRunning. getCurrentBase
 * picks the newest base, and the age checks and deletion use a cutoff of now minus the configured
 * lifetime in minutes.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsBasePage;
import com.ibm.rqm.history.common.ITrsBasePageHandle;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsBaseQueryModel;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrsBaseService extends AbstractService implements ITrsBaseService {
	
	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.process.deployment"); //$NON-NLS-1$
	private static final Class<TrsBaseService> CLAZZ = TrsBaseService.class;
	/**
	 * Separate log for detailed base-creation tracing; every call to it is guarded by
	 * isTraceEnabled, so the costly StringUtils.serialize calls only run when tracing is on.
	 */
	private static final Log trsBaseCreationLogger = LogFactory.getLog("trsBaseCreationLogger");

	static final String PROPERTY_BASE_PAGESIZE = "base.pagesize"; //$NON-NLS-1$
	static final int MAX_BASE_PAGE_SIZE = 10000;
	/**
	 * Items per saved page, shared by all instances; replaced from the base.pagesize property in
	 * configurationChanged.
	 */
	private static int basePageSize = 1000;

	static final String PROPERTY_BASE_LIFETIME = "base.lifetime"; //$NON-NLS-1$
	static final int MAX_BASE_LIFETIME = 7 * 24 * 60;
	/**
	 * Base lifetime in minutes, default 1440 (one day); replaced from the base.lifetime property
	 * in configurationChanged.
	 */
	private static int baseLifetime = 24 * 60;
	
	/**
	 * Both queries are built once at class load and reused by every call; only the expired query
	 * takes an argument.
	 */
	private static final IItemQuery CURRENT_BASE_QUERY = createCurrentBaseQuery();

	private static final IItemQuery EXPIRED_BASE_QUERY = createExpiredBaseQuery();

	private static IItemQuery createCurrentBaseQuery() {
		
		// Newest base first, only one result
		BaseTrsBaseQueryModel.TrsBaseQueryModel queryModel = BaseTrsBaseQueryModel.TrsBaseQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// Descending modification order with a result limit of 1 makes the single result the
		// newest base.
		query.orderByDsc(queryModel.modified());
		query.setResultLimit(1);
		query.distinct();
		return query;
	}

	private static IItemQuery createExpiredBaseQuery() {
		
		// Bases modified before the given date argument
		BaseTrsBaseQueryModel.TrsBaseQueryModel queryModel = BaseTrsBaseQueryModel.TrsBaseQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// The date argument is filled at run time by deleteExpiredBases with its expiration
		// timestamp.
		query.filter(queryModel.modified()._lt(query.newDateTimeArg()));
		query.distinct();
		return query;
	}

	/**
	 * Static, so the guard spans every instance of the service, not just one object.
	 */
	private static AtomicBoolean baseCreationIsRunning = new AtomicBoolean(false);
	
	@Override
	protected void activate() {
		super.activate();
		// The registry is started on activation because createBase reads its
		// item-type-to-contributor map.
		TrsBaseContributorRegistry.getInstance().start();
	}
	
	@Override
	public ITrsBaseHandle createBase(final Map<IConfiguration, IProjectAreaHandle> existingConfigurations, final ITrsChangeEventHandle event) throws TeamRepositoryException {
		logger.traceEntry(CLAZZ, "createBase"); //$NON-NLS-1$
		
		// A rejected caller throws before the try block, so its finally never clears the flag
		// still held by the creation already running.
		if( ! baseCreationIsRunning.compareAndSet(false, true)) throw new TeamRepositoryException(new InterruptedException());

		try {
			
			long startCreatingbase = System.currentTimeMillis();
	
			final IRepositoryItemService repoSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			final IServerQueryService serverQuerySvc = (IServerQueryService) getService(IServerQueryService.class);
			Map<IItemType, ITrsBaseContributor> baseContributorMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();
			// The base exists only in memory until every page has been saved; it is saved last so
			// it never records a page that failed to save.
			ITrsBase base = (ITrsBase) ITrsBase.ITEM_TYPE.createItem();
	
			// Page handles are appended to this list, obtained once, and the base is saved later
			// with whatever it holds; the code relies on it being the base's own list.
			List<ITrsBasePageHandle> basePages = base.getBasePages();
			
			ITrsBasePage basePage = (ITrsBasePage)  ITrsBasePage.ITEM_TYPE.createItem();
			// The handle is taken before the first save and appended to basePages only after the
			// save succeeds.
			ITrsBasePageHandle basePageHandle = (ITrsBasePageHandle) basePage.getItemHandle();
			
			// Cleared per item type, so a state already added is skipped only within the same
			// type, even when it comes back from several configurations.
			Set<String> stateIds = new HashSet<String>();
			// Never reset between types or configurations, so it drives both page rollover and the
			// total stored on the base.
			int totalItemCount = 0;
				
			long startSavingPage = System.currentTimeMillis();
			
			if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Cutoff event " + StringUtils.serialize(event) + " and configurations/project areas " + StringUtils.serialize(existingConfigurations));  //$NON-NLS-1$//$NON-NLS-2$
			
			for(Map.Entry<IItemType, ITrsBaseContributor> baseContributorEntry : baseContributorMap.entrySet()) {
				
				stateIds.clear();
				
				IItemType itemType = baseContributorEntry.getKey();
				ITrsBaseContributor baseContributor = baseContributorEntry.getValue();
	
				if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Item type " + StringUtils.serialize(itemType));  //$NON-NLS-1$
								
				for(IConfiguration configuration : existingConfigurations.keySet()) {
					
					IProjectAreaHandle projectArea = existingConfigurations.get(configuration);
					if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Configuration " + StringUtils.serialize(configuration) + " and project area " + StringUtils.serialize(projectArea));  //$NON-NLS-1$ //$NON-NLS-2$
					
					final IDataQuery query = baseContributor.getCurrentResourcesQueryByProject(itemType, projectArea);
					query.distinct();
					
					if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Data query " + StringUtils.serialize(query));  //$NON-NLS-1$
	
					// The query runs through runWithActiveConfiguration so it reads the data as
					// seen in this configuration, not the service's default one.
					IDataQueryResult queryResult = runWithActiveConfiguration(new Callable<IDataQueryResult>() {
						@Override
						public IDataQueryResult call() throws Exception {
	
							if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Current configuration " + StringUtils.serialize(getTeamServiceContext().getConfiguration()));  //$NON-NLS-1$
	
							long startQuery = System.currentTimeMillis();
							
							IDataQueryResult queryResult = serverQuerySvc.queryData(query, IQueryService.EMPTY_PARAMETERS);
	
							if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Executed data query in " + (System.currentTimeMillis() - startQuery) + " milliseconds");  //$NON-NLS-1$//$NON-NLS-2$
	
							return queryResult;
						}
					}, configuration);
							
					// Reset after the query so the page-save timing in the trace does not include
					// query time.
					startSavingPage = System.currentTimeMillis(); // reset
					
					try {
						int rowCount = 0;
						while(queryResult.hasNext()) {
							IDataRow row = queryResult.nextDataRow();
							rowCount++;
							if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Data query result data row #" + rowCount + " " + StringUtils.serialize(row));  //$NON-NLS-1$//$NON-NLS-2$ 
	
							// Column positions follow the contributor's query: item ID, project
							// area ID, state ID and item type.
							UUID itemId = row.getUUID(0);
							UUID projectAreaId = row.getUUID(1);
							UUID stateId = row.getUUID(2);
							IItemType type = row.getItemType(3);
	
							if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Data query result data row #" + rowCount + " Item ID " + StringUtils.serialize(itemId) + ", project area ID " + StringUtils.serialize(projectAreaId) + ", state ID " + StringUtils.serialize(stateId) + ", and type " + StringUtils.serialize(type));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
							// A row without an item ID adds nothing to the page; a warning naming
							// the configuration and item type is logged instead.
							if(itemId !=null ) {
								IItemHandle item = type.createItemHandle(itemId,stateId);
								// Is state not already in the page? 
								if(!stateIds.contains(stateId.getUuidValue())) { 
									if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Adding item handle " + StringUtils.serialize(item) + " to base page");  //$NON-NLS-1$ //$NON-NLS-2$
	
									stateIds.add(stateId.getUuidValue());
									// The items, project area IDs and configurations lists are
									// appended together, so entry i of each describes the same
									// row.
									basePage.getItems().add(item);
									basePage.getProjectAreaIds().add(projectAreaId);
									basePage.getConfigurations().add(stateId);
									totalItemCount++;
									if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Total item count " + totalItemCount + " of base page size " + basePageSize);  //$NON-NLS-1$ //$NON-NLS-2$
									// Rollover example: with a page size of 1000, the 1000th and
									// 2000th added items each trigger a save. Because the counter
									// is global, one page can hold items from several types and
									// configurations.
									if(totalItemCount % basePageSize == 0) {
										
										// If base page is full, save it
										
										if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Saving base page " + StringUtils.serialize(basePage));  //$NON-NLS-1$
			
										// The saved copy is assigned back, although the page is
										// replaced right after.
										basePage = (ITrsBasePage) TransactionUtils.saveItem(repoSvc,basePage);
	
										if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Created base page in " + (System.currentTimeMillis() - startSavingPage) + " milliseconds");  //$NON-NLS-1$//$NON-NLS-2$
										
										basePages.add(basePageHandle);
										
										// create new base page
	
										basePage = (ITrsBasePage)  ITrsBasePage.ITEM_TYPE.createItem();
										// The new page's handle is taken now, ready to be appended
										// when this page is saved.
										basePageHandle = (ITrsBasePageHandle) basePage.getItemHandle();
										
										startSavingPage = System.currentTimeMillis(); // reset
									}
								}
								else {
									if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("NOT adding item handle " + StringUtils.serialize(item) + " to base page");  //$NON-NLS-1$ //$NON-NLS-2$
								}						
							}
							else {
								LogUtils.warning("com.ibm.rqm.process.deployment", "CALM_TRS_MISSING_REFERENCE_WARNING", new Object[] { configuration.getName(), itemType.getNamespaceURI(), itemType.getName() });  //$NON-NLS-1$ //$NON-NLS-2$
							}
	
						}
					} finally {
						// The result is closed even when a row fails, before moving on to the next
						// configuration.
						queryResult.close();
					}
	
				}
	
			}
	
			if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Saving base page " + StringUtils.serialize(basePage));  //$NON-NLS-1$
				
			// The last page is always saved and holds the remainder: 2500 items with size 1000
			// give a final page of 500, and exactly 2000 items give an empty final page.
			basePage = (ITrsBasePage) TransactionUtils.saveItem(repoSvc,basePage);
	
			if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Created base page in " + (System.currentTimeMillis() - startSavingPage) + " milliseconds");  //$NON-NLS-1$//$NON-NLS-2$
			
			basePages.add(basePageHandle);
			
			// create base 
			
			base.setPageSize(basePageSize);
			base.setTotalItems(totalItemCount);
			base.setCutoffEntry(event);
			
			if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Saving base " + StringUtils.serialize(base));  //$NON-NLS-1$
	
			// Only the base handle from this save is returned; by this point all its pages are
			// stored.
			base = (ITrsBase) TransactionUtils.saveItem(repoSvc, base);
	
			if(trsBaseCreationLogger.isTraceEnabled()) trsBaseCreationLogger.trace("Created base in " + (System.currentTimeMillis() - startCreatingbase) + " milliseconds");  //$NON-NLS-1$ //$NON-NLS-2$
			
			logger.traceExit(CLAZZ, "createBase"); //$NON-NLS-1$
	
			return (ITrsBaseHandle) base.getItemHandle();

		} catch (Exception e) {
			// Every exception, including a TeamRepositoryException, is wrapped in a new
			// TeamRepositoryException.
			throw new TeamRepositoryException(e);
		} finally {
			// Releases the guard on both success and failure so the next creation can start.
			baseCreationIsRunning.compareAndSet(true,false);
		}
	}

	@Override
	public boolean isBaseCreationRunning() {
		// Lets callers such as the cleanup task skip work while a base is being built.
		return baseCreationIsRunning.get();
	}

	@Override
	public ITrsBaseHandle getCurrentBase() throws TeamRepositoryException {
		
		logger.traceEntry(CLAZZ, "getCurrentBase"); //$NON-NLS-1$
		long startFinding = System.currentTimeMillis();
		
		IServerQueryService serverQueryService = (IServerQueryService) getService(IServerQueryService.class);
		
		// Because the query orders by newest first with a limit of 1, the first handle is the
		// current base; null is returned when no base exists.
		IItemQueryResult itemQueryResult = serverQueryService.queryItems(CURRENT_BASE_QUERY, IQueryService.EMPTY_PARAMETERS);
		try {
			ITrsBaseHandle baseHandle = null;
			if (itemQueryResult.hasNext()) {
				baseHandle = (ITrsBaseHandle) itemQueryResult.nextHandle();
			}
			
			long endFinding = System.currentTimeMillis();
			logger.trace(CLAZZ, "getCurrentBase", "time spent:"+(endFinding-startFinding) + " milli seconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			logger.traceExit(CLAZZ, "getCurrentBase"); //$NON-NLS-1$

			return baseHandle;
			
		} finally {
			// Closed only if still open, on both the return and the exception path.
			if(!itemQueryResult.isClosed()){
				itemQueryResult.close();
			}
		}
	}

	private Timestamp getBaseExpirationTime() {
		// Example: the default 1440 minutes gives 86,400,000 ms, so the cutoff is now minus one
		// day.
		long maxage = (baseLifetime * 1000 * 60); //Convert from minutes to ms
		return new Timestamp(System.currentTimeMillis() - maxage);
	}

	@Override
	protected void configurationChanged() {
		logger.traceEntry(CLAZZ, "configurationChanged"); //$NON-NLS-1$		
		// The new values apply to the next page rollover and the next age check; both fields are
		// static, so every instance sees them.
		basePageSize = getIntegerConfigProperty(PROPERTY_BASE_PAGESIZE);
		baseLifetime = getIntegerConfigProperty(PROPERTY_BASE_LIFETIME);
		logger.traceExit(CLAZZ, "configurationChanged"); //$NON-NLS-1$		
	}

	@Override
	public boolean isBaseExpiredByMaximumAge(ITrsBaseHandle baseHandle) throws TeamRepositoryException {

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		Timestamp baseExpirationTime = getBaseExpirationTime();
		// The base is fetched in full only to read its modification date.
		ITrsBase base = (ITrsBase)repositoryItemService.fetchItem(baseHandle, IRepositoryItemService.COMPLETE);

		// Strictly before: a base modified exactly at the cutoff still counts as current.
		return base.modified().before(baseExpirationTime);
	}

	@Override
	public void deleteExpiredBasesByMaximumAge() throws TeamRepositoryException {

		// Uses the same lifetime cutoff as isBaseExpiredByMaximumAge, so a base judged expired
		// there is removed here.
		deleteExpiredBases(getBaseExpirationTime());
	}

	@Override
	public void deleteExpiredBases(final Timestamp expirationDate) throws TeamRepositoryException {
		
		logger.traceEntry(CLAZZ, "deleteExpiredBases"); //$NON-NLS-1$
		long startdeleting = System.currentTimeMillis();
		
		// All page and base deletions happen inside this single transaction runnable.
		runInTransaction(false,  new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				
				IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IServerQueryService serverQuerySvc = (IServerQueryService) getService(IServerQueryService.class);
				Object[] parmValues = { expirationDate };
				
				IItemQueryResult queryResult = serverQuerySvc.queryItems(EXPIRED_BASE_QUERY, parmValues);
				
				// Bases are fetched in full because their page handle lists are needed to delete
				// the pages.
				IItem[] bases = itemSvc.fetchItems(queryResult.toHandleArray(),IRepositoryItemService.COMPLETE);
				
				for(IItem base : bases){
					List<ITrsBasePageHandle> basePages = ((ITrsBase)base).getBasePages();
					
					// delete base pages
					for(ITrsBasePageHandle basePage : basePages){
						long startDeletingBasePage = System.currentTimeMillis();
						logger.trace(CLAZZ, "deleteExpiredBases", "deleting base page "+basePage.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
						itemSvc.deleteItemInTxn(basePage);
						long endDeletingBasePage = System.currentTimeMillis();
						logger.trace(CLAZZ, "deleteExpiredBases", "deleted base page "+basePage.getItemId()+", time spent:"+(endDeletingBasePage-startDeletingBasePage) + " milli seconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
					
					// delete base			
					logger.trace(CLAZZ, "deleteExpiredBases", "deleting base "+base.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
					long startDeletingBase = System.currentTimeMillis();
					itemSvc.deleteItemInTxn(base);
					long endDeletingBase = System.currentTimeMillis();
					logger.trace(CLAZZ, "deleteExpiredBases", "deleted base "+base.getItemId()+", time spent:"+(endDeletingBase-startDeletingBase) + " milli seconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				
				return null;
			}
		});

		long endDeleting = System.currentTimeMillis();
		logger.trace(CLAZZ, "deleteExpiredBases", "deleted expired bases, time spent:"+(endDeleting-startdeleting) + " milli seconds"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		logger.traceExit(CLAZZ, "deleteExpiredBases"); //$NON-NLS-1$
	}
}
