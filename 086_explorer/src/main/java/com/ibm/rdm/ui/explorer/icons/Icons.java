/*
 * Holds the explorer's shared image descriptors as constants, plus a helper that makes a
 * descriptor from a user's photo. Each constant is built at class load by getImageDescriptor from
 * a path relative to the root of the explorer plug-in's bundle. The constants are descriptors, not
 * images: code that shows one creates the SWT image from it and is in charge of that image. All
 * constants are initialised when the class is first used, so the plug-in's default instance must
 * be available at that moment, or class initialisation fails. A path that matches no file yields
 * the missing-image descriptor rather than null.
 */
package com.ibm.rdm.ui.explorer.icons;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.utils.UserImageUtil;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

/**
 * The images of the explorer and the dashboards, each loaded once from the plug-in's icons
 * folder.
 */
public class Icons {

	// tool bars and menus
	public static final ImageDescriptor REFRESH = getImageDescriptor("icons/full/etools16/refresh.gif"); //$NON-NLS-1$
	/**
	 * Same file name as REFRESH, but taken from dtools16 rather than etools16.
	 */
	public static final ImageDescriptor REFRESH_DISABLED = getImageDescriptor("icons/full/dtools16/refresh.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DELETE = getImageDescriptor("icons/full/etools16/delete.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DELETE_USER = getImageDescriptor("icons/full/etools16/delete_user.gif"); //$NON-NLS-1$
	public static final ImageDescriptor NEW_USER = getImageDescriptor("icons/full/etools16/new_user.gif"); //$NON-NLS-1$
	public static final ImageDescriptor NEW_ATTRIBUTE = getImageDescriptor("icons/full/etools16/new_attribute.gif"); //$NON-NLS-1$
	public static final ImageDescriptor USER = getImageDescriptor("icons/full/obj16/user.gif"); //$NON-NLS-1$
	public static final ImageDescriptor USER_DASHBOARD = getImageDescriptor("icons/full/obj16/user_dashboard.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DROP_DOWN_ARROW = getImageDescriptor("icons/full/etools16/down_arrow.gif"); //$NON-NLS-1$
	public static final ImageDescriptor DROP_DOWN_SWITCHER = getImageDescriptor("icons/full/etools16/dropdown_switcher.gif"); //$NON-NLS-1$
	public static final ImageDescriptor REMOVE = getImageDescriptor("icons/full/etools16/remove.gif"); //$NON-NLS-1$
	/**
	 * The file name differs from REMOVE only by the _hover suffix; it is a separate image file,
	 * not a derived variant.
	 */
	public static final ImageDescriptor REMOVE_HOVER = getImageDescriptor("icons/full/etools16/remove_hover.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CALENDAR = getImageDescriptor("icons/full/obj16/calendar.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CHECKED = getImageDescriptor("icons/full/obj16/checked.gif"); //$NON-NLS-1$
	/**
	 * Unlike REFRESH_DISABLED, this disabled image sits in obj16 next to checked.gif rather than
	 * in dtools16.
	 */
	public static final ImageDescriptor CHECKED_DISABLED = getImageDescriptor("icons/full/obj16/checked_disabled.gif"); //$NON-NLS-1$
	public static final ImageDescriptor UNCHECKED = getImageDescriptor("icons/full/obj16/unchecked.gif"); //$NON-NLS-1$
	public static final ImageDescriptor RECENT_CHANGE = getImageDescriptor("icons/full/obj16/recent_change.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SEARCH_FIELD = getImageDescriptor("icons/full/obj16/search_field.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SHOW_MORE_INFO = getImageDescriptor("icons/full/etools16/show_more_info.gif"); //$NON-NLS-1$
	public static final ImageDescriptor SHOW_LESS_INFO = getImageDescriptor("icons/full/etools16/show_less_info.gif"); //$NON-NLS-1$

	// filter sections of the dashboards
	public static final ImageDescriptor FILTER_STRING = getImageDescriptor("icons/full/obj16/filter_string.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_USER = getImageDescriptor("icons/full/obj16/filter_user.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_DATE = getImageDescriptor("icons/full/obj16/filter_date.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_ARTIFACT_TYPE = getImageDescriptor("icons/full/obj16/filter_artifact_type.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_ATTRIBUTE_VALUE = getImageDescriptor("icons/full/obj16/filter_attribute_value.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_IMPLEMENTATION_STATE = getImageDescriptor("icons/full/obj16/filter_implementation_state.gif"); //$NON-NLS-1$
	/**
	 * These two come from etools16, while the filter type images above come from obj16. The
	 * constant name FILTER_SAVE_FILTER and its file name filter_save.gif differ.
	 */
	public static final ImageDescriptor FILTER_ADD_TAG = getImageDescriptor("icons/full/etools16/filter_add_tag.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SAVE_FILTER = getImageDescriptor("icons/full/etools16/filter_save.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_EXPAND = getImageDescriptor("icons/full/etools16/filter_expand.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_EXPAND_HOVER = getImageDescriptor("icons/full/etools16/filter_expand_hover.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_COLLAPSE = getImageDescriptor("icons/full/etools16/filter_collapse.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_COLLAPSE_HOVER = getImageDescriptor("icons/full/etools16/filter_collapse_hover.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_EXPAND = getImageDescriptor("icons/full/etools16/filter_sidebar_expand.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_EXPAND_HOVER = getImageDescriptor("icons/full/etools16/filter_sidebar_expand_hover.gif"); //$NON-NLS-1$
	/**
	 * Each _BKGD constant is its own file beside the sidebar expand or collapse image of the same
	 * stem.
	 */
	public static final ImageDescriptor FILTER_SIDEBAR_EXPAND_BKGD = getImageDescriptor("icons/full/etools16/filter_sidebar_expand_bkgd.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_EXPAND_HOVER_BKGD = getImageDescriptor("icons/full/etools16/filter_sidebar_expand_hover_bkgd.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_COLLAPSE = getImageDescriptor("icons/full/etools16/filter_sidebar_collapse.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_COLLAPSE_HOVER = getImageDescriptor("icons/full/etools16/filter_sidebar_collapse_hover.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_SIDEBAR_COLLAPSE_BKGD = getImageDescriptor("icons/full/etools16/filter_sidebar_collapse_bkgd.gif"); //$NON-NLS-1$
	// the rounded frame of a filter section, clockwise from its top left corner
	public static final ImageDescriptor FILTER_TOP_LEFT = getImageDescriptor("icons/full/filter/top_left.gif"); //$NON-NLS-1$
	/**
	 * All eight frame pieces come from the filter folder, apart from the etools16 and obj16
	 * folders used by the constants above.
	 */
	public static final ImageDescriptor FILTER_TOP_MIDDLE = getImageDescriptor("icons/full/filter/top_middle.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_TOP_RIGHT = getImageDescriptor("icons/full/filter/top_right.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_RIGHT = getImageDescriptor("icons/full/filter/right.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_BOTTOM_RIGHT = getImageDescriptor("icons/full/filter/bottom_right.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_BOTTOM_MIDDLE = getImageDescriptor("icons/full/filter/bottom_middle.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_BOTTOM_LEFT = getImageDescriptor("icons/full/filter/bottom_left.gif"); //$NON-NLS-1$
	public static final ImageDescriptor FILTER_LEFT = getImageDescriptor("icons/full/filter/left.gif"); //$NON-NLS-1$

	// "create" buttons of the dashboards
	public static final ImageDescriptor CREATE_ARTIFACT_DASHBOARD = getImageDescriptor("icons/full/obj24/create_artifact.gif"); //$NON-NLS-1$
	/**
	 * The create images are the only ones here taken from the obj24 folder.
	 */
	public static final ImageDescriptor CREATE_REQUIREMENT_DASHBOARD = getImageDescriptor("icons/full/obj24/create_requirement.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CREATE_COLLECTION_DASHBOARD = getImageDescriptor("icons/full/obj24/create_collection.gif"); //$NON-NLS-1$
	public static final ImageDescriptor CREATE_PROJECT_DASHBOARD = getImageDescriptor("icons/full/obj24/create_project.gif"); //$NON-NLS-1$

	// getting started section of the user dashboard
	public static final ImageDescriptor GS_OVERVIEW = getImageDescriptor("icons/full/gettingstarted/overview.gif"); //$NON-NLS-1$
	/**
	 * Every getting started image comes from the gettingstarted folder; the userdash_ files are
	 * separate images from overview.gif and tour.gif.
	 */
	public static final ImageDescriptor GS_TOUR = getImageDescriptor("icons/full/gettingstarted/tour.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_HELP = getImageDescriptor("icons/full/gettingstarted/help.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_BUTTON_IMAGE = getImageDescriptor("icons/full/gettingstarted/button.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_TOP_DLG = getImageDescriptor("icons/full/gettingstarted/top_dlg.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_MID_TILE_DLG = getImageDescriptor("icons/full/gettingstarted/mid_tile_dlg.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_BOTTOM_DLG = getImageDescriptor("icons/full/gettingstarted/bottom_dlg.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_USERDASH_OVERVIEW = getImageDescriptor("icons/full/gettingstarted/userdash_overview.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_USERDASH_TOUR = getImageDescriptor("icons/full/gettingstarted/userdash_tour.gif"); //$NON-NLS-1$
	public static final ImageDescriptor GS_USERDASH_TUTORIALS = getImageDescriptor("icons/full/gettingstarted/userdash_tutorials.gif"); //$NON-NLS-1$

	/**
	 * The photo of a user (at the photo path the repository gives for the user), scaled to the
	 * given size unless a dimension is -1; the default user image when the user has no photo.
	 * 
	 * @throws IOException when the photo cannot be read
	 */
	public static ImageDescriptor getJRSUserImage(String photoPath, Repository repo, int width, int height)
			throws IOException {
		// The repository and photo path are handed to UserImageUtil, whose result may be null.
		ImageData data = UserImageUtil.INSTANCE.getUserImage(repo, photoPath);
		if (data == null) {
			// A null result ends the call with an IOException whose message is the photo path; no
			// descriptor is returned in that case.
			throw new IOException(photoPath);
		}
		// Scaling needs both dimensions to differ from -1. A request for 32 x 32 scales, while 32
		// x -1 keeps the photo's own size. scaledTo stretches to exactly the given size, so 100 x
		// 50 data asked for 32 x 32 loses its aspect ratio.
		if (width != -1 && height != -1) {
			data = data.scaledTo(width, height);
		}
		// Built from the image data already in memory, so creating images from this descriptor
		// does not read the repository again.
		return ImageDescriptor.createFromImageData(data);
	}

	/**
	 * The image descriptor for the given plug-in relative image path; the missing image descriptor
	 * when the image is not found.
	 */
	static ImageDescriptor getImageDescriptor(String imagePath) {
		// The null third argument gives FileLocator no overrides for its path variables, so their
		// defaults apply.
		URL url = FileLocator.find(RDMUIExplorerPlugin.getDefault().getBundle(), new Path(imagePath), null);
		if (url != null) {
			return ImageDescriptor.createFromURL(url);
		}
		// A shared placeholder, so every constant above has a non-null value even when its file is
		// absent from the bundle.
		return ImageDescriptor.getMissingImageDescriptor();
	}
}
