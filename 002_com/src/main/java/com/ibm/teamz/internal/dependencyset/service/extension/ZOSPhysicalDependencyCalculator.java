package com.ibm.teamz.internal.dependencyset.service.extension;

import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.dependencyset.common.DependencySetException;
import com.ibm.team.enterprise.dependencyset.common.ILogicalDependency;
import com.ibm.team.enterprise.dependencyset.service.AbstractPhysicalDependencyCalculator;
import com.ibm.team.enterprise.dependencyset.service.DependencyMatch;
import com.ibm.team.enterprise.dependencyset.service.IPhysicalDependencyCalculator.Winner;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.ITranslator;
import com.ibm.team.enterprise.zos.systemdefinition.common.IConcatenation;
import com.ibm.team.enterprise.zos.systemdefinition.common.IDDAllocation;
import com.ibm.team.enterprise.zos.systemdefinition.common.IDataDefinitionEntry;
import com.ibm.team.enterprise.zos.systemdefinition.common.IDataSetDefinition;
import com.ibm.team.enterprise.zos.systemdefinition.common.IZosTranslator;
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
import com.ibm.teamz.dependencyset.service.nls.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * An extension that computes the physical dependencies for z/OS translators
 * 
 */
public class ZOSPhysicalDependencyCalculator extends AbstractPhysicalDependencyCalculator
    
{
	
	// The resource definition UUIDs for the file being built, in the order
	// they appear in the DD definition
	// If a DD is defined as a conditional dd in the translator, then that same DD can be 
	// defined in the translator, concatenated with other DDs
	private LinkedHashSet<String> fDsDefUUIDs;
	
	// Cache for folder resource property, folder item ID --> resource definition UUID
	// Avoid looking up folder and its parent hierarchy
	private Map<UUID, String> fCachedFolderResourceProperty = new HashMap<UUID, String>();
	
	// Cache for resource definition UUID to resource definition revision
	private Map<UUID, String> fCachedProjectResourceDefinitionRevision = new HashMap<UUID, String>();
	
	// Cache for data set definition UUID to data set definition
	//  so concatenations can reuse the definition for multiple entries
	private Map<UUID, IDataSetDefinition> fCachedDataSetDefinitions = new HashMap<UUID, IDataSetDefinition>();
	
	/**
	 * Constructor
	 */
	public ZOSPhysicalDependencyCalculator()
	{
		super();
	}

