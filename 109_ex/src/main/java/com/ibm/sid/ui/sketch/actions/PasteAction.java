/*
 * Pastes the widgets on the clipboard into the sketch. It copies them first and adds the copies
 * through an undoable command. The action is enabled only when the clipboard holds at least one
 * widget and a target list can be found. The target is the children of the single selected
 * container, or else the children of the viewer's diagram.
 */
package com.ibm.sid.ui.sketch.actions;

import com.ibm.sid.model.widgets.Container;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.ui.rdm.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Pastes copies of the widgets on the clipboard into the selected container, or else into the
 * sketch.
 */
public class PasteAction extends SelectionAction {

	public PasteAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * The id is the workbench's paste id, so the standard Paste command and key binding reach this
	 * action.
	 */
	protected void init() {
		super.init();
		setId(ActionFactory.PASTE.getId());
		setText(Messages.PasteAction_Text);
	}

	/**
	 * What would be pasted: the clipboard's contents.
	 */
	protected Object getClipboardContents() {
		return Clipboard.getDefault().getContents();
	}

	/**
	 * Both a widget to paste and a place to put it are needed; a clipboard of only non-widget
	 * objects leaves the action disabled.
	 */
	protected boolean calculateEnabled() {
		return !getWidgets(getClipboardContents()).isEmpty() && getTarget() != null;
	}

	/**
	 * Non-widget elements are skipped, and contents that are not a collection give an empty list
	 * rather than null. For example, a list of two widgets and a string yields the two widgets.
	 */
	private static List<Widget> getWidgets(Object contents) {
		List<Widget> widgets = new ArrayList<Widget>();
		if (contents instanceof Collection) {
			for (Object o : (Collection<?>) contents) {
				if (o instanceof Widget)
					widgets.add((Widget) o);
			}
		}
		return widgets;
	}

	/**
	 * The list the widgets go into: the children of the one selected container, or of the sketch.
	 */
	protected EList<Widget> getTarget() {
		// When two edit parts are selected, or one that is not a container, the paste falls back
		// to the sketch itself.
		List<?> selection = getSelectedObjects();
		if (selection.size() == 1 && selection.get(0) instanceof EditPart) {
			Object model = ((EditPart) selection.get(0)).getModel();
			if (model instanceof Container)
				return ((Container) model).getChildren();
		}
		// Null is returned when the part has no graphical viewer or the viewer does not show a
		// diagram.
		GraphicalViewer viewer = getWorkbenchPart().getAdapter(GraphicalViewer.class);
		if (viewer != null && viewer.getContents() != null && viewer.getContents().getModel() instanceof UIDiagram)
			return ((UIDiagram) viewer.getContents().getModel()).getChildren();
		return null;
	}

	public void run() {
		final EList<Widget> target = getTarget();
		// The copies are made once, when the action runs, so redo adds back the same objects that
		// undo took out. EcoreUtil.copyAll copies the widgets together, so references between
		// pasted widgets point to the new copies, and each paste gives a new set of widgets.
		final Collection<Widget> copies = EcoreUtil.copyAll(getWidgets(getClipboardContents()));
		// SelectionAction.execute runs the command on the part's command stack, which makes the
		// paste undoable.
		execute(new Command(Messages.PasteAction_Text) {
			public void execute() {
				target.addAll(copies);
			}

			// Undo removes exactly the copies this command added and leaves the widgets that were
			// there before.
			public void undo() {
				target.removeAll(copies);
			}
		});
	}
}
