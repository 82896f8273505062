/*
 * Sends outbound HTTP requests from this server to other applications, signs them with OAuth and
 * classifies whether the remote side asked for authorization. Each public call first checks a
 * system property, read once, and when it is "true" hands the call to the legacy consumer service.
 * Otherwise it builds an Operation whose constructor resolves the target host and URI, finds the
 * matching friend, and picks an access token. That token comes either from stored tokens for that
 * friend or, for a local floating license call with no friend, from the implicit key service.
 * Operation.send then forwards filtered cookies, adds the OAuth header, sends, classifies the
 * response, and on a required-auth result writes a 401 challenge to the current servlet response.
 */
package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.jfs.app.util.oauth.OAuthAccessTokenStorageService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.ILegacyOAuthConsumerService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuthException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuthConsumerService
  extends AbstractService
  implements IOAuthConsumerService
{
  static final String RESPONSE_HEADER_AUTH_REQUIRED = "X-com-ibm-team-repository-web-auth-msg";
  static final String AUTH_REQUIRED_KEY = "authrequired";
  static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url";

  /**
   * Matched against the query string with an '&' prepended, so a token in first position is also
   * found; e.g. query "oauth_token=abc&x=1" becomes "&oauth_token=abc&x=1" and group 1 is "abc".
   */
  static final Pattern OAUTH_TOKEN = Pattern.compile("&oauth_token=([^&]+)");

  /**
   * Cached result of legacyMode(); null until the first call reads the system property.
   */
  static Boolean legacyMode;

  private static final String FLOATING_LICENSE_SERVICES_URL = "service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService";

  public static final String FOUNDATION_COMPONENT_CONFIG_ID = "com.ibm.team.jazz.foundation";

  IInternalFriendsService getFriendsService()
  {
    return getService(IInternalFriendsService.class);
  }

  /**
   * Host comes from the friend's root services location, consumer key and secret from the friend,
   * and the request, authorization and access token URLs from the root services document at that
   * location.
   */
  OAuthProperties getOAuthProperties(IFriend friend) throws TeamRepositoryException
  {
    RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());

    return new OAuthProperties(
      HostUtil.uriToHost(friend.getRootServicesLocation()),
      new OAuthConsumerProperties(
        friend.getOauthConsumerKey(),
        friend.getOauthConsumerSecret()
      ),
      new OAuthProviderProperties(
        rootServices.getOauthRequestTokenUrl(),
        rootServices.getOauthUserAuthorizationUrl(),
        rootServices.getOauthAccessTokenUrl()
      )
    );
  }

  public boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException
  {
    if (legacyMode())
      return legacyService().hasAccessToken(host, request);
    else
      return new Operation(host, request).hasAccessToken();
  }

  /**
   * Only the exact string "true" enables legacy mode; a missing property or "TRUE" gives false,
   * and the answer is kept for every later call.
   */
  static boolean legacyMode() {
    if (legacyMode == null) {
      String mode = System.getProperty("com.ibm.team.repository.service.oauth.legacyMode");
      legacyMode = Boolean.valueOf(Boolean.TRUE.toString().equals(mode));
    }

    return legacyMode.booleanValue();
  }

  ILegacyOAuthConsumerService legacyService()
  {
    return getService(ILegacyOAuthConsumerService.class);
  }

  /**
   * Outside legacy mode this always answers false.
   */
  public boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request)
    throws IOException, TeamRepositoryException
  {
    if (legacyMode()) {
      return legacyService().hasAuthorizedRequestToken(host, request);
    }
    return false;
  }

  public IOAuthConsumerService.ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IOAuthConsumerService.IResponseProcessor responseProcessor)
    throws IOException, TeamRepositoryException
  {
    if (legacyMode()) {
      return legacyService().send(host, request, handleAuthResponse, responseProcessor);
    }

    return new Operation(host, request).send(handleAuthResponse, responseProcessor);
  }

  /**
   * Turns the current servlet response into a 401 challenge whose authorization URL header comes
   * from the token storage for this friend, user and appUrl, with WWW-Authenticate set to
   * DownstreamAuth; flushing commits status and headers, so they cannot be changed afterward.
   */
  void updateResponse(HttpServletResponse response, IFriend friend, String userid, String appUrl) throws IOException
  {
    response.setStatus(401);

    String oauthUrl = OAuthAccessTokenStorageService.instance().requestAuthenticationURL(friend, userid, null, appUrl);
    response.setHeader(X_OAUTH_AUTHORIZATION_URL, oauthUrl);

    response.setHeader("WWW-Authenticate", "DownstreamAuth");
    response.flushBuffer();
  }

  /**
   * For 200 and 302 only the auth message header with value "authrequired" counts as a demand; for
   * 401 either a WWW-Authenticate header or the authorization URL header counts, so a bare 401
   * without them gives false, as does any other status.
   */
  static boolean isNotAuthorized(HttpResponse response)
  {
    switch (response.getStatusLine().getStatusCode())
    {
    case 200:
    case 302:
      {
        Header header = response.getFirstHeader(RESPONSE_HEADER_AUTH_REQUIRED);
        if ((header != null) && (AUTH_REQUIRED_KEY.equals(header.getValue())))
        {
          return true;
        }
        return false;
      }
    case 401:
      if (response.containsHeader("WWW-Authenticate"))
      {
        return true;
      }

      if (response.containsHeader(X_OAUTH_AUTHORIZATION_URL))
      {
        return true;
      }

    }

    return false;
  }

  /**
   * One outbound request whose target and credentials are fixed at construction; it reads
   * TeamServiceContext.getCurrent(), so it depends on the context current when it is built.
   */
  class Operation
  {
    final HttpHost host;
    final HttpRequest request;
    final String uri;
    final OAuthConsumerProperties oauthConsumerProperties;
    final IFriend friend;
    final String sourceUriContext;
    final TeamServiceContext context;
    final OAuthAccessToken accessToken;

    public Operation(HttpHost host, HttpRequest request)
      throws TeamRepositoryException, IOException
    {
      if (request == null) throw new IllegalArgumentException("request must not be null");

      if (host == null) {
        if (!(request instanceof HttpUriRequest))
        {
          throw new IllegalArgumentException("host must not be null if not providing an HttpUriRequest");
        }

        HttpUriRequest uriRequest = (HttpUriRequest)request;
        URI targetURI = uriRequest.getURI();

        if (!targetURI.isAbsolute()) {
          throw new IllegalArgumentException("host was null and the provided HttpUriRequest did not have an absolute URI");
        }

        host = new HttpHost(targetURI.getHost(), targetURI.getPort(), targetURI.getScheme());
      }

      this.host = host;
      this.request = request;

      try {
        // Full target URI string, used for friend matching, the local-target check and cookie
        // filtering.
        this.uri = HostUtil.hostToUri(host, request.getRequestLine().getUri()).toString();
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }

      this.friend = OAuthConsumerService.this.getFriendsService().getFriendsConfig()
        .getFriendMatchForOauthDomain(this.uri);

      this.context = TeamServiceContext.getCurrent();

      HttpServletRequest servletRequest = this.context.getHttpServletRequest();
      this.sourceUriContext = OAuthConsumerService.sourceUriContext(servletRequest);

      // Without a matching friend the only allowed target is the floating license service on this
      // server, matched against either the public URI root or the incoming request's context root;
      // it is signed with a key and secret from the implicit key service for LocalOauthProvider
      // and user ADMIN.
      if (this.friend == null)
      {
        if ((!isLocalTarget()) || (!this.uri.contains("service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService")))
        {
          throw new TeamRepositoryException(String.format("The URI \"%s\" cannot be the target of a request, as it is not a trusted friend.", new Object[] { this.uri }));
        }

        try
        {
          String outboundImplicitUser = "ADMIN";
          com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService implicit = OAuthConsumerService.this.getOAuthImplicitKeyService();
          if (implicit == null) {
            throw new TeamRepositoryException("Unable to get the OauthImplicitKeyService");
          }
          IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = implicit.getKeyAndSecret("LocalOauthProvider", outboundImplicitUser);
          if (keyAndSecret == null) {
            throw new TeamRepositoryException("Unable to get the key and secret");
          }

          this.oauthConsumerProperties = new OAuthConsumerProperties(keyAndSecret.key, keyAndSecret.secret);
          String token = OAuthConsumerService.this.getOAuthImplicitKeyService().getAccessToken(this.oauthConsumerProperties.consumerKey, outboundImplicitUser);

          this.accessToken = new OAuthAccessToken(token, this.oauthConsumerProperties.consumerSecret);
        }
        catch (OAuthException e)
        {
          throw new TeamRepositoryException(e);
        }
      }
      else {
        // With a friend, an oauth_token parameter in the incoming query, if any, is passed with
        // the friend and user id to the token storage lookup; without one requestToken stays null.
        String requestToken = null;
        String query = this.context.getHttpServletRequest().getQueryString();
        if (query != null) {
          Matcher m = OAuthConsumerService.OAUTH_TOKEN.matcher(new StringBuilder().append('&').append(query).toString());
          if (m.find()) {
            requestToken = m.group(1);
          }

        }

        this.accessToken = OAuthAccessTokenStorageService.instance().getOAuthAccess(this.friend, this.context.getUserid(), null, requestToken);

        this.oauthConsumerProperties = OAuthConsumerService.this.getOAuthProperties(this.friend).getOauthConsumerProperties();
      }
    }

    /**
     * Reflects only what the constructor obtained; no new lookup is made.
     */
    boolean hasAccessToken()
      throws IOException
    {
      if (this.accessToken != null) return true;
      return false;
    }

    /**
     * Local when the target shares authority and path prefix with this server's public URI root or
     * with the context root of the incoming request.
     */
    private boolean isLocalTarget()
    {
      String incomingPublicUriRoot = OAuthConsumerService.this.getServerDescriptionService().getPublicUriRoot();

      if ((startsWithforUris(this.uri, incomingPublicUriRoot)) || (startsWithforUris(this.uri, this.sourceUriContext))) { return true;
      }

      return false;
    }

    /**
     * True only when both strings are non-null, HostUtil judges their authorities equivalent, and
     * UriUtil finds uriString2's path to be a prefix of uriString1's.
     */
    private boolean startsWithforUris(String uriString1, String uriString2)
    {
      if ((uriString1 != null) && (uriString2 != null)) {
        URI uri1 = URI.create(uriString1);
        URI uri2 = URI.create(uriString2);

        boolean equivalentAuthorities = HostUtil.authorityEquivalent(uri1, uri2);
        if (equivalentAuthorities) {
          return UriUtil.startsWithPath(uri1, uri2);
        }
        return false;
      }

      return false;
    }

    IOAuthConsumerService.ProviderStatus send(boolean handleAuthResponse, IOAuthConsumerService.IResponseProcessor responseProcessor)
      throws TeamRepositoryException, IOException
    {
      // Existing cookies are dropped first so only incoming cookies that the filter passes for
      // this target URI are forwarded; with no filter or no servlet request none are sent.
      this.request.removeHeaders("Cookie");

      HttpServletRequest servletRequest = this.context.getHttpServletRequest();

      if (servletRequest != null) {
        Enumeration<String> cookies = this.context.getHttpServletRequest().getHeaders("Cookie");
        ICookieFilter cookieFilter = RepoServiceBundleActivator.getCookieFilter();

        if (cookieFilter != null) {
          while (cookies.hasMoreElements()) {
            String value = cookieFilter.filter(this.uri, cookies.nextElement());
            if (value != null) {
              this.request.addHeader("Cookie", value);
            }
          }
        }
      }

      // Signs only when a token is present; without one the request goes out unsigned.
      if (this.accessToken != null) {
        try {
          OAuthHelper.addAuthorizationHeader(this.request, this.host, this.oauthConsumerProperties, this.accessToken, true);
        }
        catch (URISyntaxException e)
        {
          throw new RuntimeException(e);
        }
      }

      IHttpClientService httpClient = new HttpClientService();
      HttpResponse response;
      try {
        response = httpClient.send(this.host, this.request);
      } catch (HttpException ex) {
        throw new TeamRepositoryException(ex.getMessage(), ex);
      }

      try
      {
        // Starts as responded and is downgraded if the response demands auth or, for signed
        // requests, reports an invalid or expired token; handleAuthResponse chooses REQUIRES_AUTH
        // over DENIED_AUTH in both cases.
        IOAuthConsumerService.ProviderStatus result = IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED;

        if (OAuthConsumerService.isNotAuthorized(response)) {
          if (handleAuthResponse)
            result = IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH; else {
            result = IOAuthConsumerService.ProviderStatus.PROVIDER_DENIED_AUTH;
          }
        }
        try {
          if (this.accessToken != null) {
            OAuthHelper.checkResponseForOAuthErrors(response);
          }
        } catch (OAuthInvalidOrExpiredTokenException e) {
          if (handleAuthResponse)
            result = IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH; else {
            result = IOAuthConsumerService.ProviderStatus.PROVIDER_DENIED_AUTH;
          }

        }

        // The processor sees the response only on success; on REQUIRES_AUTH the incoming response
        // gets the 401 challenge instead, and on DENIED_AUTH nothing more happens here.
        if ((result == IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED) && (responseProcessor != null)) {
          responseProcessor.processResponse(response);
        }
        else if (result == IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH) {
          OAuthConsumerService.this.updateResponse(this.context.getHttpServletResponse(), this.friend, this.context.getUserid(), this.context.getHttpServletRequest().getRequestURL().toString());
        }

        return result;
      }
      finally
      {
        // Runs on every outcome, including exceptions from the processor, so the response must be
        // consumed inside processResponse and not after send returns.
        httpClient.finalizeResponse(response);
      }
    }
  }

  public static String sourceUriContext(HttpServletRequest request)
  {
    if (request == null) return null;
    URI uri = URI.create(request.getRequestURL().toString());
    return new StringBuilder().append(uri.getScheme()).append("://").append(uri.getRawAuthority()).append(request.getContextPath()).append("/").toString();
  }

  private IServerDescriptionService getServerDescriptionService() {
    return getService(IServerDescriptionService.class);
  }

  /**
   * Registry errors are wrapped in TeamRepositoryException.
   */
  private com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService getOAuthImplicitKeyService() throws TeamRepositoryException
  {
    try {
      return OsgiServicesManager.INSTANCE.getServiceByClass(com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService.class);
    }
    catch (TeamServiceRegistryException e) {
      throw new TeamRepositoryException(e);
    }
  }
}
