/*
 * Sends SPARQL queries to a remote query service over authenticated HTTP, turns the JSON replies
 * into Jena result sets, and edits the authorized-user list of the service's first resource group
 * so that the user named by the service's whoami endpoint gains or loses access. The two-argument
 * getInstance must run first; it stores the shared instance that the no-argument getInstance hands
 * out. postQuery drives the query path: postQueryToLQE posts through queryLQE, copies the reply
 * body to a temporary file with logResponse, then parses that file. When no result comes back,
 * postQuery asks the compaction endpoint whether a compaction is under way and retries while one
 * is. The query-builder methods return SPARQL strings, several filtered by the front-side URL from
 * Config, which callers pass to postQuery together with an endpoint name.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.resultset.JSONInput;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.integration.core.common.json.JSONArray;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Helper for SPARQL queries against LQE and for managing the
 * functional user's access to the LQE index.
 */
public class Trs2LQEHelper 
{
	/**
	 * Endpoint names are appended straight to lqeFrontingURL, which always ends in "/", so
	 * ALL_DATA_EP gives base + "sparql". The public ones are meant as the lqeEndPointName argument
	 * of postQuery.
	 */
	public static final String WHOAMI_EP = "whoami";
	public static final String COMPACTION_EP = "compaction";
	public static final String ALL_DATA_EP = "sparql";
	public static final String SHAPES_EP = "sparql/shapes";
	
	/**
	 * Keys and fixed values of the resource-group and permissions JSON documents that
	 * updateFunctionalUserLQEaccess reads and writes.
	 */
	private static final String RESOURCE_GROUPS_EP = "resourcegroups";
	private static final String INHERIT_PERMISSIONS = "inheritPermissions";
	private static final String NAME = "name";
	private static final String TYPE = "type";
	private static final String ID = "id";
	private static final String JTS_USER = "JTS_USER";
	private static final String AUTHORIZED_USERS = "authorizedUsers";
	private static final String ITEMS = "items";

	/**
	 * Becomes true on the first call to the two-argument getInstance and is never reset; the
	 * no-argument getInstance refuses to return INSTANCE before that.
	 */
	private static boolean initialized = false;
	/**
	 * Fetched from the activator each time an instance is built; every request in this class goes
	 * through its sendAsApplicationWithResponse with a null first argument.
	 */
	private IAuthenticatingClientService client = (IAuthenticatingClientService) Activator.getInstance().getService(IAuthenticatingClientService.class);
	private Tracer _tracer;
	private String lqeFrontingURL;
	private static Trs2LQEHelper INSTANCE;
	/**
	 * Cache for the whoami reply: null until whoAmI reads it once, then reused for the life of
	 * this instance.
	 */
	private String whoAmI;
	
	private Trs2LQEHelper(Tracer tracer, String frontingURL) {
		_tracer = tracer;
		lqeFrontingURL = frontingURL;
		if (!lqeFrontingURL.endsWith("/")) {
			lqeFrontingURL = lqeFrontingURL + "/";
		}
	}

	/**
	 * Every call builds a new instance and replaces the shared one, so any whoAmI value cached by
	 * the previous instance is not carried over.
	 */
	public static Trs2LQEHelper getInstance(String frontingURL, Tracer t) {
		INSTANCE = new Trs2LQEHelper(t, frontingURL);
		initialized = true;
		return INSTANCE;
	}

	/**
	 * Throws until the two-argument overload has run at least once; after that it returns the most
	 * recently stored instance.
	 */
	public static Trs2LQEHelper getInstance() throws Exception {
		if (!initialized) throw new Exception("LQE repository not initialized");
		return INSTANCE;
	}
	
	/**
	 * Returns a parsed result set, or null when a query fails while no compaction is reported.
	 * Exceptions from postQueryToLQE are logged and treated as a null result; exceptions from
	 * lqeCompactionIsRunning propagate to the caller.
	 */
	public ResultSet postQuery(String lqeEndPointName, String querySparql) throws Exception {
		final String _source = Tracer.getSource(this, "postQuery");
		_tracer.call(_source, lqeEndPointName, querySparql);
		
		// One minute between retries; the loop has no upper bound, so it keeps waiting for as long
		// as the compaction endpoint reports activity.
		final int WAIT_TIME = 60 * 1000;
		int waited = 0;
		ResultSet rSet = null;
		
		do {
			try {
				rSet = postQueryToLQE(lqeEndPointName, querySparql);
			} catch(Exception e) {
				_tracer.warn("Exception encountered: " + e.getMessage());
			} 
			// A null rSet means either an exception was caught above or the parser returned null;
			// both cases go through the compaction check.
			if (rSet == null) {
				if (lqeCompactionIsRunning()) {
					_tracer.warn("An LQE compaction is currently in progress. The failed query will be submitted after " + Trs2UtilsHelper.formatDuration(WAIT_TIME));
					waitAsec(WAIT_TIME);
					// The running total only feeds the log: after three rounds it reports 180000
					// ms, formatted by Trs2UtilsHelper.
					waited += WAIT_TIME;
					_tracer.warn("Total time spent waiting for compaction to finish: " + Trs2UtilsHelper.formatDuration(waited));
				} else {
					_tracer.error("The LQE query against " + lqeEndPointName + " failed to return a result set\\n" + querySparql);
					break;
				}
			} else break;
		} while(rSet == null);
		
		_tracer.endCall(_source);
		return rSet;
	}

