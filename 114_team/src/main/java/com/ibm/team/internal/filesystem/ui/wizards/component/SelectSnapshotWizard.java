/*
 * Two-page wizard: first pick a workspace or stream, then pick one or more of its snapshots.
 * getNextPage passes the chosen workspace to the snapshot page each time the user leaves the first
 * page. performFinish copies the picked snapshots into a list that callers read afterwards. Before
 * finish, getSnapshots returns an empty list and getSnapshot returns null.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.common.IBaselineSetHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.PlatformUI;

public class SelectSnapshotWizard extends Wizard {

    private WorkspacePickerPage fromSnapshotPage1;
    private SnapshotPickerPage fromSnapshotPage2;
    private final ITeamRepository repository;
    /**
     * Created with the wizard and passed to the snapshot page.
     */
    private final JobRunner rq = new JobRunner(false);
    private List<SnapshotWrapper> snapshots = new ArrayList<SnapshotWrapper>();
    /**
     * When null, setToIgnore is not called and nothing is excluded.
     */
    private List<? extends IBaselineSetHandle> toIgnore;
    private String snapshotSelectionPageDescription;
    private boolean allowMultiSelect;

    public SelectSnapshotWizard(ITeamRepository repo) {
        // Defaults are no excluded snapshots, the standard page description and single selection.
        this(repo, null, null, false);
    }
    
    public SelectSnapshotWizard(ITeamRepository repo, List<? extends IBaselineSetHandle> toIgnore, String snapshotSelectionPageDescription, boolean allowMultiSelect) {
        repository = repo;
        this.toIgnore = toIgnore;
        this.snapshotSelectionPageDescription = snapshotSelectionPageDescription;
        this.allowMultiSelect = allowMultiSelect;
        setWindowTitle(Messages.SelectSnapshotWizard_WizardTitle);
    }

    public void addPages() {
        fromSnapshotPage1 = new WorkspacePickerPage(repository, null, WORKSPACES_OR_STREAMS.BOTH);
        fromSnapshotPage1.setDescription(Messages.SelectSnapshotWizard_selectWorkspacePageDescription);
        addPage(fromSnapshotPage1);
        
        fromSnapshotPage2 = new SnapshotPickerPage(rq, allowMultiSelect);
        // A null description falls back to the standard snapshot-page text.
        fromSnapshotPage2.setDescription(snapshotSelectionPageDescription != null ? snapshotSelectionPageDescription : Messages.SelectSnapshotWizard_selectSnapshotPageDescription);
        if (toIgnore != null)
            fromSnapshotPage2.setToIgnore(toIgnore);
        addPage(fromSnapshotPage2);

        PlatformUI.getWorkbench().getHelpSystem().setHelp(getShell(), "com.ibm.team.filesystem.ide.ui.wizard_selectsnapshot"); //$NON-NLS-1$
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        if (page == fromSnapshotPage1) {
            // Set again on every Next, so going Back and choosing another workspace updates the
            // snapshot page.
            fromSnapshotPage2.setWorkspace(fromSnapshotPage1.getWorkspace());
            return fromSnapshotPage2;
        }
        return super.getNextPage(page);
    }

    @Override
    public boolean performFinish() {
        // Replaces the list with whatever the snapshot page returns.
        snapshots = fromSnapshotPage2.getSnapshots();
        return true;
    }

    public SnapshotWrapper getSnapshot() {
        // Returns the first snapshot, or null if the list is null or empty.
        return snapshots != null && !snapshots.isEmpty() ? snapshots.get(0) : null;
    }
    
    public List<SnapshotWrapper> getSnapshots() {
        // Returns the field itself, not a copy.
        return snapshots;
    }
}
