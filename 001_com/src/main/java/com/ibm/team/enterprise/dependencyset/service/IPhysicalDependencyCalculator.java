package com.ibm.team.enterprise.dependencyset.service;

import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.internal.dependencyset.service.utils.LogicalDependencyCalculator;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Service for BF-specific calculation of Physical Dependencies.
 * 
 */
public interface IPhysicalDependencyCalculator {
	/**
	 * Gets all of the physical library dependency files used by this logical source file.
	 * @param fileItem
	 * @param languageDefinition
	 * @param calculator
	 * @param physicalDependencies
	 * @param config
	 * @param versionablesMap
	 * @param versionableCache
	 * @param warningsSet
	 * @throws TeamRepositoryException
	 */
	public void getAllPhysicalDependencies(IVersionable fileItem,
			ILanguageDefinition languageDefinition, LogicalDependencyCalculator calculator,
			ArrayList<IInputBuildFile> physicalDependencies, IConfigurationUtility config, Map<String, String> versionablesMap,
			VersionableCacheUtility versionableCache, Set<String> warningsSet) throws TeamRepositoryException;

	/**
	 * This is the result of 'guessing' the physical dependency for a logical one
	 * 
	 */
	public static class Winner {
		/**
		 * The file item the guess was made for; every field is set only by the constructor and has
		 * no setter.
		 */
		private IVersionable fileItem;
		private IInputBuildFile physicalDependency;
		private String resourceDefUUID;

		/**
		 * Stores the three values as given, with no null checks, so any of them may be null if the
		 * caller passes null.
		 */
		public Winner(IVersionable fileItem, IInputBuildFile physicalDependency, String resourceDefUUID) {
			this.fileItem = fileItem;
			this.physicalDependency = physicalDependency;
			this.resourceDefUUID = resourceDefUUID;
		}

		public IVersionable getFileItem() {
			return fileItem;
		}

		/**
		 * Returns the guessed physical dependency exactly as it was passed to the constructor.
		 */
		public IInputBuildFile getPhysicalDependency() {
			return physicalDependency;
		}

		/**
		 * Kept as a string rather than a repository UUID, so callers comparing it against UUID
		 * objects must convert first.
		 */
		public String getResourceDefUUID() {
			return resourceDefUUID;
		}
	}

	/**
	 * Create a physical dependency for the file itself
	 * 
	 * @param fileItem
	 * @param config
	 * @param versionableCache
	 * @param compUUID
	 * @return input build file record
	 * @throws TeamRepositoryException
	 */
	public IInputBuildFile createSelfPhysicalDependency(IVersionable fileItem,
														IConfigurationUtility config, 
														VersionableCacheUtility versionableCache,
														String compUUID) throws TeamRepositoryException;

	/**
	 * Create physical dependency with given type and element name matching filename for given subcontainer. 
	 * @param dependencyType dependency type
	 * @param subContainer
	 * @param fileName
	 * @param config
	 * @param versionableCache
	 * @param compUUID
	 * @return input build file record
	 * @throws TeamRepositoryException
	 */
	public IInputBuildFile createPhysicalDependencyWithType(String dependencyType,
			IVersionable subContainer, String fileName, 
			IConfigurationUtility config, VersionableCacheUtility versionableCache, String compUUID
			) throws TeamRepositoryException;

	/**
	 * Create physical dependency with given type and element name for given subcontainer. 
	 * @param objectFile
	 * @param dependencyType
	 * @param subContainer
	 * @param compUUID
	 * @param config
	 * @param versionableCache
	 * @param elementName
	 * @return input build file record
	 * @throws TeamRepositoryException
	 */
	public IInputBuildFile createPhysicalDependencyWithType(
			IBuildableFile objectFile, String dependencyType, IVersionable subContainer, 
			String compUUID, IConfigurationUtility config, VersionableCacheUtility versionableCache, String elementName)
			throws TeamRepositoryException;

	/**
	 * Create a physical dependency for the object file itself
	 *
	 * @param objectFile
	 * @return input build file record
	 * @throws TeamRepositoryException
	 */
	public IInputBuildFile createSelfPhysicalDependency(
			IBuildableFile objectFile) throws TeamRepositoryException;
	
	/**
	 * Create a physical dependency with given type and element name matching filename
	 * 
	 * @param objectFile
	 * @param dependencyType
	 * @return input build file record
	 * @throws TeamRepositoryException
	 */
	public IInputBuildFile createPhysicalDependencyWithType(
			IBuildableFile objectFile, String dependencyType)
			throws TeamRepositoryException;

	/**
	 * These three setters inject the services an implementation uses; nothing in this interface
	 * orders them, so callers should set all three before calculating dependencies.
	 */
	public void setSystemDefinitionService(ISystemDefinitionModelService sds);
	public void setRepositoryItemService(IRepositoryItemService ris);
	public void setScmService(IScmService scm);

}
