package com.ibm.team.repository.service.internal.property;

import java.util.List;

/**
 * One entry of the service properties blacklist: a service implementation whose configuration
 * properties (all of them, or the ones listed) are not shown, on servers of the given mode.
 */
public interface IServicePropertiesBlacklistEntry {

    /** The kind of server an entry applies to. */
    public enum Mode {
        /** A server that provides the core integration services (the team server). */
        JTS,
        /** An application server. */
        APPLICATION
    }

    /**
     * Compared with the server's mode when the entry is read. Entries of the other mode are
     * ignored.
     */
    Mode getMode();

    /**
     * @return the names of the blacklisted properties; empty when the whole service is
     */
    List<String> getProperties();

    /**
     * BlacklistRegistryReader skips entries for which this is null.
     */
    String getServiceImplementationName();
}
