/*
 * Fills in missing concept states for the first row of a partners table; later rows pass through
 * unchanged. For each concept in the first row that lacks a state, the row's single changeset
 * locates the configuration of each state the row already has. versionFinder is then asked for the
 * target concept's version in a parent configuration, and the last state recorded for that version
 * in the ConceptInfo is used. Lookup failures are logged, and the concept is left without a state.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.PartnerFinder;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitialRowFiller implements IPartnersTableTransformer {

	private static final Log log = LogFactory.getLog(InitialRowFiller.class);

	/**
	 * Keyed by concept URI; Guava's builder throws on duplicate keys, so two ConceptInfos for the
	 * same concept make the constructor fail.
	 */
	private final ImmutableMap<String, ConceptInfo> conceptInfos;
	private final PartnerFinder.IVersionFinder versionFinder;

	public InitialRowFiller(PartnerFinder.IVersionFinder versionFinder,
			Collection<ConceptInfo> conceptInfos) {
		this.versionFinder = versionFinder;
		final ImmutableMap.Builder<String, ConceptInfo> builder = ImmutableMap
				.builder();
		for (ConceptInfo conceptInfo : conceptInfos) {
			builder.put(conceptInfo.getConcept(), conceptInfo);
		}
		this.conceptInfos = builder.build();
	}

	/**
	 * Tries to fill in missing values for the Concept Version columns for the
	 * first row of the table by searching the parent configurations for a
	 * specific concept version.
	 */
	@Override
	public PartnersTable transform(PartnersTable table) {
		// Only the first row in iteration order is rewritten. An empty table yields an empty table
		// with the same concept URIs.
		boolean first = true;
		final PartnersTable.RowBuilder builder = new PartnersTable.RowBuilder(
				table.getConceptUris());
		for (PartnersTable.Row row : table.getRows()) {
			final PartnersTable.Row newRow;
			if (first) {
				// Keeps the initial cells and mappings and replaces only the states.
				newRow = new PartnersTable.Row(row.initialCells, row.mappings,
						findPartnerStates(table.getConceptUris(), row));
			} else {
				newRow = row;
			}
			builder.addRow(newRow);

			first = false;
		}
		return builder.build();
	}

	private ImmutableMap<String, StateInfo> findPartnerStates(
			ImmutableSet<String> conceptUris, PartnersTable.Row row) {
		final ImmutableMap.Builder<String, StateInfo> mapBuilder = ImmutableMap
				.builder();

		// With zero or several changesets there is no single configuration to start from, so the
		// states are kept as they are.
		if (row.mappings.size() != 1) {
			log.error("Initial row filler can only handle rows "
					+ "with a single changeset");
			return row.states;
		}
		// only have a single changeset
		final String changeSetId = row.mappings.iterator().next().changeSetId;
		// The new map is built only over the table's concept URIs. Existing states are kept, and
		// concepts with no partner are simply omitted. A state keyed by a URI outside conceptUris
		// is not carried over.
		for (String conceptUri : conceptUris) {
			final StateInfo newState = row.states.get(conceptUri);
			if (newState == null) {
				final Optional<StateInfo> partner = findPartnerState(row,
						changeSetId, conceptUri);
				if (partner.isPresent()) {
					log.debug(String
							.format("findPartnerStates: found %s for %s in changeset %s",
									partner.get().getStateId(), conceptUri,
									changeSetId));
					mapBuilder.put(conceptUri, partner.get());
				} else {
					log.debug(String
							.format("findPartnerStates: failed to find %s in changeset %s",
									conceptUri, changeSetId));
				}
			} else {
				mapBuilder.put(conceptUri, newState);
			}
		}

		return mapBuilder.build();
	}

	/**
	 * Walk the configuration history tree of each state in the row looking to
	 * find a parent configuration that contains a state for the target concept
	 */
	private Optional<StateInfo> findPartnerState(PartnersTable.Row row,
			String changeSetId, String conceptUri) {
		// Tries each known state in map order; the first one whose parent configurations yield a
		// partner wins.
		for (StateInfo knownState : row.states.values()) {
			final Optional<String> configId = findConfigurationId(knownState,
					changeSetId);
			if (configId.isPresent()) {
				final Optional<StateInfo> partner = lookUpParentConfigurations(
						configId.get(), conceptUri);
				if (partner.isPresent()) {
					return partner;
				}
			} else {
				log.error("No configuration found for state with id: "
						+ knownState.getStateId() + " and changeSetId: "
						+ changeSetId);
			}
		}
		return Optional.absent();
	}

	private Optional<String> findConfigurationId(StateInfo state,
			String changeSetId) {
		final Optional<VersionInfo> verInfoOpt = state.getVersionInfo();
		if (!verInfoOpt.isPresent()) {
			return Optional.absent();
		}
		// Takes the first configuration recorded for the row's changeset.
		for (ConfigInfo configInfo : verInfoOpt.get().getConfigurationInfo()) {
			if (configInfo.changeSetId.equals(changeSetId)) {
				return Optional.of(configInfo.configurationId);
			}
		}

		return Optional.absent();
	}

	/**
	 * Looks up the version of the chosen concept in the parent configurations
	 * of startConfigId and returns the last state of that version
	 */
	private Optional<StateInfo> lookUpParentConfigurations(
			String startConfigId, String targetConceptUri) {
		// A null start id throws IllegalArgumentException.
		Preconditions.checkArgument(startConfigId != null);

		final ConceptInfo concept = conceptInfos.get(targetConceptUri);
		if (concept == null) {
			log.error("Unexpected concept when looking up parent configuration: "
					+ targetConceptUri);
			return Optional.absent();
		}
		try {
			final Optional<String> versionUri = versionFinder.getVersionInParentConfiguration(startConfigId, targetConceptUri);
			if (versionUri.isPresent()) {
				StateInfo lastState = null;
				// Keeps the last state in the iteration order of the states stored for that
				// version; if there are none, lastState stays null and absent is returned.
				for (StateInfo state : concept.getStates().get(
						versionUri.get())) {
					lastState = state;
				}
				return Optional.fromNullable(lastState);
			}
		} catch (Migration06Exception e) {
			// A failed parent lookup is treated the same as not found.
			log.error("Parent configuration lookup failed with: ", e);
			return Optional.absent();
		}
		return Optional.absent();
	}
}
