/*
 * Exposes the L3 tools REST service: listing and describing registered tools, running a tool
 * asynchronously, downloading tool logs, and listing, uploading and removing plugins. Each of the
 * three create*ISR methods first enforces the Jazz admin check, then picks a handler from the
 * request URI. Each handler returns an OrdinaryServiceRequest whose executeServiceRequest does the
 * work and builds an RMRestResponse. Tools are looked up in the registry obtained from the
 * Activator, and plugin work is delegated to PluginManager. Long-running actions answer 202 with a
 * Location pointing at a task's monitoring URI.
 */
package com.ibm.rdm.fronting.server.services.l3tools.internal;

import com.google.common.base.Throwables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.l3tools.IL3Tool;
import com.ibm.rdm.fronting.server.services.l3tools.IL3ToolRegistry;
import com.ibm.rdm.fronting.server.services.l3tools.L3PluginMetaDataMap;
import com.ibm.rdm.fronting.server.services.l3tools.L3PluginMetadata;
import com.ibm.rdm.fronting.server.services.l3tools.L3ToolMetadata;
import com.ibm.rdm.fronting.server.services.l3tools.L3ToolParams;
import com.ibm.rdm.fronting.server.services.l3tools.L3ToolsMetaDataMap;
import com.ibm.rdm.fronting.server.services.l3tools.plugin.PluginManager;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Set;

public class L3ToolsRestService extends RMRestService {

    private static final String EXPECTED_PLUGIN_LOCATION_PREFIX = "com.ibm.rdm.fronting.server.rrs.l3tools";

    public L3ToolsRestService() {
        super();
    }

    public RRCConstants.Service getServiceInfo() {
        return RRCConstants.Service.L3Tools;
    }

    /**
     * Routes a GET by testing, in order, the plugins URL, the tool-log URL, the service's own
     * fronting name as last segment, and then a registered tool id. The first match wins, so a log
     * whose file name equals a tool id is still served as a log. Anything else throws a
     * RuntimeException.
     */
    public IServiceRequest createGetISR(RestParams rp) {
        checkPermissions();

        String lastSegment = rp.getURI().toLastSegment();

        IServiceRequest isr = null;
        if (PluginManager.isPluginsBaseUrl(rp.getURI().toString())) {
            isr = retrievePluginList(rp);
        } else if (L3ToolsLogRetriever.isToolLogBaseUrl(rp.getURI().toString())) {
            isr = retrieveToolLog(rp);
        } else if (lastSegment.equals(RRCConstants.Service.L3Tools.getFrontingName())) {
            isr = retrieveToolList(rp);
        } else if (toolRegistry().containsToolWithId(lastSegment)) {
            IL3Tool tool = toolRegistry().getToolById(lastSegment);
            isr = retrieveToolMetaData(rp, tool);
        } else {
            throw new RuntimeException("Cant handle request: GET " + rp.getURI());
        }
        return isr;
    }

    /**
     * A POST is either a plugin upload on the plugins URL or, for a registered tool id with an
     * execute query parameter, an asynchronous tool run. The L3ToolParams built by rp.init are
     * given the request body stream before dispatch.
     */
    public IServiceRequest createPostISR(RestParams rp) {
        checkPermissions();

        ListMultimap<String, String> params = rp.getURI().getAllParams();
        String lastSegment = rp.getURI().toLastSegment();

        L3ToolParams l3Params = (L3ToolParams) rp.init(new L3ToolParams());
        l3Params.setStream(rp.getStream());

        IServiceRequest isr = null;
        if (PluginManager.isPluginsBaseUrl(rp.getURI().toString())) {
            isr = executePluginUpload(rp);
        } else if (isExecuteToolRequest(params, lastSegment)) {
            IL3Tool tool = toolRegistry().getToolById(lastSegment);
            isr = executeToolAsync(l3Params, tool);
        } else {
            throw new RuntimeException("Cant handle request: POST " + rp.getURI());
        }
        return isr;
    }

    /**
     * Only plugin removal is handled for DELETE; any other URL throws a RuntimeException.
     */
    public IServiceRequest createDeleteISR(RestParams rp) {
        checkPermissions();

        IServiceRequest isr = null;
        if (PluginManager.isPluginsBaseUrl(rp.getURI().toString())) {
            isr = executePluginRemoval(rp);
        } else {
            throw new RuntimeException("Unsupported - DELETE on URL [" + rp.getURI() + "]");
        }
        return isr;
    }

    @Override
    public void serializeISR(IServiceExchange exchange, InternalHttpExecutionContext ctx) {
        // The handlers build complete responses, so the exchange is handed to passthru for the
        // HTTP response instead of being serialized here.
        passthru(exchange, ctx.getResponse());
    }

