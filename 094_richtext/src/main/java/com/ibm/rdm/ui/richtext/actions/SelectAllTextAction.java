/*
 * Selects all text in a text viewer as one selection range from the start of the first leaf to the
 * end of the last leaf, instead of selecting edit parts. getBeginningEditPart and
 * getEndingEditPart each walk down from the viewer contents, following the first or the last
 * child, until they reach a part whose model is a FlowLeaf. run then builds the range from those
 * two parts and sets it on the viewer.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Custom select all action which selects all text in the contents.  This is used
 * instead of the default implementaton which selects all edit parts
 */
public class SelectAllTextAction extends SelectAllAction {
	
	private GraphicalTextViewer viewer;
	
	/**
	 * @see org.eclipse.gef.ui.actions.SelectAllAction#SelectAllAction(IWorkbenchPart)
	 */
	public SelectAllTextAction(IWorkbenchPart part, GraphicalTextViewer viewer) {
		super(part);
		this.viewer = viewer;
	}
	
	protected TextEditPart getBeginningEditPart() {
		List children = viewer.getContents().getChildren();
		// This assumes the contents have at least one child and that every non-leaf on the path
		// has children; an empty list throws instead of returning null.
		TextEditPart child = (TextEditPart)children.get(0);
		FlowType model = (FlowType)child.getModel();
		while(!(model instanceof FlowLeaf)) {
			child = (TextEditPart)child.getChildren().get(0);
			model = (FlowType)child.getModel();
		}
		return child;
	}
	
	protected TextEditPart getEndingEditPart() {
		List children = viewer.getContents().getChildren();
		TextEditPart child = (TextEditPart)children.get(children.size()-1);
		FlowType model = (FlowType)child.getModel();
		// For example, body, then last paragraph, then its last text run: the loop takes the last
		// child once and stops at the run because its model is a leaf.
		while(!(model instanceof FlowLeaf)) {
			children = child.getChildren();
			child = (TextEditPart)children.get(children.size()-1);
			model = (FlowType)child.getModel();
		}
		return child;
	}

	/**
	 * @see org.eclipse.gef.ui.actions.SelectAllAction#run()
	 */
	public void run() {
		TextEditPart beginPart = getBeginningEditPart();
		TextEditPart endPart = getEndingEditPart();
		// Using the leaf's full length as the end offset puts the selection end after its final
		// character.
		int endPartOffset = endPart.getLength();
		
		TextLocation begin = new TextLocation(beginPart, 0);		
		TextLocation end = new TextLocation(endPart, endPartOffset);
		// The range is marked forward and not trailing.
		SelectionRange range = new SelectionRange(begin, end, true, false);
		
		viewer.setSelectionRange(range);
	}

}
