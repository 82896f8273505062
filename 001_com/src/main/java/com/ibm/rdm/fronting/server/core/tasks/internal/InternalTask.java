package com.ibm.rdm.fronting.server.core.tasks.internal;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.core.tasks.TaskModel;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Should be derived from by fronting related tasks
 */
public abstract class InternalTask {
	/**
	 * Volatile so getState can be read by other threads without taking the lock.
	 */
	private volatile Task.State state = Task.State.NONE;
	private final ReentrantLock lock = new ReentrantLock();
	private final InternalTaskManager tm;
	
	/**
	 * Package-private, so the task manager can read it directly.
	 */
	final URIUtil.ParsedURI creator;
	protected volatile RDMStatus lastStatus;
	protected IProgressMonitor activeMonitor;
	/**
	 * Set by the task manager; getExecutorService fails with a NullPointerException until it is
	 * assigned.
	 */
	volatile InternalTaskManager.Executor executor;
	
	private URIUtil.ParsedURI monitoringuri;
	private IRRSResourceMapping monitoringResource;
	
	/**
	 * Uses the shared manager from TaskManager, so every task built this way is queued by the same
	 * manager.
	 */
	protected InternalTask(URIUtil.ParsedURI creator) {
		this(TaskManager.getTaskManager(),creator);
	}
	
	protected InternalTask(InternalTaskManager manager,URIUtil.ParsedURI creator) {
		this.tm = manager;
		this.creator=creator;
	}
	
	/**
	 * Get the creator.
	 * 
	 * @return the user who created the task.
	 */
	protected URIUtil.ParsedURI getCreator() {
		return creator;
	}
	
	/**
	 * Set the monitoring tracker associated with this task.
	 * 
	 * @param trackerUri the tracker uri
	 * @param trackerMapping the tracker resource mapping
	 */
	protected void setMonitoringTracker(URIUtil.ParsedURI trackerUri, IRRSResourceMapping trackerMapping){
		monitoringuri = trackerUri;
		monitoringResource = trackerMapping;
	}
	
	/**
	 * Get the monitoring tracker associated with this task.
	 * 
	 */
	protected IRRSResourceMapping getMonitoringResource() {
		return monitoringResource;
	}
	
	/**
	 * Get the monitoring tracker uri associated with this task.
	 * 
	 */
	protected URIUtil.ParsedURI getMonitoringURI() {
		return monitoringuri;
	}
	
	/**
	 * Schedule a task for execution on the task manager.
	 */
	protected ListenableFuture<RDMStatus> schedule(){
		// All scheduling goes through the manager, which also tracks cancellation and queue
		// position.
		return tm.schedule(this);
	}
	
	/**
	 * Schedule this task using the specified executor service.
	 * 
	 * @param taskExecutorService the executor service
	 */
	protected ListenableFuture<RDMStatus> schedule(ExecutorService taskExecutorService){
		return tm.schedule(this, taskExecutorService);
	}
	/**
	 * Schedule this task in the same thread using the specified executor service.
	 * 
	 * @param taskExecutorService the executor service
	 */
	protected ListenableFuture<RDMStatus> scheduleInSameThread(ExecutorService taskExecutorService){
		// The manager decides how running in the same thread uses the given service.
		return tm.scheduleInSameThread(this, taskExecutorService);
	}

	/**
	 *  Schedule this task after delay
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<RDMStatus> schedule(long delay, TimeUnit unit) {
		return tm.schedule(this, delay, unit);
	}
	
	/**
	 *  Schedule this task after delay specifying the executor service.
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<RDMStatus> schedule(long delay, TimeUnit unit, ExecutorService service) {
		return tm.schedule(this, delay, unit, service);
	}
	
	/**
	 *  Schedule this task on a repeated delay
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<?> scheduleWithFixedDelay(long initialDelay, long delay, TimeUnit unit) {
		// The returned future carries no status, unlike the one-shot schedule methods.
		return tm.scheduleWithFixedDelay(this, initialDelay, delay, unit);
	}
	
	/**
	 *  Schedule this task on a repeated delay
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<?> scheduleWithFixedDelay(long initialDelay, long delay, TimeUnit unit, ExecutorService service) {
		return tm.scheduleWithFixedDelay(this, initialDelay, delay, unit, service);
	}
	/**
	 *  Schedule this task at a fixed rate
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<?> scheduledAtFixedRate(long initialDelay, long delay, TimeUnit unit) {
		return tm.scheduledAtFixedRate(this, initialDelay, delay, unit);
	}
	
	/**
	 *  Schedule this task at a fixed rate
	 * @param delay the duration
	 * @param unit the units
	 */
	protected ListenableFuture<?> scheduledAtFixedRate(long initialDelay, long delay, TimeUnit unit, ExecutorService service) {
		return tm.scheduledAtFixedRate(this, initialDelay, delay, unit, service);
	}
	

