/*
 * Computes the build dependencies of one source file against a stream directory, returning a map
 * from each logical dependency to the physical files that satisfy it. getDependencies resolves the
 * stream that the configuration's workspace flows to, then the stream directory (from the baseline
 * URL or by querying the stream), and then reads the file's recorded logical dependencies. It
 * keeps only types listed in the language definition and runs a second query per logical name to
 * find matching files, fetching each through the caller's versionable cache. Two caches persist
 * across calls on one instance: physDependencyCache for physical matches and the lazily built
 * dependency query; the caller also supplies a set of file ids known to have no dependencies.
 */
package com.ibm.team.enterprise.internal.dependencyset.service.utils;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.common.PerfCounter;
import com.ibm.team.enterprise.dependencyset.common.DependencySetException;
import com.ibm.team.enterprise.dependencyset.common.ILogicalDependency;
import com.ibm.team.enterprise.dependencyset.service.DependencyMatch;
import com.ibm.team.enterprise.dependencyset.service.nls.Messages;
import com.ibm.team.enterprise.scd.common.model.IStreamDirectoryHandle;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseStreamDirectoryQueryModel.StreamDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.service.InternalScdService;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.model.IDependencyType;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.CurrentFlows;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates the Logical Dependencies for a given Versionable
 * A logical dependency is an ILogicalDependency object
 * An Individual physical dependency of a logical dependency is a IVersionable
 * 
 */
public class LogicalDependencyCalculator {

	/**
	 * The query service for running data and item queries.
	 * @see IQueryService
	 */
	private IQueryService fQueryService;

	/**
	 * The Repository Item service for fetching items.
	 * @see IRepositoryItemService
	 */
	private IRepositoryItemService fRepositoryItemService;
	
	/**
	 * The SCM service.
	 * @see IScmService
	 */
	private IScmService fSCMService;
	
	/**
	 * The IServerSideVersionedContentService to fetch the file items
	 * @see IServerSideVersionedContentService
	 */
	private IServerSideVersionedContentService fServerSideVersionedContentService;

	/**
	 * When true, physical files are matched on logical name only; when false the file type must
	 * match as well. This changes both the query built by getPhsyicalDependenciesQuery and the
	 * argument count passed to it.
	 */
	private boolean fIgnoreFileTypeWhenSearchingForDependencies;
	
	/**
	 * Physical matches per logical name (and file type), kept for the life of this instance so
	 * repeated names across files skip the query; keys rely on the equals and hashCode of the
	 * dependency objects.
	 */
	private Map<ILogicalDependency,List<DependencyMatch>> physDependencyCache = new java.util.HashMap<ILogicalDependency, List<DependencyMatch>>();

	/**
	 * URI of a stream directory; when null or unparsable, getDependencies finds the stream
	 * directory by querying the stream instead.
	 */
	private String fBaselineURL;
	public static EnterpriseLog logger = new EnterpriseLog(LogicalDependencyCalculator.class);
	
	private boolean fPerformanceLogging;
	/**
	 * Null when performance tracing is off; every use is guarded by fPerformanceLogging.
	 */
	protected PerfCounter fPerfCounter;

	/**
	 * Construct new instance
	 * @param queryService
	 * @param repositoryItemService
	 * @param scmService
	 * @param serverSideVersionedContentService
	 * @param ignoreFileTypeWhenSearchingForDependencies
	 * @param baselineURL
	 * @param buildLog
	 * @param enablePerformanceTracing
	 */
	public LogicalDependencyCalculator(IQueryService queryService, IRepositoryItemService repositoryItemService, 
			IScmService scmService, IServerSideVersionedContentService serverSideVersionedContentService, 
			boolean ignoreFileTypeWhenSearchingForDependencies, String baselineURL, PrintWriter buildLog, boolean enablePerformanceTracing) {

		this.fRepositoryItemService = repositoryItemService;
		this.fSCMService = scmService;
		this.fServerSideVersionedContentService = serverSideVersionedContentService;
		this.fQueryService = queryService;
		this.fIgnoreFileTypeWhenSearchingForDependencies = 
			ignoreFileTypeWhenSearchingForDependencies;
		this.fBaselineURL = baselineURL;
		
		this.fPerformanceLogging = enablePerformanceTracing;
		// The counter exists only when tracing was enabled at construction.
		this.fPerfCounter = fPerformanceLogging ? 
				PerfCounter.makeCounter(buildLog, logger.getCcmLog(), "LogicalDependencyCalculator") : null;
	}
	
	
	/**
	 * Replaces the build log of the performance counter and the file-type flag;
	 * fPerformanceLogging itself is not changed, so tracing disabled at construction stays
	 * disabled.
	 */
	public void setLogging(boolean ignoreFileTypeWhenSearchingForDependencies, PrintWriter buildLog) {
		
	this.fPerfCounter = fPerformanceLogging ? 
			PerfCounter.makeCounter(buildLog, logger.getCcmLog(), "LogicalDependencyCalculator") : null;
	this.fIgnoreFileTypeWhenSearchingForDependencies = ignoreFileTypeWhenSearchingForDependencies;
	}
	
