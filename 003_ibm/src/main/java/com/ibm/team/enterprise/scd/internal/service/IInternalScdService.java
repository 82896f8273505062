package com.ibm.team.enterprise.scd.internal.service;

import com.ibm.team.enterprise.metadata.query.common.IMetadataQuery;
import com.ibm.team.enterprise.scd.common.model.IComponentDirectory;
import com.ibm.team.enterprise.scd.common.model.IComponentDirectoryHandle;
import com.ibm.team.enterprise.scd.common.model.IFileSourceCodeData;
import com.ibm.team.enterprise.scd.common.model.IFileSourceCodeDataHandle;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.common.model.IScanConfigurationHandle;
import com.ibm.team.enterprise.scd.common.model.IScanRequest;
import com.ibm.team.enterprise.scd.common.model.IScanRequestHandle;
import com.ibm.team.enterprise.scd.common.model.IScanResult;
import com.ibm.team.enterprise.scd.common.model.IScanResultHandle;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectory;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectoryHandle;
import com.ibm.team.enterprise.scd.common.query.util.IScdQueryPage;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.List;

/**
 * Internal service operations for scan configurations, requests and results, and for the source
 * code data kept with them. Several methods bypass the usual indexing and processing, so callers
 * take on those checks themselves.
 */
public interface IInternalScdService {

	/**
	 * Delete scan results which have no working directories or
	 *  that have a working directory but no workspace, or workspace but no data stream and have no repo and no processes in repo
	 * @param scanResultHandle
	 * @throws TeamRepositoryException
	 */
	public void deleteScanResultWithoutProcess(IScanResultHandle scanResultHandle) throws TeamRepositoryException;

	
	/**
	 * Calls pruneScanResults on all the scan configuration
	 * @throws TeamRepositoryException
	 */
	public void pruneAllScanResults() throws TeamRepositoryException;
	
	/**
	 * Cancel the scan result pruner task
	 */
	public void cancelScanResultPrunerTask();
	
	/**
	 * Delete scan results whose dependencies have been deleted
	 * @throws TeamRepositoryException
	 */
	public void deleteScanResultsWithDanglingReferences() throws TeamRepositoryException;
	
	/**
	 * Delete scan requests whose dependencies have been deleted
	 * @throws TeamRepositoryException
	 */
	public void deleteScanRequestsWithDanglingReferences() throws TeamRepositoryException;
	
	/**
	 * Delete a scan request
	 * @param scanRequestHandle
	 * @throws TeamRepositoryException
	 */
	public void deleteScanRequest(IScanRequestHandle scanRequestHandle) throws TeamRepositoryException;
	
	/**
	 * Save the ScanConfiguration. NOTE that this method will not attempt to index the ScanConfiguration or process the ScanConfiguration.
	 * This method will allow the directory and workspace name of the ScanConfiguration to be set, which is normally not allowed in an API.
	 * Also note that if the ScanConfiguration is a new configuration (no itemId) this method will fail.
	 * 
	 * @param scanConfiguration
	 * @return the saved ScanConfiguration
	 * @throws TeamRepositoryException
	 */
	public IScanConfiguration saveScanConfigurationWithoutProcess(IScanConfiguration scanConfiguration) throws TeamRepositoryException;

	/**
	 * Delete dangling scan workspaces
	 * @throws TeamRepositoryException
	 */
	public void deleteDanglingScanWorkspaces() throws TeamRepositoryException;
	
	/**
	 * Gets IFileSourceCodeData associated with the given workspace, component, and file version handle (IVersionableHandle)
	 * @param workspace
	 * @param component
	 * @param file
	 * @return IFileSourceCodeData
	 * @throws TeamRepositoryException
	 */
	public IFileSourceCodeData getSourceCodeData(IWorkspaceHandle workspace, IComponentHandle component, IVersionableHandle file) throws TeamRepositoryException;
	
	/**
	 * Returns boolean indicating whether provided scan result is complete
	 * @param scanResultHandle
	 * @return boolean
	 * @throws TeamRepositoryException
	 */
	public boolean isScanCompleted(IScanResultHandle scanResultHandle) throws TeamRepositoryException; 
	
