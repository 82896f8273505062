/*
 * Supplies the web client framework with this application's identity: its name and description
 * from the localized server messages, its version from a build marker file, and service URLs read
 * from the shared Config. getBuiltOn is static so that init can also log the build tag.
 */
package com.ibm.rdm.fronting.server.bootstrap;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.services.counters.internal.ClientMessages;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import net.galbenia.ajax.AbstractBootstrapProperties;

public class RRSBootstrapProperties extends AbstractBootstrapProperties {

    public String getDiscoveryServiceUrl(String contextPath) {
        return Config.getInstance().getJFSServiceFor("jd:discovery"); //$NON-NLS-1$
    }

    public String getFrontsideUrl() {
        return Config.getInstance().getRDMFrontSideURL();
    }

    public String getApplicationAuthToken() {
        return null;
    }

    /**
     * Passes either the one requested locale or an empty enumeration, in which case ClientMessages
     * picks the locale.
     */
    public String getApplicationName(Locale locale) {
        Vector<Locale> locales = new Vector<Locale>(1);
        if (locale != null)
            locales.add(locale);

        String value = ClientMessages.getString(ServerMessages.class, "com.ibm.rdm.fronting.server.servermessages", //$NON-NLS-1$
                "AppName", //$NON-NLS-1$
                locales.elements());
        return value;
    }

    public String getApplicationDescription(Locale locale) {
        Vector<Locale> locales = new Vector<Locale>(1);
        if (locale != null)
            locales.add(locale);

        String value = ClientMessages.getString(ServerMessages.class, "com.ibm.rdm.fronting.server.servermessages", //$NON-NLS-1$
                "AppDescription", //$NON-NLS-1$
                locales.elements());
        return value;
    }

    public String getApplicationVersion(Locale locale) {
        String builton = getBuiltOn();
        int idx = builton.indexOf("("); //$NON-NLS-1$
        if (idx >= 0)
            builton = builton.substring(0, idx);
        return builton.trim();
    }

    /**
     * Reads the build tag from build/built-on.txt via the config file search, trimmed. When the
     * file is absent or yields no text, it returns the fixed version string instead.
     */
    public static String getBuiltOn() {
        IConfig config = Config.getInstance();

        String filename = "/build/built-on.txt"; //$NON-NLS-1$
        File configFile = config.getAppContextConfigFile(filename);
        if (configFile != null && configFile.exists()) {
            String text = config.getTextFromFile(configFile);
            if (text != null)
                return text.trim();
        }
        return "3.0.1.0";
    }

    @Override
    public String getApplicationIdentifier() {
        return "http://galbenia.net/application/rm"; //$NON-NLS-1$
    }

    @Override
    public String getApplicationIconUrl() {
        return Config.getInstance().getRDMFrontSideURL() + "/web/com.ibm.rdm.web/pages/images/RRM_16.png"; //$NON-NLS-1$
    }
}
