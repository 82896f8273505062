package com.ibm.team.enterprise.promotion.common;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.util.List;
import java.util.Map;

/**
 * Interface for servicing promotion requests from clients
 * 
 */
public interface IPromotionService {

	/**
	 * Promote the source code of a build result from the source workspace to the target workspace.
	 * @param buildResult The build result
	 * @param sourceWorkspace The source workspace
	 * @param targetWorkspace The target workspace
	 * @param baselines The baselines to promote
	 * @return The result of the promotion
	 * @throws TeamRepositoryException in the case anything goes wrong
	 */
	String promoteSourceCodeData(IBuildResultHandle buildResult, IWorkspaceHandle sourceWorkspace,
			IWorkspaceHandle targetWorkspace, IBaselineHandle[] baselines) throws TeamRepositoryException;

	/**
	 * Generate and reconcile the build maps for promotion.
	 * <p>
	 * This call generates the files needed in the source workspace and copies them to the target workspace. It sets
	 * the correct components of the build map, and delivers all of the changes corresponding to the IChangeSetHandle
	 * and IFileItemHandle parameters into the target workspace.
	 * <p>
	 * If either flow of baseline variables is activated, the baseline of the updated build map is automatically
	 * added to the build baseline of the source definition.
	 * @param buildResult IBuildResultHandle The build result
	 * @param buildDefinition The source build definition
	 * @param baselines The baselines for the source
	 *            definition id (to differentiate between snapshot and baseline variables)
	 * @return The id of the updated build map
	 * @throws TeamRepositoryException in the case anything goes wrong
	 * @see #processBuildMapsforPromotion2(IBuildResultHandle, IBuildDefinitionHandle, IBaselineHandle[], boolean, List)
	 */
	String processBuildMapsforPromotion(IBuildResultHandle buildResult,
			IBuildDefinitionHandle buildDefinition, IBaselineHandle[] baselines)
					throws TeamRepositoryException;
	
	/**
	 * Generate and reconcile the build maps for promotion.
	 * <p>
	 * This call generates the files needed in the source workspace and copies them to the target workspace. It sets
	 * the correct components of the build map, and delivers all of the changes corresponding to the IChangeSetHandle
	 * and IFileItemHandle parameters into the target workspace.
	 * <p>
	 * If either flow of baseline variables is activated, the baseline of the updated build map is automatically
	 * added to the build baseline of the source definition.
	 * 
	 * @param buildResult IBuildResultHandle The build result
	 * @param buildDefinition IBuildDefinitionHandle The source build definition id
	 * @param baselines The baselines for the source 
	 *                  definition id (to differentiate between snapshot and baseline variables)
	 * @param shallowBuildmap If true, only add the top-level components of the target workspace in the updated build map.
	 * @param changesheetImpactedItems The additional computed ChangesheetImpactedFiles information.
	 * @return The id of the updated build map
	 * @throws TeamRepositoryException in the case anything goes wrong
	 */
	String processBuildMapsforPromotion2(IBuildResultHandle buildResult,
			IBuildDefinitionHandle buildDefinition, IBaselineHandle[] baselines, boolean shallowBuildmap, List changesheetImpactedItems)
					throws TeamRepositoryException;

	/**
	 * Finalize the target build map. In most cases, we have to perform some pre-promotion operations (such as
	 * post file processing, putting down impact in the target) before calling finalize target build maps.
	 * 
	 * @param targetBuildMap The target build map to finalize.
	 * @throws TeamRepositoryException
	 */
	void finalizeTargetBuildMaps(String targetBuildMap) throws TeamRepositoryException;
	
	/**
	 * Finalize the target build map. In most cases, we have to perform some pre-promotion operations (such as
	 * post file processing, putting down impact in the target) before calling finalize target build maps.
	 *  
	 * @param targetBuildMap The target build map to finalize.
	 * @return The correlation id for the promotion request.
	 * @throws TeamRepositoryException
	 */
	String finalizeTargetBuildMaps2(String targetBuildMap) throws TeamRepositoryException;

	/**
	 * Clean up the build maps that are created as a result of processBuildMapsforPromotion
	 * @param targetBuildMapId id of the target build map
	 * @throws TeamRepositoryException in case anything goes wrong
	 * @see #deleteTemporaryBuildMaps2(String)
	 */
	void deleteTemporaryBuildMaps(String targetBuildMapId) throws TeamRepositoryException;
	
