package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.DisposableManager;
import com.ibm.rdm.fronting.server.core.IDisposable;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.ChangeSetReport;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.List;

/**
 * Change set collecting {@link IServiceExchange} instances and notifying listeners of its lifecycle.
 *
 */
public class InternalChangeSet implements IDisposable {
	
	/**
	 * Number of elements held in memory by the exchange queue.
	 */
	public static final int QUEUE_FIRST_LVL_SIZE = 500;
	
	/**
	 * Size threshold, in bytes, above which the exchange queue is written to disk.
	 */
	public static final int QUEUE_SECOND_LVL_DISK_THRESHOLD = 1024*1024;
	
	/**
	 * Report Change Entry state representing the state of an {@link InternalChangeSet} that has been committed.
	 */
	public static final String CHANGESET_COMMITTED = "COMMITTED";
	/**
	 * Report Change Entry state representing the state of an {@link InternalChangeSet} that has been rolled-back.
	 */
	public static final String CHANGESET_ROLLEDBACK = "ROLLED_BACK";
	
	/**
	 * Shared by all change sets; it reports listener failures and dispose misuse.
	 */
	protected static final PerfLog.Logger logger = PerfLog.getLogger(InternalChangeSet.class);
	
	/**
	 * List of {@link IChangeSetListener} instances to receive events raised in relation to the ChangeSet's lifecycle.
	 */
	protected List<IChangeSetListener> listeners = Lists.newCopyOnWriteArrayList();
	protected IServiceResponse commitResponse;
	protected final String url;
	
	private ChangeSetReport jafChangeReport;	
	
	private final DisposableManager disposableManager;
	/**
	 * Both counters are volatile for visibility only. The ++ updates are not atomic, so concurrent
	 * calls can lose increments.
	 */
	private volatile int disposeCount = 0;
	private volatile int addedExchanges = 0;
	@Override
	public String toString() {		
		return String.format("ChangeSet(%s)[%d]", url, addedExchanges);
	}
	
	/**
	 * The queue of {@link IServiceExchange} instances stored for this change set.
	 * This queue may make use of disk storage.
	 * @see #dispose(String)
	 */
	protected final IOBufferedQueue<IServiceExchange> exchanges;
	
	
	public InternalChangeSet(String url, IConfig config, DisposableManager disposableManager) {
		this.url = url;
		// At most 500 exchanges are held in memory. The disk threshold is 1024*1024 = 1,048,576
		// bytes.
		exchanges = new IOBufferedQueue<IServiceExchange>(IServiceExchange.class, QUEUE_FIRST_LVL_SIZE, url, QUEUE_SECOND_LVL_DISK_THRESHOLD);
		
		this.disposableManager = disposableManager;
		if (disposableManager != null) {
			// Registration happens before the constructor finishes, so the manager can see this
			// change set before its report is set.
			disposableManager.registerDisposable(this);
		}
		
		jafChangeReport = new ChangeSetReport();
		
		// A URL that is not a valid URI leaves the report without a change entry; the exception is
		// passed to propagate, whose result is not thrown.
		try {
		ChangeSetReport.Change change = new ChangeSetReport.Change("PENDING", 
								ChangeSetReport.IdentifierConstants.Update, 
								new Timestamp(System.currentTimeMillis()), 
								new URI(url));
		jafChangeReport.setChange(change);
		} catch (URISyntaxException e) {
			Throwables.propagate(e);
		}		
	}
	
	public InternalChangeSet(String url) {
		this(url, Config.getInstance(), DisposableManager.getDispableManager());
	}
	
	/**
	 * Keep this change set alive in the {@link DisposableManager}.
	 */
	public void keepAlive(String hint){
		if(disposableManager != null){
			this.disposableManager.keepAlive(this, hint);
		}		
	}
	
