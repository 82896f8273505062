/*
 * Supplies shared image descriptors for the UI, each loaded once when the class initializes by
 * resolving a path relative to the RDMUIPlugin bundle. getImageDescriptor does the lookup and
 * falls back to the platform's missing-image descriptor, so no path constant ends up null. The two
 * overlay helpers wrap a base image with the read-only or error overlay, and some constants are
 * built with them, which makes the order of the static fields matter. Class initialization calls
 * RDMUIPlugin.getDefault(), so the plugin instance must exist before Icons is first used.
 */
package com.ibm.rdm.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;

/**
 * Constants for common RDM icons
 */
public class Icons {

    /**
     * Declared before any field that calls getReadOnlyImageDescrptor, because static fields
     * initialize in textual order and the helper reads this field; declared later, it would still
     * be null when the folder overlays are built.
     */
    public static final ImageDescriptor READ_ONLY_OVERLAY = getImageDescriptor("icons/full/ovr16/rdonly_ovr.gif");
    public static final ImageDescriptor ERROR_OVERLAY = getImageDescriptor("icons/full/ovr16/error_ovr.gif");
    public static final ImageDescriptor UNKOWN_OBJECT = getImageDescriptor("icons/full/obj16/unknown_obj.gif");
    
    public static final ImageDescriptor DOWNLOAD_WIZARD_BANNER = getImageDescriptor("icons/full/wizban/download_lcl_wizban.png");
    public static final ImageDescriptor DOWNLOAD_ICON = getImageDescriptor("icons/full/etool16/download_locally.gif");
    public static final ImageDescriptor UPLOAD_ICON = getImageDescriptor("icons/full/elcl16/upload.gif");
    public static final ImageDescriptor MANAGE_IN_REQPRO_ICON = getImageDescriptor("icons/full/elcl16/reqpro.gif");
    
    public static final ImageDescriptor FOLDER_ICON = getImageDescriptor("icons/full/obj16/folder.gif");
    /**
     * Passing a null ResourceManager makes the helper create the base image straight from
     * FOLDER_ICON, and this runs during class initialization, so an SWT image is made as soon as
     * Icons is loaded.
     */
    public static final ImageDescriptor FOLDER_READ_ONLY_ICON = Icons.getReadOnlyImageDescrptor(null, FOLDER_ICON);
    
    public static final ImageDescriptor PROJECT_FOLDER_ICON = getImageDescriptor("icons/full/obj16/project-explorer.gif");
    public static final ImageDescriptor PROJECT_FOLDER_HEADER_ICON = getImageDescriptor("icons/full/obj16/project-folder.gif");
    /**
     * Read-only variants of both project-folder icons, built the same way as FOLDER_READ_ONLY_ICON
     * from the two descriptors declared just above.
     */
    public static final ImageDescriptor PROJECT_FOLDER_READ_ONLY_ICON = Icons.getReadOnlyImageDescrptor(null, PROJECT_FOLDER_ICON);
    public static final ImageDescriptor PROJECT_FOLDER_HEADER_READ_ONLY_ICON = Icons.getReadOnlyImageDescrptor(null, PROJECT_FOLDER_HEADER_ICON);
    public static final ImageDescriptor REPOSITORY_ICON = getImageDescriptor("icons/full/obj16/repository.gif"); 
    
    public static final ImageDescriptor BROWSE_FOLDER_ICON = getImageDescriptor("icons/full/etool16/browse-folders.gif");
    public static final ImageDescriptor BROWSE_PROJECT_ICON = getImageDescriptor("icons/full/etool16/browse-projects.gif");
    
    public static final ImageDescriptor TEMPLATE_CHOOSER_BUTTON = getImageDescriptor("icons/full/etool16/brws-tmplt-content.gif");
    
    public static final ImageDescriptor EXPAND_ALL = getImageDescriptor("icons/full/etool16/expandall.gif");
    public static final ImageDescriptor COLLAPSE_ALL = getImageDescriptor("icons/full/etool16/collapseall.gif");
    
    public static final ImageDescriptor ENVELOPE = getImageDescriptor("icons/full/obj16/envelope.gif");
    public static final ImageDescriptor ATTRIBUTE = getImageDescriptor("icons/full/obj16/attribute.gif");
    
    public static final ImageDescriptor REMOVE_SMALL_ICON  = getImageDescriptor("icons/full/etool16/remove_small.gif"); 
    
    public static final ImageDescriptor SHOW_COMMENT_ICON = getImageDescriptor("icons/full/obj16/show_comments.gif"); //$NON-NLS-1$
    public static final ImageDescriptor SHOW_LINKS_ICON = getImageDescriptor("icons/full/obj16/show_links.gif"); //$NON-NLS-1$
    public static final ImageDescriptor SHOW_REQUIREMENTS_ICON = getImageDescriptor("icons/full/obj16/show_requirements.gif"); //$NON-NLS-1$
    
