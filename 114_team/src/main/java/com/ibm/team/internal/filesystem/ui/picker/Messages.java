/*
 * Holds the localized strings for the picker package as public static String fields. The static
 * initializer calls NLS.initializeMessages, which fills each field from the resource bundle named
 * by BUNDLE_NAME. It matches each field's name to a key in that bundle, so the fields must exist
 * before lookup and must be read only after the class has loaded.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle. It is resolved on the classpath under this package path,
     * with locale-specific variants picked by NLS.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.internal.filesystem.ui.picker.messages"; //$NON-NLS-1$

    /**
     * The private constructor keeps the class from being instantiated, so it is used only for its
     * static fields.
     */
    private Messages()
    {
        // Do not instantiate
    }

    /**
     * Each field name must match a bundle key exactly. Renaming a field without renaming its key
     * leaves that field without its translated text.
     */
    public static String AccessControlPicker_applyToChildren;
    public static String AccessControlPicker_BrowseButtonText;
    public static String AccessControlPicker_dialog_title;
    public static String AccessControlPicker_privateLabel;
    public static String AccessControlPicker_privateMessage;
    public static String AccessControlPicker_publicLabel;
    public static String AccessControlPicker_publicMessage;
    public static String AccessControlPicker_scopedLabel;
    public static String AccessControlPicker_scopedMessage;
    public static String AccessControlPicker_selectBrowseMessage;
    public static String AccessControlPicker_title;
    public static String VisibilityPart_ACCESSIBLE_BUTTON_DESCRIPTION;
    public static String VisibilityPart_COMPONENT_PROTECTED_MESSAGE;
    public static String VisibilityPart_COMPONENT_PUBLIC_MESSAGE;
    public static String VisibilityPart_PRIVATE_COMPONENT_MESSAGE;
    public static String VisibilityPart_PRIVATE_RADIO_DESCRIPTION;
    public static String VisibilityPart_PRIVATE_RADIO_LABEL;
    public static String VisibilityPart_PROTECTED_RADIO_DESCRIPTION;
    public static String VisibilityPart_PROTECTED_RADIO_LABEL;
    public static String VisibilityPart_PUBLIC_RADIO_DESCRIPTION;
    public static String VisibilityPart_PUBLIC_RADIO_LABEL;
    public static String VisibilityPicker_COMPONENT_ERROR__NEED_TO_PICK_A_PROJECT;
    public static String VisibilityPicker_DIALOG_MESSAGE;
    public static String VisibilityPicker_ERROR_NEED_TO_PICK_A_PROJECT;
    public static String VisibilityPicker_TITLE;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
