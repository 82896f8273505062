/*
 * Serves DOORS data lock resources whose lock records live in JFS storage. GET reads a record and
 * returns its token form, and HEAD defers to the base class. POST and DELETE both take the lock
 * description {name}/{mode}/{session}, from the Name header and from the URL path respectively.
 * They run a read-modify-write cycle: getLockRecord fetches the record with its ETag, DataLock
 * changes it in memory, and it is written back by POST when new or by PUT with the ETag. A 409
 * from storage comes back as false, not as an exception. PUT is refused with 405, and each handler
 * calls DoorsServiceInternal.afterRequestProcessing at its end.
 */
package com.ibm.rdm.fronting.server.doors.datalock.internal;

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

import java.net.URI;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public class DoorsDataLockServiceInternal extends InternalDomainServiceBase
{
    private static Log logger = LogFactory.getLog( DoorsDataLockServiceInternal.class );


    public DoorsDataLockServiceInternal()
    {
    }
    /**
     * The URI is ignored and the same service is always returned; getStorageLocation uses it to
     * get the storage namespace.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI)
    {
        return RRCConstants.Service.DOORSDataLock;
    }
    /**
     * PUT is not supported on the data lock store; responds with 405 and the allowed methods.
     * @param context
     * @throws Exception
     */
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {

        context.getResponse().setReasonPhrase(Messages.getString("DoorsDataLockServiceInternal.CannotPUTToDataLockStore")); //$NON-NLS-1$
        context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
        context.getResponse().addHeader("Allow", "HEAD, GET, POST"); //$NON-NLS-1$ //$NON-NLS-2$
        DoorsServiceInternal.afterRequestProcessing(context);
    }
    /**
     * Returns the DOORS token representation of the requested lock, or 404 if no lock record exists.
     */
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {


        // The fronting URL is cut down to its DOORS path and then turned into the JFS name, which
        // getLockRecord appends to DATALOCK_STORAGE_LOCATION.
        String relativeURI = ResourceNameUtils.getDoorsPathFromFrontingUrl(context.getRequest().getRequestLine().getUri());
        String jfsName = ResourceNameUtils.doorsHttpToJazz(relativeURI);

        Pair<DataLock, String> pair = getLockRecord(context, jfsName);
        DataLock lock = pair.getFirst();
        // A null lock means storage answered 404; any other status other than 200 throws inside
        // getLockRecord.
        if (lock != null)
        {
            String lockRepresentation = lock.getDOORSTokenRepresentation();
            context.getResponse().setEntity(new StringEntity(lockRepresentation, DoorsServiceConstants.CHARACTER_ENCODING));
            context.getResponse().setStatusCode(HttpStatus.SC_OK);
        }
        else
            context.getResponse().setStatusCode(HttpStatus.SC_NOT_FOUND);

        DoorsServiceInternal.afterRequestProcessing(context);
    }

    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
        super.doHeadInternal(context);
        DoorsServiceInternal.afterRequestProcessing(context);
    }
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {

        try
        {
            // Returns null if the URI cannot be parsed or the lock description inside it is badly
            // formed.
            ParseResults parseResults = parseLockNameModeSessionStringFromFullUrl(context.getRequest().getRequestLine().getUri());
            if (parseResults == null)
            {
                setResponse(context, HttpStatus.SC_BAD_REQUEST, Messages.getString("DoorsDataLockServiceInternal.BadlyFormedLockURL"), null); //$NON-NLS-1$
                logger.debug(Messages.getString("DoorsDataLockServiceInternal.BadlyFormedLockURL")); //$NON-NLS-1$
                return;
            }
            // The boolean result is ignored here; deleteSingleLock sets the error statuses itself.
            this.deleteSingleLock(context, parseResults.getSessionID(), parseResults.getJfsName(), parseResults.mode);
        }
        finally
        {
            DoorsServiceInternal.afterRequestProcessing(context);
        }
    }

    /**
     * Releases one lock by read, modify and write: the record is read with its ETag, releaseLock
     * edits it in memory, and it is PUT back with that ETag. If the record changed since it was
     * read, storage returns 409, and this method passes that status on to the client.
     */
    public boolean deleteSingleLock(IInternalHttpServiceExecutionContext context, String identifier, String jfsName, DataLock.LockType mode) throws Exception
    {
        Pair<DataLock, String> pair = getLockRecord(context, jfsName);
        DataLock lockRecord = pair.getFirst();
        String etag = pair.getSecond();
        if (lockRecord == null)
        {
            setResponse(context, HttpStatus.SC_NOT_FOUND, Messages.getString("DoorsDataLockServiceInternal.RequestToReleaseLockThatDoesNotExist"), null); //$NON-NLS-1$
            return false;
        }

        boolean removeSuccess = lockRecord.releaseLock(mode, identifier);
        if (removeSuccess)
        {
            // A false result here only means storage returned 409, because every other failure
            // status throws from putExistingDataLockRecord.
            removeSuccess = putExistingDataLockRecord(context, lockRecord, etag);
            if (!removeSuccess)
                context.getResponse().setStatusCode(HttpStatus.SC_CONFLICT);
        }
        else // could not remove the record because the values carried in the deletion don't match the lock
        {
            // respond 404, noting that an attempt was made to clear a lock that was not in place.
            setResponse(context, HttpStatus.SC_NOT_FOUND, Messages.getString("DoorsDataLockServiceInternal.FailedToIdentifyAndReleaseRequestedLock"), null); //$NON-NLS-1$
            logger.debug(Messages.getString("DoorsDataLockServiceInternal.FailureReleasingLockRequestDoesNotMatchExistingLock")); //$NON-NLS-1$
        }
        return removeSuccess;
    }

    /**
     * Creates a new lock described by the Name header and the lock parameters in the request body.
     */
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

        try
        {
            // the name parsing is shared with parseLockNameModeSessionStringFromFullUrl, which handles DELETE requests.
            ParseResults parseResults = parseLockNameModeSessionFromNameHeader(context);
            // The body is parsed before the Name header is checked, so a bad body fails even when
            // the header is also bad.
            DataLockParams params = getLockParams(context);
            if (parseResults == null)
            {
                setResponse(context, HttpStatus.SC_BAD_REQUEST, Messages.getString("DoorsDataLockServiceInternal.BadlyFormedOrMissingName"), null); //$NON-NLS-1$
                logger.debug(Messages.getString("DoorsDataLockServiceInternal.BadRequestBadlyFormedOrMissingName")); //$NON-NLS-1$
                return;
            }
            // doLockAcquisition sets the whole response: status, entity and headers.
            doLockAcquisition(context, parseResults, params);
        }
        finally
        {
            DoorsServiceInternal.afterRequestProcessing(context);
        }
    }

    /**
     * Returns (null, null) when storage answers 404, and (record, ETag) on 200. Any other status
     * throws UnexpectedResponseException after the body is logged. The response is finalized in
     * the finally block, so the DataLock constructor has to read the stream before this method
     * returns.
     */
    public Pair<DataLock, String> getLockRecord(IInternalHttpServiceExecutionContext context, String jfsName) throws Exception
    {
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
        // Example: jfsName "m/1" gives the storage URL DATALOCK_STORAGE_LOCATION + "m/1".
        String url = new StringBuffer().append(DATALOCK_STORAGE_LOCATION).append(jfsName).toString();
        HttpResponse jfsStorageResponse = httpClient.getResource(url, context.getRequest());
        DataLock lockRecord;
        try
        {
            if (jfsStorageResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
                return new Pair<DataLock, String>(null, null); // no lock record exists

            if (jfsStorageResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            {
                // The body is read only so it can be logged before the exception is thrown.
                String s = StreamUtil.inputStreamToString(jfsStorageResponse.getEntity().getContent());
                logger.debug(Messages.getString("DoorsDataLockServiceInternal.UnexpectedResponseWithBody") + s); //$NON-NLS-1$
                throw new UnexpectedResponseException(jfsStorageResponse);
            }
            lockRecord = new DataLock(jfsStorageResponse.getEntity().getContent());
            // The JFS name is set on the record so that the later PUT or POST can build its target
            // from getJfsName().
            lockRecord.setJfsName(jfsName);
            // The ETag is kept so that putExistingDataLockRecord can send it with the update.
            String etag = jfsStorageResponse.getFirstHeader("ETag").getValue(); //$NON-NLS-1$
            return new Pair<DataLock, String>(lockRecord, etag);
        }
        finally
        {
            httpClient.finalizeResponse(jfsStorageResponse);
        }
    }

    /**
     * Stores a new lock record in JFS.
     * @param context
     * @param lockRecord
     * @return true if the record was created, false on a 409 conflict
     */
    public boolean postNewDataLockRecord(IInternalHttpServiceExecutionContext context, DataLock lockRecord) throws Exception
    {
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

        // The POST goes to the collection URL without a trailing slash, and the record's JFS name
        // is passed as a separate argument. GET and PUT instead append the name to the URL.
        HttpResponse jfsStorageResponse = httpClient.postResource(DATALOCK_STORAGE_LOCATION_NO_SLASH, lockRecord.getRdfXml(), "application/rdf+xml", lockRecord.getJfsName(), context.getRequest()); //$NON-NLS-1$

        try
        {
            // Only 201 counts as success. A 409, as when another request created the record after
            // this one read a 404, returns false, and any other status throws.
            if (jfsStorageResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED)
                return true;
            logger.warn(Messages.getString("DoorsDataLockServiceInternal.FailureStoringNewDataLock") + jfsStorageResponse.getStatusLine()); //$NON-NLS-1$
            if (jfsStorageResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT)
                throw new UnexpectedResponseException(jfsStorageResponse);
            return false;
        }
        finally
        {
            httpClient.finalizeResponse(jfsStorageResponse);
        }
    }

    /**
     * Updates an existing lock record in JFS, passing along the etag it was read with.
     * @param context
     * @param lockRecord
     * @param etag
     * @return true if the record was updated, false on a 409 conflict
     */
    public boolean putExistingDataLockRecord(IInternalHttpServiceExecutionContext context, DataLock lockRecord, String etag) throws Exception
    {
        IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

        String url = new StringBuffer().append(DATALOCK_STORAGE_LOCATION).append(lockRecord.getJfsName()).toString();
        // The PUT goes to the record's own URL and carries the ETag read earlier, so the write is
        // tied to the version that was read.
        HttpResponse jfsStorageResponse = httpClient.putResource(url, lockRecord.getRdfXml(), "application/rdf+xml", etag, context.getRequest()); //$NON-NLS-1$
        try
        {
            // Only 200 counts as success. A 409 returns false and any other status throws.
            if (jfsStorageResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                return true;
            logger.warn(Messages.getString("DoorsDataLockServiceInternal.FailureStoringUpdatedDataLock") + jfsStorageResponse.getStatusLine()); //$NON-NLS-1$
            if (jfsStorageResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CONFLICT)
                throw new UnexpectedResponseException(jfsStorageResponse);
            return false;
        }
        finally
        {
            if (jfsStorageResponse!=null)
                httpClient.finalizeResponse(jfsStorageResponse);
        }
    }


    /**
     * Acquires the requested lock, clearing locks held by dead sessions, and writes the record to JFS.
     * Responds 201 with a Location header on success, or 409 with the blocking locks if the lock could not be acquired.
     */
    private boolean doLockAcquisition(IInternalHttpServiceExecutionContext context, ParseResults parseResults, DataLockParams params) throws Exception
    {
        // The record and ETag are read once here. Everything below changes that snapshot, and only
        // updateLockRecordInJfs writes it back.
        Pair<DataLock, String> pair = getLockRecord(context, parseResults.getJfsName());
        DataLock lockRecord   = pair.getFirst();
        String etag           = pair.getSecond();
        boolean makeNew       = false;

        if (lockRecord == null)
        {
            // No record exists yet, so a new one is built with the fronting URL F + "/" + D + "/"
            // + plainName, where F is the front-side URL and D is the data lock name. For example,
            // plainName "m/1" gives "F/D/m/1". makeNew then selects POST over PUT.
            lockRecord = new DataLock(new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/").append(DoorsServiceConstants.getDOORSDatalockName()).append("/").append(parseResults.getPlainName()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
            lockRecord.setJfsName(parseResults.getJfsName());
            makeNew = true;
        }

        // This changes only the in-memory record; nothing is stored unless the write below
        // succeeds.
        boolean acquireLockSuccess = acquireLockWithSessionChallenge(context, lockRecord, parseResults.getMode(), parseResults.getSessionID(), params);

        boolean writeSuccess = false;
        if (acquireLockSuccess)
            writeSuccess = updateLockRecordInJfs(context, lockRecord, makeNew, etag);

        // There are three outcomes. If the lock was acquired and written, the response is 201. If
        // the lock was blocked, it is 409 with the blocking locks. If it was acquired but storage
        // answered 409, it is 409 with no body.
        if (writeSuccess)
        {
            context.getResponse().setStatusCode(HttpStatus.SC_CREATED);
            DataLockParams responseParams = new DataLockParams();
            // params was changed in acquireLockWithSessionChallenge, so this identifier may be the
            // UUID generated there and not a client value.
            responseParams.setIdentifier(params.getIdentifier());
            String responseString = responseParams.getRdfXml();
            context.getResponse().setEntity(new StringEntity(responseString));
            // Example: fronting URL "F/D/m/1", mode EXCLUSIVE and identifier "abc" give the
            // Location "F/D/m/1/EXCLUSIVE/abc".
            String frontUrlForId = new StringBuffer(lockRecord.getFrontingUrl()).append("/").append(parseResults.getMode()).append("/").append(params.getIdentifier()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
            context.getResponse().setHeader("Location", frontUrlForId); //$NON-NLS-1$
            context.getResponse().setHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (!acquireLockSuccess)
        {
            context.getResponse().setStatusCode(HttpStatus.SC_CONFLICT);
            // The blocking locks are computed again from the record, which may already be missing
            // the locks of sessions removed during the challenge.
            BlockingLocksSet lockList = lockRecord.getAllBlockingSessions(parseResults.getMode());
            String responseString = lockList.getRdfXml();
            context.getResponse().setEntity(new StringEntity(responseString));
            context.getResponse().setHeader("Content-Type", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else
            context.getResponse().setStatusCode(HttpStatus.SC_CONFLICT);
        return writeSuccess;
    }
    /**
     * Tries to acquire the lock; if blocked, removes locks held by dead non-persistent sessions and tries again.
     * @return whether the lock was acquired
     */
    private boolean acquireLockWithSessionChallenge(IInternalHttpServiceExecutionContext context, DataLock lockRecord, DataLock.LockType mode, String sessionID, DataLockParams params) throws Exception
    {
        // The identifier is filled in before the first attempt, so both attempts and the 201
        // response use the same value.
        ensureParamsContainIdentifier(params);

        boolean acquireLockSuccess = lockRecord.acquireLock(sessionID, mode, params.getAbsno(), params.getUserid(), params.getHostname(), params.getIdentifier(), params.getAnnotation(), params.isIspersistent());
        boolean worthTryingAgain = false;
        if (! acquireLockSuccess)
        {
            BlockingLocksSet lockList = lockRecord.getAllBlockingSessions(mode);
            // worthTryingAgain is overwritten on each pass, so only the last blocking lock in
            // iteration order decides whether to retry. For example, with blockers [dead session
            // A, persistent lock B], B leaves it false and there is no retry, even though A's lock
            // was removed.
            for (DataLockRecord rec : lockList.getAsSet())
            {
                boolean challengeSuccess = false;
                // Persistent locks are never challenged, so they always block a retry.
                if (! rec.getIsPersistent())
                    challengeSuccess= DoorsSessionInternalApi.challengeSessionRecord(context, rec.getConnectionID());

                if (challengeSuccess)
                {
                    lockRecord.removeDeadSessionLock(rec.getConnectionID());
                    worthTryingAgain = true;
                }
                else
                    worthTryingAgain = false;
            }
            // The second attempt uses the same arguments against the record with the dead-session
            // locks removed.
            if (worthTryingAgain)
                acquireLockSuccess = lockRecord.acquireLock(sessionID, mode, params.getAbsno(), params.getUserid(), params.getHostname(), params.getIdentifier(), params.getAnnotation(), params.isIspersistent());
        }
        return acquireLockSuccess;
    }
    private boolean updateLockRecordInJfs(IInternalHttpServiceExecutionContext context, DataLock lockRecord, boolean makeNew, String etag) throws Exception
    {
        boolean writeSuccess = false;
        // makeNew is true only when getLockRecord found no record, so the write is a POST;
        // otherwise it is a PUT with the ETag from that read.
        if (makeNew) // attempt to POST a new record
            writeSuccess = postNewDataLockRecord(context, lockRecord);
        else
            writeSuccess = putExistingDataLockRecord(context, lockRecord, etag);
        return writeSuccess;
    }

    private DataLockParams getLockParams(IInternalHttpServiceExecutionContext context) throws Exception
    {
        // The cast assumes a request with a body, such as the POST that calls this method.
        HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest)context.getRequest();
        return new  DataLockParams(req.getEntity().getContent());
    }

    private void ensureParamsContainIdentifier(DataLockParams params) throws Exception
    {
        // An identifier supplied by the client is kept; a new one is made only when it is missing.
        if (params.getIdentifier() == null)
            params.setIdentifier(makeNewLockIdentifier());
    }

    /**
     * Get the mode, session, and JFS name from the Name header of a POST request
     * @param context
     * @return the parsed results, or null if the header is missing, repeated or badly formed
     * @throws Exception
     */
    public ParseResults parseLockNameModeSessionFromNameHeader(IInternalHttpServiceExecutionContext context) throws Exception
    {

        // getHeaders returns an empty array when the header is absent, so both a missing header
        // and a repeated one fail the check below.
        Header [] nameHeaders = context.getRequest().getHeaders("Name"); //$NON-NLS-1$

        // exactly one Name header is accepted
        if (nameHeaders.length != 1)
            return null;
        return parseLockNameModeSessionString(nameHeaders[0].getValue());
    }

    /**
     * Take the compound string {name}/{mode}/{sessionID} and return a ParseResults structure that's been appropriately filled in,
     * or null if the string cannot be parsed.
     */
    public ParseResults parseLockNameModeSessionString(String compoundString) throws Exception
    {
        // These defaults are never returned; either every value is set in the try block or the
        // method returns null.
        String sessionID = ""; //$NON-NLS-1$
        DataLock.LockType mode    = DataLock.LockType.EXCLUSIVE;
        String jfsName = ""; //$NON-NLS-1$
        String plainName = ""; //$NON-NLS-1$
        try
        {
            // Example: "m/1/EXCLUSIVE/s9" splits into [m, 1, EXCLUSIVE, s9], which gives sessionID
            // "s9" and mode EXCLUSIVE. A string with fewer than two segments throws an index
            // error, and an unknown mode makes valueOf throw; both are caught and return null.
            String [] split = compoundString.split("/"); //$NON-NLS-1$
            sessionID  = split[split.length-1];
            String modeString = split[split.length-2];
            mode   = DataLock.LockType.valueOf(modeString);
            // The two slashes before the mode and before the session are subtracted. For the
            // example, the length 16 - 2 - 9 - 2 = 3 gives plainName "m/1". This keeps the name's
            // own slashes intact, unlike joining the split parts back together.
            plainName = compoundString.substring(0, compoundString.length() - sessionID.length() - modeString.length() - 2);
            jfsName   = ResourceNameUtils.doorsHttpToJazz(plainName);
        }
        catch (Exception e)
        {
            logger.error(Messages.getString("DoorsDataLockServiceInternal.FailureParsingLockDescription") + compoundString); //$NON-NLS-1$
            return null;
        }

        ParseResults results = new ParseResults();
        results.setMode(mode);
        results.setJfsName(jfsName);
        results.setSessionID(sessionID);
        results.setPlainName(plainName);
        return results;
    }
    /*-------------------------------------------------------------
    This method grabs the compound string following the 3rd slash in the URL path, since this is
    the portion of the string that contains the lock{component1/component2/...}/{exclusivity}/{sessionID}
    -------------------------------------------------------------*/
    public ParseResults parseLockNameModeSessionStringFromFullUrl(String requestUrl) throws Exception
    {
        try
        {
            // Example: the path "/x/y/m/1/EXCLUSIVE/s9" has slashes at 0, 2 and 4, so the
            // substring from 5 is "m/1/EXCLUSIVE/s9". The first two path segments are skipped.
            URI uri = new URI(requestUrl);
            String path = uri.getPath();
            int slashPos = path.indexOf("/"); //$NON-NLS-1$
            slashPos = path.indexOf("/", slashPos+1); //$NON-NLS-1$
            slashPos = path.indexOf("/", slashPos+1); //$NON-NLS-1$
            path = path.substring(slashPos+1);
            return parseLockNameModeSessionString(path);
        }
        catch (Exception e)
        {
            // A bad URI or a parse failure is logged and returns null, which doDeleteInternal
            // turns into a 400.
            logger.warn(Messages.getString("DoorsDataLockServiceInternal.ErrorExtractingDataLockNameFromURL") + e); //$NON-NLS-1$
            return null;
        }
    }


    /**
     * Maps a fronting request URI to its location in JFS storage, or null if the URI cannot be translated.
     */
    public String getStorageLocation(IInternalHttpServiceExecutionContext context, String requestURI)
    {
        // Builds the JFS storage URL + namespace + "/" + translated name. Any failure in
        // translation is logged and returns null.
        String storageLocation = null;
        try
        {
            String relativeURI = ResourceNameUtils.getDoorsPathFromFrontingUrl(requestURI);
            String storageNameSpace = getServiceInfo(requestURI).getNamespace();

            String translatedURI = ResourceNameUtils.doorsHttpToJazz(relativeURI);

            storageLocation = Config.getInstance().getJFSStorageUrl() + storageNameSpace + "/" + translatedURI; //$NON-NLS-1$
        }
        catch (Exception e)
        {
            logger.error(Messages.getString("DoorsDataLockServiceInternal.FailedToTranslateURI") + requestURI + " : " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }

        return storageLocation;
    }


    /**
     * The entity is set only when it is not null; every call in this class passes null, so only
     * the reason and status are set.
     */
    private void setResponse(IInternalHttpServiceExecutionContext context, int httpCode, String reason, String entity) throws Exception
    {
        context.getResponse().setReasonPhrase(reason);
        context.getResponse().setStatusCode(httpCode);
        if (entity != null)
        {
            HttpEntity ent= new StringEntity(entity);
            context.getResponse().setEntity(ent);
        }
    }


    /**
     * Built once when the class loads, from Config; POST uses this form for the collection.
     */
    public static final String DATALOCK_STORAGE_LOCATION_NO_SLASH = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(DoorsServiceConstants.getDOORSDatalockNamespace()).toString();
	/**
	 * Must come after DATALOCK_STORAGE_LOCATION_NO_SLASH, because static fields are set in textual
	 * order. GET and PUT add the JFS name after this slash.
	 */
	public static final String DATALOCK_STORAGE_LOCATION=DATALOCK_STORAGE_LOCATION_NO_SLASH+"/";

	/**
	 * Holds the parts of one lock description. parseLockNameModeSessionString is its only producer
	 * here, and it sets all four fields.
	 */
	public class ParseResults{
	    private String sessionID;
	    private String jfsName;
	    private String plainName;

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
	    public void setPlainName(String plainName){
	        this.plainName=plainName;
	    }
	    public DataLock.LockType getMode() {
	        return mode;
	    }
	    public void setMode(DataLock.LockType mode) {
	        this.mode = mode;
	    }
		private DataLock.LockType mode;
	}
	/**
	 * Always false for this service.
	 */
	public boolean requiresLicenseCheck() {
		// No license check needed for the DoorsDataLock service.
        return false;
	}
	/**
	 * Make a new random lock identifier.
	 */
	private String makeNewLockIdentifier() throws Exception
	{
	    // A random UUID string, used only when the client sent no identifier.
	    return UUID.randomUUID().toString();
	}
}
