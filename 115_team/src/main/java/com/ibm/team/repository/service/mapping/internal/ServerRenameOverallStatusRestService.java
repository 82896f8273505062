/*
 * Coordinates the final phase of a server rename by watching every registered friend application
 * until each reports that its own rename is done. When activation finds polling enabled, it starts
 * a daemon ServerRenamePoller thread. The poller registers the rename servlet filter and seeds a
 * distributed status map keyed by application title plus a synthetic finalize entry. It then
 * repeatedly fetches each application's status over HTTP as RDF/XML and replaces the whole map
 * every round. If every final result is OK, it runs the finalization steps and moves the finalize
 * entry through 25, 50, 75 and 100 percent. Readers turn that shared map into DTOs through
 * getServerRenameOverallStatus, while deactivate waits on the latch handed to the poller and then
 * destroys the distributed value.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.RESULT_STATE;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameStatusUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService.IDistributedValue;
import com.ibm.team.repository.service.IReadOnlyModeMessageService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dto.DtoFactory;
import com.ibm.team.repository.service.internal.dto.FriendDTO;
import com.ibm.team.repository.service.internal.dto.ServerRenameState;
import com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.filter.IInternalServerRenameFilter;
import com.ibm.team.repository.service.mapping.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.osgi.util.NLS;

/**
 * Polls every registered application for its server rename status through the
 * {@code http://galbenia.net/xmlns/prod/jazz/jfs/1.0/serverRenameStatus} service and finalizes the rename once all
 * applications have reported completion.
 * <br/>
 * A {@code 503} response is treated as a temporary error and the application is retried.
 * <br/>
 * Applications without an {@code SCR} url are recorded as unsupported.
 */
