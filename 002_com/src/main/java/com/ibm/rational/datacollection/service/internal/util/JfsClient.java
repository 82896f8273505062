package com.ibm.rational.datacollection.service.internal.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rational.datacollection.common.authentication.DCCApplicationHttpClient;
import com.ibm.rational.datacollection.common.authentication.DCCHttpClient;
import com.ibm.rational.datacollection.common.authentication.IHttpClient;
import com.ibm.rational.datacollection.common.constants.XmlConstants;
import com.ibm.rational.datacollection.common.exception.GeneralException;
import com.ibm.rational.datacollection.common.internal.AppFrontFact;
import com.ibm.rational.datacollection.common.internal.IDataCollectionService;
import com.ibm.rational.datacollection.common.model.JobStatus;
import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.storage.ETLStatusStorage;
import com.ibm.rational.datacollection.etl.tasks.ScheduleTask;
import com.ibm.rational.datacollection.etl.utils.DCSThreadUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.ResourceGroupUtil;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.ITaskStatusListener;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TaskStatusType;
import com.ibm.rational.datacollection.model.mapping.MappingParser;
import com.ibm.rational.datacollection.model.storage.MapGroupStorage;
import com.ibm.rational.datacollection.model.utils.RDFUtil;
import com.ibm.rational.datacollection.model.vocabulary.Common;
import com.ibm.rational.datacollection.model.vocabulary.DataCollectionService;
import com.ibm.rational.datacollection.service.exception.ServiceException;
import com.ibm.rational.datacollection.service.exception.ServiceUnavailableException;
import com.ibm.rational.datacollection.service.internal.SetupCompletionParticipantService;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiRequestEntity;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.jfs.app.util.ErrorUtils;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class JfsClient {

	private static final Log logger = LogFactory.getLog(JfsClient.class);

	private static final int SCHEDULE_INIT_PAUSE_TIME = 5000;

	protected IHttpClient httpClient;
	protected RootServicesUtil rootServicesUtil;
	private HttpServletRequest request;
	private HttpServletResponse response;

	private URIConverter uriConverter;
	
	private IDataCollectionService serviceContext;

	/**
	 * These flags are static, so initialization state is shared by all JfsClient instances in the
	 * process; isInitialized() needs both storage and session flags true.
	 */
	private static AtomicBoolean sessionInitialized = new AtomicBoolean(false);
	private static AtomicBoolean storageInitialized = new AtomicBoolean(false);
	private static AtomicBoolean initializing = new AtomicBoolean(false);
	private static final Object initializeLock = new Object();
	private static DBType lastDwDbType = null;
	private static String lastDwJdbcStr = null;

	private static Set<InitializedListener> initializationListeners = new HashSet<InitializedListener>();


	/**
	 * Allows the given {@link InitializedListener} to detect when JfsClient is
	 * initialized.
	 * 
	 * @param listener
	 *            The thing that will listen for initialization
	 */
	public static void addInitializationListener(InitializedListener listener) {
		synchronized (initializationListeners) {
			initializationListeners.add(listener);
		}
	}

	/**
	 * Stops the given {@link InitializedListener} from detecting when
	 * JfsClient is initialized.
	 * 
	 * @param listener
	 *            The thing that was listening for initialization
	 */
	public static void removeInitializedListener(InitializedListener listener) {
		synchronized (initializationListeners) {
			initializationListeners.remove(listener);
		}
	}

	/**
	 * Returns the HTTP request object that this {@link JfsClient} was created
	 * with.
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}
	
	public URIConverter getURIConverter() {
		return uriConverter;
	}
	
	/**
	 * Use this JfsClient when invoked within a servlet. The requesting user
	 * must be in the JazzAdmins role.
	 */
	public JfsClient(HttpServletRequest request, HttpServletResponse response,
			IDataCollectionService context) throws GeneralException {
		// set current service context
		this.uriConverter = URIConverter.getInstance(request, context);
		this.serviceContext = context;
		this.request = request;
		this.response = response;
		// Checked before the user principal is read, so non-admin callers are rejected before any
		// client or root services are set up.
		if (!request.isUserInRole("JazzAdmins")) {
			throw new ServiceException("JFSCLIENT_ERROR_NOT_IN_ADMIN_GRP");
		}
		String userId = request.getUserPrincipal().getName();

		// When the principal has no name, httpClient and rootServicesUtil stay null, yet
		// initialize() below still runs with them.
		if (userId != null) {
			httpClient = new DCCHttpClient();
			rootServicesUtil = getLocalRootServicesUtil(context, getLocale());
		}
		
		initAppFrontFactForBackend(context , getLocale());
		
		initialize();
	}

	/**
	 * Used in background threads where there is no HTTP request object handy.
	 */
	public JfsClient(IDataCollectionService context) throws GeneralException {
		this.httpClient = new DCCApplicationHttpClient();
		this.rootServicesUtil = getLocalRootServicesUtil(context, getLocale());
		this.serviceContext = context;
		this.uriConverter = URIConverter.getInstance(context, true, getLocale());
		
		initAppFrontFactForBackend(context , getLocale());
		
		initialize();
	}

	public HttpResponse send(HttpUriRequest request) throws HttpException,
			IOException {
		return httpClient.send(request);
	}

	/**
	 * Gets a {@link RootServicesUtil} based on the context path information in
	 * the JFS context object.
	 * 
	 * @param context
	 *            The service context from which root services will be located
	 * @param locale
	 *            The locale to use for error messages
	 * @return The {@link RootServicesUtil}
	 * @throws GeneralException
	 */
	public static RootServicesUtil getLocalRootServicesUtil(
			IDataCollectionService context, Locale locale)
			throws GeneralException {
		IServerDescriptionService descriptionService = (IServerDescriptionService) context
				.getService(IServerDescriptionService.class);

		String publicUriRoot = descriptionService.getPublicUriRoot();
		if (publicUriRoot == null) {
			publicUriRoot = getTeamRepositoryURL(context);
		}
		
		if (publicUriRoot == null) {
			throw new ServiceException("JFSCLIENT_ERROR_UNDEFINED_ROOT_URI");
		}
		
		String scheme, localServer;
		int localPort;
		HttpHost logicalHost;
		String contextPath;
		try {
			URL url = new URL(publicUriRoot);
			int logicalPort = url.getPort();
			// When the URL has no explicit port, the scheme default is used: 80 for http, anything
			// else 443.
			if (logicalPort == -1) {
				logicalPort = url.getProtocol().equalsIgnoreCase("http") ? 80
						: 443;
			}
			scheme = url.getProtocol();
			localServer = url.getHost();
			localPort = logicalPort;
			logicalHost = new HttpHost(url.getHost(),
					localPort, url.getProtocol());
			contextPath = url.getPath();
		} catch (MalformedURLException e) {
			throw new ServiceException(e);
		}

		return getLocalRootServicesUtil(scheme, localServer,
				localPort, logicalHost,
				contextPath, locale);
	}
	
	public static String getTeamRepositoryURL(IDataCollectionService context){
		String repositoryURL = context.getPublicRepositoryURL();
	    if(repositoryURL != null) {
	      // The "/jazz/secure" and "/jazz/team" forms are reduced to "/jazz" and a trailing slash
	      // is removed, so "/rootservices" can be appended cleanly.
	      repositoryURL = repositoryURL.replace("/jazz/secure", "/jazz");
	      repositoryURL = repositoryURL.replace("/jazz/team", "/jazz");
	      //Remove the trailing '/' from repositoryURL
	      if(repositoryURL.endsWith("/")){
	        repositoryURL =  repositoryURL.substring(0, repositoryURL.length() - 1);
	      }
	    }
	    return repositoryURL;
	}
	
	public String getTeamRepositoryURL(){
		return getTeamRepositoryURL(this.serviceContext);
	}

	public static RootServicesUtil getLocalRootServicesUtil(String scheme,
			String localServer, int localPort, HttpHost httpHost,
			String contextPath, Locale locale) throws ServiceException {
		String localRootServices = getUrlRoot(scheme,
				localServer, localPort);
		localRootServices += contextPath + "/rootservices";
		RootServicesUtil rsu = RootServicesUtil.instance(localRootServices,
				httpHost);
		// A root services document without a storage service makes this client unusable, so it is
		// rejected at once.
		if (rsu.getStorageService() == null) {
			throw new ServiceException(
					"JFSCLIENT_ERROR_NO_ROOT_SERVICES");
		}
		return rsu;
	}

	/**
	 * @return The {@link RootServicesUtil} used by this {@link JfsClient}
	 */
	public RootServicesUtil getRootServicesUtil() {
		return rootServicesUtil;
	}

	/**
	 * Convenience function to get a URL origin of the form
	 * "scheme://host:port", with the ":port" omitted when the port
	 * is -1.
	 * @param scheme the scheme ("http" or "https")
	 * @param host the host name
	 * @param port the port number, or -1 for none
	 * @return the server origin string
	 */
    public static String getUrlRoot(String scheme, String host, int port) {
        StringBuilder sb = new StringBuilder(scheme).append("://").append(host);
        if (port != -1)
            sb.append(":").append(port);
        return sb.toString();
    }

	/**
	 * Gets the root services either from the local host or from JTS.
	 * 
	 * @param context
	 *            :current web service context
	 * @param local
	 *            :when true, root services are read from the local host, otherwise from JTS
	 * @param locale
	 *            : for error message
	 * @return
	 * @throws GeneralException
	 */
	public static RootServicesUtil getRootServicesUtil(
			IDataCollectionService context, boolean local,
			Locale locale) throws GeneralException {
		return local ? getLocalRootServicesUtil(context, locale)
				: getJtsRootServicesUtil(context, locale);
	}

	/**
	 * @return <code>true</code> if all necessary data collection storage
	 *         areas have been initialized, <code>false</code> otherwise.
	 */
	public static boolean isInitialized() {
		if (JfsClient.storageInitialized.get()
				&& JfsClient.sessionInitialized.get()) {
			return true;
		}
		return false;
	}

	/**
	 * Update ETL map groups or ETL mapping models, or both.
	 * 
	 * @param updateMapGroup
	 *            <code>true</code> to update map groups, <code>false</code> to
	 *            leave as is.
	 * @param updateETLModel
	 *            <code>true</code> to update ETL mapping models, <code>false</code> to
	 *            leave as is.
	 * @throws TeamRepositoryException
	 * @throws GeneralException 
	 */
	public static void updateETLMappings(Boolean updateMapGroup, Boolean updateETLModel)
			throws TeamRepositoryException, GeneralException {
		if (initializing.get()) {
			throw new ServiceUnavailableException(
					"JFSCLIENT_ERROR_STILL_INIT");
		}
		initETLMappings(updateMapGroup, updateETLModel);
	}
	
	private static final Object executeETLLock = new Object();
	/**
	 * Starts the ETL tasks for the given map groups
	 * @param mapGroups which map group will be executed
	 * @param checkRunning
     *            check task still in running statue
	 * @param availableMGOnly if only use available map group as target map group 
	 * @return the executed ETL map group name
	 * @throws GeneralException
	 * @throws InterruptedException
	 */
	public Collection<String> executeETLTask(List<String> mapGroups,
			boolean checkRunning, boolean availableMGOnly) throws GeneralException,
			InterruptedException {
		Config.fetchConfiguration();
		Config config = Config.getInstance();
		Map<String, Config.MapGroup> jobStatus = config.getJobStatus();
		List<String> idleMapGroups = new ArrayList<String>();
		List<String> availableMGs = MapGroupStorage.getAvailableMGs();
		// Serializes the check-and-mark of map group status, so two concurrent callers cannot both
		// start the same idle map group. Status reads happen only inside this lock, but completion
		// resets it outside.
		synchronized (executeETLLock) {
			// check if there still are built ETL in running
			if (checkRunning) {
				for (String mapgroupId : jobStatus.keySet()) {
					Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
					if (JobStatus.idle != mapgroup.getStatus()) {
						throw new ServiceException(
								"JFSCLIENT_ERROR_JOB_ALREADY_RUNNING");
					}
				}
			}
			// start the requested idle map groups and record their history when finished
			for (String mapgroupId : jobStatus.keySet()) {
				Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
				// A map group is started only when it was requested and is idle. When
				// availableMGOnly is true, it must also be listed as available and enabled; when
				// false, availability and enabled are ignored.
				if (mapGroups.contains(mapgroupId)
						&& ((availableMGOnly
								&& availableMGs != null 
								&& availableMGs.contains(mapgroupId) && mapgroup.enabled) || !availableMGOnly)
						&& JobStatus.idle == mapgroup.getStatus()) {
					idleMapGroups.add(mapgroupId);
					mapgroup.setStatus(JobStatus.running);
					// Clears any status and listener left over from a previous run before
					// registering the new completion listener.
					ETLStatusStorage.removeStatusAndListener(mapgroupId,true);
					final IDataCollectionService context = this.serviceContext;
					ETLStatusStorage.addListener(mapgroupId, new ITaskStatusListener() {
						
						@Override
						public void taskStart() {
							
						}
						
						@Override
						public void taskFinish(TaskStatus taskStatus) {
							JfsClient jfsClient = null;
							try {
								// A fresh background-style client is built because this callback
								// runs on a worker thread after the servlet request has ended.
								jfsClient = new JfsClient(context);
							} catch (GeneralException e) {
								logger.error(e.getMessage(), e);
							}
							// The status is set back to idle before the history record is posted,
							// so a failed post does not leave the group marked running.
							mapgroup.setStatus(JobStatus.idle);
							ETLStatusStorage.removeStatusAndListener(taskStatus.getName(),false);
							if (jfsClient == null) {
								return;
							}
							JSONObject jsonTaskStatus = getTaskStatusJSON(taskStatus);
							String storageServiceUrl = jfsClient
									.getRootServicesUtil().getStorageService();
							String storageAreaUrl = storageServiceUrl
									+ "/"
									+ "com.ibm.rational.datacollection.task";

							HttpPost post = new HttpPost(storageAreaUrl);
							// The history record is stored under a freshly generated UUID in the
							// "Name" header; the storage service answers 201 on creation, and any
							// other code is logged with the body.
							String resourceId = EcoreUtil.generateUUID();
							post.addHeader("Name", resourceId);
							HttpResponse response = null;
							try {
								StringEntity resourceEntity = new StringEntity(
										jsonTaskStatus.toString(true), "application/json",
										"UTF-8");
								post.setEntity(resourceEntity);
								response = jfsClient.send(post);
								int status = response.getStatusLine().getStatusCode();
								if (status != 201) {
									String responseStr = EntityUtils.toString(
											response.getEntity(), "UTF-8");
									logger.error("create job history failed. Code: " + status
											+ ";" + responseStr);
								}
							} catch (Exception e) {
								GeneralException ge = null;
								try {
									ge = new ServiceException(e);
								if (ge != null) {
									logger.error(ge.getMessage(), e);
								}
								}catch (GeneralException ge1){
									logger.error(ge1, e);
								}
							} finally {
								jfsClient.finalizeResponse(response);
							}
						}
					});
				}
			}
		}
		// Nothing is scheduled when no requested group qualified; the caller can detect this from
		// the empty result.
		if(!idleMapGroups.isEmpty()){
			updateLoadTypeStatus(idleMapGroups);
			long start = System.nanoTime();
			ScheduleTask task = new ScheduleTask(idleMapGroups, Config.getDbType(), Config.getConnectionString(), false);
			ThreadPoolExecutor scheduleExcutor = DCSThreadUtil.createThreadPoolExecutor( "Schedule", ETLConstants.DEFAULT_ETL_THREADS_SIZE, null);
			Future<Void> scheduleFuture = scheduleExcutor.submit(task);
			// The monitor runs on its own thread, so this method returns at once with the started
			// group ids while ETL proceeds in the background.
			JobMonitor jobMonitor = new JobMonitor(scheduleFuture,jobStatus, idleMapGroups,scheduleExcutor,start);
			Thread thread = new Thread(jobMonitor);
			thread.start();
		}
		return idleMapGroups;
	}

	/**
	 * Extract all info from current job status and apply it to a JSONObject
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getTaskStatusJSON(TaskStatus taskStatus) {
		JSONObject mapGroup = new JSONObject();
		mapGroup.put("name", taskStatus.getName());
		mapGroup.put("status", taskStatus.getStatusType().toString());
		mapGroup.put("startTime", taskStatus.getStartTime());
		mapGroup.put("endTime", taskStatus.getEndTime());
		mapGroup.put("runningTime", taskStatus.getDurationTime());
		JSONArray resourceGroups = new JSONArray();
		mapGroup.put("resourceGroups", resourceGroups);
		for (TaskStatus resourceStatus : taskStatus.getChildrenStatus()) {
			JSONObject resourceGroup = new JSONObject();
			resourceGroup.put("name", resourceStatus.getName());
			resourceGroup.put("status", resourceStatus.getStatusType().toString());
			resourceGroup.put("startTime", resourceStatus.getStartTime());
			resourceGroup.put("endTime", resourceStatus.getEndTime());
			resourceGroup.put("runningTime", resourceStatus.getDurationTime());
			resourceGroup.put("processedResources", resourceStatus.getProcessedResources());
			resourceGroup.put("deliveredRows", resourceStatus.getUpdatedRows() + resourceStatus.getInsertedRows());
			resourceGroup.put("failedResources", resourceStatus.getFailedResources());
			resourceGroups.add(resourceGroup);
		}
		return mapGroup;
	}
	
	/**
	 * Builds a status JSONObject for a map group that is reported as running
	 * 
	 * @return JSONObject
	 */
	public static JSONObject getUnexecutedTaskStatusJSON(Config.MapGroup mp) {
		JSONObject mapGroup = new JSONObject();
		mapGroup.put("name", mp.getTitle());
		mapGroup.put("status", TaskStatusType.Running.toString());
		return mapGroup;
	}

	
	public JSONObject updateTaskStatusNameWithTitle(JSONObject statusJSON) {
		Object name = statusJSON.get("name");
		String title = null;
		if (name != null) {
			title = (String) name;
			MapGroup mg = MapGroupStorage.getMapGroup(title);
			if (mg != null) {
				title = mg.getTitle();
				statusJSON.put("name", title);
				statusJSON.put("id", mg.getName());
			}
		} 
		Object rgArray = statusJSON.get("resourceGroups");
		if (rgArray != null) {
			for (Iterator<JSONObject> iterator = ((JSONArray) rgArray).iterator(); iterator.hasNext();) {
				JSONObject rgTaskStatus = iterator.next();
				Object rgName = rgTaskStatus.get("name");
				if (rgName != null) {
					String rgTitle = (String) rgName;
					ResourceGroup rg = MapGroupStorage.getResourceGroupFromStorage(rgTitle);
					if (rg != null) {
						rgTitle = rg.getTitle();
						rgTaskStatus.put("name", rgTitle);
						rgTaskStatus.put("id", rg.getName());
					} else {
						rgTaskStatus.put("id", rgTitle);
					}
				}
			}
			return statusJSON;
		} else {
			return statusJSON;
		}
	}
	

	/**
	 * Convenience method to get the discovery service
	 * 
	 * @return The URL string for the discovery service
	 * @throws ServiceException
	 */
	public String getDiscoveryServiceURL() throws ServiceException {
		String ret = rootServicesUtil.getService(
				"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/", "discovery");
		if (ret == null) {
			throw new ServiceException("JfsClient_ERROR_NoDiscoveryService");
		}
		return ret;
	}

	public String getStorageResourceUrl(String resourceName) {
		String storageUri = rootServicesUtil.getStorageService();
		return storageUri + "/" + resourceName;
	}

	public static void updateServletResponse(HttpResponse httpResponse,
			HttpServletResponse httpServletResponse) throws IOException,
			HttpException {
		httpServletResponse
				.setStatus(httpResponse.getStatusLine().getStatusCode());
		Header[] headers = httpResponse.getAllHeaders();
		int size = estimateHashedCollectionSize(headers.length);
		Set<String> headerNameSet = new HashSet<String>(size);
		for (Header header : headers) {
			String name = header.getName();
			// Hop-by-hop headers listed in exludedHeaders are not copied to the servlet response.
			// CR and LF are stripped from values so a header value cannot inject further header
			// lines.
			if (exludedHeaders.contains(name.toLowerCase(Locale.ENGLISH)))
				continue;
			String value = header.getValue();
			value = value.replaceAll("[\n\r]", "");
			// The first occurrence of a name replaces any existing header, and later duplicates
			// are appended. Set-Cookie is always appended, so several cookies all survive.
			if (!headerNameSet.contains(name)
					&& !name.toLowerCase(Locale.ENGLISH).equals("set-cookie")) {
				headerNameSet.add(name);
				httpServletResponse.setHeader(name, value);
			} else {
				httpServletResponse.addHeader(name, value);
			}
		}

		HttpEntity entity = (HttpEntity) httpResponse.getEntity();
		if (entity != null) {
			OutputStream responseStream = httpServletResponse.getOutputStream();
			entity.writeTo(responseStream);
		}
		httpServletResponse.flushBuffer();
	}

	public static int estimateHashedCollectionSize(int capacity) {
		if (capacity <= 0)
			return 0;
		// Sizes a HashSet so that capacity entries fit under the default 0.75 load factor without
		// rehashing; for example 9 headers give 9*4/3+1 = 13.
		return (capacity * 4) / 3 + 1;
	}

	/**
	 * Clean up the given response to free any resources it might be holding
	 * 
	 * @param response
	 */
	public void finalizeResponse(HttpResponse response) {
		HttpResponseUtil.finalize(response);
	}

	/**
	 * Updates the resource at a given URL
	 * 
	 * @param location
	 *            Location of the resource to update (either the public URI or
	 *            JPI uri)
	 * @param contentType
	 *            MIME type the HTTP request should be sent as, e.g.
	 *            "application/json"
	 * @param entity
	 *            Data to send, must not be null
	 * @param headers
	 *            A list of additional headers, may be null.
	 * @param eTag
	 *            The ETag of the resource to update. If <code>null</code>,
	 *            "*" is used.
	 * @return {@link HttpResponse} associated with the update request.
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 * @throws ServiceException
	 */
	public HttpResponse updateResponse(String location, String contentType,
			String securityContext, HttpEntity entity, List<? extends Header> headers, String eTag)
			throws HttpException, IOException, JfsHttpException,
			ServiceException {

		if (location == null) {
			throw new ServiceException("JfsClient_ERROR_NoLocationUri");
		}

		HttpPut put = new HttpPut(prepareURI(location));
		// "*" makes the PUT match any current version, so the update is unconditional when no ETag
		// is given.
		if(eTag == null) { eTag = "*"; }
		put.addHeader("If-Match", eTag);
		return createOrUpdateResource(put, contentType, securityContext, entity, headers);
	}
	
	/**
	 * Performs a GET or HEAD request for a resource
	 * 
	 * @param location
	 *            URI of resource to read
	 * @param accept
	 *            value for Accept header, e.g. "application/x-turtle", "*&#47;*"
	 *            for any.
	 * @param headers
	 *            optional additional headers, may be null
	 * @param method
	 *            which HTTP method, must be either GET or HEAD
	 * @return {@link HttpResponse}
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 */
	public HttpResponse getOrHeadResource(String location, String accept,
			List<? extends Header> headers, HttpMethod method)
			throws URISyntaxException, HttpException, IOException,
			JfsHttpException {

		if (location == null) {
			throw new IllegalArgumentException(
					"Argument location must not be null");
		}

		URI uri = new URI(prepareURI(location));

		HttpUriRequest request = null;

		if (method == HttpMethod.GET) {
			request = new HttpGet(uri);
		} else if (method == HttpMethod.HEAD) {
			request = new HttpHead(uri);
		} else {
			throw new IllegalArgumentException(
					"Argument method must be either GET or HEAD");
		}

		if (accept != null) {
			request.addHeader("Accept", accept);
		}

		if (headers != null) {
			for (Header header : headers) {
				request.addHeader(header);
			}
		}

		return httpClient.send(request);
	}

	/*
	 * Deletes a resource with an "If-Match: *" header
	 * 
	 * @param url : String URL of resource to delete
	 * @return {@link HttpResponse}
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 */
	public HttpResponse deleteResource(String url) throws HttpException,
			IOException, JfsHttpException {
		return deleteResource(url, Collections.singletonMap("If-Match", "*"));
	}

	public HttpResponse deleteResource(String url, Map<String, String> headers) throws HttpException,
			IOException, JfsHttpException {

		HttpDelete request = new HttpDelete(prepareURI(url));
		if ((headers != null) && !headers.isEmpty()) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}
		return httpClient.send(request);
	}

	/**
	 * Determines if a resource exists at a given URL
	 * 
	 * @param url
	 *            URL of the resource to check
	 * @return true if the resource exists, false otherwise
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws JfsHttpException
	 */
	public boolean exists(String url) throws HttpException, IOException,
			URISyntaxException, JfsHttpException {
		HttpResponse response = getOrHeadResource(url, "*/*", null, HttpMethod.HEAD);
		int status = response.getStatusLine().getStatusCode();
		try {
			// Any status other than 200, including redirects and 204, counts as not existing. The
			// response is released on both paths.
			if (status != 200)
				return false;
		} finally {
			finalizeResponse(response);
		}
		return true;
	}

	/**
	 * @return The request locale if it is set, otherwise the system default
	 *         locale.
	 */
	public Locale getLocale() {
		if (request != null && request.getLocale() != null) {
			return request.getLocale();
		} else {
			return Locale.getDefault();
		}
	}

	/**
	 * Runs a SPARQL query, retrying for up to 3 minutes while the
	 * If-Modified-Since precondition fails
	 * 
	 * @param sparql
	 * @param modifiedSince
	 * @param method
	 * @return
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 */
	public HttpResponse runSparqlQuery(String sparql, String modifiedSince,
			HttpMethod method) throws URISyntaxException, HttpException,
			IOException, JfsHttpException {
		return runSparqlQuery(sparql, modifiedSince, method, -1);
	}

	/**
	 * Runs a SPARQL query, retrying while the If-Modified-Since precondition
	 * fails
	 * 
	 * @param sparql
	 * @param modifiedSince
	 * @param method
	 * @param seconds
	 * @return
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 */
	public HttpResponse runSparqlQuery(String sparql, String modifiedSince,
			HttpMethod method, int seconds) throws URISyntaxException,
			HttpException, IOException, JfsHttpException {
		return runSparqlQuery(sparql, -1, modifiedSince, method, seconds);
	}

	/**
	 * Runs a SPARQL query, retrying while the If-Modified-Since precondition
	 * fails
	 * 
	 * @param sparql
	 * @param pageSize
	 * @param modifiedSince
	 * @param method
	 * @param seconds
	 * @return query result
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws IOException
	 * @throws JfsHttpException
	 */
	public HttpResponse runSparqlQuery(String sparql, int pageSize, String modifiedSince, HttpMethod method, int seconds)
			throws URISyntaxException, HttpException, IOException,
			JfsHttpException {
		List<? extends Header> headers = modifiedSince != null ? Collections.singletonList((Header) new BasicHeader("If-Modified-Since", modifiedSince)) : null;
		return runSparqlQuery(sparql, pageSize, null, headers, method , seconds);
	}
	
	public HttpResponse runSparqlQuery(String sparql, int size, String context, List<? extends Header> headers, HttpMethod method, int seconds) throws URISyntaxException, HttpException,
			IOException, JfsHttpException{
		if ((sparql == null) || (sparql.length() < 1)){
			throw new IllegalArgumentException(
					"argument sparql must not be empty");
		}
		// Filled by the first sendSparqlQuery call, so the retries reuse the exact same query URL
		// instead of rebuilding it.
		StringBuilder queryUrlSb = new StringBuilder();

		HttpResponse response = sendSparqlQuery(queryUrlSb, sparql, size, context, headers, method);
		// Only a 412 (precondition failed) triggers retries, and only when the caller supplied an
		// If-Modified-Since header. Any other status is returned unchanged.
		if (response.getStatusLine().getStatusCode() != 412) {
			return response;
		} else {
			String modifiedSince = null;
			// Extract the Last-Modified header (If-Modified-Since) for reuse
			// in subsequent requests
			if(headers != null && !headers.isEmpty())
			{
				for(Header header : headers)
				{
					if(header.getName().equals("If-Modified-Since"))
					{
						modifiedSince = header.getValue();
						break;
					}
				}
			}
			if (modifiedSince != null) {
				finalizeResponse(response);

				// We got 412 due to preconditions, so wait and retry as long
				// as we get 412 (until the timeout expires).
				if (seconds < 0) {
					seconds = 3 * 60;
				}
				int maxTries = seconds * 10;

				for (int i = 0; i < maxTries; i++) {
					response = sendSparqlQuery(queryUrlSb, sparql, size, context, headers, method);

					if (response.getStatusLine().getStatusCode() != 412) {
						return response;
					} else {
						finalizeResponse(response);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}

				// Total timeout exceeded, 412 is still the status, so return
				// that
				return response;
			}
			return response;
		}
	}

	/**
	 * Runs a set of HTTP requests as a bulk operation
	 * 
	 * @param requests
	 *            List of {@link HttpRequest}s to run
	 * @param expectedStatusCodes
	 *            tells the bulk service we're expecting this these response
	 *            status codes to be returned
	 * @return {@link HttpResponse} representing the bulk request
	 * @throws HttpException
	 * @throws IOException
	 */
	public HttpResponse sendBulkRequest(List<HttpRequest> requests,
			int[] expectedStatusCodes) throws HttpException, IOException {
		MultiRequestEntity entity = new MultiRequestEntity(null, null);
		for (HttpRequest request : requests) {
			HttpRequestPartBody requestPartBody = new HttpRequestPartBody(
					request);
			HttpRequestPart requestPart = new HttpRequestPart(requestPartBody);
			entity.addPart(requestPart);
		}
		String bulkServiceUrl = rootServicesUtil.getService(
				"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/",
				"bulkOperations");
		HttpPost post = new HttpPost(bulkServiceUrl);
		post.setEntity(entity);
		if (expectedStatusCodes != null && expectedStatusCodes.length > 0) {
			StringBuilder headerValue = new StringBuilder();
			for (int statusCode : expectedStatusCodes) {
				if (headerValue.length() > 0) {
					headerValue.append(',');
				}
				headerValue.append(statusCode);
			}
			post.addHeader("X-Jazz-Ignore-Response-Status",
					headerValue.toString());
		}
		return httpClient.send(post);
	}

	/**
	 * Processes the multi-part responses returned by bulk service.
	 * 
	 * @param response
	 *            The {@link HttpResponse} from the bulk service
	 * @param processor
	 *            A {@link ResponseProcessor} instance to be called back for
	 *            each response returned by the bulk service.
	 * @throws IOException
	 * @throws HttpException
	 */
	public void processBulkReponse(HttpResponse response,
			ResponseProcessor processor) throws IOException, HttpException {
		if (MultiResponseEntityParser.isResponseMultipart(response)) {
			MultiResponseEntityParser mre = new MultiResponseEntityParser(
					response);
			while (mre.hasNext()) {
				IResponsePartDescriptor rp = mre.next();
				HttpResponse res = rp.getResponse();
				processor.processResponse(res);
			}
		}
	}

	public String getBaseResourceGroupStorageURL() {
		return getStorageResourceUrl("com.ibm.rational.datacollection.baseResourceGroup");
	}

	public String getBaseResourceGroupFrontSideURL()
			throws ServiceException {
		return uriConverter
				.toFrontSideURI(getBaseResourceGroupStorageURL());
	}

	public String getTaskStorageURL() {
		return getStorageResourceUrl("com.ibm.rational.datacollection.task");
	}

	public String getScheduleStorageURL() {
		return getStorageResourceUrl("com.ibm.rational.datacollection.schedule");
	}


	public String getTaskFrontSideURL() throws ServiceException {
		return uriConverter
				.toFrontSideURI(getTaskStorageURL());
	}

	public String getScheduleFrontSideURL()
			throws ServiceException {
		return uriConverter
				.toFrontSideURI(getScheduleStorageURL());
	}

	public String getResourceGroupStorageURL() {
		return getStorageResourceUrl("com.ibm.rational.datacollection.resourceGroup");
	}

	public String getMapGroupStorageURL() {
		return getStorageResourceUrl("com.ibm.rational.datacollection.mapGroup");
	}

	public String getResourceGroupFrontSideURL()
			throws ServiceException {
		return uriConverter
				.toFrontSideURI(getResourceGroupStorageURL());
	}

	public String getMapGroupFrontSideURL()
			throws ServiceException {
		return uriConverter
				.toFrontSideURI(getMapGroupStorageURL());
	}

	public static String getLatestLastModified(String tag1, String tag2) {
		if (tag1 == null) {
			return tag2;
		}
		if (tag2 == null) {
			return tag1;
		}
		Date date1 = DateUtil.parseTimeRFC2616(tag1);
		Date date2 = DateUtil.parseTimeRFC2616(tag2);
		// If either date fails to parse, tag1 is returned; tag2 wins only when both parse and it
		// is strictly later.
		if (date1 != null && date2 != null && date2.after(date1)) {
			return tag2;
		} else {
			return tag1;
		}
	}

	/**
	 * Interface for processing multi-part responses returned by bulk service.
	 */
	public interface ResponseProcessor {
		/**
		 * Called for processing each response returned by the bulk service.
		 * 
		 * @param response
		 *            The response to be processed
		 * @throws JfsHttpException
		 */
		public void processResponse(HttpResponse response)
				throws JfsHttpException;
	}

	/**
	 * Listens for initialization of JfsClient
	 */
	public interface InitializedListener {
		/**
		 * Informs the receiver that JfsClient has been initialized.
		 */
		public void clientInitialized();

	}

	/**
	 * @param clazz
	 *            type of service
	 * @return the service from the service context
	 */
	public <T> T getService(Class<T> clazz) {
		return (T) serviceContext.getService(clazz);
	}

	// //////////////////// Private methods /////////////////////

	/**
	 * There are 2 different formats of URI used to represent resources: public
	 * URI, the uri in url Jpi URI,the internal jfs format The parameter must be supprted uri
	 * 
	 * @param uri
	 * @return return public uri
	 */
	private String prepareURI(String uri) {
		// Only URIs that start with the storage base URL are in JPI form and are mapped to a
		// public URL; any other URI is passed through unchanged.
		if (uri.startsWith(uriConverter.getStorageBaseURL())) {
			try {
				uri = uriConverter.getMappingService().jpiToUrl(uri);
			} catch (TeamRepositoryException e) {
				throw new RuntimeException(e);
			}
		}
		return uri;
	}

	/**
	 * Locates the JTS root services via the server description service
	 * 
	 * @param context
	 *            The JFS service context to use
	 * @param locale
	 *            The locale to use for messages
	 * @return The {@link RootServicesUtil} instance used to locate the root
	 *         services.
	 * @throws ServiceException
	 */
	private static RootServicesUtil getJtsRootServicesUtil(
			IDataCollectionService context, Locale locale)
			throws ServiceException {
		IServerDescriptionService descriptionService = (IServerDescriptionService) context
				.getService(IServerDescriptionService.class);

		String jazzTeamServerURI = descriptionService.getJazzTeamServerURI();

		if (jazzTeamServerURI == null) {
			throw new ServiceException("JFSCLIENT_ERROR_NO_JTS_URI");
		}

		if (jazzTeamServerURI.endsWith("/")) {
			jazzTeamServerURI = jazzTeamServerURI.substring(0,
					jazzTeamServerURI.length() - 1);
		}

		String rootServicesUrl = jazzTeamServerURI + "/rootservices";
		RootServicesUtil rsu = RootServicesUtil.instance(rootServicesUrl);
		if (rsu.getStorageService() == null) {
			throw new ServiceException("JFSCLIENT_ERROR_CANT_LOCATE_STORAGE", new Object[] { rootServicesUrl });
		}
		return rsu;
	}
	
	private void initDiscoveryServiceUri() {
		IServerDescriptionService descriptionService = (IServerDescriptionService) serviceContext
				.getService(IServerDescriptionService.class);

		String jazzTeamServerDiscoveryServiceURI = descriptionService.getJazzTeamServerDiscoveryService();

		Discovery.setDiscoveryServiceUriForAppGroup(jazzTeamServerDiscoveryServiceURI);
	}

	/**
	 * Initialize AppFrontFact for Backend context with the public URI root.
	 * @param locale
	 * 				Locale object, currently not used.
	 * @throws ServiceException
	 */
	private void initAppFrontFactForBackend(IDataCollectionService context , Locale locale) throws ServiceException {
			IServerDescriptionService descriptionService = (IServerDescriptionService) context
					.getService(IServerDescriptionService.class);
	
			String publicUriRoot = descriptionService.getPublicUriRoot();
			if (publicUriRoot == null) {
				publicUriRoot = getTeamRepositoryURL(context);
			}
	
			if (publicUriRoot == null) {
				throw new ServiceException("JFSCLIENT_ERROR_UNDEFINED_ROOT_URI");
			}
	
			AppFrontFact.init(publicUriRoot);		
	}
	
	private void initialize() throws GeneralException {
		// create storage instance

		// Storage areas must exist before we can initialize anything else
		StorageInitializer storageInitializer = new StorageInitializer(this);
		if (!storageInitializer.areStorageAreasCreated()) {
			throw new ServiceException("JFSCLIENT_ERROR_SETUP_NOT_RUN");
		}

		// Checked before taking initializeLock, so a caller arriving while another thread is
		// mid-initialization fails fast with a service-unavailable error instead of blocking until
		// that run finishes.
		if (initializing.get()) {
			throw new ServiceUnavailableException("JFSCLIENT_ERROR_STILL_INIT");
		}

		synchronized (initializeLock) {
			// When the persisted "initialized" property is false, both storage and session flags
			// are reset below and everything is rebuilt; the property is set back to true only
			// after storage initialization succeeds.
			boolean forceInitialize = !serviceContext.fetchInitializedConfigurationPropertyValue();
			Config.fetchConfiguration();
			DBType dwDbType = Config.getDbType();
			String dwJdbcStr = Config.getConnectionString();
			boolean dwDbChanged = false;
			// A change of warehouse database type or JDBC string since the last successful run
			// forces the session (mapping parser and DCC enablement) to be rebuilt. On the first
			// run the last values are null, so no change is detected.
			if (lastDwDbType != null && !dwDbType.equals(lastDwDbType)) {
				dwDbChanged = true;
			}
			if (lastDwJdbcStr != null && !dwJdbcStr.equals(lastDwJdbcStr)) {
				dwDbChanged = true;
			}
	
			if (!sessionInitialized.get()) {
				initDiscoveryServiceUri();
			}
			String lastModified = null;
			if (forceInitialize) {
				storageInitialized.set(false);
				sessionInitialized.set(false);
			} else {
				try {
					if (!storageInitializer.arePredefinedDataCollectionsInitialized()) {
						storageInitialized.set(false);
						sessionInitialized.set(false);
					} else {
						storageInitialized.set(true);
		
						if (dwDbChanged || !MapGroupStorage.isInitialized()) {
							sessionInitialized.set(false);
						}
					}
				} catch (NumberFormatException e) {
					logger.error(e);
				} catch (JfsException e) {
					logger.error(e);
				} catch (IOException e) {
					logger.error(e);
				}
			}
	
			if (!storageInitialized.get() || !sessionInitialized.get()) {
				initializing.set(true);
				try {
	
					if (!storageInitialized.get()) {
		                logger.debug("Begin initializing storage.");
						long startTime = System.currentTimeMillis();
						lastModified = storageInitializer.initialize();
						try {
							// Polls every SCHEDULE_INIT_PAUSE_TIME ms (5 s) with no upper bound
							// until the storage areas report as created; an interrupt ends the
							// wait and creation of predefined collections proceeds anyway.
							while (!storageInitializer.areStorageAreasCreated()) {
								Thread.sleep(SCHEDULE_INIT_PAUSE_TIME);
							}
						} catch (InterruptedException e) {
							logger.error(e.getMessage(), e);
						}
						storageInitializer.createPredefinedDataCollections();
						
						if (logger.isDebugEnabled()) {
							long endTime = System.currentTimeMillis();
							logger.debug("Spent " + (endTime - startTime) + " ms initializing storage in JfsClient");
						}
						
						storageInitialized.set(true);
						
						if(forceInitialize)
							serviceContext.updateInitializedConfigurationPropertyValue(true);
						
					}
	
					// Session initialization is skipped while no warehouse JDBC string is
					// configured, so isInitialized() stays false until one is set.
					if (!sessionInitialized.get() && dwJdbcStr != null) {
		                logger.debug("Begin initializing mapping parser.");
						long startTime = System.currentTimeMillis();
						
						initMappingParser(lastModified);
	
						ConcurrentMap<String, BaseResourceGroup> brgMap = MapGroupStorage.getBaseResourceGroupMap();
	
						// Links inside each resource group are converted from the internal JPI
						// form after the mapping parser has loaded them, and before DCC is
						// enabled.
						for (String key : brgMap.keySet()) {
							BaseResourceGroup brg = brgMap.get(key);
	
							for (ResourceGroup rg : brg.getResourceGroups()) {
								URIConverter.convertResourceGroupLinsFromJpi(rg, this);
							}
						}
		
						JDBCUtil.enableDcc(dwDbType, dwJdbcStr);
						if (logger.isDebugEnabled()) {
							long endTime = System.currentTimeMillis();
							logger.debug("Spent " + (endTime - startTime) + " ms initializing mapping parser in JfsClient");
						}
						sessionInitialized.set(true);
					}
		
					// Recorded even when session initialization was skipped, so a later change of
					// database is measured against this run.
					lastDwDbType = dwDbType;
					lastDwJdbcStr = dwJdbcStr;
					
				} catch (TeamRepositoryException e) {
					logger.error(e);
				} catch (NumberFormatException e) {
					logger.error(e);
				} catch (JfsException e) {
					logger.error(e);
				} catch (IOException e) {
					logger.error(e);
				} finally {
					// Cleared in finally so a failed run does not leave every later caller
					// rejected with JFSCLIENT_ERROR_STILL_INIT.
					initializing.set(false);
					if (isInitialized()) {
						// Setup is completed directly only when no listeners are registered;
						// otherwise the listeners are notified instead. Listener exceptions are
						// logged at debug level and do not stop the remaining listeners.
						if (initializationListeners.size() == 0) {
							try {
								SetupCompletionParticipantService.completeSetup();
							} catch (Exception e) {
								logger.debug("Uncaught exception from complete setup", e);
							}
						}
						
						// Iterated without holding the initializationListeners lock that add and
						// remove use.
						for (InitializedListener listener : initializationListeners) {
							try {
								listener.clientInitialized();
							} catch (Exception e) {
								logger.debug("Uncaught exception from initialization listener", e);
							}
						}
					}
				}
			}
		}
	}

	private void initMappingParser(String lastModified) throws GeneralException {
		String mappingLog = "Initializing mapping parser.";
		logger.info(mappingLog);

		List<String> resources = QueryHelper
				.queryAllMappingResourceCollection(this, lastModified);
		Exporter exporter = new Exporter(this, resources);
		try {
			MappingUtil mappings = exporter.updateMappings();
			Config config = Config.getInstance();
			config.addMapping(mappings);
			initETLMappings(true, true);
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}
	
	private static void initETLMappings(Boolean updateMapGroup, Boolean updateETLModel)
			throws TeamRepositoryException, GeneralException {
		try {
			Config.fetchConfiguration();
			Config config = Config.getInstance();
			String mappingContent = config.getMapping()
					.getAllMappingResources();
			Model model = RDFUtil.getModel(new StringReader(mappingContent));

			if (updateMapGroup) {
				List<Model> models = RDFUtil.getMapGroupsFromModel(model);
				for (Model mapGroup : models) {
					ResIterator resIt = mapGroup
							.listResourcesWithProperty(Common.DCTERMS_TITLE_PROP);
					// Takes only the first resource carrying a title; a map group model with no
					// titled resource makes next() fail, and this is rethrown as
					// TeamRepositoryException.
					Resource resource = resIt.next();

					String title = "";
					String enabled = "false";
					Statement stmt = resource
							.getProperty(Common.DCTERMS_TITLE_PROP);
					if (stmt != null) {
						title = stmt.getObject().toString();
					}
					stmt = resource
							.getProperty(DataCollectionService.DCS_ENABLED_PROP);
					if (stmt != null) {
						enabled = stmt.getObject().toString();
					}

					String mapGroupId = resource.toString();
					// The map group id is the last path segment of the resource URI; for example
					// ".../mapGroup/abc" gives "abc".
					mapGroupId = mapGroupId.substring(mapGroupId
							.lastIndexOf("/") + 1);

					// if jobStatus has entry in preStatus then keep the status
					Config.MapGroup preStatus = (Config.MapGroup) config.getJobStatus().get(
							mapGroupId);
					// Existing entries keep their current job status, so a running group is not
					// reset to idle; only the title and enabled flag are refreshed.
					if (preStatus != null) {
						preStatus.setTitle(title);
						preStatus.setEnabled(Boolean.parseBoolean(enabled));
						continue;
					}

					Config.MapGroup status = new Config.MapGroup(title, JobStatus.idle,
							Boolean.parseBoolean(enabled));
					config.getJobStatus().put(mapGroupId, status);

				}
			}

			if (updateETLModel) {
				MappingParser.parseRDFToMapGroupMap(model,
						Config.getDbType());
				JDBCUtil.setColumnMappings(
						Config.getDbType(),
						Config.getConnectionString());
				ResourceGroupUtil.setRepoItemIDs();
			}
		} catch (Exception e) {
			if (e instanceof GeneralException) {
				throw (GeneralException) e;
			}
			throw new TeamRepositoryException(e);
		}
	}

	private void updateLoadTypeStatus(List<String> mapGroups)
			throws GeneralException {
		Set<ResourceGroup> resourceGroups = new HashSet<ResourceGroup>();
		for (String mapgroupId : mapGroups) {
			MapGroup group = MapGroupStorage.getMapGroup(mapgroupId);
			for (BaseResourceGroup brg : group.getBaseResourceGroups()) {
				resourceGroups.addAll(brg.getResourceGroups());
			}
		}
		for (ResourceGroup rg : resourceGroups) {
			String loadType = rg.getLoadType();
			String modifiedSince = rg.getModifiedSince();
			// A delta ("D") group with no modified-since date is synced from the database. A group
			// with a date, or a full ("F") load, writes its state to the database and is then
			// switched to delta with no date.
			if ("D".equals(loadType) && modifiedSince == null) {
				JDBCUtil.syncResourceGroupModifiedSince(
						Config.getDbType(),
						Config.getConnectionString(), mapGroups, rg);
			} else if (modifiedSince != null || "F".equals(loadType)) {
				try {
					JDBCUtil.updateResourceGroupModifiedSince(
							Config.getDbType(),
							Config.getConnectionString(), rg.getName(),
							modifiedSince, loadType);
					// The in-memory group is updated before the stored copy below, so a failed
					// HTTP update leaves memory and storage out of step; the failure surfaces as
					// ETLException.
					rg.setModifiedSince(null);
					rg.setLoadType("D");

					// load and update resource group json
					JfsClient jfsClient = null;
					HttpResponse response = null;
					String rdfStr = null;
					String resourceUrl = this
							.getStorageResourceUrl("com.ibm.rational.datacollection.resourceGroup/"
									+ rg.getName());
					try {
						jfsClient = new JfsClient(this.serviceContext);
						HttpGet get = new HttpGet(resourceUrl);
						get.setHeader("Accept", "*/*");
						response = jfsClient.send(get);
						rdfStr = EntityUtils.toString(response.getEntity(),
								"UTF-8");
					} finally {
						jfsClient.finalizeResponse(response);
					}
					JSONObject json = MappingUtil
							.convertRDFReader2JSONObject(new StringReader(
									rdfStr));
					JSONObject mainObj = MappingUtil
							.getResourceMainJSONObject(json);
					JSONArray loadTypeArray = (JSONArray) mainObj
							.get("http://galbenia.net/ns/dcs#loadType");
					if (loadTypeArray == null) {
						loadTypeArray = new JSONArray();
						loadTypeArray.add(new JSONObject());
						mainObj.put(
								"http://galbenia.net/ns/dcs#loadType",
								loadTypeArray);
					}
					((JSONObject) loadTypeArray.get(0)).put("type", "literal");
					((JSONObject) loadTypeArray.get(0)).put("value", "D");
					JSONArray modifiedSinceArray = (JSONArray) mainObj
							.get(XmlConstants.DCS_MODIFIEDSINCE);
					if (modifiedSinceArray != null) {
						mainObj.remove(XmlConstants.DCS_MODIFIEDSINCE);
					}
					RDFEntity resourceEntity = MappingUtil
							.convertJSONObject2RDFEntity(json);
					rdfStr = EntityUtils.toString(resourceEntity, "UTF-8");
					try {
						response = jfsClient.updateResponse(resourceUrl,
								"application/x-turtle", null, resourceEntity,
								null, null);
						if (response.getStatusLine().getStatusCode() != 200) {
							ErrorUtils.handleErrorResponse(response, null);
						}
					} finally {
						jfsClient.finalizeResponse(response);
					}
				} catch (Exception e) {
					throw new ETLException(e);
				}

			}

		}

	}

	private HttpResponse createOrUpdateResource(HttpEntityEnclosingRequestBase request, String contentType, String securityContext, HttpEntity entity, List<? extends Header> headers) throws HttpException, IOException, JfsHttpException  {

		if (contentType == null) {
			throw new IllegalArgumentException("Argument contentType must not be null");
		}
		if (entity == null) {
			throw new IllegalArgumentException("Argument entity must not be null");
		}

		request.addHeader("Content-Type", contentType);
		// The owning-context header is added only for a non-empty security context.
		if(securityContext != null && securityContext.length() > 0)
		{
			request.addHeader("X-Jazz-Owning-Context", securityContext);
		}
		if(headers != null)
		{
			for(Header header : headers)
			{
				request.addHeader(header);
			}
		}

		request.setEntity(entity);
		return httpClient.send(request);
	}

	private HttpResponse sendSparqlQuery(StringBuilder queryUrlSb,
			String sparql, int size, String context, List<? extends Header> headers, HttpMethod method)
			throws IOException, URISyntaxException, HttpException {

		String queryUrl;
		if (queryUrlSb.length() == 0) {
			queryUrl = rootServicesUtil.getQueryService() + "?query";
			// For GET and HEAD the encoded query travels in the URL; for POST the URL ends in a
			// bare "?query" and the SPARQL text goes in the request body.
			if(method == HttpMethod.HEAD || method == HttpMethod.GET){
				String encodedQuery = URLEncoder.encode(sparql, "UTF-8");
				queryUrl += "=" + encodedQuery;
			}
			// A size of -1 is sent explicitly; 0 or another negative value omits the size
			// parameter.
			if (size > 0 || size == -1) {
				queryUrl += ("&" + "size" + "=" + size);
			}
			if (context != null) {
				queryUrl += ("&" + "context" + "=" + URLEncoder.encode(context, "UTF-8"));
			}
		} else {
			queryUrl = queryUrlSb.toString();
		}

		if (method == HttpMethod.HEAD || method == HttpMethod.GET) {
			if (queryUrlSb.length() == 0) {
				queryUrlSb.append(queryUrl);
			}
			return getOrHeadResource(queryUrl, "application/atom+xml", headers, method);
		} else if (method == HttpMethod.POST) {
			if (queryUrlSb.length() == 0) {
				queryUrlSb.append(queryUrl);
			}
			HttpPost request = new HttpPost(queryUrl);
			request.addHeader("Content-Type", "application/sparql-query");
			if(headers != null)
			{
				for(Header header : headers)
				{
					request.addHeader(header);
				}
			}
			request.setEntity(new StringEntity(sparql, "UTF-8"));
			return httpClient.send(request);
		} else {
			throw new IllegalArgumentException("Invalid request method: " + method);
		}
	}

    private static final Set<String> exludedHeaders = new HashSet<String>(Arrays.asList(
                        new String[] {	"age",
                						"connection",
                						"keep-alive",
                						"proxy-authenticate",
                						"proxy-authorization",
                						"te", "trailer",
                						"transfer-encoding",
                						"upgrade"	}));
    
	public static class JobMonitor implements Runnable {

		Future<Void> scheduleFuture;
		List<String> mapGroups;
		Map<String, Config.MapGroup> jobStatus;
		ThreadPoolExecutor scheduleExcutor;
		long start = 0;

		public JobMonitor(Future<Void> scheduleFuture,
				Map<String, Config.MapGroup> jobStatus, List<String> mapGroups,
				ThreadPoolExecutor scheduleExcutor, long start) {
			this.scheduleFuture = scheduleFuture;
			this.mapGroups = mapGroups;
			this.jobStatus = jobStatus;
			this.scheduleExcutor = scheduleExcutor;
			this.start = start;
		}

		@Override
		public void run() {
			// Polls every 500 ms. Any exception from the liveness check cancels the schedule,
			// which ends the loop on the next check.
			while (!scheduleFuture.isDone()) {
				try {
					DCSThreadUtil.checkAlive(scheduleFuture);
					Thread.sleep(500);
				} catch (Exception e) {
					scheduleFuture.cancel(true);
				}
			}
			// Every started group is reset to idle when the schedule ends, whether it completed,
			// failed or was cancelled.
			for (String mapgroupId : jobStatus.keySet()) {
				Config.MapGroup mapgroup = jobStatus.get(mapgroupId);
				if (mapGroups.contains(mapgroupId)) {
					mapgroup.setStatus(JobStatus.idle);
				}
			}
			try {
				DCSThreadUtil.shutdownExecutor(scheduleExcutor,
						ETLConstants.AWAIT_TERMINATION_TIMEOUT,
						ETLConstants.TOTAL_TERMINATATION_WAIT, "Schedule");
			} catch (InterruptedException e) {

			}
			long end = System.nanoTime();
			// Measured with nanoTime, so the logged cost is in nanoseconds.
			long cost = end - start;
			logger.info("Total ETL time:" + cost);
		}
	}
}
