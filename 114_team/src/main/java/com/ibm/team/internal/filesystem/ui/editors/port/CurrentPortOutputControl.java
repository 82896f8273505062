/*
 * Builds and drives an SWT panel for the current port of one component in one workspace
 * connection: a tree whose input is the port node cached by PortsCacheManager, Complete and
 * Abandon buttons, a create-link check box and a status line. requestRefresh re-reads the cached
 * node into the tree, then recomputes the status text, the check box visibility and the enablement
 * of every control. The status text and the Complete button both read the first top-level tree
 * item, so the tree has to be refreshed before them. Comment renaming is started by a slow second
 * click on an item or by the global RENAME handler, and both paths end in textEdit. Opening a tree
 * element leads to a compare editor, a generic open action or an expand/collapse, and dispose
 * releases the image, the RENAME handler and the widgets.
 */
package com.ibm.team.internal.filesystem.ui.editors.port;

import com.ibm.team.filesystem.ide.ui.internal.actions.port.AbortCurrentPortAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.port.CompleteCurrentPortAction;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.CurrentPortNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.PortsNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.model.VersionableChangeParentNode;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.RenameChangeSetUtil;
import com.ibm.team.filesystem.ui.changes.RenameRemoteActivityComment;
import com.ibm.team.filesystem.ui.changes.actions.OpenAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.configuration.ChangesSorter;
import com.ibm.team.filesystem.ui.changes.views.CommentComposite;
import com.ibm.team.filesystem.ui.changes.views.CommentTextListener;
import com.ibm.team.filesystem.ui.changes.views.InternalConvertingSelectionProvider;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.filesystem.ui.changes.views.zoom.workitems.IZoomWorkItemRoot;
import com.ibm.team.foundation.rcp.core.IModelAccessor;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewerTooltipSupport;
import com.ibm.team.internal.filesystem.ui.util.MenuUtil;
import com.ibm.team.jface.preview.DomainAdapterUtils;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.ActionExtContributionItem;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.viewers.MenuManagerWithDefaultAdditions;
import com.ibm.team.repository.rcp.ui.openactions.IWorkbenchRunnable;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.OpenStrategy;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.TextActionHandler;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.ide.IDE;

/**
 * Holds the widgets, listeners and actions for a single workspace/component pair. The caller
 * builds it, places getComposite in its own layout, calls requestRefresh to resync with the cache,
 * and calls dispose when finished.
 */
public class CurrentPortOutputControl {

	/**
	 * The context menu is registered with the part site under this id, so menu contributions can
	 * target this tree.
	 */
	public static final String CONTROL_ID = "com.ibm.team.internal.filesystem.ui.editors.port.CurrentPortPage.CurrentPortOutputControl"; //$NON-NLS-1$

	private IWorkspaceConnection fWorkspace;
	private IComponent fComponent;
	private IOperationRunner fOpRunner;
	private IWorkbenchPartSite fParentPartSite;
	private FormToolkit fToolkit;
	private Composite fComposite;
	/**
	 * Height hint, in pixels, for the tree; the width is left at SWT.DEFAULT so the grid layout
	 * decides it.
	 */
	private final int TREE_VIEWER_HINT = 100;
	private Tree fTree;
	private CustomTreeViewer fTreeViewer;
	private LocalWorkspaceChangesViewLabelProvider fLabelProvider;
	private MenuManager fMenuManager;
	private Button fCompleteCurrentPortButton;
	private Button fAbandonCurrentPortButton;
	private Button fCreatePortLinkButton;
	private Image fInfoImage;
	private Label fStatusLabel;
	private IActionBars fActionBars;
	private TextActionHandler fTextActionHandler;
	private TreeEditor fTreeEditor;
	/**
	 * The single tree item selected on the previous click. A second click on this same item arms
	 * the delayed rename; null means no item is armed.
	 */
	private TreeItem fLastEditItem;
	/**
	 * True from the moment the rename timer is armed until it runs. If a different item is
	 * selected in that window, the stored item is reset to null instead of the new item.
	 */
	private boolean fAlreadyRenaming = false;
	/**
	 * Runs on the display timer after a slow second click. It opens the comment editor on the
	 * stored item if that item still exists, then stores the next item.
	 */
	private Runnable fRenameChangeRunnable = new Runnable () {
		@Override
        public void run() {
			TreeItem item = null;
			// Nothing is edited once the tree is gone. item then stays null, which clears the
			// stored item below.
			if (fTree != null && !fTree.isDisposed()) {
				if (fLastEditItem != null && !fLastEditItem.isDisposed()) {
					TreeItem[] items = new TreeItem[] {fLastEditItem};
					textEdit(items);
				}
				// Only a single selection is kept; an empty or multiple selection leaves item
				// null.
				TreeItem[] items = fTree.getSelection();
				item = items != null && items.length == 1 ? items[0]
						: null;
			}
			fAlreadyRenaming = false;
			// If the selection is still the item just edited, it is cleared, so the next click
			// only re-arms the item instead of starting a second edit. Any other single selection
			// becomes the new candidate.
			fLastEditItem = item == fLastEditItem ? null : item;
		}
	};
	/**
	 * Handler for the global RENAME action. isRenameActionEnabled is checked again when the action
	 * runs, so it acts only while the tree has focus and every selected element allows renaming.
	 * It then edits the whole selection.
	 */
	private Action fRenameChangeSetAction = new Action() {
		@Override
		public void run() {
			if (isRenameActionEnabled()) {
				textEdit();
			}
		}
	};

