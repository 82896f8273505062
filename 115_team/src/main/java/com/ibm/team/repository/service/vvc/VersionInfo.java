/*
 * Keeps a version id and a storage location in two public, mutable fields, read through the
 * IVersionInfo getters. Equality, hashing and toString are all derived from just those two fields,
 * and both may be null.
 */
package com.ibm.team.repository.service.vvc;

/**
 * A version of a concept: the version's id and where its content is stored. Equal when both are.
 */
public class VersionInfo implements IVersionInfo {

    /**
     * The field is public and mutable, so changing it after the object is placed in a hash set or
     * map changes its hash.
     */
    public String version;

    public String storage;

    public VersionInfo(String version, String storage) {
        this.version = version;
        this.storage = storage;
    }

    public String getVersion() {
        return this.version;
    }

    public String getStorage() {
        return this.storage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VersionInfo)) {
            return false;
        }
        VersionInfo other = (VersionInfo) obj;
        // instanceof admits subclasses, so a subclass instance equals a plain VersionInfo holding
        // the same two fields; any extra subclass fields are not compared.
        return same(this.version, other.version) && same(this.storage, other.storage);
    }

    private static boolean same(String a, String b) {
        // Two nulls count as equal; a null and a non-null string do not.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // For example, version "a" (hash 97) with a null storage gives 31 * 97 + 0 = 3007.
        return 31 * (this.version == null ? 0 : this.version.hashCode()) + (this.storage == null ? 0 : this.storage.hashCode());
    }

    @Override
    public String toString() {
        return "VersionInfo[version=" + this.version + ", storage=" + this.storage + ']'; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
