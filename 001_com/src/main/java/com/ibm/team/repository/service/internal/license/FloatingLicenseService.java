/*
 * Serves an HTTP API for floating licenses: it lists license types, serves stored license key
 * content, reports in-use leases and the usage log, and checks leases out, extends them and
 * returns them. Checkout, extend and return run as admin against repository items. A
 * FloatingLicensePolicy per license id holds an activeLeases counter, and each
 * FloatingLicenseLease ties a user and repository root to that policy with an expiration date;
 * concurrent saves are resolved by retry loops on StaleDataException. Leases backed by tokens or
 * an external provider carry an ExternalLicenseCheckout. During a POST, checkouts given back are
 * parked in a per-thread cache so a later checkout in the same request can reuse them, and
 * leftovers go back to the provider when the cache is disabled. Usage tracker counters and an
 * optional log file record checkouts, extensions, denials and checkout durations.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.foundation.documentation.annotation.ArchitecturalComment;
import com.ibm.team.foundation.documentation.annotation.Path;
import com.ibm.team.foundation.documentation.annotation.ResponseStatusCode;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMethodDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMethodDescriptions;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ExternalLicenseCheckout;
import com.ibm.team.repository.common.model.FloatingLicenseLease;
import com.ibm.team.repository.common.model.FloatingLicensePolicy;
import com.ibm.team.repository.common.model.FloatingLicensePolicyHandle;
import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.TokenCheckout;
import com.ibm.team.repository.common.model.query.BaseFloatingLicenseLeaseQueryModel.FloatingLicenseLeaseQueryModel;
import com.ibm.team.repository.common.model.query.BaseFloatingLicensePolicyQueryModel.FloatingLicensePolicyQueryModel;
import com.ibm.team.repository.common.model.query.BaseLicenseKeyQueryModel.LicenseKeyQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil.CharsetEncoding;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ExternalLicenseLeaseNotFoundException;
import com.ibm.team.repository.service.ExternalLicenseNotGrantedException;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.TokenLeaseNotFoundException;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.internal.dto.ExternalLicenseServiceProviderDTO;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.license.tracker.ILicenseUsageTrackerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The documentation annotations describe the endpoints that perform_GET, perform_POST, perform_PUT
 * and perform_DELETE dispatch below; the 402 status listed for each endpoint is the one
 * failIfMissingFloatingSupport writes.
 */
@Visibility("public")
@ServiceName("Floating License Service")
@ServiceDescription("Floating License Service is responsible for handling floating licenses requests.")
@ServiceMotivation("This service is called internally by <a href='service?serviceUrl=com.ibm.team.repository.service.internal.license.LicenseService'>License Service</a> " +
		"when a license to be handled is a floating (or token) license. ")
@ArchitecturalComment("")
@Path("/service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService")
@ServiceMethodDescriptions ({
	@ServiceMethodDescription (
		method = "GET",
		path = "/licenses",
		description = "Returns a list of available floating licenses",
		produces = "text/json",
		responseStatusCodes = {
			@ResponseStatusCode(code = "200", description="OK."),
			@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
			@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
			@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
		}
	),
	@ServiceMethodDescription (
			method = "GET",
			path = "/log",
			description = "Returns floating license usage log",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	),
	@ServiceMethodDescription (
			method = "GET",
			path = "/tokenLicenseServerStatus",
			description = "Returns the status of token license server. Token license srerver is accessible through Floating License Service.",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	),
	@ServiceMethodDescription (
			method = "GET",
			path = "/licenses/{LicenseID}/in-use.",
			description = "Returns Get the in-use license keys referred to by <b>licenseID</b>.",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	),
	@ServiceMethodDescription (
		method = "GET",
		path = "/licenses/{LicenseID}",
		description = "Returns license keys referred to by <b>licenseID</b>.",
		produces = "text/json",
		responseStatusCodes = {
			@ResponseStatusCode(code = "200", description="OK."),
			@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
			@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
			@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
		}
	),
	@ServiceMethodDescription (
			method = "POST",
			path = "/licenses/{LicenseID}/in-use",
			description = "Requests license checkout. The license is specified by <b>LicenseID</b>",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	),
	@ServiceMethodDescription (
			method = "PUT",
			path = "/licenses/{licenseID}/in-use/{leaseID}",
			description = "Extends the floating license (specified by <b>licenseID</b>) checkout for a given user (specified by <b>leaseID</b>).",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "404", description="If lease specified by the LeaseID does ot exist."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for moer details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	),
	@ServiceMethodDescription (
			method = "DELETE",
			path = "/licenses/{licenseID}/in-use/{leaseID}",
			description = "Returns the license specified by <b>leaseID</b> to the floating licenses pool.",
			produces = "text/json",
			responseStatusCodes = {
				@ResponseStatusCode(code = "200", description="OK."),
				@ResponseStatusCode(code = "402", description="Floating license support is not installed."),
				@ResponseStatusCode(code = "404", description="Lease specified by LeaseID was does not exist."),
				@ResponseStatusCode(code = "500", description="Internal server error, see logs for more details."),
				@ResponseStatusCode(code = "501", description="Not implemented if url syntax does not match the expected.")
			}
	)
})
public class FloatingLicenseService extends TeamRawService implements IFloatingLicenseService, IFloatingLicenseServiceIntrospectService{

	// Counter group names passed to the usage tracker. Each counter is identified by group,
	// license id and a facet that is either a server name or COUNTER_FACET_ALL_SERVERS, so every
	// change is applied twice: once to the all-servers counter and once to the per-server counter.
	private static final String COUNTER_GROUP_CONCURRENT_USE = "Floating license concurrent use";
	private static final String COUNTER_FACET_ALL_SERVERS = "All servers";
	private static final String COUNTER_GROUP_CHECKOUT_TIME = "Floating license checkout time";
	private static final String COUNTER_LICENSE_DENIALS = "Floating license denials";
	// Configuration property holding the lease length in seconds; getLeaseTimeInMs reads it and
	// converts it to milliseconds.
	public static final String PROPERTY_FLOATING_LICENSE_CHECKOUT_TIME = "checkoutTime";
	public static final String PROPERTY_FLOATING_LICENSE_ENABLE_LOGGING = "floatingLicenseEnableLogging";
    public static final String PROPERTY_FLOATING_LICENSE_LOG_FILE = "floatingLicenseLogFile";
	private static final String PROPERTY_FLOATING_LICENSE_FILE_SIZE = "maxLogSize";
	private static final String PROPERTY_FLOATING_LICENSE_ENABLE_ROTATION = "floatingLicenseEnableRotation";
	private static final String PARAM_INCLUDE_FULL_JAR = "includeFullJar";
	// Lower bound in seconds (1800, that is 30 minutes) that getLeaseTimeInMs applies to the
	// configured checkout time unless the server runs on a development license.
	public static final Long MIN_LICENSE_CHECKOUT_TIME = 1800L;
	// URI patterns matched against the path after the service prefix: licensePattern captures a
	// license id, inusePattern the license id of an in-use collection, and userPattern a license
	// id plus a lease id. Because each capture is [^/]+, "licenses/a/b" matches none of them and
	// falls through to the 400 or super handlers.
	private Pattern licensePattern = Pattern.compile("^licenses/([^/]+)$");
	private Pattern inusePattern = Pattern.compile("^licenses/([^/]+)/in-use$");
	private Pattern userPattern = Pattern.compile("^licenses/([^/]+)/in-use/([^/]+)$");
	// Created lazily by getLogFile and guarded by synchronizing on this, the same lock that log
	// and configurationChanged use.
	private FloatingLicenseLogFile logFile;
	private Log log;
	// Static, so shared by every instance in the process. It is keyed by lease UUID and marks
	// deletions in progress: deleteLease returns at once when the key is present, so two threads
	// deleting the same lease do not both run deleteLeaseHelper and decrement the policy counter
	// twice. deleteLeaseHelper removes the key in a finally block.
	private static ConcurrentHashMap<String,FloatingLicenseLease> toDeleteLeaseMap = new ConcurrentHashMap<String, FloatingLicenseLease>();

	// Per-thread map that is null except between enableThreadLocalCache and
	// disableThreadLocalCache in perform_POST. It holds external and token checkouts given back
	// during that request so handleTokenCheckout and handleExternalLicenseCheckout can hand them
	// out again instead of asking the provider.
	private static final ThreadLocal<Map<CacheKey,ExternalLicenseCheckout>> checkoutCache = new ThreadLocal<Map<CacheKey,ExternalLicenseCheckout>>();

	public static final String AUDIT_LOG_REQUEST = Messages.getServerString("FloatingLicenseService.auditLogRequest");
	// Makes the LeaseTooSmall warning in getLeaseTimeInMs appear once per instance rather than on
	// every lease-time lookup.
	private boolean tooSmallLeaseLogged = false;

	public FloatingLicenseService() {
		log = LogFactory.getLog(getClass());
	}

	// Counters are seeded only when this server mode provides core integration services, and this
	// happens before super.activate().
	@Override
	protected void activate() {
		if (getServerModeService().providesCoreIntegrationServices()) {
			initializeLicenseCounters();
		}
		super.activate();
	}

	private IServerModeService getServerModeService() {
		return (IServerModeService)getService(IServerModeService.class);
	}

	private IExternalLicenseService getExternalLicenseService() {
		return (IExternalLicenseService)getService(IExternalLicenseService.class);
	}

	private IExternalLicenseProvider getExternalLicenseProvider() {
		return (IExternalLicenseProvider)getService(IExternalLicenseProvider.class);
	}

	// Seeds the usage counters from the stored leases of each local floating license type. The
	// all-servers counter is reset and then raised by the lease count; per-server counters are
	// reset on a server's first lease and incremented for each lease. Example: leases on servers
	// A, A, B give all=3, A=2, B=1. When the type has a token cost, the token counter becomes cost
	// times leases, e.g. 5 × 3 = 15. A TeamRepositoryException is logged and stops the remaining
	// types.
	private void initializeLicenseCounters() {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		try {
			ILicenseUsageTrackerService usageTrackerSvc = getLicenseUsageTrackerService();
			for (IClientAccessLicenseType type :  adminService.getLocalFloatingLicenseTypes()) {
				String licenseId = type.getId();
				usageTrackerSvc.resetCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, licenseId));
				// useCurrent=false, so expired leases that have not been deleted yet are counted
				// as well.
				FloatingLicenseLease[] leases = getLicenseCheckouts(licenseId, false);
				int numCheckouts = leases.length;
				usageTrackerSvc.incrementCounter(getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, licenseId), numCheckouts);
				debug(true,"Initializing the ALL_SERVERS concurrent use counter for license \"{0}\" = {1}",licenseId,numCheckouts);
				Map<String,IScalarCounter> serverCounters = new HashMap<String,IScalarCounter>();
				for (FloatingLicenseLease lease : leases) {
					String server = lease.getServer();
					// The map ensures each server counter is reset exactly once, on the first
					// lease seen for that server, before it is incremented.
					IScalarCounter counter = serverCounters.get(server);
					if (counter == null) {
						counter = getConcurrentUseCounter(server, licenseId);
						serverCounters.put(server, counter);
						usageTrackerSvc.resetCounter(counter);
					}
					usageTrackerSvc.incrementCounter(counter, 1);
				}

