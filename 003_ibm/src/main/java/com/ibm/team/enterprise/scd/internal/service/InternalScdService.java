/*
 * Stores, loads, prunes and deletes the items behind scanned source code data: file source code
 * data with their dependencies, nested complex attributes and extended items, plus stream and
 * component directories, scan results, scan requests and scan configurations. Loading goes through
 * fetchComplete, which swaps handles for full items level by level; saving walks the same graph
 * bottom-up inside one transaction runnable, so each parent is saved only after its children. The
 * cleanup jobs are result pruning, removal of items with dangling references and collection of
 * unused build baselines; the pruner shares a cancel flag that it checks between its steps. Lazily
 * built static item queries are reused with positional UUID arguments, and the service fields are
 * only usable after activate has run.
 */
package com.ibm.team.enterprise.scd.internal.service;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.jfs.commons.ResourceUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.metadata.query.common.IMetadataQuery;
import com.ibm.team.enterprise.metadata.scanner.common.service.IExtendedItemService;
import com.ibm.team.enterprise.scd.common.AssertHelper;
import com.ibm.team.enterprise.scd.common.model.IComplexAttribute;
import com.ibm.team.enterprise.scd.common.model.IComplexAttributeHandle;
import com.ibm.team.enterprise.scd.common.model.IComponentDirectory;
import com.ibm.team.enterprise.scd.common.model.IComponentDirectoryHandle;
import com.ibm.team.enterprise.scd.common.model.IDependency;
import com.ibm.team.enterprise.scd.common.model.IDependencyHandle;
import com.ibm.team.enterprise.scd.common.model.IExtendedItem;
import com.ibm.team.enterprise.scd.common.model.IFileSourceCodeData;
import com.ibm.team.enterprise.scd.common.model.IFileSourceCodeDataHandle;
import com.ibm.team.enterprise.scd.common.model.ISCDExtensibleItem;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.common.model.IScanConfigurationHandle;
import com.ibm.team.enterprise.scd.common.model.IScanRequest;
import com.ibm.team.enterprise.scd.common.model.IScanRequestHandle;
import com.ibm.team.enterprise.scd.common.model.IScanResult;
import com.ibm.team.enterprise.scd.common.model.IScanResultHandle;
import com.ibm.team.enterprise.scd.common.model.IScanResultPruningPolicy;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectory;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectoryHandle;
import com.ibm.team.enterprise.scd.common.model.ScanState;
import com.ibm.team.enterprise.scd.common.model.ScanStatus;
import com.ibm.team.enterprise.scd.common.query.util.IScdQueryPage;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.enterprise.scd.internal.common.model.ComponentDirectory;
import com.ibm.team.enterprise.scd.internal.common.model.StreamDirectory;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseComponentDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseFileSourceCodeDataQueryModel;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseStreamDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.service.helper.ScdQueryBuilder;
import com.ibm.team.enterprise.scd.internal.service.helper.ScdQueryPage;
import com.ibm.team.enterprise.scd.internal.service.logging.IScanLog;
import com.ibm.team.enterprise.scd.internal.service.nls.Messages;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * The SCD internal service
 * 
 */
@SuppressWarnings("nls")
public class InternalScdService extends AbstractScdService implements IInternalScdService {
	/**
	 * Looked up in activate; null until then, so every query, SCM and scan configuration call
	 * below needs activation first.
	 */
	private IScdQueryService scdQueryService;
	private IQueryService queryService;
	private IScmService scmService;
	/**
	 * Set by cancelScanResultPrunerTask and read before each pruning step; nothing in this class
	 * clears it, so once set every later pruneAllScanResults or pruneScanResults call throws
	 * OperationCanceledException at its first check.
	 */
	private final AtomicBoolean isPrunerTaskCancelled = new AtomicBoolean(false);
	
	/**
	 * magic Constants
	 */
    public static final UUID USER_ADDED_DATA_SCANCONFIG = UUID.valueOf("_SKX6kOX6EeW2L4CafqcAbA");
    /**
     * Fixed ids that getUserAddedDataStreamDirectory, getUserAddedDataComponentDirectory and
     * getUserAddedData use as the scan configuration id and the component key for data added by
     * users.
     */
    public static final UUID USER_ADDED_DATA_COMPONENT = UUID.valueOf("_SmqN8OX6EeW2L4CafqcAbA");

	/**
	 * SCD item query
	 */
	private static IItemQuery FileSCDQueryForCD;
	/**
	 * Query caches: each stays null until its static getter first builds it, and the same query
	 * object is then returned on every call and run with fresh positional arguments.
	 */
	private static IItemQuery FileSCDQuery;
	private static IItemQuery CDQuery;
	private static IItemQuery SDQuery;
	private static IItemQuery SDQueryNoBR;
	
	@Override
	protected void activate() {
		// The base activation runs first; the service lookups below come after it.
		super.activate();
		scdQueryService = getService(IScdQueryService.class);
		queryService = getService(IQueryService.class);
		scmService = getService(IScmService.class);
	}

	/**
	 * This is a deletion of scan results without processing the linked source code data first.
	 * The purpose of this is to be able to deleted obsolete scan results, as they are discards anyway.
	 */
	@Override
	public void deleteScanResultWithoutProcess(IScanResultHandle scanResultHandle)
			throws TeamRepositoryException {
		// Rejects a null handle before anything is deleted.
		AssertHelper.validateParam(scanResultHandle, "scanResultHandle");

		// Only the scan result item is removed; linked source code data is neither visited nor
		// changed.
		repositoryItemService.deleteItem(scanResultHandle);
	}

	@Override
	public void pruneAllScanResults() throws TeamRepositoryException {
		enter("pruneAllScanResults");
		
		// Checked only once here; later checks happen inside pruneScanResults for each
		// configuration.
		if (isScanResultPrunerTaskCancelled()) {
			throw new OperationCanceledException();
		}
		
		IScanConfiguration[] scanConfigurations = scdQueryService.getAllScanConfigurations();
		debug("Number of scan configurations found: " + scanConfigurations.length);
		for (IScanConfiguration scanConfiguration : scanConfigurations) {
			try {
				// A TeamRepositoryException from one configuration is logged and the loop moves
				// on, but an OperationCanceledException is unchecked, passes through the catch and
				// ends the whole loop without reaching exit.
				pruneScanResults(scanConfiguration);
			} catch (TeamRepositoryException e) {
				error(NLS.bind(Messages.getCommonString("InternalScdService_ERROR_PRUNING_SCAN_RESULT"), scanConfiguration.getItemId()), e);
			}
		}
		
		exit("pruneAllScanResults");
	}

