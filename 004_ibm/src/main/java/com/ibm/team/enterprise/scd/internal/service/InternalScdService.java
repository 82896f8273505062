/*
 * Stores, loads, prunes and deletes source code data items in the repository: scan results, scan
 * requests and scan configurations, file source code data with their nested dependencies, complex
 * attributes and extended items, and build baselines (stream directories tied to builds). The
 * three service fields are filled in activate and used by most methods afterwards. Pruning reads a
 * shared cancellation flag before each costly step, so one call to cancelScanResultPrunerTask
 * stops the current run at its next check and fails every later run. Several static query builders
 * are shared by the lookups, and their UUID arguments are bound by position when each query runs.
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
import com.ibm.team.repository.common.PermissionDeniedException;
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
import com.ibm.team.scm.common.IWorkspace;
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
 * repositoryItemService, log and the enter, exit, debug and error helpers used below are not
 * declared in this class.
 */
public class InternalScdService extends AbstractScdService implements IInternalScdService {

    /**
     * Filled in activate and null until then, so any method that uses these three fields must not
     * run before activation.
     */
    private IScdQueryService scdQueryService;
    private IQueryService queryService;
    private IScmService scmService;

    /**
     * Only ever set to true in this class and never cleared, so after a cancellation every pruning
     * call throws OperationCanceledException.
     */
    private final AtomicBoolean isPrunerTaskCancelled = new AtomicBoolean(false);

    /**
     * Fixed item ID of the scan configuration that user-added source code data is filed under.
     * Only handles to it are built here; this class never creates the configuration item itself.
     */
    public static final UUID USER_ADDED_DATA_SCANCONFIG = UUID.valueOf("_SKX6kOX6EeW2L4CafqcAbA"); //$NON-NLS-1$
    /**
     * Fixed item ID used both as the component handle of the user-added component directory and as
     * that directory's key in the stream directory's component map.
     */
    public static final UUID USER_ADDED_DATA_COMPONENT = UUID.valueOf("_SmqN8OX6EeW2L4CafqcAbA"); //$NON-NLS-1$
    
    /**
     * Must run before any method that uses scdQueryService, queryService or scmService.
     */
    @Override
    protected void activate() {
        super.activate();
        this.scdQueryService = getService(IScdQueryService.class);
        this.queryService = getService(IQueryService.class);
        this.scmService = getService(IScmService.class);
    }

    /**
     * Deletes the item directly through the repository item service with no other step. Pruning
     * and dangling-reference cleanup both delete scan results through this method.
     */
    public void deleteScanResultWithoutProcess(IScanResultHandle scanResultHandle)
            throws TeamRepositoryException {
        AssertHelper.validateParam(scanResultHandle, "scanResultHandle"); //$NON-NLS-1$
        repositoryItemService.deleteItem(scanResultHandle);
    }

    /**
     * Prunes each scan configuration in turn. A TeamRepositoryException for one configuration is
     * logged with that configuration's ID and the loop moves on. An OperationCanceledException
     * from pruneScanResults is unchecked, is not caught here, and ends the whole run.
     */
    public void pruneAllScanResults()
            throws TeamRepositoryException {
        enter("pruneAllScanResults"); //$NON-NLS-1$
        // Checked up front so that a cancelled task does not even load the configuration list.
        if (isScanResultPrunerTaskCancelled()) {
            throw new OperationCanceledException();
        }

        // Each configuration is fetched again by handle inside pruneScanResults, so one deleted in
        // the meantime is simply skipped there.
        IScanConfiguration[] scanConfigurations = scdQueryService.getAllScanConfigurations();
        debug("Number of scan configurations found: " + scanConfigurations.length); //$NON-NLS-1$
        for (IScanConfiguration scanConfiguration : scanConfigurations) {
            try {
                pruneScanResults(scanConfiguration);
            } catch (TeamRepositoryException e) {
                error(NLS.bind(Messages.getCommonString("InternalScdService_ERROR_PRUNING_SCAN_RESULT"), //$NON-NLS-1$
                              scanConfiguration.getItemId()), e);
            }
        }
        
        exit("pruneAllScanResults"); //$NON-NLS-1$
    }
    
