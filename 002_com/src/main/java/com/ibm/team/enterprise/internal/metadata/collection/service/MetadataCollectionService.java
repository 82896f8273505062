/*
 * Collects source code data for SCM streams on the server and keeps it in JFS storage areas
 * through StreamHelper. For each stream it keeps two internal workspaces: a sync workspace that
 * follows the stream and a scan workspace that follows the sync workspace. Comparing them yields
 * the changed files, which the metadata scanner then processes. The batch update, reset and update
 * paths guard a stream with a scan key in its team.enterprise.scan.key property: they wait for or
 * clear an existing key, set their own, do the work and unlock in a finally block. Background
 * resets and updates are tracked in maps keyed by request id and polled through
 * getResetOrUpdateStatus. User-added file properties live in a separate storage area keyed by file
 * item and are merged back when file metadata is read; the remaining methods create, copy from and
 * prune build baselines.
 */
package com.ibm.team.enterprise.internal.metadata.collection.service;

import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.query.IBaseBuildResultQueryModel;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.common.PerfCounter;
import com.ibm.team.enterprise.internal.metadata.collection.helper.Messages;
import com.ibm.team.enterprise.internal.metadata.collection.utils.MetadataCollectionServiceUtil;
import com.ibm.team.enterprise.internal.metadata.resource.ComponentHelper;
import com.ibm.team.enterprise.internal.metadata.resource.SCDBaseline;
import com.ibm.team.enterprise.internal.metadata.resource.StreamHelper;
import com.ibm.team.enterprise.internal.metadata.scan.ComponentContext;
import com.ibm.team.enterprise.internal.metadata.scan.ScanMetadata;
import com.ibm.team.enterprise.jfs.commons.ResourceUtil;
import com.ibm.team.enterprise.jfs.commons.sdk.JfsClientUtil;
import com.ibm.team.enterprise.metadata.collection.common.helper.MetadataChangeEventHelper;
import com.ibm.team.enterprise.metadata.collection.common.process.ProcessConstants;
import com.ibm.team.enterprise.metadata.collection.common.service.IMetadataCollectionService;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportFile;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportProperty;
import com.ibm.team.enterprise.metadata.collection.common.transport.TransportUtil;
import com.ibm.team.enterprise.metadata.scanner.common.ScanFileDesc;
import com.ibm.team.enterprise.metadata.scanner.common.service.IMetadataScannerService;
import com.ibm.team.enterprise.rdf.query.common.IDependencyQueryService;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResultFeedParser;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.SourceControlUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.service.IServerSideSystemDefinitionService;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ItemQueryResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <p>
 * Provides access to source file metadata for the public API
 * </p>
 */
public class MetadataCollectionService extends AbstractService implements IMetadataCollectionService {

    /**
     * Item service used for nearly every full fetch of streams, change sets, baselines and build
     * items; assigned by init.
     */
    protected IRepositoryItemService fRepositoryItemService;

    protected IServerSideVersionedContentService fServerSideVersionedContentService;

    /**
     * SCM service used for workspace properties (scan key, timestamps, scan flag), component
     * lists, comparisons and component updates; several paths fetch it again from getService just
     * before locking a stream.
     */
    protected IScmService fSCMService;

    protected IOAuthImplicitKeyService fOAuthImplicitKeyService;

    /**
     * Scanner wrapper rebuilt on every init call with the current configuration flags; its
     * updateComponentMetadata scans one ComponentContext into a StreamHelper.
     */
    protected ScanMetadata fScanMetadata;

    /**
     * Read from the MetadataCollectionService.resourceMaxSize configuration property and passed
     * unchanged to every StreamHelper built here.
     */
    protected long fComponentResourceMaxSize;
    
    /**
     * Runs the SPARQL SELECT queries for user-added resources; the build baseline queries look the
     * service up again instead of using this field.
     */
    protected IDependencyQueryService fDependencyQueryService;
    
    protected IBaseServerDescriptionService fDescriptionService;
    
    /**
     * Resolves language definitions, either by UUID or by file name, for setLanguageDefinition.
     */
    protected IServerSideSystemDefinitionService fServerSideSystemDefinitionService;
        
    protected IJPIMappingService fJPIMappingService;
    
    /**
     * Used by getChangeEvents to page through the component add and replace change events of a
     * stream.
     */
    protected IServerQueryService fQueryService;

    /**
     * Receives the scanning-status change events that lockStreamForScanning and
     * unlockStreamForScanning post.
     */
    protected IChangeEventService fChangeEventService;

    protected boolean debug = false;

    public static final String REVISION = "?revision="; //$NON-NLS-1$

	/**
	 * Handle for the administrator contributor; it owns the internal sync and scan workspaces
	 * created here.
	 */
	protected static final IContributorHandle CONTRIBUTOR_HANDLE =
		(IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
	
	/**
	 * Reset types for reset and reset2. Delete removes a stream's stored data and its internal
	 * workspaces. Rescan removes the data and then runs a forced scan. Unlock only clears the scan
	 * key.
	 */
	public static final int RESET_TYPE_DELETE = 0;
	public static final int RESET_TYPE_RESCAN = 1;
	public static final int RESET_TYPE_UNLOCK = 2;
	
	public static EnterpriseLog logger = new EnterpriseLog(MetadataCollectionService.class);
	
	/**
	 * Evaluated once when the class loads; every PerfCounter start and stop call checks it, so
	 * timing is recorded only while the CCM log has debug enabled.
	 */
	private static final boolean perfLogging = 
	    logger.getCcmLog() == null ? false : logger.getCcmLog().isDebugEnabled();
		
	/**
	 * Messages from the last synchronous doReset, one per stream still locked after waiting; reset
	 * returns this array.
	 */
	private String[] resetMessages;
	/**
	 * Lock messages from the last background reset or update to finish. One field serves all
	 * request ids; getResetOrUpdateStatus reads it and puts COMPLETE at index 0.
	 */
	private List<String> resetLockMessages;
	/**
	 * Background threads by request id, created lazily by doReset2 and doUpdate; the request paths
	 * read and write it under lock.
	 */
	private Map<String, Thread> resetThreads;
    /**
     * Throwable raised by a background thread, stored under its request id and rethrown wrapped by
     * getResetOrUpdateStatus.
     */
    private Map<String, Throwable> resetErrors;
    /**
     * Language definitions keyed by UUID string. Each updateMetadataForStream replaces it with an
     * empty map, so entries are reused within one stream's scan and dropped before the next.
     */
    private Map<String, ILanguageDefinition> fLanguageDefinitionCache;
    /**
     * Default language definitions keyed by lowercase file extension; replaced together with the
     * map above.
     */
    private Map<String, ILanguageDefinition> fDefaultLanguageDefinitionCache;
    
    /**
     * Monitor shared by request threads and worker threads when they touch resetThreads and
     * resetErrors.
     */
    private final Object lock = new Object();

    /**
     * Value written to the team.enterprise.user.added.data.version stream property. Any other
     * stored value, or none, makes updateMetadata migrate that stream's user-added data.
     */
    public static final String CURRENT_USER_ADDED_DATA_VERSION = "3.0.1";

    /**
     * Marker inside user-added resource URLs and transport URIs; the text between it and
     * ITEM_ID_TAG is the stream UUID.
     */
    private static final String STREAM_ID_TAG = "_streamId=";

    /**
     * Prefix of the item-based slug for user-added data: this tag followed by the file item UUID.
     */
    private static final String ITEM_ID_TAG = "_itemId=";
	
    /**
     * Status codes returned in element 0 of the array from getResetOrUpdateStatus.
     */
    public static final String IN_PROGRESS = "INPROGESS";
    public static final String COMPLETE = "COMPLETE";
		
    /**
     * Looks up each collaborating service, reads three configuration properties and builds a new
     * ScanMetadata. Many public entry points call it first, and nested calls such as
     * findMetadataAcceptFlows call it again, so one request can run it several times and each run
     * reassigns the same fields.
     */
    protected void init() {
        
    	this.fSCMService = (IScmService) this.getService(IScmService.class);
        this.fOAuthImplicitKeyService = (IOAuthImplicitKeyService) this.getService(IOAuthImplicitKeyService.class);
        this.fRepositoryItemService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        this.fServerSideVersionedContentService = (IServerSideVersionedContentService) this.getService(IServerSideVersionedContentService.class);
        this.fDependencyQueryService = (IDependencyQueryService) this.getService(IDependencyQueryService.class);
        this.fDescriptionService = (IBaseServerDescriptionService) this.getService(IBaseServerDescriptionService.class);
        this.fServerSideSystemDefinitionService = (IServerSideSystemDefinitionService) this.getService(IServerSideSystemDefinitionService.class);
        this.fJPIMappingService = (IJPIMappingService) this.getService(IJPIMappingService.class);
        this.fQueryService = (IServerQueryService) this.getService(IServerQueryService.class);
        this.fChangeEventService = (IChangeEventService) this.getService(IChangeEventService.class);

        this.fComponentResourceMaxSize = getLongConfigProperty("MetadataCollectionService.resourceMaxSize"); //$NON-NLS-1$
        boolean ignoreSystemzGeneralProperties = getBooleanConfigProperty("MetadataCollectionService.ignoreSystemzGeneralProperties");
        boolean continueOnError = getBooleanConfigProperty("MetadataCollectionService.continueOnError");
        
        // The scanner gets its own new JFS client; the ignoreSystemzGeneralProperties and
        // continueOnError flags are handed over unchanged.
        this.fScanMetadata = new ScanMetadata(
            (IMetadataScannerService) this.getService( IMetadataScannerService.class),
            this.fServerSideVersionedContentService,
            this.makeJfsClientUtil(),
            ignoreSystemzGeneralProperties,
            continueOnError);
    	
    }
    
    protected JfsClientUtil makeJfsClientUtil() {
        // Each call builds a new client for the dependency metadata application, loading the
        // indexing rules from the RDF resource packaged beside this class; callers never share a
        // client.
        JfsClientUtil jfsClient = JfsClientUtil.makeDefaultClient(
            this,
            "com.ibm.team.enterprise.dependencyMetadata", //$NON-NLS-1$
            false,
            3,
            MetadataCollectionService.class.getResourceAsStream("/com/ibm/team/enterprise/internal/metadata/collection/service/indexing_rules.rdf")); //$NON-NLS-1$
        return jfsClient;
    }
        
    /**
     * Fetches the contributor item for the authenticated caller and returns its user id; reset2
     * and update use it to start their request ids.
     */
    protected String getAuthenticatedUserId() throws TeamRepositoryException {
        // resolve current user
        IContributorHandle contributorHandle = getAuthenticatedContributor();
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor)itemService.fetchItem(contributorHandle, null);
        return contributor.getUserId();
    }
    
    /**
     * A remaining team_enterprise_metadata storage area is treated as a data migration still
     * pending. Any exception during the check is logged at debug level and reported as no
     * migration.
     */
    private boolean needMigration() {
        try {            
            return makeJfsClientUtil().existsStorageArea("team_enterprise_metadata");
        }
        catch (Exception e) {
            logger.debug(e.getMessage());
        }
        return false;
    }
    
    /**
     * Runs an unforced scan of all streams, but returns without scanning while the old storage
     * area still exists.
     */
    public void updateAllMetadata() {
        if (needMigration()) {
            logger.warn("Source Code Data migration is not finished, the asynch source code data scanning will not run"); //$NON-NLS-1$
            return;
        }

        updateAllMetadata(false);
    }
    
    /**
     * Finds every workspace of kind 1 with no result cap and passes them all to updateMetadata.
     * Exceptions are printed and logged but not rethrown, so a failing stream ends the run without
     * reaching the caller.
     */
    protected void updateAllMetadata(boolean force) {
    	enter("updateAllMetadata"); //$NON-NLS-1$
    	
    	logger.debug("force = " + force); //$NON-NLS-1$

    	try {
            // Query the database for all the streams
    		
            IScmQueryService scmQueryService = (IScmQueryService) getService(IScmQueryService.class);
            IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
    		criteria.setKind(1);
    		ItemQueryResult r = scmQueryService.findWorkspaces(criteria, Integer.MAX_VALUE, null);
    		List<?> handles = r.getItemHandles();
    		IWorkspaceHandle[] streams = new IWorkspaceHandle[handles.size()];
    		for (int i = 0; i < handles.size(); i++)
    			streams[i] = (IWorkspaceHandle)handles.get(i);
    		
    		logger.debug("Number of streams found: " + streams.length); //$NON-NLS-1$
    		updateMetadata(streams, force);
    	} catch (Exception e) {
    		e.printStackTrace();
    		logger.error(e);
    	}
    	
    	exit("updateAllMetadata"); //$NON-NLS-1$
	}

