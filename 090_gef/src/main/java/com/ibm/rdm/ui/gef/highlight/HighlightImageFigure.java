/*
 * Shows an icon with a small numeric badge over its upper-right corner, both placed by an
 * XYLayout. setCount shows or hides the badge, and by default the whole figure, depending on
 * whether the count is above zero. It then recomputes the badge constraint, because the badge
 * width depends on its text. The nested AnnotationFigure draws the badge as a filled, bordered
 * rectangle around a label, using a font and colours held in static fields and shared by all
 * badges.
 */
package com.ibm.rdm.ui.gef.highlight;

import com.ibm.rdm.ui.gef.Messages;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class HighlightImageFigure extends Figure {

	public static class AnnotationFigure extends RectangleFigure {

		private static Font cachedFont = null;
		private static Color cachedBackground = null;
		private static Color cachedForeground = null;
		private static Color cachedBorder = null;
		private Label label;

		public AnnotationFigure() {
			setFill(true);
			setOutline(false);
			setLayoutManager(new StackLayout());
			label = new Label(Messages.HighlightImageFigure_1);
			initFont();
		
			// The three colours are created together, so testing one shows that all of them exist.
			if (cachedBackground == null) {
				cachedBackground = new Color(null, 12, 28, 88);
				cachedForeground = new Color(null, 232, 232, 232);
				cachedBorder = new Color(null,19, 45, 140);
			}
			setBackgroundColor(cachedBackground);
			setForegroundColor(cachedForeground);
			LineBorder border = new LineBorder(cachedBorder);
			
			setBorder(border);		
			add(label);
		}

		public void setCount(int count) {
			// Counts above 99 are shown as 99
			label.setText(String.valueOf(Math.min(count, 99)));
		}
		
		public void initFont() {
			if (cachedFont == null) {
				// Height 9, based on the default JFace font descriptor; created once through the
				// global JFace resources.
				FontDescriptor descriptor = JFaceResources
						.getDefaultFontDescriptor().setHeight(9);
				cachedFont = JFaceResources.getResources().createFont(descriptor);
			}
			label.setFont(cachedFont);
		}
	}
	
	private ImageFigure imageFigure;
	protected AnnotationFigure label;

	private Insets insets = NO_INSETS;
	
	public HighlightImageFigure(Image image) {
		assert image != null;
		
		setLayoutManager(new XYLayout());
		imageFigure = new ImageFigure(image);
		add(imageFigure);	
		Dimension imagePrefSize = imageFigure.getPreferredSize();
		// The icon is placed 2 pixels down, leaving room above it for the badge, which starts at y
		// 0.
		getLayoutManager().setConstraint(imageFigure, new Rectangle(0, 2, imagePrefSize.width, imagePrefSize.height));
		
		label = new AnnotationFigure();
		add(label);
		updateAnnotationConstraint();
	}

	public void setCount(int count) {
		setCount(count, true);
	}

	/**
	 * Pass false to keep the figure itself visible and hide only the badge when the count is zero.
	 */
	protected void setCount(int count, boolean visibleOnlyOnNonZeroCount) {
		if (visibleOnlyOnNonZeroCount) {
			setVisible(count > 0);
		}
		label.setVisible(count > 0);
		label.setCount(count);
		updateAnnotationConstraint();
	}
	
	protected void updateAnnotationConstraint() {
		Dimension prefSize = imageFigure.getPreferredSize();
		Dimension labelPrefSize = label.getPreferredSize();
		// Example: a 16-wide icon and a 12x16 badge give x 16-12+2 = 6, y 0 and size 12x12, so the
		// badge overlaps the icon's right edge and extends 2 pixels past it.
		Rectangle constraint = new Rectangle(prefSize.width - labelPrefSize.width + 2, 0, labelPrefSize.width, labelPrefSize.height - 4);
		getLayoutManager().setConstraint(label, constraint);
		label.setMinimumSize(new Dimension(labelPrefSize.width, labelPrefSize.height - 4));
	}
	
	@Override
	public Insets getInsets() {
		return insets;
	}
	
	/**
	 * Does not revalidate, so set insets before the figure is laid out, as the container does
	 * right after construction.
	 */
	public void setInsets(Insets insets) {
		this.insets = insets;
	}
}
