/*
 * Warms up the server by running, for each project area the current user can see, a full folder
 * fetch, a full tag fetch and one multi-fetch page of that area's resources through the existing
 * folder, tag and multi-fetch services. Only Jazz admins may call it. The loop rewrites the shared
 * request parameters before each folder fetch so that fetch sees the current area. It answers 200
 * with a plain-text line of counts per area.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResultsParser;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.multifetch.MultiFetchService;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.params.HttpParams;

/**
 * This REST service can be used to warm up a RRS server. It queries all tags, all folders and all artifacts
 * for each project area of the current user, so that the RRS server caches are filled with this data.
 */
public class ServerWarmupServiceInternal extends InternalDomainServiceBase
{
  /**
   * No RRCConstants service entry describes this endpoint, so null is returned for every request
   * URI.
   */
  @Override
  protected RRCConstants.Service getServiceInfo(String requestURI)
  {
    return null;
  }
  
  /**
   * No license is required; the Jazz admin check in doGetInternal is the only gate.
   */
  @Override
  public boolean requiresLicenseCheck() {
    return false;
  }

  @Override
  public void doGetInternal(IInternalHttpServiceExecutionContext indicator) throws Exception {
    // The role check runs before any area is queried, so a non-admin gets a forbidden error and no
    // fetch happens.
    if(!RepositoryRoleCheck.INSTANCE.hasRole(indicator, RepositoryRoleCheck.RepositoryRole.JazzAdmins))
    {
      throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
    }
    
    List<JFSProjectAreaResource> areas = indicator.getService(IProjectAreaService.class).getProjectAreasForCurrentUser(indicator);
    // Collects one summary line per area; with no areas the body stays empty but the status is
    // still 200.
    StringBuffer results = new StringBuffer();
    
    for(JFSProjectAreaResource area : areas)
    {
      // The area URL is appended as is, giving front-side URL, slash, folders service name, then
      // "?resourceContext=" plus the area URL.
      String foldersUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName() + "?" + "resourceContext" + "=" + area.getUrl();
      HttpParams params = indicator.getRequest().getParams();
      
      // Copies the incoming parameters so that client-supplied ones pass through, but
      // resourceContext is replaced with the current area's URL on every iteration.
      Map<String, String[]> parameterMap = RequestUtils.getParameterMap(indicator.getRequest());
      Map<String, String[]> queryParameterMap = new HashMap<String, String[]>();
      queryParameterMap.putAll(parameterMap);
      queryParameterMap.put("resourceContext", new String[]{area.getUrl()});

      params.setParameter("com.ibm.team.jfs.request.parameter.map", queryParameterMap);
      
      // The modified params are written back to the request before doGetAllFolders runs, so the
      // request carries this area's parameter map during that call.
      indicator.getRequest().setParams(params); 

      byte[] folderBytes = indicator.getService(IFolderHelper.class).doGetAllFolders(foldersUrl, indicator);
      Folders folders = FolderUtil.deserializeFolders( new ByteArrayInputStream( folderBytes ));
      
      String tagsUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName() + "?" + "resourceContext" + "=" + area.getUrl();
      String tagsXml = TagServiceUtil.doGetAllTags(tagsUrl, indicator);
      
      // The tag XML is encoded as UTF-8 bytes so it can be parsed from a stream.
      Tags tags = TagUtil.deserializeTags(new ByteArrayInputStream(tagsXml.getBytes(CharSet.Utf8.toString())));
      
      // The area URL is wrapped in angle brackets as a resource reference in the query.
      String queryStr = "jazz:resourceContext=<" + area.getUrl() + ">";
      
      // One-element array used as an out-parameter for the next-page token; it is not read
      // afterwards, so no further pages are requested.
      String[] nextPage = new String[1];
      InputStream resources = MultiFetchService.domainService.doPerformMultiFetch(indicator, queryStr, 
          null, null, null, 
          MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY, MultiFetchUtil.MultiFetchSettings.MODE.EXTENDED, 512, nextPage);

      MultiFetchQueryResultsParser mfqrp = new MultiFetchQueryResultsParser(resources);
      
      // Produces lines such as "Warmed up <area>: 3 folder(s), 5 tag(s), 40 resource(s)." and
      // leaves out a count whose parsed result is null.
      results.append( "Warmed up " + area.getUrl() + ": ");
      if(folders != null)
        results.append(folders.getFolder().size() + " folder(s), ");
      if(tags != null)
        results.append(tags.getTag().size() + " tag(s), ");
      if(mfqrp != null)
        results.append(mfqrp.getResults().getResults().size() + " resource(s).\n");
    }
    
    // The summary is encoded as UTF-8 and attached to the response entity, followed by status 200.
    InputStream is = new ByteArrayInputStream( results.toString().getBytes(CharSet.Utf8.toString()));
    BasicHttpEntity entity = new BasicHttpEntity();
    indicator.getResponse().setEntity(entity);
    entity.setContent(is);
    
    indicator.getResponse().setStatusCode(200);
  }
}
