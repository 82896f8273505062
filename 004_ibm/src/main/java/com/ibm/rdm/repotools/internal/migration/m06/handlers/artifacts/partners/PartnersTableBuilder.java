/*
 * Builds one PartnersTable for a set of concepts: first one table per configuration id found in
 * their version mappings, then a merge of all of them. For each configuration, buildSingle
 * collects the mapped (mapping, state) pairs and sorts them by mapping time, then modification
 * time, then state id. It puts each pair into a single-state row and passes the table through four
 * transformers in a fixed order, the last of which selects rows for the concepts to pair. In the
 * merge, rows with equal states across configurations become one row carrying all of their
 * mappings.
 */
package com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.partners;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.PartnerFinder;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class PartnersTableBuilder {
	
	private static final IDNLog logger = DNLogFactory.getLog(PartnersTableBuilder.class);
	
	public static PartnersTable build( PartnerFinder.IVersionFinder versionFinder, ImmutableSet<ConceptInfo> concepts, ImmutableSet<String> conceptsToPair ) {
		return new PartnersTableBuilder().buildCombined(versionFinder, concepts, conceptsToPair);
	}
	
	public PartnersTable buildCombined ( PartnerFinder.IVersionFinder versionFinder, ImmutableSet<ConceptInfo> concepts, ImmutableSet<String> conceptsToPair ) {
		Collection<String> configIds = getConfigIds( concepts );
		
		// Because the id set is non-empty, at least one table is built and the merge loop below
		// never returns null.
		Preconditions.checkArgument( !configIds.isEmpty(), "Argument concepts do not have any configuration mappings in them!");
		
		if (logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			for (ConceptInfo concept : concepts) {
				builder.append(concept);
			}
			builder.append("Configurations: " + configIds);
			logger.debug("Building the partners table for\n" + builder.toString());
		}
		
		List<PartnersTable> allTables = Lists.newArrayListWithCapacity( configIds.size() );
		// The ids come from a hash set, so the order in which tables are built and merged follows
		// the set's iteration order, which can change the order of rows in the merged table.
		for( String config : configIds ) {
			allTables.add( buildSingle(versionFinder, config, concepts, conceptsToPair) ); 
		}
		
		PartnersTable merged = null;
		for( PartnersTable table : allTables ) {
			if( merged == null ) {
				merged = table;
			}
			else {
				merged = merged.merge( table );
			}
		}
		
		logger.debug( "Built the partners table" );

		return merged;
	}
	
	/**
	 * Gathers the union of configuration ids over every version of every concept, with duplicates
	 * removed.
	 */
	private Collection<String> getConfigIds( ImmutableSet<ConceptInfo> concepts ) {
		Set<String> configIds = Sets.newHashSet();
		for( ConceptInfo concept : concepts ) {
			for( VersionInfo ver : concept.getVersions().values() ) {
				for( ConfigInfo conf : ver.getConfigurationInfo() ) {
					configIds.add( conf.configurationId );
				}
			}
		}
		return configIds;
	}
	
	/**
	 * Collects the states of the concept's versions that are mapped to the given configuration,
	 * skipping states that have a JFS storage change set id. Warns if a version has multiple mappings in the configuration.
	 */
	private List<Pair<ConfigInfo, StateInfo>> getAllStatesMappedToConfig(final String configId, ConceptInfo concept) {
		List<Pair<ConfigInfo, StateInfo>> states = Lists.newArrayList( );
		
		ImmutableMultimap<String, StateInfo> allStates = concept.getStates();
		
		if (logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, StateInfo> entry : allStates.entries()) {
				builder.append("\n\t").append(entry.getKey()).append(" ").append(entry.getValue());
			}

			logger.debug(String.format("Finding mapped states for %s%s", concept.getConcept(), builder.toString()));
		}
		
		for( VersionInfo ver : concept.getVersions().values() ) {
			
			List<ConfigInfo> versionConfigs = Lists.newArrayList();
			
			for( ConfigInfo configInfo : ver.getConfigurationInfo() ) {
				if( configInfo.configurationId.equals( configId ) ) {
					versionConfigs.add( configInfo );
				}
				else {
					logger.debug(	()-> String.format("Configuration mapping not found for %s: version configuration: %s and configuration: %s", concept.getConcept(), configInfo.configurationId,	configId) );
				}
			}
			
			if( versionConfigs.size() > 1 ) {
				logger.warn(	()-> String.format("A version of concept %s has multiple mappings in the same configuration. %n\t%s%n\t%s", concept.getConcept(), ver, versionConfigs) );
			}

			// A version with two mappings in this configuration adds each of its states twice,
			// once paired with each mapping.
			for( ConfigInfo configInfo : versionConfigs ) {
				// States are keyed by version, so a version with no states adds nothing.
				for( StateInfo state : allStates.get( ver.getVersion() ) ) {
					if( !state.getJfsStorageChangeSetId().isPresent() ) {
						states.add( Pair.of( configInfo, state ) );
					}
				}
			}
		}
		
		return states;
	}
	
	private List<Pair<ConfigInfo, StateInfo>> getAllStatesMappedToConfig( String configId, Collection<ConceptInfo> concepts ) {
		List<Pair<ConfigInfo, StateInfo>> states = Lists.newArrayList( );
		for( ConceptInfo concept : concepts ) {
			states.addAll( getAllStatesMappedToConfig( configId, concept ) );
		}
		return states;
	}
	
	private void sortStates( List<Pair<ConfigInfo, StateInfo>> states ) {
		// Ties fall through to the next key. Two pairs with equal mapping time and equal
		// modification time are ordered by state id string, so the sort result does not depend on
		// the input order.
		Comparator< Pair<ConfigInfo, StateInfo> > stateInfoComparator = new Comparator< Pair<ConfigInfo, StateInfo> >() {
			@Override
			public int compare(Pair<ConfigInfo, StateInfo> o1, Pair<ConfigInfo, StateInfo> o2) {
				int csTimeComparison = o1.getLeft().mappingTime.compareTo( o2.getLeft().mappingTime ); 
				if( csTimeComparison == 0 ) {
					int c = getModified(o1.getRight()).compareTo( getModified( o2.getRight() ) );
					if( c == 0 ) {
						return o1.getRight().getStateId().compareTo( o2.getRight().getStateId() );
					}
					return c;
				}
				else
					return csTimeComparison;
			}
		};
			
		Collections.sort( states, stateInfoComparator );
	}

	private Timestamp getModified(StateInfo state) {
		// Requires the original state to be a ResourceImpl; any other type makes the cast throw.
		return ((ResourceImpl) state.getOriginalState()).getModified();
	} 

	private PartnersTable buildSingle( PartnerFinder.IVersionFinder versionFinder, String configId, ImmutableSet<ConceptInfo> allConcepts, ImmutableSet<String> conceptsToPair ) {
		List<Pair<ConfigInfo, StateInfo>> states = getAllStatesMappedToConfig( configId, allConcepts );
		sortStates( states );
		
		if (logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			for (Pair<ConfigInfo, StateInfo> state : states) {
				builder.append("\t").append(state.getLeft()).append("\n");
				builder.append("\t").append(state.getRight()).append("\n");
			}
			logger.debug(String.format("Filling the partners table row for configId: %s%n%s", configId, builder.toString()));
		}
		
		// The table's concept set is every concept given, not only the ones to pair, so the
		// transformers can fill cells for all of them.
		ImmutableSet.Builder<String> setBuilder = ImmutableSet.builder();
		for( ConceptInfo concept : allConcepts ) {
			setBuilder.add( concept.getConcept() );
		}
		ImmutableSet<String> conceptUris = setBuilder.build();
		PartnersTable.RowBuilder builder = new PartnersTable.RowBuilder( conceptUris );
		
		for( Pair<ConfigInfo, StateInfo> pair : states ) {
			// Each starting row carries exactly one mapping and one state, and the merge later
			// unions mappings across configurations.
			ImmutableSet<ConfigInfo> changeSetIds = ImmutableSet.of( pair.getLeft() );
			builder.addRow( new PartnersTable.Row( changeSetIds, conceptUris, pair.getRight() ) );
		}
		
		PartnersTable table = builder.build();
		
		// Each transformer receives the previous one's output, so the fillers run on the full
		// table before RowSelector picks rows.
		IPartnersTableTransformer[] transformers = new IPartnersTableTransformer[] { 
				new InitialRowFiller(versionFinder, allConcepts),
				new ForwardFiller(),
				new BackwardFiller(),
				new RowSelector(conceptsToPair)
		};
		
		for( IPartnersTableTransformer transformer : transformers ) {
			final IPartnersTableTransformer t = transformer;
			
			logger.trace(	()-> "Transforming with "+ t.getClass().getSimpleName() );
			PartnersTable newtable = transformer.transform( table );
			logger.trace(	()-> "Done transforming to "+newtable.toString() );
			table = newtable;
		}
		
		logger.debug( () -> String.format( "Filled the partners table row for configId: %s", configId) );
		
		return table;
	} 
}
