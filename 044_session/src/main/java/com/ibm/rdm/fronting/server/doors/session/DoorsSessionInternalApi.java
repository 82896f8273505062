package com.ibm.rdm.fronting.server.doors.session;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.doors.session.internal.SessionRecord;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.doors.DoorsServiceConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DoorsSessionInternalApi
{
	
	/** Logger for diagnostic reporting */
	static Log logger = LogFactory.getLog(DoorsSessionInternalApi.class);

	/**
	 * Computed once when the class loads, so later changes to the storage URL or the session
	 * namespace are not seen here.
	 */
	static String SESSION_STORAGE_LOCATION = Config.getInstance().getJFSStorageUrl() + DoorsServiceConstants.getDOORSSessionNamespace() + "/";

	
	
	/**
	 * Called by internal APIs in other modules to check whether the indicated session is still active.
	 * 
	 * Retrieves the current session record from the JFS and, if it has been idle for too long, marks it
	 * expired and stores it back.
	 * 
	 * @param context execution context for handling this request.
	 * @param sessionID identity of the session being challenged
	 * @return true if there is no session record or it has now been stored as expired; false if the session
	 *         is still active or the expired record could not be stored because of a conflict.
	 */
	public static boolean challengeSessionRecord(IInternalHttpServiceExecutionContext context, String sessionID) throws Exception {
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		HttpRequest incomingFrontServerRequest = context.getRequest();

		String location = getSessionStorageLocation(sessionID);
		
		SessionRecord rec= getExistingSessionRecord(httpClient, location, incomingFrontServerRequest);
		
		if (rec == null) {
			// no session record is stored for this session
			return true;
		}
	
		long rightNow = System.currentTimeMillis();
		
		// a session that is already closed or expired is no longer active
		if (rec.getState() == SessionRecord.State.CLOSED || rec.getState() == SessionRecord.State.EXPIRED) {
			return true;
		}
		// Example: last modified at 1,000,000 ms and now 1,125,000 ms gives an idle period of
		// 125,000, which is past the limit. Exactly 120,000 still counts as active.
		long idlePeriod = rightNow - rec.getModificationTime();
		// a session idle for more than two minutes is considered expired
		boolean expired = (idlePeriod > 120000L);
		
		if (!expired) {
			return false;
		}
		
		// These changes exist only in the local copy until the PUT below returns 200.
		rec.setClosedTime(rightNow);
		rec.setState(SessionRecord.State.EXPIRED);
		
		
		// overwrite the session record to put it into expired state.  It could have been modified between the GET and PUT so we
		// need to handle 409 conflict here.
		HttpResponse jfsPutResponse = httpClient.putResource(location, rec.getRdfXml(), "application/rdf+xml", incomingFrontServerRequest);
		try {
			int putResponseCode = jfsPutResponse.getStatusLine().getStatusCode();
			if (putResponseCode == HttpStatus.SC_OK) {
				// overwrite of state was successful.
				return true;
			}
			// A 409 is only logged at debug level and falls through to return false.
			logger.debug(Messages.getString("DoorsSessionInternalApi.ProblemStoringResultOfSessionChallenge") + putResponseCode); //$NON-NLS-1$
			
			if (putResponseCode != HttpStatus.SC_CONFLICT) {
				// anything other than a conflict is unexpected
				throw new UnexpectedResponseException(jfsPutResponse);
			}
		}
		finally {
			// flush and finalize the response
			httpClient.finalizeResponse(jfsPutResponse);
		}
		// Reached only on a 409: another writer changed the record after it was read, so the
		// caller treats the session as still active.
		return false;
	}
	
	
	
			
	/**
	 * The session id is appended as given, with no encoding.
	 */
	private static String getSessionStorageLocation(String sessionID) throws Exception {
		StringBuffer b = new StringBuffer().append(SESSION_STORAGE_LOCATION).append(sessionID);
		return b.toString();
	}
	
	
	private static SessionRecord getExistingSessionRecord(IHttpClientWrapperService httpClient, String location, HttpRequest incomingFrontServerRequest) throws Exception {
		HttpResponse jfsResponse=  httpClient.getResource(location, incomingFrontServerRequest);
		
		try {
			int statusCode = jfsResponse.getStatusLine().getStatusCode();
			
			// A missing or deleted record is reported as null, which the caller treats as an
			// inactive session.
			if ((HttpStatus.SC_NOT_FOUND == statusCode) ||
					(HttpStatus.SC_GONE == statusCode)) {
				return null;
			}
			else 
				if ((HttpStatus.SC_OK != statusCode) &&
						(HttpStatus.SC_NOT_MODIFIED != statusCode)) {
					
					throw new UnexpectedResponseException(jfsResponse);
				}
			HttpEntity ent = jfsResponse.getEntity();
			
			InputStream is = ent.getContent();
			byte[] bytes = StreamUtil.toBytes(is);
			// The body is always decoded as UTF-8, whatever charset the response declares.
			String entString = new String(bytes, "UTF-8");  //$NON-NLS-1$
			
			SessionRecord rec= new SessionRecord(entString);
			return(rec);
			
		}
		finally {
			// Runs on every path, including the null return and the thrown exception.
			httpClient.finalizeResponse(jfsResponse);		
		}
	}
}
