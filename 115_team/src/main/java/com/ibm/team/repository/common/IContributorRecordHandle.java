package com.ibm.team.repository.common;

/**
 * A handle for a contributor record: the user ids and identities under which one user is known.
 */
public interface IContributorRecordHandle extends IAuditableHandle {
}
