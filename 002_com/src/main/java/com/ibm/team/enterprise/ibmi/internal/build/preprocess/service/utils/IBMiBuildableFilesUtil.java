package com.ibm.team.enterprise.ibmi.internal.build.preprocess.service.utils;

import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.enterprise.build.buildmap.common.IBuildMapService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.dependencyset.common.IDependencySet;
import com.ibm.team.enterprise.dependencyset.service.DependencySetUtil;
import com.ibm.team.enterprise.ibmi.systemdefinition.common.ibmi.IIBMiTranslator;
import com.ibm.team.enterprise.ibmi.systemdefinition.common.util.ibmi.IBMiSearchPathUtilities;
import com.ibm.team.enterprise.internal.build.preprocess.service.BuildableFile;
import com.ibm.team.enterprise.internal.build.preprocess.service.ServerSideSystemDefinitionCache;
import com.ibm.team.enterprise.internal.build.preprocess.service.exceptions.MissingPropertyException;
import com.ibm.team.enterprise.internal.build.preprocess.service.exceptions.MissingTranslatorPropertyException;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.AbstractBuildableFilesUtil;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.BuildComponents;
import com.ibm.team.enterprise.systemdefinition.common.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.ITranslatorEntry;
import com.ibm.team.enterprise.systemdefinition.common.MemberNamePattern;
import com.ibm.team.enterprise.systemdefinition.common.util.SearchPathUtils;
import com.ibm.team.enterprise.systemdefinition.service.IServerSideSystemDefinitionService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that provides basic utilities to be used when creating the buildable
 * files.xml document.
 */
public class IBMiBuildableFilesUtil extends AbstractBuildableFilesUtil {

