/*
 * Parses the source with Batik into a DOM and adjusts it for the key: aspect ratio, and
 * replacement of black and white. It then transcodes the DOM to an ARGB BufferedImage kept in
 * memory and converts that to SWT ImageData with per-pixel alpha. Each render parses a fresh
 * document, so recoloring never touches the source bytes. Any parse, transcode or runtime failure
 * yields null.
 */
package com.ibm.rdm.ba.infra.ui.render.factory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An SVG document rendered (by Batik) at the size of its render info, with its black and white
 * replaced by the render info's foreground and background colors when those are given.
 */
class SVGRenderedImage extends AbstractRenderedImage {

	SVGRenderedImage(byte[] buffer, RenderedImageKey key) {
		super(buffer, key);
	}

	public boolean isSVG() {
		return true;
	}

	@Override
	ImageData renderImageData() {
		try {
			Document document = parse();
			Element root = document.getDocumentElement();
			// Setting preserveAspectRatio to none on the root lets the drawing stretch to fill
			// both the width and height hints.
			if (!getKey().shouldMaintainAspectRatio()) {
				root.setAttributeNS(null, "preserveAspectRatio", "none"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Recoloring runs only when a replacement color is set; otherwise the document is left
			// as parsed.
			if (getKey().getForegroundColor() != null || getKey().getBackgroundColor() != null) {
				recolor(root);
			}
			CapturingTranscoder transcoder = new CapturingTranscoder();
			// A hint is added only for a positive size; a size of 0 leaves that side to Batik and
			// the document's own dimensions.
			if (getKey().getWidth() > 0) {
				transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, Float.valueOf(getKey().getWidth()));
			}
			if (getKey().getHeight() > 0) {
				transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, Float.valueOf(getKey().getHeight()));
			}
			// The output is null because CapturingTranscoder keeps the image in its field instead
			// of writing it out.
			transcoder.transcode(new TranscoderInput(document), null);
			return transcoder.image == null ? null : toImageData(transcoder.image);
		} catch (IOException e) {
			return null;
		} catch (TranscoderException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private Document parse() throws IOException {
		SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
		// The URI serves only as the document's URI; the content comes from the byte buffer.
		return factory.createDocument("file:/image.svg", new ByteArrayInputStream(getBuffer())); //$NON-NLS-1$
	}

	/**
	 * Walks the element tree depth first, rewriting fill and stroke attributes and the fill and
	 * stroke declarations in each style attribute.
	 */
	private void recolor(Element element) {
		replaceColor(element, "fill"); //$NON-NLS-1$
		replaceColor(element, "stroke"); //$NON-NLS-1$
		String style = element.getAttributeNS(null, "style"); //$NON-NLS-1$
		if (style != null && style.length() > 0) {
			StringBuilder result = new StringBuilder();
			// Rebuilds the style with names and values trimmed. With a foreground of (255,0,0),
			// "fill: #000; opacity:0.5" becomes "fill:#ff0000;opacity:0.5;". Declarations with no
			// colon, or starting with one, are kept as written, and blank ones are dropped.
			for (String declaration : style.split(";")) { //$NON-NLS-1$
				int colon = declaration.indexOf(':');
				if (colon > 0) {
					String name = declaration.substring(0, colon).trim();
					String value = declaration.substring(colon + 1).trim();
					if (name.equals("fill") || name.equals("stroke")) { //$NON-NLS-1$ //$NON-NLS-2$
						value = mapColor(value);
					}
					result.append(name).append(':').append(value).append(';');
				} else if (declaration.trim().length() > 0) {
					result.append(declaration).append(';');
				}
			}
			element.setAttributeNS(null, "style", result.toString()); //$NON-NLS-1$
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				recolor((Element) child);
			}
		}
	}

	private void replaceColor(Element element, String attribute) {
		String value = element.getAttributeNS(null, attribute);
		if (value != null && value.length() > 0) {
			element.setAttributeNS(null, attribute, mapColor(value));
		}
	}

	/**
	 * Matches only the exact spellings black, #000000 and #000, or white, #ffffff and #fff,
	 * case-insensitively after trimming. Other forms, such as rgb() values, come back unchanged,
	 * as does a match whose replacement color is null.
	 */
	private String mapColor(String value) {
		String color = value.trim().toLowerCase(Locale.ENGLISH);
		RGB foreground = getKey().getForegroundColor();
		RGB background = getKey().getBackgroundColor();
		if (foreground != null && (color.equals("black") || color.equals("#000000") || color.equals("#000"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return toHex(foreground);
		}
		if (background != null && (color.equals("white") || color.equals("#ffffff") || color.equals("#fff"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return toHex(background);
		}
		return value;
	}

	/**
	 * Lower-case six-digit hex: (255,0,0) gives #ff0000.
	 */
	private static String toHex(RGB rgb) {
		return String.format("#%02x%02x%02x", Integer.valueOf(rgb.red), Integer.valueOf(rgb.green), //$NON-NLS-1$
				Integer.valueOf(rgb.blue));
	}

	private static ImageData toImageData(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// The masks match the low 24 bits of an ARGB int, so each pixel is copied with its alpha
		// byte masked off. For example, 0x80FF0000 gives pixel 0xFF0000 and alpha 128.
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData data = new ImageData(width, height, 24, palette);
		// Alpha is stored row by row, one byte per pixel, at index y*width+x.
		byte[] alpha = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				data.setPixel(x, y, argb & 0xFFFFFF);
				alpha[y * width + x] = (byte) ((argb >>> 24) & 0xFF);
			}
		}
		data.alphaData = alpha;
		return data;
	}

	/**
	 * Keeps the rendered image instead of writing it out.
	 */
	private static final class CapturingTranscoder extends ImageTranscoder {
		BufferedImage image;

		@Override
		public BufferedImage createImage(int width, int height) {
			// An ARGB image keeps the drawing's transparency for the alpha copy in toImageData.
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		@Override
		public void writeImage(BufferedImage img, TranscoderOutput output) {
			this.image = img;
		}
	}
}
