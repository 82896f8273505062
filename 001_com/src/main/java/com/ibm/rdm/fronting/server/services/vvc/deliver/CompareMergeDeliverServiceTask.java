/*
 * Runs one deliver-route request as an automation task: execute picks doGet, doPut or doPost from
 * the verb fixed at construction and passes them the stored request parameters. Each handler fills
 * a DeliverServiceParameters from the request, calls the deliver service, and may store a response
 * body in resultResource, which buildSuccessResource later hands back. POST either creates a
 * delivery session after permission and change-request checks or returns changeset dependencies.
 * GET returns session content or interim results, and PUT stores selections, commits a session or
 * resolves conflicts. When the source is not a changeset and the target requires approved
 * changesets, the session JSON is filtered so that changesets which are unapproved, or which
 * depend on unapproved ones, are dropped.
 */
package com.ibm.rdm.fronting.server.services.vvc.deliver;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcAutomation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMDeliverySession;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.tasks.OslcAutomationAdaptedTask;
import com.ibm.rdm.fronting.server.exception.BadRequestException;
import com.ibm.rdm.fronting.server.exception.PermissionsForbiddenException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.ThreePartException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.delivery.nls.DeliverySessionMessages;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.LocalVersioningRestService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.deliver.internal.IDeliverService;
import com.ibm.rdm.fronting.server.services.vvc.deliver.nls.MessagesCompareDeliver;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.ThreePartRepositoryException;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.IDeliveryService;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Task that handles the GET, PUT and POST verbs of the deliver route.
 */
public class CompareMergeDeliverServiceTask extends OslcAutomationAdaptedTask {

    /**
     * Request parameters given at construction. execute passes this same object to the chosen
     * handler, and identifyUnapprovedChangesets uses it for the approval-status query, so context
     * set on restParams by a handler is also seen there.
     */
    private RestParams params;

    /**
     * Chooses the handler in execute; DELETE is accepted here but rejected when the task runs.
     */
    private VERB verb;

    /**
     * Response body produced by a handler. It stays absent when a handler returns without setting
     * it, for example a PUT that only stores selections or commits, or a POST whose session
     * creation failed with a 403 status.
     */
    private Optional<Resource> resultResource = Optional.absent();

    /**
     * Key holding the literal in each object of the property arrays in the session JSON.
     */
    private static final String VALUE = "value";

    private static final PerfLog.Logger logger = PerfLog
    .getLogger(CompareMergeDeliverServiceTask.class);
    /**
     * Second logger under the versioning REST service's category; the PUT path writes its delivery
     * outcomes and failures here.
     */
    private static final PerfLog.Logger loggerLV = PerfLog
    .getLogger(LocalVersioningRestService.class);

    /**
     * Property keys of a session entry in the JSON: the target and source arrays each hold objects
     * whose value is a configuration URI.
     */
    private static final String DELIVER_TARGET = "http://galbenia.net/ns/vvc/deliver#target";

    private static final String DELIVER_SOURCE = "http://galbenia.net/ns/vvc/deliver#source";

    /**
     * Array whose values name other top-level entries of the same JSON, one per deliverable
     * changeset.
     */
    private static final String DELIVERABLE_CHANGESETS = "http://galbenia.net/ns/vvc/deliver#deliverableChangesets";

    /**
     * Array on each changeset entry whose first element's value is the changeset URL compared
     * against the unapproved set.
     */
    private static final String CONCEPT = "http://galbenia.net/ns/vvc#concept";

    /**
     * Verbs the route may ask for; execute has a handler for every one except DELETE, which it
     * rejects with BadRequestException.
     */
    public enum VERB {
        GET, PUT, POST, DELETE
    }

    /**
     * Constructor for task class
     * 
     * @param params
     * @param verb
     */
    public CompareMergeDeliverServiceTask(RestParams params, VERB verb) {
        super(OSLCModel.DngExternalTaskType);
        // Only params is checked; a null verb makes the switch in execute throw
        // NullPointerException.
        Preconditions.checkNotNull(params);
        this.params = params;
        this.verb = verb;
    }