    /**
     * Fetches the configuration, loads its completed scan results, picks those its pruning policy
     * does not keep and deletes them one by one. The cancellation flag is checked between these
     * steps, so a cancel request takes effect before the next repository round trip.
     */
    public void pruneScanResults(IScanConfigurationHandle scanConfigurationHandle)
            throws TeamRepositoryException {
        enter("pruneScanResults"); //$NON-NLS-1$

        if (isScanResultPrunerTaskCancelled()) {
            throw new OperationCanceledException();
        }

        IScanConfiguration scanConfiguration = null;
        try {
            // A configuration that no longer exists raises ItemNotFoundException, which is treated
            // like a null fetch: nothing is pruned and the method returns.
            scanConfiguration = (IScanConfiguration)repositoryItemService.fetchItem(
                    scanConfigurationHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            // nothing to do
        }
        if (scanConfiguration == null) {
            debug("Cannot prune scan results for " + scanConfigurationHandle + //$NON-NLS-1$
                  " because the scan configuration does not exist"); //$NON-NLS-1$
            return;
        }

        if (isScanResultPrunerTaskCancelled()) {
            throw new OperationCanceledException();
        }

        // Only COMPLETED results are considered, so in-progress and cancelled scans are never
        // pruned here. getPruningCandidates keeps the first results of each status in the order
        // this query returns them.
        IScanResult[] scanResults = scdQueryService.queryAllScanResultsInDsc(scanConfigurationHandle, ScanState.COMPLETED, null);
        if (scanResults.length == 0) {
            debug("No scan results to be pruned for scan configuration " + scanConfiguration.getItemId()); //$NON-NLS-1$
            return; // nothing to do
        }
        
        if (isScanResultPrunerTaskCancelled()) {
            throw new OperationCanceledException();
        }

        // The policy supplies the three quotas of results to keep: successful, failed and warning.
        IScanResultPruningPolicy pruningPolicy = scanConfiguration.getScanResultPruningPolicy();        
        IScanResult[] pruningScanResults = getPruningCandidates(scanResults, pruningPolicy);
        // A failed delete throws out of the loop; pruneAllScanResults then logs it and moves on to
        // the next configuration.
        for (IScanResult pruningScanResult : pruningScanResults) {
            deleteScanResultWithoutProcess(pruningScanResult);
        }

        exit("pruneScanResults"); //$NON-NLS-1$
    }

    /**
     * Walks the results in array order, keeping the first N OK, first M ERROR and first K WARNING
     * results and marking later results of the same status as candidates. Once all three quotas
     * reach zero the loop stops, and every remaining element becomes a candidate whatever its
     * status. While the loop runs, results with any other status are neither kept nor added.
     */
    private IScanResult[] getPruningCandidates(IScanResult[] allScanResults, IScanResultPruningPolicy pruningPolicy) {
        int successToKeep = pruningPolicy.getSuccessfulResultsToKeep();
        int failedToKeep = pruningPolicy.getFailedResultsToKeep();
        int warningToKeep = pruningPolicy.getWarningResultsToKeep();
        List<IScanResult> candidateList = new ArrayList<IScanResult>();
        int maxResultSize = allScanResults.length;
        int i;
        // Example with quotas of 2 OK, 1 ERROR and 0 WARNING and results OK, OK, ERROR, OK,
        // WARNING, ERROR: the first three use up the quotas, the loop exits with i = 3, and the
        // tail OK, WARNING, ERROR gives three candidates. With all three quotas at 0 the loop
        // never runs and every result is a candidate.
        for (i=0; i<maxResultSize && (successToKeep>0 || failedToKeep>0 || warningToKeep>0); i++) {
            IScanResult scanResult = allScanResults[i];
            // While any quota remains, null entries are skipped: they neither use up a quota nor
            // become candidates.
            if (scanResult != null) {
                if (scanResult.getStatus() == ScanStatus.OK) {
                    if (successToKeep > 0) {
                        successToKeep--;
                    } else {
                        // exceeds maxToKeep, so let it be a pruning candidate
                        candidateList.add(scanResult);
                    }
                } else if (scanResult.getStatus() == ScanStatus.ERROR) {
                    if (failedToKeep > 0) {
                        failedToKeep--;
                    } else {
                        // exceeds maxToKeep, so let it be a pruning candidate
                        candidateList.add(scanResult);
                    }
                } else if (scanResult.getStatus() == ScanStatus.WARNING) {
                    if (warningToKeep > 0) {
                        warningToKeep--;
                    } else {
                        // exceeds maxToKeep, so let it be a pruning candidate
                        candidateList.add(scanResult);
                    }
                }
            }
        }
        // True only when the loop stopped because every quota hit zero before the end of the
        // array; i is then the index of the first result not examined.
        if (i < maxResultSize) {
            // the rest of scan results in the array are pruning candidates
            int remainingSize = maxResultSize-i;
            IScanResult[] remainingScanResults = new IScanResult[remainingSize];
            System.arraycopy(allScanResults, i, remainingScanResults, 0, remainingSize);
            Collections.addAll(candidateList, remainingScanResults);
        }

        return candidateList.toArray(new IScanResult[candidateList.size()]);
    }

    /**
     * Plain repository save with no checks; the cast relies on saveItem returning the same item
     * type it was given.
     */
    public IScanResult saveScanResult(IScanResult scanResult)
            throws TeamRepositoryException {
        return (IScanResult)repositoryItemService.saveItem(scanResult);
    }

    public IScanRequest saveScanRequest(IScanRequest scanRequest) throws TeamRepositoryException {
        return (IScanRequest)repositoryItemService.saveItem(scanRequest);
    }

    public void deleteScanRequest(IScanRequestHandle scanRequest) throws TeamRepositoryException {
        repositoryItemService.deleteItem(scanRequest);
    }

    public IScanConfiguration saveScanConfigurationWithoutProcess(IScanConfiguration scanConfiguration)
        throws TeamRepositoryException {
        return (IScanConfiguration)repositoryItemService.saveItem(scanConfiguration);
    }

    /**
     * compareAndSet(false, true) makes repeated calls harmless. Nothing in this class resets the
     * flag.
     */
    public void cancelScanResultPrunerTask() {
        isPrunerTaskCancelled.compareAndSet(false, true);
    }
    
    private boolean isScanResultPrunerTaskCancelled() {
        return isPrunerTaskCancelled.get();
    }

    /**
     * Deletes each scan result the query reports as having dangling references, passing 500 to the
     * query. A failed delete throws and leaves the remaining handles untouched. enter and exit log
     * under the name deleteObsoleteScanResults.
     */
    public void deleteScanResultsWithDanglingReferences()
            throws TeamRepositoryException {
        enter("deleteObsoleteScanResults"); //$NON-NLS-1$

        IScanResultHandle[] scanResultHandles = scdQueryService.queryScanResultsWithDanglingReferences(500);
        debug("Found " + scanResultHandles.length + " scan results with dangling references to be deleted"); //$NON-NLS-1$ //$NON-NLS-2$
        for (IScanResultHandle scanResultHandle : scanResultHandles) {
            deleteScanResultWithoutProcess(scanResultHandle);
        }
        
        exit("deleteObsoleteScanResults"); //$NON-NLS-1$
    }

    /**
     * Same pattern as deleteScanResultsWithDanglingReferences, but for scan requests, each deleted
     * through deleteScanRequest.
     */
    public void deleteScanRequestsWithDanglingReferences()
            throws TeamRepositoryException {
        enter("deleteScanRequestsWithDanglingReferences"); //$NON-NLS-1$

        IScanRequestHandle[] scanRequestHandles = scdQueryService.queryScanRequestsWithDanglingReferences(500);
        debug("Found " + scanRequestHandles.length + " scan requests with dangling references to be deleted"); //$NON-NLS-1$ //$NON-NLS-2$
        for (IScanRequestHandle scanRequestHandle : scanRequestHandles) {
            deleteScanRequest(scanRequestHandle);
        }
        
        exit("deleteScanRequestsWithDanglingReferences"); //$NON-NLS-1$
    }

    /**
     * Returns true for COMPLETED or CANCELLED and false for any other state. A scan result that no
     * longer exists also counts as completed, after an error is logged, so a caller waiting on it
     * is not left waiting on a deleted result.
     */
    public boolean isScanCompleted(IScanResultHandle scanResultHandle) throws TeamRepositoryException
    {
        try {
            IScanResult scanResult = (IScanResult)repositoryItemService.fetchItem(scanResultHandle, 
                                                                                  IRepositoryItemService.COMPLETE);
            if ((scanResult.getState() == ScanState.COMPLETED) || (scanResult.getState() == ScanState.CANCELLED)) {
                return true;
            }
            else {
                return false;
            }
        } catch (ItemNotFoundException e) {
            // If scan result does not exist, just return true
            log.error(NLS.bind(Messages.getCommonString("InternalScdService_ERROR_CHECK_SCAN_RESULT"), scanResultHandle.getItemId())); //$NON-NLS-1$
            return true;
        }
    }
    
    /**
     * Deletes every workspace the dangling-workspace query returns. An exception on one workspace
     * stops the loop, so the workspaces after it are not deleted.
     */
    public void deleteDanglingScanWorkspaces()
            throws TeamRepositoryException {
        enter("deleteDanglingWorkspaces"); //$NON-NLS-1$

        IWorkspaceHandle[] workspaces = scdQueryService.queryDanglingScanWorkspaces();
        for (IWorkspaceHandle workspace : workspaces) {
            scmService.deleteWorkspace(workspace, null, null);
        }
        
        exit("deleteDanglingWorkspaces"); //$NON-NLS-1$
    }

    /**
     * Looks up the one file source code data item for a file within a component of a stream,
     * limited to stream directories with no build definition and no build result, and loads it
     * fully with fetchComplete. The arguments are bound in the order getFileSCD declares them:
     * file ID, component ID, then stream (workspace) ID.
     */
    public IFileSourceCodeData getSourceCodeData(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle, IVersionableHandle versionableHandle) throws TeamRepositoryException
    {
        AssertHelper.validateParam(workspaceHandle, "workspaceHandle"); //$NON-NLS-1$
        AssertHelper.validateParam(componentHandle, "componentHandle"); //$NON-NLS-1$
        AssertHelper.validateParam(versionableHandle, "versionableHandle"); //$NON-NLS-1$
        
        IItemQueryPage results = this.getQueryService().queryItems(InternalScdService.getFileSCD(), new Object[]{versionableHandle.getItemId(), componentHandle.getItemId(), workspaceHandle.getItemId()}, 512 );
                
        // Only the first page, up to 512 handles, is inspected. One match is loaded fully, no
        // match gives null, and two or more count as an inconsistent repository and raise
        // TeamRepositoryException.
        if(results.getItemHandles().size() == 1)
        {
        	return fetchComplete((IFileSourceCodeDataHandle)results.getItemHandles().get(0));
        }
        else if(results.getItemHandles().isEmpty())
        {
        	return null;
        }
        else
        {
        	//There shouldn't be more than one value for ItemId
            throw new TeamRepositoryException("Illegal Server State, conflicting handles for given values");
        }
    }
    
    /**
     * Fetches the item and, when it has any dependency, complex attribute or extended item,
     * replaces those handles in place with full items, recursing into nested complex attributes.
     * Each item is unprotected while its lists are rewritten and protected again afterwards, so
     * the returned item is protected once it has been filled in.
     */
    public IFileSourceCodeData fetchComplete( IFileSourceCodeDataHandle fileSourceCodeDataHandle ) throws TeamRepositoryException
    {
        IFileSourceCodeData scd = (IFileSourceCodeData)getRepositoryItemService().fetchItem(fileSourceCodeDataHandle, IRepositoryItemService.COMPLETE);
        // An item with nothing to resolve is returned exactly as fetched.
        if( !scd.getDependencies().isEmpty() || !scd.getComplexAttributes().isEmpty() || scd.getExtendedItem() != null ) {
        	ItemUtil.unprotect((ItemHandle)scd);
        	
        	
            // Dependencies are fetched in one batch. The loop writes items[i] back to position i
            // of the list, which relies on the batch result having the same order as the handle
            // array.
            IItem[] items = Utils.getItemsFromRepository(getRepositoryItemService(), scd.getDependencies().toArray(new IDependencyHandle[0]), IRepositoryItemService.COMPLETE);
            
            for( int i=0; i<items.length; i++ ) {
            	IDependency d = (IDependency)items[i];
            	
            	
            	// A dependency that could not be fetched comes back null, and its plain handle
            	// stays in the list.
            	if( d != null ) {
            		
            		// fetchComplexTypes returns at once on an empty list, so in the else branch
            		// only the extended item is resolved. In both branches the dependency is
            		// unprotected only while its own fields change.
            		if( !d.getComplexAttributes().isEmpty() ) {
            			
            			//we are about manipulate the item heierarchy, and remove the protection temporarily
            			ItemUtil.unprotect((ItemHandle)d);
            			
            			fetchComplexTypes(d);
            			
            			fetchExtendedItem(d);
            			
            			ItemUtil.protect((ItemHandle)d);
            		} else {
            			ItemUtil.unprotect((ItemHandle)d);
            			fetchExtendedItem(d);
            			ItemUtil.protect((ItemHandle)d);
            		}
            		
            	
                    //replace the handle with the complete item
                	scd.getDependencies().set(i , d);
            	}
            }

            //for complex types, make sure we protect the parent item hierarchy			
			fetchComplexTypes(scd);
			
			// The file item's own complex attributes and extended item are resolved after its
			// dependencies, while scd is still unprotected.
			fetchExtendedItem(scd);
			
			ItemUtil.protect((ItemHandle)scd);
        }
        
        return scd;
    }

    /**
     * Replaces the extended item handle with the full item fetched with COMPLETE, and does nothing
     * when there is no extended item. Both callers unprotect item before calling.
     */
    protected void fetchExtendedItem(IExtendedItem item) throws TeamRepositoryException {
    	if( item.getExtendedItem() == null ) return;
        item.setExtendedItem(getRepositoryItemService().fetchItem(item.getExtendedItem(), IRepositoryItemService.COMPLETE));
		 
	}


	/**
	 * Recursively replaces each complex attribute handle with its full item, depth first. A child
	 * that has complex attributes of its own is unprotected, filled in the same way, and protected
	 * again before it is stored at index i of the parent's list. The caller must already have
	 * unprotected the parent.
	 */
	protected void fetchComplexTypes(ISCDExtensibleItem item) throws TeamRepositoryException {
    	if( item.getComplexAttributes().isEmpty() ) return;
	 	 
	 	 
	 	 // items[i] is written back to index i, so this relies on the batch result keeping handle
	 	 // order.
	 	 IItem[] items = Utils.getItemsFromRepository(getRepositoryItemService(), 
	 			 item.getComplexAttributes().toArray(new IComplexAttributeHandle[0]), IRepositoryItemService.COMPLETE);
	 	 
	 	 for( int i=0; i<items.length; i++ ) {
	 		 IComplexAttribute c = (IComplexAttribute)items[i];
	 		 
	 		
	 		 if( !c.getComplexAttributes().isEmpty() ) {
	 			 
	 			 //we are about manipulate the item heierarchy, and remove the protection temporarily
	 			 ItemUtil.unprotect((ItemHandle)c);
	 			fetchComplexTypes(c);
		 		ItemUtil.protect((ItemHandle)c);
		 		
	 		 }
	 		 
	 		item.getComplexAttributes().set(i, c);
	 	 }
	 	
		 
	}


	/**
	 * Saves a file source code data item and its changed parts inside one transaction and returns
	 * the saved item's handle. Children are saved before their parent, so each parent list ends up
	 * holding the handles returned by the saves: a dependency's complex attributes and extended
	 * item, then the dependency, then the file item's own complex attributes and extended item,
	 * and last the file item.
	 */
	public IFileSourceCodeDataHandle saveFileSourceCodeData( final IFileSourceCodeData scd ) throws TeamRepositoryException {
    	IFileSourceCodeDataHandle scdh = (IFileSourceCodeDataHandle) getTransactionService().
    	         runInTransaction(false, new ITransactionRunnable<IFileSourceCodeDataHandle>() { public IFileSourceCodeDataHandle run() throws TeamRepositoryException {
    	        	for( int i=0; i<scd.getDependencies().size(); i++ ) { 
    	        	    IDependencyHandle d = (IDependencyHandle)scd.getDependencies().get(i);
    	        		// Only dependencies held as full items that are working copies or new are
    	        		// saved. Plain handles and unchanged items are left as they are.
    	        		if( d.hasFullState() && ( ((IDependency)d).isWorkingCopy() || ((IDependency)d).isNewItem() ) ) {
    	        			saveComplexTypes((IDependency)d);
    	        			saveExtendedItem((IDependency)d);
    	        			// The handle returned by the save replaces the in-memory dependency in
    	        			// the list, so the file item saved at the end refers to the saved
    	        			// state.
    	        			scd.getDependencies().set(i, (IDependencyHandle) getRepositoryItemService().saveItemInTxn(d.getFullState()));
    	        		}	        			    	    		        	
    	        	}
    	        	
    	        	saveComplexTypes(scd);
    	        	saveExtendedItem(scd);
    	    		return  (IFileSourceCodeDataHandle) getRepositoryItemService().saveItemInTxn(scd);
    	
    	         }
    	         });
    	return scdh;
    }
    
    /**
     * Uses the same save order as saveFileSourceCodeData, except that a dependency whose own save
     * fails is dropped from the list and reported through logger, and the rest of the save goes
     * on. Failures while saving that dependency's complex attributes or extended item are not
     * caught and still end the call.
     */
    public IFileSourceCodeDataHandle saveFileSourceCodeDataFaultTolerant( final IFileSourceCodeData scd, final Object logger ) throws TeamRepositoryException {
    	IFileSourceCodeDataHandle scdh = (IFileSourceCodeDataHandle) getTransactionService().
    	         runInTransaction(false, new ITransactionRunnable<IFileSourceCodeDataHandle>() { public IFileSourceCodeDataHandle run() throws TeamRepositoryException {
    	        	for( int i=0; i<scd.getDependencies().size(); i++ ) { 
    	        	    IDependencyHandle d = (IDependencyHandle)scd.getDependencies().get(i);
    	        		if( d.hasFullState() && ( ((IDependency)d).isWorkingCopy() || ((IDependency)d).isNewItem() ) ) {
    	        			saveComplexTypes((IDependency)d);
    	        			saveExtendedItem((IDependency)d);
    	        			try {
    	        				scd.getDependencies().set(i, (IDependencyHandle) getRepositoryItemService().saveItemInTxn(d.getFullState()));
    	        			} catch( Exception e ) {
    	        				logWithUnknownLogger( logger, "Removed dependency " + (i + 1) + " from source code " + "data because " + e.getMessage() );
    	        				// Removes the entry and steps i back, so the element that shifted
    	        				// into position i is not skipped. Example with three dependencies
    	        				// where the second fails: i is 1, that entry is removed, i becomes
    	        				// 0, and the loop increment brings it back to 1, which now holds
    	        				// the former third dependency. The message numbers positions from
    	        				// 1, in the list as it stands at that moment.
    	        				scd.getDependencies().remove(i--); 
    	        				
    	        			}    	    		        	
    	        		}
    	        	}
    	        	
    	        	saveComplexTypes(scd);
    	        	saveExtendedItem(scd);
    	    		return  (IFileSourceCodeDataHandle) getRepositoryItemService().saveItemInTxn(scd);
    	
    	         }
    	         });
    	return scdh;
    }
    
    /**
     * Writes a debug-level message to whatever logging type logger turns out to be, checked in the
     * order shown; null falls back to this service's own log. An object of any other type is
     * ignored and the message is dropped.
     */
    protected void logWithUnknownLogger( Object logger, String message ) {
    	if( logger == null ) 
			log.debug(message);
		else if( logger instanceof IScanLog )
			((IScanLog)logger).debug( message );
		else if( logger instanceof EnterpriseLog )
			((EnterpriseLog)logger).debug( message );
		else if( logger instanceof Log) 
			((Log)logger).debug( message ); 
		else if( logger instanceof ILog ) {
			// For an Eclipse ILog the message is wrapped in an INFO status under a fixed plug-in
			// ID, since ILog takes statuses rather than plain strings.
			IStatus status = new Status( Status.INFO, "com.ibm.team.enterprise.scd.service", message ); 
			((ILog)logger).log( status );
		}			
			
    }
    
    /**
     * Depth first: the nested attributes of a changed attribute are saved before the attribute
     * itself, and each saved handle replaces the item in its parent's list. It uses saveItemInTxn,
     * so it must run inside a transaction; both callers invoke it from their transaction
     * runnables.
     */
    protected void saveComplexTypes(ISCDExtensibleItem item) throws TeamRepositoryException {
    	for(int i=0; i<item.getComplexAttributes().size(); i++ ){    	    
    		IComplexAttributeHandle c = item.getComplexAttributes().get(i);
    		if( c.hasFullState() && ( ((IComplexAttribute)c).isWorkingCopy() || ((IComplexAttribute)c).isNewItem() ) ) {
    			saveComplexTypes((IComplexAttribute)c);    			
        		item.getComplexAttributes().set(i , (IComplexAttributeHandle)
        												getRepositoryItemService().saveItemInTxn(c.getFullState()));
    		}
    	}    	
    }
    

	/**
	 * Saves the extended item only when it is held as a full item and is a working copy, and then
	 * stores the value returned by IExtendedItemService back on the owner. The check is
	 * isWorkingCopy alone, with no isNewItem test.
	 */
	private void saveExtendedItem(IExtendedItem item) throws TeamRepositoryException {
		if( item.getExtendedItem() != null ) {
	    	if( item.getExtendedItem().hasFullState() && item.getExtendedItem().getFullState().isWorkingCopy() ) {
				item.setExtendedItem(((IExtendedItemService)getService(IExtendedItemService.class)).save(item.getExtendedItem().getFullState()));
	    	}
		}
		
	}


	/**
	 * Reads the boolean configuration property ScdService.pruneBuildBaselines. A missing (null)
	 * value or false both give false.
	 */
	public boolean shouldPruneBuildBaselines()
    {
        Boolean result = (Boolean)getBooleanConfigProperty("ScdService.pruneBuildBaselines"); //$NON-NLS-1$
        if ((result != null) && (result.booleanValue() == true))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the stream directory handles (build baselines) that may be removed. For each build
     * definition that still exists, a build result's baselines are returned if that result was
     * deleted, or if it is neither the last successful result nor in progress, or, when
     * shouldPruneBuildBaselines is true, in every case. Baselines whose build definition no longer
     * exists are not returned, because a null definition is skipped.
     */
    public List<IStreamDirectoryHandle> getUnusedBuildBaselines() throws TeamRepositoryException
    {
        enter("getUnusedBuildBaselines"); //$NON-NLS-1$
        boolean shouldPruneBuildBaselines = shouldPruneBuildBaselines();
        debug("shouldPruneBuildBaselines = " + shouldPruneBuildBaselines); //$NON-NLS-1$
        List<IStreamDirectoryHandle> baselines = new ArrayList<IStreamDirectoryHandle>();
        // Map shape: build definition ID, then build result ID, then that result's stream
        // directory handles, as built by queryBuildDefinitionWithScdBaseline.
        Map<UUID, Map<UUID, List<IStreamDirectoryHandle>>> buildDefMaps = queryBuildDefinitionWithScdBaseline();
        debug("Number of build definitions found containing SCDbaselines: " + buildDefMaps.entrySet().size()); //$NON-NLS-1$
        IBuildDefinitionHandle[] buildDefinitionHandles = new IBuildDefinitionHandle[buildDefMaps.entrySet().size()];
        int buildDefinitionIndex = 0;
        for(Map.Entry<UUID, Map<UUID, List<IStreamDirectoryHandle>>> bd : buildDefMaps.entrySet()){
            // Handles are built from the map keys alone, with a null state ID, only so the
            // definitions can be fetched in one batch.
            buildDefinitionHandles[buildDefinitionIndex++] = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(bd.getKey(), null);
        }
        
        // A definition that has been deleted comes back as null and is skipped below.
        IItem[] buildDefinitionsItems = Utils.getItemsFromRepository(repositoryItemService, buildDefinitionHandles, IRepositoryItemService.COMPLETE);
        for(IItem buildDefinition : buildDefinitionsItems){
            if(buildDefinition != null){
                debug("Start cleaning up the SCD baselines for build definition: " + ((IBuildDefinition)buildDefinition).getId()); //$NON-NLS-1$
                // The set holds the item IDs of the last successful build result and of every
                // in-progress build result; their baselines are kept unless pruning is forced.
                Set<UUID> keepBuildResults = getBuildResultsWithBaselineToKeep((IBuildDefinition)buildDefinition);
                debug("Number of build results that we need to keep their baselines: " + keepBuildResults.size()); //$NON-NLS-1$
                debug("Number of build result with baselines found: " + buildDefMaps.get(buildDefinition.getItemId()).entrySet().size()); //$NON-NLS-1$

                if(buildDefMaps.get(buildDefinition.getItemId()).entrySet().size() > 0){
                    IBuildResultHandle[] buildResultHandles = new IBuildResultHandle[buildDefMaps.get(buildDefinition.getItemId()).entrySet().size()];
                    int buildResultIndex = 0;
                    for(Map.Entry<UUID, List<IStreamDirectoryHandle>> br : buildDefMaps.get(buildDefinition.getItemId()).entrySet()){
                        buildResultHandles[buildResultIndex++] = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(br.getKey(), null);
                    }

                    // Fetched in one batch. buildResultItems[resultIndex] is matched to
                    // buildResultHandles[resultIndex], so the result must follow handle order.
                    IItem[] buildResultItems = Utils.getItemsFromRepository(repositoryItemService, buildResultHandles, IRepositoryItemService.COMPLETE);

                    // Example: results R1 (deleted), R2 (last successful) and R3 (older,
                    // finished): the baselines of R1 and R3 are added, and those of R2 only when
                    // shouldPruneBuildBaselines is true.
                    for(int resultIndex=0; resultIndex < buildResultHandles.length; resultIndex++ )
                    {
                        IBuildResult buildResult = (IBuildResult)buildResultItems[resultIndex];
                        if(buildResult == null){
                            debug("SCD baseline(s) associated with build result " + buildResultHandles[resultIndex].getItemId().getUuidValue() + " is considered for deletion because its build result has been deleted"); //$NON-NLS-1$ //$NON-NLS-2$
                            baselines.addAll(buildDefMaps.get(buildDefinition.getItemId()).get(buildResultHandles[resultIndex].getItemId()));
                        }
                        else if(!keepBuildResults.contains(((IBuildResult)buildResult).getItemId())){
                            debug("SCD baseline(s) associated with build result " + ((IBuildResult) buildResult).getLabel() + " is considered for deletion"); //$NON-NLS-1$ //$NON-NLS-2$
                            baselines.addAll(buildDefMaps.get(buildDefinition.getItemId()).get(buildResultHandles[resultIndex].getItemId()));
                        }
                        else if(shouldPruneBuildBaselines){
                            debug("SCD baseline(s) associated with build result " + ((IBuildResult) buildResult).getLabel() + " is considered for deletion, because shouldPruneBuildBaselines is true"); //$NON-NLS-1$ //$NON-NLS-2$
                            baselines.addAll(buildDefMaps.get(buildDefinition.getItemId()).get(buildResultHandles[resultIndex].getItemId()));
                        }
                    }
                }
            }
        }
        exit("getUnusedBuildBaselines"); //$NON-NLS-1$
        return baselines;
    }

    /**
     * Collects the item IDs of the build results whose baselines must stay: the definition's last
     * successful team build result, if there is one, and every in-progress build result. The local
     * queryService is a fresh service lookup that hides the field of the same name.
     */
    private Set<UUID> getBuildResultsWithBaselineToKeep(IBuildDefinitionHandle buildDefinitionHandle)
            throws TeamRepositoryException
    {
        enter("getBuildResultsWithBaselineToKeep"); //$NON-NLS-1$
        Set<UUID> buildResultHandles = new HashSet<UUID>();
        IQueryService queryService = getService(IQueryService.class);
        ITeamBuildService buildService = getService(ITeamBuildService.class);
        IBuildResult lastSuccessTeamBuildResult = ScdServiceUtil.getLastSuccessfulTeamBuildResult(buildDefinitionHandle,
                                                                                                  queryService,
                                                                                                  repositoryItemService,
                                                                                                  buildService,
                                                                                                  getService(IContentService.class));
        if (lastSuccessTeamBuildResult != null)
        {
            buildResultHandles.add(lastSuccessTeamBuildResult.getItemId());
        }
        List<IBuildResult> buildResults = ScdServiceUtil.getInProgressBuildResults(buildDefinitionHandle,
                                                                                    queryService,
                                                                                    repositoryItemService);
        for (IBuildResult br : buildResults)
        {
            buildResultHandles.add(br.getItemId());
        }
        debug("Found number of build results that we need to keep their baselines: " + buildResultHandles.size()); //$NON-NLS-1$
        exit("getBuildResultsWithBaselineToKeep"); //$NON-NLS-1$
        return buildResultHandles;
    }

    /**
     * Pages through a distinct data query over stream directories that reference a build
     * definition. It selects the build definition ID, build result ID and stream directory ID as
     * columns 0, 1 and 2 and groups them into nested maps. Example: rows (D1, R1, S1), (D1, R1,
     * S2) and (D1, R2, S3) give D1 mapped to {R1: [S1, S2], R2: [S3]}.
     */
    private Map<UUID, Map<UUID, List<IStreamDirectoryHandle>>> queryBuildDefinitionWithScdBaseline() throws 
            TeamRepositoryException
    {
        enter("queryBuildDefinitionWithScdBaseline"); //$NON-NLS-1$
        BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
        IDataQuery q = IDataQuery.FACTORY.newInstance(root);
        q.filter(root.buildDefinition().itemId()._isNull()._not());
        q.select(root.buildDefinition().itemId(), root.buildResult().itemId());
        q.select(root.itemId());
        q.distinct();
        
        Map<UUID, Map<UUID, List<IStreamDirectoryHandle>>> buildDefinitions = new HashMap<UUID, Map<UUID, List<IStreamDirectoryHandle>>>();
        // Each page holds up to 512 rows. The loop keeps fetching the next page with the page
        // token until hasNext is false, so every row is read.
        IDataQueryPage results = queryService.queryData(q, new Object[0], 512);
        while(true){
            for (int i = 0; i < results.getSize(); i++)
            {
                UUID buildDef = results.getRow(i).getUUID(0);
                UUID buildResult = results.getRow(i).getUUID(1);
                UUID sd = results.getRow(i).getUUID(2);
                Map<UUID, List<IStreamDirectoryHandle>> resultMap;
                if(buildDefinitions.containsKey(buildDef)){
                    resultMap = buildDefinitions.get(buildDef);
                } else{
                    resultMap = new HashMap<UUID, List<IStreamDirectoryHandle>>();
                    buildDefinitions.put(buildDef, resultMap);
                }
                
                List<IStreamDirectoryHandle> sdList;
                if(resultMap.containsKey(buildResult)){
                    sdList = resultMap.get(buildResult);
                }else{
                    sdList = new ArrayList<IStreamDirectoryHandle>();
                    resultMap.put(buildResult, sdList);
                }
                
                sdList.add((IStreamDirectoryHandle) IStreamDirectory.ITEM_TYPE.createItemHandle(sd, null));
    
            }
            if(!results.hasNext())
                break;
            results = (IDataQueryPage) queryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
        }
        exit("queryBuildDefinitionWithScdBaseline"); //$NON-NLS-1$
        return buildDefinitions;
    }
    
    /**
     * Lazily built queries shared by all instances. Each is created on first use and reused
     * afterwards, and its UUID arguments are bound in the order newUUIDArg was called while it was
     * built.
     */
    private static IItemQuery FileSCDQueryForCD = null;
    private static IItemQuery FileSCDQuery = null;
    private static IItemQuery CDQuery = null;
    private static IItemQuery SDQuery = null;
    private static IItemQuery SDQueryNoBR = null;
    
    /**
     * Finds file source code data by file ID, component ID and stream ID, in that argument order,
     * limited to stream directories with neither a build definition nor a build result. The exists
     * clause links the file item to a stream directory whose component map entry for that
     * component lists it.
     */
    public static IItemQuery getFileSCD()
    {
        if(FileSCDQuery == null)
        {
        	BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
    
            IPredicate filePredicate = root.file().itemId()._eq(q.newUUIDArg());
            IPredicate pathPredicate = root._exists(rootSD, root.itemId(), rootSD.
            		componentDirectories().value().fileSourceCodeDatas().value().itemId(),
            		rootSD.componentDirectories().key()._eq(q.newUUIDArg())._and(
            		rootSD.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())._and(
            		rootSD.buildDefinition().itemId()._isNull()._and(rootSD.buildResult().itemId()._isNull()))));
            
            q.filter(filePredicate._and(pathPredicate));
            q.distinct();
            FileSCDQuery = q;
        }
        return FileSCDQuery;
    }
    
    /**
     * Same as getFileSCD, except that the third argument is a scan configuration ID instead of a
     * stream ID. It is rebuilt on every call rather than cached.
     */
    public static IItemQuery getFileSCDwithSC()
    {
        	BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
    
            IPredicate filePredicate = root.file().itemId()._eq(q.newUUIDArg());
            IPredicate pathPredicate = root._exists(rootSD, root.itemId(), rootSD.
            		componentDirectories().value().fileSourceCodeDatas().value().itemId(),
            		rootSD.componentDirectories().key()._eq(q.newUUIDArg())._and(
            		rootSD.scanConfiguration().itemId()._eq(q.newUUIDArg())._and(
            		rootSD.buildDefinition().itemId()._isNull()._and(rootSD.buildResult().itemId()._isNull()))));
            
            q.filter(filePredicate._and(pathPredicate));
            q.distinct();
            return q;
        
    }
    
    /**
     * Finds file source code data for a file ID that is listed in a given component directory. The
     * arguments are the file ID, then the component directory ID.
     */
    public static IItemQuery getFileSCDForCDQuery()
    {
        if(FileSCDQueryForCD == null)
        {
        	BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel root = BaseFileSourceCodeDataQueryModel.FileSourceCodeDataQueryModel.ROOT;
        	BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel rootCD = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
    
            q.filter(root.file().itemId()._eq(q.newUUIDArg())._and(root._exists(rootCD, 
            		rootCD.fileSourceCodeDatas().value().itemId(), root.itemId(),
            		rootCD.itemId()._eq(q.newUUIDArg()))));
            q.distinct();
            FileSCDQueryForCD = q;
        }
        return FileSCDQueryForCD;
    }
    
    /**
     * Finds stream directories by stream ID and build result ID, in that argument order.
     */
    public static IItemQuery getSDQuery()
    {
        if(SDQuery == null)
        {
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
            q.filter(root.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())._and(
            		root.buildResult().itemId()._eq(q.newUUIDArg())));
            q.distinct();
            SDQuery = q;
        }
        return SDQuery;
    }
    
