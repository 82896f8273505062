/*
 * Resolves global configuration URIs into local QM configuration handles and checks whether a
 * local configuration or item takes part in a global configuration. Component handles become
 * public URIs under this server's public repository URL and are passed to the global configuration
 * SDK service. The configuration URIs it returns are resolved back into item handles. The three
 * getLocalConfigurationHandle* methods wrap JfsHttpException into
 * ConfigurationNotResolvableException with the response content and status code.
 * verifyGlobalConfiguration and getLocalConfigurationHandlesContainingItem both build on
 * getLocalConfigurationHandles with findAll set to true.
 */
package com.ibm.rqm.configmanagement.service.internal.rest;

import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.configmanagement.common.ConfigurationNotFoundInGlobalContextException;
import com.ibm.rqm.configmanagement.common.ConfigurationNotResolvableException;
import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRawService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.gc.sdk.service.IGcInfo;
import com.ibm.team.gc.sdk.service.IGlobalConfigurationService;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionUriPair;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationManagementRawService
  extends TeamRawService
  implements IConfigurationManagementRawService
{
  /**
   * The raw HTTP entry points do no work of their own: GET, POST and PUT each hand the request to
   * http501return whatever the uri.
   */
  public void perform_GET(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    http501return(req, resp);
  }

  public void perform_POST(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    http501return(req, resp);
  }

  public void perform_PUT(String uri, HttpServletRequest req, HttpServletResponse resp) throws IOException {
    http501return(req, resp);
  }

  /**
   * Asks the SDK for the single configuration that the global configuration selects for this
   * component. The returned URI is resolved against the same public URL that built the component
   * URI, and the result is cast, so the SDK is expected to return a configuration URI.
   */
  private IConfigurationHandle resolveGC2LC(String gcUri, IComponent component) throws JfsHttpException {
    IGlobalConfigurationService gcSdkService = (IGlobalConfigurationService)getService(IGlobalConfigurationService.class);
    String qmPublicUrl = getPublicRepositoryURL();
    URI compUri = ConfigurationItemUtil.createItemUri(component, qmPublicUrl);
    String strQMConfigUri = gcSdkService.getConfigurationForComponent(gcUri, compUri.toString());
    IItemHandle itemHandle = ConfigurationItemUtil.resolveItemUri(strQMConfigUri, qmPublicUrl);
    return (IConfigurationHandle)itemHandle;
  }

  /**
   * Batch form of resolveGC2LC that makes one SDK call for all components. Component URIs go into
   * a HashSet, so a component listed twice is sent once and the input order is not kept. The
   * result order follows the SDK's list, and an empty handle array sends an empty set.
   */
  private List<IConfigurationHandle> resolveGC2LCs(String globalConfigurationUri, IComponentHandle[] componentHandles, boolean findAll)
    throws JfsHttpException
  {
    IGlobalConfigurationService gcSdkService = (IGlobalConfigurationService)getService(IGlobalConfigurationService.class);
    List<IConfigurationHandle> configHandles = new ArrayList();
    String qmPublicUrl = getPublicRepositoryURL();
    Set<String> componentUris = new HashSet();
    for (IComponentHandle componentHandle : componentHandles) {
      URI compUri = ConfigurationItemUtil.createItemUri(componentHandle, qmPublicUrl);
      componentUris.add(compUri.toString());
    }
    List<String> configurationUris = gcSdkService.getConfigurationsForComponents(globalConfigurationUri, componentUris, findAll);
    for (String configUri : configurationUris) {
      IItemHandle itemHandle = ConfigurationItemUtil.resolveItemUri(configUri, qmPublicUrl);
      IConfigurationHandle configurationHandle = (IConfigurationHandle)itemHandle;
      configHandles.add(configurationHandle);
    }
    return configHandles;
  }

  /**
   * Converts the SDK's JfsHttpException into a TeamRepositoryException subtype so callers handle a
   * single exception family.
   */
  public List<IConfigurationHandle> getLocalConfigurationHandles(String globalConfigurationUri, IComponentHandle[] componentHandles, boolean findAll) throws TeamRepositoryException
  {
    try {
      return resolveGC2LCs(globalConfigurationUri, componentHandles, findAll);
    } catch (JfsHttpException e) {
      throw new ConfigurationNotResolvableException(e.getResponseContent(), e, e.getStatusCode());
    }
  }

  @Override
  public IConfigurationHandle getLocalConfigurationHandle(String globalConfigurationURL, IComponent component) throws TeamRepositoryException {
    try {
      return resolveGC2LC(globalConfigurationURL, component);
    } catch (JfsHttpException e) {
      throw new ConfigurationNotResolvableException(e.getResponseContent(), e, e.getStatusCode());
    }
  }

  @Override
  public IConfigurationHandle[] getLocalConfigurationHandlesFGC(String globalConfigurationURL, IProjectAreaHandle paHandle)
    throws TeamRepositoryException
  {
    try
    {
      return resolveGC2LC_FGC(globalConfigurationURL, paHandle);
    } catch (JfsHttpException e) {
      throw new ConfigurationNotResolvableException(e.getResponseContent(), e, e.getStatusCode());
    }
  }

  /**
   * Filters in three passes: keep contributions served by this server, then optionally those of
   * one project area, then resolve each to a configuration handle.
   */
  private IConfigurationHandle[] resolveGC2LC_FGC(String gcUri, IProjectAreaHandle paHandle)
    throws JfsHttpException, TeamRepositoryException
  {
    IGlobalConfigurationService gcSdkService = (IGlobalConfigurationService)getService(IGlobalConfigurationService.class);

    IRepositoryItemService repoSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
    List<IContributionUriPair> allContribPairs = gcSdkService.getContributionComponentsWithoutSkew(gcUri);
    String qmPublicUrl = getPublicRepositoryURL();
    // Keep only the contributions served by this QM server
    List<IContributionUriPair> qmContribPairs = new ArrayList();
    for (IContributionUriPair contribPair : allContribPairs) {
      String configContribUri = contribPair.getConfigurationURI();
      // A plain prefix match on the public repository URL, so contributions from other servers are
      // dropped before any local resolution is tried.
      if (configContribUri.startsWith(qmPublicUrl)) {
        qmContribPairs.add(contribPair);
      }
    }

    // When a project area is given, keep only contributions whose component belongs to it
    List<IContributionUriPair> contribPairs;
    // A null project area means no project filter, and every contribution from this server is
    // kept.
    if (paHandle != null) {
      contribPairs = new ArrayList();
      for (IContributionUriPair qmContribPair : qmContribPairs) {
        String qmCompUri = qmContribPair.getComponentURI();
        IComponentHandle compHandle = (IComponentHandle)ConfigurationItemUtil.resolveItemUri(qmCompUri, qmPublicUrl);
        // Makes one complete repository fetch per contribution just to read the component's
        // project area id.
        IComponent comp = (IComponent)repoSvc.fetchItem(compHandle, IRepositoryItemService.COMPLETE);
        if (comp.getProjectAreaId().equals(paHandle.getItemId())) {
          contribPairs.add(qmContribPair);
        }
      }
    } else {
      contribPairs = qmContribPairs;
    }

    List<IConfigurationHandle> configs = new ArrayList();
    for (IContributionUriPair qmcontribPair : contribPairs) {
      IConfigurationHandle config = (IConfigurationHandle)ConfigurationItemUtil.resolveItemUri(qmcontribPair.getConfigurationURI(), qmPublicUrl);
      configs.add(config);
    }
    int cnt = configs.size();
    // An empty result is an error rather than an empty array. For example, a global configuration
    // whose contributions all come from other servers throws here.
    if (cnt < 1) {
      throw new ConfigurationNotResolvableException("Can not find any QM contribution to GC - " + gcUri);
    }
    return (IConfigurationHandle[])configs.toArray(new IConfigurationHandle[configs.size()]);
  }

  /**
   * Fetches the configuration only to learn its component. It then resolves every configuration
   * that the global configuration selects for that component and looks for a matching item id.
   */
  @Override
  public void verifyGlobalConfiguration(IConfigurationHandle configurationH, String gcUri) throws TeamRepositoryException
  {
    IConfiguration configuration = (IConfiguration)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(configurationH, IRepositoryItemService.COMPLETE);
    IComponentHandle componentHandle = configuration.getComponent();
    List<IConfigurationHandle> configHandles = getLocalConfigurationHandles(gcUri, new IComponentHandle[] { componentHandle }, true);
    boolean isConfigurationInGlobalContext = false;
    if (!configHandles.isEmpty()) {
      for (IConfigurationHandle configHandle : configHandles) {
        // Null entries from the resolved list are skipped, not treated as a match.
        if ((configHandle != null) && (configurationH.sameItemId(configHandle))) {
          isConfigurationInGlobalContext = true;
          break;
        }
      }
    }

    // The message includes the configuration's name, which is why the full item was fetched rather
    // than just the handle being used.
    if (!isConfigurationInGlobalContext) {
      String configName = configuration.getName();
      throw new ConfigurationNotFoundInGlobalContextException("The QM configuration - \"" + configName + "\" does not contribute to GC - " + gcUri);
    }
  }

  /**
   * Package-private pass-through to LogUtils so message lookup goes through this instance.
   */
  String getMessage(String bundleName, String messageId, Object... arguments)
  {
    return LogUtils.getMessage(bundleName, messageId, arguments);
  }

  /**
   * Returns null both for a URI that fails URLUtil.isValidUrl and when the SDK returns no info.
   * Otherwise it returns the title. HTTP failures are rethrown as TeamRepositoryException.
   */
  public String getGlobalConfigurationName(String globalConfigurationUri)
    throws TeamRepositoryException
  {
    if (URLUtil.isValidUrl(globalConfigurationUri)) {
      IGlobalConfigurationService globalConfigurationService = (IGlobalConfigurationService)getService(IGlobalConfigurationService.class);
      try
      {
        IGcInfo gcInfo = globalConfigurationService.getGcInfo(globalConfigurationUri);
        if (gcInfo == null) {
          return null;
        }
        return gcInfo.getTitle();
      } catch (JfsHttpException f) {
        throw new TeamRepositoryException(f);
      }
    }
    return null;
  }

  @Override
  public List<IConfigurationHandle> getLocalConfigurationHandlesContainingItem(String globalConfigurationUri, IConfigurationAwareItemHandle configurationAwareItemHandle)
    throws TeamRepositoryException
  {
    // An invalid URI or a null handle falls through to the empty list rather than throwing.
    if ((URLUtil.isValidUrl(globalConfigurationUri)) && (configurationAwareItemHandle != null)) {
      IConfigurationAwareRepositoryItemService configurationAwareRepositoryItemService = (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class);

      List<IComponentHandle> componentHandles = new ArrayList();
      // A handle with a state id is looked up by state, and one without is looked up by item. The
      // same choice is repeated below so both lists use the same basis.
      if (configurationAwareItemHandle.hasStateId()) {
        componentHandles = configurationAwareRepositoryItemService.getComponentsContainingState(configurationAwareItemHandle, true);
      } else {
        componentHandles = configurationAwareRepositoryItemService.getComponentsContainingItem(configurationAwareItemHandle, true);
      }
      // No containing components means nothing to resolve, so the empty list is returned.
      if (!componentHandles.isEmpty())
      {
        // Resolves every configuration the global configuration selects for these components. This
        // can include configurations that do not hold the item, which the loop below removes.
        List<IConfigurationHandle> localConfigurationHandles = getLocalConfigurationHandles(globalConfigurationUri, (IComponentHandle[])componentHandles.toArray(new IComponentHandle[componentHandles.size()]), true);

        List<IConfigurationHandle> localConfigurationHandlesContainingItem = new ArrayList();

        // Collects every local configuration that holds the item or state, regardless of global
        // configuration, to intersect with the resolved list.
        if (configurationAwareItemHandle.hasStateId()) {
          localConfigurationHandlesContainingItem.addAll(configurationAwareRepositoryItemService.getConfigurationsContainingState(configurationAwareItemHandle, true));
        }
        else {
          localConfigurationHandlesContainingItem.addAll(configurationAwareRepositoryItemService.getConfigurationsContainingItem(configurationAwareItemHandle, true));
        }

        // Drop the resolved local configurations that do not contain the item
        ListIterator<IConfigurationHandle> localConfigurationHandlesIterator = localConfigurationHandles.listIterator();

        // Keeps the resolved handles whose item id appears in the containing list. For example,
        // resolved [A, B, C] against containing [B, C, D] leaves [B, C]. A null resolved entry
        // never sets isFound, so it is removed too.
        while (localConfigurationHandlesIterator.hasNext()) {
          boolean isFound = false;
          IConfigurationHandle localConfigurationHandle = (IConfigurationHandle)localConfigurationHandlesIterator.next();
          if (localConfigurationHandle != null) {
            for (IConfigurationHandle localConfigurationHandleContainingItem : localConfigurationHandlesContainingItem) {
              if (localConfigurationHandle.sameItemId(localConfigurationHandleContainingItem)) {
                isFound = true;
                break;
              }
            }
          }
          if (!isFound) {
            // Removing through the iterator lets the list be filtered in place without a
            // ConcurrentModificationException.
            localConfigurationHandlesIterator.remove();
          }
        }

        return localConfigurationHandles;
      }
    }

    // Collections.emptyList is immutable, so callers cannot add to this result, unlike the
    // ArrayList returned above.
    return Collections.emptyList();
  }
}
