/*
 * Serves a REST POST that saves a whole document of new and changed items in one repository
 * transaction and answers with a status tree as JSON or XML. perform_POST reads the request body,
 * and postDocument parses it into a TransactionDocument and runs doRun inside a retrying
 * transaction. doRun calls save once per pending item, pass after pass, until every item is saved,
 * or until a pass saves nothing and it throws. save first resolves references to other new items,
 * then fills a parameter wrapper by reflection and hands it to the save participant registered for
 * the item's type. It then records the new item and state ids in a map shared across the
 * transaction, so that later items can point at them. It also creates or deletes links and emits
 * audit events.
 */
package com.ibm.rqm.common.service.internal;

import com.ibm.rqm.common.rest.doc.transaction.DocPackage;
import com.ibm.rqm.common.rest.doc.transaction.Reference;
import com.ibm.rqm.common.rest.doc.transaction.TransactionDocument;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.rest.status.platform.dto.PlatformFactory;
import com.ibm.rqm.common.rest.status.platform.dto.StatusDTO;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IDocumentRawService;
import com.ibm.rqm.common.service.ISaveParticipant;
import com.ibm.rqm.common.service.save.DocumentSaveParticipantRegistryReader;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionJsonParser;
import com.ibm.rqm.common.service.save.TransactionParameterWrapper;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.repository.service.vvc.model.IComponent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * A generic save entry point that extends the TeamRawService framework to
 * leverage the web service / REST style command handling available via the
 * TeamRawService inheritance.
 * 
 * @see TeamRawService
 */
