package com.ibm.rdm.ui.skins;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Contains functionality for building up a background and border using all 
 * the elements available in a skin.  This class paints the border and
 * background and provides the insets taken from the skin or derived from
 * the edge elements.
 * 
 */
public class SkinnedBorder extends TileBackground {

	protected final Tile top, left, bottom, right, topLeft, topRight, 
		bottomLeft, bottomRight, center;

	Insets insets;
	Dimension prefSize;
	protected boolean allowUserBackground;

	/**
	 * Creates an empty bordering.
	 */
	public SkinnedBorder() {
		this(null);
	}

	/**
	 * Creates a bordering from the provided skin.
	 */
	public SkinnedBorder(Skin skin) {
		if (skin != null) {
			top = skin.getTile(Tile.TOP);
			left = skin.getTile(Tile.LEFT);
			bottom = skin.getTile(Tile.BOTTOM);
			right = skin.getTile(Tile.RIGHT);
			topLeft = skin.getTile(Tile.TOP_LEFT);
			topRight = skin.getTile(Tile.TOP_RIGHT);
			bottomLeft = skin.getTile(Tile.BOTTOM_LEFT);
			bottomRight = skin.getTile(Tile.BOTTOM_RIGHT);
			background = skin.getTile(Tile.BACKGROUND);
			// A skin without its own background leaves room for a caller-supplied one; a skin
			// background makes setBackground a no-op.
			allowUserBackground = background == null;
			center = skin.getTile(Tile.CENTER);
			insets = skin.getInsets();
			prefSize = skin.getPreferredSize();
		} else {
			// Without a skin nothing is painted, and the empty insets and size stop getInsets and
			// getPreferredSize from deriving values.
			top = left = bottom = right = topLeft = topRight = bottomLeft = 
				bottomRight = background = center = null;
			insets = new Insets();
			prefSize = new Dimension();
			allowUserBackground = true;
		}
	}

	/**
	 * The explicit flag overrides the one derived from whether the skin has a background.
	 */
	public SkinnedBorder(Skin skin, boolean allowUserBackground) {
		this(skin);
		this.allowUserBackground = allowUserBackground;
	}

	/**
	 * Derives the insets from the top, left, bottom, and right elements.
	 */
	protected Insets calculateInsets() {
		Insets result = new Insets();
		if (top != null)
			result.top = top.getSize().height;
		if (left != null)
			result.left = left.getSize().width;
		if (bottom != null)
			result.bottom = bottom.getSize().height;
		if (right != null)
			result.right = right.getSize().width;
		return result;
	}

	/**
	 * Paint all supplied elements and center on the provided surface.
	 * 
	 * @param g The surface to paint on.
	 * @param r The bounds of the area.
	 */
	protected void drawElements(Graphics g, Rectangle r) {
		// Absent corners count as zero size, so each edge then spans its full side.
		Dimension tl = new Dimension(), tr = new Dimension(), bl =
			new Dimension(), br = new Dimension();
		// These local insets shadow the field and hold only the painted edge sizes, which crop the
		// interior below; skin-supplied insets play no part here.
		Insets insets = new Insets();
		if (topLeft != null) {
			topLeft.paint(g, r.x, r.y);
			tl = topLeft.getSize();
		}
		if (topRight != null) {
			// 8: anchored at its right edge
			topRight.paint(g, r.right(), r.y, 8);
			tr = topRight.getSize();
		}
		// Edge length between the corners, e.g. width 100 with 10 and 12 wide corners leaves 78;
		// when the corners meet or overlap the edge is skipped.
		int width = r.width - tl.width - tr.width;
		if (top != null) {
			insets.top = top.getSize().height;
			if (width > 0)
				top.paint(g, r.x + tl.width, r.y, width, insets.top);
		}
		if (bottomLeft != null) {
			// 1: anchored at its bottom edge
			bottomLeft.paint(g, r.x, r.bottom(), 1);
			bl = bottomLeft.getSize();
		}
		if (bottomRight != null) {
			// 9: anchored at its bottom right corner
			bottomRight.paint(g, r.right(), r.bottom(), 9);
			br = bottomRight.getSize();
		}
		if (bottom != null) {
			insets.bottom = bottom.getSize().height;
			width = r.width - bl.width - br.width;
			if (width > 0)
				bottom.paint(g, r.x + bl.width, r.bottom() - insets.bottom,
					width, insets.bottom);
		}
		if (left != null) {
			insets.left = left.getSize().width;
			int height = r.height - tl.height - bl.height;
			if (height > 0)
				left.paint(g, r.x, r.y + tl.height, insets.left, height);
		}
		if (right != null) {
			insets.right = right.getSize().width;
			int height = r.height - tr.height - br.height;
			if (height > 0)
				right.paint(g, r.right() - insets.right, r.y + tr.height,
					insets.right, height);
		}
		// Background and center fill only the area inside the edges; if the edges use up the
		// bounds nothing more is drawn.
		r = r.getCropped(insets);
		if (r.isEmpty())
			return;
		if (background != null)
			background.paint(g, r.x, r.y, r.width, r.height);
		if (center != null) {
			Dimension size = center.getSize();
			// Removing the center size before halving centers the tile, e.g. an 80 wide area and a
			// 20 wide tile gives x + 30; a tile larger than the area starts before it.
			r.width -= size.width;
			r.height -= size.height;
			center.paint(g, r.x + r.width / 2, r.y + r.height / 2);
		}
	}

	public Insets getInsets(IFigure figure) {
		// Derived from the edge tiles only when the skin or setInsets supplied none; supplied
		// insets always win.
		if (insets == null)
			insets = calculateInsets();
		return insets;
	}

	public Dimension getPreferredSize(IFigure f) {
		// With no skin size, the center tile's size is used, and the superclass decides when there
		// is no center either.
		if (prefSize == null) {
			if (center != null)
				prefSize = center.getSize();
			else
				prefSize = super.getPreferredSize(f);
		}
		return prefSize;
	}

	public void paintBackground(IFigure figure, Graphics graphics,
			Insets insets) {
		drawElements(graphics, getPaintRectangle(figure, insets));
	}

	@Override
	public void setBackground(Tile tile) {
		if (!allowUserBackground)
			return; // do nothing here... 
		// this will yield the same result: background = tile
		super.setBackground(tile);
	}

	public void setInsets(Insets insets) {
		this.insets = insets;
	}

}
