/*
 * Answers HTTP GET requests by using the raw query string as an extension point name and writing
 * the attributes of its contributed elements as a JSON array. init sets a flag that doGet checks
 * and destroy clears, so requests outside that window get a 500. A missing or empty query, or an
 * empty result, gives status 204, and any exception while looking up or writing is logged and sent
 * back as a 500.
 */
package com.ibm.rdm.web.ext.servlet;

import com.ibm.rdm.web.ext.servlet.conf.ExtensionParser;
import com.ibm.team.json.JSONArray;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class ExtensionServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    public static Logger LOGGER = Logger.getLogger("com.ibm.rdm.web.ext.servlet"); //$NON-NLS-1$
    private static final String CLASS_NAME = ExtensionServlet.class.getName();

    private boolean initialized = false;

    @Override
    public void init() throws ServletException
    {
        LOGGER.log(Level.INFO, NLS.bind(Messages.ServletInitializeInfo, CLASS_NAME));
        super.init();
        initialized = true;
    }

    @Override
    protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException
    {
        // The flag is true only between init and destroy.
        if (!this.initialized) {
            String msg = NLS.bind(Messages.ServletGetNotInitializedError, CLASS_NAME);
            LOGGER.log(Level.SEVERE, msg);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
            return;
        }

        String query = httpRequest.getQueryString();
        // A request such as "/ext" with no "?" gives a null query, and "/ext?" gives an empty one;
        // both end here with no body.
        if (query == null || query.length() == 0) {
            httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
            LOGGER.log(Level.INFO, "Query is empty.  Returning no content."); //$NON-NLS-1$
            return;
        }

        // Set the response format to JSON
        httpResponse.setContentType("application/json; charset=utf-8"); //$NON-NLS-1$

        PrintWriter out = null;
        try
        {
            out = httpResponse.getWriter();

            // The whole query string, e.g. "a=b", is passed unchanged as the extension point name.
            JSONArray list = ExtensionParser.getExtensions(query);
            // The status is set while the response is still uncommitted; an empty array is still
            // serialized as the body.
            if (list.isEmpty()) {
                httpResponse.setStatus(HttpServletResponse.SC_NO_CONTENT);
            } else {
                httpResponse.setStatus(HttpServletResponse.SC_OK);
            }

            list.serialize(out, true);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
        }
        finally
        {
            // This runs after the try has already closed the writer, so it matters mainly on the
            // error path.
            if (out != null)
            {
                try
                {
                    out.flush();
                    out.close();
                }
                catch (Exception e)
                {
                    // Ignore flush errors
                }
            }
        }

    }

    public void destroy()
    {
        LOGGER.log(Level.INFO, "Servlet Destroyed"); //$NON-NLS-1$
        // After this, later doGet calls answer 500 until init runs again.
        this.initialized = false;
    }
}
