package com.ibm.rqm.oslc.archive;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.oslc.OslcAllItemsQueryHelper;
import com.ibm.rqm.oslc.common.ISimpleItemRetrieverService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * This is a helper class which implements the general APIs to help explore items
 * 
 */
public class ItemExplorerHelper {

	private final String className = ItemExplorerHelper.class. getSimpleName() + "_"; //$NON-NLS-1$
	// the max limit for query processing.
	private static int MAX_RESULT_LIMIT = 10000;
	
	private final IServerQueryService qSvsc;
	private final IRepositoryItemService reposService;
	
	private final ISimpleItemRetrieverService itemRetrieverService;
	
	private final IQualityManagerConfigurationService configService;
	
	private final ISettingsService settingService;
	
	private boolean undoCurrentPAInProgress = false;
	
	// used for tracking state of operations
	private ItemRetrieverStatusHandler statusHandler;
	
	private boolean stop = false;
	
	private  boolean isCompleted = false;
	
	// set once processing has stopped after a stop signal
	private boolean isStopCompleted = false;

	private static  ItemExplorerHelper instance;
	
	// set when a restart has been detected
	private boolean restoreFromRestart = false;
	
	// set when the queries should run against all active streams and baselines
	private boolean exploreAllConfigurations = false;
	
	public static ItemExplorerHelper getItemRetrieverServiceInstance(
			IQualityManagerConfigurationService configService, IServerQueryService qSvsc,
			IRepositoryItemService reposService, ISimpleItemRetrieverService retrieverService,
			IOptionRestService optionRestService, IPersistedPropertiesRestService persistedPropertiesService, ISettingsService settingsService){
		// The new object is never stored in instance, so each call builds a fresh helper with its
		// own status handler and flags.
		if(instance == null){
			return new ItemExplorerHelper(configService, qSvsc, reposService, retrieverService, optionRestService, persistedPropertiesService, settingsService);
		}
		return instance;
	}
	
	private ItemExplorerHelper(IQualityManagerConfigurationService configService, IServerQueryService qSvsc,
			IRepositoryItemService reposService, ISimpleItemRetrieverService retrieverService, IOptionRestService optionRestService,
			IPersistedPropertiesRestService persistedPropertiesService, ISettingsService settingService){
		this.qSvsc = qSvsc;
		this.configService = configService;
		this.reposService = reposService;
		this.itemRetrieverService = retrieverService;
		this.settingService = settingService;
		statusHandler = new ItemRetrieverStatusHandler(optionRestService, persistedPropertiesService, ArchiveRestoreUtils.getLogger());
	}

	/**
	 * Visits all components and configurations in the particular project area
	 * 
	 * @param projectArea
	 *            the particular project area to explore
	 * @param visitor
	 *            the visitor to execute on them
	 */
	public void visitComponentsAndConfigurations(IProjectAreaHandle projectArea, final ItemVisitor visitor) {
		try {
			// Components and configurations are visited only when PLE is enabled. A null array
			// from the service is treated as empty.
			if (settingService.isPLEEnabled(projectArea)) {
				// start visiting components
				IComponent[] components = configService.getComponentsForProjectArea(projectArea);
				if (components != null) {
					for (IComponent component : components) {
						visitor.visit(component);
					}
				}

				// start visiting configurations
				IConfiguration[] configs = configService.getConfigurationsForProjectArea(projectArea);
				if (configs != null) {
					for (final IConfiguration config : configs) {
						visitor.visit(config);
					}
				}
			}
		} catch (TeamRepositoryException e) {
			// Errors are logged, not thrown, so the caller carries on. projectArea must not be
			// null here.
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_CONFIG_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
		}
	}
	
	/**
	 * Visits all configurations in a particular component 
	 * 
	 * @param projectArea
	 *            the particular project area to explore
	 * @param component
	 *            the particular component to explore
	 * @param visitor
	 *            the visitor to execute on them
	 */
	public void visitConfigurationsInComponent(IProjectAreaHandle projectArea, IComponent component, final ItemVisitor visitor) {
		try {
				// start visiting configurations
				IConfiguration[] configs = configService.getConfigurationsForComponent(component);
				if(configs != null){
					for (final IConfiguration config : configs) {
						visitor.visit(config); 
					}
				}
		} catch (TeamRepositoryException e) {
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_COMPONENT_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
		}
	}
	