	/**
	 * Set the {@link IServiceResponse}.
	 * @param commitResponse {@link IServiceResponse} returned by a commit operation.
	 */
	private void setCommitResponse(IServiceResponse commitResponse){
		this.commitResponse = commitResponse;
	}
	
	
	/**
	 * @return the {@link ChangeSetReport}.
	 */
	public ChangeSetReport getChangeReport(){
		// No report is returned until a commit response is set, and rollback never sets one.
		// Because the constructor always creates jafChangeReport, the adapter lookup below is
		// reached only if that field is cleared.
		if(this.commitResponse == null)
			return null;
		
		if (jafChangeReport != null) {
			return jafChangeReport;
		}
		
		ChangeSetReport changeReport = (ChangeSetReport) this.commitResponse.getAdapter(ChangeSetReport.class);
		
		return changeReport;
	}
	
	/**
	 * Notify registered listeners of a preCommit operation occurring on this {@link InternalChangeSet}.
	 * @param params {@link StorageParams}.
	 */
	void firePreCommit(StorageParams params){
		for (IChangeSetListener listener : this.listeners) {
			try{
				// A preCommit failure is logged and rethrown, stopping the remaining listeners so
				// the commit can be aborted. The post-commit and rollback notifiers only log and
				// carry on.
				listener.preCommit(params);
			}catch(RuntimeException e){
				logger.error("Error invoking preCommit event on listener: " + listener.getClass(), e);
				throw e;
			}
		}
	}
	/**
	 * Notify registered listeners of a postCommit operation occurring on this {@link InternalChangeSet}.
	 * @param params {@link StorageParams}.
	 * @param commitResponse {@link IServiceResponse}.
	 */
	void firePostCommit(StorageParams params, IServiceResponse commitResponse) {
		for (IChangeSetListener listener : this.listeners) {
			try{
				listener.postCommit(params, commitResponse);
			}catch(RuntimeException e){
				logger.error("Error invoking postCommit event on listener: " + listener.getClass(), e);
			}
		}
	}

	/**
	 * Notify registered listeners of a rollback operation occurring on this {@link InternalChangeSet}; received via an {@link IServiceResponse}.
	 * @param params {@link StorageParams}.
	 * @param rollbackResponse {@link IServiceResponse}.
	 */
	void fireRollback(StorageParams params, IServiceResponse rollbackResponse) {
		for (IChangeSetListener listener : this.listeners) {
			try{
				listener.rollback(params, rollbackResponse);
			}catch (RuntimeException e){
				logger.error("Error invoking rollback event on listener: " + listener.getClass(), e);
			}
		}
	}
	/**
	 * Notify registered listeners of a rollback operation occurring on this {@link InternalChangeSet}.
	 * @param params {@link StorageParams}.
	 */
	void fireRollback(StorageParams params) {
		for (IChangeSetListener listener : this.listeners) {
			try{
				listener.rollback(params);
			}catch (RuntimeException e){
				logger.error("Error invoking rollback event on listener: " + listener.getClass(), e);
			}
		}
	}
	/**
	 * The new {@link IServiceExchange} instance, received via a service-bound HTTP-response.
	 * The Exchange instance will be stored if any of the registered {@link IChangeSetListener}
	 * instances return true on their {@link IChangeSetListener#select(IServiceExchange)} 
	 * method.
	 * @param serviceExchange {@link IServiceExchange} to be stored [on disk, if necessary].
	 */
	public void addResponse(IServiceExchange serviceExchange) {
		// The exchange is stored at most once: the first listener that selects it stops the loop.
		// A listener that throws a RuntimeException is logged, and the next listener is tried.
		for (IChangeSetListener listener: this.listeners) {
			try {
				if (!listener.select(serviceExchange))
					continue;
				// addedExchanges counts only exchanges the queue accepted, and each accepted add
				// keeps the set alive in the manager.
				if (exchanges.add(serviceExchange)) {
					++addedExchanges;
					keepAlive("addResponse");
				}
				break;
			} catch (RuntimeException e) {
				logger.errorf(e, "Error serialising %s for listener: %s", serviceExchange.getClass().getSimpleName(), listener.getClass().getSimpleName());
			} catch (IOException e) {
				// An IOException is passed to propagate without a throw, so the loop continues to
				// the next listener.
				Throwables.propagate(e);
			}
		}
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
	}
	
