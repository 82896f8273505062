/*
 * Adapts an ILinkServiceLibrary to the ILinkTestHelper interface by forwarding each call to the
 * library with its arguments unchanged. The query methods get back an ILinkQueryPage and call
 * getAllLinksFromHereOn on it, so callers always receive an ILinkCollection, while
 * findUnregisteredLinks hands back the library's own result. Saving an unregistered link is the
 * one path that goes through the separate IRemoteSaveUnregisteredLinkService. The reference
 * factory is taken from the library once, in the constructor.
 */
package com.ibm.team.links.service.test.helpers;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.test.framework.ILinkTestHelper;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.links.tests.common.service.IRemoteSaveUnregisteredLinkService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.tests.common.IFichier;

import java.util.Collection;
import java.util.List;

public class ServiceLinkTestHelper implements ILinkTestHelper {

	/**
	 * Protected and not final, so a subclass can swap the library after construction; refFactory
	 * and unregSvc are not refreshed when that happens.
	 */
	protected ILinkServiceLibrary linkServiceLibrary;
	private final IRemoteSaveUnregisteredLinkService unregSvc;
	private IReferenceFactory refFactory;

	public ServiceLinkTestHelper(ILinkServiceLibrary linkServiceLibrary, IRemoteSaveUnregisteredLinkService unregSvc) {
		this.linkServiceLibrary = linkServiceLibrary;
		this.unregSvc = unregSvc;
		// The library must be non-null here, or construction fails with a NullPointerException;
		// the factory obtained now is the one referenceFactory returns for this helper's whole
		// life.
		this.refFactory = this.linkServiceLibrary.referenceFactory();
	}
	
	public IReferenceFactory referenceFactory() {
		return refFactory;
	}

	public ILink createLink(String linkTypeId, IReference source, IReference target)
			throws TeamRepositoryException {
		return linkServiceLibrary.createLink(linkTypeId, source, target);
	}

	public ILink createLink(String linkTypeId, IReference endPoint1,
			String endPoint2Id, IReference endPoint2) throws TeamRepositoryException {
		return linkServiceLibrary.createLink(linkTypeId, endPoint1, endPoint2Id, endPoint2);
	}

	public void saveLink(ILink link) throws TeamRepositoryException {
		linkServiceLibrary.saveLink(link);
	}
	
	/**
	 * Takes a raw List, so the element type is not checked at compile time; the list is passed to
	 * the library as given.
	 */
	public void saveLinks(List links) throws TeamRepositoryException {
		this.linkServiceLibrary.saveLinks(links);
	}
	
	/**
	 * Unlike saveLink, this goes through unregSvc rather than the link service library; it is the
	 * only use of that field.
	 */
	public void saveUnregisteredLink(ILink link) throws TeamRepositoryException {
		this.unregSvc.saveLink(link);
	}

	public void deleteLink(ILink link) throws TeamRepositoryException {
		linkServiceLibrary.deleteLink(link);
	}

	public void deleteLinks(Collection<ILink> links) throws TeamRepositoryException {
		linkServiceLibrary.deleteLinks(links);
	}

	public void archiveLink(ILink link) throws TeamRepositoryException {
		linkServiceLibrary.archiveLink(link);
	}
	
	public void archiveLinks(Collection<ILink> links) throws TeamRepositoryException {
		linkServiceLibrary.archiveLinks(links);
	}

	/**
	 * Each findLinks* overload follows the same two steps: run the library query, then call
	 * getAllLinksFromHereOn on the page it returns.
	 */
	public ILinkCollection findLinksByEndPoint(IReference endpoint) throws TeamRepositoryException {
		return linkServiceLibrary.findLinks(endpoint).getAllLinksFromHereOn();
	}
	
	public ILinkCollection findLinksByEndPoint(String linkTypeId, IReference endpoint) throws TeamRepositoryException {
		return linkServiceLibrary.findLinks(linkTypeId, endpoint).getAllLinksFromHereOn();
	}
	
	public ILinkCollection findLinksByEndPoint(String []linkTypeIds, IReference endpoint) throws TeamRepositoryException {
		return linkServiceLibrary.findLinks(linkTypeIds, endpoint).getAllLinksFromHereOn();
	}
	
	/**
	 * The same endpoints array is passed as both the source and the target references, with no
	 * item-type filter on either side and false for all three boolean flags.
	 */
	public ILinkCollection findLinksByEndPoint(String []linkTypeIds, IReference[] endpoints) throws TeamRepositoryException {
		
		ILinkQueryPage page = linkServiceLibrary.findLinks(linkTypeIds,
				false, // require source and target
				endpoints,
				null, // no source item type
				false, // strict matching
				endpoints,
				null, // no target item type
				false); // strict matching
		return page.getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksByItemType(String []linkTypeIds, IItemType itemType) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByItemType(linkTypeIds, itemType).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksBySource(IReference source) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySource(source).getAllLinksFromHereOn();
	}
	
