/*
 * Touches a folder by reading its stored content and writing the same content straight back, using
 * the read etag as an if-match condition. executeServiceRequest hands an anonymous RepeatExecutor
 * one retrieve-then-update cycle per attempt. A flag set only on a successful update tells the
 * executor when to stop, so a PreconditionFailedException leads to a fresh read and a new try. A
 * version URI from the configuration cache, when one exists, is used instead of the resolved
 * folder URL for both the read and the write. The private helpers only log, and only when debug
 * logging is enabled.
 */
package com.ibm.rdm.fronting.server.core.nav.folder.isrs;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderRequest;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.nav.internal.RepeatExecutor;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

public class TouchFolderJAF extends OrdinaryServiceRequest<CoreParams> {

	static Log logger = LogFactory.getLog(TouchFolderJAF.class);
	
	private static final long serialVersionUID = 1L;
	/**
	 * Attempt cap, sleep interval and sleep multiplier, passed to the RepeatExecutor constructor
	 * in that order.
	 */
	private static final int  MAX_UPDATE_ATTEMPTS   = 20;
	private static final int  REPEAT_SLEEP_INTERVAL = 100;
	private static final int  REPEAT_SLEEP_MULTIPLIER = 2;
	/**
	 * Handed to the superclass as the service type this request is registered under.
	 */
	private static final Class serviceClass = IFolderService.class;

	/**
	 * Instantiate for execute by the IServiceRequest factory.
	 * @param params command params
	 */
	public TouchFolderJAF(FolderParams params) {
		super(serviceClass, null, FolderRequest.TOUCH, params);
	}

