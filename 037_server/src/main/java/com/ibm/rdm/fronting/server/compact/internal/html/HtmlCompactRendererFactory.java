/*
 * Chooses compact HTML renderers. It accepts only GET and HEAD requests whose query-free path ends
 * in "/compact/html". Its create method maps the runtime type of the compact resource info to a
 * renderer subclass and falls back to the generic resource renderer for any other type. The
 * segment constant is also used by the renderers and by CompactRenderer to recover the resource
 * path from the compact URI.
 */
package com.ibm.rdm.fronting.server.compact.internal.html;

import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.CompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.BaselineCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.CollectionCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.CommentCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.DocumentCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.GlossaryCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.NullCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ProjectCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ReviewCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.TermCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.TextCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.WrapperResourceCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.team.jfs.app.http.util.HttpConstants;

public class HtmlCompactRendererFactory extends CompactRendererFactory {

	/**
	 * Suffix that marks a compact HTML request, e.g. "/rm/res/1/compact/html"; only the path is
	 * tested, so "/rm/res/1?x=/compact/html" does not match.
	 */
	public static final String COMPACT_HTML_PATH_SEGMENT = "/compact/html";
	
	public boolean appliesToRequest(IInternalHttpServiceExecutionContext context, String method) {
		// Other methods are rejected before the URI is read.
		if(!HttpConstants.HttpMethod.GET.name().equals(method) && !HttpConstants.HttpMethod.HEAD.name().equals(method)) {
			return false;			
		} 
		String uriPath = CompactRenderer.getResourceUriPath(context);
		return uriPath.endsWith(COMPACT_HTML_PATH_SEGMENT);
	}
	
	public ICompactRenderer create(IInternalHttpServiceExecutionContext context, ICompactResourceInfo compactResourceInfo) {
		CompactRenderer renderer;
		// The instanceof checks run top to bottom, so if one info type extends another, the
		// earlier branch wins; a subtype must come before its supertype to get its own renderer.
		if(compactResourceInfo instanceof CommentCompactInfo) {
			renderer = new CommentHtmlCompactRenderer(context);
		} else if(compactResourceInfo instanceof BaselineCompactInfo) {
			renderer = new BaselineHtmlCompactRenderer(context);
		} else if (compactResourceInfo instanceof ProjectCompactInfo) {
            renderer = new ProjectHtmlCompactRenderer(context);
		} else if (compactResourceInfo instanceof TextCompactInfo) {
            renderer = new TextHtmlCompactRenderer(context);
		} else if (compactResourceInfo instanceof CollectionCompactInfo) {
            renderer = new CollectionHtmlCompactRenderer(context);
		} else if (compactResourceInfo instanceof WrapperResourceCompactInfo) {
			renderer = new WrapperResourceHtmlCompactRenderer(context);	
		} else if (compactResourceInfo instanceof GlossaryCompactInfo) {
            renderer = new GlossaryHtmlCompactRenderer(context);
		} else if (compactResourceInfo instanceof TermCompactInfo) {
            renderer = new TermHtmlCompactRenderer(context);
		} else if(compactResourceInfo instanceof DocumentCompactInfo){
			renderer = new DocumentHtmlCompactRenderer(context);
		} else if(compactResourceInfo instanceof ReviewCompactInfo){
            renderer = new ReviewCompactRenderer(context);
        } else if(compactResourceInfo instanceof NullCompactInfo) {
    		renderer = new NullInfoCompactRenderer(context);
		} else {
            // Fallback for any other info type, including a null info, which matches no instanceof
            // test.
            renderer = new ResourceHtmlCompactRenderer(context);
        }
		return renderer;
	}
}
