/*
 * Runs a scripted setup wizard against a server. It fetches a wizard descriptor found through the
 * root services document, runs its numbered steps, collects values from the callback or from
 * recorded answers, and calls setup services over HTTP. Each answer is stored in one Properties
 * object under a name qualified as suffix:page:name. Later arguments read those answers back
 * through %name% references. Processors for applications registered during setup share that object
 * and are queued, then run after the numbered steps and before the wizard's last steps. runSetup
 * is the entry point: it creates the client, processes the wizard and shuts the client down.
 */
package com.ibm.team.repository.service.internal.setup.processor;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.ServerVersionCheckException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.IDeserializer2;
import com.ibm.team.repository.common.setup.internal.FilterSet;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.setup.json.binding.BindingFactory;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback.Credentials;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback.ISetupProgressMonitor;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback.SetupEvent;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback.StepExecutionEvent;
import com.ibm.team.repository.service.internal.setup.processor.IScriptableSetupCallback.StepsAcquiredEvent;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IAuthenticate;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IBooleanPromptable;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IChoice;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IExit;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.INestableParameterChoices;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IOption;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IParameter;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IParameterChoice;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IProgress;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IPromptable;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IService;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.ITest;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.ITestResult;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.ITestResultHandler;
import com.ibm.team.repository.service.internal.setup.processor.ISetupStep.IValidation;
import com.ibm.team.repository.service.internal.setup.processor.nls.Messages;
import com.ibm.team.repository.service.internal.setup.processor.status.IResult;
import com.ibm.team.repository.service.internal.setup.processor.status.IStatus;
import com.ibm.team.repository.service.internal.setup.processor.status.SimpleStatus;
import com.ibm.team.repository.service.internal.setup.processor.status.ValidationResult;
import com.ibm.team.repository.service.internal.setup.processor.util.WizardSorter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ScriptableSetupWizardProcessor {
    private static Log LOGGER = LogFactory.getLog(ScriptableSetupWizardProcessor.class);

    /**
     * Appended to the repository URL, after its trailing slash is trimmed, to locate the root
     * services document in fetchWizard.
     */
    private static final String ROOTSERVICES_PATH = "/rootservices"; //$NON-NLS-1$

    /**
     * This namespace and SERVICE_TYPE_SETUP_DESCRIPTOR are passed as a pair to
     * RootServicesUtil.getService to find the setup descriptor URL.
     */
    private static final String NS_JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
    private static final String SERVICE_TYPE_SETUP_DESCRIPTOR = "setupWizardDescriptor"; //$NON-NLS-1$

    /**
     * Property name read through the callback by useFastValidation. When its value parses as true,
     * config-update validation posts an extra form field named by FAST_VALIDATION with value
     * "true".
     */
    private static final String IGNORE_PROPERTY_VALIDATION_ERRORS = "use.fast.property.validation"; //$NON-NLS-1$
    private static final String FAST_VALIDATION = "fast"; //$NON-NLS-1$


    /**
     * Base URL for creating the client and for the extended application name, and the root
     * services base when no wizard is supplied. For a nested processor it is the remote
     * application's URL, while proxyServletUrl holds the parent's URL.
     */
    private String repositoryUrl = null;

    private IScriptableSetupCallback callback = null;

    /**
     * Shared record of answers keyed by fully qualified property names. Nested processors receive
     * this same instance through SetupOptions, so their %name% references can read answers
     * recorded by the parent. It is returned in SetupResult and attached to every setup exception.
     */
    private Properties responseProperties = new Properties();

    /**
     * Joins suffix, page id and name in qualified property names. A name that already contains it
     * is treated by getPropertyValue as a back reference into recorded answers.
     */
    private static final String NAMESPACE_SEPARATOR = ":"; //$NON-NLS-1$

    /**
     * Client supplied by the callback. send carries ordinary requests, authorize is used only by
     * AuthorizeServiceHandler, and shutdown is called from runSetup's finally block.
     */
    public interface IHttpClient {

        HttpResponse send(HttpRequest httpRequest) throws TeamRepositoryException, IOException;

        HttpResponse send(HttpHost httpHost, HttpRequest httpRequest) throws TeamRepositoryException, IOException;

        HttpResponse authorize(HttpRequest httpRequest) throws TeamRepositoryException, IOException;

        void shutdown() throws TeamRepositoryException;

    }

    /**
     * Random identifier copied into every event as wizardId, so a monitor can tell a nested
     * processor's events from the parent's.
     */
    private String id = UUID.generate().getUuidValue();

    /**
     * Created in runSetup and replaced by switchUser after re-authentication. Every
     * executeHttpRequest call goes through whichever instance is current.
     */
    private IHttpClient httpClient;

    /**
     * Filled by ApplicationRegistrationServiceHandler while the numbered steps run. process sorts
     * it and drains it before running the last steps.
     */
    private List<ScriptableSetupWizardProcessor> remoteWizards = new ArrayList<ScriptableSetupWizardProcessor>();

    /**
     * Two-space indent put in front of descriptions. addNewLineFormatting also inserts it after
     * each line separator.
     */
    private static final String TAB = "  "; //$NON-NLS-1$

    private ISetupWizard setupWizard = null;

    /**
     * Id of the step now executing. It becomes the middle segment of qualified names, so values
     * recorded during a step are scoped to that step.
     */
    private String currentPageId = null;
    /**
     * Used by createClient as the alternative connection URL. For a nested processor it is the
     * parent's repository URL.
     */
    private String proxyServletUrl = null;

    /**
     * Leading segment of qualified names. foreach choices set it to 1..count, and nested wizards
     * get it from SetupOptions, so repeated services record under distinct keys.
     */
    private String currentSuffix = null;

    /**
     * Never null after construction, because the constructor falls back to a no-op monitor.
     */
    private IScriptableSetupCallback.ISetupProgressMonitor monitor = null;

    private String applicationName = null;

    private IScriptableSetupCallback.Credentials credentials = null;

    /**
     * When true and the fetched wizard reports that setup is already completed, process asks for
     * confirmation before continuing.
     */
    private boolean usingResponseProperty = false;

    /**
     * Sticky flag: once set it stays true for the life of this processor and adds a notice at
     * setup completion.
     */
    private boolean hasStepsBeenSkipped = false;
    /**
     * Marks non-fatal failures, such as a foreach iteration, a remote wizard version check or a
     * user sync. Setup continues, and the flag is reported in SetupResult.
     */
    private boolean setupHasErrors = false;

    /**
     * Seeds the special values with the session credentials, so $session.userId and
     * $session.password references resolve. The monitor comes from the callback, with a no-op
     * monitor used when the callback returns none.
     */
    public ScriptableSetupWizardProcessor(String repositoryUrl, IScriptableSetupCallback callback,
            IScriptableSetupCallback.Credentials credentials) {
        this.repositoryUrl = repositoryUrl;
        this.callback = callback;
        this.credentials = credentials;
        specialValues = new HashMap<String, String>();
        setSpecial(credentials);

        // createProgressMonitor is called once here. All later progress and events go to this
        // monitor, or to the fallback.
        monitor = callback.createProgressMonitor();
        if (monitor == null) monitor = new NullSetupProgressMonitor();
    }

    /**
     * Values resolved by $name references in getSpecialPropertyValue: the session credentials plus
     * parameters marked globally available. Each processor gets its own map, so a nested processor
     * starts with only the credentials it was given.
     */
    Map<String, String> specialValues;

    /**
     * Null credentials leave the map unchanged. Non-null credentials overwrite both session
     * entries, which is how switchUser makes later $ references see the new user.
     */
    private void setSpecial(IScriptableSetupCallback.Credentials credentials) {
        if (credentials != null) {
            specialValues.put("session.userId", credentials.userId); //$NON-NLS-1$
            specialValues.put("session.password", credentials.password); //$NON-NLS-1$
        }
    }

    /**
     * Used for nested processors. After the public constructor runs, this sets the wizard so
     * runSetup will not fetch one, shares the parent's response properties, and sets the proxy
     * URL, suffix and application name.
     */
    protected ScriptableSetupWizardProcessor(SetupOptions options) {
        this(options.repositoryUrl, options.callback, options.credentials);
        setupWizard = options.wizard;
        responseProperties = options.responses;
        proxyServletUrl = options.proxyServletUrl;
        currentSuffix = options.suffix;
        applicationName = options.applicationName;
    }

    /**
     * Returns the wizard's run order, or 50 when there is no wizard or it sets none. 50 is also
     * the base that setDefaultSetupOrder starts from.
     */
    public long getRunOrder () {
        if (setupWizard != null) {
            Long order =  setupWizard.getRunOrder();
            if (order != null) {
                return order;
            }
        }
        return 50;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Tri-state result: null means the wizard states no preference, and createClient then tries
     * the repository URL first and the proxy URL second.
     */
    public Boolean useProxy() {
        Boolean useProxy = null;
        if (setupWizard != null) useProxy = setupWizard.useProxy();
        return useProxy;
    }
    /**
     *
     * @throws TeamRepositoryException
     * @throws ScriptableSetupException
     */
    public SetupResult runSetup() throws TeamRepositoryException, ScriptableSetupException, SetupCanceledException, CouldNotCompleteStepException {
        // ScriptableSetupException and its subclasses (cancel and incomplete step) pass through
        // unchanged. Any other Throwable is logged and wrapped so the caller always gets the
        // response properties collected so far.
        try {
            httpClient = createClient();
            if (httpClient == null) {
                throw new IllegalArgumentException(String.format(
                        "A setup wizard client could not be created for repository url \'%s\'", repositoryUrl)); //$NON-NLS-1$
            }

            // A wizard supplied through SetupOptions is used as is. Only a processor without one
            // fetches it, which needs the client created just above.
            if (setupWizard == null) setupWizard = fetchWizard(repositoryUrl);

            if (setupWizard != null) {
                // A nested processor already has the registration title as its name, so the
                // wizard's own name is used only when none was given.
                if (applicationName == null) {
                    applicationName = setupWizard.getApplicationName();
                }
                return process(setupWizard);
            } else
                throw new TeamRepositoryException(
                        Messages.getClientString("ScriptableSetupWizardProcessor.NoWizardForJTS")); //$NON-NLS-1$
        }catch (ScriptableSetupException e) {
            // Rethrown before the generic catch so cancellations and incomplete steps keep their
            // type and are not logged as errors here.
            throw e;
        } catch (Throwable t) {
            logException(t);
            throw new ScriptableSetupException(t, responseProperties);
        } finally {
            // Shuts down whichever client is current at the end, including one created later by
            // switchUser.
            if (httpClient != null) httpClient.shutdown();
        }
    }
    /**
     * @param userId
     * @param password
     * @throws TeamRepositoryException
     */
    private void switchUser(String userId, String password) throws TeamRepositoryException, IOException {
        // Replaces the credentials and the $session values, then builds a new client, so every
        // later request of this processor runs as the new user.
        credentials = new Credentials(userId, password);
        setSpecial(credentials);
        monitor.performingTask(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.SwitchUser"), //$NON-NLS-1$
                userId,
                new Object[0]));
        httpClient = createClient();
    }

    /**
     * With an explicit proxy preference, the matching URL is used once. With none, a
     * CouldNotLogInException from the repository URL leads to a second attempt through
     * proxyServletUrl.
     */
    private IHttpClient createClient() throws TeamRepositoryException, IOException {
        Boolean useProxy = useProxy();
        if (useProxy != null) {
            String repositoryUrlToUse = useProxy ? proxyServletUrl : repositoryUrl;
            return callback.createClient(repositoryUrlToUse, credentials);
        }
        try {
            return callback.createClient(repositoryUrl, credentials);
        } catch (CouldNotLogInException e) {
            return callback.createClient(proxyServletUrl, credentials);
        }
    }

    /**
     * Returns the live shared object, not a copy, so callers see later changes.
     */
    public Properties getResponseProperties() {
        return responseProperties;
    }

    /**
     * Stamps each event with the application name and this processor's id before it reaches the
     * monitor.
     */
    private void addEventAttributes(IScriptableSetupCallback.SetupEvent e) {
        e.appName = applicationName;
        e.wizardId = id;
    }

    /**
     * Sent once per process call, before setupStarted, with the numbered steps and the last steps
     * combined in one list.
     */
    private void fireStepsAcquired(List<ISetupStep> steps) throws TeamRepositoryException {
        IScriptableSetupCallback.StepsAcquiredEvent e =  new IScriptableSetupCallback.StepsAcquiredEvent();
        addEventAttributes(e);
        e.steps = steps;
        monitor.stepsAcquired(e);
    }

    /**
     * Sent after any proxy placeholder has been replaced, so the monitor sees the fetched step
     * definition.
     */
    private void fireStepAboutToExecute(ISetupStep step) throws TeamRepositoryException {
        IScriptableSetupCallback.StepExecutionEvent e =  new IScriptableSetupCallback.StepExecutionEvent();
        addEventAttributes(e);
        e.step = step;
        monitor.stepAboutToExecute(e);
    }

    /**
     * Not sent when the step throws, so a monitor sees a start event without a matching completion
     * for a failed step.
     */
    private void fireStepCompleted(ISetupStep step) throws TeamRepositoryException {
        IScriptableSetupCallback.StepExecutionEvent e =  new IScriptableSetupCallback.StepExecutionEvent();
        addEventAttributes(e);
        e.step = step;
        monitor.stepCompleted(e);
    }

    private void fireSetupStarted() throws TeamRepositoryException {
        IScriptableSetupCallback.SetupEvent e =  new IScriptableSetupCallback.SetupEvent();
        addEventAttributes(e);
        monitor.setupStarted(e);
    }

    /**
     * The skipped-steps notice is shown only here, after the completion event.
     */
    private void fireSetupComplete() throws TeamRepositoryException {
        IScriptableSetupCallback.SetupEvent e =  new IScriptableSetupCallback.SetupEvent();
        addEventAttributes(e);
        monitor.setupComplete(e);
        // Shown only if at least one failed step was skipped during this processor's run.
        if (hasStepsBeenSkipped()) monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.StepsSkipped")); //$NON-NLS-1$
    }

    /**
     * true if any steps have been skipped
     * @return
     */
    private boolean hasStepsBeenSkipped() {
        return hasStepsBeenSkipped;
    }

    /**
     * Set to true if skipStep is true
     * @param skipStep A boolean indicating whether a step is being skipped.
     */
    private void setHasStepsBeenSkipped(boolean skipStep) {
        // Setting false is a no-op, so one skipped step keeps the flag true for the rest of the
        // run.
        if (skipStep) hasStepsBeenSkipped = true;
    }

    /**
     * True if 1 or more steps had an error
     * @return
     */
    private boolean isSetupHasErrors() {
        return setupHasErrors;
    }

    /**
     * @param setupHasErrors
     */
    private void setSetupHasErrors(boolean setupHasErrors) {
       // In the shown code only true is passed, so errors accumulate and are never cleared.
       LOGGER.debug(String.format("Setting setupHasErrors: %s", setupHasErrors)); //$NON-NLS-1$
        this.setupHasErrors = setupHasErrors;
    }

    /**
     * @param wizard
     * @throws IOException
     */
    private SetupResult process(ISetupWizard wizard) throws  IOException, TeamRepositoryException {
        // Logs the whole wizard at trace level before anything runs.
        LOGGER.trace(String.format("Entering #process%nwizard:%n%s", wizard)); //$NON-NLS-1$
        // Applies only when answers come from recorded response properties and the server says
        // setup is already completed. handleWarning throws SetupCanceledException if the user
        // declines.
        if (usingResponseProperty && Boolean.TRUE.equals(wizard.completedSetup())) {
            monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.ResponseFileWarning")); //$NON-NLS-1$
            handleWarning(Messages.getClientString("ScriptableSetupWizardProcessor.WarningPrompt")); //$NON-NLS-1$
        }

        // A wizard with no numbered steps runs nothing at all: no events, no remote wizards and no
        // last steps. Only the result is returned.
        List<ISetupStep> steps = wizard.getSteps();
        if (steps != null && !steps.isEmpty()) {
            // The combined list is used only for the steps-acquired event. Numbered steps and last
            // steps are still run separately below.
            List<ISetupStep> allSteps = new ArrayList<ISetupStep>(steps);
            List<ISetupStep> lastSteps = wizard.getLastSteps();
            if (lastSteps != null) allSteps.addAll(lastSteps);

            // Computed once and used in the log, start and finish messages, for example "name
            // (url)".
            String extendedApplicationName = getExtendedApplicationName();

            LOGGER.info(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ExecutingSetup"), //$NON-NLS-1$
                    extendedApplicationName,
                    new Object[0]));

            String startSetupMsg = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.StartSetup"), extendedApplicationName, new Object[0]); //$NON-NLS-1$

            fireStepsAcquired(allSteps);
            monitor.performingTask(startSetupMsg);
            fireSetupStarted();

            // Steps run by step number, not by list position. For each number from 1 to
            // steps.size(), every step carrying that number runs. Example: three steps numbered 2,
            // 1, 3 run in the order 1, 2, 3. Two steps both numbered 1 both run. A step numbered 4
            // in a three-step list never runs.
            Long stepNumber = 1L;
            outer: for (;;) {
                for (int i = 0; i < steps.size(); i++) {
                    ISetupStep step = steps.get(i);
                    if (step.getStepNumber().equals(stepNumber)) {
                        boolean completedStep = false;
                        boolean skipStep = false;
                        // Retry loop. While the callback prompts for all values, a failed step
                        // runs again and values are re-asked. Otherwise the step is marked
                        // skipped, and handleCouldNotCompleteStepException either rethrows to
                        // abort setup or lets the loop end.
                        while (!completedStep && !skipStep) {
                            try {
                                executeSetupStep(step);
                                completedStep = true;
                            } catch (CouldNotCompleteStepException e) {
                                LOGGER.trace(String.format("#process - caught CouldNotCompleteStepException"), e); //$NON-NLS-1$
                                // Decided before the handler runs, so the skipped flag is also set
                                // in the case where the handler goes on to rethrow and abort.
                                skipStep = !callback.shouldPromptAll();
                                setHasStepsBeenSkipped(skipStep);
                                handleCouldNotCompleteStepException(e);
                            }
                        }
                    }
                }
                // stepNumber counts up to the number of numbered steps; last steps are not
                // counted.
                if (++stepNumber > steps.size()) break outer;
            }

            if (remoteWizards.size() > 0) {
                // Sorted only after all numbered steps have run, so every registration in this
                // wizard has queued its processor before any of them starts.
                remoteWizards = WizardSorter.sortWizards(remoteWizards);

                for (Iterator<ScriptableSetupWizardProcessor> remoteIterator = remoteWizards.iterator(); remoteIterator.hasNext();) {
                    ScriptableSetupWizardProcessor remoteWizard = remoteIterator.next();
                    // Removing each processor before running it leaves the list empty afterwards,
                    // even when the loop continues past a failure.
                    remoteIterator.remove();
                    try {
                        remoteWizard.runSetup();
                    } catch (ScriptableSetupException e) {
                        // A failure caused anywhere in the chain by a server version check is
                        // logged and marks errors, and the next remote wizard runs. Any other
                        // setup exception aborts the remaining remote wizards and the last steps.
                        if (isCauseServerVersionCheckException(e)) {
                            String baseSetupUrl = remoteWizard.setupWizard.getBaseSetupUrl();
                            String message = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.CouldNotSetupApplication"), //$NON-NLS-1$
                                    remoteWizard.getExtendedApplicationName(), new Object[] {baseSetupUrl});
                            LOGGER.error(message);
                            setSetupHasErrors(true);
                            continue;
                        } else
                            throw e;
                    }
                }
            }

            // Last steps run after every remote wizard. They have no retry handling, so a
            // CouldNotCompleteStepException here propagates straight out of process.
            if (lastSteps != null && !lastSteps.isEmpty()) {
                for (ISetupStep step : lastSteps) {
                    executeSetupStep(step);
                }
            }

            String setupFinishedMsg = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.SetupFinished"), extendedApplicationName, new Object[0]); //$NON-NLS-1$
            monitor.performingTask(setupFinishedMsg);
            fireSetupComplete();
        }
        // Returned even when the wizard had no steps. It carries the shared answers and whether
        // any non-fatal error was recorded.
        return new SetupResult(getResponseProperties(), isSetupHasErrors());
    }

    /**
     * @return
     */
    private String getExtendedApplicationName() {
        // Example: application "A" with repository URL "u" gives "A (u)". A null URL gives just
        // "A", and a null name prints as "null" because of %s.
        return String.format("%s%s", applicationName, //$NON-NLS-1$
                (repositoryUrl == null ? "" : String.format(" (%s)", //$NON-NLS-1$ //$NON-NLS-2$
                        repositoryUrl)));
    }

    /**
     * @param e
     */
    private boolean isCauseServerVersionCheckException(ScriptableSetupException e) {
        // Walks the whole cause chain rather than only the direct cause, since runSetup wraps
        // failures at least once.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof ServerVersionCheckException)  return true;
        }
        return false;
    }

    /**
     * @param e
     * @throws CouldNotCompleteStepException
     */
    private void handleCouldNotCompleteStepException(CouldNotCompleteStepException e) throws CouldNotCompleteStepException {
        // Outcomes: when prompting for all values, a retry message is shown and the step repeats.
        // Otherwise the exception's exit flag decides between rethrowing, which aborts setup, and
        // a skip message.
        monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.StepIncomplete")); //$NON-NLS-1$
        if (!callback.shouldPromptAll()) {
            if (e.exitSetupIfCannotCompleteStep()) {
                monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.StepIncompleteExit")); //$NON-NLS-1$
                throw e;
            } else
                monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.StepIncompleteSkip")); //$NON-NLS-1$
        } else monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.StepIncompleteRetry")); //$NON-NLS-1$
    }

    /**
     * @throws IOException
     * @throws SetupCanceledException
     */
    private void handleWarning(String message) throws IOException, TeamRepositoryException {
        // When the callback does not prompt on warnings, the warning is accepted silently. When it
        // does, the confirmation defaults to false and a refusal cancels setup.
        boolean shouldPrompt = callback.shouldPromptOnWarning();
        if (shouldPrompt && !callback.promptForConfirmation(message, false)) {
            throw new SetupCanceledException(getResponseProperties());
        }
    }

    /**
     * @param step
     * @param trueConditionMet
     * @return
     * @throws TeamRepositoryException
     */
    private boolean shouldExecuteStep(ISetupStep step, boolean trueConditionMet) throws TeamRepositoryException {
        // A step with neither choices nor services is passed over as skipped, even when its
        // conditions hold.
        return (!Boolean.TRUE.equals(step.getSkipStep()) && (step.getChoices() != null || step.getServices() != null) && trueConditionMet);
    }

    /**
     * @param step
     */
    private boolean allRequiredConditionsMet(ISetupStep step) throws TeamRepositoryException {
        // Accepts one "%name%" condition or a bracketed list such as "[%a%,%!b%]", in which every
        // item must hold. A step without a condition always qualifies.
        String isTrueAttribute = step.getIsTrueCondition();
        if (isTrueAttribute != null) {
            // Items are split on commas without trimming, so a space after a comma makes the item
            // fail the %...% check in conditionIsMet and throw.
            boolean hasMultipleConditions = isTrueAttribute.startsWith("[") && isTrueAttribute.endsWith("]"); //$NON-NLS-1$ //$NON-NLS-2$
            if (hasMultipleConditions) {
                isTrueAttribute = isTrueAttribute.substring(1, isTrueAttribute.length() - 1);
                for (String isTrue : isTrueAttribute.split(",")) { //$NON-NLS-1$
                    if (!conditionIsMet(isTrue)) return false;
                }
                return true;
            }
            return conditionIsMet(isTrueAttribute);
        } else
            return true;
    }

    /**
     * @param condition
     * @return
     * @throws TeamRepositoryException
     */
    private boolean conditionIsMet(String condition) throws TeamRepositoryException {
        // Conditions must be wrapped in percent signs, and a leading "!" after the first one
        // inverts the expected value. Any other form throws IllegalArgumentException.
        String delimiter = "%"; //$NON-NLS-1$
        boolean isReferencingAProperty = (condition.startsWith(delimiter) && condition.endsWith(delimiter));
        if (isReferencingAProperty) {
            String property = removeDelimiters(condition);
            boolean expected = true;
            if (property.startsWith("!")) { //$NON-NLS-1$
                expected = false;
                property = property.substring(1);
            }
            // Both lookups use the name as written, without the suffix and page qualification that
            // getFullPropertyName adds.
            String callBackPropertyValue = callback.getPropertyValue(property, null);
            String responsePropertyValue = (String) responseProperties.get(property);
            // A recorded answer wins over the callback. A missing callback value parses as false,
            // so with x unset "%!x%" holds and "%x%" does not.
            if (responsePropertyValue != null) {
                return (Boolean.parseBoolean(responsePropertyValue) == expected);
            } else if (Boolean.parseBoolean(callBackPropertyValue) == expected){
                return true;
            } else
                return false;

        } else {
            String message = Messages.getClientString("ScriptableSetupWizardProcessor.InvalidCondition"); //$NON-NLS-1$
            throw new IllegalArgumentException(NLS.bind(message, condition, new Object[0]));
        }

    }

    /**
     * @param propertyWithDelimiters
     * @return
     */
    private String removeDelimiters(String propertyWithDelimiters) {
        // Drops exactly the first and last character, for example "%user%" becomes "user".
        return propertyWithDelimiters.substring(1, propertyWithDelimiters.length() - 1);
    }

    /**
     * A proxy step is a placeholder. Its real definition is fetched as JSON from its URL and bound
     * to ISetupStep, and the fetched step replaces the placeholder for the rest of
     * executeSetupStep.
     */
    private ISetupStep checkForProxy(ISetupStep setupStep) throws TeamRepositoryException, IOException {
        String stepName = setupStep.getDisplayName();
        if (Boolean.TRUE.equals(setupStep.isProxy())) {
            if (setupStep.getFetchMessage() != null) {
                monitor.performingTask(setupStep.getFetchMessage());
            }
            String url = setupStep.getUrl();
            if (url == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ProxyStepMissingUrl"), stepName, new Object[0])); //$NON-NLS-1$
            }
            verifyUrlFormat(url);
            HttpGet get = new HttpGet(url);
            LOGGER.debug(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.RequestingStepContent"), stepName, new Object[0]));
            // Any status other than 200 throws from checkStatusCode, which has already released
            // the response.
            HttpResponse response = executeHttpRequest(get, HttpStatus.SC_OK);
            try {
                if (response.getEntity() == null) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.EmptyResponseContent"), stepName, new Object[0])); //$NON-NLS-1$
                } else {
                    // The fetched definition is not itself checked for isProxy, so only one level
                    // of placeholder is resolved.
                    setupStep = (ISetupStep)BindingFactory.bind(JSONObject.parse(
                            new InputStreamReader(response.getEntity().getContent())), ISetupStep.class);
                }
            } finally {
                // Releases the response whether binding succeeds or fails.
                HttpResponseUtil.finalize(response);
            }
        }
        return setupStep;
    }

    /**
     * @param step
     * @throws IOException
     * @throws TeamRepositoryException
     * @throws SetupCanceledException
     */
    private void executeSetupStep(ISetupStep step) throws  IOException, TeamRepositoryException, SetupCanceledException {

        // Resolved first, so the page id, the conditions, the messages and the events all use the
        // fetched definition.
        step = checkForProxy(step);
        LOGGER.debug(String.format("Executing step:%n%s", step)); //$NON-NLS-1$
        // Set before any prompting, so every value recorded during this step is qualified with the
        // step's id. It is not reset afterwards.
        currentPageId = step.getId();

        fireStepAboutToExecute(step);

        // Evaluated once. The result both controls execution and reduces the messages to log-only
        // when the condition fails.
        boolean trueConditionMet = allRequiredConditionsMet(step);

        // A step flagged to skip shows no step messages at all; one whose condition fails is only
        // logged.
        if (!Boolean.TRUE.equals(step.getSkipStep())) {
            displayStepMessages(step, !trueConditionMet);
        }
        if (shouldExecuteStep(step, trueConditionMet)) {
            List<IChoice> choices = step.getChoices();
            List<IService> services = step.getServices();
            // Choices win when both lists are present. A step whose lists are non-null but empty
            // passes shouldExecuteStep and then reaches the IllegalStateException.
            if (choices != null  && choices.size() > 0) {
                processChoices(choices);
            } else if (services != null && services.size() > 0) {
                processServices(services);
            } else
                throw new IllegalStateException();
        } else {
            // Chooses the log message: explicitly skipped or missing content when the conditions
            // held, condition not met otherwise.
            String msg = (trueConditionMet ? "ScriptableSetupWizardProcessor.SkippingSetupStep" : "ScriptableSetupWizardProcessor.ConditionNotMet"); //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.info(NLS.bind(Messages.getClientString(msg), step.getDisplayName(), new Object[0]));
        }

        fireStepCompleted(step);
    }

    /**
     * @param services
     * @throws IOException
     * @throws TeamRepositoryException
     */
    private void processServices(List<ISetupStep.IService> services) throws IOException, TeamRepositoryException {
        // Services run in order, and the first exception stops the remaining ones.
        for (IService service : services) {
            invokeSetupService(service);
        }
    }

    /**
     * @param choices
     * @throws IOException
     * @throws TeamRepositoryException
     * @throws SetupCanceledException
     */
    private void processChoices(List<ISetupStep.IChoice> choices) throws IOException, TeamRepositoryException, SetupCanceledException {
        for (int i = 0; i < choices.size(); i++) {
            ISetupStep.IChoice choice = choices.get(i);
            String choiceType = choice.getType();
            // The "foreach" type is matched ignoring case; every other type, including null, goes
            // to option handling.
            boolean isForEach = (choiceType != null && choiceType.equalsIgnoreCase("foreach")); //$NON-NLS-1$
            if (isForEach)
                executeSetupStepChoiceForEach(choice);
            else
                executeSetupStepChoiceOptions(choice);
        }
    }

    /**
     * @param step
     * @param logOnly
     */
    private void displayStepMessages(ISetupStep step, boolean logOnly) {
        // Always logged. It reaches the monitor, together with the indented description, only when
        // logOnly is false.
        String executingStepMessage = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ExecutingSetupStep"), //$NON-NLS-1$
                step.getDisplayName(),
                new Object[0]);
        LOGGER.info(executingStepMessage);
        if (logOnly)
            return;
        monitor.performingTask(executingStepMessage);
        String stepDescription = step.getDescription();
        if (stepDescription != null) {
            stepDescription = addNewLineFormatting(stepDescription, TAB);
            monitor.performingTask(String.format("%s%s", TAB, stepDescription)); //$NON-NLS-1$
        }
    }

    /**
     * @param stringToFormat
     * @param formatString
     * @return
     */
    private String addNewLineFormatting(String stringToFormat, String formatString) {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$ 
        // Only the platform line separator is matched. Example on a system using "\n" with TAB:
        // "a\nb" becomes "a\n  b", and the caller's TAB prefix gives "  a\n  b". Other line
        // endings are left unindented.
        return stringToFormat.replace(newLine, newLine + formatString);
    }

    /**
     * The message combines the given application name with the Throwable's message, and the full
     * stack trace is logged too.
     */
    private void logException(Throwable t, String appName) {
        LOGGER.error(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ErrorExecutingSetup"), //$NON-NLS-1$
                appName, new Object[] { t.getMessage() }), t);
    }

    /**
     * Uses the extended name, so nested processors log their own application and URL.
     */
    private void logException(Throwable t) {
        logException(t, getExtendedApplicationName());
    }

    /**
     * @param name
     * @return
     * @throws TeamRepositoryException
     */
    private String getPropertyValue(String name, String sensitivity) throws TeamRepositoryException {
        // Example: with page "db" and no suffix, name "user" asks the callback for "db:user" and
        // records the answer. Name "db:user" is read only from recorded answers, with a suffix
        // such as "1" making the key "1:db:user".
        boolean isBackReference = name.contains(NAMESPACE_SEPARATOR);
        if (isBackReference) return responseProperties.getProperty(getFullPropertyName(name));
        // Plain names are qualified before the callback is asked, so the callback sees the same
        // key that is recorded.
        name = getFullPropertyName(name);
        String value = callback.getPropertyValue(name, sensitivity);
        // A null answer is not recorded, which leaves the caller to decide whether to prompt.
        if (value != null)
            recordProperty(name, value);
        return value;
    }

    /**
     * @param name
     * @return
     */
    private String getFullPropertyName(String name) {

        // Empty segments are left out. Example with suffix "2" and page "p": "x" becomes "2:p:x",
        // "q:x" becomes "2:q:x", and "a:b:c" is kept as is. A name with four or more parts throws.
        String context = (currentSuffix != null ? currentSuffix + NAMESPACE_SEPARATOR : ""); //$NON-NLS-1$
        String page = (currentPageId != null ? currentPageId + NAMESPACE_SEPARATOR : ""); //$NON-NLS-1$
        String[] parts = name.split(NAMESPACE_SEPARATOR);
        switch (parts.length) {
        case 1:
            name = String.format("%s%s%s", context, page, name); //$NON-NLS-1$
            break;
        case 2:
            name = String.format("%s%s", context, name); //$NON-NLS-1$
            break;
        case 3:
            break;
        default:
            throw new IllegalStateException(String.format("Internal Error: the name \'%s\' is in an invalid format", name)); //$NON-NLS-1$
        }
        return name;
    }

    /**
     * @param propertyName
     * @param value
     */
    private void recordProperty(String propertyName, String value) {
        // Stores under the qualified name and overwrites any answer already recorded under that
        // key.
        responseProperties.put(getFullPropertyName(propertyName), value);
    }

    /**
     * @param choice
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private void executeSetupStepChoiceOptions(IChoice choice) throws IOException, TeamRepositoryException {
        // The choice description is shown before any lookup or prompt.
        String description = choice.getDescription();
        if (description != null) {
            monitor.performingTask(String.format("%s%s", TAB, description)); //$NON-NLS-1$
        }
        String name = choice.getName();
        String choiceType = choice.getType();
        // Confirmation choices map a yes/no answer onto option values "true"/"false" instead of
        // offering a numbered list.
        boolean isConfirmation = (choiceType != null && choiceType.equalsIgnoreCase("confirmation")); //$NON-NLS-1$

        // A choice without options but with services is treated as a single option with a null
        // value. With neither, the option list is empty.
        List<IOption> options = choice.getOptions();
        if (options == null) {
            options = new ArrayList<IOption>();
            List<IService> services = choice.getServices();
            if (services != null) {
                options.add(new SingletonOption(services));
            }
        }
        int optionNumber = 0;

        // optionNumber is a 1-based index into the options, and 0 means no match. Example: options
        // valued "a" and "b" with a recorded value "b" select option 2, and no prompt follows
        // unless the callback prompts for all values.
        String optionValue = (name == null ? null : getPropertyValue(name, choice.getSensitivity()));
        if (optionValue != null) {
            for (int j = 0; j < options.size(); j++) {
                IOption option = options.get(j);
                if (optionValue.equals(option.getValue())) {
                    optionNumber = j + 1;
                    break;
                }
            }
        }
        // A prompt may be needed when no option matched or when the callback asks to prompt for
        // all values.
        if (optionNumber == 0 || callback.shouldPromptAll()) {
            // For a confirmation, an existing but unmatched value still counts as an answer and is
            // parsed below rather than prompted for.
            boolean shouldPromptForValue = optionNumber == 0 && (!isConfirmation || (isConfirmation && optionValue == null));
            // A single non-confirmation option, including the services-only case, is chosen
            // without asking.
            if (isConfirmation || options.size() != 1) {
                // When a value is needed but the callback refuses prompting, setup stops with the
                // qualified property name in the message.
                if (shouldPromptForValue && callback.shouldNotPrompt()) {
                    throw new RuntimeException(NLS.bind(
                            Messages.getClientString("ScriptableSetupWizardProcessor.NoValueProvidedAndPromptingOff"), //$NON-NLS-1$
                            getFullPropertyName(name),
                            new Object[0]));
                }
                String defaultValue = choice.getDefaultValue();
                String displayName = choice.getDisplayName();
                if (isConfirmation) {
                    // An existing value is parsed as a boolean, so anything other than "true" in
                    // any case, such as "yes", becomes "false". Otherwise the user is asked, with
                    // the default parsed the same way or false when absent.
                    Boolean confirmed = null;
                    if (optionValue != null) {
                        confirmed = Boolean.parseBoolean(optionValue);
                    } else
                        confirmed = callback.promptForConfirmation(displayName == null ? name
                                : displayName, (defaultValue != null ? Boolean.parseBoolean(defaultValue) : false));

                    optionValue = confirmed.toString();
                    // The yes/no answer is then matched against the option values "true"/"false".
                    // If neither exists, optionNumber stays 0 and no option is selected.
                    for (int j = 0; j < options.size(); j++) {
                        IOption option = options.get(j);
                        if (optionValue.equals(option.getValue())) {
                            optionNumber = j + 1;
                            break;
                        }
                    }
                } else {
                    // defaultChoice stays -1 when no option value equals the default ignoring
                    // case. Otherwise it is the 1-based position of the last matching option.
                    int defaultChoice = -1;

                    List<String> values = new ArrayList<String>();
                    for (int j = 0; j < options.size(); j++) {
                        IOption option = options.get(j);
                        String value = option.getValue();
                        // Compared ignoring case, unlike the exact equals used when matching
                        // recorded values above.
                        if (value.equalsIgnoreCase(defaultValue)) {
                            defaultChoice = j + 1;
                        }
                        String optionDisplayName = option.getDisplayName();
                        if (optionDisplayName == null) {
                            optionDisplayName = value;
                        }
                        values.add(optionDisplayName);
                    }
                    // The callback returns a 1-based choice. Labels fall back to the option value
                    // when no display name is given.
                    optionNumber = callback.promptForInteger(displayName, null, values, defaultChoice);
                }
            } else
                optionNumber = 1;
        }
        IOption selectedOption = null;
        // The selected option's value replaces the looked-up value. A SingletonOption has a null
        // value, so choosing it records nothing.
        if (optionNumber > 0) {
            selectedOption = options.get(optionNumber - 1);
            optionValue = selectedOption.getValue();
        }
        // Recorded under the qualified name, so later %name% references in this step's services
        // resolve to the chosen value.
        if (optionValue != null) {
            recordProperty(name, optionValue);
        }

        // Nested choices take precedence over services and run recursively, each with its own
        // lookup and prompt.
        if (selectedOption != null) {
            List<ISetupStep.IChoice> nestedChoices = selectedOption.getChoices();
            if (nestedChoices != null && !nestedChoices.isEmpty()) {
                for (int i = 0; i < nestedChoices.size(); i++) {
                    IChoice nestedChoice = nestedChoices.get(i);
                    executeSetupStepChoiceOptions(nestedChoice);
                }
            } else {
                // An option without nested choices or services ends the choice here.
                List<ISetupStep.IService> services = selectedOption.getServices();
                if (services == null)
                    return;
                for (int j = 0; j < services.size(); j++) {
                    IService service = services.get(j);
                    invokeSetupService(service);
                }
            }
        }
    }

    /**
     * Prompt for a value for a choice type of foreach
     *
     * @param choice
     * @throws IOException
     * @throws TeamRepositoryException
     * @throws SetupCanceledException
     */
    private void executeSetupStepChoiceForEach(IChoice choice) throws IOException, TeamRepositoryException, SetupCanceledException {
        // The count for a foreach is an ordinary property, looked up and prompted for like any
        // parameter.
        String name = choice.getName();
        String value = getPropertyValue(name, choice.getSensitivity());
        // Prompted when missing or when the callback asks to prompt for all values. The prompt
        // itself records the answer.
        if (value == null || callback.shouldPromptAll()) {
            value = promptForValueAndRecord(name, choice);
        }

        // Null is possible when a sensitive prompt falls back to its default without recording it,
        // and in that case nothing runs.
        if (value == null) {
            return;
        }

        // The value must be a decimal integer, and zero or a negative count records "0" and runs
        // no services.
        int count = Integer.parseInt(value);
        if ( count <= 0 ) {
            recordProperty(name, "0"); //$NON-NLS-1$
            return;
        }

        // A count with no services does nothing.
        List<IService> services = choice.getServices();
        if (services == null || services.size() == 0)
            return;

        // Saved so the suffix of an enclosing context is put back after the loop.
        String oldSuffix = currentSuffix;

        // Example: count "2" with one service runs it twice, with suffix "1" and then "2", so
        // values are recorded as "1:page:name" and "2:page:name".
        for (int i = 1; i <= count; i++) {
            for (int j = 0; j < services.size(); j++) {
                IService service = services.get(j);
                currentSuffix = Integer.toString(i);
                try {
                    invokeSetupService(service);
                } catch (SetupCanceledException e) {
                    throw e;
                } catch (TeamRepositoryException e) {
                    logException(e);
                    setSetupHasErrors(true);
                }
            }
        }

        // Restored after the loop completes normally.
        currentSuffix = oldSuffix;
    }

    /**
     * @param paramName
     * @param promptable
     * @return
     * @throws IOException
     * @throws TeamRepositoryException
     */
    private String promptForValueAndRecord(String paramName, IPromptable promptable) throws IOException, TeamRepositoryException {
        // Order: a default-only parameter skips prompting. A boolean asks yes/no. A list of
        // choices asks for a number. A sensitive value is prompted specially. Anything else is a
        // plain text prompt. A null result falls back to the default, then to "".
        String promptedValue = null;
        String description = promptable.getDescription();
        if (description != null) {
            description = addNewLineFormatting(description, TAB+TAB);
        }
        String displayName = promptable.getDisplayName();
        if (displayName == null) {
            displayName = paramName;
        }
        // With useDefaultValue set, nothing is asked and the default, or "", is recorded.
        Boolean useDefaultValue = promptable.getUseDefaultValue();
        if (useDefaultValue != null && useDefaultValue) {
        } else {
            // The yes/no answer is stored as "true" or "false", with the default parsed as a
            // boolean.
            if (promptable instanceof IBooleanPromptable) {
                promptedValue = Boolean.toString(callback.promptForConfirmation(promptable.getDisplayName(),
                        Boolean.parseBoolean(promptable.getDefaultValue())));
            } else {
                // Only promptables that can nest parameter choices offer a numbered list.
                // Otherwise choices stays null and a free value is asked for.
                List<IParameterChoice> choices = null;
                if (promptable instanceof INestableParameterChoices) {
                    choices = ((INestableParameterChoices) promptable).getChoices();
                }
                if (choices != null) {
                    // defaultChoice is the 1-based position of the last choice whose value exactly
                    // equals the default, or -1.
                    int defaultChoice = -1;
                    List<String> values = new ArrayList<String>();
                    for (int j = 0; j < choices.size(); j++) {
                        IParameterChoice choice = choices.get(j);
                        String value = choice.getValue();
                        if (value.equals(promptable.getDefaultValue())) {
                            defaultChoice = j + 1;
                        }
                        String choiceDisplayName = choice.getDisplayName();
                        if (choiceDisplayName == null) {
                            choiceDisplayName = value;
                        }
                        values.add(choiceDisplayName);
                    }
                    int choiceNumber = callback.promptForInteger(displayName, description, values, defaultChoice);
                    // A result of zero or below leaves the value null, so the default or "" is
                    // recorded.
                    if (choiceNumber > 0) {
                        IParameterChoice choice = choices.get(choiceNumber - 1);
                        // A choice marked as exit cancels the whole setup, carrying the answers
                        // recorded so far.
                        if (Boolean.TRUE.equals(choice.getExit())) {
                            throw new SetupCanceledException(getResponseProperties());
                        }
                        promptedValue = choice.getValue();
                    }
                } else {
                    String sensitivity = promptable.getSensitivity();
                    if (isSensitive(sensitivity)) {
                        // "sensitivePropertyCreation" asks the callback to prompt twice. Both
                        // sensitive kinds pass the qualified name of the promptable.
                        boolean promptTwice = sensitivity.equals("sensitivePropertyCreation"); //$NON-NLS-1$
                        promptedValue = callback.promptForSensitiveValue(displayName, promptable.getDefaultValue(),
                                description, promptTwice, getFullPropertyName(promptable.getName()));
                        // A null answer with a default present is returned without recording, so
                        // the default does not end up in the response properties.
                        boolean usedDefaultSensitiveValue = (promptedValue == null && promptable.getDefaultValue() != null);
                        if (usedDefaultSensitiveValue) {
                            return promptedValue;
                        }
                    } else
                        promptedValue = callback.promptForValue(displayName, promptable.getDefaultValue(), description);
                }
            }
        }
        // A value is always recorded from here on, using the default when there is one and ""
        // otherwise.
        if (promptedValue == null) {
            if (promptable.getDefaultValue() != null) {
                promptedValue = promptable.getDefaultValue();
            } else {
                promptedValue = ""; //$NON-NLS-1$
            }
        }
        // Recorded under the qualified name of paramName, the caller's name, which may differ from
        // the promptable's own name.
        recordProperty(paramName, promptedValue);
        return promptedValue;
    }

    /**
     * @param sensitivity
     */
    private boolean isSensitive(String sensitivity) {
        // Only these two exact, case-sensitive values count as sensitive.
        if (sensitivity != null && (sensitivity.equals("sensitiveProperty") || sensitivity.equals("sensitivePropertyCreation"))) { //$NON-NLS-1$ //$NON-NLS-2$
            return true;
        } else
            return false;
    }

    /**
     * @param service
     * @throws IOException
     * @throws TeamRepositoryException
     */
    private void invokeSetupService(IService service) throws IOException, TeamRepositoryException {

        // The handler class depends on the service type; see getServiceHandler.
        IServiceHandler serviceHandler = getServiceHandler(service);
        try {
            serviceHandler.doCall();
        } catch (SetupCanceledException e) {
            // SetupCanceledException is a TeamRepositoryException, so it is caught first to keep
            // cancellations out of the error log.
            throw e;
        } catch (TeamRepositoryException e) {
            LOGGER.error(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ErrorInvokingService"), service.getUrl(), new Object[0]), e); //$NON-NLS-1$
            throw e;
        }
    }

    private ISetupWizard fetchWizard(String appRepositoryUrl) throws IOException, TeamRepositoryException {
        // Example: base "b/" becomes "b/rootservices". The trailing slash is trimmed first so the
        // path is not doubled.
        String rootServicesUrl = UriUtil.trimTrailingSlash(appRepositoryUrl) + ROOTSERVICES_PATH;

        String taskMsg =  NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.RequestingWizard"), appRepositoryUrl, new Object[0]); //$NON-NLS-1$
        monitor.performingTask(taskMsg);
        // Null when the root services document cannot be read or does not list the descriptor
        // service.
        String setupDescriptorUrl = getSetupDescriptorServiceUrl(rootServicesUrl);

        if (setupDescriptorUrl != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            FilterSet filterSet = callback.getFilterSet();
            // The query always names a filter, SCRIPT when the callback gives none, and
            // client=script, URL-encoded as UTF-8.
            if (filterSet == null) filterSet = FilterSet.SCRIPT;
            params.add(new BasicNameValuePair("filter", filterSet.name())); //$NON-NLS-1$
            params.add(new BasicNameValuePair("client", "script")); //$NON-NLS-1$ //$NON-NLS-2$
            String qString = URLEncodedUtils.format(params, "UTF-8"); //$NON-NLS-1$
            HttpGet request = new HttpGet(setupDescriptorUrl + "?" + qString); //$NON-NLS-1$
            LOGGER.debug(String.format("#fetchWizard request URI: %s", request.getURI())); //$NON-NLS-1$
            request.addHeader("Accept", MediaType.JSON.toString()); //$NON-NLS-1$
            HttpResponse response = null;
            try {
                // Any status other than 200 throws. The body is bound straight into an
                // ISetupWizard.
                response = executeHttpRequest(request, HttpStatus.SC_OK);
                return (ISetupWizard)BindingFactory.bind(JSONObject.parse(new InputStreamReader(response.getEntity().getContent())),
                        ISetupWizard.class);
            } finally {
                // Runs even when binding fails. It also receives null if the request itself threw.
                HttpResponseUtil.finalize(response);
            }
        } else {
            // A missing descriptor service is reported to the monitor and yields null. runSetup
            // then fails, while a registration handler only logs and skips the application.
            String noWizard = Messages.getClientString("ScriptableSetupWizardProcessor.NoWizard"); //$NON-NLS-1$
            monitor.performingTask(noWizard);
            return null;
        }
    }

    private IServiceHandler getServiceHandler(ISetupStep.IService service) {
        String serviceType = service.getType();
        IServiceHandler handler = null;
        // Type names are matched exactly. Null or unknown types get the generic ServiceHandler,
        // which validates arguments before sending.
        if ("configUpdate".equals(serviceType)) { //$NON-NLS-1$
            handler = new ConfigUpdateServiceHandler(service);

        } else if ("registration".equals(serviceType)) { //$NON-NLS-1$
            handler = new ApplicationRegistrationServiceHandler(service);

        } else if ("authorize".equals(serviceType)) { //$NON-NLS-1$
            handler = new AuthorizeServiceHandler(service);

        } else
            handler = new ServiceHandler(service);
        return handler;
    }

    /**
     * Only a 302 carried by the exception is followed, and any other status rethrows the original
     * exception. The new location is fetched with GET, and a further TeamServiceException is
     * handled by recursion.
     */
    protected HttpResponse followRedirects(TeamServiceException ex)
            throws TeamServiceException, TeamRepositoryException, IOException {

        int statusCode = ex.getStatusCode();
        if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY)
            throw ex;

        String newLocation = getLocationMustNotBeNull(ex);

        HttpResponse response = null;
        try {
            response = executeHttpRequest(new HttpGet(newLocation));
        } catch (TeamServiceException tse) {
            HttpResponseUtil.finalize(response);
            response = followRedirects(tse);
        }
        return response;
    }

    /**
     * Reads the first header named exactly "Location", matched case-sensitively. A missing header
     * throws IllegalStateException.
     */
    private String getLocationMustNotBeNull(TeamServiceException ex) {
        for (Header h : ex.getHeaders()) {
            if (h.getName().equals("Location")) //$NON-NLS-1$
                return h.getValue();
        }
        throw new IllegalStateException(Messages.getClientString("ScriptableSetupWizardProcessor.NoLocationInAuthorizeResponse")); //$NON-NLS-1$
    }

    protected String getRepositoryUrl(String urlString) throws MalformedURLException{
        URL url = new URL(urlString);
        String path = url.getPath();
        if (path.startsWith("/") && path.length() > 1) { //$NON-NLS-1$
            String[] segments = path.substring(1).split("/"); //$NON-NLS-1$
            path = new StringBuilder("/").append(segments[0]).toString(); //$NON-NLS-1$
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), path).toExternalForm();

    }

    private HttpResponse executeHttpRequest(HttpUriRequest request) throws TeamRepositoryException {
        // addHeader appends rather than replaces, so a request that already set Accept carries
        // both values.
        request.addHeader("Accept-Charset", "UTF-8,*");
        request.addHeader("Accept", "text/json");
        HttpResponse response = null;
        try {
            // Any exception from the client, checked or not, is wrapped with the request URI.
            response = httpClient.send(request);
        } catch (Exception e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ErrorExecutingHTTPRequest"), //$NON-NLS-1$
                        request.getURI(),
                        new Object[0]),  e);
        }
        return response;
    }
    /**
     * On a mismatch the response is released and an exception thrown, so callers only receive
     * responses with the expected status and must release them themselves.
     */
    private HttpResponse executeHttpRequest(HttpUriRequest request, int expectedStatus) throws TeamRepositoryException {
        HttpResponse response = executeHttpRequest(request);
        checkStatusCode(request, response, expectedStatus);
        return response;
    }

    /**
     * Uses the first Location header. A 302 without one is an IllegalStateException rather than a
     * silent stop.
     */
    private String getLocationMustNotBeNull(HttpResponse response) {
        org.apache.http.Header locationHeader = response.getFirstHeader("Location");//$NON-NLS-1$
        if (locationHeader != null)
            return locationHeader.getValue();
        else
            throw new IllegalStateException(Messages.getClientString("ScriptableSetupWizardProcessor.NoLocationInAuthorizeResponse")); //$NON-NLS-1$
    }

    protected HttpResponse followRedirects(HttpResponse response)
            throws TeamServiceException, TeamRepositoryException, IOException {

        // Only 302 is followed, and other redirect codes are returned as they are. Each previous
        // response is released before its Location is fetched with GET.
        while (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
            String newLocation = getLocationMustNotBeNull(response);
            HttpResponseUtil.finalize(response);
            response = executeHttpRequest(new HttpGet(newLocation));
        }
        return response;
    }

    /**
     * On a status mismatch, the body is first read as a serialized JSON exception. A
     * TeamRepositoryException found there is thrown as is, and any other Throwable is wrapped.
     * With no body or an unreadable one, a RuntimeException names the expected status, the URI and
     * the actual status.
     */
    private void checkStatusCode(HttpUriRequest request, HttpResponse response, int expectedStatus) throws TeamRepositoryException {
        int status = response.getStatusLine().getStatusCode();
        if (status != expectedStatus) {
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // A deserialization failure is swallowed, so the status-code message below is
                    // the fallback.
                    IDeserializer2 deserializer = IDeserializer2.FACTORY.newInstance(MediaType.JSON, null);
                    Throwable t = null;
                    try {
                        t = deserializer.deserializeException(
                                new InputStreamReader(entity.getContent()),
                                        ScriptableSetupWizardProcessor.class.getClassLoader(), null);
                    } catch (Exception e) {
                        // do nothing - will throw a general exception using status code
                    }
                    if (t != null) {
                        if (t instanceof TeamRepositoryException) {
                            throw (TeamRepositoryException)t;
                            } else
                                throw new TeamRepositoryException(t);
                    }
                }
                throw new RuntimeException(NLS.bind(
                        Messages.getClientString("ScriptableSetupWizardProcessor.ErrorHttpStatus"), //$NON-NLS-1$
                        expectedStatus,
                        new Object[] {request.getURI(), status}));
            } finally {
                // The response is released on every mismatch path, whichever exception leaves.
                HttpResponseUtil.finalize(response);
            }
        }
    }
    /**
     *
     * @param rootServicesUrl
     *            The root services URL for the repository server
     * @return the setup descriptor service url or null if the service was not found
     */
    private String getSetupDescriptorServiceUrl(String rootServicesUrl)  {
        RootServicesUtil rsu = RootServicesUtil.instance(rootServicesUrl);
        // A root services document that cannot be initialized is logged as an error and treated
        // like a missing service.
        if (!rsu.initRootServicesDoc().isOK()) {
            LOGGER.error(NLS.bind(
                    Messages.getClientString("ScriptableSetupWizardProcessor.InvalidRootServices"), //$NON-NLS-1$
                            rootServicesUrl, new Object[0]));
            return null;
        }
        // Null when the document lacks the service. That case is only logged at info level, since
        // a server may have no setup wizard.
        String serviceUrl = rsu.getService(NS_JFS, SERVICE_TYPE_SETUP_DESCRIPTOR);

        if (serviceUrl == null) {
            LOGGER.info(NLS.bind(
                    Messages.getClientString("ScriptableSetupWizardProcessor.NoSetupDescriptorService"), //$NON-NLS-1$
                    rootServicesUrl, new Object[0]));
        }
        return serviceUrl;
    }

    /**
     * Returns the value of the first pair with that exact name, or null.
     */
    private String getRequestArg(List<NameValuePair> args, String name) {
        for (NameValuePair pair : args) {
            if (pair.getName().equals(name))
                return pair.getValue();
        }
        return null;
    }

    /**
     * Template for calling one setup service. doCall announces the description, then execute
     * collects parameter values and builds arguments (the subclass validation hook runs there). It
     * sends the request only if the argument check passes, then performs post-call processing.
     * Subclasses override the hooks to change validation, messages and post-call work.
     */
    abstract class AbstractServiceHandler implements IServiceHandler {

        private IService service = null;

        public AbstractServiceHandler(IService service) {
            this.service = service;
        }

        protected IService getService() {
            return service;
        }

        public String getDescription() {
            return service.getDescription();
        }

        public String getUrl() {
            return service.getUrl();
        }

        /**
         * Never returns null, so callers can iterate without a check.
         */
        public List<IParameter> getParameters() {
            List<IParameter> parameters = service.getParameters();
            return (parameters != null ? parameters : new ArrayList<IParameter>());
        }

        /**
         * Parameters flagged validation-only. ConfigUpdateServiceHandler validates them but
         * removes them before sending.
         */
        public List<IParameter> getValidateOnlyParameters() {
            List<IParameter> validateOnlyParameters = new ArrayList<IParameter>();
            for (IParameter parameter : getParameters()) {
                if (Boolean.TRUE.equals(parameter.getValidationOnly()))
                    validateOnlyParameters.add(parameter);
            }
            return validateOnlyParameters;
        }

        /**
         * Defaults to POST. The descriptor's method name is upper-cased with Locale.ROOT, so "put"
         * matches PUT whatever the default locale.
         */
        public HttpMethod getMethod() {

            HttpMethod httpMethod = HttpMethod.POST;

            String methodValue = service.getHttpMethod();
            if (methodValue != null) {
                httpMethod = HttpMethod.fromString(methodValue.toUpperCase(Locale.ROOT));
            }

            // Thrown when HttpMethod.fromString yields null for the given name.
            if (httpMethod == null) {
                throw new IllegalStateException(String.format("Unknown http method: %s", methodValue)); //$NON-NLS-1$
            }

            return httpMethod;
        }

        /**
         * Matches parameter names exactly and returns null when none matches.
         */
        public IParameter getParameter(String name) {
            List<IParameter> parms = getParameters();
            if (parms != null) {
                for (IParameter parm : parms) {
                    String pName = parm.getName();
                    if (pName != null && pName.equals(name))
                        return parm;
                }
            }
            return null;
        }

        /**
         * Defaults to 200 when the descriptor gives no expected status.
         */
        public int getExpectedResponse() {
            Long rc = service.getExpectedResponse();
            return (rc == null ? HttpStatus.SC_OK :  rc.intValue());
        }

        /**
         * Final, so every handler shows the service description before its own execute runs.
         */
        public final void doCall() throws IOException, TeamRepositoryException {
            String serviceDescription = getDescription();
            if (serviceDescription != null) {
                monitor.performingTask(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ServiceDescription"), //$NON-NLS-1$
                        serviceDescription, new Object[0]));
            }
            execute();
        }

        public void execute() throws IOException, TeamRepositoryException {
            List<NameValuePair> requestArgs = null;
            requestArgs = new ArrayList<NameValuePair>();
            // Parameters are collected first, so the %name% references in arguments can resolve
            // against the answers just recorded.
            collectParameterValues();
            requestArgs = createRequestArgs();
            // only the argument names are logged, values may be sensitive
            List<String> argNames = new ArrayList<String>();
            for (NameValuePair arg : requestArgs) {
                argNames.add(arg.getName());
            }
            LOGGER.debug(argNames);
            // A false result skips the request and all post-call processing without error.
            if (validateRequestArguments(requestArgs)) executeRequest(requestArgs);
        }

        /**
         * @param requestArgs
         * @throws IOException
         * @throws TeamRepositoryException
         */
        protected void executeRequest(List<NameValuePair> requestArgs) throws IOException, TeamRepositoryException {
            // The URL syntax is checked before any request is built.
            String url = getUrl();
            verifyUrlFormat(url);
            String message = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.InvokingService"), url, new Object[0]); //$NON-NLS-1$
            LOGGER.info(message);
            HttpResponse response = null;
            try {
                // The arguments become the request body for PUT and POST, as described in
                // createHttpRequest.
                HttpUriRequest request = createHttpRequest(url, requestArgs);
                String invokeMsg = getInvokeMessage(requestArgs);
                if (invokeMsg != null)
                    monitor.performingTask(invokeMsg);
                // A wrong status throws, so post-call processing only sees successful responses.
                response = executeHttpRequest(request, getExpectedResponse());
                performPostCallProcessing(response, requestArgs);
            } finally {
                // Released even when post-call processing throws.
                HttpResponseUtil.finalize(response);
            }
        }

        /**
         * Only GET, PUT and POST are built. A GET carries no arguments, since HttpGet encloses no
         * entity and the arguments are not added to its URI.
         */
        private HttpUriRequest createHttpRequest(String uri, List<NameValuePair> requestArgs) throws UnsupportedEncodingException {
            HttpUriRequest request = null;

            HttpMethod method = getMethod();
            if (method == HttpMethod.GET) {
                HttpGet httpGet = new HttpGet(uri);
                request = httpGet;
            } else if (method == HttpMethod.PUT) {
                HttpPut httpPut = new HttpPut(uri);
                request = httpPut;
            } else if (method == HttpMethod.POST) {
                HttpPost httpPost = new HttpPost(uri);
                request = httpPost;
            } else {
                throw new IllegalStateException(String.format("Unsupported http method: %s", method.toString())); //$NON-NLS-1$
            }

            // PUT and POST carry the arguments as a UTF-8 URL-encoded form body.
            if (request instanceof HttpEntityEnclosingRequest) {
                ((HttpEntityEnclosingRequest)request).setEntity(new UrlEncodedFormEntity(requestArgs, "UTF-8")); //$NON-NLS-1$
            }

            return request;
        }

        /**
         * @param requestArgs
         * @return
         */
        protected boolean validateRequestArguments(List<NameValuePair> requestArgs) {
            // The default accepts any list, including an empty one.
            return true;
        }

        /**
         * @param requestArgs
         * @throws TeamRepositoryException
         */
        protected void doValidation(List<NameValuePair> requestArgs) throws TeamRepositoryException {
            // Do nothing
        }

        /**
         * @param requestArgs
         * @return
         */
        protected String getInvokeMessage(List<NameValuePair> requestArgs) {
            // Null means no extra progress message before the request.
            return null;
        }

        /**
         * @param response
         * @param requestArgs
         * @throws IOException
         * @throws TeamRepositoryException
         */
        protected void performPostCallProcessing(HttpResponse response, List<NameValuePair> requestArgs) throws IOException, TeamRepositoryException {
            // Post-call stages run in this order: progress polling, re-authentication, status
            // display, exit. An exit throws only after the earlier stages have finished.
            IProgress progress = service.getProgress();
            if (progress != null) {
                String progressUrl = progress.getUrl();
                // Without a URL in the descriptor, the response's Location header is used. With
                // neither, there is no polling.
                if (progressUrl == null) {
                    org.apache.http.Header header = response.getFirstHeader("Location"); //$NON-NLS-1$
                    if (header != null) {
                        progressUrl = header.getValue();
                    }
                }
                if (progressUrl != null) {
                    verifyUrlFormat(progressUrl);
                    int inProgressCode = progress.getInProgressCode();
                    int completionCode = progress.getCompletionCode();
                    runProgress(progressUrl, inProgressCode, completionCode);
                }
            }
            // After the service call the current user is replaced. With reAuthenticate the same
            // credentials are reused, otherwise the user id and password come from the descriptor,
            // as literals or as % or $ references.
            IAuthenticate authenticate = service.getAuthenticate();
            if (authenticate != null) {
                String logoutUrl = authenticate.getLogoutUrl();
                verifyUrlFormat(logoutUrl);
                if (logoutUrl == null) {
                    throw new IllegalArgumentException("The authenticate element is missing a logout url attribute"); //$NON-NLS-1$
                }
                monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.LogoutUser")); //$NON-NLS-1$
                String userId = null;
                String password = null;
                // Re-authenticating with the same credentials still builds a fresh client through
                // switchUser.
                if (Boolean.TRUE.equals(authenticate.getReAuthenticate())) {
                    userId = ScriptableSetupWizardProcessor.this.credentials.userId;
                    password = ScriptableSetupWizardProcessor.this.credentials.password;
                } else {
                    if (authenticate.getUserId() == null) {
                        throw new IllegalArgumentException("The authenticate element is missing the userId attribute"); //$NON-NLS-1$
                     }
                    // A reference is resolved through getReference, so "$session.userId" yields
                    // the current user and "%name%" a recorded answer.
                    if (isReference(authenticate.getUserId())) {
                        userId = getReference(authenticate.getUserId());
                    } else
                        userId = authenticate.getUserId();
                    if (authenticate.getPassword() == null) {
                        throw new IllegalArgumentException("The authenticate element is missing the password attribute"); //$NON-NLS-1$
                     }
                    if (isReference(authenticate.getPassword())) {
                        password = getReference(authenticate.getPassword());
                    } else
                        password = authenticate.getPassword();
                 }
                // Every later request of this processor, including the following steps and remote
                // wizard fetches, uses the client built here.
                switchUser(userId, password);
            }
            // Each status message in the response body is passed to the monitor in order.
            if (Boolean.TRUE.equals(service.shouldShowStatus())) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    List<IStatus> statuses = SimpleStatus.getStatuses(entity.getContent());
                    for (IStatus status : statuses) {
                        monitor.performingTask(status.getMessage());
                    }
                }
            }
            // An exit element always cancels setup after showing its message, keeping the answers
            // recorded so far.
            IExit exit = service.getExit();
            if (exit != null) {
                String message = exit.getMessage();
                monitor.performingTask(message);
                throw new ScriptableSetupWizardProcessor.SetupCanceledException(getResponseProperties());
            }
        }

        /**
         * @param url
         * @param inProgressCode
         * @param completionCode
         * @throws IOException
         * @throws TeamRepositoryException
         */
        private void runProgress(String url, int inProgressCode, int completionCode) throws IOException, TeamRepositoryException {
            // Polls until the server returns the completion id, with a 1000 ms pause after each
            // in-progress reply. Any other id fails. Example with ids 1 for in progress and 0 for
            // completion: replies 1, 1, 0 give two pauses and then handleStatus.
            boolean complete = false;
            do {
                HttpGet get = new HttpGet(url);
                get.addHeader("Accept", MediaType.JSON.toString()); //$NON-NLS-1$
                HttpResponse response = executeHttpRequest(get, HttpStatus.SC_OK);
                try {
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new IllegalArgumentException(Messages.getClientString(
                                "ScriptableSetupWizardProcessor.Progress.BadResponseEntity")); //$NON-NLS-1$
                    }
                    // Each poll must return 200 with a body holding one status.
                    IStatus result = SimpleStatus.getStatus(entity.getContent());
                    long resultId = result.getId();
                    // The completion id is checked before the in-progress id, so if both codes are
                    // equal the first such reply ends polling.
                    if (resultId == completionCode) {
                        handleStatus(result);
                        complete = true;
                    } else if (resultId == inProgressCode) {
                        // An interruption only shortens the pause, and polling continues.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // An unexpected id fails with the status message from the server.
                        throw new TeamRepositoryException(NLS.bind(Messages.getClientString(
                                "ScriptableSetupWizardProcessor.Progress.OperationFailed"), //$NON-NLS-1$
                                result.getMessage(), new Object[0]));
                    }

                } finally {
                    HttpResponseUtil.finalize(response);
                }
            } while (complete == false);
        }

        /**
         * @param result
         * @throws TeamRepositoryException
         */
        private void handleStatus(IStatus result) throws TeamRepositoryException {
            // The code is compared ignoring case, so "error" also fails. Otherwise the message, or
            // "", is shown.
            if (result.getCode().equalsIgnoreCase("ERROR")) { //$NON-NLS-1$
                throw new TeamRepositoryException(result.getMessage());
            }
            String message = result.getMessage();
            monitor.performingTask(message != null ? message : ""); //$NON-NLS-1$
        }

        /**
         * @return
         * @throws IOException
         * @throws TeamRepositoryException
         */
        protected List<NameValuePair> createRequestArgs() throws IOException, TeamRepositoryException {
            // Builds the request pairs from the descriptor's arguments, in the map's iteration
            // order. Example: {"a":"%x%","b":["1","2"]} with x recorded as "v" gives a=v, b=1,
            // b=2.
            Map<String, Object> args = service.getArguments();
            List<NameValuePair> requestArgs = new ArrayList<NameValuePair>();
            if (args != null) {
                for (Iterator<Map.Entry<String, Object>> iterator = args.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, Object> argEntry = iterator.next();
                    String argName = argEntry.getKey();
                    Object argValue = argEntry.getValue();
                    // A value that is a reference is resolved before its type is checked. A
                    // sensitive reference may resolve to null and the argument is then left out.
                    if (isReference(argValue.toString()))
                        argValue = getReference(argValue.toString());
                    // Arrays expand into repeated pairs with the same name. Entries that are not
                    // strings are dropped.
                    if (argValue instanceof JSONArray) {
                        for (Object entry : (JSONArray)argValue) {
                            if (entry instanceof String) {
                                requestArgs.add(new BasicNameValuePair(argName, entry.toString()));
                            }
                        }
                    } else if (argValue != null) {
                        requestArgs.add(new BasicNameValuePair(argName, argValue.toString()));
                    }
                }
            }
            // The validation hook runs on the finished list. ServiceHandler may re-prompt there
            // and change entries in place.
            doValidation(requestArgs);
            return requestArgs;
        }

        public void collectParameterValues() throws IOException, TeamRepositoryException {

            List<IParameter> params = getParameters();
            if (params != null ) {
                for (int i = 0; i < params.size(); i++) {
                    IParameter param = params.get(i);
                    boolean global = Boolean.TRUE.equals(param.getGloballyAvailable());
                    String paramName = param.getName();

                    // Values found by the callback are recorded at once by getPropertyValue.
                    String paramValue = getPropertyValue(paramName, param.getSensitivity());

                    // A prompt is shown when the value is missing and prompting is allowed, or
                    // always when the callback asks to prompt for all values. A missing value with
                    // prompting refused throws below.
                    if ((paramValue == null && !callback.shouldNotPrompt()) || callback.shouldPromptAll()) {
                        String value = promptForValueAndRecord(paramName, param);

                        // Globally available parameters are stored unqualified in specialValues,
                        // so later services can use "$name" whatever page or suffix was current.
                        if (global) { // record for later use
                            specialValues.put(paramName, value);
                        }
                    } else { // If the parameter exists, it will be in responseProperties
                        // The value was neither found nor allowed to be prompted for, so the
                        // service cannot run.
                        if (paramValue == null) {
                            throw new IllegalStateException(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.NoValueProvidedAndPromptingOff"), //$NON-NLS-1$
                                    paramName,
                                    new Object[0]));
                        }
                        if (global) { // record for later use
                            specialValues.put(paramName, paramValue);
                        }
                    }
                }
            }
        }

        protected String getReference(String referenceString) throws TeamRepositoryException {
            if (isReference(referenceString)) {
                if (referenceString.startsWith("%")) { //$NON-NLS-1$
                    // "%name%" is looked up in the recorded answers after qualification. Example:
                    // page "db" with no suffix maps "%user%" to key "db:user".
                    String referencedPropertyName = referenceString.substring(1, referenceString.length() - 1);
                    String referencedValue = responseProperties.getProperty(getFullPropertyName(referencedPropertyName));

                    // A recorded answer is returned. Otherwise a parameter of this service marked
                    // "sensitiveProperty" yields null, and the argument is then omitted.
                    if (referencedValue != null) return referencedValue;

                    // TODO: This needs some thought
                    boolean noValueAvailable = getParameter(referencedPropertyName).getSensitivity().equals("sensitiveProperty");  //$NON-NLS-1$
                    // Reaching the throw below means a non-sensitive reference had no recorded
                    // answer.
                    if (noValueAvailable) return null;

                    throw new IllegalArgumentException(String.format(
                    "Internal Error: Expected to find a value for the reference %s but one was not found.", referenceString)); //$NON-NLS-1$
                    // TODO: I18N
                } else if (referenceString.startsWith("$")) { //$NON-NLS-1$
                    // "$name" reads specialValues, which hold session credentials and globally
                    // available parameters, without qualification.
                    String referencedPropertyName = referenceString.substring(1);
                    return getSpecialPropertyValue(referencedPropertyName);
                } else
                throw new IllegalArgumentException(String.format(
                        "Internal Error: The reference type for %s is not recognizable.", referenceString)); //$NON-NLS-1$
                // TODO: I18N
            } else
                throw new IllegalArgumentException(String.format(
                        "Internal Error: The value %s is not a reference value", referenceString)); //$NON-NLS-1$
            // TODO: I18N
        }

        /**
         * A missing special value throws instead of returning null, so an unresolved $ reference
         * never reaches a request.
         */
        protected String getSpecialPropertyValue(String referencedPropertyName) {
            String value = specialValues.get(referencedPropertyName);
            if (value != null) {
                return value;
            } else
                throw new IllegalArgumentException(String.format(
                        "Internal Error: The referenced value for %s could not be found", referencedPropertyName)); //$NON-NLS-1$
                // TODO: I18N
        }

        /**
         * A value wrapped in percent signs, or any value starting with "$", is treated as a
         * reference. A literal argument beginning with "$" is therefore resolved, not sent.
         */
        protected boolean isReference(String string) {
            boolean referencingProperty = (string.startsWith("%") && string.endsWith("%")); //$NON-NLS-1$ //$NON-NLS-2$
            boolean referencingSpecialProperty = string.startsWith("$"); //$NON-NLS-1$
            if (referencingProperty || referencingSpecialProperty) {
                return true;
            }
            return false;
        }

        /**
         * Lists parameter details and the URL but no argument values.
         */
        public String toString() {
            return String.format("[description: %s, expectedResponse: %s, parameters: %s, validateOnlyParameters: %s, url: %s]", //$NON-NLS-1$
                 getDescription(), getExpectedResponse(), getParameters(), getValidateOnlyParameters(), getUrl());
        }

    }
    /**
     * Generic service handler that adds server-side validation of the arguments before the request
     * is sent.
     */
    class ServiceHandler extends AbstractServiceHandler {

        public ServiceHandler(IService service) {
            super(service);
        }

        /**
         * @param requestArgs
         * @throws TeamRepositoryException
         */
        protected void doValidation(List<NameValuePair> requestArgs) throws TeamRepositoryException {
            // Posts the arguments to the validation URL. For each error, a result naming one of
            // this service's parameters is either re-prompted, by replacing the argument and
            // validating again, or thrown. An error naming no parameter shows every message and
            // throws CouldNotCompleteStepException.
            boolean revalidate = false;
            IValidation validation = getService().getValidation();

            // A service without a validation element is sent without a check.
            if (validation == null)
                return;

            String taskMsg = Messages.getClientString("ScriptableSetupWizardProcessor.PerformingValidation"); //$NON-NLS-1$
            monitor.performingTask(taskMsg);

            // A malformed URL surfaces as an IOException and is wrapped in TeamRepositoryException
            // below.
            String validateUrl = validation.getValidationUrl();

            HttpResponse validateResponse = null;
            try {
                verifyUrlFormat(validateUrl);
                // The same pairs that will be sent are validated, and sensitive values included.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(requestArgs, "UTF-8"); //$NON-NLS-1$
                HttpPost request = new HttpPost(validateUrl);
                request.addHeader("Accept", MediaType.JSON.toString()); //$NON-NLS-1$
                request.setEntity(entity);
                validateResponse = executeHttpRequest(request, HttpStatus.SC_OK);
                if (validateResponse.getEntity() != null) {
                    List<IResult> results = ValidationResult.getResults(validateResponse.getEntity().getContent());
                    for(IResult result :  results) {
                        // Only error results are acted on, and other results are ignored here.
                        if (ValidationResult.isError(result)) {
                            String propertyName = result.getName();
                            // The result must name a parameter declared by this service. Otherwise
                            // no single value can be re-prompted.
                            if (propertyName != null && getParameter(propertyName) != null) {
                                callback.validationError(ValidationResult.getServiceName(result), result.getMessage());
                                // Re-prompting records the new value and updates the argument list
                                // in place. Validation then runs again after this response is
                                // released.
                                if (callback.shouldRePromptOnError()) {
                                    revalidate = true;
                                     String newValue = promptForValueAndRecord(propertyName, getParameter(propertyName));
                                     replace (propertyName, newValue, requestArgs);
                                } else {
                                    throw new TeamRepositoryException(result.getMessage());
                                }
                            } else {
                                // The exit flag comes from the service's mustPassValidation and
                                // decides whether process aborts or skips the step.
                                displayAllErrorMessages(results);
                                throw new CouldNotCompleteStepException(
                                        Boolean.TRUE.equals(getService().mustPassValidation()), getResponseProperties());
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new TeamRepositoryException(e);
            } catch (EOFException e) {
                // An unexpected end of the validation body becomes a setup exception without
                // response properties.
                throw new ScriptableSetupException(e, null);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            } finally {
                HttpResponseUtil.finalize(validateResponse);
            }
             // Recursion repeats until a validation pass needs no re-prompt, or until an error is
             // thrown.
             if (revalidate) doValidation(requestArgs);
        }

        /**
         * @param results
         */
        private void displayAllErrorMessages(List<IResult> results) {
            // Reports every result in the list, including results that are not errors.
            for(IResult result :  results) {
                callback.validationError(ValidationResult.getServiceName(result), result.getMessage());
            }
        }

        /**
         * Removes every pair with that name and appends one new pair at the end. Example: [a=1,
         * b=2, a=3] with a set to 9 becomes [b=2, a=9]. No match is an IllegalStateException.
         */
        private void replace(String propertyName, String newValue, List<NameValuePair> requestArgs) {
            List<NameValuePair> toRemove = new ArrayList<NameValuePair>();
            for (NameValuePair requestArg : requestArgs) {
                if (requestArg.getName().equals(propertyName)) {
                    toRemove.add(requestArg);
                }
            }
            if (!toRemove.isEmpty()) {
                requestArgs.removeAll(toRemove);
                requestArgs.add(new BasicNameValuePair(propertyName, newValue));
            } else
                throw new IllegalStateException("Internal error"); //$NON-NLS-1$
        }
    }

    /**
     * Registration service handler. After a successful registration it fetches the registered
     * application's wizard and queues a nested processor for it.
     */
    class ApplicationRegistrationServiceHandler extends ServiceHandler {

        private static final String APPLICATION_TITLE = "title"; //$NON-NLS-1$

        public ApplicationRegistrationServiceHandler(IService service) {
            super(service);
        }

        /**
         * A failure is reported to the monitor with the title argument, then rethrown unchanged.
         */
        protected void executeRequest(List<NameValuePair> requestArgs) throws IOException, TeamRepositoryException {
            try {
                super.executeRequest(requestArgs);
                } catch (TeamRepositoryException ex) {
                    String title = getRequestArg(requestArgs, APPLICATION_TITLE);
                    String msg = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ApplicationFailedToRegister"), title, new Object[]{ex.getMessage()}); //$NON-NLS-1$
                    monitor.performingTask(msg);
                    throw ex;
                }
        }

        /**
         * Uses the "title" argument when present, otherwise the default of no message.
         */
        protected String getInvokeMessage(List<NameValuePair> requestArgs) {
            String title = getRequestArg(requestArgs, APPLICATION_TITLE);
            if (title != null) {
                return NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.RegisteringApplication"), title, new Object[0]);  //$NON-NLS-1$
            }
            return super.getInvokeMessage(requestArgs);
        }
        /**
         * @param synchUrl
         * @throws IOException
         * @throws TeamRepositoryException
         */
        private void synchUsers(String synchUrl) throws IOException, TeamRepositoryException {
            // Posts the current user id as a form field and expects 200.
            HttpPost post = new HttpPost(synchUrl);
            BasicNameValuePair pair = new BasicNameValuePair("userId", credentials.userId); //$NON-NLS-1$
            post.setEntity(new UrlEncodedFormEntity(
                    new ArrayList(Collections.singletonList(pair)), "UTF-8"));  //$NON-NLS-1$
            monitor.performingTask(Messages.getClientString("ScriptableSetupWizardProcessor.SynchronizeUsers")); //$NON-NLS-1$
            HttpResponse response = executeHttpRequest(post, HttpStatus.SC_OK);
            HttpResponseUtil.finalize(response);
        }

        /**
         * Replaces rather than extends the base post-call processing, so progress, authenticate,
         * status and exit elements of a registration service are not acted on here.
         */
        protected void performPostCallProcessing(HttpResponse response, List<NameValuePair>requestArgs) throws IOException, TeamRepositoryException {

            // Without a "rootServices" argument the registration has no follow-up.
            String rootSvcsUrl = findArgValue(requestArgs, "rootServices"); //$NON-NLS-1$
            if (rootSvcsUrl != null) {
                // The argument must end in "/scr". Example: "base/scr" gives application URL
                // "base".
                Matcher match = Pattern.compile("/scr$").matcher(rootSvcsUrl); //$NON-NLS-1$
                if (match.find()) {
                    String appRepoUrl = rootSvcsUrl.substring(0, match.start());
                    // Fetched with this processor's current client. Null means the application
                    // offers no wizard, which is only logged.
                    ISetupWizard remoteWizard = fetchWizard(appRepoUrl);
                    String title = getApplicationTitle(response);
                    if (remoteWizard == null) {
                        String setupUrl = HttpUtil.trimLeadingSlash(appRepoUrl) + "/" + "setup"; //$NON-NLS-1$ //$NON-NLS-2$
                        LOGGER.info(NLS.bind(
                                Messages.getClientString("ScriptableSetupWizardProcessor.NoWizardForApp"), //$NON-NLS-1$
                                title,
                                new Object[] {setupUrl}));
                        return;
                    }
                    // Fills in a run order only when the remote wizard has none, before the queue
                    // is sorted.
                    setDefaultSetupOrder(remoteWizard, title);
                    // The nested processor shares the answers, the callback and the current
                    // credentials. Its name is the registration title and its suffix comes from
                    // the title argument. The parent's repository URL becomes its proxy URL.
                    SetupOptions options = new SetupOptions();
                    options.repositoryUrl = appRepoUrl;
                    options.callback = callback;
                    options.wizard = remoteWizard;
                    options.responses = responseProperties;
                    options.suffix = getSuffix(requestArgs);
                    options.credentials = credentials;
                    options.applicationName = title;
                    options.proxyServletUrl = ScriptableSetupWizardProcessor.this.repositoryUrl;

                    ScriptableSetupWizardProcessor remoteWizardProcessor = new ScriptableSetupWizardProcessor(options);

                    // Queued, not run: process runs it after the numbered steps of this wizard.
                    remoteWizards.add(remoteWizardProcessor);
                    String synchUrl = remoteWizard.getSynchronizeUsersUrl();
                    if (synchUrl != null) {
                        // A sync failure marks errors and is logged with the user id at debug
                        // level, and setup continues.
                        try {
                            synchUsers(synchUrl);
                        } catch (Exception e) {
                            setSetupHasErrors(true);
                            String message = NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.ErrorSynchronizingUsers"), e.getMessage(), new Object[0]); //$NON-NLS-1$
                            LOGGER.error(message, e);
                            LOGGER.debug(String.format("synchUrl: %s\tuserId: %s", synchUrl, credentials.userId)); //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        private void setDefaultSetupOrder(ISetupWizard remoteWizard, String appName) {
            // An explicit run order from the wizard is never overridden.
            if (remoteWizard.getRunOrder() != null) return;
            long runOrder = 50;

            // Name checks apply in order and the first match wins: one name adds 150, three add
            // 250, and one sets an absolute 1000. Example: a title with no listed name stays at
            // 50, the first listed name gives 200.
            if (appName.contains("Data Collection Component")) //$NON-NLS-1$
                runOrder += 150;
            else if(appName.contains("Design Management")) //$NON-NLS-1$
                runOrder += 250;
            else if(appName.contains("Lifecycle Query Engine")) //$NON-NLS-1$
                runOrder += 250;
            else if(appName.contains("Configuration Management")) //$NON-NLS-1$
                runOrder += 250;
            else if (appName.contains("Report Builder")) //$NON-NLS-1$
               runOrder = 1000;
            remoteWizard.setRunOrder(runOrder);
        }

        /**
         * The service's product name wins. Otherwise the title is read from the registration
         * response, and a missing or blank value throws.
         */
        private String getApplicationTitle(HttpResponse response) throws UnsupportedEncodingException, IOException {
            String title = getService().getProductName();
            if (title != null) return title;
            title = getResponseReturnValue(response);
           if (title != null && !title.trim().isEmpty()) return title;
           throw new IllegalStateException("Internal error: there was no application title in the response"); //$NON-NLS-1$
        }

        /**
         * @param response
         * @return
         * @throws IOException
         * @throws UnsupportedEncodingException
         */
        private String getResponseReturnValue(HttpResponse response) throws UnsupportedEncodingException, IOException {
            // Follows the nested keys "soapenv:Body", "response", "returnValue", "value" in the
            // response JSON.
            return (String)JSONUtil.getJSONValue(response.getEntity().getContent(), new String[] {"soapenv:Body", "response", "returnValue", "value"}); // $NON-NLS-1$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$
        }

        /**
         * Example: title argument "/app" with current suffix "2" gives "app.2", and with no
         * current suffix just "app". A missing title with a suffix gives "null.2".
         */
        private String getSuffix(List<NameValuePair> requestArgs) {
            String suffix = findArgValue(requestArgs, APPLICATION_TITLE);
            if (suffix != null && suffix.startsWith("/")) //$NON-NLS-1$
                suffix = suffix.substring(1);
            if (currentSuffix != null) {
                suffix = String.format("%s.%s", suffix, currentSuffix); //$NON-NLS-1$
            }
            return suffix;
        }

        /**
         * Returns the first exact-name match or null.
         */
        private String findArgValue(List<NameValuePair> args, String argName) {
            for (NameValuePair pair : args) {
                if (pair.getName().equals(argName))
                    return pair.getValue();
            }
            return null;
        }
    }

    /**
     * Configuration-update service handler. It needs a validation element and resolves template
     * values. It validates only the updates that differ from their defaults, re-prompting where
     * allowed, and sends those updates as one JSON list. Services of matched test results run
     * after the update.
     */
    class ConfigUpdateServiceHandler extends ServiceHandler {

        /**
         * Test-result handlers matched by validation errors, in match order. The same handler is
         * added once for each matching error.
         */
        private List<ITestResultHandler> postCallWorkList = new ArrayList<ITestResultHandler>();
        /**
         * Maps status ids from the test results to their handlers. Built once in the constructor.
         */
        private Map<Long, ITestResultHandler> testMap = new HashMap<Long, ITestResultHandler>();

        /**
         * Building the test map reads the validation element, so a service without one fails at
         * construction.
         */
        public ConfigUpdateServiceHandler(IService service) {
            super(service);
            buildTestMap();
        }

        private void buildTestMap() {
             IValidation validation = getValidation();
             ITest test = validation.getTest();
             if (test != null) {
                 List<ITestResult> results = test.getTestResults();
                 for (ITestResult result : results) {
                     String statusCodes = result.getStatusCodes();
                     if (statusCodes != null) {
                         ITestResultHandler handler = result.getTestResultHandler();
                         if (handler != null) {
                             // Codes are split on commas and parsed as Long without trimming.
                             // Example: "3,5" maps ids 3 and 5 to the same handler.
                             for (String code : statusCodes.split(",")) { //$NON-NLS-1$
                                 testMap.put(Long.valueOf(code), handler);
                             }
                         }
                     }
                 }
             }
        }

        /**
         * Throws for a service without a validation element.
         */
        private IValidation getValidation() {
            IValidation validation = getService().getValidation();
            if (validation == null) {
                throw new IllegalStateException(String.format("The validation element was missing from the service update: %s", getService())); //$NON-NLS-1$
            }
            return validation;
        }

        /**
         * Keeps the updates that count as modified, preserving their order, and returns an empty
         * list when either input is null.
         */
        private List<ISetupStep.IConfigUpdateArgument> getModifiedUpdates(List<ISetupStep.IConfigUpdateArgument> updates) throws IOException {
            List<ISetupStep.IConfigUpdateArgument> modifiedUpdates = new ArrayList<ISetupStep.IConfigUpdateArgument>();
            List<ISetupStep.IParameter> params = getParameters();
            if (params == null || updates == null) return modifiedUpdates;
            for (ISetupStep.IConfigUpdateArgument update : updates) {
                if (isUpdateModified(update, params)) {
                    modifiedUpdates.add(update);
                }
            }
            return modifiedUpdates;
        }

        /**
         * Example: parameter x with default "10": update x=10 is unmodified, x=12 is modified. An
         * update with no same-named parameter, or with a null value, always counts as modified.
         */
        private boolean isUpdateModified(ISetupStep.IConfigUpdateArgument update, List<IParameter> params) {
            String updateName  = update.getName();
            String updateValue = update.getValue();
            for (IParameter param : params) {
                if (updateName.equals(param.getName())) {
                    if (updateValue != null && updateValue.equals(param.getDefaultValue())) return false;
                    return true;
                }
            }
            return true;
        }

        /**
         * An empty argument list means nothing differs from its defaults, so no request is sent.
         */
        protected boolean validateRequestArguments(List<NameValuePair> requestArgs) {
            return !requestArgs.isEmpty();
        }

        /**
         * The property is read as not sensitive, and a missing value means false.
         */
        private boolean useFastValidation() throws TeamRepositoryException {
            String value = callback.getPropertyValue(IGNORE_PROPERTY_VALIDATION_ERRORS, "notSensitive"); //$NON-NLS-1$
            return value != null ? Boolean.parseBoolean(value) : false;
        }

        /**
         * @param params
         * @param allUpdates
         * @throws IOException
         * @throws TeamRepositoryException
         */
        private void doConfigUpdateValidation(List<IParameter> params, List<ISetupStep.IConfigUpdateArgument> allUpdates) throws IOException, TeamRepositoryException {
            // Only modified updates are validated, and with none the method returns before
            // contacting the server.
            boolean revalidate = false;
            // Recomputed on each recursion, so re-prompted values back at their default drop out
            // of the next pass.
            List<ISetupStep.IConfigUpdateArgument> modifiedUpdates = getModifiedUpdates(allUpdates);
            if (modifiedUpdates.isEmpty()) return;

            String taskMsg = Messages.getClientString("ScriptableSetupWizardProcessor.PerformingConfigurationValidation"); //$NON-NLS-1$
            monitor.performingTask(taskMsg);

            IValidation validation = getValidation();
            String validateUrl = validation.getValidationUrl();
            if (validateUrl == null) throw new IllegalStateException("ScriptableSetupWizardProcessor.MissingValidationUrl"); //$NON-NLS-1$
            verifyUrlFormat(validateUrl);

            // The "updates" field is the list's toString, which joins each update's JSON object
            // form.
            List<NameValuePair> parms = new ArrayList<NameValuePair>();
            parms.add(new BasicNameValuePair("updates", modifiedUpdates.toString())); //$NON-NLS-1$

            // Adds the fast-validation flag when the callback property parses as true.
            if (useFastValidation()) {
                parms.add(new BasicNameValuePair(FAST_VALIDATION, Boolean.TRUE.toString()));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms, "UTF-8"); //$NON-NLS-1$
            HttpPost request = new HttpPost(validateUrl);
            request.addHeader("Accept", MediaType.JSON.toString()); //$NON-NLS-1$
            request.setEntity(entity);
            HttpResponse validateResponse = executeHttpRequest(request, HttpStatus.SC_OK);

            try {
                if (validateResponse.getEntity() != null) {
                    boolean validationError = false;
                    boolean validationWarning = false;
                    // Results are grouped by property name and examined property by property.
                    Map<String, List<IResult>> results = ValidationResult.getResultsByProperty(validateResponse.getEntity().getContent());
                    for (Map.Entry<String, List<IResult>> entry : results.entrySet()) {
                        String propertyName = entry.getKey();
                        // Reset per property, so the warning confirmation after the loop depends
                        // on whether the last property processed had an error.
                        validationError = false;
                        List<IResult> listOfResults = entry.getValue();

                        ITestResultHandler handler = null;
                        for (IResult result : listOfResults) {
                            // Warnings are reported and remembered, and do not count as errors.
                            if (ValidationResult.isWarning(result)) {
                                callback.validationWarning(result.getImplementationClassName(), result.getMessage());
                                validationWarning = true;
                                continue;
                            }
                            // An error whose id has a test handler queues that handler instead of
                            // being reported. handler ends up holding the result for the last
                            // error of the property.
                            if (ValidationResult.isError(result)) {
                                validationError = true;
                                handler = testMap.get(result.getId());
                                if (handler != null) {
                                    postCallWorkList.add(handler);
                                } else
                                    callback.validationError(result.getImplementationClassName(), result.getMessage());
                            }
                        }
                        // When the last error of a property had no test handler, a declared
                        // parameter is re-prompted if allowed. Otherwise all messages of that
                        // property are thrown together.
                        if (handler == null && validationError) {
                            ISetupStep.IParameter foundParameter = findParameter(propertyName, params);
                            // Re-prompting changes the value in the copied update list, and
                            // validation is repeated once this response is released.
                            if (foundParameter != null && callback.shouldRePromptOnError()) {
                                String newValue = repromptForNewValue(propertyName, foundParameter);
                                replace(propertyName, newValue, allUpdates);
                                revalidate = true;
                            } else {
                                // The exception names the implementation class of the first result
                                // and lists every message for the property.
                                String implementationClassName = listOfResults.get(0).getImplementationClassName();
                                List<String> messages = new ArrayList<String>();
                                for (IResult result : listOfResults) {
                                    messages.add(result.getMessage());
                                }
                                throw new TeamRepositoryException(NLS.bind(
                                        Messages.getClientString("ScriptableSetupWizardProcessor.ValidationError"), //$NON-NLS-1$
                                        implementationClassName, new Object[] {messages}));
                            }
                        }
                    }
                    // Warnings need confirmation only when the last property had no error, and a
                    // refusal cancels setup.
                    if (!validationError && validationWarning) {
                        handleWarning(Messages.getClientString("ScriptableSetupWizardProcessor.ConfirmValidationWarning")); //$NON-NLS-1$
                    }
                }
            } finally {
                HttpResponseUtil.finalize(validateResponse);
            }
            // Repeats until no re-prompt is needed, carrying the edited updates forward.
            if (revalidate) doConfigUpdateValidation(params, allUpdates);
        }

        /**
         * Exact-name search, and null when the list is null or has no match.
         */
        private ISetupStep.IParameter findParameter(String lookUpName, List<ISetupStep.IParameter> paramters) {
            if (paramters != null) {
                for (ISetupStep.IParameter p : paramters) {
                    String name = p.getName();
                    if (name != null && name.equals(lookUpName))
                        return p;
                }
            }
            return null;
        }

        /**
         * Sets the value on the first update with that name. With no match an
         * IllegalArgumentException is thrown.
         */
        private void replace(String name, String value, List<ISetupStep.IConfigUpdateArgument> updates) {
            for (ISetupStep.IConfigUpdateArgument update : updates) {
                String propName = update.getName();
                if (propName != null && propName.equals(name)) {
                    update.setValue(value);
                    return;
                }
            }
            throw new IllegalArgumentException(String.format("No update found with the name %s", name)); //$NON-NLS-1$
        }

        /**
         * Records the new answer under the property's qualified name, as any prompt does.
         */
        private String repromptForNewValue(String propertyName, IParameter param) throws IOException, TeamRepositoryException {
            return promptForValueAndRecord(propertyName, param);
        }

        /**
         * After the base post-call stages, the services of each queued test-result handler run
         * through fresh handlers chosen by type.
         */
        protected void performPostCallProcessing(HttpResponse response, List<NameValuePair>requestArgs) throws IOException, TeamRepositoryException {
            super.performPostCallProcessing(response, requestArgs);
            // A handler queued several times runs its services once per entry.
            for (ITestResultHandler handler : postCallWorkList) {
                List<IService> services = handler.getServices();
                if (services != null) {
                    for (IService service : services) {
                        IServiceHandler sHandler = getServiceHandler(service);
                        sHandler.doCall();
                    }
                }
            }
        }

        /**
         * Works on copies, so template resolution and re-prompts never change the descriptor's own
         * objects. Each run, such as a foreach iteration or a retried step, starts from the
         * original templates.
         */
        private List<ISetupStep.IConfigUpdateArgument> assertArguments() {
            List<ISetupStep.IConfigUpdateArgument> updates = getService().getConfigUpdateArguments();
              if (updates == null) {
                throw new IllegalArgumentException("For a configuration update, a value for the \"updates\" attribute is required for the request"); //$NON-NLS-1$
            }
              // The descriptor's list is required, and an absent one is an
              // IllegalArgumentException.
              return getCopy(updates);
        }

        /**
         * @return
         */
        protected String getInvokeMessage(List<NameValuePair> requestArgs) {
            // The same fixed message for every configuration update.
            return Messages.getClientString("ScriptableSetupWizardProcessor.UpdatingConfiguration"); //$NON-NLS-1$
        }

        /**
         * @return
         * @throws IOException
         * @throws TeamRepositoryException
         */
        protected List<NameValuePair> createRequestArgs() throws IOException, TeamRepositoryException {

            // Returns either an empty list, which sends nothing, or a single "updates" pair. The
            // inherited ServiceHandler validation hook is not used on this path.
            List<NameValuePair> requestArgs = new ArrayList<NameValuePair>();

            // Step 1: copy the descriptor's updates.
            List<ISetupStep.IConfigUpdateArgument> updates = assertArguments();
            // Step 2: resolve % and $ references and drop updates whose value resolved to null.
            replaceTemplateValues(updates);
            // Step 3: validate the modified updates, possibly re-prompting and editing values in
            // place.
            doConfigUpdateValidation(getParameters(), updates);
            // Step 4: validation-only parameters were needed for the check but are never sent.
            removeValidateOnlyParameters(updates);
            // Step 5: only values that still differ from their parameter defaults are sent.
            List<ISetupStep.IConfigUpdateArgument> modifiedUpdates = getModifiedUpdates(updates);
            // The list's toString gives the JSON-style text for all updates in one field.
            if (!modifiedUpdates.isEmpty()) requestArgs.add(new BasicNameValuePair("updates", modifiedUpdates.toString())); //$NON-NLS-1$
            return requestArgs;
        }

        /**
         * @param updates
         * @throws TeamRepositoryException
         */
        private void replaceTemplateValues(List<ISetupStep.IConfigUpdateArgument> updates) throws TeamRepositoryException {
            // Only values recognized by isReference are replaced. Literal values are kept.
            for(ISetupStep.IConfigUpdateArgument update : updates) {
                if (isReference(update.getValue())) {
                    update.setValue(getReference(update.getValue()));
                }
            }
            // Removes updates whose value is null, such as sensitive references with no recorded
            // answer.
            updates.removeAll(getNullValues(updates));
        }

        /**
         * @param updates
         * @return
         */
        private List<ISetupStep.IConfigUpdateArgument> getNullValues(List<ISetupStep.IConfigUpdateArgument> updates) {
            // Collects every update whose value is null, keeping the list order.
            List<ISetupStep.IConfigUpdateArgument> nullValues = new ArrayList<ISetupStep.IConfigUpdateArgument>();
            for(ISetupStep.IConfigUpdateArgument update : updates)
                if (update.getValue() == null) nullValues.add(update);
            return nullValues;
        }

        /**
         * An update is removed when its name equals the name of any validation-only parameter.
         */
        private void removeValidateOnlyParameters(List<ISetupStep.IConfigUpdateArgument> updates) {
            List<ISetupStep.IConfigUpdateArgument> validateOnly = new ArrayList<ISetupStep.IConfigUpdateArgument>();
            for (ISetupStep.IConfigUpdateArgument configUpdateArg : updates) {
                for(IParameter parameter : getValidateOnlyParameters()) {
                    if (configUpdateArg.getName().equals(parameter.getName())) {
                        validateOnly.add(configUpdateArg);
                    }
                }
            }
            updates.removeAll(validateOnly);

        }
    }

    /**
     * Option used when a choice lists services directly without options. Selecting it runs those
     * services and records no value.
     */
    class SingletonOption implements IOption {
        private List<ISetupStep.IService> services = null;

        public SingletonOption(List<ISetupStep.IService> services) {
            this.services = services;
        }

        /**
         * Always null, so a recorded answer can never match it and selecting it records nothing.
         */
        public String getValue() {
            return null;
        }

        public String getDisplayName() {
            return null;
        }

        public List<ISetupStep.IChoice> getChoices() {
            return null;
        }

        public List<ISetupStep.IService> getServices() {
            return services;
        }

        public Boolean getExit() {
            return null;
        }
    }

    /**
     * Single entry point that invokeSetupService and the config-update post-call work use to run
     * any handler.
     */
    interface IServiceHandler {
        void doCall() throws IOException, TeamRepositoryException;
    }
    /**
     * Fallback monitor that ignores every notification, so the processor never checks the monitor
     * for null.
     */
    class NullSetupProgressMonitor implements ISetupProgressMonitor {
        public void performingTask(String taskName) {}
        public void progress(String msg) {}
        public void stepAboutToExecute(StepExecutionEvent e)  {}
        public void stepCompleted(StepExecutionEvent e) {}
        public void stepsAcquired(StepsAcquiredEvent e) {}
        @Override
        public void setupComplete(SetupEvent e) {}
        @Override
        public void setupStarted(SetupEvent e) {}
     }

    /**
     * Snapshot of the value, the service implementation name and the name at copy time. setValue
     * changes only the copy.
     */
    private ISetupStep.IConfigUpdateArgument getCopy (final ISetupStep.IConfigUpdateArgument original) {
        return new ISetupStep.IConfigUpdateArgument() {
            private String value;
            private String serviceImplName;
            private String name;
            {
                // Copied once here, so later changes to the original are not seen.
                this.value = original.getValue();
                this.serviceImplName  =  original.getServiceImplementationName();
                this.name = original.getName();
            }
            @Override
            public void setValue(String value) {
                this.value = value;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public String getServiceImplementationName() {
                return serviceImplName;
            }

            @Override
            public String getName() {
                return name;
            }
            // Builds a JSON object with keys value, serviceImplementationName and name. This text
            // is what the "updates" field carries.
            @Override
            public String toString() {
                JSONObject json = new JSONObject();
                json.put("value", getValue()); //$NON-NLS-1$
                json.put("serviceImplementationName", getServiceImplementationName()); //$NON-NLS-1$
                json.put("name", getName()); //$NON-NLS-1$
                return json.toString();
            }
        };
    }

    /**
     * Copies element by element, preserving order.
     */
    private List<ISetupStep.IConfigUpdateArgument> getCopy(List<ISetupStep.IConfigUpdateArgument> originalList) {
        List<ISetupStep.IConfigUpdateArgument> copyList = new ArrayList<ISetupStep.IConfigUpdateArgument>();
        for (ISetupStep.IConfigUpdateArgument originalElement : originalList) {
            copyList.add(getCopy(originalElement));
        }
        return copyList;
    }

    /**
     * Checks syntax only, relying on the URL constructor to throw MalformedURLException. No
     * connection is made.
     */
    private void verifyUrlFormat(String url) throws MalformedURLException {
        new URL(url); // throws an exception if not correctly formatted
    }

    /**
     * Authorization service handler. It replaces the whole execute sequence, so no parameters are
     * collected and no arguments are built.
     */
    class AuthorizeServiceHandler extends AbstractServiceHandler {

        public AuthorizeServiceHandler(IService service) {
            super(service);
        }

        /**
         * Uses a separate client for the authorization URL's context root with the current
         * credentials. It posts authorize=true, follows 302 replies whether returned or thrown,
         * and requires a final status of 200.
         */
        public void execute() throws IOException, TeamRepositoryException {

            String authUrl = getUrl();
            verifyUrlFormat(authUrl);
            if (authUrl == null) {
                throw new IllegalStateException(Messages.getClientString("ScriptableSetupWizardProcessor.NoAuthorizationUrl")); //$NON-NLS-1$
            }
            // Create a new client specifically for the given URL.
            String repoUrl = getRepositoryUrl(authUrl);
            // Built from the first path segment of the authorization URL, so it may target a
            // different server than this processor's client.
            IHttpClient authClient = callback.createClient(repoUrl, credentials);
            HttpPost post = new HttpPost(authUrl);
            List<NameValuePair> parms = new ArrayList<NameValuePair>();
            // The form carries only the authorize flag, sent with an explicit form-urlencoded
            // content type.
            parms.add(new BasicNameValuePair("authorize", Boolean.TRUE.toString())); //$NON-NLS-1$
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parms);
            post.setEntity(entity);
            post.setHeader("Content-Type", MediaType.FORM_URLENCODED.toString());  //$NON-NLS-1$
            HttpResponse authResponse = null;
            try {
                // Sent through authorize rather than send.
                authResponse = authClient.authorize(post);

                // Handle any required redirects
                authResponse = followRedirects(authResponse);

            } catch (TeamServiceException ex) {
                // When the client throws, the redirect target comes from the exception's headers.
                // Any other status in the exception rethrows it.
                HttpResponseUtil.finalize(authResponse);
                authResponse = followRedirects(ex);
            } finally {
                HttpResponseUtil.finalize(authResponse);
            }
            // Checked after any redirects, on the last response received.
            int statusCode = authResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new IllegalStateException(NLS.bind(Messages.getClientString("ScriptableSetupWizardProcessor.AuthorizationError"), authUrl, new Object[] {statusCode})); //$NON-NLS-1$
            }
        }
    }

    /**
     * Thrown for declined warnings, exit choices and exit elements. Being a
     * ScriptableSetupException, it passes through runSetup unwrapped with the answers recorded so
     * far.
     */
    public static class SetupCanceledException extends ScriptableSetupException{
        static final long serialVersionUID = 4662758638334665053L;

        public SetupCanceledException(
                Properties responseProperties) {
            super(responseProperties);
        }
    }

    /**
     * Base setup exception that carries the response properties at the point of failure. The
     * properties may be null, as with an unexpected end of a validation body.
     */
    public static class ScriptableSetupException extends TeamRepositoryException {
        private static final long serialVersionUID = 255417383796840402L;
        private Properties responseProperties;

        /**
         * Wraps another failure. runSetup uses this for every error that is not already a setup
         * exception.
         */
        public ScriptableSetupException(Throwable t, Properties responseProperties) {
            super(t);
            this.responseProperties = responseProperties;
        }

        /**
         * Carries an empty message, for cancellations and incomplete steps whose details went to
         * the monitor.
         */
        public ScriptableSetupException(Properties responseProperties) {
            super(""); //$NON-NLS-1$
            this.responseProperties = responseProperties;
        }

        public Properties getResponseProperties() {
            return responseProperties;
        }
    }

    /**
     * Raised when validation fails on results that name no re-promptable parameter.
     */
    public static class CouldNotCompleteStepException extends ScriptableSetupException{

        private static final long serialVersionUID = -5745406035909945024L;
        private boolean exitSetupIfCannotCompleteStep;

        /**
         * The flag is read by handleCouldNotCompleteStepException: true aborts setup when not
         * prompting for all values, false skips the step.
         */
        public CouldNotCompleteStepException(boolean exitSetupIfCannotCompleteStep, Properties responseProperties) {
            super(responseProperties);
            this.exitSetupIfCannotCompleteStep = exitSetupIfCannotCompleteStep;
        }

        public boolean exitSetupIfCannotCompleteStep() {
            return exitSetupIfCannotCompleteStep;
        }
    }

    /**
     * Must be called before runSetup to take effect, since process checks it at the start.
     */
    public void setUsingResponseProperty(boolean usingResponseProperty) {
        this.usingResponseProperty = usingResponseProperty;
    }

    /**
     * Settings for a nested processor, filled by the registration handler. The URL, callback and
     * credentials go to the public constructor, and the rest are copied by the protected one.
     */
    public static class SetupOptions {
        public String repositoryUrl = null;

        public IScriptableSetupCallback callback = null;

        public ISetupWizard wizard = null;

        public Properties responses = null;

        public String proxyServletUrl = null;

        public String suffix = null;

        public Credentials credentials = null;

        public String applicationName = null;
    }
}