				// The token counter is keyed by license name under the all-providers facet,
				// matching the key handleTokenCheckout and handleReturnTokens use.
				if (type.getTokenCost() > 0) {
					String licenseName = getLicenseName(licenseId);
					IScalarCounter tokenCounter = getTokenUsageCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName);
					usageTrackerSvc.resetCounter(tokenCounter);
					usageTrackerSvc.incrementCounter(tokenCounter, type.getTokenCost() * numCheckouts);
					debug(true, "Initializing the token usage use counter for license \"{0}\" to {1}", licenseId, tokenCounter.getValue());
				}
				for (Entry<String, IScalarCounter> entry : serverCounters.entrySet()) {
					debug(true, "Initializing the concurrent use counter for license \"{0}\" on server \"{1}\" = {2}", licenseId, entry.getKey(), entry.getValue().getValue());
				}
			}
		} catch (TeamRepositoryException ex) {
			log.error("Could not initialize license counters", ex);
		}
	}


	private ILicenseUsageTrackerService getLicenseUsageTrackerService() {
		return (ILicenseUsageTrackerService)getService(ILicenseUsageTrackerService.class);
	}

	// Recreates the log file object when there is none or when logFileExists reports false.
	// Rotation and size settings are applied only at creation; configurationChanged updates them
	// afterwards.
	private FloatingLicenseLogFile getLogFile() {
		synchronized(this) {
			if (logFile == null || !logFile.logFileExists()) {
				FloatingLicenseLogFile file = createLogFile();
				setLogFile(file);
				logFile.rotationEnabled = isLogRotationEnabled();
				logFile.maxSize = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_FILE_SIZE);
			}
			return logFile;
		}
	}

	private FloatingLicenseLogFile createLogFile() {
		FloatingLicenseLogFile file = new FloatingLicenseLogFile(PROPERTY_FLOATING_LICENSE_LOG_FILE);

		return file;
	}

    // Writes nothing unless the logging property is enabled, which is read on every call. The
    // license data lookup runs inside the lock, so log entries are written one at a time.
    private void log(FloatingLicenseLease lease, String description) {
    	synchronized (this) {
    		boolean enabled = isLoggingEnabled();
    		if (!enabled) {
    			return;
    		}
    		FloatingLicenseLogFile file = getLogFile();
    		if (file == null) {
    			return;
    		}
    		String[] licenseData = getLicenseData(lease);
    		file.log(lease, description, licenseData);
    	}

    }

	// Returns product name at index 0 and license name at index 1, looked up through the lease's
	// policy id. If the lookup fails, the error is logged and both entries stay null;
	// handleExtendLicense passes index 0 on as the product name.
	private String[] getLicenseData(FloatingLicenseLease lease) {
		String[] licenseData = new String[2];
		try {
			IClientAccessLicenseType license = getLicenseType(fetchFloatingLicensePolicy(lease, false).getPolicyId());
			licenseData[0] = license.getProductName();
			licenseData[1] = license.getName();
		} catch (TeamRepositoryException e) {
			log.error(NLS.bind("Could not obtain product name for user={0}, app={1), operation={2}" ,lease.getUserId(), lease.getApplication(), lease.getOperationId()),e);
		}
		return licenseData;
	}
	// Unboxing requires the configuration property to yield a non-null Boolean.
	private boolean isLoggingEnabled() {
		Boolean wrapper = getBooleanConfigProperty(PROPERTY_FLOATING_LICENSE_ENABLE_LOGGING);
        boolean enabled = wrapper;
        return enabled;
	}

	private boolean isLogRotationEnabled() {
		Boolean wrapper = getBooleanConfigProperty(PROPERTY_FLOATING_LICENSE_ENABLE_ROTATION);
        boolean rotationEnabled = wrapper;
        return rotationEnabled;
	}

	private void setLogFile(FloatingLicenseLogFile logFile) {
		this.logFile = logFile;
	}

	// Throws PermissionDeniedException unless the caller is a Jazz admin; the audit entry is
	// recorded under this class's simple name.
	private void assertJazzAdmins(String auditMessage, Object ... args) throws PermissionDeniedException {
		((IPermissionService)getService(IPermissionService.class)).auditJazzAdmins(getClass().getSimpleName(), auditMessage, args);
	}

	// Serves the usage log to admins only, writing 403 with the exception on denial. The content
	// type comes from the log file and the charset from the request; the output stream is closed
	// in a finally block even if writing fails.
	private void handleLogRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			assertJazzAdmins(AUDIT_LOG_REQUEST);
		} catch (PermissionDeniedException e) {
			writeException(request, response,HttpServletResponse.SC_FORBIDDEN, e);
			return;
		}
		FloatingLicenseLogFile floatingLogFile = getLogFile();
		if (floatingLogFile == null) {
			return;
		}
		String contentType = floatingLogFile.getContentType();
		response.setContentType(contentType);
		Charset charset = getCharset(request);
		String encoding = charset.name();
		response.setCharacterEncoding(encoding);
		OutputStream outputStream = response.getOutputStream();
		try {
			floatingLogFile.writeLogToStream(outputStream, charset);
		} finally {
			outputStream.close();
		}
	}

	private Charset getCharset(HttpServletRequest request) {
		CharsetEncoding encoding = ServerHttpUtil.getCharset(request);
		Charset charset = encoding.toCharset();
		return charset;
	}

	// Returns true after writing a 402 response when the floating-license support license is not
	// granted, and false otherwise. Each perform_ method calls it first and returns at once on
	// true.
	private boolean failIfMissingFloatingSupport(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ILicenseChecker service = (ILicenseChecker)getService(ILicenseChecker.class);
		try {
			service.assertLicense("com.ibm.team.repository.support.floatingLicenses");
			return false;
		} catch(LicenseNotGrantedException exp) {
			writeException(request, response, HttpServletResponse.SC_PAYMENT_REQUIRED, exp);
			return true;
		}
	}

	// Dispatches GET on the fixed names "licenses", "log" and "tokenLicenseServerStatus", then on
	// the license and in-use patterns. Anything else gets 400.
	public void perform_GET(String uri,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		if ("licenses".equals(uri)) {
			listLicenses(response);
		} else if ("log".equals(uri)) {
			handleLogRequest(request,response);
		} else if ("tokenLicenseServerStatus".equals(uri)) {
			// Queries the status of each registered external provider and places message, code,
			// stack trace and the time the check took into statusJson. A provider that throws gets
			// an error written for it, and the loop continues.
			JSONObject statusJson = new JSONObject();
			IExternalLicenseProvider externalLicenseProvider = getExternalLicenseProvider();
			ExternalLicenseServiceProviderDTO[] providers = externalLicenseProvider.getRegisteredProviders();
			int tokenLicenseServerCheckTime = 0;
			for (ExternalLicenseServiceProviderDTO externalLicenseServiceProviderDTO : providers) {
				IExternalLicenseProvider.StatusCheckParams params = new IExternalLicenseProvider.StatusCheckParams();
				params.providerId = externalLicenseServiceProviderDTO.getId();
				try {
					long startTimeMs = System.currentTimeMillis();
					StatusDTO status = externalLicenseProvider.getStatus(params);
					long endTimeMs = System.currentTimeMillis();
					//Convert to seconds from ms
					tokenLicenseServerCheckTime = (int) ((endTimeMs - startTimeMs) / 1000);
					statusJson.put("statusMessage", status.getMessage());
					statusJson.put("statusCode", status.getCode().getLiteral());
					statusJson.put("statusStackTrace", status.getStacktrace());
					statusJson.put("tokenLicenseServerCheckTime", tokenLicenseServerCheckTime);
				} catch (TeamRepositoryException e) {
					writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
				}
			}
			writeResponse(statusJson, response);
		} else {
			Matcher licenseMatcher = licensePattern.matcher(uri);
			if (licenseMatcher.matches()) {
				try {
					// Boolean.parseBoolean is false for a missing parameter and true only for
					// "true" in any case, so the full jar is sent only on explicit request.
					boolean includeFullJar = Boolean.parseBoolean(request.getParameter(PARAM_INCLUDE_FULL_JAR));
					getLicense(licenseMatcher.group(1), request, response, includeFullJar);
				} catch (TeamRepositoryException e) {
					log.debug("Problem in FloatingLicenseService.perform_GET(), see following message for stack");
					log.error(e.getMessage(), e);
					writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
				}
			} else {
				Matcher useMatcher = inusePattern.matcher(uri);
				if (useMatcher.matches()) {
					getLicenseUseData(useMatcher.group(1), request, response);
				} else {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				}
			}
		}
	}

	// Public form that counts only unexpired leases.
	public FloatingLicenseLease[] getLicenseCheckouts(String policyId) throws TeamRepositoryException {
		return getLicenseCheckouts(policyId, true);
	}

	// Builds the lease query filtered by policy id and, when useCurrent is true, by expirationDate
	// later than now. The args array follows the order in which the input args were created:
	// policy id first, then the timestamp. Handles are fetched in pages of 2048, and null items,
	// which are leases gone between query and fetch, are skipped.
	private FloatingLicenseLease[] getLicenseCheckouts(String policyId, boolean useCurrent) throws TeamRepositoryException {
		if (policyId == null) {
			throw new IllegalArgumentException("The policyId must not be null");
		}
		FloatingLicenseLeaseQueryModel model = FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IStringInputArg policyArg = query.newStringArg();
		IPredicate predicate = model.policy().policyId()._eq(policyArg);
		Object[] args;
		if (useCurrent) {
			IDateTimeInputArg expirationArg = query.newDateTimeArg();
			predicate = predicate._and(model.expirationDate()._gt(expirationArg));
			args = new Object[] { policyId, new Timestamp(System.currentTimeMillis()) };
		} else {
			args = new Object[] { policyId };
		}
		query.filter(predicate);
		IItemQueryResult queryResults = getQueryService().queryItems(query, args);
		List<FloatingLicenseLease> leaseList = new ArrayList<FloatingLicenseLease>(10);
		try {
			while (queryResults.hasNext()) {
				IItemHandle[] handles = queryResults.nextHandles(2048);
				IItem[] items = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					if (item != null) {
						leaseList.add((FloatingLicenseLease) item);
					}
				}
			}
		} finally {
			queryResults.close();
		}
		return leaseList.toArray(new FloatingLicenseLease[leaseList.size()]);
	}

	// Runs the same query as getLicenseCheckouts but only counts handles without fetching items.
	// It is used inside transactions to compare the policy counter with the number of stored
	// leases.
	private long getLicenseCheckoutsCount(String policyId, boolean useCurrent) throws TeamRepositoryException {

		if (policyId == null) {
			throw new IllegalArgumentException("The policyId must not be null");
		}
		int leaseCount = 0;
		IItemHandle[] handles = null ;
		debug("Entering getLicenseCheckoutsCount with Counter =",leaseCount);
		FloatingLicenseLeaseQueryModel model = FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IStringInputArg policyArg = query.newStringArg();
		IPredicate predicate = model.policy().policyId()._eq(policyArg);
		Object[] args;
		if (useCurrent) {
			IDateTimeInputArg expirationArg = query.newDateTimeArg();
			predicate = predicate._and(model.expirationDate()._gt(expirationArg));
			args = new Object[] { policyId, new Timestamp(System.currentTimeMillis()) };
		} else {
			args = new Object[] { policyId };
		}
		query.filter(predicate);
		debug("Query Executed");
		IItemQueryResult queryResults = getQueryService().queryItems(query, args);

		try {
			while (queryResults.hasNext()) {
				handles = queryResults.nextHandles(2048);
				leaseCount+=handles.length;
			}
		} finally {
			queryResults.close();

		}
		debug("Exiting getLicenseCheckoutsCount with Counter =",leaseCount);
		return leaseCount;
	}

	// Accepts either a license type id or one of its key ids, since convertPolicyId maps key ids
	// to the type id. "used" counts unexpired leases only. A lease whose start or end date fails
	// to serialize is still listed, without that field.
	private void getLicenseUseData(String policyId, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		FloatingLicenseLease[] policyCheckouts;
		try {
			policyId = convertPolicyId(policyId);
			policyCheckouts = getLicenseCheckouts(policyId);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.getLicenseUseData(), see following message for stack");
			log.error(e.getMessage(), e);
			writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			return;
		}
		JSONArray checkoutList = new JSONArray();
		IPrimitiveHandler dateSerializer = IPrimitiveRegistry.INSTANCE.getHandler(Date.class);
		for (FloatingLicenseLease user : policyCheckouts) {
			JSONObject checkout = new JSONObject();

			checkout.put("userId", user.getUserId());
			checkout.put("server", user.getServer());
			checkout.put("operationId",
					user.getOperationId());
			try {
				String startTimeString = dateSerializer
						.objectToString(user.getStartDate());
				checkout.put("startTime", startTimeString);
			} catch (SerializeException e) {
				// start time could not be serialized, left out
			}
			try {
				String endTimeString = dateSerializer
						.objectToString(user.getExpirationDate());
				checkout.put("endTime", endTimeString);
			} catch (SerializeException e) {
				// end time could not be serialized, left out
			}
			checkoutList.add(checkout);
		}

		JSONObject responseObj = new JSONObject();
		responseObj.put("used", policyCheckouts.length);
		responseObj.put("checkouts", checkoutList);
		writeResponse(responseObj, response);
	}

	// Installs an empty per-thread cache, sized for the usual single entry. It throws if a cache
	// is already installed, so calls must be paired with disableThreadLocalCache on the same
	// thread.
	private void enableThreadLocalCache() {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			throw new IllegalStateException("Nested calls to enableThreadLocalTokenCache are not allowed.");
		}
		checkoutCache.set(new HashMap<FloatingLicenseService.CacheKey, ExternalLicenseCheckout>(1));
	}

	// Clears the thread-local before giving back the leftovers. handleReturnExternalCheckout ends
	// in cacheCheckout, which sees no cache and returns false, so each entry goes to the external
	// provider instead of being put back into the map being iterated.
	private void disableThreadLocalCache() {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			checkoutCache.set(null);
			for (Entry<CacheKey, ExternalLicenseCheckout> entry : cache.entrySet()) {
				String policyId = entry.getKey().getPolicyId();
				ExternalLicenseCheckout checkout = entry.getValue();
				handleReturnExternalCheckout(checkout, policyId);
			}
		}
	}

	// Handles lease checkout on .../in-use. The runnable can only throw TeamRepositoryException,
	// so an IOException from handleCheckout is returned as the result and rethrown outside
	// runAsAdmin. Disabling the cache in the finally block returns any unused cached checkout even
	// when the checkout fails.
	@Override
	public void perform_POST(String uri, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher checkoutMatcher = inusePattern.matcher(uri);
		if (checkoutMatcher.matches()) {
			try {
				final String policyId = convertPolicyId(checkoutMatcher.group(1));
				final IOException checkoutException = TeamServiceContext
						.runAsAdmin(new ITransactionRunnable<IOException>() {
							@Override
							public IOException run() throws TeamRepositoryException {
								try {
									enableThreadLocalCache();
									try {
										handleCheckout(policyId, request, response);
									} finally {
										disableThreadLocalCache();
									}
								} catch (IOException e) {
									return e;
								}
								return null;
							}
						});
						if (checkoutException != null) {
							throw checkoutException;
						}
			} catch (TeamRepositoryException exp) {
				writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exp);
			}
		} else {
			super.perform_POST(uri, request, response);
		}

	}

	// Handles lease extension on .../in-use/{leaseId}. A lease id that is not a valid UUID gets
	// 404 with no body. An IOException is carried out of runAsAdmin as the return value, in the
	// same way as in perform_POST.
	@Override
	public void perform_PUT(String uri,
			final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher userMatcher = userPattern.matcher(uri);
		if (userMatcher.matches()) {
			String leaseIdString = userMatcher.group(2);
			final UUID leaseId;
			try {
				leaseId = UUID.valueOf(leaseIdString);
			} catch (IllegalArgumentException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				IOException extendException = TeamServiceContext
						.runAsAdmin(new ITransactionRunnable<IOException>() {
							@Override
							public IOException run() throws TeamRepositoryException {
								try {
									handleExtendLicense(leaseId, response);
								} catch(IOException exp) {
									return exp;
								}
								return null;
							}
						});
				if (extendException != null) {
					throw extendException;
				}
			} catch (TeamRepositoryException e) {
				log.debug("Problem in FloatingLicenseService.perform_PUT(), see following message for stack");
				log.error(e.getMessage(), e);
				writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
			}
		} else {
			super.perform_PUT(uri, request, response);
		}
	}

	// Loops until the extension resolves. A missing lease gives 404, and so does an expired one,
	// because getLease deletes expired leases and the refetch then fails. LEASE_DELETED gives 404,
	// and RETRY_NEEDED fetches the lease again with its new state.
	private void handleExtendLicense(final UUID leaseId, HttpServletResponse response) throws IOException, TeamRepositoryException {
		while (true) {
			FloatingLicenseLease lease;
			try {
				lease = getLease(leaseId);
			} catch (ItemNotFoundException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				break;
			}
			final ExtendLeaseResult result = extendLease(lease,response,getLicenseData(lease)[0]);
			switch (result) {
				case SUCCESS :
					return;
				case LEASE_DELETED:
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				default:
					continue;
			}
		}
	}

	// Token checkouts are renewed with renewTokens and other external checkouts with renewLicense,
	// both using the provider id and the checkout data. The returned expiration in milliseconds is
	// stored on the checkout, and extendLease then copies it onto the lease.
	private void extendExternalLease(ExternalLicenseCheckout checkout) throws TeamRepositoryException {
		IExternalLicenseService externalService = getExternalLicenseService();
		long expiration =0;
		debug("Entering extendExternalLease");
		String providerId = checkout.getProvider();
		String checkoutId = checkout.getData();
		if (checkout instanceof TokenCheckout) {
			expiration = externalService.renewTokens(providerId, checkoutId);
		} else {
			expiration = externalService.renewLicense(providerId, checkoutId);
		}
		Timestamp ts =  new Timestamp(expiration);
		debug("Extended external lease, expiration :",ts);
		checkout.setExpirationDate(ts);
		debug("Exiting extendExternalLease");
	}

	// The cached policy is set again on the working copy, so code reading getCachedPolicy on the
	// copy sees the policy attached to the fetched lease.
	private FloatingLicenseLease createWorkingCopy(FloatingLicenseLease lease) {

		FloatingLicensePolicy cachedPolicy = lease.getCachedPolicy();
		FloatingLicenseLease  newLease = (FloatingLicenseLease)lease.getWorkingCopy();
		newLease.setCachedPolicy(cachedPolicy);
		return newLease;
	}

	// Extends one lease and writes the checkout response on success. An external checkout is
	// renewed, and the lease takes its new expiration. If the provider no longer knows the
	// checkout, a new one is acquired and policyIdForReturn is set. If the license is no longer
	// granted, the lease is deleted and the exception rethrown. A lease with no external checkout
	// simply gets now plus the lease time. The save result maps StaleDataException to RETRY_NEEDED
	// and ItemNotFoundException to LEASE_DELETED.
	private ExtendLeaseResult extendLease(FloatingLicenseLease lease,
			HttpServletResponse response, String productName) throws
			TeamRepositoryException, IOException {
		lease = createWorkingCopy(lease);

		debug("Entering extendLease for:",lease.getOperationId());
		String policyIdForReturn = null;
		ExternalLicenseCheckout exCheckout = lease.getExternalCheckout();
		final Timestamp newExpiration;
		if (exCheckout != null) {
			debug("extendLease: Found exiting external checkout:", lease.getOperationId());
			try {
				extendExternalLease(exCheckout);
			} catch (TokenLeaseNotFoundException ex) {
				debug("extendLease: TokenLeaseNotFoundException:", ex.getMessage());
				TokenCheckout tCheckout = (TokenCheckout) exCheckout;
				FloatingLicensePolicy policy = fetchFloatingLicensePolicy(lease, true);
				policyIdForReturn = policy.getPolicyId();
				// Reacquires the same number of tokens; handleTokenCheckout first looks in the
				// per-thread cache for a checkout with this policy id and count.
				exCheckout = handleTokenCheckout(
						(int) tCheckout.getCount(),
						policyIdForReturn, lease.getApplication(),
						lease.getUserId(), productName);
				lease.setExternalCheckout(exCheckout);
			} catch (ExternalLicenseLeaseNotFoundException ex) {
				debug("extendLease: ExternalLicenseLeaseNotFoundException:", ex.getMessage());
				FloatingLicensePolicy policy = fetchFloatingLicensePolicy(lease, true);
				policyIdForReturn = policy.getPolicyId();
				exCheckout = handleExternalLicenseCheckout(policyIdForReturn,
						lease.getUserId(), lease.getApplication(), productName);
				lease.setExternalCheckout(exCheckout);
			} catch (ExternalLicenseNotGrantedException ex) {
				debug("extendLease: ExternalLicenseNotGrantedException:", ex.getMessage());
				// Both paths rethrow the not-granted exception; a StaleDataException from deleting
				// the lease is not propagated in its place.
				try {
					deleteLease(lease, "extend failure");
				} catch (StaleDataException e) {
					throw ex;
				}
				throw ex;
			}
			newExpiration = exCheckout.getExpirationDate();
			debug(true, "extendLease: Lease for: \"{0}\" extended, new exp date (from external): {1}", lease.getOperationId(), newExpiration.toString());
		} else {
			debug("extendLease: No exiting external checkout:", lease.getOperationId());
			int timeoutPeriod = getLeaseTimeInMs();
			newExpiration = new Timestamp(System.currentTimeMillis() + timeoutPeriod);
			debug(true, "extendLease: Lease for: \"{0}\" extended, new exp date: {1}", lease.getOperationId(), newExpiration.toString());
		}

		lease.setExpirationDate(newExpiration);
		boolean success = false;
		try {
			getRepositoryItemService().saveItem(lease);
			success = true;
		} catch (StaleDataException e) {
			debug(true, "extendLease: Save Item: returning RETRY_NEEDED for: {0}, exception={1}",lease.getOperationId(), e.getMessage());
			return ExtendLeaseResult.RETRY_NEEDED;
		} catch (ItemNotFoundException e) {
			debug(true, "extendLease: Save Item: returning LEASE_DELETED for: {0}, exception={1}",lease.getOperationId(), e.getMessage());
			return ExtendLeaseResult.LEASE_DELETED;
		} finally {
			// policyIdForReturn is set only when a new checkout was acquired above, so a failed
			// save gives back that new checkout but never a checkout that was merely renewed.
			if (!success && policyIdForReturn != null) {
				debug(true, "extendLease: extend unsuccessful -- returning external checkout: {0}, policy id={1}", lease.getOperationId(), policyIdForReturn);
				handleReturnExternalCheckout(exCheckout, policyIdForReturn);
			}
		}
		// Remaining time until the new expiration, clamped at zero; e.g. an expiration 30 minutes
		// ahead gives 1,800,000 ms.
		long timeout = newExpiration.getTime() - System.currentTimeMillis();
		writeCheckoutResponse(response, timeout > 0 ? timeout : 0, lease);
		log(lease, "extend");
		debug("Exiting extendLease for:",lease.getOperationId());
		return ExtendLeaseResult.SUCCESS;
	}

	// Pass true when the caller may modify the policy; false returns the fetched item itself.
	private FloatingLicensePolicy fetchFloatingLicensePolicy(FloatingLicenseLease lease, boolean createWorkingCopy) throws TeamRepositoryException {
		FloatingLicensePolicyHandle policyHandle = lease.getPolicy();
		FloatingLicensePolicy policy = (FloatingLicensePolicy) getRepositoryItemService().fetchItem(policyHandle, IRepositoryItemService.COMPLETE);
		if (createWorkingCopy) {
			policy = (FloatingLicensePolicy) policy.getWorkingCopy();
		}
		return policy;
	}

	// Handles lease return on .../in-use/{leaseId}. A malformed lease id gets 404 with no body.
	// The policy id from the URI is passed on but returnCheckout only uses it in debug output.
	@Override
	public void perform_DELETE(String uri, final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		if (failIfMissingFloatingSupport(request, response)) {
			return;
		}
		Matcher userMatcher = userPattern.matcher(uri);
		if (userMatcher.matches()) {
			final String policyId = userMatcher.group(1);
			String leaseIdString = userMatcher.group(2);
			final UUID leaseId;
			try {
				leaseId = UUID.valueOf(leaseIdString);
			} catch (IllegalArgumentException e) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			handleReturnLicense(policyId, leaseId, request, response);
		} else {
			super.perform_DELETE(uri, request, response);
		}
	}

	// Answers 200 even when the lease was already gone, since returnCheckout returns quietly on
	// ItemNotFoundException.
	private void handleReturnLicense(final String policyId, final UUID leaseId,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
				@Override
				public Object run() throws TeamRepositoryException {
					returnCheckout(policyId, leaseId);
					return null;
				}
			});
			response.sendError(HttpServletResponse.SC_OK);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.handleReturnLicense(), see following message for stack");
			log.error(e.getMessage(), e);
			writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
	}

	// Returns an unexpired lease with its policy cached on it. An expired lease is deleted and the
	// loop fetches again, so the caller ends up with ItemNotFoundException once the deletion is
	// done. If another thread is deleting it, deleteLease returns at once and the loop keeps
	// fetching until that deletion completes.
	private FloatingLicenseLease getLease(UUID leaseId) throws TeamRepositoryException {

		debug("Entering getLease");
		while (true) {
			IItemHandle leaseHandle = FloatingLicenseLease.ITEM_TYPE.createItemHandle(leaseId, null);
			FloatingLicenseLease lease =(FloatingLicenseLease) getRepositoryItemService().fetchItem(leaseHandle, IRepositoryItemService.COMPLETE);
			debug("getLease: fetched lease");
			Date now = new Date();
			if (lease.getExpirationDate().before(now)) {
				// Expired leases are deleted and fetched again
				try {
					debug("getLease: lease expired, deleting");
					deleteLease(lease, "expire");
				} catch (StaleDataException e) {
					debug("getLease: lease stale, fetching again");
				}
			} else {
				FloatingLicensePolicy policy= fetchFloatingLicensePolicy(lease, false);
				lease.setCachedPolicy(policy);
				debug("Exiting getLease: lease expiration date=",lease.getExpirationDate().toString());
				return lease;
			}
		}
	}

	// Maps a license key id to the id of the local floating type that owns it, e.g. key "k1" of
	// type "t1" gives "t1". A type id is returned as is, and an id matching neither is also
	// returned unchanged.
	private String convertPolicyId(String policyId) throws TeamRepositoryException {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		for (IClientAccessLicenseType type : adminService.getLocalFloatingLicenseTypes()) {
			if (type.getId().equals(policyId)) {
				return policyId;
			}

			for (IContributorLicenseKey key : type.getKeys()) {
				if (key.getId().equals(policyId)) {
					return type.getId();
				}
			}
		}
		return policyId;
	}

	// Finds the policy item for a license id. When create is true and there is none, it makes a
	// public policy with zero active leases. If that save fails, it queries again and returns a
	// policy saved in the meantime, otherwise it tries creating once more. Any failure in that
	// second attempt rethrows the original save exception. With create false, a missing policy
	// gives null.
	private FloatingLicensePolicy getLicensePolicy(String policyId, boolean create) throws TeamRepositoryException {
		FloatingLicensePolicyQueryModel model = FloatingLicensePolicyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.policyId()._eq(query.newStringArg()));
		query.setResultLimit(1);
		IItemQueryResult queryResult = getQueryService().queryItems(query, new Object[] {
			policyId
		});
		try {
			if (queryResult.hasNext()) {
				IItemHandle itemHandle = queryResult.nextHandle();
				try {
					return (FloatingLicensePolicy) getRepositoryItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					// treated like no policy found
				}
			}
		} finally {
			queryResult.close();
		}
		if (create) {
			FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) FloatingLicensePolicy.ITEM_TYPE.createItem();
			newPolicy.setContextId(IContext.PUBLIC);
			newPolicy.setActiveLeases(0);
			newPolicy.setPolicyId(policyId);
			try {
				return (FloatingLicensePolicy) getRepositoryItemService().saveItem(newPolicy);
			} catch(TeamRepositoryException e) {
				try {
					FloatingLicensePolicy conflictingPolicy = getLicensePolicy(policyId, false);
					if (conflictingPolicy != null) {
						return conflictingPolicy;
					}
					return getLicensePolicy(policyId, true);
				} catch (TeamRepositoryException e1) {
					throw e;
				}
			}
		}
		return null;
	}

	// putIfAbsent makes the check-and-mark atomic: only the thread that inserted the UUID runs
	// deleteLeaseHelper, and a second caller returns without error while the first is still
	// working.
	private void deleteLease(FloatingLicenseLease lease, String logAction) throws TeamRepositoryException {
		debug(true, "Entering deletingLease for: action={0}, user id={1}, operation={2}, expiration={3}",logAction, lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
		String leaseUUID = lease.getItemId().toString();
		if(toDeleteLeaseMap.putIfAbsent(leaseUUID, lease) != null) {
			debug(true, "Exiting deletingLease for: action={0}, user id={1}, operation={2}, expiration={3}, other thread deletion is progress", logAction, lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
			return;
		}
		deleteLeaseHelper(lease, logAction, leaseUUID);
		debug(true, "Exiting deletingLease for: action={0}, user id={1}, operation={2}, expiration={3}",logAction, lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
	}

	// Deletes a lease and decrements its policy counter in one transaction, retrying with a
	// freshly fetched policy on StaleDataException. If the policy no longer exists, only the lease
	// is deleted and no counters change. After the commit, any external checkout is given back,
	// the checkout-time counters receive the lease duration, and the concurrent-use counters are
	// decremented.
	private void deleteLeaseHelper(final FloatingLicenseLease lease, String logAction, String leaseUUID) throws TeamRepositoryException {

	try {
		debug(true, "Entering deleteLeaseHelper for: action={0}, user id={1}, operation={2}, expiration={3}",logAction, lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
		String policyId = null;
		while (true) {
			final FloatingLicensePolicy policy;
			try {
				policy = fetchFloatingLicensePolicy(lease, false);
				policyId = policy.getPolicyId();
			} catch (ItemNotFoundException exp) {
				getRepositoryItemService().deleteItem(lease);
				debug(true,"Could not fetch the policy for lease: user={0}, operation={1}, app={2}, server={3}. Deleting lease. Counters not updated.",
						lease.getUserId(),lease.getOperationId(),lease.getApplication(),lease.getServer());
				return;
			}
			if (lease.getCachedPolicy() == null) {
				lease.setCachedPolicy(policy);
			}
			try {
				((ITransactionService) getService(ITransactionService.class)).runInTransaction(false, new ITransactionRunnable<Object>() {

					@Override
					public Object run() throws TeamRepositoryException {
						FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) policy.getWorkingCopy();
						// When the counter is already zero, the error is logged and the counter is
						// recomputed from the stored leases of the type, including the one being
						// deleted, minus one. If no leases are stored, the counter is left
						// unchanged.
						if (policy.getActiveLeases() > 0) {
							newPolicy.setActiveLeases(policy.getActiveLeases() - 1);
						} else {
							log.error(NLS.bind(Messages.getClientString(NLS_TOO_MANY_RETURNS),policy.getPolicyId()));
							long numCheckouts = getLicenseCheckoutsCount(convertPolicyId(policy.getPolicyId()), false);
								if (numCheckouts > 0) {
									newPolicy.setActiveLeases(numCheckouts - 1);
							}
						}
						getRepositoryItemService().saveItemInTxn(newPolicy);
						getRepositoryItemService().deleteItemInTxn(lease);
						return null;
					}
				});
			} catch (StaleDataException e) {
				// Can safely ignore
				continue;
			}
			// The checkout is read from a working copy and cleared there; the stored lease was
			// already deleted in the transaction. It is then cached if a per-thread cache is
			// active and it has not expired, otherwise returned to the provider.
			if (lease.getExternalCheckout() != null) {
				FloatingLicenseLease workingCopy = (FloatingLicenseLease) lease.getWorkingCopy();
				ExternalLicenseCheckout exCheckout = workingCopy.getExternalCheckout();
				workingCopy.setExternalCheckout(null);
				handleReturnExternalCheckout(exCheckout, policyId);
			}
			// The duration is capped at the expiration date, e.g. start 10:00, expiration 10:30,
			// deletion at 11:00 records 30 minutes.
			Date startTime = lease.getStartDate();
			Date deleteTime = new Date();
			if (lease.getExpirationDate().before(deleteTime)) {
				deleteTime = lease.getExpirationDate();
			}
			long useTime = deleteTime.getTime() - startTime.getTime();
			getLicenseUsageTrackerService().updateIntegralRangeCounter(getCheckoutTimeCounter(COUNTER_FACET_ALL_SERVERS, policyId), useTime);
			getLicenseUsageTrackerService().updateIntegralRangeCounter(getCheckoutTimeCounter(lease.getServer(), policyId), useTime);
			updateConcurrentUsageCounter(lease.getServer(), policyId, false);
			debug(true, "Exiting deleteLeaseHelper for: action={0}, user id={1}, operation={2}, expiration={3}",logAction, lease.getUserId(), lease.getOperationId(), lease.getExpirationDate());
			log(lease,logAction);
			break;
		}
		} finally {
			toDeleteLeaseMap.remove(leaseUUID);
		}
	}

	// Loops until the lease is deleted or found missing; a StaleDataException from the delete
	// restarts with a fresh fetch of the lease.
	private void returnCheckout(String policyId, UUID leaseId) throws TeamRepositoryException {
		debug("Enter returnCheckout");
		try {
			while (true) {
				debug(true, "returnCheckout: Returning checkout, policy id={0}}, lease id={1}:",policyId,leaseId);
				FloatingLicenseLease lease;
				try {
					lease = getLease(leaseId);
				} catch (ItemNotFoundException e) {
					debug("returnCheckout: ItemNotFoundException=",e.getMessage());
					return;
				}
				try {
					deleteLease(lease, "checkin");
					break;
				} catch (StaleDataException e) {
					// Can safely ignore this
					debug("returnCheckout: StaleDataException, retrying");
					continue;
				}
			}
		} finally {
			debug(true, "Exiting returnCheckout for: policy id={0}}, lease id={1}:",policyId,leaseId);
		}
	}

	private IScalarCounter getConcurrentUseCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createScalarCounter(COUNTER_GROUP_CONCURRENT_USE, licenseId, serverName);
	}

	private IIntegralRangeCounter getCheckoutTimeCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createIntegralRangeCounter(COUNTER_GROUP_CHECKOUT_TIME, licenseId, serverName);
	}

	// Denial counters are created as zeroable scalar counters, unlike the concurrent-use counters.
	private IScalarCounter getLicenseDenialCounter(String serverName, String licenseId) {
		return getLicenseUsageTrackerService().createZeroableScalarCounter(COUNTER_LICENSE_DENIALS, licenseId, serverName);
	}

	// Looks up at most one lease for the same policy, repository root and user. It goes through
	// getLease, so an expired match is deleted and then reported as null.
	private FloatingLicenseLease findExistingLease(FloatingLicensePolicy licensePolicy, String repoRoot, String userId) throws TeamRepositoryException {
		debug("Entering findExistingLease");
		FloatingLicenseLeaseQueryModel model = FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		IItemHandleInputArg policyArg = query.newItemHandleArg();
		IStringInputArg repoRootArg = query.newStringArg();
		IStringInputArg userIdArg = query.newStringArg();
		query.filter(model.policy()._eq(policyArg)._and(model.repoRootId()._eq(repoRootArg)._and(model.userId()._eq(userIdArg))));
		query.setResultLimit(1);
		IItemQueryResult queryResult = getQueryService().queryItems(query, new Object[] {
			licensePolicy, repoRoot, userId
		});
		try {
			if (queryResult.hasNext()) {
				IItemHandle handle = queryResult.nextHandle();
				try {
					FloatingLicenseLease foundLease = getLease(handle.getItemId());
					debug(false, "findExistingLease: found lease, op=",foundLease.getOperationId(), ", expiration=", foundLease.getExpirationDate().toString());
					return foundLease;
				} catch (ItemNotFoundException e) {
					debug("findExistingLease: item not found (ItemNotFoundException) returning null: ", e.getMessage());
					return null;
				}
			} else {
				debug("findExistingLease: return null, query did not return anything");
				return null;
			}
		} finally {
			queryResult.close();
			debug("Exiting findExistingLease");
		}
	}

    // Outcome of extendLease: RETRY_NEEDED means a stale save and the lease should be fetched
    // again; LEASE_DELETED means the lease vanished before the save.
    enum ExtendLeaseResult {
		RETRY_NEEDED, LEASE_DELETED, SUCCESS
	}


	// Returns true after an existing lease for this user and repository root has been extended and
	// the response written. It returns false when there is no such lease or it was deleted, and
	// the caller then creates a new one. RETRY_NEEDED loops to fetch the lease again.
	private boolean tryExtendingLease(FloatingLicensePolicy licensePolicy, HttpServletResponse response, String userId, String repoRootId, String productName) throws TeamRepositoryException, IOException {
		debug("Entering tryExtendingLease");
		try {
			while (true) {
				FloatingLicenseLease existingLease = findExistingLease(licensePolicy, repoRootId, userId);
				if (existingLease == null) {
					break;
				}
				debug("tryExtendingLease: existing lease found, attempting to extendLease, current expiration", existingLease.getExpirationDate());
				ExtendLeaseResult result = extendLease(existingLease, response,productName);
				switch (result) {
					case SUCCESS: debug("tryExtendingLease: extendLease returned -- SUCCESS, returning true"); return true;
					// This break only leaves the switch; the break after the switch then ends the
					// loop and the method returns false.
					case LEASE_DELETED: debug("tryExtendingLease: extendLease returned -- LEASE_DELETED, returning false"); break;
					case RETRY_NEEDED: debug("tryExtendingLease: extendLease returned -- RETRY_NEEDED"); continue;
				}
				break;
			}
			debug("tryExtendingLease: could not found a lease, returning false");
			return false;
		} finally {
			debug("Exiting tryExtendingLease");
		}
	}


	// Reads a JSON body whose "requestor" object supplies userId, operationId, repoRoot, repoURL,
	// appName and productName. It prepares one lease template expiring after the lease time, with
	// the server set to repoURL or else the remote host. The loop fetches or creates the policy,
	// tries to extend an existing lease, and otherwise tries to create a new one, repeating while
	// tryCreateNewLease asks for a retry. Start and expiration dates are set once and kept across
	// retries.
	private void handleCheckout(final String policyId, final HttpServletRequest request, final HttpServletResponse response) throws IOException, TeamRepositoryException {
		debug(String.format("Entering handleCheckout(policy=%s)",policyId));
		try {
			Reader reader = new InputStreamReader(request.getInputStream(),request.getCharacterEncoding());
			JSONObject obj = JSONObject.parse(reader);
			JSONObject requestor = (JSONObject) obj.get("requestor");
			final String userId = (String) requestor.get("userId");
			final String operationId = (String) requestor.get("operationId");
			final String repoRootId = (String) requestor.get("repoRoot");
			String repoURL = (String) requestor.get("repoURL");
			final String appName = (String) requestor.get("appName");
			String productName = (String) requestor.get("productName");
			int timeoutPeriod = getLeaseTimeInMs();
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, timeoutPeriod);
			String requestingHost;
			if (repoURL != null) {
				requestingHost = repoURL;
			} else {
				requestingHost = request.getRemoteHost();
			}
			final FloatingLicenseLease lease = (FloatingLicenseLease) FloatingLicenseLease.ITEM_TYPE.createItem();
			lease.setContextId(IContext.PUBLIC);
			lease.setServer(requestingHost);
			lease.setUserId(userId);
			lease.setStartDate(new Timestamp(System.currentTimeMillis()));
			lease.setExpirationDate(new Timestamp(cal.getTimeInMillis()));
			lease.setOperationId(operationId);
			lease.setRepoRootId(repoRootId);
			lease.setApplication(appName);
			boolean shouldRetry;
			do {
				FloatingLicensePolicy licensePolicy = getLicensePolicy(policyId,true);
				debug(true, "handleCheckout: Attempting lease extend: operation={0}, expiration={1}", lease.getOperationId(), lease.getExpirationDate());
				boolean success = tryExtendingLease(licensePolicy, response, userId, repoRootId,productName);
				 if (success) {
					 return;
				 }
				 debug(true, "handleCheckout: Could not extend, attempting createNewLease: op={0}", lease.getOperationId(), lease.getExpirationDate());
				 shouldRetry = tryCreateNewLease(request, response,licensePolicy, lease,productName);
				 debug("handleCheckout: Should retry extendLease: ",shouldRetry);
			} while (shouldRetry);
		} finally {
			debug("Exiting handleCheckout");
		}
	}

	/**
	 * @return true if the extendLease should be retried
	 */
	private boolean tryCreateNewLease(final HttpServletRequest request,final HttpServletResponse response,
			final FloatingLicensePolicy licensePolicy, final FloatingLicenseLease leaseTemplate, String productName) throws TeamRepositoryException, IOException {
		// Capacity check: a negative total count means no limit. When active leases reach the
		// total, e.g. 10 of 10, expired leases are pruned and any deletion causes a retry. Without
		// pruning, a changed policy also causes a retry. A type with no token cost is denied with
		// 503 and both denial counters are incremented. A type with a token cost checks out tokens
		// instead. Below capacity, external types check out from their provider. It returns true
		// whenever the caller should retry.
		debug("Entering tryCreateNewLease");
		try {
			final String policyId = licensePolicy.getPolicyId();
			IInternalLicenseAdminService internalLicenseAdminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
			IClientAccessLicenseType licenseType = getLicenseType(policyId);
			int totalCount = internalLicenseAdminService.getTotalUserCountForLocalFloatingLicense(licenseType);
			int tokenCost = internalLicenseAdminService.getTokenCost(licenseType);
			ExternalLicenseCheckout extCheckout = null;
			final String requestingAppName = leaseTemplate.getApplication();
			long policyActiveLeases = licensePolicy.getActiveLeases();

			FloatingLicensePolicy newPolicyState = getLicensePolicy(policyId,true);
			// Differing state ids mean the policy was saved since licensePolicy was fetched, for
			// example by the extend attempt, so the counter read above may be stale.
			if (!newPolicyState.getStateHandle().getStateId().equals(licensePolicy.getStateHandle().getStateId())) {
				debug("tryCreateNewLease: Retry creating lease since the Policy XML state has changed due to tryExtendingLease()");
				return true;
			}

			if (totalCount >= 0 && policyActiveLeases >= totalCount) {
				PruneResult result = pruneExpiredLeases();
				if (result.getDeleted() > 0) {
					return true;
				}
				FloatingLicensePolicy newPolicy = getLicensePolicy(policyId, true);
				if (!newPolicy.getStateHandle().getStateId().equals(licensePolicy.getStateHandle().getStateId())) {
					return true;
				}
				if (tokenCost <=0) {
					getLicenseUsageTrackerService().incrementCounter(getLicenseDenialCounter(COUNTER_FACET_ALL_SERVERS, policyId), 1);
					getLicenseUsageTrackerService().incrementCounter(getLicenseDenialCounter(leaseTemplate.getServer(), policyId), 1);
					String licenseName = getLicenseName(policyId);
					LicenseNotGrantedException notGrantedException = new LicenseNotGrantedException(NLS.bind(Messages.getClientString("FloatingLicenseService.NoMoreLicensesAvailable"), new String[] {
						licenseName
					}));
					writeException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, notGrantedException);
					return false;
				}
				extCheckout = handleTokenCheckout(tokenCost,policyId,requestingAppName, leaseTemplate.getUserId(), productName);
			} else {
				//handle external feature set based counters
				if (licenseType.isExternal()) {
					ExternalFeatureSet featureSet = licenseType.getExternalFeatureSet();
					extCheckout = handleExternalLicenseCheckout(featureSet,policyId,leaseTemplate.getUserId(),leaseTemplate.getApplication(), productName);
				}
			}
			// The external checkout's expiration replaces the one computed from the configured
			// lease time.
			if (extCheckout != null) {
				leaseTemplate.setExternalCheckout(extCheckout);
				leaseTemplate.setExpirationDate(extCheckout.getExpirationDate());
			}
			leaseTemplate.setPolicy(licensePolicy);
			leaseTemplate.setCachedPolicy(licensePolicy);
			boolean success = false;
			try {
				((ITransactionService) getService(ITransactionService.class)).runInTransaction(false, new ITransactionRunnable<Object>() {
					@Override
					public Object run() throws TeamRepositoryException {
						// Sets activeLeases to the current counter plus one, unless the counter
						// exceeds the stored lease count, in which case it uses the count plus
						// one; e.g. counter 7 with 5 stored leases gives 6. Policy and lease are
						// saved in the same transaction, so a stale policy aborts both. That gives
						// a retry, and the finally block gives back any external checkout
						// acquired.
						FloatingLicensePolicy newPolicy = (FloatingLicensePolicy) licensePolicy.getWorkingCopy();
						long numCheckouts = getLicenseCheckoutsCount(convertPolicyId(licensePolicy.getPolicyId()), false);

						// The policy counter is never increased beyond the number of leases stored in the DB.
						if (licensePolicy.getActiveLeases() > numCheckouts) {
							debug(true, "Policy counter within save lease is =\"{0}\" and Total count of leases in DB is {1}. Using value for increment: {2}", licensePolicy.getActiveLeases(), numCheckouts, numCheckouts);
							newPolicy.setActiveLeases(numCheckouts + 1);
						} else {
							newPolicy.setActiveLeases(licensePolicy.getActiveLeases() + 1);
						}
						leaseTemplate.setPolicy(newPolicy);
						getRepositoryItemService().saveItemInTxn(newPolicy);
						getRepositoryItemService().saveItemInTxn(leaseTemplate);
						return null;
					}

				});
				success = true;

			} catch (StaleDataException exp) {
				return true;
			} catch(ItemNotFoundException exp) {
				// Ignore Not Found
				return true;
			} finally  {
				if (!success && extCheckout != null) {
					handleReturnExternalCheckout(extCheckout, policyId);
				}
			}
			updateConcurrentUsageCounter(leaseTemplate.getServer(), policyId, true);
			// Timeout is expiration minus start, e.g. 1800 s of lease time gives 1,800,000 ms, or
			// the external checkout's own lifetime when one was attached.
			long timeout = leaseTemplate.getExpirationDate().getTime() - leaseTemplate.getStartDate().getTime();
			writeCheckoutResponse(response, timeout, leaseTemplate);
			log(leaseTemplate,"checkout");
			return false;
		} finally {
			debug("Exiting tryCreateNewLease");
		}
	}

	// Updates the all-servers counter and the counter for the given server together, so their sums
	// stay consistent with initializeLicenseCounters.
	private void updateConcurrentUsageCounter(String server, String policyId, boolean increment) {
		ILicenseUsageTrackerService usageTracker = getLicenseUsageTrackerService();
		IScalarCounter counterAll = getConcurrentUseCounter(COUNTER_FACET_ALL_SERVERS, policyId);
		IScalarCounter counterSrv = getConcurrentUseCounter(server, policyId);
		if (increment) {
			usageTracker.incrementCounter(counterAll,1);
			usageTracker.incrementCounter(counterSrv,1);
			debug(true, "Concurrent License Usage Counters for policy id=\"{0}\" incremented: all servers={1}, {2}={3}", policyId, counterAll.getValue(),server, counterSrv.getValue());
		} else {
			usageTracker.decrementCounter(counterAll,1);
			usageTracker.decrementCounter(counterSrv,1);
			debug(true, "Concurrent License Usage Counters for policy id=\"{0}\" decremented: all servers={1}, {2}={3}", policyId, counterAll.getValue(),server, counterSrv.getValue());
		}
	}

	private void logExternalCheckoutFailure(Exception ex, String policyId, String providerType) {
		log.error(NLS.bind("Error checking out external license \"{0}\" for provider \"{1}\"", policyId, providerType), ex);
	}

	// Deletes expired leases across all policies, oldest first, in batches of up to 10. The query
	// reaches up to now plus one lease time, so it also finds leases that have not yet expired.
	// The first such lease stops the pass and its expiration is returned as the next prune time.
	// When nothing matches, it returns the count deleted and now plus the lease time. A lease that
	// fails to delete as missing or stale is skipped, and the next query picks up whatever
	// remains.
	public PruneResult pruneExpiredLeases() throws TeamRepositoryException {
		int deleted = 0;
		Date nextExpiration = new Date(System.currentTimeMillis() + getLeaseTimeInMs());
		FloatingLicenseLeaseQueryModel model = FloatingLicenseLeaseQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.expirationDate()._lt(query.newDateTimeArg()));
		query.orderByAsc(model.expirationDate());
		query.setResultLimit(10);
		debug("Enter pruneExpiredLeases");
		while (true) {
			IItemQueryResult queryResult = getQueryService().queryItems(query, new Object[] {
				new Timestamp(nextExpiration.getTime())
			});
			try {
				if (!queryResult.hasNext()) {
					debug("pruneExpiredLeases: returning, nothing to prune");
					return new PruneResult(deleted, nextExpiration);
				}
				IItemHandle[] handles = queryResult.toHandleArray();
				IItem[] items = getRepositoryItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);
				for (IItem item : items) {
					if (item != null) {
						FloatingLicenseLease lease = (FloatingLicenseLease) item;
						if (lease.getExpirationDate().before(new Date())) {
							try {
								deleteLease(lease, "expire");
								++deleted;
							} catch (ItemNotFoundException e) {
								log.debug("pruneExpiredLeases: looping again on ItemNotFoundException", e);
							} catch (StaleDataException e) {
								log.debug("pruneExpiredLeases: looping again on StaleDataException", e);
							}
						} else {
							debug("pruneExpiredLeases: returning, next prune at:",lease.getExpirationDate());
							return new PruneResult(deleted, lease.getExpirationDate());
						}
					}
				}
			} finally {
				queryResult.close();
			}
		}
	}

	public static final String COUNTER_TOKEN_USE_GROUP = "License token use";
	public static final String COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE = "All providers";
	public static final String COUNTER_FACET_ALL_LICENSES_TOKEN_USE = "All licenses";

	public static final String COUNTER_TOKEN_DENIAL_GROUP = "License token provider denials";
	private static final String NLS_TOO_MANY_RETURNS = "FloatingLicenseService.tooManyLeaseReturns";

	// Callers pass the license name, not the id, as the licenseId argument, and
	// COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE as the facet.
	private IScalarCounter getTokenUsageCounter(String providerId, String licenseId) {
		return getLicenseUsageTrackerService().createScalarCounter(COUNTER_TOKEN_USE_GROUP, licenseId, providerId);
	}

	private IScalarCounter getTokenDenialCounter(String providerId, String licenseId) {
		return getLicenseUsageTrackerService().createZeroableScalarCounter(COUNTER_TOKEN_DENIAL_GROUP, licenseId, providerId);
	}

	// Resolves the feature set from the local license type and delegates; used when an extension
	// has to reacquire an external license.
	private ExternalLicenseCheckout handleExternalLicenseCheckout(String policyId, String userId, String requestingAppName, String productName) throws TeamRepositoryException {
		IClientAccessLicenseType type = getLicenseType(policyId);
		return handleExternalLicenseCheckout(type.getExternalFeatureSet(),policyId,userId,requestingAppName, productName);
	}

	// Reuses a checkout parked in the per-thread cache under this policy's external key. Otherwise
	// it checks out from the external service and converts the provider lease into a new
	// ExternalLicenseCheckout. Provider failures are logged with the provider type and rethrown,
	// and a null feature set is rejected up front.
	private ExternalLicenseCheckout handleExternalLicenseCheckout(ExternalFeatureSet featureSet, String policyId, String userId, String requestingAppName, String productName) throws TeamRepositoryException {
		if (featureSet == null) {
			throw new IllegalArgumentException("The external feature set cannot be null");
		}
		debug("Entering hanldeExternalLicenseCheckout");
		String providerType = featureSet.getProviderType();
		try {
			ExternalLicenseCheckout checkout =  null;
			try {
				debug("hanldeExternalLicenseCheckout: attempting to find cached checkout");
				checkout = findAndRemoveCheckoutFromCache(new ExternalCheckoutCacheKey(policyId));
				if (checkout == null) {
					debug("hanldeExternalLicenseCheckout: cached checkout not found, calling external service checkoutLicense");
					IExternalLicenseService extService =  getExternalLicenseService();
					IExternalLicenseLease lease = extService.checkoutLicense(featureSet,userId,policyId,requestingAppName, productName);
					checkout = RepositoryFactory.eINSTANCE.createExternalLicenseCheckout();
					convertLeaseToCheckout(lease, checkout);
				} else {
					debug("hanldeExternalLicenseCheckout: cached checkout found, returning, expiration=",checkout.getExpirationDate());
				}
			}catch (TeamRepositoryException ex) {
				logExternalCheckoutFailure(ex, policyId,providerType);
				throw ex;
			}
			return checkout;
		} finally  {
			debug("Exiting handleExternalLicenseCheckout");
		}
	}

	// The provider's lease UUID becomes the checkout data that renew and return calls pass back to
	// the provider.
	private void convertLeaseToCheckout(IExternalLicenseLease lease, ExternalLicenseCheckout checkout) {
		checkout.setData(lease.getUUID());
		checkout.setProvider(lease.getProviderId());
		long expiration = lease.getExpiration();
		if (expiration == -1L) {
			//Arbitrary expiration date for cached lease check-out.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, 7);
			expiration = calendar.getTimeInMillis();
		}
		Timestamp ts =  new Timestamp(expiration);
		debug("convertLeaseToCheckout: external lease checkout will expire: ",ts.toString());
		checkout.setExpirationDate(ts);
	}

	// Holds the id used by the subclasses; equality and hashing are defined only in the
	// subclasses.
	static abstract class CacheKey {

		final protected String policyId;

		public  CacheKey(String policyId) {
			this.policyId = policyId;
		}

		public String getPolicyId() { return policyId; }

	}

	// The "external-" prefix keeps the key apart from token keys, e.g. policy "L" is stored as
	// "external-L", and getPolicyId on this key returns the prefixed string. Equality requires the
	// same class and the same prefixed id.
	static class ExternalCheckoutCacheKey extends CacheKey {
		public ExternalCheckoutCacheKey(String policyId) {
			super("external-" + policyId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ExternalCheckoutCacheKey other = (ExternalCheckoutCacheKey) obj;
			if (policyId == null) {
				if (other.getPolicyId() != null)
					return false;
			} else if (!policyId.equals(other.getPolicyId()))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((policyId == null) ? 0 : policyId.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return new StringBuilder("ExternalCacheKey=").append(policyId).toString();
		}
	}

	// Token checkouts are reusable only for the same policy and the same token count; hashCode
	// narrows the count to int.
	static class TokenCheckoutCacheKey extends CacheKey {

		final protected long count;

		public TokenCheckoutCacheKey(String policyId, long count) {
			super(policyId);
			this.count = count;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TokenCheckoutCacheKey other = (TokenCheckoutCacheKey) obj;
			if (policyId == null) {
				if (other.getPolicyId() != null)
					return false;
			} else if (!policyId.equals(other.getPolicyId()))
				return false;
			if (count != other.count) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (policyId == null ? 0 : policyId.hashCode());
			result = prime * result + (int) (count);
			return result;
		}

		@Override
		public String toString() {
			return new StringBuilder("TokenCacheKey=").append(policyId).append(":").append(count).toString();
		}
	}

	// Removing on lookup means a cached checkout is handed out at most once. It returns null when
	// no cache is active on this thread.
	private ExternalLicenseCheckout findAndRemoveCheckoutFromCache(CacheKey key) {

		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		if (cache != null) {
			ExternalLicenseCheckout checkout = cache.remove(key);
			if (checkout != null) {
				debug(true, "findAndRemoveCheckoutFromCache: found a cached checkout with key:{0}, expiration={1}", key.toString(),checkout.getExpirationDate());
				return checkout;
			}
		}
		debug("Did not find cached checkout for key:",key.toString());
		return null;
	}

	// Reuses a cached token checkout for the same policy and count. Otherwise it checks out from
	// the provider, records the count on the new TokenCheckout and raises the token usage counter
	// by the cost. A provider failure increments the token denial counter and is rethrown.
	private ExternalLicenseCheckout handleTokenCheckout(int tokenCost, String policyId, String requestingApplicationName, String userId, String productName) throws TeamRepositoryException {
		debug("Entering handleTokenCheckout");
		try {
			//Attempt to find the checkout in the cache
			ExternalLicenseCheckout cachedCheckout = findAndRemoveCheckoutFromCache(new TokenCheckoutCacheKey(policyId, tokenCost));
			if (cachedCheckout != null) {
				return cachedCheckout;
			} else {
				IExternalLicenseService extService = getExternalLicenseService();
				String licenseName = getLicenseName(policyId);
				try {
					debug("handleTokenCheckout: calling externalLicenseService to checkout tokens");
					IExternalLicenseLease lease = extService.checkoutTokens(policyId, tokenCost, requestingApplicationName, userId, productName);
					TokenCheckout newCheckout = RepositoryFactory.eINSTANCE.createTokenCheckout();
					convertLeaseToCheckout(lease, newCheckout);
					newCheckout.setCount(tokenCost);
					getLicenseUsageTrackerService().incrementCounter(getTokenUsageCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName), tokenCost);
					return newCheckout;
				} catch (TeamRepositoryException ex) {
					getLicenseUsageTrackerService().incrementCounter(getTokenDenialCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName), 1);
					throw ex;
				}
			}
		} finally {
			debug("Exiting handleTokenCheckout");
		}
	}


	// Token checkouts are routed to handleReturnTokens and every other checkout to
	// handleReturnExternalLicense.
	private void handleReturnExternalCheckout(ExternalLicenseCheckout exCheckout, String licenseId) {
		if (exCheckout instanceof TokenCheckout) {
			handleReturnTokens((TokenCheckout) exCheckout, licenseId);
		} else {
			handleReturnExternalLicense(exCheckout,licenseId);
		}
	}

	// Parks a checkout only when a per-thread cache is active and the checkout expires in the
	// future. It returns false otherwise, and the caller then gives the checkout back to the
	// provider.
	private boolean cacheCheckout(CacheKey key, ExternalLicenseCheckout checkout) {
		Map<CacheKey, ExternalLicenseCheckout> cache = checkoutCache.get();
		debug(true,"Entering cacheCheckout: caching external lease checkout, key: \"{0}\", expiration={1}", key, checkout.getExpirationDate());
		if (cache != null && checkout.getExpirationDate().after(new Date())) {
			cache.put(key, checkout);
			return true;
		}
		debug("cacheCheckout: not cached: ", cache == null ? "no cache" : " expiration before now");
		return false;
	}

	// Caches the checkout if possible, otherwise returns it to the provider; provider errors are
	// logged and not thrown, so callers in finally blocks and cleanup continue.
	private void handleReturnExternalLicense(ExternalLicenseCheckout checkout, String licenseId) {
		debug("Entering handleReturnExternalLicense");
		try {
			debug("handleReturnExternalLicense: attempt to cache, if not expired");
			if (cacheCheckout(new ExternalCheckoutCacheKey(licenseId), checkout)) {
				return;
			}
			debug("handleReturnExternalLicense: license expired, calling external license service returnLicense");
			IExternalLicenseService extService = getExternalLicenseService();
			try {
				extService.returnLicense(checkout.getProvider(), checkout.getData());
			} catch (TeamRepositoryException ex) {
				getLog().error(ex.getMessage(),ex);
			}
		} finally {
			debug("Exiting handleReturnExternalLicense");
		}
	}

	// The token usage counter is decremented only after the provider accepts the return; tokens
	// parked in the cache are still held and stay counted.
	private void handleReturnTokens(TokenCheckout tokenCheckout, String licenseId) {
		debug("Entering handleReturnTokens");
		try {
			debug("handleReturnTokens: attempt to cache, if not expired");
			if (cacheCheckout(new TokenCheckoutCacheKey(licenseId, tokenCheckout.getCount()), tokenCheckout)) {
				return;
			}
			debug("handleReturnExternalLicense: license expired, calling external license service returnTokens");
			long tokenCost = tokenCheckout.getCount();
			IExternalLicenseService extService = getExternalLicenseService();
			try {
				extService.returnTokens(tokenCheckout.getProvider(), tokenCheckout.getData());
				String licenseName = getLicenseName(licenseId);
				getLicenseUsageTrackerService().decrementCounter(getTokenUsageCounter(COUNTER_FACET_ALL_PROVIDERS_TOKEN_USE, licenseName),  tokenCost);
			} catch (TeamRepositoryException ex) {
				getLog().error(ex.getMessage(),ex);
			}
		} finally {
			debug("Exiting handleReturnTokens");
		}
	}

	// Content-Location is the relative "in-use/<lease uuid>" path that clients use for later PUT
	// and DELETE calls on this lease; the body is {"timeoutPeriod": milliseconds}.
	private void writeCheckoutResponse(HttpServletResponse response, long timeoutPeriod, FloatingLicenseLease lease) throws IOException {
		String uri = new StringBuilder("in-use/").append(UriUtil.encode(lease.getItemId().getUuidValue())).toString();
		response.setHeader("Content-Location", uri);
		JSONObject responseObj = buildCheckoutReponse(timeoutPeriod );
		writeResponse(responseObj, response);
	}

	private JSONObject buildCheckoutReponse(long timeoutPeriod) {
		JSONObject responseObj;
		responseObj = new JSONObject();
		responseObj.put("timeoutPeriod", timeoutPeriod);
		return responseObj;
	}

	// Converts the configured checkout time from seconds to milliseconds. Values below 1800 s are
	// raised to 1800 unless the server has a development license, in which case the smaller value
	// stands; e.g. 600 becomes 1,800,000 ms. A failure to check the license type counts as no
	// development license.
	public int getLeaseTimeInMs() {
		Long checkoutTime = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_CHECKOUT_TIME);
		if (checkoutTime < MIN_LICENSE_CHECKOUT_TIME) {
			IInternalLicenseAdminService internalLicenseAdminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
			boolean usingDevelopmentLicense;
			try {
				usingDevelopmentLicense = internalLicenseAdminService.isServerDevelopmentLicense();
			} catch(TeamRepositoryException e) {
				
				// This is an error but this method is not declared to throw any exceptions. Ignoring for now.
				usingDevelopmentLicense = false;
			}
			if (!usingDevelopmentLicense) {
				if (!tooSmallLeaseLogged) {
					tooSmallLeaseLogged = true;
					log.warn(NLS.bind(Messages.getServerString("FloatingLicenseService.LeaseTooSmall"), checkoutTime, MIN_LICENSE_CHECKOUT_TIME));
				}
				checkoutTime = MIN_LICENSE_CHECKOUT_TIME;
			}
		}
		int timeoutPeriod = checkoutTime.intValue() * 1000;
		return timeoutPeriod;
	}


	// Serializes the exception as JSON with the given status code.
	private void writeException(HttpServletRequest request, HttpServletResponse response, int errorCode, TeamRepositoryException e) throws IOException {
		ServerHttpUtil.serializeError(request, response, e, errorCode, MediaType.JSON);

	}

	private void writeInvalidActivationKeyException(HttpServletRequest request,HttpServletResponse response) throws IOException {
		writeException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new TeamRepositoryException(Messages.getClientString("FloatingLicenseService.InvalidLiceseActivationKey")));
	}

	private void writeResponse(JSONObject responseObj, HttpServletResponse response) throws IOException {
		ServerHttpUtil.setContentType(MediaType.JSON, CharsetEncoding.UTF8, response);
		responseObj.serialize(response.getWriter());
	}

	private ILicenseKeyService getKeyService() {
		return (ILicenseKeyService)getService(ILicenseKeyService.class);
	}

	// Matches only when the trimmed If-None-Match header equals the tag in double quotes exactly;
	// lists of tags and weak tags do not match.
	private boolean hasMatchingETag(HttpServletRequest request, String eTag) {
		if (eTag == null) {
			return false;
		}
		String header = request.getHeader("If-None-Match");
		if (header == null) {
			return false;
		}
		if (header.trim().equals(new StringBuilder("\"").append(eTag).append("\"").toString())) {
			return true;
		}
		return false;
	}



	// Serves the key content of the first key of the license type, with the content id as ETag; a
	// matching If-None-Match gets 304. The content is buffered in memory before the query page is
	// closed, then sent as a filtered jar or as the policy entry alone. An unknown type or key
	// gives 404.
	private void getLicense(String policyId,
			final HttpServletRequest request, final HttpServletResponse response, final boolean withFullJar) throws IOException, TeamRepositoryException {
		final IClientAccessLicenseType licenseType = getLicenseType(policyId);
		if (licenseType == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		final IContributorLicenseKey firstLicenseKey = licenseType.getKeys().iterator().next();
		LicenseKeyQueryModel model = LicenseKeyQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.id()._eq(query.newStringArg()));
		query.setResultLimit(1);
		IItemQueryResult queryPage = getQueryService().queryItems(query, new Object[] {
			firstLicenseKey.getId()
		});
		InputStream licenseInputStream;
		String eTag;
		try {
			if (queryPage.hasNext()) {
				LicenseKeyHandle handle = (LicenseKeyHandle) queryPage.nextHandle();
				ILicenseKeyService keySvc = getKeyService();
				LicenseKey storedKey = keySvc.fetchLicenseKey(handle);
				IContent keyContent = storedKey.getContent();
				eTag = keyContent.getContentId().getUuidValue();
				if (hasMatchingETag(request,eTag)) {
					ServerHttpUtil.setETagHeader(response, eTag);
					response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream((int)keyContent.getRawLength());
				((IInternalContentService)getService(IInternalContentService.class)).retrieveApplicationManagedContent(keyContent, output);
				licenseInputStream = new ByteArrayInputStream(output.toByteArray());
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} finally {
			queryPage.close();
		}
		ServerHttpUtil.setETagHeader(response, eTag);
		if (withFullJar) {
			sendLicenseWithFullJar(response, licenseInputStream);
		} else {
			sendLicenseWithPolicyOnly(request, response, licenseInputStream);
		}
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}

	private IServerQueryService getQueryService() {
		return (IServerQueryService)getService(IServerQueryService.class);
	}

	private IClientAccessLicenseType getLicenseType(String id) throws TeamRepositoryException  {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		return adminService.getLocalFloatingLicenseType(id);
	}

	// Falls back to the id itself when the type is unknown or the lookup fails, so counter keys
	// are never null.
	private String getLicenseName(String id) {
		try {
			IClientAccessLicenseType licenseType = getLicenseType(id);
			if (licenseType == null) {
				return id;
			}
			return licenseType.getName();
		} catch (TeamRepositoryException e) {
			return id;
		}
	}

	// Copies the jar, keeping META-INF/MANIFEST.MF and every entry outside META-INF and dropping
	// the other META-INF entries.
	private void sendLicenseWithFullJar(
			HttpServletResponse response,
			InputStream licenseInput) throws IOException {
		response.setHeader("Content-Type","application/java-archive");
		OutputStream output = response.getOutputStream();
		try {
			ZipInputStream input = new ZipInputStream(licenseInput);
			try {
				ZipOutputStream zipOutput = new ZipOutputStream(output);
				ZipEntry entry;
				while ((entry = input.getNextEntry()) != null) {
					try {
						if (entry.getName().equals("META-INF/MANIFEST.MF") || !entry.getName().startsWith("META-INF/")) {
							// The compressed size is reset so it gets recomputed when the entry is written;
							// keeping the original value can make ZipOutputStream throw a ZipException.
							ZipEntry newEntry = new ZipEntry(entry);
							newEntry.setCompressedSize(-1);
							zipOutput.putNextEntry(newEntry);
							try {
								byte[] buffer = new byte[500];
								int count;
								while ((count = input.read(buffer)) != -1) {
									zipOutput.write(buffer, 0, count);
								}
							} finally {
								zipOutput.closeEntry();
							}
						}
					} finally {
						input.closeEntry();
					}
				}
				zipOutput.finish();
			} finally {
				input.close();
			}
		} finally {
			output.close();
		}
	}

	// Streams the policy.xml entry with its signature attribute, taken from the jar manifest, as a
	// response header. A missing signature gives an invalid-key error. The break statements leave
	// entry non-null, so entry is null after the loop only when the jar had no policy.xml.
	private void sendLicenseWithPolicyOnly(
			HttpServletRequest request,
			HttpServletResponse response,
			InputStream licenseInputStream) throws IOException {
		JarInputStream input = new JarInputStream(licenseInputStream);
		JarEntry entry;
		while ((entry = input.getNextJarEntry()) != null) {
			try {

				if (entry.getName().equals("policy.xml")) {
					Attributes attributes = entry.getAttributes();
					String signatureString = attributes.getValue(ILicenseConstants.SIGNATURE_ATTRIBUTE);
					if (signatureString == null) {
						writeInvalidActivationKeyException(request, response);
						break;
					}
					response.setHeader("Content-Type",  ServerHttpUtil.contentTypeHeader(MediaType.XML.toString(), CharsetEncoding.UTF8.toString()));
					response.setHeader(ILicenseConstants.SIGNATURE_ATTRIBUTE, signatureString);
					ServletOutputStream outputStream = response.getOutputStream();
					try {
						byte[] buffer = new byte[500];
						int count;
						while ((count = input.read(buffer)) != -1) {
							outputStream.write(buffer, 0, count);
						}
					}finally {
						outputStream.close();
					}
					break;
				}
			} finally {
				input.closeEntry();
			}
		}
		if (input != null) {
			input.close();
		}
		// No policy.xml entry in the key
		if (entry == null) {
			writeInvalidActivationKeyException(request, response);
		}
	}

	// Lists each local floating type with links for the policy-only and full-jar forms, e.g. id
	// "x" yields "licenses/x" and "licenses/x?includeFullJar=true".
	private void listLicenses(HttpServletResponse response)
			throws IOException {
		IInternalLicenseAdminService adminService = (IInternalLicenseAdminService) getService(IInternalLicenseAdminService.class);
		try {
			IClientAccessLicenseType[] licenseTypes = adminService.getLocalFloatingLicenseTypes();
			JSONArray floatingArray = new JSONArray(licenseTypes.length);
			for (IClientAccessLicenseType type : licenseTypes) {
				JSONObject typeObj = new JSONObject();
				typeObj.put("url", new StringBuilder("licenses/").append(type.getId()).toString());
				typeObj.put("urlToFullJar", new StringBuilder("licenses/").append(type.getId()).append('?').append(PARAM_INCLUDE_FULL_JAR).append("=true").toString());
				typeObj.put("name", type.getName());
				typeObj.put("id", type.getId());
				typeObj.put("productName",type.getProductName());
				floatingArray.add(typeObj);
			}
			JSONObject obj = new JSONObject();
			obj.put("floatingLicenses", floatingArray);
			writeResponse(obj, response);
		} catch (TeamRepositoryException e) {
			log.debug("Problem in FloatingLicenseService.listLicenses(), see following message for stack");
			log.error(e.getMessage(), e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	// Plain form: the arguments are appended to the message separated by spaces.
	private void debug(String first,Object... more) {
		debug(false,first,null,more);
	}

	// Builds the message only when debug logging is enabled. With nls true the first argument is
	// an NLS pattern whose {0}, {1}… are filled from next and more; otherwise the arguments are
	// joined with spaces, and a null next is left out.
	private void debug(boolean nls, String first, Object next, Object... more) {
		if (log.isDebugEnabled()) {
			if (!nls) {
				StringBuilder sb = new StringBuilder(first);
				if (next!= null)
					sb.append(' ').append(next instanceof String ? next : next.toString());
				for (Object something : more) {
					sb.append(' ').append(something instanceof String? something: something.toString());
				}
				first = sb.toString();
			} else {
				first = NLS.bind(first, next, more);
			}
			log.debug(first);
		}
	}

	// Pushes new rotation and size settings to an existing log file under the same lock as
	// getLogFile; the logging on/off switch needs no update because log reads it on every call.
	@Override
	protected void configurationChanged() {
		synchronized (this) {
			if (logFile != null) {
				logFile.rotationEnabled = isLogRotationEnabled();
				logFile.maxSize = getLongConfigProperty(PROPERTY_FLOATING_LICENSE_FILE_SIZE);
			}
		}
		super.configurationChanged();
	}

}
