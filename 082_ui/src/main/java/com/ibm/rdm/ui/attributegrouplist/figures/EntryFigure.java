/*
 * Draws one entry row, with a 16 by 16 icon on the left and a center container that EntryLayout
 * splits between the blue name figure and the description label. The name and description come
 * from the entry's display name and description properties. When the mouse moves into or out of
 * the container, the whole row's background switches between the hover color and white. EntryPart
 * supplies the icon through setImage and attaches its menu listener to the figure returned by
 * getResourceNameFigure.
 */
package com.ibm.rdm.ui.attributegrouplist.figures;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.StyleProperties;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.themes.ColorUtil;

/**
 * A figure for representing an Entry in the attribute group list. It is
 * generally divided up into a left section and right section.
 */
public class EntryFigure extends Figure {

	
	 /**
     * Basic attribute value background color
     */    
    public static final Color TERM_BACKGROUND = ColorConstants.white;

    /**
     * Alternate attribute value background color.
     */
    public static final Color ALTERNATE_TERM_BACKGROUND = new Color(null,ColorUtil.blend(ColorUtil.getColorValue("COLOR_LIST_BACKGROUND"), ColorUtil.getColorValue("COLOR_WIDGET_LIGHT_SHADOW"), 50)); //$NON-NLS-1$ //$NON-NLS-2$   
    
    /** The background color for entries that are "selected" */
    public static final Color SELECTED_ENTRY_BACKGROUND = new Color(null, 216, 224, 240);
    
    /** The background color for an enty when the mouse "hovers" over the entry */
    public static final Color HOVER_ENTRY_BACKGROUND = new Color(null, 250, 229, 174);
    
    /**
     * Gives two pixels on the top, left and right and one pixel at the bottom, following
     * MarginBorder's top, left, bottom, right order.
     */
    static final Border MARGIN = new MarginBorder(2,2,1,2);
	private Figure container;
    HyperlinkLabel name;
    Clickable hyperlink;
    Label description;
    Label modifiedBy;
    Label modifiedDate;
    ImageFigure icon;
    private ResourceNameFigure resourceNameFigure;
    
	
	public EntryFigure(Entry entry, Project project) {
		BorderLayout layout = new BorderLayout();
		layout.setHorizontalSpacing(4);
		setLayoutManager(layout);

		setBorder(MARGIN);
    	// Opaque is needed so that the row's background color, including the hover color, is
    	// painted.
    	setOpaque(true);

		container = new Figure();
		EntryLayout entryLayout = new EntryLayout();
		
		container.setLayoutManager(entryLayout);
		resourceNameFigure = new ResourceNameFigure(getName(entry));
		resourceNameFigure.setForegroundColor(ColorConstants.blue);
		container.add(resourceNameFigure);
		description = new Label(getDescription(entry));
		description.setLabelAlignment(PositionConstants.LEFT);
		container.add(description);
		add(container,BorderLayout.CENTER);
		
		//Highlight the entry while the mouse is over its contents
		container.addMouseMotionListener(new MouseMotionListener(){

			public void mouseDragged(MouseEvent me) {}

			public void mouseEntered(MouseEvent me) {
				setHover(true);
			}

			public void mouseExited(MouseEvent me) {
		    	setHover(false);
			}

			public void mouseHover(MouseEvent me) {}

			public void mouseMoved(MouseEvent me) {}
		});
	}


	/**
	 * Leaving the row always restores white, whatever background the row had before the hover.
	 */
	private void setHover(boolean hover){
		if (hover){
	    	setBackgroundColor(HOVER_ENTRY_BACKGROUND);
		} else {
	    	setBackgroundColor(TERM_BACKGROUND);
		}			
	}
	
    public ResourceNameFigure getResourceNameFigure(){
    	return resourceNameFigure;
    }
	protected String getModifiedby(Entry entry) {
		return entry.getProperty(ResourceProperties.LAST_MODIFIED_BY);
	}

	protected String getName(Entry entry){
		return entry.getProperty(StyleProperties.DISPLAYNAME_PROPERTY);
	}
	
	protected String getDescription(Entry entry){
		return entry.getProperty(StyleProperties.DESCRIPTION_PROPERTY);
	}

	/**
	 * @param image The icon to use
	 */
	public void setImage(Image image) {
		// Each call adds another ImageFigure on the left. Its preferred size is fixed at 16 by 16,
		// whatever the size of the image itself.
		icon = new ImageFigure(image){
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(16,16);
			}
		};
		add(icon, BorderLayout.LEFT);
	}
	
	/**
	 * Lays out the name and description side by side within the container's client area.
	 */
	static class EntryLayout extends AbstractLayout {
		@Override
		protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
			Dimension result = new Dimension();
			for(IFigure child : (java.util.List<IFigure>) container.getChildren()) {
				// Sizes are combined with union, so the result is the largest width and the
				// largest height among the children, not their sum. For an 80x15 name and a 120x14
				// description, the result is 120x15 before insets are added.
				result.union(child.getPreferredSize());
			}
			result.expand(container.getInsets().getWidth(),container.getInsets().getHeight());
			// The final union keeps the size at least as large as the border's own preferred size.
			return result.union(getBorderPreferredSize(container));
		}

		@SuppressWarnings("unchecked")
		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();
			int count = container.getChildren().size();
			// A single child takes the whole client area.
			if (count == 1){
				IFigure child = (IFigure)container.getChildren().get(0); 
				child.setBounds(rect);
			} else {
		
				// With two or more children, the first gets a quarter of the width and the second
				// gets the other three quarters. For a width of 200, fifty is 100 and twentyFive
				// is 50, so the name spans x to x+50 and the description spans x+50 to x+200. Any
				// child past the second keeps its current bounds.
				int fifty = (int)(rect.width * 0.5);
				int twentyFive = fifty/2;
				IFigure child = (IFigure)container.getChildren().get(0); 
				child.setBounds(new Rectangle(rect.x,rect.y,twentyFive,rect.height));
				child = (IFigure)container.getChildren().get(1); 
				child.setBounds(new Rectangle(rect.x + twentyFive,rect.y, twentyFive + fifty, rect.height));
			}
		}
	}
}
