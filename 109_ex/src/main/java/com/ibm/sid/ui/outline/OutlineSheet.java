/*
 * Shows a part's document as a tree of its ModelElements and maps a double click back to the
 * part's graphical viewer. The tree's input is the part's Element adapter; the children of each
 * object are the ModelElement entries among its direct EMF contents, so any other contained object
 * is hidden together with everything below it. Both the input and the viewer are reached only
 * through the part's adapters.
 */
package com.ibm.sid.ui.outline;

import com.ibm.rdm.base.Element;
import com.ibm.sid.model.diagram.ModelElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The outline of the document an editor shows: its elements as a tree; a double click selects the
 * element in the editor's viewer, where it is shown.
 */
public class OutlineSheet {

	private final IAdaptable part;
	/**
	 * Null until createControl runs; getControl and setFocus check for that.
	 */
	private TreeViewer tree;

	public OutlineSheet(IAdaptable part) {
		this.part = part;
	}

	public Control createControl(Composite parent) {
		tree = new TreeViewer(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		tree.setContentProvider(new ITreeContentProvider() {
			public Object[] getChildren(Object element) {
				List<Object> children = new ArrayList<Object>();
				for (EObject child : ((EObject) element).eContents()) {
					if (child instanceof ModelElement)
						children.add(child);
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				return ((EObject) element).eContainer();
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}

			public Object[] getElements(Object input) {
				return getChildren(input);
			}

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		tree.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				ModelElement e = (ModelElement) element;
				// An element whose name is null or empty is labelled by its class display name
				// instead.
				return e.getName() != null && e.getName().length() > 0 ? e.getName() : e.getClassDisplayName();
			}
		});
		tree.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Only the first selected element is used, which fits the single-selection tree.
				reveal(((IStructuredSelection) event.getSelection()).getFirstElement());
			}
		});
		// The input is read once here; if the part later adapts to a different Element, the tree
		// keeps showing the old one.
		tree.setInput(part.getAdapter(Element.class));
		return tree.getControl();
	}

	public Control getControl() {
		return tree == null ? null : tree.getControl();
	}

	/**
	 * Selects and reveals the given element in the editor's viewer, if the viewer shows it.
	 */
	protected void reveal(Object element) {
		GraphicalViewer viewer = part.getAdapter(GraphicalViewer.class);
		if (viewer == null || element == null)
			return;
		// The registry maps model objects to their edit parts; an element with no edit part in
		// this viewer is skipped without any feedback.
		EditPart editPart = (EditPart) viewer.getEditPartRegistry().get(element);
		if (editPart != null) {
			// Selecting first and then revealing scrolls the viewer so the newly selected edit
			// part is visible.
			viewer.setSelection(new StructuredSelection(editPart));
			viewer.reveal(editPart);
		}
	}

	public void setFocus() {
		if (tree != null)
			tree.getControl().setFocus();
	}
}
