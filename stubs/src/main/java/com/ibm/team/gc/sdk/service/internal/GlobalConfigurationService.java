/*
 * Plain stand-in for the service of the Global Configuration SDK (the global configuration
 * application is a host program no part holds). It knows no global configuration application:
 * no URL is a global configuration and no global configuration selects anything, so requests are
 * served with the local configuration they name or with none.
 */
package com.ibm.team.gc.sdk.service.internal;

import com.ibm.team.gc.sdk.service.IGlobalConfigurationService;

import java.util.Collections;
import java.util.List;

public class GlobalConfigurationService implements IGlobalConfigurationService {

    @Override
    public String getConfigurationForComponent(String globalConfigurationUri, String componentUri) {
        return null;
    }

    @Override
    public List<String> getConfigurationsForComponents(String globalConfigurationUri, List<String> componentUris, boolean findAll) {
        return Collections.emptyList();
    }

    @Override
    public boolean isGlobalConfigurationURL(String url) {
        return false;
    }
}
