/*
 * Builds the plug-in's image descriptors once, when the class is initialized, from paths inside
 * the bundle returned by Activator.getDefault(). Every constant goes through getImageDescriptor,
 * which looks the path up with FileLocator. When no file is found there, it falls back to the
 * JFace missing-image descriptor, so a missing or misnamed file gives a placeholder image instead
 * of an exception during class loading.
 */
package com.ibm.rdm.integration.calm.ui;

import com.ibm.rdm.integration.calm.Activator;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public class Icons {

    /**
     * Artifact icons, all under icons/obj16 like most paths here.
     */
    public static final ImageDescriptor WORK_ITEM = getImageDescriptor("icons/obj16/workitem.gif"); //$NON-NLS-1$
    public static final ImageDescriptor DEVELOPMENT_ITEM = getImageDescriptor("icons/obj16/developmentitem.gif"); //$NON-NLS-1$
    public static final ImageDescriptor TEST_CASE = getImageDescriptor("icons/obj16/testcase.gif"); //$NON-NLS-1$
    public static final ImageDescriptor ITERATION_PLAN = getImageDescriptor("icons/obj16/iterationplan.gif"); //$NON-NLS-1$
    public static final ImageDescriptor TEST_PLAN = getImageDescriptor("icons/obj16/testplan.gif"); //$NON-NLS-1$
    
    /**
     * Link-to icons.
     */
    public static final ImageDescriptor LINK_TO_ITERATION_PLAN = getImageDescriptor("icons/obj16/linkto_iterationplan.gif"); //$NON-NLS-1$
    public static final ImageDescriptor LINK_TO_TEST_PLAN = getImageDescriptor("icons/obj16/linkto_testplan.gif"); //$NON-NLS-1$
    
    /**
     * LOCK is loaded from login.gif, the same base name the two login icons below extend.
     */
    public static final ImageDescriptor LOCK = getImageDescriptor("icons/obj16/login.gif"); //$NON-NLS-1$
    public static final ImageDescriptor LOGIN_WORK_ITEM = getImageDescriptor("icons/obj16/login_workitem.gif"); //$NON-NLS-1$
    public static final ImageDescriptor LOGIN_TEST_CASE = getImageDescriptor("icons/obj16/login_testcase.gif"); //$NON-NLS-1$
    
	/**
	 * Status icons are png files, unlike the gif files above.
	 */
	public static final ImageDescriptor STATUS_CONNECTED = getImageDescriptor("icons/obj16/connected.png"); //$NON-NLS-1$
	public static final ImageDescriptor STATUS_DISCONNECTED = getImageDescriptor("icons/obj16/disconnected.png"); //$NON-NLS-1$
	public static final ImageDescriptor STATUS_BROKEN_CONNECTION = getImageDescriptor("icons/obj16/broken_connection.png"); //$NON-NLS-1$
    /**
     * The only icon taken from icons/ovr16 rather than icons/obj16.
     */
    public static final ImageDescriptor LOADING_OVERLAY = getImageDescriptor("icons/ovr16/loading.png"); //$NON-NLS-1$

    /**
     * Each icon here has a matching hover variant with the _hover suffix.
     */
    public static final ImageDescriptor CLOSE = getImageDescriptor("icons/obj16/close.png"); //$NON-NLS-1$
    public static final ImageDescriptor CLOSE_HOVER = getImageDescriptor("icons/obj16/close_hover.png"); //$NON-NLS-1$
    public static final ImageDescriptor EXPAND = getImageDescriptor("icons/obj16/expand.png"); //$NON-NLS-1$
    public static final ImageDescriptor EXPAND_HOVER = getImageDescriptor("icons/obj16/expand_hover.png"); //$NON-NLS-1$

    /**
     * Filter icons.
     */
    public static final ImageDescriptor FILTER_OPEN_DEVELOPMENT_ITEMS = getImageDescriptor("icons/obj16/unresolved-devitems.gif"); //$NON-NLS-1$
    public static final ImageDescriptor FILTER_RESOLVED_DEVELOPMENT_ITEMS = getImageDescriptor("icons/obj16/resolved-devitems.gif"); //$NON-NLS-1$
    public static final ImageDescriptor FILTER_FAILING_TEST_CASES = getImageDescriptor("icons/obj16/failing-testcase.gif"); //$NON-NLS-1$
    public static final ImageDescriptor FILTER_PASSING_TEST_CASES = getImageDescriptor("icons/obj16/passing-testcase.gif"); //$NON-NLS-1$
    public static final ImageDescriptor FILTER_UNATTEMPTED_TEST_CASES = getImageDescriptor("icons/obj16/unattempted-testcase.gif"); //$NON-NLS-1$

    /**
     * Paths are relative to the bundle root. Any caller can use this method, so a missing file
     * always gives the placeholder descriptor rather than null.
     */
    public static ImageDescriptor getImageDescriptor(String imagePath) {
        ImageDescriptor imageDescriptor = null;
        // No substitution map is passed, so the path is looked up exactly as given.
        URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(imagePath), null);
        if (url != null) {
            imageDescriptor = ImageDescriptor.createFromURL(url);
        } else {
            // place holder
            imageDescriptor = ImageDescriptor.getMissingImageDescriptor();
        }
        return imageDescriptor;
    }
}
