/*
 * Runs a debug endpoint that sends every HTTP verb through one static pipeline. It checks
 * authorization, gathers parameters from the URL and, in poster mode, from a form-encoded body,
 * applies temporary admin changes, and serves browser-facing GET actions. It then runs the
 * registered handlers, an optional direct pass-through, and finally a storage retrieve, check,
 * create, update or delete against the resolved storage URL. A static initializer registers five
 * handlers with DebugService when the class loads. All state travels in one DebugInput, and each
 * stage returns early once that input is marked finished, so the first stage that finishes decides
 * the response.
 */
package com.ibm.rdm.fronting.server.services.debug.internal;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.compact.internal.jsp.JspRenderer;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.URIList;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.operations.internal.OperationsService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.debug.DebugService;
import com.ibm.rdm.fronting.server.services.debug.DebugServiceHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.NewProjectTemplateUtil;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

/**
 * Domain service whose five verb entry points all hand the context to processRequest. The verb is
 * only told apart later, through DebugInput.getMethod, so every verb shares the same authorization
 * and parameter handling.
 */
public class DebugServiceInternal extends InternalDomainServiceBase
{
    static {
        // Runs once, when the class is initialized. The handlers registered here feed two places:
        // performDebugRequest executes them against each request, and getTpJSON turns their
        // accepted properties into the option lists sent to the browser client.
        DebugService.registerHandler(
                getDescribeDebugAction(),
                doQueryForResourceById(),
                doOslcPapiRequest(),
                doQuickInfo(),
                doReconfigureStorage());
    }
    
    /**
     * Handler for the "reconfigureStorage" property. It reruns namespace setup and then uploads
     * the project templates, and it returns an empty ServiceResponse only when both calls succeed.
     */
    private static DebugServiceHandler doReconfigureStorage() {
        return new DebugServiceHandler(new String[]{"reconfigureStorage"})
        {
            @Override
            protected ServiceResponse internalExecute() throws Exception
            {
                try
                {
                    NamespaceUtil.run(false);
                    NewProjectTemplateUtil.uploadProjectTemplates();
                }
                catch(Exception e)
                {
                    // Throwables.propagate rethrows runtime exceptions and errors as they are and
                    // wraps checked exceptions in a RuntimeException, so this call never returns
                    // normally. On failure the empty response below is not reached.
                    Throwables.propagate(e);
                }
                return new ServiceResponse();
            }
            
        };
    }
    
    /**
     * Handler for the "describe" property. It takes the target from the resource mapping's
     * fronting URL and falls back to the property's own value when the mapping has none. It
     * returns null when neither source yields a URL.
     */
    private static DebugServiceHandler getDescribeDebugAction() {
        return new DebugServiceHandler(new String[]{"describe"})
        {
            @Override
            protected IServiceResponse internalExecute() throws Exception
            {
                String rrsFrontingResourceUrl = getPojo().getResourceMapping().getRRSFrontingResourceUrl();
                if (rrsFrontingResourceUrl == null)
                {
                    rrsFrontingResourceUrl = getPropValue();
                }
                if (rrsFrontingResourceUrl != null)
                {
                    // The request is passed on so that doDebugDescribe can pick up a
                    // vvc.configuration from its headers, parameters or URL.
                    return doDebugDescribe(getRequest(), rrsFrontingResourceUrl);
                }
                return null;
            }

        };
    }
    
    /**
     * Handler for the "quickInfo" property. It finds its target the same way as the describe
     * handler, runs the same describe, and turns the first result into plain text. Each field
     * becomes a "label ->\n\t\tvalue" pair, for example "Title ->\n\t\tReq 1\n".
     */
    private static DebugServiceHandler doQuickInfo() {
        return new DebugServiceHandler(new String[]{"quickInfo"})
        {
            @Override
            protected IServiceResponse internalExecute() throws Exception
            {
                String rrsFrontingResourceUrl = getPojo().getResourceMapping().getRRSFrontingResourceUrl();
                if (rrsFrontingResourceUrl == null)
                {
                    rrsFrontingResourceUrl = getPropValue();
                }
                if (rrsFrontingResourceUrl != null)
                {
                    IServiceResponse doDebugDescribe = doDebugDescribe(getRequest(), rrsFrontingResourceUrl);
                    // Only the first describe result is summarized, because a single URL is
                    // described.
                    DescribeResults results = (DescribeResults) doDebugDescribe.getAdapter(DescribeResults.class);
                    DescribeResult result = results.getFirstDescribeResult();
                    StringBuffer returnString = new StringBuffer();
                    processEntry(result, "title", returnString);
                    // The uri line is written straight from the result rather than through
                    // processEntry, so it is emitted even when the describe entries are absent. It
                    // sits second, between title and identifier.
                    returnString.append("uri ->\n\t\t").append(result.getAboutResourceURL()).append("\n");
                    processEntry(result,"identifier", returnString);
                    processEntry(result,"parent", returnString);
                    processEntry(result,"resourceContext", returnString);
                    processEntry(result,"ArtifactFormat", returnString);
                    RMRestResponse response = new RMRestResponse();
                    response.setContentType(HttpContentTypes.ApplicationText.getMimeType());
                    response.setStream(StreamUtil.stringToUTFByteStream(returnString.toString()));
                    return response;
                }
                return null;
            }

            // Appends one labelled line for the first entry under key and skips keys that have no
            // entry. A null or whitespace-only entry name falls back to the key itself. For
            // example, key "parent" with name "  " prints "parent ->" followed by the value.
            private void processEntry(DescribeResult result, String key, StringBuffer returnString)
            {
                DescribeEntry firstDescribeEntry = result.getFirstDescribeEntry(key);
                if(firstDescribeEntry != null)
                {
                    String name = Strings.nullToEmpty(firstDescribeEntry.getName()).trim();
                    if(name.isEmpty())
                    {
                        name = key;
                    }
                    String value = firstDescribeEntry.getValue();
                    returnString.append(name).append(" ->\n\t\t").append(value).append("\n");
                }
            }
        };
    }
    
