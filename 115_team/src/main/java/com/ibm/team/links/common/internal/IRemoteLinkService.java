package com.ibm.team.links.common.internal;

/**
 * The link service as a team service that clients call remotely.
 */
public interface IRemoteLinkService {
}
