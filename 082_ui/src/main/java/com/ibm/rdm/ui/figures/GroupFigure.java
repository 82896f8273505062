/*
 * Builds a collapsible group: a header strip in the top region of a BorderLayout and a content
 * figure in the center that holds the group's entries. The header holds an expand arrow, an
 * optional icon, a label and any right-aligned extras. Pressing the header flips the content
 * figure's visibility and tells each registered GroupFigureListener, and adds and removes on the
 * content figure notify them as well. Hovering the header swaps bgColor, the color the header
 * paint hook uses. Colors come from the ResourceManager, are cached per RGB and are released in
 * removeNotify.
 */
package com.ibm.rdm.ui.figures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.themes.ColorUtil;

/**
 * A collapsible group with a clickable header and a content figure.
 */
public class GroupFigure extends Figure implements MouseMotionListener
{
	protected Label label;
	
	protected IFigure descriptionFigure;

	private List<GroupFigureListener> figureListeners = new ArrayList<GroupFigureListener>();

	private ImageFigure icon;

	private Figure headerFigure;

	private boolean alternateTermBackgrounds;

	public static final Color TERM_BACKGROUND = ColorConstants.white;

	/**
	 * Halfway blend of the platform list background and widget light shadow, used for odd-indexed
	 * entries when alternate backgrounds are on.
	 */
	public static final RGB ALTERNATE_TERM_BACKGROUND = ColorUtil.blend(
		ColorUtil.getColorValue("COLOR_LIST_BACKGROUND"),
		ColorUtil.getColorValue("COLOR_WIDGET_LIGHT_SHADOW"), 50);

	public static final RGB SELECTED_ENTRY_BACKGROUND = new RGB(216, 224, 240);

	public static final RGB HIGHLIGHTED_ENTRY_BACKGROUND = new RGB(197, 214, 245);

	public static final RGB HOVER_BG_COLOR = new RGB(237, 237, 237);

	public static final RGB BORDER_COLOR = new RGB(224, 224, 224);

	public static final RGB CONTENT_SEPARATOR_COLOR = new RGB(237, 237, 237);

	public static final RGB HEADER_BACKGROUND_COLOR = new RGB(246, 246, 246);

	public static final RGB ARROW_COLOR = new RGB(208, 208, 200);

	// shared resources
	protected Color bgColor;

	/**
	 * Base header color set by the caller; bgColor holds the color actually painted, which differs
	 * from this one while the mouse is over the header.
	 */
	private Color headerBGColor;

	private ResourceManager resourceManager;

	private boolean mouseIn;

	private Border imageBorder;

	/**
	 * Lays out header children in one row, each at its preferred size and centered vertically.
	 * Unconstrained children run left to right from the client area's left edge, and children
	 * constrained RIGHT_ALIGN run right to left from the right edge.
	 */
	static class HeaderFigureLayout extends AbstractLayout
	{
		public static Object RIGHT_ALIGN = "RIGHT_ALIGN";

		private Map<IFigure, Object> constraints = new HashMap<IFigure, Object>();
		
		public HeaderFigureLayout()
		{
		}

		public void setConstraint(IFigure child, Object constraint)
		{
			constraints.put(child, constraint);
		}

		public Object getConstraint(IFigure child)
		{
			if (constraints.containsKey(child)) return constraints.get(child);
			return null;
		}

		/**
		 * Width is the sum of the children's preferred widths and height is that of the tallest
		 * child, plus the container's insets and border.
		 */
		protected Dimension calculatePreferredSize(IFigure container, int hint, int hint2)
		{
			Dimension result = new Dimension();
			for (IFigure child : (List<IFigure>)container.getChildren())
			{
				Dimension childSize = child.getPreferredSize();
				result.expand(childSize.width, 0);
				result.union(new Dimension(0, childSize.height));
			}
			result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
			Dimension borderPreferred = getBorderPreferredSize(container);
			result.expand(borderPreferred);
			
			return result;
		}

