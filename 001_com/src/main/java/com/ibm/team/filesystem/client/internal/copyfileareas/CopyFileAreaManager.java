/*
 * Keeps the single registry of copy file areas, keyed by root location, and routes their creation,
 * removal and change events. Create and remove paths acquire a rule from the batching lock, change
 * the concurrent map while holding part 1 of the two-part lock, then queue events with addChange
 * under the still-held rule. The manager passes itself as the flush operation to every acquire,
 * and flush hands queued events to the notifier. Readers hold part 2 while they copy or scan the
 * map, and metadata factories are looked up lazily by each root's storage id from the extension
 * registry.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.BiPartitionLock;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.ISharingMetadata;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IMetadataRepairOperation;
import com.ibm.team.filesystem.client.operations.IMetadataValidateOperation;
import com.ibm.team.filesystem.client.operations.MetadataRepairDilemmaHandler;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class CopyFileAreaManager implements ICopyFileAreaManager, IFlushOperation<ICopyFileAreaEvent> {

    /**
     * Shared instance; the constructor is private, so callers always reach the manager through
     * this field.
     */
    public static final CopyFileAreaManager instance = new CopyFileAreaManager();

	/**
	 * Every create, remove, avoid-notify and global operation acquires its rule here, and change
	 * events are queued through it rather than fired directly.
	 */
	protected final BatchingLock batchingLock;

    private static final String PT_METADATA_MANAGER = "sharingMetadataManager"; //$NON-NLS-1$

    /**
     * Storage id to factory map; it stays null until the first getMetadataFactory call and is only
     * read or built inside that synchronized method.
     */
    private Map<String, ISharingMetadataFactory> sharingMetadataFactory;

    private CopyFileAreaManager() {
	    batchingLock = new BatchingLock();
		cfas = new ConcurrentHashMap<ILocation, CopyFileArea>();
		notifier = new CopyFileAreaNotifier();
		cfaListLock = new BiPartitionLock();
		corruptionListenerList = new ListenerList();
	}

    /**
     * Builds the map once from every contribution to the extension point, then answers lookups
     * from it; a contribution that fails to instantiate is logged and skipped, so a missing
     * factory shows up later as the IllegalStateException below.
     */
    private synchronized ISharingMetadataFactory getMetadataFactory(String storageId) {
	    if (sharingMetadataFactory == null) {
		    IExtensionRegistry registry = RegistryFactory.getRegistry();
		    IConfigurationElement[] configs = registry.getConfigurationElementsFor("com.ibm.team.filesystem.client", PT_METADATA_MANAGER); //$NON-NLS-1$
		    sharingMetadataFactory = new HashMap<String, ISharingMetadataFactory>(configs.length);
		    for (IConfigurationElement element : configs) {
		        try {
	                ISharingMetadataFactory factory = (ISharingMetadataFactory)element.createExecutableExtension("class"); //$NON-NLS-1$
	                String id = element.getAttribute("storageId"); //$NON-NLS-1$
	                // When two contributions share a storage id, the first one registered is kept
	                // and the later one only produces a warning.
	                if (sharingMetadataFactory.get(id) != null) {
	                    LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.WARNING, NLS.bind(
	                            "Trying to register metadata storage manager with id {0}, but storage manager already registered with this id, for storage type {1}", //$NON-NLS-1$
	                            id, storageId), null));
	                } else {
	                    sharingMetadataFactory.put(id, factory);
	                }
                 } catch (CoreException e) {
                     LoggingHelper.log(e);
                 }
            }
        }
        ISharingMetadataFactory factory = sharingMetadataFactory.get(storageId);
        if (factory != null) {
    		return factory;
        }
        // Unchecked, so it passes straight out of callers such as copyFileAreaExists,
        // createCopyFileArea and requiresMigration.
        throw new IllegalStateException(NLS.bind("Metadata storage manager for storage type {0} is not registered", storageId));
    }

	/**
	 * Kept so that metadata created later in createSharingMetadata also receives every listener
	 * registered so far.
	 */
	protected final ListenerList corruptionListenerList;

	protected final CopyFileAreaNotifier notifier;

	/**
	 * The create paths insert canonical roots; the lookups below try the raw key first and fall
	 * back to the canonical form.
	 */
	protected final ConcurrentHashMap<ILocation, CopyFileArea> cfas;

	/**
	 * Part 1 is held around each change to the map and part 2 around reads that iterate or copy
	 * it.
	 */
	protected final BiPartitionLock cfaListLock;

	@Override
	public void addCorruptionListener(
			ICorruptCopyFileAreaListener listener) {
		// The listener is recorded for future areas first, then attached to the metadata of each
		// area already registered.
		corruptionListenerList.add(listener);

		for (CopyFileArea cfa : cfas.values()) {
			cfa.internalGetMetadata().addCorruptionListener(listener);
		}
	}

	@Override
	public void removeCorruptionListener(
			ICorruptCopyFileAreaListener listener) {
		corruptionListenerList.remove(listener);

		for (CopyFileArea cfa : cfas.values()) {
			cfa.internalGetMetadata().removeCorruptionListener(listener);
		}
	}

	@Override
	public void addListener(ICopyFileAreaListener listener) {
		notifier.addGlobalListener(listener);
	}

	@Override
	public void removeListener(ICopyFileAreaListener listener) {
		notifier.removeGlobalListener(listener);
	}

	@Override
	public void flush(Collection<ICopyFileAreaEvent> events,
			IProgressMonitor monitor)
	throws FileSystemException {
		// The queued events are delivered to the notifier as one array, in collection order.
		notifier.fireEvents(events.toArray(new ICopyFileAreaEvent[events.size()]));
	}

	public boolean isLocked(AbstractLock lock) {
		return batchingLock.isLocked(lock);
	}

	@Override
	public Object beginAvoidNotify() {
		// The returned token is the acquired lock itself; endAvoidNotify casts it back to
		// AbstractLock, so the same object must be handed back.
		return batchingLock.acquire(BatchingLock.AVOID_NOTIFICATION_RULE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, null);
	}

	@Override
	public void endAvoidNotify(Object beginNotifyToken, IProgressMonitor monitor)
	throws FileSystemException {
		batchingLock.release((AbstractLock)beginNotifyToken, monitor);
	}

	@Override
	public boolean copyFileAreaExists(ILocation root, int option) {
	    // 1: metadata present, 0: loaded in this manager, 2: any metadata present
	    if (option == 1) {
	        // Asks the storage factory whether this exact root carries sharing metadata, without
	        // touching the registry.
	        return getMetadataFactory(root.getStorageId()).hasSharingMetadata(root);
	    } else  if (option == 0) {
			// Option 0 only checks the in-memory map and never reads metadata; any option other
			// than 0, 1 or 2 ends in false.
			if (cfas.containsKey(root)) {
				return true;
			}
			//This conditional is just an optimization.  We could simply let the next call handle it.
			//It isn't a big deal if we end up with a false.
			if(cfas.containsKey(root.getCanonicalForm())){
				return true;
			}
		} else  if (option == 2) {
		    return getMetadataFactory(root.getStorageId()).hasAnySharingMetadata(root);
		}
		return false;
	}

	private ISharingMetadata createSharingMetadata(ILocation root) throws FileSystemException {
		// A null root fails here with an IllegalArgumentException from Assert before any factory
		// lookup.
		Assert.isLegal(root != null);

		ISharingMetadata sharingMetadata = (ISharingMetadata) getMetadataFactory(root.getStorageId()).getSharingMetadata(root);

		// Copies the current corruption listeners onto the new metadata so it matches areas
		// registered earlier.
		for (Object listener : corruptionListenerList.getListeners()) {
			sharingMetadata.addCorruptionListener((ICorruptCopyFileAreaListener)listener);
		}

		return sharingMetadata;
	}

	@Override
	public void createCopyFileAreas(Collection<ILocation> roots,
			IProgressMonitor monitor) throws FileSystemException {

		// The create rule is validated with the batching lock before any work is done on the
		// roots.
		batchingLock.validateAcquire(CFACreateLock.INSTANCE);

		ArrayList<ILocation> canonicalized = new ArrayList<ILocation>(roots.size());
		for (ILocation root : roots) {
			canonicalized.add(root.getCanonicalForm());
		}

		// Pairwise check of the requested roots against each other; equal roots are skipped, but
		// for example /w/a and /w/a/b together throw before any lock is taken.
		for (ILocation root : canonicalized) {
			for (ILocation r : canonicalized) {
				if (!root.equals(r) && (root.isPrefixOf(r) || r.isPrefixOf(root))) {
					throw new IllegalArgumentException("Cannot nest passed CFAs " + root + " and " + r); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}

		// Forty units go to acquiring the rule and forty to releasing it.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		AbstractLock lock = batchingLock.acquire(CFACreateLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));
		Map<ILocation, CopyFileArea> toAdd = new HashMap<ILocation, CopyFileArea>();
		try {
			this.cfaListLock.acquirePart1();
			try {
				// Validate all candidates before creating any of them
				for (ILocation root : canonicalized) {
					// Roots already registered are skipped, so they produce neither an area nor an
					// event.
					if (cfas.containsKey(root)) {
						continue;
					}

					//This should validate that we don't create a hierarchy of cfas
				    for (ILocation r : cfas.keySet()) {
				        if (r.isPrefixOf(root) || root.isPrefixOf(r)) {
				            throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.CopyFileAreaManager_0, root, r)));
				        }
				    }
					//CFA Doesn't exist so check the full path for cfa_metadata
			        if (!copyFileAreaExists(root, 1)) {
						// A root with no metadata of its own must not sit under a folder that has
						// metadata; for /w/a/b, the walk checks /w/a, then /w, and stops at the
						// empty location.
						ILocation r = root.getParent();
						while (!r.isEmpty()) {
							if (copyFileAreaExists(r, 1)) {
								throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.CopyFileAreaManager_1, root, r)));
							}
							r = r.getParent();
						}
					}
				}

				// If metadata creation fails for a later root, the areas built so far are released
				// without erasing and none reach the map, so the batch is all or nothing.
				boolean completed = false;
				try {
					for (ILocation root : canonicalized) {
						if (!cfas.containsKey(root)) {
							CopyFileArea cfa = new CopyFileArea(root, createSharingMetadata(root));
							toAdd.put(root, cfa);
						}
					}
					completed = true;
				}
				finally {
					if (!completed) {
						// Release the areas created before the failure
						for (Map.Entry<ILocation, CopyFileArea> entry : toAdd.entrySet()) {
							entry.getValue().release(false);
						}
					}
				}
				// Added only after every area has been built, so readers never see part of the
				// batch.
				cfas.putAll(toAdd);
			}
			finally {
				this.cfaListLock.releasePart1();
			}

			// Events are queued after part 1 is released but while the create rule is still held;
			// both create paths use reason code 9.
			for (CopyFileArea cfa : toAdd.values()) {
			    batchingLock.addChange(new CopyFileAreaEvent(null, cfa, null, 9));
			    // The area stays registered even when migration is needed; its metadata is only
			    // flagged corrupt with the message.
			    if (instance.requiresMigration(cfa.getRoot())) {
			        cfa.internalGetMetadata().setCorrupt(true, "Metadata migration is required", null);
			    }
			}
		}
		finally {
			batchingLock.release(lock, progress.newChild(40));
		}
	}

	@Override
	public CopyFileArea createCopyFileArea(ILocation root, IProgressMonitor monitor) throws FileSystemException {
		batchingLock.validateAcquire(CFACreateLock.INSTANCE);

		// Lock-free fast path: first the raw key, then the canonical form.
		CopyFileArea cfa = cfas.get(root);
		if (cfa != null) {
			return cfa;
		}

		root = root.getCanonicalForm();
		cfa = cfas.get(root);
		if (cfa != null) {
			return cfa;
		}
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		AbstractLock lock = batchingLock.acquire(CFACreateLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));
		try {
			// Checked again after acquiring the rule because another caller may have created the
			// same area between the unlocked lookup and the acquire.
			root = root.getCanonicalForm();
			cfa = cfas.get(root);
			if (cfa != null) {
				return cfa;
			}

			//This should validate that we don't create a hierarchy of cfas
		    for (ILocation r : cfas.keySet()) {
		        if (r.isPrefixOf(root) || root.isPrefixOf(r)) {
		            throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.CopyFileAreaManager_0, root, r)));
		        }
		    }

	        if (!copyFileAreaExists(root, 1)) {
				ILocation r = root.getParent();
				while (!r.isEmpty()) {
					if (copyFileAreaExists(r, 1)) {
						throw new FileSystemStatusException(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.CopyFileAreaManager_1, root, r)));
					}
					r = r.getParent();
				}
			}

			// Metadata is created before part 1 is taken; if it throws, nothing has been put in
			// the map.
			cfa = new CopyFileArea(root, createSharingMetadata(root));
			
			this.cfaListLock.acquirePart1();
			try {
				cfas.put(root, cfa);
			}
			finally {
				this.cfaListLock.releasePart1();
			}

		    batchingLock.addChange(new CopyFileAreaEvent(null, cfa, null, 9));
		    if (instance.requiresMigration(root)) {
		        cfa.internalGetMetadata().setCorrupt(true, "Metadata migration is required", null);
		    }
			return cfa;
		}
		finally {
			batchingLock.release(lock, progress.newChild(40));
		}
	}

	@Override
	public void deregister(ILocation root, boolean eraseCopyFileArea, IProgressMonitor monitor)
	throws FileSystemException {

		// When the root is not registered in raw or canonical form, an erase request first
		// registers the area so its metadata can be released with erasing; without erase, only the
		// remove rule is validated and nothing else happens.
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		if (!cfas.containsKey(root)) {
			root = root.getCanonicalForm();
			if (!cfas.containsKey(root)) {
				if (eraseCopyFileArea) {
					createCopyFileArea(root, progress.newChild(1));
				}
				else {
					batchingLock.validateAcquire(new CFARemoveLock(root));
					return;
				}
			}
		}

		// The remove rule is built per root, so removals of different roots use different rules.
		AbstractLock lock = batchingLock.acquire(new CFARemoveLock(root), this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(40));
		try {
			CopyFileArea cfa = cfas.get(root);
			// Another caller may have removed the area between the unlocked check and the acquire.
			if (cfa == null) {
				return;
			}
			this.cfaListLock.acquirePart1();
			try {
				// The map entry is removed even if release throws, but the exception then
				// propagates and no removal event with code 10 is queued.
				try {
					cfa.release(eraseCopyFileArea);
				} finally {
					cfas.remove(root);
				}
		    }
			finally {
				this.cfaListLock.releasePart1();
			}

            batchingLock.addChange(new CopyFileAreaEvent(null, cfa, null, 10));
		}
		finally {
			batchingLock.release(lock, progress.newChild(40));
		}
	}

	@Override
	public Collection<ICopyFileArea> getAllCopyFileAreas() {
		this.cfaListLock.acquirePart2();
		try {
			// Returns a snapshot, so later creations and removals do not show up in it.
			return new ArrayList<ICopyFileArea>(cfas.values());
		}
		finally {
			this.cfaListLock.releasePart2();
		}
	}

	@Override
    public ICopyFileArea getCopyFileAreaForPath(ILocation location) {
        // Creation rejects roots that are prefixes of one another, so normally only one area can
        // match; the location is compared as given, without canonicalizing, and null means no area
        // contains it.
        for (ICopyFileArea cfa : getAllCopyFileAreas()){
            if (cfa.getRoot().isPrefixOf(location)){
                return cfa;
            }
        }
        return null;
    }
	
	@Override
	public Collection<ICopyFileArea> getCopyFileAreasForConnection(
			IConnection connection, IProgressMonitor monitor)
	throws FileSystemException {
		SubMonitor progress = SubMonitor.convert(monitor);

		this.cfaListLock.acquirePart2();
		Collection<ICopyFileArea> found;
		try {
			Collection<CopyFileArea> cfas = this.cfas.values();

			found = new ArrayList<ICopyFileArea>(cfas.size());
			progress.setWorkRemaining(cfas.size());
			// The label lets an area be added once and move on as soon as any one of its loaded
			// contexts has the connection's item id.
			outer:for (CopyFileArea cfa : cfas) {
				Object configurationDescriptors;
				try {
					configurationDescriptors = cfa.internalAllLoadedContexts(progress.newChild(1));
				} catch (Exception e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
					continue;
				}
				for (IConfigurationDescriptor configurationDescriptor : (Collection<? extends IConfigurationDescriptor>)configurationDescriptors) {
					if (connection.getContextHandle().sameItemId(configurationDescriptor.getConnectionHandle())) {
						found.add(cfa);
						continue outer;
					}
				}
			}
		}
		finally {
			this.cfaListLock.releasePart2();
		}
		progress.done();
		return found;
	}

	@Override
	public Collection<ICopyFileArea> getCopyFileAreasForConfiguration(
			IConfigurationDescriptor configuration, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor);

		this.cfaListLock.acquirePart2();
		ArrayList<ICopyFileArea> found;
		try {
			Collection<CopyFileArea> cfas = this.cfas.values();

			found = new ArrayList<ICopyFileArea>(cfas.size());
			progress.setWorkRemaining(cfas.size());
			for (CopyFileArea cfa : cfas) {
				try {
					// An area matches when it has the configuration's component loaded from the
					// same connection; a failure is logged and leaves that area out.
					if (cfa.internalIsLoaded(configuration.getComponentHandle(), configuration.getConnectionHandle(), progress.newChild(1))) {
						found.add(cfa);
					}
				} catch (Exception e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception while querying load state for " + cfa.getRoot(), e)); //$NON-NLS-1$
				}
			}
		}
		finally {
			this.cfaListLock.releasePart2();
		}
		progress.done();
		return found;
	}

	@Override
	public CopyFileArea getExistingCopyFileArea(ILocation root) {
		// No lock is taken; null when neither the raw nor the canonical root is registered.
		CopyFileArea cfa = cfas.get(root);
		if (cfa != null) {
			return cfa;
		}

		return cfas.get(root.getCanonicalForm());
	}

	@Override
	public int getNumShares(IContextHandle connection, IComponentHandle component, IProgressMonitor monitor)
	throws FileSystemException {

		SubMonitor progress = SubMonitor.convert(monitor);
		int cnt = 0;

		this.cfaListLock.acquirePart2();
		try {
			Collection<CopyFileArea> cfas = this.cfas.values();

			progress.setWorkRemaining(cfas.size());
			for (CopyFileArea cfa : cfas) {
				try {
					// Sums the share counts of all areas; a failing area adds nothing, so counts
					// of 2, an error and 1 give 3.
					cnt += cfa.internalGetNumShares(component, connection, progress.newChild(1));
				} catch (Exception e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
				}
			}
		}
		finally {
			this.cfaListLock.releasePart2();
		}
		progress.done();
		return cnt;
	}

	@Override
	public AbstractLock getSchedulingRule(IShareable shareable, IProgressMonitor monitor)
	throws FileSystemException {

    	// The monitor goes straight to getShare; an unshared shareable yields null rather than a
    	// rule.
    	IShare share = shareable.getShare(monitor);
    	if (share != null) {
        	ISharingDescriptor desc = share.getSharingDescriptor();
        	// The rule is keyed by sandbox root, connection handle and component of the share.
        	return new ComponentLock(shareable.getSandbox().getRoot(), desc.getConnectionHandle(), desc.getComponent());
    	}
		
		return null;
	}

	@Override
	public boolean isConnectionShared(IContextHandle connection) throws FileSystemException {
		this.cfaListLock.acquirePart2();
		try {
			Collection<CopyFileArea> cfas = this.cfas.values();
			for (CopyFileArea cfa : cfas) {
				try {
					// Returns at the first area that shares the connection; read errors are logged
					// and the scan goes on, and finally releases part 2 on either return.
					if (cfa.internalIsConnectionShared(connection)) {
						return true;
					}
				} catch (Exception e) {
					LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "Exception reading metadata for " + cfa.getRoot(), e)); //$NON-NLS-1$
				}
			}
			return false;
		}
		finally {
			this.cfaListLock.releasePart2();
		}
	}

	@Override
	public CopyFileAreasLock lock(Collection<ICopyFileAreaLockRequest> locksToObtain, IProgressMonitor progress) throws FileSystemException {
		// The lock is returned already acquired.
		CopyFileAreasLock lock = new CopyFileAreasLock(locksToObtain);
		lock.acquire(progress);
		return lock;
	}

	@Override
	public CopyFileAreaLockRequestFactory lockRequestFactory() {
		return CopyFileAreaLockRequestFactory.instance;
	}

	@Override
	public void internalClear() throws FileSystemException {
	    // Wait for currently running jobs to complete before
	    // removing the cfas.
	    waitForJobs(30000);

		AbstractLock lock = batchingLock.acquire(GlobalLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, null);
		try {
			cfaListLock.acquirePart1();
			try {
				// Each area is released with erasing and no removal events are queued; if one
				// release throws, the loop stops and the map is not cleared.
				for (CopyFileArea cfa: cfas.values()){
					cfa.release(true);
				}
				cfas.clear();
			}finally{
				cfaListLock.releasePart1();
			}
		} finally {
			batchingLock.release(lock, null);
		}
	}

	@Override
	public void shutdown(IProgressMonitor monitor) throws FileSystemException {
	    // Wait for currently running jobs to complete before
	    // deregistering the cfas.
	    waitForJobs(300000);

		List<IStatus> errors = new ArrayList<IStatus>();
		SubMonitor progress = SubMonitor.convert(monitor, 100);

		// The global rule is held for the whole loop, so the deregister calls below run inside it.
		AbstractLock lock = batchingLock.acquire(GlobalLock.INSTANCE, this, BatchingLock.NULL_LOCK_PARTICIPANT, true, progress.newChild(10));
		try {
			SubMonitor subProgress = progress.newChild(80);

			this.cfaListLock.acquirePart1();
			try {
				subProgress.setWorkRemaining(cfas.size());
				// The map's iterator is weakly consistent, so deregister removing entries during
				// the loop does not throw ConcurrentModificationException.
				for (CopyFileArea cfa : cfas.values()) {
					try {
						deregister(cfa.getRoot(), false, subProgress.newChild(1));
					} catch (Exception e) {
						// Failures are collected so that every area still gets a deregister
						// attempt.
						errors.add(FileSystemStatusUtil.getStatusFor(e));
					}
				}

				notifier.shutdown();
				subProgress.done();
			}
			finally {
				this.cfaListLock.releasePart1();
			}
		}
		finally {
			batchingLock.release(lock, progress.newChild(10));
		}

		int size = errors.size();
		if (size != 0) {
			// IStatus.OK fills the code argument; the MultiStatus takes the highest severity among
			// the collected errors, and it is thrown only after both locks are released.
			throw new FileSystemStatusException(new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, errors.toArray(new IStatus[size]), Messages.SharingManager_2, null)); //$NON-NLS-1$
		}
	}
	
    /**
     * Polls every 100 ms for jobs in this manager's family and rescans from the start after each
     * sleep; a job still not in state NONE once the time is exceeded is logged and the wait ends
     * without an exception, for example after 30.1 seconds with a limit of 30000.
     */
    private void waitForJobs(long waitTimeInMillis) {
	    try {
            boolean needWait = true;
	        long start = System.currentTimeMillis();
	        while (needWait) {
	            needWait = false;
	            Job[] jobs = Job.getJobManager().find(this);
	            for (Job job : jobs) {
	                if (job.belongsTo(this)) {
		                if (job.getState() != Job.NONE) {
		                    long now = System.currentTimeMillis();
		                    if ((now - start) > waitTimeInMillis) {
		                        LoggingHelper.log(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind("Job {0} has been in state {1} for too long", job.getName(), job.getState()), null)); //$NON-NLS-1$
		                        return;
		                    }
		                    needWait = true;
		                    break;
		                }
	                }
	            }
	            if (needWait) {
	                // An interrupt during the sleep ends the wait silently through the catch
	                // below.
	                Thread.sleep(100);
	            }
	        }
        } catch (InterruptedException e) {
            // just exit if we were interrupted
        }
    }

    /**
     * Delegates to the factory for the root's storage id, which throws IllegalStateException when
     * none is registered.
     */
    public boolean hasOldMetaDataFolder(ILocation cfaRoot) {
        return getMetadataFactory(cfaRoot.getStorageId()).hasOldSharingMetadata(cfaRoot);
    }

    public boolean hasInterumMetadataFolder(ILocation cfaRoot) {
        return getMetadataFactory(cfaRoot.getStorageId()).hasInterumSharingMetadata(cfaRoot);
    }

    @Override
    public boolean requiresMigration(ILocation root) {
        // Interim metadata is checked only when no old metadata folder is found.
        if (hasOldMetaDataFolder(root) || hasInterumMetadataFolder(root)) {
            return true;
        }

        return false;
    }

    public IMetadataRepairOperation getMetadataRepairOperation(ILocation root,
    		MetadataRepairDilemmaHandler dilemmaHandler, IRepositoryResolver resolver) {
        return getMetadataFactory(root.getStorageId()).getMetadataRepairOperation(root, dilemmaHandler, resolver);
    }

    public IMetadataValidateOperation getMetadataValidateOperation(ILocation root) {
        return getMetadataFactory(root.getStorageId()).getMetadataValidateOperation(root);
    }
    
	@Override
	public void sendSandboxListeningEvent(boolean listeningEnabled) {
		// Code 11 when listening is enabled, 12 when disabled.
		final int reason = listeningEnabled ? 11
				: 12;
		CopyFileAreaEvent event = new CopyFileAreaEvent(reason);
		// Fired directly through the notifier rather than queued with the batching lock, so
		// batching does not hold this event back.
		notifier.fireEvents(new ICopyFileAreaEvent[] { event });
	}

	@Override
	public void waitForAllEventsToFire() throws InterruptedException {
		// Blocks until the notifier has delivered its pending events; an interrupt ends the wait
		// with InterruptedException.
		notifier.waitForAllEventsToFire();
	}

	public void enableEventTracing() {
		// The flag is static, so tracing switches on for every event, not just this manager's.
		CopyFileAreaEvent.TRACE = true;
	}

	public void disableEventTracing() {
		CopyFileAreaEvent.TRACE = false;
	}

}
