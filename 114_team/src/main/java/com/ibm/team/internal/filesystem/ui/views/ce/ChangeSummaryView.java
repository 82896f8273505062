/*
 * Shows a consolidated summary of a list of change sets in a workbench view. The static entry
 * points check the selection size and run a background repository operation. That operation
 * fetches a consolidated changes report, settles on a workspace or baseline context, resolves
 * parent folder paths and converts the report into component, parent-folder and item entries. A UI
 * job then finds or opens a view and calls open(Input), which records the input in a bounded
 * back/forward history, feeds the tree and toggles warning rows in a strip of warnings. Refresh,
 * change context and change log re-run parts of the same pipeline on the current Input and hand
 * results back through UI jobs, comparing against currentInput so results for an input the view no
 * longer shows are dropped.
 */
package com.ibm.team.internal.filesystem.ui.views.ce;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.snapshot.BaselineId;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.ISnapshot;
import com.ibm.team.filesystem.client.internal.snapshot.NamespaceSetId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.WORKSPACES_OR_STREAMS;
import com.ibm.team.filesystem.ui.WorkspaceAndStreamSelectionDialog;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangeSetInput;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.ChangesViewConverter;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.GenerateChangeLogRepositoryOperation;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.StructuralChangesViewInput;
import com.ibm.team.jface.internal.ImagePool;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.ui.internal.parts.PartSiteJobRunner;
import com.ibm.team.repository.rcp.ui.internal.query.PopupLayout;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.scm.client.IWorkspaceManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IConsolidatedChangeInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetInfo;
import com.ibm.team.scm.common.dto.IConsolidatedChangeSetsPathReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IConsolidatedParentPathInfo;
import com.ibm.team.scm.common.dto.IConsolidatedStateInfo;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * A workbench view part; instances are found and reused by showView through VIEW_ID, and several
 * can coexist under secondary ids when all existing ones are pinned.
 */
public class ChangeSummaryView extends ViewPart {

    /**
     * Matched against view reference ids in showView and passed to page.showView to open the
     * primary or a secondary instance.
     */
    public static final String VIEW_ID = "com.ibm.team.filesystem.ce.ChangeSummaryView";
    
    /**
     * Capacity of the history list; removeEarlyHistory drops the oldest entry once an insert
     * pushes the size past this value.
     */
    private static final int HISTORY_SIZE = 10;

    /**
     * Obtained from aggregateChangesTree after its controls are created, and registered as the
     * site's selection provider and context menu host.
     */
    private TreeViewer viewer;
    private AggregateChangesTree aggregateChangesTree;
    /**
     * Check state mirrors the details-pane preference both ways: running the action writes the
     * preference, and the preference listener writes the check state back.
     */
    private Action detailsAction;
    /**
     * Null until the first open; changeContext, refresh and the change log action test for null,
     * while the public getters and the warning links expect an input to have been opened already.
     */
    private Input currentInput;
    /**
     * The most recently queued path recompute; it is dequeued before a new one is queued, so a
     * pending older request does not run after a newer one.
     */
    private Operation changeContextOperation;
    /**
     * Set before the refresh operation is queued and cleared in its finally block, so clicking
     * refresh again while one is pending or running does nothing.
     */
    private AtomicBoolean refreshBoolean = new AtomicBoolean(false); //set to true when a refresh is running and not finished, set to false when a refresh is done
    // This reference will be initialized to the latest snapshot of the latest calculate paths operation.
    private AtomicReference<SnapshotId> atomicSnapshot = new AtomicReference<SnapshotId>();
    /**
     * Index 0 is the newest input; back moves to a higher index, forward to a lower one, and
     * entries are compared with Input.equals.
     */
    private List<Input> history = new ArrayList<Input>(HISTORY_SIZE);
    private Action backAction;
    private Action forwardAction;
    /**
     * Flipped only by the pin toolbar action; showView skips pinned views when looking for an
     * existing view to reuse.
     */
    private boolean pinned = false;
       
    private Composite parent;
    private Composite toasterComposite;
    private PopupLayout popupLayout;
    private Composite pagingWarningComposite;
    private Composite inaccessibleItemsComposite;
    private Label inaccessibleItemsLabel;
    private Composite inaccessibleComponentsComposite;
    private Label inaccessibleComponentsLabel;
    private Composite unresolvedPathsWarningComposite;
    /**
     * Created in createToaster and shared by all four warning rows; disposed in dispose because
     * the view owns it.
     */
    private Image warningImage;
    /**
     * Supplies the background color for the warning strip; owned by the view and disposed in
     * dispose.
     */
    private FormColors formColors;
    /**
     * Site-bound runner shared by refresh, change context, change log and the tree; the static
     * open path uses its own JobRunner because no view may exist yet.
     */
    private IOperationRunner runner;

