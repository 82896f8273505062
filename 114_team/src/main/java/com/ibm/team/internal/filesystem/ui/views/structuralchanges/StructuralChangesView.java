/*
 * Shows a tree of the structural differences between an incoming and an outgoing snapshot
 * described by a StructuralChangesViewInput. inputChanged stores the input and calls refreshView,
 * which cancels earlier jobs and starts a repository job. That job computes the title, the
 * SnapshotSyncReport and both snapshot names, then returns to the UI thread to store the report,
 * adjust labels and force the flow filter. Changing the filter, picking a path-resolution snapshot
 * in the wizard, or finishing a refresh rebuilds the tree provider through updateTreeInput. A
 * listener on the tree's known elements counts unresolved folder nodes and shows or hides a
 * warning strip whose link opens that wizard.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotSyncReport;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.FallbackPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SnapshotPathResolver;
import com.ibm.team.filesystem.rcp.core.internal.oslc.OslcLinkWrapper;
import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.ui.actions.TanActions;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetLinkWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceComponentWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.changes.CustomSimpleTreeViewer;
import com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer;
import com.ibm.team.internal.filesystem.ui.patches.ChangeFolder;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesComponentNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesEquivalentChangeSetsContainerNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesPlaceholderNode;
import com.ibm.team.internal.filesystem.ui.views.structuralchanges.nodes.StructuralChangesViewFolderNode;
import com.ibm.team.jface.viewerutilities.ContextMenuHelper;
import com.ibm.team.process.rcp.ui.teamnavigator.IMenuOperationTarget;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.ActionExtContributionItem;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.menus.RadioAction;
import com.ibm.team.repository.rcp.ui.internal.menus.SeparatorExt;
import com.ibm.team.repository.rcp.ui.internal.query.PopupLayout;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSelectionProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingSet;
import com.ibm.team.repository.rcp.ui.internal.viewers.FilteredSelectionProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetListener;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ITreePathRunnable;
import com.ibm.team.repository.rcp.ui.internal.viewers.ITreeProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTreeViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableValue;
import com.ibm.team.repository.rcp.ui.openactions.OpenAction;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.LoggedInRunner;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractViewWithInput;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IGlobalActionHandler;
import com.ibm.team.repository.rcp.ui.parts.IPartSite;
import com.ibm.team.repository.rcp.ui.parts.IPartSiteServices;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.wizards.IRunnableWithResult;
import com.ibm.team.repository.rcp.ui.wizards.WizardUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

public class StructuralChangesView extends AbstractViewWithInput {
    private static final String NLS_SHOW_MISSING_CHANGES = Messages.StructuralChangesView_showIncomingChangesRadio;

    private static final String NLS_SHOW_ADDED_CHANGES = Messages.StructuralChangesView_showOutgoingChangesRadio;

    private final static String NLS_EXPAND_TO_CHANGE_SETS = Messages.StructuralChangesView_expandToChangeSetsAction;

    public final static String ID = "com.ibm.team.filesystem.ui.changes.views.ChangeExplorerView";

    private SimpleTreeViewer treeViewer;

    /**
     * Every change to the filter value rebuilds the tree provider and input, so switching a radio
     * action or calling forceMode reshapes the whole tree.
     */
    private IChangeListener filterListener = new IChangeListener() {
        public void changed(Object source, Object property) {
            updateTreeInput();
        }
    };
    /**
     * Assigned only inside refreshView's UI-thread runnable; until the first job finishes it is
     * null, and updateTreeInput then hands null to the viewer as input.
     */
    private SnapshotSyncReport currentSyncReport;
    private StructuralChangesViewInput input;
    /**
     * Shared by the three RadioActions, each of which writes its own FlowType here; starts at Both
     * before any sync report is known.
     */
    private WritableValue filter = new WritableValue(FlowType.Both);
    private RadioAction incomingAction;
    private RadioAction outgoingAction;
    private RadioAction noFilterAction;
    private PushAction expandToChangeSetsAction;
    private PushAction collapseAllAction;
    private PushAction changeLogAction;
    private PushAction expandAllContextMenuAction;
    private Composite popupParent;
    private Composite unresolvedPathsWarning;
    /**
     * Number of known folder nodes whose path is null or unresolved; the warning strip is visible
     * exactly while this is above zero.
     */
    private int unresolvedCount;
    /**
     * Snapshot used for path resolution and the change log; an empty id means the user has not
     * chosen one, and updateTreeInput then falls back to the input's outgoing snapshot.
     */
    private SnapshotId selectedSnapshot;
    private StructuralChangesViewLabelProvider labelProvider;
    private LoggedInRunner loggedInRunner;
    private PushAction refreshAction;
    private Image warningImage;
    private IPropertyChangeListener versionIdentifierPreferenceListener;

    public StructuralChangesView(IPartSite site, StructuralChangesViewInput initialInput) {
        super(site, StructuralChangesViewInput.class, initialInput);
        
        // refreshView cancels every job queued on this runner before enqueuing a new one, so only
        // the latest input computation reaches the UI.
        loggedInRunner = new LoggedInRunner(site.getOperationRunner());
        
        // get the context and parent
        WidgetFactoryContext context = site.getContext();
        WidgetToolkit toolkit = context.getToolkit();

        Composite parent = site.getParent();
        IContextMenuHandler cmh = (IContextMenuHandler) Adapters.getAdapter(site, IContextMenuHandler.class);
        // Context menus are registered through this handler below, so a site without one cannot
        // host the view.
        if (cmh == null) { throw new IllegalArgumentException("This view can only be hosted in a site that supports context menus");
        }
        IGlobalActionHandler gah = (IGlobalActionHandler) Adapters.getAdapter(site, IGlobalActionHandler.class);
        IPartSiteServices pss = (IPartSiteServices) Adapters.getAdapter(site, IPartSiteServices.class);

        // This composite holds both the tree and the unresolved-paths warning strip; PopupLayout
        // below is told the tree is its main control.
        popupParent = toolkit.createComposite(parent);
        Tree tree = new Tree(popupParent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        final CustomTreeViewer customTreeViewer = new CustomTreeViewer(tree);
        // The provider returning null children is only a placeholder; updateTreeInput replaces it
        // with a real provider once a sync report exists.
        treeViewer = new CustomSimpleTreeViewer(customTreeViewer, new ITreeProvider() { @Override
        public ISetWithListeners getChildren(Object element) { return null; } });
        TanActions.addTanActions(gah, treeViewer.getContextMenu(), pss.getPart().getSite(), treeViewer
                .getSelectionProvider(), IMenuOperationTarget.ALL_TYPES);
        ContextMenuHelper.addNewSubmenu(treeViewer.getContextMenu(), false);
        // The label provider's conversion maps tree nodes to model objects and is reused for
        // hover, double-click and context-menu selections.
        labelProvider = new StructuralChangesViewLabelProvider(treeViewer.getKnownElements(), site.getOperationRunner(), true);
        customTreeViewer.init(new DecoratingLabelProvider(labelProvider, new LocalSynchronizeDecorator(true)));
        treeViewer.setProgressService(site);
        // Context-menu contributions see converted objects, except equivalent change set container
        // nodes, which are passed through unchanged instead of going through the label provider's
        // conversion.
        ConvertingSet convertingSet = new ConvertingSet(treeViewer.getKnownElements(), new IConversion() { public Object createAdapter(Object source) {
        	if (source instanceof StructuralChangesEquivalentChangeSetsContainerNode) {
        		return source;
        	} else {
        		return labelProvider.getConversion().computeResult(source); 	
        	}
        } }, true);
        cmh.registerContextMenu(treeViewer.getContextMenu(), new ConvertingSelectionProvider(treeViewer.getSelectionProvider(), convertingSet));
        // The same menu is registered a second time with a filtered selection in which OSLC link
        // wrappers appear only when their resolved target is a repository item; every other
        // element passes.
        cmh.registerContextMenu(treeViewer.getContextMenu(), new FilteredSelectionProvider(treeViewer.getSelectionProvider(),new IFilter() {

            @Override
            @SuppressWarnings("nls")
            public boolean select(Object toTest) {
                if (toTest instanceof OslcLinkWrapper) {
                    OslcLinkWrapper wrapper = (OslcLinkWrapper) toTest;
                    return wrapper.getResolvedTarget() instanceof IItem;
                }
                return true;
            }
            }));
        treeViewer.setSorter(StructuralChangesViewComparator.getComparator());

        // Keeps unresolvedCount in step with the visible folder nodes. Removals are processed
        // before additions; for example a diff removing one unresolved folder and adding two gives
        // -1 then +1 +1, a net count change of +1, and the warning stays shown while the count is
        // positive.
        treeViewer.getKnownElements().addListener(new ISetListener<Object>() { public void changed(SetDiff<Object> diff) {
            for (Object object : diff.getRemovals()) {
                if (object instanceof StructuralChangesViewFolderNode) {
                    StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode) object;
                    if (node.getPath() == null || !node.getPath().isResolved()) {
                        reportUnresolved(false);
                    }
                }
            }
            
            for (Object object : diff.getAdditions()) {
                if (object instanceof StructuralChangesViewFolderNode) {
                    StructuralChangesViewFolderNode node = (StructuralChangesViewFolderNode) object;
                    if (node.getPath() == null || !node.getPath().isResolved()) {
                        reportUnresolved(true);
                    }
                }
                
            }
            
        } });

        // Hover text is computed from the converted model object, not the raw tree node.
        treeViewer.setHoverProvider(new IConversion() { public Object createAdapter(Object source) { return labelProvider.getConversion().computeResult(source); } });

        if (pss != null) {
            final OpenAction openAction = new OpenAction(pss.getPage());
            // Container-like results toggle expansion instead of opening; a change set link is
            // unwrapped to its item before being opened, and a null conversion result does
            // nothing.
            treeViewer.setDoubleClickHandler(new ITreePathRunnable() { public void run(TreePath selectedObject, Shell targetShell) {
                Object newSelection = labelProvider.getConversion().computeResult(selectedObject.getLastSegment());
                if (newSelection != null) {
                	if (newSelection instanceof BaselineWrapper ||
                	        newSelection instanceof ChangeFolder ||
                			newSelection instanceof ChangeSetWrapper ||
                			newSelection instanceof ComponentWrapper ||
                			newSelection instanceof ContributorPlaceComponentWrapper ||
                			newSelection instanceof StructuralChangesPlaceholderNode) {
                		// toggle the state
                		treeViewer.toggleExpandedState(selectedObject);
                	} else {
                	    if (newSelection instanceof ChangeSetLinkWrapper) {
                            newSelection = ((ChangeSetLinkWrapper)newSelection).getItem();
                	    }
                	    openAction.run(newSelection, targetShell);
                	}
                }
            } });
        }

        GridDataFactory.fillDefaults().grab(true, true).applyTo(treeViewer.getControl());
        // The warning strip is created hidden and only becomes visible through
        // showUnresolvedPathsWarning.
        unresolvedPathsWarning = createUnresolvedPathsWarning(popupParent, context);

        PopupLayout layout = new PopupLayout();
        layout.setMainControl(treeViewer.getControl());
        popupParent.setLayout(layout);
        // create the refresh action
        refreshAction = new PushAction(ImagePool.REFRESH_ICON, Messages.StructuralChangesView_refreshAction,
                new Runnable() {
            @Override
            public void run() {
                refreshView(input, Display.getCurrent(), true);
                treeViewer.refresh();
            }
        });

        addDragSupport(treeViewer);

        // All three radio actions share the filter, so selecting one writes its FlowType and
        // triggers filterListener.
        outgoingAction = new RadioAction(ImagePool.SHOW_OUTGOING, NLS_SHOW_ADDED_CHANGES, FlowType.Outgoing, filter);
        incomingAction = new RadioAction(ImagePool.SHOW_INCOMING, NLS_SHOW_MISSING_CHANGES, FlowType.Incoming,
                filter);
        noFilterAction = new RadioAction(ImagePool.SHOW_INCOMING_OUTGOING, Messages.StructuralChangesView_showAllChangesRadio, 
                        FlowType.Both, filter);
        expandToChangeSetsAction = new PushAction(ImagePool.EXPANDTOCHANGES_ICON, NLS_EXPAND_TO_CHANGE_SETS, new Runnable() { public void run() {
            expandToChangeSets(); } });
        collapseAllAction = new PushAction(ImagePool.COLLAPSEALL_ICON, Messages.StructuralChangesView_collapseAllAction,
                new Runnable() { @Override
                public void run() { collapseAll(); } });
        // Does nothing while selectedSnapshot is null, which is only the case before the first
        // inputChanged; the action stays disabled until refreshView's job enables it.
        changeLogAction = new PushAction(ImagePool.HISTORY_OF_STREAM, Messages.StructuralChangesView_saveChangeLog,
                new Runnable() { public void run() {
                    if (selectedSnapshot == null) {
                        return;
                    }

                    GenerateChangeLogRepositoryOperation operation = 
                        new GenerateChangeLogRepositoryOperation(input, selectedSnapshot, currentSyncReport, (FlowType)filter.getValue(), getControlSite().getShell()); 
                    // The operation is queued only when the user confirms its prompt; it receives
                    // the current filter so the log follows the visible direction.
                    if (operation.prompt()) {
                        getControlSite().getOperationRunner().enqueue(Messages.CopyChangeLogDialog_SAVE_CHANGELOG_JOB_NAME, operation); 
                    }
        } });
        changeLogAction.setEnabled(false);
        changeLogAction.setImage(ImagePool.CREATE_CHANGELOG);
        // Expands the selected nodes together with everything below them, through
        // expandAllContextAction.
        expandAllContextMenuAction = new PushAction(Messages.StructuralChangesView_expandChildrenAction, new Runnable() {
        	public void run() {  expandAllContextAction(); }	
        });

        treeViewer.getContextMenu().add(new ActionExtContributionItem(expandAllContextMenuAction));
        treeViewer.getContextMenu().add(new Separator("relatedArtifactsGroup"));

        filter.addListener(filterListener);

        site.setSelectionProvider(treeViewer.getSelectionProvider());
        {
            // Help context depends on whether the input explores a change set port; inputChanged
            // applies the same choice again when the input changes.
            String helpID = input instanceof ChangeSetPortExplorationInput ? "com.ibm.team.filesystem.ide.ui.view_changeexplorerforlinks" : "com.ibm.team.filesystem.ide.ui.view_changeexplorer";
            PlatformUI.getWorkbench().getHelpSystem().setHelp(popupParent, helpID);
        }
        
        if (versionIdentifierPreferenceListener == null) {
            // Refreshes labels when either version-identifier preference changes, skipping the
            // refresh once the tree control is disposed; dispose removes this listener.
            versionIdentifierPreferenceListener = new IPropertyChangeListener() { @Override public void propertyChange(PropertyChangeEvent event) { 
                String property = event.getProperty();
                if ("pref_show_version_identifiers_change_explorer".equals(property) || //$NON-NLS-1$
                    "pref_show_version_identifiers_repository_id".equals(property)) { //$NON-NLS-1$
                    if (!treeViewer.getControl().isDisposed()) {
                        treeViewer.refresh();
                    }
                }
            } };
            RcpUiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(versionIdentifierPreferenceListener);
        }
    }

	/**
	 * Drags carry the local selection, with StructuralChangesDragTargetAdapter supplying the
	 * dragged data for the viewer.
	 */
	private void addDragSupport(SimpleTreeViewer viewer) {
		viewer.addDragSupport(DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK,
				new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new StructuralChangesDragTargetAdapter(viewer));
	}

    /**
     * Called once per unresolved folder node added (true) or removed (false), so the count must
     * stay balanced between the two calls.
     */
    protected void reportUnresolved(boolean added) {
        if(added) {
        unresolvedCount++;
        }
        else {
            unresolvedCount--;
        }
        showUnresolvedPathsWarning(unresolvedCount > 0);
    }

    /**
     * Builds a two-column grid: a horizontal separator spanning both columns, then the warning
     * icon and a link that starts resolvePaths.
     */
    private Composite createUnresolvedPathsWarning(Composite parent, WidgetFactoryContext context) {
        WidgetToolkit toolkit = context.getToolkit();
        
        Composite result = toolkit.createComposite(parent);
        warningImage=getSite().getResources().createImageWithDefault(ImagePool.WARNING_ICON);
        
        Label separator = toolkit.createLabel(result, "", SWT.SEPARATOR | SWT.HORIZONTAL); //$NON-NLS-1$
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(separator);
        
        Label warningLabel = toolkit.createLabel(result, "", SWT.HORIZONTAL); //$NON-NLS-1$
        warningLabel.setImage(warningImage);
        GridDataFactory.fillDefaults().indent(5, 0).align(GridData.BEGINNING, GridData.CENTER).applyTo(warningLabel);
        
        Link hyperlink = new Link(result, 0);
        hyperlink.setText(Messages.StructuralChangesView_unableToResolveLink);
        hyperlink.addSelectionListener(new SelectionListener() { public void widgetSelected(SelectionEvent e) { resolvePaths(); } @Override public void widgetDefaultSelected(SelectionEvent e) { } });
        GridDataFactory.fillDefaults().align(GridData.BEGINNING, GridData.CENTER).applyTo(hyperlink);
        hyperlink.setBackground(separator.getBackground());
        
        // Bottom margin uses the standard vertical spacing so the strip does not touch the view
        // edge.
        GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(0, 0, 0, LayoutConstants.getSpacing().y).generateLayout(result);
        
        result.setVisible(false);
        
        return result;
    }
    
    /**
     * Returns early when the visibility already matches; otherwise the parent is told the strip
     * changed and is laid out again so the tree area resizes.
     */
    public void showUnresolvedPathsWarning(boolean shouldBeVisible) {
        if(shouldBeVisible == unresolvedPathsWarning.getVisible()) {
            return;
        }
        
        unresolvedPathsWarning.setVisible(shouldBeVisible);
        popupParent.changed(new Control [] { unresolvedPathsWarning });
        popupParent.layout(false);
    }

    /**
     * Expands every element that has at least one tree path starting with a selected path; for a
     * selection [A, B], an element at [A, B, C] matches while one at [A] does not, because [A]
     * does not start with [A, B].
     */
    protected void expandAllContextAction() {
        ITreeSelection treeSelection = treeViewer.getSelection();
        final TreePath[] paths = treeSelection.getPaths();
    	treeViewer.expandMatching(new IFilter() { public boolean select(Object toTest) { 
    	List<TreePath> testPaths = treeViewer.getPathsToElement(toTest);
    		for (Iterator iterator = testPaths.iterator(); iterator.hasNext();) {
    			TreePath nextSelection;
    			TreePath next = (TreePath) iterator.next();
    				for (int i = 0; i < paths.length; i++)
    				{
    					nextSelection = paths[i];
    					// A null comparer makes startsWith compare segments with equals.
    					if (next.startsWith(nextSelection, null))
    						return true;
    				}
			}
    				return false;
    			}
    		});
    }

    protected void collapseAll() {
        treeViewer.collapseAll();
    }

    /**
     * Expands only component and placeholder nodes, leaving deeper nodes as they are.
     */
    protected void expandToChangeSets() {
		treeViewer.expandMatching(new IFilter() { public boolean select(Object toTest) {
			return toTest instanceof StructuralChangesComponentNode
					|| toTest instanceof StructuralChangesPlaceholderNode;
		} });

	}

    /**
     * Rebuilds the tree from currentSyncReport and the current filter; called from filterListener,
     * from refreshView's UI runnable and after the path-resolution wizard.
     */
    protected void updateTreeInput() {
    	treeViewer.setInput(currentSyncReport);
    	if (input == null)
    		return;
    	List<IPathResolver> pathResolvers = new ArrayList<IPathResolver>();

    	// selectedSnapshot initialized in inputChanged once we know the input and won't be null when raised here
    	SnapshotId outgoingId = selectedSnapshot;
    	// An empty id means no snapshot was picked in the wizard, so resolution starts from the
    	// input's own outgoing snapshot.
    	if (outgoingId.isEmpty()) {
    		outgoingId =  input.getOutgoing();
    	}
    	// Resolvers are tried in this order: the chosen or outgoing snapshot first, then the
    	// incoming snapshot; if the user picked snapshot S, paths resolve against S and then
    	// incoming, and the pair below becomes (incoming, S).
    	pathResolvers.add(SnapshotPathResolver.create(outgoingId));
    	pathResolvers.add(SnapshotPathResolver.create(input.getIncoming()));
    	SnapshotPair snapshots = new SnapshotPair(input.getIncoming(), outgoingId);

    	IPathResolver pathResolver = new FallbackPathResolver(pathResolvers, true);

    			FlowType flowType = (FlowType)filter.getValue();
                // Incoming-only mode reads from the incoming snapshot's repository; Outgoing and
                // Both use the outgoing snapshot's repository.
                ITeamRepository repository = (flowType == FlowType.Incoming) ? input.getIncoming().getRepository() : input.getOutgoing().getRepository();
                treeViewer.setTreeProvider(new ChangesTreeProvider(
                        repository,
                        flowType,
                        snapshots,
                        pathResolver, 
                        true,
                        getControlSite().getOperationRunner()));

                // Port-exploration inputs get a dedicated tree provider; any other input gets a
                // ChangesTreeProvider with the same repository, filter, snapshots and resolver.
                if (input instanceof ChangeSetPortExplorationInput)
    		treeViewer.setTreeProvider(new ChangeSetPortExplorationTreeProvider(repository, flowType, getControlSite().getOperationRunner(), pathResolver, snapshots));
    	else
    		treeViewer.setTreeProvider(
    				new ChangesTreeProvider(repository, flowType, snapshots, pathResolver, true, getControlSite().getOperationRunner()));

    	treeViewer.expandMatching(null);

    	// The expand action's tooltip is its label with mnemonic markers removed.
    	expandToChangeSetsAction.setText(NLS_EXPAND_TO_CHANGE_SETS);
    	expandToChangeSetsAction.setTooltip(LegacyActionTools.removeMnemonics(NLS_EXPAND_TO_CHANGE_SETS));
    }

    /**
     * Menu order is a separator, the shared actions, the change log action, then the superclass's
     * entries.
     */
    @Override
    public void addMenuEntries(List output) {
        output.add(new SeparatorExt());
        addCommonActions(output);
        output.add(changeLogAction);
        super.addMenuEntries(output);
    }

    /**
     * Shared by the view menu and toolbar so both show the same refresh, filter and
     * expand/collapse actions in the same order.
     */
    public void addCommonActions(List output) {
        output.add(refreshAction);
        output.add(new SeparatorExt());

        output.add(outgoingAction);
        output.add(incomingAction);
        output.add(noFilterAction);
        output.add(new SeparatorExt());
        output.add(collapseAllAction);
        output.add(expandToChangeSetsAction);
        output.add(new SeparatorExt());
    }

    /**
     * The toolbar gets the shared actions but not the change log action, which appears only in the
     * menu.
     */
    @Override
    public void addToolbarEntries(List output) {
        addCommonActions(output);
        super.addToolbarEntries(output);
    }

    @Override
    protected void inputChanged(Object item) {
    	Display display = Display.getCurrent();
    	StructuralChangesViewInput input = (StructuralChangesViewInput)item;
    	// The field must be set before refreshView, which reads this.input rather than its
    	// parameter and returns when it is null.
    	this.input = input;
    	// assign a snapshot for change log if none is selected yet or when the repository changes
    	if (selectedSnapshot == null || selectedSnapshot.getRepository() != input.getRepository())
    		selectedSnapshot = SnapshotId.createEmptyId(input.getRepository());
    	refreshView(input, display, false);
        if(popupParent != null) {
            String helpID = input instanceof ChangeSetPortExplorationInput ? "com.ibm.team.filesystem.ide.ui.view_changeexplorerforlinks" : "com.ibm.team.filesystem.ide.ui.view_changeexplorer";
            PlatformUI.getWorkbench().getHelpSystem().setHelp(popupParent, helpID);
        }
        super.inputChanged(item);
    }
    
    /**
     * Computes everything for the current input in a background job and applies it on the UI
     * thread; item is used only to attach descriptions, while newInput, the field's value, drives
     * all computation.
     */
    private void refreshView(final StructuralChangesViewInput item, final Display display, final boolean forceRefresh) {
        final Control c = getSite().getParent();
        if (input == null) {
            return; 
        }
        final StructuralChangesViewInput newInput = input;
		loggedInRunner.cancelAll();
    	loggedInRunner.enqueue(input.getRepository(), Messages.StructuralChangesView_computingInputJobName,
                new RepositoryOperation() {
            @Override
                    public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
                // Work is split into 100 units: 30 for the name, 60 for the sync report and 5 for
                // each snapshot name.
                SubMonitor progress=SubMonitor.convert(monitor, 100);
                // The pending description is shown first and replaced by the computed name as soon
                // as it is ready, before the slower sync report.
                SWTUtil.greedyExec(display, c, new Runnable() { @Override public void run() { setInputDescription(item, Messages.StructuralChangesView_pendingDescription); } });
                final String contentDescription = newInput.computeName(progress.newChild(30));
                SWTUtil.greedyExec(display, c, new Runnable() { @Override public void run() { setInputDescription(item, contentDescription); } });
                final SnapshotSyncReport syncReport = newInput.computeSyncReport(forceRefresh, progress.newChild(60));

                final SnapshotId incomingId = newInput.getIncoming();
                final SnapshotId outgoingId = newInput.getOutgoing();

                final String incomingName = incomingId.getSnapshot(progress.newChild(5)).getName();
                final String outgoingName = outgoingId.getSnapshot(progress.newChild(5)).getName();

                // Everything below touches widgets and view fields, so it runs through
                // SWTUtil.greedyExec on the display rather than on the job thread.
                SWTUtil.greedyExec(display, c, new Runnable() { @Override public void run() {
                    currentSyncReport = syncReport;
                    if (getStructuralChangesInput() instanceof ChangeSetPortExplorationInput) {
                    	changeLogAction.setEnabled(false);
                    } else {
                    	changeLogAction.setEnabled(true);
                    }

                    // With no changes either way, the title names both snapshots; the mode logic
                    // below then still runs and forces Outgoing because incoming is empty.
                    if (currentSyncReport.getIncoming().isEmpty() && currentSyncReport.getOutgoing().isEmpty()) {
                        final String description = NLS.bind(Messages.StructuralChangesView_noChangesDescription, incomingName, outgoingName);
            			setInputDescription(newInput, description);	
            		}

                    // A side with no changes is hidden by forcing the other direction: empty
                    // incoming forces Outgoing, otherwise empty outgoing forces Incoming, and only
                    // when both have changes is Both kept.
                    if (currentSyncReport.getIncoming().isEmpty()) {
                        clearCustomStreamLabels();
            			forceMode(FlowType.Outgoing);
            		} else if (currentSyncReport.getOutgoing().isEmpty()) {
            		    clearCustomStreamLabels();
            			forceMode(FlowType.Incoming);
            		} else {
            			// Detailed labels naming each snapshot are used only when the two ids
            			// differ; equal ids keep the generic labels.
            			if (!incomingId.equals(outgoingId)) {
            			    setCustomStreamLabels(incomingName, outgoingName);
                        } else {
                            clearCustomStreamLabels();
                        }
            			forceMode(FlowType.Both);
                    }
            		// updateTreeInput runs here regardless of whether the filter listener already
            		// ran it from forceMode.
            		updateTreeInput();

            	} });
            }
        });
    }
    
    /**
     * Action text and tooltip both include the snapshot name, with mnemonics removed from the
     * tooltip, and the label provider receives matching node labels for the incoming and outgoing
     * groups.
     */
    private void setCustomStreamLabels(String incomingName, String outgoingName) {
        final String incomingString = NLS.bind(Messages.StructuralChangesView_showIncomingActionDetailed, incomingName);
        incomingAction.setText(incomingString);
        incomingAction.setTooltip(LegacyActionTools.removeMnemonics(incomingString));
        final String outgoingString = NLS.bind(Messages.StructuralChangesView_showOutgoingActionDetailed, outgoingName);
        outgoingAction.setText(outgoingString);
        outgoingAction.setTooltip(LegacyActionTools.removeMnemonics(outgoingString));
        
        labelProvider.setCustomContextLabels(NLS.bind(Messages.StructuralChangesView_incomingNodeLabel, incomingName), 
                    NLS.bind(Messages.StructuralChangesView_outgoingNodeLabel, outgoingName));
    }
    
    /**
     * Restores the generic action texts and tooltips and removes the label provider's custom node
     * labels.
     */
    private void clearCustomStreamLabels() {
        incomingAction.setText(NLS_SHOW_MISSING_CHANGES);
        incomingAction.setTooltip(NLS_SHOW_MISSING_CHANGES);
        outgoingAction.setText(NLS_SHOW_ADDED_CHANGES);
        outgoingAction.setTooltip(NLS_SHOW_ADDED_CHANGES);
        
        labelProvider.clearCustomContextLabels();
    }
    
    /**
     * Without an input there is nothing to resolve against, so an error dialog is shown instead of
     * the wizard.
     */
    protected void resolvePaths() {
        if (input == null) {
            MessageDialogFactory.showMessage(getControlSite().getShell(), StatusUtil.newStatus(this, Messages.StructuralChangesView_noInputResolveError));
            return;
        }
        
        // The page starts from the current selectedSnapshot so the user sees the snapshot now used
        // for resolution.
        final PathResolverSelectionPage page = new PathResolverSelectionPage("page1", selectedSnapshot, 22); //$NON-NLS-1$
        // On finish the chosen snapshot replaces selectedSnapshot and the tree is rebuilt with the
        // new resolver order; returning true reports success to the wizard.
        WizardUtil.open(getControlSite().getShell(), Messages.StructuralChangesView_resolvePathsDialogTitle, page, new IRunnableWithResult<Boolean>() { @Override public Boolean run() {
            selectedSnapshot = page.getSelectedSnapshot();
            updateTreeInput();
            return true;
        } }, "com.ibm.team.filesystem.ide.ui.wizard_resolvepaths");
    }

    /**
     * Outgoing disables the incoming and no-filter actions, Incoming disables the outgoing and
     * no-filter actions, and Both enables all three; the value is written last so filterListener
     * sees the final state.
     */
    private void forceMode(FlowType filter) {
        incomingAction.setEnabled(!filter.equals(FlowType.Outgoing));
        outgoingAction.setEnabled(!filter.equals(FlowType.Incoming));
        noFilterAction.setEnabled(filter.equals(FlowType.Both));
        this.filter.setValue(filter);        
    }

    public StructuralChangesViewInput getStructuralChangesInput() {
		return input;
	}

    /**
     * The runner is disposed first so queued jobs stop; the listener field is cleared after
     * removal so a second dispose skips the removal.
     */
    @Override
    public void dispose() {
        loggedInRunner.dispose();
        if (versionIdentifierPreferenceListener != null) {
            RcpUiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(versionIdentifierPreferenceListener);
            versionIdentifierPreferenceListener = null;
        }
        super.dispose();
    }
}
