/*
 * Builds a tree of SQL predicates and renders it as a WHERE-clause fragment. Leaf subclasses
 * render one condition, while nested AND and OR nodes hold an ordered list of children joined by
 * their operator. Every node carries a negation flag. The static AND and OR factories and not()
 * leave their inputs unchanged: they build new nodes and flatten same-operator chains, but the
 * child objects are shared between old and new nodes.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import java.util.ArrayList;
import java.util.List;

public abstract class SqlPredicate
{
	// ********** COMPOUND FILTER TYPES **********
	private abstract static class CompoundSqlPredicate extends SqlPredicate
	{
		private final ArrayList<SqlPredicate> listPredicates = new ArrayList<>();
		private final String sOperation;
		
		protected CompoundSqlPredicate(SqlPredicate filter1, SqlPredicate filter2, String sOperation)
		{
			super();
			listPredicates.add(filter1);
			listPredicates.add(filter2);
			this.sOperation = sOperation;
		}
		protected CompoundSqlPredicate(List<SqlPredicate> listFilters, String sOperation)
		{
			super();
			listPredicates.addAll(listFilters);
			this.sOperation = sOperation;
		}
		/**
		 * The copy gets its own list holding the same child objects, plus the source's negation,
		 * so later appends or negation touch only the copy.
		 */
		protected CompoundSqlPredicate(CompoundSqlPredicate filter)
		{
			super();
			listPredicates.addAll(filter.listPredicates);
			this.sOperation = filter.sOperation;
			if (filter.isNegated())
				negate();
		}
		
		/**
		 * Children of a node of this exact class are spliced in rather than nested, so AND(a,
		 * AND(b, c)) yields [a, b, c]; comparing classes keeps an OR from being flattened into an
		 * AND.
		 */
		protected void appendInFront(SqlPredicate filter)
		{
			if (this.getClass() == filter.getClass())
				listPredicates.addAll(0,((CompoundSqlPredicate) filter).listPredicates);
			else
				listPredicates.add(0,filter);
		}
		
		/**
		 * Same flattening at the end: appending AND(c, d) to [a, b] gives [a, b, c, d].
		 */
		protected void appendBehind(SqlPredicate filter)
		{
			if (this.getClass() == filter.getClass())
				listPredicates.addAll(((CompoundSqlPredicate) filter).listPredicates);
			else
				listPredicates.add(filter);
		}
		
		public void breakDownFilter(ArrayList<SqlPredicate> listFilters)
		{
			listFilters.addAll(listPredicates);
		}
		
		@Override
		public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
		{
			StringBuilder sb = new StringBuilder();
			boolean bFirst = true;
			// Example: an AND of a and b renders as ( a ) AND ( b ); negated, it renders as NOT (
			// ( a ) AND ( b ) ).
			if (this.isNegated())
				sb.append("NOT ( ");
			for(SqlPredicate filter : listPredicates)
			{
				if (bFirst)
					bFirst = false;
				else
				{
					sb.append(" ");
					sb.append(sOperation);
					sb.append(" ");
				}
				sb.append("( ");
				sb.append(filter.generateSql(sqlQuery, tableAliasesBase, queryTableSchemaContext));
				sb.append(" )");
			}
			if (this.isNegated())
				sb.append(" )");
			return sb.toString();

		}
		
		@Override
		protected boolean isApplicableToTable(SqlQMTable table)
		{
			// Always false, whatever the children are.
			return false;
		}
		
		@Override
		protected void gatherQueryTables(SqlQueryTableSchema queryTableSchema)
		{
			// Recurses so each leaf registers its own fields.
			for(SqlPredicate filter : listPredicates)
				filter.gatherQueryTables(queryTableSchema);
		}
	}

	private static class AndPredicate extends CompoundSqlPredicate
	{
		private static final String OPERATION = "AND";
		
		protected AndPredicate(SqlPredicate filter1, SqlPredicate filter2)
		{
			super(filter1, filter2, OPERATION);
		}
		protected AndPredicate(List<SqlPredicate> listFilters)
		{
			super(listFilters, OPERATION);
		}
		protected AndPredicate(AndPredicate filter)
		{
			super(filter);
		}
		@Override
		public SqlPredicate not()
		{
			// Negates a copy, so a predicate already held elsewhere keeps its meaning.
			SqlPredicate filter = new AndPredicate(this);
			filter.negate();
			return filter;
		}
	}

	private static class OrPredicate extends CompoundSqlPredicate
	{
		private static final String OPERATION = "OR";
		
		protected OrPredicate(SqlPredicate filter1, SqlPredicate filter2)
		{
			super(filter1, filter2, OPERATION);
		}
		public OrPredicate(OrPredicate filter)
		{
			super(filter);
		}
		
		@Override
		public SqlPredicate not()
		{
			SqlPredicate filter = new OrPredicate(this);
			filter.negate();
			return filter;
		}
	}

	/**
	 * Creates a new filter that is the logical conjunction of the two given filters.
	 * 
	 * @param predicate1
	 * @param predicate2
	 * @return The conjunction filter, or the other filter if one of them is null
	 */
	public static SqlPredicate AND(SqlPredicate predicate1, SqlPredicate predicate2)
	{
		// Null means no filter: AND(null, p) returns p itself, not a copy.
		if (predicate1 == null)
			return predicate2;
		if (predicate2 == null)
			return predicate1;
		// Flattening is skipped if either side is negated, because splicing its list would drop
		// that NOT; AND(NOT(AND(a, b)), c) stays nested. If both sides are AND nodes, this branch
		// wins: [a, b] + [c, d].
		if (predicate1 instanceof AndPredicate && !predicate1.isNegated() && !predicate2.isNegated())
		{
			AndPredicate filter = new AndPredicate((AndPredicate) predicate1);
			filter.appendBehind(predicate2);
			return filter;
		}
		if (predicate2 instanceof AndPredicate && !predicate1.isNegated() && !predicate2.isNegated())
		{
			AndPredicate filter = new AndPredicate((AndPredicate) predicate2);
			filter.appendInFront(predicate1);
			return filter;
		}
		return new AndPredicate(predicate1, predicate2);
	}
	
	/**
	 * Creates a new filter that is the logical disjunction of the two given filters.
	 * 
	 * @param predicate1
	 * @param predicate2
	 * @return The disjunction filter, or the other filter if one of them is null
	 */
	public static SqlPredicate OR(SqlPredicate predicate1, SqlPredicate predicate2)
	{
		// Mirrors AND, using OR nodes and the same null and negation rules.
		if (predicate1 == null)
			return predicate2;
		if (predicate2 == null)
			return predicate1;
		if (predicate1 instanceof OrPredicate && !predicate1.isNegated() && !predicate2.isNegated())
		{
			OrPredicate filter = new OrPredicate((OrPredicate) predicate1);
			filter.appendBehind(predicate2);
			return filter;
		}
		if (predicate2 instanceof OrPredicate && !predicate1.isNegated() && !predicate2.isNegated())
		{
			OrPredicate filter = new OrPredicate((OrPredicate) predicate2);
			filter.appendInFront(predicate1);
			return filter;
		}
		return new OrPredicate(predicate1, predicate2);
	}	
	
	/**
	 * null gives an empty list, an AndPredicate gives its direct children, and any other predicate
	 * gives a list holding only itself.
	 */
	protected static List<SqlPredicate> breakDownAndFilter(SqlPredicate predicate)
	{
		ArrayList<SqlPredicate> listResult = new ArrayList<>();
		if (predicate != null)
		{
			if (predicate instanceof AndPredicate)
				((AndPredicate) predicate).breakDownFilter(listResult);
			else
				listResult.add(predicate);
		}
		return listResult;
	}
	
	/**
	 * Rebuilds a conjunction, the reverse of breakDownAndFilter; the new node copies the elements,
	 * so later changes to the list do not affect it.
	 */
	protected static SqlPredicate composeAndFilter(List<SqlPredicate> listPredicates)
	{
		if (listPredicates == null || listPredicates.isEmpty())
			return null;
		
		if(1 == listPredicates.size())
		{
			// we only have 1 filter element so we just return that element
			return listPredicates.get(0);
		}
		
		// when there is more than one element in the list a new AND filter wrapping those is created
		return new AndPredicate(listPredicates);
	}
	
	protected SqlPredicate()
	{
	}
	// ********** NEGATION SUPPORT **********
	private boolean bIsNegated = false;
	
	protected boolean isNegated()
	{
		return bIsNegated;
	}
	/**
	 * Flips rather than sets, so two calls restore the original meaning.
	 */
	protected void negate()
	{
		bIsNegated = !bIsNegated;
	}
	public abstract SqlPredicate not();
	
	public abstract String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext);
	protected abstract void gatherQueryTables(SqlQueryTableSchema queryTableSchema);
	protected abstract boolean isApplicableToTable(SqlQMTable table);
}
