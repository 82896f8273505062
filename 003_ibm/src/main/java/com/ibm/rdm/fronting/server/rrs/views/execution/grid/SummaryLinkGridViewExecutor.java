/*
 * Summary variant of the link grid executor. It marks results as summary, never uses reuse mode,
 * drills down on R1 and builds the link-view query with GridViewSparqlFactory's grouped count
 * builder, so the grid shows link counts per resource instead of single links. Derived links come
 * from a summary-specific retrieval object made for each GenContext.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived.IDerivedLinkRetrieval;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived.SummaryLinkGridViewExecutorDerivedLinkRetrieval;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;

public class SummaryLinkGridViewExecutor extends LinkGridViewExecutor {

  public SummaryLinkGridViewExecutor(InternalHttpExecutionContext context,
    GridView view) {
    super(context, view);
  }

  @Override
  protected boolean isSummary() {
    return true;
  }
          
  @Override
  protected boolean isReuseMode(GridViewState state) {
    return false;
  }

  @Override
  protected int linkDrillDownVarLevel() {
    return 1; // Drill down on R1 link counts
  }

  @Override
  protected String createLinkViewQuerySparql(GenContext genContext,
    String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection) {
    // The grouped builder counts links per drill-down resource and adds no LIMIT or OFFSET, which
    // matches the inherited supportsPaging returning false.
    return GridViewSparqlFactory.createSummaryLinkViewQuerySparql(
      genContext, linkSparql, selectedObjects,selectedLinkType, selectedDirection);
  }

  @Override
  protected IDerivedLinkRetrieval createDerivedLinkRetrieval(
    GenContext genContext) {
    // A new retrieval object is made for each call, tied to the GenContext it is given.
    return new SummaryLinkGridViewExecutorDerivedLinkRetrieval(genContext);
  }
 
  
}
