/*
 * Presents a cluster-wide distributed map as a Guava ConcurrentMap, fetching the underlying map
 * lazily from IDistributedDataService on first use and seeding it from a supplier of initial
 * values. When maintainIndex is set, a separate distributed value named name + "-index" holds the
 * set of serialized keys, which puts and removes update through compare-and-set retry loops. The
 * whole-map operations (entrySet, keySet, values, clear, containsKey, isEmpty and the like) all
 * walk that index. delegate() throws, so each operation is overridden here, and without an index
 * the whole-map ones throw UnsupportedOperationException.
 */
package com.ibm.rdm.fronting.server.scripts;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Collections2;
import com.google.common.collect.ForwardingConcurrentMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ClusterSafeInitializer;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.distributed.StringKeySerializer;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class NiceDistributedMap<K, V> extends ForwardingConcurrentMap<K,V> {
    
    /**
     * When false, indexSupplier stays null and entrySet, with everything built on it, throws.
     */
    private boolean maintainIndex;
    private String name;
    private Serializer<V, byte[]> dataSerializer;
    private Serializer<K, String> keySerializer;
    /**
     * Memoized, so the distributed map is looked up and seeded only on the first get from this
     * instance.
     */
    private Supplier<IDistributedMap<K, V, DistributedOperationException>> mapSupplier;
    /**
     * Holds a Serializable Set<String> of keys in keySerializer's string form; its value is null
     * until the first key is indexed.
     */
    private Supplier<IDistributedValue<Serializable, DistributedOperationException>> indexSupplier;
    private Supplier<Map<K, V>> initialValues;
    private ClusterSafeInitializer loader;

    public NiceDistributedMap(String name, boolean maintainIndex, Supplier<Map<K, V>> nodeSpecificInitialValueSupplier){
      // Defaults to StringKeySerializer for keys and SerializeableSerializer, using this class's
      // class loader, for values.
      this(name, maintainIndex, (Serializer<K, String>) new StringKeySerializer(), (Serializer<V, byte[]>) new SerializeableSerializer(NiceDistributedMap.class.getClassLoader()), nodeSpecificInitialValueSupplier); 
    }
    
    public NiceDistributedMap(String name, boolean maintainIndex, Serializer<K, String> keySerializer, Serializer<V, byte[]> dataSerializer ,Supplier<Map<K, V>> initialValues){
      this.name = name;
      this.maintainIndex = maintainIndex;
      this.keySerializer = keySerializer;
      this.dataSerializer = dataSerializer;
      this.initialValues = initialValues;
      
      this.mapSupplier = Suppliers.memoize(new Supplier<IDistributedMap<K, V, DistributedOperationException>>() {
        @Override
        public IDistributedMap<K, V, DistributedOperationException> get() {
          IDistributedDataService data = (IDistributedDataService) Activator.getInstance().getService(IDistributedDataService.class);
          try { 
            
            
            final IDistributedMap<K, V, DistributedOperationException> map = data.getMap(name, keySerializer, dataSerializer);
            // Seeding runs through a ClusterSafeInitializer named name + "-loaded". Each initial
            // entry is written with putIfAbsent, so values already in the distributed map are
            // kept, and the key is added to the index either way.
            ClusterSafeInitializer init = new ClusterSafeInitializer(name +"-loaded", new Runnable(){
              @Override
              public void run() {
                Map<K,V> initial = initialValues.get();
                for(Map.Entry<K, V> entry : initial.entrySet()){
                  try {
                    map.putIfAbsent(entry.getKey(), entry.getValue());
                    addToIndex(entry.getKey());
                  } catch (DistributedOperationException e) {
                    Throwables.propagate(e);
                  }
                }
              }});
            // Blocks, ignoring interrupts, until the latch from init() is released; only then is
            // the map returned and memoized.
            Uninterruptibles.awaitUninterruptibly(init.init());
            return map;
          } catch(Exception e) {
            throw Throwables.propagate(e);
          }
        }});
        
        if (maintainIndex){
          this.indexSupplier = Suppliers.memoize(new Supplier<IDistributedValue<Serializable, DistributedOperationException>>() {
            @Override
            public IDistributedValue<Serializable, DistributedOperationException> get() {
              IDistributedDataService data = (IDistributedDataService) Activator.getInstance().getService(IDistributedDataService.class);
              try {
                return data.getValueHolder(name + "-index", new SerializeableSerializer(getClass().getClassLoader()));
              } catch (DistributedOperationException e) {
                throw Throwables.propagate(e);
              }
            }
          });
        }
    }

    /**
     * Makes sure the map is initialised - this is lazy, so can't assume that construction has completed loading everything
     */
    public void init(){
      mapSupplier.get();
    }
    
    @Override
    protected ConcurrentMap<K, V> delegate() {
      throw new UnsupportedOperationException();
    }
    
    @Override
    public V put(K key, V value) {
      try {
        V old;
        // Reads the current value and swaps it only if it is unchanged, retrying when another
        // writer got in between. The last value read is returned as the previous one. Example: the
        // value is 1 and another node writes 2 before the swap, so replace fails and the loop
        // re-reads 2 before swapping.
        do {
          old = mapSupplier.get().get(key);
        } while (!mapSupplier.get().replace(key, old, value));
        // The index is updated after the map write, so an entrySet created in between does not
        // list the new key.
        addToIndex(key);
        return old;
      } catch (DistributedOperationException e) {
        throw Throwables.propagate(e);
      }
    }
    
    @Override
    public V get(Object key) {
      try {
        return (V) mapSupplier.get().get(key);
      } catch (DistributedOperationException e) {
        throw Throwables.propagate(e);
      }
    }
    
    @Override
    public V remove(Object key) {
      try {
        V val = (V) mapSupplier.get().remove(key);
        // The index is updated even when the key was absent; that just writes back an equal set.
        removeFromIndex((K)key);
        return val;
      } catch (DistributedOperationException e) {
        throw Throwables.propagate(e);
      }
    }
    @Override
    public boolean replace(K key, V oldValue, V newValue) {
      try {
        
        return mapSupplier.get().replace(key, oldValue, newValue);
      } catch (DistributedOperationException e) {
        throw Throwables.propagate(e);
      }
    }
    
    /**
     * containsKey walks the index, so this needs maintainIndex. The check and the put are separate
     * steps, so a key removed in between is created again by put.
     */
    @Override
    public V replace(K key, V value) {
      /* Disallow creation - this is for replacement only */
      if(containsKey(key))
        return put(key, value);
      else
        return null;
    }
    
    @Override
    public boolean remove(Object key, Object value) {
      try {
        boolean removed = mapSupplier.get().remove(key, value);
        // Only a successful conditional remove touches the index, so a value mismatch leaves the
        // key listed.
        if(removed)
          removeFromIndex((K)key);
        return removed;
      } catch (DistributedOperationException e) {
        throw Throwables.propagate(e);
      }
    }
    @Override
    public Set<K> keySet() {
      // Copies the keys into an immutable snapshot, so later map changes don't show through and
      // the set cannot be modified.
      return ImmutableSet.copyOf
                    (Iterators.transform
                      (entrySet().iterator(), 
                       new Function<Entry<K,V>, K>(){
                         @Override
                         public K apply(Entry<K, V> entry) {
                           return entry.getKey();
                         }}));
                            
    }
    @Override
    public Collection<V> values() {
          // A lazy view: each value is fetched with get when iterated, so it reflects the map at
          // that moment and can be null for a key removed after the index was read.
          return Collections2.transform(entrySet(), new Function<Entry<K,V>, V>(){
                         @Override
                         public V apply(Entry<K, V> entry) {
                           return entry.getValue();
                         }});
    }
    @Override
    public void clear() {
      // Removes keys one at a time through remove, so each removal also updates the index; keySet
      // is a snapshot, so keys added during the loop remain.
      for (K key : keySet())
        remove(key);
    }
    @Override
    public boolean containsKey(Object key) {
      // These standard helpers from Guava are built on entrySet, or on put for putAll, since
      // delegate() is unavailable; all but putAll therefore need the index.
      return standardContainsKey(key);
    }
    @Override
    public boolean containsValue(Object value) {
      return standardContainsValue(value);
    }
    @Override
    public boolean equals(Object object) {
      return standardEquals(object);
    }
    @Override
    public int hashCode() {
      return standardHashCode();
    }
    @Override
    public boolean isEmpty() {
      return standardIsEmpty();
    }
    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
          standardPutAll(map);
    }
    @Override
    public Set<Entry<K, V>> entrySet() {
      if(maintainIndex)
        return new AbstractSet<Map.Entry<K, V>>() {
            // Snapshot of the index taken when the set is created; a null holder value becomes an
            // empty set, so size is 0.
            Set<String> oldKeys;
            {
              try {
                oldKeys = (Set<String>) indexSupplier.get().get();
                if(oldKeys == null)
                  oldKeys = Collections.emptySet();
              } catch(Exception e) {
                throw Throwables.propagate(e);
              }
            }

            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
              return new AbstractIterator<Map.Entry<K, V>>() {
                Iterator<String> itr = oldKeys.iterator();
                @Override
                protected Map.Entry<K, V> computeNext() {
                  // Keys are deserialized lazily, one per step of the iteration.
                  if(itr.hasNext()){
                    String serializedKey = itr.next();
                    try {
                      final K key = keySerializer.deserialize(serializedKey);
                      return new Entry<K,V>(){
                        @Override
                        public V setValue(V value) {
                          throw new UnsupportedOperationException();
                        }
                        @Override
                        public K getKey() {
                          return key;
                        }

                        @Override
                        public V getValue() {
                          // Reads the live value on each call instead of keeping the value seen
                          // during iteration.
                          return get(key);
                        }};
                    } catch (DistributedOperationException e) {
                      throw Throwables.propagate(e);
                    }
                  }
                  return endOfData();
                }};
            }

            @Override
            public int size() {
              return oldKeys.size();
            }
        };
      else
        throw new UnsupportedOperationException("This function requires an index, and index is not being maintained");
    }
    
    private void addToIndex(K key) {
      if (maintainIndex) {
        try {
        Set<String> oldKeys;
        Set<String> newValue;
          
          // Copy-on-write update: builds a new set from the current one plus this key and installs
          // it only if the holder still holds the set that was read. Example: with index {"a"},
          // adding "b" writes {"a","b"}; if another node wrote {"a","c"} first, compareAndSet
          // fails and the retry gives {"a","b","c"}.
          do{
            oldKeys  = (Set<String>) indexSupplier.get().get();
            newValue = Sets.newHashSet();
            if(oldKeys != null)
              newValue.addAll(oldKeys);
            newValue.add(keySerializer.serialize(key));
            
          } while(!indexSupplier.get().compareAndSet((Serializable) oldKeys, (Serializable) newValue));
        } catch (DistributedOperationException e){
          throw Throwables.propagate(e);
        }
      }
    }

    private void removeFromIndex(K key) {
      if (maintainIndex) {
        try {
        Set<String> oldKeys;
        Set<String> newValue;
          
          do{
            oldKeys  = (Set<String>) indexSupplier.get().get();
            newValue = Sets.newHashSet();
            if(oldKeys != null)
              newValue.addAll(oldKeys);
            // Same retry loop as addToIndex, but drops the key; a key that is not listed still
            // causes an equal copy to be written.
            newValue.remove(keySerializer.serialize(key));
            
          } while(!indexSupplier.get().compareAndSet((Serializable) oldKeys, (Serializable) newValue));
        } catch (DistributedOperationException e){
          throw Throwables.propagate(e);
        }
      }
    }
  }
