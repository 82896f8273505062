/*
 * Serves as both a sort option and a group option in a group-and-sort menu, keyed by a review
 * property. Ordering and grouping go to the shared ReviewComparator registered for that property.
 * group() first sorts the children with it, so ReviewComparator.group sees equal values side by
 * side. It then sorts each resulting group with the sorter the menu passes in.
 */
package com.ibm.rdm.review.ui.util;

import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.ui.explorer.sidebar.result.ChildrenResults;
import com.ibm.rdm.ui.utils.GroupAndSortMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

public class ReviewGrouperAndSorter extends GroupAndSortMenu.Sorter<ClientSideReview> implements GroupAndSortMenu.Grouper<ChildrenResults, Group, ClientSideReview> {

	private String displayName;
	private Object property;
	/**
	 * When true, this option matches another option whose property is the same object, which pairs
	 * a sort with its group. When false, it matches nothing.
	 */
	private boolean hideMatchingSortWhenGroupActive;
	private Map<Object, ReviewComparator> comparatorMap; 
	private ImageDescriptor icon;

	public ReviewGrouperAndSorter(String displayName, Object property, ImageDescriptor icon) {
		this(displayName, property, icon, true);
	}
	
	public ReviewGrouperAndSorter(String displayName, Object property, ImageDescriptor icon, boolean hideMatchingSortWhenGroupActive) {
		this.displayName = displayName;
		this.icon = icon;
		this.property = property;
		this.hideMatchingSortWhenGroupActive = hideMatchingSortWhenGroupActive;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public ImageDescriptor getIcon() {
		return icon ;
	}

	public Object getProperty() {
		return property;
	}
	
	@Override
	public boolean matches(GroupAndSortMenu.Sorter s) {
		if (s instanceof ReviewGrouperAndSorter) {
			return matches((ReviewGrouperAndSorter)s);
		}
		return false;
	}
	
	public boolean matches(ReviewGrouperAndSorter propertyGrouper) {
		if (hideMatchingSortWhenGroupActive) {
			// The match is decided by property identity, not equals().
			if(propertyGrouper.getProperty() == property){
				return true;
			}
			else
			return false;
		}
		else
			return false;
	}
	
	public int compare(ClientSideReview e1, ClientSideReview e2) {
		return (getComparator(property).compare(e1, e2));
	}
	
	/**
	 * The map is built lazily on first use. A property with no registered comparator, such as
	 * NAME, yields null here, which is why NAME_SORTER overrides compare.
	 */
	private ReviewComparator getComparator(Object property) {
		if (comparatorMap == null) {
			comparatorMap = new HashMap<Object, ReviewComparator>();
			comparatorMap.put(ReviewProperties.STATUS , ReviewComparator.STATE_COMPARATOR);
			comparatorMap.put(ReviewProperties.PARTIPCANTS, ReviewComparator.ROLE_COMPARATOR);
		}
		return comparatorMap.get(property);
	}

	public List<Group> group(ChildrenResults results, GroupAndSortMenu.Sorter<ClientSideReview> sorter) {
		// With no property, grouping is switched off by clearing the groups. The return value is
		// whatever the results report afterwards.
		if (property == null) {
			results.setGroups(null);
		} else {
			ReviewComparator comparator = getComparator(property);
			Collections.sort(results.getChildren(), comparator);
			comparator.group(results);
			//sort within all groups
			List<Group> groups = results.getGroups();
			if(groups != null){
				for(Group group : groups){
					group.sort(sorter);
				}	
			}
		}
		return results.getGroups();
	}



}
