/*
 * Keeps a set of ReqPro sync connections and serves the HTTP requests that control them. One
 * instance is created lazily, and its constructor starts a background thread that waits for
 * configuration, lists every project area and registers a pull and/or push connection for each
 * project whose requisitepro service document enables them. All connections are then handed to an
 * executor. Connections live in a shared directory, keyed by a project key plus a direction
 * suffix; readServiceDocument fills it, and start, stop, handleDelete and the status page read it.
 * POST starts or stops one worker, PUT and DELETE rewrite or remove the managed links of a
 * project's requirements, and GET on a path ending in /status renders an HTML table of every
 * connection.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.eclipse.osgi.util.NLS;

/**
 * Constructing the object also starts its run() thread, so the only way to get an instance is
 * through getNewInstance, which builds it at most once.
 */
public class RqSyncServiceInternal extends InternalDomainServiceBase implements Runnable {

	/**
	 * Assigned only by getNewInstance; stays null if the constructor throws.
	 */
	private static InternalDomainServiceBase INSTANCE = null;

	private static Log logger = LogFactory.getLog(RqSyncServiceInternal.class);
	
	/**
	 * Shared map of sync connections; a key is generateKey(...) plus TRUE for pull or FALSE for
	 * push. For example, "P1_R9" gives "P1_R9_true" and "P1_R9_false".
	 */
	private final RqConnectionDirectory _directory;
	private final RqExecutor _executorService; 
	/**
	 * Compared exactly against the direction value; PUSH selects the FALSE-suffixed connection and
	 * PULL the TRUE-suffixed one.
	 */
	private final String PUSH = "push";
	private final String PULL = "pull";
	public static final String TRUE = "_true";
	public static final String FALSE = "_false";

	/**
	 * Both final fields are assigned before the thread starts, so run() always sees them set;
	 * run() may begin before INSTANCE is assigned.
	 */
	private RqSyncServiceInternal(){
		_executorService = new RqExecutor();
		_directory = this.getReqProConnectionDirectory();
		
		new Thread(this).start();
	}	
	
	/** Loads the sync connections and starts their sync jobs. */
	public void run(){
		try {

			if (validServerConfig() )
				updateReqProSyncConnections();

			Set<String> syncJobKeys = _directory.getSyncJobkeys(); 
			for (String syncJobKey : syncJobKeys) {
				// Each registered connection is submitted to the executor once, at startup only;
				// connections registered later start only through start().
				_executorService.execute(_directory.get(syncJobKey));
				getLogger().debug(syncJobKey + " has started.");
			}

			_directory.setState(RqSyncState.RUNNING);

		} catch (Exception e) {
			e.printStackTrace();
			getLogger().info(NLS.bind(ServerMessages.SynchServer_Server_Terminated, e.getLocalizedMessage()));
		}
	}
	
