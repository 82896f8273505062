/*
 * Runs a view's RQL query for a grid and gathers the rows, an optional total count and a
 * partial-results flag into one ViewDataQueryResults. The entry points feed doRunQuery, which
 * reads the request's "generic" parameter, decides cross-component scope, checks the global
 * configuration, builds a QueryContext and has a DataQueryRqlVisitor decompose the query, which
 * then fills provider lists. QueryContext.shouldUseDirectSql picks the branch: one SQL processor
 * for all SQL model providers, or a loop over data-query model providers whose merged rows are
 * filtered and optionally counted. Each processor or callable runs only if isAppropriate allows
 * it, and afterwards writes back into the shared gridViewState.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.concurrent.JazzContext;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.Counters;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryRqlVisitor;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DecomposedQuery;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.QueryCountCallable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.QueryDataCallableAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.QueryDataCallable_NoPaging;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.QueryDataCallable_Paged;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.CountResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.filter.FilteredResultsExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DataQueryProcessorAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DataQueryProcessor_NoPaging;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DataQueryProcessor_Paged;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only final fields set at construction; each run builds its own QueryContext, visitor and
 * results object, so one instance may be run more than once.
 */
public class ViewDataQueryExecutor
{
  private static final PerfLog.Logger logger = PerfLog.getLogger(ViewDataQueryExecutor.class);
  
  private final GridViewState gridViewState;
  private final RqlQuery rqlQuery;
  private final GenContext genContext;
  /**
   * Null when the three-argument constructor is used; it is still handed to the visitor and to the
   * reflectively built FilteredResultsExecutor.
   */
  private final View view;
  
  /**
   * Delegates with a null view.
   */
  public ViewDataQueryExecutor(GridViewState gridViewState, RqlQuery rqlQuery, GenContext genContext)
  {
    this(gridViewState, rqlQuery, genContext, null);
  }  
  
  public ViewDataQueryExecutor(GridViewState gridViewState, RqlQuery rqlQuery, GenContext genContext, View view)
  {
    this.gridViewState = gridViewState;
    this.rqlQuery = rqlQuery;
    this.genContext = genContext;
    this.view = view;
  }