    /**
     * Finds the stream directories of a stream that have neither a build result nor a build
     * definition. It takes one argument, the stream ID.
     */
    public static IItemQuery getSDQueryNoBuildResult()
    {
        if(SDQueryNoBR == null)
        {
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
            q.filter(root.scanConfiguration().stream().itemId()._eq(q.newUUIDArg())
            		._and(root. buildResult().itemId()._isNull())._and(root.buildDefinition().itemId()._isNull()));
            q.distinct();
            SDQueryNoBR = q;
        }
        return SDQueryNoBR;
    }
    
    
    /**
     * Like getSDQueryNoBuildResult but keyed by scan configuration ID, and rebuilt on every call.
     */
    public static IItemQuery getSDQueryScanConfigNoBuildResult()
    {
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
            q.filter(root.scanConfiguration().itemId()._eq(q.newUUIDArg())
            		._and(root. buildResult().itemId()._isNull())._and(root.buildDefinition().itemId()._isNull()));
            q.distinct();
            return q;
        
    }
    
    /**
     * Finds component directories for a component ID that are referenced from a given stream
     * directory. The arguments are the component ID, then the stream directory ID.
     */
    public static IItemQuery getCDforSDQuery()
    {
        if(CDQuery == null)
        {
        	BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel root = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
        	BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel rootSD = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
            IItemQuery q = IItemQuery.FACTORY.newInstance(root);
            q.filter(root.component().itemId()._eq(q.newUUIDArg())._and(root._exists(rootSD, 
            		rootSD.componentDirectories().value().itemId(), root.itemId(),
            		rootSD.itemId()._eq(q.newUUIDArg()))));
            q.distinct();
            CDQuery = q;
        }
        return CDQuery;
    }

    
	/**
	 * Translates the metadata query into a data query and runs it, with no parameters, for a first
	 * page of 512 rows. It wraps the result in ScdQueryPage, which gets the caller's rowLimit and
	 * the services it needs to fetch further pages and items.
	 */
	public IScdQueryPage executeScdQuery(
			IMetadataQuery query, int rowLimit) throws TeamRepositoryException {
		
		// make and run the data query
		IDataQuery dq = ScdQueryBuilder.createDataQueryFromMetadataQuery(query);		
		IDataQueryPage dataQueryPage = queryService.queryData(dq, IQueryService.EMPTY_PARAMETERS, 512);
				
		// make a custom scd query page that the caller can iterate over
		IScdQueryPage scdQueryPage = new ScdQueryPage(query, dataQueryPage, rowLimit, queryService, this, repositoryItemService);
		
		return scdQueryPage;
	}

