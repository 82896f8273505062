/*
 * Shows the change history of an adapted input in a paged table and, in a second sash pane, the
 * states that a selected change set gives the focus item. setInput adapts any object to an
 * AbstractHistoryViewInput. inputChanged then moves the repository listeners, queues the highlight
 * job and calls updateInput, which builds the query that feeds the paged table and refreshes the
 * input-switching actions. Selecting a versionable entry calls updateStateInput, which queues
 * UpdateStatesJob to fill the state table off the UI thread. Preference, repository, sync-model,
 * editor and sharing listeners post their work back to the display thread, and dispose detaches
 * them and flushes the preference nodes.
 */
package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ICopyFileAreaEvent;
import com.ibm.team.filesystem.client.ICopyFileAreaListener;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ISharingManager;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.util.ChangeSetUtil;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.AbstractSearchAction;
import com.ibm.team.filesystem.ide.ui.internal.actions.search.SearchForChangeSetsAction;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ChangeNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ChangeSetNodeUtil;
import com.ibm.team.filesystem.rcp.ui.internal.RcpUiPlugin;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.CopyChangeSetWebURLAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenRemoteFileAction;
import com.ibm.team.filesystem.ui.configuration.IHistoryEntry;
import com.ibm.team.filesystem.ui.editor.PartUtil;
import com.ibm.team.filesystem.ui.inputs.RepositoryFilesViewInput;
import com.ibm.team.filesystem.ui.item.AdapterUtil;
import com.ibm.team.filesystem.ui.operations.LiveAnnotateUtil;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper;
import com.ibm.team.filesystem.ui.wrapper.FileItemWrapper;
import com.ibm.team.filesystem.ui.wrapper.SymbolicLinkItemWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.adapters.ChangeSetSelectionTester;
import com.ibm.team.internal.filesystem.ui.adapters.IChangeSetSelector;
import com.ibm.team.internal.filesystem.ui.labelproviders.DateLabelProvider;
import com.ibm.team.internal.filesystem.ui.util.PendingChangesUtil;
import com.ibm.team.internal.filesystem.ui.views.history.actions.CompareHistoryFilesAction;
import com.ibm.team.internal.filesystem.ui.views.history.actions.CompareHistoryWithLocalWorkspaceAction;
import com.ibm.team.internal.filesystem.ui.views.history.actions.CompareWithLocalFileAction;
import com.ibm.team.internal.filesystem.ui.views.history.actions.SwitchHistoryInputAction;
import com.ibm.team.internal.filesystem.ui.views.history.columns.AddedByColumn;
import com.ibm.team.internal.filesystem.ui.views.history.columns.BaselineDescriptionColumn;
import com.ibm.team.internal.filesystem.ui.views.history.columns.DateAddedColumn;
import com.ibm.team.internal.filesystem.ui.views.history.columns.IHistoryViewColumn;
import com.ibm.team.internal.filesystem.ui.views.history.columns.MergesColumn;
import com.ibm.team.internal.filesystem.ui.views.history.columns.VersionIdColumn;
import com.ibm.team.internal.filesystem.ui.views.history.entries.BaselineHistoryEntry;
import com.ibm.team.internal.filesystem.ui.views.history.entries.VersionableHistoryEntry;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.AbstractHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.inputs.VersionableInWorkspaceHistoryViewInput;
import com.ibm.team.internal.filesystem.ui.views.history.queries.HistoryViewQuery;
import com.ibm.team.internal.filesystem.ui.views.search.changeset.ChangeSetSearchCriteriaPart;
import com.ibm.team.internal.filesystem.ui.views.search.changeset.SimpleLocalSelectionTargetAdapter;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.core.preferences.RecursivePreferenceListener;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.menus.AbstractActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.CheckAction;
import com.ibm.team.repository.rcp.ui.internal.menus.IActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.IMenuExt;
import com.ibm.team.repository.rcp.ui.internal.menus.MenuExt;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.menus.SeparatorExt;
import com.ibm.team.repository.rcp.ui.internal.parts.PreferencesInputFactory;
import com.ibm.team.repository.rcp.ui.internal.query.PagedTable;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.DelegatingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.IConversion;
import com.ibm.team.repository.rcp.ui.internal.viewers.IRefreshable;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.internal.viewers.TableViewerColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableSetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.Operation;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.AbstractPart;
import com.ibm.team.repository.rcp.ui.parts.IContextMenuHandler;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.IMenuProvider;
import com.ibm.team.repository.rcp.ui.parts.IPartSiteServices;
import com.ibm.team.repository.rcp.ui.parts.IReusablePart;
import com.ibm.team.repository.rcp.ui.parts.PartFactory;
import com.ibm.team.repository.rcp.ui.parts.Parts;
import com.ibm.team.repository.rcp.ui.parts.impl.IPartResult;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.wizards.IRunnableWithResult;
import com.ibm.team.repository.rcp.ui.wizards.WizardUtil;
import com.ibm.team.repository.rcp.ui.workingcopy.IWorkingCopy;
import com.ibm.team.repository.rcp.ui.workingcopy.IWorkingCopyFactory;
import com.ibm.team.repository.rcp.ui.workingcopy.WorkingCopies;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.changenodes.IChangeNode;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.text.revisions.IRevisionRulerColumn;
import org.eclipse.jface.text.revisions.IRevisionRulerColumnExtension;
import org.eclipse.jface.text.revisions.Revision;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.Util;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Workbench part that owns the history table, the state table and their actions. Refresh requests
 * are delegated to the current query when it is refreshable. Menu and toolbar entries are built
 * lazily the first time they are requested and then cached. The part is reusable: setInput swaps
 * the shown input in place, and a value equal to the current input is ignored.
 */
public class HistoryView extends AbstractPart implements IRefreshable, IReusablePart, IMenuProvider {

    /**
     * Context-menu id under which createStateSection registers the state table's menu, kept
     * separate from the history table's id.
     */
    private final static String HISTORY_MENU_STATES_ID = "com.ibm.team.filesystem.history.states"; //$NON-NLS-1$

    /**
     * Context-menu id registered for the history table, so contributions can target it alongside
     * this view's own copy actions.
     */
    public final static String HISTORY_MENU_ID = "com.ibm.team.filesystem.history"; //$NON-NLS-1$
	
    /**
     * Preference key for the number of entries a query fetches per page; updateInput falls back to
     * 100 when it is unset.
     */
    public final static String COUNT = "count";

    /**
     * Values stored under DOUBLECLICKACTION and read by openHandler; an unset key behaves as
     * HISTORY_ACTION_COMPARE.
     */
    public static final int HISTORY_ACTION_COMPARE_WITH_LOCAL = 2;

    public static final int HISTORY_ACTION_COMPARE = 1;

    public static final int HISTORY_ACTION_OPEN = 0;

    /**
     * Key in this view's configuration node that selects which of the three double-click actions
     * runs.
     */
    public final static String DOUBLECLICKACTION = "doubleclickaction";

	/**
	 * Preference key and values for the history algorithm; when nothing is stored,
	 * DEFAULT_HISTORY_ALGORITHM picks ALGORITHM_SERVER_SIDE_HISTORY, i.e. 1.
	 */
	public final static String FILE_HISTORY_ALGORITHM = "filehistoryalgorithm";
	public static final int ALGORITHM_NEW_SERVER_SIDE_HISTORY = 0;
	public static final int ALGORITHM_SERVER_SIDE_HISTORY = 1;
	public static final int DEFAULT_HISTORY_ALGORITHM = ALGORITHM_SERVER_SIDE_HISTORY;

	/**
	 * Key for whether the state pane is shown. The constructor and the preference listener read
	 * it, and showItemStatesAction writes it.
	 */
	public final static String STATES = "states";
    public static final boolean HISTORY_STATES_DEFAULT = false;


    /**
     * Orientation codes kept under "prefs_history_view_orientation" in the UI plugin store;
     * setOrientation maps HORIZONTAL to SWT.HORIZONTAL and any other value to SWT.VERTICAL.
     */
    static final int VIEW_ORIENTATION_VERTICAL = 0;
    static final int VIEW_ORIENTATION_HORIZONTAL = 1;

    /**
	 * Flag, whether to search intermediate change sets that are in between
	 * first change set and the change set under test.
	 * Default is <code>false</code>.
	 */
	public final static String SEARCH_INTERMEDIATE = "searchIntermediateChangeSet";

	/**
	 * Default value for <code>SEARCH_INTERMEDIATE</code>.
	 */
	public static final boolean HISTORY_SEARCH_INTERMEDIATE_DEFAULT = false;

	/**
     * Runs the configured double-click action on a history entry
     */
    private IRunnableWithSelection openHandler = new IRunnableWithSelection() {
        // The selection is cast straight to IHistoryEntry, so the table must hold only history
        // entries. A stored value that matches none of the three cases runs nothing.
        public void run(Object selection, Shell targetShell) {
            IHistoryEntry entry = (IHistoryEntry)selection;
            
            // The preference is read on each double-click, so a change made in the preferences
            // dialog applies at once; for example a stored 0 opens the entry instead of comparing
            // it.
            switch(prefs.getInt(DOUBLECLICKACTION, HISTORY_ACTION_COMPARE)) {
                case HISTORY_ACTION_OPEN:
                    doOpen(entry);
                    break;
                case HISTORY_ACTION_COMPARE:
                    doCompare(entry);
                    break;
                case HISTORY_ACTION_COMPARE_WITH_LOCAL:
                    doCompareWithLocal(entry);
                    break;
            }
        }
    };

