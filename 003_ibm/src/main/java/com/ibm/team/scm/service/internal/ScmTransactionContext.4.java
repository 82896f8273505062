package com.ibm.team.scm.service.internal;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediatorListener;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Configuration;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.ScmPackage;
import com.ibm.team.scm.common.internal.dto.EObjectWrapper;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.service.internal.db.metadata.baseline.BaselineMediatorService;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricBasisEntry;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.utils.ConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IConfigurationProxy;
import com.ibm.team.scm.service.internal.utils.PartialConfigurationPool;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

/**
 * Transaction context that collects SCM state (configuration proxies, new history graph nodes,
 * links and historic entries) and writes it in save(), in dependency order.
 */
public class ScmTransactionContext extends RepositoryTransactionContext {

	private final Map<UUID, ConfigurationProxy> configurationProxies = new HashMap<UUID, ConfigurationProxy>();
	private final Map<UUID, ConfigurationHandle> configurationProxiesToSaveLater = new HashMap<UUID, ConfigurationHandle>();
	private final Map<String, ConfigurationHandle> historyGraphNodeHashesOrComponentIdsToCachedConfig = new HashMap<String, ConfigurationHandle>();
	private final PartialConfigurationPool partialConfigs;

	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInTransaction;
	private final Map<IItemType, Map<UUID, IItem>> itemsModifiedInContext;
	private Map<UUID, Item> itemsToBeHandledForHGN;

	private final IItemType configurationType;

	private final Map<String, HistoryGraphNode> newGraphNodes = new HashMap<String, HistoryGraphNode>();

	private final Map<UUID, HistoryGraphNode> newGraphNodesById = new HashMap<UUID, HistoryGraphNode>();

	private final IScmDataMediator scmMediator;
	
	private final Map<UUID, ILink> newLinksToBeSaved = new HashMap<UUID, ILink>();
	private final Map<UUID, ILink> linksToBeRemoved = new HashMap<UUID, ILink>();

	private final Map<UUID, HistoricEntry> historicEntriesToSave = new HashMap<UUID, HistoricEntry>();
	private final Map<UUID, HistoricEntry> deletedEntriesToSave = new HashMap<UUID, HistoricEntry>();
	private final List<HistoricEntry> historicBasisEntries = new ArrayList<HistoricEntry>();

