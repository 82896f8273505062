/*
 * Filters a concept's states so that, per configuration, only rows whose bookmark changed relative
 * to the preceding row are kept. process groups states under every configuration their version
 * maps into. Within each group, it compares every row with the row before it; the first row is
 * compared with the last state of the version found in the parent configuration. A row is kept
 * when the injected predicate reports a bookmark change. When a dropped row was current in its
 * configuration, the concept is rebuilt so that the last kept state for that configuration carries
 * the current mapping instead.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.PartnerFinder;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 *  Filters out transformed partners rows based on bookmark changes.
 *
 */
public class BookmarkStateFilter implements IConceptInfoProcessor {

	private static final IDNLog log = DNLogFactory.getLog(BookmarkStateFilter.class);

	/**
	 * Used only to find the version URI that the parent configuration holds for the concept.
	 */
	private PartnerFinder.IVersionFinder versionFinder;
	/**
	 * Called with the predecessor, which is empty when there is none, and the candidate row; true
	 * keeps the row.
	 */
	private BiFunction<Optional<StateInfo>, StateInfo, Boolean> hasBookmarkChanged;

	public BookmarkStateFilter(PartnerFinder.IVersionFinder versionFinder, BiFunction<Optional<StateInfo>, StateInfo, Boolean> hasBookmarkChanged) {
		this.versionFinder = versionFinder;
		this.hasBookmarkChanged = hasBookmarkChanged;
	}

	@Override
	public ConceptInfo process(ConceptInfo concept) throws Migration06Exception {

		// Starts empty and receives only states that pass the checks below.
		ConceptInfo transformed = new ConceptInfo(concept.getConcept());
		// Linked multimap keeps the order states were added per configuration; the comparison
		// below depends on that order.
		Multimap<String, StateInfo> statesByConf = LinkedListMultimap.create();
		for (StateInfo state : concept.getStates().values()) {
			com.google.common.base.Optional<VersionInfo> version = state.getVersionInfo();
			// States without version info are never grouped and so never reach the result; a state
			// mapped into several configurations is grouped, and judged, under each one.
			if (version.isPresent())
				for (ConfigInfo confInfo : version.get().getConfigurationInfo()) {
					statesByConf.put(confInfo.configurationId, state);
				}
		}
		for (String config : statesByConf.keySet()) {
			Collection<StateInfo> states = statesByConf.get(config);
			Optional<StateInfo> predState = Optional.empty();
			for (StateInfo state : states) {
				// Rows already tied to a storage change set are passed over entirely: they are
				// neither added nor used as the next row's predecessor.
				if (state.getJfsStorageChangeSetId().isPresent())
					continue;
				// Only the first eligible row in each configuration triggers the parent lookup,
				// because predState is set to a present value at the end of every pass.
				if (!predState.isPresent()) {
					predState = getStateInParentConfiguration(config, concept);
				}
				if (hasBookmarkChanged.apply(predState, state)) {
					transformed.addState(state);
				} else if (isStateCurrent(state, config)) {
					Optional<StateInfo> previousState = getLastState(config, transformed);
					if (previousState.isPresent()) {
						// transformed is replaced rather than mutated, because setStateAsCurrent
						// returns a new ConceptInfo.
						transformed = setStateAsCurrent(transformed, previousState.get(), config);
						log.debug(() -> String.format(
								"Skipping the partners table row. The bookmark doesn't include a folder change: %s.  A previous row was found to make current: %s",
								state, previousState.get()));
					} else {
						log.debug(() -> String.format(
								"Skipping the partners table row. The bookmark doesn't include a folder change: %s.  No previous row was found to make current.",
								state));
					}
				} else {
					log.debug(() -> String.format(
							"Skipping the partners table row. The bookmark doesn't include a folder change: %s", state));
				}
				// The predecessor advances even when the row was dropped, so each row is compared
				// with the row just before it, not with the last kept one.
				predState = Optional.of(state);
			}
		}

		return ConceptInfo.sortByVersionUsingModifiedTimestamp(transformed);
	}

