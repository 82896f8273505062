package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.exception.BadRequestException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Process-wide holder of the ReqIF worker pool and of one semaphore per component URI, which lets
 * callers run at most one ReqIF operation at a time for each component.
 */
public class ReqIFScheduler {

	/**
	 * Created eagerly when the class loads, so the thread pool exists before any caller schedules
	 * work.
	 */
	public static final ReqIFScheduler INSTANCE = new ReqIFScheduler();

	private ListeningExecutorService service;

	/**
	 * The number of threads in the thread pool, set to the number of available processors.
	 */
	private static int THREAD_POOL_SIZE;

	/** 
	 * The max number of concurrent ReqIF operations allowed for a component.
	 */	
	private static int MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT = 1;	

	/** 
	 * This map holds a semaphore object for each of the components indexed by the component uri.
	 * The map is keeping track of the number of concurrent ReqIF operations allowed for each of
	 * the components.
	 */
	private static volatile Map<String, Semaphore> componentReqIFOperationsMap = new ConcurrentHashMap<String, Semaphore>();	
	
	private ReqIFScheduler() {
		// This static value is written by the constructor. Only INSTANCE calls that constructor,
		// so it is set once, during class initialisation.
		THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
		// The pool gets one thread per processor. On an 8-processor host, at most 8 ReqIF tasks
		// run together and later submissions wait.
		service = RRSConcurrency.createLimitedExecutorService("ReqIF-Operation", THREAD_POOL_SIZE); //$NON-NLS-1$
	}
	
	/**
	 * The runnable is only queued here. Per-component exclusion is not applied; the task has to
	 * acquire and release the component semaphore itself.
	 */
	public Future<?> schedule(Runnable callable) {
		return service.submit(callable);
	}
	
	/**
	 * Acquires a ReqIF operation for a given component, creating the component's semaphore on first use.
	 * If no ReqIF operations are available for the component, the current thread blocks uninterruptibly
	 * until the ReqIF operation of the component is released by another thread, so that multiple ReqIF
	 * operations requested for the same component run one after another.
	 * 
	 * @param	componentUri
	 * 			The component unique identifier.
	 * 
	 * @throws BadRequestException
	 */	
	public void acquireReqIFOperationSemaphore(String componentUri) throws BadRequestException {
		// A null or empty URI is refused before the map is used, so it never becomes a semaphore
		// key.
		if(componentUri == null || componentUri.isEmpty()) {
			throw new BadRequestException();
		}
		
		// Lookup and insert run under one lock so two first callers for the same URI cannot each
		// install their own semaphore.
		synchronized (componentReqIFOperationsMap) {
			if(componentReqIFOperationsMap.get(componentUri) == null) {
				componentReqIFOperationsMap.put(componentUri, new Semaphore(MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT));
			}
		}
		// Blocks without reacting to interrupts until a ReqIF operation is released for the component.
		componentReqIFOperationsMap.get(componentUri).acquireUninterruptibly();
	}

	/**
	 * Releases the ReqIF operation for a given component and increases
	 * the current number of available ReqIF operations of the component.
	 * 
	 * @param	componentUri
	 * 			The component unique identifier.
	 * 
	 * @throws BadRequestException
	 */
	public void releaseReqIFOperationSemaphore(String componentUri) throws BadRequestException {
		if(componentUri == null || componentUri.isEmpty()) {
			throw new BadRequestException();
		}
	
		synchronized (componentReqIFOperationsMap) {
			// A URI that has never been acquired or reset has no entry, so get returns null and
			// release throws a NullPointerException. A release never raises the permits above the
			// limit, so one from an operation whose permit was reset meanwhile adds none.
			Semaphore semaphore = componentReqIFOperationsMap.get(componentUri);
			if(semaphore.availablePermits() < MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT) {
				semaphore.release();
			}
		}
	}

	/**
	 * Resets the ReqIF operations for a given component to its initial
	 * number which is {@link #MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT}.
	 *
	 * @param	componentUri
	 * 			The component unique identifier.
	 * 
	 * @throws BadRequestException
	 */
	public void resetReqIFOperationSemaphore(String componentUri) throws BadRequestException {
		if(componentUri == null || componentUri.isEmpty()) {
			throw new BadRequestException();
		}
		
		synchronized (componentReqIFOperationsMap) {
			// Tops up the component's own semaphore rather than replacing it, so threads blocked in
			// acquire on it are woken by the returned permits.
			Semaphore semaphore = componentReqIFOperationsMap.get(componentUri);
			if(semaphore == null) {
				componentReqIFOperationsMap.put(componentUri, new Semaphore(MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT));
			} else {
				semaphore.release(MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT - semaphore.availablePermits());
			}
		}
	}	

	/**
	 * Resets all the available ReqIF operations for all the components to its initial
	 * number which is {@link #MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT}.
	 * 
	 * @throws BadRequestException
	 */
	public void resetAllReqIFOperationSemaphores() throws BadRequestException {
		// Entries are topped up, not replaced or removed, so every known URI keeps its semaphore
		// afterwards. The same rule as the single reset applies: waiters on them are woken.
		synchronized (componentReqIFOperationsMap) {
			for (Map.Entry<String, Semaphore> entry : componentReqIFOperationsMap.entrySet()) {
				entry.getValue().release(MAX_NUMBER_OF_CONCURRENT_REQIF_OPERATIONS_PER_COMPONENT - entry.getValue().availablePermits());
			}
		}
	}
}