    /**
     * Double-clicking a row in the state table opens that change node's file content via
     * doOpenState, passing the shell the handler was given.
     */
    private IRunnableWithSelection doubleClickStateHandler = new IRunnableWithSelection() {
		@Override
		public void run(Object selectedObject, Shell targetShell) {
			// Every element of the state table is a ChangeNode, which is an IChangeNode, so this
			// cast holds for every row.
			IChangeNode node = (IChangeNode) selectedObject;
			doOpenState(node, targetShell);
		}
    };

    /**
     * The three SwitchHistoryInputAction fields get their target inputs in updateActions and
     * appear in both the menu and the toolbar.
     */
    private PushAction preferencesAction;
    private SwitchHistoryInputAction showAllStatesAction;
    private SwitchHistoryInputAction showBiggerInputAction;
    private SwitchHistoryInputAction showCollaboratorStreamHistory;
	/**
	 * Check action mirroring the STATES preference; inputChanged enables it only when the input
	 * has a focus item.
	 */
	private CheckAction showItemStatesAction;
    /**
     * Wraps the preference-change callback and is attached to prefs in the constructor, then
     * detached in dispose before the flush.
     */
    private RecursivePreferenceListener preferenceListener;
    private IEclipsePreferences prefs;
    /**
     * Background job that highlights the row matching the state the local copy of the focus item
     * currently has in the repository. Progress is split 70 for finding shareables and 30 for
     * reading the remote state.
     */
    private Operation highlightJob = new Operation() {

        public void run(IProgressMonitor reporter, IStatusCollector problems)
                throws OperationFailedException {
            SubMonitor progress = SubMonitor.convert(reporter, 100);
            StateId highlightedEntry = null;
            try {
                AbstractFileSystemItemWrapper focusItem = input.getFocusItem();
                // Without a focus item there is nothing to match, and the existing highlight is
                // left as it is.
                if (focusItem == null) return;

                IShareable shareable = null;
                ISharingManager mgr = FileSystemCore.getSharingManager();
                ItemId<IVersionable> item = focusItem.getFileItem().getItemId(); 
                // A null item id skips the whole lookup, so no shareable is attached and no
                // highlight is set.
                if (!item.isNull()) {
                    Collection<IShareable> shareables = mgr.findShareables((IVersionableHandle)item.toHandle(), progress.newChild(70));
                    if (shareables.size() > 0) {
                        // Only the first shareable found is used, even when the item is shared in
                        // several places.
                        shareable = shareables.iterator().next();
                    }
                    if (shareable != null) {
                        // Listening on this shareable's path lets a later local change re-run this
                        // job and move the highlight.
                        attachShareListener(shareable);
                        IVersionableHandle handle = shareable.getRemote(progress.newChild(30));
                        if (handle != null) {
                            // The remote handle is wrapped as a StateId so it can be matched
                            // against entry states by the row decorator.
                            highlightedEntry = new StateId(handle);
                        }
                    }


                    if (highlightedEntry != null) { 
                        final StateId finalState = highlightedEntry;
                        // The highlight is applied on the UI thread, tied to the table widget,
                        // since the job itself runs off that thread.
                        SWTUtil.greedyExec(display, viewer.getTable(), new Runnable() { 
                            public void run() {
                                setHighlight(finalState);
                            }
                        });
                    }
                }
            } catch (FileSystemException e) {
                // File system failures are only logged, not added to problems, and the highlight
                // stays unchanged.
                StatusUtil.log(this, e);
            }
        }
    };
   
    /**
     * Paints the highlighted row; setHighlight hands it the StateId computed by highlightJob.
     */
    private HistoryViewRowDecorator rowDecorator = new HistoryViewRowDecorator();
    
    /**
     * Repository whose "state" and "content_deleted" listeners are attached; inputChanged swaps it
     * and dispose removes them.
     */
    private ITeamRepository server;
    /**
     * Shareable last passed to attachShareListener, compared by identity so repeated calls with
     * the same shareable add no second listener.
     */
    private IShareable shareListenerAttached;
    private ICopyFileAreaListener copyFileAreaListener;
    /**
     * Revision selection provider of the active editor's annotation ruler, or null; changed only
     * through setRevisionSelectionProvider.
     */
    private ISelectionProvider revisionSelectionProvider;
    
    /**
     * Null when the site offers no part services; open, compare, editor tracking and the
     * visibility tracker then do nothing.
     */
    private IPartSiteServices partServices;
    private IAction copyAction;
    private IAction copyWebURLAction;
    private IContextMenuHandler contextMenuHandler;

    /**
     * Created lazily by the copy actions on first use and disposed in dispose.
     */
    private Clipboard cb;
    /**
     * Selecting a revision in an editor's annotation ruler selects the matching change set in the
     * history table.
     */
    private ISelectionChangedListener revisionListener = new ISelectionChangedListener() {
        
        public void selectionChanged(SelectionChangedEvent event) {
            ISelection sel = event.getSelection();
            highlightRevision(sel);
        }

        private void highlightRevision(ISelection sel) {
            if (sel instanceof IStructuredSelection) {
                IStructuredSelection ss = (IStructuredSelection)sel;
                // Empty selections and non-Revision first elements are ignored; only the first
                // selected element counts.
                if (!ss.isEmpty()) {
                    Object first = ss.getFirstElement();
                    if (first instanceof Revision) {
                        Revision rev = (Revision) first;
                        showRevision(rev);
                    }
                }
            }
        }
    };
    
    /**
     * Re-binds the revision listener whenever a part is activated or brought to top, so it always
     * follows the editor that is active at that moment.
     */
    private IPartListener partListener = new IPartListener() {
        
        public void partOpened(IWorkbenchPart part) {
            // Nothing to do
        }

        public void partDeactivated(IWorkbenchPart part) {
            // Nothing to do
        }

        public void partClosed(IWorkbenchPart part) {
            // Nothing to do
        }

        public void partBroughtToTop(IWorkbenchPart part) {
            listenToActiveEditor();
        }

        public void partActivated(IWorkbenchPart part) {
            listenToActiveEditor();
        }
    };
    
