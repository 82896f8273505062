package com.ibm.team.repository.service.vvc;

/**
 * How a concept differs between the source and the target of a delivery or comparison.
 */
public class Delta {

    /**
     * The kind of difference (or, for one side, the kind of version it has).
     */
    public enum Type {
        /** no difference (no version) */
        Null,
        /** the concept is only in the source */
        Add,
        /** the concept is deleted in the source */
        Delete,
        /** the versions differ */
        Change
    }

    /**
     * Public fields with no checks; callers fill and read them directly.
     */
    public String concept;

    public Type type;

    /** the source's version (never null: the null marker stands for none) */
    public IVersionInfo sourceVersion;

    public Type sourceType;

    /** the target's version (never null: the null marker stands for none) */
    public IVersionInfo targetVersion;

    public Type targetType;

    /** whether the source and target changed the concept independently */
    public boolean isConflict;

    @Override
    public String toString() {
        // Leaves out the versions; for example "Delta[x Change conflict]", or "Delta[x Add]" with
        // no conflict.
        return "Delta[" + this.concept + ' ' + this.type + (this.isConflict ? " conflict" : "") + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
