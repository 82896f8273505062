package com.ibm.team.repository.service.internal.property;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.service.internal.property.IServicePropertiesBlacklistEntry.Mode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the service properties blacklist: extension point
 * <code>com.ibm.team.repository.service.servicePropertiesBlacklist</code> (name chosen here; no
 * schema exists in the parts), elements
 * <code>&lt;service implClass="..." mode="JTS|APPLICATION"&gt;&lt;property name="..."/&gt;...&lt;/service&gt;</code>
 * (see {@link ServicePropertiesBlacklistEntry}). Only the entries of the mode of this server count:
 * JTS entries on a server that provides the core integration services, APPLICATION entries on the
 * others. An entry without properties blacklists the whole service; one with properties only those.
 */
public class BlacklistRegistryReader extends ExtensionRegistryReader<IServicePropertiesBlacklistEntry> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "servicePropertiesBlacklist"; //$NON-NLS-1$

    /**
     * Fixed at construction. Entries of the other mode are dropped as they are read, so changing
     * the mode takes a new reader.
     */
    private final Mode serverMode;

    /** The entries of this server's mode by implementation class name. */
    private final Map<String, List<IServicePropertiesBlacklistEntry>> entries = new ConcurrentHashMap<String, List<IServicePropertiesBlacklistEntry>>();

    /**
     * @param providesCoreIntegrationServices whether this server is the team server
     */
    public BlacklistRegistryReader(boolean providesCoreIntegrationServices) {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
        // true gives JTS and false gives APPLICATION.
        this.serverMode = providesCoreIntegrationServices ? Mode.JTS : Mode.APPLICATION;
    }

    /**
     * @return whether the service with the implementation class is blacklisted as a whole
     */
    public boolean isServiceBlacklisted(String implementationClassName) {
        // A null class name is treated as absent rather than passed to the ConcurrentHashMap,
        // which rejects null keys.
        List<IServicePropertiesBlacklistEntry> list = implementationClassName == null ? null : entries.get(implementationClassName);
        if (list != null) {
            for (IServicePropertiesBlacklistEntry entry : list) {
                // One entry with no properties blacklists the whole service, even if other entries
                // for the same class list names.
                if (entry.getProperties().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return whether the property of the service with the implementation class is blacklisted
     *         (by name or because the whole service is)
     */
    public boolean isPropertyBlacklisted(String implementationClassName, String propertyName) {
        List<IServicePropertiesBlacklistEntry> list = implementationClassName == null ? null : entries.get(implementationClassName);
        if (list != null) {
            for (IServicePropertiesBlacklistEntry entry : list) {
                // A property is blacklisted by any entry of its service that lists it or that
                // lists nothing.
                if (entry.getProperties().isEmpty() || entry.getProperties().contains(propertyName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected IServicePropertiesBlacklistEntry handleExtensionAdded(IConfigurationElement element) throws Exception {
        IServicePropertiesBlacklistEntry entry = new ServicePropertiesBlacklistEntry(element);
        String name = entry.getServiceImplementationName();
        // Returning null keeps entries without a class name, or of the other mode, out of the map.
        // handleExtensionRemoved ignores a null entry.
        if (name == null || entry.getMode() != serverMode) {
            return null;
        }
        // One class may have several entries. CopyOnWriteArrayList lets the checks above iterate
        // while entries are added or removed.
        List<IServicePropertiesBlacklistEntry> list = entries.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<IServicePropertiesBlacklistEntry>();
            entries.put(name, list);
        }
        list.add(entry);
        return entry;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IServicePropertiesBlacklistEntry entry) throws Exception {
        if (entry == null) {
            return;
        }
        // Removing the last entry leaves an empty list in the map, and an empty list blacklists
        // nothing.
        List<IServicePropertiesBlacklistEntry> list = entries.get(entry.getServiceImplementationName());
        if (list != null) {
            list.remove(entry);
        }
    }
}
