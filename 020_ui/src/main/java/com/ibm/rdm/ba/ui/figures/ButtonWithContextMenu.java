/*
 * Toolbar button that pops up a context menu just below itself when clicked, with subclasses
 * supplying the menu through getMenuManager. On each action the menu is anchored under the icon,
 * else the label, else the appended figure or the contents figure. That point is converted to
 * screen coordinates through the parent edit part's viewer canvas, and the menu is shown there.
 * When the menu hides, the button repaints and the manager is disposed asynchronously.
 */
package com.ibm.rdm.ba.ui.figures;

import com.ibm.rdm.ui.gef.figures.ToolbarButton;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

public abstract class 
ButtonWithContextMenu extends ToolbarButton
{
	private GraphicalEditPart parentEditPart;
	
	public ButtonWithContextMenu( GraphicalEditPart graphicalEditPart  )
	{
		this.parentEditPart = graphicalEditPart;
		addActionListener( new ActionListener() {

			public void 
			actionPerformed(ActionEvent event) {
				showMenu();
			}
		});
	}
	
	private void
	showMenu()
	{
        GraphicalEditPart part = parentEditPart;
        Figure contentsFigure = this.contentsFigure;
        Figure f = null;
        if ( iconImageFigure != null )
        	f = iconImageFigure;
        else if(buttonLabel != null )
        	f = buttonLabel;
        // With neither icon nor label, a figure-typed appended figure is the anchor; otherwise the
        // whole contents rectangle is.
        if ( f == null)
        {
        	if ( appendedFigure instanceof Figure)
        		f = (Figure)appendedFigure;
        	else
        		f = contentsFigure;
        }
        // The anchor point is moved to 2 pixels below the anchor's bottom edge; an anchor at y 10
        // with height 20 gives y 32.
        Point pt = f.getLocation(); 
        pt.x += 0;
        pt.y += f.getSize().height + 2;
        // Converts to the viewer canvas's coordinates, which toDisplay then turns into screen
        // coordinates for the menu.
        contentsFigure.translateToAbsolute(pt);
        // The viewer's control must be a Canvas, or this cast throws.
        Canvas c = (Canvas)part.getViewer().getControl();
        org.eclipse.swt.graphics.Point p = c.toDisplay(pt.x,pt.y);
        final MenuManager menuManager = getMenuManager();
        menuManager.createContextMenu(c);
        menuManager.getMenu().setLocation(p);
        menuManager.getMenu().setVisible(true);
        menuManager.getMenu().addMenuListener( new MenuAdapter(){
            
        	public void
        	menuHidden(MenuEvent e){
        		repaint();
        		/* dispose the menu manager once the current event has finished */
        		Display.getCurrent().asyncExec(new Runnable(){
					public void run() {
						menuManager.dispose();
					}
        		});
        	}
        });
    
	}
	
	protected abstract MenuManager
	getMenuManager();
	
	protected GraphicalEditPart 
	getParentEditPart()
	{
		return parentEditPart;
	}
}
