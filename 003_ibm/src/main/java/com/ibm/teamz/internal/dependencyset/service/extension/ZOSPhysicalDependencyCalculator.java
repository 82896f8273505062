package com.ibm.teamz.internal.dependencyset.service.extension;

import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.dependencyset.common.DependencySetException;
import com.ibm.team.enterprise.dependencyset.common.ILogicalDependency;
import com.ibm.team.enterprise.dependencyset.service.AbstractPhysicalDependencyCalculator;
import com.ibm.team.enterprise.dependencyset.service.DependencyMatch;
import com.ibm.team.enterprise.dependencyset.service.IPhysicalDependencyCalculator;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.model.IConcatenation;
import com.ibm.team.enterprise.systemdefinition.common.model.IDDAllocation;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataDefinitionEntry;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosTranslator;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.teamz.dependencyset.service.nls.Messages;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the {@link AbstractPhysicalDependencyCalculator} class to create zOS-specific physical dependency resources.
 */
public class ZOSPhysicalDependencyCalculator extends AbstractPhysicalDependencyCalculator {

    /**
     * Filled again on every getWinner call, and createUnresolvedDependency reuses it afterwards.
     * Insertion order is the priority order used to pick a winner, so this must remain a
     * LinkedHashSet.
     */
    private LinkedHashSet<String> fDsDefUUIDs;
    
    /**
     * Maps a folder item id to its resource-definition property. Only non-null values are stored,
     * so folders without the property are read again on every call.
     */
    private Map<UUID, String> fCachedFolderResourceProperty = new HashMap<UUID, String>();
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected IPhysicalDependencyCalculator.Winner getWinner(IVersionable versionable, ITranslator translator, ILogicalDependency logicalDependency,
            List<DependencyMatch> matches, String prefix, VersionableCacheUtility versionableCacheUtility,
            Map<String, String> buildProperties) throws TeamRepositoryException {

    	IZosTranslator zTranslator = (IZosTranslator)translator;
    	
    	// The set of matches is searched to find one that satisfies the DD for this logical dependency (source).
    	
    	IPhysicalDependencyCalculator.Winner winner = null;
        fDsDefUUIDs = new LinkedHashSet<String>();
        boolean ddFound = false;
        // In a preview build nothing counts as conditional, so only the first matching DD or
        // concatenation is used.
        boolean isPreview = Boolean.valueOf(buildProperties.get("team.enterprise.build.dependency.previewBuild"));
        String ddName = null;
        List<List<String>> conditionalDDs = new ArrayList<List<String>>();  // list of list of DSD UUIDs
        
    	// Get DD allocations
    	List<IDDAllocation> allocations = zTranslator.getDDAllocations();
    	for (IDDAllocation allocation : allocations) {
    		if (!allocation.getName().equals(logicalDependency.getPath())) {
    			continue;
    		}
    		
    		// An allocation is conditional only if it has a non-empty condition and this is not a
    		// preview build.
    		boolean isConditional = !isPreview && allocation.getCondition() != null && !allocation.getCondition().isEmpty();
    		IDataDefinitionEntry entry = allocation.getDataDefinitionEntry();
            String uuid = null;

            // Entry can be a substitution variable or an explicit DSD.  DD entries can be conditional in a DD.

            if (entry.getKind().equals("com.ibm.teamz.langdef.entry.data_definition")) {
                uuid = entry.getValue();
            } else if (entry.getKind().equals("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable")) {

                // There should be a build property for the substitution variable.

                String property = getPropertyName(entry.getValue());
                // A substitution variable needs a matching build property; a missing one is an
                // error and is never skipped.
                String value = buildProperties.get(property);
                if (value == null) {
                    throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_NO_BUILD_PROPERTY"), //$NON-NLS-1$
                            property));
                }
                uuid = value;
            }

