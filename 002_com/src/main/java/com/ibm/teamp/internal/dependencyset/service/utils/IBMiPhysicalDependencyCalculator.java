package com.ibm.teamp.internal.dependencyset.service.utils;

import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.dependencyset.common.DependencySetException;
import com.ibm.team.enterprise.dependencyset.common.ILogicalDependency;
import com.ibm.team.enterprise.dependencyset.service.AbstractPhysicalDependencyCalculator;
import com.ibm.team.enterprise.dependencyset.service.DependencyMatch;
import com.ibm.team.enterprise.dependencyset.service.IPhysicalDependencyCalculator;
import com.ibm.team.enterprise.ibmi.systemdefinition.common.ibmi.IIBMiTranslator;
import com.ibm.team.enterprise.ibmi.systemdefinition.common.util.ibmi.IBMiSearchPathUtilities;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.util.SearchPathUtils;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.teamp.dependencyset.service.nls.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IBM i implementation of dependency calculation.
 */
public class IBMiPhysicalDependencyCalculator extends AbstractPhysicalDependencyCalculator {

	/**
	 * Cache for search paths
	 */
	private Map<UUID, ISearchPath> fCachedSearchPaths = new HashMap<UUID, ISearchPath>();
	/**
	 * Cache for Resource definitions
	 */
	private Map<UUID, IResourceDefinition> fCachedResourceDefinitions = new HashMap<UUID, IResourceDefinition>();
	
	/**
	 * Cache for Resource properties
	 */
	private Map<UUID, String> fCachedProjectResourcePropertySourceLibrary = new HashMap<UUID, String>();
	/**
	 * Cache for Resource properties
	 */
	private Map<UUID, String> fCachedProjectResourceDefinitionRevision = new HashMap<UUID, String>();


	/**
	 * Obtains the dependency primary winner.
	 * 
	 * If the search path does not define both the source library and the object
	 * library, a match located in the project's source library or object library
	 * wins immediately. Otherwise, among the matches located in a library of the
	 * search path, the one whose library comes first in the search path is selected.
	 * 
	 */
	@Override
	protected IPhysicalDependencyCalculator.Winner getWinner(IVersionable logicalDependencyNode,
			ITranslator translator, ILogicalDependency logicalDependency,
			List<DependencyMatch> matches, String prefix,
			VersionableCacheUtility versionableCacheUtility,
			Map<String, String> buildProperties) throws TeamRepositoryException {
		IIBMiTranslator iTranslator = (IIBMiTranslator) translator;
		String projectManagedLibraryUUID = null;
		String projectSourceLibraryUUID = null;
		// Get search path used when building
		String searchPathUUID = getSearchPathUUID(iTranslator, buildProperties);
		ISearchPath translatorSearchPath = null;
		// An absent or unparsable search path UUID leaves the search path null, and the library
		// lookups below are called with null.
		if (null != searchPathUUID && isValidUuid(searchPathUUID)) {
			UUID spuuid = UUID.valueOf(searchPathUUID);
			translatorSearchPath = fCachedSearchPaths.get(spuuid);
			if (null == translatorSearchPath) {
				// not found uses system definition to fetch it
				translatorSearchPath = fSystemDefinitionService.getSearchPath(spuuid);
				if (null != translatorSearchPath) {
					// update map
					fCachedSearchPaths.put(spuuid, translatorSearchPath);
				}
			}
		}
		// Get object library
		projectManagedLibraryUUID = SearchPathUtils
				.getObjectLibraryUUID(translatorSearchPath);
		// Get source library
		projectSourceLibraryUUID = SearchPathUtils
				.getSourceLibraryUUID(translatorSearchPath);
		// Without a usable search path the list is empty, so no match can win by search path order
		// and only the project library shortcut can pick one.
		List<String> libUUIDSearchPath = (null == translatorSearchPath ? new ArrayList<String>() : translatorSearchPath
				.getPath());
		
		// Select the best matching file
		IPhysicalDependencyCalculator.Winner winner = null;
		// The winner stays null when no match is a file item, no match yields a physical
		// dependency, or no match sits in a known library.
		for (int j = 0; j < matches.size(); j++) {
			String projMatch2 = null;
			IFileItem matchVersionable = null;
			if (matches.get(j).getVersionable() instanceof IFileItemHandle) {
				matchVersionable = (IFileItem) matches.get(j).getVersionable();
				IInputBuildFile physDep = getPhysicalDependency(
						matchVersionable.getName(), matchVersionable,
						logicalDependency.getType(), matches.get(j).getConfigurationUtility(),
						versionableCacheUtility, prefix);
				if (null != physDep) {
					projMatch2 = physDep.getResourceDefinitionUUID()
							.getUuidValue();
					// See if this is the project's source library or object library
					if (projectManagedLibraryUUID == null
							|| projectSourceLibraryUUID == null) {
						Object[] pathAndProject = getProjectAndPath(
								versionableCacheUtility, matches.get(j).getConfigurationUtility(),
								matchVersionable);
						IFolder project = (IFolder) pathAndProject[0];
						String sourceUUID = (projectSourceLibraryUUID == null) ? (String) project
								.getUserProperties().get(
										"team.enterprise.source.library")
								: projectSourceLibraryUUID;
						String objectUUID = (projectManagedLibraryUUID == null) ? (String) project
								.getUserProperties().get(
										"team.enterprise.object.library")
								: projectManagedLibraryUUID;
						// With no source library from either the search path or the project, the
						// shortcut is skipped even if the object library matches.
						if (sourceUUID != null
								&& (sourceUUID.equals(projMatch2) || projMatch2
										.equals(objectUUID))) {
							// A match in the project's own source or object library ends the loop,
							// so later matches are never compared against the search path order.
							winner = new IPhysicalDependencyCalculator.Winner(matchVersionable, physDep,
									projMatch2);
							break;
						}
					}
					// Only matches located in a library of the search path are candidates
					if ((null != libUUIDSearchPath)
							&& (libUUIDSearchPath.contains(projMatch2))) {
						// Check if we have a winner already
						if (null != winner) {
							// Else check if this winner is better than
							// existing
							for (int k = 0; k < libUUIDSearchPath.size(); k++) {
								String ref = libUUIDSearchPath.get(k);
								// winner is it
								if (ref.equals(winner.getResourceDefUUID())) {
									// The earlier winner's library appears first in the search
									// path, so it keeps priority over this match.
									break;
								} else if (ref.equals(projMatch2)) {
									// New is better, new is it
									winner = new IPhysicalDependencyCalculator.Winner(matchVersionable, physDep,
											projMatch2);
									break;
								}
							}
						} else {
							winner = new IPhysicalDependencyCalculator.Winner(matchVersionable, physDep,
									projMatch2);
						}
					}
				} 
			}
		}
		return winner;
	}



