/*
 * Provides a borderless DOORS-logo button whose click opens a context menu of association actions
 * for the resource in the editor, placed just below the button. The constructor attaches a private
 * listener that holds the SWT control, the editor and the button. On each click the listener
 * builds a fresh MenuManager and shows its menu. It disposes the manager asynchronously once the
 * menu hides. For a revision resource the listener shows an error dialog instead of the menu.
 */
package com.ibm.rdm.integration.ui.doors.figures;

import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.Messages;
import com.ibm.rdm.integration.doors.util.DoorsUtil;
import com.ibm.rdm.integration.ui.doors.Icons;
import com.ibm.rdm.integration.ui.doors.actions.AssociateAction;
import com.ibm.rdm.integration.ui.doors.actions.NavigateToDoorsAction;
import com.ibm.rdm.integration.ui.doors.actions.RemoveAssociationAction;
import com.ibm.rdm.integration.ui.doors.actions.SynchronizeAction;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class DoorsActionButton extends Button {

	public DoorsActionButton(Control control, IEditorPart editPart) {
		super(Icons.DOORS_LOGO.createImage());
		setRolloverEnabled(true);
		setRequestFocusEnabled(false);
	    setFocusTraversable(false);
		setOpaque(false);
		setToolTip(new Label(Messages.SynchronizeAction_Synchronize));
		// The listener gets this figure so it can place the menu from the button's own location
		// and size.
		final DoorsMenuActionListener listener = new DoorsMenuActionListener(control, editPart, this);
		addActionListener(listener);

	}

	private class DoorsMenuActionListener implements ActionListener {

		private Control control;
		private IEditorPart editPart;
		private Figure fig;

		public DoorsMenuActionListener(Control control,	IEditorPart editPart, Figure fig) {
			this.control = control;
			this.editPart = editPart;
			this.fig = fig;
		}

		@Override
		public void actionPerformed(ActionEvent event) {

			// The point starts in figure coordinates, and adding height plus 2 puts it two pixels
			// under the bottom edge. For example, a button at (10,40) that is 20 high gives
			// (10,62). translateToAbsolute then maps it to canvas coordinates, and toDisplay below
			// maps it to the screen.
			Point pt = fig.getLocation();
			pt.x += 0;
			pt.y += fig.getSize().height+2;
			fig.translateToAbsolute(pt);

			// MenuManager handles disposal of the context menu
			final MenuManager manager = new MenuManager();

			Resource res = editPart.getAdapter(Resource.class);
			
			// Only non-revision URLs get the menu, and all four actions share the one association
			// looked up from the resource URL.
			if (!ResourceUtil.isRevision(res.getURL().toString())) {
				final DoorsAssociation assoc = DoorsUtil.getDoorsAssocation(
						res.getURL());
				manager.add(new AssociateAction(assoc, editPart));
				manager.add(new NavigateToDoorsAction(assoc));
				manager.add(new SynchronizeAction(assoc, editPart));
				manager.add(new RemoveAssociationAction(assoc, editPart));
				// The menu widget exists only after createContextMenu, so this must come before
				// any getMenu call.
				manager.createContextMenu(control);
				
				manager.getMenu().setLocation(control.toDisplay(pt.x,pt.y));
				manager.getMenu().setVisible(true);

				// The listener is added after setVisible, and on hide it redraws the button before
				// the deferred disposal.
				manager.getMenu().addMenuListener(new MenuAdapter() {
					public void menuHidden(MenuEvent e) {
						e.hashCode();
						DoorsActionButton.this.repaint();
						// dispose the manager once the current event has been handled
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								manager.dispose();
							}
						});
					}
				});		
			}
			else {
				// The error dialog is parented to the active shell of the current display.
				MessageDialog.openError(Display.getCurrent().getActiveShell(), 
						com.ibm.rdm.integration.ui.doors.Messages.DoorsActionButton_RevisionError_Title,
						com.ibm.rdm.integration.ui.doors.Messages.DoorsActionButton_RevisionError_Message);
			}

		}

	}

}
