package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.Activator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This static singleton holds data on which modified requirements were found during a recent query. This allows
 * RqExportToReqPro objects for registered RRC projects to reuse this data.
 *
 * For each cached query, the modified requirements found between the changed-after date and the query date are
 * kept per project.
 */
public class RqChangedRequirementsQueryCache {
    private static Log logger = LogFactory
            .getLog(RqChangedRequirementsQueryCache.class);

    private static class CachedQuery {
        private String cachedQueryDate;
        private String cachedChangedAfterDate;
        private Map<String, List<RqTLogRRC>> cachedTLogs;
        private String initialChangedAfterDate = null; // The changed after date of the first query done since startup
        private List<String> rrcProjectIds = new ArrayList<String>();
    }

    // The relevant rrc project ids are updated by RqExportToReqPro objects via the register() method
    private List<String> rrcProjectIds = new ArrayList<String>();

    // The primary query represents the most recent query and the secondary one represents the query before it.
    private CachedQuery primaryQuery = new CachedQuery();
    private CachedQuery secondaryQuery = null;

    private RqChangedRequirementsQueryCache() {

    }

    // Data structure that describes a set of tlogs and the time period where they were found
    public static class RqChangedRequirementsQueryResult {
        public List<RqTLogRRC> tLogs;
        public String queryDate;
        public String changedAfterDate;
    }

    public static RqChangedRequirementsQueryCache INSTANCE = new RqChangedRequirementsQueryCache();

    /**
     * Returns null whenever the caller should run its own query. Dates are compared as strings,
     * which relies on the JFS query date format sorting in time order.
     */
    public synchronized RqChangedRequirementsQueryResult query(String projectAreaId, String lastExportDate) throws RqException {

        try {
            // The cache has never been initialized, so any information inside it is junk.
            // Also, if the job is already up to date with the primary cache, it
            // is moved to the secondary cache and a new query is done.
            if (primaryQuery.cachedChangedAfterDate == null ||
                    lastExportDate.equals(primaryQuery.cachedQueryDate)) {
                // The old primary becomes the fallback for jobs whose last export is still before
                // the new window; the new primary keeps a copy of the projects registered now,
                // since only those are included in its results.
                secondaryQuery = primaryQuery;
                primaryQuery = new CachedQuery();
                primaryQuery.rrcProjectIds = new ArrayList<String>(rrcProjectIds);

                // The new primary cache represents the time period since the last sync job
                Calendar calendar = Calendar.getInstance();
                // The window ends SYNC_QUERY_DELAY seconds in the past, so changes still being
                // written near the current time fall into the next window instead of being missed.
                calendar.add(Calendar.SECOND, -1 * RqExportToReqPro.SYNC_QUERY_DELAY);
                primaryQuery.cachedQueryDate = RqUtils.getJFSQueryDate(calendar.getTime());
                String changedAfterDate = lastExportDate;
                // A null changed-after date on the old primary means no query has run yet, so the
                // window starts at the earliest last-sync date collected by register().
                if (secondaryQuery.cachedChangedAfterDate == null) {
                    // This is the first query, so there is no secondary cache to move on from.
                    changedAfterDate = secondaryQuery.initialChangedAfterDate;
                }
                primaryQuery.cachedChangedAfterDate = changedAfterDate;
                // doQuery leaves cachedTLogs unset when the start is not before the end;
                // getCachedTLogs then fails on the null map and query() returns null, so the job
                // queries on its own.
                doQuery(changedAfterDate, primaryQuery);
                return getCachedTLogs(projectAreaId, lastExportDate, primaryQuery);
            }
            else if (lastExportDate.compareTo(primaryQuery.cachedChangedAfterDate) < 0) {
                // The last export happened before the point in time represented by the primary cache.
                // The secondary cache may still cover it.

                if (secondaryQuery != null &&
                        secondaryQuery.rrcProjectIds.contains(projectAreaId) &&
                        lastExportDate.compareTo(secondaryQuery.cachedChangedAfterDate) >= 0 &&
                        lastExportDate.compareTo(secondaryQuery.cachedQueryDate) < 0) {
                    // The old query can be used for this
                    return getCachedTLogs(projectAreaId, lastExportDate, secondaryQuery);
                }
                else {
                    // The sync job should do its own query
                    return null;
                }
            }
            else if (lastExportDate.compareTo(primaryQuery.cachedQueryDate) >= 0) {
                // The last export happened at a later time than the current cache. This is a sign that the job
                // has done its own query already.
                return null;
            }
            else {
                // The cache is good
                return getCachedTLogs(projectAreaId, lastExportDate, primaryQuery);
            }
        } catch (Exception e) {
            // If an exception occurs for any reason, the caller falls back to doing its own query
            logger.error("Error occurred getting cached modified requirements for " + projectAreaId, e);
            return null;
        }
    }

