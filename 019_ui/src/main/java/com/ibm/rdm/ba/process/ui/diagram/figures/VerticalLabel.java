/*
 * Shows a wrapping label turned on its side. Size queries swap the width and height of the
 * inherited results. Painting renders the text unrotated into a cached offscreen image, rotates
 * that image and stretches it onto the label. While the offscreen pass runs, the drawingBuffer
 * flag makes getBounds and getTextLocation report an origin-based, transposed rectangle, so the
 * inherited text code lays out as if the label were horizontal. Outside that pass, getBounds also
 * centres the label between its parent's left edge and a sibling shape compartment, and the cached
 * image and graphics objects are released in removeNotify.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.graphics.MapModeGraphics;
import com.ibm.rdm.ba.infra.ui.graphics.ScaledGraphics;
import com.ibm.rdm.ba.infra.ui.render.graphics.RenderedScaledGraphics;
import com.ibm.rdm.draw2d.PatchedImageUtilities;

import java.util.List;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

public class VerticalLabel extends WrapLabel {

	private static int ZERO_LP = HiMetricMapMode.INSTANCE.DPtoLP(0);
	private static int TWO_LP = HiMetricMapMode.INSTANCE.DPtoLP(2);

	/**
	 * The GC, SWT graphics, buffer image and scaled graphics are created and disposed together in
	 * paintText; a null buffer image forces all of them to be rebuilt.
	 */
	private GC gc = null;
	private SWTGraphics swtGraphics = null;
	private Image bufferedImage = null;
	private ScaledGraphics bufferedGraphics = null;
	private boolean drawingBuffer = false;
	private Image rotatedImage;

	public VerticalLabel() {
		setOpaque(true);
	}

	@Override
	public Rectangle getBounds() {
		if (drawingBuffer) {
			Dimension dimension = super.getBounds().getCopy().getSize().transpose();
			return new Rectangle(new Point(0, 0), dimension);
		} else {
			Rectangle bounds = super.getBounds().getCopy();
			// Centers the label horizontally in the space between the parent's left edge
			// and the shape compartment, if the parent has one.
			IFigure parentFigure = getParent();
			if (parentFigure != null) {
				List children = getParent().getChildren();
				IFigure roleActionCompartmentFigure = null;
				for (Object child : children) {
					if (child instanceof ShapeCompartmentFigure) {
						roleActionCompartmentFigure = (IFigure) child;
						break;
					}
				}
				if (roleActionCompartmentFigure != null) {
					Rectangle parentBounds = parentFigure.getBounds();
					// This works on a copy, so the stored bounds are unchanged. For a parent at x
					// 100, a compartment at x 200 and a label 40 wide, x becomes (200 - 40 - 100)
					// / 2 + 100 = 130.
					bounds.x = (
							roleActionCompartmentFigure.getBounds().x - 
							bounds.width - 
							parentBounds.x) / 2 +
						parentBounds.x;
				}
				return bounds;
			} else {
				return bounds;
			}
		}
	}

	@Override
	protected Point getTextLocation() {
		if (drawingBuffer) {
			return new Point(0, 0);
		} else {
			return super.getTextLocation();
		}
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension dSuper = super.getMaximumSize();
		// Width and height are swapped so that layouts reserve space for the rotated text; an
		// inherited size of 80 by 20 becomes 20 by 80.
		return new Dimension(dSuper.height, dSuper.width);
	}

	@Override
	public Dimension getMinimumSize(int w, int h) {
		Dimension dSuper = super.getMinimumSize(w, h);
		return new Dimension(dSuper.height, dSuper.width);
	}
	@Override
	public Dimension getPreferredSize(int wHint, int hHint) {
		Dimension dSuper = super.getPreferredSize(wHint, hHint);
		return new Dimension(dSuper.height, dSuper.width);
	}

	@Override
	public void paintText(Graphics graphics, String subString) {
		Rectangle size = super.getBounds().getCopy().transpose();
		Dimension prefSize = new Dimension(size.width, size.height);

		// The buffer is sized in device pixels: bounds transposed to 80 by 20 at an absolute scale
		// of 0.5 give a 40 by 10 image, with fractions rounded up.
		prefSize.height = (int) Math.ceil(prefSize.height * graphics.getAbsoluteScale());
		prefSize.width = (int) Math.ceil(prefSize.width * graphics.getAbsoluteScale());

		Rectangle superBounds = new Rectangle(new Point(0, 0), prefSize);
		Rectangle clip = new Rectangle();
		graphics.getClip(clip).transpose();

		// Mirrors the clip's horizontal position into the coordinates of the unrotated buffer,
		// never going below zero.
		clip.x = Math.max(0, size.width - clip.right());
		// The buffer and its graphics are reused until the required size changes; the old objects
		// are disposed before new ones are created.
		if (bufferedImage == null || bufferedImage.getBounds().width != superBounds.width || bufferedImage.getBounds().height != superBounds.height) {
			if (bufferedImage != null)
				bufferedImage.dispose();
			if (bufferedGraphics != null)
				bufferedGraphics.dispose();
			if (gc != null)
				gc.dispose();
			if (swtGraphics != null)
				swtGraphics.dispose();

			// We can't create an image with a 0 width or height.
			int boundsWidth = superBounds.width;
			int boundsHight = superBounds.height;
			if (boundsWidth <= 0)
				boundsWidth = 1;
			if (boundsHight <= 0)
				boundsHight = 1;

			bufferedImage = new Image(Display.getCurrent(), new ImageData(boundsWidth, boundsHight, 32, new PaletteData(0xff0000, 0xff00, 0xff)));
			gc = new GC(bufferedImage);

			swtGraphics = new SWTGraphics(gc);
			bufferedGraphics = new RenderedScaledGraphics(swtGraphics);

			// The buffer graphics are scaled by the ratio of the target's absolute scale to the
			// map mode scale, then wrapped in MapModeGraphics, which is what super.paintText draws
			// into.
			bufferedGraphics.scale(graphics.getAbsoluteScale() / HiMetricMapMode.INSTANCE.getScale());
			bufferedGraphics = new MapModeGraphics(bufferedGraphics);
		}
		// Clears the clipped area with the parent's background so that text from an earlier paint
		// does not show through.
		bufferedGraphics.setBackgroundColor(getParent().getBackgroundColor());
		bufferedGraphics.fillRectangle(clip);
		bufferedGraphics.setFont(getFont());
		bufferedGraphics.setForegroundColor(getForegroundColor());

		// The flag must surround the inherited call so that its bounds and text location queries
		// see the unrotated, origin-based geometry.
		drawingBuffer = true;
		super.paintText(bufferedGraphics, getSubStringText());
		drawingBuffer = false;

		// A new rotated image is made on every paint, and the previous one is disposed first.
		if (rotatedImage != null)
			rotatedImage.dispose();
		rotatedImage = PatchedImageUtilities.createRotatedImage(bufferedImage);
		rotatedImage.setBackground(getParent().getBackgroundColor());

		graphics.drawImage(rotatedImage, new Rectangle(rotatedImage.getBounds()), new Rectangle(0, 0, getBounds().width, getBounds().height));
	}

	@Override
	public void removeNotify() {
		disposeGraphicalObjects();
		super.removeNotify();
	}

	protected void disposeGraphicalObjects() {
		// Each resource is set to null after disposal, so a later paintText rebuilds everything
		// and a second call here does nothing.
		if (bufferedImage != null) {
			bufferedImage.dispose();
			bufferedImage = null;
		}
		if (bufferedGraphics != null) {
			bufferedGraphics.dispose();
			bufferedGraphics = null;
		}
		if (gc != null) {
			gc.dispose();
			gc = null;
		}
		if (swtGraphics != null) {
			swtGraphics.dispose();
			swtGraphics = null;
		}
		if (rotatedImage != null) {
			rotatedImage.dispose();
			rotatedImage = null;
		}
	}
}
