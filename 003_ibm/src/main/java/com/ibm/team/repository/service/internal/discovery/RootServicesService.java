package com.ibm.team.repository.service.internal.discovery;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.internal.registry.ServiceNotFoundException;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.discovery.nls.Messages;
import com.ibm.team.repository.service.mapping.IServerRenameProgressService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

@ServiceName("RootServicesService")
@ServiceDescription("Provides basic services for a root url, such as the JTS Public Repository URL.")
@Visibility("Private")
@Comment("Similar classes are <a href='./service?serviceUrl=com.ibm.team.repository.service.internal.discovery.ServerRenameRootServicesService'>"
		+ "ServerRenameRootServicesService</a> and <a href='./service?serviceUrl=com.ibm.team.repository.service.internal.discovery.DefaultRootServicesService'>DefaultRootServicesService</a> ")
public class RootServicesService extends BaseDiscoveryDocumentService implements IRootServicesService {

	private static final String SERVICES_RESOURCE = "services.xml";
	/**
	 * Matches "%name%" with an optional "/alias" suffix; e.g. "%server-URL%/scm" gives group(1)
	 * "server-URL" and group(2) "/scm". Names hold only letters and hyphens.
	 */
	private static final Pattern TEMPLATE_VARIABLE_PATTERN = Pattern.compile("%([a-zA-Z\\-]+)%(/[a-zA-Z0-9-_.]+)?");

	private static final String SERVER_URL_VARIABLE = "server-URL";
	private static final String APP_PARENT_URL_VARIABLE = "app-parent-URL";
	private static final String JTS_PARENT_URL_VARIABLE = "jts-parent-URL";

	private static final String AUTH_DOMAINS_VARIABLE = "auth-domains";
	private static final String AUTH_SERVER_URL_VARIABLE = "auth-server-URL";
	private static final String USER_SERVER_URL_VARIABLE = "user-server-URL";
	private static final String AUTH_REALM_NAME_VARIABLE = "realm-name";
	private static final String JSA_SSO_ENABLED_VARIABLE = "jsa-sso-enabled";

	private static final String LOCATION_PROPERTY = "discovery.document.location";

	private static final Log logger = LogFactory.getLog(RootServicesService.class.getName());

	private static final Set<String> URL_VARIABLES = new HashSet<String>();
	static {
		URL_VARIABLES.add(SERVER_URL_VARIABLE);
		URL_VARIABLES.add(AUTH_SERVER_URL_VARIABLE);
		URL_VARIABLES.add(USER_SERVER_URL_VARIABLE);
	}

	private static final String UNKNOWN_URL = "unknown";

	/**
	 * Indicates whether a server rename is in progress. Used to determine if a
	 * particular call to isRenameStateChange() is signalling the start or end
	 * of a rename.
	 */
	private AtomicBoolean isRenameInProgress = new AtomicBoolean(false);

	@Override
	protected void activate() {
		super.activate();
	}

	@Override
	protected void deactivate() {
		super.deactivate();
	}

	/**
	 * Get the ETag. Uses a SHA digest of the content-determining factors: the
	 * last modification time of the content file and the variable
	 * substitutions for the request.
	 * 
	 * @param requestUrl
	 *            the request url
	 * @return the etag component of the Content
	 * @throws TeamRepositoryException .
	 */
	@Override
	protected String getETag(String requestUrl) throws TeamRepositoryException {
		Map<String, String> variableSubstitutions = getVariableSubstitutions(requestUrl);
		return getETag(variableSubstitutions);
	}

