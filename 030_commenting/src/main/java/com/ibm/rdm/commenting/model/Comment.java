package com.ibm.rdm.commenting.model;

import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.repository.client.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Class representing an individual comment.      
 */
public class Comment implements ICommentElement{
	
	private ArrayList<Comment> replies = new ArrayList<Comment>();
	
	private List<User> toUser = new ArrayList<User>();
	public User fromUser;
	public String text = "";
	public Priority priority = Priority.MEDIUM;
	

	public String parentComment = "";
	public String rootComment = "";
	public Date lastModifiedDate = new Date(); 
	public Date createdDate = new Date(); 
	public int number = 0;
	public String commentURL = "";
	public String title = "";
	public boolean isResolved = false;
	public boolean isDeleted = false;
	public boolean isFiltered = false;
	public String reviewId = "";

	///the parent item of this comment, could be CommentElementGroup if this is the root comment
	public ICommentElement parent;
	
	/**
	 * Enum's used to categorize a comment into a range defining how recent it was
	 *
	 */
	public enum HowRecent {
		TODAY { public String toString() {return Messages.Comment_Today;} },
		YESTERDAY { public String toString() {return Messages.Comment_Yesterday;} },
		PAST_WEEK { public String toString() {return Messages.Comment_PastWeek;} },
		PAST_MONTH { public String toString() {return Messages.Comment_PastMonth;} },
		EARLIER { public String toString() {return Messages.Comment_Earlier;} }
	}
	
	/**
	 * Enum's used to categorize a comment according to how much priority it has
	 *
	 */
	public enum Priority {
		LOW { public String toString() {return Messages.Comment_Low;} },
		MEDIUM { public String toString() {return Messages.Comment_Medium;} },
		HIGH { public String toString() {return Messages.Comment_High;} }
	}
	
	/**
	 * Gets how recent this comment is.
	 * Note that This compares relative dates meaning that we will consider last modified the same day as today, 
	 * while last modified from yesterday, past week from some number of days from today, etc
	 * @return How recent this comment is. 
	 */
	public HowRecent getHowRecent() {
		return getHowRecent(lastModifiedDate);
	}

	/**
	 * Both dates are truncated to midnight of their day, so the difference counts calendar days
	 * and ignores the time of day.
	 */
	protected HowRecent getHowRecent(Date lastModifiedDate) {
		//populate the calendar with the time of the current day (no need to examine minutes,etc), and set the hours to zero     
		 Calendar calToday = Calendar.getInstance();        
		 Date today = midnightOf(calToday);
		 
		 //populate the calendar with the last modified date and set the hours to zero 
		 Calendar calLastModified = Calendar.getInstance();
		 calLastModified.setTime(lastModifiedDate);
		 Date laterDate = midnightOf(calLastModified);
		 
		 //Get the number of days difference between the last modified date and current date 
		 long diff = today.getTime() - laterDate.getTime();       
		 // Rounded to the nearest whole day, so a daylight-saving change in between does not
		 // alter the count. A date in the future gives a negative count, which falls under TODAY.
		 long diffInDays = Math.round(diff/(1000.0 * 60 * 60 * 24));      
		 
		 // The bounds are TODAY <1, YESTERDAY <2, PAST_WEEK <7, PAST_MONTH <30, and EARLIER for
		 // everything else.
		 if(diffInDays < 1) {	          
			 return HowRecent.TODAY;        
		 }else { 
			 if(diffInDays < 2){	          
				 return HowRecent.YESTERDAY;		         
			 }else {	       
				 if(diffInDays < 7) {		          
					 return HowRecent.PAST_WEEK;		        
				 }else {			       
					 if(diffInDays < 30) {			          
						 return HowRecent.PAST_MONTH;			         
					 }else {			          
						 return HowRecent.EARLIER;			        
					 }			      
				 }			     
			 }		   
		 }	  
	}

