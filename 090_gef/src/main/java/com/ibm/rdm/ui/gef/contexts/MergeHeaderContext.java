package com.ibm.rdm.ui.gef.contexts;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editparts.MergeHeaderEditPart;
import com.ibm.rdm.ui.gef.operations.IResourceSaveHandler;
import com.ibm.rdm.ui.gef.operations.IResourceSaveable;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;

/**
 * Shows the merge header, with its Save and Cancel buttons, above an edit model that is being
 * merged with one of its revisions.
 */
public class MergeHeaderContext extends GraphicalViewerContext<EditModel> {

	private final IResourceSaveHandler saveHandler;

	/**
	 * @param saveHandler the handler that saves the merged model
	 */
	public MergeHeaderContext(IResourceSaveHandler saveHandler) {
		this.saveHandler = saveHandler;
	}

	protected GraphicalViewer createGraphicalViewer() {
		// A plain viewer, without the scrolling that the default viewer has.
		return new GraphicalViewerImpl();
	}

	protected boolean doRegisterContextMenu() {
		// hookControl then returns early, so createContextMenu is never called for the header.
		return false;
	}

	protected EditPartFactory getEditPartFactory() {
		return new EditPartFactory() {
			public EditPart createEditPart(EditPart context, Object model) {
				// Every model reaching this factory is cast to IResourceSaveable; a model of any
				// other type throws ClassCastException.
				return new MergeHeaderEditPart((IResourceSaveable) model, saveHandler);
			}
		};
	}
}
