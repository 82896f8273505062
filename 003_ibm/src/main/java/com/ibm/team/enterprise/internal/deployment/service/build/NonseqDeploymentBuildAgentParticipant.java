/*
 * Prepares and records deployments of a package on a build agent. generateCmds runs when a request
 * starts: it resolves which package to deploy, checks HFS and toolkit needs, returns command
 * blocks that create the package root and optionally transfer a restore-mapping file, and sets the
 * directory properties the agent needs. It also stores a few properties in the static
 * resultUUIDToPackageUUID map under the build result UUID. buildCompleted runs later for the same
 * result, reads that entry back, and updates the stored deployment record for the deploy, load or
 * rollback action. It then updates the summary work item and runs the deployment follow-ups, so
 * generateCmds must have run for a result before its completion is handled.
 */
package com.ibm.team.enterprise.internal.deployment.service.build;

import com.ibm.rational.buildforge.buildagent.service.AbstractBuildAgentParticipant;
import com.ibm.rational.buildforge.buildagent.service.BFACmdBlockType;
import com.ibm.rational.buildforge.buildagent.service.BuildAgentCmdBlock;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildActivityId;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IBuildEngineHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildRequestHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.build.internal.common.model.dto.IBuildResultRecord;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.enterprise.automation.common.helper.RestoreMappingParser;
import com.ibm.team.enterprise.automation.common.resultcontributions.AutomationResultContribution;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.deployment.common.IDeploymentService;
import com.ibm.team.enterprise.deployment.common.deploymentModel.IDeployInfo;
import com.ibm.team.enterprise.deployment.common.deploymentModel.IDeployment;
import com.ibm.team.enterprise.deployment.common.deploymentModel.ILoadInfo;
import com.ibm.team.enterprise.deployment.common.emf.IDeploymentEMFService;
import com.ibm.team.enterprise.deployment.common.internal.deploymentModel.DeploymentModelFactory;
import com.ibm.team.enterprise.packaging.common.emf.IPackageEMFService;
import com.ibm.team.enterprise.packaging.common.internal.model.ContainerType;
import com.ibm.team.enterprise.packaging.common.internal.model.ModelFactory;
import com.ibm.team.enterprise.packaging.common.model.IContainer;
import com.ibm.team.enterprise.packaging.common.model.IPackage;
import com.ibm.team.enterprise.packaging.common.model.IPackageHandle;
import com.ibm.team.enterprise.packaging.common.model.IResource;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.eclipse.osgi.util.NLS;

/**
 * Generates build commands for the deployment non-sequential template
 */
public class NonseqDeploymentBuildAgentParticipant extends AbstractBuildAgentParticipant {

    /**
     * Joins agent-side paths and serves as the working directory of every command block built
     * here, so commands run from the file system root.
     */
    public static final String FILE_SEPARATOR_ZOS = "/"; //$NON-NLS-1$
    /**
     * VARIABLE_START and VARIABLE_END bracket a ${name} placeholder; both substitute methods
     * search for VARIABLE_START + name + VARIABLE_END.
     */
    private static final String VARIABLE_START = "${"; //$NON-NLS-1$
    private static final String VARIABLE_END = "}"; //$NON-NLS-1$

    /**
     * Keyed by build result UUID string; each value holds the package result UUID, remote package
     * dir and action as generateCmds left them. The entry is removed when
     * getBuildProperties(IBuildRequest) reads it during buildCompleted. The map is static, so all
     * instances share it.
     */
    private static final ConcurrentHashMap<String, HashMap<String, String>> resultUUIDToPackageUUID
    = new ConcurrentHashMap<String, HashMap<String, String>>();

