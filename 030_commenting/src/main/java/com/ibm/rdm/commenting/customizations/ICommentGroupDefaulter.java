package com.ibm.rdm.commenting.customizations;

import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentsList;

/**
 * Supplies the initial grouping of the comments list and which groups start expanded.
 */
public interface ICommentGroupDefaulter {

	CommentsList.GroupBy getInitialGroupBy();

	/**
	 * Should this comment group be expanded by default?
	 */
	boolean expandGroupInitially(CommentGroup commentGroup);

}
