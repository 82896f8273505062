/*
 * Keeps JPI-to-URL mappings in two stores: an in-memory table reached through
 * JPISDKMappingService, and JPIMapping items saved in the repository. Each add method first
 * applies the change to the in-memory table. It then turns the resulting table operations (ADD,
 * REMOVE, UPDATE) into deletes, updates and inserts, all written in one write transaction by
 * saveMappingsInTxn. Lookups such as jpiToUrl, urlToJpi and hasMappings use the in-memory table,
 * while list and single-mapping reads query the repository. An etag and a last-modified value are
 * derived from every stored row's state id and modified time. They are cached in a distributed
 * value holder that activate creates, cleared after each write, and recomputed on the next read.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation.OperationAction;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.model.JPIMappingHandle;
import com.ibm.team.repository.common.model.query.BaseJPIMappingQueryModel.JPIMappingQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryItemCrudService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.IURLMappingMediator;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.osgi.util.NLS;

/**
 * The metadata holder is created in activate, so etag and last-modified reads need the service to
 * be activated first.
 */
public class JPIMappingService extends AbstractService implements
IJPIMappingService, IInternalJPIMappingService {

	/**
	 * The {0} placeholder is filled by checkNotNull, through NLS.bind, with one of the argument
	 * names below.
	 */
	private static final String ERROR_NULL_ARGUMENT = "The {0} argument must not be null."; //$NON-NLS-1$

	private static final String OLD_URL_ARGUMENT = "oldUrl"; //$NON-NLS-1$
	private static final String NEW_URL_ARGUMENT = "newUrl"; //$NON-NLS-1$
	private static final String MAPPING_EVENT_ID_ARGUMENT = "mappingEventId"; //$NON-NLS-1$
	/**
	 * Wraps the generated etag in double quotes, the form HTTP entity tags are written in.
	 */
	private static final char QUOTE = '"';

	private static final boolean IS_DEBUG_MODE = false;

	public JPIMappingService() {
		super();
	}

	/**
	 * getDistributedValueName joins this suffix to the class name to build the key the holder is
	 * registered under.
	 */
	private static final String METADATA_NAME = "mappingMetaData";
	/**
	 * Serializes etag and last-modified reads with invalidations inside this JVM; races on the
	 * shared holder itself are handled by its compareAndSet.
	 */
	private Object metaDataLock = new Object();
	/**
	 * A null value in the holder means the metadata is stale and must be computed again; the field
	 * itself is null before activate and after deactivate.
	 */
	private IDistributedOperationService.IDistributedValue<MappingMetaData> mappingMetaData;

	@Override
	protected void activate() {
		super.activate();
		IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
		try {
			// The serializer gets this class's loader so stored MappingMetaData values can be
			// deserialized.
			ClassLoader classloader = getClass().getClassLoader();
			mappingMetaData = distributedOperationService.getValueHolder(getDistributedValueName(METADATA_NAME),
					new SerializeableSerializer(classloader));
		} catch (TeamRepositoryException e) {
			LOGGER.error(e);
			// Failing to obtain the holder is logged and rethrown unchecked, so activation itself
			// fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void deactivate() {
		super.deactivate();

		if (mappingMetaData != null) {
			try {
				// A failed destroy is only logged; the field is cleared in either case.
				mappingMetaData.destroy();
			} catch (TeamRepositoryException e) {
				LOGGER.error(NLS.bind("Could not destroy distributed value holder {0}", METADATA_NAME, e));
			}
			mappingMetaData = null;
		}
	}


	// ----------------------------------------------------------------------
	// Public API
	// ----------------------------------------------------------------------

	public boolean hasMappings() throws TeamRepositoryException {
		// initialize only obtains the SDK service instance; the answer comes from the in-memory
		// table, and JPIMappingException is wrapped as TeamRepositoryException.
		initialize();

		try {
			return getJPISDKMappingService().hasMappings();
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public String jpiToUrl(String jpi) throws TeamRepositoryException {
		// A null argument throws IllegalArgumentException before the SDK service is touched.
		checkNotNull(jpi, OLD_URL_ARGUMENT);

		try {
			return getJPISDKMappingService().jpiToUrl(jpi);
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}


	public String urlToJpi(String url) throws TeamRepositoryException {
		checkNotNull(url, NEW_URL_ARGUMENT);

		try {
			return getJPISDKMappingService().urlToJpi(url);
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public List<JPIMapping> getAllMappings() throws TeamRepositoryException {
		// Unfiltered query over every JPIMapping item; each match is fetched complete in a
		// read-only transaction, and the list is empty when none are stored.
		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		List<JPIMapping> mappings = doFetchMappings(query, IServerQueryService.EMPTY_PARAMETERS);
		return mappings;
	}

	public JPIMapping getMappingForUrl(String url) throws TeamRepositoryException {
		checkNotNull(url, NEW_URL_ARGUMENT);

		initialize();

		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IStringInputArg stringArg = query.newStringArg();
		// Filters on exact URL equality; the URL is bound to the single string argument by
		// position.
		query.filter(model.url()._eq(stringArg));
		List<JPIMapping> mappings = doFetchMappings(query, new Object[]{url});
		// When several rows share the URL, only the first in query order is returned; null when
		// none match.
		return mappings.size() == 0 ? null : mappings.get(0);
	}

	/**
	 * Returns the whole operations object even when it holds no table rows, in which case no
	 * transaction is opened at all.
	 */
	public IPersistentUriPairOperations addMappings2(List<URIPair> mappings, UUID mappingEventId) throws TeamRepositoryException {
		checkNotNull(mappingEventId, MAPPING_EVENT_ID_ARGUMENT);

		try {
			// 1. Save mappings in memory (and synchronize to DB as necessary)
			IPersistentUriPairOperations overallOperations = getJPISDKMappingService().addMappings(mappings);
			// These are the row-level changes the in-memory update implies; only they are mirrored
			// to the database.
			List<URIPairOperation> operations = overallOperations.getJpiTableOperations();
			if (operations.size() > 0) {
				List<String> jpisToDelete = new ArrayList<String>();
				Map<String, String> insertMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order
				Map<String, String> updateMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order

				for(URIPairOperation operation : operations) {
					// Example: [ADD a->x, UPDATE b->y, REMOVE c] gives insertMap {a=x}, updateMap
					// {b=y} and jpisToDelete [c]. A repeated source URI in ADD or UPDATE keeps
					// only the last target, and any action other than these three is ignored.
					switch(operation.action) {
					case ADD:
						insertMap.put(operation.sourceUri, operation.targetUri);
						break;
					case REMOVE:
						jpisToDelete.add(operation.sourceUri);
						break;
					case UPDATE:
						updateMap.put(operation.sourceUri, operation.targetUri);
						break;
					}
				}

				// 2. Save mappings in the database
				saveMappingsInTxn(mappingEventId, jpisToDelete, insertMap, updateMap);
			}
			return overallOperations;
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Returns false and writes nothing when the in-memory add produced no table operations;
	 * returns true once saveMappingsInTxn has run.
	 */
	public boolean addMapping(String oldUrl, String newUrl, UUID mappingEventId) throws TeamRepositoryException {
		checkNotNull(oldUrl, OLD_URL_ARGUMENT);
		checkNotNull(newUrl, NEW_URL_ARGUMENT);
		checkNotNull(mappingEventId, MAPPING_EVENT_ID_ARGUMENT);
		
		try {
			// 1. Save mappings in memory (and synchronize to DB as necessary)
			IPersistentUriPairOperations overallOperations = getJPISDKMappingService().add(oldUrl, newUrl);
			List<URIPairOperation> operations = overallOperations.getJpiTableOperations();
			if (operations.size() == 0) {
				return false;
			}

			List<String> jpisToDelete = new ArrayList<String> ();
			Map<String, String> insertMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order
			Map<String, String> updateMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order

			for(URIPairOperation operation : operations) {
				switch(operation.action) {
				case ADD:
					insertMap.put(operation.sourceUri, operation.targetUri);
					break;
				case REMOVE:
					jpisToDelete.add(operation.sourceUri);
					break;
				case UPDATE:
					updateMap.put(operation.sourceUri, operation.targetUri);
					break;
				}
			}

			// 2. Save mappings in the database
			saveMappingsInTxn(mappingEventId, jpisToDelete, insertMap, updateMap);
			return true;
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Batch form of addMapping with the same return rule: false when the in-memory add yields no
	 * table operations, true after the database write.
	 */
	public boolean addMappings(List<URIPair> mappings, UUID mappingEventId) throws TeamRepositoryException {
		checkNotNull(mappingEventId, MAPPING_EVENT_ID_ARGUMENT);

		try {
			// 1. Save mappings in memory (and synchronize to DB as necessary)
			IPersistentUriPairOperations overallOperations = getJPISDKMappingService().addMappings(mappings);
			List<URIPairOperation> operations = overallOperations.getJpiTableOperations();
			if (operations.size() == 0) {
				return false;
			}

			List<String> jpisToDelete = new ArrayList<String> ();
			Map<String, String> insertMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order
			Map<String, String> updateMap = new LinkedHashMap<String, String>();//We use a LinkedHashMap to guarantee subsequent iteration in insertion order

			for(URIPairOperation operation : operations) {
				switch(operation.action) {
				case ADD:
					insertMap.put(operation.sourceUri, operation.targetUri);
					break;
				case REMOVE:
					jpisToDelete.add(operation.sourceUri);
					break;
				case UPDATE:
					updateMap.put(operation.sourceUri, operation.targetUri);
					break;
				}
			}

			// 2. Save mappings in the database
			saveMappingsInTxn(mappingEventId, jpisToDelete, insertMap, updateMap);
			return true;
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Deletes each stored item, invalidates the cache and clears the in-memory table, all inside
	 * one write transaction.
	 */
	public void clearMappings() throws TeamRepositoryException {
		initialize();

		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<JPIMappingHandle> handles = fetchAllMappingHandles();
				for(JPIMappingHandle handle : handles) {
					getItemService().deleteItem(handle);
				}


				invalidateMetaDataCache();

				try {
					getJPISDKMappingService().clear();
				} catch (JPIMappingException e) {
					throw new TeamRepositoryException(e);
				}

				return null;
			}
		});
		// Invalidating again after commit discards any metadata another reader recomputed from the
		// old rows between the in-transaction invalidation and the commit.
		invalidateMetaDataCache();
	}

	/**
	 * Throws at the first difference between the in-memory table and the stored rows. Sizes are
	 * checked first, then presence of each JPI, then its URL. Both sides are first collapsed into
	 * maps keyed by JPI, so a repeated JPI keeps its last URL. Example: memory {a=x, b=y} and
	 * database {a=x, b=z} have equal sizes and a matches, so b fails the URL check.
	 */
	public void assertStorageMatchesExpectedMappings() throws TeamRepositoryException {
		List<URIPair> mappingsFromMemoryCache;
		try {
			mappingsFromMemoryCache = getJPISDKMappingService().getAllInternalMappings();
		} catch (JPIMappingException e) {
			throw new TeamRepositoryException(e);
		}

		Map<String, String> mapFromMemory = new HashMap<String, String>(mappingsFromMemoryCache.size());
		for(URIPair pair : mappingsFromMemoryCache) {
			mapFromMemory.put(pair.sourceUri, pair.targetUri);
		}

		List<JPIMapping> mappingsFromDb = fetchAllMappings();
		Map<String, String> mapFromDb = new HashMap<String, String>(mappingsFromDb.size());
		for(JPIMapping mapping : mappingsFromDb) {
			mapFromDb.put(mapping.getJpi(), mapping.getUrl());
		}

		int dbSize = mapFromDb.size();
		int memorySize = mapFromMemory.size();

		// -- Test sizes equality --

		if (dbSize != memorySize) {
			String message = "The actual number of database rows {0} does not match the expected number of database rows {1}";
			throw new TeamRepositoryException(NLS.bind(message, dbSize, memorySize));
		}

		for(Map.Entry<String, String> entry : mapFromMemory.entrySet()) {
			String jpi = entry.getKey();
			if (!mapFromDb.containsKey(jpi)) {
				String message = "The database does not contain the expected mapping for JPI {0}";
				throw new TeamRepositoryException(NLS.bind(message, jpi));
			}

			String urlFromMemory = entry.getValue();
			String urlFromDb = mapFromDb.get(jpi);
			// Null-aware comparison: a null URL in memory matches only a null URL in the database.
			if (urlFromMemory == null ? urlFromDb != null : !urlFromMemory.equals(urlFromDb)) {
				String message = "The database contains a mapping for the JPI {0} the expected mapping for JPI {0}";
				throw new TeamRepositoryException(NLS.bind(message, new Object[] {jpi, urlFromDb, urlFromMemory}));
			}

		}
	}

	// ----------------------------------------------------------------------
	// Helpers
	// ----------------------------------------------------------------------

	private void saveMappingsInTxn(final UUID mappingEventId, final List<String> jpisToDelete, final Map<String, String> insertMap, final Map<String, String> updateMap) throws TeamRepositoryException {
		// The rows to delete and the current items to update are both fetched before any write;
		// the writes then run in the order delete, update, insert.
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<JPIMappingHandle> handlesToDelete = fetchMappingHandlesForJpiList(jpisToDelete);

				List<String> jpisToUpdate = new ArrayList<String>();
				jpisToUpdate.addAll(updateMap.keySet());
				// Loads the stored items for every JPI to update with a single IN query.
				List<JPIMapping> preMappingsToUpdate = fetchMappingsForJpiList(jpisToUpdate);
				List<JPIMapping> mappingsToUpdate = new ArrayList<JPIMapping>(preMappingsToUpdate.size());

				// Puts the fetched items into updateMap's insertion order. A JPI with no stored
				// row is skipped, and when two rows share a JPI only the first found is updated.
				// Example: updateMap {b=y, a=x} and fetched [a, b] give mappingsToUpdate [b, a].
				for(Map.Entry<String, String> updateMapEntry : updateMap.entrySet()) {
					String jpi = updateMapEntry.getKey();
					for(JPIMapping jpiMapping : preMappingsToUpdate) {
						if (jpiMapping.getJpi().equals(jpi)) {
							mappingsToUpdate.add(jpiMapping);
							break;
						}
					}
				}

				// 1. Delete cmd
				for(JPIMappingHandle handleToDelete : handlesToDelete) {
					getItemService().deleteItem(handleToDelete);
				}

				// 2. Update mappings
				for(JPIMapping mappingToUpdate : mappingsToUpdate) {
					String jpi = mappingToUpdate.getJpi();
					String newUrl = updateMap.get(jpi);

					// The working copy carries the new URL and this event's id; saveItem persists
					// it.
					JPIMapping mappingWorkingCopy = getUpdatedJPIMappingToSave(mappingToUpdate, newUrl, mappingEventId);
					getItemService().saveItem(mappingWorkingCopy);
				}

				// 3. Save cmd -- after deleting
				for(Map.Entry<String, String> entry : insertMap.entrySet()) {
					String jpi = entry.getKey();
					String url = entry.getValue();

					// Each new item is stamped with the event id, so
					// getLastProcessedMappingEventId can report it later.
					JPIMapping mappingWorkingCopy = getUnsavedJPIMapping(jpi, url, mappingEventId);
					getItemService().saveItem(mappingWorkingCopy);
				}

				// Invalidation happens inside the transaction after all writes, and again after
				// commit, so the next etag or last-modified read recomputes from the changed rows.
				invalidateMetaDataCache();

				return null;
			}
		});
		invalidateMetaDataCache();
	}

	private List<JPIMapping> fetchMappingsForJpiList(List<String> jpis) throws TeamRepositoryException {
		// An empty list returns at once, so no IN filter without arguments is ever built.
		if (jpis.size() == 0) {
			return new ArrayList<JPIMapping>();
		}

		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		Object[] queryParams = new Object[jpis.size()];
		IStringInputArg[] inputArgs = new IStringInputArg[jpis.size()];
		// Creates one string argument per JPI, and params bound by position in the same order.
		// Example: ["a","b"] gives jpi IN (?, ?) with params {"a","b"}.
		for(int i=0 ; i<jpis.size() ; i++) {
			String jpi = jpis.get(i);
			queryParams[i] = jpi;
			inputArgs[i] = query.newStringArg();
		}

		query.filter(model.jpi()._in(inputArgs));

		return doFetchMappings(query, queryParams);
	}

	private List<JPIMapping> fetchAllMappings() throws TeamRepositoryException {
		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		List<JPIMapping> mappings = doFetchMappings(query, IServerQueryService.EMPTY_PARAMETERS);
		return mappings;
	}

	/**
	 * Same IN query as fetchMappingsForJpiList, but it returns handles only, which is all
	 * deleteItem needs.
	 */
	private List<JPIMappingHandle> fetchMappingHandlesForJpiList(List<String> jpis) throws TeamRepositoryException {
		if (jpis.size() == 0) {
			return new ArrayList<JPIMappingHandle>();
		}

		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		Object[] queryParams = new Object[jpis.size()];
		IStringInputArg[] inputArgs = new IStringInputArg[jpis.size()];
		for(int i=0 ; i<jpis.size() ; i++) {
			String jpi = jpis.get(i);
			queryParams[i] = jpi;
			inputArgs[i] = query.newStringArg();
		}

		query.filter(model.jpi()._in(inputArgs));

		return doFetchMappingHandles(query, queryParams);
	}

	private List<JPIMappingHandle> fetchAllMappingHandles() throws TeamRepositoryException {
		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		List<JPIMappingHandle> handles = doFetchMappingHandles(query, IServerQueryService.EMPTY_PARAMETERS);
		return handles;
	}

	private List<JPIMapping> doFetchMappings(final IItemQuery query, final Object[] queryParams) throws TeamRepositoryException {

		// Read-only transaction (true). The result is closed in finally even when a fetch throws,
		// and the runnable's Object result is cast back to the list.
		Object finalResult = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<JPIMapping> fetchedMappings = new ArrayList<JPIMapping>();
				IItemQueryResult queryResult = getServerQueryService().queryItems(query, queryParams);
				try {
					while(queryResult.hasNext()) {
						IItemHandle handle = queryResult.nextHandle();
						// Each handle is fetched with COMPLETE, so the returned items carry all of
						// their properties.
						JPIMapping fetchedMapping = (JPIMapping) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
						fetchedMappings.add(fetchedMapping);
					}
					return fetchedMappings;
				} finally {
					queryResult.close();
				}
			}
		});

		return (List<JPIMapping>) finalResult;
	}

	private List<JPIMappingHandle> doFetchMappingHandles(final IItemQuery query, final Object[] queryParams) throws TeamRepositoryException {

		Object finalResult = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				List<JPIMappingHandle> handles = new ArrayList<JPIMappingHandle>();

				IItemQueryResult queryResult = getServerQueryService().queryItems(query, queryParams);
				try {
					while(queryResult.hasNext()) {
						// The cast holds because the query is built on the JPIMapping model, so
						// every handle it returns is a mapping handle.
						JPIMappingHandle handle = (JPIMappingHandle) queryResult.nextHandle();
						handles.add(handle);
					}
					return handles;
				} finally {
					queryResult.close();
				}
			}
		});

		return (List<JPIMappingHandle>) finalResult;
	}

	private void checkNotNull(Object argument, String argumentName) {
		if (argument == null) {
			// Example: a null mappingEventId gives "The mappingEventId argument must not be null."
			String message = NLS.bind(ERROR_NULL_ARGUMENT, argumentName);
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Builds a new, unsaved item in the public context. The event id is set only when it is
	 * non-null, so an item can be built without one.
	 */
	private JPIMapping getUnsavedJPIMapping(String jpi, String url, UUID mappingEventId) {
		JPIMapping newMapping = (JPIMapping) JPIMapping.ITEM_TYPE.createItem();
		newMapping.setContextId(IContext.PUBLIC);
		newMapping.setJpi(jpi);
		newMapping.setUrl(url);

		if (mappingEventId != null) {
			newMapping.setMappingEventId(mappingEventId);
		}

		return newMapping;
	}

	private JPIMapping getUpdatedJPIMappingToSave(JPIMapping mappingToUpdate, String newUrl, UUID mappingEventId) {
		// Changes are made on the working copy, and that copy is what saveMappingsInTxn passes to
		// saveItem.
		JPIMapping mappingToSave = (JPIMapping) mappingToUpdate.getWorkingCopy();
		mappingToSave.setUrl(newUrl);
		mappingToSave.setMappingEventId(mappingEventId);
		return mappingToSave;
	}

	/**
	 * Writes one line per operation to standard output, as action, JPI and URL separated by tabs,
	 * or "No operations" for an empty list.
	 */
	private void dumpURIOperations(List<URIPairOperation> operations) {
		StringBuffer sb = new StringBuffer();
		if (operations.size() != 0) {
			for(URIPairOperation operation : operations) {

				OperationAction action = operation.action;
				String jpi = operation.sourceUri;
				String url = operation.targetUri;
				if (OperationAction.ADD == action) {
					sb.append("ADD ");
				} else if (OperationAction.REMOVE == action) {
					sb.append("REMOVE ");
				} else if (OperationAction.UPDATE == action) {
					sb.append("UPDATE ");
				}
				sb.append(jpi).append("\t");
				sb.append(url).append("\t");
				sb.append("\n");
			}
		} else {
			sb.append("No operations");
		}
		System.out.println(sb.toString());
	}

	public void removeAllQueryableMappings() throws TeamRepositoryException {
		// The transaction's mediator is cast to IURLMappingMediator; if it does not implement that
		// interface, the cast throws ClassCastException.
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((IURLMappingMediator)txMediator).removeAllQueryableMappings();
				return null;
			}
		});
	}

	public void loadInitialQueryableURLMappings() throws TeamRepositoryException {
		// The component list is built before the transaction opens and is passed in dependency
		// order.
		final List<String> packageStrings = getAllComponents();
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((IURLMappingMediator)txMediator).loadInitialQueryableURLMappingsForComponents(packageStrings);
				return null;
			}
		});
	}

	public void updateQueryableURLMappings(UUID mappingEventItemId) throws TeamRepositoryException {
		// Copied into a final local so the anonymous runnable can capture it.
		final UUID mappingEventItemId2 = mappingEventItemId;
		getInternalPrimitiveTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((IURLMappingMediator)txMediator).updateQueryableURLMappings(mappingEventItemId2);
				return null;
			}
		});
	}
	
	private List<String> getAllComponents() {
		IComponentService componentService = getComponentService();
		Collection<EPackage> ePackages = componentService.getComponentPackages();
		// Sorts the component packages by their dependencies, then collects each package's
		// namespace URI in that order.
		EPackage[] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(ePackages.toArray(new EPackage[ePackages.size()]), true);
		List<String> packageStrings = new ArrayList<String> (sorted.length);
		for (EPackage ePackage : sorted) {
			packageStrings.add(ePackage.getNsURI());
		}
		return packageStrings;
	}
	
	// ----------------------------------------------------------------------
	// Meta info
	// ----------------------------------------------------------------------

	public String getMappingsEtag() throws TeamRepositoryException {
		// Held under metaDataLock so a local invalidation cannot interleave with the read; the
		// etag is null when no mappings are stored.
		initialize();

		String etag;
		synchronized (metaDataLock) {
			MappingMetaData metaData = getCurrentMetaData();
			etag = metaData.getEtag();
		}
		return etag;
	}

	public String getMappingsLastModified() throws TeamRepositoryException {
		initialize();

		String s;
		synchronized (metaDataLock) {
			MappingMetaData metaData = getCurrentMetaData();
			Long lastModified = metaData.getLastModified();
			// Formats epoch milliseconds as an XSD date-time; the result is null when no rows
			// exist.
			s = lastModified == null ? null : DateFormatterUtil.formatTimeXSD(new Date(lastModified.longValue()));
		}
		return s;
	}

	private MappingMetaData getCurrentMetaData() throws TeamRepositoryException {
		// computeMetaData publishes a value if the holder is empty. If the holder is cleared again
		// before the read, the metadata is computed straight from the database without being
		// stored.
		computeMetaData();
		MappingMetaData metaData = mappingMetaData.get();
		if (metaData == null) {
			metaData = formatMetaData(queryForMetaData());
		}
		return metaData;
	}

	private void invalidateMetaDataCache() throws TeamRepositoryException {
		synchronized (metaDataLock) {
			// Retries compareAndSet because another writer can change the holder between get and
			// the swap. An interrupted thread leaves the loop and returns without clearing the
			// holder.
			while (!Thread.currentThread().isInterrupted()) {
				MappingMetaData oldMetaData = mappingMetaData.get();
				boolean isUpdated = mappingMetaData.compareAndSet(oldMetaData, null);
				if (isUpdated) {
					return;
				}
			}
		}
	}

	/**
	 * Does work only when the holder is empty, and tries to swap null for freshly computed
	 * metadata. When the swap fails, another party has stored a value. The loop then keeps that
	 * value if its lastModified is at least as late, or if the new one is null, and otherwise
	 * retries against it. Example: stored 130 and computed 120 stops; stored 100 and computed 120
	 * retries until the newer value is in place.
	 */
	private void computeMetaData() throws TeamRepositoryException {
		// Try to get the existing metadata
		MappingMetaData oldMetaData = mappingMetaData.get();

		// If the meta data is null, we need to compute it from the database, once
		// for all servers.
		if (oldMetaData == null) {
			// Compute metadata
			List<MappingMetaData> allMetaData = queryForMetaData();
			MappingMetaData newMetaData = formatMetaData(allMetaData);

			// Set it atomically within MappingMetaData
			while (!Thread.currentThread().isInterrupted()) {
				boolean isUpdated = mappingMetaData.compareAndSet(oldMetaData, newMetaData);

				// If we updated, we are done. Otherwise, we keep the largest
				// lastModified date.
				if (isUpdated) {
					break;
				} else {
					oldMetaData = mappingMetaData.get();
					Long oldLastModified = oldMetaData.getLastModified();
					Long newLastModified = newMetaData.getLastModified();
					if (oldLastModified == null && newLastModified == null) {
						break;
					}

					if (oldLastModified != null && newLastModified == null) {
						break;
					}

					if (oldLastModified != null && newLastModified != null && oldLastModified >= newLastModified) {
						break;
					}

					continue;
				}
			}
		}
	}

	private List<MappingMetaData> queryForMetaData() throws TeamRepositoryException {
		List<MappingMetaData> allMetaData = new ArrayList<MappingMetaData>();

		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;

		// A data query that selects only the state id and modified time of every stored mapping
		// row.
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.select(model.stateId());
		query.select(model.modified());

		IDataQueryResult result = getServerQueryService().queryData(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while(result.hasNext()) {
				IDataRow row = result.nextDataRow();
				// The state id string is parsed to a UUID, and its value string becomes that row's
				// part of the etag.
				UUID uuid = UUID.valueOf(row.getString(0));
				long modified = row.getLong(1);
				allMetaData.add(new MappingMetaData(uuid.getUuidValue(), modified));
			}
			return allMetaData;
		} finally {
			result.close();
		}
	}

	/**
	 * Empty input gives (null, null). Otherwise the parts are sorted by state id so row order does
	 * not matter, and joined with a trailing space after each. The etag is the quoted name-based
	 * (MD5) UUID of those UTF-8 bytes, and lastModified is the largest modified time. Any added,
	 * deleted or changed row changes the etag. Example: ids "b" then "a", modified 5 and 9, give
	 * text "a b " and lastModified 9.
	 */
	private MappingMetaData formatMetaData(List<MappingMetaData> allMetaData) throws TeamRepositoryException {
		if (allMetaData.isEmpty()) {
			return new MappingMetaData(null, null);
		}

		// Sorts the caller's list in place.
		Collections.sort(allMetaData, new Comparator<MappingMetaData>() {

			@Override
			public int compare(MappingMetaData o1, MappingMetaData o2) {
				return o1.getEtag().compareTo(o2.getEtag());
			}
		});

		// -1 marks that no row has been seen yet; the first row's time replaces it, and later rows
		// replace it only when larger.
		long globalLastModified = -1;
		String globalEtag = null;
		StringBuilder sb = new StringBuilder();
		for (MappingMetaData metaData: allMetaData) {
			sb.append(metaData.getEtag());
			sb.append(' ');

			if (globalLastModified == -1) {
				globalLastModified = metaData.getLastModified();
			} else {
				if (metaData.getLastModified() > globalLastModified) {
					globalLastModified = metaData.getLastModified();
				}
			}
		}

		String concatenatedEtags = sb.toString();
		try {
			// UTF-8 support is required of every JVM, so the catch branch is not expected to run.
			globalEtag = quote(java.util.UUID.nameUUIDFromBytes(concatenatedEtags.getBytes("UTF-8")).toString());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException("Could not create eTag UUID", e);
		}
		return new MappingMetaData(globalEtag, globalLastModified);
	}

	private String quote(String value) {
		return new StringBuilder(String.valueOf(QUOTE)).append(value).append(QUOTE).toString();
	}

	public UUID getLastProcessedMappingEventId() throws TeamRepositoryException {
		// Reads the event id of the most recently modified row: newest first, limited to one row.
		JPIMappingQueryModel model = JPIMappingQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.select(model.mappingEventId());
		query.orderByDsc(model.modified());
		query.setResultLimit(1);

		return doFetchLastProcessedMappingEventId(query);
	}

	private UUID doFetchLastProcessedMappingEventId(final IDataQuery query) throws TeamRepositoryException {
		Object finalResult = getInternalPrimitiveTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
			@Override
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IDataQueryResult queryResult = getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);
				try {
					// Returns null when no mappings are stored; otherwise returns column 0 of the
					// first row, the selected event id.
					if (!queryResult.hasNext()) {
						return null;
					}
					IDataRow row = queryResult.nextDataRow();
					return row.getUUID(0);
				} finally {
					queryResult.close();
				}
			}
		});

		return (UUID) finalResult;
	}

	/**
	 * Prefixing the class name keeps the holder key distinct from other services' distributed
	 * values.
	 */
	private String getDistributedValueName(String simpleName) {
		StringBuffer sb = new StringBuffer();
		sb.append(JPIMappingService.class.getName());
		sb.append('.');
		sb.append(simpleName);
		return sb.toString();
	}

	// ----------------------------------------------------------------------
	// Logging
	// ----------------------------------------------------------------------

	private static final Logger LOGGER = Logger.getLogger(JPIMappingService.class);
	static {
		// Defaults to INFO only when no level is configured, so an explicitly set level is kept.
		if (LOGGER.getLevel() == null) {
			LOGGER.setLevel(Level.INFO);
		}
	}

	// ----------------------------------------------------------------------
	// Service utilities
	// ----------------------------------------------------------------------

	private void initialize() throws TeamRepositoryException {
		// Only obtains the SDK instance; the return value is discarded.
		getJPISDKMappingService();
	}

	private IInternalPrimitiveTransactionService getInternalPrimitiveTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}

	private IServerQueryService getServerQueryService() {
		return getService(IServerQueryService.class);
	}

	private IRepositoryItemCrudService getItemService() {
		return getService(IRepositoryItemCrudService.class);
	}

	private IComponentService getComponentService() {
		return getService(IComponentService.class);
	}

	private JPISDKMappingService getJPISDKMappingService() throws TeamRepositoryException {
		// The instance is looked up on every call, each time with the current transaction and
		// mapping services.
		return JPISDKMappingService.getInstance(getInternalPrimitiveTransactionService(), getService(IMappingService.class));
	}
}
