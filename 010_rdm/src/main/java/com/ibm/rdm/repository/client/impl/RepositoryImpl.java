/*
 * Represents one repository connection: its URL, user id, password and display name, plus the HTTP
 * and client-API objects built from them. The password is read from and written to Eclipse secure
 * storage under a node for the slash-encoded URL, then a node for the encoded user id. An Apache
 * commons HttpClient is built lazily by init, with a small connection pool, TLS or plain sockets,
 * optional proxy and the stored credentials. Most URL answers and project lookups go through a
 * lazily created client-API repository, and Project objects are cached by name. Changing the user,
 * password, URL or availability swaps in a new authenticationLock object, and reset clears the
 * cached projects and names.
 */
package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.ServiceDocument;
import com.ibm.rdm.repository.client.authentication.AuthenticationUtil;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.logging.HttpLogClient;
import com.ibm.rdm.repository.client.secure.SSLProtocolSocketFactory;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.util.URIUtil;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Assert;
import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

public class RepositoryImpl implements Repository, IProxyChangeListener {

	/**
	 * Root secure-storage node for every stored record. loadAuthorizationList and
	 * saveAuthenticationInfo use this constant, while removeAuthorizationInfo repeats the same
	 * literal.
	 */
	private static final String RDM_PREF_KEY = "com.ibm.rdm.repository.client"; //$NON-NLS-1$
	private static final String KEY_PASSWORD = "password"; //$NON-NLS-1$
	/**
	 * When this key is present, the stored password is Base64 of its UTF-8 bytes; without it the
	 * stored value is used as is.
	 */
	private static final String KEY_ENCODED = "encoded"; //$NON-NLS-1$

	/**
	 * Read once when the class loads; when the property is set, init builds an HttpLogClient
	 * writing to that directory instead of a plain HttpClient.
	 */
	private static String CSV_LOG_DIRECTORY = System.getProperty("rrc.csvlogdir"); //$NON-NLS-1$

	private URL url;
	private String userid;
	private String password;
	private String name;
	private CachingScheme cachingScheme;
	/**
	 * Keys are project names as passed to getProject. getProject and reset synchronize on this map
	 * itself.
	 */
	private HashMap<String, Project> projectsCache = new HashMap<String, Project>();
	/**
	 * Starts true, so configureProxy applies no proxy until setExcludeFromProxy(false) is called.
	 */
	private boolean isExcludedFromProxy = true;
	private boolean available = true;
	/**
	 * Null means the next getHttpClient call runs init; setURL and resetHttpClient set it back to
	 * null.
	 */
	private HttpClient httpClient = null;
	private AuthScope authScope = null;
	private boolean delegatedAuthentication;
	private String delegateHeader;
	private ServiceDocument serviceDocument = null;
	/**
	 * Its identity, not its content, changes: a fresh Object replaces it on credential changes, on
	 * reset and when the repository becomes unavailable.
	 */
	private Object authenticationLock = new Object();
	private boolean versionCompatible;

	/**
	 * Created on first use from the name, URL, user id and password current at that moment;
	 * resetAuthenticationInfo drops it so the next call rebuilds it.
	 */
	private com.ibm.rdm.client.api.Repository jfsRepository;
	/**
	 * Null means getAllProjectsNames must query the server; reset sets it back to null.
	 * archivedProjects is filled in the same pass.
	 */
	private String[] activeProjectNames;
	private List<String> archivedProjects;

	/**
	 * Static, so one value is shared by every instance; set by setOauthCookiesString and parsed by
	 * getOAuthCookies.
	 */
	private static String oauthCookiesString;

	public RepositoryImpl(URL url, String userId, String name) {
		this.url = url;
		this.userid = userId;
		this.name = name;
		// The password is looked up right away, so getPassword is non-null after construction
		// whenever a stored record exists for this URL and user.
		loadAuthorizationList();
	}

