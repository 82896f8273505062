/*
 * Gathers the selection fields, filter operations and sorts of one decomposed RQL query, then
 * picks which query model providers run it, for both the repository query path and the SQL path.
 * Callers add fields, filters and sorts first. Then determineQueryModelProviders works out the
 * query's applicability, fills the two caller-supplied provider lists and sets
 * attributePrimaryItemId. Each row returned by a provider is then turned into result bindings
 * through the shared selection-field list, and its item ID is read through the primary attribute.
 * The primary-ID getters throw IllegalStateException until determineQueryModelProviders has
 * assigned that attribute, except getItemIdFromDataRow, which falls back to a default field name.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Selectable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QAttributeFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbstractQAttr_DirectSelectableItemHandle;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.ArtifactQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.BindingQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.IncomingArtifactLinkQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.IncomingBindingLinkQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.OutgoingArtifactLinkQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.OutgoingBindingLinkQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.modelProvider.RootBindingQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.AbsFilterOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.QuerySort;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.DataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryApplicability;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.ArtifactSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.BindingSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.IncomingArtifactLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.IncomingBindingLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.IncomingExternalLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.OutgoingArtifactLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.OutgoingBindingLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.OutgoingExternalLinkSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.RootBindingSqlQMProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.ViewSqlQMProvider;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IUUIDField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;

/**
 * Holds the decomposed query that is executed as part of an {@link RqlQuery}
 */
public class DecomposedQuery
{
 /**
  * Logger from PerfLog; the debug and trace levels are checked before messages are built, so
  * disabled levels cost no string work.
  */
 private static final Log logger = PerfLog.getLogger(DecomposedQuery.class);

 /**
  * Supplies the item-handle-to-URI converter and the OSLC flag, and is handed to every field when
  * it creates result bindings.
  */
 private final QueryContext queryContext;
 /**
  * Source of the resource-ID and link attributes that determineQueryModelProviders adds as extra
  * selection fields.
  */
 private final QAttributeFactory attributeFactory;

	// Query fields
 private final ArrayList<IFieldValue_Selectable> listSelectionFields = new ArrayList<>();
	
	/** Hold the filter operations that is performed on a subset of the query's related fields */
	private final ArrayList<AbsFilterOperation> listFilterOperations = new ArrayList<>();

 /**
  * Keyed by sortable field, so each field has at most one sort; LinkedHashMap keeps sort priority
  * in the order addQuerySort was called.
  */
 private final Map<IFieldValue_Sortable, QuerySort> querySorts = new LinkedHashMap<>();

	/**
	 * Stays null until determineQueryModelProviders runs, which sets it in each of its branches to
	 * either the resource-ID or the link-ID attribute.
	 */
	private AbstractQAttr_DirectSelectableItemHandle attributePrimaryItemId = null;

 public DecomposedQuery(QueryContext queryContext, QAttributeFactory attributeFactory)
 {
  this.queryContext = queryContext;
  this.attributeFactory = attributeFactory;
 }

