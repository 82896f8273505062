package com.ibm.rdm.fronting.server.services.history.internal.diff;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.history.ModuleChangeLogGenerator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.diff.DiffParameters;
import com.ibm.rdm.fronting.server.services.diff.internal.DiffTree;
import com.ibm.rdm.fronting.server.services.diff.internal.StructureComparator;
import com.ibm.rdm.fronting.server.services.diff.internal.StructureDiffRecord;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the change log entry for one module version from the structural differences between the
 * previous and current revisions of the module.
 */
public class ModuleStructureChangeLogDiffer extends ChangeLogDiffer {

	/**
	 * Carries the structural differences of one version step to ModuleChangeLogGenerator; an empty
	 * changes list means nothing structural is reported.
	 */
	public static class ModuleStructureDifference {
		
		public static enum StructureChangeType {
			ADDED, REMOVED, MOVED
		}
		
		/**
		 * One binding-level change, with both URIs copied as they stand from the comparator
		 * record.
		 */
		public static class OneChange {

			public StructureChangeType changeType;
			public String bindingUri;				// binding URI (from structure)			
			public String boundArtifactUri;			// referenced artifact URI (from structure)
			
		}
		
		public int versionNumber;
		public List<OneChange> changes;
		/**
		 * The uri of the resource at the start of this change.
		 */ 
		public String previousRevisionUri;
		/**
		 * The uri of the resource at the end of this change.
		 */ 		
		public String currentRevisionUri;
		
	}
	
	private String moduleConceptUri;
	
	/**
	 * Constructor for module structural versioning.
	 */
	public ModuleStructureChangeLogDiffer(HistoryParams params, String concept, String moduleConceptUri, String currentRevisionUri, String previousRevisionUri, Resource allChangeLogsResource, int versionNumber) {
		super(params, concept, currentRevisionUri, previousRevisionUri, allChangeLogsResource, versionNumber);		
		this.moduleConceptUri = moduleConceptUri;		
	}

	/**
	 * Returns exactly one result. If the analysis throws, the exception is printed and a null
	 * difference is passed to the generator, so a change log entry is still created.
	 */
	@Override
	public List<ChangeLogDifferResults> diff() {
				
		// Perform difference analysis
		ModuleStructureDifference structureDifference = null;
		try {
			structureDifference = analyzeModuleStructureDifferences();
		}
		catch (Exception e) {
			e.printStackTrace();
		}		

		// Retrieve the current version of the module
		IServiceResponse currentVersionResp = null;
		// A revision URI starting with "<deleted>" marks a deleted side; it is not retrieved, and
		// the generator then gets a null response.
		if (this.currentRevisionUri != null && !this.currentRevisionUri.startsWith("<deleted>")) {			
			StorageParams actionParams = ((StorageParams)this.params.copy(new StorageParams())).setURI(this.currentRevisionUri);
			currentVersionResp = IStorageService.RETRIEVE.create(actionParams).execute();
		}

		// Now generate the change log itself based on the structure differences
		ModuleChangeLogGenerator moduleChangeLogGenerator = new ModuleChangeLogGenerator(currentVersionResp, this.params.getProjectContext(), this.params.getConfigurationUri(), structureDifference, this.moduleConceptUri, this.params);
		
		// Create the change log entry and return
		String changeLogUriToUse = buildChangeLogEntryAndUpdateModel(
				this.params.getBaseUri(), 
				this.allChangeLogsResource,
				null, // No special resource modifier set: we want either create-update or delete
				this.versionNumber, // this assumes sequential linear history
				this.concept
				);
		// The URI has to be set before changeLogToModel, since the model is built from the
		// generator and names the entry with this URI.
		moduleChangeLogGenerator.setChangeLogUri(changeLogUriToUse);

		Model changeLogModel = changeLogToModel(moduleChangeLogGenerator);
	
		List<ChangeLogDifferResults> differResults = new ArrayList<ChangeLogDiffer.ChangeLogDifferResults>();
		ChangeLogDifferResults differResult = new ChangeLogDifferResults();
		differResult.changeLogResourceModel = changeLogModel;
		differResult.changeLogUri = changeLogUriToUse;
		differResults.add(differResult);
		
		return differResults;
				
	}

