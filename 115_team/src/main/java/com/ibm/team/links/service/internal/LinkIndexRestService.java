/*
 * Exposes the link index service over HTTP under /linkIndex, with endpoints for status, settings,
 * a query form and link queries, a cache of link update events, TRS feed and provider URIs, and
 * counters. Most handlers look up ILinkIndexService through getService on each call and pass the
 * work to it, returning its result or a literal status string. init must run before GET /query,
 * since it loads the HTML template that the handler fills in per request. The signal and query
 * handlers turn a TeamRepositoryException caused by a RestCallException into a RestException
 * carrying the remote response code and message.
 */
package com.ibm.team.links.service.internal;

import com.ibm.juno.client.RestCallException;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.juno.server.RestException;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Content;
import com.ibm.juno.server.annotation.Messages;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.juno.server.labels.ResourceDescription;
import com.ibm.juno.server.labels.ResourceOptions;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.repository.common.BadInputException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScenarioCounter;
import com.ibm.team.repository.service.internal.counters.rest.CounterGroup;
import com.ibm.team.repository.service.internal.counters.rest.CountersRestService;
import com.ibm.team.repository.service.rest.dto.StatusDto;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletException;

import org.eclipse.core.runtime.MultiStatus;

@RestResource(path = "/linkIndex",
   messages = "nls/messages",
   properties = {
      @Property(name="HtmlSerializer.title", value="$L{ResourceDescription}"),
      @Property(name="HtmlSerializer.description", value="$L{description}"),
      @Property(name="HtmlDocSerializer.links", value="{up:'$R{requestParentURI}', options:'?method=OPTIONS', flushCache:'$R{servletURI}/cache?method=DELETE', signal:'$R{servletURI}/signal?method=POST', registerTrsFeeds:'$R{servletURI}/registerTrsFeeds?method=POST', debugOn:'$R{servletURI}/debug/true?method=POST',debugOff:'$R{servletURI}/debug/false?method=POST'}"),
      @Property(name="RestServlet.allowMethodParam", value="true"),
      @Property(name="BeanContext.beanClassVisibility", value="DEFAULT")
   },
   filters={
      StatusDto.class,
      CountersRestService.LongFilter.class,
      CountersRestService.DoubleFilter.class
   }
)
@Service(requiredServices={ILinkIndexService.class, ICounterService.class, IServerModeService.class})
public class LinkIndexRestService extends JazzDefaultRestResource implements ILinkIndexRestService
{
   // Holds the raw query form HTML that init reads; its $ variables stay unresolved until each GET
   // /query.
   private String queryFormPage;

   public void init() throws ServletException
   {
      try {
         // The template is read from the classpath next to this class, and a read failure becomes
         // a 503 RestException.
         queryFormPage = IOUtils.read(getClass().getResourceAsStream("LinkIndexRestService_queryForm.html"));
      } catch (IOException e) {
         throw new RestException(503, e);
      }
   }

   // Answers OPTIONS for every sub-path with a description of this resource built for the current
   // request.
   @RestMethod(name="OPTIONS", path="/*")
   public ResourceOptions getOptions(RestRequest req)
   {
      return new ResourceOptions(this, req);
   }

   @RestMethod(name="GET", path="/")
   public ResourceDescription[] getMainPage(@Messages ResourceBundle nls)
   {
      // Lists five child pages with descriptions from the nls/messages bundle. getString throws
      // MissingResourceException if a key is absent. The remaining endpoints are reachable but are
      // not listed here.
      return new ResourceDescription[] {
            new ResourceDescription("linkIndex", "status", nls.getString("MethodDescription.getStatus")),
            new ResourceDescription("linkIndex", "settings", nls.getString("MethodDescription.getSettings")),
            new ResourceDescription("linkIndex", "query", nls.getString("MethodDescription.getQueryFormPage")),
            new ResourceDescription("linkIndex", "cache", nls.getString("MethodDescription.viewCache")),
            new ResourceDescription("linkIndex", "counters", nls.getString("MethodDescription.counters")),
      };
   }

   @RestMethod(name="GET", path="/status")
   public MultiStatus getStatus()
   {
      return getLinkIndexService().getStatus();
   }

   @RestMethod(name="GET", path="/settings")
   public Map<String, Object> getSettings() throws Exception
   {
      return getLinkIndexService().getSettings();
   }

   @RestMethod(name="GET", path="/query")
   public Reader getQueryFormPage(RestRequest req)
   {
      // Variables are resolved against the current request on every call, so the stored template
      // itself is never changed.
      return new StringReader(req.getVarResolver().resolve(queryFormPage));
   }

   @RestMethod(name="POST", path="/signal")
   public String signal() throws Exception
   {
      try {
         // Other TeamRepositoryExceptions are rethrown unchanged.
         return getLinkIndexService().signalLinkIndexProvider();
      } catch(TeamRepositoryException e) {
         // unwrap nested exception if RestCallException
         if(e.getCause() instanceof RestCallException) {
            RestCallException e2 = (RestCallException)e.getCause();
            // Replaces the wrapper with the remote status, so a 404 from the provider reaches the
            // client as 404 and not as a generic server error.
            throw new RestException(e2.getResponseCode(), e2.getResponseMessage());
         } else {
            throw e;
         }
      }
   }

