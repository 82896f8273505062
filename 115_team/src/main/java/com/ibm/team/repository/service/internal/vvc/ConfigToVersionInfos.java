package com.ibm.team.repository.service.internal.vvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.UUID;

/**
 * The versions of one concept by configuration (configuration item id), each list in the order
 * the versions were added (newest first when added from a query ordered so).
 */
public class ConfigToVersionInfos {

    /**
     * The insertion order of configurations is kept, and all access goes through the synchronized
     * methods.
     */
    private final Map<UUID, List<VersionInfoInternal>> versionsByConfiguration = new LinkedHashMap<UUID, List<VersionInfoInternal>>();

    public synchronized void add(UUID configurationItemId, VersionInfoInternal versionInfo) {
        List<VersionInfoInternal> versions = versionsByConfiguration.get(configurationItemId);
        if (versions == null) {
            versions = new ArrayList<VersionInfoInternal>(1);
            versionsByConfiguration.put(configurationItemId, versions);
        }
        versions.add(versionInfo);
    }

    /**
     * The versions in the configuration, or null when the concept has none there.
     */
    public synchronized List<VersionInfoInternal> get(UUID configurationItemId) {
        // The stored list itself is returned, so later adds for this configuration show up in it.
        return versionsByConfiguration.get(configurationItemId);
    }
}
