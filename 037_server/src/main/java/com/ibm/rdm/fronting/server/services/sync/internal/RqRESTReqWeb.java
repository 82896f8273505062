package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.services.internal.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * REST client of the ReqPro web server (RequisiteWeb). Every call goes to the project's servlet
 * address <code>&lt;server&gt;/Servlet/project/&lt;project&gt;</code> and is authenticated as the
 * user of the connection's credentials.
 * <ul>
 * <li><code>GET .../requirement/&lt;key&gt;</code> reads a requirement, <code>PUT</code> to its
 * address updates it;</li>
 * <li><code>GET .../tlog?count=&lt;n&gt;</code> reads up to n transaction log entries,
 * <code>DELETE .../tlog/&lt;key&gt;</code> removes one;</li>
 * <li><code>DELETE .../map/&lt;table&gt;/&lt;id&gt;</code> removes the mapping of an object of
 * the given table to its repository id;</li>
 * <li><code>GET .../</code> (the project itself) checks that the user may work on the project.</li>
 * </ul>
 * A failure to reach the server is thrown as an RqRESTException whose cause is the
 * IOException; an unexpected status as an RqRESTResponseCodeException carrying the status.
 */
public class RqRESTReqWeb {

	private static Log logger = LogFactory.getLog(RqRESTReqWeb.class);

	/**
	 * The ReqPro tables whose rows carry the id of the object they were mapped to.
	 */
	public enum MapObjectType {
		RQPROJECTS, RQREQUIREMENTS, RQUSERDEFINEDFIELDS
	}

	/**
	 * Project, key and id segments are form-encoded before they join these paths, so a slash in a
	 * project name becomes %2F and stays within one segment.
	 */
	private static final String SERVLET_PATH = "/Servlet/project/"; //$NON-NLS-1$
	private static final String REQUIREMENT_PATH = "/requirement/"; //$NON-NLS-1$
	private static final String TLOG_PATH = "/tlog"; //$NON-NLS-1$
	private static final String MAP_PATH = "/map/"; //$NON-NLS-1$
	private static final String XML_CONTENT_TYPE = "text/xml"; //$NON-NLS-1$
	private static final int SC_OK = 200;

	/**
	 * Reads the requirement with the given key; the caller closes the stream.
	 */
	public InputStream getRequirement(RqCredentials credentials, String server, String project, String key) throws RqRESTException {
		return getContent(credentials, HTTP.Method.GET, projectUrl(server, project) + REQUIREMENT_PATH + encode(key), null);
	}

	/**
	 * Writes the requirement XML to the requirement's address and returns the status code.
	 */
	public int updateRequirement(RqCredentials credentials, String server, String project, String content, String updateUrl) throws RqRESTException {
		// updateUrl is used as given, and the status is returned unchecked; the caller decides
		// what counts as success.
		return getStatus(credentials, HTTP.Method.PUT, updateUrl, content);
	}

	/**
	 * Reads at most quantity transaction log entries of the project; the caller closes the
	 * stream.
	 */
	public InputStream getTransactionLogs(RqCredentials credentials, String server, String project, int quantity) throws RqRESTException {
		// quantity is an int, so it needs no encoding.
		return getContent(credentials, HTTP.Method.GET, projectUrl(server, project) + TLOG_PATH + "?count=" + quantity, null); //$NON-NLS-1$
	}

	/**
	 * Removes the transaction log entry with the given key.
	 */
	public void deleteTransactionLog(RqCredentials credentials, String server, String project, String tLogKey) throws RqRESTException {
		int status = getStatus(credentials, HTTP.Method.DELETE, projectUrl(server, project) + TLOG_PATH + "/" + encode(tLogKey), null); //$NON-NLS-1$
		// Only 200 counts as success. Any other status, 204 included, throws with the status
		// attached.
		if (status != SC_OK) {
			throw new RqRESTResponseCodeException("Unable to delete transaction log " + tLogKey, status); //$NON-NLS-1$
		}
	}

	/**
	 * Removes the mapping of the object with the given repository id from the given ReqPro table
	 * and returns the status code.
	 */
	public int deleteMapObjectId(RqCredentials credentials, String server, String project, String objectId, MapObjectType type) throws RqRESTException {
		// The table segment is the constant's name, so renaming a MapObjectType constant changes
		// the URL that is sent.
		return getStatus(credentials, HTTP.Method.DELETE, projectUrl(server, project) + MAP_PATH + type.name() + "/" + encode(objectId), null); //$NON-NLS-1$
	}

	/**
	 * Checks that the functional user of the credentials can open the project; throws when it
	 * cannot.
	 */
	public void authenticateFunctionalUser(RqCredentials credentials, String server, String project) throws RqRESTException {
		int status = getStatus(credentials, HTTP.Method.GET, projectUrl(server, project), null);
		if (status != SC_OK) {
			throw new RqRESTResponseCodeException("Unable to authenticate the functional user on " + project, status); //$NON-NLS-1$
		}
	}

	/**
	 * Posts the XML input to a method of the server and returns the answer; the caller closes the
	 * stream.
	 */
	public InputStream callMethod(RqCredentials credentials, String url, String input) throws RqRESTException {
		return getContent(credentials, HTTP.Method.POST, url, input);
	}

	private InputStream getContent(RqCredentials credentials, HTTP.Method method, String url, String content) throws RqRESTException {
		RqResourceUtils.Response response = send(credentials, method, url, content);
		// On any status other than 200, the body is closed before throwing so the connection is
		// not left held. On 200, the open stream passes to the caller.
		if (response.getCode() != SC_OK) {
			close(response);
			throw new RqRESTResponseCodeException(method + " " + url + " returned " + response.getCode(), response.getCode()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return response.getInputStream();
	}

	private int getStatus(RqCredentials credentials, HTTP.Method method, String url, String content) throws RqRESTException {
		RqResourceUtils.Response response = send(credentials, method, url, content);
		// The body is closed at once because only the status is needed. The code can still be read
		// after the close.
		close(response);
		return response.getCode();
	}

	private RqResourceUtils.Response send(RqCredentials credentials, HTTP.Method method, String url, String content) throws RqRESTException {
		try {
			// The password is decrypted anew for every call.
			return RqResourceUtils.execute(method, new URL(url), credentials.getUserName(),
					credentials.getPassword().decrypt(), content, XML_CONTENT_TYPE);
		} catch (RqRESTException e) {
			throw e;
		} catch (Exception e) {
			// Anything else, including a malformed URL or an I/O failure, is logged at debug level
			// and wrapped with the original exception as cause.
			logger.debug(method + " " + url + " failed: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			throw new RqRESTException(e);
		}
	}

	private static void close(RqResourceUtils.Response response) {
		if (response.getInputStream() != null) {
			try {
				// A failed close is ignored so that it cannot hide the status the caller is after.
				response.getInputStream().close();
			} catch (IOException e) {
				// the connection is released either way
			}
		}
	}

	private static String projectUrl(String server, String project) throws RqRESTException {
		return server + SERVLET_PATH + encode(project);
	}

	private static String encode(String value) throws RqRESTException {
		try {
			// Every Java platform supports UTF-8, so this catch exists only to satisfy the checked
			// exception.
			return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new RqRESTException(e);
		}
	}
}