	@Override
	public void pruneScanResults(IScanConfigurationHandle scanConfigurationHandle)
			throws TeamRepositoryException {
		enter("pruneScanResults");
		
		if (isScanResultPrunerTaskCancelled()) {
			throw new OperationCanceledException();
		}
		
		IScanConfiguration scanConfiguration = null;
		try {
			// A configuration that no longer exists throws ItemNotFoundException; it is swallowed
			// so the null check below ends the call quietly.
			scanConfiguration = (IScanConfiguration) repositoryItemService.fetchItem(scanConfigurationHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			// The scan configuration does not exist anymore, so we shouldn't prune the results linked to it either.
		}
		
		if (scanConfiguration == null) {
			debug("Cannot prune scan results for " + scanConfigurationHandle + " because the scan configuration does not exist");
			return;
		}
		
		// The cancel flag is checked again between each expensive step so a cancelled task stops
		// before the next query or delete.
		if (isScanResultPrunerTaskCancelled()) {
			throw new OperationCanceledException();
		}
		
		// Only COMPLETED results are considered. The keep counts in getPruningCandidates are spent
		// on the first entries of this array, so its order decides which results survive.
		IScanResult[] scanResults = scdQueryService.queryAllScanResultsInDsc(scanConfigurationHandle, ScanState.COMPLETED, null);
		
		if (scanResults.length == 0) {
			debug("No scan results to be pruned for scan configuration " + scanConfiguration.getItemId());
			return;
		}

		if (isScanResultPrunerTaskCancelled()) {
			throw new OperationCanceledException();
		}
		
		IScanResultPruningPolicy pruningPolicy = scanConfiguration.getScanResultPruningPolicy();
		
		IScanResult[] pruningScanResults = getPruningCandidates(scanResults, pruningPolicy);
		
		// No cancel check runs inside this loop; once candidates are chosen, all of them are
		// deleted.
		for (IScanResult pruningScanResult : pruningScanResults) {
			deleteScanResultWithoutProcess(pruningScanResult);
		}
		
		exit("pruneScanResults");
	}
		
	/**
	 * Iterate the {@link IScanResult}'s and find the scan results that should be pruned.
	 * This will be all scan results that exceeds the maximum number of scan results to 
	 * keep as defined in the {@link IScanResultPruningPolicy}, ordered from latest to earliest 
	 * (by creation date).
	 * 
	 * @param allScanResults
	 * @param pruningPolicy
	 * @return An array containing the {@link IScanResult}'s that needs to be pruned.
	 */
	private IScanResult[] getPruningCandidates(IScanResult[] allScanResults,
			IScanResultPruningPolicy pruningPolicy) {		
		// Counters are decremented as results are kept; when all three reach zero the loop stops
		// and the rest are taken wholesale.
		int successToKeep = pruningPolicy.getSuccessfulResultsToKeep();
		int failedToKeep = pruningPolicy.getFailedResultsToKeep();
		int warningToKeep = pruningPolicy.getWarningResultsToKeep();
		List<IScanResult> candidateList = new ArrayList<IScanResult>();
		
		int maxResultSize = allScanResults.length;
		int i;
		// Example: keep OK=2, ERROR=1, WARNING=0 and statuses [OK, ERROR, OK, OK, WARNING, ERROR].
		// Index 0 keeps OK (2 to 1), 1 keeps ERROR (1 to 0), 2 keeps OK (1 to 0); all counters are
		// now zero so the loop exits with i=3 and indexes 3 to 5 become candidates. With all
		// counters zero at the start the loop never runs and every result is a candidate.
		for (i = 0; i < maxResultSize && (successToKeep > 0 || failedToKeep > 0 || warningToKeep > 0); i++) {
			IScanResult scanResult = allScanResults[i];
			// A status other than OK, ERROR or WARNING is neither kept nor added while the loop
			// runs, but it is added if it falls in the tail copied below.
			if (scanResult.getStatus() == ScanStatus.OK) {
				if (successToKeep > 0) {
					successToKeep--;
				} else {
					candidateList.add(scanResult);
				}
			} else if (scanResult.getStatus() == ScanStatus.ERROR) {
				if (failedToKeep > 0) {
					failedToKeep--;
				} else {
					candidateList.add(scanResult);
				}
			} else if (scanResult.getStatus() == ScanStatus.WARNING){
				if (warningToKeep > 0) {
					warningToKeep--;
				} else {
					candidateList.add(scanResult);
				}
			}
		}
		
		// add the remaining scan results
		if (i < maxResultSize) {
			// i is where the loop stopped; when it reached the array length nothing is appended.
			int remainingSize = maxResultSize - i;
			IScanResult[] remainingScanResults = new IScanResult[remainingSize];
			System.arraycopy(allScanResults, i, remainingScanResults, 0, remainingSize);
			Collections.addAll(candidateList, remainingScanResults);
		}
		
		return candidateList.toArray(new IScanResult[candidateList.size()]);
	}

	@Override
	public IScanResult saveScanResult(IScanResult scanResult)
			throws TeamRepositoryException {
		return (IScanResult) repositoryItemService.saveItem(scanResult);
	}

	@Override
	public IScanRequest saveScanRequest(IScanRequest scanRequest)
			throws TeamRepositoryException {
		return (IScanRequest) repositoryItemService.saveItem(scanRequest);
	}

	@Override
	public void deleteScanRequest(IScanRequestHandle scanRequest)
			throws TeamRepositoryException {
		repositoryItemService.deleteItem(scanRequest);
	}

	@Override
	public IScanConfiguration saveScanConfigurationWithoutProcess(
			IScanConfiguration scanConfiguration)
			throws TeamRepositoryException {
		// Saves only the configuration item; no related resource or stream property is touched,
		// unlike the deletion counterpart below.
		return (IScanConfiguration) repositoryItemService.saveItem(scanConfiguration);
	}

	@Override
	public void cancelScanResultPrunerTask() {
		// Only ever flips false to true; repeated calls leave it set.
		isPrunerTaskCancelled.compareAndSet(false, true);
	}

	private boolean isScanResultPrunerTaskCancelled() {
		return isPrunerTaskCancelled.get();
	}

	@Override
	public void deleteScanResultsWithDanglingReferences() throws TeamRepositoryException {
		enter("deleteObsoleteScanResults");
		
		// Handles come from one query call with the argument 500, and each is deleted without
		// processing linked data. Trace entries use the label deleteObsoleteScanResults rather
		// than the method name.
		IScanResultHandle[] scanResultHandles = scdQueryService.queryScanResultsWithDanglingReferences(500);
		debug("Found " + scanResultHandles.length + " scan results with dangling references to be deleted");
		
		for (IScanResultHandle scanResultHandle : scanResultHandles) {
			deleteScanResultWithoutProcess(scanResultHandle);
		}

		exit("deleteObsoleteScanResults");
		
	}

	@Override
	public void deleteScanRequestsWithDanglingReferences() throws TeamRepositoryException {
		enter("deleteScanRequestsWithDanglingReferences");
		
		// Same pattern as for scan results: one query call with the argument 500, then one plain
		// item delete per request.
		IScanRequestHandle[] scanRequestHandles = scdQueryService.queryScanRequestsWithDanglingReferences(500);
		debug("Found " + scanRequestHandles.length + " scan requests with dangling references to be deleted");
		
		for (IScanRequestHandle scanRequestHandle : scanRequestHandles) {
			deleteScanRequest(scanRequestHandle);
		}
		
		exit("deleteScanRequestsWithDanglingReferences");
		
	}

	@Override
	public boolean isScanCompleted(IScanResultHandle scanResultHandle)
			throws TeamRepositoryException {
		try {
			// Both COMPLETED and CANCELLED count as stopped; any other state returns false.
			IScanResult scanResult = (IScanResult) repositoryItemService.fetchItem(scanResultHandle, IRepositoryItemService.COMPLETE);
			
			// if the state is completed or canceled, it has stopped running.
			if (scanResult.getState() == ScanState.COMPLETED || scanResult.getState() == ScanState.CANCELLED) {
				return true;
			} else {
				return false;
			}
		} catch (ItemNotFoundException e) {
			// the scan result no longer exists, so assume the scan finished.
			log.error(NLS.bind(Messages.getCommonString("InternalScdService_ERROR_CHECK_SCAN_RESULT"), scanResultHandle.getItemId()));
			// A missing result is logged as an error but reported as finished, so callers do not
			// wait on an item that is gone.
			return true;
		}
	}
	
	@Override
	public void deleteDanglingScanWorkspaces() throws TeamRepositoryException {
		enter("deleteDanglingWorkspaces");

		IWorkspaceHandle[] workspaces = scdQueryService.queryDanglingScanWorkspaces();
		for (IWorkspaceHandle workspace : workspaces) {
			// Every workspace returned by the query is deleted, one SCM call each.
			scmService.deleteWorkspace(workspace, null, null);
		}
		exit("deleteDanglingWorkspaces");
	}

	@SuppressWarnings("boxing")
	@Override
	public IFileSourceCodeData getSourceCodeData(IWorkspaceHandle workspaceHandle,
			IComponentHandle componentHandle, IVersionableHandle versionableHandle)
			throws TeamRepositoryException {
		AssertHelper.validateParam(workspaceHandle, "workspaceHandle");
		AssertHelper.validateParam(componentHandle, "componentHandle");
		AssertHelper.validateParam(versionableHandle, "versionableHandle");

		// Arguments follow the order of the newUUIDArg calls in getFileSCD: file id, component id
		// as the component directory key, then stream id. Only stream directories with no build
		// definition and no build result match.
		IItemQueryPage results = getQueryService().queryItems(getFileSCD(),new Object[]{versionableHandle.getItemId(), componentHandle.getItemId(), workspaceHandle.getItemId()}, 512);

		// Exactly one match is fetched in full, none returns null, and more than one is treated as
		// an inconsistent repository and throws.
		if (results.getItemHandles().size() == 1) {
			return fetchComplete((IFileSourceCodeDataHandle)results.getItemHandles().get(0));
		} else if (results.getItemHandles().isEmpty()) {
			return null;
		}
		throw new TeamRepositoryException("Illegal Server State, conflicting handles for given values");
	}

	@Override
	public IFileSourceCodeData fetchComplete(IFileSourceCodeDataHandle fileSourceCodeDataHandle) throws TeamRepositoryException {
		// Fetch the fileSourceCodeData complete
		IFileSourceCodeData scd = (IFileSourceCodeData) getRepositoryItemService().fetchItem(fileSourceCodeDataHandle, IRepositoryItemService.COMPLETE);

		// Items with no dependencies, no complex attributes and no extended item are returned as
		// fetched, still protected.
		if (scd.getDependencies().isEmpty() && scd.getComplexAttributes().isEmpty() && scd.getExtendedItem() == null) {
			// so it just a simple file without dependencies or complex attributes
			return scd;
		}

		// The item is unprotected so its lists can be rewritten in place, replacing handles with
		// full items; it is protected again before returning.
		ItemUtil.unprotect((ItemHandle) scd);

		// All dependencies are fetched in one batch; the loop writes items[i] back to index i, so
		// it relies on the returned array matching the order of the handle list.
		IItem[] items = Utils.getItemsFromRepository(getRepositoryItemService(), scd.getDependencies().toArray(new IDependencyHandle[0]),
				IRepositoryItemService.COMPLETE);
		for (int i = 0; i < items.length; i++) {
			IDependency d = (IDependency) items[i];
			// Both branches fetch the extended item; fetchComplexTypes also returns at once for an
			// empty list, so the split only skips that call.
			if (!d.getComplexAttributes().isEmpty()) {
				ItemUtil.unprotect((ItemHandle) d);
				fetchComplexTypes(d);
				fetchExtendedItem(d);
				ItemUtil.protect((ItemHandle) d);
			} else {
				ItemUtil.unprotect((ItemHandle) d);
				fetchExtendedItem(d);
				ItemUtil.protect((ItemHandle) d);
			}
			// The full dependency replaces its handle in the list, which works because the item
			// type is itself a handle.
			scd.getDependencies().set(i, (IDependencyHandle) d);
		}

		// The caller must have unprotected the item, because fetchComplexTypes rewrites its
		// attribute list in place.
		fetchComplexTypes(scd);
		fetchExtendedItem(scd);
		ItemUtil.protect((ItemHandle) scd);
		

		return scd;
	}

	protected void fetchExtendedItem(IExtendedItem item) throws TeamRepositoryException {
		if (item.getExtendedItem() == null){
			return;
		}
		// The handle is swapped for the complete item; a null extended item is left as it is.
		item.setExtendedItem(getRepositoryItemService().fetchItem(item.getExtendedItem(), IRepositoryItemService.COMPLETE));		
	}

	/**
	 * Recursive call for retrieving the nested complexTypes without knowing the depth of such complexTypes
	 * @param item
	 * @throws TeamRepositoryException
	 */
	protected  void fetchComplexTypes(ISCDExtensibleItem item) throws TeamRepositoryException{
		// The item passed in must already be unprotected; nested attributes are unprotected here
		// before recursing into them.
		if (item.getComplexAttributes().isEmpty())
			return;
		// One batch fetch per nesting level; depth is limited only by the stored data.
		IItem[] items = Utils.getItemsFromRepository(getRepositoryItemService(), item.getComplexAttributes().toArray(new IComplexAttributeHandle[0]),
				IRepositoryItemService.COMPLETE);
		for (int i =0 ; i< items.length ; i++){
			IComplexAttribute c = (IComplexAttribute) items[i];
			if (!c.getComplexAttributes().isEmpty()){
				ItemUtil.unprotect((ItemHandle) c);
				fetchComplexTypes(c);
				ItemUtil.protect((ItemHandle) c);
			}
			// Each position is replaced by its fetched attribute, so index order between handles
			// and fetched items must match.
			item.getComplexAttributes().set(i, (IComplexAttributeHandle) c);
		}
	}

	@Override
	public IFileSourceCodeDataHandle saveFileSourceCodeData(final IFileSourceCodeData scd)
			throws TeamRepositoryException {


		// All saves below use saveItemInTxn inside this one runnable, so they share the
		// transaction opened here, and any exception thrown inside propagates out of this call.
		final IFileSourceCodeDataHandle scdh = (IFileSourceCodeDataHandle) getTransactionService().runInTransaction(false, 
		new ITransactionRunnable<IFileSourceCodeDataHandle>() {
			@Override
			public IFileSourceCodeDataHandle run() throws TeamRepositoryException {
				// Only dependencies carrying full state that are new or working copies are saved;
				// plain handles to stored dependencies are kept unchanged.
				for (int i = 0; i < scd.getDependencies().size(); i++) {
					IDependencyHandle d = scd.getDependencies().get(i);
					if (d.hasFullState() && (((IDependency)d).isWorkingCopy() || ((IDependency)d).isNewItem())) {
						// Children go first: nested complex attributes and the extended item are
						// saved so the dependency stores their saved handles.
						saveComplexTypes((IDependency) d);
						saveExtendedItem((IDependency) d);
						// The saved handle replaces the full item at the same index, so the list
						// ends up holding only handles.
						scd.getDependencies().set(i, (IDependencyHandle) getRepositoryItemService().saveItemInTxn(d.getFullState()));
					}
				}

				// call after saving all dependencies (which removes the new and working copy flags!)
				saveComplexTypes(scd);
				// The extended item is saved only if it is a working copy.
				saveExtendedItem(scd);

				//In the end, save the file source code data with all new dependencies
				return (IFileSourceCodeDataHandle) getRepositoryItemService().saveItemInTxn(scd);
			}
		});
		return scdh;
	}
	
	@Override
	public IFileSourceCodeDataHandle saveFileSourceCodeDataFaultTolerant(final IFileSourceCodeData scd, final Object logger)
		throws TeamRepositoryException 
	{
		// Same save order as saveFileSourceCodeData, but a failing dependency save is dropped
		// instead of failing the whole call.
		final IFileSourceCodeDataHandle scdh = (IFileSourceCodeDataHandle) getTransactionService().runInTransaction(false, 
		new ITransactionRunnable<IFileSourceCodeDataHandle>() {
			@Override
			public IFileSourceCodeDataHandle run() throws TeamRepositoryException {
				for (int i = 0; i < scd.getDependencies().size(); i++) {
					IDependencyHandle d = scd.getDependencies().get(i);
					if (d.hasFullState() && (((IDependency)d).isWorkingCopy() || ((IDependency)d).isNewItem())) {
						saveComplexTypes((IDependency) d);
						saveExtendedItem((IDependency) d);
						try {
							// Only this save is guarded; failures in saveComplexTypes or
							// saveExtendedItem above still propagate. Attributes and the extended
							// item of a dependency that then fails here have already been saved.
							scd.getDependencies().set(i, (IDependencyHandle) getRepositoryItemService().saveItemInTxn(d.getFullState()));
						} catch (Exception e) {
							/**
							 *  Remove the dependency that could not be saved and continue with the rest of the parts.
							 */
							logWithUnknownLogger(logger, "Removed dependency "+(i+1)+" from source code data because "+e.getMessage());
							// i is decremented so that after the loop increment it points at the
							// element that shifted into this slot. Example: three dependencies and
							// index 1 fails: it is removed, i goes 1 to 0 to 1, and the former
							// index 2 is saved next; the log says dependency 2.
							scd.getDependencies().remove(i--);
						}
					}
				}

				// call after saving all dependencies (which removes the new and working copy flags!)
				saveComplexTypes(scd);
				// This parent save, and the attribute and extended item saves before it, are not
				// guarded.
				saveExtendedItem(scd);

				//In the end, save the file source code data with all new dependencies
				return (IFileSourceCodeDataHandle) getRepositoryItemService().saveItemInTxn(scd);
			}
		});
		return scdh;
	}
	/**
	 * Accepts any of several logging types because callers pass different loggers; a logger of any
	 * other type makes the message silently dropped.
	 */
	protected void logWithUnknownLogger(Object logger, String message) {
		if (logger == null) {
			// Without a logger the message goes to this service's own log at debug level.
			log.debug(message);
		}
		else if (logger instanceof IScanLog) {
			((IScanLog)logger).debug(message);
		}
		else if (logger instanceof EnterpriseLog) {
			((EnterpriseLog)logger).debug(message);
		}
		else if (logger instanceof Log) {
			((Log)logger).debug(message);
		}
		else if (logger instanceof ILog) {
			// ILog takes a status, so the message is wrapped as an INFO status under the service's
			// bundle id.
			IStatus s = new Status(IStatus.INFO, "com.ibm.team.enterprise.scd.service", message);
			((ILog)logger).log(s);
		}
	}

	/**
	 * Recursive call for persisting the nested complexTypes without knowing the depth of such complexTypes
	 * @param item
	 * @throws TeamRepositoryException 
	 */
	protected void saveComplexTypes(ISCDExtensibleItem item) throws TeamRepositoryException {
		// Depth first: nested attributes are saved before their parent so the parent list holds
		// saved handles when the parent itself is saved.
		for (int i = 0; i < item.getComplexAttributes().size(); i++) {
			IComplexAttributeHandle c = item.getComplexAttributes().get(i);
			// Attributes that are neither new nor working copies are skipped along with all their
			// children, which are not visited.
			if (c.hasFullState() && (((IComplexAttribute)c).isWorkingCopy() || ((IComplexAttribute)c).isNewItem())) {
				saveComplexTypes((IComplexAttribute) c);
				// The handle returned by the save replaces the full item at the same index.
				item.getComplexAttributes().set(i, (IComplexAttributeHandle) getRepositoryItemService().saveItemInTxn(c.getFullState()));
			}
		}
	}
	

	/**
	 * Persists the ExtendedItem of the given item if it is a working copy
	 * @param item
	 * @throws TeamRepositoryException 
	 */
	private void saveExtendedItem(IExtendedItem item) throws TeamRepositoryException {
		// Only a working copy with full state is saved, through the extended item service; the
		// item then holds the handle that service returns.
		if (item.getExtendedItem() != null && item.getExtendedItem().hasFullState() && item.getExtendedItem().getFullState().isWorkingCopy()) {
			item.setExtendedItem(((IExtendedItemService)getService(IExtendedItemService.class)).save(item.getExtendedItem().getFullState()));
		}
	}

	@SuppressWarnings("boxing")
	@Override
	public List<IStreamDirectoryHandle> getUnusedBuildBaselines() throws TeamRepositoryException {
		// Builds a map from build definition to build result to stream directories, keeps the
		// baselines of the latest successful and in-progress results of each definition, and
		// returns the stream directories of every other result.
		enter("getUnusedBuildBaselines");

		//Final list of Baselines to be deleted
		List<IStreamDirectoryHandle> baselines = new ArrayList<IStreamDirectoryHandle>();

		//Query all build definitions in CCM that have SCD baselines
		Map<UUID , Map<UUID, List<IStreamDirectoryHandle>>> buildDefMaps = queryBuildDefinitionWithScdBaseline();
		debug("Number of build definitions found containing SCD"+"baselines: " + buildDefMaps.entrySet().size());

		//Query all build definitions and build results in CCM that have SCD baselines
		IBuildDefinitionHandle[] buildDefinitionHandles = new IBuildDefinitionHandle[buildDefMaps.entrySet().size()];
		int buildDefIndex = 0;
		for (Map.Entry<UUID, Map<UUID, List<IStreamDirectoryHandle>>> bd : buildDefMaps.entrySet()) {
			// Handles are made from the map keys without fetching so all definitions can be
			// fetched in one batch below.
			buildDefinitionHandles[buildDefIndex++] = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(bd.getKey(), null);
		}
		
		IItem[] buildDefinitionsItems = Utils.getItemsFromRepository(repositoryItemService, buildDefinitionHandles, IRepositoryItemService.COMPLETE);

		//Start iterating over build definitions found
		for (IItem buildDefinition : buildDefinitionsItems) {
			// Null entries are skipped, so stream directories grouped under them are not added to
			// the returned list.
			if (buildDefinition != null) {
				debug("Start cleaning up the SCD baselines for build definition: " + ((IBuildDefinition) buildDefinition).getId());
				Set<UUID> keepBuildResults = getBuildResultsWithBaselineToKeep((IBuildDefinition) buildDefinition);
				debug("Number of build results that we need to keep their baselines: "+ keepBuildResults.size());
				// The fetched definition's id is a key of buildDefMaps, so this lookup finds its
				// inner map.
				debug("Number of build result with baselines found: " + buildDefMaps.get(buildDefinition.getItemId()).entrySet().size());

				//iterate over the build results found and delete any scd baseline assosiated with these build results
				
				if (buildDefMaps.get(buildDefinition.getItemId()).entrySet().size() > 0) {
					IBuildResultHandle[] buildResultHandles = new IBuildResultHandle[buildDefMaps.get(buildDefinition.getItemId()).entrySet().size()];
					int buildResultIndex = 0;
					for (Map.Entry<UUID, List<IStreamDirectoryHandle>> br : buildDefMaps.get(buildDefinition.getItemId()).entrySet()) {
						buildResultHandles[buildResultIndex++] = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(br.getKey(), null);
					}
					
					IItem[] buildResultItems = Utils.getItemsFromRepository(repositoryItemService, buildResultHandles, IRepositoryItemService.COMPLETE);
					// j indexes both the handle array and the fetched array, relying on the batch
					// fetch keeping handle order.
					for (int j = 0; j < buildResultHandles.length; j++) {
						IBuildResult buildResult = (IBuildResult) buildResultItems[j];
						// A null fetch result means every stream directory recorded for that build
						// result is returned for deletion.
						if (buildResult == null) {
							debug("SCD baseline(s) associated with build result "+ buildResultHandles[j].getItemId().getUuidValue() +" is considered for deletion because its build result has been deleted");
							baselines.addAll(buildDefMaps.get(buildDefinition.getItemId()).get(buildResultHandles[j].getItemId()));
						} else if (!keepBuildResults.contains(buildResult.getItemId())) {
							debug("SCD baseline(s) associated with build result "+buildResult.getLabel() +" is considered for deletion");
							baselines.addAll(buildDefMaps.get(buildDefinition.getItemId()).get(buildResultHandles[j].getItemId()));
						}
					}
				}
			}
		}
		exit("getUnusedBuildBaselines");
		return baselines;
	}

	/**
	 * Identify the LATEST successful build result and any IN-PROGRESS build results on CCM. We want to keep
	 * their related scd baselines. After determining those build results, they are stored into a set that
	 * will be used later.
	 * @param buildDefinitionHandle
	 * @return
	 * @throws TeamRepositoryException 
	 */
	private Set<UUID> getBuildResultsWithBaselineToKeep(IBuildDefinitionHandle buildDefinitionHandle) throws TeamRepositoryException {
		enter("getBuildResultsWithBaselineToKeep");
		Set<UUID> buildResultHandles = new HashSet<UUID>();

		// A local lookup shadows the queryService field of the same name.
		IQueryService queryService = getService(IQueryService.class);

		// get  Last Successful baseline 
		IBuildResult lastSuccessTeamBuildResult = ScdServiceUtil.getLastSuccessfulTeamBuildResult(buildDefinitionHandle, queryService, repositoryItemService, getService(ITeamBuildService.class), getService(IContentService.class));
		if (lastSuccessTeamBuildResult != null) {
			buildResultHandles.add(lastSuccessTeamBuildResult.getItemId());
		}

		// get In-progress build results
		List<IBuildResult> buildResults = ScdServiceUtil.getInProgressBuildResults(buildDefinitionHandle, queryService, repositoryItemService);
		// Ids go into a set, so a result that is both last successful and in progress is counted
		// once.
		for (IBuildResult br : buildResults) {
			buildResultHandles.add(br.getItemId());
		}
		debug("Found number of build results that we need to keep their baselines: " + buildResultHandles.size());
		exit("getBuildResultsWithBaselineToKeep");
		return buildResultHandles;
	}

	/**
	 * Query all build definitions on CCM that have SCD baselines. Return all stream directories that
	 * have build definition or build results.
	 * @return
	 * @throws TeamRepositoryException 
	 */
	@SuppressWarnings("boxing")
	private Map<UUID, Map<UUID, List<IStreamDirectoryHandle>>> queryBuildDefinitionWithScdBaseline() throws TeamRepositoryException {
		enter("queryBuildDefinitionWithScdBaseline");
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;

		IDataQuery q = (IDataQuery) IDataQuery.FACTORY.newInstance(root);
		// Only stream directories linked to a build definition are read; the build result id is
		// not filtered and may be null.
		q.filter(root.buildDefinition().itemId()._isNull()._not());
		// Column order matters: the two select calls give column 0 the definition id, 1 the result
		// id and 2 the stream directory id, read below by index.
		q.select(root.buildDefinition().itemId(), root.buildResult().itemId());
		q.select(root.itemId());
		q.distinct();

		Map<UUID, Map<UUID, List<IStreamDirectoryHandle>>> buildDefinitions = new HashMap<UUID, Map<UUID, List<IStreamDirectoryHandle>>>();

		// Rows come in pages of 512 and the loop below follows page tokens until hasNext is false.
		IDataQueryPage results = queryService.queryData(q, new Object[]{}, 512);
		while(true) {
			for (int i = 0; i < results.getSize(); i++) {
				UUID buildDef = results.getRow(i).getUUID(0);
				UUID buildResult = results.getRow(i).getUUID(1);
				UUID sd = results.getRow(i).getUUID(2);

				Map<UUID, List<IStreamDirectoryHandle>> resultMap;
				// Example: rows (D1,R1,S1), (D1,R1,S2), (D1,R2,S3) give {D1: {R1: [S1, S2], R2:
				// [S3]}}; every inner map and list made here gets at least one entry.
				if(buildDefinitions.containsKey(buildDef)){
					resultMap = buildDefinitions.get(buildDef);
				} else {
					resultMap = new HashMap<UUID, List<IStreamDirectoryHandle>>();
					buildDefinitions.put(buildDef, resultMap);
				}

				List<IStreamDirectoryHandle> sdList;
				if(resultMap.containsKey(buildResult)){
					sdList = resultMap.get(buildResult);
				} else {
					sdList = new ArrayList<IStreamDirectoryHandle>();
					resultMap.put(buildResult, sdList);
				}

				sdList.add((IStreamDirectoryHandle) IStreamDirectory.ITEM_TYPE.createItemHandle(sd, null));

			}
			if (!results.hasNext()) {
				break;
			}
			// The next page is fetched with the token and start position from the current page.
			results = (IDataQueryPage) queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
		}
		exit("queryBuildDefinitionWithScdBaseline");
		return buildDefinitions;

	}

	/**
     * @return the FileSCD Query
     */
    @SuppressWarnings("boxing")
	public static IItemQuery getFileSCD() {
        if (FileSCDQuery == null) {
            BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
            BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
			//@doc    Build an expression to allow querying for file id, component id, and stream id of an FileSourceCodeData entry in the repository db
        	IPredicate filePredicate = root.file().itemId()._eq(q.newUUIDArg());
        	// Links each file source code data to a stream directory whose component directory map
        	// holds it. The second and third arguments are the component id as map key and the
        	// stream id, and stream directories with a build definition or build result are
        	// excluded.
        	IPredicate pathPredicate =  root._exists(rootSD,root.itemId(),rootSD.componentDirectories().value().fileSourceCodeDatas().value().itemId(),rootSD.componentDirectories().key()._eq(q.newUUIDArg())._and(rootSD.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())._and(rootSD.buildDefinition().itemId()._isNull()._and(rootSD.buildResult().itemId()._isNull()))));
            q.filter(filePredicate._and(pathPredicate));
            q.distinct();
            FileSCDQuery = q;
		}
        return FileSCDQuery;
	}
    
