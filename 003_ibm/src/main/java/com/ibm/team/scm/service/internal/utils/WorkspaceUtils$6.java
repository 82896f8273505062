/*
 * Replaces one component's configuration in a workspace with a seed configuration inside an SCM
 * transaction and records the outcome in a shared update report. run overwrites the old
 * configuration and registers the given additions, deletions and updates as its state selection
 * changes. It then rewrites the component entry from the seed. On a working copy of that entry it
 * resets conflicts, refreshes the subcomponent info cache from the seed, unsets current change
 * sets and updates the component state summary. The two boolean arrays are one-element holders
 * read only when run executes, so a caller may still set them after construction.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentDeltaReport;
import com.ibm.team.scm.common.internal.BaselineHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.process.RepositoryRunnable;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

class WorkspaceUtils$6 implements RepositoryRunnable {

	private final ScmTransactionContext rtc;
	private final ConfigurationHandle oldConfig;
	private final ConfigurationHandle seedConfiguration;
	private final WorkspaceUtils.ReplaceOptions options;
	private final ComponentEntry wce;
	private final String seedGN;
	private final IBaselineHandle seedBasis;
	private final SeedInfo seed;
	private final List existingConflicts;
	private final Workspace workspace;
	private final IComponentHandle component;
	private final UpdateReport result;
	private final ComponentStateSummary beforeState;
	private final boolean[] shouldUpdateCurrentPortState;
	private final boolean[] shouldUpdatePendingPortState;
	private final List additions;
	private final List deletions;
	private final List updates;

	WorkspaceUtils$6(ScmTransactionContext rtc, ConfigurationHandle oldConfig, ConfigurationHandle seedConfiguration,
			WorkspaceUtils.ReplaceOptions options, ComponentEntry wce, String seedGN, IBaselineHandle seedBasis, SeedInfo seed,
			List existingConflicts, Workspace workspace, IComponentHandle component, UpdateReport result,
			ComponentStateSummary beforeState, boolean[] shouldUpdateCurrentPortState, boolean[] shouldUpdatePendingPortState, List additions, List deletions,
			List updates) {
		this.rtc = rtc;
		this.oldConfig = oldConfig;
		this.seedConfiguration = seedConfiguration;
		this.options = options;
		this.wce = wce;
		this.seedGN = seedGN;
		this.seedBasis = seedBasis;
		this.seed = seed;
		this.existingConflicts = existingConflicts;
		this.workspace = workspace;
		this.component = component;
		this.result = result;
		this.beforeState = beforeState;
		this.shouldUpdateCurrentPortState = shouldUpdateCurrentPortState;
		this.shouldUpdatePendingPortState = shouldUpdatePendingPortState;
		this.additions = additions;
		this.deletions = deletions;
		this.updates = updates;
	}

	@Override
	public Object run(IProgressMonitor monitor) throws TeamRepositoryException {
		rtc.overwriteConfiguration(oldConfig, seedConfiguration, options.mayFormBasis());
		// The three lists are wrapped without copying.
		rtc.addConfigurationChanges(oldConfig, new WorkspaceUtils$6$1(this, additions, deletions, updates));
		// seedBasis must be a BaselineHandle, or this cast throws ClassCastException.
		WorkspaceUtils.replaceComponentEntry(wce, seedGN, (BaselineHandle)seedBasis, true, seed.getSourceWorkspace(), rtc);
		// A seed without a component state leaves the operation source as it was.
		if (seed.getWorkspaceComponentState() != null) {
		    rtc.setOperationSource(wce, seed.getWorkspaceComponentState());
		}
		// The working copy is taken after the replace, so the conflict and subcomponent changes
		// below land on the replaced entry.
		ComponentEntry wceWC = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.REPLACE_COMPONENT);
		// Conflicts are emptied first and rebuilt only from existingConflicts, so an empty list
		// leaves the entry with none.
		wceWC.getConflicts().clear();
		if (!existingConflicts.isEmpty()) {
		    WorkspaceUtils.adjustConfigurationForConflicts(rtc, wceWC, existingConflicts);
		}
		IVersionableHandle subcomponentFile = SubcomponentUtils.getSubcomponentFileHandle(wceWC.getComponent());
        // Without a subcomponent file the cache is updated with a null selection. Otherwise the
        // file's selection is read from the seed configuration.
        if (subcomponentFile == null) {
            SubcomponentUtils.updateSubcomponentInfoCacheForStateSelection(rtc, wceWC, null);
        } else {
            Map<UUID, StateSelection> selections =
                    rtc.retrieveStateSelections(seedConfiguration, Collections.singletonList(subcomponentFile), null,
                            2);
            // If the seed configuration holds no selection for the file, null is passed on as is.
            StateSelection stateSelection = selections.get(subcomponentFile.getItemId());
            SubcomponentUtils.updateSubcomponentInfoCacheForStateSelection(rtc, wceWC, stateSelection);
        }
		
		WorkspaceUtils.unsetCurrentChangeSets(workspace, component, rtc);

        // Details are left out of the summary unless the options require them. Element 0 of each
        // flag array is read here, at run time.
        ScmServiceInternal
        		.updateComponentStateSummary(result, wceWC, beforeState, false, !options.requireDetails(), true,
                        shouldUpdateCurrentPortState[0], shouldUpdatePendingPortState[0], 0L, HistoricEntry.OperationKind.REPLACE_COMPONENT, rtc);

		// The component delta goes into the same report that run returns.
		result.getComponentDeltas().add(IComponentDeltaReport.FACTORY.create(3, component));
		return result;
	}
}
