/*
 * Header for one storyboard frame, titled with the frame's 1-based position and name, with a
 * left-aligned link to the storyboard home page. The frame name can be edited in place, and the
 * menu gains home-page and refactor actions. The master dropdown gains a remove action from the
 * sketch context. setModel also passes the model to the nested description edit part, and it
 * unregisters the old model and registers the new one only while the part is active.
 */
package com.ibm.sid.ui.storyboard.ex.parts;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.editpolicies.TextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.ActionLinkConfigurator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;
import com.ibm.rdm.ui.header.figures.HeaderFigure;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.rdm.editpart.SIDHeaderDescriptionEditPart;
import com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart;
import com.ibm.sid.ui.sketch.contexts.SketchDiagramContext;
import com.ibm.sid.ui.storyboard.StoryboardPlugin;
import com.ibm.sid.ui.storyboard.ex.Messages;
import com.ibm.sid.ui.storyboard.ex.contexts.RPCRootStoryboardContext;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.Request;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Header edit part for a storyboard frame.
 *
 */
public class RPCFrameHeaderEditPart<TEObject extends Frame> extends SIDSketchHeaderEditPart {

	/**
	 * Resolved against the StoryboardPlugin bundle in getHeaderImageDescriptor.
	 */
	protected static final String HEADER_ICON_PATH = "icons/header/storyboard_ed.png"; //$NON-NLS-1$

	public RPCFrameHeaderEditPart(EObject model, IHeaderCustomization headerCustomization) {
		super(true, headerCustomization);
		// At construction the part is not yet active, so setModel only stores the model here and
		// does no registering or refreshing.
		setModel(model);
	}

	protected SIDHeaderDescriptionEditPart createDescriptionEditPart() {
		// setModel does nothing for the same model; otherwise it unregisters the old model before
		// the switch, then registers and refreshes the new one, and only while active.
		return new SIDHeaderDescriptionEditPart(getModel()){
			
			public void setModel(Object model) {
				if (getModel() != model) {
					if (getModel() != null  && isActive())
						unregisterModel();
					super.setModel(model);
					if (getModel() != null  && isActive()) {
						registerModel();
						refreshVisuals();
					}
				}
			}
			
		};
	}

	@Override
	protected void createEditPolicies() {
		// Edits write the element's name attribute, with live text feedback drawn on the header
		// figure.
		installEditPolicy("DirectEditPolicy", new TextualLiveFeedbackDirectEditPolicy( //$NON-NLS-1$
				BasePackage.Literals.ELEMENT__NAME,
				(HeaderFigure)getFigure()));
	}

	protected IFigure createFigure() {
		HeaderFigure figure = (HeaderFigure) super.createFigure();
		// Index 0 places the home-page link before the other left-aligned items.
		figure.addLeftAligned(getGoToHomePageFigure(), 0);
		return figure;
	}

	protected void createMenuContribution() {
		MenuManager menuManager = getMenuManager();
		menuManager.add(new Separator());
		addActionContributionItem("com.ibm.sid.goHomePage"); //$NON-NLS-1$
		addActionContributionItem("com.ibm.sid.refactor.sketch"); //$NON-NLS-1$		
	}

	protected UIDiagram getExternalSketch() {
		UIDiagram master = null;
		master = getModel().getMaster();
		// A master stored in the frame's own resource is not external, so only a master from
		// another resource is returned.
		if (master != null && master.eResource() == getModel().eResource())
			master = null;
		return master;
	}

	private String getFrameTitle() {
		StringBuilder sb = new StringBuilder();
		// indexOf is 0-based, so the third frame gives "3. ".
		sb.append(getModel().getStoryboard().getFrames().indexOf(getModel()) + 1);
		sb.append('.');
		sb.append(' ');
		String frameName = getModel().getName();
		// A frame with no name shows the enter-title prompt instead.
		sb.append(frameName == null? Messages.RPCFrameHeaderEditPart_Enter_title : frameName);
		return sb.toString();
	}

	private IFigure getGoToHomePageFigure() {
		ExLabel actionFigure = null;
		IAction gotoHomePageAction = findAction("com.ibm.sid.goHomePage"); //$NON-NLS-1$
		// The link label is created only if the home-page action is registered; otherwise null is
		// returned.
		if (gotoHomePageAction != null) {
			actionFigure = new ExLabel();
			// The configurator wires the label to run the action in this viewer; the link text is
			// the action's tooltip.
			new ActionLinkConfigurator(actionFigure, gotoHomePageAction, getViewer());
			actionFigure.setText(gotoHomePageAction.getToolTipText());
		}
		return actionFigure;
	}

	protected ImageDescriptor getHeaderImageDescriptor() {
		URL url = FileLocator.find(StoryboardPlugin.getDefault().getBundle(), getHeaderImagePath(), null);
		return ImageDescriptor.createFromURL(url);
	}

	protected IPath getHeaderImagePath() {
		return new Path(HEADER_ICON_PATH);
	}

	protected MenuManager getMasterDropdownMenu() {
		MenuManager menuManager = super.getMasterDropdownMenu();
		UIContext context = getSketchDiagramContext();
		// Without a sketch context the remove-master action is not added.
		if (context != null) {
			ActionService service = (ActionService) context
			.findService(ActionService.class);
			menuManager.add(service.findAction("sid.master.remove")); //$NON-NLS-1$
		}
		return menuManager;
	}
	
	@Override
	public final Frame getModel() {
		return (Frame) super.getModel();
	}

	protected IAction getRenameArtifactAction() {
		IAction action = super.getRenameArtifactAction();
		// Relabels the inherited rename action for frames.
		action.setText(Messages.RPCFrameHeaderEditPart_RenameActionText);
		return action;
	}

	private SketchDiagramContext getSketchDiagramContext() {
		// Expects the viewer context's parent to be the storyboard root context, and looks up the
		// sketch context by its id.
		RPCRootStoryboardContext context = (RPCRootStoryboardContext) GraphicalViewerContext
		.contextFor(getViewer()).getParent();
		SketchDiagramContext frameContext = (SketchDiagramContext) context
		.findContext("rdm.context.sketch"); //$NON-NLS-1$

		return frameContext;
	}
	
	/**
	 * @see com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart#performDirectEdit(org.eclipse.gef.Request)
	 * Edits the frame name directly in the header.
	 */
	protected void performDirectEdit(Request request) {
		if (canPerformDirectEdit()) {
			HeaderFigure header = (HeaderFigure)getFigure();
			// The editor starts with the current frame name in the header's text font and checks
			// input with the inherited validator.
			TextDirectEditManager.show(this, new TextFigureLocator(header), getModel().getName(), header.getTextFont(), validator);
		}
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// The description part is refreshed too, so it matches the header after a model change.
		if(descriptionEditPart != null)
			descriptionEditPart.refreshVisuals();
		((HeaderFigure) getFigure()).setText(getFrameTitle());
	}
	
	@Override
	public void setModel(Object model) {
		if (getModel() != model) {
			if (getModel() != null  && isActive()) {
				unregisterModel();
			}
			super.setModel(model);
			// The description part switches to the same frame before the header registers the new
			// model.
			if(descriptionEditPart != null)
				descriptionEditPart.setModel(model);
			if (getModel() != null  && isActive()) {
				registerModel();
				refreshVisuals();
			}
		}
	}

	/**
	 * @see com.ibm.sid.ui.rdm.editpart.SIDSketchHeaderEditPart#updateTitleFromBackgroundThread()
	 */
	protected void updateTitleFromBackgroundThread() {
		// Intentionally empty
	}
	
}
