/*
 * Draws one project member as a dashboard row that shades itself on mouse hover. The outer
 * BorderLayout holds, in its centre, a container laid out by the nested EntryLayout with the user
 * link first and the comma-joined role labels second. setImage adds a 16x16 icon on the left. The
 * figure owns a LocalResourceManager that it passes to the link figure.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.attributegrouplist.figures.EntryFigure;
import com.ibm.rdm.ui.figures.LinkedUserFigure;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

public class UserFigure extends Figure {
    
    /**
     * MarginBorder takes top, left, bottom, right, so the row has 2 pixels on three sides and 1
     * pixel at the bottom.
     */
    static final Border MARGIN = new MarginBorder(2, 2, 1, 2);
    
    private Figure container; 
    
    Label description;
    ImageFigure icon;

    private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
    
    private LinkedUserFigure userLink;
    
    public UserFigure(User user) {     
        BorderLayout layout = new BorderLayout();
        layout.setHorizontalSpacing(4);
        setLayoutManager(layout);
        setBorder(MARGIN);        
        // Opacity lets the background color set by setHover be painted.
        setOpaque(true);
        
        container = new Figure();
        EntryLayout entryLayout = new EntryLayout();
        container.setLayoutManager(entryLayout);
        
        userLink = new LinkedUserFigure(user, resourceManager);
        container.add(userLink);
        
        // Joins the role labels, adding a separator only between entries. Roles A, B and C give
        // "A, B, C", one role gives just its label, and no roles give an empty label.
        List<Role> roles = user.getRoles();
        String roleNameList = "";
        for(int i = 0; i < roles.size(); i++)
        {
          roleNameList += roles.get(i).getLabel();
          if((i + 1) != roles.size())
          {
            roleNameList += ", ";
          }
        }
        
        description = new Label(roleNameList);
        description.setLabelAlignment(PositionConstants.LEFT);
        container.add(description);
        
        
        // In the CENTER slot the container gets the width left over after the LEFT icon and the
        // 4-pixel spacing.
        add(container, BorderLayout.CENTER);
        // Hover is tracked on the inner container, so the pointer over the left icon or the margin
        // counts as outside and restores the idle color.
        container.addMouseMotionListener(new MouseMotionListener(){

              public void mouseDragged(MouseEvent me) {
              }

              public void mouseEntered(MouseEvent me) {
                setHover(true);
              }

              public void mouseExited(MouseEvent me) {
                setHover(false);
              }

              public void mouseHover(MouseEvent me) {
              }

              public void mouseMoved(MouseEvent me) {
              }
            });
    }
    
    private void setHover(boolean hover)
    {
      if(hover)
      {
        setBackgroundColor(EntryFigure.HOVER_ENTRY_BACKGROUND);
      }
      else
      {
        setBackgroundColor(EntryFigure.TERM_BACKGROUND);
      }
    }

    public LinkedUserFigure getUserLink() {
      return userLink;
    }
    
    /**
     * Unlike a null-checked variant, every call here adds a new ImageFigure at LEFT and overwrites
     * the icon field. The preferred size is pinned to 16x16 whatever the image's size is.
     */
    public void setImage(Image image) {
      icon = new ImageFigure(image) {
          
          public Dimension getPreferredSize(int wHint, int hHint) {
              return new Dimension(16, 16);
          }
      };
      add(icon, BorderLayout.LEFT);
    }
    
    static class EntryLayout extends AbstractLayout {
        
        /**
         * Preferred size is the union of the children's sizes, meaning the widest width and the
         * tallest height, plus insets, and at least the border's preferred size. For example,
         * 90x15 and 40x16 give 90x16 before insets.
         */
        protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
            Dimension result = new Dimension();
            for (IFigure child : (List<IFigure>)container.getChildren()) {
                result.union(child.getPreferredSize());
            }
            result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
            return result.union(getBorderPreferredSize(container));
        }
        
        /**
         * One child fills the client area. Otherwise the else branch needs at least two children
         * and places only the first two.
         */
        public void layout(IFigure container) {
            Rectangle rect = container.getClientArea();
            int count = container.getChildren().size();
            if (count == 1) {
                IFigure child1 = (IFigure)container.getChildren().get(0);
                child1.setBounds(rect);
            } else {
                // With a width of 300: fifty=150 and twentyFive=75. The link gets 75 pixels and
                // the roles label starts at x+75 with a width of 225, which fills the row.
                int fifty = (int)(rect.width * 0.5);
                int twentyFive = fifty/2;
                IFigure child1 = (IFigure)container.getChildren().get(0);
                
                child1.setBounds(new Rectangle(rect.x, rect.y, twentyFive, rect.height));
                IFigure child2 = (IFigure)container.getChildren().get(1);
                child2.setBounds(new Rectangle(rect.x + twentyFive, rect.y, twentyFive + fifty, rect.height));
            }
        }
    }
}
