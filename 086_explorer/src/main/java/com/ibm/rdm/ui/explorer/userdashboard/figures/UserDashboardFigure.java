/*
 * Lays out the dashboard's columns side by side with PercentLayout, giving each child a fixed
 * share of the width and the full height. The shares depend only on how many children there are,
 * and calculatePreferredSize asks each child for its size at its share.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import java.util.List;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The main figure space for the user dashboard.
 */

public class UserDashboardFigure extends Figure {

	public UserDashboardFigure() {
		super();
		setFocusTraversable(true);
		setBackgroundColor(ColorConstants.white);
		setLayoutManager(new PercentLayout());
		setOpaque(true);
	}
	
	static class PercentLayout extends AbstractLayout {
		protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
			Dimension result = new Dimension();
			int offsets[] = getOffsets(container,wHint);
			int i = 0;
			for(IFigure child : (List<IFigure>) container.getChildren()) 
				result.union(child.getPreferredSize(offsets[i++], -1));

			result.expand(
				container.getInsets().getWidth(),
				container.getInsets().getHeight());
			return result.union(getBorderPreferredSize(container));
		}

		public void layout(IFigure container) {
			Rectangle rect = container.getClientArea();
			int count = container.getChildren().size();
			// A single child takes the client area directly, skipping the offset table.
			if(count == 1){
				IFigure child = (IFigure) container.getChildren().get(0);
				child.setBounds(rect);
				return;
			}
			
			int[] offsets = getOffsets(container, rect.width);
			int i = 0;
			int total = 0;
			// Children go left to right, each starting where the previous one ended; two children
			// in 1000 px get 600 and 400, placed at x+0 and x+600.
			for(IFigure fig : (List<IFigure>) container.getChildren()){
				fig.setBounds(new Rectangle(rect.x + total, rect.y, offsets[i], rect.height));
				total += offsets[i];
				i++;
			}
		}
		
		private int[] getOffsets(IFigure container, int width) {
			int[] offsets;
			switch(container.getChildren().size()){
			case 1:
				offsets = new int[] {width};
				break;
			case 2:
				// Casting truncates, so shares can leave a few pixels unused: for 999 px, 599 +
				// 399 = 998.
				offsets = new int[] {(int) (width * .6), (int) (width * .4)};
				break;
			case 3:
				offsets = new int[] {(int) (width * .25), (int) (width * .45), (int) (width * .3)};
				break;
			case 4:
				offsets = new int[] {(int) (width * .4), (int)(width * .2), (int) (width *.2), (int) (width *.2)};
				break;
			// For five children in 1000 px the first gets 450 and each other gets (int) 137.5 =
			// 137.
			default:
				// This is a bit of a hack.  First one is 45%, the rest divide up the remaining 55%
				offsets = new int[container.getChildren().size()];
				if (offsets.length > 0) {
					offsets[0] = (int) (width * .45);
				}
				for (int i = 1; i < container.getChildren().size(); i++){
					offsets[i] = (int) (width * (.55 / (container.getChildren().size() - 1 )));
				}
			}
			return offsets;
		}
	}
}
