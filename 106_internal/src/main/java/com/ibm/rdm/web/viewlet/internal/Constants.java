/*
 * Shared string constants for the viewlet catalog. Both path prefixes join to
 * "/web/com.ibm.rdm.web.viewlet", which WidgetEntry puts between the URL root and each resource
 * path.
 */
package com.ibm.rdm.web.viewlet.internal;

public class Constants {
    public static final String TYPE_VIEWLET = "com.ibm.team.dashboard.viewlet";
    public static final String REGISTRY_IMG_SERVICE = "/web";
    public static final String BUNDLE_NAME = "com.ibm.rdm.web.viewlet";
    public static final String BUNDLE_PATH_PREFIX = REGISTRY_IMG_SERVICE + "/" + BUNDLE_NAME;
    public static final String IMAGE_PATH_PREFIX = REGISTRY_IMG_SERVICE + "/" + BUNDLE_NAME;
}