    /**
     * {@inheritDoc}
     * @see AbstractBuildAgentParticipant#generateCmds().
     */
    public List<BuildAgentCmdBlock> generateCmds() throws Exception{
        // Runs before any package lookup or property write, so a deprecated source template fails
        // the request before anything else is changed.
        checkForDeprecatedTemplate();


        // Filled in the order the agent should run the blocks: directory creation first, then the
        // optional restore-mapping transfer.
        List<BuildAgentCmdBlock> cmdBlocks = new ArrayList<BuildAgentCmdBlock>();
        // Every later step reads this map and several write into it, so values set while choosing
        // a package are what the rest of the method sees.
        Map<String, String> buildProperties = getBuildProperties();		
        IBuildUtility.resolveLocalhostIfNecessary(buildProperties);
        // scheduledBuild and packageLabel together give four cases: no label and not scheduled is
        // rejected; no label and scheduled picks a package here; a label without a schedule
        // proceeds unchanged; a label with a schedule takes the latest package of the definition.
        String scheduleProperty = buildProperties.get("scheduledBuild");
        String packageResultUUID = null;
        if (buildProperties.get("team.deploy.common.packageLabel") == null) {
            // client run
            if (scheduleProperty == null) {
                // was a client run and packageLabel isn't set yet, this is an incorrect request.
                throw new TeamRepositoryException(Messages.NonseqDeploymentBuildAgentParticipant_40_CLIENT_REQUIRED_MESSAGE);
            } else {
                // was a scheduled Deployment, get a package to deploy.

                //get package for scheduled package deployment 
                if (buildProperties.get("com.ibm.team.enterprise.deployment.schedule.action") != null) {
                    // The scheduled action goes into both the local map and the request's
                    // definition-instance property, so the action saved at completion time matches
                    // the one used now.
                    String action = buildProperties.get("com.ibm.team.enterprise.deployment.schedule.action");
                    buildProperties.put("team.deploy.common.action", action);
                    IBuildProperty actionProp = getBuildRequest().getBuildDefinitionInstance().getProperty("team.deploy.common.action");
                    actionProp.setValue(action);
                }
                // Must be a valid UUID string, because UUID.valueOf parses it for each lookup
                // below.
                String packageDefinitionUUID = buildProperties.get("team.deploy.common.packagedefinitionUUID");
                if (buildProperties.get("com.ibm.team.enterprise.deployment.schedule.packages") != null) {
                    String potentialPackageDeploys = buildProperties.get("com.ibm.team.enterprise.deployment.schedule.packages");

                    // Each token is a package label; the first listed package of the package
                    // definition that is not yet deployed is chosen.
                    StringTokenizer st = new StringTokenizer(potentialPackageDeploys, ",");
                    // Becomes true only when a listed package exists and has no deploy info for
                    // this package definition, deployment definition and engine.
                    boolean foundPackageToDeploy = false;
                    while (st.hasMoreElements()) {
                        // Tokens are trimmed, so "pkgA, pkgB" yields "pkgA" and "pkgB".
                        String packageLabel = st.nextToken().trim();
                        IPackageHandle pkgh = null;

                        // Looks up the package with this label under the package definition; a
                        // null handle means the label matched nothing, and the loop moves to the
                        // next token.
                        pkgh = ((IPackageEMFService)getService(IPackageEMFService.class)).getResultsQueryingForPackage(packageLabel, UUID.valueOf(packageDefinitionUUID));


                        if (pkgh != null) {	// package was found
                            String label = null;
                            packageResultUUID = null;
                            // The complete package is fetched to get its label and the build
                            // result that produced it; that result's UUID identifies the package
                            // in deploy infos.
                            IPackage pkg = (IPackage) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(pkgh, IRepositoryItemService.COMPLETE);
                            label = pkg.getLabel();
                            packageResultUUID= pkg.getBuildResult().getItemId().getUuidValue();
                            // The deployment definition is the definition of the running build;
                            // with the package definition and the engine it forms the key of the
                            // stored deployment record.
                            IBuildResultRecord buildResultRecord = (IBuildResultRecord)((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultRecord(getBuildRequest().getBuildResult(), IBuildResult.PROPERTIES_REQUIRED);
                            UUID deploymentDefinitionUUID = buildResultRecord.getBuildDefinition().getItemId();
                            IDeployment deployment = ((IDeploymentEMFService)getService(IDeploymentEMFService.class)).getDeployment(UUID.valueOf(packageDefinitionUUID), deploymentDefinitionUUID, getBuildEngine().getItemId());	// deployment in the DB, null if no deployment for this combo
                            UUID packageRUUID = UUID.valueOf(packageResultUUID);

                            // A package counts as deployed when any deploy info's package result
                            // has the same item id as this package's result.
                            if( deployment != null ) {
                                // a deployment was found for the defUUID and engineUUID pair
                                List<IDeployInfo> deployInfos = deployment.getDeployInfos();
                                boolean packageFound = false;
                                for(IDeployInfo infoD : deployInfos) {
                                    if(packageRUUID.equals(infoD.getPackageResult().getItemId())) {
                                        packageFound = true;
                                        break;
                                    }
                                }

                                // Example: for "p1,p2,p3" where p1 is deployed, p2 is not found
                                // and p3 has no deploy info, p3 is chosen and the loop stops.
                                if( packageFound == false ) {
                                    // this is the next package to deploy.
                                    setPropertiesRequiredByScheduledDeployment(buildProperties, label, packageResultUUID);
                                    foundPackageToDeploy = true;
                                    break;
                                }

                            } else {
                                // there is no deploy info, so this is next package to deploy.
                                setPropertiesRequiredByScheduledDeployment(buildProperties, label, packageResultUUID);
                                foundPackageToDeploy = true;
                                break;
                            }
                        } else {
                            continue; // no package found, try the next entry
                        }
                    }

                    // Reached when every listed package was missing or already deployed, and also
                    // when the list has no tokens.
                    if( foundPackageToDeploy == false ) {
                        // all packages have been deployed
                        throw new TeamRepositoryException(Messages.NonseqDeploymentBuildAgentParticipant_ALL_SCHEDULED_PACKAGES_HAVE_BEEN_DEPLOYED);
                    }

                } else {
                    //deploy the latest package
                    IPackageHandle pkgh = null;
                    // A null label makes the query return the package to deploy when no list was
                    // scheduled; the code treats it as the latest package of the definition.
                    pkgh = ((IPackageEMFService)getService(IPackageEMFService.class)).getResultsQueryingForPackage(null, UUID.valueOf(packageDefinitionUUID));

                    // Scheduling without any package under the definition fails the request
                    // instead of deploying nothing.
                    if( pkgh == null ) {
                        throw new TeamRepositoryException(Messages.NonseqDeploymentBuildAgentParticipant_NO_PACKAGE_FOUND_TO_DEPLOY_DURING_SCHEDULING);
                    }

                    String label = null;
                    packageResultUUID = null;
                    IPackage pkg = (IPackage) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(pkgh, IRepositoryItemService.COMPLETE);
                    label = pkg.getLabel();
                    packageResultUUID= pkg.getBuildResult().getItemId().getUuidValue();



                    IBuildResultRecord buildResultRecord = (IBuildResultRecord)((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultRecord(getBuildRequest().getBuildResult(), IBuildResult.PROPERTIES_REQUIRED);
                    UUID deploymentDefinitionUUID = buildResultRecord.getBuildDefinition().getItemId();
                    IDeployment deployment = ((IDeploymentEMFService)getService(IDeploymentEMFService.class)).getDeployment(UUID.valueOf(packageDefinitionUUID), deploymentDefinitionUUID, getBuildEngine().getItemId());	// deployment in the DB, null if no deployment for this combo

                    // The latest package is deployed only once per deployment record; a matching
                    // deploy info rejects the request.
                    if( deployment != null ) {
                        List<IDeployInfo> deployInfos = deployment.getDeployInfos();
                        UUID packageRUUID = UUID.valueOf(packageResultUUID);

                        for(IDeployInfo infoD : deployInfos) {
                            if(packageRUUID.equals(infoD.getPackageResult().getItemId())) {
                                throw new TeamRepositoryException(Messages.NonseqDeploymentBuildAgentParticipant_LATEST_PACKAGE_ALREADY_BEEN_DEPLOYED);
                            }
                        }

                    }


                    // Unlike the list case, reaching this line always selects the package, because
                    // both rejection paths threw above.
                    setPropertiesRequiredByScheduledDeployment(buildProperties, label, packageResultUUID);
                }
            }
        } else {
            // packageLabel was already provided
            if (scheduleProperty == null) {
                // can now proceed as normal, packageLabel will be resolved.
            } else {
                // scheduled run: resolve the latest package of the package definition

                String packageLabel = buildProperties.get("team.deploy.common.packageLabel");
                // The label already in the properties is kept; only the package result UUID and
                // remote location come from the package the query returns.
                String packageDefinitionUUID = buildProperties.get("team.deploy.common.packagedefinitionUUID");
                IPackageHandle pkgh = null;

                // The query passes a null label, so it does not use the label given in the
                // properties.
                pkgh = ((IPackageEMFService)getService(IPackageEMFService.class)).getResultsQueryingForPackage(null, UUID.valueOf(packageDefinitionUUID));



                if( pkgh != null ) {
                    packageResultUUID = null;
                    IPackage pkg = (IPackage) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(pkgh, IRepositoryItemService.COMPLETE);
                    packageResultUUID= pkg.getBuildResult().getItemId().getUuidValue();
                    // Passing the existing label rewrites it unchanged while the package result
                    // UUID and remote dir are replaced.
                    setPropertiesRequiredByScheduledDeployment(buildProperties, packageLabel, packageResultUUID);
                } else {
                    // Plain Exception here, while the other scheduling failures throw
                    // TeamRepositoryException.
                    throw new Exception (Messages.NonseqDeploymentBuildAgentParticipant_SCHEDULE_PACKAGE_NOT_FOUND);
                }

            }
        }

        // keep the properties needed when the build completes
        HashMap<String, String> savedProps = new HashMap<String, String>();
        // Re-read from the map so the client path, which did not set the local variable, uses
        // whatever UUID the request carried, possibly null.
        packageResultUUID = buildProperties.get("team.deploy.common.packageResultUUID");
        // These three values are what buildCompleted cannot rebuild from the request alone, since
        // they may have been set only in this run's property map.
        savedProps.put("team.deploy.common.packageResultUUID", packageResultUUID);
        savedProps.put("team.deploy.common.remotePackage.dir", buildProperties.get("team.deploy.common.remotePackage.dir"));
        savedProps.put("team.deploy.common.action", buildProperties.get("team.deploy.common.action"));
        // Keyed by this run's build result UUID, the same key getBuildProperties(IBuildRequest)
        // looks up at completion.
        resultUUIDToPackageUUID.put(getBuildRequest().getBuildResult().getItemId().getUuidValue(), savedProps);

        // Returns null when no package result UUID is known. hasHFSOutputs and
        // getMinimumToolkitVersion both tolerate null.
        IBuildResultContribution[] contributions = getPackagedObjects(packageResultUUID);

        // True when any packaged object has container type "directory"; validateHFSDirectory then
        // requires an HFS runtime root property and may throw.
        boolean hasHFSOutputs = hasHFSOutputs(contributions);
        validateHFSDirectory(hasHFSOutputs, buildProperties);

        // detect if we need to upgrade the toolkit
        String minToolkitVersion = getMinimumToolkitVersion(contributions, hasHFSOutputs);

        if (minToolkitVersion != null) {
            // Only raises the runtime version property; a value already equal or higher is left
            // unchanged.
            requireRuntimeVersion(minToolkitVersion, "team.deploy.common.runtime.version", getBuildProperties());
        }

        String localPackageRootDir = buildProperties.get("team.deploy.common.localPackageRoot.dir");

        // Create destination package dir so that following commands will not fail
        BuildAgentCmdBlock cmdCreateDirectory = new BuildAgentCmdBlock(BFACmdBlockType.EXECCOMMANDS, true);
        // Escaping lets a path with a quote, such as /u/o'neil, become /u/o'\''neil so the
        // single-quoted shell words stay intact.
        String quotedLocalPackageRootDir = escapeForSingleQuotes(localPackageRootDir);
        cmdCreateDirectory.addCmdLine("if [ ! -d '"+quotedLocalPackageRootDir+"' ]; then "); //$NON-NLS-1$ //$NON-NLS-2$
        cmdCreateDirectory.addCmdLine("  mkdir -p '" +quotedLocalPackageRootDir +"'"); //$NON-NLS-1$ //$NON-NLS-2$
        cmdCreateDirectory.addCmdLine("fi"); //$NON-NLS-1$
        cmdCreateDirectory.setWorkingDir(FILE_SEPARATOR_ZOS);
        // Added first, so the root directory exists before the mapping file below is copied into
        // it.
        cmdBlocks.add(cmdCreateDirectory);


        String startIspfScript = buildProperties.get("team.deploy.zos.script");
        if (startIspfScript != null && startIspfScript.trim().isEmpty()) {
        }


        // The package definition is fetched in full to read its zos script property; that property
        // must exist, since getValue is called on it directly.
        String packageDefinitionUUID =  buildProperties.get("team.deploy.common.packagedefinitionUUID");
        IBuildDefinitionHandle packageDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(packageDefinitionUUID), null);
        IBuildDefinition packageDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(packageDefinitionHandle, IBuildDefinition.PROPERTIES_COMPLETE);
        String zosScript = packageDefinition.getProperty("team.package.zos.script").getValue();
        // ${name} placeholders in the script are resolved from the current build properties before
        // the value is published as team.deploy.zos.script.
        zosScript = substitutePropertyVariables(zosScript);
        getBuildProperties().put("team.deploy.zos.script", zosScript);

        // The action decides both whether a restore mapping is generated and how the rollback dir
        // is chosen below.
        String action = buildProperties.get("team.deploy.common.action");
        String restoreMappingList = buildProperties.get("team.deploy.common.restoreMappingList");
        // A mapping is generated only for a nonblank list and an action of "" or deployMain; a
        // null action skips it.
        if (restoreMappingList != null && restoreMappingList.trim().length() > 0 && //$NON-NLS-1$
                (action != null) &&
                (action.equals("") || action.equals("deployMain"))) {	// restore mapping need to be performed Deploy only //$NON-NLS-1$
            // The activity is closed at the end of this block; an exception in between leaves it
            // open.
            String buildActivityId = startActivity(Messages.GENERATING_RESTORE_MAPPING_FILE_ACTIVITY);

            RestoreMappingParser parser;
            // determine the restore mapping file type. PDS for zos components and library/source file for ibmi components.
            String template = buildProperties.get("com.ibm.team.build.internal.template.id");
            // A template id containing "ibmi" selects the library/source-file mapping; every other
            // template, or none, uses the PDS mapping.
            if (template != null && template.contains("ibmi"))		
                parser = new RestoreMappingParser(restoreMappingList, RestoreMappingParser.MapType.IBMiLibrary);
            else
                parser = new RestoreMappingParser(restoreMappingList, RestoreMappingParser.MapType.PDS);


            //Generate restore mapping file
            File file = File.createTempFile("restoreMapping", ".xml");
            parser.save(file);

            //Transfer restore mapping file to build agent
            String restoreMappingPath =  localPackageRootDir + FILE_SEPARATOR_ZOS + file.getName();
            BuildAgentCmdBlock cmdCreateMappingFile = new BuildAgentCmdBlock(BFACmdBlockType.FILE, true);
            cmdCreateMappingFile.setWorkingDir(FILE_SEPARATOR_ZOS);
            cmdCreateMappingFile.setFilePath(file.getAbsolutePath());
            cmdCreateMappingFile.setNeedDeleteFile(true);
            cmdCreateMappingFile.setDestinationPath(restoreMappingPath);
            cmdCreateMappingFile.setActivity(Messages.TRANSFERING_RESTORE_MAPPING_FILE_ACTIVITY);
            cmdBlocks.add(cmdCreateMappingFile);
            //Add restore mapping file path to build properties as property
            getBuildProperties().put("team.deploy.common.restoreMappingPath", restoreMappingPath);

            completeActivity(buildActivityId);
        }

        String remotePackageRootDir = buildProperties.get("team.deploy.common.remotePackageRoot.dir");
        String remotePackageLocation = buildProperties.get("team.deploy.common.remotePackage.dir");
        // Maps the remote package path onto the local root by replacing the remote root prefix.
        String deployLocalDirPath = getLocalPackageDir( localPackageRootDir, remotePackageRootDir, remotePackageLocation );


        String ignorePathHistoryInJfsProperty = buildProperties.get("team.deploy.common.ignorePathHistory");
        boolean ignorePathHistoryInJfs = true;
        // Only null, blank or "false" in any case and with surrounding spaces turns the flag off;
        // "yes" or "no" both leave it true.
        if ((ignorePathHistoryInJfsProperty == null) || ignorePathHistoryInJfsProperty.trim().isEmpty()
                || ignorePathHistoryInJfsProperty.trim().toUpperCase().equals("FALSE")) {
            ignorePathHistoryInJfs = false;
        }

        // For deployMain with path history in use, a load record for this package on this engine
        // replaces the derived local path.
        if( action.equals("deployMain") && ignorePathHistoryInJfs == false ) {
            // depending on the persisted load information, may want to use a
            // loaded jfs local package directory instead of the normal path that is present on a deploy
            String tempLoadDir = getLoadDirectory(buildProperties.get("team.deploy.common.packagedefinitionUUID"), buildProperties.get("team.deploy.common.packageResultUUID"), getBuildEngine().getItemId().getUuidValue(), null);
            if( tempLoadDir != null && tempLoadDir.length() > 0 ) {
                // if a deployment record was found, prefer that path
                deployLocalDirPath = tempLoadDir;
            }
        }

        // Written after the load-record check, so agents see the final chosen directory.
        getBuildProperties().put("team.deploy.common.localPackage.dir", deployLocalDirPath);

        // localPackage.dir and deployPackage.dir start out the same
        getBuildProperties().put("team.deploy.common.deployPackage.dir", deployLocalDirPath);

        if (action.equals("") || action.equals("deployMain")){
            // expected rollback location: a rollbackArchive subdirectory under the package definition directory
            getBuildProperties().put("team.deploy.common.rollback.dir", (localPackageRootDir + "/" + buildProperties.get("team.deploy.common.packagedefinitionUUID") + "/" + "rollbackArchive" + "/" ));
        } else if (action.equals("rollbackMain")) {
            // can't depend on the persisted deployment record alone as the user may have chosen to override with an explicitly defined path

            IBuildResult buildResult = (IBuildResult) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(getBuildRequest().getBuildResult(), IBuildResult.PROPERTIES_COMPLETE);
            UUID deploymentDefinitionUUID = buildResult.getBuildDefinition().getItemId();
            UUID buildAgentUUID = getBuildEngine().getItemId();
            IDeploymentEMFService deploymentEMFService = getService(IDeploymentEMFService.class);
            IDeployment deployment = deploymentEMFService.getDeployment(UUID.valueOf(buildProperties.get("team.deploy.common.packagedefinitionUUID")), deploymentDefinitionUUID, buildAgentUUID);	// deployment in the DB, null if no deployment for this combo

            // Without a deployment record, rollback.dir is not set by this method.
            if( deployment != null ) {
                // there is a deployment info record, so get the rollback location from that
                // or use the override path if one was given
                
                String overrideRollbackDir = buildProperties.get("team.deploy.common.rollback.override.dir");
                // A nonempty override path is used as is; an empty string counts as no override.
                if( overrideRollbackDir != null && overrideRollbackDir.isEmpty() == false ) {
                    // if override is specified use it
                    getBuildProperties().put("team.deploy.common.rollback.dir", overrideRollbackDir);
                } else {
                    // derive what we believe the appropriate rollback location is
                    String rollbackDir = getRollbackLocation(localPackageRootDir, deployment, buildProperties, ignorePathHistoryInJfs );
                    getBuildProperties().put("team.deploy.common.rollback.dir", rollbackDir);
                }

            }

        }

        return cmdBlocks;
    }

    /**
     * Escapes a value for use inside a single-quoted shell string.
     */
    private static String escapeForSingleQuotes(String value) {
        // A null path stays null, so the caller's string concatenation writes "null".
        if (value == null) {
            return null;
        }
        // Each quote ends the quoted text, adds an escaped quote, and reopens the quotes.
        return value.replace("'", "'\\''"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Chooses, in order, a nonempty override dir, the computed rollbackArchive dir under the
     * package definition when path history is ignored, or the location stored on the deployment
     * record.
     */
    private String getRollbackLocation(String localPackageRootDir, IDeployment deployment, Map<String, String> buildProperties, boolean ignorePathHistoryInJfs ) {

        String overrideRollbackDir = buildProperties.get("team.deploy.common.rollback.override.dir");

        if( overrideRollbackDir != null && overrideRollbackDir.isEmpty() == false ) {

            return overrideRollbackDir;

        } else {

            if( ignorePathHistoryInJfs ) {
                // ignore jfs, use path based on pkg def
                return (localPackageRootDir + "/" + buildProperties.get("team.deploy.common.packagedefinitionUUID") + "/" + "rollbackArchive" + "/" );
            } else {
                return deployment.getRollbackLocation();
            }
        }
    }

    /**
     * Fails when the package definition refers to a source build definition
     * that uses a deprecated dependency build template.
     * 
     * @throws TeamBuildException 
     */
    private void checkForDeprecatedTemplate() throws TeamBuildException {
        // Stays false unless a source definition is found and reported as an old dependency build,
        // so any missing property or failed fetch lets the build proceed.
        boolean foundDeprecated = false;
        try {
            IBuildRequest buildRequest = getBuildRequest();
            IBuildDefinitionInstance buildDef = buildRequest.getBuildDefinitionInstance();
            // Without a package definition UUID on the request there is nothing to inspect and no
            // check is made.
            IBuildProperty packageDefinitionUUID = buildDef.getProperty("team.deploy.common.packagedefinitionUUID");
            if (packageDefinitionUUID != null && packageDefinitionUUID.getValue() != null && !packageDefinitionUUID.getValue().isEmpty()) {
                IBuildDefinitionHandle packageDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(packageDefinitionUUID.getValue()), null);
                // Only the properties are fetched, which is all that is read from the package
                // definition.
                IBuildDefinition packageDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(packageDefinitionHandle,new String [] {IBuildDefinition.PROPERTY_PROPERTIES});
                if (packageDefinition != null) {
                    // The zos-specific property is tried first; the common one is used only when
                    // the zos one is absent.
                    IBuildProperty buildUUID = packageDefinition.getProperty("team.package.zos.buildDefinition.uuid");
                    if (buildUUID == null)
                        buildUUID = packageDefinition.getProperty("team.package.common.buildDefinition.uuid");
                    if (buildUUID != null && buildUUID.getValue() != null && !buildUUID.getValue().isEmpty()) {
                        IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildUUID.getValue()), null);
                        // Only configuration elements are fetched, which is what the
                        // deprecated-template test receives.
                        IBuildDefinition sourceBuildDefinition = (IBuildDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(sourceBuildDefinitionHandle,new String [] {IBuildDefinition.PROPERTY_CONFIGURATION_ELEMENTS});
                        foundDeprecated = (sourceBuildDefinition!=null) && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
                    }
                }
            }
        } catch (TeamRepositoryException ex) {
        }
        // The throw is outside the try, so it is not swallowed by the TeamRepositoryException
        // catch.
        if (foundDeprecated) {
            throw new TeamBuildException(com.ibm.team.enterprise.build.common.Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
        }
    }


    /**
     * Records the chosen package in three places: the local property map, the request's
     * definition-instance property list, and the request's definition property map. It then sets
     * remotePackage.dir from the package's stored location.
     */
    private void setPropertiesRequiredByScheduledDeployment(Map<String, String> buildProperties, String label, String packageResultUUID) throws TeamRepositoryException {


        buildProperties.put("team.deploy.common.packageLabel", label);
        buildProperties.put("team.deploy.common.packageResultUUID", packageResultUUID);
        // also record the package result on the build request

        List buildDefinitionProperties = getBuildRequest().getBuildDefinitionInstance().getProperties();
        // A new property is appended, not updated in place, so an existing property of the same
        // name stays in the list beside it.
        buildDefinitionProperties.add(BuildItemFactory.createBuildProperty("team.deploy.common.packageResultUUID", packageResultUUID));
        Map<String, String> buildDefinitionPropertyMap = getBuildRequest().getBuildDefinitionProperties();
        buildDefinitionPropertyMap.put("team.deploy.common.packageResultUUID", packageResultUUID);


        // get the package location
        String packageDefinitionUUIDValue  = (String) getBuildProperties().get("team.deploy.common.packagedefinitionUUID");
        IPackageEMFService packageEMFService = (IPackageEMFService)getService(IPackageEMFService.class);
        IPackage pkg = packageEMFService.getPackage(UUID.valueOf(packageResultUUID), UUID.valueOf(packageDefinitionUUIDValue));
        // When no package matches the result and definition UUIDs, remotePackage.dir keeps its
        // previous value.
        if( pkg != null ) {
            String packageLocation = pkg.getLocation();
            buildProperties.put("team.deploy.common.remotePackage.dir", packageLocation);
        }

    }


    /**
     * Returns after the first property name whose placeholder occurs. Example: "${a}/${b}" with
     * a=x yields "x/${b}", because the loop stops once one replacement changes the string.
     */
    private String substitutePropertyVariables(String property)  throws Exception {
        if (property.contains(VARIABLE_START)) {
            for (Map.Entry<String, String> nameEntry : getBuildProperties().entrySet()) {
                String newValue = property.replace(VARIABLE_START+nameEntry.getKey()+VARIABLE_END, nameEntry.getValue());
                if (!newValue.equals(property)) {
                    return newValue;
                }
            }
        }
        return property;
    }

    /**
     * Applies every property in turn and stops once no "${" remains. Example: "${a}/${b}" with a=x
     * and b=y becomes "x/${b}", then "x/y", and returns.
     */
    private String substitutePropertyVariablesDuringBuildCompletion(String property, Properties properties)  throws Exception  {
        if (property.contains(VARIABLE_START)) {
            String newValue = property;
            for (Map.Entry<Object, Object> nameEntry : properties.entrySet()) {
                // Values are cast to String, so the Properties passed here must hold only String
                // keys and values.
                newValue = newValue.replace(VARIABLE_START+(String)nameEntry.getKey()+VARIABLE_END, (String)nameEntry.getValue());
                if (!newValue.contains(VARIABLE_START)) return newValue;
            }
            return newValue;
        }
        return property;
    }

    /**
     * Appends the part of the remote location after the remote root to the local root. Example:
     * local /var/deploy, remote root /pkgs, location /pkgs/def1/pkgA gives /var/deploy/def1/pkgA.
     * It assumes the location starts with the remote root, since it cuts by length only.
     */
    private String getLocalPackageDir(String localPackageRootDir, String remotePackageRootDir, String remotePackageLocation) {
        String directory = localPackageRootDir;
        if ( !directory.endsWith("/") ) {
            directory = directory + "/";
        }
        // With no remote location the result is just the local root with a trailing slash.
        if( remotePackageLocation != null ) {
            // A trailing slash on the remote root is already part of its length; otherwise one
            // more character, the separator, is skipped.
            if( remotePackageRootDir.endsWith("/") ) {
                directory = directory + remotePackageLocation.substring(remotePackageRootDir.length() );
            } else {
                directory = directory + remotePackageLocation.substring(remotePackageRootDir.length() + 1);
            }
        }
        return directory;
    }

    /**
     * Records the outcome of a finished deployment on the stored deployment record and then runs
     * follow-ups. Every exception is logged and not thrown.
     */
    public void buildCompleted(IBuildResultHandle resultHandle) {

        try {
            IBuildResult buildResult = (IBuildResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(resultHandle, IBuildResult.PROPERTIES_COMPLETE);
            // Results that are not OK change no records or work items and skip the follow-ups.
            if( buildResult.getStatus().equals(BuildStatus.OK) == false ){
                return;
            }
            // Only the first request of the result is used; it supplies the properties and the
            // engine.
            IBuildRequest buildRequest = getBuildRequest(buildResult);
            // Merges engine, definition and saved properties; this removes the saved entry for
            // this result from the static map.
            Properties buildProperties = getBuildProperties(buildRequest);
            String action = buildProperties.getProperty("team.deploy.common.action");


            // With no action no record is touched, but follow-ups still run.
            if( action != null ) {

                UUID packageDefinitionUUID = UUID.valueOf(buildProperties.getProperty("team.deploy.common.packagedefinitionUUID"));
                UUID deploymentDefinitionUUID = buildResult.getBuildDefinition().getItemId();
                // The request handler is the engine that ran the build, matching the engine key
                // used by generateCmds.
                UUID buildAgentUUID = buildRequest.getHandler().getItemId();

                IDeploymentEMFService deploymentEMFService = getService(IDeploymentEMFService.class);
                IDeployment deployment = deploymentEMFService.getDeployment(packageDefinitionUUID, deploymentDefinitionUUID, buildAgentUUID);	// deployment in the DB, null if no deployment for this combo
                IBuildDefinitionHandle packageDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(packageDefinitionUUID, null);
                UUID packageResultUUID = UUID.valueOf(buildProperties.getProperty("team.deploy.common.packageResultUUID"));
                IBuildResultHandle packageResultHandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(packageResultUUID, null);


                // A new record starts with the three key handles and the NOT_AVAILABLE package
                // result.
                if( deployment == null ) {
                    // create a deployment if it doesn't already exist
                    deployment = (IDeployment) IDeployment.ITEM_TYPE.createItem();
                    deployment.setPackageDefinition(packageDefinitionHandle);

                    IBuildDefinitionHandle newDeploymentDefinition = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(deploymentDefinitionUUID, null);
                    deployment.setDeploymentDefinition( newDeploymentDefinition );
                    IBuildEngineHandle newBuildAgent = (IBuildEngineHandle) IBuildEngine.ITEM_TYPE.createItemHandle(buildAgentUUID, null);
                    deployment.setBuildAgent(newBuildAgent);
                    deployment.setPackageResult(IDeployment.NOT_AVAILABLE_PACKAGE_RESULT);
                }

                // Edits go to a working copy, which is persisted only by saveDeployment below.
                deployment = (IDeployment)deployment.getWorkingCopy();

                // Stored directory properties may contain ${name} placeholders, so they are
                // resolved from the merged properties before paths are rebuilt.
                String localPackageRootDir = substitutePropertyVariablesDuringBuildCompletion(buildProperties.getProperty("team.deploy.common.localPackageRoot.dir"), buildProperties);
                String remotePackageRootDir = substitutePropertyVariablesDuringBuildCompletion(buildProperties.getProperty("team.deploy.common.remotePackageRoot.dir"), buildProperties);
                String remotePackageLocation = substitutePropertyVariablesDuringBuildCompletion(buildProperties.getProperty("team.deploy.common.remotePackage.dir"), buildProperties);
                String localPackageDir = getLocalPackageDir( localPackageRootDir, remotePackageRootDir, remotePackageLocation );

                // A deploy adds a deploy info holding the deployed containers and resources and
                // points the rollback fields at this package and result.
                if( action.equals("") || action.equals("deployMain") ) {
                    // add a deployInfo
                    IDeployInfo deployInfo = DeploymentModelFactory.eINSTANCE.createDeployInfo();
                    deployInfo.setBuildResult(resultHandle);
                    deployInfo.setPackageResult(packageResultHandle);
                    deployInfo.setPackageDefinition(packageDefinitionHandle);
                    createJFSContainers(buildResult, deployInfo, packageResultHandle, packageDefinitionHandle);
                    deployment.getDeployInfos().add(deployInfo);
                    // The rollback archive is a sibling of the package dir: /var/deploy/def1/pkgA
                    // gives /var/deploy/def1/rollbackArchive/.
                    deployment.setRollbackLocation( (localPackageDir.substring(0, localPackageDir.lastIndexOf("/"))) + "/" + "rollbackArchive" + "/" );
                    deployment.setRollbackDeployInfo(packageResultHandle);
                    deployment.setRollbackDeployResult(buildResult);
                    // delete previous entry under load with packagedef, packageresult, and this agent
                    deployment.deleteLoadInfo(getLoadDirectory(buildProperties.getProperty("team.deploy.common.packagedefinitionUUID"), buildProperties.getProperty("team.deploy.common.packageResultUUID"), buildAgentUUID.getUuidValue(), resultHandle));

                } else if( action.equals("loadMain") ) {
                    // delete the load with the Path specified
                    deployment.deleteLoadInfo(localPackageDir);
                    // add a load to the deployment
                    ILoadInfo loadInfo = DeploymentModelFactory.eINSTANCE.createLoadInfo();
                    loadInfo.setBuildResult(buildResult);
                    loadInfo.setPackageDefinition(packageDefinitionHandle);
                    loadInfo.setPackageResult(packageResultHandle);
                    loadInfo.setPackageLocation(localPackageDir);
                    deployment.getLoadInfos().add(loadInfo);
                } else if( action.equals("rollbackMain") ) {
                    //see if the rollbackArchiveDir is the prefered rollback location or if there is a deployInfo that is being used explicitly as the rollback location
                    if( packageResultUUID != null &&  wasMultiRollbackUsed(buildResult) ) {
                        deployment.deleteDeployInfoWithPackageResult(packageResultHandle);
                    } else {
                        deployment.deleteDeployInfoWithPackageResult(deployment.getRollbackDeployInfo());
                    }
                }

                // Saved for every action, so a new record is persisted even when the action
                // matches none of the branches above.
                deploymentEMFService.saveDeployment(deployment);

                // The summary work item is updated for every action other than loadMain and
                // rollbackMain, including "".
                if (!action.equals("loadMain") && !action.equals("rollbackMain")) {
                    // update the summary work item when done doing a deploy
                    updateSummaryWorkitem(buildResult,buildProperties);
                }
            }

            // Follow-ups run for every OK result, whether or not a deployment record was updated.
            runFollowUps(buildResult,buildRequest);


        } catch (Exception e) {
            // Exceptions end completion handling here, so no later step runs after a failure.
            getLog().error(e);
            e.printStackTrace();
        }

    }

    private boolean wasMultiRollbackUsed(IBuildResult buildResult) throws TeamRepositoryException {
        // Reads the rollback-overview contributions of the finished result.
        IBuildResultContribution[] contributions = ((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).getBuildResultContributions(
                buildResult,new String[]{AutomationResultContribution.ROLLBACK_OVERVIEW_EXTENDED_CONTRIBUTION_ID});

        // only the first rollback overview is checked
        if (contributions != null && contributions.length > 0) {
            String multiFlag = contributions[0].getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_MULTI_ROLLBACK);
            // A missing flag or any value other than "true", ignoring case, counts as a single
            // rollback.
            return Boolean.parseBoolean(multiFlag);
        }

        return false;
    }

    /**
     * Load follow up extensions and run them.
     * 
     * @param buildResult
     * @param buildRequest
     * @throws TeamRepositoryException
     */
    protected void runFollowUps(IBuildResult buildResult, IBuildRequest buildRequest) throws TeamRepositoryException {
        // The definition properties come first, then engine properties whose names they lack, so a
        // definition value wins over an engine value of the same name.
        List<IBuildProperty> properties = new ArrayList<IBuildProperty>();

        //Properties on build definition
        List<IBuildProperty> bdProperties = buildRequest.getBuildDefinitionInstance().getProperties();
        properties.addAll(bdProperties);

        //Properties on engine that are not in build definition
        IBuildEngineHandle buildEngineHandle = buildRequest.getHandler();
        IBuildEngine buildEngine = (IBuildEngine) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(buildEngineHandle, IBuildEngine.PROPERTIES_COMPLETE);
        List<IBuildProperty> engineProperties = buildEngine.getProperties();

        // Each engine property is checked against every definition property by name.
        for( IBuildProperty prop : engineProperties ){
            boolean found = false; 
            for( IBuildProperty buildProp : bdProperties ) {
                if( prop.getName().equals(buildProp.getName() )){
                    found=true;
                    break;
                }
            }
            if( found==false ){
                properties.add(prop);
            }
        }

        IBuildProperty newAndModifiedProperties[] = properties.toArray(new IBuildProperty[0]);
        ((IDeploymentService)getService(IDeploymentService.class)).runDeploymentFollowUps(buildResult.getBuildDefinition(),newAndModifiedProperties);
    }

    /**
     * Appends host, package directory and one line per deployed object to the summary work item's
     * description, saving as the user who started the build.
     */
    private void updateSummaryWorkitem(IBuildResult buildResult,Properties buildProperties) throws Exception{

        String summaryWorkItemUUID = buildProperties.getProperty("team.enterprise.deployment.summaryWorkItemUUID");
        // Without a summary work item UUID nothing is written.
        if( summaryWorkItemUUID == null ) {
            // there wasn't a summary workItem to look for
            return;
        }

        // Both flags come from one property, so at most one is true; a value other than zos or
        // ibmi leaves both false.
        boolean isZOS = buildProperties.getProperty("team.deploy.common.filesystem").equals("zos");
        boolean isIBMi = buildProperties.getProperty("team.deploy.common.filesystem").equals("ibmi");


        IWorkItemHandle wiHandle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(summaryWorkItemUUID), null);
        IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);
        final IWorkItem summaryWorkItem = (IWorkItem) workItemService.getAuditableCommon().resolveAuditable(wiHandle, IWorkItem.FULL_PROFILE, null);

        // Have to impersonate the person who started the build so that the history attribution is correct!
        IBuildRequestHandle reqHandle = (IBuildRequestHandle)buildResult.getBuildRequests().get(0);
        IBuildRequest req = (IBuildRequest)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(reqHandle, new String[] {IBuildRequest.PROPERTY_INITIATING_CONTRIBUTOR});
        IContributorHandle contributorHandle = req.getInitiatingContributor();

        IImpersonationService impersonationService = getService(IImpersonationService.class);

        IBuildResultContribution[] contributions = ((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).getBuildResultContributions(
                buildResult,new String[]{AutomationResultContribution.DEPLOYMENT_OVERVIEW_EXTENDED_CONTRIBUTION_ID});

        // Should only one deployoverview in each result
        IBuildResultContribution summaryContribution = contributions[0];
        // The same variable now holds the deployed-object contributions, one per line written
        // below.
        contributions = ((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).getBuildResultContributions(
                buildResult,new String[]{AutomationResultContribution.DEPLOYED_OBJECT_EXTENDED_CONTRIBUTION_ID});
        String hostName = summaryContribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_HOST_NAME);
        String packageDir = summaryContribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_PACKAGE_DIR);
        // Example layout: host label and name, package dir label and path, a blank line, the
        // deployed objects label, then one line per object.
        StringBuffer sb = new StringBuffer();
        sb.append(com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("HostnameLabel"));
        sb.append(" ");
        sb.append(hostName);
        sb.append("\n");
        sb.append(com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("PackageDirectoryLabel"));
        sb.append(" ");
        sb.append(packageDir);
        sb.append("\n\n");
        sb.append(com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("DeployedObjectsLabel"));
        sb.append("\n");

        for (IBuildResultContribution contribution : contributions) {
            String objectName = contribution.getLabel();
            String containerName = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CONTAINER);
            String containerType = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CONTAINER_TYPE);
            String changeType = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CHANGE_TYPE);
            // Unknown change types become "", so the line still prints without a change label.
            changeType = getTranslatedChangeType(changeType);

            String resourceString="";
            //from the container type, determine if it is HFS or not and set the resourceString
            if ("directory".equalsIgnoreCase(containerType)) 
                resourceString=containerName.trim()+"/"+objectName.trim(); 
            else if(isZOS) {
                if (objectName != null && objectName.trim().length() > 0 )
                    resourceString=containerName.trim()+"("+objectName.trim()+")";
                else 
                    resourceString=containerName.trim();
            } else if(isIBMi) {
                resourceString=containerName.trim()+"/"+objectName.trim();	// For IBMi, the object library is the directory
            }
            // Both the resource text and translated change type are bound into the resource label
            // message.
            resourceString = NLS.bind(Messages.NonseqDeploymentBuildAgentParticipant_RESOURCE_LABEL, resourceString, changeType);
            sb.append(resourceString);
            sb.append("\n");
        }
        // Final so the runnable below can read it.
        final String xmlAddition = sb.toString();

        try {
            impersonationService.runAs(contributorHandle, new IImpersonationService.ImpersonationRunnable() {
                public void run() throws Exception {
                    // The working copy is taken inside runAs, so it and the save happen under the
                    // initiator's identity.
                    IWorkItem workingCopy = (IWorkItem) summaryWorkItem.getWorkingCopy();
                    XMLString xmlString = workingCopy.getHTMLDescription();
                    // The addition is plain text converted to XML, so its characters are escaped
                    // before being appended to the existing description.
                    xmlString = xmlString.concat(XMLString.createFromPlainText(xmlAddition));
                    workingCopy.setHTMLDescription(xmlString);
                    workItemService.saveWorkItem2(workingCopy, null, null);
                }
            });
        } catch (ExecutionException e) {
            // ExecutionException from runAs is wrapped, so callers see a plain Exception.
            throw new Exception(e);
        }
    }


