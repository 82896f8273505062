/*
 * Acts as the single root node of the folder filter tree, showing the input's root text and image
 * and sharing the input model of the FilterByFolderPart that created it. Lookups for the folder
 * map, the model URL and the tree root are all forwarded to that owning part, so the root and its
 * descendants read the same state.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.ICopyRPCLinkEnabled;

import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * This special element part must be created due to the special behavior of the root element in the folder tree.
 */
public class FilterByFolderRootPart extends FilterFolderAbstractPart implements ICopyRPCLinkEnabled {

	private FilterByFolderPart filterByFolderPart;

	private String text;

	private ImageDescriptor imageDescriptor;

	public FilterByFolderRootPart(FilterByFolderPart filterByFolderPart, String text, ImageDescriptor imageDescriptor) {
		this.filterByFolderPart = filterByFolderPart;
		this.text = text;
		this.imageDescriptor = imageDescriptor;
		setModel(filterByFolderPart.getModel());
	}

	protected EditPart createChild(Object model) {
		return super.createChild(model);
	}

	protected Map<String, List<FolderTag>> getFolderTreeMap() {

		return filterByFolderPart.getFolderTreeMap();
	}

	protected String getModelURL() {

		return filterByFolderPart.getModelURL();
	}

	protected FilterByFolderPart getTreeRootPart() {

		return filterByFolderPart.getTreeRootPart();
	}

	protected Image getImage() {

		// Each call asks the viewer's resource manager for an image made from the stored
		// descriptor.
		return getViewer().getResourceManager().createImage(imageDescriptor);
	}

	protected String getText() {

		return text;
	}

	public Object getAdapter(Class key) {

		// The input's adapter wins. The superclass is asked only when the input returns null, and
		// only after that does the part answer ICopyRPCLinkEnabled with itself.
		Object result = ((FilterByFolderInput) filterByFolderPart.getModel()).getAdapter(key);

		if (result == null) {
			result = super.getAdapter(key);
			if (result == null && key == ICopyRPCLinkEnabled.class) {
				return this;
			}
		}
		return result;
	}
}
