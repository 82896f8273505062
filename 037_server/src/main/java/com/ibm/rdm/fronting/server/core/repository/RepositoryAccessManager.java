/*
 * Decides whether an incoming HTTP request may proceed, based on one repository state that all
 * instances share through static fields and guard with a static read-write lock. initialize builds
 * the migration page URL and runs recalculateRepositoryState. That method holds the write lock
 * while it probes the JFS root services, reads the configuration version and queries the migration
 * state manager, then sets the state. isOpenForBusiness and makeErrorResponse read the state under
 * the read lock, so they wait while a recalculation is running. A caller that gets false from
 * isOpenForBusiness uses makeErrorResponse to fill in the refusal.
 */
package com.ibm.rdm.fronting.server.core.repository;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInitializableService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

/**
 * Checks if site is open for business (not requiring migration or
 * configuration).  
 *
 */
public class RepositoryAccessManager implements IRepositoryAccessManager, IInitializableService {
    private static final Log _logger = LogFactory.getLog(RepositoryAccessManager.class.getName());
    
    /**
     * INDETERMINED is the starting value and stays until a recalculation gets a 200 from root
     * services and a readable configuration version.
     */
    private enum RepositoryState {
    	INDETERMINED,
    	OPEN_FOR_BUSINESS,
    	REQUIRES_CONFIGURATION, 
    	REQUIRES_MIGRATION
    }
    /**
     * Static, so every instance sees the same state; in INDETERMINED only configuration URIs and
     * the migration cookie case are admitted.
     */
    private static volatile RepositoryState repositoryState = RepositoryState.INDETERMINED;
    static {
        _logger.info(ServerMessages.RepoCurrentState + repositoryState.toString());	
    }
    
    /**
     * The write lock is held across remote calls, so request checks block until the new state is
     * decided rather than reading a stale one mid-probe.
     */
    private static final ReadWriteLock REPOSITORY_STATE_MUTEX = new ReentrantReadWriteLock();
    
    private final IConfigurationsServiceHelper configurationServiceHelper;
    private volatile String migrationWebUrl;
    private final IInternalServiceProvider internalServiceProvider;
 
    /**
     * migrationWebUrl stays null until initialize runs, so the migration redirect in
     * makeErrorResponse depends on initialize having been called.
     */
    public RepositoryAccessManager(IInternalServiceProvider internalServiceProvider) {
		this.internalServiceProvider = internalServiceProvider;
		this.configurationServiceHelper = this.internalServiceProvider.getService(IConfigurationsServiceHelper.class); 
	}

	public void initialize(IInternalServiceProvider serviceProvider) {
		// For a front-side URL X the redirect target is X followed by "/web/projects/migration".
		this.migrationWebUrl = serviceProvider.getService(IConfig.class).getRDMFrontSideURL() + "/web/projects/migration"; 
		recalculateRepositoryState();
	}
	
    public boolean isOpenForBusiness(HttpRequest request) {
    	Lock readLock = REPOSITORY_STATE_MUTEX.readLock();
    	try {
	    	readLock.lock();
	
	    	String requestUri = RequestUtils.getRequestURI(request);
	    	// indexOf > 0 needs the fragment after position 0: "/rdm/clientinit" matches at index
	    	// 4, but a URI beginning with "/clientinit" gives 0 and is refused; outside migration,
	    	// configuration URIs are admitted in every state.
	    	if (RepositoryState.REQUIRES_MIGRATION == RepositoryAccessManager.repositoryState) { 
	    		if ( !(requestUri.indexOf("/clientinit") > 0 ||
	    			 requestUri.indexOf("/processProxy") > 0 ||
	    			 requestUri.indexOf("/storedquery") > 0 ||
	    			 requestUri.indexOf("/web/projects/migration") > 0 ||
	    			 requestUri.indexOf("/taskTracker") > 0) ) {
	    			return false;
	    		}
	    		return true;
	    	} else if (
	    			requestUri.indexOf("/project-resources/configure") > 0 ||
	    			requestUri.indexOf("/publish/initialize") > 0 ||
	    			requestUri.indexOf("/configure") > 0 ||
	    			requestUri.indexOf("/easyConfig") > 0 ) {
	    		return true;
	    	}
	    	
	    	// This branch is never reached in REQUIRES_MIGRATION; a cookie
	    	// "rrc-migration-state=MANUAL_VERIFICATION" admits the request only while the
	    	// migration manager also reports MANUAL_VERIFICATION, and a cookie without "=" is
	    	// skipped by the length check.
	    	Header cookiesHeader = request.getFirstHeader("Cookie");
	    	if (null != cookiesHeader) {
	    		final String cookies = cookiesHeader.getValue();
	            final String[] httpCookies = cookies.split(";");
	            for (final String httpCookie : httpCookies) {
	                final String[] cookiePairs = httpCookie.split("=");
	                if ("rrc-migration-state".equals(cookiePairs[0].trim()))
	                {
	                	IMigrationStateManager migrationStateManager = this.internalServiceProvider.getService(IMigrationStateManager.class);
	                	IMigrationStateManager.MigrationState currentState = migrationStateManager.getCurrentState(); 
	                	if  (IMigrationStateManager.MigrationState.MANUAL_VERIFICATION == currentState &&
	                		cookiePairs.length > 1 &&
	                		IMigrationStateManager.MigrationState.MANUAL_VERIFICATION.name().equals(cookiePairs[1].trim())) {
	                		return true;
	                	}
	                }
				}
	    	}
	    	
	    	// Past the exceptions, only OPEN_FOR_BUSINESS admits, so in that state this method
	    	// returns true for any request.
	    	return RepositoryState.OPEN_FOR_BUSINESS == RepositoryAccessManager.repositoryState;
    	} finally {
    		// Runs on every return above, so no path leaves the read lock held.
    		readLock.unlock();
    	}
    }
    
