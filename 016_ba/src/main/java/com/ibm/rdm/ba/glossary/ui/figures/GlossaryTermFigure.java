package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.editors.OperationHistoryCommandStack;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.swt.graphics.Color;

/**
 * A {@link Figure} for containing a {@link GlossaryEditableTermFigure} or 
 * a {@link ReadOnlyTermFigure}.
 * 
 *
 */
public class GlossaryTermFigure extends Figure implements ITermFigure {

	private boolean inEditMode = false;
	private GlossaryTermEditPart parentEditPart;
	private boolean showDefinition = true;
	private boolean showDetails = true;
	private boolean showStatus = true;
	private ITermFigure termFigure;
	private boolean isSelected = false;
	private EMFGlossaryEditor glossaryEditor;
	private ReadOnlyTermFigure uneditableTermFigure;

	private GlossaryEditableTermFigure editableTermFigure;

	/**
	 * Creates a new {@link GlossaryTermFigure}.
	 * 
	 * @param parent The {@link GlossaryTermEditPart} that this {@link Figure}
	 * is used by. 
	 * @param glossaryEditor The {@link EMFGlossaryEditor} that this {@link Figure} 
	 * is contained in.
	 */
	public GlossaryTermFigure(GlossaryTermEditPart parent, EMFGlossaryEditor glossaryEditor) {
		this.glossaryEditor = glossaryEditor;
		this.parentEditPart = parent;
		
		// The initial show flags come from the checked state of the editor's toggle actions, so
		// all three actions must be registered before a term figure is created.
		ActionRegistry registry = (ActionRegistry) glossaryEditor.getAdapter(ActionRegistry.class);				
		showDefinition = registry.getAction("com.ibm.rdm.glossary.show_definition").isChecked();
		showDetails = registry.getAction("com.ibm.rdm.glossary.show_details").isChecked();
		showStatus = registry.getAction("com.ibm.rdm.glossary.show_status").isChecked();
		
		createTerm();
	}
	
	/**
	 * The editable figure is created lazily on the first switch into edit mode and reused after
	 * that; a later call only reloads it from the term.
	 */
	private void createEditableTerm() {
		if(editableTermFigure == null) {
			editableTermFigure = new GlossaryEditableTermFigure(parentEditPart, GlossaryTermFigure.this);
			editableTermFigure.showDetails(showDetails);
			editableTermFigure.showDefinition(showDefinition);
			editableTermFigure.showStatus(showStatus);
			termFigure = editableTermFigure;
			add(editableTermFigure);
		} else {
			editableTermFigure.reloadFromTerm();
		}
	}

	private void createTerm() {
		StackLayout layout = new StackLayout();
		// With visibility observed, the stack lays out only the visible child, so toggling
		// visibility is what switches between the read-only and editable views.
		layout.setObserveVisibility(true);
		setLayoutManager(layout);
		createUneditableTerm();
		// On first creation inEditMode is false, so the read-only figure is shown and becomes
		// termFigure.
		uneditableTermFigure.setVisible(!inEditMode); //Uneditable term figure is visible by default
		termFigure = inEditMode ? editableTermFigure : uneditableTermFigure;
		// termFigure is already set here, so the selected state is pushed to the figure now on
		// display.
		setSelected(isSelected);
	}

	private void createUneditableTerm() {
		uneditableTermFigure = new ReadOnlyTermFigure(this, glossaryEditor);
		uneditableTermFigure.showDefinition(showDefinition);
		uneditableTermFigure.showDetails(showDetails);
		uneditableTermFigure.showStatus(showStatus);
		termFigure = uneditableTermFigure;
		add(uneditableTermFigure);
	}

