/*
 * Drives previous/next navigation through the changes shown in a tree viewer, and supplies the
 * labels, colors and decoration flags for that view. gotoDifference first lets an open compare
 * editor step within its current file. Only when that editor navigation returns true, or no editor
 * is used, does it pick another change from the tree, select it and open it in the internal or
 * external compare tool chosen by preference. The opened editor comes back through setEditor, is
 * kept in a field and is dropped by a part listener when a part closes. The static helpers turn
 * sync contexts into visible activity sources, localized descriptions and integer flag masks, with
 * the nested ContentDescription class doing the counting and string assembly; after dispose the
 * search helper is null, so instance methods that use it should not run again.
 */
package com.ibm.team.filesystem.ui.changes.configuration;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.internal.utils.RepositoryUtils;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.LockQuery;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.actions.ICompareEditorListener;
import com.ibm.team.filesystem.ui.changes.actions.OpenConflictInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenConflictInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenShareableInCompareAction;
import com.ibm.team.filesystem.ui.changes.actions.OpenShareableInExternalCompareAction;
import com.ibm.team.filesystem.ui.changes.views.DecorationImageDescriptor;
import com.ibm.team.filesystem.ui.changes.views.FlowDecoratorUtil;
import com.ibm.team.filesystem.ui.changes.views.LocalSynchronizeDecorator;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.ImageUtil;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.ICompareNavigator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts both as the navigatable the view calls for next/previous and as the listener handed to
 * compare actions; one instance is bound to one view part and its tree viewer for its whole life.
 */
public class LocalConfiguration implements INavigatable, ICompareEditorListener {
    /**
     * The change last reached by gotoDifference; null means the next call starts from the viewer's
     * current selection instead. updateSelection resets it whenever the user selects something
     * else.
     */
    Object currentChange;
    /**
     * Compare input received through created(); gotoDifference sets it back to null when the
     * compare editor's navigator returns true.
     */
    CompareEditorInput input;
    IViewPart part;
    TreeViewer viewer;
    /**
     * Disposed and cleared in dispose(); getFolderBackgroundColor returns whatever it holds, which
     * may be null.
     */
    Color folderBackground;
    /**
     * Comes from the plug-in's JFace ColorRegistry, which owns the color, so dispose() only drops
     * the reference instead of disposing it.
     */
    Color sameOccurrenceBackground;
    SearchChanges searchChanges;
    ImageUtil imageUtil;

    /**
     * Compare editor to reuse for the next compare action and to navigate inside; set by setEditor
     * and cleared by the part listener's partClosed.
     */
    private IEditorPart editor;
    private IPartListener editorListener;

    public LocalConfiguration(IViewPart part, TreeViewer viewer) {
        this.part = part;
        this.viewer = viewer;
        imageUtil = new ImageUtil();
        searchChanges = new SearchChanges(viewer);
        // The occurrence color is looked up once here; if the registry has no entry for the key it
        // stays null, and getBackgroundColor then returns null for matches as well.
        sameOccurrenceBackground = UiPlugin.getDefault().getColorRegistry().getColor("OCCURRENCES"); //$NON-NLS-1$
    }

    /**
     * Callback from compare actions that were handed this object as their listener; it only
     * records the input.
     */
    public void created(CompareEditorInput input) {
        this.input = input;
    }

    /**
     * Forwards the first selected element (null for an empty selection) to the occurrence search,
     * and forgets currentChange when the selection no longer matches it, so the next
     * gotoDifference begins at the user's choice rather than at the remembered change.
     */
    public void updateSelection(IStructuredSelection selection) {
        Object element = selection.getFirstElement();
        searchChanges.updateCurrent(element);
        if (currentChange != element) {
            currentChange = null;
        }
    }

    public Color getBackgroundColor(Object object) {
        // Returns the occurrence color for elements the search helper reports as the same
        // occurrence, and null otherwise so the viewer keeps its default background.
        return searchChanges.sameOccurrence(object) ? sameOccurrenceBackground : null;
    }