    /**
     * Method to handler the HTTP POST verb of the deliver route.
     * 
     * @param restParams
     * @return the new RDMStatus object representing the new delivery session
     *         object
     */
    public RDMStatus doPost(final RestParams restParams) {

        RDMStatus result;

        // -- If the content was not provided
        final String contentType = restParams.getContentType();
        // A request without a Content-Type header is rejected before any service lookup; the value
        // itself is not examined further.
        if (contentType == null) {
            throw RRSException.newBadRequestException("Request must specify a Content-Type Header");
        }

        final IDeliverService jafDeliveryService = (IDeliverService) Activator.getInstance()
        .getService(IDeliverService.class);        

        IConfigurationCacheService configCacheService =
            (IConfigurationCacheService) Activator.getInstance().getService(
                IConfigurationCacheService.class);
        IVVCService vvcService =
            (IVVCService) Activator.getInstance().getService(
                IVVCService.class);;
        
        // The parsing calls below work on this copy, so the action, session and selections are
        // read into deliverParams rather than into restParams.
        DeliverServiceParameters deliverParams =        
            (DeliverServiceParameters) restParams.copy(new DeliverServiceParameters());

        // The action parsed from the URL decides between the dependency branch below and session
        // creation further down.
        deliverParams.parseActionFromRequestUrl(restParams);
        // -- A POST can either initialize a deliver session, or validate a
        // collection of selected changesets.
        if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.ChangesetDependencies) {

            try {

                // Reads the selected changesets from the request body stream; this happens before
                // removeUnapprovedChangesets replaces that stream with the session JSON.
                deliverParams.parseSelectedChangeSetsForDependancyCalculation(restParams.getStream());
                String deliverSessionUrl = deliverParams.getSessionUrl();

                String JSON = jafDeliveryService.getChangesetDependencies(deliverParams);

                // The source configuration is read from the session's own entry in the returned
                // JSON, keyed by the session URL.
                String sourceConfig = getSourceConfigUriFromJSON(JSON,deliverSessionUrl);

                // Filtering applies only when the source is not a changeset and the target stream
                // requires approved changesets; otherwise the dependency JSON is returned as the
                // service produced it.
                if (!configCacheService.getIsChangeSet(sourceConfig)) {
                    String targetConfig = getTargetConfigUriFromJSON(JSON,deliverSessionUrl);
                    
                    MappingParameters mp = (MappingParameters) restParams.copy(new MappingParameters());
                    mp.setConfigurationUri(targetConfig);
                    
                    if (vvcService.areApprovedChangeSetsRequiredForDeliveryToStream(mp)) {
                        String project = configCacheService.findProjectForConfiguration(targetConfig);
                        String componentUri = configCacheService.getComponent(targetConfig);
                        // Points restParams at the target's project, component and configuration.
                        // removeUnapprovedChangesets copies restParams again, and the approval
                        // query reads the params field, which is this same object when called from
                        // execute.
                        restParams.setProjectContext(project);
                        restParams.setComponent(componentUri);
                        restParams.setConfigurationUri(targetConfig);
                        
                        JSON = removeUnapprovedChangesets(restParams, JSON);
                    }
                }
                // The JSON text is wrapped as the jsonContent property of an unnamed resource,
                // which buildSuccessResource then returns.
                result = new RDMStatus(200, "DeliverSession returned", "DeliverSession returned");

                // Build the RRM model to return the json object
                Resource resResult = RRMModel.initialiseRRMModel().createResource();
                resResult.addProperty(RRMDeliverySession.jsonContent, JSON);

                resultResource = Optional.of(resResult);

                return result;
            }
            catch (RRSException ese) {
                // -- Just rethrow the exception as it was set correctly
                // by the delivery service
                throw Throwables.propagate(ese);
            }
            catch (Exception e) {
                // -- Something happened so let the client know we had a
                // problem processing the deliver request
                logger.error(e.getMessage(), e);

                // Any other failure is logged and turned into a bad-request error carrying the
                // original message and stack trace; the original exception is not attached as a
                // cause.
                RRSException newBadRequestException = RRSException.newBadRequestException(e.getMessage());
                newBadRequestException.setStackTrace(e.getStackTrace());

                throw newBadRequestException;
            }
        }

        // -- At this stage for start we need to set up a deliver session object -
        deliverParams.parseRequestData(restParams);

        // With no title, one is built from the current time formatted with a localized pattern and
        // the source configuration's title, bound as the two arguments of a localized template.
        if (deliverParams.getTitle() == null) {
            // No title was provided - generate one
            Date now = new Date();
            String date = new SimpleDateFormat(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Deliver_Service_Format).format(now);

            String streamName = configCacheService.getConfigurationTitle(deliverParams.getSourceConfig());

            String title = NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Deliver_Service_Title
                                    , new String[]{date, streamName });