	/**
	 * Expects a JSON object whose "states" member maps names to state objects; the answer is true
	 * as soon as any state has requested, preparing or running set. No HTTP response at all counts
	 * as no compaction.
	 */
	private boolean lqeCompactionIsRunning() throws Exception {
		final String _source = Tracer.getSource(this, "lqeCompactionIsRunning");
		_tracer.call(_source);
		
		String lqeURL = lqeFrontingURL + COMPACTION_EP;
		HttpGet get = new HttpGet(lqeURL);
		get.setHeader("Content-Type", HttpContentTypes.ApplicationJSON.getMimeType());
		get.setHeader("Accept", HttpContentTypes.Any.getMimeType());
		get.setHeader("X-Jazz-CSRF-Prevent", "1");	
		
		long start = System.currentTimeMillis();
		IClientResponse iResponse = client.sendAsApplicationWithResponse(null, get);
		long diff = System.currentTimeMillis() - start;
		_tracer.debug("LQE responded to GET after " + diff + " ms");
		HttpResponse response = iResponse.getResponse();
		if (response == null) {
			IAuthenticatingClientService.ProviderStatus status = iResponse.getProviderStatus();
			_tracer.warn("LQE returned no response for GET after " + diff + " : " + status);
			if (status != null) {
				_tracer.warn("Server responded to GET with: " + status.name());
			}
			Trs2UtilsHelper.close(iResponse);
			_tracer.endCall(_source);
			return false;
		}

		// The entity is read only once a response has come back.
		InputStream content = response.getEntity().getContent();
		InputStreamReader reader = new InputStreamReader(content, CharSet.Utf8.getJavaNioCanonicalForm());
	    JSONObject compactionJSON = JSONObject.parse(reader);
	    Object states = compactionJSON.get("states");
	    // The "states" value is cast to JSONObject and each of its values to JSONObject, so the
	    // reply must have exactly that shape.
	    Collection compactionStates = ((JSONObject) states).values();
		for (Object compactionState : compactionStates) {
			JSONObject state = (JSONObject) compactionState;
			// Each flag is turned into a string before parsing, so both a JSON true and the string
			// "true" in any letter case count, while a missing key becomes "null", which parses as
			// false.
			if (
				Boolean.parseBoolean(state.get("requested") + "")
				|| Boolean.parseBoolean(state.get("preparing") + "")
				|| Boolean.parseBoolean(state.get("running") + "")
			) {
				Trs2UtilsHelper.close(iResponse);
				Trs2UtilsHelper.close(content);
				Trs2UtilsHelper.close(reader);
				return true;
			}
		}
		
		Trs2UtilsHelper.close(iResponse);
		Trs2UtilsHelper.close(content);
		Trs2UtilsHelper.close(reader);
		
		_tracer.endCall(_source);
		return false;
	}

