package com.ibm.team.repository.common.transport;

/**
 * A component configuration: a named set of components released together, with its version and
 * the oldest client version it stays compatible with. Clients send the versions of their
 * configurations in the header <code>X-com-ibm-team-configuration-versions</code>.
 */
public class ComponentConfiguration {

    private final String id;
    private final String version;
    private final String clientCompatibilityVersion;

    /**
     * @param id the configuration's id
     * @param version its version
     * @param clientCompatibilityVersion the client version it stays compatible with; the version
     *            itself when null
     */
    public ComponentConfiguration(String id, String version, String clientCompatibilityVersion) {
        // Only the id is required; a null version prints as "id=null".
        if (id == null) {
            throw new IllegalArgumentException("id must not be null"); //$NON-NLS-1$
        }
        this.id = id;
        this.version = version;
        // ("foo", "2.0", null) gives a compatibility version of "2.0".
        this.clientCompatibilityVersion = clientCompatibilityVersion != null ? clientCompatibilityVersion : version;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getClientCompatibilityVersion() {
        return clientCompatibilityVersion;
    }

    @Override
    public String toString() {
        // Gives "id=version", e.g. "foo=2.0"; the compatibility version is left out.
        return id + '=' + version;
    }
}
