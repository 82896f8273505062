/*
 * Shows conflicted items in a resizable dialog and lets the user pick a destination folder and an
 * optional new name for each one before they are moved to resolve conflicts. open schedules a
 * background job, delayed by 1000 ms, that runs init. For each component sync context, init builds
 * a MoveConflictedItemInfo in the shared result table holding the state to move, the current
 * parent folder and any clashing sibling ("twin"), then refreshes the table and calls
 * updateButtons on the UI thread. The Move and Rename buttons edit newFolders and newNames in that
 * table and recompute twins in jobs. OK is enabled only once init has finished, every item has a
 * parent and no twins remain; getMoveOperation then turns the table into move calls.
 */
package com.ibm.team.filesystem.ui.changes.dialogs;

import com.ibm.team.filesystem.client.internal.operations.MoveToResolveConflictOperation;
import com.ibm.team.filesystem.client.operations.MoveDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.picker.RepositoryFilesPicker;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class MoveConflictedItemsDialog extends TitleAreaDialog {
    /**
     * Input of the table viewer and source of the contexts that init processes; it is read by both
     * background jobs and the UI thread.
     */
    Collection<IConflictItem> conflictItems;
    /**
     * Per-context move plans, keyed by the context each item's outgoing activity source belongs
     * to. Background jobs fill it and the label provider and button handlers read it. getResult
     * returns this same table and getMoveOperation reads it.
     */
    Hashtable<IComponentSyncContext, MoveConflictedItemInfo> result = new Hashtable<IComponentSyncContext, MoveConflictedItemInfo>();
    String message;
    TableViewer movingItems;
    /**
     * Set to true only after init has processed every context. Until then Move, Rename and OK stay
     * disabled, the loading message is shown and no missing-parent errors are counted.
     */
    boolean initialized;
    Button moveButton;
    Button renameButton;
    
    /**
     * Move plan for one component sync context; every map is keyed by the item id of a conflicted
     * item.
     */
    public static class MoveConflictedItemInfo {
        public IComponentSyncContext context;
        public Collection<IConflictItem> conflictItems = new ArrayList<IConflictItem>();
        /**
         * Holds an entry only when the item's current parent could be fetched from the workspace
         * configuration; with neither this nor newFolders set, the item counts as missing a
         * parent.
         */
        public Hashtable<UUID,IFolder> oldFolders = new Hashtable<UUID,IFolder>();
        public Hashtable<UUID,IFolder> newFolders = new Hashtable<UUID,IFolder>();
        /**
         * Holds an entry only while the chosen name differs from the item's own resource name; the
         * rename handler removes it when the original name is re-entered.
         */
        public Hashtable<UUID,String> newNames = new Hashtable<UUID,String>();
        /**
         * State chosen by findVersionableStateToMove for each item; getMoveOperation emits one
         * move per entry here.
         */
        public Hashtable<UUID,IVersionableHandle> versionableStatesToMove = new Hashtable<UUID, IVersionableHandle>();
        /**
         * Maps an item to the different item that already sits under the same name in its target
         * folder; any entry blocks OK.
         */
        public Hashtable<UUID,IVersionableHandle> twins = new Hashtable<UUID,IVersionableHandle>();
    }

    static final String title = Messages.MoveConflictedItemsDialog_0;



    public MoveConflictedItemsDialog(Shell shell, Collection<IConflictItem> conflictItems) {
        super(shell);
        // Adds SWT.RESIZE to the default style so the user can enlarge the table.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.conflictItems = conflictItems;
        this.message = Messages.MoveConflictedItemsDialog_1;

    }
    
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }
    
    @Override
    protected Control createContents(Composite parent) {
        // Title and message can only be set after super.createContents has built the title area.
        Control control = super.createContents(parent);
        setTitle(getTitle());
        setMessage(getTheMessage());
        return control;
    }

    /*
     * Gather initial data.  This may take a while to run.  This code
     * is made robust to run asynchronously while the user is playing
     * with buttons.
     */
    void init(IProgressMonitor monitor) throws TeamRepositoryException {
        // Each context takes one unit of the caller's progress; that unit is then split into 100
        // ticks and later re-sized to the item count.
        Set<IComponentSyncContext> contexts = ComponentSyncUtil.getContexts(conflictItems);
        SubMonitor mainProgress = SubMonitor.convert(monitor, contexts.size());
        for (IComponentSyncContext context : contexts) {
            SubMonitor progress = mainProgress.newChild(1);
            progress.setWorkRemaining(100);
            MoveConflictedItemInfo info = new MoveConflictedItemInfo();
            // The entry is published before its maps are filled, so UI code may see a partly built
            // entry; getText and the map lookups tolerate missing values.
            result.put(context, info);
            info.context = context;
            info.conflictItems = ComponentSyncUtil.filter(conflictItems, context);
            
            IComponentHandle component = context.getComponent();
            IWorkspaceConnection wc = context.getOutgoingTeamPlace();
            
            List<IVersionableHandle> items = new ArrayList<IVersionableHandle>();
            for (IConflictItem ci : info.conflictItems) {
                IVersionableHandle item = ci.getLogicalChange().item();
                items.add(item);
                // Records, for each item, the state that will later be fetched for deleted items
                // and passed to the move operation.
                info.versionableStatesToMove.put(item.getItemId(), findVersionableStateToMove(ci));     
            }
            // The returned list is aligned index by index with items; the loop below treats a null
            // entry as an item that no longer exists in the configuration.
            List<IVersionable> versionables = wc.configuration(component).fetchCompleteItems(items, progress.newChild(50));
            // Allows up to three ticks per item: the state fetch (or worked(1)), the parent lookup
            // and the folder state fetch.
            progress.setWorkRemaining(items.size() * 3);
            IVersionableManager versionableManager = SCMPlatform.getWorkspaceManager(wc.teamRepository()).versionableManager();
            for (int i = 0; i < items.size(); i++) {
                IVersionableHandle handle = items.get(i);
                UUID uuid = handle.getItemId();
                IVersionable v = versionables.get(i);
                IFolderHandle folderHandle = null;
                if (v == null) {
                    /* for deleted objects we have to fetch the old state */
                    IVersionableHandle state = info.versionableStatesToMove.get(uuid);
                    // A deleted item has no current version, so its parent is taken from the
                    // conflicted state recorded above.
                    v = versionableManager.fetchCompleteState(state, progress.newChild(1));
                    folderHandle = v.getParent();
                } else {
                    folderHandle = v.getParent();
                    progress.worked(1);
                }
                IFolderHandle folderWithState = null;
                if (folderHandle != null) {
                    // A parent that no longer exists in the configuration is swallowed here; the
                    // item then gets no oldFolders entry and is reported as missing a parent until
                    // the user picks a folder.
                    try {
                        folderWithState = (IFolderHandle)wc.configuration(component).fetchCompleteItem(folderHandle, progress.newChild(1));
                    } catch (ItemNotFoundException e) {}
                }
                if (folderWithState != null) {
                    // The folder is fetched again through the versionable manager to obtain a full
                    // IFolder whose getName the label provider uses.
                    IFolder userFolder = (IFolder)versionableManager.fetchCompleteState(folderWithState, progress.newChild(1));
                    info.oldFolders.put(uuid, userFolder);
                }
            }
            // Must run after oldFolders is filled, because searchTwins resolves each item's target
            // folder from it.
            info.twins = searchTwins(info.context, info.conflictItems, progress.newChild(items.size()));
        }
        initialized = true;
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        Composite p = (Composite)super.createDialogArea(parent);
        Composite composite = new Composite(p, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true,  true).applyTo(composite);
        // SWT.MULTI allows several rows to be selected at once; Move accepts a multi-row selection
        // within one context, while Rename needs exactly one row.
        Table table = new Table(composite, SWT.BORDER | SWT.MULTI);
        movingItems = new TableViewer(table);
        movingItems.setContentProvider(new ArrayContentProvider());
        
        final LocalWorkspaceChangesViewLabelProvider localLabelProvider = new LocalWorkspaceChangesViewLabelProvider();
        LabelProvider labelProvider = new LabelProvider() {
            @Override
            public Image getImage(Object element) {
                    return localLabelProvider.getImage(element);
            }

            @Override
            public String getText(Object element) {
                // Builds the row text from the current path, a move description, an optional
                // rename description and a twin warning.
                IConflictItem conflictItem = (IConflictItem)element;
                IComponentSyncContext context = (IComponentSyncContext)conflictItem.getOutgoingActivitySource().getModel();
                MoveConflictedItemInfo info = result.get(context);
                IVersionableHandle item = conflictItem.getLogicalChange().item();
                UUID uuid = item.getItemId();
                String currentPath = conflictItem.getResourceName(true);
                IFolder newFolder = null;
                IFolder oldFolder = null;
                String newName = null;
                IVersionableHandle evilTwin = null;
                // info is null until init reaches this item's context, so early rows fall through
                // to the no-folder description.
                if (info != null) {
                    newFolder = info.newFolders.get(uuid);
                    oldFolder = info.oldFolders.get(uuid);
                    newName = info.newNames.get(uuid);
                    evilTwin = info.twins.get(uuid);
                }
                String moveDescription = ""; //$NON-NLS-1$
                // Case choice: a folder picked by the user wins over the original parent; with
                // neither, Messages.MoveConflictedItemsDialog_5 is used, which marks the row as
                // one that still needs a folder.
                if (newFolder != null) {
                    moveDescription = NLS.bind(Messages.MoveConflictedItemsDialog_3, newFolder.getName());
                } else if (oldFolder != null) {
                    moveDescription = NLS.bind(Messages.MoveConflictedItemsDialog_4, oldFolder.getName());
                } else {
                    moveDescription = Messages.MoveConflictedItemsDialog_5;
                }
                String renameDescription = ""; //$NON-NLS-1$
                if (newName != null) {
                    renameDescription = NLS.bind(Messages.MoveConflictedItemsDialog_7, newName);
                }
                String text = NLS.bind(
                        Messages.MoveConflictedItemsDialog_8, 
                        new Object[] { currentPath, moveDescription, renameDescription });
                // The appended warning differs depending on whether the clashing item is a folder
                // or a file.
                if (evilTwin != null) {
                    if (evilTwin instanceof IFolderHandle) {
                        text += Messages.MoveConflictedItemsDialog_9;
                    } else {
                        text += Messages.MoveConflictedItemsDialog_10;
                    }
                }
                return text;
            }
        };
        // decorateText is overridden to return the text unchanged, so the composed description is
        // shown exactly as getText builds it.
        movingItems.setLabelProvider(new DecoratingLabelProvider(labelProvider, new LocalSynchronizeDecorator() {
            @Override
            public String decorateText(String text, Object element) {
                return text;
            }
        }));
        
        Composite buttonsComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(false,  false).applyTo(buttonsComposite);
        moveButton = new Button(buttonsComposite, SWT.PUSH);
        moveButton.setText(Messages.MoveConflictedItemsDialog_11);
        renameButton = new Button(buttonsComposite, SWT.PUSH);
        renameButton.setText(Messages.MoveConflictedItemsDialog_12);

        // Every selection change re-evaluates which buttons apply to the new selection.
        movingItems.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateButtons();
            }
        });
        
        moveButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                final List<IConflictItem> conflicts = ((IStructuredSelection)movingItems.getSelection()).toList();
                Set<IComponentSyncContext> contexts = ComponentSyncUtil.getContexts(conflicts);
                // Acts only when the selection belongs to exactly one context, the same rule
                // updateButtons uses to enable this button.
                if (contexts.size() != 1) {
                    return;
                }
                final IComponentSyncContext context = contexts.toArray(new IComponentSyncContext[0])[0];
                // The first selected item supplies the folder the picker starts from.
                final IConflictItem conflictItem = conflicts.get(0);
                final MoveConflictedItemInfo info = result.get(context);
                final IWorkspaceConnection wc = context.getOutgoingTeamPlace();
                final IComponentHandle component = context.getComponent();
                final Shell shell = moveButton.getShell();
                // Repository fetches run in a job so the UI is not blocked; the folder picker
                // itself runs on the UI thread through syncExec, and the job waits for it.
                new Job(Messages.MoveConflictedItemsDialog_13) {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        SubMonitor progress = SubMonitor.convert(monitor, 100);
                        IVersionableHandle versionableHandle = findVersionableStateToMove(conflictItem);
                        IVersionableManager versionableManager = 
                                SCMPlatform.getWorkspaceManager(wc.teamRepository()).versionableManager();
                        IVersionable versionable = null;
                        try {
                            versionable = versionableManager.fetchCompleteState(versionableHandle, progress.newChild(50));
                        } catch (TeamRepositoryException e) {
                            StatusUtil.log(this, e);
                        }
                        // If fetching the state failed, parent is null and the picker is given an
                        // array holding only null as its initial selection.
                        final IFolderHandle parent = (versionable != null)? versionable.getParent() : null;
                        // This one-element array shadows the dialog's result field and only
                        // carries the picker's choice out of the syncExec runnable; info was
                        // already taken from the field.
                        final IFolderHandle[] result = new IFolderHandle[1];
                        shell.getDisplay().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                result[0] = RepositoryFilesPicker.pickFolder(shell, wc, component, new IVersionableHandle[] {parent}, Messages.MoveConflictedItemsDialog_14);
                            }
                        });
                        IFolder newFolder = null;
                        // A cancelled picker leaves result[0] null, so nothing changes and the job
                        // ends with an OK status.
                        if (result[0] != null) {
                            try {
                                newFolder = (IFolder)wc.configuration(component).fetchCompleteItem(result[0], progress.newChild(40));
                            } catch (TeamRepositoryException e) {
                                StatusUtil.log(this, e);
                                return StatusUtil.newStatus(this, e);
                            }
                            for (IConflictItem ci : conflicts) {
                                IVersionableHandle item = ci.getLogicalChange().item();
                                // The chosen folder is applied to every selected item, not only to
                                // the first one.
                                info.newFolders.put(item.getItemId(), newFolder);
                            }
                            try {
                                // Recomputes twins for every item in this context and replaces
                                // info.twins, so clashes of items outside the selection stay
                                // recorded.
                                info.twins = searchTwins(context, info.conflictItems, progress.newChild(10));
                            } catch (TeamRepositoryException e) {
                                StatusUtil.log(this, e);
                                return StatusUtil.newStatus(this, e);
                            }
                            // Widgets may only be touched on the UI thread, hence asyncExec for
                            // the refresh.
                            shell.getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    movingItems.refresh();
                                    updateButtons();
                                }
                            });
                        }
                        return Status.OK_STATUS;
                    }
                }.schedule();
            }
        });
        renameButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                final List<IConflictItem> conflicts = ((IStructuredSelection)movingItems.getSelection()).toList();
                // Rename edits one item at a time, matching the enablement rule in updateButtons.
                if (conflicts.size() != 1) {
                    return;
                }
                final IConflictItem conflictItem = conflicts.get(0);
                final IComponentSyncContext context = (IComponentSyncContext)conflictItem.getOutgoingActivitySource().getModel();
                final MoveConflictedItemInfo info = result.get(context);
                IVersionableHandle item = conflictItem.getLogicalChange().item();
                UUID uuid = item.getItemId();
                // The dialog opens with any name chosen earlier, falling back to the item's own
                // resource name.
                String currentName = info.newNames.get(uuid);
                if (currentName == null) {
                    currentName = conflictItem.getResourceName(false); 
                }
                final Shell shell = moveButton.getShell();
                RenameItemDialog dialog = new RenameItemDialog(shell, currentName);
                // Cancelling the rename dialog leaves the plan untouched and skips the twin
                // search.
                if (dialog.open() != Window.OK) {
                    return;
                }
                String name = dialog.getName();
                // Example: renaming a.txt to b.txt stores b.txt, and renaming it back to a.txt
                // removes the entry, so getMoveOperation uses the move overload without a name.
                info.newNames.put(item.getItemId(), name);
                if (name.equals(conflictItem.getResourceName(false))) {
                    info.newNames.remove(item.getItemId());
                }
                // A new name can create or remove a clash in the target folder, so twins are
                // recomputed in a job.
                new Job(Messages.MoveConflictedItemsDialog_15) {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        SubMonitor progress = SubMonitor.convert(monitor, 100);
                        try {
                            info.twins = searchTwins(context, info.conflictItems, progress);
                            shell.getDisplay().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    movingItems.refresh();
                                    updateButtons();
                                }
                            });
                        } catch (TeamRepositoryException e) {
                            StatusUtil.log(this, e);
                            return StatusUtil.newStatus(this, e);
                        }
                        return Status.OK_STATUS;
                    }
                }.schedule();
            }
        });
        
        // Both buttons start disabled; updateButtons enables them once there is a selection and
        // init has finished.
        moveButton.setEnabled(false);
        renameButton.setEnabled(false);
        // Before init fills result, every row shows the no-folder description.
        movingItems.setInput(conflictItems);
        GridLayoutFactory.fillDefaults().generateLayout(buttonsComposite);
        // Two columns put the table on the left and the column of Move and Rename buttons on the
        // right.
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).numColumns(2).generateLayout(composite);
        return parent;

    }
    
    
    /**
     * Called on the UI thread after each selection change and after each background job;
     * recomputes button states and the error line.
     */
    void updateButtons() {
        int size = ((IStructuredSelection)movingItems.getSelection()).size();
        List<IConflictItem> conflicts = ((IStructuredSelection)movingItems.getSelection()).toList();
        Set<IComponentSyncContext> contexts = ComponentSyncUtil.getContexts(conflicts);
        moveButton.setEnabled(initialized && contexts.size() == 1);
        renameButton.setEnabled(initialized && size == 1);
        // Twin counts are summed over every context, not only the selected one.
        int missingParentsCount = missingParentsCount();
        int evilTwinCount = 0;
        for (Map.Entry<IComponentSyncContext, MoveConflictedItemInfo> entry : result.entrySet()) {
            evilTwinCount += entry.getValue().twins.size();
        }
        // OK requires a completed init, a target folder for every item and no clashes at all.
        getButton(IDialogConstants.OK_ID).setEnabled(initialized && missingParentsCount == 0  && evilTwinCount == 0);
        if (missingParentsCount == 0 && evilTwinCount == 0) {
            setErrorMessage(null);
        } else {
            String message="";   //$NON-NLS-1$
            // Twin errors come first, then missing-parent errors. Example: one twin uses
            // Messages.MoveConflictedItemsDialog_17, while three twins bind 3 into
            // Messages.MoveConflictedItemsDialog_26.
            if (evilTwinCount != 0) {
                message += evilTwinCount == 1 ? 
                        Messages.MoveConflictedItemsDialog_17 : 
                        NLS.bind(Messages.MoveConflictedItemsDialog_26, evilTwinCount);
            }
            if (missingParentsCount != 0) {
                message += missingParentsCount == 1 ?
                        Messages.MoveConflictedItemsDialog_19 :
                        NLS.bind(Messages.MoveConflictedItemsDialog_27, missingParentsCount);
            }
            setErrorMessage(message);
        }
        // Re-sets the message so the loading text is replaced by the real message once init has
        // finished.
        setTitle(getTitle());
        setMessage(getTheMessage());
    }


    String getTitle() {
        return title; 
    }
    
    
    String getTheMessage() {
        // Shows the loading text Messages.MoveConflictedItemsDialog_21 until init has finished.
        return initialized ? message : Messages.MoveConflictedItemsDialog_21;
    }


    int missingParentsCount() {
        // Returns 0 while loading so no missing-parent error appears before the parent folders are
        // known.
        if (!initialized) {
            return 0;
        }
        int required = 0;
        for (IConflictItem conflictItem : conflictItems) {
            if (isMissingParent(conflictItem)) {
                required++;
            }
        }
        return required;
    }
    
    /**
     * An item lacks a parent when neither a chosen folder nor a fetched original parent is
     * recorded for it.
     */
    boolean isMissingParent(IConflictItem conflictItem) {
        if (!initialized) {
            return false;
        }
        IComponentSyncContext context = (IComponentSyncContext)conflictItem.getOutgoingActivitySource().getModel();
        MoveConflictedItemInfo info = result.get(context);
        UUID uuid = conflictItem.getLogicalChange().item().getItemId(); 
        IFolder newFolder = info.newFolders.get(uuid);
        IFolder oldFolder = info.oldFolders.get(uuid);
        if (oldFolder == null && newFolder == null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns a fresh twin table for the given items; callers assign it to info.twins, replacing
     * the previous one. Example: if item X will be placed in folder F as a.txt and F already has a
     * child a.txt that is item Y, X maps to Y; if that child is X itself, nothing is recorded.
     */
    Hashtable<UUID, IVersionableHandle> searchTwins(IComponentSyncContext context, Collection<IConflictItem> conflictItems, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, conflictItems.size());
        // info is read from the dialog's result field before the local variable of the same name
        // shadows it.
        MoveConflictedItemInfo info = result.get(context);
        Hashtable<UUID,IVersionableHandle> result = new Hashtable<UUID,IVersionableHandle>();
        for (IConflictItem conflictItem : conflictItems) {
            IWorkspaceConnection wc = context.getOutgoingTeamPlace();
            IComponentHandle component = context.getComponent();
            IVersionableHandle item = conflictItem.getLogicalChange().item();
            UUID uuid = item.getItemId();
            IFolder folder = info.newFolders.get(uuid);
            // The target folder is the chosen folder if there is one, otherwise the original
            // parent; items with neither are skipped and spend no progress.
            if (folder ==  null) {
                folder = info.oldFolders.get(uuid);
            }
            if (folder == null) {
                continue;
            }
            String name = info.newNames.get(uuid);
            if (name == null) {
                name = conflictItem.getResourceName(false);
            }
            // Fetches the target folder's child entries by name, spending one tick per checked
            // item.
            Map<String,IVersionableHandle> entries = wc.configuration(component).childEntries(folder, progress.newChild(1));
            IVersionableHandle twin = entries.get(name);
            if (twin != null && !twin.sameItemId(item)) {
                result.put(uuid, twin);
            }
        }
        return result;
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);


        // OK starts disabled; only updateButtons enables it once the plan is complete.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }
    
    @Override
    public int open() {
        // The display is captured on the calling thread so the job can post its refresh back to
        // it, which requires open to be called on the UI thread.
        final Display display = Display.getCurrent();
        // The init job is scheduled 1000 ms ahead of super.open, which blocks for the dialog's
        // lifetime, so loading runs while the dialog is already showing.
        new Job(Messages.MoveConflictedItemsDialog_22) {
            
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    init(monitor);
                    display.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            movingItems.refresh();
                            updateButtons();
                        }
                    });
                } catch (TeamRepositoryException e) {
                    // On failure initialized stays false, so the buttons and OK remain disabled
                    // and the loading message stays.
                    return StatusUtil.newStatus(this, e);
                }
                return Status.OK_STATUS;
            }
        }.schedule(1000);

        return super.open();
    }


    protected Point getInitialSize() {
        // The size is given in dialog units (500 by 200) so it scales with the dialog font.
        return new Point(convertHorizontalDLUsToPixels(500), convertVerticalDLUsToPixels(200));
    }


    public Hashtable<IComponentSyncContext, MoveConflictedItemInfo> getResult() {

        // Returns the live table, including any edits the user made.
        return result;
    }


    /**
     * Builds one move per recorded state, using the chosen folder if there is one, otherwise the
     * original parent, and passing the new name only when a rename is recorded.
     */
    public MoveToResolveConflictOperation getMoveOperation(MoveDilemmaHandler handler) {
        MoveToResolveConflictOperation op = new MoveToResolveConflictOperation(handler);
        for (Map.Entry<IComponentSyncContext, MoveConflictedItemInfo> resultEntry : result.entrySet()) {
            MoveConflictedItemInfo info = resultEntry.getValue();
            IComponentSyncContext context = resultEntry.getKey();
            ILogicalConflictReport conflictReport = context.getLogicalConflictReport();
            IWorkspaceConnection wc = context.getOutgoingTeamPlace();
            IComponentHandle component = context.getComponent();
            
            for (Map.Entry<UUID, IVersionableHandle> entry : info.versionableStatesToMove.entrySet()) {
                UUID uuid = entry.getKey();
                IVersionableHandle stateToMove = entry.getValue();
                IFolder parent = info.newFolders.get(uuid);
                if (parent == null) {
                    parent = info.oldFolders.get(uuid);
                }
                String newName = info.newNames.get(uuid);
                if (newName != null) {
                    op.move(wc, component, stateToMove, parent, newName, conflictReport);
                } else {
                    op.move(wc, component, stateToMove, parent, conflictReport);
                }
            }
        }
        
        return op;
    }


    /**
     * Scans the item's context conflict report for a conflict on the same item id, preferring the
     * selected contributor state over the proposed one. If no conflict matches, the item's own
     * handle is returned; if one matches with neither state set, it throws IllegalStateException.
     */
    public static IVersionableHandle findVersionableStateToMove(IConflictItem conflictItem) {
        IComponentSyncContext context = (IComponentSyncContext)conflictItem.getOutgoingActivitySource().getModel();
        ILogicalConflictReport conflictReport = context.getLogicalConflictReport();
        IVersionableHandle versionableHandle = conflictItem.getLogicalChange().item(); 
        for (IItemConflictReport baseConflict : conflictReport.conflictReport().conflicts()) {
            if (baseConflict.item().sameItemId(versionableHandle)) {
                if (baseConflict.getSelectedContributorState() != null) {
                    versionableHandle = baseConflict.getSelectedContributorState();
                } else if (baseConflict.getProposedContributorState() != null) {
                    versionableHandle = baseConflict.getProposedContributorState();
                } else {
                    throw new IllegalStateException("Can no longer find the item to be merged"); //$NON-NLS-1$
                }
                break;
            }
        }
        return versionableHandle;
    }

    /**
     * Asks for a new name in a single text field and keeps the entered value after the dialog
     * closes.
     */
    class RenameItemDialog extends MessageDialog {

        String name;
        Text text;

        public RenameItemDialog(Shell shell, String name) {
            // No image is shown; the buttons are OK and Cancel, with OK at index 0 as the default.
            super(shell, 
                    Messages.MoveConflictedItemsDialog_24, 
                    null, 
                    Messages.MoveConflictedItemsDialog_25, 
                    0, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
            this.name = name;
        }
        
        @Override
        protected Control createCustomArea(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            GridDataFactory.fillDefaults().grab(true,  true).applyTo(composite);
            text = new Text(composite, SWT.BORDER);
            text.setText(name);
            GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(composite);
            return parent;
        }

        @Override
        protected void buttonPressed(int buttonId) {
            // The text is read before super.buttonPressed closes the dialog and disposes the
            // field, so getName still works afterwards; it is captured for Cancel too, but callers
            // check the return code.
            name = text.getText();
            super.buttonPressed(buttonId);
        }
      
        public String getName() {
            return name;
        }

    }
}