    /**
     * Paged history table; its selection provider becomes the part's selection provider.
     */
    private SimpleTableViewer<IHistoryEntry> viewer;
    /**
     * Captured in the constructor with Display.getCurrent, so construction must happen on the UI
     * thread for the posted runnables to work.
     */
    private Display display;
    /**
     * Current history input, null until setInput is given something that adapts; many listeners
     * check it before using it.
     */
    private AbstractHistoryViewInput input;
    /**
     * After the component sync model finishes a remote refresh, updates the switching actions if
     * the refreshed context's local namespace is the one this view shows.
     */
    private IListener collaborationListener = new IListener() {
        public void handleEvents(List events) {
            // Events can arrive before any input is set; they are dropped then.
            if (input == null)
                return;
            for (Object next : events) {
                IEvent event = (IEvent) next;
                if (event.getEventSource() instanceof IComponentSyncContext) {
                    final IComponentSyncContext context = (IComponentSyncContext) event.getEventSource();
                    ItemNamespace localNamespace = PendingChangesUtil.getLocalNamespace(context);
                    // The action update runs on the UI thread with the context's remote namespace
                    // as the current collaboration.
                    if (localNamespace.equals(input.getNamespace())) {
                        SWTUtil.greedyExec(display, new Runnable() {
                            public void run() {
                                ItemNamespace remoteNamespace = PendingChangesUtil.getRemoteNamespace(context);
                                updateActions(remoteNamespace);
                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * Any repository "state" event recomputes the collaborating stream on the UI thread.
     */
    private IListener repositoryListener = new IListener() {
        public void handleEvents(List events) {
            SWTUtil.greedyExec(display, new Runnable() {
                public void run() {
                    updateCollaboratorStream();
                }
            });
        }
    };

    /**
     * When content is deleted in the repository, re-fetches the shown states so the deleted
     * decoration appears.
     */
    private IListener contentDeletedListener = new IListener() {

        public void handleEvents(List events) {
            // only update the states if they are visible and an entry is shown
            if (sashForm.getMaximizedControl() != null || currentStateInput == null)
                return;

            // The job uses the realm of stateEntryInput so its results are written back in that
            // realm.
            UpdateStatesJob updateStatesJob = new UpdateStatesJob(stateEntryInput.getRealm(), currentStateInput);
            getControlSite().getOperationRunner().enqueue(Messages.HistoryView_fetchingItemStatesOpName, updateStatesJob);
        }
    };

    /**
     * Changing whether repository ids are shown in version identifiers refreshes the history table
     * and, if states are shown for an entry, fetches them again.
     */
    private IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            if ("pref_show_version_identifiers_repository_id".equals(event.getProperty())) {
            	refresh();

                if (currentStateInput != null) {
                    // repopulate the state viewer now that the versionids have changed
                    Realm realm = stateEntryInput.getRealm();

                    getControlSite().getOperationRunner().enqueue(Messages.HistoryView_fetchingItemStatesOpName, new UpdateStatesJob(realm, currentStateInput));
                }
            }
        }
    };

    /**
     * Follows this part's visibility on the page; when hidden, viewer updates and redraw are
     * paused.
     */
    private AbstractPartTracker tracker;
    
    /**
     * Computes the change nodes the given entry's change set holds for the focus item, adds their
     * content-deleted status, and puts them into the state set.
     */
    public class UpdateStatesJob extends RepositoryOperation {
        private final Realm realm;
        private final VersionableHistoryEntry entry;

        public UpdateStatesJob(Realm realm, VersionableHistoryEntry entry) {
            this.realm = realm;
            this.entry = entry;
        }

        @Override
        public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, OperationFailedException {
            // If the input lost its focus item, the state set is left unchanged.
            if (input.getFocusItem() == null)
                return;

            IVersionableHandle versionable = (IVersionableHandle) input.getFocusItem().getItem().toHandle();
            IChangeSet changeSet = entry.getChangeSet().getChangeSet();
            ITeamRepository repo = entry.getRepository();
            // Two progress units: one for the change nodes, one for the content-deleted lookup.
            SubMonitor progress = SubMonitor.convert(monitor, 2);

            final List<ChangeNode> updatedChangeNodes = ChangeSetNodeUtil.getChangeNodes(changeSet, versionable, repo, input.getNamespace(), progress.newChild(1));

            // The list is reversed before the content-deleted lookup; the display order is set by
            // the state table's own sorter, not by this list.
            Collections.reverse(updatedChangeNodes);
            List<ChangeNode> changeNodes = ChangeSetNodeUtil.getContentDeletedStatus(repo, updatedChangeNodes, progress.newChild(1));
            // setContents is posted to the realm rather than called from the job thread.
            realm.asyncExec(new Runnable() {
                public void run() {
                    stateEntryInput.setContents(changeNodes);
                }

            });
        }
    }
    
    /**
     * Menu entry that carries the orientation submenu. The sash override in the constructor shows
     * it only while both panes are visible. Selecting it does nothing itself; the toggle actions
     * in its submenu do the work.
     */
    public class LayoutAction extends AbstractActionExt {

        private IMenuExt menuExt;

        public LayoutAction() {
            
            super(Messages.HistoryView_layoutOrientationLabel);
        }

        public void run() {
            
        }

        public int getStyle() {
            return 64;
        }
        
        /**
         * Set by addMenuEntries with a submenu holding the two toggle actions.
         */
        public void setSubMenu(IMenuExt menuExt) {
            this.menuExt = menuExt;
        }
        
        public IMenuExt getSubmenu() {
            return menuExt;
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            super.setEnabled(isEnabled);
        }

        @Override
        public void setVisible(boolean isVisible) {
            super.setVisible(isVisible);
        }
        
    }

    /**
     * One action per orientation. It is checked when the view's current orientation matches its
     * own, and it switches the sash to that orientation.
     */
    private class ToggleOrientationAction extends AbstractActionExt {

        private final int actionOrientation;

        /**
         * Any value other than VIEW_ORIENTATION_HORIZONTAL gets the vertical label.
         */
        public ToggleOrientationAction(int orientation) {
            super(""); //$NON-NLS-1$
            if (orientation == VIEW_ORIENTATION_HORIZONTAL)
                this.setText(Messages.HistoryView_horizontalOrientationLabel);
            else
                this.setText(Messages.HistoryView_verticalOrientationLabel);
            this.actionOrientation = orientation;
        }

        public int getStyle() {
            return 16;
        }

        /**
         * Shows as selected when the current orientation equals this action's orientation.
         */
        public boolean getSelection() {
            if (getOrientation() == actionOrientation)
                return true;
            return false;
        }
        
        public void run() {
            // Running the already active orientation does nothing, so the preference is not
            // rewritten.
            if (getOrientation() != actionOrientation) {
                int orientation = actionOrientation;
                setOrientation(orientation);
            }
        }
        
    }
    
    /**
     * Holds changeHistorySection and the state section; maximizing changeHistorySection hides the
     * state pane.
     */
    private SashForm sashForm;
    private int orientation;
	private ToggleOrientationAction[] toggleOrientationActions;
    private MergesColumn orderColumn;
    private BaselineDescriptionColumn baselineDescriptionColumn;
    private DateAddedColumn dateAddedColumn;
    private AddedByColumn addedByColumn;
    private VersionIdColumn versionColumn;
    /**
     * Mirror of the STATES preference, updated by the preference listener and by
     * showItemStatesAction.
     */
    boolean showStates;
    private PagedTable<IHistoryEntry> pagedTable;

    /**
     * Set that feeds the paged table: a query built from the input, or an empty set when there is
     * no input. setSelection and refresh act on it.
     */
    private ISetWithListeners currentQuery;
	/**
	 * Menu and toolbar contributions, built once on first request.
	 */
	private MenuExt menu;
	private MenuExt toolbar;
    private SimpleTableViewer<ChangeNode> stateViewer;

    private Composite changeHistorySection;
	/**
	 * ChangeNode set shown in the state table; UpdateStatesJob fills it and updateStateInput
	 * clears it.
	 */
	private WritableSetWithListeners<ChangeNode> stateEntryInput;

	/**
	 * Entry whose states are shown or being fetched, null when none; updateStateInput compares
	 * against it to skip repeated fetches.
	 */
	private VersionableHistoryEntry currentStateInput;
	private LayoutAction layoutAction;
	/**
	 * Owns the images and colours of the state table and is tied to that table's lifetime.
	 */
	private LocalResourceManager resourceManager;

    /**
     * Builds both panes and all actions, then applies the initial input. setInput must come after
     * the columns, state section and check action exist, because inputChanged uses them.
     */
    public HistoryView(IControlSite viewSite, Object initialInput) {
        super(viewSite, initialInput);
        // Null if not on the UI thread; later posted runnables rely on this value.
        display = Display.getCurrent();
        this.partServices = (IPartSiteServices) Adapters.getAdapter(viewSite, IPartSiteServices.class);
        this.contextMenuHandler = (IContextMenuHandler) Adapters.getAdapter(viewSite, IContextMenuHandler.class);
        stateEntryInput = new WritableSetWithListeners<ChangeNode>();
		Composite parent = viewSite.getParent();

        // The anonymous sash keeps the layout menu entry visible only while no pane is maximized,
        // that is, while both panes show.
        this.sashForm = new SashForm(parent, SWT.VERTICAL) {
            public void setMaximizedControl(Control control) {
                super.setMaximizedControl(control);
                LayoutAction action = getLayoutAction();
                if (action != null) {
                    action.setVisible(control == null);
                }
            }
        
        };
        IPreferenceStore preferences = UiPlugin.getDefault().getPreferenceStore();

        // Called once the sash exists, so it takes effect; it also writes the value back to the
        // preference store.
        setOrientation(preferences.getInt("prefs_history_view_orientation"));
        changeHistorySection = new Composite(sashForm, SWT.NONE);
        Composite stateSection = new Composite(sashForm, SWT.NONE);

		// prefs must be loaded before createStateSection, whose check action reads showStates and
		// writes to prefs.
		prefs = getConfigPrefs();
        showStates = prefs.getBoolean(STATES, HISTORY_STATES_DEFAULT);
        createStateSection(viewSite, stateSection);
        // The state pane starts hidden unless the stored preference asks for it.
        sashForm.setMaximizedControl(showStates ? null : changeHistorySection);

        // A change to STATES re-evaluates the state pane for the current first selection; a change
        // to any other key rebuilds the whole input, run once on the UI thread.
        preferenceListener = new RecursivePreferenceListener(new IEclipsePreferences.IPreferenceChangeListener() {
			public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
				// showStates is re-read for every key, not only for STATES.
				showStates = prefs.getBoolean(STATES, HISTORY_STATES_DEFAULT);
				if (event.getKey().equals(STATES)) {
					Object first = viewer.getSelection().getFirstElement();
					updateStateInput(first instanceof VersionableHistoryEntry ? (VersionableHistoryEntry) first : null);
				} else {
					SWTUtil.runOnce(display, getControlSite().getParent(), new Runnable() {
						public void run() {
							updateInput();
							}
						});
					}
				}
        });
        
        try {
            // If attaching fails, construction aborts with an unchecked exception.
            preferenceListener.attachTo(prefs);
        } catch (BackingStoreException e1) {
            throw new RuntimeException(e1);
        }
        
		// The paged table stores its column settings under the "table_v2" child of this view's
		// configuration node.
		this.pagedTable = new PagedTable<IHistoryEntry>(changeHistorySection, viewSite.getContext(), 82690, this.prefs.node("table_v2"), contextMenuHandler);

        viewer = pagedTable.getViewer();
        viewer.setProgressService(viewSite);
        IOperationRunner runner = viewSite.getOperationRunner();
        // The decorator is set before any entries arrive so highlights apply from the first page.
        viewer.setRowDecorator(rowDecorator);
        
        // Only a VersionableHistoryEntry drives the state pane; other kinds of selected entry
        // leave it unchanged.
        viewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                Object element = selection.getFirstElement();
                if(element instanceof VersionableHistoryEntry) {
                	updateStateInput((VersionableHistoryEntry)element);
                }
                
            }
        });

        // Both toggle actions are created once here and reused in the layout submenu each time it
        // is built.
        toggleOrientationActions = new ToggleOrientationAction[] { new ToggleOrientationAction(VIEW_ORIENTATION_VERTICAL),
                new ToggleOrientationAction(VIEW_ORIENTATION_HORIZONTAL) };

        // Kept in a field because inputChanged points it at the new focus item.
        orderColumn = new MergesColumn(viewer, Messages.HistoryView_mergesColumn, 75);
        LabelColumn c = new LabelColumn(viewer, Messages.HistoryView_commentColumn, 350, new HistoryEntryLabelProvider(viewer.getKnownElements(), runner));
        // The hover receives the entry itself, unconverted.
        c.setHoverProvider(new IConversion() {
            public Object createAdapter(Object source) {
                return source;
            }});
        
        baselineDescriptionColumn = new BaselineDescriptionColumn(viewer, Messages.HistoryView_descriptionColumnName, 300);

		// Creator column: the contributor is resolved from the entry's repository and creator
		// handle, and cells sort with ContributorComparator.
		new ConvertColumn(viewer, Messages.HistoryView_creatorColumn, 150,
				new ContributorFunction<IHistoryEntry>(viewer.getKnownElements(), runner) {
					protected ItemLocator<IContributor> getContributor(IHistoryEntry element) {
						return new ItemLocator<IContributor>(element.getRepository(), element.getCreatedBy());
					}	
				})
			.setCellComparator(new ContributorComparator());

        // Date column showing each entry's creation time.
        new ConvertColumn(viewer, Messages.HistoryView_dateColumn, 150, new IConversion() {
            public Object createAdapter(Object source) {
                IHistoryEntry entry = (IHistoryEntry)source;
                return entry.getCreationTime();
            }}, true);

        // These columns are kept in fields so inputChanged can set their default visibility per
        // input.
        addedByColumn = new AddedByColumn(viewer,Messages.HistoryView_AddedByColumn, 150 ,runner);
        dateAddedColumn = new DateAddedColumn(viewer,Messages.HistoryView_DateAddedColumn,150);
        versionColumn = new VersionIdColumn(viewer,Messages.HistoryView_versionIdColumn,110);
        // The history table's double-click handler is openHandler, and its rows are ordered by
        // HistoryEntrySorter.
        viewer.setDoubleClickHandler(openHandler);
        viewer.setSorter(new HistoryEntrySorter());
        // Other parts see this view's selection through the table's selection provider.
        viewSite.setSelectionProvider(viewer.getSelectionProvider());

        // Switching actions begin without inputs; updateActions supplies them after the input is
        // known.
        showAllStatesAction = new SwitchHistoryInputAction(ImagePool.ALL_FILE_STATES, ImagePool.ALL_FILE_STATES_DISABLED, 
                Messages.HistoryView_showAllAction, this);
        
        preferencesAction = new PushAction(Messages.HistoryView_preferencesAction, new Runnable() {
            public void run() {
                openPreferences();
            }
            
        });
        
        showBiggerInputAction = new SwitchHistoryInputAction(ImagePool.HISTORY_OF_STREAM, ImagePool.HISTORY_OF_STREAM_DISABLED,
                Messages.HistoryView_showComponentHistoryAction, this);
        showCollaboratorStreamHistory = new SwitchHistoryInputAction(ImagePool.OPEN_COLLABORATOR_STREAM, ImagePool.OPEN_COLLABORATOR_STREAM_DISABLED, Messages.HistoryView_showCollaborationHistoryAction, this);

        // Without a context menu handler the table's menu is not registered for contributions.
        if (contextMenuHandler != null) {
            contextMenuHandler.registerContextMenu(HistoryView.HISTORY_MENU_ID, viewer.getContextMenu(), viewer.getSelectionProvider());
        }
        if (partServices != null) {
            partServices.getPage().addPartListener(partListener);
        }

        // Watches the RCP UI plugin store for the version identifier setting; removed in dispose.
        RcpUiPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(propertyChangeListener);
        setInput(initialInput);
        // Listens for completed remote refreshes in the component sync model; removed in dispose.
        FileSystemResourcesPlugin.getComponentSyncModel().addGenericListener("refreshedRemoteCompleted", collaborationListener);
        
        // contribute copy WebURL		
		final IControlSite site = getControlSite();
    	// Copies web URLs of the selection. If any selected element adapts to a change set, only
    	// change sets are copied; otherwise baseline entries are copied; with neither, nothing is
    	// copied.
    	copyWebURLAction = new Action(Messages.HistoryView_copyWebUrlAction) {
			@SuppressWarnings("unchecked")
			public void run() {
		    	IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		    	List<ChangeSetWrapper> csWrappers = AdapterUtil.adaptList(selection.toList(), ChangeSetWrapper.class);    	
		    	if (csWrappers.size() > 0) {
		    		CopyChangeSetWebURLAction.copyToClipboard(getActionContext(), csWrappers);
		    		return;
		    	}
		    	List<BaselineHistoryEntry> blWrappers = AdapterUtil.adaptList(selection.toList(), BaselineHistoryEntry.class);    	
		    	if (blWrappers.size() > 0) {
		    		copyToClipboard(getActionContext(), blWrappers);
		    		return;
		    	}
			}
		};
		
		copyAction = new Action(Messages.HistoryView_copyTextAction) {
			// Quotes a value and doubles inner quotes; for example ab"c becomes "ab""c".
			private void append(StringBuffer sb, String string) {
				sb.append('"');
				for (char c : string.toCharArray()) {
					if (c == '"')
						sb.append('"');
					sb.append(c);
				}
				sb.append('"');
			}
			public void run() {
				// The clipboard is created on first use and then reused until dispose.
				if (cb == null) {
					cb = new Clipboard(site.getShell().getDisplay());
				}
				
				Table table = viewer.getTable();
				int columnCount = table.getColumnCount();
				TableItem[] items = table.getSelection();
				int itemCount = items.length;
				
				String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
				StringBuffer sb = new StringBuffer();

				// First pass: count columns with positive width and note whether the merges
				// column, found by its header text, is visible.
				int columnVisibleCount = 0;
				boolean mergesColumnVisible = false;
				boolean mergeColumnFound = false;
				int mergeColumnIndex = -1;
				// check if Merges column is visible
				for (int i = 0; i < columnCount; i++) {
					String columnText = table.getColumn(i).getText();
					if(columnText.equals(Messages.HistoryView_mergesColumn)){
						if(table.getColumn(i).getWidth() > 0){
							mergesColumnVisible = true;
						}
					}
					if(table.getColumn(i).getWidth() > 0){
						columnVisibleCount += 1;
					}
				}

				//Copying the column headers if they are visible
				boolean columnTitleEntered = false;
				// Second pass: write each visible header except the merges column, and record that
				// column's index for the row pass.
				for (int i = 0; i < columnCount; i++) {
					String columnText = table.getColumn(i).getText();
					if(columnText.equals(Messages.HistoryView_mergesColumn)){
						mergeColumnFound = true;
						mergeColumnIndex = i;
					}
					else{
						if(table.getColumn(i).getWidth() > 0){
							append(sb, columnText);
							columnTitleEntered = true;
						}
					}
					// A comma follows a header only when more columns remain. It is left out when
					// the merges column and one other are the only visible columns, because then a
					// single header is written.
					if (columnTitleEntered && i < columnCount - 1 && i < columnVisibleCount && table.getColumn(i).getWidth() > 0 && ! ((columnVisibleCount == 2) && mergesColumnVisible)){
						sb.append(", ");
					}
			    }
				// Marks the header line: "Comment", "Creator" becomes "<Comment", "Creator>", with
				// '<' after the first quote and '>' before the last. A length of at most one means
				// no header was written.
				if (sb.length() > 1) {
					sb.insert(1, '<');
					sb.insert(sb.length() - 1, '>');
					sb.append(lineSeparator);
				}

				// copying the column content
			    for (int i=0; i < itemCount; i++) {
					boolean itemColumnEntered = false;
					for (int j=0; j < columnCount; j++) {			    				    	
						if (mergeColumnFound){
							if (j != mergeColumnIndex && table.getColumn(j).getWidth() > 0){
								append(sb, items[i].getText(j));
								itemColumnEntered = true;
							}
						}
						if (itemColumnEntered  && (j < columnCount - 1) && j < columnVisibleCount && table.getColumn(j).getWidth() > 0 && ! ((columnVisibleCount == 2) && mergesColumnVisible)) 
							sb.append(", ");
				    }
			        if (i < itemCount-1) {
						sb.append(lineSeparator);
		    		}
			    }
	            // set the clipboard contents
			    if (sb.length() > 0) {
			        TextTransfer textTransfer= TextTransfer.getInstance();
			        cb.setContents(new Object[] {sb.toString()}, new Transfer[] {textTransfer});
			    }
			}
		};

		// Copies version ids of the selected entries, one line per selected element.
		// Non-versionable elements give empty lines, and a missing id on a deleted target gives
		// the deleted label.
		final IAction copyVersionIdAction = new Action(Messages.HistoryView_copyVersionIdAction) {
			
			@SuppressWarnings("unchecked")
			public void run() {
				if (cb == null) {
					cb = new Clipboard(site.getShell().getDisplay());
				}

				String lineSeparator = System.getProperty("line.separator"); //$NON-NLS-1$
				IStructuredSelection s = (IStructuredSelection)viewer.getSelectionProvider().getSelection();
				StringBuilder builder = new StringBuilder();
				for (Object o : s.toArray()) {
					if (o instanceof VersionableHistoryEntry) {
						VersionableHistoryEntry vhe = (VersionableHistoryEntry)o;
						String versionId = vhe.getVersionId();
						if (versionId == null) {
							AbstractFileSystemItemWrapper i = vhe.getTargetItem();
							if (i != null && i.getFileItem().isDeleted())
								builder.append(Messages.HistoryView_deletedVersionLabel);
						} else {
							builder.append(versionId);
						}
					}
					builder.append(lineSeparator);
				}
				// drop the trailing line separator
				if (builder.length() >= lineSeparator.length())
					builder.setLength(builder.length() - lineSeparator.length());
		        TextTransfer textTransfer= TextTransfer.getInstance();
		        cb.setContents(new Object[] {builder.toString()}, new Transfer[] {textTransfer});
			}

		};

    	// Created once so the selection listener can remove it and re-add it without duplicates.
    	final IContributionItem copyVersionIdItem = new ActionContributionItem(copyVersionIdAction);
		viewer.getContextMenu().appendToGroup("jazz.refactoring.group", new Separator());
		viewer.getContextMenu().appendToGroup("jazz.refactoring.group", copyWebURLAction);
		viewer.getContextMenu().appendToGroup("jazz.refactoring.group", copyAction);
		// A click on any column header goes to headerClicked.
		viewer.addHeaderListener(new IPartResult<TableViewerColumn<IHistoryEntry>>() {
			public void setResult(TableViewerColumn<IHistoryEntry> result) {
				headerClicked();
			}
		});
		// Updates copy enablement on each selection change. The version-id item is removed first
		// and re-added only when the input has a focus item, so it appears only in histories of a
		// single item.
		viewer.getSelectionProvider().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				copyWebURLAction.setEnabled(checkEnabled(event));
				copyAction.setEnabled(!event.getSelection().isEmpty());
				MenuManager manager = viewer.getContextMenu();
				manager.remove(copyVersionIdItem);
				if (input.getFocusItem() != null) {
					copyVersionIdAction.setEnabled(! event.getSelection().isEmpty());
					manager.appendToGroup("jazz.refactoring.group", copyVersionIdItem);
				}
			}

			@SuppressWarnings("unchecked")
			private boolean checkEnabled(SelectionChangedEvent event) {
		    	if (event.getSelection().isEmpty()) 
		    		return false;  	
		    	List<ChangeSetWrapper> changeSetWrappers = AdapterUtil.adaptList(((IStructuredSelection) event.getSelection()).toList(), ChangeSetWrapper.class);    	
		    	if (changeSetWrappers.size() > 0)
		    		return CopyChangeSetWebURLAction.shouldEnable(changeSetWrappers);     	
		    	List<BaselineHistoryEntry> baselineWrappers = AdapterUtil.adaptList(((IStructuredSelection) event.getSelection()).toList(), BaselineHistoryEntry.class);    	
		    	if (baselineWrappers.size() > 0)
		    		return true;   	    
		    	return false;
			}
			
		});
		// Selected entries can be dragged within the workbench as a local selection.
		viewer.addDragSupport(21, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new SimpleLocalSelectionTargetAdapter(viewer));
		if (partServices != null) {
			// Hiding the part defers viewer updates and stops redraw; showing it again resumes
			// both.
			tracker = new AbstractPartTracker(partServices.getPage(), partServices.getPart().getSite().getId()) {
        		@Override
				protected void visibilityChanged(boolean visible) {
        			deferUpdates(! visible);
				}
        	};
        }
		// Help context for the sash, and with it both panes.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this.sashForm, "com.ibm.team.filesystem.ide.ui.view_history"); //$NON-NLS-1$
		changeHistorySection.setLayout(new FillLayout());
    }

	/**
	 * Puts the absolute web URIs of the baselines, one per line, on a new clipboard that is
	 * disposed right after. The public URI root is preferred, and the repository URI is used when
	 * it is null.
	 */
	protected void copyToClipboard(UIContext context, List<BaselineHistoryEntry> blWrappers) {
		StringBuilder buf = new StringBuilder();
		String sep = System.getProperty("line.separator"); //$NON-NLS-1$
		for (BaselineHistoryEntry bl : blWrappers) {
			if (buf.length() > 0)
				buf.append(sep);
			String repoURI = bl.getRepository().publicUriRoot();
			if (repoURI == null)
				repoURI = bl.getRepository().getRepositoryURI();
	        Location loc = Location.itemLocation(bl.getBaseline(), repoURI);
			buf.append(loc.toAbsoluteUri().toString());
		}
		Clipboard cb = new Clipboard(context.getDisplay());
        TextTransfer textTransfer= TextTransfer.getInstance();
        cb.setContents(new Object[] {buf.toString()}, new Transfer[] {textTransfer});
        cb.dispose();
	}

	/**
	 * Builds the state table with its columns, check action, row decorator, sorter, double-click
	 * handler and context menu, and resets currentStateInput.
	 */
	private void createStateSection(IControlSite viewSite, Composite pane) {
        currentStateInput = null;
        stateViewer = new SimpleTableViewer<ChangeNode>(pane);
		stateViewer.setInput(stateEntryInput);
		showItemStatesAction = new CheckAction(Messages.HistoryView_showCheckInHistoryAction);
		this.resourceManager = new LocalResourceManager(JFaceResources.getResources(), stateViewer.getTable());
        showItemStatesAction.setSelected(showStates);
        // Reacts only to selection changes. Writing the preference then triggers the preference
        // listener, which updates the state pane.
        showItemStatesAction.addChangeListener(new IChangeListener() {
			public void changed(Object source, Object property) {
				if (property != AbstractActionExt.PROP_SELECTED)
					return;
				showStates = showItemStatesAction.getSelection();
				prefs.putBoolean(HistoryView.STATES, showItemStatesAction.getSelection());
			}
        });
        // The merges column is sized to fit its tooltip text.
        new StateMergesColumn(this.stateViewer, Messages.HistoryView_checkinHistoryColumnName, Messages.HistoryView_stateMergeColumnTooltip, SWTUtil.getTextWidth(pane, Messages.HistoryView_stateMergeColumnTooltip));
		LabelColumn typeColumn = new LabelColumn(this.stateViewer, Messages.HistoryView_typeColumnName, Messages.HistoryView_typeColumnTooltip, 300);
        LabelColumn dateColumn = new LabelColumn(this.stateViewer, Messages.HistoryView_dateColumnName, Messages.HistoryView_dateColumnTooltip, 210);
        LabelColumn versionsColumn = new LabelColumn(this.stateViewer, Messages.HistoryView_versionIdColumn, Messages.HistoryView_versionIdColumnTooltip, 150);
        // DELETE nodes show the deleted label. Other nodes show the long or short version id
        // according to the repository-id preference; nodes without an identifier keep an empty
        // text.
        versionsColumn.setLabelProvider(new BaseLabelProvider() {
            public void updateLabel(ViewerLabel label, Object element) {
                if(element instanceof ChangeNode) {
                    ChangeNode node = (ChangeNode) element;
                    if (node.getType() == IChangeNode.NodeType.DELETE) {
                        label.setText(Messages.HistoryView_deletedVersionLabel);
                    } 
                    else {
                        IVersionableIdentifier identifier = node.getIdentifier();
                        if (identifier != null) {
                            boolean showRepo = RcpUiPlugin.getDefault().getPreferenceStore().getBoolean("pref_show_version_identifiers_repository_id");
                            label.setText(showRepo ? identifier.getLongVersionId() : identifier.getShortVersionId());
                        }
                    }
                }
            }
        });
        // Passes the node's date, not the node, to the wrapped date label provider.
        dateColumn.setLabelProvider(new DelegatingLabelProvider(new DateLabelProvider()) {
        	@Override
			public void updateLabel(ViewerLabel label, Object element) {
				if (element instanceof ChangeNode) {
	            	IChangeNode node = (IChangeNode) element;
	            	super.updateLabel(label, node.getDate());
	            }
            }
        });
        // The text defaults to the initial-state label and each node type sets its own image and
        // text. BEFORE keeps the default text, and a MERGE without a state uses the merge-delete
        // image.
        typeColumn.setLabelProvider(new BaseLabelProvider() {
            public void updateLabel(ViewerLabel label, Object element) {
                String text = Messages.HistoryView_stateInitial;
                if(element instanceof ChangeNode) {
                    ChangeNode node = (ChangeNode) element;
                    if (node.getType() == IChangeNode.NodeType.AFTER) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_MODIFY));
                        text = Messages.HistoryView_stateModified;
                    } else if(node.getType() == IChangeNode.NodeType.RENAME) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_RENAME));
                        text = Messages.HistoryView_stateRenamed;
                    } else if(node.getType() == IChangeNode.NodeType.MOVE) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_MOVE));
                        text = Messages.HistoryView_stateMoved;
                    } else if(node.getType() == IChangeNode.NodeType.BEFORE) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_INITIAL));
                    } else if(node.getType() == IChangeNode.NodeType.MERGE) {
                        if(node.getState() == null) {
                            label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_MERGE_DELETE));
                        } else {
                            label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_MERGE));    
                        }
                        text = Messages.HistoryView_stateProposed;
                    } else if(node.getType() == IChangeNode.NodeType.DELETE) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_DELETE));
                        text = Messages.HistoryView_stateDeleted;
                    } else if(node.getType() == IChangeNode.NodeType.ADDITION) {
                        label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_ADD));
                        text = Messages.HistoryView_stateAdded;
                    }
                    else if(node.getType() == IChangeNode.NodeType.UNDO) {
                    	label.setImage(resourceManager.createImage(ImagePool.HISTORY_VIEW_STATE_UNDO));
                    	text = Messages.HistoryView_stateUndo;
                    }
					// The last node of a change set gets the change set's status, active or
					// complete, bound in front of its type text.
					if (node.isLast()) {
						String csStatus = ""; //$NON-NLS-1$
						if (node.isActive())
							csStatus = Messages.HistoryView_changeSetStatusActive;
						else
							csStatus = Messages.HistoryView_changeSetStatusComplete;
						
						text = NLS.bind(Messages.HistoryView_changeSetTypeAndStatus, csStatus, text);
					}
					
					// Nodes whose content was deleted get a decorator naming who deleted it and
					// when, with a medium date and a short time, or the unknown labels when either
					// is null.
					if (!node.hasContent()) {
						DateFormat shortDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
						
						String decorator = NLS.bind(Messages.HistoryView_contentDeletedDecorator, 
								node.getDeletedBy() == null ? Messages.HistoryView_contentDeletedUnknownContributor : node.getDeletedBy().getName(),
								node.getDeletedByDate() == null ? Messages.HistoryView_contentDeletedUnknownDate : shortDateFormat.format(node.getDeletedByDate())
								);
						
						text = NLS.bind(Messages.HistoryView_changeSetTextAndDeletedDecorator, text, decorator);
					}
                }
                label.setText(text);
            }
        });
        // Greys out rows whose content was deleted. The grey colour is described once, allocated
        // through the resource manager and destroyed in dispose.
        stateViewer.setRowDecorator(new IViewerLabelProvider() {
        	private ColorDescriptor deletedColor;
			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
				resourceManager.destroyColor(deletedColor);
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

			public void updateLabel(ViewerLabel label, Object element) {
				ChangeNode node = (ChangeNode) element;
				if (!node.hasContent()) {
					if (deletedColor  == null)
						deletedColor = ColorDescriptor.createFrom(new RGB(160, 160, 160));
					Color color = resourceManager.createColor(deletedColor);
					label.setForeground(color);
				}
			}
		});
		
        // Descending by index, so a node with index 3 is listed above one with index 1.
        stateViewer.setSorter(new Comparator<ChangeNode>() {
            public int compare(ChangeNode o1, ChangeNode o2) {
                return o2.getIndex() - o1.getIndex();
            }
        });
        stateViewer.setDoubleClickHandler(this.doubleClickStateHandler);
        // contextMenuHandler is checked for null here as the constructor does for the history
        // table.
        if (contextMenuHandler != null) {
            contextMenuHandler.registerContextMenu(HISTORY_MENU_STATES_ID, stateViewer.getContextMenu(), stateViewer.getSelectionProvider());
        }
        // Lays out the pane's children in a grid with no spacing.
        GridLayoutFactory.fillDefaults().spacing(0, 0).generateLayout(pane);
    }
	
	/**
	 * Prefers a part context when part services exist; otherwise falls back to a shell context.
	 */
	private UIContext getActionContext() {
		if (partServices != null) 
			return UIContext.createPartContext(partServices.getPart());
		else 
			return UIContext.createShellContext(getControlSite().getShell());
	}

	/**
	 * For workspace versionable inputs only, a header click offers to run a change set search with
	 * criteria equivalent to this history, optionally after a confirmation dialog.
	 */
	protected void headerClicked() {
		if (! (input instanceof VersionableInWorkspaceHistoryViewInput))
			return;
		IPreferenceStore store = UiPlugin.getDefault().getPreferenceStore();
		// The dialog's toggle is stored inverted: ticking "don't ask again" stores false. Cancel
		// stores nothing and does not search.
		boolean prompt = store.getBoolean("prompt_sort_change_set_history");
		boolean proceed = false;
		if (prompt) {
			MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(
					getControlSite().getShell(), 
					Messages.HistoryView_sortChangeSetsDialogTitle, Messages.HistoryView_sortChangeSetsDialogText, 
					Messages.HistoryView_dontAskAgainText, false, null, null);
			if (dialog.getReturnCode() == IDialogConstants.OK_ID) {
				proceed = true;
				store.setValue("prompt_sort_change_set_history", !dialog.getToggleState());
			}
		} else {
			// the remembered answer is always OK
			proceed = true;
		}
		if (proceed) {
			final UIContext context = getActionContext();
			// Criteria are computed in a background job, and the search prompt opens back on the
			// UI thread.
			context.getUserOperationRunner().enqueue(Messages.HistoryView_computingCriteriaJobName, new RepositoryOperation() {
				@Override
				public void repositoryRun(IProgressMonitor monitor,
						IStatusCollector problems) throws TeamRepositoryException,
						FileSystemException, OperationFailedException {
					final ChangeSetSearchCriteriaPart.Input input = getEquivalentSearchCriteria(monitor);
					context.asyncExec(new Runnable() {

						public void run() {
							AbstractSearchAction.promptAndSearch(context, SearchForChangeSetsAction.ARGS, input);
						}
						
					});
				}
			});
		}
	}

	/**
	 * Reads repository, namespace and focus item from the current input for the static variant.
	 */
	private ChangeSetSearchCriteriaPart.Input getEquivalentSearchCriteria(
			IProgressMonitor monitor) throws TeamRepositoryException {
		ITeamRepository repository = input.getRepository();
		ItemNamespace namespace = input.getNamespace();
		AbstractFileSystemItemWrapper focusItem = input.getFocusItem();
		return getEquivalentSearchCriteria(repository, namespace, focusItem, monitor);
	}

	/**
	 * Criteria name the repository, the namespace's component and context, and the focus item's
	 * file item only when there is a focus item. All progress goes to fetching the component id.
	 */
	public static ChangeSetSearchCriteriaPart.Input getEquivalentSearchCriteria(ITeamRepository repository, ItemNamespace namespace, AbstractFileSystemItemWrapper focusItem, IProgressMonitor monitor) 
	throws TeamRepositoryException {
		
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		ChangeSetSearchCriteriaPart.Input result = new ChangeSetSearchCriteriaPart.Input();
		result.setRepository(repository);
		
		ItemId<IComponent> component = namespace.fetchComponentId(progress.newChild(100));
		result.getSearchCriteria().setComponent((IComponentHandle)component.toHandle());
		
		IContextHandle handle= namespace.getContextHandle();
		result.getSearchCriteria().setContext(handle);
		
		if (focusItem != null) {
			result.getSearchCriteria().setItem((IVersionableHandle)focusItem.getFileItem().toHandle());
		}			
		return result;
	}
	

	/**
	 * true stops viewer updates and redraw of the whole part; false resumes both.
	 */
	protected void deferUpdates(boolean b) {
		viewer.deferUpdates(b);
		getControlSite().getParent().setRedraw(!b);
	}

	/**
	 * Only team revisions that carry a change set select anything; the selection goes through
	 * setSelection so the query also scrolls to it.
	 */
	protected void showRevision(Revision rev) {
        if (rev instanceof LiveAnnotateUtil.TeamRevision) {
            LiveAnnotateUtil.TeamRevision teamRevision = (LiveAnnotateUtil.TeamRevision)rev;
            if (teamRevision.getChangeSet() != null) {
                setSelection(new ChangeSetSelectionTester(new ItemId<IChangeSet>(teamRevision.getChangeSet())));
            }
        }
    }

    /**
     * Replaces any earlier sharing listener with one for this shareable. When an event reports
     * this shareable's local path, the listener removes itself and recomputes the highlight, which
     * attaches a listener again.
     */
    protected void attachShareListener(final IShareable shareable) {
        if (shareListenerAttached != shareable) {
            detachShareListener();
            shareListenerAttached = shareable;
            ISharingManager mgr = FileSystemCore.getSharingManager();
            copyFileAreaListener =
                    new ICopyFileAreaListener() {
                        public void change(ICopyFileAreaEvent[] events) {
                            for (int i = 0; i < events.length; i++) {
                                ICopyFileAreaEvent event = events[i];
                                if (shareable.getLocalPath().equals(event.getPath())) {
                                    detachShareListener();
                                    recomputeHighlightedRow();
                                    break;
                                }
                            }
                        }
                    };
            mgr.addListener(copyFileAreaListener);
        }
    }

    /**
     * Removes the current sharing listener, if any, and forgets it so a second call does nothing.
     */
    private void detachShareListener() {
        if (copyFileAreaListener != null) {
            ISharingManager mgr = FileSystemCore.getSharingManager();
            mgr.removeListener(copyFileAreaListener);
            copyFileAreaListener = null;
        }
    }

    /**
     * Only updates the decorator; rows repaint when the viewer next labels them.
     */
    protected void setHighlight(StateId highlight) {
        rowDecorator.setSelectedRow(highlight);
    }

    /**
     * Returns null for null or non-adaptable objects, which setInput then ignores.
     */
    protected AbstractHistoryViewInput adaptInput(Object input) {
        if (input == null) return null;
        
        // Allow selecting iResource and open it in a history browser
        if (input instanceof IAdaptable) {
            // An adaptable's IResource is tried first, so selections that wrap resources reach the
            // resource's history adapter.
            IResource resource = (IResource) ((IAdaptable)input).getAdapter(IResource.class);
            if (resource != null)
                input = resource;
        }
        AbstractHistoryViewInput result = (AbstractHistoryViewInput) Adapters.getAdapter(input, AbstractHistoryViewInput.class);
        if (result == null)
            return null;
        
        return result;
    }
    
    /**
     * Compares the entry with its previous version; without part services nothing happens.
     */
    protected void doCompare(IHistoryEntry entry) {
        if (partServices == null) return;
        CompareHistoryFilesAction.compareWithPrevious(UIContext.createPartContext(partServices.getPart()), entry);
    }
    
    /**
     * A file target is compared through the action context; a snapshot compare needs partServices.
     */
    protected void doCompareWithLocal(IHistoryEntry entry) {
        AbstractFileSystemItemWrapper targetItem = entry.getTargetItem();

        // A non-null target that is neither a file nor a symbolic link does nothing; the snapshot
        // compare runs only when there is no target item.
        if (targetItem != null) {
            if (targetItem instanceof FileItemWrapper || targetItem instanceof SymbolicLinkItemWrapper) {
                UIContext context = getActionContext();
                CompareWithLocalFileAction.compareFile(context, targetItem);
            }
        } else if (entry.hasSnapshot() && partServices != null) {
            CompareHistoryWithLocalWorkspaceAction.compareHistory(getControlSite().getOperationRunner(),
                    getControlSite().getShell(), partServices.getPage(), entry);
        }      
    }

    /**
     * A file target opens in an editor, other target kinds do nothing, and an entry without a
     * target opens the repository files view for that entry.
     */
    private void doOpen(IHistoryEntry entry) {
        if (partServices == null) return;

        AbstractFileSystemItemWrapper target = entry.getTargetItem();

        if (target != null) {
            if (target instanceof FileItemWrapper) {
                FileItemWrapper fileItemWrapper = (FileItemWrapper) target;
                PartUtil.openEditor(UIContext.createPageContext(viewer.getTable().getShell(), partServices.getPage()), fileItemWrapper);
            }
        } else {
            Parts.openView(partServices.getPage(), new RepositoryFilesViewInput(entry),
                    "com.ibm.team.filesystem.history.FileSystemView");
        }
    }

    /**
     * Column visibility is decided against the old input before it is replaced; then listeners
     * move to the new repository, and the highlight, the table contents and the initial selection
     * are rebuilt.
     */
    protected void inputChanged(AbstractHistoryViewInput newInput) {
        boolean hasVersionable = newInput.getFocusItem() != null;
        // Without a focus item the merges column gets a null file item id.
        ItemId id = hasVersionable ? newInput.getFocusItem().getItem() : ItemId.getNullItem(IFileItem.ITEM_TYPE);
        orderColumn.setTargetItem(id);
        showItemStatesAction.setEnabled(hasVersionable);
        // set the gui column headers according to the current input.
        setVisible(viewer,orderColumn, newInput, this.input);
        setVisible(viewer,baselineDescriptionColumn, newInput, this.input);
        setVisible(viewer,addedByColumn, newInput, this.input);
        setVisible(viewer,dateAddedColumn, newInput, this.input);
        setVisible(viewer,versionColumn, newInput, this.input);
        
        // Assigned only after the setVisible calls, which need the previous input still in this
        // field.
        input = newInput;
        
        // Listeners move from the old repository to the new one, so events from a previous input's
        // repository stop arriving.
        if (server != null) {
            server.removeGenericListener("state", repositoryListener);
            server.removeGenericListener("content_deleted", contentDeletedListener);
        }
        server = input.getRepository();
        if (server != null) {
            server.addGenericListener("state", repositoryListener);
            server.addGenericListener("content_deleted", contentDeletedListener);
        }
        recomputeHighlightedRow();
        updateInput();
        IFilter entry = input.getSelectionTester();
        if (entry != null) {
            setSelection(entry);
        }
    }

    /**
     * Changes a column only on the first input or when its default visibility differs between the
     * two inputs. A column the user hid thus stays hidden across inputs with the same default.
     */
    private void setVisible(SimpleTableViewer<IHistoryEntry> viewer,TableViewerColumn<IHistoryEntry> column, AbstractHistoryViewInput newInput,
            AbstractHistoryViewInput oldInput) {
        IHistoryViewColumn historyViewColumn = (IHistoryViewColumn) column;
        if (oldInput == null || historyViewColumn.getDefaultVisible(newInput) != historyViewColumn.getDefaultVisible(oldInput)) {
            viewer.setVisible(column, historyViewColumn.getDefaultVisible(newInput));
        }
    }

    /**
     * Computes the current collaboration of the input's namespace in the background and updates
     * the switching actions on the UI thread.
     */
    private void updateCollaboratorStream() {
        // A local copy keeps the job on the input that was current when it was queued.
        final AbstractHistoryViewInput input = this.input;
        if (input == null)
            return;
        // Called from a runnable already on the UI thread, so this is that thread's display.
        final Display display = Display.getCurrent();
        final Control c = getControlSite().getParent();
        getControlSite().getOperationRunner().enqueue(Messages.HistoryView_fetchingFlowTargetJobName, new RepositoryOperation() {
        
        	public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException {
                try {
                    final ItemNamespace currentCollaboration = PendingChangesUtil.getCurrentCollaboration((ItemNamespace) input.getNamespace(), monitor);
                    SWTUtil.greedyExec(display, c, new Runnable() {
                        public void run() {
                            updateActions(currentCollaboration);
                        }
                    });
                }
                catch (NotLoggedInException e) {
                }
            }
        });
    }

    /**
     * Gives each switching action its target input. The collaborating input is null when the
     * input's namespace already is the current collaboration, and the description changes only
     * when the input supplies one.
     */
    private void updateActions(final ItemNamespace currentCollaboration) {
        String biggerInputDescription = input.getBiggerInputDescription();
        AbstractHistoryViewInput biggerInput = input.getBiggerInput();
        AbstractHistoryViewInput allStatesInput = input.getAllStatesInput();
        AbstractHistoryViewInput collaboratingInput = (input.getNamespace().equals(currentCollaboration)) ? null : input.getHistoryInputForCurrentFlowTarget(currentCollaboration);
        
        if (biggerInputDescription != null) {
            showBiggerInputAction.setDescription(biggerInputDescription);
        }
        showBiggerInputAction.setInput(biggerInput);
        showAllStatesAction.setInput(allStatesInput);
        showCollaboratorStreamHistory.setInput(collaboratingInput);
    }

    /**
     * Queues highlightJob on the part's operation runner.
     */
    private void recomputeHighlightedRow() {
        getControlSite().getOperationRunner().enqueue(Messages.HistoryView_computingHighlightJobName, highlightJob);
    }
    
    /**
     * Rebuilds the table for the current input. It keeps the selection by change set when the
     * input has no selection tester, computes the input name in the background, and installs a new
     * paged query. Finally it resets the state pane and rebinds to the active editor.
     */
    private void updateInput() {
        if (input != null) {
            // Page size from the configuration node, 100 when unset.
            final int entryCount = prefs.getInt(HistoryView.COUNT, 100);
            
            IFilter newSelection = input.getSelectionTester();
            if (newSelection == null) {
                List<IHistoryEntry> entries = getSelection();
                HashSet<ItemId<IChangeSet>> changeSets = NewCollection.hashSet();
                for (IHistoryEntry next : entries) {
                    ChangeSetWrapper changeSet = next.getChangeSet();    
                    if (changeSet != null) {
                        changeSets.add(ChangeSetUtil.getChangeSet(changeSet.getChangeSet()));
                    }
                }
                // The tester matches the change sets that were selected, so the selection follows
                // them into the new query; with no selection the set is empty.
                setSelection(new ChangeSetSelectionTester(changeSets));
            }
     
            // Captured on the UI thread so the background runnable can post back to it.
            Display d = Display.getCurrent();
            getControlSite().getOperationRunner().enqueue(Messages.HistoryView_computingInputNameJobName, new RepositoryOperation() {
                public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems)
                        throws TeamRepositoryException, FileSystemException,
                        OperationFailedException {
                    
                    String inputName = input.computeInputName(monitor);
                    final ItemNamespace currentCollaboration = PendingChangesUtil.getCurrentCollaboration((ItemNamespace) input.getNamespace(), monitor);

                    SWTUtil.greedyExec(d, new Runnable() {
                        public void run() {
                            getControlSite().getNameable().setContentDescription(inputName);
                            updateActions(currentCollaboration);
                        }
                    });
                    
                }});    
            // A new query replaces the old one on every call, and only a HistoryViewQuery receives
            // the intermediate-search flag.
            currentQuery = input.createQuery(getControlSite().getOperationRunner(), entryCount);
            if (currentQuery instanceof HistoryViewQuery) {
				HistoryViewQuery historyViewQuery = (HistoryViewQuery) currentQuery;
				historyViewQuery.setSearchIntermediates(prefs.getBoolean(HistoryView.SEARCH_INTERMEDIATE, HISTORY_SEARCH_INTERMEDIATE_DEFAULT));
            }
            pagedTable.setInput(currentQuery);
        }
        else {
            // Without an input the table is fed an empty set.
            currentQuery = new WritableSetWithListeners();
            pagedTable.setInput(currentQuery);
        }
        // Passing null clears the state set and re-applies the sash maximisation for the new
        // input.
        updateStateInput(null);
        listenToActiveEditor();
    }
    
    /**
     * Follows the active editor's revision ruler, if it offers a selection provider, so annotation
     * selections reach this view.
     */
    private void listenToActiveEditor() {
        if (partServices == null) return;
        IEditorPart editor = partServices.getPage().getActiveEditor();
        ISelectionProvider newProvider = null;
        if (editor != null) {
            IRevisionRulerColumn column = (IRevisionRulerColumn)editor.getAdapter(IRevisionRulerColumn.class);
            if (column instanceof IRevisionRulerColumnExtension) {
                newProvider = ((IRevisionRulerColumnExtension)column).getRevisionSelectionProvider();
            }
        }
        setRevisionSelectionProvider(newProvider);
    }

    /**
     * Does nothing for the same provider; otherwise moves revisionListener from the old provider
     * to the new one. Null detaches only.
     */
    private void setRevisionSelectionProvider(ISelectionProvider newProvider) {
        if (newProvider != revisionSelectionProvider) {
            if (revisionSelectionProvider != null) 
                revisionSelectionProvider.removeSelectionChangedListener(revisionListener);
            revisionSelectionProvider = newProvider;
            if (revisionSelectionProvider != null)
                revisionSelectionProvider.addSelectionChangedListener(revisionListener);
        }
    }

    /**
     * Keeps only the selected elements that are history entries.
     */
    public List<IHistoryEntry> getSelection() {
       return CollectionUtil.filterByType(viewer.getSelection().toList(), IHistoryEntry.class); 
    }

    /**
     * Stops the tracker, saves table settings, removes every listener added in the constructor and
     * inputChanged, then flushes both preference nodes before disposing the part.
     */
    @Override
    public void dispose() {
        if (tracker != null) {
            tracker.dispose();
        }
        viewer.storePrefs();
        // A second handle on the same configuration path; it is flushed along with prefs.
        Preferences cp = getConfigPrefs();
        FileSystemResourcesPlugin.getComponentSyncModel().removeGenericListener("refreshedRemoteCompleted", collaborationListener);
        if (cb != null)
            cb.dispose();
        if (partServices != null) {
            partServices.getPage().removePartListener(partListener);
        }
        if (server != null) {
            server.removeGenericListener("state", repositoryListener);
            server.removeGenericListener("content_deleted", contentDeletedListener);
        }
        RcpUiPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(propertyChangeListener);
        repositoryListener = null;
        contentDeletedListener = null;
        setRevisionSelectionProvider(null);
        detachShareListener();
        // A failed flush is logged and the disposal still finishes.
        try {
            preferenceListener.detachFrom(prefs);
            prefs.flush();
            cp.flush();
        } catch (BackingStoreException e) {
            StatusUtil.log(getClass(), e);
        }

        super.dispose();
    }

    /**
     * Selects matching rows and, for a paged query, scrolls: a change set selector makes that
     * change set visible, and any other filter moves to the first page.
     */
    public void setSelection(IFilter newSelection) {
        viewer.setSelectionCriteria(newSelection);
        if (currentQuery instanceof HistoryViewQuery) {
            HistoryViewQuery q = (HistoryViewQuery) currentQuery;
            if (newSelection instanceof IChangeSetSelector) {
                IChangeSetSelector css = (IChangeSetSelector) newSelection;
                ItemId<IChangeSet> selectedChangeSet = css.getSelectedChangeSet();
                q.makeVisible(selectedChangeSet);
            }
            else
                q.setStartPosition(0);  // move to the start of the input
        }
    }

    /**
     * Adds preferences, the switching actions, the state toggle and the layout submenu.
     * getMenuContributions caches the result, so the LayoutAction is built once per menu.
     */
    public void addMenuEntries(List output) {
        output.add(preferencesAction);
        addHistoryActions(output);
        output.add(SeparatorExt.getInstance());
        output.add(showItemStatesAction);
        output.add(SeparatorExt.getInstance());
        this.layoutAction = new LayoutAction();
        // The layout entry starts visible only when no pane is maximized.
        this.layoutAction.setVisible(this.sashForm != null ? this.sashForm.getMaximizedControl() == null: false);
        
        MenuExt layoutMenu = new MenuExt();
        for (int i = 0; i < toggleOrientationActions.length; ++i)
            layoutMenu.add(toggleOrientationActions[i]);
        this.layoutAction.setSubMenu(layoutMenu);
        output.add(this.layoutAction);
    }

    /**
     * The toolbar holds only the three input-switching actions, after a separator.
     */
    public void addToolbarEntries(List output) {
        addHistoryActions(output);
    }

    /**
     * Order is collaborator stream, bigger input, all states.
     */
    private void addHistoryActions(List result) {
        result.add(SeparatorExt.getInstance());
        result.add(this.showCollaboratorStreamHistory);
        result.add(this.showBiggerInputAction);
        result.add(this.showAllStatesAction);
    }

    /**
     * Configuration-scope node named after the runtime class, so a subclass gets its own node; for
     * this class it ends in ".views.history.HistoryView".
     */
    protected IEclipsePreferences getConfigPrefs() {
        return new ConfigurationScope().getNode("com.ibm.team.filesystem.ide.ui/" + getClass().getName());
    }
    
    /**
     * Refreshable only when the current query is; an empty set is not.
     */
    public boolean canRefresh() {
        if (currentQuery instanceof IRefreshable) {
            IRefreshable refreshable = (IRefreshable) currentQuery;
            return refreshable.canRefresh();
        }
        return false;
    }

    public void refresh() {
        if (currentQuery instanceof IRefreshable) {
            IRefreshable refreshable = (IRefreshable) currentQuery;
            refreshable.refresh();
        }
    }

    /**
     * With part services the request goes through HistoryViewUtil; otherwise the input is set on
     * this view directly.
     */
    public void requestInputChange(final AbstractHistoryViewInput input) {
        if (partServices != null) {
            HistoryViewUtil.showHistory(UIContext.createPartContext(partServices.getPart()), input);
        }
        else {
            setInput(input);
        }
    }

    /**
     * Input that does not adapt, or equals the current input, is ignored. Otherwise a pending
     * description shows until the background name computation replaces it.
     */
    public final void setInput(Object item) {
        AbstractHistoryViewInput newInput = adaptInput(item);
        if (newInput == null) return;
        if (!Util.equals(input, newInput)) {
            getControlSite().getNameable().setContentDescription(Messages.HistoryView_pendingDescription); 
            inputChanged(newInput);
        }
    }

    /**
     * Built once from addMenuEntries; each entry is cast to IActionExt.
     */
    public final IMenuExt getMenuContributions() {
        if (menu == null) {
            menu = new MenuExt();
            List menuContents = new ArrayList();
            addMenuEntries(menuContents);
            Iterator iter = menuContents.iterator();
            while (iter.hasNext()) {
                IActionExt next = (IActionExt) iter.next();
                menu.add(next);
            }
        }
        return menu;
    }

    /**
     * Built once from addToolbarEntries, like the menu.
     */
    public final IMenuExt getToolbarContributions() {
        if (this.toolbar == null) {
            this.toolbar = new MenuExt();
            List menuContents = new ArrayList();
            addToolbarEntries(menuContents);
            for (Iterator iter = menuContents.iterator(); iter.hasNext();) {
                IActionExt next = (IActionExt) iter.next();
                this.toolbar.add(next);
            }
        }
        return this.toolbar;
    }

    /**
     * Opens a wizard over a working copy of this view's configuration node. Finishing saves the
     * working copy and reports success, and the saved values reach the view through
     * preferenceListener.
     */
    private void openPreferences() {
        final PartFactory factory = new PartFactory(HistoryPreferencesPart.class);
        
        IWorkingCopyFactory input = PreferencesInputFactory.getPreferencesWorkingCopy("configuration", getConfigPrefs().absolutePath(), Messages.HistoryView_historyPreferencesWorkingCopyName);
        final IWizardPage wizardPage = Parts.createWizardPage(input, factory, "prefs", null);
        
        final Shell shell = getControlSite().getShell();

        WizardUtil.open(shell, Messages.HistoryView_preferencesDialogTitle, wizardPage, new IRunnableWithResult<Boolean>() {
            public Boolean run() {
                HistoryPreferencesPart part = (HistoryPreferencesPart) Adapters.getAdapter(wizardPage, HistoryPreferencesPart.class);
                IWorkingCopy wc = part.getWorkingCopy();
                WorkingCopies.performSave(shell, wc, null);
                return Boolean.valueOf(true);
            }
                    
        }, "com.ibm.team.filesystem.ide.ui.preference_page_history_view");
    }
    
    /**
     * Updates the sash first: both panes show only when states are on and the input has a focus
     * item. It then skips the fetch for the entry already shown, or when states are off and
     * something is shown; otherwise it records the entry and clears or refetches the state set.
     */
    private void updateStateInput(VersionableHistoryEntry entry) {
    	
        if(showStates) {
            if (input != null && input.getFocusItem() != null) {
            	sashForm.setMaximizedControl(null);
            } else {
                sashForm.setMaximizedControl(changeHistorySection);
            }
        } else {
            sashForm.setMaximizedControl(changeHistorySection);
        }
        
        if(currentStateInput != null && (currentStateInput.equals(entry) || !showStates)) {
            return;
        }
        currentStateInput = entry;
                                        
        // A null entry or an input without a focus item leaves the state table empty.
        if(entry == null || input.getFocusItem() == null) {
            stateEntryInput.clear();
            return;
        }
               
        if(entry != null) {
        	// Results are written in the realm of the state set.
        	Realm realm = stateEntryInput.getRealm();
            getControlSite().getOperationRunner().enqueue(Messages.HistoryView_fetchingItemStatesOpName, new UpdateStatesJob(realm, entry));
        }
    }

    /**
     * Null until addMenuEntries runs; the sash override checks for that.
     */
    LayoutAction getLayoutAction() {
        return layoutAction;
    }

    int getOrientation() {
        return this.orientation;
    }

    /**
     * Ignored until the sash exists or after it is disposed. Otherwise stores the value, persists
     * it and applies the matching SWT orientation.
     */
    void setOrientation(int orientation) {
        if (this.sashForm == null || this.sashForm.isDisposed()) return;

        this.orientation = orientation;
        IPreferenceStore preferences = UiPlugin.getDefault().getPreferenceStore();
        preferences.setValue("prefs_history_view_orientation", orientation);
        this.sashForm.setOrientation(orientation == VIEW_ORIENTATION_HORIZONTAL ? SWT.HORIZONTAL : SWT.VERTICAL);
    }

    /**
     * Opens the node's file content in the active workbench window's page, and does nothing when
     * there is no active window.
     */
    private void doOpenState(IChangeNode node, Shell shell) {
        IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (w == null)
            return;
        
        OpenRemoteFileAction openRemoteFileAction = new OpenRemoteFileAction();
        openRemoteFileAction.run(shell, w.getActivePage(),	new StructuredSelection(node));
    }
}
