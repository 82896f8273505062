/*
 * Loads the files of a component into the sandbox as data set members, grouping every file by the
 * data set definition found on its parent folder so that each definition is fetched by one
 * updater. configureLoad must run first to record the connection, component, load roots and load
 * tree; execute then removes the requested shares before calling load. load makes a first pass
 * over the tree updates to sort folders, files and links. It merges definitions that share a data
 * set name, then hands each group to a DataSetLoadUpdater run by one asynchronous session. After
 * joining that session it records sharing metadata, gathers failures, drops stale metadata and
 * records configuration states.
 */
package com.ibm.teamz.fileagent.internal.extensions.mutators;

import com.ibm.team.enterprise.scmee.common.DeferredFileLoadInformation;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.FileSystemStatusException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ILocalChangeManager;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileItemInfoProxy;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.MetadataProperties;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileAreaManager;
import com.ibm.team.filesystem.client.internal.localchanges.LocalChangeManager;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.client.internal.utils.NonCancellingProgressMonitor;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.ILoadLocation;
import com.ibm.team.filesystem.client.operations.IRemovedShare;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.ThreadCheck;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinitionHandle;
import com.ibm.teamz.fileagent.internal.extensions.impl.DataSetLoadUpdater;
import com.ibm.teamz.fileagent.internal.extensions.impl.ZSharingData;
import com.ibm.teamz.fileagent.internal.logging.LogUtility;
import com.ibm.teamz.fileagent.internal.messages.Messages;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A load mutator that is able to load files from MVS, by loading 
 * all the files belonging to a same data set at the same time.
 */
@SuppressWarnings("restriction")
public class MVSLoadByDatasetMutator extends MVSMutator implements ILoadMutator {

	/**
	 * True whenever the system property is set, whatever its value; traceTime logs only in that
	 * case, so timing output costs nothing otherwise.
	 */
	public static boolean LOG_ELAPSED_TIME = System.getProperty("rtcz.trace.elapsed.times") != null;
	
	/**
	 * Counter shared by every instance in the process; it is read and changed only inside the
	 * synchronized static getUniqueDDName, so concurrent loads never hand out the same value at
	 * the same time.
	 */
	private static int ddNameCount = 0;
	
	/**
	 * This field and the five after it are set by configureLoad, which load relies on having run
	 * first.
	 */
	private IDownloadListener downloadMonitor;
	private IConnection connection;
	private IComponent component;
	/**
	 * Final because the target sandbox is fixed for the life of the mutator, while the per-load
	 * collections below are rebuilt at the start of each load call.
	 */
	private final ISandbox sandbox;
	private LoadTree loadTree;
	private Set<IRemovedShare> sharesToRemove;
	private ITeamRepository repo;
	/**
	 * Keyed by the item id of each load location's root; getLoadRoot and the child registration in
	 * handleFileUpdateBis use it to tell load roots from ordinary children.
	 */
	private Map<UUID, ILoadLocation> loadLocations; 
	/**
	 * Receives the contents of files deleted on disk; it is passed to every storage delete here
	 * and to each DataSetLoadUpdater.
	 */
	private Shed shed;
	private LoadDilemmaHandler problemHandler;
	/**
	 * Maps a folder item id to its data set definition, with null meaning the folder was examined
	 * and has none; a recorded null is returned as a cache hit and is not fetched again.
	 */
	private Map<UUID, IDataSetDefinition> definitionsEncountered;
	/**
	 * Holds one map per folder that has a definition, from loaded member name to file item id; it
	 * starts empty and is filled during the second pass over files.
	 */
	private Map<UUID, HashMap<String, UUID>> allFolderChildren;
	/**
	 * Every file handed to an updater, in the order queued; read after the session joins to write
	 * metadata, report failures and handle deleted content.
	 */
	private ArrayList<DeferredFileLoadInformation> pathsToUpdate;
	private ArrayList<DataSetLoadUpdater> datasetUpdaters;
	/**
	 * Item ids whose configuration state must not be recorded because their load failed or
	 * clashed.
	 */
	HashSet<UUID> inconsistentShares;
	/**
	 * Versionable states that get a configuration state in updateConfigurationStates, unless their
	 * item id is also in inconsistentShares.
	 */
	ArrayList<IVersionableHandle> shares = new ArrayList<IVersionableHandle>();
	private IContextHandle connectionHandle;
	LocalChangeManager localChangeManager;
	
	/** Map storing the list of (dataset-specific) files being updated per dataset definition **/
	private Map<IDataSetDefinition, HashSet<FileAreaUpdate>> allFilesForDefinitions;
	
	/**
	 * Created anew in each load call and joined in its finally block, so all background downloads
	 * end before metadata is written.
	 */
	private ASyncDataSetUpdateSession dsUpdateSession = null;
	
	private SCMEELoadTracing loadTracing = null; 
	
