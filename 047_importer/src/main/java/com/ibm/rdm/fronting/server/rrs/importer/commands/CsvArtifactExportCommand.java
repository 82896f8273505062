/*
 * Exports a chosen list of artifacts to CSV instead of a whole grid view. It overrides only the
 * query step of the auto-paging grid executor, and the rest of the export comes from
 * CsvExportCommand. Instead of running the view's query, it builds one query result per artifact
 * URL taken from the ExportContext. It then wraps those results with a full-object fetch
 * transformer, so each row is filled with the artifact's complete data.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.FullObjectFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CsvArtifactExportCommand extends CsvExportCommand{

	public CsvArtifactExportCommand(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService){
		super(httpContext, domainService);

	}
	
	@Override
	protected ViewExecutor getViewExecutor(  GridView view )
	{
		// The ExportContext must already be stored in the command context under the key
		// "ExportContext", which ExportExecutorCommand.validate does before this command is
		// chosen.
		final ExportContext exportContext = (ExportContext) context.getObject("ExportContext");
		
		CsvExportCommand.AutoPagingGridViewExecutor autoPagingGridViewExecutor = new CsvExportCommand.AutoPagingGridViewExecutor( this.domainService, this.httpContext, view, exportContext )
		{
			
			@Override
			public ViewQueryResults executeGridViewRequest(GenContext parentGenContext, OutputStream out,
					GridViewState viewState) {
				
				QueryResults queryResults = new QueryResults();
				
				List<Result> results = new ArrayList<Result>();
				// Each URL becomes its own Result with one URI binding named "R1", keyed by the
				// URL, so two URLs give two rows.
				for(String artifactUrl : exportContext.getArtifactUrls()){
					Result result = new Result();
					Binding binding = new Binding();
					binding.setBindingType(Binding.BINDING_TYPE.URI);
					binding.setUri(artifactUrl);
					binding.setName("R1");
					
					result.getBindingsMap().put(artifactUrl, binding);
					results.add(result);
				}				
				queryResults.setResults(results);	
				
				// The outer command's httpContext is reached through
				// CsvArtifactExportCommand.this, while the view state comes from the executor's
				// own view.
				FullObjectFetchTransformer fullObjectTransformer = FullObjectFetchTransformer.create( CsvArtifactExportCommand.this.httpContext, this.view.getViewState(), null );
				
				ViewQueryResults viewQueryResults = new ViewQueryResults( queryResults, new ViewQuerySolutionTransformer[]{fullObjectTransformer} );
				// The count is the number of URLs, which equals the number of results built above.
				viewQueryResults.setCount(exportContext.getArtifactUrls().length);						
				
				return viewQueryResults;
			}	
		};
		return autoPagingGridViewExecutor;				
	}
}