	/**
	 * Cancel any future scheduled execution of this task
	 */
	protected void cancel(){
		// Only stops future runs scheduled through the manager; a run already in progress checks
		// isCancelled itself.
		tm.cancel(this);
	}
	
	
	/**
	 * Subclasses may return false to silence the debug trace in changeState.
	 */
	protected boolean isMonitored() {
		return true;
	}
	
	/**
	 * Will be called by the task manager when the task is scheduled for execution.
	 * 
	 * @param monitor the monitor for reporting on progress of task
	 */
	protected abstract RDMStatus execute(IProgressMonitor monitor) throws Exception;

	/**
	 * @param uri the uri of the task resource
	 * @return a model describing the task, its progress and result
	 */
	protected Model toResource(String uri){
		// Held for the whole build so the monitor and last status are read as one consistent view.
		lock().lock();
		try{
			Model model = RRMModel.initialiseRRMModel(new XmlNamespaces[]{XmlNamespaces.RRS30, XmlNamespaces.Dc});
			Resource task = model.createResource(uri,TaskModel.task);
			task.addProperty(DC.title, model.createTypedLiteral(getName()));
			// The state resource URI is the RRS30 namespace plus "state#" plus the enum name, for
			// example a URI ending in "state#NONE".
			Resource state = model.createResource(XmlNamespaces.RRS30.getURL()+"state#"+getState().toString());
			task.addProperty(TaskModel.state,state);
			if(activeMonitor!=null){
				// The active monitor must be a TaskProgressMonitor, or a ClassCastException is
				// thrown.
				Resource progress=((TaskProgressMonitor)activeMonitor).toResource(null);	
				model.add(progress.getModel());
				task.addProperty(TaskModel.progress, progress);				
			}
			if(lastStatus!=null){
				Resource result=lastStatus.toResource(true);
				model.add(result.getModel());
				task.addProperty(TaskModel.result, result);			
			}	

			return model;
		}finally {
			lock().unlock();
		}
	}
	/**
	 * Exposed so subclasses can guard activeMonitor and lastStatus with the same lock that
	 * toResource uses.
	 */
	protected ReentrantLock lock(){
		return lock;
	}

	/**
	 * Get the name of the task 
	 */
	protected abstract String getName();

	/**
	 * Optional comment describing the task
	 */
	protected String getComment(){
		return null;
	}
	
	
	/**
	 * Called in case error information is required
	 * @param e
	 */
	protected boolean logError(Throwable e) {
		// Returns false by default; subclasses return true once they have handled the error.
		return false;
	}
	
	public Task.State getState(){
		return state;
	}

	/**
	 * Package-private so only the task manager in this package moves a task between states.
	 */
	void changeState(Task.State state) {
		if(InternalTaskManager.DEBUG && isMonitored())
			System.out.println(this.toString()+": "+this.state.toString()+" to "+state.toString());
		this.state=state;
	}

	/**
	 * @see com.ibm.rdm.fronting.server.core.tasks.internal.InternalTaskManager#isCancelled(com.ibm.rdm.fronting.server.core.tasks.internal.InternalTask)
	 */
	protected boolean isCancelled() {
		// The cancelled flag belongs to the manager, not to the task.
		return tm.isCancelled(this);
	}

	
	protected ListeningExecutorService getExecutorService(){
		return executor.getExecutorService();
	}
	/**
	 * @see com.ibm.rdm.fronting.server.core.tasks.internal.InternalTaskManager#getQueuePosition(com.ibm.rdm.fronting.server.core.tasks.internal.InternalTask)
	 */
	public int getQueuePosition() {
		// Position is computed by the manager from its queue.
		return tm.getQueuePosition(this);
	}
}
