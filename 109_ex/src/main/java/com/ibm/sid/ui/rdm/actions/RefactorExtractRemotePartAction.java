/*
 * Extracts sibling widgets into a new part document in the repository and replaces them with one
 * reuse of that part. getSiblings decides eligibility for both calculateEnabled and run: every
 * selected object must be a widget held in the same list of one container. run copies the widgets
 * into the new part, shifted so their top-left corner becomes the origin, and stores the part
 * remotely. It then executes one undoable command that swaps the originals for a Reuse placed
 * where that corner was.
 */
package com.ibm.sid.ui.rdm.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.EPoint;
import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.parts.PartsFactory;
import com.ibm.sid.model.parts.Reuse;
import com.ibm.sid.model.widgets.Widget;
import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.rdm.SIDRemoteResources;
import com.ibm.sid.ui.rdm.SIDUIRDMPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

/**
 * Moves the selected widgets into a new part in the repository and puts a use of that part in
 * their place.
 */
public class RefactorExtractRemotePartAction extends SIDSelectionAction {

	public static final String ID = "com.ibm.sid.refactor.component"; //$NON-NLS-1$

	public RefactorExtractRemotePartAction(IEditorPart editor) {
		super(editor);
		setId(ID);
		setText(Messages.RefactorExtractRemotePartAction_Text);
	}

	/**
	 * The list holding the selected widgets, when they are all widgets of one container.
	 */
	private EList<?> getSiblings(List<Widget> widgets) {
		// The size check fails whenever a selected object is not an edit part of a widget, since
		// getSelectedModels drops those; an empty selection also disables the action.
		if (widgets.isEmpty() || widgets.size() != getSelectedObjects().size())
			return null;
		Object container = widgets.get(0).eContainer();
		if (container == null)
			return null;
		for (Widget w : widgets) {
			// Widgets must share both the container and the containing feature, else they do not
			// sit in one list.
			if (w.eContainer() != container || w.eContainingFeature() != widgets.get(0).eContainingFeature())
				return null;
		}
		// The container's own list is returned, so the command below changes the model directly.
		return (EList<?>) widgets.get(0).eContainer().eGet(widgets.get(0).eContainingFeature());
	}

	protected boolean calculateEnabled() {
		return getSiblings(getSelectedModels(Widget.class)) != null;
	}

	public void run() {
		final List<Widget> widgets = getSelectedModels(Widget.class);
		@SuppressWarnings("unchecked")
		final EList<Object> siblings = (EList<Object>) getSiblings(widgets);
		String name = askName(getText(), Messages.NewRemoteResource_Name, ""); //$NON-NLS-1$
		if (siblings == null || name == null || name.trim().length() == 0)
			return;
		// Finds the top-left corner of the widgets' positions, skipping widgets without a
		// constraint. E.g. widgets at (40, 30) and (100, 10) give left 40 and top 10.
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
		for (Widget w : widgets) {
			if (w.getConstraint() != null) {
				left = Math.min(left, w.getConstraint().getX());
				top = Math.min(top, w.getConstraint().getY());
			}
		}
		// No widget had a constraint, so the part content and the reuse both sit at the origin.
		if (left == Integer.MAX_VALUE)
			left = top = 0;
		PartDocument document = PartsFactory.eINSTANCE.createPartDocument();
		document.setName(name);
		PartDiagram diagram = PartsFactory.eINSTANCE.createPartDiagram();
		diagram.setName(name);
		document.setDiagram(diagram);
		Collection<Widget> copies = EcoreUtil.copyAll(widgets);
		for (Widget copy : copies) {
			if (copy.getConstraint() != null) {
				// Copies are shifted by the corner so the part starts at the origin: (40, 30)
				// becomes (0, 20) and (100, 10) becomes (60, 0). The originals keep their
				// constraints for undo.
				copy.getConstraint().setX(copy.getConstraint().getX() - left);
				copy.getConstraint().setY(copy.getConstraint().getY() - top);
			}
		}
		diagram.getChildren().addAll(copies);
		try {
			URI created = SIDRemoteResources.create(getEditorURI(), name, MimeTypeRegistry.PART.getMimeType(), document);
			// The reuse refers to the stored diagram through a proxy: the new resource's URI plus
			// the diagram's fragment within its document.
			PartDiagram proxy = PartsFactory.eINSTANCE.createPartDiagram();
			((InternalEObject) proxy).eSetProxyURI(created.appendFragment(EcoreUtil.getURI(diagram).fragment()));
			final Reuse reuse = PartsFactory.eINSTANCE.createReuse();
			reuse.setText(name);
			reuse.setPart(proxy);
			EPoint place = DiagramFactory.eINSTANCE.createEPoint();
			// The reuse takes the corner the widgets occupied, (40, 10) in the example above.
			place.setX(left);
			place.setY(top);
			reuse.setConstraint(place);
			final List<Widget> ordered = new ArrayList<Widget>();
			final int[] positions = new int[widgets.size()];
			// Records, in list order, each selected widget and its index among the siblings, so
			// the indices come out ascending. E.g. siblings [a, b, c, d] with b and d selected
			// give positions [1, 3].
			for (int i = 0; i < siblings.size(); i++) {
				if (widgets.contains(siblings.get(i))) {
					positions[ordered.size()] = i;
					ordered.add((Widget) siblings.get(i));
				}
			}
			// The reuse goes where the first selected widget was.
			final int index = positions[0];
			execute(new Command(getText()) {
				public void execute() {
					siblings.removeAll(widgets);
					// Math.min keeps the index in range if the list shrank below it; in the
					// example, [a, c] becomes [a, reuse, c].
					siblings.add(Math.min(index, siblings.size()), reuse);
				}

				public void undo() {
					siblings.remove(reuse);
					// Re-inserting in ascending index order puts each widget back in its old slot:
					// [a, c] gets b at 1, then d at 3, giving [a, b, c, d].
					for (int i = 0; i < ordered.size(); i++)
						siblings.add(Math.min(positions[i], siblings.size()), ordered.get(i));
				}
			});
		} catch (IOException e) {
			RDMPlatform.log(SIDUIRDMPlugin.PLUGIN_ID, e);
			MessageDialog.openError(getShell(), getText(), e.getMessage());
		}
	}
}
