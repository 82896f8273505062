/*
 * Runs a ReqIF export as an asynchronous server command. execute hands a task to the shared
 * ReqIFScheduler and blocks until the task ends; the task holds a semaphore keyed by the component
 * URI around the whole export. performExport delegates the artifact export to
 * ReqIfExportArtifactsCommand through the command runner service. generateReport then turns that
 * command's status into a persisted report and links it to the exported package. The outcome is
 * published as an RDF status model, or as an error completion if anything throws. validate
 * separately rejects requests whose Content-Type is neither multipart form nor RDF/XML.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIfExportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Asynchronous command to export a ReqIF definition.
 *
 */
public class ReqIfExportCommand extends RRSHttpCommandBase
{
	private static final Log logger = LogFactory.getLog(ReqIfExportCommand.class);

	private final static String JSP_DIR = "/com/ibm/rdm/fronting/server/services/reqif/internal/html/resources/"; //$NON-NLS-1$

	private final ReqIFDefinition definition;
	private final String projectUri;
	/**
	 * Derived from the execution context at construction; it keys the scheduler semaphore and is
	 * handed to the artifacts command.
	 */
	private final String componentUri;
	/**
	 * Passed unchanged to the artifacts command, where it controls whether spec object names
	 * include their parent container name.
	 */
	private boolean includeModuleNames;

