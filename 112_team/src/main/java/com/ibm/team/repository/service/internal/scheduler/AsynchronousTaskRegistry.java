/*
 * Reads asynchronous task extensions, keeps those whose cluster policy fits this server, and
 * indexes them by component id and then task id so callers can look a task descriptor up. Each
 * accepted descriptor gets the scheduler service as a listener and is then started. Removing an
 * extension stops it and detaches the scheduler before dropping it from the index. Extensions
 * whose component is not yet valid are treated as orphans keyed by component id, and a listener on
 * the component registry reprocesses them when that component is added. All index reads and writes
 * synchronize on one lock object, which initialize creates together with the outer map and that
 * listener, so initialize must run before any extension is handled.
 */
package com.ibm.team.repository.service.internal.scheduler;

import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.IComponentElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.BasicExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.ExtensionRegistryReaderListener;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.internal.AsynchronousTaskSchedulerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

@SuppressWarnings("javadoc")
public class AsynchronousTaskRegistry extends ExtensionRegistryReader<IAsynchronousTaskDescriptor>  {
	/**
	 * The outer key is the component id and the inner key is the task id; a component entry exists
	 * only while it holds at least one descriptor, because removal drops emptied inner maps.
	 */
	private Map<String,Map<String,IAsynchronousTaskDescriptor>> mapOfDescriptorsByComponentId;
	/**
	 * Guards both map levels; the inner HashMaps have no synchronization of their own, so every
	 * access to them stays inside a block on this object.
	 */
	private Object lock;
	/**
	 * Created once in initialize and kept so that handleStopped removes the very instance
	 * handleStarted added.
	 */
	private ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener;
	private IComponentService componentService;
	private AsynchronousTaskSchedulerService schedulerService;

	private final Log LOG = LogFactory.getLog(getClass());
	/**
	 * Fixed at construction; isInCompatibleEnvironment compares each task's cluster policy against
	 * it.
	 */
	private final boolean isInCluster;

	/**
	 * Passes the extension point namespace and name to the reader; the setters reject a null
	 * component or scheduler service with IllegalArgumentException.
	 */
	public AsynchronousTaskRegistry(IComponentService componentService, AsynchronousTaskSchedulerService schedulerService, boolean isInCluster) {
		super("com.ibm.team.repository.service","asynchronousTask");
		this.isInCluster = isInCluster;
		setComponentService(componentService);
		setSchedulerService(schedulerService);
	}
	
	/**
	 * @param descriptor
	 * @return true if this task should be allowed to run in this environment, based on its cluster policy.
	 * 		   false otherwise.
	 */
	private boolean isInCompatibleEnvironment(IAsynchronousTaskDescriptor descriptor) {
		// Example: on a clustered server (isInCluster true), a task marked ONLY_NOT_IN_CLUSTER
		// yields false and is skipped, while ONLY_IN_CLUSTER and ALWAYS both yield true.
		IAsynchronousTaskDescriptor.ClusterEnvironmentPolicy clusterEnvironmentPolicy=descriptor.getClusterEnvironmentPolicy();

		switch(clusterEnvironmentPolicy) {
		case ALWAYS:
			return true;
		case ONLY_IN_CLUSTER:
			return isInCluster;
		case ONLY_NOT_IN_CLUSTER:
			if (isInCluster) { 
				return false;
			}  else { 
				return true; 
			} 
		}
		
		// Reached only for an enum constant the switch does not list; a null policy makes the
		// switch throw NullPointerException before getting here.
		throw new IllegalArgumentException(com.ibm.team.repository.common.util.NLS.bind("The cluster environment policy {0} is unsupported.", clusterEnvironmentPolicy));
	}

	private void addListenerToDescriptor(IAsynchronousTaskDescriptor descriptor) throws TeamServiceRegistryException {
		AsynchronousTaskSchedulerService scheduler = getSchedulerService();
		IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		// The scheduler is added as listener before start is called; removeListenerFromDescriptor
		// undoes these two steps in reverse order.
		extensionServiceElementDescriptor.addListener(scheduler);
		extensionServiceElementDescriptor.start();
	}