    /**
     * @return the FileSCD Query
     */
    @SuppressWarnings("boxing")
	public static IItemQuery getFileSCDwithSC() {
            // Same shape as getFileSCD but matches the scan configuration id instead of its
            // stream; built fresh on every call rather than cached.
            BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
            BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
			//@doc    Build an expression to allow querying for file id, component id, and scan configuration id of an FileSourceCodeData entry in the repository db
        	IPredicate filePredicate = root.file().itemId()._eq(q.newUUIDArg());
        	IPredicate pathPredicate =  root._exists(rootSD,root.itemId(),rootSD.componentDirectories().value().fileSourceCodeDatas().value().itemId(),rootSD.componentDirectories().key()._eq(q.newUUIDArg())._and(rootSD.scanConfiguration().itemId()._eq(q.newUUIDArg())._and(rootSD.buildDefinition().itemId()._isNull()._and(rootSD.buildResult().itemId()._isNull()))));
            q.filter(filePredicate._and(pathPredicate));
            q.distinct();
		return q;
	}
    
    
	
    /**
     * @return the FileSCD Query for the ComponentDirectory
     */
    @SuppressWarnings("boxing")
	public static IItemQuery getFileSCDForCDQuery() {
        if (FileSCDQueryForCD == null) {
            BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
            BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel rootCD = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
            IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
			//@doc    Build an expression to allow querying for file id and component directory id of an FileSourceCodeData entry in the repository db
            q.filter(root.file().itemId()._eq(q.newUUIDArg())._and(root._exists(rootCD,rootCD.fileSourceCodeDatas().value().itemId(),root.itemId(),rootCD.itemId()._eq(q.newUUIDArg()))));
            q.distinct();
            FileSCDQueryForCD = q;
		}
        return FileSCDQueryForCD;
    }
    
