package com.ibm.rqm.common.diff;

import com.ibm.rqm.common.diff.util.ItemHandleSet;
import com.ibm.rqm.common.rest.diff.dto.DiffFactory;
import com.ibm.rqm.common.rest.diff.dto.DiffResult;
import com.ibm.rqm.common.rest.diff.dto.DiffResultItem;
import com.ibm.rqm.common.rest.diff.dto.Status;
import com.ibm.rqm.common.rest.diff.dto.StatusCode;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helper base diff handler class to make diff handler implementation easier.
 */
public abstract class AbstractItemDiffHandler<T extends IItem> extends AbstractEmfDiffer implements IDiffHandler<T> {
	
	private IItemType itemType;
	
	public void setItemType(IItemType itemType) {
		this.itemType = itemType;
	}
	
	public IItemType getItemType() {
		return this.itemType;
	}

	/**
	 * Diffs the from and to items held by the given context.
	 */
	@SuppressWarnings("unchecked")
	public DiffResult diff(DiffContext context) throws TeamRepositoryException {
		T from = (T) context.getFrom();
		T to = (T) context.getTo();
		
		return diff(from, to, context);
	}

	public DiffResult diff(T from, T to, DiffContext context) throws TeamRepositoryException {
		EObject eLeft = (EObject) from;
		EObject eRight = (EObject) to;
		
		// The compared features come from the context's item type, not from the runtime class of
		// the items, so both items must be instances of that type for diffEmf to read the
		// features.
		EClass eClass = ItemUtil.getItemEClass((ItemType)context.getItemType());
		List<EStructuralFeature> features = eClass.getEAllStructuralFeatures();
	
		// The result is created before the deleted-state check so that a deleted-item result still
		// carries the item and state ids of both sides. Both items must be non-null here.
		DiffResult result = createDiffResult(from, to);
		
		// Deleted items are never compared field by field. If both sides are deleted the result
		// reports no differences; if only one side is deleted it is marked as differing. In both
		// cases aboutToDiff, diffEmf and followUpDiff are skipped.
		if (verifyDeletedState(from,to,result,context)) return result;
	
		aboutToDiff(from, to, context);
		
		List<IDifference> differences = diffEmf(features, eLeft, eRight, context);
		context.addDifferences(differences);
		if (differences.size() > 0) {
			result.setHasDifferences(true);
		}
		
		// In minimal mode the first field difference is enough, so the follow-up diff runs only
		// when minimal is off or when the field comparison found nothing.
		boolean continueWithFollowupDiff = 
				!context.isMinimal() || !result.isHasDifferences();
		if (continueWithFollowupDiff) {
			followUpDiff(from, to, result, context);
		}
		
		return result;
	}
	
	/**
	 *  No concept of locking for Diff Handler, leave it to actual existence and state.
	 */
	public boolean isLocked(T currItem, DiffContext context, IConfiguration configuration)
			throws TeamRepositoryException {
		// Always unlocked. Lock checks are left to whether the item exists and to its state.
		return false;
	}
	
	/**
	 *  No concept of item states for Diff Handler, leave it to actual existence and state.
	 */
	public String getWorkflowState(T currItem, DiffContext context, IConfiguration configuration)
			throws TeamRepositoryException {
		// A null state means the handler does not report a workflow state.
		return null;
	}
	
	/**
	 *  No concept of targetItemState for Diff Handler, leave it to default save advisor op param.
	 */
	protected Object getSaveAdvisorOpParam(T itemHandle, String targetItemState) {
		// Returning null makes isInSaveableState skip advisor checks entirely. Subclasses that
		// need save advisors must override this.
		return null;
	}
	