	/**
	 * Obtains the physical dependency details for the given matching file item.
	 * 
	 * @param buildFile
	 *            the build file name of the physical dependency
	 * @param file
	 *            the file item
	 * @param type
	 *            the type of the file item (e.g. DCLFILE)
	 * @param configurationUtility
	 *            the configuration utility
	 * @param versionableCacheUtility
	 *            the versionable cache utility
	 * @param prefix
	 *            the library prefix or <code>null</code>
	 * @return the physical dependency details
	 * @throws TeamRepositoryException
	 *             if an error has occurred
	 */
	public IInputBuildFile getPhysicalDependency(String buildFile,
			IFileItem file, String type,
			IConfigurationUtility configurationUtility,
			VersionableCacheUtility versionableCacheUtility, String prefix)
			throws TeamRepositoryException {

		IFolderHandle folderHandle = file.getParent();
		IFolder folder = (IFolder) versionableCacheUtility.fetchVersionable(
				configurationUtility, folderHandle);
		Object[] pathAndProject = getProjectAndPath(versionableCacheUtility,
				configurationUtility, file);
		IFolder project = (IFolder) pathAndProject[0];
		String filePathRelativeToProject = (String) pathAndProject[1];

		file.getUserProperties();
		// The extension is taken off the build file name, using the position of the last dot in
		// the file item's name; a leading dot at position 0 is kept.
		if (buildFile.lastIndexOf('.') > 0)
			buildFile = buildFile.substring(0, file.getName().lastIndexOf('.'));

		// Determine ibmi specific info from the project's properties section
		String projectResUUID =  fCachedProjectResourcePropertySourceLibrary.get(project.getItemId()); 
		// The project's source library UUID is cached per project item ID; a missing or empty
		// property is an error and is never cached.
		if (projectResUUID == null) {
			projectResUUID = (String) project.getUserProperties().get(
				"team.enterprise.source.library");
			if (projectResUUID == null || projectResUUID.length() <= 0) {
				throw new TeamRepositoryException(NLS.bind(Messages.getString("DependencySetService_SourceLibraryNotSet"), //$NON-NLS-1$
						project.getName()));
			}
			// Update cache
			fCachedProjectResourcePropertySourceLibrary.put(project.getItemId(), projectResUUID);
		}
		UUID projectResUUIDValue = UUID.valueOf(projectResUUID);
		/*
		 * Obtain revision of the project's resource reference
		 */
		String projectResRev = this.fCachedProjectResourceDefinitionRevision.get(projectResUUIDValue);
		// A null revision is not cached, so the next call asks the service again.
		if (projectResRev == null) {
			projectResRev = fSystemDefinitionService
				.getResourceDefinitionRevision(projectResUUIDValue);
			if (projectResRev != null) {
				this.fCachedProjectResourceDefinitionRevision.put(projectResUUIDValue, projectResRev);
			}
		}
		// Fetch resource definition from UUID
		IResourceDefinition srcLibDef = fCachedResourceDefinitions.get(projectResUUIDValue);
		if (srcLibDef == null) {
			srcLibDef = fSystemDefinitionService
				.getResourceDefinition(projectResUUIDValue);
			if (srcLibDef != null) {
				this.fCachedResourceDefinitions.put(projectResUUIDValue, srcLibDef);
			}
		}
		// When no resource definition is found, the build path begins with "/" and then the folder
		// name.
		String libName = "";
		boolean addPrefix = false;
		if (null != srcLibDef) {
			libName = srcLibDef.getResourceName();
			// The library prefix is added only for a resource of usage type 0 and only when a
			// prefix is given, e.g. prefix "T " with library "SRC" and folder "QRPGSRC" gives
			// "TSRC/QRPGSRC".
			if (srcLibDef.getUsageType() == 0
					&& prefix != null) {
					addPrefix = true;
			}
		}
		// The promoted path keeps the prefix as a build property reference, so it can be resolved
		// later instead of being the literal prefix.
		String buildPath = (addPrefix ? prefix.trim() : "") +
				libName + "/" + folder.getName();
		// Add promoted build library name
		String promotedBuildPath = (addPrefix ? "${" + prefixBuildPropertyName + "}" : "") +
				libName + "/" + folder.getName();

		String inputType = file.getName();
		// The input type is the file extension, e.g. "PGM.RPGLE" gives "RPGLE"; names with no dot,
		// or only a leading dot, give "*".
		if (inputType.lastIndexOf('.') > 0)
			inputType = inputType.substring(file.getName().lastIndexOf('.') + 1);
		else
			inputType = "*";

		String component = null;
		IComponentHandle componentHandle = configurationUtility
				.getComponentHandle();
		String componentUUID = componentHandle.getItemId().getUuidValue();
		// Component names are cached by UUID, so the repository is queried once per component.
		if (fComponentNameCache.containsKey(componentUUID)) {
			component = fComponentNameCache.get(componentUUID);
		} else {
			IComponent comp = (IComponent) fRepositoryItemService.fetchItem(componentHandle, new String[] {
				IComponent.NAME_PROPERTY
			});
			component = comp.getName();
			fComponentNameCache.put(componentUUID, component);
		}

		IInputBuildFile physDep = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
		physDep.setBuildFile(buildFile);
		physDep.setBuildPath(buildPath);
		physDep.setPromotionBuildPath(promotedBuildPath);
		physDep.setInputType(inputType);
		physDep.setType(type);
		physDep.setFile(file);
		physDep.setSCMLocation(project.getName() + '/' + filePathRelativeToProject);

		physDep.setFileStateUUID(file.getStateId());
		physDep.setComponent(componentHandle);
		physDep.setPathName(filePathRelativeToProject);
		physDep.setTimestamp(new Timestamp(file.getFileTimestamp().getTime()));
		physDep.setResourceDefinitionUUID(UUID.valueOf(projectResUUID));
		// Fails if the revision lookup returned null, because no revision is then available.
		physDep.setResourceDefinitionStateUUID(UUID.valueOf(projectResRev));
		return physDep;
	}

