/*
 * Runs builds on a remote build agent for the build server. runBuild claims a request and merges
 * properties from the engine, the definition and the agent itself. It then asks registered
 * participants, phase by phase, for command blocks and sends them over an AgentSocketClient
 * connection, writing agent output to a temporary log that is published to the build result as a
 * contribution. The order is: fetch and claim, collectBuildProperties and
 * collectBuildAgentProperties, variable substitution, initializeBuildAgentParticipants,
 * shouldBuild, invokeParticipants, sendCmdBlocks, then completeBuild or the finally-block cleanup.
 * The fTrackedBuilds map, locked on itself, is shared between sendCmdBlocks and
 * checkTrackedBuilds, so a separate caller can shut the socket of a build whose result became
 * INCOMPLETE or was deleted. Participants run under an impersonated contributor in PRE_BUILD,
 * BUILD, POST_BUILD order, and makeBuildComplete notifies them again in that order.
 */
package com.ibm.rational.buildforge.buildagent.internal.service;

import com.ibm.icu.util.Calendar;
import com.ibm.rational.buildforge.buildagent.internal.common.helper.BuildConfigurationHelper;
import com.ibm.rational.buildforge.buildagent.internal.common.helper.ValidationHelper;
import com.ibm.rational.buildforge.buildagent.internal.service.util.AgentProtocolHandler;
import com.ibm.rational.buildforge.buildagent.service.BuildAgentCmdBlock;
import com.ibm.rational.buildforge.buildagent.service.IBuildAgentParticipant;
import com.ibm.team.build.common.BuildItemFactory;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.TeamBuildStateException;
import com.ibm.team.build.common.model.BuildPhase;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildActivityId;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IBuildEngineHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildRequestHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.internal.common.helper.BuildLabelHelper;
import com.ibm.team.build.internal.common.helper.ItemHandleAwareHashMap;
import com.ibm.team.build.internal.common.model.query.BaseBuildEngineQueryModel;
import com.ibm.team.build.internal.service.IInternalTeamBuildRequestService;
import com.ibm.team.build.internal.service.IInternalTeamBuildService;
import com.ibm.team.build.internal.service.PasswordHelper;
import com.ibm.team.build.internal.service.PropertyVariableHelper;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.util.ObfuscationHelper;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IImpersonationService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Stateless apart from fTrackedBuilds and the two static ENV_ fields, so one instance can serve
 * concurrent runBuild calls; each call keeps its own log file, writer, participant lists and
 * registry in locals.
 */