	/**
	 * Clean up the build maps that are created as a result of processBuildMapsforPromotion2, asynchronously.
	 * @param targetBuildMapId id of the target build map
	 * @return the correlation id for the delete build maps request
	 * @throws TeamRepositoryException in case anything goes wrong
	 */
	String deleteTemporaryBuildMaps2(String targetBuildMapId) throws TeamRepositoryException;

	/**
	 * Return a baseline that has the non-default component baseline set that configured for a build definition and it's basline handel is not null.
	 *
	 * The set of baselines information that is retrieved from BuildConfigurationManager.getBaselineSet is not complete as 
	 * getBaselineSet fetches information set at build definition. However, the baselineSet for snapshot baselines is actually stored
	 * on the build result. For that reason, also look up into the BuildResult to return the appropriate baselineSet.
	 * @param buildResult The IBuildResultHandle used to retrieve the baselineSet from
	 * @return the getBaselineSetHandle (most likely will be a null if there are changes to baseline variables for any component).
	 * @throws TeamRepositoryException in case anything goes wrong
	 */
	@SuppressWarnings("deprecation")
	IBaselineSetHandle getBaselineSetForBuildResult(IBuildResultHandle buildResult) throws TeamRepositoryException;
	
	/**
	 * Return true if the target stream has already been updated for promotion. We can use this call to ensure that 
	 * we do not double apply updates into the stream. Double apply updates will cause issues particularly with non-mergeble
	 * components (such as shim & configuration) where the promotion operation applies network of deletions into the stream.
	 * @param targetWorkspace The target work space
	 * @param baselines Baselines to use for recreating target Stream
	 * @return true if the target stream has already been updated with configured baselines/snapshots from the buildResult
	 * @throws TeamRepositoryException in case anything goes wrong
	 */
	boolean isTargetStreamUpdated(IWorkspaceHandle targetWorkspace, IBaselineHandle[] baselines) throws TeamRepositoryException;
	
	/**
	 * Updates the target stream with the necessary information for promotion purposes. This should be called before processBuildMapsforPromotion is called to 
	 * check whether there are changes that are going to impact the target build map.
	 * @param targetWorkspace The target work space
	 * @param baselines Baselines to use for recreating target Stream
	 * @throws TeamRepositoryException in case anything goes wrong
	 * @see #updateTargetStream2(IWorkspaceHandle, IBuildDefinitionHandle, IBuildResultHandle, IBaselineHandle[])
	 */
	@SuppressWarnings("deprecation")
	void updateTargetStream(IWorkspaceHandle targetWorkspace, IBaselineHandle[] baselines) throws TeamRepositoryException;
	
	/**
	 * Updates the target stream with the necessary information for promotion purposes. This should be called before processBuildMapsforPromotion is called to 
	 * check whether there are changes that are going to impact the target build map.
	 * @param targetWorkspace The target work space
	 * @param dependencyBuildDefinition dependency passed for promotion purpose to recreate target Stream
	 * @param baselineSnapshotVarBuild build result with snapshot variables configured
	 * @param baselines Baselines to use for recreating target Stream
	 * @throws TeamRepositoryException in case anything goes wrong
	 */
	void updateTargetStream2(IWorkspaceHandle targetWorkspace, IBuildDefinitionHandle dependencyBuildDefinition, 
			IBuildResultHandle baselineSnapshotVarBuild, IBaselineHandle[] baselines) throws TeamRepositoryException;	

	/**
	 * Do some sanity checks on the inputs passed into processBuildMapsforPromotion to ensure successful promotion. Such as checking  that the
	 * buildConfig (build definition) is actually using the buildResult (build result) to be promoted by comparing the list of baselines
	 * associated with both. Returns the id of the source workspace if there are no problems.
	 * @param buildResult The source build result
	 * @param buildDefinition The source build definition
	 * @param baselines The configured baselines for the source definition
	 * @return The id of the source workspace.
	 * @throws TeamRepositoryException in case anything goes wrong
	 */
	String validateInputs(IBuildResultHandle buildResult, IBuildDefinitionHandle buildDefinition,
			IBaselineHandle[] baselines) throws TeamRepositoryException;