	/**
	 * The constructor - note the second argument may, and in most cases, will be null - in which case we should use the
	 * default one.
	 * 
	 * @param sandbox
	 * @param loadProblemHandler
	 */
	public MVSLoadByDatasetMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler, SCMEELoadTracing lt) {
		// A null handler is replaced by the default one here and again on the next line, so the
		// superclass and this class always use the same non-null handler.
		super(loadProblemHandler == null ? LoadDilemmaHandler.getDefault() : loadProblemHandler);
		problemHandler = loadProblemHandler == null ? LoadDilemmaHandler.getDefault() : loadProblemHandler;
		this.sandbox = sandbox;
		this.shed = new Shed(problemHandler.getBackupDilemmaHandler());
		this.loadTracing = lt;
	}
	
	/*
	 * Register where the files to be loaded will be loaded to ...
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.operations.ILoadMutator#configureLoad(int, com.ibm.team.scm.client.IConnection, com.ibm.team.scm.common.IComponent, java.util.List, com.ibm.team.filesystem.common.internal.dto.LoadTree, com.ibm.team.filesystem.client.operations.IDownloadListener, com.ibm.team.filesystem.client.ILoadFilter)
	 */
	public void configureLoad(int options, IConnection connection, IComponent component, List< ? extends ILoadLocation> itemsToLoad, LoadTree loadTree, IDownloadListener downloadMonitor, ILoadFilter filter)
	{
		// All four checks run before any field is assigned, so a rejected call leaves the
		// mutator's previous configuration as it was.
		if (connection == null)
			throw new IllegalArgumentException(Messages.MVSLoadMutator_0);
		if (component == null)
			throw new IllegalArgumentException(Messages.MVSLoadMutator_1);
		if (itemsToLoad == null)
			throw new IllegalArgumentException(Messages.MVSLoadMutator_2);
		if (loadTree == null)
			throw new IllegalArgumentException(Messages.MVSLoadMutator_3);
	
		this.connection = connection;
		this.component = component;
		this.repo = connection.teamRepository();
		this.loadTree = loadTree;
		this.loadLocations = new HashMap<UUID, ILoadLocation>();
		this.downloadMonitor = downloadMonitor;
		// Rejects the whole call as soon as a location belongs to another component; the locations
		// accepted before that one stay in the new map.
		for (ILoadLocation l : itemsToLoad) {
			if (!component.sameItemId(l.getComponent())) {
				throw new IllegalArgumentException(NLS.bind(Messages.MVSLoadMutator_4, component.getName(), new Object[0]));
			}
			// A second location with the same root item id replaces the first.
			loadLocations.put(l.getRootToLoad().getItemId(), l);
		}
		
		// Any connection that is not a workspace connection is cast to a baseline connection; the
		// handle found here scopes every sandbox and share lookup in this class.
		if (connection instanceof IWorkspaceConnection)
		{
			this.connectionHandle = (IContextHandle) ((IWorkspaceConnection)connection).getResolvedWorkspace().getItemHandle();
		}
		else
			this.connectionHandle = ((IBaselineConnection)connection).getBaseline();
	
	}

	public void configureShareRemoval(Set<IRemovedShare> sharesToRemove) {
		this.sharesToRemove = sharesToRemove;
	}

	/*
	 * Launch the loading ....
	 * 
	 * (non-Javadoc)
	 * @see com.ibm.team.filesystem.client.internal.utils.ExecutionWrapper#execute(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	final protected void execute(IProgressMonitor monitor)	throws TeamRepositoryException {
		ThreadCheck.checkLongOpsAllowed();
		// Share removal is weighted 5 and loading 95, and each counts only when its input is
		// present, so a call with neither has zero work.
		int work = sharesToRemove == null ? 0 : 5;
		work += loadTree == null ? 0 : 95;
		SubMonitor progress = SubMonitor.convert(monitor, work);
		// Shares are removed before loading, so a later load can reuse paths those shares freed.
		if(sharesToRemove != null) {
			removeShares(progress.newChild(5));
		}
		if(loadTree != null) {
			load(progress.newChild(95));
		}
	}
	
	/**
	 * Really the starting point of stuff ...
	 * 
	 * @param monitor the progress monitor
	 * @throws TeamRepositoryException
	 */
	public void load(IProgressMonitor monitor) throws TeamRepositoryException {
		// Parts of this monitor go to the download session, metadata writing, failure collection
		// and cleanup; updateConfigurationStates is given the whole monitor.
		SubMonitor progress = SubMonitor.convert(monitor, 105);
				
		long time01 = System.currentTimeMillis();
		
		// Every per-load collection is rebuilt here, so state from an earlier load on the same
		// instance never leaks into this one.
		allFolderChildren = new HashMap<UUID, HashMap<String, UUID>>();
		pathsToUpdate = new ArrayList<DeferredFileLoadInformation>();
		inconsistentShares = new HashSet<UUID>();
		shares = new ArrayList<IVersionableHandle>();
		definitionsEncountered = new HashMap<UUID, IDataSetDefinition>();
		allFilesForDefinitions = new HashMap<IDataSetDefinition, HashSet<FileAreaUpdate>>();
		datasetUpdaters = new ArrayList<DataSetLoadUpdater>();
		List<FileAreaUpdate> updates = loadTree.getFileAreaUpdates();
		localChangeManager = LocalChangeManager.getInstance();
			
		// One copy file area, for the sandbox root, serves every metadata read and write in this
		// load.
		ICopyFileArea cfa = ICopyFileAreaManager.instance.getCopyFileAreaForPath(sandbox.getRoot());
		
		// Lookups take this wrapper rather than the raw monitor, so a user cancel can stop them.
		CancellationMonitor cMon = new CancellationMonitor(progress);
						
		// First pass: this only sorts updates; no content is downloaded here, though files whose
		// definition no longer applies are deleted. Folders seen before their files fill the
		// definition cache, which saves files a repository fetch.
		for (FileAreaUpdate update : updates) 
		{
			IVersionableHandle versionableState = update.afterState();
			ResourceType type = ResourceType.getResourceType(versionableState);
			// Null when the item is itself a load root, otherwise its destination parent; the
			// value goes into the sharing descriptor.
			IFolderHandle loadRoot = getLoadRoot(update.getDestinationParent(), versionableState);
			
			if (type == ResourceType.FOLDER) 
			{
				collectFolderToUpdate (cfa, update, loadRoot, cMon);
			} 
			else if (type == ResourceType.FILE) 
			{
				collectFileToUpdate (cfa, update, loadRoot, cMon);
			}
			else if (type == ResourceType.SYMBOLIC_LINK) 
			{
				handleLinkUpdate(cfa, update, loadRoot, cMon);
			}

		}
		
		
		// some files in allFilesForDefinitions are probably registered for different and yet identical datasets definitions, referred to by different workspaces
		// and are thus duplicating an already-encountered dataset. This should be OK in already-loaded workspace but, in donut, in can lead to having different dataset 
		// definition with identical dsNames, and then an attempt to download two different ddnames for a same dsname, which RTCZ does not support.
		HashMap<String, IDataSetDefinition> dsNames = new HashMap<String, IDataSetDefinition>(); 
		// Definitions to drop are gathered here and removed after the loop, since removing keys
		// from the map while iterating its key set would throw ConcurrentModificationException.
		HashSet<IDataSetDefinition> removedDsDef = new HashSet<IDataSetDefinition>();;
		int totalSize = 0;
		// Example: definitions A and B both name data set X, with 3 and 2 files. A is met first
		// and registered under X; B's files are then added to A's set and B is marked for removal.
		// totalSize ends at 5 whatever the overlap, because it sums the sizes of the sets before
		// merging.
		for(IDataSetDefinition dsdef : allFilesForDefinitions.keySet())
		{
			//This count will work as long as we do not have the same dataset opened in different workspace using different views, since the files are registered globally	
			totalSize = totalSize + allFilesForDefinitions.get(dsdef).size();
						
			// The first definition seen for a data set name wins and later ones are merged into
			// it; which one is first depends on the map's iteration order.
			if(!dsNames.containsKey(dsdef.getDsName()))
				dsNames.put(dsdef.getDsName(), dsdef);
			else
			{
				//We add the files of both datasets definition to the first one.
				IDataSetDefinition firstDsDefWithSameName = dsNames.get(dsdef.getDsName());
				HashSet<FileAreaUpdate> firstFiles = allFilesForDefinitions.get(firstDsDefWithSameName);
				firstFiles.addAll(allFilesForDefinitions.get(dsdef));
				removedDsDef.add(dsdef);
				
				// Different item ids mean two distinct definitions share one data set name, which
				// is worth a warning. The same item id means two states of one definition, which
				// is only logged at debug level.
				if(! firstDsDefWithSameName.getItemId().equals(dsdef.getItemId())) // If it is not a twin (two versions of the same dataset def)
				{
					collectStatus(new Status(IStatus.WARNING, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_19, firstDsDefWithSameName.getName(), new Object[] { firstDsDefWithSameName.getItemId(), dsdef.getDsName(), dsdef.getName(), dsdef.getItemId()})));
				}
				else
				{
					LogUtility.logDebug(LOG, null, new String[] { NLS.bind(Messages.MVSLoadMutator_20, firstDsDefWithSameName.getName(), new Object[] { firstDsDefWithSameName.getItemId()}) });
				}
		
			}
		
		}
		
		for(IDataSetDefinition dsdef : removedDsDef)
		{
			allFilesForDefinitions.remove(dsdef);
		}
		
		// Marks the end of sorting, so the next trace measures only download time.
		long time02 = System.currentTimeMillis();
				
		//Prepare our update session
		dsUpdateSession = new ASyncDataSetUpdateSession("datasetUpdate", SCMPlatform.getMaxContentThreads(), true, totalSize, progress.newChild(90));
		// The finally block joins the session even if queuing files throws, so no download work is
		// left running when this method ends.
		try {
			
			for(IDataSetDefinition dsdef : allFilesForDefinitions.keySet())
			{
				// Each surviving definition gets its own updater and a fresh DD name from the
				// shared counter, so no two updaters in one process hold the same name at once.
				DataSetLoadUpdater updater = new DataSetLoadUpdater(connection, repo, sandbox, component, downloadMonitor, shed, dsdef, getUniqueDDName(), loadTracing);
				datasetUpdaters.add(updater);
				//For each file in the dataset, prepare its update for the updater
				HashSet<FileAreaUpdate> files = allFilesForDefinitions.get(dsdef);	
				// Second pass: every file of the definition is checked against the disk and queued
				// on the updater before the session is asked to run it. A definition registered by
				// a folder with no files still gets an updater with nothing queued.
				for (FileAreaUpdate update : files) 
				{
					IVersionableHandle versionableState = update.afterState();
					IFolderHandle loadRoot = getLoadRoot(update.getDestinationParent(), versionableState);
					// A FileSystemException thrown here ends the loop; the finally block still
					// joins the session and writes metadata for the files already queued.
					handleFileUpdateBis (dsdef, cfa, updater, update, loadRoot, cMon);
				}
				//Ask the session to update this dataset 
				dsUpdateSession.updateDataSet(updater);
			}
		}  
		finally
		{
			// Waits for every queued updater; the metadata below depends on content the updaters
			// have finished writing.
			dsUpdateSession.join();
			long time03 = System.currentTimeMillis();	
			traceTime("Time spends during downloading zFiles:", time03 - time02);
			
			//After the joining, we register the metadata.
			updateContentLoadedMetaData(cfa, pathsToUpdate, new NonCancellingProgressMonitor(progress.newChild(7)));
			long time04 = System.currentTimeMillis();	
			traceTime("Time spends during updating metadata:", time04 - time03);
		}
	
		// Set when any status is serious; it decides whether the load throws before the cleanup
		// steps.
		boolean seriousFailure = false;
		
		//Collect the failures:
		//From the global datasetUpdate session ...
		IStatus[] updateSessionStatus =	dsUpdateSession.getErrorStatus();
		// Any non-OK session status counts as serious, even a warning.
		for (IStatus status : updateSessionStatus)
		{
			if (!status.isOK())
			{
				collectStatus(status);
				seriousFailure = true;				
			}
		}
				
		//From every of our dataset session
		for (IStatus failure : getDatasetUpdateFailures(datasetUpdaters)) 
		{
			if (failure.getSeverity() == IStatus.ERROR || failure.getSeverity() == IStatus.CANCEL)
				seriousFailure = true;
			collectStatus(failure);
		}
		
		//... and from the global pot, the still existing:
		for (IStatus failure : getDownloadFailures(pathsToUpdate,progress.newChild(5))) 
		{
			if (failure.getSeverity() == IStatus.ERROR || failure.getSeverity() == IStatus.CANCEL)
				seriousFailure = true;
			collectStatus(failure);
		}
		
		// A serious failure throws with every status collected so far; the cleanup steps below are
		// then skipped.
		if (seriousFailure) 
		{
			
			IStatus[] errors = getErrors();
			throwAppropriateException(Messages.MVSLoadMutator_5, errors);
					

		}
		else if (dsUpdateSession != null && dsUpdateSession.isCanceled()) 
		{
			throw new OperationCanceledException();
		}
		

		//Some nice cleaning (now that the dataset updates are finished)
		removeExtraneousMetadata(cfa, allFolderChildren,progress.newChild(5));
		// Must follow the failure collection above, which adds the item ids whose configuration
		// state is skipped.
		updateConfigurationStates(cfa, shares, inconsistentShares, progress);
		handleDeletedContent(pathsToUpdate, progress.newChild(5));
		
		long time05 = System.currentTimeMillis();
		traceTime("Total Time spends during load method:", time05 - time01);	
		progress.done();
		
	}
	

	/**
	 * Passes the deleted content to the problem handler.
	 * @param contentDeleted
	 * @return
	 */
	protected int notifyHandlerOfDeletedContent(List<IShareable> contentDeleted) {	
		// Passes the choice about deleted content to the handler fixed in the constructor and
		// returns its answer unchanged.
		return problemHandler.deletedContent(contentDeleted);
	}
	
	protected String getDeletedContentMessage() {
		return Messages.MVSLoadByDatasetMutator_0;
	}
	
	/** Generates the next ddName, an "A" followed by a counter that wraps around */
	private synchronized static String getUniqueDDName()
	{
		// Capacity 8 fits the longest name, "A" plus seven digits.
		StringBuffer s = new StringBuffer(8);

		// Example: when the counter holds 9999999 the call returns "A9999999" and leaves 10000000;
		// the next call resets it to 0 and returns "A0", so names stay at most eight characters.
		if(ddNameCount > 9999999)
			ddNameCount = 0;
		return s.append("A").append(ddNameCount++).toString();
	}
	
	private void handleLinkUpdate(ICopyFileArea cfa, FileAreaUpdate update, IVersionableHandle loadRoot, CancellationMonitor cMon)
	{
		// We do not support load of z/OS resources as symbolic links. In the dataset case, the path of these file is not retrieved as a path but as ddName.
		// In other words, there is no conversion possible from this dataset-based path to an eclipse IPath.
		IDataSetDefinition dataSetDefinition = getDataSetDefinition(update.getDestinationParent(), cMon);
		if (dataSetDefinition != null) 
		{
			// A link inside a data set folder is reported as an error and its item marked
			// inconsistent, but the load goes on.
			collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_6, update.getName(), new Object[0])));
			recordInconsistentShare(cfa, update, inconsistentShares, cMon);
		}

	}
	
	private void collectFolderToUpdate (ICopyFileArea cfa, FileAreaUpdate update, IVersionableHandle loadRoot, CancellationMonitor cMon) 
	{
		try {
			//It's a folder, maybe a PDS, so try to get the dataSetDefinition
			IFolderHandle folder = (IFolderHandle) update.getItem();
			// Also caches the definition under the after-state item id; the next line caches it
			// under the folder item id, even when it is null.
			IDataSetDefinition dataSetDefinition = getFolderDataSetDefinition(update.getName(), update, cMon);
			definitionsEncountered.put(folder.getItemId(), dataSetDefinition);
			
			// Folders without a definition get no child map and no file set, so
			// removeExtraneousMetadata never touches their shares.
			if (dataSetDefinition == null) {
				return;
			}
			allFolderChildren.put(folder.getItemId(), new HashMap<String, UUID>());
			
			//If the definition is new, register it
			if(! allFilesForDefinitions.containsKey(dataSetDefinition))
				allFilesForDefinitions.put(dataSetDefinition, new HashSet<FileAreaUpdate>());
			
			//NB: we could not check that there are duplicates now
	
		}  
		catch (TeamRepositoryException e) {
			// A failed lookup marks the folder inconsistent; its files will then miss the folder
			// cache and look the parent up again.
			collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_7, update.getName(), new Object[] {component.getName()}), e));
			recordInconsistentShare(cfa, update, inconsistentShares, cMon);
		}
	}
	
	//First pass on files: it deals with :
	//- deletion of files no more in dataset definitions
	//- registering the files in the map
	private void collectFileToUpdate (ICopyFileArea cfa, FileAreaUpdate update, IFolderHandle loadRoot, CancellationMonitor cMon)
	{
		IVersionableHandle versionableState = update.afterState();
		// Names starting with a dot, after trimming, are skipped entirely: they are neither
		// deleted nor shared, and their current files stay as they are.
		if (update.getName().trim().startsWith(".")) 
		{
			//ignore these files..
			return;
		}

		String errorName = update.getName();
		try 
		{
			// Finds where this item is currently shared in the sandbox, or null; this is needed
			// only to delete that copy when no definition applies.
			IShareableInternal shareableLoaded = (IShareableInternal) sandbox.findShareable(connectionHandle, component, versionableState, cMon);
			IDataSetDefinition dataSetDefinition = getFileDataSetDefinition(update, cMon);
			// Files outside any data set definition are not loaded; a previously loaded copy is
			// removed and its sharing forgotten.
			if (dataSetDefinition == null) 
			{
				//If the new dataset definition is null, it means:
				// - No dataset definition.
				// - The one we had is no more relevant.
				//If so, remove the shareable if it is loaded, and do not do anything else
				deleteShareableLoaded(shareableLoaded, connectionHandle, component, versionableState, cMon);
				
				//In any case, go to the next file.
				return; 
			}
			
			if (!allFilesForDefinitions.containsKey(dataSetDefinition))
				allFilesForDefinitions.put(dataSetDefinition, new HashSet<FileAreaUpdate>());
			HashSet<FileAreaUpdate> files = allFilesForDefinitions.get(dataSetDefinition);
			// The set ignores an update that is already there, so the same update is never fetched
			// twice.
			files.add(update);	//No duplicated fetches

		}
		catch (TeamRepositoryException e) 
		{
			// errorName is still the plain update name here, since nothing has changed it before
			// this point.
			collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_11, update.getName(), new Object[] {component.getName(), errorName}), e));
			recordInconsistentShare(cfa, update, inconsistentShares, cMon);
		}

	}

	/** Second pass on the files of a specific definition: deals with update and actual preparation for the updater */
	private void handleFileUpdateBis (
			IDataSetDefinition dataSetDefinition, 
			ICopyFileArea cfa, 
			DataSetLoadUpdater updater,
			FileAreaUpdate update, 
			IFolderHandle loadRoot, 
			CancellationMonitor cMon) throws  FileSystemException 
	{
	
		IVersionableHandle versionableState = update.afterState();
		String errorName = update.getName();
		
		try 
		{
			// shareableLoaded is where the item is shared now; shareableToLoad, found below, is
			// the path the definition maps it to. The branches compare the two.
			IShareableInternal shareableLoaded = (IShareableInternal) sandbox.findShareable(connectionHandle, component, versionableState, cMon);
			
			IRelativeLocation path = getLocation(update, dataSetDefinition);
			// From here on, errors name the full OS path rather than the member name.
			errorName = sandbox.getRoot().append(path).toOSString();
			
			IShareableInternal shareableToLoad = (IShareableInternal) sandbox.findShareable(path, ResourceType.FILE);
			
			// A null type means nothing exists on disk at the target path.
			ResourceType type = shareableToLoad.getResourceType(cMon);
			// Nothing at the target and no sharing: old sharing records for the item under this
			// connection are forgotten first, so the new share does not meet leftover entries.
			if (type == null && shareableLoaded == null) 
			{
				//The resource is not on disk and does not have a sharing.
				LogUtility.logTrace(LOG, null, new String[] { errorName, " not on disk." });
				SharingManager.getInstance().forget(sandbox.getRoot(), connectionHandle, component, update.getItem(), cMon);
				ISharingDescriptor descriptor = getSharingDescriptor(dataSetDefinition, versionableState, loadRoot);
				createNewFile(cfa, shareableToLoad, dataSetDefinition, updater, update, descriptor, cMon);
			} 
			else if (type == null && shareableLoaded != null) 
			{
				//The resource is not on disk but has a sharing.
				LogUtility.logTrace(LOG, null, new String[] { errorName, " on disk but elsewhere." });
				deleteShareableLoaded(shareableLoaded, connectionHandle, component, versionableState, cMon);
				ISharingDescriptor descriptor = getSharingDescriptor(dataSetDefinition, versionableState, loadRoot);
				createNewFile(cfa, shareableToLoad, dataSetDefinition, updater, update, descriptor, cMon);
			} 
			else if (type != null && shareableLoaded == null) 
			{
				// The resource is already on disk but we haven't got a sharing.
				LogUtility.logTrace(LOG, null, new String[] { errorName, " not on disk but there is already a file there." });
				IFolderHandle parent = update.getDestinationParent();
				if (parent != null) {
					HashMap<String, UUID> children = allFolderChildren.get(parent.getItemId());
					if (children != null) {
						if (children.containsKey(shareableToLoad.getLocalPath().getName())) {
							// This file creation is going to conflict with the folder creation and it is because there is already a file there.
							collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_9, update.getName(), new Object[] {component.getName(), shareableToLoad.getFullPath().toOSString()})));
							recordInconsistentShare(cfa, update, inconsistentShares, cMon);
							return;
						}
					}
				}
				// Null handles mean the sharing is forgotten only if the existing file has item
				// info.
				deleteShareableLoaded(shareableToLoad, null, null, null, cMon);
				ISharingDescriptor descriptor = getSharingDescriptor(dataSetDefinition, versionableState, loadRoot);
				createNewFile(cfa, shareableToLoad, dataSetDefinition, updater, update, descriptor, cMon);
				
			} 
			else if (shareableToLoad.getLocalPath().equals(shareableLoaded.getLocalPath())) 
			{
				// The resource is already pointed to but is the pointer up to date ... 
				boolean isDirty = !versionableState.sameStateId(shareableToLoad.getRemote(cMon));
				if (!isDirty) {
					ILocalChange change = localChangeManager.getPendingChange(shareableToLoad, cMon);
					isDirty |= change != null && change.getType() != 0;
				}
				if (!isDirty) 
				{
					IShare share = shareableToLoad.getShare(cMon);
					// only update the dirty stats if it is a local file
					if (share != null) 
					{
						// Refreshes this share's local changes so that isContentDirty reflects the
						// file as it is now.
						localChangeManager.refreshChanges(new IShare[] {share}, ILocalChangeManager.RefreshType.TRAVERSE_ALL_KNOWN, cMon);
						isDirty |= localChangeManager.isContentDirty(shareableToLoad, cMon);
					}
				}
				if (isDirty) 
				{
					// ... likely not, so "update" by going through the replacement process
					LogUtility.logTrace(LOG, null, new String[] { errorName, " already on disk and dirty." });
					ISharingDescriptor descriptor = getSharingDescriptor(dataSetDefinition, versionableState, loadRoot);
					modifyFile(cfa, shareableToLoad, dataSetDefinition, updater, update, descriptor, shareableLoaded, cMon);
				} 
				else 
				{
					// ... and yes, for us here, it is definitely up to date, great
					LogUtility.logTrace(LOG, null, new String[] { errorName, " already on disk and identical than in SCM." });
					// An unchanged file is not downloaded but must still be listed, or its
					// configuration state would not be recorded.
					shares.add(versionableState);// we must still declare it in the shares to avoid deleting a share
				}
			} 
			else {
				// It is on disk, not here but elsewhere, with another file here in the SCM file area.
				LogUtility.logTrace(LOG, null, new String[] { errorName, " already on disk but elsewhere with another file here." });
				// Both the target and the current sharing exist but at different paths: after the
				// same name-clash check, both files are deleted and the item is created fresh at
				// the target.
				IFolderHandle parent = update.getDestinationParent();
				if (parent != null) {
					HashMap<String, UUID> children = allFolderChildren.get(parent.getItemId());
					if (children != null) {
						if (children.containsKey(shareableToLoad.getLocalPath().getName())) {
							// This file creation is going to conflict with the folder creation and it is because there is already a file there.
							collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_10, update.getName(), new Object[] {component.getName(), shareableLoaded.getFullPath().toOSString()})));
							recordInconsistentShare(cfa, update, inconsistentShares, cMon);
							return;
						}
					}
				}
				deleteShareableLoaded(shareableToLoad, null, null, null, cMon);
				deleteShareableLoaded(shareableLoaded, null, null, null, cMon);
				ISharingDescriptor descriptor = getSharingDescriptor(dataSetDefinition, versionableState, loadRoot);
				createNewFile(cfa, shareableToLoad, dataSetDefinition, updater, update, descriptor, cMon);
				
			}
			// Load roots are not recorded as children. For the others, the member name maps to the
			// item id in the parent's child map, if that map exists; later clash checks and
			// removeExtraneousMetadata read it.
			if (!loadLocations.containsKey(versionableState.getItemId())) 
			{
				HashMap<String, UUID> contents = allFolderChildren.get(update.parent().getItemId());
				if (contents != null) {
					String memberName = path.getName();
					contents.put(memberName, update.getItem().getItemId());
				}
			}
		} 
		catch (TeamRepositoryException e) {
			// The item is marked inconsistent and the loop moves on; any branch already taken may
			// have queued work or deleted files.
			collectStatus(new Status(IStatus.ERROR, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_11, update.getName(), new Object[] {component.getName(), errorName}), e));
			recordInconsistentShare(cfa, update, inconsistentShares, cMon);
		}

	}

	private ISharingDescriptor getSharingDescriptor(IDataSetDefinition dataSetDefinition, IVersionableHandle fileItem, IFolderHandle loadRoot)
		throws FileSystemException {
		// The definition is carried in the descriptor's client data, so the share records which
		// definition placed the file.
		ZSharingData sharingData = new ZSharingData(dataSetDefinition);
		return SharingDescriptor.create(connection, component, fileItem, loadRoot, sharingData.getClientData());
	}

	private void deleteShareableLoaded(final IShareableInternal shareableLoaded, IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle versionable, IProgressMonitor progress) throws FileSystemException {
		// Splits 100 ticks: 5 for the existence check, 90 for the delete, 1 for the info read and
		// 5 for the forget.
		final SubMonitor monitor = SubMonitor.convert(progress, 100);
		// A null shareable makes this a no-op, which lets callers pass a lookup result straight
		// in.
		if (shareableLoaded != null) 
		{
			// Remove the content and the sharing of the shareable
			LogUtility.logTrace(LOG, null, new String[] { shareableLoaded.getFullPath().toOSString(), " to delete." });
			
			// The delete runs inside a silent change, so the sharing manager does not treat the
			// removal as a local change.
			SharingManager.getInstance().doSilentChange(new SharingManager.FileSystemAccessor() {
				public void run() throws FileSystemException 
				{
					if (shareableLoaded.getFileStorage().exists(monitor.newChild(5))) 
					{
						shareableLoaded.getFileStorage().delete(shed, monitor.newChild(90));
					}
				}
			});
			FileItemInfo info = shareableLoaded.getFileItemInfo(monitor.newChild(1));
			// With item info the sharing is forgotten by path. Without it, and only if a
			// versionable was given, it is forgotten by item under the sandbox root. With neither,
			// nothing is forgotten.
			if (info != null) 
			{
				SharingManager.getInstance().forget(shareableLoaded, monitor.newChild(5));
			}
			else if (versionable != null) 
			{
				SharingManager.getInstance().forget(sandbox.getRoot(), connectionHandle, componentHandle, versionable, monitor.newChild(5));
			}
		}
	}
	
	/** Determines the load root for the item: none if it is itself a load location, its parent otherwise */
	private IFolderHandle getLoadRoot(IFolderHandle parent, IVersionableHandle versionable) 
	{
		// Returns null for an item that is itself a load location root, otherwise the parent as
		// given, which may also be null.
		IFolderHandle root = null;
		ILoadLocation loadLocation = loadLocations.get(versionable.getItemId());
		if (loadLocation != null) {
			root = null;
		}
		else {
			root = parent;
		}
		return root;
	}

	private void removeShare(IShare share, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		IShareableInternal shareable = (IShareableInternal) share.getShareable();
		// Deletes both the file and its sharing, looked up through the share's own descriptor.
		deleteShareableLoaded(shareable, share.getSharingDescriptor().getConnectionHandle(), share.getSharingDescriptor().getComponent(), share.getSharingDescriptor().getRootVersionable(), monitor.newChild(70));
	}

	private void removeShares(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		SubMonitor mon = SubMonitor.convert(monitor, sharesToRemove.size());;
		for (Iterator<IRemovedShare> iterator = sharesToRemove.iterator(); iterator.hasNext();) 
		{
			IRemovedShare shareToRemove = iterator.next();
			IShare share = shareToRemove.getShare();
			
			mon.setTaskName(NLS.bind(Messages.MVSLoadMutator_12, share.getPath().toString(), new Object[0]));
			// isToBeDeleted decides whether the resource goes with the share; otherwise only the
			// sharing is dropped and the file stays on disk.
			if (shareToRemove.isToBeDeleted()) {
				// remove the share and the resource
				removeShare(share, mon.newChild(1));
			} else {
				// remove the share but leave the resource
				ResourceType type = ResourceType.FOLDER;
				ISharingDescriptor descriptor = share.getSharingDescriptor();
				if (descriptor != null) {
					type = ResourceType.getResourceType(descriptor.getRootVersionable());
				}
				Shareable shareable = (Shareable) share.getSandbox().findShareable(share.getPath(), type);
				shareable.unshare(mon.newChild(1));
			}
			// Checked after each share, so a cancel stops before the next one while shares already
			// handled stay removed.
			if (mon.isCanceled()) {
				throw new OperationCanceledException();
			}
		}
		mon.done();
	}

	private void updateContentLoadedMetaData(ICopyFileArea cfa, ArrayList<DeferredFileLoadInformation> pathsToUpdate, IProgressMonitor progress) throws FileSystemException 
	{
		
		SubMonitor subProgress = SubMonitor.convert(progress, (pathsToUpdate.size() * 2) + 10);
		for(DeferredFileLoadInformation loadInfo : pathsToUpdate)
		{
			// Entries whose content was not updated get a tick but no metadata.
			if(! loadInfo.contentUpdated())
			{
				subProgress.worked(1);
				continue;
			}
			FileAreaUpdate update = loadInfo.getFileAreaUpdate();
			IShareableInternal shareable = loadInfo.getShareable();
			// Each entry gets one tick of its own for the share and metadata write.
			updateMetaInfoForPath(cfa, update.getComponent(), update.afterState(), shareable, loadInfo, subProgress.newChild(1));
		}
		
	
		subProgress.done();
	}
	
	private void updateMetaInfoForPath(ICopyFileArea copyFileArea, 
									   IComponentHandle componentHandle, 
									   IVersionableHandle fileItem,
									   IShareableInternal shareable,  
									   DeferredFileLoadInformation updateInfo,
									   IProgressMonitor monitor) throws FileSystemException 
	{
		
		// A null monitor is replaced, so the conversion below always wraps a real monitor.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// Wrapped so that a cancel cannot stop the metadata write partway, after content has
		// already been written.
		SubMonitor progress = SubMonitor.convert(new NonCancellingProgressMonitor(monitor), 100);
		
		IFileStorage file = shareable.getFileStorage();
		
		IFolderHandle parent = null;
		String name = null;
		boolean loadedWithAnotherName;
		
		//Usual actual meta-data update ... 
		parent = updateInfo.getRemoteParent();
		name = updateInfo.getRemoteName();
		// Always true here; the remote parent and name from the load information are recorded as
		// the item's identity, whatever the local member name is.
		loadedWithAnotherName = true; 
		
		FileContent content = (FileContent)updateInfo.getContent();
		FileItemInfoProxy newInfoProxy = new FileItemInfoProxy(fileItem, parent, name, loadedWithAnotherName);
		// The modification stamp is read from disk now, after download, so later dirty checks
		// compare against the loaded content.
		newInfoProxy.setContentInfo(file.getModificationStamp(), updateInfo.getHash(), updateInfo.getContentSize(), content);
		newInfoProxy.setExecutable(updateInfo.isExecutable(), updateInfo.isExecutable());
		newInfoProxy.setContentType(updateInfo.getFileAreaUpdate().getContentType());
		FileItemInfo newInfo = newInfoProxy.getFileItemInfo();
			
		MetadataProperties properties = updateInfo.getMetadataProperties();
				
		//Usual share and metadata update ...
		if(updateInfo.isShare())
		{
			ISharingDescriptor descriptor = updateInfo.getSharingDescriptor();
			SharingManager.getInstance().share(shareable, descriptor, newInfo, properties, 2, progress.newChild(10));
		}
		else
			copyFileArea.setItemMetaData(updateInfo.getShareable().getLocalPath(), newInfo, ICopyFileArea.PropertyUpdate.REPLACE, properties, progress.newChild(10));

		file.setExecutable(updateInfo.isExecutable(), progress.newChild(10));
							
		progress.done();
	}

	private void recordInconsistentShare(ICopyFileArea cfa, FileAreaUpdate update, HashSet<UUID> inconsistentShares, IProgressMonitor monitor) {
		// Only the item id is kept; it stops updateConfigurationStates from recording a state for
		// that item.
		inconsistentShares.add(update.getItem().getItemId());
	}

	private void updateConfigurationStates(ICopyFileArea cfa, ArrayList<IVersionableHandle> shares, HashSet<UUID> inconsistentShares, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, shares.size());
		// One sync time, from the load tree's configuration state, is written for every share root
		// that succeeded.
		ISyncTime syncTime = ISyncTime.FACTORY.createFrom(loadTree.getConfigurationState());
		IVersionableHandle shareRoot;
		for (Iterator<IVersionableHandle> iterator = shares.iterator(); iterator.hasNext();) {
			shareRoot = iterator.next();
			// Skipping inconsistent items leaves their old configuration state, so a failed item
			// stays recorded as not being at this state.
			if (!inconsistentShares.contains(shareRoot.getItemId())) {
				cfa.setConfigurationState(connectionHandle, component, shareRoot, syncTime, monitor.newChild(1));
			}
		}
	}

	private void modifyFile(ICopyFileArea cfa, 
							IShareableInternal shareable, 
							IDataSetDefinition dataSetDefinition, 
							DataSetLoadUpdater updater,
							FileAreaUpdate update, 
							ISharingDescriptor sharingDescriptor, 
							IShareableInternal shareableLoaded, 
							IProgressMonitor monitor) throws FileSystemException 
	{
		LogUtility.logTrace(LOG, null, new String[] { shareable.getFullPath().toOSString(), " to modify." });
		// Keeps the previous file's modification stamp as a date, unlike createNewFile, which
		// passes null.
		DeferredFileLoadInformation deferredFileLoadInformation = new DeferredFileLoadInformation(cfa, shareable, update, sharingDescriptor, new Date(shareableLoaded.getFileStorage().getModificationStamp()));
		
		//We do our usual stuff
		pathsToUpdate.add(deferredFileLoadInformation);
		// Adding to both lists before the updater runs means a failed download is still reported
		// and still has its state skipped.
		shares.add(deferredFileLoadInformation.getFileItemState());
		
		//And we add it to the updater
		updater.modifyFile(deferredFileLoadInformation);
	}

	private void createNewFile(ICopyFileArea cfa, 
							   IShareableInternal shareable, 
							   IDataSetDefinition dataSetDefinition, 
							   DataSetLoadUpdater updater,
							   FileAreaUpdate update, 
							   ISharingDescriptor sharingDescriptor,
							   IProgressMonitor monitor) 	
	{
		
		LogUtility.logTrace(LOG, null, new String[] { shareable.getFullPath().toOSString(), " to create." });
		// No previous modification date, since there is no earlier file to compare with.
		DeferredFileLoadInformation deferredFileLoadInformation = new DeferredFileLoadInformation(cfa, shareable, update, sharingDescriptor, null);
		
		//We do our usual stuff
		pathsToUpdate.add(deferredFileLoadInformation);
		shares.add(deferredFileLoadInformation.getFileItemState());
	
		//And we add it to the updater
		updater.addFile(deferredFileLoadInformation);
	}

	private IDataSetDefinition getFolderDataSetDefinition(String errorName, FileAreaUpdate update, IProgressMonitor cMon) throws TeamRepositoryException 
	{
		IDataSetDefinition dataSetDefinition = null;
		IVersionableHandle item = update.afterState();
		// The folder's properties hold the definition's item id as a string; without that property
		// the folder has no definition and null is cached.
		String uuid = (String) update.getProperties().get("team.enterprise.resource.definition");
		if (uuid != null) {
			IDataSetDefinitionHandle dataSetDefinitionHandle = (IDataSetDefinitionHandle) IDataSetDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
			// Uses the cache inherited from MVSMutator; errorName only labels errors from that
			// lookup.
			dataSetDefinition = getCachedDataSetDefinition(errorName, repo, dataSetDefinitionHandle, cMon);
		}
		// Cached by the after-state item id, so getFileDataSetDefinition finds it for files under
		// this folder.
		definitionsEncountered.put(item.getItemId(), dataSetDefinition);
		return dataSetDefinition;
	}

	private IDataSetDefinition getDataSetDefinition(IFolderHandle folder, CancellationMonitor cMon) {
		// Reads only the cache and never fetches; returns null both for folders without a
		// definition and for folders not yet seen.
		return definitionsEncountered.get(folder.getItemId());
	}
	
	private IDataSetDefinition getFileDataSetDefinition(FileAreaUpdate update, IProgressMonitor cMon) throws TeamRepositoryException {
		IDataSetDefinition dataSetDefinition = null;
		update.afterState();
		// containsKey rather than a null check, so a cached null counts as a hit and avoids
		// another repository fetch.
		if (update.getDestinationParent() != null && definitionsEncountered.containsKey(update.getDestinationParent().getItemId())) {
			return definitionsEncountered.get(update.getDestinationParent().getItemId());
		}
		IFolderHandle parentFolderHandle = update.getDestinationParent();
		if(parentFolderHandle != null)
		{
			SCMPlatform.getWorkspaceManager(repo).versionableManager();
			IConfiguration configuration;
			// The parent folder is fetched from the workspace configuration for this component, or
			// from the baseline's configuration.
			if (connection instanceof IWorkspaceConnection)
			{
				configuration = ((IWorkspaceConnection)connection).configuration(component);
				
			}
			else
				configuration = ((IBaselineConnection)connection).configuration();
			
			// Needed only because the parent folder was not in this load's updates; its user
			// properties carry the definition id.
			IFolder parentFolder = (IFolder)configuration.fetchCompleteItem(update.parent(), cMon);
					
			String uuid = (String)parentFolder.getUserProperties().get("team.enterprise.resource.definition");
			if (uuid != null) 
			{
	
				IDataSetDefinitionHandle dataSetDefinitionHandle = (IDataSetDefinitionHandle) IDataSetDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid),	null);
				dataSetDefinition = getCachedDataSetDefinition(update.getName(), repo, dataSetDefinitionHandle, cMon);
				
			}
			// Cached even when null, so sibling files under the same parent skip this fetch.
			definitionsEncountered.put(parentFolder.getItemId(), dataSetDefinition);
		}
		// Returns null without caching when the update has no destination parent.
		return dataSetDefinition;
	}

	private void removeExtraneousMetadata(ICopyFileArea cfa, Map<UUID, HashMap<String, UUID>> allFolderChildren, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, allFolderChildren.size());
		// All shares for this connection and component are fetched once, then grouped by reload
		// root for lookup per folder.
		Collection<IShare> allShares = cfa.allShares(connectionHandle, component, monitor.newChild(1));
		Map<UUID, Set<IShare>> relatedShares = organizeSharesByLoadRoot(allShares);
		for (Iterator<Map.Entry<UUID, HashMap<String, UUID>>> iterator = allFolderChildren.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<UUID, HashMap<String, UUID>> entry = iterator.next();
			SubMonitor subProgress = monitor.newChild(1);
			// Names recorded by the second pass; a share whose local name is missing from it no
			// longer matches any loaded member.
			HashMap<String, UUID> namesOfChildrenLoaded = entry.getValue();
			Set<IShare> shares = relatedShares.get(entry.getKey());
			if (shares != null) {
				// Four ticks a share cover the exists, delete and forget steps.
				subProgress.setWorkRemaining(shares.size() * 4);
				for (IShare share : shares) {
					IShareableInternal shareable = (IShareableInternal) share.getShareable();
					UUID childLoaded = namesOfChildrenLoaded.get(shareable.getLocalPath().getName());
					if (childLoaded == null) {
						// Monitoring is off during the delete so the removal is not recorded as a
						// local change. Both the normal path and the Throwable path turn it back
						// on and forget the sharing; the Throwable path then rethrows.
						SharingManager.getInstance().disableChangeMonitoring();
						try {
							if (shareable.exists(subProgress.newChild(1))) {
								shareable.getFileStorage().delete(subProgress.newChild(1));
							}
						}  catch(Throwable e) {
							SharingManager.getInstance().enableChangeMonitoring();
							FileItemInfo info = cfa.getItemInfo(shareable.getLocalPath());
							if (info != null) {
								cfa.forget(shareable.getLocalPath(), subProgress.newChild(1));
							}
							else {
								cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(1));
							}
							throw e;
						}
						SharingManager.getInstance().enableChangeMonitoring();
						FileItemInfo info = cfa.getItemInfo(shareable.getLocalPath());
						if (info != null) {
							cfa.forget(shareable.getLocalPath(), subProgress.newChild(1));
						}
						else {
							cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(1));
						}
					}
					else {
						// The name is still in use but by another item, so only the stale sharing
						// is forgotten; the file stays because the new item owns it now.
						if (!share.getSharingDescriptor().getRootVersionable().getItemId().equals(childLoaded)) {
							cfa.forget(connectionHandle, component, share.getSharingDescriptor().getRootVersionable(), subProgress.newChild(3));
						}
					}
				}
			}
			subProgress.done();
		}
	}

	private Map<UUID, Set<IShare>> organizeSharesByLoadRoot(Collection<IShare> allShares) {
		Map<UUID, Set<IShare>> shares = new HashMap<UUID, Set<IShare>>();
		for (IShare share : allShares) {
			// Groups by the reload root's item id, which for these shares matches the folder keys
			// of allFolderChildren.
			IVersionableHandle root = share.getSharingDescriptor().getReloadRoot();
			Set<IShare> children = shares.get(root.getItemId());
			if (children == null) {
				children = new HashSet<IShare>();
				shares.put(root.getItemId(), children);
			}
			children.add(share);
		}
		return shares;
	}

	/*
	 * =========================================
	 * Error & status reporting
	 * =========================================
	 */
	
	/**
	 * Gets status from still existing shareable (file) <--> fileItem, probably for download crashes
	 * @param pathsToUpdate
	 * @param monitor 
	 * @return
	 */
	private IStatus[] getDownloadFailures(List<DeferredFileLoadInformation> pathsToUpdate, SubMonitor monitor) {
		ArrayList<IStatus> errors = new ArrayList<IStatus>();
		SubMonitor progress = SubMonitor.convert(monitor, pathsToUpdate.size());
		boolean reportedSupportedCharSets = false;
		
		for(DeferredFileLoadInformation deferredUpdateInformation: pathsToUpdate)
		{
			// Only entries with a recorded failure are reported.
			if(deferredUpdateInformation.getFailure() == null)
				continue;
			
			IStatus status;
			
			// Starts from the cause of the failure, not the failure itself, then unwraps nested
			// TeamRepositoryExceptions. Example: three nested ones ending in an
			// UnsupportedCharsetException stop at that exception.
			Throwable rootCause = deferredUpdateInformation.getFailure().getCause();
			// the real cause can be deep down in a chain of TeamRepositoryException
			// walk the chain to find the "real thing"
			int paranoiaCount = 0; // in case of a loop in the chain...
			// Stops after 50 unwraps even if the chain loops back on itself.
			while (rootCause instanceof TeamRepositoryException && paranoiaCount++<50)
			{
				Throwable cause = ((TeamRepositoryException)rootCause).getCause();
				if (cause == null)
					break;
				rootCause = cause;
			}

			if(rootCause instanceof UnsupportedEncodingException 
					|| 
			   rootCause instanceof UnsupportedCharsetException)
			{
				// The list of available charsets is added as one info status per call, however
				// many files fail on encoding.
				if(!reportedSupportedCharSets) {
					StringBuffer charSetsAvailable = new StringBuffer();
					for(String charsetName : Charset.availableCharsets().keySet()){
						charSetsAvailable.append(charsetName).append(' ');
					}
					IStatus infoStatus = new Status(IStatus.INFO, "com.ibm.teamz.fileagent", NLS.bind(Messages.MVSLoadMutator_15, charSetsAvailable.toString(), new Object[0]));
					errors.add(infoStatus);
					reportedSupportedCharSets = true;
				}
				
				status = FileSystemStatusUtil.getStatusFor(
					IStatus.ERROR, 
					NLS.bind(
						Messages.MVSLoadMutator_16,
						deferredUpdateInformation.getShareable().getFullPath().toString(),
						new Object[] {component.getName(), deferredUpdateInformation.getContent().getCharacterEncoding()}
					),
					deferredUpdateInformation.getFailure());
			} 
			else if(rootCause instanceof CharacterCodingException){
				
				status = FileSystemStatusUtil.getStatusFor(
					IStatus.ERROR, 
					NLS.bind(
						Messages.MVSLoadMutator_17, 
						deferredUpdateInformation.getShareable().getFullPath().toString(),
						new Object[] {component.getName(), deferredUpdateInformation.getContent().getCharacterEncoding()}
					),
					deferredUpdateInformation.getFailure());
			} 
			else if(rootCause instanceof OperationCanceledException)
			{
				//User cancelled -  no need to report this.
				continue;
			}
			else 
				status = FileSystemStatusUtil.getStatusFor(
					IStatus.ERROR, 
					NLS.bind(Messages.MVSLoadMutator_18, 
					deferredUpdateInformation.getShareable().getFullPath().toString(), 
					new Object[] {component.getName()}),
					deferredUpdateInformation.getFailure());
			
			errors.add(status);
			
			//Mark the share as inconsistent if the file is shared
			IShare share = null;
			// If the share lookup fails, the file is treated as unshared and is not marked
			// inconsistent.
			try {
				share = deferredUpdateInformation.getShareable().getShare(progress.newChild(1));
			}
			catch( FileSystemException e ) {
			}
			if( share != null )
				recordInconsistentShare(deferredUpdateInformation.getCopyFileArea(), deferredUpdateInformation.getFileAreaUpdate(), inconsistentShares, monitor);
		}
		
		return errors.toArray(new IStatus[errors.size()]);
	}

	/**
	 * Just collects every updates sessions failures.
	 * @param datasetUpdaters
	 * @return
	 */
	private IStatus[] getDatasetUpdateFailures(List<DataSetLoadUpdater> datasetUpdaters) 
	{
		// Flattens every updater's errors into one array, keeping updater order.
		ArrayList<IStatus> errors = new ArrayList<IStatus>();
		for(DataSetLoadUpdater updater : datasetUpdaters)
		{
			for(IStatus s : updater.getErrors())
			{		
				errors.add(s);
			}
		}
		
		return errors.toArray(new IStatus[errors.size()]);
	}
	
	/**
	 * Throws the exception matching the most severe of the given statuses, if any.
	 * @param msg
	 * @param statuses
	 * @throws FileSystemStatusException
	 */
	private void throwAppropriateException(String msg, IStatus statuses[]) throws FileSystemStatusException 
	{
		// The multi-status takes the highest severity among the given statuses, so the checks
		// below follow that worst one.
		MultiStatus multi = new MultiStatus("com.ibm.team.filesystem.client", IStatus.OK, statuses, msg, null);
		if (multi.isOK()) {
			return;
		}
		// ERROR is checked before CANCEL, so a mix of both throws the error. WARNING or INFO alone
		// still throws FileSystemStatusException at the end.
		if (multi.matches(IStatus.ERROR)) {
			throw new FileSystemStatusException(multi);
		}
		else if (multi.matches(IStatus.CANCEL)) {
			throw new OperationCanceledException();
		}
		throw new FileSystemStatusException(multi);
	}
	
	/*
	 * =========================================	 
	 * Unimplemented methods
	 * ========================================= 
	 * (from MVSMutator correspondance)
	 */
	public InputStream prepareContentsToSet(IFileOptions fileOptions,
			InputStream in) throws FileSystemException {
		// Returns the given stream as is, with no conversion.
		return in;
	}
	
	/*
	 * =========================================
	 * To-be-rewritten auxiliary methods
	 * =========================================
	 */

	/**
	 * A util method to display times. Should be rewritten when possible.
	 * @param text
	 * @param millisecs
	 */
	private static void traceTime(String text, long millisecs) {
		if (LOG_ELAPSED_TIME) {
			LogUtility.logTrace(
				LOG, null, new String[] { 
					text, 
					formatIntoHHMMSSMMM(millisecs, true)
				});
		}
	}

	private static String formatIntoHHMMSSMMM(long millisecs, boolean bMilli) {
		// Example: 3723045 ms gives 45 ms and 3723 s, which is 1 h, 2 min and 3 s, formatted as
		// "01:02:03(,045ms)". Hours of 100 or more print in full.
		long millis = millisecs % 1000;
		long secs = millisecs / 1000;
		long hours = secs / 3600;
		long remainder = secs % 3600;
		long minutes = remainder / 60;
		long seconds = remainder % 60;

		return new StringBuilder(String.valueOf((hours >= 10) ? "" : "0"))
			.append(hours).append(":")
			.append((minutes >= 10) ? "" : "0").append(minutes).append(":")
			.append((seconds >= 10) ? "" : "0").append(seconds)
			.append(bMilli ? new StringBuilder("(,")
				.append((millis >= 100) ? "" : (millis >= 10) ? "0" : "00")
				.append(millis).append("ms)").toString() 
			: "")
			.toString();
	}
	
	


}
