/*
 * Groups a sidebar's outgoing links into titled buckets and then orders the links inside each
 * bucket. groupAndSortOutgoingLinks either buckets links by their target's project, using the
 * helper to resolve each link's URI so that external targets can be told apart, or puts every link
 * in one bucket titled NO_GROUP_TITLE. Each bucket is then sorted by a chain of comparators picked
 * from the Sorting value. Project buckets are ordered by title, with the external-URL bucket last.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.core.util.Pair;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.Grouping;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.OutgoingLink;
import com.ibm.rdm.linking.ui.LinksSidebarComposite.Sorting;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class OutgoingLinksGrouperSorter {

	public static final String EXTERNAL_LINK_GROUP_TITLE = Messages.FilterLinkCategory_ExternalURLs;
	public static final String UNKNOWN_PROJECT = "Unknown"; //$NON-NLS-1$
	public static final String NO_GROUP_TITLE = "NO GROUPING"; //$NON-NLS-1$

	/**
	 * Used only to resolve a link's URI when deciding whether its target is external.
	 */
	private AbstractLinksOutgoingHelper helper;

	public OutgoingLinksGrouperSorter(AbstractLinksOutgoingHelper outgoingHelper) {
		this.helper = outgoingHelper;
	}

	public List<Pair<String, List<OutgoingLink>>> groupAndSortOutgoingLinks(Grouping grouping, Sorting sorting, List<OutgoingLink> links) {
		List<Pair<String, List<OutgoingLink>>> groups = null;
		if (grouping == Grouping.GROUP_BY_PROJECT) {
			groups = groupByProject(links);
		} else {
			groups = new ArrayList<Pair<String, List<OutgoingLink>>>();
			groups.add(new Pair<String, List<OutgoingLink>>(NO_GROUP_TITLE, links));
		}
		// Sorting runs per bucket, so links are never reordered across buckets.
		for (Pair<String, List<OutgoingLink>> group : groups) {
			sortLinks(group.right, sorting);
		}
		return groups;
	}

	private List<Pair<String, List<OutgoingLink>>> groupByProject(List<OutgoingLink> links) {
		// group the links by the location of their targets
		List<Pair<String, List<OutgoingLink>>> groups = new ArrayList<Pair<String, List<OutgoingLink>>>();
		for (OutgoingLink link : links) {
			// The bucket title is chosen in this order: placeholder links go to NO_GROUP_TITLE,
			// links whose resolved URI is external go to the external-URL title, and the rest go
			// to the target's location; a null location falls back to UNKNOWN_PROJECT.
			String name = null;
			if (LinkUtil.isPlaceholderLink(link.target.getLink())) {
				name = NO_GROUP_TITLE;
			} else if (DocumentUtil.isExternalURI(helper.getResolvedURI(link.target.getLink()))) {
				name = EXTERNAL_LINK_GROUP_TITLE;
			} else {
				name = link.target.getLocation();
			}
			if (name == null) {
				name = UNKNOWN_PROJECT;
			}
			// The lookup by title is linear, so buckets are created in first-seen order and each
			// title appears once.
			Pair<String, List<OutgoingLink>> group = getGroup(groups, name);
			if (group == null) {
				group = new Pair<String, List<OutgoingLink>>(name, new ArrayList<OutgoingLink>());
				groups.add(group);
			}
			group.right.add(link);
		}

		// sort groups, external links last
		Comparator<Pair<String, List<OutgoingLink>>> comparator = new Comparator<Pair<String, List<OutgoingLink>>>() {
			// Other titles use case-sensitive String.compareTo, so NO_GROUP_TITLE and
			// UNKNOWN_PROJECT sort among project names; for example "b", the external title and
			// "A" end up as "A", "b", external.
			public int compare(Pair<String, List<OutgoingLink>> group1, Pair<String, List<OutgoingLink>> group2) {
				if (group1.left.equals(EXTERNAL_LINK_GROUP_TITLE) && group2.left.equals(EXTERNAL_LINK_GROUP_TITLE)) {
					return 0;
				}
				if (group1.left.equals(EXTERNAL_LINK_GROUP_TITLE)) {
					return 1;
				}
				if (group2.left.equals(EXTERNAL_LINK_GROUP_TITLE)) {
					return -1;
				}
				return group1.left.compareTo(group2.left);
			}
		};
		Collections.sort(groups, comparator);

		return groups;
	}

	private Pair<String, List<OutgoingLink>> getGroup(List<Pair<String, List<OutgoingLink>>> groups, String group) {
		for (Pair<String, List<OutgoingLink>> g : groups) {
			if (g.left.equals(group)) {
				return g;
			}
		}
		return null;
	}

	private void sortLinks(List<OutgoingLink> links, Sorting sorting) {
		// Comparators arrive primary first and are applied in reverse. Collections.sort is stable,
		// so the last pass decides the order and earlier passes break its ties. For
		// SORT_BY_DATE_LAST_MODIFIED, [date, name] runs as name then date, so links with equal
		// dates stay in name order.
		List<Comparator<OutgoingLink>> comparators = getComparators(sorting);
		Collections.reverse(comparators);
		for (Comparator<OutgoingLink> c : comparators) {
			Collections.sort(links, c);
		}
	}

	private List<Comparator<OutgoingLink>> getComparators(Sorting sorting) {
		List<Comparator<OutgoingLink>> comparators = new ArrayList<Comparator<OutgoingLink>>();
		Comparator<OutgoingLink> artifactNameComparator = new Comparator<OutgoingLink>() {
			public int compare(OutgoingLink link1, OutgoingLink link2) {
				// Names are compared after lowercasing, so "alpha" precedes "Beta".
				return link1.target.getName().toLowerCase().compareTo(link2.target.getName().toLowerCase());
			}
		};
		Comparator<OutgoingLink> dateLastModifiedComparator = new Comparator<OutgoingLink>() {
			public int compare(OutgoingLink link1, OutgoingLink link2) {
				Date d1 = link1.target.getLastModified();
				Date d2 = link2.target.getLastModified();
				// Links without a modification date sort after dated ones.
				if (d1 == null && d2 == null) {
					return 0;
				} else if (d1 == null) {
					return 1;
				} else if (d2 == null) {
					return -1;
				}
				// The sign is inverted, so a target modified later sorts before one modified
				// earlier.
				int compare = link1.target.getLastModified().compareTo(link2.target.getLastModified());
				if (compare == -1) {
					return 1;
				} else if (compare == 1) {
					return -1;
				}
				return 0;
			}

		};

		// If sorting matches none of these values, the list stays empty and the links keep their
		// current order.
		if (sorting.equals(Sorting.SORT_BY_DATE_LAST_MODIFIED)) {
			comparators.add(dateLastModifiedComparator);
			comparators.add(artifactNameComparator);
		} else if (sorting.equals(Sorting.SORT_BY_ARTIFACT_NAME)) {
			comparators.add(artifactNameComparator);
			comparators.add(dateLastModifiedComparator);
		} else if (sorting.equals(Sorting.SORT_BY_ARTIFACT_TYPE)) {
			comparators.add(new Comparator<OutgoingLink>() {
				public int compare(OutgoingLink link1, OutgoingLink link2) {
					return link1.getTargetMimeCompareValue().compareTo(link2.getTargetMimeCompareValue());
				}
			});
			comparators.add(artifactNameComparator);
		}
		return comparators;
	}

}
