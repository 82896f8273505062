/*
 * Builds the third dashboard column from search, user detail and recent comments sections. It
 * keeps the comments part so refreshComments can reach it.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;

public class ColumnThreeEditPart extends ColumnEditPart {

	private enum Sections { SEARCH, USER_DETAIL, RECENT_COMMENTS }
	
	
	public ColumnThreeEditPart(Repository repo) {
		super(repo, 3);
	}

	protected List getSections() {
		List list = new ArrayList();
		list.add(Sections.SEARCH);
		list.add(Sections.USER_DETAIL);
		list.add(Sections.RECENT_COMMENTS);
		return list;
	}
	/**
	 * Set when the RECENT_COMMENTS child is created; refreshComments depends on it being non-null.
	 */
	private CommentsEditPart comments;

	protected EditPart createChild(Object model) {
		if (model.equals(Sections.SEARCH)) {
			return new SearchEditPart(repo);
		} else if(model.equals(Sections.USER_DETAIL)){
			return new UserInformationEditPart(repo);
		} else if(model.equals(Sections.RECENT_COMMENTS)){
			comments = new CommentsEditPart(repo);
			return comments;
		}
		
		// Contributed section providers fall through to ColumnEditPart.
		return super.createChild(model);
	}
	
	public void refreshComments(){
		comments.refreshComments();
	}
	
}
