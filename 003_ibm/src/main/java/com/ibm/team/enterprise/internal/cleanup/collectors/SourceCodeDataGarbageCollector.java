/*
 * Deletes source code data that no longer belongs to a live stream or is no longer referenced by
 * other items. cleanup runs five passes in a fixed order: stream metadata and orphaned stream
 * directories, unused build baselines, component directories, file source code data, and complex
 * attributes. The last three passes share gatherResources, which pages through an item query 512
 * rows at a time. Each of those queries is bound to one cutoff time from getStreamLastModified.
 * Every pass catches and logs its own exceptions, so a failure in one pass does not stop the
 * passes after it.
 */
package com.ibm.team.enterprise.internal.cleanup.collectors;

import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.metadata.collection.common.service.IMetadataCollectionService;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectoryHandle;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseComplexAttributeQueryModel;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseComponentDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseFileSourceCodeDataQueryModel;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseStreamDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.service.IInternalScdService;
import com.ibm.team.enterprise.scd.internal.service.InternalScdService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SourceCodeDataGarbageCollector {

	/**
	 * Repository services supplied by the caller; no method here checks them for null, so they
	 * must be set before cleanup runs.
	 */
	private IMetadataCollectionService fMetadataCollectionService;
	private IQueryService fQueryService;
	private IRepositoryItemService fRepositoryItemService;
	private IInternalScdService internalScdService;

	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

	public static Log logger = LogFactory.getLog(SourceCodeDataGarbageCollector.class);

	public SourceCodeDataGarbageCollector(IMetadataCollectionService collectionService,
			IQueryService queryService, IRepositoryItemService repositoryItemService,
			IInternalScdService internalScdService) {
		this.fMetadataCollectionService = collectionService;
		this.fQueryService = queryService;
		this.fRepositoryItemService = repositoryItemService;
		this.internalScdService = internalScdService;
	}

	/**
	 * The order matters because each later query looks for items whose referencing parent is gone.
	 * Removing stream directories first lets their component directories qualify in the same run.
	 * Removing those then frees their file data, and removing the file data frees complex
	 * attributes. A reversed order would leave these children in place until a later run.
	 */
	public void cleanup() {
		cleanUpStreamResorces();
		cleanUpBuildBaselineResources();
		cleanUpComponentResources();
		cleanUpMetadataResources();
		cleanUpComplexAttributes();
	}

	/**
	 * Stream ids are read from the stream directories' scan configurations and checked against the
	 * repository. Only ids whose stream is confirmed gone lose their metadata workspace.
	 */
	private void cleanUpStreamResorces() {
		List<UUID> streamIds = gatherUniqueStreamIds();

		List<UUID> deletedStreamIds = gatherDeletedStreamIds(streamIds);

		//remove metadata collection for the deleted streams
		for (UUID deletedStreamId : deletedStreamIds) {
			// The try sits inside the loop, so one failed workspace deletion is logged and the
			// remaining streams are still processed.
			try {
				fMetadataCollectionService.deleteMetadataWorkspace(deletedStreamId.getUuidValue());
			} catch (Exception e) {
				logger.error(e);
			}
		}

		//remove stream directories with missing scan configuration or stream
		try {
			// Only the first page of at most 512 matching stream directories is fetched and
			// deleted here. Any further matches stay until a later run.
			IItemQueryPage results = fQueryService.queryItems(getStreamDirectoryWithMissingResources(),
					new Object[]{}, 512);
			if(results.getSize() > 0){
				internalScdService.deleteItems(results.getItemHandles());
			}
		} catch (Exception e) {
			logger.error(e);
		}


	}

	/**
	 * Unlike the other passes, deleteItems is called even when the list is empty. An exception
	 * from either call is only logged.
	 */
	private void cleanUpBuildBaselineResources(){
		try {
			List<IStreamDirectoryHandle> baselines = internalScdService.getUnusedBuildBaselines();
			logger.info(new StringBuilder("Clean-up will delete ")
					.append(baselines.size())
					.append(" build baselines").toString());
			internalScdService.deleteItems(baselines);
		} catch (Exception e) {
			logger.error(e);
		}
	}


	private void cleanUpComponentResources() {
		//get list of Component Directory resources modified before stream timeline
		List<IItemHandle> unreferencedResources = gatherListOfDirectoryResources();

		//delete them
		try {
			if(unreferencedResources.size() > 0){
				logger.info(new StringBuilder("Clean-up will delete ")
						.append(unreferencedResources.size())
						.append(" component directories").toString());
				internalScdService.deleteItems(unreferencedResources);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void cleanUpMetadataResources() {
		//get list of file source code data resources modified before stream timeline
		List<IItemHandle> unreferencedResources = gatherListOfFragmentResources();

		//delete them
		try {
			if(unreferencedResources.size() > 0){
				logger.info(new StringBuilder("Clean-up will delete ")
						.append(unreferencedResources.size())
						.append(" metadata resources").toString());
				internalScdService.deleteItems(unreferencedResources);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void cleanUpComplexAttributes(){
		//get list of Complex Attribute resources that are not referenced by a file fragment or another complex attribute
		List<IItemHandle> unreferencedResources = gatherListOfComplexAttributes();
		//delete them
		try {
			if(unreferencedResources.size() > 0){
				logger.info(new StringBuilder("Clean-up will delete ")
						.append(unreferencedResources.size())
						.append(" complex attribute resources").toString());
				internalScdService.deleteItems(unreferencedResources);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Collects the handles from every page of the query. If the first query fails or matches
	 * nothing, the list comes back empty. If a later page fails, the handles gathered so far are
	 * returned, so the caller may delete only part of the matches.
	 */
	private List<IItemHandle> gatherResources(IItemQuery query, Object[] args){
		List<IItemHandle> resourceURLs = new ArrayList<IItemHandle>();
		IItemQueryPage results = null;

		try {
			results = fQueryService.queryItems(query,
					args, 512);
			logger.debug(new StringBuilder("Unreferenced Query: ").append(query).toString());
		} catch (Exception e) {
			logger.error(e);
		}

		if (results == null || results.getSize() == 0){
			return resourceURLs;
		}

		logger.debug(new StringBuilder("Results: ").append(results).toString());

		try {
			// Each pass adds one page of handles, then uses the page's token and next start
			// position to fetch the following 512. The loop stops when hasNext is false.
			while (true) {
				resourceURLs.addAll(results.getItemHandles());
				if (!results.hasNext())
					break;
				results = (IItemQueryPage) fQueryService.fetchPage(
						results.getToken(), results.getNextStartPosition(),
						512);
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return resourceURLs;	
	}

	private List<IItemHandle> gatherListOfFragmentResources() {
		// The cutoff is queried again for each pass, so it reflects stream directories already
		// deleted earlier in the same cleanup run.
		return gatherResources(getUnreferencedFragmentsQuery(), new Object[] {getStreamLastModified()});
	}

	private List<IItemHandle> gatherListOfDirectoryResources() {
		return gatherResources(getUnreferencedDirectoriesQuery(), new Object[] {getStreamLastModified()});
	}

	private List<IItemHandle> gatherListOfComplexAttributes(){
		return gatherResources(getUnreferencedComplexAttributeQuery(), new Object[] {getStreamLastModified()});
	}

	/**
	 * Returns the newest modified time among stream directories that have no build result, or null
	 * when the query fails, finds no row, or the timestamp cannot be read.
	 */
	private Timestamp getStreamLastModified() {
		Timestamp streamLastModified = null;
		IDataQuery streamLastModifiedQuery = getStreamLastModifiedQuery();
		IDataQueryPage results = null;
		try {
			results = fQueryService.queryData(streamLastModifiedQuery,
					new Object[] {}, 1);
			logger.debug(new StringBuilder("Stream Last Modified Query: ").append(streamLastModifiedQuery).toString());
		} catch (Exception e) {
			logger.error(e);
		}

		if (results == null || results.getSize() < 1) {
			return streamLastModified;
		}

		logger.debug(new StringBuilder("Results: ").append(results).toString());

		try {
			// Row 0, column 0 holds the single selected modified value, because the query selects
			// one column and is limited to one row.
			streamLastModified = results.getRow(0).getTimestamp(0);
		} catch (Exception e) {
			logger.error(e);
		}

		return streamLastModified;
	}

	/**
	 * Gathers the distinct stream item ids reached through each stream directory's scan
	 * configuration. It follows every page and returns whatever was read before any error.
	 */
	private List<UUID> gatherUniqueStreamIds(){
		List<UUID> streamIds = new ArrayList<UUID>();

		IDataQuery uniqueStreamIdQuery = getUniqueStreamIdQuery();
		logger.debug(new StringBuilder("Unique Stream Query: ").append(uniqueStreamIdQuery).toString());

		IDataQueryPage results = null;
		try {
			results = fQueryService.queryData(uniqueStreamIdQuery,
					new Object[] {}, 512);
		} catch (Exception e) {
			logger.error(e);
		}

		if (results == null) {
			return streamIds;
		}

		logger.debug(new StringBuilder("Results: ").append(results).toString());

		try {
			while (true) {
				// An empty first page is handled by the loop itself: zero rows are added and
				// hasNext ends the loop.
				for (int i = 0; i < results.getSize(); i++) {
					streamIds.add(results.getRow(i).getUUID(0));
				}
				if (!results.hasNext())
					break;
				results = (IDataQueryPage) fQueryService.fetchPage(
						results.getToken(), results.getNextStartPosition(),
						512);
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return streamIds;
	}

	private IDataQuery getUniqueStreamIdQuery() {
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(root);
		// distinct keeps a stream that is shared by many stream directories from appearing, and
		// being checked, more than once.
		q.select(root.scanConfiguration().stream().itemId());
		q.distinct();
		return q;
	}

	private IItemQuery getStreamDirectoryWithMissingResources() {
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
		IItemQuery q = IItemQuery.FACTORY.newInstance(root);
		// A directory matches when its scan configuration is not the user-added one and either the
		// scan configuration or that configuration's stream is missing. The user-added scan
		// configuration is never matched, even if its stream is missing.
		q.filter(root.scanConfiguration().itemId()._eq(InternalScdService.USER_ADDED_DATA_SCANCONFIG)._not()._and(root.scanConfiguration()._isMissing()._or(root.scanConfiguration().stream()._isMissing())));
		q.distinct();
		return q;
	}

	private IDataQuery getStreamLastModifiedQuery() {
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
		IDataQuery q = IDataQuery.FACTORY.newInstance(root);
		// Directories with a build result are left out, so only stream-owned directories set the
		// cutoff.
		q.filter(root.buildResult().itemId()._isNull());
		q.select(root.modified());
		q.setResultLimit(1);
		// Sorting by modified descending with a one-row limit yields the maximum. For example,
		// with directories modified at T1 < T2, the cutoff is T2.
		q.orderByDsc(root.modified());
		return q;
	}

	/**
	 * Matches file source code data modified at or before the cutoff that is not listed in any
	 * component directory's fileSourceCodeDatas. Newer items are kept even if unreferenced.
	 */
	private IItemQuery getUnreferencedFragmentsQuery() {
		BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
		BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel cdRoot = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;

		IItemQuery q = IItemQuery.FACTORY.newInstance(root);

		IPredicate timePredicate = root.modified()._ltOrEq(q
				.newDateTimeArg());
		// The exists clause links this item's id to the ids held in component directories;
		// negating it keeps only items that no component directory holds.
		IPredicate unreferenced = root._exists(cdRoot, root.itemId(),
				cdRoot.fileSourceCodeDatas().value().itemId(), null)._not();

		q.filter(timePredicate._and(unreferenced));
		q.distinct();
		return q;
	}

	/**
	 * Matches component directories modified at or before the cutoff that no stream directory
	 * lists. Directories of the user-added data component are always excluded.
	 */
	private IItemQuery getUnreferencedDirectoriesQuery() {
		BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel root = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel sdRoot = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;

		IItemQuery q = IItemQuery.FACTORY.newInstance(root);

		IPredicate timePredicate = root.modified()._ltOrEq(q
				.newDateTimeArg());
		IPredicate unreferenced = root._exists(sdRoot, root.itemId(),
				sdRoot.componentDirectories().value().itemId(), null)._not();
		IPredicate notUserSCD = root.component().itemId()._eq(InternalScdService.USER_ADDED_DATA_COMPONENT)._not();

		q.filter(timePredicate._and(unreferenced)._and(notUserSCD));
		q.distinct();
		return q;	
	}

	/**
	 * Matches complex attributes modified at or before the cutoff that are referenced neither by
	 * file source code data nor by another complex attribute's complexAttributes. An attribute
	 * nested in a kept parent therefore survives until its parent is removed.
	 */
	private IItemQuery getUnreferencedComplexAttributeQuery(){
		BaseComplexAttributeQueryModel.ComplexAttributeQueryModel root = BaseComplexAttributeQueryModel.ComplexAttributeQueryModel.ROOT;
		BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel fRoot = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;

		IItemQuery q = IItemQuery.FACTORY.newInstance(root);

		IPredicate timePredicate = root.modified()._ltOrEq(q
				.newDateTimeArg());
		IPredicate unreferencedFile = root._exists(fRoot, root.itemId(),
				fRoot.complexAttributes().itemId(), null)._not();
		IPredicate unreferencedComplex = root._exists(root, root.itemId(), root.complexAttributes().itemId(), null)._not();

		q.filter(timePredicate._and(unreferencedFile)._and(unreferencedComplex));
		q.distinct();
		return q;	
	}

	/**
	 * A stream counts as deleted when no handle can be built, when the fetch returns null, or when
	 * ItemNotFoundException is thrown. Any other TeamRepositoryException is logged and the stream
	 * is not listed, so a failed lookup never leads to deleting its metadata.
	 */
	private List<UUID> gatherDeletedStreamIds(List<UUID> streamIds) {
		List<UUID> deletedStreamIds = new ArrayList<UUID>();
		for(UUID streamId:streamIds) {
			IWorkspaceHandle streamHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(streamId, null);
			if (streamHandle == null) {
				deletedStreamIds.add(streamId);
				continue;
			}

			IWorkspace stream = null;
			try {
				stream = (IWorkspace)fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
				if(stream == null){
					deletedStreamIds.add(streamId);
				}
			} catch (ItemNotFoundException e) {
				// The workspace was removed before stream cleanup
				deletedStreamIds.add(streamId);
				// Moves straight to the next stream once the stream has been listed as deleted.
				continue;
			} catch (TeamRepositoryException e) {
				logger.error(e);
			}
		}

		return deletedStreamIds;
	}

	private List<String> gatherDeletedBuildResultIds(List<String> buildResultIds) {
		List<String> deletedBuildResultIds = new ArrayList<String>();
		for(String buildResultId:buildResultIds) {
			IBuildResultHandle buildResultHandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultId), null);
			if (buildResultHandle == null) {
				deletedBuildResultIds.add(buildResultId);
				continue;
			}

			IBuildResult buildResult = null;
			try {
				buildResult = (IBuildResult)fRepositoryItemService.fetchItem(buildResultHandle, IRepositoryItemService.COMPLETE);
				if(buildResult == null){
					deletedBuildResultIds.add(buildResultId);
				}
			} catch (ItemNotFoundException e) {
				// The build result was removed
				deletedBuildResultIds.add(buildResultId);
				continue;
			} catch (TeamRepositoryException e) {
				logger.error(e);
			}
		}

		return deletedBuildResultIds;
	}
}