	/**
	 * Determines which query model provider should execute part of this decomposed query, by considering the type of
	 * predicate fields in it
	 * 
	 * @param listQueryModelProviders
	 * @param listSqlQueryModelProviders
	 */
	public void determineQueryModelProviders(GenContext genContext, RqlQuery rqlQuery, List<IQueryModelProvider> listQueryModelProviders, List<ISqlQueryModelProvider> listSqlQueryModelProviders)
	{
		// Applicability is computed before any extra primary-ID fields are added below, so those
		// fields never influence which branch is chosen.
		QueryApplicability queryApplicability = calculateQueryApplicability();

		// A self-contradicting query is only logged at debug level; provider selection still goes
		// ahead through the branches below.
		if (queryApplicability.isSelfContradicting() && logger.isDebugEnabled())
		{
			logger.debug("The following RQL query is self-contradicting as it contains both, artifact and binding predicates.\n" + //
							rqlQuery.toString());
		}

		// The link check comes first, so a link-based query never reaches the artifact, module or
		// fallback branches, even if those flags are also set.
		if (queryApplicability.isLinkBasedQuery())
		{
			// Link fields must be registered before rows arrive, because processQueryResultDataRow
			// only binds fields already in the selection list.
			addLinkQueryExtraFields(genContext);
			// Outgoing and incoming are checked independently, so a query in both directions gets
			// providers for both.
			if (queryApplicability.isOutgoingLinkQuery())
			{
				if (queryApplicability.areThereArtifactAttributes())
				{
					logger.debug("Running query on outgoing artifact links");
					listQueryModelProviders.add(OutgoingArtifactLinkQueryModelProvider.instance());
     listSqlQueryModelProviders.add(new OutgoingArtifactLinkSqlQMProvider(false));
				}
				// Binding-link providers are added whenever reuse is enabled, even with no module
				// attributes in the query.
				if (genContext.isReuseEnabled() || queryApplicability.areThereModuleAttributes())
				{
					logger.debug("Running query on outgoing binding links");
					listQueryModelProviders.add(OutgoingBindingLinkQueryModelProvider.instance());
     listSqlQueryModelProviders.add(new OutgoingBindingLinkSqlQMProvider(false));
				}
    // The external-link provider exists only on the SQL side and is added unconditionally here, so
    // the two provider lists need not have the same length or line up by index.
    logger.debug("Running query on outgoing external links");
    listSqlQueryModelProviders.add(new OutgoingExternalLinkSqlQMProvider());
			}

			if (queryApplicability.isIncomingLinkQuery())
			{
				if (queryApplicability.areThereArtifactAttributes())
				{
					logger.debug("Running query on incoming artifact links");
					listQueryModelProviders.add(IncomingArtifactLinkQueryModelProvider.instance());
     listSqlQueryModelProviders.add(new IncomingArtifactLinkSqlQMProvider());
				}
				if (genContext.isReuseEnabled() || queryApplicability.areThereModuleAttributes())
				{
					logger.debug("Running query on incoming binding links");
					listQueryModelProviders.add(IncomingBindingLinkQueryModelProvider.instance());
     listSqlQueryModelProviders.add(new IncomingBindingLinkSqlQMProvider());
				}
    logger.debug("Running query on incoming external links");
    listSqlQueryModelProviders.add(new IncomingExternalLinkSqlQMProvider());
			}
		}
		else if (queryApplicability.isArtifactBasedQuery())
		{
			addResourceQueryExtraFields();
			logger.debug("Running query on artifacts");
			listQueryModelProviders.add(ArtifactQueryModelProvider.instance());
   listSqlQueryModelProviders.add(new ArtifactSqlQMProvider());
   // For OSLC queries, the views provider is added to the SQL list only.
   if (queryContext.isOSLCQuery()) {
    logger.debug("Running query on views");
    listSqlQueryModelProviders.add(new ViewSqlQMProvider());
   }
		}
		else if (queryApplicability.isModuleBasedQuery())
		{
			addResourceQueryExtraFields();
			// A module-constrained query searches bindings only; otherwise the root-binding
			// provider is added ahead of the binding provider.
			if (genContext.isModuleConstrained())
			{
				logger.debug("Running query on bindings");
			}
			else
			{
				logger.debug("Running query on bindings plus root");
				listQueryModelProviders.add(RootBindingQueryModelProvider.instance());
    listSqlQueryModelProviders.add(new RootBindingSqlQMProvider());
			}
			listQueryModelProviders.add(BindingQueryModelProvider.instance());
   listSqlQueryModelProviders.add(new BindingSqlQMProvider());
		}
		else
		{
			// Fallback for queries that are neither link, artifact nor module based; the
			// resource-ID field is still added here even when no provider is chosen.
			addResourceQueryExtraFields();
			// Example: not module constrained, searching in folders, reuse enabled and searching
			// in modules gives both artifact and binding providers. A non-OSLC query with all of
			// these conditions false gets no provider at all.
			if (!genContext.isModuleConstrained() && genContext.isSearchInFolders())
			{
				logger.debug("Running query on artifacts");
				listQueryModelProviders.add(ArtifactQueryModelProvider.instance());
    listSqlQueryModelProviders.add(new ArtifactSqlQMProvider());
			}
			if ((genContext.isReuseEnabled() && genContext.isSearchInModules()) || queryApplicability.isCommonQuery())
			{
				logger.debug("Running query on bindings");
				listQueryModelProviders.add(BindingQueryModelProvider.instance());
    listSqlQueryModelProviders.add(new BindingSqlQMProvider());
			}
   if (queryContext.isOSLCQuery()) {
    logger.debug("Running query on views");
    listSqlQueryModelProviders.add(new ViewSqlQMProvider());
   }
		}
	}

	/**
	 * Retrieves the list of selection fields
	 */
	public List<IFieldValue_Selectable> getSelectionFields()
	{
		// A read-only view over the live list, so fields added later are visible through it.
		return Collections.unmodifiableList(listSelectionFields);
	}

