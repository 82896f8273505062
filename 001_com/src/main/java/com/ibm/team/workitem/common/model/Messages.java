package com.ibm.team.workitem.common.model;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the work item model classes, read from messages.properties in this package.
 */
class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.common.model.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * @return the message of the key, or the key between '!' when the bundle lacks it
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
