/*
 * A sidebar section for a requirement page, holding a title, a section label, a link to the
 * managed requirement and an action button. createCanvas builds these parts, taking the
 * requirement as the first root object of the editor's EMF resource. A repository change makes the
 * link refresh on the UI thread, so its tag and enabled state follow what is in the repository.
 */
package com.ibm.rdm.integration.ui.sidebar;

import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.ui.sidebar.OverviewExtensionFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * Sidebar figure which shows the ReqPro link and actions for a requirement.
 */
public class ReqProSidebarFigure extends OverviewExtensionFigure {
	
	private ReqProLinkFigure reqproLink;
        
    public ReqProSidebarFigure(Composite parentComposite, IFigure parent, IEditorPart editor, Font font) {
    	super(parentComposite, parent, editor, font);
    }
    
    /**
     * Create the title element for this sidebar.
     */
    private void createParentContent() {
        // The gray title is added to the parent figure rather than to this figure, so it sits
        // above this section in the sidebar.
        Label reqproTitle = new Label();
        reqproTitle.setText(Messages.ReqProOverviewFactory_Manage_Requirement);
        reqproTitle.setForegroundColor(ColorConstants.gray);
        reqproTitle.setLabelAlignment(PositionConstants.LEFT);
        reqproTitle.setFont(font);
        parent.add(reqproTitle);
    }
    
	/**
	 * Create the sidebar element on-screen.
	 */
	@Override
	protected void createCanvas() {
		// The superclass builds its canvas first, and the children below are added after whatever
		// it sets up.
		super.createCanvas();
		
		// add titlebar
		createParentContent();
		
		// add section title
		Label label = new Label(Messages.ReqProSidebarFigure_ReqPro_Label);
		add(label);
		
	    // The same requirement instance is shared by the link and the button, so both act on one
	    // object.
	    Requirement req = getRequirment();
	    
		// display the link
		reqproLink = new ReqProLinkFigure(req);
		// Refreshed once right away so the link shows its text and enabled state before any
		// repository event arrives.
		reqproLink.refresh();
		add(reqproLink);
		
		// display the button
		ReqProActionButton reqProButton = new ReqProActionButton(getParentComposite(), getEditor(), req);
		add(reqProButton);
	}
	
	/**
	 * Refresh the link when the repository changes.
	 */
	@Override
	public void repositoryChanged(ResourceEvent event) {
		super.repositoryChanged(event);
	
		// asyncExec runs the refresh on the UI thread, where figure changes must be made, whatever
		// thread delivers the event.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				reqproLink.refresh();
			}
		});
	}
	
    private Requirement getRequirment() {
		Resource emfResource = getEditor().getAdapter(Resource.class);
		// Assumes the resource's first root object is the requirement; the cast fails for any
		// other content.
		return (Requirement) emfResource.getContents().get(0);
	}
}
