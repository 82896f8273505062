/*
 * Serves the repository migration endpoint. GET reports one of three things: the task status
 * model, the progress URL of a running migration, or whether a migration is required for a
 * requested release along with the available migration keys. PUT either records the repository
 * version, or accepts or rejects a migration waiting for manual verification. POST builds a
 * migration command and starts it asynchronously, then follows its progress. Every path requires
 * the JazzAdmins or JazzProjectAdmins role. Running state lives in two places: the static
 * MIGRATION_IN_PROGRESS holds a milestone task URI, and IMigrationStateManager holds the tracker
 * URI of a repository migration.
 */
package com.ibm.rdm.fronting.server.rrs.migration.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInitializableService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.JFSServices;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationEvent;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager.MigrationState;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory.MigrationInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IConfig.ReleaseInfo;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.http.util.DateUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.eclipse.osgi.util.NLS;

public class RRMMigrationServiceInternal extends InternalDomainServiceBase implements IInitializableService {
	/**
	 * Form field names read by both the URL-encoded and multipart POST paths; the migration key
	 * has the form FROM:TO, two release literals split on the colon.
	 */
	private static final String ASYNC_PARAM_NAME = "async";
	private static final String ACTION_PARAM_NAME = "action";
	private static final String MIGRATION_KEY_PARAM_NAME = "migrationKey";
	/**
	 * Request header names: Milestone-Migration selects the milestone path, and Release-Info makes
	 * PUT record a repository version.
	 */
	private static final String MILESTONE_MIGRATION = "Milestone-Migration";
	private static final String RELEASE_INFO = "Release-Info";
	private static final Log logger = LogFactory.getLog(RRMMigrationServiceInternal.class);
	
	/**
	 * URI set while migration command is running.  Initialized null
	 */
	private static final AtomicReference<String> MIGRATION_IN_PROGRESS = new AtomicReference<String>(null);
	/**
	 * Requires license check
	 */
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * Data redirects are not allowed
	 */
	public boolean allowsDataRedirect() {
		return false;
	}
	
	/**
	 * Provides the service identifier for the specified request
	 */
	protected Service getServiceInfo(String requestURI) {
		return Service.RRMMigration;
	}

	public void initialize(IInternalServiceProvider serviceProvider) {
		// no-op
	}
	
