package com.ibm.rdm.fronting.server.services.sync.internal;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that encapsulates a synchronization job between two Requisite Pro and Composer projects.
 */
public class RqSyncConnection implements Serializable {

	private static final long serialVersionUID = 7456726477561705225L;
	private final RqCredentials credentials;
	private final String serviceDocumentURI;
	
	private final String sourceProject;
	private final String sourceProjectId;
	
	private final String destinationProject;
	private final String destinationProjectId;
	
	private final String sourceAddress;
	
	private final Boolean reqProPull;
	private final Boolean reqProPush;
	
	private final String destinationAddress;
	
	private final Boolean reqProShadowing;
	
	private final String lastReqProSync;
	
	private final RqRunnable syncWorker;
	private final boolean servicePush;
	private final Thread syncWorkerThread;
	
	private Date lastRead;
	
	private Date lastUpdated;
	
	private static Log logger = LogFactory.getLog(RqSyncConnection.class);
	
	/**
	 * Constructor for the synchronization connection. This synchronization interface represents a thread running
	 * an import sync engine, or an export sync engine, based on the service document information
	 * 
	 * @param serviceDocumentURI
	 *            The URI of the service document
	 * @param serviceDocument
	 *            The service document to convert into a runnable sync engine
	 * @param workerKey
	 *            The key to distinguish whether this is an import or export executor
	 */
	public RqSyncConnection(String serviceDocumentURI, RqServiceDocument serviceDocument, String workerKey) {
		
		this.serviceDocumentURI = serviceDocumentURI;
		// A key ending in "_true" means import, with ReqPro as the source and Composer as the
		// destination; any other key means export, with the two sides swapped.
		if(workerKey.endsWith("_true")){
			sourceProject = serviceDocument.getReqProProjectName();
			sourceAddress = serviceDocument.getReqProAddress();
			sourceProjectId = serviceDocument.getReqProProjectId();
			destinationProject = serviceDocument.getComposerProjectName();
			destinationAddress = serviceDocument.getComposerAddress();
			destinationProjectId = serviceDocument.getComposerProjectId();
			
			servicePush = false;
			syncWorker = new RqImportFromReqPro(workerKey);
		} else {
			sourceProject = serviceDocument.getComposerProjectName();
			sourceAddress = serviceDocument.getComposerAddress();
			sourceProjectId = serviceDocument.getComposerProjectId();
			destinationProject = serviceDocument.getReqProProjectName();
			destinationAddress = serviceDocument.getReqProAddress();
			destinationProjectId = serviceDocument.getReqProProjectId();
			
			servicePush = true;
			RqExportToReqPro rqExportToReqPro = new RqExportToReqPro(workerKey);
			syncWorker = rqExportToReqPro;
		}
		
		reqProPull = serviceDocument.getReqProPull();
		reqProPush = serviceDocument.getReqProPush();
		reqProShadowing = serviceDocument.getReqProShadowing();
		lastReqProSync = serviceDocument.getLastReqProSync();

		credentials = new RqCredentials(serviceDocument.getReqProUsername(), serviceDocument.getReqProPassword());

		// The thread is created here but is only started by startSyncWorker, and a Thread can be
		// started only once.
		syncWorkerThread = new Thread(syncWorker);
	}

	/**
	 * @return returns the singleton instance of the Logger interface
	 */
	private static Log getLogger() {
		return logger;
	}

