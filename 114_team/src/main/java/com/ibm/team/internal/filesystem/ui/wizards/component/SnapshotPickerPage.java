/*
 * Wizard page that lists the snapshots of a chosen workspace in a table and records which ones the
 * user selects. setWorkspace and createBody both feed a StreamSnapshotsQuery into the viewer, and
 * whichever runs second actually fills it, since each needs the other's state. Every selection
 * change rebuilds the snapshots list and sets page completeness. The getters then turn that list
 * into wrappers or SnapshotId values for the wizard. Double-clicking advances the wizard when a
 * snapshot is selected.
 */
package com.ibm.team.internal.filesystem.ui.wizards.component;

import com.ibm.team.filesystem.client.internal.snapshot.BaselineSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.ui.queries.StreamSnapshotsQuery;
import com.ibm.team.filesystem.ui.views.TeamViewSorter;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.SnapshotWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.wizards.AdvanceableWizard;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.wizards.BaseWizardPage;
import com.ibm.team.scm.common.IBaselineSetHandle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class SnapshotPickerPage extends BaseWizardPage {

    /**
     * Border, both scroll bars and full-row selection; createBody adds SWT.MULTI or SWT.SINGLE
     * depending on allowMultiSelect.
     */
    private static final int LIST_FLAGS = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION;

    private SimpleTableViewer viewer;
    private AbstractPlaceWrapper workspace;
    private boolean allowMultiSelect;
    /**
     * Snapshots in the current selection, rebuilt by onSelectionChanged; it starts empty so the
     * getters have a list before any selection.
     */
    private List<SnapshotWrapper> snapshots = new ArrayList<SnapshotWrapper>();
    private IOperationRunner runner;

    /**
     * Passed to each new StreamSnapshotsQuery; setToIgnore does not refresh the viewer, so it only
     * counts from the next updateViewerInput call.
     */
    private List<? extends IBaselineSetHandle> toIgnore;

    public SnapshotPickerPage(IOperationRunner runner) {
        this(runner, false);
    }

    public SnapshotPickerPage(IOperationRunner runner, boolean allowMultiSelect) {
        super("fromSnapshot1", Messages.AddComponentsFromSnapshotPage1_title, null); //$NON-NLS-1$
        this.runner = runner;
        this.allowMultiSelect = allowMultiSelect;
        // The page stays incomplete until onSelectionChanged sees at least one snapshot selected.
        setPageComplete(false);
    }

    /**
     * @param workspace in which to pick a snapshot
     */
    public void setWorkspace(AbstractPlaceWrapper workspace) {
        // An equal workspace returns early, so the query is not rebuilt for an unchanged
        // workspace.
        if (NullUtil.equals(this.workspace, workspace)) {
            return;
        }
        this.workspace = workspace;
        updateViewerInput();
    }

    @Override
    protected void createBody(Composite parent) {
        int style = LIST_FLAGS | (allowMultiSelect ? SWT.MULTI : SWT.SINGLE);
        Table table = new Table(parent, style);
        table.setHeaderVisible(false);
        viewer = new SimpleTableViewer(table, null, null);
        new LabelColumn(viewer, Messages.AddComponentsFromSnapshotPage1_snapshotsColumnHeading, -1).setComparator(TeamViewSorter.getSnapComparator());
        viewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                onSelectionChanged((IStructuredSelection) event.getSelection());
            }
        });
        viewer.setDoubleClickHandler(new IRunnableWithSelection() {
            public void run(Object selectedObject, Shell targetShell) {
                // Only checks that the last selection produced at least one snapshot before moving
                // to the next page.
                if (!snapshots.isEmpty()) {
                    AdvanceableWizard.advance(getWizard());
                }
            }
        });
        // Fills the table if setWorkspace ran before the controls existed, then sets completeness
        // for the empty initial selection.
        updateViewerInput();
        onSelectionChanged(StructuredSelection.EMPTY);
        GridLayoutFactory.fillDefaults().generateLayout(parent);
    }

    private void updateViewerInput() {
        // Before createBody the viewer is null, and without a workspace there is nothing to query;
        // createBody calls this again once the viewer exists.
        if (workspace == null || viewer == null) {
            return;
        }
        StreamSnapshotsQuery query = new StreamSnapshotsQuery(workspace.getRepository(), workspace.getWorkspace(), toIgnore, runner);
        viewer.setInput(query);
    }

    private void onSelectionChanged(IStructuredSelection selection) {
        // A new list is assigned instead of clearing the old one, so a list returned earlier by
        // getSnapshots keeps its contents.
        snapshots = new ArrayList<SnapshotWrapper>();
        boolean onlySnapshotsSelected = true;
        // Stops at the first non-snapshot element: a selection of snapshot A, another item, then
        // snapshot B leaves the list as just A and the page incomplete.
        for (Object obj : selection.toList()) {
            if (obj instanceof SnapshotWrapper) {
                snapshots.add((SnapshotWrapper) obj);
            } else {
                onlySnapshotsSelected = false;
                break;
            }
        }
        setPageComplete(!snapshots.isEmpty() && onlySnapshotsSelected);
    }

    public SnapshotId getSnapshotId() {
        // Requires a non-empty selection, since get(0) throws IndexOutOfBoundsException on an
        // empty list; with multi-select only the first snapshot is used.
        SnapshotWrapper snapshot = snapshots.get(0);
        if (snapshot == null) {
            return SnapshotId.createEmptyId(workspace.getRepository());
        }
        return BaselineSetId.create(snapshot.getRepository(), snapshot.getSnapshot());
    }

    /**
     * Converts each selected snapshot, in selection order, into an id bound to that snapshot's own
     * repository.
     */
    public List<SnapshotId> getSnapshotIds() {
        List<SnapshotId> snapshotIds = new ArrayList<SnapshotId>();
        for(SnapshotWrapper snapshot : snapshots) {
            if (snapshot == null) {
                snapshotIds.add(SnapshotId.createEmptyId(workspace.getRepository()));
            }
            else {
                snapshotIds.add(BaselineSetId.create(snapshot.getRepository(), snapshot.getSnapshot()));
            }
        }
        return snapshotIds;
    }

    public SnapshotWrapper getSnapshot() {
        return snapshots.get(0);
    }    

    /**
     * Returns the field's live list, which is replaced rather than changed on each selection
     * change.
     */
    public List<SnapshotWrapper> getSnapshots() {
        return snapshots;
    }
    
    /**
     * Set the snapshots that should be left out of
     * the list of snapshots offered by this page.
     * 
     * @param toIgnore the snapshots to leave out
     */
    public void setToIgnore(List<? extends IBaselineSetHandle> toIgnore) {
        this.toIgnore = toIgnore;
    }
}
