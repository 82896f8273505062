/*
 * Serves HTTP requests for repository resource URIs. A GET either gets a small HTML page that
 * refreshes to a web UI address or goes to a REST service, while every other method always goes
 * straight to a REST service. The web UI is used when the client's request prefers it and some
 * registered redirector claims the location. Otherwise forward picks the item, virtual or content
 * REST service from the kind of parsed Location. The redirector registry is created in activate
 * and dropped in deactivate, and handledByWebUI and getWebUIURI read it, so they depend on
 * activate having run. getLocation turns the raw URI plus request parameters into a Location
 * resolved against the repository URL.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IContentRestService;
import com.ibm.team.repository.common.internal.IItemRestService;
import com.ibm.team.repository.common.internal.IVirtualRestService;
import com.ibm.team.repository.common.internal.marshal.util.XMLEscapeUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemRenderService;
import com.ibm.team.repository.service.IWebUIRedirectService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.webuiRedirector.IWebUIRedirectorElementDescriptor;
import com.ibm.team.repository.service.internal.webuiRedirector.WebUIRedirectorRegistry;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("serial")
public class ItemRenderService extends TeamRawService implements IItemRenderService {
  /**
   * Message templates bound with the failing descriptor; the first is logged as an error when
   * looking up the service throws, the second as a warning when the descriptor yields no service.
   */
  private static final String FAILED_TO_GET_REDIRECT_SERVICE = Messages.getClientString("ItemRenderService.FailedToGetRedirector"); //$NON-NLS-1$
  private static final String REDIRECT_SERVICE_UNAVAILABLE = Messages.getClientString("ItemRenderService.RedirectorUnavailable"); //$NON-NLS-1$

  private static final Log logger = LogFactory.getLog(ItemRenderService.class);
  /**
   * Null before activate and after deactivate; handledByWebUI and getWebUIURI dereference it
   * without a check.
   */
  private WebUIRedirectorRegistry registry;

  /**
   * Separators between and within the key=value pairs built by queryString.
   */
  private final static char AMPERSAND = '&';
  private final static char EQUALS = '=';

  @Override
  protected void activate() {
    super.activate();
    // Created after the superclass is activated and started before any request can read its
    // descriptors.
    registry = new WebUIRedirectorRegistry();
    registry.start();
  }

  @Override
  protected void deactivate() {
    // Stopped before the superclass deactivates, the reverse of the order in activate.
    registry.stop();
    registry = null;
    super.deactivate();
  }

  public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      Location loc;
      // An empty path is rejected with 400 before getLocation, so no Location is ever built for
      // it.
      if (uri.length() == 0) {
        ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_BAD_REQUEST,
          Messages.getClientString("ItemRenderService.ResourceNotSpecified")); //$NON-NLS-1$
        return;
      }
      // A bad URI makes getLocation throw BadRequestException, which the outer catch turns into an
      // error response naming the raw uri.
      loc = getLocation(uri, request.getParameterMap(), ItemRenderService.class.getName());

      try {
        // preferWebUI is tested first, so the registry is not consulted at all when the client
        // asked for a media type.
        if (preferWebUI(request) && handledByWebUI(loc)) {
          // When the parsed location kept no query but the servlet saw one, the raw query is
          // appended. For a request whose query is x=1, the location becomes its absolute URI
          // followed by ?x=1, so the web UI target keeps it.
          if (("".equals(loc.getQueryString())) && (request.getQueryString() != null)) { //$NON-NLS-1$
            loc = Location.location(new URI(loc.toAbsoluteUri() + "?" + request.getQueryString())); //$NON-NLS-1$
          }
          metaForwardToWebUI(loc, response);
          return;
        }
      } catch (Exception e) {
        String msg = NLS.bind(Messages.getClientString("ItemRenderService.ErrorCreatingLocation"), //$NON-NLS-1$
          loc, new Object[] { e.getMessage() });
        ServerHttpUtil.serializeError(request, response, ServerHttpUtil.cloneException(e, msg));
        return;
      }
      // forward parses the uri again, this time with no service name, and ignores the location
      // built above.
      forward("GET", uri, request, response); //$NON-NLS-1$
    } catch (Exception ex) {
      String msg = NLS.bind(Messages.getClientString("ItemRenderService.ErrorServicingRequest"), uri,  //$NON-NLS-1$ 
        new Object[] { ex.getMessage() });
      ServerHttpUtil.serializeError(request, response, ServerHttpUtil.cloneException(ex, msg));
    }
  }

  /**
   * Answers with an HTML page rather than an HTTP redirect status: a zero-delay meta refresh plus
   * a clickable link, both pointing at the chosen web UI URI. handledByWebUI is checked here and
   * again inside getWebUIURI, so redirectors are queried several times per request.
   */
  private void metaForwardToWebUI(final Location loc, final HttpServletResponse response) throws IOException,
    TeamRepositoryException {
    if (loc == null) {
      throw new IllegalArgumentException("loc cannot be null"); //$NON-NLS-1$
    }
    if (response == null) {
      throw new IllegalArgumentException("response cannot be null"); //$NON-NLS-1$
    }
    if (!handledByWebUI(loc)) {
      throw new IllegalArgumentException("the specified location is not handled by the webui"); //$NON-NLS-1$
    }
    // The URL passes through encodeRedirectURL before being escaped, and the escaped form is
    // inserted into both the meta tag and the href attribute.
    String targetUri = xmlEncode(response.encodeRedirectURL(getWebUIURI(loc)));

    ServerHttpUtil.setContentType(HttpUtil.MediaType.HTML, HttpUtil.CharsetEncoding.UTF8, response);
    // The writer uses UTF-8 to match the content type set just above; it is flushed at the end but
    // not closed.
    final Writer writer =
      new OutputStreamWriter(response.getOutputStream(), HttpUtil.CharsetEncoding.UTF8.toCharset());
    writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n"); //$NON-NLS-1$
    writer.write("<html>\n"); //$NON-NLS-1$
    writer.write("<head>\n"); //$NON-NLS-1$
    writer.write("<title>"); //$NON-NLS-1$
    writer.write(Messages.getClientString("_NoId.ItemRenderService.RedirectingToJazz")); //$NON-NLS-1$
    writer.write("</title>\n"); //$NON-NLS-1$
    writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" >\n"); //$NON-NLS-1$
    writer.write(NLS.bind("<meta http-equiv=\"refresh\" content=\"0;url={0}\">\n", targetUri)); //$NON-NLS-1$
    writer.write("</head>\n"); //$NON-NLS-1$
    writer.write("<body>\n"); //$NON-NLS-1$
    writer.write("<p>"); //$NON-NLS-1$
    String hereString = Messages.getClientString("_NoId.ItemRenderService.here"); //$NON-NLS-1$
    String link = NLS.bind("<a href=\"{0}\">{1}</a>", targetUri, hereString); //$NON-NLS-1$
    // The localized sentence takes the whole anchor element as its argument, so the link text
    // comes from a separate message.
    writer.write(NLS.bind(Messages.getClientString("_NoId.ItemRenderService.ClickToRedirect"), link)); //$NON-NLS-1$
    writer.write("</p>\n"); //$NON-NLS-1$
    writer.write("</body>\n"); //$NON-NLS-1$
    writer.write("</html>\n"); //$NON-NLS-1$
    writer.flush();
  }

  private String xmlEncode(String string) {
    if (string == null) {
      throw new IllegalArgumentException("string cannot be null"); //$NON-NLS-1$
    }
    return XMLEscapeUtil.convert(string);
  }

  /**
   * Order decides ties. With both _mediaType and _webUI present the answer is false. With neither
   * parameter, the answer is true only when Accept is absent or contains the ANY media type
   * string.
   */
  private boolean preferWebUI(HttpServletRequest request) {
    // An explicit set of the media type forces the request to be serviced
    // by the service layer
    if (request.getParameterValues("_mediaType") != null) { //$NON-NLS-1$
      return false;
    }
    if (request.getParameterValues("_webUI") != null) { //$NON-NLS-1$
      return true;
    }
    String acceptHeader = request.getHeader("Accept"); //$NON-NLS-1$
    if ((acceptHeader == null) || acceptHeader.contains(HttpUtil.MediaType.ANY.toString())) {
      //The request needs a mediaType, if the request does not provide one, then it prefers
      //not to specify. This being the case, redirect the request to the webUI if there is one.
      return true;
    }
    return false;
  }

  /**
   * Returns true at the first redirector whose service claims the location. Descriptors whose
   * service is missing or whose lookup throws are logged and skipped, and an empty registry gives
   * false.
   */
  private boolean handledByWebUI(final Location loc) {
    if (loc == null) {
      throw new IllegalArgumentException("loc cannot be null"); //$NON-NLS-1$
    }
    List<IWebUIRedirectorElementDescriptor> descriptors = registry.getDescriptors();
    for (IWebUIRedirectorElementDescriptor desc : descriptors) {
      try {
        IWebUIRedirectService service =
          desc.getExtensionServiceElementDescriptor().getImplementation();
        if (service == null) {
          String message = NLS.bind(REDIRECT_SERVICE_UNAVAILABLE, desc);
          logger.warn(message);
          continue;
        }
        if (service.hasWebUI(loc)) {
          return true;
        }
      } catch (TeamServiceRegistryException e) {
        String message = NLS.bind(FAILED_TO_GET_REDIRECT_SERVICE, desc);
        logger.error(message, e);
        continue;
      }
    }
    return false;
  }

  /**
   * Retrieve the Web UI URI for the given location from the registered redirectors
   * 
   * @param loc
   *          URI which may be redirected to the Web UI
   * @return the Web UI URI chosen among the redirectors
   * @throws TeamRepositoryException
   */
  private String getWebUIURI(final Location loc) throws TeamRepositoryException {
    // The same preconditions as metaForwardToWebUI; failing them throws IllegalArgumentException,
    // which perform_GET reports as an error.
    if (loc == null) {
      throw new IllegalArgumentException("loc cannot be null"); //$NON-NLS-1$
    }
    if (!handledByWebUI(loc)) {
      throw new IllegalArgumentException("the specified location is not handled by the webui"); //$NON-NLS-1$
    }
    List<IWebUIRedirectorElementDescriptor> descriptors = registry.getDescriptors();
    // Collects every redirector that claims the location and returns a non-null target, in
    // descriptor order; missing or failing services are logged and skipped as in handledByWebUI.
    ArrayList<RedirectorData> redirectors = new ArrayList<RedirectorData>(descriptors.size());
    for (IWebUIRedirectorElementDescriptor desc : descriptors) {
      try {
        IWebUIRedirectService service =
          desc.getExtensionServiceElementDescriptor().getImplementation();
        if (service != null) {
          if (service.hasWebUI(loc)) {
            String target = service.getWebUIURI(loc);
            if (target != null) {
              redirectors.add(new RedirectorData(desc, target));
            }
          }
        } else {
          String message = NLS.bind(REDIRECT_SERVICE_UNAVAILABLE, desc);
          logger.warn(message);
        }
      } catch (TeamServiceRegistryException e) {
        String message = NLS.bind(FAILED_TO_GET_REDIRECT_SERVICE, desc);
        logger.error(message, e);
      }
    }
    // Reached when services claim the location in hasWebUI but return null from getWebUIURI; the
    // exception reaches the inner catch in perform_GET.
    if (redirectors.size() == 0) {
      String msg =
        String
          .format(
            "The URI \"%s\" was expected to be redirected, but was not.  Check the definition and implementation of Web UI redirection services for \"hasWebUI\" and \"getWebUIURI\" for inconsistencies.",  //$NON-NLS-1$
            loc);
      throw new IllegalStateException(msg);
    }
    /*
     * Only one redirector, so it wins
     */
    if (redirectors.size() == 1) {
      return redirectors.get(0).getUri();
    }
    /*
     * Look for designated overrides If exactly one is found, it overrides all others
     */
    String overrideUri = null;
    // Counts override-marked candidates while keeping the URI of the last one seen.
    int numOverrides = 0;
    for (RedirectorData data : redirectors) {
      if (data.isOverride()) {
        overrideUri = data.getUri();
        numOverrides++;
      }
    }
    // For three candidates where only the second is an override, the second's URI wins. With two
    // overrides the count is 2 and the code falls through.
    if ((overrideUri != null) && (numOverrides == 1)) {
      return overrideUri;
    }
    /*
     * Multiple overrides or No overrides
     */

    String logMsg = null;
    // A null overrideUri here means no candidate was an override; otherwise two or more were.
    if (overrideUri == null) {
      logMsg =
        String
          .format(
            "There are multiple redirector handles claiming to own redirection of URI of \"%s\" and none are marked as overrides.  Using first extension found.", //$NON-NLS-1$
            loc);
    } else {
      logMsg =
        String
          .format(
            "There are multiple redirector handles claiming to own and override redirection of URI of \"%s\".  Using first extension found.", //$NON-NLS-1$
            loc);
    }
    logger.warn(logMsg);
    // Whatever the override situation, the first candidate in descriptor order is used.
    overrideUri = redirectors.get(0).getUri();
    return overrideUri;

  }
  /**
   * The kinds are tested in order item, virtual, then content or content collection; anything else
   * gets a 400. The chosen service receives the original uri and method unchanged.
   */
  private void forward(String method, String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    Location loc = getLocation(uri, request.getParameterMap(), null);
    Class<? extends ITeamRestService> restServiceInterface;
    if (loc.isItem()) {
      restServiceInterface = IItemRestService.class;
    } else if (loc.isVirtual()) {
      restServiceInterface = IVirtualRestService.class;
    } else if (loc.isContent() || loc.isContentCollection()) {
      restServiceInterface = IContentRestService.class;
    } else {
      ServerHttpUtil.serializeError(request, response, HttpServletResponse.SC_BAD_REQUEST, 
        NLS.bind(Messages.getClientString("ItemRenderService.UnsupportedResourceType"), uri)); //$NON-NLS-1$
      return;
    }
    // The service is looked up by its interface on every call.
    ITeamRestService restService = getService(restServiceInterface);
    restService.service(method, uri, request, response);
  }

  /**
   * OPTIONS, HEAD, POST, PUT and DELETE skip the web UI check and the empty-path check that GET
   * has.
   */
  public void perform_OPTIONS(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    forward("OPTIONS", uri, request, response); //$NON-NLS-1$
  }

  public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {  
    forward("HEAD", uri, request, response); //$NON-NLS-1$
  }

  public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    forward("POST", uri, request, response); //$NON-NLS-1$
  }

  public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    forward("PUT", uri, request, response); //$NON-NLS-1$
  }

  public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
    forward("DELETE", uri, request, response); //$NON-NLS-1$
  }
  /**
   * Appends the parameters as an XML-escaped query, encodes the result with LocationUtil, then
   * resolves it against the repository URL and the given service name. Any failure in that
   * sequence becomes a BadRequestException carrying the message.
   */
  private Location getLocation(String uri, Map<String, String[]> queryParms, String serviceName) throws BadRequestException {
    if (uri == null) throw new BadRequestException("No URI specified"); //$NON-NLS-1$
    // Thrown outside the try, so it is not wrapped as a bad request.
    if (queryParms == null) throw new IllegalStateException("queryParms must not be null"); //$NON-NLS-1$
    Location loc = null;
    try {
      // An empty map leaves the uri without a question mark.
      if (!queryParms.isEmpty()) {
        String queryString = queryString(queryParms, true);
        uri = uri + '?' + queryString;
      }
      loc = Location.location(new URI(LocationUtil.encode(uri)));
      loc = Location.location(loc, getRepositoryURL(), serviceName);
      return loc;
    } catch (Exception e) {
      String msg = NLS.bind(Messages.getClientString("ItemRenderService.NotAValidLocation"), //$NON-NLS-1$
        uri, new Object[] { e.getMessage() });
      throw new BadRequestException(msg);
    }
  }

  /**
   * Pairs a candidate target URI with its descriptor; the override flag is read from the
   * descriptor each time isOverride is called.
   */
  private class RedirectorData {
    private final IWebUIRedirectorElementDescriptor _descriptor;
    private final String _uri;

    RedirectorData(IWebUIRedirectorElementDescriptor desc, String uri) {
      _descriptor = desc;
      _uri = uri;
    }

    public String getUri() {
      return _uri;
    }

    public boolean isOverride() {
      return _descriptor.isOverride();
    }
  }

  /*
   * Builds a query string from the parameter map, optionally XML-escaping keys and values.
   */
  public static String queryString(Map<String, String[]> parmMap, boolean encodeXML) {
    // For a map with a mapped to 1 and 2 and b mapped to x, the result is a=1&a=2&b=x, with pairs
    // in the map's iteration order. A key with an empty value array adds nothing.
    if (parmMap == null) {
      throw new IllegalArgumentException("parmMap must not be null"); //$NON-NLS-1$
    }
    StringBuilder buf = new StringBuilder(256);
    Iterator<Map.Entry<String, String[]>> iter = parmMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, String[]> entry = iter.next();
      String key = entry.getKey();
      String[] values = entry.getValue();
      if (encodeXML) {
        // With encodeXML, each key and value is XML-escaped and then passed through
        // decodeControlChars.
        key = XMLEscapeUtil.decodeControlChars(XMLEscapeUtil.convert(key));
      }
      for (String value : values) {
        // An ampersand is added only once the buffer is non-empty, so the result never starts with
        // a separator.
        if (buf.length() != 0) {
          buf.append(AMPERSAND);
        }
        buf.append(key);
        buf.append(EQUALS);
        if (encodeXML) {
          value = XMLEscapeUtil.decodeControlChars(XMLEscapeUtil.convert(value));
        }
        buf.append(value);
      }
    }
    return buf.toString();
  }
}
