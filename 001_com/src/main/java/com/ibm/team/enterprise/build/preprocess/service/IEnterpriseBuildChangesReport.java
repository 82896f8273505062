package com.ibm.team.enterprise.build.preprocess.service;

import com.ibm.team.enterprise.build.common.IDeletedBuildableFile;
import com.ibm.team.enterprise.internal.build.preprocess.service.FAFileInfo;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Report which contains all information about the files changed in the build and to build.
 * 
 * Enterprise build adding files to load in the preprocess report should use the API addFileToLoad.
 */
public interface IEnterpriseBuildChangesReport extends IEnterpriseBuildPreprocessRequest {
	

	/** What options can be used to force files to be loaded/not loaded */
	public enum FileLoadForceOpts {
		/** Force file to always be loaded */
		ALWAYS_LOAD,
		/** Force file to always be unloaded */
		IGNORE_LOAD,
		/** Force file to be loaded for a personal build. */
		PERSONAL_LOAD
	}
	
	/**
	 *  Reasons for files to be built
	 */
	public enum FileChangeReason {
		/** File is to be built as it is new to the build stream. */
		NEW_FILE,
		/** File was modified and needs to be rebuilt */
		MODIFIED_FILE,
		/** File is to be deleted. */
		DELETED_FILE,
		/** File is always to be built. */
		ALWAYS_BUILD,
		/** File is to be rebuilt as it was skipped in a previous build. */
		PREVBUILD_SKIPPED_FILE}

	/**
	 * Gets a list of all files uuid changed in the build for a particular reason.
	 * 
	 * @param reason the {@link FileChangeReason}.
	 * @return the list of file uuids.
	 */
	public List<UUID> getAllFilesUUIDByChange(FileChangeReason reason);

	/**
	 * Gets a list of all files changed in the build as a {@link IVersionable} for given reason.
	 * 
	 * @param reason the {@link FileChangeReason}.
	 * @return the list of files changed as a {@link IVersionable}.
	 */
	public List<IVersionable> getAllVersionablesByChange(FileChangeReason reason);

	/**
	 * Gets a map per component (component item id as key) of files as uuid for the build for a given reason.
	 * 
	 * @param reason the FileChangeReason
	 * @return the map of files per component for a given reason.
	 */
	public Map<UUID, List<UUID>> getFilesUUIDByChangeComponent(FileChangeReason reason);
	
	/**
	 * Gets a map per component of ALL files reported as changes.
	 * @return the map of files per component for all reasons.
	 */
	public Map<UUID, List<UUID>> getAllFilesUUIDByChangeComponent();

	/**
	 * Gets a map per component (component item id as key) of files as a {@link IVersionable} for a given reason.
	 * 
	 * @param reason the {@link FileChangeReason}.
	 * @return the map of files per component for a given reason.
	 */
	public Map<UUID, List<IVersionable>> getVersionablesByChangeComponent(FileChangeReason reason);

	/**
	 * Gets the list of files that always need to be loaded. 
	 * The list is defined by the ALWAYS_LOAD option. 
	 * @return the list of files always to load.
	 */
	public List<UUID> getFilesUUIDAlwaysLoad();

	/**
	 * Gets the list of files that never need to be loaded to the build.
	 * The list is defined by the IGNORE_LOAD option.
	 *  
	 * @return the list of files to never load.
	 */
	public List<UUID> getFilesUUIDNotLoad();

	/**
	 * Gets a list of files to load by force option.
	 * The list is defined by an option of the {@link FileLoadForceOpts} enumeration.
	 * 
	 * @param option the force load option
	 * @return the list of files to load with given option.
	 */
	public List<UUID> getFilesUUILoadByReason(FileLoadForceOpts option);
	
	/**
	 * Gets a list of all changed files to load to the build.
	 * @return the list of changed files.
	 */
	public List<UUID> getAllChangedFilesUUID();
	
	/**
	 * Gets a list of all changes as {@link IVersionable} files to load to the build.
	 * @return the list of changed files.
	 */
	public List<IVersionable> getAllChangedVersionables();

	/**
	 * The change in the stream for a file identified by its uuid.
	 * 
	 * @param fileUUID the uuid of the file.
	 * @return the change file.
	 */
	public IVersionable getVersionableChange(UUID fileUUID);
	
	/**
	 * Returns the work items associated to each versionable uuid.
	 * @return the file uuid / work item ids map.
	 */
	public Map<UUID, Set<Integer>> getVersionablesUUIDWorkItem();

	/**
	 * Returns true if any of the build components changed.
	 * @return true if any of the build components changed.
	 */
	public boolean haveBuildComponentsChanged();
	
	/**
	 * Returns true if any of the build properties changed.
	 * @return true if any of the build properties changed.
	 */
	public boolean haveBuildPropertiesChanged();
	
	/**
	 * Returns a map of deleted Buildable files identified by its build identifier.
	 * @return the map of deleted buildable files if any.
	 */
	public Map<String, IDeletedBuildableFile> getDeletedBuildables();

	/**
	 * Adds a deleted buildable file for later processing.
	 * @param deletedBF the deleted build file.
	 */
	public void addDeletedBuildableFile(IDeletedBuildableFile deletedBF);

	/**
	 * Adds a file to load to the build files to load, providing all needed load info for it
	 * @param file the {@link FAFileInfo} of the file to load
	 */
	public void addFileToLoad(FAFileInfo file);
	
	/**
	 * Return the additional load information to load files in the build
	 * @return the set of {@link FAFileInfo}
	 * @see #addFileToLoad(FAFileInfo) 
	 */
	public Set<FAFileInfo> getLoadFilesInfo();
	
	
    /**
     * Returns TRUE if and only if the list of build languages changed, meaning different languages.
     * 
     * @return TRUE if build list changed
     */
    public boolean haveBuildLangListChanged();

    /**
     * Gets all the files changed per component.
     * 
     * @return a map of list of changed files as  {@link IVersionable} per component indexed by their uuid.
     */
	Map<UUID, List<IVersionable>> getAllChangedFilesByComponent();    

}