	/**
	 * Walks root, then encoded URL, then encoded user id, checking each level with nodeExists, so
	 * a missing record leaves password null and creates no nodes. If decoding throws, password
	 * keeps the raw stored value; a StorageException from the first get leaves it unchanged.
	 */
	private void loadAuthorizationList() {
		ISecurePreferences securePrefs = SecurePreferencesFactory.getDefault();
		ISecurePreferences rdmNode = securePrefs.node(RDM_PREF_KEY); // This is where all of the authorization info is persisted

		if (url != null) {
			String encodedUrl = EncodingUtils.encodeSlashes(url.toString()); // URLs have many forward slashes "/" that need to be encoded
			if (rdmNode.nodeExists(encodedUrl)) {
				ISecurePreferences urlNode = rdmNode.node(encodedUrl); // Contains one "record" of authorization info, indexed by the user id
				String encodedUserId = encodeUserName(userid);

				if (encodedUserId != null && urlNode.nodeExists(encodedUserId)) {
					ISecurePreferences userNode = urlNode.node(encodedUserId);
					try {
						password = userNode.get(KEY_PASSWORD, null);
						String encoded = userNode.get(KEY_ENCODED, null);
						if (encoded != null) {
							password = new String(EncodingUtils.decodeBase64(password), "UTF-8"); //$NON-NLS-1$
						}
					} catch (StorageException e) {
						RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
					} catch (UnsupportedEncodingException e) {
						RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
					}
				}
			}
		}
	}

	/**
	 * Null gives null. Names that contain extended characters are path-encoded as UTF-8, so their
	 * node name differs from the raw id; a plain name such as "alice" is returned unchanged. If
	 * encoding throws, the raw name is kept.
	 */
	private static String encodeUserName(String userName) {
		if (userName == null) {
			return null;
		}
		String encodedUserName = userName;
		if (RepositoryUtil.hasExtendedChars (userName)) {
			// If contains special chars we must encode
			try {
				encodedUserName = URIUtil.encodePath(userName, "UTF-8"); //$NON-NLS-1$
			} catch (URIException e) {
				// Should not get here
				e.printStackTrace();
			}
		}
		return encodedUserName;
	}

	public URL getUrl() {
		return url;
	}