  /**
   * Link queries take their selection from gridViewState and set isLinkQuery, which reaches the
   * visitor together with the selected objects, link type and direction.
   */
  public ViewDataQueryResults runLinkQuery() throws TeamRepositoryException {
    String [] selectedObjects = gridViewState.getSelectedObjects(); // passed in as null in runQuery()
    String selectedLinkType = gridViewState.getSelectedLinkType(); // passed in as null in runQuery()
    String selectedDirection = gridViewState.getSelectedDirection(); // passed in as null in runQuery()
    
    return doRunQuery(selectedObjects, selectedLinkType, selectedDirection, true);
  }
  /**
   * Plain queries pass no selection at all, so the visitor sees nulls and isLinkQuery false.
   */
  public ViewDataQueryResults runQuery() throws TeamRepositoryException {
    return doRunQuery(null, null, null, false);
  }
  /**
   * Returns one ViewDataQueryResults filled by exactly one of the two execution branches, plus the
   * visitor's partial-results flag.
   */
  private ViewDataQueryResults doRunQuery(String [] selectedObjects, String selectedLinkType, String selectedDirection, boolean isLinkQuery) throws TeamRepositoryException {
    if (logger.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("\n=============\nQuery:\n");
      sb.append(rqlQuery.toString());
      sb.append("\nselectedObjects: ");
      sb.append(Arrays.toString(selectedObjects));
      sb.append("\nselectedLinkType: ");
      sb.append(selectedLinkType);
      sb.append("\nselectedDirection: ");
      sb.append(selectedDirection);
      logger.debug(sb.toString());
    }
    
    // The try-with-resources stops the view query timer when the block exits, including when an
    // exception escapes.
    try (TimeCounter.Run ignored = Counters.viewQueryTime.start()) {
      boolean generic;
      // Generic is true only when a "generic" parameter exists and its first value parses true
      // under Boolean.parseBoolean: "TRUE" gives true, while "1", "yes" or an empty value give
      // false, as does a null parsed URI.
      URIUtil.ParsedURI paredRequestUri = URIUtil.parse(genContext.getHttpContext().getRequest().getRequestLine().getUri());
      if(paredRequestUri !=null && paredRequestUri.getAllParams().containsKey("generic")){
          String sGeneric = paredRequestUri.getFirstParamValue("generic");
          if(Boolean.parseBoolean(sGeneric)){
              generic = true;
          }
          else{
              generic = false;
          }
      }
      else{
          generic = false;
      }
      // Cross-component scope comes from genContext first; the where-clause scan only runs when
      // genContext does not already mark it.
      boolean isRequestingCrossComponents = false;
      // Is the request marked as 'cross components' ?  Currently the only way is that genContext is marked that way (ignoring header)
      // OR Does the query contain any LINKS op in its where clause
    	if (genContext.isCrossProject()) {
    		isRequestingCrossComponents = true; // Yes - Its marked in genContext to be CROSS-components
    	} else {
    		isRequestingCrossComponents = this.hasCrossComponentLinkFilter();  // No - it was not marked, but does it have a LinkFilter as a where clause?
      }
      
      // The URI is kept only when the service returns a present true; an absent Optional or false
      // nulls it, so the QueryContext is built without a global configuration.
      String globalconfigurationUri = genContext.getHttpContext().getGlobalConfiguration();
      IGlobalConfigurationService gcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
      Optional<Boolean> isValidGc = gcService.isGlobalConfigationUri(globalconfigurationUri);
      if(!isValidGc.isPresent() || !isValidGc.get()){
        globalconfigurationUri = null;
      }

      final String projectContext = genContext.getHttpContext().getProjectContext();
      final String configuration = genContext.getHttpContext().getConfiguration();

      // Mark as Cross Components if either the query was generic OR if it has a link-filter (ignoring header)
      final boolean isGenericOrCrossComponent = ( generic || isRequestingCrossComponents );
      // The last flag is true whenever the request carries an OSLC-Core-Version header, whatever
      // its value; direct SQL enablement comes from Config.
      final QueryContext queryContext = new QueryContext(projectContext, configuration, globalconfigurationUri, isGenericOrCrossComponent, Config.getInstance().getView06DirectSqlEnabled(), ( null != genContext.getHttpContext().getRequest().getFirstHeader("OSLC-Core-Version")) );

      // Create the appropriate configuration
      final IConfiguration configuration1 = queryContext.getQueryConfiguration();
      
      // Only the exact string "1" marks a summary view; null, "01" or "2" give false.
      boolean isSummaryView = "1".equals(genContext.getLinkDrillDownVarLevel());
      
      final DataQueryRqlVisitor rqlVisitor = new DataQueryRqlVisitor(queryContext, gridViewState, selectedObjects, selectedLinkType, selectedDirection, isLinkQuery, isSummaryView, view);
      // The visitor walks the RQL query and returns the decomposed form that later picks providers
      // and drives every callable or processor.
      final DecomposedQuery decomposedQuery = rqlQuery.accept(genContext, rqlVisitor);
  
      // Determine the possible QueryModelProviders, either for "real query" or "sql query"
      // Two possible arrays are added below, but only one ends up "getting filled"
      final ArrayList<IQueryModelProvider> listQueryModelProviders = new ArrayList<IQueryModelProvider>();
      final ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders = new ArrayList<ISqlQueryModelProvider>();
      // Fills the two lists in place rather than returning them.
      decomposedQuery.determineQueryModelProviders(genContext, rqlQuery, listQueryModelProviders, listSqlQueryModelProviders);
  
      // With paging, we should only have one option.
      if (genContext.getPagingController().isPaging() &&
         !queryContext.shouldUseDirectSql() &&
         listQueryModelProviders.size() > 1) {
          logger.info("This query requires paging but paging cannot be done with multiple model providers");
      }
      
      // Shared output object that the chosen branch fills with results and possibly count results.
      final ViewDataQueryResults viewDataQueryResults = new ViewDataQueryResults();
      
      // Each query does:
      // 1) executive query using data query service
      // 2) if needed, query again to obtain count (totals) information
      // 3) update gridViewState with final results
      if (queryContext.shouldUseDirectSql()) {
          doRunQuery_usingDirectSql(viewDataQueryResults, decomposedQuery, queryContext, listSqlQueryModelProviders, configuration1);
      }
      else {
          doRunQuery_usingDataQuery(viewDataQueryResults, decomposedQuery, queryContext, listQueryModelProviders, configuration1);
      }
      // Read from the visitor only after the chosen branch has run.
      viewDataQueryResults.setPartialResults(rqlVisitor.isPartialResults());
      return viewDataQueryResults;
    }
  }
  /**
   * Checks only the direct ops of the where clause with instanceof, so a LinksOp nested inside
   * another op is not found; an empty op list gives false.
   */
  private boolean hasCrossComponentLinkFilter() {
    // Does the query contain any LINKS op?
    boolean hasLinkFilter = false;
    List<Op> rqlWhereOps = this.rqlQuery.getWhere().getOps();
    for (Op operation : rqlWhereOps) {
    	if (operation instanceof LinksOp) {
	        hasLinkFilter = true;
	        break;
	    }
    }
    return hasLinkFilter;
  }
  
