package com.ibm.team.enterprise.promotion.service;

import com.ibm.icu.util.Calendar;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.common.helper.BuildLabelHelper;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotedComponentMetadata;
import com.ibm.team.enterprise.promotion.common.IPromotionParameters;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadata;
import com.ibm.team.enterprise.promotion.common.util.PromotedMetadataUtil;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.scd.internal.common.IScdService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PromotionService extends AbstractService implements IPromotionService {
	
	// Enumeration for build file types
	enum BuildFileType {
		INPUT, OUTPUT, PARSER_OUTPUT
	}
	
	public static Log logger = LogFactory.getLog( PromotionService.class );
	
	/**
	 * Resolve the source and target build paths. The source build path value is directly used 
	 * from the file mapping record. The target build path value may be changed if any property
	 * substitution is needed during promotion (E.g. a parser output path for a z/OS build may
	 * need to be mapped to an underlying data set name).
	 * 
	 * @param buildFile  The build file/output file being processed
	 * @param buildFileType The file type being processed
	 * @param params The promotion parameters
	 * @param resourcePrefix The source resource prefix
	 * @return String array with two values: first is the resolved source build path for the file,
	 * the second is the resolved target build path for that file. 
	 */
	private String[] resolveSourceAndTargetBuildPaths(IBuildFile buildFile, 
			                                          BuildFileType buildFileType,  
			                                          IPromotionParameters params, 
			                                          String resourcePrefix
			                                          ) {
	
		// For an HFS (Hierarchical File System) output file, the target is the stored
		// promotionBuildPath with the target build definition properties substituted.
		if(buildFile instanceof IOutputBuildFile && ((IOutputBuildFile)buildFile).isHFS()) {
			String path = buildFile.getPromotionBuildPath();
			if (!params.getTargetBuildDefinitionProperties().isEmpty()) {
				path = Util.replaceProperties(path, params.getTargetBuildDefinitionProperties());
			}
			
			return new String[]{buildFile.getBuildPath(), path};
		} 
		
		// If the promotionBuildPath field is not available, or if doing an old z/OS promotion, fall back to using 
		// the buildPath value. 
		String paths = buildFile.getPromotionBuildPath();
		// Falls back to the plain build path when no promotion path was stored, or when the
		// promotion type is oldzos, which always uses the build path even if a promotion path
		// exists.
		if (paths == null || paths.trim().isEmpty() || params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.oldzos) {
			paths = buildFile.getBuildPath();
		}	
		
		// The promotionBuildPath field or buildPath field name can contain multiple paths separated by ":", we must
		// process each file individually and resolve them as such in case they are MVS data sets within the buildPath field
		StringBuffer sourceBuildPathBuffer = new StringBuffer();
		StringBuffer targetBuildPathBuffer = new StringBuffer();		
		// A build path can list several files joined by ':'. An empty path still yields one empty
		// segment, so the result arrays are never empty.
		String[] sourceBuildPaths = paths.split(":"); //$NON-NLS-1$
				
		for (int i=0; i < sourceBuildPaths.length; i++) {
			String sourceBuildPath = sourceBuildPaths[i];
			
			// Now resolve the source and target build paths for this individual file
			String[] resolvedPaths = resolveSourceAndTargetBuildPaths( sourceBuildPath, buildFileType, params, resourcePrefix );
			sourceBuildPathBuffer.append( resolvedPaths[0] );
			targetBuildPathBuffer.append( resolvedPaths[1] );
			// The separator goes only between segments, so source and target keep the same number
			// of ':'-joined entries in the same order. For example, "A:B" gives "A':B'".
			if (i < sourceBuildPaths.length-1) {
				sourceBuildPathBuffer.append(':');
				targetBuildPathBuffer.append(':');
			}
		}
		
		return new String[]{sourceBuildPathBuffer.toString(), targetBuildPathBuffer.toString()};
	}	
	
	/**
	 * Resolve the source and target build paths for a single file
	 * 
	 * @param sourceBuildPath The build path of the single file being resolved
	 * @param buildFileType The file type being processed
	 * @param params The promotion parameters
	 * @param resourcePrefix The prefix, if any, to be added to the source and target build path
	 * @return String array of length 2, first element is the source build path and second is
	 *                 the substituted target build path
	 */
	private String[] resolveSourceAndTargetBuildPaths(String sourceBuildPath,                                                                                                  
                                                      BuildFileType buildFileType,     
                                                      IPromotionParameters params, 
                                                      String resourcePrefix
                                                      ) {
		String targetBuildPath;
		boolean hasPrefix = false;
		boolean hasNonFullyQualifiedPrefix = false;
		String resourcePrefixPropertyName;
		String prefixInBuildMap;
		// fileName starts as the whole path. When no prefix rule applies, the target path ends up
		// identical to the source path.
		String fileName = new String(sourceBuildPath);
		
		resourcePrefixPropertyName = getResourcePrefixPropertyName(params);
		// Builds the literal variable token as it appears in a build map. For a zos or ibmi
		// promotion this is "${team.enterprise.scm.resourcePrefix}".
		prefixInBuildMap = new StringBuilder("${").append(resourcePrefixPropertyName).append("}").toString(); //$NON-NLS-1$ //$NON-NLS-2$
		
		// If the source build path starts with the resource prefix variable, this is the value that needs
		// to be substituted with the source and target resource prefix parameters. 
		// For IBMi:
		//    ${prefix}/web/auth_server/ears/auth_server_web.war = /opt/ibm/was/test/web/auth_server/ears/auth_server_web.war
		// For zOS:
		//    ${prefix}.test.BASAPPL = GPnn.D1.test.BASAPPL 
		if (sourceBuildPath.startsWith(prefixInBuildMap)) {
			if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi) {
			// For the IBMi case, skip the prefix and only copy the unix-style path after the prefix.
			// For example, given '${prefix}/web/auth_server/ears/auth_server_web.war', the file 
			// name will be '/web/auth_server/ears/auth_server_web.war'. 
				fileName = sourceBuildPath.substring(prefixInBuildMap.length());			
			} else {
			// For the z/OS case, assume prefix will be allocated one token then skip the join character (.)
			// and only copy the buildpath after it. 
			// e.g. For '${prefix}.test.BASAPPL',  the file name will be 'test.BASAPPL' 
				fileName = sourceBuildPath.substring(prefixInBuildMap.length()+1);
			}
			// Every occurrence of the variable token in the source path is replaced by the source
			// prefix, not just the leading one.
			sourceBuildPath = sourceBuildPath.replace(prefixInBuildMap, resourcePrefix);
			hasPrefix = true;
			// This flag marks the variable form. The literal-prefix form below sets only hasPrefix
			// and is joined without a dot.
			hasNonFullyQualifiedPrefix = true;
			
		// Build path has resource prefix but the resource prefix in this build path is fully qualified 
		// (literal prefix)
		// E.g. buildPath=GPnn.D1X.Y.Z   resourcePrefix (GPnn)=GPnn.D1   
		//      Then fileName=X.Y.Z
		} else if (resourcePrefix!=null && !resourcePrefix.isEmpty() && sourceBuildPath.startsWith(resourcePrefix)) {   // Literal prefix
			//target dataset names have same prefix so get the remaining string by stripping away the prefix
			fileName = sourceBuildPath.substring(resourcePrefix.length());
			hasPrefix = true;	
		}
		
		targetBuildPath = fileName;
		
		if(hasNonFullyQualifiedPrefix) {
			
			//IBMi
			// fileName = /web/auth_server/ears/auth_server_web.war
            // targeBuildPath = target prefix + fileName
			if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi) {
				// No separator is inserted because the IBMi fileName keeps its leading '/'. For
				// example, "/opt/ibm/was/test" + "/web/x.war".
				targetBuildPath = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(targetBuildPath);
				
			//zOS
			// fileName = test.BASAPPL
            // targeBuildPath = target prefix + "." + fileName
			} else {
				// Re-inserts the '.' stripped above. For example, target prefix "GPnn.D2" + "." +
				// "test.BASAPPL".
				targetBuildPath = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(targetBuildPath).toString()); //$NON-NLS-1$
			}
			
		} else if(hasPrefix){
			
			//targeBuildPath = target prefix + fileName
			String targetPrefix = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName);
			// Without a target prefix property, the target stays as the source path with the
			// literal prefix stripped.
			if(targetPrefix!=null){			
				targetBuildPath = targetPrefix.concat(targetBuildPath);
			}

		// If the sourceBuildPath is a DSN like ${DSDVARIABLE}, resolve the DSD UUIDs into 
		// data set names (assuming they have been specified).
		// The source is resolved to the old name, and the target be the new name. If a target cannot
		// be resolved, then the target keeps the default value.
		} else if (sourceBuildPath.startsWith("${") &&  //$NON-NLS-1$
				sourceBuildPath.endsWith("}")) {          //$NON-NLS-1$
			// Strips "${" and "}" to get the property name. For example, "${SRCLIB}" gives
			// "SRCLIB".
			String dsdVariableName = sourceBuildPath.substring(2, sourceBuildPath.length()-1);
			try {
				// Get source DSD value
				String dsdUuidValue = (String) params.getSourceBuildResultProperties().get(dsdVariableName);
				IDataSetDefinition dataset = getDataset(dsdUuidValue);
				if(dataset!= null){
					String datasetName = dataset.getDsName();
					if (datasetName != null) {
						// A prefixed DSN is qualified with the source result's resource prefix
						// plus '.'. For example, "GPnn.D1" + "." + "COBOL".
						if (dataset.isPrefixDSN()) {
							datasetName = params.getSourceBuildResultProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(datasetName).toString()); //$NON-NLS-1$
						} 
						sourceBuildPath = datasetName;
					}
				}
				// Get target DSD value
				dsdUuidValue = (String) params.getTargetBuildDefinitionProperties().get(dsdVariableName);
				dataset = getDataset(dsdUuidValue);
				if(dataset!= null){
					String datasetName = dataset.getDsName();
					if (datasetName != null) {
						if (dataset.isPrefixDSN()) {
							datasetName = params.getTargetBuildDefinitionProperties().get(resourcePrefixPropertyName).concat(new StringBuilder(".").append(datasetName).toString()); //$NON-NLS-1$
						} 
						targetBuildPath = datasetName;
					}
				}
			} catch(TeamRepositoryException e) {
				// The failure is logged, not thrown. Whatever was resolved before the exception is
				// still returned.
				logger.error( new StringBuilder("An error occurred when resolving ").append(sourceBuildPath).append(" during promotion: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
			}
		}
		// If this is an indirect dependency of build file type PARSER_OUTPUT, try to substitute
		// the build path using the DSD properties of the source build result.
		else if (buildFileType == BuildFileType.PARSER_OUTPUT) {
			Map<String, String> dsDefProp = params.getSourceBuildResultDSDefProperties();	
			boolean replaced = false;
			// The first data set definition whose name prefixes the path wins, so the result
			// depends on the map's iteration order when several names match.
			for(String propName : dsDefProp.keySet()) {
				String dsdefUUID = dsDefProp.get(propName);
				try {
					IDataSetDefinition sourceDsDef = getDataset(dsdefUUID);
					String sourceDatasetName = sourceDsDef != null ? sourceDsDef.getDsName() : null;
					// This is a plain string prefix match, so a shorter data set name can match a
					// longer path that merely starts with the same characters.
					if (sourceDsDef != null && sourceBuildPath.startsWith(sourceDatasetName)) {
						String dsdUuidValue = params.getTargetBuildDefinitionProperties().get(propName);
						IDataSetDefinition targetDataset = getDataset(dsdUuidValue);
						if (targetDataset != null) {
							String targetDatasetName = targetDataset.getDsName();
							// replace swaps every occurrence of the source data set name in the
							// path, not only the leading one.
							targetBuildPath = sourceBuildPath.replace(sourceDatasetName, targetDatasetName);
							replaced = true;
							break;
						}
					}
				} catch (TeamRepositoryException e) {
					logger.error( new StringBuilder("An error occurred when resolving ").append(sourceBuildPath).append(" during promotion: ").append(e.getMessage()).toString(), e); //$NON-NLS-1$
					// A lookup failure for one property does not stop the search; the loop moves
					// on to the next property.
					continue;
				}		
			}
			// When nothing matched, the target keeps the source path unchanged, and only a warning
			// is logged.
			if (!replaced) {
				logger.warn(new StringBuilder("Promotion could not substitute the build path ").append(sourceBuildPath).append(" of an indirect dependency").toString()); //$NON-NLS-1$
			}			
		}
			
		return new String[]{sourceBuildPath, targetBuildPath};
	}
	
	/**
	 * Get the data set definition
	 * 
	 * @param dsdUuidValue The UUID value for the DSDefinition
	 * @return the DSDefinition or null if not available 
	 * @throws TeamRepositoryException
	 */
	private IDataSetDefinition getDataset(String dsdUuidValue) throws TeamRepositoryException {
		IResourceDefinition resourceDefinition;
		
		// Get values from DSD definition if specified
		if (dsdUuidValue != null && dsdUuidValue.length() > 0) {
			final ISystemDefinitionModelService systemDefinitionModelService = getService(ISystemDefinitionModelService.class);
			resourceDefinition = (IResourceDefinition)systemDefinitionModelService.findSystemDefinition(dsdUuidValue, null, IDataSetDefinition.ITEM_TYPE);
		
			// A definition that is found but is not a data set definition is treated as absent.
			if(resourceDefinition!=null && resourceDefinition instanceof IDataSetDefinition) {
				IDataSetDefinition dataset = (IDataSetDefinition) resourceDefinition;
				return dataset;
			} 
		} 
		return null;
	}

	/**
	 * Get the name of the property for the resource prefix. This will vary depending on whether this is 
	 * a zOS or IBMi promotion or anything else.
	 * @param params The promotion parameters
	 * @return the name of the resource prefix property
	 */
	private String getResourcePrefixPropertyName(IPromotionParameters params) {
		// Determine resource prefix based on whether or not this is a zOS or IBMi build.
		if (params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.zos || 
		    params.getPromotionBuildType() == PromotionInfo.PromotionBuildType.ibmi ) {
			
			// zos and ibmi promotions share this property name. Every other promotion type uses
			// the one below.
			return "team.enterprise.scm.resourcePrefix"; //$NON-NLS-1$
		} else {
			return "teamz.scm.dataset.prefix"; //$NON-NLS-1$
		}
	}

	private ILanguageDefinition getLanguageDefinition(IVersionable file) throws TeamRepositoryException {

		ILanguageDefinition langdef = null;
		// Try using the UUID language definition ID.
		String langdefValue = (String)file.getUserProperties().get("team.enterprise.language.definition"); //$NON-NLS-1$
		// Only a value that parses as a UUID is looked up; any other value goes straight to the
		// file-name default.
		if( isValidUUID(langdefValue)){
			IResourceDefinition resourceDefinition = null;
			final ISystemDefinitionModelService systemDefinitionModelService = getService(ISystemDefinitionModelService.class);
			resourceDefinition = (IResourceDefinition)systemDefinitionModelService.findSystemDefinition(langdefValue, null, ILanguageDefinition.ITEM_TYPE);

			if(resourceDefinition!=null) {
				langdef = (ILanguageDefinition) resourceDefinition;
			} 	
		}

		// Didn't find a langdef item; is it a file item?  If so, but no language
		// definition provided, try to determine a default based on the file name.
		if (langdef==null) {
			// The default lookup by file name is tried only for file items. Anything else returns
			// null when no UUID definition was found.
			if (file instanceof IFileItemHandle) {
				langdef = getService(ISystemDefinitionModelService.class).getDefaultLanguageDefinition( file.getName() );
			}
		}

		return langdef;	
	}
	
	/**
	 * To see if the string is a valid uuid
	 * @param uuidValue the value to check
	 * @return true if the value is a valid UUID
	 */
	private boolean isValidUUID(String uuidValue){
		if(uuidValue == null || uuidValue.isEmpty()) return false;
		try {
			// Any exception thrown while parsing counts as "not a UUID", so this check never
			// throws.
			UUID.valueOf(uuidValue);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Create a static admin handle so we can impersonate later.
	 * @return the admin contributor handle
	 */
	protected static ContributorHandle getAdminHandle() {
		final IItemType type = IContributor.ITEM_TYPE;
		// Creates a handle from the fixed admin UUID without fetching the item. It is used only as
		// the identity for impersonation.
		final IItemHandle handle = type.createItemHandle(Contributor.ADMIN_UUID, null);
		return (ContributorHandle)handle;
	}
	
	/**
	 * Promote the source control  in the specified build result to the target stream
	 * @param sourceBuildResultHandle The "promotable" build result handle of the build result to promote
	 * @param sourceStreamHandle The source stream handle
	 * @param targetStreamHandle The target stream handle
	 * @param baselineHandles The baselines to promote
	 */
	public String promoteSourceCodeData(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle,
			IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles)
			throws TeamRepositoryException {
		start("promoteSourceCodeData"); //$NON-NLS-1$
		ValidationHelper.validateNotNull("sourceBuildResultHandle", sourceBuildResultHandle); //$NON-NLS-1$
		ValidationHelper.validateNotNull("sourceStreamHandle", sourceStreamHandle); //$NON-NLS-1$
		ValidationHelper.validateNotNull("targetStreamHandle", targetStreamHandle); //$NON-NLS-1$
		// An empty baseline array is rejected here, before any stream is changed.
		ValidationHelper.validateNotEmpty("baselineHandles", baselineHandles); //$NON-NLS-1$

		String promotedInfo = doPromoteMetadataWithoutProcess(sourceBuildResultHandle, sourceStreamHandle,
				targetStreamHandle, baselineHandles);

		finish("promoteSourceCodeData"); //$NON-NLS-1$
		return promotedInfo;
	}
	
	/**
	 * Update the target stream components and metadata from the given baselines.
	 * @param sourceBuildResultHandle
	 * @param sourceStreamHandle
	 * @param targetStreamHandle
	 * @param baselineHandles
	 * @return the promoted metadata as an XML string
	 * @throws TeamRepositoryException
	 */
	private String doPromoteMetadataWithoutProcess(IBuildResultHandle sourceBuildResultHandle, IWorkspaceHandle sourceStreamHandle,
			IWorkspaceHandle targetStreamHandle, IBaselineHandle[] baselineHandles)
			throws TeamRepositoryException{
		final String methodName = "doPromoteMetadataWithoutProcess"; //$NON-NLS-1$
		start(methodName);
		
		final List<IPromotedComponentMetadata> promotedComponentsMetadata = new ArrayList<IPromotedComponentMetadata>();
		final PromotedMetadata promotedMetadata = new PromotedMetadata(promotedComponentsMetadata, sourceStreamHandle.getItemId()
				.getUuidValue(), targetStreamHandle.getItemId().getUuidValue());
		
		// Collect the component ids of the baselines
		final ArrayList<UUID> componentIds2 = new ArrayList<UUID>();
		for (IBaselineHandle baselineHandle : baselineHandles) {

			final IBaseline baseline = (IBaseline)getService(IRepositoryItemService.class).fetchItem(
					baselineHandle, IRepositoryItemService.COMPLETE);

			// One component id is collected per baseline, in array order. Duplicate components are
			// not removed.
			componentIds2.add(baseline.getComponent().getItemId());
		}
		
		final IScdService scdService = (IScdService)getService(IScdService.class);
		
		// Stream components are updated under the caller's identity before the metadata workspaces
		// are updated.
		scdService.updateStreamComponentsFromBaseline(targetStreamHandle,
				sourceBuildResultHandle, sourceStreamHandle, componentIds2
						.toArray(new UUID[componentIds2.size()]));
		
		IImpersonationService impersonationService = (IImpersonationService) getService(IImpersonationService.class);
		
		// Update the metadata workspaces of the target stream as admin
		try {
			// The metadata workspace update runs as the admin contributor rather than as the
			// caller.
			impersonationService.runAs(getAdminHandle(), new IImpersonationService.ImpersonationRunnable() {

				public void run() throws Exception {
					scdService.updateMetadataWorkspaces(targetStreamHandle, baselineHandles);
					
				}
								
			});
		} catch (ExecutionException e) {
			error(methodName, e);
			// A failure inside the impersonated block surfaces as an ExecutionException and is
			// rethrown as a PromotionException.
			throw new PromotionException(e);
		}

		String xmlResult = null;
		try {
			xmlResult = PromotedMetadataUtil.getXmlString(promotedMetadata);
			debug(new StringBuilder("Promote metadata XML string size: ").append(xmlResult==null?" NULL ":xmlResult.length()).toString()); //$NON-NLS-1$
			finish(methodName);
			return xmlResult;
		} catch (Exception e) {
			error(methodName, e);
			throw new PromotionException(Messages.getCommonString("PromotionService_27"), e); //$NON-NLS-1$
		}
	}
	
	@Override
	public void updateTargetStream(IWorkspaceHandle targetStreamHandle,
			IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
		// No promotion build definition or build result handle is passed
		updateTargetStream2(targetStreamHandle, null, null, baselineHandles);
	}
	
	public void updateTargetStream2(IWorkspaceHandle targetStreamHandle,
			                            IBuildDefinitionHandle promotionBuildDefinitionHandle, 
			                            IBuildResultHandle buildResutlHandle,
			                            IBaselineHandle[] baselineHandles) 
			                                throws TeamRepositoryException 
			                                {
		IBuildDefinition promotionBuildDefinition = null;
		if(promotionBuildDefinitionHandle != null){
			// The full definition item is fetched only when a handle was given.
			promotionBuildDefinition = (IBuildDefinition) getService(IRepositoryItemService.class).fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
		}
		performUpdateTargetStream(targetStreamHandle, promotionBuildDefinition, buildResutlHandle, baselineHandles);		
	}


	public boolean isTargetStreamUpdated(IWorkspaceHandle targetStreamHandle,
			IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
		IComponentHandle componentHandle;
		IScmService scmService = (IScmService) getService(IScmService.class);
		ComponentEntry entry;
			// Returns false at the first baseline whose component is missing from the stream or
			// whose current basis differs. An empty array returns true.
			for (IBaselineHandle baselineHandle : baselineHandles) {
				IBaseline baseline = (IBaseline)getService(IRepositoryItemService.class).fetchItem(baselineHandle, IRepositoryItemService.COMPLETE);
				componentHandle = baseline.getComponent();
				try {
					entry = scmService.getComponentEntry(targetStreamHandle, componentHandle, null);
					if (entry.getBasis().getItemId().equals(baselineHandle.getItemId())) {
						continue;
					}
				} catch (ComponentNotInWorkspaceException e) {
					return false;
				}
				// Reached only when the component's current basis is a different baseline.
				return false;
			}
		
		return true;
	}

	/**
	 * Create a snapshot of the current contents of the target stream
	 * @param targetStreamHandle
	 * @param promotionBuildDefinition
	 * @param workItemHandles
	 * @param snapshotName
	 * @param report 
	 * @return the created snapshot, or null if none was created
	 * @throws TeamRepositoryException 
	 */
	private IBaselineSet createSnapshot(IWorkspaceHandle targetStreamHandle,
			IBuildDefinition promotionBuildDefinition, IWorkItemHandle[] workItemHandles, String snapshotName, IPromotionReport report)
			throws TeamRepositoryException {
		if(promotionBuildDefinition != null){
			// Check if we should snapshot after promotion
			String promotionElementId = PromotionBuildPropertyFactory.getInstance()
					.resolvePropertyId("com.ibm.team.enterprise.promotion.build",promotionBuildDefinition); //$NON-NLS-1$
			// Any value other than a case-insensitive "true", including an absent one, means no
			// snapshot is created.
			String shouldCreate = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,"com.ibm.team.enterprise.promotion.createSnapshot", null); //$NON-NLS-1$
			if (shouldCreate != null
					&& Boolean.parseBoolean(shouldCreate)) {
				IScmService scmService = (IScmService) getService(IScmService.class);
				IComponentHandle[] componentHandles = scmService.getComponentsForWorkspace(targetStreamHandle, null);
				// A stream with no components gets no snapshot, and null is returned.
				if(componentHandles == null || componentHandles.length == 0){
					logger.debug(new StringBuilder("No components for target stream ").append(targetStreamHandle.getItemId().getUuidValue()).append(", cannot create snapshot").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					return null;
				}
				// Get the snapshot name if specified
				String name;
				if (snapshotName == null
						|| snapshotName.length() ==0) {
					// Default name is the build definition id + "_" + a generated time label.
					name = new StringBuilder(String.valueOf(promotionBuildDefinition.getId())).append("_").append( //$NON-NLS-1$
							BuildLabelHelper.generateLabel(Calendar.getInstance(), false)).toString();
				} else {
					name = snapshotName;
				}
				String snapshotDesc;
				final int DESC_LIMIT = 1000;
				if (workItemHandles != null && workItemHandles.length != 0) {
					StringBuilder buf = new StringBuilder();
					IWorkItemServer itemService = (IWorkItemServer) getService(IWorkItemServer.class);
					List<IWorkItem> workItems = itemService.getAuditableCommon().resolveAuditables(Arrays.asList(workItemHandles),
							IWorkItem.SMALL_PROFILE, null);
					// The description lists work item ids separated by ", " in resolved order.
					for (int i = 0; i < workItems.size(); i++) {
						if (i != 0) {
							buf.append(", "); //$NON-NLS-1$
						}
						buf.append(workItems.get(i).getId());

					}
					snapshotDesc = NLS.bind(Messages.PromotionService_SNAPSHOT_CREATED_BY_WORKITEM_PROMOTION,
							buf.toString());
					
					// The snapshot description can be at most 1000 characters
					if (snapshotDesc.length() > DESC_LIMIT) {
						String tempSnapshotDesc = NLS.bind(Messages.PromotionService_SNAPSHOT_CREATED_BY_WORKITEM_PROMOTION_TRUNCATED,
								buf.toString());
						// The truncated-message variant is cut to exactly DESC_LIMIT characters,
						// so its end can fall mid-id.
						snapshotDesc = tempSnapshotDesc.substring(0, DESC_LIMIT);
					}
				} else {
					snapshotDesc = Messages.PromotionService_SNAPSHOT_CREATED_BY_COMPONENT_PROMOTION;
				}
				// Passes an empty component array, and the first returned item is taken as the new
				// snapshot.
				WorkspaceItemListResult result = scmService.createBaselineSet2(
						targetStreamHandle, new IComponentHandle[0], name, snapshotDesc,
						1,
						IScmService.DELTA_PER_INVOCATION, null, null);
				IBaselineSet snapshot = (IBaselineSet) result.getItems()
						.get(0);
				// Reporting is optional; without a report the snapshot is still created and
				// returned.
				if (report != null) {
					report.reportSnapshot(snapshot);
				}
				return snapshot;
	
			}
		}
		return null;
	}
	
	/**
	 * Add a reference to the snapshot to the build result
	 * @param snapshot
	 * @param resultHandle
	 * @throws TeamRepositoryException 
	 */
	private void addSnapshotToResult(IBaselineSet snapshot, IBuildResultHandle resultHandle)
			throws TeamRepositoryException {
		// Does nothing unless both a result and a snapshot are present.
		if(resultHandle != null && snapshot != null ){
			// Update result with reference to snapshot
			IBuildResultContribution contribution = BuildItemFactory.createBuildResultContribution();
			contribution.setExtendedContributionTypeId("buildSnapshot"); //$NON-NLS-1$
			// The snapshot contribution does not change the build result's primary status.
			contribution.setImpactsPrimaryResult(false);
			contribution.setLabel(NLS.bind(Messages.PromotionService_SNAPSHOT_LABEL,
					snapshot.getName()));
			contribution.setExtendedContribution(snapshot);
			((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).addBuildResultContributionsWithoutProcess(resultHandle, new IBuildResultContribution[]{ contribution }, IBuildResult.PROPERTIES_REQUIRED);
		}	
	}

}
