/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): the base servlet of the framework's
 * servlets. It logs each request it serves at debug level and any failure that escapes a handler.
 */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LoggingHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(LoggingHttpServlet.class);

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(getClass().getName() + ": " + req.getMethod() + " " + req.getRequestURI()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			super.service(req, resp);
		} catch (ServletException | IOException | RuntimeException e) {
			LOG.error(req.getMethod() + " " + req.getRequestURI() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		}
	}
}