	/**
	 * Only status 200 or 206 yields a result set. Any other code traces the saved body, deletes
	 * its file and throws with the code and reason phrase.
	 */
	private ResultSet postQueryToLQE(String lqeEndPointName, String querySparql) throws Exception {
		final String _source = Tracer.getSource(this, "postQueryToLQE");
		_tracer.call(_source, lqeEndPointName, querySparql);

		// First do the query
		int code = HttpStatus.SC_BAD_REQUEST;
		HttpResponse response = null;
		String savedStreamPath = null;
		try {
			response = queryLQE(lqeEndPointName, querySparql);
			
			// Retry a null response up to 10 times
			int tries = 0;
			// Up to 10 further attempts 10 seconds apart: at most 11 requests and about 100
			// seconds of waiting before giving up.
			while (response == null && tries < 10) {
				_tracer.warn("Null response received from LQE; retrying in 10 sec");
				waitAsec(10 * 1000);
				response = queryLQE(lqeEndPointName, querySparql);
				tries++;
			}
			if (response == null && 10 == tries) _tracer.warn("Could not query LQE after " + tries + " tries. Giving up...");
			
			code = response.getStatusLine().getStatusCode();
			// Then log the response - otherwise the stream is lost
			savedStreamPath = logResponse(response);
		} catch(SocketException sex) {
			// On a socket error the code stays 400, but whatever response was obtained is still
			// saved so its body can be traced below.
			_tracer.warn(sex.getMessage());
			savedStreamPath = logResponse(response);
		}
				
		// And only then proceed
		if (HttpStatus.SC_OK != code && HttpStatus.SC_PARTIAL_CONTENT != code) {
			String msg = "Unexpected response code: " + code;
			if (response.getStatusLine().getReasonPhrase() != null) msg += " -> " + response.getStatusLine().getReasonPhrase();
			_tracer.warn(msg);
			// The saved body is written to the trace and its file deleted before throwing, so a
			// failed call leaves no temporary file behind.
			if (savedStreamPath != null) {
				InputStream is = null;
				try {
					is = new FileInputStream(savedStreamPath);
					_tracer.warn(StreamUtil.inputStreamToString(is));
				} catch(Exception e) {
				} finally {
					Trs2UtilsHelper.close(is);
					new File(savedStreamPath).delete();
				}
			}
			throw new Exception(msg);
		}

		// Reached with a 200 or 206 code only when logResponse found no entity or could not create
		// the copy.
		if (null == savedStreamPath) {
			throw new Exception("Null response; timeout?");			
		}

		FileInputStream fis = new FileInputStream(savedStreamPath);
		ResultSet rSet = null;
		try {
			// Jena's JSONInput reads the SPARQL JSON results format; the finally block deletes the
			// temporary file whether parsing succeeds or throws.
			rSet = JSONInput.fromJSON(fis);
		} finally {
			Trs2UtilsHelper.close(fis);
			new File(savedStreamPath).delete();
		}
		
		_tracer.endCall(_source);
		return rSet;
	}

	/**
	 * Sleeps i milliseconds; an interrupt ends the wait early and is swallowed, so callers carry
	 * on as if the full time had passed.
	 */
	private static void waitAsec(int i) {
		try {
			Thread.sleep(i);
		} catch(InterruptedException e) { /* never mind */ }
	}

	/**
	 * Returns the raw response, or null when the client produced none; the caller reads and closes
	 * the entity.
	 */
	private HttpResponse getLQEJSONresource(String lqeURL) throws IOException, TeamRepositoryException {
		final String _source = Tracer.getSource(this, "getLQEJSONresource");
		_tracer.call(_source, lqeURL);

		HttpGet get = new HttpGet(lqeURL);
		get.setHeader("Content-Type", HttpContentTypes.FormURLEncoded.getMimeType());
		get.setHeader("Accept", HttpContentTypes.Any.getMimeType());
		get.setHeader("X-Jazz-CSRF-Prevent", "1");

		long start = System.currentTimeMillis();
		IClientResponse iResponse = client.sendAsApplicationWithResponse(null, get);
		long diff = System.currentTimeMillis() - start;
		_tracer.debug("LQE responded to GET after " + diff + " ms");
		HttpResponse response = iResponse.getResponse();
		if (response == null) {
			IAuthenticatingClientService.ProviderStatus status = iResponse.getProviderStatus();
			_tracer.warn("LQE returned no response for GET after " + diff + " : " + status);
			if (status != null) {
				_tracer.warn("Server responded to GET with: " + status.name());
			}
		}

		_tracer.endCall(_source);
		return response;
	}
	
	/**
	 * Sends contents as a UTF-8 JSON body and returns the raw response, or null when the client
	 * produced none.
	 */
	private HttpResponse putLQEJSONresource(String lqeURL, String ifMatch, String contents) throws IOException, TeamRepositoryException {
		final String _source = Tracer.getSource(this, "putLQEJSONresource");
		_tracer.call(_source, lqeURL);
		
		HttpPut put = new HttpPut(lqeURL);
		put.setHeader("Content-Type", HttpContentTypes.ApplicationJSON.getMimeType());
		put.setHeader("Accept", HttpContentTypes.Any.getMimeType());
		put.setHeader("X-Jazz-CSRF-Prevent", "1");

		StringEntity entity = new StringEntity(contents, CharSet.Utf8.getJavaNioCanonicalForm());
		entity.setContentType(HttpContentTypes.ApplicationJSON.getMimeType());
		put.setEntity(entity);

		// If-Match is set only for a non-blank etag, which makes the PUT conditional on the server
		// still holding that version of the permissions.
		if (!CharUtil.isNullOrBlank(ifMatch)) {
			put.setHeader("If-Match", ifMatch);
		}

		long start = System.currentTimeMillis();
		IClientResponse iResponse = client.sendAsApplicationWithResponse(null, put);
		long diff = System.currentTimeMillis() - start;
		_tracer.debug("LQE responded to PUT after " + diff + " ms");
		HttpResponse response = iResponse.getResponse();
		if (response == null) {
			IAuthenticatingClientService.ProviderStatus status = iResponse.getProviderStatus();
			_tracer.warn("LQE returned no response for PUT after " + diff + " : " + status);
			if (status != null) {
				_tracer.warn("Server responded to PUT with: " + status.name());
			}
		}

		_tracer.endCall(_source);
		return response;
	}
	
