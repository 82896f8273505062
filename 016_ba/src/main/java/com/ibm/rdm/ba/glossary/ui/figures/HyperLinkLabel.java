/*
 * A draw2d label that behaves like a hyperlink: it changes colour and shows a hand cursor while
 * hovered, can underline its text, and can be bound to a rich-text Link. While bound, an EMF
 * adapter on the Link rewrites the label text when the link title changes, and navigateToLink
 * opens the link. The adapter is attached in setLink and detached on rebinding or in removeNotify.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextPackage;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontMetrics;

public class HyperLinkLabel extends Label
{
	private Color mouseExitedColor;
	private Color mouseOverColor;
	private Link link;
	private boolean isUnderline;

	public HyperLinkLabel()
	{
		super();
		this.mouseOverColor = ColorConstants.blue;
		this.mouseExitedColor = ColorConstants.darkBlue;
		setForegroundColor(mouseExitedColor);
		addMouseMotionListeners();
		// Underline is on for this constructor; the string constructor leaves it false, so labels
		// made that way are not underlined until setUnderline(true) is called.
		isUnderline = true;
	}

	public HyperLinkLabel(String string)
	{
		super(string);
		this.mouseOverColor = ColorConstants.blue;
		this.mouseExitedColor = ColorConstants.darkBlue;
		setForegroundColor(mouseExitedColor);
		addMouseMotionListeners();
	}

	private void addMouseMotionListeners()
	{
		addMouseMotionListener(new MouseMotionListener.Stub()
		{
			// Cursor in use before the pointer entered, restored on exit so the hand cursor does
			// not stay after leaving.
			private Cursor cachedCursor = null;

			public void mouseEntered(MouseEvent me)
			{
				cachedCursor = getCursor();
				setForegroundColor(mouseOverColor);
				setCursor(Cursors.HAND);
			}

			public void mouseExited(MouseEvent me)
			{
				setCursor(cachedCursor);
				cachedCursor = null;
				setForegroundColor(mouseExitedColor);
			}
		});
	}

	public Color getMouseExitedColor()
	{
		return mouseExitedColor;
	}

	public Color getMouseOverColor()
	{
		return mouseOverColor;
	}

	/**
	 * The resting colour is applied at once, while a new hover colour only shows at the next
	 * mouseEntered.
	 */
	public void setMouseExitedColor(Color mouseExitedColor)
	{
		this.mouseExitedColor = mouseExitedColor;
		setForegroundColor(this.mouseExitedColor);
	}

	public void setMouseOverColor(Color mouseOverColor)
	{
		this.mouseOverColor = mouseOverColor;
	}

	/**
	 * Listens to the bound Link and, on a title change, replaces the text with the new title while
	 * keeping a trailing comma, e.g. text "Old," with title "New" gives "New,". Other features are
	 * ignored, and setTarget does nothing because getTarget reports the current link field.
	 */
	private final Adapter adapter = new Adapter()
	{
		public Notifier getTarget()
		{
			return link;
		}

		public boolean isAdapterForType(Object type)
		{
			return false;
		}

		public void notifyChanged(Notification notification)
		{
			if (notification.getFeature() == RichtextPackage.Literals.LINK__TITLE)
			{
				String text = getText();
				if (text.endsWith(RDMConstants.COMMA))
				{
					setText(link.getTitle() + RDMConstants.COMMA);
				}
				else
				{
					setText(link.getTitle());
				}
			}
		}

		public void setTarget(Notifier newTarget)
		{
		}
	};

	/**
	 * Moves the adapter from the old link to the new one; the tooltip is created once and kept for
	 * later links, while null removes it.
	 */
	public void setLink(Link link)
	{
		if (this.link != null)
		{
			this.link.eAdapters().remove(adapter);
		}
		
		this.link = link;
		
		if (this.link != null)
		{
			this.link.eAdapters().add(adapter);
			if (getToolTip() == null)
			{
				Label tooltipLabel = new Label(Messages.LINK_TOOLTIP);
				tooltipLabel.setBorder(new MarginBorder(1, 2, 1, 2));
				setToolTip(tooltipLabel);
			}
		}
		else
		{
			setToolTip(null);
		}
	}

	public void navigateToLink()
	{
		if (link != null)
			GlossaryUtil.openLink(link);
	}

	@Override
	protected void paintFigure(Graphics graphics)
	{
		super.paintFigure(graphics);
		if (isUnderline && getText().length() > 0)
		{
			Point offset = getTextBounds().getLocation();
			Dimension d = getSubStringTextSize();

			FontMetrics fm = FigureUtilities.getFontMetrics(getFont());
			// Places the underline one pixel below the text top plus font height minus leading;
			// its width is that of the displayed substring, so truncated text is underlined only
			// as far as it is shown.
			offset.y = offset.y + fm.getHeight() - fm.getLeading() + 1;
			graphics.drawLine(offset, offset.getTranslated(d.width, 0));
		}
	}

	public void setUnderline(boolean isUnderline)
	{
		if (this.isUnderline != isUnderline)
		{
			this.isUnderline = isUnderline;
			repaint();
		}
	}

	@Override
	public void removeNotify()
	{
		// Once removed from the figure tree the label stops following title changes, and adding it
		// back does not reattach the adapter unless setLink is called again.
		if (link != null)
		{
			link.eAdapters().remove(adapter);
		}
		super.removeNotify();
	}
}