    public static final ImageDescriptor ADD_ICON = getImageDescriptor("icons/full/etool16/add.gif"); //$NON-NLS-1$
    public static final ImageDescriptor REMOVE_ICON = getImageDescriptor("icons/full/etool16/remove.gif"); //$NON-NLS-1$
    
    public static final ImageDescriptor DEFAULT_USER_IMAGE = getImageDescriptor("icons/full/etool16/image.png"); //$NON-NLS-1$

    public static final ImageDescriptor TAB_CLOSE = getImageDescriptor("icons/full/etool16/close-tab.png"); //$NON-NLS-1$
    public static final ImageDescriptor TAB_HOVER_CLOSE = getImageDescriptor("icons/full/etool16/close-tab-hov.png"); //$NON-NLS-1$
    public static final ImageDescriptor DASHBOARD_DOWN_ARROW_ACTIVE = getImageDescriptor("icons/full/etool16/open-orn-active.gif"); //$NON-NLS-1$
    public static final ImageDescriptor DASHBOARD_DOWN_ARROW_INACTIVE = getImageDescriptor("icons/full/etool16/open-orn-inactive.gif"); //$NON-NLS-1$
    public static final ImageDescriptor DASHBOARD_DOWN_ARROW_HOVER = getImageDescriptor("icons/full/etool16/open-orn-hover.gif"); //$NON-NLS-1$

    
    public static final ImageDescriptor USER_DASHBOARD = getImageDescriptor("icons/full/obj16/rrc-user-dashboard-obj16.gif"); //$NON-NLS-1$

    public static final ImageDescriptor TOOLBAR_SEPARATOR = getImageDescriptor("icons/full/obj16/toolbar-seperator.gif"); //$NON-NLS-1$

    public static final ImageDescriptor MEDIUM_INFORMATION_ICON = getImageDescriptor("icons/full/obj16/information.gif"); //$NON-NLS-1$
    
    public static final ImageDescriptor CALENDAR = getImageDescriptor("icons/full/obj16/filter-calendar.gif"); //$NON-NLS-1$
    

    /**
     * Package-private lookup behind every path constant. FileLocator.find searches the bundle for
     * the relative path and returns null when nothing matches. That case yields the missing-image
     * descriptor rather than null, so a misspelled path shows the platform placeholder instead of
     * failing later.
     */
    static ImageDescriptor getImageDescriptor (String imagePath ) {
        ImageDescriptor imageDescriptor = null;
        
        URL url =  FileLocator.find(RDMUIPlugin.getDefault().getBundle(), new Path(imagePath), null);
        if (url != null) {
            imageDescriptor = ImageDescriptor.createFromURL(url);
        } else {
            imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
        }

        return imageDescriptor;
    }
    
    /**
     * Returns a new DecorationOverlayIcon with a read-only decoration.
     * 
     * @param rm
     * @param imageDescriptor
     * @return
     */
    public static DecorationOverlayIcon getReadOnlyImageDescrptor(ResourceManager rm, ImageDescriptor imageDescriptor) {
        DecorationOverlayIcon overlayDescriptor;
        
        // With a ResourceManager the base image comes from rm.createImage, so the manager holds
        // it. With rm null, the descriptor creates the image itself, which is how the static
        // constants in this class are built.
        if (rm != null) {
            // The read-only overlay is drawn in the top-left quadrant. The result is itself an
            // ImageDescriptor, which is why static constants can hold it.
            overlayDescriptor = new DecorationOverlayIcon(rm.createImage(imageDescriptor), READ_ONLY_OVERLAY, IDecoration.TOP_LEFT);
        } else {
            overlayDescriptor = new DecorationOverlayIcon(imageDescriptor.createImage(), READ_ONLY_OVERLAY, IDecoration.TOP_LEFT);
        }
        
        return overlayDescriptor;
    }
    
    /**
     * Returns a new DecorationOverlayIcon with an error decoration.
     * 
     * @param rm
     * @param imageDescriptor
     * @return
     */
    public static DecorationOverlayIcon getErrorImageDescrptor(ResourceManager rm, ImageDescriptor imageDescriptor) {
        DecorationOverlayIcon overlayDescriptor;
        
        // Picks the image source the same way as getReadOnlyImageDescrptor: the ResourceManager if
        // one is given, otherwise the descriptor creates the image itself.
        if (rm != null) {
            // ERROR_OVERLAY goes in the bottom-right quadrant, unlike the read-only overlay, which
            // goes top-left.
            overlayDescriptor = new DecorationOverlayIcon(rm.createImage(imageDescriptor), ERROR_OVERLAY, IDecoration.BOTTOM_RIGHT);
        } else {
            overlayDescriptor = new DecorationOverlayIcon(imageDescriptor.createImage(), ERROR_OVERLAY, IDecoration.BOTTOM_RIGHT);
        }
        
        return overlayDescriptor;
    }
}