    /**
     * Updates the metadata of the given streams that are flagged for scanning.
     */
    public void updateMetadata(IWorkspaceHandle[] streams, boolean force) throws Exception
    {
        // Handles each stream whose team.enterprise.scan.stream property parses as true. It
        // migrates user-added data when the version property differs, deals with an existing scan
        // key, then locks with a new key, runs updateMetadataForStream and unlocks in finally.
        // Unflagged streams are only logged. An exception from one stream stops the loop and
        // propagates after that stream has been unlocked.
        enter("updateMetadata(streams, force)"); //$NON-NLS-1$
        
        // Initialize all services
         
        init();
        
        // Filled by the first stream that needs migration and handed on to later ones, so the
        // storage-area query in populateUserAddedProperties runs at most once per call.
        Map<String, List<String>> userAddedProperties = null;
        
        for (int i = 0; i < streams.length; i++)
        {
            IWorkspace stream = (IWorkspace)fRepositoryItemService.fetchItem(streams[i], IRepositoryItemService.COMPLETE);

            Map<String, String> properties = stream.getProperties();

            String scannable = properties.get("team.enterprise.scan.stream"); //$NON-NLS-1$
            
            // Boolean.parseBoolean is true only for "true" in any letter case; any other value
            // leaves the stream unscanned.
            if (scannable != null && Boolean.parseBoolean(scannable))
            {
                logger.debug("Stream " + stream.getName() + " is flagged for scanning"); //$NON-NLS-1$ //$NON-NLS-2$
                
                String uadVersion = properties.get("team.enterprise.user.added.data.version"); //$NON-NLS-1$
                // A missing version property also triggers the migration.
                if (uadVersion == null || !CURRENT_USER_ADDED_DATA_VERSION.equals(uadVersion))
                {
                    // Migrate user added data from a previous version
                    logger.debug("User added data version for stream is null or expired"); //$NON-NLS-1$
                    userAddedProperties = migrateUserAddedData(
                        stream, userAddedProperties, makeJfsClientUtil());
                }
                
                if( stream.getProperties().get("team.enterprise.scan.key") != null ) { //$NON-NLS-1$
                    logger.debug("Stream is initially found locked"); //$NON-NLS-1$
                    // A key whose embedded timestamp is older than the server start is cleared at
                    // once. Otherwise the loop polls up to 12 times with 5-second sleeps, so a
                    // live holder is waited on for at most about 60 seconds.
                    if (isAutoUnlockStreamNecessary(stream)) {
                        logger.debug("Automatically unlock this stream " + stream.getName() + " because it was locked before the server restarted"); //$NON-NLS-1$ //$NON-NLS-2$
                        stream = unlockStreamForScanning(stream);
                    } else {
                        boolean locked = true;
                        for( int j = 0; j < 12 && locked; j++ ) {
                            Thread.sleep(5000);
                            WorkspaceRefreshParameter parm = 
                                ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
                            // The handle carries the stream's current state id; refreshWorkspaces
                            // then returns the newest copy, whose properties show whether the
                            // other holder has released the key.
                            parm.setWorkspace((IWorkspaceHandle)stream.getItemType().createItemHandle(stream.getItemId(), stream.getStateId()));
                            WorkspaceRefreshResult[] results = fSCMService.refreshWorkspaces(
                                new WorkspaceRefreshParameter[] {parm}, null);
                            stream = results[0].getWorkspace();
                            if( stream.getProperties().get("team.enterprise.scan.key") == null ) locked = false; //$NON-NLS-1$
                            logger.debug("Stream is still locked"); //$NON-NLS-1$
                        }
                        // After the wait runs out, the stream is logged as locked and skipped for
                        // this run; the loop goes on to the next stream.
                        if(locked) {
                            logger.error(NLS.bind(Messages.getCommonString("MetadataCollectionService.3"), stream.getName())); //$NON-NLS-1$
                            continue;
                        }
                    }
                }
                try {
                    // The key is derived from the stream by MetadataCollectionServiceUtil.
                    // updateMetadataForStream runs only when the stream's stored key equals this
                    // value.
                    String scanlockKey = MetadataCollectionServiceUtil.createScanlockKey(stream);
                    this.fSCMService = (IScmService) getService(IScmService.class);                
                    // The copy returned by the property update is kept, so the stream handed to
                    // updateMetadataForStream already carries the new key.
                    stream = lockStreamForScanning(stream, scanlockKey);
                    updateMetadataForStream(stream, force, scanlockKey);
                }
                finally{
                    // Runs even when the scan throws, so a failed scan leaves no key behind.
                    unlockStreamForScanning(stream);
                }
            }
            else
            {
                logger.debug("Stream " + stream.getName() + " is not flagged for scanning"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        
        exit("updateMetadata(streams, force)");  //$NON-NLS-1$
    }
	
	/**
	 * Scans one stream under a key the caller already set: the key argument must equal the
	 * stream's team.enterprise.scan.key property, otherwise it throws. With an existing sync
	 * workspace it updates incrementally. Without one it creates both internal workspaces, then
	 * either copies indexes from seed streams or does a full scan. On success the sync workspace
	 * gets a last-update timestamp, which shareIndexesForComponentAdditionOrReplacement uses as
	 * its lower bound on the next run.
	 */
	public void updateMetadataForStream(IWorkspace stream, boolean force, String key) throws Exception 
    {
	    enter("updateMetadataForStream"); //$NON-NLS-1$
	    
	    // Initialize all services
	            	    
	    init();
	    
        JfsClientUtil jfsClientUtil = makeJfsClientUtil();
	        
	    logger.debug("Stream is " + stream.getName()); //$NON-NLS-1$
    	
		// Initialize caches used when processing configuration files.

		fLanguageDefinitionCache = new HashMap<String, ILanguageDefinition>();
		fDefaultLanguageDefinitionCache = new HashMap<String, ILanguageDefinition>();

        Map<String, String> properties = stream.getProperties();            

        String scanlockKey = properties.get("team.enterprise.scan.key"); //$NON-NLS-1$
        
        // A null key means the caller never locked the stream, and a different key means another
        // holder owns it; both reach the exception branch.
        if( scanlockKey != null && scanlockKey.equals(key) ) {
            IComponentHandle[] streamComponents = fSCMService.getComponentsForWorkspace(
                stream, null);
            
            // With no components the method returns before any workspace is created or stamped.
            if ( streamComponents.length == 0 ) {
                logger.debug("Stream has no components"); //$NON-NLS-1$
                exit("updateMetadataForStream"); //$NON-NLS-1$
                return;
            }
            
            // Query for our internal workspaces
                        
            IWorkspace metadataSyncWorkspace = getMetadataSyncWorkspace( stream );
    
            // Collects components added or replaced from something other than a scannable seed
            // stream; compareWorkspaces turns those still present in the stream into replace
            // operations.
            List<IComponentHandle> nonSharedReplacedComponents = new ArrayList<IComponentHandle>();
            
            // If the internal workspace exists
            
            if( metadataSyncWorkspace != null ) {
                // getMetadataScanWorkspace creates the scan workspace when it is missing, so the
                // incremental path always has both workspaces.
                IWorkspace metadataScanWorkspace = getMetadataScanWorkspace( metadataSyncWorkspace );
                
                // A forced run skips index sharing, because every component is scanned anyway.
                if( !force ) {
                    shareIndexesForComponentAdditionOrReplacement(
                        metadataSyncWorkspace, stream, nonSharedReplacedComponents);
                }
                updateMetadata(metadataSyncWorkspace, metadataScanWorkspace, stream, force,
                    jfsClientUtil, nonSharedReplacedComponents);
            }
            else {
                // Element 0 is the new sync workspace created from the stream; element 1 is the
                // scan workspace created from the sync workspace.
                IWorkspace[] metadataWorkspaces = createMetadataWorkspace(stream);
                metadataSyncWorkspace = metadataWorkspaces[0];
                IWorkspace metadataScanWorkspace = metadataWorkspaces[1];
    
                logger.debug("New internal workspace created for stream"); //$NON-NLS-1$
                
                boolean didShareOccur = false;
                if( !force ) {
                    didShareOccur = shareIndexesForComponentAdditionOrReplacement(
                        metadataSyncWorkspace, stream, nonSharedReplacedComponents);
                }
                // When at least one component's data was copied from a seed, the new workspaces go
                // through the incremental comparison. Otherwise every component is scanned from
                // scratch below.
                if( didShareOccur ) {
                    updateMetadata(metadataSyncWorkspace, metadataScanWorkspace, stream, force,
                        jfsClientUtil, nonSharedReplacedComponents);
                }
                else {
                    // The force flag goes to StreamHelper unchanged; storeToJFS writes the
                    // collected data only after all components have been scanned.
                    StreamHelper streamHelper = new StreamHelper(stream.getItemId().getUuidValue(),
                        this.makeJfsClientUtil(), this.fJPIMappingService,
                        this.fComponentResourceMaxSize, force);
                    scanForMetadata(stream, streamHelper);
                    streamHelper.storeToJFS();
                }
            }
    
            // Written only after the scan succeeded. If an exception escapes earlier, the old
            // timestamp stays and the next run looks back from it again.
            this.fSCMService.setWorkspaceProperty(metadataSyncWorkspace, 
                "team.enterprise.workspace.last.update.timestamp", //$NON-NLS-1$
                Long.toString(System.currentTimeMillis()), null, null);
            
            exit("updateMetadataForStream"); //$NON-NLS-1$
        }
        else {
            logger.debug("Exception occurred.  Scan lock keys do not match"); //$NON-NLS-1$
            throw new TeamRepositoryException( NLS.bind(Messages.getCommonString("MetadataCollectionService.2"), stream.getName()));
        }
    }	

	/**
	 * Moves this stream's user-added resources from stream-based to item-based slugs, then stamps
	 * the stream with CURRENT_USER_ADDED_DATA_VERSION. The map of resources is built on first use
	 * from a query over the whole storage area and returned, so the caller can pass it back for
	 * the next stream. The first resource that fails is logged and rethrown; the version property
	 * then stays unchanged and the migration is tried again on a later run.
	 */
	private Map<String, List<String>> migrateUserAddedData(
	    IWorkspace stream, Map<String, List<String>> userAddedProperties,
	    JfsClientUtil jfsClientUtil) throws Exception
    {
        enter("migrateUserAddedData"); //$NON-NLS-1$

        // The map is null only for the first stream that needs migration within one updateMetadata
        // call.
        if (userAddedProperties == null)
        {
            logger.debug("userAddedProperties is null"); //$NON-NLS-1$
            userAddedProperties = new HashMap<String, List<String>>();
            populateUserAddedProperties(userAddedProperties, jfsClientUtil);
        }
        
        String streamId = stream.getItemId().getUuidValue();
            
        List<String> resourceURLs = userAddedProperties.get(streamId);
        // A stream with no user-added resources still gets the version stamp below.
        if (resourceURLs != null)
        {
            logger.debug("There are " + resourceURLs.size() + " user added resources for stream " + streamId); //$NON-NLS-1$ //$NON-NLS-2$
            for (String resourceURL : resourceURLs)
            {   
                try
                {
                    migrateUserAddedDataResource(resourceURL, jfsClientUtil);
                }
                catch(Exception e)
                {
                    logger.error("Exception occured while migrating user added data for resource  " + resourceURL);  //$NON-NLS-1$
                    logger.error("Exception = " + e.toString());  //$NON-NLS-1$
                    logger.error("Exception message = " + e.getMessage()); //$NON-NLS-1$
                    throw e;
                }
            }                
        }
        else
        {
            logger.debug("resourceURLs is null"); //$NON-NLS-1$
        }
        
        // Update the stream property version
        
        this.fSCMService.setWorkspaceProperty(
            stream,
            "team.enterprise.user.added.data.version", //$NON-NLS-1$
            CURRENT_USER_ADDED_DATA_VERSION, null, null);
        
        logger.debug("Added stream property team.enterprise.user.added.data.version : " + CURRENT_USER_ADDED_DATA_VERSION); //$NON-NLS-1$

        exit("migrateUserAddedData"); //$NON-NLS-1$

        return userAddedProperties;
    }

    /** 
     * Moves one user added data resource from its stream based slug to its item based slug.
     */
    private void migrateUserAddedDataResource(String resourceURL,
            JfsClientUtil jfsClientUtil) throws Exception
    {
        // Reads the old XML stored at the stream-based slug and rewrites its URI without the
        // stream part. It deletes the old resource, then writes the properties under the
        // item-based slug, replacing any resource already there. The URL must contain both tags;
        // populateUserAddedProperties collects only URLs that do. Example: a URL ending
        // "_streamId=S_itemId=F" gives the old slug "_streamId=S_itemId=F" and the new slug
        // "_itemId=F".
        enter("migrateUserAddedDataResource"); //$NON-NLS-1$
        logger.debug("Resource URL = " + resourceURL); //$NON-NLS-1$
        
        // The storage area is created when missing, so the read and the writes below always have
        // an area to work in.
        if (!jfsClientUtil.existsStorageArea("team_enterprise_user_metadata")) //$NON-NLS-1$
        {
            jfsClientUtil.createStorageArea("team_enterprise_user_metadata", true); //$NON-NLS-1$
        }
        
        // Get the old user added data
        
        String oldSlug = resourceURL.substring(resourceURL.indexOf(STREAM_ID_TAG));
        InputStream is =
            jfsClientUtil.getResourceStream(
                "team_enterprise_user_metadata", oldSlug); //$NON-NLS-1$
            
        // A null stream means no old resource exists; nothing is deleted or written then.
        if (is != null)
        {
            // Copy old value and remove the stream id from the URI
            
            List<TransportFile> tFiles =
                TransportUtil.fromXML(MetadataCollectionServiceUtil.readInputStream(is));
            // Only the first transport file of the old resource is carried over. Its properties
            // are copied into a new file whose URI has the stream id cut out.
            TransportFile tFile =
                new TransportFile(
                    removeStreamId(tFiles.get(0).getMetadataURI()));
            tFile.getProperties().addAll(tFiles.get(0).getProperties());
            
            // Delete old resource
            logger.debug("Deleting old user added data at " + oldSlug); //$NON-NLS-1$
            jfsClientUtil.deleteResource("team_enterprise_user_metadata", oldSlug);  //$NON-NLS-1$
            
            // Create new resource with old value

            String newSlug = resourceURL.substring(resourceURL.indexOf(ITEM_ID_TAG));
            // An existing resource at the new slug is deleted, so the migrated data replaces it.
            if (jfsClientUtil.existsResource("team_enterprise_user_metadata", newSlug, "application/xml")) //$NON-NLS-1$ //$NON-NLS-2$
            {
                    jfsClientUtil.deleteResource("team_enterprise_user_metadata", newSlug); //$NON-NLS-1$
            }
            logger.debug("Creating new user added data using slug " + newSlug); //$NON-NLS-1$
            List<TransportFile> newFiles = new ArrayList<TransportFile>();
            newFiles.add(tFile);
            jfsClientUtil.createResourceTimestamp("team_enterprise_user_metadata",  //$NON-NLS-1$
                newSlug,
                TransportUtil.toXML(newFiles),
                "application/xml"); //$NON-NLS-1$
        }
        else
        {
            logger.debug("Old user added data resource = null"); //$NON-NLS-1$
        }
        
        exit("migrateUserAddedDataResource"); //$NON-NLS-1$
    }

    /**
     * Queries every resource in the user metadata storage area and groups the URLs by the stream
     * UUID between STREAM_ID_TAG and ITEM_ID_TAG. URLs lacking either tag are ignored. Example:
     * "..._streamId=S1_itemId=F1" is appended to the list under "S1". A missing storage area
     * leaves the map unchanged; a parse failure is logged and rethrown.
     */
    private void populateUserAddedProperties(Map<String, List<String>> userAddedProperties,
        JfsClientUtil jfsClientUtil) throws Exception
    {
        enter("populateUserAddedProperties"); //$NON-NLS-1$

        // Get all of the user added storage resources
        
        if (!jfsClientUtil.existsStorageArea("team_enterprise_user_metadata")) //$NON-NLS-1$
        {
            logger.debug("User added storage resource is null.  Nothing to populate userAddedProperties with."); //$NON-NLS-1$
            exit("populateUserAddedProperties"); //$NON-NLS-1$
            return;
        }
        
        logger.debug("Querying for user added data resources for entire storage area"); //$NON-NLS-1$
        
        String sparql = getUserAddedDataQuery(jfsClientUtil.getStorageAreaUri("team_enterprise_user_metadata")); //$NON-NLS-1$
        String results = this.fDependencyQueryService.runSELECTQuery(sparql);
        if (results != null)
        {
            // Parse query results
            
            List<SelectResult> selectResults = null;
            try
            {
                SelectResultFeedParser parser = new SelectResultFeedParser();
                // The query result is an XML feed; its UTF-8 bytes are parsed into one
                // SelectResult per row.
                selectResults = parser.parse(new ByteArrayInputStream(results.getBytes("UTF-8"))); //$NON-NLS-1$
            }
            catch(Exception e)
            {
                logger.debug("Exception occured while querying for user added storage resources."); //$NON-NLS-1$
                logger.debug("Exception = " + e.toString()); //$NON-NLS-1$
                logger.debug("Exception message = " + e.getMessage()); //$NON-NLS-1$
                logger.debug(e.getStackTrace());
                throw e;
            }

            if (selectResults.size() > 0)
            {
                logger.debug("Processing resources..."); //$NON-NLS-1$

                for (SelectResult selectResult : selectResults)
                {
                    List<Binding> bindings = selectResult.getBindings();
                    
                    String resource = null;
                    
                    // Only the binding named "resource" is used, which is the variable that
                    // getUserAddedDataQuery selects; the first such binding wins.
                    for (Binding binding : bindings) {
                        if (binding.getName().equals("resource")) { //$NON-NLS-1$
                            resource = binding.getValue();
                            break;
                        }
                    }
                    if (resource != null) {
                        logger.debug("Resource = " + resource); //$NON-NLS-1$
                        
                        // Get the stream id
                        
                        int bidx = resource.indexOf(STREAM_ID_TAG);
                        if (bidx > -1)
                        {
                            int eidx = resource.indexOf(ITEM_ID_TAG);
                            if (eidx > -1)
                            {
                                // The substring starts right after the 10-character stream tag and
                                // ends where the item tag begins, leaving only the stream UUID.
                                String streamId = resource.substring(bidx + STREAM_ID_TAG.length(), eidx);

                                logger.debug("Resource belongs to stream " + streamId); //$NON-NLS-1$
                                
                                // Add resource URL to userAddedProperties
                                
                                if (userAddedProperties.containsKey(streamId))
                                {
                                    logger.debug("Stream already exists in userAddedProperties.  Adding resource."); //$NON-NLS-1$
                                    userAddedProperties.get(streamId).add(resource);
                                }
                                else
                                {
                                    logger.debug("Stream does not exist in userAddedProperties.  Creating resource list and adding resource"); //$NON-NLS-1$
                                    
                                    List<String> resources = new ArrayList<String>();
                                    resources.add(resource);
                                    userAddedProperties.put(streamId, resources);    
                                }
                            }                        
                        }
                    } else {
                        logger.debug("Resource = null"); //$NON-NLS-1$
                    }
                }
                
                logger.debug("End processing resources"); //$NON-NLS-1$                
            }
            else
            {
                logger.debug("Select results from query has no elements"); //$NON-NLS-1$
                logger.debug("results = " + results); //$NON-NLS-1$
            }
        }
        
        exit("populateUserAddedProperties"); //$NON-NLS-1$
    }
	        
    /**
     * Deletes the stored source code data of each given stream; internal workspaces and user-added
     * data are left in place.
     */
    public void deleteMetadata(IWorkspaceHandle[] streams) throws Exception {
		
		init();
		
    	for (int i = 0; i < streams.length; i++) {
    		String streamId = streams[i].getItemId().getUuidValue();
    		StreamHelper streamHelper = new StreamHelper(streamId, this.makeJfsClientUtil(), fJPIMappingService, this.fComponentResourceMaxSize, false);
	        streamHelper.deleteStreamResource();
    	}   	
	}
    
    /**
     * Reset synchronous command.  The callers thread will be 
     * used to delete all related system data.
     * 
     * @param streamUUIDs
     *            an array of stream uuids
     * 
     * @param resetType
     *            an int representing the type of reset to use. 
     *            
     *            @see com.ibm.team.enterprise.metadata.collection.common.service.IMetadataCollectionService.reset(String[] streamUUIDs, int resetType)
     * 
     * @return String[] - array of messages to display to the user.  Messages indicate
     *         reasons why the streams could not be reseted.
     */
	public String[] reset(String[] streamUUIDs, int resetType) throws TeamRepositoryException {		
		// Synchronous reset. A rescan first needs the JazzAdmins permission. The process then
		// advises the reset action for the project area owning the first stream, and doReset runs
		// on the caller's thread. streamUUIDs needs at least one element, and only the first
		// stream's project area is consulted. The returned array is the resetMessages field that
		// doReset has just set.
		enter("reset"); //$NON-NLS-1$
		logger.debug("reset type = " + resetType); //$NON-NLS-1$
        init();
		
        // Only a rescan needs JazzAdmins; delete and unlock depend on the process advice alone.
        if(resetType == RESET_TYPE_RESCAN) {
            IPermissionService permissionService = (IPermissionService)
                 getService(IPermissionService.class);
            permissionService.assertPermissionWithMessage("JazzAdmins", //$NON-NLS-1$
                Messages.getCommonString("MetadataCollectionService.OPERATION_INSERT")); //$NON-NLS-1$
        }
        IProjectArea processArea = getProjectAreaFromStreamId(streamUUIDs[0]);
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        // The operation's run body does nothing, so the call matters only for the advice the
        // process applies to the reset action id. An exception from it stops the reset before any
        // stream is touched.
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.resetSourceCodeData", null, processArea) //$NON-NLS-1$
        {

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
            {
                return null;
            }

            @Override
            public String[] getActions()
            {
                return ProcessConstants.RESET_SOURCECODE_DATA_OPERATION_ACTION;
            }

        });
        
        doReset(streamUUIDs, resetType, makeJfsClientUtil());
        
        exit("reset"); //$NON-NLS-1$
        
        return resetMessages;
	}	
	
	
    /**
     * For unlock, each stream is simply unlocked. For delete and rescan, an existing key is
     * cleared when it predates the server start, or else waited on for up to about 60 seconds; a
     * stream still locked adds a message and is skipped. The stream is then locked, its stored
     * data deleted, and either its internal workspaces are deleted or a forced rescan runs, with
     * unlocking in finally. Any exception is wrapped and stops the remaining streams.
     */
    private void doReset(
        String[] streamUUIDs, int resetType, JfsClientUtil jfsClientUtil)
            throws TeamRepositoryException {
        
        enter("doReset"); //$NON-NLS-1$
        
        ArrayList<String> messages = new ArrayList<String>();
        
        logger.debug("Resetting streams..."); //$NON-NLS-1$
        
        try
        {
            for (String streamUUID : streamUUIDs) {
                IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamUUID), null);
                IWorkspace stream = (IWorkspace) this.fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
                
                logger.debug("Resetting stream " + stream.getName()); //$NON-NLS-1$
                
                // Always perform the unlocking / locking for every scenario of unlock and reset.
                
                if(resetType == RESET_TYPE_UNLOCK) {
                    // Unlock clears the key whoever holds it, without checking its timestamp.
                    unlockStreamForScanning(stream);
                }
                else {
                    String existingLock = (String) stream.getProperties().get("team.enterprise.scan.key"); //$NON-NLS-1$
                    if (existingLock != null) {
                        logger.debug("Stream is already locked for scanning. Key = " + existingLock); //$NON-NLS-1$
                        if (isAutoUnlockStreamNecessary(stream)) {
                            logger.debug("Automatically unlock this stream " + stream.getName() + " because it was locked before the server restarted"); //$NON-NLS-1$ //$NON-NLS-2$
                            stream = unlockStreamForScanning(stream);
                        } else {
                            boolean locked = true;
                            for( int j = 0; j < 12 && locked; j++ ) {
                                Thread.sleep(5000);
                                WorkspaceRefreshParameter parm = 
                                    ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
                                parm.setWorkspace((IWorkspaceHandle)stream.getItemType().createItemHandle(stream.getItemId(), stream.getStateId()));
                                WorkspaceRefreshResult[] results = fSCMService.refreshWorkspaces(
                                    new WorkspaceRefreshParameter[] {parm}, null);
                                stream = results[0].getWorkspace();
                                if( stream.getProperties().get("team.enterprise.scan.key") == null ) locked = false; //$NON-NLS-1$
                            }
                            if(locked) {
                                String message = NLS.bind(Messages.getCommonString("MetadataCollectionService.3"), stream.getName()); //$NON-NLS-1$
                                messages.add(message);
                                logger.error(message);
                                continue;
                            }
                            logger.debug("Stream is now unlocked for scanning"); //$NON-NLS-1$
                        }    
                    }
                    
                    try {
                        // The reset takes its own key, so a concurrent scan that starts during the
                        // reset finds the stream locked.
                        String scanlockKey = MetadataCollectionServiceUtil.createScanlockKey(stream);
                        this.fSCMService = (IScmService) getService(IScmService.class);                
                        stream = lockStreamForScanning(stream, scanlockKey);
    
                        // Always delete for reset/delete or reset/rescan
                        logger.debug("Deleting stream resources. (Always delete for reset/delete or reset/rescan)."); //$NON-NLS-1$
                        // The caller's client is reused here, whereas resetStreams builds a new
                        // one for each stream.
                        StreamHelper streamHelper = new StreamHelper(streamUUID, jfsClientUtil, this.fJPIMappingService, this.fComponentResourceMaxSize, false);
                        streamHelper.deleteStreamResource();
                        
                        if( resetType == RESET_TYPE_DELETE ) {
                            logger.debug("Deleting internal workspace for stream " + stream.getName()); //$NON-NLS-1$
                            deleteMetadataWorkspace(streamUUID);
                        }
                        // The internal workspaces are kept, so updateMetadataForStream finds the
                        // sync workspace and, with force true, scans every component through
                        // updateMetadata; resetStreams deletes them before rescanning.
                        if( resetType == RESET_TYPE_RESCAN ) {
                            logger.debug("Rescanning files for stream " + stream.getName()); //$NON-NLS-1$
                            updateMetadataForStream(stream, true, scanlockKey);
                        }
                    } finally{
                        unlockStreamForScanning(stream);
                    }
                }
                
                logger.debug("Finished resetting stream " + stream.getName()); //$NON-NLS-1$
            }
        }        
        catch (Exception e)
        {
            logger.debug("Exception: " + e.toString()); //$NON-NLS-1$
            logger.debug("Exception: " + e.getMessage());  //$NON-NLS-1$
            throw new TeamRepositoryException(e);
        }
        
        logger.debug("Finished resetting streams"); //$NON-NLS-1$
        
        String[] rc = new String[messages.size()];
        // The collected messages replace resetMessages, which reset returns.
        resetMessages = messages.toArray(rc);
        
        exit("doReset"); //$NON-NLS-1$
	}
		
