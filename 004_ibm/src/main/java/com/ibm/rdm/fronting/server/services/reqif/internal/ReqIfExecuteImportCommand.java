/*
 * Runs a ReqIF import request as a background command and reports its progress and outcome. The
 * constructor marks the request with an owning project context. validate() checks the content
 * type. execute() hands the work to the shared ReqIFScheduler and blocks until it finishes. The
 * scheduled task waits for the per-component operation semaphore, parses and filters the ReqIF
 * packages, and runs one ReqIfImportArtifactsCommand per package. It then builds a report, stores
 * it, links it to the package and publishes a completion status model. Per-package state is
 * carried in fields between calls: the latest artifacts command, the definition from the first
 * package, and the content and view lists collected from earlier packages.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.base.Optional;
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
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ContentConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFViewDefinition;
import com.ibm.rdm.fronting.server.concurrent.JazzContext;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateProgress;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIfFailedException;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.mapping.ReqIFTypeMappingManager;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.reqif.model.IReqIFDefinitionHandle;
import com.ibm.rdm.service.reqif.model.IReqIFPackageDescriptor;
import com.ibm.rdm.service.reqif.provider.IReqIFPackageDescriptorService;
import com.ibm.rdm.service.reqif.provider.IReqIFReportService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.eclipse.osgi.util.NLS;

/**
 * A new instance is made per request through create(), and its fields hold state for that one
 * import run.
 */
public class ReqIfExecuteImportCommand extends RRSHttpCommandBase
{
    private final static PerfLog.Logger logger = PerfLog.getLogger( ReqIfExecuteImportCommand.class );
    /**
     * The request's import settings: target project, mapping context URI, package and attribute
     * filters, and the package URI that the report is attached to.
     */
    private final ReqIFImportConfiguration config;
    /**
     * Replaced on every doImport call. After a multi-package loop it points at the last package's
     * command, which later status and report reads use.
     */
    private ReqIfImportArtifactsCommand importArtifactsCmd;
    /**
     * Key for the scheduler semaphore. It is computed once in the constructor, so imports into the
     * same component run one at a time.
     */
    private final String componentUri;

    String generatedDefinitionUrl = null;
    /**
     * Set only in the multi-package path, from the first package's command, and passed to
     * generateReport so every file's report uses the same definition title.
     */
    ReqIFDefinition generatedDefinition = null;
    /**
     * Gathers the content configurations of each earlier package's command; doImport hands this
     * list to the last package of a multi-package import.
     */
    List<ContentConfiguration> existingContentInDef = new ArrayList<>();
    List<ReqIFViewDefinition> existingViewsInDef = new ArrayList<>();

    /**
     * Stays null unless the configuration has a context URI; doImport checks it before passing a
     * mapping plan to each artifacts command.
     */
    ReqIFTypeMappingManager mappingManager = null;

    /**
     * Runs before validate and execute. Setting the header here lets the dispatcher see the owning
     * context before the command is scheduled.
     */
    public ReqIfExecuteImportCommand( InternalHttpExecutionContext context, ReqIFImportConfiguration config )
    {
        super( context );

        // Indicate to the command dispatcher that this task must run within an owning context
        if( config.getImportToProject() != null )
        {
            ProjectContext proj = new ProjectContext( context.getRequest() );

            // An owning context already present on the request is kept. The header is only added
            // when none exists, and its value is the target project from the configuration.
            if( proj.getOwningContext() == null )
            {
                context.getRequest().addHeader( "net.galbenia.jfs.owning-context", config.getImportToProject() );
            }
        }

        this.config = config;
        // Runs after config is assigned and uses the request context to pick the component whose
        // semaphore serialises imports.
        componentUri = determineComponentUri( context );
    }

