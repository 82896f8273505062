package com.ibm.rdm.commenting.model;

import com.ibm.rdm.commenting.ui.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Root category for grouping your comments
 *
 */
public abstract class CommentGroup implements Comparable {
	
	public ArrayList<Comment> comments = new ArrayList<Comment>();
	private String groupName = "";
	public Object groupId = null;
	protected CommentsList.GroupBy groupBy;
	protected CommentsList.SortBy sortBy;
	private boolean expandInitial;
	public class CommentHeader {
		protected CommentHeader() {}
		
		public String getDisplayName() {
			// Example output: the group name, 3 showing, 5 in total, formatted through the
			// localized pattern.
			int ofSize = getAllCommentsAndReplies().size();
			int showingSize = getAllFilteredCommentsAndReplies().size();
			String display = Messages.CommentGroup_GroupNofN;
			display = MessageFormat.format(display, getGroupName(), showingSize, ofSize);
			return display;
		}
		
		public ImageDescriptor getIcon() {
			return CommentGroup.this.getIcon();
		}
	}
	public CommentHeader header = new CommentHeader();
	private ImageDescriptor icon;

	/**
	 * Construct a {@link CommentGroup}.
	 * @param groupBy The group by method.
	 * @param groupId The id of the group.
	 * @param groupName The name of the group.
	 */
	public CommentGroup(CommentsList.GroupBy groupBy, Object groupId, String groupName) {	
		this.groupId = groupId;
		this.groupName = groupName;
		
		this.groupBy = groupBy;
		// Only DATE and AUTHOR set a default. Other kinds leave sortBy null until setSortBy is
		// called, and sort() throws while it is null.
		switch (groupBy) {
		case DATE: 	this.sortBy = CommentsList.SortBy.AUTHOR; 		break;
		case AUTHOR: this.sortBy = CommentsList.SortBy.DATE; 		break;
		}
	}
	
	public String getGroupName() {
		if(groupName == null) {
			return "";
		}
		return groupName;
	}

	public CommentsList.GroupBy getGroupBy() {
		return groupBy;
	}

	/**
	 * Sets the sort method for the comment group.
	 * @param newSortBy The new sort method.
	 */
	protected void setSortBy(CommentsList.SortBy newSortBy) {
		if(sortBy == newSortBy) {
			return;
		}
		
		this.sortBy = newSortBy;
	}

	/**
	 * Returns the total number of comments in the group
	 * @return number of comments in the group
	 */
	public int getNumberOfComments() {
		return getAllCommentsAndReplies().size();
	}

	public int getNumberOfShowingComments() {
		return getAllFilteredCommentsAndReplies().size();
	}
	
	List<Comment> getAllCommentsAndReplies() {
		ArrayList<Comment> result = new ArrayList<Comment>();
		for(Comment c: comments) {
			result.add(c);
			result.addAll(c.getAllReplies());
		}
		return result;
	}
	
	/**
	 * Return all visible/filtered comments. Contains both roots and replies.
	 * @return The visible comments and replies.
	 */
	 public List<Comment> getAllFilteredCommentsAndReplies() {
		ArrayList<Comment> result = new ArrayList<Comment>();
		for(Comment c : getFilteredComments()) {
			result.add(c);
			result.addAll(c.getAllFilteredReplies());
		}
		return result;
	}
	
	/**
	 * Returns the rootComment comments in the group
	 * @return roots that have replies hidden
	 */
	public List<Comment> getComments() {
		// Returns a shallow copy, so changes to the returned list do not affect the group.
		ArrayList<Comment> result = new ArrayList<Comment>();
		for(Comment comment : comments) {
			result.add(comment);
		}
		
		return result; 
	}
	
	/**
	 * Returns the filtered rootComment comments in the group.
	 * This determines whether a root needs to be omitted. 
	 * @return filtered comments that  have replies hidden
	 */
	 public List<Comment> getFilteredComments() {
		List<Comment> result = new ArrayList<Comment>();
		
		for(Comment comment : comments) {
			if(!comment.isFiltered) {
				result.add(comment);
			} else {
				// A filtered root stays visible when any reply below it is still shown, so the
				// thread keeps its context.
				if(!comment.areAllRepliesFiltered()) {
					result.add(comment);
				}
			}
		}
		
		return result; 
	}

	/**
	 * Sorts the comments by the sort method of the group, then sorts their replies.
	 */
	protected  void sort() 
	{
		// The comparator ordering applies only to the roots; replies are always sorted by last
		// modified date.
		switch(sortBy) {
		case DATE: sortComments(CommentsListUtil.INSTANCE.getCommentByDateComparator()); break;
		case AUTHOR: sortComments(CommentsListUtil.INSTANCE.getCommentByAuthorComparator()); break;
		}

		for(Comment comment : comments) {
			comment.sortReplies();
		}

	}
	
	public void sortComments(Comparator<Comment> sorter) {
		Collections.sort(comments, sorter);
	}

	public void addComment(Comment comment) {
		comments.add(comment);
	}
	
	public void removeComment(Comment comment) {
		comments.remove(comment);
	}
	
	public void setExpandInitial(boolean expand) {
		expandInitial = expand;
	}
	
	public boolean isExpandInitial() {
		return expandInitial;
	}

	public int compareTo(Object arg0) {
		// Groups are ordered by display name, which is localized text, so the order can change
		// with the locale.
		return getGroupName().compareTo(((CommentGroup)arg0).getGroupName());
	}

	public ImageDescriptor getIcon() {
		return icon;
	}

	public void setIcon(ImageDescriptor icon) {
		this.icon = icon;
	}
}