	/**
	 * Returns the orphaned streamDirectories from the streamDirectory dataset.
	 * @throws TeamRepositoryException
	 */
	public List<IStreamDirectoryHandle> getUnusedBuildBaselines() throws TeamRepositoryException;
	
	/**
	 * Fetches the full state of the given source code data item.
	 */
	public IFileSourceCodeData fetchComplete(IFileSourceCodeDataHandle handle) throws TeamRepositoryException;
	
	public IFileSourceCodeDataHandle saveFileSourceCodeData(IFileSourceCodeData fileSourceCodeData) throws TeamRepositoryException;
	
	/**
	 * The idx argument is passed through as an Object, so callers must supply whatever the
	 * implementation expects for it.
	 */
	public IFileSourceCodeDataHandle saveFileSourceCodeDataFaultTolerant(IFileSourceCodeData fileSourceCodeData, Object idx) throws TeamRepositoryException;

	public IStreamDirectoryHandle saveStreamDirectory(IStreamDirectory streamDirectory) throws TeamRepositoryException;
	
	public IComponentDirectoryHandle saveComponentDirectory(IComponentDirectory componentDirectory) throws TeamRepositoryException;

	/**
	 * The stream directory that holds user-added data.
	 */
	public IStreamDirectoryHandle getUserAddedDataStreamDirectory() throws TeamRepositoryException;

	/**
	 * The component directory that holds user-added data.
	 */
	public IComponentDirectoryHandle getUserAddedDataComponentDirectory() throws TeamRepositoryException;

	/**
	 * Also call fetchComplete on the item handle after getting this
	 * @param file
	 * @return IFileSourceCodeData of the file
	 * @throws TeamRepositoryException
	 */
	public IFileSourceCodeData getUserAddedData(IVersionableHandle file) throws TeamRepositoryException;

	/**
	 * Deletes the given stream directory.
	 */
	public void deleteStreamDirectory(IStreamDirectoryHandle sdh) throws TeamRepositoryException;
	
	/**
	 * pageSize sets how many results each page of the returned query page holds.
	 */
	public IScdQueryPage executeScdQuery(IMetadataQuery query, int pageSize) throws TeamRepositoryException;
	
	/**
	 * The upper limit on how many scan results a single prune pass may delete, so a large backlog
	 * is cleared over several runs.
	 */
	public static final int MAX_RESULTS_TO_DELETE_PER_PRUNE = 500; 

	/**
	 * Finds the component in the given stream that holds the file with this content UUID. Unlike
	 * the other methods, it declares no checked exception.
	 */
	public UUID queryComponentForFile(UUID fileContentUUID, UUID streamItemId);

	/**
	 * Delete the given items
	 * @param itemhandles
	 * @throws TeamRepositoryException
	 */
	void deleteItems(Collection<? extends IItemHandle> itemhandles)
			throws TeamRepositoryException;


	/**
	 * Save the ScanResult.
	 * 
	 * @param scanResult
	 * @return the saved ScanResult
	 * @throws TeamRepositoryException
	 */
	IScanResult saveScanResult(IScanResult scanResult) throws TeamRepositoryException;


	/**
	 * Save the ScanRequest. NOTE that this method will not attempt to index the ScanRequest or process the ScanRequest.
	 * The ScanRequest should have an itemId.
	 * 
	 * @param request
	 * @return the saved ScanRequest
	 * @throws TeamRepositoryException
	 */
	IScanRequest saveScanRequest(IScanRequest request)  throws TeamRepositoryException;
	/**
	 * Delete the ScanConfiguration and the backing WorkingDirectory. 
	 * 
	 * @param scanConfiguration
	 * @throws TeamRepositoryException
	 */
	public void deleteScanConfigurationWithoutProcess(IScanConfiguration scanConfiguration)   throws TeamRepositoryException;
	
	/**
	 * Prunes the ScanResults associated with the given scanConfiguration.
	 * 
	 * @param scanConfigurationHandle
	 * @throws TeamRepositoryException
	 */
	void pruneScanResults(IScanConfigurationHandle scanConfigurationHandle)  throws TeamRepositoryException;

}
