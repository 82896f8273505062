/*
 * Describes one non-root link in a chain of SQL joins: a target table, an alias and a JoinRelation
 * that ties the previous step's alias to this one. Steps are made only through the builders.
 * Builder is given the table and relation directly. MapBasedBuilder works them out from a
 * single-valued reference mapping and the mapping service. Building a step marks its previous step
 * as not a leaf and copies the builder's inclusion, inner-join, version-table and
 * common-configuration flags into it.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

public class JoinStep extends AbstractJoinStep {
	
	
	/*
	 * AbstractBuilder exists for all the common attributes,
	 * Subclasses A/B implementations provide required attributes
	 * for constructing a JoinStep object
	 */
	public static abstract class AbstractBuilder {
		protected IMappingService mappingService;
		protected String 		    alias;
		protected String 		    path;
		protected IJoinStep 	    prevJoinStep;
		protected Table	    		table;
		protected JoinRelation  	joinRelation;
		private boolean include = true;
		private boolean isInnerJoin = false;
		private boolean forceInclusion = false;
		private boolean isVersionTableJoin = false;
		private boolean includeCommonConfiguration = false;
		
		public AbstractBuilder setInclude(boolean value) {
			include = value;
			return this;
		}
		public AbstractBuilder setIsInnerJoin(boolean value) {
			isInnerJoin = value;
			return this;
		}

		public AbstractBuilder setForceInclusion(boolean value) {
			forceInclusion = value;
			return this;
		}
		
		public AbstractBuilder setIsVersionTableJoin(boolean value) {
			isVersionTableJoin = value;
			return this;
		}

		public AbstractBuilder setIncludeCommonConfiguration(boolean value) {
			includeCommonConfiguration = value;
			return this;
		}
		/**
		 * Each call makes a new JoinStep from the builder's current values, so one builder can
		 * produce several steps.
		 */
		public JoinStep buildIt() {
			return new JoinStep(this);
		}
	}
	
	/*
	 * Builder is used when we have all the required information at hand
	 */
	public static class Builder extends AbstractBuilder {
		public Builder(IMappingService mappingService, String alias, String path, IJoinStep prevJoinStep, Table table, JoinRelation joinRelation) {
				this.mappingService = mappingService;
				this.alias = alias;
				this.path = path;
				this.prevJoinStep = prevJoinStep;
				this.table = table;
				this.joinRelation = joinRelation;
		}
	}
	
	/*
	 * MapBasedBuilder is used for calculating All the required information for creating
	 * JoinStep object from SingleValuedFeatureMap map and IMappingService mappingService
	 */
	public static class MapBasedBuilder extends AbstractBuilder {
		/**
		 * The single-valued reference being followed; its item-id column is the source side of the
		 * join.
		 */
		SingleValuedFeatureMap				map;
		private    EClass			   	 cast;
		
		public MapBasedBuilder(IMappingService mappingService, String anAlias, String aPath, IJoinStep prevJoinStep, SingleValuedFeatureMap map) {
			this.mappingService = mappingService;
			this.alias = anAlias;
			this.path = aPath;
			this.prevJoinStep = prevJoinStep;
			this.map = map;
		}

		public MapBasedBuilder setCast(EClass value) {
			cast = value;
			return this;
		}
		/**
		 * Sets table to the item table for the cast class and builds a JoinRelation from the
		 * reference's item-id column to that table's item-id column. For example, with no cast and
		 * a reference whose type maps to some item class, the class comes from ItemUtil and both
		 * columns come from the ItemHandle item-id feature.
		 */
		private void constructTableAndRelation() {
			if (map.isHelperRef()) {
				throw new IllegalArgumentException("No need to join on single valued helpers.");
			}
			// A built-in literal reference may only be joined when a cast names the table to use.
			// Helper references are always rejected.
			if ((cast == null) && (map.getKind() == FeatureKind.ITEM_BUILTIN_LITERAL)) {
				throw new IllegalArgumentException("No need to join built-in types.");
			}
			if (cast == null) {
				cast = ItemUtil.getItemEClass(map.getEReferenceType());
			}
			ItemTableMap tableMap = mappingService.getTableMapForEClass(cast);
			table = tableMap.getTable();
			
			Column refId = map.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
			Column  joinId = tableMap.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn().getColumn();
			joinRelation = new JoinRelation(refId, joinId);
		}

		/**
		 * The table and relation must be worked out before the constructor runs, because the
		 * constructor copies them from the builder.
		 */
		public JoinStep buildIt() {
			constructTableAndRelation();
			return super.buildIt();
		}
	}

	/**
	 * The previous step must be non-null, because the constructor calls setNotLeaf on it.
	 */
	private JoinStep(AbstractBuilder builder) {
		this(builder.mappingService, builder.alias, builder.path);
		table(builder.table);
		previous(builder.prevJoinStep);
		builder.prevJoinStep.setNotLeaf();
		relation(builder.joinRelation);
		this.include = builder.include;
		this.isInnerJoin = builder.isInnerJoin;
		this.forceInclusion = builder.forceInclusion;
		this.isVersionTableJoin = builder.isVersionTableJoin;
		this.includeCommonConfiguration = builder.includeCommonConfiguration;
	}
	

	// This should not be directly called
	protected JoinStep(IMappingService mappingService, String anAlias, String aPath) {
		super(mappingService, anAlias, aPath);
	}


	private IJoinStep previousJoinStep;
	private JoinRelation relation;
	private boolean include = true;
	private boolean isInnerJoin = false;
	private boolean forceInclusion = false;

	
	public IJoinStep previous() {
		return this.previousJoinStep;
	}

	protected void previous(IJoinStep t) {
		this.previousJoinStep = t;
	}

	public List columns() {
		return relation.columns();
	}
	
	public List targetColumns() {
		return relation.targetColumns();
	}
	
	protected JoinRelation relation() {
		return relation;
	}
	
	protected void relation(JoinRelation r) {
		this.relation= r;
	}
	
	public Table targetTable() {
		return relation.targetTable();
	}
	
	/**
	 * Adds the join condition between the previous step's alias and this step's alias. It needs
	 * previous() and the relation to be set, which toString also depends on.
	 */
	public void equiJoinOn(JazzStringBuilder b) {
		relation.equiJoinOn(b, previous().alias(), alias());
	}
	
	public String toString() {
		JazzStringBuilder b = new JazzStringBuilder();
		b.append(getClass().getSimpleName()).
		append("(").
		append(path()).
		append(", ").
		append(alias()).
		append(" ").
		append("-").
		append(" ");
		equiJoinOn(b);
		b.append(")");
		return b.toString();
	}

	public void doNotInclude() {
		this.include = false;
	}
	
	public boolean isIncluded() {
		return this.include;
	}

	public boolean isRoot() {
		return false;
	}

	/**
	 * Uses the fixed alias x1 for this step's table, so a subselect must alias the joined table as
	 * x1.
	 */
	public void equiJoinForSubselectOn(JazzStringBuilder b) {
		relation.equiJoinOn(b, previous().alias(), "x1");
	}
	
	public boolean isInnerJoin() {
		return this.isInnerJoin;
	}
	
	public void setToInnerJoin() {
		this.isInnerJoin = true;
	}

	/**
	 * A forced step returns before the inherited inclusion marking runs, so its include flag stays
	 * as the builder set it.
	 */
	public void markInclusion(IItemType start, List paths, AstQuery aQuery) throws InternalRepositoryException {
		if (forceInclusion ) {
			return;
		}
		
		super.markInclusion(start, paths, aQuery);
	}

	private boolean isVersionTableJoin = false;
	public boolean isVersionTableJoin() {
		return this.isVersionTableJoin;
	}

	private boolean includeCommonConfiguration = false;
	public boolean includeCommonConfiguration() {
		return this.includeCommonConfiguration;
	}
}
