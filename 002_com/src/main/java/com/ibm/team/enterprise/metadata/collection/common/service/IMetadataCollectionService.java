package com.ibm.team.enterprise.metadata.collection.common.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Map;

public interface IMetadataCollectionService {

	void updateAllMetadata();

	/**
	 * The flag selects whether processing starts from the last successful processing rather than
	 * from scratch.
	 */
	void updateMetadata(IWorkspaceHandle[] workspaces, boolean baseOnLastSuccessfulProcessing) throws Exception;
	
	// Allows the deletion of metadata that has been stored against wks/streams
	// see also String[] reset(String[] streamUUIDs, int flags)
	void deleteMetadata(IWorkspaceHandle[] workspaces) throws Exception;
	
	// get & set metadata on a sourcefile.
	String  getSourceFileMetadata(String repositoryURL, String componentId, String genericKey) throws TeamRepositoryException;
	/**
	 * The source file is addressed by repository URL, component id and key together.
	 */
	void    setSourceFileMetadata(String repositoryURL, String componentId, String genericKey, String genericValue) throws TeamRepositoryException;
	
	/**
	 * Kept only for existing callers; the annotation marks it for no new use.
	 */
	@Deprecated
	String getComponentMetadata(String componentName, String repositoryURL, Integer maxResults, String workspaceName) throws TeamRepositoryException;
    @Deprecated
    void setComponentMetadata(String componentName, String repositoryURL, Integer maxResults, String workspaceName) throws TeamRepositoryException;
    
    // Reset & update are driven by a String[] of Stream resource identifiers
    String[] reset(String[] streamUUIDs, int flags) throws TeamRepositoryException;
    /**
     * Takes the same arguments as reset, but returns a single String rather than a String array.
     */
    String   reset2(String[] streamUUIDs, int flags) throws TeamRepositoryException;
    /**
     * Driven by resource identifiers, like reset.
     */
    String   update(String[] UUIDs) throws TeamRepositoryException;
    
    /**
     * The job id is one whose progress is queried through this call.
     */
    String[] getResetOrUpdateStatus(String jobId) throws TeamRepositoryException;
    String getScanningStatusForStreams(IProjectAreaHandle projectArea) throws TeamRepositoryException;
    void updateScanningStatusForStreams(String scanningStatus) throws TeamRepositoryException;
    /**
     * The outer key is a String and the inner map is keyed by Integer, as declared.
     */
    Map<String, Map<Integer, String>> getMetadataComponentVersionsForStreams(IWorkspaceHandle workspaceItem) throws TeamRepositoryException;
    
    /**
     * The storage area is given as a String name.
     */
    void updateMetadataForStream(IWorkspace iWorkspace, boolean baseOnLastSuccessfulProcessing, String storageArea) throws Exception;
    
    /**
     * Returns a String array for the created baseline.
     */
    String[] createBuildBaseline(IWorkspaceHandle workspaceHandle, String name, String comment) throws Exception;

    
    void deleteMetadataBaseline(String baselineUUID) throws Exception;
    
    /**
     * Resources are identified by slug strings rather than handles.
     */
    void deleteResourcesBySlug(String[] slugs) throws Exception;
    
    /**
	 * DELETE a JFS workspace
	 * 
	 * @param repositoryURL
	 * 
	 * @throws TeamRepositoryException
	 */
	void deleteMetadataWorkspace(String repositoryURL) throws TeamRepositoryException;
	
	/**
	 * Updates the workspace data from the given baselines.
	 * 
	 * @param workspaceUUID
	 * @param liveBaselineUUID
	 * @param allBaselineUUIDs
	 * @return
	 * @throws TeamRepositoryException
	 */
	String[] updateStreamComponentsFromBaseline(String workspaceUUID, String liveBaselineUUID, String[] allBaselineUUIDs) throws TeamRepositoryException;
	
	
	/**
	 * Updates the metadata workspaces of a workspace for the given baselines.
	 * 
	 * @param iWorkspaceHandle
	 * @param iBaselines
	 * @throws TeamRepositoryException
	 */
	void updateMetadataWorkspaces(IWorkspaceHandle iWorkspaceHandle, IBaselineHandle[] iBaselines) throws TeamRepositoryException;
	

    
    /**
     * Checks a workspace before unlockStreamForScanning is called for it.
     */
    boolean isAutoUnlockStreamNecessary(IWorkspace iWorkspace);
    /**
     * Returns a workspace object; callers holding iWorkspace may need to use the returned one.
     */
    IWorkspace unlockStreamForScanning(IWorkspace iWorkspace) throws TeamRepositoryException;
    
    void removeSystemIndexForSCDStorageAreas() throws Exception;
    
    String[] getUnusedBuildBaselines() throws TeamRepositoryException;
}