	/**
	 * Touch the folder by retrieving it and writing it back unchanged. The update is
	 * repeated while it fails with a precondition failure, since someone else may be
	 * updating the folder at the same time.
	 */
	protected IServiceResponse executeServiceRequest() {
		IServiceResponse serviceResponse = null;
		try {
			serviceResponse = new RepeatExecutor<IServiceResponse>(
					MAX_UPDATE_ATTEMPTS, REPEAT_SLEEP_INTERVAL, REPEAT_SLEEP_MULTIPLIER){
				
				// Shared by executionAttempt and isComplete on this one executor instance. It
				// stays false after a precondition failure, so the executor makes another attempt.
				// Once true it never resets.
				private boolean isComplete = false; // initially, not complete.
		 
				/**
				 * Custom time out exception message.
				 */
				protected String getTimeOutMessage() {
					// The timeout text names the concept URI as given in the params, not the
					// resolved absolute URL.
					return NLS.bind(RRSNLS.getNLS(ServerMessages.class).TouchFolderTimeout, 
							new Object[]{((FolderParams)params.as(FolderParams.class)).getConceptUri()});
				}
		 
				/**
				 * Execute one attempt to touch the folder.
				 */
				@Override
				protected IServiceResponse executionAttempt(int currentAttemptCount) throws Exception {
					
					// Params are re-read on each attempt. Everything below, including the cache
					// lookup, is recomputed every try, so a retry sees the folder's latest state.
					FolderParams folderParams = (FolderParams)params.as(FolderParams.class);

					// Resolve the input folder Uri
					String folderUrl = RelativeUriUtil.resolveRelativeUri(
							com.ibm.rdm.fronting.server.util.RelativeUriHelper.getFolderUrl(), // base folder Uri
							folderParams.getConceptUri());
					
					// Get the IConfigurationCacheService and ask if we have this folder in cache
					IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) 
							Activator.getInstance().getService(IConfigurationCacheService.class);

					// The scope is built from this request's params but given the resolved
					// absolute URL, not the possibly relative concept URI.
					QueryScopeParameters qsp = (QueryScopeParameters) params.init(new QueryScopeParameters());
					qsp.setConceptUri(folderUrl);
					
					// Check cache for current version of this folder uri
					String curVersion = configurationCacheService.getVersion(qsp);
					
					// The following will retrieve from cached version or 
					// 'this' CURRENT version of the folder. 
					StorageParams getFolderStorageParams = (StorageParams) params.init(new StorageParams());
					// With a cached version URI the read addresses that version. Otherwise it
					// addresses the folder URL itself.
					if (curVersion != null) {
						getFolderStorageParams.setURI(curVersion);
					} else {
						getFolderStorageParams.setURI(folderUrl);
					}
					IServiceRequest getFolderResource = IStorageService.RETRIEVE.create(getFolderStorageParams);
					debugRetrievingFolder(folderUrl);
					IServiceResponse retrieveResponse = getFolderResource.execute();
					debugRetrievedFolder(folderUrl, retrieveResponse);
					
					// Update the folder
					StorageParams updateFolderStorageParams = (StorageParams) params.init(new StorageParams());
					// Same choice as for the read, so the write targets exactly the resource whose
					// etag was just obtained.
					if (curVersion != null) {
						updateFolderStorageParams.setURI(curVersion);
					} else {
						updateFolderStorageParams.setURI(folderUrl);
					}
					IServiceRequest putFolderResource = IStorageService.UPDATE.create(updateFolderStorageParams);
					updateFolderStorageParams.setConceptUri(folderParams.getConceptUri());
					// The retrieved stream and content type are written back unchanged. Only the
					// server-side modification state changes.
					updateFolderStorageParams.setStream((InputStream) retrieveResponse.getAdapter(InputStream.class));
					updateFolderStorageParams.setContentType(retrieveResponse.getContentType());
					// The read's etag becomes the update condition. If someone changes the folder
					// between read and write, the update fails with PreconditionFailedException
					// instead of overwriting their change.
					updateFolderStorageParams.setIfMatches(retrieveResponse.getEtag());
					updateFolderStorageParams.setProjectContext(retrieveResponse.getProjectContext());
					
					// This operation is folder operation that needs the configuration context.
					updateFolderStorageParams.setConfigurationUri(folderParams.getConfigurationUri());
					updateFolderStorageParams.setComponent(folderParams.getComponent());
					
					debugUpdateFolder(
							folderUrl, updateFolderStorageParams, 
							currentAttemptCount, MAX_UPDATE_ATTEMPTS);
			
					IServiceResponse updateResponse = null;
					try {						
						updateResponse = putFolderResource.execute();
						// Reached only if execute returned without throwing. This is the single
						// place the stop flag is set.
						isComplete = true; // stop on the first successful update.
						debugUpdatedFolder(folderUrl, updateResponse,
								currentAttemptCount, MAX_UPDATE_ATTEMPTS);
					} catch (PreconditionFailedException pfe){
						warnPreconditionFailed(folderUrl, getFolderStorageParams, 
								currentAttemptCount, MAX_UPDATE_ATTEMPTS);
					}
					// Null after a precondition failure. The executor's stop decision does not
					// depend on this value, only on the flag.
					return updateResponse;
				}
		 
				/**
				 * method called by the RepeatExecutor class to see if this operation 
				 * is complete; that is, in this case the update service generated 
				 * a 2xx (not an error).
				 */
				@Override
				protected boolean isComplete(IServiceResponse result)
						throws Exception {
					// Ignores result and reports the flag, because a null result alone cannot tell
					// a failed attempt from a finished one.
					return isComplete;
				}
			}.execute();
		} catch (Exception e) {
			// Guava rethrows unchecked exceptions as they are and wraps checked ones in a
			// RuntimeException. Any failure therefore leaves this method here rather than
			// returning null below.
			Throwables.propagate(e);
		}
		
