/*
 * Sync worker that carries RRC requirement changes, as RqTLogRRC entries, to RequisitePro. pull
 * reads the project's LastReqProSync date, gets the tLogs changed between it and now minus
 * SYNC_QUERY_DELAY, preferring RqChangedRequirementsQueryCache over its own query, moves the date
 * forward and merges in tLogs waiting in RqPushRetryManager. push fetches each tLog's requirement
 * XML, skips creation entries, echoes of a recent sync and unmanaged requirements, and passes the
 * rest to RqChangeHandler. Failed pushes are scheduled for retry and come back through a later
 * pull. init registers the project with the cache.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RqExportToReqPro extends RqSyncWorkerBase<RqTLogRRC> {
	
	/**
	 * Read from Config once when the class loads; pull and the cache both subtract it, in seconds,
	 * from the current time, so each query window ends that far in the past.
	 */
	public static final int SYNC_QUERY_DELAY = Config.getInstance().getRQSyncQueryDelay();
	private static Log logger = LogFactory.getLog(RqExportToReqPro.class);
    private RqChangeHandler.RqChangeHandlerStrategy rqChangeHandlerStrategy = RqChangeHandler.RqChangeHandlerStrategy.DEFAULT;
	/**
	 * End of the last window this worker used, either the cache's queryDate or its own
	 * currentDate; it seeds LastReqProSync for a project that has none.
	 */
	private String lastQueryDate;
	
	public RqExportToReqPro(String workerKey) {
		super(workerKey);
	}
		
	@Override
	public List<RqTLogRRC> pull(RqSyncConnection connection) throws RqException {
		connection.setLastRead(new Date());
		getLogger().debug(workerKey + ": " + "Pulling from Composer project " + 
                         connection.getSourceAddress() + "/" + connection.getSourceProject());
		List<RqTLogRRC> tLogs = new ArrayList<RqTLogRRC>();
		String lastExportDate = "";
		String currentDate = "";
		String projectAreaId = "";
		try {
			checkForArchivedProject(connection);
						
			RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
			lastExportDate = resHandler.getServiceDocLastSync(connection.getServiceDocumentURI());
			Calendar calendar = Calendar.getInstance();
			// With no LastReqProSync the date is only set and no query runs, so this round returns
			// just any tLogs from the retry queue.
			if (lastExportDate.length() == 0) {
				if (lastQueryDate == null) {
					logger.info(connection.getSourceProjectId() + " does not have a LastReqProSync. Setting value to current time and running no query.");
					resHandler.updateServiceDocLastSync(connection.getServiceDocumentURI(), RqUtils.getJFSQueryDate(calendar.getTime()));
				}
				else {
					logger.info(connection.getSourceProjectId() + " does not have a LastReqProSync. Setting value to " + lastQueryDate + " and running no query.");
					resHandler.updateServiceDocLastSync(connection.getServiceDocumentURI(), lastQueryDate);
				}
			}
			else {
				// cache call
				calendar.add(Calendar.SECOND, -1 * SYNC_QUERY_DELAY);
				currentDate = RqUtils.getJFSQueryDate(calendar.getTime());
				projectAreaId = connection.getSourceProjectId();
				// A null result means the cache cannot cover this project and lastExportDate, so
				// the own-query branch below runs.
				RqChangedRequirementsQueryCache.RqChangedRequirementsQueryResult cachedResult =
						RqChangedRequirementsQueryCache.INSTANCE.query(projectAreaId, lastExportDate);
				
				if (cachedResult != null) {
					lastQueryDate = cachedResult.queryDate;
					getLogger().info(projectAreaId + " hit cache, queried from " + 
						cachedResult.changedAfterDate + " to " + cachedResult.queryDate);
					tLogs = cachedResult.tLogs;
					for (RqTLogRRC tLog : tLogs) {
						getLogger().info(projectAreaId + " found tLog " + 
								tLog.getURI() + " modified at " + tLog.getModified());
					}

					// The date is moved only forward; if the stored value is already at or past
					// the cache window end it is left as is.
					if (lastExportDate.compareTo(cachedResult.queryDate) < 0) {
						resHandler.updateServiceDocLastSync(connection.getServiceDocumentURI(), cachedResult.queryDate);
					}
					
				}
				else {
					// Set even when no query runs, so a project that later loses its
					// LastReqProSync is seeded from this time.
					lastQueryDate = currentDate;
					if (projectAreaId.compareTo("") != 0) {
						// An empty or reversed window skips the query and leaves the stored date;
						// e.g. lastExportDate equal to currentDate queries nothing.
						if (lastExportDate.compareTo(currentDate) < 0) {
							logger.info(projectAreaId + " missed cache, querying from " + 
									lastExportDate + " to " + currentDate);
							Map<String, List<RqTLogRRC>> modifiedRequirements = resHandler.getModifiedRequirements(new String[] {projectAreaId}, lastExportDate, currentDate);
							if (modifiedRequirements != null) {
								List<RqTLogRRC> results = modifiedRequirements.get(projectAreaId);
								if (results != null) {
									for (int i = 0; i < results.size(); i++) {
										RqTLogRRC tLog = results.get(i);
										tLogs.add(tLog);
										getLogger().info(projectAreaId + " found tLog " + tLog.getURI() + " modified at " + tLog.getModified());
									}
								}
								// Updated only when the result map is non-null, so a null map
								// leaves the date and the next pull asks for the same window
								// again.
								resHandler.updateServiceDocLastSync(connection.getServiceDocumentURI(), currentDate);
							}
						}
					} else {
						getLogger().debug(workerKey + ": " + "Unable to access projectId.");
					}
				}
			}
			
			// Handle tLogs to be retried
			int size = tLogs.size();
			// The retry manager may append to tLogs; the size difference counts how many came from
			// the retry queue.
			RqPushRetryManager.INSTANCE.addTLogsToRetry(connection.getSourceProjectId(), tLogs);
			if (tLogs.size() != size) {
				getLogger().info(projectAreaId + " added " + (tLogs.size() - size) + " tLogs from the retry queue");
			}

			
			// Waits through poll when there is nothing to push, rather than pulling again at once.
			if (tLogs.isEmpty()) {
				poll();
			}
		} catch (RqException rqe) {
			if (rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
		} catch (Exception  e) {
			getLogger().fatal(workerKey + ": " + "An error occurred while trying to pull " +
					"changes from RRC: " + e.getLocalizedMessage(), e);
		}
		return tLogs;
	}

	@Override
	public void push(RqSyncConnection connection, RqTLogRRC log) throws RqException {

		try {
		    getLogger().info(connection.getSourceProjectId() + " about to push " + log.getURI() + " modified at " + log.getModified());
            Document docXML = null;
		    Header[] headers = new Header[1];
		    
            // Set the attribute header
            headers[0] = new BasicHeader("Accept", "*"); 
            // The wanted requirement XML type goes in the request parameter map under
            // acceptHeader, while the real Accept header stays the wildcard.
            String[] acceptHeader = {"application/x-com.ibm.rdm.requirement+xml"};
            Map<String, String[]> paramValues = new HashMap<String, String[]>();
            paramValues.put("acceptHeader", acceptHeader);
            HttpParams params = new BasicHttpParams();
            params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues);

			HttpResponse response = com.ibm.rdm.fronting.server.services.sync.internal.RqRESTInternal.Resource.doGetInternal(log.getURI(),
                            new RqInternalRequestPacket(headers, params));

            if (response.getStatusLine().getStatusCode() == 200) {
				InputStream xmlDataStream = response.getEntity().getContent();
				docXML = RqXMLHandler.parseXML(xmlDataStream);

				if (docXML != null) {
					if (handleRequirementChange(docXML.getDocumentElement(), log)) {
						if (isManagedRequirement(docXML.getDocumentElement())) {
							connection.setLastUpdated(new Date());
						    RqChangeHandler reqChange = new RqChangeHandler(Activator.getInstance(), connection, rqChangeHandlerStrategy);
							if (reqChange.handleRequirementChanged(log.getAction(), log.getURI(), docXML.getDocumentElement())) {
						    	getLogger().info(connection.getSourceProjectId() + ": ok");
						        RqPushRetryManager.INSTANCE.removeTLog(connection.getSourceProjectId(), log.getURI());
							}
							else {
								getLogger().info(connection.getSourceProjectId() + ": not ok, scheduling retry");
								RqPushRetryManager.INSTANCE.scheduleRetry(connection.getSourceProjectId(), log);
							}
						}
						else {
							getLogger().info(connection.getSourceProjectId() + ": requirement is not managed");
						}
					}
					else {

						getLogger().info(connection.getSourceProjectId() + ": not an RRC change");
			       }
				}
				else {
					getLogger().info(connection.getSourceProjectId() + ": docXML is null");
				}
			}
			else {
	            getLogger().info(connection.getSourceProjectId() + " GET failed: " + response.getStatusLine());
	            if (400 == response.getStatusLine().getStatusCode()) {
	                getLogger().info(connection.getSourceProjectId() + " scheduling retry for " + log.getURI());
	                RqPushRetryManager.INSTANCE.scheduleRetry(connection.getSourceProjectId(), log);
	            }
			}
		} catch (RqException rqe) {
		    getLogger().info(connection.getSourceProjectId() + " exception occurred: " + rqe.getMessage());
		    if (rqe.getExceptionType() == RqException.RqExceptionType.RqServerShutdown) {
				throw rqe;
			}
            getLogger().info(connection.getSourceProjectId() + ": scheduling retry for " + log.getURI());
            RqPushRetryManager.INSTANCE.scheduleRetry(connection.getSourceProjectId(), log);
		} catch (Exception e) {
			getLogger().fatal(workerKey + ": " + "An error occurred while trying to push data " +
					"to RequisitePro: " + e.getLocalizedMessage(), e);
		}
	}
	
	@Override
	protected void pushDone(int numPushed) throws RqRESTException {
	    // Flushes the change strategy after each batch, then polls only when at least one tLog was
	    // pushed.
	    rqChangeHandlerStrategy.flush();
	    if (numPushed > 0) {
	        poll();
        }
	}
	
	@Override
	protected void checkForArchivedProject(RqSyncConnection connection ) throws Exception {
	    String projectAreaId = connection.getSourceProjectId();

	    if (isArchivedProject(projectAreaId)) {
	        removeArchivedProject(connection,projectAreaId,true);
	    }
	}
	
	/**
	 * A requirement counts as managed when its XML has a managedRequirement child node.
	 */
	private boolean isManagedRequirement(Node reqXML) {
		boolean managedRequirement = true;
		
		if (RqXMLHandler.getXMLNode("./managedRequirement", reqXML) != null) {
			return managedRequirement;
		}
		managedRequirement = false;
		return managedRequirement;
	}
	
	/*
	 * Ensure retry does not inadvertently cause a change on RRC side to be sent to ReqPro
	 */
	private boolean handleRequirementChange(Node reqXML, RqTLogRRC tLog) {
		// Returns false when created and modified fall in the same second, a creation entry, or
		// for an UPDATE whose RqUtils.getDateDiffSeconds against LastSyncDate is at most 60; e.g.
		// 45 gives false and 90 gives true.
		boolean requirementUpdated = true;
		Date tLogModifiedDate = DateFormatUtil.parse(DateFormatUtil.JFS_UTC_FORMAT, tLog.getModified());
		Date tLogCreatedDate = null;
		if (tLog.getCreated() != null) {
			tLogCreatedDate = DateFormatUtil.parse( DateFormatUtil.JFS_UTC_FORMAT, tLog.getCreated());
		} 
		if (tLogCreatedDate != null ) {
			long datediffSeconds = RqUtils.getDateDiffSeconds(tLogModifiedDate, tLogCreatedDate);
			if (datediffSeconds == 0) {
				requirementUpdated = false;
				return requirementUpdated;
			}
		}
		
		Node lastReqSyncElement = null;
		lastReqSyncElement =  RqXMLHandler.getXMLNode("./LastSyncDate", reqXML);
		Date lastReqSyncDate = null;
		long datediffSeconds = 120;
		if (lastReqSyncElement != null) {
			lastReqSyncDate = DateFormatUtil.parse(DateFormatUtil.JFS_UTC_FORMAT, lastReqSyncElement.getTextContent());
			datediffSeconds = RqUtils.getDateDiffSeconds(lastReqSyncDate, tLogModifiedDate);
			if (datediffSeconds <= 60 && tLog.getAction().equals(RqChangeHandler.Action.UPDATE)) {
				requirementUpdated = false;	
				return requirementUpdated;
			}
		}
				
		return requirementUpdated;
	}

	public synchronized Log getLogger() {
		return logger ;
	}

	public String getWorkerKey() {
		return workerKey;
	}

	@Override
	public void log(String message, Exception ex) {
	    // A null exception logs at debug; otherwise the message, the exception's text and its
	    // stack go out at fatal.
	    if (ex == null) {
		    getLogger().debug(message);
	    } else {
		    getLogger().fatal(message + ", " + ex.getLocalizedMessage(), ex);
	    }
	}
	
	/**
	 * Only projects registered with the cache are included in its shared queries; before that, the
	 * cache returns null and pull runs its own query.
	 */
	@Override
	public void init(RqSyncConnection connection) throws RqRESTException, RqSecurityException, RqException {
	    // Register this job with the changed requirements cache
	    RqChangedRequirementsQueryCache.INSTANCE.register(connection);
	}
	
	/**
	 * RqRESTException and IllegalStateException count as the database being offline and return
	 * false after poll(300000L); any other exception is rethrown.
	 */
	@Override
	protected boolean checkReqProConnection(RqSyncConnection connection) throws Exception {
		// if this fails, assume db is offline and return false
		// until we can connect again.
		RqRESTReqWeb reqPro = new RqRESTReqWeb();
		boolean success = true;
		try {
			reqPro.authenticateFunctionalUser(connection.getCredentials(),
					connection.getDestinationAddress(),connection.getDestinationProject());
		} catch (RqRESTException mbe) {
			success = false;
		} catch (IllegalStateException ise) {
			success = false;
		} catch (Exception e) {
			throw e;
		} 
		if (!success) {
			poll(300000L); // poll here to avoid continuous calls to the database
		}
		return success;
	}
	
	/**
	 * The strategy is passed to every RqChangeHandler this worker creates and is flushed in
	 * pushDone.
	 */
	public void setRqChangeHanderStrategy(RqChangeHandler.RqChangeHandlerStrategy rqChangeHandlerStrategy) {
	    this.rqChangeHandlerStrategy = rqChangeHandlerStrategy;
	}
	
	@Override
	protected void checkReqProConnectionFailed(RqSyncConnection connection, List<RqTLogRRC> tLogs) {
		for (RqTLogRRC tLog : tLogs) {
			getLogger().info(connection.getSourceProjectId() + ": failed to authenticate functional user, scheduling retry for " + tLog.getURI());
			RqPushRetryManager.INSTANCE.scheduleRetry(connection.getSourceProjectId(), tLog);
		}
		
	}
}