    public Color getFolderBackgroundColor() {
        return folderBackground;
    }

    /**
     * Each field is nulled after release, so a second dispose() call skips them all; the
     * occurrence color is not disposed here because the registry owns it.
     */
    public void dispose() {
        if (folderBackground != null)
            folderBackground.dispose();
        folderBackground = null;
        sameOccurrenceBackground = null;
        if (searchChanges != null)
            searchChanges.dispose();
        searchChanges = null;
        if (imageUtil != null)
            imageUtil.dispose();
        imageUtil = null;
    }

    /**
     * Builds the list of activity sources to show for one component, in the fixed order
     * unresolved, outgoing, suspended, incoming. Outgoing and suspended sources appear only when
     * non-empty.
     */
    public static List getVisibleActivitySources(IComponentSyncContext context) {
        List result = new ArrayList();
        IUnresolvedSource unresolvedSource = context.getUnresolvedSource();
        boolean isVisible;
        // With auto check-in armed, the unresolved node is shown only when ComponentSyncUtil
        // reports it conflicted; otherwise it shows as soon as it has any folder, even without
        // conflicts.
        if (context.getLocalChangeSource().isAutoCheckinArmed()) {
            isVisible = ComponentSyncUtil.isConflicted(unresolvedSource);
        } else {
            isVisible = !unresolvedSource.getFolders().isEmpty();
        }
        if (isVisible)
            result.add(unresolvedSource);
        IActivitySource source = context.getOutgoingActivitySource();
        if (source.size() != 0)
            result.add(source);
        source = context.getSuspendedActivitySource();
        if (source.size() != 0)
            result.add(source);
        // Contexts of type 1 never get an incoming node. For every other type it is added when it
        // has entries or when the context is reported as replaced, so a replaced component still
        // shows an incoming node with zero activities.
        switch (context.getType()) {
            case 1:
                break;
            default:
                source = context.getIncomingActivitySource();
                if (source.size() != 0 || ComponentSyncUtil.isReplaced(context))
                    result.add(source);
        }
        return result;
    }

    /**
     * Get the pending elements relating to the conflicts.
     * @param context
     * @return A list of pending elements from the conflict context.
     */
    public static List getPending(IComponentSyncContext context) {
        // Copies into a new ArrayList, so callers may add to or remove from the result without
        // changing the collection ComponentConflictUtil returned.
        List result = new ArrayList();
        result.addAll(ComponentConflictUtil.getPending(context));
        return result;
    }

    public static boolean excludeDisconnectedComponents() {
        // The preference says whether to show components that are not loaded; the method returns
        // its negation, so a false preference excludes them.
        return !UiPlugin.getBooleanPreference("com.ibm.team.filesystem.ide.ui.show_not_loaded_components"); //$NON-NLS-1$
    }

    public static boolean excludeComponentsWithNoChanges() {
        return !UiPlugin.getBooleanPreference("com.ibm.team.filesystem.ide.ui.prefs_show_with_no_changes"); //$NON-NLS-1$
    }

    /**
     * Both filter flags are read from the preferences on each call, so a preference change takes
     * effect the next time the view asks for its contexts.
     */
    public static IComponentSyncContext[] getVisibleComponentSyncContexts(IWorkspaceSyncContext context) {
        return ComponentSyncUtil.getComponentSyncContexts(context, excludeDisconnectedComponents(), excludeComponentsWithNoChanges());
    }

