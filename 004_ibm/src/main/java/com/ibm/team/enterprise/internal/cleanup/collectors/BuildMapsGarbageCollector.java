/*
 * Removes build map data that is no longer needed on the server, in two independent passes run by
 * cleanup(). The first pass queries the distinct build definition ids referenced by build map
 * items and checks each against the repository. For each id no longer found, it deletes the build
 * map items, then the build map resources and their history in two JFS storage areas. The second
 * pass deletes temporary build maps last modified at least two days ago, up to a configurable
 * limit, and logs progress through a small counter holder. The four injected services are held in
 * fields and shared by both passes.
 */
package com.ibm.team.enterprise.internal.cleanup.collectors;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.compatability.maintenance.BuildmapResourceCollector;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.ServerConfiguration;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuildMapsGarbageCollector {

	/**
	 * Configuration component and property key that cleanupTemporaryBuildmaps reads the temporary
	 * cleanup limit from.
	 */
	private static final String BUILD_MAP_ADVPROPS_CFG_COMPONENT = "com.ibm.team.enterprise.build.buildmap"; //$NON-NLS-1$
	private static final String BUILD_MAP_TEMPORARIES_CLEANUP_LIMIT = "BuildMap.temporaries.cleanup.limit"; //$NON-NLS-1$

	private IBuildMapService fBuildMapService;
	private IRepositoryItemService fRepositoryItemService;
	private IQueryService fQueryService;
	private IStorageService fStorageService;

	public static Log logger = LogFactory.getLog(BuildMapsGarbageCollector.class);

	/**
	 * Limit used when the server configuration has no value for the property; the query is capped
	 * at this many temporary build maps per run.
	 */
	public static final int TEMPORARY_BUILDMAPS_CLEANUP_LIMIT = 10000;

	/**
	 * Only stores the services; they are not checked here, so a missing service surfaces only when
	 * the pass that uses it runs.
	 */
	public BuildMapsGarbageCollector(IBuildMapService buildMapService, IRepositoryItemService repositoryItemService,
 			IQueryService queryService, IStorageService storageService) {
		fBuildMapService = buildMapService;
		fRepositoryItemService = repositoryItemService;
		fQueryService = queryService;
		fStorageService = storageService;
	}

	/**
	 * Perform any cleanup required by invoking all of the methods for cleaning up deleted build definitions and
	 * any temporary buildmaps remaining.
	 */
	public void cleanup() {
		// Each pass has its own try block, so an exception in the deleted-definition pass is
		// logged and the temporary pass still runs.
		try {
			cleanupForDeletedBuildDefinitions();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Exception cleaning up buildmaps for deleted build definitions.",  e); //$NON-NLS-1$
			}
		}
		try {
			cleanupTemporaryBuildmaps();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("Exception cleaning up temporary buildmaps.",  e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Cleans up buildmap repository items and buildmaps stored in JFS that were associated with
	 * deleted build definitions.
	 *
	 */
	public void cleanupForDeletedBuildDefinitions() {
		if (logger.isInfoEnabled()) {
			logger.info("Starting garbage collection of buildmaps associated with deleted build definitions."); //$NON-NLS-1$
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Gathering unique build definition handles"); //$NON-NLS-1$
		}
		// Stays null if gathering throws, so the null test below ends the pass after the warning
		// is logged.
		Set<UUID> buildDefinitionUUIDs = null;
		try {
			buildDefinitionUUIDs = gatherUniqueBuildDefinitionUUIDs();
		} catch (TeamRepositoryException e) {
			logger.warn("Unexpected error during retrieval of unique buildmap handles", e); //$NON-NLS-1$
		} catch (JfsException e) {
			logger.warn("Unexpected error during retrieval of unique buildmap handles", e); //$NON-NLS-1$
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Unique build definition handles = " + //$NON-NLS-1$
						 (buildDefinitionUUIDs == null ? "null" : buildDefinitionUUIDs.size())); //$NON-NLS-1$
		}
		// No build map references any definition, so there is nothing to check or delete.
		if (buildDefinitionUUIDs == null || buildDefinitionUUIDs.size() == 0) {
			return;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Gathering deleted build definition handles"); //$NON-NLS-1$
		}
		// gatherDeletedBuildDefinitionUUIDs always returns a set, possibly empty, so the size test
		// below cannot fail on null.
		Set<UUID> deletedBuildDefinitionUUIDs = gatherDeletedBuildDefinitionUUIDs(buildDefinitionUUIDs);
		if (logger.isTraceEnabled()) {
			logger.trace("Deleted build definition handles = " + //$NON-NLS-1$
						 (deletedBuildDefinitionUUIDs == null ? "null" : deletedBuildDefinitionUUIDs.size())); //$NON-NLS-1$
		}
		if (deletedBuildDefinitionUUIDs.size() > 0) {
			for (UUID buildDefinitionUUID : deletedBuildDefinitionUUIDs) {
				if (logger.isTraceEnabled()) {
					logger.trace("Attempting to delete buildmaps for build definition" + //$NON-NLS-1$
 	 					         buildDefinitionUUID.getUuidValue()); //$NON-NLS-1$
				}
 				// The try sits inside the loop, so a failure for one definition is logged and the
 				// remaining definitions are still processed.
 				try {
					deleteAllBuildMapsForBuildDefinition(buildDefinitionUUID);
				} catch (TeamRepositoryException e) {
					logger.warn("Unexpected error during deletion of buildmaps associated with defunct build definition: " +  buildDefinitionUUID.getUuidValue(), e); //$NON-NLS-1$
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Gathering and deleting historical JFS buildmaps"); //$NON-NLS-1$
			}
			// Runs once with the whole deleted set, including ids whose item deletion failed
			// above, so their JFS resources are still collected.
			deleteJFSBuildMaps(deletedBuildDefinitionUUIDs);
		}
		if (logger.isInfoEnabled()) {
			logger.info("Finished garbage collection of buildmaps associated with deleted build definitions."); //$NON-NLS-1$
		}
	}

	/**
	 * Given a set of build definition item id's, delete any JFS buildmap resources and resource history that use
	 * the deleted build definition ids.
	 * @param deletedBuildDefinitionUUIDs
	 */
	private void deleteJFSBuildMaps(Set<UUID> deletedBuildDefinitionUUIDs) {
		// The first collection looks only at archived resources in the enterprise_buildmap area.
		ResourceFilter archivedResourceFilter = new ResourceFilter();
		archivedResourceFilter.setLiveResourceIncluded(false);
		archivedResourceFilter.setArchivedResourceIncluded(true);
		BuildmapResourceCollector buildmapCollector = new BuildmapResourceCollector(deletedBuildDefinitionUUIDs,
				                                                                    logger);
		try {
			fStorageService.collectResources("enterprise_buildmap", //$NON-NLS-1$
					                         archivedResourceFilter,
                                             buildmapCollector,
                                             null);
			doDeleteJFSBuildMaps("enterprise_buildmap", buildmapCollector.getToDelete()); //$NON-NLS-1$
			// The same collector is reused for the second area, and its to-delete collection is
			// cleared first so names from enterprise_buildmap are not passed to the teamz_buildmap
			// deletion.
			buildmapCollector.getToDelete().clear();
			// From here the filter also admits live resources, so teamz_buildmap is searched for
			// both live and archived entries.
			archivedResourceFilter.setLiveResourceIncluded(true);
			fStorageService.collectResources("teamz_buildmap", //$NON-NLS-1$
										     archivedResourceFilter,
	 				                         buildmapCollector,
	 				                         null);
			doDeleteJFSBuildMaps("teamz_buildmap", buildmapCollector.getToDelete()); //$NON-NLS-1$
		} catch (JfsException e) {
			logger.warn("An exception occured attempting to gather historical buildmap information", e); //$NON-NLS-1$
		}
	}

	/**
	 * For each collected name, finds the newest revision that is not deleted and deletes it
	 * together with its history. Example: revisions r1 live, r2 deleted, r3 deleted; the walk
	 * fetches r3, steps to r2 and then r1, and r1 is deleted with history. Errors are logged per
	 * name and the loop continues.
	 */
	private void doDeleteJFSBuildMaps(String storage_area, Collection<String> resourceNames) {
		if (logger.isTraceEnabled()) {
			logger.trace("Found " + resourceNames.size() + //$NON-NLS-1$
						" buildmaps with possible historical entries to delete in storage area " + //$NON-NLS-1$
						storage_area);
		}
		for (String name : resourceNames) {
			IResource resource = null;
			try {
				// walk back to the most recent revision that is not deleted
				for (resource = fStorageService.fetchResource(storage_area, name, StorageOptions.fetchLastRevision());
					 resource != null && resource.isDeleted();
					 resource = resource.getPredecessor()) {}
			} catch (JfsException e) {
				logger.warn( "Exception attempting to fetch " + name, e); //$NON-NLS-1$
			}
			// Null when the name cannot be fetched or every revision in the chain is deleted; such
			// names are skipped.
			if (resource == null) continue;
			try {
				fStorageService.deleteResource(resource, StorageOptions.deleteHistory());
			} catch (JfsException e) {
				logger.warn( "Exception attempting to delete history for " + name, e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Given a set of unique build definition uuids, determine which of those build definitions have been deleted
	 * and return those uuids of those definitions in a set.
	 *
	 * @param buildDefinitionUUIDs
	 * @return a set of uuid's of build definitions that have been deleted
	 */
	private Set<UUID> gatherDeletedBuildDefinitionUUIDs(Collection<UUID> buildDefinitionUUIDs) {
		// An empty input gives an empty set, never null.
		Set<UUID> deletedBuildDefinitions = new HashSet<UUID>();
		if (buildDefinitionUUIDs.size() > 0) {
			for (UUID buildDefinitionUUID : buildDefinitionUUIDs) {
				if (isDeleted( buildDefinitionUUID )) {
					deletedBuildDefinitions.add(buildDefinitionUUID);
				}
			}
		}
		return deletedBuildDefinitions;
	}

	/**
	 * Attempt to retrieve a build definition given its uuid.  If it cannot be found, assume it has
	 * been deleted and return true.  Otherwise, or if another repository error occurs, return false.
	 *
	 * @param buildDefinitionUUID
	 * @return true if the build definition has been deleted, false otherwise
	 */
	private boolean isDeleted(UUID buildDefinitionUUID) {
		// A null fetch result or ItemNotFoundException counts as deleted; any other repository
		// error is logged and counts as not deleted, so that definition's build maps are kept.
		try {
			// Builds a handle from the id alone so the item can be fetched with full content.
			IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle( buildDefinitionUUID,
			                                                                                                                    null );
			IBuildDefinition buildDefinition;
			buildDefinition = (IBuildDefinition) fRepositoryItemService.fetchItem(buildDefinitionHandle,
					                                                                   IRepositoryItemService.COMPLETE );
			if (buildDefinition != null) {
				return false;
			} else {
				return true;
			}
		} catch (ItemNotFoundException e) {
			return true;
		} catch (TeamRepositoryException e) {
			logger.error(e);
		}
		return false;
	}

	/**
	 * Gather a list of all unique build definition handles across all buildmaps that currently exist
	 * on the server.
	 * @return a set of unique build definition handles
	 * @throws JfsException
	 */
	private Set<UUID> gatherUniqueBuildDefinitionUUIDs() throws TeamRepositoryException, JfsException {

		Set<UUID> buildDefinitionUUIDs = new HashSet<UUID>();
		IDataQuery uniqueBuildDefinitionListQuery = getUniqueBuildDefinitionQuery();
		// Rows arrive in pages of 512; the set also removes any repeats across pages.
		IDataQueryPage results = fQueryService.queryData(uniqueBuildDefinitionListQuery, new Object[] {}, 512);
		while (true) {
			for( int i = 0; i < results.getSize(); i++ )
			{
				IDataRow row = results.getRow(i);
				// Column 0 is the build definition item id selected by
				// getUniqueBuildDefinitionQuery.
				UUID buildDefUUID = row.getUUID( 0 );
				buildDefinitionUUIDs.add(buildDefUUID);
			}
			if (!results.hasNext()) {
				break;
			}
			// Continues the same query from the next start position using the page token, until a
			// page reports no next page.
			results = (IDataQueryPage) fQueryService.fetchPage(results.getToken(),
					                                           results.getNextStartPosition(),
					                                           512);
		}
		return buildDefinitionUUIDs;
	}

	/**
	 * Deletes every build map item whose build definition id equals the argument, page by page in
	 * pages of 512.
	 */
	private void deleteAllBuildMapsForBuildDefinition(UUID buildDefinitionUUID) throws TeamRepositoryException {
		IItemQuery buildMapsForDeletedBuildDefinitioQuery = getBuildMapsForBuildDefinitionQuery();
		if (logger.isDebugEnabled()) {
			logger.debug("Querying for buildmaps associated with build definition"); //$NON-NLS-1$
		}
		IItemQueryPage results = fQueryService.queryItems( buildMapsForDeletedBuildDefinitioQuery,
				                                           new Object[] {buildDefinitionUUID},
				                                           512 );
		// A null result means there is nothing to delete for this definition.
		if (results == null) return;
		if (logger.isDebugEnabled()) {
			logger.debug("Query returned " + results.getResultSize());
		}
		while (true) {
			for (Object handle : results.getItemHandles()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Attempting to delete buildmap " + handle); //$NON-NLS-1$
				}
				// A delete failure throws out of the method, abandoning the remaining pages for
				// this definition; the caller logs it and moves on.
				fBuildMapService.delete( (IBuildMapHandle) handle );
			}
			if (results.hasNext()) {
				results = (IItemQueryPage) fQueryService.fetchPage( results.getToken(),
				                                                    results.getNextStartPosition(),
				                                                    512 );
			} else {
				break;
			}
		}
	}

	/**
	 * Get the query specification to find all buildmaps for a given build definition
	 * @return the buildmap query, taking the build definition item id as its argument
	 */
	private IItemQuery getBuildMapsForBuildDefinitionQuery() {
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// The UUID argument is bound to the build definition id passed in the Object[] given to
		// queryItems.
		query.filter(model.buildDefinition().itemId()._eq(query.newUUIDArg()));
		return query;
	}

	/**
	 * Get the query specification to find all unique build definitions referred to by
	 * buildmaps.
	 * @return the distinct build definition id query
	 */
	private IDataQuery getUniqueBuildDefinitionQuery() {
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance( model );
		query.select( model.buildDefinition().itemId() );
		// distinct ensures each definition id is returned once, however many build maps refer to
		// it.
		query.distinct();
		return query;
	}

	/**
	 * Counts outcomes of the temporary pass. progressThreshold must be set to at least 1 before
	 * any update, since update divides by it.
	 */
	private static class TemporaryGCResults {

		int successes = 0;
		int failures = 0;
		int total =0;
		int progressThreshold = 0;
		int progressChunk = 0;

		private void update() {
			// progressChunk cycles through 0 to threshold minus 1 and returns to 0 once per
			// threshold items. Example: threshold 10 logs at totals 10, 20, 30.
			progressChunk = (progressChunk + 1) % progressThreshold;
			total++;
			if (logger.isInfoEnabled() && progressChunk == 0) {
				logger.info("...have now processed " + total + " temporary buildmaps."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		public void updateSuccess() {
			successes++;
			update();
		}

		/**
		 * A failure still counts toward total, so progress and the page-fetch limit check include
		 * failed deletions.
		 */
		public void updateFailure(Exception e) {
			failures++;
			update();
			if (logger.isWarnEnabled()) {
				logger.warn("Failed to delete temporary buildmap", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * <p>Removes temporary buildmaps that have not been modified during the last two days, processing at most
	 * the configured limit of buildmaps.</p>
	 *
	 * @throws TeamRepositoryException
	 */
	public void cleanupTemporaryBuildmaps() throws TeamRepositoryException {

		if (logger.isInfoEnabled()) {
			logger.info("Starting garbage collection of temporary buildmaps."); //$NON-NLS-1$
		}

		Integer limitInteger = ServerConfiguration.INSTANCE.getIntegerConfigProperty(BUILD_MAP_ADVPROPS_CFG_COMPONENT,
				                                                                     BUILD_MAP_TEMPORARIES_CLEANUP_LIMIT);
		// A missing property falls back to 10000; a configured value is unboxed as is.
		int limit = (limitInteger == null ? TEMPORARY_BUILDMAPS_CLEANUP_LIMIT : limitInteger);
		if (logger.isInfoEnabled()) {
			logger.info("Limit is " + limit); //$NON-NLS-1$
		}
		// Zero or a negative value disables the temporary pass.
		if (limit <= 0) {
			if (logger.isInfoEnabled()) {
				logger.info("Skipping garbage collection of temporary buildmaps because limit is " + limit + "."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Gathering temporary buildmaps"); //$NON-NLS-1$
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis( System.currentTimeMillis() );
		if (logger.isInfoEnabled()) {
			logger.info("Current timestamp is " + new java.text.SimpleDateFormat().format(cal.getTime())); //$NON-NLS-1$
		}
		// Adding -2 to a day field moves the date back two calendar days at the same time of day.
		cal.add(Calendar.DAY_OF_WEEK, -2);
		if (logger.isInfoEnabled()) {
			logger.info("Looking for temporary buildmaps older than " + new java.text.SimpleDateFormat().format(cal.getTime())); //$NON-NLS-1$
		}
		Timestamp modifiedBefore = new Timestamp(cal.getTime().getTime());
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Matches only build maps flagged temporary and modified at or before the cutoff.
		query.filter(model.temporary()._isTrue()._and(model.modified()._ltOrEq(modifiedBefore)));
		if (limit > 0) {
			if (logger.isInfoEnabled()) {
				logger.info("Setting limit on query result size"); //$NON-NLS-1$
			}
			// Caps the query itself at limit results, so resultSize below is at most limit.
			query.setResultLimit(limit);
		}

		IItemQueryPage results = fQueryService.queryItems( query, new Object[] {}, 512 );
		int resultSize = results.getResultSize();
		if (logger.isInfoEnabled()) {
			logger.info("Query results found " + resultSize + " temporary buildmap(s) that should be deleted."); //$NON-NLS-1$
		}
		// Reaching the limit means more eligible temporary build maps may remain for a later run.
		if (resultSize >= limit && logger.isInfoEnabled()) {
			logger.info("Results size is >= limit of " + limit + ";  will stop processing at that point."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		long startTime = System.currentTimeMillis();
		TemporaryGCResults gcResults = new TemporaryGCResults();
		// Example: 95 results give round(9.5) = 10, so progress is logged every 10 items. With 4
		// results, round(0.4) = 0 is raised to 1, avoiding division by zero in update.
		gcResults.progressThreshold = Math.max(1, (int) Math.round(resultSize/10f));
		Collection<IBuildMapHandle> deletedHandles = new ArrayList<IBuildMapHandle>();
		while (true) {
			for (Object bmHandle : results.getItemHandles()) {
				deleteTemporaryBuildmap(gcResults, bmHandle);
			}
			// The limit is checked only between pages, so a page already fetched is always
			// processed completely.
			if (results.hasNext() && (gcResults.total < limit)) {
				results = (IItemQueryPage) fQueryService.fetchPage(results.getToken(),
				                                                   results.getNextStartPosition(),
				                                                   512);
			} else {
				break;
			}
		}
		// Elapsed milliseconds are rounded to whole seconds for the log; 1499 ms is logged as 1.
		long elapsedTime = System.currentTimeMillis() - startTime;
		if (logger.isInfoEnabled()) {
			logger.info("Finished garbage collection of buildmaps associated with deleted build definitions: " + //$NON-NLS-1$
						" deleted " + gcResults.successes + ";  " + gcResults.failures + " failures."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (logger.isInfoEnabled()) {
			logger.info("Elapsed time in seconds was " + Math.round(elapsedTime / 1000f)); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes one temporary build map and records the outcome. ItemNotFoundException counts as
	 * success. Any other exception, including a failed cast, is counted as a failure and not
	 * rethrown, so the calling loop continues.
	 */
	private void deleteTemporaryBuildmap(TemporaryGCResults gcResults, Object bmHandle) {
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting buildmap " + bmHandle); //$NON-NLS-1$
		}
		try {
			fBuildMapService.delete( (IBuildMapHandle) bmHandle );
			gcResults.updateSuccess();
		} catch (ItemNotFoundException e) {
			/*
			 *  the temporary buildmap may already have been deleted elsewhere, so
			 *  in this case count it as a success
			 */
			gcResults.updateSuccess();
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring ItemNotFoundException in deleting " + bmHandle); //$NON-NLS-1$
			}
		} catch (Exception e) {
			gcResults.updateFailure(e);
		}
	}

}