	/**
	 * Sets the calendar to midnight of its day. HOUR together with AM_PM=AM is used in place of
	 * HOUR_OF_DAY; milliseconds are cleared as well, so the result falls exactly on midnight.
	 */
	private static Date midnightOf(Calendar calendar) {
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);
		return calendar.getTime();
	}
	/**
	 * Gets how recent the latest activity for this comment, which could be the root last modified date or a reply, whichever was most recent. 
	 * Note that This compares relative dates meaning that we will consider last modified the same day as today, 
	 * while last modified from yesterday, past week from some number of days from today, etc
	 * @return How recent this comment is. 
	 */
	public HowRecent getHowRecentLastActivity() {
		return getHowRecent(getLatestActivityDate());
	}
	

	/**
	 * Determines the date of the most recent activity of this comment based on the most recent of the root 
	 * comments last modified date and any of its threaded replies
	 * @return The date of the most recent activity.
	 */
	public Date getLatestActivityDate() {
		//we have no replies so just return the comments last modified date
		if(replies.isEmpty()) return lastModifiedDate;
		
		Date latestDate = lastModifiedDate;
		
		// Walks every nested reply, not just the direct ones.
		for(Comment reply : getAllReplies()) {
			boolean update = false;
			// Date.compareTo returns exactly -1, 0 or 1, so these cases cover every result.
			switch(reply.lastModifiedDate.compareTo(latestDate)) {
			case -1:
				//this is before the current date so we don't care
				continue;
			case 0:
				//these are at the same time
				update = reply.lastModifiedDate.getTime() > latestDate.getTime();
				if(update) latestDate = reply.lastModifiedDate;
				break;
			case 1:
				//this is after the current date so lets update
				latestDate = reply.lastModifiedDate;
			}
		}
			
		return latestDate;
	}
	

	
	/**
	 * Determine if this is a reply to another comment
	 * @return true if this is areply, else false
	 */
	public boolean isReply() {
		// A root comment's parent is its CommentElementGroup; any other parent makes this comment
		// a reply.
		return parent instanceof Comment;
	}
	
	/**
	 * Get this comments {@link CommentElementGroup}.
	 * @return The {@link CommentElementGroup} that represents the item this comment is anchored to.
	 */
	public CommentElementGroup getGroup() {
		if(parent instanceof CommentElementGroup) {
			return (CommentElementGroup)parent;
		}else {
			// Recurses up the reply chain. A null parent, or a parent of another type, throws.
			return ((Comment)parent).getGroup();
		}
	}
	
	/**
	 * Gets the root comment of this comment; note that this might be the comment itself if we're a root.
	 * @return The root comment.
	 */
	public Comment getRootComment() {
		if(parent instanceof CommentElementGroup) {
			return this;
		}
		
		return ((Comment)parent).getRootComment();
	}
	
	public String getCommentURL()	{
		return commentURL;
	}
	
	/**
	 * Gets all replies to this comment, which if this comment is a root comment could represents
	 * all comments threaded from this root comment. 
	 * @return  All of this comments replies.
	 */
	public List<Comment> getAllReplies() {
		// Returns a new list in depth-first order: each reply comes before its own replies.
		ArrayList<Comment> result = new ArrayList<Comment>(); 
		for(Comment reply : replies ) {
			result.add(reply);
			result.addAll(reply.getAllReplies());
		}
		return result;
	}
	
	/**
	 * Determines if all replies are filtered. Note that a leaf comment (i.e. one with no replies)
	 * returns true by definition.
	 * @return True if all replies are filtered, else false.
	 */
	public  boolean areAllRepliesFiltered() {
		// Only replies that are not filtered are returned, so this loop never finds a filtered
		// one. The method therefore returns true exactly when no reply anywhere is unfiltered.
		for(Comment comment : getAllFilteredReplies()) {
			if(!comment.isFiltered) {
				return false;
			}
		}
		
		return true; 
	}
	
	/**
	 * Gets the replies that are not filtered. If all are filtered then an empty list is returned.
	 * @return Filtered replies or an empty list.
	 */
	public  List<Comment> getAllFilteredReplies() {
		List<Comment> result = new ArrayList<Comment>();
		
		for(Comment comment : getReplies()) {
			if(!comment.isFiltered) {
				result.add(comment);
			}
			// Recurses even into filtered replies, so an unfiltered reply under a filtered one is
			// still returned.
			List<Comment> notFiltered = comment.getAllFilteredReplies();
			result.addAll(notFiltered);
		}
		
		return result; 
	}
	
	/**
	 * Gets the direct replies for this comment.
	 * @return The direct replies for this comment.
	 */
	public List<Comment> getReplies() {
		return replies;
	}
	
	/**
	 * Sorts all replies by last modified date (default).
	 */
	protected void sortReplies() {
		if(replies.isEmpty()) {
			return;
		}
		
		Comparator<Comment> defaultSort = new Comparator<Comment>() {
			public int compare(Comment arg0, Comment arg1) {
				return arg0.lastModifiedDate.compareTo(arg1.lastModifiedDate);
			}}; 
			
			// Replies are sorted oldest first, then each reply's own replies are sorted the same
			// way.
			Collections.sort(replies, defaultSort);
			
			for(Comment comment : replies) {
				comment.sortReplies();	
			}
	}
	
	/**
	 * Sets if this comment is filtered, this is used to filter the comments that 
	 * are displayed in the comments view. 
	 * Note: A comment is considered filtered if ANY of the filters which are set do not match the comment attributes
	 * @param priority The priority filter value
	 * @param howRecent The how recent filter
	 * @param filterResolved Whether resolved comments are filtered
	 * @param fromUserId The fromUserId filter
	 * @param toUserId The toUserId filter
	 * @param filterDeleted Whether deleted comments are filtered
	 */
	public void setFiltered(Priority priority, HowRecent howRecent, boolean filterResolved, String fromUserId, String toUserId ,boolean filterDeleted) {
		// A null filter argument means no restriction. The first filter that fails marks the
		// comment and stops checking.
		if(priority != null && this.priority != priority) {
			isFiltered = true;
			return;
		}
		if(howRecent != null && getHowRecent() != howRecent) {
			isFiltered = true;
			return;
		}
		if(filterResolved && isResolved) {
			isFiltered = true;
			return;
		}
		if(filterDeleted && isDeleted) {
			isFiltered = true;
			return;
		}
		// A toUserId filter matches when any addressee has that id, not only the first.
		if(toUserId != null) {
			if(toUser == null) {
				isFiltered = true;
				return;
			}
			if(!containsUserWithId(toUser, toUserId)) {
				isFiltered = true;
				return;
			}
		}
		// A non-null fromUserId needs fromUser to be set, or this throws NullPointerException.
		if(fromUserId != null && !fromUser.getUserId().equals(fromUserId)) {
			isFiltered = true;
			return;
		}
				
		// Clears the flag left by earlier filtering, since the flag is reused across calls.
		this.isFiltered = false;
	}

	/**
	 * Searches the users linearly instead of using a hash.
	 * @param usersInReview Users to search.
	 * @param fromUserId A users id to search for.
	 * @return If a user in {@code usersInReview} has {@code fromUserId}.
	 */
	private boolean containsUserWithId(List<User> usersInReview, String fromUserId) {
		for(User user : usersInReview) {
			if(user.getUserId().equals(fromUserId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds a reply to this comment
	 * @param reply The reply to add
	 */
	protected void addReply(Comment reply) {
		replies.add(reply);
	}
	
	/**
	* Sets the priority of the comment from its string representation
	* @param priority The string tag of the comment priority
	*/
	public void setPriority(String priority) {
		// Compares against the localized display names. A string that matches none leaves the
		// priority unchanged.
		if(Priority.LOW.toString().equals(priority)) {
			setPriority(Priority.LOW);
		} 
		else if(Priority.HIGH.toString().equals(priority)) {
			setPriority(Priority.HIGH);
		}
		else if(Priority.MEDIUM.toString().equals(priority)) {
			setPriority(Priority.MEDIUM);
		}
	}
	
	/**
	 * Sets the priority of the comment to the provided priority
	 * @param priority The priority value e.g. HIGH
	 */
	private void setPriority(Priority priority)	{
		this.priority = priority;
	}
	
	/**
	 * Returns the first {@link User} who this comment was assigned to, or null if there is none.
	 * If you need to deal with more than one to user see {@link #getToUsers()}
	 * @return User who the comment is assigned to.
	 */
	public User getToUser()
	{
		// getToUsers replaces a null list first, so this never sees null.
		return getToUsers().isEmpty() ? null : getToUsers().get(0);
	}
	
	/**
	 * Return a list of {@code User}'s who this comment was addressed to or an empty list.
	 * @return {@code User}'s who this comment was assigned to, or an empty list.
	 */
	public List<User> getToUsers() {
		if(toUser == null) {
			toUser = new ArrayList<User>();
		}
		return toUser;
	}

	@Override
	public String toString() {
		return title;
	}

}
