/*
 * Shows one folder of a folder filter tree as a GEF edit part whose model is a FolderTag, using
 * the folder's name and a shared folder icon. Root-level data such as the folder tree map is not
 * held here but fetched from the tree root part, reached by walking up parent parts. The part
 * adapts to FolderTag, Tag and URL and installs a folder edit policy in the container role.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.editparts.policies.FolderEditPolicy;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.EditPolicy;
import org.eclipse.swt.graphics.Image;

public class FilterFolderPart extends FilterFolderAbstractPart {

	public FilterFolderPart(FolderTag folder) {
		setModel(folder);
	}

	@Override
	protected FilterByFolderPart getTreeRootPart() {
		// Each nested folder asks its parent, so every parent must be a FilterFolderAbstractPart;
		// the walk ends only at a part whose override does not delegate further.
		return ((FilterFolderAbstractPart) getParent()).getTreeRootPart();
	}
	
	@Override
	public Object getAdapter(Class key) {
		// FolderTag and Tag requests both return the same model object; URL requests return the
		// folder's own URL.
		if( key == FolderTag.class || key == Tag.class )
			return getModel();
		
		if( key == URL.class ) {
			return getModel().getURL();
		}
		
		return super.getAdapter(key);
	}

	@Override
	public FolderTag getModel() {
		return (FolderTag) super.getModel();
	}

	protected String getText() {
		return getModel().getName();
	}

	protected Image getImage() {
		return getViewer().getResourceManager().createImage(Icons.FOLDER_ICON);
	}

	@Override
	protected String getModelURL() { 
		return getModel().getURL().toString();
	}
	
	@Override
	protected Map<String, List<FolderTag>> getFolderTreeMap() {
		return getTreeRootPart().getFolderTreeMap();
	}
	
	protected void createEditPolicies() {
		installEditPolicy( EditPolicy.CONTAINER_ROLE, new FolderEditPolicy(getModel()) );
	}

}
