package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.counters.CounterManager;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractPool<E> {
    static final String   RESOURCE_USAGE    = "resource usage";
    static final String   USAGE             = "usage (pct)";
    final static String ATTEMPT = "Attempt = ";
    final static String  IMMEDIATE = "; Immediate = ";
    final static String  WAIT = "; Wait = ";
    final static String  EXPIRE = "; Expire = ";
    final static String  OOPS = "; Oops = ";
    final static String  INTERRUPT = "; Interrupt = ";

    private final ArrayList<E>   pool            = new ArrayList<E>();
    private final PoolSemaphore  semaphore;

    private int                  fMaxWait        = 30000;
    private int                  fMaxEntries     = 128;
    private int                  allocatedEntries= 0;
    private String               poolName;
    private boolean              initializedCounters = false;
    private IRangeCounter        poolUsageCounter;
    
    
    public AbstractPool() {
        // Created after the setters run, so the permit count matches the configured maximum. With
        // no arguments it is 128.
        semaphore = new PoolSemaphore(getMaxPoolSize());
    }

    public AbstractPool(int maxEntries, int maxWaitMs, String poolName) {
        setMaxSize(maxEntries);
        setMaxWaitMs(maxWaitMs);
        setPoolName(poolName);
        semaphore = new PoolSemaphore(getMaxPoolSize());
    }

    /**
     * Synchronized so that only one counter is ever created, even when several threads call
     * getEntry at the same time.
     */
    private synchronized void initCounters() {
        if (initializedCounters) {
            return;
        }
        poolUsageCounter = CounterManager.INSTANCE.createRangeCounter(
                                                                      RESOURCE_USAGE,
                                                                      poolName,
                                                                      USAGE);        
        initializedCounters = true;
    }

    private void countUsage(int allocated) {
        initCounters();
        // The counter manager may return no counter, and usage is then not recorded.
        if (poolUsageCounter != null) {
            // The multiplication happens before the integer division, so the fraction is not
            // truncated to 0. For example, 32 allocated of 128 gives 25.
            int pct = 100 * allocated/fMaxEntries;
            CounterManager.INSTANCE.updateCounter(poolUsageCounter, pct);
        }
    }

    
    private void setMaxSize(int maxEntries) {
        // Values of zero or less keep the default, which also keeps fMaxEntries positive for the
        // division in countUsage.
        if (maxEntries > 0)
            fMaxEntries = maxEntries;
    }

    private void setMaxWaitMs(int maxWaitMs) {
        if (maxWaitMs > 0)
            fMaxWait = maxWaitMs;
    }

    public int getMaxWaitMilliseconds() {
        return fMaxWait;
    }
    
    public int getMaxPoolSize() {
    	return fMaxEntries;
    }
    
    /**
     * @return the number of entries currently allocated
     */
    public int getAllocatedCount() {
        synchronized (pool) {
            return allocatedEntries;
        }
    }
    
    
    public int getCurrentPoolSize() {
        synchronized (pool) {
        	return pool.size();
        }
    }
    
    
    protected abstract E createEntry() throws TeamRepositoryException;
    
    protected final E getEntry() throws TeamRepositoryException {
        long startTime = System.currentTimeMillis(); 
        long untilTime = startTime + fMaxWait; 
        // Returns null when no permit is obtained before fMaxWait elapses or when the thread was
        // already interrupted, so callers must check for null.
        if (!semaphore.attempt(untilTime)) {
			return null;
		}

        E entry = null;
        boolean success = false;
        try {
            int allocatedNow;
            synchronized (pool) {
                // The count is raised before createEntry runs, so the entry being built already
                // counts toward usage.
                allocatedNow = ++allocatedEntries;
                if (pool.size() > 0) {
                    // Entries are taken from the end of the list, so the most recently released
                    // entry is reused first.
                    entry = pool.remove(pool.size() - 1);
                }
            }
            
            if (entry == null) {
                entry = createEntry();
            }

            if (entry != null) {
                countUsage(allocatedNow);
            }

            success = entry != null;
        } finally {
            // If the entry was obtained but a later step threw, releaseEntry returns it to the
            // pool and frees the permit. If createEntry threw or returned null, only the count and
            // the permit are undone.
            if (!success) {
                if (entry != null) {
                    releaseEntry(entry);
                    entry = null;
                }
                else {
                    synchronized (pool) {
                        --allocatedEntries;
                    }

                    semaphore.release();
                }
            }
        }
        
        return entry;
    }
    
    
    protected final void releaseEntry(E entry) {
        if (entry == null)
            return;

        synchronized (pool) {
            pool.add(entry);
            --allocatedEntries;
        }
        
        semaphore.release();
    }
    
    
    protected final void discardEntry(E entry) {
        if (entry == null)
            return;
        
    	boolean wasAllocated;
    	synchronized (pool) {
            // An entry still idle in the pool never held a permit. It is only removed, and the
            // count and semaphore are left unchanged.
            wasAllocated = !pool.remove(entry);
    		if ( wasAllocated ) {
    			--allocatedEntries;
    		}
    	}

    	if ( wasAllocated ) {
			semaphore.release();
    	}
    }
    
    
	/**
	 * Flush all entries from the pool.
	 * 
	 * This removes all entries from the pool and calls {@link #flushEntry} on
	 * each of them. This can be useful when the database state changes and all
	 * of the reusable cached state becomes invalid.
	 * 
	 * @return number of entries flushed.
	 */
	public final int flushAll() {
		List<E> entries;
		synchronized (pool) {
			// The idle entries are copied and cleared under the lock, and flushEntry then runs
			// outside it, so slow cleanup does not block getEntry or releaseEntry. Entries that
			// are currently allocated are not touched.
			entries = new ArrayList<E>(pool);
			pool.clear();
			pool.trimToSize();
		}
		for (E entry : entries) {
			flushEntry(entry);
		}
		return entries.size();
	}

	/**
	 * Called when an entry is being flushed from the pool.
	 * 
	 * Subclasses can override this method to do action on flushed entries, for
	 * example to close the cached resource.
	 * 
	 * @param entry
	 *            entry to flush, resource should be closed
	 */
	protected void flushEntry(E entry) {
	}

    
    /**
     * @return the pool name
     */
    public String getPoolName() {
        return poolName;
    }

    /**
     * Set the pool name (used in statistics)
     * 
     * @param poolName
     */
    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }
    
    /**
     * @return a report of the pool semaphore stats
     */
    public String getSemaphoreStatsReport() {
        return semaphore.getStatsReport();
    }
    
    /**
     * availableCount starts at the pool size and is lowered once for each entry handed out.
     * waiterCount is the number of threads currently blocked in attempt.
     */
    private static class PoolSemaphore {
        private int                  availableCount;
        private int waiterCount = 0;
        private int attempts = 0;
        private int immediateSuccess = 0;
        private int waitCalls = 0;
        private int timeOuts = 0;
        private int falseAlarms = 0;
        private int interruptedWaits = 0;
        
        
        public PoolSemaphore(int poolSize) {
            availableCount = poolSize;
        }
        
        /**
         * @param untilTime until when to attempt
         * @return true if success
         */
        public boolean attempt(long untilTime) {
            if (Thread.interrupted()) {
				// Thread.interrupted() also clears the interrupt flag
				return false;
			}

            synchronized (this) {
                ++attempts;

                // Only permits beyond the number of waiting threads are taken immediately, so a
                // new caller cannot take a permit that a release has just made available to a
                // sleeping waiter.
                if (availableCount > waiterCount) {
                    // pool has something we are not waiting for
                    --availableCount;
                    ++immediateSuccess;
                    return true;
                }

                // Compute time to wait, if time has already expired, don't bother
                long waitTime = untilTime - System.currentTimeMillis();
                if (waitTime <= 0)
                    return false;
            

                // wait for item to become available
                ++waiterCount;
    
                try {
                    while (true) {
                        ++waitCalls;
                        wait(waitTime);
                        // A wake-up can be a timeout or a spurious wake-up as well as a release,
                        // so the count is checked again.
                        if (availableCount > 0) { // got one
                            --waiterCount;
                            --availableCount;
                            return true;
                        }

                        // The remaining time is computed again so that repeated wake-ups never
                        // wait past untilTime.
                        waitTime = untilTime - System.currentTimeMillis();
                        if (waitTime <= 0) { // time expired
                            --waiterCount;
                            ++timeOuts;
                            return false;
						} else {
                        	++falseAlarms;
						}
                    }
                }
                
                catch (InterruptedException ex) {
                    --waiterCount;
                    ++interruptedWaits;

                    // Restores the interrupt status that wait cleared, so callers can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    // This thread may have taken a notify meant for a waiter, so the wake-up is
                    // passed on to another waiter.
                    notify();

                    return false;
                }
            }
        }
        
        public synchronized void release() {
            ++availableCount;
			notify();
        }
        
        public String getStatsReport() {
            StringBuffer b = new StringBuffer(128);
            synchronized (this) {
                b.append(ATTEMPT);
                b.append(attempts);
                b.append(IMMEDIATE);
                b.append(immediateSuccess);
                b.append(WAIT);
                b.append(waitCalls);
                b.append(EXPIRE);
                b.append(timeOuts);
                b.append(OOPS);
                b.append(falseAlarms);
                b.append(INTERRUPT);
                b.append(interruptedWaits);
            }
            return b.toString();
        }
        
    }
    
    public interface VoidFunction<E> {
    	public void value(E entry) throws TeamRepositoryException;
    }

    /**
     * Apply a function to every entry in the pool.
     *
     */
    public void apply (VoidFunction<E> aFunction) throws TeamRepositoryException {
    	// The pool lock is held while the function runs, so get, release and discard calls from
    	// other threads block until it finishes.
    	synchronized (pool){
	    	for (Iterator<E> it = pool.iterator(); it.hasNext();) {
				E entry = it.next();
				aFunction.value(entry);
			}
    	}
    }
        
}
