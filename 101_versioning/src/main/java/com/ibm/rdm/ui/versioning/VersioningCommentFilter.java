/*
 * Hides each comment whose last-modified date is not before the next revision's date, including
 * one edited exactly at that date; when no next revision date is known, every comment is shown.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.commenting.customizations.ICommentFilter;
import com.ibm.rdm.commenting.model.Comment;

import java.util.Date;

public class VersioningCommentFilter implements ICommentFilter {

	private VersionInfoFetcher infoFetcher;
	
	public VersioningCommentFilter(VersionInfoFetcher infoFetcher){
		this.infoFetcher = infoFetcher;
	}

	public boolean showComment(Comment comment) {		
		Date nextRevisionDate = infoFetcher.getNextRevisionDate();
		
		if (nextRevisionDate != null && !nextRevisionDate.after(comment.lastModifiedDate)){
			return false;
		}
		
		return true;
	}
}
