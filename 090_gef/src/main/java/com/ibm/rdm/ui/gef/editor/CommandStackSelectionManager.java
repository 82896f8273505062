package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.ui.gef.commands.SelectionCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Selection manager that selects nodes after commands are performed.
 */
public class CommandStackSelectionManager extends MaskableSelectionManager implements CommandStackEventListener {

	// pre execute, pre redo and pre undo
	private static final int PRE_MASK = 7;
	// post execute, post redo and post undo
	private static final int POST_MASK = 56;

	/**
	 * While false, selection-change notifications from the base manager are held back, so
	 * listeners are not told about intermediate selections during a command.
	 */
	private boolean enabled = true;
	/**
	 * Records that a notification was held back while disabled, so it can be fired once after the
	 * command finishes.
	 */
	private boolean dirty = false;

	/**
	 * Get the list of model objects that this command wants selected.
	 * 
	 * @param detail
	 *            the detail code from {@link CommandStackEvent}
	 */
	protected void findObjects(Command c, Set toSelect, int detail) {
		// Commands that are neither SelectionCommand nor CompoundCommand add nothing; nested
		// compounds are walked recursively.
		if (c instanceof SelectionCommand)
			((SelectionCommand) c).getSelection(toSelect, detail);
		else if (c instanceof CompoundCommand) {
			for (Object child : ((CompoundCommand) c).getCommands()) {
				findObjects((Command) child, toSelect, detail);
			}
		}
	}

	/**
	 * Wraps the notifier so it is suppressed between the pre and post stack events; the listener
	 * is removed again in internalUninstall.
	 */
	public void internalInitialize(EditPartViewer viewer, List selection, final Runnable notifier) {
		viewer.getEditDomain().getCommandStack().addCommandStackEventListener(this);

		super.internalInitialize(viewer, selection, new Runnable() {
			public void run() {
				if (enabled) {
					notifier.run();
				} else {
					dirty = true;
				}
			}
		});
	}

	public void internalUninstall() {
		getViewer().getEditDomain().getCommandStack().removeCommandStackEventListener(this);
		super.internalUninstall();
	}

	/**
	 * Convert selected model objects into edit parts and return them.
	 */
	protected List modelToEditParts(Set<Object> objects) {
		// Model objects with no registered edit part, or whose part is not selectable, are
		// dropped, so the result may be shorter than the input.
		List selection = new ArrayList(objects.size());
		Map registry = getViewer().getEditPartRegistry();

		for (Object editpartModel : objects) {
			EditPart part = (EditPart) registry.get(editpartModel);
			if (part != null && part.isSelectable()) {
				selection.add(part);
			}
		}
		return selection;
	}

	/**
	 * Set the selection based on the edit parts that match the model objects passed in.
	 */
	protected void selectByModelObject(Set<Object> objects) {

		final List selection = modelToEditParts(objects);

		// An empty result leaves the current selection untouched instead of clearing it.
		if (!selection.isEmpty()) {
			setSelection(new StructuredSelection(selection));

			// Revealing is deferred to a later UI turn; the control may be gone by then, hence the
			// null check.
			Display.getCurrent().asyncExec(new Runnable() {
				public void run() {
					if (getViewer().getControl() == null) {
						return;
					}

					for (Iterator it = getViewer().getSelectedEditParts().iterator(); it.hasNext();) {
						EditPart part = (EditPart) it.next();
						// Only the primary selection is revealed, so the viewer scrolls to one
						// part at most.
						if (part.getSelected() == EditPart.SELECTED_PRIMARY) {
							getViewer().reveal(part);
							break;
						}
					}
				}
			});
		}
	}

	public void stackChanged(CommandStackEvent event) {
		// Any of the pre execute, undo or redo bits disables notification and resets the pending
		// flag; the post bits are only checked when no pre bit is set.
		if ((event.getDetail() & PRE_MASK) != 0) {
			enabled = false;
			dirty = false;
		} else if ((event.getDetail() & POST_MASK) != 0) {
			// LinkedHashSet drops duplicates while keeping the order the commands reported them.
			LinkedHashSet<Object> toSelect = new LinkedHashSet<Object>();
			findObjects(event.getCommand(), toSelect, event.getDetail());
			selectByModelObject(toSelect);
			enabled = true;
			// Fires once for all notifications that were suppressed during the command.
			if (dirty) {
				fireSelectionChanged();
			}
			dirty = false;
		}
	}

}
