package com.ibm.team.enterprise.internal.build.preprocess.analyzer;

import com.ibm.team.build.common.TeamBuildException;
import com.ibm.team.enterprise.build.preprocess.service.IEnterpriseBuildAnalysisReport;
import com.ibm.team.enterprise.internal.build.preprocess.service.nls.Messages;
import com.ibm.team.enterprise.services.common.IBuildableFile;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.IConfigurationUtility;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * This class is used to gather information for a change set type build.
 */
public class ChangeSetAnalyzer extends EnterpriseBuildAnalyzer {

	protected ChangeSetAnalyzer(IEnterpriseBuildAnalysisReport analysisReport) 
	{
		super(analysisReport);		
	}


	@Override
	protected void computePrereqs() throws TeamRepositoryException {
		// No prereqs for change set build
	}
	
	@Override
	public void doComputeBFilesInfo() throws TeamRepositoryException {
		enter("doRunAnalysis");

		// Analysis runs only when there are changed or impacted files; otherwise the method just
		// logs exit and does nothing.
		if (!fReport.getAllChangedFilesUUID().isEmpty() || !fReport.getImpactedFilesUUID().isEmpty()) {
			// Get the additional impacted files and add 
			// those items to this analysis
			Set<UUID> additionalImpactFiles = new HashSet<UUID>(fReport.getImpactedFilesUUID());
			// Impacted files that are also changes are removed so they are not processed twice;
			// for example 5 impacted with 2 changed leaves 3 extra.
			additionalImpactFiles.removeAll(fReport.getAllChangedFilesUUID());

			if (logger.isDebugEnabled()) {
				if (additionalImpactFiles.isEmpty()) {
					logger.debug(NLS.bind("No additional impacted files from the changes being built. Analysis will run on {0} files from changes", fReport.getAllChangedFilesUUID().size()));
				} else {
					logger.debug(NLS.bind("There are {0} files impacted from changes that will be considered in the analysis",additionalImpactFiles.size()));
				}
			}

			try { 
				// From files list in the report, organize them by component
				Map<UUID, List<IVersionable>> organizedVersions = fReport.getAllChangedFilesByComponent();

				// Add additional impacted resources if any
				if (!additionalImpactFiles.isEmpty()) {
					Map<UUID, List<IVersionable>> additionalFilesPerComp = organizeVersionsPerComponent(additionalImpactFiles);
					for (Map.Entry<UUID, List<IVersionable>> additionalFilesPerCompEntry : additionalFilesPerComp.entrySet()) {
						// Extra files are appended to a component's existing list, or the
						// component gets its own entry, so the report's map is modified in place.
						if(organizedVersions.containsKey(additionalFilesPerCompEntry.getKey()) && organizedVersions.get(additionalFilesPerCompEntry.getKey()) != null) {
							List<IVersionable> versionsComp = organizedVersions.get(additionalFilesPerCompEntry.getKey());
							versionsComp.addAll(additionalFilesPerCompEntry.getValue());
						}else {
							organizedVersions.put(additionalFilesPerCompEntry.getKey(), additionalFilesPerCompEntry.getValue());
						}
					}
				}

				IConfigurationUtility configuration = null;
				
				// Gather configuration utility for all components
				// Fetch Components from UUID in one call
				fetchComponentsFromUUID(new ArrayList<UUID>(organizedVersions.keySet()));	
				
				for (Map.Entry<UUID, List<IVersionable>> filesPerComponent : organizedVersions.entrySet()) {

					IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(filesPerComponent.getKey(), null);
					// Configurations are cached per component handle and reused across calls, so
					// one is built only the first time a component is seen.
					configuration = fCachedConfigurationUtilities.get(componentHandle);
					if (configuration == null) {
						configuration = new ConfigurationUtility(componentHandle, getSCMService(), getServerSideVersionedContentService(), fReport.getWorkspace());
						fCachedConfigurationUtilities.put(componentHandle, configuration);
					}
					// Always true here, since a missing configuration was just created.
					if (configuration != null) {
						try {
							// Process files per component
							processFilesForBuildCandidates(configuration, filesPerComponent.getValue(), true);
						}catch (Exception e) {
							// Any failure while processing one component stops the whole analysis,
							// wrapped with the component-processing message.
							throw new TeamRepositoryException(Messages.ChangeSetAnalyzer_1, e);
						}
					}
				}
			} catch (TeamRepositoryException e) {
				// Repository exceptions, including the wrapped one above, are rethrown unchanged;
				// only other exceptions become a build exception, which drops the cause.
				throw e;
			} catch (Exception e) {
				throw new TeamBuildException(
						Messages.BuildableFilesGenerator_ERROR_PROCESSING_SUBSET);
			}
		}
		
		exit("doRunAnalysis");
	}
	
	/**
	 * Processes the Buildable File to see if it is a candidate for building,
	 * and records its work items in the report when it is.
	 * @param bFile the potential candidate
	 * @param config the configuration
	 * @return true if the Buildable File is a candidate for being built.
	 * @throws TeamRepositoryException
	 */
	@Override
	protected boolean processFileToBuild(IBuildableFile bFile, IConfigurationUtility config) throws TeamRepositoryException {
		enter("processFileToBuild - change set analysis");
		
		// Only candidates accepted by the base analysis are considered; the file is added to the
		// report only when work items are recorded for its item id.
		if(super.processFileToBuild(bFile, config)){
			if (fReport.getVersionablesUUIDWorkItem().get(bFile.getVersionable().getItemId()) != null ) {
				// The work item set is copied into a list because addBuildableFile takes a list.
				List<Integer> wisForFile = new ArrayList<Integer>(fReport.getVersionablesUUIDWorkItem().get(bFile.getVersionable().getItemId()));
				fReport.addBuildableFile(bFile, wisForFile);
			}
			// Returns without logging exit on this path, so the exit trace appears only for
			// rejected files.
			return true;
		}
		
		exit("processFileToBuild - change set analysis");
		return false;
	}
}