    /**
     * Moves to the next change when next is true, otherwise to the previous one. When the internal
     * compare tool is in use and an editor is open, the editor's ICompareNavigator moves first; a
     * false result returns at once and leaves navigation inside the editor, while true falls
     * through to choose another change from the tree.
     */
    public void gotoDifference(boolean next) {

        final boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
        if (!useExternalCompareTool && editor != null) {
            IEditorInput editorInput = editor.getEditorInput();
            if (editorInput != null) {
                ICompareNavigator compareNavigator = (ICompareNavigator) editorInput.getAdapter(ICompareNavigator.class);
                boolean result = compareNavigator.selectChange(next);
                // Whatever the navigator returned, a UIJob brings the editor back to the front on
                // the UI thread after each step.
                new UIJob(Messages.OpenInCompareAction_0) {

                    public IStatus runInUIThread(IProgressMonitor monitor) {
                        final IWorkbenchPage page = editor.getEditorSite().getPage();
                        page.activate(editor);
                        return Status.OK_STATUS;
                    }
                }.schedule();
                // Clearing input drops the compare input from created(), and control then
                // continues below to pick a change in the tree.
                if (result) {
                    // Found a new change in the compare editor and have updated selection
                    input = null;

                } else
                    return;
            }
        }
        // Without a remembered change, the start point comes from the viewer selection. For next,
        // the change found from the selection is used as is; for previous, the start is stepped
        // back once through find, so with a local or remote change selected, the element before it
        // is opened.
        if (currentChange == null) {
            Object result = getCurrentChange(next);
            if (!next)
                result = find(result, false);
            newCurrentChange(result);
        } else {
            // With a remembered change, find steps one place forward or back in the tree's change
            // list, wrapping at either end.
            newCurrentChange(find(currentChange, next));
        }
    }

    /**
     * Stores the target before the null check, so a null target clears currentChange and does
     * nothing else. Otherwise the element is revealed and selected, then opened in compare by
     * kind: remote change summaries, local changes and conflict items each have an internal and an
     * external action, and any other element is only selected.
     */
    private void newCurrentChange(Object currentChange) {
        this.currentChange = currentChange;
        if (currentChange == null)
            return;
        IStructuredSelection selection = new StructuredSelection(currentChange);
        viewer.reveal(currentChange);
        viewer.setSelection(selection, true);
        // The external actions read the viewer's selection after setSelection has run, while the
        // internal ones get the single-element selection built above, the current editor to reuse
        // and this object as their ICompareEditorListener.
        final boolean useExternalCompareTool = UiPlugin.getDefault().getPreferenceStore().getBoolean("external_compare_default_tool_preference_key"); //$NON-NLS-1$
        if (currentChange instanceof IRemoteChangeSummary) {
            if (useExternalCompareTool) {
                OpenInExternalCompareAction action = new OpenInExternalCompareAction();
                action.run(part.getSite().getShell(), part.getSite().getPage(), (IStructuredSelection) viewer.getSelection());
            } else {
                // setEditor only ever stores an IReusableEditor and partClosed stores null, so
                // this cast holds, and a null editor passes through it unchanged.
                OpenInCompareAction compareAction = new OpenInCompareAction(part.getSite().getPage(), selection, (IReusableEditor) editor, this);
                compareAction.run();
            }
        } else if (currentChange instanceof ILocalChange) {
            if (useExternalCompareTool) {
                OpenShareableInExternalCompareAction action = new OpenShareableInExternalCompareAction();
                action.run(part.getSite().getShell(), part.getSite().getPage(), (IStructuredSelection) viewer.getSelection());
            } else {
                OpenShareableInCompareAction compareAction = new OpenShareableInCompareAction(part.getSite().getPage(), selection, (IReusableEditor) editor, this);
                compareAction.run();
            }
        } else if (currentChange instanceof IConflictItem) {
            if (useExternalCompareTool) {
                OpenConflictInExternalCompareAction action = new OpenConflictInExternalCompareAction();
                action.run(part.getSite().getShell(), part.getSite().getPage(), (IStructuredSelection) viewer.getSelection());
            } else {
                OpenConflictInCompareAction compareAction = new OpenConflictInCompareAction(part.getSite().getPage(), selection, (IReusableEditor) editor, this);
                compareAction.run();
            }
        }

    }

