/*
 * Wraps another ILinkService so that deletes and saves first pass a component permission check
 * through a ConstraintChecker, then go to the wrapped service; find and follow calls go straight
 * to it with no check. The constructor needs a non-null delegate and component id, and takes the
 * repository item and query services from the prerequisite map, keyed by each interface's
 * canonical name. Those two services are passed to the checker only on deletes; saves are checked
 * by link type id alone. getServiceLibrary hands out one library built around this wrapper.
 */
package com.ibm.team.links.service.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.Map;

@SuppressWarnings("deprecation")
public class ComponentLinkService implements ILinkService {

    /**
     * Does every actual operation, and is only reached once the matching permission check returns
     * without throwing.
     */
    private final ILinkService delegate;
    private final ILinkServiceLibrary linkServiceLibrary;
    private final IRepositoryItemService repoSvc;
    private final IServerQueryService querySvc;
    /**
     * Bound to the component id given at construction, so every check in this class is made for
     * that one component.
     */
    private final ConstraintChecker checker;

    /**
     * Creates a new ComponentLinkService for the specified component
     */
    public ComponentLinkService(ILinkService delegate, Map<String, Object> prerequisiteServices,
                                String componentId)
    {
        // Runs before any field is set, so a wrapper with no delegate is never built.
        if (delegate == null) throw new IllegalArgumentException(
                "Failed to initialize link service - check server logs");
        if (componentId == null) 
            throw new IllegalArgumentException("componentId must not be null");

        this.delegate = delegate;

        // Gets this wrapper rather than the delegate.
        this.linkServiceLibrary = new AuditableLinkServiceLibrary(this);

        // A missing map entry leaves the field null without any error here; the value is only used
        // when a delete hands it to the checker.
        repoSvc = (IRepositoryItemService) prerequisiteServices.get(IRepositoryItemService.class.getCanonicalName());
        querySvc = (IServerQueryService) prerequisiteServices.get(IServerQueryService.class.getCanonicalName());
        checker = new ConstraintChecker(componentId);

    }

    public void deleteAuditableLink(ILink link) throws TeamRepositoryException {
        // Checked by the link's item id with the item service and false as the flag, while every
        // save path passes true; a throwing check means the delegate delete never runs.
        checker.checkComponentPermission(link.getItemId(), repoSvc, false);
        delegate.deleteAuditableLink(link);
    }

    public void deleteAuditableLinks(ILinkHandle[] links) throws TeamRepositoryException {
        // The whole handle array goes to the checker in one call, with the query service, before
        // anything is deleted.
        checker.checkComponentPermission(links, querySvc, false); 
        delegate.deleteAuditableLinks(links);
    }

    public void saveAuditableLink(ILink link) throws TeamRepositoryException {
        String linkTypeId = link.getLinkTypeId();
        // If the check throws, the exception propagates and the delegate save is not reached.
        checker.checkComponentPermission(linkTypeId, true);
        delegate.saveAuditableLink(link);
    }

    public void saveAuditableLinkInTxn(ILink link) throws TeamRepositoryException {
        String linkTypeId = link.getLinkTypeId();
        checker.checkComponentPermission(linkTypeId, true);
        delegate.saveAuditableLinkInTxn(link);
    }

    public void saveAuditableLinks(ILink[] links) throws TeamRepositoryException {
        // All checks finish before the single delegate call, so one rejected type stops the whole
        // batch; an empty array makes no check and is still passed on.
        int nLinks = links.length;
        String lastLinkTypeId = null;
        for (int i = 0; i < nLinks; i++) {
            ILink link = links[i];
            String linkTypeId = link.getLinkTypeId();
            // Only runs of the same type are skipped, so types A, A, B, A give three checks: A, B,
            // then A again. The first link is always checked because the last id starts null, and
            // a null type id would throw here.
            if (!linkTypeId.equals(lastLinkTypeId)) {
                checker.checkComponentPermission(linkTypeId, true);
                lastLinkTypeId = linkTypeId;
            }
        }
        delegate.saveAuditableLinks(links);
    }

    // No permission check on the find methods; they delegate directly

    @Deprecated
    public ILink[] findAuditableLinks(String[] linkTypeIds, boolean requireSourceAndTarget,
        IReference[] sourceReferences, IItemType sourceItemType, boolean ignoreSourceUriQueryParams,
        IReference[] targetReferences, IItemType targetItemType, boolean ignoreTargetUriQueryParams)
    throws TeamRepositoryException {
        return delegate.findAuditableLinks(linkTypeIds, requireSourceAndTarget, sourceReferences, sourceItemType,
                ignoreSourceUriQueryParams, targetReferences, targetItemType, ignoreTargetUriQueryParams);
    }

    public Object[] findAuditableLinksByEndpoint(IReference endpoint)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByEndpoint(endpoint);
    }

    public Object[] findAuditableLinksByNameByEndpoint(String linkTypeId, IReference endpoint)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNameByEndpoint(linkTypeId, endpoint);
    }

    public Object[] findAuditableLinksByNames(String[] linkTypeIds)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNames(linkTypeIds);
    }

    public Object[] findAuditableLinksByNamesByEndpoint(String[] linkTypeIds, IReference endpoint)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesByEndpoint(linkTypeIds, endpoint);
    }

    public Object[] findAuditableLinksByNamesByItemType(String[] linkTypeIds, IItemType targetItemType)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesByItemType(linkTypeIds, targetItemType);
    }

    public Object[] findAuditableLinksByNamesBySource(String[] linkTypeIds, IReference source)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesBySource(linkTypeIds, source);
    }

    public Object[] findAuditableLinksByNamesBySourceItemType(String[] linkTypeIds, IItemType sourceItemType)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesBySourceItemType(linkTypeIds, sourceItemType);
    }

    public Object[] findAuditableLinksByNamesByTarget(String[] linkTypeIds, IReference target)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesByTarget(linkTypeIds, target);
    }

    public Object[] findAuditableLinksByNamesByTargetItemType(String[] linkTypeIds, IItemType targetItemType)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByNamesByTargetItemType(linkTypeIds, targetItemType);
    }

    public Object[] findAuditableLinksByReferences(IItemReference[] endpoints)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByReferences(endpoints);
    }

    public Object[] findAuditableLinksBySource(IReference source)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksBySource(source);
    }

    public Object[] findAuditableLinksBySourceByUriQryPrm(IReference source,
        boolean ignoreUriQueryParams) throws TeamRepositoryException {
        return delegate.findAuditableLinksBySourceByUriQryPrm(source, ignoreUriQueryParams);
    }

    public Object[] findAuditableLinksByTarget(IReference target)
        throws TeamRepositoryException {
        return delegate.findAuditableLinksByTarget(target);
    }

    public ILink[] findUnregisteredLinks(String unregisteredLinkTypeId) throws TeamRepositoryException {
        return delegate.findUnregisteredLinks(unregisteredLinkTypeId);
    }

    /**
     * Kept deprecated like the other multi-argument lookup, and forwarded with its arguments in
     * the same order.
     */
    @Deprecated
    public ILink[] followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] initialHandles)
    throws
                TeamRepositoryException
    {
        return delegate.followLinks(up, down, linkTypeIds, initialHandles);
    }

    /**
     * The argument is ignored: any class, including null, gets the same library instance.
     */
    public Object getServiceLibrary(Class interfaceClass) {
        return linkServiceLibrary;
    }

}
