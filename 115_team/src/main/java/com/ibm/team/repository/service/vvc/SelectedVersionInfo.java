package com.ibm.team.repository.service.vvc;

/**
 * The version of a concept chosen in a delivery session, and how it was chosen.
 */
public class SelectedVersionInfo {

    /**
     * How the version was chosen.
     */
    public enum Status {
        /** the source's version is delivered */
        accepted,
        /** the target's version is kept */
        rejected,
        /** a merged version is delivered */
        merged
    }

    /**
     * Public fields with no checks; any of them may be null.
     */
    public String concept;

    public String version;

    public Status status;

    @Override
    public String toString() {
        // Example: concept c, version v2 and status accepted give SelectedVersionInfo[c=v2
        // accepted].
        return "SelectedVersionInfo[" + this.concept + '=' + this.version + ' ' + this.status + ']'; //$NON-NLS-1$
    }
}
