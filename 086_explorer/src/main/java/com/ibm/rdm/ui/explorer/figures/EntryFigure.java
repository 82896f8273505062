/*
 * Draws a repository entry as a row. An optional 16x16 icon sits on the left of a BorderLayout.
 * The centre container holds the entry's short name, last-modifier and last-modified date.
 * EntryLayout gives those three labels half, a quarter and a quarter of the width. The three
 * getters supply the label texts and can be overridden by subclasses. setSelected swaps between
 * menu-selection colors and list colors.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ResourceProperties;

import java.util.Date;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Image;

public class EntryFigure extends Figure {

	/**
	 * The margin instance is shared by every EntryFigure.
	 */
	static final Border MARGIN = new MarginBorder(2, 2, 1, 2);	
	Label name;
	Label modifiedBy;
	Label modifiedDate;
	private Figure container;
	ImageFigure icon;
	
	public EntryFigure(Entry entry) {
		BorderLayout layout = new BorderLayout();
		layout.setHorizontalSpacing(4);
		setLayoutManager(layout);
		setBorder(MARGIN);

		setOpaque(true);

		container = new Figure();
		EntryLayout entryLayout = new EntryLayout();

		container.setLayoutManager(entryLayout);

		name = new Label(getName(entry));
		name.setLabelAlignment(PositionConstants.LEFT);
		container.add(name);
		
		modifiedBy = new Label(getModifiedby(entry));
		modifiedBy.setLabelAlignment(PositionConstants.LEFT);
		container.add(modifiedBy);

		modifiedDate = new Label(getModifiedDate(entry));
		modifiedDate.setLabelAlignment(PositionConstants.LEFT);
		container.add(modifiedDate);

		add(container, BorderLayout.CENTER);
	}

	protected String getModifiedDate(Entry entry) {
		// Formats the last-modified value with Date.toLocaleString, so the text follows the JVM's
		// default locale.
		return entry.getProperty(ResourceProperties.LAST_MODIFIED).toLocaleString();		   		     	    	    	
	}

	protected String getModifiedby(Entry entry) {
		return entry.getProperty(ResourceProperties.LAST_MODIFIED_BY);
	}

	protected String getName(Entry entry) {
		return entry.getShortName();
	}
	
	public void setSelected(boolean selected) {
		if (selected) {
			setBackgroundColor(ColorConstants.menuBackgroundSelected);
			setForegroundColor(ColorConstants.menuForegroundSelected);
		}
		else {
			setBackgroundColor(ColorConstants.listBackground);
			setForegroundColor(ColorConstants.menuForeground);			
		}
	}
	
	public void setImage(Image image) {
		// The icon asks for 16x16 whatever the image's own size, and goes in the left region of
		// the border layout.
		icon = new ImageFigure(image)
		{
			public Dimension getPreferredSize( int wHint, int hHint )
			{
				return new Dimension( 16, 16 );
			};
		};
		add(icon, BorderLayout.LEFT);
	}
	
	static class EntryLayout extends AbstractLayout {

		/**
		 * Takes the widest and tallest child preferred sizes rather than their sum, adds the
		 * container's insets, and never returns less than the border's preferred size.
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

		public void layout(IFigure container)
		{
			Rectangle r = container.getClientArea();
            int count = container.getChildren().size();
            // A single child fills the whole client area. Otherwise exactly three children are
            // placed from the left at half, quarter and quarter width. For example, a width of 201
            // gives 100, 50 and 50, with the second child at x+100 and the third at x+150.
            if (count == 1) {
                IFigure child = (IFigure)container.getChildren().get(0);
                child.setBounds(r);
            }
            else {
    			int fifty = (int)(r.width * 0.5);
    			int twentyFive = fifty / 2;
    		
    			IFigure child = (IFigure)container.getChildren().get(0);
    			child.setBounds(new Rectangle(r.x,r.y,fifty,r.height));
    		
    			child = (IFigure)container.getChildren().get(1);
    			child.setBounds(new Rectangle(r.x + fifty,r.y,twentyFive,r.height));
    		
    			child = (IFigure)container.getChildren().get(2);
    			child.setBounds(new Rectangle(r.x + fifty + twentyFive,r.y, twentyFive,r.height));
            }
		}
	}

}
