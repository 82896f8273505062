package com.ibm.team.repository.common;

/**
 * A handle for the details of a contributor.
 */
public interface IContributorDetailsHandle extends IAuditableHandle {
}