	@Override
	public void save() throws TeamRepositoryException {
		protectProjectMove();

		itemsToBeHandledForHGN = new HashMap<UUID, Item>();

		HistoryGraphNode[] sortedNodes = null;
		if (!newGraphNodes.isEmpty()) {
			sortedNodes = new HistoryGraphNode[newGraphNodes.size()];
			newGraphNodes.values().toArray(sortedNodes);
			// Ascending rank. When a node is removed, later nodes whose ancestor hash pointed at
			// it no longer resolve in newGraphNodes and are removed in turn.
			Arrays.sort(sortedNodes, new Comparator<HistoryGraphNode>() {
				public int compare(HistoryGraphNode o1, HistoryGraphNode o2) {
					long comparedRank = o1.getRank() - o2.getRank();
					if (comparedRank > 0L)
						return 1;
					if (comparedRank == 0L)
						return 0;
					return -1;
				}
			});

			for (int i = 0; i < sortedNodes.length; i++) {
				HistoryGraphNode node = sortedNodes[i];
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(node.getHashIdentifier())) {
					String ancestorHash = node.getAncestorHash();
					boolean doRemove = false;
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						if (ancestor == null) {
							// deleted
							doRemove = true;
						}
					}
					if (!doRemove && node.containsActiveChangeSetWithUnknownId()) {
						ChangeSet cs = fetchLatest(node.getChangeSetHandle());
						if (!cs.isActive()) {
							// no longer active
							doRemove = true;
						}
					}
					if (doRemove) {
						newGraphNodes.remove(node.getHashIdentifier());
						newGraphNodesById.remove(node.getId());
						// The null slot makes the post-save loop skip this node.
						sortedNodes[i] = null;
					}
				}
			}
		}

		// drop proxies that are not known to be sane
		for (Iterator<ConfigurationProxy> it = configurationProxies.values().iterator(); it.hasNext();) {
			ConfigurationProxy cp = it.next();
			if (!cp.isKnownToBeSane()) {
				it.remove();
				historyGraphNodeHashesOrComponentIdsToCachedConfig.remove(cp.getHistoryNodeHash());
				this.forgetNewItem(cp.getConfiguration());
			}
		}
		
		super.save();

		// Runs after super.save(), so change set state ids are current. Each node's hash is
		// rebuilt from its ancestor's final hash and its change set state. Nodes are visited in
		// rank order, so an ancestor ahead in the array already carries its new hash.
		if (!newGraphNodes.isEmpty()) {
			for (HistoryGraphNode node : sortedNodes) {
				if (node == null)
					continue;
				String key = node.getHashIdentifier();
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(key)) {
					String ancestorHash = node.getAncestorHash();
					if (ancestorHash != null && HistoryGraphUtil.checkNonFullHash(ancestorHash)) {
						HistoryGraphNode ancestor = newGraphNodes.get(ancestorHash);
						node.setAncestorHashIdentifier(ancestor.getHashIdentifier());
					}
					if (node.containsActiveChangeSet()) {
						IChangeSet changeSet = (IChangeSet) super.fetchCurrent(node.getChangeSetHandle());
						if (!changeSet.isActive()) {
							// The earlier pass drops nodes whose change set went inactive.
							// Reaching this line with an inactive one means the state changed
							// during super.save().
							throw new IllegalStateException();
						}
						node.setChangeSetStateId(changeSet.getStateId());
					}
					node.generateHashIdentifier();
					// If the rebuilt hash matches another new node, the old key is redirected to
					// that node and this node is not saved. Otherwise both the old and the new
					// hash resolve to this node for the lookups further down.
					HistoryGraphNode existing = newGraphNodes.get(node.getHashIdentifier());
					if (existing != null) {
						newGraphNodes.put(key, existing);
						continue;
					}
					newGraphNodes.put(key, node);
					newGraphNodes.put(node.getHashIdentifier(), node);
				}
				getScmMediator().saveHistoryGraphNode(node);
			}
		}

		// Edges run from each config to its successor and from its predecessor to the config, so a
		// config is ordered after its predecessor and before its successor. Sized at 4/3 so the
		// default 0.75 load factor does not trigger a rehash.
		Map<UUID, Set<UUID>> depGraph = new HashMap<UUID, Set<UUID>>(configurationProxies.size() * 4 / 3);
		Map<UUID, Integer> incomingCount = new HashMap<UUID, Integer>(configurationProxies.size() * 4 / 3);
		Set<UUID> startNodes = new HashSet<UUID>(configurationProxies.keySet());
		for (IConfigurationProxy cp : configurationProxies.values()) {
			cp.finalizeUpdates(getScmMediator());
			ConfigurationHandle suc = cp.getSuccessorToSave();
			if (suc != null) {
				Set<UUID> s = depGraph.get(cp.getConfiguration().getItemId());
				if (s == null) {
					s = new HashSet<UUID>();
					depGraph.put(cp.getConfiguration().getItemId(), s);
				}
				// The set guards against the same edge reported by both ends, so each edge is
				// counted once.
				if (s.add(suc.getItemId())) {
					startNodes.remove(suc.getItemId());
					Integer cnt = incomingCount.get(suc.getItemId());
					if (cnt == null)
						cnt = 1;
					else
						cnt += 1;
					incomingCount.put(suc.getItemId(), cnt);
				}
			}
			ConfigurationHandle pred = cp.getPredecessorToSave();
			if (pred != null) {
				Set<UUID> s = depGraph.get(pred.getItemId());
				if (s == null) {
					s = new HashSet<UUID>();
					depGraph.put(pred.getItemId(), s);
				}
				if (s.add(cp.getConfiguration().getItemId())) {
					startNodes.remove(cp.getConfiguration().getItemId());
					Integer cnt = incomingCount.get(cp.getConfiguration().getItemId());
					if (cnt == null)
						cnt = 1;
					else
						cnt += 1;
					incomingCount.put(cp.getConfiguration().getItemId(), cnt);
				}
			}
		}
		
		// save a copy of the incoming-count datastructure
		Map<UUID, Integer> incomingCountBackup = new HashMap<UUID, Integer>(incomingCount);

		// assert that the contributor has permission to write
		if (!configurationProxies.isEmpty()) {
			// Checked only when configurations are about to be written.
			assertPermission("JazzUsers");
		}
		
		// Every node has an incoming edge, so at least one cycle exists.
		if (!configurationProxies.isEmpty() && startNodes.isEmpty()) {
			// all nodes have incoming edges
			// something bad is going on
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		List<UUID> startNodesList = new ArrayList<UUID>(startNodes);
		List<UUID> sortedList = new ArrayList<UUID>(configurationProxies.size());
		for(;;) {
			if (startNodesList.isEmpty())
				break;
			UUID id = startNodesList.remove(startNodesList.size() - 1);
			sortedList.add(id);
			Set<UUID> outgoing = depGraph.get(id);
			if (outgoing != null) {
				for (UUID target: outgoing) {
					Integer cnt = incomingCount.get(target);
					// A count of 1 means this is the last unprocessed incoming edge, so the target
					// is now ready. Ready nodes are never decremented to zero, which is why the
					// counts must be restored from the backup before the second sort.
					if (cnt == 1) {
						startNodesList.add(target);
					} else {
						cnt -= 1;
						incomingCount.put(target, cnt);
					}
				}
			}
		}
		incomingCount = incomingCountBackup;
		incomingCountBackup = null;
		startNodesList = null;
		
		// Catches cycles that do not cover every node. Their members never become ready.
		if (sortedList.size() != configurationProxies.size()) {
			// not all nodes could be sorted
			// something bad is going on
			IllegalStateException ise = new IllegalStateException("Cycle in configurations to save");
			getLog().error(LogMessageUtil.getISEMessage(), ise);
			throw ise;
		}
		
		Set<UUID> mustSaveNow = new HashSet<UUID>();
		if (!configurationProxiesToSaveLater.isEmpty()) {
			// Walks the topological order backwards, so a successor is decided before its
			// predecessor. A deferred config must save now if its successor is not deferred or
			// must itself save now. Any config saved now then forces its deferred predecessor to
			// save now too, and that predecessor is visited later in this walk.
			for (ListIterator<UUID> it = sortedList.listIterator(sortedList.size()); it.hasPrevious();) {
				UUID id = it.previous();
				boolean trySaveLater = configurationProxiesToSaveLater.containsKey(id);
				boolean saveNow = mustSaveNow.contains(id);
				IConfigurationProxy cp = configurationProxies.get(id);
				if (trySaveLater && !saveNow) {
					ConfigurationHandle succ = cp.getSuccessorToSave();
					if (succ == null)
						continue;
					if (!configurationProxiesToSaveLater.containsKey(succ.getItemId()) || mustSaveNow.contains(succ.getItemId())) {
						mustSaveNow.add(id);
						saveNow = true;
					}
				}
				if (trySaveLater && !saveNow)
					continue;
				ConfigurationHandle pred = cp.getPredecessorToSave();
				if (pred != null && configurationProxiesToSaveLater.containsKey(pred.getItemId())) {
					mustSaveNow.add(pred.getItemId());
				}
			}
		}
		
		List<UUID> writesInCurrentTransactionStartNodes = new ArrayList<UUID>(startNodes.size());
		List<UUID> noWritesInCurrentTransactionStartNodes = new ArrayList<UUID>(startNodes.size());
		// Splits the initial ready nodes by whether their selections are written in this
		// transaction. A deferred config only counts when it is forced to save now and is live.
		for (UUID id : startNodes) {
			ConfigurationProxy cp = configurationProxies.get(id);
			boolean savesSelectionsInCurrentTransaction = false;
			if (cp.hasChanges()) {
				if (!configurationProxiesToSaveLater.containsKey(id)) {
					savesSelectionsInCurrentTransaction = true;
				} else {
					if (mustSaveNow.contains(id)) {
						savesSelectionsInCurrentTransaction = cp.isLiveConfig();
					}
				}
			}
			if (savesSelectionsInCurrentTransaction) {
				writesInCurrentTransactionStartNodes.add(id);
			} else {
				noWritesInCurrentTransactionStartNodes.add(id);
			}
		}
		startNodes = null;
		sortedList.clear();
		
		// Second topological sort over the same graph. Ready nodes that write nothing in this
		// transaction are taken first, which pushes configurations that write selections as late
		// as possible. The classification here must match the loop above.
		for(;;) {
			UUID id;
			if (!noWritesInCurrentTransactionStartNodes.isEmpty()) {
				id = noWritesInCurrentTransactionStartNodes.remove(noWritesInCurrentTransactionStartNodes.size() - 1);
			} else if (!writesInCurrentTransactionStartNodes.isEmpty()) {
				id = writesInCurrentTransactionStartNodes.remove(writesInCurrentTransactionStartNodes.size() - 1);
			} else {
				break;
			}
			sortedList.add(id);
			Set<UUID> outgoing = depGraph.get(id);
			if (outgoing != null) {
				for (UUID target: outgoing) {
					Integer cnt = incomingCount.get(target);
					if (cnt == 1) {
						ConfigurationProxy cp = configurationProxies.get(target);
						boolean savesSelectionsInCurrentTransaction = false;
						if (cp.hasChanges()) {
							if (!configurationProxiesToSaveLater.containsKey(target)) {
								savesSelectionsInCurrentTransaction = true;
							} else {
								if (mustSaveNow.contains(target)) {
									savesSelectionsInCurrentTransaction = cp.isLiveConfig();
								}
							}
						}
						if (savesSelectionsInCurrentTransaction) {
							writesInCurrentTransactionStartNodes.add(target);
						} else {
							noWritesInCurrentTransactionStartNodes.add(target);
						}
					} else {
						cnt -= 1;
						incomingCount.put(target, cnt);
					}
				}
			}
		}
		noWritesInCurrentTransactionStartNodes = null;
		writesInCurrentTransactionStartNodes = null;
		incomingCount = null;

		// mustSaveNow only ever receives ids that are in configurationProxiesToSaveLater, so these
		// capacities are not negative.
		List<ConfigurationProxy> proxiesToSaveLater = new ArrayList<ConfigurationProxy>(configurationProxiesToSaveLater.size() - mustSaveNow.size());
		List<Configuration> configurationsToSaveLater = new ArrayList<Configuration>(configurationProxiesToSaveLater.size() - mustSaveNow.size());

		final IInternalTransactionService txnSvc = service(IInternalTransactionService.class);
		final IMappingService mappingService = service(IMappingService.class);
		final IComponentMetadataProviderManagerService cmpms = service(IComponentMetadataProviderManagerService.class);

		ArrayList<ConfigurationProxy> proxiesToSave = new ArrayList<ConfigurationProxy>(configurationProxies.size() - configurationProxiesToSaveLater.size() + mustSaveNow.size());	
		// Three outcomes. Deferred and not forced: the config is collected for the
		// after-transaction task and dropped from this transaction's item saves. Forced but not
		// live: it is written in its own new transaction. Otherwise its changes are applied and it
		// is saved below.
		for (UUID id : sortedList) {
			ConfigurationProxy cp = configurationProxies.get(id);
			if (cp.hasChanges() || cp.isNew()) {
				boolean later = configurationProxiesToSaveLater.containsKey(id);
				if (later && !mustSaveNow.contains(id)) {
					proxiesToSaveLater.add(cp);
					Configuration config = (Configuration)itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
					if (itemsToBeHandledForHGN.remove(config.getItemId()) != null)
						addToModifiedDeletion(config, itemsModifiedInContext, true);
					configurationsToSaveLater.add(config);
				} else if (later && !cp.isLiveConfig()) {
					Configuration config = (Configuration)itemsToBeHandledForHGN.get(cp.getConfiguration().getItemId());
					saveConfigurationInNewTransaction(
							cp,
							config,
							txnSvc,
							repositoryItemService(),
							mappingService,
							cmpms,
							IReadOnlyModeProvider.FACTORY.forReadOnlyModeService(service(IReadOnlyModeService.class)),
							depGraph);
					if (itemsToBeHandledForHGN.remove(config.getItemId()) != null)
						addToModifiedDeletion(config, itemsModifiedInContext, true);
				} else {
					cp.applyChanges(getScmMediator());
					proxiesToSave.add(cp);
				}
			} else {
				cp.applyChanges(getScmMediator());
			}
		}
		depGraph = null;
		sortedList = null;

		// The configuration item comes from the first available source. An item already modified
		// in this context is updated in place. An item modified in the transaction is saved as a
		// working copy with a fresh state id. Failing both, a new working copy is built whose
		// predecessor is the current state id and written through the primary update.
		for (ConfigurationProxy cp : proxiesToSave) {
			UUID id = cp.getConfiguration().getItemId();
			Configuration cfg = null;
			Map<UUID, IItem> configs = itemsModifiedInContext.get(configurationType);
			if (configs != null) {
				cfg = (Configuration)configs.get(id);
				if (cfg != null) {
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					updateConfiguration(cfg);
					continue;
				}
			}
			configs = itemsModifiedInTransaction.get(configurationType);
			if (configs != null) {
				cfg = (Configuration)configs.get(id);
				if (cfg != null) {
					cfg = (Configuration)cfg.getWorkingCopy();
					cfg.setStateId(UUID.generate());
					cfg.setModified(getTransactionTime());
					cfg.setModifiedBy(getLoggedInContributorHandle());
					cfg.setOverridesConfiguration(cp.getOverrides());
					cfg.setNumSelections(cp.numSelections(getScmMediator()));
					cfg.setBaseConfiguration(cp.getBase());
					cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
					cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
					cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
					cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
					updateConfiguration(cfg);
					repositoryItemService().saveItemInTxn(cfg);
					continue;
				}
			}
			cfg = ScmFactory.eINSTANCE.createConfiguration();
			cfg.setItemId(id);
			cfg.setStateId(UUID.generate());
			cfg.setModified(getTransactionTime());
			cfg.setModifiedBy(getLoggedInContributorHandle());
			cfg.setOverridesConfiguration(cp.getOverrides());
			cfg.setNumSelections(cp.numSelections(getScmMediator()));
			cfg.setBaseConfiguration(cp.getBase());
			cfg.setNumSelectionsInBase(cp.numSelectionsInBase(getScmMediator()));
			cfg.setPredecessor(cp.getConfiguration().getStateId());
			cfg.setHistoryGraphNode(cp.getHistoryNodeHash());
			cfg.setChangeHistory(ScmFactory.eINSTANCE.createChangeHistoryHandle());
			cfg.getChangeHistory().setItemId(cp.getHistoryNodeId());
			cfg.setWorkingCopy(true);
			updateConfiguration(cfg);
			scmMediator.updateConfigurationPrimary(cfg);
		}

		proxiesToSave = null;
		mustSaveNow = null;

		boolean hasBaselines = false;

		this.processComponentEntries();

		// Items are saved only after hashes are regenerated, so change set links and baselines
		// point at the final node hash.
		for (Item item : itemsToBeHandledForHGN.values()) {
			if (item instanceof ChangeSet) {
				ChangeSet changeSet = (ChangeSet) item;

				CrossComponentLink link = changeSet.getXComponentLink();

				if (link != null) {
					String historyGraphNodeHashIdentifier = getLinkHistoryGraphNode(link, true);
					if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
						HistoryGraphNode historyGraphNode = (HistoryGraphNode) newGraphNodes.get(historyGraphNodeHashIdentifier);
						if (historyGraphNode != null) {
							link.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
						}
					}
				}
			} else if (item instanceof Configuration) {
				this.updateConfiguration((Configuration) item);
			} else if (item instanceof Baseline) {
				hasBaselines = true;
				Baseline baseline = (Baseline) item;

				String historyGraphNodeHashIdentifier = baseline.getHistoryGraphNode();
				if (historyGraphNodeHashIdentifier != null && HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
					HistoryGraphNode historyGraphNode = (HistoryGraphNode) newGraphNodes.get(historyGraphNodeHashIdentifier);
					baseline.setHistoryGraphNode(historyGraphNode.getHashIdentifier());
				}
			}

			IItemHandle handle = repositoryItemService().saveItemInTxn(item);
			this.currentStates.rememberState(handle);
		}
		
		// baseline mediator should only be alive during save
		if (hasBaselines) {
			final RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) getMediator();
			final BaselineMediatorService bms = (BaselineMediatorService) mediator.serviceFor(ScmPackage.eINSTANCE.getBaseline());
			mediator.addListener(new IRepositoryDataMediatorListener() {
				
				public void writtenPendingChanges() throws TeamRepositoryException {
					
				}
				
				public void transactionRolledBack() {
					bms.setMediator(null);
				}
				
				public void transactionCommitted() {
					bms.setMediator(null);
				}
				
				public void preTransactionCommit() throws TeamRepositoryException {
					bms.setMediator(mediator);
				}
			});
		}

		final RdbRepositoryDataMediator rrdm = (RdbRepositoryDataMediator) getMediator();

		// Cached copies of configurations touched here are dropped once the transaction ends, so
		// later reads see the new state.
		for (IItemHandle c : getItemsModifiedInContext(configurationType).values()) {
			if (c != null) {
				rrdm.invalidateCachedItemAfterTxn((ConfigurationHandle) c);
			}
		}

		// Proxy and partial configuration caches are per save. Clearing them here keeps the next
		// save from reusing them.
		configurationProxies.clear();
		partialConfigs.clear();
		historyGraphNodeHashesOrComponentIdsToCachedConfig.clear();

		final ILinkService linkService = this.service(ILinkService.class);
		for (ILink toBeSaved : newLinksToBeSaved.values()) {
			linkService.saveAuditableLinkInTxn(toBeSaved);
		}

		if (!linksToBeRemoved.isEmpty()) {
			ILink[] toBeSaved = linksToBeRemoved.values().toArray(new ILink[linksToBeRemoved.size()]);
			linkService.deleteAuditableLinks((ILinkHandle[]) toBeSaved);
		}

		// Deferred configurations are handed to a task that runs after the outermost transaction.
		// They are wrapped because the task takes EObject arguments.
		if (!configurationProxiesToSaveLater.isEmpty()) {
			EObjectWrapper wrapper = ScmDtoFactory.eINSTANCE.createEObjectWrapper();
			wrapper.setTarget(new ConfigurationsToSaveDescriptor(proxiesToSaveLater, configurationsToSaveLater));
			service(ITransactionService.class).executeTaskAfterCurrentOutermostTransaction(
					"com.ibm.team.scm",
					"com.ibm.team.scm.cache.config.frozen.era",
					new EObject[] { wrapper });
		}
		
		for (HistoricEntry entry : historicEntriesToSave.values()) {
			getScmMediator().saveHistoricEntry(entry);
		}

		for (HistoricEntry entry : deletedEntriesToSave.values()) {
			getScmMediator().saveHistoricEntry(entry);
		}
		
		// Entries that reference a new graph node, or a new basis node, are recreated with the
		// regenerated hash. Entries that reference neither are saved unchanged.
		for (HistoricEntry entry : historicBasisEntries) {
			String historyGraphNodeHashIdentifier = entry.getGraphNodeId();
			HistoryGraphNode historyGraphNode = null;
			
			if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
				historyGraphNode = newGraphNodes.get(historyGraphNodeHashIdentifier);
			}

			if (entry instanceof HistoricBasisEntry) {
				String basisNodeHash = ((HistoricBasisEntry) entry).getBasisHash();
				HistoryGraphNode basisNode = null;
				newGraphNodes.get(historyGraphNodeHashIdentifier);
				if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(basisNodeHash)) {
					basisNode = newGraphNodes.get(basisNodeHash);
				}
				if (historyGraphNode != null || basisNode != null) {
					entry = HistoricEntry.createHistoricEntry(this, entry, historyGraphNode != null ? historyGraphNode.getHashIdentifier()
							: historyGraphNodeHashIdentifier,
							basisNode != null ? basisNode.getHashIdentifier() : basisNodeHash);
				}
			} else if (HistoryGraphUtil.checkNonEmptyAndNonFullHash(historyGraphNodeHashIdentifier)) {
				entry = HistoricEntry.createHistoricEntry(this, entry, historyGraphNode.getHashIdentifier(), null);
			}

			getScmMediator().saveHistoricEntry(entry);
		}
	}
	
}