    /**
     * Return the tlogs of a cached query for a project that were modified after lastExportDate; this method assumes
     * that lastExportDate corresponds correctly with the cache.
     */
    private RqChangedRequirementsQueryResult getCachedTLogs(String projectAreaId, String lastExportDate, CachedQuery query) {
        if (!query.rrcProjectIds.contains(projectAreaId)) {
            // The project was not part of this query, so the caller must run its own
            return null;
        }
        RqChangedRequirementsQueryResult result = new RqChangedRequirementsQueryResult();
        result.queryDate = query.cachedQueryDate;
        result.tLogs = new ArrayList<RqTLogRRC>();
        result.changedAfterDate = query.cachedChangedAfterDate;

        // A project with no changes in the window has no entry, which gives an empty but valid
        // result rather than null.
        List<RqTLogRRC> tLogsForProject = query.cachedTLogs.get(projectAreaId);
        if (tLogsForProject != null) {
            for (RqTLogRRC tLog : tLogsForProject) {
                // Only tLogs modified strictly after lastExportDate are returned, so a tLog
                // stamped exactly at the last export is not sent again.
                if (tLog.getModified().compareTo(lastExportDate) > 0) {
                    result.tLogs.add(tLog);
                }
                else {
                    logger.info("Not adding tLog " + tLog.getURI() +
                            " to getCachedTLogs() result. tLog modified at " + tLog.getModified() +
                            ", lastExportDate is " + lastExportDate);
                }
            }
        }

        return result;
    }

    /**
     * Query the modified requirements of all registered projects and store them in the given cached query.
     *
     * @param lastExportDate
     * @param query
     * @throws RqException
     */
    private void doQuery(String lastExportDate, CachedQuery query) throws RqException {
        // Skips the query for an empty or reversed window, for example when the changed-after date
        // equals the query date.
        if (lastExportDate.compareTo(query.cachedQueryDate) < 0) {
            RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
            query.cachedTLogs = resHandler.getModifiedRequirements(query.rrcProjectIds.toArray(new String[query.rrcProjectIds.size()]),
                     lastExportDate, query.cachedQueryDate);
        }
    }

    /**
     * Register an RqExportToReqPro job. This will find the last sync date for the rrc project associated
     * with the job and make the project id known to the cache so that it remembers full query results for this project
     * as well.
     *
     * RqExportToReqPro.init() will call this method.
     *
     * @param connection
     * @throws RqException
     */
    public synchronized void register(RqSyncConnection connection) throws RqException {
        // Initialize primary query to the earliest sync date seen so far, in case
        // the primary query has not been used yet
        if (primaryQuery.cachedTLogs == null) {
            RqResourceHandler resHandler = new RqResourceHandler(Activator.getInstance());
            String lastExportDate = resHandler.getServiceDocLastSync(connection.getServiceDocumentURI());
            if (lastExportDate != null &&
                    (primaryQuery.initialChangedAfterDate == null || lastExportDate.compareTo(primaryQuery.initialChangedAfterDate) < 0)) {
                primaryQuery.initialChangedAfterDate = lastExportDate;
            }
        }

        String sourceProjectId = connection.getSourceProjectId();
        // Null or empty project ids are not registered, so they are never included in a shared
        // query.
        if (sourceProjectId != null && sourceProjectId.length() != 0) {
            rrcProjectIds.add(sourceProjectId);
        }
    }
}