		return serviceResponse;
	}

	/**
	 * Runs only with debug enabled, yet writes at error level. It issues a CHECK with the retrieve
	 * params to log the folder's current etag and last-modified time, which can be compared
	 * against the if-match that failed.
	 */
	private void warnPreconditionFailed(
			String folderUrl, 
			StorageParams getFolderStorageParams, 
			int attemptCount, int maxAttempts) {
		
		if (logger.isDebugEnabled()){
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[PRECONDITION FAILED ON UPDATE] Check Folder=<").append(folderUrl); //$NON-NLS-1$
			logMsg.append(">, Attempt ").append(attemptCount).append("/") //$NON-NLS-1$
				.append(maxAttempts).append("."); //$NON-NLS-1$
			
			
			logger.error(logMsg.toString());
			IServiceRequest getFolderResource = IStorageService.CHECK.create(getFolderStorageParams);
			try {
				IServiceResponse checkResponse = getFolderResource.execute();
				StringBuilder chkMsg = new StringBuilder();
				chkMsg.append("[PRECONDITION FAILED ON UPDATE] Checked Folder <").append(folderUrl) //$NON-NLS-1$
					.append(">, etag=") //$NON-NLS-1$
					.append(checkResponse.getEtag())
					.append(", last-modified=") //$NON-NLS-1$
					.append(checkResponse.getLastModifiedTime())
					.append("."); //$NON-NLS-1$
				logger.error(chkMsg.toString());
			} catch (GoneException ge){
				StringBuilder chkMsg = new StringBuilder();
				chkMsg.append("[PRECONDITION FAILED ON UPDATE] CHECKed Folder and it was GONE <").append(folderUrl) //$NON-NLS-1$
					.append(">."); //$NON-NLS-1$
				logger.error(chkMsg.toString());					
			}
		}
	}

	/**
	 * Logs the if-match value about to be sent, so each attempt's condition can be matched to the
	 * etag logged by the preceding read.
	 */
	private void debugUpdateFolder(String folderUrl, StorageParams updateFolderStorageParams,
			int attemptCount, int maxAttempts) {
		if (logger.isDebugEnabled()){
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[UPDATE FOLDER] Folder=<").append(folderUrl); //$NON-NLS-1$
			logMsg.append(">, Attempt ").append(attemptCount).append("/") //$NON-NLS-1$
				.append(maxAttempts).append(", if-match=<.") //$NON-NLS-1$
				.append(updateFolderStorageParams.getIfMatches())
				.append(">"); //$NON-NLS-1$
			logger.debug(logMsg.toString());
		}		
	}

	/**
	 * Called only after a successful update. It logs the new etag and last-modified time the touch
	 * produced.
	 */
	private void debugUpdatedFolder(String folderUrl, IServiceResponse updateResponse,
			int attemptCount, int maxAttempts) {

		if (logger.isDebugEnabled()){
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[UPDATED FOLDER] Succesfully Touched Folder=<").append(folderUrl); //$NON-NLS-1$
			logMsg.append(">, Attempt ").append(attemptCount).append("/") //$NON-NLS-1$
				.append(maxAttempts).append(", Etag=<.").append(updateResponse.getEtag()) //$NON-NLS-1$
				.append(">") //$NON-NLS-1$
				.append(", Last Modified=<.").append(updateResponse.getLastModifiedTime()) //$NON-NLS-1$
				.append(">"); //$NON-NLS-1$
			logger.debug(logMsg.toString());
		}
	}

	/**
	 * Logged before the read, so a read that throws still leaves a trace of which folder was
	 * involved.
	 */
	private void debugRetrievingFolder(String folderUrl) {
		if (logger.isDebugEnabled()){
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[RETRIEVING FOLDER] Folder=<").append(folderUrl); //$NON-NLS-1$
			logMsg.append(">."); //$NON-NLS-1$
			logger.debug(logMsg.toString());
		}		
	}

	/**
	 * Logs the etag that the following update will use as its if-match condition.
	 */
	private void debugRetrievedFolder(String folderUrl, IServiceResponse retrieveResponse) {
		if (logger.isDebugEnabled()){
			StringBuilder logMsg = new StringBuilder();
			logMsg.append("[RETRIEVED FOLDER] Folder=<").append(folderUrl).append(">, "); //$NON-NLS-1$
			logMsg.append("Etag=<").append(retrieveResponse.getEtag()).append(">, "); //$NON-NLS-1$
			logMsg.append("LastModified=<").append(retrieveResponse.getLastModifiedTime()).append(">."); //$NON-NLS-1$
			logger.debug(logMsg.toString());
		}
	}

}
