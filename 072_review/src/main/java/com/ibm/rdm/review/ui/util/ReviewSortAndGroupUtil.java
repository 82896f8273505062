/*
 * Defines the review sort and group options for the sidebar menu, plus a filter that picks which
 * reviews to show. The fixed options are static ReviewGrouperAndSorter instances. The role options
 * depend on the current user, so factories build them around a repository whose user id is read at
 * each comparison or grouping. The role grouper orders the children with the role sorter it was
 * given, then splits them by participant type, adding owner and not-participating groups when
 * needed.
 */
package com.ibm.rdm.review.ui.util;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.Icons;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.ui.explorer.sidebar.result.ChildrenResults;
import com.ibm.rdm.ui.utils.GroupAndSortMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReviewSortAndGroupUtil {
	
	/**
	 * Compares names case-insensitively. Overriding compare bypasses the comparator map, which has
	 * no NAME entry. The false flag makes matches always return false.
	 */
	public static final ReviewGrouperAndSorter NAME_SORTER = new ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_SortByReviewName, 
			ReviewProperties.NAME, Icons.SORT_BY_REVIEW, false) {
        @Override
        public int compare(ClientSideReview rev1, ClientSideReview rev2) {
            return rev1.getReviewInfo().getName().compareToIgnoreCase(rev2.getReviewInfo().getName());
        }
	};


	/**
	 * A null property means that grouping through this option clears the results' groups.
	 */
	public static final ReviewGrouperAndSorter NULL_GROUPER = 
		new ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_GroupByNone, 
				null, null);

	

	/**
	 * Orders role groups by where their participant type sits in ORDERED_ROLE_LIST. Groups whose
	 * display text maps to no type go after all others. Approver against OptionalReviewer gives 0
	 * - 2 = -2, so Approver comes first.
	 */
	private static class RoleGroupComparator implements Comparator<Group> {
		@Override
		public int compare(Group g1, Group g2) {
			ParticipantType t1 = ParticipantType.findTypeByDisplayText(g1.getDisplayValue());
			ParticipantType t2 = ParticipantType.findTypeByDisplayText(g2.getDisplayValue());
			if(t1 == null && t2 == null){
				return 0;
			}else if(t2 == null){
				return -1;
			} else if(t1 == null){
				return 1;
			}
			else return (ORDERED_ROLE_LIST.indexOf(t1) - ORDERED_ROLE_LIST.indexOf(t2));
		}
	}

	public static final List<ParticipantType> ORDERED_ROLE_LIST = Arrays.asList(
			ParticipantType.Approver,
			ParticipantType.Reviewer,
			ParticipantType.OptionalReviewer);

	public static final ReviewGrouperAndSorter STATE_GROUPER = 
		new ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_GroupByState, 
				ReviewProperties.STATUS, Icons.GROUP_BY_STATE, true) {
        @Override
        public int compare(ClientSideReview rev1, ClientSideReview rev2) {
        	int result = super.compare(rev1, rev2);
        	if(result == 0){
        		return (rev1.getStatus().compareTo(rev2.getStatus()));
        	}else
            	return result;
        }		

	};
	
	public static final ReviewGrouperAndSorter STATE_SORTER = 
		new ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_SortByState, 
				ReviewProperties.STATUS, Icons.SORT_BY_STATE, true) {
        @Override
        public int compare(ClientSideReview rev1, ClientSideReview rev2) {
        	int result = super.compare(rev1, rev2);
        	if(result == 0){
        		return (rev1.getStatus().compareTo(rev2.getStatus()));
        	}else
            	return result;
        }		

	};

	
	public enum ShowType {
		showActiveReviews,
		showAllReviews,
		showMyReviews
	}

	/**
	 * Builds a new list and leaves the input as it is. Active mode drops Draft and Finalized
	 * reviews. My-reviews mode keeps a review when the user is a participant or its creator. A
	 * null showType keeps nothing. The repository is read only in my-reviews mode.
	 */
	public static List<ClientSideReview> filter(List<ClientSideReview> reviews, ShowType showType, Repository repository) {
		List<ClientSideReview> result = new ArrayList<ClientSideReview>();
		for(ClientSideReview review: reviews){
			if(ShowType.showActiveReviews== showType){
				ClientSideReviewStatus state = review.getStatus();
				if(ClientSideReviewStatus.Draft!=state && ClientSideReviewStatus.Finalized!=state){
					result.add(review);
				}
				continue;
			}
			if(ShowType.showMyReviews== showType){
				String userId = repository.getUserName();
				if(ReviewUtil.getParticipantType(userId, review)!=null  || ReviewUtil.isUserCreator(userId, review)){
					result.add(review);
				}
				continue;
			}
			if(ShowType.showAllReviews== showType){
				result.add(review);
			}
		}
		return result;
	}

	public static ReviewGrouperAndSorter newRoleGrouper(final com.ibm.rdm.repository.client.Repository repo, final GroupAndSortMenu.Sorter roleSorter) {
		return new  ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_GroupByRole, 
				ReviewProperties.PARTIPCANTS, Icons.GROUP_BY_ROLE){
			@Override
			public List<Group> group(ChildrenResults results, GroupAndSortMenu.Sorter<ClientSideReview> sorter) {
		    	String userId = repo.getUserId();
		    	List<Group> groupList = new ArrayList<Group>();
				ParticipantType last = null;
				Group group = null;
				//need to sort by role desc role because it is default sorted by name
				roleSorter.sort(results.getChildren());
				
				// The owner and not-participating groups are created up front and added only if
				// they end up with entries.
				Group ownerGroup = new Group(Messages.ReviewEntrySidebarContentComposite_OwnerGroupText, 
						Messages.ReviewEntrySidebarContentComposite_OwnerGroupText, 
						ReviewComparator.ROLE_COMPARATOR);
				Group notParticipatingGroup = new Group(Messages.ReviewEntrySidebarContentComposite_NotParticipatingGroupText, 
															Messages.ReviewEntrySidebarContentComposite_NotParticipatingGroupText, 
															ReviewComparator.ROLE_COMPARATOR);
				// Relies on roleSorter keeping reviews of the same participant type adjacent. A
				// change of type sorts the group just finished, then opens a new one. A review
				// with no type goes to the owner group if the user created it, and to the
				// not-participating group otherwise. Such a review also resets last to null.
				for(Object rev : results.getChildren()){
					ClientSideReview review = (ClientSideReview)rev;
					ParticipantType current = ReviewUtil.getParticipantType(userId, review);
					if(current != null && !current.equals(last)){
						if(group != null && sorter != null){
							group.sort(sorter);
						}
						
						group = new Group(current, current.getDisplayText(), new RoleGroupComparator());
						groupList.add(group);
					} 
					else if(current == null && ReviewUtil.isUserCreator(userId, review)){
						group = ownerGroup;
					} else if(current == null ){
					  //user neither participates in nor created the review
					  group = notParticipatingGroup; 
					}
					group.addEntry(review);
					last = current;
				}	
				//ensure last one in group is sorted if needed
				if(group != null) {
					// Groups are ordered by the comparator of the last group filled, which for a
					// role group is RoleGroupComparator. That last group is sorted here, because
					// the loop sorts a group only when leaving it.
					Collections.sort(groupList, group.getComparator());				
				if(sorter != null){
					group.sort(sorter);
				}
			}
			
				// Owner reviews go first and not-participating reviews go last.
				if(!ownerGroup.getEntries().isEmpty()){
					groupList.add(0, ownerGroup);
				}
				
				if(!notParticipatingGroup.getEntries().isEmpty()){
					groupList.add(notParticipatingGroup);
				}
				
				
				//make sure groups are placed
				results.setGroups(groupList);
				return groupList;
			}
			
			@Override
			public boolean matches(GroupAndSortMenu.Sorter s) {
				// Matches only the exact sorter instance this grouper was built with.
				if (roleSorter == s) {
					return true;
				}
				return false;
			}

			
		};
	}

	public static ReviewGrouperAndSorter newRoleSorter(final com.ibm.rdm.repository.client.Repository repo) {
	    return new ReviewGrouperAndSorter(Messages.ReviewEntrySidebarContentComposite_SortByRole,
				ReviewProperties.PARTIPCANTS, Icons.SORT_BY_ROLE){
			@Override
		    public int compare(ClientSideReview rev1, ClientSideReview rev2) {
		    	String userId = repo.getUserId();
		    	//does not matter that user is not associated
		        ParticipantType t1 = ReviewUtil.getParticipantType(userId, rev1);
		        ParticipantType t2 = ReviewUtil.getParticipantType(userId, rev2);
		        
		        boolean userIsCreator1 = ReviewUtil.isUserCreator(userId,rev1);
		        boolean userIsCreator2 = ReviewUtil.isUserCreator(userId,rev2);
		        

		        // Reviews where the user has no role come before those where the user has one.
		        // Among them, reviews the user did not create come before ones the user created.
		        // Roles follow ORDERED_ROLE_LIST, so Reviewer against Approver gives 1 - 0 = 1 and
		        // Approver sorts first.
		        if(t1 == null && t2 == null){
		        	
			        if(userIsCreator1 == userIsCreator2){
			        	return 0;
			        } else if(userIsCreator1){
			        	return 1;
			        } else 
			        	return -1;
		        } else if(t2 == null){
		        	return 1;
		        } else if(t1 == null){
		        	return -1;
		        } else {
		        	return (ORDERED_ROLE_LIST.indexOf(t1) - ORDERED_ROLE_LIST.indexOf(t2));
		        }

		    }
		};
	}

}
