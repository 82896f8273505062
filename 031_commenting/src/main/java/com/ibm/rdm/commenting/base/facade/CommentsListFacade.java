package com.ibm.rdm.commenting.base.facade;

import com.ibm.rdm.commenting.model.IComment;
import com.ibm.rdm.repository.client.IRepository;

import java.util.Comparator;

public interface CommentsListFacade {

	/**
	 * No-op implementation: no groups, every comment fails the filter, no sorting and no
	 * comparator.
	 */
	public static CommentsListFacade DEFAULT = new CommentsListFacade(){


		public Object getCommentGroups(Object group) {
			return null;
		}

		public boolean filter(boolean selectedOnly, IComment comment) {
			return false;
		}

		public void primInitialize(IComment comment, IRepository repository){};

		public void refreshNewComment(Object group, IComment comment){};

		public boolean canSort(Object group){
			return false;
		}

		public Comparator getComparator(Object group){
			return null;
		}

		public void primInitialize() {
		}
	};

	/**
	 * Returns the comment groups for the given group-by option.
	 * @param currentGroupByCommandId
	 * @return Object
	 */
	public Object getCommentGroups(Object currentGroupByCommandId);

	/**
	 * Returns whether the given comment passes the filter.
	 * @param filterWithSelectedOnly
	 * @param comment
	 * @return boolean
	 */
	boolean filter(boolean filterWithSelectedOnly, IComment comment);

	/**
	 * Called so the current grouping can take in a comment that was just created.
	 */
	public void refreshNewComment( Object currentGroupByCommandId, IComment comment);

	/**
	 * Returns whether or not this sort option allows for sorting 
	 * @return boolean
	 */
	public boolean canSort(Object currentGroupByCommandId);

	/**
	 * Returns a Comparator to sort comments or null if we don't want to sort
	 * @param currentGroupByCommandId 
	 * @return Comparator
	 */
	public Comparator getComparator(Object currentGroupByCommandId);

	/**
	 * Allows the extension of this facade to do any custom initialization
	 * @param comment
	 * @param repository
	 */
	void primInitialize(IComment comment, IRepository repository);

	/**
	 * Initialization hook with no comment or repository given; the DEFAULT implementation does
	 * nothing.
	 */
	void primInitialize();

}