		public void layout(IFigure container)
		{
			Rectangle rect = container.getClientArea();
			int curX = rect.x, curW = rect.x + rect.width;
			IFigure parent = container.getParent();
			// Climbs to the nearest enclosing Viewport; when its horizontal extent is positive,
			// that extent replaces the client area's right edge so right-aligned children stay
			// within the visible width.
			while(!(parent instanceof Viewport) && parent!= null)
			{
				parent = parent.getParent();
			}
			if(parent != null && ((Viewport)parent).getHorizontalRangeModel().getExtent() > 0)
			{
				//account for scrollbar
				curW =((Viewport)parent).getHorizontalRangeModel().getExtent() ;
			}
			for (Object o : container.getChildren())
			{
				IFigure child = (IFigure)o;
				// Right-aligned children are placed in child order, so the first one ends up
				// rightmost: with a right edge of 300 and widths 20 then 30, they land at x 280
				// and 250.
				if (RIGHT_ALIGN.equals(getConstraint(child)))
				{
					int childWidth = child.getPreferredSize().width;
					int y = rect.y + (rect.height - child.getPreferredSize().height) / 2;
					child.setBounds(new Rectangle(curW - childWidth, y, childWidth,
						child.getPreferredSize().height));
					curW -= childWidth;
				}
				else
				{
					int childWidth = child.getPreferredSize().width;
					int y = rect.y + (rect.height - child.getPreferredSize().height) / 2;
					child.setBounds(new Rectangle(curX, y, childWidth, child
						.getPreferredSize().height));
					curX += childWidth;
				}

			}

		}
	}

	private Map<RGB, Color> colors = new HashMap<RGB, Color>();