	/**
	 * Adds the current LQE user to the authorized users of the first resource group, or removes
	 * it, to match accessNeeded. Returns true when the group already matches or when the PUT
	 * succeeds. Returns false when the groups cannot be read, the permissions URL or etag is
	 * missing, or the PUT is refused.
	 */
	public boolean updateFunctionalUserLQEaccess(boolean accessNeeded) throws IOException, TeamRepositoryException {
		final String _source = Tracer.getSource(this, "updateFunctionalUserLQEaccess");
		_tracer.call(_source);

		String resourceGroupsURL = lqeFrontingURL +  RESOURCE_GROUPS_EP;
		// Any outcome other than a 200 response skips the whole block and ends at the final
		// warning with false.
		HttpResponse response = getLQEJSONresource(resourceGroupsURL);
		if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
			HttpEntity contents = response.getEntity();
			if (contents == null) {
				_tracer.warn("Could not obtain the resource groups contents from " + resourceGroupsURL);
				_tracer.endCall(_source);
				return false;
			}

			JSONObject resourceGroups = JSONObject.parse(new InputStreamReader(contents.getContent(), CharSet.Utf8.getJavaNioCanonicalForm()));
			Object oItems = resourceGroups.get(ITEMS);
			if (!(oItems instanceof JSONArray)) {
				_tracer.warn("The resource groups contents do not include an " + ITEMS + " array, as expected");
				_tracer.endCall(_source);
				return false;
			}
			JSONArray items = (JSONArray) oItems;
			// Only the first resource group in the items array is read or changed.
			JSONObject firstItem = (JSONObject) items.get(0); // TODO - this may need to be revised for LQE with multiple artifact sources
			String setLqeUserPermissionsEtag = (String) firstItem.get("permissions-etag");
			String permissionsHref = (String) firstItem.get("permissions-href");
			
			String setLqeUserPermissionsUrl = null;
			if (permissionsHref != null) {
				int endContext = permissionsHref.indexOf('/', 1);
				String context = permissionsHref.substring(0, endContext + 1);
				setLqeUserPermissionsUrl = lqeFrontingURL.replace(context, permissionsHref);
			}

			// A user counts as present when its "id" equals the whoami reply; whoAmI only calls
			// the server the first time.
			boolean rmUserIsPresent = false;
			JSONArray authUsers;
			Object oUsers = firstItem.get(AUTHORIZED_USERS);
			// A group without an authorizedUsers member is treated as having an empty list.
			if (oUsers == null) authUsers = new JSONArray();
			else authUsers = (JSONArray) oUsers;
            for (int i = 0; i < authUsers.size(); i++) { 
            	JSONObject user = (JSONObject) authUsers.get(i);
            	if (user != null && whoAmI().equals(user.get(ID))) {
            		rmUserIsPresent = true;
            		break;
            	}
            }
            // The two cases where the group already matches the request return true without
            // sending a PUT.
            if (rmUserIsPresent && accessNeeded) {
            	_tracer.warn("The functional user already granted access");
            	_tracer.endCall(_source);
            	return true;
            }
            if (!rmUserIsPresent && !accessNeeded) {
            	_tracer.warn("The functional user not present or access already revoked");
            	_tracer.endCall(_source);
            	return true;
            }

            String putContents = null;
            // A body is built only when both the permissions URL and the etag are present.
            // Otherwise putContents stays null and no PUT is sent.
            if (accessNeeded) {
				if (!CharUtil.isNullOrBlank(setLqeUserPermissionsUrl) && !CharUtil.isNullOrBlank(setLqeUserPermissionsEtag)) {
					JSONObject rmUser = new JSONObject();
					rmUser.put(ID, whoAmI());
					rmUser.put(TYPE, JTS_USER);
					rmUser.put(NAME, "Validation functional user");
					// Appended to the list read from the group, so existing authorized users are
					// kept and the new entry goes last.
					authUsers.add(rmUser); // TODO - this may need to be revised for complex user permissions in LQE

					JSONObject rootNode = new JSONObject(); 
					rootNode.put(AUTHORIZED_USERS, authUsers);
					// inheritPermissions is sent as the string "false", not as a JSON boolean.
					rootNode.put(INHERIT_PERMISSIONS, Boolean.FALSE.toString());
					putContents = rootNode.toString();
				}
            } else {
				if (!CharUtil.isNullOrBlank(setLqeUserPermissionsUrl) && !CharUtil.isNullOrBlank(setLqeUserPermissionsEtag)) {
					// Copies the list without every entry whose id matches, so repeated entries
					// for the user are all dropped; null entries are copied unchanged.
					JSONArray newAuthUsers = new JSONArray();
		            for (int i = 0; i < authUsers.size(); i++) { 
		            	JSONObject user = (JSONObject) authUsers.get(i);
		            	if (user != null && whoAmI().equals(user.get(ID))) continue;
		            	newAuthUsers.add(user);
		            }
					JSONObject rootNode = new JSONObject(); 
					rootNode.put(AUTHORIZED_USERS, newAuthUsers);
					rootNode.put(INHERIT_PERMISSIONS, Boolean.FALSE.toString());
					putContents = rootNode.toString();
				}
            }

            if (putContents == null) {
            	_tracer.warn("The resource group lacks the permissions URL or etag needed to change access");
            	_tracer.endCall(_source);
            	return false;
            }
    		// The etag from the group is sent as If-Match so the update applies only to the
    		// permissions version that was read.
    		HttpResponse putResponse = putLQEJSONresource(setLqeUserPermissionsUrl, setLqeUserPermissionsEtag, putContents);
    		// Only a response with a status other than 200 or 204 counts as refused; when no
    		// response comes back the method still logs the change and returns true.
    		if (putResponse != null) {
				int sc = putResponse.getStatusLine().getStatusCode();
				if (sc != HttpStatus.SC_OK && sc != HttpStatus.SC_NO_CONTENT) {
					String reason = putResponse.getStatusLine().getReasonPhrase();
					_tracer.error("Error setting the validation functional user in LQE: " + reason);
		        	_tracer.endCall(_source);
					return false;
				}
    		}
    		
			if (accessNeeded) _tracer.info("Access granted to the LQE index to " + whoAmI());
			else _tracer.info("Permission removed from " + whoAmI());
        	_tracer.endCall(_source);
        	return true;
		}

