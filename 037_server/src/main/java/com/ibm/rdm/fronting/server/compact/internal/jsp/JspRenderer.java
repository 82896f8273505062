/*
 * Renders a JSP page to a string outside a servlet container. Attributes set on a renderer go on
 * its own request object. Each page path is compiled once and cached for all renderers; it is then
 * initialized and run against a response that captures the output. The compiler and the cache are
 * static and shared; only the request belongs to each renderer.
 */
package com.ibm.rdm.fronting.server.compact.internal.jsp;

import com.ibm.rdm.fronting.server.compact.internal.info.TextCompactInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jasper.runtime.HttpJspBase;

public class JspRenderer {

	private static Log logger = LogFactory.getLog(JspRenderer.class);

	private static JspCompiler compiler;

	/**
	 * Keyed by the exact JSP path string; no entry is ever removed.
	 */
	private static Map<String, HttpJspBase> compiledJsps = new HashMap<String, HttpJspBase>();

	private JspHttpServletRequest request = new JspHttpServletRequest();

	public static void main(String[] args) throws Exception {

		JspRenderer renderer = new JspRenderer();
		renderer.setAttribute("resource", new TextCompactInfo());

		String jsp = "/com/ibm/rdm/fronting/server/compact/internal/html/resources/artifact.jsp";
		logger.info(renderer.render(jsp));

	}

	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	/**
	 * Synchronized on the class, since the map and compiler are static, so separate renderers are
	 * serialized against each other.
	 */
	private static synchronized HttpJspBase getCachedCompiledJsp(String jsp) throws Exception {
		HttpJspBase httpBase = compiledJsps.get(jsp);
		if (httpBase == null) {
			JspCompiler jspCompiler = getJspCompiler();
			httpBase = jspCompiler.compileJsp(jsp);
			compiledJsps.put(jsp, httpBase);
		}
		return httpBase;

	}

	public String render(String jsp) throws Exception {

		HttpJspBase httpBase = getCachedCompiledJsp(jsp);

		// Uses the compiler that getCachedCompiledJsp created above. The cached instance is
		// initialized again on every render.
		JspServletConfig mockServletConfig = new JspServletConfig(compiler.getServletContext());
	    httpBase.init(mockServletConfig);

		JspHttpServletResponse mockHttpServletResponse = new JspHttpServletResponse();
		httpBase._jspService(request, mockHttpServletResponse);

		return mockHttpServletResponse.getContentAsString();
	}

	/**
	 * Called only from the synchronized cache method, so the compiler is created once and the temp
	 * package directory is wiped only then.
	 */
	private static JspCompiler getJspCompiler() {
		if (compiler == null) {
			compiler = new JspCompiler();
		}
		return compiler;
	}
}
