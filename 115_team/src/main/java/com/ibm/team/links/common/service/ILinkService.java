package com.ibm.team.links.common.service;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Service that saves, deletes and finds auditable links. The finders that return Object[] return
 * the links found (ILink instances).
 */
public interface ILinkService {

    /**
     * @return the library of the given interface class (e.g. ILinkServiceLibrary)
     * @throws IllegalArgumentException when the class is not supported
     */
    Object getServiceLibrary(Class interfaceClass);

    /**
     * Use saveAuditableLinkInTxn to save within the caller's transaction instead.
     */
    void saveAuditableLink(ILink link) throws TeamRepositoryException;

    /** Saves the link in the caller's transaction. */
    void saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException;

    /**
     * Saving takes full links, while deleteAuditableLinks takes only handles.
     */
    void saveAuditableLinks(ILink[] links) throws TeamRepositoryException;

    void deleteAuditableLink(ILink link) throws TeamRepositoryException;

    void deleteAuditableLinks(ILinkHandle[] links) throws TeamRepositoryException;

    /**
     * The only general finder, and it returns ILink[] rather than Object[]. The ignore flags
     * choose, for each end separately, whether URI query parameters count when matching.
     */
    ILink[] findAuditableLinks(String[] linkTypeIds, boolean requireSourceAndTarget, IReference[] sourceReferences,
            IItemType sourceItemType, boolean ignoreSourceUriQueryParams, IReference[] targetReferences,
            IItemType targetItemType, boolean ignoreTargetUriQueryParams) throws TeamRepositoryException;

    /**
     * Matches the reference at either end, source or target.
     */
    Object[] findAuditableLinksByEndpoint(IReference endpoint) throws TeamRepositoryException;

    Object[] findAuditableLinksByNameByEndpoint(String linkTypeId, IReference endpoint) throws TeamRepositoryException;

    /**
     * Filters by link type only, with no endpoint.
     */
    Object[] findAuditableLinksByNames(String[] linkTypeIds) throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesByEndpoint(String[] linkTypeIds, IReference endpoint) throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesByItemType(String[] linkTypeIds, IItemType itemType) throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesBySourceItemType(String[] linkTypeIds, IItemType sourceItemType)
            throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target) throws TeamRepositoryException;

    Object[] findAuditableLinksByNamesByTargetItemType(String[] linkTypeIds, IItemType targetItemType)
            throws TeamRepositoryException;

    /**
     * Takes item references only, unlike the other endpoint finders, which accept any IReference.
     */
    Object[] findAuditableLinksByReferences(IItemReference[] endpoints) throws TeamRepositoryException;

    Object[] findAuditableLinksBySource(IReference source) throws TeamRepositoryException;

    /**
     * The same as findAuditableLinksBySource, with the option to ignore the query part of a URI
     * source.
     */
    Object[] findAuditableLinksBySourceByUriQryPrm(IReference source, boolean ignoreUriQueryParams)
            throws TeamRepositoryException;

    Object[] findAuditableLinksByTarget(IReference target) throws TeamRepositoryException;

    /**
     * @return the links whose type id is the given one, which must not be registered
     */
    ILink[] findUnregisteredLinks(String unregisteredLinkTypeId) throws TeamRepositoryException;

    /**
     * @return the links reachable from the given items, following links to sources (up) and/or
     *         targets (down)
     */
    ILink[] followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] initialHandles)
            throws TeamRepositoryException;
}