	/**
	 * Generate the promotion info XML
	 * @param changedFiles The changed files
	 * @param sourceDefinition The source definition
	 * @param targetDefinition The target definition
	 * @param properties Additional properties. Pass null to omit
	 * @throws TeamRepositoryException in case anything goes wrong
	 * @return String The promotion info XML. Null when no changes to promote.
	 */
	String generatePromotionInfoXml(IVersionableHandle[] changedFiles,
			IBuildDefinitionHandle sourceDefinition, IBuildDefinitionHandle targetDefinition,
			Map<String,String> properties) throws TeamRepositoryException;
	
	/**
	 * Promote a set of work items through a promotion stage. This is essentially a work item specific replacement for
	 * the promotion engine API (call that through a REST invocation to update the promotionInfo stored in the build map)
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param isOverriddenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary.
	 * @param applyChangesheetImpactToSourceStream True the deliver the changesheet changes to the source stream, default false.
	 * @param incrementallyUpdate Boolean flag set to true if we support incremental Build particularly useful for shared Stream dependency builds/components
	 * that also uses Change History as its dependency assembly method.
	 * @return The result object contains the list of succeeded / failed work items.
	 * @throws TeamRepositoryException
	 * @deprecated Use {@link #promoteWorkItems2(IWorkItemHandle[], IBuildDefinitionHandle, boolean, boolean, boolean, boolean)}
	 */
	@Deprecated
	IObjectsResponse promoteWorkItems(IWorkItemHandle[] workItems, IBuildDefinitionHandle targetBuildDefinition, boolean isOverriddenDependencyBuild, boolean applyChangesheetImpactToSourceStream, boolean incrementallyUpdate) throws TeamRepositoryException;
	
	/**
	 * Promote a set of work items through a promotion stage. This is essentially a work item specific replacement for
	 * the promotion engine API (call that through a REST invocation to update the promotionInfo stored in the build map)
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param isOverriddenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary.
	 * @param applyChangesheetImpactToSourceStream True the deliver the changesheet changes to the source stream, default false.
	 * @param incrementallyUpdate Boolean flag set to true if we support incremental Build particularly useful for shared Stream dependency builds/components
	 * that also uses Change History as its dependency assembly method.
	 * @param performTransitivePromotion true to perform transitive promotion on top of regular impacted file promotion, default false.
	 * @return The result object contains the list of succeeded / failed work items.
	 * @throws TeamRepositoryException
	 */
	IObjectsResponse promoteWorkItems2(IWorkItemHandle[] workItems, IBuildDefinitionHandle targetBuildDefinition, boolean isOverriddenDependencyBuild, boolean applyChangesheetImpactToSourceStream, boolean incrementallyUpdate,
			boolean performTransitivePromotion) throws TeamRepositoryException;

	/**
	 * Promote a set of work items through a promotion stage. This is essentially a work item specific replacement for
	 * the promotion engine API (call that through a REST invocation to update the promotionInfo stored in the build map)
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param overriddenBaselineProperties The sets of names of baseline properties to be overridden if a gumped scenario is detected.
	 * @return The result object contains the list of succeeded / failed work items.
	 * @throws TeamRepositoryException
	 */
	IObjectsResponse promoteWorkItems4(IWorkItemHandle[] workItems, IBuildDefinitionHandle targetBuildDefinition, String[] overriddenBaselineProperties) throws TeamRepositoryException;
	
	/**
	 * Promote a set of work items through a promotion stage. This is essentially a work item specific replacement for
	 * the promotion engine API (call that through a REST invocation to update the promotionInfo stored in the build map)
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param overriddenBaselinePropertyNames The sets of names of baseline properties to be overridden if a gumped scenario is detected.
	 * @param overridenBaselineProperties The baseline properties to be overridden.
	 * @param incrementalBuildProperties The incremental build properties.
	 * @return The result object contains the list of succeeded / failed work items.
	 * @throws TeamRepositoryException
	 */
	IObjectsResponse promoteWorkItems6(IWorkItemHandle[] workItems,
			IBuildDefinitionHandle targetBuildDefinition,
			String[] overriddenBaselinePropertyNames,
			IBuildProperty[] overridenBaselineProperties,
			IBuildProperty[] incrementalBuildProperties) throws TeamRepositoryException;
	