	protected Color getColor(RGB rgb)
	{
		Color color = colors.get(rgb);
		if (color == null)
		{
			color = resourceManager.createColor(rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/**
	 * Releases each created color through the resource manager by its RGB and empties the cache,
	 * so a later getColor creates fresh colors.
	 */
	private void destroyColors()
	{
		for (RGB c : colors.keySet())
			resourceManager.destroyColor(c);
		colors.clear();
	}

	@Override
	public void removeNotify()
	{
		destroyColors();
		super.removeNotify();
	}

	/**
	 * @param headerName
	 * @param rManager
	 */
	public GroupFigure(String headerName, ResourceManager rManager)
	{
		// resourceManager must be set before getColor runs, and arrowVisible starts true to match
		// the arrow that createHeaderFigure adds.
		super();
		this.resourceManager = rManager;
		mouseIn = false;
		headerBGColor = getColor(HEADER_BACKGROUND_COLOR);
		imageBorder = new MarginBorder(2, 7, 2, 7);
		arrowVisible = true;

		setLayoutManager(new BorderLayout());

		setBorder(new MarginBorder(1, 0, 2, 0));

		add(createHeaderFigure(headerName), BorderLayout.TOP);
		add(createDescriptionFigure(), BorderLayout.CENTER);
		// Only the header gets the hover listener, so moving over the content leaves the header
		// color alone.
		headerFigure.addMouseMotionListener(this);

		bgColor = doGetHeaderBackground();
	}

	public void addFigureRight(IFigure figure)
	{
		headerFigure.add(figure, HeaderFigureLayout.RIGHT_ALIGN);
	}

	public Color getHeaderBGColor()
	{
		return headerBGColor;
	}

	public void setHeaderBGColor(Color headerBGColor)
	{

		this.headerBGColor = headerBGColor;
		// While the mouse is over the header, the hover color stays on screen; the new base color
		// appears on mouseExited, which reads it back through doGetHeaderBackground.
		if(!mouseIn)
			bgColor = headerBGColor;
		repaint();
	}

	public void setHeaderBGColor(RGB headerBGColor)
	{
		setHeaderBGColor(getColor(headerBGColor));
	}

	public void updateLabelLocation()
	{
	}

	public Label getLabel()
	{
		return label;
	}

	private IFigure createHeaderFigure(String headerName)
	{
		// The header and the arrow paint through overridable hooks, so subclasses can restyle them
		// without rebuilding the figures.
		headerFigure = new Figure()
		{
			protected void paintFigure(Graphics graphics)
			{
				super.paintFigure(graphics);
				doPaintHeaderFigure(graphics, getBounds());
			}
		};
		HeaderFigureLayout manager = new HeaderFigureLayout();
		headerFigure.setLayoutManager(manager);

		arrowFigure = new Figure()
		{
			protected void paintFigure(Graphics graphics)
			{
				super.paintFigure(graphics);
				doPaintArrowFigure(graphics, getBounds());
			}
		};
		arrowFigure.setPreferredSize(11, 7);
		arrowFigure.setBorder(new MarginBorder(0, 5, 0, 0));
		// The arrow is the header's first child, which setImage and setArrowVisible rely on when
		// they choose child indexes.
		headerFigure.add(arrowFigure);

		label = new Label();
		label.setForegroundColor(doGetHeaderLabelColor());
		label.setText(headerName);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(doGetHeaderFigureBorder());

		headerFigure.add(label);

		// A press and a double click each flip the current visibility.
		headerFigure.addMouseListener(new MouseListener()
		{

			public void mouseDoubleClicked(MouseEvent me)
			{
				toggleGroupContentVisibility();
			}

			public void mousePressed(MouseEvent me)
			{
				toggleGroupContentVisibility();
			}

			public void mouseReleased(MouseEvent me)
			{
			}
			
		});
		return headerFigure;
	}

	protected void doPaintHeaderFigure(Graphics graphics, Rectangle bounds)
	{
		graphics.setForegroundColor(getColor(BORDER_COLOR));
		// Draws one-pixel lines along the top and bottom edges, then fills the band between them
		// with bgColor, inset two pixels from each edge.
		graphics.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
		graphics.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width,
			bounds.y + bounds.height - 1);
		graphics.setBackgroundColor(bgColor);
		graphics.fillRectangle(new Rectangle(bounds.x, bounds.y + 2, bounds.width, bounds.height - 4));
	}

	protected void doPaintArrowFigure(Graphics graphics, Rectangle bounds)
	{
		Color color = getColor(ARROW_COLOR);
		graphics.setForegroundColor(color);
		graphics.setBackgroundColor(color);
		// The glyph is 7 pixels wide and drawn against the right edge of the arrow's bounds:
		// expanded shows two horizontal lines over a downward triangle, and collapsed shows two
		// vertical lines beside a right-pointing triangle.
		int x = bounds.x + bounds.width - 7;
		int y = bounds.y;
		if (isGroupContentVisible())
		{
			graphics.drawLine(x + 0, y + 2, x + 6, y + 2);
			graphics.drawLine(x + 0, y + 3, x + 6, y + 3);
			graphics.fillPolygon(new int[]
				{x + 1, y + 4, x + 6, y + 4, x + 3, y + 7});

		}
		else
		{
			graphics.drawLine(x + 1, y + 0, x + 1, y + 6);
			graphics.drawLine(x + 2, y + 0, x + 2, y + 6);
			graphics.fillPolygon(new int[]
				{x + 3, y + 0, x + 6, y + 3, x + 3, y + 6});
		}
	}

	public void toggleGroupContentVisibility()
	{
		// The content figure's visibility is the group's only open or closed state; the repaint
		// afterwards redraws the arrow, which reads that state.
		boolean visible = !descriptionFigure.isVisible();
		setGroupContentVisibility(visible);
		repaint();
	}

	public void setGroupContentVisibility(boolean visible)
	{
		descriptionFigure.setVisible(visible);
		// Listeners are told on every call, even when visibility did not change.
		for (GroupFigureListener listener : figureListeners)
		{
			if (visible)
			{
				listener.groupExpanded();
			}
			else
			{
				listener.groupCollapsed();
			}
		}
	}

	public void setImage(Image image)
	{
		// A new ImageFigure is made on each call; it goes right after the arrow at index 1, or
		// first when the arrow is hidden.
		this.icon = new ImageFigure();
		setHeaderIcon(image);

		if (arrowVisible)
			headerFigure.add(icon, 1);
		else
			headerFigure.add(icon, 0);

	}

	public void setImage(ImageDescriptor image)
	{
		setImage(resourceManager.createImage(image));
	}

	public void setHeaderText(String text)
	{
		label.setText(text);
	}

	public void setHeaderIcon(Image image)
	{
		// Needs icon already made by setImage. A null image leaves any earlier image on the figure
		// and only swaps in the wider null-image margins.
		if (image != null)
		{
			icon.setImage(image);
			icon.setBorder(doGetBorderForImage());
		}
		else
		{
			icon.setBorder(doGetBorderForNullImage());
		}
	}

	protected Border doGetBorderForImage()
	{
		return this.getImageBorder();
	}

	protected Border doGetBorderForNullImage()
	{
		return new MarginBorder(10, 4, 10, 4);
	}

	public boolean isGroupContentVisible()
	{
		return descriptionFigure.isVisible();
	}

	protected IFigure createDescriptionFigure()
	{
		// Keeps the base separator logic but takes the switch from this group. After each add or
		// remove it recolors the entries and then passes the child to every listener.
		descriptionFigure = new GroupDescriptionFigure(resourceManager)
		{
			protected boolean shouldPaintSeparator()
			{
				return GroupFigure.this.shouldPaintSeparator();
			}

			public void add(IFigure figure, Object constraint, int index)
			{
				super.add(figure, constraint, index);
				updateTermBackgrounds();
				for (GroupFigureListener listener : figureListeners)
				{
					listener.childAdded(figure);
				}
			}

			public void remove(IFigure figure)
			{
				super.remove(figure);
				updateTermBackgrounds();
				for (GroupFigureListener listener : figureListeners)
				{
					listener.childRemoved(figure);
				}
			}

			private void updateTermBackgrounds()
			{
				// Only when alternateTermBackgrounds is set, and then every child must be a
				// GroupEntryFigure. Selected entries are skipped, even indexes get TERM_BACKGROUND
				// and odd ones the blended color, so three unselected entries read white,
				// alternate, white.
				if (alternateTermBackgrounds)
				{
					for (int i = 0; i < getChildren().size(); i++)
					{
						GroupEntryFigure child = (GroupEntryFigure)getChildren().get(i);
						if (!child.isSelected())
						{
							if (i % 2 == 0)
							{
								child.setBackgroundColor(TERM_BACKGROUND);
							}
							else
							{
								child.setBackgroundColor(getColor(ALTERNATE_TERM_BACKGROUND));
							}
						}
					}
				}
			}
		};
		descriptionFigure.setLayoutManager(doGetDescriptionFigureLayout());
		return descriptionFigure;
	}

	/**
	 * Whether the group's content draws separators between its children; subclasses return false
	 * to leave them out.
	 */
	protected boolean shouldPaintSeparator()
	{
		return true;
	}

	protected LayoutManager doGetDescriptionFigureLayout()
	{
		return new ToolbarLayout();
	}

	public IFigure getDescriptionFigure()
	{
		return descriptionFigure;
	}

	public void setDescriptionFigure(IFigure descriptionFigure)
	{
		// A figure supplied here is used as given, so it lacks the separator, recoloring and
		// listener notifications of the built-in content figure.
		this.descriptionFigure = descriptionFigure;
		add(this.descriptionFigure, BorderLayout.CENTER);
	}

	public void addGroupFigureListener(GroupFigureListener listener)
	{
		figureListeners.add(listener);
	}

	public void removeGroupFigureListener(GroupFigureListener listener)
	{
		figureListeners.remove(listener);

	}

	public void mouseDragged(MouseEvent me)
	{
	}

	public void mouseEntered(MouseEvent me)
	{
		mouseIn = true;
		// Hovering paints the header in the hover color and forces a black label until the mouse
		// leaves, when the hooks restore both.
		bgColor = getColor(HOVER_BG_COLOR);
		label.setForegroundColor(ColorConstants.black);
		repaint();
	}

	public void mouseExited(MouseEvent me)
	{
		mouseIn = false;
		bgColor = doGetHeaderBackground();
		label.setForegroundColor(doGetHeaderLabelColor());

		repaint();
	}

	protected Color doGetHeaderLabelColor()
	{
		return ColorConstants.black;
	}

	protected Color doGetHeaderBackground()
	{
		return headerBGColor;
	}

	protected Border doGetHeaderFigureBorder()
	{
		return new MarginBorder(0, 1, 0, 0);
	}

	public void mouseHover(MouseEvent me)
	{
	}

	public void mouseMoved(MouseEvent me)
	{
	}

	private Figure arrowFigure;

	private boolean arrowVisible;

	public void setArrowVisible(boolean visible)
	{
		// Acts only on a real change, so repeated calls never add the arrow twice; it goes back in
		// at index 0 to stay leftmost.
		if (visible && !arrowVisible)
		{
			headerFigure.add(arrowFigure, 0);
			arrowVisible = true;
		}
		else if (!visible && arrowVisible)
		{
			headerFigure.remove(arrowFigure);
			arrowVisible = false;
		}
	}

	public void setHeaderHeight(int height)
	{
		// Only the height is meant here; the header sits in the top region of the group's
		// BorderLayout.
		headerFigure.setPreferredSize(0, height);

	}

	public Border getImageBorder()
	{
		return imageBorder;
	}

	public void setImageBorder(Border imageBorder)
	{
		this.imageBorder = imageBorder;
		// Re-applying the current image through setHeaderIcon puts the new border on an existing
		// icon.
		if (icon != null)
		{
			setHeaderIcon(icon.getImage());
		}
		repaint();
	}

}