	@Override
	public void finalize() {
		// Logs a leak if the change set is collected without ever being disposed. It does not
		// release the queue itself.
		if (disposeCount == 0) {
			logger.errorf("InternalChangeSet.dispose() never invoked on ChangeSet %s (containing %d exchanges) prior to GC finalize", url, addedExchanges);
		}
	}
	
	/**
	 * Close the {@link IOBufferedQueue} and update {@link #disposeCount}.
	 * @param reason {@link String} passed to the {@link IOBufferedQueue}, purely for reporting purposes.
	 * @return Current dispose count.
	 */
	@Override
	public int dispose(String reason) {
		// Repeat dispose is logged but still closes the queue again and raises the count.
		if (disposeCount != 0) {
			logger.errorf("InternalChangeSet.dispose(%s) invoked on already disposed ChangeSet %s [disposeCount=%d]", reason, url, disposeCount);
		}
		exchanges.close(reason);
		return ++disposeCount;
	}
	
	/**
	 * If a {@link DisposableManager} exists, dispose of this {@link InternalChangeSet} now via it; otherwise dispose directly.
	 * @param reason {@link String}.
	 */
	private void internalDispose(String reason) {
		if (disposableManager != null) {
			// The manager is expected to call dispose(reason) on this change set.
			disposableManager.disposeNow(this, reason);
		} else {
			dispose(reason);	// no manager, just dispose directly
		}
	}
	
	/**
	 * Perform a commit operation on a ChangeSet. 
	 * @param response {@link ServiceResponse} returned by the commit.
	 */
	void commit(StorageParams params, ServiceResponse response) {
		try {
			// The status is set before listeners run, so postCommit sees COMMITTED. Disposal in
			// finally runs even if the status update throws.
			jafChangeReport.changeValue.setStatus(CHANGESET_COMMITTED);
			jafChangeReport.changeValue.setModified(new Timestamp(System.currentTimeMillis()));
			setCommitResponse(response);
			// The commit response is set first, so listeners calling getChangeReport get a
			// non-null report.
			firePostCommit(params, response);	// notify POST_COMMIT
		} finally {
			internalDispose("COMMITTED");
		}
	}
	
	/**
	 * Perform a rollback operation on a ChangeSet. 
	 * @param response {@link ServiceResponse} returned by the rollback.
	 */
	void rollback(StorageParams params, ServiceResponse response) {
		try {
			jafChangeReport.changeValue.setStatus(CHANGESET_ROLLEDBACK);
			jafChangeReport.changeValue.setModified(new Timestamp(System.currentTimeMillis()));
			// No response is stored here, so getChangeReport stays null after a rollback.
			fireRollback(params, response);
		} finally {
			internalDispose("ROLLED_BACK");
		}
	}

	/**
	 * Perform a rollback operation on a ChangeSet. 
	 * @param params {@link StorageParams}.
	 */
	void rollback(StorageParams params) {
		try {
			jafChangeReport.changeValue.setStatus(CHANGESET_ROLLEDBACK);
			jafChangeReport.changeValue.setModified(new Timestamp(System.currentTimeMillis()));
			fireRollback(params);
		} finally {
			internalDispose("ROLLED_BACK");
		}
	}
	
	/**
	 * Perform a pre-commit operation on a ChangeSet. 
	 * Invokes {@link IChangeSetListener#preCommit(StorageParams)} on the registered listeners.
	 */
	void preCommit(StorageParams params) {
		firePreCommit(params);
	}
	
	/**
	 * @return {@link String} ChangeSet URL.
	 */
	public String getUrl() {
		return this.url;
	}
}
