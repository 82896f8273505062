/*
 * A GEF edit part that shows one comment group as a collapsible figure, with child edit parts
 * built from the group's filtered comments. The children go into the figure's description area,
 * while clicks on the header expand or collapse it. Element groupings also track selection, and
 * mouse presses work through that selection; other groupings toggle on a left click. The
 * `isExpanded` field mirrors the figure so that `expand` and `collapse` act only on real
 * transitions.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentsList;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ResourceManager;

public class CommentGroupEditPart extends AbstractGraphicalEditPart  { 
	
	private CommentGroup group;
	private boolean isExpanded = false;
	private ResourceManager imageManager;
	
	
	public CommentGroupEditPart(CommentGroup group,
			ResourceManager imageManager) {
		this.group = group;
		this.imageManager = imageManager;
		// Taken from the model here, but applied to the figure only later, in `createFigure`.
		this.isExpanded = group.isExpandInitial();
	}

	@Override
	public CommentGroup getModel() {
		return group ;
	}
	
	/**
	 * Only comments that pass the current filter get child edit parts.
	 */
	protected List<Comment> getModelChildren() {	
		return group.getFilteredComments();
	}
	
	@SuppressWarnings("unchecked")	
	protected List<CommentRootEditPart> getCommentRootParts() {
		return 	(List<CommentRootEditPart>) getChildren();	
	}
	
	public void expand(){
		if(isExpanded)
			return;
		isExpanded = true;
		getGroupFigure().expand();
	}
	public void collapse(){
		if(!isExpanded)
			return;
		isExpanded = false;
		getGroupFigure().collapse();
	}
	public void setModel(Object model) {
		assert model instanceof CommentElementGroup;
		this.group = (CommentElementGroup)model;
	}
	public CommentGroupFigure getGroupFigure() {
		return (CommentGroupFigure) getFigure();
	}
	
	/**
	 * Child comment figures are added to the description figure, so they hide along with it when
	 * the group collapses.
	 */
	public IFigure getContentPane() {
		return ((CommentGroupFigure) getFigure())
		.getDescriptionFigure();
	}
	protected void createEditPolicies() {
	}
	
	protected IFigure createFigure() {
		final CommentGroupFigure commentGroupFigure = new CommentGroupFigure(getModel().header, imageManager);
		final CommentGroupHeaderFigure headerFigure = commentGroupFigure.getHeaderFigure();
		final IFigure descriptionFigure = commentGroupFigure.getDescriptionFigure();
		// For groupings other than by element, a left-button press toggles expansion, and header
		// selection is not used.
		if( getModel().getGroupBy() != CommentsList.GroupBy.ELEMENT){
			headerFigure.addMouseListener(new MouseListener(){
				public void mouseDoubleClicked(MouseEvent me) {
					//empty
				}
				public void mousePressed(MouseEvent me) {
					if(me.button != 1)
						return;
					if(isExpanded)
						collapse();
					else expand();
				}
				public void mouseReleased(MouseEvent me) {
					//empty				
				}			
			});
		}
		else {
			headerFigure.addMouseListener(new MouseListener(){
				public void mouseDoubleClicked(MouseEvent me) {
					//empty
				}
				public void mousePressed(MouseEvent me) {
					// A press on the selected, expanded header collapses only with the left
					// button. A selected, collapsed header expands on any button, and an
					// unselected header becomes selected and expands.
					if(headerFigure.isSelected() && descriptionFigure.isVisible() && me.button == 1)
						collapse();
					else if(headerFigure.isSelected() && !descriptionFigure.isVisible())
						expand();
					else{
						headerFigure.setSelected(true);
						expand();
					}
				}
				public void mouseReleased(MouseEvent me) {
					//empty				
				}			
			});
			descriptionFigure.addMouseListener(new MouseListener(){
				public void mouseDoubleClicked(MouseEvent me) {
					//empty
				}
				public void mousePressed(MouseEvent me) {
					// Deselecting the header on a body click makes the next header press take the
					// select-and-expand branch instead of collapsing the group.
					headerFigure.setSelected(false);
				}
				public void mouseReleased(MouseEvent me) {
					//empty				
				}			
			});			
		}	
		// Applies the initial expanded state read in the constructor.
		if(isExpanded)
			commentGroupFigure.expand();
		return commentGroupFigure;
	}	

	/**
	 * Selection is tracked only for element groupings; for other groupings the call is ignored,
	 * including the super call.
	 */
	public void setSelected(int value) {
		if(getModel().getGroupBy()==CommentsList.GroupBy.ELEMENT){
			super.setSelected(value);
			getGroupFigure().setSelected(value != EditPart.SELECTED_NONE);
			getGroupFigure().getHeaderFigure().setSelected(value==EditPart.SELECTED_PRIMARY);
		}
	}
	
	public void refresh() {		
		super.refresh();
		// After `super.refresh` has reconciled the child list, each child is refreshed too, so
		// existing comment parts also redraw.
		for (Object childPart : getChildren()) {
			AbstractGraphicalEditPart comment = (AbstractGraphicalEditPart) childPart;
			comment.refresh();
		}
		updateHeader();
	}
	
	public void updateHeader() {
		((CommentGroupFigure)getFigure()).getHeaderFigure().updateLabel();
	}	

}
