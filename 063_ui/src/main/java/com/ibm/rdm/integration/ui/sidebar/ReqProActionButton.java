/*
 * A clickable icon button that, when pressed, pops up a menu of actions for one requirement just
 * below itself. The inner listener builds a new menu on each click with two actions, an add action
 * and an open action. The add action gets the editor and a list of entries fetched from the
 * repository that holds the editor's resource. The menu is placed in screen coordinates worked out
 * from the button's position, and is disposed some time after it is hidden.
 */
package com.ibm.rdm.integration.ui.sidebar;

import com.ibm.rdm.integration.ui.actions.AddToReqProAction;
import com.ibm.rdm.integration.ui.actions.OpenInReqWebAction;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

/**
 * A button that displays the action menu for a managed requirement.
 * 
 */
public class ReqProActionButton extends Button {

	
	/**
	 * The requirement that both menu actions are built for; it is set once in the constructor.
	 */
	private Requirement requirement;
	
	public ReqProActionButton(Control control, IEditorPart editPart, Requirement req) {
		// The image is created through the shared JFace resource registry rather than directly, so
		// this button does not dispose it.
		super(JFaceResources.getResources().createImage(Icons.MANAGE_IN_REQPRO_ICON));
		
		this.requirement = req;
				
		setRolloverEnabled(true);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setOpaque(false);
		// The listener is given this button as its figure so it can place the menu under the
		// button's own bounds.
		addActionListener(new ReqProMenuActionListener(control, editPart, this));
	}
	
	/**
	 * Listens for user clicks on the button, and displays the action menu for
	 * the requirement.
	 */
	private class ReqProMenuActionListener implements ActionListener {
		
		/**
		 * The SWT control that hosts the draw2d canvas; the menu is created on it and its
		 * coordinates are mapped to the screen through it.
		 */
		private Control control;
		private IEditorPart editPart;
		private Figure fig;
		
		public ReqProMenuActionListener(Control control, IEditorPart editPart, Figure fig) {
			this.control = control;
			this.editPart = editPart;
			this.fig = fig;
		}
		
		public void actionPerformed(ActionEvent event) {
			
			Point pt = fig.getLocation();
			pt.x += 0;
			// The menu starts 2 pixels below the button's bottom edge; for a button at (10, 20)
			// with height 16, pt becomes (10, 38) before it is converted to absolute canvas
			// coordinates.
			pt.y += fig.getSize().height + 2;
			fig.translateToAbsolute(pt);
			
			// A new manager and new actions are made on each click, so the enabled state and entry
			// list are read again every time the menu opens.
			final MenuManager manager = new MenuManager();
			AddToReqProAction action = new AddToReqProAction(requirement, getEntry(), editPart);
			action.setEnabled(action.isEnabled());
			manager.add(action);
			
			OpenInReqWebAction openAction = new OpenInReqWebAction(requirement);
			openAction.setEnabled(openAction.isEnabled());
			manager.add(openAction);
			
			manager.createContextMenu(control);
			// toDisplay turns the canvas-relative point into the screen coordinates that
			// Menu.setLocation expects.
			manager.getMenu().setLocation(control.toDisplay(pt.x, pt.y));
			
			manager.getMenu().setVisible(true);
			
//			 make sure that this menu is getting disposed properly
			manager.getMenu()
				.addMenuListener(new MenuAdapter() {
					public void menuHidden(MenuEvent e) {
						e.hashCode();
                        repaint();
						// The dispose is deferred to a later event-loop turn, so the menu can
						// finish handling the hide and any pending item selection before the
						// manager and its menu are torn down.
						Display.getCurrent().asyncExec(new Runnable() {
							public void run() {
								manager.dispose();
							}
						});
					};
				});
		}

		/**
		 * Maps the editor input's URI to a URL, finds the repository that owns that resource, and
		 * fetches its entry, giving a one-element list.
		 */
		private List<Entry> getEntry() {
			try {
				URI uri = EditorInputHelper.getURI(editPart.getEditorInput());
				URL url = new URL(uri.toString());
				Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
				List<Entry> temp = new ArrayList<Entry>();
				temp.add(FetchProperties.fetch(repo.getJFSRepository(), url.toString()));
				return temp;
			} catch (MalformedURLException e) {
				// do nothing
			}
			// Reached only when the URI is not a valid URL; the add action then gets an empty list
			// instead of null.
			return new ArrayList<Entry>();
		}
	};

}
