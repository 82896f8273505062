/*
 * Replaces link URLs with readable labels fetched from the remote server that hosts each linked
 * artifact. The update methods walk link or work-item DTOs and overwrite their comment or summary
 * with getRemoteLinkLabel. That method fetches the artifact as XML or JSON depending on the URL,
 * puts its title and identifier into a RemoteArtifactInfo, and formats the pair. When the server
 * property is off, or any fetch or parse step throws, the URL itself becomes the label.
 */
package com.ibm.rqm.planning.service.integration;

import com.ibm.rqm.common.service.util.ConnectionHelper;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.XMLUtil;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.internal.IntegrationService;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class RemoteLinkLabelResolver {

	private final Log log;
	private final IAuthenticatingClientService authenticatingClientService;
	private final String globalConfigurationURI;

	/**
	 * Title and identifier of an artifact fetched from the remote server.
	 */
	public static class RemoteArtifactInfo {
		public final String title;
		public final String id;

		public RemoteArtifactInfo(JSONObject remoteJSON) {
			// The title is HTML-unescaped, so "A &amp; B" becomes "A & B", and a missing title
			// stays null. A non-string title throws ClassCastException, which getRemoteLinkLabel
			// catches.
			title = StringEscapeUtils.unescapeHtml4((String) remoteJSON.get("dc:title"));
			Object identifier =remoteJSON.get("dc:identifier");
			// The identifier may be a number or another type, and toString gives its text form.
			if (identifier != null)
				id=remoteJSON.get("dc:identifier").toString();
			else
				id=null;
		}

		public RemoteArtifactInfo(XMLUtil xmlUtil) {
			String title=null;
			// The XML form reads only the compact title element and always leaves id null, so its
			// label is the bare title.
			Element titleElement = xmlUtil.getElement("/RDF/Compact/title", true);
			if (titleElement != null)
				title=titleElement.getTextTrim();

			this.title=StringEscapeUtils.unescapeHtml4(title);

			id=null;
		}
	}

	private static final String CALM_REMOTE_LINK_LABEL_LOOKUP_ERROR = "CALM_REMOTE_LINK_LABEL_LOOKUP_ERROR";

	public RemoteLinkLabelResolver(IAuthenticatingClientService authenticatingClientService) {
		this(LogFactory.getLog(RemoteLinkLabelResolver.class), authenticatingClientService,null);
	}

	public RemoteLinkLabelResolver(IAuthenticatingClientService authenticatingClientService, String globalConfigurationURI) {
		this(LogFactory.getLog(RemoteLinkLabelResolver.class), authenticatingClientService,globalConfigurationURI);
	}

	/**
	 * globalConfigurationURI is null when the one-argument constructor is used, and it is passed
	 * only to the XML fetch.
	 */
	public RemoteLinkLabelResolver(Log log, IAuthenticatingClientService authenticatingClientService,String globalConfigurationURI) {
		this.log = log;
		this.authenticatingClientService = authenticatingClientService;
		this.globalConfigurationURI = globalConfigurationURI;
	}

	/**
	 * Link type ids whose links get remote labels. linkNeedsRemoteLabel matches an id only if it
	 * equals one of these exactly.
	 */
	protected String[] getSupportedLinkTypes() {
		return new String[] { "com.ibm.rqm.planning.linktype.testplan.testsDevelopmentPlan",
							  "com.ibm.rqm.planning.linktype.testedByTestCase",
							  "com.ibm.rqm.planning.linktype.testedByTestScriptStep",
							  "http://galbenia.net/ns/ccm#Implements",
							  "http://galbenia.net/ns/ccm#References" };
	}

	public void updateRemoteLinkLabelsUsingTestArtifactLinkTypeDTOs(List<TestArtifactLinkTypeDTO> linkTypeDTOs) {
		for (TestArtifactLinkTypeDTO linkTypeDTO : linkTypeDTOs) {
			if (linkNeedsRemoteLabel(linkTypeDTO.getId())) {
				// Links of other types keep their comments unchanged.
				_updateRemoteLinkLabels(linkTypeDTO.getLinkDTOs());
			}
		}
	}

	public void updateRemoteLinkLabelsUsingWorkItemDTOs(List<TestArtifactWorkItemDTO> workItemDTOs) {
		for (TestArtifactWorkItemDTO testArtifactWorkItemDTO : workItemDTOs) {
			WorkItemDTO workItemDTO = testArtifactWorkItemDTO.getWorkItem();
			// Every work item has its summary overwritten, with no link-type filter, and its item
			// id is used as the URL to resolve.
			workItemDTO.setSummary(getRemoteLinkLabel(workItemDTO.getItemId()));
		}
	}

	private void _updateRemoteLinkLabels(List<TestArtifactLinkDTO> linkDTOs) {
		for (TestArtifactLinkDTO linkDTO : linkDTOs) {
			linkDTO.setComment(getRemoteLinkLabel(linkDTO.getUrl()));
		}
	}

	public String getRemoteLinkLabel(String url) {
		RemoteArtifactInfo artifactInfo = null;

		if (isServerPropertyEnabledForRemoteLinkLabels()) {
			try {
				artifactInfo = _getRemoteArtifactInfo(url);
				return formatLabel(artifactInfo);
			} catch (Throwable e) {
				log.error( LogUtils.getMessage("com.ibm.rational.test.lm.logging", CALM_REMOTE_LINK_LABEL_LOOKUP_ERROR, new Object[]{url}), e);
				return url;
			}
		} else {
			return url;
		}
	}

	boolean isServerPropertyEnabledForRemoteLinkLabels() {
		return IntegrationService.resolveRemoteLinkLabels();
	}

	/**
	 * Builds the label as "id: title" from the parts that are present.
	 */
	protected String formatLabel(RemoteArtifactInfo artifactInfo) {
		// For example, id "42" with title "Login" gives "42: Login", and with no id the bare title
		// is returned, which may be null.
		if (artifactInfo.id!=null && artifactInfo.id.length()!=0 && artifactInfo.title!=null && artifactInfo.title.length()!=0) {
			return artifactInfo.id+": "+artifactInfo.title;
		}

		if (artifactInfo.id!=null && artifactInfo.id.length()!=0) {
			// This is reached only when the title is null or empty, so id "42" yields "42: ".
			return artifactInfo.title==null || artifactInfo.title.length()==0 ? artifactInfo.id+": " : null;
		}

		return artifactInfo.title;
	}


	public String resolveLabelIfEnabled(IIntegrationServiceURI uri, String resourceURL){
		// The given URI's mode decides whether to resolve at all. When the mode is on, the server
		// property is still checked inside getRemoteLinkLabel.
		if(uri.isResolveLinkLabelMode()){
			return getRemoteLinkLabel(resourceURL);
		} else{
			return resourceURL;
		}
	}

	boolean linkNeedsRemoteLabel(String linkId) {
		String[] remoteLinkTypes = getSupportedLinkTypes();
		List<String> remoteLinkList = Arrays.asList(remoteLinkTypes);
		return remoteLinkList.contains(linkId);
	}

	private RemoteArtifactInfo _getRemoteArtifactInfo(String url) throws TeamRepositoryException {
		RemoteArtifactInfo artifactInfo;
		// XML is used only for URLs containing the versionable path, and every other URL is
		// fetched as JSON.
		if (requiresXMLAsTransferFormat(url)) {
			XMLUtil xmlUtil = getXMLResponseFromRemoteServer(url);
			artifactInfo = new RemoteArtifactInfo(xmlUtil);
		} else {
			JSONObject remoteItem = getResponseFromRemoteServer(url);
			artifactInfo = new RemoteArtifactInfo(remoteItem);
		}
		return artifactInfo;
	}

	XMLUtil getXMLResponseFromRemoteServer(String url) throws TeamRepositoryException {
		// Only the XML fetch passes the global configuration URI along with the request.
		return ConnectionHelper.getHttpResponseAsXmlFromApplication(url, authenticatingClientService,globalConfigurationURI);
	}

	JSONObject getResponseFromRemoteServer(String url) throws TeamRepositoryException {
		return ConnectionHelper.getHttpResponseAsJsonFromApplication(url, authenticatingClientService);
	}

	private boolean requiresXMLAsTransferFormat(String url) {
		return url.contains("rtcoslc/scm/versionable");
	}
}