		_tracer.warn("Could not obtain the resource groups from " + resourceGroupsURL);
		_tracer.endCall(_source);
		return false;
	}
	
	private HttpResponse queryLQE(String lqeEndPointName, String querySparql) throws IOException, TeamRepositoryException {
		// Builds the form body "query=<encoded>". URLEncoder turns spaces into "+", which is
		// rewritten to "%20", and parentheses and apostrophes are put back as literals: "SELECT
		// (?x)" becomes "SELECT%20(%3Fx)".
		String postQuery = URLEncoder.encode(querySparql, CharSet.Utf8.getJavaNioCanonicalForm());
		postQuery = postQuery.replace("+", "%20").replace("%28", "(").replace("%29", ")").replace("%27", "'");
		_tracer.debug("Sparql query:\n " + postQuery);
		String lqeEndPointURL = lqeFrontingURL + lqeEndPointName;
		_tracer.debug("Posting to " + lqeEndPointURL);
		HttpPost post = new HttpPost(lqeEndPointURL);
		BasicHttpEntity requestEntity = new BasicHttpEntity();
		requestEntity.setContent(new ByteArrayInputStream(("query=" + postQuery).getBytes(CharSet.Utf8.getJavaNioCanonicalForm())));
		requestEntity.setContentType(HttpContentTypes.FormURLEncoded.getMimeType());
		post.setEntity(requestEntity);
		post.setHeader("Content-Type", HttpContentTypes.FormURLEncoded.getMimeType());
		// Prefers SPARQL JSON results (q=1.0) over JSON-LD (q=0.9); postQueryToLQE parses the
		// reply only as SPARQL JSON results.
		post.setHeader("Accept", "application/sparql-results+json;q=1.0,application/ld+json;q=0.9");
		post.setHeader("X-Jazz-CSRF-Prevent", "1");
		
		long start = System.currentTimeMillis();
		IClientResponse iResponse = client.sendAsApplicationWithResponse(null, post);
		long diff = System.currentTimeMillis() - start;
		_tracer.debug("LQE responded after " + diff + " ms");
		HttpResponse response = iResponse.getResponse();
		if (response == null) {
			IAuthenticatingClientService.ProviderStatus status = iResponse.getProviderStatus();
			_tracer.warn("LQE returned no response after " + diff + " : " + status);
			if (status != null) {
				_tracer.warn("Server responded with: " + status.name());
			}
		}
		
		return response;
	}
	
	/**
	 * Traces the status line, headers and body, and returns the path of a temporary file holding
	 * the body. Returns null when there is no response, no entity, or the copy fails. The caller
	 * deletes the file once it has read it.
	 */
	private String logResponse(HttpResponse response) {
		// Status line and headers are traced before the body, since the entity can only be read
		// once.
		if (response == null) return null;
		
		_tracer.debug("Code: " + response.getStatusLine().getStatusCode());
		_tracer.debug("Reason: " + response.getStatusLine().getReasonPhrase());
		Header[] headers = response.getAllHeaders();
		if (headers == null || headers.length == 0) {
			_tracer.debug("No response headers");
		} else {
			for (int h = 0; h < headers.length; h++) {
				Header header = headers[h];
				_tracer.debug("Response header " + header.getName() + " = " + header.getValue());
			}
		}
		
		// Reading the entity here consumes it; the response cannot be read again after this
		// method.
		HttpEntity entity = response.getEntity();
		InputStream is = null;
		try {
			is = entity == null ? null : entity.getContent();
		} catch (Exception e1) {
			_tracer.debug("Cannot log the response stream: " + e1.getMessage());
		}
		File savedStream = null;
		if (is == null) {
			_tracer.debug("NULL response stream");
			return null;
		} else {
			FileOutputStream fos = null;
			try {
				// The current time only prefixes the name; createTempFile adds its own unique part
				// and the ".rsp" suffix.
				String tmpFileName = "lqe" + String.valueOf(System.currentTimeMillis());
				savedStream = File.createTempFile(tmpFileName, ".rsp");
				fos = new FileOutputStream(savedStream);
				StreamUtil.copyStreams(is, fos, true);
			} catch(Exception e) {
				_tracer.warn(e.getMessage());
				_tracer.warn("Could not save the response stream!");
			} finally {
				Trs2UtilsHelper.close(fos);
			}
		}		
		// The input stream is closed whether the copy succeeded or failed.
		Trs2UtilsHelper.close(is);
		// A null file means no temporary file could be created, so there is nothing to trace or
		// return.
		if (savedStream == null) return null;
		
		BufferedReader reader = null;
		try {
			// The body is read back from the file line by line purely for tracing; the file itself
			// is left for the caller.
			reader = new BufferedReader(new FileReader(savedStream.getAbsolutePath()));
			String line = null;
			_tracer.debug("Response stream >>>");
			while ((line = reader.readLine()) != null) {
				_tracer.debug(line);
			}
			_tracer.debug("<<< response stream");
		} catch(IOException e) {
			_tracer.warn(e.getMessage());
			_tracer.warn("Could not read the serialized response stream!");
		} finally {
			Trs2UtilsHelper.close(reader);
		}
		
		return savedStream.getAbsolutePath();
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryDNGcomponentsInLQE() {
		// Selects each component with its title and project area. The regex filter is unanchored,
		// so it keeps every component URI that contains the front-side URL anywhere, and
		// characters such as "." in that URL act as regex wildcards.
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT ?component ?componentTitle ?project");
		sb.append(" WHERE");
		sb.append(" {");
		sb.append(" ?component rdf:type oslc_config:Component .");
		sb.append(" ?component dcterms:title ?componentTitle .");
		sb.append(" ?component process:projectArea ?project .");
		sb.append(" FILTER ( regex( str(?component), '");
		sb.append(Config.getInstance().getRDMFrontSideURL());
		sb.append("')) .");
		sb.append(" }");
		String sparql = sb.toString();
		_tracer.debug("DNG Components sparql\n" + sparql, sparql);
		return sparql;
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryDNGconfigurationsInLQE() {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		// Selects each resource whose type is any of the three configuration kinds listed in
		// VALUES, filtered by the same unanchored front-side URL regex.
		sb.append(" SELECT ?configuration");
		sb.append(" WHERE");
		sb.append(" {");
		sb.append(" VALUES ?type { oslc_config:Configuration oslc_config:Stream oslc_config:Baseline } .");
		sb.append(" ?configuration rdf:type ?type .");
		sb.append(" FILTER ( regex( str(?configuration), '");
		sb.append(Config.getInstance().getRDMFrontSideURL());
		sb.append("')) .");
		sb.append(" }");
		String sparql = sb.toString();
		_tracer.debug("DNG Configurations sparql\n" + sparql, sparql);
		return sparql;
	}
	
	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryDNGtypesInLQE(int offset, int limit) {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
		sb.append(" PREFIX oslc_config: <http://open-services.net/ns/config#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT ?type");
		sb.append(" WHERE");
		sb.append(" {");
		// Matches named graphs by name only; the filter keeps graphs whose name contains the
		// front-side URL, a "/" and the versioned resource shapes path.
		sb.append(" GRAPH ?type { } .");
		sb.append(" FILTER ( regex( str(?type), '");
		sb.append(Config.getInstance().getRDMFrontSideURL());
		if (!Config.getInstance().getRDMFrontSideURL().endsWith("/")) {
			sb.append("/"); // separator before the versioned resource shapes path
		}
		sb.append(RRCConstants.Service.VersionedResourceShapes.getFrontingName());
		sb.append("')) .");
		sb.append(" }");
		// A negative limit disables paging, and the offset is emitted only together with a limit:
		// offset 200 and limit 100 append " OFFSET 200 LIMIT 100".
		if (limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		String sparql = sb.toString();
		_tracer.debug("DNG Types sparql\n" + sparql, sparql);
		return sparql;
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryDNGversionsInLQE(String valuesClause) {
		StringBuffer sb = new StringBuffer("PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT DISTINCT ?versionedURI");
		sb.append(" WHERE");
		sb.append(" { ");
		// The clause is spliced in as given, typically the output of collectionToValues, and binds
		// ?versionedURI to the graphs checked for at least one triple.
		sb.append(valuesClause);
		sb.append(" GRAPH ?versionedURI { ?s ?p ?o } .");
		sb.append(" }");
		String sparql = sb.toString();
		_tracer.debug("DNG Versions sparql\n" + sparql, sparql);
		return sparql;
	}
	
	/**
	 * Lists every resource the modules in the given graph use through oslc_rm:uses; the URL is
	 * placed between angle brackets exactly as passed.
	 */
	public String queryDNGcollectionMembersInLQE(String versionedStructureURL, int offset, int limit) {
		StringBuilder sb = new StringBuilder("PREFIX oslc_rm: <http://open-services.net/ns/rm#>");
		sb.append(" SELECT ?memberURI");
		sb.append(" WHERE {");
		sb.append("  GRAPH <").append(versionedStructureURL).append("> { ?module oslc_rm:uses ?memberURI . }");
		sb.append(" }");
		if (limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		String sparql = sb.toString();
		_tracer.debug("DNG Members sparql\n" + sparql, sparql);
		return sparql;
	}
	
	/**
	 * Turns ["a", "b"] into "VALUES (?versionedURI) { (<a>) (<b>) }"; an empty collection gives a
	 * VALUES block with no rows, and null gives null.
	 */
	public static String collectionToValues(Collection<String> uris) {
		if (uris == null) return null;
		
		StringBuilder sb = new StringBuilder("VALUES (?versionedURI) {");
		for (String uri : uris) {
			sb.append(" (<").append(uri).append(">)");
		}
		sb.append(" }");
		
		return sb.toString();
	}
	
	public String queryDNGselectionsInLQE(String selectionUrl, String valuesClause, int offset, int limit) {
		StringBuffer sb = new StringBuffer("PREFIX oslc_config: <http://open-services.net/ns/config#>");
		sb.append(" SELECT ?versionedURI");
		sb.append(" WHERE");
		sb.append(" { ");
		// A null clause is left out, so the query then returns every resource the selection
		// selects.
		if (valuesClause != null) sb.append(valuesClause);
		sb.append(" <").append(selectionUrl).append("> oslc_config:selects ?versionedURI .");
		sb.append(" }");
		if (limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		String sparql = sb.toString();
		_tracer.debug("DNG Selections sparql\n" + sparql, sparql);
		return sparql;
	}
	
	/**
	 * Returns the first line of the whoami reply and caches it; later calls return the cached
	 * value without a request.
	 */
	public String whoAmI() throws IOException, TeamRepositoryException {
		if (whoAmI != null) return whoAmI;
		final String _source = Tracer.getSource(this, "whoAmI");
		_tracer.call(_source);

		String lqeURL = lqeFrontingURL + WHOAMI_EP;
		HttpGet get = new HttpGet(lqeURL);
		get.setHeader("Content-Type", HttpContentTypes.TextPlain.getMimeType());
		get.setHeader("Accept", HttpContentTypes.TextPlain.getMimeType());
		get.setHeader("X-Jazz-CSRF-Prevent", "1");	
		
		long start = System.currentTimeMillis();
		IClientResponse iResponse = client.sendAsApplicationWithResponse(null, get);
		long diff = System.currentTimeMillis() - start;
		_tracer.debug("LQE responded to GET after " + diff + " ms");
		HttpResponse response = iResponse.getResponse();
		if (response == null) {
			IAuthenticatingClientService.ProviderStatus status = iResponse.getProviderStatus();
			_tracer.warn("LQE returned no response for GET after " + diff + " : " + status);
			if (status != null) {
				_tracer.warn("Server responded to GET with: " + status.name());
			}
		}

		InputStream content = response.getEntity().getContent();
		InputStreamReader reader = new InputStreamReader(content, CharSet.Utf8.getJavaNioCanonicalForm());
	    BufferedReader bReader = new BufferedReader(reader);
	    try {
			whoAmI = bReader.readLine();
			_tracer.endCall(_source);
			return whoAmI;
	    } finally {
			Trs2UtilsHelper.close(bReader);
			Trs2UtilsHelper.close(reader);
			Trs2UtilsHelper.close(iResponse);
	    }
	}
	
	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryMultiVersionedConceptsInLQE(String projectUrl, int offset, int limit) {
		// Groups version graphs by concept and keeps concepts with more than one: a concept with
		// versions v1 and v2 gives a count of 2 and is returned, one with a single version is
		// dropped.
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT ?concept");
		sb.append(" WHERE {");
		sb.append("   GRAPH ?version {");
		sb.append(" ?version dcterms:isVersionOf ?concept .");
		sb.append(" ?concept process:projectArea <").append(projectUrl).append("> .");
	    sb.append("   }");
		sb.append(" }");
		sb.append(" GROUP BY ?concept");
		sb.append(" HAVING ( COUNT (?version) > 1 )");
		if (limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		String sparql = sb.toString();
		_tracer.debug("DNG Find duplicates sparql\n" + sparql, sparql);
		return sparql;
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryConceptVersionsInLQE(String projectUrl, String conceptUrl) {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT ?version");
		sb.append(" WHERE {");
		// The graph must hold an isVersionOf triple for conceptUrl and, on some subject, a
		// projectArea triple for projectUrl.
		sb.append("   GRAPH ?version {");
		sb.append(" ?version dcterms:isVersionOf <").append(conceptUrl).append("> .");
		sb.append(" ?concept process:projectArea <").append(projectUrl).append("> .");
	    sb.append("   }");
		sb.append(" }");
		String sparql = sb.toString();
		_tracer.debug("DNG Concept versions sparql\n" + sparql, sparql);
		return sparql;
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryDNGversionsInLQEproject(String projectUrl, int offset, int limit) {
		StringBuffer sb = new StringBuffer("PREFIX process: <http://galbenia.net/ns/process#>");
		sb.append(" PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" SELECT ?versionedURI ?concept");
		sb.append(" WHERE {");
		// Returns every versioned URI paired with its concept for concepts of the given project,
		// using the same paging rule as the other builders.
		sb.append("   GRAPH ?versionedURI {");
		sb.append(" ?versionedURI dcterms:isVersionOf ?concept .");
		sb.append(" ?concept process:projectArea <").append(projectUrl).append("> .");
	    sb.append("   }");
		sb.append(" }");
		if (limit > -1) {
			sb.append(" OFFSET ").append(offset).append(" LIMIT ").append(limit);
		}
		String sparql = sb.toString();
		_tracer.debug("DNG Find all versions in opt-out sparql\n" + sparql, sparql);
		return sparql;
	}

	/**
	 * Returns a SPARQL query that can be posted to the lqe/sparql endpoint.
	 * The query result is a list of URLs. Those URLs are constructed
	 * by DNG, hence there are reasonable requirements on their form.
	 */
	public String queryArtifactConceptsForGivenVersionsInDNG(String valuesClause) {
		StringBuffer sb = new StringBuffer("PREFIX dcterms: <http://purl.org/dc/terms/>");
		sb.append(" PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>");
		sb.append(" PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>");
		sb.append(" PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>");
		sb.append(" SELECT ?versionedURI ?concept");
		sb.append(" WHERE");
		sb.append(" { ");
		// Pairs each versioned URI from the clause with the artifacts in the graph that its
		// jfs:resourceLocation names.
		sb.append(valuesClause);
		sb.append("   GRAPH ?g {");
		sb.append("     ?concept rdf:type rm:Artifact .");
		sb.append("     ?versionedURI jfs:resourceLocation ?g .");
		sb.append("   }");
		sb.append(" }");
		String sparql = sb.toString();
		_tracer.debug("DNG concepts for given versions sparql\n" + sparql, sparql);
		return sparql;
	}

}
