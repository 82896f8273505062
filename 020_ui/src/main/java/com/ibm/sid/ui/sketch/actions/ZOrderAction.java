package com.ibm.sid.ui.sketch.actions;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.sid.ui.actions.DiagramActionIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Changes the z-order of the selected shapes: moves their views forward or backward among the
 * children of their parent view (later children are drawn on top). The id names the move:
 * DiagramActionIds BRING_FORWARD, BRING_TO_FRONT, SEND_BACKWARD or SEND_TO_BACK.
 */
public class ZOrderAction extends SelectionAction {

	private String kind;

	public ZOrderAction(IWorkbenchPart part, String id) {
		super(part);
		// An id other than the four leaves the text unset, and newIndex keeps every index, so the
		// action stays disabled.
		this.kind = id;
		setId(id);
		if (DiagramActionIds.BRING_FORWARD.equals(id)) {
			setText(Messages.ZOrderAction_BringForward);
		} else if (DiagramActionIds.BRING_TO_FRONT.equals(id)) {
			setText(Messages.ZOrderAction_BringToFront);
		} else if (DiagramActionIds.SEND_BACKWARD.equals(id)) {
			setText(Messages.ZOrderAction_SendBackward);
		} else if (DiagramActionIds.SEND_TO_BACK.equals(id)) {
			setText(Messages.ZOrderAction_SendToBack);
		}
		setToolTipText(getText());
	}

	private boolean isForward() {
		return DiagramActionIds.BRING_FORWARD.equals(kind) || DiagramActionIds.BRING_TO_FRONT.equals(kind);
	}

	/**
	 * The views of the selected diagram parts that lie in a parent view, or an empty list when
	 * something else is selected.
	 */
	private List<View> getSelectedViews() {
		List<View> views = new ArrayList<View>();
		for (Object o : getSelectedObjects()) {
			if (!(o instanceof IGraphicalEditPart)) {
				// One unsuitable part in the selection disables the whole action rather than
				// moving only part of the selection.
				return Collections.emptyList();
			}
			View view = ((IGraphicalEditPart) o).getNotationView();
			// Views with no parent View, such as the diagram itself, have no siblings to reorder
			// among.
			if (view == null || !(view.eContainer() instanceof View)) {
				return Collections.emptyList();
			}
			views.add(view);
		}
		return views;
	}

	private static int newIndex(String kind, int index, int size) {
		if (DiagramActionIds.BRING_FORWARD.equals(kind)) {
			// One step, clamped to the list. With 4 siblings, forward from 3 stays at 3, and
			// backward from 0 stays at 0.
			return Math.min(index + 1, size - 1);
		}
		if (DiagramActionIds.BRING_TO_FRONT.equals(kind)) {
			return size - 1;
		}
		if (DiagramActionIds.SEND_BACKWARD.equals(kind)) {
			return Math.max(index - 1, 0);
		}
		if (DiagramActionIds.SEND_TO_BACK.equals(kind)) {
			return 0;
		}
		return index;
	}

	@Override
	protected boolean calculateEnabled() {
		if (kind == null) {
			return false;
		}
		for (View view : getSelectedViews()) {
			EList<?> siblings = ((View) view.eContainer()).getPersistedChildren();
			int index = siblings.indexOf(view);
			// The action is enabled as soon as any selected view would change its place. Views
			// already at the end do not count.
			if (index >= 0 && newIndex(kind, index, siblings.size()) != index) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {
		final List<View> views = getSelectedViews();
		if (views.isEmpty()) {
			return;
		}
		// getSelectedViews is not empty here, so the first selected object is an
		// IGraphicalEditPart. Its editing domain is used for the whole move.
		IGraphicalEditPart part = (IGraphicalEditPart) getSelectedObjects().get(0);
		// views moved forward are handled front-most first, backward ones back-most first, so
		// that several selected views keep their order among themselves
		Collections.sort(views, new Comparator<View>() {
			public int compare(View v1, View v2) {
				int i1 = ((View) v1.eContainer()).getPersistedChildren().indexOf(v1);
				int i2 = ((View) v2.eContainer()).getPersistedChildren().indexOf(v2);
				return isForward() ? i2 - i1 : i1 - i2;
			}
		});
		AbstractTransactionalCommand command = new AbstractTransactionalCommand(part.getEditingDomain(), getText()) {
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				int moved = 0;
				for (View view : views) {
					EList<?> siblings = ((View) view.eContainer()).getPersistedChildren();
					int index = siblings.indexOf(view);
					// A view that is no longer among its parent's persisted children is skipped
					// and not counted.
					if (index < 0) {
						continue;
					}
					int target = newIndex(kind, index, siblings.size());
					// the views already moved to the front or back keep their places
					if (DiagramActionIds.BRING_TO_FRONT.equals(kind)) {
						// Views at 1 and 3 of 5 are handled as 3 then 1: 3 moves to 4, then 1
						// moves to 4-1=3, keeping their order.
						target -= moved;
					} else if (DiagramActionIds.SEND_TO_BACK.equals(kind)) {
						// Views at 3 and 1 are handled as 1 then 3: 1 moves to 0, then 3 moves to
						// 0+1=1.
						target += moved;
					} else if (target != index && views.contains(siblings.get(target))) {
						// one step never passes a selected view that could not move
						target = index;
					}
					if (target != index) {
						// EList.move takes the new position first and the old position second.
						siblings.move(target, index);
					}
					// Counts every view handled, including views that stayed where they were, so
					// the next target leaves room for them.
					moved++;
				}
				return Status.OK_STATUS;
			}
		};
		// Runs through the editor's command stack, so the move can be undone.
		execute(new ICommandProxy(command));
	}
}
