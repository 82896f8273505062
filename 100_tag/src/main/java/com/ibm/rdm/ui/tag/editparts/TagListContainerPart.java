/*
 * Container part for the tag viewer that shows two tag lists, public first and private second,
 * each rendered by a TagListPart and stacked vertically. Callers push fresh tag maps through
 * refresh, which refills the shared maps, rebuilds both child lists and then puts the remembered
 * selection back into the viewer. Selection survives a rebuild in steps: saveState captures it
 * from the viewer, setSelectedTags or refreshSelectedTags store tags in each list, and
 * refreshSelection maps those tags back onto the new child parts. Every method finds the children
 * by index, 0 for public and 1 for private, an order fixed by getModelChildren.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

public class TagListContainerPart extends AbstractGraphicalEditPart {
	
	/**
	 * These instances live as long as the part: refresh clears and refills them instead of
	 * replacing them, and hands the same instances to the child lists.
	 */
	protected HashMap<String, Tag> publicTagMap = new HashMap<String, Tag>();
	protected HashMap<String, Tag> privateTagMap = new HashMap<String, Tag>();

		
	protected EditPart createChild(Object model) { 
		// Each model child is one of the two maps, so each child becomes a list part.
		return new TagListPart((HashMap<String, Tag>)model);
	}

	/**
	 * The order is fixed: public at index 0 and private at index 1; every getChildren().get(n)
	 * below depends on it.
	 */
	protected List getModelChildren() {
		ArrayList<HashMap<String, Tag>> children = new ArrayList<HashMap<String, Tag>>();
		children.add(publicTagMap);
		children.add(privateTagMap);
		return children;
	}


	protected IFigure createFigure() {
		Figure figure = new Figure();
		// The layout is vertical with 10 pixel gaps; hidden lists take no space, and lists keep
		// their preferred width instead of stretching.
		ToolbarLayout layout = new ToolbarLayout(false);
		layout.setSpacing(10);
		layout.setObserveVisibility(true);
		layout.setStretchMinorAxis(false);
		figure.setLayoutManager(layout);
		MarginBorder border = new MarginBorder(0,2,0,2);

		figure.setBorder(border);
		
		return figure;
	}

	protected void createEditPolicies() {
	
	}
	
	/**
	 * The children must already exist, because both are fetched by index. Public values arrive as
	 * ExtendedTag but are stored as plain Tag.
	 */
	public void refresh(Map<String, ExtendedTag> publicTagMap, 
			Map<String, Tag> privateTagMap) {
	
		/*
		 * Update public tags
		 */
		TagListPart publicPart = (TagListPart)getChildren().get(0);
		this.publicTagMap.clear();
		this.publicTagMap.putAll(publicTagMap);
		
		publicPart.refresh(this.publicTagMap);
		
		
		/*
		 * Update private tags
		 */
		TagListPart privatePart = (TagListPart)getChildren().get(1);
		this.privateTagMap.clear();
		this.privateTagMap.putAll(privateTagMap);
		
		
		/*
		 * After the clear - the selected parts will be lost
		 */
		privatePart.refresh(this.privateTagMap);
		
		
		// Rebuilding the children replaces the parts that the viewer had selected, so the
		// selection is rebuilt from the tags each list stored.
		refreshSelection();
		
		
	}


	
	/**
	 * The parts will not have the appropriate selections set yet
	 * get them from the list composites
	 */
	
	public void refreshSelection() {

		// Each stored tag is looked up in the public list first and then in the private one,
		// matched by equals. A tag with no current part is dropped, and the result replaces the
		// viewer selection outright.
		TagListPart publicListPart = (TagListPart)getChildren().get(0);
		TagListPart privateListPart = (TagListPart)getChildren().get(1);
		
		ArrayList<Tag> selectedTags = new ArrayList<Tag>();
		selectedTags.addAll(publicListPart.selectedTags);
		selectedTags.addAll(privateListPart.selectedTags);
		
		ArrayList<TagPart> selectedParts = new ArrayList<TagPart>();
		
		for(Tag tag : selectedTags) {
			
			TagPart existingTagPart = publicListPart.getPartFor(tag);
			if(existingTagPart == null) {
				existingTagPart = privateListPart.getPartFor(tag);
			}
			if(null != existingTagPart) {
				selectedParts.add(existingTagPart);
			}
		}

		getViewer().updateSelection(new StructuredSelection(selectedParts));
	}

	/**
	 * Tags are split by scope, and any scope other than PUBLIC goes to the private list. Only the
	 * stored tags change; the viewer sees nothing until refreshSelection runs.
	 */
	public void setSelectedTags(List<Tag> selectedTags) {
		
		TagListPart publicListPart = (TagListPart)getChildren().get(0);
		TagListPart privateListPart = (TagListPart)getChildren().get(1);
		
		ArrayList<Tag> publicTags = new ArrayList<Tag>();
		ArrayList<Tag> privateTags = new ArrayList<Tag>();
		
		for(Tag tag : selectedTags) {
			if(tag.getScope() == Tag.Scope.PUBLIC) {
				publicTags.add(tag);
			}
			else {
				privateTags.add(tag);
			}
		}
		
		publicListPart.setSelectedTags(publicTags);
		privateListPart.setSelectedTags(privateTags);
		
	}
	
	
	/**
	 * Old selected tags are swapped for their new objects, using the URL string as the key and
	 * trying the public map first. For example, a selected tag whose URL is found only in the
	 * private map moves to the private list's selection. A tag found in neither map is deselected.
	 */
	public void refreshSelectedTags(Map<String, ExtendedTag> publicTagMap, 
			Map<String, Tag> privateTagMap) {
		
		TagListPart publicListPart = (TagListPart)getChildren().get(0);
		TagListPart privateListPart = (TagListPart)getChildren().get(1);
		
		ArrayList<Tag> selectedTags = new ArrayList<Tag>();
		selectedTags.addAll(publicListPart.selectedTags);
		selectedTags.addAll(privateListPart.selectedTags);
		
		List<Tag> newSelectedPublicTags = new ArrayList<Tag>();
		List<Tag> newSelectedPrivateTags = new ArrayList<Tag>();
		
		for(Tag oldTag : selectedTags) {
			Tag refreshedTag = publicTagMap.get(oldTag.getURL().toString());
			if(refreshedTag != null) {
				newSelectedPublicTags.add(refreshedTag);
			}
			else {
				refreshedTag = privateTagMap.get(oldTag.getURL().toString());
				if(refreshedTag != null) {
					newSelectedPrivateTags.add(refreshedTag);
				}
			}
		}
		
		publicListPart.setSelectedTags(newSelectedPublicTags);
		privateListPart.setSelectedTags(newSelectedPrivateTags);
		
	}
	

	/**
	 * Call this before refresh so that the current viewer selection is captured and can be
	 * restored afterwards.
	 */
	public void saveState() {
	
		TagListPart publicListPart = (TagListPart)getChildren().get(0);
		publicListPart.saveState();
		
		TagListPart privateListPart = (TagListPart)getChildren().get(1);
		privateListPart.saveState();
	}
	
	/**
	 * The cast fails if this part is placed in any viewer other than a TagViewer.
	 */
	public TagViewer getViewer() {
		return (TagViewer)super.getViewer();
	}
	

	
}