    /**
     * Only for previous navigation is a selected remote or local change returned itself, and
     * gotoDifference then steps back from it. Every other case asks ChangesSorter.findFirstChange
     * starting at the selection, which is null when the viewer selection is empty.
     */
    private Object getCurrentChange(boolean next) {
        Object selection = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        // Start with the previously selected element if it is a remote or local change
        if (!next && (selection instanceof IRemoteChangeSummary || selection instanceof ILocalChange)) {
            return selection;
        } else {
            return ChangesSorter.findFirstChange(viewer, selection, null, false);
        }
    }

    /**
     * Collects every change in the viewer into a list through ChangesSorter and moves one index
     * from currentChange, wrapping around. With three changes, next from index 2 gives 3, which
     * equals the size and wraps to 0; previous from index 0 gives -1, which wraps to 2. An empty
     * list returns null, and a change not in the list returns the first entry whatever the
     * direction.
     */
    private Object find(Object currentChange, boolean next) {
        List result = new ArrayList();
        ChangesSorter.findChanges(viewer, null, result);
        if (result.isEmpty())
            return null;
        int index = result.indexOf(currentChange);
        if (index == -1)
            return result.get(0);
        int nextIndex = next ? index + 1 : index - 1;
        if (nextIndex == -1)
            nextIndex = result.size() - 1;
        if (nextIndex == result.size())
            nextIndex = 0;
        return result.get(nextIndex);
    }

    /**
     * The description is built from all contexts of the model, then a note is added on how many
     * contexts the current preferences hide.
     */
    public static String getModelDescriptionPendingStyle(IComponentSyncModel model) {
        String description = ContentDescription.getDescription(model.getComponentSyncContexts(), true);
        boolean excludeDisconnectedComponents = excludeDisconnectedComponents();
        boolean excludeComponentsWithNoChanges = excludeComponentsWithNoChanges();
        int nFiltered = 0;
        if (excludeDisconnectedComponents || excludeComponentsWithNoChanges) {
            // A context that is both disconnected and unchanged counts once, because the second
            // test sits in an else branch.
            for (IComponentSyncContext context : model.getComponentSyncContexts()) {
                if (excludeDisconnectedComponents && ComponentSyncUtil.isDisconnected(context))
                    nFiltered++;
                else if (excludeComponentsWithNoChanges && !context.hasChanges())
                    nFiltered++;
            }
        }
        // One hidden context uses the singular message; two or more bind the count, for example 3
        // into LocalConfiguration_1. An empty base description is replaced by that note; otherwise
        // both are joined through LocalConfiguration_2.
        if (nFiltered != 0) {
            String filteredDescription;
            if (nFiltered == 1)
                filteredDescription = Messages.LocalConfiguration_0;
            else
                filteredDescription = NLS.bind(Messages.LocalConfiguration_1, Integer.valueOf(nFiltered));
            description = description.length() == 0 ? filteredDescription : NLS.bind(Messages.LocalConfiguration_2, description, filteredDescription);
        }
        return description;
    }

    public static String getWorkspaceDescription(IWorkspaceSyncContext context, boolean noChangesMessage) {
        return ContentDescription.getDescription(context.getComponentSyncContexts(), noChangesMessage);
    }

    /**
     * Gives a one-line description chosen by the element's type, tested in the order shown;
     * elements of any other type give null.
     */
    public static String getDescription(Object element, boolean explorerStyle) {
        if (element instanceof IComponentSyncContext) {
            IComponentSyncContext context = (IComponentSyncContext) element;
            return ContentDescription.getDescription(new IComponentSyncContext[] { context }, true);
        } else if (element instanceof IWorkspaceSyncContext) {
            return getWorkspaceDescription((IWorkspaceSyncContext) element, true);
        } else if (element instanceof IActivitySource) {
            IActivitySource source = (IActivitySource) element;
            // For an activity source, the text counts its baselines and activities, and falls back
            // to the no-changes message when both are zero.
            return ContentDescription.getChangesCountDescription(source.getBaselines().size(), source.getActivities().size(), true);
        } else if (element instanceof IActivityFolder) {
            IActivityFolder folder = (IActivityFolder) element;
            return folder.getPath();
        } else if (element instanceof IRemoteChangeSummary) {
            // A remote change summary shows its resource name, extended with the path of its
            // containing folder when ComponentSyncUtil finds one.
            IRemoteChangeSummary summary = (IRemoteChangeSummary) element;
            String name = summary.getResourceName();
            IActivityFolder folder = ComponentSyncUtil.findFolder(summary);
            if (folder != null) {
                return NLS.bind(Messages.LocalConfiguration_3, name, folder.getPath());
            }
            return name;
        }
        return null;
    }