	public String getUserId() {
		return userid;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Only acts on a real change, and a null current password always counts as one. An existing
	 * client gets the new credentials at once; when there is none, init sets them later.
	 */
	public void setPassword(String password) {
		if (this.password == null || !this.password.equals(password)) {
			this.password = password;
			if (httpClient != null)
				AuthenticationUtil.setCredentials(httpClient, getAuthScope(), userid, password);
			setAuthenticationLock(new Object());
		}
	}

	/**
	 * The following will remove the authorization info for the given uri and
	 * userid
	 * 
	 * @param uri
	 * @param userid
	 */
	public static void removeAuthorizationInfo(String uri, String userid) {
		// Static, so it parses the given string itself; a malformed URI is logged and nothing is
		// removed.
		ISecurePreferences securePrefs = SecurePreferencesFactory.getDefault();
		ISecurePreferences rdmNode = securePrefs.node("com.ibm.rdm.repository.client"); //$NON-NLS-1$
		URL url = null;
		try {
			url = URI.create(uri).toURL();
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}

		if (url != null) {
			String encodedUrl = EncodingUtils.encodeSlashes(url.toString());
			if (rdmNode.nodeExists(encodedUrl)) {
				ISecurePreferences urlNode = rdmNode.node(encodedUrl);
				
				String encodedUserId = encodeUserName(userid);
				if (encodedUserId != null && urlNode.nodeExists(encodedUserId)) {
					ISecurePreferences userNode = urlNode.node(encodedUserId);
					userNode.removeNode();
				}

				// Checked after the user node is removed, so the URL node goes only when its last
				// user is gone.
				if (urlNode.childrenNames() == null || urlNode.childrenNames().length == 0) {
					// No users below
					urlNode.removeNode();
				}

				// The flush runs whenever the URL node existed, even if no user node was removed.
				persistAuthenticationInfo();
			}
		}
	}

	public void setName(String newName) {
		// newName must be non-null, since equals is called on it. The list is given both names so
		// it can update its entry for this repository.
		if (!newName.equals(name)) {
			String oldName = name;
			name = newName;
			RepositoryList.getInstance().updateName (oldName, newName, this);
		}
	}

	public void setUserId(String userid) {
		if (this.userid == null || !this.userid.equals(userid)) {
			this.userid = userid;
			if (httpClient != null) {
				// Credentials are pushed only when a password is known; without one the client
				// keeps its previous credentials.
				if (password != null)
					AuthenticationUtil.setCredentials(httpClient, getAuthScope(), userid, password);
			}
			setAuthenticationLock(new Object());
		}
	}

	/**
	 * node() creates the URL and user nodes if they are missing. password must be non-null because
	 * its bytes are taken.
	 */
	public void saveAuthenticationInfo() {
		ISecurePreferences securePrefs = SecurePreferencesFactory.getDefault();
		ISecurePreferences rdmNode = securePrefs.node(RDM_PREF_KEY);

		if (url != null) {
			String encodedUrl = EncodingUtils.encodeSlashes(url.toString());
			ISecurePreferences urlNode = rdmNode.node(encodedUrl);
			String encodedUserId = encodeUserName(userid);
			ISecurePreferences userNode = urlNode.node(encodedUserId);

			try {
				// The true flag asks secure storage to encrypt the value; KEY_ENCODED is written
				// next so loadAuthorizationList knows to Base64-decode it.
				userNode.put(KEY_PASSWORD, EncodingUtils.encodeBase64(password.getBytes("UTF-8")), true); //$NON-NLS-1$
				userNode.put(KEY_ENCODED, "UTF-8", true); //$NON-NLS-1$

				// If either put throws, both the flush and the reset are skipped, leaving caches
				// untouched.
				persistAuthenticationInfo();
				reset();

			} catch (StorageException e) {
				RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			} catch (UnsupportedEncodingException e) {
				RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			}
		}
	}

	private static void persistAuthenticationInfo() {
		ISecurePreferences securePrefs = SecurePreferencesFactory.getDefault();
		ISecurePreferences rdmNode = securePrefs.node(RDM_PREF_KEY);

		try {
			// Flushing the root node writes pending changes for every URL and user, not only this
			// one.
			rdmNode.flush();
		} catch (IOException e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
	}

	/**
	 * Removes the stored record for the current URL and user but leaves the password field in
	 * memory. Dropping jfsRepository makes the next getJFSRepository call use the current fields.
	 */
	public void resetAuthenticationInfo() {
		if (getUrl() != null) {
			removeAuthorizationInfo(getUrl().toString(), getUserId());
		}
		jfsRepository = null;
	}

	/**
	 * The URL is compared as a string. On a change the HTTP client is dropped so init rebuilds it
	 * for the new host. authScope is cleared too, so it is rebuilt for the new host and port.
	 */
	public void setURL(URL url) {
		// url must be non-null here, since toString is called on it.
		if (this.url == null || !this.url.toString().equals(url.toString())) {
			this.url = url;
			httpClient = null;
			authScope = null;
			try {
				// The service document is re-pointed only if one has been set. reset runs inside
				// the try, so a malformed service document URL skips it.
				if (serviceDocument != null)
					serviceDocument.setServiceDocumentURL(new URL(getUrl(), "resources/rdm/servicedocument")); //$NON-NLS-1$
				reset();
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Each of these builders resolves a relative path against the repository URL, so a trailing
	 * slash matters. For example, base path "/rdm/" gives "/rdm/projects/rdm/query", but base path
	 * "/rdm" replaces the last segment and gives "/projects/rdm/query". A malformed result gives
	 * null.
	 */
	public URL getResourceQueryUrl() {
		try {
			return new URL(getUrl(), "projects/rdm/query"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getResourceSearchUrl() {
		try {
			return new URL(getUrl(), "projects/rdm/search"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getResourcesUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getProjectResourcesUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/projectresources"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Get URL for the service document
	 * 
	 * @return
	 */
	public URL getServiceDocumentUrl() {
		// Unlike most builders, this URL comes from the client-API repository rather than from
		// relative resolution.
		try {
			return new URL(getJFSRepository().getServiceDocumentUrl());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getIndexingRulesUrl() {
		try {
			return new URL(getUrl(), "indexing-rules"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getTextIndexingRulesUrl() {
		try {
			return new URL(getUrl(), "text-indexing-rules"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getUsersUrl() {
		try {
			return new URL(getUrl(), "users"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Uses only the URL; equals also compares names, but equal objects always share a URL
		// string, so the two stay consistent.
		return this.url.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Any Repository implementation matches when both URL string and name are equal; anything
		// else falls back to Object identity.
		if (o instanceof Repository) {
			Repository repo = (Repository)o;
			if ( this.url.toString().equals(repo.getUrl().toString()) && this.name.equals(repo.getName()))
					return true;

			return false;
		}

		return super.equals(o);
	}

	public URL getRootProjectUrl() {
		try {
			return new URL(getUrl(), "projects/rdm"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getTeamsUrl() {
		try {
			return new URL(getUrl(), "projects/rdm/teams/"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getWrapperResourcesCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/wrapperResources"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getExtendedResourcesCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/extendedResources"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getResourcesCollectionUrl() {
		try {
			return new URL(getJFSRepository().getResourcesUrl());
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getCommentsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/comments"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getPrivateTagListsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/tags"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getPublicBookmarksCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/publicBookmarkLists"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getAuthenticationUrl() {
		return getJFSRepository().getAuthenticationUrl();
	}

	public URL getPrivateBookmarkListsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/privateBookmarkLists"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getAttributeGroupsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/attributeGroups"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getRoleAssignmentsUrl() {
		try {
			return new URL(getUrl(), "projects/rdm/role-assignments"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getTemplateCollectionURL() {
		try {
			return new URL(getUrl(), "resources/rdm/templates"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getReqProConnectionsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/reqProConnections"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getDoorsConnectionsCollectionUrl() {
		try {
			return new URL(getUrl(), "resources/rdm/doorsConnections"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public CachingScheme getCachingScheme() {
		return cachingScheme;
	}

	public void setCachingScheme(CachingScheme scheme) {
		this.cachingScheme = scheme;
	}

	private Project createProject(String name) {

		// The name is URI-decoded before lookup. Null is returned when the client API knows no
		// such project or reports a malformed URL.
		com.ibm.rdm.client.api.Project jfsProject = getJFSRepository().getProject(org.eclipse.emf.common.util.URI.decode(name));
		try {
			if (jfsProject == null)
				return null;
			return new ProjectImpl(this, org.eclipse.emf.common.util.URI.decode(name), new URL(jfsProject.getUrl()));

		} catch (MalformedURLException e) {
			return null;
		}
	}

	public Project getProject(String projectName) {
		Project project = null;
		synchronized (projectsCache) {
			// First the raw name is tried, then its authority-encoded form, so a project cached
			// under either spelling is found.
			project = projectsCache.get(projectName);

			if (project == null) {
				// In case the name contains chars that need encoding
				String encoded = org.eclipse.emf.common.util.URI.encodeAuthority(projectName, true);
				project = projectsCache.get(encoded);		
			}

			if (project == null) {
				project = createProject(projectName);
				if ( project == null){
					try {
						// Fallback project whose URL is the repository URL string with the raw
						// name appended; for example, base path "/rdm/" and name "Demo" give
						// "/rdm/Demo". It is returned without being cached, so each such call
						// builds a new one.
						return new ProjectImpl(this, org.eclipse.emf.common.util.URI.decode(projectName), new URL(getUrl().toString() + projectName));
					} catch (MalformedURLException e) {
						return project;
					}
				}
				projectsCache.put(projectName, project);
			}
			return project;
		}
	}

	public boolean isProjectURL(URL url) {
		String projectAreasUrl = getJFSRepository().getProjectAreasUrl();
		if (projectAreasUrl == null) {
			return false;
		}
		// Case-insensitive prefix test; when the client API has no project-areas URL, nothing
		// counts as a project URL.
		return url.toString().toLowerCase().startsWith(projectAreasUrl.toLowerCase());
	}

	/**
	 * The prefix match ignores case, as for project URLs.
	 */
	public boolean isBaselineUrl(String url) {
		// Prefix is the client-API repository URL string, then the baselines constant, then a
		// slash.
		String baselinesUrl = getJFSRepository().getUrlString() + com.ibm.rdm.client.api.Repository.RRC_BASELINES_URL + "/"; //$NON-NLS-1$
		return url.toLowerCase().startsWith(baselinesUrl.toLowerCase());
	}

	public boolean isRepositoryURL(URL url) {
		// Exact, case-sensitive string match, unlike the prefix checks around it.
		return url.toString().equals(getUrl().toString());
	}

	public boolean isFolderURL(URL url) {
		return url.toString().toLowerCase().startsWith(getJFSRepository().getFoldersUrl().toLowerCase());
	}

	public boolean isResourceURL(URL url) {
		// Prefix comes from the client-API resources URL, matched without regard to case.
		URL resourceURL = this.getResourcesCollectionUrl();
		return url.toString().toLowerCase().startsWith(resourceURL.toString().toLowerCase());
	}

	public boolean isWrapperResourceURL(URL url) {
		return url.toString().toLowerCase().startsWith(getJFSRepository().getWrapperResourceUrl().toLowerCase());
	}

	public boolean isResourceURL(String url) {
		URL resourceURL = this.getResourcesCollectionUrl();
		return url.toLowerCase()
				.startsWith(resourceURL.toString().toLowerCase());
	}

	public boolean isWrapperResourceURL(String url) {
		return url.toLowerCase().startsWith(getJFSRepository().getWrapperResourceUrl().toLowerCase());
	}

	public boolean isExtendedResourceURL(URL url) {
		URL resourceURL = this.getExtendedResourcesCollectionUrl();
		return url.toString().toLowerCase().startsWith(resourceURL.toString().toLowerCase());
	}

	public Project getProjectFromProjectURL(URL projectURL) {
		// The project is resolved by URL, but the result goes through getProject by name so the
		// cached instance is returned.
		com.ibm.rdm.client.api.Project jfsProject = ProjectUtil.getInstance().getProject(getJFSRepository(), projectURL);
		if (jfsProject != null) {
			return getProject(jfsProject.getName());
		}
		return null;
	}

	public Project getProjectFromResourceURL(URL resourceURL) {
		// The resource URL is first mapped to a project, then its client-API name is used to get
		// the cached instance from this repository.
		Project project = ProjectUtil.getInstance().getProject(resourceURL);
		if (project == null) {
			return null;
		}
		com.ibm.rdm.client.api.Project jfsProject = project.getJFSProject();
		String projectName = null;
		if ( jfsProject != null) {
			projectName = jfsProject.getName();
		}

		return getProject(projectName);
	}

	public void setAvailable(boolean b) {
		setAvailable(b, true);
	}

	/**
	 * The repository list is notified only on a real change and only when notify is true. Going
	 * unavailable always swaps the lock, even if already unavailable.
	 */
	public void setAvailable(boolean b, boolean notify) {
		boolean wasAvailable = available;
		available = b;
		if (wasAvailable != b && notify)
			RepositoryList.getInstance().repositoryUpdated(this);

		if (!b) {
			setAuthenticationLock(new Object());
		}
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Synchronized, and it rechecks for null, so concurrent getHttpClient calls build one client.
	 * Port: the scheme default wins, else 443 for https and 80 otherwise, and an explicit port
	 * overrides both; for example, an https URL without a port resolves to 443.
	 */
	public synchronized void init() {
		if (httpClient == null) {

			String repoProtocol = getUrl().getProtocol();
			String repoHost = getUrl().getHost();
			int repoDefaultPort = (getUrl().getDefaultPort() == -1 ? ("https".equalsIgnoreCase(repoProtocol) ? 443 : 80)   //$NON-NLS-1$
					: getUrl().getDefaultPort());
			int repoPort = (getUrl().getPort() == -1 ? repoDefaultPort : getUrl().getPort());

			HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
			// Both limits are 5, so at most five requests run at once over this client; stale
			// checking retests pooled connections before reuse.
			connectionManagerParams.setDefaultMaxConnectionsPerHost(5); // Max concurrent connections per host.
			connectionManagerParams.setMaxTotalConnections(5); // Max concurrent connections.
			connectionManagerParams.setTcpNoDelay(true);
			connectionManagerParams.setLinger(-1);
			connectionManagerParams.setStaleCheckingEnabled(true);

			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.setParams(connectionManagerParams);
			if (CSV_LOG_DIRECTORY != null) {
				httpClient = new HttpLogClient(connectionManager, CSV_LOG_DIRECTORY);
			} else {
				httpClient = new HttpClient(connectionManager);
			}

			HostConfiguration hostConfiguration = new HostConfiguration();
			if ("https".equalsIgnoreCase(repoProtocol)) { //$NON-NLS-1$
				// The proxy type passed next matches the scheme: "HTTPS" here, "HTTP" in the other
				// branch.
				Protocol httpsProtocol = new Protocol("https", SSLProtocolSocketFactory.INSTANCE, repoDefaultPort); //$NON-NLS-1$
				hostConfiguration.setHost(repoHost, repoPort, httpsProtocol);
				configureProxy(httpClient, hostConfiguration, "HTTPS"); //$NON-NLS-1$
			} else {
				Protocol protocol = new Protocol("http", new DefaultProtocolSocketFactory(), repoDefaultPort); //$NON-NLS-1$
				hostConfiguration.setHost(repoHost, repoPort, protocol);
				configureProxy(httpClient, hostConfiguration, "HTTP"); //$NON-NLS-1$
			}

			httpClient.setHostConfiguration(hostConfiguration);

			// Credentials are set last, scoped by getAuthScope, after the host and proxy are in
			// place.
			AuthenticationUtil.setCredentials(httpClient, getAuthScope(), userid, password);
		}
	}

	/**
	 * Applies a proxy only when the repository is not excluded, the plugin is running, proxies are
	 * enabled and the service returns data for this host. Proxy credentials are set only when both
	 * user id and password are given.
	 */
	private void configureProxy(HttpClient httpClient, HostConfiguration hostConfiguration, String proxyType) {
		if (!isExcludedFromProxy) {
			RDMRepositoryClientPlugin plugin = RDMRepositoryClientPlugin.getDefault();
			if (plugin != null) {
				IProxyService proxyService = plugin.getProxyService();
				if (proxyService.isProxiesEnabled()) {
					IProxyData proxyData = proxyService.getProxyDataForHost(getUrl().getHost(), proxyType);
					if (proxyData != null) {
						hostConfiguration.setProxy(proxyData.getHost(), proxyData.getPort());
						if (proxyData.getUserId() != null && proxyData.getPassword() != null) {
							httpClient.getState().setProxyCredentials(new AuthScope(proxyData.getHost(), proxyData.getPort()),
									new UsernamePasswordCredentials(proxyData.getUserId(), proxyData.getPassword()));
						}
					}
				}
			}
		}
	}

	public HttpClient getHttpClient() {
		// This null check is unsynchronized; init is synchronized and checks again before
		// building.
		if (httpClient == null) {
			init();
		}
		return httpClient;
	}

	/**
	 * Dropping the client makes the next getHttpClient rebuild it, picking up current proxy
	 * settings and credentials.
	 */
	public void resetHttpClient() {
		httpClient = null;
		setAuthenticationLock(new Object());
	}

	/**
	 * The client is kept only when it exists, the repository host is listed as non-proxied and the
	 * client has no proxy host. In every other case it is rebuilt. For example, a host in the list
	 * with a current proxy host leads to a reset.
	 */
	public void proxyInfoChanged(IProxyChangeEvent event) {
		if (httpClient != null) {
			for (String host : event.getNonProxiedHosts()) {
				if (getUrl().getHost().equals(host)) {
					// If the host is in the non-proxied set, then only
					// refresh if we are currently proxied.
					if (httpClient.getHostConfiguration().getProxyHost() == null)
						return;
				}
			}
		}
		resetHttpClient();
	}

	public void setExcludeFromProxy(boolean isExcludedFromProxy) {
		this.isExcludedFromProxy = isExcludedFromProxy;
	}

	public boolean isExcludeFromProxy() {
		return isExcludedFromProxy;
	}

	/**
	 * Cached until setURL clears it. A URL without an explicit port gives port -1, which AuthScope
	 * treats as any port on that host.
	 */
	public AuthScope getAuthScope() {
		if (authScope == null) {
			String repoHost = getUrl().getHost();
			int repoPort = getUrl().getPort();
			authScope = new AuthScope(repoHost, repoPort, AuthScope.ANY_REALM);
		}

		return authScope;
	}

	public String getRepoPath() {
		return getUrl().getPath();
	}

	public String getDelegateHeader() {
		return delegateHeader;
	}

	public boolean isDelegatedAuthentication() {
		return delegatedAuthentication;
	}

	public void setDelegateHeader(String delegateHeader) {
		this.delegateHeader = delegateHeader;
	}

	public void setDelegatedAuthentication(boolean delegatedAuthentication) {
		this.delegatedAuthentication = delegatedAuthentication;
	}

	/**
	 * Before clearing the cache, each cached project's URL is mapped to its name. After the
	 * client-API repository is reset and projects are fetched again, a project at the same URL
	 * with a new name renames ProjectUtil's cache entries. For example, "Alpha" cached at URL U,
	 * now reported as "Beta" at U, gives updateCacheEntries("Alpha", "Beta").
	 */
	public void reset() {
		Map<String, String> projectUrlsToNames = new HashMap<String, String>();
		synchronized (projectsCache) {
			for (Project project: projectsCache.values()) {
				com.ibm.rdm.client.api.Project jfsProject = project.getJFSProject();
				if (jfsProject != null) {
					projectUrlsToNames.put(jfsProject.getUrl(), jfsProject.getName());
				}
			}
			projectsCache.clear();
			getJFSRepository().reset();
		}
		RepositoryUtil.getInstance().clearUserCache(this);
		setAuthenticationLock(new Object());

		// Forces getAllProjectsNames to query the server again.
		activeProjectNames = null;
		for (com.ibm.rdm.client.api.Project newJfsProject : getJFSRepository().getProjects()) {
			String newName = newJfsProject.getName();
			String oldName = projectUrlsToNames.get(newJfsProject.getUrl());
			if (oldName != null && ! oldName.equals(newName)) {
				ProjectUtil.getInstance().updateCacheEntries(oldName, newName);
			}
		}
	}

	public Object getAuthenticationLock() {
		return authenticationLock;
	}

	public void setAuthenticationLock(Object lock) {
		authenticationLock = lock;
	}

	public boolean getVersionCompatible() {
		return versionCompatible;
	}

	public void setVersionCompatible(boolean isVersionCompatible) {
		this.versionCompatible = isVersionCompatible;
	}

	public com.ibm.rdm.client.api.Repository getJFSRepository() {
		// Not synchronized; uses the name, URL, user id and password current when it is first
		// called.
		if (jfsRepository == null) {
			jfsRepository = ClientFactory.INSTANCE.createRepository(name, url.toString(), userid, password);
		}
		return jfsRepository;
	}

	public static synchronized void setOauthCookiesString(String oauthCookiesString) {
		RepositoryImpl.oauthCookiesString = oauthCookiesString;
	}

	/**
	 * The static string must already be set. The first "Cookie: " prefix is removed and written
	 * back, then the rest is split on every ';' and every space. For example, "Cookie: a=1; b=2"
	 * gives ["a=1", "b=2"].
	 */
	public String[] getOAuthCookies() {
		oauthCookiesString = oauthCookiesString.replaceFirst("Cookie: ", ""); //$NON-NLS-1$//$NON-NLS-2$
		StringTokenizer cookies = new StringTokenizer(oauthCookiesString, "; "); //$NON-NLS-1$ 
		String[] oauthCookies = new String[cookies.countTokens()];
		int i=0;
		while (cookies.hasMoreTokens()) {
			oauthCookies[i++] = cookies.nextToken().trim();
		}
		return oauthCookies;
	}

	/**
	 * Cached until reset. It queries project areas including archived ones, parses only a 200
	 * response with a body, and sorts names into active and archived. On any failure an empty
	 * array is cached and kept until the next reset.
	 */
	public String[] getAllProjectsNames() {
		if (activeProjectNames == null) {
			archivedProjects = new ArrayList<String>();
			String projectsUrl = getJFSRepository().getProjectAreasUrl() + "?includeArchived=true"; //$NON-NLS-1$
			RRCRestClient client = new RRCRestClient();
			List<String> retrievedProjects = new ArrayList<String>();
			try {
				RestResponse restResponse = client.performGet(getJFSRepository().getJfsRepository(), projectsUrl, null);
				if (restResponse != null && restResponse.getStream() != null && restResponse.getResponseCode() == 200) {
					InputStream inputStream = restResponse.getStream();
					SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
					SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
					saxParser.parse(inputStream, projectAreasHandler);
					List<JFSProjectAreaResource> projectAreas = projectAreasHandler.getParsedProjectAreas();
					for (JFSProjectAreaResource projectArea : projectAreas) {
						if (!projectArea.isArchived()) {
							retrievedProjects.add(projectArea.getName());
						} else {
							archivedProjects.add(projectArea.getName());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			activeProjectNames = retrievedProjects.toArray(new String[retrievedProjects.size()]);
		}
		return activeProjectNames;
	}

	public List<String> getArchivedProjectNames() {
		// Called for its side effect of filling archivedProjects when names are not yet cached.
		getAllProjectsNames();
		return archivedProjects;
	}

	/**
	 * Token and secret must both be non-null. Cookies built from them are installed on both
	 * client-API HTTP clients. A new client then replaces httpClient, sharing the current client's
	 * host setup, parameters and connection manager.
	 */
	public void setOauthAccess(String oauthToken, String tokenSecret, Cookie[] sessionCookies) {
		Assert.isTrue(oauthToken != null && tokenSecret != null);

		HttpState state = new HttpState();
		String domain = getUrl().getHost();
		if (sessionCookies != null) state.addCookies(sessionCookies);

		// Values are wrapped in double quotes and scoped to the repository host and path; a null
		// expiry makes them session cookies, and the final true marks them secure.
		Cookie cookie1 = new Cookie(domain, "jfs-oauth-access-token0", '"'+oauthToken+'"', getRepoPath(), null, true); //$NON-NLS-1$
		Cookie cookie2 = new Cookie(domain, "jfs-oauth-access_token-secret0", '"'+tokenSecret+'"', getRepoPath(), null, true); //$NON-NLS-1$

		state.addCookie(cookie1);
		state.addCookie(cookie2);

		getJFSRepository().getHttpClient().setState(state);
		getJFSRepository().getJfsRepository().getHttpClient().setState(state);

		// getHttpClient runs init first if needed, so there is always a client whose settings can
		// be copied.
		HttpClient oldhttpClient = getHttpClient();

		HttpClient httpClient = new HttpClient();
		httpClient.setHostConfiguration(oldhttpClient
				.getHostConfiguration());
		httpClient.setParams(oldhttpClient.getParams());
		httpClient.setHttpConnectionManager(oldhttpClient
				.getHttpConnectionManager());

		// Static flag, so it changes redirect handling for every RRCRestClient use, not only this
		// repository.
		RRCRestClient.useRedirect = true;
		// The new client gets its own HttpState holding the same cookies, separate from the state
		// given to the client-API clients.
		state = new HttpState();
		if (sessionCookies != null) state.addCookies(sessionCookies);

		state.addCookie(cookie1);
		state.addCookie(cookie2);
		httpClient.setState(state);
		this.httpClient = httpClient;

		//Setting the credentials back to null for JFS Repository
		AuthScope authScope = new AuthScope(getUrl().getHost(), getUrl().getPort(), AuthScope.ANY_REALM);
		AuthenticationUtil.setCredentials(getJFSRepository().getHttpClient(), authScope, null, null);
	}

}
