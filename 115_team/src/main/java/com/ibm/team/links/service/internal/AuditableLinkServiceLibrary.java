/*
 * Gives services the link operations of ILinkServiceLibrary by forwarding them to the ILinkService
 * passed in. Links are made locally from their type and ends, while saving, deleting and finding
 * are passed to the service. Finder results arrive as arrays, which page() copies into ILink
 * arrays and wraps in a LinkQueryPage. Archiving, state history and the auto-archiving switch go
 * through linkService(), which works only when the service is a LinkService.
 */
package com.ibm.team.links.service.internal;

import com.ibm.team.links.common.registry.ILinkTypeRegistry;

import com.ibm.team.links.common.registry.ILinkType;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.common.internal.LinkCollection;
import com.ibm.team.links.common.internal.LinkQueryPage;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

/**
 * The link service library over a link service: every operation goes through the service, so a
 * wrapping service (such as one checking component permissions) sees them all. Archiving,
 * link state history and the auto-archiving switch need the link service itself.
 */
public class AuditableLinkServiceLibrary implements ILinkServiceLibrary {

    /**
     * The service every call is forwarded to; it may be a wrapper around the link service, which
     * is why some operations check its class first.
     */
    private final ILinkService service;

    public AuditableLinkServiceLibrary(ILinkService service) {
        this.service = service;
    }

    public IReferenceFactory referenceFactory() {
        return IReferenceFactory.INSTANCE;
    }

    /**
     * Builds the link in memory only; nothing reaches the repository until saveLink or saveLinks
     * is called with it.
     */
    public ILink createLink(String linkTypeId, IReference source, IReference target) {
        return AuditableLinkUtils.INSTANCE.createLink(linkTypeId, source, target);
    }

