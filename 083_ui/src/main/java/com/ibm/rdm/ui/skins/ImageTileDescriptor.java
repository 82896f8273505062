/*
 * Describes a tile cut from an image file. It reads x, y, w and h as the region and src as a file
 * name resolved beside the skin XML document. Images are obtained from and released to
 * ThreadSafeResourceManager through the same ImageDescriptor.
 */
package com.ibm.rdm.ui.skins;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.forms.ThreadSafeResourceManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Element;

public class ImageTileDescriptor extends TileDescriptor {

	ImageDescriptor imageDesc;
	Rectangle region;
	URL imagePath;

	ImageTileDescriptor(Element node) {
		super(node);
		region = new Rectangle(getInteger(node,"x"),//$NON-NLS-1$
				getInteger(node, "y"),//$NON-NLS-1$
				getInteger(node, "w"),//$NON-NLS-1$
				getInteger(node, "h"));//$NON-NLS-1$

		String filename = node.getAttribute("src"); //$NON-NLS-1$
				
		try {
			// The file name is resolved against the document URI with its last segment removed.
			// For example, "file:/skins/forms.xml" with src "text.png" becomes
			// "file:/skins/text.png".
			imagePath  = new URL(removeLastSegment(node.getOwnerDocument().
				    getDocumentURI())+"/"+filename); //$NON-NLS-1$
			imageDesc = ImageDescriptor.createFromURL(imagePath);
		}
		catch(MalformedURLException e) {
			// On a malformed URL, the error is only logged, and imagePath and imageDesc stay null.
			RDMPlatform.log("com.ibm.rdm.ui.forms", e); //$NON-NLS-1$
		}
	}
	
	private String removeLastSegment(String path) {
		String retPath = path;
		// A path with no slash is returned unchanged.
		if (path.lastIndexOf("/")!=-1)			     //$NON-NLS-1$
		    retPath = path.substring(0,path.lastIndexOf("/")); //$NON-NLS-1$
		return retPath;
	}

	@Override
	public Tile createResource(Device device) {
		// The image comes from the shared manager keyed by imageDesc rather than from the device
		// argument.
		Image image = ThreadSafeResourceManager.instance().createImage(imageDesc);
		return new ImageTile(getId(), image, region);
	}

	@Override
	public void destroyResource(Object previouslyCreatedObject) {
		// Releases through the same descriptor used in createResource; the passed object is not
		// used.
		ThreadSafeResourceManager.instance().destroyImage(imageDesc);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ImageTileDescriptor))
			return false;

		ImageTileDescriptor other = (ImageTileDescriptor) obj;
		// A null region on this side matches any region on the other descriptor.
		if (this.imageDesc.equals(other.imageDesc)
				&& (this.region == null || this.region.equals(other.region)))
			return true;

		return false;
	}
	
	public URL getImagePath() {
		return imagePath;
	}
	
	public Rectangle getRegion() {
		return region;
	}
	
	@Override
	public int hashCode() {
		// Without a region, the hash falls back to the image descriptor alone.
		if (this.region != null) {
			return this.imageDesc.hashCode() ^ this.region.hashCode();
		} else {
			return this.imageDesc.hashCode();
		}
	}

}
