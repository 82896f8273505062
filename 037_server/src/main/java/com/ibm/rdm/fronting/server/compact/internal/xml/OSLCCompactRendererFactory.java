package com.ibm.rdm.fronting.server.compact.internal.xml;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.CompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import org.apache.http.Header;

/**
 * This class is used to create {@link OSLCCompactRenderer} for GET requests that accept the OSLC compact
 * rendering format ahead of the Jazz compact rendering format.
 */
public class OSLCCompactRendererFactory extends CompactRendererFactory implements
		ICompactRendererFactory {

	@Override
	public boolean appliesToRequest(IInternalHttpServiceExecutionContext context, String method) {
		if ("GET".equals(method)) { //$NON-NLS-1$
			Header accept = context.getRequest().getFirstHeader("Accept"); //$NON-NLS-1$
			if (accept != null && accept.getValue() != null) {
				String acceptValue = accept.getValue();
				// Plain substring search, so quality values are ignored and only the position in
				// the header decides precedence between the two types.
				int appXmlIdx = acceptValue.indexOf(HttpContentTypes.OslcCompactrendering.getMimeType());
				int appJazzXmlIdx = acceptValue.indexOf(HttpContentTypes.JazzCompactRendering.getMimeType());

				if (appXmlIdx < 0) { // OSLC compact rendering type not in the accept req header
					return false;
				}
				else if (appJazzXmlIdx >=0 && appXmlIdx >= appJazzXmlIdx) { // jazz xml format type before OSLC format type
					return false;
				}
				
				return true;

			}
		}
		// Non-GET requests and a missing Accept header never select this renderer.
		return false;
	}

	@Override
	public ICompactRenderer create(IInternalHttpServiceExecutionContext context, ICompactResourceInfo compactResourceInfo) {
		return new OSLCCompactRenderer(context);
	}

	

}
