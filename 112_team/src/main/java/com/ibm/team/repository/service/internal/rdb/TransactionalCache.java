package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.FutureValue;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.ITransactionStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.reflect.UndeclaredThrowableException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a thread-safe in-memory cache that supports proper
 * isolation of values among concurrent transactions.  DB stores that work
 * intensively with a small set of hot data can use this class as an in-memory
 * cache inside the store.
 * 
 * </p>
 * <p>More specifically, while one in-flight transaction (which may not be
 * committed) is making changes to a certain value of a given key, other
 * transactions should be blocked from reading the value that is changed by the
 * first transaction.  After the first transaction commits, then some other
 * transactions should see the modified value which the first transaction
 * wrote.  But if the first transaction cancels, then the read operations from
 * those other transactions after the cancel transaction should not be affected
 * in any way as though the cancelled transaction never existed in the first
 * place.
 * </p>
 * <p>Note that if one cache operation is issued in one transaction context, and
 * later the same operation is issued in another transaction context (for
 * example, the first transaction might have committed), then if the value has
 * been updated in-memory the new value will be returned and thus a DB access
 * will not occur.  DB stores that use this cache should be aware of this
 * behavior of this cache.
 * </p>
 * <p>At a high level this class works like this: For each resource that the DB
 * store works with (this resource is referred essentially by a key), attach a
 * cache entry to a given key.  Whenever a transaction starts to change a
 * resource, an entry corresponding to a key associated with that resource is
 * invalidated.
 * </p>
 * @param <K> the type of the key
 * @param <I> the internal version of the key used in the backing maps
 * @param <V> the type of the values
 * @param <C> the type of the context object provided when a value is computed
 * @param <E> extra information stored with the cache entry
 */
public class TransactionalCache<K,I,V,C,E> implements ITransactionalCache<K, V, C> {

	private class LocalBackingMap extends AbstractBackingMap implements
			IBackingMap<K, CacheEntry> {

		@Override
		protected ConcurrentMap<I, CacheEntry> createConcurrentMap() {
			// A sorted map lets the ceilingValue/higherValue range walk visit keys in order of the
			// internal key.
			return new ConcurrentSkipListMap<I, CacheEntry>();
		}
		
		public Collection<CacheEntry> values() {
			return map.values();
		}

		public CacheEntry ceilingValue(K key) {
			I iKey = keyToInternalKey(key);
			// The cast holds because createConcurrentMap here always returns a skip-list map.
			ConcurrentNavigableMap<I, CacheEntry> skipMap = (ConcurrentNavigableMap<I, CacheEntry>)map;
			Map.Entry<I, CacheEntry> ceilingEntry = skipMap.ceilingEntry(iKey);
			if( ceilingEntry == null ) return null;
			return ceilingEntry.getValue();
		}

		public CacheEntry higherValue(K key) {
			I iKey = keyToInternalKey(key);
			ConcurrentNavigableMap<I, CacheEntry> skipMap = (ConcurrentNavigableMap<I, CacheEntry>)map;
			Map.Entry<I, CacheEntry> higherEntry = skipMap.higherEntry(iKey);
			if( higherEntry == null ) return null;
			return higherEntry.getValue();
		}
	}

	private class DistributedTransactionalBackingMap extends AbstractBackingMap {		
		
		class DistributedValueSerializer implements IDistributedMap.Serializer<DistributedValue, byte[]> {

			private final IDistributedMap.Serializer<V, byte[]> baseSerializer;

			public DistributedValueSerializer(IDistributedMap.Serializer<V, byte[]> serializer) {
				this.baseSerializer = serializer;
			}

			/**
			 * Wire layout: uuid as UTF, a value length (-1 for null) followed by the value bytes,
			 * a count of transactions, then each transaction uuid as UTF.
			 */
			public DistributedValue deserialize(byte[] rawData)
					throws DistributedOperationException {
				ByteArrayInputStream in = new ByteArrayInputStream(rawData);
				try { // All this silliness with the stream is required by the APIs called in this
					  // class requiring a checked exception (IOException).  We will never throw an
					  // IOException since we're working with ByteArrayInput/OutputStreams but we need
					  // to call code that declares the IOException.
					try {
						DataInputStream dataIn = new DataInputStream(in);
						try {
							String uuid = dataIn.readUTF();
							int valueLength = dataIn.readInt();
							V value;
							if( valueLength < 0 ) {
								value = null;
							} else {
								byte[] rawValue = new byte[valueLength];
								dataIn.read(rawValue);
								value = baseSerializer.deserialize(rawValue);
							}
							int numActiveTransactions = dataIn.readInt();
							DistributedActiveTransaction activeTransactions = null;
							for( int i = 0; i < numActiveTransactions; i++ ) {
								String transUUID = dataIn.readUTF();
								// Each uuid read is pushed onto the front of the chain, which is
								// why serialize writes them in reverse.
								activeTransactions = new DistributedActiveTransaction(transUUID, activeTransactions);
							}
							return new DistributedValue(uuid, value, activeTransactions);
						} finally {
							dataIn.close();
						}
					} finally {
						in.close();
					}
				} catch(IOException exp) {
					throw new DistributedOperationException("This should never happen because we are working with a ByteArrayInputStream.", exp);
				}
			}

			public byte[] serialize(DistributedValue data)
					throws DistributedOperationException {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try { // All this silliness with the stream is required by the APIs called in this
					  // class requiring a checked exception (IOException).  We will never throw an
					  // IOException since we're working with ByteArrayInput/OutputStreams but we need
					  // to call code that declares the IOException.
					try {
						DataOutputStream dataOut = new DataOutputStream(out);
						try {
							dataOut.writeUTF(data.uuid);
							if( data.value == null ) {
								dataOut.writeInt(-1);
							} else {
								byte[] rawValue = baseSerializer.serialize(data.value);
								dataOut.writeInt(rawValue.length);
								dataOut.write(rawValue);
							}
							// The chain is reversed before writing so that deserialize, which
							// prepends, rebuilds it in the original order. Example: a chain A->B
							// is written as B,A and read back as A->B.
							LinkedList<DistributedActiveTransaction> allTransactions = new LinkedList<DistributedActiveTransaction>();
							DistributedActiveTransaction activeTransaction = data.activeTransactions;
							while( activeTransaction != null ) {
								allTransactions.addFirst(activeTransaction);
								activeTransaction = activeTransaction.next;
							}
							dataOut.writeInt(allTransactions.size());
							while( (activeTransaction = allTransactions.poll()) != null ) {
								dataOut.writeUTF(activeTransaction.uuid);
							}
						} finally {
							dataOut.close();
						}
					} finally {					
						out.close();
					}
				} catch(IOException exp) {
					throw new DistributedOperationException("This should never happen because we are working with a ByteArrayOutputStream.", exp);
				}
				// The array is taken after the streams are closed, so every byte written is
				// included.
				return out.toByteArray();
			}
		}

		private final Log log = LogFactory.getLog(DistributedTransactionalBackingMap.class);
		private final IDistributedOperationService.IDistributedMap<I,DistributedValue> distributedMap;
		
		@Override
		protected ConcurrentMap<I, CacheEntry> createConcurrentMap() {
			// A hash map is enough here because range walks are not supported on the distributed
			// map.
			return new ConcurrentHashMap<I, CacheEntry>();
		}

		class DistributedValue {
			public final String uuid;
			public final V value;
			public final DistributedActiveTransaction activeTransactions;

			public DistributedValue(CacheEntry ce) {
				this.uuid = ce.uuid;
				IFutureValue<V> fV = ce.getFuture();
				// Only a finished, uncancelled future is shared. A pending or missing value is
				// sent as null, so other nodes compute it themselves.
				if( fV != null && fV.isDone() && ! fV.isCancelled() ) {
					V value;
					value = fV.getIfSet();
					this.value = value;
				} else {
					this.value = null;
				}
				this.activeTransactions = cloneTransactions(ce.head);
			}
			
			public DistributedValue(String uuid, V value, DistributedActiveTransaction activeTransactions) {
				this.uuid = uuid;
				this.value = value;
				this.activeTransactions = activeTransactions;
			}
			
			public ValueHolder getValueHolder() {
				if( this.value == null ) {
					return null;
				} else {
					return new ValueHolder(this.value);
				}
			}

			/**
			 * Equality rests on the outer map and the uuid alone. The map's compare-and-set
			 * operations therefore match entries by uuid, whatever their value or transactions.
			 */
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				DistributedValue other = (DistributedValue) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (uuid == null) {
					if (other.uuid != null)
						return false;
				} else if (!uuid.equals(other.uuid))
					return false;
				return true;
			}

			private DistributedTransactionalBackingMap getOuterType() {
				return DistributedTransactionalBackingMap.this;
			}
			
		}
		
		class DistributedActiveTransaction {
			private final String uuid;
			private final DistributedActiveTransaction next;

			public DistributedActiveTransaction(String uuid, DistributedActiveTransaction next) {
				this.uuid = uuid;
				this.next = next;
			}

			public boolean hasActiveTransaction(String uuid) {
				if( this.uuid.equals(uuid) ) {
					return true;
				}
				if( this.next != null ) {
					return this.next.hasActiveTransaction(uuid);
				}
				return false;
			}
			
		}

		public DistributedTransactionalBackingMap(
				IDistributedOperationService distributedOperationService,
				String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> serializer) throws TeamRepositoryException {
			this.distributedMap = distributedOperationService.getMap(cacheName, keySerializer, new DistributedValueSerializer(serializer));
		}
		
		public DistributedValue getDistributedValue(I key) throws TeamRepositoryException {
			if( log.isDebugEnabled() ) {
				log.debug(MessageFormat.format("Checking distributed distributedMap \"{0}\" for key \"{1}\".", distributedMap, key));
			}
			return distributedMap.get(key);
		}
		
		private DistributedActiveTransaction cloneTransactions(Invalidator invalidator) {
			if( invalidator == null ) {
				return null;
			} else {
				DistributedActiveTransaction nextTrans = cloneTransactions(invalidator.next);
				// Recursion keeps the order of the chain; each invalidator uuid carries over so
				// copies on other nodes can be matched.
				return new DistributedActiveTransaction(invalidator.uuid, nextTrans);
			}
		}

