package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.ui.gef.editpolicies.TextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart;
import com.ibm.sid.ui.sketch.SketchPlugin;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The editpart for the gui part
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RPCPartHeaderEditPart <T extends PartDiagram> extends SIDSketchHeaderEditPart {
	// Path relative to the sketch plugin bundle.
	protected static final String HEADER_ICON_PATH = "icons/header/part_ed.png"; //$NON-NLS-1$

	public RPCPartHeaderEditPart(EObject model) {
		// The true flag is passed to SIDSketchHeaderEditPart as it stands. The model is set
		// straight after construction.
		super(true);
		setModel(model);
	}

	// Narrows the model type. Any model that is not a PartDiagram fails the cast.
	final public PartDiagram getModel(){
		return (PartDiagram) super.getModel();
	}

	/**
	 * @return path of the file under the plugin for this documents header image
	 */
	protected IPath getHeaderImagePath() {
		return new Path(HEADER_ICON_PATH);
	}
	
	/**
	 * @return an image descriptor for the header icon
	 */
	@Override
	protected ImageDescriptor getHeaderImageDescriptor(){
		// get the icon 
		URL url = FileLocator.find(SketchPlugin.getDefault().getBundle(), getHeaderImagePath(), null);
		// If the icon is missing from the bundle, FileLocator.find returns null and that null is
		// passed on here.
		return ImageDescriptor.createFromURL(url);
	}
	
	protected void createMenuContribution() {
		// No menu contributions for the header
	}


	@Override
	protected void createEditPolicies()
	{	
		// direct edit of the name with live feedback
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new TextualLiveFeedbackDirectEditPolicy(BasePackage.Literals.ELEMENT__NAME, (HeaderFigure)getFigure()));
		
	}
}
