/*
 * Static helpers for the publish service's HTTP work: reading query parameters, writing status
 * responses, storing and fetching templates in JFS storage, fetching artifacts as XML or RDF, and
 * mapping artifact formats to render types. notFound, badRequest, OK and forbidden all go through
 * respond, which writes either an HTML page or an XML-typed body. postResource stores JSON in JPI
 * URI style, and doGetResourceInternal turns stored JSON back into URI style on the way out.
 * initializeResponseDoc builds the ds:dataSource root that setEmptyXMLResponse and
 * setResponse(Document) serialize. The class has no fields, so calls share no state.
 */
package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.TranslatedReasonPhraseCatalog;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceBase06;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubType;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.RequestContext06;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Utility functions for RRS request response handling
 * 
 */
public class RequestResponseUtils
{

    /**
     * @param request
     * @return If the query parameter on the URI of the request is
     *         supplied, return it's value
     * @throws URISyntaxException
     */
    public static Set<String> getAllParamValues(HttpRequest request, String param) throws URISyntaxException
    {
        // A null request throws NullPointerException and a null or blank parameter name throws
        // IllegalArgumentException before any parsing is done.
        Preconditions.checkNotNull(request);
        Preconditions.checkArgument(!CharUtil.isNullOrBlank(param));

        Set<String> revisionVals = new HashSet<String>();
        // The request-line URI is parsed here, so a malformed URI surfaces as the declared
        // URISyntaxException.
        URIBuilder builder = new URIBuilder(request.getRequestLine().getUri());
        List<NameValuePair> params = builder.getQueryParams();
        for (NameValuePair pair : params)
        {
            // Names match without regard to case, and every matching pair is merged into one set.
            // For example, ?rev=1,2&REV=2,3 yields {1,2,3}: duplicates collapse and order is not
            // kept.
            if (param.equalsIgnoreCase(pair.getName()))
            {

                revisionVals.addAll(splitCSVvalues(pair.getValue()));

            }
        }
        return revisionVals;
    }