	/**
	 * Retrieves the list of filter operations
	 */
	public List<AbsFilterOperation> getFilterOperations()
	{
		// A read-only view over the live list, not a snapshot.
		return Collections.unmodifiableList(listFilterOperations);
	}

 /**
  * Getter for <code>querySorts</code>
  * @return the query sorts
  */
 public List<QuerySort> getQuerySorts()
 {
  // Unlike the two getters above, this returns a snapshot in insertion order; sorts added
  // afterwards do not appear in it.
  return ImmutableList.copyOf(querySorts.values());
 }

	/**
	 * Adds the field to the query's selection fields
	 * 
	 * @param fvSelectable
	 */
	public void addSelectionField(IFieldValue_Selectable fvSelectable)
	{
		// The duplicate check uses equals with a linear scan, so a field the user selected that is
		// also the primary ID attribute is kept once, at its first position.
		if (!listSelectionFields.contains(fvSelectable))
		{
			listSelectionFields.add(fvSelectable);
		}
	}

	/**
	 * There is no duplicate check here, so the same filter can be evaluated twice.
	 */
	public void addFilterOperation(AbsFilterOperation filterOperation)
	{
		this.listFilterOperations.add(filterOperation);
	}

 public void addQuerySort(IFieldValue_Sortable fvSortable, boolean bIsAscOrder)
 {
  // The first sort for a field wins: addQuerySort(f, true) followed by addQuerySort(f, false)
  // keeps ascending order, and the second call is only traced.
  if (querySorts.containsKey(fvSortable))
  {
   logger.trace("[ignoring duplicate/inconsistent QuerySort] addQuerySort");
   return;
  }

  querySorts.put(fvSortable, new QuerySort(fvSortable, bIsAscOrder));
 }

	/**
	 * Creates the bindings of a result row from a data row returned by the given {@link IQueryModelProvider}
	 * 
	 * @param queryModelProvider
	 * @param pseudoVariablePositions
	 * @param result
	 * @param dataRow
	 */
	public void processQueryResultDataRow(IQueryModelProvider queryModelProvider, ImmutableMap<String, Integer> pseudoVariablePositions, Result result, IDataRow dataRow)
	{
		// Results are produced for all columns in the select clause
		DataRowWrapper dataRowWrapper = new DataRowWrapper(queryContext.getItemHandleToUriConverter(), pseudoVariablePositions, dataRow);

		// Called once per returned row; every selection field gets the chance to bind from this
		// row.
		for (IFieldValue_Selectable fvSelectable : listSelectionFields)
		{
			// A single-valued field that is already bound, for example from an earlier row or
			// another provider, keeps its first value. Multivalued fields are passed every row.
			if (!fvSelectable.isMultivalued() && result.getBindingByName(fvSelectable.getViewBindingName()) != null)
			{
				continue;
			}

			// Failures are isolated per field, so one bad column does not stop the others from
			// binding. The stack trace is logged only at trace level, and just the message at
			// debug level.
			try
			{
				fvSelectable.createResultBinding(queryModelProvider, queryContext, result, dataRowWrapper);
			}
			catch (Exception e)
			{
				if (logger.isTraceEnabled())
				{
					logger.trace("[processQueryResultDataRow] createResultBinding: ", e);
				}
				else if (logger.isDebugEnabled())
				{
					logger.debug(new StringBuilder("[processQueryResultDataRow] createResultBinding: ").append(e.getMessage()).toString());
				}
			}
		}
	}

	/**
	 * Create bindings in a result row for sql query
	 * @param resultRow
	 * @param result
	 */
	public void sql_processQueryResultDataRow(SqlQueryResultRow resultRow, Result result) {
  // Mirrors processQueryResultDataRow, but reads from an SQL result row and needs no provider,
  // since fields resolve by their SQL alias.
  for (IFieldValue_Selectable fvSelectable : listSelectionFields)
  {
   // Skip single-valued fields that already have a binding in the result
   if (!fvSelectable.isMultivalued() && result.getBindingByName(fvSelectable.getViewBindingName()) != null) {
    continue;
   }

   try {
    fvSelectable.sql_createResultBinding(queryContext, result, resultRow);
   } catch (Exception e) {
    if (logger.isTraceEnabled()) {
     logger.trace("[sql_processQueryResultDataRow] sql_createResultBinding: ", e);
    } else if (logger.isDebugEnabled()) {
     logger.debug(new StringBuilder("[sql_processQueryResultDataRow] sql_createResultBinding: ").append(e.getMessage()).toString());
    }
   }
  }

 }

