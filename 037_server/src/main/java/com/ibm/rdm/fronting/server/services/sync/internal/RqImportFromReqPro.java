package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is responsible to manage data imports from ReqPro.
 *
 */
public class RqImportFromReqPro extends RqSyncWorkerBase<RqTLog> {

	/** The logger. */
	private static Log logger = LogFactory.getLog(RqImportFromReqPro.class);

	/** REST interface to communicate with ReqPro */
	private final RqRESTReqWeb reqPro = new RqRESTReqWeb();
	
	/** 
	 * Constructor to initialize the data for the current worker 
	 *
	 * @param workerKey The key of the current worker
	 */
	public RqImportFromReqPro(String workerKey) {
		super(workerKey);
	}
			
	/*
	 * Pulls the changes from the ReqPro server.
	 */
	@Override
	public List<RqTLog> pull(RqSyncConnection connection) throws RqException {
		
		// Last-read time is stamped before the change check, so it advances even when nothing is
		// fetched or the fetch fails.
		connection.setLastRead(new Date());
		getLogger().debug(workerKey + ": " +"Pulling from " + connection.getSourceAddress() + "/" + connection.getSourceProject());
		List<RqTLog> tLogs = new ArrayList<RqTLog>();
		InputStream tLogsXmlStream = null;
		
		// ReqPro is queried for transaction logs only when the change detector reports changes for
		// this connection.
		if (RqRemoteChangeDetector.INSTANCE.hasChanges(connection)) {

			try {
				
				// Extract the TLogs data from ReqPro server
				checkForArchivedProject(connection);
				tLogsXmlStream = reqPro.getTransactionLogs(connection.getCredentials(), 
						connection.getSourceAddress(), connection.getSourceProject(), 
						Config.getInstance().getTotalQuantityOfTransactionLogs());
				getLogger().debug(workerKey + ": " + "TLog REST XML from ReqPro: " + tLogsXmlStream);
				
				// Obtain the TLogs in the specified XML stream
				String emptyXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				String tLogXML = StreamUtil.inputStreamToString(tLogsXmlStream);
				// A response consisting of the XML declaration alone is treated as "no
				// transactions". A comparison with any other whitespace or content goes on to
				// parsing.
				if (tLogXML.compareTo(emptyXML) != 0) {	
					
					// Parse the XML stream received from ReqPro
					Document xmlDoc = RqXMLHandler.parseXML(tLogXML);
					if (xmlDoc != null) {
						
						// Validate if XML content corresponds to a result of transactions
						NodeList transactions = RqXMLHandler.getXMLNodeList("//transaction", xmlDoc.getDocumentElement());
						if (transactions != null) {
							
							// Creates a TLog object locates and add to the result list
							for (int i = 0; i < transactions.getLength(); i++) {
								Node node = transactions.item(i);
								RqTLog tLog = new RqTLog(node);
								// The destination project id is the same for every transaction but
								// is read again for each one.
								String projectAreaId = connection.getDestinationProjectId();
								
								// Without a destination project id, the TLog is dropped from this
								// pull but not deleted on ReqPro.
								if (projectAreaId.compareTo("") == 0) {

									// If the projectId cannot be obtained, log it and skip the TLog
									getLogger().debug(workerKey + ": " + "Unable to access projectId.");

								} else {

									tLog.getProject().setExternalId(projectAreaId);
									tLogs.add(tLog);

								}
							}
						}
					}
				}

			} catch (RqRESTException e) {
				getLogger().fatal(workerKey + ": " +"An error occurred whilst trying to obtain the transaction logs from ReqPro " + e.getLocalizedMessage(), e);
			} catch (RqProjectIdentificationException pife) {
				getLogger().fatal(workerKey + ": " + "An error occurred whilst trying to obtain the projectId from RRC " + pife.getLocalizedMessage(), pife);
			} catch (HttpException he) {
				getLogger().fatal(workerKey + ": " +"An error occurred whilst trying to obtain the projectId from RRC " + he.getLocalizedMessage(), he);
			} catch (RqException rqe) {
				// Only a server-shutdown RqException propagates. Any other RqException is
				// swallowed without logging, and the pull returns what was collected, normally
				// nothing.
				if(rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
					throw rqe;
				}
			} catch (SAXException e) {
				getLogger().error(workerKey + ": " +"Error ocurred when parsing the RequisitePro project data" + connection.getSourceAddress() + "/" + connection.getSourceProject() + e.getLocalizedMessage(), e);
			} catch (Exception e) {
				getLogger().fatal(workerKey + ": " +"An error occurred whilst trying to load the TLog data " + e.getLocalizedMessage(), e);
			}

		} else {
			getLogger().debug(workerKey + ": " +"No changes in ReqPro project.");
		}

		// An empty result, whether from no changes, no transactions or an error, triggers poll()
		// before returning.
		if (tLogs.isEmpty()) {
			poll();
		}
		return tLogs;
	}
	
