/*
 * Reads and writes repository items inside transactions, and sends items and component data to a
 * target server by HTTP POST during a project move. The read paths wrap a single mediator call in
 * a transaction runnable. The write paths first validate the handle, then build a successor state
 * or delete the item inside a write transaction. Outbound copies build a URI of the form
 * target/service/<service name>/storeItem or storeData and post a content producer through a
 * TargetServerAccessor. The exportedContentIds set is passed to every ItemContentProducer and
 * grows only after the target answers 200. The content producer and marshaller are created lazily
 * under one lock, while the dispatcher is set at activation under the instance monitor.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.ProjectMoveHandlerDispatcher;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveHelperService;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService;
import com.ibm.team.projectmove.internal.service.IProjectMoveTaskManagerService;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.projectmove.service.IProjectMoveMappingService;
import com.ibm.team.projectmove.service.IProjectMoveTargetRestService;
import com.ibm.team.projectmove.util.ServerResponse;
import com.ibm.team.projectmove.util.TargetServerAccessor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMigrationMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.migration.internal.dataaccess.IMigrationMediator;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.internal.IInternalContentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.ContentProducer;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Helper service for the project move operation. It gives access to other repository components
 * at the level of items, and sends items and data to the target repository.
 */
public class ProjectMoveHelperService extends AbstractService implements IProjectMoveHelperService, IInternalProjectMoveHelperService {

	/**
	 * Accumulates across copyItemToTarget calls for the life of this service instance. Ids are
	 * added only after a successful post.
	 */
	protected Set<UUID> exportedContentIds = new HashSet<UUID>();
	
	/**
	 * Stays null until the first item copy asks for it through getContentProducer.
	 */
	private ContentProducer2 contentProducer = null;
	/**
	 * Stays null until the first deserialize call, which creates it through getMarshaller.
	 */
	private Marshaller marshaller;
	/**
	 * Written in activate and read through getProjectMoveHandlerDispatcher. Both use
	 * synchronized(this), not the lock object.
	 */
	private ProjectMoveHandlerDispatcher dispatcher;
	/**
	 * Guards contentProducer and marshaller only.
	 */
	private Object lock = new Object();

	private static final String ITEM_ID_MUST_NOT_BE_NULL = "Item Id must not be null";
	private static final String HISTORIED_ITEM_HANDLE_IS_NULL_ERROR = "Historied Item Handle must not be null.";

	/**
	 * Creates the dispatcher after the base activation. isItemAssociatedWithProjectAreas
	 * dereferences it, so activation must come before that call.
	 */
	@Override
	protected void activate() {
		super.activate();
		setProjectMoveHandlerDispatcher(new ProjectMoveHandlerDispatcher());
	}
	
	private void setProjectMoveHandlerDispatcher(ProjectMoveHandlerDispatcher dispatcher) {
		synchronized (this) {
			this.dispatcher = dispatcher;
		}
	}
	
	public ProjectMoveHandlerDispatcher getProjectMoveHandlerDispatcher() {
		synchronized (this) {
			return dispatcher;
		}
	}
	
	/**
	 * Called from getContentProducer while lock is already held. This works because Java monitors
	 * are reentrant.
	 */
	private void initializeContentProducer() {
		synchronized (lock) {
			this.contentProducer = new ContentProducer2(getContentService(), getInternalContentService());
		}
	}

	/**
	 * Checks and creates the producer inside one synchronized block, so concurrent first callers
	 * all get the same single instance.
	 */
	private ContentProducer2 getContentProducer() {
		ContentProducer2 contentProducer;
		synchronized (lock) {
			if(this.contentProducer == null) {
				initializeContentProducer();
			}
			contentProducer = this.contentProducer;
		}
		return contentProducer;
	}
	

	private void initializeMarshaller() {
		synchronized (lock) {
			marshaller = new EObjectMigrationMarshaller();
		}
	}
	
