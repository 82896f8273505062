/*
 * Compares test artifacts between two configurations, such as streams and baselines, and then
 * merges a selected set of differences into the target. A single-item diff finds the registered
 * IDiffHandler for the item type and classifies each changed section against the common ancestor.
 * A configuration-wide diff collects handles from both sides and drops those whose state matches
 * on both. It then fetches the rest in chunks and files each one as only in source, only in
 * target, or modified, with a conflict type. Accept, restore and resolve calls reuse results
 * cached through IDiffRepositoryService, check permissions, and copy items plus their missing
 * dependencies to the target. activate must run first because it sets the factory, the logger and
 * the operation registry.
 */
package com.ibm.rqm.common.service.internal.diff;

import com.ibm.rqm.common.diff.DiffContext;
import com.ibm.rqm.common.diff.DiffType;
import com.ibm.rqm.common.diff.IDiffHandler;
import com.ibm.rqm.common.diff.IDiffHandler.ItemSummaryQueryModelInfo;
import com.ibm.rqm.common.diff.ItemSummary;
import com.ibm.rqm.common.diff.util.DiffContextBuilder;
import com.ibm.rqm.common.diff.util.DiffFactory;
import com.ibm.rqm.common.diff.util.IConfigurationAwareCaller;
import com.ibm.rqm.common.diff.util.ItemHandleSet;
import com.ibm.rqm.common.diff.util.SetOperations;
import com.ibm.rqm.common.diff.util.monitor.DiffProgressMonitorFactory;
import com.ibm.rqm.common.diff.util.monitor.IDiffProgressMonitor;
import com.ibm.rqm.common.diff.util.monitor.IProgressStage;
import com.ibm.rqm.common.item.TransactionItemRepository;
import com.ibm.rqm.common.rest.diff.dto.DiffConfigurationItem;
import com.ibm.rqm.common.rest.diff.dto.DiffConfigurationResult;
import com.ibm.rqm.common.rest.diff.dto.DiffResult;
import com.ibm.rqm.common.rest.diff.dto.ItemModificationType;
import com.ibm.rqm.common.rest.diff.dto.SectionChangeType;
import com.ibm.rqm.common.rest.diff.dto.SectionDiff;
import com.ibm.rqm.common.rest.diff.dto.StatusCode;
import com.ibm.rqm.common.rest.diff.dto.TypedDiffConfigurationItemList;
import com.ibm.rqm.common.service.IDiffRepositoryService;
import com.ibm.rqm.common.service.IDiffRepositoryService.LinkSide;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.internal.diff.util.DependencyGraph;
import com.ibm.rqm.common.service.internal.rest.diff.DiffHandlerRegistryReader;
import com.ibm.rqm.common.service.internal.rest.diff.Messages;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.process.deployment.AbstractInformationArtifact;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.TeamAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.advice.runtime.OperationRegistry;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ItemHistoryRecord;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Also exposes runWithActiveConfiguration through IConfigurationAwareCaller and passes itself into
 * each DependencyGraph it builds, so the graph can run work with a configuration active. The only
 * instance state is diffFactory and logger, both set in activate.
 */
public class DiffService extends AbstractService implements IDiffService, IConfigurationAwareCaller {

	/**
	 * Compared with the canonical name of a reference's container class in getItemDependencies, so
	 * that the copiedFrom and copiedRoot references declared on that class are never followed when
	 * dependencies are collected.
	 */
	private static final String ITEM_TYPE_VERSIONABLE = "com.ibm.rqm.planning.common.model.VersionableItem"; //$NON-NLS-1$

	/**
	 * These type keys have the form namespace URI, a dot, then type name, matching how
	 * isTypeIndexable and getItemDependencies build a key from an IItemType. All thirteen
	 * constants from ITEM_TYPE_PLAN through ITEM_TYPE_KEYWORD make a type indexable.
	 */
	private static final String ITEM_TYPE_PLAN = "com.ibm.rqm.planning.VersionedTestPlan"; //$NON-NLS-1$

	private static final String ITEM_TYPE_CASE = "com.ibm.rqm.planning.VersionedTestCase"; //$NON-NLS-1$

	private static final String ITEM_TYPE_SCRIPT = "com.ibm.rqm.planning.VersionedExecutionScript"; //$NON-NLS-1$

	private static final String ITEM_TYPE_SUITE = "com.ibm.rqm.planning.VersionedTestSuite"; //$NON-NLS-1$

	private static final String ITEM_TYPE_STEP = "com.ibm.rqm.planning.ExecutionElement2"; //$NON-NLS-1$

	/**
	 * Besides being indexable, this key and ITEM_TYPE_SRESULT fill itemTypesToExclude, so
	 * references to these result types are skipped when the project's result exclusion option is
	 * on.
	 */
	private static final String ITEM_TYPE_CRESULT = "com.ibm.rqm.execution.ExecutionResult"; //$NON-NLS-1$

	private static final String ITEM_TYPE_TCER = "com.ibm.rqm.execution.TestcaseExecutionRecord"; //$NON-NLS-1$

	private static final String ITEM_TYPE_TSER = "com.ibm.rqm.execution.TestSuiteExecutionRecord"; //$NON-NLS-1$

	private static final String ITEM_TYPE_SRESULT = "com.ibm.rqm.execution.ExecutionResultGroup"; //$NON-NLS-1$

	private static final String ITEM_TYPE_DATA = "com.ibm.rqm.datapool.Datapool"; //$NON-NLS-1$

	private static final String ITEM_TYPE_ENV = "com.ibm.rational.test.lm.AssetConfiguration"; //$NON-NLS-1$

	private static final String ITEM_TYPE_RESULTSTEP = "com.ibm.rqm.execution.ExecutionElementResult"; //$NON-NLS-1$

	private static final String ITEM_TYPE_KEYWORD = "com.ibm.rqm.keyword.Keyword"; //$NON-NLS-1$

	/**
	 * Reference names skipped on the versionable container class, so that copying an item does not
	 * also pull in the item it was copied from or the root of that copy chain.
	 */
	private static final String COPIED_FROM = "copiedFrom"; //$NON-NLS-1$

	private static final String COPIED_ROOT = "copiedRoot"; //$NON-NLS-1$

	/**
	 * Attribute read from an operation's configuration-point element to get its display name for
	 * permission messages.
	 */
	private static final String ATTR_OPERATION_NAME = "name"; //$NON-NLS-1$

	/**
	 * Status written when an item has been copied into the target. getDiffItemsCount stops
	 * counting items with it, and isAlreadyProcessed treats it as done. Any other non-null status
	 * on a diff item is an error or permission message.
	 */
	private static final String MERGE_STATUS_OK = "OK"; //$NON-NLS-1$

	/**
	 * Status written by resolveWithMine. Like MERGE_STATUS_OK, it makes isAlreadyProcessed return
	 * true, so acceptDiffItems and the dependency walk leave such items alone.
	 */
	protected static final String MERGE_STATUS_SKIPPED = "SKIPPED"; //$NON-NLS-1$

	/**
	 * Creates every DiffResult, DiffConfigurationResult and DiffConfigurationItem built here. It
	 * is assigned in activate and would be null before that.
	 */
	private DiffFactory diffFactory;

	private Logger logger;

	/**
	 * Static, so it is shared by every instance and replaced on each activation. Only
	 * getOperationName reads it.
	 */
	private static OperationRegistry operationRegistry;


