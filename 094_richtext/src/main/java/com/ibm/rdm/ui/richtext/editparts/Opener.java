package com.ibm.rdm.ui.richtext.editparts;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.swt.SWT;

/**
 * A mouse listener that performs a RequestConstants.REQ_OPEN request on a
 * control-click with the first mouse button.
 * 
 */
public class Opener extends MouseListener.Stub {
	
	private EditPart part;

	public Opener(EditPart part) {
		 this.part = part;
	}
	
	/**
	 * The press is consumed so ctrl-click with button 1 does not start a drag or selection; the
	 * open happens on release.
	 */
	public void mousePressed(MouseEvent me) {
		if ( me.button == 1 && me.getState() == SWT.CTRL ) {
			me.consume();
		}
	}
	
	public void mouseReleased(MouseEvent me) {
		// State holds button 1 and ctrl only, so any extra modifier skips the open.
		if ( me.getState() == (SWT.BUTTON1 | SWT.CTRL) ) {
			Request request = new Request(RequestConstants.REQ_OPEN);
			part.performRequest(request);
			me.consume();
		} 
	}
}
