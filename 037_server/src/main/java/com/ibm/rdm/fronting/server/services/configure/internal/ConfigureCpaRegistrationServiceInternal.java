/*
 * Handles a POST that registers this server with the CPA found through the JFS discovery service.
 * doPostInternal runs doCpaRegister and turns its outcome into a plain-text reply through
 * setResponse: 200 with a success message, or 400 with the bound failure message. doCpaRegister
 * gathers the title, the root services URL, the RM domain, and the OAuth consumer key and secret
 * from the friend entry titled RRS_JFS. It then looks up the CPA registration URL in the discovery
 * document and posts those values as JSON, signed with OAuth. A missing CPA resource only logs and
 * returns, so the caller still reports success.
 */
package com.ibm.rdm.fronting.server.services.configure.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.eclipse.osgi.util.NLS;

public class ConfigureCpaRegistrationServiceInternal extends InternalDomainServiceBase {

	public static Log logger = LogFactory.getLog(ConfigureCpaRegistrationServiceInternal.class);
	
	/**
	 * Title of the friend entry whose OAuth consumer key and secret are both sent in the JSON body
	 * and used to sign the request.
	 */
	static final String RRSfriendTitle = "RRS_JFS";
	static final String RRSappDomain = "http://open-services.net/ns/rm#";
	
	/**
	 * Field names of the JSON body posted to the CPA; doCpaRegister fills each one.
	 */
	static final String CPA_PARAM_TITLE = "title";
	static final String CPA_PARAM_ROOTSERVICES = "rootservices";
	static final String CPA_PARAM_KEY = "key";
	static final String CPA_PARAM_SECRET = "secret";
	static final String CPA_PARAM_DOMAINS = "domains";
	
