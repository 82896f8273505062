/*
 * Turns calls on a service interface into HTTP requests to a repository server and turns the
 * replies back into return values or exceptions. The constructor creates a dynamic proxy over the
 * service interface, and a ServiceInvocationHandler built around this instance receives the
 * proxy's calls, which invoke then dispatches. Object methods are answered locally. Content
 * services move raw content with GET and PUT, modelled REST services map get/put/post method names
 * onto URLs, and every other call is marshalled as a SOAP request and posted to the service URL.
 * Each request goes through executeCancelableHttpMethod, and failures are mapped onto the
 * interface method's declared exceptions by getAppropriateException.
 */
package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.MarshallingExceptionReasonCode;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.transport.AbstractTeamService;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.IAbortableHttpRequest;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;
import com.ibm.team.repository.common.transport.ServiceMethodInvocationError;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceCallContextImpl;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.common.transport.internal.services.Response;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.internal.nls.Messages;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.eclipse.core.runtime.OperationCanceledException;
import org.xmlsoap.schemas.soap.envelope.Envelope;
import org.xmlsoap.schemas.soap.envelope.Fault;

/**
 * Client-side implementation of remote services.
 *
 * Instances of RemoteTeamServices are proxies that use dynamic invocation to invoke remote methods.
 */
public class RemoteTeamService extends AbstractTeamService {

    /**
     * Used for the warnings from validateURL and for the debug trace written when a SOAP reply
     * cannot be demarshalled.
     */
    private static final Log logger = LogFactory.getLog(RemoteTeamService.class.getName());

    // Add this to the User-Agent
    private final static String UserAgent = RemoteTeamService.class.getName();

    // JVM system property to enable or disable response GZIP.
    // Set it to anything other than "true" to disable it.
    private final static String UseGzipProperty = "com.ibm.team.repository.common.services.UseGzip"; //$NON-NLS-1$
    /**
     * System property name read by getCachedContentUploadSize on every content put, so it can be
     * changed while the JVM runs.
     */
    private final static String ContentUploadCachingMaximum = "com.ibm.team.repository.transport.client.contentUploadCacheMaximum"; //$NON-NLS-1$

    // Are we using GZIP?
    private static final boolean UseGzip = getUseGzip(UseGzipProperty);

    /** Precomputed for faster performance */
    private static Method objectEquals;
    /** Precomputed for faster performance */
    private static Method objectHashCode;
    /** Precomputed for faster performance */
    private static Method objectToString;

    private static boolean getUseGzip(String property) {
        // An unset property defaults to "true". Boolean.valueOf is true only for "true" in any
        // letter case, so any other value, such as "yes" or "1", turns gzip off.
        String value = System.getProperty(property, "true"); //$NON-NLS-1$
        return Boolean.valueOf(value);
    }