	/**
	 * String used to denote that the build file name of an output is a parameter placeholder that is determined at build time
	 */
	private static final String OUTPUT_NAME_PARAMETER_NUMBER = "@{output.name."; //$NON-NLS-1$
	/**
	 * String used to denote that the build temp library for an output is a parameter placeholder that is determined at build time
	 */
	private static final String OUTPUT_LIBRARY_PARAMETER_NUMBER = "@{output.library."; //$NON-NLS-1$

	
	/**
	 * {@inheritDoc}
	 */
	public String getDependencyBuildConfigurationId() {
		return "com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement"; //$NON-NLS-1$
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void resolveBuildPath(BuildableFile file) {

	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String getFullyQualifiedResourceName(IResourceDefinition resourceDef, String prefix) throws TeamRepositoryException {
	  String name = null;
	  if (resourceDef != null) {
	    // Usage type 0 gets the build prefix prepended to the resource name; every other usage
	    // type uses the bare name. A null definition yields null.
	    name = ((resourceDef.getUsageType() == 0) ? prefix : "") + resourceDef.getResourceName(); //$NON-NLS-1$
	  }
	  return name;
  }


	/**
	 * {@inheritDoc}
	 */
  public void addSearchPathComponents(ITranslator translator, BuildComponents buildComponents, Map<String, String> buildProperties, IBuildRequest buildRequest, IServerSideSystemDefinitionService systemDefinitionService) throws Exception {
		
		// Get the path components from the search paths

		String effectivePath = IBMiSearchPathUtilities.calculateEffectiveSearchPath((IIBMiTranslator) translator, buildProperties.get("com.ibm.team.enterprise.ibmi.build.searchPath")); //$NON-NLS-1$

		if (effectivePath != null && !effectivePath.trim().isEmpty()) {
			
			StringBuffer missingProperty = new StringBuffer();
			String uuidSP = IBMiSearchPathUtilities.getUuidFromSPString(effectivePath, buildProperties, missingProperty);
			
			if (uuidSP != null && !uuidSP.trim().isEmpty()) {
				ISearchPath searchPath = systemDefinitionService.getSearchPath(UUID.valueOf(uuidSP));
				
				// Each search path UUID is recorded only once per build, so the first revision
				// seen for it is kept.
				if (searchPath != null && !buildComponents.getSearchPathDefStateIDs().containsKey(uuidSP)) {
					// Record the revision and name of the search path for this Search Path UUID
					String revisionId = systemDefinitionService.getSearchPathRevision(UUID.valueOf(uuidSP));
					buildComponents.getSearchPathDefStateIDs().put(uuidSP, revisionId);
					buildComponents.getSearchPathDefNames().put(uuidSP, searchPath.getName());
				}
			} else if (missingProperty.length() > 0) {
				// A missing substitution property is only logged and the search path components
				// stay empty; the build is not stopped.
				logger.warn(new StringBuilder(" Property \"").append(missingProperty.toString()).append("\" was not found - defaulting to empty list of referenced libraries").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}					
		}
	}


  /**
   * {@inheritDoc}
   */
  public String resolveObjectLibrary(ILanguageDefinition ld, Map<String, String> buildProperties,
      String buildDefinitionId, IServerSideSystemDefinitionService systemDefinitionService, String objectLibUUID)
          throws TeamRepositoryException {
    if (ld == null || ld.getTranslators().isEmpty()) {
      return null;
    }
    
    String ldUuid = ld.getUuid();
    String objlib = null;
    
    for (ITranslatorEntry translatorEntry : ld.getTranslators()) {
      String objlibInSearchPath = getObjLibFromTranslator(buildProperties, 
          buildDefinitionId, systemDefinitionService, ldUuid, translatorEntry, ld);
      // Each translator contributes its search path's object library UUID, or the supplied default
      // when none is found; results are joined with single spaces in translator order, for example
      // "u1 u2". The return value is null when every contribution is null.
      String uuid = (objlibInSearchPath != null && objlibInSearchPath.length()>0) ? objlibInSearchPath : objectLibUUID;
      
      if (uuid != null) {
        if (objlib == null) {
          objlib = uuid;
        } else {
          objlib = objlib + ' ' + uuid;
        }
      }
    }
    
    return objlib;
  }

  
  public void clearObjectLibraryCache() {
  }
  

  private String getObjLibFromTranslator(Map<String, String> buildProperties, String buildDefinitionId, 
                                IServerSideSystemDefinitionService systemDefinitionService,
                                String ldUuid, ITranslatorEntry translatorEntry, ILanguageDefinition langDef) 
                                    throws MissingPropertyException, TeamRepositoryException {
    String objlib = "";  //$NON-NLS-1$
    String kind = translatorEntry.getKind();
    String uuidString = "";  //$NON-NLS-1$
    // A translator entry holds the translator UUID directly
    if ("com.ibm.team.enterprise.systemdefinition.entry.translator".equals(kind)) { //$NON-NLS-1$
      uuidString = translatorEntry.getValue();
    }
    // Must resolve the value for a substitution variable
    else if ("com.ibm.team.enterprise.systemdefinition.entry.substitution_variable".equals(kind)) { //$NON-NLS-1$
      String propertyName = getPropertyName(translatorEntry.getValue());
      String propertyValue = buildProperties.get(propertyName);
      if (propertyValue != null) {
        uuidString = propertyValue;
      } else {
        // An unresolved substitution variable stops object library resolution for the whole
        // language definition.
        throw new MissingTranslatorPropertyException(langDef.getName(), propertyName, buildDefinitionId);
      }
    }
    // A translator kind that matches neither branch leaves uuidString empty, and UUID.valueOf is
    // then given "".
    IIBMiTranslator translator =  (IIBMiTranslator) systemDefinitionService.getTranslator(UUID.valueOf(uuidString));
    String effectivePath = IBMiSearchPathUtilities.calculateEffectiveSearchPath(translator, buildProperties.get("com.ibm.team.enterprise.ibmi.build.searchPath")); //$NON-NLS-1$
    
    if (effectivePath != null) {
      StringBuffer missingProperty = new StringBuffer();
      String uuidSP = IBMiSearchPathUtilities.getUuidFromSPString(effectivePath, buildProperties, missingProperty);
      if (uuidSP != null && !uuidSP.isEmpty()) {
        ISearchPath searchPath = null;
        try {
          searchPath = systemDefinitionService.getSearchPath(UUID.valueOf(uuidSP));
        } catch (IllegalArgumentException e) {
          // An invalid or unknown UUID leaves the search path unset
        }
        
        // Archived search paths contribute no object library, which makes the caller fall back to
        // the default UUID.
        if (searchPath != null && !searchPath.isArchived()) {
          objlib = SearchPathUtils.getObjectLibraryUUID(searchPath);
        }
      } else if (missingProperty.length() > 0) {
        logger.warn(new StringBuilder(" Property \"").append(missingProperty.toString()).append("\" was not found - defaulting to empty list of referenced libraries").toString()); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return objlib;
  }
	
		
	/**
	 * Finds the OUTPUT_NAME_PATTERN for the first translator associated with
	 * the language definition of the source file
	 * @param file
	 * @param langDefOutputs
	 * @param buildProperties
	 * @param buildRequest
	 * @param systemDefinitionService
	 * @param translatorCache
	 * @param userProperties
	 * @return the resolved output name pattern (null if none is found)
	 * @throws TeamRepositoryException 
	 */
	private String getResolvedOutputNamePattern(
			BuildableFile file,
			Map<String, Set<IOutputBuildFileHandle>> langDefOutputs,
			Map<String, String> buildProperties,
			IBuildRequest buildRequest,
			IServerSideSystemDefinitionService systemDefinitionService,
			ServerSideSystemDefinitionCache translatorCache, Map<String, String> userProperties) throws TeamRepositoryException {
	  enter("getResolvedOutputNamePattern"); //$NON-NLS-1$
	  
	  String pattern = null;
	  
	  // get the first translator of the source file
	  IIBMiTranslator translator = getTranslatorForBuildableFile(file, buildProperties, buildRequest, systemDefinitionService, translatorCache);
	  
	  // Throws NullPointerException when the file has no translators, because the lookup below
	  // returns null for an empty list. Lookup order for a variable is user properties, then build
	  // properties, then the translator's own variable value; later sources are consulted only
	  // when earlier ones give null.
	  if (translator.getOutputNameKind() == ITranslator.OutputNameKind.USE_VARIABLE) {
	    String variableName = translator.getOutputName();
	    // find the property "team.enterprise.build.var.VARIABLE_NAME" in either userProperties or buildProperties
	    pattern = userProperties.get("team.enterprise.build.var." + variableName); //$NON-NLS-1$
	    
	    if (pattern == null) {
	      pattern = buildProperties.get("team.enterprise.build.var." + variableName); //$NON-NLS-1$
	    }
	    
	    // if not found in the above, look in the translator
	    if (pattern == null) {
	      pattern = getVariableValueFromTranslator(translator, variableName);
	    }	    
	  } else if (translator.getOutputNameKind() == ITranslator.OutputNameKind.USE_PATTERN) {
	    pattern = translator.getOutputName();
	  }
	  
	  exit("getResolvedOutputNamePattern"); //$NON-NLS-1$
    return pattern;
  }
	
	private IIBMiTranslator getTranslatorForBuildableFile(
	    BuildableFile file,
	    Map<String, String> buildProperties,
	    IBuildRequest buildRequest,
	    IServerSideSystemDefinitionService systemDefinitionService,
	    ServerSideSystemDefinitionCache translatorCache) throws TeamRepositoryException {
	  
	  IIBMiTranslator translator = null;
	  List<ITranslator> translators = getTranslatorListForBuildableFile(file,
        buildProperties, buildRequest, systemDefinitionService,
        translatorCache);
    // Returns the first translator in the list, or null when the list is empty.
    for (Iterator iterator = translators.iterator(); iterator.hasNext();) {
      ITranslator t = (ITranslator) iterator.next();
      return (IIBMiTranslator) t;
    }

	  return translator;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public Element createOutputElement(Document buildableFilesDoc, BuildableFile file,
						Map<String, Set<IOutputBuildFileHandle>> langDefOutputs, 
						Map<String, Map<IOutputBuildFileHandle, String>> langDefOutputsWithDDName,
						Map<String, String> buildProperties, 
						IBuildRequest buildRequest,
						IServerSideSystemDefinitionService systemDefinitionService,
						IBuildMapService buildMapService, IRepositoryItemService repositoryItemService,
						ServerSideSystemDefinitionCache translatorCache,
						Map<String, String> userProperties) throws TeamRepositoryException {

		// creates the new <outputs> element to be returned
		Element outputElement = buildableFilesDoc.createElementNS("http://www.ibm.com/team/enterprise/build/buildablefiles/1.0/", "bf:outputs"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// determine if this is a personal build
		String prefix = buildProperties.get("team.enterprise.scm.resourcePrefix"); //$NON-NLS-1$
		String teamPrefix = buildProperties.get("team.enterprise.scm.resourceTeamPrefix"); //$NON-NLS-1$
		
		// A build counts as personal only when a non-empty team prefix exists and differs from the
		// resource prefix; with no team prefix it is treated as a team build.
		boolean isPersonalBuild = ((teamPrefix != null) && (teamPrefix.length() > 0) && (!teamPrefix.equals(prefix)));

		// When not a personal build, use previous build Map for outputs
		if(!isPersonalBuild) {
			// Team builds reuse the outputs recorded in the previous build map and return early;
			// builds without a previous map fall through to the language definition outputs.
			if (file.getPreviousBuildMapHandle() != null) {
				
				// fetch the completed build map from the handle
	            IBuildMapHandle buildMapHandle = (IBuildMapHandle)file.getPreviousBuildMapHandle();
	            IBuildMap buildMap = (IBuildMap)buildMapService.fetchComplete(buildMapHandle);
	            
				// loop through each output writing an output element as a child of the outputs element.
				for (IOutputBuildFileHandle oh : buildMap.getOutputs()) {
					IOutputBuildFile o = (IOutputBuildFile)oh;
					Element fileElement = DependencySetUtil.getFileElement(o,  buildableFilesDoc, DependencySetUtil.FileType.OUTPUTS, repositoryItemService);
					outputElement.appendChild(fileElement);
				}
				return outputElement;
			}
		}
		
		// Otherwise, use the language outputs
		if(langDefOutputs.containsKey(file.getLanguageDefName())) {
			// loop through each output for this language writing an output element as a child of the outputs element.
			for (IOutputBuildFileHandle oh : langDefOutputs.get(file.getLanguageDefName())) {
			  // The pattern depends only on the file, not on the output handle, so it resolves to
			  // the same value on every pass of this loop.
			  String pattern = getResolvedOutputNamePattern(file, langDefOutputs, buildProperties, buildRequest, systemDefinitionService, translatorCache, userProperties);
			  boolean usesOutputNameParameter = false;
			  boolean usesOutputLibraryParameter = false;
				
				IOutputBuildFile f = null;
				
				// if we were handed a complete build File then the handle will be castable to a full IOutputBuildFile
				if(oh instanceof IOutputBuildFile) {
					f = (IOutputBuildFile)oh;
				}
				// if NOT then we have to fetch the whole thing now.
				else {
					f = (IOutputBuildFile)repositoryItemService.fetchItem(
							oh, IRepositoryItemService.COMPLETE);
				}

				String buildFile = f.getBuildFile();
				if (buildFile != null) {
				  // determine if the go-forward value should come from the output element or not.
				  boolean changeOutputName = false;
				  // A placeholder counts only when it starts with the output-name prefix, ends
				  // with "}" and carries a positive integer after the last dot; "@{output.name.0}"
				  // or "@{output.name.x}" is left unchanged.
				  if (buildFile.startsWith(OUTPUT_NAME_PARAMETER_NUMBER) && buildFile.endsWith("}")) { //$NON-NLS-1$
				    int lastDot = buildFile.lastIndexOf('.');
				    int endBracket = buildFile.lastIndexOf('}');
				    if ((lastDot > 0) && (endBracket > (lastDot + 1))) {
				      try {
				        int number = Integer.parseInt(buildFile.substring(lastDot + 1, endBracket));
				        if (number > 0) {
				          changeOutputName = true;
				        }
				      } catch (NumberFormatException e) {
				        changeOutputName = false;
				      }
				    }
				  }
				  if (changeOutputName) {
				    if(pattern == null) {
				      f.setBuildFile(file.getBuildFileName());
	          } else {
	            MemberNamePattern mnp = new MemberNamePattern(ISystemDefinition.Platform.ibmi);
              f.setBuildFile(mnp.convert(pattern, file.getBuildFileName()));
	          }
				    usesOutputNameParameter = true;
				  }

				  StringTokenizer st = new StringTokenizer(file.getObjectLib());
				  // nextToken throws NoSuchElementException when the object library string is
				  // empty or only blanks, so a file reaching this point must have at least one
				  // object library.
				  String buildPath = st.nextToken();
				  String originalBuildPath = f.getBuildPath();
				  // Selects the n-th space-separated library of the file's object library list:
				  // "@{output.library.1}" takes the first token and "@{output.library.3}" skips
				  // the second and takes the third. When the list has fewer than n tokens, the
				  // build path is left as it was.
				  if(f.getBuildPath().startsWith(OUTPUT_LIBRARY_PARAMETER_NUMBER)) {
	          int lastDot = originalBuildPath.lastIndexOf('.');
	          int endBracket = originalBuildPath.lastIndexOf('}');
	          if ((lastDot > 0) && (endBracket > (lastDot + 1))) {
	            try {
	              int number = Integer.parseInt(originalBuildPath.substring(lastDot + 1, endBracket));
	              if (number > 0) {
	                if(number == 1) {
	                  f.setBuildPath(buildPath);
	                  usesOutputLibraryParameter = true;
	                } else {
	                  // The first token was already taken above, so the loop starts at 2 and skips
	                  // tokens up to index number-1, leaving the n-th as the next token.
	                  for(int i = 2; i < number; ++i) {
	                    if(st.hasMoreTokens()) {
	                      st.nextToken();
	                    }
	                  }
	                  if(st.hasMoreTokens()) {
	                    f.setBuildPath(st.nextToken());
	                    usesOutputLibraryParameter = true;
	                  }
	                }
	              }
	            } catch (NumberFormatException e) {
	            }
	          }				    
	        } 
	        
					String promotionBuildPath = buildPath;
					String prefixVar = "${team.enterprise.scm.resourcePrefix}"; //$NON-NLS-1$
	        // The promotion path swaps the build prefix for the prefix variable so it can be
	        // resolved per build; for example, with prefix "P" and library "PLIB", the result is
	        // "${team.enterprise.scm.resourcePrefix}LIB". The match is found anywhere in the path,
	        // but the cut always removes the first prefix-length characters.
	        if(promotionBuildPath.indexOf(file.getPrefix()) > -1) {
	          promotionBuildPath = promotionBuildPath.substring(file.getPrefix().length());
	          promotionBuildPath = prefixVar + promotionBuildPath;
	        }
	        f.setPromotionBuildPath(promotionBuildPath);
					
	        Element fileElement = DependencySetUtil.getFileElement(f, buildableFilesDoc, DependencySetUtil.FileType.OUTPUTS, repositoryItemService);
					outputElement.appendChild(fileElement);
					
					// restore the original values on the output
					if (usesOutputNameParameter) {
					  f.setBuildFile(buildFile);
					}
					if(usesOutputLibraryParameter) {
					  f.setBuildPath(originalBuildPath);
					}
				}
			}
		}
		return outputElement;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void updateDependencySetForFullRebuild(IDependencySet dependencySet,
			String prefix, IServerSideSystemDefinitionService systemDefinitionService) throws IllegalArgumentException,
			TeamRepositoryException {
	  enter("updateDependencySetForFullRebuild"); //$NON-NLS-1$
		// update the build paths of the physical dependencies
		for (IInputBuildFile bf : dependencySet.getPhysicalDependencies()) {
			String resourceID = bf.getResourceDefinitionUUID().getUuidValue();
			IResourceDefinition rd = systemDefinitionService.getResourceDefinition(UUID.valueOf(resourceID));
			// Build paths take the form prefix + "." + resource name, for example "P.RES"; the
			// promotion path uses the prefix variable so it can be resolved later.
			String buildPath = prefix + "." + rd.getResourceName(); //$NON-NLS-1$
			String promotionBuildPath = "${team.enterprise.scm.resourcePrefix}." + rd.getResourceName(); //$NON-NLS-1$
			bf.setBuildPath(buildPath);
			bf.setPromotionBuildPath(promotionBuildPath);
			
			// need to update the resourceDefinitionStateUUID for each physical dependency
			String rdState = systemDefinitionService.getResourceDefinitionRevision(UUID.valueOf(resourceID));
			// The state UUID is refreshed to the current revision so the dependency matches the
			// definition used by the full rebuild.
			bf.setResourceDefinitionStateUUID(UUID.valueOf(rdState));
		}
		exit("updateDependencySetForFullRebuild"); //$NON-NLS-1$
	}

	protected ISystemDefinition.Platform getPlatform() {
		return ISystemDefinition.Platform.ibmi;
	}

	
	protected void enter(String methodName) {
	  logger.debug(new StringBuilder("+IBMiBuildableFilesUtil.").append(methodName).toString()); //$NON-NLS-1$
	}

	
	protected void exit(String methodName) {
	  logger.debug(new StringBuilder("-IBMiBuildableFilesUtil.").append(methodName).toString()); //$NON-NLS-1$
	}	
}
