/*
 * Marker type for sync authentication that adds no members to the inherited contract.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;

public interface IRqAuthenticationService extends IAuthenticationService {
}
