/*
 * Prepares dependency builds. It works out which source files changed since the last successful
 * build, widens that set into the files impacted by those changes, runs analysis on the result,
 * and turns registered preprocess activities into command blocks for the build agent. A run first
 * populates a request from the build request through populateRequest: properties, workspace,
 * subsets, build order and the previous snapshot. computeRequestChangesInternal then fills an
 * EnterpriseBuildChangesReport, computeImpacts builds an EnterpriseBuildImpactsReport on top of
 * it, and performAnalysis hands that to an analyzer. Flags on the shared request and report
 * objects steer each later stage, and both preprocess entry points clear the thread cache when
 * they finish. Reuse of an earlier preprocessing run goes through canPreprocessingBeReused, which
 * sets PPR flags that tryAndReusePreprocessing checks before replaying activities.
 */
package com.ibm.team.enterprise.internal.build.preprocess.service;

import com.ibm.icu.util.Calendar;
import com.ibm.rational.buildforge.buildagent.service.BFACmdBlockType;
import com.ibm.rational.buildforge.buildagent.service.BuildAgentCmdBlock;
import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IBuildEngineHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.common.model.IBuildRequestHandle;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.common.model.query.IBaseBuildResultQueryModel;
import com.ibm.team.build.internal.common.helper.BuildLabelHelper;
import com.ibm.team.build.internal.service.PropertyVariableHelper;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMapHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.build.common.IDeletedBuildableFile;
import com.ibm.team.enterprise.build.common.IDeletedOutputFile;
import com.ibm.team.enterprise.build.common.buildreport.BuildReportGenerator;
import com.ibm.team.enterprise.build.common.dependency.BuildOrderPropertyParser;
import com.ibm.team.enterprise.build.common.dependency.IBuildOrderProperty;
import com.ibm.team.enterprise.build.common.util.DeleteFilesUtils;
import com.ibm.team.enterprise.build.preprocess.docs.reader.BuildComponentsReader;
import com.ibm.team.enterprise.build.preprocess.docs.reader.EnterpriseBuildDocsReader;
import com.ibm.team.enterprise.build.preprocess.docs.reader.SkippedFilesReader;
import com.ibm.team.enterprise.build.preprocess.service.IBuildComponents;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildAnalysisReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport.ImpactType;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest.RequestFlag;
import com.ibm.team.enterprise.build.preprocess.service.utils.BuildComponentsUtil;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableFileDesc2;
import com.ibm.team.enterprise.buildablesubset.common.dto.IBuildableSubset2;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubset2Parser;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetUtil;
import com.ibm.team.enterprise.common.EnterpriseThreadCache;
import com.ibm.team.enterprise.internal.build.preprocess.activity.EnterpriseBuildPreprocessActivity;
import com.ibm.team.enterprise.internal.build.preprocess.activity.EnterpriseBuildPreprocessRegistry;
import com.ibm.team.enterprise.internal.build.preprocess.analyzer.EnterpriseBuildAnalyzer;
import com.ibm.team.enterprise.internal.build.preprocess.service.nls.Messages;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.DownloadPublisher;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildQueries;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.SourceControlUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.services.common.utils.VersionableCacheUtility;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Most methods bracket their work with enter and exit trace calls. The public stages pass report
 * objects forward, so a changes report (from computeChanges or computeRequestChanges) must exist
 * before computeImpacts, whose result feeds performAnalysis. computeImpacts casts its argument to
 * EnterpriseBuildChangesReport, so only reports built by this class fit there.
 */
public class EnterpriseBuildPreprocessService extends AbstractPreprocessService {

	/**
	 * 
	 * @param buildRequest
	 * @return IEnterpriseBuildChangesReport
	 * @throws TeamRepositoryException
	 */	
	public IEnterpriseBuildChangesReport computeChanges(IBuildRequest buildRequest) throws TeamRepositoryException {
		// Starts from the raw build request. preProcessRequestForChanges fetches the result and
		// definition, computes properties, resolves the workspace and subsets and looks up the
		// previous snapshot. The populated changes report then goes through the same gathering
		// that computeRequestChanges uses.
		try {
			enter("computeChanges");
			IEnterpriseBuildChangesReport report = preProcessRequestForChanges(buildRequest);
			
			return computeRequestChangesInternal(report);
		} finally {
			exit("computeChanges");
		}
	}
	
	/**
	 * 
	 *
	 */
	private void gatherListOfAlwaysBuildFiles(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
		
		// Adds always-build files to the change list so they are rebuilt even when their content
		// is unchanged. There are three sources, in order: files matched by extension,
		// always-build entries of a subset build that is not full, and then every entry of the
		// mandatory subset. A full team build skips all three, because everything is rebuilt
		// anyway. The finally block guarantees the exit trace on every return.
		enter("gatherListOfAlwaysBuildFiles");
		try  { // try . . . finally to exit

			/*
		     * If we are rebuilding everything, we don't need to find the list of always build files to make sure 
		     * that we are building them because we know we are building everything
		     */
			if (report.isFullTeamBuild()) {
				logger.debug("Do not need to gather always build files because we are rebuilding everything");
				return ;
			}

			// 1) Let's find always build files based on extensions
			gatherListOfFilesFromExtensions(report);

			// 2) Let's find always build files for non full builds and subsets
			if (report.isSubsetBuild() && !report.isFullBuild()) {
				
				// If a subset is defined
				List<IBuildableFileDesc2> subsetFiles = (report.getSubset() == null) ? null: report.getSubset().getBuildableFileDescs();

				// A missing subset and a subset with no entries are treated alike: nothing is
				// added from step 2.
				if ( (subsetFiles != null) && ! subsetFiles.isEmpty()) {
					Map<String, IComponentHandle> componentMap = new HashMap<String, IComponentHandle>();
					
					//  a) Find the always build files of the whole subset
					for (IBuildableFileDesc2 buildableFileDesc : subsetFiles) {
						// Only entries flagged always-build are forced here; other subset entries
						// are rebuilt only if they appear among the real changes.
						if (buildableFileDesc.isAlwaysBuild()) {
							// Always build program in the subset, let's see if we need to force their rebuild
							UUID buildableFileItemUUID = buildableFileDesc.getFileItem().getItemId();
							// Files already in the change list are not added again, so a file that
							// changed keeps the reason it was first recorded with instead of also
							// being listed as ALWAYS_BUILD.
							if (! report.getAllChangedFilesUUID().contains(buildableFileItemUUID)) {
								IComponentHandle component = componentMap.get(buildableFileDesc.getComponent().getItemId());
								if (component == null) {
									component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(buildableFileDesc.getComponent().getItemId(), null);
									componentMap.put(buildableFileDesc.getComponent().getItemId().getUuidValue(), component);
								}
								// The versionable is resolved through a configuration built from
								// the entry's component and the build workspace, so the state
								// fetched is the one in that workspace.
								IConfigurationUtility configuration = new ConfigurationUtility(component, fScmService, fServerSideVersionedContentService, report.getWorkspace());
								IVersionable v = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configuration, (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(buildableFileItemUUID, null));
								// A null versionable is skipped without logging, so such a subset
								// entry is simply not forced into the build.
								if (v != null) {
									report.addChangedFile(v, component.getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD);
									logger.debug("Adding " + v.getName() + " (" + v.getItemId() + ") to the list of always build programs"); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
						}
					}
				}
			}
			
			// 3) Lets add the always build files for mandatory subset
			gatherMandatorySubsetFiles(report);

		} finally {
			exit("gatherListOfAlwaysBuildFiles");
		}
		
	}
	
	/**
	 * 
	 *
	 * @param report
	 * @throws TeamRepositoryException
	 */
	private void gatherListOfSkippedFiles(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
		// Re-queues files that the last successful build recorded as skipped. It reads
		// buildSkipFiles.xml from that build's contributions and adds each listed file that is not
		// already a change, with reason PREVBUILD_SKIPPED_FILE. A full team build, or the lack of
		// a previous successful result, returns without reading anything.
		enter("gatherListOfSkippedFiles"); 
		try  { // try . . . finally to exit
			// 1) Let's not bother with skipped files if we are doing a full team build
			if (report.isFullTeamBuild()) {
				logger.debug("Do not need to gather skipped files since we are rebuilding everything"); //$NON-NLS-1$
				return ;
			}
		
			//  2) Let's gather skipped files from the previous successful build
			IBuildResultHandle prevResultHandle = report.getPreviousSuccessfulBuildResult();
			if (prevResultHandle == null) {
				return; // no previous successful build result  
			}
		
			File skipFilesFile = null;
			try {
				// An IOException while retrieving the document is wrapped in a
				// TeamRepositoryException, which makes the whole change computation fail. A null
				// return instead leads only to the debug message at the end.
				skipFilesFile = getDocumentFileFromBuild("buildSkipFiles.xml", prevResultHandle); //$NON-NLS-1$
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.EnterpriseBuildPreprocessService_FileRetrievalError, "buildSkipFiles.xml"), e); //$NON-NLS-1$
			}
			if (skipFilesFile != null) {	
				SkippedFilesReader reader = (SkippedFilesReader)EnterpriseBuildDocsReader.getReaderForType(EnterpriseBuildDocsReader.ReaderType.SKIPPEDFILES);
				if (reader != null) {
					reader.parse(skipFilesFile);
					// The parsed map is keyed by component UUID, and its values are the file UUIDs
					// skipped in that component. One configuration per component is created and
					// reused for all of that component's files.
					Map<UUID, List<UUID>> changesPerComp =  reader.getParsedChanges();
					if (!changesPerComp.isEmpty()) {
						for(Map.Entry<UUID, List<UUID>> entry : changesPerComp.entrySet()) {
							IComponentHandle component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(entry.getKey(), null);
							IConfigurationUtility configuration = new ConfigurationUtility(component, fScmService, fServerSideVersionedContentService, report.getWorkspace());

							for (UUID fileUUID : entry.getValue()) {
								// Files already in the change list keep their existing reason, so
								// a skipped file that was also edited is not listed twice.
								if (! report.getAllChangedFilesUUID().contains(fileUUID)) {
									IVersionable v = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configuration, (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(fileUUID, null));
									if (v !=null) {
										report.addChangedFile(v, component.getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.PREVBUILD_SKIPPED_FILE);
									}
								}
							}
						}
					}
				}
				// Returning here, after parsing, means the "no skipped files" debug message is
				// reached only when no document came back.
				return ;
			}		     

			if (logger.isDebugEnabled()) {
				logger.debug("No skipped files file found for the build request");
			}
		} finally {
			exit("gatherListOfSkippedFiles");
		}
	}
	
	   /*
		 * This method adds the files of the mandatory subset as always build files
		 */
	    private void gatherMandatorySubsetFiles(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
	    	
	    	// Adds every entry of the mandatory subset as ALWAYS_BUILD, not just the flagged ones,
	    	// and does so whether or not the build is a subset build. Its only caller skips it for
	    	// full team builds. Files already in the change list are left as they are. It has no
	    	// try/finally, so an exception skips the exit trace call.
	    	enter("gatherMandatorySubsetFiles"); 
	    	
	    	List<IBuildableFileDesc2> subsetFiles = (report.getMandatorySubset() == null) ? null: report.getMandatorySubset().getBuildableFileDescs();
			if ( (subsetFiles != null) && ! subsetFiles.isEmpty()) {
				Map<String, IComponentHandle> componentMap = new HashMap<String, IComponentHandle>();
				
				//  Add all files of the whole subset
				for (IBuildableFileDesc2 buildableFileDesc : subsetFiles) {
					UUID buildableFileItemUUID = buildableFileDesc.getFileItem().getItemId();
					if (! report.getAllChangedFilesUUID().contains(buildableFileItemUUID)) {
						IComponentHandle component = componentMap.get(buildableFileDesc.getComponent().getItemId());
						if (component == null) {
							component = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(buildableFileDesc.getComponent().getItemId(), null);
							componentMap.put(buildableFileDesc.getComponent().getItemId().getUuidValue(), component);
						}
						IConfigurationUtility configuration = new ConfigurationUtility(component, fScmService, fServerSideVersionedContentService, report.getWorkspace());
						// The subset entry's own file handle is passed in directly, while the
						// always-build loop above creates a new handle from the UUID.
						IVersionable v = VersionableCacheUtility.getVersionableCacheUtility().fetchVersionable(configuration, buildableFileDesc.getFileItem());
						if (v != null) {
							report.addChangedFile(v, component.getItemId(), IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD);
							logger.debug("Adding " + v.getName() + " (" + v.getItemId() + ") to the list of always build programs"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
			exit("gatherMandatorySubsetFiles"); 
	    }
	    
	    /**
	     * 
	     * @param report
	     * @param restrictResult representing the allowed changes in the direct impacts
	     * @throws TeamRepositoryException
	     */
	    @SuppressWarnings("unchecked")
		private void computeImpactedFiles(EnterpriseBuildImpactsReport report, List<UUID> restrictResult) throws TeamRepositoryException {
	    	// Finds the files directly impacted by the current changes. It runs the impacted-files
	    	// query for the build definition and keeps matching rows, then adds unbuilt files from
	    	// the ignore list, and finally adds all always-build files. When restrictResult is not
	    	// null, only query hits in that list are accepted. An empty list skips the query
	    	// entirely and logs a warning.
	    	enter("computeImpactedFiles"); //$NON-NLS-1$

	    	EnterpriseHFSBuild.report(report);

	        // The query runs only when the report has candidate files. Without candidates the
	        // method goes straight to the ignore list and the always-build files.
	        if (report.getImpactCandidateFiles() != null && report.getImpactCandidateFiles().size() > 0){
					
				// Make sure that the caller passed a non-empty result.
				// Otherwise it's not a very useful query to run.
				if (null != restrictResult && restrictResult.isEmpty()) {
					logger.warn("The direct impacts computation has been restricted to zero." +
			                    " No direct impacts checked.");
				} else {

			        // When no query can be built, results stays the empty page, and the paging
			        // loop below ends after its first pass.
			        IDataQuery query = EnterpriseBuildImpactsReport.getImpactedFilesQuery(report);
			        IDataQueryPage results = IDataQueryPage.EMPTY_RESULT;
			        if (query != null) {
			            // The only query parameter is the build definition's item ID. Rows are
			            // requested in pages of 512.
			            results = (IDataQueryPage)fQueryService.queryData(query,
			                                                    new Object[] {
			                                                        report.getBuildDefinition().getItemId()
			                                                    }, 
			                                                    512);
			        }
					// Walks every page. The first column of each row is a file UUID. fetchPage
					// with the page token and the next start position loads the following page,
					// until hasNext reports false.
					for (;;) {
						for (int i = 0; i < results.getSize(); i++) {
							if (null == restrictResult ||
								restrictResult.contains(results.getRow(i).getUUID(0))) {
			
								UUID impactedFileUuid = (UUID)results.getRow(i).getUUID(0);
								// deleted files are not added as impacts
								if (! report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE).contains(impactedFileUuid)) {
									report.addImpactedFile(impactedFileUuid, IEnterpriseBuildImpactsReport.ImpactType.DIRECT);
								}
							}
						}
						if (!results.hasNext()) {
							break;
						}
						results = (IDataQueryPage)fQueryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
					}
				}
			}

			// Files from getIgnoreComputeImpactedFiles bypass the impact query. Each one becomes a
			// direct impact only if the built-files query finds no record of this definition
			// having built it. For example, with files A and B where only A was built before, only
			// B is added.
			List<IVersionable> ignoreComputedImpactedFiles = report.getIgnoreComputeImpactedFiles();

			//filter out files that have been built
			List<UUID> alreadyBeenBuilt = 
				getChangedFilesHaveAlreadyBeenBuilt(ignoreComputedImpactedFiles,
					                                report.getBuildDefinition());

			//add the files that have not been built yet to the report
			for (IVersionable ignoreComputedImpactedFile : ignoreComputedImpactedFiles){
			  // alreadyBeenBuilt holds item UUIDs, so the check compares the versionable's item ID
			  // and not the versionable itself.
			  if (!alreadyBeenBuilt.contains(ignoreComputedImpactedFile.getItemId())){
			    report.addImpactedFile(ignoreComputedImpactedFile.getItemId(), 
				  IEnterpriseBuildImpactsReport.ImpactType.DIRECT);
			  }
			}

			// Debug output only. The UUIDs are joined with commas and the trailing comma is cut
			// off by substring; this runs only for a non-empty list, so the length never drops
			// below zero.
			if (report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT) == null || report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT).size() == 0) {
		        logger.debug("No impacted files found. ");
			} else {
		        logger.debug("Number of impacted files : " + report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT).size());

		        if (report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT).size() > 0) {
		        	StringBuffer buffer = new StringBuffer("Impacted file UUIDs=");
			        for(UUID impactedUuid : report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT)) {
			        	buffer.append(impactedUuid.getUuidValue() + ",");
			        }
		        	logger.debug(buffer.substring(0, buffer.length()-1));
		        }
			}
		
