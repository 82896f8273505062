package com.ibm.team.repository.service.vvc;

/**
 * A version of a concept together with the change set that brought it.
 */
public interface IVersionInfo2 extends IVersionInfo {

    /**
     * @return the id of the change set, or <code>null</code>
     */
    String getChangeSetId();
}
