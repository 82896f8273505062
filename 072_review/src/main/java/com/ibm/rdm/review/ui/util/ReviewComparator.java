/*
 * Groups a result list of reviews by a text value taken from each review. Each subclass supplies
 * both the review ordering and that grouping text. group() walks children that are already sorted,
 * opens a group whenever the text changes, orders the groups by display value and stores them back
 * on the results. Callers must sort the children with the same comparator first, or equal values
 * end up split across separate groups.
 */
package com.ibm.rdm.review.ui.util;

import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.ui.explorer.sidebar.result.ChildrenResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ReviewComparator implements Comparator<ClientSideReview> {
	
	private Object property = null;
	
	
	/**
	 * Orders reviews by status and labels each group with the status display text.
	 */
	public static  ReviewComparator STATE_COMPARATOR =  
		new ReviewComparator(ReviewProperties.STATUS) {
		@Override
		public int compare(ClientSideReview e1, ClientSideReview e2) {
			return (e1.getStatus().compareTo(e2.getStatus()));
			}

		@Override
		public String getGroupingValue(ClientSideReview rev) {
			return rev.getStatus().getDisplayText();
		}
	};
	public static  ReviewComparator ROLE_COMPARATOR =  
		new ReviewComparator(ReviewProperties.PARTIPCANTS) {
		@Override
		public int compare(ClientSideReview e1, ClientSideReview e2) {
			return (e1.getStatus().compareTo(e2.getStatus()));
			}

		@Override
		public String getGroupingValue(ClientSideReview rev) {
			return rev.getStatus().getDisplayText();
		}
	};
	
	public ReviewComparator(Object property){
		this.property = property;
	}
	
	abstract String getGroupingValue(ClientSideReview rev);
	
	/**
	 * Groups are ordered by a plain, case-sensitive String comparison of their display values.
	 */
	Comparator getGroupingComparator(){
		return new Comparator<Group>() {
			@Override
			public int compare(Group g1, Group g2) {				
				return (g1.getDisplayValue().compareTo(g2.getDisplayValue()));
			}
		};
	}
	
	boolean needSortingWithinGroups(){
		return false;
	}
	
	public void group(ChildrenResults results){
		List<Group<ClientSideReview>> groupList = new ArrayList<Group<ClientSideReview>>();
		String last = null;
		Group group = null;
		List<ClientSideReview> reviews = results.getChildren();
		for(ClientSideReview entry : reviews){
			String current = getGroupingValue(entry);
			// A non-null value that differs from the previous entry's value opens a new group. An
			// equal value, or a null one once a group exists, joins the current group. For
			// statuses A, A, B this gives two groups, holding two entries and one.
			if(current != null && !current.equals(last)){
				group = new Group(current, current, this);	 
				groupList.add(group);		
			} 
			else if(group == null){
				group = new Group(null, "None", null); 
			}
			group.addEntry(entry);
			last = current;
		}	
		if(group != null) {
			Collections.sort(groupList, getGroupingComparator());
		}
		//make sure groups are placed
		results.setGroups(groupList);
	}
	
}