    /**
     * Handler for the "queryForId" property. DebugUtil builds a query string from the property
     * value, and the query runs as a preauthorized user in the project context of the current
     * request. The query response is returned without change.
     */
    private static DebugServiceHandler doQueryForResourceById() {
        return new DebugServiceHandler(new String[]{"queryForId"})
        {
            @Override
            protected IServiceResponse internalExecute() throws Exception
            {
                String query = DebugUtil.getQueryById(getPropValue());
                String project = getPojo().getContext().getRestParams().getProjectContext();
                IServiceRequest serviceRequest = IQueryService.QUERY.create(new QueryParams().setPreauthorizedUser()
                        .setQuery(query)
                        .setProjectContext(project));
                return serviceRequest.execute();
            }

        };
    }
    
    /**
     * One handler serves both the "oslc" and "papi" properties. It builds an internal GET to the
     * resource's fronting URL, reusing the caller's correlation id and configuration, and chooses
     * the request-type, version and Accept headers from the property value.
     */
    private static DebugServiceHandler doOslcPapiRequest() {
        return new DebugServiceHandler(new String[]{"oslc", "papi"})
        {
            @Override
            protected IServiceResponse internalExecute() throws Exception
            {
                String debugParam = getPropValue();
                String storageResourceUri = getUriMapping().getRRSFrontingResourceUrl();

                IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
                HashMap<String, String> headers = new HashMap<>();
                // The target URL is also sent as a Request-URI header, so the internal command
                // sees the same address it was created with.
                headers.put("Request-URI", storageResourceUri);
                InternalHttpExecutionContext commandContext = internalExecutionService.createCommandContextForGet(RRCConstants.Service.Resources, storageResourceUri,
                        headers,
                        internalExecutionService.getCorrelationIdFromRequest(getRequest()), getConfiguration());

                HttpRequest request = commandContext.getRequest();
                // Any request-type header that createCommandContextForGet added is stripped first.
                // After this, that header is present only when the public branch below adds it
                // back.
                request.removeHeaders("DoorsRP-Request-Type");

                // A value containing "public", such as "public", selects the public API with an
                // RDF/XML response and sends no OSLC version header.
                if (debugParam.contains("public")) {
                    request.addHeader("Accept", HttpContentTypes.RdfXml.getMimeType());
                    request.addHeader("DoorsRP-Request-Type", "public 1.0");
                }
                else {
                    // A non-numeric value keeps version 2. For example, "3" sends
                    // OSLC-Core-Version 3 with RDF/XML, and "abc" sends version 2. "1" sends no
                    // version header and uses an OSLC RM 1.0 media type. "0" or a negative number
                    // sends the generic OSLC RM requirement media type.
                    int version = 2;
                    try {
                        version = Integer.parseInt(debugParam);
                    }
                    catch (Exception e) {
                        version = 2;
                    }

                    if (version >= 2) {
                        request.addHeader("OSLC-Core-Version", Integer.toString(version));
                        request.addHeader("Accept", HttpContentTypes.RdfXml.getMimeType());
                    }
                    else if (version == 1) {
                        // For version 1, a target URL containing "oslc_rm" is treated as a service
                        // description; any other URL asks for the 1.0 requirement format.
                        if (storageResourceUri.contains("oslc_rm")) {
                            request.addHeader("Accept", HttpContentTypes.OslcRm10ServiceDescription.getMimeType());
                        }
                        else {
                            request.addHeader("Accept", HttpContentTypes.OslcRm10Requirement.getMimeType());
                        }
                    }
                    else if (version < 1) {
                        request.addHeader("Accept", HttpContentTypes.OslcRmRequirement.getMimeType());
                    }
                }

                // The GET is executed with the parameters of the command context, so the headers
                // set above on its request travel with it.
                return IRestClient.GET.create(commandContext.getRestParams()).execute();
            }

        };

    }


    /**
     * Describes one fronting URL as a preauthorized user. The configuration is looked up in a
     * fixed order: the vvc.configuration header first, then the request parameter only when the
     * header is missing, and finally a query parameter in the request URL, which overrides both.
     * The configuration may stay null and is passed on as it is.
     */
    private static IServiceResponse doDebugDescribe(HttpRequest request, final String rrsFrontingResourceUrl)
    {
        Header header = request.getFirstHeader("vvc.configuration");
        String configuration = null;
        if (header == null)
        {
            configuration = RequestUtils.getFirstParameterValue(request, "vvc.configuration");
        }
        else
        {
            configuration = header.getValue();
        }

        // A configuration given in the URL takes precedence
        Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
        if (urlParamsMap.containsKey("vvc.configuration"))
        {
            // Only the first value of a repeated URL parameter is used. For example,
            // "?vvc.configuration=B&vvc.configuration=C" with header "A" yields "B".
            configuration = urlParamsMap.get("vvc.configuration")[0];
        }
        
        IServiceRequest serviceRequest = IQueryService.DESCRIBE.create(
                new QueryParams()
                        .setPreauthorizedUser()
                        .setConfigurationUri(configuration)
                        .setURIs(new String[] { rrsFrontingResourceUrl }));

        return serviceRequest.execute();
    }
    
    public boolean allowsDataRedirect()
    {
        return false;
    }

    public boolean requiresLicenseCheck()
    {
        return false;
    }

