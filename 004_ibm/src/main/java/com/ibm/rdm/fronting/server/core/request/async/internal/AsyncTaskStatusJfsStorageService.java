/*
 * Stores task tracker status documents as UTF-8 strings in a distributed map named "taskTracker".
 * The create, update and complete overloads build a document with TaskTrackerResourceBuilder.
 * Updates and completions write it through storeValue's conditional retry loop. A local Guava
 * cache holds one marker per key with a ten-minute access expiry, and its removal listener deletes
 * expired keys from the map and from the transformer table. retrieveTask reads the stored string
 * back, touches the cache and applies any registered transformer. The map is set only after a
 * ServiceTracker sees a distributed data service, so map operations need that to have happened
 * first.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.google.common.base.Charsets;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedDataService;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stores the representation of task tracker resources in a distributed map.
 */
public class AsyncTaskStatusJfsStorageService implements IASyncTaskStatusStorageService {

	/**
	 * Volatile because the tracker callback thread assigns it while request threads read it; it is
	 * null until a data service is tracked.
	 */
	private volatile IDistributedMap<String, String, DistributedOperationException> map;

	/**
	 * Resolves a tracker URL into the resource mapping that callers get back and that gives the
	 * map key.
	 */
	private IServiceInfoRegistry serviceInfo;

	// key is the fronting resource name of the tracker
	private final Map<String, ITransformer> transformers = Maps.newConcurrentMap();

	// tracks access to stored tasks, so that unused entries can be removed from the distributed map
	private Cache<String, Object> cache = null;

	/**
	 * Builds the expiring cache, registers it with RRSConcurrency, resolves the registry and opens
	 * the tracker that supplies the map.
	 */
	public AsyncTaskStatusJfsStorageService(IInternalServiceProvider serviceProvider) {

		// tasks not accessed for 10 minutes expire from the cache, and are removed from the map by the removal
		// listener.
		this.cache = CacheBuilder.newBuilder().recordStats().expireAfterAccess(10, TimeUnit.MINUTES)
		        .removalListener(new RemovalListener<String, Object>() {

			        @Override
			        public void onRemoval(RemovalNotification<String, Object> notification) {
				        // Only EXPIRED removals clean up. The REPLACED notification from
				        // re-putting an existing key in storeValue is ignored, so a write only
				        // restarts the timer.
				        if (notification.getCause() == RemovalCause.EXPIRED) {
					        // Any failure while deleting is discarded, which can leave the map
					        // entry or transformer in place.
					        try {
						        String key = notification.getKey();
						        map.remove(key);
						        transformers.remove(key);
					        } catch (Exception e) {
					        }
				        }
			        }

		        }).build();
		RRSConcurrency.registerLoadingCache(cache, "Async Task Status Resource");

		if (serviceProvider == null) {
			throw new NullPointerException("Argument serviceProvider cannot be null.");
		}

		this.serviceInfo = serviceProvider.getService(IServiceInfoRegistry.class);

		// obtain the distributed map once the data service becomes available
		ServiceTracker st = new ServiceTracker(FrameworkUtil.getBundle(this.getClass()).getBundleContext(),
		        IDistributedDataService.class.getName(), null) {
			@Override
			public Object addingService(ServiceReference reference) {
				// The superclass call returns the service object for the reference, and returning
				// it keeps the service tracked.
				IDistributedDataService data = (IDistributedDataService) super.addingService(reference);
				try {
					// The map's serializer loads classes through this tracker's class loader. If
					// fetching fails, the trace is printed and map keeps its previous value.
					map = (IDistributedMap<String, String, DistributedOperationException>) data.getMap(
					        "taskTracker", new SerializeableSerializer(this.getClass().getClassLoader()));
				} catch (DistributedOperationException e) {
					e.printStackTrace();
				}
				return data;
			}
		};
		// Callbacks start only after open; the tracker is not kept in a field.
		st.open();

	}

	public IRRSResourceMapping createTask(String taskStatus, String il8nTaskStatus) throws Exception {
		return createTask(taskStatus, il8nTaskStatus, null);
	}

