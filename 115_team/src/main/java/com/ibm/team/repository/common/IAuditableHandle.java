package com.ibm.team.repository.common;

/**
 * A handle for an auditable item, whose every saved state is kept.
 */
public interface IAuditableHandle extends IManagedItemHandle {
}
