package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Abstract base class defining common functionality between an importer and exporter
 *
 * @param <T>
 */
public abstract class RqSyncWorkerBase<T> implements RqRunnable {

	/** Unique key associated to a push or pull synchronization engine */
	protected final String workerKey;

	/**
	 * Volatile so that stop() called from another thread is seen by the run loop.
	 */
	protected volatile boolean stop = false;
	
	private static Log logger = LogFactory.getLog(RqSyncWorkerBase.class);
	
	private HashMap<String, Boolean> archivedProject = new HashMap<String, Boolean>();

	public RqSyncWorkerBase(String workerKey) {
		this.workerKey = workerKey;
	}

	/**
	 * Helper method that allows implementing code to check if the synchronization engine should be continuing execution
	 * @return true if the owning synchronization Servlet or Servlet Filter is allowing the engine to continue execution
	 */
	protected boolean isRunning() {
		// Only the STOPPING state halts workers; RUNNING and NORMAL both let them continue.
		if(RqConnectionDirectory.getInstance().getState() != RqSyncState.STOPPING){
			return true;
		}
		return false;
	}

	/**
	 * Common run implementation for both push and pull synchronization engines. All pulling, pushing, initialisation
	 * and checking the ReqPro connection are managed by the superclass.
	 */
	public void run() {
		try {
			RqSyncConnection connection = RqConnectionDirectory.getInstance().get(workerKey);
			init(connection);
			List<T> data;
			// Loops until the directory is stopping or this worker is stopped; an empty pull just
			// loops again, so pull is expected to wait or poll itself.
			while (isRunning() && !stop) {
				data = pull(connection);
				if (!data.isEmpty()) {
					if (checkReqProConnection(connection)) {
						// The stop checks are repeated on each item, so a batch can be left
						// part-pushed.
						for (int i = 0; i < data.size() && isRunning() && !stop; i++) {
							push(connection, data.get(i));
						}
						// Receives the full batch size even when the loop ended early.
						pushDone(data.size());
					} else {
						checkReqProConnectionFailed(connection, data);
					}
				}
			}
		} catch(RqException rqe) {
			// A server-shutdown error shuts down the whole directory; any other RqException ends
			// only this worker, and is logged.
			if(rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown){
				RqConnectionDirectory cd = RqConnectionDirectory.getInstance();
				cd.shutdown();
			} else {
				log(workerKey + ": ", rqe); //$NON-NLS-1$
				stop();
			}
		} catch (Exception e) {
			log(workerKey + ": ", e); //$NON-NLS-1$
			stop();
		}
	}
	
	/**
	 * Subclasses may want to override this method to do additional cleanup after pushing a list of objects, 
	 * but nothing more is required in the default behaviour
	 */
	protected void pushDone(int numPushed) throws RqRESTException {
		// do nothing in the default implementation
	}

	protected void checkReqProConnectionFailed(RqSyncConnection connection, List<T> data) {
		// do nothing in default implementation		
	}

	/**
	 * Subclasses will be implemented with code to check possible issues relating to the connection with ReqPro.
	 * 
	 * @return true if connection to ReqPro is re-established, false otherwise
	 */
	abstract protected boolean checkReqProConnection(RqSyncConnection connection) throws Exception;


	/**
	 * Subclasses will be responsible for initializing their synchronization mechanism.
	 */
	public abstract void init(RqSyncConnection connection) throws RqRESTException, RqSecurityException, RqException;

	/**
	 * When implemented here will pull data from the store into required format on the source system.
	 * @return the source data in a format suitable for the push operation
	 * @throws RqException 
	 */
	public abstract List<T> pull(RqSyncConnection connection) throws RqException;

	/**
	 * Push data to the target system.
	 * 
	 * @param object to push from this synchronization engine
	 */
	public abstract void push(RqSyncConnection connection, T object) throws RqException;

	/**
	 * Common logging point for the base class exception encapsulation
	 * 
	 * @param msg
	 * @param e
	 */
	public abstract void log(String msg, Exception e);