	/**
     * Reset launches an asynchronous thread to delete all
     * related system data.  The caller will use the method
     * getResetOrUpdateStatus(String resetId) to get the current status of the 
     * request.  A unique id string to track the request will
     * be returned to caller.
     * 
     * @param streamUUIDs
     *            an array of stream uuids
     * 
     * @param resetType
     *            an int representing the type of reset to use. 
     *            
     *            @see com.ibm.team.enterprise.metadata.collection.common.service.IMetadataCollectionService
     * 
     * @return String - an id to be used with the getResetOrUpdateStatus(String resetId)
     *         method.
     */
 	public String reset2(String[] streamUUIDs, int resetType) throws TeamRepositoryException {		
		// Asynchronous reset. It checks permission and process advice as reset does, hands the
		// work to doReset2 and returns a request id. The id is the caller's user id followed by
		// the current milliseconds, so user "u1" at 5000 ms gives "u15000". The shared lock
		// messages are cleared first, so later status polls do not return messages left from
		// earlier requests.
		enter("reset2"); //$NON-NLS-1$
		logger.debug("reset type = " + resetType); //$NON-NLS-1$
        
        // Clear previous status messages

        this.resetLockMessages = null;
		String requestId = this.getAuthenticatedUserId() 
            + System.currentTimeMillis();
		init();
		
		if(resetType == RESET_TYPE_RESCAN) {
	           IPermissionService permissionService = (IPermissionService)
	                    getService(IPermissionService.class);
	           permissionService.assertPermissionWithMessage("JazzAdmins", //$NON-NLS-1$
	               Messages.getCommonString("MetadataCollectionService.OPERATION_INSERT")); //$NON-NLS-1$
		}
		IProjectArea processArea = getProjectAreaFromStreamId(streamUUIDs[0]);
	    IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.resetSourceCodeData", null, processArea) //$NON-NLS-1$
        {

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
            {
                return null;
            }

            @Override
            public String[] getActions()
            {
                return ProcessConstants.RESET_SOURCECODE_DATA_OPERATION_ACTION;
            }
            
        });
        
        doReset2(streamUUIDs, resetType, makeJfsClientUtil(), requestId);
        
        exit("reset2"); //$NON-NLS-1$
        