	public String isInSaveableState(T workingCopy, String targetItemState)
			throws TeamRepositoryException {
		
		// With no target state, or when the subclass supplies no advisor parameter (the default
		// here), the process service is never contacted and the item counts as saveable.
		if (targetItemState == null) return null;
		
		Object saveParams = getSaveAdvisorOpParam(workingCopy, targetItemState);
		
		if (saveParams == null) return null;
		
		IProcessServerService processSvc = (IProcessServerService) getService(IProcessServerService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IProjectAreaHandle oslcProjectAreaHandle = ProcessUtil.getProjectAreaHandle(rSvc, getProcessContext(workingCopy));
		IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(oslcProjectAreaHandle, null);
		IServerProcess process = processSvc.getServerProcess(projectArea);

		String message = null;
		// fire the save advisor advise. If it fires, then the artifact would be read-only.
		IOperationReport report = process.advise(new AdvisableOperation(getSaveOperationId(), saveParams, projectArea) {
			public String[] getActions() throws TeamRepositoryException {
				return new String[] { "edit" };
			}
			
			public IOperationReport run(IBehaviorConfiguration behaviorConfiguration, IProgressMonitor monitor)
					throws TeamRepositoryException {
				return null;
			}
		});
		
		// Any non-zero severity from the save advisors is treated as blocking, and the collected
		// report text is returned; a null return means the item can be saved.
		if (report.getSeverity() != 0) {
			message = getDescriptionFromOperationReport(report);
		}
		
		return message;

	}
	
	/**
	 * Top-level infos contribute only their description, one per line. Each nested report
	 * contributes its name, but only when it has infos, followed by "summary: description" lines.
	 * For example, a nested report with two infos yields three lines.
	 */
	private String getDescriptionFromOperationReport(IOperationReport report) {
		StringBuilder description = new StringBuilder();
		for (IReportInfo rInfo : report.getInfos()) {
			description.append(rInfo.getDescription());
			description.append("\n");
		}
		
		for (IProcessReport processReport : report.getNestedReports()) {
			if (processReport.getInfos().length > 0) {
				description.append(processReport.getName());
				description.append("\n");
			}
			
			for (IReportInfo rInfo : processReport.getInfos()) {
				description.append(rInfo.getSummary());
				description.append(": ");
				description.append(rInfo.getDescription());
				description.append("\n");
			}
		}
		
		return description.toString();
	}
	
	private boolean verifyDeletedState(T currItem, T otherItem, DiffResult result, DiffContext context) throws TeamRepositoryException {
		boolean leftIsDeleted = isDeleted(currItem);
		boolean rightIsDeleted = isDeleted(otherItem);
		
		if (leftIsDeleted && rightIsDeleted) {
			// Two deleted sides count as equal: the status is INFO and hasDifferences stays false.
			setStatus(result, context ,StatusCode.INFO_LITERAL , "NO_DIFFERENCES_FOUND");//$NON-NLS-1$
			return true;
		} else if (leftIsDeleted || rightIsDeleted) {
			setStatus(result, context ,StatusCode.INFO_LITERAL , "ITEM_DELETED");//$NON-NLS-1$
			result.setHasDifferences(true);
			return true;
		}
		
		return false;
	}

	protected void setStatus(DiffResult result, DiffContext context, StatusCode code, String key) {
		// The key is resolved through the context's messages provider, so the stored message is
		// the client string and not the key.
		result.getStatus().setMessage(context.getMessagesProvider().getClientString(key));
		result.getStatus().setCode(code);
	}
	
	private DiffResult createDiffResult(T from , T to) {
		DiffFactory f = DiffFactory.eINSTANCE;
		DiffResult result = f.createDiffResult();
		Status status = f.createStatus();
		status.setCode(StatusCode.OK_LITERAL);
		result.setStatus(status);
		DiffResultItem resultFromItem = f.createDiffResultItem();
		resultFromItem.setItemId(from.getItemId());
		resultFromItem.setStateId(from.getStateId());
		DiffResultItem resultToItem = f.createDiffResultItem();
		resultToItem.setItemId(to.getItemId());
		resultToItem.setStateId(to.getStateId());
		result.setFromItem(resultFromItem);
		result.setToItem(resultToItem);
		
		return result;
	}
	
	protected void aboutToDiff(T from , T to, DiffContext context) throws TeamRepositoryException {
		// no-op
	}
	

	/**
	 * Called after {@link #aboutToDiff(IItem, IItem, DiffContext)} and after the
	 * {@link AbstractEmfDiffer#diffEmf(List, EObject, EObject, DiffContext)} has been called.
	 * If the {@link DiffContext#isMinimal()} flag has been set and {@link IDifference} elements
	 * have been detected, this method is not called.
	 * 
	 * @param diffResult The diff result that can be modified.
	 * @throws TeamRepositoryException
	 */
	protected void followUpDiff(T from, T to, DiffResult diffResult, DiffContext context) throws TeamRepositoryException {
	}

	public boolean isSectionAware() {
		return false;
	}
	
	public EObject[] mergeListSection(String sectionId,DiffContext context) throws TeamRepositoryException {
		// Only section-aware handlers support this method. This class reports false from
		// isSectionAware, so it always throws.
		throw new UnsupportedOperationException("DiffHandler doesn't support sections.");
	}

	/**
	 * Gets all the item handles in for the given query in every page
	 * @param query The query where the first column is a UUID of the item, representing the item handle.
	 * @param itemType The item type.
	 * @param positionalParams The positional parameters to pass to the query.
	 * @return The list of item handles for the given query.
	 * @throws TeamRepositoryException
	 */
	protected List<IItemHandle> getHandlesFromAllPages(IDataQuery query, IItemType itemType,
			Object... positionalParams) throws TeamRepositoryException {
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		// Results are fetched 512 rows per page. Only column 0 is read, so the query must select
		// the item UUID first.
		IDataQueryPage dataQueryPage = queryService.queryData(query, positionalParams, 512);
		
		List<IItemHandle> data = new ArrayList<IItemHandle>();
		// The loop keeps fetching pages by token until hasNext is false. An empty first page still
		// goes through the loop once and yields an empty list.
		do {
			for (int ptr = 0; ptr < dataQueryPage.getSize(); ptr++) {
				IDataRow row = dataQueryPage.getRow(ptr);
				UUID itemUUID = row.getUUID(0);
				// Handles are created without a state id, so they refer to the item itself rather
				// than a particular state.
				IItemHandle itemHandle = itemType.createItemHandle(itemUUID, null);
				data.add(itemHandle);
			}
			
			if (dataQueryPage.hasNext()) {
				dataQueryPage = (IDataQueryPage) queryService.fetchPage(dataQueryPage.getToken(),
						dataQueryPage.getNextStartPosition(), 512);
			} else {
				break;
			}
		} while (true);
		
		return data;
	}
	
	public ItemHandleSet<IItemHandle> getItemsFromConfiguration(final IProjectAreaHandle projectAreaHandle, IConfiguration config, final IConfiguration notInConfig, final Timestamp from) throws TeamRepositoryException {
		// The project-area query runs with config active, while notInConfig is passed through as
		// an exclusion filter.
		return runWithActiveConfiguration(new Callable<ItemHandleSet<IItemHandle>>() {
			public ItemHandleSet<IItemHandle> call() throws Exception {
				return new ItemHandleSet<IItemHandle>(getItemsFromProjectArea(projectAreaHandle, notInConfig, from));
			}
		},config);
	}

	public ItemHandleSet<IItemHandle> getItemsInScopeFromConfiguration(final IProjectAreaHandle projectAreaHandle, final IItemHandle parentScopingItem, final boolean directContainmentOnly, IConfiguration config, final Timestamp from) throws TeamRepositoryException {
		return runWithActiveConfiguration(new Callable<ItemHandleSet<IItemHandle>>() {
			public ItemHandleSet<IItemHandle> call() throws Exception {
				IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				// If the scoping item does not exist in the active configuration, an empty set is
				// returned instead of querying the scope.
				if(itemService.itemExists(parentScopingItem)) {
					return getItemsFromScope(projectAreaHandle, parentScopingItem, directContainmentOnly, from);
				} else {
					return new ItemHandleSet<IItemHandle>();
				}
			}
		}, config);
	}

	/**
	 * Gets all the items of a given type from the project area that do not exist in the specified configuration.
	 * @param projectAreaHandle The item handle of the project area to fetch the items from.
	 * @param notInConfig The configuration the resulting item handles must not exist in (optional).
	 * @param from The timestamp from which results are fetched (optional).
	 * @return The item handles for the given arguments.
	 * @throws TeamRepositoryException
	 */
	abstract public ItemHandleSet<IItemHandle> getItemsFromProjectArea(IProjectAreaHandle projectAreaHandle, IConfiguration notInConfig, Timestamp from)
			throws TeamRepositoryException;


	/**
	 * Gets all the items of a given type from a scoping item in the project area.
	 * @param projectAreaHandle The item handle of the project area to fetch the items from.
	 * @param scopingItem Get the items from this parent scoping item
	 * @param directContainmentOnly Get the items that are directly linked to the parent scoping item or indirectly linked (through other entities which are directly linked to the parent scoping item)
	 * @param from The timestamp from which results are fetched (optional).
	 * @return The item handles for the given arguments.
	 * @throws TeamRepositoryException
	 */
	abstract public ItemHandleSet<IItemHandle> getItemsFromScope(IProjectAreaHandle projectAreaHandle, IItemHandle scopingItem, boolean directContainmentOnly, Timestamp from)
			throws TeamRepositoryException;

	public DiffMessagesProvider getDiffMessagesProvider() {
		return new DiffMessagesProvider(getMessagesClass(), getItemType());
	}

	public IItem saveItem(final IItem workingCopy, IConfiguration configuration) throws TeamRepositoryException {
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		return runWithActiveConfiguration(new Callable<IItem>() {
			@Override
			public IItem call() throws Exception {
				// The save happens with the given configuration active, so the new state is
				// written into that configuration. The item must be an IManagedItem, or the cast
				// fails.
				return itemService.saveItem((IManagedItem) workingCopy);
			}
		},configuration);
	}

	public void saveItems(final List<IItem> items,IConfiguration configuration) throws TeamRepositoryException {
		runWithActiveConfiguration(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				saveItems(items);
				return null;
			}			
		},configuration);
	}
	
	/**
	 * Items are saved one at a time in list order with no rollback, so an exception partway
	 * through leaves the earlier items saved.
	 */
	public void saveItems(List<IItem> items) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (IItem it : items) {
			itemService.saveItem((IManagedItem) it);
		}
	}
	
	/**
	 * Get the attributes for which merge should perform recursive merge for all the references
	 * listed in it, typically this would contain containment references
	 * 
	 * @return the references to merge recursively
	 */
	public List<EReference> getModelledReferencesForMerge() {
		return Collections.emptyList();
	}

	/**
	 * Returns the non modelled references from this
	 * item which need to be merged.
	 * If {@link #isSectionAware} of the merge handler responsible for the returned references returns 
	 * false it will be merged completely.
	 * 
	 * @param config
	 * 
	 * @return the references to merge, empty by default
	 */
	public List<IItemHandle> getNonModelledReferencesForMerge(IItem item,
			IConfiguration config, boolean forRestore) throws TeamRepositoryException {
		return Collections.emptyList();
	}
	
	/**
	 * Returns the dependencies that need to be restored along the current
	 * item.
	 * @param rootItemHandle
	 * @param projectArea
	 *            
	 * @return the dependencies, empty by default
	 */
	public List<? extends IItemHandle> getRestoreDependencies(IItemHandle rootItemHandle, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		return Collections.emptyList();
	}
	
	/**
	 * This overload is final. Subclasses override the two-argument form, and this wrapper makes it
	 * run with the given configuration active.
	 */
	public final List<? extends IItemHandle> getRestoreDependencies(final IItemHandle rootItemHandle,
			final IConfiguration configuration, final IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return runWithActiveConfiguration(new Callable<List<? extends IItemHandle>>() {
			@Override
			public List<? extends IItemHandle> call() throws Exception {
				return getRestoreDependencies(rootItemHandle, projectArea);
			}
		}, configuration);
	}

	public void removeReference(IItemHandle parentHandle, IItemHandle currentHandle) throws TeamRepositoryException {
		// noop
	}

	public void cleanUpRemnants(IItemHandle rootItemHandle, IConfiguration configuration) throws TeamRepositoryException {
		// noop
	}

	@Override
	public String checkArtifactConstraintViolationInTarget(IItemHandle item, IProjectAreaHandle targetProjectArea,
			IConfiguration itemConfig, IConfiguration targetConfig) throws TeamRepositoryException {
		return null;
	}
	
	public IItemHandle incrementVersionOnRootItem(IItemHandle rootItemHandle) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItem item = rSvc.fetchItem(rootItemHandle, IRepositoryItemService.COMPLETE);
		IItem workingCopy = item.getWorkingCopy();
		// The root item is fetched completely and saved unchanged from a working copy. The save
		// itself produces the new state, and the handle returned is the saved one.
		return rSvc.saveItemInTxn(workingCopy);
	}

}