    /**
     * Combines the show-changes icon with the view-level flags; the image is obtained from
     * imageUtil, which is released in dispose().
     */
    public Image getTitleImage(IComponentSyncModel model) {
        int flags = getViewDecorationFlags(model);
        DecorationImageDescriptor descriptor = new DecorationImageDescriptor(ImagePool.SHOW_CHANGES_ICON, flags, 4);
        return imageUtil.getImage(descriptor);
    }

    /**
     * ORs together up to three flag bits across all contexts. Each boolean makes sure its bit is
     * set once and its test is skipped after the first hit, though the loop still visits every
     * context.
     */
    public static int getViewDecorationFlags(IComponentSyncModel model) {
        boolean pendingLocal = false;
        boolean incoming = false;
        boolean conflicts = false;
        int flags = 0;
        for (IComponentSyncContext context : model.getComponentSyncContexts()) {
            IOutgoingActivitySource source = context.getOutgoingActivitySource();
            if (!conflicts && context.hasConflict(source)) {
                flags |= 0x800000;
                conflicts = true;
            }
            // A context of type 5 or 6 sets the incoming bit even when its incoming source is
            // empty.
            if (!incoming && (context.getType() == 5 || context.getType() == 6
                    || context.getIncomingActivitySource().size() > 0)) {
                flags |= 0x400000;
                incoming = true;
            }
            // Pending local changes count only when auto check-in mode is off and the local change
            // source is not empty.
            if (!pendingLocal && !context.getLocalChangeSource().getAutoCheckinMode() && context.getLocalChangeSource().size() > 0) {
                flags |= 0x200000;
                pendingLocal = true;
            }
        }
        return flags;
    }

    /**
     * Gathers five conditions over all component contexts, then turns them into a mask in which
     * the pending-local bit and the logged-out bit can combine with at most one of the state bits.
     */
    public static int getDecorationFlags(IWorkspaceSyncContext workspaceContext) {
        boolean pendingLocal = false;
        boolean incoming = false;
        boolean outgoing = false;
        boolean unresolved = false;
        boolean conflicts = false;
        for (IComponentSyncContext context : workspaceContext.getComponentSyncContexts()) {
            IOutgoingActivitySource source = context.getOutgoingActivitySource();
            if (!outgoing && FlowDecoratorUtil.hasOutgoing(context)) {
                outgoing = true;
            }
            if (!unresolved) {
                unresolved = context.isUnresolved(context.getUnresolvedSource());
            }
            if (!conflicts && context.hasConflict(source)) {
                conflicts = true;
            }
            if (!incoming && FlowDecoratorUtil.hasIncoming(context)) {
                incoming = true;
            }
            if (!pendingLocal && !context.getLocalChangeSource().getAutoCheckinMode() && context.getLocalChangeSource().size() > 0) {
                pendingLocal = true;
            }
        }
        int flags = 0;
        if (pendingLocal) {
            flags |= 0x8000;
        }
        // State bits are exclusive and checked in priority order: unresolved, then conflicts, then
        // outgoing only, incoming only, and both. For example, outgoing and incoming with nothing
        // unresolved or conflicting yields 0x4000, plus 0x8000 when local changes are pending.
        if (unresolved) {
            flags |= 0x800;
        } else if (conflicts) {
            flags |= 0x400;
        } else if (outgoing && !incoming) {
            flags |= 0x2000;
        } else if (incoming && !outgoing) {
            flags |= 0x1000;
        } else if (outgoing && incoming) {
            flags |= 0x4000;
        }
        // See if the repository is logged out
        ITeamRepository targetRepo = null;
        // If the repository cannot be obtained, targetRepo stays null and the logged-out bit is
        // simply not set.
        try {
            targetRepo = workspaceContext.getRemoteConnectionDescriptor().getTeamRepository();
        } catch (TeamRepositoryException e) {
            // Ignore
        }
        if (targetRepo != null && !RepositoryUtils.isRepositoryLoggedIn(targetRepo)) {
            flags |= 0x1000000;
        }

        return flags;
    }