    /**
     * Post an artifact to JFS
     * 
     */
    public static IServiceResponse postResource(File file, String contentType, String index, Tracer _tracer,
            RequestContext06 context)
    {
        String _source = Tracer.getSource(RequestResponseUtils.class, "postResource2");

        _tracer.call(_source, file, contentType, index);

        // The stream is opened here and handed to the stream overload. The finally block closes it
        // only after that overload returns, so storage has finished reading it. A missing file is
        // logged and rethrown through RMThrowables.propagate.
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            return postResource(in, contentType, index, _tracer, context);
        }
        catch (FileNotFoundException e)
        {
            _tracer.warn(e.getMessage());
            throw RMThrowables.propagate(e);
        }
        finally
        {
            close(in);
            _tracer.endCall(_source);
        }
    }

    /**
     * Post an artifact to JFS
     * 
     */
   public static IServiceResponse postResource(InputStream bis, String contentType, String index, Tracer _tracer,
            RequestContext06 context)
    {
        String _source = Tracer.getSource(RequestResponseUtils.class, "postResource1");

        _tracer.call(_source, bis, contentType, index);

        // Both variables start as the caller's stream. Only in is replaced, by the JPI-serialized
        // bytes when the content is JSON; otherwise the caller's stream is stored unchanged.
        InputStream in = bis, tmpin = in;
        // curi ends with a slash, so curi + index is the full resource URI used by the delete. The
        // create below uses curi as the container and index as the name.
        String curi = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/";
        Storage06Params templateStorageParams = context.getScope().getStorageParams(null, curi + index, null);
        templateStorageParams.setContentType(contentType);
        // Storage is written as a preauthorized user and with versioning switched off, so each
        // store replaces the previous content.
        templateStorageParams.setPreauthorizedUser();
        templateStorageParams.setDontVersion(true);

        // If this is JSON then render the JPI and store the JPI
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType()))
        {
            try
            {
                // A parse or serialize failure is logged and rethrown, and nothing is deleted or
                // stored.
                MappedJsonObject dtso = MappedJsonObject.parse(tmpin);
                in = new ByteArrayInputStream(dtso.serializeToBytes(IDataTransformService.URIStyle.JPI));
            }
            catch (Exception e)
            {
                _tracer.warn(e.getMessage());
                throw RMThrowables.propagate(e);
            }
        }

        // Delete to ensure we can store even if we have stored before
        try
        {
            // Deleting first lets a second store under the same index succeed. The first time,
            // NotFoundException is expected and only logged at debug level. Any other failure is
            // logged as a warning and the create still runs.
            IStorageService.DELETE.create(templateStorageParams).execute();
        }
        catch (NotFoundException nfe)
        {
            _tracer.debug(nfe.getMessage());
        }
        catch (Exception e)
        {
            _tracer.warn(e.getMessage());
        }

        // Store the template
        templateStorageParams.setName(index);
        templateStorageParams.setURI(curi);
        // The storage response is returned unchanged, so callers must check its status themselves.
        IServiceResponse result =
                IStorageService.CREATE.create(templateStorageParams.setStream(in)).execute();

        _tracer.endCall(_source);
        return result;
    }

    /**
     * Create the request context
     * 
     * @param context
     * @param _tracer
     * @return
     * @throws BadRequestException
     * @throws BadConfigurationException
     * @throws NotFoundException
     * @throws Exception
     */
    public static RequestContext06 createRequestContext(InternalHttpExecutionContext context, ReportingTracer _tracer)
            throws Exception
    {
        // Stays null when construction fails. In each caught case an error response has already
        // been written to the HTTP response before null is returned, so callers must stop on null
        // rather than write their own response.
        RequestContext06 reqContext = null;
        String _source = Tracer.getSource(RequestResponseUtils.class, "createRequestContext");

        _tracer.call(_source, context);

        HttpRequest request = (HttpRequest) context.getRequest();
        HttpResponse response = context.getResponse();

        try
        {
            reqContext = new RequestContext06(context, _tracer);
        }
        /* if the requested resource is not found, return 404 */
        catch (NotFoundException notFound)
        {
            PublishService.logger.error(notFound.getMessage());
            notFound(request, response,
                    RRSNLS.getNLS(PublishMessages.class).RRDG_SpecifiedArtifactNotFound);
            _tracer.endCall(_source);
            return null;
        }
        catch (BadConfigurationException badConfig)
        {
            PublishService.logger.error(badConfig.getMessage());
            notFound(request, response,
                    RRSNLS.getNLS(PublishMessages.class).RRDG_Bad_Configuration);
            _tracer.endCall(_source);
            return null;
        }
        catch (BadRequestException bad)
        {
            PublishService.logger.error(bad.getMessage());
            // Only BadRequestException maps to 400. Other exceptions from the constructor
            // propagate to the caller.
            badRequest(request, response, RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Conflict);
            _tracer.endCall(_source);
            return null;
        }
        _tracer.endCall(_source);
        return reqContext;
    }

    /**
     * Util method to silently nullcheck and close an object if it's closable
     * 
     * @param objects
     */
   public static void close(Object ... objects)
    {
        // Null entries fail both instanceof checks and are skipped. Exceptions from close are
        // swallowed so that every later object still gets its close attempt.
        for (Object fromBody : objects)
        {
            try
            {
                if (fromBody instanceof AutoCloseable)
                    ((AutoCloseable) fromBody).close();
                else if (fromBody instanceof Closeable)
                    ((Closeable) fromBody).close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static Collection<? extends String> splitCSVvalues(String value)
    {
        Set<String> values = new HashSet<>();
        // Null or blank input gives an empty set, so the parameter contributes nothing.
        if (CharUtil.isNullOrBlank(value))
        {
            return values;
        }
        // StringTokenizer drops empty tokens and does not trim. For example, "a,,b" gives {a,b},
        // while "a, b" gives "a" and " b".
        StringTokenizer tokenizer = new StringTokenizer(value, ","); //$NON-NLS-1$
        while (tokenizer.hasMoreTokens())
        {
            values.add(tokenizer.nextToken());
        }
        return values;

    }

    /**
     * notFound, badRequest, OK and forbidden differ only in the status code they pass to respond.
     * The reason string becomes both the reason phrase and the body text.
     */
    public static void notFound(HttpRequest request, HttpResponse response, String reason)
    {
        respond(request, response, HttpStatus.SC_NOT_FOUND, reason);
    }

    public static void badRequest(HttpRequest request, HttpResponse response, String reason)
    {
        respond(request, response, HttpStatus.SC_BAD_REQUEST, reason);
    }

    public static void OK(HttpRequest request, HttpResponse response, String reason)
    {
        respond(request, response, HttpStatus.SC_OK, reason);
    }

    public static void forbidden(HttpRequest request, HttpResponse response, String reason)
    {
        respond(request, response, HttpStatus.SC_FORBIDDEN, reason);
    }

    private static void respond(HttpRequest request, HttpResponse response, int code, String reason)
    {
        // Status and reason phrase are set before the body is chosen, and the HTML branch does not
        // overwrite them.
        response.setStatusCode(code);
        response.setReasonPhrase(reason);

        // An HTML page is written only when an Accept header is present and it accepts HTML. A
        // request with no Accept header gets the reason as an XML-typed body through setResponse.
        if (request.containsHeader(HttpHeaders.ACCEPT)
                && HttpParseUtil.isMimeTypeAcceptable(request, HttpContentTypes.HTML.getMimeType(), null))
        {
            setHtmlResponse(response, reason, code);
        }
        else

        {
            setResponse(response, reason, code);
        }
    }

    private static void setHtmlResponse(HttpResponse response, String msg, int statusCode)
    {
        StringBuilder builder = new StringBuilder();
        String reasonPhrase = TranslatedReasonPhraseCatalog.INSTANCE.getReason(statusCode);
        String errMsg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).HttpStatusCode_Error, statusCode, reasonPhrase);
        // Error codes get the localized message built from the code and its translated reason
        // phrase; for example, 404 uses the catalog's reason for 404. Codes below 400 show just
        // the number, so 200 renders as "200".
        String statusMsg = (statusCode >= 400 ? errMsg : statusCode + ""); //$NON-NLS-1$
        builder.append("<html><head><title>"); //$NON-NLS-1$
        builder.append(statusMsg);
        builder.append("</title></head>"); //$NON-NLS-1$
        builder.append("<body><h1>"); //$NON-NLS-1$
        builder.append(statusMsg);
        builder.append("</h1>"); //$NON-NLS-1$
        builder.append("<p>"); //$NON-NLS-1$
        // The caller's message is escaped for XML before it goes into the page, so markup
        // characters in a reason appear as text.
        builder.append(XMLUtil.escapeStringForXML(msg));
        builder.append("<hr></p>"); //$NON-NLS-1$
        builder.append("</body></html>"); //$NON-NLS-1$
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(StreamUtil.stringToUTFByteStream(builder.toString()));
        entity.setContentType(HttpContentTypes.HTML.getMimeType());
        response.setEntity(entity);
        // clear headers
        response.setHeaders(new Header[0]);
        // Every header set earlier on this response is gone at this point, and only Content-Type
        // is added back.
        response.addHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.HTML.getMimeType());
    }

    /**
     * Set response body and content type as the input
     * 
     * @param response
     * @param str
     * @param statusCode
     */
    public static void setResponse(HttpResponse response, String str, int statusCode)
    {
        // For a null or blank string only the status code changes; any entity or Content-Type
        // already on the response stays.
        if (!CharUtil.isNullOrBlank(str))
        {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(StreamUtil.stringToUTFByteStream(str));
            response.setEntity(entity);
            response.setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.ApplicationXml.getMimeType());
        }
        response.setStatusCode(statusCode);
    }

    /**
     * Serialize the document to the receipient
     * 
     * @param response
     * @param dom
     */
    public static void setResponse(HttpResponse response, Document dom)
    {
        // Always answers 200 with the document serialized by PublishServiceUtil.domToString.
        setResponse(response, PublishServiceUtil.domToString(dom), HttpStatus.SC_OK);
    }

    public static void doGetResourceInternal(InternalHttpExecutionContext context, String serviceName, Tracer _tracer)
            throws UnsupportedEncodingException, Exception
    {
        byte[] bytes = null;
        String _source = Tracer.getSource(RequestResponseUtils.class, "doGetResourceInternal");
        _tracer.call(_source, context, serviceName);

        HttpRequest request = context.getRequest();

        String requestURI = RequestUtils.getRequestURI(request);
        _tracer.debug(context.getRequest().getRequestLine().getMethod() + ": " + requestURI, requestURI);

        // The last path segment of the request URI names the stored item, under the same storage
        // container that postResource writes to.
        String slug = PublishServiceUtil.getSlug(requestURI);

        String location =
                Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/" + slug;

        _tracer.debug("Retrieving from storage using " + location, location); //$NON-NLS-1$

        // The context's storage params are reused with only the URI replaced, so the retrieve
        // carries the rest of the request's storage settings.
        IServiceRequest request2 = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));

        IServiceResponse response2 = request2.execute();
        InputStream is = (InputStream) response2.getAdapter(InputStream.class);
        String responseMimeType = response2.getContentType();

        // If the response contains any JSON then serialize it with URI style before returning
        if (Strings.nullToEmpty(responseMimeType).contains(HttpContentTypes.Json.getMimeType()))
        {
            _tracer.debug("Json content detected", responseMimeType);
            // JSON stored by postResource in JPI style is reserialized here in URI style, so
            // clients get the URI form of what was stored.
            MappedJsonObject dtso = MappedJsonObject.parse(is);
            bytes = dtso.serializeToBytes(IDataTransformService.URIStyle.URI);
            addContentToResponse(context.getResponse(), bytes, responseMimeType);
        }
        else
        {
            // For the reports feed, every request takes this path except one from a caller
            // authenticated as a functional user whose user agent is internal; isInternalUserAgent
            // treats a missing user agent as internal.
            if (Strings.nullToEmpty(requestURI).contains("/publish/report/reportsFeed")
                    && !(isInternalUserAgent(context.getRestParams())
                            && TeamServiceContext.getCurrent().isAuthenticatedAsFunctionalUser()))
            {
                is = cleanReportsFeed(is, responseMimeType, _tracer);
            }

            // Non-JSON content is read fully into memory so its length is known for
            // Content-Length.
            bytes = StreamUtil.toBytes(is);
        }

        // The response's content type is copied from the storage response, not taken from the
        // request's Accept header.
        addContentToResponse(context.getResponse(), bytes, responseMimeType);
        _tracer.debug(context.getResponse().getStatusLine() + ": " + location, location);

        // The storage stream is closed only after its bytes have been copied into the response.
        close(is);
        _tracer.endCall(_source);

    }

    public static Document getResourceDocument(String artifactURI, RequestScope06 scope, Tracer _tracer)
            throws Exception
    {
        String _source = Tracer.getSource(RequestResponseUtils.class, "getResourceDocument");
        _tracer.call(_source, artifactURI, scope);
        Document artifactDOM = null;

        // Check for a safe request
        if (!DirectRequestCheck.isDirectRequestSafe(artifactURI))
        {
            // The handler runs only when the check fails. The fetch continues afterwards unless
            // the handler throws.
            DirectRequestCheck.handlePossibleDirectRequestAttack(artifactURI);
        }

        // Review artifacts are requested without a configuration
        RestParams params = (RestParams) scope.getRestParams().copy(new RestParams());
        // Review artifacts are recognised by the Reviews fronting URL prefix. Every other artifact
        // gets the storage configuration that the scope computes for that URI.
        boolean isReview = artifactURI.startsWith(RRCConstants.Service.Reviews.getFrontingUrl());
        if (!isReview)
        {
            String configurationUri = scope.computeRequiredStorageConfiguration(artifactURI);
            // Configuration and URI are set on the RestParams returned by copy(new RestParams()),
            // not by calling setters on scope.getRestParams() directly.
            params.setConfigurationUri(configurationUri);
        }

        params.setURI(artifactURI);
        _tracer.debug("Getting resource", params);
        IServiceRequest isr = IRestClient.GET.create(params);
        IServiceResponse response = isr.execute();

        // Try-with-resources closes the response stream on every path out of this block, including
        // the early null return.
        try (InputStream is = (InputStream) response.getAdapter(InputStream.class);)
        {
            if (response == null || is == null)
            {
                _tracer.warn("Null response for " + artifactURI, artifactURI);
                _tracer.error("GET failure for the following resource : " + artifactURI, new RRSException(
                        "Null response"));
                _tracer.endCall(_source);
                return null;
            }
            else
            {
                String artifactXML = StreamUtil.inputStreamToString(is);
                InputSource source = null;
                // An empty or blank body leaves source null, and that null is what
                // loadDOMInputSource receives.
                if (!CharUtil.isNullOrBlank(artifactXML))
                {
                    source = new InputSource(new StringReader(artifactXML));
                }
                artifactDOM = PublishServiceUtil.loadDOMInputSource(source);
            }
        }
        _tracer.endCall(_source);
        return artifactDOM;
    }

    public static Map<String, PubObjectTypes> getPostResources(RequestScope06 scope, String requestUri, String requestString, String accept,
            Map<String, String> headers, boolean retrieveTypeAttributes) throws Exception
    {
        // Keys are resource local names, so two resources with the same local name leave only the
        // last one read.
        Map<String, PubObjectTypes> ots = new HashMap<String, PubObjectTypes>();

        HttpPost post = new HttpPost(requestUri);
        // Details of the scope's current request, together with the given accept value and extra
        // headers, are passed onto the internal POST.
        RMRestClientBridge.passThru(post, scope.getRequest(), accept, headers);
        // The query text is sent as UTF-8 plain text.
        ByteArrayEntity e = new ByteArrayEntity(requestString.getBytes(Charsets.UTF_8));
        e.setContentType(HttpContentTypes.TextPlain.getMimeType());
        post.setEntity(e);

        HttpResponse internalResponse = RMRestClientBridge.dispatch(post, RMRestClientBridge.createEmptyResponse());

        if (internalResponse == null)
            throw new RRSException("Post failed for " + requestUri);

        // Callers face three outcomes: 410 Gone gives null, any other non-200 status throws with
        // the reason phrase, and 200 gives a map that may be empty.
        if (internalResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
        {
            if (internalResponse.getStatusLine().getStatusCode() == HttpStatus.SC_GONE)
                return null;
            throw new RRSException(internalResponse.getStatusLine().getReasonPhrase());
        }

        // Parse it.  Select contexts or artifacts or whatever
        // Find attributes
        Model model = ModelFactory.createDefaultModel();
        StmtIterator stmtIterator = null;
        try (InputStream resultStream = internalResponse.getEntity().getContent())
        {
            // With no language argument Jena reads the body as RDF/XML, and with a null base
            // relative URIs are not resolved against the request URI.
            model.read(resultStream, null);

            // Only subjects that have at least one hasAttribute property become entries; other
            // resources in the result are ignored.
            ResIterator iter = model.listResourcesWithProperty(RRMType.hasAttribute);

            while (iter.hasNext())
            {
                Resource iterResource = iter.next();
                String resID = iterResource.getLocalName();
                String resTitle = iterResource.getProperty(RRMType.title).getString();
                if (retrieveTypeAttributes)
                {
                    // Figure out attributes as well
                    stmtIterator = iterResource.listProperties(RRMType.hasAttribute);

                    HashMap<String, PubAttributeDefinition> attributeList = new HashMap<String, PubAttributeDefinition>();

                    // Each attribute URI is resolved by its own getAttributeInfo call, which looks
                    // up the type system for the artifact each time. The results are merged into
                    // one map keyed by attribute URI.
                    while (stmtIterator.hasNext())
                    {
                        Statement stmtAttr = stmtIterator.next();
                        attributeList.putAll(getAttributeInfo(iterResource.getURI(), scope, ((Resource) stmtAttr.getObject())
                                .getURI()));
                    }
                    ots.put(resID, new PubObjectTypes(resID, resTitle, attributeList));
                }
                else
                {
                    ots.put(resID, new PubObjectTypes(resID, resTitle));
                }
            }
        }
        return ots;
    }

    public static Model getResource(RequestScope06 scope, String uri, boolean preauthorizedUser, Tracer _tracer) throws Exception
    {
        String _source = Tracer.getSource(RequestResponseUtils.class, "getResource");
        _tracer.call(_source, scope, uri, preauthorizedUser);

        // URI, accept type and the optional preauthorization are set on the RestParams returned by
        // copy, not through setters on the scope's own params.
        RestParams restParams = (RestParams)scope.getRestParams().copy(new RestParams());
        restParams.setURI(uri);
        // RDF/XML is requested so that the response can be adapted to a Jena Model.
        restParams.setAccept(HttpContentTypes.RdfXml.getMimeType());

        if(preauthorizedUser)
        {
            restParams.setPreauthorizedUser();
        }

        // The GET goes through the IRestClient registered with the Activator instead of the
        // IRestClient.GET factory used by getResourceDocument.
        IRestClient restClient = (IRestClient)Activator.getInstance().getService(IRestClient.class);
        IServiceResponse response = restClient.get(restParams);
        try
        {
            // Whatever getAdapter returns, including null, goes back to the caller. The finally
            // block closes the trace entry even when the adapter call throws.
            return (Model)response.getAdapter(Model.class);
        }
        finally
        {
            _tracer.endCall(_source);
        }

    }

    private static Map<String, PubAttributeDefinition> getAttributeInfo(String artifactUri, RequestScope06 context,
            String... attributeUris) throws Exception
    {
        Map<String, PubAttributeDefinition> attrInfo = new HashMap<String, PubAttributeDefinition>();
        // The type system is resolved once per call, for the artifact URI, and then serves every
        // attribute in the varargs.
        IProjectTypeSystem ts = context.getTSHelper().getTypeSystem(artifactUri, null);
        String label, uuid, rdfType;
        PubAttributeDefinition pubAttrDef;
        AttributeDefinition def;
        for (String aid : attributeUris)
        {
            def = ts.getAttributeDefinition(aid);

            label = def.getTitle();
            // The map key is the full attribute URI, while the definition stores only the final
            // path segment as its uuid.
            uuid = PublishServiceUtil.getSlug(aid);
            rdfType = def.getRdfType();

            pubAttrDef = new PubAttributeDefinition(label, uuid, rdfType);

            attrInfo.put(aid, pubAttrDef);
        }
        return attrInfo;
    }

    private static InputStream cleanReportsFeed(InputStream is, String responseMimeType, Tracer _tracer)
    {
        throw RRSException.newNotImplementedException("Not supported yet");
    }

    

    /**
     * Add the given content and type to the response
     * 
     * @param response
     * @param content
     * @param responseMimeType
     * @throws Exception
     */
    public static void addContentToResponse(HttpResponse response, byte[] content, String responseMimeType) throws Exception
    {
        // Content-Length comes from the byte array, so 512 bytes sends "512". A null array fails
        // before the response is touched.
        InputStream jsonIS = new ByteArrayInputStream(content);
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContentType(responseMimeType);
        response.setEntity(entity);
        entity.setContent(jsonIS);
        response.setHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(content.length));
        response.setHeader(HttpHeaders.CONTENT_TYPE, responseMimeType);
    }

    public static Element initializeResponseDoc(Document dom)
    {
        // The short overloads default to common namespaces on and extra namespaces off.
        return initializeResponseDoc(dom, true, false);
    }

    public static Element initializeResponseDoc(Document dom, boolean includeCommonNS)
    {
        return initializeResponseDoc(dom, includeCommonNS, false);
    }

    public static Element initializeResponseDoc(Document dom, boolean includeCommonNS, boolean includeExtraNS)
    {
        // The new root element is appended to dom, so dom must not yet have a document element;
        // the DOM rejects a second one.
        Element ds = dom.createElement("ds:dataSource");
        if (includeCommonNS)
        {
            addCommonNS(ds);
        }
        if (includeExtraNS)
        {
            addExtraNS(ds);
        }
        // Version attributes are added whatever the two flags are.
        decorateVersion(ds);
        dom.appendChild(ds);

        return ds;
    }

    /**
     * setting of some commonly used namespaces to dataSource element
     * 
     * @param ds
     */
    private static void addCommonNS(Element ds)
    {
        // build namespaces on data source element
        boolean setDefaultHtmlNsToXhtml = Config.getInstance().getRDMDefaultHtmlNamespace();
        for (PubResourceBase06.PubResourceXmlNs ns : PubResourceBase06.PubResourceXmlNs.values())
        {
            // When the configuration flag is set, the H namespace becomes the default xmlns
            // declaration instead of being bound to its own prefix. Every other constant always
            // gets its own prefix.
            if (setDefaultHtmlNsToXhtml && PubResourceBase06.PubResourceXmlNs.H == ns)
            {
                ds.setAttribute("xmlns", ns.getNamespaceUri());
            }
            else
            {
                ds.setAttribute(ns.getTagName(), ns.getNamespaceUri());
            }
        }
    }

    private static void addExtraNS(Element ds)
    {
        ds.setAttribute("xmlns:process", "http://galbenia.net/xmlns/alm/rm/document/v0.1");
        ds.setAttribute("xmlns:bpmn20", "http://www.omg.org/bpmn20");
        ds.setAttribute("xmlns:revision", PublishServiceUtil.PubNS.REVISION.getNamespaceUri());

        ds.setAttribute("xmlns:screenflow", "http://galbenia.net/xmlns/alm/rm/screenflow/v0.1");
        // Add attributes for sketch types
        ds.setAttribute("xmlns:uisketch", PublishServiceUtil.PubNS.UISKETCH.getNamespaceUri());
        ds.setAttribute("xmlns:widget", PublishServiceUtil.PubNS.WIDGET.getNamespaceUri());

        ds.setAttribute("xmlns:storyboard", "http://galbenia.net/xmlns/alm/rm/storyboard/v0.1");

        // Add USECASEDIAGRAM and USECASE namespace
        ds.setAttribute("xmlns:" + PubType.USECASEDIAGRAM.singular.toLowerCase(),
                "http://galbenia.net/xmlns/alm/rm/" + PubType.USECASEDIAGRAM.singular.toLowerCase() + "/v0.1");
        ds.setAttribute("xmlns:" + PubType._USECASE.singular.toLowerCase(),
                "http://galbenia.net/xmlns/alm/rm/" + PubType._USECASE.singular.toLowerCase() + "/v0.1");

    }

    public static void decorateVersion(Element ds)
    {
        // The same three fixed attributes are written on every root that initializeResponseDoc
        // builds.
        ds.setAttribute("appId", "RRC");
        ds.setAttribute("vMajor", "70");
        ds.setAttribute("vMinor", "00");
    }

    private static boolean isInternalUserAgent(RestParams context)
    {
        // A missing user agent counts as internal. A present one counts as internal only if it
        // contains the fixed client marker checked below.
        String ua = context.getUserAgent();
        if (ua != null)
        {
            if (ua.indexOf("JazzHttpClient") >= 0)
                return true;
            else
                return false;
        }
        return true;
    }

    public static void setEmptyXMLResponse(HttpResponse response, int totalCount)
    {
        Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);

        Element ds = initializeResponseDoc(artifactDOM);

        // The count goes on the otherwise empty root, and the document is then sent with status
        // 200 through setResponse.
        ds.setAttribute("totalCount", totalCount + "");

        setResponse(response, artifactDOM);

    }

    
    /**
     * Render the given uri to a meaningful format
     * 
     * @param context
     * @param uri
     * @param artifactType
     * @param eTag
     * 
     * @return
     * @throws Exception
     */
    public static String generateImageRendering(RequestScope06 context,
            String uri, String artifactType, String eTag, Tracer _tracer_)
        throws Exception
    {
        String _source = Tracer.getSource(RequestResponseUtils.class, "generateImageRendering");
        _tracer_.call(_source, uri, artifactType, eTag);

        String renderStr = null;

        // The render URL starts from the configured front-side URL followed by the converter
        // proxy's fronting name.
        StringBuffer renderImg = new StringBuffer(
                com.ibm.rdm.fronting.server.util.Config.getInstance().
                    getRDMFrontSideURL());
        renderImg.append("/")
                .append(RRCConstants.Service.ConverterProxy.getFrontingName())
                .append("/render?resourceURL=").append(uri)
                .append("&contentType=%23").append(artifactType)
                .append("&doSuppressHtmlCreation=").append("true");
        // A configuration resolved for this specific URI wins. The scope's own configuration is
        // the fallback, and with neither the URL carries no configuration parameter.
        ReportingConfiguration  config = context.resolveLocalConfiguration(uri);
        if(config == null)
            config = context.getConfiguration();
        if(config != null) {
            renderImg.append("&");
            // Global configurations use the Configuration-Context parameter name and local ones
            // use vvc.configuration, with the same URI value in both cases.
            if(config.isGlobal()) {
                renderImg.append("Configuration-Context");
            } else {
                renderImg.append("vvc.configuration");
            }
            renderImg.append("=");
            renderImg.append(config.getUri());
        } 
        // These fixed parameters always end the URL, whether or not a configuration was added.
        renderImg.append("&private=true")
                .append("&accept=*");

        renderStr = renderImg.toString();
        _tracer_.debug("Renderer request: " + renderStr);
        _tracer_.endCall(_source);
        return renderStr;
    }
    public static String generateImageRendering(RequestScope06 context,
            DescribeInfo info,ReportingTracer tracer)
            throws Exception
    {
        // The describe info's format is passed as the artifact type.
        return generateImageRendering(context,info.uri,info.format,info.eTag, tracer);
    }
    final static String getArtifactType(String artifactURI, String format,
            List<String> objectTypeRoles, RequestContext06 context)
    {
        String artifactType = "";
        // Materialized views and views are checked before the format, so such a URI is classed as
        // collection whatever its format is.
        if (OSLC20ContentHandler.isMaterializedViewURI(artifactURI) ||
            // GCM rendering artifact type is collection
            isViewUri(artifactURI))
        {
            PublishService.logger.debug("View detected: " +artifactURI);
            return "collection";
        }
        else if (format == null)
        {
            // Hope for the best
            PublishService.logger.debug("Null format passed for " + artifactURI);
            // A null format falls back to text instead of failing.
            return "text";
        }
        else
        {
            // This comparison is exact and case-sensitive, while every later branch ignores case.
            // For example, "usecasediagram" does not match here and ends as text.
            if (format.equals("UseCaseDiagram"))
            {
                artifactType = "usecasecontext";

            }
            else if (format.equalsIgnoreCase(PubType.UIPART.format))
            {
                artifactType = "uipart";
            }
            else if (format.equalsIgnoreCase(PubType.UISKETCH.format))
            {
                artifactType = "uisketch";
            }
            else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format))
            {
                artifactType = "screenflow";
            }
            else if (format.equalsIgnoreCase(PubType.STORYBOARD.format))
            {
                artifactType = "storyboard";
            }
            else if (format.equalsIgnoreCase(PubType.TEXT.format))
            {
                // If it's a text type, check if its one of the GlossaryTerm
                // OTRs, and if so, return the more specific term type
                if (objectTypeRoles.contains(RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm"))
                {
                    String requestServiceName = context.getServiceName();
                    // When the context has no service name, it is taken from the last segment of
                    // the request URI and uppercased.
                    if ((requestServiceName == null) || requestServiceName.isEmpty())
                    {
                        requestServiceName = getRequestServiceName(context.getScope().getRequest()).toUpperCase();
                    }

                    if (PubType.TERM.plural.toUpperCase().equals(requestServiceName))
                    {
                        artifactType = "term";
                    }
                    else
                    {
                        artifactType = "text";
                    }
                }
                else
                {
                    artifactType = "text";
                }
            }
            else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format)
            || format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format))
            {
                artifactType = "definitions";
            }
            else if (format.equalsIgnoreCase(PubType.COLLECTION.format))
            {
                artifactType = "collection";
            }
            else if (format.equalsIgnoreCase(PubType.MODULE.format))
            {
                // Module is the only branch that returns a PubType singular name instead of a
                // fixed literal.
                artifactType = PubType.MODULE.singular;
            }
            else if (format.equalsIgnoreCase(PubType.WRAPPER.format))
            {
                artifactType = "wrapper";
            }
            else
            {
                // Any format not matched above is treated as text.
                artifactType = "text";
            }
        }

        PublishService.logger.debug("Artifact format : " + format);
        PublishService.logger.debug("         type   : " + artifactType);
        return artifactType;
    }

    final static boolean isArtifactTypeValid(String serviceName,String artifactType)
    {
        boolean status = true;
        // For rrc/requirements and rrc/terms, return true
        // For all others return true only if query artifact type matches
        // service name plural
        if ((serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0)
                && (serviceName.compareTo(PubType.TERM.plural.toUpperCase()) != 0))
        {

            try
            {

                // For other services the artifact type must name a PubType constant whose
                // uppercased plural equals the service name. For example, "uisketch" is valid only
                // when the service name equals the uppercased plural of UISKETCH.
                PubType type = PubType.valueOf(artifactType.toUpperCase());
                if (serviceName.compareTo(type.plural.toUpperCase()) != 0)
                {
                    status = false;
                }
            }
            catch (Exception e)
            {
                // An artifact type that names no PubType constant makes valueOf throw, and a null
                // one fails on toUpperCase. Both are logged and reported as invalid.
                PublishService.logger.error(e.getMessage(),e);
                status = false;
            }
        }

        return status;
    }


    public static boolean isViewUri(String artifactURI) {
        if (artifactURI == null)
        {
            return false;
        }
        // Null gives false. Otherwise only a prefix match against the Views fronting URL counts.
        return artifactURI.startsWith(RRCConstants.Service.Views.getFrontingUrl());
    }
    public static boolean isReviewUri(String artifactURI){
        if (artifactURI == null)
        {
            return false;
        }
        // The prefix is built from the configured front-side URL plus the Reviews fronting name.
        String s = Config.getInstance().getRDMFrontSideURL()+"/"+
            RRCConstants.Service.Reviews.getFrontingName();
        return artifactURI.startsWith(s); 
    }
    private final static String getRequestServiceName(HttpRequest request)
    {
        String serviceName = request.getRequestLine().getUri();

        serviceName =
                serviceName.replaceFirst("\\/\\*", "").replaceFirst("\\?.*", "").replaceFirst(".*/", "");

        return serviceName;
    }

    /**
     * The "../.." replacement has to run first; otherwise the ".." pass would consume both halves
     * and yield the front-side URL twice. Both passes replace every occurrence. For example,
     * "../../x" becomes the server URI followed by "/x", and "../x" becomes the front-side URL
     * followed by "/x".
     */
    public static String replaceRelativeUrlReferences(String resourceUri)
    {
        // check for urls using /.. & convert these to full JTS urls
        resourceUri = resourceUri.replace("../..", Config.getInstance().getRmURI().toServer());
        // check for urls using /.. & convert these to full url
        resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
        return resourceUri;
    }
}