			// We still want to compile the always build files
	        logger.debug(NLS.bind("Adding {0} files from the always build files to the list of impacts. ", //$NON-NLS-1$
		    				report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD).size()));
	        // Always-build files are added as direct impacts last, outside the restrictResult
	        // filter, so a subset restriction never drops them at this point.
	        report.addImpactedFiles(report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD), IEnterpriseBuildImpactsReport.ImpactType.DIRECT);

			exit("computeImpactedFiles"); //$NON-NLS-1$
		}
	    

	    /**
	     * 
	     * @param changesReport
	     * @return IEnterpriseBuildImpactsReport
	     * @throws TeamRepositoryException
	     */
		@SuppressWarnings({ "cast", "unchecked" })
		public IEnterpriseBuildImpactsReport computeImpacts(IEnterpriseBuildChangesReport changesReport) throws TeamRepositoryException {
			// Builds an impacts report on top of a changes report and fills it stage by stage. The
			// stages are, in order: direct impacts; outputs of impacted files and what depends on
			// them; changed system definition data; changed user data; and previous parser
			// outputs. Several early returns hand back the report without running the stages:
			// REBUILD_BINARY; a build that is not changes-only or has no snapshot comparison; a
			// subset fully covered by the changes; or a subset restriction that has been used up.
			enter("computeImpacts"); //$NON-NLS-1$
			EnterpriseBuildImpactsReport report;
			try {
				// Any failure while building the report becomes a TeamRepositoryException. That
				// includes a ClassCastException when the argument is not an
				// EnterpriseBuildChangesReport. exit is called by hand here because the
				// try/finally below has not started yet.
				report = new EnterpriseBuildImpactsReport((EnterpriseBuildChangesReport) changesReport, fSystemDefinitionService);
				
			} catch (Exception e) {
				exit("computeImpacts"); //$NON-NLS-1$
				throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_23, e);
			}
			
			try {

				// A binary rebuild needs no impact search, so the report is returned with only
				// what the constructor put in it.
				if (report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.REBUILD_BINARY)) {
					return report;
				}
				
				// Impacts are computed only for changes-only builds that can compare snapshots.
				// Otherwise the report is returned as built and the log records the reason.
				if (!report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.BUILD_CHANGES_ONLY) || report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)) {
					logger.log(Messages.EnterpriseBuildPreprocessService_25);
					return report;
				}
		
				/*
				 * See if all subset files are part of the changes 
				 * - if yes then simply add all the changed files to the impacts
				 * In order for this check to say true, 2 things have to be true
				 * 1) all files in the subset have to have changed (comparison is for number of files, not quality of the files)
				 * 2) the list of changed files have to be a super set of the subset
				 */
				if (report.isSubsetBuild() && (report.getSubsetsFilesUUID().size() <= report.getAllChangedFilesUUID().size())) {
					//
					// first we need to make sure that all files are in the subset
					//
					boolean allFilesChanged = true;
					// The size comparison above is only a quick filter. For example, a subset of 3
					// files with 5 changed files passes it, and this loop then confirms that each
					// subset UUID is among the changes. One missing file breaks out and the normal
					// stages run.
					for (UUID subsetFileuuid : report.getSubsetsFilesUUID()) {
						if (! report.getAllChangedFilesUUID().contains(subsetFileuuid)) {
							allFilesChanged = false;
							break;
						}
					}

					// Shortcut: when every subset file changed, the changed files themselves
					// become the direct impacts, and no impact queries run at all.
					if (allFilesChanged) {
						
						
						// New files are removed from the impacts so that only files that existed
						// before are treated as impacted. For example, with changes A, B and C
						// where C is new, the impacts are A and B.
						List<UUID> impactChanges = report.getAllChangedFilesUUID();
						// new files should never be part of the impact list
						List<UUID> newFiles = report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.NEW_FILE);
						impactChanges.removeAll( newFiles);							
						// For a temporary subset, the changed files that are not new go through
						// the built-files query, and any that this definition has already built
						// are removed as well.
						if (report.isSubsetBuildTemporary()) {
							List<IVersionable> changedFiles = report.getAllChangedVersionables();
							
							List<IVersionable> changedOnlyFiles = getChangedFilesOnly(changedFiles, newFiles);
							
							//filter out files that have been built
							List<UUID> alreadyBeenBuilt = 
								getChangedFilesHaveAlreadyBeenBuilt(changedOnlyFiles,
									                                report.getBuildDefinition());
							
							//remove old files
							impactChanges.removeAll(alreadyBeenBuilt);
						}
						
						report.addImpactedFiles(impactChanges, IEnterpriseBuildImpactsReport.ImpactType.DIRECT);

						if (report.isSubsetBuildTemporary()) {
							logger.log(Messages.ENTERPRISE_PREPROCESS_ALL_TMPSUBSET_CHANGED);
						} else {
							logger.log (NLS.bind(Messages.ENTERPRISE_PREPROCESS_ALL_SUBSET_CHANGED, 
							                     report.getSubset().getLabel()));
						}
						// Output deletions are normally found during the INDIRECT stage, which
						// this shortcut skips, so they are computed here for the deleted files
						// before returning.
						addOutputDeletionsForSubsetWhenSkippingImpactsCalculations(report);
						return report;
					}
				}

				// Now we get into the "fun stuff" - see what else may have changed both directly and indirectly and less directly
				ImpactType[] impactsToCheckOrder = new ImpactType[] {
					ImpactType.DIRECT,           // check for direct impacts (i.e. users changed files)
					ImpactType.INDIRECT,         // check for indirect impacts (i.e. generated outputs impacts)
					ImpactType.SCD,              // check for impacts based on changed scdsFiles
					ImpactType.USER_SCD,         // check for impacts based on variances in Users data
					ImpactType.INDIRECT_PREV,    // check for impacts from previous parser outputs
				};
				
				// a restrict result set can get the build out of this loop really quick when everything's cut out
				//    it's initialized once here if this is a subset build so we only run one query
				List<UUID> restrictResult = null;
				// For a subset build, restrictResult starts as the subset's file UUIDs, and each
				// stage removes the files it claimed. Later stages therefore only search among
				// subset files not yet impacted. For example, with subset A, B, C and A found as
				// direct, the indirect stage looks only at B and C.
				if (report.isSubsetBuild()) {
					restrictResult = report.getSubsetsFilesUUID();
				}
				for (ImpactType impactToCheck : impactsToCheckOrder ){
					// Checked before each stage: once every subset file is accounted for, the
					// remaining stages are skipped and the report is returned.
					if (null != restrictResult && restrictResult.isEmpty()){
						return report;
					}
					switch (impactToCheck) {						
						case DIRECT:
							/* 
							 * Let's figure out which files are directly impacted
							 */
							if (report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SKIP_IMPACTS_INPUT)) {
								logger.debug("Skipping queries for impacted input files");	 //$NON-NLS-1$
								List<UUID> directImpacts = new ArrayList<UUID>(report.getImpactCandidateFiles());
								directImpacts.removeAll(report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE));
								report.addImpactedFiles(directImpacts, IEnterpriseBuildImpactsReport.ImpactType.DIRECT);
							} else {
								computeImpactedFiles(report, restrictResult);
							}
							// Trimming the restriction by the direct impacts leaves only unclaimed
							// subset files for the INDIRECT stage and the stages after it.
							if (null != restrictResult){
								restrictResult.removeAll(report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT));
							}
							break;

						case INDIRECT:
							/*
							 *  Let's pull out the output list of the impacted files 
							 *  so that we can find out what the impacted outputs are
							 */

							if (report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SKIP_IMPACTS_ALWAYS_BUILD)) {
								logger.debug("Skipping queries for impacted always build files");	 //$NON-NLS-1$
							}
							
							if (report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SKIP_IMPACTS_PARSER_OUTPUT)) {
								logger.debug("Skipping queries for impacted parser output files");	 //$NON-NLS-1$
							}
							
							// The stage runs only when there are direct impacts. Indirect impacts
							// are found from the outputs of those files and never on their own.
							List<UUID> origImpacts = report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.DIRECT);
							if (origImpacts != null && origImpacts.size() > 0) {

								// only need one, helps avoiding storing and fetching too many at a time
								Map<UUID, IConfigurationUtility> componentConfigurationMap = new HashMap<UUID, IConfigurationUtility>();
								// Breadth-first walk. It starts with the direct impacts, fetches
								// their build outputs, finds the files impacted by those outputs,
								// and repeats with only the newly found files until a round finds
								// nothing new.
								Set<UUID> nextImpacts = new HashSet<UUID>(origImpacts);
								while (nextImpacts.size() > 0){
									// Pairs each input build file found for the current UUIDs with
									// its output build files, scoped to this build definition.
									Map<IInputBuildFile, List<IOutputBuildFile>> itOutputs = computeBuildableOutputs(nextImpacts, report.getBuildDefinition().getItemId());
									
									
									nextImpacts = new HashSet<UUID>();
									for (Entry<IInputBuildFile, List<IOutputBuildFile>> outputEntry : itOutputs.entrySet()) {
										// With DELETE_OUTPUTS set, the outputs of each input in
										// this round are checked for deletion before the code
										// decides whether to follow them. With strict subset
										// deletions on a subset build, the subset's file list
										// limits which inputs may delete outputs.
										if (report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.DELETE_OUTPUTS)) {
											List<IBuildableFileDesc2> subsetFiles = null;
											if (report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.SUBSET_BUILD) &&
												report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.STRICT_SUBSET_DELETIONS) &&
												report.getSubset() != null) {	
												subsetFiles = report.getSubset().getBuildableFileDescs();
											}
											computeOutputsDeletion(report, outputEntry.getKey(), outputEntry.getValue(),
													report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.TEMPLATE_I),
													report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE),
													subsetFiles);
										}
										
										// Outputs are followed unless SKIP_IMPACTS_PARSER_OUTPUT
										// is set, except that a subset build with unclaimed subset
										// files still follows them. After that,
										// SKIP_IMPACTS_ALWAYS_BUILD stops following an input that
										// is an always-build file, and finally the input's
										// language definition has the last word.
										boolean calculateImpactsOfOutputs = !report.isFlagSet(RequestFlag.SKIP_IMPACTS_PARSER_OUTPUT) || 
											   (report.isSubsetBuild() && restrictResult != null && !restrictResult.isEmpty());
										if (calculateImpactsOfOutputs) {
											if (report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.SKIP_IMPACTS_ALWAYS_BUILD)
													&& report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.ALWAYS_BUILD).contains(outputEntry.getKey().getFile().getItemId())) {
												calculateImpactsOfOutputs = false;
											}
										}
										if (calculateImpactsOfOutputs) {
											IInputBuildFile inputFile = outputEntry.getKey();
											/*
											 *  Find the component so that we can pull back files in it if we need to
											 *    first use built-in info if it exists, and if it doesn't, resolve the component
											 */
											IComponentHandle compHandle = (inputFile.getComponent() == null) ?
													SourceControlUtility.resolveComponentInWorkspace(fScmService, report.getWorkspace(), inputFile.getFile()) :
													inputFile.getComponent();

											if (compHandle != null) {
												/*
												 *  now using this component, let's see if the language of the file computes impacts
												 */
												IConfigurationUtility configuration = componentConfigurationMap.get(compHandle.getItemId());
												try {
													if (configuration == null) {
														// checkAndCreateConfiguration can throw
														// ComponentNotInWorkspaceException. That case is
														// logged as a warning and the outputs of this input
														// are not followed, instead of the whole impact
														// computation failing.
														configuration = ConfigurationUtility.checkAndCreateConfiguration(compHandle, fScmService, fServerSideVersionedContentService, report.getWorkspace());
														componentConfigurationMap.put(inputFile.getItemId(), configuration);
													}
													// shouldComputeImpacts returns false only when the
													// file's language definition turns impact
													// calculation off. A file without a language
													// definition still counts as producing impacts.
													calculateImpactsOfOutputs = shouldComputeImpacts(VersionableCacheUtility.getVersionableCacheUtility()
																									 .fetchVersionable(configuration, outputEntry.getKey().getFile()),
																									 report.getPlatform());										
												} catch (ComponentNotInWorkspaceException e){
													logger.warn(
													    NLS.bind(
												    	    Messages.EnterpriseBuildPreprocessService_COMPONENT_NOT_IN_WKS,
												    	    new Object[] {
												    	        inputFile.getBuildFile(), 
												    	        inputFile.getPathName(),
												    	        report.getWorkspace().getName()
												    	    }
													    ), e);
													//in this case avoid the exception by marking file to
													//not compute its outputs
													calculateImpactsOfOutputs = false;
											    }
											}
										}
										if (calculateImpactsOfOutputs) {
											/*
											 *  If we found outputs that were generated, we have to go figure out what other outputs are impacted by this - loosely - and re-do this very same calculation!
											 */
											List<UUID> parserOutputs = computeImpactedOutputs(outputEntry.getValue(), report.getBuildDefinition().getItemId(), restrictResult);
											
											
											// Dropping UUIDs already listed as INDIRECT is what
											// ends the loop. A file found in an earlier round is
											// not queued again, so cycles between outputs do not
											// repeat forever.
											parserOutputs.removeAll(report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.INDIRECT));
											if (!parserOutputs.isEmpty()){
												report.addImpactedFiles(parserOutputs, 
													IEnterpriseBuildImpactsReport.ImpactType.INDIRECT);
												// Only the newly added files drive the next round,
												// so each round queries a smaller, fresh set.
												nextImpacts.addAll(parserOutputs);
											}
										}									
									}
								}
							}									    	
							// Trimming by the indirect impacts narrows the restriction that the
							// SCD and USER_SCD stages receive.
							if (null != restrictResult){
								restrictResult.removeAll(report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.INDIRECT));
							}							
							break;
						case INDIRECT_PREV:
							// This is the last stage in the order, so restrictResult is not
							// trimmed after it.
							gatherListOfPreviousParserOutputFiles(report, restrictResult);
							break;
						case SCD:
							/*
							 *  Let's find the list of potentially changed dependencies
							 */
							gatherListOfFilesWithPotentialChangedDependencies(report, restrictResult);
							if (null != restrictResult){
								restrictResult.removeAll(report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.SCD));
							}
							break;
						case USER_SCD:
							/*
							 *  Let's find the list of potentially changed user attributes
							 */
							gatherListOfFilesWithChangedUserData(report, restrictResult);
							// The same trimming as the other stages, so INDIRECT_PREV only sees
							// subset files that no earlier stage claimed.
							if (null != restrictResult){
								restrictResult.removeAll(report.getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType.USER_SCD));
							}
							break;
						default:
							//should never occur, here to prevent compile time warnings
							break;
					}								
				}
				return report;
				
			} 
			finally {
				exit("computeImpacts"); //$NON-NLS-1$
			}
			
		}
		
		/**
		 * Called from the all-subset-changed shortcut, which skips the INDIRECT stage where
		 * deletions are normally found. When DELETE_OUTPUTS is set and there are deleted files, it
		 * looks up the outputs recorded for those files and queues them for deletion, with the
		 * same strict-subset rule as the INDIRECT stage.
		 */
		private void addOutputDeletionsForSubsetWhenSkippingImpactsCalculations(EnterpriseBuildImpactsReport report)
				throws TeamRepositoryException {
			if (!report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.DELETE_OUTPUTS)) {
				return;
			}
			List<UUID> deletedUUIDs =
					report.getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason.DELETED_FILE);
			if (deletedUUIDs.isEmpty()) {
				return;
			}
			List<IBuildableFileDesc2> subsetFiles = null;
			if (report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.SUBSET_BUILD) &&
				report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.STRICT_SUBSET_DELETIONS) &&
				report.getSubset() != null) {
				subsetFiles = report.getSubset().getBuildableFileDescs();
			}
			// Only the deleted files' UUIDs are looked up, so outputs of unchanged or modified
			// inputs are not touched here.
			Map<IInputBuildFile, List<IOutputBuildFile>> itOutputs =
					computeBuildableOutputs(new HashSet<UUID>(deletedUUIDs),
											report.getBuildDefinition().getItemId());
			for (Entry<IInputBuildFile, List<IOutputBuildFile>> outputEntry : itOutputs.entrySet()) {
				computeOutputsDeletion(report,
									   outputEntry.getKey(),
									   outputEntry.getValue(),
									   report.getBuildRequestFlags().contains(IEnterpriseBuildPreprocessRequest.RequestFlag.TEMPLATE_I),
									   deletedUUIDs, subsetFiles);
			}			
		}
		
	    /**
	     * Adds each non-HFS output of one input file to the report's deleted-outputs list, unless
	     * a strict subset forbids it or the output has no usable timestamp. Duplicates are avoided
	     * with a contains check on that list, so equality of the IDeletedOutputFile objects
	     * decides what counts as the same output.
	     */
	    private void computeOutputsDeletion(EnterpriseBuildImpactsReport report,
	    		                            IInputBuildFile buildFile,
										    List<IOutputBuildFile> outputsToCheck,
										    boolean isIBMiTemplate,
										    List<UUID> deletedFiles,
										    List<IBuildableFileDesc2> subsetFiles) throws TeamRepositoryException {
	    	enter("computeOutputsDeletion"); //$NON-NLS-1$
			
			for (IOutputBuildFile out : outputsToCheck) {
				// HFS outputs never reach the subset or timestamp checks below.
				if (out.isHFS()) { //HFS outputs are not checked for deletion
					logger.debug("Skipping deletion check for HFS output " + out.getBuildPath() + "/" + out.getBuildFile()); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}

				String componentUUID = null;
				boolean outputDeletionAllowed = true;
				// With a subset list and a known component, deletion is allowed only when the
				// input file is listed in the subset under the same component. For example, file F
				// listed under component X while the input reports component Y blocks deletion.
				// When either value is null, deletion stays allowed.
				if (subsetFiles != null && buildFile.getComponent() != null) {
					outputDeletionAllowed = false;
					for (IBuildableFileDesc2 fileDesc : subsetFiles) {
						// The comparison is between the subset entry's item ID and the input
						// file's item ID. The break after the first match by file means a
						// component mismatch there blocks deletion, even if another entry would
						// match.
						if (fileDesc.getFileItem().getItemId().equals(buildFile.getFile().getItemId())) {
							if (componentUUID == null) {
								componentUUID = buildFile.getComponent().getItemId().getUuidValue();
							}
							if (fileDesc.getComponent().getItemId().getUuidValue().equals(componentUUID)) {
								outputDeletionAllowed = true;
							}
							break;
						}
					}
				}
				if (outputDeletionAllowed) {
					// A zero timestamp is treated like a missing one, and such an output is not
					// queued for deletion.
					if (out.getTimestamp() == null || out.getTimestamp().getTime() == 0) {
						logger.debug(new StringBuilder("Output (").append(out.getBuildFile()).append(" : ") //$NON-NLS-1$ //$NON-NLS-2$ 
								.append(out.getBuildPath()).append(")")   //$NON-NLS-1$
								.append( " is not added to the deleted output list because it has no timestamp").toString()); //$NON-NLS-1$
						continue;
					}
					// The output type is passed only in the TEMPLATE_I case. When the input itself
					// is among the deleted files, its UUID is left null; otherwise its UUID string
					// goes into the record. The timestamp is passed as milliseconds from getTime.
					IDeletedOutputFile deletedOutputFile = DeleteFilesUtils.createDeletedOuputFile(out.getBuildFile(), 
						                                         out.getBuildPath(), 
						                                         isIBMiTemplate ? out.getOutputType() : null,         //  ONLY used for ibm i
						                                         Boolean.toString(out.isSequential()),
						                                         deletedFiles.contains(buildFile.getFile().getItemId()) ? null : buildFile.getFile().getItemId().getUuidValue(), 
						                                         out.getTimestamp().getTime());
					// Several inputs can list the same output, and this check keeps it in the list
					// once.
					if (!report.getDeletedOuputs().contains(deletedOutputFile)) {
						report.getDeletedOuputs().add(deletedOutputFile);
						logger.debug(new StringBuilder("Adding the output(").append(out.getBuildFile()).append(" : ").append(out.getBuildPath()).append(")").append( " to the deleted output list.").toString()); //$NON-NLS-1$
					}
				}			
			}
			exit("computeOutputsDeletion"); //$NON-NLS-1$
	    }
		
		/*
		 * Find all changed files between wks and the streams parent stream!
		 */
		private void gatherListOfChangedFilesForPersonalBuildOutgoing(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
			// For a personal build limited to outgoing changes. It compares the build workspace
			// with its flow target stream and gathers files from the outgoing change sets. It also
			// gathers every file of components that exist in the workspace but not in the stream.
			enter("gatherListOfChangedFilesForPersonalBuildOutgoing"); //$NON-NLS-1$
			
			IWorkspace stream;
			try {
				// A failure to find the flow target becomes a TeamBuildException built from the
				// message of the original exception.
				stream = Utils.getFlowTargetStream(report.getWorkspace(), fRepositoryItemService, 2);
			} catch (TeamRepositoryException e) {
				throw new TeamBuildException(NLS.bind(Messages.BuildableFilesGenerator_FLOW_TARGET_STREAM_NOT_FOUND, e.getMessage()));
			}
			

			// Without a previous snapshot, the build is done from scratch
			IBaselineSet previousSnapshot = report.getPreviousSuccessfulBuildResultSnapshot();
			// Without a previous snapshot, the build switches to a full fetch and no longer counts
			// as a personal build. Unlike the non-outgoing variant, this method does not return
			// here and still gathers the outgoing changes below.
			if (previousSnapshot == null ){ 
			    logger.log(Messages.BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT_PERSONAL_2);
			    report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON);
			    report.removeFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PERSONAL_BUILD);
			    report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.FETCH_ALL);
			    report.setManagedBuildProperty("team.enterprise.build.ant.fetchAll", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			}			
			
			IChangeHistorySyncReport syncReport = fScmService.compareWorkspaces(report.getWorkspace(), stream, null, 0, new IComponentHandle[0], null, null);
			
			// Across this class, the boolean passed to the gather methods is true for incoming and
			// false for outgoing change sets.
			gatherFilesFromChangeSets(getChangeHandlesFromSyncReport(syncReport.outgoingChangeSets().toArray()), false, report);
			
			List<IComponentHandle> localComponents = syncReport.localComponents();
			List<IComponentHandle> remoteComponents = syncReport.remoteComponents();
			
			Set<UUID> remoteComponentUUIDs = new HashSet<UUID>();
			for (IComponentHandle remoteComponent : remoteComponents) {
				remoteComponentUUIDs.add(remoteComponent.getItemId());
			}
			
			// if localComponent is not in remoteComponentUUIDs then the local component is new
			for (IComponentHandle localComponent : localComponents) {
				// A component present in the workspace but absent from the stream is new, so all
				// of its files count as changed.
				if (! remoteComponentUUIDs.contains(localComponent.getItemId())) {
					// local component is new, let's gather all files in that local component (which is new!)
					gatherAllFilesFromComponent(new ConfigurationUtility(localComponent, fScmService, fServerSideVersionedContentService, report.getWorkspace()), false, report);
				}
			}
			
			exit("gatherListOfChangedFilesForPersonalBuildOutgoing"); //$NON-NLS-1$
		}

		
		/*
		 * Find all changed files between wks and baseline!
		 */
		private void gatherListOfChangedFilesForPersonalBuild(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
			
			
			// For a personal build measured against the previous snapshot. For each workspace
			// component, it compares the workspace with that component's baseline from the
			// snapshot and gathers files from both incoming and outgoing change sets. A component
			// with no baseline there has all its files gathered. Without a snapshot, it switches
			// to a full fetch, turns off changes-only and outgoing-only, and returns with nothing
			// gathered.
			enter("gatherListOfChangedFilesForPersonalBuild"); //$NON-NLS-1$
			// failBuild stays false in this method, so the catch below logs any
			// TeamRepositoryException and sets NO_SNAPSHOT_COMPARISON instead of rethrowing it.
			boolean failBuild = false;
			try {				
				IBaselineSet previousSnapshot = report.getPreviousSuccessfulBuildResultSnapshot();
	
				if (previousSnapshot == null ){ 
				    logger.log(Messages.BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT_PERSONAL_2);
				    report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON);
				    report.removeFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PERSONAL_BUILD);
				    report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.FETCH_ALL);
				    report.setManagedBuildProperty("team.enterprise.build.ant.fetchAll", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	
				    report.removeFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.ONLY_OUTGOING_CHANGES);
				    report.setManagedBuildProperty("team.enterprise.build.ant.buildChangesOnly", "false"); //$NON-NLS-1$ //$NON-NLS-2$
				    return; // no previous snapshot, so no changes are gathered
				}
	
				
				// unpack the handles
				List<IBaselineHandle> baselineHandles = previousSnapshot.getBaselines();
				// Baselines are keyed by component UUID so that each workspace component finds its
				// snapshot baseline in one lookup. Only the component property is fetched for each
				// baseline.
				HashMap<UUID, IBaseline> baselinesByComponentUUID = new HashMap<UUID, IBaseline>();
				for (IBaselineHandle bh : baselineHandles) {				
					IBaseline b = (IBaseline) fRepositoryItemService.fetchItem(bh, new String[] {IBaseline.COMPONENT_PROPERTY});
					baselinesByComponentUUID.put(b.getComponent().getItemId(), b);
				}
	
				IConfigurationUtility configuration = null;
				IChangeHistorySyncReport  syncReport;
				
				IComponentHandle[] componentHandles = fScmService.getComponentsForWorkspace(report.getWorkspace(), null);
				for (IComponentHandle componentHandle : componentHandles) {
					configuration = new ConfigurationUtility(componentHandle, 
							                                          fScmService, 
							                                          fServerSideVersionedContentService, 
							                                          report.getWorkspace());
					// A component in the snapshot is compared baseline by baseline. A component
					// that is only in the workspace falls to the else branch and counts as
					// entirely changed.
					if (baselinesByComponentUUID.containsKey(componentHandle.getItemId())) {
						// Incoming change sets are gathered before outgoing ones, each only when
						// the list is non-empty.
						syncReport = fScmService.compareWorkspaceToBaseline(report.getWorkspace(), baselinesByComponentUUID.get(componentHandle.getItemId()), null, null);
						if (syncReport.incomingChangeSets().size() > 0){
							List<IChangeSetHandle> handles = getChangeHandlesFromSyncReport(syncReport.incomingChangeSets().toArray(new Object[syncReport.incomingChangeSets().size()]));
							gatherFilesFromConfig(getChangeSetFromHandles(handles), configuration, true, report);
						}
						
						
						if (syncReport.outgoingChangeSets().size() > 0) {
							List<IChangeSetHandle> handles = getChangeHandlesFromSyncReport(syncReport.outgoingChangeSets().toArray(new Object[syncReport.outgoingChangeSets().size()]));
							gatherFilesFromConfig(getChangeSetFromHandles(handles), configuration, false, report);							
						}
					} else {
						// this means that the workspace has no baseline for that component, so we add all files as "changed"
						gatherAllFilesFromComponent(configuration, false, report);
					}
				}					
			} catch (TeamRepositoryException e) {
				if (failBuild) {
					throw e;
				}
				report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON);
				logger.log(NLS.bind(Messages.BuildableFilesGenerator_ERROR_CALCULATING_DELTA, e.getLocalizedMessage()));
				logger.error(e);				
			} 
			exit("gatherListOfChangedFilesForPersonalBuild"); //$NON-NLS-1$
		}

		private void gatherListOfChangedFilesForTeamBuild(EnterpriseBuildChangesReport report) throws TeamRepositoryException {
			// For a team build: collects changes since the previous successful build's snapshot. A
			// preview build compares the live workspace with each baseline of that snapshot; any
			// other build compares the current build snapshot with the previous one. Both paths
			// gather files from incoming and outgoing change sets and add every file of added
			// components, leaving out ignored components.
			enter("gatherListOfChangedFilesForTeamBuild"); //$NON-NLS-1$
			
			IChangeHistorySyncReport syncReport = null;
			
			// Promotions ignore the components flagged PROMOTED, and all other builds ignore those
			// flagged EXCLUDED.
			List<UUID> ignoredComponents = 
			                report.isPromotion() ? report.getIgnoredComponentsPerReason(IEnterpriseBuildPreprocessRequest.ComponentIgnoreReason.PROMOTED) : 
			                	                   report.getIgnoredComponentsPerReason(IEnterpriseBuildPreprocessRequest.ComponentIgnoreReason.EXCLUDED);
			if (report.isPreview()) {
				// If we have a preview build, we're going to need to calculate deltas ourselves between the baselines in the previous build snapshot and the
				//   current workspace
				List<Object> incomingChangeSets = new ArrayList<Object>();
				List<Object> outgoingChangeSets = new ArrayList<Object>();
				
				// Change sets from every baseline that is not ignored are pooled first, so files
				// are gathered in two calls instead of one per component.
				List<IBaselineHandle> baselineHandles = report.getPreviousSuccessfulBuildResultSnapshot().getBaselines();
				IItem [] items = Utils.getItemsFromRepository(fRepositoryItemService, 
						                                   baselineHandles.toArray(new IBaselineHandle [baselineHandles.size()]), 
						                                   new String [] {IBaseline.COMPONENT_PROPERTY});
				IBaseline bl;
				for (IItem item : items) {
					if (item instanceof IBaseline) {
						bl = (IBaseline)item;
						if (!ignoredComponents.contains(bl.getComponent().getItemId())) {
							syncReport = fScmService.compareWorkspaceToBaseline((IWorkspaceHandle) report.getWorkspace().getItemHandle(), 
									                                                 bl,
									                                                 null, null);

							incomingChangeSets.addAll(syncReport.incomingChangeSets());
							outgoingChangeSets.addAll(syncReport.outgoingChangeSets());
						}
					}
				}
				
				if (incomingChangeSets.size() > 0) {
					gatherFilesFromChangeSets(getChangeHandlesFromSyncReport(incomingChangeSets.toArray()), true, report);
				}
				if (outgoingChangeSets.size() > 0) {
					gatherFilesFromChangeSets(getChangeHandlesFromSyncReport(outgoingChangeSets.toArray()), false, report);
				}
				List<IComponentHandle> addedComponents = gatherAddedComponents(syncReport, report.getAllIgnoredComponents());
				for (IComponentHandle addedComponent : addedComponents) {
					// All files in these components will be flagged for builds
					if ( (ignoredComponents != null) && (ignoredComponents.contains(addedComponent.getItemId()))) {
						continue; // ignore this component for build
					}
					gatherAllFilesFromComponent(new ConfigurationUtility(addedComponent, fScmService, fServerSideVersionedContentService, report.getWorkspace(), true), false, report);
				}
			} else {
				// Let's find the list of ignored components and compare baselines without them
				if (ignoredComponents != null ){
					IComponentHandle[] ignoredComponentsArray = new IComponentHandle[ignoredComponents.size()];

					for (int i = 0; i< ignoredComponents.size(); i++) {
						ignoredComponentsArray[i] = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(ignoredComponents.get(i), null);
					}

					syncReport = fScmService.compareBaselineSets(report.getBuildResultSnapshot(), report.getPreviousSuccessfulBuildResultSnapshot(), ignoredComponentsArray, null);
				} else {
					syncReport = fScmService.compareBaselineSets(report.getBuildResultSnapshot(), report.getPreviousSuccessfulBuildResultSnapshot(), null, null);
				}
	
				// 1. find the list of files from the incoming chgsets
				if (syncReport.incomingChangeSets().size() > 0){
					gatherFilesFromChangeSets(getChangeHandlesFromSyncReport(syncReport.incomingChangeSets().toArray()), true, report);
				}
	
				// 2. find the list of files from outgoing chgsets
				if (syncReport.outgoingChangeSets().size() > 0) {
					gatherFilesFromChangeSets(getChangeHandlesFromSyncReport(syncReport.outgoingChangeSets().toArray()), false, report);
				}
	
				// 3. find new additions and from that find the list of "changed" files from that
				List<IComponentHandle> addedComponents = gatherAddedComponents(syncReport, report.getAllIgnoredComponents());
				for (IComponentHandle addedComponent : addedComponents) {
					// All files in these components will be flagged for builds
					if ( (ignoredComponents != null) && (ignoredComponents.contains(addedComponent.getItemId()))) {
						continue; // ignore this component for build
					}
					gatherAllFilesFromComponent(new ConfigurationUtility(addedComponent, fScmService, fServerSideVersionedContentService, report.getWorkspace(), true), false, report);
				}
			}
			exit("gatherListOfChangedFilesForTeamBuild"); //$NON-NLS-1$
		}
		
		
		
	    /**
	     * 
	     * @param report
	     * @return
	     * @throws TeamRepositoryException
	     */
	    public IEnterpriseBuildAnalysisReport performAnalysis(IEnterpriseBuildImpactsReport report) throws TeamRepositoryException {
	    		// Creates an analyzer initialized from the impacts report and runs it, returning
	    		// the analysis report. The reflection-related exceptions from initialization are
	    		// all wrapped with one message, while exceptions from runAnalysis propagate
	    		// unchanged.
	    		enter("performAnalysis"); //$NON-NLS-1$
	    		
	    		EnterpriseBuildAnalyzer analyzer = null;
	    	    	try {
	    	    		analyzer = EnterpriseBuildAnalyzer.getAndInitAnalyzer((IEnterpriseBuildImpactsReport)report);
		    	} catch (SecurityException e) {
		    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_42, e);
		    	} catch (IllegalArgumentException e) {
		    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_42, e);
		    	} catch (NoSuchFieldException e) {
		    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_42, e);
		    	} catch (IllegalAccessException e) {
		    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_42, e);
		    	}
		    	
			exit("performAnalysis"); //$NON-NLS-1$
			
			// The analysis runs after the exit trace, so its time is not inside the enter/exit
			// pair.
			return analyzer.runAnalysis();
	    }
	     
	    /**
	     * This method will return true if the file passed into the method is of a language so that its dependencies can be calculated
	     * via dependency scanner.
	     * 
	     * @param file IVersionable representing the file we are interested in
	     * @return true if impacts should be computed otherwise false
	     * @throws TeamRepositoryException
	     */
	    public boolean shouldComputeImpacts(IVersionable file, Class<? extends IPlatformObject> platform) throws TeamRepositoryException{
	    	
	    	// A file with no language definition is treated as producing impacts. Only a
	    	// definition with impact calculation turned off returns false, after logging the skip.
	    	// Exceptions that are not repository exceptions are wrapped, so callers deal with a
	    	// single type.
	    	try {
	    		ILanguageDefinition ld = getLanguageDefinitionForFile(file, platform);
	    		if (ld == null || ld.isCalculateImpacts()){
	                return true;
	    		}
	    		logger.log(NLS.bind(Messages.BuildableFilesGenerator_SKIPPED_FILE_IMPACTS, file.getName(), ld.getName()));
	    		return false;
	    	} catch (TeamRepositoryException e) {
	    		throw e;
	    	} catch (Exception e) {
	    		throw new TeamRepositoryException(e);
	    	}
	    }

	    /*
	     * (non-Javadoc)
	     * @see com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessService#checkAbandoned(com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest)
	     */
	    @Override
	    public void checkAbandoned(IEnterpriseBuildPreprocessRequest request) throws OperationCanceledException {
	    	// Throttled check: it returns at once unless more than
	    	// FREQUENCY_OF_ABANDONED_BUILD_CHECKS milliseconds have passed since the time stored
	    	// by the last check. For example, with a last check at 10000 and now at 14000, 15000
	    	// >= 14000 and the call returns; at 15001 the check runs and stores 15001.
	    	long currentTimeMillis = System.currentTimeMillis();
	    	if (request.lastAbandonedCheck() + FREQUENCY_OF_ABANDONED_BUILD_CHECKS >= currentTimeMillis) return;
	    	// The time is stored before the result is fetched, so a lookup that fails still delays
	    	// the next check.
	    	request.setNextAbandonedCheck(currentTimeMillis);
	    	try {
			logger.debug("checking whether the build has been abandoned");
	    		IBuildResult buildResult = request.getBuildResult();
	    		// A result in the INCOMPLETE state is treated as abandoned and cancels the
	    		// operation through OperationCanceledException.
	    		if (buildResult.getState() == BuildState.INCOMPLETE) {
	    			logger.debug("build has been abandoned");
				throw new OperationCanceledException();
	    		}
	    	} catch (Exception e) {
	    		// The cancellation thrown above lands in this catch and is rethrown as is. A
	    		// deleted result also cancels, while any other error is only logged at debug level
	    		// and the build goes on.
	    		if (e instanceof OperationCanceledException) {
	    			throw (OperationCanceledException)e;
	    		} else if (e instanceof ItemNotFoundException) {
				logger.debug("build has been deleted");
	    			throw new OperationCanceledException();
	    		} else {
				logger.debug("exception", e);
	    		}
	    	}
	    }

	    /**
	     * If the user has requested to preprocess the build request for a potential rebuild, that request gets preprocessed but not ran. This 
	     * API can be called from a later build to grab the preprocessing results from the previous run. This will allow for better performance
	     * as the preprocessing data will be already calculated. This can be especially be helpful when going through a promotion where
	     * source builds are pre-preprocessed prior to the promotion then the promotion can later reuse the preprocessing data (as long as nothing
	     * has changed in the interim).
	     * 
	     * If the original build was a promotion, the previous build result will be the same but the snapshot will be a new one (as the snapshot computation
	     * crosses streams), so all of this has to be taken into account
	     *  
	     * @param requestReport
	     * @return true if the preprocessing results can be used for this build request otherwise false
	     * @throws TeamRepositoryException
	     */
	    public boolean canPreprocessingBeReused(IEnterpriseBuildPreprocessRequest requestReport) throws TeamRepositoryException {
	    	// Decides whether an earlier preprocessing run can be reused. The request must be a
	    	// rebuild naming a result that still holds the required contribution files, with
	    	// matching build components, unchanged build properties and consistent code changes.
	    	// Each failed check adds PPR_NOT_REUSE and returns false. If every check passes,
	    	// PPR_CAN_REUSE is added and the answer comes from canReusePreprocessing, so the flags
	    	// decide the final value.
	    	enter("canPreprocessingBeReused");
	    	
	    	try {
	    		if (!requestReport.isRebuild()) {
	    			requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
	    			return false;
	    		}
	    	
	        	// A rebuild request without a result UUID has nothing to reuse.
	        	UUID rebuildUUID = requestReport.getRebuildResultUUID();
	    		if (rebuildUUID == null) {
	    			requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
	    			return false;
	    		}
	    		
	    		IBuildResultHandle resultHandle =  (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(rebuildUUID, null);
	    		IBuildRequest rebuildOrigRequest = getBuildRequest(resultHandle);
	    		
    			// 1) Validate that the previous build request result contains required and necessary artifacts - if not, nothing else to even try
	    		//     - Macrodefs.xml because we can always use the super impose macrodefs, but we need it to generate the macrodefs!
	    		//     - FAOperationList.xml because otherwise we can't do per promotion FA
	    		//     - buildableFiles.xml
	    		//     - buildComponents.xml -- see if build components have changed in any shape/form
	    		//     - buildSubset.xml -- only if a subset build is being performed
	    		List<String> mandatoryFiles = new ArrayList<String>(Arrays.asList(new String[] {"buildableFiles.xml", "buildComponents.xml",  //$NON-NLS-1$ //$NON-NLS-2$
	        		                                                                                     "FAOperationList.xml", "macrodefs.xml"})); //$NON-NLS-1$ //$NON-NLS-2$
	    		// The optional documents join the list only when the current request needs them:
	    		// subset builds, simulations and requests with a mandatory subset label.
	    		if (requestReport.isSubsetBuild()) {
	    			mandatoryFiles.add("buildSubset.xml"); //$NON-NLS-1$
	    		}
	    		if (requestReport.isSimulation()) {
	    			mandatoryFiles.add("simulationRegistry.xml"); //$NON-NLS-1$
	    		}
	    		if (requestReport.getMandatorySubSetLabel() != null && ! requestReport.getMandatorySubSetLabel().isEmpty()) {
	    			mandatoryFiles.add("mandatorySubset.xml"); //$NON-NLS-1$
	    		}

	    		// A single missing contribution name makes reuse impossible, before any document
	    		// is read.
	    		if (! fileContributionExists(resultHandle, mandatoryFiles.toArray(new String[mandatoryFiles.size()]))) {
	        		logger.log(Messages.EnterpriseBuildPreprocessService_48);
	    			requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
	        		return false;
	        	}
	    		
	    		// 2) Validate the contents of the buildComponents.xml (if it's there)
	    		File bCompsFile = null;
	    		try {
	    			bCompsFile = getDocumentFileFromBuild("buildComponents.xml", resultHandle); //$NON-NLS-1$
	    		} catch (IOException e) {
	    			throw new TeamRepositoryException(NLS.bind(Messages.EnterpriseBuildPreprocessService_CONTRIB_FILE_RETRIEVE_ERROR, "buildComponents.xml", resultHandle.getItemId()), e); //$NON-NLS-1$
	    		}
	    		if (bCompsFile == null) {
	    			logger.log(NLS.bind(Messages.EnterpriseBuildPreprocessService_MISSING_FILE_PREPROCREUSE, "buildComponents.xml")); //$NON-NLS-1$
	        		requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
	        		return false;
	    		}
	    		BuildComponentsReader reader = (BuildComponentsReader)EnterpriseBuildDocsReader.getReaderForType(EnterpriseBuildDocsReader.ReaderType.BUILDCOMPONENTS);
	    		// A missing reader and a parse result of another type both count as unusable data.
	    		Object compsObject = (reader!=null) ? reader.parse(bCompsFile) : null;
	    		if ((compsObject == null) || !(compsObject instanceof IBuildComponents)) {
		       		logger.log(Messages.EnterpriseBuildPreprocessService_50);
		    		requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
		    		return false;
	    		}
	    		
	    		// Compares the components recorded for the current request with those parsed from
	    		// the earlier result; any mismatch stops reuse.
	    		if (!isBuildComponentsMatchRaw(requestReport.getBuildComponents(), (IBuildComponents)compsObject, requestReport)) {
		    		logger.log(Messages.EnterpriseBuildPreprocessService_49);
		    		requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
		    		return false;
		    	}
	    		
	    		// 3) Validate the contents of the build properties from the previous build result with the properties 
	    		//    for this build request (that will be "re-preprocessed")
	    		List<IBuildProperty> oldProperties = rebuildOrigRequest.getBuildDefinitionInstance().getProperties();
	        	// The old properties come from the earlier request's definition instance. Whether
	        	// this is a personal build, and the isOldTeamzBuildResult answer for those
	        	// properties, both feed the comparison.
	        	if (haveBuildPropertiesChanged(requestReport.getManagedBuildProperties(), oldProperties, requestReport.isPersonalBuild(), isOldTeamzBuildResult(oldProperties))) {
		    		logger.log(Messages.EnterpriseBuildPreprocessService_51);
		    		requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
		    		return false;
	        	}
		    	
	    		// 4) Is the snapshot consistent between the 2? Let's compare the snapshots to see that they "match"
	    		if (haveCodeChangesChanged(requestReport, rebuildOrigRequest)) {
		    		logger.log(Messages.EnterpriseBuildPreprocessService_52);
		    		requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_NOT_REUSE);
		    		return false;
	    		}
	    		
	    		// All checks passed, mark the preprocessing results as reusable
	        	requestReport.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.PPR_CAN_REUSE);
	        	return requestReport.canReusePreprocessing();
	        	
	    	} finally {
	    		exit("canPreprocessingBeReused");
	    	}
	    }

	    /**
	     * This API can be used to generate the "preprocessing". I.e. using the data from the previous preprocessing results (contributions, manifest), it can
	     * actually generate what else needs to be run to finish this build (i.e. source resolution and others)
	     * 
	     * @param preprocRequest
	     * 
	     * @throws TeamRepositoryException
	     */
	    public List<BuildAgentCmdBlock> tryAndReusePreprocessing(IEnterpriseBuildPreprocessRequest preprocRequest, String parentActivityID) throws TeamRepositoryException {
	    	// Replays the preprocess activities recorded for the earlier result and returns their
	    	// command blocks. canPreprocessingBeReused must have succeeded first, because without
	    	// the reuse flag this throws. The thread cache is cleared on every exit path,
	    	// including errors.
	    	enter("tryAndReusePreprocessing" );
	    	try {
		    	
		    	if (!preprocRequest.canReusePreprocessing()) {
		    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_55);
		    	}
	
		    	IBuildResultHandle resultHandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(preprocRequest.getRebuildResultUUID(), null);
		    	// Only the label is fetched, and it is used for the log message alone.
		    	IBuildResult buildResult = (IBuildResult) fRepositoryItemService.fetchItem(resultHandle, new String [] {IBuildResult.PROPERTY_LABEL});
		    	
		    	logger.log(NLS.bind(Messages.EnterpriseBuildPreprocessService_56, buildResult.getLabel()));
		    	
		    	List<BuildAgentCmdBlock> cmds = new ArrayList<BuildAgentCmdBlock>();
		    	EnterpriseBuildPreprocessRegistry registry = EnterpriseBuildPreprocessRegistry.getActivitiesRegistryForResult(preprocRequest, 
		    		                                                                                                              parentActivityID, resultHandle,
		    		                                                                                                              fTeamBuildService);
		    	List<EnterpriseBuildPreprocessActivity> activities = registry.getActivities();
		
		    	// Blocks are concatenated in the order the registry returns its activities.
		    	for (EnterpriseBuildPreprocessActivity activity: activities) {
		    		cmds.addAll(activity.execute());
		    	}
		    	
		    	exit("tryAndReusePreprocessing");
		    	return cmds;
	    	} 
	    	finally {
	    		EnterpriseThreadCache.clear();
	    	}
	    }
	    
		public IEnterpriseBuildChangesReport computeRequestChanges(IEnterpriseBuildPreprocessRequest buildRequest) throws TeamRepositoryException {
			// Like computeChanges, but starts from a request that is already populated. The
			// reflection-related exceptions from constructing the report are wrapped with one
			// message.
			enter("computeRequestChanges");
			EnterpriseBuildChangesReport report;
			try {
				report = new EnterpriseBuildChangesReport(buildRequest);
			} catch (SecurityException e) {
				throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_59, e);
			} catch (IllegalArgumentException e) {
				throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_59, e);
			} catch (NoSuchFieldException e) {
					throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_59, e);
			} catch (IllegalAccessException e) {
				throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_59, e);
			}
			try {
				return computeRequestChangesInternal(report);
				
			} finally {
				exit("computeRequestChanges");
			}
		}
	    
	    /* (non-Javadoc)
         * @see com.ibm.team.enterprise.internal.build.preprocess.service.AbstractPreprocessService#gatherPropertiesFromBuildResult(com.ibm.team.build.common.model.IBuildResult)
         */
        @Override
        public Properties gatherPropertiesFromBuildResult(IBuildResult buildResult) throws TeamRepositoryException {
            // Finds the build.properties file among the result's extended contributions and parses
            // it into a Properties object. It returns null when there is no such contribution,
            // when the content is empty, or when decoding or parsing fails; a failure is logged.
            IBuildResultContribution[] previousContributions = fTeamBuildService.getBuildResultContributions(buildResult, new String [] {IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
            if (previousContributions.length > 0) {
                // search for the contribution with a name of build.properties
                for (IBuildResultContribution contribution:previousContributions) {
                    String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
                    // Only the first contribution named build.properties is used, since the method
                    // returns from inside the loop.
                    if ("build.properties".equals(fileName)) { //$NON-NLS-1$
                        IContent content = contribution.getExtendedContributionData();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
                        fContentService.retrieveContent(content, outputStream);
                        // The content's own character encoding is used, defaulting to UTF-8, both
                        // to decode the text and to turn it back into bytes for Properties.load.
                        String encoding = content.getCharacterEncoding();
                        if (encoding == null) {
                            encoding = "UTF-8"; //$NON-NLS-1$
                        }
                        String fileContent = ""; //$NON-NLS-1$
                        try {
                            fileContent = outputStream.toString(encoding);                            
	                        if (fileContent.equals("")) { //$NON-NLS-1$
	                            return null;
	                        }
	                        Properties p = new Properties(); 
	                        p.load(new ByteArrayInputStream(fileContent.getBytes(encoding)));
		                    return p;
                        } catch (Exception e) {
                            logger.error(NLS.bind(Messages.BuildableFilesGenerator_BUILD_PROPERTIES_EXCEPTION, e.getLocalizedMessage())); 
                            return null;
                        }                        
                    }
                }
            }
            return null;
        }
		
	    protected final IEnterpriseBuildChangesReport computeRequestChangesInternal(IEnterpriseBuildChangesReport report) throws TeamRepositoryException {
	    		// Fills the changes report for personal or team builds and throws for any other
	    		// kind of build. The finally block adds always-build and previously skipped files
	    		// after every return path, so those lists are complete whichever branch ran. They
	    		// are also gathered when an exception is leaving the method.
	    		enter("computeRequestChangesInternal");

	    	try {
		    	// A server configuration setting can force outgoing-only gathering. The flag is
		    	// set before the personal-build branch below reads it.
		    	if (fConfigurationPropertyProviderService.isConsiderOnlyOutgoingChangesetsInPersonalBuild()) {
		    		report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.ONLY_OUTGOING_CHANGES);
		    	}
			

		    	/*
		    	 * Let's find the differences between the personal build workspace and its flow target stream or parent
		    	 */
	    	    if (report.isPersonalBuild()) {
	    	    	    // Personal builds return right after gathering, so build component and
	    	    	    // property changes are compared only for team builds.
	    	    	    if (report.isFlagSet(RequestFlag.ONLY_OUTGOING_CHANGES)) {
	    	    	    	gatherListOfChangedFilesForPersonalBuildOutgoing((EnterpriseBuildChangesReport)report);
	    	    	    	return report;
	    	    	    } else {
	    	    	    	gatherListOfChangedFilesForPersonalBuild((EnterpriseBuildChangesReport)report);
	    	    	    	return report;
	    	    	    }
	    	    } else if (report.isTeamBuild()) {
	    	        try {
	    	        	// A team build that is not changes-only skips change gathering, but the
	    	        	// finally block still adds always-build and skipped files.
	    	        	if (!report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.BUILD_CHANGES_ONLY)) {
	    	        		logger.log(Messages.EnterpriseBuildPreprocessService_68);
	    	        		return report;
	    	        	}
	    	            // A missing current snapshot forces NO_SNAPSHOT_COMPARISON only for builds
	    	            // that are not previews. A preview compares the live workspace instead, so
	    	            // it needs no current snapshot.
	    	            if (report.getBuildResultSnapshot() == null && !report.isPreview()) {
	    	                logger.log(Messages.BuildableFilesGenerator_NO_CURRENT_SNAPSHOT);
	    	                report.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON);
	    	            } else { 
	    	            	if (! report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)) {	
	    	            		gatherListOfChangedFilesForTeamBuild((EnterpriseBuildChangesReport)report);
	    	            	}
	    	            }
	    	        } catch (Exception e) {
	    	            // Any exception from gathering, checked or unchecked, is wrapped with a
	    	            // message that includes its localized text.
	    	            String errorMsg = NLS.bind(Messages.BuildableFilesGenerator_ERROR_GATHERING_CHANGE_SETS_NO_FULL_BUILD, e.getLocalizedMessage());
	    	            throw new TeamRepositoryException(errorMsg, e);
	    	        } 
	    	        
	    	        // find changed buildComponents (even if we already know about "full build")
	    	        if (!report.isFlagSet(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON)) {
	    	        	computeBuildComponentsChanges((EnterpriseBuildChangesReport)report);
	    	        	computeBuildPropertiesChanges((EnterpriseBuildChangesReport)report);
	    	        }

	    			return report;
	    	    }

			throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_69);
			
	    	} finally {
	    		/*
	    		 * Let's find the always build files for this build
	    		 */
		    	gatherListOfAlwaysBuildFiles((EnterpriseBuildChangesReport)report);

		    	/*
		    	 * Let's find the list of previously skipped files that should be retried
		    	 */
		    	gatherListOfSkippedFiles((EnterpriseBuildChangesReport)report);
		    	
	    		exit("computeRequestChangesInternal");
	    	}
	    }

		public Object[] fetchLastSuccessfulTeamBuildResultAndSnapshotHandle(IBuildResult buildResult) throws TeamRepositoryException {

			// Walks back through earlier results of the same definition to find the newest
			// completed, non-error one that carries a buildSnapshot contribution. It returns the
			// result, the snapshot handle and the old build properties when one is found and the
			// workspace still flows to the same stream. If the flow target changed, it returns a
			// two-element array of nulls. When the history runs out, it returns the last result
			// checked (or null) with a null handle.
			enter("fetchLastSuccessfulTeamBuildResultAndSnapshotHandle");

			IBaseBuildResultQueryModel.IBuildResultQueryModel queryModel = IBaseBuildResultQueryModel.IBuildResultQueryModel.ROOT;
			IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		    // The query parameters, in order, are the definition handle, an upper bound on start
		    // time, the status to exclude and the required state. Results are sorted newest first,
		    // with one row.
		    IPredicate one = queryModel.buildDefinition()._eq(itemQuery
		            .newItemHandleArg());
		    IPredicate two = queryModel.buildStartTime()._lt(itemQuery
		            .newLongArg());
		    IPredicate three = queryModel.buildStatus()._notEq(itemQuery
		            .newStringArg());
		    IPredicate four = queryModel.buildState()._eq(itemQuery        // only completed builds
		    		.newStringArg());
		    itemQuery.filter(one._and(two)._and(three)._and(four));
		    itemQuery.orderByDsc(queryModel.buildStartTime());
		    itemQuery.setResultLimit(1);
		    
		    IBuildResult previousResult = null;
		    IBuildResultContribution[] previousContributions  = null;
		    IBaselineSetHandle previousSnapshotHandle = null;  

		    IBuildRequest buildRequest = fetchBuildRequestFromResult(buildResult);
			// The workspace UUID comes from the build definition properties of the request and is
			// used only for the flow-target check.
			String fWorkspaceUUID = (String) buildRequest.getBuildDefinitionProperties().get(
			    "team.enterprise.scm.workspaceUUID"); //$NON-NLS-1$

		    IWorkspaceHandle wksHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(fWorkspaceUUID), null);

		    while (true) {
		        // The query is rerun with the current buildResult's definition and start time on
		        // each pass, and only the first handle of the page is read.
		        IItemQueryPage queryPage = fQueryService.queryItems(itemQuery, new Object[] { buildResult.getBuildDefinition(), 
		        			buildResult.getBuildStartTime(), BuildStatus.ERROR.toString(), BuildState.COMPLETED.toString()}, 1);
		        IItemHandle[] itemHandles = queryPage.handlesAsArray();
		        if (itemHandles.length > 0) {
		        	previousResult = (IBuildResult) fRepositoryItemService.fetchItem((IBuildResultHandle) itemHandles[0], IRepositoryItemService.COMPLETE);
			        previousContributions = fTeamBuildService.getBuildResultContributions(previousResult, 
			        	new String [] {
			                "buildSnapshot"}); //$NON-NLS-1$
			        previousSnapshotHandle = getSnapshotFromBuildContrib(previousContributions);        
			        if (previousSnapshotHandle != null) {
			        	Properties propertiesFromOldSnapshot = gatherPropertiesFromBuildResult(previousResult);
				        // If the workspace now flows to another stream than the one recorded in
				        // the old properties, that snapshot is no base for a delta.
				        // populateRequest reads the null handle at index 1 as no previous build.
				        if (! isWorkspaceFlowingToSameStream(wksHandle, propertiesFromOldSnapshot, fRepositoryItemService)) {					        	
					        logger.log(Messages.ENTERPRISE_PREPROCESS_WKSBUILD_FLOW_CHANGE);
					        // flow target changed, the known build snapshot is useless
					        return (new Object[2]);
				        }
						exit("fetchLastSuccessfulTeamBuildResultAndSnapshotHandle");
				        return new Object[] {previousResult, previousSnapshotHandle, propertiesFromOldSnapshot};	
			    	}
			    	// Moving buildResult back moves the time bound. For example, with results at
			    	// times 30, 20 and 10 and a start from 30, the first query returns 20; if 20
			    	// has no snapshot, buildResult becomes 20 and the next query returns 10.
			    	buildResult = previousResult;
		        } else {
		            break;
		        }
		    }
			// Reached only when no earlier result had a snapshot. previousResult then holds the
			// last result examined, or null if there was none.
			exit("fetchLastSuccessfulTeamBuildResultAndSnapshotHandle");
	        return new Object[] {previousResult, previousSnapshotHandle};
		}
	    
	    /***
	     * Finds all the relevent properties and their values needed to create a build using the build request.
	     *  - All IBuildProperties for the IBuildEngine of the IBuildRequest
	     *  - All IBuildProperties for the IBuildDefinitionInstance of the IBuildRequest
	     *   
	     * @param buildRequest
	     * @return
	     * @throws TeamRepositoryException
	     */
	    public Map<String, String> computeBuildPropertiesForRequest(IBuildRequest buildRequest) throws TeamRepositoryException{
			// Assembles the property map for a build request. It starts with the result, engine
			// and request identifiers and fixed repository values, then adds the engine's
			// properties and the definition instance's properties, a build label, selected
			// configuration element values and defaults. It writes values back into the request's
			// definition instance twice, before and after variable substitution, and may switch
			// the logger to dual logging.
			enter("computeBuildPropertiesForRequest"); //$NON-NLS-1$

			IBuildEngineHandle bEngineHandle = buildRequest.getHandler();
			IBuildEngine buildEngine =  (IBuildEngine) fRepositoryItemService.fetchItem(bEngineHandle, null);

	    	// If a property needs to have some required default or to be over written, do it in here
	        Map<String, String> properties = new HashMap<String, String>();
	        // The full build result is fetched, because its ID, its label and its personal-build
	        // status are all read below.
	        IBuildResultHandle buildResultHandle = buildRequest.getBuildResult();
	        IBuildResult buildResult = (IBuildResult) fRepositoryItemService.fetchItem(buildResultHandle, IRepositoryItemService.COMPLETE);
	        properties.put("buildResultUUID", buildResult.getItemId().getUuidValue()); //$NON-NLS-1$
	        properties.put("engineUUID", buildEngine.getItemId().getUuidValue()); //$NON-NLS-1$
	        properties.put("requestUUID", buildRequest.getItemId().getUuidValue()); //$NON-NLS-1$
	        
	        properties.put("buildDefinitionId", buildRequest.getBuildDefinitionInstance().getBuildDefinitionId()); //$NON-NLS-1$
	        
	        // Let's set some static Team Build properties
	        properties.put("repositoryAddress", getRepositoryURL()); //$NON-NLS-1$
	        properties.put("buildEngineId", buildEngine.getId()); //$NON-NLS-1$

	        IBuildConfigurationElement buildAgentConfigurationElement = buildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent"); //$NON-NLS-1$
	        if (buildAgentConfigurationElement != null) {
	            IConfigurationProperty buildAgentHostNameProperty = buildAgentConfigurationElement.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname"); //$NON-NLS-1$
	            if (buildAgentHostNameProperty != null) {
		            properties.put("buildEngineHostName", buildAgentHostNameProperty.getValue()); //$NON-NLS-1$
	            }
	        }	        
	        
	        // The requester's user ID is best effort: a missing contributor or a lack of
	        // permission leaves the key out of the map.
	        try {
	            IContributor contributor = (IContributor) fRepositoryItemService.fetchItem(buildRequest.getInitiatingContributor(), 
	                        new String[] { IContributor.USERID_PROPERTY });
	            properties.put("buildRequesterUserId", contributor.getUserId()); //$NON-NLS-1$
	        } catch (ItemNotFoundException e) {
	        } catch (PermissionDeniedException e) {
	        }

	        
	        if (isPersonalBuild(buildResult)) {
	        	properties.put("personalBuild", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	        }
	        
	        @SuppressWarnings("rawtypes")
			Iterator iter = buildEngine.getProperties().iterator();
	        // Engine properties are loaded first, so definition properties with the same name
	        // replace them.
	        while (iter.hasNext()) {
	            IBuildProperty property = (IBuildProperty)iter.next();
	            properties.put(property.getName(), property.getValue());
	        }
	        
	        iter = buildRequest.getBuildDefinitionInstance().getProperties().iterator();
	        while (iter.hasNext()) {
	            IBuildProperty property = (IBuildProperty)iter.next();
	            properties.put(property.getName(), property.getValue());
	        }
	        
	        // If a label wasn't set, and we don't have a previously generated one, we need to set the buildLabel so that FA will
	        // continue to use the same label for later calls to processAttributes
	        String buildLabel = properties.get("buildLabel");
	        if (buildLabel == null) {
		    		if (buildResult.getLabel() != null) {
		    			buildLabel = buildResult.getLabel();
		    			properties.put("buildLabel", buildLabel);
		    		}
	        	if (buildLabel==null) {
		            Calendar now = Calendar.getInstance();
		            String generatedLabel = BuildLabelHelper.generateLabel(now, true);
		            buildLabel = getLabelPrefix(buildRequest) + generatedLabel;
		            properties.put("buildLabel", buildLabel);
	        	}
	        }
	        
	        // Perform the property substitution of existing build properties
	        IBuildDefinitionInstance definitionInstance = buildRequest.getBuildDefinitionInstance();
	        
	        // Update all existing properties on the build request
	        Entry<String, String> buildProperty;
	        // Writes the current map values into the matching definition-instance properties
	        // before substitution. Keys without a matching property are ignored.
	        for (Iterator<Entry<String,String>> i = properties.entrySet().iterator(); i.hasNext(); ) {
	        	buildProperty = i.next();
	        	IBuildProperty property = definitionInstance.getProperty(buildProperty.getKey());
	        	if (property != null) {
	        		property.setValue(buildProperty.getValue());
	        	}
			}
	        
	        // The platform configuration element is looked up by one ID and then the other. The
	        // first one found supplies the values below.
	        IBuildConfigurationElement configurationElement = definitionInstance.getConfigurationElement("com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement");
	        if (configurationElement == null) {
	        	configurationElement = definitionInstance.getConfigurationElement("com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement");
	        }
	        
	        if (configurationElement != null) {
		        IConfigurationProperty confProperty = configurationElement.getConfigurationProperty("team.enterprise.build.ant.useGeneratedBuildFile");
		        if (confProperty != null) {        	
		        	// Boolean.valueOf maps any value other than true (ignoring case) to false, so
		        	// the stored string is always true or false.
		        	properties.put("team.enterprise.build.ant.useGeneratedBuildFile", ((Boolean)Boolean.valueOf(confProperty.getValue()).booleanValue()).toString());
		        }

		        confProperty = configurationElement.getConfigurationProperty("team.enterprise.build.dependency.ProcessCount");
		        // ProcessCount from the configuration element applies only when no build property
		        // already set it, so an explicit build property wins.
		        if (confProperty != null && ! properties.containsKey("team.enterprise.build.dependency.ProcessCount")) { 
		        	properties.put("team.enterprise.build.dependency.ProcessCount", confProperty.getValue());
		        }
		    }

	        // Check singleton token to determine if the single properties are set for this build engine token
	        // if already set to true do nothing
	        if (!properties.containsKey("com.ibm.rational.buildforge.buildagent.singletonPropertiesSet")) { //$NON-NLS-1$
	            properties.put("com.ibm.rational.buildforge.buildagent.singletonPropertiesSet", "true"); //$NON-NLS-1$ //$NON-NLS-2$
	        } else if (!Boolean.parseBoolean(properties.get("com.ibm.rational.buildforge.buildagent.singletonPropertiesSet"))) { //$NON-NLS-1$
	            properties.remove("com.ibm.rational.buildforge.buildagent.singletonPropertiesSet"); //$NON-NLS-1$
	        }

	        // Set the server.webapp.url property
	        String publicUriRoot = fBaseService.getPublicUriRoot();
	        // A null or empty public URI root leaves server.webapp.url as it was.
	        if (publicUriRoot != null && publicUriRoot.length() > 0) {
	            properties.put("server.webapp.url", publicUriRoot);
	        }
	        
	        
	        // Called before substitution, so the substituted values are built from the map as
	        // resolveLocalhostIfNecessary left it.
	        IBuildUtility.resolveLocalhostIfNecessary(properties);
			
	       	// Dual logging is only switched on here and never switched off, so the setting stays
	       	// for the logger's lifetime.
	       	if (Boolean.valueOf(properties.get("team.enterprise.build.dualLogging")).booleanValue())	{
	       		logger.setDualLogging(true);
	       	}
	        
	        // Variable substitution runs after all values are in the map, so references can point
	        // at any key. The substituted values are then written to the request and used in the
	        // configuration element properties.
	        PropertyVariableHelper.substituteBuildPropertyVariables(properties);
	        updateRequestWithSubstitutedProperties(buildRequest, properties);
	        
	        PropertyVariableHelper.substituteConfigurationElementPropertyVariables(buildRequest.getBuildDefinitionInstance().getConfigurationElements(), properties);

	        // if maxNumOutputs property hasn't been set
	        if (!properties.containsKey("team.enterprise.build.maxNumOutputs")) {
				// set max number of outputs property
				properties.put ("team.enterprise.build.maxNumOutputs",
						        Integer.toString(fConfigurationPropertyProviderService.getMaxNumOutputs()));
	        }

	        
	    	exit("computeBuildPropertiesForRequest"); //$NON-NLS-1$
	        
	        return properties;
	    }
	    
	    /**
	     * Updates all properties on the BuildRequest including the BuildDefinitionInstance properties
	     * with the substitued properties
	     * 
	     * @param buildRequest The request to be updated
	     * @param buildProperties The map of all the substituted build properties
	     */
	    private void updateRequestWithSubstitutedProperties(IBuildRequest buildRequest, Map<String, String> buildProperties) {
	    	 // Perform the property substitution of existing build properties
	        IBuildDefinitionInstance definitionInstance = buildRequest.getBuildDefinitionInstance();
	        
	        // Update all existing properties on the build request
	        Entry<String, String> buildProperty;
	        // The same write-back as the loop in computeBuildPropertiesForRequest, run after
	        // substitution so the request carries the resolved values.
	        for (Iterator<Entry<String,String>> i = buildProperties.entrySet().iterator(); i.hasNext(); ) {
	        	buildProperty = i.next();
	        	IBuildProperty property = definitionInstance.getProperty(buildProperty.getKey());
	        	if (property != null) {
	        		property.setValue(buildProperty.getValue());
	        	}
			}
	    }

	    public IBuildComponents computeBuildComponentsState(IBuildRequest buildRequest, IBuildComponents buildComponents) throws TeamRepositoryException {
	    	// Passing null as the record to update makes updateBuildComponents create a new one
	    	// and clear its excluded components.
	    	return updateBuildComponents(buildRequest, buildComponents, null);
	    }
	    
	    private IBuildComponents updateBuildComponents(IBuildRequest buildRequest, IBuildComponents buildComponents, IBuildComponents components2Update) throws TeamRepositoryException{
	    	
	    	// Fills newBComps, which is either a new record or components2Update when one is
	    	// given. It adds the current, non-archived versions of the language, translator,
	    	// resource and search path definitions listed in buildComponents, plus the subset and
	    	// mandatory subset names, slugs and revisions from the request. When buildComponents
	    	// is null, the target is returned without changes.
	    	enter("updateBuildComponentsState");
	    	
	    	// Only a newly created record has its excluded components cleared at the end. An
	    	// update keeps the ones it already had.
	    	boolean isUpdate = (components2Update != null);
	    	
	    	IBuildComponents newBComps = (components2Update == null) ? BuildComponentsUtil.createBuildComponents() : components2Update;

	    	if (buildComponents != null) {
		        IItemType[] sysDefsTypes = new IItemType[] {ILanguageDefinition.ITEM_TYPE, ITranslator.ITEM_TYPE, 
		        		                                    IResourceDefinition.ITEM_TYPE, ISearchPath.ITEM_TYPE};
		        // Each definition is fetched again with a fixed property list, so the record
		        // reflects the repository now and not the stored entry. A null or archived
		        // definition is left out.
		        for (IItemType sysDefsType : sysDefsTypes){
		        	List<? extends IBuildComponents.IBuildCompsSystemDefinition> defsInfo = buildComponents.getDefinitionsInfo(sysDefsType);
		        	for (IBuildComponents.IBuildCompsSystemDefinition defInfo : defsInfo){
		        		ISystemDefinition sysdef = (ISystemDefinition) fSystemDefinitionService.fetchDefinition(defInfo.createSystemDefHandle(), new String[] { ISystemDefinition.NAME_PROPERTY, 
		        				                                                                         ISystemDefinition.ARCHIVED_PROPERTY,
		                                                                                                 ISystemDefinition.MIGRATED_ITEM_ID_PROPERTY,
		                                                                                                 ISystemDefinition.MIGRATED_STATE_ID_PROPERTY,
		                                                                                                 ISystemDefinition.PROJECT_AREA_PROPERTY});
		        		// only non-archived system definitions are added
		        		if (sysdef != null && !sysdef.isArchived()) {
		        			newBComps.addDefinitionEntry(sysdef);   
		        		}
		        	}
		        }
	        
		    	if (buildRequest != null) {
					String subSetLabel = (String)buildRequest.getBuildDefinitionProperties().get("team.enterprise.build.ant.buildableSubset");
					// A null or empty subset label clears all three subset fields.
					if (subSetLabel == null || subSetLabel.length() == 0) {
						newBComps.setBuildableSubsetName(null);
						newBComps.setBuildableSubsetSlug(null);
						newBComps.setBuildableSubsetRevision(null);
					} else {
							String subSetSlug = (String)buildRequest.getBuildDefinitionProperties().get("team.enterprise.build.ant.buildableSubsetSlug");
							// Without a stored slug, one is derived from the label and the
							// definition ID; an old-style label is first converted when isOldSlug
							// reports it.
							if (subSetSlug == null) {
								if (BuildableSubsetUtil.isOldSlug(subSetLabel)) {  
									// if it is old slug then convert it to new	slug
									subSetSlug = BuildableSubsetUtil.convertToNewSlug(subSetLabel, buildRequest.getBuildDefinitionInstance().getBuildDefinitionId());
								} else {
									// a new slug, get it
									subSetSlug = BuildableSubsetUtil.getSlug(subSetLabel, buildRequest.getBuildDefinitionInstance().getBuildDefinitionId());
								}
							} 
		
							newBComps.setBuildableSubsetSlug(subSetSlug);
							newBComps.setBuildableSubsetName(subSetLabel);
			        		newBComps.setBuildableSubsetRevision(fBuildableSubsetService.getBuildableSubsetRevision(subSetSlug));
					}
	
					String mandatorySubSetSlug = (String) buildRequest.getBuildDefinitionProperties().get(
							"team.enterprise.build.ant.mandatorySubset");
					
					if (mandatorySubSetSlug == null || mandatorySubSetSlug.isEmpty()) {
						newBComps.setMandatorySubsetSlug(null);
						newBComps.setMandatorySubsetRevision(null);
					} else {
						newBComps.setMandatorySubsetSlug(mandatorySubSetSlug); 
						// A failed revision lookup for the mandatory subset is tolerated and
						// recorded as a null revision, while a failed lookup for the main subset
						// propagates.
						try {
							String revision = fBuildableSubsetService.getBuildableSubsetRevision(mandatorySubSetSlug);
							newBComps.setMandatorySubsetRevision(revision);
						} catch (TeamRepositoryException e) {
							newBComps.setMandatorySubsetRevision(null);
						}
					}
		    	} 
		    
		    	if (! isUpdate) {
		    		newBComps.clearExcludedComponents();
		    	}
	    	} 
	    	
	    	exit("updateBuildComponentsState");
	    		    	
	        return newBComps;    	
	    }

	    public IBuildComponents fetchBuildComponentsFromBuildResult(IBuildResultHandle buildResultHandle) throws TeamRepositoryException {
	    	
	    	// Reads buildComponents.xml from a result's extended contributions and parses it. It
	    	// returns null for a null handle, a missing contribution, empty content, or a parse or
	    	// decoding error, which is logged and printed.
	    	enter("fetchBuildComponentsFromBuildResult");

	    	try {
		    	if (buildResultHandle == null) {
		    		return null;
		    	}
			    
		        IBuildResultContribution[] previousContributions = fInternalTeamBuildService.getBuildResultContributions(buildResultHandle, 
		    			new String [] {IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
		        // An empty contribution array and an array without a matching file name both fall
		        // through to the final null.
		        if (previousContributions.length > 0) {
		            // search for the contribution with a name of buildComponents.xml
		            for (IBuildResultContribution contribution:previousContributions) {
		                String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
		                if ("buildComponents.xml".equals(fileName)) { //$NON-NLS-1$
		                    IContent content = contribution.getExtendedContributionData();
		                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
		                    fContentService.retrieveContent(content, outputStream);                    
		                    String encoding = content.getCharacterEncoding();
		                    if (encoding == null) {
		                        encoding = "UTF-8"; //$NON-NLS-1$
		                    }
		                    String xmlContent = ""; //$NON-NLS-1$
		                    try {
								xmlContent = outputStream.toString(encoding);
						        if (xmlContent.equals("")) { //$NON-NLS-1$
						            return null;
		                        } else {
									try {
					                    BuildComponentsReader reader = (BuildComponentsReader)EnterpriseBuildDocsReader.getReaderForType(EnterpriseBuildDocsReader.ReaderType.BUILDCOMPONENTS);
					                    // A parse result of another type fails the cast inside the
					                    // try, so it also ends in the catch and returns null.
					                    Object compsObject = (reader!=null) ? reader.parse(new ByteArrayInputStream(xmlContent.getBytes(encoding))) : null;
					                    return (IBuildComponents)compsObject;
					        		} 
		                            catch (Exception e) {
		                            	e.printStackTrace();
		    							logger.error(NLS.bind(Messages.EnterpriseBuildPreprocessService_0, "buildComponents.xml", e.getLocalizedMessage()));
		    							return null;
		    						}
		                        }
		                    }  catch (UnsupportedEncodingException e) {
		                    	e.printStackTrace();
		    					logger.error(NLS.bind(Messages.EnterpriseBuildPreprocessService_1, "buildComponents.xml", e.getLocalizedMessage()));
		    					return null;
		    				}
		                }
		            }
		        }
		        return null;
	    	} finally {	    	    	
		    	exit("fetchBuildComponentsFromBuildResult");
	    	}
	    }

	    
	    public IBuildRequest fetchBuildRequestFromResult(IBuildResult buildResult) throws TeamRepositoryException {
	        // Returns the request whose action is requestBuild among the result's requests. If
	        // several match, the last one wins, and if none match the result is null.
	        IBuildRequestHandle [] buildRequestHandles = (IBuildRequestHandle[]) buildResult.getBuildRequests().toArray(new IBuildRequestHandle[0]);
	        IItem [] buildRequests = Utils.getItemsFromRepository(fRepositoryItemService, buildRequestHandles, IRepositoryItemService.COMPLETE);
	    		IBuildRequest buildRequest = null;

	    		// Let's search through the build requests to find the requestBuild one
	    		for (IItem request : buildRequests) {
	    			IBuildRequest br = (IBuildRequest)request;
	    			if (request == null) continue;
	    			// Only the requestBuild action identifies the request that started the build;
	    			// requests with other actions are passed over.
	    			if (br.getBuildAction().getAction().equals("com.ibm.team.build.action.requestBuild")) { //$NON-NLS-1$
	    				buildRequest = br;
	    			}
	    		}
	    		return buildRequest;
	    }
	    
	    public PreProcessBuildResult generatePreprocess(IBuildRequest buildRequest) throws TeamRepositoryException {

	    	// Runs every activity of the full preprocess registry for the request and collects
	    	// their command blocks. A preprocess-only request with no blocks gets a single block
	    	// with an empty command line. When there is nothing to build, the blocks are replaced
	    	// by that empty block unless there are deleted buildables. In that case a
	    	// non-personal, non-preview build keeps its blocks and archives the build maps of the
	    	// deleted files. The thread cache is cleared on exit.
	    	enter("generatePreprocess");
	    	
	    	try {
		    	EnterpriseBuildPreprocessRegistry registry = EnterpriseBuildPreprocessRegistry.getActivitiesRegistryForFullPreprocess(buildRequest);
		    	List<EnterpriseBuildPreprocessActivity> activities = registry.getActivities();
		    	List<BuildAgentCmdBlock> block = new ArrayList<BuildAgentCmdBlock>();
		    	
		    	for (EnterpriseBuildPreprocessActivity activity: activities) {
		    		block.addAll(activity.execute());
		    	}
		
		    	// The report is taken from the registry after the activities have run, so it
		    	// reflects what they set.
		    	if (registry.getRequestReport().isPreprocessOnly()) {
		    		if (block.isEmpty()) {
		    			BuildAgentCmdBlock cmdBlock = new BuildAgentCmdBlock(BFACmdBlockType.EXECCOMMANDS, true);
		        		cmdBlock.addCmdLine(""); //$NON-NLS-1$
		        		cmdBlock.setWorkingDir("${HOME}"); //$NON-NLS-1$
		        		block.add(cmdBlock);
		    		}
		    	} else if (Boolean.valueOf((String) registry.getRequestReport().getManagedBuildProperties().get("team.enterprise.build.dependency.nothingToBuild"))) {
		    		if (registry.getRequestReport() instanceof IEnterpriseBuildAnalysisReport) {
		    			IEnterpriseBuildAnalysisReport anaReport = (IEnterpriseBuildAnalysisReport) registry.getRequestReport();
		    			// With nothing to build and no deleted buildables, all blocks collected
		    			// above are discarded.
		    			if (anaReport.getDeletedBuildables() == null || anaReport.getDeletedBuildables().isEmpty()) {
		    				block.clear();
			    			BuildAgentCmdBlock cmdBlock = new BuildAgentCmdBlock(BFACmdBlockType.EXECCOMMANDS, true);
			        		cmdBlock.addCmdLine(""); //$NON-NLS-1$
			        		cmdBlock.setWorkingDir("${HOME}"); //$NON-NLS-1$
			        		block.add(cmdBlock);
		    			} else if (!anaReport.isPersonalBuild() && !anaReport.isPreview()) {
		    				archiveBuildMaps(anaReport.getBuildDefinition(), anaReport.getDeletedBuildables());
		    			}
		    		}
		    	}
		    		    	
		    	PreProcessBuildResult result = new PreProcessBuildResult(registry.getRequestReport(), block); 
		    	
		    	exit("generatePreprocess");
		    	return result; 
	    	} finally {
	    		EnterpriseThreadCache.clear();
	    	}
	    }
	    
	    /**
	     * This method generates the build report and sets it as a downloadable artifact for the build. It will also add a link
	     * to the report using the server's public uri, and a build report extended contribution.
	     *    
	     * @param analysisReport
	     * @param buildableFilesFile
	     * @throws TeamRepositoryException
	     */
	    public void generateBuildReport(IEnterpriseBuildAnalysisReport analysisReport, File buildableFilesFile ) throws TeamRepositoryException {
	    	// Generates the XML build report from the buildable files file into a temporary file
	    	// and publishes it as a downloadable file. It then deletes the temporary file and
	    	// publishes a link and an extended contribution that carry the report URI and the
	    	// number of files to rebuild. All XML and IO failures become a single
	    	// TeamRepositoryException.
	    	enter("generateBuildReport"); //$NON-NLS-1$

	    	try {
		    	// Let's generate that build report
		    	File buildReportFile = File.createTempFile("buildReport", XML_EXTENSION);
		        BuildReportGenerator brg = new BuildReportGenerator(buildableFilesFile, 
		                                                                 buildReportFile, 
		                                                                 (String) analysisReport.getManagedBuildProperties().get("team.enterprise.scm.resourcePrefix"));
		        // The report has to be generated before publishing, since the publish step reads
		        // buildReportFile.
		        brg.run();
		        
		        String publicUriRoot = (String) analysisReport.getManagedBuildProperties().get("server.webapp.url");
		        // The URI falls back to repositoryAddress when server.webapp.url is null or empty.
		        if (publicUriRoot == null || publicUriRoot.length() == 0) {
		        	publicUriRoot = (String) analysisReport.getManagedBuildProperties().get("repositoryAddress");
		        }
		        
		        String buildReportURL = BuildReportGenerator.getBuildReportURI(publicUriRoot, analysisReport.getBuildRequest().getBuildResult().getItemId().getUuidValue());
		        
		        DownloadPublisher dp = new DownloadPublisher();
	        
		        // Add the downloadable file
		        dp.publishDownload(analysisReport.getBuildRequest().getBuildResult(), fInternalTeamBuildService, fContentService, buildReportFile, BUILD_REPORT_XML, Messages.TeamzPreprocessPreBuildAgentParticipant_BUILD_REPORT);
		        // A failed delete of the temporary file throws before the link and contribution
		        // are published.
		        if (!buildReportFile.delete()) {
	                throw new TeamBuildException(NLS.bind(Messages.BuildableFilesGenerator_FAILED_TO_DELETE, buildReportFile.getAbsolutePath()));
	            }

		        // Add the link
		        IBuildResultHandle resultHandle = analysisReport.getBuildRequest().getBuildResult();
		        dp.publishLink(resultHandle, fInternalTeamBuildService, fContentService, buildReportURL, BUILD_REPORT_XML);

		        // Add extended contribution
		        dp.publishBuildReportExtendedContribution(resultHandle, fInternalTeamBuildService, fContentService, buildReportURL, analysisReport.getAllBuildableFilesForRebuild().size());

	    	} 
	    	catch (IllegalArgumentException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (IOException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (TransformerConfigurationException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (SAXException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (ParserConfigurationException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (TransformerFactoryConfigurationError e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }
	    	catch (TransformerException e) { throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_93, e); }	    	
	    	finally {
	    		exit("generateBuildReport"); //$NON-NLS-1$
	    	}
	    }
	    
	    public IContent getSimulationRegistryContent(IBuildResult buildResult) throws TeamRepositoryException {
	    	// Returns the content of the first simulationRegistry.xml contribution, or null for a
	    	// null result or when nothing matches.
	    	if (buildResult != null) {
				IBuildResultContribution[] previousContributions = fInternalTeamBuildService.getBuildResultContributions(buildResult, 
						new String [] {IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
				if (previousContributions.length > 0) {
					// search for any contribution with a name of simulationRegistry.xml
					for (IBuildResultContribution contribution:previousContributions) {
						String fileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
						if ("simulationRegistry.xml".equals(fileName)) { //$NON-NLS-1$
							return contribution.getExtendedContributionData();
						}
					}
				}
	    	}
			return null;
	    }
	    
	    /*
	     * This method archives the build maps that are associated with the deleted files
	     */
	    public void archiveBuildMaps(IBuildDefinitionHandle buildDefinitionHandle, Map<String, IDeletedBuildableFile> deletedFiles) throws TeamRepositoryException {
	    	// For each deleted buildable, looks up the build map of that file under this
	    	// definition and saves a working copy marked as archived. Missing handles or maps are
	    	// skipped, and a null map of files does nothing.
	    	enter("archiveBuildMaps");
			logger.debug("Archiving build maps that are associated with deleted buildable files");
			if (deletedFiles != null) {
				logger.debug("Found "+deletedFiles.size()+" files being deleted");
				for (IDeletedBuildableFile deletedBuildable: deletedFiles.values()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Archive build map that is associated with "+deletedBuildable.getFileName());
					}
		            // The file UUID is stored as a string and parsed here with UUID.valueOf.
		            IBuildMapHandle handle = fBuildMapService.getBuildMapHandle(UUID.valueOf(deletedBuildable.getFileUUID()), buildDefinitionHandle.getItemId());
		            if (handle != null) {
		                IBuildMap buildMap = fBuildMapService.fetch(handle);
		                if (buildMap != null) {
			                buildMap =(IBuildMap)  buildMap.getWorkingCopy();
			                buildMap.setArchived(true);
			            	fBuildMapService.save(buildMap);
		                }
		            	
		            }
				}
			}
			exit("archiveBuildMaps");
	    }
	    
		/* (non-Javadoc)
		 * @see com.ibm.team.enterprise.internal.build.preprocess.service.AbstractPreprocessService#fileContributionExists(com.ibm.team.build.common.model.IBuildResultHandle, java.lang.String[])
		 *
		 * Calculated based on contribution filenames
		 */
		@Override
		public boolean fileContributionExists(IBuildResultHandle buildHandle, String[] fileNames) throws TeamRepositoryException {
			// Returns true only when every requested name matches the file-name property of some
			// extended contribution. Each match removes the name from a working copy of the list,
			// and the labeled break moves on to the next name after the first hit.
			IBuildResultContribution[] contribs = fTeamBuildService.getBuildResultContributions(buildHandle, new String[] {IBuildResultContribution.ARTIFACT_EXTENDED_CONTRIBUTION_ID });
			List<String> files = new ArrayList<String>(Arrays.asList(fileNames));
			// No contributions means false, even for an empty list of names; with contributions,
			// an empty list returns true.
			if (contribs.length == 0) {
				return false;
			}
			for (Iterator<String> filesIt = files.iterator(); filesIt.hasNext();) {
				String fileName = filesIt.next();
				// The label lets the inner loop stop at the first contribution that matches the
				// current name.
				kill:
				for (IBuildResultContribution contribution : contribs) {
					String resultFileName = contribution.getExtendedContributionProperty(IBuildResultContribution.PROPERTY_NAME_FILE_NAME);
					if (resultFileName.equals(fileName)) {
						filesIt.remove();
						break kill;
					}
				}
			}
			if (files.isEmpty()) {
				return true;
			}
			return false;
		}


	    /**
	     * The minimum gap in milliseconds between abandoned-build checks, compared with
	     * System.currentTimeMillis in checkAbandoned.
	     */
	    private static long FREQUENCY_OF_ABANDONED_BUILD_CHECKS = 5000;
	    
	    private static final String BUILD_REPORT_PREFIX = "buildReport"; //$NON-NLS-1$
	    private static final String XML_EXTENSION ="."+"xml"; //$NON-NLS-1$ //$NON-NLS-2$
	    /**
	     * Concatenates to buildReport.xml, the name used for both the published download and the
	     * link.
	     */
	    private static final String BUILD_REPORT_XML = BUILD_REPORT_PREFIX+XML_EXTENSION;
		public IEnterpriseBuildPreprocessRequest preProcessRequest(
				IBuildRequest buildRequest) throws TeamRepositoryException {
			// Creates and populates a preprocess request the same way preProcessRequestForChanges
			// does for a changes report.
			IEnterpriseBuildPreprocessRequest request = new EnterpriseBuildPreprocessRequest (buildRequest);
			populateRequest(request);
			return request;
		}
		

		private IBuildableSubset2 computeSubset(
			IBuildDefinitionHandle buildDefinition, 
			String subsetLabel,
			String subsetSlug)
				throws TeamRepositoryException {
				
			
			// Resolves the buildable subset named by a label and a slug, and throws when the
			// subset is not found.
			IBuildDefinitionHandle subsetBD = null;   
			// Without a slug, the subset is looked up in the referencing definition, and the slug
			// built from the label and that definition's UUID is used only in the error message.
			// With a slug, the definition is taken from the slug.
			if (subsetSlug == null || subsetSlug.trim().isEmpty()) {  // subsetSlug is null for older build definitions
				subsetBD = buildDefinition;  // the buildable subset is defined within the same build definition as its referencing one
				subsetSlug = BuildableSubsetUtil.getSlug(subsetLabel, buildDefinition.getItemId().getUuidValue());  
			} else {
				subsetBD = BuildableSubsetUtil.getBuildDefinitionFromSlug(subsetSlug);
			}
			IBuildableSubset2 subset = (IBuildableSubset2) fBuildableSubsetService.getBuildableSubset2(subsetLabel, subsetBD, true);
			if (subset == null) {
				throw new TeamRepositoryException(
						NLS.bind(Messages.BuildableFilesGenerator_NO_BUILDABLE_SUBSET,
								subsetSlug));
			}
			return subset;

		}

	    private IBuildableSubset2 computeMandatorySubset(
			    IBuildDefinitionHandle buildDefinition, 
			    String subsetSlug,
			    String buildableSubsetXML)
				    		throws TeamRepositoryException {
		   
		    IBuildDefinitionHandle subsetBD = null;
		    IBuildableSubset2 mandatorySubset = null;
		    // A null or blank slug returns null, so the caller must not call this for a request
		    // without a mandatory subset.
		    if (subsetSlug != null && !subsetSlug.trim().isEmpty()) {
				    try {
					    // A transient XML list is parsed directly. Otherwise the label and
					    // definition come from the slug and the stored subset is fetched. Parse
					    // errors are wrapped in TeamRepositoryException.
					    if (buildableSubsetXML != null) {
						    mandatorySubset = (IBuildableSubset2)new BuildableSubset2Parser()
							    .parse(buildableSubsetXML);
					    } else {
						    subsetBD = BuildableSubsetUtil.getBuildDefinitionFromSlug(subsetSlug);
						    String subsetLabel = BuildableSubsetUtil.getLabelFromSlug(subsetSlug);
						    mandatorySubset = (IBuildableSubset2)
							    fBuildableSubsetService.getBuildableSubset2(subsetLabel, subsetBD, true);
					    }
	
					    if (mandatorySubset == null) {
						    throw new TeamRepositoryException(
								    NLS.bind(Messages.BuildableFilesGenerator_NO_MANDATORY_SUBSET,
										    BuildableSubsetUtil.getLabelFromSlug(subsetSlug),
										    subsetSlug));
					    }
				    } catch (SAXException e) {
					    throw new TeamRepositoryException(e);
				    } catch (IOException e) {
				    	throw new TeamRepositoryException(e);
				    }
		    }	    
		    return mandatorySubset;
	    }


	    /**
	     * Generate the list of build order based on the build definition. This list is used for topological order of
	     * build execution. It is obtained from the configuration element property team.enterprise.build.ant.buildOrder
	     * of the build definition, which is decoded into a list of build order properties; the UUIDs of the enabled
	     * ones are kept.
	     *
	     * If the configuration element property is not set (i.e. empty string), then the list is made of all
	     * language definitions of the project area of the build definition.
	     * 
	     * @param buildDefinition
	     * @param buildOrderProperty
	     *                     Build Order property value
	     * @param platform
	     * 			   ZOS or IBMi
	     * @return
	     * @throws TeamRepositoryException 
	     */
	    private List<String> generateBuildOrderList(IBuildDefinition buildDefinition, IConfigurationProperty buildOrderProperty, Class<? extends IPlatformObject> platform) throws TeamRepositoryException {
	    	
	    	// With both arguments null there is no source for the order, so the call throws.
	    	if ((buildDefinition == null) && (buildOrderProperty == null)) {
	    		throw new TeamRepositoryException(Messages.EnterpriseBuildPreprocessService_BUILD_ORDER_ERROR);
	    	}
	    	
	        List<String> buildOrderList = new ArrayList<String>();
	        
	        // Decoding applies when the property value is non-empty, or when no definition is
	        // given. For example, an empty value with a definition lists the project area's
	        // language definitions, and an empty value with a null definition decodes the empty
	        // string. Only enabled entries are kept, in their encoded order.
	        if ((buildOrderProperty != null) && ( buildOrderProperty.getValue().isEmpty() == false || buildDefinition == null)) {
	        	List<IBuildOrderProperty> propertyList = BuildOrderPropertyParser.getInstance().decodeString(buildOrderProperty.getValue());
	        	
	        	for (IBuildOrderProperty orderProperty : propertyList) {
	        		//Only need the list of enabled language uuid
	        		if (orderProperty.isPropertyEnabled()) {
	        			String uuid = orderProperty.getPropertyUUID();
	        	   		buildOrderList.add(uuid);
	        		}
	        	}
	        } else {
	            // The project area is reached through the definition's process area, which is
	            // fetched in full first.
	            IProcessAreaHandle processAreaHandle = buildDefinition.getProcessArea();
	            IProcessArea processArea = (IProcessArea) fRepositoryItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
	            IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

	            ISystemDefinitionHandle[] languageDefinitionHandles = fSystemDefinitionService.findSystemDefinitionHandles(ILanguageDefinition.ITEM_TYPE, projectAreaHandle, -1, false);

	            if (languageDefinitionHandles != null) {
		            for (ISystemDefinitionHandle languageDefinitionHandle: languageDefinitionHandles) {
		            	buildOrderList.add(languageDefinitionHandle.getItemId().getUuidValue());
		            }
	            }
	        }
	        
	        return buildOrderList;
	    }
	    

		public IEnterpriseBuildChangesReport preProcessRequestForChanges(
				IBuildRequest buildRequest) throws TeamRepositoryException {
			// The same population as preProcessRequest, but into a changes report so that
			// computeRequestChangesInternal can use it.
			IEnterpriseBuildChangesReport request = new EnterpriseBuildChangesReport(buildRequest);
			populateRequest(request);
			return request;
		}

		/**
		 * This populates the request object using the BuildRequest.  This is necessary to fetch this information
		 * before the initial call to "preprocess" which gets information for "changes".
		 * 
		 * @param request the request to populate
		 */
		private void populateRequest(IEnterpriseBuildPreprocessRequest request)
			throws TeamRepositoryException {
			
			// Fetch the build result from the repository to get its current state
			IBuildResult buildResult = (IBuildResult) fRepositoryItemService.fetchItem(
					request.getBuildRequest().getBuildResult(), null);
			// The steps run in order: result and definition, computed properties, workspace,
			// subsets, build order from the current definition, and finally data from the previous
			// successful build, which may remove TRUST_OUTPUTS or set NO_SNAPSHOT_COMPARISON.
			request.setBuildResult(buildResult);
			
			IBuildDefinition buildDefinition = (IBuildDefinition) fRepositoryItemService.fetchItem(buildResult.getBuildDefinition(), null);
			request.setBuildDefinition(buildDefinition);

			/*
			 * If the build is already complete, recompute the snapshot info before continuing.
			 */
			if(buildResult.getState().equals(BuildState.COMPLETED)) {
				// A completed result has its snapshot info recomputed before any property is read
				// from it.
				request.recomputeSnapshotInfo(fInternalTeamBuildService, fRepositoryItemService);
			}
			
			Map<String, String> computedProps = computeBuildPropertiesForRequest(request.getBuildRequest());

			String wksUUID = computedProps.get("team.enterprise.scm.workspaceUUID"); //$NON-NLS-1$
			IWorkspaceHandle workspaceHandle =  (IWorkspaceHandle)  IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(wksUUID), null);
			IWorkspace workspace = null; 
			// Preview builds resolve the handle to a stream through getWorkspaceStream and replace
			// the workspace UUID property with the stream's, so every later step sees the stream.
			if (Boolean.valueOf(computedProps.get("team.enterprise.build.dependency.previewBuild"))) { //$NON-NLS-1$
				workspace = Utils.getWorkspaceStream(workspaceHandle, fRepositoryItemService);
				computedProps.put("team.enterprise.scm.workspaceUUID", workspace.getItemId().getUuidValue()); //$NON-NLS-1$
			} else {
				workspace = (IWorkspace) fRepositoryItemService.fetchItem(workspaceHandle, IRepositoryItemService.COMPLETE);
			}
			
			EnterpriseHFSBuild.init(computedProps);
			
			// need to set this before we cache properties because it might alter scm properties
			for (Entry<String, String> propertyEntry : computedProps.entrySet()) {
				request.setManagedBuildProperty(propertyEntry.getKey(), propertyEntry.getValue());
			}
			
			request.setBuildWorkspace(workspace);
			
			String subsetLabel = computedProps.get("team.enterprise.build.ant.buildableSubset");
			String subsetSlug = computedProps.get("team.enterprise.build.ant.buildableSubsetSlug");
			
			// A subset is computed when either the label or the slug is non-empty, and its
			// revision is looked up by slug.
			if ((subsetLabel != null && !subsetLabel.isEmpty()) || (subsetSlug != null && !subsetSlug.isEmpty())) {
				IBuildableSubset2 subset = computeSubset(
						buildDefinition, subsetLabel, subsetSlug);
				
				request.setSubset(subset, subsetSlug, fBuildableSubsetService.getBuildableSubsetRevision(subsetSlug));
			}

			String mandatorySubsetSlug = computedProps.get("team.enterprise.build.ant.mandatorySubset");
			/*
			 * The mandatory subset slug can be the pathname of an existing subset or a transient subset list XML in which case no revisionInfo is available
			 */
			if (mandatorySubsetSlug != null && !mandatorySubsetSlug.trim().isEmpty()) {
				// A non-null XML means the slug names a transient list. Such a subset has no
				// stored revision, so the empty string is recorded.
				String buildableSubsetXML = fBuildableSubsetService.getTransitoryFileListXML(mandatorySubsetSlug, true);  
				
				boolean isTransitory = (buildableSubsetXML != null);
				
				IBuildableSubset2 subset = computeMandatorySubset(
						buildDefinition, mandatorySubsetSlug, buildableSubsetXML);
				
				String revision = isTransitory ? "" : fBuildableSubsetService.getBuildableSubsetRevision(mandatorySubsetSlug);
				
				request.setMandatorySubset(subset, mandatorySubsetSlug, revision, isTransitory);
			}
			
			IConfigurationProperty property = request.getConfigurationElement()==null ?
					                           null : 
					                           request
					                            .getConfigurationElement()
					                            .getConfigurationProperty("team.enterprise.build.ant.buildOrder");
			// The current build order comes from this request's configuration element and is
			// stored before the previous build is examined.
			List<String> buildOrderList = generateBuildOrderList(buildDefinition, property, request.getPlatform());
			request.setBuildOrderList(buildOrderList);
			
			// A null handle at index 1 covers both the case of no earlier build with a snapshot
			// and a changed flow target.
			Object [] data = fetchLastSuccessfulTeamBuildResultAndSnapshotHandle(buildResult);
			IBaselineSetHandle snapshotHandle = (IBaselineSetHandle) data[1];	
			if (snapshotHandle != null) {
				IBuildResult prevResult = (IBuildResult) data[0];
				IBuildRequest oldRequest = fetchBuildRequestFromResult(prevResult);
				IBuildDefinitionInstance buildDef = oldRequest.getBuildDefinitionInstance();
				
				// The previous build order is taken from the platform's configuration element in
				// the old definition instance. A null definition is passed so that only the stored
				// property value is decoded; with no such property, generateBuildOrderList throws.
				String elementId = request.getPlatform().equals(IZosPlatformObject.class) ?
						"com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement" 
						     : "com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement";
				
				IBuildConfigurationElement configurationElement = buildDef.getConfigurationElement(elementId);
				property = configurationElement==null ?
						    null : 
				            configurationElement.getConfigurationProperty("team.enterprise.build.ant.buildOrder");
				buildOrderList = generateBuildOrderList(null, property, request.getPlatform());
				
				IBaselineSet snapshot =
					(IBaselineSet) fRepositoryItemService.fetchItem(
						snapshotHandle, new String[] {IBaselineSet.BASELINES_PROPERTY});
				// Previous components are fetched only for changes-only builds; otherwise null is
				// stored.
				IBuildComponents prevBuildComponents = 
					Boolean.parseBoolean(computedProps.get("team.enterprise.build.ant.buildChangesOnly")) ?
						fetchBuildComponentsFromBuildResult(prevResult) :  null;
				request.setPreviousBuildResultData(snapshot, prevResult, buildOrderList, prevBuildComponents);
				Properties previousProperties = gatherPropertiesFromBuildResult(prevResult);
				if (previousProperties != null) {
					// Trust in existing outputs is withdrawn when the previous build was a full or
					// binary rebuild, and the noSuccessfulBuildSinceRebuild marker is set. A
					// previous result with ERROR status that carried the marker passes it on in
					// the same way.
					if (Boolean.parseBoolean(previousProperties.getProperty("team.enterprise.build.dependency.rebuild.full")) ||
						Boolean.parseBoolean(previousProperties.getProperty("team.enterprise.build.dependency.rebuild.binary"))) {
							request.removeFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.TRUST_OUTPUTS);
							logger.log(Messages.BuildableFilesGenerator_OVERRIDE_TRUST_FROM_REBUILD);
							request.setManagedBuildProperty("team.enterprise.build.dependency.noSuccessfulBuildSinceRebuild", "true");
					} else if (prevResult != null && prevResult.getStatus().equals(BuildStatus.ERROR)) {
						if (Boolean.parseBoolean(previousProperties.getProperty("team.enterprise.build.dependency.noSuccessfulBuildSinceRebuild"))) {
							request.removeFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.TRUST_OUTPUTS);
							logger.log(Messages.BuildableFilesGenerator_OVERRIDE_TRUST_FROM_REBUILD);
							request.setManagedBuildProperty("team.enterprise.build.dependency.noSuccessfulBuildSinceRebuild", "true");
						}
					}
				}
				// Adds the current versions of the definitions listed in the previous components
				// to the request's components, and sets their subset fields from the request.
				if(prevBuildComponents != null){
    				// we don't want to update the exclude components
    				updateBuildComponents(request.getBuildRequest(), prevBuildComponents, request.getBuildComponents());
				}
			} else {
				// We just want to treat this as a new build - so we won't be comparing for a delta
				request.setPreviousBuildResultData(null, null, Collections.EMPTY_LIST, null);
				// With no usable previous build, an empty build order and NO_SNAPSHOT_COMPARISON
				// make every later stage treat the build as new.
				request.addFlag(IEnterpriseBuildPreprocessRequest.RequestFlag.NO_SNAPSHOT_COMPARISON);
			}
		}
	    
	    private List<UUID> getChangedFilesHaveAlreadyBeenBuilt(List<IVersionable> changedFiles, 
	    	                                                   IBuildDefinitionHandle buildDefinitionHandle)
	    	throws TeamRepositoryException{
	    	// Returns the UUIDs that the built-files query reports for these files under the
	    	// definition, reading every page of 512 rows.
	    	List<UUID> beenBuilts = new ArrayList<UUID>();

	    	// An empty input skips the query and returns an empty list.
	    	if (changedFiles.size() > 0){
		   		 IDataQuery query = EnterpriseBuildQueries.getChangedFilesHaveBeenBuiltQuery(changedFiles);
		   		 IDataQueryPage results = (IDataQueryPage)fQueryService.queryData(query,
								    		                          new Object[] {
								    		                              buildDefinitionHandle.getItemId(),
								    		                          }, 
								    		                          512);
		   		 for (;;) {
		   			 for (int i = 0; i < results.getSize(); i++) {			    				
			   			 beenBuilts.add(results.getRow(i).getUUID(0));
		   			 }
		   			 if (!results.hasNext()) {	    				
		   				 break;
		   			 }
		   				results = (IDataQueryPage)fQueryService.fetchPage(results.getToken(), results.getNextStartPosition(), 512);
		    	 }
	    	}
	    	
	    	return beenBuilts;
	    }
	    
	    private List<IVersionable> getChangedFilesOnly(List<IVersionable> changedFiles, List<UUID> newFiles) {
	    	// Keeps the changed files whose item ID is not in newFiles. isNewFile scans the whole
	    	// list for each file, so the cost grows with the product of the two sizes.
	    	List<IVersionable> result = new ArrayList<IVersionable>();
	    	for(IVersionable changedFile: changedFiles) {
	    		if(!isNewFile(changedFile,newFiles)) {
	    			result.add(changedFile);
	    		}
	    	}
	    	return result;
	    }

	    private boolean isNewFile(IVersionable file, List<UUID> newFiles) {
	    	// Compares by item ID, so two versionables of the same file count as the same file.
	    	for(UUID newFile: newFiles) {
	    		if (newFile.equals(file.getItemId())) {
	    			return true;
	    		}
	    	}
	    	return false;
	    	
	    }
}
