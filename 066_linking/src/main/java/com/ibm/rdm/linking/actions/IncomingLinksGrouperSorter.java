/*
 * Splits incoming links into titled groups and orders the links within each group.
 * groupAndSortIncomingLinks either groups by location or wraps the caller's whole list in one
 * group titled NO_GROUP_TITLE. It then sorts each group's list in place with a chain of
 * comparators chosen by the sorting preference. The class keeps no state between calls.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.Grouping;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.IncomingLink;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.Sorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups and Sorts Incoming Links according to specified preferences.
 *
 */
public class IncomingLinksGrouperSorter {

	/**
	 * Group name used for links whose location is null.
	 */
	public static final String UNKNOWN_PROJECT = "Unknown";
	
	public static final String NO_GROUP_TITLE = "NO GROUPING";
	
	public List<Pair<String, List<IncomingLink>>> groupAndSortIncomingLinks(Grouping grouping, Sorting sorting, List<IncomingLink> links) {
		List<Pair<String, List<IncomingLink>>> groups = null;
		
		// Any grouping other than GROUP_BY_PROJECT keeps the caller's own list as the single
		// group, so sorting reorders that list in place.
		if (grouping == Grouping.GROUP_BY_PROJECT) {
			groups = groupByProject(links);
		} else {
			groups = new ArrayList<Pair<String, List<IncomingLink>>>();
			groups.add(new Pair<String, List<IncomingLink>>(NO_GROUP_TITLE, links));
		}
		
		for (Pair<String, List<IncomingLink>> group : groups) {
			sortLinks(group.right, sorting);
		}
		
		return groups;
	}
	
	private List<Pair<String, List<IncomingLink>>> groupByProject(List<IncomingLink> links) { 
		List<Pair<String, List<IncomingLink>>> groups = new ArrayList<Pair<String, List<IncomingLink>>>();

		Pair<String, List<IncomingLink>> group;
		for (IncomingLink link: links) {
			String name = link.getLocation();
			
			if (name == null) {
				name = UNKNOWN_PROJECT;
			}
			
			// Groups are found by linear search, so the cost grows with links times distinct
			// locations.
			group = getGroup(groups, name);
			
			if (group == null) {
				group = new Pair<String, List<IncomingLink>>(name, new ArrayList<IncomingLink>());
				groups.add(group);
			}
			
			group.right.add(link);	
		}
		
		// sort groups alphabetically by location name
		Comparator<Pair<String, List<IncomingLink>>> comparator = new Comparator<Pair<String, List<IncomingLink>>>() {
			public int compare(Pair<String, List<IncomingLink>> group1,	Pair<String, List<IncomingLink>> group2) {
				// String.compareTo is case-sensitive, so a group named "Zeta" sorts before one
				// named "alpha".
				return group1.left.compareTo(group2.left);
			}
		};
		
		Collections.sort(groups, comparator);
		
		return groups;
	}
	
	private Pair<String, List<IncomingLink>> getGroup(List<Pair<String, List<IncomingLink>>> groups, String group) {
		for (Pair<String, List<IncomingLink>> g : groups) {
			if (g.left.equals(group)) {
				return g;
			}
		}
		
		return null;
	}
	
	private void sortLinks(List<IncomingLink> links, Sorting sorting) {		
		List<Comparator<IncomingLink>> comparators = getComparators(sorting);
		
		// Collections.sort uses a simple compareTo(object) - so iterate through backwards if multiple comparators
		// so that secondary sorting will still apply regardless even when using first comparator
		Collections.reverse(comparators);

		// Collections.sort is stable, so sorting by the secondary key first and the primary key
		// last keeps secondary order within primary ties. For example, [date, name] reversed is
		// [name, date]: sorting by name, then by date, leaves links with the same date in
		// alphabetical order.
		for (Comparator<IncomingLink> c : comparators) {
			Collections.sort(links, c);
		}
	}
	
	/**
	 * Returns the primary comparator first. A sorting value matched by no branch gives an empty
	 * list, and the links keep their order.
	 */
	private List<Comparator<IncomingLink>> getComparators(Sorting sorting) {
		List<Comparator<IncomingLink>> comparators = new ArrayList<Comparator<IncomingLink>>();
		
		Comparator<IncomingLink> artifactNameComparator = new Comparator<IncomingLink>() {
			public int compare(IncomingLink link1, IncomingLink link2) {
				// Lowercasing both names makes the order case-insensitive; a null artifact name
				// throws NullPointerException.
				return link1.getArtifactName().toLowerCase().compareTo(link2.getArtifactName().toLowerCase());
			}
		};
			
		Comparator<IncomingLink> dateLastModifiedComparator = new Comparator<IncomingLink>() {
			public int compare(IncomingLink link1, IncomingLink link2) {
				int compare = link1.getLastModified().compareTo(link2.getLastModified());
				
				// Maps a result of -1 to 1 and 1 to -1, so the most recently modified link comes
				// first.
				if (compare == -1) {
					return 1;
				} else if (compare == 1) {
					return -1;
				} else {
					return 0;
				}
			}
		};
		
		if (sorting == Sorting.SORT_BY_DATE_LAST_MODIFIED) {
			comparators.add(dateLastModifiedComparator);
			comparators.add(artifactNameComparator);
		}else if (sorting == Sorting.SORT_BY_ARTIFACT_NAME) {
			comparators.add(artifactNameComparator);
			comparators.add(dateLastModifiedComparator);
		} else if (sorting == Sorting.SORT_BY_ARTIFACT_TYPE) {
			// Orders by mime type name, and by artifact name among links of the same type.
			comparators.add(new Comparator<IncomingLink>() {
				public int compare(IncomingLink link1, IncomingLink link2) {
					return link1.getMimeTypeName().compareTo(link2.getMimeTypeName());
				}
			});
			comparators.add(artifactNameComparator);
		}
		
		return comparators;
	}

}
