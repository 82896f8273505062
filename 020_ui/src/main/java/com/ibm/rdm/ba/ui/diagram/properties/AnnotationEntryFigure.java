/*
 * Row figure for one annotation: an add or remove button, then name and value TextValue children,
 * placed left to right by ThirdsLayout. The constructor builds both buttons but adds only the one
 * chosen by isNewAnnotation, so the child order is always button, name, value, which ThirdsLayout
 * relies on. BORDER supplies the insets and paints a rounded highlight whenever isSelected reports
 * true, which it does regardless of setSelected. setSelected only changes the background tint and
 * repaints.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.figures.Selectable;
import com.ibm.rdm.ui.forms.figures.TextValue;

import java.util.List;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class AnnotationEntryFigure extends Figure implements Selectable{
	
	Button minusButton;
	Button addButton;
	TextValue name;
	TextValue value;
	boolean isSelected;
	public TextValue getName() {
		return name;
	}

	/**
	 * Top 2, left 10, bottom 2, right 2, shrinking the client area that ThirdsLayout divides.
	 */
	private static final Insets INSETS = new Insets(2,10,2,2);
	private static final Border BORDER = new AbstractBackground(){
		public void paintBackground(IFigure figure, Graphics g, Insets insets) {
			if(((AnnotationEntryFigure)figure).isSelected()){
				g.setForegroundColor(ColorConstants.menuBackgroundSelected);
				// One pixel smaller, so the outline's right and bottom edges fall inside the
				// bounds.
				Rectangle rect = figure.getBounds().getResized(-1, -1);
				g.setAntialias(1);
				g.fillRoundRectangle(rect, 8, 8);
				g.drawRoundRectangle(rect, 7, 7);
			}
		}
		public Insets getInsets(IFigure figure) {
			return INSETS;
		}
	};
	
	protected AnnotationEntryFigure(boolean isNewAnnotation) {
		setLayoutManager(new ThirdsLayout());
		
		addButton = new Button(Icons.ADD.createImage());
		minusButton = new Button(Icons.REMOVE.createImage());
		name = new TextValue();
		value = new TextValue();
		
		
		
		// A new-annotation row shows the add icon; an existing one shows the remove icon.
		if(isNewAnnotation){
			add(addButton);
		}else{
			add(minusButton);
		}
		
		add(name);
		add(value);
		
		setBorder(BORDER);
	}
	public TextValue getValue() {
		return value;
	}
	
	public boolean isSelected() {
		return true;
	}
	
	/*
	 * Lays out three children side by side: the first takes a fifth of
	 * the width, the second starts after it and the third starts at
	 * three fifths of the width.
	 */
	static class ThirdsLayout extends AbstractLayout{

		@Override
		protected Dimension calculatePreferredSize(IFigure container,
				int widthHint, int heightHint) {
			Dimension result = new Dimension();
			for(IFigure child : (List<IFigure>)container.getChildren()){
				result.union(child.getPreferredSize());
			}
			// Example: children of 16x16, 30x18 and 50x18 unite to 50x18, then the insets add 12
			// and 4, giving 62x22.
			result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
			
			return result.union(getBorderPreferredSize(container));
		}

		/**
		 * Needs exactly three children as added by the constructor. Example: width 100 gives the
		 * first child 20, the second 35 starting at x+25, the third 35 starting at x+65.
		 */
		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();
			int tenth = (int)(rect.width * .2);
			int ninety = rect.width - tenth;
			int fortyfifth = (int)(rect.width * .4);
			int width = rect.width;
			IFigure first = (IFigure)container.getChildren().get(0);
			first.setBounds(rect.getResized(-ninety, 0));
			IFigure second = (IFigure)container.getChildren().get(1);
			// Resizing by fortyfifth-5-width leaves a width of 0.4 of the client width minus 5,
			// and the shift by tenth+5 leaves a 5-pixel gap after the first child.
			second.setBounds(rect.getResized(fortyfifth - 5 - width,0).translate(tenth + 5,0));
			IFigure third = (IFigure)container.getChildren().get(2);
			third.setBounds(rect.getResized(-fortyfifth - tenth - 5,0).translate(fortyfifth + tenth + 5, 0));
			
		}
	}
	public void setSelected(boolean selected) {
		// No change means no repaint.
		if(isSelected == selected){
			return;
		}
		isSelected = selected;
		if(isSelected){
			setBackgroundColor(FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listBackground, 0.1));
		}else{
			setBackgroundColor(null);
		}
		repaint();
	}
}