	private String getETag(Map<String, String> variableSubstitutions) throws TeamRepositoryException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA"); //$NON-NLS-1$
			URL contentURL = getContentURL();
			// With no content URL configured, only the substitutions feed the digest.
			if (contentURL != null) {
				File file = getFileFromLocation(contentURL);
				long lastModified = file.lastModified();
				digest.update(Long.toString(lastModified).getBytes("UTF-8")); //$NON-NLS-1$
			}
			// Every substitution goes into the hash, so the ETag changes whenever any bound value
			// changes even if the file does not. The order follows HashMap iteration, so the tag
			// is only stable while the map's contents and capacity stay the same.
			for (Map.Entry<String, String> entry : variableSubstitutions.entrySet()) {
				digest.update(entry.getKey().getBytes("UTF-8")); //$NON-NLS-1$
				digest.update(entry.getValue().getBytes("UTF-8")); //$NON-NLS-1$
			}
			byte[] digestBytes = digest.digest();
			String digestString = new String(Base64.encode(digestBytes), "ASCII"); //$NON-NLS-1$
			return digestString;
		} catch (Throwable t) {
			throw new TeamRepositoryException(t);
		}
	}

	/**
	 * Get this service's Content
	 * 
	 * @param requestUrl
	 *            the request url
	 * @return the Content that results from binding the values in the document
	 * @throws TeamRepositoryException .
	 */
	@Override
	protected Content createContent(String requestUrl) throws TeamRepositoryException {
		String fileContents = getRawContent();
		return bindContent(fileContents, requestUrl);
	}

	/**
	 * Bind content values
	 * 
	 * @param fileContents
	 *            the xml file to be bound
	 * @param requestUrl
	 *            the request url
	 * @return the Content that results from binding the values in the document
	 * @throws TeamRepositoryException .
	 */
	protected Content bindContent(String fileContents, String requestUrl) throws TeamRepositoryException {
		Map<String, String> vars = getVariableSubstitutions(requestUrl);
		String boundContent = substitute(fileContents, vars);
		// The tag is computed from the same map used for binding, so the content and its tag stay
		// consistent within a request.
		String eTag = getETag(vars);
		return new Content(eTag, boundContent);
	}

	/**
	 * Builds the values bound into the document for one request. Each lookup that cannot read the
	 * rename status yields "unknown" rather than failing the request.
	 */
	private Map<String, String> getVariableSubstitutions(String requestUrl) {
		Map<String, String> vars = new HashMap<String, String>(6);

		// these are the variable substitution supported by services
		String repoUrl = UriUtil.trimTrailingSlash(getPublicRepositoryUrl(requestUrl));
		vars.put(SERVER_URL_VARIABLE, repoUrl);
		try {
			String appParentUrl = new URI(repoUrl + "/..").normalize().toString(); //$NON-NLS-1$
			// normalize needs a "." or "dir/.." on the path
			appParentUrl = UriUtil.trimTrailingSlash(appParentUrl);
			vars.put(APP_PARENT_URL_VARIABLE, appParentUrl);
		} catch (URISyntaxException e) {
			// skip this variable - not a big deal unless there's a misconfigured URL
		}
		// This can be "unknown" when the rename status cannot be read, and that value then also
		// appears in auth-domains.
		String authServerUrl = getAuthServerUrl(repoUrl);
		vars.put(AUTH_SERVER_URL_VARIABLE, authServerUrl);
		StringBuilder authDomains = new StringBuilder(authServerUrl);
		// With delegated authentication the repository URL is listed after the auth server URL,
		// comma separated.
		if (servletConfigurationService().useDelegatedAuthentication()) {
			authDomains.append(',');
			authDomains.append(repoUrl);
		}
		vars.put(AUTH_DOMAINS_VARIABLE, authDomains.toString());
		String jtsUrl = getJazzTeamServerUrl();
		vars.put(USER_SERVER_URL_VARIABLE, jtsUrl);
		try {
			String jtsParentUrl = new URI(jtsUrl + "/..").normalize().toString(); //$NON-NLS-1$
			// normalize needs a "." or "dir/.." on the path
			jtsParentUrl = UriUtil.trimTrailingSlash(jtsParentUrl);
			vars.put(JTS_PARENT_URL_VARIABLE, jtsParentUrl);
		} catch (URISyntaxException e) {
			// skip this variable - not a big deal unless there's a misconfigured URL
		}
		String authRealmName = getAuthRealmName();
		vars.put(AUTH_REALM_NAME_VARIABLE, authRealmName);
		// Bound as the text "true" or "false".
		vars.put(JSA_SSO_ENABLED_VARIABLE, Boolean.toString(AppModeUtil.isOidcEnabled()));
		return vars;
	}

	protected String getRawContent() throws TeamRepositoryException {
		return loadConfiguredContent();
	}

	/**
	 * Load resource contents
	 * 
	 * @param location
	 *            the location
	 * @return the loaded content
	 * @throws TeamRepositoryException .
	 */
	protected String getResourceContents(URL location) throws TeamRepositoryException {
		try {
			File file = getFileFromLocation(location);
			// Both a null file and a location the existence check rejects produce the same
			// not-found message, which names the property to set and the default file name.
			if (file == null || !fileExists(location)) {
				String message = NLS.bind(Messages.getClientString("RootServicesService.ServicesFileNotFound"), //$NON-NLS-1$
						location.toExternalForm(), "com.ibm.team.repository." + getLocationProperty(), //$NON-NLS-1$
						getDefaultResourceFilename());
				logger.error(message);
				throw new FileNotFoundException(message);
			}
			InputStream stream = new FileInputStream(file);
			return getResourceContents(stream);
		} catch (IOException ex) {
			String serverMessage = NLS.bind(Messages.getClientString("RootServicesService.ServicesFailedToLoadFromFile"), location.toExternalForm()); //$NON-NLS-1$
			logger.error(serverMessage, ex);
			// The details are logged here first, so the wrapping LoggedException marks the error
			// as already logged.
			throw new LoggedException(new TeamRepositoryException(Messages.getClientString("RootServicesService.ServicesFailedToLoad"), ex)); //$NON-NLS-1$
		}
	}

	protected String getDefaultResourceFilename() {
		return SERVICES_RESOURCE;
	}

	/**
	 * A configured location takes precedence over the default location computed from the resource
	 * file name; null means neither is available.
	 */
	private URL getContentURL() throws IOException {
		URL location = null;
		// If the location is set in the config parameters, return that
		location = getLocationFromConfigProperty();
		if (location != null) {
			return location;
		}
		location = computeDefaultLocation(getDefaultResourceFilename());
		if (location != null) {
			return location;
		}
		return null;

	}

	private String loadConfiguredContent() throws TeamRepositoryException {
		try {
			URL location = getContentURL();
			if (location != null) {
				return getResourceContents(location);
			}
			String message = Messages.getClientString("RootServicesService.ServicesFileNotConfigured"); //$NON-NLS-1$
			logger.error(message);
			throw new FileNotFoundException(message);
		} catch (IOException exp) {
			throw new TeamRepositoryException(exp);
		}
	}

	/**
	 * Returns whether the server rename state has changed since the last call.
	 */
	@Override
	protected boolean isRenameStateChange() throws TeamRepositoryException {

		// Each call compares the current rename state with the last one seen and records it.
		// getAndSet makes each transition report true to just one caller, even under concurrent
		// calls.
		boolean isRename = getServerRenameProgressService().isServerRenameInProgress();
		if (isRename) {
			if (!isRenameInProgress.getAndSet(true)) {
				// A server rename has just been initiated.
				logger.info("RootServicesService has detected that a server rename has been initiated."); //$NON-NLS-1$
				return true;
			}
		} else {
			if (isRenameInProgress.getAndSet(false)) {
				// A server rename has just finished.
				logger.info("RootServicesService has detected that a a server rename has completed."); //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	protected String getLocationProperty() {
		return LOCATION_PROPERTY;
	}

	private URL getLocationFromConfigProperty() throws MalformedURLException {
		return getLocationFromConfigProperty(getLocationProperty());
	}

	protected String substitute(String source, Map<String, String> variables) {
		StringBuffer buffer = new StringBuffer();
		int lastMatchEnd = 0;
		Matcher matcher = TEMPLATE_VARIABLE_PATTERN.matcher(source);
		while (matcher.find()) {
			buffer.append(source.substring(lastMatchEnd, matcher.start()));
			String key = matcher.group(1);
			String serviceAlias = matcher.group(2); // may be null
			// A placeholder whose name is not in the map is dropped from the output along with its
			// alias, because lastMatchEnd still moves past the match.
			if (variables.containsKey(key)) {
				String value = variables.get(key);
				buffer.append(value);
				if (serviceAlias != null) {
					// aliases on this server's own URL are resolved to their service path
					if (URL_VARIABLES.contains(key) && value.equals(variables.get(SERVER_URL_VARIABLE))) {
						buffer.append('/');
						buffer.append(getPathForServiceAlias(serviceAlias));
					} else {
						buffer.append(serviceAlias);
					}
				}
			}
			lastMatchEnd = matcher.end();
		}
		// Appends the text after the last match, or the whole source when nothing matched.
		buffer.append(source.substring(lastMatchEnd));
		return buffer.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected Log getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean expiresLater() {
		try {
			// Which delegate is used is decided again on every call, so a rename that starts or
			// ends between calls switches delegates at once.
			if (shouldUseServerRenameRootServicesService()) {
				logDebugRootServicesServiceUsedMessage("Using server rename root services service for getting expiration information"); //$NON-NLS-1$
				return getServerRenameRootServicesService().expiresLater();
			} 
		} catch (TeamRepositoryException e) {
			logCannotFetchServerRenameStatus(e);
			// When the rename status cannot be read, the content is treated as not expiring later.
			return false;
		}
		logDebugRootServicesServiceUsedMessage("Using default root services service for getting expiration information"); //$NON-NLS-1$
		return getDefaultRootServicesService().expiresLater();

	}

	public String getPublicRepositoryUrl(String requestUrl) {
		try {
			if (shouldUseServerRenameRootServicesService()) {
				logDebugRootServicesServiceUsedMessage("Using server rename root services service for fetching public repository url"); //$NON-NLS-1$
				return getServerRenameRootServicesService().getPublicRepositoryUrl(requestUrl);
			} 
		} catch (TeamRepositoryException e) {
			logCannotFetchServerRenameStatus(e);
			// Returns the literal "unknown" instead of throwing, so content can still be built.
			return UNKNOWN_URL;
		}
		logDebugRootServicesServiceUsedMessage("Using default root services service for fetching public repository url"); //$NON-NLS-1$
		return getDefaultRootServicesService().getPublicRepositoryUrl(requestUrl);

	}

	/**
	 * Returns the url of the authentication server.
	 * 
	 * @param repoUrl
	 *            the repository url (aka root services url)
	 * @return the url or "unknown" if the server rename status cannot be read
	 */
	private String getAuthServerUrl(String repoUrl) {
		try {
			if (shouldUseServerRenameRootServicesService()) {
				logDebugRootServicesServiceUsedMessage("Using server rename root services service for getting auth server url"); //$NON-NLS-1$
				return getServerRenameRootServicesService().getAuthServerUrl(repoUrl);
			} 
		} catch (TeamRepositoryException e) {
			logCannotFetchServerRenameStatus(e);
			return UNKNOWN_URL;
		}
		logDebugRootServicesServiceUsedMessage("Using default root services service for getting auth server url"); //$NON-NLS-1$
		return getDefaultRootServicesService().getAuthServerUrl(repoUrl);
	}

	private String getJazzTeamServerUrl() {
		try {
			if (shouldUseServerRenameRootServicesService()) {
				logDebugRootServicesServiceUsedMessage("Using server rename root services service for fetching Jazz team server url"); //$NON-NLS-1$
				return getServerRenameRootServicesService().getJazzTeamServerUrl();
			} 
		} catch (TeamRepositoryException e) {
			logCannotFetchServerRenameStatus(e);
			return UNKNOWN_URL;
		}
		logDebugRootServicesServiceUsedMessage("Using default root services service for fetching jazz team server url"); //$NON-NLS-1$
		return getDefaultRootServicesService().getJazzTeamServerUrl();
	}

	private String getAuthRealmName() {
		try {
			if (shouldUseServerRenameRootServicesService()) {
				logDebugRootServicesServiceUsedMessage("Using server rename root services service for fetching auth realm name"); //$NON-NLS-1$
				return getServerRenameRootServicesService().getAuthRealmName();
			} 
		} catch (TeamRepositoryException e) {
			logCannotFetchServerRenameStatus(e);
			// The placeholder "unknown" is also used for the realm name when the status cannot be
			// read.
			return UNKNOWN_URL;
		}
		logDebugRootServicesServiceUsedMessage("Using default root services service for getting auth realm name"); //$NON-NLS-1$
		return getDefaultRootServicesService().getAuthRealmName();
	}

	/**
	 * Helper method to determine which service to delegate to. The server
	 * rename service is chosen if a server rename is in progress, or if the
	 * default root services service is not available.
	 */
	private boolean shouldUseServerRenameRootServicesService() throws TeamRepositoryException {
		// A rename in progress always wins, even when the default service is available.
		if (isServerRenameInProgress()) {
			return true;
		} else {
			try {
				// This call only checks whether the default service is registered; the returned
				// reference is not used.
				getDefaultRootServicesService();
				return false;
			} catch (ServiceNotFoundException e) {
				return true;
			}
		}
	}

	/**
	 * Logs that the server rename status could not be read.
	 * 
	 * @param e
	 *            The throwable that occurred when reading the server rename
	 *            progress
	 */
	private void logCannotFetchServerRenameStatus(Throwable e) {
		logger.error("Error getting the server rename status", e); //$NON-NLS-1$
	}

	/**
	 * Logs at debug level which service is being used to derive the values
	 * bound in the document.
	 */
	protected void logDebugRootServicesServiceUsedMessage(String message) {
		logger.debug(message);
	}

	/**
	 * @return A reference to the IServletConfigurationService implementation
	 */
	private IServletConfigurationService servletConfigurationService() {
		return (IServletConfigurationService) getService(IServletConfigurationService.class);
	}

	/**
	 * Uses the IServerRenameProgressService to determine whether a server
	 * rename is currently in progress
	 */
	private boolean isServerRenameInProgress() throws TeamRepositoryException {
		return getServerRenameProgressService().isServerRenameInProgress();
	}

	/**
	 * @return A reference to the IServerRenameProgressService implementation
	 */
	private IServerRenameProgressService getServerRenameProgressService() {
		return (IServerRenameProgressService) getService(IServerRenameProgressService.class);
	}

	/**
	 * @return A reference to the IDefaultRootServiceService implementation
	 */
	private IDefaultRootServiceService getDefaultRootServicesService() {
		return (IDefaultRootServiceService) getService(IDefaultRootServiceService.class);
	}

	/**
	 * @return A reference to the IServerRenameRootServicesService
	 *         implementation
	 */
	private IServerRenameRootServicesService getServerRenameRootServicesService() {
		return (IServerRenameRootServicesService) getService(IServerRenameRootServicesService.class);
	}
}