	public CurrentPortOutputControl(FormToolkit toolkit,
			IWorkbenchPartSite parentPartSite, IActionBars actionBars,
			Composite parent, IWorkspaceConnection workspace,
			IComponent component, IOperationRunner operationRunner) {
		// Five arguments are asserted non-null; toolkit and actionBars are not checked here.
		Assert.isNotNull(parentPartSite);
		Assert.isNotNull(parent);
		Assert.isNotNull(workspace);
		Assert.isNotNull(component);
		Assert.isNotNull(operationRunner);
		fToolkit = toolkit;
		fParentPartSite = parentPartSite;
		fActionBars = actionBars;
		// A TextActionHandler routes the workbench's global text edit actions to any Text control
		// added to it. textEdit adds each comment editor to it, and endTextEdit removes it again.
		fTextActionHandler = new TextActionHandler(actionBars);
		fWorkspace = workspace;
		fComponent = component;
		fOpRunner = operationRunner;

		// Create the controls.
		fComposite = createComposite(parent);
		// The outer grid has two columns: the tree sits on the left and the button bar on the
		// right. The check box and the status row each span both columns.
		GridDataFactory.fillDefaults().grab(true, true).applyTo(fComposite);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fComposite);
		{
			Composite treeComposite = createComposite(fComposite);
			GridDataFactory.fillDefaults().grab(true, true)
					.applyTo(treeComposite);
			GridLayoutFactory.fillDefaults().numColumns(1)
					.applyTo(treeComposite);
			{
				fTree = createTree(treeComposite, SWT.BORDER | SWT.MULTI
						| SWT.H_SCROLL | SWT.V_SCROLL);
				GridDataFactory.fillDefaults().grab(true, true)
						.hint(SWT.DEFAULT, TREE_VIEWER_HINT).span(1, 2)
						.applyTo(fTree);
				fTreeViewer = new CustomTreeViewer(fTree);
				fLabelProvider = new LocalWorkspaceChangesViewLabelProvider(
						true);
				ILabelDecorator labelDecorator = new LocalSynchronizeDecorator(
						true);
				// The decorator wraps the label provider for display. fLabelProvider is still kept
				// on its own, because the comment editor calls beginEditChangeSet and
				// endEditChangeSet on it directly.
				fTreeViewer.init(new DecoratingLabelProvider(fLabelProvider,
						labelDecorator));
				fTreeViewer
						.setContentProvider(new CurrentPortOutputContentProvider());
				fTreeViewer.setComparator(new CurrentPortOutputComparator());
				// The input is whatever the cache holds for this repository, workspace and
				// component. The other methods in this class check this node for null before using
				// it.
				fTreeViewer.setInput(PortsCacheManager.getInstance().getPortNode(
						fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent));
				fTreeViewer.addSelectionChangedListener(getSelectionChangedListener());
				fTreeViewer.addOpenListener(getOpenListener());
				// Edit support is added before the context menu, so fTreeEditor and the RENAME
				// handler exist once the rest of the tree wiring is in place.
				addTreeEditCommentSupport();
				addTreeContextMenu();
				addTreeDragSupport();
				addTreeTooltipSupport();
			}
		}
		{
			// Create the control button bar.
			Composite buttonBar = createComposite(fComposite);
			buttonBar.setLayoutData(new GridData(SWT.END,
					SWT.FILL, false, true));
			buttonBar.setLayout(new GridLayout(1, false));
			{
				// Create the Complete button.
				fCompleteCurrentPortButton = createPushButton(
						buttonBar,
						Messages.CurrentPortOutputControl_COMPLETE_BUTTON_LABEL,
						new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								doCompleteCurrentPort();
							}
						});
				// Enabled for now only; the requestRefresh call at the end of the constructor sets
				// the real state.
				fCompleteCurrentPortButton.setEnabled(true);
			}
			{
				// Create the Abandon button.
				fAbandonCurrentPortButton = createPushButton(buttonBar,
						Messages.CurrentPortOutputControl_ABANDON_BUTTON_LABEL,
						new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								doAbandonCurrentPort();
							}
						});
				fAbandonCurrentPortButton.setEnabled(true);
			}
		}
		{
			// Create the Create Link check box.
			fCreatePortLinkButton = createCheckBoxButton(
					fComposite,
					Messages.CurrentPortOutputControl_CREATE_LINK_BUTTON_LABEL,
					new SelectionAdapter() {
					});
			// Checked by default. isCreatePortLink only reads this state while the check box is
			// visible.
			fCreatePortLinkButton.setSelection(true);
			GridDataFactory.fillDefaults().grab(false, false).span(2, 1)
					.applyTo(fCreatePortLinkButton);
		}
		{
			// Create the status bar.
			Composite infoComposite = createComposite(fComposite);
			infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
					false, 2, 1));
			infoComposite.setLayout(new GridLayout(2, false));
			{
				Label infoIcon = new Label(infoComposite, SWT.NONE);
				// This control owns the image it creates here, and dispose releases it.
				fInfoImage = ImagePool.INFO_OBJ.createImage();
				infoIcon.setImage(fInfoImage);
				// Negative horizontal indents pull the icon and the label toward the left edge of
				// the row.
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
						.grab(false, false).span(1, 1).indent(-7, 0)
						.applyTo(infoIcon);
				// The tree already has its input at this point, so the initial status text can
				// read the first tree item.
				fStatusLabel = toolkit.createLabel(infoComposite,
						getStatusLabelText());
				GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
						.grab(true, false).span(1, 1).indent(-2, 0)
						.applyTo(fStatusLabel);
			}
		}

		// Runs once every widget exists, because each refresh and enablement step skips widgets
		// that are still null.
		requestRefresh();
	}

	/**
	 * Return the top-level control of this control group.
	 * 
	 * @return Composite
	 */
	public Composite getComposite() {
		return fComposite;
	}

	/**
	 * Return the tree-viewer that lists the current port.
	 * 
	 * @return TreeViewer
	 */
	public CustomTreeViewer getTreeViewer() {
		return fTreeViewer;
	}

	/**
	 * @return LocalWorkspaceChangesViewLabelProvider
	 */
	public LocalWorkspaceChangesViewLabelProvider getLabelProvider() {
		return fLabelProvider;
	}

	/**
	 * @return TreeEditor
	 */
	public TreeEditor getTreeEditor() {
		return fTreeEditor;
	}

	/**
	 * Ask the control group to refresh
	 */
	public void requestRefresh() {
		// Refresh the controls.
		refreshTreeViewer();
		refreshStatusLabel();
		updateCreatePortLinkButtonVisibility();
		// Update the control enablement.
		updateEnablement();
	}

	/**
	 * Turn the whole control group on or off.
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		// Each widget is checked for null or disposal so the method can be called at any time. The
		// create-link check box is not changed here.
		if (fTreeViewer != null && !fTreeViewer.getTree().isDisposed()) {
			fTreeViewer.getTree().setEnabled(enabled);
		}
		if (fCompleteCurrentPortButton != null
				&& !fCompleteCurrentPortButton.isDisposed()) {
			fCompleteCurrentPortButton.setEnabled(enabled);
		}
		if (fAbandonCurrentPortButton != null
				&& !fAbandonCurrentPortButton.isDisposed()) {
			fAbandonCurrentPortButton.setEnabled(enabled);
		}

		// Re-enabling runs updateEnablement so that buttons which should stay off are turned off
		// again, for example Complete when there is no change set. Disabling simply leaves every
		// control off.
		if (enabled) {
			updateEnablement();
		}
	}

	public boolean setInitialFocus() {
		// Returns SWT's setFocus result; the comment editor's callback input uses this to give
		// focus back to the tree.
		return fTreeViewer.getControl().setFocus();
	}

	/**
	 * Return whether the user has request the changeSet be completed and a Port
	 * Link created.
	 * 
	 * @return boolean <b>true</b> to complete the current port and create a
	 *         linked port; otherwise <b>false</b> to just complete the deliver
	 *         of the current port. Always <b>false</b> if the "Create port
	 *         link" check-box is not visible.
	 */
	public boolean isCreatePortLink() {
		// A hidden check box always yields false, whatever its checked state.
		return fCreatePortLinkButton.isVisible() ? fCreatePortLinkButton
				.getSelection() : false;
	}

	/**
	 * @return String representing the status of the current change set.
	 */
	public String getStatusLabelText() {
		String statusText = ""; //$NON-NLS-1$
		// The status is worked out from the cached port node together with the first item of the
		// tree.
		PortsNode portsNode = PortsCacheManager.getInstance().getPortNode(
				fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
		// If there is no node or no current port, the text is the no-change-set message.
		if (portsNode != null
				&& portsNode.getChildCurrentPortContainerNode()
						.getChildCurrentPortNode() != null) {
			CurrentPortNode currentPort = portsNode
					.getChildCurrentPortContainerNode().getChildCurrentPortNode();
			IOutgoingRemoteActivity outgoingChangeSet = null;
			Tree tree = fTreeViewer.getTree();
			// The outgoing change set is taken only from the first top-level tree item, and only
			// if that item's data is an IOutgoingRemoteActivity.
			if (tree != null && tree.getItemCount() > 0) {
				TreeItem treeItem = tree.getItem(0);
				if (treeItem != null
						&& treeItem.getData() instanceof IOutgoingRemoteActivity) {
					outgoingChangeSet = (IOutgoingRemoteActivity) treeItem
							.getData();
				}
			}
			if (outgoingChangeSet == null) {
				statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_NO_CHANGE_SET;
			} else {
				IChangeSet changeSet = outgoingChangeSet.getChangeSet();
				// A change set that is missing or has zero changes gives the empty-change-set
				// message.
				if (changeSet == null || changeSet.changes().size() == 0) {
					statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_EMPTY_CHANGE_SET;
				} else {
					int numMissingFiles = getNumMissingFiles(
							outgoingChangeSet, currentPort);
					int numAdditionalFiles = getNumAdditionalFiles(
							outgoingChangeSet, currentPort);
					// Each count falls into one of three bands (0, 1 or more than 1), which gives
					// nine messages. For example, 2 missing and 1 extra picks MANY_MISSING_1_EXTRA
					// with 2 bound into it. Both counts are never negative, so one branch always
					// matches.
					if (numMissingFiles == 0 && numAdditionalFiles == 0) {
						statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_NO_MISSING_OR_EXTRA;
					} else if (numMissingFiles == 0 && numAdditionalFiles == 1) {
						statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_1_EXTRA;
					} else if (numMissingFiles == 0 && numAdditionalFiles > 1) {
						statusText = NLS
								.bind(Messages.CurrentPortOutputControl_STATUS_TEXT_MANY_EXTRA,
										numAdditionalFiles);
					} else if (numMissingFiles == 1 && numAdditionalFiles == 0) {
						statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_1_MISSING;
					} else if (numMissingFiles == 1 && numAdditionalFiles == 1) {
						statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_1_MISSING_1_EXTRA;
					} else if (numMissingFiles == 1 && numAdditionalFiles > 1) {
						statusText = NLS
								.bind(Messages.CurrentPortOutputControl_STATUS_TEXT_1_MISSING_MANY_EXTRA,
										numAdditionalFiles);
					} else if (numMissingFiles > 1 && numAdditionalFiles == 0) {
						statusText = NLS
								.bind(Messages.CurrentPortOutputControl_STATUS_TEXT_MANY_MISSING,
										numMissingFiles);
					} else if (numMissingFiles > 1 && numAdditionalFiles == 1) {
						statusText = NLS
								.bind(Messages.CurrentPortOutputControl_STATUS_TEXT_MANY_MISSING_1_EXTRA,
										numMissingFiles);
					} else if (numMissingFiles > 1 && numAdditionalFiles > 1) {
						statusText = NLS
								.bind(Messages.CurrentPortOutputControl_STATUS_TEXT_MANY_MISSING_MANY_EXTRA,
										numMissingFiles, numAdditionalFiles);
					}
				}
			}
		} else {
			statusText = Messages.CurrentPortOutputControl_STATUS_TEXT_NO_CHANGE_SET;
		}
		return statusText;
	}

	/**
	 * Dispose any controls, images, etc. used by this control group.
	 */
	public void dispose() {
		// Dispose of the image.
		if (fInfoImage != null && !fInfoImage.isDisposed()) {
			fInfoImage.dispose();
			fInfoImage = null;
		}
		// The RENAME handler is removed so the action bars no longer point at this control's
		// action. updateActionBars makes the removal take effect.
		if (fActionBars != null) {
			fActionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(),
					null);
			fActionBars.updateActionBars();
		}
		// Dispose of the controls.
		if (fComposite != null && !fComposite.isDisposed()) {
			// Disposing the top composite also disposes its children, including the tree and the
			// buttons.
			fComposite.dispose();
			fComposite = null;
		}

		// updateEnablement checks fRenameChangeSetAction for null, so a late call after dispose
		// skips it.
		fRenameChangeRunnable = null;
		fRenameChangeSetAction = null;
	}

	/**
	 * Handle the complete current port button push.
	 */
	private void doCompleteCurrentPort() {
		// Repeats the same check that drives the button's enablement, so a click is ignored unless
		// the first tree item is an outgoing change set with at least one change.
		if (isCompleteCurrentPortButtonEnabled()) {
			CompleteCurrentPortAction.completeCurrentPort(fWorkspace, fComponent,
					isCreatePortLink(), fParentPartSite.getPart(), fOpRunner);
		}
	}

	/**
	 * @return boolean whether the Complete button should be enabled.
	 */
	private boolean isCompleteCurrentPortButtonEnabled() {
		// Uses the same first-item lookup as getStatusLabelText.
		IOutgoingRemoteActivity outgoingChangeSet = null;
		Tree tree = fTreeViewer.getTree();
		if (tree != null && tree.getItemCount() > 0) {
			TreeItem treeItem = tree.getItem(0);
			if (treeItem != null
					&& treeItem.getData() instanceof IOutgoingRemoteActivity) {
				outgoingChangeSet = (IOutgoingRemoteActivity) treeItem
						.getData();
			}
		}
		if (outgoingChangeSet == null) {
			return false;
		}
		IChangeSet changeSet = outgoingChangeSet.getChangeSet();
		if (changeSet == null || changeSet.changes().size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Handle the abandon current port button push.
	 */
	private void doAbandonCurrentPort() {
		if (isAbandonCurrentPortButtonEnabled()) {
			AbortCurrentPortAction.abortCurrentPort(fWorkspace,
					fComponent, fParentPartSite.getPart(), fOpRunner);
		}
	}

	/**
	 * @return boolean whether there is a current port (delivered or not or
	 *         pending), so that the Abort button should be enabled.
	 */
	private boolean isAbandonCurrentPortButtonEnabled() {

		// Checks two sources: the client-side cache and the workspace connection's current patch
		// for this component.
		boolean uiHasCurrentPort = PortsCacheManager.getInstance().hasCurrentPort(
				fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
		// If either source reports a current port, the method returns true at the end.
		boolean serverHasCurrentPort = fWorkspace.getCurrentPatch(fComponent) != null;
		if (!uiHasCurrentPort && !serverHasCurrentPort) { 
			// If neither the client nor server has a current port, then maybe
			// it is pending.
			boolean uiHasPendingPorts = PortsCacheManager.getInstance()
					.hasPendingPorts(fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
			boolean serverHasPendingPorts = false;
			// The accept queue size is read only when neither source has a current port. A
			// ComponentNotInWorkspaceException leaves serverHasPendingPorts false.
			try {
				serverHasPendingPorts = fWorkspace.getAcceptQueueSize(fComponent) > 0;
			} catch (ComponentNotInWorkspaceException e) {
				//Don't care
			}
			// In this branch the result is true only when the connection's accept queue is
			// non-empty and the cache reports no pending ports. Cached pending ports on their own
			// give false.
			if (!uiHasPendingPorts && serverHasPendingPorts) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * @return boolean whether the Create Link button should be enabled.
	 */
	private boolean isCreatePortLinkButtonEnabled() {
		// True only when the cache has a current port whose port source change set is non-null.
		// With no current port at all, the check box stays visible (see
		// updateCreatePortLinkButtonVisibility) but is disabled.
		boolean isEnabled = false;
		PortsNode root = PortsCacheManager.getInstance().getPortNode(fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
		if (root != null) {
			CurrentPortNode currentPortNode = root.getChildCurrentPortContainerNode().getChildCurrentPortNode();
			if (currentPortNode != null && currentPortNode.getPortSourceChangeSet() != null) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	/**
	 * @return boolean true to enable rename action; otherwise false.
	 */
	private boolean isRenameActionEnabled() {
		boolean isEnabled = false;
		// Renaming needs the tree to have focus and a non-empty selection.
		if (fTreeViewer.getTree().isFocusControl()) {
			IStructuredSelection selection = getCurrentTreeSelection();
			if (selection != null && selection.size() > 0) {
				boolean validSelection = true;
				Iterator it = selection.iterator();
				while (it.hasNext()) {
					// Each selected element must get 0 or 1 from allowRename; the first element
					// with any other value disables the action.
					int allowRename = RenameChangeSetUtil.allowRename(it.next());
					if (allowRename != 0
							&& allowRename != 1) {
						validSelection = false;
						break;
					}
				}
				isEnabled = validSelection;
			}
		}
		return isEnabled;
	}

	/**
	 * @return IStructuredSelection non-<code>null</code> representing the
	 *         current tree selection.
	 */
	private IStructuredSelection getCurrentTreeSelection() {
		// A TreeViewer gives a structured selection; the callers here treat the result as
		// non-null.
		return (IStructuredSelection) fTreeViewer.getSelection();
	}

	private void refreshTreeViewer() {
		if (fTreeViewer.getTree() != null && !fTreeViewer.getTree().isDisposed()) {
			// The expanded elements and the selection are saved before setInput, because setInput
			// rebuilds all tree items.
			Object[] expandedElements = fTreeViewer.getExpandedElements();
			IStructuredSelection selection = getCurrentTreeSelection();
			// Redraw is turned off while the input and the expansion are rebuilt, then turned back
			// on.
			fTreeViewer.getTree().setRedraw(false);
			fTreeViewer.setInput(PortsCacheManager.getInstance().getPortNode(
					fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent));
			// Expansion is restored by matching elements, so only elements in the new input that
			// match saved ones are expanded again.
			fTreeViewer.setExpandedElements(expandedElements);
			fTreeViewer.getTree().setRedraw(true);
			// The first selected element is revealed, then the whole saved selection is restored
			// with reveal set to true.
			if (!selection.isEmpty()) {
				fTreeViewer.reveal(selection.getFirstElement());
				fTreeViewer.setSelection(selection, true);
			}
		}
	}

	/**
	 * Refresh the status message
	 */
	private void refreshStatusLabel() {
		if (fStatusLabel != null && !fStatusLabel.isDisposed()) {
			fStatusLabel.setText(getStatusLabelText());
		}
	}

	/**
	 * Update whether the Create Port Link button is displayed.
	 */
	private void updateCreatePortLinkButtonVisibility() {
		if (fCreatePortLinkButton != null
				&& !fCreatePortLinkButton.isDisposed()) {
			// The check box stays visible when there is no node or no current port. It is hidden
			// only when a current port exists without a port source change set.
			boolean isVisible = true;
			PortsNode root = PortsCacheManager.getInstance().getPortNode(fWorkspace.teamRepository(), fWorkspace.getResolvedWorkspace(), fComponent);
			if (root != null) {
				CurrentPortNode currentPortNode = root.getChildCurrentPortContainerNode().getChildCurrentPortNode();
				if (currentPortNode != null
						&& currentPortNode.getPortSourceChangeSet() == null) {
					isVisible = false;
				}
			}
			if (isVisible) {
				fCreatePortLinkButton.setVisible(true);
				GridDataFactory.fillDefaults().grab(false, false).span(2, 1)
						.applyTo(fCreatePortLinkButton);
			} else {
				fCreatePortLinkButton.setVisible(false);
				// exclude(true) removes the hidden check box from the grid layout, so no empty row
				// is left; the layout() call below applies the change.
				GridDataFactory.fillDefaults().grab(false, false).span(2, 1)
						.exclude(true).applyTo(fCreatePortLinkButton);
			}
			if (fComposite != null && !fComposite.isDisposed()) {
				fComposite.layout();
			}
		}
	}

	/**
	 * Add support for editing the comment of an item, through the Rename menu
	 * item, or through a slow double-click.
	 */
	private void addTreeEditCommentSupport() {

		// The TreeEditor places the comment editor over a tree item; textEdit sets its alignment
		// and its target item.
		fTreeEditor = new TreeEditor(fTree);

		fTree.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("unused")
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] items = fTree.getSelection();
				TreeItem item = items.length == 1 ? items[0] : null;
				// A click on the same single item that is already stored counts as a slow second
				// click. It arms the rename only when allowRename gives 0.
				if (item != null && item == fLastEditItem) {
					Object element = item.getData();
					if (RenameChangeSetUtil.allowRename(element) == 0) {
						// The delay is 1.5 times the platform double-click time; for example, 500
						// ms gives 750 ms. This leaves room for a real double-click to cancel the
						// rename first.
						int time = e.display.getDoubleClickTime() * 3 / 2;
						fAlreadyRenaming = true;
						e.display.timerExec(time, fRenameChangeRunnable);
					}
				} else {
					// A click on any other item becomes the new candidate. If a rename was already
					// armed, the candidate is cleared instead.
					fLastEditItem = fAlreadyRenaming ? null : item;
					fAlreadyRenaming = false;
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// A double-click fires a default selection, and timerExec with -1 cancels the
				// pending rename.
				e.display.timerExec(-1, fRenameChangeRunnable);
			}
		});

		fTree.addListener(SWT.FocusOut, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Losing focus cancels a pending rename, so no editor appears after focus has left
				// the tree.
				event.display.timerExec(-1, fRenameChangeRunnable);
			}
		});

		fTree.addListener(SWT.MenuDetect, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Opening the context menu also cancels a pending rename.
				event.display.timerExec(-1, fRenameChangeRunnable);
			}
		});

		// From this point the workbench RENAME command runs fRenameChangeSetAction; dispose and
		// the tooltip hooks unregister it and register it again.
		fActionBars.setGlobalActionHandler(ActionFactory.RENAME.getId(),
				fRenameChangeSetAction);

	}

	public void textEdit() {
		// Edits every selected item; a null entry in the selection stops the edit before anything
		// is created.
		TreeItem[] items = fTree.getSelection();
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null)
				return;
		}
		textEdit(items);
	}

	private void textEdit(TreeItem[] items) {
		// A null result from create ends the call before any widget is created.
		RenameRemoteActivityComment rename = RenameRemoteActivityComment.create(
				(Item[]) items, fTreeViewer, fParentPartSite);
		if (rename == null)
			return;
		// The editor is placed on the first item only, and its text starts with the first comment
		// that rename reports.
		TreeItem firstItem = items[0];
		if (firstItem != null) {
			String firstComment = rename.getFirstComment();
			CommentComposite commentComposite = new CommentComposite(fTree,
					firstComment);
			// Registering the text lets the global cut, copy and paste actions work inside it;
			// endTextEdit removes it again.
			fTextActionHandler.addText(commentComposite.getTextControl());
			// The editor fills the whole item cell and is aligned to the top left.
			fTreeEditor.grabHorizontal = true;
			fTreeEditor.grabVertical = true;
			fTreeEditor.horizontalAlignment = SWT.LEFT;
			fTreeEditor.verticalAlignment = SWT.TOP;
			// The listener calls back into this control for focus, the viewer, the editor, the
			// label provider and endTextEdit.
			CommentTextListener textListener = new CommentTextListener(
					commentComposite, rename,
					new CommentTextListener.CommentTextListenerInput() {
						@Override
						public boolean setFocus() {
							return setInitialFocus();
						}

						@Override
						public TreeViewer getTreeViewer() {
							return CurrentPortOutputControl.this.getTreeViewer();
						}

						@Override
						public TreeEditor getTreeEditor() {
							return CurrentPortOutputControl.this.getTreeEditor();
						}

						@Override
						public LocalWorkspaceChangesViewLabelProvider getLabelProvider() {
							return CurrentPortOutputControl.this.getLabelProvider();
						}

						@Override
						public void endTextEdit(Text textControl) {
							CurrentPortOutputControl.this.endTextEdit(textControl);
						}
					});
			CommentTextListener.addContentPropsalAdapter(commentComposite,
					textListener);
			fTreeEditor.setEditor(commentComposite, firstItem);
			// Opens the label provider's edit state for the activities being renamed; endTextEdit
			// closes it with endEditChangeSet.
			fLabelProvider.beginEditChangeSet(rename.getRemoteActivities(),
					firstComment);
		}
	}

	private void endTextEdit(Text textControl) {
		// Undoes the two registrations made in textEdit, in the reverse roles: the text leaves the
		// action handler and the label provider leaves its edit state.
		fTextActionHandler.removeText(textControl);
		fLabelProvider.endEditChangeSet();
	}

	/**
	 * Create the context menu of the tree and add the appropriate listeners.
	 * 
	 */
	private void addTreeContextMenu() {

		// Create the tree viewer context menu.
		fMenuManager = new MenuManagerWithDefaultAdditions() {
			@Override
			protected boolean allowItem(IContributionItem itemToAdd) {
				if ("com.ibm.team.filesystem.internal.rcp.ui.workitems.lcs.actions.LocateChangeSetsAction" //$NON-NLS-1$
						.equals(itemToAdd.getId())) {
					return false;
				}
				if ("com.ibm.team.filesystem.ui.actions.ReverseChangeAction" //$NON-NLS-1$
						.equals(itemToAdd.getId())) {
					return false;
				}
				if ("com.ibm.team.filesystem.ui.changes.actions.CopyChangeAction" //$NON-NLS-1$
						.equals(itemToAdd.getId())) {
					return false;
				}
				if ("com.ibm.team.filesystem.actions.copyWebURL" //$NON-NLS-1$
						.equals(itemToAdd.getId())) {
					return false;
				}
				if ("com.ibm.team.workitem.rcp.ui.addToFavoritesAction" //$NON-NLS-1$
						.equals(itemToAdd.getId())) {
					return false;
				}
				return super.allowItem(itemToAdd);
			}
		};
		// Sets up the standard groups before anything is added, because appendToGroup later
		// targets a named group in this manager.
		ContextMenuHelper.buildStandardContextMenuGroups(fMenuManager);

		// Attach the menu.
		final Menu menu = fMenuManager.createContextMenu(fTreeViewer.getTree());
		fTreeViewer.getTree().setMenu(menu);

		// Support link open of the change set.
		final IAction openLinkAction = new Action() {

			@Override
			public void run() {
				AbstractActionDelegate.execute(OpenAction.class,
						UIContext.createPartContext(fParentPartSite.getPart()),
						getCurrentTreeSelection());
			}
		};
		openLinkAction
				.setText(Messages.CurrentPortOutputControl_OPEN_LINK_ACTION_LABEL);
		// The same id is used later to find this item with MenuUtil and to remove it.
		openLinkAction
				.setId("com.ibm.team.filesystem.ui.changes.actions.link.OpenAction"); //$NON-NLS-1$

		// Allow an EXPAND ALL context menu action.
		PushAction expandChildrenContextMenuAction = new PushAction(
				Messages.CurrentPortOutputControl_EXPAND_CHILDREN_ACTION_LABEL,
				new Runnable() {
					@Override
					public void run() {
						expandChildrenContextAction();
					}
				});
		fMenuManager.add(new ActionExtContributionItem(
				expandChildrenContextMenuAction));

		// Customize set the default Open action for the tree to make
		// sure the tree and the tree's context menu appear to both open a
		// compare and not a text editor or other open action.
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {

				// Support adding and removing the "Open Link" changes
				// set action when the tree changes selection. Only do this if
				// every item in the viewer is a work item adaptor.
				boolean containsAllLinks = true;
				// containsAllLinks stays true only when the selection is non-empty and every
				// element is an IFileSystemWorkItem or an IZoomWorkItemRoot with a non-null work
				// item.
				if (!getCurrentTreeSelection().isEmpty()) {
					for (Iterator iterator = getCurrentTreeSelection().toList()
							.iterator(); iterator.hasNext();) {
						Object element = iterator.next();
						if (!(element instanceof IFileSystemWorkItem || element instanceof IZoomWorkItemRoot)
								|| (element instanceof IZoomWorkItemRoot && ((IZoomWorkItemRoot) element)
										.getWorkItem() == null)) {
							containsAllLinks = false;
							break;
						}
					}
				} else {
					containsAllLinks = false;
				}
				MenuItem openLinkMenuItem = MenuUtil.findItemForAction(menu,
						"com.ibm.team.filesystem.ui.changes.actions.link.OpenAction"); //$NON-NLS-1$
				// The action is added only when it is absent and removed only when it is present,
				// so showing the menu again never adds a second copy.
				if (containsAllLinks && openLinkMenuItem == null) {
					fMenuManager.appendToGroup(
							"jazz.open.group", //$NON-NLS-1$
							openLinkAction);
				} else if (!containsAllLinks && openLinkMenuItem != null) {
					fMenuManager
							.remove("com.ibm.team.filesystem.ui.changes.actions.link.OpenAction"); //$NON-NLS-1$
				}
				// update(true) rebuilds the menu items, so the findItemForAction calls below see
				// the added or removed item.
				fMenuManager.update(true);

				// Support highlight the first action of the context
				// menu as the default action. This depends on whether the user
				// wants to open an external diff tool or the internal Compare
				// Editor.
				MenuItem menuItem = null;
				// The default item follows the external-compare preference. If neither open action
				// is found, the link open action is used instead.
				boolean useExternalCompareTool = UiPlugin.getDefault()
						.getPreferenceStore()
						.getBoolean(
								"external_compare_default_tool_preference_key"); //$NON-NLS-1$
				if (useExternalCompareTool) {
					menuItem = MenuUtil.findItemForAction(menu,
							"com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction"); //$NON-NLS-1$
				} else {
					menuItem = MenuUtil
							.findItemForAction(
									menu,
									"com.ibm.team.filesystem.ui.changes.actions.OpenAction"); //$NON-NLS-1$
				}
				if (menuItem == null) {
					menuItem = MenuUtil
							.findItemForAction(
									menu,
									"com.ibm.team.filesystem.ui.changes.actions.link.OpenAction"); //$NON-NLS-1$
				}
				// A disabled item is never made the default; passing null clears any earlier
				// default.
				if (menuItem != null && !menuItem.isEnabled()) {
					menuItem = null;
				}
				menu.setDefaultItem(menuItem);
			}
		});

		// Register the menu for implicit commands support.
		fParentPartSite
				.registerContextMenu(
						CurrentPortOutputControl.CONTROL_ID,
						fMenuManager,
						new InternalConvertingSelectionProvider(fTreeViewer));
		fParentPartSite
				.registerContextMenu(CurrentPortOutputControl.CONTROL_ID,
						fMenuManager, fTreeViewer);
	}

	/**
	 * Expand the context menu tree items.
	 */
	private void expandChildrenContextAction() {
		// Expand the children of selected elements
		if (fTreeViewer != null) {
			// Each selected element is expanded to all levels; elements that are not selected are
			// left as they are.
			Iterator iterator = getCurrentTreeSelection().toList().iterator();
			while (iterator.hasNext()) {
				Object element = iterator.next();
				fTreeViewer.expandToLevel(element, TreeViewer.ALL_LEVELS);
			}
		}
	}

	/**
	 * Add drag support to the tree viewer
	 */
	private void addTreeDragSupport() {
		// Only LocalSelectionTransfer is offered, so a drag carries the viewer selection within
		// this application; CurrentPortDetailsDragAdapter supplies it.
		fTreeViewer.addDragSupport(DND.DROP_MOVE | DND.DROP_COPY
				| DND.DROP_LINK | DND.DROP_TARGET_MOVE,
				new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new CurrentPortDetailsDragAdapter(fTreeViewer));
	}

	/**
	 * Add tooltip support to the tree viewer
	 */
	private void addTreeTooltipSupport() {
		new CustomTreeViewerTooltipSupport(fTreeViewer, true, true) {
			@Override
			protected Object doResolve(Object element) {
				// An element with no domain adapter is unwrapped to its model instance if it is an
				// IModelAccessor; otherwise null is returned. Elements that have an adapter are
				// resolved by the superclass.
				if (DomainAdapterUtils.getDomainAdapter(element) == null) {
					if (element instanceof IModelAccessor) {
						return ((IModelAccessor) element).getModelInstance();
					}
					return null;
				}
				return super.doResolve(element);
			}

			@Override
			protected void hoverToolTipOpened() {
				// unregister any rename global action while the tooltip
				// is open
				fActionBars.setGlobalActionHandler(
						ActionFactory.RENAME.getId(), null);
				fActionBars.updateActionBars();
				Object element = getElement();
				// Only work items and remote activities can be opened from the tooltip.
				if (element instanceof IFileSystemWorkItem
						|| element instanceof IRemoteActivity) {
					setOpenable(true);
				} else {
					setOpenable(false);
				}
			}

			@Override
			protected void openRequested(Object element) {
				// A work item node opens its own work item; a remote activity opens each work item
				// linked to it, one editor per work item.
				if (element instanceof IFileSystemWorkItem) {
					IFileSystemWorkItem workItemNode = (IFileSystemWorkItem) element;
					IAuditable workItem = workItemNode.getWorkItem();
					openWorkItem(workItem.getItemHandle());
				} else if (element instanceof IRemoteActivity) // open all work
																// items
																// associated
																// with the
																// change set
				{
					IRemoteActivity changeSetNode = (IRemoteActivity) element;
					Iterator<IFileSystemWorkItem> i = changeSetNode
							.getWorkItems().iterator();
					while (i.hasNext()) {
						IFileSystemWorkItem fileSystemWorkItem = i.next();
						openWorkItem(fileSystemWorkItem.getWorkItemHandle());
					}
				}
			}

			private void openWorkItem(Object itemHandle) {
				IWorkbenchPage page = fParentPartSite.getPage();
				// The handle is adapted to an IEditorInput through the adapter manager; if no
				// adapter is found, nothing is opened.
				IEditorInput editorInput = (IEditorInput) Platform
						.getAdapterManager().loadAdapter(itemHandle,
								IEditorInput.class.getName());
				if (editorInput != null) {
					try {
						IWorkbench workbench = page.getWorkbenchWindow()
								.getWorkbench();
						IEditorRegistry editorRegistry = workbench
								.getEditorRegistry();
						// The editor is the registry's default for the name "jazz_workitem".
						// Whether it is activated follows OpenStrategy.activateOnOpen.
						IEditorDescriptor defaultEditor = editorRegistry
								.getDefaultEditor("jazz_workitem"); //$NON-NLS-1$
						String editorId = defaultEditor.getId();
						boolean activate = OpenStrategy.activateOnOpen();
						IDE.openEditor(page, editorInput, editorId, activate);
					} catch (PartInitException e) {
						// A PartInitException is only logged under the given plug-in id; the user
						// sees no dialog.
						IStatus errorStatus = StatusUtil.newStatus(
								"com.ibm.team.filesystem.ide.ui", e); //$NON-NLS-1$
						StatusUtil.log(errorStatus);
					}
				}
			}

			@Override
			protected void hoverToolTipClosed() {
				// re-register the rename global action
				fActionBars.setGlobalActionHandler(
						ActionFactory.RENAME.getId(), fRenameChangeSetAction);
				fActionBars.updateActionBars();
			}
		};
	}

	/**
	 * Listen for selection changing in the tree
	 * 
	 * @return ISelectionChangedListener
	 */
	private ISelectionChangedListener getSelectionChangedListener() {
		return new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Enablement is recomputed on every selection change, because the rename action
				// depends on the selection.
				updateEnablement();
			}
		};
	}

	private IOpenListener getOpenListener() {
		return new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structuredSelection = (IStructuredSelection) selection;
					List elements = structuredSelection.toList();
					// An empty or non-structured selection opens nothing.
					if (elements != null && elements.size() > 0) {
						handleOpenTreeElements(elements);
					}
				}
			}
		};
	}

	private void handleOpenTreeElements(List elements) {
		for (Object element : elements) {
			// An openable IRemoteChangeSummary opens a compare editor, external or internal
			// depending on the preference. Both compare actions are given the tree's current
			// selection, and the loop then moves to the next element.
			if (element instanceof IRemoteChangeSummary) {
				IRemoteChangeSummary change = (IRemoteChangeSummary) element;
				if (OpenInCompareAction.isOpenable(change)) {

					// Add support for using an external compare for
					// file differences
					boolean useExternalCompareTool = UiPlugin
							.getDefault()
							.getPreferenceStore()
							.getBoolean(
									"external_compare_default_tool_preference_key"); //$NON-NLS-1$
					if (useExternalCompareTool) {
						OpenInExternalCompareAction action = new OpenInExternalCompareAction();
						action.run(fParentPartSite.getShell(),
								fParentPartSite.getPage(),
								getCurrentTreeSelection());
					} else {
						OpenInCompareAction action = new OpenInCompareAction(
								fParentPartSite.getPage(),
								getCurrentTreeSelection());
						action.run();
					}
					continue;
				}
			}
			// A work item node is replaced by its work item before the generic open action is
			// looked up.
			if (element instanceof IFileSystemWorkItem) {
				IFileSystemWorkItem workItem = (IFileSystemWorkItem) element;
				element = workItem.getWorkItem();
			}
			IWorkbenchRunnable genericOpenAction = com.ibm.team.repository.rcp.ui.openactions.OpenAction
					.getActionFor(element);
			// When no open action exists, the element's expansion is toggled instead. An expanded
			// element is collapsed to all levels; a collapsed one is expanded by one level and
			// revealed if findFirstChange finds a change under it.
			if (genericOpenAction != null) {
				genericOpenAction.run(fParentPartSite.getShell(),
						fParentPartSite.getPage(),
						new StructuredSelection(element));
			} else {
				if (fTreeViewer.getExpandedState(element)) {
					fTreeViewer.collapseToLevel(element,
							TreeViewer.ALL_LEVELS);
				} else {
					fTreeViewer.expandToLevel(element, 1);
					Object firstChange = ChangesSorter.findFirstChange(
							fTreeViewer, element, null, true);
					if (firstChange != null) {
						fTreeViewer.reveal(element);
					}
				}
			}
		}
	}

	/**
	 * Counts the item ids in the current port tree that have no change in the outgoing change set.
	 * For example, port ids {A,B,C} and change ids {A,D} give 2 missing (B and C).
	 */
	private int getNumMissingFiles(IOutgoingRemoteActivity outgoingPortChangeSet,
			CurrentPortNode currentPort) {
		int numMissingFiles = 0;
		IChangeSet changeSet = outgoingPortChangeSet.getChangeSet();
		// Gather all the file uuids into a list from the current tree port.
		Set<UUID> filesInCurrentPort = new HashSet<UUID>();
		// The HashSet removes duplicates, so an id that appears under several parent nodes is
		// counted once.
		for (VersionableChangeParentNode parentNode : currentPort
				.getPortChanges().getChildNodes()) {
			for (VersionableChangeNode versionableChangeNode : parentNode
					.getChildNodes()) {
				filesInCurrentPort.add(versionableChangeNode.getVersionable()
						.getItemId());
			}
		}
		// For each file uuid, look for a file with the same uuid in the
		// changeSet.
		if (changeSet != null) {
			for (UUID uuid : filesInCurrentPort) {
				boolean foundInPortChangeSet = false;
				for (Object change : changeSet.changes()) {
					// Null entries and entries that are not IChange are skipped when matching.
					if (change == null || !(change instanceof IChange)) {
						continue;
					}
					IChange iChange = (IChange) change;
					if (iChange.item().getItemId().equals(uuid)) {
						foundInPortChangeSet = true;
						break;
					}
				}
				if (!foundInPortChangeSet) {
					numMissingFiles++;
				}
			}
		} else {
			// With no change set, every port id counts as missing.
			numMissingFiles = filesInCurrentPort.size();
		}
		return numMissingFiles;
	}

	/**
	 * The reverse of getNumMissingFiles: it counts change ids that are not in the port tree. With
	 * port {A,B,C} and changes {A,D}, the result is 1 (D). A null change set gives 0.
	 */
	private int getNumAdditionalFiles(
			IOutgoingRemoteActivity outgoingPortChangeSet,
			CurrentPortNode currentPort) {
		int numAdditionalFiles = 0;
		IChangeSet changeSet = outgoingPortChangeSet.getChangeSet();
		// Gather all the file uuids into a list from the change set.
		Set<UUID> filesInPortChangeSet = new HashSet<UUID>();
		if (changeSet != null) {
			for (Object change : changeSet.changes()) {
				if (change == null || !(change instanceof IChange)) {
					continue;
				}
				IChange iChange = (IChange) change;
				filesInPortChangeSet.add(iChange.item().getItemId());
			}
		}
		// For each file uuid, look for a file with the same uuid in the
		// currentTree.
		for (UUID uuid : filesInPortChangeSet) {
			boolean foundInCurrentPort = false;
			for (VersionableChangeParentNode parentNode : currentPort
					.getPortChanges().getChildNodes()) {
				for (VersionableChangeNode versionableChangeNode : parentNode
						.getChildNodes()) {
					if (versionableChangeNode.getVersionable().getItemId()
							.equals(uuid)) {
						foundInCurrentPort = true;
						// Leaves only the inner loop; the outer loop keeps running, but the flag
						// is already set, so the count is not affected.
						break;
					}
				}
			}
			if (!foundInCurrentPort) {
				numAdditionalFiles++;
			}
		}
		return numAdditionalFiles;
	}

	/**
	 * Update the enablement state of the buttons.
	 */
	private void updateEnablement() {
		// Each widget is checked for null and disposal, so this is safe to run during construction
		// and after dispose.
		if (fCompleteCurrentPortButton != null
				&& !fCompleteCurrentPortButton.isDisposed()) {
			fCompleteCurrentPortButton
					.setEnabled(isCompleteCurrentPortButtonEnabled());
		}
		if (fAbandonCurrentPortButton != null
				&& !fAbandonCurrentPortButton.isDisposed()) {
			fAbandonCurrentPortButton
					.setEnabled(isAbandonCurrentPortButtonEnabled());
		}
		if (fCreatePortLinkButton != null
				&& !fCreatePortLinkButton.isDisposed()) {
			fCreatePortLinkButton.setEnabled(isCreatePortLinkButtonEnabled());
		}
		if (fRenameChangeSetAction != null) {
			fRenameChangeSetAction.setEnabled(isRenameActionEnabled());
		}
	}

	// --- Shared Controls --- //

	private Composite createComposite(Composite parent) {
		// With a FormToolkit the widget gets the forms look; without one, a plain SWT widget is
		// created.
		if (fToolkit != null) {
			return fToolkit.createComposite(parent);
		}
		return new Composite(parent, SWT.NONE);
	}

	private Tree createTree(Composite parent, int style) {
		if (fToolkit != null) {
			return fToolkit.createTree(parent, style);
		}
		return new Tree(parent, style);
	}

	private Button createPushButton(Composite parent, String text,
			SelectionListener selectionListener) {
		return createButton(parent, text, selectionListener, SWT.PUSH);
	}

	private Button createCheckBoxButton(Composite parent, String text,
			SelectionListener selectionListener) {
		return createButton(parent, text, selectionListener, SWT.CHECK);
	}

	private Button createButton(Composite parent, String text,
			SelectionListener selectionListener, int style) {
		Button button;
		if (fToolkit != null) {
			button = fToolkit.createButton(parent, text, style);
		} else {
			button = new Button(parent, SWT.PUSH);
			button.setText(text);
		}
		button.addSelectionListener(selectionListener);

		// The width hint is the larger of the button's preferred width and the platform's minimum
		// button width. For example, a preferred width of 60 and a minimum of 75 give 75.
		int minX = Math.max(button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x,
				LayoutConstants.getMinButtonSize().x);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP)
				.hint(minX, SWT.DEFAULT).applyTo(button);
		return button;
	}
}
