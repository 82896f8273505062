package com.ibm.team.repository.service.vvc;

/**
 * A version of a concept with the change set that brought it; version and storage are
 * <code>null</code> for a deletion.
 */
public class VersionInfo2 extends VersionInfo implements IVersionInfo2 {

    /**
     * Not part of equals or hashCode, so the same version and storage with different change sets
     * are equal.
     */
    private final String changeSetId;

    public VersionInfo2(String version, String storage, String changeSetId) {
        super(version, storage);
        this.changeSetId = changeSetId;
    }

    public String getChangeSetId() {
        return this.changeSetId;
    }
}