	/**
	 * Set whether this Term figure is editable.
	 * 
	 * @param isEditable <code>true</code> if the Term figure is editable, 
	 * <code>false</code> otherwise.
	 */
	public void setEditable(boolean isEditable) {
		Term term = getTerm();
		// Without a term there is no figure to switch, so the mode stays unchanged.
		if (term == null) {
			return;
		}
		
		// Terms whose resource is read-only never enter edit mode; the user is notified and the
		// mode stays unchanged.
		if (TermUtil.calculateIsReadOnly(term.eResource().getURI())) {
			EditorUtil.notifyEditNotAllowed();
			return;
		}

		inEditMode = isEditable;
		
		if(inEditMode) {
			// This must come before editableTermFigure is used below.
			createEditableTerm();
		}
		
		CommandStack stack = glossaryEditor.getEditDomain().getCommandStack();
		if(stack instanceof OperationHistoryCommandStack) {
			OperationHistoryCommandStack opStack = (OperationHistoryCommandStack)stack;
			if(inEditMode) {	
				// While editing, undo and redo are scoped to this term's own context; leaving edit
				// mode restores the editor-wide context.
				opStack.setUndoContext(new ObjectUndoContext(getTerm()));
			} else {
				opStack.setUndoContext(glossaryEditor.getUndoContext());
			}
		}
				
		// The editable figure exists only once edit mode has been entered, so it is hidden only
		// if it was created.
		if (editableTermFigure != null) {
			editableTermFigure.setVisible(inEditMode);
		}
		if (inEditMode) {
			editableTermFigure.reloadFromTerm();
		}
		uneditableTermFigure.setVisible(!inEditMode);
		if (!inEditMode) {
			uneditableTermFigure.reloadFromTerm(term);
		}
		// termFigure always points at the visible child, so selection, show flags and saving are
		// routed to it.
		termFigure = inEditMode ? editableTermFigure : uneditableTermFigure;
	}
		
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#getTerm()
	 */
	public Term getTerm() {
		return getParentEditPart().getTerm();
	}
	
	/**
	 * Get whether this Term figure is editable.
	 * 
	 * @return <code>true</code> if the Term figure is editable, 
	 * <code>false</code> otherwise.
	 */
	public boolean isEditable() {		
		return inEditMode;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#setSelected(boolean)
	 */
	public void setSelected(boolean selected) {
		// Repeated calls with the same state are ignored and are not forwarded to the child
		// figure.
		if(isSelected == selected) {
			return;
		}
		isSelected = selected;
		termFigure.setSelected(selected);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#showDefinition(boolean)
	 */
	public void showDefinition(boolean showDefinition) {
		this.showDefinition = showDefinition;
		// The flag is kept here so a figure created later starts with the same setting; only the
		// current child is updated now.
		termFigure.showDefinition(showDefinition);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#updateLinks()
	 */
	public void updateLinks() {
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#update()
	 */
	public void update() {		
		updateTerm();		
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#showDetails(boolean)
	 */
	public void showDetails(boolean showDetails) {
		this.showDetails = showDetails;
		termFigure.showDetails(showDetails);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#updateEnableSave(boolean)
	 */
	public void updateEnableSave(boolean pendingEditorChange) { 
		// Only the editable figure tracks save state; the read-only one is skipped.
		if(termFigure instanceof GlossaryEditableTermFigure) {
			((GlossaryEditableTermFigure)termFigure).updateEnableSave(pendingEditorChange);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ba.glossary.ui.figures.ITermFigure#showStatus(boolean)
	 */
	public void showStatus(boolean showStatus) {
		this.showStatus = showStatus;
		termFigure.showStatus(showStatus);
	}
	
	/**
	 * Update the term displayed by this {@link Figure} with the values from its contained term object.
	 */
	public void updateTerm() {
		// The editable figure is refreshed only if it was ever created; the read-only figure
		// always exists after construction.
		if(editableTermFigure != null) {
			editableTermFigure.updateTerm();
		}
		uneditableTermFigure.reloadFromTerm(getTerm());			
	}
	
	/**
	 * Return an indicator for whether the term currently being edited by this
	 * {@link Figure} contains unsaved changes.
	 * 
	 * @return <code>true</code> if the term currently being edited has unsaved
	 * changes.  <code>false</code> otherwise.
	 */
	public boolean isDirty() {
		if(termFigure instanceof GlossaryEditableTermFigure) {
			return ((GlossaryEditableTermFigure)termFigure).isDirty(); 
		} else {
			return false; //Read-only glossary term figure is closed with no save needed.
		}
	}
	
	/**
	 * Save the term currently edited by this {@link Figure}.
	 */
	public void saveTerm() {
		if(termFigure instanceof GlossaryEditableTermFigure) {
			((GlossaryEditableTermFigure)termFigure).saveTerm();
		}			
	}
	
	/**
	 * Return indicator for whether or not this {@link Figure} is currently 
	 * selected.
	 * 
	 * @return <code>true</code> if this {@link Figure} is currently selected.
	 * <code>false</code> otherwise.
	 */
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * Set the background color of the {@link Figure} contained by this
	 * {@link Figure}.
	 * 
	 * @param bg The {@link Color} to use as the background for the contained
	 * {@link Figure}.
	 */
	public void setColorBackground(Color bg) {
		termFigure.setColorBackground(bg);
	}

	/**
	 * Return the {@link GlossaryTermEditPart} that this {@link GlossaryTermFigure}
	 * is contained in.
	 * 
	 * @return The parent edit part of this {@link GlossaryTermFigure}.
	 */
	public GlossaryTermEditPart getParentEditPart() {
		return parentEditPart;
	}

}
