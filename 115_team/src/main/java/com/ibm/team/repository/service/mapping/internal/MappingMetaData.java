package com.ibm.team.repository.service.mapping.internal;

import java.io.Serializable;

/**
 * The entity tag and last modification time of the stored JPI mappings, shared by the servers of
 * a cluster (as a distributed value) so each need not compute them from the database. Both are
 * null when no mapping is stored. Before aggregation, an entry holds one row's state id and
 * modification time.
 */
public class MappingMetaData implements Serializable {

    /**
     * Sent between the servers of a cluster: a class change that breaks serialized compatibility
     * must come with a new id.
     */
    private static final long serialVersionUID = 1L;

    private final String etag;
    private final Long lastModified;

    /**
     * @param etag the entity tag (a quoted value), or null
     * @param lastModified milliseconds since 1970, or null
     */
    public MappingMetaData(String etag, Long lastModified) {
        this.etag = etag;
        this.lastModified = lastModified;
    }

    public String getEtag() {
        return etag;
    }

    public Long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MappingMetaData)) {
            return false;
        }
        MappingMetaData other = (MappingMetaData) obj;
        // Null-safe: two instances with no mapping stored are equal.
        return (etag == null ? other.etag == null : etag.equals(other.etag))
                && (lastModified == null ? other.lastModified == null : lastModified.equals(other.lastModified));
    }

    @Override
    public int hashCode() {
        // Consistent with equals; both fields null give 0.
        return (etag == null ? 0 : etag.hashCode()) * 31 + (lastModified == null ? 0 : lastModified.hashCode());
    }

    @Override
    public String toString() {
        return "MappingMetaData(" + etag + ", " + lastModified + ')'; //$NON-NLS-1$
    }
}
