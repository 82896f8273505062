package com.ibm.team.enterprise.internal.build.preprocess.service;

import com.ibm.team.enterprise.build.common.IDeletedOutputFile;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport.FileChangeReason;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest.RequestFlag;
import com.ibm.team.enterprise.internal.build.preprocess.service.nls.Messages;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildQueries;
import com.ibm.team.enterprise.internal.build.preprocess.service.utils.EnterpriseBuildUtils;
import com.ibm.team.enterprise.scd.internal.common.model.query.BaseComponentDirectoryQueryModel;
import com.ibm.team.enterprise.scd.internal.service.InternalScdService;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.scm.common.IVersionable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 *
 * extends EnterpriseBuildChangesReport to add support for impacts
 *
 */
public class EnterpriseBuildImpactsReport extends EnterpriseBuildChangesReport implements IEnterpriseBuildImpactsReport {
		
	/**
	 * hashMap containing the list of impacted files for each impact type
	 */
	protected Map<ImpactType, Set<UUID>> fImpactedFiles;
	
	/**
	 * Set of file UUID to use to compute the impact
	 */
	protected Set<UUID> fFileUUIDsToComputeImpacts;
	
	/**
	 * files whose dependency sets need to be compared for a change set dependency analysis
	 */
	protected Set<UUID> fFilesToCompareDependencySets;
	
	/**
	 * deleted outputs
	 */
	protected Set<IDeletedOutputFile> fDeletedOutputs;
	
	protected List<IVersionable> fIgnoreComputeImpactedFiles;
	
	/**
	 * constructor.
	 * 
	 * if the data model service parameter is non-null, then the fFileUUIDsToComputeImpacts set is initialized.
	 * 
	 * @param changesReport
	 * @param systemDefinitionService
	 * @throws TeamRepositoryException 
	 * @throws NoSuchFieldException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 */
	public EnterpriseBuildImpactsReport(EnterpriseBuildChangesReport changesReport, ISystemDefinitionModelService systemDefinitionService) throws TeamRepositoryException, SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		super(changesReport);
		
