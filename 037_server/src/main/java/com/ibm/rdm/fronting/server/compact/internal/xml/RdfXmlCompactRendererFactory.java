package com.ibm.rdm.fronting.server.compact.internal.xml;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.CompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRendererFactory;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import org.apache.http.Header;

/**
 * This class is used to create {@link RdfXmlCompactRenderer} for GET requests that ask for the Jazz compact
 * rendering via the Accept header or a URI ending in /compact.
 */
public class RdfXmlCompactRendererFactory extends CompactRendererFactory implements
		ICompactRendererFactory {

	public static final String COMPACT_PATH_SEGMENT = "/compact";
	
	public boolean appliesToRequest(IInternalHttpServiceExecutionContext context, String method) {
		if ("GET".equals(method)) { //$NON-NLS-1$
			boolean isCompactXMLRequestedViaHeader = isRequestedViaHeader(context);
			if (isCompactXMLRequestedViaHeader)
				return true;
			else {
				// still need to check if the URI is formatted as */compact
				String resourcePath = CompactRenderer.getResourceUriPath(context);
				// A path ending in "/compact" selects this renderer even without a matching Accept
				// header.
				boolean uriHasCompactPath = resourcePath.endsWith(COMPACT_PATH_SEGMENT);
				// The header flag is always false here; only the path test can return true in this
				// branch.
				if (uriHasCompactPath || isCompactXMLRequestedViaHeader)
					return true;
			}
		}
		return false;
	}

	@Override
	public ICompactRenderer create(IInternalHttpServiceExecutionContext context, ICompactResourceInfo compactResourceInfo) {
		return new RdfXmlCompactRenderer(context);
	}
	
	/**
	 * @param context the context with the request
	 * @return true if the Accept header asks for the Jazz compact rendering ahead of the OSLC one
	 */
	private boolean isRequestedViaHeader(IInternalHttpServiceExecutionContext context) {
		Header accept = context.getRequest().getFirstHeader("Accept"); //$NON-NLS-1$
		if (accept != null && accept.getValue() != null) {
			String acceptValue = accept.getValue();
			int appXmlIdx = acceptValue.indexOf(HttpContentTypes.OslcCompactrendering.getMimeType());
			int appJazzXmlIdx = acceptValue.indexOf(HttpContentTypes.JazzCompactRendering.getMimeType());

			// Without the Jazz type in Accept, only the "/compact" path can still select this
			// renderer.
			if (appJazzXmlIdx < 0) { // jazz xml type not in the accept req header
				return false;
			}
			else if (appXmlIdx >= 0 && appJazzXmlIdx >= appXmlIdx) { // OSLC format type appears before jazz xml format type
				return false;
			}

			return true;

		}
		return false;
	}

}