	/**
	 * Retrieve the promotion information associated with the work items without actually performing any promotion. 
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param isOverriddenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary.
	 * @param isCardContext Whether the request comes from a card context.
	 * @param overridenBaselineVarNames The list of baseline properties names that 
	 * need to be overridden/injected into the deployement definition in case a gumped scenaio is detected.
	 * @param overrideBuiuldDefinition The owning build definition of the component to be compared with the current build definition that the work items
	 * are gaps-checked against.
	 * 
	 * @return The xml serialization of the promotion xml containing all the output details (promotion info xml format) given the 'request'.
	 * 
	 * @throws TeamRepositoryException
	 */
	String getWorkItemPromotionSummary2(IWorkItemHandle[] workItems, boolean isOverriddenDependencyBuild, boolean isCardContext, String[] overridenBaselineVarNames, IBuildDefinition overrideBuiuldDefinition) throws TeamRepositoryException;
		
	/**
	 * Retrieve the promotion information associated with the work items without actually performing any promotion.
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param isOverriddenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary.
	 * @return The xml serialization of the promotion xml containing all the output details (promotion info xml format).
	 * 
	 * @throws TeamRepositoryException
	 */
	String getWorkItemPromotionSummary(IWorkItemHandle[] workItems, boolean isOverriddenDependencyBuild) throws TeamRepositoryException;
  	
	
	/**
	 * Retrieve the list of files that would be promoted as a result of the promotion request. This is typically useful
	 * especially for applications such as the Build Card reporting the list of files to promote.
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param isOverriddenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary. (Can be overriden by setting the overriddenBaselineProperties) 
	 * 
	 * @param overriddenBaselineProperties The list of baseline properties names that 
	 * need to be overridden/injected into the deployement definition in case a gumped scenaio is detected.
	 * 
	 * @param overridenBuildDefinition The owning build definition of the component to be compared with the current build definition that the work items
	 * are gaps-checked against.
	 * 
	 * @return The xml serialization of the impacted file list. The format of the output string is:
	 * <code>
	 * <impactedFiles>
	 *   <impactedFile>
	 *     <path>Path</path>
	 *     <pathUUID>PathUUID</pathUUID>
	 *     <itemName>OwningItemName</itemName>
	 *     <itemUUID>OwningItemUUID</itemUUID>
	 *     <changeType>change type</changeType>
	 *     <contentType>type</contentType>
	 *     <fileUUID>FileUUID</fileUUID>
	 *     <afterVersionUUID>AfterVersionUUID</afterVersionUUID>
	 *     <beforeVersionUUID>BeforeVersionUUID</beforeVersionUUID> (optional)
	 *     <afterCStateUUID>AfterCStateUUID</afterCStateUUID>
	 *     <beforeCStateUUID>BeforeCStateUUID</beforeCStateUUID> (optional)
	 *     <lastModifiedDate>LastModifiedDate</lastModifiedDate> 
	 *     <lastAuthorId>LastAuthorId</lastAuthorId>
	 *     <changedWorkItems>
	 *       <changedWorkItem>
	 *         <workItemUUID>WorkItemUUID</workItemUUID>
	 *       </changedWorkItem>
	 *       ...
	 *     </changedWorkItems>
	 *     <changedWorkItemsCount>NumberOfChangedWorkItems</changedWorkItemsCount>
	 *   </impactedFile>
	 *   ...
	 * </impactedFiles>
	 * </code>
	 * @throws TeamRepositoryException
	 */
	String getImpactedFiles(IWorkItemHandle[] workItems, boolean isOverriddenDependencyBuild, String[] overriddenBaselineProperties,
			IBuildDefinition overridenBuildDefinition) throws TeamRepositoryException;

	/**
	 * Run the work item post promotion follow ups
	 * @param workItems
	 * @param targetBuildDefinition
	 * @param targetBuildResponse
	 * @throws TeamRepositoryException
	 */
	void runWorkItemPromotionFollowUps(IWorkItemHandle[] workItems,
			IBuildDefinitionHandle targetBuildDefinition, IContributorHandle targetBuildResponse) throws TeamRepositoryException;


