/*
 * Keeps the status documents of asynchronous tasks in a distributed string map named
 * "taskTracker", each document held as UTF-8 text. The constructor builds a local one-hour
 * access-expiry cache of marker entries and opens an OSGi tracker that sets the shared map field
 * once a distributed data service appears; until then the field is null. Tasks are created under a
 * random UUID with a WAITING document, rewritten as RUNNING on update and as COMPLETE on
 * completion. Every rewrite goes through storeValue, which retries until its value wins and then
 * refreshes the marker. When a marker expires, its map entry is removed too, and the many
 * overloads only fill in defaults and delegate to the full forms.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

@SuppressWarnings("deprecation")
public class AsyncTaskStatusJfsStorageService implements IASyncTaskStatusStorageService
{
    /**
     * Written from the tracker callback and read by request threads, hence volatile.
     */
    private volatile IDistributedMap<String,String,DistributedOperationException> map;
    /**
     * Supplies the task tracker's base URL and turns task URLs into resource mappings.
     */
    private IServiceInfoRegistry serviceInfo;
    /**
     * Values are always Boolean.TRUE; only the keys and their expiry matter, acting through the
     * removal listener.
     */
    private Cache<String, Object> cache = null;

    public AsyncTaskStatusJfsStorageService(IInternalServiceProvider serviceProvider)
    {
    	// Expired entries are also dropped from the distributed map
    	cache = CacheBuilder.newBuilder()
    			.recordStats()
    			.expireAfterAccess(1, TimeUnit.HOURS)
    			.removalListener(new RemovalListener< String, Object >() {
    				public void onRemoval( RemovalNotification<String, Object> n )
    				{
    					// Only expiry removes the map entry; a marker replaced by a later
    					// cache.put has cause REPLACED and leaves the map alone, which is what
    					// lets storeValue re-put markers on every write.
    					if( n.getCause() == RemovalCause.EXPIRED )
    					{    						
    						try
    						{
    							// Any failure here, including a map still null, is ignored and the
    							// entry then stays in the distributed map.
    							map.remove((String)n.getKey());
    						}
    						catch( Exception e )
    						{
    							// ignore
    						}
    					}
    				}
    			} )
    			.build();

        RRSConcurrency.registerLoadingCache(cache, "Async Task Status Resource");

    	
        if( serviceProvider == null ) {
            throw new NullPointerException("Argument serviceProvider cannot be null."); //$NON-NLS-1$
        }
        serviceInfo = (IServiceInfoRegistry) serviceProvider.getService(IServiceInfoRegistry.class);
        
        // No customizer is given; overriding addingService is where the map is obtained, and each
        // newly tracked service replaces the map field.
        ServiceTracker serviceTracker =
        	new ServiceTracker(
        	    FrameworkUtil.getBundle(getClass()).getBundleContext(),
        	    IDistributedDataService.class.getName(), 
        	    null) 
        	{
				public Object addingService(ServiceReference reference)
				{
					IDistributedDataService data = (IDistributedDataService) super.addingService(reference);
					try {
					    // getClass() here is the anonymous tracker subclass, so the serializer
					    // gets this bundle's class loader.
					    map = data.getMap("taskTracker", new SerializeableSerializer<String>(getClass().getClassLoader()));//$NON-NLS-1$
					} catch (DistributedOperationException e) {
						// The error is only printed, and the map field keeps its previous value,
						// null if no service was added before.
						e.printStackTrace();
					}
					// Returning the service keeps it tracked; a null return would make the tracker
					// drop it.
					return data;
				}
        	};
        
        // Services already registered are handed to addingService during open(), so the map may be
        // set before the constructor returns, or later when a service registers.
        serviceTracker.open();
        
    }
    
    @Override
    public IRRSResourceMapping createTask(String taskStatus, String il8nTaskStatus) throws Exception {
        return createTask(taskStatus, il8nTaskStatus, null);
    }

    @Override
    public IRRSResourceMapping createTask(String taskStatus, String il8nTaskStatus, IJFSServices jfsServices) throws Exception {
		UUID uid = UUID.randomUUID();
    	IRRSResourceMapping taskTrackerMapping = serviceInfo.getServiceMapping(RRCConstants.Service.TaskTracker);
    	// A tracker base of B gives the task URL B/<uuid>.
    	String url = taskTrackerMapping.getRRSFrontingResourceUrl() + "/" + uid.toString();
		// The initial document is WAITING, with no percentage, no result URI and completion status
		// -1.
		byte[] taskStatusBytes = new TaskTrackerResourceBuilder( url ).buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, null, null, -1, Task.State.WAITING);
		String status = new String(taskStatusBytes, Charsets.UTF_8);
		IRRSResourceMapping mapping = serviceInfo.getResourceMapping(url);
		
		// The key is the bare UUID string, not the URL. The marker is added only when this call
		// inserted the value; if the id already existed, the old value stays, no marker is added,
		// and the mapping is still returned.
		String prev = map.putIfAbsent(uid.toString(), status);
		if (prev == null) {
		    cache.put( uid.toString(), Boolean.TRUE);
		}

    	return mapping;
    }
    
    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping) throws Exception {
        // A percentage of -1 means none is recorded; see the full overload.
        return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping);
    }

    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices) throws Exception {
        return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices);
    }

    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model) throws Exception {
        return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices, model, false);
    }
    
    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) throws Exception {
        return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices, model, addPropertiesToTrackerModel);
    }

    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete, IRRSResourceMapping resourceMapping) throws Exception {
        return updateTask(taskStatus,  il8nTaskStatus, percentComplete, resourceMapping, null);
    }

    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete, IRRSResourceMapping resourceMapping, IJFSServices jfsServices) throws Exception {
        return updateTask(taskStatus, il8nTaskStatus, percentComplete, resourceMapping, jfsServices, null);
    }
    
    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model) throws Exception {
        return updateTask(taskStatus, il8nTaskStatus, percentComplete, resourceMapping, jfsServices, model, false);
    }

    @Override
    public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) throws Exception {
        if( taskStatus == null ) {
            throw new NullPointerException("Argument taskStatus cannot be null."); //$NON-NLS-1$
        }
        if (resourceMapping == null) {
            throw new NullPointerException("Argument resourceMapping cannot be null."); //$NON-NLS-1$
        }

    	// Negative percentages are left out: -1 gives null, so the builder gets no percentage,
    	// while 0 gives "0" and 75 gives "75".
    	String percentCompleteAsString = null;
    	if (percentComplete >= 0) {
    	    percentCompleteAsString = Integer.toString(percentComplete);
    	}
    	
    	TaskTrackerResourceBuilder taskTrackerResourceBuilder = new TaskTrackerResourceBuilder( resourceMapping.getRRSFrontingResourceUrl() );
		byte[] taskStatusBytes = taskTrackerResourceBuilder.buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, percentCompleteAsString, null, -1, Task.State.RUNNING, model, addPropertiesToTrackerModel);
		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		// Stored under the mapping's fronting resource name, the same key retrieveTask reads.
		storeValue(resourceMapping.getFrontingResourceName(), newValue);
		
		// 200 is returned on every path that reaches here; failures surface only as exceptions.
		return 200;
    }
    
    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping) throws Exception {
        // Both model and jfsServices default to null here.
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, null);
    }

    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, Model model) throws Exception {
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model);
    }
    
    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, Model model, boolean addPropertiesToTrackerModel) throws Exception {
        // Routes to the eight-argument form with jfsServices null, which always records a
        // percentage of 100.
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model, addPropertiesToTrackerModel);
    }
    
    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, Model model, boolean addPropertiesToTrackerModel, boolean appendPercentageToStatus) throws Exception {
        // Routes to the nine-argument form with jfsServices null, where appendPercentageToStatus
        // decides the percentage.
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model, addPropertiesToTrackerModel, appendPercentageToStatus);
    }

    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices) throws Exception {
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, jfsServices, null);
    }

    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model) throws Exception {
        return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, jfsServices, model, false);
    }
    
    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) throws Exception {
        if( taskStatus == null ) {
            throw new NullPointerException("Argument taskStatus cannot be null."); //$NON-NLS-1$
        }
        if (resourceMapping == null) {
            throw new NullPointerException("Argument resourceMapping cannot be null."); //$NON-NLS-1$
        }

		// A completed task records "100" as its percentage whatever progress was last stored.
		byte[] taskStatusBytes = new TaskTrackerResourceBuilder( resourceMapping.getRRSFrontingResourceUrl() ).buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, "100", resultUri, completionStatus, Task.State.COMPLETE, model, addPropertiesToTrackerModel); //$NON-NLS-1$
		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		storeValue(resourceMapping.getFrontingResourceName(), newValue);
	    
		return 200;
    }
    
    @Override
    public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus, IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel, boolean appendPercentageToStatus) throws Exception {
        if( taskStatus == null ) {
            throw new NullPointerException("Argument taskStatus cannot be null."); //$NON-NLS-1$
        }
        if (resourceMapping == null) {
            throw new NullPointerException("Argument resourceMapping cannot be null."); //$NON-NLS-1$
        }

        byte[] taskStatusBytes = null;
        // true records "100" as the eight-argument form does; false passes null, so the document
        // carries no percentage.
        if (appendPercentageToStatus) {
            taskStatusBytes = new TaskTrackerResourceBuilder( resourceMapping.getRRSFrontingResourceUrl() ).buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, "100", resultUri, completionStatus, Task.State.COMPLETE, model, addPropertiesToTrackerModel); //$NON-NLS-1$
        } else {
            taskStatusBytes = new TaskTrackerResourceBuilder( resourceMapping.getRRSFrontingResourceUrl() ).buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, null, resultUri, completionStatus, Task.State.COMPLETE, model, addPropertiesToTrackerModel);
        }

		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		storeValue(resourceMapping.getFrontingResourceName(), newValue);
	    
		return 200;
    }
   

    @Override
	public byte[] retrieveTask(IRRSResourceMapping resourceMapping) {
		String key = resourceMapping.getFrontingResourceName();
		try {
			// The key is the mapping's fronting resource name, the same key storeValue writes
			// under.
			String data = map.get(key);
			// Touch the cache entry so it does not expire while still being read
			cache.getIfPresent(key);
			// An entry never written, or removed after its marker expired, yields an empty array
			// rather than null, so callers must check the length.
			if (data == null) {
				return new byte[0];
			}
			
			return data.getBytes(Charsets.UTF_8);
		} catch (DistributedOperationException e) {
			// propagate rethrows the checked exception wrapped in a RuntimeException, since this
			// method declares no checked exceptions.
			throw Throwables.propagate(e);
		}
    }
    
    @Override
    public IRRSResourceMapping createTask(byte[] task) {
		UUID uid = UUID.randomUUID();
    	IRRSResourceMapping taskTrackerMapping = serviceInfo.getServiceMapping(RRCConstants.Service.TaskTracker);
    	String url = taskTrackerMapping.getRRSFrontingResourceUrl() + "/" + uid.toString();
		// Unlike the other createTask, the caller's bytes are stored as given, decoded as UTF-8,
		// with no document built and no WAITING state set.
		String status = new String(task, Charsets.UTF_8);
		IRRSResourceMapping mapping = serviceInfo.getResourceMapping(url);
		try {
			// As in the other createTask, the key is the bare UUID, and a marker is added only
			// when this call inserted the value.
			String prev = map.putIfAbsent(uid.toString(), status);
			if (prev == null) {
				cache.put(uid.toString(), Boolean.TRUE
				);
			}
		} catch (DistributedOperationException e) {
			throw Throwables.propagate(e);
		}


    	return mapping;
    }


	@Override
	public void updateTask(IRRSResourceMapping mapping,
			byte[] newBytes) {
		// Replaces the whole stored document with the caller's bytes, and a null mapping or array
		// fails with NullPointerException.
		String newValue = new String(newBytes, Charsets.UTF_8);
		try {
			storeValue(mapping.getFrontingResourceName(), newValue);
		} catch (DistributedOperationException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Reads the current value, then replaces it only if it is still that value, or inserts it if
	 * there is none. If another writer changed it in between, reads again and retries, so this
	 * write lands last and whole. Refreshing the marker then restarts the one-hour expiry after
	 * every write.
	 */
	private void storeValue(String key, String newValue) throws DistributedOperationException {
		String old;
		do {
		    old = map.get(key);
		}
		while ( old == null ? map.putIfAbsent(key, newValue) != null : !map.replace(key, old, newValue) );
		cache.put(key, Boolean.TRUE);
	}
}
