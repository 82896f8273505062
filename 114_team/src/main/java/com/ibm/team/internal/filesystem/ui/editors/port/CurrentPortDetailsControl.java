/*
 * Shows the changes of the current port for one workspace and component as a panel: a source
 * change set control, a tree of the port's changes with merge and mark-as-resolved buttons, and a
 * status line. The main path is requestRefresh. It fetches the PortsNode from PortsCacheManager
 * and stores it under the instance lock. It then refreshes the child control and the tree,
 * recounts resolved and unresolved items, updates the label and button enablement, and may show a
 * completion dialog. Tree selection decides which buttons are enabled and what they act on, and
 * opening a tree element dispatches to a compare or generic open action by element type and the
 * external compare preference. A preference listener re-runs the refresh on the UI thread, and
 * dispose must be called to free the info image and remove that listener.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.AutoResolveChangeDetailAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.AutoResolveVersionableChangeAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MarkChangeDetailAsResolvedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MarkChangeDetailAsUnresolvedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MarkVersionableChangeAsResolvedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MarkVersionableChangeAsUnresolvedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MergeChangeDetailAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.MergeVersionableChangeAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.OpenVersionableChangeInCompareEditorAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.OpenVersionableChangeInExternalCompareAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.ResolveChangeDetailWithProposedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.ResolveVersionableChangeWithProposedAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.UndoChangeDetailAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.UndoVersionableChangeAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.AbstractChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.OpenConflictInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenConflictInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenShareableInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenShareableInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.configuration.ChangesSorter;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.foundation.rcp.core.IModelAccessor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewerTooltipSupport;
import com.ibm.team.internal.filesystem.ui.util.MenuUtil;
import com.ibm.team.jface.preview.DomainAdapterUtils;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.repository.rcp.ui.internal.menus.ActionExtContributionItem;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.viewers.MenuManagerWithDefaultAdditions;
import com.ibm.team.repository.rcp.ui.openactions.IWorkbenchRunnable;
import com.ibm.team.repository.rcp.ui.openactions.OpenAction;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This control displays the details of the source and target change set.
 */
@SuppressWarnings("restriction")
public class CurrentPortDetailsControl {

    /**
     * Id under which the tree's context menu is registered with the part site, so workbench menu
     * contributions can target this control.
     */
    public static final String CONTROL_ID = "com.ibm.team.internal.filesystem.ui.editors.port.CurrentPortPage.CurrentPortDetailsControl"; //$NON-NLS-1$

    /**
     * Workspace and component together key the port lookup in requestRefresh; both are also
     * handed, with the operation runner, to SourceChangeSetControl.
     */
    private IWorkspaceConnection fWorkspace;
    private IComponent fComponent;
    private IOperationRunner fOpRunner;

    /**
     * Taken from the parent composite once; used as the parent of dialogs, as the display for
     * asyncExec and by the action helpers.
     */
    private Shell fShell;
    private IWorkbenchPartSite fParentPartSite;

    private FormToolkit fToolkit;
    private Composite fMainComposite;

    /**
     * Last port node fetched by requestRefresh, possibly null when the cache has none; read and
     * written only through the synchronized getPortsNode and setPortsNode.
     */
    private PortsNode fPortsNode;
    private SourceChangeSetControl fSourceChangeSetControl;

    // Tree viewer fields/constants
    private final int TREE_VIEWER_HINT = 100;
    /**
     * Tree of the current port's changes; its selection drives both button enablement and the
     * targets of the button actions.
     */
    private CustomTreeViewer fTreeViewer;
    private MenuManager fMenuManager;

    // Button fields/constants
    private final boolean fIncludeMergeButton = true;
    /**
     * Only the merge and mark-as-resolved flags are read by the constructor, and they decide
     * whether those two buttons are built.
     */
    private final boolean fIncludeAutoResolveButton = false;
    private final boolean fIncludeResolveWithProposedButton = false;
    private final boolean fIncludeMarkAsResolvedButton = true;
    private final boolean fIncludeMarkAsUnresolvedButton = false;
    private final boolean fIncludeUndoChangesButton = false;

    // Button fields
    private Button fMergeButton;
    /**
     * Every use of these buttons checks for null and disposal first, so a button that was never
     * created is simply skipped.
     */
    private Button fAutoResolveButton;
    private Button fResolveWithProposedButton;
    private Button fMarkAsResolvedButton;
    private Button fMarkAsUnresolvedButton;
    private Button fUndoChangesButton;

    // Information fields
    private Image fInfoImage;
    /**
     * Shows the text from getStatusLabelText; rewritten on every requestRefresh through
     * refreshStatusLabel.
     */
    private Label fStatusLabel;

    // Listener fields
    private IPropertyChangeListener fPropertyChangeListener;

    // Internally computed fields/constants
    private int fNumChangesResolved;
    /**
     * Filled by updateChangeInformation; the status text reports resolved out of the sum of the
     * two, and a zero unresolved count triggers the completion prompt.
     */
    private int fNumChangesUnresolved;
    /**
     * Current port node for which the completion dialog was last queued; reset to null whenever
     * unresolved changes exist, which arms the prompt again.
     */
    private CurrentPortNode fLastPromptFromChangesDone;

