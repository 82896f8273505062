/*
 * Runs a ReqIF export as a server command. execute hands a task to the shared ReqIF scheduler and
 * blocks until that task ends. The task retries a per-component operation semaphore, publishing
 * queued status between attempts, and runs performExport once it holds the semaphore.
 * performExport runs the artifact export command, builds a report from its status and stores it,
 * on the package descriptor for 06-aware repositories or through CommonIO otherwise. It then
 * publishes a completion model that carries the report URI when one was stored. validate admits
 * only multipart form or RDF/XML request bodies.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.reqif.commands.exportcommand.ReqIfExportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.reqif.model.IReqIFPackageDescriptor;
import com.ibm.rdm.service.reqif.provider.IReqIFPackageDescriptorService;
import com.ibm.rdm.service.reqif.provider.IReqIFReportService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;

public class ReqIfExportCommand extends RRSHttpCommandBase {
	private final static Log logger = LogFactory.getLog(ReqIfExportCommand.class);
	
	private final static String JSP_DIR =
			"/com/ibm/rdm/fronting/server/services/reqif/internal/html/resources/"; //$NON-NLS-1$
	
	private final ReqIFDefinition definition;
	private final String projectUri; 
	/**
	 * Computed once in the constructor from the context; it is the key for both the scheduler's
	 * semaphore acquire and release calls.
	 */
	private final String componentUri;
	private final String mappingContextUri;
	private boolean includeModuleNames;

	
	/**
	 * definition and jfsOwningContext must be non-null, or checkNotNull throws
	 * NullPointerException; mappingContextUri is not checked and is passed on as given.
	 */
	public ReqIfExportCommand(InternalHttpExecutionContext context, ReqIFDefinition definition, String jfsOwningContext, boolean includeModuleNames, String mappingContextUri_) {
		super(context);
		Preconditions.checkNotNull(definition);
		Preconditions.checkNotNull(jfsOwningContext);
		this.definition = definition;
		this.projectUri = jfsOwningContext;
		this.componentUri = determineComponentUri(context);
		this.includeModuleNames = includeModuleNames;
		this.mappingContextUri = mappingContextUri_;
	}

	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.ReqIf;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected void execute() throws Exception {
		    
		    // The export runs on the scheduler's thread rather than the request thread, and
		    // execute waits on the returned future below.
		    Future<?> future = ReqIFScheduler.INSTANCE.schedule(new Runnable() {
			    @Override
			    public void run() {
			      // Read in the finally block, so the semaphore is released only when this task
			      // actually obtained it.
			      boolean acquired = false;
			      int retryAcquireAttempts = 0;
			      try {
			        // Set on the worker thread so the RRSNLS message lookups made during the wait
			        // and the export use the request's locale.
			        RRSNLS.setCurrentLocaleFromRequest(getContext().getRequest());
			  	  
			        // Each failed attempt publishes a queued status and sleeps
			        // THREAD_SLEEP_INTERVAL before trying again. With a maximum of 3, for example,
			        // the retry messages read "RETRYING:1,3" and then "RETRYING:2,3". On success
			        // the export runs inside the loop, and the loop ends because acquired is now
			        // true.
			        while (!acquired && retryAcquireAttempts < ReqIFScheduler.MAX_ACQUIRE_ATTEMPTS) {
			          acquired = ReqIFScheduler.INSTANCE.acquireReqIFOperationSemaphore(componentUri, false);
			  				  if (acquired) {
			  				    performExport();
			  				  } else {
			  				    retryAcquireAttempts++;
			  				    // The owner is wrapped in single quotes before being bound into
			  				    // the localized waiting message, together with the current
			  				    // operation's name.
			  				    String owningUser = "'" + ReqIFScheduler.INSTANCE.getCurrentSemaphoreOwner() + "'";
			  			        String operationType = ReqIFScheduler.INSTANCE.getCurrentOperationName();
			  			        String retryMessage = "RETRYING:" + retryAcquireAttempts + "," + ReqIFScheduler.MAX_ACQUIRE_ATTEMPTS;
			  		
			  			        publishRunningStatus(0, 
						      	    NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFScheduler_WaitingForOperationToComplete, operationType, owningUser),
							          retryMessage);
			  					    // An interrupt here throws InterruptedException, which the
			  					    // catch below only logs. No timeout status is published in
			  					    // that case, and nothing is released because acquired is still
			  					    // false.
			  					    Thread.sleep(ReqIFScheduler.THREAD_SLEEP_INTERVAL);
			  				  }
			  			 	}
			             
			  			 	// Reached after every attempt failed; the timeout is published as a
			  			 	// completion carrying a warning, not as an error.
			  			 	if (!acquired) {
			  			 	  publishRetryTimeout(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFScheduler_OperationWaitTimedOut);
			  			 	}			            
			  			 	
			          } catch (Exception ex) {
			              // Exceptions are logged and not rethrown, so the future completes
			              // normally. performExport publishes its own errors before this point is
			              // reached.
			              logger.error(ex.getMessage(), ex);
			          } finally {
					  if (acquired) {
					    ReqIFScheduler.INSTANCE.releaseReqIFOperationSemaphore(componentUri);
					  }
			  	  }
			  }
		    });
		    
		    // Waits without reacting to interrupts, so execute returns only after the export and
		    // its status publishing have finished. The cast only adapts the wildcard type for the
		    // Guava call.
		    Uninterruptibles.getUninterruptibly((Future<Object>)future);
		}
    
	
	
	private void performExport () {
		try {
			ICommandRunnerService commandRunnerService = (ICommandRunnerService)Activator.getInstance().getService(ICommandRunnerService.class);
			// The configuration and component lookups are made only to build debug log lines and
			// have no effect on the export.
			if (logger.isDebugEnabled()) {
				logger.debug("ReqIF export package " + definition.getTitle() + " from project "+ projectUri); //$NON-NLS-1$ //$NON-NLS-2$
				if (getContext().getConfiguration() != null) {
					IConfigurationCacheService config = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
					logger.debug("ReqIF export from configuration " + config.getConfigurationTitle(getContext().getConfiguration())); //$NON-NLS-1$ 
				}
				if (getContext().getRestParams().getComponent() != null) {
					IRMComponentService componentService = (IRMComponentService) ServiceManager.getService(this, IRMComponentService.class);
					ComponentInfo componentInfo = componentService.getComponent(getContext().getRestParams().getComponent());
					logger.debug("ReqIF export from component " + componentInfo.componentTitle); //$NON-NLS-1$ 
				}
			}
			ReqIfExportArtifactsCommand reqIfExportCommand = (ReqIfExportArtifactsCommand) ReqIfExportArtifactsCommand.create(getContext(), definition, projectUri, componentUri, includeModuleNames, mappingContextUri);

			// The sub-command reports progress through this command's listener, so its progress
			// appears under this request.
			reqIfExportCommand.setCommandStatusListener(getCommandStatusListener());
			// The package URI and the RDMStatus are read from the sub-command after this call,
			// both for the report and for the completion message.
			commandRunnerService.runCommand(reqIfExportCommand);

			// May be null when the sub-command gave no status, report generation failed, or the
			// report could not be stored.
			String reportUriStr = generateReport(reqIfExportCommand);

			Model outputModel = RRMReqIF.initialiseRRMModel();
			Resource rootResource = outputModel.createResource();
			String overallProgress = "OK";
			String phase = ((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Completed;
			
			rootResource.addProperty(ProjectTemplateProgress.taskPhase, outputModel.createTypedLiteral(phase));
			rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, outputModel.createTypedLiteral(overallProgress));
			
			if (reportUriStr != null) {
				rootResource.addProperty(RRMReqIF.reportUri, outputModel.createResource(reportUriStr));
			}
				
			// The completion is published at 100 percent with the package URI produced by the
			// sub-command. The model marks the task "OK" in the localized Completed phase.
			publishCompletion("100", phase, reqIfExportCommand.getReqifPackageUri(), outputModel); //$NON-NLS-1$
		} catch (Exception e) {
			// Any failure, including the exceptions thrown by updatePackageDescriptor, ends here.
			// The same localized message is used as both the phase and the error text.
			String phase = NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage());
			logger.error(phase, e);
			publishCompletionWithError(phase, phase, e);
		}
	}
	
	/**
	 * Returns the stored report's URI, or null when there is no status, nothing was generated, or
	 * storage failed.
	 */
	private String generateReport (ReqIfExportArtifactsCommand reqIfExportCommand) throws UnsupportedEncodingException {
		String reqifPackageMetadataUri = reqIfExportCommand.getReqifPackageUri();
		RDMStatus status = reqIfExportCommand.getRDMStatus();
		String reportUriStr = null;
		if (status != null) {
			ReqIFReportGenerator generator = new ReqIFReportGenerator();
			String content = null;
			if (reqifPackageMetadataUri == null) {
				// A null URI becomes empty so the generator and the replace call below never
				// receive null. In the 06 branch an empty URI leads to the error log, and in the
				// other branch it skips the package update.
				reqifPackageMetadataUri = "";
			}
			try {
				// Generation failures are only logged, which leaves content null so that no report
				// is stored.
				content = generator.generate(status, reqifPackageMetadataUri, definition.getTitle(), true, false);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
	
			if (content != null) {
				if (RepositoryVersion.is06Aware()) {
					HashedContent reportContent = createReportContent(getContext(), content);
					// Removes each "descriptors/" segment, so a URI such as "x/descriptors/p1"
					// becomes "x/p1".
					String reportPackgeUri = reqifPackageMetadataUri.replace("descriptors/", "");
					if (!Strings.isNullOrEmpty(reportPackgeUri)) {
						reportUriStr = updatePackageDescriptor(reportContent, reportPackgeUri);
					} else {
						logger.error("Failed to store ReqIF Export report"); //$NON-NLS-1$
					}					
				} else {
					reportUriStr = CommonIO.persistReport(getContext(), content);
					// The package is updated only when the report was persisted and a package URI
					// is known. A failed update is logged, and the report URI is still returned.
					if (reportUriStr != null && reqifPackageMetadataUri != null && reqifPackageMetadataUri.length() > 0) {
						try {
							CommonIO.updatePackageWithReportUri(getContext(), reqifPackageMetadataUri, reportUriStr, definition.getUri());
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
			}
		}
		return reportUriStr;
	}
	

	/**
	 * The report is created under the project's UUID, taken from the context's project URI, not
	 * from the projectUri field.
	 */
	private HashedContent createReportContent(InternalHttpExecutionContext context, String content) {
		// create report content
		IReqIFReportService reportService = (IReqIFReportService)Activator.getInstance().getService(IReqIFReportService.class);
		String projectUrl = context.getProjectContext();
		UUID uuid = ConverterUtils.getUuidFromUri(projectUrl);
		return reportService.createReqIFReport(uuid,content);
	}

   	/**
   	 * The context must carry a configuration URI that resolves, and the package URI must resolve
   	 * to a model item handle. If either lookup fails, a bad-request exception is thrown.
   	 */
   	private String updatePackageDescriptor(HashedContent reportContent, String reqifPackageMetadataUri) {
		String reportUri = null;
		String configUrl = getContext().getConfiguration();
		IReqIFPackageDescriptorService packageDescriptorService = (IReqIFPackageDescriptorService)Activator.getInstance().getService(IReqIFPackageDescriptorService.class);
		IUriToModelItemHandleConverter uriConverter = (IUriToModelItemHandleConverter)Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
		Optional<IConfiguration> config = Jaf06Util.getConfigurationByUri(configUrl);
		if (!config.isPresent()) {
			throw RRSException.newBadRequestException("Configuration not found for: " + configUrl);
		}
		Optional<IModelItemHandle> packageDescriptorHandleOptional = uriConverter.getHandleFromFrontingUri(reqifPackageMetadataUri, null);
		if (packageDescriptorHandleOptional.isPresent()) {
			try {
				IReqIFPackageDescriptor packageDescriptor = (IReqIFPackageDescriptor)packageDescriptorService.getReqIFPackageDescriptorForConfiguration(config.get(), packageDescriptorHandleOptional.get());
				// The report is set on the descriptor's working copy, which is the item stored
				// below.
				IReqIFPackageDescriptor packageDescriptorWorking = (IReqIFPackageDescriptor)packageDescriptor.getWorking();
				packageDescriptorWorking.setReport(reportContent);
				IMappingService mappingService = (IMappingService) Activator.getInstance().getService(
							IMappingService.class);

				// The mapping parameters start from the request's REST parameters and then act as
				// a preauthorized user within the request's configuration.
				MappingParameters mp = (MappingParameters) getContext().getRestParams().init(new MappingParameters());
				mp.setPreauthorizedUser();
				mp.setMappingChangeSetDescription("Update Package Descriptor for ReqIF");
				mp.setConfigurationUri(configUrl);
				
				// The change set is created before the storage update. It is committed only after
				// the update succeeds and rolled back if a RuntimeException occurs, which is then
				// propagated.
				String changeset = mappingService.createMappingChangeSet(mp);
				mp.setMappingChangeSet(changeset);
				try {
					// No precondition is given, so the update does not depend on the descriptor's
					// current state.
					Storage06Params params = Storage06Params.builder()
							.configurationUri(Storage06Params.makeConfigSpecForUri(configUrl))
							.changesetId(changeset)
							.changesetDescription("Update Package Descriptor for ReqIF")
							.precondition(Storage06Params.noPreconditionGiven())
							.uri(reqifPackageMetadataUri)
							.item(packageDescriptorWorking)
							.build();

					IStorageService.UPDATE.create(params).execute();
					mappingService.commit(mp);

				} catch (RuntimeException e) {
					mappingService.rollbackMappings(mp);
					throw RMThrowables.propagate(e);
				}
				// Builds the report URL from the front-side URL, the ReqIF fronting name and the
				// working descriptor's UUID, giving "<front>/<reqif name>/reports/<uuid>".
				String relativeReportPackageUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ReqIf.getFrontingName() + "/reports/"; 
				reportUri = relativeReportPackageUrl + packageDescriptorWorking.getItemId().getUuidValue();
			} catch (TeamRepositoryException te) {
				logger.debug("ReqIFExportCommand.updatePackageDescriptor:   failed to get/update ReqIFPackageDescriptor."); //$NON-NLS-1$
				throw RMThrowables.propagate(te);
			}
		} else {
			throw RRSException.newBadRequestException("ReqIFExportCommand.updatePackageDescriptor:  package url: ["+ reqifPackageMetadataUri +  "]     configuration url: [" + getContext().getConfiguration()+"]");
		}
		return reportUri;
   	}

	@Override
	protected void validate() throws Exception {
		//Extract the ContentType from the request
		Header contentTypeHeader = getContext().getRequest().getFirstHeader("Content-Type");
		// A missing Content-Type header leaves contentType null, which fails the check below.
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;

		// Prefix matching lets values with parameters through, such as a multipart type followed
		// by a boundary.
		if ((contentType != null) && 
		  (contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()) ||
		   contentType.startsWith(HttpContentTypes.RdfXml.getMimeType())))
		{
			return;
		}

		//If we got to this point then we have the wrong content type
		throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS
				.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePutRequest_1,
				new Object[] { contentType, HttpContentTypes.RdfXml.getMimeType() })));
	}
	
	/**
	 * Factory that ignores domainService and passes includeSpecObjectContainerName on as
	 * includeModuleNames.
	 */
	public static IRRSServiceCommand create(
		InternalHttpExecutionContext context,
		IInternalDomainService domainService,
		ReqIFDefinition definition,
		String jfsOwningContext,
		boolean includeSpecObjectContainerName,
		String mappingContextUri)
	{
		return new ReqIfExportCommand(context, definition, jfsOwningContext, includeSpecObjectContainerName, mappingContextUri);
	}
	
    /**
     * Publishes a Queued status. The retry counter text goes under the warning property, and the
     * phase text goes both in the model and in the status message.
     */
    public void publishRunningStatus(int percent, String phaseMsg, String retryCountMsg) {
		Model outputModel = RRMModel.initialiseRRMModel();
		Resource rootResource = outputModel.createResource();
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, outputModel.createTypedLiteral(phaseMsg));
		rootResource.addProperty(ProjectTemplateProgress.warning, outputModel.createTypedLiteral(retryCountMsg));
		publishStatus(RRSCommandStatus.Queued.name(), phaseMsg, percent, getJfsServices(), outputModel);
    }

    /**
     * Publishes a completion whose model carries the RETRY_TIMEOUT warning and a WARNING
     * completion status, unlike the "OK" status set in performExport.
     */
    public void publishRetryTimeout(String phaseMsg) {
		Model outputModel = RRMModel.initialiseRRMModel();
		Resource rootResource = outputModel.createResource();
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, outputModel.createTypedLiteral(phaseMsg));
		rootResource.addProperty(ProjectTemplateProgress.warning, outputModel.createTypedLiteral("RETRY_TIMEOUT"));
		rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, outputModel.createTypedLiteral("WARNING"));
		publishCompletion(false, phaseMsg, null, "", outputModel);
    }    
	
}