	/**
	 * Uses a random UUID string as both the map key and the tracker URL suffix. The document is
	 * WAITING with no percent, no result and completion status -1.
	 */
	public IRRSResourceMapping createTask(String taskStatus, String il8nTaskStatus, IJFSServices jfsServices)
	        throws Exception {
		UUID uid = UUID.randomUUID();
		String url = RRCConstants.Service.TaskTracker.getFrontingUrl(uid.toString());
		TaskTrackerResourceBuilder builder = new TaskTrackerResourceBuilder(url);
		byte[] taskStatusBytes = builder.buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, null, null, -1,
		        Task.State.WAITING);
		String status = new String(taskStatusBytes, Charsets.UTF_8);
		IRRSResourceMapping mapping = serviceInfo.getResourceMapping(url);
		// The cache marker is added only when this call inserted the entry, so only new entries
		// start the ten-minute timer; the mapping is returned either way.
		String prev = map.putIfAbsent(uid.toString(), status);
		if (prev == null) {
			cache.put(uid.toString(), Boolean.TRUE);
		}
		return mapping;
	}

	/**
	 * In these overloads -1 means no percent, a missing model means null and
	 * addPropertiesToTrackerModel defaults to false.
	 */
	public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping)
	        throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping,
	        IJFSServices jfsServices) throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping,
	        IJFSServices jfsServices, Model model) throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices, model, false);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, IRRSResourceMapping resourceMapping,
	        IJFSServices jfsServices, Model model, boolean addPropertiesToTrackerModel) throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, -1, resourceMapping, jfsServices, model,
		        addPropertiesToTrackerModel);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete,
	        IRRSResourceMapping resourceMapping) throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, percentComplete, resourceMapping, null);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices) throws Exception {

		return updateTask(taskStatus, il8nTaskStatus, percentComplete, resourceMapping, jfsServices, null);

	}

	public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model) throws Exception {
		return updateTask(taskStatus, il8nTaskStatus, percentComplete, resourceMapping, jfsServices, model, false);
	}

	public int updateTask(String taskStatus, String il8nTaskStatus, int percentComplete,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model,
	        boolean addPropertiesToTrackerModel) throws Exception {
		if (taskStatus == null) {
			throw new NullPointerException("Argument taskStatus cannot be null.");
		}
		if (resourceMapping == null) {
			throw new NullPointerException("Argument resourceMapping cannot be null.");
		}

		String percentCompleteAsString = null;
		// A negative percent leaves the field out: 40 becomes "40", and -1 becomes null.
		if (percentComplete >= 0) {
			percentCompleteAsString = Integer.toString(percentComplete);
		}

		TaskTrackerResourceBuilder taskTrackerResourceBuilder = new TaskTrackerResourceBuilder(
		        resourceMapping.getRRSFrontingResourceUrl());
		com.ibm.rdm.fronting.server.core.tasks.Task.State state = null;
		// Any status other than the Queued name, including unknown ones, is stored as RUNNING.
		if (!taskStatus.equals(RRSCommandStatus.Queued.name()))
			state = com.ibm.rdm.fronting.server.core.tasks.Task.State.RUNNING;
		else
			state = com.ibm.rdm.fronting.server.core.tasks.Task.State.WAITING;
		// call build method to create entries, additionally model will be added if needed
		byte[] taskStatusBytes = taskTrackerResourceBuilder.buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus,
		        percentCompleteAsString, null, -1, state, model, addPropertiesToTrackerModel);
		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		// use compare/while to avoid concurrent updates
		storeValue(getKey(resourceMapping), newValue);
		// Always returns 200 when the write succeeds; failures surface as exceptions.
		return 200;

	}

	/**
	 * These overloads fill a null jfsServices, a null model and false for
	 * addPropertiesToTrackerModel before reaching the full form.
	 */
	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping) throws Exception {
		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, null);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, Model model) throws Exception {
		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, Model model, boolean addPropertiesToTrackerModel) throws Exception {

		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model,
		        addPropertiesToTrackerModel);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, Model model, boolean addPropertiesToTrackerModel,
	        boolean appendPercentageToStatus) throws Exception {
		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, null, model,
		        addPropertiesToTrackerModel, appendPercentageToStatus);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices) throws Exception {
		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, jfsServices, null);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model) throws Exception {
		return completeTask(taskStatus, il8nTaskStatus, resultUri, completionStatus, resourceMapping, jfsServices,
		        model, false);
	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model,
	        boolean addPropertiesToTrackerModel) throws Exception {
		if (taskStatus == null) {
			throw new NullPointerException("Argument taskStatus cannot be null.");
		}
		if (resourceMapping == null) {
			throw new NullPointerException("Argument resourceMapping cannot be null.");
		}

		TaskTrackerResourceBuilder builder = new TaskTrackerResourceBuilder(
		        resourceMapping.getRRSFrontingResourceUrl());
		// A completed task always reports "100" percent and COMPLETE, with the given result URI
		// and completion status.
		byte[] taskStatusBytes = builder.buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, "100", resultUri,
		        completionStatus, Task.State.COMPLETE, model, addPropertiesToTrackerModel);
		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		// use compare/while to avoid concurrent updates
		storeValue(getKey(resourceMapping), newValue);
		return 200;

	}

	public int completeTask(String taskStatus, String il8nTaskStatus, String resultUri, int completionStatus,
	        IRRSResourceMapping resourceMapping, IJFSServices jfsServices, Model model,
	        boolean addPropertiesToTrackerModel, boolean appendPercentageToStatus) throws Exception {
		if (taskStatus == null) {
			throw new NullPointerException("Argument taskStatus cannot be null.");
		}
		if (resourceMapping == null) {
			throw new NullPointerException("Argument resourceMapping cannot be null.");
		}
		byte[] taskStatusBytes = null;
		// The flag only chooses whether "100" or no percent goes into the completed document.
		if (appendPercentageToStatus) {
			taskStatusBytes = new TaskTrackerResourceBuilder(resourceMapping.getRRSFrontingResourceUrl())
			        .buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, "100", resultUri, completionStatus,
			                Task.State.COMPLETE, model, addPropertiesToTrackerModel);
		} else {
			taskStatusBytes = new TaskTrackerResourceBuilder(resourceMapping.getRRSFrontingResourceUrl())
			        .buildTaskTrackerResourceContent(taskStatus, il8nTaskStatus, null, resultUri, completionStatus,
			                Task.State.COMPLETE, model, addPropertiesToTrackerModel);
		}
		String newValue = new String(taskStatusBytes, Charsets.UTF_8);
		// use compare/while to avoid concurrent updates
		storeValue(getKey(resourceMapping), newValue);
		return 200;

	}

	/**
	 * Returns an empty array when the key has no stored document. Otherwise it returns the UTF-8
	 * bytes, passed through the key's transformer if one is registered.
	 */
	public byte[] retrieveTask(IRRSResourceMapping resourceMapping) {
		String key = getKey(resourceMapping);
		try {
			String data = map.get(key);
			// touch the cache entry to refresh its access time
			@SuppressWarnings("unused")
			Object value = cache.getIfPresent(key);
			if (data == null) {
				return new byte[0];
			}
			byte[] representation = data.getBytes(Charsets.UTF_8);
			ITransformer transformer = transformers.get(key);
			if (transformer != null) {
				representation = transformer.transform(representation);
			}
			return representation;
		} catch (DistributedOperationException e) {
			throw RMThrowables.propagate(e);
		}
	}

	@Override
	public IRRSResourceMapping createTask(byte[] task) {
		UUID uid = UUID.randomUUID();
		String url = RRCConstants.Service.TaskTracker.getFrontingUrl(uid.toString());
		String status = new String(task, Charsets.UTF_8);
		IRRSResourceMapping mapping = serviceInfo.getResourceMapping(url);
		try {
			String prev = map.putIfAbsent(uid.toString(), status);
			if (prev == null) {
				cache.put(uid.toString(), Boolean.TRUE);
			}
			return mapping;
		} catch (DistributedOperationException e) {
			throw RMThrowables.propagate(e);
		}
	}

	@Override
	public void updateTask(IRRSResourceMapping mapping, byte[] newBytes) {
		String newValue = new String(newBytes, Charsets.UTF_8);
		try {
			storeValue(getKey(mapping), newValue);
		} catch (DistributedOperationException e) {
			throw RMThrowables.propagate(e);
		}

	}

	/**
	 * Resolves the mapping through the Activator's registry, not the field, and keys the
	 * transformer by its fronting resource name, the key retrieveTask looks up; the expiry
	 * listener removes it with the task.
	 */
	public void addTransformer(String trackerURI, ITransformer transformer) {
		IRRSResourceMapping mapping = ((IServiceInfoRegistry) Activator.getInstance().getService(
		        IServiceInfoRegistry.class)).getResourceMapping(trackerURI);
		transformers.put(getKey(mapping), transformer);
	}

	/**
	 * Updates, completions, retrieval and transformers all use the fronting resource name as the
	 * key for the map, cache and transformer table.
	 */
	private static String getKey(IRRSResourceMapping mapping) {
		return mapping.getFrontingResourceName();
	}

	/**
	 * Reads the current value and retries the conditional write until no concurrent writer has
	 * changed it in between, so the last writer wins; an absent entry is created. The expiry
	 * timer is then refreshed, which keeps the task alive for another ten minutes.
	 */
	private void storeValue(String key, String newValue) throws DistributedOperationException {
		String old;
		do {
			old = map.get(key);
		} while (old == null ? map.putIfAbsent(key, newValue) != null : !map.replace(key, old, newValue));
		// Re-putting an existing key counts as a replacement, not an expiry, so the listener keeps
		// the entry and the access timer starts again.
		cache.put(key, Boolean.TRUE);
	}

}