public class DocumentRawService extends TeamRawService implements
		IDocumentRawService {

	/**
	 * Plugin id given to every error status built in this class.
	 */
	private static final String BUNDLE_ID = "com.ibm.rqm.planning.common"; //$NON-NLS-1$

	/**
	 * Media types compared against the Accept headers and set as the response content type.
	 */
	private static final String CONTENT_XML = "text/xml"; //$NON-NLS-1$

	private static final String CONTENT_JSON = "text/json"; //$NON-NLS-1$

	/**
	 * Expects a JSON body with processAreaUUID and documentJsonString, and answers with a
	 * marshalled StatusDTO, which may hold an error, in the format the Accept header asks for.
	 */
	@Override
	public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject bodyJson = JSONObject.parse(request.getReader());

		final String processAreaUUID = (String) bodyJson.get("processAreaUUID"); //$NON-NLS-1$

		JSONObject documentJson = (JSONObject) bodyJson.get("documentJsonString"); //$NON-NLS-1$

		// Stays null when the parameters are missing, and the null status is still marshalled into
		// the response below.
		StatusDTO status = null;
		if (processAreaUUID != null && documentJson != null) {
			try {
				status = this.postDocument(processAreaUUID, documentJson);
			} catch (TeamRepositoryException e) {
				getLog().error("Unable to complete the postDocument transaction", e); //$NON-NLS-1$
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				status = getStatusDTO(new Status(IStatus.ERROR, BUNDLE_ID, e.getMessage(), e));
			}
		} else {
			// Missing parameters are answered with HTTP 501 instead of 400, which is what a failed
			// save gets.
			response.setStatus(501);
			getLog().error("Invalid parameters - missing processAreaUUID or documentJsonString"); //$NON-NLS-1$
		}

		int marshalAs = 0;
		Enumeration<String> headers = request.getHeaders("accept"); //$NON-NLS-1$
		while (headers.hasMoreElements()) {
			if (headers.nextElement().equals(CONTENT_JSON)) {
				marshalAs = 1;
			}
		}
		if (marshalAs == 1) {
			response.setContentType(CONTENT_JSON);
		} else {
			response.setContentType(CONTENT_XML);
		}

		// Encodes the response with the charset taken from the request.
		WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) WebServicesMarshaller.class.cast(MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL));
		java.nio.charset.Charset charset = ServerHttpUtil.getCharset(request).toCharset();
		try {
			webServicesMarshaller.marshalServiceResponse("DocumentRawService.POST", "POST", StatusDTO.class, status,
					marshalAs, response.getOutputStream(), charset, ComponentConfigurationContext.requestingConfiguration(), true);
		} catch (MarshallingException localMarshallingException) {
		}



	}
	
	/**
	 * Parsing errors propagate as TeamRepositoryException. Any Exception raised during the
	 * transaction is caught and turned into an error StatusDTO, so callers see save failures only
	 * in the returned status.
	 */
	public StatusDTO postDocument(final String processAreaUUID, JSONObject documentJson) throws TeamRepositoryException {
		final TransactionDocument transactionDoc;
		StatusDTO statusDto = null;

		try {
			// The process area UUID is handed to the parser for the items it builds from the
			// document.
			TransactionJsonParser parser = new TransactionJsonParser(UUID.valueOf(processAreaUUID));
			transactionDoc = parser.parse(documentJson);
		} catch (IOException ioe) {
			throw new TeamRepositoryException(ioe);
		}

		try {
			IBucketLockService bucketLockService = (IBucketLockService) getService(IBucketLockService.class);
			// The bucket lock service may run the runnable more than once, so doRun rebuilds all
			// of its working state on every call.
			Object[] results = (Object[]) bucketLockService.runInTransactionWrapperRetry((ITransactionService) getService(ITransactionService.class), new ITransactionRunnable<Object[]>() {
				public Object[] run() throws TeamRepositoryException {
					long startTime = System.currentTimeMillis();
					
					Object[] result = doRun(transactionDoc);
					
					long currentTime = System.currentTimeMillis();
					long timeInSecs = (currentTime - startTime) / 1000;
					getLog().debug("Transaction Length: " + timeInSecs);
					return result;
				}
			});

			// doRun always returns a one-element array that holds the root MultiStatus.
			IStatus rootStatus = (IStatus) results[0];
			statusDto = getStatusDTO(rootStatus);

		} catch (TeamRepositoryException e) {
			StatusDTO transactionStatusDTO;
			getLog().debug("Global Save Error", e);
			// A failure caused by StaleDataException is reported with code
			// STALE_DATA_STATUS_CODE_ID, so clients can tell it apart from other errors, which
			// keep the default code.
			if (e.getCause() instanceof StaleDataException) {
				transactionStatusDTO = getStatusDTO(new Status(
						IStatus.ERROR, 
						BUNDLE_ID, 
						STALE_DATA_STATUS_CODE_ID, 
						e.getMessage(), 
						e));
			} else {
				transactionStatusDTO = getStatusDTO(new Status(
						IStatus.ERROR, 
						BUNDLE_ID, 
						e.getMessage(), 
						e));
			}
			statusDto = transactionStatusDTO;
		} catch (Exception e) {
			// Unexpected failures are logged at error level, while repository failures above are
			// logged at debug level only. The exception message, when there is one, is appended to
			// the localized internal-error text.
			getLog().error("Global Save Error", e);
			StatusDTO transactionStatusDTO;
			String errorMessage = Messages.getClientString("DocumentRawService_Internal_Error");
			if(e.getMessage() != null){
				errorMessage += " " + e.getMessage();
			}
			transactionStatusDTO = getStatusDTO(new Status(
					IStatus.ERROR, 
					BUNDLE_ID, 
					errorMessage, 
					e));
			statusDto = transactionStatusDTO;
		}
		return statusDto;
	}

	/**
	 * Repeats passes over the pending created and modified items. An item leaves its list once
	 * saved, and a created item stays while save reports it blocked. Each pass must shrink the
	 * total, or noCycles throws and the whole transaction fails.
	 */
	private Object[] doRun(TransactionDocument transactionDoc) throws TeamRepositoryException {
		int lastCompletedTransactionCount = 0;
		List<IStatus> statusList = new ArrayList<IStatus>();
		final HashMap<Long, Id> transactionMap = new HashMap<Long, Id>();
		// Copy-on-write lists let the loops below remove the current item while iterating, because
		// each for-each walks a snapshot taken when the loop starts.
		final List<TransactionItem> createdList = new CopyOnWriteArrayList<TransactionItem>(transactionDoc.getItemsCreated());
		final List<TransactionItem> modifiedList = new CopyOnWriteArrayList<TransactionItem>(transactionDoc.getItemsModified());
		final List<IStatus> fstatusList = statusList;
		
		IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		do{
			//keeping track of the number of items still waiting to be saved
			lastCompletedTransactionCount = createdList.size() + modifiedList.size();
			
			// Exits once everything is saved. It also covers an empty document, which yields a
			// MultiStatus with no children.
			if (createdList.isEmpty() && modifiedList.isEmpty()) {
				break;
			}
			
			// Each created item is saved with its own component active, so the participant runs in
			// that component's configuration.
			for(final TransactionItem item : createdList){
				UUID componentUUID = item.getComponentUUID();
				ITransactionStatus status = (ITransactionStatus) qmConfigExeSvc.runWithActiveSubcomponentUUID(new Callable<ITransactionStatus>() {
					public ITransactionStatus call() throws Exception {
						return save(item, fstatusList, transactionMap);
					}
				}, componentUUID);
				// A blocked item stays in the list for the next pass, when the items it depends on
				// may be saved.
				if(!status.isBlocked()){
					createdList.remove(item);
				}
			}
			
			for(final TransactionItem oitem : modifiedList){ 
				IComponent component = null; 
				// A handle is built only to look up the component of an existing item. Handles
				// that are not configuration-aware leave component null.
				IItemHandle h = oitem.getItemType().createItemHandle(oitem.getItemId(), null); 
				if (h instanceof IConfigurationAwareItemHandle){ 
					component = qmConfigExeSvc.getComponent(h); 
				} 

				final TransactionItem item = oitem; 
				qmConfigExeSvc.runWithActiveSubcomponent(new Callable<Void>() { 
					public Void call() throws Exception { 
						try {
							save(item, fstatusList, transactionMap); 
							modifiedList.remove(item); 
						} catch (StaleDataException sde) { 
							// A modified item that hits stale data is not removed. If no other
							// item is saved in that pass, noCycles then fails the document.
							processStaleDataException(item, sde); 
						} 
						return null; 
					} 
				}, component);
			}
			
			//if nothing is changing anymore, we are not going to make any progress
		}while(noCycles(lastCompletedTransactionCount, createdList.size() + modifiedList.size()));
		
		// Every status collected by save, including those of referenced items saved recursively,
		// becomes a child of one root status.
		final IStatus[] itemStatusArray = statusList.toArray(new IStatus[statusList.size()]);
		return new Object[] { new MultiStatus("com.ibm.rqm.test.service", -1, itemStatusArray, "", null) };
	}

	/**
	 * Hands the stale item's type and the exception to StaleDataUtil, together with the repository
	 * item service.
	 */
	private void processStaleDataException(TransactionItem item, StaleDataException sde) throws TeamRepositoryException {
		StaleDataUtil.process(item.getItemType(), sde, (IRepositoryItemService) getService(IRepositoryItemService.class));
	}

	/*
	 * Prevents an infinite loop when a transaction document contains a dependency cycle,
	 * in which no item can be saved because each one is waiting for another to be saved first.
	 */
	private boolean noCycles(int currentCompletedTransactionCount, int previousCompletedTransactionCount) throws TeamRepositoryException {
		boolean noCycles;

		// The first argument is the count before the pass and the second the count after it.
		// Example: 5 before and 3 after gives true, and the loop continues. 3 before and 3 after
		// throws. A pass that empties both lists gives n > 0, so the loop re-enters and breaks at
		// the top.
		noCycles = currentCompletedTransactionCount > previousCompletedTransactionCount;
		if(!noCycles){
			throw new TeamRepositoryException(Messages.getClientString("Planning_DocumentRawService_3")); //$NON-NLS-1$
		}else{
			return true;
		}
	}
	
	/**
	 * Returns BLOCKED_STATUS when a referenced new item cannot be saved yet, and null when no
	 * participant is registered for the item's type. Otherwise it returns the participant's
	 * status, which it also appends to statusList and records in transactionMap under the item's
	 * transaction id.
	 */
	private ITransactionStatus save(TransactionItem item,
			List<IStatus> statusList, HashMap<Long, Id> transactionMap)
			throws TeamRepositoryException {
		
		Reference ref;
		TransactionItem refTrans;
		ITransactionStatus status;
		boolean blocked = false;

		/**
		 * this code block takes care of creating referenced items
		 */
		List<Reference> newRefsWithCreate = new CopyOnWriteArrayList<Reference>(
				item.getItemDetail().getNewReferencesWithCreate());
		// Iterates over a copy because resolved references are removed from the item's own list
		// inside the loop.
		for (Iterator<Reference> it = newRefsWithCreate.iterator(); it
				.hasNext();) {
			ref = it.next();
			refTrans = ref.getNewTransactionItem();
			// A referenced item already saved in this transaction is not saved again. Its item id
			// comes from transactionMap, keyed by transaction id.
			if (transactionMap.containsKey(refTrans.getTransactionId())) {
				ref.setItemId(transactionMap.get(refTrans.getTransactionId()).itemId);
			} else if (refTrans.isSetItemDetail()) {// ok to save
				// A referenced new item that carries its own details is saved first, recursively,
				// and its new item id is written into the reference.
				status = save(refTrans, statusList, transactionMap);
				ref.setItemId(status.getItemId());
			} else {//blocked, save parent first
				// Once set, blocked stays true for the rest of the loop. Later references are
				// still resolved or saved but are not moved to the normal lists, and those moves
				// happen on a later pass.
				blocked = true;
			}

			// Only resolved references leave the create list. Blocked ones stay, so the next pass
			// retries just those.
			if (!blocked && ref.isSetItemId()) {
				// ok to remove from list
				item.getItemDetail().getNewReferencesWithCreate().remove(ref);

				if (ref.getItemId() != null) {
					if (ref.getReferenceName() != null) {
						//add reference to normal list
						item.getItemDetail().getNewReferences().add(ref);
					}
					
					if (ref.getLinkType() != null) {
						//type is set - because this is the outgoing side of the link
						item.getItemDetail().getLinksAdded().add(ref);
					}
				}
			}
		}

		// Returns before calling the participant, so a blocked item is never saved with a partly
		// resolved set of references.
		if (blocked) {
			return TransactionStatus.BLOCKED_STATUS;
		}

		ISaveParticipant<IParameterWrapper> handler = getSaveHandler(item);
		// The caller reads isBlocked on the returned status, so this null return is reached only
		// for item types with no registered participant.
		if (handler == null) {
			return null;
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The wrapper is filled from the item's attributes and references, which now include the
		// ids resolved above.
		IParameterWrapper wrapper = transactionItemToParameterWrapper(item,
				transactionMap, rSvc);
		status = handler.save(item, wrapper);
		CommonUtils.trim(item, status.getResultDTO());
		statusList.add(status);

		status.setTransactionId(item.getTransactionId());
		// Transaction id -1 is never recorded, so other items cannot refer to such an item through
		// transactionMap.
		if (status.getTransactionId() != -1) {
			transactionMap.put(status.getTransactionId(), new Id(status.getItemId(), status.getStateId()));
		}

		// Links need the saved item's id as their source, so they are processed only after a
		// successful save.
		if (status.isOK()) {
			item.setItemId(status.getItemId());
			processLinks(item);
		}
		return status;
	}

	/**
	 * Builds the participant's input by reflection. Each attribute or reference name is matched to
	 * a public field of the wrapper class registered for the item type, and names with no matching
	 * field are skipped.
	 */
	private IParameterWrapper transactionItemToParameterWrapper(TransactionItem item,
			HashMap<Long, Id> transactionMap, IRepositoryItemService rSvc) throws TeamRepositoryException {

		String refName;
		String itemId;
		Set<String> keys;
		Iterator<String> iterator;
		Reference reference;

		// For a TransactionParameterWrapper it also copies identity and context: new-item flag,
		// item and state ids when set, process area, the project area of that process area, and
		// the component.
		IParameterWrapper wrapper = createParameterWrapper(item);

		if (wrapper instanceof TransactionParameterWrapper) {
			((TransactionParameterWrapper) wrapper).isNewItem = item.isNewItem();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_ItemId())) {
				((TransactionParameterWrapper) wrapper).itemId = item.getItemId().getUuidValue();
			}
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_StateId())) {
				((TransactionParameterWrapper) wrapper).stateId = item.getStateId().getUuidValue();
			}
			((TransactionParameterWrapper) wrapper).processArea = item.getProcessAreaItemId().getUuidValue();
			// The project area is read from the repository through the process area handle, which
			// needs a repository read for every saved item.
			IProcessAreaHandle processArea = ProjectAreas.makeHandle(item.getProcessAreaItemId());
			IProjectAreaHandle projectArea = (IProjectAreaHandle) ProcessAreaRepository
					.make(rSvc).readProjectAreaProperty(processArea);
			((TransactionParameterWrapper) wrapper).projectArea = projectArea
					.getItemId().getUuidValue();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE
					.getTransactionItem_ComponentUUID())) {
				((TransactionParameterWrapper) wrapper).componentUUID = item
						.getComponentUUID();
			}
		}

		// Sets isWebUI only if the wrapper class declares a public field with that name;
		// setAttribute otherwise returns false and nothing changes.
		setAttribute("isWebUI", true, wrapper); //$NON-NLS-1$

		//set attributes that aren't references
		JSONObject attributes = item.getItemDetail().getAttributes();
		keys = attributes.keySet();
		iterator = keys.iterator();
		// Walks the key set with one iterator, bounded by its size, so every attribute is visited
		// once.
		for (int k = 0; k < keys.size(); k++) {
			String key = iterator.next();
			Object value = attributes.get(key);
			setAttribute(key, value, wrapper);
		}


		//sort references for "indexed elements"
		HashMap<String, List<String>> sortedNewRefs =
				getSortedReferenceMap(item.getItemDetail().getNewReferences());

		//set new references
		keys = sortedNewRefs.keySet();
		iterator = keys.iterator();
		for(int k = 0; k < keys.size(); k++) {
			refName = iterator.next();
			//get reference object using this name
			reference = getReferenceByName(item.getItemDetail().getNewReferences(), refName);
			// The reference object supplies the optional state reference name for the single-value
			// case below.
			List<String> itemIds = sortedNewRefs.get(refName);
			//try to set using an array of UUID strings
			boolean wasSet = setAttribute(refName, itemIds.toArray(new String[itemIds.size()]), wrapper);
			//if the parameter is a single value, and one is set - try to set it
			if(wasSet == false && itemIds.size() == 1) {
				//try to set using a single UUID string
				itemId = itemIds.get(0);
				// Runs when the array form failed and there is exactly one id. Example: a UUID
				// field rejects a String[] but accepts its single element.
				wasSet = setAttribute(refName, itemId, wrapper);
				// The referenced item's state id is written to the state field only when that item
				// was saved earlier in this transaction, since it is looked up in transactionMap.
				if(reference.getStateReferenceName() != null) {
					//if there is a reference state name specified then attempt to set that attribute
					Id id = findTransactionItem(transactionMap, itemId);
					if(id != null && id.stateId != null) {
						setAttribute(reference.getStateReferenceName(), id.stateId.getUuidValue(), wrapper);
					}
				}
				if(wasSet == false) {
					getLog().warn(Messages.getClientString("Planning_DocumentRawService_7", new Object[] { refName, itemId })); //$NON-NLS-1$
				}
			}
		}

		HashMap<String, List<String>> removedNewRefs =
				getSortedReferenceMap(item.getItemDetail().getRemovedReferences());
		//remove references
		keys = removedNewRefs.keySet();
		iterator = keys.iterator();
		// Removed references are written to the fields named by their reference names. When a name
		// also appears among the new references, this later assignment replaces the earlier value.
		for(int k = 0; k < keys.size(); k++) {
			refName = iterator.next();
			List<String> itemIds = removedNewRefs.get(refName);
			//set using the array
			setAttribute(refName, itemIds.toArray(new String[itemIds.size()]), wrapper);
		}

		return wrapper;
	}

	/**
	 * Linear scan matching by item UUID string, because transactionMap is keyed by transaction id.
	 * Returns null when the item was not saved in this transaction.
	 */
	private Id findTransactionItem(HashMap<Long, Id> transactionMap, String itemId) {
		Id id;
		for(Long txnId : transactionMap.keySet()) {
			id = transactionMap.get(txnId);
			if(id.itemId.getUuidValue().equals(itemId)) {
				return id;
			}
		}
		return null;
	}

	/**
	 * Returns the first reference with the given name, or null.
	 */
	private Reference getReferenceByName(List<Reference> references, String name) {
		Iterator<Reference> it = references.iterator();
		Reference ref = null;
		while(it.hasNext()) {
			ref = it.next();
			if(name.equals(ref.getReferenceName())) {
				return ref;
			}
		}
		return null;
	}


	/**
	 * Save links for the given transaction item.
	 * @param item
	 * @throws TeamRepositoryException
	 */
	private void processLinks (TransactionItem item)
			throws TeamRepositoryException
	{
		//links added
		List<Reference> linksAdded = item.getItemDetail().getLinksAdded();
		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)
				linkService.getServiceLibrary(ILinkServiceLibrary.class);

		// Each added link is created between the saved item and the reference's item, saved as an
		// auditable link within the current transaction, and then audited.
		for (Reference link : linksAdded) {
			ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(link.getLinkType());
			LinkEndPointReferences endPoints = getLinkEndPointReferences(item, link, linkType);

			// The link type id from the reference is used both to look up the registry entry and
			// to create the link.
			ILink auditableLink = ILinkFactory.INSTANCE.createLink(link.getLinkType(), endPoints.source, endPoints.target);

			//link and audit link the items
			linkService.saveAuditableLinkInTxn(auditableLink);

			emitAuditEvent(linkType, endPoints, "DocumentRawService_LinksAdded_");
		}

		List<Reference> linksRemoved = item.getItemDetail().getLinksRemoved();

		for (Reference link : linksRemoved) {
			ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(link.getLinkType());
			LinkEndPointReferences endPoints = getLinkEndPointReferences(item, link, linkType);
			//delete the current links
			ILink[] result = (ILink[]) linkService.findAuditableLinksByNamesBySource(new String[]{link.getLinkType()}, endPoints.source);
			// Deletes only those existing links of this type from the source whose target resolves
			// to the same item id as the reference. Each deletion emits its own audit event.
			for (int j = 0; j < result.length; j++) {
				IItemHandle existItem = (IItemHandle) endPoints.target.resolve();
				IItemHandle targetItem = (IItemHandle) result[j].getTargetRef().resolve();
				if (targetItem.getItemId().equals(existItem.getItemId())){
					//delete this one
					linkServiceLibrary.deleteLink(result[j]);
					emitAuditEvent(linkType, endPoints, "DocumentRawService_LinksRemoved_");
				}
			}
		}
	}

	/**
	 * Emits an audit event only when Messages defines a key made of the prefix and the link type
	 * id. Example: prefix DocumentRawService_LinksAdded_ with type T gives
	 * DocumentRawService_LinksAdded_T.
	 */
	private void emitAuditEvent(ILinkType linkType, LinkEndPointReferences endPoints, String messagePrefix) throws TeamRepositoryException {
		String messageId = messagePrefix + linkType.getLinkTypeId();
		if (Messages.containsKey(messageId)) {
			// The target item is fetched in full so its id or name property can label the message.
			IItem linkedItem = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)endPoints.target.getReferencedItem(), IRepositoryItemService.COMPLETE);

			Object identifier = null;
			// Tries the "id" property first and then "name". Item types lacking a property throw
			// IllegalArgumentException, which moves on to the next choice.
			try {
				identifier = ((Item)linkedItem).getPropertyValue("id"); //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				try {
					identifier = ((Item)linkedItem).getPropertyValue("name"); //$NON-NLS-1$
				} catch (IllegalArgumentException e1) {
					// do nothing
				}
			}

			// Falls back to the UUID string when neither property exists or both are null.
			if (identifier == null) {
				identifier = linkedItem.getItemId().getUuidValue();
			}

			String message = Messages.getClientString(messageId, new Object[] { identifier.toString() });

			IAuditEventService audit = (IAuditEventService) getService(IAuditEventService.class);
			// The event is recorded against the link's source item and created after the outermost
			// transaction.
			audit.createEventPostOutermostTransaction((IItemHandle)endPoints.source.getReferencedItem(), message);
		}
	}

	/**
	 * Holds the source and target references of one link, for creating, finding or auditing it.
	 */
	private class LinkEndPointReferences {
		IItemReference source;
		IItemReference target;

		public LinkEndPointReferences(IItemReference source,IItemReference target) {
			this.source = source;
			this.target = target;
		}
	}

	/**
	 * Both handles carry no state id. The source uses the saved item's id and the target uses the
	 * reference's id, each typed by the item type its end point declares.
	 */
	private LinkEndPointReferences getLinkEndPointReferences(TransactionItem item, Reference link, ILinkType linkType)
			throws TeamRepositoryException
	{
		ItemType srcItemType =
				(ItemType) linkType.getSourceEndPointDescriptor().getReferencedItemType();
		IItemHandle srcHandle =	ItemUtil.createItemHandle(srcItemType, item.getItemId(), null);

		ItemType targetItemType =
				(ItemType) linkType.getTargetEndPointDescriptor().getReferencedItemType();
		IItemHandle targetHandle = ItemUtil.createItemHandle(targetItemType, link.getItemId(), null);

		// create the end point references
		IItemReference source = createReference(item, srcHandle, linkType);
		// Both end points go through the saving item's own participant, including the target,
		// which may be an item of another type.
		IItemReference target = createReference(item, targetHandle, linkType);
		return new LinkEndPointReferences(source, target);
	}

	/**
	 * Wraps the handle in an item reference and reports it to the participant through linkAdded
	 * before returning it.
	 */
	private IItemReference createReference(TransactionItem item, IItemHandle handle,ILinkType linkType) throws TeamRepositoryException {
		IItemReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(handle);

		ISaveParticipant<?> handler = getSaveHandler(item);
		// processLinks runs only after save has found a participant for this item's type, and this
		// is the same registry lookup.
		handler.linkAdded(reference);
		return reference;
	}


	/**
	 * Item id and state id of an item saved in this transaction, stored in transactionMap under
	 * its transaction id.
	 */
	private class Id {

		UUID itemId;
		UUID stateId;

		public Id(UUID item, UUID state) {
			this.itemId = item;
			this.stateId = state;
		}
	}

	/**
	 * Groups item UUID strings by reference name and keeps list order within each group. Example:
	 * (parent,A), (children,B), (children,C) gives {parent:[A], children:[B,C]}. The key order of
	 * the HashMap is unspecified.
	 */
	private HashMap<String, List<String>> getSortedReferenceMap(List<Reference> references){

		HashMap<String, List<String>> sortedRefs = new HashMap<String, List<String>>();
		for(Reference ref : references) {
			List<String> ids;
			if(sortedRefs.containsKey(ref.getReferenceName())) {
				ids = sortedRefs.get(ref.getReferenceName());
			} else {
				ids = new ArrayList<String>();
			}
			ids.add(ref.getItemId().getUuidValue());
			sortedRefs.put(ref.getReferenceName(), ids);
		}

		return sortedRefs;
	}

	/**
	 * Returns null when no participant is registered for the item's type. The cast is unchecked.
	 */
	private ISaveParticipant<IParameterWrapper> getSaveHandler(TransactionItem item) {
		//get save participant
		ISaveParticipant<IParameterWrapper> handler =
				(ISaveParticipant<IParameterWrapper>) DocumentSaveParticipantRegistryReader.getInstance().getSaveParticipant(item.getItemType());
		return handler;
	}

	/**
	 * Instantiates the wrapper class registered for the item type through its no-argument
	 * constructor.
	 */
	private IParameterWrapper createParameterWrapper(TransactionItem item) {
		Class<? extends IParameterWrapper> c = DocumentSaveParticipantRegistryReader.getInstance().getParameterWrapperClass(item.getItemType());

		IParameterWrapper wrapper = null;
		try {
			// On any instantiation failure the stack trace is printed and null is returned.
			wrapper = c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return wrapper;
	}

	/**
	 * Loads the save participant registry, which must happen before any save looks up a
	 * participant or wrapper class.
	 */
	protected void activate() {
		//populate the save participant registry on activation
		DocumentSaveParticipantRegistryReader.getInstance().start();
	}

	/**
	 * Lists each throwable in the cause chain, outermost first: its message, then one frame per
	 * line, with "Caused By" before every nested cause.
	 */
	private String stackTraceToString(Throwable e){
		StringBuilder sb = new StringBuilder();
		for(Throwable t = e; t != null; t = t.getCause()){
			if (t != e)
				sb.append("Caused By\n");
			sb.append(t.getMessage());
			sb.append("\n");
			for(StackTraceElement element: t.getStackTrace()){
				sb.append(element.toString());
				sb.append("\n");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Copies an IStatus tree into a StatusDTO tree of the same shape, calling itself for each
	 * child.
	 */
	private StatusDTO getStatusDTO(IStatus status) {
		StatusDTO statusDTO = PlatformFactory.eINSTANCE.createStatusDTO();
		// Item id, result DTO and transaction id exist only on transaction statuses, so plain
		// statuses, such as the root MultiStatus, leave them unset.
		if(status instanceof ITransactionStatus) {
			statusDTO.setItemId(((ITransactionStatus)status).getItemId());
			statusDTO.setResultDTO(((ITransactionStatus)status).getResultDTO());
			statusDTO.setTransactionId(((ITransactionStatus)status).getTransactionId());
		}
		statusDTO.setCode(status.getCode());
		
		Log log = LogFactory.getLog("com.ibm.rqm.common.service.internal.DocumentRawService"); //$NON-NLS-1$
	
		statusDTO.setMessage(status.getMessage());
		// The detailed message and the warning log are both produced only when warn logging is
		// enabled, so the response carries a stack trace depending on the log configuration.
		if(log.isWarnEnabled()){
			Throwable t= status.getException();
			if(t!=null){
				String stacktrace = stackTraceToString(t);
				//log the exception, so we can see the stack trace related to the entire tree, and what caused what
				statusDTO.setDetailedMessage(stacktrace);
				log.warn(stacktrace);
			}
		}
		statusDTO.setMultiStatus(status.isMultiStatus());
		statusDTO.setOk(status.isOK());
		statusDTO.setPlugin(status.getPlugin());
		statusDTO.setSeverity(status.getSeverity());
		IStatus[] children = status.getChildren();
		IStatus[] childArray = children;
		int length = childArray.length;
		// The children of the root are the per-item statuses collected by doRun.
		for(int i = 0; i < length; i++) {
			IStatus child = childArray[i];
			StatusDTO childStatusDTO = getStatusDTO(child);
			statusDTO.getChildren().add(childStatusDTO);
		}
	
		return statusDTO;
	}

	/**
	 * Assigns a value to the wrapper's public field of that name, converting it by the field's
	 * type. It returns false when no public field has that name, the value cannot be converted or
	 * does not match, or any exception occurs.
	 */
	private static boolean setAttribute(String attributeName, Object value, IParameterWrapper wrapper) {
		boolean isSet = true;
		try {
			// getField finds only public fields, inherited ones included.
			Field field = wrapper.getClass().getField(attributeName);
			// Null is assigned as is, which fails for primitive fields and then returns false
			// through the catch.
			if(value == null) {
				field.set(wrapper, value);
			} else if (field.getType().getName().equals("int")) { //$NON-NLS-1$
				field.setInt(wrapper, 
						(value instanceof Integer
								? (Integer) value 
										: Integer.valueOf(value.toString())));
			}else if(field.getType().equals(Integer.class)){
				field.set(wrapper, (value instanceof Integer
						? (Integer) value 
								: Integer.valueOf(value.toString())));
			} else if (field.getType().getName().equals("boolean")) { //$NON-NLS-1$
				// Boolean.valueOf yields true only for "true" in any case, so any other text sets
				// false and still counts as set.
				field.setBoolean(wrapper,(value instanceof Boolean
						? (Boolean) value 
								: Boolean.valueOf(value.toString())));
			} else if(field.getType().equals(Boolean.class)){
				field.set(wrapper, (value instanceof Boolean
						? (Boolean) value 
								: Boolean.valueOf(value.toString())));
			} else if (field.getType().getName().equals("long")) { //$NON-NLS-1$
				field.setLong(wrapper, 
						(value instanceof Long
								? (Long) value 
										: Long.valueOf(value.toString())));
			} else if (field.getType().getName().equals("double")) { //$NON-NLS-1$
				field.setDouble(wrapper, 
						(value instanceof Double
								? (Double) value 
										: Double.valueOf(value.toString())));
			} else if(field.getType().equals(Long.class)){
				field.set(wrapper, (value instanceof Long
						? (Long) value 
								: Long.valueOf(value.toString())));
			} else if(field.getType().getName().equals(UUID.class.getName())){
				// A single UUID field rejects arrays and strings that RestUtils does not treat as
				// set. That false return is what makes the caller retry with the single element.
				if (value instanceof Object[] || !RestUtils.isParameterSet(value.toString()))
				{
					isSet = false;
				}
				else {
					field.set(wrapper, UUID.valueOf(value.toString()));
				}
			} else if(field.getType().getName().equals(UUID[].class.getName())) {
				// A UUID array accepts either a Java array or a JSONArray, and each element is
				// parsed from its string form.
				Object[] array = value instanceof Object[] ? (Object[]) value : ((JSONArray) value).toArray();
				UUID[] uuids = new UUID[array.length];
				int index = 0;
				for(Object object: array) {
					uuids[index++] = UUID.valueOf(object.toString());
				}
				field.set(wrapper, uuids);
			} else if(field.getType().equals(value.getClass())){
				field.set(wrapper, value);
			} else {
				isSet = false;
			}
		}
		catch(Exception e)
		{
			// A reflection, parsing or cast failure is reported only through the false return.
			isSet = false;
		}
		return isSet;
	}

	/**
	 * Status code given to errors caused by stale data.
	 */
	private static final int STALE_DATA_STATUS_CODE_ID = 49;
}