	/**
	 * Returns the stream directory that holds user-added data, creating and saving one on first
	 * use. It is looked up by the fixed scan configuration ID among stream directories with no
	 * build; if several match, the first handle is used.
	 */
	public IStreamDirectoryHandle getUserAddedDataStreamDirectory() throws TeamRepositoryException {
    	
    	IItemQueryPage page = getQueryService().queryItems(InternalScdService.getSDQueryScanConfigNoBuildResult(), new Object[]{USER_ADDED_DATA_SCANCONFIG}, 512 );
    	
    	IStreamDirectoryHandle sdh;
    	//not in repo
    	
    	if(page.getResultSize() < 1)
    	{

    		
    		// The new directory refers to the scan configuration only by handle; no scan
    		// configuration item is created.
    		StreamDirectory sd = (StreamDirectory)IStreamDirectory.ITEM_TYPE.createItem();
    		sd.setScanConfiguration((IScanConfigurationHandle)IScanConfiguration.ITEM_TYPE.createItemHandle(USER_ADDED_DATA_SCANCONFIG, null));
    		sdh = (IStreamDirectoryHandle)getRepositoryItemService().saveItem(sd);

    	}
    	else
    	{
    		sdh = (IStreamDirectoryHandle) page.getItemHandles().get(0);
    	}
    	
		return sdh;
	}

