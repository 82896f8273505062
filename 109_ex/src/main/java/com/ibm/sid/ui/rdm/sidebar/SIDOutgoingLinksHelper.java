package com.ibm.sid.ui.rdm.sidebar;

import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The outgoing links of the sketching document an editor shows (the links of all its elements),
 * for the editor's links sidebar.
 */
public class SIDOutgoingLinksHelper extends OutgoingLinksHelper {

	private final EditModel editModel;

	public SIDOutgoingLinksHelper(IWorkbenchPart part) {
		super(part, null, null);
		editModel = part.getAdapter(EditModel.class);
	}

	protected Resource getResource() {
		// Assumes the part adapts to an EditModel; the links come from its current resource.
		return editModel.getResource();
	}

	/**
	 * Nothing to release: the links are read from the edit model when asked for.
	 */
	public void dispose() {
	}
}