	/**
	 * Returns null when the versionable is not a file, the workspace has no stream, the file id is
	 * already in the no-dependency set, no stream directory is found, or the file has no recorded
	 * dependencies. Otherwise the map may still be empty when no type is supported. Throws
	 * DependencySetException when a logical name's only matches are out-of-sync files.
	 */
	@SuppressWarnings("unchecked")
	public Map<ILogicalDependency, List<DependencyMatch>> getDependencies(IVersionable versionable, 
			IConfigurationUtility configurationUtility, ILanguageDefinition languageDefinition, 
			String dependingFileName, 
			VersionableCacheUtility versionableCacheUtility, Set<String> fFilesNoDependencyCache) throws  TeamRepositoryException {
	    
		logger.debug("Entering LogicalDependencyCalculator.getDependencies for "+versionable.getName());
	    
	    String pcGetDependencies = "getDependencies for "+versionable.getName();
	    if (fPerformanceLogging)
	    	fPerfCounter.start(pcGetDependencies);
	    
		
		//Map where the key is the logical dependency, and the value is a list of all physical dependencies associated with that key
		Map <ILogicalDependency,List<DependencyMatch>> dependencies = new HashMap<ILogicalDependency,List<DependencyMatch>>();
		
		if (!(versionable instanceof IFileItem)) {
		    if (fPerformanceLogging)
		    	fPerfCounter.stop(pcGetDependencies);
			return null;
		}
		IFileItem fileItem = (IFileItem) versionable;
		
		// A non-stream workspace is mapped to the stream it accepts from by default; without one
		// there is no stream directory to query.
		IWorkspace stream = getWorkspaceStream(configurationUtility.getWorkspace());
		
		if (stream == null){
		    logger.debug("Workspace does not flow to a stream.");
		    if (fPerformanceLogging)
		    	fPerfCounter.stop(pcGetDependencies);
		    return null;
		}
		
		// The caller's set holds file UUID strings found earlier to have no dependencies, which
		// skips both queries for them.
		if (fFilesNoDependencyCache.contains(fileItem.getItemId().getUuidValue())) {
			logger.debug("No need to query for " + fileItem.getName());
		    if (fPerformanceLogging)
		    	fPerfCounter.stop(pcGetDependencies);
			return null;
		}
			
			IStreamDirectoryHandle baseline = null; 
			try {
				// Any failure parsing the URL or casting the handle is only logged, leaving
				// baseline null so the stream query below is used.
				if (fBaselineURL != null) {
					baseline = (IStreamDirectoryHandle)Location.location(new URI(fBaselineURL)).getItemHandle();
				}
				
			} catch (Exception e) {
				// Better not happen
				logger.debug("Failed to get Stream Directory handle from URL "+fBaselineURL, e);
			}
			
			if (baseline == null) {
				logger.debug("baseline URL is being built from stream - querying with Stream ID: "+ stream.getName());
				// Page size 1 because only the first stream directory returned for the stream is
				// used.
				IItemQueryPage page = fQueryService.queryItems(
						InternalScdService.getSDQueryNoBuildResult(), new Object[]{stream.getItemId()}, 1);
				
				if (page.getResultSize() > 0) {
					baseline = (IStreamDirectoryHandle)page.getItemHandles().get(0);
				}
			}
			
			if (baseline == null) {
				logger.debug("No stream directory found for stream " + stream.getName());
			    if (fPerformanceLogging)
			    	fPerfCounter.stop(pcGetDependencies);
				return null;
			}
			
			logger.debug("FileReourceURI: "+fileItem.getItemId().getUuidValue());
			logger.debug("Baseline: "+baseline.getItemId().getUuidValue());
			
			
			String pcRunSelectQuery = "run query for " + fileItem.getItemId()
					.getUuidValue();
			if (fPerformanceLogging)
				fPerfCounter.start(pcRunSelectQuery);
						
				// Arguments must follow the order of the UUID args in getDependenciesQuery: stream
				// directory id first, then the file item id.
				IDataQueryPage results = fQueryService.queryData(
						getDependenciesQuery(), 
						new Object[]{baseline.getItemId(), fileItem.getItemId()}, 512);
				
			if (fPerformanceLogging)
				fPerfCounter.stop(pcRunSelectQuery);	
				
			// An empty result adds the file to the caller's no-dependency set so later calls with
			// the same set return null early.
			if (results == null || results.getResultSize() == 0){
				if (!fFilesNoDependencyCache.contains(fileItem.getItemId().getUuidValue())){
					fFilesNoDependencyCache.add(fileItem.getItemId().getUuidValue());
					logger.debug("Add the file " + fileItem.getName()+" to the no dependency cache");
				}
				logger.debug("Query results = null");		   
			    if (fPerformanceLogging)
			    	fPerfCounter.stop(pcGetDependencies);
				return null;
			}
			else{
				logger.debug("Query results size = "+results.getResultSize());
				List<ILogicalDependency> logicalDependencies = new ArrayList<ILogicalDependency>();
				
				// Reads every row of the current page, then asks for the next one; the loop ends
				// when fetchNextPage returns null.
				do{
					for (int i=0; i<results.getSize(); i++) {
						IDataRow row = results.getRow(i);
						//(dep.logicalName(), dep.fileType(), dep.referenceType() dep.path())
						String logicalName = row.getString(0);
						String fileType = row.getString(1);
						String referenceType = row.getString(2);
						String ddName = row.getString(3);

						// Column order is logical name, file type, reference type, path, but the
						// constructor takes reference type before file type, and the path becomes
						// the ddName.
						ILogicalDependency logicalDependency = new LogicalDependency(logicalName, referenceType, fileType, ddName);
						logicalDependencies.add(logicalDependency);
					}
					results = (IDataQueryPage) fQueryService.fetchNextPage(results);
				}while(results != null);
				
				// Built once here and reused for every logical dependency of this file.
				IDataQuery physQuery = getPhsyicalDependenciesQuery(fIgnoreFileTypeWhenSearchingForDependencies);
				
				for (ILogicalDependency logicalDependency : logicalDependencies){
					
					
					// A dependency whose type name is not among the language definition's
					// dependency types is logged and left out of the result map.
					if (isSupportedType(logicalDependency.getType(), languageDefinition)) {
						logger.debug("Added "+logicalDependency.getName() +" to logical dependencies found.");

						List<DependencyMatch> matches;
						//if the match object for this logical dep doesn't exist in the map, create it
						if (dependencies.containsKey(logicalDependency))
							matches = dependencies.get(logicalDependency);
						else {
							matches = new ArrayList<DependencyMatch>();
							dependencies.put(logicalDependency, matches);
						}

						// Cache key: empty reference type and ddName, and empty FileTypeCD if we ignore file types
						ILogicalDependency dependency = new LogicalDependency(logicalDependency.getName(), "", 
								fIgnoreFileTypeWhenSearchingForDependencies ? "" : logicalDependency.getFileTypeCD(), "");
						
						// For example, with file types ignored, two dependencies named "ABC" with
						// types "COPY" and "MAC" share the key ("ABC", "", "", "") and only the
						// first runs the query.
						if (!physDependencyCache.containsKey(dependency)) {

							// Construct array of arguments with or without the file type parameter depending on if we ignore the file type or not
							Object[] args = fIgnoreFileTypeWhenSearchingForDependencies ? 
									new Object[]{baseline.getItemId(), logicalDependency.getName()} :
									new Object[]{baseline.getItemId(), logicalDependency.getName(), logicalDependency.getFileTypeCD()};

							String pcRunPhysQuery = "run physDep query for " + fileItem.getItemId()
							.getUuidValue();

							if (fPerformanceLogging) {
								fPerfCounter.start(pcRunPhysQuery);
							}

							// The args array length must match the query: two arguments when file
							// types are ignored, three otherwise.
							IDataQueryPage physResults = fQueryService.queryData(physQuery, args, 512);

							if (fPerformanceLogging)
								fPerfCounter.stop(pcRunPhysQuery);	

							// Counts matches whose content cannot be resolved, so an error can be
							// raised when nothing else matches.
							int outOfSynchNumberOfFiles = 0;
							ArrayList<String> outOfSynchFiles = new ArrayList<String>();
							
							do{
								for (int j=0; j<physResults.getSize(); j++) {
									IDataRow physRow = physResults.getRow(j);
									// fileItemId, componentId, filePath
									UUID fileItemId = physRow.getUUID(0);
									UUID componentId = physRow.getUUID(1);
									String filePath = physRow.getString(2);
									IFileItemHandle fileItemHandle = 
										(IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(fileItemId, null);
									IVersionable dependencyFile = null;
									IConfigurationUtility depConfigurationUtility = configurationUtility;
									
									// A match in another component gets its own configuration for
									// that component, using the same workspace, so it is fetched
									// and later built from the right component.
									if (!configurationUtility.getComponentHandle().getItemId().equals(componentId)) {

										IComponentHandle componentHandle = 
												(IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(componentId, null);
										depConfigurationUtility = new ConfigurationUtility(componentHandle, fSCMService, 
												fServerSideVersionedContentService, configurationUtility.getWorkspace());
									}
									try {
										
										dependencyFile = versionableCacheUtility.fetchVersionable(
												depConfigurationUtility, fileItemHandle);
										if (dependencyFile != null){
											// A fetched versionable with an empty name is treated
											// as out of sync and reported instead of matched.
											if (dependencyFile.getName().equals("")) {
												outOfSynchNumberOfFiles++;
												outOfSynchFiles.add(filePath);
												logger.warn("Found an out of synch file, file id = " + 
														fileItemId.getUuidValue() + ", component id = " +
														componentId.getUuidValue() + ", file path = " + filePath);
											} else {
												logger.debug("Added "+dependencyFile.getName()+","+dependencyFile.getItemId().getUuidValue()+" to match list.");
												DependencyMatch dependencyMatch = new DependencyMatch(dependencyFile, depConfigurationUtility);
												matches.add(dependencyMatch);
											}
										}
									} catch (ComponentNotInWorkspaceException e) {
										// A component missing from the workspace counts as out of
										// sync rather than failing the whole call.
										outOfSynchNumberOfFiles++;
										outOfSynchFiles.add(filePath);
										logger.warn("Found an out of synch file (component not in workspace), file id = " + 
												fileItemId.getUuidValue() + ", component id = " +
												componentId.getUuidValue() + ", file path = " + filePath);
									}
								}
								physResults = (IDataQueryPage) fQueryService.fetchNextPage(physResults);
							}while(physResults != null);
							// The cached list is the same object held in the result map for this
							// key, and it is stored before the out-of-sync check, so an empty list
							// is cached even when the exception below is thrown.
							physDependencyCache.put(dependency, matches);

							// Raised only when every candidate file was out of sync; with files
							// "a/x" and "b/y" the message lists " [a/x] [b/y]".
							if (outOfSynchNumberOfFiles > 0 && matches.isEmpty()) {
								StringBuffer allFiles = new StringBuffer();
								for (String outOfSynchFile : outOfSynchFiles) {
									allFiles.append(" [");
									allFiles.append(outOfSynchFile);
									allFiles.append("]");
								}
								throw new DependencySetException(NLS.bind(Messages.getString("LogicalDependencyCalculator.OUT_OF_SYNC"), //$NON-NLS-1$
										allFiles));
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("cache hit for physical dependencies match, skipping query on "+dependency.getName()+"("+dependency.getFileTypeCD()+")");
							}
							// Copies the cached matches into this dependency's list without
							// querying.
							matches.addAll(physDependencyCache.get(dependency));
						}
					} else {
						logger.debug("Did not add "+logicalDependency.getName() +" to logical dependencies found. The type "+
								logicalDependency.getType()+" is not supported in the language definition "+languageDefinition.getName());
					}
				}
			}

		logger.debug("Exiting LogicalDependencyCalculator.getDependencies");
	    if (fPerformanceLogging)
	    	fPerfCounter.stop(pcGetDependencies);
		return dependencies;
	}

	/**
	 * Returns the workspace itself when it is a stream, else the stream named by its default
	 * accept flow, or null when there is no flow, no default, or the target is not a stream. The
	 * cast needs the implementation class Workspace to read the current flows.
	 */
	public IWorkspace getWorkspaceStream(IWorkspace iWorkspace)
		throws TeamRepositoryException {
		if (iWorkspace.isStream())
			return iWorkspace;
		IWorkspace stream = null;

		Workspace workspace =(Workspace)iWorkspace;
		CurrentFlows flows = workspace.getCurrentFlows();
		if (flows != null) {

			UUID defaultFlow = flows.getDefaultAcceptFlow();
			if (defaultFlow != null) {
				IWorkspaceHandle flowTargetHandle = (IWorkspaceHandle)
						IWorkspace.ITEM_TYPE.createItemHandle(defaultFlow, null);
				if (flowTargetHandle != null) {
					// Only the stream property is fetched, which is all isStream needs.
					IWorkspace flowTarget = (IWorkspace) fRepositoryItemService.fetchItem(flowTargetHandle,
							new String[] { IWorkspace.STREAM_PROPERTY });
					if (flowTarget.isStream()) {
						stream = flowTarget;
					}
				}
			}
		}
		return stream;
	}

	/**
	 * Compares the type by exact, case-sensitive name against each dependency type of the language
	 * definition; an empty list or a null type yields false.
	 */
	protected boolean isSupportedType(String type, ILanguageDefinition langDef) {
		List<IDependencyType> types = langDef.getDependencyTypes();
		for(Iterator<IDependencyType> iterator = types.iterator(); iterator.hasNext();) {
			IDependencyType dependencyType = (IDependencyType) iterator.next();
			if (dependencyType.getName().equals(type)) {
				return true;
			}
		};
		return false;
	}

	//  (dep.logicalName(), dep.fileType(), dep.referenceType() dep.path())
	private IDataQuery DEP_QUERY;

	/**
	 * Built on first use and kept in DEP_QUERY for this instance, as it takes no per-call
	 * settings. It selects the distinct logical dependencies of one file in one stream directory,
	 * skipping those flagged to be ignored in build.
	 */
	private IDataQuery getDependenciesQuery() {
		if (DEP_QUERY == null) {
			StreamDirectoryQueryModel root = StreamDirectoryQueryModel.ROOT;
			IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);

			// Two UUID arguments in this order: the stream directory id, then the file item id
			// used as the key into the file source code data.
			IPredicate sdPred = root.itemId()._eq(query.newUUIDArg());
			IPredicate scds =
					root.componentDirectories().value().fileSourceCodeDatas().key()._eq(query.newUUIDArg());

			IPredicate depPred = root.componentDirectories().value().fileSourceCodeDatas().value().dependencies().ignoreInBuild()._isFalse();

			query.filter(sdPred._and(scds)._and(depPred));
			// Column indices read in getDependencies follow these select calls: 0 logical name, 1
			// file type, 2 reference type, 3 path.
			query.select(root.componentDirectories().value().fileSourceCodeDatas().value().dependencies()
					.logicalName());
			query.select(root.componentDirectories().value().fileSourceCodeDatas().value().dependencies().fileType(), 
					root.componentDirectories().value().fileSourceCodeDatas().value().dependencies().referenceType());
			query.select(root.componentDirectories().value().fileSourceCodeDatas().value().dependencies().path());

			// Distinct removes duplicate rows, such as one dependency recorded more than once with
			// the same values.
			query.distinct();
			DEP_QUERY = query;
		}
		return DEP_QUERY;
	}
	
	/**
	 * Unlike the dependency query, this one is rebuilt on each call because its shape depends on
	 * the file-type flag.
	 */
	private IDataQuery getPhsyicalDependenciesQuery(boolean ignoreFileTypeWhenSearchingForDependencies){
		StreamDirectoryQueryModel root = StreamDirectoryQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);

		// First argument is the stream directory id, then the logical name, then the file type
		// when it is part of the filter.
		IPredicate sdPred = root.itemId()._eq(query.newUUIDArg());
		IPredicate matchPred = root.componentDirectories().value().fileSourceCodeDatas().value().logicalName()._eq(query.newStringArg());

		// only use file type in search if flag is false
		if (!ignoreFileTypeWhenSearchingForDependencies) {
			matchPred = matchPred._and(root.componentDirectories().value().fileSourceCodeDatas().value().fileType()._eq(query.newStringArg()));
		}

		query.filter(sdPred._and(matchPred));
		// Columns read by getDependencies: 0 file item id, 1 component id taken from the component
		// directory key, 2 file path.
		query.select(root.componentDirectories().value().fileSourceCodeDatas().value().file().itemId());
		query.select(root.componentDirectories().key());
		query.select(root.componentDirectories().value().fileSourceCodeDatas().value().filePath());

		query.distinct();
		return query;
	}

}
