package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners.PartnersTable.Row;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Criteria 1: select last available appearances of mapped configs.
 * 
 * Criteria 2: foreach set of entries having same state in specified conceptsToPair: - if no entry
 * from the set has been selected in criteria 1, then select last entry appearance
 *
 */
public class RowSelector implements IPartnersTableTransformer {

	private final static IDNLog logger = DNLogFactory.getLog(RowSelector.class);

	/** concepts whose states are used to group rows */
	private final ImmutableSet<String> conceptsToPair;

	public RowSelector(ImmutableSet<String> conceptsToPair) {
		super();
		this.conceptsToPair = conceptsToPair;
	}

	@Override
	public PartnersTable transform(PartnersTable table) {
		// rows that are now selected
		Collection<Row> fSelected = selectLastRowOfEachCs(table);
		Collection<Row> aSelected = selectOneRowPerMatchingPair(table, fSelected);

		// keep only rows selected (in filter) and collapse
		return table.filterIn(aSelected).collapse();
	}

	/**
	 * returns, for each change set id, the last row mapped to it
	 */
	private Collection<Row> selectLastRowOfEachCs(final PartnersTable table) {
		// Rows are visited in table order and put() overwrites, so each change set keeps the last
		// row that maps it. A row mapping several change sets may be stored under several keys.
		final Map<String, Row> lastRowOfCs = Maps.newHashMap();
		for (final Row row : table.getRows()) {
			for (final ConfigInfo config : row.mappings)
				lastRowOfCs.put(config.changeSetId, row);
		}

		logger.trace(() -> "Last rows of CS " + lastRowOfCs.values());
		// A row stored under several keys appears more than once here; the HashSet in
		// selectOneRowPerMatchingPair removes the duplicates.
		return lastRowOfCs.values();
	}

	/**
	 * @return true if at least one row of toCheck collection is present in selected
	 */
	private boolean isAnySelected(final Collection<Row> toCheck, final Collection<Row> selected) {
		for (final Row row : toCheck) {
			if (selected.contains(row))
				return true;
		}
		return false;
	}

	private boolean containsAnyState(final Row row, final Set<StateInfo> states) {
		for (final StateInfo ownerRef : row.states.values()) {
			if (states.contains(ownerRef))
				return true;
		}
		return false;
	}

	/**
	 * Returns the last row of the group that holds none of the non-paired states of the selected rows, if any
	 */
	private Optional<Row> getPreferredLastRow(final List<Row> group, final Collection<Row> selectedRows) {
		// states of non-paired concepts already taken by selected rows
		final Set<StateInfo> selectedNonPairedStates = getSelectedStatesForNonPairedConcepts(selectedRows);

		// Stays null when every row holds an excluded state, which gives an absent Optional.
		Row last = null;
		for (final Row row : group) {
			// if row contains at least one partner reference that is already selected then continue with loop without
			// assigning this row as selected
			if (!containsAnyState(row, selectedNonPairedStates))
				last = row;
		}
		return Optional.fromNullable(last);
	}

	/**
	 * Extracts all states (except paired ones) from already selected rows
	 */
	private Set<StateInfo> getSelectedStatesForNonPairedConcepts(final Collection<Row> selectedRows) {
		final Set<StateInfo> selectedStatesForNonPaired = Sets.newHashSet();
		for (final Row row : selectedRows) {
			for (final Entry<String, StateInfo> entry : row.states.entrySet()) {
				// Paired states are skipped, because rows in the same group legitimately share
				// them.
				if (!conceptsToPair.contains(entry.getKey()))
					selectedStatesForNonPaired.add(entry.getValue());
			}
		}
		return selectedStatesForNonPaired;
	}

	/**
	 * Criterion 2. Each group shares the same states for conceptsToPair. A group with no selected
	 * row gets exactly one new row. Groups are visited in order, and each pick is added to the
	 * selection before the next group runs, so later groups avoid states claimed by earlier picks.
	 */
	private Collection<Row> selectOneRowPerMatchingPair(final PartnersTable table, final Collection<Row> alreadySelected) {
		// start from the rows already selected
		final Set<Row> selected = Sets.newHashSet(alreadySelected);

		logger.trace(() -> "selectOneRowPerMatchingPair " + selected);

		// group rows
		final String[] conceptsToPairAry = conceptsToPair.toArray(new String[] {});
		final Collection<List<Row>> groups = table.groupRowsHavingSameStates(conceptsToPairAry);

		for (final List<Row> group : groups) {
			logger.trace(() -> "selectOneRowPerMatchingPair group=" + group);
			// A group already covered by criterion 1, or by an earlier pick, is left alone; the
			// empty check also keeps group.get(-1) from running below.
			if (isAnySelected(group, selected) || group.isEmpty()) {
				logger.trace("isAnySelected or empty group");
				continue;
			}

			final Row rowToSelect;
			// Recomputed on every iteration because the selection grows, so the set of excluded
			// non-paired states grows too.
			final Optional<Row> preferred = getPreferredLastRow(group, selected);
			if (preferred.isPresent()) {
				rowToSelect = preferred.get();
				logger.trace(() -> "preferred rowToSelect=" + rowToSelect);
			}
			else {
				// Fallback when every row in the group shares a non-paired state with the
				// selection: take the group's last row anyway so the group is still covered.
				rowToSelect = group.get(/*size starts from 1*/group.size() - 1);
				logger.trace(() -> "last of group rowToSelect=" + rowToSelect);
			}

			// mark selected
			selected.add(rowToSelect);
		}

		logger.trace(() -> "selectOneRowPerMatchingPair selected=" + selected);
		return selected;
	}

}
