/*
 * Runs a stored import in two stages and then publishes where its report lives. validate()
 * requires the importedDataSet parameter and the owning-context header. execute() builds a new
 * ImportContext and places it in the shared context under "ImportContext". It then runs
 * TypeSystemVerificationTask and, only if that task reports success, RequirementCreationTask, both
 * through ICommandRunnerService. The requirement task's report is stored as an RDF/XML resource,
 * and its fronting URL is published as the completion. The imported data set is deleted in a
 * finally block on every path.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.importer.ImportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class ImportExecutorCommand extends RRSHttpCommandBase 
{
	private static final Log log = LogFactory.getLog(ImportExecutorCommand.class);
	public static final String STATUS_START_MESSAGE = "ImportExecutor started.";
	public static final String STATUS_DONE_MESSAGE = "ImportExecutor completed.";
	
	private String importedDataSetLocation;
	/**
	 * A copy of the request's parameter map, from names to value arrays, taken once in the
	 * constructor.
	 */
	private final Map<String, String[]>  httpRequestParams;

	public ImportExecutorCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService  domainService) 
	{
	    super(context, domainService);
	    httpRequestParams = new HashMap<String, String[]>();
	    httpRequestParams.putAll((Map)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map"));
	}

	/**
	 * Performs a series of checks to verify the validity of the inputs provided.
	 */
	protected void validate() throws Exception 
	{
		// The ImportedDataSet URL is the only required parameter
		if (httpRequestParams.get("importedDataSet") == null)
			throw RRSException.newBadRequestException(NLS.bind(ImportServiceMessages.Missing_Parameter, "importedDataSet")); //$NON-NLS-1$
		
		// Only the first value is used if the parameter is repeated.
		importedDataSetLocation = httpRequestParams.get("importedDataSet")[0];
		
		Header resourceContext = httpContext.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
		if(resourceContext == null)
			throw RRSException.newBadRequestException(ImportServiceMessages.Missing_ResourceContext);
	}

	protected void execute() throws Exception 
	{	
	    // Progress starts at 0 before any work, so listeners see the start even if the command
	    // later fails.
	    publishStatus(STATUS_START_MESSAGE, 0);
	    try {
	        
    		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
    		
    		ImportContext importContext = new ImportContext();
    		importContext.setImportedDataSetLocation(importedDataSetLocation);
    		Calendar calendar = Calendar.getInstance();
    		calendar.setTime(new Date());
    		// The current time is stored as an XSD dateTime string, next to the current user, in
    		// the context built for this run.
    		XSDDateTime dateTime = new XSDDateTime(calendar);
    		importContext.setCurrentXsdDateTime(dateTime.toString());
    		String currentUser = context.getService(IProjectAreaService.class).getCurrentUser(httpContext);
    		importContext.setCurrentUser(currentUser);
    		
    		// IMPORTANT: Verify / Create Type Systems for Import
    		context.putObject("ImportContext", importContext);
    		TypeSystemVerificationTask typeSystemCreationTask = new TypeSystemVerificationTask(httpContext, domainService);
    		
    		@SuppressWarnings("unchecked")
            IRRSCommandResult typeSystemStatus = commandRunner.runCommand(typeSystemCreationTask);
    		// A type-system task that does not reach Complete aborts the whole import with a
    		// command error. Requirement creation never starts.
    		if (RRSCommandStatus.Complete != typeSystemStatus.getCommandStatus()) {
    			log.error("Command failed to complete.");
    			throw RRSException.newCommandErrorException(NLS.bind(ServerMessages.Command_Error, this.getClass().getName()));
    		}
    		
    		// If the task completes but reports no success, nothing else runs and no completion is
    		// published. Only the cleanup in finally happens.
    		if (typeSystemCreationTask.isSuccess()) {
	    		// Create the requirements from the imported data set
	    		RequirementCreationTask requirementCreationTask = new RequirementCreationTask(httpContext, domainService);
	    		// Passing this command's listener lets the requirement task's progress reach the
	    		// same status channel.
	    		requirementCreationTask.setCommandStatusListener(getCommandStatusListener());
                @SuppressWarnings("unchecked")
                IRRSCommandResult requirementStatus = commandRunner.runCommand(requirementCreationTask);
	    		// Unlike the type-system stage, a requirement task that does not complete is only
	    		// logged. Its report is still stored and published.
	    		if (RRSCommandStatus.Complete != requirementStatus.getCommandStatus()) {
	    			log.error("Command failed to complete.");
	    		}
	    		
	    		RequirementCreationTask.ImportReport importReport = requirementCreationTask.getImportReport();	    		            
    	        IServiceInfoRegistry serviceInfoReg = httpContext.getService(IServiceInfoRegistry.class);
    	        IRRSResourceMapping storageAreaMapping = serviceInfoReg.getServiceMapping(RRCConstants.Service.TaskTracker.name());
    	        // The report literal is stored as UTF-8 RDF/XML in the TaskTracker storage area.
    	        HttpResponse httpResponse = this.httpContext.getJFSServices(domainService).createResource(storageAreaMapping, null, HttpContentTypes.RdfXml.getMimeType(), importReport.reportLiteral.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
    	        String taskResultLocation = httpResponse.getFirstHeader("Location").getValue();
    	        // The storage Location is mapped back to a fronting URL, which is the address the
    	        // completion publishes.
    	        IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(taskResultLocation);
                publishCompletion(STATUS_DONE_MESSAGE, resourceMapping.getRRSFrontingResourceUrl());
    		}
	    } finally {
	        // Runs on success and on failure, so the uploaded data set does not outlive the
	        // import.
	        removeTemporaryFiles(importedDataSetLocation);
	    }
	}
	
	/**
	 * Any failure during deletion is logged and swallowed, so cleanup errors never hide the
	 * import's own result or exception.
	 */
	private void removeTemporaryFiles(String resourceUri) {
	    try {	        
	        IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
	        IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUri);
	        httpContext.getJFSServices(domainService).deleteResource(resourceMapping, false);
	    } catch (Exception e) {
	        log.error("Error removing Import Metadata", e);
	    }
	}
}