public class BuildAgentRequestService extends AbstractService implements
        IBuildAgentRequestService {
    /**
     * Name of property identifying user to run the build as.
     */
    private static final String PARTICIPANT_RUN_AS_USER_ID_PROPERTY = "JAZZ_USER"; //$NON-NLS-1$

    /**
     * Name of the repository property specifying default permission for files
     * sent to agent.
     */
    private static final String DEFAULT_FILE_PERMISSION_PROPERTY = "BuildAgentRequestService.defaultFilePermission"; //$NON-NLS-1$

    /**
     * Prefix for properties representing environment settings.
     */
    private static final String ENVIRONMENT_PROPERTY_NAME_PREFIX = "team.env."; //$NON-NLS-1$

    /**
     * Indicates Build Agent will include environment variables.
     */
    private static boolean ENV_INCLUDE_ENVIRONMENT = false;

    /**
     * Name of the Build Agent's property file.
     */
    private static String ENV_PROPERTY_FILE = null;

    /**
     * Maps the result handle of each build currently sending commands to its agent connection.
     * sendCmdBlocks adds the entry only after a successful connect and removes it in its finally
     * block; checkTrackedBuilds may also remove it. Every access is done inside a block
     * synchronized on this map.
     */
    private final ItemHandleAwareHashMap<IBuildResultHandle, AgentSocketClient> fTrackedBuilds = new ItemHandleAwareHashMap<IBuildResultHandle, AgentSocketClient>();

    /* (non-Javadoc)
     * @see com.ibm.rational.buildforge.buildagent.internal.service.IBuildAgentRequestService#collectBuildLogs()
     */
    public void collectBuildLogs() {
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.buildforge.buildagent.internal.service.IBuildAgentRequestService#checkTrackedBuilds()
     */
    public void checkTrackedBuilds() throws TeamRepositoryException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("checkTrackedBuilds enter"); //$NON-NLS-1$
        }

        // The keys are copied under the lock so the loop below can query the repository and shut
        // sockets without holding the monitor, while sendCmdBlocks keeps adding and removing
        // entries.
        List<IBuildResultHandle> buildsToCheck;
        synchronized (fTrackedBuilds) {
            buildsToCheck = new ArrayList<IBuildResultHandle>(fTrackedBuilds
                    .keySet());
        }

        for (IBuildResultHandle build : buildsToCheck) {

            AgentSocketClient agentSocketClient;
            synchronized (fTrackedBuilds) {
                // The entry may have gone since the snapshot was taken, because sendCmdBlocks
                // finished and called stopTracking; get then returns null and the build is
                // skipped.
                agentSocketClient = fTrackedBuilds.get(build);
            }
            try {
                // A build counts as abandoned when its result is INCOMPLETE or no longer exists; a
                // CANCELED or COMPLETED result is left running here.
                if ((agentSocketClient != null) && isAbandonedOrDeleted(build)) {
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Abandoning build corresponding to build result: " + build.getItemId()); //$NON-NLS-1$
                    }
                    // The entry is removed before the socket input is shut, so a second pass
                    // cannot shut the same connection again. Closing the input side ends the read
                    // that sendCmdBlocks is waiting on for this build.
                    stopTracking(build);
                    agentSocketClient.shutdownInput();
                }
            } catch (Exception e) {
                // Failures are logged per build and the loop goes on, so one failed lookup or
                // shutdown does not stop the other tracked builds from being checked.
                getLog().error(
                        "Error while checking tracked Build Agent build", e); //$NON-NLS-1$
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.buildforge.buildagent.internal.service.IBuildAgentRequestService#getBuildAgentEngines()
     */
    public List<IBuildEngineHandle> getBuildAgentEngines()
            throws TeamRepositoryException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("getBuildAgentEngines enter"); //$NON-NLS-1$
        }

        // Query over build engines, built from the root of the engine query model.
        BaseBuildEngineQueryModel.BuildEngineQueryModel queryModel = BaseBuildEngineQueryModel.BuildEngineQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

        // Only engines that carry the Build Agent configuration element and whose process area is
        // not archived are matched.
        IPredicate config = queryModel.configurationElements().elementId()
                ._eq("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$ 
        IPredicate processArea = queryModel.processArea().archived()._isFalse();
        query.filter(config._and(processArea));
        IItemQueryResult queryResult = getServerQueryService().queryItems(
                query, IServerQueryService.EMPTY_PARAMETERS);

        List<IBuildEngineHandle> itemList = new ArrayList<IBuildEngineHandle>();
        // With no results, the same empty list is returned by the final statement.
        if (queryResult.hasNext()) {
            IItemHandle items[] = queryResult.toHandleArray();
            for (IItemHandle item : items) {
                // Null entries in the handle array are skipped. Each engine that is returned also
                // has its last-contact time set to the current time, without process checks, as a
                // side effect of being listed.
                if (item != null) {
                    getRequestService().setLastContactTimeWithoutProcess(
                            (IBuildEngineHandle) item,
                            new Timestamp(System.currentTimeMillis()));
                    itemList.add((IBuildEngineHandle) item);
                }
            }
            return itemList;
        }
        return itemList;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.buildforge.buildagent.internal.service.IBuildAgentRequestService#runBuild(com.ibm.team.build.common.model.IBuildRequest, com.ibm.team.build.common.model.IBuildEngine, java.lang.String, java.lang.String)
     */
    @SuppressWarnings("nls")
    public void runBuild(IBuildRequest buildRequest, IBuildEngine buildEngine,
            String overrideUserid, String overridePassword)
            throws IllegalArgumentException, TeamRepositoryException {
        if (getLog().isDebugEnabled()) {
            getLog().debug("runBuild enter"); //$NON-NLS-1$
        }
        // Both arguments are required; a null fails here, before any log file is created or the
        // repository is touched.
        ValidationHelper.validateNotNull("buildRequest", buildRequest); //$NON-NLS-1$
        ValidationHelper.validateNotNull("buildEngine", buildEngine); //$NON-NLS-1$

        IBuildResultHandle buildResultHandle = buildRequest.getBuildResult();
        String definitionId = buildRequest.getBuildDefinitionInstance()
                .getBuildDefinitionId();

        // A request that is already claimed must have been claimed by this engine. An unclaimed
        // request is claimed further down, after the log is opened and the request and result have
        // been refetched.
        if (buildRequest.isProcessed()) {
            if (!buildEngine.sameItemId(buildRequest.getHandler())) {
                throw new IllegalArgumentException(NLS.bind(
                        "Build request for definition \"{0}\" is claimed but not by given engine \"{1}\".",
                        definitionId, new Object[] { buildEngine.getId() })); //$NON-NLS-1$
            }
        }

        // The agent configuration element supplies the host, port, user id, password and
        // secure-connection settings used when the commands are sent.
        IBuildConfigurationElement agentCE = buildEngine
                .getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
        if (agentCE == null) {
            throw new IllegalArgumentException(
                    NLS
                            .bind("Build engine \"{0}\" is missing the required Build Agent configuration.", //$NON-NLS-1$
                                    buildEngine.getId()));
        }

        // The registry is created before the try so that the finally block can stop it on every
        // path, including early returns before any participant is loaded.
        BuildAgentParticipantRegistry participantRegistry = new BuildAgentParticipantRegistry();
        // The three phase lists are filled by initializeBuildAgentParticipants and read by
        // shouldBuild and invokeParticipants.
        List<IBuildAgentParticipant> preBuildpParticipants = new ArrayList<IBuildAgentParticipant>();
        List<IBuildAgentParticipant> buildParticipants = new ArrayList<IBuildAgentParticipant>();
        List<IBuildAgentParticipant> postBuildParticipants = new ArrayList<IBuildAgentParticipant>();
        List<IBuildAgentParticipant> buildAgentParticipants = new ArrayList<IBuildAgentParticipant>();
        String buildLabel = null;

        // These locals steer the finally block. buildCompletedAsNotNecessary discards the log. An
        // ERROR status or noCommandsToRun makes finally complete the result. A null writer means
        // the log was already handled.
        File buildLogFile = null;
        PrintWriter buildLogWriter = null;
        BuildStatus buildStatus = BuildStatus.OK;
        boolean buildCompletedAsNotNecessary = false;
        boolean noCommandsToRun = false;

        try {

            long buildStartTime = 0;

            // The log name embeds the current millisecond, for example build-12345.log in the temp
            // directory. If such a file already exists, the loop sleeps 10 ms and tries a new
            // timestamp. The chosen millisecond is also the buildStartTime later handed to
            // participants.
            do {
                // Spin here until a unique log file name is found
                String tmpDir = getTempDirectory();
                buildStartTime = System.currentTimeMillis();

                buildLogFile = new File(tmpDir + "build-" + buildStartTime //$NON-NLS-1$
                        + ".log"); //$NON-NLS-1$
                if (!buildLogFile.exists()) {
                    break;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    // Don't care
                }

            } while (true);

            // Autoflush is on, so every println reaches the file at once and publishLog can read a
            // current file. UTF-8 matches the encoding declared when the file is stored by
            // storeContent.
            buildLogWriter = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(buildLogFile),
                            "UTF-8")), true); //$NON-NLS-1$

            // The first log line records whether the request is scheduled, meaning its
            // scheduledBuild definition property is exactly "true".
            String requestType = isScheduledRequest(buildRequest) ? Messages
                    .getServerString("BuildAgentRequestService.2") : //$NON-NLS-1$
                    Messages
                            .getServerString("BuildAgentRequestService.3"); //$NON-NLS-1$
            printToBuildLog(
                    NLS.bind(
                            Messages
                                    .getServerString("BuildAgentRequestService.4"), //$NON-NLS-1$
                            requestType, new Object[] { definitionId }),
                    buildLogWriter);

            // A definition without a BUILD-phase configuration element throws TeamBuildException;
            // the generic catch below then marks the result as ERROR.
            validateBuilder(buildRequest);

            // Do not proceed if one of the items is deleted
            IBuildResult buildResult = null;
            try {
                // The request is refetched in full. If it was deleted in the meantime, the call
                // returns quietly and finally deletes the log without touching any result.
                buildRequest = (IBuildRequest) getItemService().fetchItem(
                        buildRequest, IBuildRequest.PROPERTIES_COMPLETE);
            } catch (ItemNotFoundException e) {
                // Build request was deleted, silently quit
                getLog()
                        .debug(
                                "Build request was deleted before being run. buildRequest is: " + buildRequest); //$NON-NLS-1$ 
                buildCompletedAsNotNecessary = true;
                return;
            }

            try {
                // The result is fetched the same way; a deleted result also ends the call quietly
                // with the log discarded.
                buildResult = (IBuildResult) getItemService().fetchItem(
                        buildRequest.getBuildResult(),
                        IBuildResult.PROPERTIES_COMPLETE);
            } catch (ItemNotFoundException e) {
                // Build was deleted, silently quit
                getLog()
                        .debug(
                                "Build was deleted before being run. buildRequest is: " + buildRequest); //$NON-NLS-1$ 
                buildCompletedAsNotNecessary = true;
                return;
            }

            // Do not proceed if the build request is canceled
            if (buildResult != null
                    && buildResult.getState().equals(BuildState.CANCELED)) {
                // A result already CANCELED is treated like a deleted one: nothing is run, nothing
                // is completed, and the log is discarded.
                getLog()
                        .debug(
                                "Build was canceled before being run. buildRequest is: " + buildRequest); //$NON-NLS-1$ 
                buildCompletedAsNotNecessary = true;
                return;
            }

            /**
             * Claim the request to make sure it's ours
             */
            if (!buildRequest.isProcessed()) {
                // A null claim result is treated like the cases above: the call returns and the
                // log is deleted.
                buildRequest = getRequestService()
                        .claimRequestWithoutProcess(buildRequest, buildEngine,
                                IBuildRequest.PROPERTIES_COMPLETE);
                if (buildRequest == null) {
                    buildCompletedAsNotNecessary = true;
                    return;
                }
            }

            /**
             * Obtain a working copy - this allows us to track any changes we
             * make to the build request during the course of performing build
             * agent invocation.
             */
            buildRequest = (IBuildRequest) buildRequest.getWorkingCopy();

            /**
             * Assemble required build properties.
             */
            Map<String, String> buildProperties = collectBuildProperties(
                    buildRequest, buildEngine, getItemService());

            // Agent-reported properties are merged last, so on a duplicate name the agent's value
            // replaces the engine or definition value. This opens its own short-lived connection
            // to the agent before the build proper.
            buildProperties.putAll(collectBuildAgentProperties(buildEngine, buildLogWriter));

            // Empty or whitespace-containing names throw IllegalArgumentException, which the
            // generic catch turns into an ERROR result.
            validateProperties(buildProperties);

            /**
             * If build label was not provided by the buildRequest, just create
             * a new one.
             */
            buildLabel = buildProperties
                    .get("buildLabel"); //$NON-NLS-1$
            // When no buildLabel property exists, the label becomes the definition's
            // buildLabelPrefix (or "") plus a calendar-based suffix. It is stored back into the
            // map so that substitution and the agent see it.
            if (buildLabel == null) {
                String generatedLabelSuffix = BuildLabelHelper.generateLabel(
                        Calendar.getInstance(), true);
                buildLabel = getLabelPrefix(buildRequest)
                        + generatedLabelSuffix;
                buildProperties.put("buildLabel", //$NON-NLS-1$
                        buildLabel);
            }

            // Substitution may rewrite buildLabel through variables, which is why the label is
            // read again afterwards.
            performPropertyVariableSubstitutions(buildRequest, buildProperties,
                    buildLogWriter);

            /**
             * Property variable substitutions might have changed the build
             * label, so read it again.
             */
            buildLabel = buildProperties
                    .get("buildLabel"); //$NON-NLS-1$

            // Only the user id of the handling contributor is fetched; it is handed to every
            // participant in initialize.
            IContributor contributor = (IContributor) getItemService()
                    .fetchItem(buildRequest.getHandlingContributor(),
                            new String[] { IContributor.USERID_PROPERTY });
            String userId = contributor.getUserId();

            // Instantiate build participants
            initializeBuildAgentParticipants(buildRequest, buildEngine, userId,
                    buildLogWriter, buildProperties, buildStartTime,
                    preBuildpParticipants, buildParticipants,
                    postBuildParticipants, buildAgentParticipants,
                    participantRegistry);

            // Determine the user to run the build as
            String participantRunAsUserId = buildProperties
                    .get(PARTICIPANT_RUN_AS_USER_ID_PROPERTY);

            // Non-scheduled requests always build. For scheduled ones, the first PRE_BUILD
            // participant that answers true decides.
            boolean performBuild = shouldBuild(buildRequest,
                    participantRunAsUserId, preBuildpParticipants,
                    buildLogWriter);

            if (!performBuild) {
                // The result is completed as not necessary with status OK; the flag then makes
                // finally discard the log instead of publishing it.
                completeNotNecessary(buildResultHandle);
                buildCompletedAsNotNecessary = true;
                getLog()
                        .info(
                                Messages.getServerString("BuildAgentRequestService.5")); //$NON-NLS-1$
                return;
            }

            String[] properties = { IBuildResult.PROPERTY_LABEL };
            // Starting the build moves the result out of the not-started state; only the label is
            // fetched back. If it differs from the computed label, a working copy with the new
            // label is saved.
            IItem[] newItems = getRequestService().startBuildWithoutProcess(
                    buildRequest, properties, null);
            buildResult = (IBuildResult) newItems[0];
            if (buildLabel != null && !buildLabel.equals(buildResult.getLabel())) {
                buildResult = (IBuildResult) buildResult.getWorkingCopy();
                buildResult.setLabel(buildLabel);
                buildResult = (IBuildResult) getBuildService()
                        .saveWithoutProcess(buildResult);
            }

            /**
             * We are committed to run the build now.
             **/

            checkAbandonedOrDeleted(buildResultHandle);

            // The blocks come back in PRE_BUILD, BUILD, POST_BUILD order. If the result is
            // abandoned or deleted between participants, OperationCanceledException propagates and
            // completion handling is skipped.
            List<BuildAgentCmdBlock> buildCmdBlocks = invokeParticipants(
                    buildRequest, participantRunAsUserId, preBuildpParticipants,
                    buildParticipants, postBuildParticipants);

            // With no commands, finally publishes the log, completes the result with the current
            // OK status and deletes the file.
            if (buildCmdBlocks == null || buildCmdBlocks.isEmpty()) {
                noCommandsToRun = true;
                getLog()
                        .info(
                                Messages.getServerString("BuildAgentRequestService.9")); //$NON-NLS-1$
                return;
            }
            // Publishes the log written so far, which replaces any earlier copy, so the result
            // carries the preparation log while the agent runs.
            publishLog(buildResultHandle, buildStatus, buildLogFile);

            checkAbandonedOrDeleted(buildResultHandle);
            String agentHostName = BuildConfigurationHelper
                    .getHostname(agentCE);
            int agentPort = BuildConfigurationHelper.getPortAsInt(agentCE);
            // The override credentials are used as given unless both are null; only then are the
            // configured user id and the stored password used.
            String agentUserId = overrideUserid;
            String agentPassword = overridePassword;
            if ((overrideUserid == null) && (overridePassword == null)) {
                agentUserId = BuildConfigurationHelper.getUserid(agentCE);
                agentPassword = getAgentPassword(buildEngine, agentCE);
            }
            boolean agentIsSecure = BuildConfigurationHelper.isSecure(agentCE);
            String agentSecureConnectProtocol = BuildConfigurationHelper
                    .getSecureConnectProtocol(agentCE);

            // Returns OK only if every block succeeded; connection failures and exceptions other
            // than cancellation become ERROR and are not thrown.
            buildStatus = sendCmdBlocks(agentHostName, agentPort, agentUserId, agentPassword,
                    agentIsSecure, agentSecureConnectProtocol, buildCmdBlocks, buildProperties,
                    buildLogFile, buildLogWriter, buildResult);

            // Closing and nulling the writer makes finally skip its own publish, because
            // completeBuild publishes the final log, deletes the file and completes the result.
            buildLogWriter.close();
            buildLogWriter = null;

            completeBuild(buildResultHandle, buildStatus, buildLogFile);

        } catch (OperationCanceledException e2) {
            // Cancellation comes from an abandoned or deleted result; a line is logged and the
            // result is left as it is. Finally still publishes the log if the writer is open.
            printToBuildLog(
                    NLS.bind(Messages
                            .getServerString("BuildAgentRequestService.19"), //$NON-NLS-1$
                            buildLabel), buildLogWriter);
            // Don't do completion handling
            return;
        } catch (Exception e) {
            // Any other failure records the stack trace in the log and as an error contribution,
            // and completes the result with ERROR through handleException.
            buildStatus = BuildStatus.ERROR;
            handleException(e, buildRequest, true, buildLogWriter);
            return;
        } finally {
            // Not-necessary paths close the writer and delete the file; nothing is published.
            if (buildCompletedAsNotNecessary) {
                closeAndDeleteLog(buildLogWriter, buildLogFile);
            } else {
                // checkError reports an earlier write failure on the writer; in that case the log
                // is not published.
                if ((buildLogFile != null) && (buildLogWriter != null)
                        && (buildRequest != null)
                        && (!buildLogWriter.checkError())) {
                    buildLogWriter.close();
                    buildLogWriter = null;
                    publishLog(buildResultHandle, buildStatus, buildLogFile);
                }
                // The repeat completion after handleException has no effect, because
                // makeBuildComplete skips results that are already COMPLETED or INCOMPLETE.
                if ((BuildStatus.ERROR == buildStatus) || noCommandsToRun) {
                    try {
                        makeBuildComplete(buildRequest.getBuildResult(),
                                buildStatus);
                        if (buildLogFile != null) {
                            buildLogFile.delete();
                            buildLogWriter = null;
                        }
                    } catch (Exception ex) {
                        handleException(ex, buildRequest, true, buildLogWriter);
                    }
                }
            }
            // Stops the registry started by initializeBuildAgentParticipants, on every path out of
            // runBuild.
            participantRegistry.stop();
        }
    }

    /**
     * Returns the Build Agent's password in encrypted form.
     *
     * @param buildEngine
     * @param agentCE
     * @return the encrypted Build Agent password, or null if none is set.
     * @throws Exception
     */
    private String getAgentPassword(IBuildEngine buildEngine, IBuildConfigurationElement agentCE)
            throws Exception {
        // The password is read in plain form from the configuration element first.
        String password = BuildConfigurationHelper.getUnobfuscatedPassword(agentCE);
        // When the stored password is a placeholder, the real value is taken from the build
        // service secret stored under the agent password key. If no secret exists, the placeholder
        // is kept.
        if (PasswordHelper.isDummyPassword(password)) {
            String secretPassword = getBuildService().getSecret(buildEngine,
                    "com.ibm.rational.buildforge.buildagent.password"); //$NON-NLS-1$
            if (secretPassword != null) {
                password = secretPassword;
            }
        }
        if (password != null) {
            // The password is returned encrypted. collectBuildAgentProperties decrypts it for
            // agentAuth, while runBuild passes it on encrypted. A null password stays null.
            password = ObfuscationHelper.encryptString(password);
        }
        return password;
    }

    private void completeBuild(IBuildResultHandle buildResultHandle,
            BuildStatus buildStatus, File logFile) throws TeamRepositoryException,
            TeamServiceRegistryException {
        // Publishing must come first, because storeContent reads the file that is deleted next.
        publishLog(buildResultHandle, buildStatus, logFile);
        // A failed delete is logged with a new RuntimeException so the log shows where it
        // happened; completion still goes ahead.
        if (!logFile.delete()) {
            getLog()
                    .error(
                            Messages.getServerString("BuildAgentRequestService.1") //$NON-NLS-1$
                                    + logFile.getAbsolutePath(),
                            new RuntimeException());
        }
        // Marks the result complete with the given status and notifies participants, unless it is
        // already COMPLETED or INCOMPLETE.
        makeBuildComplete(buildResultHandle, buildStatus);
    }

    private void closeAndDeleteLog(PrintWriter buildLogWriter, File buildLogFile) {
        // A null writer means nothing was opened or the log was already closed, and in that case
        // the file is left alone.
        if (buildLogWriter != null) {
            buildLogWriter.close();
            buildLogWriter = null;
            buildLogFile.delete();
            buildLogFile = null;
        }
    }

    private String getTempDirectory() {
        // Ensures the directory ends with the separator before a file name is appended, for
        // example "/tmp" becomes "/tmp/". A missing property gives "", so the log path is relative
        // to the working directory.
        String tmpDir = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        if (tmpDir != null) {
            String fileSep = System.getProperty("file.separator"); //$NON-NLS-1$
            if ((fileSep != null) && ((!tmpDir.endsWith(fileSep)))) {
                tmpDir += fileSep;
            }
        } else {
            tmpDir = ""; //$NON-NLS-1$
        }
        return tmpDir;
    }

    private BuildStatus sendCmdBlocks(String agentHostName, int agentPort,
            String agentUserId, String agentPassword, boolean agentIsSecure,
            String agentSecureConnectProtocol,
            List<BuildAgentCmdBlock> buildCmdBlocks,
            Map<String, String> buildProperties, File logFile, PrintWriter logWriter, IBuildResultHandle buildResultHandle)
            throws TeamRepositoryException {
        /**
         * Connect to agent and send the commands.
         */
        if (agentHostName == null) {
            // Without a host the call throws before any connection is made; runBuild's generic
            // catch turns this into an ERROR result.
            throw new IllegalArgumentException(
                    Messages.getServerString("BuildAgentRequestService.6")); //$NON-NLS-1$
        }

        BuildStatus buildStatus = BuildStatus.OK;
        AgentSocketClient agentSocketClient = new AgentSocketClient(
                agentHostName, agentPort, "7.1.0", agentIsSecure, agentSecureConnectProtocol, //$NON-NLS-1$
                getLog());
        // The repository setting is validated first; an unparseable or out-of-range value is
        // replaced by "".
        agentSocketClient.setDefaultFilePermission(getDefaultFilePermission());

        try {
            // The default of 300 is replaced by the readTimeout build property when it parses as
            // an integer. For example, "600" gives 600, while "abc" keeps 300.
            int readTimeout = 300;
            if (buildProperties.containsKey("readTimeout")) { //$NON-NLS-1$
                try {
                    readTimeout = Integer.valueOf(buildProperties.get("readTimeout")).intValue(); //$NON-NLS-1$
                } catch (NumberFormatException e) {
                    // If not a valid timeout value, ignore. Default value was
                    // already supplied above.
                }
            }

            boolean setPropertiesOneTime = false;
            // Only the presence of the singletonPropertiesSet property matters, whatever its
            // value: when it is present, properties go only with the first block.
            if (buildProperties.containsKey("com.ibm.rational.buildforge.buildagent.singletonPropertiesSet")) { //$NON-NLS-1$
                setPropertiesOneTime = true;
            }

            StringBuffer msg = new StringBuffer();
            // On a failed connection or version check, msg holds the reason; it is written to the
            // log and the status becomes ERROR with no block sent.
            if (agentSocketClient.connectWithVersionCheck(msg, readTimeout)) {

                // Track the build
                trackBuild(buildResultHandle, agentSocketClient);

                for (int i = 0; i < buildCmdBlocks.size(); i++) {
                    BuildAgentCmdBlock buildCmdBlock = buildCmdBlocks.get(i);

                    /* Has the build been abandoned? */
                    checkAbandonedOrDeleted(buildResultHandle);

                    /*
                     * Collect activity if build agent supports it.
                     */
                    if (buildCmdBlock.getActivity() != null) {
                        // Blocks that name an activity start it on the result. Failures to start
                        // it are ignored or only logged inside startActivity.
                        startActivity(buildResultHandle, buildCmdBlock
                                .getActivity());
                    }

                    // Adjust the read time-out value if one was set overriding
                    // the global property value.
                    int timeout = getTimeout(buildCmdBlock, readTimeout);
                    // A block's own positive timeout overrides the global value. For example,
                    // "120" gives 120, while "0", "-5" or "x" fall back to readTimeout.
                    agentSocketClient.setTimeOut(timeout);

                    List<String> response = new ArrayList<String>();
                    // Block 0 always receives the property map. Later blocks receive null only
                    // when the singleton flag is set, and the full map otherwise.
                    boolean execOk = agentSocketClient
                            .execBlock(
                                    response,
                                    agentUserId,
                                    agentPassword,
                                    buildCmdBlock,
                                    i > 0 && setPropertiesOneTime ? null
                                            : buildProperties);
                    // The raw agent response is passed through the protocol handler before its
                    // lines are written to the build log.
                    response = AgentProtocolHandler
                            .ProcessProtocol(response);
                    printToBuildLog(response, logWriter);

                    // An abandoned build is detected at the start of the next
                    // iteration
                    if (!execOk && !isAbandonedOrDeleted(buildResultHandle)) {
                        // A failed block ends the loop with ERROR unless the result was abandoned
                        // or deleted meanwhile. In that case the loop continues and the next
                        // iteration's check throws OperationCanceledException.
                        buildStatus = BuildStatus.ERROR;
                        break;
                    }
                }
            } else {
                buildStatus = BuildStatus.ERROR;
                printToBuildLog(msg.toString(), logWriter);
            }
        } catch (OperationCanceledException e) {
            // Cancellation is rethrown so that runBuild skips completion; the finally block still
            // untracks the build and disconnects.
            throw e;
        } catch (Exception e) {
            // Other failures do not propagate: the exception text goes to the build log and ERROR
            // is returned.
            buildStatus = BuildStatus.ERROR;
            printToBuildLog(e.toString(), logWriter);
        } finally {
            // Untracking and disconnecting happen on every path; a disconnect IOException is only
            // logged, so the computed status is still returned.
            stopTracking(buildResultHandle);
            try {
                agentSocketClient.disconnect();
            } catch (IOException e) {
                getLog().error(e.getMessage(), e);
            }
        }
        return buildStatus;
    }

    private boolean isAbandonedOrDeleted(IBuildResultHandle buildResultHandle)
            throws TeamRepositoryException {
        try {
            // A full fetch decides the outcome. INCOMPLETE means abandoned, and a missing item
            // counts the same; every other state returns false.
            IBuildResult buildResult = (IBuildResult) getItemService()
                    .fetchItem(buildResultHandle, IBuildResult.PROPERTIES_COMPLETE);
            if (buildResult.getState() == BuildState.INCOMPLETE) {
                return true;
            }
            return false;
        } catch (ItemNotFoundException e) {
            return true;
        }
    }

    /**
     * Add build to list of tracked builds.
     * 
     * @param buildResultHandle
     * @param client
     */
    private void trackBuild(IBuildResultHandle buildResultHandle,
            AgentSocketClient client) {
        // Called only after the agent connection succeeds; a second put for the same handle
        // replaces the earlier client.
        synchronized (fTrackedBuilds) {
            fTrackedBuilds.put(buildResultHandle, client);
        }
    }

    /**
     * Remove build from list of tracked builds.
     * 
     * @param buildResultHandle
     */
    private void stopTracking(IBuildResultHandle buildResultHandle) {
        // Called from the sendCmdBlocks finally block and by checkTrackedBuilds; removing an
        // absent key does nothing.
        synchronized (fTrackedBuilds) {
            fTrackedBuilds.remove(buildResultHandle);
        }
    }

    private String getDefaultFilePermission() {

        // An invalid repository value is turned into "", the same as no setting.
        String permission = getStringConfigProperty(DEFAULT_FILE_PERMISSION_PROPERTY);
        if (!validPermission(permission)) {
            permission = ""; //$NON-NLS-1$
        }

        return permission;
    }

    /**
     * Validate that a permission mask is a valid value.
     * 
     * @param permission
     *            to be validated
     * @return true if permission is valid.
     */
    private boolean validPermission(String permission) {
        // A null or blank setting counts as valid and is returned unchanged.
        if ((permission == null)
                || ((permission != null) && (permission.trim().length() == 0))) {
            return true;
        }
        boolean valid = true;
        try {
            // The value is parsed as octal. "755" gives 493 and "7777" gives 4095, the largest
            // accepted value; "-1" is accepted too. "10000" gives 4096 and is rejected, and "8"
            // fails to parse.
            int value = java.lang.Integer.parseInt(permission, 8);
            if (!(value == -1 || (value >= 0 && value <= 4095))) {
                valid = false;
            }
        } catch (NumberFormatException e) {
            // We log a message noting invalid setting, using English.
            valid = false;
        }
        // Invalid values are only reported at debug level; the caller then falls back to "".
        if (!valid) {
            getLog().debug(
                    NLS.bind("Invalid {0} setting {1}", //$NON-NLS-1$
                            DEFAULT_FILE_PERMISSION_PROPERTY,
                            new Object[] { permission }));
        }
        return valid;

    }

    private int getTimeout(BuildAgentCmdBlock buildCmdBlock, int defaultTimeout) {
        // A null block timeout, a non-numeric one, or one at or below zero all yield the default.
        if (buildCmdBlock.getTimeOut() != null) {
            try {
                int timeout = Integer.parseInt(buildCmdBlock.getTimeOut());
                if (timeout <= 0) {
                    timeout = defaultTimeout;
                }
                return timeout;
            } catch (NumberFormatException e) {
                // ignore and fall through to return default
            }
        }
        return defaultTimeout;
    }

    private void validateBuilder(IBuildRequest buildRequest)
            throws TeamBuildException {
        boolean foundBuilder = false;

        // The search stops at the first configuration element whose phase is BUILD; without one
        // the definition cannot be built by the agent.
        for (Object obj : buildRequest.getBuildDefinitionInstance()
                .getConfigurationElements()) {
            IBuildConfigurationElement buildConfigurationElement = (IBuildConfigurationElement) obj;
            BuildPhase buildPhase = buildConfigurationElement.getBuildPhase();
            if (buildPhase.equals(BuildPhase.BUILD)) {
                foundBuilder = true;
                break;
            }
        }

        if (!foundBuilder) {
            throw new TeamBuildException(
                    NLS
                            .bind(
                                    Messages.getServerString("BuildAgentRequestService.7"), buildRequest.getBuildDefinitionInstance().getBuildDefinitionId())); //$NON-NLS-1$
        }

    }

    /**
     * Collects all build defined properties as name-value pairs.
     * <p>
     * Properties of the Build Engine and of the build definition are
     * included.
     *
     * @param buildRequest
     *            the build request
     * @param buildEngine
     *            engine that will perform the build
     * @param repositoryItemService
     *            service used to fetch the requesting contributor
     * @throws TeamRepositoryException
     */
    private Map<String, String> collectBuildProperties(
            IBuildRequest buildRequest, IBuildEngine buildEngine,
            IRepositoryItemService repositoryItemService)
            throws TeamRepositoryException {

        // A fresh map on each call, so changes made during substitution do not leak between
        // builds.
        Map<String, String> properties = new HashMap<String, String>();

        IBuildResultHandle buildResultHandle = buildRequest.getBuildResult();

        // The fixed identifiers are put first. Engine properties, then definition properties,
        // overwrite them on a name clash, so a definition value wins over an engine value.
        properties.put("buildResultUUID", //$NON-NLS-1$
                buildResultHandle.getItemId().getUuidValue());
        properties.put("engineUUID", buildEngine //$NON-NLS-1$
                .getItemId().getUuidValue());
        properties.put("requestUUID", buildRequest //$NON-NLS-1$
                .getItemId().getUuidValue());

        properties.put("buildDefinitionId", //$NON-NLS-1$
                buildRequest.getBuildDefinitionInstance()
                        .getBuildDefinitionId());
        properties.put("repositoryAddress", //$NON-NLS-1$
                getRepositoryURL());
        properties.put("buildEngineId", buildEngine //$NON-NLS-1$
                .getId());

        // Property for the host name of a build agent
        IBuildConfigurationElement buildAgentConfigurationElement = buildEngine
                .getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
        // buildEngineHostName is set only when both the agent element and its hostname property
        // exist.
        if (buildAgentConfigurationElement != null) {
            IConfigurationProperty buildAgentHostNameProperty = buildAgentConfigurationElement
                    .getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname"); //$NON-NLS-1$
            if (buildAgentHostNameProperty != null) {
                properties
                        .put(
                                "buildEngineHostName", //$NON-NLS-1$
                                buildAgentHostNameProperty.getValue());
            }
        }

        // Identify the requester
        try {
            // The requester's user id is optional: a missing or unreadable contributor just leaves
            // buildRequesterUserId out.
            IContributor requestInitiator = (IContributor) repositoryItemService
                    .fetchItem(buildRequest.getInitiatingContributor(),
                            new String[] { IContributor.USERID_PROPERTY });
            properties.put("buildRequesterUserId", //$NON-NLS-1$
                    requestInitiator.getUserId());
        } catch (ItemNotFoundException e) {
            // That's okay.
        } catch (PermissionDeniedException e) {
            // That's okay.
        }

        // Check if this is a personal build request
        if (isPersonalBuild(buildResultHandle)) {
            // personalBuild is added only when true; otherwise the key is absent rather than
            // "false".
            properties.put("personalBuild", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Add build engine properties
        for (Object obj : buildEngine.getProperties()) {
            // Engine properties are added before definition properties, so a definition property
            // of the same name replaces the engine one.
            IBuildProperty property = (IBuildProperty) obj;
            properties.put(property.getName(), property.getValue());
        }

        // Add definition properties
        for (Object obj : buildRequest.getBuildDefinitionInstance()
                .getProperties()) {
            // Definition properties from the request's instance come last in this map.
            IBuildProperty property = (IBuildProperty) obj;
            properties.put(property.getName(), property.getValue());
        }

        return properties;
    }

    /**
     * Collects all build agent properties as name-value pairs.
     * 
     * @param buildEngine
     * @param logWriter
     *            build log, may be null
     * @return the properties reported by the agent
     * @throws Exception
     */
    @SuppressWarnings("nls")
    private Map<String, String> collectBuildAgentProperties(IBuildEngine buildEngine, PrintWriter logWriter)
            throws Exception {
        // Empty when the agent cannot be reached or refuses authentication; runBuild then proceeds
        // with engine and definition properties only.
        Map<String, String> properties = new HashMap<String, String>();
        AgentSocketClient agentSocketClient = null;

        // Verify the Build Agent is configured
        IBuildConfigurationElement agentCE = buildEngine
                .getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
        // Repeated here because notifyBuildParticipantsOfCompletion calls this method directly
        // with an engine fetched from the request.
        if (agentCE == null) {
            throw new IllegalArgumentException(
                    NLS
                            .bind("Build engine \"{0}\" is missing the required Build Agent configuration.", //$NON-NLS-1$
                                    buildEngine.getId()));
        }

        // The connection opened here is used only for discovery and is always disconnected in the
        // finally block; exceptions from connecting or reading still propagate to the caller.
        try {
            // Obtain Build Agent configuration properties
            String agentHostName = BuildConfigurationHelper
                    .getHostname(agentCE);
            int agentPort = BuildConfigurationHelper.getPortAsInt(agentCE);
            String agentUserId = BuildConfigurationHelper.getUserid(agentCE);
            String agentPassword = getAgentPassword(buildEngine, agentCE);
            boolean agentIsSecure = BuildConfigurationHelper.isSecure(agentCE);
            String agentSecureConnectProtocol = BuildConfigurationHelper
                    .getSecureConnectProtocol(agentCE);

            agentSocketClient = new AgentSocketClient(agentHostName, agentPort, "7.1.0", agentIsSecure, agentSecureConnectProtocol, //$NON-NLS-1$
                    getLog());
            // Fixed read timeout for discovery; the readTimeout build property is not consulted
            // here.
            int readTimeout = 300;

            // Connect to agent
            StringBuffer msg = new StringBuffer();
            // If the connection or version check fails, the method returns the empty map without
            // writing to the log.
            if (agentSocketClient.connectWithVersionCheck(msg, readTimeout)) {

                // Authenticate
			    List<String> response = new ArrayList<String>();

                String platform = null;
                // agentAuth receives the decrypted password. getEnvVars and readPropertyFile below
                // are passed the encrypted string returned by getAgentPassword.
                boolean authenticated = agentSocketClient.agentAuth(response, agentUserId, ObfuscationHelper.decryptString(agentPassword), msg);
                // The platform is parsed only after successful authentication; a null platform
                // skips all further requests.
                if (authenticated) {

                    // Determine the platform
                	platform = AgentProtocolHandler.getPlatformInResponse(response);
                }

                if (platform != null) {

                    // Obtain environmental properties
                    response.clear();
                    Properties envProperties = agentSocketClient.getEnvVars(
                            response, platform, agentUserId, agentPassword);
                    if (AgentProtocolHandler.checkResultInResponse(response)) {

                        // These static fields are overwritten by every successful call, so they
                        // hold the last agent's reply for all instances. parseBoolean gives false
                        // when _INCLUDE_ENVIRONMENT is absent or not "true" in any letter case.
                        ENV_INCLUDE_ENVIRONMENT = Boolean
                                .parseBoolean(envProperties
                                        .getProperty("_INCLUDE_ENVIRONMENT")); //$NON-NLS-1$
                        ENV_PROPERTY_FILE = envProperties
                                .getProperty("_PROPERTY_FILE"); //$NON-NLS-1$

                        if (ENV_INCLUDE_ENVIRONMENT) {
                            // Every returned entry, including the two control entries read above,
                            // is stored under the team.env. prefix; for example PATH becomes
                            // team.env.PATH.
                            for (Object key : envProperties.keySet()) {
                                String propertyName = ENVIRONMENT_PROPERTY_NAME_PREFIX + (String) key;
                                String propertyValue = envProperties
                                        .getProperty((String) key);
                                properties.put(propertyName, propertyValue);
                            }
                        }

                        if (ENV_PROPERTY_FILE != null) {

                            // Obtain build properties
                            response.clear();
                            // Entries from the agent's property file are stored without a prefix,
                            // so runBuild lets them replace engine and definition properties of
                            // the same name.
                            Properties fileProperties = agentSocketClient
                                    .readPropertyFile(response, platform,
                                            ENV_PROPERTY_FILE, agentUserId, agentPassword);
                            if (AgentProtocolHandler.checkResultInResponse(response)) {
                                for (Object key : fileProperties.keySet()) {
                                    String propertyName = (String) key;
                                    String propertyValue = fileProperties.getProperty((String) key);
                                    properties.put(propertyName, propertyValue);
                                }
                            } else if (logWriter != null) {
                                response = AgentProtocolHandler.ProcessProtocol(response);
                				printToBuildLog(response, logWriter);
                            }

                        }
                    } else if (logWriter != null) {
                        response = AgentProtocolHandler.ProcessProtocol(response);
                        printToBuildLog(response, logWriter);
                    }
                }
            }
        } finally {
            if (agentSocketClient != null) {
                agentSocketClient.disconnect();
            }
        }
        return properties;
    }

    private void validateProperties(Map<String, String> buildProperties) {
        // Every key is checked, including those reported by the agent, before any substitution.
        for (String name : buildProperties.keySet()) {

            if (name.equals("")) { //$NON-NLS-1$
                throw new IllegalArgumentException(
                        "Build property name is missing."); //$NON-NLS-1$
            }
            // \s matches any whitespace character, so "my prop" and "tab\tname" both throw.
            Pattern p = Pattern.compile("\\s"); //$NON-NLS-1$
            Matcher m = p.matcher(name);
            if (m.find()) {
                throw new IllegalArgumentException(
                        NLS
                                .bind(
                                        "Build property name \"{0}\" contains whitespace.", //$NON-NLS-1$
                                        name));
            }
        }
    }

    private String getLabelPrefix(IBuildRequest buildRequest) {

        // The prefix is read from the definition properties only, so a buildLabelPrefix that comes
        // from the engine or the agent is not used; the first match wins.
        for (Object obj : buildRequest.getBuildDefinitionInstance()
                .getProperties()) {

            IBuildProperty property = (IBuildProperty) obj;
            if (property.getName().equals("buildLabelPrefix")) { //$NON-NLS-1$
                return property.getValue();
            }
        }
        // No prefix gives "", leaving the label as the generated suffix alone.
        return ""; //$NON-NLS-1$
    }

    protected boolean isPersonalBuild(IBuildResultHandle buildResultHandle)
            throws TeamRepositoryException {
        // Only the personal-build flag and build-request properties are fetched.
        IBuildResult buildResult = (IBuildResult) getItemService()
                .fetchItem(
                        buildResultHandle,
                        new String[] {
                                IBuildResult.PROPERTY_PERSONAL_BUILD,
                                IBuildResult.PROPERTY_BUILD_REQUESTS });
        return (buildResult.isPersonalBuild());
    }

    /**
     * Synchronized on this service, so writes made through these methods by concurrent callers do
     * not interleave.
     */
    protected synchronized void printToBuildLog(String message,
            PrintWriter logWriter) {
        logWriter.println(message);
    }

    /**
     * Each message is written as its own line; the whole list is written under one lock so it
     * stays contiguous.
     */
    protected synchronized void printToBuildLog(List<String> messages,
            PrintWriter logWriter) {

        for (String message : messages) {

            logWriter.println(message);
        }
    }

    protected void handleException(Throwable throwable, IBuildResult buildResult,
            boolean completeBuild, PrintWriter buildLogWriter) {
        // Nothing escapes this method: a failure while reporting is itself logged, so it is safe
        // to call from catch and finally blocks.
        try {
            getLog().error(throwable.getMessage(), throwable);
            if (buildLogWriter != null) {
                // The stack trace goes into the build log only when a writer is still open.
                throwable.printStackTrace(buildLogWriter);
            }
            // With a result, the trace is also stored as an error contribution and, if
            // completeBuild is set, the result is completed with ERROR.
            if (buildResult != null) {
                logErrorToBuildResult(throwable, buildResult, completeBuild);
            }
        } catch (Exception e) {
            // This is bad...
            getLog().error(e.getMessage(), e);
        }
    }

    protected void handleException(Throwable throwable,
            IBuildRequest buildRequest, boolean completeBuild,
            PrintWriter buildLogWriter) {
        try {
            IBuildResult buildResult = null;
            // With a null request the result stays null, and only the server log and build log
            // receive the error.
            if (buildRequest != null) {
                buildResult = (IBuildResult) getItemService().fetchItem(
                        buildRequest.getBuildResult(),
                        IBuildResult.PROPERTIES_COMPLETE);
            }
            handleException(throwable, buildResult, completeBuild,
                    buildLogWriter);
        } catch (Exception e) {
            // This is bad...
            getLog().error(e.getMessage(), e);
        }
    }

    /**
     * Replace the build log contribution found on the result item with a
     * contribution referencing the given output file.
     */
    private void publishLog(IBuildResultHandle resultHandle,
            BuildStatus status, File log) {
        try {
            // Any earlier contribution labeled "Build Agent Service Log" is deleted first, so each
            // publish replaces the previous one instead of adding another.
            IBuildResultContribution toDelete = findLogContribution(resultHandle);

            if (toDelete != null) {
                getBuildService()
                        .deleteBuildResultContributionsWithoutProcess(
                                resultHandle,
                                new IBuildResultContribution[] { toDelete });
            }

            IBuildResultContribution contribution = BuildItemFactory
                    .createBuildResultContribution();
            contribution.setExtendedContributionTypeId(IBuildResultContribution.LOG_EXTENDED_CONTRIBUTION_ID);
            contribution.setLabel("Build Agent Service Log"); //$NON-NLS-1$ 
            contribution.setStatus(status);

            contribution.setExtendedContributionProperty(
                    IBuildResultContribution.PROPERTY_NAME_FILE_NAME, log
                            .getName());
            contribution.setExtendedContributionProperty(
                    IBuildResultContribution.PROPERTY_NAME_FILE_PATH, log
                            .getAbsolutePath());
            // The whole file is read and stored as UTF-8 text content; the writer must have
            // flushed or closed for the copy to be current.
            contribution.setExtendedContributionData(storeContent(log));
            contribution.setImpactsPrimaryResult(true);

            getBuildService()
                    .addBuildResultContributionsWithoutProcess(resultHandle,
                            new IBuildResultContribution[] { contribution },
                            IBuildResult.PROPERTIES_COMPLETE);

        } catch (Exception e) {
            // Failures to publish the log are only logged.
            getLog().error(e.getMessage(), e);
        }
    }

    private IBuildResultContribution findLogContribution(
            IBuildResultHandle resultHandle) throws TeamRepositoryException {
        // Only log-type contributions are fetched, and the label picks the first one created by
        // this service.
        IBuildResultContribution[] contributions = getBuildService()
                .getBuildResultContributions(
                        resultHandle,
                        new String[] { IBuildResultContribution.LOG_EXTENDED_CONTRIBUTION_ID });
        for (IBuildResultContribution contribution : contributions) {
            if (null != contribution) {
                if (contribution.getLabel().equals(
                        "Build Agent Service Log")) { //$NON-NLS-1$
                    return contribution;
                }
            }
        }
        return null;
    }

    private void logErrorToBuildResult(Throwable t, IBuildResult result,
            boolean completeBuild) throws IOException,
            TeamRepositoryException, TeamServiceRegistryException {

        // With either argument null nothing is recorded and no completion happens.
        if (t != null && result != null) {
            IBuildResultContribution logs = BuildItemFactory
                    .createBuildResultContribution();
            logs.setExtendedContributionTypeId(IBuildResultContribution.LOG_EXTENDED_CONTRIBUTION_ID);
            String fileName = Messages.getServerString("BuildAgentRequestService.8"); //$NON-NLS-1$
            logs.setLabel(fileName);
            logs.setExtendedContributionProperty(
                    IBuildResultContribution.PROPERTY_NAME_FILE_NAME, fileName);
            // The stack trace is stored as plain text and attached as a separate ERROR log
            // contribution beside the service log.
            IContent content = storeTextContent(printStackAsString(t));
            logs.setExtendedContributionData(content);
            logs.setImpactsPrimaryResult(true);
            logs.setStatus(BuildStatus.ERROR);

            getBuildService()
                    .addBuildResultContributionsWithoutProcess(result,
                            new IBuildResultContribution[] { logs },
                            IBuildResult.PROPERTIES_COMPLETE);

            // runBuild passes true on every call, so recording an error also completes the result
            // as ERROR.
            if (completeBuild) {
                makeBuildComplete(result, BuildStatus.ERROR);
            }
        }
    }

    private void makeBuildComplete(IBuildResultHandle resultHandle,
            BuildStatus buildStatus) throws TeamRepositoryException, TeamServiceRegistryException {
        IBuildResult result = (IBuildResult) getItemService().fetchItem(
                resultHandle, IBuildResult.PROPERTIES_COMPLETE);
        // A result that was never started is first started through its first build request so it
        // can be completed; without requests it stays as it is.
        if (result.getState() == BuildState.NOT_STARTED) {
            IBuildRequestHandle requestHandle = null;
            if (!result.getBuildRequests().isEmpty()) {
                requestHandle = (IBuildRequestHandle) result.getBuildRequests()
                        .get(0);
            }
            if (requestHandle != null) {
                IItem[] newItems = getRequestService()
                        .startBuildWithoutProcess(requestHandle,
                                IBuildResult.PROPERTIES_COMPLETE, null);
                result = (IBuildResult) newItems[0];
            }
        }

        // INCOMPLETE (abandoned) and already COMPLETED results are left unchanged, which makes
        // repeated calls harmless; only the others are completed and participants notified.
        if (result.getState() != BuildState.INCOMPLETE) {
            if (result.getState() != BuildState.COMPLETED) {
                getRequestService().makeBuildCompleteWithoutProcess(result,
                        false, buildStatus, IBuildResult.PROPERTIES_COMPLETE);
                notifyBuildParticipantsOfCompletion(result);
            }
        }
    }

    private void notifyBuildParticipantsOfCompletion(IBuildResult result)
            throws TeamRepositoryException, TeamServiceRegistryException {
        // A fresh registry is used for notification, independent of the one runBuild created, and
        // stopped at the end.
        BuildAgentParticipantRegistry participantRegistry = new BuildAgentParticipantRegistry();
        participantRegistry.start();
        List<IBuildAgentParticipant> buildAgentParticipants = participantRegistry
                .getBuildAgentParticipants();

        IRepositoryItemService itemService = getItemService();
        // The first build request identifies the request whose definition decides which
        // participants are notified.
        IBuildRequestHandle requestHandle = (IBuildRequestHandle) result
                .getBuildRequests().get(0);
        IBuildRequest request = (IBuildRequest) itemService.fetchItem(
                requestHandle, IBuildRequest.PROPERTIES_COMPLETE);
        request = (IBuildRequest) request.getWorkingCopy();

        String participantRunAsUserId = null;
        IBuildEngineHandle buildEngineHandle = request.getHandler();
        // Without a handler engine, the run-as user stays null and participants run as the
        // handling contributor.
        if (buildEngineHandle != null) {
            IBuildEngine buildEngine = (IBuildEngine) itemService.fetchItem(
                    buildEngineHandle, IRepositoryItemService.COMPLETE);
            Map<String, String> buildProperties = collectBuildProperties(request, buildEngine, itemService);
            try {
                // Agent connection failures are printed and ignored here, so notification still
                // happens with engine and definition properties only.
                buildProperties.putAll(collectBuildAgentProperties(buildEngine, null));
            } catch(Exception e) { // Just ignore if the agent connection fails
                e.printStackTrace();
            }
            // Passing a null writer makes substitution run without logging, since no build log is
            // open at this point.
            performPropertyVariableSubstitutions(request, buildProperties, null);
            participantRunAsUserId = buildProperties.get(PARTICIPANT_RUN_AS_USER_ID_PROPERTY);
        }

        // Notification follows the same phase order as command generation.
        invokeBuildParticipantsOnCompletion(request, buildAgentParticipants,
                BuildPhase.PRE_BUILD, result, participantRunAsUserId);

        invokeBuildParticipantsOnCompletion(request, buildAgentParticipants,
                BuildPhase.BUILD, result, participantRunAsUserId);

        invokeBuildParticipantsOnCompletion(request, buildAgentParticipants,
                BuildPhase.POST_BUILD, result, participantRunAsUserId);

        participantRegistry.stop();
    }

    private void invokeBuildParticipantsOnCompletion(IBuildRequest buildRequest,
            List<IBuildAgentParticipant> buildAgentParticipants,
            BuildPhase buildPhase, final IBuildResult result, String participantRunAsUserId)
            throws TeamRepositoryException {

        // The run-as contributor is resolved once per phase and shared by every participant
        // notified below.
        IContributorHandle participantRunAsContributorHandle = getParticipantRunAsContributorHandle(participantRunAsUserId, buildRequest);
        IImpersonationService impersonationService = getImpersonationService();
        List<IBuildAgentParticipant> participants = getParticipants(
                buildRequest, buildAgentParticipants, buildPhase);
        for (final IBuildAgentParticipant participant : participants) {

            try {
                // Each participant's buildCompleted runs as that contributor; the first failure is
                // wrapped and stops notification of the rest.
                impersonationService.runAs(participantRunAsContributorHandle,
                        new IImpersonationService.ImpersonationRunnable() {
                            public void run() throws Exception {
                                participant
                                        .buildCompleted((IBuildResultHandle) result
                                                .getItemHandle());
                            }
                        });
            } catch (ExecutionException e) {
                throw new TeamRepositoryException(e);
            }
        }
    }

    private List<IBuildAgentParticipant> getParticipants(
            IBuildRequest buildRequest,
            List<IBuildAgentParticipant> buildAgentParticipants,
            BuildPhase buildPhase) {

        // Participants are collected in the order of the definition's configuration elements, not
        // the registry order.
        List<IBuildAgentParticipant> participants = new ArrayList<IBuildAgentParticipant>();
        List<?> configurationElements = buildRequest
                .getBuildDefinitionInstance().getConfigurationElements();
        for (Object object : configurationElements) {

            IBuildConfigurationElement configurationElement = (IBuildConfigurationElement) object;
            // Only elements of the requested phase are considered; a participant must match both
            // the element id and that phase.
            if (configurationElement.getBuildPhase().equals(buildPhase)) {

                boolean participantFound = false;
                for (IBuildAgentParticipant participant : buildAgentParticipants) {

                    if (participant.getConfigurationElementId().equals(
                            configurationElement.getElementId())
                            && (participant.getBuildPhase().equals(buildPhase))) {

                        participants.add(participant);
                        participantFound = true;
                    }
                }

                // Any element in the phase without a matching participant fails the call, except
                // the Build Agent element itself, which is handled by this service.
                if (!participantFound
                        && !configurationElement
                                .getElementId()
                                .equals(
                                        "com.ibm.rational.buildforge.buildagent")) { //$NON-NLS-1$
                    // Only the agent element itself may lack a participant.
                    throw new IllegalArgumentException(
                            Messages.getServerString("BuildAgentRequestService.11")); //$NON-NLS-1$
                }
            }
        }

        return participants;
    }

    private String printStackAsString(Throwable t) {
        // The stack trace is captured into a string for storage as a text contribution.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    private IContent storeTextContent(String text) throws IOException,
            TeamRepositoryException {
        // The text is encoded as UTF-8, matching the encoding declared when storing.
        byte[] data_bytes = text.getBytes("UTF-8"); //$NON-NLS-1$
        ByteArrayInputStream stream = new ByteArrayInputStream(data_bytes);
        HashCode contentHashCode = HashCode.createHashCode(stream);
        // The hash pass consumes the stream, so reset rewinds it to the start and the same bytes
        // are stored.
        stream.reset();
        return getContentService().storeContent3(
                "text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, stream, data_bytes.length, null, //$NON-NLS-1$ //$NON-NLS-2$
                contentHashCode);
    }

    private synchronized IContent storeContent(File log) throws IOException, TeamRepositoryException {
        // The file is read twice, once to hash and once to upload, each time through its own
        // stream that is closed in finally.
        FileInputStream fis = new FileInputStream(log);
        HashCode hash_code;
        try {
            hash_code = HashCode.createHashCode(fis);
        } finally {
            fis.close();
        }
        fis = new FileInputStream(log);
        IContent content;
        try {
            // The declared length is the file size at this moment, so the file must not grow
            // between hashing and storing.
            content = getContentService().storeContent3("text/plain", //$NON-NLS-1$
                    "UTF-8", //$NON-NLS-1$
                    LineDelimiter.LINE_DELIMITER_NONE, fis, log.length(), null,
                    hash_code);
        } finally {
            fis.close();
        }
        return content;
    }

    public void initializeBuildAgentParticipants(IBuildRequest request,
            IBuildEngine engine, String userId, PrintWriter logWriter,
            Map<String, String> properties, long buildStartTime,
            List<IBuildAgentParticipant> preBuildParticipants,
            List<IBuildAgentParticipant> buildParticipants,
            List<IBuildAgentParticipant> postBuildParticipants,
            List<IBuildAgentParticipant> buildAgentParticipants,
            BuildAgentParticipantRegistry participantRegistry)
            throws TeamServiceRegistryException {

        if (getLog().isDebugEnabled()) {
            getLog().debug("initializeBuildAgentParticipants enter"); //$NON-NLS-1$
        }

        // Clear old observers out
        preBuildParticipants.clear();
        // All four lists are cleared first, so repeated calls with the same lists do not
        // accumulate participants.
        buildParticipants.clear();
        postBuildParticipants.clear();
        buildAgentParticipants.clear();

        // Starting the registry loads the participants; runBuild stops it in its finally block.
        participantRegistry.start();
        buildAgentParticipants = participantRegistry
                .getBuildAgentParticipants();

        for (IBuildAgentParticipant participant : buildAgentParticipants) {

            // Each participant receives the same request, engine, log writer, merged property map,
            // handling user id and start time before being sorted by phase.
            participant.initialize(request, engine, logWriter, properties, userId,
                    buildStartTime);

            // Any phase other than PRE_BUILD and POST_BUILD is placed in the build list.
            switch (participant.getBuildPhase()) {
            case PRE_BUILD:
                preBuildParticipants.add(participant);
                break;
            case POST_BUILD:
                postBuildParticipants.add(participant);
                break;
            default:
                buildParticipants.add(participant);
            }
        }
    }

    public List<BuildAgentCmdBlock> invokeParticipants(IBuildRequest buildRequest,
            String participantRunAsUserId, List<IBuildAgentParticipant> preBuildParticipants,
            List<IBuildAgentParticipant> buildParticipants, List<IBuildAgentParticipant> postBuildParticipants)
            throws Exception {
        if (getLog().isDebugEnabled()) {
            getLog().debug("invokeParticipants enter"); //$NON-NLS-1$
        }
        // One list collects the blocks of every phase, so the blocks keep PRE_BUILD, BUILD,
        // POST_BUILD order as sent to the agent.
        final List<BuildAgentCmdBlock> buildCmdBlocks = new ArrayList<BuildAgentCmdBlock>();

        invokeBuildParticipants(buildRequest, BuildPhase.PRE_BUILD, buildCmdBlocks, participantRunAsUserId, preBuildParticipants);

        invokeBuildParticipants(buildRequest, BuildPhase.BUILD, buildCmdBlocks, participantRunAsUserId, buildParticipants);

        invokeBuildParticipants(buildRequest, BuildPhase.POST_BUILD, buildCmdBlocks, participantRunAsUserId, postBuildParticipants);

        return buildCmdBlocks;
    }

    private void invokeBuildParticipants(final IBuildRequest buildRequest,
            BuildPhase buildPhase, final List<BuildAgentCmdBlock> buildCmdBlocks, String participantRunAsUserId,
            List<IBuildAgentParticipant> participantList) throws Exception {

        IContributorHandle participantRunAsContributorHandle = getParticipantRunAsContributorHandle(participantRunAsUserId, buildRequest);
        IImpersonationService impersonationService = getImpersonationService();
        // Participants come back in the order of the definition's elements; an element without a
        // participant throws, except the agent element.
        List<IBuildAgentParticipant> participants = getParticipants(
                buildRequest, buildPhase, participantList);
        for (final IBuildAgentParticipant participant : participants) {

            try {
                impersonationService.runAs(participantRunAsContributorHandle,
                        new IImpersonationService.ImpersonationRunnable() {
                            public void run() throws Exception {
                                // generateCmds runs under impersonation, and its blocks are
                                // appended to the shared list.
                                buildCmdBlocks.addAll(participant.generateCmds());
                            }
                        });
                // Abandonment is checked after each participant, so a long generation stops at the
                // next participant boundary.
                checkAbandonedOrDeleted(buildRequest.getBuildResult());
            } catch (ExecutionException e) {
                // A cancellation thrown inside a participant is unwrapped into
                // OperationCanceledException; other failures are wrapped in
                // TeamRepositoryException.
                if (e.getCause() instanceof OperationCanceledException) {
                    throw new OperationCanceledException();
                }
                throw new TeamRepositoryException(e);
            }
        }
    }

    private void checkAbandonedOrDeleted(IBuildResultHandle buildResultHandle)
            throws TeamRepositoryException, OperationCanceledException {
        try {
            // Turns an abandoned or deleted result into OperationCanceledException, which runBuild
            // handles without completing the result.
            if (isAbandonedOrDeleted(buildResultHandle)) {
                throw new OperationCanceledException();
            }
        } catch (ItemNotFoundException e) {
            throw new OperationCanceledException();
        }
    }

    private List<IBuildAgentParticipant> getParticipants(
            IBuildRequest buildRequest, BuildPhase buildPhase,
            List<IBuildAgentParticipant> participantList) {

        List<IBuildAgentParticipant> participants = new ArrayList<IBuildAgentParticipant>();
        List<?> configurationElements = buildRequest.getBuildDefinitionInstance().getConfigurationElements();
        for (Object object : configurationElements) {

            IBuildConfigurationElement configurationElement = (IBuildConfigurationElement) object;
            if (configurationElement.getBuildPhase().equals(buildPhase)) {

                boolean participantFound = false;
                // The list is already split by phase, so a match on element id alone is enough
                // here.
                for (IBuildAgentParticipant participant : participantList) {

                    if (participant.getConfigurationElementId().equals(
                            configurationElement.getElementId())) {

                        participants.add(participant);
                        participantFound = true;
                    }
                }

                // As in the other overload, only the agent element may lack a participant; any
                // other element in this phase throws.
                if (!participantFound
                        && !configurationElement
                                .getElementId()
                                .equals(
                                        "com.ibm.rational.buildforge.buildagent")) { //$NON-NLS-1$
                    throw new IllegalArgumentException(
                            Messages.getServerString("BuildAgentRequestService.11")); //$NON-NLS-1$
                }
            }
        }
        return participants;
    }

    /**
     * Determines whether the build should be performed or not. For a
     * scheduled request the pre-build participants' shouldBuild methods are
     * invoked and the build is performed as soon as one of them reports that
     * it should be. Other requests are always built.
     * 
     * @param buildRequest
     *            the request being evaluated.
     * @param participantRunAsUserId
     *            the user identifier to run the participants as, may be null
     * @param preBuildParticipants
     *            the registered pre-build participants
     * @param buildLogWriter
     *            the build log
     * @return true if the build should be performed
     * @throws Exception
     */
    private boolean shouldBuild(IBuildRequest buildRequest,
            String participantRunAsUserId, List<IBuildAgentParticipant> preBuildParticipants,
            PrintWriter buildLogWriter) throws Exception {

        String message = Messages.getServerString("BuildAgentRequestService.12"); //$NON-NLS-1$
        // Each decision path writes one or two lines to the build log explaining why the build
        // runs or not.
        printToBuildLog(message, buildLogWriter);

        if (isScheduledRequest(buildRequest)) {

            List<IBuildAgentParticipant> participants = getParticipants(
                    buildRequest, BuildPhase.PRE_BUILD, preBuildParticipants);

            // If there are no registered pre-built operations, the default
            // response is to perform the
            // build.
            if (participants.isEmpty()) {
                message = Messages.getServerString("BuildAgentRequestService.13"); //$NON-NLS-1$
                printToBuildLog(message, buildLogWriter);
                return true;
            }

            IContributorHandle participantRunAsContributorHandle = getParticipantRunAsContributorHandle(participantRunAsUserId, buildRequest);
            IImpersonationService impersonationService = getImpersonationService();
            for (final IBuildAgentParticipant participant : participants) {

                // A one-element array lets the anonymous runnable hand its boolean back to this
                // method.
                final boolean[] shouldBuild = new boolean[1];
                try {
                    impersonationService.runAs(
                            participantRunAsContributorHandle,
                            new IImpersonationService.ImpersonationRunnable() {
                                public void run() throws Exception {
                                    shouldBuild[0] = participant.shouldBuild();
                                }
                            });
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof OperationCanceledException) {
                        throw new OperationCanceledException();
                    }
                    throw new TeamRepositoryException(e);
                }

                // The first participant that answers true ends the loop; later participants are
                // not asked.
                if (shouldBuild[0]) {
                    message = NLS.bind(
                            Messages.getServerString("BuildAgentRequestService.14"), participant.getConfigurationElementId()); //$NON-NLS-1$ 
                    printToBuildLog(message, buildLogWriter);
                    return true;
                }
            }

            message = Messages.getServerString("BuildAgentRequestService.15"); //$NON-NLS-1$
            printToBuildLog(message, buildLogWriter);
            return false;

        } else {

            message = Messages.getServerString("BuildAgentRequestService.16"); //$NON-NLS-1$
            printToBuildLog(message, buildLogWriter);

            return true;
        }
    }

    /**
     * Determine whether the supplied build request is a scheduled request,
     * i.e. whether its scheduledBuild definition property is "true".
     * 
     * @param buildRequest
     * @return true if request is a scheduled request, false otherwise.
     */
    private boolean isScheduledRequest(IBuildRequest buildRequest) {
        return (containsProperty(buildRequest, "scheduledBuild", "true")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Determine whether the supplied request contains a specific property
     * definition assignment.
     * 
     * @param request
     * @param name
     *            property name
     * @param value
     *            property value
     * @return true if the given name/value pair is found
     */
    private boolean containsProperty(IBuildRequest request, String name,
            String value) {
        // The request's definition property map is read; a missing map or property gives false.
        Map<?, ?> properties = request.getBuildDefinitionProperties();
        if (properties != null) {
            String propertyValue = (String) properties.get(name);
            // The comparison is exact, so "TRUE" or " true" does not count as scheduled.
            if ((propertyValue != null) && (propertyValue.equals(value))) {
                return true;
            }
        }
        return false;
    }

    private void completeNotNecessary(IBuildResultHandle resultHandle)
            throws TeamBuildStateException, TeamRepositoryException {
        // The result is completed with status OK and only required properties fetched back.
        getRequestService().makeBuildCompleteWithoutProcess(resultHandle, true,
                BuildStatus.OK, IBuildResult.PROPERTIES_REQUIRED);
    }

    /**
     * Performs any property variable substitutions. Substitutions are
     * performed on the build properties and on the configuration element
     * properties.
     * 
     * @param buildRequest
     *            the buildRequest in the transaction
     * @param buildProperties
     *            the build request properties
     * @param writer
     *            the build log, may be null
     */
    private void performPropertyVariableSubstitutions(
            IBuildRequest buildRequest, final Map<String, String> buildProperties,
            final PrintWriter writer) {

        // perform global repository substitutions
        List<String> substitutions = PropertyVariableHelper
                .substituteBuildPropertyVariables(buildProperties);

        // Values changed by repository-wide substitution are copied back into the request's
        // definition instance before the configuration element pass.
        updateRequestWithSubstitutedProperties(buildRequest, buildProperties);
        if (writer != null) {
            printToBuildLog(
                    Messages
                            .getServerString("BuildAgentRequestService.17"), //$NON-NLS-1$
                    writer);
            printToBuildLog(substitutions, writer);
        }

        // perform configuration element property substitutions
        substitutions = PropertyVariableHelper
                .substituteConfigurationElementPropertyVariables(buildRequest
                        .getBuildDefinitionInstance()
                        .getConfigurationElements(), buildProperties);

        // The configuration element pass uses the already substituted property map; its
        // substitutions are logged only when a writer exists.
        if (writer != null) {
            printToBuildLog(
                    Messages
                            .getServerString("BuildAgentRequestService.18"), //$NON-NLS-1$
                    writer);
            printToBuildLog(substitutions, writer);
        }
    }

    /**
     * Since the map of properties is a copy of properties, update the request
     * to reflect any changes made by property substitution.
     * 
     * @param buildRequest
     *            the build request
     * @param buildProperties
     *            the newly performed substitutions
     */
    private void updateRequestWithSubstitutedProperties(
            IBuildRequest buildRequest, Map<String, String> buildProperties) {
        // Only keys that already exist as definition properties are written back. Engine, agent
        // and computed keys such as buildResultUUID have no such property and stay only in the
        // map.
        IBuildDefinitionInstance definitionInstance = buildRequest
                .getBuildDefinitionInstance();
        for (Map.Entry<String, String> buildProperty : buildProperties
                .entrySet()) {
            IBuildProperty property = definitionInstance
                    .getProperty(buildProperty.getKey());
            if (property != null) {
                property.setValue(buildProperty.getValue());
            }
        }
    }

    /**
     * Returns a handle to the contributor to run as during build agent
     * processing.
     * 
     * @param userId
     *            repository identifier
     * @param buildRequest
     *            build request
     * @return contributor handle
     * @throws TeamRepositoryException
     */
    private IContributorHandle getParticipantRunAsContributorHandle(String userId, IBuildRequest buildRequest) throws TeamRepositoryException {
        // With no JAZZ_USER property the handling contributor is used.
        if (userId == null) {
            return buildRequest.getHandlingContributor();
        }
        // A user id that is not found also falls back to the handling contributor; for example, an
        // unknown id in JAZZ_USER leaves participants running as the claimer.
        IContributorHandle contributorHandle = getContributorService().fetchContributorByUserId(userId);
        if (contributorHandle == null) {
            return buildRequest.getHandlingContributor();
        }
        return contributorHandle;
    }

    /**
     * During a build, this method can be used to start an activity. In the case
     * where the server does not support build activities or no corresponding
     * activity can be found, the requested activity will not be started and
     * null will be returned.
     * 
     * @param buildResultHandle
     * @param activityLabel
     *            label to be used to identify the activity
     * @return started activity or null if none found or activities are not
     *         supported
     */
    private IBuildActivityId startActivity(IBuildResultHandle buildResultHandle, String activityLabel) {
        try {
            // Returns null instead of throwing, so a failed activity start never breaks command
            // sending.
            return getBuildService().startBuildActivityWithoutProcess(buildResultHandle, activityLabel, null, true);
        } catch (com.ibm.team.build.common.TeamBuildStateException e) {
            // Ignore as it is possible that the result has become complete
        } catch (ItemNotFoundException e) {
            // Ignore as it is possible that the result has been deleted
        } catch (Exception e) {
            // Unexpected failures are logged, and null is returned as well.
            getLog().error(e.getMessage(), e);
        }
        return null;
    }

    private IInternalTeamBuildService getBuildService() {
        // Each call looks the service up again through getService.
        return (IInternalTeamBuildService) getService(IInternalTeamBuildService.class);
    }

    private IContentService getContentService() {
        // Used by storeTextContent and storeContent to upload log and stack-trace text.
        return (IContentService) getService(IContentService.class);
    }

    private IContributorService getContributorService() {
        // Used to resolve the run-as user id to a contributor handle.
        return (IContributorService) getService(IContributorService.class);
    }

    private IImpersonationService getImpersonationService() {
        // Used to run participant callbacks as the chosen contributor.
        return (IImpersonationService) getService(IImpersonationService.class);
    }

    private IRepositoryItemService getItemService() {
        // Used for every item fetch in this service.
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IInternalTeamBuildRequestService getRequestService() {
        // Provides the claim, start and complete calls used around each build.
        return (IInternalTeamBuildRequestService) getService(IInternalTeamBuildRequestService.class);
    }

    private IServerQueryService getServerQueryService() {
        // Used only by the engine query in getBuildAgentEngines.
        return (IServerQueryService) getService(IServerQueryService.class);
    }

}
