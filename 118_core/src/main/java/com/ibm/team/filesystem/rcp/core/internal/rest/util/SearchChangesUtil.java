/*
 * Finds every element of the component sync model that refers to the same item as a selected
 * element, and reports them as SameOccurrencesSyncDTO. getSyncSameOccurrences finds the selection
 * by id, calls allOccurrences, and tags each hit with its kind. allOccurrences walks the
 * selection's sync context: the activities of each activity source, then those in its baseline
 * groups, then the unresolved folders. It collects each change summary or unresolved item that
 * match() ties to the selection, together with the containers above it. match compares versionable
 * item ids first and falls back to a path or name string from getAfterPath.
 */
package com.ibm.team.filesystem.rcp.core.internal.rest.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.rest.parameters.ParmsSyncSameOccurrences;
import com.ibm.team.filesystem.common.internal.rest.client.sync.FilesystemRestClientDTOsyncFactory;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SameOccurrenceSyncDTO;
import com.ibm.team.filesystem.common.internal.rest.client.sync.SameOccurrencesSyncDTO;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.UnresolvedSource;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchChangesUtil {

    /**
     * Returns an empty DTO when the id is not found. For the four source kinds the id is the
     * hashCode of the source's model rather than of the source itself. Two elements whose hash
     * codes collide get the same id.
     */
    public static SameOccurrencesSyncDTO getSyncSameOccurrences(ParmsSyncSameOccurrences parms) {
        SameOccurrencesSyncDTO result = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSameOccurrencesSyncDTO();
        Object selection = SyncViewDTOUtil.find(ComponentSyncModel.getInstance(), parms.id);
        if (selection == null) {
            return result;
        }
        for (Object element : allOccurrences(selection)) {
            SameOccurrenceSyncDTO occurrence = FilesystemRestClientDTOsyncFactory.eINSTANCE.createSameOccurrenceSyncDTO();
            // The checks run in order, so an element that implements several of these interfaces
            // takes the first matching flag: outgoing before incoming, suspended, then unresolved.
            if (element instanceof IOutgoingActivitySource) {
                occurrence.setId(((Object) ((IActivitySource) element).getModel()).hashCode());
                occurrence.setOutgoing(true);
            } else if (element instanceof IIncomingActivitySource) {
                occurrence.setId(((Object) ((IActivitySource) element).getModel()).hashCode());
                occurrence.setIncoming(true);
            } else if (element instanceof ISuspendedActivitySource) {
                occurrence.setId(((Object) ((IActivitySource) element).getModel()).hashCode());
                occurrence.setSuspended(true);
            } else if (element instanceof IUnresolvedSource) {
                occurrence.setId(((Object) ((IUnresolvedSource) element).getModel()).hashCode());
                occurrence.setUnresolved(true);
            } else {
                occurrence.setId(element.hashCode());
            }
            result.getOccurrences().add(occurrence);
        }

        return result;
    }

    /**
     * Returns a raw Set. A null selection, or one with no sync context, gives
     * Collections.EMPTY_SET. Local changes need the plugin's sync model to find their context,
     * while other objects resolve it directly.
     */
    public static Set allOccurrences(Object current) {
        if (current == null) {
            return Collections.EMPTY_SET;
        }
        IComponentSyncContext context;
        if (current instanceof ILocalChange) {
            context = ComponentSyncUtil.getContext(FileSystemResourcesPlugin.getComponentSyncModel(), (ILocalChange) current);
        } else {
            context = ComponentSyncUtil.getContext(current);
        }
        if (context == null) {
            return Collections.EMPTY_SET;
        }
        // A HashSet lists a source or folder only once, even when several matching summaries lead
        // to it.
        Set result = new HashSet();
        List sources = context.getActivitySources();
        for (Iterator iterator = sources.iterator(); iterator.hasNext();) {
            IActivitySource source = (IActivitySource) iterator.next();
            for (Iterator iterator2 = source.getActivities().iterator(); iterator2.hasNext();) {
                IRemoteActivity activity = (IRemoteActivity) iterator2.next();
                List changes = activity.getChanges();
                for (Iterator iterator3 = changes.iterator(); iterator3.hasNext();) {
                    IRemoteChangeSummary summary = (IRemoteChangeSummary) iterator3.next();
                    // Each hit adds the chain from the summary up through its folder and activity
                    // to the source.
                    if (match(summary, current)) {
                        result.add(summary);
                        result.add(ComponentSyncUtil.findFolder(summary));
                        result.add(activity);
                        result.add(source);
                    }
                }
            }
            for (Iterator iterator2 = source.getBaselines().iterator(); iterator2.hasNext();) {
                IBaselineGroup baselineGroup = (IBaselineGroup) iterator2.next();
                for (Iterator iterator3 = baselineGroup.getActivities().iterator(); iterator3.hasNext();) {
                    IRemoteActivity activity = (IRemoteActivity) iterator3.next();
                    List changes = activity.getChanges();
                    for (Iterator iterator4 = changes.iterator(); iterator4.hasNext();) {
                        IRemoteChangeSummary summary = (IRemoteChangeSummary) iterator4.next();
                        // Changes found inside a baseline also add their baseline group as an
                        // extra link in the chain.
                        if (match(summary, current)) {
                            result.add(summary);
                            result.add(ComponentSyncUtil.findFolder(summary));
                            result.add(activity);
                            result.add(baselineGroup);
                            result.add(source);
                        }
                    }
                }
            }
        }
        // Only a context type other than 0 is searched for unresolved items. The cast requires the
        // context's unresolved source to be an UnresolvedSource instance.
        if (context.getType() != 0) {
            UnresolvedSource unresolvedSource = (UnresolvedSource) context.getUnresolvedSource();
            for (Iterator iterator = unresolvedSource.getFolders().iterator(); iterator.hasNext();) {
                IUnresolvedFolder folder = (IUnresolvedFolder) iterator.next();
                for (Iterator iterator2 = folder.getItems().iterator(); iterator2.hasNext();) {
                    IUnresolvedItem item = (IUnresolvedItem) iterator2.next();
                    // An item is skipped when the selection is one of its own local changes or
                    // conflict items. Otherwise every local change and conflict item of the
                    // matched item is added, along with its folder and the unresolved source.
                    if (match(item, current) && !item.getLocalChanges().contains(current) && !item.getConflictItems().contains(current)) {
                        result.add(item);
                        result.addAll(item.getLocalChanges());
                        result.addAll(item.getConflictItems());
                        result.add(folder);
                        result.add(context.getUnresolvedSource());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Identity returns false, so an element never matches itself. Example: a summary whose item id
     * equals a local change's target matches even when their paths differ. Without a shared id,
     * both path strings must be non-null and equal.
     */
    private static boolean match(Object element1, Object element2) {
        if (element1 == element2) {
            return false;
        }
        Collection<IVersionableHandle> handles1 = getItems(element1);
        Collection<IVersionableHandle> handles2 = getItems(element2);
        for (IVersionableHandle handle : handles1) {
            if (ModelUtil.containsSameItemId(handles2, handle)) {
                return true;
            }
        }
        String path1 = getAfterPath(element1);
        String path2 = getAfterPath(element2);
        return path1 != null && path1.equals(path2);
    }

    /**
     * Only these four kinds supply handles; any other object gives an empty list and can match by
     * path only.
     */
    private static Collection<IVersionableHandle> getItems(Object element) {
        if (element instanceof IRemoteChangeSummary) {
            return Collections.singletonList(((IRemoteChangeSummary) element).getItem());
        }
        if (element instanceof IConflictItem) {
            return Collections.singletonList(((IConflictItem) element).getItem());
        }
        if (element instanceof ILocalChange) {
            return Collections.singletonList(((ILocalChange) element).getTarget());
        }
        if (element instanceof IUnresolvedItem) {
            return ((IUnresolvedItem) element).getHandles();
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Each kind gives a different string: a summary's after path, an unresolved item's id, a
     * conflict item's resource name, or a local change's path. Any other object gives null, and a
     * null first path never matches.
     */
    private static String getAfterPath(Object element) {
        if (element instanceof IRemoteChangeSummary) {
            return ((IRemoteChangeSummary) element).getAfterPath();
        }
        if (element instanceof IUnresolvedItem) {
            return ((IUnresolvedItem) element).getId();
        }
        if (element instanceof IConflictItem) {
            return ((IConflictItem) element).getResourceName(true);
        }
        if (element instanceof ILocalChange) {
            ILocalChange change = (ILocalChange) element;
            // For change type 4 the current path is used; for every other type, the resulting
            // path.
            if (change.isType(4)) {
                return change.getPath().toString();
            }
            return change.getResultingPath().toString();
        }
        return null;
    }
}
