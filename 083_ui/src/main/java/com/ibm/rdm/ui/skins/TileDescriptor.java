package com.ibm.rdm.ui.skins;

import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a Tile inside of a skin.  These are just descriptors of the 
 * tile to be used when building the skin objects.  All tiles inherit from 
 * {@link Tile}.
 */
public abstract class TileDescriptor extends DeviceResourceDescriptor {

	private static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	private static final String VALUE_IMAGE = "image"; //$NON-NLS-1$
	private static final String VALUE_COLOR = "color"; //$NON-NLS-1$
	private static final String VALUE_SPACER = "spacer"; //$NON-NLS-1$
	private static final String VALUE_GRAD = "gradient"; //$NON-NLS-1$

	private String id;

	/**
	 * Leaves the id null.
	 */
	protected TileDescriptor() {
		
	}

	protected TileDescriptor(Node node) {
		id =  getAttributeValue(node, "id"); //$NON-NLS-1$
	}

	/**
	 * Factory method to create a TileDescriptor instance from the provided
	 * DOM element.
	 * 
	 * @param node The DOM element that will be used to create the tile.
	 * @return An image, gradient, color or spacer descriptor, or null if the
	 * type is unknown.
	 */
	public static TileDescriptor createDescriptorFrom(Element node) {
		// A missing or unknown type matches no branch, so the result is null.
		String type = node.getAttribute(ATTR_TYPE);
		if (VALUE_IMAGE.equals(type))
			return new ImageTileDescriptor(node);
		if (VALUE_GRAD.equals(type))
			return new GradientTileDescriptor(node);
		if (VALUE_COLOR.equals(type))
			return new ColorTileDescriptor(node);
		if (VALUE_SPACER.equals(type))
			return new SpacerTileDescriptor(node);
		return null;
	}

	/**
	 * The attribute must exist; getNamedItem returns null otherwise and the call fails.
	 */
	static String getAttributeValue(Node node, String attr) {
		return node.getAttributes().getNamedItem(attr).getNodeValue();
	}

	/**
 	 * Extracts an integer value from a DOM node.
	 * 
	 * @param node The DOM node being read from.
 	 * @param attr The name of the attribute to parse.
	 * @return The integer value, or -1 if the attribute is not found.
	 */
	protected static int getInteger(Element node, String attr) {
		return getInteger(node, attr, -1);
	}

	/**
 	 * Extracts an integer value from a DOM node.
	 * 
	 * @param node The DOM node being read from.
 	 * @param attr The name of the attribute to parse.
 	 * @param notFound The value to use if the attribute cannot be found.
	 * @return The integer value, or the value passed in if the attribute is not
	 * found.
	 */
	protected static int getInteger(Element node, String attr, int notFound) {		
		// Only an absent attribute gives the default; a present non-numeric value throws
		// NumberFormatException.
		if (node.hasAttribute(attr))
			return Integer.parseInt(node.getAttribute(attr));
		return notFound;
	}

	/**
 	 * Returns the color represented by the string value.
	 *
	 * @param s The string value representing a color.
 	 * @return An RGB instance representing the supplied value.
	 */
	protected static RGB parseColor(String s) {
		// Expects "red,green,blue" in decimal, e.g. "255,128,0". Fewer than two commas throws, and
		// spaces are not trimmed, so "255, 128, 0" fails in parseInt.
		RGB result = new RGB(0,0,0);
		
		int index = s.indexOf(',');
		result.red = Integer.parseInt(s.substring(0, index));
		s = s.substring(index + 1);
		index = s.indexOf(',');
		result.green = Integer.parseInt(s.substring(0, index));
		s = s.substring(index + 1);
		result.blue = Integer.parseInt(s);
		return result;
	}

	/**
	 * Each subtype builds its own Tile for the device.
	 */
	public abstract Tile createResource(Device device);

	public String getId() {
		return id;
	}
	
}
