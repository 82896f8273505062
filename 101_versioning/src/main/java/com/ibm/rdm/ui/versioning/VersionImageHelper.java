/*
 * Loads version dialog images from a folder relative to this class on first use, caching each
 * descriptor, image data and image, and maps a revision's position among all revisions to a color
 * sampled from a gradient image. Descriptors come from loadImage, SWT images are created through
 * the supplied ResourceManager, and the gradient lookups read the first pixel row through the
 * image's palette.
 */
package com.ibm.rdm.ui.versioning;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

/**
 * Helper that loads gradient gifs relative to this class and provides access to pixel colors of the gradients.
 */
public class VersionImageHelper 
{	
	private String folder;
	private ResourceManager resourceManager;
	
	private final String SELECTGRADIENT = "hov-select-gradient.gif";
	private final String NONSELECTGRADIENT = "nonselect-gradient.gif";
	private final String SELECTIONFRAME = "selection-frame.gif";
	
	private final String VERSIONPLACEHOLDERIMAGE = "cllpsd-w-vrsns.gif";
	private final String VERSIONPLACEHOLDERHOVERIMAGE = "cllpsd-w-vrsns-hov.gif";
	
	/**
	 * Cached after the first load; none of these caches is ever reset.
	 */
	private ImageData selectGradient;
	private ImageData getSelectGradient()
	{
		if ( selectGradient == null )
			selectGradient = loadImage(SELECTGRADIENT).getImageData();
		return selectGradient;
	}
	
	private ImageData nonSelectGradient;
	private ImageData getNonSelectGradient()
	{
		if ( nonSelectGradient == null )
			nonSelectGradient = loadImage(NONSELECTGRADIENT).getImageData();
		return nonSelectGradient;
	}
	
	private ImageData selectionFrame;
	public ImageData getSelectionFrame()
	{
		if ( selectionFrame == null )
			selectionFrame = loadImage(SELECTIONFRAME).getImageData();
		return selectionFrame;
	}
	
	private ImageDescriptor versionPlaceholderImageDescriptor;
	private ImageDescriptor getVersionPlaceholderImageDescriptor()
	{
		if ( versionPlaceholderImageDescriptor == null )
			versionPlaceholderImageDescriptor = loadImage(VERSIONPLACEHOLDERIMAGE);
		return versionPlaceholderImageDescriptor;
	}
	
	private ImageDescriptor versionPlaceholderHoverImageDescriptor;
	private ImageDescriptor getVersionPlaceholderHoverImageDescriptor()
	{
		if ( versionPlaceholderHoverImageDescriptor == null )
			versionPlaceholderHoverImageDescriptor = loadImage(VERSIONPLACEHOLDERHOVERIMAGE);
		return versionPlaceholderHoverImageDescriptor;
	}
	
	private Image versionPlaceholderImage;
	public Image getVersionPlaceholderImage()
	{
		// The resource manager creates the image, so its lifetime follows that manager; the
		// manager must be set before the first call.
		if ( versionPlaceholderImage == null )
			versionPlaceholderImage = resourceManager.createImage(getVersionPlaceholderImageDescriptor());
		return versionPlaceholderImage;		
	}
	
	private Image versionPlaceholderHoverImage;
	public Image getVersionPlaceholderHoverImage()
	{
		if ( versionPlaceholderHoverImage == null )
			versionPlaceholderHoverImage = resourceManager.createImage(getVersionPlaceholderHoverImageDescriptor());
		return versionPlaceholderHoverImage;		
	}	
		
	public VersionImageHelper(String folder, ResourceManager resourceManager)
	{
		this.folder = folder;
		this.resourceManager = resourceManager;
	}
	
	private ImageDescriptor loadImage(String file)
	{
		// The folder is joined with no separator, so it must end with one to name a directory.
		String fileName = folder + file;
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(VersionImageHelper.class, fileName);
		if ( imageDescriptor != null )
			return imageDescriptor;
		
		// A null descriptor falls back to the missing-image descriptor, so callers never get null.
		return ImageDescriptor.getMissingImageDescriptor();
	}
	
	public RGB pixelFromSelectGradient(int revisionNumber, int totalRevisions)
	{
		// Scales the ratio onto pixel indexes 0 to width-1 and floors it: for a gradient 101
		// pixels wide, revision 3 of 10 gives 0.3 * 100 = 30; revisionNumber must lie between 0
		// and totalRevisions to stay in range.
		int pixelNumber = (int)Math.floor((((double)revisionNumber / totalRevisions) * (getSelectGradient().width-1)));		
		// Only row 0 is read; the palette converts the raw pixel value into an RGB.
		int pixel = getSelectGradient().getPixel(pixelNumber, 0);
		return getSelectGradient().palette.getRGB(pixel);
	}
	
	public RGB pixelFromNonSelectGradient(int revisionNumber, int totalRevisions)
	{
		// Same mapping as the select gradient, against the non-selected gradient's width.
		int pixelNumber = (int)Math.floor((((double)revisionNumber / totalRevisions) * (getNonSelectGradient().width-1)));		
		int pixel = getNonSelectGradient().getPixel(pixelNumber, 0);
		return getNonSelectGradient().palette.getRGB(pixel);
	}
}