	/**
	 * Compares the module structure at the previous and current revisions.
	 */
	protected ModuleStructureDifference analyzeModuleStructureDifferences() throws Exception {
		
		ModuleStructureDifference structureDifference = new ModuleStructureDifference();
		structureDifference.versionNumber = this.versionNumber;
		structureDifference.changes = new ArrayList<ModuleStructureDifference.OneChange>();
		structureDifference.previousRevisionUri = this.previousRevisionUri;
		structureDifference.currentRevisionUri = this.currentRevisionUri;
		
		/* Core algorithm: we actually use the regular structure differ to do the compare.
		 * This generates a set of differences, which it's easy to walk through.
		 */
		
		DiffParameters diffParams = new DiffParameters(this.params);		
		// Module storage is reached through a context built from these parameters rather than from
		// a live request.
		IModuleStorage moduleStorage = ModuleStorage.create(FakeContext.fakeContext((RestParams)this.params.init(new RestParams())));
		
		// Load all the structures needed
		Module previousStructure = null;
		// A null or "<deleted>" previous revision leaves the previous structure null, as for a
		// newly created module.
		if (this.previousRevisionUri != null && !this.previousRevisionUri.startsWith("<deleted>")) {
			previousStructure = moduleStorage.getModuleStructureStorage().getModuleStructureByVersion(this.moduleConceptUri, previousRevisionUri, false /*don't load all these artifacts*/);
		}
		Module currentStructure = null;
		if (this.currentRevisionUri != null && !this.currentRevisionUri.startsWith("<deleted>")) {
			currentStructure = moduleStorage.getModuleStructureStorage().getModuleStructureByVersion(this.moduleConceptUri, currentRevisionUri, false /*don't load all these artifacts*/);
		}

		// It's possible that either structure isn't available, indicating a deletion in one direction or
		// the other (or no diff - a new module)
		DiffTree fromTree = null;
		if (previousStructure != null) {
			fromTree = DiffTree.fromModule(previousStructure);
		}
		
		DiffTree toTree = null;
		if (currentStructure != null) {
			toTree = DiffTree.fromModule(currentStructure);			
		}				
		
		// Compare the trees
		StructureComparator comparator = new StructureComparator(diffParams, fromTree, toTree);		
		
		List<StructureDiffRecord> diffResults = new ArrayList<StructureDiffRecord>();
		// If either side is missing, the comparator is built but never run, so additions or
		// removals of the whole module give an empty changes list.
		if (previousStructure != null && currentStructure != null) {
			// Only compare when both structures are present; otherwise there is nothing to report
			comparator.doCompare();
			diffResults = comparator.getComparisonResult();
		}
		
		// Walk over all the comparator changes and convert these into the
		// internal format of the differencer
		for (StructureDiffRecord thisDiff : diffResults) {
			
			ModuleStructureDifference.OneChange thisChange = new ModuleStructureDifference.OneChange();
			thisChange.bindingUri = thisDiff.getBindingUrl();
			thisChange.boundArtifactUri = thisDiff.getBoundArtifact();

			StructureDiffRecord.ChangeType thisType = thisDiff.getChangeType();
			// Change types other than ADD, REMOVE and MOVE leave changeType null, but the change
			// is still added to the list.
			if (thisType == StructureDiffRecord.ChangeType.ADD) {
				thisChange.changeType = ModuleStructureDifference.StructureChangeType.ADDED;
			}
			else if (thisType == StructureDiffRecord.ChangeType.REMOVE) {
				thisChange.changeType = ModuleStructureDifference.StructureChangeType.REMOVED;
			}
			else if (thisType == StructureDiffRecord.ChangeType.MOVE) {
				thisChange.changeType = ModuleStructureDifference.StructureChangeType.MOVED;
			}			
			
			// Record the change in the main diff record for consumption by the generator
			structureDifference.changes.add(thisChange);
			
		}
				
		return structureDifference;
		
	}
	
}