	/**
	 * Sets up the shared state. The handler registry reader is started before any handler lookup
	 * is possible, and the operation registry is created for permission message text. Any public
	 * method called before activation would hit null fields.
	 */
	@Override
	protected void activate() {
		super.activate();

		diffFactory = DiffFactory.INSTANCE;

		// Every diff, accept and dependency method looks handlers up through this reader, so it
		// must be started before they run.
		DiffHandlerRegistryReader.getInstance().start();

		diffFactory = DiffFactory.INSTANCE;

		logger = Logger.getLogger(getClass());

		// Reads the "configurationPoints" extension point of the process service plugin.
		// getOperationName uses it to turn an operation id into a readable name.
		operationRegistry = new OperationRegistry("com.ibm.team.process.service", "configurationPoints"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The service is fetched on every call rather than cached. Both the history code and the state
	 * lookups go through it.
	 */
	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}

	/**
	 * Looked up on every call. The diff code uses it for fetches by configuration, common
	 * ancestors, links, and the cached DiffConfigurationResult store.
	 */
	private IDiffRepositoryService repository() throws TeamRepositoryException {
		return getService(IDiffRepositoryService.class);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Convenience entry point: finds the handler for the item type, packs both items and
	 * configurations into a DiffContext with the chosen diff type, and hands it to
	 * diffItemsForContext.
	 */
	public DiffResult diffItems(IItem from, IItem to, IConfiguration fromConfig, IConfiguration toConfig, IItemType itemType, DiffType diffType)
			throws TeamRepositoryException {

		IDiffHandler<?> diffHandler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
		DiffContextBuilder builder = new DiffContextBuilder();

		final DiffContext context = builder
				.setFrom(from)
				.setTo(to)
				.setConfigurationFrom(fromConfig)
				.setConfigurationTo(toConfig)
				.setDiffType(diffType)
				.setDiffHandler(diffHandler)
				.setRepository(repository())
				.build();

		return diffItemsForContext(context);
	}

	/**
	 * If the two items share a state id, returns an INFO result with the localized no-differences
	 * message and never calls the handler. Otherwise the handler's result is marked per section
	 * for conflicts, but only when it has differences and the context is not minimal.
	 * prepareResult then trims it.
	 */
	public DiffResult diffItemsForContext(DiffContext context) throws TeamRepositoryException {

		if(isSameState(context)){
			DiffResult result = diffFactory.createDiffResult();
			result.getStatus().setCode(StatusCode.INFO_LITERAL);
			result.getStatus().setMessage(context.getMessagesProvider().getClientString("NO_DIFFERENCES_FOUND")); //$NON-NLS-1$
			return result;
		}

		DiffResult result = context.getDiffHandler().diff(context);
		// Conflict classification needs a common-ancestor lookup plus up to two more handler
		// diffs. Minimal diffs and diffs with nothing changed skip that cost, and their section
		// modification types stay as the handler left them.
		if(hasDifferences(result) && !context.isMinimal()) {
			getConflictingDetails(result, context);
		}
		prepareResult(result, context);

		return result;
	}

	/**
	 * Only sections whose change type is MODIFIED get the given type. Added, removed and
	 * unmodified sections are left as they are.
	 */
	private void setConflictingStatusForModifiedSections(DiffResult result, ItemModificationType type) {
		List<SectionDiff> sections = result.getSections();
		for(SectionDiff sectionDiff: sections){
			if(sectionDiff.getChangeType().equals(SectionChangeType.MODIFIED_LITERAL)){
				sectionDiff.setModificationType(type);
			}
		}
	}
	/**
	 * A three-way comparison. It fetches the diffed item as it exists in the common ancestor
	 * configuration, then diffs from-versus-ancestor and target-versus-ancestor. Each modified
	 * section of the original result is marked by which side changed it. If there is no ancestor
	 * configuration, or the item is missing from it, every modified section becomes CONFLICTING.
	 */
	private void getConflictingDetails(DiffResult result, DiffContext context)
			throws TeamRepositoryException {

		IConfiguration commonAncestor = getCommonAncestor(context.getConfigurationFrom(), context.getConfigurationTo());

		// No common ancestor was found so return 'conflicting' state for modification sections
		if(commonAncestor == null){
			setConflictingStatusForModifiedSections(result, ItemModificationType.CONFLICTING_LITERAL);
			return;
		}

		Object o;

		// In a draft compare the baseline is the from item's predecessor state, read in the
		// ancestor configuration. Otherwise it is the item as it is in the ancestor.
		if(!context.isDraftCompare()) {
			o = repository().fetchIfExists(context.getFrom(), commonAncestor);
		} else {
			IAuditable from = (IAuditable)repository().fetchIfExists(context.getFrom(), commonAncestor);
			// If the item is absent from the ancestor, from is null and o stays null, which the
			// null check below turns into CONFLICTING.
			if(from != null && from.getPredecessorState() != null) { // Has a previous state hence use this
				o = repository().fetchState(from.getPredecessorState(), commonAncestor);
			} else { // No previous state defaulting to common ancestor
				o = from;
			}
		}

		// If the item doesn't exist in the common ancestor return 'conflicting' state.
		if(o == null){
			setConflictingStatusForModifiedSections(result, ItemModificationType.CONFLICTING_LITERAL);
			return;
		}

		IItem itemFromAncestor = (IItem)o;

		// The builder starts as a copy of the original context, so handler, diff type and
		// repository carry over. It is reused below: the second build overrides only From and
		// ConfigurationFrom, so contextTo compares the target item with the same ancestor item set
		// here.
		DiffContextBuilder builder = new DiffContextBuilder(context);

		DiffContext contextFrom = builder
				.setTo(itemFromAncestor)
				.setConfigurationTo(commonAncestor)
				.build();

		DiffResult resultFrom = context.getDiffHandler().diff(contextFrom);
		// If from and ancestor do not differ at all, every modified section of the full result
		// gets NON_CONFLICTING_MODIFIED_IN_SOURCE and the per-section pass is skipped.
		if(!hasDifferences(resultFrom)){
			//No differences between FromConfig item and Common Ancestor item, modified in TargetConfig
			setConflictingStatusForModifiedSections(result, ItemModificationType.NON_CONFLICTING_MODIFIED_IN_SOURCE_LITERAL);
			return;
		}

		DiffContext contextTo = builder
				.setFrom(context.getTo())
				.setConfigurationFrom(context.getConfigurationTo())
				.build();

		DiffResult resultTo = context.getDiffHandler().diff(contextTo);
		// If target and ancestor do not differ, every modified section gets
		// NON_CONFLICTING_MODIFIED_IN_TARGET.
		if(!hasDifferences(resultTo)){
			// No differences between CommonAncestor item and TargetConfig item, modified in FromConfig.
			setConflictingStatusForModifiedSections(result, ItemModificationType.NON_CONFLICTING_MODIFIED_IN_TARGET_LITERAL);
			return;
		}

		// Get comprehensive differences from FromConfig to ToConfig (result)

		// Compare differences from FromConfig to AncestorConfig (resultFrom)
		// Compare differences from ToConfig to AncestorConfig (resultTo)
		List<SectionDiff> sections = result.getSections();
		// Sections are matched across the three results by section id only, so handlers must give
		// a section the same id in every diff.
		List<SectionDiff> sectionsFrom = resultFrom.getSections();
		List<SectionDiff> sectionsTo = resultTo.getSections();

		// Each non-unmodified section is looked up in both ancestor diffs. A section missing from
		// a diff is treated as changed only on the other side.
		for(SectionDiff section : sections){

			// Only change sections that have differences
			if(section.getChangeType().equals(SectionChangeType.UNMODIFIED_LITERAL)) {
				continue;
			}

			SectionDiff sectionFrom = findSection(sectionsFrom, section);
			SectionDiff sectionTo = findSection(sectionsTo, section);

			if(sectionFrom == null) {
				// No section from the common ancestor diff so this is a section that is only modified in the TargetConfig (ToConfig).
				section.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_TARGET_LITERAL);

			} else if(sectionTo == null) {
				// No section from the common ancestor diff to the target config (FromConfig) so this is a section that is only modified in the SourceConfig
				section.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_SOURCE_LITERAL);
			} else {

				// Check if there are any differences between the common ancestor and the FromConfig for the section
				boolean isFromDifferent = !sectionFrom.getChangeType().equals(SectionChangeType.UNMODIFIED_LITERAL);

				// Check if there are any differences between the common ancestor and the ToConfig for the section
				boolean isToDifferent = !sectionTo.getChangeType().equals(SectionChangeType.UNMODIFIED_LITERAL);

				// Worked case: a section MODIFIED from-vs-ancestor and MODIFIED target-vs-ancestor
				// becomes CONFLICTING. MODIFIED from-vs-ancestor with UNMODIFIED
				// target-vs-ancestor becomes MODIFIED_IN_TARGET. The reverse, or both UNMODIFIED,
				// falls to MODIFIED_IN_SOURCE.
				if(isFromDifferent && isToDifferent){
					// The section has been modified in both the FromConfig and ToConfig since the common ancestor.
					section.setModificationType(ItemModificationType.CONFLICTING_LITERAL);
				} else if(isFromDifferent) {
					// The section has only been modified in the FromConfig since the common ancestor
					section.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_TARGET_LITERAL);
				} else {
					// The section has not been modified in the FromConfig since the common ancestor
					section.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_SOURCE_LITERAL);
				}

			}

		}

	}

	/**
	 * Linear search by section id. It returns the first match, or null, which the caller reads as
	 * "not touched on that side".
	 */
	private SectionDiff findSection(List<SectionDiff> sections, SectionDiff section){
		for(SectionDiff s: sections){
			//Compare section IDs
			if(s.getSectionId().equals(section.getSectionId())){
				return s;
			}
		}
		return null;
	}

	/**
	 * Finishes a single-item result. If the handler left hasDifferences false, it is switched on
	 * as soon as a section has a non-empty differences list. For non-comprehensive diffs every
	 * section's differences list is then emptied, so only section ids and change types remain.
	 * Example: flag false, non-comprehensive, sections holding 0 and 2 differences gives a flag of
	 * true and both lists cleared.
	 */
	private void prepareResult(DiffResult result, DiffContext context) {
		boolean setHasDifferences = !result.isHasDifferences();

		// don't need to iterate anymore if:
		// we don't need to count differences AND
		// we don't need to limit results
		if (!setHasDifferences && context.isComprehensive())
			return;

		// The raw loop variable is cast to SectionDiff. Every section is visited whenever clearing
		// is needed, even after the flag is set.
		for (Object obj : result.getSections()) {
			SectionDiff diff = (SectionDiff) obj;
			List<?> differences = diff.getDifferences();

			if (setHasDifferences && !differences.isEmpty()) {
				result.setHasDifferences(true);
				setHasDifferences = false; // don't need to count anymore
			}

			// don't hold on to the data we aren't keeping
			if (!context.isComprehensive()) {
				differences.clear();
			}
		}
	}

	private boolean isSameState(DiffContext context) {
		return isSameState(context.getFrom(), context.getTo());
	}

	/**
	 * Equal only when both state ids are present and equal. A missing state id on either side
	 * returns false, so a full handler diff runs instead of the shortcut.
	 */
	private boolean isSameState(IItem item1, IItem item2){

		UUID fromStateId = item1.getStateId();
		UUID toStateId = item2.getStateId();

		if(fromStateId != null && toStateId != null)
			return (fromStateId.equals(toStateId));
		return false;
		
	}
	
	/**
	 * Runs the summary query with the given configuration active, so names and numeric ids come
	 * from that configuration's states of the items.
	 */
	private List<ItemSummary> getItemSummaries(final IDiffHandler<?> handler, final List<IItemHandle> handles, IConfiguration config)
			throws TeamRepositoryException {

		return runWithActiveConfiguration(new Callable<List<ItemSummary>>() {

			public List<ItemSummary> call() throws Exception {
				return getItemSummaries(handler, handles);
			}

		}, config);

	}

	/**
	 * Builds one data query over the handler's query model. It selects item id, name and, when the
	 * model has one, numeric id, filtered to the given ids. Each row becomes an ItemSummary with a
	 * fresh handle that carries no state. The numeric id is -1 when the model has no such field.
	 * The query result is always closed, even if row reading fails.
	 */
	private List<ItemSummary> getItemSummaries(IDiffHandler<?> handler, List<IItemHandle> handles)
			throws TeamRepositoryException {

		ItemSummaryQueryModelInfo queryInfo = handler.getItemSummaryQueryInfo();
		BaseItemQueryModel model = queryInfo.getQueryModel();
		IQueryModel queryModel = (IQueryModel)model;

		IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);

		// Select the following fields
		query.select(queryInfo.getItemIdField());
		// The select order sets the row indexes read below: 0 is item id, 1 is name, 2 is numeric
		// id if selected.
		query.select(queryInfo.getNameField());
		boolean supportsNumericId = queryInfo.getNumericIdField() != null;
		if(supportsNumericId){
			query.select(queryInfo.getNumericIdField());
		}

		List<Object> queryArgs = new ArrayList<Object>();

		// The helper fills queryArgs with the bound values for the in-list predicate. They are
		// passed as positional arguments to queryData below, in the same order.
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(model.itemId(), handles, queryArgs, query);

		query.filter(predicate);
		query.distinct();

		IDataQueryResult result = getService(IServerQueryService.class).queryData(query, queryArgs.toArray(new Object[queryArgs.size()]));

		try{
			List<ItemSummary> results = new ArrayList<ItemSummary>();

			// Rows come back in query order, not in the order of the handles list. Callers match
			// summaries back to their items by item id.
			while(result.hasNext()){
				IDataRow row = result.nextDataRow();
				UUID itemId = row.getUUID(0);
				String name = row.getString(1);
				int numericId = supportsNumericId ? row.getInt(2) : -1;

				IItemHandle handle = (IItemHandle) handler.getItemType().createItemHandle(itemId, null);

				ItemSummary summary = new ItemSummary(handle, name, numericId);
				results.add(summary);
			}

			return results;
		} finally {
			result.close();
		}

	}

	/**
	 * Only ExecutionResult and ExecutionResultGroup can be excluded. Other types return false at
	 * once, without a service call. The option name depends on whether source and target belong to
	 * different components, and it is read from the project area of the target configuration. A
	 * true result makes the configuration diffs skip the type and produce an empty result.
	 */
	private boolean checkExcludedTypes(IConfiguration source, IConfiguration target, IItemType itemType) throws TeamRepositoryException {

		String itemName = itemType.getName();
		if(!(itemName.equals("ExecutionResult") || itemName.equals("ExecutionResultGroup")))
			return false;

		IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);

		// A cross-component refactor is detected by comparing component item ids. The same test is
		// repeated in several methods here.
		boolean isCrossComponentRefactor = !target.getComponent().getItemId().equals(source.getComponent().getItemId());
		String streamOption = isCrossComponentRefactor ? "excludeResultsRefactor" : "excludeResultsStreamMerge";
		return qmceSvc.getExclusionOption(
								qmceSvc.getProjectAreaHandle(target),
								streamOption
							);
	}

	/**
	 * Progress stages reported to IDiffProgressMonitor. Each stage is entered with enterStage,
	 * optionally given a task size, and left with exitStage before endProcess.
	 */
	enum DiffConfigurationsStages implements IProgressStage {

		GET_INITIAL_ITEMS("Get initial items"),
		FETCH_AND_DIFF("Fetch and diff"),
		BUILD_SUMMARIES("Build summaries (fetch name/id)");

		private String description;

		private DiffConfigurationsStages(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

	}

	/**
	 * Computes and caches a project-scope comparison for one item type. Any cached result for the
	 * pair is deleted first. Within a component it compares state sets from both configurations.
	 * Across components it lets the handler pick source items against the target. The candidates
	 * go through diffConfigurationItems, and the summary result is saved at project scope.
	 * Excluded types save an empty summary result.
	 */
	@Override
	public DiffConfigurationResult diffConfigurations(IItemType itemType, IProjectAreaHandle projectArea,
			IConfiguration sourceConfig, IConfiguration targetConfig) throws TeamRepositoryException {

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("DiffConfigurations", logger); //$NON-NLS-1$

		if(logger.isDebugEnabled()){
			logger.debug("diffConfigurations "+itemType.getName()); //$NON-NLS-1$
		}

		repository().deleteResult(sourceConfig, targetConfig, itemType);
		// Called with a null ancestor, so the start time is always the epoch (Timestamp 0) and
		// handlers are asked for items with no time cutoff.
		Timestamp comparisonStart = getComparisonStartTimestamp(sourceConfig, targetConfig, null);

		final DiffConfigurationResult result = diffFactory.createDiffConfigurationResult();
		if(checkExcludedTypes(sourceConfig, targetConfig, itemType)) {
			result.setIsSummary(true);
		} else {

			final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);

			monitor.enterStage(DiffConfigurationsStages.GET_INITIAL_ITEMS);

			ItemHandleSet<IItemHandle> handlesToConsider;

			boolean isCrossComponentRefactor = !targetConfig.getComponent().getItemId().equals(sourceConfig.getComponent().getItemId());

			if(!isCrossComponentRefactor) {

				// Example: source holds A at state s1 and B at s2, target holds A at s1 and C at
				// s3. A's state is in the source set, so A is removed, and C is added. Only
				// handles whose state differs or that exist on one side are diffed.
				handlesToConsider = handler.getItemsFromConfiguration(projectArea, sourceConfig, null, comparisonStart);

				Set<UUID> statesFromSource = new HashSet<UUID>(handlesToConsider.size());
				for(IItemHandle s : handlesToConsider) {
					statesFromSource.add(s.getStateId());
				}

				Set<IItemHandle> handlesFromTargetConfig = handler.getItemsFromConfiguration(projectArea, targetConfig, null, comparisonStart);

				for(IItemHandle t : handlesFromTargetConfig) {
					if(statesFromSource.contains(t.getStateId())) {
						handlesToConsider.remove(t);
					} else {
						handlesToConsider.add(t);
					}
				}
			} else {
				// Across components the handler gets both configurations and produces the
				// candidate set itself, with no state-set subtraction.
				handlesToConsider = handler.getItemsFromConfiguration(projectArea, sourceConfig, targetConfig, comparisonStart);
			}

			// The task size is only known after the candidates are gathered, so it is set at this
			// point rather than when the stage is entered.
			monitor.setStageTaskSize(handlesToConsider.size());
			monitor.exitStage();

			List<IItemHandle> handleList = new ArrayList<IItemHandle>(handlesToConsider);

			// May be null when the configurations share no ancestor. diffConfigurationItems then
			// treats the beginning of time as the cutoff.
			IConfiguration commonAncestor = getCommonAncestor(sourceConfig, targetConfig);

			diffConfigurationItems(sourceConfig, targetConfig, commonAncestor, projectArea, handleList,
					isCrossComponentRefactor, result, handler, monitor);

			// isSummary true means only-in lists hold ids without names or numeric ids.
			// getDetailedDiffConfigurations fills those in and clears the flag.
			result.setIsSummary(true);
		}

		repository().saveResult(sourceConfig, targetConfig, itemType, IDiffRepositoryService.PROJECT_SCOPE, result);

		monitor.endProcess();

		return result;
	}

	/**
	 * Diffs only the items under one scoping parent. With fullCompare it works like
	 * diffConfigurations, comparing states and saving the result under the parent. Without it,
	 * only set membership is compared, nothing is saved, and no item appears as modified. Excluded
	 * types produce an empty result, saved only with fullCompare.
	 */
	public DiffConfigurationResult diffChildrenInConfigurations(
			final IItemType itemType, final IItemHandle parentScopingItemHandle,
			final IProjectAreaHandle projectArea, final IConfiguration sourceConfig,
			final IConfiguration targetConfig, final boolean fullCompare) throws TeamRepositoryException {

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("DiffChildrenInConfigurations", logger); //$NON-NLS-1$

		Timestamp comparisonStart = getComparisonStartTimestamp(sourceConfig, targetConfig, null);

		if(fullCompare) {
			repository().deleteResult(sourceConfig, targetConfig, itemType);
		}

		final DiffConfigurationResult result = diffFactory.createDiffConfigurationResult();
		if(!checkExcludedTypes(sourceConfig, targetConfig, itemType)) {

			final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
			monitor.enterStage(DiffConfigurationsStages.GET_INITIAL_ITEMS);

			boolean isCrossComponentRefactor = !targetConfig.getComponent().getItemId().equals(sourceConfig.getComponent().getItemId());

			// The third argument is the negation of fullCompare, so the light and full modes ask
			// the handler for different item sets.
			ItemHandleSet<IItemHandle> handlesFromSourceConfig = handler.getItemsInScopeFromConfiguration(projectArea, parentScopingItemHandle, !fullCompare, sourceConfig, comparisonStart);
			// Across components no target items are fetched. In light mode every source child then
			// lands in itemsOnlyInSource.
			ItemHandleSet<IItemHandle> handlesFromTargetConfig = isCrossComponentRefactor ?
																	new ItemHandleSet<IItemHandle>()
																	:
																	handler.getItemsInScopeFromConfiguration(projectArea, parentScopingItemHandle, !fullCompare, targetConfig, comparisonStart);

			monitor.setStageTaskSize(handlesFromSourceConfig.size() + handlesFromTargetConfig.size());
			monitor.exitStage();

			if(fullCompare) {

				// Handles coming back without a state id are resolved to their current state in
				// the given configuration, so the state comparison below can match them.
				ItemHandleSet<IItemHandle> handlesToConsider = getStateHandlerForGivenConfig(handlesFromSourceConfig, sourceConfig);

				ItemHandleSet<IItemHandle> stateHandlesFromTargetConfig = getStateHandlerForGivenConfig(handlesFromTargetConfig, targetConfig);

				Set<UUID> statesFromSource = new HashSet<UUID>(handlesFromSourceConfig.size());
				for(IItemHandle s : handlesToConsider) {
					statesFromSource.add(s.getStateId());
				}

				for(IItemHandle t : stateHandlesFromTargetConfig) {
					if(statesFromSource.contains(t.getStateId())) {
						handlesToConsider.remove(t);
					} else {
						handlesToConsider.add(t);
					}
				}

				// When the parent has the diffed type, it joins the candidates so the parent
				// itself is compared too.
				if(itemType.equals(parentScopingItemHandle.getItemType())) {
					handlesToConsider.add(parentScopingItemHandle);
				}

				List<IItemHandle> handleList = new ArrayList<IItemHandle>(handlesToConsider);

				IConfiguration commonAncestor = getCommonAncestor(sourceConfig, targetConfig);

				// Passes false so target items are always fetched. diffConfigurationItems works
				// out the cross-component case on its own.
				diffConfigurationItems(sourceConfig, targetConfig, commonAncestor, projectArea, handleList,
						false, result, handler, monitor);

				result.setIsSummary(true);
				repository().saveResult(sourceConfig, targetConfig, itemType, parentScopingItemHandle, result);

			} else {
				// Membership is compared with ItemHandleSet semantics. The created items carry
				// only the item id, with numeric id -1 and no name.
				ItemHandleSet<IItemHandle> onlyInSource = new ItemHandleSet<IItemHandle>(handlesFromSourceConfig);
				onlyInSource.removeAll(handlesFromTargetConfig);
				for(IItemHandle item : onlyInSource) {
					result.getItemsOnlyInSource().add(diffFactory.createDiffConfigurationItem(item.getItemId(), -1, null));
				}

				ItemHandleSet<IItemHandle> onlyInTarget = new ItemHandleSet<IItemHandle>(handlesFromTargetConfig);
				onlyInTarget.removeAll(handlesFromSourceConfig);
				for(IItemHandle item : onlyInTarget) {
					result.getItemsOnlyInTarget().add(diffFactory.createDiffConfigurationItem(item.getItemId(), -1, null));
				}
			}
		} else if (fullCompare) {
			result.setIsSummary(true);
			repository().saveResult(sourceConfig, targetConfig, itemType, parentScopingItemHandle, result);
		}

		monitor.endProcess();

		return result;
	}



	/**
	 * Returns a set in which every handle has a state id. Handles that already have one are kept.
	 * Those without are resolved in one batch fetch in the given configuration, and the batch call
	 * is skipped when none lack a state.
	 */
	private ItemHandleSet<IItemHandle> getStateHandlerForGivenConfig(
			ItemHandleSet<IItemHandle> handlesForGivenConfig,
			IConfiguration config) throws TeamRepositoryException {

		ItemHandleSet<IItemHandle> nullStateIdHandles = new ItemHandleSet<IItemHandle>();
		ItemHandleSet<IItemHandle> stateIdHandles = new ItemHandleSet<IItemHandle>();

		for (IItemHandle item : handlesForGivenConfig) {
			if (item.getStateId() == null) {
				nullStateIdHandles.add(item);
			} else {
				stateIdHandles.add(item);
			}
		}

		final ItemHandleSet<IItemHandle> tempHandlesWithStateId = nullStateIdHandles.size() > 0 ?
									getCurrentStatesInConfiguration(nullStateIdHandles, config) : new ItemHandleSet<IItemHandle>();

		stateIdHandles.addAll(tempHandlesWithStateId);

		return stateIdHandles;
	}

	/**
	 * Compares the children of two different parents inside one configuration by membership only,
	 * with a zero timestamp so no time cutoff applies. The result is not saved, and modified items
	 * are never reported.
	 */
	public DiffConfigurationResult diffChildrenInSameConfigurations(
			final IItemType itemType, final IItemHandle parentScopingTargetItemHandle, final IItemHandle parentScopingSourceItemHandle,
			final IProjectAreaHandle projectArea, final IConfiguration config) throws TeamRepositoryException {

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("diffChildrenInSameConfigurations", logger); //$NON-NLS-1$

		final DiffConfigurationResult result = diffFactory.createDiffConfigurationResult();

		final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
		monitor.enterStage(DiffConfigurationsStages.GET_INITIAL_ITEMS);

		ItemHandleSet<IItemHandle> handlesFromSource = handler.getItemsInScopeFromConfiguration(projectArea, parentScopingSourceItemHandle, true, config, new Timestamp(0));
		ItemHandleSet<IItemHandle> handlesFromTarget = handler.getItemsInScopeFromConfiguration(projectArea, parentScopingTargetItemHandle, true, config, new Timestamp(0));

		monitor.setStageTaskSize(handlesFromSource.size() + handlesFromTarget.size());
		monitor.exitStage();

		Set<IItemHandle> onlyInSource = new ItemHandleSet<IItemHandle>(handlesFromSource);
		onlyInSource.removeAll(handlesFromTarget);
		for(IItemHandle item : onlyInSource) {
			result.getItemsOnlyInSource().add(diffFactory.createDiffConfigurationItem(item.getItemId(), -1, null));
		}

		Set<IItemHandle> onlyInTarget = new ItemHandleSet<IItemHandle>(handlesFromTarget);
		onlyInTarget.removeAll(handlesFromSource);
		for(IItemHandle item : onlyInTarget) {
			result.getItemsOnlyInTarget().add(diffFactory.createDiffConfigurationItem(item.getItemId(), -1, null));
		}


		monitor.endProcess();

		return result;
	}

	/**
	 * Compares the links of one type on a parent item between two configurations. It returns the
	 * far-end URI and comment of links found on only one side. Link types whose far end is an item
	 * reference are rejected, because these results carry no item id.
	 */
	public DiffConfigurationResult diffLinksInConfigurations(String linkType, LinkSide linkSide,
			IItemHandle parentScopingItemHandle, IProjectAreaHandle projectArea,
			IConfiguration sourceConfig, IConfiguration targetConfig) throws TeamRepositoryException {

		// Throws before any repository access when the opposite endpoint of the link type is an
		// item reference.
		if(isItemLinkType(linkType, linkSide)) {
			throw new TeamRepositoryException("Invalid LinkType, URI reference was expected in the other side");
		}

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("DiffChildrenInConfigurations", logger); //$NON-NLS-1$

		DiffConfigurationResult result = diffFactory.createDiffConfigurationResult();

		monitor.enterStage(DiffConfigurationsStages.GET_INITIAL_ITEMS);

		Collection<ILink> linksFromSourceConfig = repository().getAllLinksByType(parentScopingItemHandle, linkSide, linkType, sourceConfig);
		Collection<ILink> linksFromTargetConfig = repository().getAllLinksByType(parentScopingItemHandle, linkSide, linkType, targetConfig);

		monitor.setStageTaskSize(linksFromSourceConfig.size() + linksFromTargetConfig.size());
		monitor.exitStage();

		final Comparator<ILink> linkComparator = getLinkComparator();

		// The difference runs both ways with the same comparator, so a link counts as shared when
		// both its references match.
		final List<ILink> onlyInSource = SetOperations.difference(linksFromSourceConfig, linksFromTargetConfig, linkComparator);
		final List<ILink> onlyInTarget = SetOperations.difference(linksFromTargetConfig, linksFromSourceConfig, linkComparator);

		final List<DiffConfigurationItem> _onlyInSource = getUriDetailedDiffConfigurationList(onlyInSource, linkSide);
		final List<DiffConfigurationItem> _onlyInTarget = getUriDetailedDiffConfigurationList(onlyInTarget, linkSide);

		result.getItemsOnlyInSource().addAll(_onlyInSource);
		result.getItemsOnlyInTarget().addAll(_onlyInTarget);
		monitor.endProcess();

		return result;
	}


	/**
	 * Same as diffLinksInConfigurations, but both parents are read in one configuration, and the
	 * source and target sides are two scoping items.
	 */
	public DiffConfigurationResult diffLinksInSameConfiguration(String linkType, LinkSide linkSide,
			IItemHandle parentTargetScopingItemHandle, IItemHandle parentSourceScopingItemHandle,
			IProjectAreaHandle projectArea, IConfiguration config) throws TeamRepositoryException {

		if(isItemLinkType(linkType, linkSide)) {
			throw new TeamRepositoryException("Invalid LinkType, URI reference was expected in the other side");
		}

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("diffLinksInSameConfiguration", logger); //$NON-NLS-1$

		DiffConfigurationResult result = diffFactory.createDiffConfigurationResult();

		monitor.enterStage(DiffConfigurationsStages.GET_INITIAL_ITEMS);

		Collection<ILink> linksFromSource = repository().getAllLinksByType(parentSourceScopingItemHandle, linkSide, linkType, config);
		Collection<ILink> linksFromTarget = repository().getAllLinksByType(parentTargetScopingItemHandle, linkSide, linkType, config);

		monitor.setStageTaskSize(linksFromSource.size() + linksFromTarget.size());
		monitor.exitStage();

		final Comparator<ILink> linkComparator = getLinkComparator();

		final List<ILink> onlyInSource = SetOperations.difference(linksFromSource, linksFromTarget, linkComparator);
		final List<ILink> onlyInTarget = SetOperations.difference(linksFromTarget, linksFromSource, linkComparator);

		final List<DiffConfigurationItem> _onlyInSource = getUriDetailedDiffConfigurationList(onlyInSource, linkSide);
		final List<DiffConfigurationItem> _onlyInTarget = getUriDetailedDiffConfigurationList(onlyInTarget, linkSide);

		result.getItemsOnlyInSource().addAll(_onlyInSource);
		result.getItemsOnlyInTarget().addAll(_onlyInTarget);

		monitor.endProcess();

		return result;
	}


	/**
	 * The far end is the target reference when the parent is the link source, otherwise the source
	 * reference. Each link becomes an item with null id, numeric id -1 and text "uri;comment". A
	 * null comment gives "uri;null", since Java string concatenation writes null that way.
	 */
	private List<DiffConfigurationItem> getUriDetailedDiffConfigurationList(List<ILink> links, LinkSide linkSide) {
		List<DiffConfigurationItem> diffItems = new ArrayList<DiffConfigurationItem>(links.size());

		for(ILink link : links) {

			final IReference reference = (linkSide == LinkSide.SOURCE) ? link.getTargetRef() : link.getSourceRef();
			URI uri = reference.createURI();
			String comment = reference.getComment();

			DiffConfigurationItem diffItem = diffFactory.createDiffConfigurationItem(null, -1, uri.toString() + ";" + comment); //$NON-NLS-1$
			diffItems.add(diffItem);
		}

		return diffItems;
	}

	/**
	 * Looks up the registered link type and checks the endpoint opposite to linkSide. It returns
	 * true when that endpoint holds item references.
	 */
	private boolean isItemLinkType(String linkTypeId, LinkSide linkSide) {

		final LinkTypeRegistry registry = LinkTypeRegistry.INSTANCE;
		final ILinkType linkType = registry.getLinkType(linkTypeId);

		IEndPointDescriptor endpoint;
		if(linkSide == LinkSide.SOURCE) {
			endpoint = linkType.getTargetEndPointDescriptor();
		} else {
			endpoint = linkType.getSourceEndPointDescriptor();
		}

		return endpoint.isItemReference();
	}

	/**
	 * Source and target are not read. Only the ancestor decides the result: its creation time, or
	 * Timestamp 0 when null.
	 */
	private Timestamp getComparisonStartTimestamp(IConfiguration sourceConfig,
			IConfiguration targetConfig, IConfiguration commonAncestor) throws TeamRepositoryException {
		if (commonAncestor == null)
			return new Timestamp(0);

		return commonAncestor.getCreationTime();
	}

	/**
	 * May return null. Callers treat null as no shared history, which means conflicting or no
	 * cutoff.
	 */
	private IConfiguration getCommonAncestor(IConfiguration config1, IConfiguration config2) throws TeamRepositoryException{
		return repository().getCommonAncestor(config1, config2);
	}

	/**
	 * Core classification. Handles are processed in chunks of 100. Target items for a chunk are
	 * fetched in one call, source items one at a time. An item missing or deleted on one side goes
	 * to the only-in list for the side where it is present. An item present on both sides with a
	 * different state and a handler-reported difference goes to modified, with a three-way type.
	 * Counts are set from the list sizes at the end.
	 */
	private void diffConfigurationItems(final IConfiguration sourceConfig, final IConfiguration targetConfig,
			final IConfiguration commonAncestorConfig, final IProjectAreaHandle projectArea,
			List<IItemHandle> handles, boolean itemsAreOnlyInSource,
			final DiffConfigurationResult result, final IDiffHandler<?> handler, IDiffProgressMonitor monitor) throws TeamRepositoryException {

		final IDiffRepositoryService repository = repository();

		DiffContextBuilder builder = new DiffContextBuilder()
				.setConfigurationFrom(sourceConfig)
				.setConfigurationTo(targetConfig)
				.setDiffHandler(handler)
				.setDiffType(DiffType.MINIMAL)
				.setProjectArea(projectArea)
				.setRepository(repository);

		// end is inclusive. Example with 250 handles: chunks [0,100), [100,200) and [200,250),
		// where the last toIndex is clamped to end+1. An empty list gives end -1, so the loop body
		// never runs.
		int start = 0;
		int end = handles.size() - 1;
		int step = 100;

		boolean isCrossComponentRefactor = !targetConfig.getComponent().getItemId().equals(sourceConfig.getComponent().getItemId());

		monitor.enterStage(DiffConfigurationsStages.FETCH_AND_DIFF, handles.size());

		// Same cutoff rule as getComparisonStartTimestamp: the ancestor's creation time, or the
		// epoch.
		final Timestamp beginning = commonAncestorConfig == null ? new Timestamp(0) : commonAncestorConfig.getCreationTime();

		// The context loads nothing until its first getLastMergedState call, so the walk over
		// configuration history is only paid when a modified item is found.
		LastMergedStateContext lastMergedStateContext = getLastMergedStateContext(sourceConfig, targetConfig, beginning, repository,
				getService(IQualityManagerConfigurationExecutionService.class), getService(IConfigurationAwareRepositoryItemService.class));

		for(int i = start; i <= end; i += step)
		{
			int fromIndex = i;
			int toIndex = i + step;

			if(toIndex > end) {
				toIndex = end + 1;
			}

			//To limit excessive memory usages
			List<IItemHandle> handlesChunk = handles.subList(fromIndex, toIndex);

			//If an item is not in the same configuration in the target (i.e. it doesn't exist in the target), then itemInTarget will be null.
			IItem[] itemsInTarget = itemsAreOnlyInSource ? null : repository.fetchItems(handlesChunk, targetConfig);

			// itemsInTarget[j] is read by the same index as handlesChunk, so the batch fetch must
			// return items in handle order.
			for(int j = 0; j < handlesChunk.size(); j++)
			{
				IItemHandle handle = handlesChunk.get(j);
				IItem itemTarget = itemsAreOnlyInSource ? null : itemsInTarget[j];

				//If an item is not in the same configuration in the source (i.e. it doesn't exist in the source), then itemInSource will be null.
				IItem itemSource = repository.fetchIfExists(handle, sourceConfig);

				//Diff item between the source and the target.
				final DiffContext context = builder
						.setFrom(itemSource)
						.setConfigurationFrom(sourceConfig)
						.setTo(itemTarget)
						.setConfigurationTo(targetConfig)
						.build();

				//Create diff configuration item from item handle.
				final DiffConfigurationItem configurationItem = diffFactory.createDiffConfigurationItem(handle.getItemId(), -1, null);

				// isDeleted returns false for a null item, so a missing item shows up as not
				// deleted, and notInSource or notInTarget then covers it.
				boolean isDeletedInSource = isDeleted(handler, itemSource);
				boolean isDeletedInTarget = isDeleted(handler, itemTarget);

				configurationItem.setDeletedInSource(isDeletedInSource);
				configurationItem.setDeletedInTarget(isDeletedInTarget);

				// An item that exists but is marked deleted counts as absent. Its deleted flags
				// are still recorded, so accept logic can tell a restore from a copy.
				boolean notInSource = itemSource == null || isDeletedInSource;
				boolean notInTarget = itemTarget == null || isDeletedInTarget;
						
				// Across components an item is never listed as only in target or as modified. Only
				// items present in source and absent in target are reported. For a modified
				// candidate, the cheap state-id test runs before the handler diff, and &&
				// short-circuit skips the diff when states match.
				if(!isCrossComponentRefactor && notInSource && !notInTarget) {

					//Item only in the target.
					configurationItem.setLockedInTarget(isLocked(handler, itemTarget, context, targetConfig));
					configurationItem.setProcessContextTarget(getProcessContextItemId(handler, itemTarget));
					result.getItemsOnlyInTarget().add(configurationItem);

				} else if(!notInSource && notInTarget) {

					//Item only in the source.
					configurationItem.setProcessContextSource(getProcessContextItemId(handler, itemSource));
					result.getItemsOnlyInSource().add(configurationItem);

				} else if(!isCrossComponentRefactor && !notInSource && !notInTarget && !isSameState(context) && hasDifferences(handler.diff(context))) {

					//Item in both, and there are differences.
					IConfiguration commonAncestorConfigForItem = commonAncestorConfig;

					// A state delivered into the target path from a source predecessor baseline
					// replaces the common ancestor for this item, so changes already merged are
					// not counted as changes on the source side again.
					StateAndConfiguration lastMerge = lastMergedStateContext.getLastMergedState(itemTarget);

					IItem itemCommonAncestor;						
					if (lastMerge != null) {
						commonAncestorConfigForItem = lastMerge.configuration;
						itemCommonAncestor = lastMerge.state;
					}
					else {
						//No last merge found, fall back to the common ancestor configuration
						itemCommonAncestor = repository().fetchIfExists(itemTarget, commonAncestorConfigForItem);
						// In the fallback path the source item is fetched again with fetchItem
						// before the comparison.
						itemSource = repository().fetchItem(handle, sourceConfig);	
					}
				
					// Example: source differs from the ancestor and target does not, giving
					// MODIFIED_IN_SOURCE. Both differ, giving CONFLICTING. Neither differs, giving
					// MODIFIED_IN_TARGET, since the else branch covers it. No ancestor state gives
					// CONFLICTING.
					if(itemCommonAncestor != null) {

						// isDifferent reuses and rewrites the shared builder. This is harmless
						// here because the next iteration sets From, To and both configurations
						// again before building.
						boolean isSourceDifferent = isDifferent(itemSource, itemCommonAncestor, sourceConfig, commonAncestorConfigForItem, builder, handler);
						boolean isTargetDifferent = isDifferent(itemTarget, itemCommonAncestor, targetConfig, commonAncestorConfigForItem, builder, handler);

						if(isSourceDifferent && isTargetDifferent) {
							// item modified a section in source and target configs which might conflict
							configurationItem.setModificationType(ItemModificationType.CONFLICTING_LITERAL);

						} else {

							// item modified a section in the source
							if(isSourceDifferent) {
								configurationItem.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_SOURCE_LITERAL);
							} else { //item modified a section in the target
								configurationItem.setModificationType(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_TARGET_LITERAL);
							}
						}
					} else {
						//Item was not found with the common ancestor. Possible that an item with the same id was deleted and a new one created in the target.
						configurationItem.setModificationType(ItemModificationType.CONFLICTING_LITERAL);
					}

					// Lock, workflow state and process contexts are captured now so that
					// checkPermissions can later decide without diffing again. Only the workflow
					// state triggers a fresh fetch.
					configurationItem.setLockedInTarget(isLocked(handler, itemTarget, context, targetConfig));

					configurationItem.setTargetWorkflowState(getTargetWorkflowState(handler, itemTarget, context, targetConfig));
					configurationItem.setProcessContextSource(getProcessContextItemId(handler, itemSource));
					configurationItem.setProcessContextTarget(getProcessContextItemId(handler, itemTarget));

					// Modified items get their name and numeric id right away, while only-in items
					// stay bare until getDetailedDiffConfigurations.
					setItemSummaryData(configurationItem, handler.createItemSummary(itemTarget, context));

					result.getItemsModified().add(configurationItem);
				}

				//Release the fetched target item.
				if(itemsInTarget != null) itemsInTarget[j] = null;
			}

		}

		monitor.exitStage();

		// Counts reflect list sizes after diffing. updateRemainingItemsCount later lowers them as
		// items are merged.
		result.setModifiedCount(result.getItemsModified().size());
		result.setOnlyInSourceCount(result.getItemsOnlyInSource().size());
		result.setOnlyInTargetCount(result.getItemsOnlyInTarget().size());

	}

	/**
	 * Returns false at once when both items share a state id. Otherwise the handler diffs them
	 * through the caller's builder, and the result's hasDifferences flag decides.
	 */
	private boolean isDifferent(IItem from, IItem to,
			IConfiguration fromConfig, IConfiguration toConfig, DiffContextBuilder builder, IDiffHandler<?> handler) throws TeamRepositoryException
	{
		if(from.sameStateId(to))
			return false;

		DiffContext context = builder
					.setFrom(from)
					.setTo(to)
					.setConfigurationFrom(fromConfig)
					.setConfigurationTo(toConfig)
					.build();

		DiffResult result = handler.diff(context);
		return result.isHasDifferences();
	}

	/**
	 * Copies only the name and numeric id. Other fields of the diff item stay as they are.
	 */
	public void setItemSummaryData(DiffConfigurationItem diffItem, ItemSummary itemSummary) {
		diffItem.setName(itemSummary.getName());
		diffItem.setNumericId(itemSummary.getNumericId());
	}

	/**
	 * Finds the first diff item with the summary's item id, updates it in place, and returns it,
	 * or null when absent. Callers that only need the side effect ignore the return.
	 */
	public DiffConfigurationItem getDiffConfigurationItem(ItemSummary itemSummary, List<DiffConfigurationItem> list) {
		for(DiffConfigurationItem diffItem : list){
			if(diffItem.getItemId().equals(itemSummary.getHandle().getItemId())){

				setItemSummaryData(diffItem, itemSummary);

				return diffItem;
			}
		}

		return null;
	}

	/**
	 * Fills in the names and numeric ids of only-in-source items, looked up in the source, and of
	 * only-in-target items, looked up in the target. Modified items were already filled during the
	 * diff. Then isSummary is cleared. The same result object is returned, changed in place.
	 */
	public DiffConfigurationResult getDetailedDiffConfigurations(IItemType itemType, IConfiguration source,
			IConfiguration target, DiffConfigurationResult result) throws TeamRepositoryException {

		final IDiffProgressMonitor monitor = DiffProgressMonitorFactory.INSTANCE.
				createProgressMonitor("DiffConfigurationDetails", logger); //$NON-NLS-1$

		final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);

		// The stage task size is the sum of the two only-in counts, which match the two lookups
		// below.
		monitor.enterStage(DiffConfigurationsStages.BUILD_SUMMARIES, result.getOnlyInSourceCount() + result.getOnlyInTargetCount());

		List<ItemSummary> summaries = getItemSummaries(handler, getItemHandles(itemType, result.getItemsOnlyInSource()), source);

		for(ItemSummary itemSummary : summaries){
			// The item found is updated in place.
			getDiffConfigurationItem(itemSummary, result.getItemsOnlyInSource());
		}

		summaries = getItemSummaries(handler, getItemHandles(itemType, result.getItemsOnlyInTarget()), target);

		for(ItemSummary itemSummary : summaries){
			getDiffConfigurationItem(itemSummary, result.getItemsOnlyInTarget());
		}

		// "isSummary" == true --> does not contain detail info
		result.setIsSummary(false);

		monitor.exitStage();

		monitor.endProcess();

		return result;
	}

	/**
	 * Builds state-less handles from diff item ids, in list order. They are used for summary
	 * queries and acceptItems.
	 */
	private List<IItemHandle> getItemHandles(final IItemType itemType, Collection<DiffConfigurationItem> list) {
		List<IItemHandle> results = new ArrayList<IItemHandle>();

		for(DiffConfigurationItem item : list) {
			IItemHandle handle = (IItemHandle) itemType.createItemHandle(item.getItemId(), null);
			results.add(handle);
		}

		return results;
	}

	/**
	 * A null item counts as not deleted. The unchecked cast lets a handler typed for T receive a
	 * plain IItem, and through erasure no type check happens at this point.
	 */
	private <T extends IItem> boolean isDeleted(IDiffHandler<T> handler, IItem item) throws TeamRepositoryException {
		if(item == null) return false;

		@SuppressWarnings("unchecked")
		T casted = (T)item;
		return handler.isDeleted(casted);
	}

	/**
	 * Passes the item straight to the handler with no null guard. It is only called where the
	 * target item is known to be present.
	 */
	private <T extends IItem> boolean isLocked(IDiffHandler<T> handler, IItem item, DiffContext context, IConfiguration config) throws TeamRepositoryException {

		@SuppressWarnings("unchecked")
		T casted = (T)item;
		return handler.isLocked(casted, context, config);

	}

	private <T extends IItem> String getTargetWorkflowState(IDiffHandler<T> handler, IItem item, DiffContext context, IConfiguration config) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		T casted = (T)item;
		return handler.getWorkflowState(casted, context, config);
	}
	/**
	 * Returns the handler's message, where null means the target item can be saved in the recorded
	 * workflow state. checkPermissions blocks the merge on any non-null message.
	 */
	private <T extends IItem> String isTargetInSaveableState(IDiffHandler<T> handler, IItem targetItem, String state) throws TeamRepositoryException {
		@SuppressWarnings("unchecked")
		T casted = (T)targetItem;
		return handler.isInSaveableState(casted, state);
	}

	/**
	 * Returns the process area id only when it is a team area. A project area or no context gives
	 * null, which checkPermissions turns into the project area handle.
	 */
	private <T extends IItem> UUID getProcessContextItemId(IDiffHandler<T> handler, IItem item){
		@SuppressWarnings("unchecked")
		T casted = (T)item;
		IProcessAreaHandle processArea = handler.getProcessContext(casted);
		if (processArea != null && processArea instanceof ITeamAreaHandle) {
			return processArea.getItemId();
		}
		return null;
	}

	/**
	 * True when the handler set the flag or when any section holds at least one difference entry.
	 * It works on both trimmed and untrimmed results.
	 */
	private boolean hasDifferences(DiffResult result) {

		if (result.isHasDifferences())
			return true;

		for (SectionDiff diff : result.getSections()) {
			if (diff.getDifferences().size() > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Widens AbstractService's method to public so DependencyGraph and anonymous callables can run
	 * work with a configuration active.
	 */
	@Override
	public <T> T runWithActiveConfiguration(Callable<T> block, IConfiguration config)
			throws TeamRepositoryException {
		return super.runWithActiveConfiguration(block, config);
	}

	/**
	 * Accepts every modified and only-in-source item for a type. With onlyNonConflicting,
	 * target-side changes are resolved as mine, source-side changes and new items are accepted
	 * with permission checks inside a transaction, and conflicting items are left alone. Otherwise
	 * everything goes through acceptDiffItems under process advice, without per-item permission
	 * checks.
	 */
	public DiffConfigurationResult acceptAll(final IItemType itemType,final IProjectAreaHandle projectAreaHandle,final IConfiguration source,
			final IConfiguration target, boolean copyReferences,boolean onlyNonConflicting, IItemHandle parentScope) throws TeamRepositoryException {

		// The cached result is read before the component check, and the check throws whether or
		// not a result exists.
		DiffConfigurationResult result = repository().getResult(source, target, itemType, parentScope);

		boolean isCrossComponentRefactor = !source.getComponent().getItemId().equals(target.getComponent().getItemId());
		if(isCrossComponentRefactor) {
			throw new TeamRepositoryException("cannot accept all across components");
		}

		if(result == null){
			// A cache miss runs a full project-scope diff. That result is used even when
			// parentScope names a narrower scope.
			result = diffConfigurations(itemType, projectAreaHandle, source, target);
		}

		if(result.isIsSummary()){
			result = getDetailedDiffConfigurations(itemType, source, target, result);
		}

		//------------------------------------------------------------------
		// Accept all items modified or only in source
		//------------------------------------------------------------------

		List<DiffConfigurationItem> toAccept = new ArrayList<DiffConfigurationItem>(result.getItemsModified().size());
		// A copy, so appending only-in-source items below does not grow the result's own modified
		// list.
		toAccept.addAll(result.getItemsModified());

		if (onlyNonConflicting) {

			final List<DiffConfigurationItem> modifiedInTarget = new ArrayList<DiffConfigurationItem>(result.getItemsModified().size());
			final List<DiffConfigurationItem> modifiedInSource = new ArrayList<DiffConfigurationItem>(result.getItemsModified().size());

			splitByNonConflictingType(result.getItemsModified(), modifiedInSource, modifiedInTarget);

			resolveWithMine(modifiedInTarget, itemType, projectAreaHandle, source, target, result);

			// toAccept is replaced by modifiedInSource, so the only-in-source items appended next
			// join that list and conflicting items are dropped.
			toAccept = modifiedInSource;
		}

		toAccept.addAll(result.getItemsOnlyInSource());

		if (onlyNonConflicting) {
			// Calls with permission checks on and throwOnPermissionDenied off, so a denied item
			// only gets a message as its merge status.
			acceptItems(getItemHandles(itemType, toAccept), itemType, projectAreaHandle, source, target, copyReferences, parentScope, true, false);
		} else {

			acceptDiffItems(toAccept, itemType, projectAreaHandle, parentScope, result, source, target, copyReferences);
		}

		return result;
	}


	/**
	 * Sorts the two non-conflicting kinds into their lists. CONFLICTING and any other type are
	 * dropped.
	 */
	private void splitByNonConflictingType(
			List<DiffConfigurationItem> itemsModified,
			List<DiffConfigurationItem> modifiedInSource,
			List<DiffConfigurationItem> modifiedInTarget) {
		for (DiffConfigurationItem diffItem : itemsModified) {
			ItemModificationType modificationType = diffItem.getModificationType();
			if(modificationType.equals(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_SOURCE_LITERAL)){
				modifiedInSource.add(diffItem);
			} else if(modificationType.equals(ItemModificationType.NON_CONFLICTING_MODIFIED_IN_TARGET_LITERAL)){
				modifiedInTarget.add(diffItem);
			}
		}
	}

	/**
	 * Default form: permissions are checked, and denial is recorded on the item instead of being
	 * thrown.
	 */
	public DiffConfigurationResult acceptItems(final List<IItemHandle> handles, final IItemType itemType,
			final IProjectAreaHandle projectAreaHandle, final IConfiguration source, final IConfiguration target,
			final boolean copyReferences, final IItemHandle parentScope) throws TeamRepositoryException {
		return acceptItems(handles, itemType, projectAreaHandle, source, target, copyReferences, parentScope, true, false);
	}

	/**
	 * All inside one transaction: loads the cached result or computes it, then selects the
	 * requested items from modified and only-in-source. Only-in-target entries are never accepted
	 * here. For each item it checks permissions, restores it if it is deleted only in the target,
	 * then merges it. Per-item errors become merge statuses. Finally it refreshes names of merged
	 * items and the remaining counts.
	 */
	public DiffConfigurationResult acceptItems(final List<IItemHandle> handles, final IItemType itemType,
			final IProjectAreaHandle projectAreaHandle, final IConfiguration source, final IConfiguration target,
			final boolean copyReferences, final IItemHandle parentScope, final boolean checkPermissions, final boolean throwOnPermissionDenied) throws TeamRepositoryException {

		ITransactionService transactionService = getService(ITransactionService.class);

		DiffConfigurationResult result = transactionService.runInTransaction(false, new ITransactionRunnable<DiffConfigurationResult>() {

			public DiffConfigurationResult run() throws TeamRepositoryException {

				DiffConfigurationResult result = repository().getResult(source, target, itemType, parentScope);

				if(result == null){
					result = diffConfigurations(itemType, projectAreaHandle, source, target);
				}

				if(result.isIsSummary()){
					result = getDetailedDiffConfigurations(itemType, source, target, result);
				}

				// Logs the number of requested handles, which can exceed the number actually
				// accepted when some ids are absent from the result.
				if (logger.isDebugEnabled()) logger.debug("acceptItems count="+handles.size()); //$NON-NLS-1$

				//------------------------------------------------------------------
				// Accept Items
				//------------------------------------------------------------------

				//Create a set with the handle item Ids to avoid looping through
				//the list each time to find the selected items
				Set<UUID> handleSet = new HashSet<UUID>();
				for(IItemHandle h : handles){
					handleSet.add(h.getItemId());
				}

				List<DiffConfigurationItem> toAccept = new ArrayList<DiffConfigurationItem>();

				//Iterate over the modified items and only in source items ONCE and filter
				//So as to avoid having to loop over all the items for every single item
				//in the handles list passed in
				for(List<?> list : Arrays.asList(result.getItemsModified(), result.getItemsOnlyInSource())){
					// Each list is scanned once against the id set. An id found in both lists
					// would be accepted twice.
					for(Object object : list) {
						DiffConfigurationItem diffItem = (DiffConfigurationItem)object;
						if(handleSet.contains(diffItem.getItemId())){
							toAccept.add(diffItem);
						}
					}
				}

				IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
				Map<String, DiffConfigurationItem> merged = new HashMap<String, DiffConfigurationItem>(toAccept.size());

				for(DiffConfigurationItem diffItem : toAccept) {
					// With checkPermissions false every item passes. checkPermissions itself
					// writes the denial text into the merge status.
					boolean hasPermissions = checkPermissions ? checkPermissions(diffItem, handler, projectAreaHandle, result, target) : true;
					if(hasPermissions) {
						try {
							// Restoring means deleted in target but live in source. Dependencies
							// are restored before the item, and the item is queued for reindexing
							// in the target.
							boolean beingRestored = diffItem.isDeletedInTarget() && !diffItem.isDeletedInSource();
							if(beingRestored) {
								IItemHandle handle = (IItemHandle)handler.getItemType().createItemHandle(diffItem.getItemId(), null);
								restoreItems(diffItem, handle, projectAreaHandle, parentScope, result, source, target, copyReferences, true);
								reindexItem(handle, itemType, projectAreaHandle, target);
							}

							acceptDiffItem(diffItem, handler, projectAreaHandle, parentScope, source, target, copyReferences, merged, checkPermissions);
						} catch (Exception e) {
							diffItem.setMergeStatus(e.getLocalizedMessage());
						}
					} else if(throwOnPermissionDenied) {
						// restoreItems uses this mode so a denied dependency aborts the whole
						// restore. The message is the status that checkPermissions just set.
						throw new PermissionDeniedException(diffItem.getMergeStatus());
					}
				}

				// Runs one summary query in the target for every item merged in this call, after
				// the loop, so names reflect the merged states.
				updateMergedDiffConfigurationItems(handler, merged, target);

				updateRemainingItemsCount(result);

				return result;
			}
		});

		return result;
	}

	/**
	 * Maps the handles to modified or only-in-source diff items, dropping handles with no entry,
	 * and marks them resolved as mine in the target. It loads or computes the result first, the
	 * same way acceptItems does.
	 */
	public DiffConfigurationResult resolveWithMine(List<IItemHandle> handles, IItemType itemType, IProjectAreaHandle projectAreaHandle,
			IConfiguration source, IConfiguration target, IItemHandle parentScope) throws TeamRepositoryException {

		DiffConfigurationResult result = repository().getResult(source, target, itemType, parentScope);

		if(result == null){
			result = diffConfigurations(itemType, projectAreaHandle, source, target);
		}

		if(result.isIsSummary()){
			result = getDetailedDiffConfigurations(itemType, source, target, result);
		}

		List<DiffConfigurationItem> diffConfigurationItems  = getDiffConfigurationItemList(result, handles);

		return resolveWithMine(
				diffConfigurationItems, itemType, projectAreaHandle,
				source, target, result);
	}

	/**
	 * Runs with the target configuration active. For each item that already exists in the target,
	 * the source is recorded as its predecessor configuration. Items that do not exist are still
	 * marked SKIPPED. An exception gives that item its message as status instead of SKIPPED.
	 */
	private DiffConfigurationResult resolveWithMine(
			final List<DiffConfigurationItem> sourceDiffConfigurationItems, final IItemType itemType,
			final IProjectAreaHandle projectAreaHandle, final IConfiguration source, final IConfiguration target,
			final DiffConfigurationResult result) throws TeamRepositoryException {

		return runWithActiveConfiguration(new Callable<DiffConfigurationResult>() {
			public DiffConfigurationResult call() throws Exception {

				IConfigurationAwareRepositoryItemService configAwareItemService = getService(IConfigurationAwareRepositoryItemService.class);

				for(final DiffConfigurationItem diffItem : sourceDiffConfigurationItems){
					try {
						IConfigurationAwareItemHandle configAwareItemHandle = (IConfigurationAwareItemHandle) itemType.createItemHandle(diffItem.getItemId(),null);
						if(repository().itemExistInConfig(configAwareItemHandle, target)){
							configAwareItemService.setPredecessorConfiguration(configAwareItemHandle, source);
						}
						diffItem.setMergeStatus(MERGE_STATUS_SKIPPED);
					} catch (Exception e) {
						diffItem.setMergeStatus(e.getLocalizedMessage());
					}
				}

				return result;
			}

		}, target);
	}

	/**
	 * The argument is a list of lists, as built in getDiffConfigurationItemList. It returns the
	 * first diff item with the handle's id, or null.
	 */
	private DiffConfigurationItem getDiffConfigurationItem(IItemHandle handle, List<?> diffConfigurationItems){
		for (Object o : diffConfigurationItems){
			List<?> list = (List<?>)o;
			for (Object oo : list){
				DiffConfigurationItem diffItem = (DiffConfigurationItem)oo;
				if (diffItem.getItemId().equals(handle.getItemId())){
					return diffItem;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the order of the handles. Each handle scans both lists, so the cost grows with the
	 * handle count times the result size.
	 */
	private List<DiffConfigurationItem> getDiffConfigurationItemList(DiffConfigurationResult result, List<IItemHandle> handles){
		List<DiffConfigurationItem> list = new ArrayList<DiffConfigurationItem>();
		List<?> dcis = Arrays.asList(result.getItemsModified(), result.getItemsOnlyInSource());
		for (IItemHandle handle : handles){
			DiffConfigurationItem dci = getDiffConfigurationItem(handle, dcis);
			if (dci != null)
				list.add(dci);
		}
		return list;
	}

	/**
	 * Merges diff items under one process operation, so configured advisors can veto the whole
	 * batch. An empty list returns before the project area is read. Items already OK or SKIPPED
	 * are skipped, and locked items are refused unless being restored. An advisor cancellation is
	 * rethrown as a TeamRepositoryException carrying the report's detailed message.
	 */
	private void acceptDiffItems(final List<DiffConfigurationItem> diffItems, final IItemType itemType,
			final IProjectAreaHandle projectAreaHandle, final IItemHandle parentScopingItem, final DiffConfigurationResult result,
			final IConfiguration source, final IConfiguration target, final boolean copyReferences) throws TeamRepositoryException {

		if(diffItems.isEmpty()) {
			return;
		}

		IProcessServerService processService = getService(IProcessServerService.class);

		IProjectArea projectArea = makeProjectAreaRepository().read(projectAreaHandle);
		IServerProcess serverProcess = processService.getServerProcess(projectArea);
		final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
		final Map<String, DiffConfigurationItem> merged = new HashMap<String, DiffConfigurationItem>(diffItems.size());

		try {

			// The operation id and the single action "any" are what process advisors and
			// permissions see for this accept-all batch.
			serverProcess.adviseAndExecute(new ProjectOperation("com.ibm.rqm.common.diff.acceptAll", null, projectArea) { //$NON-NLS-1$

				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {

					for(DiffConfigurationItem diffItem : diffItems) {

						if(isAlreadyProcessed(diffItem)) {
							continue;
						}

						boolean beingRestored = diffItem.isDeletedInTarget() && !diffItem.isDeletedInSource();

						// A restore is allowed even when the target item is locked. Any other
						// locked item gets the locked message and stays unmerged.
						if(diffItem.isLockedInTarget() && !beingRestored) {
							diffItem.setMergeStatus(Messages.getClientString("AcceptItem_CannotAccept_ArtifactLocked")); //$NON-NLS-1$
							continue;
						}

						if(beingRestored) {
							IItemHandle handle = (IItemHandle)handler.getItemType().createItemHandle(diffItem.getItemId(), null);
							// Here the restore and the merge both run without permission checks.
							// The advice call above is the only gate.
							restoreItems(diffItem, handle, projectAreaHandle, parentScopingItem, result, source, target, copyReferences, false);
							reindexItem(handle, itemType, projectAreaHandle, target);
						}

						acceptDiffItem(diffItem, handler, projectAreaHandle, parentScopingItem, source, target, copyReferences, merged, false);
					}

					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return new String[] { "any" }; //$NON-NLS-1$
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		updateMergedDiffConfigurationItems(handler, merged, target);

		updateRemainingItemsCount(result);
	}

	/**
	 * Collects what every handler says must come back with the restored item, groups it by item
	 * type, and accepts each group through acceptItems in throw-on-denial mode. Each group is then
	 * reindexed and recorded under the base item's indirectly merged list for that type. No
	 * dependencies means nothing happens.
	 */
	private void restoreItems(final DiffConfigurationItem baseDiffItem, final IItemHandle baseHandle,
			final IProjectAreaHandle projectAreaHandle, final IItemHandle parentScopingItem, final DiffConfigurationResult result,
			final IConfiguration source, final IConfiguration target, final boolean copyReferences, final boolean checkPermissions)
			throws TeamRepositoryException {

		List<IItemHandle> dependenciesForRestore = collectDependenciesForRestore(baseDiffItem, baseHandle, projectAreaHandle, parentScopingItem, result, source, target);

		if(dependenciesForRestore.size() == 0){
			return;
		}

		//Group dependencies by item type
		Map<IItemType, List<IItemHandle>> typedMap = new HashMap<IItemType, List<IItemHandle>>();
		for(IItemHandle handle : dependenciesForRestore){
			List<IItemHandle> list = typedMap.get(handle.getItemType());
			if(list == null){
				list = new ArrayList<IItemHandle>();
				typedMap.put(handle.getItemType(), list);
			}
			list.add(handle);
		}

		for(IItemType itemType : typedMap.keySet()){

			List<IItemHandle> typeSpecificHandles = typedMap.get(itemType);

			// Each group is a separate acceptItems call, with its own cached-result lookup and
			// transaction call, and a permission denial there propagates out of the restore.
			DiffConfigurationResult typedResult = acceptItems(typeSpecificHandles, itemType, projectAreaHandle, source, target, copyReferences, parentScopingItem, checkPermissions, true);

			reindexItems(typeSpecificHandles, itemType, projectAreaHandle, target);

			List<DiffConfigurationItem> diffItems = getDiffConfigurationItems(typedResult, typeSpecificHandles);
			TypedDiffConfigurationItemList itemsMergedIndirectly = getItemsIndirectlyMergedByItemType(baseDiffItem, itemType);
			itemsMergedIndirectly.getItems().addAll(diffItems);

		}

	}

	/**
	 * Returns diff items from all three lists whose id matches any handle. An id present in more
	 * than one list, or repeated in handles, is added more than once.
	 */
	private List<DiffConfigurationItem> getDiffConfigurationItems(DiffConfigurationResult result, List<IItemHandle> handles) {

		List<DiffConfigurationItem> results = new ArrayList<DiffConfigurationItem>();

		for(List<DiffConfigurationItem> list : Arrays.asList(result.getItemsModified(), result.getItemsOnlyInSource(), result.getItemsOnlyInTarget())) {
			for(DiffConfigurationItem diffItem : list) {
				for(IItemHandle handle : handles) {
					if(handle.getItemId().equals(diffItem.getItemId())) {
						results.add(diffItem);
					}
				}

			}
		}

		return results;
	}

	/**
	 * Finds the entry whose stored type string equals itemType.getName(). If none matches, it
	 * appends a new entry named by ItemUtil.typeToName and returns it, so later calls in the same
	 * merge reuse it.
	 */
	private TypedDiffConfigurationItemList getItemsIndirectlyMergedByItemType(DiffConfigurationItem diffItem, IItemType itemType) {
		List<TypedDiffConfigurationItemList> itemsIndirectlyMerged = diffItem.getItemsIndirectlyMerged();
		for(TypedDiffConfigurationItemList typedList : itemsIndirectlyMerged){
			if(itemType.getName().equals(typedList.getItemType())){
				return typedList;
			}
		}

		TypedDiffConfigurationItemList result = diffFactory.createTypedDiffConfigurationItemList();
		result.setItemType(ItemUtil.typeToName(itemType));
		itemsIndirectlyMerged.add(result);
		return result;
	}

	/**
	 * Queues a reindex for every handle inside one transaction opened for that purpose.
	 */
	private void reindexItems(final List<IItemHandle> handles, final IItemType itemType,
			final IProjectAreaHandle projectAreaHandle, final IConfiguration target) throws TeamRepositoryException {

		ITransactionService transactionService = getService(ITransactionService.class);

		transactionService.runInTransaction(true, new ITransactionRunnable<Void>() {

			public Void run() throws TeamRepositoryException {
				for(IItemHandle handle : handles) {
					reindexItem(handle, itemType, projectAreaHandle, target);
				}

				return null;
			}

		});

	}

	/**
	 * Gets the handler's information artifact for the item and, when it is an
	 * AbstractInformationArtifact, points it at the target configuration so indexing reads target
	 * states. It then hands it to the InformationArtifactCreationTask as an async parameter.
	 */
	private void reindexItem(IItemHandle handle, IItemType itemType,
			IProjectAreaHandle projectAreaHandle, IConfiguration target) throws TeamRepositoryException {

		final IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);

		IInformationArtifact informationArtifact = handler.getInformationArtifact(handle);

		if(informationArtifact instanceof AbstractInformationArtifact) {
			AbstractInformationArtifact<?> abstractInformationArtifact = (AbstractInformationArtifact<?>)informationArtifact;
			abstractInformationArtifact.setConfiguration(target);
		}

		// Schedule the index task to run after the outermost transaction
		EObject[] asyncParam = new EObject[] {
				(EObject) CommonUtils.createAsyncParam(informationArtifact)
		};

		ITransactionService service = getService(ITransactionService.class);

		service.executeTaskAfterCurrentOutermostTransaction(
				"com.ibm.rqm.process.deployment", "InformationArtifactCreationTask", asyncParam);
	}

	/**
	 * Asks every registered handler, not only the one for the item's type, for restore
	 * dependencies in the target. Results are concatenated without removing duplicates.
	 */
	private List<IItemHandle> collectDependenciesForRestore(final DiffConfigurationItem diffItem, final IItemHandle handle,
			final IProjectAreaHandle projectAreaHandle, final IItemHandle parentScopingItem, final DiffConfigurationResult result,
			final IConfiguration source, final IConfiguration target) throws TeamRepositoryException {

		List<IItemHandle> dependencies = new ArrayList<IItemHandle>();

		DiffHandlerRegistryReader registry = DiffHandlerRegistryReader.getInstance();

		for(IDiffHandler<?> diffHandler : registry.getDiffHandlers()){
			dependencies.addAll(diffHandler.getRestoreDependencies(handle, target, projectAreaHandle));
		}

		return dependencies;
	}

	/**
	 * True only for a status of exactly OK or SKIPPED. No status, or an error or permission
	 * message, returns false, so that item is tried again.
	 */
	private boolean isAlreadyProcessed(DiffConfigurationItem diffItem) {
		if(!diffItem.isSetMergeStatus()) {
			return false;
		}

		if(!MERGE_STATUS_OK.equals(diffItem.getMergeStatus()) && !MERGE_STATUS_SKIPPED.equals(diffItem.getMergeStatus())) {
			return false;
		}

		return true;
	}

	/**
	 * Looks up summaries in the target for the merged items. The map is keyed by item UUID string,
	 * so each summary goes back to the diff item that was merged.
	 */
	private void updateMergedDiffConfigurationItems(IDiffHandler<?> handler,
			Map<String, DiffConfigurationItem> merged, IConfiguration target) throws TeamRepositoryException {

		final List<ItemSummary> summaries = getItemSummaries(handler, getItemHandles(handler.getItemType(), merged.values()), target);

		for(ItemSummary itemSummary : summaries) {
			final DiffConfigurationItem diffItem = merged.get(itemSummary.getHandle().getItemId().getUuidValue());
			diffItem.setName(itemSummary.getName());
			diffItem.setNumericId(itemSummary.getNumericId());
		}

	}

	/**
	 * Checks in order: restore permission when restoring, target lock, edit for a modified item or
	 * create for an only-in-source one, edit in the source context when it differs from the target
	 * context, and finally the target workflow state. The first failure writes its message into
	 * the merge status and returns false.
	 */
	private boolean checkPermissions(
			DiffConfigurationItem diffItem, IDiffHandler<?> handler, IProjectAreaHandle projectAreaHandle,
			DiffConfigurationResult result, IConfiguration target) throws TeamRepositoryException {

		IPermissionService permissionService = getService(IPermissionService.class);

		// restore permission is checked in the target process context
		Object o = (diffItem.getProcessContextTarget() == null) ? projectAreaHandle : TeamAreas.makeHandle(diffItem.getProcessContextTarget());

		// Restore permission is checked in the target context, or in the project area when the
		// item had no team-area context.
		if(diffItem.isDeletedInTarget() && !diffItem.isDeletedInSource()) {
			boolean hasPermission = permissionService.hasPermissionProcessAreaHandle((IProcessAreaHandle)o, handler.getSaveOperationId(), "restore"); //$NON-NLS-1$

			if(!hasPermission) {
				diffItem.setMergeStatus(getPermissionRequiredMessage((IProcessAreaHandle)o, handler.getSaveOperationId(), "restore")); //$NON-NLS-1$
				return false;
			}
		}

		if(diffItem.isLockedInTarget()) {
			diffItem.setMergeStatus(Messages.getClientString("AcceptItem_CannotAccept_ArtifactLocked")); //$NON-NLS-1$
			return false;
		}

		List<String> actions = new ArrayList<String>();
		if(result != null) {
			// Membership uses the lists' contains, so the diff item must be an entry of this same
			// result to get an edit or create check.
			if(result.getItemsModified() != null && result.getItemsModified().contains(diffItem)) {

				// for modified item, check "edit" in the target process area
				actions.add("edit"); //$NON-NLS-1$

			} else if(result.getItemsOnlyInSource() != null && result.getItemsOnlyInSource().contains(diffItem)) {

				// for creating item, check "create" in the target process area
				actions.add("create"); //$NON-NLS-1$

			}
		}

		for(String action : actions) {
			boolean hasPermission = permissionService.hasPermissionProcessAreaHandle((IProcessAreaHandle)o, handler.getSaveOperationId(), action);
			if(!hasPermission) {
				diffItem.setMergeStatus(getPermissionRequiredMessage((IProcessAreaHandle)o, handler.getSaveOperationId(), action));
				return false;
			}
		}

		// item save in source process context requires "edit" permission.  Check it only if source context is different from target process context.
		if(!sameItemId(diffItem.getProcessContextSource(), diffItem.getProcessContextTarget())) {
			// A null source context falls back to the project area, like the target rule above.
			Object o1 = (diffItem.getProcessContextSource() == null) ? projectAreaHandle : TeamAreas.makeHandle(diffItem.getProcessContextSource());
			boolean hasPermission = permissionService.hasPermissionProcessAreaHandle((IProcessAreaHandle)o1, handler.getSaveOperationId(), "edit"); //$NON-NLS-1$
			if(!hasPermission) {
				diffItem.setMergeStatus(getPermissionRequiredMessage((IProcessAreaHandle)o1, handler.getSaveOperationId(), "edit")); //$NON-NLS-1$
				return false;
			}
		}

		// A state is only recorded for items that were modified. Only-in-source items skip the
		// saveability check.
		final String state = diffItem.getTargetWorkflowState();
		if(state != null) {

			IItemHandle handle = (IItemHandle)handler.getItemType().createItemHandle(diffItem.getItemId(), null);
			IItem itemTarget = repository().fetchItem(handle, target);

			String message = isTargetInSaveableState(handler, itemTarget, state);

			if(message != null) {
				diffItem.setMergeStatus(message);
				return false;
			}
		}

		return true;
	}

	/**
	 * Falls back to the raw id when the operation is not registered or has no name attribute.
	 */
	private String getOperationName(String operationId) throws TeamRepositoryException {
		IConfigurationElement operationExtension = operationRegistry.getConfigurationPointElement(operationId);
		if (operationExtension != null) {
			String name = operationExtension.getAttribute(ATTR_OPERATION_NAME);
			if (name != null) {
				return name;
			}
		}

		return operationId;
	}

	/**
	 * Example: join("edit", "create") gives "edit, create". No arguments give an empty string.
	 */
	private String join(String... strings) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			String s = strings[i];
			builder.append(s);
			if (i < strings.length - 1) {
				builder.append(", "); //$NON-NLS-1$
			}
		}

		return builder.toString();
	}

	/**
	 * Message parameters are the process area name and "operation / actions". Example: operation
	 * name N with action "restore" gives "N / restore". The team-area text is chosen when
	 * processArea is an ITeamArea instance, the project-area text otherwise.
	 */
	private String getPermissionRequiredMessage(IProcessAreaHandle processArea, String operationId, String... actions) throws TeamRepositoryException {
		final String processAreaName = makeProcessAreaRepository().readNameProperty(processArea);
		final String operationName = getOperationName(operationId);

		return (processArea instanceof ITeamArea) ?
				Messages.getClientString("AcceptItem_PermissionRequired_TeamArea", //$NON-NLS-1$
						processAreaName, operationName + " / " +  join(actions)) //$NON-NLS-1$
				:
				Messages.getClientString("AcceptItem_PermissionRequired_ProjectArea", //$NON-NLS-1$
						processAreaName, operationName + " / " + join(actions) ); //$NON-NLS-1$
	}

	/**
	 * Null-aware equality: both null gives true, exactly one null gives false, otherwise UUID
	 * equals.
	 */
	private boolean sameItemId(UUID source, UUID target) {
		if (source != null) {
			return source.equals(target);
		}

		if (target == null)
			return true;

		return false;
	}

	/**
	 * One transaction per item: fetch it from source, gather hard dependencies, copy it into
	 * target, let the handler clean up remnants, then mark it OK and record it in merged. After
	 * that, references are either copied or cleared. Any exception is logged and its message
	 * replaces the status. Because OK and the merged entry are written first, a failure in the
	 * reference step keeps the entry in merged.
	 */
	private void acceptDiffItem(final DiffConfigurationItem diffItem, final IDiffHandler<?> handler,
			final IProjectAreaHandle projectAreaHandle, final IItemHandle parentScopingItem, final IConfiguration source,
			final IConfiguration target, final boolean copyReferences, final Map<String, DiffConfigurationItem> merged,
			final boolean checkPermissions) throws TeamRepositoryException {

		ITransactionService transactionService = getService(ITransactionService.class);

		try {

			transactionService.runInTransaction(false, new ITransactionRunnable<Void>() {

				public Void run() throws TeamRepositoryException {

					IItemHandle handle = handler.getItemType().createItemHandle(diffItem.getItemId(), null);
					IItem itemSource = repository().fetchItem(handle, source);
					EObject eSource = (EObject)itemSource;

					List<IItemHandle> hardDependencies = new ArrayList<IItemHandle>();

					List<EReference> eReferences = handler.getModelledReferencesForMerge();

					// A modelled merge reference counts as a hard dependency only when the
					// referenced type is configuration-aware. Many-valued references add every
					// handle in the list.
					for(EReference eReference : eReferences){

						Object value = eSource.eGet(eReference);

						if(value != null) {

							if(isConfigurationAware(eReference)){

								if(eReference.isMany()){
									@SuppressWarnings("unchecked")
									List<IItemHandle> values = (List<IItemHandle>)value;

									if (logger.isDebugEnabled()) {
										for(IItemHandle referenceHandle : values) {
											logger.debug("acceptDiffItem: add hardDependencies Modelled from "+handle.getItemType().getName()+" to "+referenceHandle.getItemType().getName());
										}
									}

									hardDependencies.addAll(values);

								} else {

									IItemHandle referenceHandle = (IItemHandle)value;
									if (logger.isDebugEnabled()) logger.debug("acceptDiffItem: add hardDependencies Modelled from "+handle.getItemType().getName()+" to "+referenceHandle.getItemType().getName());
									hardDependencies.add(referenceHandle);
								}
							}
						}
					}

					if (logger.isDebugEnabled()) logger.debug("acceptDiffItem: calling getNonModelledReferencesForMerge "+itemSource.getItemType().getName()+" "+itemSource.getItemId().getUuidValue());
					// Handler-specific references outside the model are added as hard dependencies
					// too. They are read from the source configuration.
					List<IItemHandle> nonModelledReferencedItems = handler.getNonModelledReferencesForMerge(itemSource, source, false);

					hardDependencies.addAll(nonModelledReferencedItems);

					if (logger.isDebugEnabled()) {
						for(IItemHandle referenceHandle : nonModelledReferencedItems) {
							logger.debug("acceptDiffItem: add hardDependencies NONModelled from "+handle.getItemType().getName()+" to "+referenceHandle.getItemType().getName());
						}
					}
					if (logger.isDebugEnabled()) logger.debug("acceptDiffItem: copyAndCreateTrsEvent MAIN ITEM "+handle.getItemType().getName());
					// The main item is copied before its references, so the dependency graph below
					// starts from an item already present in the target.
					copyAndCreateTrsEvent(handle, projectAreaHandle, source, target);

					handler.cleanUpRemnants(handle, target);

					diffItem.setMergeStatus(MERGE_STATUS_OK);
					merged.put(diffItem.getItemId().getUuidValue(), diffItem);

					if(copyReferences){
						copyReferences(itemSource, diffItem, hardDependencies, projectAreaHandle, parentScopingItem, source, target, checkPermissions);
					} else {
						IItem itemTarget = repository().fetchItem(handle, target);
						// Without copyReferences, the merged target copy is stripped of references
						// and links to items the target lacks, so it points at nothing missing.
						clearReferences(itemTarget, source, target);
					}

					return null;
				}

			});

		} catch (Exception e) {
			logger.warn("Unexpected exception", e); //$NON-NLS-1$
			diffItem.setMergeStatus(e.getMessage());
		}

	}

	/**
	 * Remaining counts exclude items with status OK. Example: 5 modified with 3 OK gives 2.
	 * Only-in-target counts are not changed.
	 */
	private void updateRemainingItemsCount(DiffConfigurationResult result) {

		result.setModifiedCount(getDiffItemsCount(result.getItemsModified(), MERGE_STATUS_OK));
		result.setOnlyInSourceCount(getDiffItemsCount(result.getItemsOnlyInSource(), MERGE_STATUS_OK));

	}

	private int getDiffItemsCount(List<DiffConfigurationItem> list, String status) {
		int count = list.size();
		for(DiffConfigurationItem diffItem : list){
			if(status.equals(diffItem.getMergeStatus())){
				count--;
			}
		}
		return count;
	}

	/**
	 * True only for EReferences whose target class, after facade resolution, is Helper or a
	 * subtype. Plain attributes and item references return false.
	 */
	private boolean isHelper(EStructuralFeature feature) {

		if(!(feature instanceof EReference)) return false;

		EReference reference = (EReference)feature;

		EClass helperEClass = RepositoryPackage.eINSTANCE.getHelper();

		EClass targetEClass = ItemUtil.getTargetClassIfFacade(reference);

		// Check whether the target is a helper
		return helperEClass.isSuperTypeOf(targetEClass);
	}

	/**
	 * Resolves the reference's target EClass and maps it to an item type. This may be null for
	 * non-item classes, which isConfigurationAware guards against.
	 */
	private IItemType getItemType(EReference eReference){
		EClass eRefEClass = ItemUtil.resolveReferenceTypeCompletely(eReference);
		return ItemUtil.itemTypeFor(eRefEClass);

	}

	private boolean isConfigurationAware(EReference eReference){
		IItemType itemType = getItemType(eReference);
		if(itemType != null && itemType.isConfigurationAware())
			return true;
		return false;
	}

	/**
	 * Runs with the stream active and returns the state id the item has there, or null when no
	 * state handle comes back.
	 */
	private UUID getCurrentStateInConfiguration(final IItemHandle handle, IConfiguration stream) throws TeamRepositoryException {
		return runWithActiveConfiguration( new Callable<UUID>() {
			public UUID call() throws Exception {
				IItemHandle h = getRepositoryItemService().fetchStateHandle(handle);
				return h == null ? null : h.getStateId();
			}
		}, stream);
	}

	/**
	 * Batch form: one fetchStateHandles call for the whole set, run with the stream active, with
	 * results gathered into a new ItemHandleSet.
	 */
	private ItemHandleSet<IItemHandle> getCurrentStatesInConfiguration(final ItemHandleSet<IItemHandle> handle, IConfiguration stream) throws TeamRepositoryException {
		return runWithActiveConfiguration( new Callable<ItemHandleSet<IItemHandle>>() {
			public ItemHandleSet<IItemHandle> call() throws Exception {
				final IItemHandle[] handleArr = getRepositoryItemService().fetchStateHandles(handle.toArray(new IItemHandle[handle.size()]));
				ItemHandleSet<IItemHandle>handleSet = new ItemHandleSet<IItemHandle>(Arrays.asList(handleArr));
				return handleSet;
			}
		}, stream);
	}

	/**
	 * Copies one item into the target stream and keeps change tracking up to date. It first asks
	 * the handler to reject target uniqueness violations. For indexable types it records the prior
	 * target state before the copy. Across components it bumps the root version after the copy. It
	 * emits a merged event unless the item was already saved in this transaction.
	 */
	private void copyAndCreateTrsEvent(IItemHandle handle, IProcessAreaHandle processArea,
			IConfiguration source, IConfiguration target) throws TeamRepositoryException {

		if (logger.isDebugEnabled()) logger.debug("DiffService.copyAndCreateTrsEvent "+handle.getItemType().getName()+" "+handle.getItemId()+" from "+source.getName()+" to "+target.getName());

		// The process area's item id is reused as a project area handle. Callers here pass project
		// area handles.
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
				processArea.getItemId(), null);

		// check if the item in the target configuration has changed the unique artifact constraint
		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(handle.getItemType());

		if (handler != null) {
			String msg = ((IDiffHandler) handler).checkArtifactConstraintViolationInTarget(handle, projectArea, source, target);

			if (msg != null) {
				throw new TeamRepositoryException(msg);
			}
		}

		boolean isCrossComponentRefactor = !source.getComponent().sameItemId(target.getComponent());

		// make sure each part get copied.
		IConfigurationManagementService configSvc = getService(IConfigurationManagementService.class);

		final MutableBoolean itemHasAlreadyBeenCopied = new MutableBoolean(false);

		boolean isIndexable = isTypeIndexable(handle);

		// Read before the copy so the merged event can name the state that the copy replaced in
		// the target.
		UUID priorStateInTargetForIndexable = (isIndexable) ?
				getCurrentStateInConfiguration(handle, target) : null;

		configSvc.copyToStream(source, target, handle);

		if(isCrossComponentRefactor && handler != null) {
			final IItemHandle _handle = handle;
			// increment version on root item *after* copy
			handle = runWithActiveConfiguration(new Callable<IItemHandle>() {

				public IItemHandle call() throws Exception {

					TransactionItemRepository txnRepository = TransactionItemRepository.make(getRepositoryItemService(), null, _handle.getItemType());
					// An item already saved in this transaction is returned unchanged. The flag
					// then suppresses a second version bump and a second merged event.
					Boolean itemAlreadySavedInThisTxn = txnRepository.isItemSavedInTxn(_handle.getItemId());
					if(itemAlreadySavedInThisTxn){
						itemHasAlreadyBeenCopied.setValue(true);
						return _handle;
					}

					if (logger.isDebugEnabled()) logger.debug("incrementVersionOnRootItem "+_handle.getItemType().getName()+" "+_handle.getItemId());

					return handler.incrementVersionOnRootItem(_handle);
				}

			}, target);

		}

		if(isIndexable && !itemHasAlreadyBeenCopied.booleanValue()) {

			ITrsEventService trsEventSvc = getService(ITrsEventService.class);

			trsEventSvc.createItemMergedEvent(priorStateInTargetForIndexable,
					handle, processArea, target);
		}
	}

	/**
	 * Example: namespace "com.ibm.rqm.planning" with name "VersionedTestCase" gives
	 * "com.ibm.rqm.planning.VersionedTestCase", which matches ITEM_TYPE_CASE and so is indexable.
	 * The versionable base type is not in the list.
	 */
	private boolean isTypeIndexable(IItemHandle handle) {
		String type = handle.getItemType().getNamespaceURI() + "."
				+ handle.getItemType().getName();

		if (type.equals(ITEM_TYPE_PLAN) || type.equals(ITEM_TYPE_CASE)
				|| type.equals(ITEM_TYPE_SCRIPT) || type.equals(ITEM_TYPE_SUITE)
				|| type.equals(ITEM_TYPE_STEP) || type.equals(ITEM_TYPE_CRESULT)
				|| type.equals(ITEM_TYPE_TCER) || type.equals(ITEM_TYPE_TSER)
				|| type.equals(ITEM_TYPE_SRESULT) || type.equals(ITEM_TYPE_DATA)
				|| type.equals(ITEM_TYPE_ENV) || type.equals(ITEM_TYPE_RESULTSTEP)
				|| type.equals(ITEM_TYPE_KEYWORD)) {
			return true;
		}

		return false;
	}

	/**
	 * Works on the target copy of a merged item. It drops modelled references, except the
	 * handler's merge references, plus non-modelled references and outgoing item links that point
	 * at items missing from the target. Items reached through those merge references get the same
	 * treatment, and all changed working copies are saved together by the handler.
	 */
	public void clearReferences(IItem item, IConfiguration source, IConfiguration target) throws TeamRepositoryException {

		final IItem workingCopy = item.getWorkingCopy();

		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(item.getItemType());
		List<EReference> eReferences = handler.getModelledReferencesForMerge();

		List<IItem> itemsModified = new ArrayList<IItem>();
		itemsModified.add(workingCopy);

		// The merge references passed as exclusions are not pruned on the main item. They are
		// followed below and their targets are cleaned instead.
		clearModelledReferences(workingCopy, target, eReferences);
		clearNonModelledReferences(workingCopy, target);
		clearLinks(item,target);

		EObject eItem = (EObject)item;

		// Merge references are read from the original item, and each referenced item is fetched
		// from the target as a working copy before it is cleaned.
		for(EReference eReference : eReferences){
			if(eReference.isMany()){
				@SuppressWarnings("unchecked")
				List<IItemHandle> handles = (List<IItemHandle>)eItem.eGet(eReference);
				for(IItemHandle handle : handles){
					IItem referenced = repository().fetchItem(handle, target).getWorkingCopy();
					clearModelledReferences(referenced, target, eReferences);
					clearNonModelledReferences(referenced, target);
					clearLinks(referenced,target);
					itemsModified.add(referenced);
				}
			} else {
				IItemHandle handle = (IItemHandle)eItem.eGet(eReference);
				if(handle != null) {
					IItem referenced = repository().fetchItem(handle, target).getWorkingCopy();
					clearModelledReferences(referenced, target, eReferences);
					clearNonModelledReferences(referenced, target);
					clearLinks(referenced,target);
					itemsModified.add(referenced);
				}
			}
		}

		//TODO Collect items under IItemOperation
		handler.saveItems(itemsModified, target);
	}

	/**
	 * Visits every reference of the item's class, skipping exclusions, helpers and types that are
	 * not configuration-aware. Many-valued lists lose missing handles through the iterator, and
	 * single references are set to null.
	 */
	private void clearModelledReferences(IItem item, IConfiguration target, List<EReference> exclusions) throws TeamRepositoryException {
		EObject eItem = (EObject)item;
		EClass eClass = eItem.eClass();
		List<EReference> eReferences = eClass.getEAllReferences();

		for(EReference eReference : eReferences){

			if(exclusions.contains(eReference)) continue;
			if(!isHelper(eReference)) {

				IItemType itemType = getItemType(eReference);

				// The item type is used without a null check, so every non-helper reference
				// reached here must map to an item type.
				if(!itemType.isConfigurationAware()) {
					continue;
				}

				Object value = eItem.eGet(eReference);

				if(value == null) continue;

				if(eReference.isMany()){
					@SuppressWarnings("unchecked")
					List<IItemHandle> handles = (List<IItemHandle>)eItem.eGet(eReference);
					final Iterator<IItemHandle> iterator = handles.iterator();
					while(iterator.hasNext()){
						IItemHandle handle = iterator.next();
						if(!repository().itemExistInConfig(handle, target)) {
							iterator.remove();
						}
					}
				} else {
					IItemHandle handle = (IItemHandle)value;
					if(!repository().itemExistInConfig(handle, target)) {
						eItem.eSet(eReference, null);
					}
				}
			}
		}
	}

	/**
	 * A type with no handler keeps its non-modelled references. Otherwise each reference the
	 * target lacks is removed through the handler.
	 */
	private void clearNonModelledReferences(IItem item, IConfiguration target) throws TeamRepositoryException {

		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(item.getItemType());
		if(handler == null) return;

		List<IItemHandle> nonModelledReferencedItems = handler.getNonModelledReferencesForMerge(item, target, true);
		for(IItemHandle handle : nonModelledReferencedItems) {

			if(!repository().itemExistInConfig(handle, target)) {
				if (logger.isDebugEnabled()) logger.debug("clearNonModelledReferences from "+item.getItemType().getName()+" to "+handle.getItemType().getName());
				handler.removeReference(item, handle);
			}
		}

	}

	/**
	 * Only links where the item is the source and the target is an item reference are checked. URI
	 * links are always kept. Missing targets are deleted in one call.
	 */
	private void clearLinks(IItem item, IConfiguration config) throws TeamRepositoryException {

		final Collection<ILink> links = repository().getAllLinks(item, LinkSide.SOURCE, config);

		final List<ILink> linksToDelete = new ArrayList<ILink>(links.size());

		for(ILink link : links) {

			if(link.getTargetRef().isItemReference()) {

				final IItemHandle referencedHandle = repository().resolveLinkTarget(link, config);

				if(!repository().itemExistInConfig(referencedHandle, config)) {
					linksToDelete.add(link);
					if (logger.isDebugEnabled()) logger.debug("clearLinks: deleting link "+link.getLinkTypeId()+" from "+item.getItemType().getName()+" to "+referencedHandle.getItemType().getName());
				}
			}

		}

		if(!linksToDelete.isEmpty()) {
			repository().deleteLinks(linksToDelete.toArray(new ILink[linksToDelete.size()]), config);
		}

	}

	/**
	 * Builds the dependency graph from the source item and copies every dependency into the
	 * target, asserting permissions first when asked. A denial throws and stops the loop. Diff
	 * items the graph tracks are then given target names and numeric ids per type and marked OK.
	 */
	public void copyReferences(IItem item, DiffConfigurationItem _diffItem, final List<IItemHandle> hardDependencies, IProjectAreaHandle projectArea, IItemHandle parentScopingItem, IConfiguration source, IConfiguration target, boolean checkPermissions) throws TeamRepositoryException{

		if (logger.isDebugEnabled()) logger.debug("copyReferences: getDependencies for "+item.getItemType().getName()+" "+item.getItemId().getUuidValue());
		DependencyGraph graph = getDependencies(item, _diffItem, hardDependencies, projectArea, parentScopingItem, source, target);

		List<IItemHandle> dependencies = graph.getHandleList();

		if (logger.isDebugEnabled()) logger.debug("copyReferences: found dependencies, count = "+dependencies.size());

		for(IItemHandle handle : dependencies){
			if(checkPermissions) {
				if (logger.isDebugEnabled()) logger.debug("copyReferences: checkPermissions from "+item.getItemType().getName()+" to "+handle.getItemType().getName());
				assertPermissionsForDependency(handle, _diffItem, projectArea, parentScopingItem, source, target);
			}
			if (logger.isDebugEnabled()) logger.debug("copyReferences: copyAndCreateTrsEvent from "+item.getItemType().getName()+" to "+handle.getItemType().getName());
			copyAndCreateTrsEvent(handle, projectArea, source, target);
		}

		// Types without a handler are skipped, so their diff items keep their old name and status.
		Map<IItemType, List<DiffConfigurationItem>> diffItemsMap = graph.getDiffConfigurationItemsMap();

		for(IItemType itemType : diffItemsMap.keySet()){

			IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(itemType);
			if(handler == null) continue;

			List<DiffConfigurationItem> diffItems = diffItemsMap.get(itemType);

			List<ItemSummary> summaries = getItemSummaries(handler, getItemHandles(itemType, diffItems), target);

			for(ItemSummary itemSummary : summaries){
				final DiffConfigurationItem diffItem = graph.getDiffConfigurationItem(itemSummary.getHandle().getItemId());
				diffItem.setName(itemSummary.getName());
				diffItem.setNumericId(itemSummary.getNumericId());
				diffItem.setMergeStatus(MERGE_STATUS_OK);
			}

		}
	}


	/**
	 * Nothing is checked when the type has no handler or the dependency has no diff item.
	 * Otherwise the project-scope result is used for the edit or create decision. A denial copies
	 * the message onto the parent item and throws.
	 */
	private void assertPermissionsForDependency(IItemHandle handle, DiffConfigurationItem diffItem,
			IProjectAreaHandle projectArea, IItemHandle parentScopingItem, IConfiguration source, IConfiguration target) throws TeamRepositoryException {

		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(handle.getItemType());
		if(handler == null) return;

		DiffConfigurationItem dependencyDiffItem = getDiffConfigurationItem(handle, source, target, parentScopingItem);

		boolean hasPermissions = true;
		if(dependencyDiffItem != null){
			DiffConfigurationResult result = repository().getResult(source, target, handle.getItemType(), IDiffRepositoryService.PROJECT_SCOPE);
			hasPermissions = checkPermissions(dependencyDiffItem, handler, projectArea, result, target);

			if(!hasPermissions) {
				diffItem.setMergeStatus(dependencyDiffItem.getMergeStatus());
				throw new PermissionDeniedException(dependencyDiffItem.getMergeStatus());
			}

		}

	}

	/**
	 * Reads the cached result for the scope. On a miss, if a handler exists, it computes a
	 * project-scope diff for the target's project area and reads the cache again with the same
	 * scope. It returns null when no result or no matching item exists.
	 */
	private DiffConfigurationItem getDiffConfigurationItem(IItemHandle handle, IConfiguration source, IConfiguration target, IItemHandle parentScope) throws TeamRepositoryException {
		DiffConfigurationResult result = repository().getResult(source, target, handle.getItemType(), parentScope);

		if(result == null){

			IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(handle.getItemType());
			if(handler != null){
				if (logger.isDebugEnabled()) logger.debug("getDiffConfigurationItem cache miss for "+handle.getItemType().getName()+" "+handle.getItemId().getUuidValue());
				IProjectAreaHandle projectArea = getService(IQualityManagerConfigurationExecutionService.class).getProjectAreaHandle(target);
				diffConfigurations(handle.getItemType(), projectArea, source, target);
				result = repository().getResult(source, target, handle.getItemType(), parentScope);
			}

		}

		if(result != null){
			return getDiffConfigurationItem(handle, result);
		}

		return null;
	}

	/**
	 * Searches modified, only-in-source and only-in-target in that order, comparing UUID strings,
	 * and returns the first hit.
	 */
	private DiffConfigurationItem getDiffConfigurationItem(IItemHandle handle, DiffConfigurationResult result) {

		String itemId = handle.getItemId().getUuidValue();

		for(List<DiffConfigurationItem> list : Arrays.asList(result.getItemsModified(), result.getItemsOnlyInSource(), result.getItemsOnlyInTarget())){
			for(DiffConfigurationItem diffItem : list){
				if(diffItem.getItemId().getUuidValue().equals(itemId)){
					return diffItem;
				}
			}
		}

		if (logger.isDebugEnabled()) logger.debug("getDiffConfigurationItem not found for "+handle.getItemType().getName()+" "+handle.getItemId().getUuidValue());

		return null;
	}

	/**
	 * Copies the given items into the target on behalf of a referrer that must have a diff item in
	 * the scope, or IllegalArgumentException is thrown before anything is copied. With
	 * copyReferences and a diff item for an item, its dependencies are copied with permission
	 * checks and it is recorded under the referrer's indirectly merged items.
	 */
	public void copyItems(IItemHandle referrer, List<IItemHandle> handles, IProjectAreaHandle projectArea, IItemHandle parentScopingItem, IConfiguration source, IConfiguration target, boolean copyReferences) throws TeamRepositoryException {
		DiffConfigurationItem referrerDiffItem = getDiffConfigurationItem(referrer, source, target, parentScopingItem);
		if (referrerDiffItem == null) {
			throw new IllegalArgumentException("Referrer item wasn't found in specified parent scope "+referrer.getItemType().getName()+" "+referrer.getItemId().getUuidValue());
		}

		for(IItemHandle handle : handles) {
			if (logger.isDebugEnabled()) {
				logger.debug("copyItem referred by "+referrer.getItemType().getName()+": "+handle.getItemType().getName()+" "+handle.getItemId().getUuidValue());
				if (parentScopingItem == null) {
					logger.debug("copyItem parentScoping is null");
				} else {
					logger.debug("copyItem parentScoping "+parentScopingItem.getItemType().getName()+" "+parentScopingItem.getItemId().getUuidValue());
				}
			}

			final DiffConfigurationItem diffItem = copyReferences ? getDiffConfigurationItem(handle, source, target, parentScopingItem) : null;

			IItem item = repository().fetchItem(handle, source);

			copyAndCreateTrsEvent(handle, projectArea, source, target);

			if (copyReferences && diffItem != null) {
				copyReferences(item, diffItem, Collections.<IItemHandle> emptyList(), projectArea, parentScopingItem, source, target, true);
				TypedDiffConfigurationItemList itemsMergedIndirectly = getItemsIndirectlyMergedByItemType(referrerDiffItem, handle.getItemType());
				itemsMergedIndirectly.getItems().add(diffItem);
			}

		}
	}

	/**
	 * Public form with no parent scope and no hard dependencies. The diff item may be null when no
	 * cached or computed result contains the item.
	 */
	public DependencyGraph getDependencies(IProjectArea projectArea, IItem item,
			IConfiguration source, IConfiguration target) throws TeamRepositoryException {
		DiffConfigurationItem diffItem = getDiffConfigurationItem(item, source, target, null);
		return getDependencies(item, diffItem, Collections.<IItemHandle> emptyList(),projectArea, null, source, target);
	}

	/**
	 * Reads the same exclusion option as checkExcludedTypes to decide whether result types are
	 * followed. It builds the graph, walks from the item, then walks each hard dependency fetched
	 * from source and links it to the item.
	 */
	private DependencyGraph getDependencies(IItem item, DiffConfigurationItem diffItem, List<IItemHandle> hardDependencies, IProjectAreaHandle projectArea, IItemHandle parentScopingItem, IConfiguration source, IConfiguration target) throws TeamRepositoryException {

		IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);
		boolean isCrossComponentRefactor = !target.getComponent().getItemId().equals(source.getComponent().getItemId());
		String streamOption = isCrossComponentRefactor ? "excludeResultsRefactor" : "excludeResultsStreamMerge";
		boolean excludeResults = qmceSvc.getExclusionOption(qmceSvc.getProjectAreaHandle(target), streamOption);

		if (logger.isDebugEnabled()) logger.debug("getDependencies "+item.getItemType().getName()+" "+item.getItemId().getUuidValue());
		DependencyGraph graph = new DependencyGraph(item, repository(), this, projectArea, parentScopingItem, source, target, diffItem, isCrossComponentRefactor, excludeResults);
		getDependencies(item, graph);
		for (IItemHandle handle : hardDependencies) {
			IItem dependency = repository().fetchItem(handle, source);
			getDependencies(dependency, graph);
			graph.addDependency(item, dependency);
		}
		return graph;
	}

	/**
	 * Marks the item visited first, so reference cycles end. It walks all modelled references,
	 * descending into helpers, then non-modelled references, then links. A referenced item becomes
	 * a dependency only if it is unvisited, not already OK or SKIPPED, and absent from the target.
	 * The walk then recurses into it.
	 */
	private void getDependencies(IItem item, DependencyGraph graph) throws TeamRepositoryException {

		if (logger.isDebugEnabled()) {
			String itemTypeName = item.getItemType().getName();
			logger.debug("getDependencies(2) on "+itemTypeName+" "+item.getItemId().getUuidValue());
		}

		graph.visit(item);

		//TODO: Refactor duplicate code
		EObject eItem = (EObject)item;
		EClass eClass = eItem.eClass();
		List<EReference> eReferences = eClass.getEAllReferences();

		for(EReference eReference : eReferences) {

			Object value = eItem.eGet(eReference);

			if(value == null) continue;

			if(isHelper(eReference)) {
				getHelperDependencies(item, eItem, eReference, graph);
				continue;
			}

			getItemDependencies(item, eReference, value, graph);
		}

		IDiffHandler<?> handler = DiffHandlerRegistryReader.getInstance().getDiffHandler(item.getItemType());
		if(handler != null) {
			List<IItemHandle> nonModelledReferencedItems = handler.getNonModelledReferencesForMerge(item, graph.getSource(), true);

			for(IItemHandle handle : nonModelledReferencedItems) {

				if(!graph.isVisited(handle)
						&& !isAlreadyProcessed(graph.getDiffConfigurationItem(handle))
						&& !repository().itemExistInConfig(handle, graph.getTarget())
					) {
					graph.addDependency(item, handle);
					IItem referenced = repository().fetchItem(handle, graph.getSource());
					getDependencies(referenced, graph);
				}
			}

		}


		// get link dependencies in each config
		getLinkDependencies(item, graph);
	}
	
	/**
	 * Removes the matched link from the list, so each target link pairs with at most one source
	 * link. Comments are ignored when matching.
	 */
	private ILink findAndRemoveLinkByTargetReference(List<ILink> links, IReference reference ) {
		for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext(); ) {
			ILink link = iterator.next();
			if (reference.sameDetailsExcludingCommentAs(link.getTargetRef())) {
				iterator.remove();
				return link;
			}
		}
		
		return null;
	}

	/**
	 * Outgoing links present in source but not in target by item id are candidates. Each unvisited
	 * one is checked once more by target reference. When no target link matches, the link is a
	 * dependency, and an item it points at that the target lacks is walked as well.
	 */
	private void getLinkDependencies(IItem item, DependencyGraph graph) throws TeamRepositoryException {
		// Source configuration links to the item from
		final Collection<ILink> linksSource = repository().getAllLinks(item, LinkSide.SOURCE, graph.getSource());
		// Target configuration links to the item from
		List<ILink> linksTarget = new LinkedList<ILink>(repository().getAllLinks(item, LinkSide.SOURCE, graph.getTarget()));
		
		// Take those that are only in source
		final Collection<ILink> linksOnlyInSource = SetOperations.difference(linksSource, linksTarget, ItemUtil.itemIdComparator);
		
		for(ILink link : linksOnlyInSource) {
			
			if(graph.isVisited(link)) {
				continue;
			}
			
			graph.visit(link);
			
			IReference targetReference = link.getTargetRef();
			ILink linkInTarget = findAndRemoveLinkByTargetReference(linksTarget, targetReference);
			
			// Is this link in the target
			if(linkInTarget == null) {	
				graph.addDependency(item, link);

				if(targetReference.isItemReference()) {
					final IItemHandle referencedHandle = repository().resolveLinkTarget(link, graph.getSource());
					if(!graph.isVisited(referencedHandle)
						&& !isAlreadyProcessed(graph.getDiffConfigurationItem(referencedHandle))
						&& !repository().itemExistInConfig(referencedHandle, graph.getTarget())
					) {

						graph.addDependency(item, referencedHandle);
						IItem referenced = repository().fetchItem(referencedHandle, graph.getSource());
						if (logger.isDebugEnabled()) logger.debug("getLinkDependencies: added link "+link.getLinkTypeId()+" from "+item.getItemType().getName()+" to "+referenced.getItemType().getName());

						getDependencies(referenced, graph);
					}
				}
			}
		}
	}


	/**
	 * Filled once when the class loads and read only in getItemDependencies when the graph
	 * excludes results.
	 */
	static private List<String> itemTypesToExclude;
	static {
		itemTypesToExclude = new ArrayList<String>();
		itemTypesToExclude.add(ITEM_TYPE_CRESULT);
		itemTypesToExclude.add(ITEM_TYPE_SRESULT);
	}

	/**
	 * Skips types that are not configuration-aware, excluded result types, and the copy-origin
	 * references. Each remaining handle passes the same three checks as non-modelled references
	 * before it is added and walked. The dependency is recorded against the given owning item.
	 */
	private void getItemDependencies(IItemHandle item, EReference eReference, Object value, DependencyGraph graph) throws TeamRepositoryException {

		IItemType itemType = getItemType(eReference);

		if (logger.isDebugEnabled()) logger.debug(" getItemDependencies: dependency from "+item.getItemType().getName()+" to "+ itemType.getName());

		if(!itemType.isConfigurationAware()) {
			return;
		}
		
		if (graph.isExcludeResults()) {
			String typeName = itemType.getNamespaceURI() + "." + itemType.getName();
			if (itemTypesToExclude.contains(typeName)) {
				return;
			}
		}
		

		// The container class's canonical name is compared with the versionable type key, so only
		// references declared on that class are filtered by name.
		if (eReference.getContainerClass().getCanonicalName().equals(ITEM_TYPE_VERSIONABLE)) {
			String name = eReference.getName();
			if (name.equals(COPIED_FROM) || name.equals(COPIED_ROOT)) {
				return;
			}
		}

		if(eReference.isMany()){
			@SuppressWarnings("unchecked")
			List<Object> values = (List<Object>)value;
			for(Object val : values){
				IItemHandle handle = (IItemHandle)val;
				if(!graph.isVisited(handle)
						&& !isAlreadyProcessed(graph.getDiffConfigurationItem(handle))
						&& !repository().itemExistInConfig(handle, graph.getTarget())
				) {

					graph.addDependency(item, handle);

					IItem referenced = repository().fetchItem(handle, graph.getSource());

					if (logger.isDebugEnabled()) logger.debug("getItemDependencies: added reference from "+item.getItemType().getName()+" to "+referenced.getItemType().getName());

					getDependencies(referenced, graph);
				}
			}
		} else {
			IItemHandle handle = (IItemHandle)value;
			if(!graph.isVisited(handle)
					&& !isAlreadyProcessed(graph.getDiffConfigurationItem(handle))
					&& !repository().itemExistInConfig(handle, graph.getTarget())
			) {
				graph.addDependency(item, handle);

				IItem referenced = repository().fetchItem(handle, graph.getSource());

				if (logger.isDebugEnabled()) logger.debug("getItemDependencies: added reference from "+item.getItemType().getName()+" to "+referenced.getItemType().getName());

				getDependencies(referenced, graph);
			}
		}
	}


	/**
	 * A non-EObject helper value is ignored. Otherwise each set reference of the helper's resolved
	 * class is followed: nested helpers through the other overload, items through
	 * getItemDependencies, all credited to the owning item.
	 */
	private void getHelperDependencies(IItem item, EReference eHelperReference, Object helperValue, DependencyGraph graph) throws TeamRepositoryException {

		if(!(helperValue instanceof EObject)) return;

		EObject eHelper = (EObject)helperValue;
		EClass eClass = ItemUtil.resolveReferenceTypeCompletely(eHelperReference);
		List<EReference> eReferences = eClass.getEAllReferences();

		for(EReference eReference : eReferences) {

			Object value = eHelper.eGet(eReference);

			if(value == null) continue;

			if(isHelper(eReference)) {
				getHelperDependencies(item, eHelper, eReference, graph);
				continue;
			}

			if (logger.isDebugEnabled()) logger.debug("getHelperDependencies "+item.getItemType().getName()+" "+item.getItemId().getUuidValue()+" to "+eHelperReference.getName());

			getItemDependencies(item, eReference, value, graph);

		}

	}

	/**
	 * State extension features are never walked. A many-valued helper can be a List or a Map,
	 * whose values are used, and any other raw value yields nothing. A single value is passed on
	 * as it is.
	 */
	private void getHelperDependencies(IItem item, EObject owner, EReference eHelperReference, DependencyGraph graph) throws TeamRepositoryException {

		if(ItemUtil.isStateExtensionsFeature(eHelperReference)) return;

		if(eHelperReference.isMany()) {

			Object rawValue = owner.eGet(eHelperReference);
			Collection<Object> helperValues = Collections.emptyList();
			if(rawValue instanceof List<?>) {
				helperValues = (List<Object>)rawValue;
			} else if(rawValue instanceof Map<?, ?>) {
				Map<?, Object> helperMap = (Map<?, Object>)rawValue;
				helperValues = helperMap.values();
			}

			for(Object helperValue : helperValues) {
				this.getHelperDependencies(item, eHelperReference, helperValue, graph);
			}

			return;
		}

		Object helperValue = owner.eGet(eHelperReference);
		this.getHelperDependencies(item, eHelperReference, helperValue, graph);

	}

	// ------------- START get item history information for item history reporting ------------

	public static class VersionInfo {
		/**
		 * Snapshot of one item state for history reports. versionId stays 0 until getItemVersions
		 * numbers the states.
		 */
		public UUID stateId;
		public Timestamp modified;
		public UUID modifiedBy;
		public int versionId;
		public UUID originalStream;
		public Timestamp whenAddedToOriginalStream;

		VersionInfo(IAuditable state) {
			this.stateId = state.getStateId();
			// The modification time is copied into a new Timestamp rather than keeping the state's
			// object.
			this.modified = new Timestamp(state.modified().getTime());
			this.modifiedBy = state.getModifiedBy().getItemId();
			this.versionId = 0;
			this.originalStream = null;
			this.whenAddedToOriginalStream = null;
		}

		void setVersionId(int versionId) {
			this.versionId = versionId;
		}
		/**
		 * Keeps the earliest record time seen in any stream and that stream's id. Baselines never
		 * change it. Example: records at t5 in stream S1 and t3 in stream S2 give S2 with t3.
		 */
		void updateOriginalStream(IConfiguration configuration, ItemHistoryRecord<ConfigurationAwareAuditableHandle> history) {
			if (configuration.isStream()) {
				if (whenAddedToOriginalStream == null || history.timestamp.before(whenAddedToOriginalStream)) {
					this.whenAddedToOriginalStream = history.timestamp;
					this.originalStream = configuration.getItemId();
				}
			}
		}
	}

	/**
	 * One history record for one configuration. fromConfigurationItemId is null when the record
	 * has no previous configuration.
	 */
	public static class VTableInfo {
		public UUID stateId;
		public UUID fromConfigurationItemId;
		public Timestamp time;
		public boolean isDeleted;

		VTableInfo(ItemHistoryRecord<ConfigurationAwareAuditableHandle> history) {
			this.stateId = history.stateHandle.getStateId();
			this.fromConfigurationItemId = (history.previousConfiguration != null)? history.previousConfiguration.getItemId() : null;
			this.time = history.timestamp;
			this.isDeleted = history.isDeleted;
		}
	}

	/**
	 * History report for one item. Configurations, states, contributors and components are stored
	 * in maps keyed by item or state id, so each is fetched once however many records refer to it.
	 */
	public static class ItemVersions {
		public UUID itemId;
		public int id;
		public String name;
		public boolean itemIsInAdditionalStream;
		public Map<UUID, IConfiguration> configurationMap;
		public Map<UUID, VersionInfo> versionInfoMap;
		public Map<UUID, Contributor> contributors;
		public Map<UUID, IComponent> components;
		public Map<UUID, List<VTableInfo>> configurationsToVtableInfosMap;

		IRepositoryItemService rSvc;
		IConfigurationAwareRepositoryItemService carSvc;

		/**
		 * Fetches the complete item once so the handler can supply its display name and numeric
		 * id.
		 */
		ItemVersions(IConfigurationAwareItemHandle h, IRepositoryItemService rSvc, IConfigurationAwareRepositoryItemService carSvc, IDiffHandler<?> diffHandler) throws TeamRepositoryException {
			this.itemId = h.getItemId();
			IItem item = rSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
			this.name= diffHandler.getName(item, rSvc);
			this.id = diffHandler.getId(item, rSvc);
			this.versionInfoMap = new HashMap<UUID, VersionInfo>();
			this.configurationMap = new HashMap<UUID, IConfiguration>();
			this.configurationsToVtableInfosMap = new HashMap<UUID, List<VTableInfo>>();
			this.contributors = new HashMap<UUID, Contributor>();
			this.components = new HashMap<UUID, IComponent>();
			this.rSvc = rSvc;
			this.carSvc = carSvc;
			this.itemIsInAdditionalStream = false;
		}

		void addContributor(IContributorHandle h) throws TeamRepositoryException {
			if (!contributors.containsKey(h.getItemId())) {
				Contributor c = (Contributor)rSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
				contributors.put(h.getItemId(), c);
			}
		}
		void addComponent(IComponentHandle h) throws TeamRepositoryException {
			if (!components.containsKey(h.getItemId())) {
				IComponent c = (IComponent)rSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
				components.put(h.getItemId(), c);
			}
		}
		/**
		 * A first-time configuration also gets an empty record list and its component cached.
		 * addVtableInfo reads that list, so addConfiguration must run first for each
		 * configuration.
		 */
		IConfiguration addConfiguration(IConfigurationHandle configurationHandle) throws TeamRepositoryException {
			IConfiguration configuration = configurationMap.get(configurationHandle.getItemId());
			if (configuration == null) {
				configuration = (IConfiguration)rSvc.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
				configurationMap.put(configurationHandle.getItemId(), configuration);
				configurationsToVtableInfosMap.put(configurationHandle.getItemId(), new ArrayList<VTableInfo>());
				addComponent(configuration.getComponent());
			}
			return configuration;
		}
		/**
		 * The state is fetched only the first time its id is seen, but every record still updates
		 * the original-stream data.
		 */
		void addVersionInfo(IAuditableHandle stateHandle, IConfiguration configuration, ItemHistoryRecord<ConfigurationAwareAuditableHandle> history) throws TeamRepositoryException {
			VersionInfo vi = versionInfoMap.get(stateHandle.getStateId());
			if (vi == null) {
				IAuditable state = rSvc.fetchState(stateHandle, IRepositoryItemService.COMPLETE);
				vi = new VersionInfo(state);
				versionInfoMap.put(stateHandle.getStateId(), vi);
				addContributor(state.getModifiedBy());
			}
			vi.updateOriginalStream(configuration, history);
		}
		void addVtableInfo(ItemHistoryRecord<ConfigurationAwareAuditableHandle> history, IConfiguration configuration) throws TeamRepositoryException {
			List<VTableInfo> vtiList = configurationsToVtableInfosMap.get(configuration.getItemId());
			vtiList.add(new VTableInfo(history));
			addVersionInfo(history.stateHandle, configuration, history);
		}
	}

	/**
	 * Asks for history in blocks of at most 1000 configurations. Example: 2500 handles gives
	 * blocks 0–999, 1000–1999 and 2000–2499, the last of size 500. Block results are merged into a
	 * TreeMap ordered by item id, so lookups match by configuration id. Up to 1000 configurations
	 * make a single call whose map is returned as it is.
	 */
	private Map<IConfigurationHandle, List<ItemHistoryRecord<ConfigurationAwareAuditableHandle>>> getItemHistory(ConfigurationAwareAuditableHandle itemHandle, List<IConfigurationHandle> configurationHandles) throws TeamRepositoryException {

		final IConfigurationAwareRepositoryItemService carSvc = getService(IConfigurationAwareRepositoryItemService.class);

		final int MAX_CFG_REQ = 1000; // limit how many configs for request and response during diff
		int nConfigurations = configurationHandles.size();

		if (nConfigurations <= MAX_CFG_REQ) {
			return carSvc.getItemHistory(itemHandle, configurationHandles.toArray(new IConfigurationHandle[configurationHandles.size()]));
		}
		Map<IConfigurationHandle, List<ItemHistoryRecord<ConfigurationAwareAuditableHandle>>> allHistories = new TreeMap<IConfigurationHandle, List<ItemHistoryRecord<ConfigurationAwareAuditableHandle>>>(
				new Comparator<IConfigurationHandle>() {
					@Override
					public int compare(IConfigurationHandle handle1, IConfigurationHandle handle2) {
						return handle1.getItemId().compareTo(handle2.getItemId());
					}
				});


		// The loop runs while the block's first index is below the count. chunk sizes the array
		// for the last, shorter block.
		for (int block = 0; block*MAX_CFG_REQ < nConfigurations; block++) {

			int endOfBlock = (block+1) * MAX_CFG_REQ;
			if (endOfBlock > nConfigurations)
				endOfBlock = nConfigurations;
			int chunk = (endOfBlock - (block * MAX_CFG_REQ));

			allHistories.putAll(carSvc.getItemHistory(
					itemHandle,
					configurationHandles.subList(block * MAX_CFG_REQ, endOfBlock).toArray(new IConfigurationHandle[chunk])));
		}
		return allHistories;
	}

    /**
     * Get item history versions.
     *
     * @param h handle of item to get history.
     * @param onlyConfigurationHandle only get the versions in this configuration. Can be null to get all versions.
     * @return an ItemVersions object containing all the version information for the item. If an onlyConfigurationHandle
     * is passed, currently only tells if item is in an additional stream.
     * @throws TeamRepositoryException something went wrong reading the version tables.
     */
	public ItemVersions getItemVersions(final ConfigurationAwareAuditableHandle h, final IConfigurationHandle onlyConfigurationHandle) throws TeamRepositoryException {

		IConfigurationAwareRepositoryItemService carSvc = getService(IConfigurationAwareRepositoryItemService.class);
		IRepositoryItemService rSvc = getRepositoryItemService();

		// Lists every configuration holding history for the item. The loop below walks them all,
		// even when only one configuration is wanted.
		List<IConfigurationHandle> configurationHandles = carSvc.getConfigurationsContainingItemHistory(h, true);
		IDiffHandler<?> diffHandler = DiffHandlerRegistryReader.getInstance().getDiffHandler(h.getItemType());
		if (diffHandler == null) {
			throw new TeamRepositoryException("cannot find diff handler for " + h.getItemType().getName());
		}

		final ItemVersions iv = new ItemVersions(h, rSvc, carSvc, diffHandler);

		final Map<IConfigurationHandle, List<ItemHistoryRecord<ConfigurationAwareAuditableHandle>>> historyMap = getItemHistory(h, configurationHandles);

		for (IConfigurationHandle configurationHandle : configurationHandles) {

			// With a single configuration requested, other configurations only serve to set
			// itemIsInAdditionalStream. Once it is true no more of them are fetched, and none of
			// them adds records.
			if (onlyConfigurationHandle != null && !onlyConfigurationHandle.sameItemId(configurationHandle)) {

				if (!iv.itemIsInAdditionalStream) {
					IConfiguration configuration = (IConfiguration)rSvc.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
					if (configuration.isStream()) {
						iv.itemIsInAdditionalStream = true;
					}
				}
				continue;
			}

			final IConfiguration configuration = iv.addConfiguration(configurationHandle);

			// Pass 1 handles streams and pass 0 baselines. A configuration takes part in each pass
			// whose kind it matches, running the body with that configuration active.
			for (int isStream = 1; isStream >= 0; isStream--) {
				if ((isStream == 1) && !configuration.isStream())  continue;
				if ((isStream == 0) && !configuration.isBaseline()) continue;

				runWithActiveConfiguration(new Callable<Void>() {
					public Void call() throws Exception {

						List<ItemHistoryRecord<ConfigurationAwareAuditableHandle>> histories = historyMap.get(configuration);

						// A baseline with several records contributes only its first record. A
						// stream, or a baseline with one record, contributes every record.
						if (configuration.isBaseline() && (histories.size() > 1)) {
							ItemHistoryRecord<ConfigurationAwareAuditableHandle> historyRecord = histories.get(0);
							iv.addVtableInfo(historyRecord, configuration);
						} else {
							for (ItemHistoryRecord<ConfigurationAwareAuditableHandle> historyRecord : histories) {
								iv.addVtableInfo(historyRecord, configuration);
							}
						}
						return null;
					}
				}, configuration);
			}
		}

		// Numbering runs only for full history. States are sorted by modification time and
		// numbered from 1. Example: states modified at t2, t1, t3 get numbers 2, 1, 3. Arrays.sort
		// on objects is stable, so equal times keep the map's key order.
		if (onlyConfigurationHandle == null) {
			final Map<UUID, VersionInfo> vis = iv.versionInfoMap;
			UUID keys[] = vis.keySet().toArray(new UUID[vis.size()]);
			Arrays.sort(keys, new Comparator<UUID>() {
				public int compare(UUID o1, UUID o2) {
					return  vis.get(o1).modified.compareTo(vis.get(o2).modified);
				}
			});
			int vId = 0;
			for (UUID k : keys) {
				vis.get(k).setVersionId(++vId);
			}
		}
		return iv;
	}

	// ------------- END get item history --------------------------------------------


	private Comparator<ILink> getLinkComparator() {
		// Returns 0 for links with the same identity and 1 otherwise. Only the zero result carries
		// meaning, so the comparator serves as an equality test for SetOperations.difference.
		final Comparator<ILink> linkComparator = new Comparator<ILink>() {

			@Override
			public int compare(ILink linkFrom, ILink linkTo) {
				return (isSameIdentity(linkFrom, linkTo)) ? 0 : 1;
			}

			public boolean isSameIdentity(ILink linkFrom, ILink linkTo) {

				if(!isSameReference(linkFrom.getSourceRef(), linkTo.getSourceRef())) return false;
				if(!isSameReference(linkFrom.getTargetRef(), linkTo.getTargetRef())) return false;

				return true;
			}

			// References match when their details match apart from the comment. Item references
			// also match when they resolve to the same item id, and any other references when
			// their URIs are equal.
			private boolean isSameReference(IReference from, IReference to){

				if(from.sameDetailsExcludingCommentAs(to)){
					return true;
				}

				// Compare the resolved items' ids rather than the references themselves
				if(from.isItemReference()){
					IItemHandle handleFrom = (IItemHandle)from.resolve();
					IItemHandle handleTo = (IItemHandle)to.resolve();
					return handleFrom.sameItemId(handleTo);
				}

				URI uriFrom = from.createURI();
				URI uriTo = to.createURI();
				return uriFrom.equals(uriTo);

			}

		};

		return linkComparator;
	}

	/**
	 * Pairs the item state found by the last-merge search with the configuration it came from.
	 * That configuration then serves as the item's comparison base.
	 */
	private static class StateAndConfiguration {
		public IItem state;
		public IConfiguration configuration;

		public StateAndConfiguration(IItem state, IConfiguration configuration) {
			this.state = state;
			this.configuration = configuration;
		}
	}

	/**
	 * Returns a new, uninitialized context. Its history walk runs on the first getLastMergedState
	 * call.
	 */
	public LastMergedStateContext getLastMergedStateContext(IConfiguration source, IConfiguration target, Timestamp beginning, IDiffRepositoryService repository, IQualityManagerConfigurationExecutionService qmceSvc, IConfigurationAwareRepositoryItemService carSvc) {
		return new LastMergedStateContext(source, target, beginning, repository, qmceSvc, carSvc);
	}

	/**
	 * Finds the state an item had when it was last delivered from the source's line. It gathers
	 * the baselines behind the source, and the path from the target stream back through its
	 * ancestor baselines, stopping at the beginning time. It then searches the item's history
	 * along that path for a record whose previous configuration is one of those baselines.
	 */
	public static class LastMergedStateContext {
		// all configuration in target stream and baseline history for the beginning of the diff.
		private boolean initialized = false;
		private IConfiguration sourceBaseline;
		private IConfiguration targetStream;
		private Timestamp beginning;
		private Set<UUID> predecessorBaselines;
		private List<IConfiguration> targetPath;
		private IDiffRepositoryService drSvc;
		private IQualityManagerConfigurationExecutionService qmceSvc;
		private IConfigurationAwareRepositoryItemService carSvc;

		public LastMergedStateContext(IConfiguration source, IConfiguration target, Timestamp beginning, IDiffRepositoryService repository, IQualityManagerConfigurationExecutionService qmceSvc, IConfigurationAwareRepositoryItemService carSvc) {
			this.sourceBaseline = source;
			this.targetStream = target;
			this.beginning = beginning;
			this.qmceSvc = qmceSvc;
			this.carSvc = carSvc;
			this.drSvc = repository;
		}

		/**
		 * Idempotent through the flag, so only the first lookup pays for both history walks.
		 */
		public void init() throws TeamRepositoryException {
			if (initialized) return;
			initPredecessorBaselines();
			initTargetPath();
			initialized = true;
		}

		public StateAndConfiguration getLastMergedState(IItemHandle handle) throws TeamRepositoryException {

			init();

			// The path runs from the target stream back through older baselines, so the first
			// matching record found is the most recent delivery. Each configuration costs one
			// getItemHistory call per item.
			for (IConfiguration cfg : targetPath) {
				Map<IConfigurationHandle, List<ItemHistoryRecord<IConfigurationAwareItemHandle>>> map = carSvc.getItemHistory((IConfigurationAwareItemHandle)handle, new IConfigurationHandle[]{cfg} );
				List<ItemHistoryRecord<IConfigurationAwareItemHandle>> list = map.get(cfg);
				for (ItemHistoryRecord<IConfigurationAwareItemHandle> hr : list) {
					if (hr.previousConfiguration != null && predecessorBaselines.contains(hr.previousConfiguration.getItemId())) {
						IItem item = (IItem)drSvc.fetchState((IAuditableHandle)hr.stateHandle, null);
						IConfiguration prevConfig = drSvc.fetchConfiguration(hr.previousConfiguration);
						return new StateAndConfiguration(item, prevConfig);
					}
				}
			}
			return null;
		}

		/**
		 * Starts at the source configuration and adds its prior baselines since the beginning
		 * time. It moves to the parent stream, then to that stream's parent baseline, and repeats.
		 * The walk stops at a missing parent or at any stream or baseline created before the
		 * beginning.
		 */
		private void initPredecessorBaselines() throws TeamRepositoryException {
			IConfiguration baseline = sourceBaseline;
			predecessorBaselines = new HashSet<UUID>();
	
			while (baseline != null) {
				List<IItemHandle> list = qmceSvc.getPriorBaselines(baseline, beginning);
				for (IItemHandle h : list) {
					predecessorBaselines.add(h.getItemId());
				}
				IConfigurationHandle streamHandle = baseline.getParent();
				baseline = null;
				if (streamHandle == null)
					continue;
				IConfiguration stream = (IConfiguration)drSvc.fetchItem(streamHandle, null);
				if (stream.getCreationTime().before(beginning)) // Can't go further - will be truncated
					break;
				IConfigurationHandle baselineHandle = stream.getParent();
				if (baselineHandle != null) {
					baseline = drSvc.fetchConfiguration(baselineHandle);
					if (baseline.getCreationTime().before(beginning))
						break;
				}
			}
		}
	
		/**
		 * The target stream comes first, followed only by baselines, never the streams between
		 * them. Example: target T with parent baseline B1, whose stream S1 has parent baseline B0,
		 * all newer than the beginning, gives [T, B1, B0]. With the epoch as beginning, the walk
		 * reaches the root.
		 */
		private void initTargetPath() throws TeamRepositoryException {
			IConfiguration target = targetStream;
			targetPath = new ArrayList<IConfiguration>();
			targetPath.add(target);
			IConfigurationHandle baselineHandle = target.getParent();
	
			while (baselineHandle != null) {
				IConfiguration baseline = drSvc.fetchConfiguration(baselineHandle);
				if (baseline.getCreationTime().before(beginning))
					break;
	
				targetPath.add(baseline);
				IConfigurationHandle streamHandle = baseline.getParent();
				if (streamHandle == null)
					break;
				
				IConfiguration stream = drSvc.fetchConfiguration(streamHandle);
				if (stream.getCreationTime().before(beginning))
					break;
				else
					baselineHandle = stream.getParent();
			}
		}
	}

	/**
	 * Creates a new repository helper per call. It is used only to read process area names for
	 * permission messages.
	 */
	private ProcessAreaRepository makeProcessAreaRepository() {
		return ProcessAreaRepository.make(getRepositoryItemService());
	}

	/**
	 * Creates a new helper per call. acceptDiffItems uses it to read the full project area needed
	 * by the process service.
	 */
	private ProjectAreaRepository makeProjectAreaRepository() {
		return ProjectAreaRepository.make(getRepositoryItemService());
	}

}
