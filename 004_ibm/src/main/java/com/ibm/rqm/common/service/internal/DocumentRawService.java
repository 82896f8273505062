/*
 * Accepts a JSON document over HTTP POST that describes items to create and modify, saves them in
 * one repository transaction, and answers with a status tree marshalled as JSON or XML.
 * perform_POST checks the body and passes the process area UUID and the document to postDocument.
 * postDocument parses a TransactionDocument and runs doRun inside the bucket lock service's
 * retrying transaction wrapper. doRun makes repeated passes over the pending items and calls save
 * for each one; save first resolves or saves the items it references, then fills a parameter
 * wrapper by reflection for the item type's save participant, and then writes links. A map from
 * transaction id to saved item and state ids is shared across these calls so later items can point
 * at earlier ones.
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
import com.ibm.team.repository.common.json.DeserializationException;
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
 * Save handlers and parameter wrapper classes are looked up by item type in the participant
 * registry, which activate starts, so saves depend on activation having run first.
 */
public class DocumentRawService extends TeamRawService implements
		IDocumentRawService {

	/** POST request Document Json String parameter, must be sent in the format text/Json */
	private static final String	DOC_JSON_STRING_PARAM = "documentJsonString";
	/** POST request Process Area UUID String parameter, must be sent in the format text/Json */
	private static final String	PROCESS_AREA_JSON_PARAM = "processAreaUUID";

    /**
     * Plugin id placed on every error Status this service builds.
     */
    private static final String BUNDLE_ID = "com.ibm.rqm.planning.common";
    /**
     * Accept header values are compared to this string exactly; "application/json" or "text/json;
     * charset=utf-8" does not match and yields XML.
     */
    private static final String CONTENT_JSON = "text/json";
    private static final String CONTENT_XML = "text/xml";
    /**
     * Status code reported when a transaction fails because of a StaleDataException, in place of
     * the usual 400.
     */
    private static final int STALE_DATA_STATUS_CODE_ID = 49;

	public DocumentRawService() {
		super();
	}

	@Override
	public void perform_POST(String uri, HttpServletRequest req,
			HttpServletResponse response) throws IOException {
		
		// resultStatusDTO is filled on every path that produces a body: parse error, missing
		// parameter, postDocument result, or postDocument exception.
		JSONObject bodyJsonObj = null;
		StatusDTO resultStatusDTO = null;
		boolean isJson = false;
		try {
			// A DeserializationException leaves bodyJsonObj null, so the parameter checks below
			// are skipped and only the 400 status is returned.
			bodyJsonObj = JSONObject.parse(req.getReader());
		} catch (DeserializationException e) {
			String msg = (e.getLocalizedMessage() != null) ? e
					.getLocalizedMessage() : Messages
					.getClientString("DocumentRawService_Internal_Error"); //$NON-NLS-1$
			resultStatusDTO = getStatusDTO(new Status(IStatus.ERROR,
					BUNDLE_ID, HttpServletResponse.SC_BAD_REQUEST, msg, e));
			getLog().error("Unable to complete the postDocument transaction", e); //$NON-NLS-1$
		}

		if (bodyJsonObj != null){
			// The document is read as a nested JSON object, not as a string that needs a second
			// parse; a value of another JSON type fails the cast.
			String processAreaJsonValue = (String) bodyJsonObj.get(PROCESS_AREA_JSON_PARAM);
			JSONObject docJsonString = (JSONObject) bodyJsonObj.get(DOC_JSON_STRING_PARAM);
			if (processAreaJsonValue == null || docJsonString == null) {
				// Only one missing parameter is reported; when both are absent, the process area
				// parameter is named because it is tested first.
				String msg = processAreaJsonValue == null ?	com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_MissingParameter", new Object[]{PROCESS_AREA_JSON_PARAM}) : 
															com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_MissingParameter", new Object[]{DOC_JSON_STRING_PARAM});
				resultStatusDTO = getStatusDTO(new Status(IStatus.ERROR,
						BUNDLE_ID, HttpServletResponse.SC_BAD_REQUEST, msg, null));
				getLog().error(msg);	
			} else {
				try {
					resultStatusDTO = postDocument(processAreaJsonValue, docJsonString);
				} catch (TeamRepositoryException e) {
					String msg = (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : Messages.getClientString("DocumentRawService_Internal_Error"); //$NON-NLS-1$
					resultStatusDTO = getStatusDTO(new Status(IStatus.ERROR,
							BUNDLE_ID, HttpServletResponse.SC_BAD_REQUEST, msg, e));
					getLog().error("Unable to complete the postDocument transaction", e); //$NON-NLS-1$
				}
			}
		}
		
		String ct;
		// getHeaders returns one element per Accept header line, so a single line listing several
		// types is compared as a whole and will not equal text/json.
		Enumeration<String> acceptables = req.getHeaders("accept");//$NON-NLS-1$ TEXT/XML and TEXT/JSON
		while (acceptables.hasMoreElements()) {
			ct = acceptables.nextElement();
			if (ct.equals(CONTENT_JSON)) {
				isJson = true;
			}
		}
		if (isJson) {
			response.setContentType(CONTENT_JSON);
		} else {
			response.setContentType(CONTENT_XML);
		}
		// The same StatusDTO is written in either format; the flag passed below is 1 when
		// text/json was accepted and 0 otherwise.
		WebServicesMarshaller webServicesMarshaller = ((WebServicesMarshaller) MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL));
		Charset charset = ServerHttpUtil
				.getCharset(req).toCharset();
		try {
			webServicesMarshaller
				.marshalServiceResponse("DocumentRawService.POST", //$NON-NLS-1$
							"POST", //$NON-NLS-1$
							StatusDTO.class, resultStatusDTO,  
							isJson ? 1 : 0, response.getOutputStream(),  
							charset,
							ComponentConfigurationContext.requestingConfiguration(), true);
		} catch(MarshallingException e) {
		}
		
	}

	@Override
	public StatusDTO postDocument(String processAreaUUID, JSONObject	documentJson)
			throws TeamRepositoryException {
		// Final so the anonymous transaction runnable below can capture it.
		final TransactionDocument transactionDoc;
		try {
			// The parser is given the process area UUID up front; an invalid UUID string surfaces
			// from UUID.valueOf before any parsing.
			TransactionJsonParser parser = new TransactionJsonParser(
					UUID.valueOf(processAreaUUID));
			transactionDoc = parser.parse(documentJson);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
		
		try
		{			
			IBucketLockService bucketLockService = (IBucketLockService) getService(IBucketLockService.class);

			// doRun runs inside the bucket lock wrapper's transaction, so all creates, modifies
			// and link writes of one request share that transaction and its retries.
			Object[] results = bucketLockService.runInTransactionWrapperRetry(
					getService(ITransactionService.class),
					new ITransactionRunnable<Object[]>() {
						public Object[] run() throws TeamRepositoryException {
							
							long start = System.currentTimeMillis();
							
							Object[] result = doRun(transactionDoc);
							
							// Integer division truncates, so a 2500 ms transaction is logged as 2
							// seconds and anything under a second as 0.
							long lengthSeconds = (System.currentTimeMillis() - start) / 1000;
							String message = "Transaction Length: " + lengthSeconds; //$NON-NLS-1$
							getLog().debug(message);
							
							return result;
							
						}
					});
			// doRun returns a one-element array whose first entry is the MultiStatus of all item
			// saves.
			return getStatusDTO((IStatus) results[0]);
		}
		catch (TeamRepositoryException e) {
			getLog().debug("Global Save Error", e);  //$NON-NLS-1$
			
			// Look for a stale data exception
			if (e.getCause() instanceof StaleDataException) {
				return getStatusDTO(new Status(IStatus.ERROR, BUNDLE_ID, STALE_DATA_STATUS_CODE_ID,
						e.getMessage(), e));
			}
			else {
				return getStatusDTO(new Status(IStatus.ERROR, BUNDLE_ID, HttpServletResponse.SC_BAD_REQUEST,
						e.getMessage(), e));
			}
		}
		catch (Exception e) {
			getLog().error("Global Save Error", e);  //$NON-NLS-1$
			// The generic localized text is kept and the exception message is appended after a
			// space when one exists, e.g. "<internal error text> NullPointer detail".
			String msg = Messages.getClientString("DocumentRawService_Internal_Error");  //$NON-NLS-1$
			
			if (e.getMessage() != null) {
				msg += " " + e.getMessage();  //$NON-NLS-1$
			}
			
			return getStatusDTO(new Status(IStatus.ERROR, BUNDLE_ID, HttpServletResponse.SC_BAD_REQUEST,
					msg, e));
		}

	}

	private Object[] doRun(final TransactionDocument transactionDoc)
			throws TeamRepositoryException {
		// Records, for each saved transaction id, the resulting item and state UUIDs so that
		// references made by later items can be resolved to real ids.
		HashMap<Long, Id> transactionMap = new HashMap<Long, Id>();
		int lastCompletedTransactionCount = 0;
		List<IStatus> statusList = new ArrayList<IStatus>();
		// Copy-on-write lists let items be removed while a for-each loop is running, because each
		// loop iterates over the snapshot taken when it started.
		List<TransactionItem> createdList = new CopyOnWriteArrayList<TransactionItem>(
				transactionDoc.getItemsCreated());
		List<TransactionItem> modifiedList = new CopyOnWriteArrayList<TransactionItem>(
				transactionDoc.getItemsModified());
		
		IQualityManagerConfigurationExecutionService qmConfigExeSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		
		do {
			// Pending count before this pass; noCycles compares it with the count after the pass
			// to detect a pass that saved nothing.
			lastCompletedTransactionCount = createdList.size() + modifiedList.size();

			// Exits normally once every item has been saved; this is reached on the pass after the
			// lists empty, because that pass's noCycles check sees progress (for example 1 before,
			// 0 after).
			if (createdList.isEmpty() && modifiedList.isEmpty()){
				break;
			}
			for (TransactionItem item : createdList) {
				
				UUID componentUUID = item.getComponentUUID();
				
				final TransactionItem item1 = item;
				final List<IStatus> statusList1 = statusList;
				final HashMap<Long, Id> transactionMap1 = transactionMap; 
				
				// Created items are saved with their own component UUID as the active
				// subcomponent.
				ITransactionStatus status = (ITransactionStatus) qmConfigExeSvc.runWithActiveSubcomponentUUID( new Callable<ITransactionStatus>() {
					public ITransactionStatus call() throws Exception {
						
						ITransactionStatus status = save(item1, statusList1, transactionMap1);
						
						return status;
					}
				}, componentUUID);
				
				// A blocked item stays in the list so that a later pass can retry it after the
				// items it references have been saved.
				if (!status.isBlocked()) {
					createdList.remove(item);
				}
			}

			for (TransactionItem item : modifiedList) {
				
				IComponent component = null;
				// A handle is built only to ask which component a configuration-aware item belongs
				// to; for other item types component stays null.
				IItemHandle h = item.getItemType().createItemHandle(item.getItemId(), null);
				if (h instanceof IConfigurationAwareItemHandle){
					component = qmConfigExeSvc.getComponent(h);
				}

				final TransactionItem item1 = item;
				final List<IStatus> statusList1 = statusList;
				final HashMap<Long, Id> transactionMap1 = transactionMap;  
				
				qmConfigExeSvc.runWithActiveSubcomponent(new Callable<Void>() {
					public Void call() throws Exception {
						try 
						{
							save(item1, statusList1, transactionMap1);
							// Removal happens only after save returns without throwing; a stale
							// item is passed to processStaleDataException and stays pending unless
							// that call throws.
							modifiedList.remove(item1);
						} catch (StaleDataException e) {
							processStaleDataException(item1, e);
						}
						return null;
						
					}
				}, component);
			}
		} while (noCycles(lastCompletedTransactionCount, createdList.size() + modifiedList.size()));

		// Statuses are in save order; recursively saved referenced items appear before the item
		// that referenced them.
		IStatus[] itemStatusArray = statusList.toArray(new IStatus[statusList.size()]);
		// The MultiStatus takes its severity from its children, so a single failed item makes the
		// whole result an error while the message stays empty.
		return new Object[] { new MultiStatus("com.ibm.rqm.test.service",
				-1, itemStatusArray, "", null) };
	}
	
	private void processStaleDataException(TransactionItem item, StaleDataException e)
			throws TeamRepositoryException {
		
		// Hands the item type, the stale-data exception and the repository item service to
		// StaleDataUtil; whatever that call throws propagates out of the current pass.
		StaleDataUtil.process(item.getItemType(), e, getService(IRepositoryItemService.class));
		
	}

	/**
	 * Returns true when the first count is greater than the second; doRun passes the count before
	 * a pass first and the count after it second, so equal counts mean no progress and raise an
	 * exception instead of looping forever.
	 */
	private boolean noCycles(int currentCompletedTransactionCount,
			int previousCompletedTransactionCount) throws TeamRepositoryException {
		boolean noCycles = currentCompletedTransactionCount > previousCompletedTransactionCount;
		if (noCycles) {
			return true;
		} else {
			throw new TeamRepositoryException(
					Messages.getClientString("DocumentRawService_3"));
		}
	}

	private ITransactionStatus save(TransactionItem item,
			List<IStatus> statusList, HashMap<Long, Id> transactionMap)
			throws TeamRepositoryException {
		// Iterates over a snapshot because resolved references are removed from the item detail's
		// live list inside the loop.
		List<Reference> newRefsWithCreate = new CopyOnWriteArrayList<Reference>(
				item.getItemDetail().getNewReferencesWithCreate());

		boolean blocked = false;
		// process references in this transaction
		for (Reference ref : newRefsWithCreate) {
			TransactionItem refTrans = ref.getNewTransactionItem();
			// The referenced item was already saved in this request, so its real item id comes
			// from the map.
			if (transactionMap.containsKey(refTrans.getTransactionId())) {
				ref.setItemId(transactionMap.get(refTrans.getTransactionId()).itemId);
			} else {
				// A referenced item that carries its own detail is saved depth first, right here,
				// so its id exists before this item is saved.
				if (refTrans.isSetItemDetail()){
					ITransactionStatus status = save(refTrans,
							statusList, transactionMap);
					ref.setItemId(status.getItemId());
				} else {
					// Once set, blocked stays true for the rest of the loop, so every later
					// reference is skipped and the item is returned as blocked.
					blocked = true;
				}
			}
			if (blocked || !ref.isSetItemId()) {
				continue;
			} else {
				// A resolved reference is moved out of the create list, so a blocked item retried
				// on a later pass reprocesses only what is still unresolved and does not add the
				// same reference twice.
				item.getItemDetail().getNewReferencesWithCreate().remove(ref);
				if (ref.getItemId() != null) {
					// A reference can be both a named attribute and a link; each applies
					// independently when its name or link type is present.
					if (ref.getReferenceName() != null) {
						item.getItemDetail().getNewReferences().add(ref);
					}
					if (ref.getLinkType() != null) {
						item.getItemDetail().getLinksAdded().add(ref);
					}
				}
			}
		}

		if (blocked) {
			return TransactionStatus.BLOCKED_STATUS;
		} else {
			// Items whose type has no registered save participant are not saved and yield null.
			ISaveParticipant<IParameterWrapper> handler = getSaveHandler(item);
			if (handler != null) {
				IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
				IParameterWrapper wrapper = transactionItemToParameterWrapper(item, transactionMap, rSvc);													   

				ITransactionStatus status = handler.save(item, wrapper);
				CommonUtils.trim(item, status.getResultDTO());
				statusList.add(status);
				// The participant's status is tagged with the item's own transaction id; -1 means
				// there is nothing to record for later references.
				status.setTransactionId(item.getTransactionId());
				if (status.getTransactionId() != -1) {
					transactionMap.put(status.getTransactionId(),
							new Id(status.getItemId(),
									status.getStateId()));
				}
				if (status.isOK()) {
					// The item id must be set before processLinks because link source handles are
					// built from item.getItemId().
					item.setItemId(status.getItemId());
					processLinks(item);
				}
				return status;
			} else {
				return null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private IParameterWrapper transactionItemToParameterWrapper(
			TransactionItem item, HashMap<Long, Id> transactionMap,
			IRepositoryItemService rSvc) throws TeamRepositoryException {

		// The wrapper class comes from the registry; when that class cannot be instantiated, null
		// is passed to setAttribute, which then fails and returns false.
		IParameterWrapper wrapper = createParameterWrapper(item);
		if (wrapper instanceof TransactionParameterWrapper){
			((TransactionParameterWrapper) wrapper).isNewItem = item.isNewItem();
			// Only features set in the EMF model are copied, so unset ids leave the wrapper's
			// defaults untouched rather than writing nulls.
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_ItemId()))
				((TransactionParameterWrapper) wrapper).itemId = item.getItemId()
					.getUuidValue();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_StateId()))
				((TransactionParameterWrapper) wrapper).stateId = item.getStateId()
					.getUuidValue();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_VersionableItemId()))
				((TransactionParameterWrapper) wrapper).versionedItemId = item
					.getVersionableItemId();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_VersionableStateId()))
				((TransactionParameterWrapper) wrapper).versionedStateId = item
					.getVersionableStateId();
			((TransactionParameterWrapper) wrapper).processArea = item
				.getProcessAreaItemId().getUuidValue();	
			IProcessAreaHandle processArea = ProjectAreas.makeHandle(item.getProcessAreaItemId());
			// The project area is read from the repository through the process area handle, so
			// this costs a read per item.
			IProjectAreaHandle projectArea = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(processArea);
			((TransactionParameterWrapper) wrapper).projectArea = projectArea.getItemId().getUuidValue();
			if (((EObject) item).eIsSet(DocPackage.eINSTANCE.getTransactionItem_ComponentUUID()))
				((TransactionParameterWrapper) wrapper).componentUUID = item
					.getComponentUUID();
		}
		// Only applied when the wrapper has a public isWebUI field; otherwise setAttribute quietly
		// returns false.
		setAttribute("isWebUI", true, wrapper); //$NON-NLS-1$
		
		JSONObject attributes = item.getItemDetail().getAttributes();
		Set<String> keys = attributes.keySet();
		Iterator<String> it = keys.iterator();
		// Plain attributes are written before references, so a reference with the same name as an
		// attribute overwrites the attribute's value.
		for (int i = 0; i < keys.size(); i++) {
			String key = it.next();
			Object value = attributes.get(key);
			setAttribute(key, value, wrapper);
		}

		// set/add new references
		HashMap<String, List<String>> sortedNewRefs = getSortedReferenceMap(item
				.getItemDetail().getNewReferences());
		keys = sortedNewRefs.keySet();
		it = keys.iterator();
		for (int i = 0; i < keys.size(); i++) {
			String refName = it.next();
			Reference reference = getReferenceByName(item.getItemDetail().getNewReferences(), refName);
			
			List<String> itemIds = sortedNewRefs.get(refName);
			// An array is tried first, which suits UUID[] fields; a single UUID field rejects
			// arrays and returns false, which triggers the single-value fallback below.
			boolean wasSet = setAttribute(refName,
					itemIds.toArray(new String[itemIds.size()]), wrapper);
			if (!wasSet && itemIds.size() == 1) {
				String itemId = itemIds.get(0);
				wasSet = setAttribute(refName, itemId, wrapper);
				
				// State references are filled only in this single-id fallback; the state id comes
				// from the map, so it is available only for items saved earlier in this request.
				if (reference.getStateReferenceName() != null) {
					Id id = findTransactionItem(transactionMap, itemId);
					if ((id != null) && (id.stateId != null)) {
						setAttribute(reference.getStateReferenceName(), id.stateId.getUuidValue(), wrapper);
					}
				}
				
				// A failure after the array attempt is logged only when there was exactly one id;
				// a rejected list of several ids is dropped without a warning.
				if (!wasSet) {
					getLog().warn(
							Messages.getClientString(
									"DocumentRawService_7",
									new Object[] { refName, itemId }));
				}
			}
		}

		HashMap<String, List<String>> removedRefs = getSortedReferenceMap(item
				.getItemDetail().getRemovedReferences());
		keys = removedRefs.keySet();
		it = keys.iterator();
		for (int i = 0; i < keys.size(); i++) {
			String key = it.next();
			List<String> value = removedRefs.get(key);
			// Removed references are always passed as arrays, so the wrapper's field for them must
			// accept an array form.
			setAttribute(key, value.toArray(new String[value.size()]), wrapper);
		}
		
		return wrapper;
	}

	/**
	 * Linear search over the map values by item UUID string; if several entries hold the same item
	 * id, which one is returned depends on HashMap order.
	 */
	private Id findTransactionItem(HashMap<Long, Id> transactionMap, String itemId) {
		for (Iterator<Long> it = transactionMap.keySet().iterator(); it.hasNext(); ) {
			Long txnId = it.next();
			Id id = transactionMap.get(txnId);
			if (id.itemId.getUuidValue().equals(itemId)) {
				return id;
			}
		}
		
		return null;
	}

	/**
	 * Returns the first reference whose name matches, or null; the caller only reaches this for
	 * names taken from the same list, so a match exists.
	 */
	private Reference getReferenceByName(List<Reference> references, String name) {
		
		for (Iterator it = references.iterator(); it.hasNext(); ) {
			Reference ref = (Reference)it.next();
			if (name.equals(ref.getReferenceName())) {
				return ref;
			}
		}
		
		return null;
	}

	private void processLinks(TransactionItem item) throws TeamRepositoryException {

		// Added links are created and saved in the current transaction; removed links are matched
		// against existing links from the same source and deleted.
		List<Reference> linksAdded = item.getItemDetail().getLinksAdded();
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ILink auditableLink = null;
		for (Reference link : linksAdded) {
			
			ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(link
					.getLinkType());
			LinkEndPointReferences endPoints = getLinkEndPointReferences(item, link,
					linkType);
		
			auditableLink = ILinkFactory.INSTANCE.createLink(link
					.getLinkType(), endPoints.source, endPoints.target);
			// Each added link produces its own audit event, emitted only if a message exists for
			// that link type.
			linkService.saveAuditableLinkInTxn(auditableLink);

			emitAuditEvent(linkType, endPoints, "DocumentRawService_LinksAdded_"); //$NON-NLS-1$
		}
		List<Reference> linksRemoved = item.getItemDetail().getLinksRemoved();
		for (Reference link : linksRemoved) {
			
			ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(link
					.getLinkType());
			LinkEndPointReferences endPoints = getLinkEndPointReferences(item, link,
					linkType);
			
			String[] linkTypes = new String[] {link.getLinkType()};
			// All existing links of this type from the source are fetched, and only those whose
			// target item id equals the requested target are deleted.
			ILink[] result= (ILink[]) linkService.findAuditableLinksByNamesBySource(linkTypes, endPoints.source);
			for (int j=0; j< result.length; j++) {
				// Resolving the requested target does not depend on j, yet it is repeated on every
				// iteration.
				IItemHandle existItem = (IItemHandle)endPoints.target.resolve();
				IItemHandle targetItem = (IItemHandle) result[j].getTargetRef().resolve(); 
				if (targetItem.getItemId().equals(existItem.getItemId())) {
					linkServiceLibrary.deleteLink(result[j]);
					// One audit event is emitted per deleted link, so duplicate links to the same
					// target produce several events.
					emitAuditEvent(linkType, endPoints, "DocumentRawService_LinksRemoved_"); //$NON-NLS-1$
				}
			}
		}
	}

	private void emitAuditEvent(ILinkType linkType, LinkEndPointReferences endPoints, String messagePrefix)
			throws TeamRepositoryException {
		// Emit an audit event on the source artifact for the link change,
		// if a message exists for this link type.
		String messageId = messagePrefix + linkType.getLinkTypeId();
		if (Messages.containsKey(messageId)) {
			// The target item is fetched in full so its properties can be read for the
			// human-readable identifier.
			IItem linkedItem = getService(IRepositoryItemService.class).fetchItem(endPoints.target.getReferencedItem(), IRepositoryItemService.COMPLETE);
			Object identifier = null;
			try {
				// Prefers the item's "id" property, falls back to "name", and uses the UUID when
				// both are unavailable or null.
				identifier = ((Item)linkedItem).getPropertyValue("id");  //$NON-NLS-1$
			} catch (IllegalArgumentException e) {
				try {
					identifier = ((Item)linkedItem).getPropertyValue("name");  //$NON-NLS-1$
				} catch (IllegalArgumentException e1) {
					// Ignore exception, we will use the UUID when we build the message.
				}
			}
			if (identifier == null) {
				identifier = linkedItem.getItemId().getUuidValue();
			}
			String message = Messages.getClientString(messageId, new Object[]{identifier.toString()});
			IAuditEventService auditSvc = getService(IAuditEventService.class);
			// The event is recorded on the link's source item and handed to the audit service
			// through createEventPostOutermostTransaction.
			auditSvc.createEventPostOutermostTransaction(endPoints.source.getReferencedItem(),
					message);
		}
	}

	private LinkEndPointReferences getLinkEndPointReferences(TransactionItem item, Reference link,
			ILinkType linkType) throws TeamRepositoryException {
		
		// Item types come from the link type's endpoint descriptors, not from the transaction
		// item, so the handles match what the link type expects.
		ItemType srcItemType = (ItemType) linkType.getSourceEndPointDescriptor().getReferencedItemType();
		IItemHandle srcHandle = (IItemHandle)  ItemUtil.createItemHandle(srcItemType, item.getItemId(), null); 
				
		ItemType targetItemType = (ItemType) linkType.getTargetEndPointDescriptor().getReferencedItemType();
		IItemHandle targetHandle = (IItemHandle) ItemUtil.createItemHandle(targetItemType, link.getItemId(), null);
		
		// Both endpoints go through createReference, so the saving item's handler is told about
		// the source and the target alike, for removals as well as additions.
		IItemReference source = createReference(item, srcHandle, linkType);
		IItemReference target = createReference(item, targetHandle, linkType);
		
		return new LinkEndPointReferences(source, target);
		
	}

	private IItemReference createReference(TransactionItem item, IItemHandle handle, ILinkType linkType)
			throws TeamRepositoryException {
		IItemReference reference = IReferenceFactory.INSTANCE
				.createReferenceToItem(handle);
		// The handler is looked up by the saving item's type; that type was already found to have
		// a handler in save before links are processed.
		ISaveParticipant<?> handler = getSaveHandler(item);

		handler.linkAdded(reference);

		return reference;
	}
	
	/**
	 * Pairs the source and target references built for one link so they can be returned together.
	 */
	private class LinkEndPointReferences {

		IItemReference source;
		IItemReference target;
		public LinkEndPointReferences(IItemReference source,
				IItemReference target) {
			super();
			this.source = source;
			this.target = target;
		}
		
	}

	/**
	 * Item and state UUIDs of an item saved in this request; the state id feeds state-reference
	 * attributes of later items.
	 */
	private class Id {
		UUID itemId;
		UUID stateId;
		public Id(UUID item, UUID state){itemId = item; stateId = state;}
	}
	
	/**
	 * Groups item id strings by reference name, keeping list order within each name; "sorted"
	 * means grouped, and a null name becomes an ordinary key.
	 */
	private HashMap<String, List<String>> getSortedReferenceMap(
			List<Reference> references) {
		HashMap<String, List<String>> sortedRefs = new HashMap<String, List<String>>();
		for (Reference ref : references) {
			List<String> ids;
			if (sortedRefs.containsKey(ref.getReferenceName())) {
				ids = sortedRefs.get(ref.getReferenceName());
			} else {
				ids = new ArrayList<String>();
			}
			// Every reference passed here must have an item id; save adds references to the
			// new-reference list only after their id is set.
			ids.add(ref.getItemId().getUuidValue());
			sortedRefs.put(ref.getReferenceName(), ids);
		}
		return sortedRefs;
	}

	/**
	 * Registry lookup keyed by item type; the registry must have been started by activate.
	 */
	private ISaveParticipant<IParameterWrapper> getSaveHandler(TransactionItem item) {
		return DocumentSaveParticipantRegistryReader.getInstance()
				.getSaveParticipant(item.getItemType());
	}
	
	private IParameterWrapper createParameterWrapper(TransactionItem item){
		// Needs a public no-argument constructor; any instantiation failure is printed and turned
		// into a null wrapper.
		Class<? extends IParameterWrapper> c = DocumentSaveParticipantRegistryReader.getInstance().getParameterWrapperClass(item.getItemType());
		
		try {
			return c.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Start up the Document extension providers registry reader
	 */
	@Override
	protected void activate() {
		DocumentSaveParticipantRegistryReader.getInstance().start();
	}
	
	/**
	 * Walks the cause chain, writing each throwable's message and then its frames one per line,
	 * with "Caused By" before every cause after the first.
	 */
	private String stackTraceToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
	    for (Throwable t = e; t != null; t = t.getCause()) {
	    	if (t != e) {
	    		sb.append("Caused By\n");  //$NON-NLS-1$
	    	}
    		sb.append(t.getMessage());
    		sb.append("\n");  //$NON-NLS-1$
	        for (StackTraceElement element : t.getStackTrace()) {
	        	sb.append(element.toString());
	        	sb.append("\n");  //$NON-NLS-1$
	        }
	    }
	    return sb.toString();
	}
	
	/**
	 * Converts an IStatus and, recursively, all of its children into StatusDTOs, so a MultiStatus
	 * from doRun becomes a tree with one child per item save.
	 */
	private StatusDTO getStatusDTO(IStatus status) {
		StatusDTO statusDTO = PlatformFactory.eINSTANCE.createStatusDTO();
		// Only transaction statuses carry the saved item id, result DTO and transaction id; other
		// statuses leave these fields unset.
		if (status instanceof ITransactionStatus) {
			statusDTO.setItemId(((ITransactionStatus) status).getItemId());
			statusDTO.setResultDTO(((ITransactionStatus) status).getResultDTO());
			statusDTO.setTransactionId(((ITransactionStatus) status).getTransactionId());
		}
		statusDTO.setCode(status.getCode());
		Log log = LogFactory.getLog(DocumentRawService.class.getName());
		statusDTO.setMessage(status.getMessage());
		// The full cause chain is logged only when warnings are enabled, and the client still
		// receives just the message and code.
		if (log.isWarnEnabled()) {
			Throwable t = status.getException();
			if (t != null) {
			 String stacktrace = stackTraceToString(t);
			 log.warn(stacktrace);
			}
		}
		statusDTO.setMultiStatus(status.isMultiStatus());
		statusDTO.setOk(status.isOK());
		statusDTO.setPlugin(status.getPlugin());
		statusDTO.setSeverity(status.getSeverity());
		IStatus[] children = null;
		for (IStatus child : children = status.getChildren()) {
			StatusDTO childStatusDTO = getStatusDTO(child);
			statusDTO.getChildren().add(childStatusDTO);
		}

		return statusDTO;
	}
	
	private static boolean setAttribute(String attributeName, Object value,
			IParameterWrapper wrapper) {

		try {
			// getField finds only public fields, inherited ones included, so attributes without a
			// public field of that exact name return false.
			Field field = wrapper.getClass().getField(attributeName); 
			// A null value is stored as is; on a primitive field this throws, and the catch below
			// turns that into false.
			if (value == null) {
				field.set(wrapper, value);
				return true;
			} else if (field.getType().getName().equals("int")) { //$NON-NLS-1$
				// String input is parsed, e.g. "42" becomes 42; a non-numeric string throws
				// NumberFormatException and the method returns false.
				field.setInt(wrapper, (value instanceof Integer) ? (Integer) value : Integer.valueOf(value.toString()));
				return true;
			} else if (field.getType().equals(Integer.class)) { 
				field.set(wrapper, (value instanceof Integer) ? (Integer) value : Integer.valueOf(value.toString()));
				return true;
			} else if (field.getType().getName().equals("boolean")) { //$NON-NLS-1$
				// Strings are parsed with Boolean.valueOf, so any text other than "true" (ignoring
				// case), such as "yes", yields false instead of an error.
				field.setBoolean(wrapper, (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString()));
				return true;
			} else if (field.getType().equals(Boolean.class)) { 
				field.set(wrapper, (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString()));
				return true;
			} else if (field.getType().getName().equals("long")) { //$NON-NLS-1$
				field.setLong(wrapper, (value instanceof Long) ? (Long) value : Long.valueOf(value.toString()));
				return true;
			} else if (field.getType().getName().equals("double")) { //$NON-NLS-1$
				field.setDouble(wrapper, (value instanceof Double) ? (Double) value : Double.valueOf(value.toString()));
				return true;
			} else if (field.getType().equals(Long.class)) { 
				field.set(wrapper, (value instanceof Long) ? (Long) value : Long.valueOf(value.toString()));
				return true;
			} else if (field.getType().getName().equals(UUID.class.getName())) { 
				// Arrays are rejected here, and the value must pass RestUtils.isParameterSet;
				// false tells the caller to try another form.
				if (!(value instanceof Object[]) && RestUtils.isParameterSet(value.toString())){
					field.set(wrapper, UUID.valueOf(value.toString()));
					return true;
				} else {
					return false;
				}
			} else if (field.getType().getName().equals(UUID[].class.getName())) { 
				// Accepts either a Java array or a JSONArray and converts each element's string
				// form; any element that is not a valid UUID makes the whole call return false.
				Object[] array = value instanceof Object[] ? (Object[]) value : ((JSONArray) value).toArray();
				UUID [] uuids = new UUID[array.length];
				int index = 0;
				for (Object o : array) {
		            uuids[index++] = UUID.valueOf(o.toString());
		        }
				field.set(wrapper, uuids);
				return true;
			} else if (field.getType().equals(value.getClass())) {
				field.set(wrapper, value);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Missing fields, access errors, parse errors and failed casts all return false rather
			// than propagating.
			return false;
		}
	}

}