	/*
	 * Push the given TLog to the JFS server
	 */
	@Override
	public void push(RqSyncConnection connection, RqTLog tLog) throws RqException {
		connection.setLastUpdated(new Date());
		RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
		HttpResponse response = null;
		getLogger().debug(workerKey + ": " + "Pushing " + tLog.getKey() + " to " + connection.getDestinationAddress() + connection.getDestinationProject());

		try {
			// Call the handler to perform the transaction on the requirement
			if (tLog.getTransactionObjectType() == RqTransactionObjectType.REQUIREMENTS) {
				RqRequirementHandler reqHandler = new RqRequirementHandler(Activator.getInstance(), connection, tLog);
				response = reqHandler.doTransaction(tLog.getProject(), tLog.getTransactionType());
			}
			
			// If response OK (200) delete the TLog object from ReqPro, else delete the log and update the MAP  
			if (response != null) {
				// 200 means the change reached RRC, so the TLog is removed from ReqPro.
				if ((response.getStatusLine().getStatusCode()) == 200) {
					deleteTLog(connection, tLog.getKey());	
				} else if (response.getStatusLine().getStatusCode() == 401 || response.getStatusLine().getStatusCode() == 403) {
					String functionalUserId = resHandler.getFunctionalUserId();
					getLogger().info(workerKey + ": " +NLS.bind(ServerMessages.SynchServer_Composer_FunctionalUser_No_Permission, functionalUserId));
					// On 401 or 403 the worker stops and the TLog is kept so it can be retried
					// after permissions change.
					stop();
				} else if (response.getStatusLine().getStatusCode() == 404
						|| response.getStatusLine().getStatusCode() == 410) {
					// On 404 or 410 the target no longer exists on RRC. The ReqPro id mapping is
					// removed before the TLog so that later changes are not mapped to the missing
					// resource.
					reqPro.deleteMapObjectId(connection.getCredentials(), connection.getSourceAddress(),
							connection.getSourceProject(), tLog.getExternalId(),
							RqRESTReqWeb.MapObjectType.RQREQUIREMENTS);
					deleteTLog(connection, tLog.getKey());
				} else {
					getLogger().info(workerKey + ": " +NLS.bind(ServerMessages.SynchServer_General_Error, ServerMessages.SynchServer_Repository_ReqPro, tLog.getProject().getName()));
					// Any other status is logged and the TLog is discarded, so that change is not
					// retried.
					deleteTLog(connection, tLog.getKey());
				}
			}
		} catch(RqException rqe) {
			if(rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
		} catch (Exception e) {
			getLogger().fatal(workerKey + ": " +"An error occurred whilst pushing data to RRC " + e.getLocalizedMessage(), e);
			// Unexpected failures also discard the TLog. A shutdown RqException leaves it in
			// place.
			deleteTLog(connection, tLog.getKey());
		}
		
	}

	/**
	 * Verify if the chosen project is an archived one. If it is, it is removed.
	 * 
	 * @param connection the connection parameters.
	 * 
	 * @throws Exception
	 */
	@Override
	protected void checkForArchivedProject(RqSyncConnection connection) throws Exception {
		// Checks the destination RRC project area, not the ReqPro project.
		String projectAreaId = connection.getDestinationProjectId();
		if (isArchivedProject(projectAreaId)) {
			removeArchivedProject(connection, projectAreaId, false);
		}
	}

	/**
	 * Deletes the given TLog from the ReqPro server. Failures are logged.
	 *
	 * @param connection The connection parameters
	 * @param tLogKey The key of the TLog to delete
	 */
	private void deleteTLog(RqSyncConnection connection, String tLogKey) {
		// Deletion failures are logged at info level and never propagate, so push continues either
		// way.
		try {
			reqPro.deleteTransactionLog(connection.getCredentials(), connection.getSourceAddress(),
					connection.getSourceProject(), tLogKey);
		} catch (Exception ex) {
			getLogger().info(NLS.bind(ServerMessages.SynchServer_Request_Failed, new String[] {ServerMessages.SynchServer_Request_Delete, 
					ServerMessages.SynchServer_Resource_ReqPro_TLog, ServerMessages.SynchServer_Repository_ReqPro, ex.getLocalizedMessage()}));
		}
	}
	
	/**
	 * Obtains the ProjectAreaId of the specified RRC project
	 * 
	 * @param projectName The name of the project from which the projectAreaId will be obtained
	 * @return The ProjectAreaId of the specified project name, or an empty string if the projects could not be read
	 * @throws RqException When the REST call to RRC fails
	 */
	public String getRRCProjectId(String projectName) throws RqProjectIdentificationException, RqException {
		
		// Returns "" when the response is null, its body cannot be read, or it does not parse.
		String paUrl = Config.getInstance().getJFSProjectAreasUrl();
		
		// Submit the REST call to the RRC server and retrieve the projects list
		IRqRESTJazz restService = Activator.getInstance().getService(IRqRESTJazz.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(), paUrl);
		HttpResponse response = null;
		
		// Submit the petition to retrieve the list of projects from RRC
		response = restService.submitREST(null, request);
		request = null;
		
		// Retrieve the list of project areas, if exist on RRC
		String xmlProjects = "";
		try {
			if (response != null) {
				xmlProjects = StreamUtil.inputStreamToString(response.getEntity().getContent());
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		if (xmlProjects.compareTo("") != 0) {
		
			// Generate the XML document with the list of project areas
			Document xmlDoc = null;
			try {
				xmlDoc = RqXMLHandler.parseXML(xmlProjects);
			} catch (Exception e) {
				getLogger().error("Error ocurred when parsing RRC projects" + e.getLocalizedMessage());
			}
			
			// Finds the project id for the given project name
			if (xmlDoc != null) {
				String project = null;
				// projectName is inserted directly into the XPath predicate.
				project = RqXMLHandler.getXMLNodeValue("./project-area[@name='"+projectName+"']/url", xmlDoc.getDocumentElement());
				return project.substring(paUrl.length()+1);
			} else {
				return "";
			}
		}
		return "";
	}
	
	public synchronized org.apache.commons.logging.Log getLogger() {
		return logger;
	}

	public String getWorkerKey() {
		return workerKey;
	}
	
	@Override
	public void log(String message, Exception e) {
		if (e == null) {
			getLogger().debug(message);
		} else {
			getLogger().fatal(message + ", " + e.getLocalizedMessage(), e);		
		}
	}
	/**
	 * Worker will register as a listener in order to identify
	 * the changes in the remote server.
	 */
	@Override
	public void init(RqSyncConnection connection) throws RqRESTException, RqSecurityException, RqException {
		RqRemoteChangeDetector.INSTANCE.addConnection(connection);

	}
	
	/**
	 * Always reports the ReqPro connection as usable, so the base class makes no connection check
	 * for this worker.
	 */
	@Override
	protected boolean checkReqProConnection(RqSyncConnection connection) throws Exception {
		// Intentionally doing nothing, this is an ImportFromReqPro worker.
		return true;
	}
}