		private CacheEntry mergeEntries(CacheEntry localEntry, DistributedValue distributedEntry) {
			ValueHolder value = distributedEntry.getValueHolder();
			// The merged entry takes the distributed uuid, so later comparisons of local against
			// distributed state agree.
			CacheEntry newEntry = new CacheEntry(localEntry.key, value, null, distributedEntry.uuid);
			DistributedActiveTransaction activeTransaction = distributedEntry.activeTransactions;
			while( activeTransaction != null ) {
				String invalidatorUUID = activeTransaction.uuid;
				// Each remote transaction is attached with a status that is never done, so it
				// stays active locally. A value this node wrote for the same invalidator uuid is
				// carried over.
				newEntry = new CacheEntry(newEntry, new StaticTransactionStatus(false, false), findLocalValue(localEntry, invalidatorUUID), true, invalidatorUUID);
				activeTransaction = activeTransaction.next;
			}
			return newEntry;
		}
		
		private ValueHolder findLocalValue(CacheEntry entry, String invalidatorUUID) {
			Invalidator invalidator = entry.head;
			while( invalidator != null ) {
				if( invalidator.uuid.equals(invalidatorUUID) ) {
					return invalidator.valueInTxn;
				}
				invalidator = invalidator.next;
			}
			return null;
		}
		