    /**
     * Returns body parameters only in poster mode when the poster value is not a URL and the body
     * is non-empty; every other case returns an empty HashMap. For example, the body "a=1&b=&c=2"
     * gives {a=1, c=2}. Guava's map splitter throws IllegalArgumentException for a duplicate key
     * or an entry without exactly one "=", and the catch below rethrows that unchecked.
     */
    private static Map<String, String> getPosterQueryMap(DebugInput pojo)
    {
        try
        {
            if (isPoster(pojo))
            {
                // no body parameters to parse when the poster value is a URL
                String parameter = Strings.nullToEmpty(pojo.getParameter(new String[]{"poster"}));
                // Matching on the "http" prefix covers both "http:" and "https:" poster values.
                if(parameter.startsWith("http"))
                {
                    return Maps.newHashMap();
                }
                // The whole request entity is read into memory before it is decoded as UTF-8 text.
                byte[] bytes = StreamUtil.toBytes(((HttpEntityEnclosingRequest)pojo.getContext().getRequest()).getEntity().getContent());
                if(bytes != null && bytes.length > 0)
                {
                    String input = new String(bytes,CharSet.Utf8.getJavaCanonicalForm());
                    Map<String, String> split = Splitter.onPattern("&").trimResults().withKeyValueSeparator(Splitter.on("=")).split(input);
                    // Maps.filterValues returns a live filtered view of the split map rather than
                    // a copy.
                    Map<String,String> mapWithoutEmptyValues = Maps.filterValues(split, new Predicate<String>(){

                        public boolean apply(String input)
                        {
                            // Null values and whitespace-only values are both dropped, so "b=" and
                            // "b=  " disappear from the result.
                            if(input != null && !input.trim().isEmpty())
                            {
                                return true;
                            }
                            return false;
                        }
                        
                    });
                    return mapWithoutEmptyValues;
                }
                return Maps.newHashMap();
            }
            return Maps.newHashMap();
        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }
        
    }

