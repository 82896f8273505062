/*
 * Builds the header for a flow-diagram editor: it shows an icon found in the screen flow plugin's
 * bundle and renders no menu. getModel narrows the model to FlowDiagram, and subclasses can
 * override getHeaderImagePath to change the icon.
 */
package com.ibm.sid.ui.screenflow.ex.parts;

import com.ibm.sid.model.diagram.ModelElement;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.ui.rdm.editpart.SIDHeaderEditPart;
import com.ibm.sid.ui.screenflow.ScreenFlowPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class RPCScreenFlowHeaderEditPart<T extends FlowDiagram> extends SIDHeaderEditPart {

	
	protected static final String HEADER_ICON_PATH = "icons/full/header/screenflow_ed.png";  //$NON-NLS-1$

	
	public RPCScreenFlowHeaderEditPart(ModelElement model) {
		super(true);
        setModel(model);

	}

	
	/* (non-Javadoc)
	 * @see com.ibm.sid.ui.rdm.editpart.SIDHeaderEditPart#getModel()
	 */
	@Override
	public final FlowDiagram getModel() {
		// Throws ClassCastException if the constructor was given a model that is not a
		// FlowDiagram.
		return (FlowDiagram) super.getModel();
	}	
	

	protected ImageDescriptor getHeaderImageDescriptor() {
		// The path is resolved against the bundle root, so overriding getHeaderImagePath swaps the
		// icon.
		URL url = FileLocator.find(ScreenFlowPlugin.getDefault().getBundle(), getHeaderImagePath(), null);
		return ImageDescriptor.createFromURL(url);
	}

	protected IPath getHeaderImagePath() {
		return new Path(HEADER_ICON_PATH);
	}

	protected void createMenuContribution() {
		//empty, no menu to render
	}


}
