package com.ibm.rdm.commenting.customizations;

import com.ibm.rdm.commenting.model.Comment;

import java.util.List;

/**
 * This class will aggregate multiple decorators into one, applying each
 * decorator in turn to the result of the previous one.
 */
public class CompoundCommentDecorator implements ICommentDecorator{
	
	private List<ICommentDecorator> commentDecorators;
	
	public CompoundCommentDecorator(List<ICommentDecorator> commentDecorators){
		this.commentDecorators = commentDecorators;
	}
	
	public Comment decorateComment(Comment comment) {
		// Order matters: each decorator receives the comment returned by the previous one, and an
		// empty list returns the input unchanged.
		for(ICommentDecorator filter: commentDecorators){
			comment = filter.decorateComment(comment);
		}
		return comment;
	}

}
