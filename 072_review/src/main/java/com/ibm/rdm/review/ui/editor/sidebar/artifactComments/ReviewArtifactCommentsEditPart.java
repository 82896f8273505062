package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.ui.search.figures.AbstractListFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Top edit part of the artifact comments list; its children are either comment groups or ungrouped
 * comments.
 */
public class ReviewArtifactCommentsEditPart extends AbstractGraphicalEditPart {

  // the part of the figure to which children should be contained (created by
  // the AbstractListFigure create and passed by reference)
  private RectangleFigure contentsFigure;

  // Ctor
  public ReviewArtifactCommentsEditPart(ReviewArtifactCommentsModel model) {
    setModel(model);
  }

  protected void createEditPolicies() {
  }

  public void refresh() {
    super.refresh();
    // Children are refreshed explicitly so that a model change reaches every comment or group
    // part, not just this one.
    for (Object child : getChildren()) {
      EditPart editPart = (EditPart) child;
      editPart.refresh();
    }
  }

  /**
   * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart# createFigure()
   */
  protected IFigure createFigure() {

    AbstractListFigure abstractListFigure = new AbstractListFigure(getViewer().getResourceManager()) {

      @Override
      protected boolean hasGroups() {
        // A null groups list means grouping is off; any non-null list, even an empty one, counts
        // as grouped.
        if (ReviewArtifactCommentsEditPart.this.getModel().getGroups() != null) {
          return true;
        } else {
          return false;
        }
      }

    };

    // Kept so getContentPane can hand child figures to the list's content area instead of the
    // outer figure.
    contentsFigure = abstractListFigure.getContentFigure();

    return abstractListFigure;
  }

  /**
   * @see org.eclipse.gef.GraphicalEditPart# getContentPane()
   */
  public IFigure getContentPane() {
    return contentsFigure;
  }

  /**
   * @see org.eclipse.gef.EditPart# getModel()
   */
  public ReviewArtifactCommentsModel getModel() {
    return (ReviewArtifactCommentsModel) super.getModel();
  }

  protected List<?> getModelChildren() {
    List<CommentGroup> groups = getModel().getGroups();

    // Without groups, comments marked filtered are left out; with groups the group list is
    // returned unchanged.
    if (groups == null) {

      // groups are not in use return list of Comments
      List result = new ArrayList();
    	for (Comment comment : getModel().getComments()) {
			if (!comment.isFiltered) {
    		result.add(comment);
    	} }

      return result;
    } else {
      // groups are in use
      return groups;
    }
  }
}
