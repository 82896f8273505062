/*
 * Shows a list of selected tags as a wrapping row of TagParts, or a "no tags selected" label when
 * the list is empty. The label is added in createFigure or refreshVisuals and removed when a child
 * part is created, so the label and the tags never show together. refresh(ArrayList) swaps in a
 * new list and rebuilds the children.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class TagSelectionPart extends AbstractGraphicalEditPart {
	
	Figure tagSelectingFigure;
	Figure emptySelectionFigure;
	List<Tag> selectedTags = new ArrayList<Tag>();

	/**
	 * The caller's list is stored itself, and getSelectedTags returns that same instance.
	 */
	public TagSelectionPart(ArrayList<Tag> tags) {
		this.selectedTags = tags;
	}

	/**
	 * The label is removed before a tag part's figure joins the same container. Here figure and
	 * tagSelectingFigure are the same object.
	 */
	protected EditPart createChild(Object model ) {
		if(figure.getChildren().contains(emptySelectionFigure)){
			tagSelectingFigure.remove(emptySelectionFigure);
		}
		return new TagPart((Tag)model);
	}
	
	protected IFigure createFigure() {
		tagSelectingFigure = new Figure();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setHorizontal(true);
		flowLayout.setMinorSpacing(0);
		flowLayout.setMajorSpacing(0);
		flowLayout.setMinorAlignment(0);
		
		tagSelectingFigure.setLayoutManager(flowLayout);
		MarginBorder border = new MarginBorder(1, 2, 1, 2);
		tagSelectingFigure.setBorder(border);
		
		if(selectedTags.isEmpty()){
			emptySelectionFigure = new Label(TagUIMessages.TagChooser_no_tags_selected_label);
			tagSelectingFigure.add(emptySelectionFigure);
		}
		return tagSelectingFigure;
	}
	
	/**
	 * Child tag figures go into the same figure that holds the empty label.
	 */
	public IFigure getContentPane() {
		return tagSelectingFigure;
	}
	
	protected void createEditPolicies() {
	}
	
	/**
	 * When the list has become empty, the label is shown again. It is created here if the list was
	 * non-empty when createFigure ran.
	 */
	protected void refreshVisuals(){
		if(selectedTags.isEmpty() && !figure.getChildren().contains(emptySelectionFigure)){
			if(emptySelectionFigure == null){
				emptySelectionFigure = new Label(TagUIMessages.TagChooser_no_tags_selected_label);
			}
			figure.add(emptySelectionFigure);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected List getModelChildren() {
		return selectedTags;
	}
	
	/**
	 * The new list replaces the old reference, and super.refresh then rebuilds the child parts and
	 * visuals from it.
	 */
	public void refresh(ArrayList<Tag> tags) {
		selectedTags = tags;
		super.refresh();
	}
	
	public List<Tag> getSelectedTags(){
		return selectedTags;
	}
}