    /**
     * Looked up from the Activator on every call rather than cached, so each routing decision and
     * listing uses whatever registry the Activator returns at that moment.
     */
    private IL3ToolRegistry toolRegistry() {
        return (IL3ToolRegistry) Activator.getInstance().getService(
                IL3ToolRegistry.class);
    }

    private IServiceRequest retrieveToolMetaData(final RestParams rp, final IL3Tool tool) {
        IServiceRequest isr = new OrdinaryServiceRequest<RestParams>(rp) {
            private static final long serialVersionUID = -1349260720923396212L;

            protected IServiceResponse executeServiceRequest() {
                L3ToolMetadata md = buildToolMetadata(rp, tool);
                JSONObject toolMetaObj = md.toJson();

                RMRestResponse rs = new RMRestResponse();
                rs.setContentType(HttpContentTypes.Json.getMimeType());
                rs.setStream(serialise(toolMetaObj));

                return rs;
            }
        };

        return isr;
    }

    /**
     * The last URI segment is taken as the plugin bundle name. Removal runs as a task, so the
     * reply is 202 with no body and a Location set to the task's monitoring URI.
     */
    private IServiceRequest executePluginRemoval(RestParams rp) {
        final RestParams rp_fin = (RestParams) rp;
        IServiceRequest execToolAsync = new OrdinaryServiceRequest<RestParams>(rp_fin) {
            private static final long serialVersionUID = 6115212835129906743L;

            protected IServiceResponse executeServiceRequest() {
                String bundleName = rp_fin.getURI().toLastSegment();

                Task removeTask = PluginManager.handleRemove(bundleName);
                RMRestResponse rs = new RMRestResponse();
                rs.setStatusCode(202);
                rs.setLocation(removeTask.getMonitoringURI().toString());
                return rs;
            }
        };

        return execToolAsync;
    }

    /**
     * Upload answers 202 with the monitoring Location like removal does, and additionally sends a
     * body.
     */
    private IServiceRequest executePluginUpload(RestParams rp) {
        final RestParams rp_fin = (RestParams) rp;
        IServiceRequest execToolAsync = new OrdinaryServiceRequest<RestParams>(rp_fin) {
            private static final long serialVersionUID = -3115889843663941846L;

            protected IServiceResponse executeServiceRequest() {
                Task uploadTask = PluginManager.handleUpload(rp_fin);
                RMRestResponse rs = new RMRestResponse();
                rs.setStatusCode(202);
                rs.setLocation(uploadTask.getMonitoringURI().toString());
                buildHtmlResponseBodyForUploadRequest(uploadTask, rs);
                return rs;
            }
            
        // The body is the JSON {statusCode, trackerLocation} placed inside a textarea of an HTML
        // page and served as text/html. An IOException while writing the JSON is rethrown
        // unchecked by Throwables.propagate.
        private void buildHtmlResponseBodyForUploadRequest(Task uploadTask, RMRestResponse rs) {
            JSONObject json = new JSONObject();
            json.put("statusCode", 202);
            json.put("trackerLocation", uploadTask.getMonitoringURI().toString());

            StringWriter writer = new StringWriter();
            try {
                json.serialize(writer);
                
                StringBuilder ioResponse = new StringBuilder();
                ioResponse.append("<html><body><textarea>");
                ioResponse.append(writer.toString());
                ioResponse.append("</textarea></body></html>");
                rs.setStream(StreamUtil.stringToUTFByteStream(ioResponse.toString()));
            } catch (IOException ioEx) {
                Throwables.propagate(ioEx);
            }
            
            rs.setContentType(HttpContentTypes.textHtml.getMimeType());
        }
        };

        return execToolAsync;
    }
    
    private IServiceRequest executeToolAsync(final L3ToolParams l3p, final IL3Tool tool) {
        IServiceRequest execToolAsync = new OrdinaryServiceRequest<RestParams>(l3p) {
            private static final long serialVersionUID = 6604512899462629703L;

            protected IServiceResponse executeServiceRequest() {
                // The tool is wrapped in an AsyncToolTask and scheduled. The request then returns
                // 202 with a Location to that task's monitoring URI, without waiting for the
                // tool's result.
                AsyncToolTask task = new AsyncToolTask(l3p, tool);
                task.schedule();
                RMRestResponse rs = new RMRestResponse();
                rs.setStatusCode(202);
                rs.setContentType(HttpContentTypes.RdfXml.getMimeType());
                rs.setLocation(task.getMonitoringURI().toString());
                return rs;
            }
        };

        return execToolAsync;
    }