	/**
	 * Handles the undo process, it sets the necessary flags and handles undo in progress info
	 * @param itemVisitor the particular actions that need to be performed when exploring one by one the items in the project area
	 */
	public void undoProjectAreaInProgress(final ItemVisitor itemVisitor){
		undoCurrentPAInProgress  = true;
		exploreAllConfigurations = false;
		
		//Set the corresponding status infos
		statusHandler.setUndoProjectAreaInProgress(true);
		final IProjectAreaHandle projectAreaInProgress = statusHandler.getProjectAreaInProgress();

		try {
			// dealing with single stream (we need to run under the default stream)
			if (settingService.isPLESingleStreamEnabled(projectAreaInProgress)) {
				IConfiguration defaultConfiguration = configService.getDefaultStream(projectAreaInProgress, null);
				configService.executeWithActiveConfiguration(new Callable<Boolean>() {
					public Boolean call() {
						undoItemsInProjectArea(projectAreaInProgress, itemVisitor);
						return true;
					}

				}, defaultConfiguration);

			} else {
				// if multi stream apply under all streams / baselines
				if (settingService.isPLEMultiStreamEnabled(projectAreaInProgress)) {
					exploreAllConfigurations = true;
				}
				undoItemsInProjectArea(projectAreaInProgress, itemVisitor);
				// Not reached when the undo throws, but cleanupStatus below resets the flag again
				// anyway.
				exploreAllConfigurations = false; 
			}
		} catch (TeamRepositoryException e) {
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_UNDO_ERROR", new Object[]{(projectAreaInProgress != null) ? projectAreaInProgress.getItemId().getUuidValue() : "null"});
		}
		
		// Reset all status information for further processings
		statusHandler.setUndoProjectAreaInProgress(false);
		statusHandler.setProjectAreaInProgress(null);
		statusHandler.setCurrentItemTypeInProgress(null);
		undoCurrentPAInProgress = false;
		restoreFromRestart = false;
		isCompleted = true;
		cleanupStatus();
	}
	
	/**
	 * Executes a particular ItemVisitor on all the items in a particular project area. This is to be used by the undo mechanism
	 * @param projectArea the project area
	 * @param itemVisitor the particular actions that need to be performed when exploring one by one the items in the project area
	 */
	private void undoItemsInProjectArea(IProjectAreaHandle projectArea, ItemVisitor itemVisitor){
		// Undo and the visit in a configuration lock the same object, so they never run at the
		// same time on one helper.
		synchronized (this) {
			statusHandler.setProjectAreaInProgress(projectArea);
			ArchiveRestoreUtils.logTraceMessage(className
					+ "undoItemsInProjectArea -" + "Starting undo items for project area:" + projectArea.getItemId().getUuidValue());
			IItemType itemType = null;
			try {
				Map<IItemType, ITrsBaseContributor> baseContributorMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();

				// The flag is copied so that the restart index stays in use for the in-progress
				// item type while the field is reset further down.
				boolean restoreFromRestart = this.restoreFromRestart;

				// restore indexes as per status --- beginning at the max 
				//(as this will work if we are restoring from restart or not)
				if (restoreFromRestart) {
					// On restart, the saved index limit is used again, so the undo only reaches as
					// far as the earlier run did.
					statusHandler.restoreIndexLimit();
				} else {
					statusHandler.setIndexLimit();
				}

				// if we are retrieving from restart, than set the pointer to the last item that was being processed
				itemType = statusHandler.getCurrentItemTypeInProgress();
				// An item type is in progress only when the earlier run was cut short. It is
				// undone first, before the completed ones.
				if (itemType != null) {
					ITrsBaseContributor baseContributor = baseContributorMap.get(itemType);
					// getItems for a particular itemType
					visitItemsInItemType(projectArea, baseContributor, itemType, itemVisitor, restoreFromRestart);
				}
 
				// unset the index
				statusHandler.unsetIndexLimit();
				
				// get remaining item types to delete from project area and store in a list
				List<IItemType> completedItemTypes = statusHandler.getCompletedItemTypes();
				Iterator<IItemType> iterator = completedItemTypes.iterator();

				// iterate through all itemtypes saved in the status handler and processed before the restart occurred (remove them from item types metadata list)
				while(iterator.hasNext()) {
					IItemType itemTypeToUndo = iterator.next();
					statusHandler.setCurrentItemTypeInProgress(itemTypeToUndo);
					ITrsBaseContributor baseContributorToUndo = baseContributorMap.get(itemTypeToUndo);
					visitItemsInItemType(projectArea, baseContributorToUndo, itemTypeToUndo, itemVisitor, false);
					// if stop signal received, keep this and the remaining item types for a later undo
					if (stop) {
						break;
					}
					// reset the current iteration to null yo ensure that we
					// are not trying to handle the same item type more than
					// once / we dont have the same item type exception.
					// please dont remove.
					statusHandler.setCurrentItemTypeInProgress(null);
					// Removing each type once done means a restart in the middle of undo does not
					// process it again.
					iterator.remove();
				}
	
			} catch (TeamRepositoryException e) {
				ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_UNDO_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
			}
			// Reset all status information for further processings
			this.restoreFromRestart = false;
			statusHandler.setProjectAreaInProgress(null);
			statusHandler.setCurrentItemTypeInProgress(null);
		}		
	}

