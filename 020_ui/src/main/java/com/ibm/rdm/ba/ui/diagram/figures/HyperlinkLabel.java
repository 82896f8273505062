package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.ui.Messages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

/**
 * A label which indicates the presence of a hyperlink.
 * <P> 
 * When hovered over, the text is underlined and the cursor changes to the hand cursor. 
 *  
 */
public class HyperlinkLabel extends WrapLabel {

	/**
	 * Set only while the pointer is over the label; paintFigure draws the underline only while
	 * this is true.
	 */
	private boolean underlined;

	/**
	 * The italic font created in addNotify and the label's own font before it (null if inherited).
	 */
	private Font italicFont;

	private Font plainFont;

	public HyperlinkLabel() {
		this(null, null);
	}

	public HyperlinkLabel(String text) {
		this(text, null);
	}

	public HyperlinkLabel(String text, Image icon) {
		super(text, icon);
		setTextWrap(true);
		setToolTip(new Label(Messages.HyperlinkLabel_toolTip));
		addMouseMotionListener();
	}

	/**
	 * Registers the hover behaviour. The constructor calls it, so an override runs before any
	 * subclass fields are initialised.
	 */
	protected void addMouseMotionListener() {		
		addMouseMotionListener(new MouseMotionListener.Stub() {

			public void mouseEntered(MouseEvent me) {
				setCursor(Cursors.HAND);
				underlined = true;
				repaint();
			}
			
			public void mouseExited(MouseEvent me) {
				underlined = false;
				setCursor(null);
				repaint();
			}
			
		});
	}

	/**
	 * Paints the text light blue, then restores the caller's foreground color so later figures are
	 * not tinted.
	 */
	public void paintFigure(org.eclipse.draw2d.Graphics graphics) {
		// change color to indicate hyperlink
		org.eclipse.swt.graphics.Color color = graphics.getForegroundColor();
		graphics.setForegroundColor(ColorConstants.lightBlue);

		super.paintFigure(graphics);

		// underline text if it is being hovered over
		if (underlined) {
			Point loc = getTextLocation();
			int width = FigureUtilities.getTextWidth(getSubStringText(), getFont());
			int startX = bounds.x + loc.x;
			// Places the underline one pixel above the bottom of the first text line. It spans
			// only the width of the substring text, so wrapped lines below are not underlined.
			int startY = bounds.y + loc.y + FigureUtilities.getFontMetrics(getFont()).getHeight() - 1;
			int endX = (startX + width);
			int endY = startY;
			graphics.drawLine(startX, startY, endX, endY);
		}
		
		// restore color
		graphics.setForegroundColor(color);
	}

	/**
	 * Caps the maximum size at the preferred size so layouts never stretch the label beyond its
	 * text.
	 */
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Italicize label's font.
	 * 
	 * @see org.eclipse.draw2d.Figure#addNotify()
	 */
	public void addNotify() {
		super.addNotify();

		// modify Label's font by setting italic style on all font descriptors
		org.eclipse.swt.graphics.Font font = super.getFont();
		// A label can have no font until one is inherited, and then no italic is applied.
		if (font != null) {
			FontData datas[] = font.getFontData();
			for (int i = 0; i < datas.length; i++) {
				// This replaces every other style bit, so bold becomes plain italic.
				datas[i].setStyle(SWT.ITALIC);
			}
			// A new SWT Font is created on each addNotify, for example each time the figure is
			// re-added to a parent, and disposed again in removeNotify.
			plainFont = getLocalFont();
			italicFont = new Font(font.getDevice(), datas);
			setFont(italicFont);
		}
	}

	/**
	 * Restores the label's own font and disposes the italic font.
	 * 
	 * @see org.eclipse.draw2d.Figure#removeNotify()
	 */
	public void removeNotify() {
		if (italicFont != null) {
			if (super.getFont() == italicFont) {
				setFont(plainFont);
			}
			italicFont.dispose();
			italicFont = null;
			plainFont = null;
		}
		super.removeNotify();
	}

}
