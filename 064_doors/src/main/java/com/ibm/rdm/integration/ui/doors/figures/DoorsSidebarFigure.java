/*
 * Builds the DOORS part of a sidebar overview: a title label in the parent figure, then a caption,
 * the link figure and the action button inside this figure. The section starts hidden.
 * refresh(DoorsConnection) either reveals the title and section, or removes both and disposes the
 * section when the connection is null or invalid. repositoryChanged keeps only DOORS events for
 * this editor's resource URL and updates the link on the UI thread.
 */
package com.ibm.rdm.integration.ui.doors.figures;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.doors.util.DoorsEvent;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.ui.sidebar.OverviewExtensionFigure;
import com.ibm.rdm.ui.sidebar.SidebarMessages;

import java.net.URL;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class DoorsSidebarFigure extends OverviewExtensionFigure {
	
	private Label doorsTitle;
	
	private DoorsLinkFigure doorsLink;
	private DoorsActionButton doorsButton;

	public DoorsSidebarFigure(Composite parentComposite, IFigure parent,
			IEditorPart editor, Font font) {
		super(parentComposite, parent, editor, font);
		// The section stays hidden until refresh reports a valid connection.
		setVisible(false);
	}
	

	public void refresh(DoorsConnection con){
		//remove our panel and doors subpanel from the overview if there is a problem with the connection
		if(con == null || !con.isValidConnection()){
			// The title was added to the parent on its own in createParentContent, so it must be
			// removed along with this figure.
			parent.remove(doorsTitle);
			parent.remove(this);
			dispose();
		} else {
			// doorsTitle and doorsLink are created in createCanvas, so both refresh methods rely
			// on it having run.
			doorsTitle.setVisible(true);
			setVisible(true);
		}
	}
	
	public void refresh(DoorsAssociation assoc) {
		doorsLink.refresh(assoc);
	}
	
	private void createParentContent(){
		doorsTitle = new Label();
		doorsTitle.setText(SidebarMessages.OverviewSection_Sync_Documents);
		doorsTitle.setForegroundColor( ColorConstants.gray);
		doorsTitle.setLabelAlignment(PositionConstants.LEFT);
		// The title stays hidden, like the section, until the connection is confirmed.
		doorsTitle.setVisible(false);
		doorsTitle.setFont(font);
		parent.add(doorsTitle);
	}
	
	@Override
	protected void createCanvas(){
		super.createCanvas();
		// The title goes into the parent after super.createCanvas, and then the three children are
		// added here in display order.
		createParentContent();
		Label docLabel = new Label(Messages.DoorsSidebarComposite_Doors);
		doorsLink = new DoorsLinkFigure(getURL());
		doorsButton = new DoorsActionButton(getParentComposite(), getEditor());
		add(docLabel);
		add(doorsLink);
		add(doorsButton);
	}
	
	private URL getURL(){
		Resource res = getEditor().getAdapter(Resource.class);
		return res.getURL(); 
	}

    public void repositoryChanged(ResourceEvent event) {
        // Any event that is not a DoorsEvent, or that is for another resource URL, is ignored.
        if(event instanceof DoorsEvent && event.url.equals(getURL())) {
            final DoorsAssociation assoc = ((DoorsEvent)event).getAssoc();
            // The association is captured before the hop, and asyncExec runs the figure update on
            // the display thread.
            Display.getDefault().asyncExec(new Runnable() {
                public void run() {
                    refresh(assoc);
                }
            });
        }
    }
}
