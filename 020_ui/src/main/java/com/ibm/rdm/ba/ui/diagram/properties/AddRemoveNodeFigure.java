/*
 * Draws one row of a property tree. The constructor makes an add or remove icon wrapped in a
 * Clickable, or a plain Label for a header, and adds it as the first child; callers may add more
 * children after it. FigureLayout gives that first child its preferred size and splits the
 * remaining width evenly among the later children. The shared BORDER supplies the insets and
 * paints a rounded highlight while the figure reports itself selected. setSelected stores that
 * flag and tints the background, and action listeners reach only the Clickable.
 */
package com.ibm.rdm.ba.ui.diagram.properties;

import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.diagram.decoration.Icons;
import com.ibm.rdm.ui.forms.figures.Selectable;

import java.util.List;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

public class AddRemoveNodeFigure extends Figure implements Selectable {

    private Clickable clickable = null;
	public static final int ADD = 1;
	public static final int REMOVE = 2;
	public static final int HEADER = 3;
	/**
	 * Top 2, left 10, bottom 2, right 2; these insets shrink the client area that FigureLayout
	 * fills.
	 */
	private static final Insets INSETS = new Insets(2,10,2,2);
	private static final Border BORDER = new AbstractBackground(){
		public void paintBackground(IFigure figure, Graphics g, Insets insets) {
			if(((AddRemoveNodeFigure)figure).isSelected()){
				g.setForegroundColor(ColorConstants.menuBackgroundSelected);
				// Shrinking by one pixel keeps the outline's right and bottom edges inside the
				// figure's bounds.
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
	boolean isSelected;
	
	public AddRemoveNodeFigure(int type){
		setLayoutManager(new FigureLayout());
		IFigure figure;
		switch(type){
		case ADD:
			clickable = new Clickable(new Label(Icons.EXPAND.createImage()));
			figure = clickable;
			break;
		case REMOVE:
			clickable = new Clickable(new Label(Icons.COLLAPSE.createImage()));
			figure = clickable;
			break;
		case HEADER:
			figure = new Label();
			break;
		// Any type other than ADD, REMOVE or HEADER throws here, so every constructed figure has
		// the one child that layout reads at index 0.
		default:
			throw new RuntimeException(Messages.AddRemoveNodeFigure_0);
		}
		add(figure);
		setBorder(BORDER);
	}

	public boolean isSelected() {
		return isSelected;
	}
	
    public void addActionListener(ActionListener listener) {
    	// A HEADER figure has no Clickable, so listeners given to it are dropped.
    	if (clickable != null)
    		clickable.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
    	if (clickable != null)
    		clickable.removeActionListener(listener);
    }

	public void setSelected(boolean isSelected) {
		// Returning early when nothing changes avoids a needless repaint.
		if(this.isSelected == isSelected){
			return;
		}
		this.isSelected = isSelected;
		if(isSelected){
			setBackgroundColor(FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listBackground, 0.1));
		}else{
			setBackgroundColor(null);
		}
		repaint();
	}
	
	static class FigureLayout extends AbstractLayout{

		@Override
		protected Dimension calculatePreferredSize(IFigure container,
				int widthHint, int heightHint) {
			Dimension result = new Dimension();
			for(IFigure child : (List<IFigure>)container.getChildren()){
				result.union(child.getPreferredSize());
			}
			// Example: children of 16x16 and 40x12 unite to 40x16, and the insets add 12 and 4,
			// giving 52x20.
			result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
			
			return result.union(getBorderPreferredSize(container));
		}

		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();
			IFigure first = (IFigure)container.getChildren().get(0);
			Dimension dim = first.getPreferredSize();
			Rectangle firstRect = new Rectangle(rect).setSize(dim);
			first.setBounds(firstRect);
			int count = container.getChildren().size();
			if (count > 1) {
				// Example: client width 100, a first child 20 wide and three children in all; the
				// other two get 40 each, at x+20 and x+60, with the full client height.
				int perChildWidth = (rect.width - firstRect.width)/(count-1);
				rect.setSize(perChildWidth, rect.height);
				
				int dx = firstRect.width;
				for(int i = 1; i < count; i++){
					IFigure child = (IFigure)container.getChildren().get(i);
					// translate moves rect itself, so offsets accumulate: the first shift is the
					// first child's width, and each later one is a single share.
					Rectangle childRect = rect.translate(dx, 0);
					child.setBounds(childRect);
					
					dx = perChildWidth;
				}
			}
			
		}
	}
}