	static final String EMPTY = "";
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.ConfigureCpaRegistration;
	}

	/**
	 * Neither a data redirect nor a license check applies to this configuration call.
	 */
	@Override
	public boolean allowsDataRedirect()
	{
		return false;
	}

	@Override
	public boolean requiresLicenseCheck()
	{
		return false;
	}

	/**
	 * Calls the CPA and registers this application with it.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		try {
			// Any exception from registration lands in the catch below and becomes a 400 reply.
			// This covers a missing friend entry, a missing discovery property, an empty URL and a
			// non-200 CPA reply.
			doCpaRegister(context);
			
			// Set response message
			setResponse(context.getResponse(), ServerMessages.CPA_Register_Set, HttpStatus.SC_OK, HttpContentTypes.TextPlain.getMimeType());
		} catch (Exception e) {
			// e.toString() puts both the exception class and its message into the text that is
			// logged and returned to the client.
			String message = NLS.bind(ServerMessages.CPA_Register_Failed, e.toString());
			ConfigureRegistrationServiceInternal.logger.error(message, e);
			
			// Set error message
			setResponse(context.getResponse(), message, HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType());
		}
	}

	/**
	 * Performs the call to the CPA for registration.
	 */
	private void doCpaRegister(IInternalHttpServiceExecutionContext context) throws Exception {
		// Get data used for registration
		IConfig config = context.getService(IConfig.class);
		
		//getting external application properties
		String appTitle = ServerMessages.SetupWizard_AppTitle;
		String appDomains = RRSappDomain;
		// A front-side URL F becomes F/rootservices.
		String appRootServicesUrl = config.getRDMFrontSideURL() + "/" + "rootservices";
		String appKey = null;
		String appSecret = null;
		
		// Obtaining application key/secret
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		// When no friends configuration exists, the key and secret stay null and are passed on as
		// such to the JSON body and the OAuth consumer properties.
		if (friendsConfig != null) {
			IFriend friend = friendsConfig.getFriendMatchForTitle(RRSfriendTitle);
			if (friend == null) {
				String message = ServerMessages.CPA_Register_OAuth_Not_Found;
				throw new Exception(message);
			}
			appKey = friend.getOauthConsumerKey();
			appSecret = friend.getOauthConsumerSecret();
		}
		
		//getting JFS services document from the JFS server url
		String jfsDiscoveryServicesUrl = Config.getInstance().getJFSServerURL() + "/" + "discovery";
		
		//getting the discovery helper used for registry finding
		IDiscoveryHelper discoveryHelper = Discovery.getHelper(jfsDiscoveryServicesUrl);
		
		//find CPA discovery resource
		IServiceResource cpaServiceResource = discoveryHelper.getService("http://galbenia.net/xmlns/foundation/lpa/1.0/Registration", null);
		// A missing CPA resource is logged but not treated as a failure, so doPostInternal still
		// answers 200 with the success message.
		if (cpaServiceResource == null) {

			logger.error(ServerMessages.CPA_Register_No_JTS_CPA);
			// Do not throw exception
			return;
		}

		// Find service cpa
		IServiceResourceProperty cpaRegistrationServiceProperty = cpaServiceResource.getProperty("http://galbenia.net/xmlns/prod/jazz/discovery/1.0/service");
		// Unlike the missing resource case, a missing service property aborts with an exception,
		// which becomes a 400 reply.
		if (cpaRegistrationServiceProperty == null) {
			throw new Exception(ServerMessages.CPA_Register_No_Service_CPA);
		}
		String cpaRegistrationService = cpaRegistrationServiceProperty.getResourceURI();
		// A null URL and an empty URL are both rejected before any request is built.
		if (cpaRegistrationService == null || cpaRegistrationService.length() == 0) {
			throw new Exception(ServerMessages.CPA_Register_No_URL_CPA);
		}

		//preparing information to register the external app passing a json object with external application properties
		JSONArray domainsArray = new JSONArray();
		// The body has the shape {title, rootservices, key, secret, domains: [RM domain]}, with
		// one domain in the array.
		domainsArray.add(appDomains);
		JSONObject json  = new JSONObject();
		json.put(CPA_PARAM_TITLE, appTitle);
		json.put(CPA_PARAM_ROOTSERVICES, appRootServicesUrl);
		json.put(CPA_PARAM_KEY, appKey);
		json.put(CPA_PARAM_SECRET, appSecret);
		json.put(CPA_PARAM_DOMAINS, domainsArray);
		
		String requestContent = json.toString();

		// Encoded as UTF-8 so the entity bytes match the JSON text, including any non-ASCII
		// characters in the title.
		byte[] requestBytes = requestContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		HttpEntity entity = new ByteArrayEntity(requestBytes);
		HttpPost cpaRequest = new HttpPost(cpaRegistrationService);
		cpaRequest.setEntity(entity);
		
		
		// Empty access token; the request is signed with the consumer key/secret only
		OAuthAccessToken accessToken = new OAuthAccessToken(EMPTY, EMPTY);
		// Built from the same key and secret that also go into the JSON body.
		OAuthConsumerProperties consumerProperties = new OAuthConsumerProperties(appKey, appSecret);
		OAuthHelper.addAuthorizationHeader(cpaRequest, null, consumerProperties, accessToken, false);
			
		//create a JazzHttpClient to make request to the register URL specified in the discovery document
		HttpResponse cpaResponse = null;
		// A new client and context are created on each registration call; nothing is kept between
		// calls.
		JazzHttpClient httpClient = new JazzHttpClient();
		HttpContext cpaContext = httpClient.createDefaultHttpContext();
		
		try {
			//executing the registration request
			cpaResponse = httpClient.execute(cpaRequest, cpaContext);
			// Only exactly 200 counts as success. Any other code, even 201 or 204, is reported as
			// a failure that carries the status and the reply body.
			if (cpaResponse.getStatusLine().getStatusCode() != 200) {
				String body = EMPTY;
				// The body is read only when the reply has an entity; otherwise the message shows
				// an empty body.
				if (cpaResponse.getEntity() != null) {
					body = EntityUtils.toString(cpaResponse.getEntity(), CharSet.Utf8.getJavaNioCanonicalForm());
				}
				String message = NLS.bind(ServerMessages.CPA_Register_Call_Failed, new String[]{String.valueOf(cpaResponse.getStatusLine().getStatusCode()), body});
				throw new Exception(message);
			}
			
		} finally {
			// Runs on every exit from the try block, including the exception thrown for a non-200
			// status.
			HttpResponseUtil.finalize(cpaResponse);
		}
	}

	/**
	 *  Set the response message with the given message and status code.
	 */
	private void setResponse(HttpResponse response, String responseMessage,
			int statusCode, String contentType) {
		InputStream input = null;
		// The character count is only a fallback and is replaced by the UTF-8 byte count. The two
		// differ for non-ASCII text: a 5-character message with one two-byte character gives 6.
		int contentLength = responseMessage.length();
		
		try {
			byte[] messageBytes = responseMessage.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
			contentLength = messageBytes.length;
			input = new ByteArrayInputStream(messageBytes);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		
		// Content-Length and Content-Type are rewritten only when the response already has an
		// ETag, and that ETag is removed. Otherwise those headers are left as they were.
		if (response.containsHeader("ETag")) {
			response.removeHeaders("ETag");
			response.removeHeaders("Content-Length");
			Header header = new BasicHeader("Content-Length", String
					.valueOf(contentLength));
			response.addHeader(header);
			
			response.removeHeaders("Content-Type");
			header = new BasicHeader("Content-Type", contentType);
			response.addHeader(header);
		}
		
		// The status is set whether or not the header branch above ran.
		response.setStatusCode(statusCode);
	}
}