	/**
	 * Returns the user-added component directory inside the user-added stream directory, creating
	 * either one as needed. A missing component directory is saved first, so that its handle can
	 * be put into the stream directory's component map under the component ID; the stream
	 * directory is then saved with that entry.
	 */
	public IComponentDirectoryHandle getUserAddedDataComponentDirectory() throws TeamRepositoryException {
		IStreamDirectoryHandle sdh = this.getUserAddedDataStreamDirectory();
    	
    	IItemQueryPage page = getQueryService().queryItems(InternalScdService.getCDforSDQuery(), new Object[]{USER_ADDED_DATA_COMPONENT, sdh.getItemId()}, 512 );
    	
    	IComponentDirectoryHandle cdh;

    	if(page.getResultSize() < 1)
    	{

    		// The component map is changed on a working copy of the fetched stream directory, and
    		// that working copy is then saved.
    		IStreamDirectory sd = (IStreamDirectory)repositoryItemService.fetchItem(sdh, IRepositoryItemService.COMPLETE).getWorkingCopy();
    		
    		ComponentDirectory cd = (ComponentDirectory)IComponentDirectory.ITEM_TYPE.createItem();
    		cd.setComponent((IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(USER_ADDED_DATA_COMPONENT, null));
    		// Must come before the map entry is added, so that the stream directory stores the
    		// handle of an item that has already been saved.
    		cdh = (IComponentDirectoryHandle)repositoryItemService.saveItem(cd);
    		sd.getComponentDirectories().put(USER_ADDED_DATA_COMPONENT, cdh);
    		
    		sdh = (IStreamDirectoryHandle) getRepositoryItemService().saveItem(sd);
    	}
    	else
    	{
    		cdh = (IComponentDirectoryHandle) page.getItemHandles().get(0);
    	}
    	
		return cdh;
	}

	/**
	 * Removes everything tied to a scan configuration, in this order: the SCD resource whose slug
	 * is the item-ID delimiter followed by the stream's UUID, the sync workspace, the scan
	 * workspace, the configuration itself, and last the scan-stream marker on the stream.
	 */
	public void deleteScanConfigurationWithoutProcess(IScanConfiguration scanConfiguration) throws TeamRepositoryException {
		deleteScdResourcesBySlug(new String[] {ResourceUtil.ITEM_ID_DELIMITER + scanConfiguration.getStream().getItemId().getUuidValue() });
		
		// A workspace that is already gone is ignored, and a missing permission is only logged at
		// info level. In both cases the deletion goes on.
		if (scanConfiguration.getSyncWorkspace() != null)
		{
			try {
			IWorkspace workspace = null;
				workspace = (IWorkspace)repositoryItemService.fetchItem(scanConfiguration.getSyncWorkspace(),
                        IRepositoryItemService.COMPLETE);
				scmService.deleteWorkspace(workspace, null, null);
			}
			catch (ItemNotFoundException e) {
				// nothing to do
			}
			catch(PermissionDeniedException e)
			{
				log.info("Cannot delete synch workspace for scan configuration");
			}
		}
		if (scanConfiguration.getScanWorkspace() != null)
		{
			try {
			IWorkspace workspace = null;
				workspace = (IWorkspace)repositoryItemService.fetchItem(scanConfiguration.getScanWorkspace(),
                        IRepositoryItemService.COMPLETE);
				scmService.deleteWorkspace(workspace, null, null);
			}
			catch (ItemNotFoundException e) {
				// nothing to do
			}
			catch(PermissionDeniedException e)
			{
				log.info("Cannot delete scan workspace for scan configuration");
			}
		}
		
		// The stream handle is read before the configuration is deleted and used afterwards to
		// update the stream.
		IWorkspaceHandle streamHandle = scanConfiguration.getStream();
		
		repositoryItemService.deleteItem(scanConfiguration);
		
		try {
			
			IWorkspace stream = null;
			stream = (IWorkspace)repositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
			// Sets the workspace property team.enterprise.scan.stream to the string false. A
			// stream that no longer exists is ignored.
			scmService.setWorkspaceProperty(stream, "team.enterprise.scan.stream", Boolean.FALSE.toString(),null,null); //$NON-NLS-1$
		} catch (ItemNotFoundException e) {
			// nothing to do
		}
	}
	
	/**
	 * Deletes each slug's resource in the team_enterprise_scd collection, if it exists, through a
	 * JFS client made for this service. Any exception is wrapped in TeamRepositoryException and
	 * ends the loop, so later slugs are not processed.
	 */
	protected void deleteScdResourcesBySlug(String[] slugs) throws TeamRepositoryException
    {
        enter("deleteResourcesBySlug"); //$NON-NLS-1$
        
        JfsClientUtil jfsClient = JfsClientUtil.makeDefaultClient(this, "com.ibm.team.enterprise.dependencyMetadata");
        
        for (String slug : slugs) {
            try {
            if (jfsClient.existsResource("team_enterprise_scd", slug)) { //$NON-NLS-1$
            	jfsClient.deleteResource("team_enterprise_scd", slug); //$NON-NLS-1$
            }
            } catch( Exception e ) {
            	 throw new TeamRepositoryException(e);
            }
            
        }
        
        exit("deleteResourcesBySlug"); //$NON-NLS-1$
    }

	
	/**
	 * Deletes a mix of handles one by one. File source code data is deleted together with its
	 * nested parts, while dependency, complex attribute, stream directory and component directory
	 * handles are deleted directly. Any other type throws IllegalArgumentException, after the
	 * items earlier in the collection have already been deleted.
	 */
	public void deleteItems(Collection<? extends IItemHandle> items) throws TeamRepositoryException {
		
		for( IItemHandle i : items ) {
			if( i instanceof IFileSourceCodeDataHandle )
				deleteFileSourceCodeData((IFileSourceCodeDataHandle)i);
			else if( i instanceof IDependencyHandle || i instanceof IComplexAttributeHandle ) 
				this.repositoryItemService.deleteItem(i);
			else if(i instanceof IStreamDirectoryHandle )
			{
				this.repositoryItemService.deleteItem(i);
			}
			else if(i instanceof IComponentDirectoryHandle)
			{
				this.repositoryItemService.deleteItem(i);
			}
			else
				throw new IllegalArgumentException("Only intended for FileSourceCodeData style artifacts, not type " + i.getItemType().getName());
		}
		
	}

	/**
	 * Loads the item with fetchComplete so its lists hold full items, then deletes children before
	 * the parent: each fetched dependency with its parts, the file item's own complex attributes,
	 * its extended item, and last the file item. A dependency left as a plain handle because it
	 * could not be fetched is skipped.
	 */
	public void deleteFileSourceCodeData(IFileSourceCodeDataHandle fscd) throws TeamRepositoryException {
		IFileSourceCodeData data = fetchComplete(fscd);
		
		for( IDependencyHandle d : data.getDependencies() ) {
			if( d instanceof IDependency ) deleteDependency((IDependency)d);
		}
			
		for( IComplexAttributeHandle c : data.getComplexAttributes() ) {
			deleteComplexType((IComplexAttribute)c);
		}
			
		deleteExtendedItem(data);
		
		repositoryItemService.deleteItem(data);
			
		
	}
	
	/**
	 * Deletes the dependency's complex attributes recursively, then its extended item, then the
	 * dependency itself.
	 */
	protected void deleteDependency(IDependency dep) throws TeamRepositoryException {
		 
		for( IComplexAttributeHandle c : dep.getComplexAttributes() ) {
				 deleteComplexType((IComplexAttribute)c);
		}
		deleteExtendedItem(dep);
		repositoryItemService.deleteItem(dep);
	}
	
	 /**
	  * Depth first, so nested attributes are deleted before the attribute that lists them. The
	  * nested entries are cast to full items, which holds when the attribute came from
	  * fetchComplete.
	  */
	 protected void deleteComplexType(IComplexAttribute attrib) throws TeamRepositoryException {
		 
		 for( IComplexAttributeHandle c : attrib.getComplexAttributes() ) {
			 deleteComplexType((IComplexAttribute)c);
		 }
		 
		 repositoryItemService.deleteItem(attrib);
	 }
	 
	 /**
	  * The extended item is deleted through IExtendedItemService rather than through the
	  * repository item service.
	  */
	 private void deleteExtendedItem( IExtendedItem item ) throws TeamRepositoryException {
		 if( item.getExtendedItem() != null ) {
			((IExtendedItemService)getService(IExtendedItemService.class)).delete(item.getExtendedItem());
		 }
	 }

	public void deleteStreamDirectory(IStreamDirectoryHandle streamDirectory)
			throws TeamRepositoryException {
		repositoryItemService.deleteItem(streamDirectory);
		
	}

	/**
	 * Plain repository save, without the nested-item handling of saveFileSourceCodeData.
	 */
	public IStreamDirectoryHandle saveStreamDirectory( IStreamDirectory streamDirectory ) throws TeamRepositoryException {
		return (IStreamDirectoryHandle) getRepositoryItemService().saveItem(streamDirectory);
	}

	public IComponentDirectoryHandle saveComponentDirectory(IComponentDirectory componentDirectory)
    throws TeamRepositoryException {
		return (IComponentDirectoryHandle) getRepositoryItemService().saveItem(componentDirectory);
	}

	/**
	 * Finds the user-added file source code data for a file, with the arguments bound as file ID,
	 * the fixed user-added component ID and the fixed user-added scan configuration ID. As in
	 * getSourceCodeData, one match is loaded fully, no match gives null and several matches throw.
	 */
	public IFileSourceCodeData getUserAddedData(IVersionableHandle versionableHandle)
	throws TeamRepositoryException {
		AssertHelper.validateParam(versionableHandle, "versionableHandle"); //$NON-NLS-1$
		
		IItemQueryPage results = this.getQueryService().queryItems(InternalScdService.getFileSCDwithSC(), new Object[]{versionableHandle.getItemId(), USER_ADDED_DATA_COMPONENT, USER_ADDED_DATA_SCANCONFIG}, 512 );
		
		if(results.getItemHandles().size() == 1)
		{
			return fetchComplete((IFileSourceCodeDataHandle)results.getItemHandles().get(0));
		}
		else if(results.getItemHandles().isEmpty())
		{
			return null;
		}
		else
		{
			//There shouldn't be more than one value for the combination
		    throw new TeamRepositoryException("Illegal Server State, conflicting handles for given values");
		}
	}
	
	/**
	 * Builds a data query for the component ID of each component directory that lists source code
	 * data for a given file, within a stream's stream directories that have no build. The
	 * arguments are the stream ID, then the file ID.
	 */
	private IDataQuery getQueryComponentForFile(){
	
		BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel root = BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(root);
		IPredicate sdPred = root.scanConfiguration().stream().itemId()._eq(query.newUUIDArg()).
				_and(root.buildResult().itemId()._isNull()).
				_and(root.buildDefinition().itemId()._isNull());
		IPredicate scdPred = root.componentDirectories().value().fileSourceCodeDatas().value().file().itemId()._eq(query.newUUIDArg());
		query.filter( sdPred._and(scdPred) );
		// Only the component ID column is selected, so each row holds one UUID at index 0.
		query.select(root.componentDirectories().value().component().itemId());
		return query;
	}

	/**
	 * Returns the single component ID found for the file in the stream. It returns null when there
	 * is no match, when there is more than one (logged as an error), or when the query throws (the
	 * exception is logged). Only the first page, up to 512 rows, is counted.
	 */
	public UUID queryComponentForFile(UUID streamUUID,
			UUID fileUUID) {
		IDataQuery query = this.getQueryComponentForFile();
		Object[] args = new Object[2];
		args[0] = streamUUID;
		args[1] = fileUUID;
		try {
			IDataQueryPage results = queryService.queryData(query, args, 512);
			int size = results.getSize();
			if(size > 1){
				log.error("more than one component result for file " + fileUUID.getUuidValue());
				return null;
			}				
			else if(size == 1){
				IDataRow row = results.getRow(0);
				return row.getUUID(0);
			}
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}
	
}