            deliverParams.setTitle(title);
        }

        // Creation failures from the repository are returned as a 403 status rather than thrown,
        // and resultResource stays absent. A ThreePartException reports its inner exception's
        // message, while RRSExceptions thrown by the permission and approval checks pass straight
        // through.
        final String deliverSessionId;
        try {
            deliverSessionId = createDeliverSession(deliverParams);
        }
        catch (TeamRepositoryException e) {
            logger.error(e.getMessage(), e);
            return new RDMStatus(4, 403, e.getLocalizedMessage(), e, e.getLocalizedMessage());
        } catch (ThreePartException tpre) {
            logger.error(tpre.getMessage(), tpre);
            return new RDMStatus(4, 403, tpre.getInnerException().getLocalizedMessage(), tpre, tpre.getInnerException().getLocalizedMessage());
        }

        // Now build up the location for the deliver session.....
        final String deliverSessionUrl = new StringBuilder(String.valueOf(Config.getInstance()
                .getRDMFrontSideURL())).append("/").append(RRCConstants.Service.Deliver.getFrontingName())
                .append("/").append(deliverSessionId).toString();

        // -- Return the new delivery session in the body of the response
        result = new RDMStatus(201, "Delivery session created", "Deliver session created");

        // The 201 response carries a resource named by the session URL and has no properties.
        resultResource = Optional.of(RRMModel.initialiseRRMModel().createResource(
                                                    deliverSessionUrl));

        return result;
    }

    /**
     * Method to handler the HTTP GET verb of the deliver route.
     * 
     * @param restParams
     * @return the RDMStatus object for the returned delivery session content
     */
    public RDMStatus doGet(RestParams restParams) {

        RDMStatus result;
        String JSON = null;
        
        // -- Parse the parameters from the URL
        DeliverServiceParameters deliverParams =
            (DeliverServiceParameters) restParams.copy(new DeliverServiceParameters());

        deliverParams.parseActionFromRequestUrl(restParams);

        logger.debug("trying to do a GET on a deliver session with session id" + deliverParams.getSessionUUID());
        // This check runs outside the try, so a missing session id reaches the caller as a
        // NullPointerException and not as a bad-request error.
        Preconditions.checkNotNull(deliverParams.getSessionUUID(), "Must provide a valid session id");

        IDeliverService jafDeliveryService = (IDeliverService) Activator.getInstance()
            .getService(IDeliverService.class);

        IVVCService vvcService =
            (IVVCService) Activator.getInstance().getService(IVVCService.class);;
        IConfigurationCacheService configCacheService =
            (IConfigurationCacheService) Activator.getInstance().getService(
                IConfigurationCacheService.class);

        try {
            // ChangeSets fetches the session and applies the same approval filtering as the POST
            // dependency branch; InterimResults returns the service's JSON unfiltered. For any
            // other action JSON is still null when the resource below is built.
            if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.ChangeSets) {

                String deliverSessionUrl = deliverParams.getSessionUrl();
                JSON = jafDeliveryService.getDeliverSession(deliverParams);
                String sourceConfig = getSourceConfigUriFromJSON(JSON,deliverSessionUrl);
                if (!configCacheService.getIsChangeSet(sourceConfig)) {
                    
                    String targetConfig = getTargetConfigUriFromJSON(JSON,deliverSessionUrl);
                    
                    MappingParameters mp = (MappingParameters) restParams.copy(new MappingParameters());
                    mp.setConfigurationUri(targetConfig);

                    if (vvcService.areApprovedChangeSetsRequiredForDeliveryToStream(mp)) {                    
                        String project = configCacheService.findProjectForConfiguration(targetConfig);
                        String componentUri = configCacheService.getComponent(targetConfig);
                        restParams.setProjectContext(project);
                        restParams.setComponent(componentUri);
                        restParams.setConfigurationUri(targetConfig);

                        JSON = removeUnapprovedChangesets(restParams, JSON);
                    }
                }
            } else if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.InterimResults) {

                JSON = jafDeliveryService.getInterimResults(deliverParams);
            }
        } 
        catch (RRSException ese) {
            // -- Just rethrow the exception as it was set correctly
            // by the delivery service
            Throwables.propagate(ese);
        }
        catch (Exception e) {
            // -- Something happened so let the client know we had a
            // problem processing the deliver request
            logger.error(e.getMessage(), e);

            // Non-RRSException failures become a bad-request error with the original message and
            // stack trace, as in doPost.
            RRSException newBadRequestException = RRSException.newBadRequestException(e.getMessage());
            newBadRequestException.setStackTrace(e.getStackTrace());

            throw newBadRequestException;
        }

        // Reached only when the try block completed, for either action.
        result = new RDMStatus(200, "DeliverSession returned", "DeliverSession returned");

        // Build the RRM model to return the json object
        Resource resResult = RRMModel.initialiseRRMModel().createResource();
        resResult.addProperty(RRMDeliverySession.jsonContent, JSON);

        resultResource = Optional.of(resResult);

        return result;
    }

    /**
     * Method to handler the HTTP PUT verb of the deliver route.
     * 
     * @param restParams
     * @return the RDMStatus object for the updated delivery session
     */
    public RDMStatus doPut(RestParams restParams) {

        RDMStatus result;

        // -- Parse the parameters from the URL
        DeliverServiceParameters deliverParams =
            (DeliverServiceParameters) restParams.copy(new DeliverServiceParameters());

            deliverParams.parseActionFromRequestUrl(restParams);

            // As in doGet, the session id is checked outside any try, so its absence surfaces as a
            // NullPointerException.
            Preconditions.checkNotNull(deliverParams.getSessionUUID(), "Must provide a valid session id");

            IDeliverService jafDeliveryService = (IDeliverService) Activator.getInstance()
            .getService(IDeliverService.class);

            // Load the session details before checking permissions
            try {
                // Loads the stored session into deliverParams so that the permission check and
                // sourceIsChangeSet below see its source and target. Any failure becomes a
                // bad-request error carrying only the message.
                jafDeliveryService.intializeSessionDetails(deliverParams);
            }
            catch (Exception e) {
                logger.errorf(e, "doPut intializeSessionDetails failed %s", deliverParams.toString());
                throw RRSException.newBadRequestException(e.getMessage());
            }
            // Runs after loading because the check reads the source configuration and project
            // context; it returns at once for operations that are not deliveries.
            checkUserCanPeformDeliver(deliverParams); 

            try {

                // For ChangeSets the body's selection is always parsed, but the session state
                // decides whether anything is stored. FINISHED commits the delivery, PENDING saves
                // the selection, and any other state saves nothing.
                if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.ChangeSets) {
                    // -- Parse the list of selected changets
                    deliverParams.parseSelectedChangeSets(restParams);

                    // --If the Deliver Session is FINISHED then
                    // we actually want to do the deliver
                    if (deliverParams.getStateOfSession() == DeliverServiceParameters.DeliverState.FINISHED) {
                        // The flag is read before commitSession, so the branch after the commit
                        // uses the value from the loaded session.
                        final boolean sourceIsChangeSet = deliverParams.sourceIsChangeSet();
                        jafDeliveryService.commitSession(deliverParams);
                        if (sourceIsChangeSet) {
                            final String changeSetUri = deliverParams.getSourceConfig(); 
                            final IGlobalConfigurationService gcService = 
                                (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
                            // After a changeset source is delivered it is removed from the global
                            // configuration service; a stream source stays.
                            gcService.removeChangeSet(changeSetUri);
                            loggerLV.debugf("Delivered and removed-from-GlobalConfigurationService changeset %s", deliverParams.toString());
                        } 
                        else {
                            loggerLV.debugf("Delivered non-changeset %s", deliverParams.toString());
                        }
                    }

                    if (deliverParams.getStateOfSession() == DeliverServiceParameters.DeliverState.PENDING) {
                        jafDeliveryService.setSelectedChangesets(deliverParams);
                    }

                }
                else if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.InterimResults) {

                    // -- Parse the list of resolved conflicts
                    deliverParams.parseResolvedCoflicts(restParams);
                    // The returned value is not used; setSelectedVersionInfos reads the resolved
                    // conflicts from deliverParams itself.
                    deliverParams.getResolvedConflicts();

                    jafDeliveryService.setSelectedVersionInfos(deliverParams);
                }
                else if (deliverParams.getAction() == DeliverServiceParameters.DeliverAction.ResolveConflicts) {

                    // ResolveConflicts is the only PUT action that returns a body: the service's
                    // JSON is wrapped as jsonContent with a 200 status.
                    deliverParams.parseResolveConflictArgs(restParams);
                    String JSON = jafDeliveryService.resolveConflicts(deliverParams);

                    result = new RDMStatus(
                        200, "Conflicts resolved",
                        "Conflicts resolved");

                    // Build the RRM model to return the json object
                    Resource resResult = RRMModel.initialiseRRMModel().createResource();
                    resResult.addProperty(RRMDeliverySession.jsonContent, JSON);

                    resultResource = Optional.of(resResult);

                    return result;

                }
            }
            catch (Exception e) {
                // Every failure in the branches above, an RRSException included, is rethrown as a
                // bad-request error whose message appends the parameters' string form, with the
                // original exception kept as the cause.
                loggerLV.errorf("doPut(%s) failed %s", deliverParams.toString(), PerfLog.getExceptionMsg(e));
                throw RRSException.newBadRequestException(String.format("%s: %s", e.getMessage(), deliverParams.toString())).initCause(e);
            }

        // Selection, commit and interim-result updates end with an empty 200 and no body.
        result = new RDMStatus(200, "", "");
        return result;

    }

    // To create the deliver session, we need source, target, title
    public String createDeliverSession(DeliverServiceParameters deliverParams)
    throws TeamRepositoryException {

        IDeliverService jafDeliveryService = (IDeliverService) Activator.getInstance().getService(IDeliverService.class);
        String DeliverSessionUrl;

        // -- Check for null -
        final String sourceConfig = deliverParams.getSourceConfig();
        final String targetConfig = deliverParams.getTargetConfig();
        String title = deliverParams.getTitle();

        // The fallback title is "Session_" followed by the current time in milliseconds; doPost
        // already supplies one, so this matters only for direct callers.
        if (title == null) {
            title = new StringBuilder("Session_").append(
                System.currentTimeMillis()).toString();
        }

        // Source and target are both required; the title is defaulted before these checks, so a
        // missing configuration still fails with NullPointerException.
        Preconditions.checkNotNull(sourceConfig, "Source configuration must not be null");
        Preconditions.checkNotNull(targetConfig, "Target configuration must not be null");

        // Both checks run before the service call, so a refused permission or a missing
        // change-request approval throws and no session is created.
        checkUserCanPeformDeliver(deliverParams);
        checkChangeSetWorkflowAllowsDeliver(deliverParams);

        // doPost uses the returned value as the session id when it builds the session URL.
        DeliverSessionUrl = jafDeliveryService.create(sourceConfig, targetConfig, title, deliverParams.getOperation());

        return DeliverSessionUrl;

    }

    /**
     * Guards run in a fixed order, and any miss returns quietly: it must be a deliver operation,
     * the source must be a changeset, the target a stream, and that stream must require approved
     * changesets. Only then must the source changeset be linked to an approved change request, or
     * a 409 error with message, explanation and user action is thrown.
     */
    private void checkChangeSetWorkflowAllowsDeliver(DeliverServiceParameters deliverParams) {

        if (!deliverParams.getIsDeliverOperation()) {
            return;
        }
        final String targetConfigUri = deliverParams.getTargetConfig();
        IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
        if (!deliverParams.sourceIsChangeSet()) {
            return;
        }
        if (!configurationCacheService.getIsStream(targetConfigUri)) {
            return;
        }
        final IVVCService vvcService = (IVVCService) ServiceManager.getService(this, IVVCService.class);
        // The same MappingParameters is used twice: first pointed at the target for the
        // stream-policy query, then at the source changeset for the change-request query.
        MappingParameters mp = (MappingParameters) deliverParams.init(new MappingParameters());

        mp.setConfigurationUri(targetConfigUri);
        if (!vvcService.areApprovedChangeSetsRequiredForDeliveryToStream(mp)) {
            return;
        }
        mp.setConfigurationUri(deliverParams.getSourceConfig());

        if (!vvcService.isChangeSetLinkedToApprovedChangeRequest(mp)) {
            String ApprovedChangeRequestRequiredForDeliveryError = ((MessagesCompareDeliver)RRSNLS.getNLS(MessagesCompareDeliver.class)).ApprovedChangeRequestRequiredForDeliveryError;
            ThreePartRepositoryException tpre = new ThreePartRepositoryException(ThreePartRepositoryException.Type.ERROR, 
                                  ApprovedChangeRequestRequiredForDeliveryError);
            tpre.setExplanation(((MessagesCompareDeliver)RRSNLS.getNLS(MessagesCompareDeliver.class)).ApprovedChangeRequestRequiredForDeliveryError$explanation);
            tpre.setUserAction(((MessagesCompareDeliver)RRSNLS.getNLS(MessagesCompareDeliver.class)).ApprovedChangeRequestRequiredForDeliveryError$useraction);
            throw RRSException.newFoundationThreePartException(tpre, 409);
        }

    }

    /**
     * Permission check for deliver operations against the changesets operation, scoped by the
     * source configuration and a project context. It chooses the action to check, deliver_any or
     * deliver_mine, fills in the project context when the caller left it empty, and maps a refusal
     * to a forbidden error.
     */
    private void checkUserCanPeformDeliver(DeliverServiceParameters deliverParams) 
    {
        if (!deliverParams.getIsDeliverOperation()) {
            return;
        }

        OperationsParams params = new OperationsParams();
        params.setOperation("com.ibm.rrs.team.cm.changesets");

        params.setConfigurationUri(deliverParams.getSourceConfig());
        IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(
                IProjectAreaService.class);
        String userUrl = projectAreaService.getCurrentUser();

        // Starts as true, which selects deliver_any; only a changeset source whose creator matches
        // the current user switches it to false and so to deliver_mine.
        boolean createdByCurrentUser = true;
        String configurationProjectUrl = null;
        if (deliverParams.getSourceConfig() != null) {
                IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
                    .getService(IConfigurationCacheService.class);
                if (deliverParams.sourceIsChangeSet()) {
                    try {
                            List<String> configs = new ArrayList<String>();
                            configs.add(deliverParams.getSourceConfig());
                            Map<String, IConfigurationDetails> configurationDetails = configurationCacheService.getConfigurationDetails(configs);
                            IConfigurationDetails iConfigurationDetails = configurationDetails.get(deliverParams.getSourceConfig());
                            String userId = iConfigurationDetails.getCreator().getUserId(); 
                            // The current user URL matches when it equals the creator's id or ends
                            // with "/" plus that id; for example ".../users/u1" matches creator
                            // "u1".
                            if (userUrl.equals(userId) || userUrl.endsWith("/" + userId)) {
                                createdByCurrentUser = false;
                            } 
                            String projectUUID = iConfigurationDetails.getProjectArea();
                            // The project URL is built as the front-side URL plus
                            // "/process/project-areas/" plus the changeset's project-area id.
                            configurationProjectUrl = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL()))
                                .append("/process/project-areas")
                                .append("/")
                                .append(projectUUID)
                                .toString();
                    } 
                    catch (Exception e) {
                        // Lookup failures are logged and otherwise ignored, so the action stays
                        // deliver_any unless the match was already found, and the project falls
                        // back to the cache lookup below.
                        logger.warn("Error occurred while checking the creator of the changeset", e);
                    }
                } 
        }
        if (createdByCurrentUser) {
            params.setActions(new String[] { "deliver_any" });
        } else {
            params.setActions(new String[] { "deliver_mine" });
        }
            // An existing project context is kept. An empty one is filled from the changeset's
            // project URL when found, or else from the cache's project for the source
            // configuration, and it is written back into deliverParams.
            if (deliverParams.getProjectContext() == null || deliverParams.getProjectContext().length() == 0) {
                if (configurationProjectUrl == null) {
                    IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
                        .getService(IConfigurationCacheService.class);
                    configurationProjectUrl = configurationCacheService.findProjectForConfiguration(deliverParams.getSourceConfig());
                } 
                deliverParams.setProjectContext(configurationProjectUrl);
            } 
        params.setProcessArea(deliverParams.getProjectContext());

        IOperationsService ios;
        try {
            // The check throws PermissionsForbiddenException on refusal. That exception becomes a
            // forbidden error whose message depends on whether the source is a changeset, with the
            // original as cause; other exceptions propagate.
            ios = IOperationsService.CHECK.create(params);
            ios.execute();
        } 
        catch (PermissionsForbiddenException e) {
            String userNotAuthorizedToDeliverError =  
                deliverParams.sourceIsChangeSet() ?
                    ((MessagesCompareDeliver)RRSNLS.getNLS(MessagesCompareDeliver.class)).UserNotAuthorizedToDeliverChangesetError :  
                    ((MessagesCompareDeliver)RRSNLS.getNLS(MessagesCompareDeliver.class)).UserNotAuthorizedToDeliverBetweenStreamsError;
            throw RRSException.newForbiddenException(userNotAuthorizedToDeliverError).initCause(e);
        } 
    }

    /**
     * Parses the whole JSON and returns the first value in the session entry's target array. The
     * result is null when no element has a value, and a missing session entry or array makes the
     * call throw, which callers turn into a bad-request error.
     */
    private String getTargetConfigUriFromJSON(String json, String deliverSessionUrl) throws Exception {
        JSONObject jObject    = JSONObject.parse(new StringReader(json));
        JSONObject sessionObject = (JSONObject)jObject.get(deliverSessionUrl);
        JSONArray deliverTargetArray = (JSONArray)sessionObject.get(DELIVER_TARGET);
        Iterator it = deliverTargetArray.iterator();
        String targetConfig = null; 
        while(it.hasNext()) {
            JSONObject obj = (JSONObject)it.next();
            if(obj.get(VALUE)!= null) {
                targetConfig = (String)obj.get(VALUE);
                break;
            }
        }
        return targetConfig;
    }

    /**
     * Same lookup as getTargetConfigUriFromJSON but over the source array; the local variable
     * holds the source configuration despite its name.
     */
    private String getSourceConfigUriFromJSON(String json, String deliverSessionUrl) throws Exception {
        JSONObject jObject    = JSONObject.parse(new StringReader(json));
        JSONObject sessionObject = (JSONObject)jObject.get(deliverSessionUrl);
        JSONArray deliverTargetArray = (JSONArray)sessionObject.get(DELIVER_SOURCE);
        Iterator it = deliverTargetArray.iterator();
        String targetConfig = null; 
        while(it.hasNext()) {
            JSONObject obj = (JSONObject)it.next();
            if(obj.get(VALUE)!= null) {
                targetConfig = (String)obj.get(VALUE);
                break;
            }
        }
        return targetConfig;
    }


    /**
     * Filters the session JSON in two passes. First the deliverable changeset ids are parsed from
     * it through a fresh parameter copy, and the unapproved ones are identified. Then each
     * deliverable reference is followed to its top-level entry, whose first concept value is the
     * changeset URL; when that URL is unapproved, both the entry and the reference are removed.
     * For example, a reference "_:b1" whose entry has concept "cs1" is dropped along with "_:b1"
     * when cs1 is unapproved.
     */
    private String removeUnapprovedChangesets(RestParams restParams, String json) throws Exception {
        DeliverServiceParameters dp = (DeliverServiceParameters) restParams.copy(new DeliverServiceParameters()); 
        dp.parseActionFromRequestUrl(restParams);
           
        // restParams' stream is replaced with the JSON as UTF-8, because
        // parseDeliverableChangeSets reads from the request stream; the request body is no longer
        // available afterwards.
        restParams.setStream(new ByteArrayInputStream(json.getBytes("UTF-8")));
        dp.parseDeliverableChangeSets(restParams);
        
        Set<String>unapprovedChangesets = null;
        List<String> changeSetList = new ArrayList<String>(dp.getDeliverableChangeSets());
        if (!changeSetList.isEmpty()) {
            unapprovedChangesets = identifyUnapprovedChangesets(changeSetList, dp.getSessionUUID());
        }
        
        JSONObject jObject    = JSONObject.parse(new StringReader(json));
        
        JSONObject sessionObject = (JSONObject)jObject.get(dp.getSessionUrl());
        JSONArray deliverableChangeSets = (JSONArray)sessionObject.get(DELIVERABLE_CHANGESETS);
        if (deliverableChangeSets == null) {
            // A session without a deliverable-changesets array is returned re-serialized but
            // otherwise unchanged.
            return jObject.toString();
        }

        //Remove unapproved changesets
        Iterator it = deliverableChangeSets.iterator();
        while (it.hasNext()) {
            JSONObject obj = (JSONObject) it.next();
            if (obj.get(VALUE) != null) {
                String bnode = (String) obj.get(VALUE);
                JSONObject changeSet = (JSONObject) jObject.get(bnode);
                JSONArray csProperties = (JSONArray)changeSet.get(CONCEPT);       
                String csUrl = (String) ((JSONObject)csProperties.get(0)).get(VALUE);
                
                // only remove changeset if it was identified as unapproved
                if (unapprovedChangesets.contains(csUrl)) {
                        jObject.remove(bnode);
                        // Removing through the iterator keeps the walk over the array valid while
                        // the reference is dropped.
                        it.remove();
                } 
                        
            }
        }
        return jObject.toString();
    }
    
    /**
     * Returns the listed changesets that are unapproved themselves or have a direct dependency
     * that is unapproved. Approval status is requested once for the union of the listed changesets
     * and all their dependencies. For example, if A depends on B and A is approved but B is not, A
     * is reported and B is not, unless B is also listed.
     */
    private Set<String> identifyUnapprovedChangesets(List<String> changeSetList, String sessionId) throws TeamRepositoryException 
    {
        Set<String> unapprovedChangesets = new HashSet<String>();
        Set<String> changesets;
        if (changeSetList != null) {
            changesets = new HashSet<String>(changeSetList);
        } else {
            changesets = new HashSet<String>();
        }
        
        // Get changesets that the changesets being delivered depend on
        Map<String, Collection <String>> dependencies = getChangeSetDependencies(changeSetList, sessionId);
        for (Collection<String> deps : dependencies.values()) {
            changesets.addAll(deps);
        }
        
        //Get approval status for all changesets including dependent changesets
        IVVCService vvcService = (IVVCService) Activator.getInstance().getService(IVVCService.class);
        Map<String, Boolean> changeSetStatus = 
            vvcService.getChangeSetsApprovalStatus(params, changesets);
        
        //Identify unapproved changesets
        Iterator<String> it = changeSetList.iterator(); 
        while (it.hasNext()) {
            String changeSet = it.next();
            
            // If it is unapproved, add to list and continue
            boolean approved = changeSetStatus.get(changeSet).booleanValue();            
            if (!approved) {
                unapprovedChangesets.add(changeSet);
                continue;
            }
            
            // If changeset depends on other changesets, ensure they are approved
            Collection <String> depChangeSets = null;
            // Finds the dependency collection by comparing keys with equals; a changeset with no
            // entry skips the dependency check.
            for (String dep : dependencies.keySet()) {
                if (dep.equals(changeSet)) {
                    depChangeSets = dependencies.get(dep);
                }
            }
            if (depChangeSets != null) {
                if (!checkDependenciesApproved(depChangeSets, changeSetStatus)) {
                    unapprovedChangesets.add(changeSet);
                }
            }
        }
        return unapprovedChangesets;
    }

    /**
     * Returns false at the first dependency marked unapproved and true for an empty collection;
     * every id needs an entry in the map, as in the caller.
     */
    private boolean checkDependenciesApproved(
            Collection<String> depChangeSets,
            Map<String, Boolean> changeSetStatus) {
        
        for (String depId : depChangeSets) {
            boolean approved = changeSetStatus.get(depId).booleanValue();
            if (!approved) {
                return false;
            }
        }  
        return true;
    }

    /**
     * Asks the repository delivery service for the dependencies of the given changesets within the
     * session and re-keys the result by changeset id, keeping each dependency list in its original
     * order.
     */
    private Map<String, Collection <String>> getChangeSetDependencies( List<String> changeSetList, String sessionId) throws TeamRepositoryException {
                
        IDeliveryService jafDeliveryService = (IDeliveryService) Activator.getInstance().getService(IDeliveryService.class);
        Map<ChangeSetInfo, Collection<ChangeSetInfo>> dependencies = jafDeliveryService.getSessionChangeSetDependencies(sessionId, changeSetList);
        
        
        Map<String, Collection <String>> dependencyIds= new HashMap<String, Collection <String>>();
        for (ChangeSetInfo changeSet : dependencies.keySet()) {
            Collection<ChangeSetInfo> dependencyList = dependencies.get(changeSet);
            Collection <String> dependencyIdList = new ArrayList<String>(dependencyList.size());
            for (ChangeSetInfo csInfo : dependencyList) {
                dependencyIdList.add(csInfo.getChangeSetId());
            }
            dependencyIds.put(changeSet.getChangeSetId(), dependencyIdList);
        }
        
        return dependencyIds;
    }

    @Override
    protected Optional<Resource> buildSuccessResource(RDMStatus finalStatus) {
        // Returns whatever body the last handler stored, or absent when none was set.
        return resultResource;
    }
    
    @Override
    public String getName() {
        return ((DeliverySessionMessages)RRSNLS.getNLS(DeliverySessionMessages.class)).CompareMergeDeliverTask; 
    }
    
    /**
     * {@inheritDoc}
     * Specialised here to return a "failed" verdict when the status is not good.
     */
    @Override
    protected Optional<Resource> buildVerdictResource(RDMStatus status) {
        // Any status that is not good yields the failed verdict; good statuses get the parent's
        // verdict.
        if (!status.isGood()) {
            return Optional.of(OslcAutomation.failedVerdict);
        }
        return super.buildVerdictResource(status);
    }

    @Override
    protected RDMStatus execute(IProgressMonitor monitor) throws Exception {

        RDMStatus outcome = null;

        // Declares 100 units of work, but none are reported before done() is called.
        monitor.beginTask("Executing " + verb, 100);

        switch (verb) {
        case GET:
            outcome = doGet(params);
            break;

        case PUT:
            outcome = doPut(params);
            break;

        case POST:
            outcome = doPost(params);
            break;

        case DELETE:
            // DELETE has no handler and fails the task with a bad request.
            throw new BadRequestException();

        }
        // A 400 status stands in when a handler returns null; each handler shown returns a status
        // or throws.
        String message = "Unrecognised request " + verb;
        if (outcome == null) {
            outcome = new RDMStatus(
                400, message, message);
        }
        monitor.done();
        return outcome;
    }


}
