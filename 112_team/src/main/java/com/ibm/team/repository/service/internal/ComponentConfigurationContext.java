package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to access the current componentConfigurationContext specified in a servlet request.
 */
public class ComponentConfigurationContext {
    /**
     * A header equal to exactly this value returns the registry's full version map instead of
     * parsing the header.
     */
    private static final String LATEST_MAGIC_VALUE = "LATEST"; //$NON-NLS-1$

    /** 
     * Returns the current request's componentConfigurationContext. The
     * X-com-ibm-team-configuration-versions header of the request will be returned as a
     * map of component identifiers -> versions.
     * 
     * @return null if there is no current servlet request or the request
     * doesn't have the versions header.
     */
    public static Map<String, String> requestingConfiguration() {
        TeamServiceContext context= TeamServiceContext.getCurrent();
        // Returns null when the current context has no servlet request.
        HttpServletRequest httpServletRequest= context.getHttpServletRequest();
        if (httpServletRequest == null) {
            return null;
        }

        String componentVersionInfo= httpServletRequest.getHeader("X-com-ibm-team-configuration-versions"); //$NON-NLS-1$
        if (componentVersionInfo == null) {
            return null;
        }
        if (LATEST_MAGIC_VALUE.equals(componentVersionInfo)) {
            return ComponentConfigurationRegistry.INSTANCE.getComponentConfigurationsVersionMap();
        }
        // The expected format is "id=version,id=version". An entry without "=" throws
        // ArrayIndexOutOfBoundsException, and for a repeated id the last entry wins.
        String[] componentsAndVersions= componentVersionInfo.split(","); //$NON-NLS-1$
        // Let's assume we have a load factor of 75% and we have all components listed once. No need to resize
        // since the hashmap is declared with a sufficient initial size.
        int declaredHashmapSize= componentsAndVersions.length * 4 / 3 + 1;
        Map<String, String> componentVersionMap= new HashMap<String, String>(declaredHashmapSize);
        for (String componentAndVersion : componentsAndVersions) {
            String[] split= componentAndVersion.split("="); //$NON-NLS-1$
            String configurationComponentId= split[0].trim();
            String configurationVersion= split[1].trim();
            componentVersionMap.put(configurationComponentId, configurationVersion);
        }
        return componentVersionMap;
    }

    /**
     * Answers the client's requesting configuration version for the given component, or null if unknown.
     */
    public static String requestingConfiguration(String componentId) {
        Map<String, String> configurations= requestingConfiguration();
        if (configurations == null) {
            return null;
        }
        return configurations.get(componentId);
    }

    /**
     * Compares the parts one by one as numbers. Missing parts on either side count as zero, so
     * "2.0" is greater than or equal to (2), and "2" is less than (2, 1).
     */
    public static boolean requestingConfigurationGreaterOrEqual(String componentId, int... compareVersionParts) {
        String versionString= requestingConfiguration(componentId);
        if (versionString == null) {
            return false;
        }
        String[] versionPartStrings= versionString.split("\\.");
        int count= 0;
        for (String versionPartString : versionPartStrings) {
            try {
                Integer versionPart= Integer.parseInt(versionPartString);
                int compareVersionPart = 0;
            	if (count < compareVersionParts.length) {
            		compareVersionPart = compareVersionParts[count];
            	}
                if (versionPart < compareVersionPart) {
                    return false;
                }
                if (versionPart > compareVersionPart) {
                	return true;
                }
            }
            catch(NumberFormatException f) {
                // Any part that is not a number makes the comparison fail rather than throw.
                return false;
            }
            count++;
        }
        // Remaining compared parts must all be zero for the versions to be equal
        while (count < compareVersionParts.length) {
        	if (compareVersionParts[count++] != 0) {
        		return false;
        	}
        }
        return true;
    }
}