            if (uuid != null) {
                
                // For non-conditional, use the first DD that we find.  For conditional, we add the DSDs.
                
                if (!ddFound) {
                    // Only DSDs found before the first match are candidates. Because ddFound is
                    // set after this block, every DSD in the first matching allocation is added,
                    // but later conditional DDs only go to conditionalDDs.
                    fDsDefUUIDs.add(uuid);
                }
                
                if (isConditional) {
                    List<String> dsdList = new ArrayList<String>(1);
                    dsdList.add(uuid);
                    conditionalDDs.add(dsdList);
                    ddName = allocation.getName();
                }
            } 

        	// The DD counts as found even when its entry kind was not recognised and no UUID was
        	// added.
        	ddFound = true;
        	// A non-conditional match ends the search. Conditional matches continue so that every
        	// alternative is collected for validation.
        	if (!isConditional) {
            	break;
            }
        }
    	
    	// Concatenations are searched when no allocation matched, or to gather more conditional
    	// alternatives for the same DD name.
    	if (!ddFound || !conditionalDDs.isEmpty()) {    		
    		// Check concatenations
    		
    		List<IConcatenation> concatenations = zTranslator.getConcatenations();
    		for (IConcatenation concatenation : concatenations) {
    			if (!concatenation.getName().equals(logicalDependency.getPath())) {
    				continue;
    			}
    			
    			boolean isConditional = !isPreview && concatenation.getCondition() != null && !concatenation.getCondition().isEmpty();
                List<String> dsdList = null;
    			if (isConditional) {
    			    dsdList = new ArrayList<String>();
    			    conditionalDDs.add(dsdList);
    			    ddName = concatenation.getName();
    			}
    			
    			List<IDataDefinitionEntry> entries = concatenation.getDataDefinitionEntries();
    			for (IDataDefinitionEntry entry : entries) {    		
    	            String uuid = null;

    	            // Entry can be a substitution variable or an explicit DSD.
    	            
    	            if (entry.getKind().equals("com.ibm.teamz.langdef.entry.data_definition")) {
    	                // Unlike allocations, any entry kind other than a data definition is
    	                // treated as a substitution variable.
    	                uuid = entry.getValue();
    	            } else {
    	                // There should be a build property for the substitution variable.
    	                
    	                String property = getPropertyName(entry.getValue());
    	                String value = buildProperties.get(property);
    	                if (value == null) {
    	                    throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_NO_BUILD_PROPERTY"), //$NON-NLS-1$
    	                            property));
    	                }
    	                uuid = value;
    	            }
    	            
    	            if (uuid != null) {
                        
                        // For non-conditional, use the first DD that we find.  For conditional, we add the DSDs.
                        
                        if (!ddFound) {
                            fDsDefUUIDs.add(uuid);
                        }
                        
                        if (dsdList != null) {
                            dsdList.add(uuid);
                        } 
                    }            		    	        
    	        }    			
    			
                ddFound = true;
                // As with allocations, the first non-conditional concatenation stops the scan.
                if (!isConditional) {
	    			break;
	    		}																	
    		}    		    		    	    	
    	}
        // This check runs after both searches, so the DD must match either an allocation or a
        // concatenation by name.
        if (!ddFound) {
            throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_DD_NOT_DEFINED"), //$NON-NLS-1$
                    new String[] { versionable.getName(), logicalDependency.getPath(), logicalDependency.getName(), translator.getName() }));
        }
                
    	// Runs before matching, so conditional DDs that resolve to different zFolders fail even if
    	// no match would use them.
    	validateConditionalZFolders(conditionalDDs, ddName);
    	
        for (int j = 0; j < matches.size(); j++) {
            IVersionable v = (IVersionable) (matches.get(j)).getVersionable();
            IInputBuildFile physDep = createPhysicalDependencyWithType(v.getName(), v, logicalDependency.getType(), (matches.get(j)).getConfigurationUtility(),
                    versionableCacheUtility, prefix);
            if (physDep == null) {
                continue;
            }
            
            String resourceDefUUID = physDep.getResourceDefinitionUUID().getUuidValue();
            // Matches whose resource definition is not among the DD's DSDs are ignored; if none
            // qualify, null is returned.
            if (fDsDefUUIDs.contains(resourceDefUUID)) {
                if (winner != null) {
                    // handle more than one dependency matching the requested file name
                    // use priority to determine which one to use
                    for (String s : fDsDefUUIDs){
                        if (s.equals(winner.getResourceDefUUID())) {
                            break; // current winner has higher priority so we don't update it
                        } 
                        if (s.equals(resourceDefUUID)) {
                            // new dependency has higher priority so it won
                            winner = new IPhysicalDependencyCalculator.Winner(v, physDep, resourceDefUUID);
                            break;
                        }
                    }
                } else {
                	winner = new IPhysicalDependencyCalculator.Winner(v, physDep, resourceDefUUID);                	
                }
            } 
        }

        return winner;
    }

    
    /**
     * Validates that all of the DSDs used in conditional DDs are pointing at the same 
     * zFolders. Note: Only DSDs of usage type 0 are considered. 
     *
     * @param   ddLists     A list of DSD UUIDs for each conditional DD to be checked
     * @param   ddName      Condition DD name
     *
     * @throws  TeamRepositoryException
     */
    private void validateConditionalZFolders(List<List<String>> ddLists, String ddName) throws TeamRepositoryException {
        // Fewer than two conditional lists have nothing to compare against.
        if (ddLists.size() < 2) {
            return;
        }
        
        // Must have at least two conditional DDs to get here
        Set<String> firstZFolderSettings = null;
        
        // Check that every DSD zFolder is identical
        for (List<String> nextUUIDs : ddLists) {
            Set<String> zFolderSettings = new HashSet<String>(nextUUIDs.size());
            for (String uuid : nextUUIDs) {
                IDataSetDefinition dsd = (IDataSetDefinition) fSystemDefinitionService.findSystemDefinitionComplete(uuid, null, IDataSetDefinition.ITEM_TYPE);
                // DSDs that cannot be found, or whose usage type is not 0, are left out, so lists
                // that differ only in such DSDs still pass.
                if (dsd != null && dsd.getUsageType() == 0) {                    
                    zFolderSettings.add(dsd.getDsName());                    
                }
            }
            if (firstZFolderSettings != null) {
                // Compares the lists as sets, so the order and duplicates of data set names do not
                // matter; only the dsName values are compared.
                if (zFolderSettings.size() != firstZFolderSettings.size() || !zFolderSettings.containsAll(firstZFolderSettings)) {
                    throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_CONDITIONAL_DD_REQUIRES_SAME_ZFOLDERS"), ddName)); //$NON-NLS-1$
                }
            } else {
                firstZFolderSettings = zFolderSettings;
            }
        }        
    }
    
    


    @Override
    public IInputBuildFile createPhysicalDependencyWithType(String buildFile, IVersionable file, String type, IConfigurationUtility configurationUtility, 
                                                            VersionableCacheUtility versionableCacheUtility, String prefix) throws TeamRepositoryException {
        // With no buildable file, HFS is decided by whether the versionable is a folder.
        return createPhysicalDependencyWithType(null, buildFile, file, type, configurationUtility, versionableCacheUtility, prefix);
    }

	/**
     * Uses an input file to create a physical dependency resource.
     *
     * @param               buildableFile           The buildable file, or <code>null</code>.
     * @param               buildFile               The name of the buildFile.
     * @param               versionable             A versionable file for which a dependency resource should be created.
     * @param               type                    The type from the source dependency.
     * @param               configurationUtility    Configuration utility to use for queries
     * @param               versionableCacheUtility The versionable cache utility to use for queries
     * @param               prefix                  System prefix to apply to resource names
     *
     * @return              A new <code>IInputBuildFile</code> or <code>null</code>.
     */
    @Override
    public IInputBuildFile createPhysicalDependencyWithType(IBuildableFile buildableFile, String buildFile, IVersionable versionable, String type, IConfigurationUtility configurationUtility,
                                                            VersionableCacheUtility versionableCacheUtility, String prefix) throws TeamRepositoryException {
        boolean isHFS = buildableFile != null ? buildableFile.isHFS() : versionable instanceof IFolder;

        // A file is resolved through its parent folder; any other versionable is treated as the
        // folder itself.
        IFolderHandle folderHandle = (IFolderHandle) (versionable instanceof IFileItem ? ((IFileItem) versionable).getParent() : versionable);
        IFolder folder = (IFolder) versionableCacheUtility.fetchVersionable(configurationUtility, folderHandle);

        // use the configuration utility to get the containing folder's path
        Object[] projectAndPath = configurationUtility.getProjectAndPath(versionableCacheUtility, folder);
        IFolder project = (IFolder) projectAndPath[0];
        String path = (String) projectAndPath[1];
        // For data set members the member name is appended to the folder path; for HFS the folder
        // path is kept unchanged.
        if (!isHFS && versionable instanceof IFileItem) {
            path = path + (String) versionable.getName();
        } 
        
        // Cache the UUID as this method is called numerous times.
        String resourceDefinitionId = fCachedFolderResourceProperty.get(folder.getItemId());
        if (resourceDefinitionId == null) {
            resourceDefinitionId = (String) folder.getUserProperties().get("team.enterprise.resource.definition");
            if (resourceDefinitionId != null) {
                fCachedFolderResourceProperty.put(folder.getItemId(), resourceDefinitionId);
            }
        }
        
        // Without a resource definition a non-HFS dependency cannot be mapped to a data set, so it
        // is skipped with null rather than raising an error.
        if (!isHFS && (resourceDefinitionId == null || resourceDefinitionId.trim().isEmpty())) {
            if (logger != null) {
                logger.warn(NLS.bind(Messages.getString("DependencySetService_DSD_NOT_FOUND"), folder.getName(), //$NON-NLS-1$
                        project.getName() + "/" + path)); //$NON-NLS-1$
            }
            return null;
        } 

        // The length check uses buildFile but the cut uses the versionable's name, so both must
        // share the same extension position. Example: "PROG.cbl" becomes "PROG". A leading dot
        // alone does not count as an extension.
        if (buildFile.lastIndexOf('.') > 0) { 
            // strip the extension from the build file name
            buildFile = buildFile.substring(0, versionable.getName().lastIndexOf('.'));
        }

        // Get the data set definition assigned to the containing folder.
        IDataSetDefinition dataSetDef = null;
        UUID uuid = null;
        if (!isHFS) {
            uuid = UUID.valueOf(resourceDefinitionId);
            dataSetDef = (IDataSetDefinition) fSystemDefinitionService.findSystemDefinitionComplete(uuid.getUuidValue(), null, IDataSetDefinition.ITEM_TYPE);
    		
            if (dataSetDef == null) {
                throw new  TeamRepositoryException(NLS.bind(Messages.getString("ZOSPhysicalDependencyCalculator_RESOURCE_DEFINITION_NOT_FOUND"), //$NON-NLS-1$
                        uuid)); 
            }
        }
        
        // Get resource definition state UUID
        String resourceDefinitionStateId = null;
        if (!isHFS) {
            resourceDefinitionStateId = dataSetDef.getStateId().getUuidValue();
        	if (resourceDefinitionStateId == null || resourceDefinitionStateId.isEmpty()) {
        	    throw new TeamRepositoryException(NLS.bind(Messages.getString("ZOSPhysicalDependencyCalculator_RESOURCE_DEFINITION_STATE_NOT_FOUND"), dataSetDef.getName())); //$NON-NLS-1$
        	}
        }

        // Determine the build path
        String buildPath = ""; //$NON-NLS-1$
        String promotionBuildPath = ""; //$NON-NLS-1$
        // For HFS, dataSetDef stays null and both build paths remain empty strings.
        if (dataSetDef != null) {
            if (dataSetDef.isPrefixDSN()) {
                buildPath = prefix + "."; //$NON-NLS-1$
                // The promotion path keeps the prefix as a ${...} property reference so it is
                // resolved later rather than fixed to the current prefix.
                promotionBuildPath = "${" + prefixBuildPropertyName + "}" + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            buildPath = buildPath + dataSetDef.getDsName(); 
            promotionBuildPath = promotionBuildPath + dataSetDef.getDsName(); 
        }

        // Create and return the dependency resource
        IInputBuildFile physDep = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
        physDep.setBuildFile(buildFile);
        physDep.setBuildPath(buildPath);
        physDep.setPromotionBuildPath(promotionBuildPath);
        physDep.setType(type);
        physDep.setFile(versionable);
        physDep.setSCMLocation(project.getName() + '/' + path); 
        physDep.setFileStateUUID(versionable.getStateId());
        physDep.setComponent(configurationUtility.getComponentHandle());
        physDep.setPathName(path);
        physDep.setHFS(isHFS);

        // Files use their file timestamp; folders use the requested modified time.
        Timestamp timestamp =null;
        
        if (versionable instanceof IFileItem) {
            IFileItem file = (IFileItem) versionable;
            timestamp = new Timestamp(file.getFileTimestamp().getTime());
        } else {
            IFolder folderService = (IFolder) versionable;
            timestamp = folderService.getRequestedModified();
        }
        physDep.setTimestamp(timestamp); 

        if (!isHFS) {
            physDep.setResourceDefinitionUUID(uuid);
            physDep.setResourceDefinitionStateUUID(UUID.valueOf(resourceDefinitionStateId));
        }
        
        return physDep;
    }
    

	/**
     * Creates an <code>IInputBuildFile</code> object for an unresolved dependency.
     *
     * @param               logicalDependency    the logical dependency from the Source Modules that should make a match.
     * @param               prefix               System prefix to apply to resource names
     *
     * @return              A new <code>IInputBuildFile</code>
     */
    public IInputBuildFile createUnresolvedDependency(String sourceLibDefName, String objectLibDefName, ILogicalDependency logicalDependency, ITranslator translator,
            String prefix, Map<String, String> buildProperties) throws IllegalArgumentException, TeamRepositoryException {
        
        // Create and return the dependency resource
    	IInputBuildFile physDep = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
        physDep.setBuildFile(logicalDependency.getName());
        physDep.setType(logicalDependency.getType());
        StringBuffer possibleResourceNames = new StringBuffer();
        StringBuilder parserOutputBuildPath = new StringBuilder();
        HashSet<String> duplicateCheck = new HashSet<String>();
        // Relies on fDsDefUUIDs from the most recent getWinner call, and keeps its priority order.
        for (String uuid : fDsDefUUIDs) {
	        IDataSetDefinition dsd = (IDataSetDefinition) fSystemDefinitionService.findSystemDefinitionComplete(uuid, null, IDataSetDefinition.ITEM_TYPE);
	        if(dsd == null) {
	           throw new DependencySetException(NLS.bind(Messages.getString("DependencySetService_UNRESOLVED_DEPENDENCY_ERROR_INVALID_RESOURCE"), logicalDependency.getName(), logicalDependency.getType())); //$NON-NLS-1$
	        }
	        String resourceName = null;
	        StringBuffer name = new StringBuffer();
	        
	        if (dsd.isPrefixDSN()) {
	        	name.append(prefix + "."); //$NON-NLS-1$
	        }
	        
	        name.append(dsd.getDsName());
	        resourceName = name.toString();
	        
	        // Different DSDs that resolve to the same name, for example once a prefix is applied,
	        // appear only once.
	        if (duplicateCheck.contains(resourceName)) {
	        	continue;
	        }
	        
	        duplicateCheck.add(resourceName);

	        if (possibleResourceNames.length() > 0) {
	        	possibleResourceNames.append(":"); //$NON-NLS-1$
	        }

	        possibleResourceNames.append(resourceName);
	        
	        // DSDs of usage type 3 are listed as possible resources but are left out of the parser
	        // output path.
	        if (dsd.getUsageType() != 3) {
	        	if (parserOutputBuildPath.length() > 0) {
	        		parserOutputBuildPath.append(':');
	        	} 

				parserOutputBuildPath.append(resourceName);
	        }
        }
        
        // Candidates are joined with ':', for example "PFX.COBOL:SYS.COPY".
        physDep.setBuildPath(possibleResourceNames.toString());
        physDep.setParserOutputBuildPath(parserOutputBuildPath.toString());
        return physDep;
    }

	/**
     * Uses a buildable file to create a physical dependency resource.
     *
     * @param               buildableFile           The buildable file for which a dependency resource should be created.
     * @param               type                    The type from the source dependency.
     *
     * @return              A new <code>IInputBuildFile</code>.
     */
    public IInputBuildFile createPhysicalDependencyWithType(IBuildableFile buildableFile, String type) throws TeamRepositoryException {
        IDataSetDefinition dataSetDef = (IDataSetDefinition) buildableFile.getDataSet();
        IInputBuildFile physDep = (IInputBuildFile) IInputBuildFile.ITEM_TYPE.createItem();
        String buildPath = ""; //$NON-NLS-1$
        String buildFileName = buildableFile.getBuildFileName();
        String promotionBuildPath = ""; //$NON-NLS-1$
        if (dataSetDef != null) {
            UUID uuid = dataSetDef.getItemId();
            String resourceDefinitionStateId = dataSetDef.getStateId().getUuidValue();
            if (resourceDefinitionStateId == null || resourceDefinitionStateId.isEmpty()) {
                throw new TeamRepositoryException(NLS.bind(Messages.getString("ZOSPhysicalDependencyCalculator_RESOURCE_DEFINITION_STATE_NOT_FOUND"), dataSetDef.getName())); //$NON-NLS-1$
            }
            physDep.setResourceDefinitionUUID(uuid);
            physDep.setResourceDefinitionStateUUID(UUID.valueOf(resourceDefinitionStateId));
            if (dataSetDef.isPrefixDSN()) {
                buildPath = buildableFile.getPrefix() + "."; //$NON-NLS-1$
                promotionBuildPath = "${" + prefixBuildPropertyName + "}" + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            buildPath = buildPath + dataSetDef.getDsName();
            promotionBuildPath = promotionBuildPath + dataSetDef.getDsName();
        } else {
            // No data set: the file lives in the HFS
            buildPath = buildableFile.getPath();
            buildFileName = buildableFile.getName();
            promotionBuildPath = buildPath;
        }

        // Fill in and return the dependency resource
        IVersionable versionable = buildableFile.getVersionable();
        physDep.setBuildFile(buildFileName);
        physDep.setBuildPath(buildPath);
        physDep.setPromotionBuildPath(promotionBuildPath);
        physDep.setType(type);
        physDep.setFile(versionable);
        physDep.setSCMLocation(buildableFile.getProjectName() + '/' + buildableFile.getPath());
        physDep.setFileStateUUID(versionable.getStateId());
        physDep.setComponent(buildableFile.getComponentHandle());
        physDep.setPathName(buildableFile.getPath());
        physDep.setHFS(buildableFile.isHFS());

        if (versionable instanceof IFileItem) {
            IFileItem file = (IFileItem) versionable;
            physDep.setTimestamp(new Timestamp(file.getFileTimestamp().getTime()));
        } else {
            physDep.setTimestamp(((Item) versionable).getModified());
        }

        return physDep;
    }
    
}