	/**
	 * Reports migration information on this server:
	 * the task status model when "status" is requested, the task progress URL
	 * while a migration is running, otherwise whether a migration is required
	 * for the requested release together with the available migration keys.
	 */
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// Either administrator role is enough; otherwise a forbidden exception ends the request
		// before any migration state is read.
		if (!(RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) || RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins))) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		IMigrationStateManager migrationStateManager = context.getService(IMigrationStateManager.class);
		// The JFS parameter map holds each query or form parameter as a String array, so a
		// parameter's first value is element 0.
		Map httpRequestParams = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		String[] status = (String[]) httpRequestParams.get("status");
		// Only the presence of a status parameter counts; its value is ignored. The model is
		// serialised as abbreviated RDF/XML against the tracker URI and passed through the
		// response normaliser command, unlike the plain-text replies written by outputString.
		if (status != null) {
			Model trackerResourceModel = migrationStateManager.getTaskStatusModel();
			RDFWriter writer = trackerResourceModel.getWriter("RDF/XML-ABBREV");
			byte[] byteArray = RDFWriterUtil.serializeModelToUTF8(writer, trackerResourceModel, migrationStateManager.getTaskTrackerUri());

			context.getResponse().addHeader(new BasicHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType())); 
			context.getResponse().setEntity(new ByteArrayEntity(byteArray));
			RdfJsonResponseNormaliserCommand.create(context, this).call();

			return;
		}
		// A tracker URI from the state manager means a repository migration is under way, so its
		// progress URL is returned instead of a new assessment. The milestone URI is checked only
		// after it.
		if (migrationStateManager.getTaskTrackerUri() != null) {
			// Replies are hand-built text with an unquoted key, e.g. { taskProgressUrl: "<uri>"}.
			outputString(context, new StringBuilder().append("{ taskProgressUrl: \"").append(migrationStateManager.getTaskTrackerUri()).append("\"}").toString(), 200);
			return;
		}
		if (MIGRATION_IN_PROGRESS.get() != null) {
			outputString(context, new StringBuilder().append("{ taskProgressUrl: \"").append(MIGRATION_IN_PROGRESS.get()).append("\"}").toString(), 200);
			return;
		}
		try {		
			// With no release parameter nothing is written here, and the method returns with
			// whatever response the context already holds.
			String[] release = (String[]) httpRequestParams.get("release");
			if (release != null) {
				IConfig.ReleaseInfo requestedRelease = IConfig.ReleaseInfo.byLiteralValue(release[0]);
				// An unrecognised release literal is answered with 403 and an empty body.
				if (requestedRelease == null) {
					// error -- release version not supported
					outputString(context, "", 403);
					return;
				} else if (IConfig.ReleaseInfo.DOORS_9X == requestedRelease) {
					MigrationCommandFactory migrationCommandFactory = context.getService(MigrationCommandFactory.class);
					Set<MigrationInfo> migrations = migrationCommandFactory.getAvailableMigrations(IConfig.ReleaseInfo.DOORS_9X);
					StringBuilder json = new StringBuilder();
					
					json.append("{ migrationKey: \"");

					// Each available migration appends FROM:TO using the enum names. A single
					// migration from A to B gives { migrationKey: "A:B"}.
					for (MigrationInfo migrationInfo : migrations) {
						json.append(migrationInfo.getFromRelease().name()).append(":").append(migrationInfo.getToRelease().name());
					}
					json.append("\"}");
					outputString(context, json.toString(), 200);
					return;
				}
				
				IConfig config = context.getService(IConfig.class);
				boolean migrationRequired = false;
				
				// RRC_200X asks the state manager directly. Any other release compares the stored
				// repository version with the configuration's next release, and a migration is
				// required whenever the two differ.
				switch (requestedRelease) {
				case RRC_200X:
					migrationRequired = migrationStateManager.isRepositoryMigrationRequired();
					break;
				default:
					IConfig.ReleaseInfo currentRepositoryVersion = context.getService(IConfigurationsServiceHelper.class).getRepositoryVersion(context, this);
					// A repository with no stored version is treated as RRC3010 for the
					// comparison.
					if (currentRepositoryVersion == null) {
						currentRepositoryVersion = IConfig.ReleaseInfo.RRC3010;
					}
					
					IConfig.ReleaseInfo requiredRepositoryVersion = context.getService(IConfig.class).getNextReleaseInfo();
					migrationRequired = currentRepositoryVersion != requiredRepositoryVersion;
					break;
				}
				
				MigrationCommandFactory migrationCommandFactory = context.getService(MigrationCommandFactory.class);
				Set<MigrationInfo> migrations = migrationCommandFactory.getAvailableMigrations(requestedRelease);
					
				StringBuilder json = new StringBuilder();
				json.append("{ migrationRequired: \"");
				json.append(migrationRequired);
				// When a migration is required, the reply also carries the JFS server URL, the
				// front-side URL and the keys. Otherwise it reports the state manager's current
				// state name.
				if (migrationRequired) {
					json.append("\", sourceRepositoryBaseUri: \"");
					json.append(config.getJFSServerURL());
					json.append("\", sourceFrontingBaseUri: \"");
					json.append(config.getRDMFrontSideURL());
					json.append("\", migrationKey: \"");
					for (MigrationInfo migrationInfo : migrations) {
						json.append(migrationInfo.getFromRelease().name()).append(":").append(migrationInfo.getToRelease().name());
					}
				}
				else if (migrationStateManager != null) {
				    json.append("\", currentState: \"");
				    json.append(migrationStateManager.getCurrentState().name());
				}
				
				json.append("\"}");
				outputString(context, json.toString(), 200);
			}
			return;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	

	/**
	 * Writes content as UTF-8 and sets Content-Length to the byte count rather than the character
	 * count, so a character encoded in two bytes adds 2. It also sets the status code, leaving the
	 * content type untouched.
	 */
	private void outputString(IInternalHttpServiceExecutionContext context, String content, int statusCode) throws IOException {
		byte[] bytes = content.getBytes(CharSet.Utf8.toString());
		InputStream input = new ByteArrayInputStream(bytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);
		outEntity.setContent(input);
		Header header = new BasicHeader("Content-Length", String.valueOf(bytes.length));
		context.getResponse().addHeader(header);

		// skip the RdfJson normalizer. This value is not RDF.
		context.getResponse().setStatusCode(statusCode);
	}	

	/**
	 * Has three branches. With a Release-Info header, a recognised release is stored and confirmed
	 * with a localised message. Without a Milestone-Migration header, a URL-encoded form carrying
	 * migrationKey and action accepts or rejects a pending RRC_200X migration. With a
	 * Milestone-Migration header, the request is answered as a GET.
	 */
	@SuppressWarnings({ "deprecation", "rawtypes" })
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		Header releaseInfo = context.getRequest().getFirstHeader(RELEASE_INFO);
		Header isMilestoneMigration = context.getRequest().getFirstHeader(MILESTONE_MIGRATION);
		Header contentType = context.getRequest().getFirstHeader("Content-Type");
		
		if (releaseInfo != null) {
			if (!(RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) || RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins))) {
				throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
			}
			ReleaseInfo release = ReleaseInfo.byLiteralValue(releaseInfo.getValue());
			if (release != null) {
				context.getService(IConfigurationsServiceHelper.class).setRepositoryVersion(context, this, release);
				// An unrecognised Release-Info value writes no response.
				outputString(context, NLS.bind(Messages.RRMMigrationServiceInternal_0, new String[] { release.getVersion() }), 200);
			}
		} 
		else if (isMilestoneMigration == null) {
			// verify user was authorized to PUT to /migration
			if (!(RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) || RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins))) {
				throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
			}

			Map httpRequestParams = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
			// Only URL-encoded forms are handled. The mime type's parameters after ';' are dropped
			// before the prefix test, so a request with a charset suffix still matches. Other
			// content types fall through without a reply.
			if (contentType.getValue().startsWith(HttpContentTypes.WWWFormUtf8.getMimeType().split(";")[0])) {
				if (httpRequestParams.get(MIGRATION_KEY_PARAM_NAME) == null) {
					// error -- missing required migration key parameter
					outputString(context, "", 403);
					return;
				}

				// A key such as A:B yields the from-release A at index 0; the to-release is not
				// used by PUT.
				String[] migrationInfo = ((String[])httpRequestParams.get(MIGRATION_KEY_PARAM_NAME))[0].split(":");
				String action = ((String[]) httpRequestParams.get(ACTION_PARAM_NAME))[0];
				ReleaseInfo fromRelease =  ReleaseInfo.byLiteralValue(migrationInfo[0]);
	
				// Keys whose from-release is not RRC_200X change nothing.
				if (ReleaseInfo.RRC_200X == fromRelease) {
					IMigrationStateManager migrationStateManager = context.getService(IMigrationStateManager.class);
					MigrationState migrationState = migrationStateManager.getCurrentState();
		
					switch (migrationState) {
					case MANUAL_VERIFICATION:
						// The action is compared case-insensitively. Accept signals SUCCESS and
						// then uploads process templates through a new ConfigureServiceInternal;
						// reject signals FAIL.
						if ("accept".equals(action.toLowerCase())) {
							migrationStateManager.notifyEvent(context, MigrationEvent.SUCCESS);
							ConfigureServiceInternal config = new ConfigureServiceInternal();
							config.uploadProcessTemplates(context);
						} else if ("reject".equals(action.toLowerCase())) {
							migrationStateManager.notifyEvent(context, MigrationEvent.FAIL);
						}
						else {
							// error
							outputString(context, "", 403);
							return;
						}
						break;
					// Any state other than MANUAL_VERIFICATION is answered with 412, since accept
					// and reject apply only while a migration waits for verification.
					default:
						// error
						outputString(context, "", 412);
						return;
					}
				}
			}
		} 
		else {
			// The Milestone-Migration header makes PUT return exactly what GET would, including
			// the role check.
			doGetInternal(context);
		}
	}

	/**
	 * Reads the migration key and async flag from a URL-encoded or multipart form and has the
	 * factory build the command. For non-milestone runs it first creates task tracker storage in
	 * JFS. Under a lock it checks for a conflicting run and starts the command. It then sets a 202
	 * response with a Location header when async, and registers callbacks that clear the milestone
	 * URI.
	 */
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// only administrators may start a migration
		if (!(RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins) || RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzProjectAdmins))) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		

		// async starts as true; only a parsed false value in the request turns it off.
		boolean async = true;
		boolean milestoneMigration = false;
		Map httpRequestParams = (Map)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		Header contentType = context.getRequest().getFirstHeader("Content-Type");
		HttpRequest request = context.getRequest();
		Header isMilestoneMigration = request.getFirstHeader(MILESTONE_MIGRATION);
		if (isMilestoneMigration != null) {
			// Only the exact value "true" enables milestone mode. The header is then removed from
			// the request, which is later passed to postResource, so it is not forwarded.
			milestoneMigration = "true".equals(isMilestoneMigration.getValue());
			request.removeHeaders(MILESTONE_MIGRATION);
		}
		String[] migrationInfo = null;
		List<FileItem> fileItems = null;
		// URL-encoded forms read parameters from the map, multipart forms are parsed by Uploader,
		// and any other content type gets 403.
		if (!contentType.getValue().startsWith(HttpContentTypes.WWWFormUtf8.getMimeType().split(";")[0])) {
			if (!contentType.getValue().startsWith(HttpContentTypes.WWWMultipartForm.getMimeType())) {
				// else - must have content to upload in multipart/form-data
				outputString(context, "", 403);
				return;
			} 
	
			// Multipart fields are scanned in transmission order, so a repeated field overwrites
			// the earlier value. The parsed items are kept and handed to the command later.
			Uploader up = new Uploader();
			fileItems = up.parseRequest(context.getRequest());
			for (FileItem fileItem : fileItems) {
				if (ASYNC_PARAM_NAME.equals(fileItem.getFieldName())) {
					// defaults to async=true
					async = Boolean.parseBoolean(fileItem.getString());
				} else if (MIGRATION_KEY_PARAM_NAME.equals(fileItem.getFieldName())) {
					migrationInfo = fileItem.getString().split(":");
				}
			}
		}
		else {
			if (httpRequestParams.get(MIGRATION_KEY_PARAM_NAME) == null) {
				// error -- missing required migration key parameter
				outputString(context, "", 403);
				return;
			}
			
			if (httpRequestParams.get(ASYNC_PARAM_NAME) != null) {
				// defaults to async=true
				String[] doAsync = ((String[]) httpRequestParams.get(ASYNC_PARAM_NAME))[0].split(":");
			    async = doAsync == null ? false : Boolean.parseBoolean(doAsync[0]);
			}
			
			migrationInfo = ((String[]) httpRequestParams.get("migrationKey"))[0].split(":");
		}
		// A key such as A:B gives from-release A and to-release B, each resolved by its literal
		// value.
		ReleaseInfo fromRelease = ReleaseInfo.byLiteralValue(migrationInfo[0]);
		ReleaseInfo toRelease = ReleaseInfo.byLiteralValue(migrationInfo[1]);
		
		MigrationCommandFactory migrationCommandFactory = context.getService(MigrationCommandFactory.class);
		BaseMigrationCommand migrationCommand = migrationCommandFactory.makeMigrationCommand(context, this, fromRelease, toRelease);			
		
		// The factory returns null for release pairs it cannot migrate, and those are answered
		// with 403.
		if (migrationCommand == null) {
			// error ... unsupported migration
			outputString(context, "", 403);
			return;
		}		
		// Get the RDM storage for this request
		JFSServices jfsServices = (JFSServices) context.getJFSServices(this);

		// Create task tracker storage for use during migration execution.
		// Skipped for milestone migrations.
		if (!milestoneMigration) {
			IIndexingHelper indexingHelper = context.getService(IIndexingHelper.class);
			// The JTS indexing system time, formatted as RFC 822, serves as both the created and
			// the modified date.
			long jtsSystemTime = indexingHelper.getJtsIndexingSystemTime(context);
			String dcDateStr = DateUtil.formatTimeRFC822(new Date(jtsSystemTime));
			
			String currentUserUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
			
			// clean up import API headers before posting to JFS
			for (ImportAPIHeader importApiHeader : ImportAPIHeader.values()) {
				jfsServices.getRequest().removeHeaders(importApiHeader.getHeaderName());
				context.getRequest().removeHeaders(importApiHeader.getHeaderName());
			}
			// The same Jazz metadata headers go on both the JFS services request and the context
			// request; the context request is the one sent by postResource below.
			jfsServices.getRequest().addHeader(new BasicHeader("X-Jazz-Created", dcDateStr));
			jfsServices.getRequest().addHeader(new BasicHeader("X-Jazz-Modified", dcDateStr));
			jfsServices.getRequest().addHeader(new BasicHeader("X-Jazz-Creator", currentUserUrl));
			jfsServices.getRequest().addHeader(new BasicHeader("X-Jazz-Contributor", currentUserUrl));
			jfsServices.getRequest().addHeader(new BasicHeader("X-Jazz-Current", "true"));
			context.getRequest().addHeader(new BasicHeader("X-Jazz-Created", dcDateStr));
			context.getRequest().addHeader(new BasicHeader("X-Jazz-Modified", dcDateStr));
			context.getRequest().addHeader(new BasicHeader("X-Jazz-Creator", currentUserUrl));
			context.getRequest().addHeader(new BasicHeader("X-Jazz-Contributor", currentUserUrl));
			context.getRequest().addHeader(new BasicHeader("X-Jazz-Current", "true"));

			IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

			ServiceInfo taskTrackerService = serviceInfoReg.getServiceInfo(Service.TaskTracker.name());
			String namespaceContent = NamespaceUtil.buildContent(taskTrackerService);
			// Creates the TaskTracker storage by posting its namespace XML to JFS. 201 and 409
			// both let the migration continue; any other status returns the JFS body with 500.
			HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl(), namespaceContent, HttpContentTypes.ApplicationXml.getMimeType(), taskTrackerService.getStorageName(), context.getRequest());
			if (201 != jfsResponse.getStatusLine().getStatusCode() && 409 != jfsResponse.getStatusLine().getStatusCode() /* 409 is OK if already present */) {
				String responseContent = StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent());
				outputString(context, responseContent, 500);
				return;
			}
		}
		
		if (fileItems != null) {
			// File items exist only for multipart requests.
			migrationCommand.addFileItems(fileItems);
		}

		final IMigrationStateManager migrationStateManager = context.getService(IMigrationStateManager.class);
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		IAsyncRRSCommandResult status = null;
		// Locking on this instance makes the check and the start one step for concurrent POSTs on
		// the same instance, so two of them can't both see no running migration.
		synchronized (RRMMigrationServiceInternal.this) {
			if (milestoneMigration) {
				// Milestone runs are gated by the static URI: a non-null value gives 412,
				// otherwise the new task URI is stored before the lock is released.
				if (MIGRATION_IN_PROGRESS.get() != null) {
					// error
					outputString(context, "", 412);
					return;
				}
				status = commandRunner.runCommandAsync(jfsServices, migrationCommand);
				MIGRATION_IN_PROGRESS.set(status.getTaskUri());
			} else {
				// A repository migration needs the state manager to report that migration is
				// required and that no tracker URI exists yet; submitMigration then receives the
				// async result.
				boolean isMigrationInProgress = migrationStateManager.getTaskTrackerUri() != null;
				boolean isMigrationRequired = migrationStateManager.isRepositoryMigrationRequired();
				if (!isMigrationRequired || isMigrationInProgress) {
					// error
					outputString(context, "", 412);
					return;
				}
				status = commandRunner.runCommandAsync(jfsServices, migrationCommand);
				migrationStateManager.submitMigration(status);
			}
		}
		
		if (async) {
			// Any existing Location header is removed first so exactly one is sent. It points at
			// the command's own task URI for milestone runs, or at the state manager's tracker URI
			// otherwise, and the response is marked accepted.
			context.getResponse().removeHeaders("Location");
			if (milestoneMigration) {
				context.getResponse().addHeader("Location", status.getTaskUri());
			} else {
				context.getResponse().addHeader("Location", migrationStateManager.getTaskTrackerUri());
			}
			context.getResponse().addHeader("Content-Type", "text/plain");
			setAcceptedStatusLineOnResponse(context);
		}
		
		final String taskUrl = status.getTaskUri();
		// The anonymous tracker reports the task URI captured before the call.
		taskProgressTracker(context, new TaskProgressTracker() {
			protected String getTaskUri() {
				return taskUrl;
			}

			@Override
			protected void on100Percent(Model taskProgressModel) {
				logger.info("Migration command execution completed.");
				MIGRATION_IN_PROGRESS.set(null);
			}

			@Override
			protected void onError(Model taskProgressModel) {
				logger.info("Migration command execution completed.");
				MIGRATION_IN_PROGRESS.set(null);
			}  
		}, !async, 2000);
	}


	/**
	 * Adapts commons-fileupload to an HttpCore request. FileUploadBase drives the multipart
	 * parsing, while this class supplies a disk-backed item factory and a RequestContext view of
	 * the request.
	 */
	public static class Uploader extends FileUploadBase {

		private FileItemFactory fileItemFactory;


		/**
		 * Constructs an instance of this class that uses a
		 * <code>DiskFileItemFactory</code> for parsing requests.
		 *
		 * @see #setFileItemFactory(FileItemFactory)
		 */
		public Uploader() {
			super();
			// The factory keeps its default settings.
			DiskFileItemFactory factory = new DiskFileItemFactory();
			setFileItemFactory(factory);
		}


		/**
		 * Access the factory class used for constructing new {@link
		 * FileItem FileItem} instances.
		 *
		 * @return an instance of <code>FileItemFactory</code>.
		 */
		public FileItemFactory getFileItemFactory() {
			return fileItemFactory;
		}


		/**
		 * Specifies the factory class to use for constructing new {@link
		 * FileItem FileItem} instances.
		 *
		 * @param factory An instance of <code>FileItemFactory</code>.
		 */
		public void setFileItemFactory(FileItemFactory factory) {
			this.fileItemFactory = factory;
		}

		/**
		 * Processes an RFC 1867 compliant
		 * <code>multipart/form-data</code> stream.
		 *
		 * @param request The HTTP request to process.
		 * @return A list of <code>FileItem</code> instances parsed from the
		 * request, in the order that they were transmitted.
		 *
		 * @throws FileUploadException if there are problems reading/parsing
		 *                             the request or storing files.
		 */
		@SuppressWarnings("rawtypes")
		public List parseRequest(final org.apache.http.HttpRequest request) throws FileUploadException {
			// The context reads every value from the wrapped request when the parser asks for it.
			// A request that does not enclose an entity yields a null encoding and a null stream.
			return parseRequest(new RequestContext() {

				public String getCharacterEncoding() {
					HttpEntity entity = getEntity();
					if (entity != null) {
						// The encoding reported is the value of the entity's Content-Encoding
						// header, or null when that header is absent.
						final Header encodingHeader = entity.getContentEncoding();
						return encodingHeader == null ? null : encodingHeader.getValue();
					} else {
						return null;
					}
				}

				public int getContentLength() {					
					HttpEntity entity = getEntity();
					// The entity's long length is cast to int because the RequestContext interface
					// returns an int.
					return entity == null ? null : (int) entity.getContentLength();
				}

				public String getContentType() {
					// The value comes from the request's first Content-Type header, which carries
					// the multipart boundary the parser needs to split parts.
					final Header contentTypeHeader = request.getFirstHeader("Content-Type");
					return contentTypeHeader == null ? null : contentTypeHeader.getValue();
				}

				public InputStream getInputStream() throws IOException {
					HttpEntity entity = getEntity();
					return entity == null ? null : entity.getContent();
				}
				
				private HttpEntity getEntity() {
					HttpEntity entity = null;
					
					// Only entity-enclosing requests have a body; for any other request the entity
					// stays null.
					if (request instanceof HttpEntityEnclosingRequest) {
						entity = ((HttpEntityEnclosingRequest) request).getEntity();
					}						
					return entity;
				}
			});
		}		
		
	}
	

}
