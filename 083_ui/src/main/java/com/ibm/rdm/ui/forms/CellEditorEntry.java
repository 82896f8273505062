/*
 * Shows a JFace cell editor in place over this entry's content figure. requestStartEditing selects
 * the entry and, unless it is read-only, startEditing creates the editor control on the adapted
 * Composite, places it over the content and registers the two listeners. Each value change from
 * the editor undoes the pending command and executes a new one. commit hands the pending command
 * to the PropertiesCompoundCommand, while cancel undoes it and removes it. Both end in bringDown,
 * which disposes the editor.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Simple class for using cell editors as kind of in place editors
 */
public abstract class CellEditorEntry<Content extends IFigure> extends Entry<Content> {

	/**
	 * Disposed in bringDown and created again each time startEditing runs, so one instance serves
	 * repeated edits.
	 */
	CellEditor cellEditor;
	/**
	 * Set true by startEditing and false by bringDown.
	 */
	boolean editing;
	/**
	 * The already executed command for the latest edited value; it is null when no edit is pending
	 * and after cancel or release.
	 */
	Command command;
	/**
	 * Optional; when set, updateCommand passes each value through it before building the command.
	 */
	IInputCorrector corrector;
	
	protected CellEditorEntry(String name, CellEditor cellEditor) {
		super(name);
		this.cellEditor = cellEditor;
	}

	/**
	 * Removes the two listeners that startEditing added before disposing the editor; the command
	 * field is left as it is.
	 */
	protected void bringDown() {
		cellEditor.removeListener(listener);
		getContent().removeAncestorListener(ancestorListener);
		cellEditor.dispose();
		editing = false;
	}
	
	/**
	 * Undoes the pending command and takes it out of the compound command, so the model returns to
	 * its state before the edit, then redraws from that state.
	 */
	protected void cancel() {
		if (command != null) {
			command.undo();
			PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
			compoundCommand.remove(command);
			command = null;
		}
		updatePresentation();
		bringDown();
	}

	/**
	 * Only a dirty editor contributes. With a command, the command stays executed and joins the
	 * compound command; without one, the content is just redrawn.
	 */
	protected void commit() {
		if (cellEditor.isDirty()) {
			if (command == null) {
				updatePresentation();
			}
			else {
				PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
				compoundCommand.add(command);
			}	
		}
		bringDown();
	}
	
	protected abstract Command createCommand(Object value);

	protected CellEditor getCellEditor() {
		return cellEditor;
	}
	
	public Command getCommand() {
		return command;
	}
	
	public IInputCorrector getCorrector() {
		return corrector;
	}
	
	/*
	 * override to intercept editor specific key strokes e.g. up/down arrow for combo
	 */
	protected void handleKeyEvent(KeyEvent ke) {
		// carriage return or right arrow starts editing
		if (ke.character == '\r' || ke.keycode == 16777220) {
			requestStartEditing();
		}
		else {
			super.handleKeyEvent(ke);
		}
		
	}

	/**
	 * A null editor value is ignored, which leaves the previous command in place.
	 */
	protected void handleValueChanged() {
		Object value = cellEditor.getValue();
		if (value != null)
			updateCommand(value);
	}

	protected abstract void initCellEditor();

	protected void release() {
		super.release();
		command = null;
	}
	
	/**
	 * Selection happens even for read-only entries; only the editor is withheld. The update
	 * manager runs at once so the selection's layout and painting are finished before the editor
	 * is placed.
	 */
	protected final void requestStartEditing() {
		doSelect();
		getPresentation().getUpdateManager().performUpdate();
		if (!isReadOnly()) {
			startEditing();
		}
	}

	public void setCorrector(IInputCorrector corrector) {
		this.corrector = corrector;
	}
	
	/**
	 * The control's bounds are the content's client area in absolute coordinates. initCellEditor
	 * runs after the control is created and sized but before it is shown and focused.
	 */
	protected void startEditing() {
		Composite composite = getAdapter(Composite.class);
		cellEditor.create(composite);
		Rectangle r = getContent().getClientArea();
		getContent().translateToAbsolute(r);
		cellEditor.getControl().setBounds(r.x, r.y, r.width, r.height);
		initCellEditor();
		cellEditor.getControl().setVisible(true);
		cellEditor.setFocus();
		cellEditor.addListener(listener);
		getContent().addAncestorListener(ancestorListener);
		editing = true;
	}

	/**
	 * The previous command is undone first, so each new value applies to the state before editing
	 * instead of stacking on earlier values. A corrector that returns null leaves the raw value;
	 * for example, an IntCorrector(0, 10) turns " 42" into "10". If createCommand returns null,
	 * nothing runs and command stays null.
	 */
	protected void updateCommand(Object value) {
		if (command != null) {
			command.undo();
			PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
			compoundCommand.remove(command);
		}
		if (corrector != null) {
			Object newValue = corrector.correctInput(value);
			if (newValue != null)
				value = newValue;
		}
		command = createCommand(value);
		if (command != null) {
			command.execute();
			updatePresentation();
		}
	}

	/**
	 * Applying the editor commits, cancelling it reverts, and each value change rebuilds the
	 * command.
	 */
	ICellEditorListener listener = new ICellEditorListener() {
		public void applyEditorValue() {
			commit();
		}

		public void cancelEditor() {
			cancel();
		}

		public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			handleValueChanged();
		}
	};

	/**
	 * Keeps the control over the figure when an ancestor moves, using the same absolute client
	 * area that startEditing computes.
	 */
	AncestorListener ancestorListener = new AncestorListener.Stub() {
		public void ancestorMoved(IFigure ancestor) {
			Control cellEditingControl = getCellEditor().getControl();
			Rectangle bounds = getContent().getClientArea();
			getContent().translateToAbsolute(bounds);
			cellEditingControl.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
		}
	};
}