	/**
	 * A similar method to the {@link #finalizeTargetBuildMaps(String)}.
	 * @param targetBuildMap The target build map to finalize.
	 * @return The correlation id for the promotion request.
	 * @throws TeamRepositoryException
	 */
	String finalizeTargetBuildMaps3(String targetBuildMap) throws TeamRepositoryException;

	/**
	 * Finalize the target build map for the given build result.
	 * 
	 * @param targetBuildMap The target build map to finalize.
	 * @param buildResult The build result
	 * @return The result of the request.
	 * @throws TeamRepositoryException
	 */
	String finalizeTargetBuildMaps4(String targetBuildMap, IBuildResultHandle buildResult) throws TeamRepositoryException;

	/**
	 * Get the status of the finalize build map operation for the given uuid.
	 * @param uuid The finalize UUID
	 * @param isWait The isWait flag
	 * @return The status document in JSON format
	 * @throws TeamRepositoryException
	 */
	String getFinalizeBuildMapStatus(String uuid, boolean isWait) throws TeamRepositoryException;
	
	/**
	 * Promote a set of work items through a promotion stage. This is essentially a work item specific replacement for
	 * the promotion engine API (call that through a REST invocation to update the promotionInfo stored in the build map)
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param isOverridenDependencyBuild A flag to indicate whether the dependency definition's baseline variables should be overridden
	 * if necessary.
	 * @param applyChangesheetImpactToSourceStream True the deliver the changesheet changes to the source stream, default false.
	 * @param incrementallyUpdate Boolean flag set to true if we support incremental Build particularly useful for shared Stream dependency builds/components
	 * that also uses Change History as its dependency assembly method.
	 * @param performTransitivePromotion true to perform transitive promotion on top of regular impacted file promotion, default false.
	 * @return The result of the promotion request.
	 * @throws TeamRepositoryException
	 */
	String promoteWorkItems3(IWorkItemHandle[] workItems,
			IBuildDefinitionHandle targetBuildDefinition,
			boolean isOverridenDependencyBuild,
			boolean applyChangesheetImpactToSourceStream,
			boolean incrementallyUpdate, boolean performTransitivePromotion) throws TeamRepositoryException;
	
	/**
	 * Promote a set of work items through a promotion stage. This is similar in functionality to {@link #promoteWorkItems4(IWorkItemHandle[], IBuildDefinitionHandle, String[])}.
	 * @param workItems A non-null, non-empty array of work items to promote.
	 * @param targetBuildDefinition The target build definition to promote to. This is irrespective of what dependency build definition passed in.
	 * @param overriddenBaselinePropertyNames The sets of names of baseline properties to be overridden if a gumped scenario is detected.
	 * @return The result of the promotion request.
	 * @throws TeamRepositoryException
	 */
	String promoteWorkItems5(IWorkItemHandle[] workItems,
			IBuildDefinitionHandle targetBuildDefinition,
			String[] overriddenBaselinePropertyNames) throws TeamRepositoryException;
	
	/**
	 * Get the promote workitem result based on the correlation ID.
	 * @param correlationId The correlation ID to get.
	 * @return The promotion response {@link IObjectsResponse}
	 * @throws TeamRepositoryException
	 */
	IObjectsResponse getPromoteWorkItemStatus(String correlationId) throws TeamRepositoryException;
	
	
	/**
	 * Instruct the promotion framework to dry-run the promotion for the component.
	 * 
	 * @param buildRequest The build request in simulating the component promotions.
	 * @param buildType The promotion build type supported by the framework.
	 * @return The response serialized to be presented in the User Interface.
	 * @throws TeamRepositoryException
	 */
	String simulateComponentPromotion(IBuildRequest buildRequest, PromotionInfo.PromotionBuildType buildType) throws TeamRepositoryException;

	
	/**
	 * Return the changeSetHandles found on the provided workItems
	 * @param workItems
	 * @param verifyConfigurationGaps whether configuration gaps should be verified
	 * @param targetBuildDefinition the target build definition (typically used when verifyConfigurationGaps is activated) 
	 * @return The list of changeSetHandles found on the work items.
	 * @throws TeamRepositoryException
	 */
	IChangeSetHandle[] checkForGaps(IWorkItemHandle[] workItems, boolean verifyConfigurationGaps,
			IBuildDefinitionHandle targetBuildDefinition) throws TeamRepositoryException;
	
}