	/**
	 * @param context
	 * @param definition
	 * @param jfsOwningContext e.g. project/component URL
	 * @param includeModuleNames if true, spec object names will be include parent container (module/folder) name
	 */
	public ReqIfExportCommand(InternalHttpExecutionContext context, ReqIFDefinition definition, String jfsOwningContext, boolean includeModuleNames)
	{
		super(context);
		// Null arguments fail here with a NullPointerException, at construction, rather than later
		// inside the scheduled task.
		Preconditions.checkNotNull(definition);
		Preconditions.checkNotNull(jfsOwningContext);
		this.definition = definition;
		// The owning context, which may be a project or component URL, is kept as projectUri and
		// passed as-is to the artifacts command and the debug log.
		this.projectUri = jfsOwningContext;
		this.componentUri = determineComponentUri(context);
		this.includeModuleNames = includeModuleNames;
	}

	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.ReqIf;
	}

	@Override
	protected void execute() throws Exception {

		// The export runs on the scheduler's thread, not the request thread, so per-request state
		// the export needs must be carried over explicitly.
		Future<?> future = ReqIFScheduler.INSTANCE.schedule( new Runnable() {
			@Override
			public void run() {
				// Acquired before the try so that the finally block releases only a semaphore that
				// was actually taken, even when the export throws.
				ReqIFScheduler.INSTANCE.acquireReqIFOperationSemaphore(componentUri);
				try {
					// The worker thread does not share the request thread's locale, so it is set
					// from the original request; the Completed and Command_Error messages are then
					// localized for the caller.
					RRSNLS.setCurrentLocaleFromRequest(getContext().getRequest());
					performExport();
				} finally {
					ReqIFScheduler.INSTANCE.releaseReqIFOperationSemaphore(componentUri);
				}
			}

		});

		// Should throw an exception if execution failed
		Uninterruptibles.getUninterruptibly(future);
	}

	/**
	 * Runs inside the scheduled task. It exports, builds the report, then publishes completion;
	 * every exception is caught and turned into an error completion.
	 */
	private void performExport() {
		try {
			ICommandRunnerService commandRunnerService = (ICommandRunnerService) Activator.getInstance().getService( ICommandRunnerService.class );

			// The configuration and component lookups below only feed log messages, so they are
			// skipped unless debug logging is on.
			if (logger.isDebugEnabled()) {
				logger.debug("ReqIF export package "+definition.getTitle()+" from project "+projectUri); //$NON-NLS-1$ //$NON-NLS-2$
				if (getContext().getConfiguration()!=null) {
					IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
					logger.debug("ReqIF export from configuration "+configurationCacheService.getConfigurationTitle(getContext().getConfiguration())); //$NON-NLS-1$
				}
				if (getContext().getRestParams().getComponent()!=null) {
					IRMComponentService componentService = (IRMComponentService) ServiceManager.getService(this, IRMComponentService.class);
					ComponentParams cp = new ComponentParams();
					cp.setComponentUrl(URIUtil.parse(getContext().getRestParams().getComponent()));
					ComponentInfo componentInfo = componentService.getComponent(cp);
					logger.debug("ReqIF export from component "+componentInfo.componentTitle); //$NON-NLS-1$
				}
			}

			// projectUri and componentUri are passed separately, so the artifacts command gets
			// both the owning context and the component that keys the lock.
			ReqIfExportArtifactsCommand exportCmd = ReqIfExportArtifactsCommand.create(getContext(), definition, projectUri, componentUri, includeModuleNames);

			// Delegate command status to caller
			exportCmd.setCommandStatusListener(getCommandStatusListener());

			// Service call to export
			commandRunnerService.runCommand( exportCmd );

			// Null when the artifacts command gave no status or the report could not be generated
			// or persisted; export completion still goes ahead.
			String generatedReportUri = generateReport(exportCmd);

			// The status model carries the localized Completed phase and the literal "OK"
			// completion status as typed literals on one anonymous root resource.
			Model statusModel = RRMReqIF.initialiseRRMModel();
			Resource rootResource = statusModel.createResource();
			String taskCompletionStatus = "OK"; //$NON-NLS-1$
			String msg = RRSNLS.getNLS(ServerMessages.class).Completed;
			rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(msg));
			rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral(taskCompletionStatus));
			// The report link is added as a resource, not a literal, and only when a report was
			// persisted.
			if (generatedReportUri!=null) {
				rootResource.addProperty(RRMReqIF.reportUri, statusModel.createResource(generatedReportUri));
			}

			// Reports 100 percent together with the exported package URI from the artifacts
			// command.
			publishCompletion("100", msg, exportCmd.getReqifPackageUri(), statusModel); //$NON-NLS-1$

		} catch (Exception e) {
			// The exception's localized message is bound into the Command_Error text, and that
			// same text is used as both arguments of the error completion.
			String message = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Command_Error, e.getLocalizedMessage());
			logger.error( message, e );
			publishCompletionWithError(message, message, e);
		}
	}


	/**
	 * Builds a report from the artifacts command's RDMStatus, persists it, and tries to link it to
	 * the package metadata. It returns the persisted report URI, or null when there is no status
	 * or no report.
	 */
	private String generateReport(ReqIfExportArtifactsCommand exportCmd) throws UnsupportedEncodingException {
		String reqifPackageMetadataUri = exportCmd.getReqifPackageUri();
		RDMStatus rdmStatus = exportCmd.getRDMStatus();
		String generatedReportUri = null;
		if (rdmStatus!=null) {
			// could in theory complete with errors
			ReqIFReportGenerator generator = new ReqIFReportGenerator();
			String report = null;
			// A missing package URI becomes an empty string, so the generator gets a non-null
			// value; that empty value later skips the package update.
			if (reqifPackageMetadataUri==null) {
				reqifPackageMetadataUri = "";
			}
			// Generation errors are only logged, so a failed report leaves report null and the
			// export is still published as completed.
			try {
				report = generator.generate(rdmStatus, reqifPackageMetadataUri, definition.getTitle(), true, false);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			if (report!=null) {
				generatedReportUri = CommonIO.persistReport(getContext(), report);
				// The package is only updated when there is both a persisted report and a
				// non-empty package URI. A failed update is logged, and the report URI is still
				// returned.
				if (generatedReportUri!=null && reqifPackageMetadataUri!=null && reqifPackageMetadataUri.length()>0) {
					try {
						CommonIO.updatePackageWithReportUri(getContext(), reqifPackageMetadataUri, generatedReportUri, definition.getUri());
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
		return generatedReportUri;
	}


	@Override
	protected void validate() throws Exception {
		// Only the first Content-Type header is read.
		String contentType = getContext().getRequest().getFirstHeader( "Content-Type" ).getValue(); //$NON-NLS-1$
		// startsWith accepts media types that carry parameters, such as a multipart boundary or
		// charset, as long as the base type is multipart form or RDF/XML.
		if (contentType==null ||
				(!contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()) &&
						!contentType.startsWith(HttpContentTypes.RdfXml.getMimeType()))) {
			throw DefaultValidatorsService.buildValidationErrorException(
					new RequirementValidationError( NLS.bind( RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePutRequest_1, contentType, HttpContentTypes.RdfXml.getMimeType()) ) );
		}


	}

	/**
	 * Factory method for creating a command.
	 *
	 * @param context
	 * @param domainService
	 * @param definition
	 * @param jfsOwningContext (e.g. project/component url)
	 * @param includeSpecObjectContainerName if true, spec object names will be include parent container (module/folder) name
	 * @return
	 */
	public static IRRSServiceCommand create(InternalHttpExecutionContext context,
			IInternalDomainService domainService, ReqIFDefinition definition,
			String jfsOwningContext, boolean includeSpecObjectContainerName) {
		// Factory used in place of the constructor; jfsOwningContext and the container-name flag
		// map onto the constructor's owning context and includeModuleNames.
		return new ReqIfExportCommand( context, definition, jfsOwningContext, includeSpecObjectContainerName );
	}


	@SuppressWarnings("unused")
	private void publishRunningStatus(int percent, String phaseMessage) {
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(phaseMessage));
		publishStatus(RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel);
	}

}