	/**
	 * Adds a given asynchronous task descriptor to a map of such descriptors that is organized
	 * by componentId.
	 * @param descriptor
	 */
	private void addToDescriptorMap(IAsynchronousTaskDescriptor descriptor) {
		IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		String componentId = extensionServiceElementDescriptor.getComponentIdAttribute();
		String taskId = descriptor.getTaskIdAttribute();
		// Throws RuntimeException for a component the component service does not accept, before
		// the lock is taken, so such a task never enters the index.
		validateComponentId(componentId,taskId);
		
		Object lock=getLock();
		Map<String,IAsynchronousTaskDescriptor> map;
		synchronized(lock) {
			map=getMapOfDescriptors(componentId);
			// First task seen for this component, so its inner map is created here.
			if (map==null) {
				//the map is a map of descriptors for a specific component. The size of the map
				//  is small and fixed at run time (by the number of asynchronous tasks that get added
				//  to the map for that component..
				int size=estimateHashedCollectionSize(10);
				map=new HashMap<String,IAsynchronousTaskDescriptor>(size);
			}
			// A second descriptor with the same task id for the same component replaces the
			// earlier one.
			map.put(taskId,descriptor);
			// Re-puts the inner map even when it already existed; putMapOfDescriptors synchronizes
			// on the same lock again, which Java allows because monitors are re-entrant.
			putMapOfDescriptors(componentId,map);
		}
	}

	/**
	 * Forwards component registry events: an added component reaches handleComponentAdded, and a
	 * removed one reaches handleComponentRemoved, which does nothing.
	 */
	private ExtensionRegistryReaderListener<IComponentElementDescriptor> createComponentRegistryListener() {
		return new BasicExtensionRegistryReaderListener<IComponentElementDescriptor>() {
			@Override
			public void handleExtensionAdded(IConfigurationElement extension,
					IComponentElementDescriptor descriptor) throws Exception {
				handleComponentAdded(descriptor);
			}
			@Override
			public void handleExtensionRemoved(IConfigurationElement extension,
					IComponentElementDescriptor descriptor) throws Exception {
				handleComponentRemoved(descriptor);
			}
		};
	}

	/**
	 * Returns the asynchronous task descriptor found in the registry extensions. This will return null
	 *   if the task descriptor is not found.
	 * @param componentId ID of the component. Must not be null.
	 * @param taskId ID of the task to look for. Must not be null.
	 * @return
	 */
	public IAsynchronousTaskDescriptor getAsynchronousTaskDescriptor(String componentId, String taskId) {
		if (componentId==null) { throw new IllegalArgumentException("componentId must not be null"); }
		if (taskId==null) { throw new IllegalArgumentException("taskId must not be null"); }
		// An unknown component makes this throw RuntimeException rather than return null; null
		// comes back only for a valid component with no registered tasks or without this task id.
		validateComponentId(componentId,taskId);

		Object lock=getLock();
		IAsynchronousTaskDescriptor descriptor;
		Map<String,IAsynchronousTaskDescriptor> map;
		
		synchronized(lock) {
			map=getMapOfDescriptors(componentId);
			if (map==null) { return null; }
			descriptor=map.get(taskId);
			return descriptor;
		}
	}

	private String getComponentId(IConfigurationElement extension) {
		// Builds a throwaway descriptor only to read its component id attribute, since the orphan
		// methods receive a raw configuration element.
		IAsynchronousTaskDescriptor descriptor = new AsynchronousTaskDescriptor(extension);
		IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		return extensionServiceElementDescriptor.getComponentIdAttribute();
	}

	private ExtensionRegistryReaderListener<IComponentElementDescriptor> getComponentRegistryListener() {
		return componentRegistryListener;
	}

	private IComponentService getComponentService() {
		return componentService;
	}
	
	private Object getLock() {
		return lock;
	}

	private Map<String,IAsynchronousTaskDescriptor> getMapOfDescriptors(String componentId) {
		Map<String,Map<String,IAsynchronousTaskDescriptor>> map = getMapOfDescriptorsByComponentId();
		return map.get(componentId);
	}

	private Map<String,Map<String,IAsynchronousTaskDescriptor>> getMapOfDescriptorsByComponentId() {
		return mapOfDescriptorsByComponentId;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#getOrphanKey(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected Object getOrphanKey(IConfigurationElement extension) {
		// using componentId as a key for orphan maintenance
		return getComponentId(extension);
	}

