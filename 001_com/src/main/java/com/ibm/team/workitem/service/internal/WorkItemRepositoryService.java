/*
 * Saves batches of work-item-namespace auditables, deletes work items and attachments, hands out
 * sequential work item and attachment ids, and answers configuration lookups on the server. A save
 * runs save → saveTransaction → conflict check and pre-save participants, then each item goes
 * through processSave (with process advice) or plainSave (item, attachments, links), followed by
 * post-save participants and profile trimming. Failures travel as an
 * InternalOperationFailedException carrying a MultiSaveResultDTO, which saveTransaction returns as
 * an ordinary result. save retries once after automatically merging conflicts three ways.
 * Cluster-wide id counters and per-project-area state ids live in distributed objects created in
 * activate, so activate must run before the id and state methods.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.foundation.common.internal.util.TeamFoundationException;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.IMqttService;
import com.ibm.team.jfs.app.distributed.IntegerValueSerializer;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.validation.StringSizeConstraintErrorStatus;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IItemValidatorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.internal.util.UUIDValueSerializer;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.workitem.common.internal.IChangeEventModifiedTimeService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.ILinkClosureService;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.SaveOperationParameter;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemExceptionDescriptionFactory;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.internal.enumeration.EnumerationFactory;
import com.ibm.team.workitem.common.internal.enumeration.Literal;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.model.query.BaseAttachmentQueryModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.ExceptionDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveParameterDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.internal.util.AuditablesHelper;
import com.ibm.team.workitem.common.internal.util.DuplicateLinks;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.ThreeWayDiffReport;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.valuesetproviders.HttpFilteredValueSetProviderCacheManager;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.CycleDetectedException;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.NoAssociatedProcessAreaException;
import com.ibm.team.workitem.common.text.WorkItemTextUtilities;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.delete.WorkItemPostDeleteParticipantRegistry;
import com.ibm.team.workitem.service.internal.delete.WorkItemPostDeleteTask;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.save.StringLengthValidator;
import com.ibm.team.workitem.service.internal.save.WorkItemPostSaveParticipantRegistry;
import com.ibm.team.workitem.service.internal.save.WorkItemPostSaveTask;
import com.ibm.team.workitem.service.internal.save.WorkItemSavePreparation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class WorkItemRepositoryService extends AbstractService implements IWorkItemRepositoryService {
	/**
	 * Both queries are built once at class load and select only MAX(id), over work items and over
	 * attachments. findMaxId runs them. Their results seed the distributed id counters, both in
	 * initializeDistributedIdValues and in getNextId when a counter holds null.
	 */
	private static final IDataQuery MAX_WORKITEM_ID_QUERY = maxWorkItemId();
	private static final IDataQuery MAX_ATTACHMENT_ID_QUERY = maxAttachmentId();
	/**
	 * Suffixes matching the names under which activate registers the distributed id values and the
	 * state map, each appended to the fully qualified class name.
	 */
	private static final String MAX_WORKITEM_ID = ".maxWorkItemId";
	private static final String MAX_ATTACHMENT_ID = ".maxAttachmentId";
	private static final String PROCESS_SPEC_ITEMS_STATES = ".processSpecItemsStates";
	/**
	 * Names navigated in the compiled process specification by addLiteralToProcessEnumeration:
	 * project-configuration, then data, then configuration-data (in the enumerations namespace and
	 * carrying the enumerations id), then enumeration elements selected by their attributeTypeId
	 * attribute.
	 */
	private static final String PROCESS_SPEC_PROJECT_CONFIGURATION = "project-configuration";
	private static final String PROCESS_SPEC_DATA = "data";
	private static final String PROCESS_SPEC_CONFIGURATION_DATA = "configuration-data";
	private static final String PROCESS_SPEC_ENUMERATIONS_NS = "http://com.ibm.team.workitem/enumerations"; //$NON-NLS-1$
	private static final String PROCESS_SPEC_ENUMERATIONS_ID = "com.ibm.team.workitem.configuration.enumerations"; //$NON-NLS-1$
	private static final String PROCESS_SPEC_ENUMERATION = "enumeration";
	private static final String PROCESS_SPEC_ATTRIBUTE_TYPE_ID = "attributeTypeId";

	/**
	 * Link types whose additions and removals are also recorded in the link closure service. That
	 * service can reject a change, for example with a cycle code, before the link itself is saved
	 * or deleted.
	 */
	private static final Set<String> SUPPORTED_LINK_TYPES = ILinkClosureService.SUPPORTED_LINK_TYPES;

	/**
	 * Cluster-wide highest work item id handed out so far; getNextId advances it with
	 * compare-and-set. activate creates it either as an MQTT-backed number or as a value holder of
	 * the distributed operation service.
	 */
	private IDistributedValue<Integer, TeamRepositoryException> fDistributedMaxWorkItemIdValue;
	/**
	 * Attachment counterpart of the work item id value, created the same way in activate and
	 * advanced by getNextId(false).
	 */
	private IDistributedValue<Integer, TeamRepositoryException> fDistributedMaxAttachmentIdValue;
	/**
	 * Maps a project area item id to a state UUID that is replaced whenever an attribute, category
	 * or deliverable of that project area is saved. getProcessSpecItemsState fills entries lazily
	 * on a miss.
	 */
	private IDistributedOperationService.IDistributedMap<UUID, UUID> fDistributedProcessSpecItemsStates;

	/**
	 * Client configuration version patterns that is30Client treats as old clients; Matcher.matches
	 * requires a pattern to cover the whole version string.
	 */
	private static final List<Pattern> ALLOWABLE_OLD_VERSIONS = new ArrayList<Pattern>(2);
	/**
	 * LRU cache for HTTP filtered value sets. It stays null until initializeValueSetCache supplies
	 * it, and the get, set and remove methods below dereference it without a check.
	 */
	private HttpFilteredValueSetProviderCacheManager.LRUCache<String, Object> fFilteredValSetsCache;

	static {
		// configuration versions reported by 3.0 clients
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0")); //$NON-NLS-1$
		ALLOWABLE_OLD_VERSIONS.add(Pattern.compile("3\\.0\\.0\\..*")); //$NON-NLS-1$
	}

	/**
	 * Max over the id of the work item query model root. findMaxId maps both an empty result and a
	 * null maximum (no work items) to 0.
	 */
	private static IDataQuery maxWorkItemId() {
		BaseWorkItemQueryModel.WorkItemQueryModel model = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.id()));
		return query;
	}

	private static IDataQuery maxAttachmentId() {
		BaseAttachmentQueryModel.AttachmentQueryModel model = BaseAttachmentQueryModel.AttachmentQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.id()));
		return query;
	}

	/**
	 * Carries a MultiSaveResultDTO out of the transaction runnable. Every place in this class that
	 * throws it passes such a result, and saveTransaction catches it and returns the carried
	 * result instead of propagating it.
	 */
	private static class InternalOperationFailedException extends TeamRepositoryException {
		private static final long serialVersionUID = 1L;

		public InternalOperationFailedException(Object data) {
			// The message is fixed; the real payload goes through setData and is read back with
			// getData.
			super("Temporary Exception"); //$NON-NLS-1$
			setData(data);
		}
	}

	public WorkItemRepositoryService() {
		super();
	}

	/* ------------------------------------------------------------------------------ */
	/* IWorkItemRepositoryService implementation */
	/* ------------------------------------------------------------------------------ */

	@Override
	public MultiSaveResultDTO save(final MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException {
		// First attempt. If it reports a conflicting update, each conflicting item is merged three
		// ways (stored base, client outgoing, current incoming) and the whole batch is retried
		// once. The retry's result is returned as is, whatever it contains.
		MultiSaveResultDTO multiSaveResult = saveTransaction(multiSaveParameter);
		if (multiSaveResult.isConflictingUpdate()) {
			// mergedStates stays aligned by position with the save results. It holds null where an
			// item had no reconcile report, meaning no conflict, and the merged copy otherwise. A
			// failed merge breaks out early and leaves the list short, which blocks the retry.
			List<IAuditable> mergedStates = new ArrayList<IAuditable>();
			for (SaveResultDTO result : multiSaveResult.getSaveResults()) {
				IReconcileReport report = result.getReconcileReport();
				if (report == null) {
					mergedStates.add(null);
					continue;
				}
				// The merge is applied to a copy, so the outgoing state held by the report is not
				// touched; this copy is what the retry sends for the item.
				IAuditable outgoing = (IAuditable) EMFHelper.copy(report.getOutgoing());
				boolean merged = ThreeWayDiffReport.mergeAutomatically((IAuditable) report.getBase().getWorkingCopy(), outgoing, (IAuditable) report.getIncoming()
						.getWorkingCopy());
				if (!merged) {
					break;
				}
				mergedStates.add(outgoing);
			}
			// The retry happens only when every item was conflict-free or merged cleanly. For
			// example, with three results where the second cannot merge, the list stops at size 1,
			// so 1 ≠ 3 and there is no retry.
			if (mergedStates.size() == multiSaveResult.getSaveResults().size()) {
				for (int i = 0; i < mergedStates.size(); i++) {
					IAuditable mergedState = mergedStates.get(i);
					if (mergedState != null) {
						SaveParameterDTO parameter = (SaveParameterDTO) multiSaveParameter.getSaveParameters().get(i);
						// Save parameters and results share indices, so the merged state must be
						// the same item as the parameter at that index; the assertion enforces
						// this pairing before the swap.
						Assert.isTrue(mergedState.sameItemId(parameter.getAuditable()));
						parameter.setAuditable(mergedState);
					}
				}
				multiSaveResult = saveTransaction(multiSaveParameter);
			}
		}
		// Only a successful batch replaces the distributed process-spec state ids of the affected
		// project areas.
		if (multiSaveResult.isSuccessful()) {
			updateDistributedAuditableCache(multiSaveResult.getSaveResults());
		}
		return multiSaveResult;
	}

	@Override
	public boolean areAdditionalSaveParametersSupported() throws TeamRepositoryException {
		// Tells callers that additional save parameters on SaveParameterDTO are honoured;
		// createSaveParameter passes them through as a set to each save parameter.
		return true;
	}

	/**
	 * Runs the save pipeline in one transaction, in a fixed order. Conflict detection comes first,
	 * then the pre-save participants and the per-item saves. Unless the run is advise-only,
	 * post-save participants, status merging and profile trimming follow.
	 * InternalOperationFailedException thrown anywhere inside ends up in the catch below.
	 */
	private MultiSaveResultDTO saveTransaction(final MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException {
		try {
			return runInTransaction(false, new ITransactionRunnable<MultiSaveResultDTO>() {
				public MultiSaveResultDTO run() throws TeamRepositoryException {
					// Throws InternalOperationFailedException with a conflict result before any
					// participant or validator is built.
					detectConflictingUpdates(multiSaveParameter);

					// The string length validator is the only validator given to the save
					// preparation.
					StringLengthValidator validator = new StringLengthValidator((IItemValidatorService) getService(IItemValidatorService.class));
					WorkItemSavePreparation workItemSavePreparation = new WorkItemSavePreparation(Collections.singletonList(validator),
							getAuditableServer(), (IWorkItemServer) getService(IWorkItemServer.class));
					ISaveOperationParameter saveOperationParameter = createSaveOperationParameter(multiSaveParameter);
					try {
						MultiStatus preSaveStatus = notifyPreSave(workItemSavePreparation, saveOperationParameter);
						MultiSaveResultDTO saveResult = save(saveOperationParameter, preSaveStatus);
						// Advise-only, taken from the import preview flag, skips post-save
						// participants, post-save status merging and profile trimming.
						if (!saveOperationParameter.isAdviseOnly()) {
							MultiStatus postSaveStatus = notifyPostSave(saveResult, saveOperationParameter, workItemSavePreparation);
							updateSaveStatus(saveResult, postSaveStatus);
							adaptProfiles(saveResult, multiSaveParameter);
						}
						return saveResult;
					} catch (TeamRepositoryException e) {
						// Participants are told about the failure for every
						// TeamRepositoryException, including InternalOperationFailedException, and
						// the exception is then rethrown unchanged.
						notifySaveFailed(workItemSavePreparation, saveOperationParameter);
						throw e;
					}
				}
			});
		} catch (InternalOperationFailedException x) {
			// The carried result is returned to the caller as a normal outcome. Every entry loses
			// its updated state and updated links, so the client gets statuses and reconcile
			// reports but no saved states or links.
			MultiSaveResultDTO result = (MultiSaveResultDTO) x.getData();
			List<SaveResultDTO> saveResults = result.getSaveResults();
			for (Iterator<SaveResultDTO> iter = saveResults.iterator(); iter.hasNext();) {
				SaveResultDTO saveResult = iter.next();
				saveResult.setUpdatedState(null);
				saveResult.getUpdatedLinks().clear();
			}
			return result;
		}
	}

	/**
	 * Pairs each save result with the post-save status at the same index. It assumes
	 * postSaveStatus has one child per save result, in order. The stored participant status is
	 * replaced only when the post-save one is at least as severe: an INFO result gives way to a
	 * WARNING post-save status, but not the reverse.
	 */
	private void updateSaveStatus(MultiSaveResultDTO multiSaveResult, MultiStatus postSaveStatus) {
		for (int i = 0; i < multiSaveResult.getSaveResults().size(); i++) {
			SaveResultDTO saveResult = (SaveResultDTO) multiSaveResult.getSaveResults().get(i);
			IStatus status = postSaveStatus.getChildren()[i];
			if (status.getSeverity() >= saveResult.getSeverity()) {
				saveResult.setInternalParticipantStatus(createStatusResult(status));
			}
		}
	}

	/**
	 * Groups saved states by item type and collects the project areas of saved attributes,
	 * categories and deliverables; each pair then gets a fresh state id. Other saved types
	 * register their item type with an empty set and trigger nothing. A project area reached under
	 * several types is refreshed once per type.
	 */
	private void updateDistributedAuditableCache(List<SaveResultDTO> saveResults) throws TeamRepositoryException {
		Map<IItemType, Collection<UUID>> updatedAuditableTypes = new HashMap<IItemType, Collection<UUID>>();
		for (SaveResultDTO saveResult : saveResults) {
			IAuditable savedAuditable = saveResult.getUpdatedState();
			if (savedAuditable != null) {
				Collection<UUID> projectAreas = (Collection<UUID>) updatedAuditableTypes.get(savedAuditable.getItemType());
				if (projectAreas == null) {
					projectAreas = new HashSet<UUID>();
					updatedAuditableTypes.put(savedAuditable.getItemType(), projectAreas);
				}
				if (savedAuditable instanceof IAttribute) {
					projectAreas.add(((IAttribute) savedAuditable).getProjectArea().getItemId());
				} else if (savedAuditable instanceof ICategory) {
					projectAreas.add(((ICategory) savedAuditable).getProjectArea().getItemId());
				} else if (savedAuditable instanceof IDeliverable) {
					projectAreas.add(((IDeliverable) savedAuditable).getProjectArea().getItemId());
				}
			}
		}
		for (Map.Entry<IItemType, Collection<UUID>> entry : updatedAuditableTypes.entrySet()) {
			for (UUID projectAreaId : entry.getValue()) {
				updateProcessSpecItemState((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaId, null), entry.getKey());
			}
		}
	}

	/**
	 * Builds one result per save parameter: a reconcile report when the stored item has a state
	 * newer than the client's predecessor, and an empty result otherwise. Imports skip the whole
	 * check.
	 */
	private void detectConflictingUpdates(final MultiSaveParameterDTO multiSaveParameter) throws TeamRepositoryException, InternalOperationFailedException {
		// check for conflicting updates
		if (Utils.isImport(multiSaveParameter)) {
			return;
		}
		List<SaveResultDTO> conflictResults = new ArrayList<SaveResultDTO>();
		for (SaveParameterDTO saveParameter : multiSaveParameter.getSaveParameters()) {
			IAuditable auditable = saveParameter.getAuditable();
			@SuppressWarnings("unchecked")
			IAuditableHandle predecessorStateHandle = (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(),
					((Auditable) auditable).getWorkingCopyPredecessor());
			if (hasNewer(predecessorStateHandle)) {
				conflictResults.add(createSaveFailedResult(reconcileWithCurrent(auditable)));
			} else {
				conflictResults.add(createSaveResult(null, null, null, null));
			}
		}
		MultiSaveResultDTO conflictResult = createMultiSaveResult(conflictResults);
		// Throws only when at least one entry is a conflict. The exception carries the full
		// per-item list, so positions still match the request for the merge loop in save.
		if (conflictResult.isConflictingUpdate()) {
			throw new InternalOperationFailedException(conflictResult);
		}
	}

	/**
	 * Copies request-wide options from the DTO: user time zone, import flag, import preview as
	 * advise-only, and team area. It then adds one save parameter per DTO entry, in request order.
	 */
	private ISaveOperationParameter createSaveOperationParameter(MultiSaveParameterDTO multiSaveParameterDTO) throws TeamRepositoryException {
		IAuditableServer auditableServer = getAuditableServer();
		TimeZone userTimeZone = Utils.getUserTimeZone(multiSaveParameterDTO);
		boolean isImport = Utils.isImport(multiSaveParameterDTO);
		boolean isAdviseOnly = Utils.isImportPreview(multiSaveParameterDTO);
		SaveOperationParameter parameter = new SaveOperationParameter(auditableServer, userTimeZone, isImport, isAdviseOnly);
		ITeamAreaHandle teamArea = Utils.getTeamArea(multiSaveParameterDTO);
		for (SaveParameterDTO saveParameterDTO : multiSaveParameterDTO.getSaveParameters()) {
			createSaveParameter(parameter, saveParameterDTO, teamArea);
		}
		return parameter;
	}

	/**
	 * Works on a copy of the client's working copy, so extendToFullState fills unset properties in
	 * the copy rather than in the object held by the DTO.
	 */
	private void createSaveParameter(ISaveOperationParameter saveOperationParameter, SaveParameterDTO saveParameterDTO, ITeamAreaHandle teamArea)
			throws TeamRepositoryException {
		IAuditable auditable = saveParameterDTO.getAuditable();
		checkType(auditable);
		// Only working copies may be saved; anything else fails the assertion before the copy is
		// made.
		Assert.isTrue(auditable.isWorkingCopy());
		auditable = (IAuditable) EMFHelper.copy(auditable);
		extendToFullState(auditable);
		com.ibm.team.workitem.service.internal.util.Utils.createSaveParameter(saveOperationParameter, auditable, saveParameterDTO.getCreatedLinks(), saveParameterDTO
				.getDeletedLinks(), saveParameterDTO.getWorkflowAction(), teamArea, saveParameterDTO.getAttachments(), saveParameterDTO.getDeletedAttachments(),
				new HashSet<>(saveParameterDTO.getAdditionalSaveParameters()));
	}

	/**
	 * The DuplicateLinks participant runs first. collectAdditionalCopies includes every work item
	 * it reports as affected, and then it handles the save. Only after that do the preparation's
	 * pre-save participants run. Their statuses become a MultiStatus whose children the per-item
	 * save reads by position.
	 */
	private MultiStatus notifyPreSave(WorkItemSavePreparation workItemSavePreparation, ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
		DuplicateLinks participant = new DuplicateLinks();
		collectAdditionalCopies(saveOperationParameter, participant);
		participant.handleNotifySave(saveOperationParameter);
		List<IStatus> preSaveStatus = workItemSavePreparation.notifyPreSave(saveOperationParameter);
		return createMultiStatus(preSaveStatus);
	}

	private void notifySaveFailed(WorkItemSavePreparation workItemSavePreparation, ISaveOperationParameter saveOperationParameter) {
		workItemSavePreparation.notifySaveFailed(saveOperationParameter);
	}

	/**
	 * Post-save participants receive a rebuilt operation parameter whose new states are copies of
	 * the saved states. After them, WorkItemPostSaveTask is notified together with the transaction
	 * service.
	 */
	private MultiStatus notifyPostSave(MultiSaveResultDTO saveResult, ISaveOperationParameter saveOperationParameter, WorkItemSavePreparation savePreparation)
			throws TeamRepositoryException {
		ISaveOperationParameter updatedSaveOperationParameter = createUpdatedSaveOperationParameter(saveOperationParameter, saveResult);
		List<IStatus> postSaveStatus = savePreparation.notifyPostSave(updatedSaveOperationParameter);
		WorkItemPostSaveTask.notifyPostSave(updatedSaveOperationParameter, getTransactionService());
		return createMultiStatus(postSaveStatus);
	}

	/**
	 * Wraps the participant statuses, whose combined severity is the highest child severity. On
	 * ERROR or CANCEL the save is aborted with InternalOperationFailedException holding one result
	 * per non-OK child. For example, children OK, WARNING and ERROR yield two results.
	 */
	private MultiStatus createMultiStatus(List<IStatus> savePreparationStatus) throws InternalOperationFailedException {
		MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", 0, (IStatus[]) savePreparationStatus.toArray(new IStatus[savePreparationStatus.size()]), //$NON-NLS-1$
				Messages.getClientString("WorkItemRepositoryService.SAVE_PREPARATION_RESULT"), null); //$NON-NLS-1$
		if (status.getSeverity() == IStatus.CANCEL || status.getSeverity() == IStatus.ERROR) {
			List<SaveResultDTO> prepartionResults = new ArrayList<SaveResultDTO>();
			for (IStatus child : status.getChildren()) {
				if (child.getSeverity() != IStatus.OK) {
					prepartionResults.add(createSaveResult(child, null, null, null));
				}
			}
			throw new InternalOperationFailedException(createMultiSaveResult(prepartionResults));
		}
		return status;
	}

	/**
	 * The list size is read again on every pass, so entries appended by computeSaveParameter
	 * during the loop are visited as well.
	 */
	private void collectAdditionalCopies(ISaveOperationParameter saveOperationParameter, DuplicateLinks participant) throws TeamRepositoryException {
		List<ISaveParameter> saveParameters = saveOperationParameter.getSaveParameters();
		for (int i = 0; i < saveParameters.size(); i++) {
			List<IWorkItemHandle> handles = participant.computeAffectedWorkItems(saveParameters.get(i));
			for (IWorkItemHandle handle : handles) {
				com.ibm.team.workitem.service.internal.util.Utils.computeSaveParameter(saveOperationParameter, handle);
			}
		}
	}

	/**
	 * Saves each parameter together with the pre-save status at the same index. If any entry is
	 * unsuccessful, it throws InternalOperationFailedException carrying all results, so one failed
	 * item fails the whole batch.
	 */
	private MultiSaveResultDTO save(ISaveOperationParameter saveOperationParameter, MultiStatus preparationStatus) throws TeamRepositoryException,
			InternalOperationFailedException {
		List<SaveResultDTO> results = new ArrayList<SaveResultDTO>();
		for (int i = 0; i < saveOperationParameter.getSaveParameters().size(); i++) {
			results.add(save((ISaveParameter) saveOperationParameter.getSaveParameters().get(i), preparationStatus.getChildren()[i]));
		}
		MultiSaveResultDTO saveResult = createMultiSaveResult(results);
		if (!saveResult.isSuccessful()) {
			throw new InternalOperationFailedException(saveResult);
		}
		return saveResult;
	}

	/**
	 * Chooses the path for one item. plainSave is used during migration, and for an import that
	 * passes the administrator audit. processSave is used for a work item that has a process area,
	 * for a deliverable unless it has both an iteration and a creation date, and for anything with
	 * an operation id. Everything else goes to plainSave.
	 */
	private SaveResultDTO save(ISaveParameter saveParameter, IStatus preparationStatus) throws TeamRepositoryException {
		if (WorkItemMigrationHandler.isMigrating()) {
			// special handling during migration
			return plainSave(saveParameter, preparationStatus);
		}
		// An import with an operation id skips process advice if the administrator audit succeeds.
		// A PermissionDeniedException is swallowed, and the item falls through to the normal
		// checks below.
		if (saveParameter.getOperationId() != null && saveParameter.getSaveOperationParameter().isImport()) {
			try {
				IPermissionService permissionService = (IPermissionService) getService(IPermissionService.class);
				permissionService.auditJazzAdmins(getClass().getSimpleName(), "save(ISaveParameter, IStatus)");
				return plainSave(saveParameter, preparationStatus);
			} catch (PermissionDeniedException x) {
				// ignore
			}
		}
		if (saveParameter.getNewState() instanceof IWorkItem) {
			// A work item without a process area fails as an ERROR status in its own result rather
			// than as an exception.
			if (saveParameter.getNewProcessArea() == null) {
				String message = Messages.getClientString("WorkItemRepositoryService.NO_TEAM_AREA_ASSOCIATED");
				return createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70001, message,
						new NoAssociatedProcessAreaException(message)), null, null, null);
			}
			return processSave(saveParameter, preparationStatus);
		}
		if (saveParameter.getNewState() instanceof IDeliverable) {
			IDeliverable newState = (IDeliverable) saveParameter.getNewState();
			// A deliverable that already has both an iteration and a creation date is rejected
			// with an ERROR status naming it.
			if (newState.getIteration() != null && newState.getCreationDate() != null) {
				String message = NLS.bind(Messages.getClientString("WorkItemRepositoryService.MODIFY_RELEASE_DATE_FAIL"), newState.getName());
				return createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70007, message, new TeamRepositoryException(
						message)), null, null, null);
			}
			return processSave(saveParameter, preparationStatus);
		}
		if (saveParameter.getOperationId() != null) {
			return processSave(saveParameter, preparationStatus);
		}
		return plainSave(saveParameter, preparationStatus);
	}

	/**
	 * Saves through the process so that the configured advice runs for the calculated actions.
	 * Work item, team area and development line saves use WorkItemProcessAreaOperation with
	 * per-area actions; all others use a ProjectOperation on the project area. Advise-only returns
	 * an advice result. Otherwise the operation executes, and the returned state is checked
	 * against the repository.
	 */
	private SaveResultDTO processSave(final ISaveParameter saveParameter, final IStatus preparationStatus) throws TeamRepositoryException {
		Assert.isNotNull(saveParameter.getOperationId());
		Assert.isNotNull(saveParameter.getNewProcessArea());
		final IAuditableServer auditableServer = getAuditableServer();
		IAuditableCommonProcess process = auditableServer.getProcess(saveParameter.getNewProcessArea(), null);
		// One-element array so that the anonymous ProjectOperation can hand its plainSave result
		// back to this method.
		final SaveResultDTO[] newState = new SaveResultDTO[1];

		// True for a work item, for a team-area target, or for any save with a development line.
		// It selects per-process-area action calculation and WorkItemProcessAreaOperation.
		boolean workItemProcessAreaOp = saveParameter.getNewDevelopmentLine() != null
				|| saveParameter.getNewState() instanceof IWorkItem
				|| saveParameter.getNewProcessArea() instanceof ITeamArea;

		ItemHandleAwareHashMap<IProcessArea, Set<String>> guardedActionMap = null;
		final Collection<String> actions;
		if (workItemProcessAreaOp) {
			// Maps each process area to its actions. The flattened union serves the cleanup audit
			// and the empty check below.
			guardedActionMap = SaveActionCalculator.determineActions2(auditableServer, saveParameter);
			actions = new HashSet<String>();
			for (Set<String> cur : guardedActionMap.values()) {
				if (cur != null && !cur.isEmpty()) {
					actions.addAll(cur);
				}
			}
		} else {
			try {
				actions = new HashSet<String>(Arrays.asList(SaveActionCalculator.determineActions(auditableServer, saveParameter)));
			} catch (TeamRepositoryException x) {
				// Failures of the flat action calculation leave this method as a RuntimeException
				// wrapping the original exception.
				throw new RuntimeException(x);
			}
		}


		// The cleanup action is audited against the project administrators, then removed so it
		// does not count as a guarded action below.
		if (actions.contains("cleanup")) {
			IPermissionService permService = (IPermissionService)getService(IPermissionService.class);
			permService.auditPermissionWithMessage("JazzProjectAdmins",
					Messages.getClientString("WorkItemRepositoryService.DELETE_DANGLING_LINK_PERMISSION"), getClass().getSimpleName(),
					"processSave(ISaveParameter, IStatus). Invalid link");

			actions.remove("cleanup");
		}

		final String[] guardedActions;
		if (actions.isEmpty()) {
			guardedActions = new String[0];
		} else {
			guardedActions = actions.toArray(new String[actions.size()]);
		}
		// With no guarded actions left, pending CALM link actions alone lead to plainSave without
		// advice. With neither, advice still runs with an empty action list.
		if (guardedActions == null || guardedActions.length == 0) {
			String[] linkActions = SaveActionCalculator.determineCalmLinkActions(auditableServer, saveParameter);
			if (linkActions.length > 0) {
				// only CALM link actions: save without advice
				return plainSave(saveParameter, preparationStatus);
			}
		}

		AdvisableOperation o = null;
		if (workItemProcessAreaOp) {
			o = new WorkItemProcessAreaOperation(guardedActionMap, this, saveParameter, preparationStatus);
		} else {
			o = new ProjectOperation(saveParameter.getOperationId(), saveParameter, (IProjectArea) saveParameter.getNewProcessArea()) {
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					newState[0] = plainSave(saveParameter, preparationStatus);
					return null;
				}
	
				public String[] getActions() {
					return guardedActions;
				}
			};
		}
		// Check move permission
		IAuditable oldItem = saveParameter.getOldState();
		IAuditable newItem = saveParameter.getNewState();
		if (oldItem instanceof IWorkItem && newItem instanceof IWorkItem) {
			IProjectAreaHandle oldProjectArea = ((IWorkItem) oldItem).getProjectArea();
			IProjectAreaHandle newProjectArea = ((IWorkItem) newItem).getProjectArea();
			// Moving a work item to another project area requires the remove action of the work
			// item save operation in the old project area. A single false answer throws
			// PermissionDeniedException.
			if (oldProjectArea != null && !oldProjectArea.sameItemId(newProjectArea)) {
				boolean[] checkPermissions = checkPermissions(oldProjectArea, "com.ibm.team.workitem.operation.workItemSave", Arrays.asList("remove"), false);
				if (checkPermissions.length == 1 && !checkPermissions[0]) {
					throw new PermissionDeniedException(Messages.getClientString("WorkItemRepositoryService.NO_MOVE_PERMISSIONS"));
				}
			}

		}

		// In advise-only mode nothing is executed. The reply is built from the report and the
		// unsaved new state.
		if (isAdviseOnly(saveParameter)) {
			IOperationReport report = process.advise(o, null);
			return createAdviseResult(report, newItem);
		} else {
			IOperationReport report = process.adviseAndExecute(o, null);
			// WorkItemProcessAreaOperation keeps its own result, whereas the ProjectOperation
			// filled newState[0] from its run method.
			if (o instanceof WorkItemProcessAreaOperation) {
				newState[0] = ((WorkItemProcessAreaOperation) o).getResult();
			}
			// When the repository now holds a different state than the one the save returned, that
			// stored state replaces it in the result and is pushed into the auditable cache.
			if (newState[0].getUpdatedState() instanceof IWorkItem) {
				IRepositoryItemService repositoryService = (IRepositoryItemService) getService(IRepositoryItemService.class);
				IAuditable updatedState = newState[0].getUpdatedState();
				IAuditable currentRepoState = getCurrentState(repositoryService, updatedState);
				if (!updatedState.sameStateId(currentRepoState)) {
					newState[0].setUpdatedState(currentRepoState);
					// refresh the cached state
					((AuditableCommon) auditableServer.getPeer(IAuditableCommon.class)).update(Collections.singletonList((IAuditable) currentRepoState), null);
				}
			}
			// The report is cloned before it is attached to the returned result.
			newState[0].setOperationReport(ProcessCommon.cloneReport(report));
			return newState[0];
		}
	}

	/**
	 * Turns an advise report into a save result. The status is OK when the severity is 0;
	 * otherwise it carries the description of the first nested report whose severity equals the
	 * overall one, and stays OK if none matches. For example, nested WARNING and ERROR reports
	 * give an ERROR status with the ERROR report's text.
	 */
	private SaveResultDTO createAdviseResult(IOperationReport report, IAuditable auditable) {
		IStatus status = Status.OK_STATUS;
		int severity = report.getSeverity();
		if (severity > 0) {
			for (IProcessReport current : report.getNestedReports()) {
				if (current.getSeverity() == severity) {
					status = new Status(severity, "com.ibm.team.workitem.service", current.getDescription());
					break;
				}
			}
		}
		SaveResultDTO saveResult = createSaveResult(status, auditable, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
		saveResult.setOperationReport(report);
		return saveResult;
	}

	/**
	 * Fetches the complete current state. A read-permission failure becomes a
	 * PermissionDeniedException with the after-save message, keeping the original exception as its
	 * cause.
	 */
	private IAuditable getCurrentState(IRepositoryItemService repositoryService, IAuditable updatedState) throws TeamRepositoryException {
		try {
			return (IAuditable) repositoryService.fetchItem(updatedState.getItemHandle(), IRepositoryItemService.COMPLETE);
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(Messages.getClientString("WorkItemRepositoryService.PERMISSION_DENIED_AFTER_SAVE"), e); //$NON-NLS-1$
		}
	}

	/**
	 * Writes one item without process advice. It saves a copy of the new state (work items have
	 * their e-signature attributes cleaned first), its attachments, its link changes and its
	 * deleted attachments, then runs the category read-access or enumeration follow-ups. The
	 * reported status is the more severe of the preparation and link statuses.
	 */
	SaveResultDTO plainSave(ISaveParameter saveParameter, IStatus preparationStatus) throws TeamRepositoryException {
		// Saving needs a context id on the new state; the assertion fails otherwise.
		Assert.isNotNull(saveParameter.getNewState().getContextId());
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IAuditableServer auditableServer = (IAuditableServer) WorkItemServerLibraries.getLibrary(getAuditableServer(), IAuditableServer.class);
		IAuditable auditable = (IAuditable) EMFHelper.copy(saveParameter.getNewState());
		if (auditable instanceof IWorkItem) {
			cleanSignatureAttributes((IWorkItem) auditable);
		}
		// A copy is saved, and the saved state is pushed straight into the auditable library's
		// cache.
		IAuditable updatedState = (IAuditable) itemService.saveItem(auditable);
		((AuditableCommon) auditableServer).update(Collections.singletonList(updatedState), null);
		List<IAttachment> updatedAttachments = new ArrayList<IAttachment>();
		// Each attachment is saved as a copy, and the saved states are collected for the result.
		for (IAttachment attachment : ((SaveParameter) saveParameter).getAttachments()) {
			updatedAttachments.add((IAttachment) itemService.saveItem((IAttachment) EMFHelper.copy(attachment)));
		}

		Collection<ILink> updatedLinks = new ArrayList<ILink>();
		// Link errors come back as a status rather than an exception, so the item and attachments
		// are already written when a link error is returned. The non-successful result then fails
		// the batch in save.
		IStatus saveLinkStatus = saveLinks(saveParameter, updatedLinks);
		
		List<IAttachmentHandle> deletedAttachments = saveParameter.getDeletedAttachments();
		if (deletedAttachments != null && !deletedAttachments.isEmpty()) {
			for (IAttachmentHandle cur : deletedAttachments) {
				itemService.deleteItem(cur);
			}
		}

		if (updatedState instanceof ICategory) {
			ICategory updatedCategory = (ICategory) updatedState;
			// If updating team area read access fails, the project area's work item caches are
			// flushed before the exception is rethrown.
			try {
				updateReadAccessEnablement((ICategory) saveParameter.getOldState(), updatedCategory);
			} catch (TeamRepositoryException e) {
				WorkItemCommon workItemCommon = (WorkItemCommon) auditableServer.getPeer(IWorkItemCommon.class);
				workItemCommon.flushCaches(updatedCategory.getProjectArea());
				throw e;
			}
		} else if (updatedState instanceof IWorkItem) {
			// Enumeration values brought in by the work item that their enumerations do not yet
			// know are added as new literals.
			updateEnumerations((IWorkItem) saveParameter.getOldState(), (IWorkItem) updatedState);
		}
		return createSaveResult(getMostSevereStatus(preparationStatus, saveLinkStatus), updatedState, updatedLinks, updatedAttachments);
	}

	/**
	 * Stores a fresh random UUID under the project area id, so every node sees a changed state id.
	 * The item type is not part of the key, so all types share one id per project area.
	 */
	public void updateProcessSpecItemState(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
		fDistributedProcessSpecItemsStates.put(projectArea.getItemId(), UUID.generate());
	}

	/**
	 * Returns the cached state id. On a miss it seeds the id from the project area's own state id
	 * using putIfAbsent, so an id stored concurrently by an update wins. It returns null when the
	 * fetch yields no item.
	 */
	public UUID getProcessSpecItemsState(IProjectAreaHandle projectArea, String itemTypeId) throws TeamRepositoryException {
		UUID stateId = fDistributedProcessSpecItemsStates.get(projectArea.getItemId());
		if(stateId == null) {
			IItem item = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, new String[] {IItem.STATE_ID_PROPERTY});
			if(item != null) {
				stateId = item.getStateId();
				fDistributedProcessSpecItemsStates.putIfAbsent(projectArea.getItemId(), stateId);
			}
		}
		return stateId;
	}


	/**
	 * Looks at every attribute of the project area that is set on the new state, and also on the
	 * old state when there is one. For an enumeration attribute whose value changed, the new value
	 * is added as a literal. For an enumeration list, each value missing from the old list is
	 * added.
	 */
	private void updateEnumerations(IWorkItem oldState, IWorkItem updatedState) throws TeamRepositoryException {
		IEnumerationService enumerationService = (IEnumerationService) getService(IEnumerationService.class);
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		List<IAttribute> attributes = workItemServer.findAttributes(updatedState.getProjectArea(), null);
		for (IAttribute attribute : attributes) {
			if ((oldState == null || oldState.isAttributeSet(attribute)) && updatedState.isAttributeSet(attribute)) {
				Object oldValue = oldState != null ? oldState.getValue(attribute) : null;
				Object newValue = updatedState.getValue(attribute);
				if (AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType())) {
					if (newValue != null && !newValue.equals(oldValue)) {
						addNewEnumerationLiteral(workItemServer, attribute, (Identifier) newValue, enumerationService, updatedState);
					}
				}
				if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
					// For a new item oldValues is null, so every listed identifier is checked
					// against the enumeration.
					List<Identifier<? extends ILiteral>> newValues = (List<Identifier<? extends ILiteral>>) newValue;
					List<Identifier<? extends ILiteral>> oldValues = (List<Identifier<? extends ILiteral>>) oldValue;
					for (Identifier<? extends ILiteral> identifier : newValues) {
						if (oldValues == null || !oldValues.contains(identifier)) {
							addNewEnumerationLiteral(workItemServer, attribute, (Identifier) identifier, enumerationService, updatedState);
						}
					}
				}
			}
		}
	}

	/**
	 * Adds only identifiers the resolved enumeration does not find. The literal goes into the
	 * persisted enumeration when the model is persisted, and into the process specification
	 * otherwise.
	 */
	private void addNewEnumerationLiteral(IWorkItemServer workItemServer, IAttribute attribute, Identifier<? extends ILiteral> newValue,
			IEnumerationService enumerationService, IWorkItem updatedState) throws TeamRepositoryException {
		IEnumeration<? extends ILiteral> enumModel = workItemServer.resolveEnumeration(attribute, null);
		if (enumModel != null && enumModel.findEnumerationLiteral(newValue, true) == null) {
			if (enumModel.isPersisted()) {
				addLiteralToPersistedEnumeration(enumerationService, attribute, newValue);
			} else {
				addLiteralToProcessEnumeration(workItemServer, enumModel, updatedState, attribute, newValue);
			}
		}
	}

	/**
	 * Appends a literal whose id and name are both the identifier, with a sequence value one past
	 * the current count; with 3 literals the new one gets sequence 4. The first literal of an
	 * empty enumeration also becomes its default.
	 */
	private void addLiteralToPersistedEnumeration(IEnumerationService enumerationService, IAttribute attribute, Identifier newValue) throws TeamRepositoryException {
		Enumeration enumeration = (Enumeration) enumerationService.resolveEnumeration(attribute);
		if (enumeration != null) {
			Enumeration enumCopy = (Enumeration) enumeration.getWorkingCopy();
			Literal literal = EnumerationFactory.eINSTANCE.createLiteral();
			Utils.initNew(literal);
			literal.setIdentifier(newValue.getStringIdentifier());
			literal.setName(literal.getIdentifier());
			literal.setSequenceValue(enumeration.getLiterals().size() + 1);
			enumCopy.getLiterals().add(literal);
			if (enumCopy.getLiterals().size() == 1) {
				enumCopy.setDefaultLiteralId(literal.getIdentifier());
			}
			enumerationService.update(enumCopy);
		}
	}

	/**
	 * Edits the project area's compiled process XML. It parses the XML, locates the enumerations
	 * configuration data, and appends a literal element to the enumeration whose attributeTypeId
	 * matches. It then stores the document as new content on a working copy of the project area.
	 * Whenever a step does not find exactly what it expects, the method returns without a change.
	 */
	private void addLiteralToProcessEnumeration(IWorkItemServer workItemServer, IEnumeration<? extends ILiteral> enumModel, IWorkItem updatedState,
			IAttribute attribute, Identifier newValue) throws TeamRepositoryException {
		try {
			IProjectArea projectArea = (IProjectArea) workItemServer.getAuditableCommon().resolveAuditable(updatedState.getProjectArea(), ItemProfile.PROJECT_AREA_FULL,
					null);
			IContent content = (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			String processSpecXmlStr = createStringFromContent(content);

			// The text is encoded as UTF-8 for parsing, whatever encoding the stored content
			// recorded.
			Document document = getXmlDocument(new ByteArrayInputStream(processSpecXmlStr.getBytes("UTF-8"))); //$NON-NLS-1$

			String namespace = document.getDocumentElement().getNamespaceURI();
			// Exactly one project-configuration element and exactly one data element are required;
			// otherwise no literal is added.
			NodeList projectNodeList = document.getElementsByTagNameNS(namespace, PROCESS_SPEC_PROJECT_CONFIGURATION);
			if (projectNodeList.getLength() != 1) {
				return;
			}
			Node projectConfigNode = projectNodeList.item(0);
			NodeList dataNodelist = ((Element) projectConfigNode).getElementsByTagNameNS(namespace, PROCESS_SPEC_DATA);
			if (dataNodelist.getLength() != 1) {
				return;
			}
			Node dataNode = dataNodelist.item(0);

			NodeList configDataNodeList = null;
			Node configurationPointNode = null;

			// configuration-data elements are matched in the enumerations namespace, whereas their
			// ancestors are matched in the root element's namespace.
			configDataNodeList = ((Element) dataNode).getElementsByTagNameNS(PROCESS_SPEC_ENUMERATIONS_NS, PROCESS_SPEC_CONFIGURATION_DATA);

			for (int i = 0; i < configDataNodeList.getLength(); i++) {
				Element configData = (Element) configDataNodeList.item(i);
				if (PROCESS_SPEC_ENUMERATIONS_ID.equals(configData.getAttribute("id"))) {
					configurationPointNode = configData;
					break;
				}
			}
			boolean update = false;
			if (configurationPointNode != null) {
				// enumeration children are found by plain tag name, without a namespace.
				NodeList enumerations = ((Element) configurationPointNode).getElementsByTagName(PROCESS_SPEC_ENUMERATION);
				String attributeType = attribute.getAttributeType();
				// For an enumeration list attribute, the contained enumeration type is the value
				// compared with attributeTypeId.
				if (AttributeTypes.isEnumerationListAttributeType(attributeType)) {
					attributeType = AttributeTypes.getContainedType(attributeType);
				}
				for (int i = 0; i < enumerations.getLength(); i++) {
					Element enumerationData = (Element) enumerations.item(i);
					if (attributeType.equals(enumerationData.getAttribute(PROCESS_SPEC_ATTRIBUTE_TYPE_ID))) {
						// createElement creates the literal element without a namespace.
						Element literal = document.createElement("literal");
						literal.setAttribute("id", newValue.getStringIdentifier());
						literal.setAttribute("name", newValue.getStringIdentifier());
						// The new literal is marked as default when the enumeration model lists no
						// literals.
						if (enumModel.getEnumerationLiterals(false).isEmpty()) {
							literal.setAttribute("default", "true");
						}
						enumerationData.appendChild(literal);
						update = true;
						break;
					}
				}
			}
			if (update) {
				XMLMemento rootMemento = new XMLMemento(document, document.getDocumentElement());

				// The XML is serialised without its declaration and with no delimiter conversion,
				// then stored under the same content key.
				String specificationXML = asXMLString(rootMemento, null);
				updateContent((IProcessArea) projectArea.getWorkingCopy(), specificationXML, "com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
			}
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Serialises the document and drops the declaration by keeping the text from the first '<'
	 * after '<?xml'; for example, '<?xml version="1.0"?><a/>' becomes '<a/>'. A non-null delimiter
	 * then replaces the platform line separator whenever the two differ.
	 */
	private String asXMLString(XMLMemento memento, String delimiter) throws TransformerException, IOException {
		String xml = AbstractModel.serializeDocument(memento.getDocument());

		// strip off the <?xml ...> tag
		int i = xml.indexOf("<?xml"); //$NON-NLS-1$
		int j = xml.indexOf("<", i + 5); //$NON-NLS-1$
		if (j >= 0)
			xml = xml.substring(j);

		if (delimiter != null) {
			String platformDelimiter = System.getProperty("line.separator"); //$NON-NLS-1$
			if (platformDelimiter != null && !platformDelimiter.equals(delimiter)) {
				xml = xml.replace(platformDelimiter, delimiter);
			}
		}

		return xml;
	}

	/**
	 * Builds a namespace-aware parser from SecureDocumentBuilderFactory. The error handler
	 * rethrows warnings as well as errors, so any parser diagnostic fails the parse, and every
	 * failure surfaces as a TeamRepositoryException.
	 */
	private Document getXmlDocument(InputStream inputStream) throws TeamRepositoryException {

		DocumentBuilderFactory docBuilderFactory = SecureDocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);
		DocumentBuilder docBuilder;
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			docBuilder.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});

			return docBuilder.parse(inputStream);
		} catch (ParserConfigurationException exception) {
			throw new TeamRepositoryException(exception);
		} catch (SAXException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	/**
	 * Reads the whole content into memory and decodes it with the content's recorded character
	 * encoding. An unknown encoding becomes a TeamRepositoryException.
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		IContentService service = (IContentService) getService(IContentService.class);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Stores the XML as UTF-8 bytes, computing their hash first. Existing content is stored again
	 * with its type, encoding and content id; missing content is stored as text/xml UTF-8 with no
	 * content id passed. The process area is then saved with the new content reference under the
	 * key.
	 */
	private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
		try {
			IContentService contentService = (IContentService) getService(IContentService.class);
			Map data = processArea.getProcessData();
			IContent content = (IContent) data.get(contentKey);
			byte[] specificationBytes = xmlSource.getBytes("UTF-8");
			ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
			HashCode contentHashCode = HashCode.createHashCode(specStream);
			// ByteArrayInputStream.reset returns to position 0 when no mark was set, so the bytes
			// just hashed are the ones stored.
			specStream.reset();
			if (content != null) {
				content = contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, specStream,
						specificationBytes.length, content.getContentId(), contentHashCode);
			} else {
				content = contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, null,
						contentHashCode);
			}
			processArea.getProcessData().put(contentKey, content);
			((IProcessServerService) getService(IProcessServerService.class)).saveProcessItem(processArea);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Ties go to status2: given two WARNING statuses, the second is returned.
	 */
	private IStatus getMostSevereStatus(IStatus status1, IStatus status2) {
		if (status2.getSeverity() >= status1.getSeverity())
			return status2;
		return status1;
	}

	/**
	 * Handles every eSignature attribute set on the work item. A value starting with the
	 * '#signature-message' marker keeps only the text after it, so '#signature-messageApproved'
	 * becomes 'Approved'; any other value, null included, is cleared. Lookup failures are ignored
	 * and the item is saved as it is.
	 */
	private void cleanSignatureAttributes(IWorkItem workItem) {
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		try {
			List<IAttribute> attributes = workItemServer.findAttributes(workItem.getProjectArea(), null);
			for (IAttribute attribute : attributes) {
				if ("eSignature".equals(attribute.getAttributeType()) && workItem.isAttributeSet(attribute)) { //$NON-NLS-1$
					String content = (String) workItem.getValue(attribute);
					if (content != null && content.startsWith("#signature-message")) { //$NON-NLS-1$
						workItem.setValue(attribute, content.substring("#signature-message".length())); //$NON-NLS-1$
					} else {
						workItem.setValue(attribute, null);
					}
				}
			}
		} catch (TeamRepositoryException e) {
			// ignore
		}
	}

	/**
	 * Applies deletions first, then additions. An ERROR from either pass is returned at once, and
	 * link changes already applied stay applied. Warnings about relations the closure service
	 * could not add or remove are joined with newlines into one WARNING status. Unless an error
	 * was returned, every link touching the item is collected into updatedLinks.
	 */
	private IStatus saveLinks(ISaveParameter saveParameter, Collection<ILink> updatedLinks) throws TeamRepositoryException {
		WorkItemReferences references = (WorkItemReferences) saveParameter.getNewReferences();
		// Without references the item has no link changes, and updatedLinks stays empty.
		if (references == null)
			return Status.OK_STATUS;
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		ILinkClosureService linkClosureService = (ILinkClosureService) getService(ILinkClosureService.class);
		List<IStatus> warningStatuses = new ArrayList<IStatus>();
		IStatus status = saveDeletedLinks(saveParameter, warningStatuses, references, linkServiceLibrary, linkClosureService);
		if (status.matches(IStatus.ERROR)) {
			return status;
		}
		status = saveAddedLinks(saveParameter, warningStatuses, references, linkServiceLibrary, linkClosureService);
		if (status.matches(IStatus.ERROR)) {
			return status;
		}
		updatedLinks.addAll(getAllLinks(saveParameter));

		if (!warningStatuses.isEmpty()) {
			String message = ""; //$NON-NLS-1$
			for (int i = 0; i < warningStatuses.size(); i++) {
				message += warningStatuses.get(i).getMessage();
				if (i < warningStatuses.size() - 1)
					message += "\n"; //$NON-NLS-1$
			}
			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message);
		}

		return Status.OK_STATUS;
	}

	/**
	 * For supported link types between two items, the relation is first removed from the closure
	 * service. A code 10004 failure that is turned into a warning is recorded, and that link is
	 * not deleted; any other error aborts the pass. All remaining links are deleted, ignoring
	 * links that are already gone.
	 */
	private IStatus saveDeletedLinks(ISaveParameter saveParameter, List<IStatus> warningStatuses, WorkItemReferences references, ILinkServiceLibrary linkServiceLibrary,
			ILinkClosureService linkClosureService) throws TeamRepositoryException {
		List<ILink> deletedLinks = references.getDeletedLinks();
		for (ILink ref : deletedLinks) {
			if (SUPPORTED_LINK_TYPES.contains(ref.getLinkTypeId()) && ref.getSourceRef().isItemReference() && ref.getTargetRef().isItemReference()) {
				UUID sourceItemId = ((IItemHandle) ref.getSourceRef().resolve()).getItemId();
				UUID targetItemId = ((IItemHandle) ref.getTargetRef().resolve()).getItemId();
				IStatus status = linkClosureService.removeRelation(ref.getLinkTypeId(), sourceItemId, targetItemId);
				// The original code is kept because evaluateLinkErrorStatus builds its warning
				// without that code.
				int code = status.getCode();
				if (status.matches(IStatus.ERROR)) {
					status = evaluateLinkErrorStatus(status, saveParameter.getSaveOperationParameter(), ref.getLinkTypeId(), sourceItemId, targetItemId);
					// problem removing the relation
					if (status.matches(IStatus.WARNING) && code == 10004) {
						warningStatuses.add(status);
						continue;
					}
					return status;
				}
			}
			try {
				linkServiceLibrary.deleteLink(ref);
			} catch (ItemNotFoundException e) {
				// ignore
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Mirrors the deletion pass. A supported link type must join two items, or a
	 * TeamRepositoryException is thrown, and the relation is then added to the closure service. A
	 * 10003 failure becomes a recorded warning and the link is not saved, while other errors
	 * abort. Each saved link is completed first and has oversized reference comments shortened.
	 */
	private IStatus saveAddedLinks(ISaveParameter saveParameter, List<IStatus> warningStatuses, WorkItemReferences references, ILinkServiceLibrary linkServiceLibrary,
			ILinkClosureService linkClosureService) throws TeamRepositoryException {
		List<ILink> createdLinks = references.getCreatedLinks();
		// A null created list means there are no additions.
		if (createdLinks == null) {
			return Status.OK_STATUS;
		}
		for (ILink ref : createdLinks) {
			if (SUPPORTED_LINK_TYPES.contains(ref.getLinkTypeId())) {
				if (!ref.getSourceRef().isItemReference() || !ref.getTargetRef().isItemReference()) {
					throw new TeamRepositoryException(Messages.getClientString("WorkItemRepositoryService.CHANGE_WOULD_INTRODUCE_NON_ITEM_REFERENCE_FOR_LINK_END_POINT")); //$NON-NLS-1$
				}
				UUID sourceItemId = ((IItemHandle) ref.getSourceRef().resolve()).getItemId();
				UUID targetItemId = ((IItemHandle) ref.getTargetRef().resolve()).getItemId();
				IStatus status = linkClosureService.addRelation(ref.getLinkTypeId(), sourceItemId, targetItemId);
				int code = status.getCode();
				if (status.matches(IStatus.ERROR)) {
					status = evaluateLinkErrorStatus(status, saveParameter.getSaveOperationParameter(), ref.getLinkTypeId(), sourceItemId, targetItemId);
					// problem adding the relation
					if (status.matches(IStatus.WARNING) && code == 10003) {
						warningStatuses.add(status);
						continue;
					} else {
						return status;
					}
				}
			}
			makeComplete(ref);
			linkServiceLibrary.saveLink(truncateLinkCommentsIfNecessary(ref));
		}
		return Status.OK_STATUS;
	}

	/**
	 * Fills the unset configuration fields of an incomplete auditable link with the defaults of a
	 * freshly created ConfigurationAwareAuditable. Fields that are already set are left as they
	 * are, and other links pass through unchanged.
	 */
	private void makeComplete(ILink link) throws TeamRepositoryException {
		if (!link.isComplete() && link instanceof AuditableLink) {
			ConfigurationAwareAuditable defaultConfigAwareAuditable = RepositoryFactory.eINSTANCE.createConfigurationAwareAuditable();
			AuditableLink auditableLink = (AuditableLink) link;

			if (!auditableLink.isSetInternal()) {
				auditableLink.setInternal(defaultConfigAwareAuditable.isInternal());
			}

			if (!auditableLink.isSetIgnored()) {
				auditableLink.setIgnored(defaultConfigAwareAuditable.isIgnored());
			}

			if (!auditableLink.isSetUri()) {
				auditableLink.setUri(defaultConfigAwareAuditable.getUri());
			}

			if (!auditableLink.isSetChangeSetId()) {
				auditableLink.setChangeSetId(defaultConfigAwareAuditable.getChangeSetId());
			}

			if (!auditableLink.isSetComponentId()) {
				auditableLink.setComponentId(defaultConfigAwareAuditable.getComponentId());
			}
		}
	}

	/**
	 * Validates every property of the link. Each string size violation whose property path starts
	 * at sourceRef or targetRef shortens that reference's comment in place, and the same link
	 * instance is returned.
	 */
	private ILink truncateLinkCommentsIfNecessary(ILink link) throws TeamRepositoryException {
		IItemValidatorService service = (IItemValidatorService) getService(IItemValidatorService.class);
		IStatus status = service.validateItem(link, IItemValidatorService.VALIDATE_ALL_PROPERTIES);
		if (!status.isOK() && status.isMultiStatus()) {
			for (IStatus stat : status.getChildren()) {
				if (stat instanceof StringSizeConstraintErrorStatus) {
					StringSizeConstraintErrorStatus constraintError = (StringSizeConstraintErrorStatus) stat;
					// Only the first path segment decides which reference to shorten; violations
					// on other properties are left alone.
					if (constraintError.getPropertyPath()[0] != null) {
						if (constraintError.getPropertyPath()[0].equals("sourceRef")) { //$NON-NLS-1$
							truncateComment(link.getSourceRef(), constraintError);
						} else if (constraintError.getPropertyPath()[0].equals("targetRef")) { //$NON-NLS-1$
							truncateComment(link.getTargetRef(), constraintError);
						}
					}
				}
			}
		}

		return link;
	}

	/**
	 * Shortens the comment by the number of UTF-8 bytes the whole value exceeds its limit. For
	 * example, a 120-byte comment with current size 300 and max 255 passes 120 − (300 − 255) = 75
	 * to Utils.shorten. Only URI or item references that are Reference instances are changed.
	 */
	private void truncateComment(IReference ref, StringSizeConstraintErrorStatus constraintError) {
		if (!(ref.isURIReference() || ref.isItemReference())) {
			return;
		}
		if (ref instanceof Reference) {
			String comment = ref.getComment();
			int acceptableSize = 0;
			try {
				acceptableSize = (int) (comment.getBytes("UTF-8").length - (constraintError.getCurrentSizeInBytes() - constraintError.getMaxSize())); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// The Java platform always supports UTF-8, so this branch cannot be reached.
				throw new AssertionError("can't happen");
			}
			String shortenedComment = Utils.shorten(comment, acceptableSize);
			((Reference) ref).setComment(shortenedComment);
		}
	}

	/**
	 * Starts from the item's original links, then applies the created and deleted links of every
	 * save parameter in the operation that have this item at either end. Links made from another
	 * item in the same batch are therefore included. Returns null when the item has no references.
	 */
	private Collection<ILink> getAllLinks(ISaveParameter notification) throws TeamRepositoryException {
		WorkItemReferences references = (WorkItemReferences) notification.getNewReferences();
		if (references == null)
			return null;
		IAuditable auditable = (IAuditable) notification.getNewState();
		Set<ILink> updatedLinks = new ItemHandleAwareHashSet(references.getOriginalLinks());
		List<ISaveParameter> saveParameters = notification.getSaveOperationParameter().getSaveParameters();
		for (ISaveParameter saveParameter : saveParameters) {
			WorkItemReferences current = (WorkItemReferences) saveParameter.getNewReferences();
			if (current == null) {
				continue;
			}
			List<ILink> created = current.getCreatedLinks();
			for (ILink link : created) {
				if (references(auditable, link.getSourceRef()) || references(auditable, link.getTargetRef())) {
					updatedLinks.add(link);
				}
			}
			List<ILink> deleted = current.getDeletedLinks();
			for (ILink link : deleted) {
				if (references(auditable, link.getSourceRef()) || references(auditable, link.getTargetRef())) {
					updatedLinks.remove(link);
				}
			}
		}
		return updatedLinks;
	}

	/**
	 * Maps closure service codes to statuses for the user. 10000 becomes an ERROR with a
	 * CycleDetectedException naming both work items, and 10001 and 10002 become an ERROR
	 * describing multiple references at the source or target end. 10003 and 10004 become a WARNING
	 * with no exception, and any other code is returned unchanged.
	 */
	private IStatus evaluateLinkErrorStatus(IStatus status, ISaveOperationParameter saveParam, String linkTypeId, UUID sourceItemId, UUID targetItemId)
			throws TeamRepositoryException {
		switch (status.getCode()) {

		case 10000: // cycle detected
			String message = NLS.bind(Messages.getClientString("WorkItemRepositoryService.CHANGE_WOULD_INTRODUCE_CYCLE"), getWorkItemId(saveParam, sourceItemId),
					getWorkItemId(saveParam, targetItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", message, new CycleDetectedException(message));

		case 10001: // multiple sources
			ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
			// For multiple sources the target work item is described; for multiple targets below,
			// the source work item.
			ITeamFoundationExceptionDescriptor descriptor = WorkItemExceptionDescriptionFactory.createMultipleReferencesDescriptor(linkType.getSourceEndPointDescriptor(),
					findWorkItem(saveParam, targetItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", descriptor.getSummary(), new TeamFoundationException(descriptor));

		case 10002: // multiple targets
			linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
			descriptor = WorkItemExceptionDescriptionFactory.createMultipleReferencesDescriptor(linkType.getTargetEndPointDescriptor(), findWorkItem(saveParam, sourceItemId));
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", descriptor.getSummary(), new TeamFoundationException(descriptor));

		case 10003: // problem adding the relation
			message = NLS.bind(Messages.getClientString("WorkItemRepositoryService.PROBLEM_ADDING_LINK"), getWorkItemId(saveParam, sourceItemId),
					getWorkItemId(saveParam, targetItemId), status.getMessage());
			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message, null);

		case 10004: // problem removing the relation
			message = NLS.bind(Messages.getClientString("WorkItemRepositoryService.PROBLEM_REMOVING_LINK"), getWorkItemId(saveParam, sourceItemId),
					getWorkItemId(saveParam, targetItemId), status.getMessage());
			return new Status(IStatus.WARNING, "com.ibm.team.workitem.service", message, null);

		default:
			return status;
		}
	}

	/**
	 * Formats the work item's id for messages in the user's time zone, taking the item from this
	 * operation when it is being saved.
	 */
	private String getWorkItemId(ISaveOperationParameter saveOperationParameter, UUID itemId) throws TeamRepositoryException {
		IWorkItem workItem = findWorkItem(saveOperationParameter, itemId);
		return WorkItemTextUtilities.formatWorkItemId(workItem, saveOperationParameter.getUserTimeZone());
	}

	/**
	 * Work items saved in the same operation are taken from their new states; any other work item
	 * is resolved from the repository with the full profile.
	 */
	private IWorkItem findWorkItem(ISaveOperationParameter saveOperationParameter, UUID itemId) throws TeamRepositoryException {
		IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(itemId, null);
		ISaveParameter parameter = saveOperationParameter.findSaveParameter(handle);
		if (parameter != null) {
			return (IWorkItem) parameter.getNewState();
		}
		return (IWorkItem) saveOperationParameter.getAuditableCommon().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
	}

	/**
	 * A reference that is not an item reference never references the auditable.
	 */
	private boolean references(IAuditableHandle auditable, IReference reference) {
		if (!reference.isItemReference()) {
			return false;
		}
		IItemHandle handle = ((IItemReference) reference).getReferencedItem();
		// Compares item ids only, so a reference to any state of the item counts.
		return auditable.sameItemId(handle);
	}

	/**
	 * Builds a fresh operation parameter that does not carry the advise-only flag. Each original
	 * save parameter is paired with a copy of the saved state at the same index. Each new
	 * SaveParameter is created against parameter and is not kept in a local variable.
	 */
	private ISaveOperationParameter createUpdatedSaveOperationParameter(ISaveOperationParameter saveOperationParameter, MultiSaveResultDTO result) {
		SaveOperationParameter parameter = new SaveOperationParameter(saveOperationParameter.getAuditableCommon(), saveOperationParameter.getUserTimeZone(),
				saveOperationParameter.isImport());
		for (int i = 0; i < saveOperationParameter.getSaveParameters().size(); i++) {
			ISaveParameter saveParameter = (ISaveParameter) saveOperationParameter.getSaveParameters().get(i);
			SaveResultDTO saveResult = (SaveResultDTO) result.getSaveResults().get(i);
			IAuditable newState = (IAuditable) EMFHelper.copy(saveResult.getUpdatedState());
			new SaveParameter(parameter, saveParameter.getOperationId(), newState, saveParameter.getNewReferences(), saveParameter.getOldState(), saveParameter
					.getWorkflowAction(), saveParameter.getNewProcessArea(), saveParameter.getNewDevelopmentLine(), saveParameter.getOldProcessArea(), saveParameter
					.getOldDevelopmentLine(), ((SaveParameter) saveParameter).getAttachments(), ((SaveParameter) saveParameter).getDeletedAttachments(), saveParameter
					.getAdditionalSaveParameters());
		}
		return parameter;
	}

	private IWorkItemRepositoryService getWorkItemRepositoryService() {
		return (IWorkItemRepositoryService) this;
	}

	/**
	 * Makes each returned state match the profile the client sent: every feature unset on the
	 * client's auditable is unset on the returned state too. The state is copied once, at the
	 * first such feature, so the original updated state object is not altered.
	 */
	private void adaptProfiles(MultiSaveResultDTO result, MultiSaveParameterDTO multiSaveParameter) {
		List<SaveParameterDTO> saveParameterDTOs = multiSaveParameter.getSaveParameters();
		for (int i = 0; i < saveParameterDTOs.size(); i++) {
			SaveParameterDTO saveParameterDTO = saveParameterDTOs.get(i);
			SaveResultDTO saveResult = (SaveResultDTO) result.getSaveResults().get(i);
			boolean copied = false;
			EObject eUpdatedState = (EObject) saveResult.getUpdatedState();
			List<EStructuralFeature> features = ((EObject) saveParameterDTO.getAuditable()).eClass().getEAllStructuralFeatures();
			for (EStructuralFeature feature : features) {
				if (!((EObject) saveParameterDTO.getAuditable()).eIsSet(feature)) {
					if (!copied) {
						eUpdatedState = (EObject) EMFHelper.copy(eUpdatedState);
						saveResult.setUpdatedState((IAuditable) eUpdatedState);
						copied = true;
					}
					eUpdatedState.eUnset(feature);
				}
			}
		}
	}

	private MultiSaveResultDTO createMultiSaveResult(List results) {
		MultiSaveResultDTO result = RcpFactory.eINSTANCE.createMultiSaveResultDTO();
		result.getSaveResults().addAll(results);
		return result;
	}

	/**
	 * A null status leaves the participant status null; null link or attachment collections add
	 * nothing.
	 */
	private SaveResultDTO createSaveResult(IStatus status, IAuditable updatedState, Collection updatedLinks, List<IAttachment> updatedAttachments) {
		SaveResultDTO result = RcpFactory.eINSTANCE.createSaveResultDTO();
		result.setInternalParticipantStatus(createStatusResult(status));
		result.setUpdatedState(updatedState);
		if (updatedLinks != null) {
			result.getUpdatedLinks().addAll(updatedLinks);
		}
		if (updatedAttachments != null) {
			result.getUpdatedAttachments().addAll(updatedAttachments);
		}
		return result;
	}

	/**
	 * Carries only the reconcile report, which save later uses for the automatic merge attempt.
	 */
	private SaveResultDTO createSaveFailedResult(IReconcileReport reconcileReport) {
		SaveResultDTO result = RcpFactory.eINSTANCE.createSaveResultDTO();
		result.setReconcileReport(reconcileReport);
		return result;
	}

	private StatusResultDTO createStatusResult(IStatus status) {
		if (status == null) {
			return null;
		}
		StatusResultDTO statusResult = RcpFactory.eINSTANCE.createStatusResultDTO();
		statusResult.setSeverity(status.getSeverity());
		statusResult.setMessage(status.getMessage());
		statusResult.setCode(status.getCode());
		statusResult.setException(createExceptionDTO(status.getException()));
		return statusResult;
	}

	/**
	 * Converts the cause chain recursively. TeamRepositoryException data is kept only when it is
	 * an EMF object.
	 */
	private ExceptionDTO createExceptionDTO(Throwable exception) {
		if (exception == null) {
			return null;
		}
		ExceptionDTO exceptionDTO = RcpFactory.eINSTANCE.createExceptionDTO();
		exceptionDTO.setClazz(exception.getClass().getName());
		exceptionDTO.setMessage(exception.getMessage());
		exceptionDTO.setCause(createExceptionDTO(exception.getCause()));
		if (exception instanceof TeamRepositoryException) {
			Object data = ((TeamRepositoryException) exception).getData();
			if (data instanceof EObject) {
				exceptionDTO.setData(data);
			}
		}
		return exceptionDTO;
	}

	/**
	 * Builds a conflict report. The base is the state the client edited, the incoming side is the
	 * current stored item, the outgoing side is the client's copy, and the merge result starts as
	 * a working copy of the current item. Only properties in the auditable's computed profile are
	 * fetched.
	 */
	private IReconcileReport reconcileWithCurrent(IAuditable auditable) throws TeamRepositoryException {
		checkType(auditable);
		Assert.isTrue(auditable.isWorkingCopy());
		ReconcileReport report = RepositoryFactory.eINSTANCE.createReconcileReport();
		String[] properties = ItemProfile.computeProfile(auditable).getPropertiesArray();
		@SuppressWarnings("unchecked")
		IAuditableHandle stateHandle = (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(),
				((Auditable) auditable).getWorkingCopyPredecessor());
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Without a predecessor, the last entry returned by fetchAllStates is used as the base.
		if (stateHandle.getStateId() == null) {
			IAuditableHandle[] states = service.fetchAllStates(stateHandle);
			stateHandle = states[states.length - 1];
		}
		report.setBase(service.fetchState(stateHandle, properties));
		report.setIncoming((IAuditable) service.fetchItem(auditable.getItemHandle(), properties));
		report.setOutgoing(auditable);
		report.setMergeResult((IAuditable) ((IAuditable) service.fetchItem(auditable.getItemHandle(), properties)).getWorkingCopy());
		report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);
		return report;
	}

	/**
	 * Only items from the work item namespace may be saved or reconciled; any other item fails the
	 * assertion.
	 */
	private void checkType(IAuditable auditable) {
		Assert.isTrue("com.ibm.team.workitem".equals(auditable.getItemType().getNamespaceURI())); //$NON-NLS-1$
	}

	/**
	 * Completes a client copy before saving. New categories and unsent deliverable iterations get
	 * defaults; older clients get time code migration, and clients not compatible with
	 * CLIENT_CONFIG_603 get an explicit external URI. A partial item then has every unset property
	 * filled from its predecessor state.
	 */
	private void extendToFullState(IAuditable auditable) throws TeamRepositoryException {
		// Only brand-new categories, those without a predecessor, receive the defaults below.
		if (auditable instanceof ICategory && ((Auditable) auditable).getWorkingCopyPredecessor() == null) {
			if (is30Client() && !auditable.isPropertySet(ICategory.READ_ACCESS_ENABLED_PROPERTY)) {
				// 3.0 Clients do not see the new attribute
				PropertyUtil.set(auditable, ICategory.READ_ACCESS_ENABLED_PROPERTY, Boolean.FALSE);
			}
			if (!auditable.isPropertySet(ICategory.DEFAULT_CATEGORY_PROPERTY)) {
				PropertyUtil.set(auditable, ICategory.DEFAULT_CATEGORY_PROPERTY, Boolean.FALSE);
			}
		}
		// Time sheet entries from old clients that lack a time code are passed to the migration
		// helper.
		if (auditable instanceof ITimeSheetEntry && is30Client() && !auditable.isPropertySet(ITimeSheetEntry.TIME_CODE_ID_PROPERTY)) {
			new WorkItemMigrationHandler.TimeCodeMigrationHelper((IWorkItemServer) getService(IWorkItemServer.class)).updateTimeSheetEntry((ITimeSheetEntry) auditable);
		}
		if (auditable instanceof IDeliverable && !auditable.isPropertySet(IDeliverable.ITERATION_PROPERTY)) {
			// keep the iteration of the stored state when it was not sent
			IIterationHandle initialIterationHandle = null;
			try {
				IDeliverableHandle handle = (IDeliverableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(), null);
				IDeliverable deliverable = (IDeliverable) getAuditableServer().resolveAuditable(handle, ItemProfile.createFullProfile(auditable.getItemType()), null);
				initialIterationHandle = deliverable.getIteration();
			} catch (TeamRepositoryException e) {
				// ignore, the item may be new
			}
			// A new deliverable ends up with an explicitly null iteration, so the property counts
			// as set afterwards.
			PropertyUtil.set(auditable, IDeliverable.ITERATION_PROPERTY, initialIterationHandle);
		}
		// Clients not compatible with RestUtils.CLIENT_CONFIG_603 that omit the external URI get
		// it explicitly set to null.
		if (auditable instanceof IAttribute && !auditable.isPropertySet(IAttribute.EXTERNAL_URI_PROPERTY)
				&& !RestUtils.isClientVersionCompatible(RestUtils.CLIENT_CONFIG_603)) {
			PropertyUtil.set(auditable, IAttribute.EXTERNAL_URI_PROPERTY, null);
		}

		// A complete item needs nothing from the stored state.
		if (auditable.isComplete())
			return;
		@SuppressWarnings("unchecked")
		IAuditableHandle baseHandle = (IAuditableHandle) auditable.getItemType().createItemHandle(auditable.getItemId(),
				((Auditable) auditable).getWorkingCopyPredecessor());
		// The predecessor state is fetched with the full profile. Every property still unset after
		// the defaults above is copied from it, so the saved item is whole.
		IAuditable baseState = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(baseHandle, ItemProfile.createFullProfile(
				auditable.getItemType()).getPropertiesArray());
		for (Iterator iter = AuditablesHelper.allProperties(baseState.getItemType()).iterator(); iter.hasNext();) {
			String property = (String) iter.next();
			if (!auditable.isPropertySet(property)) {
				Object value = PropertyUtil.get(baseState, property);
				EStructuralFeature feature = PropertyUtil.getFeature(auditable, property);
				// Containment values are copied because EMF containment would otherwise move the
				// objects out of the fetched state into the new one.
				if (PropertyUtil.isContainment(feature)) {
					if (feature.isMany() && value instanceof Collection) {
						value = EMFHelper.copy((Collection) value);
					} else {
						value = EMFHelper.copy(value);
					}
				}
				PropertyUtil.set(auditable, property, value);
			}
		}
	}

	/**
	 * True when the client reported a configuration version that fully matches one of the
	 * old-version patterns; a missing version gives false.
	 */
	private boolean is30Client() {
		String version = getRequestingConfigurationVersionFor("com.ibm.team.rtc");
		if (version != null) {
			for (Pattern p : ALLOWABLE_OLD_VERSIONS) {
				Matcher m = p.matcher(version);
				if (m.matches()) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isAdviseOnly(ISaveParameter saveParameter) {
		return ((SaveOperationParameter) saveParameter.getSaveOperationParameter()).isAdviseOnly();
	}

	/**
	 * Keeps team area read-access contexts in line with the category. If the flag flipped, all
	 * teams of the new category are enabled, or all teams of the old one disabled. If it stays on,
	 * only added teams are enabled and removed ones disabled. A new category counts as changed
	 * only when created with read access on.
	 */
	private void updateReadAccessEnablement(ICategory oldCategory, ICategory newCategory) throws TeamRepositoryException {
		if (hasReadAccessChanged(oldCategory, newCategory)) {
			if (newCategory.isReadAccessEnabled()) {
				updateReadAccessEnablement(newCategory.getAssociatedTeamAreas(), true);
			} else {
				updateReadAccessEnablement(oldCategory.getAssociatedTeamAreas(), false);
			}
			scheduleWorkItemUpdate(newCategory);
		} else {
			// When read access stays off, changes to the team list need no context updates.
			if (newCategory.isReadAccessEnabled()) {
				ItemHandleAwareHashSet<ITeamAreaHandle> added = new ItemHandleAwareHashSet<ITeamAreaHandle>(newCategory.getAssociatedTeamAreas());
				added.removeAll(new ItemHandleAwareHashSet<ITeamAreaHandle>(oldCategory.getAssociatedTeamAreas()));
				updateReadAccessEnablement(added, true);
				ItemHandleAwareHashSet<ITeamAreaHandle> removed = new ItemHandleAwareHashSet<ITeamAreaHandle>(oldCategory.getAssociatedTeamAreas());
				removed.removeAll(new ItemHandleAwareHashSet<ITeamAreaHandle>(newCategory.getAssociatedTeamAreas()));
				updateReadAccessEnablement(removed, false);
				if (!added.isEmpty() || !removed.isEmpty()) {
					scheduleWorkItemUpdate(newCategory);
				}
			}
		}
	}

	private void scheduleWorkItemUpdate(ICategory category) {
		// do the work items in background
		UpdateReadPermissionsTask.queue(getTransactionService(), Collections.singletonList(category));
	}

	/**
	 * Enables or disables the read-access context of each team area for this service's component.
	 * An empty collection returns before the process service is looked up.
	 */
	private void updateReadAccessEnablement(Collection<ITeamAreaHandle> teamAreas, boolean enable) throws TeamRepositoryException {
		if (teamAreas.isEmpty()) {
			return;
		}
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		for (ITeamAreaHandle teamAreaHandle : teamAreas) {
			if (enable) {
				processService.enableTeamAreaReadAccessContext(teamAreaHandle, getComponentId());
			} else {
				processService.disableTeamAreaReadAccessContext(teamAreaHandle, getComponentId());
			}
		}
	}

	/**
	 * XOR is true exactly when the flag differs, for example old true and new false.
	 */
	private boolean hasReadAccessChanged(ICategory oldCategory, ICategory newCategory) {
		if (oldCategory == null) {
			return newCategory.isReadAccessEnabled();
		}
		return oldCategory.isReadAccessEnabled() ^ newCategory.isReadAccessEnabled();
	}

	@Deprecated
	public ChangeLogDTO[] computeHistory(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
		IWorkItemHistoryService workItemHistoryService = (IWorkItemHistoryService) getService(IWorkItemHistoryService.class);
		return workItemHistoryService.computeHistory(workItemHandle, false);
	}

	@Deprecated
	public ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItemHandle, UUID from) throws TeamRepositoryException {
		IWorkItemHistoryService workItemHistoryService = (IWorkItemHistoryService) getService(IWorkItemHistoryService.class);
		return workItemHistoryService.computePartialHistory(workItemHandle, from);
	}

	@Deprecated
	public void synchronizeConfiguration(final IProcessAreaHandle processArea) throws TeamRepositoryException {
		// The class-wide lock serialises synchronisation among all instances in this JVM, and each
		// run uses its own transaction.
		synchronized (WorkItemRepositoryService.class) {
			runInTransaction(false, new ITransactionRunnable<Object>() {
				public Object run() throws TeamRepositoryException {
					WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(WorkItemRepositoryService.this, IWorkItemServer.class);
					workItemServer.synchronizeConfiguration(processArea, null);
					return null;
				}
			});
		}
	}

	@Deprecated
	public void clearConfigurationCaches(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		WorkItemServer workItemServer = (WorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		workItemServer.clearConfigurationCaches(projectArea);
	}

	/**
	 * One entry per handle, null where fetchNewer finds nothing newer.
	 */
	public IAuditable[] fetchAnyNewer(IAuditableHandle[] stateHandles, String[] requiredProperties) throws TeamRepositoryException {
		IAuditable[] result = new IAuditable[stateHandles.length];
		for (int i = 0; i < stateHandles.length; i++) {
			result[i] = fetchNewer(stateHandles[i], requiredProperties);
		}
		return result;
	}

	/**
	 * A handle without a state id always fetches the current item. With a state id, the current
	 * item is fetched only when a newer state exists; otherwise the method returns null.
	 */
	public IAuditable fetchNewer(IAuditableHandle stateHandle, String[] requiredProperties) throws TeamRepositoryException {
		if (stateHandle.getStateId() == null) {
			return (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(stateHandle, requiredProperties);
		}
		if (!hasNewer(stateHandle))
			return null;
		return (IAuditable) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(stateHandle, requiredProperties);
	}

	/**
	 * Runs an existence query for a handle without a state and a newer-state query otherwise, and
	 * reports whether the query yields anything. The iterator is closed in every case.
	 */
	private boolean hasNewer(IAuditableHandle stateHandle) throws TeamRepositoryException {
		QueryIterator<IAuditableHandle> iter;
		if (stateHandle.getStateId() == null) {
			iter = WorkItemQueries.exists(getAuditableServer(), stateHandle);
		} else {
			iter = WorkItemQueries.newer(getAuditableServer(), stateHandle);
		}
		try {
			return iter.hasNext(null);
		} finally {
			iter.close();
		}
	}

	/**
	 * Suggests a category from full-text duplicates of the summary and content within the project
	 * area. An existing work item is compared through its reference, and a new one by text alone.
	 * FulltextHelper picks the top category for the authenticated contributor. Failing that, the
	 * project's only category is returned if it is neither archived nor filtered, and otherwise
	 * null.
	 */
	@Override
	public ICategoryHandle guessCategory(IProjectAreaHandle projectArea, IWorkItemHandle workItem, String summary, String content) throws TeamRepositoryException {
		UUID[] permissionContext = new UUID[] { projectArea.getItemId() };
		IFullTextService fulltextService = (IFullTextService) getService(IFullTextService.class);
		IScoredResult[] duplicates;
		if (workItem != null) {
			URIReference uriReference = FulltextHelper.createPartialURIReference(workItem, getAuditableServer());
			duplicates = fulltextService.findDuplicateByReference(uriReference.getURI().toString(), summary, content, FulltextHelper.WORKITEM_TYPE,
					new String[] { FulltextHelper.WORKITEM_TYPE }, permissionContext);
		} else {
			duplicates = fulltextService.findDuplicate(summary, content, FulltextHelper.WORKITEM_TYPE, new String[] { FulltextHelper.WORKITEM_TYPE }, permissionContext);
		}
		ICategoryHandle topCategory = FulltextHelper.getTopCategory(projectArea, getAuthenticatedContributor(), duplicates, getAuditableServer());
		if (topCategory == null) {
			// see if there is only one category defined, then use it as a default
			List<ICategory> categories = ((IWorkItemServer) getService(IWorkItemServer.class)).findCategories(projectArea, ICategory.FULL_PROFILE, null);
			if (categories.size() == 1 && !categories.get(0).isArchived() && !categories.get(0).isFiltered()) {
				return categories.get(0);
			}
		}
		return topCategory;
	}

	/**
	 * The configured size is in megabytes: 10 gives 10 × 1024 × 1024 = 10485760 bytes. The long
	 * factors keep large values from overflowing int.
	 */
	public long fetchMaxAttachmentSize() throws TeamRepositoryException {
		Integer property = (Integer) getConfigurationProperty("attachment.max.size"); //$NON-NLS-1$
		return property.intValue() * 1024L * 1024L;
	}

	/**
	 * Lists the work item type ids allowed in the process area. When a workflow id is given, the
	 * type-change action must be permitted, or nothing is returned. Each type maps to a type
	 * action, and types whose action is denied are dropped. If changing the workflow is denied,
	 * types with a different workflow are dropped as well.
	 */
	public String[] findAvailableWorkItemTypes(IProcessAreaHandle processArea, String oldWorkflowId) throws TeamRepositoryException {
		IAuditableServer auditableServer = getAuditableServer();
		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		if (oldWorkflowId != null) {
			boolean[] changeAllowed = checkPermissions(processArea, "com.ibm.team.workitem.operation.workItemSave", Arrays.asList(SaveActionCalculator.getTypeChangeAction()), false);
			if (!changeAllowed[0]) {
				return new String[] {};
			}
		}
		IProcessArea resolvedArea = (IProcessArea) auditableServer.resolveAuditable(processArea, ItemProfile.PROCESS_AREA_DEFAULT, null);
		List<IWorkItemType> types = workItemServer.findWorkItemTypes(resolvedArea.getProjectArea(), null);
		List<String> actions = new ArrayList<String>();
		for (IWorkItemType type : types) {
			actions.add(SaveActionCalculator.getTypeAction(type.getIdentifier()));
		}
		int oldWorkflowIdIndex = -1;
		if (oldWorkflowId != null) {
			// The workflow action sits after all type actions, at index 3 for three types. The i <
			// types.size() check below keeps it from being read as a type.
			oldWorkflowIdIndex = actions.size();
			actions.add(SaveActionCalculator.getWorkflowChangeAction());
		}
		boolean[] allowed = checkPermissions(processArea, "com.ibm.team.workitem.operation.workItemSave", actions, false);
		boolean checkWorkflow = oldWorkflowId != null && !allowed[oldWorkflowIdIndex];
		List<String> filtered = new ArrayList<String>();
		for (int i = 0; i < allowed.length; i++) {
			if (allowed[i] && i < types.size()) {
				IWorkItemType type = types.get(i);
				if (!(checkWorkflow && workflowDiffers(oldWorkflowId, type))) {
					filtered.add(type.getIdentifier());
				}
			}
		}
		return filtered.toArray(new String[filtered.size()]);
	}

	public int findMaxWorkItemId() throws TeamRepositoryException {
		return findMaxId(MAX_WORKITEM_ID_QUERY);
	}

	public int findMaxAttachmentId() throws TeamRepositoryException {
		return findMaxId(MAX_ATTACHMENT_ID_QUERY);
	}

	public boolean allowProcessScripts() throws TeamRepositoryException {
		return getBooleanConfigProperty("process.scripts.enabled"); //$NON-NLS-1$
	}

	/**
	 * Runs the max query through the internal transaction mediator. An empty result or a null max
	 * gives 0, so the first id handed out is 1.
	 */
	private int findMaxId(final IDataQuery maxIdQuery) throws TeamRepositoryException {
		IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
		return ((Integer) transactionService.runInTransaction(true, new IRepositoryRunnable<Integer>() {
			public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				IComponentMetadataProviderManagerService cmpms = (IComponentMetadataProviderManagerService) getService(IComponentMetadataProviderManagerService.class);
				IMappingService mappingService = (IMappingService) getService(IMappingService.class);
				List<Object[]> result = txMediator.queryData(cmpms, mappingService, (AstQuery) maxIdQuery, IQueryService.EMPTY_PARAMETERS, Boolean.FALSE, new UUID[] {});
				Number max = result.isEmpty() ? null : (Number) result.get(0)[0];
				return max == null ? 0 : max.intValue();
			};
		}));
	}

	/**
	 * The reference comparison first treats two nulls, or the same instance, as equal; otherwise
	 * equals decides.
	 */
	private boolean workflowDiffers(String oldWorkflowId, IWorkItemType newType) {
		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		WorkflowManager workflowManager = (WorkflowManager) workItemServer.getWorkflowManager();
		String newWorkflowId = workflowManager.getWorkflowIdForCategory(newType.getProjectArea(), newType.getCategory(), false, null);
		return oldWorkflowId != newWorkflowId && (oldWorkflowId == null || !oldWorkflowId.equals(newWorkflowId));
	}

	/**
	 * Fetches the complete process area and asks its server process which actions are permitted,
	 * returning one boolean per action in order. projectPermission selects the overload that is
	 * called without the area.
	 */
	private boolean[] checkPermissions(IProcessAreaHandle handle, String operationId, List<String> actions, boolean projectPermission) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle,
				IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
		if (projectPermission) {
			return serverProcess.getPermittedActions(operationId, actions.toArray(new String[actions.size()]));
		} else {
			return serverProcess.getPermittedActions(processArea, operationId, actions.toArray(new String[actions.size()]));
		}
	}

	/**
	 * compareAndSet with the value just read replaces it with the database maximum. If another
	 * node changed the value in between, that value is kept instead.
	 */
	private void initializeDistributedIdValues() throws TeamRepositoryException {
		// Initialize the distributed values
		Integer oldValue = (Integer) fDistributedMaxWorkItemIdValue.get();
		fDistributedMaxWorkItemIdValue.compareAndSet(oldValue, findMaxWorkItemId());
		oldValue = (Integer) fDistributedMaxAttachmentIdValue.get();
		fDistributedMaxAttachmentIdValue.compareAndSet(oldValue, findMaxAttachmentId());
	}

	@Override
	protected void activate() {
		// Starts the post-save and post-delete participant registries, then creates the
		// distributed id values, the state map and the seeded ids. A TeamRepositoryException
		// during this setup is logged, and activation still completes.
		super.activate();
		WorkItemPostSaveParticipantRegistry.getInstance().start();
		WorkItemPostDeleteParticipantRegistry.getInstance().start();

		try {
			IDistributedOperationService distributedOperationService = (IDistributedOperationService) getService(IDistributedOperationService.class);
			// useMqtt reads a system property. Even when it is set, an unreachable broker falls
			// back to value holders of the distributed operation service.
			if (useMqtt()) {
				IMqttService mqttService = getMqttService();
				boolean brokerAvailable = mqttService.isBrokerAvailable();
				if (brokerAvailable) {
					getLog().info("MQTT broker available");
				} else {
					getLog().info("MQTT broker not available");
				}
				fDistributedMaxWorkItemIdValue = brokerAvailable ? (IDistributedValue) new AsynchronousDistributedNumber(getClass().getName() + ".maxWorkItemId", mqttService, new IntegerValueSerializer()) : (IDistributedValue) distributedOperationService.getValueHolder(getClass().getName() + ".maxWorkItemId", new IntegerValueSerializer()); //$NON-NLS-1$
				fDistributedMaxAttachmentIdValue = brokerAvailable ? (IDistributedValue) new AsynchronousDistributedNumber(getClass().getName() + ".maxAttachmentId", mqttService, new IntegerValueSerializer()) : (IDistributedValue) distributedOperationService.getValueHolder(getClass().getName() + ".maxAttachmentId", new IntegerValueSerializer()); //$NON-NLS-1$
			} else {
				fDistributedMaxWorkItemIdValue = distributedOperationService.getValueHolder(getClass().getName() + ".maxWorkItemId", new IntegerValueSerializer());//$NON-NLS-1$
				fDistributedMaxAttachmentIdValue = distributedOperationService.getValueHolder(getClass().getName() + ".maxAttachmentId", new IntegerValueSerializer());//$NON-NLS-1$
			}
			fDistributedProcessSpecItemsStates = distributedOperationService.getMap(getClass().getName() + ".processSpecItemsStates", new UUIDKeySerializer(),
					new UUIDValueSerializer());//$NON-NLS-1$
			initializeDistributedIdValues();
		} catch (TeamRepositoryException e) {
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getMessage(), e));
		}
	}

	@Override
	protected void deactivate() {
		// Stops the registries first, then destroys all three distributed objects. Any throwable
		// is logged, so super.deactivate still runs.
		WorkItemPostSaveParticipantRegistry.getInstance().stop();
		WorkItemPostDeleteParticipantRegistry.getInstance().stop();
		try {
			fDistributedMaxWorkItemIdValue.destroy();
			fDistributedMaxAttachmentIdValue.destroy();
			fDistributedProcessSpecItemsStates.destroy();
		} catch (Throwable e) {
			WorkItemServicePlugin.getDefault().log(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getMessage(), e));
		}
		super.deactivate();
	}

	/**
	 * For each work item, calls updateWorkItemType with the same type as old and new and then
	 * saves it. Only failures are reported, one result each. Unresolved items and items whose type
	 * is not found are skipped silently.
	 */
	public MultiSaveResultDTO updateWorkItemAttributes(IWorkItemHandle[] workItems) {
		IAuditableServer auditableServer = getAuditableServer();
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		MultiSaveResultDTO resultDTO = RcpFactory.eINSTANCE.createMultiSaveResultDTO();
		for (IWorkItemHandle handle : workItems) {
			try {
				IWorkItem workItem = (IWorkItem) auditableServer.resolveAuditable(handle, IWorkItem.SMALL_PROFILE.createExtension(IWorkItem.CUSTOM_ATTRIBUTE_PROPERTIES),
						null);
				if (workItem != null) {
					IWorkItem workingCopy = (IWorkItem) workItem.getWorkingCopy();
					IWorkItemType type = workItemServer.findWorkItemType(workingCopy.getProjectArea(), workingCopy.getWorkItemType(), null);
					if (type != null) {
						workItemServer.updateWorkItemType(workingCopy, type, type, null);
						IStatus status = workItemServer.saveWorkItem2(workingCopy, null, null);
						if (!status.isOK()) {
							SaveResultDTO result = createSaveResult(status, null, null, null);
							resultDTO.getSaveResults().add(result);
						}
					}
				}
			} catch (TeamRepositoryException e) {
				SaveResultDTO result = createSaveResult(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", e.getLocalizedMessage(), e), null, null, null);
				resultDTO.getSaveResults().add(result);
			}
		}
		return resultDTO;
	}

	/**
	 * Deletes each attachment under project advice. The first exception stops the loop and
	 * propagates, and earlier deletions stay done.
	 */
	@Override
	public void deleteAttachments(IAttachmentHandle[] attachments) throws TeamRepositoryException {
		// Null or empty input does nothing.
		if (attachments == null || attachments.length <= 0) {
			return;
		}
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		for (IAttachmentHandle cur : attachments) {
			deleteAttachment(cur, itemService, linkService);
		}
	}

	/**
	 * Deletes work items one at a time and returns a status per handle in input order. Null or
	 * empty input yields a single OK status. Exceptions do not stop the loop: each becomes a
	 * WARNING, with the operation report attached when the exception carries one as data.
	 */
	@Override
	public StatusResultDTO[] deleteWorkItems(IWorkItemHandle[] workItems) throws TeamRepositoryException {
		if (workItems == null || workItems.length == 0) {
			return new StatusResultDTO[] { createStatusResult(Status.OK_STATUS) };
		}
		final IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		StatusResultDTO[] result = new StatusResultDTO[workItems.length];
		for (int idx = 0; idx < workItems.length; ++idx) {
			IWorkItemHandle cur = (IWorkItemHandle) workItems[idx];
			try {
				IOperationReport report = deleteWorkItem(cur, itemService);
				// A null report, for example from an item that no longer exists, maps to OK.
				result[idx] = report == null ? createStatusResult(Status.OK_STATUS) : createStatusResult(new Status(report.getSeverity(),
						"com.ibm.team.workitem.service", report.getDescription()));
				result[idx].setOperationReport(report);
			} catch (TeamRepositoryException ex) {
				result[idx] = createStatusResult(new Status(IStatus.WARNING, "com.ibm.team.workitem.service", ex.getLocalizedMessage(), ex));
				Object data = ex.getData();
				if (data instanceof IOperationReport) {
					result[idx].setOperationReport((IOperationReport) data);
				}
			}
		}
		return result;
	}

	/**
	 * Advises the saveAttachment project operation with the delete action on the attachment's
	 * project area. When it is allowed, run deletes the attachment item, its full-text entry and
	 * every link found from it.
	 */
	private void deleteAttachment(final IAttachmentHandle attachmentHandle, final IRepositoryItemService itemService, final ILinkServiceLibrary linkService)
			throws TeamRepositoryException {
		IAuditableServer auditableServer = getAuditableServer();
		IAttachment attachment = (IAttachment) itemService.fetchItem(attachmentHandle, IAttachment.SMALL_PROFILE.getPropertiesArray());
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(attachment.getProjectArea(), ItemProfile.PROJECT_AREA_DEFAULT.getPropertiesArray());
		ProjectOperation operation = new ProjectOperation("com.ibm.team.workitem.server.saveAttachment", null, projectArea) { //$NON-NLS-1$

			/*
			 * (non-Javadoc)
			 * @see com.ibm.team.process.common.advice.ProjectOperation#run(com.ibm.team.process.common.IBehaviorConfiguration, org.eclipse.core.runtime.IProgressMonitor)
			 */
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				plainDeleteAttachment(attachmentHandle, itemService, auditableServer);
				plainDeleteAttachmentLinks(attachmentHandle, linkService);
				return null;
			}

			public String[] getActions() {
				return new String[] { "delete" }; //$NON-NLS-1$
			}
		};
		IAuditableCommonProcess process = auditableServer.getProcess(projectArea, null);
		process.adviseAndExecute(operation, null);

	}

	private void plainDeleteAttachment(final IAttachmentHandle attachment, IRepositoryItemService itemService, IAuditableServer auditableServer)
			throws TeamRepositoryException {
		itemService.deleteItem(attachment);
		IFullTextService fullTextService = (IFullTextService) getService(IFullTextService.class);
		URIReference relativeRef = FulltextHelper.createPartialURIReference(attachment, auditableServer);
		fullTextService.delete(relativeRef, null);
	}

	private void plainDeleteAttachmentLinks(IAttachmentHandle attachment, ILinkServiceLibrary linkService) throws TeamRepositoryException {
		IItemReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(attachment);
		// All link pages from here on are collected and deleted in one call.
		ILinkQueryPage linksPage = linkService.findLinks(reference);
		linkService.deleteLinks(linksPage.getAllLinksFromHereOn());
	}

	/**
	 * Returns null for an item that no longer exists. Otherwise it advises the workItemDelete
	 * operation on the work item's process area inside a transaction. run deletes the item and
	 * tries to remove CALM back links, and the post-delete task is notified in the same
	 * transaction.
	 */
	private IOperationReport deleteWorkItem(final IWorkItemHandle workItemHandle, final IRepositoryItemService itemService) throws TeamRepositoryException {
		IAuditableServer auditableServer = getAuditableServer();
		IWorkItem workItem;
		try {
			// The small profile is enough to find the process area and to delete the item.
			workItem = (IWorkItem) itemService.fetchItem(workItemHandle, IWorkItem.SMALL_PROFILE.getPropertiesArray());
		} catch (ItemNotFoundException e) {
			return null;
		}
		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		IProcessAreaHandle processAreaHandle = workItemServer.findProcessArea(workItem, null);
		IProcessArea processArea = (IProcessArea) itemService.fetchItem(processAreaHandle, ItemProfile.PROCESS_AREA_DEFAULT.getPropertiesArray());
		AdvisableOperation operation = new AdvisableOperation("com.ibm.team.workitem.operation.workItemDelete", null, processArea) { //$NON-NLS-1$

			@Override
			public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
				itemService.deleteItem(workItem);
				tryDeleteCalmBackLinks(workItem);
				return null;
			}

			@Override
			public String[] getActions() {
				return new String[] { "delete" }; //$NON-NLS-1$
			}

		};
		final IAuditableCommonProcess process = (IAuditableCommonProcess) auditableServer.getProcess(processArea, null);
		return (IOperationReport) runInTransaction(false, new ITransactionRunnable<IOperationReport>() {

			@Override
			public IOperationReport run() throws TeamRepositoryException {
				IOperationReport report = process.adviseAndExecute(operation, null);
				// save post delete task, which is only committed if transaction commits
				WorkItemPostDeleteTask.notifyPostDelete(workItem, getTransactionService());
				return report;
			}
		});

	}

	/**
	 * Makes a best effort for each distinct remote URI that CALM-typed links from the work item
	 * point to. It sends one REMOVE change per link to the back-link updater with problems
	 * ignored. TeamRepositoryExceptions are logged as a warning and not rethrown.
	 */
	private void tryDeleteCalmBackLinks(final IWorkItem item) throws TeamRepositoryException {
		final boolean ignoreProblems = true;
		String workItemLocation = Location.namedLocation(item, getPublicRepositoryURL()).toString();
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IHttpClient httpAccess = ((IHttpService) getService(IHttpService.class)).getHttpClient(!ignoreProblems);
		try {
			IItemReference reference = IReferenceFactory.INSTANCE.createReferenceToItem(item);
			ILinkQueryPage linksPage = linkService.findLinksBySource(reference);
			// Typically there is one link per remote resource, but there might be several links
			// which all target
			// the same remote resource.
			// For the purpose of CALM change we first collect a list of unique target URIs to which
			// we have links from the work item
			Map<URI, Set<ILink>> targets = new HashMap<URI, Set<ILink>>();
			for (ILink curLink : linksPage.getAllLinksFromHereOn()) {
				if (CALMLinkTypeInformationRegistry.hasLinkTypeInformation(curLink.getLinkType())) {
					IReference targetRef = curLink.getTargetRef();
					// Only URI targets are collected; item targets are skipped.
					if (!targetRef.isURIReference()) {
						continue;
					}
					URI uri = ((IURIReference) targetRef).getURI();
					if (!targets.containsKey(uri)) {
						targets.put(uri, new HashSet<ILink>());
					}
					targets.get(uri).add(curLink);
				}
			}

			for (URI targetUri : targets.keySet()) {
				CALMBackLinkUpdater backLinkUpdater = new CALMBackLinkUpdater(workItemLocation, ""); //$NON-NLS-1$
				Collection<CALMBackLinkUpdater.BackLinkChange> backLinkChanges = new HashSet<CALMBackLinkUpdater.BackLinkChange>();

				for (ILink curLink : targets.get(targetUri)) {
					backLinkChanges.add(new CALMBackLinkUpdater.BackLinkChange(targetUri.toString(), curLink.getLinkTypeId(), CALMBackLinkUpdater.OperationType.REMOVE));
				}
				backLinkUpdater.updateBacklinks(httpAccess, backLinkChanges, ignoreProblems);
			}
		} catch (TeamRepositoryException ex) {
			WorkItemServicePlugin.getDefault().log(
					new Status(IStatus.WARNING, "com.ibm.team.workitem.service", Messages.getServerString("WorkItemRepositoryService.ERROR_CLEANUP_BACKLINKS"), ex));
		}
	}

	@Override
	public int getNextWorkItemId() throws TeamRepositoryException {
		return getNextId(true);
	}

	@Override
	public int getNextAttachmentId() throws TeamRepositoryException {
		return getNextId(false);
	}

	/**
	 * Increments the cluster counter without locks. It reads the value and computes the next one,
	 * which comes from the database maximum when the value is unset (max 41 gives 42). A
	 * compare-and-set then commits it, and on a lost race the loop retries with the newer value.
	 * An interrupted thread ends with a TeamRepositoryException wrapping an InterruptedException.
	 */
	private int getNextId(boolean forWorkItems) throws TeamRepositoryException {
		IDistributedValue<Integer, TeamRepositoryException> value = forWorkItems ? fDistributedMaxWorkItemIdValue : fDistributedMaxAttachmentIdValue;

		while (!Thread.currentThread().isInterrupted()) {
			Integer oldValue = value.get();
			Integer newValue;
			if (oldValue == null) {
				newValue = 1 + ((forWorkItems) ? findMaxWorkItemId() : findMaxAttachmentId());
			} else {
				newValue = oldValue + 1;
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug("Updating from old value: " + oldValue + " to new value: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
			}
			boolean updated = value.compareAndSet(oldValue, newValue);
			if (updated) {
				return newValue;
			}
			if (getLog().isDebugEnabled()) {
				getLog().debug("Update failed. Another node updated the work item id first.  Retry"); //$NON-NLS-1$
			}
		}
		throw new TeamRepositoryException(new InterruptedException());
	}

	@Override
	public void setChangeEventModifiedTime(IChangeEvent changeEvent, Timestamp modifiedTime) throws TeamRepositoryException {
		IChangeEventModifiedTimeService changeEventModifiedTimeService = (IChangeEventModifiedTimeService) getService(IChangeEventModifiedTimeService.class);
		changeEventModifiedTimeService.setChangeEventModifiedTime(changeEvent, modifiedTime);
	}

	/**
	 * Runs fetchTags with administrator rights through TeamServiceContext.runAsAdmin.
	 */
	public String[] fetchAllTags(final IAttribute attribute) throws TeamRepositoryException {
		return (String[]) TeamServiceContext.runAsAdmin(new ITransactionRunnable<String[]>() {
			public String[] run() throws TeamRepositoryException {
				return fetchTags(attribute);
			}
		});
	}

	/**
	 * Each row is a stored tag string that SeparatedStringList.parse splits into individual tags
	 * appended to the list, with no de-duplication here. The iterator is closed even on failure.
	 */
	private String[] fetchTags(IAttribute attribute) throws TeamRepositoryException {
		QueryIterator<String> iter = WorkItemQueries.distinctWorkItemTags(getAuditableServer(), attribute);
		Collection<String> tags = new ArrayList<String>();
		try {
			while (iter.hasNext(null)) {
				SeparatedStringList.parse(tags, (String) iter.next(null));
			}
		} finally {
			iter.close();
		}
		return (String[]) tags.toArray(new String[tags.size()]);
	}

	protected IMqttService getMqttService() {
		return (IMqttService) getService(IMqttService.class);
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	/**
	 * Delegates to the work item server and URL-encodes a non-null result with UriUtil; null
	 * passes through unchanged.
	 */
	@Override
	public String getConfigurationManagementUriByLinkType(String projectAreaId, String workItemId, String linkTypeId) throws TeamRepositoryException {
		String configurationManagementUriByLinkType = null;
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		configurationManagementUriByLinkType = workItemServer.getConfigurationManagementUriByLinkType(projectAreaId, workItemId, linkTypeId);
		if (configurationManagementUriByLinkType != null) {
			configurationManagementUriByLinkType = UriUtil.encode(configurationManagementUriByLinkType);
		}
		return configurationManagementUriByLinkType;
	}

	@Override
	public String[] getConfigurationUrisForWorkItemForLinkTypes(String projectAreaId, String workItemId, String[] linkTypeIds) throws TeamRepositoryException {
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		String[] result = workItemServer.getConfigurationManagementUriForLinkTypes(projectAreaId, workItemId, linkTypeIds); // URIs
		for (int i = 0; i < result.length; i++) {
			if (result[i] != null) {
				result[i] = UriUtil.encode(result[i]);
			}
		} // encoded just like above
		return result;
	}

	@Override
	public boolean hasOSLCLinkTypeMappings(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IWorkItemServer workItemServer = (IWorkItemServer) WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
		return workItemServer.hasOSLCLinkTypeMappings(projectArea);
	}

	/**
	 * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
	 * case.
	 */
	protected boolean useMqtt() {
		return Boolean.getBoolean("workItemRepositoryService.useMqtt"); //$NON-NLS-1$
	}

	/**
	 * The value set cache is supplied from outside; isCacheInitialized reports whether this has
	 * happened yet.
	 */
	public void initializeValueSetCache(HttpFilteredValueSetProviderCacheManager.LRUCache<String, Object> cache) {
	    this.fFilteredValSetsCache = cache;
	}

	public boolean isCacheInitialized() {
	    if (this.fFilteredValSetsCache != null) {
		return true;
	    } else {
		return false;
	    }
	}

	public Object getCachedValueSet(String key) {
	    return this.fFilteredValSetsCache.get(key);
	}

	public void setCachedValueSet(String key, Object valueSet) {
	    this.fFilteredValSetsCache.put(key, valueSet);
	}

	public void removeCachedValueSet(String key) {
	    this.fFilteredValSetsCache.remove(key);
	}

	/**
	 * Switches for the filtered value set cache: enablement, maximum number of sets and duration,
	 * each read from this service's configuration properties.
	 */
	public boolean cacheHttpFilteredValueSets() {
	    return getBooleanConfigProperty("cache.http.filtered.value.sets.enabled"); //$NON-NLS-1$
	}

	public int maxCachedHttpFilteredValueSets() {
	    return getIntegerConfigProperty("cache.http.filtered.value.sets.maxsets"); //$NON-NLS-1$
	}

	public long httpFilteredValueSetCacheDuration() {
	    return getLongConfigProperty("cache.http.filtered.value.sets.duration"); //$NON-NLS-1$
	}

}
