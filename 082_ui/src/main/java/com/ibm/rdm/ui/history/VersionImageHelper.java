/*
 * Loads the history view's gradient strips, selection frame and collapsed-version placeholder
 * images from files beside this class under a given folder, keeping each per instance after the
 * first request. Gradient strips are sampled as colour ramps indexed by revision position. Every
 * Image is created through the supplied ResourceManager, which therefore owns it.
 */
package com.ibm.rdm.ui.history;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;

public class VersionImageHelper {
	
	private String folder;
	private ResourceManager resourceManager;
	
	// Strings storing the file names
	private final String SELECTGRADIENT = "hov-select-gradient.gif"; //$NON-NLS-1$
	private final String NONSELECTGRADIENT = "nonselect-gradient.gif"; //$NON-NLS-1$
	private final String SELECTIONFRAME = "selection-frame.gif"; //$NON-NLS-1$
	private final String VERSIONPLACEHOLDERIMAGE = "cllpsd-w-vrsns.gif"; //$NON-NLS-1$
	private final String VERSIONPLACEHOLDERHOVERIMAGE = "cllpsd-w-vrsns-hov.gif"; //$NON-NLS-1$
	
	/*
	 * Constant/GET methods
	 */
	private ImageData selectGradient;
	/**
	 * Loaded on first use and reused afterwards; the other getters here follow the same lazy
	 * pattern.
	 */
	private ImageData getSelectGradient() {
		if (selectGradient == null)
			selectGradient = loadImage(SELECTGRADIENT).getImageData();
		return selectGradient;
	}
	private ImageData nonSelectGradient;
	private ImageData getNonSelectGradient() {
		if (nonSelectGradient == null)
			nonSelectGradient = loadImage(NONSELECTGRADIENT).getImageData();
		return nonSelectGradient;
	}
	private ImageData selectionFrame;
	public ImageData getSelectionFrame() {
		if (selectionFrame == null)
			selectionFrame = loadImage(SELECTIONFRAME).getImageData();
		return selectionFrame;
	}
	private ImageDescriptor versionPlaceholderImageDescriptor;
    private ImageDescriptor getVersionPlaceholderImageDescriptor() {
    	if (versionPlaceholderImageDescriptor == null)
    		versionPlaceholderImageDescriptor = loadImage(VERSIONPLACEHOLDERIMAGE);
		return versionPlaceholderImageDescriptor;
	}
    private ImageDescriptor versionPlaceholderHoverImageDescriptor;
    private ImageDescriptor getVersionPlaceholderHoverImageDescriptor() {
    	if (versionPlaceholderHoverImageDescriptor == null)
    		versionPlaceholderHoverImageDescriptor = loadImage(VERSIONPLACEHOLDERHOVERIMAGE);
		return versionPlaceholderHoverImageDescriptor;
	}
	private Image versionPlaceholderImage;
	/**
	 * Created once through the resource manager, then returned as the same Image on later calls,
	 * so callers should not dispose it themselves.
	 */
	public Image getVersionPlaceholderImage() {
		if (versionPlaceholderImage == null)
			versionPlaceholderImage = resourceManager.createImage(getVersionPlaceholderImageDescriptor());
		return versionPlaceholderImage;
	}
	private Image versionPlaceholderHoverImage;
	public Image getVersionPlaceholderHoverImage() {
		if (versionPlaceholderHoverImage == null)
			versionPlaceholderHoverImage = resourceManager.createImage(getVersionPlaceholderHoverImageDescriptor());
		return versionPlaceholderHoverImage;
	}
	
	public VersionImageHelper (String folder, ResourceManager resourceManager) {
		this.folder = folder;
		this.resourceManager = resourceManager;
	}
	
	/**
	 * Utility methods
	 */
	private ImageDescriptor loadImage(String file) {
		// folder is prefixed unchanged, so it must carry its own trailing separator; a folder of
		// "images/" yields "images/selection-frame.gif".
		String fileName = folder + file;
		ImageDescriptor imageDescriptor = ImageDescriptor.createFromFile(VersionImageHelper.class, fileName);
		if (imageDescriptor != null) {
			return imageDescriptor;
		}
		// Falls back to the JFace missing-image descriptor, so the getters never receive null from
		// here.
		return ImageDescriptor.getMissingImageDescriptor();
	}
	
	public RGB pixelFromSelectGradient(int revisionNumber, int totalRevisions) {
		// Maps the revision's position onto a column of the strip: revision 3 of 10 on a
		// 101-pixel-wide strip gives floor(0.3 * 100) = 30, and revision 10 of 10 gives the last
		// column, 100. Positions outside 0..totalRevisions, or a totalRevisions of zero, fall off
		// the strip.
		int pixelNumber = (int) Math.floor((double)revisionNumber/totalRevisions*(getSelectGradient().width-1));
		// Only the top row is sampled, and the raw pixel value is turned into a colour through the
		// image's palette.
		int pixel = getSelectGradient().getPixel(pixelNumber, 0);
		return getSelectGradient().palette.getRGB(pixel);
	}
	
	public RGB pixelFromNonSelectGradient(int revisionNumber, int totalRevisions) {
		int pixelNumber = (int) Math.floor((double)revisionNumber/totalRevisions*(getNonSelectGradient().width-1));		
		int pixel = getNonSelectGradient().getPixel(pixelNumber, 0);
		return getNonSelectGradient().palette.getRGB(pixel);
	}
	
	public Image createImage(ImageData imageData) {
		return createImage(ImageDescriptor.createFromImageData(imageData));
	}
	
	public Image createImage(ImageDescriptor imageDescriptor) {
		return resourceManager.createImage(imageDescriptor);
	}
}
