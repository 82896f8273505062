/*
 * Builds a list of picker entries from the "changes-tracked-by" project links of the given project
 * areas. When extra is false, each matching link is copied straight into an entry. When extra is
 * true, the link's target services URL is fetched. The returned XML is parsed, and each default
 * selection dialog under the single changeRequests element becomes an entry with a title, URL and
 * size hints. One DOM builder and one REST client are shared across all links.
 */
package com.ibm.team.filesystem.rcp.core.internal.oslc;

import com.ibm.team.filesystem.client.internal.calm.RESTClient;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.ITeamRawRestServiceClient;
import com.ibm.team.scm.common.internal.util.XMLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OslcLinkPickerUtil {

	/**
	 * Only project links whose link type equals this string produce entries; links of any other
	 * type are skipped.
	 */
	public static final String PROJECT_LINK_CHANGES_TRACKED_BY = "changes-tracked-by";

	/**
	 * Fields are filled by getPickerEntries depending on extra: without it only label, type and
	 * targetServiceUrl are set; with it, targetServiceUrl stays null and title, url and both hints
	 * are set.
	 */
	public static class PickerEntry {
		public String title;
		public String url;
		public String label;
		public String type;
		public String hintWidth;
		public String hintHeight;
		public String targetServiceUrl;
	}

	public static List<PickerEntry> getPickerEntries(ITeamRepository repo,
			List<IProjectAreaHandle> projectAreaHandles, boolean extra, IProgressMonitor monitor)
			throws TeamRepositoryException {
		DocumentBuilder documentBuilder;
		try {
			// Matching below uses qualified names such as "oslc_cm:changeRequests", so results
			// depend on the server using exactly these prefixes.
			DocumentBuilderFactory domFactory = XMLUtil.getSecureDocumentBuilderFactory();
			domFactory.setValidating(false);
			domFactory.setNamespaceAware(true);

			documentBuilder = domFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new TeamRepositoryException(e);
		}

		List<PickerEntry> result = new ArrayList<PickerEntry>();

		// Entries come out in project-area order, then link order within each area; null links in
		// the fetched list are skipped below.
		List<IProjectArea> projectAreas = repo.itemManager().fetchCompleteItems(projectAreaHandles, 0, null);
		RESTClient client = new RESTClient((IClientLibraryContext) repo);
		for (IProjectArea projectArea : projectAreas) {
			IProjectLinkHandle[] projectLinkHandles = projectArea.getProjectLinks();
			List<IProjectLink> projectLinks = repo.itemManager().fetchCompleteItems(Arrays.asList(projectLinkHandles), 0,
					null);
			for (IProjectLink projectLink : projectLinks) {
				if (projectLink == null || !PROJECT_LINK_CHANGES_TRACKED_BY.equals(projectLink.getLinkType())) {
					continue;
				}

				URI resourceUri;
				try {
					// The URI is parsed even when extra is false, so a malformed target URL makes
					// the whole call throw.
					resourceUri = new URI(projectLink.getTargetServicesUrl());
				} catch (URISyntaxException e) {
					throw new TeamRepositoryException(e);
				}
				if (!extra) {
					PickerEntry entry = new PickerEntry();
					entry.label = projectLink.getLabel();
					entry.type = projectLink.getLinkType();
					entry.targetServiceUrl = projectLink.getTargetServicesUrl();
					result.add(entry);
					continue;
				}

				ITeamRawRestServiceClient.IRawRestClientConnection.Response response;
				Map<String, String> headers = new HashMap<String, String>();

				try {
					// A failed GET drops only this link and moves on, unlike the parse errors
					// below, which abort the call.
					response = client.performGET(resourceUri, headers, null, null);
				} catch (Exception e) {
					continue;
				}
				try {
					Document document = documentBuilder.parse(response.getResponseStream());
					NodeList changeRequestsNodes = document.getElementsByTagName("oslc_cm:changeRequests");
					// Documents with zero or several changeRequests elements yield no entries for
					// this link.
					if (changeRequestsNodes.getLength() != 1) {
						continue;
					}

					// Only direct children are searched, so selectionDialog elements nested deeper
					// are ignored.
					List<Node> selectionDialogNodes = getElementsByTagName(changeRequestsNodes.item(0),
							"oslc_cm:selectionDialog");
					for (Node selectionDialogNode : selectionDialogNodes) {
						Node defaultNode = selectionDialogNode.getAttributes().getNamedItem("oslc_cm:default");
						// The attribute must be exactly "true", so "TRUE" or a missing attribute
						// skips the dialog; several default dialogs give several entries for one
						// link.
						if (defaultNode == null || !"true".equals(defaultNode.getNodeValue())) {
							continue;
						}

						PickerEntry entry = new PickerEntry();
						entry.label = projectLink.getLabel();
						entry.type = projectLink.getLinkType();
						// Both hint attributes are required here: a missing one makes the call
						// fail through the catch below.
						entry.hintWidth = selectionDialogNode.getAttributes().getNamedItem("oslc_cm:hintWidth")
								.getNodeValue();
						entry.hintHeight = selectionDialogNode.getAttributes().getNamedItem("oslc_cm:hintHeight")
								.getNodeValue();
						List<Node> titleNodes = getElementsByTagName(selectionDialogNode, "dc:title");
						Node titleNode = titleNodes.isEmpty() ? null : titleNodes.get(0);
						if (titleNode != null) {
							// Only the first child node's value is taken as the title.
							entry.title = titleNode.getFirstChild().getNodeValue();
						}
						List<Node> urlNodes = getElementsByTagName(selectionDialogNode, "oslc_cm:url");
						Node urlNode = urlNodes.isEmpty() ? null : urlNodes.get(0);
						if (urlNode != null) {
							entry.url = urlNode.getFirstChild().getNodeValue();
						}
						// An entry lacking either a title or a URL is dropped.
						if (entry.url == null || entry.title == null) {
							continue;
						}

						result.add(entry);
					}

				} catch (Exception e) {
					// Any parse or extraction failure ends the whole call, and entries gathered so
					// far are lost.
					throw new TeamRepositoryException(e);
				}
			}
		}
		return result;
	}

	// Returns only the direct children of parent with the given node name.
	static List<Node> getElementsByTagName(Node parent, String tagname) {
		List<Node> result = new ArrayList<Node>();

		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// The comparison uses the full node name including the prefix, so "oslc_cm:url"
			// matches only an element written with that exact prefix.
			if (child.getNodeName().equals(tagname)) {
				result.add(child);
			}
		}

		return result;
	}
}