    /**
     * ORs the bits of every item: conflict items or patches give 0x800, and local changes give
     * 0x8000. Lock bits are then added once for the folder, with a blocking lock taking precedence
     * over an owned one, so at most one of the two lock bits is set.
     */
    public static int getDecorationFlags(IUnresolvedFolder folder) {
        int flags = 0;
        for (Iterator iter = folder.getItems().iterator(); iter.hasNext();) {
            IUnresolvedItem item = (IUnresolvedItem) iter.next();
            if (!item.getConflictItems().isEmpty() || !item.getPatches().isEmpty()) {
                flags = flags | 0x800;
            }
            
            if (!item.getLocalChanges().isEmpty()) {
                flags = flags | 0x8000;
            }
        }
        LockQuery.LockCount lockCount = LockQuery.countLocks(folder);
        if (lockCount.locksBlocking > 0) {
            flags |= 0x80000;
        } else if (lockCount.locksOwned > 0) {
            flags |= 0x100000;
        }
        return flags;
    }

    /**
     * Same item bits as the folder variant, without any lock bits.
     */
    public static int getDecorationFlags(IUnresolvedItem item) {
        int flags = 0;
        if (!item.getConflictItems().isEmpty() || !item.getPatches().isEmpty()) {
            flags = flags | 0x800;
        }        
        if (!item.getLocalChanges().isEmpty()) {
            flags = flags | 0x8000;
        }
        return flags;
    }

    /**
     * Static helpers that count changes across contexts and assemble the localized summary text;
     * no state is kept between calls.
     */
    public static class ContentDescription {

        public static final String NO_CONTEXT = ""; //$NON-NLS-1$

        /**
         * An empty context array gives noContextsDescription() and ignores noChangesMessage;
         * otherwise the counts are built across all contexts.
         */
        public static String getDescription(IComponentSyncContext[] contexts, boolean noChangesMessage) {
            if (contexts.length == 0) {
                return noContextsDescription();
            }
            return getChangesCountDescription(contexts, noChangesMessage);
        }

        public static String noContextsDescription() {
            return NO_CONTEXT;
        }

