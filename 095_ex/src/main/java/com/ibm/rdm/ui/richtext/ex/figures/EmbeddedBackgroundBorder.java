/*
 * Paints the embed marker for a referenced resource behind a figure. It draws a content-type icon
 * at the top-left with the resource name in bold beside it, and a coloured vertical bar running
 * down from the icon. While the pointer is over the icon column, it adds a tinted fill. The
 * constructor resolves the icon, name and colours once and hooks a mouse motion listener on the
 * figure. That listener keeps isHovered current, and paintBackground reads it on every paint. The
 * 10-pixel top inset pushes the figure's own content below the icon and name row.
 */
package com.ibm.rdm.ui.richtext.ex.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

public class EmbeddedBackgroundBorder extends AbstractBackground {

	private final static Color DEFAULT_LINE_COLOR = new Color(null, 166, 147, 93);
	private final static Color DEFAULT_HOVER_COLOR = new Color(null, 228, 222, 206);
	
	private final static Color ACTOR_LINE_COLOR = new Color(null, 192, 205, 230);
	private final static Color ACTOR_HOVER_COLOR = new Color(null, 236, 240, 247);

	private final static Color USECASE_LINE_COLOR = new Color(null, 131, 131, 131);
	private final static Color USECASE_HOVER_COLOR = new Color(null, 218, 218, 218);

	private final static Color REQUIREMENT_LINE_COLOR = new Color(null, 243, 189, 87);
	private final static Color REQUIREMENT_HOVER_COLOR = new Color(null, 251, 235, 204);
	
	private final static Color COLLECTION_LINE_COLOR = new Color(null, 159, 207, 255);
	private final static Color COLLECTION_HOVER_COLOR = new Color(null, 238, 237, 255);

	private boolean isHovered = false;
	private Image embedImage;
	private String name;
	private ResourceManager resourceManager;
	private Font font;
	private final static int LINE_WIDTH = 7;
	private final static int TOP_PADDING = 10;
	private Color lineColor;
	private Color hoverColor;
	
	
	public EmbeddedBackgroundBorder(final Figure figure, URI uri, ResourceManager resourceManager, IFetchPropertiesHelper fetchPropertiesHelper) {
		this.resourceManager = resourceManager;
		String contentType = EditorInputHelper.getContentType(uri);
		this.embedImage = getEmbedIcon(contentType);

		name = null;
		// The repository's name property is preferred; if there is no entry or no name, the last
		// URI segment is shown instead.
		Entry entry = fetchPropertiesHelper.fetch(uri);
		if (entry != null) 
			name = entry.getProperty(ResourceProperties.NAME);
		if (name == null) 
			name = uri.lastSegment();

		lineColor = getLineColor(contentType);
		hoverColor = getHoverColor(contentType);
		
		figure.addMouseMotionListener(new MouseMotionListener.Stub(){

			public void mouseExited(MouseEvent me) {
				isHovered = false;
				figure.repaint();
			}

			public void mouseMoved(MouseEvent me) {
				boolean oldValue = isHovered;
				// me.x is made relative to the figure's x before it is compared against the icon
				// width.
				isHovered = me.x - figure.getBounds().x <= embedImage.getBounds().width;
				// Repainting only when the hover state flips avoids a repaint on every mouse move.
				if (oldValue != isHovered)
					figure.repaint();
			}
			
		});
		
		// The default JFace font is copied in bold and allocated through the resource manager, so
		// the bold font is tracked by that manager rather than by the shared default.
		font = JFaceResources.getDefaultFont();
		FontData fontData = font.getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		font = resourceManager.createFont(FontDescriptor.createFrom(fontData));
	}
	

	public Insets getInsets(IFigure figure) {
		return new Insets(TOP_PADDING, 0, 0, 0);
	}

	protected Image getEmbedIcon(String contentType) {
		String extension = MimeTypeRegistry.findExtensionForMimeType(contentType);
		// The image lookup receives a file name built from the MIME type's extension, so png gives
		// a.png; when no extension is registered, it receives an empty name.
		return resourceManager.createImage(DocumentUtil.lookupImageDescriptor(contentType, extension == null ? "" : "a." + extension)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected Color getLineColor(String contentType) {
		// A null or unrecognised content type falls through to the default colour, because equals
		// on each known MIME type returns false for it.
		Color retColor = DEFAULT_LINE_COLOR;
		if (MimeTypeRegistry.ACTOR.getMimeType().equals(contentType)) {
			retColor = ACTOR_LINE_COLOR;
		} else if (MimeTypeRegistry.USECASE.getMimeType().equals(contentType)) {
			retColor = USECASE_LINE_COLOR;
		} else if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType)) {
			retColor = REQUIREMENT_LINE_COLOR;
		} else if (MimeTypeRegistry.COLLECTION.getMimeType().equals(contentType)) {
			retColor = COLLECTION_LINE_COLOR;
		}
		return retColor;
	}

	protected Color getHoverColor(String contentType) {
		// Uses the same mapping as getLineColor, but gives the lighter fill used for the hovered
		// state.
		Color retColor = DEFAULT_HOVER_COLOR;
		if (MimeTypeRegistry.ACTOR.getMimeType().equals(contentType)) {
			retColor = ACTOR_HOVER_COLOR;
		} else if (MimeTypeRegistry.USECASE.getMimeType().equals(contentType)) {
			retColor = USECASE_HOVER_COLOR;
		} else if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType)) {
			retColor = REQUIREMENT_HOVER_COLOR;
		} else if (MimeTypeRegistry.COLLECTION.getMimeType().equals(contentType)) {
			retColor = COLLECTION_HOVER_COLOR;
		}
		return retColor;
	}

	public void paintBackground(IFigure figure, Graphics graphics, Insets insets) {
		if( isHovered ) {
			// The copy leaves the caller's insets unchanged, and adding 20 to its right inset
			// makes the tint stop 20 pixels short of the usual paint rectangle on the right.
			Insets paintInsets = new Insets(insets);
			paintInsets.right += 20;
			Rectangle rect = AbstractBorder.getPaintRectangle(figure, paintInsets);
			graphics.setBackgroundColor(hoverColor);
			graphics.fillRectangle(rect);
		} 

		Rectangle rect = figure.getBounds();
		// The bar is centred under the icon. With a 16-pixel icon, x is rect.x + 8 - 3 = rect.x +
		// 5, so the 7-wide bar spans rect.x + 5 to rect.x + 11.
		int x = rect.x + embedImage.getBounds().width / 2 - (LINE_WIDTH / 2);
		// The bar starts below the top inset plus the icon height, so it does not overlap the
		// icon.
		int y = rect.y + insets.top + embedImage.getBounds().height;
		int height = rect.height - insets.bottom;

		graphics.setBackgroundColor(lineColor);
		graphics.fillRectangle(x, y, LINE_WIDTH, height);

		graphics.drawImage(embedImage, rect.x, rect.y);
		
		graphics.setFont(font);
		// The name starts 20 pixels right of the figure's left edge, beside the icon.
		graphics.drawString(name, rect.x + 20, rect.y);
		
		
	}
}