    /**
     * Blocks the calling thread until the scheduled runnable ends. Exceptions inside the runnable
     * are caught and logged there, so status publishing, not this method, reports most failures.
     */
    @Override
    protected void execute() throws Exception
    {
        // First check to see whether an operation is currently in progress. If
        // so wait for it to complete before running another import
        Future< ? > future = ReqIFScheduler.INSTANCE.schedule( new Runnable() {

            @Override
            public void run()
            {
                boolean acquired = false;
                int retryAcquireAttempts = 0;

                try
                {
                    // The worker thread does not inherit the request's locale. Setting it here
                    // makes the progress and error messages below use the caller's language.
                    RRSNLS.setCurrentLocaleFromRequest( getContext().getRequest() );

                    // Only attempt to acquire the semaphore a limited number of
                    // times
                    while( !acquired && retryAcquireAttempts < ReqIFScheduler.MAX_ACQUIRE_ATTEMPTS )
                    {
                        // On success performImport runs once and the loop ends because acquired is
                        // now true. The semaphore stays held until the finally block.
                        acquired = ReqIFScheduler.INSTANCE.acquireReqIFOperationSemaphore( componentUri, true );

                        if( acquired )
                            performImport();

                        // Sleep and then retry
                        else
                        {
                            ++retryAcquireAttempts;
                            String owningUser = "'" + ReqIFScheduler.INSTANCE.getCurrentSemaphoreOwner() + "'";
                            String operationType = ReqIFScheduler.INSTANCE.getCurrentOperationName();

                            // Sent as a warning so clients can show progress of the wait. For
                            // example, the second failed attempt with a limit of 3 gives
                            // "RETRYING:2,3".
                            String retryMessage = "RETRYING:" + retryAcquireAttempts + "," + ReqIFScheduler.MAX_ACQUIRE_ATTEMPTS;
                            // Published with Queued state at 0 percent, naming the operation that
                            // currently holds the semaphore and its owner.
                            publishRunningStatus( 0, NLS.bind( ( ( ReqIFServiceMessages ) RRSNLS.getNLS( ReqIFServiceMessages.class ) ).ReqIFScheduler_WaitingForOperationToComplete, operationType, owningUser ), retryMessage );

                            // If the sleep is interrupted, the exception goes to the catch below
                            // and no retry-timeout status is published.
                            Thread.sleep( ReqIFScheduler.THREAD_SLEEP_INTERVAL );
                        }
                    }

                    // Reached only after every allowed attempt failed; a completed import leaves
                    // acquired true.
                    if( !acquired )
                        publishRetryTimeout( ( ( ReqIFServiceMessages ) RRSNLS.getNLS( ReqIFServiceMessages.class ) ).ReqIFScheduler_OperationWaitTimedOut );
                }
                catch( Exception ex )
                {
                    logger.error( ex.getMessage(), ex );
                }
                finally
                {
                    // Releasing only when this task acquired the semaphore means a timed-out wait
                    // never releases another operation's hold.
                    if( acquired )
                        ReqIFScheduler.INSTANCE.releaseReqIFOperationSemaphore( componentUri );
                }
            }
        } );

        // Wait uninterruptably for the import operation to complete
        Uninterruptibles.getUninterruptibly( future );
    }

