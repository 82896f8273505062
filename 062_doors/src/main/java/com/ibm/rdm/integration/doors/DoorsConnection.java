/*
 * Holds one DOORS connection per project and caches it in a static table keyed by the project URL
 * string. The server and database come from an XML integration document in the project's service
 * document: populateConnection reads them from the first Project element, and save writes them
 * back, creating the document when none was loaded and updating it otherwise. The username and
 * password live only in memory. Setters that change the server or credentials raise the refresh
 * flag, and getHttpClient rebuilds its pooled HTTP client on its next call when that flag is set
 * or no client exists yet.
 */
package com.ibm.rdm.integration.doors;

import com.ibm.rdm.client.api.IClientResource;
import com.ibm.rdm.client.api.ProjectServiceDocument;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.ProjectImpl;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.secure.SSLProtocolSocketFactory;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DoorsConnection {
	//Hashtable used to store DOORS connections, keyed by the project URL
	private static Hashtable<String, DoorsConnection> connections = new Hashtable<String, DoorsConnection>();
	
	/**
	 * XPath that matches Project elements at any depth; only the first match is read.
	 */
	public static final String DOORS_project_query_attribute = "//Project";
	/**
	 * These two attribute names must stay equal to the literals that save writes, or a saved
	 * connection reads back with empty fields.
	 */
	private static final String DOORS_server_attribute = "Server";
	private static final String DOORS_database_attribute = "Database";
	/**
	 * Name of the integration document, used both when reading it and when creating or updating
	 * it.
	 */
	private static final String connection_resource = "doors";
	
	//This is the HTTPClient we create to communicate with DOORS
	private HttpClient httpClient;
	
	
	private Project project;
	private String sessionUsername, sessionPassword, database, server;
	/**
	 * Set whenever the server or credentials change, so that getHttpClient knows its client is out
	 * of date.
	 */
	protected boolean refresh = false;
	private boolean storeCredentials;

	/**
	 * Non-null only when populateConnection found an existing document; saveControlDocument uses
	 * null to choose create over update.
	 */
	private IClientResource.ResourceContent content;
	
	/**
	 * Only getConnection builds instances, so each one either gets populated or comes from the
	 * cache.
	 */
	private DoorsConnection(Project project) {
		this.storeCredentials = false;
		this.project = project;
		this.server = null;
		this.database = null;
		this.sessionUsername = null;
		this.sessionPassword = null;
	}
	
	/**
	 * Blanks the server and database and saves, so the stored document stays but isValidConnection
	 * then returns false; any exception is only logged.
	 */
	public static void removeConnection(Project project) {
		try {
			DoorsConnection con = getConnection(project);
			if(con != null) {
				con.setServer("");
				con.setDatabase("");
				con.clearCredentials();
				con.save();
			}
		} catch (Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
	}
	
	/**
	 * Drops the cached entry, so the next getConnection builds a new object and reads the document
	 * again.
	 */
	public static void invalidateConnectionCache(Project project) {
		connections.remove(project.getURL().toString());
	}
	
	public static DoorsConnection getConnection(Project project) {
		return getConnection(project, true);
	}
	
	/**
	 * Passing false for checkCache re-reads the document into the cached object even when one
	 * exists.
	 */
	public static DoorsConnection getConnection(Project project, boolean checkCache) {
		DoorsConnection connection = connections.get(project.getURL().toString());
		
		if(connection == null) {
			connection = new DoorsConnection(project);
			// A new object holds no data yet, so it is always populated whatever the caller asked
			// for.
			checkCache = false;
		}
		
		
		//Sometimes we want to make sure that we get the data within the connection data and not just the connection
		//to use in things such as error checking
		if(!checkCache) {
			try {
				populateConnection(connection);
				// The connection is cached only after population succeeds; on failure the caller
				// still gets the object, and the next call tries again.
				connections.put(project.getURL().toString(), connection);
			} catch (Exception e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			}
			
		} 
		
		return connection;
	}
	
	// Sets up the attributes of this connection by pulling them out of the control document
	private static DoorsConnection populateConnection(DoorsConnection connection) throws Exception {
		ProjectServiceDocument serviceDocument = connection.getProject().getJFSProject().getServiceDocument();
		IClientResource.ResourceContent content = serviceDocument.getIntegrationDocument(connection_resource);
		
		// With no document, server and database stay as they were (null for a new object).
		if (content != null) {
			connection.setContent(content);
			InputStream is = content.getStream();
			DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
			try {
				Document doc = db.parse(is);
				NodeList projectNodes = ResourceUtils.findNodes(
						DOORS_project_query_attribute, doc);
				if (projectNodes.getLength() > 0) {
					Element element = (Element) projectNodes.item(0);
					// A missing attribute yields an empty string from the DOM, which
					// isValidConnection treats as not set.
					String server = element.getAttribute(DOORS_server_attribute);
					String database = element.getAttribute(DOORS_database_attribute);

					connection.setServer(server);
					connection.setDatabase(database);						
				}
			} finally {
				// The builder is handed back even when parsing throws.
				JRSResultsParser.returnDocumentBuilder(db);
			}
		}		
		
		return connection;
	}
	
	/**
	 * Builds a lone Project element carrying the current server and database, serializes it to
	 * text and stores it through saveControlDocument.
	 */
	public boolean save() {
		//We need to build the xml document that will be written out to the config doc
		DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
		
		try {
			Document document = db.newDocument();
			
			Element root = document.createElement("Project");
			root.setAttribute("Server", this.getServer());
			root.setAttribute("Database", this.getDatabase());
			
			Source source = new DOMSource(root);
			
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			// Identity transformer: it copies the element to the writer as XML text without
			// changing it.
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			
			saveControlDocument(writer);
			
		} catch(Exception e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
			return true;
		} finally {
			JRSResultsParser.returnDocumentBuilder(db);
		}
		
		return true;
	}
	
	private void setContent(IClientResource.ResourceContent content) {
		this.content = content;
	}

	// Saves the control document to the server, creating it if it does not exist yet
	private void saveControlDocument(StringWriter writer) {
		byte[] bytes = (byte[]) null;

		try {
			// Encodes as UTF-8 and falls back to the platform default charset only if UTF-8 is
			// reported unsupported.
			bytes = writer.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), ex);
			RepositoryUtil.handleUnsupportedEncodingException(ex);
			bytes = writer.toString().getBytes();
		}

		try {
			// Cast back to a ProjectImpl to get access to the JFSProject
			ProjectImpl projectImpl = (ProjectImpl) project;
			com.ibm.rdm.client.api.Project jfsProject = projectImpl.getJFSProject();
			ProjectServiceDocument serviceDocument = jfsProject.getServiceDocument();
			// Example: a project with no stored document reaches the create branch; one loaded by
			// populateConnection reuses its content object and updates it.
			if (content == null) {
				serviceDocument.createIntegrationDocument(connection_resource, bytes, "application/xml", jfsProject);
			} else {
				content.setContent(bytes);
				serviceDocument.updateIntegrationDocument(connection_resource, content);
			}
		} catch (IOException ex) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), ex);
		}
	}
	
	/**
	 * The refresh flag makes the next getHttpClient rebuild the client, and setCredentials then
	 * clears credentials and turns off preemptive authentication.
	 */
	public void clearCredentials() {
		this.sessionUsername = null;
		this.sessionPassword = null;
		this.storeCredentials = false;
		refresh = true;
	}
	
	public void setStoreCredentials(boolean store) {
		this.storeCredentials = store;
	}
	
	public boolean getStoreCredentials() {
		return this.storeCredentials;
	}
	
	/**
	 * Both the server and the database must be non-null and non-empty.
	 */
	public boolean isValidConnection() {
		if(getServer() == null || getServer().equals(""))
			return false;
		if(getDatabase() == null || getDatabase().equals(""))
			return false;
		
		return true;
	}
	
	public String getServer() {
		return this.server;
	}
	
	public void setServer(String server) {
		// A null server always counts as a change and sets refresh.
		if (server == null || !server.equals(this.server)) {
			this.server = server;
			this.refresh = true;
		}
	}
	
	public String getDatabase() {
		return this.database;
	}
	
	/**
	 * No refresh here, because the HTTP client uses only the server and credentials.
	 */
	public void setDatabase(String database) {
		this.database = database;
	}
	
	public String getSessionUsername() {
		return this.sessionUsername;
	}
	
	public void setSessionUsername(String username) {
		// The username must not be null; refresh is set only when it differs from the current
		// value.
		if(!username.equals(this.sessionUsername)) {
			this.sessionUsername = username;
			refresh = true;
		}
	}
	
	public String getSessionPassword() {
		return this.sessionPassword;
	}
	
	public void setSessionPassword(String password) {
		// The password must not be null; the same change check applies.
		if(!password.equals(this.sessionPassword)) {
			this.sessionPassword = password;
			refresh = true;
		}
	}
	
    public Project getProject() {
 	   return this.project;
    }
    
	/**
	 * The client is rebuilt whenever the server or credentials change. If the server is not a
	 * valid URL, the code logs the error and throws an IllegalStateException.
	 */
	public HttpClient getHttpClient() {
		// Clearing the flag first means a failing URL parse still leaves refresh false.
		if (httpClient == null || refresh) {
			refresh = false;
			URL url = null;
			try {
				// The server must be an absolute URL; an unparseable value is logged and rethrown
				// as IllegalStateException.
				url = new URL(getServer());
			} catch (MalformedURLException e) {
				RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
				throw new IllegalStateException(e);
	        }

			String repoProtocol = url.getProtocol();
			String repoHost = url.getHost();
			// When the URL has no port, the protocol's default port is used.
			int repoPort = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

			HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
			// At most five connections in all, and five to the one configured host.
			connectionManagerParams.setDefaultMaxConnectionsPerHost(5);
			connectionManagerParams.setMaxTotalConnections(5);
			connectionManagerParams.setTcpNoDelay(true);
			connectionManagerParams.setLinger(-1);
			connectionManagerParams.setStaleCheckingEnabled(true);

			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.setParams(connectionManagerParams);
			httpClient = new HttpClient(connectionManager);

			HostConfiguration hostConfiguration = new HostConfiguration();
			if ("https".equalsIgnoreCase(repoProtocol)) {
				Protocol httpsProtocol = new Protocol("https",
						SSLProtocolSocketFactory.INSTANCE, repoPort);
				hostConfiguration.setHost(repoHost, repoPort, httpsProtocol);
			} else {
				Protocol protocol = new Protocol("http", new DefaultProtocolSocketFactory(),
						repoPort);
				hostConfiguration.setHost(repoHost, repoPort, protocol);
			}
			httpClient.setHostConfiguration(hostConfiguration);

			// Credentials are scoped to this host and port, for any realm.
			setCredentials(httpClient, new AuthScope(repoHost, repoPort,
					AuthScope.ANY_REALM), getSessionUsername(), getSessionPassword());

		}
		return httpClient;
	}
	
	private static void setCredentials(HttpClient httpClient, AuthScope authScope,
			String userid, String password) {
		// If either value is missing, stored credentials are cleared and authentication is not
		// preemptive.
		if (userid == null || password == null) {
			httpClient.getState().clearCredentials();
			HttpClientParams httpClientParams = httpClient.getParams();
			httpClientParams.setAuthenticationPreemptive(false);
			httpClientParams.setContentCharset("UTF-8");
		} else {
			Credentials defaultcreds = new UsernamePasswordCredentials(userid,
					password);
			// Existing cookies are cleared, and preemptive mode sends the credentials on the first
			// request instead of waiting for a challenge.
			httpClient.getState().setCredentials(authScope, defaultcreds);
			httpClient.getState().clearCookies();

			HttpClientParams httpClientParams = httpClient.getParams();
			httpClientParams.setAuthenticationPreemptive(true);
			httpClientParams.setContentCharset("UTF-8");
		}
	}
	
	public String toString() {
		return "Connection Data\n" +
			"Server: " + server + "\n" +
			"Database: " + database + "\n" +
			"Username: " + sessionUsername + "\n" +
			"Password: " + sessionPassword  + "\n" +
			"Project: "	 + project.getName();
	}


}
