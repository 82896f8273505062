package com.ibm.rdm.ba.glossary.ui.ga.figures;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Status;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Image;

public class Images {

	/**
	 * Images are allocated through a local manager over the shared JFace registry and are created
	 * once, on first use of this class.
	 */
	private final static LocalResourceManager localManager = new LocalResourceManager(JFaceResources.getResources());
	/**
	 * Only three statuses get an image; any other status yields null from getStatusImage.
	 */
	private static final Map<Status,Image> statusImages = new HashMap<Status,Image>(3); 
	public final static Image checkImage;
	public final static Image arrowImage;
	public final static Image collapsedImage;
	public final static Image expandedImage;
	
	static {
		statusImages.put(Status.PUBLISHED, localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "published"))); //$NON-NLS-1$ //$NON-NLS-2$
		statusImages.put(Status.DRAFT, localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "draft"))); //$NON-NLS-1$ //$NON-NLS-2$
		statusImages.put(Status.DEPRECATED, localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "deprecated"))); //$NON-NLS-1$ //$NON-NLS-2$
		
		
		checkImage = localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "check")); //$NON-NLS-1$ //$NON-NLS-2$
		
		arrowImage = localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "GlossaryArrow")); //$NON-NLS-1$ //$NON-NLS-2$
		collapsedImage = localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
		"icons/", "collapsed")); //$NON-NLS-1$ //$NON-NLS-2$	
		expandedImage = localManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
		"icons/", "expanded")); //$NON-NLS-1$ //$NON-NLS-2$
			
		
	}
	
	/**
	 * get the Image associated with the status, which can be used
	 * to indicate the status on UI controls.
	 * @param status the term status
	 * @return the image for the status, or null if none is registered
	 */
	public static Image getStatusImage(Status status) {
		return statusImages.get(status);
	}
	
	/**
	 * Static holder; not instantiable.
	 */
	private Images() {
	}
}
