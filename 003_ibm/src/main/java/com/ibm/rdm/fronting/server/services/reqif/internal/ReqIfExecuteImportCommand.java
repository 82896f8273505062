/*
 * Runs a ReqIF import as an asynchronous HTTP command: execute hands performImport to
 * ReqIFScheduler and waits, holding a per-component semaphore while it runs. performImport reads
 * the package descriptor to find the content URI, fetches the content as zip or gzip, parses each
 * entry with ReqIfParseCommand, then imports one package, each package in turn for migrations, or
 * a merged package through ReqIfImportArtifactsCommand. Results are turned into a report that is
 * persisted and linked back into the package metadata, and the outcome is published as a
 * completion status model. The importArtifactsCmd field and the two existing-definition lists
 * carry state from one doImport call to the next and on to report generation.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.util.concurrent.Uninterruptibles;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfParseCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class ReqIfExecuteImportCommand extends RRSHttpCommandBase{
	final private static PerfLog.Logger logger = PerfLog.getLogger(ReqIfExecuteImportCommand.class);
	
	
	private final ReqIFImportConfiguration config;
	/**
	 * Holds the most recent import command; doImport replaces it on each call, and the report and
	 * final status are read from it afterwards.
	 */
	private ReqIfImportArtifactsCommand importArtifactsCmd;
	private final String componentUri;
	String generatedDefinitionUrl  = null;
	ReqIFDefinition generatedDefinition = null;
	/**
	 * Content and view definitions collected from every earlier import command in a multi-file
	 * run, handed to the last command in doImport.
	 */
	List<ContentConfiguration> existingContentInDef = new ArrayList<ContentConfiguration>();
	List<ReqIFViewDefinition> existingViewsInDef = new ArrayList<ReqIFViewDefinition>();
	
	public ReqIfExecuteImportCommand(InternalHttpExecutionContext context, ReqIFImportConfiguration config) {
		super(context);
		// When a target project is configured but the request has no owning context, a header
		// naming that project is added to the request.
		if (config.getImportToProject() != null) {
			ProjectContext proj = new ProjectContext(context.getRequest());
			if (proj.getOwningContext() == null) {
				context.getRequest().addHeader("net.galbenia.jfs.owning-context", config.getImportToProject());
			}
		}
		this.config = config;
		// Computed after the header is added, so the request it reads already carries the
		// configured project.
		this.componentUri = determineComponentUri(context);
	}

	@Override
	protected void execute() throws Exception {
		
		// The import runs on the ReqIF scheduler rather than the calling thread; the semaphore
		// keyed by componentUri is held for the whole import and released in finally so a failing
		// import does not leave it taken.
		Future<?> future = ReqIFScheduler.INSTANCE.schedule(new Runnable() {

			@Override
			public void run() {
				ReqIFScheduler.INSTANCE.acquireReqIFOperationSemaphore(componentUri);

				try {
					// Sets the locale from the request on the worker thread before any status or
					// report messages are built.
					RRSNLS.setCurrentLocaleFromRequest(getContext().getRequest());
					performImport();
				} finally {
					ReqIFScheduler.INSTANCE.releaseReqIFOperationSemaphore(componentUri);
				}
			}

		});
		
		// Block until the scheduled import has finished.
		Uninterruptibles.getUninterruptibly(future);
	}
	
	/**
	 * Parses one package stream with a ReqIfParseCommand run through the command runner and
	 * appends the result to reqIfPackageList. Returns false after publishing a fatal status when
	 * parsing yields no package, so callers stop the whole import at the first unparseable entry.
	 */
	private boolean processReqIfPackageDefinition(ICommandRunnerService runner, InputStream stream, List<ReqIfPackage> reqIfPackageList,  String name, long size, PerfLog perf) throws Exception	{
		if (perf.isEnabled()) {
			perf.log("processZipEntry(%s, \"%s\", %d->%db)",stream.hashCode(), name,stream.available(), size);
		}
		ReqIfParseCommand command = ReqIfParseCommand.create(getContext(), stream);
		command.setCommandStatusListener(getCommandStatusListener());
		
		runner.runCommand(command);
		ReqIfPackage currentReqIfPackage = command.getReqIFModel();

		if(currentReqIfPackage == null) {
			failImportWithFatalError(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExecuteImportCommand_4, config.getReqifPackageURI()));
			return false;
		}
		
		reqIfPackageList.add(currentReqIfPackage);
		return true;
	}
	
	/**
	 * Any exception escaping the steps below is caught at the end, logged and published as a fatal
	 * completion, so this method never throws to the scheduled runnable.
	 */
	private void performImport(){
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "performImport");
		try {
			publishRunningStatus(1, RRSCommandStatus.Running.getI8NName());
			
			perf.log("Commencing ReqIf Import");
			
			// retrieve the package 
			String reqifPackageuri = null;
			
			// A package URI containing the ReqIF packages service name is rejected: a fatal status
			// is published and a bad-request exception is thrown into the catch at the end of this
			// method.
			if (config.getReqifPackageURI()!=null && config.getReqifPackageURI().contains(Service.ReqIfPackages.getName())){
				failImportWithFatalError(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExecuteImportCommand_0);
				throw RRSException.newBadRequestException(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExecuteImportCommand_0);
			}
			String reqifPackageUri = config.getReqifPackageURI();
			String reqifPackageStorageUri = ReqIfImportUtilities.convertReqifPackageDescriptorUriToStorageValue(reqifPackageUri);
			
			IServiceInfoRegistry serviceInfoReg = Activator.getInstance().getService(IServiceInfoRegistry.class);
			IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(reqifPackageStorageUri);
			// When the descriptor URI maps to a resource, the descriptor model is fetched and
			// supplies the URI of the actual package content; a storage error here ends the import
			// with a fatal status carrying the error code.
			if (resourceMapping != null) {
				try {
					IServiceResponse response = IStorageService.RETRIEVE.create(getContext().getOauthStorageParams().setURI(resourceMapping)).execute();
					Model model = (Model) response.getAdapter(Model.class);
					
					ReqIFPackageDescriptor descriptor = ReqIFPackageDescriptor.initializeFromModel(model);
					reqifPackageuri = descriptor.getReqIFPackageContentUri();		
				}
				catch (RRSException e) {
					logger.error(NLS.bind("Error getting ReqIF package metadata: {0}; status returned: {1}", config.getReqifPackageURI(), e.getErrorCode()), e); //$NON-NLS-1$
					failImportWithFatalError(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExecuteImportCommand_1,config.getReqifPackageURI(),e.getErrorCode()));
					return;
				}
			}
			
			perf.log("Retrieving package xml/zip");
			resourceMapping = serviceInfoReg.getResourceMapping(reqifPackageuri);
			// If the content URI cannot be mapped, a fatal status is published and the method
			// returns.
			if (resourceMapping == null) {
				String noMappingMsg = NLS.bind("No resource mapping for ReqIF package content: {0}", config.getReqifPackageURI()); //$NON-NLS-1$
				logger.error(noMappingMsg);
				failImportWithFatalError(NLS.bind(((ServerMessages)(Object)RRSNLS.getNLS(ServerMessages.class)).Command_Error, noMappingMsg));
				return;
			}
			List<ReqIfPackage> reqIfPackageList = new ArrayList<ReqIfPackage>();
			ICommandRunnerService runner = Activator.getInstance().getService(ICommandRunnerService.class);
			String contentType = null;
			String name = null;
			// Both name and cb are kept outside the try so the catch blocks can log which entry
			// was being parsed; -1 means no entry was reached yet.
			long cb = -1;
			try {
				IServiceResponse response = IStorageService.RETRIEVE.create(getContext().getOauthStorageParams().setURI(resourceMapping)).execute();
				contentType = response.getContentType();
				InputStream stream = (InputStream) response.getAdapter(InputStream.class);
				if (perf.isEnabled()) {
					perf.log("GET %s returned %s stream=%d[%d]", reqifPackageuri, contentType, stream.hashCode(), stream.available());
				}
				// A zip response may hold several package entries, each parsed in turn; any other
				// content type is read as a single gzip-compressed package.
				if (HttpContentTypes.ApplicationZip.matches(contentType)) {
					ReqIfZipUtil.UnzipReqIfPackages unz = new ReqIfZipUtil.UnzipReqIfPackages(stream);
					try {
						ZipUtils.Unzipper.EntryAndStream entry;
						while( (entry=unz.findNextWithStream(false)) != null ) {
							// The assignments inside the call update name and cb for each entry,
							// so a later failure logs the last entry's name and size.
							if (!processReqIfPackageDefinition(runner, entry.stream, reqIfPackageList, name=entry.getName(), cb=entry.getSize(), perf)) {
								return;
							}
						}
					} finally {
						unz.close();
					}
				} else {
					GZIPInputStream gzipStream = new GZIPInputStream(stream);
					name="gzip";
					// -2 marks the gzip path in the log output, since no entry size is known
					// there.
					cb=-2;
					if (!processReqIfPackageDefinition(runner, gzipStream, reqIfPackageList, name, cb, perf)) {
						return;
					}
				}
			} catch (RRSException e) {
				perf.logError(logger, e, "Parsing %s stream's %s cb=%d for ReqIF packages", contentType, name, cb);
				failImportWithFatalError(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfExecuteImportCommand_3,reqifPackageuri, e.getErrorCode()));
				return;
			} catch (Exception e) {
				perf.logError(logger, e, "Parsing %s stream's %s cb=%d for ReqIF packages", contentType, name, cb);
				throw e;
			}
			
			if (reqIfPackageList.isEmpty()) {
				perf.logError(logger,  "performImport %s failed to find any package definitions", contentType);
			} else {
				perf.log("Done zip streams, found %d package definitions", reqIfPackageList.size());
			}
			
			publishRunningStatus(1, RRSCommandStatus.Running.getI8NName());
			ReqIfPackage reqIFModel = null;
			boolean fatalError = false;
			String generatedReportUri = null;
			// Three cases: a single package is imported directly; a migration imports each package
			// separately; otherwise all packages are merged into one and imported once.
			if (reqIfPackageList.size() == 1)
			{
				perf.log("ReqIf Package processing/parsing complete, Executing ReqIf import command");
				reqIFModel = reqIfPackageList.get(0);
				fatalError = doImport(reqIFModel, resourceMapping, runner, perf);
				generatedReportUri = generateReport(importArtifactsCmd);
		
			}
			else if (config.isMigrationConfiguration())
			{
				int importNumber = 1;
				int totalImportFiles = reqIfPackageList.size();
			
				perf.log("ReqIf Package processing/parsing complete, Executing ReqIf import command");
			
				List<RDMStatus> fileStatuses = new ArrayList<RDMStatus>();
				for(ReqIfPackage currentPackage : reqIfPackageList)
				{
					reqIFModel = currentPackage;
					// Each call passes its 1-based position and the total, which doImport uses to
					// give the last file the definitions gathered from the earlier ones.
					fatalError = doImport(reqIFModel, resourceMapping, runner, perf,importNumber,totalImportFiles);
					fileStatuses.add(importArtifactsCmd.getRDMStatus());
					//The generated Definition from the first uploaded file will be reused in the others.
					if(importNumber == 1)
					{
						// The first file's generated definition is kept and passed to the report
						// so every file's report section uses it.
						generatedDefinition = importArtifactsCmd.getGeneratedReqIFDefinition();
					}
					importNumber++;
					
					// The loop stops after the first fatal import; statuses collected up to that
					// point still go into the report.
					if (fatalError) {
						break;
					}
				}
				
				// One status per imported file is passed, so the report holds a section for each.
				generatedReportUri = generateReport(importArtifactsCmd, fileStatuses,generatedDefinition);
			}else
			{
				reqIFModel = ReqIfPackage.mergeReqIfPackages(reqIfPackageList);
				perf.log("ReqIf Package processing/parsing complete, Executing ReqIf import command");
				fatalError = doImport(reqIFModel, resourceMapping, runner, perf);
				generatedReportUri = generateReport(importArtifactsCmd);
			}
			reqIfPackageList = null;

			perf.log("ReqIf import command complete");
					
			
			// Completion is published only when a report was persisted; the report URI becomes the
			// result location.
			if(generatedReportUri != null)
			{
				boolean completedWithErrors = false;
				// Only the last import command's status is checked for errors.
				RDMStatus rdmStatus = importArtifactsCmd.getRDMStatus();
				if (rdmStatus != null)
				{
					if(rdmStatus.getSeverity() == IStatus.ERROR)
					{
						completedWithErrors = true;
					}
				}
				
				Model statusModel = RRMReqIF.initialiseRRMModel();
				Resource rootResource = statusModel.createResource();	
				String taskCompletionStatus = "OK";
				// A fatal error takes precedence over errors in the status: fatal gives
				// FATAL_ERROR, an ERROR severity alone gives ERROR, and anything else stays OK.
				if(fatalError || completedWithErrors)
				{
					if(fatalError)
					{
						taskCompletionStatus = "FATAL_ERROR";
					}else
					{
						taskCompletionStatus = "ERROR";
					}
				}
				String msg = ((ServerMessages)(Object)RRSNLS.getNLS(ServerMessages.class)).Completed;
				
				rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(msg));
				rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral(taskCompletionStatus));
				publishCompletion("100",msg ,generatedReportUri, statusModel); //$NON-NLS-1$
			}
			reqIFModel.profilingDump();
			perf.endTiming("ReqIf Import complete"); //$NON-NLS-1$
		} catch (Exception e) {
			perf.endTiming(logger, e);
			logger.error(NLS.bind(((ServerMessages)(Object)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()),e);
			failImportWithFatalError(NLS.bind(((ServerMessages)(Object)RRSNLS.getNLS(ServerMessages.class)).Command_Error, e.getLocalizedMessage()));
			return;
		}
	}
	
	/**
	 * Single-file form: importing as file 1 of 1 means the accumulated definitions are never
	 * handed over.
	 */
	private boolean doImport(ReqIfPackage reqIFModel,
			IRRSResourceMapping resourceMapping, ICommandRunnerService runner,
			PerfLog perf) {
		return doImport(reqIFModel, resourceMapping, runner, perf, 1, 1);
	}
	/**
	 * Runs one ReqIfImportArtifactsCommand and returns true when it failed fatally. Before
	 * replacing importArtifactsCmd, the previous command's existing content and views are added to
	 * the shared lists. With three files, call 2 adds command 1's lists, call 3 adds command 2's,
	 * and since 3 == 3 and 3 > 1 command 3 receives both.
	 */
	private boolean doImport(ReqIfPackage reqIFModel,
			IRRSResourceMapping resourceMapping, ICommandRunnerService runner,
			PerfLog perf, int importNumber, int totalImportFiles) {
		
		
		boolean fatalError = false;
		if (importArtifactsCmd != null) {
			existingContentInDef.addAll(importArtifactsCmd.existingContentInDef);
			existingViewsInDef.addAll(importArtifactsCmd.existingViewsInDef);
		}
		
		importArtifactsCmd =  ReqIfImportArtifactsCommand.create(getContext(), reqIFModel, config, resourceMapping);
		importArtifactsCmd.setImportNumber(importNumber);
		importArtifactsCmd.setTotalFilesNumber(totalImportFiles);
		if (importNumber == totalImportFiles && totalImportFiles > 1) { //set the existing definitions for the last file import to be used by migration
			importArtifactsCmd.existingContentInDef=existingContentInDef;
			importArtifactsCmd.existingViewsInDef=existingViewsInDef;
		}
		perf.log("Command created");
		importArtifactsCmd.setCommandStatusListener(getCommandStatusListener());
		try {
			runner.runCommand(importArtifactsCmd);
		}catch(ReqIfFailedException e)
		{
			fatalError = true;
		}catch(OutOfMemoryError e) {
			throw (OutOfMemoryError) perf.endTiming(logger, e);
		}catch(Throwable e) {
			perf.logError(logger, e, "Unexpected error during ReqIF Import");
			fatalError = true;
		}
		return fatalError;
	}
	
	/**
	 * Publishes a 100 percent completion whose status model records the message as the phase and
	 * FATAL_ERROR as the status, with the command's tracking resource URL as the result location.
	 */
	private void failImportWithFatalError(String errorMsg)
	{
		Model statusModel = RRMReqIF.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();	
		String taskCompletionStatus = "FATAL_ERROR";
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(errorMsg));
		rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral(taskCompletionStatus));
		publishCompletion("100",errorMsg ,getCommandStatusListener().getTrackingResource().getRRSFrontingResourceUrl(), statusModel); //$NON-NLS-1$
		return;	
	}

	
	/**
	 * Single-status form: passing an empty list makes the other overload report on the command's
	 * own status and generated definition.
	 */
	private String generateReport(ReqIfImportArtifactsCommand importArtifactsCmd)
			throws UnsupportedEncodingException {
		return generateReport(importArtifactsCmd, new ArrayList<RDMStatus>(),null);
	}
	
	/**
	 * Builds one report section for each non-null status and concatenates them, persists the
	 * result and records the report and generated definition URIs in the package metadata. A
	 * failure while generating a section or updating metadata is only logged, so the report URI is
	 * still returned.
	 */
	private String generateReport(ReqIfImportArtifactsCommand importArtifactsCmd,List<RDMStatus> rdms, ReqIFDefinition definition)
			throws UnsupportedEncodingException {
		String generatedReportUri = null;
		String report = "";
		// With no statuses given, the status of the passed command is reported on.
		if (rdms.isEmpty())  //no statuses given: report on the last command's status
			rdms.add(importArtifactsCmd.getRDMStatus());
		
		for(RDMStatus rdm: rdms)
		{
			if (rdm != null) {
				String currentReport =null;
				RDMStatus rdmStatus = rdm;
				ReqIFReportGenerator generator = new ReqIFReportGenerator();
				try {
					String definitionTitle = null;
					boolean isMigration=false;
					ReqIFDefinition generatedReqIFDefinition;
					// A passed definition, as in migrations, overrides the one generated by the
					// passed command.
					generatedReqIFDefinition = definition==null?importArtifactsCmd.getGeneratedReqIFDefinition():definition;
					if(generatedReqIFDefinition != null)
					{
						definitionTitle = generatedReqIFDefinition.getTitle();
						if (definitionTitle != null)
						{
							// The title is cut at its first opening parenthesis and trimmed, so
							// "Spec (import 2)" becomes "Spec".
							int index = definitionTitle.indexOf('(');
							if (index != -1)
							{
								definitionTitle = definitionTitle.substring(0,index).trim();
							}
						}
						isMigration = generatedReqIFDefinition.isMigration();
					}
					currentReport = generator.generate(rdmStatus,
							config.getReqifPackageURI(),definitionTitle, false,
							isMigration);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
				//append each to the report
				report = new StringBuilder(report).append(currentReport).toString();
			}
		}
		// generate the report
		if(report != null) {
			generatedReportUri = CommonIO.persistReport(getContext(),report);
		}
		
		// update package metadata with generated report's uri and the generatedDefinition Uri
		if (generatedReportUri != null) {
			try {
			updatePackageWithReportAndDefinitionUris(generatedReportUri,importArtifactsCmd.getGeneratedReqifDefinitionUri());
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return generatedReportUri;
	}
	
	/**
	 * Writes the report URI and the generated definition URI into the metadata of the package
	 * named in the configuration.
	 */
	private void updatePackageWithReportAndDefinitionUris(String reportUri,String generatedReqifDefinitionUri) throws IOException, RRSException, Exception,
			UnsupportedEncodingException {
		
		String packageMetadata = config.getReqifPackageURI();
		CommonIO.updatePackageWithReportUri(getContext(),packageMetadata, reportUri, generatedReqifDefinitionUri);
	}

	/**
	 * Accepts only multipart form or RDF/XML request bodies; any other Content-Type gives a
	 * validation error naming the type received and the RDF/XML type.
	 */
	@Override
	protected void validate() throws Exception {
		String contentType = null;
		contentType = getContext().getRequest().getFirstHeader("Content-Type").getValue();
		if(!HttpContentTypes.WWWMultipartForm.matches(contentType) && !HttpContentTypes.RdfXml.matches(contentType)) {
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS.bind(
							((ServerMessages)(Object)RRSNLS.getNLS(ServerMessages.class)).ProjectTemplatePutRequest_1,
							contentType, HttpContentTypes.RdfXml.getMimeType())
							));
		}
	}
	
	/**
	 * Builds the command from the context and configuration alone.
	 */
	public static IRRSServiceCommand create(InternalHttpExecutionContext context,IInternalDomainService domainService, ReqIFImportConfiguration config) {
		return new ReqIfExecuteImportCommand(context,config);
	}
	
	/**
	 * Publishes a Running status with the given percent and a status model holding the phase
	 * message; performImport sends it at 1 percent before and after reading the packages.
	 */
	private void publishRunningStatus(int percent, String phaseMessage)
	{
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();	
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(phaseMessage));
		publishStatus(RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel);
		return;
	}

	@Override
	public Service getServiceInfo() {
		return Service.ReqIf;
	}

	
}
