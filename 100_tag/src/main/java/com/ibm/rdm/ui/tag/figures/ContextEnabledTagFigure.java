/*
 * Adds a right-click context menu to a tag figure. On a button-3 press the figure's location is
 * moved to just below the figure and converted to absolute, then display, coordinates. A fresh
 * menu is then built on the viewer's control and shown there, holding add, remove, edit and delete
 * actions for this figure. Each press creates its own MenuManager, which is disposed after the
 * menu closes.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.actions.HeaderAddTagAction;
import com.ibm.rdm.ui.tag.actions.HeaderDeleteTagAction;
import com.ibm.rdm.ui.tag.actions.HeaderEditTagAction;
import com.ibm.rdm.ui.tag.actions.HeaderRemoveTagAction;

import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ContextEnabledTagFigure extends ActionableTagFigure {

    
    public ContextEnabledTagFigure(Tag tag, GraphicalEditPart parent) {
        super(tag, parent);
        final TagFigure fig = this;
        final GraphicalEditPart par = parent;
        this.addMouseListener(new MouseListener() {
            public void mouseDoubleClicked(MouseEvent me) {
            }

            public void mousePressed(MouseEvent me) {
                // Button 3 is the right mouse button; presses of any other button do nothing here.
                if (me.button == 3) {
                    Point pt = fig.getLocation();
                    pt.x += 0;
                    // The menu's top edge sits 2 pixels under the figure: a figure at y=10 that is
                    // 20 high gives y=32 before translation.
                    pt.y += fig.getSize().height + 2;
                    fig.translateToAbsolute(pt);

                    final MenuManager manager= new MenuManager();
                    
                    manager.add(new HeaderAddTagAction(fig));
                    manager.add(new HeaderRemoveTagAction(fig));
                    manager.add(new Separator());
                    manager.add(new HeaderEditTagAction(fig));
                    manager.add(new HeaderDeleteTagAction(fig));
                    
                    Control control = par.getViewer().getControl();
                    manager.createContextMenu(control);
                   
                    manager.getMenu().setLocation(control.toDisplay(pt.x, pt.y));
                    manager.getMenu().setVisible(true);
                    manager.getMenu().addMenuListener(new MenuAdapter() {

                        @Override
                        public void menuHidden(MenuEvent e) {
                            e.hashCode();
                            fig.repaint();
                            // Disposal is deferred to a later UI event so the menu is not torn
                            // down while SWT is still dispatching the selection of an item chosen
                            // from it.
                            Display.getCurrent().asyncExec(new Runnable() {
                                public void run() {
                                    manager.dispose();
                                }
                            });
                        }
                        
                    });
                }
            }

            public void mouseReleased(MouseEvent me) {
            }
        });
    }
   
}
