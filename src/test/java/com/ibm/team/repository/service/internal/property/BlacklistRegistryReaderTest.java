/*
 * Checks BlacklistRegistryReader, which reads blacklist entries from configuration elements and
 * answers whether a service, or one of its properties, is blacklisted. The constructor flag
 * chooses which mode's entries count: "JTS" with true, matched regardless of case, and
 * "APPLICATION" with false. An entry naming no properties blacklists the whole service and any
 * property asked about. An entry with properties blacklists just those. handleExtensionAdded
 * returns the entry it stored, or null for an entry of the other mode. handleExtensionRemoved
 * takes that returned entry back.
 */
package com.ibm.team.repository.service.internal.property;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.junit.jupiter.api.Test;

class BlacklistRegistryReaderTest {

    /** A configuration element with a name, attributes and children. */
    private static IConfigurationElement element(String name, Map<String, String> attributes, IConfigurationElement... children) {
        // Only getName, getAttribute and getChildren are answered; any other method returns null.
        return (IConfigurationElement) Proxy.newProxyInstance(BlacklistRegistryReaderTest.class.getClassLoader(),
                new Class<?>[] { IConfigurationElement.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getName":
                        return name;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "getChildren":
                        return children;
                    default:
                        return null;
                    }
                });
    }

    /**
     * Builds a service element with implClass and mode attributes and one property child per name
     * given. With no names, the element has no children, which the tests use for a whole-service
     * entry.
     */
    private static IConfigurationElement service(String implClass, String mode, String... properties) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("implClass", implClass);
        attributes.put("mode", mode);
        IConfigurationElement[] children = new IConfigurationElement[properties.length];
        for (int i = 0; i < properties.length; i++) {
            children[i] = element("property", Map.of("name", properties[i]));
        }
        return element("service", attributes, children);
    }

    @Test
    void entriesOfThisServersModeBlacklistServicesOrTheirProperties() throws Exception {
        BlacklistRegistryReader reader = new BlacklistRegistryReader(true);
        reader.handleExtensionAdded(service("a.WholeService", "JTS"));
        // Lower-case "jts" counts as the same mode as "JTS".
        reader.handleExtensionAdded(service("a.SomeProperties", "jts", "password", "url"));

        assertTrue(reader.isServiceBlacklisted("a.WholeService"));
        assertTrue(reader.isPropertyBlacklisted("a.WholeService", "anything"));
        assertFalse(reader.isServiceBlacklisted("a.SomeProperties"));
        assertTrue(reader.isPropertyBlacklisted("a.SomeProperties", "url"));
        assertFalse(reader.isPropertyBlacklisted("a.SomeProperties", "timeout"));
        assertFalse(reader.isServiceBlacklisted("a.Unknown"));
    }

    @Test
    void entriesOfTheOtherModeAreIgnored() throws Exception {
        BlacklistRegistryReader applicationServer = new BlacklistRegistryReader(false);
        assertNull(applicationServer.handleExtensionAdded(service("a.WholeService", "JTS")));
        assertFalse(applicationServer.isServiceBlacklisted("a.WholeService"));
    }

    @Test
    void removedEntryNoLongerCounts() throws Exception {
        BlacklistRegistryReader reader = new BlacklistRegistryReader(false);
        IConfigurationElement element = service("a.WholeService", "APPLICATION");
        IServicePropertiesBlacklistEntry entry = reader.handleExtensionAdded(element);
        reader.handleExtensionRemoved(element, entry);
        assertFalse(reader.isServiceBlacklisted("a.WholeService"));
    }
}