	/**
	 * Uses the same lazy pattern as getContentProducer. Once created, the one
	 * EObjectMigrationMarshaller is shared by both deserialize methods.
	 */
	private Marshaller getMarshaller() {
		synchronized (lock) {
			if(marshaller == null) {
				initializeMarshaller();
			}
		}
		return marshaller;
	}


	/**
	 * The transaction flag is true here and false in updateItem and deleteItem, the two methods
	 * that write. The untyped runnable result is cast back to IItemHandle[].
	 */
	public IItemHandle[] fetchModifiedStates(final IItemType itemType, final UUID itemId) throws TeamRepositoryException {
		if(itemId == null) {
			throw new IllegalArgumentException(ITEM_ID_MUST_NOT_BE_NULL);
		}
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				return doFetchModifiedStates((ItemType) itemType, itemId, txMediator);
			}
		});
		
		return (IItemHandle[]) finalResult;
	}

	/**
	 * Needs a mediator that is also an IMigrationMediator and an itemType that is the ItemType
	 * model class, since both are cast. The cutoff is the wall-clock time at the call, so states
	 * saved up to this moment are eligible.
	 */
	private Object doFetchModifiedStates(ItemType itemType, UUID itemId,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		EClass itemTypeClass = ItemUtil.getTypeEClass(itemType);
		return ((IMigrationMediator) txMediator).fetchModifiedStatesBefore(itemTypeClass, itemId, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * The properties array is passed unchanged to the mediator, which selects what the fetched
	 * state holds.
	 */
	public IItem fetchHistoriedItemState(final IItemHandle historiedItemHandle, final String[] properties) throws TeamRepositoryException {
		if(historiedItemHandle == null) {
			throw new IllegalArgumentException(HISTORIED_ITEM_HANDLE_IS_NULL_ERROR);
		}
		return getInternalTransactionService().runInTransaction(
				true, new IRepositoryRunnable<IItem>() {

					public IItem run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
						return doFetchHistoriedItemState(historiedItemHandle, properties, txMediator);
					}

				});
	}

	/**
	 * Reads through fetchStateBypassCache, so the state comes from the store and not from the
	 * mediator's item cache.
	 */
	private IItem doFetchHistoriedItemState(
			IItemHandle historiedItemHandle, String[] properties, IRepositoryDataMediator txMediator)
			throws TeamRepositoryException {
		return txMediator.fetchStateBypassCache(historiedItemHandle, properties);
	}

	/**
	 * Check to see if an item exists for an itemHandle
	 * @return true if there is an item stored for the given itemHandle
	 */	
	public boolean itemExists(final IItemHandle itemHandle) throws TeamRepositoryException {
		// Rejects only a null handle here. A handle with a null item id reaches the mediator
		// unchecked.
		if (itemHandle == null) {
			throw new IllegalArgumentException("Item Handle must not be null");
		}
		
		// Runs as a read-uncommitted transaction, so the answer can reflect rows not yet
		// committed. The boolean is boxed on return and unboxed below.
		Object result = getInternalTransactionService().runReadUncommittedTransaction(new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				boolean itemExists = txMediator.itemExists(itemHandle);
				return itemExists;
			}
		});
		return ((Boolean)result).booleanValue();
	}
	
	/**
	 * Validates the given working copy. Nothing is changed or persisted.
	 * @param itemWorkingCopy
	 * @return always null
	 * @throws TeamRepositoryException
	 */
	public IManagedItem updateItemState(IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		// Applies the same checks in the same order as updateItem: null, item id, working copy,
		// kind, then completeness for new items. The first rule that fails decides the exception
		// message.
		if (itemWorkingCopy == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		if(!isValidItemHandle(itemWorkingCopy)) {
			throw new IllegalArgumentException("Item id must not be null");
		}
		if(!itemWorkingCopy.isWorkingCopy()) {
			throw new IllegalArgumentException("Item to be saved must be a working copy");
		}
		if(!itemWorkingCopy.isSimple() && !itemWorkingCopy.isAuditable()) {
			throw new IllegalArgumentException("saveItem() must be used on an Auditable or a Simple Item");
		}
		// New item validation:
		if(itemWorkingCopy.isNewItem() &&
				!itemWorkingCopy.isComplete()) {
			throw new IllegalArgumentException("New item to be saved must be complete");
		}
		
		return null;
	}
	
	/**
	 * Stores the working copy as a new state of the item, stamped with the
	 * authenticated contributor and the current time.
	 *  
	 * @param itemWorkingCopy
	 * @throws TeamRepositoryException
	 */
	public void updateItem(final IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		// Validation happens before any transaction starts, so a bad argument opens no
		// transaction.
		if (itemWorkingCopy == null) {
			throw new IllegalArgumentException("item must not be null");
		}
		if(!isValidItemHandle(itemWorkingCopy)) {
			throw new IllegalArgumentException("Item id must not be null");
		}
		if(!itemWorkingCopy.isWorkingCopy()) {
			throw new IllegalArgumentException("Item to be saved must be a working copy");
		}
		if(!itemWorkingCopy.isSimple() && !itemWorkingCopy.isAuditable()) {
			throw new IllegalArgumentException("updateItem() must be used on an Auditable or a Simple Item");
		}
		// New item validation:
		if(itemWorkingCopy.isNewItem() &&
				!itemWorkingCopy.isComplete()) {
			throw new IllegalArgumentException("New item to be saved must be complete");
		}

		// Runs as a write transaction. doUpdateItem stores through the import service and not
		// through txMediator. The cached copy of the handle is then dropped from the mediator,
		// which must be a RdbRepositoryDataMediator because of the cast.
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doUpdateItem(itemWorkingCopy);
				((RdbRepositoryDataMediator)txMediator).invalidateCachedItem(itemWorkingCopy.getItemHandle());
				return null;
			}
		});
	}

	/**
	 * updateItem guarantees the item is simple or auditable. isSimple is tested first, so any item
	 * that is not simple is treated as an Auditable.
	 */
	private void doUpdateItem(IManagedItem itemWorkingCopy) throws TeamRepositoryException {
		if(itemWorkingCopy.isSimple()) {
			doUpdateSimpleItem((SimpleItem) itemWorkingCopy);
		} else {
			doUpdateAuditable((Auditable) itemWorkingCopy);
		}
	}

	/**
	 * Works on a deep EMF copy, so the caller's working copy keeps its fields. The copy gets the
	 * current contributor, the service time and a fresh state id, and it is marked as no longer a
	 * working copy.
	 */
	private void doUpdateSimpleItem(SimpleItem simpleItem) throws TeamRepositoryException {
		SimpleItem successorState = EcoreUtil.copy(simpleItem);
		IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
		successorState.setModifiedBy(authenticatedContributorHandle);
		successorState.setModified(getCurrentTimestamp());
		successorState.setStateId(UUID.generate());
		successorState.setWorkingCopy(false);		
		getImportService().updateSimpleItem(successorState);
	}

	/**
	 * Stamps a successor state, dissolves its references at depth zero, then imports it as the
	 * item's new current state.
	 */
	private void doUpdateAuditable(final Auditable auditable) throws TeamRepositoryException {
		
		Auditable auditableSuccessor = createAuditableSuccessor(auditable); 
		ItemEmfUtils.INSTANCE.dissolveAndBundleReferencesDepthZero(auditableSuccessor, null);
		getImportService().importNewAuditableCurrent(auditableSuccessor);
	}

	/**
	 * Links the new state to the predecessor and merge predecessor recorded on the working copy.
	 * The stored history therefore chains from the state the working copy was based on, not from
	 * the working copy itself.
	 */
	private Auditable createAuditableSuccessor(Auditable fullWorkingCopy) throws TeamRepositoryException {
		Auditable successorState = EcoreUtil.copy(fullWorkingCopy);
		IContributorHandle authenticatedContributorHandle = getAuthenticatedContributor();
		successorState.setModifiedBy(authenticatedContributorHandle);
		successorState.setModified(getCurrentTimestamp());
		successorState.setStateId(UUID.generate());
		successorState.setWorkingCopy(false);		
		successorState.setPredecessor(fullWorkingCopy.getWorkingCopyPredecessor());
		successorState.setMergePredecessor(fullWorkingCopy.getWorkingCopyMergePredecessor());
		return successorState;
	}

	/**
	 * Timestamps for updates come from ITimeService, while doFetchModifiedStates uses
	 * System.currentTimeMillis.
	 */
	private Timestamp getCurrentTimestamp() throws TeamRepositoryException {
		return getService(ITimeService.class).getCurrentTimestamp();
	}

	/**
	 * Delete the item given by the handle.
	 * 
	 * @param itemHandle item to be deleted
	 * @throws TeamRepositoryException
	 */
	public void deleteItem(final IItemHandle itemHandle) throws TeamRepositoryException {
		// Apart from the null and id checks, the handle must be auditable or simple. Other kinds
		// fail before any transaction starts.
		if(itemHandle == null) {
			throw new IllegalArgumentException("Item to be deleted must not be null");
		}
		if(!isValidItemHandle(itemHandle)) {
			throw new IllegalArgumentException("Item ID must not be null");
		}
		if(!itemHandle.isAuditable() && !itemHandle.isSimple()) {
			throw new IllegalArgumentException("DeleteItem() must be used on an Auditable or a Simple Item");			
		}
		
		getInternalTransactionService().runInTransaction(false, new IRepositoryRunnable() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				doDeleteItem(itemHandle, txMediator);
				return null;
			}
		});
	}
	
	private void doDeleteItem(IItemHandle itemHandle,
			IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		// Deleting requires the caller to hold the "JazzAdmins" permission. The check runs inside
		// the write transaction, so a refusal aborts it before anything is deleted.
		getPermissionService().assertPermission("JazzAdmins");
		
		// The mediator's delete takes the concrete ContributorHandle type, hence the cast of the
		// authenticated contributor.
		ContributorHandle authenticatedContributorHandle = (ContributorHandle) getAuthenticatedContributor();

		// Auditable is tested first. A handle that reports both kinds is deleted as an auditable.
		if (itemHandle.isAuditable()) {
			txMediator.delete((AuditableHandle) itemHandle, authenticatedContributorHandle);
		} else {
			txMediator.delete((SimpleItemHandle) itemHandle, authenticatedContributorHandle);
		} 
	}

	public ServerResponse copyItemToTarget(IItem itemToCopy, boolean isCurrent, 
			Object context, List<IItemHandle> projectAreasToMove, String targetRepository, 
			Map<String, String> additionalRequestHeaders) throws TeamRepositoryException {
		// A new accessor is built per call from the OAuth consumer service, so no connection state
		// is kept on this service.
		TargetServerAccessor serverAccessUtil = getTargetServerAccessor();
		String uri = constructTargetServerURI(targetRepository);
		// Declares XML in UTF-8. deserializeItem decodes incoming item text with the same charset.
		String contentType = HttpUtil.contentTypeHeader(HttpUtil.MediaType.XML.toString(), HttpUtil.CharsetEncoding.UTF8.toString());
		
		// Collects only the content ids this one item adds. A failed post discards them and leaves
		// exportedContentIds unchanged.
		HashSet<UUID> newlyExportedContentIds = new HashSet<UUID>();
		ItemContentProducer itemContentProducer = new ItemContentProducer(itemToCopy, isCurrent,
				context, projectAreasToMove, exportedContentIds, getContentProducer(), newlyExportedContentIds);

		ServerResponse response = serverAccessUtil.performPost(uri,
				itemContentProducer, contentType, additionalRequestHeaders);
		// Content ids are only remembered as exported once the target accepted the item
		if (isItemCopySuccessful(response)) {
			exportedContentIds.addAll(newlyExportedContentIds);
		}
		return response;
	}

	public String copyDataToTarget(IProjectMoveDataHandler dataHandler, String startMarker,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL)
					throws TeamRepositoryException {
		// The request carries the handler's component id in a custom header and is posted as
		// text/plain to the storeData path.
		TargetServerAccessor serverAccessUtil = new TargetServerAccessor(getOAuthConsumerService());
		String uri = constructTargetServerURLForStoringData(targetRepositoryURL);
		// Capacity 1 because exactly one header is added.
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(1);
		additionalRequestHeaders.put("X-Jazz-ProjectMove-ComponentId", dataHandler.getComponentId());
		ContentProducer dataHandlerContentProducer = new DataHandlerContentProducer(dataHandler,
				projectAreasToMove, startMarker);
		
		ServerResponse response = serverAccessUtil.performPost(uri, dataHandlerContentProducer,
				HttpUtil.MediaType.TEXT_PLAIN.toString(), additionalRequestHeaders);
		
		// The end marker is read from the producer after the post has written the body. Any status
		// other than 200 returns null instead.
		if (response.getStatusCode() == 200) {
			return ((DataHandlerContentProducer)dataHandlerContentProducer).getEndMarker();
		}
		return null;
	}
	
	private String constructTargetServerURI(String targetRepository) {
		String requestURI ="storeItem";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}
	
	private String constructTargetServerURLForStoringData(
			String targetRepository) {
		String requestURI = "storeData";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}
	
	/**
	 * Appends the parts with no slash trimming. For example, base T and "storeItem" give
	 * T/service/<SERVICE_NAME>/storeItem, and a base ending in "/" yields a double slash.
	 */
	private String doConstructTargetServerURI(String targetRepository,
			String requestURI) {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(targetRepository);
		buffer.append("/service/");
		buffer.append(IProjectMoveTargetRestService.SERVICE_NAME);
		buffer.append("/");
		buffer.append(requestURI);
		return buffer.toString();
	}

	/**
	 * Only an exact 200 counts as success. A 201 or 204 is treated as failure, so no content ids
	 * are recorded for it.
	 */
	private boolean isItemCopySuccessful(ServerResponse response) {
		if (response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}

	/**
	 * A handle is valid when it and its item id are both non-null. Any other handle field is not
	 * checked.
	 */
	private boolean isValidItemHandle(IItemHandle itemHandle) {
		if (itemHandle == null || itemHandle.getItemId() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Throws ClassCastException rather than TeamRepositoryException when the content demarshals to
	 * something that is not an IItem.
	 */
	public IItem deserializeItem(String content) throws TeamRepositoryException {
		// Items are sent out as UTF-8, so the content is encoded as UTF-8 here as well.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
		try {
			Object object = getMarshaller().demarshalInputStreamToObject(inputStream);
			return (IItem) object;
		} catch (MarshallingException e) {
			throw new TeamRepositoryException("Error demarshalling the item");
		}
	}
	
	/**
	 * Returns whatever the marshaller produces without a type check, and wraps a
	 * MarshallingException with its cause.
	 */
	public Object deserializeObject(String content) throws TeamRepositoryException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes(Charset.forName("UTF-8")));
		try {
			return getMarshaller().demarshalInputStreamToObject(inputStream);
		} catch (MarshallingException e) {
			throw new TeamRepositoryException("Error demarshalling object",e);
		}
	}
	
	/**
	 * Builds a task that pairs this server's public URL with the target URL, queues it behind
	 * other tasks on the task manager, and blocks until it completes. The call therefore returns
	 * only after the mapping task has run.
	 */
	public void addItemIdMapping(IItemHandle sourceItem, IItemHandle targetItem, String targetRepositoryURL) throws TeamRepositoryException {
		IProjectMoveMappingService projectMoveMappingService = getProjectMoveMappingService();
		ItemIdMappingInserterTask updateItemIdMappingTask = new ItemIdMappingInserterTask(
				sourceItem, targetItem, getPublicRepositoryURL(), targetRepositoryURL,
				getProjectMoveStatus(), projectMoveMappingService);
		getTaskManagerService().appendTask(updateItemIdMappingTask);
		updateItemIdMappingTask.waitForCompletion();
	}
	
	/**
	 * Uses the same queue-then-wait pattern as addItemIdMapping, so URL mappings are inserted in
	 * order with the other queued tasks.
	 */
	public void addURLMapping(String sourceLocation, String targetLocation) throws TeamRepositoryException {
		IProjectMoveMappingService mappingService = getProjectMoveMappingService();
		URLMappingInserterTask urlMappingTask = new URLMappingInserterTask(sourceLocation,
				targetLocation, getProjectMoveStatus(), mappingService);
		getTaskManagerService().appendTask(urlMappingTask);
		urlMappingTask.waitForCompletion();		
	}
	
	/**
	 * Each mapping task is given the current move status handle from the progress service when the
	 * task is created.
	 */
	private IProjectMoveStatusHandle getProjectMoveStatus() 
			throws TeamRepositoryException {
		return getProjectMoveProgressService().getProjectMoveStatusHandle();
	}
	
	/**
	 * An item whose full state cannot be found is reported as not associated, without asking the
	 * dispatcher.
	 */
	public boolean isItemAssociatedWithProjectAreas(IItemHandle itemHandle,
			List<IItemHandle> projectAreasMoved) throws TeamRepositoryException {
		IItem item = getFullState(itemHandle);

		if(item == null) {
			return false;
		}		
		return getProjectMoveHandlerDispatcher().isItemAssociatedWithProjectAreas(item, projectAreasMoved);
	}
	
	
	/**
	 * Prefers the state already held by the handle. Otherwise it fetches a simple item or the
	 * historied state of an auditable, and any other kind yields null.
	 */
	private IItem getFullState(IItemHandle itemHandle) throws TeamRepositoryException {
		IItem item = itemHandle.getFullState();
		if(item != null) {
			return item;
		}
		
		if(itemHandle.isSimple()) {
			return getImportService().fetchSimpleItem((ISimpleItemHandle) itemHandle);
		} else if(itemHandle.isAuditable()) {
			return getImportService().fetchHistoriedItemState(itemHandle);
		} 
		
		return null;
	}

	private IRepositoryImportService getImportService() {
		return getService(IRepositoryImportService.class);
	}

	/**
	 * Each copy gets its own accessor, built from the current OAuth consumer service.
	 */
	private TargetServerAccessor getTargetServerAccessor() {
		IOAuthConsumerService oAuthConsumerService = getOAuthConsumerService();
		return new TargetServerAccessor(oAuthConsumerService);
	}

	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
	
	private IPermissionService getPermissionService() {
		return getService(IPermissionService.class);
	}
	
	private IOAuthConsumerService getOAuthConsumerService() {
		return getService(IOAuthConsumerService.class);
	}

	private IContentService getContentService() {
		return getService(IContentService.class);
	}

	private IInternalContentService getInternalContentService() {
		return getService(IInternalContentService.class);
	}

	private IProjectMoveMappingService getProjectMoveMappingService() {
		return getService(IProjectMoveMappingService.class);
	}

	private IProjectMoveTaskManagerService getTaskManagerService() {
		return getService(IProjectMoveTaskManagerService.class);
	}

	private IInternalProjectMoveProgressService getProjectMoveProgressService() {
		return getService(IInternalProjectMoveProgressService.class);
	}

}
