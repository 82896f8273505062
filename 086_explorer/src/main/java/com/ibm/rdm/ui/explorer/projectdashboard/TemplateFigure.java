/*
 * Draws one template entry as a dashboard row that shades itself on mouse hover. The outer figure
 * uses a BorderLayout with 4 pixels of horizontal spacing. Its centre holds a container laid out
 * by the nested EntryLayout, with the template link first and the template's MIME type name
 * second. setImage can put a 16x16 icon on the left. The figure owns a LocalResourceManager that
 * it hands to the link figure and uses in getImage, so images made through it are tracked
 * together.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.ui.attributegrouplist.figures.EntryFigure;
import com.ibm.rdm.ui.figures.LinkedTemplateFigure;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Button;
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
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;

public class TemplateFigure extends Figure {
    
    /**
     * MarginBorder takes top, left, bottom, right, so the row has 2 pixels on three sides and 1
     * pixel at the bottom.
     */
    static final Border MARGIN = new MarginBorder(2, 2, 1, 2);

    private Figure container; 
    private TemplateEntry template;
    
    Label name;
    Label description;
    ImageFigure icon;
    Button delete;
    
    private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
    
    private LinkedTemplateFigure templateLink;
    
    public TemplateFigure(TemplateEntry template) {     
        this.template = template;
        BorderLayout layout = new BorderLayout();
        layout.setHorizontalSpacing(4);
        setLayoutManager(layout);
        setBorder(MARGIN);
        
        // Opacity is what makes the background color chosen by setHover get painted at all.
        setOpaque(true);
        
        container = new Figure();
        EntryLayout entryLayout = new EntryLayout();
        container.setLayoutManager(entryLayout);
        
        templateLink = new LinkedTemplateFigure(this.template, resourceManager);
        container.add(templateLink);
        
        // The second column shows the registry's name for the template's MIME type, not any text
        // stored on the template itself.
        description = new Label(MimeTypeRegistry.findNameForMimeType(this.template.getMimeType()));
        description.setLabelAlignment(PositionConstants.LEFT);
        container.add(description);
        
        // In the CENTER slot the container takes whatever width is left after the optional LEFT
        // icon and the 4-pixel spacing.
        add(container, BorderLayout.CENTER);
        // Hover is tracked on the inner container rather than on the whole row. Moving the pointer
        // onto the left icon or the margin therefore counts as leaving and clears the highlight.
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
    
    /**
     * Switches between the two shared EntryFigure colors, so hovered and idle rows match the other
     * entry lists that use them.
     */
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

    public LinkedTemplateFigure getLink() {
        return templateLink;
    }

    /**
     * Images created here belong to this figure's resource manager rather than to the caller.
     */
    private Image getImage(ImageDescriptor imageDesc) {
        return resourceManager.createImage(imageDesc);
    }

    /**
     * A null image is ignored. Each non-null call adds a new ImageFigure at LEFT and overwrites
     * the icon field. The preferred size is pinned to 16x16 whatever the image's real size is.
     */
    public void setImage(Image image) {
        if (image != null) {
            icon = new ImageFigure(image) {
                
                public Dimension getPreferredSize(int wHint, int hHint) {
                    return new Dimension(16, 16);
                }
            };
            add(icon, BorderLayout.LEFT);
      }
    }
    
    static class EntryLayout extends AbstractLayout {
        
        /**
         * Takes the union of the children's preferred sizes, which is the widest width and the
         * tallest height, not their sum. It then adds insets and grows to at least the border's
         * preferred size. For example, children of 80x15 and 60x17 give 80x17 before insets.
         */
        protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
            Dimension result = new Dimension();
            for (Object childObject : container.getChildren()) {
            	IFigure child = (IFigure) childObject;
                result.union(child.getPreferredSize());
            }
            result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
            return result.union(getBorderPreferredSize(container));
        }
        
        /**
         * A single child fills the whole client area. Otherwise the else branch needs at least two
         * children and places only the first two.
         */
        public void layout(IFigure container) {
            Rectangle rect = container.getClientArea();
            int count = container.getChildren().size();
            if (count == 1) {
                IFigure child1 = (IFigure)container.getChildren().get(0);
                child1.setBounds(rect);
            } else {
                // With a width of 200: fifty=100 and twentyFive=50. The first child gets 50 pixels
                // and the second starts at x+50 with a width of 150. With an odd width such as
                // 201, one pixel is left unused.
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