    /**
     * Runs with the semaphore held. It parses packages, applies mapping and filters, imports each
     * package, then publishes a completion model whose status is OK, ERROR or FATAL_ERROR. Any
     * exception is turned into a fatal completion.
     */
    private void performImport()
    {
        PerfLog perf = PerfLog.getInstanceForLogger( logger, "performImport" );

        // Each per-package artifacts command is run through this service.
        ICommandRunnerService runner = ( ICommandRunnerService ) Activator.getInstance().getService( ICommandRunnerService.class );

        try
        {
            perf.log( "Commencing ReqIf Import" );
            this.publishRunningStatus( 1, RRSCommandStatus.Running.getI8NName() );

            // Parsing and post-processing must come before mapping and filtering, because those
            // work on the parsed package list.
            ReqIfPackageManager packageManager = new ReqIfPackageManager( context, config );
            packageManager.parseReqIFPackages();
            packageManager.performPackagePostProcessing();



            //Figure out the context and set the mapping Manager
            if( config.hasContextURI() )
            {
                mappingManager = new ReqIFTypeMappingManager( context, config.getContextURI() );
                mappingManager.runMapping( packageManager );
            }

            // Apply any filters to the Packages
            if( config.getPackageFilterSet() != null )
                packageManager.processPackageFilters( config.getPackageFilterSet() );

            // Apply any requested attribute filters
            if( config.getAttributeFilterSet() != null )
                packageManager.processAttributeFilters( config.getAttributeFilterSet() );

            List<ReqIfPackage> reqIfPackageList = packageManager.getReqIfPackageList();
            IRRSResourceMapping resourceMapping = packageManager.getResourceMapping();

            ReqIfPackage reqIFModel = null;
            boolean fatalError = false;

            String generatedReportUri = null;

            // Any count other than exactly one takes the numbered loop, which collects one status
            // per file. A single package takes the simpler path below.
            if( reqIfPackageList.size() != 1 )
            {
                int importNumber = 1;
                int totalImportFiles = reqIfPackageList.size();

                perf.log( "ReqIf Package processing/parsing complete, Executing ReqIf import command" );

                List<RDMStatus> fileStatuses = new ArrayList<RDMStatus>();

                // Each package is numbered against the total. For example, three packages run as
                // imports 1/3, 2/3 and 3/3, and the last one receives the collected content and
                // views.
                for( ReqIfPackage currentPackage : reqIfPackageList )
                {
                    reqIFModel = currentPackage;
                    fatalError = doImport( reqIFModel, resourceMapping, runner, perf, importNumber, totalImportFiles );
                    // doImport has just replaced importArtifactsCmd, so this is the current
                    // package's status. It is tagged with the zip file name so the report can tell
                    // the files apart.
                    RDMStatus status = importArtifactsCmd.getRDMStatus();
                    status.setProperty( "title", currentPackage.getZipFileName() );
                    fileStatuses.add( status );

                    if( importNumber == 1 )
                    {
                        generatedDefinition = importArtifactsCmd.getGeneratedReqIFDefinition();
                    }

                    ++importNumber;

                    // A fatal error stops the remaining packages, but the statuses gathered so far
                    // are still reported below.
                    if( fatalError )
                        break;
                }
                generatedReportUri = generateReport( importArtifactsCmd, fileStatuses, generatedDefinition );
            }
            else
            {
                perf.log( "ReqIf Package processing/parsing complete, Executing ReqIf import command" );
                reqIFModel = reqIfPackageList.get( 0 );
                fatalError = doImport( reqIFModel, resourceMapping, runner, perf );
                // Passes no status list, so generateReport uses the command's own status and
                // generated definition.
                generatedReportUri = generateReport( importArtifactsCmd );
            }

            reqIfPackageList = null;
            perf.log( "ReqIf import command complete" );
            // When no report URI is produced, no completion is published from here.
            if( generatedReportUri != null )
            {
                boolean completedWithErrors = false;
                // In the multi-package path this is the last command run, so only its severity
                // decides the ERROR state.
                RDMStatus rdmStatus = importArtifactsCmd.getRDMStatus();
                if( rdmStatus != null )
                {
                    if( rdmStatus.getSeverity() == org.eclipse.core.runtime.Status.ERROR )
                    {
                        completedWithErrors = true;
                    }
                }

                Model statusModel = RRMReqIF.initialiseRRMModel();
                Resource rootResource = statusModel.createResource();
                String taskCompletionStatus = "OK"; //$NON-NLS-1$
                // FATAL_ERROR takes precedence over ERROR. For example, a fatal break after an
                // error-level status still gives FATAL_ERROR; with neither, the status stays OK.
                if( fatalError || completedWithErrors )
                {
                    if( fatalError )
                        taskCompletionStatus = "FATAL_ERROR"; //$NON-NLS-1$
                    else
                        taskCompletionStatus = "ERROR"; //$NON-NLS-1$
                }
                String msg = ( ( ServerMessages ) RRSNLS.getNLS( ServerMessages.class ) ).Completed;
                rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( msg ) );
                rootResource.addProperty( ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral( taskCompletionStatus ) );

                // Completion is published at 100 percent with the report URI as the result, so
                // clients can fetch the report from the status.
                publishCompletion( "100", msg, generatedReportUri, statusModel ); //$NON-NLS-1$
            }

            reqIFModel.profilingDump();


            perf.endTiming( "ReqIf Import complete" );
        }
        catch( Exception e )
        {
            perf.endTiming( logger, e );
            logger.error( NLS.bind( ( ( ServerMessages ) RRSNLS.getNLS( ServerMessages.class ) ).Command_Error, e.getLocalizedMessage() ), e );
            failImportWithFatalError( NLS.bind( ( ( ServerMessages ) RRSNLS.getNLS( ServerMessages.class ) ).Command_Error, e.getLocalizedMessage() ) );
        }
    }

    /**
     * A single-package import is treated as file 1 of 1, so the last-file hand-off in the full
     * overload does not happen.
     */
    private boolean doImport( ReqIfPackage reqIFModel, IRRSResourceMapping resourceMapping, ICommandRunnerService runner, PerfLog perf )
    {
        return doImport( reqIFModel, resourceMapping, runner, perf, 1, 1 );
    }

    /**
     * Returns true when the package import failed fatally. Other failures are only seen later
     * through the command's RDM status.
     */
    private boolean doImport( ReqIfPackage reqIFModel, IRRSResourceMapping resourceMapping, ICommandRunnerService runner, PerfLog perf, int importNumber, int totalImportFiles )
    {
        boolean fatalError = false;

        // Before the previous command is replaced, its content and view lists are added to this
        // command's lists. The first call has no previous command and adds nothing.
        if( this.importArtifactsCmd != null )
        {
            this.existingContentInDef.addAll( this.importArtifactsCmd.existingContentInDef );
            this.existingViewsInDef.addAll( this.importArtifactsCmd.existingViewsInDef );
        }

        // A fresh artifacts command is created for every package, bound to that package and the
        // shared resource mapping.
        importArtifactsCmd = ReqIfImportArtifactsCommand.create( getContext(), reqIFModel, config, resourceMapping );

        importArtifactsCmd.setImportNumber( importNumber );
        importArtifactsCmd.setTotalFilesNumber( totalImportFiles );
        if( this.mappingManager != null )
        {
            importArtifactsCmd.setMappingContext( this.mappingManager.getReqIFTypeMappingPlan() );
        }

        // The last of several imports gets the content and views collected from the earlier ones
        if( importNumber == totalImportFiles && totalImportFiles > 1 )
        {
            // With three files, import 3 gets lists holding what imports 1 and 2 collected,
            // because import 2's call added import 1's lists and this call added import 2's.
            importArtifactsCmd.existingContentInDef = this.existingContentInDef;
            importArtifactsCmd.existingViewsInDef = this.existingViewsInDef;
        }

        perf.log( "Command created" );

        // Shares this command's status listener, so progress from the artifacts command is
        // published against this command's tracking resource.
        importArtifactsCmd.setCommandStatusListener( this.getCommandStatusListener() );
        try
        {
            runner.runCommand( importArtifactsCmd );
        }
        catch( ReqIfFailedException e )
        {
            fatalError = true;
        }
        catch( OutOfMemoryError e )
        {
            // Rethrows the error returned by endTiming. It escapes performImport and the
            // runnable's Exception handler, but the runnable's finally still releases the
            // semaphore.
            throw ( OutOfMemoryError ) perf.endTiming( logger, e );
        }
        catch( Throwable e )
        {
            // Any other throwable is logged and flagged fatal, so the loop in performImport stops.
            perf.logError( logger, e, "Unexpected error during ReqIF Import" ); //$NON-NLS-1$
            fatalError = true;
        }
        return fatalError;
    }

    /**
     * There is no report in this case, so the tracking resource URL is published as the result,
     * with the error message as both phase and message.
     */
    private void failImportWithFatalError( String errorMsg )
    {
        Model statusModel = RRMReqIF.initialiseRRMModel();
        Resource rootResource = statusModel.createResource();
        String taskCompletionStatus = "FATAL_ERROR"; //$NON-NLS-1$
        rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( errorMsg ) );
        rootResource.addProperty( ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral( taskCompletionStatus ) );
        this.publishCompletion( "100", errorMsg, this.getCommandStatusListener().getTrackingResource().getRRSFrontingResourceUrl(), statusModel ); //$NON-NLS-1$
    }

    /**
     * Passing an empty list makes the full overload use this command's status, and a null
     * definition makes it use this command's generated definition.
     */
    private String generateReport( ReqIfImportArtifactsCommand importArtifactsCmd ) throws UnsupportedEncodingException
    {
        return generateReport( importArtifactsCmd, new ArrayList<RDMStatus>(), null );
    }

    /**
     * Builds one report section per non-null status and joins them into one string. It then stores
     * the report in the way the repository supports and returns its URI, or null if storing gave
     * none.
     */
    private String generateReport( ReqIfImportArtifactsCommand importArtifactsCmd, List<RDMStatus> rdms, ReqIFDefinition definition ) throws UnsupportedEncodingException
    {
        String generatedReportUri = null;
        String report = ""; //$NON-NLS-1$

        if( rdms.isEmpty() )
        {
            // The passed list is changed in place; it is only empty in the single-package call,
            // which passes a new list.
            rdms.add( importArtifactsCmd.getRDMStatus() );
        }

        for( RDMStatus rdm : rdms )
        {
            if( rdm != null )
            {
                String currentReport = null;
                ReqIFReportGenerator generator = new ReqIFReportGenerator();

                try
                {
                    String definitionTitle = null;
                    boolean isMigration = false;
                    // An explicit definition wins. Otherwise the definition comes from the command
                    // passed in.
                    ReqIFDefinition generatedReqIFDefinition = definition == null ? importArtifactsCmd.getGeneratedReqIFDefinition() : definition;
                    if( generatedReqIFDefinition != null )
                    {
                        definitionTitle = generatedReqIFDefinition.getTitle();
                        if( definitionTitle != null )
                        {
                            // Text from the first parenthesis on is removed. For example, "Import
                            // A (2)" becomes "Import A", and a title without '(' is kept whole.
                            int index = definitionTitle.indexOf( '(' );
                            if( index != -1 )
                                definitionTitle = definitionTitle.substring( 0, index ).trim();
                        }
                        isMigration = generatedReqIFDefinition.isMigration();
                    }

                    currentReport = generator.generate( rdm, config.getReqifPackageURI(), definitionTitle, false, isMigration );
                }
                catch( Exception e )
                {
                    logger.error( e.getMessage(), e );
                }
                report += currentReport;
            }
        }

        if( report != null )
        {
            // Repositories that support the newer storage store the report on the package
            // descriptor. Others store it through CommonIO and then update the package with the
            // report and definition URIs.
            if( RepositoryVersion.is06Aware() )
            {
                generatedReportUri = persistReportAndUpdatePackage06( report );
            }
            else
            {
                generatedReportUri = CommonIO.persistReport( this.getContext(), report );
                if( generatedReportUri != null )
                {
                    try
                    {
                        // A failure to update the package is only logged; the report URI is still
                        // returned so completion can be published.
                        updatePackageWithReportAndDefinitionUris( generatedReportUri, importArtifactsCmd.getGeneratedReqifDefinitionUri() );
                    }
                    catch( Exception e )
                    {
                        logger.error( e.getMessage(), e );
                    }
                }
            }
        }
        return generatedReportUri;
    }

    /**
     * The report content is created first in either case. Without a generated definition URL, the
     * report is stored through CommonIO and the descriptor is not updated.
     */
    private String persistReportAndUpdatePackage06( final String report )
    {
        String generatedReportUri = null;

        HashedContent content = createReportContent( this.getContext(), report );
        String reqifPackageURI = config.getReqifPackageURI();
        String definitionUrl = importArtifactsCmd.getGeneratedReqifDefinitionUri();
        if( Strings.isNullOrEmpty( definitionUrl ) )
        {
            generatedReportUri = CommonIO.persistReport( context, report );
        }
        else
        {
            generatedReportUri = updatePackageDescriptor( content, reqifPackageURI );
        }

        return generatedReportUri;
    }

    /**
     * The report is created in the project area taken from the request's project context.
     */
    private HashedContent createReportContent( final InternalHttpExecutionContext context, final String report )
    {
        IReqIFReportService reportService = ( IReqIFReportService ) ServiceManager.getService( this, IReqIFReportService.class );
        UUID uuid = ProjectAreaService.getProjectAreaHandleFromUri( context.getProjectContext() ).getItemId();
        return reportService.createReqIFReport( uuid, report );
    }

    /**
     * Loads the package descriptor for the request configuration, sets its report, and sets its
     * definition if none is set. It stores the change in a new mapping change set and returns a
     * report URL built from the descriptor's item ID.
     */
    private String updatePackageDescriptor( HashedContent content, String reqifPackageMetadataUri )
    {
        String reportUrl = null;
        String configurationUrl = this.getContext().getConfiguration();
        String definitionUrl = importArtifactsCmd.getGeneratedReqifDefinitionUri();

        // Also checked by the caller. Here a missing definition URL fails as a bad request that
        // names all three URIs.
        if( Strings.isNullOrEmpty( definitionUrl ) )
        {
            throw RRSException.newBadRequestException( "ReqIfExecuteImportCommand.updatePackageDescriptor:  package url: [" + reqifPackageMetadataUri + "]     configuration url: [" + configurationUrl + "]     definition url: [" + definitionUrl + "] " );
        }

        IReqIFPackageDescriptorService descriptorService = ( IReqIFPackageDescriptorService ) ServiceManager.getService( this, IReqIFPackageDescriptorService.class );

        IUriToModelItemHandleConverter toItemHandle = ( IUriToModelItemHandleConverter ) ServiceManager.getService( this, IUriToModelItemHandleConverter.class );
        // The configuration and both handles must resolve; any missing one gives a bad-request
        // error.
        Optional<IConfiguration> configuration = Jaf06Util.getConfigurationByUri( configurationUrl );
        if( !configuration.isPresent() )
        {
            throw RRSException.newBadRequestException( "Configuration not found for: " + configurationUrl );
        }
        Optional<IModelItemHandle> defnHandle = toItemHandle.getHandleFromFrontingUri( definitionUrl, null );
        Optional<IModelItemHandle> packageHandle = toItemHandle.getHandleFromFrontingUri( reqifPackageMetadataUri, null );

        if( !packageHandle.isPresent() || !defnHandle.isPresent() )
        {
            throw RRSException.newBadRequestException( "ReqIfExecuteImportCommand.updatePackageDescriptor:  package url: [" + reqifPackageMetadataUri + "]     configuration url: [" + configurationUrl + "]     definition url: [" + definitionUrl + "] " );
        }

        try
        {
            IReqIFPackageDescriptor descriptor = ( IReqIFPackageDescriptor ) descriptorService.getReqIFPackageDescriptorForConfiguration( configuration.get(), packageHandle.get() );
            // Changes are made on the descriptor's working copy, which is then passed to the
            // storage update.
            IReqIFPackageDescriptor working = ( IReqIFPackageDescriptor ) descriptor.getWorking();
            working.setReport( content );
            // Set the def if it is not already set
            if( working.getReqIFDefinition() == null )
            {
                working.setReqIFDefinition( ( IReqIFDefinitionHandle ) defnHandle.get() );

            }

            // Stamps the current time and the authenticated contributor before storing.
            setSystemProperties( working );

            IMappingService mappingService = ( IMappingService ) Activator.getInstance().getService( IMappingService.class );

            MappingParameters mp = new MappingParameters();
            mp.setPreauthorizedUser();
            mp.setMappingChangeSetDescription( "Update Package Descriptor for ReqIF" ); //$NON-NLS-1$
            mp.setConfigurationUri( configurationUrl );

            // The change set is created first and placed on the parameters, so the storage update
            // and the commit or rollback all use it.
            String changeset = mappingService.createMappingChangeSet( mp );
            mp.setMappingChangeSet( changeset );

            try
            {
                final Storage06Params updateParams = Storage06Params.builder()
                        .configurationUri( Storage06Params.makeConfigSpecForUri( configurationUrl ) )
                        .changesetId( changeset )
                        .changesetDescription( "Update Package Descriptor for ReqIF" )
                        .precondition( Storage06Params.noPreconditionGiven() )
                        .uri( reqifPackageMetadataUri )
                        .item( working )
                        .build();


                // The update must succeed before the mapping commit. A RuntimeException from
                // either rolls back the mappings and is rethrown.
                IStorageService.UPDATE.create( updateParams ).execute();
                mappingService.commit( mp );

            }
            catch( final RuntimeException e )
            {
                mappingService.rollbackMappings( mp );

                throw RMThrowables.propagate( e );
            }


            // For example, the URL is the front-side URL, then "/", the ReqIf fronting name,
            // "/reports/", then the descriptor's item UUID.
            final String reportServiceUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.ReqIf.getFrontingName() + "/reports/";

            reportUrl = reportServiceUrl + working.getItemId().getUuidValue();

            return reportUrl;
        }
        catch( TeamRepositoryException tre )
        {
            // Descriptor lookup failures are logged at debug level and rethrown through
            // RMThrowables.
            logger.debug( "ReqIfExecuteImportCommand.updatePackageDescriptor:   failed to get/update ReqIFPackageDescriptor." );
            throw RMThrowables.propagate( tre );
        }
    }

    /**
     * The modifier may be set to null when there is no current service context or contributor
     * UUID.
     */
    private void setSystemProperties( IModelItem workingCopy )
    {
        Timestamp currentTime = new Timestamp( System.currentTimeMillis() );

        workingCopy.setModified( currentTime );

        IContributorHandle contributor = getAuthenticatedContributor();
        workingCopy.setModifiedBy( contributor );
    }

    /**
     * Returns a handle built from the current service context's contributor UUID, or null when
     * either is missing.
     */
    private IContributorHandle getAuthenticatedContributor()
    {
        ITeamServiceContext serviceContext = JazzContext.getCurrent();

        if( serviceContext == null )
            return null;

        UUID uuid = serviceContext.getContributorUUID();

        if( uuid == null )
            return null;

        return ( IContributorHandle ) IContributor.ITEM_TYPE.createItemHandle( uuid, null );
    }

    /**
     * The package to update is always the one named in the import configuration.
     */
    private void updatePackageWithReportAndDefinitionUris( String reportUri, String generatedReqifDefinitionUri ) throws IOException, RRSException, Exception, UnsupportedEncodingException
    {
        String packageMetadata = config.getReqifPackageURI();
        CommonIO.updatePackageWithReportUri( this.getContext(), packageMetadata, reportUri, generatedReqifDefinitionUri );
    }

    /**
     * Only multipart form and RDF/XML bodies are accepted. Any other type fails validation, with a
     * message naming the received type and the RDF/XML type.
     */
    @Override
    protected void validate() throws Exception
    {
        // Catch invalid content types that are sent in the
        // post request
        final String contentType = getContext().getRequest().getFirstHeader( "Content-Type" ).getValue();
        if( !HttpContentTypes.WWWMultipartForm.matches( contentType )
                && !HttpContentTypes.RdfXml.matches( contentType ) )
        {
            throw DefaultValidatorsService.buildValidationErrorException( new RequirementValidationError( NLS.bind( ( ( ServerMessages ) RRSNLS.getNLS( ServerMessages.class ) ).ProjectTemplatePutRequest_1,
                    contentType,
                    HttpContentTypes.RdfXml.getMimeType() ) ) );
        }
    }

    /**
     * Factory used by the service to build the command; it runs the constructor's owning-context
     * setup.
     */
    public static IRRSServiceCommand create( InternalHttpExecutionContext context, ReqIFImportConfiguration config )
    {
        return new ReqIfExecuteImportCommand( context, config );
    }

    /**
     * Publishes the Running state with only a phase message; performImport uses it at 1 percent.
     */
    private void publishRunningStatus( final int percent, final String phaseMessage )
    {
        Model statusModel = RRMModel.initialiseRRMModel();
        Resource rootResource = statusModel.createResource();
        rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( phaseMessage ) );

        publishStatus( RRSCommandStatus.Running.name(), phaseMessage, percent, getJfsServices(), statusModel );
    }

    /**
     * Publishes the Queued state while waiting for the semaphore; the warning carries the retry
     * counter string.
     */
    public void publishRunningStatus( final int percent, final String phaseMessage, final String retryCountMessage )
    {
        Model statusModel = RRMModel.initialiseRRMModel();
        Resource rootResource = statusModel.createResource();

        rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( phaseMessage ) );
        rootResource.addProperty( ProjectTemplateProgress.warning, statusModel.createTypedLiteral( retryCountMessage ) );
        publishStatus( RRSCommandStatus.Queued.name(), phaseMessage, percent, getJfsServices(), statusModel );
    }

    /**
     * Ends the command with a WARNING status and a RETRY_TIMEOUT warning, and gives no result URI
     * because no import ran.
     */
    public void publishRetryTimeout( final String phaseMessage )
    {
        Model statusModel = RRMModel.initialiseRRMModel();
        Resource rootResource = statusModel.createResource();

        rootResource.addProperty( ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral( phaseMessage ) );
        rootResource.addProperty( ProjectTemplateProgress.warning, statusModel.createTypedLiteral( "RETRY_TIMEOUT" ) ); //$NON-NLS-1$

        rootResource.addProperty( ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral( "WARNING" ) ); //$NON-NLS-1$
        publishCompletion( false, phaseMessage, null, "", statusModel ); //$NON-NLS-1$
    }

    /**
     * Completes with only a message and no result URI.
     */
    public void publishCompletion( final String phaseMessage )
    {
        publishCompletion( phaseMessage, null, "" ); //$NON-NLS-1$
    }

    @Override
    public RRCConstants.Service getServiceInfo()
    {
        return RRCConstants.Service.ReqIf;
    }
}
