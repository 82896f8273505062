/*
 * Rewrites contributor references inside an EMF object graph so they point at contributors on a
 * target repository, copying contributors there when needed. fixContributorReferences walks every
 * set reference: containment references recurse into child objects, and non-containment references
 * to contributor handles are resolved. Resolution looks up the source contributor's user id on the
 * target over HTTP. If it is found, its id is recorded as the replacement. Otherwise the
 * contributor and its details are copied, and the copied id is recorded. The replacement map
 * persists across calls and is keyed by target URL, so a contributor resolved once is reused by
 * later references.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.service.IContributorMoveHelperService;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveHelperService;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.projectmove.util.ItemGetResponseProcessor;
import com.ibm.team.projectmove.util.ServerResponse;
import com.ibm.team.projectmove.util.TargetServerAccessor;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorDetails;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardFactory;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class ContributorProjectMoveHelperService extends AbstractService implements IContributorMoveHelperService {

	/**
	 * Handle for the built-in admin contributor, set as modifiedBy on every item copied to the
	 * target.
	 */
	private static final IContributorHandle ADMIN_ITEM_HANDLE = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(Contributor.ADMIN_UUID, null);
	/**
	 * Keyed by target repository URL and source contributor UUID, mapped to the target UUID; an
	 * entry mapping an id to itself means the reference is already correct.
	 */
	private Map<String, String> replacementContributors = new ConcurrentHashMap<String, String>(100);

	/**
	 * Joins URL and id with a newline so one source contributor can map to different ids on
	 * different targets; e.g. target T and id X give T, a newline, then X.
	 */
	private static String replacementKey(String targetRepositoryURL, String sourceItemId) {
		return targetRepositoryURL + "\n" + sourceItemId; //$NON-NLS-1$
	}

	/**
	 * The object graph is changed in place as handle ids are rewritten; the returned list is the
	 * one passed down through the recursion.
	 */
	public List<IItemHandle> fixContributorReferences(final EObject eObject, final List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException{
		List<IItemHandle> contributorsToCopyToTarget = new ArrayList<IItemHandle>(1);
		doFixContributorReferences(eObject, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
		return contributorsToCopyToTarget;
	}

	private void doFixContributorReferences(final EObject eObject,
			final List<IItemHandle> projectAreasToMove, String targetRepositoryURL,
			final List<IItemHandle> contributorsToCopyToTarget) throws TeamRepositoryException {
		// getEAllReferences includes references inherited from supertypes, so handles declared on
		// a base class are visited too.
		List<EReference> features = eObject.eClass().getEAllReferences();

		for (EReference reference : features) {
			// Unset references are skipped, so default values are never fetched or rewritten.
			boolean isSet = eObject.eIsSet(reference);
			if (!isSet)
				continue;
			// Containment children belong to the same graph and are searched recursively; other
			// references are only checked for contributor handles.
			if (reference.isContainment()) {
				handleContainmentReferences(eObject, reference, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
			} else {
				handleAssociatedReferences(eObject, reference, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
			}
		}
	}

	private void handleContainmentReferences(final EObject eObject,
			EReference reference, final List<IItemHandle> projectAreasToMove, String targetRepositoryURL,
			final List<IItemHandle> contributorsToCopyToTarget)
			throws TeamRepositoryException {

		Object value = eObject.eGet(reference); 
		if (value == null)
			return;
		
		if (reference.isMany()) {
			// A many-valued containment reference yields a list whose elements are each contained
			// EObjects.
			List<?> values = (List<?>) value;
			for (Object objectValue : values) {
				doFixContributorReferences((EObject)objectValue, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
			}
		} else {
			doFixContributorReferences((EObject)value, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
		}
	}

	private void handleAssociatedReferences(final EObject eObject,
			EReference reference, final List<IItemHandle> projectAreasToMove, String targetRepositoryURL, final List<IItemHandle> contributorsToCopyToTarget)
			throws TeamRepositoryException {
		Object value = eObject.eGet(reference); 
		if (value == null)
			return;
		
		if (reference.isMany()) {
			List<?> values = (List<?>) value;
			for (Object objectValue : values) {
				// Only contributor handles are rewritten; references to other item types are left
				// as they are.
				if (objectValue instanceof IContributorHandle) {
					doFixContributorReferences((IContributorHandle)objectValue, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
				}
			}
		} else {
			if (value instanceof IContributorHandle) {
				doFixContributorReferences((IContributorHandle)value, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
			}			
		}
	}

	/**
	 * Resolves one handle through the cache. A missing entry triggers a lookup or copy and then a
	 * retry. An entry equal to the handle's own id means no change. Any other entry replaces the
	 * handle's item id in place.
	 */
	private void doFixContributorReferences(IContributorHandle handle, List<IItemHandle> projectAreasToMove, String targetRepositoryURL, List<IItemHandle> contributorsToCopyToTarget) throws TeamRepositoryException {
		String itemId = handle.getItemId().getUuidValue();
		String replacementId = replacementContributors.get(replacementKey(targetRepositoryURL, itemId));
		if (replacementId == null) {
			// No replacement known yet: resolve one on the target, then apply it.
			findReplacementContributor(handle, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
			// If neither lookup nor copy produced a mapping, for example because the copy did not
			// return 200, the handle is left unchanged instead of recursing again.
			if (replacementContributors.get(replacementKey(targetRepositoryURL, itemId)) == null) {
				return;
			}
			// The second pass finds the cached entry and takes one of the branches below.
			doFixContributorReferences(handle, projectAreasToMove, targetRepositoryURL, contributorsToCopyToTarget);
		} else if (itemId.equals(replacementId)) {
			// The target contributor has the same UUID, so the handle already points at it.
			return;
		} else {
			((ContributorHandle) handle).setItemId(UUID.valueOf(replacementId));
		}
	}

	private void findReplacementContributor(IContributorHandle handle, List<IItemHandle> projectAreasToMove, String targetRepositoryURL,
			List<IItemHandle> contributorsToCopyToTarget) throws TeamRepositoryException {

		// Fetches the complete source contributor because its user id is the key for the lookup on
		// the target.
		IContributor contributor = (IContributor) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		String userId = contributor.getUserId();
		// A null result means the target answered 404 for that user id.
		IContributor contributorInTargetRepo = getContributorInTarget(userId, targetRepositoryURL);
		if (contributorInTargetRepo != null) {
			addContributorReplacement(handle, contributorInTargetRepo, targetRepositoryURL);
		} else {
			// With no match on the target, the contributor is copied; only a successful copy
			// records a replacement.
			copyContributor(contributor, projectAreasToMove, targetRepositoryURL);
		}
	}

	/**
	 * Records the mapping both in this service's cache and in the project move helper service's
	 * item id mapping for the target.
	 */
	private void addContributorReplacement(IItemHandle sourceHandle,
			IItemHandle targetHandle, String targetRepositoryURL) throws TeamRepositoryException {
		String sourceItemId = sourceHandle.getItemId().getUuidValue();
		String targetItemId = targetHandle.getItemId().getUuidValue();
		replacementContributors.put(replacementKey(targetRepositoryURL, sourceItemId), targetItemId);
		getProjectMoveHelperService().addItemIdMapping(sourceHandle, targetHandle, targetRepositoryURL);
	}

	private IContributor getContributorInTarget(String userId,
			String targetRepositoryURL) throws TeamRepositoryException {
		
		String targetItemURI = constructIsContributorPresentTargetURI(  userId, targetRepositoryURL);
		return (IContributor) getItemInTargetRepo(targetItemURI);
	}

	/**
	 * For target T and user id u1, gives
	 * T/resource/itemName/com.ibm.team.repository.Contributor/u1.
	 */
	private String constructIsContributorPresentTargetURI(String userId,
			String targetServerURL) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(targetServerURL);
		buffer.append("/"); //$NON-NLS-1$
		buffer.append("resource"); //$NON-NLS-1$
		buffer.append("/"); //$NON-NLS-1$
		buffer.append("itemName"); //$NON-NLS-1$
		buffer.append("/"); //$NON-NLS-1$
		buffer.append("com.ibm.team.repository.Contributor"); //$NON-NLS-1$
		buffer.append("/"); //$NON-NLS-1$
		buffer.append( userId);
		
		return buffer.toString();
	}

	private IItem getItemInTargetRepo( String targetItemURI) throws TeamRepositoryException{
	
		TargetServerAccessor accessor = getTargetServerAccessor();
		ServerResponse response = accessor.performGet(targetItemURI, HttpUtil.MediaType.XML.toString(), new ItemGetResponseProcessor()); 
		// Only 404 counts as absent; the body of any other status is deserialized as an item.
		if (response.getStatusCode() == 404) {
			return null;
		}

		String content = response.getContent();
		return deserializeItem(content);
		}

	/**
	 * Parses the XML response body as an EMF item; a marshalling failure becomes a
	 * TeamRepositoryException.
	 */
	protected IItem deserializeItem(String content)
			throws TeamRepositoryException {
			// Uses UTF-8 to turn the response back into bytes.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8"))); //$NON-NLS-1$
		Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.EOBJECT_LITERAL);
		
		try{
		Object object = marshaller.demarshalInputStreamToObject(inputStream);
				return (IItem) object;
		}catch(MarshallingException e){
			throw new TeamRepositoryException("Error demarshalling the item");  //$NON-NLS-1$
	}
	}

	/**
	 * The details item is copied before the contributor, and only the contributor copy records a
	 * replacement.
	 */
	private void copyContributor(IItemHandle itemHandle,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {
		IContributor contributor = (IContributor) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		IContributorDetailsHandle details = contributor.getDetails();
		copyContributorDetails(details, projectAreasToMove, targetRepositoryURL);
		doCopyContributor(contributor, projectAreasToMove, targetRepositoryURL);
	}

	private void doCopyContributor(IContributor contributor,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL)
			throws TeamRepositoryException {

		// Edits the fetched item directly before posting it. It clears the immutable flag, drops
		// the predecessor and sets modifiedBy to the admin handle.
		Contributor workingCopy = (Contributor) contributor;
		unprotectItem(workingCopy);
		fixPredecessor(workingCopy);
		fixCreator(workingCopy);
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(2);
		additionalRequestHeaders.put("X-Jazz-Current", Boolean.TRUE.toString()); //$NON-NLS-1$

		ServerResponse response = getInternalProjectMoveHelperService().copyItemToTarget(workingCopy, true, null, projectAreasToMove, targetRepositoryURL, additionalRequestHeaders);
		// A non-200 response ends the copy and leaves no cache entry, so the caller's reference
		// stays unchanged.
		if (!isItemCopySuccessful(response)) {
			return;
		}
		String returnedContent = response.getContent();
		// The 200 body holds an ItemCopyStatus, and its copied item supplies the target id for the
		// replacement.
		ItemCopyStatus itemCopyStatus = (ItemCopyStatus) getInternalProjectMoveHelperService().deserializeObject(returnedContent);
		addContributorReplacement(contributor, itemCopyStatus.getCopiedItem(), targetRepositoryURL);

	}

	/**
	 * Only status 200 counts as success, so other 2xx codes are treated as failures.
	 */
	private boolean isItemCopySuccessful(ServerResponse response) {
		if (response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}

	private void copyContributorDetails(IContributorDetailsHandle detailsHandle,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {

		// A contributor with no details, or whose details state can't be fetched, is copied
		// without them.
		if (detailsHandle == null)
			return;

		// Loaded through the import service and prepared the same way as the contributor before
		// posting.
		ContributorDetails details = (ContributorDetails) getImportService()
				.fetchHistoriedItemState(detailsHandle);

		if (details == null)
			return;

		unprotectItem(details);
		fixPredecessor(details);
		fixCreator(details);
		
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(2);
		additionalRequestHeaders.put("X-Jazz-Current", Boolean.TRUE.toString()); //$NON-NLS-1$

		ServerResponse response = getInternalProjectMoveHelperService().copyItemToTarget(details, true, null, projectAreasToMove, targetRepositoryURL, additionalRequestHeaders);
		if (!isItemCopySuccessful(response)) {
			return;
		}

	}

	private void unprotectItem(Item item) {
		item.setImmutable(false);
	}

	private void fixPredecessor(Auditable item) {
		item.setPredecessor(null);
	}

	private void fixCreator(Auditable item) {
		item.setModifiedBy(ADMIN_ITEM_HANDLE);
	}

	/**
	 * Builds a blackboard handle for a contributor from the given handle's item and state ids, so
	 * both ids must be non-null.
	 */
	protected IDynamicItemHandle createDynamicItemHandle(IItemHandle itemHandle) {
		return BlackboardFactory.eINSTANCE
				.createDynamicItemHandle("com.ibm.team.repository", //$NON-NLS-1$
						IContributor.ITEM_TYPE.getName(), itemHandle
								.getItemId().getUuidValue(), itemHandle
								.getStateId().getUuidValue());
	}

	/**
	 * A new accessor is created for each lookup and wraps the OAuth consumer service used for
	 * requests to the target.
	 */
	private TargetServerAccessor getTargetServerAccessor() {
		IOAuthConsumerService oAuthConsumerService = getOAuthConsumerService();
		return new TargetServerAccessor(oAuthConsumerService);
	}
	
	/**
	 * Services are looked up on each call through getService instead of being held in fields.
	 */
	private IProjectMoveHelperService getProjectMoveHelperService(){
		return getService(IProjectMoveHelperService.class);
	}
	
	private IInternalProjectMoveHelperService getInternalProjectMoveHelperService() {
		return getService(IInternalProjectMoveHelperService.class);
	}

	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IRepositoryImportService getImportService() {
		return getService(IRepositoryImportService.class);	
	}
	
	private IOAuthConsumerService getOAuthConsumerService() {
		return getService(IOAuthConsumerService.class);
	}
}
