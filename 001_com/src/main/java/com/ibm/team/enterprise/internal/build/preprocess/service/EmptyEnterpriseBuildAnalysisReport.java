/*
 * Acts as an analysis report that holds nothing: every query returns an empty list, set or map,
 * false, or null, and every add method discards its argument. Only the constructor does any work,
 * handing the build request to EnterpriseBuildPreprocessRequest, while change, impact, output and
 * buildable-file data stay empty. The collections come from Collections.emptyList, emptySet and
 * emptyMap, which are immutable, so a caller that adds to one gets UnsupportedOperationException.
 * No state is kept, so calls may come in any order and may repeat.
 */
package com.ibm.team.enterprise.internal.build.preprocess.service;

import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFileHandle;
import com.ibm.team.enterprise.build.common.IDeletedBuildableFile;
import com.ibm.team.enterprise.build.common.IDeletedOutputFile;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildAnalysisReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildChangesReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildImpactsReport;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildPreprocessRequest;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.util.ItemHandleAwareHashMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Empty analysis report.
 * 
 */
public class EmptyEnterpriseBuildAnalysisReport extends EnterpriseBuildPreprocessRequest implements
IEnterpriseBuildAnalysisReport {

	/**
	 * The request goes straight to the superclass; nothing here catches, so any declared exception
	 * raised there reaches the caller.
	 */
	public EmptyEnterpriseBuildAnalysisReport(
			IEnterpriseBuildPreprocessRequest buildRequest) throws SecurityException,
			IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException {
		super(buildRequest);
	}

	@Override
	public List<UUID> getDependencySetComparisonFilesUUID() {
		return Collections.emptyList();
	}

	@Override
	public List<UUID> getImpactedFilesUUID() {
		return Collections.emptyList();
	}

	@Override
	public List<UUID> getImpactedFilesUUIDByType(IEnterpriseBuildImpactsReport.ImpactType impactType) {
		return Collections.emptyList();
	}

	@Override
	public Set<IDeletedOutputFile> getDeletedOuputs() {
		return Collections.emptySet();
	}

	/**
	 * Returns false whatever the request holds, telling callers that change set analysis cannot
	 * run on this report.
	 */
	@Override
	public boolean canDoChangeSetAnalysis() throws TeamRepositoryException {
		return false;
	}

	@Override
	public List<UUID> getImpactCandidateFiles() {
		return Collections.emptyList();
	}
	
	@Override
	public List<UUID> getAllFilesUUIDByChange(IEnterpriseBuildChangesReport.FileChangeReason reason) {
		return Collections.emptyList();
	}

	@Override
	public List<IVersionable> getAllVersionablesByChange(IEnterpriseBuildChangesReport.FileChangeReason reason) {
		return Collections.emptyList();
	}

	@Override
	public Map<UUID, List<UUID>> getFilesUUIDByChangeComponent(
			IEnterpriseBuildChangesReport.FileChangeReason reason) {
		return Collections.emptyMap();
	}

	@Override
	public Map<UUID, List<UUID>> getAllFilesUUIDByChangeComponent() {
		return Collections.emptyMap();
	}	
	
	@Override
	public Map<UUID, List<IVersionable>> getVersionablesByChangeComponent(
			IEnterpriseBuildChangesReport.FileChangeReason reason) {
		return Collections.emptyMap();
	}

	@Override
	public List<UUID> getFilesUUIDAlwaysLoad() {
		return Collections.emptyList();
	}

	@Override
	public List<UUID> getFilesUUIDNotLoad() {
		return Collections.emptyList();
	}

	@Override

	public List<UUID> getAllChangedFilesUUID() {
		return Collections.emptyList();
	}

	@Override

	public List<IVersionable> getAllChangedVersionables() {
		return Collections.emptyList();
	}	
	
	/**
	 * Returns null for any uuid rather than throwing, so callers that look up a change must check
	 * for null before using it.
	 */
	@Override
	public IVersionable getVersionableChange(UUID fileUUID) {
		return null;
	}

	/**
	 * Because this map is empty, get on any file uuid returns null; ChangeSetAnalyzer checks for
	 * that null before copying work item ids.
	 */
	@Override
	public Map<UUID, Set<Integer>> getVersionablesUUIDWorkItem() {
		return Collections.emptyMap();
	}

	@Override
	public boolean haveBuildComponentsChanged() {
		return false;
	}

	@Override
	public boolean haveBuildPropertiesChanged() {
		return false;
	}

	@Override
	public Map<String, IDeletedBuildableFile> getDeletedBuildables() {
		return Collections.emptyMap();
	}

	/**
	 * The deleted buildable is dropped, so getDeletedBuildables stays empty after this call.
	 */
	@Override
	public void addDeletedBuildableFile(IDeletedBuildableFile deletedBF) {
		// do nothing => empty report has no deleted buildable files
	}

	/**
	 * The file info is dropped, so getLoadFilesInfo keeps returning an empty set.
	 */
	@Override
	public void addFileToLoad(FAFileInfo file) {
		// do nothing => empty report does not support this API
	}
	
	@Override
	public Set<FAFileInfo> getLoadFilesInfo() {
		return Collections.emptySet();
	}

	@Override
	public boolean areProgramsToBuild() {
		return false;
	}

	@Override
	public List<IBuildableFile> getAllBuildableFiles() {
		return Collections.emptyList();
	}

	@Override
	public List<IBuildableFile> getAllBuildableFilesForRebuild() {
		return Collections.emptyList();
	}

	@Override
	public Map<String, Map<String, List<IBuildableFile>>> getBuildablesPerCompProjectNames() {
		return Collections.emptyMap();
	}

	@Override
	public ItemHandleAwareHashMap<ILanguageDefinition, List<ITranslator>> getLangsToBuild() {
		return ItemHandleAwareHashMap.empty();
	}
	
	public void addOutputsForBF(IBuildableFile bf, List<IOutputBuildFileHandle> outputs, List<IOutputBuildFileHandle> parserOutputs){}

	@Override
	public void addTranslatorToReport(ITranslator translator,
			ILanguageDefinition parentLD) {
		// do nothing => empty report records nothing
	}

	/**
	 * Discards the file and its work item ids, so nothing recorded during analysis shows up in
	 * getBFilesToWorkItems or getAllBuildableFiles.
	 */
	@Override
	public void addBuildableFile(IBuildableFile bFile, List<Integer> wiIds) {
		// do nothing => empty report records nothing
	}

	@Override
	public Map<IBuildableFile, List<Integer>> getBFilesToWorkItems() {
		return Collections.emptyMap();
	}

	@Override
	public Map<IBuildableFile, List<IOutputBuildFileHandle>> getParserOutputsForBFile() {
		return Collections.emptyMap();
	}

	@Override
	public Map<IBuildableFile, List<IOutputBuildFileHandle>> getOutputsForBFile() {
		return Collections.emptyMap();
	}

	@Override
	public Map<UUID, Set<IOutputBuildFile>> getLangDefOutputs() {
		return Collections.emptyMap();
	}

	@Override
	public Map<UUID, Map<IOutputBuildFile, String>> getLangDefOutputsWithDDName() {
		return Collections.emptyMap();
	}

	@Override
	public void addDeletedOutput(IDeletedOutputFile deletedOutputFile) {
	}

	@Override
	public void addOutput(UUID langDefUUID, IOutputBuildFile output, String outputDDName) {
	}
	
	@Override
	public ILanguageDefinition getLangDefFromBFileToBuild(UUID langDefUUID) {
		return null;
	}
		
	@Override
	public boolean haveBuildLangListChanged() {
		return false;
	}
	
	@Override
	public List<UUID> getFilesUUILoadByReason(IEnterpriseBuildChangesReport.FileLoadForceOpts option) {
		return Collections.emptyList();
	}

	/**
	 * ChangeSetAnalyzer puts entries into the map this returns, but only after its check for
	 * changed or impacted files passes; both lists are empty here, so that check fails first.
	 */
	@Override
	public Map<UUID, List<IVersionable>> getAllChangedFilesByComponent() {
		return Collections.emptyMap();
	}

}
