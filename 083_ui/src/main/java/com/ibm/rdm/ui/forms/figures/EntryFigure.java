/*
 * Form row figure that pairs an optional title label with a value figure, places them side by side
 * with EntryLayout and draws them with the entry border skin. The title, when present, is added
 * first, so the layout treats child 0 as the label and child 1 as the value. Selecting the row
 * tints its background with a light mix of the selected-menu color, and the row repaints only when
 * the selection actually changes.
 */
package com.ibm.rdm.ui.forms.figures;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public class EntryFigure extends Figure implements Selectable
{	
	private IFigure value;
	boolean isSelected;
	
	public EntryFigure(IFigure value)
	{
		this(null, value);
	}

	public EntryFigure(String title, IFigure value)
	{
		init(title, value);
	}
	
	public EntryFigure(String title, IFigure value, double valueRation,
			int valueWidth)
	{
		this(title, value);
	}
	
	public void init(String title, IFigure value) {
		this.value = value;
		
		setLayoutManager(new EntryLayout());
		
		if(title != null)
		{
			Label label = new Label();
			label.setText(title);
			label.setForegroundColor(Resources.COLOR_ENTRY_TITLE);
			label.setLabelAlignment(PositionConstants.RIGHT);
			add(label);
		}
		
		add(value);
		
		setBorder(SkinResources.BORDER_ENTRY);
	}

	public IFigure getValue()
	{
		return value;
	}
	
	public void setValue(IFigure value)
	{
		this.value = value;
	}

	static class EntryLayout extends AbstractLayout
	{
		@Override
		protected Dimension calculatePreferredSize(IFigure f, int wHint,
				int hHint)
		{
			Dimension result = new Dimension();
			// The preferred size is the largest child width and height rather than their sum, plus
			// insets, and never less than the border's own preferred size.
			for(IFigure child : (List<IFigure>) f.getChildren())
				result.union(child.getPreferredSize());
			result.expand(f.getInsets().getWidth(), f.getInsets().getHeight());
			return result.union(getBorderPreferredSize(f));
		}
	
		public void layout(IFigure f)
		{
			Rectangle rect = f.getClientArea();
			int count = f.getChildren().size();
			
			if(count == 1)
			{
				IFigure child1 = (IFigure) f.getChildren().get(0);
				child1.setBounds(rect);
			}
			else
			{
				// With two children the client area splits 40/60 with a 5 pixel gap; for a width
				// of 200, the title gets 75 pixels at the left and the value gets 115 pixels
				// starting at x 85.
				int forty = (int) (rect.width * 0.4);
				int sixty = rect.width - forty;
				
				IFigure child1 = (IFigure) f.getChildren().get(0);
				// A title wider than its share gets a tooltip with the full text, since the label
				// may be shown truncated.
				if (child1.getPreferredSize().width > forty
						&& child1 instanceof Label) {
					Label tooltipLabel = new Label();
					tooltipLabel.setText(((Label) child1).getText());
					child1.setToolTip(tooltipLabel);
				}
				child1.setBounds(rect.getResized(-sixty - 5, 0));
				
				IFigure child2 = (IFigure) f.getChildren().get(1);
				child2.setBounds(rect.getResized(-forty - 5,0).translate(forty + 5,0));
			}
		}
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	public void setSelected(boolean isSelected)
	{
		if(this.isSelected == isSelected)
			return;
		
		this.isSelected = isSelected;
		if(isSelected)
			setBackgroundColor(FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listBackground, 0.1));
		else
			setBackgroundColor(null);
		repaint();
	}

}