   @RestMethod(name="POST", path="/signal/{trsFeedUri}")
   public String signal2(URI trsFeedUri) throws Exception
   {
      try {
         // The same unwrapping as signal, with the feed URI taken from the path segment.
         return getLinkIndexService().signalLinkIndexProvider2(trsFeedUri);
      } catch(TeamRepositoryException e) {
         // unwrap nested exception if RestCallException
         if(e.getCause() instanceof RestCallException) {
            RestCallException e2 = (RestCallException)e.getCause();
            throw new RestException(e2.getResponseCode(), e2.getResponseMessage());
         } else {
            throw e;
         }
      }
   }

   @RestMethod(name="GET", path="/counters")
   public CounterGroup counters() throws Exception
   {
      // The group name must match the one the counters were registered under. The same literal is
      // used as the title of the returned group, together with every scenario.
      IScenarioCounter[] counters = getCounterService().getScenarioCountersByGroup("Link index service statistics");
      return new CounterGroup("Link index service statistics", counters, getCounterService().getScenarios());
   }

   @RestMethod(name="POST", path="/query")
   public ILinkIndexService.LinkQueryResults query(@Content QueryBean in) throws Exception
   {
      // The bean's toString serializes it to JSON for the log line.
      getLog().debug("QueryBean={0}", in);
      try {
         // If the body omits targetURLs or linkTypes, that field is null and toArray throws a
         // NullPointerException that these catches do not handle. gcURL is passed through as
         // given, including null.
         return getLinkIndexService().queryForLinks(in.targetURLs.toArray(new String[in.targetURLs.size()]), in.gcURL, in.linkTypes.toArray(new String[in.linkTypes.size()]));
      } catch (BadInputException e) {
         // Invalid input becomes a 400 carrying the localized message.
         throw new RestException(400, e.getLocalizedMessage());
      } catch(TeamRepositoryException e) {
         // unwrap nested exception if RestCallException
         if(e.getCause() instanceof RestCallException) {
            RestCallException e2 = (RestCallException)e.getCause();
            throw new RestException(e2.getResponseCode(), e2.getResponseMessage());
         } else {
            throw e;
         }
      }
   }

   @RestMethod(name="POST", path="/query2", properties={
      @Property(name="UrlEncoding.expandedParams", value="true")
   })
   public ILinkIndexService.LinkQueryResults query2(@Content QueryBean in) throws Exception
   {
      // Differs from /query only in the UrlEncoding.expandedParams property applied when its body
      // is parsed.
      return query(in);
   }

   @RestMethod(name="POST", path="/cache")
   public String addCache(@Content ILinkIndexService.LinkUpdateEvent[] events) throws Exception
   {
      // The guard skips serializing the whole event array to JSON when debug logging is off.
      if (getLog().isDebugEnabled())
         getLog().debug("addCache events={0}", JsonSerializer.DEFAULT_LAX_READABLE.toString(events));
      getLinkIndexService().cacheLinkUpdateEvents(events);
      // "OK" is returned only if caching did not throw; failures propagate as exceptions.
      return "OK";
   }

   @RestMethod(name="GET", path="/cache")
   public ILinkIndexService.LinkQueryResults viewCache()
   {
      return getLinkIndexService().debugGetCache();
   }

   @RestMethod(name="DELETE", path="/cache")
   public String flushCache()
   {
      // Also reachable from the flushCache link on the HTML page, through the DELETE method
      // parameter.
      getLinkIndexService().debugFlushCache();
      return "OK";
   }

   @RestMethod(name="GET", path="/localTrsFeedUri")
   public URI getLocalTrsFeedUrl() throws Exception
   {
      return getLinkIndexService().getLocalTrsFeedUri();
   }

   @RestMethod(name="PUT", path="/localTrsFeedUri")
   public String setLocalTrsFeedUrl(@Content URI localTrsFeedUri) throws Exception
   {
      getLinkIndexService().setLocalTrsFeedUri(localTrsFeedUri);
      return "OK";
   }

   @RestMethod(name="POST", path="/registerTrsFeeds")
   public String registerTrsFeeds() throws Exception
   {
      // Only a server in JTS mode runs the registration; any other server gets 501.
      if (!getServerModeService().isThisJazzTeamServer()) {
         throw new RestException(501, "Method available on JTS only.");
      }
      int rc = getLinkIndexService().registerAllConfigAwareTrsFeeds();
      // A zero result from the service maps to "OK"; any other value maps to "PENDING".
      return rc == 0 ? "OK" : "PENDING";
   }

   @RestMethod(name = "GET", path="/linkIndexProviderUri")
   public URI getLinkIndexProviderUri() throws Exception  {
      return getLinkIndexService().getLinkIndexProviderUri();
   }

   @RestMethod(name = "PUT", path="/linkIndexProviderUri")
   public String setLinkIndexProviderUri(@Content URI uri) throws Exception  {
      getLinkIndexService().setLinkIndexProviderUri(uri);
      return "OK";
   }

   @Override
   protected Class<?>[] getDebugClasses()
   {
      // Supplies the classes the inherited debug handling applies to: the service implementation
      // and this resource.
      return new Class<?>[] { LinkIndexService.class, LinkIndexRestService.class };
   }

   // Request body for the query endpoints, whose public fields are filled by the parser.
   public static class QueryBean {
      public List<String> targetURLs;
      public List<String> linkTypes;
      public String gcURL;

      @Override
      public String toString()
      {
         return JsonSerializer.DEFAULT.toString(this);
      }
   }

   // Internal Helpers

   private ILinkIndexService getLinkIndexService() {
      // Resolved on every call instead of cached; the service is declared in the @Service
      // requiredServices list.
      return getService(ILinkIndexService.class);
   }

   private ICounterService getCounterService() {
      return getService(ICounterService.class);
   }
   private IServerModeService getServerModeService() {
      return getService(IServerModeService.class);
   }
}