    /**
     * The link type's end ids decide the order. For example, if the source end id is "parent" and
     * the target end id is "child", then createLink(type, a, "parent", b) makes b the source and a
     * the target, and passing "child" makes a the source and b the target. The source end is
     * tested first, so if both ends had the same id, endPoint2 would become the source.
     */
    public ILink createLink(String linkTypeId, IReference endPoint1, String endPoint2Id, IReference endPoint2) {
        ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
        if (linkType == null) {
            throw new IllegalArgumentException("The link type " + linkTypeId + " is not registered"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (linkType.getSourceEndPointDescriptor().getId().equals(endPoint2Id)) {
            return createLink(linkTypeId, endPoint2, endPoint1);
        }
        if (linkType.getTargetEndPointDescriptor().getId().equals(endPoint2Id)) {
            return createLink(linkTypeId, endPoint1, endPoint2);
        }
        throw new IllegalArgumentException("The link type " + linkTypeId + " has no end " + endPoint2Id); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void saveLink(ILink link) throws TeamRepositoryException {
        service.saveAuditableLink(link);
    }

    public void saveLinks(List<ILink> links) throws TeamRepositoryException {
        // Copies the list into an array of exactly its size, so the service receives one call for
        // the whole batch; an empty list sends an empty array.
        service.saveAuditableLinks(links.toArray(new ILink[links.size()]));
    }

    public void deleteLink(ILinkHandle link) throws TeamRepositoryException {
        // A full ILink goes to the single-link delete; a bare handle has no link object, so it is
        // sent as a one-element array to the batch delete instead.
        if (link instanceof ILink) {
            service.deleteAuditableLink((ILink) link);
        } else {
            service.deleteAuditableLinks(new ILinkHandle[] { link });
        }
    }

    public void deleteLinks(Collection<? extends ILinkHandle> links) throws TeamRepositoryException {
        service.deleteAuditableLinks(links.toArray(new ILinkHandle[links.size()]));
    }

    public void archiveLink(ILinkHandle link) throws TeamRepositoryException {
        // Throws UnsupportedOperationException from linkService() when the service is a wrapper
        // rather than a LinkService.
        linkService().archiveAuditableLink(link);
    }

    public void archiveLinks(Collection<? extends ILinkHandle> links) throws TeamRepositoryException {
        linkService().archiveAuditableLinks(links.toArray(new ILinkHandle[links.size()]));
    }

    public ILinkQueryPage findLinks(IReference endpoint) throws TeamRepositoryException {
        return page(service.findAuditableLinksByEndpoint(endpoint));
    }

    public ILinkQueryPage findLinks(String linkTypeId, IReference endpoint) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNameByEndpoint(linkTypeId, endpoint));
    }

    public ILinkQueryPage findLinks(String[] linkTypeIds, IReference endpoint) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesByEndpoint(linkTypeIds, endpoint));
    }

    public ILinkQueryPage findLinks(String[] linkTypeIds) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNames(linkTypeIds));
    }

    public ILinkQueryPage findLinks(IItemReference[] endpoints) throws TeamRepositoryException {
        return page(service.findAuditableLinksByReferences(endpoints));
    }

    public ILinkQueryPage findLinks(String[] linkTypeIds, boolean requireSourceAndTarget, IReference[] sourceReferences,
            IItemType sourceItemType, boolean ignoreSourceUriQueryParams, IReference[] targetReferences,
            IItemType targetItemType, boolean ignoreTargetUriQueryParams) throws TeamRepositoryException {
        // The service's result is passed to LinkQueryPage as returned, without the
        // element-by-element copy that page() makes.
        return new LinkQueryPage(service.findAuditableLinks(linkTypeIds, requireSourceAndTarget, sourceReferences, sourceItemType,
                ignoreSourceUriQueryParams, targetReferences, targetItemType, ignoreTargetUriQueryParams));
    }

    public ILinkQueryPage findLinksByItemType(String[] linkTypeIds, IItemType itemType) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesByItemType(linkTypeIds, itemType));
    }

    public ILinkQueryPage findLinksBySource(IReference source) throws TeamRepositoryException {
        return page(service.findAuditableLinksBySource(source));
    }

    public ILinkQueryPage findLinksBySource(IReference source, boolean ignoreUriQueryParams) throws TeamRepositoryException {
        return page(service.findAuditableLinksBySourceByUriQryPrm(source, ignoreUriQueryParams));
    }

    public ILinkQueryPage findLinksBySource(String linkTypeId, IReference source) throws TeamRepositoryException {
        // The single type id becomes a one-element array, so this overload and the array overload
        // make the same service call.
        return page(service.findAuditableLinksByNamesBySource(new String[] { linkTypeId }, source));
    }

    public ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesBySource(linkTypeIds, source));
    }

    public ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference[] sources) throws TeamRepositoryException {
        // Runs the general finder with only the source side filled in: no target references, no
        // item type filters, and URI query parameters taken into account for matching.
        // requireSourceAndTarget is false, so the missing target side does not restrict the
        // result.
        return findLinks(linkTypeIds, false, sources, null, false, null, null, false);
    }

    public ILinkQueryPage findLinksBySourceItemType(String[] linkTypeIds, IItemType sourceItemType) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesBySourceItemType(linkTypeIds, sourceItemType));
    }

    public ILinkQueryPage findLinksByTarget(IReference target) throws TeamRepositoryException {
        return page(service.findAuditableLinksByTarget(target));
    }

    public ILinkQueryPage findLinksByTarget(IReference target, boolean ignoreUriQueryParams) throws TeamRepositoryException {
        // Passes null link type ids and puts the single target in a one-element array, leaving the
        // ignore flag to apply only to the target side.
        return findLinks(null, false, null, null, false, new IReference[] { target }, null, ignoreUriQueryParams);
    }

    public ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesByTarget(new String[] { linkTypeId }, target));
    }

    public ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference target) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesByTarget(linkTypeIds, target));
    }

    public ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference[] targets) throws TeamRepositoryException {
        return findLinks(linkTypeIds, false, null, null, false, targets, null, false);
    }

    public ILinkQueryPage findLinksByTargetItemType(String[] linkTypeIds, IItemType targetItemType) throws TeamRepositoryException {
        return page(service.findAuditableLinksByNamesByTargetItemType(linkTypeIds, targetItemType));
    }

    public ILinkCollection findUnregisteredLinks(String unregisteredLinkTypeId) throws TeamRepositoryException {
        // Unregistered links come back as a LinkCollection rather than a page, since the interface
        // returns ILinkCollection for this finder.
        return new LinkCollection(service.findUnregisteredLinks(unregisteredLinkTypeId));
    }

    public ILinkQueryPage followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] initialHandles)
            throws TeamRepositoryException {
        return new LinkQueryPage(service.followLinks(up, down, linkTypeIds, initialHandles));
    }

    public ILinkQueryPage findAllLinkStates(IReference endpoint) throws TeamRepositoryException {
        // The history of link states is only offered by LinkService, so a wrapping service makes
        // this call fail.
        return new LinkQueryPage(linkService().fetchAllLinkStates(endpoint));
    }

    public void setAutoLinkArchivingEnabled(boolean enabled) {
        linkService().setAutoLinkArchivingEnabled(enabled);
    }

    public boolean isAutoLinkArchivingEnabled() {
        return linkService().isAutoLinkArchivingEnabled();
    }

    /**
     * The instanceof check guards the cast below; when it fails, the exception message names the
     * class actually supplied, so the wrapper can be identified.
     */
    private LinkService linkService() {
        if (!(service instanceof LinkService)) {
            throw new UnsupportedOperationException("This operation needs the link service itself, not " + service.getClass().getName()); //$NON-NLS-1$
        }
        return (LinkService) service;
    }

    /**
     * Copies the untyped array into an ILink array by casting each element. An element that is not
     * an ILink raises ClassCastException, an empty array gives an empty page, and a null array
     * fails at links.length.
     */
    private static ILinkQueryPage page(Object[] links) {
        ILink[] result = new ILink[links.length];
        for (int i = 0; i < links.length; i++) {
            result[i] = (ILink) links[i];
        }
        return new LinkQueryPage(result);
    }
}
