package com.ibm.team.repository.common;

/**
 * A handle for a contributor: a user of the repository.
 */
public interface IContributorHandle extends IAuditableHandle {
}
