/*
 * Handles HTTP requests for system locks, each kept as an RDF/XML record in JFS storage under the
 * syslock namespace. POST reads the lock name, mode and session from the single Name header, loads
 * the record with its ETag, takes the lock (first challenging blocking sessions to clear dead
 * ones), then stores it by POST for a new record or by ETag-guarded PUT, retrying every 100 ms for
 * about 10 seconds. DELETE releases one lock named in the URL or, with a session parameter, the
 * locks that session's query returns; GET lists locks for a session or all locks; PUT is refused.
 * Each handler ends by calling DoorsServiceInternal.afterRequestProcessing, mostly from a finally
 * block.
 */
package com.ibm.rdm.fronting.server.doors.syslock.internal;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.doors.session.DoorsSessionInternalApi;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsServiceInternal;
import com.ibm.rdm.fronting.server.services.doors.utils.Pair;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class DoorsSysLockServiceInternal extends InternalDomainServiceBase {

	private static Log logger = LogFactory.getLog(DoorsSysLockServiceInternal.class);
	
	/**
	 * Name of the request parameter that switches GET to a per-session listing and DELETE to
	 * releasing everything the session holds.
	 */
	public static final String SESSION_PARAM_NAME = "session";
	
	/**
	 * The URI is ignored; getStorageLocation uses the namespace of this fixed service entry.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.DOORSSysLock;
	}
	
	/**
	 * Collection URL with no trailing slash, used as the POST target for new records.
	 */
	public String getSyslockStorageLocationNoSlash( IInternalHttpServiceExecutionContext context) {
		IConfig config = context.getService(IConfig.class);
		return new StringBuilder(String.valueOf(config.getJFSStorageUrl())).append(DoorsServiceConstants.getDOORSSyslockNamespace()).toString();
	}

	/**
	 * The trailing slash lets a record's JFS name be appended directly, as getLockRecord and
	 * putExistingSyslockRecord do.
	 */
	public String getSyslockStorageLocation( IInternalHttpServiceExecutionContext context) {
		return new StringBuilder(getSyslockStorageLocationNoSlash(context)).append("/").toString();
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		String sessionID = getSessionIDParameter(context);
		
		try {
			String results = null;
			if (sessionID != null) {
				results = SyslockQueryHelper.getLocksForSessionAsString(context, sessionID);
			} else {
				// With no session parameter, only a URI ending in the syslock name (the collection
				// itself) gets the full listing; any other URI, such as a single lock, is handed
				// to the base GET, and the finally block still runs on that early return.
				if (!context.getRequest().getRequestLine().getUri().endsWith(DoorsServiceConstants.getDOORSSyslockName())) {
					super.doGetInternal(context);
					return;
				}
				results = SyslockQueryHelper.getAllLocks(context);
			}
			
			// The query helpers return null on failure, which becomes a 500 with no body.
			if (results != null) {
				context.getResponse().setEntity(new StringEntity(results));
			} else {
				setResponse(context, 500, Messages.getString("DoorsSysLockServiceInternal.FailureProcessingQuery"), null);  //$NON-NLS-1$
			}
				
		} finally {
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
	    try {
			// The Name header must look like "<name>/<MODE>/<session>"; parsing returns null for
			// anything else.
			ParseResults parseResults = parseLockNameModeSessionFromNameHeader(context);
	    	if (parseResults == null) {
	     		setResponse(context, 400, Messages.getString("DoorsSysLockServiceInternal.BadlyFormedOrMissingName"), null);  //$NON-NLS-1$
	    		logger.debug(Messages.getString("DoorsSysLockServiceInternal.BadRequestBadlyFormedOrMissingName"));  //$NON-NLS-1$
	    		return;
	    	}
	    	
	    	boolean done = false;
	    	// Deadline for retries: an attempt that fails once more than 10 000 ms have passed
	    	// ends the request with the 409 that attempt set.
	    	long giveupTime = System.currentTimeMillis() + 10*1000; 
	    	while (!done) {
		    	// Each attempt re-reads the record, so a retry after a storage conflict works on
		    	// the latest copy and ETag.
		    	done = doLockAcquisition(context, parseResults);
		    	if (!done && 
		    		(System.currentTimeMillis() > giveupTime)) return;
		    	
		    	// The sleep also runs once after a successful attempt before the loop condition is
		    	// checked.
		    	Thread.sleep(100);
	    	}
		} finally {
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}

	/**
	 * One read-modify-write pass; sets 201 and returns true only when the updated record was
	 * stored, otherwise sets 409 and returns false.
	 */
	private boolean doLockAcquisition(
			IInternalHttpServiceExecutionContext context,
			ParseResults parseResults) throws Exception {
		
    	Pair<SyslockRecord , String> pair = getLockRecord(context, parseResults.getJfsName());
    	SyslockRecord lockRecord = pair.getFirst();
    	// Null when no record exists yet; the ETag is only used by the PUT path.
    	String etag = pair.getSecond();
    	
    	boolean makeNew = false;
    	if (lockRecord == null) { 
    		// A new record's URI is the front-side URL, "/", the syslock name, "/", then the plain
    		// name, so plain name "docs/mod1" ends the URI with "/docs/mod1".
    		lockRecord = new SyslockRecord(new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(DoorsServiceConstants.getDOORSSyslockName()).append("/").append(parseResults.getPlainName()).toString());  //$NON-NLS-1$  //$NON-NLS-2$
    		lockRecord.setJfsName(parseResults.getJfsName());
    		makeNew = true;
    	}
    	// The lock is changed only in memory here; nothing is stored until updateLockRecordInJfs
    	// succeeds.
    	boolean acquireLockSuccess = acquireLockWithSessionChallenge(context,
				lockRecord, parseResults.getMode(), parseResults.getSessionID());
    	boolean writeSuccess = false;
    	// Storage is not touched when the lock is held by another live session, so the 409 below
    	// covers both a refused lock and a lost write race.
    	if (acquireLockSuccess) 
    		writeSuccess = updateLockRecordInJfs(context, lockRecord, makeNew, etag);
    	
    	if (writeSuccess) {
    		context.getResponse().setStatusCode(201);
    	} else {
    		context.getResponse().setStatusCode(409);
		}
    	return writeSuccess;
	}

	/**
	 * Returns whether the lock was granted in memory; on refusal each session on the record is
	 * challenged, sessions whose challenge succeeds are removed as dead, and the lock is tried
	 * once more.
	 */
	private boolean acquireLockWithSessionChallenge(
			IInternalHttpServiceExecutionContext context,
			SyslockRecord lockRecord, SyslockRecord.LockType mode, String sessionID) throws Exception {
		boolean acquireLockSuccess = lockRecord.acquireLock(sessionID, mode);
		if (!acquireLockSuccess) {
			boolean worthTryingAgain = false;
			// Iterate over a snapshot copy so that we can modify.
			Set<String> blockingSessions = new HashSet<String>(lockRecord.getAllSessions());
			for (String blockingSessionID : blockingSessions) {
				boolean challengeSuccess = DoorsSessionInternalApi.challengeSessionRecord(context, blockingSessionID);
				if (challengeSuccess) {
					lockRecord.removeDeadSessionLock(blockingSessionID);
					// The flag is overwritten on every pass, so the second attempt happens only if
					// the last session visited was removed; HashSet iteration order is not fixed,
					// so which session is last is not fixed either.
					worthTryingAgain = true;
				} else {
					worthTryingAgain = false;
				}
			}
			if (worthTryingAgain) {
				acquireLockSuccess = lockRecord.acquireLock(sessionID, mode);
			}
		}
		return acquireLockSuccess;
	}

	/**
	 * Picks POST for a record that storage did not have and PUT with the read ETag for one it had;
	 * both return false only on a 409 from storage.
	 */
	private boolean updateLockRecordInJfs( 
			IInternalHttpServiceExecutionContext context, SyslockRecord lockRecord, boolean makeNew, String etag) throws Exception {
		
		boolean writeSuccess = false;
		
		if (makeNew) {
			writeSuccess = postNewSyslockRecord(context, lockRecord);			
		} else {
			writeSuccess = putExistingSyslockRecord(context, lockRecord, etag);
		}
		
		return writeSuccess;

	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Lock records are created by POST and released by DELETE; a direct PUT to the store is
		// always rejected with 403.
		context.getResponse().setReasonPhrase(Messages.getString("DoorsSysLockServiceInternal.CannotPUTToSyslockStore"));  //$NON-NLS-1$
		context.getResponse().setStatusCode(403);
		DoorsServiceInternal.afterRequestProcessing(context);
		return;			
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		super.doHeadInternal(context);
		DoorsServiceInternal.afterRequestProcessing(context);
	}


	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		
		String sessionID = getSessionIDParameter(context);

		// A session parameter releases all of that session's locks; otherwise the lock is named in
		// the URL with its mode and session.
		if (sessionID != null) {
			try {
				doDeleteBySessionID(context, sessionID);
			} finally {
				DoorsServiceInternal.afterRequestProcessing(context);
			}
		} else {
			doStandardDelete(context);
		}				
	}
	
	/**
	 * Runs the session's lock query and, for each result's "resource" URI, removes every lock the
	 * session holds on that record; a null query result does nothing, and per-record failures are
	 * logged while the loop continues, each able to overwrite the response status.
	 */
	public void doDeleteBySessionID(IInternalHttpServiceExecutionContext context, String sessionID) throws Exception {
		QueryResults queryResults = SyslockQueryHelper.getLocksForSession(context, sessionID);
		if (queryResults != null) {
			List<Result> results = queryResults.getResults();
			for (Result res : results) {
				Binding b =res.getBindingByName("resource");  //$NON-NLS-1$
				String url = b.getUri();
				logger.debug(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.DeleteBySessionDeleting")).append(url).toString());  //$NON-NLS-1$
				// We have a full URL and not a Name, so append a dummy mode and session to reuse the URL parser.
				ParseResults parseResults = parseLockNameModeSessionStringFromFullUrl(new StringBuilder(String.valueOf(url)).append("/READ/dummysession").toString());  //$NON-NLS-1$
				if (parseResults == null) {
					logger.debug(Messages.getString("DoorsSysLockServiceInternal.DeleteBySessionFailedToParseURL")); //$NON-NLS-1$
					continue;
				}
				// A null mode means drop all of this session's locks on the record, not one mode.
				boolean delSuccess = deleteSingleLock(context, sessionID, parseResults.getJfsName(), null);
				logger.debug(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.DeleteBySession")).append(delSuccess).toString()); //$NON-NLS-1$
			}
		}
	}
	
	public void doStandardDelete(IInternalHttpServiceExecutionContext context) throws Exception {
		try {
			// The first three path segments are stripped and the rest must be
			// "<name>/<MODE>/<session>".
			ParseResults parseResults = parseLockNameModeSessionStringFromFullUrl(context.getRequest().getRequestLine().getUri());
			if (parseResults == null) {
				setResponse(context, 400, Messages.getString("DoorsSysLockServiceInternal.BadlyFormedLockURL"), null);   //$NON-NLS-1$
	    		logger.debug(Messages.getString("DoorsSysLockServiceInternal.BadlyFormedLockURL")); //$NON-NLS-1$
				return;
			}
			deleteSingleLock(context, parseResults.getSessionID(), parseResults.getJfsName(), parseResults.getMode());
		}
		finally {
			DoorsServiceInternal.afterRequestProcessing(context);
		}
	}
	/**
	 * Reads the record, releases the lock in memory, then stores it with an ETag-guarded PUT and
	 * no retry; a missing record gives 409, a lock that does not match gives 400, a failed write
	 * gives 409, and true is returned only after a successful write.
	 */
	public boolean deleteSingleLock(
			IInternalHttpServiceExecutionContext context, String sessionID, String jfsName,
			SyslockRecord.LockType mode) throws Exception {
		Pair<SyslockRecord , String> pair = getLockRecord(context, jfsName);
		SyslockRecord lockRecord = pair.getFirst();
		String etag = pair.getSecond();
		
		if (lockRecord == null) {
			setResponse(context, 409, Messages.getString("DoorsSysLockServiceInternal.RequestToReleaseLockThatDoesNotExist"), null);   //$NON-NLS-1$
			return false;
		}

		boolean removeSuccess=false;
		if (mode == null) {
			// With no mode every lock of the session is removed, which is treated as success even
			// if the session held none.
			lockRecord.removeDeadSessionLock(sessionID);
			removeSuccess = true;
		} else {
			removeSuccess = lockRecord.releaseLock(sessionID, mode);
		}
		
		if (removeSuccess) {
			removeSuccess = putExistingSyslockRecord(context, lockRecord, etag);
			if (!removeSuccess) {
				context.getResponse().setStatusCode(409);
			}
		} else {
			setResponse(context, 400, Messages.getString("DoorsSysLockServiceInternal.FailedToIdentifyAndReleaseRequestedLock"), null);   //$NON-NLS-1$
    		logger.debug(Messages.getString("DoorsSysLockServiceInternal.FailureReleasingLockRequestDoesNotMatchExistingLock")); //$NON-NLS-1$
		}
		return removeSuccess;
	}
	
	/**
	 * Sets status and reason and attaches a body only when one is given; every call in this class
	 * passes null.
	 */
	private void setResponse(IInternalHttpServiceExecutionContext context,
			int httpCode, String reason, String entity) throws Exception {
			
		context.getResponse().setReasonPhrase(reason);
		context.getResponse().setStatusCode(httpCode);
		if (entity != null) {
			HttpEntity ent = new StringEntity(entity);
			context.getResponse().setEntity(ent);
		}

	}
	
	/**
	 * Fetches one record from storage: 404 gives a pair of nulls meaning no lock exists, 200 gives
	 * the parsed record with its ETag, and any other status logs the body and throws.
	 */
	public Pair<SyslockRecord, String> getLockRecord(
			IInternalHttpServiceExecutionContext context, String jfsName) throws Exception {
    	
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		String url = new StringBuffer()
			.append(getSyslockStorageLocation(context))
			.append(jfsName).toString();		
        HttpResponse jfsStorageResponse = httpClient.getResource(url, context.getRequest());

		try {
        	if (jfsStorageResponse.getStatusLine().getStatusCode() == 404) { 
        		return new Pair<SyslockRecord, String>(null, null);  // No prior lock object exists
        	}
    		
        	if (jfsStorageResponse.getStatusLine().getStatusCode() != 200) {
        		String s = StreamUtil.inputStreamToString(jfsStorageResponse.getEntity().getContent());
        		logger.debug(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.UnexpectedResponseWithBody")).append(s).toString());  //$NON-NLS-1$
    			throw new UnexpectedResponseException(jfsStorageResponse);
        	}
	
        	// The body is parsed here, before the finally block hands the response back to
        	// finalizeResponse.
        	SyslockRecord lockRecord = new SyslockRecord(jfsStorageResponse.getEntity().getContent());
        	lockRecord.setJfsName(jfsName);
    		String etag = jfsStorageResponse.getFirstHeader("ETag").getValue(); //$NON-NLS-1$
    		return new Pair<SyslockRecord, String>(lockRecord, etag);
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}
	}

	/**
	 * Creates a record in the collection: 201 returns true, 409 returns false so the POST loop
	 * retries and then finds the record by GET, and any other status throws.
	 */
	public boolean postNewSyslockRecord(
			IInternalHttpServiceExecutionContext context, SyslockRecord lockRecord) throws Exception {
		// POST
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        String myLocation = getSyslockStorageLocationNoSlash(context);

		HttpResponse jfsStorageResponse = httpClient.postResource(myLocation, lockRecord.getRdfXml(), "application/rdf+xml", lockRecord.getJfsName(), context.getRequest());  //$NON-NLS-1$
		try {
	    	if (jfsStorageResponse.getStatusLine().getStatusCode() != 201) {
	    		logger.warn(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.FailureStoringNewSysLock")).append(jfsStorageResponse.getStatusLine()).toString());  //$NON-NLS-1$
	    		if (jfsStorageResponse.getStatusLine().getStatusCode() != 409) {
	    			throw new UnexpectedResponseException(jfsStorageResponse);
	    		}
                return false;
	    	} else {
	    		return true;
	    	}
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}
	}
	
	/**
	 * Overwrites a record guarded by the ETag from the earlier read: 200 returns true, 409 returns
	 * false, any other status throws.
	 */
	public boolean putExistingSyslockRecord(
			IInternalHttpServiceExecutionContext context, SyslockRecord lockRecord, String etag)
			throws Exception {
		// PUT
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        String url = (new StringBuffer())
			.append(getSyslockStorageLocation(context))
			.append(lockRecord.getJfsName()).toString();
		HttpResponse jfsStorageResponse = httpClient.putResource(url, lockRecord.getRdfXml(), "application/rdf+xml", etag, context.getRequest());  //$NON-NLS-1$
		
		try {
	    	if (jfsStorageResponse.getStatusLine().getStatusCode() != 200) {
	    		logger.warn(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.FailureStoringUpdatedSysLock")).append(jfsStorageResponse.getStatusLine()).toString());  //$NON-NLS-1$
	    		if (jfsStorageResponse.getStatusLine().getStatusCode() != 409) {
	    			throw new UnexpectedResponseException(jfsStorageResponse);
	    		}
                return false;
	    	} else {
	    		return true;
	    	}
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}		
	}

	/**
	 * Skips everything up to the third slash of the path: "/a/b/docs/mod1/WRITE/s1" has slashes at
	 * 0, 2 and 4, leaving "docs/mod1/WRITE/s1"; any exception, including a bad URI, is logged and
	 * gives null.
	 */
	public ParseResults parseLockNameModeSessionStringFromFullUrl(String requestUrl) throws Exception {
		try {
			URI uri = new URI(requestUrl); 
			String path = uri.getPath();
			int slashPos = path.indexOf("/"); //$NON-NLS-1$
			slashPos = path.indexOf("/", slashPos+1); //$NON-NLS-1$
			slashPos = path.indexOf("/", slashPos+1); //$NON-NLS-1$
			path = path.substring(slashPos+1);
			return parseLockNameModeSessionString(path);
		} catch (Exception e) {
			logger.warn(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.ErrorExtractingSysLockNameFromURL")).append(e).toString());  //$NON-NLS-1$
			return null;
		}
	}

	public ParseResults parseLockNameModeSessionFromNameHeader(
			IInternalHttpServiceExecutionContext context) throws Exception {
			
		Header[] nameHeaders = context.getRequest().getHeaders("Name");  //$NON-NLS-1$
		// Zero or several Name headers both count as badly formed and lead to a 400.
		if (nameHeaders.length != 1) return null;

		
		return parseLockNameModeSessionString(nameHeaders[0].getValue());
	}

	/**
	 * Splits on "/": the last part is the session, the one before must exactly match a LockType
	 * constant, and the rest is the plain name, which is then turned into a JFS name; any failure,
	 * including null input or fewer than two parts, is logged and returns null.
	 */
	public ParseResults parseLockNameModeSessionString(
			String compoundString) throws Exception {
		
		String sessionID = "";	 //$NON-NLS-1$
		SyslockRecord.LockType mode = SyslockRecord.LockType.WRITE;
		String jfsName = "";	 //$NON-NLS-1$
		String plainName = ""; //$NON-NLS-1$
		
		try {
			String[] split = compoundString.split("/"); //$NON-NLS-1$
			
			sessionID = split[split.length-1];
			String modeString = split[split.length-2];
			mode = SyslockRecord.LockType.valueOf(modeString);
			// Drops the session, the mode and their two slashes: "docs/mod1/WRITE/abc" has length
			// 19, and 19 - 3 - 5 - 2 = 9 leaves "docs/mod1".
			plainName = compoundString.substring(0,compoundString.length()-sessionID.length()-modeString.length()-2);
						
			jfsName = ResourceNameUtils.doorsHttpToJazz(plainName);
		} catch (Exception e) {
			logger.error(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.FailureParsingLockDescription")).append(compoundString).toString());  //$NON-NLS-1$
			return null;
		}
		
		ParseResults results = new ParseResults();
		results.setMode(mode);
		results.setJfsName(jfsName);
		results.setSessionID(sessionID);
		results.setPlainName(plainName);
		return results;
	}
	
	/**
	 * Returns the first "session" request parameter, or null if none is given.
	 */
	public static String getSessionIDParameter(
			IInternalHttpServiceExecutionContext context) {
		// The request parameters are read from a map stored as an HTTP parameter under the JFS
		// key, not from the query string directly.
		@SuppressWarnings("unchecked")
		Map<String,String[]> params = (Map<String,String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"); //$NON-NLS-1$
		String[] sessionParams = params.get(DoorsSysLockServiceInternal.SESSION_PARAM_NAME);
		if (sessionParams == null || sessionParams.length == 0) {
			return null;
		}
		return sessionParams[0];
	}
	
	
	/**
	 * Maps a fronting URL to its storage URL: the DOORS path is translated with doorsHttpToJazz
	 * and appended to the storage URL and this service's namespace; any failure is logged and
	 * gives null.
	 */
	public String getStorageLocation( 
			IInternalHttpServiceExecutionContext context, String requestURI) {	
		try {
			String relativeURI = ResourceNameUtils.getDoorsPathFromFrontingUrl(requestURI);
			String storageNameSpace = getServiceInfo(requestURI).getNamespace();
			String translatedURI = ResourceNameUtils.doorsHttpToJazz(relativeURI);
			String storageURI = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(storageNameSpace).append("/").append(translatedURI).toString(); //$NON-NLS-1$
			return storageURI;
		} catch (Exception e) {
			logger.error(new StringBuilder(Messages.getString("DoorsSysLockServiceInternal.FailedToTranslateURI")).append(requestURI).append(" : ").append(e).toString());  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
			return null;
		}
	}

	
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	/* 
	 * Helper class to contain parse results.
	 */
	public class ParseResults {
		/**
		 * Filled only by parseLockNameModeSessionString: jfsName addresses the stored record,
		 * plainName builds the record's front-side URI, and mode and session drive acquire and
		 * release.
		 */
		private String sessionID;
		private String jfsName;
		private String plainName;
		private SyslockRecord.LockType mode;
		
		public String getSessionID() {
			return sessionID;
		}
		public void setSessionID(String sessionID) {
			this.sessionID = sessionID;
		}
		public String getJfsName() {
			return jfsName;
		}
		public void setJfsName(String jfsName) {
			this.jfsName = jfsName;
		}
		public String getPlainName() {
			return plainName;
		}
		public void setPlainName(String plainName) {
			this.plainName = plainName;
		}
		public SyslockRecord.LockType getMode() {
			return mode;
		}
		public void setMode(SyslockRecord.LockType mode) {
			this.mode = mode;
		}
	}
}