	/**
	 * True only when some mapping of the state's version names this configuration with map type
	 * current; a state without version info is never current.
	 */
	private boolean isStateCurrent(StateInfo bookmarkState, String configurationId) {
		com.google.common.base.Optional<VersionInfo> versionInfo = bookmarkState.getVersionInfo();
		if (versionInfo.isPresent()) {
			ImmutableSet<ConfigInfo> configInfos = versionInfo.get().getConfigurationInfo();
			for (ConfigInfo configInfo : configInfos) {
				if (configInfo.configurationId.equals(configurationId)
						&& IConfigurationManagementImportService.MapType.current.equals(configInfo.mapType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies every state into a new ConceptInfo, swapping in a current-mapped copy for each state
	 * whose id matches bookmarkState's; the input concept is left unchanged.
	 */
	private ConceptInfo setStateAsCurrent(ConceptInfo conceptInfo, StateInfo bookmarkState, String configurationId) {
		ConceptInfo transformed = new ConceptInfo(conceptInfo.getConcept());
		for (StateInfo state : conceptInfo.getStates().values()) {
			if (bookmarkState.getStateId().equals(state.getStateId())) {
				log.debug(() -> String.format("Setting last state current with stateId: %s", state.getStateId()));
				StateInfo newState = setCurrent(state, configurationId);
				transformed.addState(newState);
			} else {
				transformed.addState(state);
			}
		}
		return transformed;
	}

	/**
	 * Scans all states and keeps overwriting the result, so it returns the last state in iteration
	 * order whose version maps into the configuration, or empty if none does.
	 */
	private Optional<StateInfo> getLastState(String configurationId, ConceptInfo concept) {
		Optional<StateInfo> previousState = Optional.empty();
		for (StateInfo state : concept.getStates().values()) {
			com.google.common.base.Optional<VersionInfo> versionInfo = state.getVersionInfo();
			if (versionInfo.isPresent()) {
				ImmutableSet<ConfigInfo> configInfos = versionInfo.get().getConfigurationInfo();
				for (ConfigInfo configInfo : configInfos) {
					if (configInfo.configurationId.equals(configurationId)) {
						previousState = Optional.of(state);
					}
				}
			}
		}
		return previousState;
	}

	/**
	 * Builds a new VersionInfo with the same concept, version and internal flag, in which only the
	 * mapping for this configuration switches to current; mappings for other configurations keep
	 * their map type. A state without version info is returned as is.
	 */
	private StateInfo setCurrent(StateInfo state, String configurationId) {
		com.google.common.base.Optional<VersionInfo> versionInfo = state.getVersionInfo();
		if (versionInfo.isPresent()) {
			ImmutableSet<ConfigInfo> configInfos = versionInfo.get().getConfigurationInfo();
			Set<ConfigInfo> newConfigInfos = Sets.newHashSet();
			for (ConfigInfo configInfo : configInfos) {
				if (configInfo.configurationId.equals(configurationId)) {
					ConfigInfo newConfigInfo = new ConfigInfo(configInfo.configurationId, configInfo.changeSetId,
							IConfigurationManagementImportService.MapType.current, configInfo.mappingTime,
							configInfo.creator);
					newConfigInfos.add(newConfigInfo);
				} else {
					newConfigInfos.add(configInfo);
				}
			}
			VersionInfo newVersionInfo = new VersionInfo(versionInfo.get().getConcept(), versionInfo.get().getVersion(),
					versionInfo.get().isInternal());
			newVersionInfo.addConfigurations(newConfigInfos);
			return new StateInfo(state, com.google.common.base.Optional.of(newVersionInfo));
		}
		return state;
	}

	/**
	 * 
	 * Retrieve the last state version in the parent configuration if there's one.
	 * 
	 **/
	private Optional<StateInfo> getStateInParentConfiguration(String configurationId, ConceptInfo concept) {
		// A null configuration id throws IllegalArgumentException before the finder is called.
		Preconditions.checkArgument(configurationId != null);
		try {
			com.google.common.base.Optional<String> versionUri = versionFinder
					.getVersionInParentConfiguration(configurationId, concept.getConcept());
			if (versionUri.isPresent()) {
				// The loop leaves the last state stored under that version URI; if there is none,
				// ofNullable yields empty.
				StateInfo lastState = null;
				// get last state version of that version
				for (StateInfo state : concept.getStates().get(versionUri.get()))
					lastState = state;
				return Optional.ofNullable(lastState);
			}
		} catch (Migration06Exception e) {
			// A failed lookup is logged and falls through to empty, so the first row is then
			// judged with no predecessor.
			log.error("Parent configuration lookup failed with: ", e);
		}
		return Optional.empty();
	}
}
