package com.ibm.team.repository.service.internal.crud;

/**
 * The <code>uriPrefix</code> child of a <code>crudService</code> element: the resource URIs the
 * CRUD service handles.
 */
interface IUriPrefixDescriptor {

    /**
     * @return whether the URI (relative to the repository) starts with the prefix
     */
    boolean matchesUri(String relativeUri);
}
