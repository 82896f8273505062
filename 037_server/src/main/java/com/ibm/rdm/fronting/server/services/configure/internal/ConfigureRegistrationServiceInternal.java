/*
 * Handles registration requests from the JTS. A POST checks the caller's version, records this
 * server's host, base path and the JTS root URL in the fronting properties, then replaces this
 * server's friend entry in friendsconfig.rdf with the supplied OAuth consumer key and secret. GET
 * and finalize requests only get fixed error responses. initializeRegistration runs the property
 * update before the friends update and recalculates repository state afterwards whether or not
 * either step fails. Failures inside a POST become a 400 plain-text reply built by setResponse,
 * which writes the body as UTF-8.
 */
package com.ibm.rdm.fronting.server.services.configure.internal;

import com.ibm.icu.text.IDNA;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.bootstrap.RRSBootstrapProperties;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.IFriendFactory;
import com.ibm.team.jfs.app.servlet.util.JtsVersionCheck;
import com.ibm.team.jfs.app.util.ErrorUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

public class ConfigureRegistrationServiceInternal extends InternalDomainServiceBase {	
	
	/**
	 * Request parameter names: finalize is checked on POST and finalizationNeeded on GET, while
	 * rootservices, rooturl, key, secret and appId are the registration inputs.
	 */
	static final String FINALIZE = "finalize"; //$NON-NLS-1$
	static final String FINALIZE_NEEDED = "finalizationNeeded"; //$NON-NLS-1$
	static final String DISCOVERYSERVICE = "discoveryService";
	static final String ROOTSERVICES = "rootservices";
	static final String ROOTURL = "rooturl";
	static final String TITLE = "title";
	static final String KEY = "key";
	static final String SECRET = "secret";
	static final String APPID = "appId";
	/**
	 * Resolved through IConfig.getAppContextConfigFile; the file is rewritten only if it already
	 * exists.
	 */
	static final String RRSfriendsconfigFilename = "friendsconfig.rdf";
	/**
	 * Title that identifies this server's entry in the friends configuration; the entry with this
	 * title is replaced on each registration.
	 */
	static final String RRSfriendTitle = "RRS_JFS";

	public static Log	 logger		  = LogFactory.getLog(ConfigureRegistrationServiceInternal.class);

	@Override
	protected RRCConstants.Service getServiceInfo(String uri) {
		return RRCConstants.Service.ConfigureRegistration;
	}
	
	public boolean allowsDataRedirect() { return false; }

	public boolean requiresLicenseCheck() {
		return false;
	}

