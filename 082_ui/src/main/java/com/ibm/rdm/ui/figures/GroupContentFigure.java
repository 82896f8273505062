/*
 * Base figure for an entry shown inside a GroupFigure, tracking selected and highlighted flags and
 * setting its colors from them. Colors are made through the supplied ResourceManager and cached
 * per RGB. Each state change runs updateColors, so subclasses override doGetBackgroundColor and
 * doGetForegroundColor only to change the normal look.
 */
package com.ibm.rdm.ui.figures;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;

/**
 * This class represents the base UI of an abstract term used by the
 * {@link GroupFigure} class.
 */
abstract public class GroupContentFigure extends Figure
{
	protected boolean selected = false;

	private boolean highlighted;

	protected ResourceManager resourceManager;

	/**
	 * Cache of colors created by the resource manager, keyed by RGB so each distinct value is
	 * created once per figure.
	 */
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

	private Map<FontDescriptor, Font> fonts = new HashMap<FontDescriptor, Font>();

	protected Font getFont(FontDescriptor fontDesc)
	{
		Font font = fonts.get(fontDesc);
		if (font == null)
		{
			font = resourceManager.createFont(fontDesc);
			fonts.put(fontDesc, font);
		}
		return font;
	}

	/**
	 * @param rManager
	 */
	public GroupContentFigure(ResourceManager rManager)
	{
		super();
		resourceManager = rManager;
		// Runs before any subclass constructor body, so overrides of doGetBackgroundColor or
		// doGetForegroundColor see subclass fields still unassigned; resourceManager must already
		// be set because getColor needs it.
		updateColors();
	}

	public ResourceManager getResourceManager()
	{
		return resourceManager;
	}

	/**
	 * @return true, if selected
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/**
	 * @param selected
	 */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
		updateColors();
	}

	private void updateColors()
	{
		// Selection wins over highlighting, and only the normal case resets the foreground, so a
		// selected or highlighted entry keeps whatever foreground it last had.
		if (selected)
		{
			setBackgroundColor(getColor(GroupFigure.SELECTED_ENTRY_BACKGROUND));
		}
		else if (highlighted)
		{
			setBackgroundColor(getColor(GroupFigure.HIGHLIGHTED_ENTRY_BACKGROUND));
		}
		else
		{
			setForegroundColor(doGetForegroundColor());
			setBackgroundColor(doGetBackgroundColor());
		}
	}

	protected Color doGetBackgroundColor()
	{
		return GroupFigure.TERM_BACKGROUND;
	}

	protected Color doGetForegroundColor()
	{
		return ColorConstants.menuForeground;
	}

	/**
	 * Highlight the entry.
	 * 
	 * @param highlight
	 *            true to highlight, false to reset to normal background
	 *            (possibly the alternate background)
	 */
	public void highlight(boolean highlight)
	{
		highlighted = highlight;
		updateColors();
	}
}