 /**
  * Retrieves the item ID of the row from the primary item ID field
  * 
  * @param queryModelProvider
  *            A query model provider
  * @param dataRow
  *            The current data row
	 */
	public UUID getItemIdFromDataRow(IQueryModelProvider queryModelProvider, IDataRow dataRow)
 {
		// Default column name, used when no primary attribute has been set yet or when resolving
		// its name for this provider fails.
		String sQueryPrimaryItemIdFieldName = DngQueryFieldNames.DB_CAA.itemId;
		if (attributePrimaryItemId != null)
  {
			try
			{
				sQueryPrimaryItemIdFieldName = attributePrimaryItemId.fieldName(queryModelProvider);
			}
			catch (InvalidQueryStructureException e)
   {
				// The failure is only logged; the lookup below then uses the default column name
				// instead of propagating the exception.
				logger.warn("Cannot retrieve the query primary field", e);
			}
		}

		return dataRow.getUUID(sQueryPrimaryItemIdFieldName);
 }

 /**
  * Retrieves the item ID of the sql row
  *
  * @param resultRow
  */
 public UUID sql_getItemIdFromDataRow(SqlQueryResultRow resultRow) {
  // Unlike the repository-row variant, there is no fallback here; determineQueryModelProviders
  // must have run first.
  if (attributePrimaryItemId == null) {
   throw new IllegalStateException("Primary field is not defined");
  }

  // Reads the same alias that sql_getPrimaryItemIdField returns, so the ID column must be selected
  // under that alias.
  return resultRow.getUuid(attributePrimaryItemId.getSqlAlias());
 }

 /**
  * Returns the naming field to be used for item-URI conversion.
  * 
  * @param queryModelProvider
  * @throws InvalidQueryStructureException
  */
 public IUUIDField getPrimaryItemIdField(IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException {
		// This precondition is only met after determineQueryModelProviders has assigned the
		// primary attribute.
		if (attributePrimaryItemId == null)
  {
			throw new IllegalStateException("attributePrimaryItemId is null");
		}
 
		return attributePrimaryItemId.field(queryModelProvider);
	}

 /**
  * Returns the naming field to be used for item-URI conversion.
  *
  * @param queryModelProvider
  * @throws InvalidQueryStructureException
  */
 public Pair<SqlQMField, String> sql_getPrimaryItemIdField(ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException {
  if (attributePrimaryItemId == null) {
   throw new IllegalStateException("attributePrimaryItemId is null");
  }

  // Pairs the SQL field with its alias, so the caller can select the field under the name that
  // sql_getItemIdFromDataRow later reads.
  return Pair.of(attributePrimaryItemId.sql_field(queryModelProvider), attributePrimaryItemId.getSqlAlias());
 }

 /**
	 * Calculates the query's applicability from its filter operations, sorts and selection fields.
	 */
	private QueryApplicability calculateQueryApplicability()
	{
			// Contributions are fed in a fixed order (filters, then sorts, then selections), each
			// tagged with where the field occurs.
			QueryApplicability queryApplicability = new QueryApplicability();

			for (AbsFilterOperation filterOperation : listFilterOperations)
			{
				queryApplicability.setApplicability(filterOperation.getApplicability(), QueryApplicability.FieldLocation.FILTER);
			}

   for (QuerySort sort : querySorts.values()) {
    queryApplicability.setApplicability(sort.getApplicability(), QueryApplicability.FieldLocation.SORT);
   }

			for (IFieldValue_Selectable fvSelectable : listSelectionFields)
			{
				queryApplicability.setApplicability(fvSelectable.getFieldApplicability(), QueryApplicability.FieldLocation.SELECTION);
			}

			return queryApplicability;
	}

	private void addResourceQueryExtraFields()
	{
		// Overwrites any primary attribute set earlier; if the resource-ID attribute is already
		// selected, addSelectionField does not add it a second time.
		attributePrimaryItemId = attributeFactory.getResourceIdAttribute();
		addSelectionField(attributePrimaryItemId);
	}

	private void addLinkQueryExtraFields(GenContext genContext)
	{
		// With no drill-down level, a link query is keyed by resource ID like a plain resource
		// query. Otherwise the link ID becomes the primary key, and the other end's item ID and
		// the link type are selected as well.
		if (genContext.getLinkDrillDownVarLevel() == null)
   addResourceQueryExtraFields();
		else
   {
			attributePrimaryItemId = attributeFactory.getLinkIdAttribute();
			addSelectionField(attributePrimaryItemId);
			addSelectionField(attributeFactory.getLinkOtherEndItemIdAttribute());
			addSelectionField(attributeFactory.getLinkTypeAttribute());
		}
	}
}
