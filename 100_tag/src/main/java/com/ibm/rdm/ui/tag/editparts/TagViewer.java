/*
 * Graphical viewer for the tag lists: it builds its canvas in the parent composite, registers
 * rename, edit and delete actions in a shared ActionRegistry, and routes input through its own
 * edit domain. Clicking toggles a tag in the selection instead of replacing the selection. A
 * right-click and hovering move focus to the tag under the pointer. F2 and DEL run the registered
 * rename and delete actions. The container and tag edit policy cast their viewer to this type.
 */
package com.ibm.rdm.ui.tag.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.tag.actions.ActionableTagContextMenuProvider;
import com.ibm.rdm.ui.tag.actions.DeleteTagAction;
import com.ibm.rdm.ui.tag.actions.EditTagAction;
import com.ibm.rdm.ui.tag.actions.RenameTagAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorPart;

public class TagViewer extends ScrollingGraphicalViewer {

	protected boolean fireSelectionChanged = true;

	FigureCanvas canvas;
	Project project;
	ActionRegistry actionRegistry;
	
	public TagViewer(Composite parent, Project project, EditorPart editorPart, ActionRegistry actionRegistry) {
		this.project = project;
		this.actionRegistry = actionRegistry;
		// The actions are registered before the edit domain and context menu are set up; key
		// handling later looks them up by id.
		createTagViewerActions();		
		
		canvas = (FigureCanvas) createControl(parent);
		
		// The canvas fills the available height, its contents track the viewport width, and it
		// never shows a horizontal scrollbar, so tags wrap instead of scrolling sideways.
		GridData gd = new GridData(GridData.BEGINNING, GridData.FILL, false, true);
		canvas.setLayoutData(gd);	
		canvas.getViewport().setContentsTracksWidth(true);
		canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
		
		setEditDomain(new TagViewerEditDomain(editorPart, actionRegistry));
		setContextMenu(new ActionableTagContextMenuProvider(this, actionRegistry));
		
		canvas.setCursor(Cursors.HAND);
	}

	public void setCanvasLayout(GridData gd) {
		canvas.setLayoutData(gd);
	}

	public void setCanvasBorder(Border border) {
		canvas.setBorder(border);
	}

	/**
	 * Returns null for an empty selection or for a single selected part that is not a TagPart,
	 * such as a list container. Otherwise it returns only the TagParts, in selection order; for
	 * example, two selected containers give an empty list, not null.
	 */
	public ArrayList<TagPart> getSelectedTags() {
		StructuredSelection selectionList = (StructuredSelection)getSelection();
		if(selectionList.size() == 0) {
			return null;
		} 
		else if(selectionList.size() == 1) {
			AbstractEditPart aep = (AbstractEditPart) selectionList.getFirstElement();
			if(!(aep instanceof TagPart)) {
				return null;
			}
		}
		
		List selectedItems = selectionList.toList();
		ArrayList<TagPart> selectedTags = new ArrayList<TagPart>(selectedItems.size());
		Iterator itr = selectedItems.iterator();
		while(itr.hasNext()) {
			Object selected = itr.next();
			if(selected instanceof TagPart) {
				TagPart tagPart = (TagPart) selected;
				selectedTags.add(tagPart);
			}
		}
				
		return selectedTags;
	}

	/**
	 * Sets the selection directly, bypassing the toggling in select.
	 */
	public void updateSelection(ISelection sel) {
		super.setSelection(sel);
	}	

	@SuppressWarnings("restriction")
	/**
	 * Toggles the part passed-in
	 */
	public void select(EditPart part) {
		
		// Parts that are not TagParts are never selected through this method.
		if (!(part instanceof TagPart)) {
			return;
		}
		
		// A part already in the selection is deselected; any other part is appended. Repeated
		// clicks therefore build up or shrink a multi-selection.
		int parts = getSelectedEditParts().indexOf(part);
		if(-1 != parts) {
			/*
			 * Parts already contains this part - remove it
			 */
			super.deselect(part);
		}
		else {
			/*
			 * The selection does not contain the part. Add it
			 */
			super.appendSelection(part);
		}

	}

	public Project getProject() {
		return project;
	}


	public FigureCanvas getCanvas() {
		return canvas;
	}
	
	
	/**
	 * Edit domain that adjusts input: the right mouse button only sets focus on the tag under the
	 * pointer and skips default handling, while other buttons use the default behaviour.
	 */
	@SuppressWarnings("restriction")
	public class TagViewerEditDomain extends DefaultEditDomain {

		ActionRegistry actionRegistry;
		
		public TagViewerEditDomain(IEditorPart editorPart,ActionRegistry actionRegistry) {
			super(editorPart);
			this.actionRegistry = actionRegistry;
		}

		public void mouseDown(MouseEvent mouseEvent, EditPartViewer viewer){
	
			// SWT numbers the right mouse button 3 and the left button 1.
			switch(mouseEvent.button) {
				case 3:
					/*
					 * Get the part under the current mouse position
					 */
					EditPart part = viewer.findObjectAt(new Point(mouseEvent.x, mouseEvent.y));
					
					/*
					 * Set Focus
					 */
					if(part instanceof TagPart) {
						viewer.setFocus(part);
					}

					break;
				case 1:
				default:
					super.mouseDown(mouseEvent, viewer);
			}
			
		}
		
		@Override
		public void keyUp(final KeyEvent keyEvent, EditPartViewer viewer) {
			if(keyEvent.keyCode == SWT.F2) {
				// The action is looked up by id on each key press and is skipped if it is missing
				// or disabled; default key handling still runs afterwards.
				IAction action =actionRegistry.getAction("rdm.ui.tag.rename");
				if (action != null && action.isEnabled()) {
					action.run();
				}
			}
			else if(keyEvent.keyCode == SWT.DEL) {
				IAction action =actionRegistry.getAction("rdm.ui.tag.delete");
				if (action != null && action.isEnabled()) {
					action.run();
				}
			}
			super.keyUp(keyEvent, viewer);
		}

		/**
		 * Hovering over a tag gives it GEF focus and gives keyboard focus to the canvas, so F2 and
		 * DEL reach this domain without a click first.
		 */
		public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer) {
			/*
			 * Get the part under the current mouse position
			 */
			EditPart part = viewer.findObjectAt(new Point(mouseEvent.x, mouseEvent.y));
			
			/*
			 * Set Focus
			 */
			if(part instanceof TagPart) {
				viewer.setFocus(part);
				viewer.getControl().setFocus();
				
			}
			
			super.mouseMove(mouseEvent, viewer);
		}

	}
	
	
	/**
	 * Each action is given this viewer. keyUp depends on the rename and delete actions being
	 * registered under the ids it looks up.
	 */
	protected void createTagViewerActions() {
		IAction action = new RenameTagAction(this);
		actionRegistry.registerAction(action);
		
		action = new EditTagAction(this);
		actionRegistry.registerAction(action);
		
		action = new DeleteTagAction(this);
		actionRegistry.registerAction(action);		
	}
}
