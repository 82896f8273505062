/*
 * Keeps a fixed table of default setting values keyed by property name, filled once when the class
 * loads.
 */
package com.ibm.rdm.app.config.ui.util;

import java.util.HashMap;
import java.util.Map;

public class DefaultValues {
    private static Map<String,String> defaultValues =
        new HashMap<String,String>();
    
    static {
        defaultValues.put("com.ibm.team.repository.ws.allow.identity.assertion",
                          "false");
        defaultValues.put("com.ibm.team.jrs.rdfstore.provider.className",
                          "com.ibm.team.jrs.service.rdfstore.internal.ViperStore");
        defaultValues.put("com.ibm.team.jrs.rdfstore.jdbc.driverClassName",
                          "com.ibm.db2.jcc.DB2Driver");
        // new config values go here
    }
    
    /**
     * Returns null for any property name not put into the table above.
     */
    public static String getValue(String propertyName) {
        return defaultValues.get(propertyName);
    }
    
    /**
     * Returns the live map rather than a copy, so a caller's changes are seen by every later
     * getValue.
     */
    public static Map<String,String> getDefaultValues() {
        return defaultValues;
    }
    
}