	/*
	 * Executes a particular ItemVisitor on all the items in a particular project area
	 * @param projectArea the project area
	 * @param config the particular configuration that we are processing
	 * @param itemVisitor the particular actions / resources that will be executed on the artifacts
	 */
	public void visitAllItemsInConfiguration(final IProjectAreaHandle projectArea, final IConfiguration config, final ItemVisitor itemVisitor){
		synchronized (this) {
			ArchiveRestoreUtils.logTraceMessage(className
					+ "visitAllItemsInConfiguration -" + "Starting visiting items for project area:" + projectArea.getItemId().getUuidValue() + " - In configuration: " + config.getItemId().getUuidValue());
			
			// set processing phase on in progress for undo to run too
			statusHandler.setProjectAreaInProgress(projectArea);
			isCompleted = false;
			// run all the processing of items in context of the configuration
			try {
			configService.executeWithActiveConfiguration(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					visitAllItemsInProjectArea(projectArea,itemVisitor, true);
					return true;
				}
			},config);
			} catch (TeamRepositoryException e) {
				ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_UNDO_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
			}
		}
	}
	
	/**
	 * Executes a particular ItemVisitor on all the items in a particular project area
	 * @param projectArea the project area
	 * @param itemVisitor the particular actions that need to be performed on every item
	 * @param visitStream if already running within a particular configuration, all configurations are not explored
	 */
	public void visitAllItemsInProjectArea(final IProjectAreaHandle projectArea, final ItemVisitor itemVisitor, boolean visitStream){
		try {
			// dealing with single stream (we need to run under the default stream)
			if (settingService.isPLESingleStreamEnabled(projectArea)) {
				IConfiguration defaultConfiguration = configService.getDefaultStream(projectArea, null);
				configService.executeWithActiveConfiguration(new Callable<Boolean>() {
					public Boolean call() {
						_visitAllItemsInProjectAreaImpl(projectArea, itemVisitor);
						return true;
					}

				}, defaultConfiguration);

			} else {
				// if multi stream apply under all streams / baselines
				if (settingService.isPLEMultiStreamEnabled(projectArea) && !visitStream){
					exploreAllConfigurations = true;
				}
				_visitAllItemsInProjectAreaImpl(projectArea, itemVisitor);
			}
			// The flag is reset after each run so it does not carry over into the next query.
			exploreAllConfigurations = false;
		} catch (TeamRepositoryException e) {
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_VISIT_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
		}
	}
	
	/*
	 * Executes a particular ItemVisitor on all the items in a particular project area
	 * @param projectArea the project area
	 * @param itemVisitor the particular actions that need to be performed on every item
	 */
	private void _visitAllItemsInProjectAreaImpl(IProjectAreaHandle projectArea, ItemVisitor itemVisitor){
		IItemType itemType = null;
		statusHandler.setProjectAreaInProgress(projectArea);
		isCompleted = false;
		try {
			Map<IItemType, ITrsBaseContributor> baseContributorMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();

			if (restoreFromRestart) {
				ArchiveRestoreUtils.logTraceMessage(className
						+ "visitAllItems -" + "Restore from server restart detected.");
				// start from a pointer (restoring processing from server crash)
				restoreItemProcessingFromRestartForLastItemTye(projectArea, baseContributorMap, itemVisitor);
			}
			
			// list of completed item types to not restart processing for (useful in the case of server restarts that
			// require a large number of item types to have been processed. 
			List<IItemType> completedItemTypes = statusHandler.getCompletedItemTypes();
			// The label lets a match in the inner loop skip the whole item type.
			itemTypeLoop:
			for (Map.Entry<IItemType, ITrsBaseContributor> baseContributorEntry : baseContributorMap.entrySet()) {
				itemType = baseContributorEntry.getKey();

				// look for the item type in the list of completed item types (only if restoring from restart)
				if (restoreFromRestart) {
					for(IItemType tmpItemType : completedItemTypes){
						if(itemType.equals(tmpItemType)){
							continue itemTypeLoop;
						}
					}
				}
				
				ITrsBaseContributor baseContributor = baseContributorEntry.getValue();

				// skip components and configurations at this point
				if (itemType.equals(IConfiguration.ITEM_TYPE) || itemType.equals(IComponent.ITEM_TYPE)) {
					continue;
				}

				statusHandler.setCurrentItemTypeInProgress(itemType);
				ArchiveRestoreUtils.logTraceMessage(className
						+ "visitAllItems -" + "ItemType in progress:" + itemType.getName());
				
				// getItems for a particular itemType
				visitItemsInItemType(projectArea, baseContributor, itemType, itemVisitor, false);

				// if stop signal received stop processing
				if (stop) {
					ArchiveRestoreUtils.logTraceMessage(className
							+ "visitAllItems -" + "Stop signal last stop");
					stop = false;
					isStopCompleted = true;
					return;
				}
				statusHandler.addCompletedItemTypes(itemType);
			}
			
			// Reset all status information for further processings
			this.restoreFromRestart = false;
			statusHandler.setProjectAreaInProgress(null);
			statusHandler.setCurrentItemTypeInProgress(null);
			isCompleted = true;
			cleanupStatus();
		} catch (TeamRepositoryException e) {
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_VISIT_ERROR", new Object[]{projectArea.getItemId().getUuidValue()});
		}
	}

	/*
	 * Visits all items in a particular item type
	 * @param projectArea the particular project area
	 * @param baseContributor the particular implementation of ITrsBaseContributor for the resource being processed
	 * @param itemType the particular item type that is being processed (some resources (list of) represent multiple item types)
	 * @param itemVisitor the specific actions that needs to be taken for every item
	 * @param restoreFromRestart if we are restoring from a restart, the search by item ID is used to retrieve the lists of items and process them
	 */
	private void visitItemsInItemType(IProjectAreaHandle projectArea, ITrsBaseContributor baseContributor, IItemType itemType, ItemVisitor itemVisitor, boolean restoreFromRestart) throws TeamRepositoryException{
		// notifiy itemVisitor that a new shape is being processed
		itemVisitor.visitShape(itemType, projectArea);
		List<Object> parameters = new ArrayList<Object>();

		MutableBoolean useSecondaryQuery = new MutableBoolean();
		// Get the itemType's query model
		IDynamicItemQueryModel queryModel = itemType.getQueryModel();
		// Execution element results are queried through the execution result model, and
		// useSecondaryQuery tells the contributor to build the predicate for that model.
		if (itemType.getName().equals(IExecutionElementResult.ITEM_TYPE.getName())) {
			useSecondaryQuery.setValue(true);
			queryModel = IExecutionResult.ITEM_TYPE.getQueryModel();
		}
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
				
		IPredicate predicate = baseContributor.getCurrentResourcesPredicateByProject(query, parameters, itemType, projectArea, useSecondaryQuery, true);
		
		runQueryLoop(itemType, projectArea, baseContributor, predicate, queryModel, query,parameters,itemVisitor,restoreFromRestart);	
	}
	
	/*
	 * If the query returns a large set of data, we loop over the query, retrieving a limit of items at a time (default 10,000).
	 * @param itemType the particular item type being processed (some resources (list of) represent multiple item types)
	 * @param projectArea the particular project area
	 * @param baseContributor the particular implementation of ITrsBaseContributor for the resource being processed
	 * @param predicate the predicate that is to be used, if the pointer value is passed, than the index in the predicate is updated before executing the query, the \
	 * 		  index is necessary because if the process crashes for some reason it will jump to that index and traverse the rest of the artifacts so as to not reprocess the first part again.
	 * @param queryModel the particular query model being used
	 * @param query the query object
	 * @param queryParams the parameters used to create the query
	 * @param visitor the ItemVisitor that handles the particular processing to be done with each item in the query
	 * @param fromRestart if we are restoring from a restart, the search by item ID is used to retrieve the lists of items and process them
	 */
	private boolean runQueryLoop(IItemType itemType, IProjectAreaHandle projectArea, final ITrsBaseContributor baseContributor,
			IPredicate predicate,IDynamicItemQueryModel queryModel,IItemQuery query,List<Object> queryParams, ItemVisitor visitor, boolean fromRestart) throws TeamRepositoryException {
		// pointer by amount to retrieve and process in the query
		int pointer = -1;

		IPredicate gtPredicate = OslcAllItemsQueryHelper.getGTAndLTFieldPredicate(itemType, query);
		if (gtPredicate != null) {
			// Items are fetched in id ranges, so one query never has to return the whole item
			// type.
			predicate = predicate._and(gtPredicate);
			// These two parameters are the first range, 0 to MAX_RESULT_LIMIT. The loop later
			// replaces them in place, so they must stay the last two entries.
			queryParams.add(0);
			queryParams.add(MAX_RESULT_LIMIT);
		}

		// retrieve latest max id for a particular artifact (to verify that we are done iterating over the query)
		long maxIdInArtifactType = OslcAllItemsQueryHelper.getMaxIdForItemType(qSvsc, itemType, projectArea);

		query.filter(predicate);
		// return distinct values from the query
		query.distinct();
		// query against all active streams and baselines when exploring all configurations
		if (exploreAllConfigurations) {
			query.setQueryAgainstAllActiveStreamsAndBaselines(true);
		}
		// paginated order by field
		IField orderByField = OslcAllItemsQueryHelper.getFieldOrderByForQuery(itemType);
		if (orderByField != null) {
			// The limit and ascending order let the last handle of a page give the next pointer.
			// Without an order-by field the result is neither limited nor ordered.
			query.setResultLimit(MAX_RESULT_LIMIT);
			query.orderByAsc(orderByField);
		}

		// -1 means no limit. The undo pass caps each range at the index stored for the earlier
		// run, so it stops where that run stopped.
		int indexLimit = -1;
		if (undoCurrentPAInProgress) {
			// if a pointer is being resumed because of an undo process in progress, (it restores all the previous pointers)
			// there is always a stop and restart at the index limit.
			indexLimit = statusHandler.getIndexLimit();
		} else if (fromRestart) {
			// restore from the latest id
			pointer = statusHandler.getLatestId();
			ArchiveRestoreUtils.logTraceMessage(className
					+ "runQueryLoop -" + "Restart detected, setting pointer to :" + pointer);
		}

		// iterate through and increment pointer
		do {
			ArchiveRestoreUtils.logTraceMessage(className
					+ "runQueryLoop -" + "pointer:" + pointer);
			if (stop) {
				ArchiveRestoreUtils.logTraceMessage(className
						+ "runQueryLoop -" + "stop signal received. Pointer is:" + pointer);
				return true;
			}

			// The pointer is saved before each range is queried. After a restart, that range is
			// run again instead of being skipped.
			statusHandler.setLatestId(pointer);
			// if does not equal to -1, than we are restoring at a particular point
			if (pointer != -1 && gtPredicate != null) {
				// increase pointer by max limit parameter for query
				int maxIndex = pointer + MAX_RESULT_LIMIT;
				// indexLimit is -1 when no undo is running, so the cap applies only during undo.
				// Example: pointer 25000 with limit 10000 gives 35000, cut to 30000 when
				// indexLimit is 30000.
				if (maxIndex > indexLimit && indexLimit != -1) {
					maxIndex = indexLimit;
				}
				// change last field to reflect new pointer.
				queryParams.remove(queryParams.size() - 1);
				queryParams.remove(queryParams.size() - 1);
				queryParams.add(pointer);
				queryParams.add(maxIndex);
			}
			// run the query for one range of at most MAX_RESULT_LIMIT items
			int tmpPointer = runQueryMaster(baseContributor, itemType, projectArea, query, queryParams, qSvsc, reposService, visitor);

			// if we are above max index crossed the boundary for the range or if the pointer we receive is -1 (no more results for the query, but
			// we have not yet visited the last item in the database for the particular item type.. so increment the pointer and run again
			if ((tmpPointer == -1) && (maxIdInArtifactType != -1 && pointer + MAX_RESULT_LIMIT < maxIdInArtifactType)) {
				pointer = pointer + MAX_RESULT_LIMIT;
				// In a do-while, continue goes to the loop condition. The pointer is no longer -1,
				// so the loop runs again whenever gtPredicate is non-null.
				continue;
			}
			// set the pointer to the latest value
			pointer = tmpPointer;
		} while ((pointer != -1 && gtPredicate != null) || (pointer >= indexLimit && indexLimit != -1));
		return true;
	}
  
	/*
	 * Retrieves the item handles from the query provided and passes them to the ItemVisitor which is the visitor that is provided from the executors (archive, delete, undo) service
	 * @param baseContributor the base contributor specific to the item type being queried
	 * @param itemType the item type being queried
	 * @param projectArea the project area handle
	 * @param query the query object
	 * @param queryParams the parameters being passed to the query
	 * @param qSvc the query service
	 * @param reposService the repository item service
	 * @visitor the visitor will then handle the item handles (as per the implementation (delete, undo, archive...))
	 */
	private int runQueryMaster(ITrsBaseContributor baseContributor, IItemType itemType, IProjectAreaHandle projectArea,
			IItemQuery query, List<Object> queryParams, IServerQueryService qSvc, IRepositoryItemService reposService,
			ItemVisitor visitor) throws TeamRepositoryException {

		Object[] params = queryParams.toArray(new Object[queryParams.size()]);
		IItemQueryResult result = qSvc.queryItems(query, params);

		// start time for tracing
		long time = System.currentTimeMillis();

		ArchiveRestoreUtils.logTraceMessage(className
				+ "runQueryMaster -"
				+ "About to grab handles ");
		
		try {
			IItemHandle handleObj = null;
			List<IItemHandle> handlesList = new ArrayList<IItemHandle>();
			while (result.hasNext()) {
				handleObj = result.nextHandle();
				// For the particular Execution results, we organize them in batches so that we can do the extensions query once
				if (!itemType.getName().equals(IExecutionElementResult.ITEM_TYPE.getName())) {
					visitor.visit(handleObj);
				} else {
					handlesList.add(handleObj);
				}
				// if the stop signal is received, stop the processing here
				if (stop) {
					ArchiveRestoreUtils.logTraceMessage(className
							+ "runQueryMaster -" + "Stop signal detected, runQueryMaster");
					// The break leaves the remaining handles in this page unvisited. runQueryLoop
					// sees the stop flag on its next pass and returns.
					break;
				}
			}

			ArchiveRestoreUtils.logTraceMessage(className + "runQueryMaster -" + "Grab handles completed in:"
					+ (System.currentTimeMillis() - time));

			// if we are dealing with ExecutionElementResults then dont visit them, get extensions first and then handle artifact
			// get all handles and process
			if (itemType.getName().equals(IExecutionElementResult.ITEM_TYPE.getName())) {
				List<IItemHandle> stepResults = baseContributor.getSecondaryItems(handlesList.toArray(new IItemHandle[handlesList.size()]), itemType,
						projectArea, qSvsc, exploreAllConfigurations);
				for (IItemHandle step : stepResults) {
					visitor.visit(step);
				}
			}

			// handleObj holds the last handle read, which is the highest order-by value for an
			// ascending query. That value becomes the next pointer, and null (no rows) gives -1.
			IItemHandle finalItemHandle = handleObj;
			if (finalItemHandle != null) {
				return itemRetrieverService.getOrderByValueFieldForItem(finalItemHandle);
			}

		} catch (Exception e) {
			ArchiveRestoreUtils.logErrorMessage(e, "ARCHIVE_RESTORE_QUERY_ERROR", new Object[]{itemType.getName()});
		} finally {
			// The result is always closed, even after a stop or an exception.
			result.close();
		}
		return -1;
	}
	
	/**
	 * Sends a stop signal to the running exploration
	 */
	public void stopProcessing() {
		ArchiveRestoreUtils.logTraceMessage(className
				+ "stopProcessing - " + "Stop signal received");
		// A plain field write. The loops check it between items and between ranges.
		stop = true;
	}
	
	public boolean stopSignalReceived(){
		return stop;
	}

	public boolean isStopCompleted(){
		return isStopCompleted;
	}
	
	public boolean isCompleted(){
		return isCompleted;
	}
	
	public boolean undoCurrentPAInProgress(){
		return undoCurrentPAInProgress;
	}

	/**
	 * Entry point for restore from server crash... if we restore using this method, 
	 * the processing is restored to the last pointer that had been reached for the particular ItemType being processed
	 */
	public void restoreProcessingFromRestart() {
		// This is read on the next visit. It is reset after a full pass or an undo, but not after
		// a stop.
		this.restoreFromRestart = true;
	}
	 
	/*
	 * Restores pointer to last location from the last item type being iterated over when server crash or restored from failure
	 * and we are to restore from latest status. This method will iterate over the last itemtype that was being processed during the crash / stop signal
	 * @param projectArea the project area
	 * @param baseContributorMap the map of base contributors
	 * @param visitor the visitor
	 */
	private void restoreItemProcessingFromRestartForLastItemTye(IProjectAreaHandle projectArea, Map<IItemType, ITrsBaseContributor> baseContributorMap, ItemVisitor visitor)
			throws TeamRepositoryException {
		ArchiveRestoreUtils.logTraceMessage(className
				+ "restoreItemProcessingFromRestartForLastItemTye - " + "Starting restore from restart procedures.");
		IItemType currentItemType = statusHandler.getCurrentItemTypeInProgress();
		if (currentItemType != null) {
			ITrsBaseContributor baseContributor = baseContributorMap.get(currentItemType);
			visitItemsInItemType(projectArea, baseContributor, currentItemType, visitor, true);
			statusHandler.addCompletedItemTypes(currentItemType);			
		}
	}
	
	// clears the stored status information
	private void cleanupStatus(){
		ArchiveRestoreUtils.logTraceMessage(className + "cleanupStatus - CleanUp itemRetrieverStatusHandler");
		statusHandler.cleanup();
		// This also resets isStopCompleted, so a finished run after a stop no longer reports a
		// stop as completed.
		isStopCompleted = false;
		exploreAllConfigurations = false;
	}
}
