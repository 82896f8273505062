/*
 * Serves HTTP GET and POST requests that list reports, run reports, render prompt pages and return
 * chart images. It calls a report helper with a host and port read from configuration and
 * credentials built from the signed-in user's permitted groups. When redirect=true and
 * shouldDoRedirect says this application's public root differs from the server returned by
 * getJazzTeamServerURI, a handler instead forwards the request there over an authenticated client
 * and streams the reply back. The HTTP session carries hostAndPort, credentials and reportPath
 * from GET to later POSTs. Prompt answers posted during a redirected flow are saved into a query
 * descriptor keyed by queryUUID, which a later redirected GET reads back.
 */
package com.ibm.team.reports.service.cognos.internal;

import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.cognos.internal.nls.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.oauth.IInternalOAuthServiceProvider;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

public class CognosReportService extends TeamRawService implements
    ICognosReportService {

  /**
   * Cache for the prompt script; stays null until getAdditionalPromptScript loads the resource,
   * and stays null after a failed load, so the next call tries again.
   */
  private String additionalScript = null;

  /**
   * Dispatches on op: run and prompt write HTML, chart writes PNG bytes, and any other op,
   * including none, writes the report list as JSON. Any Throwable reaching the outer catch is
   * logged and sent as an error whose status comes from ServerHttpUtil.toHttpStatusCode.
   */
  public void perform_GET(String uri, HttpServletRequest request,
      HttpServletResponse response) throws IOException {

    PrintWriter writer = null;
    OutputStream os = null;

    // Captured once and handed to the helper, which pulls report parameters and run or prompt
    // options out of it.
    Map<?, ?> params = request.getParameterMap();

    try {
      String op = request.getParameter("op");
      String redirect = request.getParameter("redirect");
      boolean redirected = false;
      if ("true".equals(redirect)) {
        if (shouldDoRedirect()) {
          String additionalParams = null;
          // For prompt, each stored descriptor parameter becomes an encoded pair with a leading
          // '&'; for example {p_State: "In Progress"} gives "&p_State=In+Progress".
          if ("prompt".equals(op)) {
            // appending the parameters stored in the query descriptor to the
            // query string during redirect
            String queryUUID = request.getParameter("queryUUID");
            IReportQueryDescriptor queryDescriptor = getReportService()
                .fetchQueryDescriptor(queryUUID);
            // A missing descriptor aborts the request; the outer catch turns the exception into an
            // HTTP error.
            if (queryDescriptor == null) {
              throw new TeamRepositoryException("Query descriptor " + queryUUID
                  + " does not exist.");
            }
            StringBuilder paramQuery = new StringBuilder();
            for (Map.Entry<String, String> param : queryDescriptor
                .getParameters().entrySet()) {
              paramQuery.append(new StringBuilder(String.valueOf('&')).append(
                  URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                  .append(URLEncoder.encode(param.getValue(), "UTF-8"))
                  .toString());
            }
            additionalParams = paramQuery.toString();
          }
          // redirected is set only when a forward is actually sent, so if shouldDoRedirect is
          // false the request falls through to local handling below.
          if (shouldDoRedirect()) {
            redirected = true;
            performRedirect(request, response, additionalParams);
          }
        }
      }
      // Reached when redirect is not "true" or when no forward was needed.
      if (!redirected) {
        if ("run".equalsIgnoreCase(op) || "prompt".equalsIgnoreCase(op)) {

          // Only a non-empty path is remembered, so a later POST that sends an empty report with
          // ui.action=forward can recover it from the session.
          String reportPath = request.getParameter("report");
          if ((reportPath != null) && (reportPath.length() != 0)) {
            request.getSession().setAttribute("reportPath", reportPath);
          }

          // The internal address is used to reach the report server; the external one (proxy
          // setting, or the internal one if unset) is passed as the base URL for links in the
          // output.
          String hostAndPort = getLatestInternalHostAndPort();
          String baseURL = getLatestExternalHostAndPort();
          // perform_POST reads these session attributes before falling back to configuration.
          request.getSession().setAttribute("hostAndPort", hostAndPort);
          Credentials credentials = getCredentials();
          request.getSession().setAttribute("credentials", credentials);
          response.setCharacterEncoding("UTF-8");
          response.setContentType("text/html");
          writer = response.getWriter();
          // With no configured report server, a short styled message is written instead of report
          // output.
          if (hostAndPort == null) {
            writer.println("<span style='font-family: Arial, Helvetica, sans-serif; font-size: 12px;'>"
                + Messages.getString("CognosReportService.noServerConfigured")
                + "</span>");
          } else {
            // These checks are case-sensitive, unlike the one above, so an op such as "RUN" passes
            // the earlier test but writes nothing here.
            if ("run".equals(op)) {
              ParameterValue[] paramValues = CognosReportServiceHelper
                  .getParameters(params, request);

              // The report path arrives URL-encoded and is decoded exactly once before use.
              reportPath = URLDecoder.decode(reportPath, "UTF-8");
              Option[] cmdOptions = CognosReportServiceHelper.getRunOptions(
                  params, "HTML", request.getLocale().toString());
              String outputFromCognos = getHelper().runReport(reportPath,
                  paramValues, cmdOptions, "HTML", hostAndPort, credentials,
                  baseURL);
              writer.println(outputFromCognos);
            } else if ("prompt".equals(op)) {
              reportPath = URLDecoder.decode(reportPath, "UTF-8");
              ParameterValue[] paramValues = CognosReportServiceHelper
                  .getParameters(params, request);

              // When a redirect was requested but not needed, the values from the request are
              // replaced by those saved in the query descriptor.
              if ("true".equals(redirect)) { // if the run has been redirected
                                             // the values need to be fetched
                                             // from query descriptor
                String queryUUID = request.getParameter("queryUUID");
                IReportQueryDescriptor queryDescriptor = getReportService()
                    .fetchQueryDescriptor(queryUUID);
                paramValues = CognosReportServiceHelper.getParameters(
                    queryDescriptor.getParameters(), null);
              }

              Option[] cmdOptions = CognosReportServiceHelper.getPromptOptions(
                  params, request.getLocale().toString());
              String outputFromCognos = getHelper().getPromptPage(reportPath,
                  hostAndPort, credentials, paramValues, cmdOptions, baseURL);
              // Injects the bundled prompt script before the closing body tag, when one is
              // available.
              outputFromCognos = addCustomScript(outputFromCognos);
              writer.println(outputFromCognos);
            }
          }
        } else if ("chart".equalsIgnoreCase(op)) {
          // The helper turns the chart parameter into PNG bytes; the stream is closed in finally.
          String chart = request.getParameter("chart");

          response.setContentType("image/png");
          os = response.getOutputStream();

          os.write(CognosReportServiceHelper.getChart(chart));

        } else {
          // Fallback branch: returns the report list. Its own catch logs the host and port being
          // contacted and sends the error itself, so the outer catch is not reached for these
          // failures.
          String hostAndPort = "";
          try {
            hostAndPort = getLatestInternalHostAndPort();
            Credentials credentials = getCredentials();
            request.getSession().setAttribute("credentials", credentials);

            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/json");
            String data = "";

            data = getHelper().getReports(hostAndPort, credentials);
            writer = response.getWriter();
            writer.println(data);
          } catch (Throwable t) {
            getLog().error(
                t.getMessage() + " Connecting to " + hostAndPort, t);
            response.sendError(ServerHttpUtil.toHttpStatusCode(t),
                t.getMessage());
          }
        }
      }
    } catch (Throwable t) {
      getLog().error(t.getMessage(), t);
      response.sendError(ServerHttpUtil.toHttpStatusCode(t), t.getMessage());
    } finally {
      // Whichever output was opened is closed here on both success and error paths.
      if (writer != null) {
        writer.close();
      }
      if (os != null) {
        os.close();
      }
    }
  }

  /**
   * Add additional custom script
   * 
   * @param html The main output from Cognos
   * @return the output with the script inserted before the closing body tag
   */
  private String addCustomScript(String html) {
    // Example: html "<p/></body></html>" with script "<script>s</script>" gives
    // "<p/><script>s</script></body></html>". Only the first "</body>" is used, and the match is
    // case-sensitive, so "</BODY>" counts as missing.
    final String script = getAdditionalPromptScript();
    if (script == null) {
      return html;
    }

    int bodyIndex = html.indexOf("</body>");
    if (bodyIndex == -1) {
      getLog()
          .error("Cannot add custom script - output from Cognos is missing a body tag.");
      return html; //no body tag??  Let's not add any content
    }

    return new StringBuilder(String.valueOf(html.substring(0, bodyIndex)))
        .append(script).append(html.substring(bodyIndex)).toString();

  }

  /**
   * Creates credentials to access Cognos for the current logged in contributor.
   * Add all known groups that the contributor has permission for
   * 
   * @return A Credentials object
   * @throws TeamRepositoryException
   */
  public Credentials getCredentials() throws TeamRepositoryException {
    // Loads the full contributor record for the authenticated user to get the user ID placed in
    // the credentials.
    IContributor contributor = (IContributor) getItemService().fetchItem(
        getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
    String userName = contributor.getUserId();
    IPermissionService permissionService = getPermissionService();
    Set<String> userGroups = new HashSet<String>();
    // Each group in ALL_GROUPS is audited; a PermissionDeniedException means the user lacks that
    // group and it is skipped, while any other exception propagates to the caller.
    for (String group : IPermissionService.ALL_GROUPS) {
      try {
        permissionService.auditPermission(group, getClass()
            .getSimpleName(), null, new Object[0]);
        userGroups.add(group);
      } catch (PermissionDeniedException e) {
        continue;
      }
    }

    // Null when the namespace property is unset or empty.
    String namespace = getLatestNamespace();
    return new Credentials(userName, "password", namespace,
        userGroups);
  }

  /**
   * Mirrors perform_GET for form submissions, and also stores prompt answers when a redirect is
   * requested. Only run and prompt ops produce output; other ops return without writing. Failures
   * print a stack trace and become an HTTP error.
   */
  public void perform_POST(String uri, HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    PrintWriter writer = null;

    Map<?, ?> params = request.getParameterMap();

    try {
      String op = request.getParameter("op");
      String redirect = request.getParameter("redirect");
      boolean redirected = false;
      if ("true".equals(redirect)) {
        if ("prompt".equals(op)) {
          // A missing or empty run.prompt defaults to true, so finished is false; the Ok button's
          // run.prompt=false makes finished true and the answers are saved.
          boolean finished = !getValue(request.getParameter("run.prompt"),
              true);
          // On prompt pages, the Ok button passes run.prompt=false, while
          // cancel button does not
          if (finished) {
            String queryUUID = request.getParameter("queryUUID");
            // The filtered answers are merged into a working copy with putAll, so a name already
            // stored is overwritten; the saved descriptor is what a later redirected GET prompt
            // reads by queryUUID.
            Map<String, String> parameterMap = CognosReportServiceHelper
                .filterReportParameters(request.getParameterMap());
            IReportQueryDescriptor queryDescriptor = (IReportQueryDescriptor) getReportService()
                .fetchQueryDescriptor(queryUUID).getWorkingCopy();
            queryDescriptor.getParameters().putAll(parameterMap);
            getReportService().saveTempReportQueryDescriptor(queryDescriptor);
          }
        }

        boolean doRedirect = shouldDoRedirect();
        if (doRedirect) {
          redirected = true;
          performRedirect(request, response, null);
        }
      }
      // Returns when a forward already wrote the response. Here "run" is matched
      // case-insensitively but "prompt" only in lowercase.
      if (redirected || !("run".equalsIgnoreCase(op) || "prompt".equals(op))) {
        return;
      }

      String reportPath = request.getParameter("report");
      // Session values set by a prior GET are preferred; configuration and a fresh permission
      // check are the fallbacks.
      String hostAndPort = (String) request.getSession().getAttribute(
          "hostAndPort");
      if (hostAndPort == null) {
        hostAndPort = getLatestInternalHostAndPort();
      }
      String baseURL = getLatestExternalHostAndPort();
      Credentials credentials = (Credentials) request.getSession()
          .getAttribute("credentials");
      if (credentials == null) {
        credentials = getCredentials();
      }
      if (reportPath != null && reportPath.length() != 0) {
        request.getSession().setAttribute("reportPath", reportPath);
      }

      String uiAction = request.getParameter("ui.action");
      // An empty report posted with ui.action=forward reuses the path remembered in the session.
      if (reportPath != null && reportPath.length() == 0
          && uiAction.equals("forward")) {
        reportPath = (String) request.getSession().getAttribute("reportPath");
      }

      response.setCharacterEncoding("UTF-8");
      response.setContentType("text/html");

      writer = response.getWriter();

      ParameterValue[] paramValues = CognosReportServiceHelper.getParameters(
          params, request);
      // Decoded once, as in perform_GET.
      reportPath = URLDecoder.decode(reportPath, "UTF-8");
      String outputFromCognos = null;
      // Every op that reaches this point is run or prompt, so the else branch handles prompt.
      if ("run".equalsIgnoreCase(op)) {
        Option[] cmdOptions = CognosReportServiceHelper.getRunOptions(params,
            "HTML", request.getLocale().toString());

        outputFromCognos = getHelper().runReport(reportPath, paramValues,
            cmdOptions, "HTML", hostAndPort, credentials, baseURL);
        writer.println(outputFromCognos);
      } else { // op prompt
        Option[] cmdOptions = CognosReportServiceHelper.getPromptOptions(
            params, request.getLocale().toString());
        outputFromCognos = getHelper().getPromptPage(reportPath, hostAndPort,
            credentials, paramValues, cmdOptions, baseURL);
        outputFromCognos = addCustomScript(outputFromCognos);
        writer.println(outputFromCognos);
      }
    } catch (Throwable t) {
      t.printStackTrace();
      response.sendError(ServerHttpUtil.toHttpStatusCode(t), t.getMessage());
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  private void performRedirect(HttpServletRequest request,
      final HttpServletResponse response, String additionalParams) throws Exception {
    String jtsUrl = getServerDescriptionService().getJazzTeamServerURI();
    String reqPath = request.getRequestURI().substring(
        request.getContextPath().length());
    if (reqPath.startsWith("/"))
      reqPath = reqPath.substring(1);
    HttpRequest jtsRequest = null;
    final String method = request.getMethod();
    // For POST, the body is rebuilt from every value of every parameter except redirect, each name
    // and value URL-encoded as UTF-8, and the original Content-Type is copied.
    if ("POST".equals(method)) {
      jtsRequest = new BasicHttpEntityEnclosingRequest(method,
          new StringBuilder(String.valueOf(jtsUrl)).append(reqPath).toString());
      Map<String, String[]> parameters = request.getParameterMap();
      StringBuilder postBody = new StringBuilder();
      for (Map.Entry<String, String[]> param : parameters.entrySet()) {
        if (param.getKey().equals("redirect")) { // Don't continue to propagate
                                                 // the redirect
          continue;
        }
        for (String parameterValue : param.getValue()) {
          if (postBody.length() > 0) {
            postBody.append('&');
          }
          postBody.append(new StringBuilder(String.valueOf(URLEncoder.encode(
              param.getKey(), "UTF-8"))).append('=')
              .append(URLEncoder.encode(parameterValue, "UTF-8")).toString());
        }
      }
      ((BasicHttpEntityEnclosingRequest) jtsRequest).setEntity(new StringEntity(
          postBody.toString()));
      jtsRequest.setHeader("Content-Type", request.getHeader("Content-Type"));
    } else {
      // For GET, "redirect=true" is cut out of the query string and one stray '&' at either end
      // trimmed; for example "op=prompt&redirect=true" becomes "op=prompt&" and then "op=prompt".
      String queryString = request.getQueryString();
      queryString = queryString.replace("redirect=true", "");
      if (queryString.charAt(0) == '&') {
        queryString = queryString.substring(1);
      } else if (queryString.charAt(queryString.length() - 1) == '&') {
        queryString = queryString.substring(0, queryString.length() - 1);
      }
      if (additionalParams != null && additionalParams.length() > 0) {
        queryString = new StringBuilder(String.valueOf(queryString))
            .append('&').append(additionalParams).toString();
      }
      jtsRequest = new BasicHttpRequest(method, new StringBuilder(String
          .valueOf(jtsUrl)).append(reqPath).append('?').append(queryString)
          .toString());
    }

    // Copies the forwarded response body to this response in 1024-byte chunks, labelled UTF-8
    // text/html whatever the forwarded type was.
    IOAuthConsumerService.IResponseProcessor rProcessor = new IOAuthConsumerService.IResponseProcessor() {
      public void processResponse(HttpResponse resp) throws IOException,
          TeamRepositoryException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html");
        byte[] output = new byte[1024];

        int bytesRead = 0;
        OutputStream os = response.getOutputStream();
        for (bytesRead = resp.getEntity().getContent().read(output); bytesRead != -1; bytesRead = resp
            .getEntity().getContent().read(output)) {
          os.write(output, 0, bytesRead);
        }
      }
    };
    // Host, port and scheme come from the built URL; when the URL has no explicit port, getPort
    // returns -1, which HttpHost treats as the scheme's default.
    URL urlObj = new URL(jtsRequest.getRequestLine().getUri());
    HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(),
        urlObj.getProtocol());
    // The authenticating client sends the request and hands the response to rProcessor.
    getAuthenticatingClientService().send(host, jtsRequest, true, rProcessor);
  }

  /**
   * Determine if the request should be redirected to the JTS server, i.e. the
   * public URI of this application differs from the JTS URI
   * 
   * @return <code>true</code> if redirect should happen
   */
  private boolean shouldDoRedirect() {
    boolean doRedirect = getServerDescriptionService().isThisApplication();
    if (doRedirect) {
      String publicUri = getServerDescriptionService().getPublicUriRoot();
      if (!publicUri.endsWith("/"))
        publicUri = new StringBuilder(String.valueOf(publicUri)).append("/")
            .toString();
      doRedirect = publicUri.compareToIgnoreCase(getServerDescriptionService()
          .getJazzTeamServerURI()) != 0;
    }
    return doRedirect;
  }

  public String getLatestExternalHostAndPort() {
    // A non-empty proxy setting wins; otherwise the internal address is used for links as well.
    String hostAndPort = getStringConfigProperty("cognos.proxy.hostAndPort");
    if (hostAndPort != null && hostAndPort.length() > 0) {
      return CognosReportServiceHelper.processHostAndPort(hostAndPort);
    } else {
      return getLatestInternalHostAndPort();
    }
  }

  public String getLatestInternalHostAndPort() {
    String hostAndPort = getStringConfigProperty("cognos.hostAndPort");
    return CognosReportServiceHelper.processHostAndPort(hostAndPort);
  }

  public String getLatestNamespace() {
    // An empty property is normalised to null, so Credentials receive null rather than "".
    String namespace = getStringConfigProperty("cognos.namespace");
    if (namespace != null && namespace.length() > 0) {
      return namespace;
    }
    return null;
  }

  public Boolean getEmbedViewer() {
    // Returns the Boolean from the config lookup as is, with no default applied here.
    return getBooleanConfigProperty("cognos.embedViewer");
  }

  private final IRepositoryItemService getItemService() {
    return (IRepositoryItemService) TeamServiceRegistry.INSTANCE
        .getService(IRepositoryItemService.class);
  }

  private final CognosReportServiceHelper getHelper() {
    // A new helper is built on every call, so no helper state carries over between requests.
    return new CognosReportServiceHelper(getOAuthServiceProvider(), getLog());
  }

  private IInternalOAuthServiceProvider getOAuthServiceProvider() {
    return (IInternalOAuthServiceProvider) getService(IInternalOAuthServiceProvider.class);
  }

  private IInternalReportService getReportService() {
    return (IInternalReportService) getService(IInternalReportService.class);
  }

  private IServerDescriptionService getServerDescriptionService() {
    return (IServerDescriptionService) getService(IServerDescriptionService.class);
  }

  private IAuthenticatingClientService getAuthenticatingClientService() {
    return (IAuthenticatingClientService) getService(IAuthenticatingClientService.class);
  }

  private IPermissionService getPermissionService() {
    return (IPermissionService) getService(IPermissionService.class);
  }

  /**
   * Get an additional script to add to the pages to the client UI
   */
  private synchronized String getAdditionalPromptScript() {
    // cache the additional script
    if (additionalScript == null) {
      // The method is synchronized, so concurrent callers never load the script twice. The
      // resource is read as UTF-8 in 1024-char chunks while the reader reports ready; any
      // exception is logged and the method returns null, which leaves pages unchanged.
      try {
        InputStream stream = getClass().getResourceAsStream("/resources/script.js");
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        StringBuilder stringBuilder = new StringBuilder();
        char[] buffer = new char[1024];
        while (reader.ready()) {
          int read = reader.read(buffer);
          if (read > 0) {
            stringBuilder.append(buffer, 0, read);
          }    
        }
        additionalScript = stringBuilder.toString();
      } catch (Exception e) {
        getLog().error("Cannot load script from bundle", e);
      } 
    }
    return additionalScript;
  }

  private static boolean getValue(String paramValue, boolean defaultValue) {
    // Null or empty input yields the default; otherwise Boolean.parseBoolean applies, so only
    // "true" in any letter case gives true, and "yes" gives false.
    if (paramValue == null || paramValue.equals("")) {
      return defaultValue;
    }
    return Boolean.parseBoolean(paramValue);
  }

}
