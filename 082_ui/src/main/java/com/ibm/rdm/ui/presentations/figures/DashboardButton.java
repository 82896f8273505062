/*
 * Makes a GradientButton with white bold tab-font text, and a press on it opens a PopupDialog just
 * below the button's lower-left corner. The dialog must be supplied through setPopupDialog before
 * the first press, because showMenu calls create and open on it directly.
 */
package com.ibm.rdm.ui.presentations.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class DashboardButton extends GradientButton {

	Composite referenceComposite;
	PopupDialog popupInformationControl;
	
	public DashboardButton(Composite composite, String title) {
		super(title);
		referenceComposite = composite;
		label.setForegroundColor(ColorConstants.white);
		label.setFont(PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getFontRegistry().getBold("org.eclipse.ui.workbench.TAB_TEXT_FONT")); //$NON-NLS-1$
		label.setTextPlacement(8);
		addMouseListener(new MouseListener.Stub() {

			@Override
			public void mousePressed(MouseEvent me) {
				showMenu();
			}	
			
		});
	}

	public void setPopupDialog(PopupDialog popupDialog){
		this.popupInformationControl = popupDialog;
	}
	
	protected void showMenu() {
		// create() comes first so that the dialog's shell exists and can be moved before open()
		// shows it.
		popupInformationControl.create();
		IFigure figure = this;
		// Starts from the bounds origin, moves 2 pixels right and down by the figure's height,
		// then converts to canvas and then display coordinates through referenceComposite. For
		// example, bounds at (10,20) with height 24 give (12,44) before translation.
		Point pt = figure.getBounds().getLocation();
		pt.x+=2;
		pt.y+= figure.getSize().height;
		figure.translateToAbsolute(pt);
		org.eclipse.swt.graphics.Point p = referenceComposite.toDisplay(pt.x, pt.y);
		popupInformationControl.getShell().setLocation(p);
		popupInformationControl.open();
	}
	
}