    /**
     * @return The StreamDirectory query
     */
    public static IItemQuery getSDQuery() {
    	if(SDQuery==null){
    		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
    		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
    		// Arguments are the stream id and then the build result id.
    		q.filter(root.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())._and(root.buildResult().itemId()._eq(q.newUUIDArg())));
    		q.distinct();
    		SDQuery = q;
    	}
    	return SDQuery;
    }
    
    /**
     * @return The StreamDirectory query by stream without build result or build definition.
     */
    public static IItemQuery getSDQueryNoBuildResult() {
    	if(SDQueryNoBR==null){
    		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
    		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
    		// Takes the stream id only; build-linked directories are excluded.
    		q.filter(root.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())._and(root.buildResult().itemId()._isNull())._and(root.buildDefinition().itemId()._isNull()));
    		q.distinct();
    		SDQueryNoBR = q;
    	}
		return SDQueryNoBR;
    	
    }
    
    /**
     * @return The StreamDirectory query by scan configuration without build result or build definition.
     */
    public static IItemQuery getSDQueryScanConfigNoBuildResult() {
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
		// Takes the scan configuration id only; built fresh on every call.
		q.filter(root.scanConfiguration().itemId()._eq(q.newUUIDArg())._and(root.buildResult().itemId()._isNull())._and(root.buildDefinition().itemId()._isNull()));
		q.distinct();
		return q;
    	
    }
    
    /**
     * @return The ComponentDirectory query
     */
    public static IItemQuery getCDforSDQuery() {
    	if(CDQuery==null){
    		BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel root = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
    		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
    		IItemQuery q = (IItemQuery) IItemQuery.FACTORY.newInstance(root);
    		// Arguments are the component id and then the stream directory id whose component
    		// directory map must contain the match.
    		q.filter(root.component().itemId()._eq(q.newUUIDArg())._and(root._exists(rootSD,rootSD.componentDirectories().value().itemId(),root.itemId(),rootSD.itemId()._eq(q.newUUIDArg()))));
    		q.distinct();
    		CDQuery = q;
    	}
		return CDQuery;
    	
    }

	@Override
	public IScdQueryPage executeScdQuery(IMetadataQuery query, int rowLimit) throws TeamRepositoryException {
		// The metadata query is turned into a data query with no parameters; the first page uses
		// size 512.
		IDataQuery dq = ScdQueryBuilder.createDataQueryFromMetadataQuery(query);
		IDataQueryPage dataQueryPage = queryService.queryData(dq, IQueryService.EMPTY_PARAMETERS, 512);
		// The page gets the row limit and the services so it can keep fetching after this first
		// page.
		return new ScdQueryPage(query, dataQueryPage, rowLimit, queryService, this, repositoryItemService);
	}

	
	@SuppressWarnings("boxing")
	@Override
	public IStreamDirectoryHandle getUserAddedDataStreamDirectory() throws TeamRepositoryException {
		// if we have a StreamDirectory for ScanConfig "USER_ADDED_DATA_SCANCONFIG", use it.
		IItemQueryPage p = getQueryService().queryItems(getSDQueryScanConfigNoBuildResult(),new Object[]{USER_ADDED_DATA_SCANCONFIG}, 512);
		
		IStreamDirectoryHandle sdh;
	
		// With no match a new stream directory is created and saved; with matches the first handle
		// is used.
		if(p.getResultSize()<1){
	
			// otherwise, create it now.
	    	StreamDirectory sd = (StreamDirectory) IStreamDirectory.ITEM_TYPE.createItem();
	    	// Only a handle to the fixed scan configuration id is set; no configuration item is
	    	// created here.
	    	sd.setScanConfiguration((IScanConfigurationHandle)IScanConfiguration.ITEM_TYPE.createItemHandle(USER_ADDED_DATA_SCANCONFIG, null));
	    	sdh = (IStreamDirectoryHandle) getRepositoryItemService().saveItem(sd);
		}
		
		else sdh = (IStreamDirectoryHandle) p.getItemHandles().get(0);
	    	
		return sdh;
	}

	@SuppressWarnings("boxing")
	@Override
	public IComponentDirectoryHandle getUserAddedDataComponentDirectory() throws TeamRepositoryException {
		// Calling this first ensures the user-added stream directory exists before the component
		// directory is looked up in it.
		IStreamDirectoryHandle sdh = getUserAddedDataStreamDirectory();

		// Arguments follow getCDforSDQuery: component id, then stream directory id.
		IItemQueryPage p = getQueryService().queryItems(getCDforSDQuery(),new Object[]{USER_ADDED_DATA_COMPONENT,sdh.getItemId()}, 512);

		IComponentDirectoryHandle cdh;
		
		// no Component Directory for Component "USER_ADDED_DATA_COMPONENT", create it.
		if (p.getResultSize()<1){
			// A working copy is needed because the stream directory's component map is changed and
			// saved.
			IStreamDirectory sd = (IStreamDirectory) repositoryItemService.fetchItem(sdh, IRepositoryItemService.COMPLETE).getWorkingCopy();
			ComponentDirectory cd = (ComponentDirectory) IComponentDirectory.ITEM_TYPE.createItem();
			cd.setComponent((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(USER_ADDED_DATA_COMPONENT, null));
			// The component directory is saved first so its handle can be stored in the map.
			cdh = (IComponentDirectoryHandle) repositoryItemService.saveItem(cd);
			// Keyed by the component id, the same key the file queries match on.
			sd.getComponentDirectories().put(USER_ADDED_DATA_COMPONENT, cdh);
			sdh = (IStreamDirectoryHandle) getRepositoryItemService().saveItem(sd);
		}
		else 
			cdh = (IComponentDirectoryHandle)p.getItemHandles().get(0);
			
		return cdh;
	}

	@Override
	public void deleteScanConfigurationWithoutProcess(IScanConfiguration scanConfiguration) throws TeamRepositoryException 
	{
		// Resource slugs are the id delimiter followed by the stream's UUID. If this removal
		// fails, the exception is thrown before the configuration item is deleted.
		deleteScdResourcesBySlug(new String[]{String.valueOf(ResourceUtil.ITEM_ID_DELIMITER)+scanConfiguration.getStream().getItemId().getUuidValue()});
		// The configuration item is deleted before the stream property is reset; a failure in the
		// property call leaves the item already deleted.
		repositoryItemService.deleteItem(scanConfiguration);
		
		// Cleanup the ScanConfiguration stream to disable the 'UseForScan' flag
		scmService.setWorkspaceProperty(scanConfiguration.getStream(), 
										"team.enterprise.scan.stream", 
										"false",
										null, 
										null);
	}
	
	protected void deleteScdResourcesBySlug(String[] slugs)  throws TeamRepositoryException {
		enter("deleteResourcesBySlug");
		
		// One client is created and reused for every slug.
		JfsClientUtil jfsClient = JfsClientUtil.makeDefaultClient(this, "com.ibm.team.enterprise.dependencyMetadata");
		for (String slug : slugs) {
       		
			try {
				// Existence is checked first so missing resources are skipped rather than deleted.
				if (jfsClient.existsResource("team_enterprise_scd", slug)){
					jfsClient.deleteResource("team_enterprise_scd", slug);
				}
			} catch (Exception e) {
				// Any failure is wrapped and ends the loop; slugs after it are not processed.
				throw new TeamRepositoryException(e);
			}
    	}
		
		exit("deleteResourcesBySlug");
		
	}

	/**
	 * This API not for general use.  Only intended for deleting FileSourceCodeData, Dependency, ComplexAttributes,
	 * StreamDirectory and ComponentDirectory items
	 */
	@Override
	public void deleteItems(Collection<? extends IItemHandle> items) throws TeamRepositoryException {		
		// Items are handled in iteration order; an unsupported type throws after earlier items are
		// already deleted.
		for(IItemHandle item : items){
			if (item instanceof IFileSourceCodeDataHandle) {
				// File source code data goes through a full delete of its children; the other
				// accepted types delete only the item itself.
				deleteFileSourceCodeData((IFileSourceCodeDataHandle)item);
			} else if (item instanceof IDependencyHandle
					|| item instanceof IComplexAttributeHandle
					|| item instanceof IStreamDirectoryHandle
					|| item instanceof IComponentDirectoryHandle) {
				repositoryItemService.deleteItem(item);
			} else{
				throw new IllegalArgumentException("Only intended for FileSourceCodeData style artifacts, not type "+item.getItemType().getName());
			}
		}
	}

	/**
	 * Deletes the Source Code Data and all of its ComplexAttributes and Dependencies
	 * @param fscd
	 * @throws TeamRepositoryException
	 */
	public void deleteFileSourceCodeData(IFileSourceCodeDataHandle fscd) throws TeamRepositoryException {
		// A complete fetch turns dependency and attribute handles into full items, which the casts
		// below need.
		IFileSourceCodeData data = fetchComplete(fscd);
		for (IDependencyHandle d : data.getDependencies()) {
			// Only dependencies that are full items are deleted with their children here.
			if (d instanceof IDependency) {
				deleteDependency((IDependency)d);
			}
		}
		
		for (IComplexAttributeHandle c : data.getComplexAttributes()) {
			// Attributes are cast without a check, relying on fetchComplete having replaced every
			// attribute handle.
			deleteComplexType((IComplexAttribute)c);
		}
		
		deleteExtendedItem(data);
		
		// Children and the extended item are deleted before the data item itself.
		repositoryItemService.deleteItem(data);
	}
	

	/**
	 * Recursively deletes a Dependency and all of its nested Complex Attributes
	 * @param dep
	 * @throws TeamRepositoryException
	 */
	protected void deleteDependency(IDependency dep) throws TeamRepositoryException {
		// Attributes are cast to full items, so the dependency must come from fetchComplete with
		// its attributes filled in.
		for (IComplexAttributeHandle c : dep.getComplexAttributes()) {
			deleteComplexType((IComplexAttribute)c);
		}
		
		deleteExtendedItem(dep);
		
		repositoryItemService.deleteItem(dep);
	}

	/**
	 * Recursive call for deleting a ComplexAttribute and all of its nested Complex Attributes 
	 * @param attrib
	 * @throws TeamRepositoryException
	 */
    protected void deleteComplexType(IComplexAttribute attrib) throws TeamRepositoryException{
		for (IComplexAttributeHandle c : attrib.getComplexAttributes()) {
			// Recurses to any depth; each cast assumes nested attributes were fetched as full
			// items.
			deleteComplexType((IComplexAttribute)c);
		}
    	
    	// Each attribute is deleted after all of its nested attributes.
    	repositoryItemService.deleteItem(attrib);
    }
    
	/**
	 * Deletes the ExtendedItem of the given item, if any
	 * @param item
	 * @throws TeamRepositoryException
	 */
	private void deleteExtendedItem(IExtendedItem item) throws TeamRepositoryException {
		// Deletion goes through the extended item service only when an extended item is set.
		if (item.getExtendedItem() != null)
			((IExtendedItemService)getService(IExtendedItemService.class)).delete(item.getExtendedItem());
	}


	/**
	 * Deletes the StreamDirectory.
	 * @param streamDirectory the StreamDirectory to delete.
	 * @throws TeamRepositoryException
	 */
	@Override
	public void deleteStreamDirectory(IStreamDirectoryHandle streamDirectory)
			throws TeamRepositoryException {
		// Only the directory item is deleted; component directories in its map are not touched
		// here.
		repositoryItemService.deleteItem(streamDirectory);
	}


	@Override
	public IStreamDirectoryHandle saveStreamDirectory(IStreamDirectory streamDirectory) throws TeamRepositoryException {
		return (IStreamDirectoryHandle)getRepositoryItemService().saveItem(streamDirectory);
	}

	@Override
	public IComponentDirectoryHandle saveComponentDirectory(IComponentDirectory componentDirectory) throws TeamRepositoryException {
		return (IComponentDirectoryHandle)getRepositoryItemService().saveItem(componentDirectory);
	}


	@Override
	public IFileSourceCodeData getUserAddedData(IVersionableHandle versionableHandle) throws TeamRepositoryException {

		AssertHelper.validateParam(versionableHandle, "versionableHandle");

		// Arguments follow getFileSCDwithSC: file id, then the fixed component id, then the fixed
		// scan configuration id.
		IItemQueryPage results = getQueryService().queryItems(getFileSCDwithSC(),new Object[]{versionableHandle.getItemId(), USER_ADDED_DATA_COMPONENT, USER_ADDED_DATA_SCANCONFIG}, 512);

		// Same outcomes as getSourceCodeData: one match fetched in full, none null, more than one
		// throws.
		if (results.getItemHandles().size() == 1) {
			return fetchComplete((IFileSourceCodeDataHandle)results.getItemHandles().get(0));
		} else if (results.getItemHandles().isEmpty()) {
			return null;
		}
		throw new TeamRepositoryException("Illegal Server State, conflicting handles for given values");
	}

	private IDataQuery getQueryComponentForFile() {
        BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);
        // Arguments are the stream id and then the file id, limited to stream directories not
        // linked to a build.
        IPredicate sdPred = root.scanConfiguration().stream().itemId()._eq(query.newUUIDArg())._and(root.buildResult().itemId()._isNull())._and(root.buildDefinition().itemId()._isNull());
        IPredicate scdPred = root.componentDirectories().value().fileSourceCodeDatas().value().file().itemId()._eq(query.newUUIDArg());
        query.filter(sdPred._and(scdPred));
        // Only the component id column is selected, read later as column 0.
        query.select(root.componentDirectories().value().component().itemId());

        return query;
    }

	@Override
	public UUID queryComponentForFile(UUID streamUUID, UUID fileUUID) {
        IDataQuery query = getQueryComponentForFile();
        Object[] args = new Object[] {streamUUID, fileUUID};

        try {
	        // Only the first page of up to 512 rows is looked at.
	        IDataQueryPage results = queryService.queryData(query, args, 512);
	        int size = results.getSize();
	        // More than one row is logged as an error and null is returned, just as for no rows.
	        if (size > 1) {
	        		log.error("more than one component result for file "+fileUUID.getUuidValue());
	        		return null;
	        } if (size == 1) {
	            IDataRow row = results.getRow(0);
	            return row.getUUID(0);
	        }
	    } catch (Exception e) {
	    	// Exceptions are logged and turned into null, so this method never throws.
	    	log.error(e);
	    	return null;
	    }

        return null;
	}
}