	public ILinkCollection findLinksBySource(String linkTypeId, IReference source) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySource(linkTypeId, source).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksBySource(String []linkTypeIds, IReference source) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySource(linkTypeIds, source).getAllLinksFromHereOn();
	}

	/**
	 * ignoreUriQueryParams is passed straight to the library; this helper does no URI handling of
	 * its own.
	 */
	public ILinkCollection findLinksBySource(IReference source, boolean ignoreUriQueryParams) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySource(source, ignoreUriQueryParams).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksBySource(String []linkTypeIds, IReference[] sources) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySource(linkTypeIds, sources).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksByTargetItemType(String []linkTypeIds, IItemType targetItemType) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTargetItemType(linkTypeIds, targetItemType).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksByTarget(IReference target) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTarget(target).getAllLinksFromHereOn();
	}
	public ILinkCollection findLinksByTarget(IReference target, boolean ignoreUriQueryParams) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTarget(target, ignoreUriQueryParams).getAllLinksFromHereOn();
	}
	
	public ILinkCollection findLinksByTarget(String linkTypeId, IReference target) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTarget(linkTypeId, target).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksByTarget(String []linkTypeIds, IReference target) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTarget(linkTypeIds, target).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksByTarget(String []linkTypeIds, IReference []targets) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksByTarget(linkTypeIds, targets).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinksBySourceItemType(String []linkTypeIds, IItemType sourceItemType) throws TeamRepositoryException {
		return linkServiceLibrary.findLinksBySourceItemType(linkTypeIds, sourceItemType).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinks(String []linkTypeIds) throws TeamRepositoryException {
		return linkServiceLibrary.findLinks(linkTypeIds).getAllLinksFromHereOn();
	}

	public ILinkCollection findLinks(IItemReference []endpoints) throws TeamRepositoryException {
		return linkServiceLibrary.findLinks(endpoints).getAllLinksFromHereOn();
	}

	/**
	 * Exposes the full query form, with every parameter forwarded in order; the four-argument
	 * endpoint overload above is one fixed setting of these same arguments.
	 */
	public ILinkCollection findLinks(String []linkTypeIds, boolean requireSourceAndTarget, IReference []sourceReferences, IItemType sourceItemType, boolean ignoreSourceUriQueryParams, IReference []targetReferences, IItemType targetItemType, boolean ignoreTargetUriQueryParams) throws TeamRepositoryException {
		ILinkQueryPage raw_result = linkServiceLibrary.findLinks(linkTypeIds, requireSourceAndTarget, sourceReferences, sourceItemType, ignoreSourceUriQueryParams, targetReferences, targetItemType, ignoreTargetUriQueryParams);
		return raw_result.getAllLinksFromHereOn();
	}
	
	/**
	 * No getAllLinksFromHereOn call here, because the library already returns an ILinkCollection.
	 */
	public ILinkCollection findUnregisteredLinks(String unregisteredLinkTypeId) throws TeamRepositoryException {
		return linkServiceLibrary.findUnregisteredLinks(unregisteredLinkTypeId);
	}

	public void setFileContents(IFichier file, String contents) throws TeamRepositoryException {
		// NA
	}

	public String getFileContents(IFichier file) throws TeamRepositoryException {
		return null;
	}

	/**
	 * up and down are forwarded as the library's first two arguments, and the page result is
	 * turned into a collection like the other queries.
	 */
	public ILinkCollection followLinks(boolean up, boolean down, String[] linkTypeIds, IItemHandle[] childItemHandles) throws TeamRepositoryException {
		return linkServiceLibrary.followLinks(up, down, linkTypeIds, childItemHandles).getAllLinksFromHereOn();
	}

	public ILinkCollection findAllLinkStates(IReference endpoint) throws TeamRepositoryException {
		return linkServiceLibrary.findAllLinkStates(endpoint).getAllLinksFromHereOn();
	}

	/**
	 * The library's archiving flag is read and written directly, with nothing cached here, so
	 * isAutoLinkArchivingEnabled reports whatever the library currently holds.
	 */
	public void setAutoLinkArchivingEnabled(boolean b)
			throws TeamRepositoryException {
		linkServiceLibrary.setAutoLinkArchivingEnabled(b);
	}

	public boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException {
		return linkServiceLibrary.isAutoLinkArchivingEnabled();
	}

}
