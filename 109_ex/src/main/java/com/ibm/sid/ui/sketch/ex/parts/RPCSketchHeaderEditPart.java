package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart;
import com.ibm.sid.ui.sketch.SketchPlugin;
import com.ibm.sid.ui.sketch.contexts.SketchDiagramContext;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The header editpart for a sketch
 */
public class RPCSketchHeaderEditPart<T extends SketchDiagram> extends SIDSketchHeaderEditPart {
	protected static final String HEADER_ICON_PATH = "icons/header/sketch_ed.png"; //$NON-NLS-1$

	public RPCSketchHeaderEditPart(EObject model) {
		// The model is set after the constructor, so getModel is only valid once this line has
		// run.
		super(true);
		setModel(model);
	}

	final public SketchDiagram getModel(){
		return (SketchDiagram)super.getModel();
	}

	/**
	 * @return an image descriptor for the header icon
	 */
	@Override
	protected ImageDescriptor getHeaderImageDescriptor(){
		// get the icon 
		URL url = FileLocator.find(SketchPlugin.getDefault().getBundle(), getHeaderImagePath(), null);
		return ImageDescriptor.createFromURL(url);
	}
	
	
	/**
	 * @return path of the file under the plugin for this documents header image
	 */
	protected IPath getHeaderImagePath() {
		return new Path(HEADER_ICON_PATH);
	}
	
	protected void createMenuContribution() {
		// No menu contributions for the header
	}

	/**
	 * @return the master diagram if it lives in another resource, otherwise null
	 */
	protected UIDiagram getExternalSketch() {
		// Example: if the master lives in the same resource as this diagram, this returns null. If
		// it lives in another resource, the master is returned.
		UIDiagram master = null;
		master = getModel().getMaster();
		if (master != null) {
			Resource res = master.eResource();
			Resource masterRes = getModel().eResource();
			if (res == masterRes)
				master = null;
		}
		return master;
	}

	private SketchDiagramContext getSketchDiagramContext() {
		// The sketch context is found through the parent of the header viewer's context. This
		// returns null if that context is not registered.
		UIContext context = GraphicalViewerContext.contextFor(getViewer()).getParent();
		SketchDiagramContext frameContext = (SketchDiagramContext) context.findContext("rdm.context.sketch"); //$NON-NLS-1$
		return frameContext;
	}

	@Override
	protected MenuManager getMasterDropdownMenu() {
		MenuManager menuManager = super.getMasterDropdownMenu();

		UIContext context = getSketchDiagramContext();
		if (context != null) {
			// Add the master removal link
			ActionService service = (ActionService) context.findService(ActionService.class);			
			// This assumes the action service has registered "sid.master.remove". The remove entry
			// appears only when a sketch context is found.
			menuManager.add(service.findAction("sid.master.remove")); //$NON-NLS-1$
		}
		return menuManager;
	}
}
