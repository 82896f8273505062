/*
 * Builds a filled, borderless rectangle that stacks one contents figure vertically at full width,
 * where search entries are placed. Subclasses choose the contents figure by overriding
 * doCreateSearchContentsFigure, which the constructor calls. The default contents figure draws a
 * separator line under the current last entry whenever another is appended. On removal it takes
 * that separator off again, but only when hasGroups reports false.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.gef.figures.OneLineBorder;

import java.util.List;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractListFigure extends RectangleFigure
{

	/**
	 * Kept so the anonymous contents figure can create the separator colour each time a child is
	 * appended.
	 */
	private ResourceManager resourceManager;
	
	/**
	 * Receives the list entries; set inside doCreateSearchContentsFigure and again from its return
	 * value in the constructor.
	 */
	protected RectangleFigure contentsFigure;

	public AbstractListFigure(ResourceManager resourceManager) {
		this(resourceManager, null);
	}

	
	
	public AbstractListFigure(ResourceManager resourceManager, Control Selectorpart) {
		
		this.resourceManager = resourceManager;
		
		setBackgroundColor(ColorConstants.listBackground);
		setFill(true);
		setOpaque(true);
		setOutline(false);
		

		ToolbarLayout layout = new ToolbarLayout();
		layout.setStretchMinorAxis(true);
		setLayoutManager(layout);
		// The same layout instance built above is handed to the contents factory, so by default
		// the contents figure also stacks its children vertically.
		contentsFigure =  doCreateSearchContentsFigure(layout,Selectorpart);
		// Index 0 puts the contents first in this figure's vertical stack.
		add(contentsFigure, 0);

		
	}
	/**
	 * Convenience overload that passes no selector control.
	 */
	protected RectangleFigure doCreateSearchContentsFigure(LayoutManager layout) {
		return doCreateSearchContentsFigure(layout,null);
	}
	protected RectangleFigure doCreateSearchContentsFigure(LayoutManager layout, Control Selectorpart) {
		contentsFigure = new RectangleFigure() {
			// Example: appending a third entry gives the second a separator; if the second already
			// had a border, the separator becomes the outer part of a CompoundBorder and the old
			// border is kept as the inner part.
			public void add(IFigure figure, Object constraints, int index) {
				List children = getChildren();

				// put a separator line on the current last child before appending
				if (!children.isEmpty()) {
					IFigure lastChild = (IFigure) children.get(children.size() - 1);
					Border existingBorder = lastChild.getBorder();
					Border newBorder = new OneLineBorder(resourceManager
							.createColor(GroupFigure.CONTENT_SEPARATOR_COLOR),
							1, 32);
					if (existingBorder == null) {
						lastChild.setBorder(newBorder);
					} else {
						lastChild.setBorder(new CompoundBorder(newBorder, existingBorder));
					}
				}
				super.add(figure, constraints, index);
			}

			// Undoes the separator that add placed on the entry that is now last, because nothing
			// follows it any more; a CompoundBorder is unwrapped to its inner border, and any
			// other border is cleared.
			public void remove(IFigure figure) {
				super.remove(figure);

				if (!hasGroups()) {
					List children = getChildren();
					if (!children.isEmpty()) {
						IFigure lastChild = (IFigure) children.get(children.size() - 1);
						Border existingBorder = lastChild.getBorder();
						if (existingBorder instanceof CompoundBorder) {
							lastChild.setBorder(((CompoundBorder) existingBorder).getInnerBorder());
						} else {
							lastChild.setBorder(null);
						}
					}
				}
			}

		};
		contentsFigure.setBackgroundColor(ColorConstants.listBackground);
		contentsFigure.setFill(true);
		contentsFigure.setOpaque(true);
		contentsFigure.setOutline(false);
		contentsFigure.setLayoutManager(layout);
		return contentsFigure;
	}

	/**
	 * Tells the contents figure whether entries are arranged in groups; when true, removal leaves
	 * the last entry's border alone.
	 */
	protected abstract boolean hasGroups();

	public RectangleFigure getContentFigure() {
		return contentsFigure;
	}


}
