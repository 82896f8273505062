/*
 * Runs a link grid view request. It checks the selection held in the view state and adjusts the
 * configuration headers on the request. It then generates two SPARQL forms of the view's link
 * query, one full and one selecting R1 only, and passes both through the subclass's
 * createLinkViewQuerySparql before the inherited code executes and formats them. Subclasses choose
 * the drill-down level, the reuse mode and the link-view builder, while createGenContext fixes the
 * settings that every generation shares. generateSparql swaps the link query's select for the
 * duration of the call, so the RqlQuery is shared mutable state while it runs.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.LinksOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.RolesOp;
import com.ibm.rdm.rql.expr.value.ConstraintLinkOption;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.value.RoleValue;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class LinkGridViewExecutor extends GridViewExecutor {

  public LinkGridViewExecutor(InternalHttpExecutionContext context,
    GridView view) {
    super(context, view);
  }
  
  @Override
  public boolean supportsPaging(GenContext genContext) {
    return false;
  }
  
  /**
   * Returns role types only when the WHERE holds exactly one LinksOp whose constraint link options
   * are RolesOp. Only types listed in DiscoveredLinksUtil.restrictedOSLCLinkTypes are kept,
   * duplicates included. Any other shape gives an empty list.
   */
  private List<String> checkForLinkTypetoBeDiscovered(WhereExpr where){
    List<String> linkTypeToDiscover = new ArrayList<String>();
    List<Op> ops = where.getOps();
    if (ops.size()==1){
      Op op = ops.get(0);
      if (op instanceof LinksOp){
         LinksOp inOp = (LinksOp)op;
         if (inOp.getLinkOptions()!=null)
           for (LinkOption linkOption : inOp.getLinkOptions()){
             if (linkOption instanceof ConstraintLinkOption){
               ConstraintLinkOption constraintLinkOption = (ConstraintLinkOption)linkOption;
               Op cop = constraintLinkOption.getConstraint();
               if (cop instanceof RolesOp){
                 RolesOp rop = (RolesOp) cop;
                 List<RoleValue> roles = rop.getRoles();
                 if (roles!=null){
                   List<String> OslcLinkTpes = DiscoveredLinksUtil.restrictedOSLCLinkTypes;
                   for (RoleValue roleValue : roles){
                     String type = roleValue.getType();
                     if (type!=null && OslcLinkTpes.contains(type)){
                       linkTypeToDiscover.add(type);
                     }
                   }
                 }
               }
             } 
            
          }  
      }
    }
    return linkTypeToDiscover;
  }
  @Override
  public ViewQueryResults executeGridViewRequest(GenContext parentGenContext,
    OutputStream out, View view)
  {
    GridView gridView = (GridView)view;
    GridViewState state = (GridViewState)view.getViewState();

    // selectedObjects must not be null. An empty array is allowed and means no VALUES filter in
    // the link-view query.
    String[] selectedObjects = state.getSelectedObjects();
    String selectedLinkType = state.getSelectedLinkType();
    String selectedDirection = state.getSelectedDirection();
    
    if (selectedObjects == null) {
      throw new RuntimeException(RRSNLS.getNLS(Messages.class).GridViewExecutor_6);
    }
    
    // With neither a global configuration nor a project context, the request is moved to a fixed
    // default Configuration-Context and its vvc.configuration header is dropped. This is skipped
    // for a baseline or for a project with configuration management enabled.
    if (context.getGlobalConfiguration() == null && context.getProjectContext() == null){
      IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
      String project = configurationCacheService.findProjectForConfiguration(context.getConfiguration());
      if (!(context.isBaseline() || ProjectAreaService.isCMEnabled(project))){ 
        context.getRequest().addHeader("Configuration-Context", "http://DEFAULT.GC");
        context.getRequest().removeHeaders("vvc.configuration");
      }
    }
    
    // Add a configuration header derived from the global configuration
    // if there is none in the request.
    if (null != selectedObjects[0] && null == context.getConfiguration() && null != context.getGlobalConfiguration()){
      // The configuration is resolved from the first selected object only; if nothing is found, no
      // header is added.
      String configurationURI = context.getConfigurationBasedonGlobalConfiguration(selectedObjects[0], context.getGlobalConfiguration());
      if (configurationURI != null){
        context.getRequest().addHeader("vvc.configuration", configurationURI);
      }
    }
    
    // linkQuery keeps the row query's select after this call returns.
    RqlQuery rowQuery = gridView.getRowQuery();
    RqlQuery linkQuery = gridView.getLinkQuery();
    
    // Link query uses the row query's select
    linkQuery.setSelect(rowQuery.getSelect());

    // Generate the SPARQL query
    GeneratedSparql sparql = generateSparql(isReuseMode(state), state.isExtrinsicReuseEnabled(), gridView, linkQuery);
    
    debug("\n" + RRSNLS.getNLS(Messages.class).GridViewExecutor_11 + QueryUtil.addLineNumbers(sparql.getSparql()) +
      "\n" + RRSNLS.getNLS(Messages.class).GridViewExecutor_13);
    
    List<Var> selectVars = sparql.getSelectVars();
    
    // A fresh context, separate from those inside generateSparql, gives the link-view builder its
    // drill-down variable.
    GenContext genContext = createGenContext();
        
    String drillDownSparql = createLinkViewQuerySparql(genContext, sparql.getSparql(), selectedObjects, selectedLinkType, selectedDirection);
    // The R1-only query goes through the same builder with the same selection, link type and
    // direction as the full query.
    String drillDownSparqlWithoutSelect = createLinkViewQuerySparql(genContext, sparql.getSparqlWithoutSelect(), selectedObjects, selectedLinkType, selectedDirection);
    
    debug("\n" + RRSNLS.getNLS(Messages.class).GridViewExecutor_15 + QueryUtil.addLineNumbers(drillDownSparql) +
      "\n" + RRSNLS.getNLS(Messages.class).GridViewExecutor_17);

    // This is the same state object read above; it receives the multi-value settings of the main
    // query's context.
    GridViewState gridViewState = (GridViewState)gridView.getViewState();
    gridViewState.setMultiValueToFetch(sparql.getGenContext().getMultiValueToFetch());
    gridViewState.setMultiValueFetchEnabled(sparql.getGenContext().isMultiValueFetchEnabled());
    // Execution uses the main query's GenContext, and the summary flag comes from the subclass
    // through isSummary().
    return executeWithCountAndFormatResults(sparql.getGenContext(), selectVars,
      drillDownSparql, drillDownSparqlWithoutSelect,
      view, "R1", true, true, isSummary(), false,true );
  }

  /**
   * Generates the main query with the view's select, then a second query that selects only R1, and
   * keeps each query's GenContext in the result.
   */
  private GeneratedSparql generateSparql(boolean isReuseEnabled, boolean isReuseLinksEnabled, GridView gridView,RqlQuery linkQuery) {
    // Generate the SPARQL query
    GeneratedSparql sparql = new GeneratedSparql();    

    // Generate the main query
    GenContext genContext = createGenContext();
    genContext.setLinkQuery(true);
    genContext.setDrillDown(true);
    genContext.setReuseEnabled(isReuseEnabled);
    genContext.setExtrinsicReuseEnabled(isReuseLinksEnabled);
    if (linkQuery != null && linkQuery.getWhere() != null) {
      // Link types to be discovered are added only to the main query's context.
      genContext.getLinksToSearchInLQE().addAll(checkForLinkTypetoBeDiscovered(linkQuery.getWhere()));
    }
    sparql.setGenContext(genContext);
    genContext.setHttpContext(context);
    sparql.setSparql(queryToSparql(
      genContext, linkQuery, gridView.getParams(), null, true,
      isReuseEnabled, isReuseLinksEnabled));
    sparql.setSelectVars(genContext.getSelectVars());
    
    // Generate the query without select, which will be used when
    // drilling down on an individual link.
    genContext = createGenContext();
    genContext.setLinkQuery(true);
    genContext.setDrillDown(true);
    genContext.setReuseEnabled(isReuseEnabled);
    sparql.setGenContextWithoutSelect(genContext);
    SelectExpr selectExpr = linkQuery.getSelect();
    // selectR1Only is set on linkQuery for the second query only; the original select is
    // restored afterwards.
    SelectExpr selectR1Only = new SelectExpr(linkQuery.getModel());
    FieldValue r1Field = new FieldValue(linkQuery.getModel());
    r1Field.setObject("R1"); // Do NOT externalise
    selectR1Only.setFields(Arrays.asList(r1Field));
    linkQuery.setSelect(selectR1Only);
    genContext.setMinUseCount(0); // Use an R1 in link from to if it is mentioned by more than 0 links (always)
    sparql.setSparqlWithoutSelect(queryToSparql(
      genContext, linkQuery, gridView.getParams(), null, true,
      isReuseEnabled, isReuseLinksEnabled));
    
    // The original select must be restored after the second generation, because the same linkQuery
    // object is used again by the caller.
    linkQuery.setSelect(selectExpr);
    return sparql;
  }
  
  @Override
  protected GenContext createGenContext() {
    // Every context from here has multi-value fetch on, artifact generation off, link from/to
    // optimisation off, links generated first and the subclass's drill-down level.
    GenContext genContext = new GenContext(getResourceContext(), getComponentUri());
    genContext.setMultiValueFetchEnabled(true);
    genContext.setGenArtifact(false);
    genContext.setLinkDrillDownVarLevel(linkDrillDownVarLevel());
    genContext.setOptimiseLinkFromToEnabled(false);
    genContext.setGenLinksFirst(true);
    return genContext;
  }
  
  /**
   * Drill-down level that createGenContext sets on every context.
   */
  protected abstract int linkDrillDownVarLevel();
  protected abstract boolean isReuseMode(GridViewState state);
  protected boolean genLinksFirst(){return true;}
  /**
   * Receives the generated link query, in either its full or its R1-only form, and returns the
   * query that is actually run.
   */
  protected abstract String createLinkViewQuerySparql(GenContext genContext, String linkSparql, String[] selectedObjects, String selectedLinkType,
      String selectedDirection);
}
