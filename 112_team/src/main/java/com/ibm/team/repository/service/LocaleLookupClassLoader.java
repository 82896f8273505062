package com.ibm.team.repository.service;

import java.net.URL;

/**
 * The class loader {@link ClientMessages} looks up client message bundles through: it delegates
 * to the loader of the component, and where an English bundle (<code>..._en.properties</code>) is
 * missing it answers the base bundle (<code>....properties</code>), which holds the English texts.
 * Without this a client asking for English would get the texts of the server's default locale.
 */
class LocaleLookupClassLoader extends ClassLoader {

    private static final String EN_PROPERTIES_SUFFIX = "_en.properties"; //$NON-NLS-1$
    private static final String PROPERTIES_SUFFIX = ".properties"; //$NON-NLS-1$

    LocaleLookupClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public URL getResource(String resName) {
        URL resource = super.getResource(resName);
        // Only the English bundle falls back. Other locales stay missing, so the normal
        // ResourceBundle fallback chain goes on for them.
        if (resource == null && resName != null && resName.endsWith(EN_PROPERTIES_SUFFIX)) {
            // E.g. "messages_en.properties" becomes "messages", and then "messages.properties" is
            // looked up.
            String withoutSuffix = resName.substring(0, resName.length() - EN_PROPERTIES_SUFFIX.length());
            resource = super.getResource(withoutSuffix + PROPERTIES_SUFFIX);
        }
        return resource;
    }
}
