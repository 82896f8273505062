package com.ibm.team.links.service;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

/**
 * The link operations offered to services (see ILinkService#getServiceLibrary): making, saving,
 * deleting, archiving and finding links. The finders return pages of links.
 */
public interface ILinkServiceLibrary {

	/**
	 * Always the shared IReferenceFactory.INSTANCE in AuditableLinkServiceLibrary, so references
	 * made here match those made elsewhere.
	 */
	IReferenceFactory referenceFactory();

	/**
	 * Only makes the link object; saveLink or saveLinks stores it.
	 */
	ILink createLink(String linkTypeId, IReference source, IReference target) throws TeamRepositoryException;

	/**
	 * Makes a link of the registered link type between two ends given in either order: the end
	 * with the id endPoint2Id (the source or the target end of the link type) gets endPoint2, the
	 * other end endPoint1.
	 *
	 * @throws IllegalArgumentException when the link type is not registered or has no end with
	 *             that id
	 */
	ILink createLink(String linkTypeId, IReference endPoint1, String endPoint2Id, IReference endPoint2) throws TeamRepositoryException;

	void saveLink(ILink link) throws TeamRepositoryException;

	void saveLinks(List<ILink> links) throws TeamRepositoryException;

	/**
	 * Takes a full ILink or a bare handle; AuditableLinkServiceLibrary sends each kind to a
	 * different service call.
	 */
	void deleteLink(ILinkHandle link) throws TeamRepositoryException;

	void deleteLinks(Collection<? extends ILinkHandle> links) throws TeamRepositoryException;

	/**
	 * In AuditableLinkServiceLibrary this needs the link service itself; a wrapping service gets
	 * UnsupportedOperationException.
	 */
	void archiveLink(ILinkHandle link) throws TeamRepositoryException;

	void archiveLinks(Collection<? extends ILinkHandle> links) throws TeamRepositoryException;

	/** The links with the end at either side. */
	ILinkQueryPage findLinks(IReference endpoint) throws TeamRepositoryException;

	ILinkQueryPage findLinks(String linkTypeId, IReference endpoint) throws TeamRepositoryException;

	ILinkQueryPage findLinks(String[] linkTypeIds, IReference endpoint) throws TeamRepositoryException;

	ILinkQueryPage findLinks(String[] linkTypeIds) throws TeamRepositoryException;

	ILinkQueryPage findLinks(IItemReference[] endpoints) throws TeamRepositoryException;

	/**
	 * In AuditableLinkServiceLibrary the one-sided finders call this with null for the side, item
	 * types and type ids they leave out, and false for requireSourceAndTarget.
	 */
	ILinkQueryPage findLinks(String[] linkTypeIds, boolean requireSourceAndTarget, IReference[] sourceReferences,
			IItemType sourceItemType, boolean ignoreSourceUriQueryParams, IReference[] targetReferences,
			IItemType targetItemType, boolean ignoreTargetUriQueryParams) throws TeamRepositoryException;

	ILinkQueryPage findLinksByItemType(String[] linkTypeIds, IItemType itemType) throws TeamRepositoryException;

	ILinkQueryPage findLinksBySource(IReference source) throws TeamRepositoryException;

	ILinkQueryPage findLinksBySource(IReference source, boolean ignoreUriQueryParams) throws TeamRepositoryException;

	/**
	 * One type id behaves like the array overload with a single element.
	 */
	ILinkQueryPage findLinksBySource(String linkTypeId, IReference source) throws TeamRepositoryException;

	ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference source) throws TeamRepositoryException;

	/**
	 * Several sources at once go through the general findLinks with no target filter.
	 */
	ILinkQueryPage findLinksBySource(String[] linkTypeIds, IReference[] sources) throws TeamRepositoryException;

	ILinkQueryPage findLinksBySourceItemType(String[] linkTypeIds, IItemType sourceItemType) throws TeamRepositoryException;

	ILinkQueryPage findLinksByTarget(IReference target) throws TeamRepositoryException;

	/**
	 * In AuditableLinkServiceLibrary this filters on no link type, unlike findLinksBySource with
	 * the same arguments.
	 */
	ILinkQueryPage findLinksByTarget(IReference target, boolean ignoreUriQueryParams) throws TeamRepositoryException;

	ILinkQueryPage findLinksByTarget(String linkTypeId, IReference target) throws TeamRepositoryException;

	ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference target) throws TeamRepositoryException;

	ILinkQueryPage findLinksByTarget(String[] linkTypeIds, IReference[] targets) throws TeamRepositoryException;

	ILinkQueryPage findLinksByTargetItemType(String[] linkTypeIds, IItemType targetItemType) throws TeamRepositoryException;

	/** The links whose link type is not registered (any more). */
	ILinkCollection findUnregisteredLinks(String unregisteredLinkTypeId) throws TeamRepositoryException;

	/** The links reached from the items going to targets (down) and/or sources (up), transitively. */
	ILinkQueryPage followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] initialHandles)
			throws TeamRepositoryException;

	/** All states (current and earlier) of the links with the end at either side. */
	ILinkQueryPage findAllLinkStates(IReference endpoint) throws TeamRepositoryException;

	/**
	 * Like archiving, both switch methods need the link service itself and throw
	 * UnsupportedOperationException through a wrapper.
	 */
	void setAutoLinkArchivingEnabled(boolean enabled) throws TeamRepositoryException;

	boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException;
}