    /**
     * Caches the three Object methods so that invoke can recognise them by Method equality before
     * any remote dispatch.
     */
    private static void initialize() {
        try {
            // These methods always exist on Object, so the catch below only satisfies the checked
            // NoSuchMethodException.
            objectEquals = Object.class.getMethod("equals", new Class[]{Object.class}); //$NON-NLS-1$
            objectHashCode = Object.class.getMethod("hashCode"); //$NON-NLS-1$
            objectToString = Object.class.getMethod("toString"); //$NON-NLS-1$
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        // Runs before any instance exists, so the cached Method fields are set before invoke can
        // be called.
        initialize();
    }

    private final RemoteTeamServer remoteTeamServer;
    /**
     * The proxy handed out by getImplementation. handleEquals compares against it by identity.
     */
    private final Object implementation;
    private final InvocationHandler invocationHandler;
    private final String serviceClassName;
    /**
     * Computed once from the proxy's interfaces. Together with isModelledRestService it decides
     * the route in invoke, and the content check is tested first when both are true.
     */
    private final boolean isContentService;
    private final boolean isModelledRestService;
    /**
     * Sent as Accept-Charset and used to encode the form body of modelled REST posts.
     */
    private final String charsetEncoding = HttpUtil.CharsetEncoding.UTF8.toString();

    // Avoids repeated validation of the same URL; warnings are logged once per URL
    private static volatile String lastCheckedUrlString = null;

    public RemoteTeamService(RemoteTeamServer remoteTeamServer, Class<?> serviceClass,
            ClassLoader serviceClassLoader, String version, List<ComponentConfiguration> components) {
        // The superclass must be set up first, because the proxy below is built from
        // getServiceClassLoader and getServiceClass.
        super((Class) serviceClass, serviceClassLoader, version, components);
        this.remoteTeamServer = remoteTeamServer;
        invocationHandler = new ServiceInvocationHandler(this);
        // The proxy implements only the service interface and is defined in the service's class
        // loader. Calls on it reach invocationHandler.
        implementation= Proxy.newProxyInstance(getServiceClassLoader(), new Class[]{getServiceClass()}, invocationHandler);
        // Testing the proxy with instanceof tells whether the service interface extends these
        // marker interfaces.
        isContentService = (implementation instanceof ITeamContentService);
        isModelledRestService = (implementation instanceof ITeamModelledRestService);
        serviceClassName = getServiceClass().getName();
        // validateURL only logs warnings, so a doubtful repository URL does not stop construction.
        validateURL(remoteTeamServer.getRepositoryURL());
    }

    @Override
    public Object getImplementation() {
        // Returns the proxy rather than this object. Callers use the service through it.
        return implementation;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (remoteTeamServer == null) {
            throw new IllegalStateException("ITeamServer is disposed"); //$NON-NLS-1$
        }
        // Object methods are matched first so a proxy can be compared, hashed and printed without
        // a network round trip; equals is identity against the proxy.
        if (method.equals(objectEquals)) return handleEquals(args[0]);
        // Answered locally from this handler object, so each proxy hashes like the one
        // RemoteTeamService that created it.
        if (method.equals(objectHashCode)) return handleHashCode();
        if (method.equals(objectToString)) return handleToString();
        // Content services support only two operations: get takes the URI string and returns
        // TeamContent, and put takes a TeamContent and returns null.
        if (isContentService) {
            if (method.getName().equals("get")) { //$NON-NLS-1$
                return invokeContentGet((String)args[0]);
            } else if (method.getName().equals("put")) { //$NON-NLS-1$
                invokeContentPut((TeamContent)args[0]);
                return null;
            } else {
                throw new RuntimeException(NLS.bind(
                        "Method \"{0}\" is not supported because content services only support get and put.", method.getName())); //$NON-NLS-1$
            }
        }
        // If using modelled rest services
        if (isModelledRestService) {
            // Modelled REST methods take at most one argument. A method with no arguments passes
            // null along.
            Object arg = null;
            if (args != null && args.length != 0) {
                arg = args[0];
            }
            return invokeModelledRestService(method, arg);
        }
        // The superclass looks the method up by name only. The toString comparison below then
        // checks the full signature, so a same-named method with other parameter or return types
        // is rejected instead of being sent.
        Method testMethod = getMethod(method.getName());
        if (testMethod == null) {
            throw new RuntimeException(NLS.bind("Method \"{0}\" is not supported because it was not found.", method.getName())); //$NON-NLS-1$
        }
        if (!method.toString().equals(testMethod.toString())) {
            throw new RuntimeException(NLS.bind("Method is not supported: {0}", method.getName())); //$NON-NLS-1$
        }
        return executeMethod(method, args);
    }

    private String getURL() {
        // The repository path is used as a prefix as it stands. For example, "/jazz/" and
        // interface a.b.IFoo give "/jazz/service/a.b.IFoo".
        String repoPath = remoteTeamServer.getRepositoryPath();
        return  repoPath+"service/"+serviceClassName; //$NON-NLS-1$
    }

    /**
     * An invocation for service interfaces marked with the ModelledRestService annotation.
     * @param method the service method to invoke.
     * @param argument the single argument representing a wrapper for this method call.
     * @return the result represented by the class that is the return type of the service method.
     * @throws throwable as declared by the service method.
     */
    private Object invokeModelledRestService(Method method, Object argument) throws Throwable {
        // A null argument is accepted for methods without parameters. Any other argument must be a
        // wrapper, so that ParameterWrapperHandler can read its fields.
        if (argument != null && !(argument instanceof IParameterWrapper)) {
            throw new RuntimeException("parameter to method should be an instance of IParameterWrapper"); //$NON-NLS-1$
        }

        String methodName = method.getName();

        //This variable can be HttpGet, HttpPost or HttpPut depending on the type of the called method
        HttpRequestBase httpMethod = null;

        //This variable is used to check whether we send the arguments in URL (get/put) or POST body
        boolean isPost = methodName.startsWith("post"); //$NON-NLS-1$

        // The declared parameter type, not the runtime class of the argument, tells the handler
        // which fields to encode. It is null for no-argument methods.
        Class<?> parameterType = (method.getParameterTypes().length > 0) ? method.getParameterTypes()[0] : null;
        // isPost makes the handler build a form body instead of a URL query string.
        String queryString = ParameterWrapperHandler.createQueryString(parameterType, (IParameterWrapper) argument, isPost);

        //create the request based on methodName and arguments

        if (methodName.startsWith("get") || methodName.startsWith("put")) { //$NON-NLS-1$ //$NON-NLS-2$
            // Strips the three-letter verb and lowercases the next letter, so getFooBar calls
            // ".../service/<interface>/fooBar".
            String uriString = getURL() + "/" + lowerFirst(methodName.substring(3)); //$NON-NLS-1$

            // A blank query adds nothing. A query that already starts with '?' is appended as is,
            // and otherwise the '?' is inserted.
            if (queryString != null && !queryString.trim().isEmpty()) {
                if (queryString.charAt(0) == '?') {
                    uriString += queryString;
                } else {
                    uriString += '?' + queryString;
                }
            }

            if (methodName.startsWith("get")){ //$NON-NLS-1$
                //create HttpGet
                httpMethod = new HttpGet(uriString);
            } else {
                //create HttpPut
                httpMethod = new HttpPut(uriString);
            }
        } else if (methodName.startsWith("post")) { //$NON-NLS-1$
            //create HttpPost
            methodName = methodName.substring(4);
            // For example, postFooBar becomes fooBar, and the form body carries the parameters.
            methodName = lowerFirst(methodName);
            httpMethod = new HttpPost(getURL() + "/" + methodName); //$NON-NLS-1$
            isPost = true;
        } else {
            // Any method name without one of the three verbs is rejected before a request is
            // built.
            throw new RuntimeException("method should start with 'get', 'put' or 'post'"); //$NON-NLS-1$
        }

        // The same agent string is set under both header names.
        httpMethod.setHeader("User-Agent", UserAgent); //$NON-NLS-1$
        httpMethod.setHeader("http.useragent", UserAgent); //$NON-NLS-1$
        httpMethod.setHeader("Accept", HttpUtil.MediaType.XML.toString()); //$NON-NLS-1$
        httpMethod.setHeader("Accept-Charset", charsetEncoding); //$NON-NLS-1$
        TransportUtils.setAcceptLanguageHeader(httpMethod);
        addUseridHeader(httpMethod);
        addServiceVersionHeader(httpMethod);

        // The encoded parameters become a form-urlencoded body in the charset named by
        // charsetEncoding, wrapped as a repeatable entity.
        if (isPost) {
            BufferedHttpEntity requestEntity = new BufferedHttpEntity(new ByteArrayEntity(queryString.getBytes(charsetEncoding), ContentType.APPLICATION_FORM_URLENCODED));
            ((HttpPost)httpMethod).setEntity(requestEntity);
        }

        Throwable throwable = null;
        CloseableHttpResponse response = null;
        try {
            // The two true flags are passed through as handle404 and wrapIOException to the
            // server's executeMethod.
            response = executeCancelableHttpMethod(httpMethod, true, true).getResponse();
        } catch (Throwable t) {
            // A server-side TeamServiceException that carries a cause is unwrapped, so the
            // server's own exception is checked against the declared types rather than the
            // transport wrapper.
            if (t instanceof TeamServiceException && ((TeamServiceException)t).getCause() != null && ((TeamServiceException)t).isFromServer()) {
                throwable = t.getCause();
            } else {
                throwable = t;
            }
        }

        if (throwable != null) {
            if (response != null) {
                HttpClientUtils.closeQuietly(response);
            }
            // Transport failures are mapped and thrown before any attempt to read a body.
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }

        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

        Response serviceResponse = null;
        try {
            // A reply with null content fails here with a MarshallingException that names the
            // request URI. It is caught below and mapped like any other failure.
            InputStream responseStream = utilGetResponseBodyAsStream(response, httpMethod.getRequestLine().getUri());
            Envelope envelope = (Envelope)webServicesMarshaller.demarshalInputStreamToObject(responseStream);
            if (envelope == null) {
                // With no envelope, the value comes from thrownAwayResult for the declared return
                // type. The finally block still closes the response.
                return thrownAwayResult(method.getReturnType());
            }

            serviceResponse = envelope.getBody().getResponse();

            Fault fault = envelope.getBody().getFault();
            // A fault takes precedence over any response element. If neither is present, the call
            // fails with a TeamServiceException.
            if (fault != null) {
                throwable = constructExceptionFromFault(fault);
            } else if (serviceResponse == null) {
                throwable = new TeamServiceException("no SOAP response received"); //$NON-NLS-1$
            }
        } catch (Throwable t) {
            throwable = t;
        } finally {
            if (response != null) {
                HttpClientUtils.closeQuietly(response);
            }
        }

        if (throwable != null) {
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }

        // Converts the SOAP response element into an instance of the method's declared return
        // type.
        return webServicesMarshaller.getResponseReturnValue(serviceResponse, method.getReturnType());
    }

    private InputStream utilGetResponseBodyAsStream(HttpResponse response, String requestUri) throws MarshallingException, IOException {
        // Only a null stream is rejected. The stream is returned as read, with no decompression.
        InputStream responseStream = response.getEntity().getContent();
        if (responseStream == null) {
            String message = NLS.bind(Messages.getServerString("ClientHttpUtil.EmptyResponse"), requestUri); //$NON-NLS-1$
            throw new MarshallingException(MarshallingExceptionReasonCode.CANNOT_DEMARSHAL_LITERAL, message);
        }
        return responseStream;
    }

    private TeamContent invokeContentGet(String uri) throws IOException, TeamRepositoryException {
        // The URI from the caller is appended after the service URL with a slash, such as
        // ".../service/<interface>/some/item".
        HttpGet method = new HttpGet(getURL() + "/" + uri); //$NON-NLS-1$
        method.setHeader("User-Agent", UserAgent); //$NON-NLS-1$
        method.setHeader("Accept-Charset", charsetEncoding); //$NON-NLS-1$
        TransportUtils.setAcceptLanguageHeader(method);
        addUseridHeader(method);
        addServiceVersionHeader(method);

        boolean releaseConnection = true;
        CloseableHttpResponse response = null;
        long contentLen = -1;
        try {
            // handle404 is false here, and a 404 status is handled just below.
            response = executeCancelableHttpMethod(method, false, true).getResponse();
            int status = response.getStatusLine().getStatusCode();
            if (status == 404) {
                // Turns the 404 reply body into an ItemNotFoundException. Every path through that
                // method ends in a throw.
                throwNotFoundException(response, method.getRequestLine().getUri());
            }
            // Content-Length is optional. When it is absent, the size stays -1 and is passed on
            // unchanged.
            Header header = response.getFirstHeader("Content-Length"); //$NON-NLS-1$
            if (header != null) {
                contentLen = Long.parseLong(header.getValue());
                // TeamContent stores the size as an int, so a length such as 3000000000 is
                // rejected rather than truncated by the cast below.
                if (contentLen > Integer.MAX_VALUE) {
                    throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.ExceedsMaximumLength"), Long.valueOf(contentLen))); //$NON-NLS-1$
                }
            }
            // Content-Type and Last-Modified are both required, and a reply missing either fails
            // with an IOException naming the header.
            header = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
            if (header == null) {
                throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.MissingHeader"), "Content-Type")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            String contentType = header.getValue();
            header = response.getFirstHeader("Last-Modified"); //$NON-NLS-1$
            if (header == null) {
                throw new IOException(NLS.bind(Messages.getServerString("RemoteTeamService.MissingHeader"), "Last-Modified")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // DateUtils parses the standard HTTP date formats used in Last-Modified.
            Timestamp lastModified = new Timestamp((DateUtils.parseDate(header.getValue())).getTime());

            // The stream owns the connection from here on, so it is not released below
            ReleasingAndAbortingInputStream in = new ReleasingAndAbortingInputStream(response.getEntity());
            TeamContent result = new TeamContent(uri)
                    .setInputStream(in)
                    .setSize((int)contentLen)
                    .setContentType(contentType)
                    .setLastModified(lastModified);
            // Cleared only after the stream and result are fully built, so any exception up to
            // here still closes the response in the finally block.
            releaseConnection = false;
            return result;
        } catch (IOException ex) {
            throw ex;
        } finally {
            // Runs on every failure path, including the exceptions thrown for 404, an oversized
            // length and missing headers.
            if (releaseConnection && response != null) {
                HttpClientUtils.closeQuietly(response);
            }
        }
    }

    //normally this will not return, but the construct above handles the case that it does.
    private void throwNotFoundException(CloseableHttpResponse response, String requestUri) throws IOException, ItemNotFoundException {

        // A 404 body may hold a SOAP fault that describes what was missing, so the reply is read
        // as an envelope.
        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

        InputStream responseStream = null;
        try {
            if (response.getEntity() != null) {
                responseStream = response.getEntity().getContent();
            }

            Envelope envelope = null;
            if (responseStream != null) {
                try {
                    // A body that cannot be demarshalled leaves envelope null, which leads to the
                    // plain ItemNotFoundException below.
                    envelope = (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);
                } catch (MarshallingException e) {
                    //this should be impossible
                }
            }

            // An empty or unreadable body gives an ItemNotFoundException carrying only the request
            // URI.
            if (envelope == null) {
                throw new ItemNotFoundException(requestUri);
            }

            Throwable throwable = null;
            Fault fault = envelope.getBody().getFault();
            if (fault != null) {
                throwable = constructExceptionFromFault(fault);
            }

            if (throwable == null) {
                //if the envelope exists but we can't demarshal a fault
                throw new ItemNotFoundException(requestUri);
            }

            // A decoded ItemNotFoundException from the server is rethrown as is. Any other decoded
            // fault becomes the cause of a new ItemNotFoundException for the URI.
            if (throwable instanceof ItemNotFoundException) {
                throw (ItemNotFoundException)throwable;
            }

            throw new ItemNotFoundException(requestUri, throwable);
        } finally {
            // The response is closed whichever exception leaves this method.
            if (response != null) {
                HttpClientUtils.closeQuietly(response);
            }
        }
    }

    /**
     * This method allows the uploaded content to be cached.  Its value is
     * adjustable by JVM property so that the value can be changed without a
     * source modification.  The default is one million bytes.
     *
     * @return Number of bytes to cache for accurate content length determination
     */
    private int getCachedContentUploadSize() {
        // Integer.getInteger falls back to 1000000 when the property is unset or not a valid
        // integer.
        return Integer.getInteger(ContentUploadCachingMaximum, 1000000);
    }

    private void invokeContentPut(TeamContent teamContent) throws IOException,
            TeamRepositoryException {

        // The target is the service URL plus the content's own URI, as in invokeContentGet.
        HttpPut method = new HttpPut(getURL() + "/" + teamContent.getURI()); //$NON-NLS-1$

        addUseridHeader(method);
        addServiceVersionHeader(method);
        method.setHeader("User-Agent", UserAgent); //$NON-NLS-1$
        TransportUtils.setAcceptLanguageHeader(method);

        int contentSize = teamContent.getSize();
        String contentType = teamContent.getContentType();
        // Content without a type is sent with the library's default text content type.
        if (contentType == null) {
            contentType = ContentType.DEFAULT_TEXT.toString();
        }

        HttpEntity requestEntity;

        // Only sizes from 1 up to one less than the limit are buffered in memory. With the default
        // limit, a 5000-byte upload is read fully so Content-Length is exact, while sizes of 0,
        // negative sizes or 1000000 and above are streamed.
        if (contentSize > 0 && contentSize < getCachedContentUploadSize()) {
            //  Create a sized underlying entity for the input stream
            InputStreamEntity inputStreamEntity = new InputStreamEntity(teamContent.getInputStream(), contentSize);
            inputStreamEntity.setContentType(contentType);
            // Cache entire stream so that content length header is properly set
            requestEntity = new BufferedHttpEntity(inputStreamEntity);
        } else {
            // TODO:  Consider a method to set requires content length or not (shy of just adding it here as a hack)
            InputStreamEntity inputStreamEntity = new InputStreamEntity(
                    new BufferedInputStream(teamContent.getInputStream(), 16384),
                    contentSize);
            inputStreamEntity.setContentType(contentType);
            requestEntity = inputStreamEntity;
        }

        method.setEntity(requestEntity);

        // Add last-modified header.
        String lastModified = DateUtils.formatDate(teamContent.getLastModified());
        // The timestamp is formatted as an HTTP date, the same form that invokeContentGet parses.
        method.addHeader("Last-Modified", lastModified); //$NON-NLS-1$

        CloseableHttpResponse response = null;
        try {
            // The reply body is not read. Only success or an exception matters, and the response
            // is always closed.
            response = executeCancelableHttpMethod(method, true, false).getResponse();
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (response != null) {
                HttpClientUtils.closeQuietly(response);
            }
        }
    }

    /**
     * Handles plain service methods: it marshals the call into a SOAP request, posts it, and turns
     * the returned envelope into a value or an exception.
     */
    private Object executeMethod(Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        String interfaceName = method.getDeclaringClass().getName();
        Class[] parameterTypes = method.getParameterTypes();
        WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        Throwable throwable = null;

        Response serviceResponse = null;
        try {
            // The whole request is marshalled into memory first, so invokePost can send it as one
            // buffered body.
            webServicesMarshaller.marshalServiceRequest(methodName, interfaceName, parameterTypes, args, 0, byteArrayOutputStream);
            Envelope envelope = invokePost(webServicesMarshaller, byteArrayOutputStream);
            if (envelope == null) {
                // With no envelope, the value comes from thrownAwayResult for the declared return
                // type, as in the modelled REST path.
                return thrownAwayResult(method.getReturnType());
            }

            serviceResponse = envelope.getBody().getResponse();

            Fault fault = envelope.getBody().getFault();
            // Checks run in order: a fault first, then a missing response, then a response element
            // for another method. For example, a call to fetch answered by store fails with an
            // unexpected-response error.
            if (fault != null) {
                throwable = constructExceptionFromFault(fault);
            } else if (serviceResponse == null) {
                throwable = new TeamServiceException(Messages.getServerString("RemoteTeamService.NoResponse")); //$NON-NLS-1$
            } else if (!serviceResponse.getMethod().equals(methodName)) {
                throwable = new TeamServiceException(NLS.bind(Messages.getServerString("RemoteTeamService.UnexpectedResponse"), methodName, serviceResponse.getMethod())); //$NON-NLS-1$
            }
        } catch (Throwable t) {
            // Marshalling errors and failures from invokePost are mapped in the same way as
            // decoded faults.
            throwable = t;
        }

        if (throwable != null) {
            throw getAppropriateException(throwable, method.getExceptionTypes());
        }

        // Converts the response element into an instance of the method's declared return type.
        return webServicesMarshaller.getResponseReturnValue(serviceResponse, method.getReturnType());
    }

    private Envelope invokePost(WebServicesMarshaller webServicesMarshaller,
            ByteArrayOutputStream byteArrayOutputStream)
    throws Throwable {

        // The body is sent as text/xml with no charset parameter.
        BufferedHttpEntity requestEntity = new BufferedHttpEntity(
                new ByteArrayEntity(byteArrayOutputStream.toByteArray(), ContentType.create("text/xml", (Charset)null))); //$NON-NLS-1$
        HttpPost postMethod = new HttpPost(getURL());
        postMethod.setHeader("User-Agent", UserAgent); //$NON-NLS-1$
        TransportUtils.setAcceptLanguageHeader(postMethod);

        if (postMethod.getFirstHeader("Accept") == null) { //$NON-NLS-1$
            postMethod.setHeader("Accept", HttpUtil.MediaType.XML.toString()); //$NON-NLS-1$
        }
        if (postMethod.getFirstHeader("Accept-Charset") == null) { //$NON-NLS-1$
            postMethod.setHeader("Accept-Charset", charsetEncoding); //$NON-NLS-1$
        }
        addUseridHeader(postMethod);
        // The marshaller version header is added only on this SOAP path.
        addMarshallingHeader(postMethod);
        addServiceVersionHeader(postMethod);

        // Asks for a gzip reply only when enabled. demarshallEnvelope decompresses based on the
        // reply's Content-Encoding, not on this flag.
        if (UseGzip) {
            postMethod.setHeader("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        postMethod.setEntity(requestEntity);

        CloseableHttpResponse response = null;
        HttpClientContext context = null;
        try {
            RequestResponsePair method = executeCancelableHttpMethod(postMethod, true, true);
            response = method.getResponse();
            // The context is kept so that redirects followed by the client can be listed if
            // demarshalling fails.
            context = method.getContext();

            // The envelope is fully demarshalled before the finally block closes the response, so
            // the returned object does not depend on the open stream.
            return demarshallEnvelope(webServicesMarshaller, response, postMethod.getRequestLine().getUri());
        } catch (MarshallingException ex) {
            StringBuilder trace = new StringBuilder();
            // The debug trace lists the request line and headers, any redirect locations, and the
            // response status and headers.
            trace.append(String.format("%n==> REQUEST URI: %s%n", postMethod.getRequestLine().toString())); //$NON-NLS-1$
            for (Header h : postMethod.getAllHeaders()) {
                trace.append(String.format("===> REQUEST HEADER: %s: %s%n", h.getName(), h.getValue())); //$NON-NLS-1$
            }
            if (context != null) {
                List<URI> redirectLocations= context.getRedirectLocations();
                if (redirectLocations != null) {
                    for (URI redirecting : redirectLocations) {
                        trace.append(String.format("==> REDIRECTING GET: %s%n", redirecting)); //$NON-NLS-1$
                    }
                }
            }
            trace.append(String.format("==> RESPONSE: %s%n", response.getStatusLine())); //$NON-NLS-1$
            for (Header h : response.getAllHeaders()) {
                trace.append(String.format("===> RESPONSE HEADER: %s: %s%n", h.getName(), h.getValue())); //$NON-NLS-1$
            }
            logger.debug(trace);
            /**
             * Since a MarshallingException may be thrown from the demarshaller,
             * an exception must be thrown here. Should a connection exception
             * exists, an exception may already be thrown and not be caught here.
             */
            throw new MarshallingException(ex);
        } finally {
            if (response != null) {
                HttpClientUtils.closeQuietly(response);
            }
        }
    }

    /**
     * Wraps one HTTP exchange with cancellation support and authentication-challenge handling, and
     * returns the request with its response and context.
     */
    private RequestResponsePair executeCancelableHttpMethod(final HttpRequestBase request, boolean handle404, boolean wrapIOException) throws IOException, TeamServiceException {

        // Stays 500 only if the server call throws before returning a status.
        int status = 500;        // Default to 500 error
        AuthenticationException authEx = null;

        // Set description and initiate a tear down of HTTP connection if canceled
        TeamServiceCallContextImpl.setUpCall(new IAbortableHttpRequest() {

            public String getURI() {
                return request.getRequestLine().getUri();
            }

            public void abort() {
                request.abort();
            }
        });
        RequestResponsePair method= new RequestResponsePair(request);

        try {
            // The server performs the actual request and stores the response in method.
            status = remoteTeamServer.executeMethod(this, method, handle404, wrapIOException);
        } catch (AuthenticationException e) {
            // An authentication failure is treated as 401 and handed to the OAuth handling. If
            // that still yields 401, the original AuthenticationException is rethrown after
            // teardown.
            status = 401;
            try {
                status = OAuthUtil.handleOAuthChallenge(status, remoteTeamServer, method, remoteTeamServer.getOAuthHandler());
                if (status == 401) {
                    authEx = e;
                }
            } catch (Exception ex) {
                // Errors from the OAuth handling become a TeamServiceException that keeps their
                // status code, or -1 when they carry none.
                int statusCode = -1;
                if (ex instanceof TeamServiceException) {
                    statusCode = ((TeamServiceException) ex).getStatusCode();
                }
                throw new TeamServiceException(ex.getMessage(), ex, statusCode);
            }
        } finally {
            // Clear description of this call
            TeamServiceCallContextImpl.tearDownCall();
        }
        if (status == 401 && authEx != null) {
            throw authEx;
        }

        // Statuses other than an unresolved 401 are not checked here. Callers that care about the
        // status, such as invokeContentGet, read it from the response.
        return method;
    }

    private Envelope demarshallEnvelope(WebServicesMarshaller webServicesMarshaller, HttpResponse response, String requestUri)
    throws IOException, MarshallingException {

        // The reply counts as gzipped if any Content-Encoding header equals "gzip" in any letter
        // case. The null check allows for a response that returns null instead of an empty array.
        Header[] headers = response.getHeaders("Content-Encoding"); //$NON-NLS-1$
        if (headers == null) {
            headers = new Header[0];
        }

        boolean gzipped = false;
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].getValue().equalsIgnoreCase("gzip")) { //$NON-NLS-1$
                gzipped = true;
            }
        }
        InputStream responseStream = utilGetResponseBodyAsStream(response, requestUri);

        if (gzipped) {
            // Decompresses with an 8192-byte buffer before the SOAP envelope is parsed.
            responseStream = new GZIPInputStream(responseStream, 8192);
        }

        return (Envelope) webServicesMarshaller.demarshalInputStreamToObject(responseStream);
    }

    private Throwable constructExceptionFromFault(Fault fault) {
        // Decodes using the service's class loader, so exception classes that the service declares
        // can be resolved.
        return MarshallerUtil.decodeFault(fault, getServiceClassLoader());
    }

    /**
     * Chooses the exception that invoke will throw, so that callers see only what the interface
     * method allows. Some kinds pass through unchanged, others are wrapped, and the rest are
     * converted to the first declared exception type.
     */
    private Throwable getAppropriateException(Throwable exception, Class<?>[] declaredExceptionTypes) {
        Class<?> exceptionClass = exception.getClass();

        if (declaredExceptionTypes == null) {
            // create a non-null array so that it is easier to process below
            declaredExceptionTypes = new Class<?>[0];
        }

        //allow any cancellation exception to go.
        if (OperationCanceledException.class.isAssignableFrom(exceptionClass)) {
            // Cancellation, connection failures and illegal arguments pass through unchanged,
            // whether or not the method declares them.
            return exception;
        }

        if (ConnectionException.class.isAssignableFrom(exceptionClass)) {
            return exception;
        }

        if (IllegalArgumentException.class.isAssignableFrom(exceptionClass)) {
            //if we get an illegal argument exception from an API call this is almost always
            //caused by an argument which was invalid for reasons decided by the service
            return exception;
        }

        // IllegalArgumentException is a RuntimeException, so these wrapping checks must stay after
        // the pass-through checks above, or it would be wrapped too.
        if (Error.class.isAssignableFrom(exceptionClass)) {
            return new ServiceMethodInvocationError(exception);
        }

        if (RuntimeException.class.isAssignableFrom(exceptionClass)) {
            return new ServiceMethodInvocationError(exception);
        }

        // A checked exception that fits any declared type is returned unchanged.
        for (int i = 0; i < declaredExceptionTypes.length; i++) {
            if (declaredExceptionTypes[i].isAssignableFrom(exceptionClass)) {
                return exception;
            }
        }

        // With nothing declared, a checked exception becomes a RuntimeException. A
        // TeamServiceException gets the communication-error message, and any other exception gets
        // the undeclared-exception message.
        if (declaredExceptionTypes.length == 0) {
            String rteMessage = exception instanceof TeamServiceException ?
                    Messages.getServerString("RemoteTeamService.CommError") : Messages.getServerString("RemoteTeamService.UndeclaredException"); //$NON-NLS-1$ //$NON-NLS-2$
            return rte(rteMessage, exception);
        }

        // Now we have to construct an exception of the first declared type.
        exceptionClass = declaredExceptionTypes[0];
        Constructor<?> exceptionConstructor = null;
        Object[] exceptionArgs = null;

        try {
            exceptionConstructor =
                exceptionClass.getConstructor(new Class[]{String.class, Throwable.class});
            exceptionArgs = new Object[]{exception.getMessage(), exception};
        } catch (NoSuchMethodException ex) {
            //allow this to fall through
        }
        if (exceptionConstructor == null) {
            try {
                exceptionConstructor =
                    exceptionClass.getConstructor(new Class[]{Throwable.class});
                exceptionArgs = new Object[]{exception};
            } catch (NoSuchMethodException ex) {
                //allow this to fall through
            }
        }
        if (exceptionConstructor == null) {
            try {
                exceptionConstructor =
                    exceptionClass.getConstructor(new Class[]{String.class});
                exceptionArgs = new Object[]{exception.getMessage()};
            } catch (NoSuchMethodException ex) {
                //allow this to fall through
            }
        }
        if (exceptionConstructor == null) {
            try {
                exceptionConstructor = exceptionClass.getConstructor(new Class[0]);
                exceptionArgs = new Object[0];
            } catch (NoSuchMethodException ex) {
                //allow this to fall through
            }
        }

        if (exceptionConstructor == null) {
            // If the first declared type has none of the four public constructors, a
            // RuntimeException naming that type is returned, with the original exception as its
            // cause.
            return rte(NLS.bind(Messages.getServerString("RemoteTeamService.MissingConstructor"), exceptionClass.getName()), exception); //$NON-NLS-1$
        }

        Throwable throwable = null;
        try {
            return (Throwable) exceptionConstructor.newInstance(exceptionArgs);
        } catch (IllegalArgumentException e) {
            throwable = e;
        } catch (InstantiationException e) {
            throwable = e;
        } catch (IllegalAccessException e) {
            throwable = e;
        } catch (InvocationTargetException e) {
            throwable = e;
        }

        // If reflective construction fails, a RuntimeException is returned with the construction
        // failure, not the original exception, as its cause.
        return rte(NLS.bind(Messages.getServerString("RemoteTeamService.ExceptionError"), exception), throwable); //$NON-NLS-1$
    }

    private void addMarshallingHeader(final HttpRequest method) {
        // Added only by invokePost, so only SOAP requests carry this fixed value.
        method.addHeader("X-com-ibm-team-marshaller-version", "0.2"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void addUseridHeader(final HttpRequest method) {
        // The userid comes from the server object, so each request carries the userid current at
        // the time it is built.
        String userid = remoteTeamServer.getUserid();
        TransportUtils.addUseridHeader(userid, method);
    }

    private void addServiceVersionHeader(final HttpRequest method) {
        String version = getVersion();
        // A null or empty version adds no header.
        if (version != null && !version.equals("")) { //$NON-NLS-1$
            method.addHeader("X-com-ibm-team-service-version", version); //$NON-NLS-1$
        }
    }

    private RuntimeException rte(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }

    private String lowerFirst(String string) {
        // The first letter is lowercased with English rules so the result does not depend on the
        // default locale. The string must not be empty.
        return new StringBuilder().append(string.substring(0,1).toLowerCase(Locale.ENGLISH)).append(string.substring(1)).toString();
    }

    // ----- Common methods ---------------------------------------------------------
    /**
     * Implementation of the Proxy.equals(...) method
     */
    private Object handleEquals(Object argument) {
        // A proxy equals only itself. Two proxies for the same service and URL are not equal.
        return implementation == argument ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Implementation of the Proxy.hashCode() method
     */
    private Object handleHashCode() {
        // Uses this handler's hashCode. Since each instance creates exactly one proxy, equal
        // proxies give the same hash.
        return hashCode();
    }

    /**
     * Implementation of the Proxy toString() method.
     */
    private Object handleToString() {
        // Uses this class's own name, so printing the proxy gives text such as
        // "...RemoteTeamService{/jazz/service/a.b.IFoo}", while toString below uses the interface
        // name.
        return String.format("%s{%s}", getClass().getName(), getURL()); //$NON-NLS-1$
    }

    @Override
    public String toString() {
        return String.format("%s{%s}", getServiceClass().getName(), getURL()); //$NON-NLS-1$
    }
    // ----- End of common methods ---------------------------------------------------------

    private static void validateURL(String urlString) {

        // Only the most recent URL is remembered. Alternating between two repositories checks each
        // one again every time.
        if (urlString.equals(lastCheckedUrlString)) {
            return;
        }
        lastCheckedUrlString = urlString;

        URL urlObject = null;
        try {
            // Parsing fails for text without a known protocol. That case is logged once and ends
            // the checks.
            urlObject = new URL(urlString);
        } catch (MalformedURLException e) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.UnparseableUri"), urlString);
            logger.warn(msg, e);
            return;
        }

        String protocol = urlObject.getProtocol();
        String host = urlObject.getHost();
        int port = urlObject.getPort();

        if (protocol == null || protocol.length() == 0) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingProtocol"), urlString);
            // Each warning is logged with a fresh Throwable, so the log shows the stack of the
            // code that created the service.
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }

        if (host == null || host.length() == 0) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingHost"), urlString);
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }

        // Check if port is specified.  If not specified,
        //   then check if a default is available (per JRE)
        if (port != -1) {
            return;
        }
        int defaultPort = urlObject.getDefaultPort();
        if (defaultPort == -1) {
            String msg = NLS.bind(Messages.getServerString("RemoteTeamService.MissingPort"), urlString);
            Throwable t = new Throwable(msg);
            logger.warn(msg, t);
        }
    }
}