  /**
   * Paging comes only from the paging controller; when it is off, null is passed and the unpaged
   * processor is chosen.
   */
  private void doRunQuery_usingDirectSql(ViewDataQueryResults viewDataQueryResults, DecomposedQuery decomposedQuery,
          final QueryContext queryContext, final ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders, final IConfiguration configuration1)
  {
      if (genContext.getPagingController().isPaging()) {
          Paging paging = genContext.getPagingController().getPaging();
          queryData_usingDirectSql(viewDataQueryResults, decomposedQuery, queryContext, listSqlQueryModelProviders, paging, configuration1);
  
      }
      else {
          queryData_usingDirectSql(viewDataQueryResults, decomposedQuery, queryContext, listSqlQueryModelProviders, null, configuration1);
      }
  }

  /**
   * A single processor handles the whole SQL provider list, unlike the data-query branch, which
   * loops per provider.
   */
  private void queryData_usingDirectSql(ViewDataQueryResults viewDataQueryResults, DecomposedQuery decomposedQuery,
          final QueryContext queryContext, final ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders, Paging paging, final IConfiguration configuration1)
  {
      final DataQueryProcessorAbs dataQueryProcessor;
      if (paging != null) {
          // The filtered-results executor is loaded when the processor is constructed, so a
          // reflection failure throws even if the processor turns out not to be appropriate.
          dataQueryProcessor = new DataQueryProcessor_Paged(viewDataQueryResults, decomposedQuery, listSqlQueryModelProviders, paging, configuration1, genContext, queryContext, loadCLMFilteredResultsExecutor());
      }
      else {// not paging
          dataQueryProcessor = new DataQueryProcessor_NoPaging(viewDataQueryResults, decomposedQuery, listSqlQueryModelProviders, configuration1, genContext, queryContext, loadCLMFilteredResultsExecutor());
      }
      // When the processor is not appropriate, nothing runs and neither the results object nor
      // gridViewState is touched.
      if (dataQueryProcessor.isAppropriate()) {
          dataQueryProcessor.run();
          dataQueryProcessor.updateViewState(gridViewState);
      }
      if (logger.isDebugEnabled()) {
          logger.debug("Query results:\n"+viewDataQueryResults.toQueryResults().toString());
      }
  }

