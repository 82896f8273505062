/*
 * Orders change log entries for display and sorts a whole entry tree in place. compare ranks
 * entries of different classes by a fixed type priority, then applies a rule specific to the class
 * when both entries share it. sort walks the tree and rewrites each child list and each change
 * set's work item list in that order. ord gives a separate ranking keyed by entry type name. An
 * entry class or type name outside the known set raises IllegalArgumentException.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogBaselineEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogChangeSetEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogComponentEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogDirectionEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogRootEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogVersionableEntryDTO;
import com.ibm.team.filesystem.common.internal.rest.client.changelog.ChangeLogWorkItemEntryDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChangeLogItemComparator implements Comparator<ChangeLogEntryDTO> {

	 /**
	  * Ranks type strings from root (0) to versionable (6), with change sets (4) ahead of work
	  * items (5), the reverse of typePriority. A null or unknown type throws.
	  */
	 public static int ord(String type) {
		if ("clentry_root".equals(type)) return 0;
		if ("clentry_direction".equals(type)) return 1;
		if ("clentry_component".equals(type)) return 2;
		if ("clentry_baseline".equals(type)) return 3;
		if ("clentry_changeset".equals(type)) return 4;
		if ("clentry_workitem".equals(type)) return 5;
		if ("clentry_versionable".equals(type)) return 6;
		throw new IllegalArgumentException();
	}

	/**
	 * The instanceof checks run in order, so an object matching more than one of these types takes
	 * the rank of the first check it passes.
	 */
	private static int typePriority(ChangeLogEntryDTO item) {
			if (item instanceof ChangeLogRootEntryDTO) return 0;
			if (item instanceof ChangeLogDirectionEntryDTO) return 1;
			if (item instanceof ChangeLogComponentEntryDTO) return 2;
			if (item instanceof ChangeLogBaselineEntryDTO) return 3;
			if (item instanceof ChangeLogWorkItemEntryDTO) return 4;
			if (item instanceof ChangeLogChangeSetEntryDTO) return 5;
			if (item instanceof ChangeLogVersionableEntryDTO) return 6;
			throw new IllegalArgumentException();
	}

	/**
	 * Takes items from the end, so the list acts as a stack and the walk is depth first. Each
	 * node's lists are sorted independently, so the visiting order does not change the result.
	 */
	public static void sort(ChangeLogRootEntryDTO entry) {
			ArrayList<ChangeLogEntryDTO> queue = new ArrayList<ChangeLogEntryDTO>();
			queue.add(entry);
			Comparator<ChangeLogEntryDTO> comparator = new ChangeLogItemComparator();
			while (!queue.isEmpty()) {
				ChangeLogEntryDTO item = queue.remove(queue.size()-1);
				
				// enqueue all children
				queue.addAll(item.getChildEntries());

				// sort work items
				if (item instanceof ChangeLogChangeSetEntryDTO) {
					ChangeLogChangeSetEntryDTO csDto = (ChangeLogChangeSetEntryDTO)item;
					// Work items are pushed too, so their own child entries get sorted as well.
					queue.addAll(csDto.getWorkItems());
					ArrayList<ChangeLogWorkItemEntryDTO> wis = new ArrayList<ChangeLogWorkItemEntryDTO>(csDto.getWorkItems());
					// Sorting a copy, then clearing and refilling, keeps the DTO's own list object
					// in place instead of replacing it.
					csDto.getWorkItems().clear();
					Collections.sort(wis, comparator);
					csDto.getWorkItems().addAll(wis);
				}

				// sort children, if any
				if (item.getChildEntries().size() <= 1) continue;
				ArrayList<ChangeLogEntryDTO> entries = new ArrayList<ChangeLogEntryDTO>(item.getChildEntries());
				item.getChildEntries().clear();
				Collections.sort( entries, comparator );
				item.getChildEntries().addAll(entries);
			}
	}

	/**
	 * Entries of different classes compare by typePriority difference. A component (2) against a
	 * baseline (3) gives -1, so the component comes first.
	 */
	public int compare(ChangeLogEntryDTO o1, ChangeLogEntryDTO o2) {
			// Sort by type
			if(!o1.getClass().equals(o2.getClass())) return typePriority(o1) - typePriority(o2);
	
			// Componentry
			if (o1 instanceof ChangeLogRootEntryDTO) return o1.getItemId().compareTo(o2.getItemId());
			if (o1 instanceof ChangeLogDirectionEntryDTO) {
				ChangeLogDirectionEntryDTO dir1 = (ChangeLogDirectionEntryDTO)o1;
				ChangeLogDirectionEntryDTO dir2 = (ChangeLogDirectionEntryDTO)o2;
				// Negating the result puts the larger flow direction value first.
				return dir1.getFlowDirection().compareTo(dir2.getFlowDirection()) * -1; // reversed order
			}
			if (o1 instanceof ChangeLogComponentEntryDTO) {
				ChangeLogComponentEntryDTO c1 = (ChangeLogComponentEntryDTO)o1;
				ChangeLogComponentEntryDTO c2 = (ChangeLogComponentEntryDTO)o2;
				// removed before added
				if ("removeComponent".equals(c1.getChangeType()) && !"removeComponent".equals(c2.getChangeType())) return -1;
				if ("removeComponent".equals(c2.getChangeType()) && !"removeComponent".equals(c1.getChangeType())) return 1;
				if ("addComponent".equals(c1.getChangeType()) && !"addComponent".equals(c2.getChangeType())) return 1;
				if ("addComponent".equals(c2.getChangeType()) && !"addComponent".equals(c1.getChangeType())) return -1;
				// else by name
				return c1.getEntryName().compareTo(c2.getEntryName());
			}
	
			// temporal
			if (o1 instanceof ChangeLogBaselineEntryDTO) {
				if (!(o2 instanceof ChangeLogBaselineEntryDTO)) 
					throw new IllegalArgumentException();
				ChangeLogBaselineEntryDTO b1 = (ChangeLogBaselineEntryDTO)o1;
				ChangeLogBaselineEntryDTO b2 = (ChangeLogBaselineEntryDTO)o2;
				// Older baselines come first; equal creation times compare as 0.
				return creationDateCompareTo(b1.getCreationDate(), b2.getCreationDate());
			}
			if (o1 instanceof ChangeLogChangeSetEntryDTO) {
				if (!(o2 instanceof ChangeLogChangeSetEntryDTO)) 
					throw new IllegalArgumentException();
				ChangeLogChangeSetEntryDTO c1 = (ChangeLogChangeSetEntryDTO)o1;
				ChangeLogChangeSetEntryDTO c2 = (ChangeLogChangeSetEntryDTO)o2;
				return creationDateCompareTo(c1.getCreationDate(), c2.getCreationDate());
			}
			if (o1 instanceof ChangeLogVersionableEntryDTO) {
				if (!(o2 instanceof ChangeLogVersionableEntryDTO)) 
					throw new IllegalArgumentException();
				// Case is ignored, so "a.txt" sorts before "B.txt".
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getEntryName(), o2.getEntryName());
			}
			if (o1 instanceof ChangeLogWorkItemEntryDTO) {
				if (!(o2 instanceof ChangeLogWorkItemEntryDTO))
					throw new IllegalArgumentException();
				ChangeLogWorkItemEntryDTO w1 = (ChangeLogWorkItemEntryDTO)o1;
				ChangeLogWorkItemEntryDTO w2 = (ChangeLogWorkItemEntryDTO)o2;
				// Difference of the two int numbers; a gap wider than the int range would wrap and
				// give the wrong sign.
				return w1.getWorkItemNumber()-w2.getWorkItemNumber();
			}
	
			// Reached only when both entries share a class that has no rule above.
			throw new IllegalArgumentException();
	}

	/**
	 * Compares by sign instead of subtracting, so two long timestamps far apart cannot wrap around
	 * and give the wrong sign.
	 */
	private int creationDateCompareTo(long creationDate1, long creationDate2) {
			if (creationDate1 > creationDate2) return 1;
			if (creationDate1 < creationDate2) return -1;
			return 0;
	}
	
}
