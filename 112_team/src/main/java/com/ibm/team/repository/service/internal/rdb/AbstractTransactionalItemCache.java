/*
 * Caches item states for transactions and loads missing ones from the database in batches. A
 * lookup asks the transactional cache for futures; on a miss the cache calls the helper, its
 * policy, which groups handles by mediator service and fetches each group with one subclass call.
 * It freezes each state, reports it, and gives null to each requested handle that got no state.
 * The helper also keeps hit, miss, add, auto-update and invalidation counters, plus per-type
 * estimated-size counters, when a counter service exists. The serializer turns states into bytes
 * for the distributed map. The batch get repeats innerGet until every handle has a usable future,
 * then returns results in input order.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.util.ObjectSizer;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.dataaccess.DocumentMarshaller;
import com.ibm.team.repository.service.internal.dataaccess.IGenericMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Uses a {@link TransactionalCache} to cache items for a transaction.
 */
public abstract class AbstractTransactionalItemCache<H extends IItemHandle, InternalKey, I extends Item> {

	/**
	 * Localized message texts for the exceptions thrown below, each looked up once when the class
	 * loads.
	 */
	static final String EXPECTED_STATE_MSG   = Messages.getServerString("AbstractTransactionalItemCache.expectedSameState"); //$NON-NLS-1$
	static final String TOO_MANY_HANDLES_MSG = Messages.getServerString("AbstractTransactionalItemCache.tooManyHandles"); //$NON-NLS-1$
	static final String TOO_FEW_HANDELS_MSG	 = Messages.getServerString("AbstractTransactionalItemCache.tooFewHandles"); //$NON-NLS-1$
	static final String EXPECTED_SAME_ITEM_MSG = Messages.getServerString("AbstractTransactionalItemCache.expectedSameItemId"); //$NON-NLS-1$
	static final String UNABLE_TO_FIND_MSG = Messages.getServerString("AbstractTransactionalItemCache.unableToFindType"); //$NON-NLS-1$
	static final String UNABLE_TO_FIND_ECLASS_MSG = Messages.getServerString("AbstractTransactionalItemCache.uanbleToFindEClass"); //$NON-NLS-1$
	static final String UNABLE_TO_FIND_SERVICE_MSG = Messages.getServerString("AbstractTransactionalItemCache.unableToFindMediatorService");  //$NON-NLS-1$

	/**
	 * Marshals item states to and from bytes with a DocumentMarshaller for the distributed map.
	 * Subclasses supply how invalidation key matchers are written for other nodes.
	 */
	protected static abstract class AbstractTransactionalItemCacheSerializer<H extends IItemHandle, I extends Item>
			implements IDistributedMap.Serializer<I, byte[]> {

		@SuppressWarnings("unchecked")
		@Override
		public I deserialize(byte[] bytes) throws DistributedOperationException {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
			try {
				// A new marshaller is made on each call, so calls share no marshaller state.
				return (I) new DocumentMarshaller().demarshalInputStreamToObject(byteArrayInputStream, null);
			} catch (MarshallingException e) {
				String message = "Failed to deserialize item value."; //$NON-NLS-1$
				// Marshalling failures are rethrown as the DistributedOperationException the
				// Serializer interface declares.
				throw new DistributedOperationException(message, e);
			}
		}

		@Override
		public byte[] serialize(I value) throws DistributedOperationException {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try {
				new DocumentMarshaller().marshalObjectToOutputStream(value, byteArrayOutputStream, null);
			} catch (MarshallingException e) {
				String message = NLS.bind("Failed to serialize item value \"{0}\".", value.toString()); //$NON-NLS-1$
				throw new DistributedOperationException(message, e);
			}
			return byteArrayOutputStream.toByteArray();
		}

		/**
		 * Reads a key matcher of a global invalidation sent by another node.
		 */
		public abstract ITransactionalCache.KeyMatcher<H> matcherFromBytes(byte[] bytes);

		/**
		 * Writes a key matcher of a global invalidation for the other nodes.
		 */
		public abstract byte[] matcherToBytes(ITransactionalCache.KeyMatcher<H> value);
	}

