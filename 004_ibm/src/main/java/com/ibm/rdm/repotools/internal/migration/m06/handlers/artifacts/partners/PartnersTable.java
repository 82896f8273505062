/*
 * An ordered table of partner states in which each row holds at most one state per concept URI,
 * plus the configuration mappings those states share. Tables come from RowBuilder, which checks
 * each row against the table's concept set, or from methods such as reverse, filterIn, unique,
 * collapse and merge, each of which returns a new table. collapse and merge both feed rows through
 * Merger, which folds rows with equal states into one row that carries the union of their
 * mappings, in first-seen order. The lookup methods find rows by change set id and state value,
 * and findPredecessor walks back through earlier rows of the same configuration.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PartnersTable {

	private static final IDNLog logger = DNLogFactory.getLog(PartnersTable.class);
	
	private final ImmutableList<Row> rows;
	private final ImmutableSet<String> conceptUris;

	private PartnersTable(List<Row> rows, ImmutableSet<String> conceptUris) {
		// The list is copied, so later additions to a RowBuilder's list do not reach a table that
		// was already built.
		this.rows = ImmutableList.copyOf(rows);
		this.conceptUris = conceptUris;
	}
	
	public ImmutableList<Row> getRows() {
		return rows;
	}
	
	public ImmutableSet<String> getConceptUris() {
		return conceptUris;
	}

	public PartnersTable reverse() {
		// Only the row order is flipped; the concept set is shared with this table.
		return new PartnersTable(rows.reverse(), conceptUris);
	}
	
	/**
	 * 
	 * @return a list of rows. each list element in the rows list has a list of rows with similar states (or no difference)  
	 */
	public List<List<Row>> groupRowsHavingSameStates( String...conceptUris ) {
		// Only consecutive rows are grouped, and only the given concepts are compared. For
		// example, states A, A, B, A for the concept give [A, A], [B], [A]. With no concepts given
		// every row matches, so there is one group, and an empty table gives an empty list.
		List<List<Row>> groups = Lists.newArrayList();
		List<Row> current = Lists.newArrayList();
		
		Row previous = null;
		for( Row row : rows ) {
			if( !current.isEmpty() && !haveSameStatesForConcepts( previous, row, conceptUris ) ) {
				// A copy is stored because current is cleared and reused for the next run.
				groups.add( Lists.newArrayList( current ));
				current.clear();
			}
			
			current.add( row );
			previous = row;
		}

		if( !current.isEmpty() ) {
			// The last run is stored directly, since current is not used again.
			groups.add( current );
		}
		
		return groups;
	}

	private boolean haveSameStatesForConcepts(Row row1, Row row2, String... conceptUris) {
		logger.trace(() -> "row1states "+row1.states);
		logger.trace(() -> "row2states "+row2.states);
		for( String conceptUri : conceptUris ) {
			// A missing concept yields null, and two nulls count as equal, so two rows that both
			// lack the concept still match.
			StateInfo row1State = row1.states.get( conceptUri );
			StateInfo row2State = row2.states.get( conceptUri );
			if( !Objects.equal( row1State, row2State ) ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps this table's row order, not the collection's, and matches rows by Row.equals, which
	 * compares both mappings and states.
	 */
	public PartnersTable filterIn( Collection<Row> rowsToFilter ) {
		RowBuilder builder = new RowBuilder( conceptUris );
		for( Row r : rows ) {
			if( rowsToFilter.contains( r ) ) {
				builder.addRow( r );
			}
		}
		return builder.build();
	}

	/**
	 * The first occurrence wins. Rows with the same states but different mappings are not equal,
	 * so both are kept, unlike in collapse.
	 */
	public PartnersTable unique() {
		Set<Row> unique = Sets.newHashSet(); 
		RowBuilder builder = new RowBuilder( conceptUris );
		for( Row r : rows ) {
			if( unique.add(r) ) {
				builder.addRow( r );
			}
		}
		return builder.build(); 
	}

	/**
	 * Rows with equal states become one row at the position where they first appeared, carrying
	 * all of their mappings.
	 */
	public PartnersTable collapse() {
		Merger merger = new Merger();
		for( Row r : rows ) {
			merger.addRow( r );
		}
		return new PartnersTable( merger.merge(), conceptUris );
	}

	/**
	 * A row matches when the change set id is among its mappings' change set ids and the state
	 * equals any of its states, whatever the concept.
	 */
	public List<Row> lookupRows( String changeSetId, final StateInfo state ) {
		List<Row> results = Lists.newArrayList();

		// Iterate through each row
		for (Row row : rows) {

			// Check the changeset id
			if( !row.changeSetIds.contains( changeSetId ) ) {
				continue;
			}

			// Check if the row contains the state as a value
			if( !row.states.values().contains(state) ) {
				continue;
			}

			results.add( row );
		}
		return results;
	}

	private static boolean hasConfig(Collection<ConfigInfo> mappings, String configurationId)
	{
		for( ConfigInfo config : mappings )
		{
			if( config.configurationId.equals( configurationId ) )
				return true;
		}

		return false;
	}

	/**
	 * The row must be mapped to the configuration and be present in the table, where indexOf finds
	 * the first equal row. Earlier rows are scanned from nearest to farthest, and the result is
	 * absent if none of them is mapped to the configuration.
	 */
	public Optional<Row> findPredecessor(Row row, String configurationId)
	{
		if( !hasConfig( row.mappings, configurationId ) )
			throw new IllegalArgumentException( "Row does not belong the configuration id "+configurationId+"\nRow "+row );

		int idx = rows.indexOf( row );
		if( idx == -1 )
			throw new IllegalArgumentException( "Row does not exist in the table: "+row );
		
		// The bound is exclusive, so the row itself is never returned as its own predecessor.
		ImmutableList<Row> list = rows.subList(0, idx );
		
		for( Row r : list.reverse() )
		{
			if( hasConfig( r.mappings, configurationId ) )
			{
				return Optional.of( r ); 
			}
		}
		
		return Optional.absent();
	}
	
	public Set<StateInfo> lookupStates( String changeSetId, StateInfo state, String conceptUriToLookFor ) {
		// Collects the states that matching rows hold for the requested concept; rows that lack
		// that concept add nothing.
		Preconditions.checkArgument( conceptUris.contains(conceptUriToLookFor), "Looking for an unexpected conceptUri: "+conceptUriToLookFor );
		Set<StateInfo> results = Sets.newHashSet(); 
		for( Row row : lookupRows( changeSetId, state ) ) {
			StateInfo partner = row.states.get( conceptUriToLookFor );
			if( partner != null ) {
				results.add( partner );
			}
		}
		return results;
	}
	
	private static class Merger {
		/**
		 * The keys are rows stripped of their mappings, so two keys are equal exactly when their
		 * states are equal. The linked map keeps the order in which rows were first seen.
		 */
		private final LinkedHashMap<Row, Set< ConfigInfo >> rowChangeSetIds = Maps.newLinkedHashMap();
		
		public void addRow( Row row ) {
			// Remove cs ids first
			Row withoutCs = row.setConfigurationMappings( Sets.<ConfigInfo>newHashSet() );
			
			// Check if we already have this row regardless of its mappings
			Set<ConfigInfo> existingMappings = rowChangeSetIds.get( withoutCs );
			if( existingMappings != null ) {
				// Add all mappings to existing row
				existingMappings.addAll( row.mappings );
			}
			else {
				// We have a new row mappings pair
				rowChangeSetIds.put( withoutCs, Sets.newHashSet( row.mappings ) );
			}
		}
		
		public List<Row> merge() {
			List<Row> rows = Lists.newArrayListWithCapacity( rowChangeSetIds.size() );
			logger.trace(	()-> "merge on size="+ rowChangeSetIds.entrySet().size() );
			for( Map.Entry<Row, Set<ConfigInfo>> entry : rowChangeSetIds.entrySet() ) {
				logger.trace(	()-> "merging entry="+ entry );
				// Puts the accumulated union of mappings back on the first-seen row, which keeps
				// that row's initialCells.
				Row row = entry.getKey().setConfigurationMappings( entry.getValue() );
				logger.trace(	()-> "merged entry="+ row );
				rows.add( row );
			}
			return rows;
		}
		
		@Override
		public String toString() {
			String result = "";
			for( Map.Entry<Row, Set<ConfigInfo>> es : rowChangeSetIds.entrySet() ) {
				result += es +"\n";
			}
			return result;
		}
	}
	
	/**
	 * Both tables must have identical concept sets. This table's rows go in first, so shared rows
	 * keep this table's order. For example, state S mapped to c1 here and to c2 in the other table
	 * gives one row S with {c1, c2}.
	 */
	public PartnersTable merge( PartnersTable table ) {
		Preconditions.checkArgument( table.conceptUris.equals( this.conceptUris ), "Table to be merged has a different concepts.\n\tExpected: "+this.conceptUris+"\n\tFound: "+table.conceptUris );
		
		Merger merger = new Merger();
		for( Row r : rows ) {
			merger.addRow( r );
		}
		for( Row r : table.rows ) {
			merger.addRow( r );
		}
		return new PartnersTable( merger.merge(), conceptUris );
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer( PartnersTable.class.getSimpleName() );
		for( Row r : rows ) {
			buffer.append( "\n\t" ).append(r.toString()); 
		}
		return buffer.toString();
	}
	
	/**
	 * Equality and hashCode use only mappings and states, so initialCells and changeSetIds do not
	 * affect matching.
	 */
	public static class Row {
		public final ImmutableSet<ConfigInfo> mappings;
		public final ImmutableMap<String, StateInfo> states;
		public final ImmutableSet<String> initialCells;
		public final ImmutableSet<String> changeSetIds;
		
		public Row( ImmutableSet<ConfigInfo> mappings, ImmutableSet<String> conceptUris, StateInfo...states ) {
			this( mappings, conceptUris, Lists.newArrayList( states ) );
		}
		
		/**
		 * Every state's concept is checked before the map is built. Two states for the same
		 * concept make the map builder throw. initialCells records which concepts were filled at
		 * construction.
		 */
		public Row( ImmutableSet<ConfigInfo> mappings, ImmutableSet<String> conceptUris, List<StateInfo> states ) {
			for( StateInfo state : states ) {
				Preconditions.checkArgument( conceptUris.contains( state.getConcept() ), "State has an unexpected concept URI: "+state.getConcept() );
			}
			ImmutableMap.Builder<String, StateInfo> builder = ImmutableMap.builder();
			for( StateInfo state : states ) {
				builder.put( state.getConcept(), state );
			}
			this.mappings = mappings;
			this.states = builder.build();
			this.initialCells = ImmutableSet.copyOf( this.states.keySet() );
			// Derived from the mappings, so two mappings with the same change set id give one
			// entry.
			this.changeSetIds = getChangeSetIds( mappings );
		}
		
		private static ImmutableSet<String> getChangeSetIds( ImmutableSet<ConfigInfo> mappings ) {
			ImmutableSet.Builder<String> builder = ImmutableSet.builder();
			for( ConfigInfo config : mappings ) {
				builder.add( config.changeSetId ); 
			}
			return builder.build();
		}
		
		/**
		 * Does no concept check and takes initialCells as given, so setConfigurationMappings can
		 * keep a row's original initialCells.
		 */
		public Row( ImmutableSet<String> initialCells, ImmutableSet<ConfigInfo> mappings, ImmutableMap<String, StateInfo> states ) {
			this.mappings = mappings;
			this.states = states;
			this.initialCells = initialCells;
			this.changeSetIds = getChangeSetIds( mappings );
		}
		
		public Row setConfigurationMappings( ConfigInfo...mappings ) {
			return setConfigurationMappings( Sets. newHashSet( mappings ) );
		}
		
		public Row setConfigurationMappings( Set<ConfigInfo> mappings ) {
			// Returns a new row with an immutable copy of the given mappings, and leaves this row
			// unchanged.
			return new Row( this.initialCells, ImmutableSet.copyOf( mappings ), states );
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode( mappings, states ); 
		}
		
		@Override
		public boolean equals(Object o) {
			if( o == null )
				return false;
			
			if( o == this )
				return true;

			if( o.getClass() != getClass() )
				return false;
			
			Row other = (Row) o;
			
			if( com.google.common.base.Objects.equal( mappings, other.mappings ) && com.google.common.base.Objects.equal( states, other.states ) ) {
				return true;
			}
			
			return false;
		}
		
		@Override
		public String toString() {
			List<String> stateIds = Lists.newArrayListWithCapacity( states.size() );
			for( StateInfo state : states.values() ) {
				stateIds.add( state.getStateId() );
			}

			List<String> changeSetIds = Lists.newArrayListWithCapacity( mappings.size() );
			for( ConfigInfo config : mappings ) {
				changeSetIds.add( config.changeSetId );
			}
			
			return MoreObjects.toStringHelper( this )
					.add( "changeSetIds", changeSetIds )
					.add( "stateIds", stateIds )
					.toString();
		}
	}

	public static class RowBuilder {
		private final List<Row> rows = Lists.newArrayList();
		private final ImmutableSet<String> conceptUris;
		
		public RowBuilder( ImmutableSet<String> conceptUris ) {
			this.conceptUris = conceptUris; 
		}

		public RowBuilder addRow( Row row ) {
			// Only checks that the row's concepts are a subset of the table's, so a row may leave
			// some concepts empty.
			Preconditions.checkArgument( conceptUris.containsAll( row.states.keySet() ), "Row can only contain concept Uris for the table" );
			rows.add( row );
			return this;
		}
		
		public PartnersTable build() {
			return new PartnersTable( this.rows, conceptUris );
		}
	}
}
