package com.ibm.team.repository.service.internal.vvc;

/**
 * Turns the URI of a query hit into the URI the versioning knows the resource by.
 */
public interface IVVCUriConverter {

    /**
     * The URI under which the versioning stores the resource the given URI denotes.
     */
    String getVVCRelatedUri(String uri);
}