    private IServiceRequest retrievePluginList(RestParams rp) {
        IServiceRequest analyseRequest = new OrdinaryServiceRequest<RestParams>(rp) {
            private static final long serialVersionUID = 5949927539194028262L;

            protected IServiceResponse executeServiceRequest() {
                // PluginManager is queried with the EXPECTED_PLUGIN_LOCATION_PREFIX argument, and
                // the returned set is turned into a JSON map.
                Set<L3PluginMetadata> pluginMetadata = PluginManager
                        .getPlugins(EXPECTED_PLUGIN_LOCATION_PREFIX);
                JSONObject pluginsMapObj = L3PluginMetaDataMap.create(pluginMetadata).toJson();

                RMRestResponse rs = new RMRestResponse();
                rs.setContentType(HttpContentTypes.Json.getMimeType());
                rs.setStream(serialise(pluginsMapObj));

                return rs;
            }
        };

        return analyseRequest;
    }
    
    private IServiceRequest retrieveToolLog(RestParams rp) {
        IServiceRequest analyseRequest = new OrdinaryServiceRequest<RestParams>(rp) {
            private static final long serialVersionUID = -3191754069415207605L;

            protected IServiceResponse executeServiceRequest() {
                String lastSegment = rp.getURI().toLastSegment();
                // The last segment is the requested file name. The retriever confines it to the
                // log directory and returns null for anything it cannot serve.
                InputStream is = L3ToolsLogRetriever.getLogContentAsStream(lastSegment);
                RMRestResponse rs = new RMRestResponse();
                // A found log is sent as text/plain with an attachment disposition using that file
                // name, so it downloads as a file; a null stream becomes a bare 404.
                if (is != null) {
                    rs.setStream(is);
                    rs.setContentType(HttpContentTypes.TextPlain.getMimeType());
                    String cdHeader = String.format("attachment; filename=%s", lastSegment);
                    rs.setContentDisposition(cdHeader);
                    rs.setStatusCode(200);
                } else {
                    rs.setStatusCode(404);
                }
                return rs;
            }
        };

        return analyseRequest;
    }

    private IServiceRequest retrieveToolList(RestParams rp) {
        IServiceRequest analyseRequest = new OrdinaryServiceRequest<RestParams>(rp) {
            private static final long serialVersionUID = -5207912894733139144L;

            protected IServiceResponse executeServiceRequest() {
                IL3ToolRegistry registry = toolRegistry();
                Set<L3ToolMetadata> toolMetadata = Sets.newHashSet();
                // Metadata is built for every registered tool and collected in a HashSet, so the
                // map receives the tools in set iteration order, not registry order.
                for (IL3Tool tool : registry.getToolSet()) {
                    L3ToolMetadata md = buildToolMetadata(rp, tool);
                    toolMetadata.add(md);
                }
                JSONObject toolsMetadata = L3ToolsMetaDataMap.create(toolMetadata).toJson();

                RMRestResponse rs = new RMRestResponse();
                rs.setContentType(HttpContentTypes.Json.getMimeType());
                rs.setStream(serialise(toolsMetadata));

                return rs;
            }
        };

        return analyseRequest;
    }

    private L3ToolMetadata buildToolMetadata(RestParams rp, IL3Tool tool) {
        // The metadata URI is the service's fronting URL for the tool's id, parsed into a
        // ParsedURI.
        URIUtil.ParsedURI toolUri = URIUtil.parse(RRCConstants.Service.L3Tools.getFrontingUrl(tool
                .getId().toString()));
        return L3ToolMetadata.build(toolUri, tool);
    }

    /**
     * Writes the JSON into a string and returns its UTF-8 bytes as a stream; any failure is
     * rethrown unchecked through Throwables.propagate.
     */
    private InputStream serialise(JSONObject jsonObj) {
        try {
            StringWriter writer = new StringWriter();
            jsonObj.serialize(writer);
            String json = writer.getBuffer().toString();
            return new ByteArrayInputStream(json.getBytes(CharSet.Utf8
                    .getJavaNioCanonicalForm()));
        } catch (Exception ex) {
            throw Throwables.propagate(ex);
        }
    }

    /**
     * True only when the last segment names a registered tool and the query has an execute key,
     * whatever its value. For example, ".../<tool id>?execute" matches, while ".../<tool id>"
     * alone does not.
     */
    private boolean isExecuteToolRequest(ListMultimap<String, String> params, String lastSegment) {
        if (toolRegistry().containsToolWithId(lastSegment) && params.containsKey("execute")) {
            return true;
        }
        return false;
    }

    /**
     * Throws a forbidden RRSException unless the current user is a Jazz admin. It is called first
     * in every create*ISR, so no handler is built without passing it.
     */
    private void checkPermissions() {
        if (!RepositoryRoleCheck.INSTANCE.isJazzAdmin("L3 Tools", "Use L3 Tools")) {
            throw RRSException.newForbiddenException("User must be Jazz Admin to use L3 Tools.");
        }
    }
}
