package com.ibm.team.repository.service.internal.schemagen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An index as declared by a model or found in the database: its name, whether it is unique, and
 * its columns in order. Two descriptors are equal when they are alike in uniqueness and columns
 * (column names compared without regard to case); the name does not count.
 */
public class IndexDescriptor {

    private String name;

    private boolean unique;

    private final List<String> columns = new ArrayList<String>();

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnique() {
        return this.unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * @return the (modifiable) list of column names
     */
    public List<String> getColumns() {
        // Changing this list changes equals and hashCode, so a descriptor must not be changed
        // while it is held in a hash set or map.
        return this.columns;
    }

    public void addColumn(String column) {
        this.columns.add(column);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IndexDescriptor)) {
            return false;
        }
        IndexDescriptor other = (IndexDescriptor) obj;
        // Column order counts: an index on (A, B) differs from one on (B, A).
        if (this.unique != other.unique || this.columns.size() != other.columns.size()) {
            return false;
        }
        for (int i = 0; i < this.columns.size(); i++) {
            // Column names must not be null, since equals and hashCode call methods on them.
            if (!this.columns.get(i).equalsIgnoreCase(other.columns.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The name is left out of the hash, as it is of equals.
        int h = this.unique ? 1 : 0;
        for (String column : this.columns) {
            // Upper case in a fixed locale gives names that differ only in case the same hash,
            // e.g. "id" and "ID" both hash as "ID".
            h = 31 * h + column.toUpperCase(Locale.ENGLISH).hashCode();
        }
        return h;
    }

    @Override
    public String toString() {
        return (this.unique ? "unique " : "") + "index " + this.name + this.columns; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
