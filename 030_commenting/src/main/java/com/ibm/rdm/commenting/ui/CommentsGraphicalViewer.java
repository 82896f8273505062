/*
 * Shows the comments list as a GEF viewer on a FigureCanvas whose contents stretch to the viewport
 * width. The viewer keeps the filter settings in the enum and string forms used by
 * CommentFilterComposite. The getFilter* methods turn those settings into the model's own types,
 * using null for "no restriction". filterComments passes the translated values to the CommentsList
 * behind the contents edit part and then refreshes that part. A boolean flag stops
 * selection-changed notifications while clearSelection or updateSelection changes the selection in
 * code.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CommentsGraphicalViewer extends GraphicalViewerImpl
{
	IFigure rootFigure;

	/**
	 * Filter state; the getters below turn the ALL and ANY_USER values into null, meaning that
	 * criterion is not applied.
	 */
	protected CommentFilterComposite.FilterPriorityType filterPriority = CommentFilterComposite.FilterPriorityType.ALL;
	protected CommentFilterComposite.FilterHowRecentType filterHowRecent = CommentFilterComposite.FilterHowRecentType.ALL;
	protected boolean filterResolved = false;
	protected String filterByUserId = CommentFilterComposite.ANY_USER;
	protected String filterForUserId = CommentFilterComposite.ANY_USER;
	protected boolean filterDeleted = false;
	protected boolean filterByReview = false;
	
	/**
	 * While false, fireSelectionChanged drops the notification. clearSelection and updateSelection
	 * clear it only around their own selection change and set it back to true afterwards.
	 */
	protected boolean fireSelectionChanged = true;
	
	
	protected FigureCanvas getFigureCanvas()
	{
		return (FigureCanvas) getControl();
	}
	
	/**
	 * Keeps the figure in the field and installs it at once; if no control exists yet,
	 * installRootFigure returns without doing anything.
	 */
	protected void setRootFigure(IFigure rootFigure)
    {
    	this.rootFigure = rootFigure;
    	installRootFigure();
    }
    
    private void installRootFigure()
    {
    	if (getFigureCanvas() == null)
    	{
    		return;
    	}
    	getFigureCanvas().setContents(rootFigure);
    }

	/**
	 * Builds the canvas on this viewer's lightweight system and registers it through setControl,
	 * which getFigureCanvas later casts back to FigureCanvas.
	 */
	public Control createControl(Composite parent)
	{
		
		FigureCanvas canvas = new FigureCanvas(parent,  getLightweightSystem());
        canvas.setBackground(ColorConstants.listBackground);
        // Fills the parent in both directions and takes any extra space; GridData assumes the
        // parent uses a GridLayout.
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        canvas.setLayoutData(gd);
        // Contents track the viewport width, so comments wrap to the sidebar width instead of
        // scrolling sideways.
        canvas.getViewport().setContentsTracksHeight(false);
        canvas.getViewport().setContentsTracksWidth(true);
        setControl(canvas);
        return canvas;
	}
	
	/**
	 * Translates the filter enum into Comment.Priority; for example MEDIUM yields
	 * Comment.Priority.MEDIUM, while ALL or any unmatched value yields null.
	 */
	public Comment.Priority getFilterPriority()
	{
	    Comment.Priority commentPriority = null;
	    if (filterPriority != CommentFilterComposite.FilterPriorityType.ALL)
    	{
    		switch (filterPriority)
    		{
    			case LOW:
    				commentPriority = Comment.Priority.LOW;
    				break;
    			case MEDIUM:
    				commentPriority = Comment.Priority.MEDIUM;
    				break;
    			case HIGH:
    				commentPriority = Comment.Priority.HIGH;
    				break;
               default:
                  break;
    		}
    	}
	    
	    return commentPriority;
	}
	
	/**
	 * Same mapping for recency: TODAY through EARLIER map one to one onto Comment.HowRecent, and
	 * ALL yields null.
	 */
	public Comment.HowRecent getFilterHowRecent()
	{
	    Comment.HowRecent howRecent = null;
	    if (filterHowRecent != CommentFilterComposite.FilterHowRecentType.ALL)
    	{
    		switch (filterHowRecent)
    		{
    			case TODAY:
    				howRecent = Comment.HowRecent.TODAY;
    				break;
    			case YESTERDAY:
    				howRecent = Comment.HowRecent.YESTERDAY;
    				break;
    			case PAST_WEEK:
    				howRecent = Comment.HowRecent.PAST_WEEK;
    				break;
    			case PAST_MONTH:
    				howRecent = Comment.HowRecent.PAST_MONTH;
    				break;
    			case EARLIER:
    				howRecent = Comment.HowRecent.EARLIER;
    				break;
               default:
                  break;
    		}
    	}
	    
	    return howRecent;
	}
	
	public boolean getFilterResolved()
	{
	    return filterResolved;
	}
	
	public boolean getFilterDeleted()
	{
	    return filterDeleted;
	}
	   
   public boolean getFilterByReview()
   {
      return filterByReview;
   }
    
	/**
	 * Returns the author id to filter on, or null when it is ANY_USER; filterByUserId must be
	 * non-null because equals is called on it.
	 */
	public String getFilterByUserId()
	{
	    String filterUserId = null;
	    if (!filterByUserId.equals(CommentFilterComposite.ANY_USER))
    	{
	        filterUserId = filterByUserId;
    	}
	    
	    return filterUserId;
	}

	/**
	 * Same as the author filter, but reads filterForUserId, the recipient of the comment.
	 */
	public String getFilterToUserId()
	{
	    String toUserId = null;
	    if (!filterForUserId.equals(CommentFilterComposite.ANY_USER))
	    {
	    	toUserId = filterForUserId;
	    }
	    
	    return toUserId;
	}
	
	/**
	 * Requires getContents to be a CommentsListEditPart, or the cast fails. The model filters
	 * first, so the refresh rebuilds the children from the filtered list.
	 */
	protected void filterComments()
	{
		Comment.HowRecent filterHowRecent = getFilterHowRecent();
		Comment.Priority priority = getFilterPriority();
		String filterUserId = getFilterByUserId();
		String filterToUserId = getFilterToUserId();
		boolean filterDeleted = getFilterDeleted();
		boolean filterByReview = getFilterByReview();
		// filter the comments model
		CommentsListEditPart contentsEditPart = (CommentsListEditPart) getContents();
		// filterResolved goes in straight from the field because it needs no translation.
		contentsEditPart.getModel().filterComments(priority, filterHowRecent, filterResolved, filterUserId, filterToUserId, filterDeleted, filterByReview);
        // update the graphical view
		contentsEditPart.refresh();
	}
	
	/**
	 * Deselects everything without telling selection listeners.
	 */
	public void clearSelection()
    {
		fireSelectionChanged = false;
		deselectAll();
		fireSelectionChanged = true;
    }
	
	/**
	 * Applies the new selection silently, so listeners are not told about a change made in code.
	 */
	public void updateSelection(ISelection newSel)
	{
		fireSelectionChanged = false;
		super.setSelection(newSel);
		fireSelectionChanged = true;
	}
	
	/**
	 * Passes notifications on only while the flag is true.
	 */
	@Override
	protected void fireSelectionChanged() {
		if (fireSelectionChanged)
		{
			super.fireSelectionChanged();
		}
	}
}