  /**
   * Paging is used only with zero or one provider; with two or more, every provider runs unpaged
   * and no count query is made.
   */
  private void doRunQuery_usingDataQuery(ViewDataQueryResults viewDataQueryResults, DecomposedQuery decomposedQuery,
          final QueryContext queryContext, final ArrayList<IQueryModelProvider> listQueryModelProviders, final IConfiguration configuration1) throws TeamRepositoryException
  {
      if (genContext.getPagingController().isPaging() && listQueryModelProviders.size() <= 1) {

          Paging paging = genContext.getPagingController().getPaging();
          // Captured before the query runs, so the count decision below uses the page state
          // requested by the client.
          boolean bIsFirstPage = genContext.getPagingController().isFirstPage();

          queryData_usingDataQuery(viewDataQueryResults, decomposedQuery, queryContext, listQueryModelProviders, paging, configuration1);

          // With counting enabled, a later page always triggers a count; on the first page the
          // count runs only if the results are null or isFullPage reports the returned size as a
          // full page, so a short first page leaves the count results unset.
          if (genContext.getPagingController().isCountEnabled() && (!bIsFirstPage || (viewDataQueryResults.getResults() == null) || genContext.getPagingController().isFullPage(viewDataQueryResults.getResults().size()))) {
              countData_usingDataQuery(viewDataQueryResults, decomposedQuery, listQueryModelProviders, queryContext, configuration1);
          }
      }
      else {// not paging

          queryData_usingDataQuery(viewDataQueryResults, decomposedQuery, queryContext, listQueryModelProviders, null, configuration1);
      }
      
      
  }

  private void queryData_usingDataQuery(ViewDataQueryResults viewDataQueryResults, DecomposedQuery decomposedQuery,
      final QueryContext queryContext, final ArrayList<IQueryModelProvider> listQueryModelProviders, Paging paging, final IConfiguration configuration1) throws TeamRepositoryException
  {
      // The same list is handed to every provider's callable; after the loop it is filtered once
      // and stored as the final results.
      List<Result> results = new ArrayList<Result>();
      int nQueryCount = 0;
      for (IQueryModelProvider queryModelProvider : listQueryModelProviders) {
          nQueryCount++;
          queryData_usingDataQuery_forModelProvider(results, decomposedQuery, queryModelProvider, queryContext, paging, configuration1, nQueryCount);
      }

      // An empty list skips loading the executor and is stored as an empty list, not null.
      if (!results.isEmpty()) {
          results = loadCLMFilteredResultsExecutor().filter(results);
      }
      
      if (logger.isDebugEnabled()) {
          // Zero means the provider list was empty, so no data query was attempted.
          if (nQueryCount == 0) {
              logger.debug("Could not run the following query:\n"+rqlQuery.toString());
          }
          logger.debug("Query results:\n"+results.toString());
      }
      
      // Replaces any earlier results on the shared object.
      viewDataQueryResults.setResults(results);
  }