    /**
     * Maps Created, Updated, Deleted and Missing, compared ignoring case, to their common message
     * labels; any other value gives "".
     */
    public String getTranslatedChangeType(String  changeType) {

        if( changeType.equalsIgnoreCase("Created")){
            return com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("CreatedLabel");
        }

        if( changeType.equalsIgnoreCase("Updated")){
            return com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("UpdatedLabel");
        }

        if( changeType.equalsIgnoreCase("Deleted")){
            return com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("DeletedLabel");
        }

        if( changeType.equalsIgnoreCase("Missing")){
            return com.ibm.team.enterprise.automation.common.helper.Messages.getCommonString("MissingLabel");
        }

        return "";
    }
    /**
     * Finds the package location of the load info for this package result on the deployment record
     * keyed by package definition, the result's definition and the agent. It returns "" when there
     * is no record or no load info.
     */
    public String getLoadDirectory(String packageDefinitionUUID, String packageResultUUID, String buildAgentStringUUID, IBuildResultHandle resultHandle ) throws TeamRepositoryException{
        String deployLocalDirPath = "";
        IBuildResult buildResult;

        // A null handle uses this request's build result; buildCompleted passes the finished
        // result's handle explicitly.
        if (resultHandle == null)
            buildResult = (IBuildResult) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(getBuildRequest().getBuildResult(), IBuildResult.PROPERTIES_COMPLETE);
        else 
            buildResult = (IBuildResult) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(resultHandle, IBuildResult.PROPERTIES_COMPLETE);

        UUID deploymentDefinitionUUID = buildResult.getBuildDefinition().getItemId();

        UUID buildAgentUUID = UUID.valueOf(buildAgentStringUUID);
        IDeploymentEMFService deploymentEMFService = getService(IDeploymentEMFService.class);
        IDeployment deployment = deploymentEMFService.getDeployment(UUID.valueOf(packageDefinitionUUID), deploymentDefinitionUUID, buildAgentUUID);	// deployment in the DB, null if no deployment for this combo

        if( deployment != null ) {
            // check to see if the package is being reverted to jfs or pdir
            // if reverting to jfs, use the old jfs path
            // do not actually remove the load at this point as the rollback still needs the load info to know where to rollback (undefault) to
            ILoadInfo loadInfo = deployment.getLoadInfoByPackageResult(UUID.valueOf(packageResultUUID));

            if( loadInfo != null ) {
                // found a deployment record, therefore use the path from that instead as the starting point to load to
                deployLocalDirPath = loadInfo.getPackageLocation();
            }

        }

        return deployLocalDirPath;
    }