	private AsynchronousTaskSchedulerService getSchedulerService() {
		return schedulerService;
	}

	private void handleComponentAdded(IComponentElementDescriptor descriptor) {
		String id = descriptor.getIdAttribute();
		// Passes the new component's id to processOrphans; it is the same value getOrphanKey
		// returns, so extensions that isOrphan held back for this component share that key.
		processOrphans(id);
	}

	private void handleComponentRemoved(IComponentElementDescriptor descriptor) {
		// unused. Not handling the removal of a component
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected IAsynchronousTaskDescriptor handleExtensionAdded(IConfigurationElement extension) throws Exception {
		// need to filter any asynchronous tasks that don't run in this environment.
		IAsynchronousTaskDescriptor descriptor = new AsynchronousTaskDescriptor(extension);
		// Incompatible tasks are logged at debug level and returned as null without being indexed,
		// given the scheduler listener or started.
		if (!isInCompatibleEnvironment(descriptor)) {
			String taskId = descriptor.getTaskIdAttribute();
			String componentId = descriptor.getExtensionServiceElementDescriptor().getComponentIdAttribute();
			LOG.debug(NLS.bind("The async task descriptor with task id \"{0}\" and component id " +
					"\"{1}\" is being ignored because it's cluster policy does not match the current cluster environment.", taskId, componentId));

			return null;
		}
		// Indexing comes first, so validateComponentId can reject an invalid component before the
		// scheduler is attached or the element is started.
		addToDescriptorMap(descriptor);
		addListenerToDescriptor(descriptor);
		
		return descriptor;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionRemoved(org.eclipse.core.runtime.IConfigurationElement, java.lang.Object)
	 */
	@Override
	protected void handleExtensionRemoved(IConfigurationElement extension,
			IAsynchronousTaskDescriptor descriptor) throws Exception {
		// Reverse of handleExtensionAdded: stop the element and detach the scheduler, then drop
		// the index entry.
		removeListenerFromDescriptor(descriptor);
		removeFromDescriptorMap(descriptor);
	}

	/**
	 * On a bundle stopped event, we will ensure that the descriptors which were registered are stopped
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleBundleStopped(java.lang.String, java.util.List, java.util.List)
	 */
	@Override
	protected void handleBundleStopped(String bundleSymbolicName,
			List<IConfigurationElement> extensions,
			List<IAsynchronousTaskDescriptor> descriptors) throws Exception {
		// After the superclass handling, each descriptor tied to the stopped bundle has its
		// service element stopped; its scheduler listener and index entry are left in place.
		super.handleBundleStopped(bundleSymbolicName,extensions,descriptors);
		for (IAsynchronousTaskDescriptor descriptor : descriptors) {
			descriptor.getExtensionServiceElementDescriptor().stop();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleStarted()
	 */
	@Override
	protected void handleStarted() {
		ExtensionRegistryReaderListener<IComponentElementDescriptor> listener = getComponentRegistryListener(); 
		// Begins watching the component registry so that orphaned tasks are reprocessed when their
		// component is added.
		ComponentRegistry.INSTANCE.addListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleStopped()
	 */
	@Override
	protected void handleStopped() {
		ExtensionRegistryReaderListener<IComponentElementDescriptor> listener = getComponentRegistryListener(); 
		// Removes the same listener instance that handleStarted registered, since both read the
		// field set once in initialize.
		ComponentRegistry.INSTANCE.removeListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#initialize()
	 */
	@Override
	protected void initialize() {
		// Creates the state shared by the other methods; synchronizing on a null lock would throw
		// NullPointerException, so this must run before any index access.
		setLock(new Object());
		setMapOfDescriptorsByComponentId(new HashMap<String,Map<String,IAsynchronousTaskDescriptor>>(estimateHashedCollectionSize(20)));
		setComponentRegistryListener(createComponentRegistryListener());
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#isOrphan(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected boolean isOrphan(IConfigurationElement extension) {
		// A descriptor is orphaned if there is no component in the ComponentRegistry
		String componentId = getComponentId(extension);
		// An extension is an orphan when the component service does not recognise its component;
		// this is the same check that validateComponentId enforces.
		boolean valid = isValidComponent(componentId);
		return !valid;
	}

	private boolean isValidComponent(String componentId) {
		IComponentService service = getComponentService();
		return service.isValidComponent(componentId);
	}

	private void putMapOfDescriptors(String componentId, Map<String, IAsynchronousTaskDescriptor> mapOfDescriptors) {
		Object lock=getLock();
		synchronized(lock) {
			Map<String,Map<String,IAsynchronousTaskDescriptor>> map=getMapOfDescriptorsByComponentId();
			map.put(componentId,mapOfDescriptors);
		}
	}
	
	/**
	 * Removes a given asynchronous task descriptor from a map of such descriptors that is indexed
	 * by componentId.
	 * @param descriptor
	 */
	private void removeFromDescriptorMap(IAsynchronousTaskDescriptor descriptor) {
		IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		String componentId=extensionServiceElementDescriptor.getComponentIdAttribute();
		String taskId=descriptor.getTaskIdAttribute();
		
		Object lock=getLock();
		Map<String,IAsynchronousTaskDescriptor> map;
		boolean empty;
		
		synchronized(lock) {
		    map=getMapOfDescriptors(componentId);
		    
		    // A component with no inner map has nothing to remove, so this returns quietly and,
		    // unlike adding, performs no component validation.
		    if (map==null) {return;}
		    
		    map.remove(taskId);
		    empty=map.isEmpty();
		    
		    // Example: a component holding tasks a and b keeps {b} after a is removed; removing b
		    // empties the map and drops the component entry, so getAsynchronousTaskDescriptor
		    // returns null for it.
		    if (empty) 
		    	removeMapOfDescriptors(componentId);
		}
	}

	private void removeListenerFromDescriptor(IAsynchronousTaskDescriptor descriptor) throws TeamServiceRegistryException {
		AsynchronousTaskSchedulerService scheduler = getSchedulerService();
		IExtensionServiceElementDescriptor<IAsynchronousTask> extensionServiceElementDescriptor = descriptor.getExtensionServiceElementDescriptor();
		// Stops the element before detaching the scheduler, the reverse of the order in
		// addListenerToDescriptor.
		extensionServiceElementDescriptor.stop();
		extensionServiceElementDescriptor.removeListener(scheduler);
	}

	private void removeMapOfDescriptors(String componentId) {
		Object lock=getLock();
		synchronized(lock) {
			Map<String,Map<String,IAsynchronousTaskDescriptor>> map=getMapOfDescriptorsByComponentId();
			map.remove(componentId);
		}
	}

	private void setComponentRegistryListener(ExtensionRegistryReaderListener<IComponentElementDescriptor> componentRegistryListener) {
		this.componentRegistryListener=componentRegistryListener;
	}

	private void setComponentService(IComponentService componentService) {
		if (componentService==null) { throw new IllegalArgumentException("componentService must not be null"); }
		this.componentService=componentService;
	}

	private void setLock(Object object) {
		this.lock=object;
	}

	private void setMapOfDescriptorsByComponentId(HashMap<String, Map<String, IAsynchronousTaskDescriptor>> hashmap) {
		this.mapOfDescriptorsByComponentId=hashmap;
	}

	private void setSchedulerService(AsynchronousTaskSchedulerService schedulerService) {
		if (schedulerService==null) { throw new IllegalArgumentException("schedulerService must not be null"); }
		this.schedulerService=schedulerService;
	}

	/**
	 * This method ensures that the component id specified by an asynchronous task descriptor
	 * 	is valid. If it's not, it throws an exception.
	 * @param componentId
	 */
	private void validateComponentId(String componentId, String taskId) {
		// Shared by addToDescriptorMap and getAsynchronousTaskDescriptor, so both indexing and
		// lookup fail fast with the component and task ids in the message.
		boolean valid = isValidComponent(componentId);
		if (valid)  { return; }
		
		String template="Invalid component id specified for asynchronous task. Component Id: \"{0}\", Task Id: \"{1}\"";
		String message=NLS.bind(template,componentId,taskId);
		throw new RuntimeException(message);
	}
}
