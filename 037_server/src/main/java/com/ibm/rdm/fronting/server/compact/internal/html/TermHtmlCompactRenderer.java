/*
 * Renders compact HTML for term info through term.jsp, loading full resource data only for large
 * hovers.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import org.apache.http.HttpResponse;

public class TermHtmlCompactRenderer extends ArtifactHtmlCompactRenderer {

	public TermHtmlCompactRenderer(IInternalHttpServiceExecutionContext context) {
        super(context);
	}

	protected String getJspPage(){
		return "term.jsp";
	}	
	
	/**
	 * Differs from the parent only in data loading: with hover=large, loadFullData runs, while a
	 * missing hover or any other value such as "small" renders from the info as already loaded.
	 * The comparison is case-sensitive, so "Large" does not trigger loading.
	 */
	protected void processForCompactHtmlRendering(ICompactResourceInfo compactResourceInfo, IInternalHttpServiceExecutionContext context, String hoverSize) throws Exception {
		if(hoverSize == null){
			hoverSize = "small"; //default value
		}
        HttpResponse response = context.getResponse();
        if (hoverSize.equals("large")){
        	compactResourceInfo.loadFullData(context);
        }
        String compactHtml = compactRenderHtml(compactResourceInfo);
        addContentToResponse(response, compactHtml.toString(), HttpContentTypes.HTML);
	}
	
}
