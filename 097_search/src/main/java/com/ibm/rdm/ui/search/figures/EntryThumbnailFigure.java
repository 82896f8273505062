/*
 * Builds one tile of the thumbnail view: a bordered box of the default thumbnail size holding a
 * small centered icon, with the entry's wrapped name beneath it, stacked by a vertical toolbar
 * layout. When attached to a parent it sets its own grid constraint, and before each paint it
 * recomputes its preferred height from the name. Selection swaps the tile's background.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.image.ImageProvider;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class EntryThumbnailFigure extends GroupEntryFigure implements IHighlightableEntryFigure   {
 
    public static RGB IMAGE_BORDER_COLOR = new RGB(171,168,153);
    
    private ImageFigure icon;
    private Figure imageContainer;
    private ResourceNameFigure fPage;
    
    public EntryThumbnailFigure(Entry entry, ResourceManager rManager) {
        super(entry, rManager);
        
        setOpaque(true);
        
        
        ToolbarLayout toolbarLayout = new ToolbarLayout(false);
        toolbarLayout.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
        setLayoutManager(toolbarLayout);
        
        imageContainer = new Figure();
        
        imageContainer.setPreferredSize(ImageProvider.DEFAULT_THUMB_SIZE);        
        imageContainer.setBorder(new LineBorder(getColor(IMAGE_BORDER_COLOR), 1)); 
        
        imageContainer.setLayoutManager(new BorderLayout());
        
        add(imageContainer);
                
        fPage = new ResourceNameFigure(entry.getShortName(), entry.getUrl().toString());
        fPage.setHorizontalAligment(2);
        add(fPage);       
    }
    
    @Override
    public void setParent(IFigure parent) {
        super.setParent(parent);
        if (parent == null) {
            return;
        }
        
        // Runs on every attach so the parent's grid gives the tile a top-aligned cell exactly one
        // thumbnail wide; detaching (null parent) sets nothing.
        GridData gridData = new GridData();
        gridData.verticalAlignment = GridData.BEGINNING;
        gridData.widthHint = ImageProvider.DEFAULT_THUMB_SIZE.width;
        parent.setConstraint(this, gridData);
    }      
    
    @Override
    protected void paintFigure(Graphics graphics) {  
		// The name wraps at thumbnail width, so the tile is thumbnail height plus the wrapped name
		// height; e.g. a name of two 15-pixel lines adds 30.
		Dimension preferredSize = fPage.getPreferredSize(ImageProvider.DEFAULT_THUMB_SIZE.width,-1);
        setPreferredSize(ImageProvider.DEFAULT_THUMB_SIZE.width,ImageProvider.DEFAULT_THUMB_SIZE.height+preferredSize.height);
    	super.paintFigure(graphics);
    }   
    
    public void setThumbnailImage(Image image) {
        // Any earlier icon is removed so the box never holds two.
        if (icon != null) {
            imageContainer.remove(icon);
        }
        
        icon = new ImageFigure(image) {
            @Override
            public Dimension getPreferredSize(int wHint, int hHint) {
                // Always asks for 32x32 whatever the image size, leaving the box's centre region
                // to place it.
                return new Dimension(32, 32);
            }
        };        
        icon.setBorder(new MarginBorder(2));
        imageContainer.add(icon, BorderLayout.CENTER);
    }   
    
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        // Selecting only changes the background; deselecting also restores the menu foreground
        // color.
        if (selected) {
            setBackgroundColor(getColor(GroupFigure.SELECTED_ENTRY_BACKGROUND));
        } else {
            setForegroundColor(ColorConstants.menuForeground);
            setBackgroundColor(GroupFigure.TERM_BACKGROUND);
        }
    }

}