		this.fImpactedFiles = new HashMap<ImpactType, Set<UUID>>();
		for (ImpactType type : ImpactType.values()) {
			fImpactedFiles.put(type, new HashSet<UUID>()); 
		}
		fDeletedOutputs = new HashSet<IDeletedOutputFile>();
		fFilesToCompareDependencySets = new HashSet<UUID>();
		this.fFileUUIDsToComputeImpacts = new HashSet<UUID>();
		this.fIgnoreComputeImpactedFiles = new ArrayList<IVersionable>();
		if (systemDefinitionService != null) {
			init(systemDefinitionService);
		}
	}
	
	/**
	 * Copy constructor used for derived classes
	 * 
	 * @param impactsReport
	 * @throws IllegalAccessException 
	 * @throws NoSuchFieldException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 * 
	 */
	protected EnterpriseBuildImpactsReport(IEnterpriseBuildImpactsReport impactsReport) throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		super(impactsReport);
		// Copies every non-static field declared anywhere in the source object's class chain,
		// including fields declared in EnterpriseBuildChangesReport and above, so the new object
		// shares the same maps, sets and lists as the source rather than copies of them.
		for (Class<?> clazz = impactsReport.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			Field[] fields= clazz.getDeclaredFields();
			for (Field field : fields) {
				// Needed because most fields are protected or private; without it field.get and
				// field.set throw IllegalAccessException.
				field.setAccessible(true);
				int mod = field.getModifiers();
				// Static fields are skipped so class-wide state is left unchanged. Final instance
				// fields would make field.set throw IllegalAccessException, which callers must
				// handle.
				if (!Modifier.isNative(mod) && !Modifier.isStatic(mod)) {
					// If the source is a subclass with fields this class does not declare,
					// field.set on this object throws IllegalArgumentException, so the source's
					// runtime class must be this class or one of its supertypes.
					Object value = field.get(impactsReport);
					field.set(this, value);
				}
			}
		}
	}
	
	/**
	 * sorts the changed files into files to compute impacts for, directly impacted always build files
	 * and buildable files whose impacts are not computed
	 */
	private void init(ISystemDefinitionModelService systemDefinitionService) throws TeamRepositoryException {
		// Each changed file lands in at most one bucket: files to compute impacts for, directly
		// impacted always-build files, or files whose impacts are ignored. Files that are not
		// buildable go in none of them.
		for (UUID fileUUID : getAllChangedFilesUUID()) {
			IVersionable v = getVersionableChange(fileUUID);
			// Changed files with no versionable are skipped and end up in no bucket.
			if (v != null) {
				try {	
					
					boolean isBuildableFile = true;
					boolean computeImpacts = true;
					boolean isAlwaysBuildFile = false;
					
					// always build files skip the impact computation
					// and are reported as directly impacted
					if (((isFlagSet(RequestFlag.SKIP_IMPACTS_ALWAYS_BUILD)) && 
						 (getAllFilesUUIDByChange(FileChangeReason.ALWAYS_BUILD).contains(fileUUID)))) {
							computeImpacts = false;
							isAlwaysBuildFile = true;	
					} 
					else {
						
						ILanguageDefinition ld = null;		
						String ldUUID = (String)v.getUserProperties().get("team.enterprise.language.definition");
						// An empty property value is treated like a missing one, so the default
						// language definition for the file name is used instead.
						if (ldUUID != null && !ldUUID.equals("")) {
							/*
							 * language definition selected. finds the definition
							 * associated with the file
							 */
							ld = (ILanguageDefinition)systemDefinitionService.findSystemDefinitionComplete(ldUUID, null, ILanguageDefinition.ITEM_TYPE);
						} else {
							// pick the default one from the list of available system definitions
							ld = systemDefinitionService.getDefaultLanguageDefinition(v.getName());		
						}
						
						
						// A file counts as buildable only when a language definition is found and
						// it matches the report platform. The ld.isCalculateImpacts() call below
						// is guarded by this, so ld is never null there.
						isBuildableFile = ((ld != null) && (EnterpriseBuildUtils.verifySystemDefinitionPlatform(ld, getPlatform())));
						
						if (isBuildableFile && !ld.isCalculateImpacts()) {
							computeImpacts = false;
							logger.log(NLS.bind(Messages.BuildableFilesGenerator_SKIPPED_FILE_IMPACTS, v.getName(), ld.getName())); 
						}
					}
					
					if (isBuildableFile)   {
						if (computeImpacts) {
							// Keyed by the versionable's item id, while the other buckets use the
							// change-map UUID.
							fFileUUIDsToComputeImpacts.add(v.getItemId());
						} else if (isAlwaysBuildFile) {
							fImpactedFiles.get(ImpactType.DIRECT).add(fileUUID);
						} else {
							fIgnoreComputeImpactedFiles.add(v);
						}
					}
				} catch (TeamRepositoryException t) {
					throw t;
				} catch (Exception e) {
					throw new TeamRepositoryException(e);				
				}
			}
		}
	}
	
	/**
	 * Returns a list of all the UUID of the impacted files
	 * 
	 * @return the list of impacted files 
	 */
	public List<UUID> getImpactedFilesUUID() {
		// Walks the types in enum order and concatenates the sets. The result is a fresh list, and
		// a file held under two impact types appears twice.
		List<UUID> allImpacts = new ArrayList<UUID>();
		for (ImpactType type : ImpactType.values()) {
			allImpacts.addAll(fImpactedFiles.get(type));
		}
		return allImpacts;
	}
	
	/**
	 * get the impacted file query for a given IEnterpriseBuildImpactsReport instance. Results can be filter by UUID scope.
	 * @param report
	 * @return the impacted file for the given files. If <code>resultScope</code> is non null, then only objects
	 * in the resultScope UUID list will be returned
	 * @throws TeamRepositoryException 
	 */
	public static IDataQuery getImpactedFilesQuery(IEnterpriseBuildImpactsReport report, List<UUID> resultScope) throws TeamRepositoryException {
		// Returns null, not an empty query, when there are no impact candidates. Callers must
		// check for null.
		if  (report.getImpactCandidateFiles() != null && !report.getImpactCandidateFiles().isEmpty()) {
			ArrayList<UUID> states = new ArrayList<UUID>(report.getImpactCandidateFiles().size());
			for (UUID t : report.getAllChangedFilesUUID()) {
				IVersionable v = report.getVersionableChange(t);
				// Deleted files and changes with no versionable contribute no state id. Only the
				// states of surviving changed files are passed to the query.
				UUID stateUUID = ((v != null) && !report.getAllFilesUUIDByChange(FileChangeReason.DELETED_FILE).contains(v.getItemId()))
						            ? v.getStateId() : null;
		    	if (stateUUID != null) {
		    		states.add(stateUUID);
		    	}
		    }
			
			if (resultScope != null) {
				return EnterpriseBuildQueries.getImpactedFilesQuery(report.getImpactCandidateFiles(),states, resultScope);
			} else {
				return EnterpriseBuildQueries.getImpactedFilesQuery(report.getImpactCandidateFiles(),states);
			}
		}
	    return null;
	}
	
	/**
	 * get the impacted file query for a given IEnterpriseBuildImpactsReport instance
	 * @param report
	 * @return the impacted file for the given files
	 * @throws TeamRepositoryException 
	 */
	public static IDataQuery getImpactedFilesQuery(IEnterpriseBuildImpactsReport report) throws TeamRepositoryException {
		return getImpactedFilesQuery(report, null);
	}
	
	/**
	 * add an impacted file to the list
	 * @param impactFileUuid
	 * @param impactType
	 */
	public void addImpactedFile(UUID impactFileUuid, ImpactType impactType) {
		Set<UUID> impacts = fImpactedFiles.get(impactType);
		// Not reached for maps built by the public constructor, which pre-fills every type. Kept
		// for reports whose map came through the copy constructor.
		if (impacts == null) {
			impacts = new HashSet<UUID>();
			fImpactedFiles.put(impactType,impacts);
		}
		impacts.add(impactFileUuid);
	}
	
	/**
	 * Returns a list of UUID of the impacted files of a given type
	 * 
	 * @param impactType
	 * @return the list of impacted files  of the given type
	 */
	public List<UUID> getImpactedFilesUUIDByType(ImpactType impactType) {
		if (fImpactedFiles.get(impactType) != null) {
			// Returns a copy, so changing the result does not change the report. Returns null, not
			// an empty list, when the type has no entry.
			return new ArrayList<UUID>(fImpactedFiles.get(impactType));
		}
		return null;
	}
	
	/**
	 * add impacted files to the list
	 * @param impactFileUuids
	 * @param impactType
	 */
	public void addImpactedFiles(List<UUID> impactFileUuids, ImpactType impactType) {
		Set<UUID> impacts = fImpactedFiles.get(impactType);
		if (impacts == null) {
			impacts = new HashSet<UUID>();
			fImpactedFiles.put(impactType,impacts);
		} 
		impacts.addAll(impactFileUuids);
	}

	/**
	 * get the set of deleted outputs
	 */
	public Set<IDeletedOutputFile> getDeletedOuputs() {
		// Returns the live set, so callers can change the report through it.
		return fDeletedOutputs;
	}
	
	/**
	 * add a deleted output to the list
	 * 
	 * @param deletedOutput
	 */
	public void addDeletedOutput(IDeletedOutputFile deletedOutput) {
		fDeletedOutputs.add(deletedOutput);
	}
	
	/**
	 * add a list of deleted output 
	 */
	public void addDeletedOutputs(List<IDeletedOutputFile> deletedOutputs) {
		fDeletedOutputs.addAll(deletedOutputs);
	}

	/*
	 * calculation methods
	 */

	
	/**
	 * identify if a change set dependency analysis can be done, based on the build request flags.
	 * Logs the reason when it cannot be done.
	 */
	@Override
	public boolean canDoChangeSetAnalysis() throws TeamRepositoryException {
		return internalCanDoCSetAnalysis(true);
	}

	private boolean internalCanDoCSetAnalysis(boolean log) throws TeamRepositoryException {
		if (isFlagSet(RequestFlag.FORCE_CS_ANALYSIS)) {
			// FORCE_CS_ANALYSIS together with FORCE_FULL_ANALYSIS is a contradiction, so it fails
			// the request instead of silently choosing one.
			if (isFlagSet(RequestFlag.FORCE_FULL_ANALYSIS)) {
				throw new TeamRepositoryException(Messages.BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_FULL_ANALYSIS);
			} else {
				if (log) {
					logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_FORCE_FULLANA_PROP, RequestFlag.FORCE_CS_ANALYSIS.getProperty()));
				}
				return canForceCSAnalysis();

			}
		}
		
	    EnumSet<RequestFlag> csIfPresent = EnumSet.of(RequestFlag.TRUST_OUTPUTS, RequestFlag.DEPENDENCY_BUILD, RequestFlag.BUILD_CHANGES_ONLY);
	    EnumSet<RequestFlag> csIfMissing = EnumSet.of(RequestFlag.FORCE_FULL_ANALYSIS, RequestFlag.REBUILD_BINARY, RequestFlag.REBUILD_FULL, RequestFlag.CREATE_ALLDEPSETS,
												      RequestFlag.PROMOTION, RequestFlag.REBUILD);
	    

	    // Leaves in csIfMissing only the blocking flags that are actually set. The first one met
	    // in enum iteration order decides the logged reason.
	    csIfMissing.retainAll(getBuildRequestFlags());  // are there any of these flags set
	    if (!csIfMissing.isEmpty()) { // there are some of the fatal flags set
	    	for (RequestFlag requestFlag : csIfMissing) {
	    		switch(requestFlag) {
	    		case FORCE_FULL_ANALYSIS:
	    			if (log) {
	    				logger.log (NLS.bind(Messages.ENTERPRISE_PREPROCESS_NOCSANA_FORCE_FULLANA_PROP, RequestFlag.FORCE_FULL_ANALYSIS.getProperty()));
	    			}
	    			return false;
	    		case PROMOTION:
	    			if (log) {
	    				logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_PROMO_BUILD);
	    			}
	    			return false;
	    		case REBUILD_BINARY:
	    			if (log) {
	    				logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_BINARY_REBUILD);
	    			}
	    			return false;
	    		case REBUILD_FULL:
	    			if (log) {
	    				logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_FULL_REBUILD);
	    			}
	    			return false;
	    		case REBUILD:
	    			if (log) {
	    				logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_REBUILD);
	    			}
	    			return false;
	    		case CREATE_ALLDEPSETS:
	    			if (log) {
	    				logger.log(NLS.bind(Messages.ENTERPRISE_PREPROCESS_NOCSANA_FORCE_DEPSETS_PROP, RequestFlag.CREATE_ALLDEPSETS.getProperty()));
	    			}
	    			return false;
	    		default:
	    			break;		
	    		}
	    	}
	    } else {
	    	// All three flags in csIfPresent must be set; the first one missing ends the check
	    	// with its own message.
	    	for (RequestFlag requestFlag : csIfPresent) {
	    		switch(requestFlag) {
	    		case DEPENDENCY_BUILD:
	    			if (!isFlagSet(requestFlag)) {
	    				if (log) {
	    					logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_NO_DEP_BUILD);
	    				}
	    				return false;
	    			}
	    			break;
	    		case TRUST_OUTPUTS:
	    			if (!isFlagSet(requestFlag)) {
	    				if (log) {
	    					logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_NO_TRUST_OUTS);
	    				}
	    				return false;
	    			}
	    			break;
	    		case BUILD_CHANGES_ONLY:
	    			if (!isFlagSet(requestFlag)) {
	    				if (log) {
	    					logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_FULL_BUILD);
	    				}
	    				return false;
	    			}
	    			break;
	    		default:
	    			break;
	    			
				}
	    	}
	    	// Change set analysis needs a snapshot comparison, or a personal build limited to
	    	// outgoing changes, and also unchanged build components and language list. Anything
	    	// else falls through to the standard refusal message.
	    	if (!isFlagSet(RequestFlag.NO_SNAPSHOT_COMPARISON) || (isPersonalBuild() && isFlagSet(RequestFlag.ONLY_OUTGOING_CHANGES))) {
	    		if (isFlagSet(RequestFlag.SUBSET_PREVIOUS_NOT_INCURRENT)) {
	    			if (log) {
	    				logger.log(Messages.ENTERPRISE_PREPROCESS_NOCSANA_CHANGED_SUBSET);
	    			}
	    			return false;
	    		}
	    		if (!haveBuildComponentsChanged() && !haveBuildLangListChanged()) {
	    			return true;
	    		}
	    	}
	    	
	    	if (log) {
	    		logger.log(Messages.ENTERPRISE_PREPROCESS_NO_CSANALYSIS_STD_MESG);
	    	}
	    	return false;
	    	
	    }
		return false;
	}
	
	
	/**
	 * determines whether the RequestFlag.FORCE_CS_ANALYSIS can be honored
	 */
	private boolean canForceCSAnalysis() {
		// Unlike the normal path, a forced analysis still works without DEPENDENCY_BUILD and,
		// apart from the personal build case, without a snapshot comparison. Refusals here are
		// logged as errors.
		if ((isFlagSet(RequestFlag.REBUILD_BINARY))
		||  (isFlagSet(RequestFlag.REBUILD_FULL)) 
		||  (isFlagSet(RequestFlag.REBUILD))) {
			logger.error(Messages.BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_REBUILD);
			return false;
		
		} else if (!isFlagSet(RequestFlag.TRUST_OUTPUTS)) {
			logger.error(Messages.BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_NO_TRUST_OUTPUT);
			return false;	
		} else if (!isFlagSet(RequestFlag.BUILD_CHANGES_ONLY))  {
			logger.error(Messages.BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_FULL_BUILD);
			return false;
		} else if  (isFlagSet(RequestFlag.NO_SNAPSHOT_COMPARISON))  {
			if (isPersonalBuild() && !isFlagSet(RequestFlag.ONLY_OUTGOING_CHANGES)) {
				logger.error(Messages.BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_NO_SNAPSHOT);
				return false;
			}
		} 
		
		return true;
	} 
	
	/**
	 * get a query to compute the list of UUIDs of user added data component files.
	 */
	public static IDataQuery getChangedUserDataQuery() {
		BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel root = BaseComponentDirectoryQueryModel.ComponentDirectoryQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(root);
		// The date-time argument is left unbound, so the caller must supply the lower bound on the
		// modification time when running the query.
		query.filter(root.component().itemId()._eq(InternalScdService.USER_ADDED_DATA_COMPONENT)._and(root.fileSourceCodeDatas().value().modified()._gt(query.newDateTimeArg())));
		query.select(root.fileSourceCodeDatas().value().file().itemId());
		query.distinct();
		return query;
	}

	public List<UUID> getDependencySetComparisonFilesUUID() {
		return new ArrayList<UUID>(fFilesToCompareDependencySets);
	}

	public void addFileForDependencySetComp(UUID fileUUID) {
		// The public constructor always creates this set, so this guard matters only for a report
		// filled by the copy constructor.
		if (fFilesToCompareDependencySets == null) {
			fFilesToCompareDependencySets = new HashSet<UUID>();
		}
		fFilesToCompareDependencySets.add(fileUUID);
	}

	@Override
	public List<UUID> getImpactCandidateFiles() throws TeamRepositoryException {
		List<UUID> candidates = new ArrayList<UUID>(fFileUUIDsToComputeImpacts);
		// Runs without logging so that asking for candidates does not repeat the analysis
		// messages. Files skipped by the previous build are dropped only when change set analysis
		// applies.
		if (internalCanDoCSetAnalysis(false)) {
			candidates.removeAll(getAllFilesUUIDByChange(FileChangeReason.PREVBUILD_SKIPPED_FILE));
		} 
		return candidates;
	}

	public List<IVersionable> getIgnoreComputeImpactedFiles() {
		// Returns the live list, not a copy.
		return fIgnoreComputeImpactedFiles;
	}

}
