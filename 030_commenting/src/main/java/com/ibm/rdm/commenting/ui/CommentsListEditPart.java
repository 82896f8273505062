/*
 * Root edit part of the comments viewer; its figure stacks the children vertically with no spacing
 * on a white background. The children come from the CommentsList model: the filtered comments when
 * grouping is NONE, otherwise the comment groups. refresh also refreshes every child, so a filter
 * change reaches each comment or group part. The two typed accessors return the children only when
 * they match the current grouping mode, and null otherwise.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.draw2d.PatchedToolbarLayout;

import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class CommentsListEditPart extends AbstractGraphicalEditPart
{

	public CommentsListEditPart( CommentsList model )
	{
		setModel(model);
	}

	@Override
	protected void createEditPolicies()
	{
		
	}
	
	/**
	 * super.refresh brings the child list in line with getModelChildren; the loop then refreshes
	 * every child so that parts which already existed also update.
	 */
	public void refresh() {
		super.refresh();
		for (Object object : getChildren()) {
			EditPart comment = (EditPart)object;
			comment.refresh();
		}
	}

	
	@Override
	protected IFigure createFigure()
	{
        Figure commentGroupsFigure = new Figure();
        commentGroupsFigure.setRequestFocusEnabled(false);
        commentGroupsFigure.setFocusTraversable(false);
        PatchedToolbarLayout layout = new PatchedToolbarLayout();
        layout.setVertical(true);
        layout.setSpacing(0);
        commentGroupsFigure.setLayoutManager(layout);
        commentGroupsFigure.setBackgroundColor(ColorConstants.white);
        commentGroupsFigure.setBorder(new MarginBorder(0, 0, 0, 0));
		return commentGroupsFigure;
	}
	
	public CommentsList getModel()
	{
		return (CommentsList)super.getModel();
	}

	@Override
	protected List<?> getModelChildren()
	{
		List<?> children = null;
		// Grouping decides the kind of child: with NONE they are the filtered comments, otherwise
		// the comment groups.
		if(getModel().getGroupBy() == CommentsList.GroupBy.NONE) {
			children = getModel().getFilteredComments();
		} else {
			children = getModel().getCommentGroups();
		}
		return children;
	}
	
	/*
	 * Return the list of comments if not grouped
	 */
	protected List<CommentRootEditPart> getCommentRootParts()
	{
		// Null when comments are grouped, so callers must check before using the result.
		List<CommentRootEditPart> roots = null;
		if(getModel().getGroupBy().equals(CommentsList.GroupBy.NONE)) {
			roots = getChildren();
		} 
		return roots;
	}

	/*
	 * Return the list of comment groups if grouped
	 */
	protected List<CommentGroupEditPart> getCommentGroupParts()
	{
		// Null when grouping is NONE, which is the opposite case to getCommentRootParts.
		List<CommentGroupEditPart> groups = null;
		if(!getModel().getGroupBy().equals(CommentsList.GroupBy.NONE)) {
			groups = getChildren();
		} 
		return groups;
	}
	
}
