/*
 * Keeps, for one RRC project, the settings that link it to a ReqPro project, stored as a single
 * Project element in the requisitepro integration document on the project's service document.
 * Instances come from a static cache keyed by project URL. populateConnection parses that document
 * into fields, while save, disableSyncSettings and clearServiceDoc rebuild the element and write
 * it back through saveControlDocument. Fields named Old hold the values last loaded or saved, so
 * callers can detect a changed ReqPro project, and disableSyncSettings writes those instead of the
 * edited ones. setRqSyncPull and setRqSyncPush post start or stop requests to the server's rqsync
 * service.
 */
package com.ibm.rdm.integration.common;

import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.IClientResource;
import com.ibm.rdm.client.api.ProjectServiceDocument;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.impl.PasswordUtils;
import com.ibm.rdm.repository.client.impl.ProjectImpl;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.common.util.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReqProConnection {
	
	/**
	 * Cache keyed by the project URL string; getReqProConnection fills it lazily, its refresh
	 * overload evicts one entry, and getRepoConnections neither reads nor fills it.
	 */
	private static Hashtable<String,ReqProConnection> connections = new Hashtable<String,ReqProConnection>();
	
	private Repository repository;
	private Project project; //The rrc project this connection is for
	
	private URI uri;
	
	private String reqProServer;
	/**
	 * The Old server, project and GUID hold the values last read from or written to the document;
	 * save refreshes them, while the Old user name and password are set only on load.
	 */
	private String reqProOldServer;
	private String reqProProject;
	private String reqProOldProject;
	private boolean pushToReqPro;
	private boolean pullFromReqPro;
	/**
	 * Raw attribute text as loaded, kept as a String so an absent attribute (empty string) stays
	 * distinguishable from an explicit "false".
	 */
	private String oldPullFromReqPro;
	private String oldPushFromReqPro;
	private String reqProUserName;
	private String reqProPassword; // in clear text
	private String reqProOldUserName;
	private String reqProOldPassword;
	private String reqProProjectGUID;
	private String reqProOldGUID;
	private String lastReqProSync;
	private String repoAddress;
	
	/**
	 * The integration document as last fetched or successfully updated; while null,
	 * saveControlDocument creates the document instead of updating it.
	 */
	private IClientResource.ResourceContent content;
	
	/**
	 * Session values start as null in the constructor and are never written to the integration
	 * document by this class.
	 */
	private String sessionReqProPackage;
	private String sessionReqProUserName;
	private String sessionReqProPassword;
	
	private boolean isReqProSchemaValid;

	/**
	 * Attribute names on the Project element; populateConnection reads all of them except
	 * RRC_project_ID, which save and disableSyncSettings only write.
	 */
	private static final String ReqPro_server_attribute = 		"ReqProServer";
	private static final String ReqPro_project_attribute = 		"ReqProName";
	private static final String ReqPro_push_attribute =			"ReqProPush";
	private static final String ReqPro_pull_attribute =			"ReqProPull";
	private static final String ReqPro_repo_address = 			"RepositoryAddress";
	private static final String ReqPro_username_attribute = 	"ReqProUsername";
	private static final String ReqPro_password_attribute = 	"ReqProPassword";
	private static final String ReqPro_lastsync_attribute = 	"LastReqProSync";
	private static final String ReqPro_project_GUID = 			"ReqProProjectId";
	private static final String RRC_project_ID =				"ProjectId";
	private static final String Composer_project =				"Name";

	/**
	 * Query passed to ResourceUtils.findNodes; only its first match is used.
	 */
	private static final String ReqPro_project_query_attribute = "//Project";

	/**
	 * Name of the integration document on the project's service document, used for create, fetch
	 * and update alike.
	 */
	private static final String connection_resource = "requisitepro";
	
	/**
	 * Resolves the project by name; the settings fields stay null until set, and most getters turn
	 * null into an empty string.
	 */
	private ReqProConnection(Repository repository, String projectName) {
		this.repository = repository;
		this.project = repository.getProject(projectName);
		this.sessionReqProPackage = null;
		this.sessionReqProUserName = null;
		this.sessionReqProPassword = null;
	}
	
	/**
	 * Drops any cached connection for the project and loads it again.
	 */
	public static ReqProConnection getReqProConnection(Repository repository, String projectName, boolean refresh) {
		Project proj = repository.getProject(projectName);
		connections.remove(proj.getURL().toString());
		return getReqProConnection(repository, projectName);
	}
	
	/**
	 * Returns the cached connection, or builds one from the integration document; when there is no
	 * document, or loading throws (logged), it falls back to a connection with push and pull on
	 * and no server. That fallback is cached too, so the document is not read again until the
	 * refresh overload evicts it.
	 */
	public static ReqProConnection getReqProConnection(Repository repository, String projectName) {
	
		Project project = repository.getProject(projectName);
		ReqProConnection connection = connections.get(project.getURL().toString());
		//If connection is not cached yet
		if( connection == null ) {
			
			try {
				connection = populateConnection(repository, project);
			}
			catch (Exception ex) {
				RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			}
			
			if(connection == null) {
				connection = new ReqProConnection(repository, projectName);
				connection.setPushToReqPro(true);
				connection.setPullFromReqPro(true);
			}
		
			connections.put(project.getURL().toString(), connection);
			
		}
		
		return connection;
		
	}

	/**
	 * Turns the names from ProjectUtil into Project objects; a name like "a/b/Demo" becomes "Demo"
	 * before Factory.createProject, and names the factory returns null for are dropped.
	 */
	private static List<Project> getProjects(Repository repo) {
		List<String> names =  ProjectUtil.getInstance().getProjects(repo);
		List<Project> projects = new ArrayList<Project>(names.size());
		for( int i=0; i < names.size(); i++) {
			String name = names.get(i);
			// keep only the last path segment
			int idx = name.lastIndexOf('/');
			if( idx != -1 )
				name = name.substring(idx+1);
			Project project = Factory.createProject(repo, name);
			if( project != null )
				projects.add(project);
		}
		return projects;
	}
	
	/**
	 * Builds a fresh connection for each project that has an integration document; projects with
	 * no document (null result) or whose load throws (logged) are left out of the list.
	 */
	public static List<ReqProConnection> getRepoConnections(Repository repository) {
		
		ArrayList<ReqProConnection> list = new ArrayList<ReqProConnection>();
		
		List<Project> projects = getProjects(repository);
		
		for( Project proj : projects ) {
			ReqProConnection connection = null;
			try{
				connection = populateConnection(repository, proj);
				if( connection != null)
					list.add(connection);
			}
			catch(Exception ex) {
				RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			}
		}
		
		return list;
	}
	
	/**
	 * Reads the requisitepro integration document and builds a connection from its first Project
	 * element. Returns null when there is no document, no Project element, or an IOException
	 * occurs. Every Old field is seeded with the loaded value, so later edits can be compared
	 * against what was stored.
	 */
	private static ReqProConnection populateConnection(Repository repository, Project project) throws Exception {

		ReqProConnection connection = null;
		
		try {
			// The cast is needed to reach the JFS project owning the service document; a Project
			// of another type throws ClassCastException, which is not caught here and reaches the
			// caller.
			ProjectImpl projectImpl = (ProjectImpl) project;
			com.ibm.rdm.client.api.Project jfsProject = projectImpl.getJFSProject();
			ProjectServiceDocument serviceDocument = jfsProject.getServiceDocument();
			com.ibm.rdm.client.api.IClientResource.ResourceContent content = 
				serviceDocument.getIntegrationDocument(connection_resource);

			if (content == null) return null;
			
			InputStream inputStream = content.getStream();
			
			DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
			
			Document xmlDoc;
			
			try {				
				xmlDoc = db.parse(inputStream);
				NodeList nodes = ResourceUtils.findNodes( ReqPro_project_query_attribute, xmlDoc );
				
				if( nodes.getLength() > 0 ) {
					// The connection's RRC project is resolved from the element's Name attribute,
					// not from the project passed in.
					Element element = (Element) nodes.item(0);
					
					String projectName = element.getAttribute(Composer_project);
					connection = new ReqProConnection(repository, projectName);
					connection.setContent(content);
					String reqProServer = element.getAttribute(ReqPro_server_attribute);
					String reqProProject = element.getAttribute(ReqPro_project_attribute);
					String pushToReqPro = element.getAttribute(ReqPro_push_attribute);
					String pullFromReqPro = element.getAttribute(ReqPro_pull_attribute);
					String repoAddress = element.getAttribute(ReqPro_repo_address);
					String lastReqProSync = element.getAttribute(ReqPro_lastsync_attribute);
					String reqProUserName = element.getAttribute(ReqPro_username_attribute);
					String reqProProjectGUID = element.getAttribute(ReqPro_project_GUID);
					String password = element.getAttribute(ReqPro_password_attribute);
					// The stored password is encrypted; it is kept decrypted in memory and
					// encrypted again on each save.
					password = PasswordUtils.decrypt(password);					
					connection.setReqProServer(reqProServer);
					connection.setReqProProject(reqProProject);
					// Boolean.valueOf is true only for "true" in any case, so an absent attribute
					// (empty string) loads as false.
					connection.setPushToReqPro(Boolean.valueOf(pushToReqPro));
					connection.setOldPushToReqPro(pushToReqPro);
					connection.setPullFromReqPro(Boolean.valueOf(pullFromReqPro));
					connection.setOldPullFromReqPro(pullFromReqPro);
					connection.setRepositoryAddress(repoAddress);
					connection.setLastReqProSync(lastReqProSync);
					connection.setReqProUserName(reqProUserName);
					connection.setReqProPassword(password);
					connection.setReqProOldUserName(reqProUserName);
					connection.setReqProOldPassword(password);
					connection.setReqProOldProject(reqProProject);
					connection.setProjectGuid(reqProProjectGUID);
					connection.setReqProOldGUID(reqProProjectGUID);
					connection.setReqProOldServer(reqProServer);
					connection.setUri(URI.createURI(content.getToken().getUrl().toString()));
				}
			} finally {
				// Builders come from a shared pool, and returning this one in finally also covers
				// parse failures.
				JRSResultsParser.returnDocumentBuilder(db);
			}
		} catch( IOException ex ) {
		}
		
		return connection;
	}
	
	/**
	 * Only a non-empty ReqPro server makes a connection valid; the fallback built in
	 * getReqProConnection therefore is not.
	 */
	public boolean isValidConnection() {
		if( reqProServer == null || reqProServer.equals("") )
			return false;
		return true;
	}
	
	/**
	 * True when a saved ReqPro project exists and the edited one differs. For example, old "P1"
	 * and new "P2" give true, while an old value of "" gives false whatever the new value is.
	 */
	public boolean isRemoveConnection() {
		if( !this.getReqProOldProject().equals("") && !this.getReqProProject().equals(this.getReqProOldProject()) )
			return true;
		else
			return false;
	}
	
	public String getReqProServer() {
		return reqProServer != null ? reqProServer : "";
	}
	public void setReqProServer(String reqProServer) {
		this.reqProServer = reqProServer;
	}
	public String getReqProProject() {
		return reqProProject != null ? reqProProject : "";
	}
	public void setReqProProject(String reqProProject) {
		this.reqProProject = reqProProject;
	}
	
	public String getProjectName() {
		return project.getName();
	}
	
	public void setReqProOldProject(String project) {
		this.reqProOldProject = project;
	}
	
	public String getReqProOldProject() {
		return reqProOldProject != null ? reqProOldProject : "";
	}
	
	public void setReqProOldServer(String server) {
		this.reqProOldServer = server;
	}
	
	public String getReqProOldServer() {
		return reqProOldServer != null ? reqProOldServer : "";
	}
	
	public void setReqProOldGUID(String guid) {
		this.reqProOldGUID = guid;
	}
	
	public String getReqProOldGuid() {
		return this.reqProOldGUID;
	}
	
	public String getSessionReqProPackage() {
		if (sessionReqProPackage != null) {
			return sessionReqProPackage;
		} else {
			return null;
		}
	}
	public void setSessionReqProPackage(String sessionReqProPackage) {
		this.sessionReqProPackage = sessionReqProPackage;
	}
	public String getSessionReqProUserName() {
		return sessionReqProUserName != null ? sessionReqProUserName : "";
	}
	public void setSessionReqProUserName(String sessionReqProUserName) {
		this.sessionReqProUserName = sessionReqProUserName;
	}
	public String getSessionReqProPassword() {
		return sessionReqProPassword != null ? sessionReqProPassword : "";
	}
	public void setSessionReqProPassword(String sessionReqProPassword) {
		this.sessionReqProPassword = sessionReqProPassword;
	}
	
	private void setContent(IClientResource.ResourceContent content) {
		this.content = content;
	}
	
	/**
	 * Serializes the current settings as a Project element and writes it through
	 * saveControlDocument. On success the Old project, GUID and server take the saved values, so
	 * isRemoveConnection then reports no change. Returns false only when the write reports
	 * failure; a thrown exception is logged and the method returns true.
	 */
	public boolean save() {
		DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
		try {
			Document document = db.newDocument();
			Element root = document.createElement("Project");
			root.setAttribute(Composer_project, getProjectName());
			root.setAttribute(ReqPro_server_attribute, getReqProServer());
			root.setAttribute(ReqPro_project_attribute, getReqProProject());
			root.setAttribute(ReqPro_push_attribute, String.valueOf(getPushToReqPro()));
			root.setAttribute(ReqPro_pull_attribute, String.valueOf(getPullFromReqPro()));
			// Writes the raw field, not getRepositoryAddress, so an unset address is not replaced
			// by the repository URL.
			root.setAttribute(ReqPro_repo_address, repoAddress);
			root.setAttribute(ReqPro_lastsync_attribute, getLastReqProSync());
			root.setAttribute(ReqPro_username_attribute, getReqProUserName());
			root.setAttribute(ReqPro_project_GUID, getProjectGuid());
			root.setAttribute(RRC_project_ID, getRrcProjectId());
			String password = getReqProPassword();
			password = PasswordUtils.encrypt(password);
			root.setAttribute(ReqPro_password_attribute, password);
			// The root is never appended to the document, so the source is built on the element
			// itself; the transformer then writes that element's XML into the writer.
			Source source = new DOMSource(root);
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			if(saveControlDocument(writer) != true){
				return false;
			}
			// Only these three Old fields are refreshed; the Old user name and password keep their
			// loaded values.
			this.reqProOldProject = this.reqProProject;
			this.reqProOldGUID = this.reqProProjectGUID;
			this.reqProOldServer = this.reqProServer;
	        
		} catch (Exception ex) {
	        RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			return true;				
		}
		finally {
			JRSResultsParser.returnDocumentBuilder(db);					
		}
		return true;
	}
	
	/**
	 * Encodes the XML as UTF-8 and creates the document when none is cached, or updates it
	 * otherwise. If an update answers 400 or above, it fetches the current copy, retries once with
	 * it, and caches that copy on success. Returns false on a failed retry or on an IOException,
	 * which is logged.
	 */
	private boolean saveControlDocument(StringWriter writer) {
		byte[] bytes = (byte[])null;
		try{ bytes = (writer.toString()).getBytes("UTF-8"); }
		catch(UnsupportedEncodingException ex){
			RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			RepositoryUtil.handleUnsupportedEncodingException(ex);
			// Falls back to the platform default charset when UTF-8 is reported unsupported.
			bytes = (writer.toString()).getBytes();
		}
		try {
			ProjectImpl projectImpl = (ProjectImpl) project;
			com.ibm.rdm.client.api.Project jfsProject = projectImpl.getJFSProject();
			ProjectServiceDocument serviceDocument = jfsProject.getServiceDocument();
			if( this.content == null ) {
				serviceDocument.createIntegrationDocument(connection_resource, bytes, "application/xml", jfsProject);
			}
			else {
				this.content.setContent(bytes);
				int returncode = serviceDocument.updateIntegrationDocument(connection_resource, this.content);
				if( returncode >= 400 ) {
					// The retry uses a freshly fetched copy of the document instead of
					// this.content.
					IClientResource.ResourceContent newcontent = serviceDocument.getIntegrationDocument(connection_resource);
					newcontent.setContent(bytes);
					returncode = serviceDocument.updateIntegrationDocument(connection_resource, newcontent);
					if( returncode >= 400 ) {
						return false;
					}
					else {
						this.setContent(newcontent);
					}
				}
			}
		} catch( IOException ex ) {
			RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the last saved server, project, user, password and GUID with push and pull both
	 * false, leaving the in-memory current values unchanged. Returns true when the write succeeds
	 * and also when an exception is logged, and false when saveControlDocument reports failure.
	 */
	public boolean disableSyncSettings() {
		DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
		try {
			Document document = db.newDocument();
			Element root = document.createElement("Project");
			root.setAttribute(Composer_project, getProjectName());
			root.setAttribute(ReqPro_server_attribute, getReqProOldServer());
			root.setAttribute(ReqPro_project_attribute, getReqProOldProject());
			root.setAttribute(ReqPro_push_attribute, String.valueOf(false));
			root.setAttribute(ReqPro_pull_attribute, String.valueOf(false));
			root.setAttribute(ReqPro_repo_address, repoAddress);
			root.setAttribute(ReqPro_lastsync_attribute, getLastReqProSync());
			root.setAttribute(ReqPro_username_attribute, getReqProOldUserName());
			root.setAttribute(ReqPro_project_GUID, getReqProOldGuid());
			root.setAttribute(RRC_project_ID, getRrcProjectId());
			String password = getReqProOldPassword();
			password = PasswordUtils.encrypt(password);
			root.setAttribute(ReqPro_password_attribute, password);
			Source source = new DOMSource(root);
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			if(saveControlDocument(writer)){
				return true;
			}			
		} catch (Exception ex) {
	        RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			return true;					
		}
		finally {
			JRSResultsParser.returnDocumentBuilder(db);					
		}
		return false;
	}
	
	/**
	 * Replaces the document with a Project element carrying only the Name attribute, so every
	 * ReqPro setting is dropped from storage while the in-memory fields stay as they are. Return
	 * values follow disableSyncSettings.
	 */
	public boolean clearServiceDoc() {
		DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
		try {
			Document document = db.newDocument();
			Element root = document.createElement("Project");
			root.setAttribute(Composer_project, getProjectName());
			
			Source source = new DOMSource(root);
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
			if( saveControlDocument(writer) ){
				return true;
			}		
		} catch (Exception ex) {
	        RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			return true;						
		}
		finally {
			JRSResultsParser.returnDocumentBuilder(db);					
		}
		return false;
	}
	
	public void setPushToReqPro(boolean pushToReqPro) {
		this.pushToReqPro = pushToReqPro;
	}

	public void setPullFromReqPro(boolean pullFromReqPro) {
		this.pullFromReqPro = pullFromReqPro;
	}
	
	public void setOldPullFromReqPro(String oldPullFromReqPro) {
		this.oldPullFromReqPro = oldPullFromReqPro;
	}

	/**
	 * Stores into oldPushFromReqPro, which is read back through getOldPushFromReqPro.
	 */
	public void setOldPushToReqPro(String oldPushFromReqPro) {
		this.oldPushFromReqPro = oldPushFromReqPro;
	}

	public boolean getPushToReqPro() {
		return this.pushToReqPro;
	}

	public boolean getPullFromReqPro() {
		return this.pullFromReqPro;
	}
	
	public String getOldPullFromReqPro() {
		return this.oldPullFromReqPro;
	}

	public String getOldPushFromReqPro() {
		return this.oldPushFromReqPro;
	}
	
	public void setRepositoryAddress(String repoAddress){
		this.repoAddress = repoAddress;
	}

	/**
	 * An absent attribute loads as an empty string, so both empty and null fall back to the
	 * repository URL.
	 */
	public String getRepositoryAddress(){
		if(this.repoAddress == null || this.repoAddress.length() == 0){
			return repository.getUrl().toString();
		}
		return this.repoAddress;
	}
	
	public Repository getRepository() {
		return this.repository;
	}
	
	public Project getProject() {
		return this.project;
	}
	
	/**
	 * Keeps the part of the URL from "resources/" onward and puts the repository address in front,
	 * joined with no separator added. For example, a URL ending in "/resources/R1" becomes the
	 * address followed by "resources/R1". The URL must contain "resources/": otherwise pos is -1
	 * and substring throws StringIndexOutOfBoundsException, which is not caught here.
	 */
	public URL getAddressURL(URL url) {
		// Rebase the part from "resources/" onwards onto the repository address
		int pos = url.toString().indexOf("resources/");
		try {
	    	return new URL(getRepositoryAddress() + url.toString().substring(pos));			
		} catch (MalformedURLException ex) {
	        RDMPlatform.log("com.ibm.rdm.integration.common", ex);
			return url; // if fails, then just the return default	
		}
	}
	
	public String getReqProUserName() {
		return reqProUserName != null ? reqProUserName : "";
	}
	public void setReqProUserName(String reqProUserName) {
		this.reqProUserName = reqProUserName;
	}
	
	public String getReqProOldUserName() {
		return reqProOldUserName != null ? reqProOldUserName : "";
	}
	public void setReqProOldUserName(String userName) {
		this.reqProOldUserName = userName;
	}
	
	public String getReqProPassword() {
		return reqProPassword != null ? reqProPassword : "";
	}
	public void setReqProPassword(String reqProPassword) {
		this.reqProPassword = reqProPassword;
	}
	
	public String getReqProOldPassword() {
		return reqProOldPassword != null ? reqProOldPassword : "";
	}
	public void setReqProOldPassword(String password) {
		this.reqProOldPassword = password;
	}
	
	/**
	 * Unlike most getters here, this returns null rather than an empty string when the value is
	 * unset.
	 */
	public String getLastReqProSync() {
		return lastReqProSync;
	}

	public void setLastReqProSync(String lastReqProSync) {
		this.lastReqProSync = lastReqProSync;
	}

	private void setUri(URI uri) {
		this.uri = uri;
	}
	
	public void setIsReqProSchemaValid(boolean value){
		this.isReqProSchemaValid = value;
	}
	
	public boolean getIsReqProSchemaValid(){
		return this.isReqProSchemaValid;
	}
	
	/**
	 * POSTs an empty text body to rqsync, appended directly to the repository URL, to start or
	 * stop pulling for this project. For example, project id P1 with action true sends
	 * projectURI=P1&direction=pull&action=start. The client repository is built from this
	 * repository's credentials and shares its HTTP client. Any response code of 400 or above
	 * throws an Exception carrying the status text.
	 */
	public void setRqSyncPull(boolean action) throws Exception
	{
		com.ibm.rdm.client.api.Repository repo = null;
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		StringBuffer url = new StringBuffer(repository.getUrl().toString());
		String projectURI = this.getRrcProjectId();
		url.append("rqsync?projectURI=");
		url.append(projectURI);
		url.append("&direction=pull&action=");
		
		if (action)
			url.append("start");
		else
			url.append("stop");

		repo = ClientFactory.INSTANCE.createRepository(repository.getName(),repository.getUrl().toString(), repository.getUserId(), repository.getPassword());
		repo.setHttpClient(repository.getHttpClient());
		RestResponse response = RRCRestClient.INSTANCE.performPost(repo, url.toString(), new ByteArrayInputStream(new byte[0]), 
				HttpContentTypes.TextPlain.getMimeType(), requestHeaderAttributes);
		int code = response.getResponseCode();
		if (code >= 400)
			throw new Exception(response.getStatusText());
	}

	/**
	 * Sends the same request as setRqSyncPull, but with direction=push.
	 */
	public void setRqSyncPush(boolean action) throws Exception
	{
		com.ibm.rdm.client.api.Repository repo = null;
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		StringBuffer url = new StringBuffer(repository.getUrl().toString());
		String projectURI = this.getRrcProjectId();
		url.append("rqsync?projectURI=");
		url.append(projectURI);
		url.append("&direction=push&action=");

		if (action)
			url.append("start");
		else
			url.append("stop");

		repo = ClientFactory.INSTANCE.createRepository(repository.getName(),repository.getUrl().toString(), repository.getUserId(), repository.getPassword());
		repo.setHttpClient(repository.getHttpClient());
		RestResponse response = RRCRestClient.INSTANCE.performPost(repo, url.toString(), new ByteArrayInputStream(new byte[0]), 
				HttpContentTypes.TextPlain.getMimeType(), requestHeaderAttributes);
		int code = response.getResponseCode();
		if (code >= 400)
			throw new Exception(response.getStatusText());
	}
	
	public void setProjectGuid(String projGuid) {
		this.reqProProjectGUID = projGuid;
	}
	
	public String getProjectGuid() {
		return this.reqProProjectGUID;
	}
	
	/**
	 * Takes the last path segment of the project URL; for example, "/rdm/projects/P1" gives "P1".
	 * A path ending in "/" gives an empty string, and a path with no slash is returned whole.
	 */
	public String getRrcProjectId() {
		String path = this.project.getURL().getPath();
		return path.substring(path.lastIndexOf("/", path.length()) + 1);
	}
	
}
