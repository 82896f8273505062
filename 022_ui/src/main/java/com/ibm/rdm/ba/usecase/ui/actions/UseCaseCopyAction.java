/*
 * Copies the selected use case diagram parts to the GEF clipboard. The selection is cut down to
 * parts with no selected ancestor and mapped to notation views plus their semantic elements. Those
 * are deep-copied with RichTextCopier, and copied nodes that sit deeper than the selection's
 * closest common ancestor get coordinates relative to that ancestor. canCopyFrom and
 * getCopyObjects are static so the cut action can reuse the same enablement rule and object
 * gathering.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.editparts.NoteAttachmentEditPart;
import com.ibm.rdm.ba.ui.diagram.actions.CopyAction;
import com.ibm.rdm.ba.ui.diagram.actions.PasteAction;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.AssociationEditPart;
import com.ibm.rdm.ba.usecasecontext.SystemBoundary;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.tools.ToolUtilities;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class UseCaseCopyAction extends CopyAction {

	/**
	 * Cast in the constructor, so creating this action for a part that is not a BaseDiagramEditor
	 * throws ClassCastException.
	 */
	private BaseDiagramEditor editor;

	public UseCaseCopyAction(IWorkbenchPart part) {
		super(part);
		this.editor = (BaseDiagramEditor) part;
	}

	protected boolean calculateEnabled() {
		return canCopyFrom(editor);
	}

	public void run() {

		@SuppressWarnings("unchecked")
		List<EditPart> selection = ToolUtilities
				.getSelectionWithoutDependants(editor
						.getActiveGraphicalViewer());
		// getCopyObjects filters dependants again, skips association and note-attachment parts,
		// and adds each view before its semantic element.
		Collection<EObject> objects = getCopyObjects(selection);

		RichTextCopier copier = new RichTextCopier();
		// copyReferences runs only after copyAll has created every copy; copier.get below then
		// looks up the copy made for an original view.
		Collection<EObject> copiedObj = copier.copyAll(objects);
		copier.copyReferences();

		// adjust copied view's location to make it relative to selected node's
		// closest common parent node.

		EditPart commonParent = findCommonParent(selection);

		// Parts whose parent is the common parent already hold coordinates relative to it, so only
		// deeper parts are rebased. For example, with one part directly on the diagram and one
		// inside a nested container, only the nested one is translated.
		for (EditPart selectedEp : selection) {
			if (selectedEp.getParent() != commonParent) {
				EObject copiedNode = copier
						.get(selectedEp.getModel());

				// Only Node views carry a layout constraint to adjust; other copied views are left
				// as copied.
				if (copiedNode instanceof Node)
					translateBoundsToCommonParent(selectedEp, commonParent,
							(Node) copiedNode);
			}
		}

		Clipboard.getDefault().setContents(copiedObj);
		ActionRegistry registry = (ActionRegistry) editor
				.getAdapter(ActionRegistry.class);
		IAction paste = registry.getAction(ActionFactory.PASTE.getId());
		if (paste != null) {
			paste.setEnabled(true);
		}
		// UseCasePasteAction offsets each paste by its paste count, so resetting it here makes a
		// fresh copy start that offset over.
		if (paste instanceof PasteAction) {
			((PasteAction) paste).resetPasteCount();
		}
	}

	/**
	 * Starts from the first part's parent and climbs until it is an ancestor of every other part's
	 * parent. For example, with parts under X/Y/A and under X/B, it climbs from Y to X. A null or
	 * root result falls back to the diagram edit part.
	 */
	private EditPart findCommonParent(List<EditPart> selection) {

		EditPart result = null;

		if (!selection.isEmpty()) {

			EditPart current;
			EditPart e;

			result = selection.get(0).getParent();

			for (int i = 1; i < selection.size(); i++) {

				current = selection.get(i);
				// Walks up from the current part's parent looking for result; if result is not
				// found, result itself moves one level up and the search repeats.
				for (;;) {
					if (result == null)
						break;

					e = current.getParent();
					while (e != null) {
						if (e == result)
							break;

						e = e.getParent();
					}
					if (e == null) {
						// result is not an ancestor of the current part,
						// try the next level up
						result = result.getParent();
					} else {
						// result is an ancestor of the current part
						break;
					}
				}
			}
		}

		// if none exist use diagram editpart.
		if (result == null || result instanceof RootEditPart)
			result = editor.getDiagramEditPart();

		return result;
	}

	/**
	 * Copies the selected figure's bounds and applies translateToParent for each figure from the
	 * selected one up to, but not including, the common parent's figure. The resulting x, y and
	 * size are written into the copied node's constraint.
	 */
	private void translateBoundsToCommonParent(EditPart selectedEp,
			EditPart commonParent, Node copiedNode) {

		IFigure selectedFigure = ((GraphicalEditPart) selectedEp).getFigure();
		IFigure commonParentFigure = ((GraphicalEditPart) commonParent)
				.getFigure();
		Rectangle bounds = selectedFigure.getBounds().getCopy();

		IFigure f = selectedFigure;
		while (f != null && f != commonParentFigure) {
			f.translateToParent(bounds);
			f = f.getParent();
		}

		Object constraint = copiedNode.getLayoutConstraint();
		if (constraint instanceof Location) {
			((Location) constraint).setX(bounds.x);
			((Location) constraint).setY(bounds.y);
		}
		// A Bounds is also a Location, so it gets both updates. Only a positive stored width or
		// height is overwritten, so a non-positive stored size stays as it was.
		if (constraint instanceof Bounds) {
			if (((Bounds) constraint).getWidth() > 0)
				((Bounds) constraint).setWidth(bounds.width);
			if (((Bounds) constraint).getHeight() > 0)
				((Bounds) constraint).setHeight(bounds.height);
		}

	}
	
	/**
	 * Indicates whether the actual selection can be copied. False for Association(s).
	 */
	public static boolean canCopyFrom( BaseDiagramEditor editor ){
		// Enabled only for a non-empty selection that contains no association, note attachment or
		// connection name part.
		GraphicalViewer viewer = editor.getActiveGraphicalViewer();
		if ( editor == null || viewer == null ) 
			return false;
		List<EditPart> parts = viewer.getSelectedEditParts();
		if ( parts.size() == 0 ){ 
		    return false;
		}
		for( EditPart ep : parts)
			// cannot copy association...
			if ( ( ep instanceof AssociationEditPart) ||
					( ep instanceof NoteAttachmentEditPart ) || 
                    ( ep instanceof ConnectionNameEditPart ) )
				return false;
		return true;
	}

    /**
     * Get the set of EObjects which represents what we are copying to the paste
     * buffer
     * 
     * @param parts
     *            - selected EditParts
     * @return the set of EObjects which represent the model elements that the given edit parts represent
     */
    public static Collection<EObject> getCopyObjects(List<EditPart> parts) {
        // Only parts with no selected ancestor contribute, since descendants are copied along with
        // their ancestors' views.
        Collection<EObject> objects = new ArrayList<EObject>();
        List<EditPart> roots = ToolUtilities
                .getSelectionWithoutDependants(parts);

        for (EditPart ep : roots) {
            if ((ep instanceof AssociationEditPart)
                    || (ep instanceof NoteAttachmentEditPart)) {
                // Non-copyable edit parts.
            } else {
                View view = (View) ep.getModel();
                objects.add(view);
                EObject element = view.getElement();
                if (element != null) {
                    objects.add(element);
                    // A system boundary's use case references are added as separate entries as
                    // well, next to the boundary itself.
                    if (element instanceof SystemBoundary) {
                        objects.addAll(((SystemBoundary) element)
                                .getUsecaseref());
                    }
                }
            }
        }
        return objects;
    }

}
