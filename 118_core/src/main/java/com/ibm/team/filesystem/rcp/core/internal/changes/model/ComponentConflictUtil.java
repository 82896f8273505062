/*
 * Builds the conflict nodes shown under an outgoing workspace node for one component, and keeps
 * previously built node collections in step with freshly built ones. createConflictItems joins the
 * component's logical changes from the conflict report with the per-item conflict reports from the
 * update report, matching them by item ID. The two update methods match old and new elements
 * through an UpdateItem callback, update each match in place and keep the old instances, and
 * update also records what was added and removed. The remaining helpers read conflict items and
 * pending folders from an IComponentSyncContext and filter items or changes.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ConflictItemNode;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.OutgoingWorkspaceNode;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ComponentConflictUtil {
	
	public static Collection createConflictItems(
			IUpdateReport updateReport, ILogicalConflictReport conflictReport,
			OutgoingWorkspaceNode parent) {
		List result = new ArrayList();
		// The component comes from the parent node's model, so every lookup below is scoped to
		// that one component.
		IComponentHandle component = parent.getModel().getComponent();
		
		/* Get the associated structural and real content conflicts, plus incidental and automerge changes. */
		Collection logicalConflicts = new ArrayList();
		Collection conflicts = conflictReport.getConflictsForComponent(component);
		Collection incidentalChanges = conflictReport.getIncidentalChangesForComponent(component);
		Collection autoMergeChanges = conflictReport.getAutoMergeChangesForComponent(component);
		logicalConflicts.addAll(conflicts);
		logicalConflicts.addAll(incidentalChanges);
		logicalConflicts.addAll(autoMergeChanges);
		
		/* Get the item conflict reports for the component. */
		Collection itemConflictReports = updateReport.getConflictsForComponent(component);
		
		/* Builds a mapping from item ID to list of logical changes. */
		Map itemId2LogicalChange = new HashMap();
		for (Iterator iLogicalConflicts = logicalConflicts.iterator(); iLogicalConflicts.hasNext();) {
			ILogicalChange logicalChange = (ILogicalChange)iLogicalConflicts.next();
			Object key = logicalChange.item().getItemId();
			List value = (List)itemId2LogicalChange.get(key);
			if (value == null) {
				// An immutable singleton list is used for the first change; when a second change
				// arrives for the same item it is copied into an ArrayList, and larger lists
				// already are mutable. For three changes on one item: singleton, then a copied
				// list of two, then a direct add to make three.
				value = Collections.singletonList(logicalChange);
			} else {
				if (value.size() == 1) {
					value = new ArrayList(value);
				}
				value.add(logicalChange);
			}
			itemId2LogicalChange.put(key, value);
		}
		
		/* Builds a mapping from item Id to item conflict report. */
		Map itemId2ItemConflictReport = new HashMap();
		for (Iterator iItemId2ItemConflictReport=itemConflictReports.iterator(); iItemId2ItemConflictReport.hasNext();) {
			IItemConflictReport itemConflictReport = (IItemConflictReport)iItemId2ItemConflictReport.next();
			// Each item may have only one item conflict report; a second report for the same ID
			// throws IllegalStateException.
			Object oldValue = itemId2ItemConflictReport.put(itemConflictReport.item().getItemId(), itemConflictReport);
			if (oldValue != null) {
				throw new IllegalStateException();
			}
		}
		
		/* Create the conflict items. */
		for (Iterator iItems=itemId2LogicalChange.keySet().iterator(); iItems.hasNext();) {
			Object key = iItems.next();
			// This is null when the update report has no entry for the item, and the null is
			// passed on to the node.
			IItemConflictReport itemConflictReport = (IItemConflictReport)itemId2ItemConflictReport.get(key);
			for (Iterator iLogicalChanges=((List)itemId2LogicalChange.get(key)).iterator(); iLogicalChanges.hasNext();) {
				ILogicalChange logicalChange = (ILogicalChange)iLogicalChanges.next();
				int type;
				// The checks run in this order, so a change found in more than one source gets the
				// first matching type: 1 for conflicts, 2 for incidental changes, 3 for auto-merge
				// changes.
				if (conflicts.contains(logicalChange)) {
					type = 1;
				} else if (incidentalChanges.contains(logicalChange)) {
					type = 2;
				} else if (autoMergeChanges.contains(logicalChange)) {
					type = 3;
				} else {
					throw new IllegalStateException();
				}
				result.add(new ConflictItemNode(parent, itemConflictReport, type, logicalChange));
			}
		}

		return result;
	}
	
	/**
	 * Conflict nodes are matched with ConflictItemNode.sameItem, and each matched old node takes
	 * the new node's state so existing instances survive a refresh.
	 */
	public static void update(Collection oldConflicts, Collection newConflicts) {
		update(oldConflicts, newConflicts, new ComponentConflictUtil.UpdateItem() {
			public boolean sameItem(Object oldItem, Object newItem) {
				ConflictItemNode o1 = (ConflictItemNode)oldItem;
				ConflictItemNode o2 = (ConflictItemNode)newItem;
				return ConflictItemNode.sameItem(o1, o2);
			}
			public void updateSameItem(Object oldItem, Object newItem) {
				ConflictItemNode oldConflictItem = (ConflictItemNode)oldItem;
				ConflictItemNode newConflictItem = (ConflictItemNode)newItem;
				oldConflictItem.update(newConflictItem);
			}
		});
	}

	// updates each old element that has a match in newElements and puts the old
	// element instance in place of the matching entry in newElements
	public static void updateSorted(List oldElements, List newElements, UpdateItem updateItem) {
		for(Iterator j = oldElements.iterator(); j.hasNext();) {
			Object oldElement = j.next();
			boolean found = false;
			int index = 0;
			// Only the first matching new element is updated and replaced; old elements with no
			// match leave newElements unchanged.
			for(Iterator i = newElements.iterator(); i.hasNext();) {
				Object newElement = i.next();
				if (updateItem.sameItem(oldElement, newElement)) {
					found = true;
					updateItem.updateSameItem(oldElement, newElement);
					break;
				}
				index++;
			}
			if (found)
				newElements.set(index, oldElement);
		}
	}

	// removes items from oldElements that don't exist in newElements, adds items to oldElements
	// that exist in newElements but not in oldElements, and updates oldElements with any items
	// that are in both oldElements and newElements; the added and removed items are recorded in updateItem
	public static void update(Collection oldElements, Collection newElements, UpdateItem updateItem) {
		List removed = new ArrayList();
		// The copy lets matched entries be removed without changing the caller's collection; what
		// remains at the end are the additions.
		List newElementsList = new ArrayList(newElements);
		
		for(Iterator j = oldElements.iterator(); j.hasNext();) {
			Object oldElement = j.next();
			boolean found = false;
			for(Iterator i = newElementsList.iterator(); i.hasNext();) {
				Object newElement = i.next();
				if (updateItem.sameItem(oldElement, newElement)) {
					found = true;
					// Removing the match means a new element can pair with at least one old
					// element, so duplicates in oldElements cannot both claim it. Example: old {A,
					// B}, new {B', C} updates B from B', removes A and appends C, leaving {B, C}.
					i.remove();
					updateItem.updateSameItem(oldElement, newElement);
					break;					
				}
			}
			if (! found)
				removed.add(oldElement);
		}
		// oldElements must support removeAll and addAll; removals are applied before additions.
		oldElements.removeAll(removed);
		oldElements.addAll(newElementsList);
		updateItem.additions = newElementsList;
		updateItem.removals = removed;
	}

	public static abstract class UpdateItem {
		/**
		 * additions and removals stay null until update has run with this instance.
		 */
		private List additions;
		private List removals;
		
		public abstract boolean sameItem(Object old, Object latest);
		public abstract void updateSameItem(Object old, Object latest);
		
		public final Collection getAdditions() {
			return additions;
		}
		
		public final Collection getRemovals() {
			return removals;
		}
	}

	public static List getPending(IComponentSyncContext context) {
		List result = new ArrayList();
		// Local folders count as pending only while auto check-in is not armed; conflict items are
		// always added after them.
		if (! context.getLocalChangeSource().isAutoCheckinArmed())
			result.addAll(context.getLocalChangeSource().getFolders());
		result.addAll(context.getOutgoingActivitySource().getConflictItems());
		return result;
	}

	public static boolean hasConflictItems(IComponentSyncContext context) {
		return ! context.getOutgoingActivitySource().getConflictItems().isEmpty();
	}
	
	/**
	 * Filters the list of conflict items to only return those of type Mod/Mod
	 * @return collection of conflict items
	 */
	public static Collection<IConflictItem> getModModConflictItems(IComponentSyncContext context) {
		Collection<IConflictItem> conflictItems = context.getOutgoingActivitySource().getConflictItems();
		Collection<IConflictItem> modModItems = new ArrayList<IConflictItem>();
		
		for (IConflictItem conflict : conflictItems) {
			boolean modMod = false;
			
			// Only type 1 items count, and of those only ones whose logical change is not
			// structural.
			if (conflict.getType() == 1) {
				ILogicalChange change = conflict.getLogicalChange();
				
				modMod = !isStructuralChange(change);
			}
			
			if (modMod) {
				modModItems.add(conflict);				
			}
		}
		
		return modModItems;
	}
	
	public static List filter(List items, Collection itemsToIgnore) {
		// With nothing to ignore, the same list instance is returned rather than a copy.
		if (itemsToIgnore.isEmpty())
			return items;
		List result = new ArrayList();
		for(Iterator j=items.iterator();j.hasNext();) {
			IItemHandle item = (IItemHandle)j.next();
			boolean ignore = false;
			for(Iterator i=itemsToIgnore.iterator();i.hasNext();) {
				IItemHandle toIgnore = (IItemHandle)i.next();
				// Items are compared by item ID, not by equals, against every handle to ignore.
				if (item.sameItemId(toIgnore)) {
					ignore = true;
					break;
				}
			}
			if (!ignore)
				result.add(item);
		}


		return result;
	}

	/**
	 * Returns the logical changes that represent the conflict items
	 * 
	 * @param conflictItems the conflict items
	 * @return the logical changes
	 */
	public static Collection<ILogicalChange> getChanges(Collection<IConflictItem> conflictItems) {
		Collection<ILogicalChange> changes = new ArrayList<ILogicalChange>();
		
		for (IConflictItem conflictItem : conflictItems) {
			ILogicalChange change = conflictItem.getLogicalChange();			
			changes.add(change);
		}
		
		return changes;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void addStructuralChanges(Collection logicalChanges, Collection<ILogicalChange> changes) {
		for (Iterator iLogicalChanges = logicalChanges.iterator(); iLogicalChanges.hasNext();) {
			ILogicalChange change = (ILogicalChange)iLogicalChanges.next();
			// Only changes that isStructuralChange accepts are appended to the caller's
			// collection.
			if (isStructuralChange(change))
				changes.add(change);
		}
	}

	// every change is structural except a conflict of conflict type 9
	public static boolean isStructuralChange(ILogicalChange change) {
		if (change.kind() == 1) {
			// A change of kind 1 is cast to ILogicalConflict so its conflict type can be read.
			ILogicalConflict lc = (ILogicalConflict)change;
			if (lc.conflictType() == 9)
				return false;
		}
		return true;
	}
}