	protected Winner getWinner(IVersionable logicalDependencyParent, ITranslator translator,
			ILogicalDependency logicalDependency, List<DependencyMatch> dependencyMatches, String prefix,
			VersionableCacheUtility versionableCacheUtility, Map<String, String> buildProperties) throws TeamRepositoryException {
		IZosTranslator zTranslator = (IZosTranslator)translator;

		Winner winner = null;
		// This is reset on every call because createUnresolvedDependency reads the set the latest
		// getWinner call filled, so the two must be called in that order for the same dependency.
		fDsDefUUIDs = new LinkedHashSet<String>();
		
		boolean ddFound = false;
		boolean isPreview = Boolean.valueOf(buildProperties.get("team.enterprise.build.dependency.previewBuild")); //$NON-NLS-1$

		// Retrieve the resource definitions IDs for the logical dependency
		String ddName = null;
		List<List<String>> conditionalDDs = new ArrayList<List<String>>();
		// check DD allocations
		List<IDDAllocation> ddAllocations = zTranslator.getDDAllocations();
		for (IDDAllocation dd : ddAllocations)
        {
			if (!dd.getName().equals(logicalDependency.getPath()))
			{
				continue;
			}
			
			// If processing a preview build, ignore the conditions as the actual DD can be calculated
			boolean isConditional;
			// A condition counts only when it is non-empty and this is not a preview. A
			// conditional match does not stop the search, so every alternative definition of the
			// same DD name is collected.
			isConditional = !isPreview && (dd.getCondition() != null && !dd.getCondition().isEmpty());

			IDataDefinitionEntry entry = dd.getDataDefinitionEntry();
			String resourceDefUUID = null;
			if (entry.getKind().equals("com.ibm.teamz.langdef.entry.data_definition")) //$NON-NLS-1$
			{
				resourceDefUUID = entry.getValue();
			}
			else if (entry.getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable")) //$NON-NLS-1$
			{
				String propName = getPropertyName(entry.getValue());
				// A substitution variable must resolve through the build properties; a missing
				// property stops the whole calculation instead of skipping the DD.
				String propValue = (String)buildProperties.get(propName);
				if (propValue == null)
				{
					throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_NO_BUILD_PROPERTY"), propName));
				}
				resourceDefUUID = propValue;
			}
			if (resourceDefUUID != null)
			{
				// Only the first matching allocation or concatenation feeds fDsDefUUIDs. Later
				// conditional matches are gathered only for the ZFolder check, so the winner is
				// picked from the first definition alone.
				if (!ddFound)
				{
					fDsDefUUIDs.add(resourceDefUUID);
				}
				if (isConditional) 
				{
					List<String> dsdList = new ArrayList<String>(1);
					dsdList.add(resourceDefUUID);
					conditionalDDs.add(dsdList);
					ddName = dd.getName();
				}
			}
			ddFound = true;
			
			// The first unconditional match ends the search; any later definition with this name
			// is ignored.
			if (!isConditional)
			{
				break;
			}
        }
		
		// check DD concatenations
		if (!ddFound || !conditionalDDs.isEmpty())
		{
			List<IConcatenation> ddConcatenations = zTranslator.getConcatenations();
			for (IConcatenation dd : ddConcatenations)
	        {
				if (!dd.getName().equals(logicalDependency.getPath()))
				{
					continue;
				}
				
				boolean isConditional;
				// If processing a preview build, ignore the conditions as the actual DD can be calculated
				isConditional = !isPreview && (dd.getCondition() != null && !dd.getCondition().isEmpty());
				List<String> dsdList = null;
				if (isConditional)
				{
					dsdList = new ArrayList<String>();
					conditionalDDs.add(dsdList);
					ddName = dd.getName();
				}

				List<IDataDefinitionEntry> dataDefEntries = dd.getDataDefinitionEntries();
				for (IDataDefinitionEntry entry : dataDefEntries)
		        {
					String resourceDefUUID = null;
					if (entry.getKind().equals("com.ibm.teamz.langdef.entry.data_definition")) //$NON-NLS-1$
					{
						resourceDefUUID = entry.getValue();
					}
					else
					{
						// must be a substitution variable
						String propName = getPropertyName(entry.getValue());
						String propValue = buildProperties.get(propName);
						if (propValue == null)
						{
							throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_NO_BUILD_PROPERTY"), propName));
						}
						resourceDefUUID = propValue;
					}
					if (resourceDefUUID != null)
					{
						if (!ddFound)
						{
							fDsDefUUIDs.add(resourceDefUUID);
						}
						if (dsdList != null)
						{
							// in a conditional concatenation
							dsdList.add(resourceDefUUID); 
						}
					}
		        }
				// This is set even if the concatenation has no entries, so an empty concatenation
				// still counts as defined and leaves fDsDefUUIDs empty.
				ddFound = true;
				if (!isConditional)
				{
					break;
				}
	        }
		}
		// If no allocation or concatenation is named after the logical dependency's path,
		// resolution fails here rather than returning a null winner.
		if (!ddFound)
		{
			DependencySetException ex = new DependencySetException(NLS.bind(Messages.getString("DependencySetService_DD_NOT_DEFINED"), 
		            new String[]{logicalDependencyParent.getName(), logicalDependency.getPath(), logicalDependency.getName(),
					    translator.getName()}));
			throw ex;
		}

		// Loop through the dependency matches to determine if there were any candidates
		validateConditionalZFolders(conditionalDDs, ddName);
		for (int i=0; i<dependencyMatches.size(); i++)
		{
			IFileItem fileItem = null;
			if (dependencyMatches.get(i).getVersionable() instanceof IFileItemHandle) {
				fileItem = (IFileItem)dependencyMatches.get(i).getVersionable();
				// Resolve the physical dependencies of the logical dependency match
				IInputBuildFile physicalDependency = getPhysicalDependency(fileItem.getName(), fileItem,logicalDependency.getType(),
							dependencyMatches.get(i).getConfigurationUtility(), versionableCacheUtility, prefix);
				if (physicalDependency != null)
				{
					// See if it can work with the data set
					String resourceDefUUID = physicalDependency.getResourceDefinitionUUID().getUuidValue();
					// Only dependency matches whose folder maps to one of the DD's resource
					// definitions are candidates; the rest are skipped, so the winner can stay
					// null.
					if (fDsDefUUIDs.contains(resourceDefUUID))
					{
						// get the 1st occurrence of the resourceDefinitionUUID in the list of DDs
						if (winner != null)
						{
							// Winning match must have the resource definition UUID that appears
							//  earliest in the list of DD UUIDs.
							boolean replace = false;
							// fDsDefUUIDs keeps insertion order, so the first hit decides. If the
							// winner's UUID comes first, the candidate is dropped; if the
							// candidate's comes first, it replaces the winner. For DD order A, B,
							// C with winner C, a candidate in B replaces it; a later candidate in
							// A replaces that one.
							for (String dsdUUID : fDsDefUUIDs)
							{
								if (dsdUUID.equals(winner.getResourceDefUUID()))
								{
									break;
								}
								if (dsdUUID.equals(resourceDefUUID))
								{
									replace = true;
									break; 
								}
							}
							if (!replace)
							{
								// The candidate's resource definition is not earlier than the
								// current winner's, so the earlier match keeps the win; equal
								// UUIDs never replace.
								continue;
							}
						}
						winner = new Winner(fileItem, physicalDependency, resourceDefUUID);
					}
				}
			}
			
		} // end loop through candidate dependencies
		
		return winner;
	}
	
    /**
     * Ensure conditional DDs are concatenations of DDs that have the same ZFolder settings.
     * 
     * @param conditionalDDs  List of conditional DD lists to be validated
     * @param ddName  Name of conditional DD that is being validated (used only for building 
     *     the error message)
     * @throws TeamRepositoryException
     */
	private void validateConditionalZFolders(List<List<String>> conditionalDDs, String ddName)
	        throws TeamRepositoryException {
		// With zero or one conditional definition there is nothing to compare. A single
		// unconditional definition never reaches the check.
		if (conditionalDDs.size() < 2)
		{
			// no need to compare!
			return;
		}
		
		Iterator<List<String>> iter = conditionalDDs.iterator();
		// throw exception if more than 1 unique ZFolder value
		Set<String> firstZFolder = null;
		while (iter.hasNext())
		{
			// get next list of conditional DDs
			List<String> nextList = iter.next();
			
			Set<String> tempSet = new HashSet<String>(nextList.size());
			
			// Store a set of ZFolders
			Iterator<String> dsdIter = nextList.iterator();
			while(dsdIter.hasNext())
			{
				// resource definition UUID --> DS definition
				String resourceDefUUID = dsdIter.next();
				IDataSetDefinition dsd = (IDataSetDefinition) fSystemDefinitionService.getResourceDefinition(UUID.valueOf(resourceDefUUID));
				// Only definitions with usage type 0 add to the data set name set; others are left
				// out of the comparison, and unknown UUIDs (null) are skipped.
				if (dsd != null && dsd.getUsageType() == 0)
				{
					tempSet.add(dsd.getDsName());
				}
			}
			
			// Each alternative must give exactly the same set of data set names as the first one,
			// regardless of order or duplicates. For example, {A,B} versus {B,A} passes, but {A}
			// versus {A,B} fails.
			if (firstZFolder != null
					&& !(tempSet.size() == firstZFolder.size() && tempSet.containsAll(firstZFolder)))
			{
				throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_CONDITIONAL_DD_REQUIRES_SAME_ZFOLDERS"),
						ddName));
			}
			
			if (firstZFolder == null)
			{
				firstZFolder = tempSet;
			}
		}
	}
	
	public IInputBuildFile getPhysicalDependency(String buildFile, IFileItem file, String type, IConfigurationUtility configurationUtility, 
			VersionableCacheUtility versionableCacheUtility,  String prefix)
	throws TeamRepositoryException
	{
		
		IInputBuildFile physicalDependency = null;
		
		// Identify the parent folder for the buildFile file
		IFolderHandle folderHandle = file.getParent();
		IFolder parentFolder = (IFolder)versionableCacheUtility.fetchVersionable(configurationUtility, folderHandle);
		
		// determine the location of the file in the physical z folder project hierarchy.
		Object[] result = getProjectAndPath(versionableCacheUtility, configurationUtility, file);
		IFolder parentProject = (IFolder)result[0];
		String relativeParentPath = (String)result[1];

		// The folder's user property contains the resource definition UUID
		String dsdUUID = (String) fCachedFolderResourceProperty.get(parentFolder.getItemId());
		if (dsdUUID == null)
		{
			dsdUUID = (String) parentFolder.getUserProperties().get("team.enterprise.resource.definition"); //$NON-NLS-1$
			if (dsdUUID != null)
			{
				fCachedFolderResourceProperty.put(parentFolder.getItemId(), dsdUUID);
			}
		}
		// A folder with no resource definition property, or a blank one, is not a data set folder.
		// The file then cannot be a physical dependency and the caller skips it. Blank values are
		// not cached, so they are looked up again each time.
		if (dsdUUID == null || dsdUUID.trim().equals(""))
		{
			if(logger!=null){
				logger.warn(NLS.bind(Messages.getString("DependencySetService_DSD_NOT_FOUND"), 
						parentFolder.getName(), 
						new String[]{parentProject.getName() + "/" + relativeParentPath})); //$NON-NLS-1$
			}
			return null;
		}
		
		// This strips the extension, so for example "PROG.cbl" becomes "PROG". The index comes
		// from file.getName(), which is the same string callers pass as buildFile. A leading dot
		// (index 0) leaves the name unchanged.
		if(buildFile.lastIndexOf('.')>0)
		    buildFile = buildFile.substring(0,file.getName().lastIndexOf('.'));
				
		// Retrieve the revision and the data set definition for this folder,
		// using the caches where possible.
		
		UUID resourceDefUUID = UUID.valueOf(dsdUUID);
		
		// The revision and definition are cached by UUID because many files share one folder
		// definition. Null results are not cached.
		String cachedDataSetRevision = (String) fCachedProjectResourceDefinitionRevision.get(resourceDefUUID);
		if (cachedDataSetRevision == null)
		{
			cachedDataSetRevision = fSystemDefinitionService.getResourceDefinitionRevision(resourceDefUUID);
			if (cachedDataSetRevision != null)
			{
				fCachedProjectResourceDefinitionRevision.put(resourceDefUUID, cachedDataSetRevision);
			}
		}
		IDataSetDefinition dsdef = (IDataSetDefinition)fCachedDataSetDefinitions.get(resourceDefUUID);
		
		if (dsdef == null)
		{
			dsdef = (IDataSetDefinition)fSystemDefinitionService.getResourceDefinition(resourceDefUUID);
			if (dsdef != null)
			{
				fCachedDataSetDefinitions.put(resourceDefUUID, dsdef);
			}
		}

		
		String bPath = ""; //$NON-NLS-1$
		String pBuildPath = ""; //$NON-NLS-1$
		// If the definition cannot be fetched, both paths stay empty but the dependency is still
		// returned.
		if (dsdef != null) {
			//return name of data set
			if (dsdef.isPrefixDSN()) { //if prefix, the build path is the prefix plus the data set name
				bPath = prefix+"."; //$NON-NLS-1$
				pBuildPath = "${"+prefixBuildPropertyName+"}" + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
			bPath += dsdef.getDsName();
			pBuildPath += dsdef.getDsName();
		}
		
		String compName = null;
		IComponentHandle compHandle = configurationUtility.getComponentHandle();
		String compUUID = compHandle.getItemId().getUuidValue();
		// Component names are cached by UUID string so the repository fetch, limited to the name
		// property, happens once per component.
		if (fComponentNameCache.containsKey(compUUID)) {
			compName = (String) fComponentNameCache.get(compUUID);
		} else {
			IComponent component = (IComponent)fRepositoryItemService.fetchItem(compHandle, 
					new String[] {IComponent.NAME_PROPERTY});
			compName = component.getName();
			fComponentNameCache.put(compUUID, compName);
		}

        // Create the physical dependency associated with the logical dependency match
        physicalDependency = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
        physicalDependency.setBuildFile(buildFile);
        // The build path is the data set name and the promotion build path
        //  is a combination of the prefix property and the data set name
        physicalDependency.setBuildPath(bPath);
        physicalDependency.setPromotionBuildPath(pBuildPath);
        physicalDependency.setType(type);
        // Set the file state UUID as well as the scm location
        physicalDependency.setFile(file);
        String scmProjectName = parentProject.getName();
        String location = scmProjectName + '/' + relativeParentPath;
        physicalDependency.setSCMLocation(location);
        physicalDependency.setFileStateUUID(file.getStateId());
        physicalDependency.setComponent(compHandle);
        physicalDependency.setPathName(relativeParentPath);
        physicalDependency.setTimestamp(new Timestamp(file.getFileTimestamp().getTime()));
        physicalDependency.setResourceDefinitionUUID(UUID.valueOf(dsdUUID));
        // This assumes a revision was found; a null revision here is passed straight to
        // UUID.valueOf.
        physicalDependency.setResourceDefinitionStateUUID(UUID.valueOf(cachedDataSetRevision));
		return physicalDependency;
	}
	
	/**
	 * Creates a physical dependency for a logical dependency that could not be resolved.
	 * Its build path lists the possible data set names, separated by colons.
	 * 
	 * @return physicalDependency
	 */
	public IInputBuildFile createUnresolvedDependency(String sourceLibDefName, String objectLibDefName, ILogicalDependency logicalDependency, ITranslator translator, 
			String prefix, Map<String, String> props)
	throws IllegalArgumentException, TeamRepositoryException{
		
		ILogicalDependency ldep = logicalDependency;
		IInputBuildFile physicalDependency = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
		physicalDependency.setBuildFile(ldep.getName());
		physicalDependency.setType(ldep.getType());
		String resourceName = null;
		StringBuffer possibleResourceNames = new StringBuffer(); // filled with dds separated by colon
		
		// used to prevent duplicate entries for possible resource names.  can occur with
		// concatenations which can have multiple entries for the same resource
		HashSet<String> nameHash = new HashSet<String>();
		
		// The names follow fDsDefUUIDs order, which is the search order of the DD. For example,
		// with prefix "P", a prefixed "SRC" and then "LIB" give "P.SRC:LIB". If getWinner found
		// nothing for this DD, the build path stays empty.
		for(String defID : fDsDefUUIDs) {
			IDataSetDefinition dsDefinition = (IDataSetDefinition)fSystemDefinitionService.getResourceDefinition(UUID.valueOf(defID));
			
			// the resource definition should be fetched.  But if it wasn't, throw an error
			if (dsDefinition == null)
			{
				DependencySetException ex = new DependencySetException(NLS.bind(Messages.getString("DependencySetService_UNRESOLVED_DEPENDENCY_ERROR_INVALID_RESOURCE"),
						logicalDependency.getName(), new Object[]{logicalDependency.getType()}));
				throw ex;
			}
			
			// return name of data set
			StringBuffer bufferedName = new StringBuffer();
			boolean isPrefix = dsDefinition.isPrefixDSN();
			if (isPrefix) { 
				bufferedName.append(prefix+"."); //$NON-NLS-1$
			}
			bufferedName.append(dsDefinition.getDsName());
			resourceName = bufferedName.toString();
			
			// only add this entry if it is not a duplicate
			if (!nameHash.contains(resourceName))
			{
				nameHash.add(resourceName);
				if (possibleResourceNames.length() > 0)
				{
					possibleResourceNames.append(":"); //$NON-NLS-1$
				}
				possibleResourceNames.append(resourceName);
			}
		}
		
		physicalDependency.setBuildPath(possibleResourceNames.toString());

		return physicalDependency;
	}

}
