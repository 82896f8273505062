/*
 * Models one outgoing changed or conflicting item under an OutgoingWorkspaceNode parent, wrapping
 * an item conflict report, a logical change, or both. The item handle is fixed at construction,
 * while the report and the change can be swapped by update, which only accepts a node that
 * sameItem matches. Display names are built from the logical change's path hints. getFullPath and
 * getLocalPath resolve through the parent model's outgoing connection via ComponentSyncUtil and
 * fall back to joined hint names. Static helpers build one-line log descriptions of reports and
 * logical changes.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.INameItemPair;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ConflictItemNode implements IConflictItem {
	
	/**
	 * Item identity, taken once in the constructor and never replaced by update, so the item part
	 * of getId stays stable for this node.
	 */
	final IVersionableHandle handle;
	final int type;
	/**
	 * Volatile because update replaces this field and logicalChange after construction. It may be
	 * null, in which case the item and the component come from logicalChange.
	 */
	volatile IItemConflictReport conflict;
	volatile ILogicalChange logicalChange;
	final OutgoingWorkspaceNode parent;

	/**
	 * The item is taken from the conflict if one is given, otherwise from the logical change.
	 * 
	 * @param parent
	 * @param conflict
	 * @param type
	 * @param logicalChange
	 */
	public ConflictItemNode(OutgoingWorkspaceNode parent, IItemConflictReport conflict, int type, ILogicalChange logicalChange) {
		this.parent = parent;
		this.conflict = conflict;
		this.type = type;
		this.logicalChange = logicalChange;
		// At least one of conflict and logicalChange must be non-null. When both are given, the
		// report's item wins.
		this.handle = conflict != null ? conflict.item() : logicalChange.item();
	}
	
	public IVersionableHandle getItem() {
		return this.handle;
	}
	
	public int getType() {
		return this.type;
	}
	
	public IOutgoingActivitySource getOutgoingActivitySource() {
		return this.parent;
	}
	
	public ILogicalChange getLogicalChange() {
		return this.logicalChange;
	}
	
	public IItemConflictReport getItemConflictReport() {
		return this.conflict;
	}

	public String getResourceName(boolean includePath) {
		// Uses the old path hint, not the new one.
		return getResourceName(/* incoming change */false, includePath);
	}
	
	public String getResourceName(boolean newPathHint, boolean includePath) {
		StringBuffer result = null;
		if (this.logicalChange != null) {
			// When the new path hint is requested but absent, this falls back to the old hint, so
			// the item still gets a name.
			String[] path = newPathHint ? logicalChange.getNewPathHint() : logicalChange.getPathHint();
			if(path == null)
				path = logicalChange.getPathHint();			
			// Name only returns the last segment, e.g. {"src","a","B.java"} gives "B.java". An
			// empty array falls through to the join and then to the placeholder.
			if (!includePath && path.length >= 1)
				return path[path.length - 1];
			// Joins the segments with '/' and no leading slash, e.g. "src/a/B.java".
			result = new StringBuffer();
			for (int i = 0; i < path.length; i++) {
				result.append(path[i]);
				if (i < path.length - 1)
					result.append('/');
			}
		}
		// A null logical change or an empty path yields the placeholder
		// Messages.ConflictItemNode_0.
		return (result != null && result.length() > 0) ? result.toString() : Messages.ConflictItemNode_0;
	}
	
	static String getLogDescription(IItemConflictReport conflict) {
		String result = "";
		IVersionableHandle handle = conflict.item();
		result += "item: " + handle.getItemId().getUuidValue();
		// Each contributor state is optional; a missing one prints "<null>" in place of its state
		// id.
		result += " - Proposed state: " + ((conflict.getProposedContributorState() != null) ? conflict.getProposedContributorState().getStateId().getUuidValue() : "<null>");
		result += " - Selected state: " + ((conflict.getSelectedContributorState() != null) ? conflict.getSelectedContributorState().getStateId().getUuidValue() : "<null>");
		result += " - Previous state: " + ((conflict.getCommonAncestorState() != null) ? conflict.getCommonAncestorState().getStateId().getUuidValue() : "<null>");
		return result;
	}
	
	static String getLogDescription(ILogicalChange logicalChange) {
		StringBuffer result = new StringBuffer();
		IVersionableHandle handle = logicalChange.item();
		result.append("item: " + handle.getItemId().getUuidValue());
		String[] path = logicalChange.getPathHint();
		// Unlike getResourceName, each segment gets a leading '/', so {"a","b"} appends "/a/b"
		// right after the item id.
		for (int i = 0; i < path.length; i++) {
			result.append("/").append(path[i]);
		}
		// Branches are tested in order and only the first match is appended, so the combined
		// 4-and-8 case has to come before the single 4 and 8 checks.
		if (logicalChange.isChangeType(1)) {
			result.append(" (change type: add)");
		} else if (logicalChange.isChangeType(2)) {
			result.append(" (change type: delete)");
		} else if (logicalChange.isChangeType(4) && logicalChange.isChangeType(8)) {
			result.append(" (change type: modify, move)");
		} else if (logicalChange.isChangeType(4)) {
			result.append(" (change type: modify)");
		} else if (logicalChange.isChangeType(8)) {
			result.append(" (change type: move)");
		} else if (logicalChange.isChangeType(16)) {
			result.append(" (change type: noop)");
		}
		if(logicalChange instanceof ILogicalConflict) {				
			ILogicalConflict logicalConflict = (ILogicalConflict) logicalChange;
			// Conflict types outside 1 to 10 append nothing.
			switch (logicalConflict.conflictType()) {
			case 1:
				result.append(" (conflict type: add-add)");
				break;
			case 2:
				result.append(" (conflict type: add-delete)");
				break;
			case 3:
				result.append(" (conflict type: delete-add)");
				break;
			case 4:
				result.append(" (conflict type: delete-move)");
				break;
			case 5:
				result.append(" (conflict type: delete-modify)");
				break;
			case 6:
				result.append(" (conflict type: move-move)");
				break;
			case 7:
				result.append(" (conflict type: move-add)");
				break;
			case 8:
				result.append(" (conflict type: move-delete)");
				break;
			case 9:
				result.append(" (conflict type: modify-modify)");
				break;
			case 10:
				result.append(" (conflict type: modify-delete)");
				break;
			}
		}
		return result.toString();
	}

	public void update(ConflictItemNode other) {
		
		// The replacement must match on item, parent and conflict type; otherwise the fixed handle
		// would disagree with the new data.
		if (!sameItem(this, other))
			throw new IllegalStateException("Updating with conflict item representing different item"); //$NON-NLS-1$
			
		this.conflict = other.conflict;
		this.logicalChange = other.logicalChange;
	}
	
	/**
	 * Requires the same item id, the very same parent object and the same change kind, and for
	 * kind 1 the same conflict type. Every other kind returns false, so only kind-1 nodes can
	 * match. Both logical changes are dereferenced, so they must be non-null.
	 */
	public static boolean sameItem(ConflictItemNode node, ConflictItemNode other) {
		if (!node.handle.sameItemId(other.handle))
			return false;
		if (node.parent != other.parent)
			return false;
		if (node.logicalChange.kind() != other.logicalChange.kind())
			return false;
		// Kind 1 is handled as ILogicalConflict, and the casts below rely on that.
		if (node.logicalChange.kind() == 1) {
			// both conflicts - same item only if the conflict types match
			if (((ILogicalConflict) node.logicalChange).conflictType() == 
					((ILogicalConflict) other.logicalChange).conflictType())
				return true;
		}
		return false;
	}

	public String getFullPath(boolean newPath, IProgressMonitor progress){
		String name = null;
		IConnection connection = this.getOutgoingActivitySource().getModel().getOutgoingTeamPlace();
		// Takes the ancestor path hint as name/item pairs, falling back from the new hint to the
		// old one as getResourceName does.
		List<INameItemPair> pathHint = newPath ?  this.getLogicalChange().getNewAncestorPathHint() : this.getLogicalChange().getAncestorPathHint();
		if (pathHint == null)
			pathHint = this.getLogicalChange().getAncestorPathHint();
		try {
			// First tries to resolve the hint to a relative location in the component. A
			// FileSystemException is ignored and leads to the fallback below.
			IRelativeLocation relativePath = ComponentSyncUtil.findRelativePath(connection.getContextHandle(), this.getLogicalChange().component(), pathHint, progress);
			if (relativePath != null)
				name = relativePath.toString();
			
		} catch (FileSystemException e) {
		}
		// The fallback joins the pair names with '/', e.g. names "src" and "a" give "src/a". An
		// empty hint gives the placeholder message.
		if (name == null) {
			StringBuffer result = new StringBuffer();
			for (Iterator iterator = pathHint.iterator(); iterator.hasNext();) {
				INameItemPair pair = (INameItemPair) iterator.next();
				result.append(pair.getName());
				if (iterator.hasNext())
					result.append('/');
			}
			if (result.length() > 0)
				name = result.toString();
		}
		return name == null ? Messages.ConflictItemNode_0 : name;
	}
	
	public String getName(boolean newName){
		if (this.logicalChange != null) {
			String[] path = newName ? logicalChange.getNewPathHint() : logicalChange.getPathHint(); 
			if(path == null)
				path = logicalChange.getPathHint();
			if (path.length >= 1)
				return path[path.length - 1];
		}
		return Messages.ConflictItemNode_0;		
	}
	
	public String getLocalPath(IProgressMonitor progress) {
		// Splits the work into 100 units: 80 for the shareable lookup and the remaining 20 for the
		// getFullPath fallback.
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		String name = null;
		IConnection connection = this.getOutgoingActivitySource().getModel().getOutgoingTeamPlace();
		try {
			IShareable shareable = ComponentSyncUtil.findShareable(connection.getContextHandle(), this.getLogicalChange().component(), this.getItem(), monitor.newChild(80));
			if (shareable != null)
				name = shareable.getLocalPath().toString();
		} catch (FileSystemException e) {
		}
		
		// With no shareable found, or a failed lookup, this falls back to the old ancestor path
		// from getFullPath.
		if (name == null) {
			name = getFullPath(false, monitor.newChild(20));
		}
		return name;
	}
	
	/**
	 * Builds a hash-style id from the item id, the component id and the type, starting from 1 with
	 * multiplier 31. Nodes with the same item, component and type get equal ids. The id can change
	 * if update swaps in data with another component.
	 */
	public int getId() {
		final int prime = 31;
		int result = 1;
		result = prime * result + handle.getItemId().hashCode();
		result = prime * result + getComponent().getItemId().hashCode();
		result = prime * result + type;
		return result;
	}
	
	private IComponentHandle getComponent() {
		// Mirrors the constructor: the report's component is preferred, otherwise the logical
		// change's.
		if (conflict != null) {
			return conflict.getComponent();
		}
		return logicalChange.component();
	}
}