	/**
	 * Helper function to help to clamp a log message to a particular synchronization connection before the thread is
	 * started or stopped.
	 * 
	 * @param startMsg
	 *            Flag to indicate start or stop message
	 */
	private void logMessage(boolean startMsg) {
		String msg = "Synchronization has been started."; //$NON-NLS-1$
		
		// The log always names the Composer project first, so for an import (servicePush false)
		// the source and destination are swapped back.
		String rrcProject = sourceProject;
		String rqProject = destinationProject;
		String rrcProjectId = sourceProjectId;
		String rqProjectId = destinationProjectId;
		
		if(!servicePush){
			rrcProject = destinationProject;
			rqProject = sourceProject;
			rrcProjectId = destinationProjectId;
			rqProjectId = sourceProjectId;
		}
		
		if (!startMsg) {
			msg = "Synchronization has been stopped."; //$NON-NLS-1$
		}
		msg = new StringBuilder(msg).append("\nComposer Project ID: ").append(rrcProjectId) //$NON-NLS-1$
									.append("\nRequistePro Project ID: ").append(rqProjectId).toString(); //$NON-NLS-1$

		getLogger().info(RqUtils.getLogMessage(rrcProject, rqProject, msg, servicePush));
	}

	/**
	 * @return the credentials
	 */
	public RqCredentials getCredentials() {
		return credentials;
	}

	/**
	 * @return the destinationProject
	 */
	public String getDestinationProject() {
		return destinationProject;
	}

	/**
	 * @return the sourceAddress
	 */
	public String getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * @return the reqProPull
	 */
	public Boolean getReqProPull() {
		return reqProPull;
	}

	/**
	 * @return the reqProPush
	 */
	public Boolean getReqProPush() {
		return reqProPush;
	}

	/**
	 * @return the servicePush
	 */
	public boolean isServicePush() {
		return servicePush;
	}
	
	/**
	 * @return the destinationAddress
	 */
	public String getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * @return the reqProShadowing
	 */
	public Boolean isReqProShadowing() {
		return reqProShadowing;
	}

	/**
	 * @return the sourceProject
	 */
	public String getSourceProject() {
		return sourceProject;
	}

	/**
	 * @return the sourceProjectId
	 */
	public String getSourceProjectId() {
		return sourceProjectId;
	}

	/**
	 * @return the destinationProjectId
	 */
	public String getDestinationProjectId() {
		return destinationProjectId;
	}

	/**
	 * @return the lastReqProSync
	 */
	public String getLastReqProSync() {
		return lastReqProSync;
	}

	/**
	 * @return the serviceDocumentURI
	 */
	public String getServiceDocumentURI() {
		return serviceDocumentURI;
	}

	/**
	 * Starts the synchronization thread within this connection object.
	 */
	public void startSyncWorker() {
		if (syncWorker != null && syncWorkerThread != null) {
			logMessage(true);
			// Calling this a second time on the same connection throws
			// IllegalThreadStateException.
			syncWorkerThread.start();
		}
	}

	/**
	 * Stops the synchronization thread within this connection object.
	 */
	public void stopSyncWorker() {
		if (syncWorker != null && syncWorkerThread != null) {
			logMessage(false);
			// This only signals the worker to stop; it does not wait for the thread to finish.
			syncWorker.stop();
		}
	}

	/**
	 * Returns the current state of the synchronization engine associated with this connection object.
	 * @return the current state of the synchronization thread
	 */
	public Thread.State getSyncWorkerState() {
		// Reports NEW until startSyncWorker runs, and TERMINATED after the worker's run returns.
		return syncWorkerThread.getState();
	}
	
	/**
	 * Returns the name of the synchronization thread as its identifier.
	 * @return the name of the synchronization thread
	 */
	public String getSyncWorkerId() {
		return syncWorkerThread.getName();
	}	
	
	/**
	 * Allow a user to set when they last pulled changes from the ReqPro store for synchronization
	 * 
	 * @param lastRead date of the last pull
	 */
	public void setLastRead(Date lastRead) {
		this.lastRead = lastRead;
	}

	/**
	 * Allows a user to query when they last pulled from the ReqPro store
	 * 
	 * @return date the last time the ReqPro sync engine pulled
	 */
	public Date getLastRead() {
		return lastRead;
	}
	
	/**
	 * Allow a user to set when they last updated changes to the Composer store from the ReqPro store
	 * 
	 * @param lastUpdated date of the last update
	 */
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Allow a user to query when the pushed changes to Composer from ReqPro.
	 * 
	 * @return date last time changes were pushed to Composer from ReqPro.
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}
}
