package com.ibm.rdm.ui.skins;

import com.ibm.rdm.core.RDMPlatform;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.jface.resource.DeviceResourceDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains all the information needed to create
 * a {@link Skin}. Most of the content of this
 * class is a reflection of the XML content that
 * makes up the skin.
 */
public class SkinDescriptor extends DeviceResourceDescriptor {

	private SkinDescriptor[] skinsDescs;
	private TileDescriptor[] tileDescs;
	private String skinID;
	private Insets insets;
	private Dimension prefSize;

	protected SkinDescriptor() {
		
	}
	
	/**
	 * Constructs a new SkinDescriptor from
	 * the document found at this URL.
	 * @param url the URL of the skin document
	 */
	public SkinDescriptor(URL url) {		
		parseDocument(url);
	}

	/**
	 * Returns -1 when the attribute is missing; a non-numeric value throws NumberFormatException.
	 */
	protected static int getInteger(Element node, String attribute) {
		if (node.hasAttribute(attribute)) {
			return Integer.parseInt(node.getAttribute(attribute));
		}
		return -1;
	}

	@Override
	public final Skin createResource(Device device) {
		// Child skins are built recursively on the same device.
		Skin result = newSkin();
		
		if (tileDescs != null) {
			Tile[] tiles = new Tile[tileDescs.length];
			for (int i = 0; i < tileDescs.length; i++) {
				tiles[i] = tileDescs[i].createResource(device);
			}
			result.setTiles(tiles);
		}
		
		if (skinsDescs != null) {
			Skin[] skins = new Skin[skinsDescs.length];
			for (int i = 0; i < skins.length; i++) {
				skins[i] = skinsDescs[i].createResource(device);
			}
			result.setSkins(skins);
		}
		return result;
	}

	@Override
	public void destroyResource(Object previouslyCreatedObject) {
		// if the workbench is shutting down, don't bother disposing of anything
		if (Workbench.getInstance()==null || !PlatformUI.getWorkbench().isClosing()) {
			// Only tile descriptors are released here; child skin descriptors are not visited.
			for (int i = 0; i < tileDescs.length; i++) {
				tileDescs[i].destroyResource(null);
			}
		}
	}

	/**
	 * Get the skin ID.
	 * @return the skin ID
	 */
	public String getId() {
		return skinID;
	}
	
	/**
	 * Gets the content insets.
	 * @return the insets
	 */
	public Insets getInsets() {
		return insets;
	}

	/**
	 * Gets the preferred size.
	 * @return the preferred size
	 */
	public Dimension getPreferrredSize() {
		return prefSize;
	}

	/**
	 * Returns a reference to a specific state skin.
	 * @param id the state ID
	 * @return the state skin descriptor
	 */
	public SkinDescriptor getSkinDescriptor(String id) {
		// A null id means "default", and an unknown id falls back to "default"; null is returned
		// only when no default exists.
		if (id == null)
			id = "default"; //$NON-NLS-1$
		// Throws when this descriptor has no child skins.
		for (SkinDescriptor desc : skinsDescs) {
			if (desc.getId().equals(id))
				return desc;
		}
		if (id.equals("default")) //$NON-NLS-1$
			return null;
		return getSkinDescriptor("default"); //$NON-NLS-1$
	}

	/**
	 * Returns a reference to a specific tile.
	 * @param id the tile ID
	 * @return the tile descriptor
	 */
	public TileDescriptor getTileDescriptor(String id) {
		if (tileDescs != null) {
			for (int i = 0; i < tileDescs.length; i++) {
				if (tileDescs[i].getId().equals(id))
					return tileDescs[i];
			}
		}
		return null;
	}

	/**
	 * Creates a new Skin object for this descriptor.
	 * Returns a new object by default.
	 * @return a new Skin object
	 */
	Skin newSkin() {
		return new Skin(this);
	}
	
	/**
	 * Creates a new SkinDescriptor object.
	 * Returns a new object by default. Subclasses
	 * may override this method to supply their
	 * own descriptors.
	 * @return a new SkinDescriptor object
	 */
	protected SkinDescriptor newSkinDescriptor() {
		return new SkinDescriptor();
	}

	/**
	 * Parses the XML document at this URL.
	 * Populates content based on element
	 * information found in the XML file.
	 * @param url the URL for the XML file
	 */
	protected void parseDocument(URL url) {
		try {
			org.w3c.dom.Document doc;
			DocumentBuilder docBuilder = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setValidating(false);
			// External entities, external DTDs and XInclude are all disabled, so parsing reads
			// only this stream.
			factory.setExpandEntityReferences(false);
			factory.setCoalescing(true);
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			docBuilder = factory.newDocumentBuilder();

			InputStream stream = url.openStream();
			doc = docBuilder.parse(stream);
			// The URI is set so image tiles can resolve their src relative to it.
			doc.setDocumentURI(url.toString());

			// Assumes the first child node is the root element; a leading comment or processing
			// instruction breaks the cast.
			parseElement((Element) doc.getChildNodes().item(0));
			// The stream is left open if parsing throws, because the exception is only logged.
			stream.close();
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.ui.forms", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Parses the XML element. Populates content based
	 * on element information found in the XML file.
	 */
	protected void parseElement(Element node) {
		parseSkin(node);
		// getElementsByTagName also matches nested skins, so grandchildren appear here as well as
		// inside their own parents.
		NodeList children = node.getElementsByTagName("skin"); //$NON-NLS-1$
		if (children.getLength() > 0) {
			skinsDescs = new SkinDescriptor[children.getLength()];
			for (int i = 0; i < children.getLength(); i++) {
				SkinDescriptor child = newSkinDescriptor();				
				child.parseElement((Element) children.item(i));
				skinsDescs[i] = child;
			}
		}
	}

	private Insets parseInsets(Element node) {
		return new Insets(getInteger(node, "top"), getInteger(node, "left"), //$NON-NLS-1$ //$NON-NLS-2$
				getInteger(node, "bottom"), getInteger(node, "right")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Dimension parseSize(Element node) {
		return new Dimension(getInteger(node, "w"), getInteger(node, "h")); //$NON-NLS-1$//$NON-NLS-2$
	}


	/**
	 * Parses skin element. Populates content based
	 * on element information found in the XML file.
	 */
	protected void parseSkin(Element node) {
		// A missing id attribute gives an empty string, not null.
		this.skinID = node.getAttribute("id"); //$NON-NLS-1$
		List<TileDescriptor> list = new ArrayList<TileDescriptor>();
		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct child elements are read; tiles inside nested skins belong to those
			// skins.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				
				if (child.getNodeName().equals("tile")) { //$NON-NLS-1$
					list.add(TileDescriptor.createDescriptorFrom((Element) child));
				} else if (child.getNodeName().equals("insets")) { //$NON-NLS-1$
					insets = parseInsets((Element) child);
				} else if (child.getNodeName().equals("preferredSize")) { //$NON-NLS-1$
					prefSize = parseSize((Element) child);
				}
			}
		}

		// An empty array, never null, once parsing has run.
		tileDescs = new TileDescriptor[list.size()];
		list.toArray(tileDescs);
	}

}
