/*
 * Base class for tools: ids are derived from the concrete class name, services come from the
 * provider given at construction, and each tool gets its own file logger. Helpers turn JSON or
 * HTML into UTF-8 byte-stream responses and run a SPARQL query that returns all results.
 * initLogger must run before getLogger, which returns null until then. initLogger reads the
 * loggingLevel entry of the execution info to choose the level.
 */
package com.ibm.rdm.fronting.server.services.l3tools.internal;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.l3tools.IL3Tool;
import com.ibm.rdm.fronting.server.services.l3tools.L3ExecutionInfo;
import com.ibm.rdm.fronting.server.services.l3tools.L3ToolParams;
import com.ibm.rdm.fronting.server.services.l3tools.logging.IL3Logger;
import com.ibm.rdm.fronting.server.services.l3tools.logging.L3LoggerFactory;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

public abstract class L3ToolBase implements IL3Tool
{
    private final IInternalServiceProvider services;
    private IL3Logger logger;

    private static final String LOGGING_LEVEL = "loggingLevel";

    /**
     * Prefix for getWidgetId; the simple class name is appended, so a subclass named ExportTool
     * gives com.ibm.rdm.fronting.server.rrs.l3tools.ui.ExportTool.
     */
    private final String defaultWidgetFormatUri = "com.ibm.rdm.fronting.server.rrs.l3tools.ui.";
    
    public L3ToolBase(IInternalServiceProvider sp)
    {
        services = sp;
    }
    
    public String getId()
    {
        // Uses the runtime subclass, so each concrete tool class has its own id while two
        // instances of one class share it.
        return this.getClass().getName();
    }

    public String getWidgetId()
    {
        return defaultWidgetFormatUri + this.getClass().getSimpleName();
    }

    protected <T> T getService(Class<T> serviceType)
    {
        return services.getService(serviceType);
    }

    protected void initLogger(L3ToolParams params)
    {
        L3ExecutionInfo execInfo = params.getExecutionInfo();
        String loggingLevel = execInfo.getStringParameter(LOGGING_LEVEL);
        // An absent parameter gives null here, which matches no level name, so it falls back to
        // INFO just as an unknown name does.
        int level = L3LoggerFactory.getLoggingLevel(loggingLevel);
        // The file is named after the simple class name, e.g. ExportTool.log. If creating it
        // throws a runtime exception, the factory returns a NullL3Logger instead of failing.
        logger = L3LoggerFactory.getLogger(this.getClass().getSimpleName() + ".log", level); //$NON-NLS-1$
    }

    protected IL3Logger getLogger() { return logger; }

    protected InputStream serialise(JSONObject jsonObj)
    {
        try
        {
            StringWriter writer = new StringWriter();
            jsonObj.serialize(writer);
            String json = writer.getBuffer().toString();

            // The whole JSON text is built in memory and encoded as UTF-8 before being wrapped as
            // a stream, so very large objects cost their full size in memory twice.
            return new ByteArrayInputStream(json.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
        }
        catch (Exception ex)
        {
            // Guava's propagate rethrows runtime exceptions unchanged and wraps checked ones
            // unchecked, so callers need no throws clause.
            throw Throwables.propagate(ex);
        }
    }

    /**
     * Create an IServiceResponse containing the supplied JSON.  Also sets the content
     * type to application/json 
     * 
     * @param json
     * @return the response
     */
    protected IServiceResponse createJsonResponse(JSONObject json) 
    {
        ServiceResponse sp = new ServiceResponse();
        // Content type is set before the body, and the body is the UTF-8 stream from serialise, so
        // the two always match.
        sp.setContentType(HttpContentTypes.Json.getMimeType());
        sp.setStream(serialise(json));

        return sp;
    }

    /**
     * Create an IServiceResponse containing the supplied HTML.  Also sets the content
     * type to text/html 
     * 
     * @param html
     * @return the response
     */
    protected IServiceResponse createHTMLResponse(String html) 
    {
        ServiceResponse sp = new ServiceResponse();
        sp.setContentType(HttpContentTypes.HTML.getMimeType());

        try
        {
            InputStream is = new ByteArrayInputStream(html.getBytes(CharSet.Utf8.getJavaNioCanonicalForm()));
            sp.setStream(is);
        }
        catch (UnsupportedEncodingException e)
        {
            throw Throwables.propagate(e);
        }

        return sp;
    }

    /**
     * Execute the given query and return all results.  Only use this if you know the
     * query will execute quickly.  <b>Do not use this for unknown queries that could
     * return large amounts of data.</b>
     *
     * @param queryString
     * @param params
     * @return the query results
     */
    protected List<Result> queryAll(String queryString, L3ToolParams params)
    {
        QueryParams qp = params.copy(new QueryParams());
        QueryResults queryResults =
            QueryServiceUtil.querySparql(queryString, new RestParams().setPreauthorizedUser(), qp, null, true, false);
        return queryResults.getResults();
    }
}
