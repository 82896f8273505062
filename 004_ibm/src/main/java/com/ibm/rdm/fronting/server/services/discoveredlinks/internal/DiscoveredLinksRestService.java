/*
 * Answers requests for links that associated servers hold to a given set of resources. GET and
 * POST gather the resource URLs, from repeated query parameters or from a name=value body parsed
 * by getQueryMap, and hand them to performDerivedLinksQuery. That method takes the project from
 * the project context and wraps doQuery's ClientLinkList in an RMRestResponse. doQuery maps each
 * URL through the public URI mapper and splits the associated servers into LDX-backed and
 * OSLC-backed lists. It queries the link index for the LDX group, runs OSLC discovery on a
 * filtered server list and merges both results. The exception lists it collects along the way mark
 * the result as partial.
 */
package com.ibm.rdm.fronting.server.services.discoveredlinks.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.IPublicUriMapper;
import com.ibm.rdm.fronting.server.services.discoveredlinks.IDiscoveredLinksRestService;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.linkindexprovider.LinkIndexProviderUtils;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiscoveredLinksRestService extends RMRestService implements IDiscoveredLinksRestService
{
  private static final Log perfLogger = PerfLog.getPerfLogger(DiscoveredLinksRestService.class);
  private static final Log logger = LogFactory.getLog(DiscoveredLinksRestService.class);
  
  /**
   * When the serverStatus parameter parses as true, only the associated servers' status is
   * returned. Otherwise changesets take precedence: any changesets value restricts the search to
   * tracksChangeSet links, and only without them are the resources values searched for References
   * links.
   */
  public IServiceResponse doGet(RestParams p)
  {
    String serverStatus = p.getServerStatus();
    if (Boolean.parseBoolean(serverStatus))
    {
      return DiscoveredLinksUtil.getAssociatedServersStatus(p);
    }
    List<String> linkTypes = null;
    // Joining the repeated values gives one comma list that doQuery splits again; with no
    // changesets values the join yields empty text, so the length check sends control to the
    // resources branch.
    String URLsToSearch = Joiner.on(',').join(p.getURI().getParamValues("changesets"));
    
    if (URLsToSearch != null && URLsToSearch.length() > 0)
    {
      linkTypes = Arrays.asList("http://open-services.net/ns/cm#tracksChangeSet");
    }
    else
    {
      URLsToSearch = Joiner.on(',').join(p.getURI().getParamValues("resources"));
      linkTypes = Arrays.asList(OSLCLinkType.References.getWellKnownURI());
    }
    
    return performDerivedLinksQuery(p, URLsToSearch, linkTypes);
  }
 
  /**
   * The whole body is read and parsed, but only its resources entry is used. Link types are passed
   * as null, so doQuery skips the link-index query and the LQE-only early return, and it queries
   * every OSLC-backed server.
   */
  public IServiceResponse doPost(RestParams params)
  {
    PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger,"doPost");
    perfLog.startTiming();
    String serverStatus = params.getServerStatus();
    if (Boolean.parseBoolean(serverStatus))
    {
      // Timing is closed before the early return so the measurement is not left open.
      perfLog.endTiming(serverStatus);
      return DiscoveredLinksUtil.getAssociatedServersStatus(params);
    }
    
    try
    {
      String input = StreamUtil.readStream(params.getStream());     
      Map<String,String> paramMap = getQueryMap(input);
    
      String resourcesURLs = paramMap.get("resources");
    
      IServiceResponse response = performDerivedLinksQuery(params, resourcesURLs, null);
      perfLog.endTiming("performDerivedLinksQuery");
      return response;
    }
    catch (IOException e)
    {
      // A failed read is recorded in the perf log with its exception before being rethrown through
      // RMThrowables.propagate.
      perfLog.endTiming(e);
      throw RMThrowables.propagate(e);
    }
  }
  
  public IServiceResponse getProjectStatus(RestParams params)
  {
    return DiscoveredLinksUtil.getAssociatedServersStatus(params);
  }
  
  @Override
  public IServiceResponse performDerivedLinksQuery(RestParams params, String resourcesURLs, Collection<String> linkTypes)
  {
    List<String> owningContextUrls = Splitter.on(',').splitToList(params.getProjectContext());
    if (owningContextUrls.isEmpty())
    {
      throw new RRSException(RRSNLS.getNLS(ServerMessages.class).CALMQueryServiceInternal_23);
    }
    
    ClientLinkList links = doQuery(params, resourcesURLs, owningContextUrls, linkTypes);
    
    RMRestResponse response = new RMRestResponse();
    response.addAdapter(ClientLinkList.class, links);
    response.setModel(links.toModel());
    
    return response;
  }
  
  /**
   * Called only from performDerivedLinksQuery. A null linkTypes means no link-type filter.
   */
  private ClientLinkList doQuery(RestParams params,String resourcesURLs, List<String> owningContextUrls, Collection<String> linkTypes)
  {
    PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger,"doQuery");
    perfLog.startTiming();
    
    logger.debug("doQuery resourcesURLs "+resourcesURLs+", # linkTypes "+(linkTypes == null ? 0 : linkTypes.size()));
    IPublicUriMapper publicUriMapper = (IPublicUriMapper)ServiceManager.getService(this, IPublicUriMapper.class);
    String projectUri = owningContextUrls.get(0);
    // Null resources are treated as empty text. Splitting "a,b" gives two entries, while empty
    // text still gives one empty entry, so the loop below always runs at least once.
    String[] resourceUrlsArray = Iterables.toArray(Splitter.on(',').split(Strings.nullToEmpty(resourcesURLs)), String.class);
    List<String> resourceToCheck = new ArrayList<String>(resourceUrlsArray.length * 2);
    if (resourceUrlsArray.length > 0)
    {
      // filter the resource urls to check that each CONV url has a mapped resource entry.  If not, only check the resource url ...
      for (int counter = 0; counter < resourceUrlsArray.length; counter++)
      {
        String resourceUrl = resourceUrlsArray[counter];
        //Guard against NPE
        String mappedResource = publicUriMapper.getLegacyFromCurrentUriCorrelator().get(resourceUrl).or(resourceUrl);
        if (mappedResource != null && !mappedResource.equals(resourceUrl))
        {
          //Only add the mapped resource if it is different than the
          //requested one.  If the any mapped resource is the same as the
          //conv resource we will be doing a duplicate request which isn't necessary
          resourceToCheck.add(mappedResource);
        }
        else
        {
          resourceToCheck.add(resourceUrl);
        }
      }
    }
    resourceUrlsArray = resourceToCheck.toArray(new String[0]);
    // Synchronized wrappers let these lists be appended to from more than one thread while servers
    // are contacted.
    List<UnauthorizedException> allUnAuthorizedExceptions = Collections.synchronizedList(Lists.<UnauthorizedException>newArrayList());
    List<Throwable> otherExceptions = Collections.synchronizedList(Lists.<Throwable>newArrayList());
    List<AssociatedServer> serverListViaLDX = new ArrayList<AssociatedServer>();
    List<AssociatedServer> serverListViaOSLC = new ArrayList<AssociatedServer>();
    perfLog.startTiming("getAssociatedServersList");
    // The two server lists are filled as a side effect. The boolean tells the utility whether more
    // than one resource URL is being searched.
    DiscoveredLinksUtil.getAssociatedServersList(params, projectUri, allUnAuthorizedExceptions, otherExceptions, resourceUrlsArray.length > 1, serverListViaLDX, serverListViaOSLC);
    boolean isPartialResult = DiscoveredLinksUtil.isPartialResult(linkTypes);
    
    // With no associated server of either kind there is nothing to query. The empty list still
    // reports partial results when the link types call for it.
    if (serverListViaLDX != null && serverListViaLDX.isEmpty() && serverListViaOSLC != null && serverListViaOSLC.isEmpty())
    {
      ClientLinkList list = new ClientLinkList();
      list.setPartialResults(isPartialResult);
      // no links to return
      return list;
    }
    String gc = params.getGlobalConfigurationUri();
    ClientLinkList linksinLQEToReturn = new ClientLinkList();
    // The link index is queried only when link types were given, a global configuration is set,
    // the project is CM-enabled and at least one server supports LDX.
    if (linkTypes != null && gc != null && ProjectAreaService.isCMEnabled(projectUri) && !serverListViaLDX.isEmpty())
    {
      List<String> oslcLinks = OSLCLinkType.getAllOSLCLinkTypesValues();
      Set<String> clmLinkTypes = new HashSet<String>();
      boolean xServerAdded = false;
      // Each LDX server contributes the reverse CLM link types that correspond to its own link
      // type, but only when that type is both requested and in the project's list. The set removes
      // duplicates across servers.
      for (AssociatedServer server : serverListViaLDX)
      {
        OSLCLinkType oslcLinkType = server.getLink().getLinkType().getOSLCLinkType();
        List<String> supportedLinkTypesForLdx = DiscoveredLinksUtil.getUnsupportedLinkTypesIfOpt_In(projectUri);
        logger.debug("Associated server "+server);
        if (OSLCLinkType.ImplementedBy.getWellKnownURI().equals(oslcLinkType.getWellKnownURI()) && linkTypes.contains(OSLCLinkType.AffectedBy.getWellKnownURI()) 
            && supportedLinkTypesForLdx.contains(OSLCLinkType.AffectedBy.getWellKnownURI()))
        {
          clmLinkTypes.add("http://open-services.net/ns/cm#affectsRequirement");
        }
        if (supportedLinkTypesForLdx.contains(oslcLinkType.getWellKnownURI()) && linkTypes.contains(oslcLinkType.getWellKnownURI()))
        {
          switch (oslcLinkType) {
          case TrackedBy: 
            clmLinkTypes.add("http://open-services.net/ns/cm#tracksRequirement"); 
            break;
          case ImplementedBy:   
            clmLinkTypes.add("http://open-services.net/ns/cm#implementsRequirement"); 
            clmLinkTypes.add("http://galbenia.net/xmlns/prod/jazz/calm/1.0/implementsRequirementCollection"); 
            break;
          case ValidatedBy:   
            clmLinkTypes.add("http://open-services.net/ns/qm#validatesRequirement"); 
            clmLinkTypes.add("http://open-services.net/ns/qm#validatesRequirementCollection"); 
            break;
          default:
            // The continue moves to the next server, so for a server reaching this case the
            // References block below is not run in this pass.
            continue;
          
          }
        }
        // The first References server adds every requested URI that is not a known OSLC type, plus
        // References itself. The flag keeps this from repeating for later References servers.
        if (!xServerAdded  && oslcLinkType.equals(OSLCLinkType.References))
        {
          for(String link : linkTypes)
          {
              if (!oslcLinks.contains(link))
              {
                  // add the cross-domain link URIs
                  clmLinkTypes.add(link);
              }
          }
          clmLinkTypes.add(OSLCLinkType.References.getWellKnownURI());
          xServerAdded = true;
        }
        
      }
      try {
        // If no type was collected, no query is made and linksinLQEToReturn stays empty.
        if(clmLinkTypes.size() > 0 ){
          String[] resourceTypes = clmLinkTypes.toArray(new String[clmLinkTypes.size()]);
          perfLog.startTiming("getLinksFromLdx");
          linksinLQEToReturn = LinkIndexProviderUtils.getLinksFromLdx(resourceUrlsArray, resourceTypes, gc, params);
          logger.debug("# resourceTypes"+resourceTypes.length+", # linksinLQEToReturn "+linksinLQEToReturn.size());
        }
      } catch(Exception e) {
        String errorMessage = e.getMessage();
        if (errorMessage != null && !errorMessage.contains("CRJAZ2890E"))
        {
          logger.error("Error retrieving links for LQE", e);
        }
        
     }
    }
    
    // None of the OSLC-queried link types requested: return only the LQE results
    if (linkTypes != null && !linkTypes.contains(OSLCLinkType.References.getWellKnownURI()) && !linkTypes.contains(OSLCLinkType.Derives.getWellKnownURI()) && !linkTypes.contains(OSLCLinkType.Trace.getWellKnownURI())
        && !linkTypes.contains(OSLCLinkType.Refines.getWellKnownURI()) && !linkTypes.contains(OSLCLinkType.Satisfy.getWellKnownURI()) && !linkTypes.contains("http://open-services.net/ns/cm#tracksChangeSet")
        && !linkTypes.contains(OSLCLinkType.ValidatedBy.getWellKnownURI()))
    {
      // Only the link-type rule sets the partial flag on this path; exceptions gathered while
      // listing servers do not affect it.
      ClientLinkList list = new ClientLinkList();
      list.addAll(linksinLQEToReturn);
      list.setPartialResults(isPartialResult);
        
      if (linksinLQEToReturn.isMaxLinksResults())
      {
        list.setMaxLinksResults(true);
      }              
      return list; 
    }
       
    List<AssociatedServer> filteredOSLCList = new ArrayList<AssociatedServer>();
    boolean timeout = false;
    // LDX servers carrying TrackedBy links are also queried over OSLC, under the tracksChangeSet
    // query name, when change-set links were requested.
    for (AssociatedServer server : serverListViaLDX)
    {
      OSLCLinkType oslcLinkType = server.getLink().getLinkType().getOSLCLinkType();
      if (linkTypes != null && OSLCLinkType.TrackedBy.getWellKnownURI().equals(oslcLinkType.getWellKnownURI()) && linkTypes.contains("http://open-services.net/ns/cm#tracksChangeSet"))
      {
        server.setLinkQueryName("tracksChangeSet");
        filteredOSLCList.add(server);
      }
    }
    for (AssociatedServer server : serverListViaOSLC)
    {
      OSLCLinkType oslcLinkType = server.getLink().getLinkType().getOSLCLinkType();
      // Derives, the parent for the OSLC link types for DM
      if (linkTypes != null && OSLCLinkType.Derives.getWellKnownURI().equals(oslcLinkType.getWellKnownURI()))
      {
          boolean isServerAdded = false;
          for (String wellKnownTypeUri : DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement)
          {
              // loop over Design Management OSLC URIs for a match in the users request
              if (linkTypes.contains(wellKnownTypeUri))
              {
                  // found a match so this is the res type we want to query
                  String currentDMLinkType = oslcLinkType.getNamespace() + server.getLinkQueryName();
                  if (linkTypes.contains(currentDMLinkType))
                  {
                      filteredOSLCList.add(server);
                      isServerAdded = true;
                      break;
                  }
              }
          }
          if (!isServerAdded && !linkTypes.containsAll(DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement))
        {
          // a DM link that is not the specific DM type
          // but it is not the set of all the Design Management URIs
          // add the server to search since the user does not know which type of DM URI to query
          filteredOSLCList.add(server);
        }
      }
      else if (linkTypes == null || linkTypes.contains(oslcLinkType.getWellKnownURI()))
      {
        filteredOSLCList.add(server);
      }
    }
 
    perfLog.startTiming("getLinksViaOSLCDiscovery");
    // Discovery searches the mapped URLs, and its failures are appended to the same exception
    // lists that decide the partial flag below.
    List<ClientLink> OSLCLinksToReturn = DiscoveredLinksUtil.getLinksViaOSLCDiscovery(params, filteredOSLCList, projectUri, resourceUrlsArray, otherExceptions, 
        allUnAuthorizedExceptions, timeout);
    logger.debug("# OSLCLinksToReturn "+OSLCLinksToReturn.size());
    
    // OSLC results come first, followed by the link-index results.
    ClientLinkList list = new ClientLinkList();
    list.addAll(OSLCLinksToReturn);
    list.addAll(linksinLQEToReturn);
    
    if (!otherExceptions.isEmpty() || !allUnAuthorizedExceptions.isEmpty() || timeout || isPartialResult)
    {
      list.setPartialResults(true);
    }
    
    // The max-links flag is carried over only from the link-index results.
    if (!linksinLQEToReturn.isEmpty() && linksinLQEToReturn.isMaxLinksResults())
    {
      list.setMaxLinksResults(true);
    }
   
    perfLog.endTiming();
    return list;
    
  }
  
  /**
   * Parses text of the form name=value&name=value. Values run to the next '&' that is outside
   * double quotes, and a quote preceded by a backslash does not toggle the quoted state. For
   * a=1&b="x&y" the result maps a to 1 and b to "x&y", quotes included. Later duplicates overwrite
   * earlier ones, and no decoding is applied.
   */
  private Map<String, String> getQueryMap(String input)
  {
    boolean parseName = true;
    boolean parseVal = true;
    boolean inQuotes = false;
    String name = null;
    Map<String, String> paramMap = new HashMap<String, String>();
    StringBuffer val = new StringBuffer();
   
    for (int i = 0; i < input.length(); i++) 
    {
      if (parseName) {
        // The name runs up to the next '='. If none follows, indexOf returns -1 and substring
        // throws.
        int nextIndex = input.indexOf('=',i);
        name = input.substring(i,nextIndex);
        i = nextIndex;
        parseName = false;
        parseVal = true;
      } 
      else if (parseVal) {        
        if (input.charAt(i) == '"' && input.charAt(i-1)!= '\\') {
          inQuotes = !inQuotes;
        }
        if (input.charAt(i) == '&' && !inQuotes) {
          paramMap.put(name, val.toString());
          parseName = true;
          parseVal = false;
          val = new StringBuffer();
        }
        else {
          val.append(input.charAt(i));
        }
      }
    }
    // This stores the last pair, which has no trailing '&'. Empty input skips the loop and stores
    // an empty value under a null key, so a lookup of resources returns null.
    if (parseVal) {
      paramMap.put(name,val.toString());
    }
    return paramMap;
  }
  /**
   * Identifies this service to the framework as the DerivedLinks service.
   */
  public RRCConstants.Service getServiceInfo()
  {
    return RRCConstants.Service.DerivedLinks;
  }
}
