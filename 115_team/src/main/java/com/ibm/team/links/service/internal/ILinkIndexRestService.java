package com.ibm.team.links.service.internal;

/**
 * The REST service of the link index (/linkIndex).
 */
public interface ILinkIndexRestService {
}
