/*
 * Groups the change summaries of one change set into folders, one ActivityFolderNode per distinct
 * parent path taken from each change's path hint. add creates a folder only when no existing
 * folder already contains the change. It picks the Outgoing, Incoming or Suspended subtype from
 * the change set node's class. update rebuilds the folder list from the changes and reconciles it
 * with the existing list by comparing getPath strings. Both matching and display skip the last
 * path segment.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedRemoteActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityFolderNode implements IActivityFolder {
    /**
     * Path segments, possibly null; the last segment is ignored by getPath and contains.
     */
    final String[] path;
    final IRemoteActivity activity;
    
    public ActivityFolderNode(String[] path, IRemoteActivity activity) {
        this.path = path;
        this.activity = activity;
    }
    
    public IRemoteActivity getActivity() {
        return activity;
    }
    
    /**
     * Joins all but the last segment with '/', so {"a","b","f"} gives "a/b". A null path gives "",
     * and a path of zero or one segment gives "/".
     */
    public String getPath() {
        if(path == null) {
            return ""; //$NON-NLS-1$
        }
        StringBuffer buffer = new StringBuffer();
        for(int i = 0;i < path.length -1;i++) { 
            buffer.append(path[i]);
            if(i != path.length-2) {
                buffer.append('/');
            }
        }
        if(buffer.length() == 0) {
            buffer.append('/');
        }
        return buffer.toString();
    }

    /**
     * Only ChangeSummaryNode instances are accepted; the cast fails for any other implementation.
     */
    public boolean contains(IRemoteChangeSummary change) {
        return contains((ChangeSummaryNode)change);
    }

    boolean contains(ChangeSummaryNode changeSummaryNode) {
        IChangeSummary changeSummary = changeSummaryNode.getChangeSummary();
        String[] pathHint = ModelUtil.getPathHint(changeSummary);
        // A change with no path hint matches no folder.
        if(pathHint == null || pathHint.length == 0) {
            return false;
        }
        // Equal length plus equal leading segments means the same parent. So {"a","b","x"} holds
        // {"a","b","y"} but not {"a","y"} or {"a","b","c","y"}.
        if(path == null || pathHint.length != path.length) {
            return false;
        }
        for(int i = 0;i < path.length - 1;i++) {
            if(!pathHint[i].equals(path[i])) {
                return false;
            }
        }            
        return true;
    }
    
    static void add(List folders, ChangeSummaryNode changeSummaryNode, ChangeSetNode changeSetNode) {
        IChangeSummary changeSummary = changeSummaryNode.getChangeSummary();
        String[] pathHint = ModelUtil.getPathHint(changeSummary);
        // Any folder already containing the change ends the call, so two hinted changes with the
        // same parent share one folder.
        for(Iterator iter = folders.iterator();iter.hasNext();) {
            ActivityFolderNode folder = (ActivityFolderNode)iter.next();
            if(folder.contains(changeSummaryNode)) {
                return;
            }
        }
        // A change with a null hint is never contained, so it always adds a new folder whose path
        // is null.
        ActivityFolderNode folder;
        // The node is cast to the matching activity interface. A node of any other type raises
        // IllegalStateException.
        if (changeSetNode instanceof OutgoingChangeSetNode) {
            IOutgoingRemoteActivity activity =  (IOutgoingRemoteActivity)changeSetNode;
            folder = new OutgoingFolderNode(pathHint, activity);
        } else if (changeSetNode instanceof IncomingChangeSetNode) {
            IIncomingRemoteActivity activity = (IIncomingRemoteActivity)changeSetNode;
            folder = new IncomingFolderNode(pathHint, activity);
        } else if (changeSetNode instanceof SuspendedChangeSetNode) {
            ISuspendedRemoteActivity activity =  (ISuspendedRemoteActivity)changeSetNode;
            folder = new SuspendedFolderNode(pathHint, activity);
        } else {
            throw new IllegalStateException("Invalid type for " + changeSetNode); //$NON-NLS-1$
        }
        folders.add(folder);
    }

    /**
     * True when at least one change in the list lies in folder; every element must be a
     * ChangeSummaryNode.
     */
    static boolean contains(List changes, ActivityFolderNode folder) {
        for(Iterator iter = changes.iterator();iter.hasNext();) {
            ChangeSummaryNode change = (ChangeSummaryNode)iter.next();
            if(folder.contains(change)) {
                return true;
            }
        }
        return false;
    }

    
    static void update(List folders, final ChangeSetNode changeSetNode, List changes) {
        // Built fresh with the same one-folder-per-parent rule as add.
        final List newFolders = new ArrayList();

        for (Iterator iChanges = changes.iterator(); iChanges.hasNext();) {
            ChangeSummaryNode node = (ChangeSummaryNode)iChanges.next();
            ActivityFolderNode.add(newFolders, node, changeSetNode);
        }
        
        // Folders match by getPath alone. Because updateSameItem is empty, nothing is copied from
        // a new folder onto the existing folder it matches.
        ComponentConflictUtil.update(folders, newFolders, new ComponentConflictUtil.UpdateItem() {
            public boolean sameItem(Object object, Object other) {
                return ((ActivityFolderNode)object).getPath().equals(((ActivityFolderNode)other).getPath());
            }
            public void updateSameItem(Object object, Object other) {}
        });
    }
}