	/**
	 * Only the presence of finalizationNeeded matters: absent gives 400 with the not-supported
	 * message, while present with any value, even empty, gives 501 with an empty body.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		HttpRequest getRequest = context.getRequest();	
		String finalize = RequestUtils.getFirstParameterValue(getRequest, FINALIZE_NEEDED);
		
		if(finalize==null) {
			String msg = ServerMessages.Configuration_RegistrationHandler_FinalizeNotSupported;
			setResponse(context.getResponse(), msg, HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType());
		} else {
			String msg = "";
			setResponse(context.getResponse(), msg, HttpStatus.SC_NOT_IMPLEMENTED, HttpContentTypes.TextPlain.getMimeType());
		}
		
	}

	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context)
	throws Exception {
		HttpRequest   postRequest = context.getRequest();
		try {
			String finalize =RequestUtils.getFirstParameterValue(postRequest, FINALIZE);
			// Any finalize parameter, even an empty one, ends the POST with 501 before any state
			// changes.
			if(finalize!=null) {
				String msg = ServerMessages.Configuration_RegistrationHandler_FinalizeNotSupported;
				setResponse(context.getResponse(), msg, HttpStatus.SC_NOT_IMPLEMENTED, HttpContentTypes.TextPlain.getMimeType());
				return;
			}
			
			String JTSVersion = RequestUtils.getFirstParameterValue(postRequest, "jtsVersion");
			
			// Boolean.getBoolean reads a JVM system property and is true only for the text true,
			// ignoring case; when it is set, the version is not checked at all.
			boolean disableJfsVersionCheck = Boolean.getBoolean("com.ibm.team.jfs.app.disableJtsVersionCheck");
		    // When the version is rejected, isValidJtsVersion has already written a conflict
		    // response, so nothing more is written here and no registration happens.
		    if (disableJfsVersionCheck || isValidJtsVersion(JTSVersion, postRequest, context.getResponse())) {

				initializeRegistration(context);
	
		    	// set the response message
				String msg = ServerMessages.Configuration_RegistrationHandler_Set;
				setResponse(context.getResponse(), msg, HttpStatus.SC_OK, HttpContentTypes.TextPlain.getMimeType());
			}
		} catch (Exception e) {
			// Catches every registration failure, including parameter errors and the wrapped
			// errors from the update methods, and answers 400 with the exception text bound into
			// the message.
			String msg = NLS.bind(ServerMessages.Configuration_RegistrationHandler_Failed, e.toString());
			logger.error(msg, e);
			setResponse(context.getResponse(), msg, HttpStatus.SC_BAD_REQUEST, HttpContentTypes.TextPlain.getMimeType()); 
		}
	}

	private void initializeRegistration(IInternalHttpServiceExecutionContext context) throws Exception {
		try {
			// update fronting.properties
			updateFrontingProperties(context);
			
			// update friendsconfig.rdf
			updateFriendsconfig(context);
		} finally {
			// Runs even after a failure, so repository state is recalculated against whatever
			// property and friends changes completed before the error.
			IRepositoryAccessManager repositoryAccessManager = context.getService(IRepositoryAccessManager.class);
			repositoryAccessManager.recalculateRepositoryState();
		}
	}

	private void updateFriendsconfig(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest postRequest = context.getRequest();
		String JTSRootServiceURL=RequestUtils.getFirstParameterValue(postRequest, ROOTSERVICES);
		String JTSRootURL = RequestUtils.getFirstParameterValue(postRequest, ROOTURL);
		
		String RRSOauthConsumerKey=RequestUtils.getFirstParameterValue(postRequest, KEY);
		String RRSOAuthConsumerSecret=RequestUtils.getFirstParameterValue(postRequest, SECRET);
		
		String RRSFriendAppId = RequestUtils.getFirstParameterValue(postRequest, APPID);
		
		// All five parameters must be present and non-empty; the error message binds them in this
		// order and shows **** in place of any non-null secret.
		if(JTSRootServiceURL==null || JTSRootServiceURL.length()==0 || 
				JTSRootURL==null || JTSRootURL.length()==0 || 
				RRSOauthConsumerKey==null || RRSOauthConsumerKey.length()==0||
				RRSOAuthConsumerSecret==null || RRSOAuthConsumerSecret.length()==0||
				RRSFriendAppId==null || RRSFriendAppId.length()==0){
			// invalid parameters - throw an error; the secret itself is masked
			String msg = NLS.bind(ServerMessages.Configuration_RegistrationHandler_ParmError,
					new String[]{JTSRootServiceURL, JTSRootURL, RRSOauthConsumerKey, RRSOAuthConsumerSecret == null ? null : "****", RRSFriendAppId});

			throw new Exception(msg);
		}
		
		
		IConfig config = context.getService(IConfig.class);
		// Refresh config properties
		try {
			// A refresh failure is logged but does not stop the friends update.
			config.refreshProperties();
		} catch (Exception e) {
			String msg = ServerMessages.Configuration_Properties_JFS_NoRefresh;
			logger.error(msg, e);
		}
		
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		// Without a friends configuration nothing below runs and no error is raised.
		if(friendsConfig!=null){				
			String rootServices = convertURLToASCII(JTSRootServiceURL);
			
			URI friendRootServicesLocation=null;
			try {
				// On a syntax error the problem is logged, the location stays null, and the friend
				// is still created with a null root services location.
				friendRootServicesLocation=new URI(rootServices);
			} catch (URISyntaxException e) {
				String msg = NLS.bind(ServerMessages.Configuration_JFS_RootUrl_Invalid, rootServices);
				logger.error(msg, e);
			}
			
			String friendTitle = RRSfriendTitle;
		
			String IdnaJTSRootURL = convertURLToASCII(JTSRootURL);
		
			// The converted JTS root URL is the only OAuth domain given to the new friend.
			List<String> oauthDomainURIs = Arrays.asList(new String[] {IdnaJTSRootURL});


			IFriend friend = friendsConfig.getFriendMatchForTitle(friendTitle);
			if(friend!=null){
				
				if(RRSOauthConsumerKey==null && RRSOAuthConsumerSecret==null) {
					//use the old key and secret
			        RRSOauthConsumerKey = friend.getOauthConsumerKey();
			        RRSOAuthConsumerSecret = friend.getOauthConsumerSecret();
				}
				
		        // The old entry is removed before the new one is added, so registering again
		        // replaces the entry for this title.
		        friendsConfig.removeFriend(friend);
			}

			
			if(RRSOauthConsumerKey!=null && RRSOAuthConsumerSecret!=null){
				friend = IFriendFactory.INSTANCE.createFriend(friendTitle, oauthDomainURIs, friendRootServicesLocation, RRSOauthConsumerKey, RRSOAuthConsumerSecret);
				friendsConfig.addNewFriend(friend);
	
				File f =config.getAppContextConfigFile(RRSfriendsconfigFilename);
	            // The document is written only to an existing file; when the file is missing, the
	            // new friend lives only in memory and an error is logged.
	            if (f.exists()) {
	                    try {
	                    	OutputStream ou = new FileOutputStream(f);
							friendsConfig.emitPrivateDocument(ou);
	                    } catch (FileNotFoundException e) {
	        				String msg = ServerMessages.Configuration_No_FriendsConfigRdf;
	    					logger.error(msg, e);
	                    } catch (IOException e) {
	        				String msg = ServerMessages.Configuration_No_FriendsConfigRdf;
	    					logger.error(msg, e);
	                    }
	                    // Runs after the write attempt even when that write failed and was only
	                    // logged.
	                    config.loadOAuthConsumerProperties();
	    				logger.info("CRRRS4100I The OAuth consumer properties were set.");
	            } else {
	                // some sort of installation problem
    				String msg = ServerMessages.Configuration_No_FriendsConfigRdf;
					logger.error(msg);
				}
			}
		}
	}
	
	private String convertURLToASCII(String url) throws Exception {
		URL oldUrl = new URL(url);
		// Check for non-ascii characters in the host name and convert to punycode if necessary
		String idnaHost = IDNA.convertIDNToASCII(oldUrl.getHost(), IDNA.DEFAULT).toString();
		URL newURL = new URL(oldUrl.getProtocol(), idnaHost, oldUrl.getPort(), oldUrl.getFile());
		return newURL.toString();
	}
	
	protected boolean isValidJtsVersion(String jtsVersion, HttpRequest request, HttpResponse response) throws IOException {
		// The server's build identifier is passed to the check along with the requested version.
		String version = RRSBootstrapProperties.getBuiltOn();
		if (jtsVersion == null) {
			// A missing jtsVersion is treated as 3.0.0.
			jtsVersion = "3.0.0";
		}
		
		String invalidError = JtsVersionCheck.checkValidJtsVersion(jtsVersion, "[3.0.1.6,4.1.0)", version);
		
		if (invalidError != null) {
			// Writes the conflict response itself, so callers must not write another response when
			// false is returned.
			ErrorUtils.conflict(request, response, invalidError);
			return false;
		} else {
			return true;
		}
	}

	private void updateFrontingProperties(IInternalHttpServiceExecutionContext context) throws Exception {

		HttpRequest postRequest = context.getRequest();
		// Host and path come from this request's own URI, so the server records the address the
		// registration request was sent to.
		URI RRSURI = new URI(RequestUtils.getRequestURI(postRequest));
		String host=RRSURI.getHost();
		String path=RRSURI.getPath();
		String basePath = null;
		try {
			if ((host != null) && (host.length() > 0)) {
				Config.getInstance().setHostName(postRequest, host);
				
				// log the results
				if (host.equals(Config.getInstance().getHostName())) {
					String msg = NLS.bind(ServerMessages.Configuration_Hostname_Set, host);
					ConfigureServiceInternal.logger.info(msg);
				} else {
					String msg = ServerMessages.Configuration_Hostname_Not_Set;
					ConfigureServiceInternal.logger.error(msg);
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}

		try {
			if ((path != null) && (path.length() > 0)) {
					
				if(path !=null) {
					if ((path != null) && (path.length() > 0)) {
						// The base path ends one character before the registration service name.
						// With name N and path /rrs/N, indexOf gives 5 and the base path is /rrs.
						// If N is absent or at index 0, the end index is negative, substring
						// throws, and the catch below reports the path as not set.
						basePath = path.substring(0, path.indexOf(RRCConstants.Service.ConfigureRegistration.getName())-1);
						Config.getInstance().setPathName(postRequest, basePath);
						if (basePath.equals(Config.getInstance().getPathName())) {
							String msg = NLS.bind(ServerMessages.Configuration_Pathname_Set, basePath);
							ConfigureServiceInternal.logger.info(msg);
						} else {
							String msg = ServerMessages.Configuration_Pathname_Not_Set;
							ConfigureServiceInternal.logger.error(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			String msg = ServerMessages.Configuration_Pathname_Not_Set;
			throw new Exception(msg,e);
		}
		
		IConfig config = context.getService(IConfig.class);
		String JTSRootURL = RequestUtils.getFirstParameterValue(postRequest, ROOTURL);
		// The JTS root URL is stored only when the rooturl parameter is supplied.
		if(JTSRootURL!=null){
			try {
				Properties props = config.getAppContextConfigProps("fronting.properties");
				Boolean JFSRootChanged = updateProperty(props, JTSRootURL, "com.ibm.rdm.fronting.server.serverBaseUrl");
				// The file is rewritten, and Config refreshed, only when the value differs from
				// the stored one.
				if(JFSRootChanged){
					File propFile = config.getAppContextConfigFile("fronting.properties");
					// write new properties to file
					String comment = "JTS Root URL updated";
					props.store(new FileOutputStream(propFile), comment);
					
					Config.getInstance().refreshProperties();
				}
			
				// Checked even when nothing changed, so a stored value that Config reports
				// differently is logged as not set.
				if (JTSRootURL.equals(Config.getInstance().getJFSServerURL())) {
					String msg = NLS.bind(ServerMessages.Configuration_JFS_URL_Property_Set, JTSRootURL) ;
					logger.info(msg);
				} else {
					String msg = ServerMessages.Configuration_JFS_URL_Property_Not_Set;
					logger.error(msg);
				}
			} catch (Exception e) {
				String msg = ServerMessages.Configuration_JFS_URL_Property_Not_Set;
				throw new Exception(msg,e);
			}
		}

	}

	private boolean updateProperty(Properties properties, String newValue, String propertyKey) throws Exception {
		// Returns true and updates the map when the stored value differs, and a missing key counts
		// as a change. newValue must be non-null, or equals throws.
		boolean changed=false;
		String oldValue = properties.getProperty(propertyKey);
		if(!newValue.equals(oldValue)){
			properties.setProperty(propertyKey, newValue);
			changed=true;
		}
		return changed;
	}

	private void setResponse(HttpResponse response, String responseMessage, int statusCode, String contentType) {
		InputStream input = null;

		
		try {
			// If the UTF-8 encoding were rejected, the exception would only be printed and the
			// entity content would stay null.
			input = new ByteArrayInputStream(responseMessage.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		BasicHttpEntity outEntity = new BasicHttpEntity();
		
		response.setEntity(outEntity);
		outEntity.setContent(input);
		
		
		// Only when an ETag is already present are Content-Length and Content-Type replaced;
		// otherwise neither header is set here.
		if(response.containsHeader(HttpHeaders.ETAG)){
			//These headers may have been added before, but the content is different.
			response.removeHeaders(HttpHeaders.ETAG);

				response.removeHeaders("Content-Length");
				Header header = new BasicHeader("Content-Length",String.valueOf(responseMessage.length()));
				response.addHeader(header);
				
				response.removeHeaders("Content-Type");
				header = new BasicHeader("Content-Type",contentType);
				response.addHeader(header);
		}

		
		response.setStatusCode(statusCode);

	}

}
