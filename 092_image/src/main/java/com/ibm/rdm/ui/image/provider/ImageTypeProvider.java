package com.ibm.rdm.ui.image.provider;

import com.ibm.rdm.ui.image.IImageProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * generate an image from an image file.  images larger than the thumbnail size are scaled down to fit it.
 *
 */
public class ImageTypeProvider implements IImageProvider {

	// hardcode for now.  could be made an extension parameter if we wanted configurable thumbnails
	static final public Dimension DEFAULT_THUMB_SIZE = new Dimension(75,90);
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.image.IImageProvider#generateImageFor(org.eclipse.emf.common.util.URI)
	 */
	public ImageData generateImageFor( URI targetURI ) {
		
		URL url = null;
		try {
			url = new URL( targetURI.toString() ); //handles file, http:, etc
		} catch (MalformedURLException e) {
			// A URI that is not a valid URL yields no image.
			return null;
		}
		// An adapter registered for URLs can supply the descriptor. Without one we fall back to
		// loading the URL directly.
		ImageDescriptor fullDesc = (ImageDescriptor) Platform.getAdapterManager().loadAdapter(url, ImageDescriptor.class.getName());
		if( fullDesc == null )
			fullDesc = ImageDescriptor.createFromURL(url);
		// Each getImageData call decodes the image again, so it is read once here.
		ImageData fullData = fullDesc.getImageData();
		if( fullData == null )
			return null;
		
		// Only an image that fits on both sides is returned unscaled.
		if( fullData.width <= DEFAULT_THUMB_SIZE.width &&
			fullData.height <= DEFAULT_THUMB_SIZE.height )
		{
			//if the image is smaller than the thumbnail size, just give them the full image
			return fullData;
		}
		
		int width = fullData.width;
		int height = fullData.height;
		double scaling = 1.0;
		
		// we are going to need to scale down the image
		if( width >= height ) {
			// landscape oriented full image
			scaling = height/(double) width;
			// A 300x150 image gives scaling 0.5, so the result is 75x37. The full thumbnail width
			// is kept and the height comes from the thumbnail width times the ratio.
			height = (int) (DEFAULT_THUMB_SIZE.width * scaling);
			width = DEFAULT_THUMB_SIZE.width;
		}else{
			//portrait oriented full image
			scaling = width/(double) height;
			// A 150x300 image gives scaling 0.5, so the result is 45x90.
			height = (int) Math.min(DEFAULT_THUMB_SIZE.height, DEFAULT_THUMB_SIZE.width / scaling);
			width = (int) (height * scaling);
		}
		
		Image full = new Image( null, fullData );
		Image shrunken = new Image( full.getDevice(), width, height );
		GC gc = new GC(shrunken);
		gc.setAdvanced(true);
		
		// Advanced graphics may be unavailable, and then the interpolation hint is skipped.
		if(gc.getAdvanced())
			gc.setInterpolation(SWT.HIGH);
		
		gc.drawImage(full, 0, 0, fullData.width, fullData.height, 
				0, 0, width, height );
		
		// The GC is released before reading the pixels. All SWT images hold native handles and
		// must be disposed here.
		gc.dispose();
		full.dispose();
		ImageData result = shrunken.getImageData();
		shrunken.dispose();
		return result;
	}
}