	/**
	 * The preference value may arrive as a Boolean or as a String such as "true", so both forms
	 * are turned into the check state; other value types and other properties are ignored.
	 */
	private IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			if ("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE".equals(event.getProperty())) {
				Object newValue = event.getNewValue();
				if (newValue instanceof Boolean) {
					detailsAction.setChecked(((Boolean)newValue));
				} else if (newValue instanceof String) {
					detailsAction.setChecked(Boolean.parseBoolean((String)newValue));
				}
			}
		}
	};
    
    @Override
    public void createPartControl(Composite parent) {
    	this.parent = parent;
    	popupLayout = new PopupLayout();
        parent.setLayout(popupLayout);

        runner = new PartSiteJobRunner(getSite(), false);
        aggregateChangesTree = new AggregateChangesTree(getSite().getPage(), runner);
        popupLayout.setMainControl(aggregateChangesTree.createControls(parent));
        viewer = aggregateChangesTree.getTreeViewer();
        
        createToaster(parent);      
        
        getSite().setSelectionProvider(viewer);
        createContextMenu();
        createToolBarActions();
        createMenuActions();
        // Registered here and removed in dispose so the preference store does not call into a
        // disposed view.
        UiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propertyChangeListener);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.view_changesummary");
    }

    @Override
    public void dispose() {
    	UiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propertyChangeListener);
        if (warningImage != null) {
            warningImage.dispose();
            warningImage = null;
        }
        if (formColors != null) {
            formColors.dispose();
            formColors = null;
        }
        super.dispose();
    }
    
    /**
     * Builds the warning strip hidden, with a separator on top and four rows below it; each row's
     * visibility and layout exclusion are later set by the show methods when an input is opened.
     */
    private void createToaster(Composite parent) {
        formColors = new FormColors(parent.getDisplay());
        warningImage = ImagePool.WARN_ICON.createImage();
        toasterComposite = new Composite(parent, SWT.MULTI);
        toasterComposite.setVisible(false);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        toasterComposite.setLayout(layout);
        Label separator = new Label(toasterComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
        separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));        
        
        createPagingWarning();
        createInaccessibleItemsWarning();
        createInaccessibleComponentsWarning();
        createUnresolvedPathsWarning();
        
        // Runs last because setBackground walks the children that exist at this point; rows added
        // afterward would keep the default background.
        setToasterBackground();
    }
     
    private void setToasterBackground() {
        Color background = formColors.getBackground();
        toasterComposite.setBackground(background);
        setBackground(toasterComposite.getChildren(), background);
    }
    
    /**
     * Recurses into composites before coloring them, so every nested label and link gets the same
     * background as the strip.
     */
    private void setBackground(Control[] controls, Color background) {
        for (Control control : controls) {
            if (control instanceof Composite) {
                setBackground(((Composite)control).getChildren(), background);
            }
            control.setBackground(background);
        }
    }
    
    /**
     * Two columns, icon and text, with no margins except bottom spacing taken from the platform's
     * layout constants, so stacked rows keep a uniform gap.
     */
    private GridLayout createToasterItemLayout() {
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = LayoutConstants.getSpacing().y;
        return layout;
    }
    
    /**
     * Row shown when any component report has a further page; its link opens the full change
     * explorer for the same snapshot and change sets.
     */
    private void createPagingWarning() {
        pagingWarningComposite = new Composite(toasterComposite, SWT.NONE);
        pagingWarningComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        pagingWarningComposite.setLayout(createToasterItemLayout());
        
        Label warningLabel = new Label(pagingWarningComposite, SWT.HORIZONTAL);
        warningLabel.setImage(warningImage);
        GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        data.horizontalIndent = 5;
        warningLabel.setLayoutData(data);
        
        Link hyperlink = new Link(pagingWarningComposite, SWT.NONE);
        hyperlink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        hyperlink.setText(Messages.ChangeSummaryView_pagingWarningText);
        hyperlink.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event event) {
               // Reads currentInput when clicked, so it always targets the input shown now; the
               // row is only visible after open has set an input.
               ChangesViewConverter.openChangeExplorer(getSite().getPage(), new ChangeSetInput(currentInput.snapshotId, currentInput.changeSetHandles));
           }
        });
    }
    
    /**
     * The label text is left empty here; showInaccessibleItemsWarning fills it with the singular
     * or plural message for the current count.
     */
    private void createInaccessibleItemsWarning() {
        inaccessibleItemsComposite = new Composite(toasterComposite, SWT.NONE);
        inaccessibleItemsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        inaccessibleItemsComposite.setLayout(createToasterItemLayout());
        
        Label warningLabel = new Label(inaccessibleItemsComposite, SWT.HORIZONTAL);
        warningLabel.setImage(warningImage);
        GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        data.horizontalIndent = 5;
        warningLabel.setLayoutData(data);
        
        inaccessibleItemsLabel = new Label(inaccessibleItemsComposite, SWT.LEAD | SWT.WRAP);
        inaccessibleItemsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
    }

    /**
     * Same layout as the items row; showInaccessibleComponentsWarning sets its text from the
     * report's inaccessible component count.
     */
    private void createInaccessibleComponentsWarning() {
        inaccessibleComponentsComposite = new Composite(toasterComposite, SWT.NONE);
        inaccessibleComponentsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        inaccessibleComponentsComposite.setLayout(createToasterItemLayout());
        
        Label warningLabel = new Label(inaccessibleComponentsComposite, SWT.HORIZONTAL);
        warningLabel.setImage(warningImage);
        GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        data.horizontalIndent = 5;
        warningLabel.setLayoutData(data);
        
        inaccessibleComponentsLabel = new Label(inaccessibleComponentsComposite, SWT.LEAD | SWT.WRAP);
        inaccessibleComponentsLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
    }
    
    /**
     * Row shown when some parent folder path is not in the current context; its link starts the
     * same stream chooser as the toolbar action.
     */
    private void createUnresolvedPathsWarning() {
        unresolvedPathsWarningComposite = new Composite(toasterComposite, SWT.NONE);
        unresolvedPathsWarningComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        unresolvedPathsWarningComposite.setLayout(createToasterItemLayout());
        
        Label warningLabel = new Label(unresolvedPathsWarningComposite, SWT.HORIZONTAL);
        warningLabel.setImage(warningImage);
        GridData data = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        data.horizontalIndent = 5;
        warningLabel.setLayoutData(data);
        
        Link hyperlink = new Link(unresolvedPathsWarningComposite, SWT.NONE);
        hyperlink.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        hyperlink.setText(Messages.ChangeSummaryView_unableToResolveLinkText);
        hyperlink.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event event) {
        	   changeContext();
           }
        });
    }

	/**
	 * Lets the user pick a stream in the current input's repository; a chosen stream becomes a
	 * WorkspaceId and paths are recomputed against it, while cancelling the dialog (null wrapper)
	 * leaves everything unchanged.
	 */
	private void changeContext() {
		if (currentInput != null) {
		    // Captured so the queued recompute can tell whether the view has moved on to another
		    // input before it applies results.
		    final Input input = currentInput;
		    ITeamRepository repository = input.snapshotId.getRepository();
		    IContextHandle context = null; // don't know of a way to resolve the data we have to give a correct context wrapper
            AbstractPlaceWrapper wrapper = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(getSite().getShell(), repository,
                    null, context, WORKSPACES_OR_STREAMS.STREAMS, true, null, null);
		    if (wrapper != null) {
		        recomputePaths(input, WorkspaceId.create(repository, wrapper.getWorkspace()));
		    }
		}
	}
    
    /**
     * Recomputes context, parent paths, namespaces, model and label for an existing Input and
     * writes them into that same object, so history entries that hold it see the new data; the
     * view is reopened on the UI thread only if the input is still current.
     */
    private void recomputePaths(final Input input, SnapshotId snapshotId) {
        if (changeContextOperation != null) {
            // Drops a still-pending recompute so quick successive choices do not queue several
            // server round trips.
            runner.dequeue(changeContextOperation);
        }
        
        changeContextOperation = new RepositoryOperation(input.snapshotId.getRepository()) {

            private SnapshotId getSnapshot() {
                return atomicSnapshot.get();
            }
            
            // Cancels the operation by throwing OperationCanceledException when another input was
            // opened since the request was made.
            private void checkInput() {
                if (input != currentInput) {
                    throw new OperationCanceledException();
                }
            }
            
            @Override
            public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {  
                checkInput();
                SnapshotId currentSnapshot = getSnapshot();
                // Ten ticks split as one for loading the snapshot, eight for path calculation and
                // one for namespaces.
                SubMonitor subMonitor = SubMonitor.convert(monitor, 10);
                ISnapshot snapshot = currentSnapshot.getSnapshot(subMonitor.newChild(1));
                IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(currentSnapshot.getRepository());
                Collection<IConsolidatedChangesComponentReport> reports = input.report.getReports();
                // Only workspace-style snapshots give a handle here; any other snapshot leaves the
                // context null, so path calculation is skipped and parents come out unresolved.
                IWorkspaceHandle workspace = getWorkspace(currentSnapshot);
                List<IConsolidatedChangeSetsPathReport> pathReports = null;
                if (workspace != null) {
                    pathReports = calculateParentPaths(workspaceManager, workspace, reports, subMonitor.newChild(8));
                    // A null result means path calculation hit a permission error; the context is
                    // cleared so the label falls back to the unknown-context wording.
                    if (pathReports == null) {
                        workspace = null;
                    }
                }
                // Checked again after the slow server calls and before any field of the input is
                // changed.
                checkInput();
                input.componentNamespaces = createComponentNamespaces(snapshot, reports, subMonitor.newChild(1));
                input.snapshotId = currentSnapshot;
                input.context = workspace;
                input.output = parse(reports, pathReports);
                // The snapshot name is used only when a context survived; a null name selects the
                // unknown-context messages in computeContentDescription.
                input.label = computeContentDescription(input.changeSetHandles.size(), input.context == null ? null : snapshot.getName());
                
                // Equality depends on snapshot and change sets, so after the snapshot changed this
                // input may now equal another history entry; those other objects are removed so
                // history holds one copy, and i-- compensates for the shift after each removal.
                for (int i = 0; i < history.size(); i++) {
                    Input storedInput = history.get(i);
                    if (storedInput.equals(input) && storedInput != input) {
                        history.remove(i);
                        i--;
                    }
                }                    
                
                // Widgets may only be touched on the display thread, so opening happens in a
                // WorkbenchJob scheduled from this background operation.
                WorkbenchJob job = new WorkbenchJob(PlatformUI.getWorkbench().getDisplay(), 
                        Messages.ChangeSummaryView_pathCalculationOperationTitle) {

                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        if (input == currentInput) {
                            // Only open if the current input hasn't changed.
                            open(input);
                        }
                        return Status.OK_STATUS;
                    }
                    
                };
                job.schedule();
            }};
        
        // Set before enqueueing so the operation, which reads it when it runs, uses this chosen
        // snapshot.
        atomicSnapshot.set(snapshotId);
        runner.enqueue(Messages.ChangeSummaryView_pathCalculationOperationTitle, changeContextOperation);
    }

    /**
     * Takes the first component report that has a next-page descriptor; any such descriptor means
     * the report was cut at the page size, and the row is shown.
     */
    private void showPagingWarning(Collection<IConsolidatedChangesComponentReport> reports) {
    	IPagedFetchDescriptor descriptor = null;
        for (IConsolidatedChangesComponentReport report : reports) {
        	descriptor = report.getNextPageDescriptor();
        	if (descriptor != null) {
        		break;
        	}
        }
        boolean show = (descriptor != null);
        GridData data = (GridData)pagingWarningComposite.getLayoutData();
        // Exclusion keeps the hidden row from taking space in the grid layout, while setVisible
        // hides it; both are needed.
        data.exclude = !show;
        pagingWarningComposite.setVisible(show);
        // The strip is shown when at least one row is visible; each show method recomputes this,
        // so the last one called in open leaves the correct state.
        toasterComposite.setVisible(pagingWarningComposite.getVisible() || inaccessibleItemsComposite.getVisible() ||
                inaccessibleComponentsComposite.getVisible() || unresolvedPathsWarningComposite.getVisible());
    }
    
    private void showInaccessibleItemsWarning(boolean visible) {
        GridData data = (GridData)inaccessibleItemsComposite.getLayoutData();
        data.exclude = !visible;
        inaccessibleItemsComposite.setVisible(visible);
    }
    
    /**
     * Zero hides the row, one uses the singular text and anything larger binds the count into the
     * plural text, e.g. 5 becomes "5" in the message.
     */
    private void showInaccessibleItemsWarning(long inaccessibleCount) {
        if (inaccessibleCount == 0) {
            // nothing
            showInaccessibleItemsWarning(false);
        } else if (inaccessibleCount == 1) {
            // singular
            showInaccessibleItemsWarning(true);
            inaccessibleItemsLabel.setText(Messages.ChangeSummaryView_inaccessibleItemsWarningTextSingular);
        } else {
            // plural
            showInaccessibleItemsWarning(true);
            inaccessibleItemsLabel.setText(NLS.bind(Messages.ChangeSummaryView_inaccessibleItemsWarningTextPlural, 
            		Long.toString(inaccessibleCount)));
        }
        toasterComposite.setVisible(pagingWarningComposite.getVisible() || inaccessibleItemsComposite.getVisible() ||
                inaccessibleComponentsComposite.getVisible() || unresolvedPathsWarningComposite.getVisible());        
    }
    
    private void showInaccessibleComponentsWarning(boolean visible) {
        GridData data = (GridData)inaccessibleComponentsComposite.getLayoutData();
        data.exclude = !visible;
        inaccessibleComponentsComposite.setVisible(visible);
    }
    
    /**
     * Same three cases as for items, with the int count turned into text through Long.toString.
     */
    private void showInaccessibleComponentsWarning(int inaccessibleCount) {
        if (inaccessibleCount == 0) {
            // nothing
            showInaccessibleComponentsWarning(false);
        } else if (inaccessibleCount == 1) {
            // singular
            showInaccessibleComponentsWarning(true);
            inaccessibleComponentsLabel.setText(Messages.ChangeSummaryView_inaccessibleComponentsWarningTextSingular);
        } else {
            // plural
            showInaccessibleComponentsWarning(true);
            inaccessibleComponentsLabel.setText(NLS.bind(Messages.ChangeSummaryView_inaccessibleComponentsWarningTextPlural, 
            		Long.toString(inaccessibleCount)));
        }
        toasterComposite.setVisible(pagingWarningComposite.getVisible() || inaccessibleItemsComposite.getVisible() ||
                inaccessibleComponentsComposite.getVisible() || unresolvedPathsWarningComposite.getVisible());        
    }
    
    /**
     * Unlike the count-based rows this one only toggles visibility; its link text is fixed at
     * creation.
     */
    private void showUnresolvedPathsWarning(boolean show) {
        GridData data = (GridData)unresolvedPathsWarningComposite.getLayoutData();
        data.exclude = !show;
        unresolvedPathsWarningComposite.setVisible(show);
        toasterComposite.setVisible(pagingWarningComposite.getVisible() || inaccessibleItemsComposite.getVisible() ||
                inaccessibleComponentsComposite.getVisible() || unresolvedPathsWarningComposite.getVisible());
    }
    
    /**
     * The "additions" separator is the standard slot for contributions, and registering the
     * manager with the site lets other plug-ins add items for the viewer's selection.
     */
    private void createContextMenu() {
        MenuManager menuMgr = new MenuManager();
        menuMgr.add(new Separator("additions")); //$NON-NLS-1$
        viewer.getControl().setMenu(menuMgr.createContextMenu(viewer.getControl()));
        getViewSite().registerContextMenu(menuMgr, viewer);
    }

    /**
     * Buttons appear in the order added: refresh, context, collapse, expand, back, forward and
     * pin, with separators between groups.
     */
    private void createToolBarActions() {
        Action refreshAction = new Action(null, ImagePool.REFRESH) {
            @Override
            public void run() {
                refresh();
            }

        };
        refreshAction.setToolTipText(Messages.ChangeSummaryView_refresh);
        getViewSite().getActionBars().getToolBarManager().add(refreshAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator());
        
        Action selectContextAction = new Action(null, com.ibm.team.internal.filesystem.ui.ImagePool.SUMMARY_CHANGE_CONTEXT) {
            @Override
            public void run() {
                changeContext();
            }
        };
        selectContextAction.setToolTipText(Messages.ChangeSummaryView_selectContextAction);
        getViewSite().getActionBars().getToolBarManager().add(selectContextAction);
        
        Action collapseAllAction = new Action(null, PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_COLLAPSEALL)) {
            @Override
            public void run() {
                viewer.collapseAll();
            }
        };
        collapseAllAction.setToolTipText(Messages.ChangeSummaryView_collapseAll);
        getViewSite().getActionBars().getToolBarManager().add(collapseAllAction);
        
        Action expandAllAction = new Action(null, ImagePool.EXPAND_ALL) {
            @Override
            public void run() {
                viewer.expandAll();
            }
        };
        expandAllAction.setToolTipText(Messages.ChangeSummaryView_expandAll);
        getViewSite().getActionBars().getToolBarManager().add(expandAllAction);
        
        getViewSite().getActionBars().getToolBarManager().add(new Separator());
        
        // Back goes to the next older entry at the following index; the action is enabled only
        // when updateHistoryActionsEnablement finds such an entry.
        backAction = new Action(null, com.ibm.team.repository.rcp.ui.internal.ImagePool.BACK) {
            @Override
            public void run() {
                open(history.get(history.indexOf(currentInput) + 1));
            }
        };
        // The drop-down menu is created once and emptied on each request, then filled with all
        // older entries, nearest first.
        backAction.setMenuCreator(new IMenuCreator() {
            private Menu menu;
            // Returns null for the submenu variant, so the history list is offered only as the
            // toolbar drop-down.
            public Menu getMenu(Menu parent) {
                return null;
            }

            public Menu getMenu(Control parent) {
                if (menu == null) {
                    menu = new Menu(parent);
                }
                for (MenuItem item : menu.getItems()) {
                    item.dispose();
                }
                int index = history.indexOf(currentInput);
                for (int i = index + 1; i < history.size(); i++) {
                    createNavigationMenuItem(menu, history.get(i));
                }
                return menu;
            }

            public void dispose() {
                if (menu != null) {
                    menu.dispose();
                    menu = null;
                }
            }
            
        });
        backAction.setToolTipText(Messages.ChangeSummaryView_back);
        backAction.setEnabled(false);
        
        // Forward goes to the next newer entry at the preceding index, which exists only when the
        // current input is not at index 0.
        forwardAction = new Action(null, com.ibm.team.repository.rcp.ui.internal.ImagePool.FORWARD) {
            @Override
            public void run() {
                open(history.get(history.indexOf(currentInput) - 1));
            }
        };
        forwardAction.setMenuCreator(new IMenuCreator() {
            private Menu menu;
            public Menu getMenu(Menu parent) {
                return null;
            }

            public Menu getMenu(Control parent) {
                if (menu == null) {
                    menu = new Menu(parent);
                }
                for (MenuItem item : menu.getItems()) {
                    item.dispose();
                }
                int index = history.indexOf(currentInput);
                // Walks toward index 0, so the nearest newer entry comes first and the newest
                // entry last.
                for (int i = index - 1; i >= 0; i--) {
                    createNavigationMenuItem(menu, history.get(i));
                }
                return menu;
            }

            public void dispose() {
                if (menu != null) {
                    menu.dispose();
                    menu = null;
                }
            }
            
        });
        forwardAction.setToolTipText(Messages.ChangeSummaryView_forward);
        forwardAction.setEnabled(false);
        getViewSite().getActionBars().getToolBarManager().add(backAction);
        getViewSite().getActionBars().getToolBarManager().add(forwardAction);
        
        // The pin action only flips the flag; showView consults it through isPinned when choosing
        // a view for new input.
        Action pinAction = new Action(null, IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                pinned = !pinned;
            }
        };
        pinAction.setImageDescriptor(com.ibm.team.repository.rcp.ui.internal.ImagePool.PIN_VIEW);
        pinAction.setToolTipText(com.ibm.team.repository.rcp.ui.internal.Messages.AbstractViewWithInput_3);
        getViewSite().getActionBars().getToolBarManager().add(pinAction);
    }
    
    private void createMenuActions() {
    	Action changeLogAction = new Action(Messages.StructuralChangesView_saveChangeLog, com.ibm.team.internal.filesystem.ui.ImagePool.CREATE_CHANGELOG) {
    		public void run() {
    	        if (currentInput != null) {
    	            // The operation reads currentInput when it runs, builds a ChangeSetInput over
    	            // the same snapshot and change sets, computes a sync report off the UI thread
    	            // and passes both to createChangeLog.
    	            runner.enqueue(Messages.StructuralChangesView_computingInputJobName, new RepositoryOperation(currentInput.snapshotId.getRepository()) {
						@Override
						public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
	                        StructuralChangesViewInput input = new ChangeSetInput(currentInput.snapshotId, currentInput.changeSetHandles);
	                        SnapshotSyncReport syncReport = input.computeSyncReport(true, null);
	                        createChangeLog(input, syncReport);
	                    }
					});
    	            
    	        }
    		}
    	};

    	// Writing the preference triggers propertyChangeListener, which sets the same check state
    	// back on this action.
    	detailsAction = new Action(Messages.ChangeSummaryView_showDetailsPaneAction, IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
            	UiPlugin.getDefault().getPreferenceStore().setValue("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE", detailsAction.isChecked());
            }
        };
        // Initial state taken from the stored preference, so the menu reflects it before any
        // change event arrives.
        detailsAction.setChecked(UiPlugin.getDefault().getPreferenceStore().getBoolean("PREF_CHANGE_SUMMARY_SHOW_DETAILS_PANE"));
    	
    	getViewSite().getActionBars().getMenuManager().add(changeLogAction);
    	getViewSite().getActionBars().getMenuManager().add(detailsAction);
    }
    
    /**
     * Called from a background operation; the prompt runs later on the UI thread, does nothing if
     * the view was disposed meanwhile, and queues the save operation only when the user confirms
     * it.
     */
    private void createChangeLog(StructuralChangesViewInput input, SnapshotSyncReport syncReport) {
        final Shell shell = getSite().getShell();
        // Built here with outgoing flow and the current snapshot; it is not run until the prompt
        // is accepted.
        final GenerateChangeLogRepositoryOperation operation = new GenerateChangeLogRepositoryOperation(input, currentInput.snapshotId, syncReport, FlowType.Outgoing, shell);
        shell.getDisplay().asyncExec(new Runnable() { public void run() {
        	if (parent.isDisposed()) return;
            if (operation.prompt()) {
            	runner.enqueue(Messages.CopyChangeLogDialog_SAVE_CHANGELOG_JOB_NAME, operation);
            }
        }});
    }
    
    /**
     * Shows the input's label; selecting it opens that input, and because it is already in history
     * removeEarlyHistory leaves the list unchanged.
     */
    private void createNavigationMenuItem(Menu menu, final Input input) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(input.label);
        item.addListener(SWT.Selection, new Listener() {
           public void handleEvent(Event event) {
               open(input);
           }
        });
    }
    
    /**
     * Re-consolidates the current change sets against the current snapshot with page size 2048 and
     * copies every result field into the existing Input, keeping its identity in history;
     * reopening is not forced, so it only shows if the view still holds an equal input.
     */
    private void refresh() {
        if (currentInput != null && (!refreshBoolean.get())) {
        	refreshBoolean.set(true);
            // Captured so the operation updates the input that was current when refresh was
            // clicked, even if another input is opened while it runs.
            final Input inputToRefresh = currentInput;
            Operation refreshOperation = new RepositoryOperation(currentInput.snapshotId.getRepository()) {
    			@Override
				public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
    	           	try {
    	                // The returned snapshotId can differ from the old one when no workspace
    	                // context existed and a default context was chosen during consolidation.
    	                Input input = consolidateChanges(inputToRefresh.snapshotId.getRepository(), inputToRefresh.snapshotId, inputToRefresh.changeSetHandles, monitor, 2048);
    	                inputToRefresh.snapshotId = input.snapshotId;
    	                inputToRefresh.context = input.context;
    		            inputToRefresh.changeSetHandles = input.changeSetHandles;
    		            inputToRefresh.report = input.report;
    		            inputToRefresh.output = input.output;
    		            inputToRefresh.componentNamespaces = input.componentNamespaces;
    		            inputToRefresh.inaccessibleItems = input.inaccessibleItems;
    		            inputToRefresh.label = input.label; 		            
    	             	// Passing this view makes showView prefer it over other instances.
    	             	openView(ChangeSummaryView.this, inputToRefresh, false);
    	           	} finally {
    	           		// In a finally block so a failed or cancelled refresh does not leave the
    	           		// guard set and block later refreshes.
    	           		refreshBoolean.set(false);
    	           	}
    			}
            };
            runner.enqueue(Messages.ChangeSummaryView_aggregateOperationTitle, refreshOperation);
        }
    }
    
    /**
     * Delegates to the tree, which holds the viewer and its content.
     */
    public void openSelection(IStructuredSelection selection) {
    	aggregateChangesTree.openSelection(selection);
    }
    
	/**
	 * Builds a new ChangeSetInput on each call from the current snapshot and change sets; an input
	 * must already be open.
	 */
	public StructuralChangesViewInput getStructuralChangesInput() {
		return new ChangeSetInput(currentInput.snapshotId, currentInput.changeSetHandles);
	}
    
    Input getInput() {
        return currentInput;
    }
    
	/**
	 * Finds the first component report whose changed items, parent folders or own component id
	 * contain the given id and returns that component's namespace from the map built during
	 * consolidation; returns null when no report matches.
	 */
	public ItemNamespace getItemNamespace(UUID itemId) {
		for (IConsolidatedChangesComponentReport componentReport : currentInput.report.getReports()) {
			UUID componentId = componentReport.getComponentId();
			if (componentReport.getChangesReport(itemId) != null || componentReport.getParentFolderIds().contains(itemId) || componentId.equals(itemId)) {
				return currentInput.componentNamespaces.get(componentId);
			}
		}
		return null;
	}
    
    public IContextHandle getContext() {
    	return currentInput.context;
    }
    
    public SnapshotId getSnapshotId() {
    	return currentInput.snapshotId;
    }
    
    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }
    
    /**
     * History is updated before enablement because the back/forward states depend on the new
     * position; the tree is filled before the warnings, and the final layout reflows the strip
     * after row exclusion flags changed.
     */
    public void open(Input input) {
        removeEarlyHistory(input);
        currentInput = input;
        updateHistoryActionsEnablement();
        setContentDescription(currentInput.label);
        setInput();
        
        showPagingWarning(currentInput.report.getReports());
        showInaccessibleItemsWarning(currentInput.inaccessibleItems);
        showInaccessibleComponentsWarning(currentInput.report.getInaccessibleComponentCount());
        findUnresolvedPaths();

        // Both flags force layout of the whole subtree, so rows whose exclude flag flipped are
        // laid out again.
        parent.layout(true, true);
    }
    
    /**
     * Opening new input while the user has gone back drops all newer entries, like a browser.
     * Example: history [C,B,A] with B current at index 1 removes C to give [B,A], then D is
     * inserted as [D,B,A]; an eleventh entry removes the oldest at index 10.
     */
    private void removeEarlyHistory(Input input) {
        // If the history already contains the input, it must be at the correct location
        // (since we enforce this on every open).
        if (history.contains(input)) {
            return;
        }
        // Index is -1 when nothing is current or the current input is not in history, and 0 when
        // it is already newest; in both cases nothing is removed.
        int index = history.indexOf(currentInput);
        if (index > 0) {
            for (int i = index - 1; i >= 0; i--) history.remove(i);
        }
        
        history.add(0, input);
        if (history.size() > HISTORY_SIZE) {
            history.remove(HISTORY_SIZE);
        }
    }

    /**
     * With at least two entries, index 0 (newest) enables only back, the last index only forward
     * and any middle index both; a single entry or an empty history disables both.
     */
    private void updateHistoryActionsEnablement() {
        if (history.size() >= 2) {
            int index = history.indexOf(currentInput);
            if (index == 0) {
                backAction.setEnabled(true);
                forwardAction.setEnabled(false);
            } else if (index == history.size() - 1) {
                backAction.setEnabled(false);
                forwardAction.setEnabled(true);
            } else {
                backAction.setEnabled(true);
                forwardAction.setEnabled(true);
            }
        } else {
            backAction.setEnabled(false);
            forwardAction.setEnabled(false);
        }
    }
    
    /**
     * Expanded elements are read before new content is shown and applied afterward, so nodes equal
     * to old ones stay expanded across refreshes.
     */
    private void setInput() {
        Object[] expandedElements = viewer.getExpandedElements();
        aggregateChangesTree.setSnapshot(currentInput.snapshotId);
        aggregateChangesTree.show(currentInput.output, currentInput.report.getInaccessibleComponentCount());
        viewer.setExpandedElements(expandedElements);
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        // clear selection so that the details are reset.
        
        // TODO we should somehow only do this if the selection was originally empty
        aggregateChangesTree.getTreeViewer().setSelection(StructuredSelection.EMPTY);
        // now reset selection in case we were maintaining the same focus from same to same
        aggregateChangesTree.getTreeViewer().setSelection(selection);
    }
    
    /**
     * Returns at the first parent entry whose path is not in the context and shows the row;
     * otherwise the row is hidden, including when there are no entries.
     */
    private void findUnresolvedPaths() {
        List<CombinedChangeSetsComponentEntry> components = currentInput.output;
        for (CombinedChangeSetsComponentEntry component : components) {
            for (CombinedChangeSetsParentEntry parent : component.getParentEntries()) {
                if (!parent.isPathInContext()) {
                    showUnresolvedPathsWarning(true);
                    return;
                }
            }
        }
        
        showUnresolvedPathsWarning(false);
    }

    /**
     * Public entry with the default page size and no source view, so showView picks or creates a
     * view.
     */
    public static void open(SnapshotId snapshotId, List<? extends IChangeSetHandle> changeSets) {
        open(null, snapshotId, changeSets);
    }
    
    private static void open(ChangeSummaryView view, SnapshotId snapshotId, List<? extends IChangeSetHandle> changeSets) {
        open(view, snapshotId, changeSets, 2048);
    }
    
    /**
     * Same as the default entry but with a caller-chosen page size for the consolidated fetch.
     */
    public static void open(SnapshotId snapshotId, List<? extends IChangeSetHandle> changeSets, int pageSize) {
    	schedule(null, snapshotId.getRepository(), snapshotId, changeSets, pageSize);
    }

    private static void open(ChangeSummaryView view, SnapshotId snapshotId, List<? extends IChangeSetHandle> changeSets, int pageSize) {
        schedule(view, snapshotId.getRepository(), snapshotId, changeSets, pageSize);
    }
    
    /**
     * Rejects more than 2048 change sets before any server call and shows the error on the display
     * thread because callers may not be on it; exactly 2048 passes. Otherwise a new JobRunner runs
     * consolidation and forces the chosen view to open the result.
     */
    private static void schedule(final ChangeSummaryView view, final ITeamRepository repo, final SnapshotId snapshotId, 
    		final List<? extends IChangeSetHandle> changeSets, final int pageSize) {
    	final int selectionSize = changeSets.size();
        if (selectionSize > 2048) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    showFetchSizeExceededWarning(selectionSize);
                }
            });
            return;
        }
        
        // A fresh runner is used because a static caller may have no view and therefore no
        // site-bound runner.
        JobRunner runner = new JobRunner(true);
        runner.enqueue(Messages.ChangeSummaryView_aggregateOperationTitle, new RepositoryOperation(repo) {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
	            Input input = consolidateChanges(repo, snapshotId, changeSets, monitor, pageSize);
	        	// force is true, so the found or created view always switches to this new input.
	        	openView(view, input, true);
			}
        });
    }
    
    /**
     * Binds the requested count and the limit 2048 into the error message and shows it on the
     * active shell.
     */
    private static void showFetchSizeExceededWarning(int selectionSize) {
        Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
        MessageDialog.openError(shell, 
                Messages.ChangeSummaryView_fetchSizeExceededErrorDialogTitle, 
                NLS.bind(Messages.ChangeSummaryView_fetchSizeExceededErrorDialogMessage, 
                        new Object[]{selectionSize, Integer.toString(2048)}));
    }
    
    /**
     * This is a core method of the CE.  It consolidates the change sets and collects all the
     * necessary data to be displayed in the CE.
     * This can be blocking
     */
    public static Input consolidateChanges(ITeamRepository repo, SnapshotId snapshotId, List<? extends IChangeSetHandle> changeSets, 
            IProgressMonitor monitor, int pageSize) throws TeamRepositoryException
    {
        // Nineteen ticks: one for the snapshot, eight for the consolidated report, one for
        // reloading the snapshot when a default context is chosen, eight for parent paths and one
        // for namespaces.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 19);
        ISnapshot snapshot = snapshotId.getSnapshot(subMonitor.newChild(1));
        // The workspace manager takes an array, so the list is copied; the Input keeps the
        // original list.
        IChangeSetHandle[] changeSetHandles = changeSets.toArray(new IChangeSetHandle[changeSets.size()]);
        IWorkspaceManager workspaceManager = SCMPlatform.getWorkspaceManager(repo);
        // maxEntries(pageSize) limits the report; components cut short carry a next-page
        // descriptor that showPagingWarning looks for.
        IConsolidatedChangesReport report = workspaceManager.getConsolidatedChanges(changeSetHandles, 
        		IPagedFetchDescriptor.FACTORY.maxEntries(pageSize), subMonitor.newChild(8));
        
        Collection<IConsolidatedChangesComponentReport> reports = report.getReports();

        // Only a workspace snapshot, or a set with exactly one workspace namespace, gives a
        // context directly; otherwise a default context is looked up from the components involved.
        IContextHandle context = getWorkspace(snapshotId);
        
        if (context == null) {
        	// Builds component handles from the component ids in the report, skipping null
        	// reports, so a default context can be chosen for them.
        	List<IComponentHandle> components = new ArrayList<IComponentHandle>(reports.size());
            for (IConsolidatedChangesComponentReport changeSetsReport : reports) {
                if (changeSetsReport != null) {
	                IItemHandle item = IComponent.ITEM_TYPE.createItemHandle(changeSetsReport.getComponentId(), null);
	                components.add((IComponentHandle)item);
                }
            }

            context = ComponentSyncUtil.getDefaultChangeSummaryContext(repo, components);
            if (context != null) {
	            // A workspace or baseline context replaces snapshotId, and the snapshot is
	            // reloaded from it so namespaces and the label come from the new context.
	            if (context instanceof IWorkspaceHandle) {
	                snapshotId = WorkspaceId.create(repo, (IWorkspaceHandle) context);
	            } else if (context instanceof IBaselineHandle) {
	                snapshotId = BaselineId.create(repo, (IBaselineHandle)context);
	            }
	            // reset the snapshot component namespaces
	            snapshot = snapshotId.getSnapshot(subMonitor.newChild(1));
            }
        }
        
        List<IConsolidatedChangeSetsPathReport> pathReports = null;
        if (context != null) {
            pathReports = calculateParentPaths(workspaceManager, context, reports, subMonitor.newChild(8));
            // A null list means path calculation hit a permission error, which was logged there;
            // the context is dropped so every parent shows as unresolved.
            if (pathReports == null) {
                context = null; // unable to resolve context paths, reset context to null
            }
        }
        // Uses the possibly replaced snapshot, so namespaces match the context whose paths were
        // calculated.
        Map<UUID, ItemNamespace> componentNamespaces = createComponentNamespaces(snapshot, reports, subMonitor.newChild(1));
        
        // create the model from backend types that the CE knows how to render
        List<CombinedChangeSetsComponentEntry> entries = parse(reports, pathReports);
        
        // One change set picks the singular message and any other count the plural; the context's
        // snapshot name is included only when a context survived.
        String label = computeContentDescription(changeSets.size(), context == null ? null : snapshot.getName());

        // Summed over all component reports in a long, and later shown through the inaccessible
        // items row.
        long inaccessibleCount = 0;
        for (IConsolidatedChangesComponentReport changeSetsReport : report.getReports()) {
            inaccessibleCount += changeSetsReport.getInaccessibleCount();
        }
        
        // Fields are set directly because Input has no constructor arguments; changeSetHandles
        // keeps the caller's list, not the array copy.
        Input input = new Input();
        input.snapshotId = snapshotId;
        input.context = context;
        input.changeSetHandles = changeSets;
        input.report = report;
        input.output = entries;
        input.componentNamespaces = componentNamespaces;
        input.inaccessibleItems = inaccessibleCount;
        input.label = label;
        return input;
    }
    
    /**
     * Chooses among four messages by count and known name: 1 with null name gives the
     * unknown-context singular text; 3 with a name binds both 3 and the name into the
     * known-context plural text; 0 also takes the plural branch.
     */
    private static String computeContentDescription(int numChangeSets, String name) {
        if (numChangeSets == 1) {
            if (name == null) {
                return Messages.ChangeSummaryView_contentDescriptionUnknownContextSingular;
            } else {
                return NLS.bind(Messages.ChangeSummaryView_contentDescriptionKnownContextSingular, name);
            }
        } else {
            if (name == null) {
                return NLS.bind(Messages.ChangeSummaryView_contentDescriptionUnknownContextPlural, numChangeSets);
            } else {
                return NLS.bind(Messages.ChangeSummaryView_contentDescriptionKnownContextPlural, numChangeSets, name);
            }
        }
    }
    
    /**
     * One namespace per component, one progress tick each, looked up through a component item
     * handle built from its id; a repeated component id overwrites the earlier entry.
     */
    private static Map<UUID, ItemNamespace> createComponentNamespaces(ISnapshot snapshot, Collection<IConsolidatedChangesComponentReport> reports, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor subMonitor = SubMonitor.convert(monitor, reports.size());
        Map<UUID, ItemNamespace> componentNamespaces = new HashMap<UUID, ItemNamespace>();
        for (IConsolidatedChangesComponentReport report : reports) {
            UUID componentId = report.getComponentId();
            IItemHandle component = IComponent.ITEM_TYPE.createItemHandle(componentId, null);
            ItemNamespace itemNamespace = snapshot.getNamespaceFor(ItemId.create(component), subMonitor.newChild(1));
            componentNamespaces.put(componentId, itemNamespace);
        }
        return componentNamespaces;
    }
    
    /**
     * Returns the handle of a WorkspaceId, or of the sole WorkspaceNamespace in a NamespaceSetId;
     * baselines, other snapshot kinds and namespace sets of any other size give null.
     */
    private static IWorkspaceHandle getWorkspace(SnapshotId snapshotId) {
        if (snapshotId instanceof WorkspaceId) {
            return ((WorkspaceId)snapshotId).getWorkspaceHandle();
        } else if (snapshotId instanceof NamespaceSetId) {
            Set<ItemNamespace> namespaces = ((NamespaceSetId)snapshotId).getNamespaces();
            // Only a single workspace namespace can serve as the context.
            if (namespaces.size() == 1) {
                ItemNamespace namespace = namespaces.iterator().next();
                if (namespace instanceof WorkspaceNamespace) {
                    return (IWorkspaceHandle)((WorkspaceNamespace)namespace).getWorkspaceId().toHandle();
                }
            }
        }
        return null;
    }
    
    /**
     * For each component, sends its parent folder ids, the versionable handles of those parents
     * that themselves changed and its change set handles to the server, one tick per component. A
     * permission error is logged and null is returned for the whole call, discarding reports
     * already gathered; other errors propagate.
     */
    public static List<IConsolidatedChangeSetsPathReport> calculateParentPaths(IWorkspaceManager workspaceManager, IContextHandle context, Collection<IConsolidatedChangesComponentReport> reports, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor subMonitor = SubMonitor.convert(monitor, reports.size());
        List<IConsolidatedChangeSetsPathReport> pathReports = new ArrayList<IConsolidatedChangeSetsPathReport>(reports.size());
        
        for (IConsolidatedChangesComponentReport report : reports) {
            // Cancellation is checked between components, so a request to the server already in
            // progress finishes first.
            if (subMonitor.isCanceled()) {
                throw new OperationCanceledException();
            }
            Collection<UUID> parentIds = report.getParentFolderIds();
            List<IVersionableHandle> changedParents = new ArrayList<IVersionableHandle>(parentIds.size());
            for (Iterator<UUID> iter = parentIds.iterator(); iter.hasNext();) {
                UUID uuid = iter.next();
                // Parent folders that were not changed in these change sets have no changes report
                // and contribute no versionable handle.
                IConsolidatedItemChanges changesReport = report.getChangesReport(uuid);
                if (changesReport != null) {
                    changedParents.add(changesReport.getVersionableHandle());
                }
            }
            // The array is sized from the change set id collection and filled by its iterator, so
            // both calls must see the same collection.
            IChangeSetHandle[] changeSets = new IChangeSetHandle[report.getChangeSetIds().size()];
            Iterator<UUID> changeSetIterator = report.getChangeSetIds().iterator();
            for (int i = 0; i < changeSets.length; i++) {
                UUID uuid = changeSetIterator.next();
                changeSets[i] = (IChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(uuid, null);
            }
            try {
                IConsolidatedChangeSetsPathReport pathReport = workspaceManager.calculateParentPaths(context, changeSets, 
                        parentIds.toArray(new UUID[parentIds.size()]), changedParents.toArray(new IVersionableHandle[changedParents.size()]), subMonitor.newChild(1));
                pathReports.add(pathReport);
            } catch (PermissionDeniedException e) {
                StatusManager manager = StatusManager.getManager();
                // Handled with the LOG style only, so the user sees unresolved paths rather than
                // an error dialog.
                manager.handle(new Status(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", e.getMessage(), e), StatusManager.LOG);
                return null;
            }
        }
        return pathReports;
    }
    
    private boolean isPinned() {
        return pinned;
    }

    /**
     * Runs in a UI job on the active window's page; the chosen view opens the input when forced or
     * when it already holds an equal input, and a PartInitException becomes the job's returned
     * status under the plug-in id.
     */
    private static void openView(final ChangeSummaryView source, final Input input, final boolean force) {
        WorkbenchJob job = new WorkbenchJob(PlatformUI.getWorkbench().getDisplay(), Messages.ChangeSummaryView_openViewOperationTitle) {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                try {
                    ChangeSummaryView view = showView(source, page, input);
                    if (force || input.equals(view.getInput())) {
                        view.open(input);
                    }
                } catch (PartInitException e) {
                    IStatus status = e.getStatus();
                    return new Status(status.getSeverity(), "com.ibm.team.filesystem.ide.ui", status.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };
        job.schedule();
    }
    
    /**
     * Picks the view that should show the input; returns a live part and activates it in every
     * path except the final showView calls, which open or create one.
     */
    private static ChangeSummaryView showView(ChangeSummaryView source, IWorkbenchPage page, final Input input) throws PartInitException {
        // 1 prefer source
        if (source != null) {
            IViewSite site = source.getViewSite();
            IViewReference reference = page.findViewReference(site.getId(), site.getSecondaryId());
            // The source is used only if the page still maps its site ids to that same part;
            // otherwise the search falls through to other references.
            if (reference != null && reference.getPart(false) == source) {
                page.activate(source);
                return source;
            }
        }
        // 2. use a view that already shows the input
        // 3. otherwise reuse an unpinned visible view, or a view that has not been restored
        // 4. otherwise open the primary view, or a new one with a unique id
        IViewReference choice = null;
        for (IViewReference reference : page.getViewReferences()) {
            if (VIEW_ID.equals(reference.getId())) {
                // getPart(false) does not restore the view, so a reference whose view has not been
                // created yet gives null here.
                ChangeSummaryView view = (ChangeSummaryView)reference.getPart(false);
                if (view != null) { // I believe this indicates that the view is visible, but I haven't verified.
                    if (input.equals(view.getInput())) {
                        page.activate(view);
                        return view;
                    }
                    // Skipping pinned views with continue also keeps them from becoming the
                    // fallback choice below.
                    if (view.isPinned()) {
                        continue;
                    }
                    // found a visible, unpinned view with a non-matching input
                    choice = reference;
                }
                // A non-restored reference is kept only if nothing was chosen before it; a later
                // unpinned live view still replaces it. Example: [not restored, live unpinned]
                // picks the live view, and [live unpinned, not restored] also picks the live view.
                if (choice == null) {
                    choice = reference;
                }
            }
        }
        
        if (choice != null) {
            // getPart(true) restores the view if it had not been created yet.
            ChangeSummaryView view = (ChangeSummaryView)choice.getPart(true);
            page.activate(view);
            return view;
        }
        
        // With no instance the primary view opens; when one exists but was not chosen, a secondary
        // id from the current time creates a separate instance.
        if (page.findView(VIEW_ID) == null) {
            return (ChangeSummaryView)page.showView(VIEW_ID);
        }
        return (ChangeSummaryView)page.showView(VIEW_ID, Long.toString(System.currentTimeMillis()),
                IWorkbenchPage.VIEW_ACTIVATE);
    }

    /**
     * Copies the changes and sorts them by the last change date of each change's change set,
     * oldest first, so the last element is the latest; getFinalState depends on this order. The
     * result is read-only.
     */
    private static List<IConsolidatedChangeInfo> getSortedChanges(final IConsolidatedChangesComponentReport report, IConsolidatedItemChanges changesReport) {
        List<IConsolidatedChangeInfo> changes = new ArrayList<IConsolidatedChangeInfo>(changesReport.getChanges());
        Collections.sort(changes, new Comparator<IConsolidatedChangeInfo>() {
            public int compare(IConsolidatedChangeInfo object1, IConsolidatedChangeInfo object2) {
                return report.getChangeSetInfo(object1.getChangeSetId()).getLastChangeDate().compareTo(report.getChangeSetInfo(object2.getChangeSetId()).getLastChangeDate());
            }
        });
        return Collections.unmodifiableList(changes);
    }
    
    /**
     * Starts the item under the unresolved parent and adds one review entry per change. Items with
     * no parents are named as the component root folder when they are folders with a unique ending
     * state, else given fallback labels; otherwise name and parent path come from the report, and
     * rename or reparent details are filled only under considerMovesAndRenames.
     */
    private static CombinedChangeSetsItemEntry createItemEntry(IConsolidatedChangesComponentReport report, IConsolidatedItemChanges changesReport, List<IConsolidatedChangeInfo> changes, Map<UUID, CombinedChangeSetsParentEntry> parentEntries, CombinedChangeSetsParentEntry unresolvedParent) {
        CombinedChangeSetsItemEntry itemEntry = new CombinedChangeSetsItemEntry(unresolvedParent, changesReport, changes);
        for (IConsolidatedChangeInfo change : changes) {
            itemEntry.addReviewEntry(createReviewEntry(report.getChangeSetInfo(change.getChangeSetId()), itemEntry.getVersionableHandle(), change));
        }
        if (changesReport.getParents().isEmpty()) {
            boolean isFolder = IFolder.ITEM_TYPE.equals(changesReport.getVersionableHandle().getItemType());
            if (isFolder && changesReport.getUniqueEndingStateId() != null) {
                itemEntry.setName(Messages.ChangeSummaryView_componentRootFolderLabel);
            } else {
                itemEntry.setFallbackName(Messages.ChangeSummaryView_unknownFileLabel);
                itemEntry.setPath(Messages.ChangeSummaryView_unresolvedParentFolderLabel);
                itemEntry.setSourcePath(Messages.ChangeSummaryView_unresolvedParentFolderLabel);
            }
        } else {
            setItemName(changesReport, changes, itemEntry);
            setItemParent(changesReport, parentEntries, itemEntry);
            
            if (considerMovesAndRenames(changesReport)) {
                for (IConsolidatedChangeInfo change : changes) {
                    if (isRename(change.getKind())) {
                        // Takes the final name and the before-state name of the first rename in
                        // date order, so the entry shows both source and final names.
                        itemEntry.setName(changesReport.getNames().get(changesReport.getFinalNameIndex()));
                        itemEntry.setSourceName(changesReport.getNames().get(change.getBeforeState().getNameIndex()));
                        break;
                    }
                }
                for (IConsolidatedChangeInfo change : changes) {
                    if (isReparent(change.getKind())) {
                        // Both the final parent and the before-state parent are looked up in the
                        // parent map built from every parent folder id of the component.
                        UUID parentId = changesReport.getParents().get(changesReport.getFinalParentIndex());
                        // The path should already be resolved
                        itemEntry.setPath(parentEntries.get(parentId).getPath());
                        itemEntry.setPathUUID(parentId);

                        UUID sourceParentId = changesReport.getParents().get(change.getBeforeState().getParentIndex());

                        itemEntry.setSourcePath(parentEntries.get(sourceParentId).getPath());
                        itemEntry.setSourcePathUUID(sourceParentId);
                        break;
                    }
                }
            }   
        }
        
        return itemEntry;
    }

    /**
     * Tests the bit of value 4 in the kind mask; kind 12 sets both 4 and 8, so it counts for
     * isRename and isReparent alike.
     */
    private static boolean isRename(int kind) {
        if ((kind & 4) != 0) return true;
        return false;
    }
    
    /**
     * Tests the bit of value 8; kind 4 alone gives false here and true for isRename.
     */
    private static boolean isReparent(int kind) {
        if ((kind & 8) != 0) return true;
        return false; 
    }    
    
    /**
     * Adds one merge per merge state in order; a state without an id is added as null so positions
     * still line up with the merge states.
     */
    private static CombinedChangeSetsItemReviewEntry createReviewEntry(IConsolidatedChangeSetInfo changeSetInfo, IVersionableHandle versionable, IConsolidatedChangeInfo change) {
        CombinedChangeSetsItemReviewEntry review = new CombinedChangeSetsItemReviewEntry(versionable, change, changeSetInfo);
        for (IConsolidatedStateInfo state : change.getMergeStates()) {
            UUID stateId = state.getStateId();
            review.addMerge(stateId == null ? null : createVersionableHandle(versionable, stateId));
        }
        return review;
    }

    /**
     * Builds a handle with the same item type, origin and item id but the given state, pointing at
     * that particular version of the item.
     */
    private static IVersionableHandle createVersionableHandle(IVersionableHandle versionableHandle, UUID stateId) {
        return (IVersionableHandle)(versionableHandle).getItemType().createItemHandle(
                versionableHandle.getOrigin(),
                versionableHandle.getItemId(), 
                stateId);
    }
    
    /**
     * Prefers the final parent index and falls back to the initial one when it is -1; if both are
     * -1 the result stays -1.
     */
    private static int calculateParentIndex(IConsolidatedItemChanges changesReport) {
        int index = changesReport.getFinalParentIndex();
        return index == -1 ? changesReport.getInitialParentIndex() : index;
    }    
    
    /**
     * A single parent is used regardless of the indexes; with several, the calculated index is
     * used and -1 leaves the path unset. Source path copies path here, and createItemEntry
     * overrides both for reparents.
     */
    private static void setItemParent(IConsolidatedItemChanges changesReport, Map<UUID, CombinedChangeSetsParentEntry> parentEntries, CombinedChangeSetsItemEntry itemEntry) {
        List<UUID> parents = changesReport.getParents();
        int parentIndex = parents.size() == 1 ? 0 : calculateParentIndex(changesReport);
        if (parentIndex != -1) {
            UUID parentUUID = parents.get(parentIndex);
            itemEntry.setPath(parentEntries.get(parentUUID).getPath());
            itemEntry.setSourcePath(itemEntry.getPath());
            itemEntry.setPathUUID(parentUUID);
            itemEntry.setSourcePathUUID(itemEntry.getPathUUID());
        }
    }
    
    /**
     * Prefers the initial name, the reverse of calculateParentIndex; e.g. initial -1 and final 2
     * give 2, and both -1 give -1.
     */
    private static int calculateNameIndex(IConsolidatedItemChanges changesReport) {
        int index = changesReport.getInitialNameIndex();
        return index == -1 ? changesReport.getFinalNameIndex() : index;
    }   
    
    /**
     * With a usable index the name at that index becomes both name and source name. Without one, a
     * single listed name is used; otherwise the latest state's name is taken, set as the name only
     * for a single line of descent and else kept only as a fallback name.
     */
    private static void setItemName(IConsolidatedItemChanges changesReport, List<IConsolidatedChangeInfo> changeInfos, CombinedChangeSetsItemEntry itemEntry) {
        int nameIndex = calculateNameIndex(changesReport);
        List<String> names = changesReport.getNames();
        
        if (nameIndex == -1) {
            if (names.size() == 1) {
                itemEntry.setName(names.get(0));
                itemEntry.setSourceName(itemEntry.getName());
            } else {
                String finalName = getLastName(changesReport, changeInfos);
                if (changesReport.isSingleLineOfDescent()) {
                    itemEntry.setName(finalName);
                    itemEntry.setSourceName(itemEntry.getName());
                } else {
                    itemEntry.setFallbackName(finalName);
                }
            }
        } else {
            itemEntry.setName(names.get(nameIndex));
            itemEntry.setSourceName(itemEntry.getName());
        }
    }
    
    private static String getLastName(IConsolidatedItemChanges changesReport, List<IConsolidatedChangeInfo> changeInfos) {
        IConsolidatedStateInfo finalState = getFinalState(changeInfos);
        // The unknown-file label stands in when no change in the list has a usable state.
        return finalState == null ? Messages.ChangeSummaryView_unknownFileLabel : changesReport.getNames().get(finalState.getNameIndex());
    }
    
    /**
     * Uses the latest change, the list's last element; takes its after state, else its before
     * state, else the last merge state with a state id, else null. The list must not be empty.
     */
    private static IConsolidatedStateInfo getFinalState(List<IConsolidatedChangeInfo> changeInfos) {
        IConsolidatedChangeInfo changeInfo = changeInfos.get(changeInfos.size() - 1);
        IConsolidatedStateInfo afterState = changeInfo.getAfterState();
        if (afterState == null) {
            IConsolidatedStateInfo beforeState = changeInfo.getBeforeState();
            if (beforeState == null) {
                List<IConsolidatedStateInfo> mergeStates = changeInfo.getMergeStates();
                for (int i = mergeStates.size() - 1; i >= 0; i--) {
                    IConsolidatedStateInfo mergeState = mergeStates.get(i);
                    if (mergeState.getStateId() != null) {
                        return mergeState;
                    }
                }
                return null;
            } else {
                return beforeState;
            }
        } else {
            return afterState;
        }
    }

    /**
     * Moves and renames are shown only when the report has a single line of descent with both a
     * unique starting and a unique ending state.
     */
    private static boolean considerMovesAndRenames(IConsolidatedItemChanges report) {
        if (report.isSingleLineOfDescent() && (report.getUniqueStartingStateId() != null) && (report.getUniqueEndingStateId() != null)) {
            return true;
        }
        return false;
    }  
    
    /**
     * Builds one component entry per report, pairing it with the path report of the same component
     * id by linear search; without path reports every parent becomes unresolved. Components are
     * returned sorted by name.
     */
    public static List<CombinedChangeSetsComponentEntry> parse(Collection<IConsolidatedChangesComponentReport> reports, List<IConsolidatedChangeSetsPathReport> pathReports)
    {
        List<CombinedChangeSetsComponentEntry> componentEntries = new ArrayList<CombinedChangeSetsComponentEntry>();

        for (IConsolidatedChangesComponentReport report : reports) {
            UUID componentId = report.getComponentId();
            CombinedChangeSetsComponentEntry componentEntry = new CombinedChangeSetsComponentEntry(componentId, report.getComponentName(), 
                    report.getInaccessibleCount());
            if (pathReports != null) {
                IConsolidatedChangeSetsPathReport match = null;
                for (IConsolidatedChangeSetsPathReport pathReport : pathReports) {
                    if (pathReport.getComponentId().equals(componentId)) {
                        match = pathReport;
                        break;
                    }
                }
                componentEntry.addAll(parse(componentEntry, report, match));
            } else {
                componentEntry.addAll(parse(componentEntry, report, null));
            }
            
            componentEntries.add(componentEntry);
        }
        Collections.sort(componentEntries, new Comparator<CombinedChangeSetsComponentEntry>() {
            public int compare(CombinedChangeSetsComponentEntry entry1, CombinedChangeSetsComponentEntry entry2) {
                return entry1.getComponentName().compareTo(entry2.getComponentName());
            }
            
        });
        return componentEntries;
    }
    
    /**
     * Maps each parent folder id to an entry, files every changed item under its parent or the
     * shared unresolved entry, drops entries with no items and sorts the rest; each entry then
     * sorts its own items.
     */
    private static List<CombinedChangeSetsParentEntry> parse(final CombinedChangeSetsComponentEntry component, IConsolidatedChangesComponentReport report, IConsolidatedChangeSetsPathReport pathReport) {
        final CombinedChangeSetsParentEntry unresolvedParentEntry = new CombinedChangeSetsParentEntry(component, Messages.ChangeSummaryView_unresolvedParentFolderLabel, true);
        
        Map<UUID, CombinedChangeSetsParentEntry> result = new HashMap<UUID, CombinedChangeSetsParentEntry>();
        for (UUID parentId : report.getParentFolderIds()) {
            result.put(parentId, createParentEntry(component, pathReport, parentId));
        }
        
        List<UUID> changedItemIds = report.getVersionableIds();
        for (UUID changedItemId : changedItemIds) {
            IConsolidatedItemChanges changesReport = report.getChangesReport(changedItemId);
            List<IConsolidatedChangeInfo> changes = getSortedChanges(report, changesReport);
            
            // A null result covers items with no parents and parent ids missing from the map; such
            // items go under the shared unresolved entry.
            CombinedChangeSetsParentEntry parentEntry = getParentEntry(result, changesReport, changes);
            if (parentEntry == null) {
                parentEntry = unresolvedParentEntry;
            }
            parentEntry.addItemEntry(createItemEntry(report, changesReport, changes, result, unresolvedParentEntry));
        }
        // Added under the null key only after the loop, so it is kept with the others while
        // lookups by parent id above never return it.
        result.put(null , unresolvedParentEntry);
        
        Iterator<Map.Entry<UUID, CombinedChangeSetsParentEntry>> it = result.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().getItemEntries().length == 0) {
                it.remove();
            }
        }
        
        List<CombinedChangeSetsParentEntry> parentEntries = new ArrayList<CombinedChangeSetsParentEntry>(result.values());
        // The shared unresolved entry sorts first, then entries whose path is the unresolved
        // label, then the rest by path string, e.g. "a/b" before "src".
        Collections.sort(parentEntries, new Comparator<CombinedChangeSetsParentEntry>() {
            public int compare(CombinedChangeSetsParentEntry e1, CombinedChangeSetsParentEntry e2) {
                String p1 = e1.getPath();
                String p2 = e2.getPath();
                if (unresolvedParentEntry == e1) {
                    return -1;
                }
                if (unresolvedParentEntry == e2) {
                    return 1;
                }
                if (Messages.ChangeSummaryView_unresolvedParentFolderLabel.equals(p1)) {
                    return -1;
                }
                if (Messages.ChangeSummaryView_unresolvedParentFolderLabel.equals(p2)) {
                    return 1;
                }
                return p1.compareTo(p2);
            }});
        
        for (CombinedChangeSetsParentEntry e : parentEntries) {
            e.sort();
        }
        return parentEntries;
    }
    
    /**
     * Without a path report the entry gets the unresolved label and is marked out of context; with
     * no possible paths or best index -1 it gets the label but keeps the report's in-context flag;
     * otherwise the best path is used.
     */
    private static CombinedChangeSetsParentEntry createParentEntry(final CombinedChangeSetsComponentEntry component, IConsolidatedChangeSetsPathReport pathReport, UUID parentId) {
        CombinedChangeSetsParentEntry parentEntry;
        if (pathReport == null) {
            parentEntry = new CombinedChangeSetsParentEntry(component, Messages.ChangeSummaryView_unresolvedParentFolderLabel, false);
            parentEntry.setFolderItemId(parentId);
        } else {
            
            // Assumes the path report holds info for every parent folder id of its component,
            // because the result is used without a null check.
            IConsolidatedParentPathInfo parentPathInfo = pathReport.getParentInfo(parentId);
            List<String> possiblePaths = parentPathInfo.getPossiblePaths();
            int bestPathIndex = parentPathInfo.getBestPathIndex();
            if (possiblePaths.size() == 0 || bestPathIndex == -1) {
            	parentEntry = new CombinedChangeSetsParentEntry(component, Messages.ChangeSummaryView_unresolvedParentFolderLabel, parentPathInfo.isPathInContext());
            	parentEntry.setFolderItemId(parentId);
            } else {
            	String path = possiblePaths.get(bestPathIndex);
                // "/src/main" becomes "src/main", while a one-character path such as the root "/"
                // is kept as is.
                if (path.length() != 1) { // for root folder, keep the '/'
                    path = path.substring(1); // remove the leading '/'
                }
                final String folderPath = path;
	            parentEntry = new CombinedChangeSetsParentEntry(component, folderPath, parentPathInfo.isPathInContext());
	            parentEntry.setFolderItemId(parentId);
            }
        }
        return parentEntry;

    }
    
    /**
     * No parents gives null, one parent is looked up directly, and several use the calculated
     * parent index or, when that is -1, the parent of the latest change's final state.
     */
    private static CombinedChangeSetsParentEntry getParentEntry(Map<UUID, CombinedChangeSetsParentEntry> result, IConsolidatedItemChanges changesReport, List<IConsolidatedChangeInfo> changeInfos) {
        List<UUID> parents = changesReport.getParents();
        switch (parents.size()) {
            case 0: return null;
            case 1: return result.get(parents.get(0));
            default: {
                int index = calculateParentIndex(changesReport);
                if (index == -1) {
                    UUID lastParent = getLastParent(changesReport, changeInfos);
                    return lastParent == null ? null : result.get(lastParent);
                } else {
                    return result.get(parents.get(index));
                }
            }
        }
    }
    
    private static UUID getLastParent(IConsolidatedItemChanges changesReport, List<IConsolidatedChangeInfo> changeInfos) {
        IConsolidatedStateInfo finalState = getFinalState(changeInfos);
        // Null when no final state exists; otherwise the parent id at that state's parent index.
        return finalState == null ? null : changesReport.getParents().get(finalState.getParentIndex());
    }
    
    /**
     * Holds the request (change sets and snapshot) and everything derived from it; equality and
     * hashing use only the request, so refreshed or recomputed inputs still match their history
     * entries.
     */
    public static class Input {
        private List<? extends IChangeSetHandle> changeSetHandles;
        private IConsolidatedChangesReport report;
        private SnapshotId snapshotId;
        private IContextHandle context;
        /**
         * Keyed by component id and read by getItemNamespace; filled by createComponentNamespaces
         * from the snapshot in use.
         */
        private Map<UUID, ItemNamespace> componentNamespaces;
        private List<CombinedChangeSetsComponentEntry> output;
        private String label;
		/**
		 * Sum of the inaccessible counts over all component reports, shown by the inaccessible
		 * items row.
		 */
		private long inaccessibleItems;
        
		@Override
		public int hashCode() {			
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((changeSetHandles == null) ? 0 : changeSetHandles.hashCode());
			result = prime * result
					+ ((snapshotId == null) ? 0 : snapshotId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Input other = (Input) obj;
			if (snapshotId == null) {
				if (other.snapshotId != null)
					return false;
			} else if (!snapshotId.equals(other.snapshotId)) {
				return false;
			} else if (changeSetHandles.size() != other.changeSetHandles.size()) {
				return false;
			}
			// not ideal, but fixme if this is a problem for performance
			for (IChangeSetHandle changeSetHandle : changeSetHandles) {
				boolean found = false;
				for (IChangeSetHandle otherChangeSetHandle : other.changeSetHandles) {
					if (changeSetHandle.sameItemId(otherChangeSetHandle)) {
						found = true;
						break;
					}
				}
				if (!found) return false;
			}
			return true;
		}
        
        
    }

}
