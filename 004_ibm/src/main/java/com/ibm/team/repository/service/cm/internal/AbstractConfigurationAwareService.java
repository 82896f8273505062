package com.ibm.team.repository.service.cm.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.VersionTable;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.PLEEnablementCache;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.IPLEEnablementCacheProvider;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

/**
 * Parent of services marked as "configuration-aware".
 * 
 */
public abstract class AbstractConfigurationAwareService extends AbstractService {
	
	public static final String REPOSITORY_CONFIGURATION_MANAGEMENT_COMPONENT =
		"com.ibm.team.repository.vvc";

	protected JazzLog log;
	protected IRepositoryItemService repositoryItemService;
	protected IComponentService componentService;
	protected IComponentMetadataProviderManagerService cmpmService;
	protected IPLEEnablementCacheProvider pleEnablementCacheProvider;
    protected ICounterService counterService;

	@Override
	protected void activate() {
		super.activate();
		
		log = JazzLog.getLog(getClass());
		
		this.repositoryItemService = getService(IRepositoryItemService.class);
		this.componentService = getService(IComponentService.class);
		this.cmpmService = getService(IComponentMetadataProviderManagerService.class);
		this.pleEnablementCacheProvider = getService(IPLEEnablementCacheProvider.class);
	    this.counterService = getService(ICounterService.class);
	}
	
	@Override
	protected void deactivate() {
		this.log = null;

		this.repositoryItemService = null;
		this.componentService = null;
		this.cmpmService = null;
		this.pleEnablementCacheProvider = null;
		this.counterService = null;
		
		super.deactivate();
	}
	
	protected void trace(String format, Object... args) {
		if (log.isTraceEnabled()) {
			String logString = String.format(format, args);

			log.trace(logString);
		}
	}

	protected void debug(String format, Object... args) {
		if (log.isDebugEnabled()) {
			String logString = String.format(format, args);

			log.debug(logString);
		}
	}

	protected void debug(Throwable throwable, String format, Object... args) {
		if (log.isDebugEnabled()) {
			String logString = String.format(format, args);

			log.debug(logString, throwable);
		}
	}

	protected void info(String format, Object... args) {
		if (log.isInfoEnabled()) {
			String logString = String.format(format, args);

			log.info(logString);
		}
	}

	protected void warn(String format, Object... args) {
		if (log.isWarnEnabled()) {
			String logString = String.format(format, args);

			log.warn(logString);
		}
	}

	protected void error(String format, Object... args) {
		if (log.isErrorEnabled()) {
			String logString = String.format(format, args);

			log.error(logString);
		}
	}

