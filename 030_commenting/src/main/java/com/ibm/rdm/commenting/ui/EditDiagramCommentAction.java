package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.highlight.Highlight;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Version of the EditCommentAction that lets you specify a target EditPart.  If no target is specified,
 * it defaults to the viewer contents when that represents an element.
 *
 */
public class EditDiagramCommentAction extends EditCommentAction {

	private EditPartViewer viewer;
	private EditPart diagram;
	
	// replaces the inherited action id on this action only
	@Override
	protected void init() {
		super.init();
		setId(Highlight.DIAGRAMCOMMENT.getActionId());
		setActionDefinitionId(Highlight.DIAGRAMCOMMENT.getActionId());
	}
	
	public EditDiagramCommentAction(IWorkbenchPart part, EditPartViewer viewer)
	{
		this(part, viewer, null);
	}
	
	public EditDiagramCommentAction(IWorkbenchPart part,EditPartViewer viewer, EditPart diagram)
	{
		super(part, viewer);
		this.viewer = viewer;
		this.diagram = diagram;
	}
	
	@Override
	protected EditPart getSelectedPart() {
		// An explicit target wins; otherwise the viewer contents are used only if their model is
		// an Element.
		if (diagram != null)
			return diagram;
		EditPart editPart = this.viewer.getContents();
		if(editPart.getModel() instanceof Element) {
			return editPart;
		} else {
			return null;
		}
	}
}