        return requestId;
    }
	
	
    /**
     * Unlock runs on the calling thread and registers no request, so a status poll for its id
     * reports COMPLETE with no messages. Delete and rescan run resetStreams on a new thread that
     * is registered under resetId before it starts. Any Throwable from that thread is stored under
     * the same id.
     */
    private void doReset2(String[] streamUUIDs, int resetType, JfsClientUtil jfsClientUtil,
        String resetId) throws TeamRepositoryException
    {
        
        enter("doReset2"); //$NON-NLS-1$
        
        if(resetThreads == null) this.resetThreads = new HashMap<String, Thread>();
        if(resetErrors == null) this.resetErrors = new HashMap<String, Throwable>();

        // The unlock function will be blocking.
        
        if(resetType == RESET_TYPE_UNLOCK) {
            logger.debug("Unlocking streams . . ."); //$NON-NLS-1$
            for (String streamUUID : streamUUIDs) {
                IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamUUID), null);
                IWorkspace stream = (IWorkspace) this.fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
                unlockStreamForScanning(stream);
            }
            logger.debug("Finished unlocking streams."); //$NON-NLS-1$
        }
        else {
            // The caller's TeamServiceContext is duplicated so the worker can install it as
            // current. The worker restores its previous context in finally, whether the work
            // returns or throws.
            final TeamServiceContext threadContext = TeamServiceContext.duplicateContext();
            // Don't want to reference servlet request in new task/thread, so don't copy it.
            threadContext.setHttpServletRequest(null);
            final Runnable runnable = 
                new Runnable()
                {
                    public void run()
                    {
                        TeamServiceContext saved = TeamServiceContext.setCurrent(threadContext);
                        try
                        {
                            resetStreams(streamUUIDs, resetType, jfsClientUtil);
                            return;
                        }
                        // We will report Throwables back to client
                        catch (java.lang.Throwable e) 
                        {
                            // Throwable is caught, so Errors as well as exceptions reach the
                            // status poll, under the same monitor that guards the maps.
                            synchronized(lock) {
                                resetErrors.put(resetId, e);
                            }
                        }
                        finally
                        {
                            TeamServiceContext.setCurrent(saved);
                        }
                    }
                };
            final Thread thread = ThreadHelper.createThread(runnable, "Reset Source Code Data", fDescriptionService); //$NON-NLS-1$
            // The thread is registered and any stale error for the same id cleared under the lock;
            // only then is the thread started.
            synchronized(lock) {
                resetThreads.put(resetId, thread);
                resetErrors.remove(resetId);
            }
            thread.start();
        }
        
        exit("doReset2"); //$NON-NLS-1$
    }
    
    /**
     * Body of the background reset for delete and rescan. It handles keys as doReset does, except
     * that a rescan deletes the internal workspaces before the forced scan;
     * updateMetadataForStream then creates new ones and, since force is set, scans every component
     * in full. Lock messages go to resetLockMessages only after every stream has been processed.
     * An exception ends the loop, wrapped.
     */
    private void resetStreams(
        String[] streamUUIDs, int resetType, JfsClientUtil jfsClientUtil)
            throws TeamRepositoryException {

        enter("resetStreams"); //$NON-NLS-1$

        // Only used for resets.  Unlock messages will be null.
        ArrayList<String> lockMessages = new ArrayList<String>();
        
        for (String streamUUID : streamUUIDs) {
            IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamUUID), null);
            IWorkspace stream = (IWorkspace) this.fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
            
            logger.debug("Resetting stream " + stream.getName()); //$NON-NLS-1$
            
            // Always perform the unlocking and locking for every scenario of unlock and reset.
            
            String existingLock = (String) stream.getProperties().get("team.enterprise.scan.key"); //$NON-NLS-1$
            if (existingLock != null) {
                try {
                    logger.debug("Stream is already locked for scanning. Key = " + existingLock); //$NON-NLS-1$
                    if (isAutoUnlockStreamNecessary(stream)) {
                        logger.debug("Automatically unlock this stream " + stream.getName() + " because it was locked before the server restarted"); //$NON-NLS-1$ //$NON-NLS-2$
                        stream = unlockStreamForScanning(stream);
                    } else {
                        boolean locked = true;
                        for( int j = 0; j < 12 && locked; j++ ) {
                            Thread.sleep(5000);
                            WorkspaceRefreshParameter parm = 
                                ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
                            parm.setWorkspace((IWorkspaceHandle)stream.getItemType().createItemHandle(stream.getItemId(), stream.getStateId()));
                            WorkspaceRefreshResult[] results = fSCMService.refreshWorkspaces(
                                new WorkspaceRefreshParameter[] {parm}, null);
                            stream = results[0].getWorkspace();
                            if( stream.getProperties().get("team.enterprise.scan.key") == null ) locked = false; //$NON-NLS-1$
                        }
                        if(locked) {
                            String message = NLS.bind(Messages.getCommonString("MetadataCollectionService.3"), stream.getName()); //$NON-NLS-1$
                            lockMessages.add(message);
                            logger.error(message);
                            continue;
                        }
                        logger.debug("Stream is now unlocked for scanning"); //$NON-NLS-1$
                    }
                } catch (Exception e) {
                    throw new TeamRepositoryException(e);
                }
            }
            
            try {
                String scanlockKey = MetadataCollectionServiceUtil.createScanlockKey(stream);
                this.fSCMService = (IScmService) getService(IScmService.class);                
                stream = lockStreamForScanning(stream, scanlockKey);
  
                // Always delete for reset/delete or reset/rescan
                logger.debug("Deleting stream resources. (Always delete for reset/delete or reset/rescan)."); //$NON-NLS-1$
                // A new JFS client is built here for each stream rather than reusing
                // jfsClientUtil.
                StreamHelper streamHelper = new StreamHelper(streamUUID, this.makeJfsClientUtil(), this.fJPIMappingService, this.fComponentResourceMaxSize, false);
                streamHelper.deleteStreamResource();
                
                if( resetType == RESET_TYPE_DELETE ) {
                    logger.debug("Deleting internal workspace for stream " + stream.getName()); //$NON-NLS-1$
                    deleteMetadataWorkspace(streamUUID);
                }
                if( resetType == RESET_TYPE_RESCAN ) {
                    logger.debug("Rescanning files for stream " + stream.getName()); //$NON-NLS-1$
                    deleteMetadataWorkspace(streamUUID);
                    updateMetadataForStream(stream, true, scanlockKey);
                }
            } catch (Exception e) {
                logger.debug("Exception occured while rescanning files for stream " + stream.getName());  //$NON-NLS-1$
                logger.debug("Exception = " + e.toString());  //$NON-NLS-1$
                logger.debug("Exception message = " + e.getMessage()); //$NON-NLS-1$
                logger.debug(e);
                throw new TeamRepositoryException(e);
            } finally{
                // The stream is unlocked whether the deletion or rescan succeeded or threw.
                unlockStreamForScanning(stream);
            }
                
            logger.debug("Finished resetting stream " + stream.getName()); //$NON-NLS-1$
        }
        
        this.resetLockMessages = lockMessages;
        
        exit("resetStreams"); //$NON-NLS-1$
    }
	    
	/**
	 * Throws exception if the thread recieved an exception 
	 * caused by a possible repository exception.
	 * 
	 * @param resetId
	 *            - the string uuid to identify this search.
	 *  
	 * @return String[] - Array of messages.  First element by convention
	 *         is always the status.
	 *         
	 *         In Progress Case: 1 element string return.
	 *         
	 *             messages[0] = @see MetadataCollectionService.IN_PROGRESS
	 * 
	 *         Complete Case: n + 1 element string array.
	 *               possible n + messages.
	 *            
	 *            
	 */
    public String[] getResetOrUpdateStatus(String resetId) throws TeamRepositoryException 
    {
        // Polls a background reset or update by id. A stored Throwable is rethrown wrapped, and
        // its entries stay in place, so every later poll for that id rethrows it. While the thread
        // is alive the call sleeps 5 seconds and then answers IN_PROGRESS. Otherwise COMPLETE is
        // inserted at index 0 of the shared lock messages, the id's entries are removed and the
        // list is returned. An id that was never registered also reports COMPLETE.
        enter("getResetOrUpdateStatus.  ResetId = " + resetId); //$NON-NLS-1$
        boolean inProgress = false;
        Throwable error = null;
        Thread resetThread = null;
        synchronized(lock) {
            resetThread = resetThreads.get(resetId);
            // The thread and error lookups happen together under the monitor, so they come from
            // one consistent view of the maps.
            inProgress = (resetThread != null && resetThread.isAlive()) ? true : false;
            error = this.resetErrors.get(resetId);
        }
        
        if(error != null) {
            logger.debug("Exception error recieved from thread.  ResetId = " + resetId); //$NON-NLS-1$
            logger.debug("Exception = " + error.toString());  //$NON-NLS-1$
            logger.debug("Exception message = " + error.getMessage()); //$NON-NLS-1$
            logger.debug(error.getStackTrace());
            throw new TeamRepositoryException(error);
        }
        
        if(inProgress) {
            exit("getResetOrUpdateStatus"); //$NON-NLS-1$
            try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				
			}
            // The sleep happens after the monitor is released, so it holds up only this poll.
            return new String[] { IN_PROGRESS };
        }
        else {
            
            // Only used for resets
            if(this.resetLockMessages != null) {
                this.resetLockMessages.add(0, COMPLETE);
            }
            else {
                this.resetLockMessages = new ArrayList<String>();
                this.resetLockMessages.add(COMPLETE);
            }
            
            this.resetThreads.remove(resetId);
            this.resetErrors.remove(resetId);
            
            exit("getResetOrUpdateStatus"); //$NON-NLS-1$
            return this.resetLockMessages.toArray(new String[this.resetLockMessages.size()]);
        }
    }
	
	/**
	 * Always needs JazzAdmins, then process advice for the update action. doUpdate starts
	 * updateStreams in the background, and the request id (user id plus current milliseconds, as
	 * in reset2) is returned for getResetOrUpdateStatus.
	 */
	public String update(String[] streamUUIDs) throws TeamRepositoryException {
	    enter("update");     //$NON-NLS-1$
        init();
	    
        String updateId = 
            this.getAuthenticatedUserId() + System.currentTimeMillis();
        this.resetLockMessages = null; // Clear lock messages
		
        // Validate Permission
        
        IPermissionService permissionService = (IPermissionService)
                getService(IPermissionService.class);
        permissionService.assertPermissionWithMessage("JazzAdmins",
                Messages.getCommonString("MetadataCollectionService.UPDATE_OPERATION")); //$NON-NLS-1$ 
        
        // Validate process operation
        
        IProjectArea processArea = getProjectAreaFromStreamId(streamUUIDs[0]);
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.updateSourceCodeData", null, processArea) //$NON-NLS-1$
        {

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                throws TeamRepositoryException
            {
                // Not really used
                return null;
            }

            @Override
            public String[] getActions()
            {
                return ProcessConstants.UPDATE_SOURCECODE_DATA_OPERATION_ACTION;
            }
            
        });

        // Launch update thread
        
        doUpdate(streamUUIDs, makeJfsClientUtil(), updateId);

        exit("update"); //$NON-NLS-1$
        
        return updateId;
    }

    /**
     * Sets up the thread as doReset2 does, with updateStreams as the body. Updates and resets
     * share the thread and error maps, so one status method serves both.
     */
    private void doUpdate(String[] streamUUIDs, JfsClientUtil jfsClientUtil, String updateId) 
        throws TeamRepositoryException {

        enter("doUpdate"); //$NON-NLS-1$
        if(resetThreads == null) this.resetThreads = new HashMap<String, Thread>();
        if(resetErrors == null) this.resetErrors = new HashMap<String, Throwable>();

        final TeamServiceContext threadContext = TeamServiceContext.duplicateContext();
        // Don't want to reference servlet request in new task/thread, so don't copy it.
        threadContext.setHttpServletRequest(null);
        final Runnable runnable = 
            new Runnable()
            {
                public void run()
                {
                    TeamServiceContext saved = TeamServiceContext.setCurrent(threadContext);
                    try
                    {
                        updateStreams(streamUUIDs, jfsClientUtil);
                        return;
                    }
                    // We will report Throwables back to client
                    catch (java.lang.Throwable e) 
                    {
                        synchronized(lock) {
                            resetErrors.put(updateId, e);
                        }
                    }
                    finally
                    {
                        TeamServiceContext.setCurrent(saved);
                    }
                }
            };
        final Thread thread = ThreadHelper.createThread(runnable, "Update Source Code Data", fDescriptionService); //$NON-NLS-1$
        synchronized(lock) {
            resetThreads.put(updateId, thread);
            resetErrors.remove(updateId);
        }
        thread.start();
        
        exit("doUpdate"); //$NON-NLS-1$
    }

    /**
     * Like resetStreams but deletes nothing: each stream is unlocked or waited on, locked, updated
     * with force false and unlocked. A stream still locked after about 60 seconds adds a message
     * and is skipped. Any other exception ends the loop and is wrapped. Lock messages are
     * published only when every stream has finished.
     */
    private void updateStreams(String[] streamUUIDs, JfsClientUtil jfsClientUtil) throws TeamRepositoryException {
        enter("updateStreams"); //$NON-NLS-1$

        // Only used for resets.  Unlock messages will be null.
        ArrayList<String> lockMessages = new ArrayList<String>();
        
        try {
            for (String streamUUID : streamUUIDs) {
                IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamUUID), null);
                IWorkspace stream = (IWorkspace) this.fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
                
                String existingLock = (String) stream.getProperties().get("team.enterprise.scan.key"); //$NON-NLS-1$
                if (existingLock != null) {
                    
                    if (isAutoUnlockStreamNecessary(stream)) {
                        logger.debug("Automatically unlock this stream " + stream.getName() + " because it was locked before the server restarted"); //$NON-NLS-1$ //$NON-NLS-2$
                        stream = unlockStreamForScanning(stream);
                    } else {
                        boolean locked = true;
                        for( int j = 0; j < 12 && locked; j++ ) {
                            Thread.sleep(5000);
                            WorkspaceRefreshParameter parm = 
                                ScmDtoFactory.eINSTANCE.createWorkspaceRefreshParameter();
                            parm.setWorkspace((IWorkspaceHandle)stream.getItemType().createItemHandle(stream.getItemId(), stream.getStateId()));
                            WorkspaceRefreshResult[] results = fSCMService.refreshWorkspaces(
                                new WorkspaceRefreshParameter[] {parm}, null);
                            stream = results[0].getWorkspace();
                            if( stream.getProperties().get("team.enterprise.scan.key") == null ) locked = false; //$NON-NLS-1$
                        }
                        if(locked) {
                            String message = NLS.bind(Messages.getCommonString("MetadataCollectionService.3"), stream.getName()); //$NON-NLS-1$
                            lockMessages.add(message);
                            logger.error(message);
                            continue;
                        }
                    }    
                }
                
                try {
                    String scanlockKey = MetadataCollectionServiceUtil.createScanlockKey(stream);
                    this.fSCMService = (IScmService) getService(IScmService.class);                
                    stream = lockStreamForScanning(stream, scanlockKey);
    
                    // An unforced update, so shareIndexesForComponentAdditionOrReplacement and the
                    // change-set path both apply.
                    updateMetadataForStream(stream, false, scanlockKey);
                } finally{
                    unlockStreamForScanning(stream);
                }


            }
        }
        catch (Exception e)
        {
            logger.debug("Exception occured while updating streams ");  //$NON-NLS-1$
            logger.debug("Exception = " + e.toString());  //$NON-NLS-1$
            logger.debug("Exception message = " + e.getMessage()); //$NON-NLS-1$
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
        
        this.resetLockMessages = lockMessages;
        
        exit("updateStreams"); //$NON-NLS-1$
    }
	    
    /**
     * Return the RDF triples in Turtle format with all the
     * statements apply to the given resource. In addition, indicate if any of the statements
     * are user added.
     * 
     * @param componentUUID
     * @param fileItemUUID
     * @return   Transport file xml string
     */
    public String getSourceFileMetadata(String streamUUID, String componentUUID, String fileItemUUID) throws TeamRepositoryException {
    	
    	// Reads the file's RDF from the component's stored data and converts it to a transport
    	// file in Turtle form. It marks the properties that also appear in the user-added data and
    	// returns the list as transport XML. When no transport file is produced, the XML holds an
    	// empty list. Every exception is wrapped in TeamRepositoryException.
    	enter("getSourceFileMetadata");         //$NON-NLS-1$
    	init();
    	
    	try {
            
    	    JfsClientUtil jfsClientUtil = this.makeJfsClientUtil();
    	    StreamHelper streamHelper = new StreamHelper(streamUUID, jfsClientUtil, this.fJPIMappingService, this.fComponentResourceMaxSize, false);
    		ComponentHelper componentHelper = streamHelper.openComponent(componentUUID);
    	    String rdf = componentHelper.getFileMetadata(fileItemUUID);
    	    TransportFile tFile = 
    	        MetadataCollectionServiceUtil.createTransportFileFromRDF(rdf, fileItemUUID, "TURTLE");  //$NON-NLS-1$
    	    ArrayList<TransportFile> tFiles = new ArrayList<TransportFile>();
    	    if (tFile != null) {
    	        // Flagging changes tFile in place before it is added to the list.
    	        flagUserAddedMetadata(fileItemUUID, tFile, jfsClientUtil);
    	        tFiles.add(tFile);
    	    }
        	String xml = TransportUtil.toXML(tFiles);
        	
            logger.debug("Returning Transport File:"); //$NON-NLS-1$
        	logger.debug(xml);

        	exit("getSourceFileMetadata");     //$NON-NLS-1$
        	
        	return xml;
        	
        } catch (Exception e) {
        	logger.debug(e.getStackTrace());
        	throw new TeamRepositoryException(e);
		}
    }

    /**
     * Marks the properties of the transport file that were added by the user.
     */
    @SuppressWarnings("unchecked")
    protected void flagUserAddedMetadata(String fileItemUUID, TransportFile tFile,
        JfsClientUtil jfsClientUtil) throws TeamRepositoryException {

        // Get the user added property set information
        
        try
        {
            // For each user-added property, the first property of tFile equal to it under
            // TransportProperty.equals is marked user added; user-added properties with no match
            // are ignored. Example: two user-added properties checked against a file with five, of
            // which one is equal, mark one property. With no user-added resource, tFile is left
            // unchanged.
            TransportFile userAddedFile = 
                getUserAddedMetadata(fileItemUUID, jfsClientUtil);
            
            if (userAddedFile == null) {
                return;
            }
            
            // Compare the transport file against the user added properties
            
            for (TransportProperty property : userAddedFile.getProperties()) {
                boolean foundMatch = false;
                // The inner loop stops at the first match, so duplicate equal properties in tFile
                // leave later copies unmarked.
                for (int i = 0; i < tFile.getProperties().size() && !foundMatch; i++) {
                    TransportProperty tProperty =
                        (TransportProperty) tFile.getProperties().get(i);
                    if (property.equals(tProperty)) {
                        tProperty.setUserAdded(true);
                        foundMatch = true;
                    }
                }
            }
         }
         catch (Exception e)
        {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * Parses a JSON array of stream objects. For each object with a UUID, the process of that
     * stream's project area advises the select-streams action, and the property update runs inside
     * the operation's run body. Each stream gets its own operation, so streams under different
     * project areas are each checked against their own process. A null parse result means nothing
     * to update; an IOException from parsing becomes a TeamRepositoryException.
     */
    @SuppressWarnings("unchecked")
	public void updateScanningStatusForStreams(String jsonString) throws TeamRepositoryException {
    	
    	init();
    	
    	try {
			JSONArray streams = JSONArray.parse(new StringReader(jsonString));

			// nothing to update
		    if ( streams == null ) return;
			
			for (int i = 0; i < streams.size(); i++) {
			JSONObject jsonStream = (JSONObject)streams.get(i);
			String uuid = (String)jsonStream.get("UUID"); //$NON-NLS-1$
			if (uuid == null) continue;
			// The single object is wrapped in its own array so doUpdateScanningStatusForStreams,
			// which takes an array, can serve one stream at a time.
			final JSONArray streamToUpdate = new JSONArray();
			streamToUpdate.add(jsonStream);
			
			// set up process operation to perform the update
			IProjectArea processArea = getProjectAreaFromStreamId(uuid);
		    IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
	        IServerProcess serverProcess = processService.getServerProcess(processArea);
	        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.selectStreamsSourceCodeData", null, processArea) //$NON-NLS-1$
	        {

	            @Override
	            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
	                throws TeamRepositoryException
	            {
	            	doUpdateScanningStatusForStreams(streamToUpdate);
	                return null;
	            }

	            @Override
	            public String[] getActions()
	            {
	                return ProcessConstants.SELECT_STREAMS_FOR_SCANNING_SOURCECODE_DATA_OPERATION_ACTION;
	            }
	            
	        });

		    
			}
		} catch (IOException ioe) {
			throw new TeamRepositoryException(ioe.getMessage());
		}
	}

	/**
	 * Sets the scan flag and the user added data version on each stream in the array.
	 */
	private void doUpdateScanningStatusForStreams(JSONArray streams) throws TeamRepositoryException {
		
		// update the streams
		for (int i=0; i<streams.size(); i++) {
			// Each stream with a UUID gets its scan flag, "false" when absent, and the current
			// user-added data version. With the version stamped, updateMetadata will not migrate
			// user-added data for a stream selected this way.
			JSONObject jsonStream = (JSONObject)streams.get(i);
			String uuid = (String)jsonStream.get("UUID"); //$NON-NLS-1$
			String scanFlag = (String)jsonStream.get("scanFlag");		 //$NON-NLS-1$
			//if the scan flag is null, then set to "false"
			if ( scanFlag == null ) scanFlag = "false"; //$NON-NLS-1$
			
			if (uuid != null) {
				// A handle with no state id is enough for setWorkspaceProperty here; the stream is
				// never fetched.
				IWorkspaceHandle wsHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
                this.fSCMService.setWorkspaceProperty(wsHandle,
                    "team.enterprise.scan.stream", //$NON-NLS-1$
                    scanFlag, null, null);
                this.fSCMService.setWorkspaceProperty(wsHandle,
                    "team.enterprise.user.added.data.version", //$NON-NLS-1$
                    CURRENT_USER_ADDED_DATA_VERSION, null, null);
			}
		}		
		
	}

	/**
	 * Unlike reset, the work runs inside run(), so doSetSourceFileMetadata executes only when the
	 * process actually runs the save action. fileMetadata is transport XML supplied by the client.
	 */
	public void setSourceFileMetadata(final String streamUUID, final String componentUUID, final String fileItemUUID, final String fileMetadata) throws TeamRepositoryException {
    	
    	enter("setSourceFileMetadata");         //$NON-NLS-1$
    	logger.debug("Received Transport File:"); //$NON-NLS-1$
    	logger.debug(fileMetadata);

    	init();
    	
        IProjectArea processArea = getProjectAreaFromStreamId(streamUUID);
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.teamz.dep.query.server.saveSourceCodeData", null, processArea) //$NON-NLS-1$
        {

            @Override
            public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                throws TeamRepositoryException
            {
                doSetSourceFileMetadata(streamUUID, componentUUID, fileItemUUID, fileMetadata, makeJfsClientUtil());
                return null;
            }

            @Override
            public String[] getActions()
            {
                return ProcessConstants.SAVE_SOURCECODE_DATA_OPERATION_ACTION;
            }
            
        });
    	
        exit("setSourceFileMetadata"); //$NON-NLS-1$
    }
    
    /**
     * Uses only the first transport file in the XML. Its user-added properties are stored
     * separately, then the whole file is converted to Turtle RDF and written into the component's
     * stored data; the component is closed and the stream data stored to JFS. An empty list makes
     * get(0) throw, and that is wrapped like any other exception.
     */
    protected void doSetSourceFileMetadata(
        final String streamUUID, final String componentUUID, final String fileItemUUID, 
        final String fileMetadata, final JfsClientUtil jfsClientUtil) throws TeamRepositoryException {
		try {
			
			List<TransportFile> tFiles = TransportUtil.fromXML(fileMetadata);

            storeUserAddedMetadata(fileItemUUID, tFiles.get(0), jfsClientUtil);
			
			String rdf = MetadataCollectionServiceUtil.convertTransportFileToRDF(tFiles.get(0), streamUUID, fileItemUUID, "TURTLE");			 //$NON-NLS-1$
			        	
			StreamHelper streamHelper = new StreamHelper(streamUUID, this.makeJfsClientUtil(), this.fJPIMappingService, this.fComponentResourceMaxSize, false);
    	    ComponentHelper componentHelper = streamHelper.openComponent(componentUUID);
	    	componentHelper.putFileMetadata(fileItemUUID, rdf);
	    	// The component is closed before storeToJFS, so the stored stream data includes the
	    	// new file metadata.
	    	streamHelper.closeComponent(componentUUID);
	    	streamHelper.storeToJFS();

        } catch (Exception e) {
        	logger.debug(e.getStackTrace());
        	throw new TeamRepositoryException(e);
		}
    }

    /**
     * Store the RDF triples that have been designated as user added.
     * 
     * @param fileItemUUID
     * @param tFile
     * @param jfsClientUtil
     * @throws TeamRepositoryException
     */
    protected void storeUserAddedMetadata(String fileItemUUID, TransportFile tFile,
        JfsClientUtil jfsClientUtil) throws TeamRepositoryException {

        // Keeps only the properties flagged user added, under a URI with the stream id removed and
        // under the slug "_itemId=" plus the file item UUID, so the data is keyed by file item
        // rather than by stream. An existing resource is deleted first and replaced. A file with
        // no flagged properties still writes a resource with an empty property list.
        try
        {
            // Only record user added properties
            
            String userAddedFileURI = removeStreamId(tFile.getMetadataURI());
            TransportFile userAddedFile = new TransportFile(userAddedFileURI);
            for (TransportProperty property : tFile.getProperties()) {
                if (property.isUserAdded()) {
                    userAddedFile.getProperties().add(property);
                }
            }
            
            String slug = ITEM_ID_TAG + fileItemUUID;
            
            // If there is an existing property set, delete it before saving the updated data
            
            if (jfsClientUtil.existsResource("team_enterprise_user_metadata",  //$NON-NLS-1$
                slug, "application/xml")) //$NON-NLS-1$
            {
                jfsClientUtil.deleteResource("team_enterprise_user_metadata", slug); //$NON-NLS-1$
            }
            
            List<TransportFile> tFiles = new ArrayList<TransportFile>();
            tFiles.add(userAddedFile);
            jfsClientUtil.createResourceUri("team_enterprise_user_metadata", //$NON-NLS-1$
                slug,
                TransportUtil.toXML(tFiles),
                "application/xml"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Update file resource URI to remove stream part from URI.
     * 
     * @param fileResourceURI
     * @return modified URI
     */
    private String removeStreamId(String fileResourceURI) {

        // Cuts out the text from the stream tag up to the item tag. Example:
        // "base_streamId=S_itemId=F" becomes "base_itemId=F".
        StringBuffer buf = new StringBuffer();
        int sidx = fileResourceURI.indexOf(STREAM_ID_TAG);
        int iidx = fileResourceURI.indexOf(ITEM_ID_TAG);
        if (sidx > -1 && iidx > -1)
        {
            buf.append(fileResourceURI.substring(0, sidx));
            buf.append(fileResourceURI.substring(iidx));
            return buf.toString();
        }
        // Arg was in an unexpected format, return original value
        return fileResourceURI;
    }
    
    /**
     * Delete resources based on the passed slug attribute
     * @param slugs
     */
    public void deleteResourcesBySlug(String[] slugs) {
        
        // Deletes each named resource in the team_enterprise_scd storage area if it exists; a
        // failure on one slug is logged and the loop moves on to the next.
        enter("deleteResourcesBySlug");     //$NON-NLS-1$
        init();
        
        JfsClientUtil jfsClientUtil = this.makeJfsClientUtil();
        
        for (String slug : slugs) {
	        try {
	            if (jfsClientUtil.existsResource("team_enterprise_scd", slug)) {   //$NON-NLS-1$
	                jfsClientUtil.deleteResource("team_enterprise_scd", slug);    //$NON-NLS-1$
	                logger.debug("Deleted resource for SCD slug :" + slug); //$NON-NLS-1$
	            }
	            else {
	                logger.debug("Resource is null for SCD slug :" + slug); //$NON-NLS-1$
	            }
	        }
	        catch (Exception e) {
	            logger.error(e);
	    	}
        }
        exit("deleteResourcesBySlug"); //$NON-NLS-1$
    }

    /**
     * Builds a change-event query: the item id equals the stream, the category is one of two
     * string arguments and, when since is given, the modified time is at or after it. Results come
     * newest first, capped at maxResults. The placeholders are created in this order, and
     * getChangeEvents fills them in the same order.
     */
    private List<IChangeEvent> runChangeEventsForItemsQuery(int maxResults, IWorkspaceHandle streamHandle, Timestamp since) throws TeamRepositoryException 
    {
        BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = null;
        predicate = model.item().itemId()._eq(query.newUUIDArg())
                ._and(model.eventCategory()._in(new IString[] { query.newStringArg(), query.newStringArg() }));
    
        IPredicate sincePredicate = null;
        
        if (since != null) {
            sincePredicate = model.modified()._gtOrEq(query.newDateTimeArg());
        }

        if (sincePredicate != null) {
            predicate = predicate._and(sincePredicate);
        }
        
        query.filter(predicate);
        query.orderByDsc(model.eventTime());
        query.setResultLimit(maxResults);

        return getChangeEvents(maxResults, streamHandle, query, since);
    }

    /**
     * The two categories bound to the query's string arguments: a component added to a stream and
     * a component replaced in a stream.
     */
    private static Object[] categories = 
        new Object[] {
        "com.ibm.team.scm.eventCategory.stream.component.add", //$NON-NLS-1$
        "com.ibm.team.scm.eventCategory.stream.component.replace" //$NON-NLS-1$
    };
    
    // build property marking a preview build
    private static final String PROPERTY_PREVIEW_BUILD = "teamz.build.dependency.previewBuild";
    // build properties artifact attached to a build result
    private static final String BUILD_PROPERTIES = "build.properties";

    /**
     * Fills the query arguments in placeholder order: stream item id, the two categories, then
     * since when present. With two categories, params has 3 entries without since and 4 with it.
     * All handles are drained and the page is closed in finally; the items are then fetched in
     * full and returned as a fixed-size list.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<IChangeEvent> getChangeEvents(int maxResults, IWorkspaceHandle streamHandle, IItemQuery query, Timestamp since) throws TeamRepositoryException {

        boolean hasSince = since != null;

        Object[] params = new Object[categories.length + (hasSince ? 2 : 1)];
        params[0] = streamHandle.getItemId();
        for (int i = 0; i < categories.length; i++) {
            params[i+1] = categories[i];
        }
        if (hasSince) {
            params[params.length - 1] = since;
        }
        
        List<IChangeEventHandle> handles = new ArrayList<IChangeEventHandle>(maxResults);
        IItemQueryResult page = this.fQueryService.queryItems(query, params);
        try {
            while(page.hasNext()) {
                handles.add((IChangeEventHandle) page.nextHandle());
            }
        } finally {
            page.close();
        }
     
        IItem[] changevents = 
            Utils.getItemsFromRepository(
                this.fRepositoryItemService,
                handles.toArray(new IItemHandle[handles.size()]),
                IRepositoryItemService.COMPLETE);
                  
        return (List) Arrays.asList(changevents);
    }
    
    /**
     * Finds components that entered the stream through an add or replace event since the last sync
     * timestamp. Where the event's seed was a scannable stream with its own sync workspace, it
     * copies that component into this stream's sync and scan workspaces and copies its stored data
     * through updateStreamComponentsFromBaseline. It returns true when any copy succeeded.
     * Components whose event seed was not a Workspace, or was a workspace that is not a stream,
     * are added to nonSharedComponentReplacements. A seed stream that is unflagged or has no sync
     * workspace leads to neither.
     */
    private boolean shareIndexesForComponentAdditionOrReplacement(
        IWorkspace metadataSyncWorkspace, IWorkspace stream,
        List<IComponentHandle> nonSharedComponentReplacements) throws TeamRepositoryException
    {
        boolean result = false;
        String streamId = stream.getItemId().getUuidValue();
        Map<String, String> properties = metadataSyncWorkspace.getProperties();
        String lastUpdate =
            properties.get("team.enterprise.workspace.last.update.timestamp"); //$NON-NLS-1$
        logger.debug("last update was " + lastUpdate); //$NON-NLS-1$
        IComponentHandle[] streamComponents =
            fSCMService.getComponentsForWorkspace(stream, null);
        logger.debug(
            "processing added or replaced components in stream"); //$NON-NLS-1$
        Timestamp since = null;
        if (lastUpdate != null) {
            // The stored property holds epoch milliseconds written by Long.toString; with no
            // timestamp, events of any age are considered.
            since = new Timestamp(Long.valueOf(lastUpdate).longValue());
        }
        // The limit allows one event per component plus 10; for example, 5 components allow 15
        // events.
        int maxResultNumber = streamComponents.length + 10;
        // find all the change events ie add or replace component in stream since last incremental update
        List<IChangeEvent> changeEvents =
            runChangeEventsForItemsQuery(maxResultNumber, stream, since);
        logger.debug(
            "size of change events about replaced & added components in stream : " //$NON-NLS-1$
                + changeEvents.size());
        if (changeEvents.size() > 0) {
            // foreach component in stream find replaced or added events in list
            // if found find out what kind of seed and whether it is stream
            // if it is stream then
            // update component from the seed's indexes
            for (IComponentHandle streamComponent : streamComponents) {
                logger.debug("checking component: " //$NON-NLS-1$
                    + streamComponent.getItemId().getUuidValue());
                // find change event for replace or add events for component
                for (IChangeEvent changeEvent : changeEvents) {
                    logger
                        .debug("change event time = " + changeEvent.getTime()); //$NON-NLS-1$
                    // The component UUID is read from the string extension keyed by the component
                    // item type name; events for other components are passed over.
                    String componentUUID =
                        (String)changeEvent
                            .getStringExtension(IComponent.ITEM_TYPE.getName());
                    if (componentUUID != null
                        && componentUUID.equals(streamComponent.getItemId().getUuidValue())) {
                        logger.debug("found change event for " + componentUUID); //$NON-NLS-1$
                        // determine if component added or replaced because of
                        // a workspace seed
                        String seedKind =
                            (String)changeEvent
                                .getStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.kind"); //$NON-NLS-1$
                        logger.debug("seed kind =  " + seedKind); //$NON-NLS-1$
                        if (seedKind != null && seedKind.equals("Workspace")) { //$NON-NLS-1$
                            String seedUUID =
                                (String)changeEvent
                                    .getStringExtension("com.ibm.team.scm.eventCategory.stream.extension.seed.id"); //$NON-NLS-1$
                            logger.debug("seed UUID = " + seedUUID); //$NON-NLS-1$
                            // A seed workspace that cannot be found is logged and leaves
                            // seedWorkspace null, so this component is neither shared nor queued.
                            UUID uuid = UUID.valueOf(seedUUID);
                            IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(uuid, null);
                            IWorkspace seedWorkspace = null;
                            try {
                                seedWorkspace = (IWorkspace) this.fRepositoryItemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
                            } catch (ItemNotFoundException e) {
                                logger.warn("could not find workspace for uuid:" + uuid); //$NON-NLS-1$
                            }
                            if (seedWorkspace != null) {
                                logger
                                    .debug("seed is for workspace " + seedWorkspace.getName() //$NON-NLS-1$
                                        + ", uuid = " + seedUUID); //$NON-NLS-1$
                                if (seedWorkspace.isStream()) {
                                    logger.debug("workspace  " + seedWorkspace.getName() + " is a stream"); //$NON-NLS-1$ //$NON-NLS-2$
                                    IWorkspaceHandle seedMetadataSyncWorkspace = null;
                                    Map<String, String> seedProperties =
                                        seedWorkspace.getProperties();
                                    String scannable =
                                        seedProperties
                                            .get("team.enterprise.scan.stream"); //$NON-NLS-1$
                                    if (scannable != null && Boolean.parseBoolean(scannable)) {
                                        logger
                                            .debug("Stream " + seedWorkspace.getName() //$NON-NLS-1$
                                                + " is flagged for scanning"); //$NON-NLS-1$
                                        seedMetadataSyncWorkspace =
                                            getMetadataSyncWorkspace(seedWorkspace);
                                    }
                                    if (seedMetadataSyncWorkspace != null) {
                                        // found a seed that can be shared
                                        List<String> componentIds = new ArrayList<String>();
                                        componentIds.add(streamComponent.getItemId().getUuidValue());
                                        logger
                                            .debug("updating the private workspace with the component of private workspace related to seed"); //$NON-NLS-1$
                                        // update the component in the metadata
                                        // workspace to use the same component in
                                        // seed
                                        boolean shareSCD = false;
                                        try {
                                            // replace the component in the sync workspace with
                                            // the one from the seed's sync workspace
                                            
                                            fSCMService.replaceComponent(metadataSyncWorkspace,
                                                streamComponent, seedMetadataSyncWorkspace, false, true, null, null, null);
                                                
                                            IWorkspace metadataScanWorkspace = getMetadataScanWorkspace(metadataSyncWorkspace);
                                            IWorkspace seedMetadataScanWorkspace = getMetadataScanWorkspace(seedMetadataSyncWorkspace);

                                            // For the scan workspace, do the same thing we
                                            // did for the sync workspace.
                                            
                                            try {
                                                fSCMService.replaceComponent(
                                                    metadataScanWorkspace,
                                                    streamComponent,
                                                    seedMetadataScanWorkspace,
                                                    false,
                                                    true,
                                                    null,
                                                    null,
                                                    null);
                                            } catch (ComponentNotInWorkspaceException e) {
                                                fSCMService.addComponentFromWorkspace(
                                                    metadataScanWorkspace,
                                                    streamComponent,
                                                    seedMetadataScanWorkspace,
                                                    false,
                                                    null,
                                                    null,
                                                    null);
                                            }
                                            // Set only after both the sync and the scan workspace
                                            // hold the seed's component; the sync-only fallback
                                            // below sets it as well.
                                            shareSCD = true;
                                        } catch (ComponentNotInWorkspaceException e) {
                                            // fall back to add if replace fails..
                                            try {
                                                fSCMService.addComponentFromWorkspace(metadataSyncWorkspace, streamComponent, seedMetadataSyncWorkspace, false, null, null, null);
                                                shareSCD = true;
                                            } catch (TeamRepositoryException e1) {
                                                // The component is fetched only for its name, to
                                                // make the warning readable.
                                                IComponent component = (IComponent) this.fRepositoryItemService.fetchItem(streamComponent,
                                                    new String[] {IComponent.NAME_PROPERTY});
                                                logger.warn("Failed to replace and add Component: " + component.getName() + " from Stream: " //$NON-NLS-1$ //$NON-NLS-2$
                                                    + seedWorkspace.getName() + " in Stream: " + metadataSyncWorkspace.getName() + ". Replace failed for reason: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                                            }
                                            catch(Exception e3) {
                                                logger
                                                    .warn("cannot add component", e3); //$NON-NLS-1$
                                            }
                                        }
                                        catch(Exception e4) {
                                            logger
                                                .warn("cannot replace component", e4); //$NON-NLS-1$
                                        }
                                        if (shareSCD) {
                                            logger.debug(
                                                "updating stream metadata from   " + seedWorkspace.getName() //$NON-NLS-1$
                                                    + " which uuid is" + seedUUID); //$NON-NLS-1$
                                            // The seed stream's UUID goes where a baseline id is
                                            // expected, and the list holds just this one
                                            // component, so only its stored data is copied.
                                            updateStreamComponentsFromBaseline(streamId, seedUUID,
                                                componentIds.toArray(new String[componentIds.size()]));
                                            // we have found at least one, so we
                                            // return true
                                            result = true;
                                        }
                                    }
                                }
                                else {
                                    // Seeds that are workspaces but not streams leave the
                                    // component to be replaced from the stream by
                                    // compareWorkspaces.
                                    if (!nonSharedComponentReplacements.contains(streamComponent)) {
                                        nonSharedComponentReplacements.add(streamComponent);
                                    }
                                }
                            }
                        }
                        else {
                            // Events whose seed kind is missing or is not Workspace are handled
                            // the same way.
                            if (!nonSharedComponentReplacements.contains(streamComponent)) {
                                nonSharedComponentReplacements.add(streamComponent);
                            }
                        }
                        break;
                    }
                }
            }
        }
        logger.debug("end of processing added or replaced components"); //$NON-NLS-1$
        return result;
    }
    
    /** 
     * Get the difference information detailing what components have been added
     * to or deleted from the remote workspace, and which replaced components are present in it.
     * 
     * @param localWorkspace
     *            - The local workspace which is the target workspace of the change sets.
     * 
     * @param remoteWorkspace
     *            - The workspace that contains the source change set data.
     *            
     * @param replacedComponents
     *            - The components that were replaced since the last scan, or null.
     * 
     * @return
     *            - A report detailing the components that have been changed between the two
     *              workspaces.
     * 
     * @throws TeamRepositoryException
     */
    private MetadataWorkspaceComparisionReport compareWorkspaces(
            IWorkspace localWorkspace, IWorkspace remoteWorkspace, List<IComponentHandle> replacedComponents) throws TeamRepositoryException {
       
        // Compares two workspaces, where local is the one to update and remote the reference, and
        // turns component differences into operations. Example: local {A,B}, remote {B,C} and
        // replaced [B] give a drop for A, an add for C and a replace of B from remote. Components
        // are matched by item id only. The sync report is kept for the change sets it lists.
        MetadataWorkspaceComparisionReport report =
            new MetadataWorkspaceComparisionReport(localWorkspace, remoteWorkspace);
        
        report.syncReport = fSCMService.compareWorkspaces(localWorkspace, remoteWorkspace,
            null, 1, new IComponentHandle[0], null, null);

        // Get lists of added, deleted, and old components in the sync workspace

        List<IComponentHandle> localComponents = report.syncReport.localComponents();
        List<IComponentHandle> remoteComponents = report.syncReport.remoteComponents();

        // If localComponent does not exist in remoteComponents, we know it has been
        // deleted from the stream

        for (IComponentHandle localComponent : localComponents) {
            if (!containsSameItem(remoteComponents, localComponent)) {
                report.componentOpDescriptors.add(
                    IComponentOpDescriptor.FACTORY.dropComponent(localComponent, false));
                report.deletedComponents.add(localComponent);
                logger.debug("Found deleted component " + localComponent.getItemId().getUuidValue()); //$NON-NLS-1$
            }
        }

        // If remoteComponent does not exist in localComponents, we know it has been
        // added to the stream

        for (IComponentHandle remoteComponent : remoteComponents) {
            if (!containsSameItem(localComponents, remoteComponent)) {
                report.componentOpDescriptors.add(
                    IComponentOpDescriptor.FACTORY.addComponent(remoteComponent, false));                
                report.newComponents.add(remoteComponent);                
                logger.debug("Found new component " + remoteComponent.getItemId().getUuidValue()); //$NON-NLS-1$
            }
        }

        // Replaced components still present in the remote workspace are replaced from it.
        
        if (replacedComponents != null) {
            for (IComponentHandle replacedComponent : replacedComponents) {
                if (containsSameItem(remoteComponents, replacedComponent)) {
                    report.componentReplacementOpDescriptors.add(
                        IComponentOpDescriptor.FACTORY.replaceComponent(
                            replacedComponent, remoteWorkspace, false));
                    logger.debug("Found replaced component " + replacedComponent.getItemId().getUuidValue()); //$NON-NLS-1$
                }
            }
        }
    
        return report;
    }

    /**
     * Linear search by item id only, so handles of one component at different states count as the
     * same item.
     */
    private boolean containsSameItem(List<IComponentHandle> handles, IComponentHandle handle) {
        for (IComponentHandle h : handles) {
            if (handle.sameItemId(h)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Scan all files for all components in the stream.
     * 
     * @param stream
     * @param streamHelper
     * @throws Exception
     */
    protected void scanForMetadata(IWorkspace stream, StreamHelper streamHelper)
    	throws Exception
    {
        // Full scan in two passes. First each component becomes a ComponentContext listing its
        // files; then each context is scanned into streamHelper. This method does not call
        // storeToJFS; its callers do.
        IComponentHandle[] componentHandles =
            fSCMService.getComponentsForWorkspace(stream, null);
        
        List<ComponentContext> componentContexts =
            new ArrayList<ComponentContext>();

        // First process all components with the stream for metadata scanning.
        
        PerfCounter pc = new PerfCounter(logger.getCcmLog(),
            "scanForMetadata(" + stream.getName() + ")");
        for (IComponentHandle componentHandle : componentHandles) {
            if (perfLogging) {
                pc.start("processComponent");
            }
            componentContexts.add(
                processComponentForMetadata(componentHandle, stream));
            if (perfLogging) {
                pc.stop("processComponent");
            }
        }

        // Now scan all of the components.
        
        for (ComponentContext componentContext : componentContexts) {
            if (perfLogging) {
                pc.start("updateComponentMetadata");
            }
            this.fScanMetadata.updateComponentMetadata(componentContext, streamHelper);
            if (perfLogging) {
                pc.stop("updateComponentMetadata");
            }
        }
        if (perfLogging) {
            pc.stop(true);
        }
    }
	
	/**
	 * Builds a ComponentContext for one component. It walks every folder from the root to collect
	 * file handles, then describes each file for the scanner. When the root gives no children map,
	 * the context is returned without files.
	 */
	protected ComponentContext processComponentForMetadata(IComponentHandle componentHandle, IWorkspace stream)
    	throws Exception
    {
    	enter("processComponentForMetadata"); //$NON-NLS-1$
    	logger.debug("Stream = " + stream.getName() + " componentId = " + componentHandle.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
    	
		ConfigurationUtility configuration = 
			new ConfigurationUtility(componentHandle, this.fSCMService, this.fServerSideVersionedContentService, stream);

		ComponentContext componentContext = 
			new ComponentContext(componentHandle, stream, configuration);
				
		if (configuration != null) {
			
			Map<String, IVersionableHandle> childrenMap = configuration.childEntriesForRoot();
		    
			if (childrenMap != null) {
				
				// Initial capacity of 2048 entries; the two lists grow side by side.
				List<IFileItemHandle>fileHandles = new ArrayList<IFileItemHandle>(0x800);
				List<Boolean> deletes = new ArrayList<Boolean>(0x800);
				
				processChildrenForMetadataScanning(componentContext, configuration, childrenMap, fileHandles, deletes);

				processFilesForMetadataScanning(componentContext, configuration, fileHandles, deletes);

			}
		}
		
		exit("processComponentForMetadata"); //$NON-NLS-1$
	    
		return componentContext;
    }

    /**
     * Depth-first walk. Folders recurse through their child entries; files are appended to files
     * with a matching false entry in delete, which keeps the two lists index-aligned. Other item
     * types are skipped.
     */
    protected void processChildrenForMetadataScanning(ComponentContext componentContext, 
    		ConfigurationUtility config, Map<String, IVersionableHandle> childrenMap, List<IFileItemHandle> files,
    		List<Boolean> delete) throws Exception {

    	List<IVersionable> children =
			config.fetchCompleteItems(new ArrayList<IVersionableHandle>(childrenMap.values()));

    	for (IVersionable v : children) {
    		if (v instanceof IFolderHandle) {
    			Map<String, IVersionableHandle> map = config.childEntries((IFolderHandle)v);
    			processChildrenForMetadataScanning(componentContext, config, map, files, delete);
    		} else if (v instanceof IFileItemHandle){
    			files.add((IFileItemHandle)v);
    			delete.add(Boolean.valueOf(false));
    		}
    	}
    }
    
    /**
     * Fetches the listed files in full and puts a ScanFileDesc into the context for each file that
     * has a language definition or counts as deleted. Null or non-file items are skipped.
     */
    protected void processFilesForMetadataScanning(ComponentContext componentContext, 
    	ConfigurationUtility config, List<IFileItemHandle> files, List<Boolean> deletes) throws Exception {
    	
    	List<IVersionable> fileItems = config.fetchCompleteItems(files);
    	
    	for (IVersionable item : fileItems) {
    		if ( item == null || !(item instanceof IFileItem) ) {
    		    logger.debug("File is null or of wrong type"); //$NON-NLS-1$
    		    continue;
    	    }
    		
    		IFileItem fileItem = (IFileItem)item;
    		// A file counts as deleted when its fetched name is null or empty.
    		boolean delete = fileItem.getName() == null || fileItem.getName().length() == 0;
    		
    		String filePath = calculateFilePath(fileItem, config);
    		ScanFileDesc sfd = new ScanFileDesc(fileItem, filePath, delete);
    		// Reads the language definition caches, so it needs them created first.
    		setLanguageDefinition(sfd);

    		if (sfd.getLanguageDefinition() != null || delete) {
    		    // Files without a language definition (eg binary) are not tracked
                componentContext.putFile(sfd);
    		}
            
    		logger.debug("Adding file " + filePath + " Delete = " + delete + " langDef = " + (sfd.getLanguageDefinition() != null ? sfd.getLanguageDefinition().getName() : "null")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	}
    	
    }
    
    /**
     * Finds the stream's sync workspaces by their fixed name and flow. For each one it deletes the
     * scan workspaces found through it, then the sync workspace itself. Nothing happens when none
     * are found.
     */
    public void deleteMetadataWorkspace(String streamId) throws TeamRepositoryException {
    	
    	// Initialize all services
    	
    	init();

    	// Query for our internal workspaces
         
        IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamId), null);
        List<IWorkspaceHandle> syncWorkspaces = findMetadataAcceptFlows(streamHandle,
            "TeamEnterpriseSourceCodeDataSyncWorkspace"); //$NON-NLS-1$
    	for (IWorkspaceHandle syncWorkspace : syncWorkspaces) {
    		List<IWorkspaceHandle> scanWorkspaces = findMetadataAcceptFlows(
	    		syncWorkspace, "TeamEnterpriseSourceCodeDataScanWorkspace"); //$NON-NLS-1$
    		for (IWorkspaceHandle scanWorkspace : scanWorkspaces) {
    			this.fSCMService.deleteWorkspace(scanWorkspace, null, null);
    		}
    		this.fSCMService.deleteWorkspace(syncWorkspace, null, null);
    	}
	}

    /**
     * Creates the sync workspace from the stream and the scan workspace from the sync workspace,
     * both owned by the admin contributor. findMetadataAcceptFlows searches by these exact names,
     * so the lookups depend on them. A full IWorkspace is used as is; a bare handle is fetched
     * first.
     */
    private IWorkspace[] createMetadataWorkspace(IWorkspaceHandle streamHandle) throws TeamRepositoryException {
    
    	init();
    	
    	IWorkspace stream =
    	    streamHandle instanceof IWorkspace ? (IWorkspace) streamHandle :
    	        (IWorkspace) this.fRepositoryItemService.fetchItem(
    	            streamHandle, IRepositoryItemService.COMPLETE);

        IWorkspace syncWorkspace = this.fSCMService.createWorkspace(CONTRIBUTOR_HANDLE,
            "TeamEnterpriseSourceCodeDataSyncWorkspace", //$NON-NLS-1$
            "TeamEnterpriseSourceCodeDataSyncWorkspace", //$NON-NLS-1$
            stream, null, stream, null, null, null).getWorkspace();

        IWorkspace scanWorkspace = createMetadataScanWorkspace(syncWorkspace);

        return new IWorkspace[] { syncWorkspace, scanWorkspace };
    }

    /**
     * Created from the sync workspace, so comparing scan against sync later yields the change sets
     * still to be scanned.
     */
    private IWorkspace createMetadataScanWorkspace(IWorkspaceHandle syncWorkspace) throws TeamRepositoryException {
    	return this.fSCMService.createWorkspace(CONTRIBUTOR_HANDLE,
            "TeamEnterpriseSourceCodeDataScanWorkspace", //$NON-NLS-1$
            "TeamEnterpriseSourceCodeDataScanWorkspace", //$NON-NLS-1$
            syncWorkspace, null, syncWorkspace, null, null, null) .getWorkspace();
    }
	
	/**
     * Compute the file path for the file by looking up the parents
     *  
     * @param fileItem
     * @return Fully qualified file path
     */
    protected String calculateFilePath(IFileItem fileItem, ConfigurationUtility config) throws TeamRepositoryException {
        // Starts with "/name" and prepends "/folder" for each parent until the chain ends or a
        // folder cannot be fetched; folders with an empty name add nothing. Example: a file a.cbl
        // in folder src under an unnamed root gives "/src/a.cbl".
        StringBuffer buffer = new StringBuffer("/" + fileItem.getName()); //$NON-NLS-1$
        IFolderHandle parentHandle = (IFolderHandle) fileItem.getParent();
        while (parentHandle != null) {
            IFolder folder = (IFolder) config.fetchItem(
                parentHandle,
                new String[] { IVersionable.NAME_PROPERTY, IVersionable.PARENT_PROPERTY });
            if (folder != null) {
                if (folder.getName().length() > 0) {
                    buffer.insert(0, "/" + folder.getName()); //$NON-NLS-1$
                }
                parentHandle = (IFolderHandle) folder.getParent();
            } else {
                parentHandle = null;
            }
        }
        return buffer.toString();
    }
        
    /**
     * Lists every stream with no result cap and keeps those owned by the project area itself or by
     * one of its team areas. It returns a JSON array of objects holding name, UUID and scanFlag.
     */
    @SuppressWarnings("unchecked")
	public String getScanningStatusForStreams(IProjectAreaHandle projectHandle) throws TeamRepositoryException {
    	
    	init();
    	
    	JSONArray jsonStreams = new JSONArray();
    	    	
    	// find all the streams in this project area, owned directly by the
    	// project area or by one of its team areas
    	
    	IScmQueryService scmQueryService = (IScmQueryService) getService(IScmQueryService.class);
        IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY.newInstance();
        criteria.setKind(1);
		// query for all the streams
		ItemQueryResult r = scmQueryService.findWorkspaces(criteria, Integer.MAX_VALUE, null);
		List<?> streamHandles = r.getItemHandles();
		// fetch all the team areas that this project is associated with 
		IProjectArea projectArea = (IProjectArea) fRepositoryItemService.fetchItem(
			projectHandle, IRepositoryItemService.COMPLETE);
		List<ITeamAreaHandle> teamAreaHandles = projectArea.getTeamAreas();
		//for each stream, fetch the info and test if match criteria for return
		if (streamHandles != null) {			
			for (int i=0; i<streamHandles.size(); i++) {
				IWorkspace stream = (IWorkspace) fRepositoryItemService.fetchItem(
					(IWorkspaceHandle) streamHandles.get(i), IRepositoryItemService.COMPLETE);
				//test if project directly owns stream
				boolean foundIt = false;
				// Ownership is compared by item id only, first against the project area and then
				// against each of its team areas until one matches.
				UUID ownerId = stream.getOwner().getItemId();
				if (ownerId.equals(projectHandle.getItemId()))
					jsonStreams.add(createJsonStream(stream));
				else {
					//else test teamAreas in project match owner of stream
					for (int j=0; j<teamAreaHandles.size() && !foundIt; j++) {
						if (ownerId.equals(teamAreaHandles.get(j).getItemId())) {
							foundIt = true;
							jsonStreams.add(createJsonStream(stream)); 
						}
					}
				}
			}
		}
		//serialize the array to json and pass back
		return jsonStreams.toString();
    }

	/**
	 * scanFlag holds the raw property value, or "false" when the property is absent.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject createJsonStream(IWorkspace stream) {
		JSONObject jsonStream = new JSONObject();
		jsonStream.put("name", stream.getName()); //$NON-NLS-1$
		jsonStream.put("UUID", stream.getItemId().getUuidValue()); //$NON-NLS-1$
		String isScanningOn = "false"; //$NON-NLS-1$
		String streamScanningFlag = (String)stream.getProperties().get("team.enterprise.scan.stream"); //$NON-NLS-1$
		if ( streamScanningFlag != null ) isScanningOn = streamScanningFlag;
		jsonStream.put("scanFlag", isScanningOn); //$NON-NLS-1$
		return jsonStream;
	}
     
    /**
     * Creates build baselines for  RDF files
     */
    public String[] createBuildBaseline(IWorkspaceHandle streamHandle, String buildDefinitonUUID, String buildResultUUID) throws Exception {

        // Refuses to create a baseline when the stream has no stored data. The error names the
        // stream and its id when the stream can be fetched, or only its UUID when the fetch fails.
        // Otherwise StreamHelper creates the baseline for the build definition and build result.
        enter("createMetadataBaseline"); //$NON-NLS-1$
        init();

        String streamId = streamHandle.getItemId().getUuidValue();
        StreamHelper streamHelper = 
            new StreamHelper(streamId, this.makeJfsClientUtil(), fJPIMappingService, fComponentResourceMaxSize, false);
        if (!streamHelper.streamResourceExists()) {
        	// Under some circumstances .getName() can throw
        	String streamInfo = streamHandle.getItemId().getUuidValue();
        	try {
				IWorkspace stream = 
				    (IWorkspace) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
				        streamHandle, IRepositoryItemService.COMPLETE);
				if( stream != null ) {
				    streamInfo = stream.getName() + " - " + stream.getItemHandle().getItemId(); 
				}
			} catch (Exception e) {
			}
        	throw new TeamRepositoryException( NLS.bind(Messages.getCommonString("MetadataCollectionService.5" ), streamInfo));
        }
        exit("createMetadataBaseline"); //$NON-NLS-1$
        return streamHelper.createBuildBaseline(buildDefinitonUUID, buildResultUUID);
    }

    /**
     * Deletes a source code data baseline
     * 
     * @param baselineURL The URL of the baseline to delete - can be just the slug or the entire baseline URL
     * @throws Exception if anything goes wrong
     */
    public void deleteMetadataBaseline(String baselineURL) throws Exception {
    	// Accepts either a bare slug or a full baseline URL. A fixed stream base prefix is
    	// stripped when present, and the remainder is used as the slug in team_enterprise_scd.
    	String slug = baselineURL;
    	if (baselineURL.startsWith("http://www.ibm.com/xmlns/prod/rational/rtc/scd/stream/")) //$NON-NLS-1$
    		slug = baselineURL.substring("http://www.ibm.com/xmlns/prod/rational/rtc/scd/stream/".length()); //$NON-NLS-1$
        makeJfsClientUtil().deleteResource("team_enterprise_scd", slug); //$NON-NLS-1$
    }
        	
    /**
     * No longer supported; always returns an empty map.
     */
    @Deprecated
    public Map<String, Map<Integer,String>> getMetadataComponentVersionsForStreams(IWorkspaceHandle streamHandle) throws TeamRepositoryException {
    	
    	Map<String, Map<Integer, String>> versions = new HashMap<String,Map<Integer,String>>();
    	
		return versions;
	}
    
    /**
     * No longer supported; always returns null.
     */
    @Deprecated
	public String getComponentMetadata(String streamUUID, String componentUUID, Integer resourceVolume, String version) throws TeamRepositoryException {
		
		String componentMetadata = null;
		
		return componentMetadata;
	}

    /**
     * No longer supported; does nothing.
     */
    @Deprecated
	public void setComponentMetadata(String streamUUID, String componentUUID, Integer resourceVolume, String metadata) throws TeamRepositoryException {
		
	}
    
    /**
     * Updates the components in the specified stream id
     * by getting the baseline ids for the components and getting the
     * content from the corresponding baseline resources.
     * 
     * The method returns a list of components that could not be updated
     * because a missing baseline id.
     * 
     * @param streamId This is the stream id to update
     * @param baselineId This is the baseline id from which to copy components
     * @param componentIds This is list of the components to update
     * @return an array of string corresponding to the components ids that could not be updated
     * @throws TeamRepositoryException
     */
    public String[] updateStreamComponentsFromBaseline(String streamId, String baselineId, String[] componentIds) throws TeamRepositoryException {
    	// For each component, loads the URL map that the baseline holds for it into the stream's
    	// stored data; components absent from the baseline are collected and returned. The stream
    	// data is stored once after the loop, even when no component was found.
    	ArrayList<String> missingComponentIds = new ArrayList<String>();
    	
    	init();
    	
    	StreamHelper streamHelper = 
    		new StreamHelper(
    		    streamId, makeJfsClientUtil(), fJPIMappingService, fComponentResourceMaxSize, false);
    	
    	SCDBaseline buildBaseline = new SCDBaseline(baselineId, makeJfsClientUtil());
    	
    	for (String componentId : componentIds) {
	    		Map<Integer, String> componentURLs = buildBaseline.getComponentUrls(componentId);
	    		if (componentURLs != null)
	    			streamHelper.updateStreamDirectoryFromJPIs(componentId, componentURLs, true);
	    		else
	    			missingComponentIds.add(componentId);
    	}
    	
    	streamHelper.storeToJFS();
    	
    	return (String[]) missingComponentIds.toArray(new String[missingComponentIds.size()]);
    }

    /**
     * Finds the transport file in the team_enterprise_user_metadata JFS
     * directory that corresponds to the fileItemUUID. If there is a transport
     * file, it will contain a list of TransportProperty objects where each object
     * contains the metadata that was marked by the user to be kept only for the current
     * file (fileItemUUID).
     *  
     * @param fileItemUUID
     * @param jfsClientUtil
     * @return Transport file containing user added metadata for the fileItemUUID
     */
    public static TransportFile getUserAddedMetadata(String fileItemUUID,
        JfsClientUtil jfsClientUtil) throws TeamRepositoryException {

        // See if there is user added property set information
        
        try
        {
            // Reads the user-added transport file for a file item from its item-based slug. The
            // storage area is created when missing, so even this read can write. It returns null
            // when there is no resource or when the resource holds anything other than exactly one
            // transport file; errors are wrapped.
            if (!jfsClientUtil.existsStorageArea("team_enterprise_user_metadata")) //$NON-NLS-1$
            {
                jfsClientUtil.createStorageArea("team_enterprise_user_metadata", true); //$NON-NLS-1$
            }

            String slug = ITEM_ID_TAG + fileItemUUID;
            InputStream is =
                jfsClientUtil.getResourceStream(
                    "team_enterprise_user_metadata", slug); //$NON-NLS-1$
            
            if (is != null)
            {
                List<TransportFile> tFiles =
                    TransportUtil.fromXML(MetadataCollectionServiceUtil.readInputStream(is));
                if (tFiles.size() == 1)
                {
                    return tFiles.get(0);
                }
            }
        }
        catch (Exception e)
        {
            logger.debug(e.getStackTrace());
            throw new TeamRepositoryException(e);
        }
        return null;
    }
    
    /**
     * Fetches the stream's owner as a process area. A project area is returned directly; for a
     * team area, its project area is fetched and returned, or null when it names none.
     */
    private IProjectArea getProjectAreaFromStreamId(String streamId)
            throws TeamRepositoryException
    {
        // Get the process area that owns the stream

        IWorkspaceHandle streamHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamId), null);
        IWorkspace stream = (IWorkspace) this.fRepositoryItemService.fetchItem(streamHandle,
                IRepositoryItemService.COMPLETE);

        IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)stream.getOwner();
        IProcessArea processArea = (IProcessArea) fRepositoryItemService
                .fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
        
        // The owner may already be the project area
        
        if (processArea instanceof IProjectArea)
        {
            return (IProjectArea)processArea;
        }

        // Otherwise resolve the project area of the team area
        
        IProjectAreaHandle projectHandle = processArea.getProjectArea();        
        if (projectHandle == null)
        {
            return null;
        }
        return (IProjectArea)this.fRepositoryItemService.fetchItem(projectHandle, IRepositoryItemService.COMPLETE); 
    }
        
    /**
     * Builds a SPARQL SELECT of every resource that is part of the given storage area, binding the
     * variable "resource" that populateUserAddedProperties reads.
     */
    private String getUserAddedDataQuery(String storageURL) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");  //$NON-NLS-1$
        buffer.append("SELECT ?resource \n"); //$NON-NLS-1$
        buffer.append("WHERE { \n  "); //$NON-NLS-1$
        buffer.append(
            "?resource dc:isPartOf <" + storageURL + ">.\n"); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append("}\n"); //$NON-NLS-1$
        return buffer.toString();
    }
    
    /**
     * The team.enterprise.language.definition user property, when set, gives a UUID that is looked
     * up through fLanguageDefinitionCache. Without it, the default definition for the file name is
     * used, cached by lowercase extension. A second file with the same UUID or extension finds the
     * cached entry and skips the service call. Both caches must exist first; in this class they
     * are created at the start of updateMetadataForStream.
     */
    private void setLanguageDefinition(ScanFileDesc fileDesc) throws Exception {

        IVersionable f = (IVersionable)fileDesc.getFileItem();
        ILanguageDefinition langDef = null;

        if( f != null ) {
            
            String languageDefUUID = (String) f.getUserProperties().get("team.enterprise.language.definition"); //$NON-NLS-1$
    
            if (languageDefUUID == null) {
                // This will work for non bound files (e.g. email.cpy)
                langDef =
                    this.fDefaultLanguageDefinitionCache.get(getFilePrefix(fileDesc.getFileName()));
    
                if (langDef == null) { // Item may not be in the cache
                    langDef =
                        this.fServerSideSystemDefinitionService
                            .getDefaultLanguageDefinition(fileDesc.getFileName());
                    this.fDefaultLanguageDefinitionCache
                        .put(getFilePrefix(fileDesc.getFileName()), langDef);
                }
            }
            else {
                langDef = this.fLanguageDefinitionCache.get(languageDefUUID);
    
                if (langDef == null) { // Item may not be in the cache
                    langDef =
                        this.fServerSideSystemDefinitionService
                            .getLanguageDefinition(UUID.valueOf(languageDefUUID));
    
                    this.fLanguageDefinitionCache.put(languageDefUUID, langDef);
                }
            }
            fileDesc.setLanguageDefinition(langDef);
        }
    }

    /**
     * Returns the lowercase text after the last dot, or null when there is no dot or the dot is
     * the final character. Example: "Member.CPY" gives "cpy", while "file." and "noext" give null.
     */
    private String getFilePrefix(String fileName) {
        String ext = null;
        
        int index = fileName.lastIndexOf(".");
        if (index != -1 && (index + 1 < fileName.length())) {
            ext = fileName.substring(index + 1);
        }
        
        if (ext == null || ext.equals("")) { //$NON-NLS-1$
            return null;
        }
        ext = ext.toLowerCase();
        return ext;
    }
    
    private void enter(String methodName) {
    	logger.debug("Entering MetadataCollectionService." + methodName); //$NON-NLS-1$
    }

    private void exit(String methodName) {
    	logger.debug("Exiting MetadataCollectionService." + methodName); //$NON-NLS-1$
    }
    
	/**
	 * Sets team.enterprise.scan.key to the given key and returns the updated stream. Posting the
	 * scanning-started change event is best effort: a failure is only logged and the key stays
	 * set.
	 */
	private IWorkspace lockStreamForScanning(IWorkspace stream, String scanLockKey) throws TeamRepositoryException {
        
        IWorkspace resultStream = this.fSCMService.setWorkspaceProperty(stream,
            "team.enterprise.scan.key", //$NON-NLS-1$
            scanLockKey, null, null);
        
        logger.debug("Stream " + stream.getName() + " locked for scanning.  Key = " + scanLockKey); //$NON-NLS-1$ //$NON-NLS-2$

        try {
            MetadataChangeEventHelper.createStreamScanningStatusChangeEvent(
                stream, true, this.fChangeEventService);
        } catch (TeamRepositoryException e) {
            logger.warn("An error occurred while creating source code data change event", e);
         }
        
        return resultStream;
    }

    /**
     * Clears the scan key by setting the property to null. init runs first when no earlier call
     * has set fSCMService, since this public method can be the first one called. The change event
     * is best effort, as in lockStreamForScanning.
     */
    public IWorkspace unlockStreamForScanning(IWorkspace stream) throws TeamRepositoryException {
        if(fSCMService == null) init();

        IWorkspace resultStream = this.fSCMService.setWorkspaceProperty(stream,
            "team.enterprise.scan.key", null, null, null); //$NON-NLS-1$

        logger.debug("Stream " + stream.getName() + " unlocked for scanning"); //$NON-NLS-1$ //$NON-NLS-2$

        try {
            MetadataChangeEventHelper.createStreamScanningStatusChangeEvent(
                stream, false, this.fChangeEventService);
        } catch (TeamRepositoryException e) {
            logger.warn("An error occurred while creating source code data change event", e);
         }

        return resultStream;
    }
    
    /**
     * The server start time from RepoServiceBundleActivator, in milliseconds, wrapped as a
     * Timestamp.
     */
    private Timestamp getServerStartTime() {
        return new Timestamp(RepoServiceBundleActivator.getStartTime());
    }

    /**
     * Reads the timestamp that follows "_timestamp=" (11 characters) in the scan key. That text
     * has a date, a "T", then hours, minutes and seconds separated by dashes, then one separator
     * character and a fraction. The regex turns the T into a space and those dashes into colons so
     * Timestamp.valueOf can parse it. It returns null when the tag is missing or ends the key.
     * Callers check the key is non-null first.
     */
    private Timestamp getScanStartTime(IWorkspace stream) {
        String lockKey = (String) stream.getProperties().get("team.enterprise.scan.key"); //$NON-NLS-1$
        int index = lockKey.indexOf("_timestamp="); //$NON-NLS-1$
        if (index > -1 && index < lockKey.length() - 1) {
            String timestamp = lockKey.substring(index + 11).replaceFirst("(.*)T([0-9]*)-([0-9]*)-([0-9]*).(.*)", "$1 $2:$3:$4.$5"); //$NON-NLS-1$ //$NON-NLS-2$
            return Timestamp.valueOf(timestamp);
        }
        return null;
    }

    /**
     * True when the key's timestamp is earlier than the server start time; callers then clear the
     * key at once instead of waiting. A key without a timestamp never qualifies.
     */
    public boolean isAutoUnlockStreamNecessary(IWorkspace stream) {
        Timestamp ts = getScanStartTime(stream);
        if (ts == null) return false;
        return this.getServerStartTime().after(ts);
    }
    
    /**
     * Brings the internal workspaces up to date with the stream and scans the changed files.
     */
    private void updateMetadata(
            IWorkspace syncWorkspace, IWorkspace scanWorkspace, IWorkspace stream, 
            boolean force, JfsClientUtil jfsClientUtil, List<IComponentHandle> nonSharedComponentReplacements)
            throws Exception
        {
    	    
    	// Incremental update of one stream. The sync workspace is made to match the stream and its
    	// changes accepted; the scan workspace is then compared with the sync workspace, and that
    	// comparison drives the scan. Without force, files touched by incoming or outgoing change
    	// sets in each component are rescanned and new components scanned in full; with force,
    	// every component is scanned. Deleted components lose their stored references and the
    	// results are stored. Only then does the scan workspace accept the changes, so an
    	// exception before that leaves the same changes pending for the next run.
    	enter("updateMetadata(stream, force, JfsClientUtil)");         //$NON-NLS-1$
        
        logger.debug("Update metadata for stream = " + stream.getName() + " with force = " + force); //$NON-NLS-1$ //$NON-NLS-2$
               
        PerfCounter pc = new PerfCounter(logger.getCcmLog(),
            "MetadataCollectionService.updateMetadata(" + stream.getName() + ")");
        if (perfLogging) {
            pc.start("calculateCUD");
        }
        
        // Compare the sync workspace to the stream so that the sync workspace
        // looks exactly like the stream, then compare the scan workspace to the
        // sync workspace. If the force parameter is set, perform a full scan of the
        // components. Otherwise, base the scan on the change sets between the workspaces.
        
        MetadataWorkspaceComparisionReport report =
            compareWorkspaces(syncWorkspace, stream, nonSharedComponentReplacements);
        
        // Accept the changes to the sync workspace
        
        acceptChangesToMetadataWorkspace(report);
        
        // This report, scan against sync, replaces the first one. Its change sets and component
        // lists drive everything below, including the final accept into the scan workspace.
        report = compareWorkspaces(scanWorkspace, syncWorkspace, nonSharedComponentReplacements);
                
        if (perfLogging) {
            pc.stop("calculateCUD");
        }

        StreamHelper streamHelper = 
            new StreamHelper(stream.getItemId().getUuidValue(),
                makeJfsClientUtil(), fJPIMappingService, this.fComponentResourceMaxSize, force);
        
        // Only need to process changesets if there is no forced scanning
        // Process the incoming and outgoing change sets.
        
        if (!force) {
            logger.debug("Processing change sets since the last scan for the stream"); //$NON-NLS-1$

            if (perfLogging) {
                pc.start("processChangeSets");
            }

            IComponentHandle[] componentHandles =
                this.fSCMService.getComponentsForWorkspace( stream, null);

            List<ComponentContext> componentContexts = new ArrayList<ComponentContext>();
                            
            for (IComponentHandle componentHandle : componentHandles) {
                // One ConfigurationUtility and context per stream component, each read against the
                // stream itself.
                ConfigurationUtility config = 
                        new ConfigurationUtility(componentHandle, this.fSCMService, 
                            this.fServerSideVersionedContentService, stream);

                ComponentContext componentContext = 
                        new ComponentContext(componentHandle, stream, config);
                componentContexts.add(componentContext);
                
                List<IFileItemHandle>fileHandles = new ArrayList<IFileItemHandle>(0x800);
                List<Boolean> deletes = new ArrayList<Boolean>(0x800);
                                                
                List<IChangeSetHandle> incomingChangeSets =
                    report.getSyncReport().incomingChangeSets(componentHandle);
                
                logger.debug("Found " + incomingChangeSets.size() + " incoming change sets for component " + componentHandle.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$

                // Incoming and outgoing change sets are both walked the same way, so files changed
                // on either side of the comparison are rescanned.
                for (Iterator<IChangeSetHandle> i = incomingChangeSets.iterator(); i.hasNext(); ) {
                    IChangeSet changeSet = (IChangeSet)
                        this.fRepositoryItemService.fetchItem(
                            (IChangeSetHandle) i.next(), IRepositoryItemService.COMPLETE);

                    logger.debug("Found " + changeSet.changes().size() +  " changes for change set " + changeSet.getItemId().getUuidValue());  //$NON-NLS-1$ //$NON-NLS-2$

                    for (ListIterator<?> j = changeSet.changes().listIterator(); j.hasNext(); ) {
                        
                        IChange change = (IChange) j.next();
                        
                        // Skip if item is not a file
                                                
                        if (!(change.item() instanceof IFileItemHandle)) {
                            logger.debug("Skipping change since item is not a file"); //$NON-NLS-1$
                            continue;
                        }
                        
                        // Skip if change kind is none
                        
                        if (change.kind() == 0) {
                            // A change kind of 0, which the log text names IChange.NONE, carries
                            // nothing to rescan.
                            logger.debug("Skipping change since type is IChange.NONE");  //$NON-NLS-1$
                            continue;
                        }

                        // The before state is used, or the after state when there is none;
                        // processFilesForMetadataScanning later fetches the handle in full.
                        IFileItemHandle fileHandle = (IFileItemHandle) change.beforeState();
                        if (fileHandle == null) {
                        	fileHandle = (IFileItemHandle) change.afterState();
                        }

                        fileHandles.add(fileHandle);
                        logger.debug("Adding to fileHandles list:" + fileHandle);  //$NON-NLS-1$
                    }
                }
                
                List<IChangeSetHandle> outgoingChangeSets =
                    report.getSyncReport().outgoingChangeSets(componentHandle);
                
                logger.debug("Found " + outgoingChangeSets.size() + " outgoing change sets for component " + componentHandle.getItemId().getUuidValue());  //$NON-NLS-1$ //$NON-NLS-2$
                
                for (Iterator<IChangeSetHandle> i = outgoingChangeSets.iterator(); i.hasNext(); ) {
                    IChangeSet changeSet = (IChangeSet)
                        this.fRepositoryItemService.fetchItem(
                            (IChangeSetHandle) i.next(), IRepositoryItemService.COMPLETE);

                    logger.debug("Found " + changeSet.changes().size() +  " changes for change set " + changeSet.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$

                    for (ListIterator<?> j = changeSet.changes().listIterator(); j.hasNext(); ) {
                        
                        IChange change = (IChange) j.next();
                        
                        // Skip if item is not a file
                                                
                        if (!(change.item() instanceof IFileItemHandle)) {
                            logger.debug("Skipping change since item is not a file"); //$NON-NLS-1$
                            continue;
                        }
                        
                        // Skip if change kind is none
                        
                        if (change.kind() == 0) {
                            logger.debug("Skipping change since type is IChange.NONE");  //$NON-NLS-1$
                            continue;
                        }

                        IFileItemHandle fileHandle = (IFileItemHandle) change.beforeState();
                        if (fileHandle == null) {
                        	fileHandle = (IFileItemHandle) change.afterState();
                        }

                        fileHandles.add(fileHandle);
                        logger.debug("Adding to fileHandles list:" + fileHandle);  //$NON-NLS-1$
                    }
                }

                // Files are described and put into this component's context; scanning starts only
                // after every component has been processed.
                processFilesForMetadataScanning(componentContext, config, fileHandles, deletes);
            }
            
            if (perfLogging) {
                pc.stop("processChangeSets");
            }
            
            logger.debug("Scanning change sets since the last scan for the stream"); //$NON-NLS-1$
            
            for (ComponentContext componentContext : componentContexts ) {
                if (perfLogging) {
                    pc.start("scanComponentChangesets");
                }
                this.fScanMetadata.updateComponentMetadata(componentContext, streamHelper);
                if (perfLogging) {
                    pc.stop("scanComponentChangesets");
                }
            }
            
            logger.debug("Processing new stream components"); //$NON-NLS-1$
            
            // If there is new components, scan them

            componentContexts = new ArrayList<ComponentContext>();
            // Components that exist only in the sync workspace are new to the scan workspace, so
            // they are walked in full rather than by change set.
            for (IComponentHandle newComponent : report.newComponents) {
                // Add changes to the component
                if (perfLogging) {
                    pc.start("processNewComponent");
                }
                componentContexts.add(processComponentForMetadata(newComponent, stream));
                if (perfLogging) {
                    pc.stop("processNewComponent");
                }
            }

            logger.debug("Scanning new stream components"); //$NON-NLS-1$

            for (ComponentContext componentContext : componentContexts ) {
                if (perfLogging) {
                    pc.start("scanNewComponent");
                }
                this.fScanMetadata.updateComponentMetadata(componentContext, streamHelper);
                if (perfLogging) {
                    pc.stop("scanNewComponent");
                }
            }
        }
        else {
            // Perform full metadata scans on the components in this stream
            logger.debug("Performing a forced scan on the stream components"); //$NON-NLS-1$
            
            if (perfLogging) {
                pc.start("scanAll");
            }
            // A forced run ignores the change sets and scans every component of the stream.
            scanForMetadata(stream, streamHelper);
            if (perfLogging) {
                pc.stop("scanAll");
            }
        }

        // Delete stream component resources for deleted components.
        
        logger.debug("Deleting resources for deleted components"); //$NON-NLS-1$
        // Runs in both modes and removes stored data for components no longer in the sync
        // workspace.
        for (IComponentHandle deletedComponent : report.deletedComponents) {
            if (perfLogging) {
                pc.start("deleteRemovedComponent");
            }
            streamHelper.deleteComponentReferences(deletedComponent.getItemId().getUuidValue());
            if (perfLogging) {
                pc.stop("deleteRemovedComponent");
            }
        }            

        // Store the stream resource
        
        if (perfLogging) {
            pc.start("storeResource");
        }
        // Stored before the scan workspace moves forward, so stored data never lags behind an
        // accepted scan workspace.
        streamHelper.storeToJFS();
        if (perfLogging) {
            pc.stop("storeResource");
        }
        
        // Accept the changes to the scan workspace
        
        logger.debug("Updating internal workspace with new and deleted components"); //$NON-NLS-1$

        if (perfLogging) {
            pc.start("updateWorkspace");
        }
        acceptChangesToMetadataWorkspace(report);
        if (perfLogging) {
            pc.stop("updateWorkspace");
        }
        if (perfLogging) {
            pc.stop(true);
        }
        
        exit("updateMetadata(stream, force, JfsClientUtil)");         //$NON-NLS-1$
	}

    /**
     * Applies a report to its local workspace in three steps: the add and drop operations, then
     * the replace operations, then acceptance of all incoming change sets.
     */
    private void acceptChangesToMetadataWorkspace(
        MetadataWorkspaceComparisionReport report) throws TeamRepositoryException
    {
        IComponentOpDescriptor[] ops =
            new IComponentOpDescriptor[report.componentOpDescriptors.size()];
        ops =
            (IComponentOpDescriptor[]) report.componentOpDescriptors.toArray(ops);
        this.fSCMService.updateComponents(
            report.localWorkspace, null, ops, true, IScmService.DELTA_PER_INVOCATION, null,
            null);
        ops =
            new IComponentOpDescriptor[report.componentReplacementOpDescriptors.size()];
        ops =
            (IComponentOpDescriptor[]) report.componentReplacementOpDescriptors
                .toArray(ops);
        this.fSCMService.updateComponents(
            report.localWorkspace, null, ops, true, IScmService.DELTA_PER_INVOCATION, null,
            null);
        
        SourceControlUtility.acceptAllIncoming(this.fRepositoryItemService,
            this.fSCMService, report.localWorkspace, null, false, null);
    }

    /**
     * Find the sync workspace that corresponds to the provided stream.
     * 
     * @param streamHandle Handle to the stream to find the corresponding sync workspace.
     * @return The sync workspace corresponding to the stream handle.
     * @throws TeamRepositoryException
     */
    private IWorkspace getMetadataSyncWorkspace(IWorkspaceHandle streamHandle)
            throws TeamRepositoryException {
        // Returns the stream's sync workspace, or null when none exists; finding more than one
        // makes getMetadataAcceptFlow throw.
        enter("getMetadataSyncWorkspace"); //$NON-NLS-1$
        
        IWorkspace workspace =
            getMetadataAcceptFlow(
                streamHandle,
                "TeamEnterpriseSourceCodeDataSyncWorkspace"); //$NON-NLS-1$
        
        exit("getMetadataSyncWorkspace"); //$NON-NLS-1$
        
        return workspace;
    }

    /**
     * Find or create the scan workspace that corresponds to the provided sync workspace handle.
     *       
     * @param workspaceHandle Handle to the sync workspace to find the corresponding scan workspace.
     * @return The scan workspace corresponding to the sync workspace handle.
     * @throws TeamRepositoryException
     */
    private IWorkspace getMetadataScanWorkspace(IWorkspaceHandle workspaceHandle)
        throws TeamRepositoryException {
        // Returns the scan workspace that flows from the given sync workspace, creating one when
        // none is found.
        enter("getMetadataScanWorkspace"); //$NON-NLS-1$
        
        IWorkspace workspace = 
            getMetadataAcceptFlow( workspaceHandle, 
                "TeamEnterpriseSourceCodeDataScanWorkspace"); //$NON-NLS-1$
        if (workspace == null) {
            logger.debug("Scan workspace does not exist for " + workspaceHandle.getItemId() + " so we need to create it."); //$NON-NLS-1$//$NON-NLS-2$
            workspace = createMetadataScanWorkspace(workspaceHandle);
        }
        
        exit("getMetadataScanWorkspace"); //$NON-NLS-1$
        
        return workspace;
    }

    /**
     * Fetches the given workspace for its name, then finds workspaces with the given exact name
     * that flow from it. None gives null, one is fetched in full, and two or more raise an
     * exception that names the count.
     */
    private IWorkspace getMetadataAcceptFlow(
        IWorkspaceHandle workspaceHandle, String acceptFlowName)
            throws TeamRepositoryException {
        
        enter("getMetadataAcceptFlow"); //$NON-NLS-1$
        
        IWorkspace workspace =
            (IWorkspace)this.fRepositoryItemService.fetchItem(
                workspaceHandle, IRepositoryItemService.COMPLETE);

        // See if the metadata workspace already exists, and if so, return it

        List<IWorkspaceHandle> foundAcceptFlowHandles =
            findMetadataAcceptFlows(workspaceHandle, acceptFlowName);

        IWorkspace foundAcceptFlow = null;
        if (foundAcceptFlowHandles.size() == 0) {
            logger.debug("Couldnot find any metadata workspace for '" + workspace.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if (foundAcceptFlowHandles.size() == 1) {
            foundAcceptFlow =
                (IWorkspace)this.fRepositoryItemService.fetchItem(
                    (IWorkspaceHandle) foundAcceptFlowHandles.get(0), IRepositoryItemService.COMPLETE);
            logger.debug("Found metadata workspace '" + foundAcceptFlow.getName() + "' for '" + workspace.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        else {
            throw new TeamRepositoryException(
                NLS.bind( Messages.getCommonString("MetadataCollectionService.6" ), foundAcceptFlowHandles.size(), new String[] {acceptFlowName, workspace.getName()}));
        }
    
        exit("getMetadataAcceptFlow"); //$NON-NLS-1$
        
        return foundAcceptFlow;
    }
    
    /**
     * Searches with no result cap for workspaces of kind 2 whose exact name is acceptFlowName and
     * whose flow filter matches workspaceHandle, then copies the handles into a typed list.
     */
    private List<IWorkspaceHandle> findMetadataAcceptFlows(
        IWorkspaceHandle workspaceHandle, String acceptFlowName)
            throws TeamRepositoryException {
        enter("findMetadataAcceptFlows"); //$NON-NLS-1$

        init();

        IScmQueryService scmQueryService =
            (IScmQueryService) getService(IScmQueryService.class);
        IWorkspaceSearchCriteria criteria =
            IWorkspaceSearchCriteria.FACTORY.newInstance();
        
        criteria.setKind(2);
        criteria.setExactName(acceptFlowName);
        criteria.setFlowFilter(workspaceHandle, 1);
        
        ItemQueryResult r =
            scmQueryService.findWorkspaces(criteria, Integer.MAX_VALUE, null);
        List<IWorkspaceHandle> foundAcceptFlowWorkspaceHandles = new ArrayList<IWorkspaceHandle>(r.getItemHandles().size());
        foundAcceptFlowWorkspaceHandles.addAll(r.getItemHandles());
        
        exit("findMetadataAcceptFlows"); //$NON-NLS-1$
        return foundAcceptFlowWorkspaceHandles;
    }
    
    
	/**
	 * Brings the stream's internal workspaces to the given baselines, creating the workspaces when
	 * missing. Each baseline's component replaces the one in the sync workspace, or is added when
	 * absent. The scan workspace then accepts every difference without any scanning, and the sync
	 * workspace gets a new last-update timestamp.
	 */
	public void updateMetadataWorkspaces(
			IWorkspaceHandle streamHandle, IBaselineHandle[] baselines)
			throws TeamRepositoryException
	{
        String methodName = "updateMetadataWorkspace"; //$NON-NLS-1$

        enter(methodName);

        init();

        IWorkspace scanWorkspace = null;
        
        IWorkspace syncWorkspace = getMetadataSyncWorkspace(streamHandle);

        if (syncWorkspace == null) {
        	IWorkspace[] metadataWorkspaces = createMetadataWorkspace(streamHandle);
        	syncWorkspace = metadataWorkspaces[0];
        	scanWorkspace = metadataWorkspaces[1];
        }
        else {
        	scanWorkspace = getMetadataScanWorkspace(syncWorkspace);
        }

        for (IBaselineHandle baselineHandle : baselines) {
            IBaseline baseline = 
                (IBaseline)((IRepositoryItemService) 
                    this.getService(IRepositoryItemService.class)).fetchItem(
                    baselineHandle, IRepositoryItemService.COMPLETE);

            IComponentHandle componentHandle = baseline.getComponent();

            // Update the component if it exists, otherwise add it to the metadata workspace
            
            try {
                logger.debug("Replacing component in baseline: " + baseline.getName()); //$NON-NLS-1$
                // The baseline handle itself is the replacement source, so the sync workspace
                // takes the component exactly as of that baseline.
                this.fSCMService.replaceComponent(syncWorkspace, componentHandle, baselineHandle,
                    false, false, null, null, null);
            } catch (ComponentNotInWorkspaceException e) {
                // If the scm workspace does not contain the component and replace throws an
                // exception, fallback to add it.
                logger.debug("Couldnot replace component so adding component from baseline: " + baseline.getName() , e); //$NON-NLS-1$
                this.fSCMService.addComponentFromBaseline(syncWorkspace, componentHandle, baselineHandle,
                    false, null, null, null);
            }
        }

        MetadataWorkspaceComparisionReport report =
            compareWorkspaces(scanWorkspace, syncWorkspace, null);

        // Accepting into the scan workspace without scanning means these baseline changes will not
        // show up as pending change sets on a later run.
        acceptChangesToMetadataWorkspace(report);
        
        // Mark the sync workspace with the current time as the last updated timestamp
        
        this.fSCMService.setWorkspaceProperty(syncWorkspace,
            "team.enterprise.workspace.last.update.timestamp", //$NON-NLS-1$
            Long.toString(System.currentTimeMillis()), null, null);
        
        exit(methodName);
	}
	
	/**
	 * Reapplies the indexing rules to the two storage areas, each call going through a new client
	 * built with the packaged rules.
	 */
	public void removeSystemIndexForSCDStorageAreas() throws Exception {
	    
	    makeJfsClientUtil().updateIndexingRule("team_enterprise_scd");
	    makeJfsClientUtil().updateIndexingRule("team_enterprise_user_metadata");
	}
	
	/**
	 * Result of compareWorkspaces: the SCM comparison report, the component operations to apply to
	 * localWorkspace, and the components found new or deleted. syncReport is assigned after
	 * construction and stays null until compareWorkspaces fills it.
	 */
	class MetadataWorkspaceComparisionReport {

        IChangeHistorySyncReport syncReport;
        List<IComponentOpDescriptor> componentOpDescriptors;
        List<IComponentOpDescriptor> componentReplacementOpDescriptors;    
        List<IComponentHandle> newComponents;
        List<IComponentHandle> deletedComponents;
	    IWorkspace localWorkspace;
	    IWorkspace remoteWorkspace;
	    
	    public MetadataWorkspaceComparisionReport(IWorkspace localWorkspace, IWorkspace remoteWorkspace) {
	        this.localWorkspace = localWorkspace;
	        this.remoteWorkspace = remoteWorkspace;
	        this.componentOpDescriptors = new ArrayList<IComponentOpDescriptor>();
	        this.componentReplacementOpDescriptors = new ArrayList<IComponentOpDescriptor>();
	        this.newComponents = new ArrayList<IComponentHandle>();
	        this.deletedComponents = new ArrayList<IComponentHandle>();
	    }
	    
	    public IChangeHistorySyncReport getSyncReport() {
	        return syncReport;
	    }
	}

    /**
     * Returns every build result of the definition whose state is IN_PROGRESS, fetched in full;
     * the definition handle fills the query's only placeholder.
     */
    public static List<IBuildResult> getInProgressBuildResults(IBuildDefinitionHandle buildDefinitionHandle, 
        IQueryService queryService, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
        IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate sameBuildDefinition = queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
        IPredicate inProgress = queryModel.buildState()._eq(BuildState.IN_PROGRESS.name());
        itemQuery.filter(sameBuildDefinition._and(inProgress));
        IItemQueryPage queryPage = queryService.queryItems(itemQuery, new Object[] { buildDefinitionHandle }, Integer.MAX_VALUE);
        
        IItemHandle[] itemHandles = queryPage.handlesAsArray();
        IItem[] items =  repositoryItemService.fetchItems(itemHandles, IRepositoryItemService.COMPLETE); 
        List<IBuildResult> buildResults = new ArrayList<IBuildResult>(items.length);
        for (IItem item : items)
        {
            buildResults.add((IBuildResult)item);
        }
        return buildResults;
    }

    /**
     * Finds the newest completed, non-personal, non-error build result of the definition. While
     * its build.properties marks it as a preview build, it steps to the next such result with a
     * strictly earlier start time. It returns null when no result qualifies. Each step runs a new
     * query limited to one result.
     */
    public static IBuildResult getLastSuccessfulTeamBuildResult(IBuildDefinitionHandle buildDefinitionHandle,
        IQueryService queryService, IRepositoryItemService repositoryItemService, ITeamBuildService teamBuildService, IContentService contentService)
            throws TeamRepositoryException {
    
        IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate sameBuildDefinition =
            queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
        IPredicate nonePersonalBuild = queryModel.personalBuild()._isFalse();
        IPredicate completed =
            queryModel.buildState()._eq(BuildState.COMPLETED.name());
        IPredicate nonError =
            queryModel.buildStatus()._notEq(BuildStatus.ERROR.name());
    
        itemQuery.filter(
            sameBuildDefinition._and(nonePersonalBuild)._and(
                completed)._and(nonError));
        itemQuery.orderByDsc(queryModel.buildStartTime());
        itemQuery.setResultLimit(1);
    
        IBuildResult buildResult = null;
        IItemQueryPage queryPage =
            queryService.queryItems(itemQuery,
                new Object[] { buildDefinitionHandle }, 1);
        IItemHandle[] itemHandles = queryPage.handlesAsArray();
        if (itemHandles.length == 0) {
            return null;
        }
        buildResult =
            (IBuildResult) repositoryItemService.fetchItem(itemHandles[0],
                IRepositoryItemService.COMPLETE);
    
        // skip if it is a preview build
        for (;;) {
            Properties resultProperties =
                getBuildProperties(buildResult, teamBuildService,
                    contentService);
            boolean isPreviewBuild =
                Boolean.parseBoolean(resultProperties.getProperty(PROPERTY_PREVIEW_BUILD));
            // A missing or non-"true" preview property ends the search with the current result.
            if (!isPreviewBuild) {
                break;
            }

            itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
            sameBuildDefinition =
                queryModel.buildDefinition()._eq(itemQuery.newItemHandleArg());
            nonePersonalBuild = queryModel.personalBuild()._isFalse();
            completed =
                queryModel.buildState()._eq(BuildState.COMPLETED.name());
            nonError =
                queryModel.buildStatus()._notEq(BuildStatus.ERROR.name());
            IPredicate startAfter =
                queryModel.buildStartTime()._lt(itemQuery.newLongArg());

            // The rebuilt query adds a start-time argument, filled below with the current result's
            // start time, so each pass moves one qualifying result further back.
            itemQuery.filter(sameBuildDefinition._and(
                nonePersonalBuild)._and(completed)._and(
                nonError)._and(startAfter));
            itemQuery.orderByDsc(queryModel.buildStartTime());
            itemQuery.setResultLimit(1);
            
            queryPage =
                queryService.queryItems(itemQuery, new Object[] {
                    buildDefinitionHandle, buildResult.getBuildStartTime() }, 1);
            itemHandles = queryPage.handlesAsArray();
            if (itemHandles.length == 0) {
                return null;
            }
            buildResult =
                (IBuildResult) repositoryItemService.fetchItem(itemHandles[0],
                    IRepositoryItemService.COMPLETE);
        }
    
        return buildResult;
    }

    /**
     * Returns the properties loaded from the first artifact contribution whose file name is
     * build.properties, or an empty Properties when there is none. An IOException while reading
     * becomes a TeamRepositoryException.
     */
    private static Properties getBuildProperties(
        IBuildResultHandle buildResultHandle,
        ITeamBuildService teamBuildService, IContentService contentService)
        throws TeamRepositoryException {

        Properties properties = new Properties();
        try {
            IBuildResultContribution[] buildResultContributions =
                teamBuildService.getBuildResultContributions(
                    buildResultHandle, new String[] { IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
            for (IBuildResultContribution buildResultContribution : buildResultContributions) {
                if(BUILD_PROPERTIES.equals( buildResultContribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME))) {
                    IContent content =
                        buildResultContribution.getExtendedContributionData();
    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    contentService.retrieveContent(content, baos);
                    properties.load(new ByteArrayInputStream(baos.toByteArray()));
                    baos.close();
    
                    return properties;
                }
            }
    
            return properties;
        }
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    /**
     * Collects the slugs of build baselines that can go. For each build definition named in some
     * stored baseline, a baseline yields its SCD slug when its build result was deleted, or when
     * the result is neither the last successful non-preview result nor in progress. Definitions
     * that no longer exist are skipped. Nothing is deleted here; callers receive the slugs.
     */
    public String[] getUnusedBuildBaselines() throws TeamRepositoryException {

        enter("getUnusedBuildBaselines"); //$NON-NLS-1$
        // list of SCDs that need to be deleted
        List<String> baselines = new ArrayList<String>();

        IBuildDefinitionHandle[] buildDefinitionHandles =
            queryBuildDefinitionWithScdBaseline();
        logger
            .debug("Number of build definitions found containing SCDbaselines: " + buildDefinitionHandles.length); //$NON-NLS-1$
        IItem[] items =
            fRepositoryItemService.fetchItems(buildDefinitionHandles,
                IRepositoryItemService.COMPLETE);
        IBuildDefinition[] buildDefinitions =
            new IBuildDefinition[items.length];
        // The copy into IBuildDefinition[] works because only build definition handles were
        // fetched; null elements are copied as null.
        System.arraycopy(items, 0, buildDefinitions, 0, items.length);

        for (IBuildDefinition buildDefinition : buildDefinitions) {

            if(buildDefinition == null) {
                // Cannot clean up data associated with deleted build definitions
                continue;
            }
            logger
                .debug("Start cleaning up the SCD baselines for build definition: " + buildDefinition.getId()); //$NON-NLS-1$
            // collect all the build results that we need to keep
            Set<IBuildResultHandle> keepBuildResults =
                getBuildResultsWithBaselineToKeep(buildDefinition);
            logger
                .debug("Number of build results that we need to keep their baselines: " + keepBuildResults.size()); //$NON-NLS-1$
            IBuildResultHandle[] buildResultHandles =
                queryBuildResultWithBaselines(buildDefinition);
            logger
                .debug("Number of build result with baselines found: " + buildResultHandles.length); //$NON-NLS-1$

            if (buildResultHandles.length > 0) {
                IItem[] buildResultItems =
                    fRepositoryItemService.fetchItems(buildResultHandles,
                        IRepositoryItemService.COMPLETE);
                IBuildResult[] buildResults =
                    new IBuildResult[buildResultItems.length];
                System.arraycopy(buildResultItems, 0, buildResults, 0,
                    buildResultItems.length);
                // buildResults and buildResultHandles share one index, which lets a null result be
                // traced back to its handle's id.
                for (int i = 0; i < buildResultHandles.length; i++) {
                    IBuildResult buildResult = buildResults[i];
                    if (buildResult == null) {
                        // build result is null, meaning that the build result
                        // was deleted from repository.
                        // We need to delete the associated baseline
                        logger.debug("SCD baseline associated with build result " + buildResultHandles[i].getItemId() //$NON-NLS-1$
                            + " is considered for deletion because its build result has been deleted"); //$NON-NLS-1$
                        // The slug is built from the build result id alone, so it can be formed
                        // even after the result item is gone.
                        baselines.add(ResourceUtil.getSCDSlug(buildResultHandles[i].getItemId().getUuidValue(), null, null));
                    }
                    else if (!keepBuildResults.contains(buildResult)) {
                        logger.debug("SCD baseline associated with build result " + buildResult.getLabel() //$NON-NLS-1$
                            + " is considered for deletion"); //$NON-NLS-1$
                        baselines.add(ResourceUtil.getSCDSlug(buildResult.getItemId().getUuidValue(), null, null));
                    }
                }
            }
        }

        return (String[]) baselines.toArray(new String[baselines.size()]);
    }

    /**
     * Gathers the last successful team build result, when there is one, and every in-progress
     * result into an ItemHandleAwareHashSet.
     */
    private Set<IBuildResultHandle> getBuildResultsWithBaselineToKeep(
        IBuildDefinitionHandle buildDefinitionHandle) throws TeamRepositoryException {

        enter("getBuildResultsWithBaselineToKeep");

        Set<IBuildResultHandle> buildResultHandles =
            new ItemHandleAwareHashSet();

        IQueryService queryService =
            (IQueryService) this.getService(IQueryService.class);
        IBuildResult lastSuccessTeamBuildResult =
            MetadataCollectionServiceUtil.getLastSuccessfulTeamBuildResult(
                buildDefinitionHandle, queryService, fRepositoryItemService, (ITeamBuildService) this
                    .getService(ITeamBuildService.class),
                (IContentService) this.getService(IContentService.class));

        if (lastSuccessTeamBuildResult != null) {
            buildResultHandles.add(lastSuccessTeamBuildResult);
        }

        List<IBuildResult> buildResults =
            MetadataCollectionServiceUtil.getInProgressBuildResults(
                buildDefinitionHandle, queryService, fRepositoryItemService);

        // keep the baselines of all in-progress build results, since their
        // final build states are not known yet
        buildResultHandles.addAll(buildResults);

        logger.debug("Found number of build results that we need to keep their baselines: " //$NON-NLS-1$
            + buildResultHandles.size());

        exit("getBuildResultsWithBaselineToKeep"); //$NON-NLS-1$
        return buildResultHandles;
    }
    
    /**
     * SPARQL query for the distinct build definition ids recorded inside graphs typed as build
     * baselines; each id becomes a build definition handle. Any failure, including parsing, is
     * wrapped.
     */
    private IBuildDefinitionHandle[] queryBuildDefinitionWithScdBaseline()
            throws TeamRepositoryException {
        
        enter("queryBuildDefinitionWithScdBaseline"); //$NON-NLS-1$        
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");  //$NON-NLS-1$
        buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n"); //$NON-NLS-1$
        buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n"); //$NON-NLS-1$
        buffer.append("SELECT DISTINCT ?buildDefinitionId\n"); //$NON-NLS-1$       
        buffer.append("WHERE { \n"); //$NON-NLS-1$
        buffer.append("?url rdf:type scm:BuildBaseline. \n"); //$NON-NLS-1$
        buffer.append("  GRAPH ?url {\n"); //$NON-NLS-1$
        buffer.append("      ?resource scm:buildDefinitionId ?buildDefinitionId. \n"); //$NON-NLS-1$
        buffer.append("  }\n"); //$NON-NLS-1$
        buffer.append("}\n"); //$NON-NLS-1$
        
        List<IBuildDefinitionHandle> buildDefinitions =
                new ArrayList<IBuildDefinitionHandle>();

        try
        {
            String bindingName = "buildDefinitionId";  //$NON-NLS-1$
            String results = ((IDependencyQueryService) getService(IDependencyQueryService.class))
                .runSELECTQuery(buffer.toString());
            SelectResultFeedParser parser = new SelectResultFeedParser();
            List<SelectResult> selectResults = parser.parse(new ByteArrayInputStream(results.getBytes("UTF-8"))); //$NON-NLS-1$
            
            for (SelectResult selectResult : selectResults) {
                String buildDefinitionId = selectResult.getBindingValue(bindingName);
                if (buildDefinitionId != null) {
                    buildDefinitions.add((IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID
                            .valueOf(buildDefinitionId), null));
                }
            }
        }
        catch(Exception e)
        {
            throw new TeamRepositoryException(e);
        }
        
        exit("queryBuildDefinitionWithScdBaseline"); //$NON-NLS-1$
        return buildDefinitions.toArray(new IBuildDefinitionHandle[buildDefinitions.size()]);
    }
    
    /**
     * SPARQL query for the build result ids of resources whose build definition id equals this
     * definition's UUID as an xsd string; each id becomes a build result handle, and any failure
     * is wrapped.
     */
    private IBuildResultHandle[] queryBuildResultWithBaselines(
            IBuildDefinitionHandle buildDefinitionHandle)
            throws TeamRepositoryException
    {
        enter("queryBuildResultWithBaselines"); //$NON-NLS-1$        
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");  //$NON-NLS-1$
        buffer.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n"); //$NON-NLS-1$
        buffer.append("SELECT ?buildResultId \n"); //$NON-NLS-1$
        buffer.append("WHERE { \n"); //$NON-NLS-1$
        buffer.append("  ?resource scm:buildResultId ?buildResultId. \n"); //$NON-NLS-1$
        buffer.append("  ?resource scm:buildDefinitionId \"" + //$NON-NLS-1$
                buildDefinitionHandle.getItemId().getUuidValue() +
                "\"^^xsd:string. \n");  //$NON-NLS-1$
        buffer.append("}\n"); //$NON-NLS-1$
        
        List<IBuildResultHandle> buildResultHandles =
            new ArrayList<IBuildResultHandle>();
        
        try
        {
            String bindingName = "buildResultId";  //$NON-NLS-1$
            String results = ((IDependencyQueryService) getService(IDependencyQueryService.class))
                .runSELECTQuery(buffer.toString());
            SelectResultFeedParser parser = new SelectResultFeedParser();
            List<SelectResult> selectResults = parser.parse(new ByteArrayInputStream(results.getBytes("UTF-8"))); //$NON-NLS-1$
                        
            for (SelectResult selectResult : selectResults) {
                String buildResultId = selectResult.getBindingValue(bindingName);
                if (buildResultId != null) {
                    buildResultHandles.add((IBuildResultHandle) IBuildResult.ITEM_TYPE
                            .createItemHandle(UUID.valueOf(buildResultId), null));
                }
            }
        }
        catch(Exception e)
        {
            throw new TeamRepositoryException(e);
        }
        
        exit("queryBuildResultWithBaselines"); //$NON-NLS-1$
        return buildResultHandles.toArray(new IBuildResultHandle[buildResultHandles.size()]);
    }

}
