/*
 * Each GEF edit part here shows one recently active artifact as a RecentActivityEntryFigure, with
 * an icon chosen from the artifact's MIME type. It creates the icon image when the figure is built
 * and destroys it in removeNotify. An open request opens an editor on the artifact. A null entry,
 * which the group edit part passes for its loading placeholder, gives a figure with no icon that
 * ignores open requests.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.sidebar.recent.figures.RecentActivityEntryFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;

/**
 * Shows a single recently active resource. This EditPart does *not* extend from EntryEditPart.
 */
public class RecentActivityEntryEditPart extends AbstractGraphicalEditPart {
	protected RecentArtifactInfo entry;
	protected ResourceManager resourceManager;

	/**
	 * Set only when createFigure runs with a non-null entry, and kept so removeNotify can release
	 * the image made from this same descriptor.
	 */
	private ImageDescriptor imageDesc;

	public RecentActivityEntryEditPart(RecentArtifactInfo entry, ResourceManager resourceManager) {
      this.entry = entry;
		this.resourceManager = resourceManager;
   }
	
	protected IFigure createFigure() {
		RecentActivityEntryFigure figure = new RecentActivityEntryFigure(entry, resourceManager);
		if (entry != null) {
		   String mimeType = entry.getMimeType();
		   String extension = MimeTypeRegistry.findExtensionForMimeType(mimeType);
			String filename = "";
			if (extension != null && extension.length() > 0) {
				filename = "a." + extension;
			}
			imageDesc = DocumentUtil.lookupImageDescriptor(mimeType, filename);
			figure.setImage(resourceManager.createImage(imageDesc));
		}
		return figure;
	}
	
	
	protected void createEditPolicies() {
	}
	
    @Override
	public void removeNotify() {
		// Stays null for a null entry or when a subclass builds its own figure, so no image is
		// destroyed then.
		if(imageDesc != null){
			this.resourceManager.destroyImage(imageDesc);
		}
		super.removeNotify();
	}

	@Override
	public void performRequest(Request req) {
		// Open requests turn the entry's URL into an EMF URI for the editor; every other request
		// type goes to the superclass.
		if (RequestConstants.REQ_OPEN == req.getType())
		{
			if (entry != null) {
				URI uri = URI.createURI(entry.getUrl().toString());
				EditorInputHelper.openEditor(uri, entry);
			}
		}
		else
			super.performRequest(req);
	}
	
    
}