		@Override
		public CacheEntry get(K key) throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			// The loop repeats until the local map agrees with the distributed map under a
			// successful compare-and-set. A uuid mismatch means another node changed the entry, so
			// the local copy is rebuilt by merging.
			while( true ) {
				CacheEntry result = super.get(key);
				DistributedValue distributedValue = getDistributedValue(iKey);
				if( result != null ) {
					if( distributedValue == null ) {
						// The distributed map holds no entry, so the local copy is stale. If the
						// removal loses a race, the loop reads both maps again.
						boolean didRemove = super.remove(key, result);
						if( didRemove ) {
							return null;
						}
					} else {
						String localUUID = result.getUUID();
						if( localUUID.equals(distributedValue.uuid) ) {
							return result;
						} else {
							CacheEntry mergedEntry = mergeEntries(result, distributedValue);
							boolean replaced = super.replace(key, result, mergedEntry);
							if( replaced ) {
								return mergedEntry;
							}
						}
					}
				} else {
					if( distributedValue == null ) {
						return null;
					} else {
						CacheEntry localEntry = createLocalEntryFromDistributed(key, distributedValue);
						// This calls the local map directly; publishing to the distributed map
						// would only echo back what was just read.
						CacheEntry oldEntry = super.putIfAbsent(key, localEntry);
						if( oldEntry == null ) {
							return localEntry;
						}
					}
				}
			}
		}

		private CacheEntry createLocalEntryFromDistributed(K key, DistributedValue distributedValue) {
			CacheEntry localEntry = new CacheEntry(key, null, null, null);
			localEntry = mergeEntries(localEntry, distributedValue);
			return localEntry;
		}
		
		@Override
		public boolean replace(K key, CacheEntry oldEntry, CacheEntry newEntry)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			DistributedValue distributedValue = getDistributedValue(iKey);
			if( distributedValue == null ) {
				return false;
			}
			// Distributed replace succeeds only when the shared state still carries the uuid the
			// caller based its change on. The local map is updated after the distributed map.
			if( distributedValue.uuid.equals(oldEntry.uuid) ) {
				DistributedValue newDistributedEntry = new DistributedValue(newEntry);
				boolean replaced = distributedMap.replace(iKey, distributedValue, newDistributedEntry);
				if( replaced ) {
					super.replace(key, oldEntry, newEntry);
				}
				return replaced;
			} else {
				return false;
			}
		}
		
		@Override
		public CacheEntry putIfAbsent(K key, CacheEntry value)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			DistributedValue newDistributedValue = new DistributedValue(value);
			// The distributed map decides who wins. When another node already holds the key, its
			// state is merged into a local entry and returned as the existing entry.
			DistributedValue existingDistributedValue = distributedMap.putIfAbsent(iKey, newDistributedValue);
			if( existingDistributedValue != null ) {
				CacheEntry localEntry = createLocalEntryFromDistributed(key, existingDistributedValue);
				// Returning an entry tells the caller its insert lost, so it falls back to the
				// existing entry.
				CacheEntry existingEntry = super.putIfAbsent(key, value);
				if( existingEntry == null ) {
					return localEntry;
				} else {
					return existingEntry;
				}
			} else {
				CacheEntry existingLocalEntry = super.putIfAbsent(key, value);
				if( existingLocalEntry == null ) {
					return null;
				} else {
					return existingLocalEntry;
				}
			}
		}

		@Override
		public boolean remove(K key, CacheEntry value)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			DistributedValue distributedValue = getDistributedValue(iKey);
			if( distributedValue == null ) {
				// Nothing is shared, so only the stale local copy is dropped, and the call reports
				// false.
				super.remove(key, value);
				return false;
			}
			if( distributedValue.uuid.equals(value.uuid) ) {
				boolean removed = distributedMap.remove(iKey, distributedValue);
				if( removed ) {
					super.remove(key, value);
				}
				return removed;
			} else {
				return false;
			}
		}

		public Collection<CacheEntry> values() {
			throw new UnsupportedOperationException("Iterating over the elements in a distributed distributedMap is not supported.");
		}

		public CacheEntry higherValue(K key) {
			throw new UnsupportedOperationException("This operation is not supported on a distributed map.");
		}

		public CacheEntry ceilingValue(K key) {
			throw new UnsupportedOperationException("This operation is not supported on a distributed map.");
		}		
		
	}

	interface IBackingMap<BK,BV> {

		BV get(BK key) throws TeamRepositoryException;

		boolean remove(BK key, BV value) throws TeamRepositoryException;

		boolean replace(BK key, BV oldValue, BV newValue)
				throws TeamRepositoryException;

		BV putIfAbsent(BK key, BV value) throws TeamRepositoryException;

		Collection<BV> values();

		BV ceilingValue(BK key);

		BV higherValue(BK key);

	}

	// Shared messages for when bad things happen
	/*package*/ static final String NEED_KEY_MSG = Messages.getServerString("TransactionalCache.needTheKey");       //$NON-NLS-1$
	/*package*/ static final String NEED_INTERNAL_KEY_MSG = Messages.getServerString("TransactionalCache.needInternalKey");       //$NON-NLS-1$
	/*package*/ static final String NEED_TX_STATUS_MSG = Messages.getServerString("TransactionalCache.needTxStatus"); //$NON-NLS-1$
	/*package*/ static final String MUST_BE_IN_TX_MSG = Messages.getServerString("TransactionalCache.mustBeInTx");     //$NON-NLS-1$
	/*package*/ static final String REPLACE_VALUE_IN_TX_MSG = Messages.getServerString("TransactionalCache.mustNotReplaceValue");     //$NON-NLS-1$
	/*package*/ static final String NEED_MATCHER_MSG = Messages.getServerString("TransactionalCache.needMatcher");     //$NON-NLS-1$
	
	// Strings used when a CacheEntry is converted to a String
	/*package*/ static final String CLASS_TO_STRING = "CacheEntry[key='";             //$NON-NLS-1$
	/*package*/ static final String FUTURE_VALUE     = "';futureValue=";               //$NON-NLS-1$
	/*package*/ static final String EXTRA_INFO       = ";extraInfo=";                  //$NON-NLS-1$
	/*package*/ static final String HEAD             = ";head->";                      //$NON-NLS-1$
	/*package*/ static final String OPEN_BRACKET     = "[";                            //$NON-NLS-1$
	/*package*/ static final String CLOSE_ARROW      = "]->";                          //$NON-NLS-1$
	/*package*/ static final String NULL             = "null]";                        //$NON-NLS-1$
	
	// The cache entry holds information about one key.  Note thread safety depends
	// heavily on the idea of making private copies of the CacheEntry objects.  That
	// is, modifications to this structure are performed by making new copies of all
	// or a portion of the entry and "swapping" that new copy in using a Compare And Set
	// (CAS) call to the enclosing cache.  This also applies to the linked list hanging
	// off this entry starting with "head".

	/**
	 * Entries in the cache representing something we have cached.  Concurrency is
	 * managed through use of a compare and set on the underlying map holding entries.
	 * See Javadoc for TransactionalCache
	 */
	protected class CacheEntry {
		protected final K                      key;

		// A soft reference to our future, so that completed values may be
		// reclaimed by the garbage collector.
		protected final FVReference            futureValue;

		// Identifies the state of this entry.  When the value of the entry
		// changes this UUID changes too; in some cases the value is known
		// not to have changed and the UUID is copied over.
		protected final String                 uuid;

		// The invalidators are never modified in place.  To remove one from
		// this list, create a copy of the affected part of the list with
		// new invalidators (see Invalidator.clean for one example of this).
		protected final Invalidator            head;

		protected final E                      extraInfo;

		/**
		 * Constructs an entry with only a known future result.</br>
		 * This entry's uuid will match the uuid passed to this constructor.</br>
		 * If newFuture is null, then this entry's future will be an instance of UnknownValueHolder.</br>
		 * Initializes the value of this.extraInfo with newExtraInfo.        
		 * @param key The key associated with this entry.</br>
		 * @param newFuture The future result for the key.</br>
		 * @param newExtraInfo Extra information about the value we're caching.</br>
		 * @param uuid The uuid to set for the cache entry.  if null, then a uuid is generated.</br>
		 */
		public CacheEntry(K key, IFutureValue<V> newFuture, E newExtraInfo, String uuid) {
			this.key           = key;
			this.futureValue   = new FVReference(key, newFuture);
			if( uuid == null ) uuid = UUID.generate().getUuidValue();
			this.uuid          = uuid;
			this.head          = null;
			this.extraInfo     = newExtraInfo;
		}

		/**
		 * Constructs a CacheEntry with only a future.</br>
		 * If newFV is not null, then newFV must not be done.</br>
		 * newFV may be null to initialize the entry with no future (no value in the cache).</br>
		 * @param oldCacheEntry Known previous value.</br>
		 * @param newFV The value to set into the entry.  Must not be done.  May be null (see note above).
		 * @throws InterruptedException
		 */
		public CacheEntry(CacheEntry oldCacheEntry, IFutureValue<V> newFV) throws InterruptedException {
			// A done future is rejected because this constructor gives the entry a new uuid as a
			// value that is changing; a known value must go through the other constructors.
			if( (newFV != null) && newFV.isDone() ) {
				throw new IllegalArgumentException();
			}
			this.key           = oldCacheEntry.key;
			this.futureValue   = new FVReference(key, newFV);
			this.uuid          = UUID.generate().getUuidValue(); // Value is changing, change UUID
			// Keep only the invalidators of transactions that are still running
			this.head          = oldCacheEntry.copyInvalidators(false);
			this.extraInfo     = null;
		}
		
		/**
		 * Constructs a cache entry that is a replica of the input entry with the
		 * invalidators of failed transactions removed.</br>
		 * The future, uuid and extraInfo are shared with oldCacheEntry.
		 * @param oldCacheEntry The entry to copy.</br>
		 * @throws InterruptedException
		 */
		public CacheEntry(CacheEntry oldCacheEntry) throws InterruptedException {
			this.key           = oldCacheEntry.key;
			// Successful invalidators are kept so that later status checks still see the value as
			// stale.
			this.head          = oldCacheEntry.copyInvalidators(true);
			this.futureValue   = oldCacheEntry.futureValue;
			this.uuid          = oldCacheEntry.uuid;
			this.extraInfo     = oldCacheEntry.extraInfo;
		}

		/**
		 * Constructs a new entry that is locally invalid due to a change in the curTxnStatus
		 * argument.  The future, if any, for this transaction is set to futureInTxn.
		 * 
		 * The UUID is transmuted.
		 * 
		 * @param key The key which this update effects
		 * @param curTxnStatus The transaction which changed.
		 * @param futureInTxn The future for the transaction.  May be null.
		 */
		public CacheEntry(K key, ITransactionStatus curTxnStatus, ValueHolder futureInTxn) {
			this.key           = key;
			this.futureValue   = new FVReference(key, null);
			this.uuid          = UUID.generate().getUuidValue(); // Value is changing, change UUID
			// The memory anchor created by Invalidator ties cleanup of this key to the
			// transaction's lifetime.
			this.head          = new Invalidator(key, futureInTxn, curTxnStatus, null, null);
			this.extraInfo     = null;
		}
		
		/**
		 * Constructs a new entry from oldCacheEntry which is invalidated by curTxnStatus.
		 * Any earlier invalidator of curTxnStatus is replaced.  If preserveEntryUUID is set,
		 * the UUID of oldCacheEntry is kept, otherwise a new UUID is generated.
		 */
		public CacheEntry(CacheEntry oldCacheEntry, ITransactionStatus curTxnStatus, ValueHolder futureInTxn, boolean preserveEntryUUID, String invalidatorUUID) {
			// The old chain is copied without this transaction's invalidator, so the new head is
			// its only one.
			Invalidator rest = (oldCacheEntry.head == null) ? null : oldCacheEntry.head.copyExcept(curTxnStatus);
			this.key           = oldCacheEntry.key;
			this.futureValue   = oldCacheEntry.futureValue;
			if( preserveEntryUUID ) {
				this.uuid      = oldCacheEntry.uuid;
			} else {
				this.uuid      = UUID.generate().getUuidValue(); // Value is changing, change UUID
			}
			this.head          = new Invalidator(key, futureInTxn, curTxnStatus, invalidatorUUID, rest);
			this.extraInfo     = oldCacheEntry.extraInfo;
		}

		// Sets all fields directly; a null uuid causes a new one to be generated.
		private CacheEntry(K key, FVReference futureValue, Invalidator head, E extraInfo, String uuid) {
			this.key           = key;
			this.futureValue   = futureValue;
			if( uuid == null ) uuid = UUID.generate().getUuidValue();
			this.uuid          = uuid;
			this.head          = head;
			this.extraInfo     = extraInfo;
		}

		/**
		 * Constructs a new CacheEntry that is an exact replica of ce but with the new extra
		 * information specified in extraInfo.
		 * @param ce
		 * @param extraInfo
		 */
		public CacheEntry(CacheEntry ce, E extraInfo) {
			this.key           = ce.key;
			this.futureValue   = ce.futureValue;
			this.uuid          = ce.uuid;
			this.head          = ce.head;
			this.extraInfo     = extraInfo;
		}

		public String getUUID() {
			return uuid;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append(CLASS_TO_STRING).append(key.toString()).append(FUTURE_VALUE).append(futureValue.toString()).append(EXTRA_INFO).append(extraInfo).append(HEAD);
			Invalidator inv = head;
			while( inv != null ) {
				sb.append(OPEN_BRACKET).append(inv.toString()).append(CLOSE_ARROW);
				inv = inv.next;
			}
			sb.append(NULL);
			return sb.toString();
		}

		/**
		 * With keepSuccessful false, every finished invalidator is dropped; with true, only failed
		 * ones are dropped.
		 */
		private Invalidator copyInvalidators(boolean keepSuccessful) throws InterruptedException {
			if( head == null ) {
				return null;
			}
			return head.clean(keepSuccessful);
		}

		/**
		 * Returns a Future that represents this entry.  The future may be
		 * cancelled but there is no allowance made by this method back to
		 * the entry if the future has been cancelled.
		 * 
		 * @return A future.  May return null, for example when the referenced
		 *         future has been reclaimed by the garbage collector.
		 */
		public IFutureValue<V> getFuture() {
			if( futureValue == null ) return null;
			return futureValue.get();
		}

		public E getExtraInfo() {
			return extraInfo;
		}

		/**
		 * This method gets the future (if any) for the input transaction.
		 * 
		 * @param task Task to execute if we have nothing.  May be null
		 * @param context Context object to pass to the computation task
		 * @param curTxnStatus This status must exist, must not be done and must have
		 *        invalidated this entry.
		 * @return The appropriate future.  May be null.
		 */
		public IFutureValue<V> getLocalFuture(ComputeTask task, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
			// The caller must pass the transaction that produced LOCALLY_INVALID; otherwise no
			// invalidator matches and the call throws.
			if( (curTxnStatus == null) || curTxnStatus.isDone() ) {
				throw new IllegalArgumentException();
			} else {
				Invalidator inv = this.head;
				while( true ) {
					if( inv == null ) {
						// Didn't find the transaction!
						throw new IllegalArgumentException();
					} else if( inv.txn == curTxnStatus ) {
						IFutureValue<V> fV = inv.valueInTxn;
						if( fV != null ) {
							// A value written inside the transaction is a hit even if it is null.
							policy.cacheHit(this.key);
							return fV;
						}
						policy.cacheMiss(this.key);
						if( task != null ) {
							task.compute(this.key, context);
							// The task itself is returned as the future; what it returns depends
							// on the ComputeTask subclass.
							return task;
						}
						return null;
					}
					inv = inv.next;
				}
			}
		}

		/**
		 * This method computes the entry's status relative to the input
		 * transaction.
		 * 
		 * 1) If this entry is invalidated in the current transaction, then
		 * LOCALLY_INVALID is returned.
		 * 
		 * 2) Otherwise, if a finished invalidating transaction succeeded (or its
		 * outcome is unknown), the entry is GLOBALLY_INVALID.
		 * 
		 * 3) Otherwise, if some finished invalidating transactions failed or were
		 * cancelled, the entry is still valid, it's just dirty (VALID_BUT_DIRTY).
		 * 
		 * 4) Otherwise the entry is VALID.
		 * 
		 * @param curTxnStatus Status to match for "local" invalidation.  May be null.
		 * @return The invalidation status of the entry.
		 * @throws InterruptedException Passed to underlying guy.
		 */
		public EntryStatus getEntryStatus(ITransactionStatus curTxnStatus) throws InterruptedException {
			// Without invalidators the entry is valid
			if( head == null ) {
				return EntryStatus.VALID;
			}

			boolean hasFailedTxns      = false;
			boolean globallyInvalid    = false;

			Invalidator inv = head;
			while( inv != null ) {
				ITransactionStatus status = inv.txn;
				if( status == curTxnStatus ) {
					// We have an entry in this transaction!
					return EntryStatus.LOCALLY_INVALID;
				}

				// isDone(true) is used here while other paths call isDone(); the two overloads are
				// not interchangeable.
				if( status.isDone(true) ) {
					if( status.isCancelled() ) {
						hasFailedTxns = true;
					} else {
						// An outcome of null (unknown) is treated like success, since the cached
						// value may be stale.
						Boolean txnSucceeded = status.get(); // No block
						if( txnSucceeded == Boolean.TRUE ) {
							// It succeeded, so the cached value is stale.
							globallyInvalid = true;
						} else if( txnSucceeded == Boolean.FALSE ) {
							// It failed, so the value is "dirty" but treated as unchanged.
							hasFailedTxns = true;
						} else {
							globallyInvalid = true;
						}
					}
				}

				inv = inv.next;
			}

			if( globallyInvalid ) {
				return EntryStatus.GLOBALLY_INVALID;
			} else if( hasFailedTxns ) {
				return EntryStatus.VALID_BUT_DIRTY;
			} else {
				return EntryStatus.VALID;
			}
		}

		/**
		 * Generate a report, starting from the cache entry's future (result) and
		 * iterating over all operations in the chain.
		 * @return an InvalidatorsReport
		 */
		public InvalidatorsReport analyzeInvalidators() throws InterruptedException {
			InvalidatorsReport report = new InvalidatorsReport();
			
			boolean sawNullValue = false;
			List<ValueHolder> successfulValues = new LinkedList<ValueHolder>();

			Invalidator inv = head;
			while( inv != null ) {
				ITransactionStatus status = inv.txn;
				// Each finished invalidator counts as successful, failed or unknown. An unknown
				// outcome counts as successful with an unknown value, which blocks any merged
				// value.
				if( status.isDone() ) {
					Boolean txnSucceeded = status.get();  // Not a blocking call since isDone() is true
					if( txnSucceeded == Boolean.TRUE ) {
						report.numSuccessful++;
						ValueHolder futureValue = inv.valueInTxn;
						if( futureValue != null ) {
							successfulValues.add(futureValue);
						} else {
							// The value written by this transaction is not known
							sawNullValue = true;
						}
					} else if( txnSucceeded == Boolean.FALSE ) {
						report.numFailed++;
					} else {
						report.numSuccessful++;
						// The value written by this transaction is not known
						sawNullValue = true;
					}
				} else {
					// Transaction not done
					report.numActive++;
				}
				inv = inv.next;
			}

			// One unknown value makes the final value unknown, so no value is proposed.
			if( ! sawNullValue ) {
				IFutureValue<V> future = getFuture();
				if( future != null ) {
					report.fV = mergeValues(future, successfulValues);
				}
			}
			
			return report;
		}

		// Returns the cleaned up version of this entry, this entry itself if
		// nothing changed, or null if the entry can be removed.
		public CacheEntry clean() throws InterruptedException {
			TransactionalCache<K, I, V, C, E>.InvalidatorsReport report = analyzeInvalidators();
			
			// Any committed change makes the old future unusable. With no active transactions
			// left, the entry is rebuilt from the merged value or removed; otherwise its value is
			// cleared while the invalidators are kept.
			if( report.numSuccessful > 0 ) {
				if( report.numActive == 0 ) {
					// No pending operations, build an entry from the known value
 					if( report.fV == null ) {
						// No valid value found, invalidate the whole enchilada
						return null;
					}
					// report.fV is a ValueHolder, so get() returns at once.
					V v = report.fV.get();
					E newExtraInfo = policy.computeExtraInfo(key, v);
					return new CacheEntry(key, report.fV, newExtraInfo, null);
				} else {
					// Clear out the future and the extra information, but keep
					// the invalidators that did not fail, and change the UUID.
					FVReference fVRef = new FVReference(key, null);
					Invalidator newHead = copyInvalidators(true);
					E newExtraInfo = null;
					return new CacheEntry(key, fVRef, newHead, newExtraInfo, UUID.generate().getUuidValue());
				}
			}

			// No successful operations.

			// The entry must be kept while there are active transactions or
			// while the future is still available.  Failed invalidators are
			// dropped from the chain.
			boolean mustKeepEntry = false;

			Invalidator newHead = null;
			if( report.numActive > 0 ) {
				mustKeepEntry = true;
				if( report.numFailed > 0 ) {
					newHead = copyInvalidators(true);
				} else {
					newHead = this.head;
				}
			}

			FVReference fVRef = futureValue;
			E newExtraInfo    = this.extraInfo;
			// A live future keeps the entry. A future that was reclaimed while invalidators must
			// remain is replaced by an empty reference, which also drops the extra info tied to
			// it.
			if( fVRef.hasAFuture() ) {
				mustKeepEntry = true;
			} else if( mustKeepEntry && fVRef.isEnqueued() ) {
				// Don't need the future, but must keep some list of invalidators.  Throw away
				// the information about futures (it's all going away now anyway.)
				fVRef = new FVReference(key, null);
				newExtraInfo = null;
			}

			if( !mustKeepEntry ) {
				return null;
			} else {
				// Identity comparison: when clean() returns this, internalClean skips the write.
				if( (fVRef == futureValue) && (newHead == head) ) {
					// Nothing changed, reuse this entry
					return this;
				} else {
					return new CacheEntry(key, fVRef, newHead, newExtraInfo, null);
				}
			}
		}
	}  // End class CacheEntry

	/**
	 * Generate a report which tells about the nature of the guys in the
	 * linked list -- Do they succeeded, did they fail, are they still going.
	 * Most importantly, is there a cacheable result
	 */
	/*package*/ protected class InvalidatorsReport {
		int    numActive     = 0;
		int    numFailed     = 0;
		int    numSuccessful = 0;
		ValueHolder fV = null;
	}

	/**
	 * This class serves two purposes:
	 * 
	 * 1) Record the transaction which invalidated an entry, so we can tell
	 * whether that transaction is still in progress, succeeded or failed.
	 * 
	 * 2) If the invalidation took place in a transaction and resulted
	 * in a known value then that value is kept with the invalidator.
	 */
	private class Invalidator {
		/*package*/ static final String CLASS_TO_STRING = "Invalidator[txn="; //$NON-NLS-1$
		/*package*/ static final String VALUE = ";valueInTxn='"; //$NON-NLS-1$
		/*package*/ static final String CLOSE = "']"; //$NON-NLS-1$

		// Identifies this invalidator, also across copies of the chain.
		public final String                         uuid;

		// The transaction which invalidated the entry.
		public final ITransactionStatus             txn;

		// The value set in the transaction, null if only invalidated.
		public final ValueHolder             valueInTxn;

		// The next invalidator in the chain.
		public final Invalidator                    next;

		// Anchors the key on the transaction so the entry can be cleaned
		// when the transaction goes away.
		public final ITransactionStatus.MemoryAnchor<K>          txnMemoryAnchor;

		public Invalidator(K key, ValueHolder valueInTxn, ITransactionStatus txn, String uuid, Invalidator next) {
			this.txn           = txn;
			this.valueInTxn    = valueInTxn;
			this.next          = next;
			// The anchor is enqueued on the cache's reference queue, and scrub then cleans this
			// key.
			this.txnMemoryAnchor = txn.createMemoryAnchor(key, referenceQueue);
			if( uuid == null ) uuid = UUID.generate().getUuidValue();
			this.uuid          = uuid;
		}

		/**
		 * A copy keeps the uuid and anchor of the original, so the distributed merge can match
		 * invalidators by uuid across copies.
		 */
		public Invalidator(Invalidator cloneThis, Invalidator newNext) {
			this.txn           = cloneThis.txn;
			this.valueInTxn    = cloneThis.valueInTxn;
			this.next          = newNext;
			this.txnMemoryAnchor = cloneThis.txnMemoryAnchor;
			this.uuid          = cloneThis.uuid;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append(CLASS_TO_STRING).append(txn).append(VALUE).append(valueInTxn).append(CLOSE);
			return sb.toString();
		}

		/**
		 * Copy this linked list leaving out completed transactions.  If
		 * keepSuccessful is set, completed transactions are only left out
		 * when they failed.
		 * 
		 * This is a recursive function BTW.
		 * 
		 * @return The new head of the chain
		 */
		public Invalidator clean(boolean keepSuccessful) throws InterruptedException {
			// The tail is processed first so unchanged suffixes can be shared. Example: in A->B->C
			// where only C is dropped, B is copied with next null, and A is copied to point at the
			// new B.
			Invalidator newNext = null;

			if( next != null ) {
				newNext = next.clean(keepSuccessful);
			}

			if( txn.isDone() ) {
				if( ! keepSuccessful ) {
					return newNext;
				} else {
					Boolean txnSucceeded = txn.get();  // No block
					if( txnSucceeded == Boolean.FALSE ) {
						return newNext;
					}
				}
			}

			// An unchanged tail means this node can be reused, which keeps the chain immutable
			// without copying it.
			if( next == newNext ) {
				// Rest of the chain unchanged, reuse this invalidator
				return this;
			} else {
				return new Invalidator(this, newNext);
			}
		}

		/**
		 * Copy the list not including the invalidators of a specific status
		 */
		public Invalidator copyExcept(ITransactionStatus exceptThis) {
			Invalidator newNext = null;

			if( next != null ) {
				newNext = next.copyExcept(exceptThis);
			}

			// The transaction is compared by identity, matching how getEntryStatus finds
			// invalidators.
			if( txn == exceptThis ) {
				return newNext;
			} else {
				if( next == newNext ) {
					// Rest of the chain unchanged, reuse this invalidator
					return this;
				} else {
					return new Invalidator(this, newNext);
				}
			}
		}
	}
	
	private enum EntryStatus {
		VALID(true),
		VALID_BUT_DIRTY(true),
		GLOBALLY_INVALID(false),
		LOCALLY_INVALID(false);
		
		private final boolean valid;

		private EntryStatus(boolean valid) {
			this.valid = valid;
		}

		public boolean isValid() {
			return valid;
		}
		
	}

	private abstract class AbstractBackingMap implements IBackingMap<K, CacheEntry> {
		protected final ConcurrentMap<I, CacheEntry> map = createConcurrentMap();

		protected abstract ConcurrentMap<I, CacheEntry> createConcurrentMap();
		
		/**
		 * Null keys and keys that the policy maps to null are rejected before any map access.
		 */
		protected I keyToInternalKey(K key) throws IllegalArgumentException {
			if( key == null ) {
				throw new IllegalArgumentException(NEED_KEY_MSG);       
			}
			I iKey = policy.toInternalKey(key);
			if (iKey == null) {
				throw new IllegalArgumentException(NEED_INTERNAL_KEY_MSG);       
			}
			return iKey;
		}
		
		public CacheEntry get(K key) throws TeamRepositoryException{
			I iKey = keyToInternalKey(key);
			return map.get(iKey);
		}

		public boolean replace(K key, CacheEntry oldValue, CacheEntry newValue)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.replace(iKey, oldValue, newValue);
		}

		public boolean remove(K key, CacheEntry value)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.remove(iKey, value);
		}

		public CacheEntry putIfAbsent(K key, CacheEntry value)
				throws TeamRepositoryException {
			I iKey = keyToInternalKey(key);
			return map.putIfAbsent(iKey, value);
		}
	}

	private final IBackingMap<K, CacheEntry> cache;
	protected final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
	protected final ReferenceQueue<Object> globalIVRefQueue = new ReferenceQueue<Object>();

	protected final Policy<K,I,V,C,E> policy;

	// CAS update only
	protected final InvalidationMatcher<K> globalInvalidators = new InvalidationMatcher<K>();  // Starting dummy entry

	public TransactionalCache(
			Policy<K, I, V, C, E> policy) throws TeamRepositoryException {
		this(policy, null, null, null, null);
	}
	
	public TransactionalCache(
			Policy<K, I, V, C, E> policy, IDistributedOperationService distributedOperationService,
			String cacheName, IDistributedMap.Serializer<I, String> keySerializer, IDistributedMap.Serializer<V, byte[]> serializer) throws TeamRepositoryException {
		this.policy         = policy;
		if( distributedOperationService == null ) {
			this.cache = new LocalBackingMap();
		} else {
			this.cache = new DistributedTransactionalBackingMap(distributedOperationService,
					cacheName, keySerializer, serializer);
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////
//
//  All the API for a Transactional cache starts here
//
///////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public IFutureValue<V> get(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// A new single-key task is created on every call; it takes effect only if internalGet
		// installs it or computes through it.
		ComputeTask task = new Compute1AndCache();
		return getWithTask(key, context, curTxnStatus, task);
	}

	/**
	 * A CancellationException comes from a future that was cancelled or reclaimed after it was
	 * handed out. Asking again installs or finds a fresh one, so a value or a real failure always
	 * ends the loop.
	 */
	@Override
	public V getComplete(K key, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		while(true) {
			Future<V> fV = get(key, context, curTxnStatus);
			try {
				return getValue(fV);
			} catch(CancellationException e) {
				// Just go ask again
			}
		}
	}

	/**
	 * This unwraps ExecutionException so the caller sees the exception the computation actually
	 * threw. Checked exceptions other than TeamRepositoryException are wrapped in
	 * UndeclaredThrowableException. An interrupt is turned into InternalRepositoryException.
	 */
	private <E> E getValue(Future<E> fv) throws TeamRepositoryException {
		try {
			return fv.get();
		} catch(ExecutionException e) {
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
		} catch(InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}
	
	@Override
	public IFutureValue<V> getIfPresent(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		return getWithTask(key, null, curTxnStatus, null);
	}
	
	/**
	 * Shared body of get and getIfPresent. A null task means read only: nothing is computed and
	 * the result may be null. The transaction status is checked before the cache is touched, so a
	 * finished transaction fails at once, before any scrub or lookup.
	 */
	private IFutureValue<V> getWithTask(K key, C context, ITransactionStatus curTxnStatus, ComputeTask task) throws TeamRepositoryException, InternalRepositoryException {
		if (curTxnStatus != null) { // if status is problematic we should error out immediately rather than exploring the cache
			validateCurTxnStatus(curTxnStatus);
		}
		// Cleaning entries whose futures were reclaimed or whose transactions went away before the
		// lookup keeps stale invalidators from deciding the entry status.
		scrub();
		try {
			IFutureValue<V> fV = internalGet(key, task, context, curTxnStatus);
			fV = ensureFutureIsNotBlocking(fV, key, task, context);
			return fV;
		} catch(InterruptedException e) {
			throw new InternalRepositoryException(e);
		}
	}

	/**
	 * When fV is the caller's own task, it is returned without waiting, because the caller is the
	 * one computing it. A future owned by another thread gets one second to finish. After that the
	 * caller stops waiting and computes its own copy through task; that copy is not stored in the
	 * cache. With a null task, a timeout returns null.
	 */
	private IFutureValue<V> ensureFutureIsNotBlocking(IFutureValue<V> fV, K key, ComputeTask task, C context)
			throws InterruptedException, TeamRepositoryException {
		// Identity comparison: only the very task object passed in counts as owned by this caller.
		if (task != fV) {
			try {
				if (fV != null) {
					// Only the timeout matters here. A cancelled or failed future is returned as
					// is, and the caller sees the failure when it reads it.
					fV.get(1, TimeUnit.SECONDS);
				}
				return fV;
			} catch(TimeoutException e) {
				if( task != null ) {
					task.compute(key, context);
				}
				return task;
			}
		} else {
			return fV;
		}
	}

	/**
	 * This method attempts to find all items associated with the input keys.  This is
	 * done by setting up a batch operation and going off to the policy to see if
	 * we can lookup all the missing values in one batch.  Futures owned by other
	 * threads that do not complete in time are computed in a second batch.
	 *     
	 * @param keys
	 * @param context
	 * @param curTxnStatus The transaction status with which to look things up.  May be null.
	 * @return A list of future values, in the order of the keys.  Must not return null
	 *          unless an argument error.  The futures may be null as a way to say
	 *          "no value in the cache".
	 * @throws TeamRepositoryException if something bad happens in the underlying cache
	 *          or the policy.
	 */
	public List<Future<V>> get(Collection<? extends K> keys, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// The batch lookup runs in two phases. Phase one installs ComputeLaterAndSet tasks for
		// missing keys and computes all of them in one policy call. Phase two gives futures owned
		// by other threads one second each, then computes the stragglers in a second batch. The
		// returned list follows the order of keys, and a key that appears more than once maps to
		// the same future.
		if (curTxnStatus != null) { // if status is problematic we should error out immediately rather than exploring the cache
			validateCurTxnStatus(curTxnStatus);
		}
		if( keys == null ) {
			throw new IllegalArgumentException(NEED_KEY_MSG);       
		}
		// An empty key collection returns without scrubbing or touching the policy.
		if( keys.isEmpty() ) return Collections.emptyList();

		// Futures for keys which are being computed by some other thread.
		Map<K, IFutureValue<V>> futuresOwnedByADifferentThread = new HashMap<K, IFutureValue<V>>();

		scrub();

		// The capacity of size*4/3 keeps the maps under the default load factor. For example, 30
		// keys give a capacity of 40.
		Map<K, Future<V>> resultMap = new HashMap<K, Future<V>>(keys.size()*4/3);
		ComputeMultipleAndCache multiTask = new ComputeMultipleAndCache();
		Set<ComputeLaterAndSet> createdTasks = new HashSet<ComputeLaterAndSet>(keys.size()*4/3);

		try {
			boolean doCompute = false;
			for( K key : keys ) {
				try {
					// Each key gets its own task, but all tasks feed the same multiTask. The set
					// remembers which futures this thread created, so it can tell them apart from
					// futures found in the cache.
					ComputeLaterAndSet task = new ComputeLaterAndSet(multiTask);
					createdTasks.add(task);
					IFutureValue<V> fV = internalGet(key, task, context, curTxnStatus);
					// Unless we succeeded in being the owner of the guy in question we can't let
					// fV get into the result list, note that fV might be null, but if we didn't
					// allocate it then we can't let it onto the result list.
					if( createdTasks.contains(fV) ) {
						doCompute = true;
						resultMap.put(key, fV);
					} else {
						futuresOwnedByADifferentThread.put(key, fV);
					}
				} catch(InterruptedException e) {
					throw new InternalRepositoryException(e);
				}
			}
			// Running multiTask when no key needed it would call the policy with an empty list.
			// Cancelling it instead also cancels nothing, because no destinations were added.
			if( doCompute ) {
				multiTask.compute(context);
			} else {
				multiTask.cancel(false);
			}
		} finally {
			// Make sure the tasks we created are completed or cancelled
			if( !multiTask.isDone() ) {
				multiTask.cancel(false);
			}
		}
		
		ComputeMultipleAndCache secondPhaseMultiTask = new ComputeMultipleAndCache();
		try {
			boolean doSecondPhaseCompute = false;		
			for( Map.Entry<K, IFutureValue<V>> existingEntry : futuresOwnedByADifferentThread.entrySet() ) {
				ComputeLaterAndSet task = new ComputeLaterAndSet(secondPhaseMultiTask);
				IFutureValue<V> existingFuture = existingEntry.getValue();
				try {
					K key = existingEntry.getKey();
					// This returns the existing future if it finishes within one second. Otherwise
					// it returns task, after task has registered its key with the second batch.
					IFutureValue<V> newFuture = ensureFutureIsNotBlocking(existingFuture, key, task, context);
					// Only a timeout produces task; only then does the second batch have work to
					// do.
					if (newFuture == task) {
						doSecondPhaseCompute = true;					
					}
					resultMap.put(key, newFuture);
				} catch (InterruptedException e) {
					throw new InternalRepositoryException(e);
				}	
			}
			if (doSecondPhaseCompute) {
				secondPhaseMultiTask.compute(context);
			} else {
				secondPhaseMultiTask.cancel(false);
			}
		} finally {
			// The same guarantee as the first phase: second-phase tasks never stay pending after
			// an exception.
			if( !secondPhaseMultiTask.isDone() ) {
				secondPhaseMultiTask.cancel(false);
			}
		}

		List<Future<V>> results = new ArrayList<Future<V>>(keys.size());
		for( K key : keys ) {
			// Keys come from resultMap. A key whose future was null in both phases maps to null.
			results.add(resultMap.get(key));
		}
		return results;
	}

	/**
	 * @param key The key.  Must not be null.
	 * @param task The task if one is implicitly intended.  May be null for get only.
	 * @param context The thing for which a computation is being done.  May be null.
	 * @param curTxnStatus The transaction status.  May be null.
	 * @return A future that represents the computation.  Can be null if task is null and nothing valid is in the cache
	 * @throws TeamRepositoryException 
	 * @throws InterruptedException 
	 */
	private IFutureValue<V> internalGet(K key, ComputeTask task, C context, ITransactionStatus curTxnStatus) throws TeamRepositoryException, InterruptedException {
		// Loop until the entry could be read or replaced.
		while( true ) {
			// In the distributed case, this lookup also reconciles the local entry with the shared
			// map.
			CacheEntry ce = cache.get(key);
			if( ce == null ) {
				policy.cacheMiss(key);
				if( task == null ) {
					// Nothing in the cache and nothing to compute
					return null;
				}
				// For transactions of type 8 the value is computed for this caller only and never
				// placed in the cache.
				if( curTxnStatus != null && curTxnStatus.transactionType() == 8 ) {
					// Compute the value directly without caching it
					task.compute(key, context);
					return task;
				}
				// The new entry holds the task itself as its future, so threads that arrive while
				// it is running share this one computation.
				ce = new CacheEntry(key, task, null, null);
				// The cache-level putIfAbsent also applies the registered global invalidators to
				// the new key.
				CacheEntry other = putIfAbsent(key, ce);
				if( other == null ) {
					// The value is computed only after the insert wins. If this thread lost the
					// race, it never runs a computation that nothing would publish.
					task.compute(key, context);
					policy.cacheAdded(key);
					return task;
				} else {
					// Someone got there before we did, try to see if we can piggy-back on their computation
					ce = other;
				}
			}

			// The status is computed against the caller's own transaction, so the caller's own
			// invalidation shows up as LOCALLY_INVALID instead of being mistaken for another
			// transaction's change.
			EntryStatus es = ce.getEntryStatus(curTxnStatus);

			if( es == EntryStatus.LOCALLY_INVALID ) {
				// Inside its own transaction the caller sees only what it wrote there.
				// getLocalFuture computes through task when nothing was written, and returns null
				// when task is null.
				return ce.getLocalFuture(task, context, curTxnStatus);
			} else if( es.isValid() ) {
				IFutureValue<V> result = ce.getFuture();
				// A cancelled future, or a reclaimed one (it reads as an UnknownValueHolder, which
				// always reports cancelled), counts as no value.
				if( (result != null) && !result.isCancelled() ) {
					if( es == EntryStatus.VALID_BUT_DIRTY ) {
						// Drop the failed invalidators from the entry.  Note we do not
						// recompute the extra information.
						CacheEntry updatedEntry = new CacheEntry(ce);
						replace(key, ce, updatedEntry);
					}
					policy.cacheHit(key);
					return result;
				}
				// No usable future, compute a new one below
			} else {
				// The entry is globally invalid
				InvalidatorsReport report = ce.analyzeInvalidators();
				// A non-null fV exists only when the finished successful transactions left exactly
				// one known value (see mergeValues) and none left an unknown one.
				ValueHolder next = report.fV;

				if( next != null ) {
					V v = next.get();  // Not a blocking call, next is done.
					// While other transactions are still active, the committed value is returned
					// but the entry is not rewritten, because those transactions could still
					// change it.
					if( report.numActive == 0 ) {
						// There are no pending operations, replace my currently invalid entry with a known good entry
						E extraInfo = policy.computeExtraInfo(key, v);
						// A null uuid gives the rebuilt entry a fresh uuid, since its value
						// differs from the stale one.
						CacheEntry updatedEntry = new CacheEntry(key, next, extraInfo, null);
						if( replace(key, ce, updatedEntry) ) {
							policy.cacheAutoUpdated(key);
						}
					}
					policy.cacheHit(key);
					return next;
				}
			}

			if( task == null ) {
				// Only reading, nothing to compute
				return null;
			} else if( curTxnStatus != null && curTxnStatus.transactionType() == 8 ) {
				// Compute the value directly without caching it
				task.compute(key, context);
				return task;
			} else if( replace(key, ce, new CacheEntry(ce, task)) ) {
				task.compute(key, context);
				policy.cacheInvalidated(key);
				return task;
			} // Retry
		}
	}

	private void validateCurTxnStatus(ITransactionStatus curTxnStatus) throws IllegalArgumentException {
		if( curTxnStatus == null ) {
			throw new IllegalArgumentException(NEED_TX_STATUS_MSG);
		}
		if( curTxnStatus.isDone() ) {
			throw new IllegalArgumentException(MUST_BE_IN_TX_MSG);
		}
	}
	
	/**
	 * Invalidate the key in the currently in-flight transaction
	 * 
	 * Must be executed inside a currently in-flight transaction
	 * 
	 * @param key The key.  Must not be null.
	 * @param curTxnStatus The transaction status.  May not be null, must not be done
	 * @throws TeamRepositoryException 
	 */
	public void invalidateInTxn(K key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		// invalidateInTxn and replaceInTxn both require a live transaction; a null or finished
		// status is rejected before the cache is touched.
		validateCurTxnStatus(curTxnStatus);
		ValueHolder fV = null;
		internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
		// The callback is registered after the invalidator is in place, so when the transaction
		// finishes the entry is cleaned and its outcome is folded in.
		scrubKeyOnTransactionComplete(key, curTxnStatus);
	}

	/**
	 * Invalidates the key completely (no transaction): the value is dropped for everybody.
	 */
	@Override
	public void invalidate(K key) throws TeamRepositoryException {
		ValueHolder fV = null;
		internalReplaceInTxnNoInterrupt(key, fV, null);
	}

	/**
	 * Invalidates every key completely (no transaction).
	 */
	@Override
	public void invalidateAll() throws TeamRepositoryException {
		invalidateInTxnIfMatching(new ITransactionalCache.KeyMatcher<K>() {
			public boolean matches(K key) {
				return true;
			}
		}, null);
	}

	/**
	 * Cleaning runs in the transaction's completion callback. A failure there is logged and not
	 * thrown, so it cannot disturb the completion of the transaction.
	 */
	private void scrubKeyOnTransactionComplete(final K key, ITransactionStatus curTxnStatus) {
		curTxnStatus.addCompleteCallback(new Runnable() {
			public void run() {
				try {
					clean(key);
				} catch(TeamRepositoryException e) {
					String message = NLS.bind(Messages.getServerString("TransactionalCache.ErrorCleaningTransactionalCache"), (Object) key); //$NON-NLS-1$
					LogFactory.getLog(TransactionalCache.class).warn(message, e);
				}
			}
		});
	}

	/**
	 * Replace the value for the key in the transaction curTxnStatus.
	 * 
	 * @param key The key.  Must not be null.
	 * @param value The value with which to replace the key
	 * @param curTxnStatus The transaction status.  May not be null
	 * @throws TeamRepositoryException 
	 */
	public void replaceInTxn(K key, V value, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		validateCurTxnStatus(curTxnStatus);
		ValueHolder fV = new ValueHolder(value);
		internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
		scrubKeyOnTransactionComplete(key, curTxnStatus);
	}

	/**
	 * Interrupts are swallowed during the retry loop so the invalidation is never left half done.
	 * The interrupt flag is set again on exit so the caller can still notice it.
	 */
	private void internalReplaceInTxnNoInterrupt(K key, ValueHolder futureInTxn, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		boolean interrupted = false;
		try {
			while( true ) {
				try {
					internalReplaceInTxn(key, futureInTxn, curTxnStatus);
					break;
				} catch(InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if( interrupted ) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Mark key as invalidated in the transaction curTxnStatus.
	 * 
	 * @param key The key
	 * @param futureInTxn The future with which to populate the invalidator entry.  May be null.
	 * @param curTxnStatus The transaction status.  May be null.
	 */
	private void internalReplaceInTxn(K key, ValueHolder futureInTxn, ITransactionStatus curTxnStatus) throws InterruptedException, TeamRepositoryException {
		// Storing a value requires a transaction; without one, the only operation allowed is
		// dropping the cached value.
		if( (curTxnStatus == null) && (futureInTxn != null) ) {
			throw new IllegalArgumentException(REPLACE_VALUE_IN_TX_MSG);
		}

		// Scrubbing first keeps reclaimed or finished invalidators from piling up on the entry
		// being changed.
		scrub();

		// Loop until we get the thing replaced.  Concurrency is controlled by a CAS on
		// the cache entry, so we have to retry when another thread got there first.
		while( true ) {
			CacheEntry ce = cache.get(key);
			CacheEntry newEntry;

			if( ce == null ) {
				// With no transaction and no entry there is no cached value to drop.
				if( curTxnStatus == null ) {
					return;
				}
				// The entry starts with no value, and one invalidator holds this transaction's
				// value (or null).
				ce = new CacheEntry(key, curTxnStatus, futureInTxn);
				CacheEntry other = putIfAbsent(key, ce);
				if( other == null ) {
					return;
				}
				// contention -- retry
			} else {
				if( curTxnStatus == null ) {
					// No transaction, drop the value of the entry
					IFutureValue<V> fV = null;
					// The value is dropped, only running invalidators are kept, and the uuid
					// changes. Readers then see no future and recompute.
					newEntry = new CacheEntry(ce, fV);
				} else {
					// Record the invalidation (and value, if any) for this transaction
					newEntry = new CacheEntry(ce, curTxnStatus, futureInTxn, false, null);
				}
				if( replace(key, ce, newEntry) ) {
					return;
				}
			}
		}
	}

	/**
	 * For each key in the cache which matches this guy, invalidate it for this
	 * transaction context.
	 * 
	 * @param matcher An object that accepts some of the keys
	 * @param curTxnStatus The transaction which changed the key.  May be null for complete invalidation
	 */
	public void invalidateInTxnIfMatching(ITransactionalCache.KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		if( matcher == null ) {
			throw new IllegalArgumentException(NEED_MATCHER_MSG);       
		}
		// A finished transaction invalidates completely; a running one also
		// registers the matcher for entries added later
		if( curTxnStatus != null ) {
			// A finished status is turned into null, which drops the matching values outright
			// instead of adding an invalidator for a transaction that can no longer change them.
			if( curTxnStatus.isDone() ) {
				curTxnStatus = null;
			} else {
				// The matcher is registered before the scan. A key inserted while the scan runs is
				// then either seen by the scan or caught by processGlobalInvalidators when it is
				// added.
				addGlobalInvalidator(matcher, curTxnStatus);
			}
		}

		// For each key in the cache, invalidate it!
		Iterator<CacheEntry> itr = getCacheIterator();
		while( itr.hasNext() ) {
			CacheEntry ce = itr.next();

			K key = ce.key;
			if( matcher.matches(key) ) {
				ValueHolder fV = null;
				internalReplaceInTxnNoInterrupt(key, fV, curTxnStatus);
			}
		}
	}


	protected Iterator<CacheEntry> getCacheIterator() {
		return cache.values().iterator();
	}

	/**
	 * Starting at the first key in the cache that is equal to or higher than invalidateKey,
	 * invalidate each following key in this transaction context as long as the matcher
	 * accepts it.
	 * 
	 * @param matcher An object that accepts some of the keys
	 * @param invalidateKey The key to start at
	 * @param curTxnStatus The transaction which changed the key.  May be null for complete invalidation
	 */
	public void invalidateInTxnIfMatching(ITransactionalCache.KeyMatcher<K> matcher, K invalidateKey, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		if( matcher == null ) {
			throw new IllegalArgumentException(NEED_MATCHER_MSG);       
		}
		// A finished transaction invalidates completely; a running one also
		// registers the matcher for entries added later
		if( curTxnStatus != null ) {
			if( curTxnStatus.isDone() ) {
				curTxnStatus = null;
			} else {
				addGlobalInvalidator(matcher, curTxnStatus);
			}
		}

		// Only the local skip-list map supports ceilingValue/higherValue. Keys are visited in the
		// order of the internal key, and the walk stops at the first key the matcher rejects.
		CacheEntry ce = cache.ceilingValue(invalidateKey);
		if( ce == null ) {
			return;
		}
		K cacheKey = ce.key;
		while( matcher.matches(cacheKey) ) {
			ValueHolder fV = null;
			internalReplaceInTxnNoInterrupt(cacheKey, fV, curTxnStatus);

			// The next key is looked up after the current one is processed. A key inserted behind
			// the cursor is not visited here, but the registered global matcher still covers it.
			ce = cache.higherValue(cacheKey);
			if( ce == null ) {
				return;
			} else {
				cacheKey = ce.key;
			}
		}
	}

	/**
	 * The new matcher is pushed at the front, right after the dummy head. When the compare-and-set
	 * fails, only its next pointer is updated and the attempt repeats, so the same object is
	 * reused.
	 */
	private void addGlobalInvalidator(ITransactionalCache.KeyMatcher<K> matcher, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
		InvalidationMatcher<K> old = globalInvalidators.next;
		InvalidationMatcher<K> update = new InvalidationMatcher<K>(matcher, curTxnStatus, old, globalIVRefQueue);

		// Replace the old one with the new one on the list.
		while( ! globalInvalidators.compareAndSetNext(old, update) ) {
			// Couldn't set the next pointer, try again
			old = globalInvalidators.next;
			update.setNext(old);
		}
	}

	/**
	 * Record that fV got extraInfo.  If the entry for the key no longer
	 * holds fV then the recording doesn't happen.
	 * 
	 * @param key Operation Key
	 * @param extraInfo Extra information about the thing
	 * @param fV operation that we think computed the extra info
	 */
	protected void recordExtraInfo(K key, E extraInfo, IFutureValue<V> fV) throws TeamRepositoryException {
		// Do the set of the thing
		while( true ) {
			// Extra info is attached only while the entry still holds the very future that
			// produced it. If the entry changed or vanished meanwhile, the info is dropped rather
			// than attached to another value.
			CacheEntry ce = cache.get(key);
			if( ce == null ) {
				// Dropped on the floor, sorry
				return;
			}
			IFutureValue<V> curFV = ce.getFuture();
			if( curFV != fV ) {
				// It changed before we got here, kiss it goodbye
				return;
			}
			// The copy keeps the uuid, because only the extra info changes.
			CacheEntry newEntry = new CacheEntry(ce, extraInfo);
			if( replace(key, ce, newEntry) ) {
				return;
			}
		}
	}

	/**
	 * Clean up the cache entry of the key
	 * 
	 * @throws TeamRepositoryException
	 */
	private void clean(K key) throws TeamRepositoryException {
		boolean interrupted = false;
		try {
			while( true ) {
				try {
					internalClean(key);
					break;
				} catch(InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if( interrupted ) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * One attempt only. Losing a compare-and-set to another thread is fine, because that thread
	 * changed the entry and a later scrub or callback will clean it.
	 */
	private void internalClean(K key) throws InterruptedException, TeamRepositoryException {
		CacheEntry ce = cache.get(key);
		if( ce == null ) return;
		CacheEntry newEntry = ce.clean();
		// clean() returns the same object when nothing changed, which avoids a pointless write.
		if( newEntry == ce ) return;
		if( newEntry == null ) {
			boolean succeeded = remove(key, ce);
			if( ! succeeded ) return;
			policy.cacheInvalidated(ce.key);
		} else {
			if( ! replace(key, ce, newEntry) ) return;
			policy.cacheAutoUpdated(ce.key);
		}
	}

	/**
	 * Scrub the invalidated transactions out of our invalidators or the
	 * global invalidators list
	 * 
	 * @throws TeamRepositoryException 
	 */
	private void scrub() throws TeamRepositoryException {
		// For each unique key reported to have an entry removed, do a clean
		Reference ref = null;

		// The queue holds two kinds of references: reclaimed future references and transaction
		// memory anchors. Both lead back to a key whose entry may now be cleaned.
		while( (ref = referenceQueue.poll()) != null ) {
			// Well, our cache has some discards!
			K key = null;
			if( ref instanceof TransactionalCache.FVReference ) {
				FVReference fvRef = (FVReference) ref;
				key = fvRef.key;
				// Clearing the reference also resets mayHaveAFuture, so hasAFuture answers false
				// without touching the queue again.
				fvRef.clear();
			} else if( ref instanceof ITransactionStatus.MemoryAnchor ) {
				// Somebody determined that we could discard them
				ITransactionStatus.MemoryAnchor anchor = (ITransactionStatus.MemoryAnchor)ref;
				@SuppressWarnings("unchecked")
				K contextKey = (K) anchor.getContext();
				key = contextKey;
				// The anchor's context is cleared so this key is not cleaned twice through the
				// same anchor.
				anchor.clearContext();
			} else {
				continue;
			}

			if( key == null ) continue;

			clean(key);
		}

		// If there are references on the refQueue then we have some GC'd items
		// that will need to be dropped (we'll walk the whole list).
		if( globalIVRefQueue.poll() != null ) {
			while( globalIVRefQueue.poll() != null ) {
				// Drain queue
			}

			InvalidationMatcher<K> prev = globalInvalidators;
			InvalidationMatcher<K> matcher = prev.next;
			while( matcher != null ) {
				if( matcher.status.isDone() ) {
					InvalidationMatcher<K> next = matcher.next;
					// Unlinking uses a compare-and-set on prev.next, so concurrent inserts at the
					// head and concurrent removals are not lost.
					if( prev.compareAndSetNext(matcher, next) ) {
						matcher = next;
					} else {
						// Someone else did it, just march forward and keep going.
						prev = matcher;
						matcher = next;
					}
				} else {
					prev = matcher;
					matcher = matcher.next;
				}
			}
		}
	}
	
	/**
	 * This method is used to decide how the results from all successful operation completions are aggregated.
	 * It was pulled out into a seperate method to allow clients to decide which value they will keep if
	 * there are multiple update transactions that get committed and no updaters running.
	 * 
	 * @param existingValue the future currently held by the entry
	 * @param newValues - list of the values of the completed successful update transactions.
	 * @return <code>null</code> or an element in the list of newValues
	 */
	protected ValueHolder mergeValues(IFutureValue<V> existingValue, List<ValueHolder> newValues) {
		// Exactly one successful value is taken as the result. Zero values, or two or more that
		// cannot be ordered, give null, and the entry is then rebuilt or recomputed.
		if (newValues.size() == 1) {
			return newValues.get(0);
		} else {
			// No single value is known to be the right one
			return null;
		}
	}


///////////////////////////////////////////////////////////////////////////////////////////////
//
//  From this point on down are worker bees
//
///////////////////////////////////////////////////////////////////////////////////////////////

	private CacheEntry putIfAbsent(K key, CacheEntry newEntry) throws TeamRepositoryException {
		// Side effects run only when this call actually inserted the entry. A losing caller gets
		// the existing entry and does nothing more.
		CacheEntry result = cache.putIfAbsent(key, newEntry);
		if( result == null ) {
			// A running transaction whose matcher covers this key must also invalidate the new
			// entry. Without this, a value computed outside that transaction could be served as
			// valid.
			processGlobalInvalidators(key);
			E oldExtraInfo = null;
			E newExtraInfo = newEntry.getExtraInfo();
			// The old extra info is always null for a new entry, so the policy is told only when
			// the new entry carries some.
			if( oldExtraInfo == newExtraInfo ) return null;
			policy.extraInfoChanged(key, oldExtraInfo, newExtraInfo);
		}

		return result;
	}

	/**
	 * Finished matchers are unlinked while walking. The dummy head is never removed, so prev is
	 * never null.
	 */
	private void processGlobalInvalidators(K key) throws TeamRepositoryException {
		InvalidationMatcher<K> prev = globalInvalidators;
		InvalidationMatcher<K> matcher = prev.next;
		while( matcher != null ) {
			if( matcher.status.isDone() ) {
				InvalidationMatcher<K> next = matcher.next;
				if( prev.compareAndSetNext(matcher, next) ) {
					matcher = next;
				} else {
					// Someone else did it, just march forward and keep going.
					prev = matcher;
					matcher = next;
				}
			} else {
				if( matcher.matcher.matches(key) ) {
					ValueHolder fV = null;
					internalReplaceInTxnNoInterrupt(key, fV, matcher.status);
				}

				prev = matcher;
				matcher = matcher.next;
			}
		}
	}

	private boolean replace(K key, CacheEntry oldEntry, CacheEntry newEntry) throws TeamRepositoryException {
		// The compare-and-set is on entry identity. The extraInfoChanged notice fires only after a
		// successful swap, and only when the extra-info references differ.
		boolean didReplace = cache.replace(key, oldEntry, newEntry);
		if( ! didReplace ) return false;

		E oldExtraInfo = oldEntry.getExtraInfo();
		E newExtraInfo = newEntry.getExtraInfo();
		if( oldExtraInfo == newExtraInfo ) return true;
		K oldKey = oldEntry.key;  // Should be key, but let's make sure we have it
		policy.extraInfoChanged(oldKey, oldExtraInfo, newExtraInfo);
		return true;
	}

	/**
	 * Removing an entry counts as its extra info changing to null.
	 */
	private boolean remove(K key, CacheEntry oldEntry) throws TeamRepositoryException {
		boolean didRemove = cache.remove(key, oldEntry);
		if( ! didRemove ) return false;

		E oldExtraInfo = oldEntry.getExtraInfo();
		E newExtraInfo = null;
		if( oldExtraInfo == newExtraInfo ) return true;
		policy.extraInfoChanged(key, oldExtraInfo, newExtraInfo);
		return true;
	}
	
	private static class InvalidationMatcher<K> {
		/**
		 * A field updater gives compare-and-set on the volatile next field without an
		 * AtomicReference object per node.
		 */
		protected static final AtomicReferenceFieldUpdater<InvalidationMatcher, InvalidationMatcher> nextUpdater =
	        AtomicReferenceFieldUpdater.newUpdater(InvalidationMatcher.class, InvalidationMatcher.class, "next"); //$NON-NLS-1$

		protected final ITransactionalCache.KeyMatcher<K>          matcher;
		protected final ITransactionStatus              status;
		protected volatile InvalidationMatcher<K>   next;
		private final ITransactionStatus.MemoryAnchor<InvalidationMatcher<K>>  anchor;	

		/** Empty constructor for the dummy first entry */
		public InvalidationMatcher() {
			// The dummy head has no status. Walkers start at its next pointer, so it never needs a
			// status.
			nextUpdater.set(this, null);
			matcher = null;
			status = null;
			anchor = null;
		}

		public InvalidationMatcher(ITransactionalCache.KeyMatcher<K> matcher, ITransactionStatus status, InvalidationMatcher<K> next, ReferenceQueue<Object> queue) {
			nextUpdater.set(this, next);
			this.matcher = matcher;
			this.status = status;
			// When the transaction's anchor is enqueued on the queue, scrub learns that finished
			// matchers are waiting to be removed.
			this.anchor = status.createMemoryAnchor(this, queue);
		}

		public void setNext(InvalidationMatcher<K> next) {
			nextUpdater.set(this, next);
		}

		public boolean compareAndSetNext(InvalidationMatcher<K> expected, InvalidationMatcher<K> update) {
			return nextUpdater.compareAndSet(this, expected, update);
		}
	}

	/**
	 * Soft references let the collector reclaim cached futures under memory pressure. The key is
	 * kept so scrub can find and clean the entry of a reclaimed future.
	 */
	private class FVReference extends SoftReference<IFutureValue<V>> {
		/*packge*/ static final String CLASS_TO_STRING  = "FVReference[key=";      //$NON-NLS-1$
		/*packge*/ static final String MAY_HAVE_FUTURE  = ";mayHaveAFuture=";       //$NON-NLS-1$
		/*packge*/ static final String IN_QUEUE         = ";isEnqueued=";           //$NON-NLS-1$
		/*packge*/ static final String REF              = ";ref=";                  //$NON-NLS-1$
		/*packge*/ static final String CLOSE            = "]";                      //$NON-NLS-1$

		public final K  key;
		private    volatile boolean mayHaveAFuture;

		// A null future is represented by an UnknownValueHolder
		public FVReference(K key, IFutureValue<V> future) {
			// A null future is stored as an UnknownValueHolder, so get() on the reference is
			// non-null until it is reclaimed. mayHaveAFuture records that no real future was
			// supplied.
			super((future == null) ? new UnknownValueHolder() : future, referenceQueue);
			this.key     = key;
			mayHaveAFuture = future != null;
		}

		/**
		 * Returns true only while a real future is still reachable. Once the reference is found
		 * reclaimed or enqueued, the flag is latched to false so later calls answer cheaply.
		 */
		public boolean hasAFuture() {
			if( ! mayHaveAFuture ) return false;
			if( isEnqueued() ) return mayHaveAFuture = false;
			if( get() == null ) return mayHaveAFuture = false;
			return true;
		}

		@Override
		public void clear() {
			super.clear();
			mayHaveAFuture = false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append(CLASS_TO_STRING).append(key);
			sb.append(MAY_HAVE_FUTURE).append(mayHaveAFuture);
			sb.append(IN_QUEUE).append(isEnqueued());
			sb.append(REF).append(this.get());
			sb.append(CLOSE);
			return sb.toString();
		}
	}

	private abstract class ComputeTask extends FutureValue<V> {
		/*packge*/ static final String CANCELLED        = "cancelled]";                                   //$NON-NLS-1$
		/*packge*/ static final String VALUE            = "value='";                                      //$NON-NLS-1$
		/*packge*/ static final String CLOSE            = "']";                                           //$NON-NLS-1$
		/*packge*/ static final String EX               = "ex='";                                         //$NON-NLS-1$
		/*packge*/ static final String ACTIVE           = "active]";                                      //$NON-NLS-1$

		
		public abstract void compute(K key, C context) throws TeamRepositoryException;
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(128);
			sb.append(getClass().getSimpleName()).append("["); //$NON-NLS-1$
			if( isDone() ) {
				if( isCancelled() ) {
					sb.append(CANCELLED);
				} else {
					try {
						V value = get();
						sb.append(VALUE).append(value).append(CLOSE);
					} catch(InterruptedException ex) {
						sb.append(EX).append(ex.getMessage()).append(CLOSE);
					}
				}
			} else {
				sb.append(ACTIVE);
			}
			return sb.toString();
		}
	}

	private class Compute1AndCache extends ComputeTask {
		public Compute1AndCache() {
			super();
		}

		@Override
		public void compute(K key, C context) throws TeamRepositoryException {
			// The computed value is set before the extra info is recorded, so recordExtraInfo
			// compares against a finished future.
			try {
				V v = policy.computeValue(key, context);
				super.set(v);
				E extraInfo = policy.computeExtraInfo(key, v);
				recordExtraInfo(key, extraInfo, this);
			} finally {
				// Make sure we get thrown away if we're not done yet
				super.cancel(false);
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancellation from outside is ignored; compute() cancels through super.cancel()
			return false;
		}

	}

	/**
	 * A task which collects a bunch of things that are needed and fills them in
	 */
	private class ComputeMultipleAndCache extends FutureTask<Boolean> implements ComputeCallback<K,V> {

		private List<K> needed = new ArrayList<K>();
		private Map<I,ComputeLaterAndSet> destinations = new HashMap<I,ComputeLaterAndSet>();

		public ComputeMultipleAndCache() {
			super(COMPUTE_TRUE);
		}

		/**
		 * Results are matched back by internal key. Two keys with the same internal key share one
		 * destination, so the last task registered wins.
		 */
		public void addNeeded(K key,  ComputeLaterAndSet fV) {
			needed.add(key);
			I iKey = policy.toInternalKey(key);
			destinations.put(iKey, fV);
		}

		/**
		 * Do the actual work of computing things that need help.
		 * @throws TeamRepositoryException 
		 */
		public void compute(C context) throws TeamRepositoryException {
			try {
				// The policy is expected to call put() once for each needed key. super.run() then
				// completes this FutureTask with TRUE.
				policy.computeValues(needed, context, this);
				super.run();
			} finally {
				// The cancel in the finally block also cancels every destination that the policy
				// did not fill. A task that was already set stays done, so missing results surface
				// as cancellation instead of a hang.
				cancel(false);
			}
		}

		// Called by the policy to set what the computation says
		@SuppressWarnings("synthetic-access")
		public void put(K key, V value) throws TeamRepositoryException {
			I iKey = policy.toInternalKey(key);
			// A key that was never registered has no destination here, so the lookup returns null.
			ComputeLaterAndSet task = destinations.get(iKey);
			task.recordResult(value);
			E extraInfo = policy.computeExtraInfo(key, value);
			recordExtraInfo(key, extraInfo, task);
		}

		/**
		 * Cancels this task and all tasks waiting for its results.
		 */
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean result = super.cancel(mayInterruptIfRunning);
			for( ComputeLaterAndSet task : destinations.values() ) {
				task.cancel(mayInterruptIfRunning);
			}
			// The lists are released once this task is finished; after cancel, addNeeded and put
			// may no longer be called on it.
			needed = null;
			destinations = null;
			return result;
		}
	}

	/**
	 * A task which when computed adds its key to the keys needed by its owner
	 */
	private class ComputeLaterAndSet extends ComputeTask {

		private ComputeMultipleAndCache owner;

		public ComputeLaterAndSet(ComputeMultipleAndCache owner) {
			super();
			this.owner = owner;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void compute(K key, C context) throws TeamRepositoryException {
			// Nothing is computed here. The key is only queued, and the owning batch sets this
			// task's value later.
			owner.addNeeded(key, this);
		}

		public void recordResult(V value) {
			super.set(value);
			// The owner is released once the result is set, so a finished task does not keep the
			// batch reachable.
			owner = null;
		}
	}

	protected final Callable<Boolean> COMPUTE_TRUE = new Callable<Boolean>() {
		@Override
		public Boolean call() throws Exception {
			return Boolean.TRUE;
		}};

	// Class used when we learn of the effect of an operation
	protected class ValueHolder implements IFutureValue<V> {
		/**
		 * A future that is always done and never cancelled. It holds a value already known, such
		 * as one written in a transaction or read from the distributed map.
		 */
		private final V value;

		ValueHolder(V value) {
			this.value = value;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public V get() {
			return value;
		}

		@Override
		public V get(long timeout, TimeUnit unit) {
			return value;
		}

		@Override
		public V getIfSet() {
			return value;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}

	/**
	 * Marks a missing value. Every read throws CancellationException and the future always reports
	 * cancelled, so readers fall back to computing.
	 */
	private class UnknownValueHolder extends ValueHolder {
		UnknownValueHolder() {
			super(null);
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public V get() {
			throw new CancellationException();
		}

		@Override
		public V get(long timeout, TimeUnit unit) {
			throw new CancellationException();
		}

		@Override
		public V getIfSet() {
			throw new CancellationException();
		}

		@Override
		public boolean isCancelled() {
			return true;
		}

		@Override
		public boolean isDone() {
			return true;
		}
	}

	/**
	 * Receives the values computed in a batch by the policy.
	 */
	public interface ComputeCallback<K,V> {
		void put(K key, V value) throws TeamRepositoryException;
	}

	/**
	 * The policy that will help TransactionalCache do all the real work
	 * while interleaving with other threads.  
	 *
	 * @param <K> key
	 * @param <I> internal key
	 * @param <V> value
	 * @param <C> context
	 * @param <E> extra information about values
	 */
	public static interface Policy<K,I,V,C,E> {
		I toInternalKey(K key);
		
		/**
		 * The value for a given key is being computed.  Compute it, maybe using the
		 * context object as part of the computation.
		 * 
		 * @throws TeamRepositoryException 
		 */
		V computeValue(K key, C context) throws TeamRepositoryException;

		/**
		 * Compute more than one thing in a batch.  Each computed value is passed
		 * to the callback.
		 * 
		 * @throws TeamRepositoryException 
		 */
		void computeValues(Collection<K> needed, C context, ComputeCallback<K, V> callback) throws TeamRepositoryException;

		/**
		 * Given some final value corresponding to the key compute some extra information
		 * about the value which will be useful to the users of the cache.
		 */
		E computeExtraInfo(K key, V value);

		/**
		 * The entry contents of key has been declared invalid because of some operation in
		 * progress or already staged (in a transaction which has completed rather)
		 */
		void cacheInvalidated(K key);

		/**
		 * Just as it says, the cache missed an operation.  It may be a clean state or
		 * it really may be an invalidated state.
		 */
		void cacheMiss(K key);

		/**
		 * The cache was able to return a value (not calculate it).
		 */
		void cacheHit(K key);

		/**
		 * An entry for the key was newly inserted to the cache.
		 */
		void cacheAdded(K key);

		/**
		 * The existing entry was made valid again without computing the value.  For
		 * example, it may have had an invalid operation hanging over it.
		 */
		void cacheAutoUpdated(K key);

		/**
		 * The extra information of the entry for the key changed.  The extra
		 * information may have been deleted or added or changed from one
		 * non-<code>null</code> reference to another.
		 */
		void extraInfoChanged(K key, E oldExtraInfo, E newExtraInfo);
	}

}