	/**
	 * Waits until the configuration is initialized and checks that the OAuth consumer
	 * key and secret are set.
	 */
	private boolean validServerConfig() {
		// Polls every 60 seconds until Config is initialized, then always waits one more minute,
		// so connections load no earlier than a minute after startup. An interrupt or any other
		// exception yields false.
		boolean isOk = false;
		try {
			while (!Config.isInitialized())
				Thread.sleep(60000);
	
			Thread.sleep(60000);
			
			OAuthConsumerProperties oauth = Config.getInstance().getOAuthConsumerProperties();
			if (oauth != null) {
				// Both key and secret must be non-empty. A null key or secret throws a
				// NullPointerException, which the catch turns into false.
				if (oauth != null && oauth.consumerKey.compareTo("") != 0 && oauth.consumerSecret.compareTo("") != 0)
					isOk = true;
			}
		} catch (Exception e) {
			isOk = false;
		}
		
		if (!isOk)
			getLogger().info(NLS.bind(ServerMessages.SynchServer_Server_Not_Started, "Configuration properties were not found"));
		
		return isOk;
	}
	
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The same service value is returned for every request URI.
		return RRCConstants.Service.Migration;
	}

	public synchronized static InternalDomainServiceBase getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized on the class, so concurrent callers share one instance. If the constructor
	 * throws, the failure is logged and null is returned, and the next call tries again.
	 */
	public synchronized static InternalDomainServiceBase getNewInstance() {
		try {
			if (INSTANCE == null) {
				INSTANCE = new RqSyncServiceInternal();
			}
		} catch (Exception ex) {
			getLogger().info(NLS.bind(ServerMessages.SynchServer_Server_Not_Started, ex.getLocalizedMessage()));
		} 
		
		return INSTANCE;
	}

	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	@Override
	public boolean requiresLicenseCheck() {
		// Every sync request requires a license check.
		return true;
	}
	
	/**
	 * stops Push or Pull sync worker threads
	 * @param projectURI
	 * @param direction
	 * @throws RqServiceDocumentUnavailableException
	 * @throws RqException
	 */
	public void stop(String projectURI, String direction) throws RqServiceDocumentUnavailableException, RqException {
		String url = Config.getInstance().getJFSProjectAreasUrl();
		String key = readServiceDocument(url + "/" + projectURI);
		if (key != null) {
			RqSyncConnection rqSyncConnection = null;
			if (direction.compareTo(PUSH) == 0) {
				rqSyncConnection = _directory.get(key + FALSE);
				_directory.remove(key + FALSE);
			} else if (direction.compareTo(PULL) == 0) {
				rqSyncConnection = _directory.get(key + TRUE);
				_directory.remove(key + TRUE);
			}
			
			if (rqSyncConnection != null) {
				rqSyncConnection.stopSyncWorker();
			}
		}
	}

	/**
	 * start Push or Pull sync worker threads
	 * @param projectURI
	 * @param direction
	 * @throws RqServiceDocumentUnavailableException
	 * @throws RqException
	 */
	public boolean start(String projectURI, String direction) throws RqServiceDocumentUnavailableException, RqException {
		String url = Config.getInstance().getJFSProjectAreasUrl();
		String key = readServiceDocument(url + "/" + projectURI);
		if (key != null) {
			RqSyncConnection rqSyncConnection = null;
			if (direction.compareTo(PUSH) == 0) {
				rqSyncConnection = _directory.get(key + FALSE);
			} else if (direction.compareTo(PULL) == 0) {
				rqSyncConnection = _directory.get(key + TRUE);
			}
			
			if (rqSyncConnection != null) {
				rqSyncConnection.startSyncWorker();
				return true;
			}
		}
		return false;
	}
	public static Log getLogger() {
		return logger;
	}
	
	private synchronized RqConnectionDirectory getReqProConnectionDirectory() {
		return RqConnectionDirectory.getInstance();
	}

	/**
	 * GETs the project-area list, extracts each project URL and registers that project's
	 * connections. A project that fails is logged at debug and skipped; a failure of the list
	 * request is logged once and the method returns without registering anything.
	 */
	private void updateReqProSyncConnections() {

		try {
			
			IRqRESTJazz restService = Activator.getInstance().getService(IRqRESTJazz.class); 
			HttpRequest request = new BasicHttpRequest((HTTP.Method.GET).name(), Config.getInstance().getJFSProjectAreasUrl());
			HttpResponse response = restService.submitREST(null, request);
			
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				
				request = null;
				String xmlProjects = null;
				try {
					xmlProjects = getBody(response.getEntity().getContent());
				} catch (IllegalStateException e) {
					e.printStackTrace();
					throw new RqException(e);
				} catch (IOException e) {
					e.printStackTrace();
					throw new RqException(e);
				}
				
				response = null;
				RqXMLUtil parser = new RqXMLUtil(xmlProjects);
				// local-name() matching ignores namespace prefixes and returns the text of each
				// project-area's url element.
				List<String> projects = parser.getNodeStrings("/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']/text()");
				parser = null;
				restService = null;
				for (String sfx : projects) {
					try {
						readServiceDocument(sfx);
					} catch (Exception e) {
						getLogger().debug(NLS.bind(ServerMessages.SynchServer_Connection_Failed, sfx, e.getLocalizedMessage()));
					}
				}
			}
		} catch (Exception e) {
			getLogger().debug(NLS.bind(ServerMessages.SynchServer_Connection_Failed,RqUtils.getJFSServerURL(), e.getLocalizedMessage()));
		}
	}

	
	/**
	 * If ReqPro sync is defined creates a connection and add it to the directory
	 * @throws RqException 
	 * @throws RqServiceDocumentUnavailableException 
	 */
	private String readServiceDocument(String projectURL) throws RqServiceDocumentUnavailableException, RqException {
		String serviceDocumentXml = getServiceDocument(projectURL);
		
		HttpResponse response = null;
		
		RqXMLUtil parser;
		try {
			parser = new RqXMLUtil(serviceDocumentXml, false);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
			throw new RqServiceDocumentUnavailableException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RqServiceDocumentUnavailableException(e);
		} 
		String connectionUrl = parser.getNodeString("//ProjectServiceDocument/service[@name='requisitepro']/@url");
		parser = null;
		
		String key = null;
		// An empty URL means the project defines no requisitepro service, so key stays null.
		if (connectionUrl.compareTo("") != 0){
			try {
				response = RqRESTInternal.ProjectResource.doGetInternal(connectionUrl, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (JfsHttpException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (HttpException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String xmlReqPro = null;
			try {
				xmlReqPro = getBody(response.getEntity().getContent());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RqServiceDocumentUnavailableException(e);
			}
			
			RqServiceDocument serviceDoc = new RqServiceDocument(xmlReqPro);
			
			// One key serves both directions; only the suffix tells the pull and push entries
			// apart.
			key = generateKey(serviceDoc);
			if (serviceDoc.getReqProPull()){
				// An existing entry is kept, together with its running worker, instead of being
				// replaced by a new connection for the same key.
				if (!_directory.containsKey(key + TRUE)) {
					_directory.put(key + TRUE, new RqSyncConnection(connectionUrl, serviceDoc, key + TRUE));
				}
			}

			if (serviceDoc.getReqProPush()){
				if (!_directory.containsKey(key + FALSE)) {
					_directory.put(key + FALSE, new RqSyncConnection(connectionUrl, serviceDoc, key + FALSE));
				}
			}
		}
		return key;
	}
	
	/**
	 * Each side uses its project id when that is non-empty and its name otherwise. Example:
	 * composer id "" with name "Alpha", and ReqPro id "42", gives "Alpha_42". Both getters must
	 * return non-null, because length() is called on them.
	 */
	private String generateKey(RqServiceDocument serviceDoc) {
		String rrcKey = "";
		String rqKey = "";

		rrcKey = serviceDoc.getComposerProjectId();
		rqKey = serviceDoc.getReqProProjectId();
		
		if (rrcKey.length() == 0) {
			rrcKey = serviceDoc.getComposerProjectName();
		}
		if (rqKey.length() == 0) {
			rqKey = serviceDoc.getReqProProjectName();
		}
		
		return rrcKey + "_" + rqKey;
	}
	/**
	 * Extract the XML from the input stream
	 */
	private String getBody(InputStream in) {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		String response = "";
		
		try {
			char[] resp = new char[1];
			StringBuffer responseBuffer = new StringBuffer(8192);
			while (br.read(resp, 0, 1) != - 1) {
				responseBuffer.append(resp[0]);
			}
			response = responseBuffer.toString().trim();
		} 
		catch (IOException e) { }

		return response;
	}
	
	/**
	 * Get the project service document
	 * @param projectURL
	 * @throws RqServiceDocumentUnavailableException 
	 */
	private String getServiceDocument(String projectURL) throws RqServiceDocumentUnavailableException {
		
		String url = RqUtils.getFrontsideServerURL() + "/project-service-document?resourceContext=" + projectURL;

		Map<String, String[]> paramValues = new HashMap<String, String[]>();
		String[] paramValue = new String[] {projectURL};
		paramValues.put("resourceContext", paramValue);

		HttpParams params = new BasicHttpParams();
		params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);	
		
		HttpResponse response = null;
		try {
			response = RqRESTInternal.ProjectServiceDocument.doGetInternal(url , new RqInternalRequestPacket(params));
			if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return getBody(response.getEntity().getContent());	
			}else{
				throw new RqServiceDocumentUnavailableException("null");
			}
		} catch (Exception e) {
			throw new RqServiceDocumentUnavailableException(e);
		}
	}	
	 
	/**
	 * Example: "...?action=start&direction=pull&projectURI=abc" passes validation, checks
	 * permission on "<project areas url>/abc" and calls start("abc", "pull"), which uses the
	 * "_true" connection.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		URLDisector url = null;
		
		try {
			String uri = context.getRequest().getRequestLine().getUri();
			url = new URLDisector(uri);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// validURLParams requires action and direction but not projectURI. Because it matches
		// values exactly, only lower-case "stop" and "start" reach the case-insensitive
		// comparisons below.
		if (validURLParams(url)) {
			checkReqProPermissions(context, Config.getInstance().getJFSProjectAreasUrl() + "/" + url.getValue(RqQuery.projectURI.name()));
			if (url.getValue(RqQuery.action.getParamName()).compareToIgnoreCase(RqQuery.action.getPossibleValue_1()) == 0) {
				stop(url.getValue(RqQuery.projectURI.name()), url.getValue(RqQuery.direction.name()));
			}
			else if (url.getValue(RqQuery.action.getParamName()).compareToIgnoreCase(RqQuery.action.getPossibleValue_2()) == 0) {
				// A start that finds no connection is reported as a forbidden request naming the
				// direction.
				if (!start(url.getValue(RqQuery.projectURI.name()), url.getValue(RqQuery.direction.name()))) {
					throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.SynchServer_Project_Synch_Not_Started,url.getValue(RqQuery.projectURI.name()),"The ServiceDocument " + url.getValue(RqQuery.direction.name()) + " value has not been set." ));
				}
			}
		} else {
			throw  RRSException.newBadRequestParametersException();
		}
	}	
	
	/**
	 * Requires resourceContext and toReqWebUrl (otherwise bad request); fromReqWebUrl is optional.
	 * After the permission check, each managed requirement of the project is fetched and its link
	 * updated. The first failure answers 500 with a text message and stops, leaving earlier
	 * requirements already updated. A requirement whose fetch is not 200 is skipped.
	 */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		String projectUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "resourceContext");
		if (projectUrl == null ) throw RRSException.newBadRequestParametersException();
				
		String toReqWebUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "toReqWebUrl");
		if (toReqWebUrl == null ) throw RRSException.newBadRequestParametersException();
		if (!toReqWebUrl.endsWith("/"))toReqWebUrl = toReqWebUrl + "/";
		
		String reqWebUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "fromReqWebUrl");
		if (reqWebUrl != null){
			if (!reqWebUrl.endsWith("/"))reqWebUrl = reqWebUrl + "/";
		}
		
		checkReqProPermissions(context, projectUrl);
		
		QueryResults query = getManagedRequirements(context, projectUrl);
		List<Result> results = query.getResults();
		
		for (Result result : results){			
			String requirementURI = result.getBindingByName("resource").getUri();
			// A new handler is built for each requirement, so no handler state is carried between
			// iterations.
			RqRequirementHandler reqHandler = new RqRequirementHandler(Activator.getInstance(), null, null);
			HttpResponse response = reqHandler.getRequirement(requirementURI, requirementURI);
			
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){				
				String reqXML = reqHandler.getRequirementXML(response.getEntity().getContent());					
				if (reqXML == null) {
					setResponse(context.getResponse(), "Unable to update the managed requirement: " + requirementURI, HttpURLConnection.HTTP_INTERNAL_ERROR, "application/text");
					return;
				} else { //Update managed link in Composer
					RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
					String functionalUserID = resHandler.getFunctionalUserId();
					
					boolean update = reqHandler.updateManagedLink(requirementURI, projectUrl, functionalUserID, reqXML, reqWebUrl, toReqWebUrl);
					
					if (!update) {
						setResponse(context.getResponse(), "Unable to update the managed requirement: " + requirementURI, HttpURLConnection.HTTP_INTERNAL_ERROR, "application/text");
						return;
					}
				}				
			}
		}
		
		//If all managed links were updated correctly - return status 200
		setResponse(context.getResponse(), "", HttpURLConnection.HTTP_OK, "application/text");
	}	

	
	/**
	 * Same loop as doPutInternal, but it removes links and needs no toReqWebUrl. A null response
	 * from removeManagedLink counts as success; only a non-null, non-200 response ends the loop
	 * with 500.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {		
		String projectUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "resourceContext");
		if (projectUrl == null ) throw RRSException.newBadRequestParametersException();
				
		String reqWebUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "fromReqWebUrl");
		if (reqWebUrl != null){
			if (!reqWebUrl.endsWith("/"))reqWebUrl = reqWebUrl + "/";
		}
		
		checkReqProPermissions(context, projectUrl);
		
		QueryResults query = getManagedRequirements(context, projectUrl);
		List<Result> results = query.getResults();
		
		for (Result result : results){			
			String requirementURI = result.getBindingByName("resource").getUri();
			RqRequirementHandler reqHandler = new RqRequirementHandler(Activator.getInstance(), null, null);
			HttpResponse response = reqHandler.getRequirement(requirementURI, requirementURI);
			
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){				
				String reqXML = reqHandler.getRequirementXML(response.getEntity().getContent());					
				if (reqXML == null) {
					setResponse(context.getResponse(), "Unable to remove the managed requirement: " + requirementURI, HttpURLConnection.HTTP_INTERNAL_ERROR, "application/text");
					return;
				} else { //Remove managed link in Composer
					RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
					String functionalUserID = resHandler.getFunctionalUserId();
					response = reqHandler.removeManagedLink(requirementURI, projectUrl, functionalUserID, reqXML, reqWebUrl);					
					if (response != null && HttpURLConnection.HTTP_OK != response.getStatusLine().getStatusCode()) {
						setResponse(context.getResponse(), "Unable to remove the managed requirement: " + requirementURI, HttpURLConnection.HTTP_INTERNAL_ERROR, "application/text");
						return;
					}
				}				
			}
		}
		
		//If all managed links were removed correctly - return status 200
		setResponse(context.getResponse(), "", HttpURLConnection.HTTP_OK, "application/text");
	}	
	
	/**
	 * Queries for everything whose resourceContext is the project URL and asks for the reqProId
	 * variable. Callers read each result's "resource" binding.
	 */
	private QueryResults getManagedRequirements(IInternalHttpServiceExecutionContext context, String projectUrl) throws InvalidQuerySyntax, IOException{
		String managedReqsQuery = "resourceContext=<" + projectUrl + ">";
		return QueryServiceUtil.query(managedReqsQuery, new String[]{"reqProId"}, null, context, true);
	}
	
	/**
	 * Builds the operation URL from the front-side URL, the Operations service name and the
	 * ModifyReqProIntegration id, then leaves the decision to ProjectAreaUtil.checkPermissions.
	 * This method itself returns nothing.
	 */
	private void checkReqProPermissions(IInternalHttpServiceExecutionContext context, String projectUrl) throws IOException, RRSException, Exception{
		ProjectContext projectContext = new ProjectContext(projectUrl);
		
		String operationUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Operations.getName() + "/" + Operation.OperationInfo.ModifyReqProIntegration.getId();
		ProjectAreaUtil.checkPermissions(context, operationUrl, projectContext); 
	}
	
	/**
	 * Always sets a UTF-8 body and the status. Content-Length and Content-Type are replaced only
	 * when the response already carries an ETag, and that ETag is removed. Content-Length counts
	 * characters, which equals the UTF-8 byte count for ASCII text.
	 */
	private void setResponse(HttpResponse response, String responseMessage, int statusCode, String contentType){
		InputStream input = null;
		try {
			input = new ByteArrayInputStream(responseMessage.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		
		if (response.containsHeader("ETag")) {
			response.removeHeaders("ETag");
			response.removeHeaders("Content-Length");
			
			Header header = new BasicHeader("Content-Length", String.valueOf(responseMessage.length()));
			response.addHeader(header);
			
			response.removeHeaders("Content-Type");
			header = new BasicHeader("Content-Type", contentType);
			response.addHeader(header);
		}
		response.setStatusCode(statusCode);
	}
	
	
	/**
	 * Checks that the action and direction parameters are present and hold valid values.
	 */
	private boolean validURLParams(URLDisector url) {
		boolean validValues = true;
		boolean actionExists = false;
		boolean directionExists = false;
		
		Set<String> queryParams = url.getKeys();
		for (String param : queryParams) {
			if (param.compareTo(RqQuery.action.name()) == 0){
				actionExists = true;
				if (!RqQuery.isParamValid(param, url.getValue(param))) {
					validValues = false;
					break;
				}
			}
			
			if (param.compareTo(RqQuery.direction.name()) == 0){
				directionExists = true;
				if (!RqQuery.isParamValid(param, url.getValue(param))) {
					validValues = false;
					break;
				}
			}
		}
		
		if (actionExists && directionExists && validValues)
			return true;
		return false;
	}

	/**
	 * Each constant holds its parameter name and two allowed values, where "*" accepts any value.
	 * Every constant's name() equals its paramName, so the two are interchangeable in lookups.
	 */
	enum RqQuery {
		projectURI("projectURI", "*", "*"),
		direction("direction", "push", "pull"),
		action("action", "stop", "start");
		
		private final String possibleValue_1, possibleValue_2, paramName;
		
		private RqQuery(String paramName, String possibleValue_1, String possibleValue_2) {
			this.paramName = paramName;
			this.possibleValue_1 = possibleValue_1;
			this.possibleValue_2 = possibleValue_2;
		}
		
		/**
		 * Example: ("direction","pull") returns true; ("projectURI", anything) returns true
		 * through "*"; ("direction","up") and any unknown name return false.
		 */
		static boolean isParamValid(String name, String value) {
			for (RqQuery pp : RqQuery.values()) {
				if (pp.name().compareTo(name) == 0) {
					if ( pp.possibleValue_1.compareTo(value) == 0 || 
						 pp.possibleValue_2.compareTo(value) == 0 || 
						 pp.possibleValue_1.compareTo("*") == 0   ||
						 pp.possibleValue_2.compareTo("*") == 0)   {
						return true;
					}
				}
			}
			return false;
		}
		
		String getPossibleValue_1(){
			return possibleValue_1;
		}
		
		String getPossibleValue_2(){
			return possibleValue_2;
		}
		
		String getParamName(){
			return paramName;
		}
	}	
	
	/**
	 * Splits the query part of an absolute URL into key to raw value, dropping the two
	 * OAuth-related keys. getValue then hands back only the first comma-separated part.
	 */
	private class URLDisector {
		/**
		 * Separators, in order: between pairs, between key and value, and between multiple values.
		 */
		private final String[] TOKEN = {"&","=",","}; 
		private final String[] IGNORE_KEYS = {"request_token_secret", "oauth_token"}; 
		private Map<String, String> keyValuePairs; 
		private final URL url;
		
		URLDisector(String spec) throws MalformedURLException  {
			this.url = new URL(spec);
			disect();
		}
		
		/**
		 * Example: "a=1&OAuth_Token=x&b&c=2,3" stores a to "1" and c to "2,3"; the token key is
		 * dropped case-insensitively, and b is dropped because it has no value. No URL decoding is
		 * done. "k=a=b" stores "a", because only the second token is kept. A repeated key keeps
		 * its last value.
		 */
		private void disect() {
			String query = url.getQuery();
			if (query == null) return;
			
			StringTokenizer st = new StringTokenizer(query, TOKEN[0]);
			while (st.hasMoreTokens()){
				String kvp = st.nextToken();
				
				StringTokenizer st2 = new StringTokenizer(kvp, TOKEN[1]);
				String key = null;
				String value = null;
				if (st2.hasMoreTokens())
					key = st2.nextToken();
				
				for (String ignoreKey : IGNORE_KEYS  ) {
					if (key != null && key.compareToIgnoreCase(ignoreKey)==0)
						key = null;
				}
				
				if (st2.hasMoreTokens())
					value = st2.nextToken();
				
				if (key != null && value != null)
					addKeyValuePair(key, value);
			}
		}

		private void addKeyValuePair(String key, String value) {
			if (keyValuePairs == null) 
				keyValuePairs = new HashMap<String,String>();
			
			keyValuePairs.put(key, value);
		}
		
		/**
		 * Returns an empty set when the query had no usable pairs.
		 */
		public Set<String> getKeys() {
			if (keyValuePairs == null) 
				return (new HashMap<String,String>()).keySet();
			
			return keyValuePairs.keySet();
		}
		
		/**
		 * A key that is absent makes the tokenizer receive null and throw NullPointerException. A
		 * present key returns its first comma token, e.g. "2,3" gives "2".
		 */
		public String getValue(String key) {
			String value = null;
			String undisectedValues = keyValuePairs.get(key);
			StringTokenizer st = null;
			
			st = new StringTokenizer(undisectedValues, TOKEN[2]);
			if (st.hasMoreTokens())
				value = st.nextToken();
			
			return value;
		}
	}
	
	/**
	 * Resolves the project key, which may register connections as a side effect, and takes the
	 * push connection. The log entry is pushed only when its content type is requirement XML. The
	 * connection may be null when push is not enabled. Every failure is logged at error level and
	 * not rethrown.
	 */
	public void handleDelete(String requestURI, String projectUrl){
		try {
			String key = readServiceDocument(projectUrl);
			if (key != null) {
				RqSyncConnection connection = _directory.get(key + FALSE);
				RqTLogRRC tLog = new RqTLogRRC(requestURI);
				if ("application/x-com.ibm.rdm.requirement+xml".equals(tLog.getContentType())) {
					RqExportToReqPro export = new RqExportToReqPro(null);
					export.push(connection, tLog);
				}
			}
		} catch (Exception e) {
			getLogger().error("Could not delete the ReqPro link for " + requestURI);
		} 
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// The query string is cut off, so "/x/status?a=b" still matches below; any other path is a
		// bad request.
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		if (requestURI.contains("?"))
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		
		if (requestURI.endsWith("/status")) {
			
			StringBuffer buf = new StringBuffer();
			
			buf.append("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\">\n");
			buf.append("<tr>");
			buf.append(this.addHeaderCell(""));
			buf.append(this.addHeaderCell("Source"));
			buf.append(this.addHeaderCell("Name"));
			buf.append(this.addHeaderCell("Destination"));
			buf.append(this.addHeaderCell("ReqPro Name"));
			buf.append(this.addHeaderCell("Push<br>Pull"));
			buf.append(this.addHeaderCell("Push Thread<br>Pull Thread"));
			buf.append(this.addHeaderCell("Push State<br>Pull State"));
			buf.append(this.addHeaderCell("Push Read<br>Pull Read"));
			buf.append(this.addHeaderCell("Push Updated<br>Pull Updated"));
			buf.append("</tr>\n");
			
			
			// Service documents are fetched live for every request, separately from the directory;
			// the directory supplies only worker state and timestamps.
			List<RqServiceDocument> serviceDocuments = getReqProSyncConnections();
			// Rows follow RqServiceDocument's natural ordering.
			Collections.sort(serviceDocuments);
			
			int count = 0;
			for (RqServiceDocument serviceDocument : serviceDocuments) {
				buf.append("<tr>\n");

				// Row numbers start at 1.
				count++;
				buf.append(this.addCell(String.valueOf(count)));
				
				buf.append(this.addCell(escapeHtml(serviceDocument.getComposerAddress())));
				buf.append(this.addCell(escapeHtml(serviceDocument.getComposerProjectName())));
				buf.append(this.addCell("<a href=\"" + escapeHtml(serviceDocument.getReqProAddress()) + "\">" + escapeHtml(serviceDocument.getReqProAddress()) + "</a>"));
				buf.append(this.addCell(escapeHtml(serviceDocument.getReqProProjectName())));
				buf.append(this.addCell(String.valueOf(serviceDocument.getReqProPush()) + "<br>" + String.valueOf(serviceDocument.getReqProPull())));
				
				String key = generateKey(serviceDocument);
				
				String pushState = null;
				Date pushLastRead = null;
				Date pushLastUpdated = null;
				String pushThreadId = null;
				// When a direction is disabled or its connection is missing, for example after
				// stop() removed it, these stay null and their cells show the text "null".
				if (serviceDocument.getReqProPush()) {
					    RqSyncConnection syncConn = _directory.get(key + FALSE);
					    if (syncConn != null) {
					    	Thread.State state = syncConn.getSyncWorkerState();
					    	pushState = this.addState(state);
					    	pushLastRead = syncConn.getLastRead();
					    	pushLastUpdated = syncConn.getLastUpdated();
					    	pushThreadId = syncConn.getSyncWorkerId();
					    }
				}

				String pullState = null;
				Date pullLastRead = null;
				Date pullLastUpdated = null;
				String pullThreadId = null;
				if (serviceDocument.getReqProPull()) {
					    RqSyncConnection syncConn = _directory.get(key + TRUE);
					    if (syncConn != null) {
					    	Thread.State state = syncConn.getSyncWorkerState();
					    	pullState = this.addState(state);
					    	pullLastRead = syncConn.getLastRead();
					    	pullLastUpdated = syncConn.getLastUpdated();
					    	pullThreadId = syncConn.getSyncWorkerId();
					    }
				}
				
				// String concatenation prints null as "null", and the Dates use their default
				// toString form.
				buf.append(this.addCell(pushThreadId + "<br>" + pullThreadId));
				buf.append(this.addCell(pushState + "<br>" + pullState));
				buf.append(this.addCell(pushLastRead + "<br>" + pullLastRead));
				buf.append(this.addCell(pushLastUpdated + "<br>" + pullLastUpdated));
				
				buf.append("</tr>\n");
			}
			buf.append("</table>\n");
		
			String html = "<html>\n<head>\n<title>\nRqSync\n</title>\n</head>\n<body>\n" + buf.toString() + "</FORM>\n" + "</body>\n</html>";
			
			HttpResponse response = context.getResponse();
			// Content-Length is the UTF-8 byte count of the page, which can differ from its
			// character count.
			byte[] htmlBytes = html.getBytes("UTF-8");
			InputStream input = new ByteArrayInputStream(htmlBytes);
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			outEntity.setContent(input);
			Header header = new BasicHeader("Content-Length", String.valueOf(htmlBytes.length));
			response.addHeader(header);
			response.setStatusCode(HttpURLConnection.HTTP_OK);
			return;
		}
		throw RRSException.newBadRequestException("Invalid query parameters");
	}
	
	/**
	 * RUNNABLE and TIMED_WAITING show green, BLOCKED orange, TERMINATED red, and NEW and WAITING
	 * black.
	 */
	private String addState(Thread.State state) {
		StringBuffer buf = new StringBuffer();
		switch (state) {
		case RUNNABLE:
		case TIMED_WAITING:
			buf.append("<FONT COLOR=\"Green\">");
			break;
		case BLOCKED:
			buf.append("<FONT COLOR=\"Orange\">");
			break;
		case TERMINATED:
			buf.append("<FONT COLOR=\"Red\">");
			break;
		default:
			buf.append("<FONT COLOR=\"Black\">");
			break;
		}
		buf.append(state.name());
		buf.append("</FONT>");
		return buf.toString();
	}

	private String addCell(String value) {
		StringBuffer buf = new StringBuffer();
		buf.append("<td>");
		buf.append(value);
		buf.append("</td>\n");
		return buf.toString();
	}
	
	private String addHeaderCell(String value) {
		StringBuffer buf = new StringBuffer();
		buf.append("<th>");
		buf.append(value);
		buf.append("</th>\n");
		return buf.toString();
	}

	/** Escapes HTML special characters; null stays null. */
	private String escapeHtml(String value) {
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				buf.append("&amp;");
				break;
			case '<':
				buf.append("&lt;");
				break;
			case '>':
				buf.append("&gt;");
				break;
			case '"':
				buf.append("&quot;");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Follows the same listing path as updateReqProSyncConnections, but collects service documents
	 * without touching the directory. Projects with no requisitepro service or a failing fetch are
	 * left out. The list returned may be empty and is never null.
	 */
	private List<RqServiceDocument> getReqProSyncConnections() {

		List<RqServiceDocument> serviceDocuments = new ArrayList<RqServiceDocument>();
		try {
			IRqRESTJazz restService = Activator.getInstance().getService(IRqRESTJazz.class); 
			HttpRequest request = new BasicHttpRequest((HTTP.Method.GET).name(), Config.getInstance().getJFSProjectAreasUrl());
			HttpResponse response = restService.submitREST(null, request);
			
			if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				
				request = null;
				String xmlProjects = null;
				try {
					xmlProjects = getBody(response.getEntity().getContent());
				} catch (Exception e) {
					throw new RqException(e);
				} 
				
				response = null;
				RqXMLUtil parser = new RqXMLUtil(xmlProjects);
				List<String> projects = parser.getNodeStrings("/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']/text()");
				parser = null;
				restService = null;
				for (String sfx : projects) {
					try {
						RqServiceDocument serviceDocument = readServiceDocument2(sfx);
						if (serviceDocument != null)
							serviceDocuments.add(serviceDocument);
					} catch (Exception e) {
						getLogger().debug(NLS.bind(ServerMessages.SynchServer_Connection_Failed, sfx, e.getLocalizedMessage()));
					}
				}
			}
			return serviceDocuments;
		} catch (Exception e) {
			getLogger().debug(NLS.bind(ServerMessages.SynchServer_Connection_Failed,RqUtils.getJFSServerURL(), e.getLocalizedMessage()));
		}
		return serviceDocuments;
	}

	
	/**
	 * Reads the ReqPro service document of the project, or returns null if no ReqPro
	 * connection is defined.
	 * @throws RqException 
	 * @throws RqServiceDocumentUnavailableException 
	 */
	private RqServiceDocument readServiceDocument2(String projectURL) throws RqServiceDocumentUnavailableException, RqException {

		String connectionUrl = getConnectionURL(projectURL);
		
		if (connectionUrl.compareTo("") != 0){
			try {
				HttpResponse response = RqRESTInternal.ProjectResource.doGetInternal(connectionUrl, null);
				String xmlReqPro = getBody(response.getEntity().getContent());
				return new RqServiceDocument(xmlReqPro);
			} catch (Exception e) {
				throw new RqServiceDocumentUnavailableException(e);
			}
		}
		return null;
	}

	/**
	 * get the ReqPro web access URL for the project.
	 * @param projectURL
	 * @throws RqServiceDocumentUnavailableException
	 */
	private String getConnectionURL(String projectURL) throws RqServiceDocumentUnavailableException {
		String serviceDocumentXml = getServiceDocument(projectURL);
		
		try {
			RqXMLUtil parser = new RqXMLUtil(serviceDocumentXml, false);
			return parser.getNodeString("//ProjectServiceDocument/service[@name='requisitepro']/@url");
		} catch (Exception e) {
			throw new RqServiceDocumentUnavailableException(e);
		}
	}
}
