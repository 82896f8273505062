/*
 * Shows one list of tags as a row that wraps, with one ActionableTagPart per tag, sorted by
 * TagUtil.tagScopeCountNameComparator. It also keeps the selected tag models so selection can
 * outlive a rebuild of the parts: saveState fills them from the viewer, setSelectedTags overwrites
 * them, and getPartFor maps a tag back to its current child part.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

public class TagListPart extends AbstractGraphicalEditPart {
	
	protected List<Tag> selectedTags = new ArrayList<Tag>();
	protected HashMap<String, Tag> tagMap = new HashMap<String, Tag>();
			
	/**
	 * The entries are copied, so later changes to the caller's map are not seen until
	 * refresh(HashMap) installs a map reference.
	 */
	public TagListPart(HashMap<String, Tag> tagMap) {
		super();
		this.tagMap.putAll(tagMap);
	}
	
	protected EditPart createChild(Object model) { 
		
		return new ActionableTagPart((Tag)model);
	}

	/**
	 * Children are rebuilt only while the part is active.
	 */
	protected void updateChildren() {
		if (isActive())
			super.refreshChildren();
	}	
	
	/**
	 * This stores the caller's map reference itself, not a copy, and then rebuilds the children
	 * and visuals from it.
	 */
	public void refresh(HashMap<String,Tag> tagMap) {
		this.tagMap = tagMap;
		refresh();
	}
	

	/**
	 * The children are a sorted copy of the map values, so the map's own iteration order has no
	 * effect.
	 */
	protected List<Tag> getModelChildren() {
		ArrayList<Tag> children = new ArrayList<Tag>();
		
		children.addAll(tagMap.values()); 
		Collections.sort(children, TagUtil.tagScopeCountNameComparator);
		return children;
	}

	
	/**
	 * Only ActionableTagParts whose parent is this list are kept, so a selection spanning both
	 * lists is split between them. The earlier stored list is replaced, and the viewer selection
	 * must be a StructuredSelection.
	 */
	public void saveState() {
		StructuredSelection currSelection = null;
		
		currSelection = (StructuredSelection)getViewer().getSelection();		
		selectedTags = new ArrayList<Tag>(currSelection.size());
		
		Iterator iter = currSelection.iterator();
		while(iter.hasNext()) 
		{
			EditPart ep = (EditPart)iter.next();
			if(false == (ep instanceof ActionableTagPart)) {
				continue;
			}
			if(ep.getParent() != this) {
				continue;
			}
			selectedTags.add((Tag)ep.getModel());
		}
		
	}
	
	
	/**
	 * The tags are copied, so later changes to the caller's list do not affect the stored
	 * selection.
	 */
	public void setSelectedTags(List<Tag> selectedTags) {
		this.selectedTags = new ArrayList<Tag>();
		this.selectedTags.addAll(selectedTags);
	}
	
	public HashMap<String, Tag> getTagMap() {
		return tagMap;
	}

	
	/**
	 * Returns the first child whose model equals the tag, or null if none does. Every child is
	 * assumed to be an ActionableTagPart.
	 */
	protected ActionableTagPart getPartFor(Tag tag) {
		List children = getChildren();
		for(Object child : children) {
			ActionableTagPart childPart = (ActionableTagPart)child;
			if(childPart.getModel().equals(tag)) {
				return childPart;
			}
		}
		return null;
	}
	
	
	protected void createEditPolicies() {

	}


	protected IFigure createFigure() {
		
		Figure f = new Figure();
		// Tags run horizontally, with 1 pixel between rows and 2 pixels between tags.
		FlowLayout layout = new FlowLayout();
		layout.setHorizontal(true);
		layout.setObserveVisibility(true);
		layout.setMajorSpacing(1);
		layout.setMinorSpacing(2);
		f.setLayoutManager(layout);
		
		return f;
	}
}