    public void recalculateRepositoryState() {
        
        Lock writeLock = REPOSITORY_STATE_MUTEX.writeLock();
    	try {
    		writeLock.lock();
    	    String jfsServerUrl;
	    	try {
	    		jfsServerUrl = this.internalServiceProvider.getService(IConfig.class).getJFSServerURL() + 
	            "/" +
	            "rootservices";	//$NON-NLS-1$
	            
	    		// An empty entity of length 0 lets the GET go through the entity-enclosing request
	    		// type the wrapper accepts.
	    		HttpEntity entity = new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0L);
	        	BasicHttpEntityEnclosingRequest jtsRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.GET.name(), jfsServerUrl);
	        	jtsRequest.setEntity(entity);
	        	HttpResponse jtsResponse = 
	        		this.internalServiceProvider.getService(IPreAuthorizedHttpClientWrapperService.class).getResource(jfsServerUrl, jtsRequest); 
	            // A non-200 answer keeps the previous state, so at startup the state stays
	            // INDETERMINED until a later recalculation succeeds.
	            if (HttpStatus.SC_OK != jtsResponse.getStatusLine().getStatusCode()) {
	            	return;
	            }
	            
	    	} catch (IllegalArgumentException e) {
	    		// The root services could not be requested; leave the state unchanged.
	    		return;
	    	}

	        try {
	        	String responseVersion = this.configurationServiceHelper.getConfigurationVersion();
	        	// Any version other than "3", including null, sets REQUIRES_CONFIGURATION and
	        	// skips the migration checks.
	        	if (!"3".equals(responseVersion)) {
	        		changeState(RepositoryState.REQUIRES_CONFIGURATION);
	        		return;
	        	}
	        } catch (UnexpectedResponseException e) {
	        	// Not authorized (401): leave the state unchanged
	        	if (HttpStatus.SC_UNAUTHORIZED == e.getResponse().getStatusLine().getStatusCode()) {
	        		return;
	        	}
	        	// Other statuses propagate and are wrapped in a RuntimeException by the outer
	        	// catch.
	        	throw e;
	        }
	
	        IMigrationStateManager migrationStateManager = this.internalServiceProvider.getService(IMigrationStateManager.class);
	        boolean migrationRequired = migrationStateManager.isRepositoryMigrationRequired();
	    	boolean migrationFailed = migrationStateManager.isRepositoryMigrationFailed();
	    	// A failed migration is treated the same as a pending one.
	    	if (migrationRequired || migrationFailed) {
	    		changeState(RepositoryState.REQUIRES_MIGRATION);
	    	} else {
	    		changeState(RepositoryState.OPEN_FOR_BUSINESS);
	    	}
    	} catch (Exception e) {
    		// Checked and unchecked exceptions alike are wrapped; the finally still releases the
    		// write lock.
    		throw new RuntimeException(e); 
    	} finally {
    		writeLock.unlock();
    	}
    
    }

    /**
     * Called only from recalculateRepositoryState while the write lock is held; it logs the old
     * and new state.
     */
    private void changeState(RepositoryState newState) {
		RepositoryState old = RepositoryAccessManager.repositoryState;
		RepositoryAccessManager.repositoryState = newState;
		_logger.info(NLS.bind(ServerMessages.RepoStateChange, old.toString(), newState.toString()));
	}

	public void makeErrorResponse(HttpRequest request, HttpResponse response) {
		Lock readLock = REPOSITORY_STATE_MUTEX.readLock();
		try {
			readLock.lock();
	    	// 503 is the default for every non-open state unless the migration case below upgrades
	    	// it.
	    	int status = HttpStatus.SC_SERVICE_UNAVAILABLE;
			
	    	switch(RepositoryAccessManager.repositoryState) {
	    	case INDETERMINED:
	    	case REQUIRES_CONFIGURATION:
	    		response.setStatusCode(status);
				break;
	    	case REQUIRES_MIGRATION:
	    		try {
		    		// JazzAdmins or JazzProjectAdmins get a 307 to the migration page; other users
		    		// get 503. If the role check throws, the error is logged and no status is set.
		    		if (RepositoryRoleCheck.INSTANCE.hasRole(this.internalServiceProvider, request, RepositoryRoleCheck.RepositoryRole.JazzAdmins) ||
		    				RepositoryRoleCheck.INSTANCE.hasRole(this.internalServiceProvider, request, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins)) {
		    			status = HttpStatus.SC_TEMPORARY_REDIRECT;
		    			response.setHeader(new BasicHeader("Location", migrationWebUrl));
		    		} 
					response.setStatusCode(status);
	    		} catch (Exception e) {
	    			_logger.error(e);
	    		}
	    		break;
	    	// Since isOpenForBusiness is always true in OPEN_FOR_BUSINESS, this is reached only if
	    	// the state changed between the two calls or the check was not made first.
	    	default:
	    		// Reached for OPEN_FOR_BUSINESS, since it has no error
	    		// response defined.
	    		throw new IllegalStateException();
	    	}
	
	
		} finally {
			readLock.unlock();
		}
    }
}