    /**
     * Groups the deployed objects of the finished result into containers on the deploy info, one
     * container per name, adding one resource per object. Contributions without a container name
     * are skipped.
     */
    private void createJFSContainers(IBuildResult buildResult, IDeployInfo deployInfo,  IBuildResultHandle packageResultHandle, IBuildDefinitionHandle packageDefinitionHandle) throws TeamRepositoryException  {

        IBuildResultContribution [] contributions = ((ITeamBuildService)getService(ITeamBuildService.class)).getBuildResultContributions(
                buildResult,new String[]{AutomationResultContribution.DEPLOYED_OBJECT_EXTENDED_CONTRIBUTION_ID});

        for (IBuildResultContribution contribution : contributions) {
            String containerName = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CONTAINER);

            if (containerName != null) {
                IContainer container = deployInfo.getContainer(containerName);

                // A container is created only on the first object with that name; later objects
                // reuse it with its first change type.
                if (container == null) {
                    container = ModelFactory.eINSTANCE.createContainer();
                    container.setName(containerName);
                    ContainerType.get(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CONTAINER_TYPE));
                    container.setChangeType(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CHANGE_TYPE));
                    deployInfo.getContainers().add(container);
                }

                String resourceName = contribution.getLabel();
                IResource resource =ModelFactory.eINSTANCE.createResource();
                resource.setName(resourceName);
                resource.setLastModifiedTimestamp(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_LAST_MODIFIED));
                String workitemUUID = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_WORKITEM_UUID);
                // A work item handle is attached only when the contribution carries a nonempty
                // work item UUID.
                if (workitemUUID != null && workitemUUID.length() > 0) {
                    IWorkItemHandle workitemHandle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(workitemUUID), null);
                    resource.setWorkitem(workitemHandle);
                }

                // used for IBMi component
                resource.setIbmiType(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_OBJECTTYPE));
                resource.setIbmiAttribute(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_OBJECTSUBTYPE));

                // used for zOS component
                resource.setType(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_RESOURCE_TYPE));
                resource.setPackageDefinition(packageDefinitionHandle);
                resource.setPackageResult(packageResultHandle);
                // Each resource records the package definition and result so it can be traced to
                // the package it came from.
                container.getResources().add(resource);
            }
        }
    }

    /**
     * Uses only the first request of the result; returns null when the result has no requests.
     */
    private IBuildRequest getBuildRequest(IBuildResult buildResult) throws TeamRepositoryException {
        List<IBuildRequestHandle> requestHandles = buildResult.getBuildRequests();
        if( requestHandles.isEmpty() == false ){
            IBuildRequestHandle requestHandle = requestHandles.get(0);
            return (IBuildRequest)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(requestHandle, IBuildRequest.PROPERTIES_COMPLETE);
        }
        return null;
    }

    /**
     * Builds the property set in rising precedence: engine properties, then definition-instance
     * properties, then the values saved by generateCmds, each overwriting earlier ones of the same
     * name.
     */
    private Properties getBuildProperties(IBuildRequest buildRequest) throws TeamRepositoryException {

        Properties buildProperties = new Properties();
        List<IBuildProperty> propertyList = buildRequest.getBuildDefinitionInstance().getProperties();

        //Put in engine props, those will get overwritten by build def instance properties
        IBuildEngineHandle buildEngineHandle = buildRequest.getHandler();
        IBuildEngine buildEngine = (IBuildEngine) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(buildEngineHandle, IBuildEngine.PROPERTIES_COMPLETE);
        List<IBuildProperty> propertyListFromEngine = buildEngine.getProperties();
        for( IBuildProperty p : propertyListFromEngine) {
            buildProperties.put(p.getName(), p.getValue());
        }

        //Put in build def instance properties
        for( IBuildProperty p : propertyList) {
            buildProperties.put(p.getName(), p.getValue());
        }

        //Put in vars set by start build operation
        String buildResultUUIDString = buildRequest.getBuildResult().getItemId().getUuidValue();
        // The entry is read and then removed, so each saved map is used for one completion only.
        HashMap<String, String> savedProps = resultUUIDToPackageUUID.get(buildResultUUIDString);
        resultUUIDToPackageUUID.remove(buildResultUUIDString);
        for (String propName : savedProps.keySet()) {
            buildProperties.put(propName, savedProps.get(propName));
        }
        return buildProperties;
    }

    /**
     * A null or empty UUID gives null, not an empty array, which callers test for.
     */
    private IBuildResultContribution[] getPackagedObjects(String packageResultUUID) throws TeamRepositoryException {
        if (packageResultUUID == null || packageResultUUID.isEmpty()) {
            return null;
        }

        IBuildResultHandle pkgResultHandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(packageResultUUID), null);
        // Reads the packaged-object contributions from the package's own build result, not from
        // this deployment.
        return (IBuildResultContribution [])((IInternalTeamBuildService)getService(IInternalTeamBuildService.class)).getBuildResultContributions(
                pkgResultHandle,new String[]{AutomationResultContribution.PACKAGED_OBJECT_EXTENDED_CONTRIBUTION_ID});
    }

    /**
     * True when any packaged object has container type "directory", ignoring case; null gives
     * false.
     */
    private boolean hasHFSOutputs(IBuildResultContribution[] contributions) {
        if (contributions == null) {
            return false;
        }
        for (IBuildResultContribution contribution : contributions) {
            if ("directory".equalsIgnoreCase(contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CONTAINER_TYPE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only HFS outputs need checks. Personal builds need a nonblank personal dir, which then
     * replaces the runtime root; other builds need a nonempty runtime root, compared without
     * trimming.
     */
    private void validateHFSDirectory(boolean hasHFSOutputs, Map<String, String> buildProperties) throws TeamRepositoryException {
        if (hasHFSOutputs) {
            if (Boolean.parseBoolean(buildProperties.get("personalBuild"))) {
                String personalHFSDir = buildProperties.get("team.enterprise.deployment.hfs.runtimeRoot.personal.dir");
                if( personalHFSDir == null || personalHFSDir.trim().isEmpty()) {
                    throw new TeamRepositoryException(NLS.bind(Messages.NonseqDeploymentBuildAgentParticipant_MISSING_PERSONAL_HFS_DIR, "team.enterprise.deployment.hfs.runtimeRoot.personal.dir")); //$NON-NLS-1$
                }  else {
                    // personal builds use the personal directory as the runtime root
                    buildProperties.put("team.enterprise.deployment.hfs.runtimeRoot.dir", personalHFSDir);
                }
            } else {
                String hfsDir = buildProperties.get("team.enterprise.deployment.hfs.runtimeRoot.dir");
                if( hfsDir == null || hfsDir.isEmpty()) {
                    throw new TeamRepositoryException(Messages.NonseqDeploymentBuildAgentParticipant_MISSING_HFS_DIR); //$NON-NLS-1$	
                }
            }
        }
    }

    /**
     * HFS outputs take precedence and give "6.0.3" at once; otherwise any Deleted change gives
     * "5.0.2"; no contributions or neither case give null.
     */
    private String getMinimumToolkitVersion(IBuildResultContribution[] contributions, boolean hasHFSOutputs) {
        if (contributions == null) {
            return null;
        }
        try {
            boolean requires603 = hasHFSOutputs;
            if (requires603) return "6.0.3";

            boolean requires502 = false;
            for (IBuildResultContribution contribution : contributions) {
                String changeType = contribution.getExtendedContributionProperty(AutomationResultContribution.PROPERTY_NAME_CHANGE_TYPE);
                if ("Deleted".equalsIgnoreCase(changeType)){
                    requires502 = true;
                    break;
                }
            }

            if (requires502) return "5.0.2";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Starts a top-level activity with no parent.
     */
    protected final String startActivity(String label) throws IllegalArgumentException, TeamRepositoryException {
        return startActivity(label, null); 
    }


    /**
     * Returns null when the internal build service is unavailable; completeActivity then does
     * nothing for that id.
     */
    protected final String startActivity(String label, String parentLabel) throws IllegalArgumentException, TeamRepositoryException {
        String buildActivityId = null;
        IInternalTeamBuildService internalTeamBuildService = getService(IInternalTeamBuildService.class);
        if (internalTeamBuildService != null) {
            IBuildActivityId id = internalTeamBuildService.startBuildActivityWithoutProcess(getBuildRequest().getBuildResult(), label, parentLabel, false); 
            buildActivityId = id.getId();
        }
        return buildActivityId;
    }

    protected final void completeActivity(String buildActivityId) throws IllegalArgumentException, TeamRepositoryException {
        IInternalTeamBuildService internalTeamBuildService = getService(IInternalTeamBuildService.class);
        // A null id or missing service makes completion a no-op, matching the null startActivity
        // returns.
        if (internalTeamBuildService != null && buildActivityId != null){
            internalTeamBuildService.completeBuildActivityWithoutProcess(getBuildRequest().getBuildResult(), buildActivityId);
        }
    }

	/**
	 * Raises a version property to the required value when unset or lower; a null or empty
	 * requirement changes nothing.
	 */
	public static void requireRuntimeVersion(String runtimeVersion, String propertyName,
			Map<String, String> buildProperties) {
		if (runtimeVersion == null || runtimeVersion.isEmpty())
			return;
		// Versions are compared as strings character by character: "6.0.1" against "6.0.3" is
		// lower, so the property becomes "6.0.3"; "6.0.3" stays.
		String currentValue = buildProperties.get(propertyName);
		// set runtime version if not yet set or if current value is less than required
		if (currentValue == null || currentValue.compareTo(runtimeVersion) < 0) {
			buildProperties.put(propertyName, runtimeVersion);
		}
	}
}