  /**
   * Builds the paged or unpaged callable for one provider; nQueryCount is only used to number the
   * debug output.
   */
  private void queryData_usingDataQuery_forModelProvider(List<Result> results, DecomposedQuery decomposedQuery,
          final IQueryModelProvider queryModelProvider, final QueryContext queryContext, Paging paging, final IConfiguration configuration1, int nQueryCount) throws TeamRepositoryException
  {
      final QueryDataCallableAbs queryDataCallable;
      if (paging != null) {
          queryDataCallable = new QueryDataCallable_Paged(results, decomposedQuery, queryModelProvider, paging, configuration1, genContext, queryContext);
      } else {
          queryDataCallable = new QueryDataCallable_NoPaging(results, decomposedQuery, queryModelProvider, configuration1, genContext, queryContext);
      }

          if (logger.isDebugEnabled()) {
              StringBuilder sb = new StringBuilder();
              sb.append("\n=============\nQuery:\n");
              sb.append(rqlQuery.toString());
              sb.append("\nData Query #");
              sb.append(nQueryCount);
              sb.append(" using ");
              sb.append(queryModelProvider.getClass().getSimpleName());
              sb.append(":\n");
              sb.append(queryDataCallable.toString());
              sb.append("\nIn configuration ");
              sb.append(configuration1.getItemId());
              logger.debug(sb.toString());
          }
          // The callable runs inside the given configuration via JazzContext, and the grid state
          // is updated only after a run; a callable that is not appropriate adds nothing.
          if (queryDataCallable.isAppropriate()) {
              JazzContext.runWithActiveConfiguration(queryDataCallable, configuration1);
              queryDataCallable.updateViewState(gridViewState);
          }      
      
  }
  
  
  /**
   * Sums the per-provider counts: for example, providers counting 40 and 15 give CountResults(55,
   * false).
   */
  private void countData_usingDataQuery(ViewDataQueryResults viewDataQueryResults, DecomposedQuery decomposedQuery,
      ArrayList<IQueryModelProvider> listQueryModelProviders, final QueryContext queryContext, final IConfiguration configuration1) throws TeamRepositoryException
  {
      int nResultCount = 0;
      int nQueryCount = 0;
      for (IQueryModelProvider queryModelProvider : listQueryModelProviders) {
          nQueryCount++;
          nResultCount += countData_usingDataQuery_forModelProvider(decomposedQuery, queryModelProvider, queryContext, configuration1, nQueryCount);              
      }
      if (logger.isDebugEnabled()){
          logger.debug("Count Query result: "+nResultCount);
      }
      viewDataQueryResults.setCountResults(new CountResults(nResultCount, false));
      
  }

  /**
   * Returns 0 when the count callable is not appropriate, so that provider adds nothing to the
   * total.
   */
  private int countData_usingDataQuery_forModelProvider(DecomposedQuery decomposedQuery,
          final IQueryModelProvider queryModelProvider, final QueryContext queryContext, final IConfiguration configuration1, int nQueryCount) throws TeamRepositoryException {
       
      final QueryCountCallable queryCountCallable = new QueryCountCallable(decomposedQuery, queryModelProvider, configuration1, genContext, queryContext);
      if (logger.isDebugEnabled()) {
          StringBuilder sb = new StringBuilder();
          sb.append("\nCount Query #");
          sb.append(nQueryCount);
          sb.append(" using "); 
          sb.append(queryModelProvider.getClass().getSimpleName());
          sb.append(":\n");
          sb.append(queryCountCallable.toString());
          sb.append("\nIn configuration: ");
          sb.append(configuration1.getItemId());
          logger.debug(sb.toString());
      }
      
      if (queryCountCallable.isAppropriate()) {
          JazzContext.runWithActiveConfiguration(queryCountCallable, configuration1);
          return queryCountCallable.getCount();
      }
      return 0;
  }

  /**
   * Instantiates the class named in Config through its public (View, GenContext) constructor and
   * returns a new instance on every call.
   */
  private FilteredResultsExecutor loadCLMFilteredResultsExecutor() {
    String filteredResultsExecutor = Config.getInstance().getRDMViewFilteredResultsExecutor();
    try {
    	Class<?> filteredResultsExecutorClass = Class.forName(filteredResultsExecutor);
    	Constructor<?> constructor = filteredResultsExecutorClass.getConstructor(View.class, GenContext.class);

    	return (FilteredResultsExecutor) constructor.newInstance(view, genContext);
    } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException ite) {
    	// The constructor's own exception is unwrapped: a RuntimeException is rethrown as is, and
    	// anything else, checked exceptions and errors included, is wrapped in a RuntimeException.
    	Throwable target = ite.getTargetException();
    	if (target instanceof RuntimeException)
    		throw (RuntimeException) target;
    	throw new RuntimeException(target);
    }
  }


}