	/**
	 * Helper function that is to be called by subclasses to signal the push operation should begin
	 */
	public final void start() {
		while(stop) {
			stop = false;
		}
	}

	/**
	 * Helper function that is to be called by subclasses to signal the push operation should halt
	 */
	public final void stop() {
		synchronized (this) {
			// Wakes a worker waiting in poll, so it sees the stop flag without waiting out the
			// full polling duration.
			this.notify();
		}
		while(!stop) {
			stop = true;
		}
	}

	/**
	 * Simple polling mechanism for synchronization engines to provide pausing capability. Thread will wait until
	 * notified by the owner of the synchronization, or after the configured polling duration
	 */
	protected void poll() {
		this.poll(Config.getInstance().getPollingDuration());
	}
	protected void poll(long duration) {
		synchronized (this) {
			try {
				// Waits for at most duration milliseconds; an early notify from stop() also ends
				// the wait.
				wait(duration);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected abstract void checkForArchivedProject(RqSyncConnection connection) throws Exception;
	
	protected void removeArchivedProject(RqSyncConnection connection, String projId, boolean fromDestination) throws Exception{
		try{
			// deleteMapObjectId runs against whichever side holds the map, chosen by
			// fromDestination; any return code other than 200 is logged as a failure.
			int retCode = 0;
			if(fromDestination)
				retCode = (new RqRESTReqWeb()).deleteMapObjectId(connection.getCredentials(), connection.getDestinationAddress(),
						connection.getDestinationProject(), projId, RqRESTReqWeb.MapObjectType.RQPROJECTS);
			else
				retCode = (new RqRESTReqWeb()).deleteMapObjectId(connection.getCredentials(), connection.getSourceAddress(),
						connection.getSourceProject(), projId, RqRESTReqWeb.MapObjectType.RQPROJECTS);

			if(200 != retCode)
				logger.error("Unable to remove RQTLOGMAP entry for projectId: " + projId);
		} catch (Exception e) {
			logger.error("Error occured when removing RQTLOGMAP entry for projectId: " + projId);
		}
		
		// Drops only the first directory entry that holds this connection, then stops this worker;
		// this happens even if the delete failed.
		for(String key : RqConnectionDirectory.getInstance().getSyncJobkeys()){
			RqSyncConnection value = RqConnectionDirectory.getInstance().get(key);
			if(connection.equals(value)){
				//Remove the sync job of this connection from RqConnectionDirectory
				RqConnectionDirectory.getInstance().remove(key);
				//Stop this worker
				stop();
				break;
			}
		}
	}
	
	protected boolean isArchivedProject(String projectAreaId) { 
		// Only successful lookups are cached; a failure or an ID that is not found returns false
		// and is queried again next time.
		if(archivedProject.containsKey(projectAreaId))
			return archivedProject.get(projectAreaId);
		
		HttpParams params = new BasicHttpParams();
		RqInternalRequestPacket packet = new RqInternalRequestPacket(params);
		String internalUrl = Config.getInstance().getJFSServiceFor("jp06:projectAreas");
		internalUrl += "/" + projectAreaId;
		try {
			IInternalHttpServiceExecutionContext context = 
				RqRESTInternal.Resource.getNewExecutionContext(internalUrl, HttpConstants.HttpMethod.GET, null, packet);
			List<JFSProjectAreaResource> jfsProjectAreas = ProjectAreaUtil.getProjectAreasIncludeArchived(context);			
			for (JFSProjectAreaResource jfsProjectArea : jfsProjectAreas) {
				if(jfsProjectArea.getId().equals(projectAreaId)){
					boolean isArchived = jfsProjectArea.isArchived();
					archivedProject.put(projectAreaId, isArchived);
					return isArchived;
				}
			}
		} catch (Exception e) {
			logger.error("Error occurred getting archived project list to check projectId: " + projectAreaId);
		}	
		
		return false;
	}
}