    /**
     * Changes temporary admin rights according to request parameters. "disableAll" is checked
     * first and removes every temporary admin in one call. Otherwise an "authorizeUser" value
     * disables that user when a "disable" parameter is present and enables the user when it is
     * absent. Either branch finishes the input with a message, which stops the rest of
     * processRequest.
     */
    private static void authorizeTempRMAdmin(DebugInput pojo)
    {
        String userId  = pojo.getParameter(new String[]{"authorizeUser"});
        Boolean disable = pojo.hasParameter(new String[]{"disable"});
        if(pojo.hasParameter(new String[]{"disableAll"}))
        {
            RepositoryRoleCheck.INSTANCE.removeAllTemporaryRmAdmins();
            pojo.finishMessage("All Temporary RMAdmin Users have been removed!");
        }
        else if(userId != null)
        {
            // isJazzAdmin receives an audit text bound with the user id and the disable flag. A
            // false result throws a forbidden exception before any role change is made.
            if(!RepositoryRoleCheck.INSTANCE.isJazzAdmin("debug", NLS.bind(RRSNLS.getNLS(ServerMessages.class).AuditAdminEnableDisableAdminUser,userId,disable.toString())))
            {
                throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(ServerMessages.class).RRSException_0);
            }
            if(disable)
            {
               RepositoryRoleCheck.INSTANCE.setRmAdminDisabled(userId);
            }
            else
            {
               RepositoryRoleCheck.INSTANCE.setRmAdminEnabled(userId); 
            }
            // The user id is passed through SecurityUtil.sanitizeParamValue before it is echoed.
            // The reported state is the inverse of the disable flag, so a disable request prints
            // "false".
            pojo.finishMessage("RMAdmin User Operation Complete for: '" + SecurityUtil.sanitizeParamValue(userId) + "'\nRMAdmin Privaleges are enabled: " + !(disable));
        }
    }
    
    /**
     * Entry point for every verb. The steps run in a fixed order: authorize, wrap the context,
     * merge the poster body parameters, promote two parameter values into flags, apply admin
     * changes, run the browser-only GET actions, then run the main debug request. Every step after
     * authorization can finish the input and end processing.
     */
    public static void processRequest(InternalHttpExecutionContext context)
    {
        DebugService.verifyAuthorized(context);

        // process generic troubleshooting/dev commands and decide how to proceed
        DebugInput pojo = new DebugInput(context);
        Map<String, String> posterQueryMap = getPosterQueryMap(pojo);
        // Body parameters are merged before any flag check, so a poster form can set the same
        // switches as URL parameters.
        pojo.addParameters(posterQueryMap);
        if(pojo.hasParameterWithValue("associatedRes"))
        {
            // The value of associatedRes becomes a parameter name with an empty value. For
            // example, "responseFormat=json" below adds a "json" parameter, so later hasParameter
            // checks for that name succeed.
            pojo.addParameter(pojo.getParameter("associatedRes"), "");
        }
        if(pojo.hasParameterWithValue("responseFormat"))
        {
            pojo.addParameter(pojo.getParameter("responseFormat"), "");
        }
        
        authorizeTempRMAdmin(pojo);
        
        // Storage explorer, client setup, the debug page and the test actions are only reachable
        // through GET.
        if (RRSRestServiceBase.isGET(context))
        {
            doInitialBrowserRequest(pojo);
        }
            
        // Stops here if admin changes or a browser action already produced the response.
        if(pojo.isFinished())return;
        
        try
        {
            performDebugRequest(pojo);
        }
        catch(Exception e)
        {
            // Checked exceptions from the debug request are rethrown unchecked, because this
            // method declares none.
            Throwables.propagate(e);
        }
    }


    /**
     * Renders a storage listing as HTML through listURIs.jsp. "index" iterates from the storage
     * root. Any other storageExplorer value is used as the URI to iterate, together with the
     * token, page and size parameters, and page and size default to -1 when absent. The response
     * is written directly with status 200 and the input is finished.
     */
    private static void processExplorer(DebugInput pojo)
    {
        InternalHttpExecutionContext context = pojo.getContext();
        URIUtil.ParsedURI uri = URIUtil.parse(context.getRequest().getRequestLine().getUri());
        String storageExplorer = uri.getFirstParamValue("storageExplorer");
        if(storageExplorer==null)
            storageExplorer = "";
        String token = uri.getFirstParamValue("token");
        String rendered = "";
        // At most two attempts are made. If both fail, or a different exception ends the loop,
        // rendered stays empty and an empty HTML page is still sent with status 200.
        for(int i = 0; i < 2; i++)
        {
            StorageParams params = new StorageParams();
            params.setPreauthorizedUser();
            URIUtil.ParsedURI storageRoot = URIUtil.parse(Config.getInstance().getJFSStorageUrl());
            if("index".equals(storageExplorer))
            {
                // the index listing iterates from the storage root
                params.setURI(storageRoot);
            }
            else
            {
                // This parsing runs before the try block, so a non-numeric page or size throws
                // NumberFormatException out of the method instead of being retried.
                int page = Integer.parseInt((String)(Objects.firstNonNull(uri.getFirstParamValue("page"), "-1")));
                int size = Integer.parseInt((String)(Objects.firstNonNull(uri.getFirstParamValue("size"), "-1")));
                params.setURI(storageExplorer);
                params.setIteratorId(token);
                params.setPage(page);
                params.setSize(size);
            }
            IServiceResponse r;
            try
            {
                params.internalSetParameter("useJAF",Boolean.TRUE);
                r = IStorageService.ITERATE.create(params).execute();
                URIList list = (URIList)(r.getAdapter(URIList.class));
                JspRenderer renderer = new JspRenderer();
                renderer.setAttribute("index", "index".equals(storageExplorer));
                renderer.setAttribute("list", list);
                rendered = renderer.render(JSP_DIR + "listURIs.jsp");
            }
            catch (NotFoundException e)
            {
                // try once more
                e.printStackTrace();
                // A NotFoundException moves on to the second attempt. After a second
                // NotFoundException the loop ends by its bound.
                continue;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Reached after a successful render or after any exception other than
            // NotFoundException, so those are not retried.
            break;
        }
        
        
        HttpResponse response = context.getResponse();
        response.setHeader("Content-Type", HttpContentTypes.HTML.getMimeType() + ";charset=utf-8");
        BasicHttpEntity e = new BasicHttpEntity();
        e.setContent(StreamUtil.stringToUTFByteStream(rendered));
        response.setEntity(e);
        response.setStatusCode(200);
        pojo.finish();
    }

    /**
     * Directory of the JSP templates this service renders, relative to the web application root.
     */
    private static final String JSP_DIR = "/WEB-INF/rm-server/debug/";

    
    /**
     * With an "rmDirect" parameter, the request is forwarded through the REST client using the
     * context's own parameters, and the input is finished with that response. A "uri" query
     * parameter in the request URL replaces the target. For example, "?rmDirect&uri=X" on a GET
     * performs GET X. The method name is compared ignoring case, and any other method throws a
     * not-implemented exception.
     */
    private static void deferToRMService(DebugInput pojo) throws Exception
    {
        if(pojo.isFinished())return;
        if (pojo.hasParameter(new String[]{"rmDirect"}))
        {
            RestParams params = pojo.getContext().getRestParams();
            String requestUri = extractParamFromUri(params.getURI().toString(), "uri");
            if(requestUri != null)
            {
                params.setURI(requestUri);
            }
            String method = pojo.getMethod();
            IServiceResponse r;
            if ("get".equalsIgnoreCase(method))
            {
                r = IRestClient.GET.create(params).execute();
            }
            else if ("head".equalsIgnoreCase(method))
            {
                r = IRestClient.HEAD.create(params).execute();
            }
            else if ("delete".equalsIgnoreCase(method))
            {
                r = IRestClient.DELETE.create(params).execute();
            }
            else if ("put".equalsIgnoreCase(method))
            {
                r = IRestClient.PUT.create(params).execute();
            }
            else if ("post".equalsIgnoreCase(method))
            {
                r = IRestClient.POST.create(params).execute();
            }
            else
            {
                throw RRSException.newNotImplementedException("bad method: " + method);
            }
            pojo.finishResponse(r);
        }
    }


    /**
     * Returns the decoded value of the first query parameter whose name matches param exactly, and
     * null when either argument is blank or the name is absent. new URI throws URISyntaxException
     * for a malformed address, which the caller receives as a checked exception.
     */
    private static String extractParamFromUri(String parsedUri, String param) throws Exception
    {
        if(StringUtils.isBlank(parsedUri) || StringUtils.isBlank(param)){
            return null;
        }
        
        List<NameValuePair> urlParams = URLEncodedUtils.parse(new URI(parsedUri), "UTF-8");
        for(NameValuePair urlParam : urlParams){
            if(urlParam.getName().equals(param)){
                return urlParam.getValue();
            }
        }
        
        return null;
    }

    /**
     * Main debug path. It rewrites the request headers, optionally validates a project, runs every
     * registered handler, and tries rmDirect. Only if none of these finished the input does it
     * resolve a storage URL and perform the storage call that matches the HTTP method.
     */
    private static void performDebugRequest(DebugInput pojo) throws Exception
    {
        InternalHttpExecutionContext context;
        if(pojo.isFinished())return;
        context = pojo.getContext();
        doHeaders(pojo, context.getRequest());
        
        validateProject(pojo);
        
        // Each registered handler is given the input in turn. Whether storage work still follows
        // is decided by the finished check after deferToRMService.
        for(DebugServiceHandler handler : DebugService.getRegisteredHandlers()){
            handler.execute(pojo);
        }
        
        deferToRMService(pojo);
        
        if(pojo.isFinished())return;
        
        
        String storageResourceUri;
        final String method = pojo.getMethod();

        try
        {
            // "jtsDirect" uses the storage URL of the current mapping directly and skips
            // configuration and version resolution.
            if (pojo.hasParameter(new String[]{"jtsDirect"}))
            {
                storageResourceUri = pojo.getResourceMapping().getJFSStorageAreaResourceUrl();
            }
            else
            {
                String conceptUri = pojo.getResourceMapping().getRRSFrontingResourceUrl();
                String vvcVersionParam = RequestUtils.getFirstParameterValue(pojo.getContext().getRequest(), "vvc.version");
                // Boolean.valueOf yields true only for "true" in any letter case. An absent or
                // other value counts as false, so the default configuration is looked up.
                Boolean isVVCVersion = Boolean.valueOf(vvcVersionParam);
                if (!isVVCVersion && pojo.getContext().getConfiguration() == null)
                {
                    IDefaultConfigurationService defConService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
                    String configuration = defConService.getDefaultProjectConfiguration(pojo.getContext().getRestParams().setURI(conceptUri));
                    // The default configuration is added to the request before the version lookup
                    // below, and it is echoed on the response so the caller can see which
                    // configuration was used.
                    pojo.getContext().getRequest().addHeader("vvc.configuration", configuration);
                    pojo.getContext().getResponse().addHeader("vvc.configuration", configuration);
                }
                String versionUri = pojo.getContext().getVersion(conceptUri);
                IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
                IRRSResourceMapping versionMapping = serviceInfoRegistry.getResourceMapping(versionUri);
                // Storage is addressed through the mapping of the resolved version URI rather than
                // the concept URI.
                storageResourceUri = versionMapping.getJFSStorageAreaResourceUrl();
            }
        }
        catch (IllegalArgumentException e)
        {
            String unmappeduri = pojo.getUriFromParameters();
            // An unmapped URI is accepted only when it already points at the storage server. Any
            // other URI, or none, rethrows the original IllegalArgumentException.
            if (unmappeduri == null || !unmappeduri.startsWith(Config.getInstance().getJFSServerURL()))
            {
                throw e;
            }
            else
            {
                storageResourceUri = unmappeduri;
            }
        }


        // Method names are matched in upper case here, unlike the case-insensitive check in
        // deferToRMService. PUT, POST and DELETE build their own targets, so storageResourceUri is
        // only used by GET and HEAD. Any other method leaves the input unfinished.
        if("PUT".equals(method))
        {
            doPutMethod(pojo);
        }
        else if("POST".equals(method))
        {
            doPostMethod(pojo);
        }
        else if("DELETE".equals(method))
        {
          doDeleteMethod(pojo);
        }
        else if("GET".equals(method))
        {
            logRequest(pojo);
            // GET reads the stored content as a preauthorized user, with request and response
            // logging around it.
            IServiceResponse response = IStorageService.RETRIEVE.create(new StorageParams().setPreauthorizedUser().setURI(storageResourceUri)).execute();
            // stored content may be gzipped; unzip it for display
            unZipIfNecessary(response);
            pojo.finishResponse(response);
            logResponse(pojo);
        }
        else if("HEAD".equals(method))
        {
            // HEAD uses the storage CHECK operation instead of RETRIEVE.
            IServiceResponse response = IStorageService.CHECK.create(new StorageParams().setPreauthorizedUser().setURI(storageResourceUri)).execute();
            pojo.finishResponse(response);
        }
    }

    /**
     * Peeks at the first two bytes of the response stream and, if they are the gzip signature 0x1f
     * 0x8b, swaps in a decompressing stream with 64 KiB buffers. A null stream, a stream shorter
     * than two bytes, or any exception leaves the response as it was.
     */
    private static IServiceResponse unZipIfNecessary(IServiceResponse response)
    {
        try
        {
            InputStream is = (InputStream)response.getAdapter(InputStream.class);
            if(is == null)
                return response;
            // The pushback capacity of 2 equals the number of bytes peeked, so all of them can be
            // returned to the stream.
            PushbackInputStream pbs = new PushbackInputStream(is, 2);
            byte[] signature = new byte[2]; 
            // read returns -1 on an empty stream, so nothing is unread. A single byte is unread
            // but cannot match the two-byte signature.
            int read = pbs.read( signature); 
            if (read > 0)
                pbs.unread( signature, 0, read );
            InputStream newIs = null;
            // The mask with 0xff turns the signed bytes into their 0–255 values so they compare
            // with 0x1f and 0x8b.
            if (read == 2 && (signature[0]&0xff)==0x1f && (signature[1]&0xff)==0x8b) 
               newIs = new BufferedInputStream(new GZIPInputStream(pbs,65536),65536); 
            else 
               newIs = pbs; //no need to unzip
            ((ServiceResponse)response).setStream(newIs);
            return response;
            
        }
        catch(Exception e){
            return response;
        }
    }

    /**
     * Unless the input asks to pass headers through, every incoming header is removed first. The
     * input's own header list is then applied with setHeader, which replaces any header of the
     * same name.
     */
    private static void doHeaders(DebugInput pojo, HttpRequest request)
    {
        if(!pojo.passthruHeaders())
        {
            // getAllHeaders returns an array, so removing headers inside the loop does not disturb
            // the iteration.
            Header headers[] = request.getAllHeaders();
            for(Header h : headers)
            {
                request.removeHeader(h);
            }
        }
        List<Header> headers = pojo.getHeaders();
        for(Header h : headers)
        {
            request.setHeader(h);
        }
    }

    /**
     * Creates a storage resource from the request as it stands. A missing Content-Type is only
     * reported, and the Name header is only logged. Neither changes the parameters passed to
     * CREATE.
     */
    private static void doPostMethod(DebugInput pojo) throws Exception
    {
        InternalHttpExecutionContext context = pojo.getContext();
        context.getResponse();
        
        String contentType = null;
        Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
        if (contentTypeHeader != null)
        {
            contentType = contentTypeHeader.getValue();
        }
        
        if (contentType == null)
        {
            System.err.println("No content type specified");
            DebugService.logger.error("No content type specified");
        }

        String name = null;
        Header nameHeader = context.getRequest().getFirstHeader("Name");
        if (nameHeader != null)
        {
            name = nameHeader.getValue();
        }

        if (name != null)
        {
            System.out.println("Using name slug: " + name);
            DebugService.logger.debug("Using name slug: " + name);
        }

        RestParams params = context.getRestParams();
        // copy fills the given StorageParams from the REST parameters, and the cast relies on it
        // returning that same type.
        StorageParams storage = (StorageParams) params.copy(new StorageParams());
        logRequest(pojo);
        IServiceResponse response1 = IStorageService.CREATE.create(storage).execute();
        pojo.finishResponse(response1);
        logResponse(pojo);
    }

    /**
     * A "log" parameter raises request and response logging from trace to warn level.
     */
    private static boolean getIsLog(DebugInput pojo)
    {
        return pojo.hasParameter(new String[]{"log"});
    }
    
    private static boolean isPoster(DebugInput pojo)
    {
        return pojo.hasParameter(new String[]{"poster"});
    }
    
    
    /**
     * Returns false only when there is no poster parameter and the underlying request parameter
     * map is non-empty. For example, a bare GET to the service returns true and serves the debug
     * page, while GET "?uri=X" returns false.
     */
    private static boolean isPosterHtmlGet(DebugInput pojo)
    {
        if(!isPoster(pojo) && !((Map<?, ?>)pojo.getContext().getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map")).isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * Runs at most one browser action, chosen in this order: storageExplorer, initClient, the
     * debug page, perfTest, testChangesets. perfTest and testChangesets do not finish the input,
     * so processing continues into performDebugRequest after them.
     */
    private static void doInitialBrowserRequest(DebugInput pojo)
    {
        if(pojo.hasParameter(new String[]{"storageExplorer"}))
        {
            DebugServiceInternal.processExplorer(pojo);
        }
        else if(pojo.hasParameter(new String[]{"initClient"}))
        {
            // initClient answers with the JSON option lists built from the registered handlers.
            pojo.finishJson(getTpJSON(pojo));
        }
        else if(isPosterHtmlGet(pojo)) //page is loaded first time within the service
        {
            try
            {
                // debug.html is loaded from the classpath, relative to this class's package.
                String html = StreamUtil.readStream(DebugServiceInternal.class.getResourceAsStream("debug.html"));
                pojo.finishMessage(html);
            }
            catch(IOException e)
            {
                Throwables.propagate(e);
            }
        }
        else if(pojo.hasParameter(new String[]{"perfTest"})) //perform a quick perf test
        {
            testOperations();
        }
        else if (pojo.hasParameter(new String[]{"testChangesets"}))
        {
           try
            {
                // Exercises change sets. It creates one change set, adds a listener that selects
                // every exchange, creates five "hello" text resources inside it, commits, and
                // reads each resource back by its server path. Any exception is printed and the
                // method returns normally.
                ChangeSet set = (ChangeSet) IStorageService.CREATE_CS.create(new StorageParams()).execute().getAdapter(ChangeSet.class);
                set.addListener(new IChangeSetListener(){

                    public boolean select(IServiceExchange exchange)
                    {
                        return true;
                    }

                    public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse)
                    {
                        
                    }

                    public void rollback(StorageParams commitParams)
                    {
                    }

                    public void preCommit(StorageParams params)
                    {
                    }

                    public void postCommit(StorageParams commitParams, IServiceResponse commitResponse)
                    {    
                    }
                    
                });
               
                List<IServiceResponse> uris = Lists.newArrayList();
                for(int i = 0; i < 5; i++)
                {
                    IServiceRequest r =
                     IStorageService.CREATE.create(new StorageParams()
                     .setURI(RRCConstants.Service.Resources.getServiceURI())
                     .setChangeSet(set)
                     .setStream(StreamUtil.stringToUTFByteStream("hello"))
                     .setContentType(HttpContentTypes.TextPlain.getMimeType()));
                    IServiceResponse response = r.execute();
                    uris.add(response);
                }
               // The commit happens only after all five creates have been added to the change set.
               IStorageService.COMMIT_CS.create(new StorageParams()
                .setChangeSet(set)).execute();
               
               
               List<IServiceResponse> after = Lists.newArrayList();
               for(int i = 0; i < 5; i ++)
               {
                   IServiceRequest r = IStorageService.RETRIEVE.create(new StorageParams()
                   .setURI(uris.get(i).getServerPathURI()));
                   after.add(r.execute());
               }
               // Walks the exchanges recorded in the change set after the commit.
               Iterator<IServiceExchange> it = set.getExchangesReadIterator();
               while(it.hasNext())
               {
                   IServiceExchange next = it.next();
                   IServiceResponse response = next.getResponse();
               }
               
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Times 1000 operation checks for one fixed operation and the "modify" action against the
     * first project area, using a TimeCounter named OperationsTest. Exceptions inside the loop are
     * ignored, so failed checks are timed too. get(0) needs at least one project area to exist.
     */
    private static void testOperations()
    {
        OperationsParams p = new OperationsParams();
        String processArea = ((IProjectAreaService)ServiceManager.getService(DebugServiceInternal.class, IProjectAreaService.class)).getAllProjectAreaURIs().get(0);
        p.setProcessArea(processArea);
        p.setOperation("com.ibm.rrs.saveAnyReview");
        p.setActions(new String[]{"modify"});
        TimeCounter c = (TimeCounter) CounterService.getInstance().createCounter("Test", TimeCounter.class, "OperationsTest", "CHECK", ICounter.Unit.Time);
        TimeCounter.Run r = c.start();
        for(int i = 0; i < 1000; i++)
        {
            try
            {
                OperationsService.CHECK.execute(p);
            }
            catch(Exception e)
            {
                
            }
        }
        r.stop();
    }

    /**
     * Builds the JSON that initClient returns. For an ordinary handler, each accepted property
     * maps to an array of its accepted values. For an extended-enum handler, all of its property
     * names are grouped under the first value of its first property's list. The result also holds
     * an entry for "URI Parameters" and the configurations in DebugUtil's order under
     * "vvc.configuration". put replaces earlier values, so later keys override earlier ones.
     */
    private static JSONObject getTpJSON(DebugInput pojo)
    {
        JSONObject obj = new JSONObject();
        
        Multimap<String, String> enumMap = ArrayListMultimap.create();

        for(DebugServiceHandler handler : DebugService.getRegisteredHandlers()){
            String[] acceptedProperties = handler.getAcceptedProperties();            
            if(handler.isExtendedEnumValue()){
                List<String> enumKey = handler.getAcceptedPropertyValue(acceptedProperties[0]);
                // For example, a handler with properties {"a","b"} whose first value list starts
                // with "Mode" adds "a" and "b" under "Mode". The Multimap collects these groups
                // across all handlers.
                enumMap.putAll(enumKey.get(0), Lists.newArrayList(acceptedProperties));
            }
            else{
              for(int i = 0; i < acceptedProperties.length; i++)
              {
                 String acceptedProperty = acceptedProperties[i];
                 JSONArray acceptedPropertyValue = new JSONArray();
                 acceptedPropertyValue.addAll( handler.getAcceptedPropertyValue(acceptedProperty));
                 obj.put(acceptedProperty, acceptedPropertyValue);
              }
            }
        }
      
        
        obj.put("URI Parameters", new JSONArray(1));
        for(String key : enumMap.keySet())
        {
            JSONArray jsonArray = new JSONArray();
            jsonArray.addAll(enumMap.get(key));
            obj.put(key, jsonArray);
        }
        
        JSONArray jsonArray = new JSONArray();
        Map<String,String> configurations = DebugUtil.getConfigurations();
        List<String> list = DebugUtil.getOrderedConfigurationList(configurations);
        for(String key : list){
            // Entries are keyed by the ordered names, but the array holds the configuration
            // values.
            jsonArray.add(configurations.get(key));
        }
        obj.put("vvc.configuration", jsonArray);
         
        return obj;
    }
    
    /**
     * Updates storage from the request. A "uri" query parameter on the request URL redirects the
     * update to that address. A missing Content-Type is logged as an error but does not stop the
     * update.
     */
    private static void doPutMethod(DebugInput pojo) throws Exception
    {
        InternalHttpExecutionContext context = pojo.getContext();
        pojo.getResourceMapping().getJFSStorageAreaResourceUrl();
        
        String contentType = null;
        Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
        if (contentTypeHeader != null)
        {
            contentType = contentTypeHeader.getValue();
        }
        
        if (contentType == null)
        {
            DebugService.logger.error("No content type specified");
        }
        
        logRequest(pojo);
        RestParams params = pojo.getContext().getRestParams();
        String uri = params.getURI().getFirstParamValue("uri");
        if(uri != null)
        {
            params.setURI(uri);
        }
        // The REST parameters, including any replaced URI, are copied into StorageParams for
        // UPDATE.
        IServiceRequest request = 
                IStorageService.UPDATE.create(
                        (StorageParams)params.copy(new StorageParams()));
        
        IServiceResponse response1 = request.execute();
        pojo.finishResponse(response1);
        logResponse(pojo);
    }

    /**
     * Deletes the mapped storage resource as a preauthorized user. If-Match "*" matches any
     * existing version, so the delete does not depend on an entity tag from the caller.
     */
    public static void doDeleteMethod(DebugInput pojo) throws Exception
    {
        logRequest(pojo);
        String storageResourceUri = pojo.getResourceMapping().getJFSStorageAreaResourceUrl();

        IServiceRequest deleteRequest =
                IStorageService.DELETE.create(new StorageParams()
                                    .setPreauthorizedUser()
                                    .setIfMatches("*")
                                    .setURI(storageResourceUri));

        IServiceResponse deleteResponse = deleteRequest.execute();
        pojo.finishResponse(deleteResponse);
        logResponse(pojo);
    }
    
    
    /**
     * Logs the method, the storage target and every request header, at warn level when "log" is
     * present and at trace level otherwise. If the mapping lookup throws, its stack trace is
     * logged in place of the target line and the headers are still written.
     */
    private static void logRequest(DebugInput pojo)
    {
        boolean isWarn = false;
        if  (getIsLog(pojo))
        {
            isWarn = true;
        }

        try
        {
        outputLog("Debug: Performing " + pojo.getMethod() + " to " + pojo.getResourceMapping().getJFSStorageAreaResourceUrl(), isWarn);
        }
        catch (Exception e)
        {
        outputLog(Throwables.getStackTraceAsString(e), isWarn);
        }
        outputLog("Request Headers: ", isWarn);
        for(Header h : pojo.getContext().getRequest().getAllHeaders())
        {
            outputLog(h.getName() + ":" + h.getValue(), isWarn);
        }
    }

    /**
     * Writes to an HTML-style buffer, with a <br/> line break, and to standard output.
     */
    private static void logMsg(StringBuffer buf, String msg)
    {
        buf.append(msg + "<br/>\n");
        System.out.println(msg);
    }

    private static void logError(StringBuffer buf, String msg)
    {
        buf.append("ERROR: " + msg + "<br/>\n");
        System.err.println(msg);
    }

    /**
     * The first append adds the stack trace to the buffer. The last line appends the trace a
     * second time and prints the whole accumulated buffer to standard error.
     */
    private static void logError(StringBuffer buf, String msg, Throwable e)
    {
        buf.append("ERROR: " + msg + "<br/>\n");
        buf.append(Throwables.getStackTraceAsString(e));
        System.err.println(msg);
        System.err.println(buf.append(Throwables.getStackTraceAsString(e)));
    }



    /**
     * Reads the status line and headers from the context response after finishResponse has filled
     * it, at the same level as logRequest.
     */
    private static void logResponse(DebugInput pojo)
    {
        boolean isWarn = false;
        if  (getIsLog(pojo))
        {
            isWarn = true;
        }
        
        outputLog("Response: " + pojo.getContext().getResponse().getStatusLine(), isWarn);
        outputLog("Response Headers: ", isWarn); 
        for(Header h : pojo.getContext().getResponse().getAllHeaders())
        {
            outputLog(h.getName() + ":" + h.getValue(), isWarn);
        }
        outputLog("Debug response End.", isWarn);

    }
    
    /**
     * Single point that chooses between warn and trace, so both request and response logging
     * follow the "log" flag.
     */
    private static void outputLog(String logMsg, boolean isWarn)
    {
        if (isWarn)
        {
            DebugService.logger.warn(logMsg);
        }
        else
        {
            DebugService.logger.trace(logMsg);
        }
    }
    
    
    /**
     * Queries all artifacts of the project given by the "validateProject" parameter together with
     * their parent folders and validates each of them, then finishes with the query response.
     */
    private static void validateProject(DebugInput pojo) throws InvalidQuerySyntax, IOException {
        // Runs only when validateProject has a value, and it happens before the handlers.
        // URI.create throws IllegalArgumentException for a malformed project URL.
        if (pojo.hasParameterWithValue("validateProject")) {
            InternalHttpExecutionContext context = pojo.getContext();
            String projectUrl = pojo.getParameter("validateProject"); 
            if (projectUrl == null)
                return;
            // the project URL is embedded as a URI reference in the query and must be a well-formed URI
            projectUrl = URI.create(projectUrl).toString();

            StringBuffer output = new StringBuffer();

            // For project P the query reads "rdf:type=<artifact type> and
            // jazz:resourceContext=<P>" and also asks for each artifact's nav:parent, which
            // supplies the parent binding read below.
            IServiceRequest queryRequest = QueryServiceUtil.queryRequest("rdf:type=<" + RRMRequirements.artifactType + "> and jazz:resourceContext=<" + projectUrl + ">", new String[]{"nav:parent"}, null, context, null, true);
            IServiceResponse response = queryRequest.execute();
            QueryResults adapter = (QueryResults)response.getAdapter(QueryResults.class);
            List<Result> results = adapter.getResults();
            logMsg(output, "Validating " + results.size() + " results");

            // The type system is resolved once for the project and the current configuration, and
            // it is shared by the checks on every artifact.
            IProjectTypeSystem projectTypeSystem = ((IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class)).getProjectTypesystem(projectUrl, context.getConfiguration());

            int count = 0;
            for (Result r : results)
            {
                String uri = r.getBindingByName("resource").getUri();
                // count starts at 0, so the first artifact is logged as "Result 0".
                logMsg(output, "Result " + count++ + ": " + uri);
                String folderUri = r.getBindingByName("parent").getUri();
                validateArtifact(context, output, uri, folderUri, projectTypeSystem);
                logMsg(output, "");
            }

            // The caller receives the query response. The validation text goes only to the console
            // through logMsg and logError.
            pojo.finishResponse(response);
            return;
        }
    }

    /**
     * Logs problems found with the artifact's parent folder, object types and attribute values.
     */
    private static void validateArtifact(InternalHttpExecutionContext context, StringBuffer output, String resourceUri, String folderUri, IProjectTypeSystem projectTypeSystem) {
        try
        {
            System.out.println("\n************\nValidating uri: " + resourceUri);
            if (folderUri == null)
                logError(output, "No folder found!");

            IFolderHelper folderHelper = (IFolderHelper) Activator.getInstance().getService(IFolderHelper.class);
            Folder folder = folderHelper.readFolder(folderUri, context.getConfiguration());
            if (folder == null)
                logError(output, "Folder could not be found: " + folderUri);
            else
                logMsg(output, "Belongs to folder: " + folder.getTitle());

            // A failed artifact read is caught here as RRSException and logged with its trace. Any
            // other exception reaches the outer catch and is only printed.
            try {
                IServiceResponse response = IArtifactService.READ.create(new ArtifactParams().setURI(resourceUri)).execute();
                Model existingModel = (Model) response.getAdapter(Model.class);
                Resource resource = existingModel.getResource(resourceUri);

                // Every ofType value must resolve to an object type in the project type system. An
                // artifact with no ofType at all is reported once.
                StmtIterator sit = resource.listProperties(RRMRequirements.ofType);
                if (!sit.hasNext())
                    logError(output, "No ofType specified!");

                while (sit.hasNext())
                {
                    Statement s = sit.next();
                    String objectTypeUri = s.getObject().asResource().getURI();
                    ObjectType objectType = projectTypeSystem.getObjectType(objectTypeUri);
                    if (objectType == null)
                        logError(output, "Could not find Object Type: " + objectTypeUri);
                    else
                        logMsg(output, "Found Object Type: " + objectType.getTitle() + " (" + objectTypeUri + ")");
                }

                // Each attribute-value node must carry an attribute definition, and that
                // definition must exist, declare a range, and have a range type with a value type.
                // The first failing condition is the one that gets logged.
                StmtIterator stit = resource.listProperties(RRMRequirements.hasAttrVal);
                while (stit.hasNext())
                {
                    Statement attrValStmt = stit.nextStatement();
                    String attrDefURL = null;
                    // The check is made on the object of the hasAttrVal statement.
                    // Statement.getProperty below reads hasAttrDef from that same object.
                    if (attrValStmt.getResource().hasProperty(RRMRequirements.hasAttrDef))
                    {
                        Statement attrDefProperty = attrValStmt.getProperty(RRMRequirements.hasAttrDef);
                        // toString on a URI resource object yields its URI, which is the key used
                        // for the type system lookup.
                        attrDefURL = attrDefProperty.getObject().toString();
                        AttributeDefinition attrDef = projectTypeSystem.getAttributeDefinition(attrDefURL);
                        if (attrDef == null)
                            logError(output, NLS.bind("Attribute definition {0} not found in resource {1}.", attrDefURL, resourceUri));
                        else if (attrDef.getRange() != null)
                        {
                            String rangeUri = attrDef.getRange();
                            AttributeType range = projectTypeSystem.getAttributeType(rangeUri);
                            if (range == null)
                                logError(output, NLS.bind("Attribute range {0} in definition {1} not found in resource {2}.", new String[]{rangeUri, attrDefURL, resourceUri}));
                            else if (range.getValueType() == null)
                                logError(output, NLS.bind("Attribute range {0} in definition {1} has no value type in resource {2}.", new String[]{rangeUri, attrDefURL, resourceUri}));
                        }
                        else
                            logError(output, NLS.bind("Attribute definition {0} has no defined range in resource {1}.", attrDefURL, resourceUri));
                    }
                    else
                        logError(output, "Contains attribute value with a missing definition property: " + resourceUri);
                }
            }
            catch (RRSException e) {
                logError(output, "Could not find resource: " + resourceUri, e);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Every verb shares processRequest. The actual method is read later from the DebugInput when
     * the storage operation is chosen.
     */
    public void doGetInternal(InternalHttpExecutionContext context) throws Exception
    {
        processRequest(context);
    }

    @Override
    public void doPostInternal(InternalHttpExecutionContext context) throws Exception
    {
        processRequest(context);
    }

    @Override
    public void doPutInternal(InternalHttpExecutionContext context) throws Exception
    {
        processRequest(context);
    }

    @Override
    public void doDeleteInternal(InternalHttpExecutionContext context) throws Exception
    {
        processRequest(context);
    }

    public void doHeadInternal(InternalHttpExecutionContext context) throws Exception
    {
        processRequest(context);
    }

    /**
     * Every request URI maps to the Debug service entry, whatever its path.
     */
    protected RRCConstants.Service getServiceInfo(String requestURI)
    {
        return RRCConstants.Service.Debug;
    }


}