    /**
     * The toolkit is the only argument not asserted non-null; when it is null the create helpers
     * fall back to plain SWT widgets. The constructor ends with requestRefresh, so the control is
     * populated as soon as it exists.
     */
    public CurrentPortDetailsControl(FormToolkit toolkit, IWorkbenchPartSite parentPartSite, Composite parent, IWorkspaceConnection workspace, IComponent component, IOperationRunner operationRunner) {
        super();
        Assert.isNotNull(parentPartSite);
        Assert.isNotNull(parent);
        Assert.isNotNull(workspace);
        Assert.isNotNull(component);
        Assert.isNotNull(operationRunner);

        fToolkit = toolkit;
        fParentPartSite = parentPartSite;
        fShell = parent.getShell();
        fWorkspace = workspace;
        fComponent = component;
        fOpRunner = operationRunner;

        // Children of the two-column grid are placed in creation order: the source change set
        // control first, then the tree composite and the button bar, then the info row, which
        // spans both columns.
        fMainComposite = createComposite(parent);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(fMainComposite);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fMainComposite);

        fSourceChangeSetControl = new SourceChangeSetControl(fToolkit, fParentPartSite, fMainComposite, fWorkspace, fComponent, fOpRunner);

        // Used for layout pickup of tree vs. button bar
		Composite treeComposite = createComposite(fMainComposite);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(treeComposite);
		GridLayoutFactory.fillDefaults().numColumns(1).applyTo(treeComposite);

