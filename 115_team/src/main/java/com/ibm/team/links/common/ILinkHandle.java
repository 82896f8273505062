package com.ibm.team.links.common;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * Handle of an auditable link (an item that joins a source and a target reference).
 */
public interface ILinkHandle extends IAuditableHandle {
}