public class ServerRenameOverallStatusRestService extends AbstractService implements
		IInternalServerRenameOverallStatusRestService {

	/****** scr service and endpoint information *****/
	private static final String SCR_SEGMENT = "scr";
	/**
	 * Used to rewrite URLs by cutting at the last occurrence of the segment, e.g.
	 * ".../context/scr/" becomes ".../context/" and then ".../context/rootservices".
	 */
	private static final String ROOT_SERVICES_SEGMENT = "rootservices";

	/****** server rename status response messages *******/
	private static final String NLS_ERROR_GETTING_APP_STATUS = "ServerRenameOverallStatusRestService.ErrorGettingAppStatus";
	/**
	 * Bundle keys; those read with getClientString become result messages returned to status
	 * callers, those read with getServerString only reach the log.
	 */
	private static final String NLS_ERROR_GETTING_APP_STATUS_FOR_STATUS_ERROR = "ServerRenameOverallStatusRestService.ErrorGettingAppStatusForStatusError";
	private static final String NLS_ERROR_GETTING_APP_STATUS_WITHOUT_URL = "ServerRenameOverallStatusRestService.ErrorGettingAppStatusWithoutUrl";
	private static final String NLS_WARNING_GETTING_APP_STATUS_TEMPORARY = "ServerRenameOverallStatusRestService.WarningGettingAppStatusTemporary";
	private static final String NLS_ERROR_RENAME_GENERIC = "ServerRenameOverallStatusRestService.ErrorGenericRenameProblem";
	private static final String NLS_INFO_NO_MAPPING_EVENTS = "ServerRenameOverallStatusRestService.InfoNoMappingEventsToProcess";
	private static final String NLS_ERROR_SHUTDOWN_POLLING_THREAD = "ServerRenameOverallStatusRestService.ErrorShutdownPollingThread";
	private static final String NLS_ERROR_CONNECT_TIMEOUT = "ServerRenameOverallStatusRestService.ErrorConnectTimeout";
	private static final String NLS_APP_RENAME_SERVICE_NOT_SUPPORTED = "ServerRenameOverallStatusRestService.ErrorUnsupported";
	private static final String NLS_SERVER_RENAME_DONE_WITH_ERROR = "ServerRenameOverallStatusRestService.ErrorRenameFinishedWithError";
	private static final String NLS_APP_STATUS_ERROR = "ServerRenameOverallStatusRestService.ErrorExceptionWhileRetrievingStatus";
	private static final String NLS_APP_STATUS_ERROR_FOR_STATUS_ERROR = "ServerRenameOverallStatusRestService.ErrorApplicationErrorStatusReceived";
	private static final String NLS_APP_STATUS_CONNECTION_EXCEPTION = "ServerRenameOverallStatusRestService.WarningApplicationStatusConnectionException";
	private static final String NLS_APP_REPORTED_ERROR = "ServerRenameOverallStatusRestService.ErrorApplicationReportedError";

	/**
	 * Keys for the messages attached to the finalize entry when a finalization step fails, plus
	 * the begin and end log lines.
	 */
	private static final String NLS_FINALIZE_JTS_SERVICE_ACTIVATION_FAILED = "ServerRenameOverallStatusRestService.ErrorFinalizeJTSServiceActivationFailed";
	private static final String NLS_FINALIZE_GLOBAL_HANDLER_FAILED = "ServerRenameOverallStatusRestService.ErrorFinalizeGlobalRenameHandlerFailed";
	private static final String NLS_FINALIZE_BEGIN = "ServerRenameOverallStatusRestService.BeginFinalization";
	private static final String NLS_FINALIZE_COMPLETE = "ServerRenameOverallStatusRestService.EndFinalization";

	/**
	 * Prefix that constructDetailsString puts in front of every progress log line.
	 */
	private static final String NLS_SERVER_RENAME_DETAILS = "ServerRenameCommon.ServerRenameDetails";

	/**
	 * The first is logged after postServerRenameOverallStatus saves the mapping events, the second
	 * as a warning when finalization runs without validation.
	 */
	private static final String NLS_COMPLETED_MAPPING_EVENTS = "ServerRenameOverallStatusRestService.CompletedMappingEvents";
	private static final String NLS_COMPLETED_MAPPING_EVENTS_WITHOUT_VALIDATION = "ServerRenameOverallStatusRestService.CompletedMappingEventsWithoutValidation";

	/****** Polling System Properties *******/
	private static final String PROPERTY_DISABLE_POLLING_THREAD = "com.ibm.team.serverrename.disablePollingThread";
	/**
	 * These evaluate to "false" and "true", the defaults and comparison values for the system
	 * properties below.
	 */
	private static final String FALSE_STRING = Boolean.toString(Boolean.FALSE.booleanValue());
	private static final String TRUE_STRING = Boolean.toString(Boolean.TRUE.booleanValue());
	/**
	 * Handlers are skipped only when this property is exactly "false"; the check uses
	 * case-sensitive equals, so "FALSE" still runs them, unlike the other two properties, which
	 * ignore case.
	 */
	private static final String PROPERTY_ENABLE_EXTENSIONS = "com.ibm.team.serverrename.enablePollingExtensions";
	/**
	 * Validation stays on while this property is unset or equals "false" ignoring case; any other
	 * value, such as "true" or "yes", turns it off.
	 */
	private static final String PROPERTY_RENAME_WITHOUT_VALIDATION = "com.ibm.team.serverrename.renameWithoutValidation";

	/**
	 * Name and namespace used to look up the status service in an application's rootservices
	 * document.
	 */
	private static final String STATUS_SERVICE_NAME = "serverRenameStatus";
	private static final String STATUS_SERVICE_NAMESPACE = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";


	/**
	 * Display name that doubles as the map key and DTO name of the finalize entry, stored next to
	 * application titles.
	 */
	private static final String FINALIZE_RENAME = Messages
			.getClientString("ServerRenameOverallStatusRestService.FinalizeRenameDisplayName");

	/**
	 * Stays null when polling is disabled, which makes getServerRenameOverallStatus return an
	 * empty array and deactivate skip all cleanup.
	 */
	private ServerRenamePoller poller = null;
	/**
	 * Passed to the poller's base class; deactivate waits on it before destroying the distributed
	 * map.
	 */
	private CountDownLatch latch;
	private IServerDescriptionService serverDescriptionService;
	private IInternalMappingEventService mappingEventService;
	private IInternalFriendsService friendsService;
	private IInternalServerRenameFilter fServerRenameFilter;
	private IInternalPrimitiveTransactionService transactionService;

	/**
	 * Turned into the full holder name by getDistributedValueName, the class's qualified name
	 * followed by ".appStatusMap".
	 */
	private static final String APP_STATUS_MAP_NAME = "appStatusMap";

	private static final Logger LOGGER = Logger.getLogger(ServerRenameOverallStatusRestService.class);

	static {
		// INFO is set only when no level has been configured for this logger, so the progress
		// messages logged with info appear by default but an explicit setting wins.
		if (null == LOGGER.getLevel()) {
			LOGGER.setLevel(Level.INFO);
		}

	}

	/**
	 * Pure string rewrites between the scr, rootservices and status service URLs of one
	 * application, used when the friend record or rootservices document lacks a URL.
	 */
	public static class UrlConversionHelper {

		/**
		 * Converts an application's SCR URL to its root services URL.
		 *
		 * @param scrUrl
		 *            the application's SCR URL to convert, eg.
		 *
		 *            <pre>
		 *                       {@code https://host.example/context/scr/}
		 *            </pre>
		 *
		 * @return the root services URL.
		 */
		public static String toRootservicesUrl(String scrUrl) {
			LOGGER.debug(String.format("#toRootservicesUrl - attempting to convert %s to a rootservices URL", scrUrl));
			// lastIndexOf returns -1 when "scr" is absent, and substring then throws
			// StringIndexOutOfBoundsException; in pollForAppStatus that lands in the outer catch
			// and gives a completed error status.
			String appUrl = scrUrl.substring(0, scrUrl.lastIndexOf(SCR_SEGMENT));
			String rootservicesUrl = String.format("%s%s", appUrl, ROOT_SERVICES_SEGMENT);
			LOGGER.debug(String.format("#toRootservicesUrl - returning rootservices URL %s", rootservicesUrl));
			return rootservicesUrl;
		}

		/**
		 * Uses the root services URL base to construct an application's status service URL. Assumes typical deployments
		 * of the form {@code https://host:port/followed/by/path/to/scr/rootservices}.
		 *
		 * @param rootservicesUrl
		 *            the rootservices URL from which to conjure up an application status service URL.
		 * @return the corresponding application status service URL.
		 */
		public static String constructAppServerRenameStatusUrlFromRootservices(String rootservicesUrl) {
			LOGGER.debug(String.format(
					"#constructAppServerRenameStatusUrlFromRootservices - attempting to convert %s to a rename status URL",
					rootservicesUrl));
			// Example: ".../context/rootservices" becomes ".../context/appServerRenameStatus";
			// without the segment, substring throws just as in toRootservicesUrl.
			String uriRoot = rootservicesUrl.substring(0, rootservicesUrl.lastIndexOf(ROOT_SERVICES_SEGMENT));
			String statusServiceUrl = String.format("%s%s", uriRoot, "appServerRenameStatus");
			LOGGER.debug(String.format(
					"#constructAppServerRenameStatusUrlFromRootservices - returning statusServiceUrl URL %s",
					statusServiceUrl));
			return statusServiceUrl;
		}
	}

	/**
	 * Caches the services before starting the poller, because the poller receives them as
	 * constructor arguments and does not look them up itself.
	 */
	@Override
	protected void activate() {

		this.serverDescriptionService = getServerDescriptionService();
		this.mappingEventService = getMappingEventService();
		this.friendsService = getFriendsService();
		this.fServerRenameFilter = getServerRenameFilter();
		this.transactionService = getTransactionService();

		if (isPolling()) {

			IDistributedValue<HashMap<String, ServerRenameApplicationStatus>> appStatus;
			try {
				String mapName = getDistributedValueName(APP_STATUS_MAP_NAME);
				ClassLoader classloader = getClass().getClassLoader();
				// The class loader is handed to the serializer so the stored maps of
				// ServerRenameApplicationStatus can be read back with this bundle's classes.
				appStatus = getDistributedOperationService().getValueHolder(mapName,
						new SerializeableSerializer(classloader));
			} catch (TeamRepositoryException e) {
				LOGGER.error(e);
				// A failure to obtain the holder aborts activation with an unchecked exception,
				// before any poller exists.
				throw new RuntimeException(e);
			}

			// create background thread to handle the polling
			latch = new CountDownLatch(1);
			// The validation flag is read once here, so a later change to the system property does
			// not reach the running poller, though the outer service re-reads it in its own
			// methods.
			poller = new ServerRenamePoller(latch, this.serverDescriptionService, this.mappingEventService,
					this.friendsService, this.fServerRenameFilter, this.transactionService, appStatus,
					isValidationEnabled());
			// Daemon so that a poller still looping over unreachable applications does not keep
			// the JVM alive.
			poller.setDaemon(true);
			poller.start();
		}
	}

	@Override
	protected void deactivate() {

		if (poller != null) {
			// wait for the latch to be decremented
			try {
				// Waits at most 1000 * 300 = 300000 ms, i.e. five minutes; a timeout or interrupt
				// is only logged, and the map is destroyed either way.
				boolean countedDown = latch.await(ServerRenamePoller.POLLING_INTERVAL * 300, TimeUnit.MILLISECONDS);
				if (!countedDown) {
					String message = Messages.getServerString(NLS_ERROR_SHUTDOWN_POLLING_THREAD);
					LOGGER.error(message);
				}
			} catch (InterruptedException e) {
				String message = Messages.getServerString(NLS_ERROR_SHUTDOWN_POLLING_THREAD);
				LOGGER.error(message, e);
			}

			// Runs even when the poller may still be working; afterwards the poller's holder field
			// is null.
			poller.destroyDistributedMap();
		}

	}

	/**
	 * @return true iff the property to enable the polling thread is enabled.
	 */
	private boolean isPolling() {
		// A repository property can force polling off; otherwise polling runs only when the system
		// property is absent or equals "false" ignoring case, so "true" or any other text disables
		// it.
		boolean disablePollingThread = RepositoryServiceProperties.INSTANCE
				.getBooleanProperty("com.ibm.team.repository.service.internal.disableServerRenamePollingThread", false);
		if (disablePollingThread) {
			return false;
		}
		if (FALSE_STRING.equalsIgnoreCase(System.getProperty(PROPERTY_DISABLE_POLLING_THREAD, FALSE_STRING))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the renameWithoutValidation property is unset or "false" ignoring case,
	 * meaning validation is wanted.
	 */
	private boolean isValidationEnabled() {
		if (FALSE_STRING.equalsIgnoreCase(System.getProperty(PROPERTY_RENAME_WITHOUT_VALIDATION, FALSE_STRING))) {
			return true;
		}
		return false;
	}

	@Override
	public ServerRenameStatusDTO[] getServerRenameOverallStatus() throws TeamRepositoryException {
		// With no poller there is no status to report, so callers get an empty array rather than
		// an error.
		if (poller == null) {
			return new ServerRenameStatusDTO[0];
		}
		return poller.getLatestApplicationStatus();
	}

	@Override
	public void postServerRenameOverallStatus() throws TeamRepositoryException {
		// Order matters: the filter completes first, then handlers run, then mapping events are
		// marked completed, and the state-change signal comes last.
		LOGGER.info(constructDetailsString("Activating the JTS services and unregistering the filter"));
		this.fServerRenameFilter.completeGlobalRename();

		LOGGER.info(constructDetailsString("Processing global rename handlers"));
		processGlobalServerRenameCallbackHandlers();

		// mark the status as complete
		LOGGER.info(constructDetailsString("Completing the processed mapping events"));
		// Each returned event not yet completed gets a saved working copy with COMPLETED status.
		List<MappingEvent> mappingEvents = this.mappingEventService.getMappingEvents(null);
		for (MappingEvent event : mappingEvents) {
			AppRenameStatus eventStatus = event.getAppRenameStatus();
			// Already completed events are skipped, so repeating this call saves nothing for them.
			if (AppRenameStatus.COMPLETED_LITERAL == eventStatus) {
				continue;
			}

			MappingEvent mappingEventWorkingCopy = (MappingEvent) event.getWorkingCopy();
			mappingEventWorkingCopy.setAppRenameStatus(AppRenameStatus.COMPLETED_LITERAL);
			this.mappingEventService.saveMappingEvent(mappingEventWorkingCopy);
			try {
				// Pauses 50 ms between saves; an interrupt is swallowed so the remaining events
				// are still saved.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				;
			}
		}

		logCompletedMappingEvents();

		// The state change is signalled only when validation is enabled, matching step 3 of
		// performPostRenameSteps.
		if (isValidationEnabled()) {
			signalStateChange();
		}
	}

	private void logCompletedMappingEvents() {
		String message = Messages.getServerString(NLS_COMPLETED_MAPPING_EVENTS);
		LOGGER.info(message);
	}

	private void logCompletedMappingEventsWithoutValidation() {
		String message = Messages.getServerString(NLS_COMPLETED_MAPPING_EVENTS_WITHOUT_VALIDATION);
		LOGGER.warn(message);
	}

	private void processGlobalServerRenameCallbackHandlers() throws TeamRepositoryException {

		// Returns before fetching any handler when extensions are disabled, so renameFinished is
		// not called on any of them.
		if (System.getProperty(PROPERTY_ENABLE_EXTENSIONS, TRUE_STRING).equals(FALSE_STRING)) {
			LOGGER.info(constructDetailsString("Polling extensions are disabled."));
			return;
		}

		final List<IGlobalServerRenameHandler> handlers = GlobalServerRenameHandlerRegistry.INSTANCE
				.getGlobalServerRenameHandler();
		// All handlers run inside one admin runnable; an exception from one stops the rest and
		// propagates to the caller.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				for (IGlobalServerRenameHandler handler : handlers) {
					handler.renameFinished();
				}
				return null;
			}
		});
	}

	/*
	 * ========================== ApplicationStatus Creation ===========================
	 */

	private ServerRenameApplicationStatus constructInitialServerRenameStatus() {
		// Starting value for every entry: 0 percent, result 0 and IN_PROGRESS with no message.
		// Result codes used in this class are 0 for OK, 2 for a temporary problem and 4 for an
		// error.
		int percentComplete = 0;
		int result = 0;
		String resultMessage = null;
		ServerRenameApplicationStatus.RESULT_STATE state = RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	private StatusCode mapStatusCode(int statusCode) {
		// Only 0 maps to OK, so result 2 from a temporary 503 shows as ERROR_LITERAL just like 4.
		switch (statusCode) {
		case 0:
			return StatusCode.OK_LITERAL;
		default:
			return StatusCode.ERROR_LITERAL;
		}
	}

	private ServerRenameState mapState(RESULT_STATE state) {
		if (RESULT_STATE.NOT_STARTED == state) {
			return ServerRenameState.NOT_STARTED_LITERAL;
		}
		if (RESULT_STATE.IN_PROGRESS == state) {
			return ServerRenameState.IN_PROGRESS_LITERAL;
		}
		if (RESULT_STATE.COMPLETED == state) {
			return ServerRenameState.COMPLETED_LITERAL;
		}
		// Any state outside the three listed throws, which would propagate from DTO construction
		// or from building a log string.
		throw new IllegalArgumentException(NLS.bind("The state {0} is not defined", state));
	}

	private ServerRenameApplicationStatus constructErrorServerRenameStatusForStatusError(String name, int statusCode) {
		// Stays IN_PROGRESS with result 4, so the poller keeps the application in its retry list.
		int percentComplete = 0;
		int result = 4;
		String resultMessage = NLS.bind(Messages.getClientString(NLS_ERROR_GETTING_APP_STATUS_FOR_STATUS_ERROR), name, statusCode);
		ServerRenameApplicationStatus.RESULT_STATE state = RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	/**
	 * With complete true the state is COMPLETED, so the application is not retried but still
	 * counts as an error; some callers pass the status URL instead of the title as the bound name.
	 */
	private ServerRenameApplicationStatus constructErrorServerRenameStatus(String name, boolean complete) {
		int percentComplete = 0;
		int result = 4;
		String resultMessage = NLS.bind(Messages.getClientString(NLS_ERROR_GETTING_APP_STATUS), name);
		ServerRenameApplicationStatus.RESULT_STATE state = complete ? RESULT_STATE.COMPLETED : RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	private ServerRenameApplicationStatus constructTemporaryErrorServerRenameStatus(String name, String url) {
		int percentComplete = 0;
		// Result 2 with IN_PROGRESS: a 503 response is reported as a warning and the application
		// is polled again.
		int result = 2;
		String resultMessage = NLS
				.bind(Messages.getClientString(NLS_WARNING_GETTING_APP_STATUS_TEMPORARY),
						name, url);
		ServerRenameApplicationStatus.RESULT_STATE state = RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	/**
	 * Used by the outer catch of pollForAppStatus when resolving the application's URLs itself
	 * fails.
	 */
	private ServerRenameApplicationStatus constructErrorServerRenameStatusWithoutUrl(String name, boolean complete) {
		int percentComplete = 0;
		int result = 4;
		String resultMessage = NLS.bind(Messages.getClientString(NLS_ERROR_GETTING_APP_STATUS_WITHOUT_URL),
				name);
		ServerRenameApplicationStatus.RESULT_STATE state = complete ? RESULT_STATE.COMPLETED : RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	/**
	 * Connection errors leave the state IN_PROGRESS so the application is retried on the next
	 * round.
	 */
	private ServerRenameApplicationStatus constructErrorConnectionStatus(String name, String url) {
		int percentComplete = 0;
		int result = 4;
		String resultMessage = NLS.bind(Messages.getClientString(NLS_ERROR_CONNECT_TIMEOUT), name, url);
		ServerRenameApplicationStatus.RESULT_STATE state = RESULT_STATE.IN_PROGRESS;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	/**
	 * COMPLETED ends polling for an application without an scr URL, but result 4 makes poll() mark
	 * the run as ERROR_PROCESSING and skip finalization.
	 */
	private ServerRenameApplicationStatus constructUnsupportedServerRenameStatus(String name) {
		int percentComplete = 0;
		int result = 4;
		String resultMessage = NLS.bind(Messages.getClientString(NLS_APP_RENAME_SERVICE_NOT_SUPPORTED),
				name);
		ServerRenameApplicationStatus.RESULT_STATE state = RESULT_STATE.COMPLETED;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	private ServerRenameApplicationStatus constructFinalizeOKStatus(int percentComplete) {
		int result = 0;
		// Example: 25, 50 and 75 give IN_PROGRESS, while 100 gives COMPLETED.
		ServerRenameApplicationStatus.RESULT_STATE state = percentComplete >= 100 ? RESULT_STATE.COMPLETED
				: RESULT_STATE.IN_PROGRESS;
		return new ServerRenameApplicationStatus(percentComplete, result, null, state);
	}

	private ServerRenameApplicationStatus constructFinalizeErrorGlobalRenameHandlerFailedStatus(int percentComplete) {
		// The failed step's percentage is kept, e.g. 50, with COMPLETED state and result 4, so
		// readers see where finalization stopped.
		int result = 4;
		String resultMessage = Messages.getClientString(NLS_FINALIZE_GLOBAL_HANDLER_FAILED);
		RESULT_STATE state = RESULT_STATE.COMPLETED;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	private ServerRenameApplicationStatus constructFinalizeErrorJTSServiceActivationFailedStatus(int percentComplete) {
		// Reported at 25 percent when completing the global rename throws during step 1.
		int result = 4;
		String resultMessage = Messages.getClientString(NLS_FINALIZE_JTS_SERVICE_ACTIVATION_FAILED);
		RESULT_STATE state = RESULT_STATE.COMPLETED;

		return new ServerRenameApplicationStatus(percentComplete, result,
				resultMessage, state);
	}

	/*
	 * =========================== Logging =========================
	 */
	private void logServerRenameError(Throwable e) {
		String message = Messages.getServerString(NLS_ERROR_RENAME_GENERIC);
		LOGGER.error(message, e);
	}

	private void logNoMappingEventsToProcess() {
		String message = Messages.getServerString(NLS_INFO_NO_MAPPING_EVENTS);
		LOGGER.info(message);
	}

	private void logRenameCompleteWithError() {
		String message = Messages.getServerString(NLS_SERVER_RENAME_DONE_WITH_ERROR);
		LOGGER.info(message);
	}

	private void logApplicationReportedError(String name, String appErrorMsg) {
		String message = Messages.getServerString(NLS_APP_REPORTED_ERROR);
		LOGGER.error(NLS.bind(message, name, appErrorMsg));
	}

	private void logApplicationErrorStatusForStatusError(String name, int statusCode, String statusLineMessage) {
		String message = Messages.getServerString(NLS_APP_STATUS_ERROR_FOR_STATUS_ERROR);
		// An array is used because the binding takes three arguments.
		LOGGER.error(NLS.bind(message, new Object[] { name, statusCode, statusLineMessage }));
	}

	private void logApplicationErrorStatus(String name, Throwable e) {
		String message = Messages.getServerString(NLS_APP_STATUS_ERROR);
		LOGGER.error(NLS.bind(message, name), e);
	}

	private void logApplicationConnectionExceptionStatus(String name, String url) {
		String message = Messages.getServerString(NLS_APP_STATUS_CONNECTION_EXCEPTION);
		LOGGER.warn(NLS.bind(message, name, url));
	}

	private void signalStateChange() throws TeamRepositoryException {
		// Runs as admin so the read-only mode message service is reached with administrative
		// rights from the poller thread.
		TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				getReadOnlyModeMessageService().signalStateChange();
				return null;
			}
		});
	}

	/*
	 * ================================= Poller Definition =======================
	 */

	class StatusErrorException extends Exception {

		/**
		 * HTTP status of a non-200 reply, letting pollForAppStatus treat 503 differently from
		 * other codes.
		 */
		private int statusCode;

		public StatusErrorException(int statusCode, String message) {
			super(message);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}

	}

	/**
	 * Supplies the hook methods its base class calls; processingState and the shutdown latch are
	 * held by that base class.
	 */
	class ServerRenamePoller extends ServerRenameOverallStatusPoller {

		/**
		 * Pause before every polling round, in milliseconds; deactivate also scales it by 300 for
		 * its wait.
		 */
		private static final int POLLING_INTERVAL = 1000;

		/**
		 * Released by performPrePollingSteps or handleNothingToProcess, so
		 * getLatestApplicationStatus never reads before the map and app list exist.
		 */
		private CountDownLatch firstRequestedStatus = new CountDownLatch(1);

		private IInternalServerRenameFilter serverRenameFilter;

		/**
		 * Snapshot of participating applications taken in performPrePollingSteps; null until then.
		 */
		private FriendDTO[] registeredApps;

		/**
		 * Always replaced as a whole map through compareAndSet instead of being modified in place.
		 */
		private IDistributedValue<HashMap<String, ServerRenameApplicationStatus>> latestAppStatus;

		public ServerRenamePoller(CountDownLatch latch, IServerDescriptionService serverDescriptionService,
				IInternalMappingEventService mappingEventService, IInternalFriendsService friendsService,
				IInternalServerRenameFilter serverRenameFilter,
				IInternalPrimitiveTransactionService transactionService,
				IDistributedValue<HashMap<String, ServerRenameApplicationStatus>> latestAppStatus,
				boolean isValidationEnabled) {
			super(transactionService, mappingEventService, serverDescriptionService, friendsService, latch,isValidationEnabled);
			this.serverRenameFilter = serverRenameFilter;
			this.latestAppStatus = latestAppStatus;
		}

		// ============ methods from super

		@Override
		protected void performPrePollingSteps() throws TeamRepositoryException {
			// The filter is registered before the app list and status map are built.
			long threadId =  Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("Thread {0} performPrePollingSteps BEGIN", threadId));

			// register the filter
			this.serverRenameFilter.registerServletFilter();

			// determine participating applications
			this.registeredApps = initializeRegisteredApplications();

			// create initial status map
			HashMap<String, ServerRenameApplicationStatus> oldAppStatus = this.latestAppStatus
					.get();
			// An existing non-empty map is kept, so a restarted poller continues from the status
			// already stored in the holder.
			if (oldAppStatus == null || oldAppStatus.isEmpty()){
				HashMap<String, ServerRenameApplicationStatus> newAppStatus = createInitialAppStatus(this.registeredApps);
				// If another writer changed the value since the get, compareAndSet leaves that
				// value in place.
				this.latestAppStatus.compareAndSet(oldAppStatus, newAppStatus);
			}

			// Waiting status readers are released only after the initial map has been stored.
			this.firstRequestedStatus.countDown();

			LOGGER.debug(NLS.bind("Thread {0} performPrePollingSteps END", threadId));
		}

		@Override
		protected boolean poll() throws TeamRepositoryException {

			// Returns false both when waiting was interrupted and when any application ended with
			// a non-OK result.
			boolean isApplicationRenameSuccess = false;
			long threadId =  Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("Thread {0} processRequest BEGIN", threadId));

			// Loop as necessary to get status from applications
			if (!waitForApplicationRenames(this.registeredApps)) {
				return isApplicationRenameSuccess;
			}

			// check the application status results and post and return status
			HashMap<String, ServerRenameApplicationStatus> appStatus = this.latestAppStatus
					.get();
			// if there was a status other than OK, skip the finalization
			// and mark the processing as failed. The error will be reported.
			for (FriendDTO app : this.registeredApps) {
				String name = app.getTitle();
				ServerRenameApplicationStatus status = appStatus.get(name);
				int result = status.getResult();
				// Example: a final result of 2 or 4 maps to ERROR_LITERAL and sets
				// ERROR_PROCESSING; one failing application is enough.
				if (mapStatusCode(result).equals(StatusCode.ERROR_LITERAL)) {
					logRenameCompleteWithError();
					this.processingState = PROCESSING_STATE.ERROR_PROCESSING;
				}
			}

			// Finalization runs only when every application reported result 0; its exceptions
			// propagate out of poll().
			if (this.processingState != PROCESSING_STATE.ERROR_PROCESSING) {
				performPostRenameSteps();
				isApplicationRenameSuccess = true;
			}
			LOGGER.debug(NLS.bind("Thread {0} processRequest END", threadId));
			return isApplicationRenameSuccess;
		}

		@Override
		protected void performPostPollingSteps() throws TeamRepositoryException {
			long threadId =  Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("Thread {0} performPostPollingSteps BEGIN", threadId));

			// With no mapping events there is nothing to wait for, so the filter's global rename
			// is completed at once.
			if (this.processingState == PROCESSING_STATE.NOTHING_TO_PROCESS) {
				logNoMappingEventsToProcess();

				// if nothing to process, complete the global rename right away
				this.serverRenameFilter.completeGlobalRename();
			}

			LOGGER.debug(NLS.bind("Thread {0} performPostPollingSteps END", threadId));
		}

		@Override
		protected void handleError(Throwable e) throws TeamRepositoryException {
			long threadId =  Thread.currentThread().getId();
			LOGGER.debug(NLS.bind("Thread {0} handleError BEGIN", threadId));

			// Both the cause and the general error message are logged; no status entry is changed
			// here.
			logServerRenameError(e);
			logRenameCompleteWithError();

			LOGGER.debug(NLS.bind("Thread {0} handleError END", threadId));
		}

		@Override
		protected void handleNothingToProcess() throws TeamRepositoryException {
			// Counting down here keeps status callers from waiting the full 30 seconds when there
			// is nothing to process.
			this.firstRequestedStatus.countDown();
			if (ServerRenameOverallStatusRestService.this.serverDescriptionService.isThisJazzTeamServer()) {
				logNoMappingEventsToProcess();
			}
		}

		// =========================== Helper Methods ===========================

		/**
		 * @return False if the thread executing this method is interrupted while waiting for application status. In all
		 *         cases error status is determined and reported for apps that encounter problems, so success is always
		 *         {@code true}.
		 */
		private boolean waitForApplicationRenames(FriendDTO[] friends) throws TeamRepositoryException {
			// Each round sleeps first, polls every application, replaces the map and logs each
			// status; rounds repeat with no upper count while any application is queued for retry.
			LOGGER.info(constructDetailsString("Waiting for application renames to complete..."));

			List<String> retryFriends;
			do {
				LOGGER.info(constructDetailsString("Polling for application status..."));

				try {
					// An interrupt during the sleep returns false before that round's poll,
					// leaving the map as it was.
					sleep(POLLING_INTERVAL);
				} catch (InterruptedException e) {
					// thread has been interrupted and we did not poll for any status
					return false;
				}

				retryFriends = new ArrayList<String>();

				HashMap<String, ServerRenameApplicationStatus> oldAppStatus = this.latestAppStatus
						.get();
				HashMap<String, ServerRenameApplicationStatus> newAppStatus = pollForAppStatus(friends, retryFriends);
				// The log lines below use newAppStatus whether or not the swap succeeded.
				this.latestAppStatus.compareAndSet(oldAppStatus, newAppStatus);
				for (FriendDTO app : this.registeredApps) {
					String name = app.getTitle();
					LOGGER.info(constructDetailsString(getApplicationStatusString(name, newAppStatus.get(name))));
				}

				for (String n : retryFriends) {
					LOGGER.info(constructDetailsString(NLS.bind(
							"The application with id {0} will be retried for server rename status.", n)));
				}
			} while (retryFriends.size() != 0);

			LOGGER.info(constructDetailsString("Application polling is complete"));
			return true;
		}

		private HashMap<String, ServerRenameApplicationStatus> createInitialAppStatus(FriendDTO[] friends) {
			// One status instance is shared by every key, and applications with the same title
			// collapse into one entry.
			HashMap<String, ServerRenameApplicationStatus> initialStatusMap = new HashMap<String, ServerRenameApplicationStatus>(
					friends.length);
			ServerRenameApplicationStatus initialStatus = constructInitialServerRenameStatus();
			for (int i = 0; i < friends.length; i++) {
				String name = friends[i].getTitle();
				initialStatusMap.put(name, initialStatus);
			}
			initialStatusMap.put(FINALIZE_RENAME, initialStatus);
			return initialStatusMap;
		}

		private HashMap<String, ServerRenameApplicationStatus> pollForAppStatus(FriendDTO[] friends,
				List<String> retryFriends) {
			// Builds a fresh map each round, so an application missing from friends also
			// disappears from the stored status.
			HashMap<String, ServerRenameApplicationStatus> appStatusMap = new HashMap<String, ServerRenameApplicationStatus>();
			for (FriendDTO friend : friends) {
				String name = friend.getTitle();
				String scrUrl = friend.getScrURL();

				ServerRenameApplicationStatus status = null;
				try {
					// No scr URL means the application cannot report rename status; it gets a
					// completed unsupported entry and is never retried.
					if (scrUrl == null) {
						// app without an scr url does not support server rename status
						status = constructUnsupportedServerRenameStatus(name);

					} else {

						// scrUrl is of the form {@code https://host:port/followed/by/optional/context/path/scr}
						String rootservicesUrl = friend.getRootServicesURL(); // try the friend dto first
						// The rootservices URL from the friend record is preferred, and derivation
						// from the scr URL is only a fallback.
						if (rootservicesUrl == null) {
							// then the conversion helper
							rootservicesUrl = UrlConversionHelper.toRootservicesUrl(scrUrl);
						}

						String appStatusServiceUrl = getAppStatusServiceUrl(rootservicesUrl);
						// No resolvable status URL gives a completed error, so the application is
						// not polled again.
						if (appStatusServiceUrl == null) {
							status = constructErrorServerRenameStatus(name, true);
						} else {

							// make a request to the appStatusServiceUrl utilizing the system default connection
							// timeout

							try {
								// -1 leaves the client's default connection timeout unchanged.
								status = requestApplicationStatus(appStatusServiceUrl, -1);

								// If status is not complete, then retry
								if (RESULT_STATE.COMPLETED != status.getState()) {
									retryFriends.add(friend.getId());

									// log the error message reported by the application
									if (4 == status.getResult()) {
										String resultMessage = status.getResultMessage();
										if (resultMessage == null) {
											resultMessage = "";
										}
										logApplicationReportedError(name, resultMessage);
									}
								}
							}

							catch (StatusErrorException e) {
								// A 503 is treated as temporary with result 2; any other non-200
								// code gets result 4, but both are retried.
								if (e.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
									status = constructTemporaryErrorServerRenameStatus(name, appStatusServiceUrl);
									retryFriends.add(friend.getId());
								} else {
									status = constructErrorServerRenameStatusForStatusError(name, e.getStatusCode());
									logApplicationErrorStatusForStatusError(name, e.getStatusCode(), e.getMessage());
									retryFriends.add(friend.getId());
								}
							} catch (ConnectException e) {
								status = constructErrorConnectionStatus(name, appStatusServiceUrl);
								logApplicationConnectionExceptionStatus(name, appStatusServiceUrl);
								retryFriends.add(friend.getId());
							} catch (ClientProtocolException e) {
								status = constructErrorServerRenameStatus(appStatusServiceUrl, true);
								logApplicationErrorStatus(name, e);
							} catch (IOException e) {
								status = constructErrorServerRenameStatus(appStatusServiceUrl, true);
								logApplicationErrorStatus(name, e);
							} catch (Throwable e) {
								status = constructErrorServerRenameStatus(name, true);
								logApplicationErrorStatus(name, e);
							}

						}
					}
				} catch (Throwable e) {
					logApplicationErrorStatus(name, e);
					status = constructErrorServerRenameStatusWithoutUrl(name, true);
				}
				appStatusMap.put(name, status);
			}

			// add the initial finalize status
			appStatusMap.put(FINALIZE_RENAME, constructInitialServerRenameStatus());
			return appStatusMap;
		}

		private void performPostRenameSteps() throws TeamRepositoryException {

			// Each step first records its starting percentage on the finalize entry, so a failure
			// leaves that percentage visible.
			LOGGER.info(Messages.getClientString(NLS_FINALIZE_BEGIN));

			// STEP 1 - Activate only the JTS.
			updateFinalizeStatus(constructFinalizeOKStatus(25));
			// Without validation the filter's global rename is completed here; with validation
			// this step only records 25 percent.
			if (!ServerRenameOverallStatusRestService.this.isValidationEnabled()) {

				LOGGER.info(constructDetailsString("Activating the JTS services and unregistering the filter"));
				try {
					this.serverRenameFilter.completeGlobalRename();
				} catch (TeamRepositoryException e) {
					// The failure is recorded before rethrowing, so status readers see it even
					// though poll() aborts.
					updateFinalizeStatus(constructFinalizeErrorJTSServiceActivationFailedStatus(25));
					throw e;
				}
				logCompletedMappingEventsWithoutValidation();
			}

			// STEP 2 - Execute the global rename handlers. On failure the filter is registered again
			// and the process stops.
			updateFinalizeStatus(constructFinalizeOKStatus(50));
			LOGGER.info(constructDetailsString("Processing global rename handlers"));
			try {
				processGlobalServerRenameCallbackHandlers();
			} catch (TeamRepositoryException e) {
				// A handler failure puts the filter back in place before rethrowing.
				updateFinalizeStatus(constructFinalizeErrorGlobalRenameHandlerFailedStatus(50));
				this.serverRenameFilter.registerServletFilter();
				throw e;
			}

			// STEP 3 - Validate the global rename if validation is enabled
			updateFinalizeStatus(constructFinalizeOKStatus(75));
			// With validation enabled, sessions are signalled first and then the filter validates
			// the global rename.
			if (ServerRenameOverallStatusRestService.this.isValidationEnabled()) {
				// Signal a state change to existing application sessions
				signalStateChange();
				try {
					this.serverRenameFilter.validateGlobalRename();
				} catch (TeamRepositoryException e) {
					// A validation failure is reported with the global-handler message at 75
					// percent and the filter is registered again.
					updateFinalizeStatus(constructFinalizeErrorGlobalRenameHandlerFailedStatus(75));
					this.serverRenameFilter.registerServletFilter();
					throw e;
				}
			}

			// STEP 4 - Send success
			updateFinalizeStatus(constructFinalizeOKStatus(100));

			LOGGER.info(Messages.getClientString(NLS_FINALIZE_COMPLETE));
		}

		/**
		 * Copies the current map and replaces only the finalize entry, so the map returned by the
		 * holder is not modified.
		 */
		private void updateFinalizeStatus(ServerRenameApplicationStatus status) throws TeamRepositoryException {
			HashMap<String, ServerRenameApplicationStatus> oldAppStatus = this.latestAppStatus
					.get();
			// create a new map so we do not overwrite the distributed map
			HashMap<String, ServerRenameApplicationStatus> newAppStatus = new HashMap<String, ServerRenameApplicationStatus>(
					oldAppStatus.size());
			newAppStatus.putAll(oldAppStatus);
			newAppStatus.put(FINALIZE_RENAME, status);
			// If the holder's value changed after the get, compareAndSet does not apply this
			// update.
			this.latestAppStatus.compareAndSet(oldAppStatus, newAppStatus);
		}

		private ServerRenameStatusDTO[] getLatestApplicationStatus() throws TeamRepositoryException {
			try {
				// The boolean from await is ignored, so after 30000 ms the method continues even
				// if initialization has not finished.
				this.firstRequestedStatus.await(30000L,
						TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new TeamRepositoryException("Could not get initial server rename status", e);
			}

			// there will be no status if there is nothing to process
			if (isNothingToProcess()) {
				return new ServerRenameStatusDTO[0];
			}

			HashMap<String, ServerRenameApplicationStatus> appStatus = this.latestAppStatus
					.get();
			// Entries follow the registered application order, with the finalize entry always
			// last.
			List<ServerRenameStatusDTO> dtos = new ArrayList<ServerRenameStatusDTO>(appStatus.size());

			for (FriendDTO app : this.registeredApps) {
				String name = app.getTitle();
				ServerRenameStatusDTO dto = constructServerRenameStatusDTO(name, appStatus.get(name));
				dtos.add(dto);
			}

			ServerRenameStatusDTO dto = constructServerRenameStatusDTO(FINALIZE_RENAME, appStatus.get(FINALIZE_RENAME));
			dtos.add(dto);
			return dtos.toArray(new ServerRenameStatusDTO[dtos.size()]);
		}

		private ServerRenameStatusDTO constructServerRenameStatusDTO(String name, ServerRenameApplicationStatus status) {
			ServerRenameStatusDTO dto = DtoFactory.eINSTANCE.createServerRenameStatusDTO();
			dto.setName(name);
			dto.setState(mapState(status.getState()));
			dto.setPercentComplete(status.getPercentComplete());
			dto.setResult(mapStatusCode(status.getResult()));
			// A null message leaves the DTO's result message at its default value.
			if (status.getResultMessage() != null) {
				dto.setResultMessage(status.getResultMessage());
			}
			return dto;
		}

		/**
		 * @param appStatusServiceUrl
		 *            the application status URL to request the status of
		 * @param connectionTimeOut
		 *            the connection timeout - use 0 to specify no timeout and -1 for the system default
		 * @return The ServerRenameApplicationStatus returned by the application for the given URL
		 * @throws ClientProtocolException
		 * @throws IOException
		 * @throws StatusErrorException
		 *             if the http response has any status code other than 200
		 */
		private ServerRenameApplicationStatus requestApplicationStatus(String appStatusServiceUrl, int connectionTimeOut)
				throws ClientProtocolException, IOException, StatusErrorException {
			// A new client is created per request, and its connection manager is shut down in the
			// outer finally.
			ServerRenameApplicationStatus returnedAppStatus;
			JazzHttpClient jazzHttpClient = new JazzHttpClient();
			try {
				// Only non-negative timeouts are applied; 0 sets HttpClient's connection timeout
				// to no limit.
				if(connectionTimeOut >= 0) {
					HttpParams params = jazzHttpClient.getParams();
					HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);
				}

				HttpGet request = new HttpGet(appStatusServiceUrl);
				HttpResponse response = null;
				returnedAppStatus = null;

				try {
					response = jazzHttpClient.execute(request);
					StatusLine statusLine = response.getStatusLine();
					// Any code other than 200, including other 2xx codes, becomes a
					// StatusErrorException carrying the code and reason phrase.
					if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
						throw new StatusErrorException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
					}
					Model returnedModel = ModelFactory.createDefaultModel();
					// The body is read as RDF/XML with no base URI, then converted into the status
					// object.
					returnedModel.read(response.getEntity().getContent(), null, "RDF/XML");
					returnedAppStatus = ServerRenameStatusUtil.parseStatusUpdateModel(returnedModel);
				} finally {
					// Releases the response in every case; response is still null if execute
					// itself threw.
					HttpResponseUtil.finalize(response);
				}
			} finally {
				jazzHttpClient.getConnectionManager().shutdown();
			}
			return returnedAppStatus;
		}

		private String getAppStatusServiceUrl(String rootservicesUrl) {
			// First asks the rootservices document for the advertised status service.
			RootServicesUtil util = RootServicesUtil.instance(rootservicesUrl);
			String statusServiceUrl = util.getService(STATUS_SERVICE_NAMESPACE, STATUS_SERVICE_NAME);
			if (statusServiceUrl == null) {
				RootServicesUtil.IStatus status = util.initRootServicesDoc();
				// If the document loads but does not list the service, the URL is derived from the
				// rootservices URL; if the document cannot load, only a log line is written and
				// null is returned.
				if (status.isOK()) {
					// app status service not present in rootservices doc
					statusServiceUrl = UrlConversionHelper.constructAppServerRenameStatusUrlFromRootservices(rootservicesUrl);
					LOGGER.info(constructDetailsString(new StringBuilder("The ").append(STATUS_SERVICE_NAME).append(" has not been adopted for the app located at ").append(rootservicesUrl).toString()));
				} else if (status.getException() != null) {
					Throwable exn = status.getException();
					// The stack trace is rendered into a string so it appears in a single info
					// message.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintWriter err = new PrintWriter(baos);
					exn.printStackTrace(err);
					err.flush();
					String stackTrace = new String(baos.toByteArray());
					LOGGER.info(constructDetailsString(new StringBuilder("Unable to contact ").append(rootservicesUrl).append(" : ").append(stackTrace).toString()));
				} else {
					LOGGER.info(constructDetailsString(new StringBuilder("Unable to contact ").append(rootservicesUrl).toString()));
				}
			}
			
			// probe the status service URL; on a connect timeout fall back to the URL
			// mapped from the rootservices URL
			if(statusServiceUrl!=null) {
				// The probe's result is discarded; only a connect timeout within 3000 ms leads to
				// trying the derived URL, and any other outcome keeps the advertised URL.
				try {
					requestApplicationStatus(statusServiceUrl, 3000);
				} catch(ConnectTimeoutException e) {
					String possiblyMappedStatusServiceUrl = UrlConversionHelper.constructAppServerRenameStatusUrlFromRootservices(rootservicesUrl);
					try {
						requestApplicationStatus(possiblyMappedStatusServiceUrl, 3000);
						// Example: the advertised URL times out while the derived one answers,
						// even with a 503 or another error, so the derived URL is used; a second
						// timeout keeps the advertised URL.
						statusServiceUrl = possiblyMappedStatusServiceUrl;
					} catch (ConnectTimeoutException timeout) {
						// do nothing this is really a timeout 
					} catch (Throwable t) {
						// the mapped URL was reachable, so use it
						statusServiceUrl = possiblyMappedStatusServiceUrl;
					}
				} catch(Throwable t) {
					// ignore other failures
				}
			}
			return statusServiceUrl;
		}

		private String getApplicationStatusString(String name, ServerRenameApplicationStatus status) {
			// mapState throws for an unknown state, which would escape from the logging loop in
			// waitForApplicationRenames.
			StringBuffer sb = new StringBuffer();
			sb.append("\nThe following server rename status was received from the application:");
			sb.append("\n\tApplication Name: ").append(name);
			sb.append("\n\tPercent Complete: ").append(status.getPercentComplete());
			sb.append("\n\tState: ").append(mapState(status.getState()));
			sb.append("\n\tResult: ").append(mapStatusCode(status.getResult()).getName());
			sb.append("\n\tResult Message: ").append(status.getResultMessage());

			return sb.toString();
		}

		protected void destroyDistributedMap() {
			// Nulling the field makes a second call do nothing.
			if (latestAppStatus != null) {
				try {
					latestAppStatus.destroy();
				} catch (TeamRepositoryException e) {
					LOGGER.error(NLS.bind("Could not destroy distributed value holder {0}", APP_STATUS_MAP_NAME), e);
				}
				latestAppStatus = null;
			}
		}

		private boolean isNothingToProcess() throws TeamRepositoryException {
			// Reads the state from the base class each time, so the answer changes as the poller
			// progresses.
			PROCESSING_STATE currentProcessingState = getProcessingState();
			if(currentProcessingState == PROCESSING_STATE.NOTHING_TO_PROCESS) {
				return true;
			}
			// A finished successful run counts as nothing to process once no application rename is
			// still in progress.
			if(currentProcessingState == PROCESSING_STATE.SUCCESS_PROCESSING
					&& !getGlobalRenameProgressService().isApplicationRenameInProgress()) {
				return true;
			}
			return false;
		}
	}

	private String getDistributedValueName(String simpleName) {
		// Qualifying with the class name keeps this holder's name separate from values owned by
		// other services.
		StringBuffer sb = new StringBuffer();
		sb.append(ServerRenameOverallStatusRestService.class.getName());
		sb.append('.');
		sb.append(simpleName);
		return sb.toString();
	}

	public String constructDetailsString(String message) {
		// String.valueOf turns a null lookup into the text "null" instead of throwing.
		return new StringBuilder(String.valueOf(Messages.getServerString(NLS_SERVER_RENAME_DETAILS)))
				.append(message).toString();
	}

	/**
	 * Each getter asks the framework on every call; activate caches five of these, while the
	 * others are looked up each time they are used.
	 */
	private IInternalFriendsService getFriendsService() {
		return getService(IInternalFriendsService.class);
	}

	private IInternalMappingEventService getMappingEventService() {
		return getService(IInternalMappingEventService.class);
	}

	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}

	private IInternalServerRenameFilter getServerRenameFilter() {
		return getService(IInternalServerRenameFilter.class);
	}

	private IInternalPrimitiveTransactionService getTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}

	private IDistributedOperationService getDistributedOperationService() {
		return getService(IDistributedOperationService.class);
	}

	private IReadOnlyModeMessageService getReadOnlyModeMessageService() {
		return getService(IReadOnlyModeMessageService.class);
	}

	private IGlobalServerRenameProgressService getGlobalRenameProgressService() {
		return getService(IGlobalServerRenameProgressService.class);
	}

}