	/**
	 * Cache policy that loads item states with a connection from the IConnectionProvider. It keeps
	 * the estimated object size (a Long) as the extra info for each entry.
	 */
	protected static abstract class AbstractCacheHelper<H extends IItemHandle, InternalKey, I extends Item>
			implements TransactionalCache.Policy<H, InternalKey, I, IConnectionProvider, Long> {

		private static final String SUMMARY_GROUP = "Item Cache Summary"; //$NON-NLS-1$
		final static String DETAILS = " Details"; //$NON-NLS-1$
		final static String ADDED = "added"; //$NON-NLS-1$
		final static String AUTOUPDATED = "autoUpdated"; //$NON-NLS-1$
		final static String MISSES = "misses"; //$NON-NLS-1$
		final static String HITS = "hits"; //$NON-NLS-1$
		final static String INVALIDATED = "invalidated"; //$NON-NLS-1$
		final static String ESTIMATED_SIZE = "estimated size"; //$NON-NLS-1$

		private final IComponentMetadataProviderManagerService cmpms;
		/**
		 * Memoizes the mediator service per item type, so serviceFor resolves the EClass and asks
		 * cmpms only on a type's first lookup. Two threads may both resolve one type; the later
		 * put simply replaces the entry with its own result.
		 */
		private final ConcurrentMap<IItemType,IMediatorService> mediators
		= new ConcurrentHashMap<>(256);
		private final ICounterService				counterService;
		private final IScalarCounter				cacheAddedCounter;
		private final IScalarCounter				cacheAutoUpdatedCounter;
		private final IScalarCounter				cacheHitCounter;
		private final IScalarCounter				cacheInvalidatedCounter;
		private final IScalarCounter				cacheMissCounter;
		private final String cacheName;
		/**
		 * Group for per-type counters, the cache name plus " Details"; e.g. cache name "Items"
		 * gives "Items Details", and a null name gives "null Details".
		 */
		private final String DETAILS_GROUP;

		public AbstractCacheHelper(
				IComponentMetadataProviderManagerService cmpms,
				ICounterService counterService,
				String cacheName) {
			this.cmpms = cmpms;
			this.cacheName = cacheName;
			this.DETAILS_GROUP = new StringBuilder(String.valueOf(cacheName)).append(DETAILS).toString();
			this.counterService = counterService;
			// Summary counters are created once here. They stay null when there is no counter
			// service, and incrementCounter then skips them.
			this.cacheAddedCounter = createScalarCounter(ADDED);
			this.cacheAutoUpdatedCounter = createScalarCounter(AUTOUPDATED);
			this.cacheHitCounter = createScalarCounter(HITS);
			this.cacheInvalidatedCounter = createScalarCounter(INVALIDATED);
			this.cacheMissCounter = createScalarCounter(MISSES);
		}

		/**
		 * Creates a scalar counter
		 * @param facetName
		 * @return the scalar counter
		 */
		private IScalarCounter createScalarCounter(String facetName) {
			if (this.counterService == null) {
				return null;
			}
			return this.counterService.createScalarCounter(SUMMARY_GROUP, this.cacheName, facetName);
		}

		/**
		 * Creates a scalar counter associated with the handle type
		 * @param key
		 * @param facetName
		 * @return the scalar counter
		 */

		private IScalarCounter createScalarCounterForType(H key, String facetName) {
			if (this.counterService == null) {
				return null;
			}
			// Per-type counters are named by the item type's name. They are requested from the
			// counter service on each call instead of being held in a field.
			String name = key.getItemType().getName();
			return this.counterService.createScalarCounter(DETAILS_GROUP, name, facetName);
		}

		/**
		 * Creates a range counter associated with the handle key
		 * @param key
		 * @return the range counter
		 */
		private IRangeCounter createRangeCounterForType(H key) {
			if (this.counterService == null) {
				return null;
			}
			String name = key.getItemType().getName();
			return this.counterService.createRangeCounter(DETAILS_GROUP, name, ESTIMATED_SIZE);
		}

		@Override
		public void cacheAdded(H key) {
			incrementCounter(this.cacheAddedCounter, 1);
		}

		@Override
		public void cacheAutoUpdated(H key) {
			incrementCounter(this.cacheAutoUpdatedCounter, 1);
		}

		@Override
		public void cacheHit(H key) {
			incrementCounter(this.cacheHitCounter, 1);
			// A hit is counted both in the summary group and under the item type in the details
			// group. Misses get the same two counts, while adds, auto-updates and invalidations
			// get only the summary count.
			IScalarCounter cacheHitCounterForType = createScalarCounterForType(key, HITS);
			incrementCounter(cacheHitCounterForType, 1);
		}

		@Override
		public void cacheInvalidated(H key) {
			incrementCounter(this.cacheInvalidatedCounter, 1);
		}

		@Override
		public void cacheMiss(H key) {
			incrementCounter(this.cacheMissCounter, 1);
			IScalarCounter cacheMissCounterForType = createScalarCounterForType(key, MISSES);
			incrementCounter(cacheMissCounterForType, 1);
		}

		private void incrementCounter(IScalarCounter counter, int count) {
			if (this.counterService == null) {
				return;
			}
			if (counter == null) {
				return;
			}
			this.counterService.incrementCounter(counter, count);
		}

		@Override
		public Long computeExtraInfo(H key, I value) {
			// A null value, meaning the item was not found, has no size, so extraInfoChanged adds
			// nothing for it.
			if (null == value) {
				return null;
			}
			long size = ObjectSizer.getSize(value);
			return Long.valueOf(size);
		}

		@Override
		public void extraInfoChanged(H key, Long oldExtraInfo, Long newExtraInfo) {
			// The range counter holds the total estimated size of cached items of this type. E.g.
			// an entry going from 1200 to 1500 moves it by -1200 and then by +1500, a net +300. A
			// null on either side skips that half.
			IRangeCounter cacheCounter = createRangeCounterForType(key);
			if (cacheCounter == null) {
				return;
			}

			if (oldExtraInfo != null) {
				long size = oldExtraInfo.longValue();
				this.counterService.updateCounter(cacheCounter, -size);
			}
			if (newExtraInfo != null) {
				long size = newExtraInfo.longValue();
				this.counterService.updateCounter(cacheCounter, size);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void computeValues(Collection<H> handles, IConnectionProvider connProvider, TransactionalCache.ComputeCallback<H, I> callback) throws TeamRepositoryException {
			// the connection is only taken (from a deferred provider) now that values must be read
			final Connection conn = connProvider.getConnection();
			final Map<IGenericMediatorService,List<H>> generic = new HashMap<>();
			final Map<IMediatorService,List<H>> nonGeneric = new HashMap<>();
			// Each handle goes to its mediator's generic service list when one exists, else to the
			// mediator's own list, and each list is fetched with one call. E.g. three handles of a
			// generic-backed type plus one of a plain type lead to two fetch calls.
			for (final H handle : handles) {
				final IMediatorService svc = serviceFor(handle);
				final IGenericMediatorService gSvc = svc.getGenericMediatorService();
				if (gSvc == null) {
					List<H> list = nonGeneric.get(svc);
					if (list == null) {
						list = new ArrayList<H>();
						nonGeneric.put(svc, list);
					}
					list.add(handle);
				}
				else {
					List<H> list = generic.get(gSvc);
					if (list == null) {
						list = new ArrayList<H>();
						generic.put(gSvc, list);
					}
					list.add(handle);
				}
			}

			// A set of key ids with associated non-null items
			final Set<InternalKey> fetched = new HashSet<>(handles.size());

			for (final Map.Entry<IGenericMediatorService,List<H>> entry : generic.entrySet()) {
				final IGenericMediatorService gSvc = entry.getKey();
				final List<H> list = entry.getValue();
				final List<Item> itemStates = genericHandleFetch(gSvc, conn, list);
				for (final Item genericItem : itemStates) {
					final I item = (I) genericItem;
					// A fetch may return nulls for items it could not find; these are skipped here
					// and get their null in the last loop.
					if (item == null) {
						continue;
					}

					// States are frozen before they enter the cache. get and innerGet run makeCopy
					// when the caller asks for a copy.
					makeImmutableAndProtect(item);
					@SuppressWarnings("unchecked")
					final H handle = convertToHandle(item);
					callback.put(handle, item);
					final InternalKey keyId = toInternalKey(handle);
					fetched.add(keyId);
				}
			}

			for (final Map.Entry<IMediatorService,List<H>> entry : nonGeneric.entrySet()) {
				final IMediatorService svc = entry.getKey();
				final List<H> list = entry.getValue();
				final Item[] itemStates = nonGenericHandleFetch(svc, conn, list);
				for (int i = 0 ; i < itemStates.length ; ++i) {
					final Item genericItem = itemStates[i];
					final I item = (I) genericItem;
					if (item == null) {
						continue;
					}

					makeImmutableAndProtect(item);
					@SuppressWarnings("unchecked")
					final H handle = convertToHandle(item);
					callback.put(handle, item);
					final InternalKey keyId = toInternalKey(handle);
					fetched.add(keyId);
				}
			}

			// add null values for items not found and not returned from the fetch
			for (final H handle : handles) {
				final InternalKey keyId = toInternalKey(handle);
				if (fetched.contains(keyId)) {
					continue;
				}
				callback.put(handle, null);
			}
		}

		@Override
		public I computeValue(H key, IConnectionProvider connProvider) throws TeamRepositoryException {
			// Takes the connection from the provider only now that one key must be read, then
			// passes it to the subclass's Connection-based overload.
			return computeValue(key, connProvider.getConnection());
		}

		/**
		 * Reads the value of one key with the connection.
		 */
		public abstract I computeValue(H key, Connection conn) throws TeamRepositoryException;

		protected abstract List<Item> genericHandleFetch(IGenericMediatorService genericService, Connection conn, List<H> handles) throws TeamRepositoryException;
		protected abstract Item[] nonGenericHandleFetch(IMediatorService service, Connection conn, List<H> handles) throws TeamRepositoryException;
		protected abstract H convertToHandle(I item);

		/**
		 * Resolves the service through the handle's item type, its EClass adapter and cmpms. The
		 * first step that yields null fails with an InternalRepositoryException, and only a
		 * successful result is stored in mediators.
		 */
		protected IMediatorService serviceFor(IItemHandle handle) throws InternalRepositoryException
		{
			final IItemType type = handle.getItemType();
			if(null == type) {
				throw new InternalRepositoryException(NLS.bind(UNABLE_TO_FIND_MSG, handle));
			}
			IMediatorService svc = mediators.get(type);
			if(null != svc) {
				return svc;
			}
			final EClass cls = (EClass) type.getAdapter(EClass.class);
			if (null == cls) {
				throw new InternalRepositoryException(NLS.bind(UNABLE_TO_FIND_ECLASS_MSG, handle));
			}
			svc = cmpms.getMediatorService(cls);
			if (null == svc) {
				throw new InternalRepositoryException(NLS.bind(UNABLE_TO_FIND_SERVICE_MSG, handle));
			}
			mediators.put(type, svc);
			return svc;
		}

		protected void makeImmutableAndProtect(IItem item) {
			if(null == item) {
				return;
			}

			item.makeImmutable();
			item.protect();
		}
	}

	protected final ITransactionalCache<H, I, IConnectionProvider> cache;
	protected final AbstractCacheHelper<H, InternalKey, I> helper;

	@SuppressWarnings("javadoc")
	protected AbstractTransactionalItemCache(AbstractCacheHelper<H, InternalKey, I> helper,
			IDistributedOperationService distributedOperationService,
			String cacheName,
			IDistributedMap.Serializer<InternalKey, String> internalKeySerializer,
			IDistributedMap.Serializer<I, byte[]> serializer)
	throws TeamRepositoryException {
		this.helper = helper;
		// The helper is passed to the cache as its policy, so this cache's loads and counter
		// updates go through it.
		this.cache = new TransactionalCache<H, InternalKey, I, IConnectionProvider, Long>(helper, distributedOperationService,
				cacheName, internalKeySerializer, serializer);
	}

	public I get(H handle, IConnectionProvider conn, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		// A handle that carries a full state is replaced by the handle convertToHandle builds from
		// that state, so the lookup uses the subclass's key form.
		if (handle.hasFullState()) {
			I item = (I) handle.getFullState();
			handle = helper.convertToHandle(item);
		}

		I value = cache.getComplete(handle, conn, curTxnStatus);
		// Cached states were made immutable when loaded, so callers wanting a state to change ask
		// for a copy; null stays null.
		if (makeCopy) {
			value = makeCopy(value);
		}
		return value;
	}

	public I getIfPresent(H handle, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		if (handle.hasFullState()) {
			I item = (I) handle.getFullState();
			handle = helper.convertToHandle(item);
		}

		Future<I> future = cache.getIfPresent(handle, curTxnStatus);
		// Only a completed, uncancelled future is read, so this never blocks on a load still
		// running. A pending load returns null, the same as an absent entry.
		if ((future == null) || !future.isDone() || future.isCancelled()) {
			return null;
		}

		I value;
		try {
		    value = getValue(future);
		} catch (CancellationException e) {
			return null;
		}
		if (makeCopy) {
			value = makeCopy(value);
		}
		return value;
	}

	public ArrayList<I> get(Collection<? extends H> handles, IConnectionProvider conn, ITransactionStatus curTxnStatus, boolean makeCopy) throws TeamRepositoryException {
		ArrayList<I> results = new ArrayList<I>();
		// A null or empty collection gives an empty list.
		if (handles == null || handles.isEmpty()) {
			return results;
		}
		results.ensureCapacity(handles.size());
		// A single handle takes the simpler single-key path.
		if (handles.size() == 1) {
			H handle = handles.iterator().next();
			I item = get(handle, conn, curTxnStatus, makeCopy);
			results.add(item);
			return results;
		}

		List<H> stillNeeded = new ArrayList<>(handles.size());
		for (H handle : handles) {
			if (handle.hasFullState()) {
				I item = (I) handle.getFullState();
				handle = helper.convertToHandle(item);
			}
			stillNeeded.add(handle);
		}
		Map<InternalKey, I> items = new HashMap<InternalKey, I>();
		// innerGet returns the handles whose futures were missing or cancelled, and the loop
		// retries just those. Keys already in the map are not fetched again.
		do {
			stillNeeded = innerGet(stillNeeded, conn, curTxnStatus, items, makeCopy);
		} while (stillNeeded != null && !stillNeeded.isEmpty());

		// Results follow the input order, keep duplicates and nulls, and are matched by internal
		// key, so two handles of one item get the same entry.
		for (H handle : handles) {
			InternalKey keyId = helper.toInternalKey(handle);
			I item = items.get(keyId);
			results.add(item);
		}
		return results;
	}

	/**
	 * Gets the items and returns as a list any handles that can't yet be fetched.
	 * @param handles
	 * @param conn the provider of the JDBC connection (used only when values must be read)
	 * @param curTxnStatus the current transaction status
	 * @param itemStates the map to be populated with the key to fetched item state with each key corresponding to the handle in the handles list
	 * @param makeCopy flag to indicate if a copy of the object is to be made
	 * @return a list of handles that still need to be fetched
	 * @throws TeamRepositoryException
	 */
	protected List<H> innerGet(Collection<? extends H> handles, IConnectionProvider conn, ITransactionStatus curTxnStatus, Map<InternalKey, I> itemStates, boolean makeCopy) throws TeamRepositoryException {
		List<H> stillNeeded = null;

		// The cache returns one future per handle, in the handles' order, and the loop below walks
		// both lists in step.
		List<? extends Future<I>> futureValues = cache.get(handles, conn, curTxnStatus);
		Iterator<? extends H> handleItr = handles.iterator();
		Iterator<? extends Future<I>> futureItr = futureValues.iterator();
		while (handleItr.hasNext() && futureItr.hasNext()) {
			H handle = handleItr.next();
			Future<I> f = futureItr.next();
			if(null == f) {
				// no value available yet
				f = null;
			}
			else {
				try {
				    InternalKey keyId = helper.toInternalKey(handle);
				    // A key already filled, by an earlier round or a duplicate handle, is skipped,
				    // so its future is neither awaited nor copied again.
				    if (!itemStates.containsKey(keyId)) {
					// Blocks until the load finishes and rethrows its failure through getValue.
					I itemState = getValue(f);
					if (itemState != null) {
					    // Only non-null states are checked; null means the item was not found.
					    validateFetchedState(handle, itemState);
					}
					if (makeCopy) {
						itemState = makeCopy(itemState);
					}
					itemStates.put(keyId, itemState);
				    }
				} catch (CancellationException e) {
					// the computation was cancelled; fetch this handle again
					f = null;
				}
			}

			// handle could not be fetched yet
			if (f == null) {
				if (stillNeeded == null) {
					stillNeeded = new ArrayList<H>();
				}
				stillNeeded.add(handle);
			}
		}

		// A count mismatch between handles and futures in either direction is reported as an
		// internal error.
		if(handleItr.hasNext()) {
			throw new InternalRepositoryException(TOO_MANY_HANDLES_MSG);
		}
		else if(futureItr.hasNext()) {
			throw new InternalRepositoryException(TOO_FEW_HANDELS_MSG);
		}

		return stillNeeded;
	}

	protected void validateFetchedState(H handle, I itemState) throws InternalRepositoryException {
		// Item types are compared by reference, then the item ids are compared.
		if(handle.getItemType() != itemState.getItemType()) {
			throw new InternalRepositoryException("Item types don't match "+handle.getItemType()+" and "+itemState.getItemType());
		}
		else if(!itemState.sameItemId(handle)) {
			throw new InternalRepositoryException(NLS.bind(EXPECTED_SAME_ITEM_MSG, handle, itemState));
		}
	}

	/**
	 * Waits for the future and unwraps an ExecutionException so the load's own
	 * TeamRepositoryException, RuntimeException or Error reaches the caller unchanged. Other
	 * checked causes are wrapped in UndeclaredThrowableException, and an interrupt becomes an
	 * InternalRepositoryException. A CancellationException is not caught here; the callers treat
	 * it as not yet fetched.
	 */
	protected I getValue(Future<I> fv) throws TeamRepositoryException
	{
		try {
			return fv.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			try {
				throw cause;
			} catch(TeamRepositoryException ex) {
				throw ex;
			} catch(RuntimeException ex) {
				throw ex;
			} catch(Error ex) {
				throw ex;
			} catch(Throwable ex) {
				throw new UndeclaredThrowableException(ex);
			}
		} catch (InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}

	/**
	 * Drops the cached value of the handle for every transaction (e.g. when the database showed
	 * the cached state is stale).
	 */
	@SuppressWarnings("unchecked")
	public void invalidateGlobal(IItemHandle handle) throws TeamRepositoryException {
		cache.invalidate((H) handle);
	}

	/**
	 * Drops every cached value: in the transaction when one is running, else for everybody.
	 */
	public void invalidateAll(ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// This matcher accepts every key, so every entry qualifies.
		cache.invalidateInTxnIfMatching(new ITransactionalCache.KeyMatcher<H>() {
			public boolean matches(H key) {
				return true;
			}
		}, curTxnStatus);
	}

	protected I makeCopy(I value) {
		// Null passes through, since items that are not found are cached as null.
		if (value == null) {
			return null;
		}
		java.lang.Object o = ItemEmfUtils.copyPersistent((EObject) value);
		value = (I)o;
		return value;
	}
}
