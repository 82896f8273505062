/*
 * Serves L3 tool log files from the l3ToolLogs folder under the application config directory, and
 * builds the fronting URL under which those logs are requested.
 */
package com.ibm.rdm.fronting.server.services.l3tools.internal;

import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class L3ToolsLogRetriever {
    private static final String TOOL_LOG_PATH_SEGMENT = "toolLog";
    
    private static final String L3TOOLS_LOG_DIR = "l3ToolLogs";

    /**
     * Returns an open stream that the caller must close, or null when the log directory does not
     * exist, the file cannot be opened, or the name resolves outside the directory. For example,
     * "../other.log" canonicalizes to a file whose parent is the config directory itself, so it is
     * refused.
     */
    public static InputStream getLogContentAsStream(String logFileName) {
        File logDir = new File(Config.getInstance().getAppContextConfigDir(), L3TOOLS_LOG_DIR);
        if (logDir.isDirectory()) {
            try {
                File logFile = new File(logDir, logFileName);
                // only files located directly in the log directory may be served
                File parent = logFile.getCanonicalFile().getParentFile();
                if (parent == null || !parent.equals(logDir.getCanonicalFile())) {
                    return null;
                }
                return new FileInputStream(logFile);
            } catch (IOException ex) {
                return null;
            }
        }
        return null;
    }
    
    public static String getToolLogBaseUrl() {
        return RRCConstants.Service.L3Tools.getFrontingUrl() + "/" + TOOL_LOG_PATH_SEGMENT;
    }
    
    /**
     * A plain prefix test against the fronting URL plus "/toolLog", so any longer path under it
     * also matches.
     */
    public static boolean isToolLogBaseUrl(String toCheck) {
        return toCheck.startsWith(getToolLogBaseUrl());
    }
}