        /**
         * Appends a baseline count and a change count, each in singular or bound plural form. The
         * separator is only reached after a baseline count, so it is always " + ". For example, 2
         * baselines and 1 change give LocalConfiguration_7 bound with 2, then " + ", then
         * LocalConfiguration_10. With both counts zero and noChangesMessage set,
         * LocalConfiguration_12 is returned.
         */
        public static String getChangesCountDescription(int nBaselines, int nChanges, boolean noChangesMessage) {
            String result = ""; //$NON-NLS-1$
            boolean addSep = false;
            if (nBaselines != 0) {
                result = result + (nBaselines == 1 ? Messages.LocalConfiguration_6 : NLS.bind(Messages.LocalConfiguration_7, Integer.valueOf(nBaselines)));
                addSep = true;
            }
            if (nChanges != 0) {
                if (addSep) {
                    result = result + (nBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
                }
                result = result + (nChanges == 1 ? Messages.LocalConfiguration_10 : NLS.bind(Messages.LocalConfiguration_11, Integer.valueOf(nChanges)));
                addSep = true;
            }
            if (noChangesMessage && result.length() == 0)
                result = Messages.LocalConfiguration_12;
            return result;
        }

        /**
         * Builds the full summary in a fixed order: degraded notice, local, incoming baselines and
         * changes, outgoing baselines and changes, conflicts, collisions, component changes. Parts
         * are joined by ", ", except that incoming or outgoing changes directly after their own
         * baselines are joined by " + ".
         */
        public static String getChangesCountDescription(int nLocal, int nIncomingBaselines, int nIncoming, int nOutgoingBaselines, int nOutgoing, int nConflict, int nCollision, int nComponentChanges,
                boolean noChangesMessage) {
            String result = ""; //$NON-NLS-1$
            boolean addSep = false;

            // When any of the three static degraded or no-decoration switches is on, the notice
            // comes first and every later part is preceded by a separator.
            if (ComponentSyncModel.DEGRADED_NOCHANGES || ComponentSyncModel.DEGRADED_NOWORKITEMS || LocalSynchronizeDecorator.NO_DECORATION) {
                result = result + Messages.LocalConfiguration_39;
                addSep = true;
            }

            // The local count always uses the bound message, even for 1, and as the first possible
            // count it never needs a separator.
            if (nLocal != 0) {
                result = result + NLS.bind(Messages.LocalConfiguration_14, Integer.valueOf(nLocal));
                addSep = true;
            }
            if (nIncomingBaselines != 0) {
                if (addSep) {
                    result = result + ", "; //$NON-NLS-1$
                }
                result = result + (nIncomingBaselines == 1 ? Messages.LocalConfiguration_16 : NLS.bind(Messages.LocalConfiguration_17, Integer.valueOf(nIncomingBaselines)));
                addSep = true;
            }
            // Worked case: 1 incoming baseline and 3 incoming changes give LocalConfiguration_16,
            // " + ", then LocalConfiguration_21 bound with 3; adding 2 outgoing changes appends ",
            // " and LocalConfiguration_28 bound with 2.
            if (nIncoming != 0) {
                if (addSep) {
                    result = result + (nIncomingBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
                }
                result = result + (nIncoming == 1 ? Messages.LocalConfiguration_20 : NLS.bind(Messages.LocalConfiguration_21, Integer.valueOf(nIncoming)));
                addSep = true;
            }
            if (nOutgoingBaselines != 0) {
                if (addSep) {
                    result = result + ", "; //$NON-NLS-1$
                }
                result = result + (nOutgoingBaselines == 1 ? Messages.LocalConfiguration_23 : NLS.bind(Messages.LocalConfiguration_24, Integer.valueOf(nOutgoingBaselines)));
                addSep = true;
            }
            if (nOutgoing != 0) {
                if (addSep) {
                    result = result + (nOutgoingBaselines != 0 ? " + " : ", "); //$NON-NLS-1$ //$NON-NLS-2$
                }
                result = result + (nOutgoing == 1 ? Messages.LocalConfiguration_27 : NLS.bind(Messages.LocalConfiguration_28, Integer.valueOf(nOutgoing)));
                addSep = true;
            }
            if (nConflict != 0) {
                if (addSep) {
                    result = result + ", "; //$NON-NLS-1$
                }
                result = result + (nConflict == 1 ? Messages.LocalConfiguration_30 : NLS.bind(Messages.LocalConfiguration_31, Integer.valueOf(nConflict)));
                addSep = true;
            }
            if (nCollision != 0) {
                if (addSep) {
                    result = result + ", "; //$NON-NLS-1$
                }
                result = result + (nCollision == 1 ? Messages.LocalConfiguration_33 : NLS.bind(Messages.LocalConfiguration_34, Integer.valueOf(nCollision)));
                addSep = true;
            }
            if (nComponentChanges != 0) {
                if (addSep) {
                    result = result + ", "; //$NON-NLS-1$
                }
                result = result + (nComponentChanges == 1 ? Messages.LocalConfiguration_36 : NLS.bind(Messages.LocalConfiguration_37, Integer.valueOf(nComponentChanges)));
                addSep = true;
            }
            // The no-changes message replaces only an empty result; a degraded notice alone keeps
            // the result non-empty.
            if (noChangesMessage && result.length() == 0)
                result = Messages.LocalConfiguration_38;
            return result;
        }

        /**
         * Sums the counts over every context and hands them to the nine-argument overload.
         */
        public static String getChangesCountDescription(IComponentSyncContext[] contexts, boolean noChangesMessage) {
            int nIncoming = 0;
            int nOutgoing = 0;
            int nPendingLocal = 0;
            int nConflict = 0;
            int nCollision = 0;
            int nComponentChanges = 0;
            int nIncomingBaselines = 0;
            int nOutgoingBaselines = 0;
            Iterator iOutgoing;

            for (int i = 0; i < contexts.length; i++) {
                IComponentSyncContext context = contexts[i];
                // Incoming activities and baselines are skipped for type 1 contexts, and each
                // context of type 3, 4, 5 or 6 adds one component change.
                int type = context.getType();
                if (type != 1) {
                    nIncoming += context.getIncomingActivitySource().getActivities().size();
                    nIncomingBaselines += context.getIncomingActivitySource().getBaselines().size();
                }
                if (type == 3 || type == 4 || type == 5 || type == 6) {
                    nComponentChanges++;
                }
                nOutgoingBaselines += context.getOutgoingActivitySource().getBaselines().size();
                List outgoing = context.getOutgoingActivitySource().getActivities();
                nOutgoing += outgoing.size();
                // Local changes count as pending unless auto check-in mode is on and armed at the
                // same time.
                if (!context.getLocalChangeSource().getAutoCheckinMode() || !context.getLocalChangeSource().isAutoCheckinArmed()) {
                    nPendingLocal += context.getLocalChangeSource().getLocalChanges().size();
                }
                // Conflicts are the outgoing source's conflict items, while collisions count each
                // outgoing activity for which the context reports a conflict, so one context can
                // add to both.
                nConflict += context.getOutgoingActivitySource().getConflictItems().size();
                for (iOutgoing = outgoing.iterator(); iOutgoing.hasNext();) {
                    IRemoteActivity activity = (IRemoteActivity) iOutgoing.next();
                    if (context.hasConflict(activity)) {
                        nCollision++;
                    }
                }
            }
            return getChangesCountDescription(nPendingLocal, nIncomingBaselines, nIncoming, nOutgoingBaselines, nOutgoing, nConflict, nCollision, nComponentChanges, noChangesMessage);
        }

    }

    /**
     * Called back by the compare actions with the editor they used. It stores the editor,
     * registers one part listener while none exists, and brings the editor to the front in a UIJob
     * on the UI thread.
     */
    @Override
    public void setEditor(IReusableEditor openedEditor) {
        final IWorkbenchPage page = openedEditor.getSite().getPage();
        this.editor = openedEditor;
        if (openedEditor != null) {
            // Add a part listener so that we can disassociate
            // this navigatable with the editor when it is closed
            if (editorListener == null) {
                // The listener reacts only to partClosed, which clears both the editor and the
                // listener field, so the next setEditor call registers a fresh listener; the other
                // callbacks do nothing.
                editorListener = new IPartListener() {
                    public void partActivated(IWorkbenchPart part) {
                    }

                    public void partBroughtToTop(IWorkbenchPart part) {
                    }

                    public void partClosed(IWorkbenchPart part) {
                        editor = null;
                        editorListener = null;
                    }

                    public void partDeactivated(IWorkbenchPart part) {
                    }

                    public void partOpened(IWorkbenchPart part) {
                    }

                };
                page.addPartListener(editorListener);
            }
            new UIJob(Messages.OpenInCompareAction_0) {

                public IStatus runInUIThread(IProgressMonitor monitor) {
                    page.activate(openedEditor);
                    return Status.OK_STATUS;
                }
            }.schedule();
        }
    }

}
