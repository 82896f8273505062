/*
 * Wraps a project-area link and learns from the linked provider's service descriptor which query
 * URLs it offers and how it supports link discovery. getQueryService fetches and parses the
 * descriptor on its first call, building its own request from the caller's global configuration,
 * project context and auth settings. The result is cached per instance. The discovery flags and
 * remoteCmEnable are set only as a side effect of that first call, so their getters return
 * defaults until it has run.
 */
package com.ibm.rdm.fronting.server.services.discoveredlinks.internal;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.xml.jfs.Link;
import com.ibm.rdm.fronting.server.common.xml.oslc.AMServiceDescriptorDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectAreaLink
{
  private static final Log logger = LogFactory.getLog(ProjectAreaLink.class);
  private final Link link;
  private List<String> queryUrl;
  /**
   * Holds the descriptor's global-configuration-aware value as text.
   */
  private String remoteCmEnable;
  private boolean isLinkDiscoveryViaLdx;
  private boolean isLinkDiscoveryViaOSLC;
  
  public ProjectAreaLink(Link link)
  {
    this.link = link;
  }
  
  public List<String> getQueryService(RestParams rparams)
  {
    // Locking on this lets concurrent callers share one fetch, with a null queryUrl meaning not
    // yet fetched. If the fetch or parse throws, nothing is cached and a later call tries again.
    synchronized(this)
    {
      if (queryUrl == null)
      {
        ServiceProvider serviceProvider = getLink().getServiceProvider();
        URI services = serviceProvider.getServices();
        String requestUrl = services.toString();
        
        RestParams params = new DiscoveredLinksUtil.DiscoveredLinksRestParams();
        String gc = rparams.getGlobalConfigurationUri();
        // The default global configuration value is not forwarded, so such a request carries no
        // configuration.
        if (gc != null && !"http://DEFAULT.GC".equals(gc))
        {
          params.setGlobalConfigurationUri(gc);
        }
        params.setAccept(HttpContentTypes.ApplicationXml.getMimeType());
        params.setProjectContext(rparams.getProjectContext());
        params.setURI(requestUrl);
        params.setOSLCVersion("2.0");
        // The request is marked preauthorized when configuration disables login for associated
        // projects or when the caller is already preauthorized.
        if (Config.getInstance().getDisableLoginRequestForAssociatedProjects() || rparams.isPreauthorizedUser())
        {
          params.setPreauthorizedUser();
        }
        
        if (rparams.shouldSkipAuth())
        {
          params.setSkipAuth(true);
        }
        logger.debug(String.format("Requesting service document %s, preauth (%s), skipAuth (%s)", requestUrl,
                                    params.isPreauthorizedUser(), params.shouldSkipAuth()));
        IServiceResponse response = IRestClient.GET.create(params).execute();
        InputStream content = (InputStream) response.getAdapter(InputStream.class);
        
        AMServiceDescriptorDocument sdd;
        try
        {
          sdd = new AMServiceDescriptorDocument(content);
        }
        catch (Exception e)
        {
          // Any parse failure is reported as an invalid service document for this URL.
          throw InvalidServiceDocumentException.create(requestUrl);
        }
        String globalConfAware = sdd.getGlobalConfigurationAware();
        setRemoteCmEnable(globalConfAware);
             
        setLinkDiscoveryViaOSLC(sdd.getLinkDiscoverySupport(XmlNamespaces.JfsProcess10.getURL(), "supportOSLCSimpleQuery"));
        setLinkDiscoveryViaLdx(sdd.getLinkDiscoverySupport(XmlNamespaces.JfsProcess10.getURL(),  "supportContributionsToLinkIndexProvider"));
        // The fallback does not apply when the document declares supportOSLCSimpleQuery as false,
        // or when it enables only the link-index property.
        if (!isLinkDiscoveryViaOSLC() && !isLinkDiscoveryViaLdx() && !sdd.isPropertyDefined(XmlNamespaces.JfsProcess10.getURL(), "supportOSLCSimpleQuery"))
        {
          //Property not defined: fall back and treat OSLC discovery as supported
          setLinkDiscoveryViaOSLC(true);
        }
        queryUrl = sdd.getAllQueryURLs();
      }
      return queryUrl; // may be cached queryUrl
    }
  }
  
  public Link getLink()
  {
    return link;
  }
  
  @Override
  public String toString()
  {
    MoreObjects.ToStringHelper ret = MoreObjects.toStringHelper(this).add("link", link);
    // Query URLs appear only after the descriptor has been fetched.
    if (queryUrl != null)
    {
      ret.add("queryUrl",Joiner.on(',').join(queryUrl));
    }
    return ret.toString();
  }

  public String getRemoteCmEnable()
  {
    return remoteCmEnable;
  }

  public void setRemoteCmEnable(String remoteCmEnable)
  {
    this.remoteCmEnable = remoteCmEnable;
  }

  public boolean isLinkDiscoveryViaOSLC()
  {
    return isLinkDiscoveryViaOSLC;
  }

  public void setLinkDiscoveryViaOSLC(boolean isLinkDiscoveryViaOSLC)
  {
    this.isLinkDiscoveryViaOSLC = isLinkDiscoveryViaOSLC;
  }

  public boolean isLinkDiscoveryViaLdx()
  {
    return isLinkDiscoveryViaLdx;
  }

  public void setLinkDiscoveryViaLdx(boolean isLinkDiscoveryViaLdx)
  {
    this.isLinkDiscoveryViaLdx = isLinkDiscoveryViaLdx;
  }
}