	/**
	 * Creates an unresolved IBM i dependency.
	 * 
	 * @param sourceLibUUIDInIProject
	 *            the source library UUID bound to the project
	 * @param objectLibUUIDInIProject
	 *            the object library UUID bound to the project
	 * @param logDep
	 *            the logical dependency to work with
	 * @param translator
	 *            the IBM i translator to use
	 * @param objectLibPrefix
	 *            the user defined object library, or <code>null</code> if none
	 *            has been specified
	 * @throws IllegalArgumentException
	 *             if a parameter is not properly specified
	 * @throws TeamRepositoryException
	 *             if an error has occurred
	 */
	public IInputBuildFile createUnresolvedDependency(String sourceLibUUIDInIProject,
			String objectLibUUIDInIProject, ILogicalDependency logDep,
			ITranslator translator, String objectLibPrefix, Map<String, String> buildProperties)
			throws IllegalArgumentException, TeamRepositoryException {
		IInputBuildFile physDep = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
		physDep.setBuildFile(logDep.getName());
		physDep.setType(logDep.getType());
		StringBuffer buildPath = new StringBuffer();
		String path = logDep.getPath();
		IIBMiTranslator iTranslator = (IIBMiTranslator) translator;
		// Get search path used when building
		String searchPathUUID = getSearchPathUUID(iTranslator, buildProperties);
		// Shared across every library added, so the same library and path combination appears in
		// the build path only once.
		Set<String> stopDuplicationSet = new HashSet<String>();
		// With no usable search path only the project's object and source libraries are listed,
		// object library first.
		if (isTranslatorSearchPathNotUseable(iTranslator, buildProperties)) {
			// No search path: use the libraries of the project
			getPossibleResourceNames(buildPath, objectLibUUIDInIProject, path, objectLibPrefix, stopDuplicationSet);
			getPossibleResourceNames(buildPath, sourceLibUUIDInIProject, path, objectLibPrefix, stopDuplicationSet);			
		} else {
			// Fetching searchpath using searchPathUUID
			UUID spuuid = UUID.valueOf(searchPathUUID);
			ISearchPath searchPath = fCachedSearchPaths.get(spuuid);
			if (null == searchPath) {
				// not found uses system definition to fetch it
				searchPath = fSystemDefinitionService.getSearchPath(spuuid);
				if (null != searchPath) {
					// update map
					fCachedSearchPaths.put(spuuid, searchPath);
				}
			}
			String sourceLibUUIDInUUIDInSP = SearchPathUtils
					.getSourceLibraryUUID(searchPath);
			// When the search path names no source library, the project's source library is used
			// instead; the same fallback applies to the object library below.
			if (null == sourceLibUUIDInUUIDInSP) {
				sourceLibUUIDInUUIDInSP = sourceLibUUIDInIProject;
			}
			String objectLibUUIDInUUIDInSP = SearchPathUtils
					.getObjectLibraryUUID(searchPath);
			if (null == objectLibUUIDInUUIDInSP) {
				objectLibUUIDInUUIDInSP = objectLibUUIDInIProject;
			}			
			List<String> searchPathLibUUIDs = SearchPathUtils
					.getReferencedLibrariesUUIDs(searchPath);
			// Place target on top of search list
			searchPathLibUUIDs.add(0, objectLibUUIDInUUIDInSP);
			// Place source after target
			searchPathLibUUIDs.add(1, sourceLibUUIDInUUIDInSP);
			// uses ordered referenced lib to compute dependency candidates
			for (String uuid : searchPathLibUUIDs) {
				UUID rduuid = UUID.valueOf(uuid);
				// Validity check first
				IResourceDefinition rd = fCachedResourceDefinitions.get(rduuid);
				if (rd == null) {
					rd = fSystemDefinitionService.getResourceDefinition(UUID.valueOf(uuid));
					if (rd != null) {
						this.fCachedResourceDefinitions.put(rduuid, rd);
					}
				}
				// A library that cannot be resolved aborts the whole unresolved dependency instead
				// of being skipped.
				if (null == rd){
					// bad definition let fail
					throw new DependencySetException(
							NLS.bind(
							Messages.getString("DependencySetService_UNRESOLVED_DEPENDENCY_ERROR_INVALID_RESOURCE"),
							logDep.getName(), logDep.getType()));
				}
				// Apply user defined prefix if appliable
				getPossibleResourceNames(buildPath, uuid, path, objectLibPrefix, stopDuplicationSet);
			}
		}
		physDep.setBuildPath(buildPath.toString());
		return physDep;
	}
	