	protected void error(Exception exception, String format, Object... args) {
		if (log.isErrorEnabled()) {
			String logString = String.format(format, args);

			log.error(logString, exception);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends IItem> T fetchItem(IItemHandle handle)
		throws TeamRepositoryException {

		T item = (T) repositoryItemService.fetchItem(handle, IRepositoryItemService.COMPLETE);

		return item;
	}

	protected <T extends IItem> T fetchItemOrNull(IItemHandle handle)
		throws TeamRepositoryException {

		T item;

		try {
			item = fetchItem(handle);
		} catch (ItemNotFoundException exception) {
			item = null;
		}

		return item;
	}

	/**
	 * Gathers the version-table maps from every component package in the order the component
	 * service returns them. A package whose provider has no such maps adds nothing.
	 */
	protected List<ItemTableMap> getAllTableMapsWithVersionTables() throws MappingException {
		List<ItemTableMap> itemTableMaps = new LinkedList<ItemTableMap>();

		// collect the table maps with version table from all the component metadata providers
		Collection<EPackage> packages = this.componentService.getComponentPackages();
		for (EPackage aPackage : packages) {
			IComponentMetadataProvider provider = this.cmpmService.getProviderForPackage(aPackage.getNsURI());
			itemTableMaps.addAll(provider.getAllTableMapsWithVersionTables());
		}
		
		return itemTableMaps;
	}

	/**
	 * Maps item type names to database ids for concrete classes only. A matched abstract class
	 * adds all its concrete subclasses. Returns null, not an empty list, when itemTypes is null or
	 * empty. Duplicate names in itemTypes can be counted twice and distort the early exit, so
	 * callers should pass unique names.
	 */
	protected List<Integer> getDbIdListForItemTypes(List<String> itemTypes) throws InternalRepositoryException {
		List<Integer> dbIds = null;
		if (itemTypes != null && !itemTypes.isEmpty()) {
			dbIds = new ArrayList<Integer>();
			Map<String, Integer> dbIdCounts = new HashMap<String, Integer>();
			// Both counters start at zero. Each abstract parent then contributes one to
			// PARENT_COUNT and one to CHILD_COUNT per concrete subclass it expands to.
			dbIdCounts.put(CHILD_COUNT, Integer.valueOf(0));
			dbIdCounts.put(PARENT_COUNT, Integer.valueOf(0));
		    for ( ItemTableMap tableMap : getAllTableMapsWithVersionTables()) {
		    	EClass eclass = tableMap.getItemClass();
		    	String className = eclass.getInstanceTypeName();
		    	boolean isAbstract = eclass.isAbstract();
		    	boolean parentMatched = itemTypes.contains(className);
	    		// A concrete class whose own name matches is added directly. A concrete class that
	    		// does not match is skipped, because only abstract maps are searched for subclass
	    		// matches.
	    		if (parentMatched && !isAbstract) {
	    			// Found parent match and it is not abstract.
	    			dbIds.add(ItemTypesToDBIDs.INSTANCE.getDBID(eclass));
	    		} else if (isAbstract) {
	    			boolean parentAdded = false;
	    			for( SubclassContributionMap subclassContribution: tableMap.getSubclassContributions()){
	    				EClass subClass = subclassContribution.getSubClass();
	    				String subClassName = subClass.getInstanceTypeName();
	    				// If we found a parent match or a subclass match then add dbid.  A parent match indicates all subclasses are considered.
	    				if (parentMatched || itemTypes.contains(subClassName)) {
	    					if (!subClass.isAbstract()) {
	    		    			// Found subclass match or a parent match and it is not abstract.
			    				dbIds.add(ItemTypesToDBIDs.INSTANCE.getDBID(subClass));

			    				// If parent matched then we need to count both parent and child
			    				// matches so our exit logic works properly.  Otherwise we are only
			    				// counting children.
			    				if(parentMatched) {
		    						//. This handling for counting has a flaw in that if a subclass also
		    						// matches an item type, then it will be counted twice.  Clients
									// should make sure that the items provided in the list are unique
			    					// in order to avoid problems.

		    						// The flaw also shows the limitation of this algorithm.  It
									// effectively assumes hierarchies are not multiply inherited.
									
		    						// The child counts represent the number of child item types that
									// have been matched.  The parent counts represent the number of
									// abstract classes we have found that are contributing subclasses
									// to the result set.  After enough entries have been found, the
									// length of the list length should match the sum of children and
									// parents (for each parent, there is at least one child).

									// We continue to look for other child types because maybe another
									// parent item type has other children that also need to be included.
	
									int currentValue = dbIdCounts.get(CHILD_COUNT);
				    				dbIdCounts.put(CHILD_COUNT, currentValue + 1);
				    				
				    				// Count parent contribution so we can exit with having considered
				    				// abstract classes.
				    				if(!parentAdded) {
					    				currentValue = dbIdCounts.get(PARENT_COUNT);
					    				dbIdCounts.put(PARENT_COUNT, currentValue + 1);
					    				
					    				// Count parent only once.
					    				parentAdded = true;
				    				}
			    				} else {
			    					// Exit condition for the case where parent was not encountered.
			    					// Exit if all the types have been encountered.
			    					if(dbIds.size() - dbIdCounts.get(CHILD_COUNT) + dbIdCounts.get(PARENT_COUNT) == itemTypes.size()) {
			    						break;
			    					}
			    				}
	    					}
	    				}
	    			}
	    		}
	    			
	    		// Exit if all the types have been encountered.
	    		if(dbIds.size() - dbIdCounts.get(CHILD_COUNT) + dbIdCounts.get(PARENT_COUNT) == itemTypes.size()) {
	    			break;
	    		}
		    }
		}
		return dbIds;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <I extends IItem, H extends IItemHandle>
		List<I> fetchItems(Collection<H> itemHandles) throws TeamRepositoryException {

		List<I> items = new ArrayList<I>(itemHandles.size());
		I[] theItems;
		IItemHandle[] theHandles = itemHandles.toArray(new IItemHandle[itemHandles.size()]);

		// Up to 2048 handles are fetched in a single call. Larger sets go through the iterator,
		// which fetches in batches, and both paths keep the handle order.
		if (itemHandles.size() <= 2048) {
			theItems = (I[]) repositoryItemService.fetchItems(theHandles, IRepositoryItemService.COMPLETE);
			for (IItem item : theItems) {
				items.add((I) item);
			}
		} else {
			IItemServiceIterator<I> iterator = ItemServiceIteratorFactory.INSTANCE.
				createFetchItemsIterator(repositoryItemService, theHandles, IRepositoryItemService.COMPLETE);

			while (iterator.hasNext()) {
				items.add(iterator.next());
			}
		}

		return items;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
    protected <I extends IAuditable, H extends IAuditableHandle> 
    	List<I> fetchStates(final Collection<H> stateHandles, IConfiguration configuration) throws TeamRepositoryException {

    	// Runs the fetch with the given configuration made active, so states are resolved in that
    	// configuration rather than the caller's current one.
    	List<I> result = runWithActiveConfiguration(new Callable<List<I>>() {

			@Override
            public List<I> call() throws Exception {
				return fetchStates(stateHandles);
            }}, configuration);

    	return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	protected <I extends IAuditable, H extends IAuditableHandle>
		List<I> fetchStates(Collection<H> stateHandles) throws TeamRepositoryException {

		List<I> items = new ArrayList<I>(stateHandles.size());
		I[] theItems;
		IAuditableHandle[] theHandles = stateHandles.toArray(new IAuditableHandle[stateHandles.size()]);

		// Same 2048 split as fetchItems: one call for small sets, the batching iterator for larger
		// ones.
		if (stateHandles.size() <= 2048) {
			theItems = (I[]) repositoryItemService.fetchStates(theHandles, IRepositoryItemService.COMPLETE);

			for (IItem item : theItems) {
				items.add((I) item);
			}
		} else {
			IItemServiceIterator<I> iterator = ItemServiceIteratorFactory.INSTANCE.
				createFetchStatesIterator(repositoryItemService, theHandles, IRepositoryItemService.COMPLETE);

			while (iterator.hasNext()) {
				items.add(iterator.next());
			}
		}

		return items;
	}

	protected void insistMultipleConfigurationsEnabled(IConfigurationHandle configuration, String name) {
		if (!SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled(configuration)) {
			throw new IllegalStateException("Cannot create " + name + " on a server, or in a configuration, " +
					"that is not configuration-aware or enabled for multiple configurations");
		}
	}

	/**
	 * Invalidate a cached item in a specific configuration.
	 *
	 * @param mediator the data mediator
	 * @param configuration the configuration
	 * @param itemHandle the item to invalidate
	 * @throws TeamRepositoryException
	 */
	protected void invalidateCachedItem(IRepositoryDataMediator mediator, IConfiguration configuration,
			IItemHandle itemHandle) throws TeamRepositoryException {

		// The caller's configuration is saved and restored in finally, so the thread's context is
		// unchanged even if invalidation throws.
		IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();

		TeamServiceContext.getCurrent().setConfiguration(configuration);
		try {
			invalidateCachedItem(mediator, itemHandle);
		} finally {
			TeamServiceContext.getCurrent().setConfiguration(originalConfig);
		}
    }

	/**
	 * Invalidate a list of cached items in a specific configuration.
	 *
	 * @param mediator the data mediator
	 * @param configuration the configuration
	 * @param itemHandles the items to invalidate
	 * @throws TeamRepositoryException
	 */
	protected void invalidateCachedItems(IRepositoryDataMediator mediator, IConfiguration configuration,
			List<? extends IItemHandle> itemHandles) throws TeamRepositoryException {

		// An empty list returns at once, without touching the thread's configuration.
		if (!itemHandles.isEmpty()) {
			IConfiguration originalConfig = TeamServiceContext.getCurrent().getConfiguration();
			TeamServiceContext.getCurrent().setConfiguration(configuration);
			try {
				for (IItemHandle itemHandle : itemHandles) {
					invalidateCachedItem(mediator, itemHandle);
				}
			} finally {
				TeamServiceContext.getCurrent().setConfiguration(originalConfig);
			}
		}
	}

	/**
	 * Invalidate a cached item in the current configuration.
	 *
	 * @param mediator the data mediator
	 * @param itemHandle the item to invalidate
	 * @throws TeamRepositoryException
	 */
	protected void invalidateCachedItem(IRepositoryDataMediator mediator, IItemHandle itemHandle)
			throws TeamRepositoryException {

		((RdbRepositoryDataMediator) mediator).invalidateCachedItem(itemHandle);
	}

	protected boolean isMigrationInProgress() {
		boolean addingTables =
			RepositoryServiceProperties.INSTANCE.getBooleanProperty(
			    "com.ibm.team.repository.service.internal.updatingRepositorySchemas", false);
		boolean migratingRepository =
			RepositoryServiceProperties.INSTANCE.getBooleanProperty(
				"com.ibm.team.repository.service.internal.migratingRepository", false);

		// The non-short-circuit OR reads both properties. Either one being set counts as migration
		// in progress, and both default to false.
		return addingTables | migratingRepository;
	}

	protected Timestamp nextTimestamp(IItemHandle handle) {
		// Timestamps are drawn per item id, so successive calls for the same item come from its
		// own key in the provider.
		return UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(handle.getItemId());
	}

	protected PLEEnablementState getPLEEnablementStateForProjectAreaItemId(UUID projectAreaItemId) {
		return getPLEEnablementCache().getPLEEEnablementStateForProject(projectAreaItemId);
	}

	protected PLEEnablementCache getPLEEnablementCache() {
		return pleEnablementCacheProvider.getPLEEnablementCache();
	}
	
	@SuppressWarnings("unchecked")
	protected <T extends IItem> T getFullState(IItemHandle handle) throws TeamRepositoryException {
		// A handle that already carries full state is returned as is. Only a bare handle costs a
		// fetch.
		return (T) (handle.hasFullState() ? handle : fetchItem(handle));
	}
	
	protected Configuration fetchParent(IConfiguration configuration) throws TeamRepositoryException {
		// A configuration with no parent yields null instead of a failed fetch.
		if (configuration.getParent() == null) {
			return null;
		}
		
		return fetchItem(configuration.getParent());
	}
	
	/**
	 * Throws whenever the server's fine-grained components setting differs from expectIsEnabled,
	 * so it can insist on either enabled or disabled.
	 */
	protected static void checkStateIsFineGrainedComponentsEnabled(boolean expectIsEnabled, String errorMesssage) {
	    if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled() != expectIsEnabled) {
	        throw new IllegalStateException(errorMesssage); 
	    }
	}

	protected static void checkStateServerIsConfigurationAware() {
	    if (!SimpleServerDescription.INSTANCE.isConfigurationAware()) {
	        throw new IllegalStateException("Attempt to invoke configuration functionality on server that is not configuration-aware"); 
	    }
	}

	protected VersionTable getVersionTable() throws InternalRepositoryException {
		return cmpmService.getVersionTable();
	}

	private static final String CHILD_COUNT = "childCount";
	private static final String PARENT_COUNT = "parentCount";
}
