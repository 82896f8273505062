/*
 * Shows one repository entry as a leaf tree node. It uses the entry's short name as the label and
 * a folder-type icon looked up for that name. An open request opens an editor on the entry's URL,
 * and the URL is also offered as an adapter. Child visuals are deliberately empty because the node
 * never has children.
 */
package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class ResourceEditPart extends AbstractTreeEditPart {

	Entry entry;

	/**
	 * No-op because this node never has children.
	 */
	protected void addChildVisual(EditPart child, int index) {
		// leaf
	}
	
	protected void createEditPolicies() {
		// none
	}

	protected void removeChildVisual(EditPart child) {
		// leaf
	}	

	public DragTracker getDragTracker(Request req) {
		return new DragTreeItemsTracker(this);
	}	

	protected Image getImage() {
		// The icon is looked up for the folder MIME type together with the entry's short name.
		ImageDescriptor icon = DocumentUtil.lookupImageDescriptor(MimeTypeRegistry.FOLDER.getMimeType(), entry.getShortName());
		return getViewer().getResourceManager().createImage(icon);
	}

	public ResourceEditPart(Entry entry) {
		this.entry = entry;
	}

	
	protected String getText() {
		return entry.getShortName();
	}

	private void performOpen() {
		URI uri  = URI.createURI(entry.getUrl().toString());
		EditorInputHelper.openEditor(uri);
	}
	
	/**
	 * Only "open" requests are handled; the inherited request handling is not called.
	 */
	public void performRequest(Request req) {
		if (req.getType() == "open") { //$NON-NLS-1$
			performOpen();
		}
	}
	
	public Object getAdapter(Class key) {
		if (key == URL.class) {
			return entry.getUrl();
		}
		return super.getAdapter(key);
	}	
}