	/**
	 * A value counts as valid only when it is non-null and UUID.valueOf accepts it; any exception
	 * marks it invalid.
	 */
	private boolean isValidUuid(String uuidValue) {
		try {
			if (uuidValue == null) {
				return false;
			}
			@SuppressWarnings("unused")
			UUID validUUID = UUID.valueOf(uuidValue);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}


	private boolean isTranslatorSearchPathNotUseable(IIBMiTranslator iTranslator, Map<String, String> buildProperties) throws TeamRepositoryException {
		// Get search path used when building
		String searchPathUUID = getSearchPathUUID(iTranslator, buildProperties);
		if (null == searchPathUUID || !isValidUuid(searchPathUUID)) {
			return true;
		}
		return false;
	}

	/**
	 * Given a resource (UUID value) builds a string with the resource name,
	 * prefixed if it the resource is temporary and a prefix value is given.
	 * Finally uses given path to add in the resource name sub path if given.
	 * 
	 * @param possibleBPs
	 *            StringBuffer being built with possible build paths
	 * @param resourceDefinitionUUID
	 *            Resource reference UUID
	 * @param dependencyPath
	 *            the path of the logical dependency
	 * @param objectLibPrefix
	 *            the object library to use
	 * @throws TeamRepositoryException
	 *             when an error is returned by the teamSystem definition
	 *             service.
	 */
	private void getPossibleResourceNames(StringBuffer possibleBPs,
			String resourceDefinitionUUID, String dependencyPath,
			String objectLibPrefix, Set<String> stopDuplicationSet)
			throws TeamRepositoryException {
		// Get possible name of resource 
		if (null != resourceDefinitionUUID) {
			// A resource definition that cannot be found gives a null name, and the StringBuffer
			// constructor then throws a NullPointerException.
			StringBuffer rName = new StringBuffer(getResourceName(resourceDefinitionUUID, objectLibPrefix));
			// Only the part of the dependency path after the first slash is kept and appended
			// below the library name, e.g. "A/B/C" adds "/B/C".
			if (dependencyPath != null && dependencyPath.indexOf('/') > -1)
				rName.append("/" + dependencyPath.substring(dependencyPath.indexOf('/') + 1));
			// Duplication stopper
			if (null != stopDuplicationSet) {
				// A repeated name returns before the separator is written, so the list never gets
				// an empty entry or a doubled colon.
				if (stopDuplicationSet.contains(rName.toString())) {
					return;
				}
				stopDuplicationSet.add(rName.toString());
			}
			if (possibleBPs.length() > 0) {
				// Entries are joined with colons, e.g. "LIB1/SUB:LIB2/SUB".
				possibleBPs.append(":");
			}
			possibleBPs.append(rName.toString());
		}
	}
	
	/**
	 * Given a resource reference UUID and a prefix, builds a string with the
	 * resource name, prefixed if it the resource is temporary and a prefix
	 * value is given.
	 * 
	 * @param resourceDefinitionUUID
	 *            Resource reference UUID
	 * @param resourcePrefix
	 *            the object library to use
	 * @return resource name
	 * @throws TeamRepositoryException
	 *             when an error is returned by the teamSystem definition
	 *             service.
	 */
	private String getResourceName(String resourceDefinitionUUID,
			String resourcePrefix) throws TeamRepositoryException {
		String resourceName = null;
		// This lookup does not use the resource definition cache and goes to the service on every
		// call.
		IResourceDefinition iRes = fSystemDefinitionService
				.getResourceDefinition(UUID.valueOf(resourceDefinitionUUID));		
		if (null != iRes) {
			// No qualification required for a permanent resource
			if (iRes.getUsageType() == 0
					&& resourcePrefix != null) {
				resourceName = resourcePrefix.trim() + iRes.getResourceName();
			} else {
				resourceName = iRes.getResourceName();
			}

		}
		return resourceName;

	}

	/**
	 * Extracts the search path UUID from the translator and the build properties.
	 * 
	 * @param translator
	 *            The translator defining the search path.
	 * @param buildProperties
	 *            the user defined properties for the build
	 * @return the search path UUID, or <code>null</code> if none
	 * @throws TeamRepositoryException 
	 *             if it occurs issues with the user defined properties references
	 */
	private String getSearchPathUUID(ITranslator translator, Map<String, String> buildProperties) throws TeamRepositoryException {
		String uuidSP = null;
		// The search path setting in the build properties is combined with the translator to get
		// the effective search path string.
		String rawSearchPath = IBMiSearchPathUtilities
					.calculateEffectiveSearchPath((IIBMiTranslator) translator,
							buildProperties.get("com.ibm.team.enterprise.ibmi.build.searchPath"));
		// Merging with build parameters
		if (null != rawSearchPath) {
			StringBuffer missingPropertyNames = new StringBuffer();
			uuidSP = IBMiSearchPathUtilities.getUuidFromSPString(rawSearchPath,
					buildProperties, missingPropertyNames);
			// A warning is logged only when no UUID came out and some referenced build properties
			// were missing; null is then returned and the callers treat the search path as
			// unusable.
			if ((uuidSP == null || uuidSP.isEmpty()) && missingPropertyNames.length() > 0) {
					logger.warn(" Property \"" + missingPropertyNames.toString() +
							"\" was not found - defaulting to empty list of referenced libraries" );
			}
		} 		
		return uuidSP;
	}

}