		Tree tree = createTree(treeComposite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        // The height hint gives the tree a fixed preferred height while grab lets it take any
        // extra space.
        GridDataFactory.fillDefaults().grab(true, true).hint(-1, TREE_VIEWER_HINT).span(1, 2).applyTo(tree);
		
        fTreeViewer = new CustomTreeViewer(tree);
        // The decorating provider combines the base label with the decorator's change-type text;
        // the content provider expects the CurrentPortDetailsContentProviderInput that
        // getTreeInput builds.
        ILabelProvider labelProvider = new LocalWorkspaceChangesViewLabelProvider(true /* include workspace name in shareable node */);
        ILabelDecorator labelDecorator = new LocalSynchronizeDecorator(true /* include change type in shareable node label */);
        fTreeViewer.init(new DecoratingLabelProvider(labelProvider, labelDecorator));
        fTreeViewer.setContentProvider(new CurrentPortDetailsContentProvider());
        fTreeViewer.setComparator(new CurrentPortDetailsComparator());
        // Each selection change re-runs updateEnablement; the open listener routes opened elements
        // to handleOpenTreeElements.
        fTreeViewer.addSelectionChangedListener(getSelectionChangedListener());
        fTreeViewer.addOpenListener(getOpenListener());
        // Context menu, drag and drop, and tooltips all need the viewer, so they are attached only
        // after it is fully set up.
        addTreeContextMenu();
        addTreeDragSupport();
        addTreeDropSupport();
        addTreeTooltipSupport();
        
        Composite buttonBar = createComposite(fMainComposite);
        buttonBar.setLayoutData(new GridData(SWT.END, SWT.FILL, false, true));
        buttonBar.setLayout(new GridLayout(1, false));

        // Buttons start disabled because nothing is selected yet; updateEnablement, reached from
        // requestRefresh and each selection change, sets their real state.
        if (fIncludeMergeButton) {
            fMergeButton = createPushButton(buttonBar, Messages.CurrentPortDetailsControl_MERGE_BUTTON_TEXT, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doMerge();
                }
            });
            fMergeButton.setEnabled(false);
        }
        if (fIncludeMarkAsResolvedButton) {
            fMarkAsResolvedButton = createPushButton(buttonBar, Messages.CurrentPortDetailsControl_MARK_AS_COMPLETE_BUTTON_TEXT, new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    doMarkAsResolved();
                }
            });
            fMarkAsResolvedButton.setEnabled(false);
        }

		Composite infoComposite = createComposite(fMainComposite);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		infoComposite.setLayout(new GridLayout(2, false));

		Label infoIcon = new Label(infoComposite, SWT.NONE);
		// The created image holds a native resource owned by this control and is released in
		// dispose.
		fInfoImage = ImagePool.INFO_OBJ.createImage();
		infoIcon.setImage(fInfoImage);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(false, false).span(1, 1).indent(-7, 0).applyTo(infoIcon);

		fStatusLabel = createLabel(infoComposite, getStatusLabelText());
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(1, 1).indent(-2, 0).applyTo(fStatusLabel);

        /* If the preference to show applied port changes changes, refresh */
        IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
        // Reacts only to the show-resolved preference key, and only while a shell is known; the
        // refresh is posted with asyncExec so it runs later on the display thread instead of
        // inside the listener callback.
        fPropertyChangeListener = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if ("com.ibm.team.filesystem.ide.ui.show_resolved_port_changes".equals(event.getProperty()) && fShell != null) { //$NON-NLS-1$
                    fShell.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            requestRefresh();
                        }
                    });
                }
            }
        };
        // Registered on the plugin-wide store, so it stays attached until dispose removes it.
        prefStore.addPropertyChangeListener(fPropertyChangeListener);
        
        // With no previous port node, any non-null current port counts as changed, so this first
        // refresh also performs the initial tree expansion.
        requestRefresh();
    }

    public Composite getComposite() {
        return fMainComposite;
    }

    public CustomTreeViewer getTreeViewer() {
    	return fTreeViewer;
    }
    
    /**
     * Order matters here: the new port node must be stored before the child control and the tree
     * rebuild from it, and the counts must be recomputed before the status label and the
     * completion prompt read them.
     */
    public void requestRefresh() {
        PortsNode oldPortsNode = getPortsNode();
        // May return null when the cache holds no port node for this repository, resolved
        // workspace and component; every later step handles that case.
        PortsNode newPortNode = PortsCacheManager.getInstance().getPortNode(fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);

        /* Determine if the child current port node has changed */
        boolean currentPortChanged = false;
        // A change means exactly one side is null, or both are non-null and not equal. Old null
        // and new X is a change; old X and an equal new X is not; both null is not.
        CurrentPortNode oldCurrentPort = oldPortsNode == null ? null : oldPortsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
        CurrentPortNode newCurrentPort = newPortNode == null ? null : newPortNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
        if ((oldCurrentPort == null && newCurrentPort != null) || (oldCurrentPort != null && newCurrentPort == null) || (oldCurrentPort != null && newCurrentPort != null && !oldCurrentPort.equals(newCurrentPort))) {
            currentPortChanged = true;
        }

        // Stored before any refresh so the content input, the counts and the status text all see
        // the same node.
        setPortsNode(newPortNode);
        fSourceChangeSetControl.requestRefresh();
        refreshTreeViewer();
        /* If the current port is changed, a new expansion tree is performed */        
        if (currentPortChanged) {
        	// Runs only when the current port differs, so the expansion that refreshTreeViewer
        	// restores survives ordinary refreshes.
        	performInitialTreeExpansion();
        }
        updateChangeInformation();
        refreshStatusLabel();
        updateEnablement(); // due to refreshing the tree viewer input
        promptIfAllChangesAreDone();        
    }

    public void setEnabled(boolean enabled) {
        // Disabling switches off the tree and every existing button. Enabling first switches them
        // all on, then updateEnablement turns each button back off unless the selection is valid
        // for it.
        if (fTreeViewer != null && !fTreeViewer.getTree().isDisposed()) {
            fTreeViewer.getTree().setEnabled(enabled);
        }
        if (fMergeButton != null && !fMergeButton.isDisposed()) {
            fMergeButton.setEnabled(enabled);
        }
        if (fAutoResolveButton != null && !fAutoResolveButton.isDisposed()) {
            fAutoResolveButton.setEnabled(enabled);
        }
        if (fResolveWithProposedButton != null && !fResolveWithProposedButton.isDisposed()) {
            fResolveWithProposedButton.setEnabled(enabled);
        }
        if (fMarkAsResolvedButton != null && !fMarkAsResolvedButton.isDisposed()) {
            fMarkAsResolvedButton.setEnabled(enabled);
        }
        if (fMarkAsUnresolvedButton != null && !fMarkAsUnresolvedButton.isDisposed()) {
            fMarkAsUnresolvedButton.setEnabled(enabled);
        }
        if (fUndoChangesButton != null && !fUndoChangesButton.isDisposed()) {
            fUndoChangesButton.setEnabled(enabled);
        }
        
        if (enabled) {
            updateEnablement();
        }
    }

    public boolean setInitialFocus() {
        // Returns whether the tree control actually took focus.
        return fTreeViewer.getControl().setFocus();
    }

    public String getStatusLabelText() {
        String statusText = ""; //$NON-NLS-1$
        PortsNode portsNode = getPortsNode();
        // Without a ports node or a current port the text is the no-changes message. Otherwise 3
        // resolved and 2 unresolved bind as 3 and 5, and a total of 0 also yields the no-changes
        // message.
        if (portsNode != null && portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() != null) {
            int totalNumChangeDetails = fNumChangesResolved + fNumChangesUnresolved;
            if (totalNumChangeDetails == 0) {
                statusText = Messages.CurrentPortDetailsControl_STATUS_TEXT_NO_CHANGES_TO_MERGE;
            } else {
                statusText = NLS.bind(Messages.CurrentPortDetailsControl_STATUS_TEXT_CHANGES_TO_MERGE, fNumChangesResolved, totalNumChangeDetails);
            }
        } else {
            statusText = Messages.CurrentPortDetailsControl_STATUS_TEXT_NO_CHANGES_TO_MERGE;
        }

        // Append a note when resolved changes are hidden in the tree
        IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
        // The hiding note is appended only when the preference is stored and false; an unstored
        // preference counts as showing, matching the default of true in getTreeInput.
        if (prefStore != null && prefStore.contains("com.ibm.team.filesystem.ide.ui.show_resolved_port_changes") && !prefStore.getBoolean("com.ibm.team.filesystem.ide.ui.show_resolved_port_changes")) { //$NON-NLS-1$ //$NON-NLS-2$
            statusText += Messages.CurrentPortDetailsControl_STATUS_TEXT_HIDING_DONE;
        }
        
        return statusText;
    }
    
    public void dispose() {
        // Disposing the main composite also disposes the widgets created inside it, including the
        // tree, buttons and labels. The image is disposed separately because the label that shows
        // it does not own it.
        if (fInfoImage != null && !fInfoImage.isDisposed()) {
            fInfoImage.dispose();
            fInfoImage = null;
        }
        if (fMainComposite != null && !fMainComposite.isDisposed()) {
            fMainComposite.dispose();
            fMainComposite = null;
        }
        if (fPropertyChangeListener != null) {
            // Without this the plugin-wide store would keep calling requestRefresh on a disposed
            // control.
            UiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(fPropertyChangeListener);
        }
    }

    private void doMerge() {
        // The versionable-change helper is tried first, so a selection that both helpers accept is
        // merged as a versionable change; a selection neither accepts does nothing.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (MergeVersionableChangeAction.isValidSelection(ss)) {
            MergeVersionableChangeAction.mergeVersionableChange(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        } else if (MergeChangeDetailAction.isValidSelection(ss)) {
            MergeChangeDetailAction.mergeChangeDetail(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForMerge() {
        IStructuredSelection ss = getCurrentTreeSelection();
        // Uses the same two checks as doMerge, so the merge button is enabled exactly when doMerge
        // would act.
        if (MergeVersionableChangeAction.isValidSelection(ss) || MergeChangeDetailAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    private void doAutoResolve() {
        // Same dispatch order as doMerge: the versionable-change helper first, then the
        // change-detail helper.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (AutoResolveVersionableChangeAction.isValidSelection(ss)) {
            AutoResolveVersionableChangeAction.autoResolveVersionableChange(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        } else if (AutoResolveChangeDetailAction.isValidSelection(ss)) {
            AutoResolveChangeDetailAction.autoResolveChangeDetail(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForAutoResolve() {
        // Mirrors the dispatch in doAutoResolve, with the same pair of checks.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (AutoResolveVersionableChangeAction.isValidSelection(ss) || AutoResolveChangeDetailAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    private void doResolveWithProposed() {
        // Tries the versionable-change helper first, then the change-detail helper; nothing
        // happens if neither accepts the selection.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (ResolveVersionableChangeWithProposedAction.isValidSelection(ss)) {
            ResolveVersionableChangeWithProposedAction.resolveVersionableChangeWithProposed(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        } else if (ResolveChangeDetailWithProposedAction.isValidSelection(ss)) {
            ResolveChangeDetailWithProposedAction.resolveChangeDetailWithProposed(ss, fParentPartSite.getPage(), fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForResolveWithProposed() {
        // Mirrors doResolveWithProposed, so enablement and action agree.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (ResolveVersionableChangeWithProposedAction.isValidSelection(ss) || ResolveChangeDetailWithProposedAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    private void doMarkAsResolved() {
        // Reached from the mark-as-resolved button; the versionable-change helper wins when both
        // helpers accept the selection.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (MarkVersionableChangeAsResolvedAction.isValidSelection(ss)) {
            MarkVersionableChangeAsResolvedAction.markVersionableChangeAsResolved(ss, null, fParentPartSite.getPage(), fShell, fOpRunner);
        } else if (MarkChangeDetailAsResolvedAction.isValidSelection(ss)) {
            MarkChangeDetailAsResolvedAction.markChangeDetailAsResolved(ss, null, fParentPartSite.getPage(), fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForMarkAsResolved() {
        // Same pair of checks as doMarkAsResolved; this decides whether the mark-as-resolved
        // button is enabled.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (MarkVersionableChangeAsResolvedAction.isValidSelection(ss) || MarkChangeDetailAsResolvedAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    private void doMarkAsUnresolved() {
        // Same dispatch order as the other handlers: the versionable-change helper before the
        // change-detail helper.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (MarkVersionableChangeAsUnresolvedAction.isValidSelection(ss)) {
            MarkVersionableChangeAsUnresolvedAction.markVersionableChangeAsUnresolved(ss, null, fParentPartSite.getPage(), fShell, fOpRunner);
        } else if (MarkChangeDetailAsUnresolvedAction.isValidSelection(ss)) {
            MarkChangeDetailAsUnresolvedAction.markChangeDetailAsUnresolved(ss, null, fParentPartSite.getPage(), fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForMarkAsUnresolved() {
        // Mirrors doMarkAsUnresolved, with the same pair of checks.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (MarkVersionableChangeAsUnresolvedAction.isValidSelection(ss) || MarkChangeDetailAsUnresolvedAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    private void doUndoChanges() {
        // Unlike the other handlers, the undo helpers receive no workbench page, only the shell
        // and the operation runner.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (UndoVersionableChangeAction.isValidSelection(ss)) {
            UndoVersionableChangeAction.undoVersionableChange(ss, fShell, fOpRunner);
        } else if (UndoChangeDetailAction.isValidSelection(ss)) {
            UndoChangeDetailAction.undoChangeDetail(ss, fShell, fOpRunner);
        }
    }

    private boolean isValidSelectionForUndo() {
        // Mirrors doUndoChanges, so undo enablement follows the same checks.
        IStructuredSelection ss = getCurrentTreeSelection();
        if (UndoVersionableChangeAction.isValidSelection(ss) || UndoChangeDetailAction.isValidSelection(ss))
            return true;
        else
            return false;
    }

    /**
     * The port node is the only field guarded by the instance lock; the counts and widgets are
     * used without it.
     */
    private synchronized PortsNode getPortsNode() {
        return fPortsNode;
    }

    private synchronized void setPortsNode(PortsNode portsNode) {
        this.fPortsNode = portsNode;
    }

    private IStructuredSelection getCurrentTreeSelection() {
        // The cast relies on the viewer always returning a structured selection, which holds for
        // JFace structured viewers.
        return (IStructuredSelection) fTreeViewer.getSelection();
    }

    private void refreshTreeViewer() {
        // Skipped once the tree is disposed, for example when a posted refresh arrives after
        // dispose.
        if (fTreeViewer.getTree() != null && !fTreeViewer.getTree().isDisposed()) {
            // Save the expand elements and active selection, restore them after new input is computed
            Object[] expandedElements = fTreeViewer.getExpandedElements();
            IStructuredSelection selection = getCurrentTreeSelection();
            
            // Suspend redrawing to reduce flashing
            fTreeViewer.getTree().setRedraw(false);

            // A new input object is built on each refresh, which makes the viewer rebuild instead
            // of treating the input as unchanged.
            fTreeViewer.setInput(getTreeInput());
            fTreeViewer.setExpandedElements(expandedElements);
            
            // Resume re-drawing
            fTreeViewer.getTree().setRedraw(true);
            
            // Only a non-empty saved selection is restored; the first element is revealed before
            // the selection is reapplied.
            if (!selection.isEmpty()) {
                fTreeViewer.reveal(selection.getFirstElement());
                fTreeViewer.setSelection(selection, true);
            }
        }
    }

    private void performInitialTreeExpansion() {
        if (fTreeViewer.getTree() != null && !fTreeViewer.getTree().isDisposed()) {
            // Expands the tree three levels below the root.
            fTreeViewer.expandToLevel(3);
        }
    }

    private CurrentPortDetailsContentProviderInput getTreeInput() {
        IPreferenceStore prefStore = UiPlugin.getDefault().getPreferenceStore();
        // Defaults to showing resolved changes when the preference was never stored; the result is
        // frozen into the input along with the current port node.
        boolean showResolvedPortChanges = true;
        if (prefStore.contains("com.ibm.team.filesystem.ide.ui.show_resolved_port_changes")) { //$NON-NLS-1$
            showResolvedPortChanges = UiPlugin.getDefault().getPreferenceStore().getBoolean("com.ibm.team.filesystem.ide.ui.show_resolved_port_changes"); //$NON-NLS-1$
        }
        return new CurrentPortDetailsContentProviderInput(getPortsNode(), showResolvedPortChanges);
    }

    private void updateChangeInformation() {
        PortsNode portsNode = getPortsNode();
        // Walks the current port's change parents and each parent's versionable change nodes,
        // letting the recursion below count every level. Slot 0 collects resolved and slot 1
        // unresolved.
        if (portsNode != null && portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() != null) {
            int[] resolvedAndUnresolved = new int[2];

            CurrentPortNode currentPort = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
            for (VersionableChangeParentNode parentNode : currentPort.getPortChanges().getChildNodes()) {
                for (VersionableChangeNode versionableChangeNode : parentNode.getChildNodes()) {
                    computeResolvedAndUnresolved(versionableChangeNode, resolvedAndUnresolved);
                }
            }

            fNumChangesResolved = resolvedAndUnresolved[0];
            fNumChangesUnresolved = resolvedAndUnresolved[1];
        } else {
            // Without a ports node or a current port both counts are zero, so the status shows no
            // changes, but no completion prompt follows because that also needs a current port.
            fNumChangesResolved = 0;
            fNumChangesUnresolved = 0;
        }
    }

    private void computeResolvedAndUnresolved(VersionableChangeNode versionableChangeNode, int[] resolveAndUnresolved) {
        // An added or deleted node counts itself once, every child change detail counts once, and
        // the walk recurses into child versionable nodes. Example: an added resolved node with one
        // resolved and one unresolved detail, plus a modified child with one unresolved detail,
        // gives resolved 2 and unresolved 2.
        if (versionableChangeNode.isAdded() || versionableChangeNode.isDeleted()) {
            if (versionableChangeNode.isResolved()) {
                resolveAndUnresolved[0]++;
            } else {
                resolveAndUnresolved[1]++;
            }
        }

        for (AbstractChangeDetailNode changeDetailNode : versionableChangeNode.getChildChangeDetailNodes()) {
            if (changeDetailNode.isResolved()) {
                resolveAndUnresolved[0]++;
            } else {
                resolveAndUnresolved[1]++;
            }
        }

        for (VersionableChangeNode childNode : versionableChangeNode.getChildVersionableChangeNodes()) {
            computeResolvedAndUnresolved(childNode, resolveAndUnresolved);
        }
    }

    /**
     * Informs the user once per current port node when no unresolved changes remain. The prompt is
     * shown again only after the current port node changes or unresolved changes appear in between.
     */
    private void promptIfAllChangesAreDone() {
        PortsNode portsNode = getPortsNode();
        // Prompts only when the current port has no unresolved items, which includes a port whose
        // resolved and unresolved counts are both zero.
        if (fNumChangesUnresolved == 0 && portsNode != null && portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode() != null) {
            final CurrentPortNode currentPort = portsNode.getChildCurrentPortContainerNode().getChildCurrentPortNode();
            // Equality with the last prompted node suppresses repeats, so later refreshes of the
            // same finished port do not stack more dialogs.
            if (!currentPort.equals(fLastPromptFromChangesDone)) {
                // Recorded before the dialog is posted, so a refresh that runs before the dialog
                // shows still sees the port as already prompted.
                fLastPromptFromChangesDone = currentPort;
                if (fShell != null) {
                    // Posted with asyncExec so the dialog opens after the current refresh finishes
                    // instead of blocking in the middle of it.
                    fShell.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            String dialogTitle = Messages.CurrentPortDetailsControl_MERGE_COMPLETE_DIALOG_TITLE;
                            IChangeSet targetChangeSet = currentPort.getPortTargetChangeSet();
                            // A target change set with no changes gets a warning; a null target or
                            // one with changes gets the plain information dialog.
                            if (targetChangeSet != null && targetChangeSet.changes().isEmpty()) { 
                                String dialogMessage = Messages.CurrentPortDetailsControl_MERGE_COMPLETE_WITH_ALL_NO_OPS_DIALOG_MESSAGE;
                                MessageDialog.openWarning(fShell, dialogTitle, dialogMessage);
                            } else {
                            	String dialogMessage = Messages.CurrentPortDetailsControl_MERGE_COMPLETE_DIALOG_MESSAGE;
                                MessageDialog.openInformation(fShell, dialogTitle, dialogMessage);
                            }
                        }
                    });
                }
            }
        } else {
            // Once not all changes are done, there is no last prompted current port node
            fLastPromptFromChangesDone = null;
        }
    }

    private void refreshStatusLabel() {
        if (fStatusLabel != null && !fStatusLabel.isDisposed()) {
            fStatusLabel.setText(getStatusLabelText());
        }
    }

    private void addTreeContextMenu() {
        // A menu manager that allows all items except the three launch submenus, whose filters
        // appear below.
        fMenuManager = new MenuManagerWithDefaultAdditions() {
            @Override
            protected boolean allowItem(IContributionItem itemToAdd) {
                // Filter out the run, debug and profile launch submenus
                if ("org.eclipse.debug.ui.contextualLaunch.run.submenu".equals(itemToAdd.getId())) { //$NON-NLS-1$
                    return false;
                }
                if ("org.eclipse.debug.ui.contextualLaunch.debug.submenu".equals(itemToAdd.getId())) { //$NON-NLS-1$
                    return false;
                }
                if ("org.eclipse.debug.ui.contextualLaunch.profile.submenu".equals(itemToAdd.getId())) { //$NON-NLS-1$
                    return false;
                }
                return super.allowItem(itemToAdd);
            }
        };

        // Creates the standard group slots that contributions registered through the part site are
        // placed into.
        ContextMenuHelper.buildStandardContextMenuGroups(fMenuManager);
        final Menu menu = fMenuManager.createContextMenu(fTreeViewer.getTree());
        fTreeViewer.getTree().setMenu(menu);

        // Makes the first available open action the default item, if it is enabled
        menu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent e) {
                MenuItem menuItem = null;
                // The preference picks between the external and internal variant of each open
                // action. Ids are tried in order (generic open, conflict open, versionable change
                // compare, content detail compare), and the first item found wins.
                boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                if (useExternalCompareTool) {
                    menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction"); //$NON-NLS-1$
                } else {
                    menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.ui.changes.actions.OpenAction"); //$NON-NLS-1$
                }
                if (menuItem == null) {
                    if (useExternalCompareTool) {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.ui.changes.actions.OpenConflictInExternalCompareAction"); //$NON-NLS-1$
                    } else {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.ui.changes.actions.conflict.OpenAction"); //$NON-NLS-1$
                    }
                }
                if (menuItem == null) {
                    if (useExternalCompareTool) {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode.actions.OpenContentChangeInExternalCompareAction"); //$NON-NLS-1$
                    } else {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode.actions.OpenContentChangeInCompareEditorAction"); //$NON-NLS-1$
                    }
                }
                if (menuItem == null) {
                    if (useExternalCompareTool) {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode.actions.OpenContentChangeInExternalCompareAction"); //$NON-NLS-1$
                    } else {
                        menuItem = MenuUtil.findItemForAction(menu, "com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.ContentChangeDetailNode.actions.OpenContentChangeInCompareEditorAction"); //$NON-NLS-1$
                    }
                }
                
                // A found but disabled item is dropped, and setDefaultItem with null clears any
                // default left over from the previous time the menu was shown.
                if (menuItem != null && !menuItem.isEnabled()) {
                    menuItem = null;
                }
                menu.setDefaultItem(menuItem);
            }
        });
        
		// Adds one item to the menu that fully expands every selected tree element.
		PushAction expandChildrenContextMenuAction = new PushAction(Messages.CurrentPortDetailsControl_EXPAND_CHILDREN_ACTION_LABEL, new Runnable() {
			@Override
			public void run() {
				expandChildrenContextAction();
			}
		});
        fMenuManager.add(new ActionExtContributionItem(expandChildrenContextMenuAction));

        // Registration lets workbench menu contributions for CONTROL_ID appear here, using the
        // tree viewer as the selection provider.
        fParentPartSite.registerContextMenu(CONTROL_ID, fMenuManager, fTreeViewer);
    }

    private void expandChildrenContextAction() {
		if (fTreeViewer != null) {
		    // Each selected element is expanded through all levels, not just one.
		    List selections = getCurrentTreeSelection().toList();			
		    for (Object selection : selections) {
		        fTreeViewer.expandToLevel(selection, AbstractTreeViewer.ALL_LEVELS);
		    }
		}
	}
    
    private void addTreeDragSupport() {
        // Drag and drop both carry the local selection; the drop adapter receives this control
        // itself.
        fTreeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new CurrentPortDetailsDragAdapter(fTreeViewer));
    }

    private void addTreeDropSupport() {
        fTreeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new CurrentPortDetailsDropTargetAdapter(this));
    }

    private void addTreeTooltipSupport() {
        new CustomTreeViewerTooltipSupport(fTreeViewer, true, true) {
            @Override
            protected Object doResolve(Object element) {
                // Elements without a domain adapter fall back to the model instance of an
                // IModelAccessor, and to null otherwise; elements with an adapter use the default
                // resolution.
                if (DomainAdapterUtils.getDomainAdapter(element) == null) {
                    if (element instanceof IModelAccessor) {
                        return ((IModelAccessor) element).getModelInstance();
                    } else {
                        return null;
                    }
                } else {
                    return super.doResolve(element);
                }
            }

            protected void hoverToolTipOpened() {
                // Hover tooltips are made not openable, and openRequested does nothing, so
                // clicking a tooltip never opens the element.
                setOpenable(false);
            }

            protected void openRequested(Object element) {
            }
        };
    }

    private ISelectionChangedListener getSelectionChangedListener() {
        return new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateEnablement();
            }
        };
    }

    private IOpenListener getOpenListener() {
        return new IOpenListener() {
            // Selections that are not structured or are empty are ignored.
            public void open(OpenEvent event) {
                ISelection selection = event.getSelection();
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                    List elements = structuredSelection.toList();
                    if (elements != null && elements.size() > 0) {
                        handleOpenTreeElements(elements);
                    }
                }
            }
        };
    }

    private void handleOpenTreeElements(List elements) {
        // Elements are handled one at a time with a fixed priority: local change, then conflict
        // item, then versionable or content-detail node, then the generic open path.
        for (Object element : elements) {
            AbstractActionDelegate actionDelegate = null;            
            
            if (element instanceof ILocalChange) {
                ILocalChange change = (ILocalChange) element;
                // For an openable local change the internal compare runs at once and the loop
                // moves to the next element. Note that the compare receives the whole current tree
                // selection, not only this element. With the external tool chosen, a delegate is
                // set up instead.
                if (OpenShareableInCompareAction.isOpenable(change)) {
                    boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                    if (!useExternalCompareTool) {
                        OpenShareableInCompareAction action = new OpenShareableInCompareAction(fParentPartSite.getPage(), getCurrentTreeSelection());
                        action.run();
                        continue;
                    } else {
                        actionDelegate = new OpenShareableInExternalCompareAction();
                    }
                }
            }

            if (element instanceof IConflictItem) {
                // Same handling as local changes, but for conflict items: internal compare runs at
                // once, while the external tool becomes a delegate.
                if (OpenConflictInCompareAction.isOpenable((IConflictItem) element)) {
                    boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                    if (!useExternalCompareTool) {
                        OpenConflictInCompareAction action = new OpenConflictInCompareAction(fParentPartSite.getPage(), getCurrentTreeSelection());
                        action.run();
                        continue;
                    } else {
                        actionDelegate = new OpenConflictInExternalCompareAction();
                    }
                }
            }

            // These node types always pick a delegate and replace one chosen above.
            if (element instanceof VersionableChangeNode || element instanceof ContentChangeDetailNode) {
                boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
                if (useExternalCompareTool) {
                    actionDelegate = new OpenVersionableChangeInExternalCompareAction();
                } else {
                    actionDelegate = new OpenVersionableChangeInCompareEditorAction();
                }
            }
            
            if (actionDelegate != null) {
                IStructuredSelection ss = new StructuredSelection(element);
                actionDelegate.init(fParentPartSite.getPart());
                // The throwaway Action only receives the enablement the delegate computes in
                // selectionChanged; the delegate runs only if that left it enabled.
                Action tempAction = new Action() {};
                actionDelegate.selectionChanged(tempAction, ss);
                if (tempAction.isEnabled()) {
                    actionDelegate.run(fShell, fParentPartSite.getPage(), ss);
                }
                // An element that produced a delegate never reaches the generic open path, whether
                // or not the delegate ran.
                continue;
            }

            // Open the underlying work item instead of its file system wrapper
            if (element instanceof IFileSystemWorkItem) {
                IFileSystemWorkItem workItem = (IFileSystemWorkItem) element;
                // Replaces the wrapper with its work item so the generic open action is looked up
                // for the work item itself.
                element = workItem.getWorkItem();
            }
            
            IWorkbenchRunnable genericOpenAction = OpenAction.getActionFor(element);
            if (genericOpenAction != null) {
                genericOpenAction.run(fParentPartSite.getShell(), fParentPartSite.getPage(), new StructuredSelection(element));
            } else {
                // With no open action the element's expansion is toggled: an expanded element
                // collapses through all levels, a collapsed one opens one level and is revealed
                // when a first change is found beneath it.
                if (fTreeViewer.getExpandedState(element)) {
                    fTreeViewer.collapseToLevel(element, AbstractTreeViewer.ALL_LEVELS);
                } else {
                    fTreeViewer.expandToLevel(element, 1);
                    Object firstChange = ChangesSorter.findFirstChange(fTreeViewer, element, null, true);
                    if (firstChange != null) {
                        fTreeViewer.reveal(element);
                    }
                }
            }
        }
    }

    private void updateEnablement() {
        // Each existing, undisposed button is enabled exactly when its matching
        // isValidSelectionFor check accepts the current tree selection.
        if (fMergeButton != null && !fMergeButton.isDisposed()) {
            fMergeButton.setEnabled(isValidSelectionForMerge());
        }
        if (fAutoResolveButton != null && !fAutoResolveButton.isDisposed()) {
            fAutoResolveButton.setEnabled(isValidSelectionForAutoResolve());
        }
        if (fResolveWithProposedButton != null && !fResolveWithProposedButton.isDisposed()) {
            fResolveWithProposedButton.setEnabled(isValidSelectionForResolveWithProposed());
        }
        if (fMarkAsResolvedButton != null && !fMarkAsResolvedButton.isDisposed()) {
            fMarkAsResolvedButton.setEnabled(isValidSelectionForMarkAsResolved());
        }
        if (fMarkAsUnresolvedButton != null && !fMarkAsUnresolvedButton.isDisposed()) {
            fMarkAsUnresolvedButton.setEnabled(isValidSelectionForMarkAsUnresolved());
        }
        if (fUndoChangesButton != null && !fUndoChangesButton.isDisposed()) {
            fUndoChangesButton.setEnabled(isValidSelectionForUndo());
        }
    }

    /**
     * Creates a composite, using the toolkit when one is available.
     */
    private Composite createComposite(Composite parent) {
        if (fToolkit != null) {
            return fToolkit.createComposite(parent);
        } else {
            return new Composite(parent, SWT.NONE);
        }
    }

    /**
     * Creates a tree, using the toolkit when one is available.
     */
    private Tree createTree(Composite parent, int style) {
        if (fToolkit != null) {
            return fToolkit.createTree(parent, style);
        } else {
            return new Tree(parent, style);
        }
    }

    /**
     * Creates a label, using the toolkit when one is available.
     */
    private Label createLabel(Composite parent, String text) {
        if (fToolkit != null) {
            return fToolkit.createLabel(parent, text);
        } else {
            Label label = new Label(parent, SWT.NONE);
            // Only the plain SWT branch guards against null text; the toolkit branch passes the
            // text through as given.
            if (text != null) {
                label.setText(text);
            }
            return label;
        }
    }

    /**
     * Creates a push button.
     */
    private Button createPushButton(Composite parent, String text, SelectionListener listener) {
        return createButton(parent, text, listener, SWT.PUSH);
    }

    /**
     * Helper method for creating a button.
     * 
     * @param parent
     *            parent composite
     * @param text
     *            button text
     * @param listener
     *            selection listener
     * @param style
     *            SWT style
     * @return button widget
     */
    private Button createButton(Composite parent, String text, SelectionListener listener, int style) {
        Button button;
        if (fToolkit != null) {
            button = fToolkit.createButton(parent, text, style);
        } else {
            button = new Button(parent, SWT.PUSH);
            button.setText(text);
        }
        button.addSelectionListener(listener);
        // The width hint is the larger of the text's natural width and the JFace minimum button
        // width. For example, a natural width of 40 with a minimum of 60 gives 60, keeping short
        // labels from producing narrow buttons.
        int minX = Math.max(button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x, LayoutConstants.getMinButtonSize().x);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).hint(minX, SWT.DEFAULT).applyTo(button);
        return button;
    }

    /**
     * Pairs the port node with the show-resolved flag as they were when getTreeInput ran. A new
     * instance per refresh gives the content provider both values at once.
     */
    public class CurrentPortDetailsContentProviderInput {
        private PortsNode fPortsNode;
        private boolean fShowResolvedChanges;

        public CurrentPortDetailsContentProviderInput(PortsNode portNode, boolean showResolvedChanges) {
            this.fPortsNode = portNode;
            this.fShowResolvedChanges = showResolvedChanges;
        }

        public PortsNode getPortsNode() {
            return fPortsNode;
        }

        public boolean isShowResolvedChanges() {
            return fShowResolvedChanges;
        }
    }

}
