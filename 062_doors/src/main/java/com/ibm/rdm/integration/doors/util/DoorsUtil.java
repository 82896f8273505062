package com.ibm.rdm.integration.doors.util;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.LinkServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsConnection;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helpers for the replies of the DOORS server, and for the DOORS association of an artifact: a
 * link of the repository's DOORS link type from the artifact to the DOORS redirector URL of its
 * document, labelled with the document's name in DOORS.
 */
public class DoorsUtil {

	/**
	 * The DOORS link type, under the repository URL.
	 */
	public static final String DOORS_LINK_TYPE = "linkTypes/DoorsRRCLinkType"; //$NON-NLS-1$

	private DoorsUtil() {
	}

	/**
	 * Parses a DOORS reply body into a namespace aware DOM document.
	 */
	public static Document loadDocument(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		// The builder is handed back in the finally block even when parsing throws.
		DocumentBuilder builder = JRSResultsParser.getDocumentBuilder();
		if (builder == null) {
			throw new ParserConfigurationException("No namespace aware XML parser"); //$NON-NLS-1$
		}
		try {
			return builder.parse(inputStream);
		} finally {
			JRSResultsParser.returnDocumentBuilder(builder);
		}
	}

	/**
	 * The DOORS association of the artifact, read from its DOORS link; an association that does not
	 * exist when the artifact has none, null when the artifact is in no project.
	 */
	public static DoorsAssociation getDoorsAssocation(URL rrcURL) {
		Project project = ProjectUtil.getInstance().getProject(rrcURL);
		if (project == null) {
			return null;
		}
		DoorsConnection con = DoorsConnection.getConnection(project);
		List<ClientLink> links = getDoorsLinks(project, rrcURL);
		// A failed link lookup also lands here, so the artifact is treated as having no DOORS
		// document.
		if (links.isEmpty()) {
			return new DoorsAssociation(con, rrcURL.toString(), null);
		}
		// Only the first matching link and its first target are used; getDoorsLinks keeps only
		// links with targets.
		ClientLink link = links.get(0);
		DoorsAssociation assoc = new DoorsAssociation(con, rrcURL.toString(), link.getTargetURLs().get(0));
		assoc.setLink(link);
		return assoc;
	}

	/**
	 * Links the artifact of the association to its DOORS document and tells the listeners.
	 */
	public static void addDoorsAssociation(DoorsAssociation assoc) throws IOException {
		Project project = assoc.getConnection().getProject();
		IRequirementsRepository repository = project.getRepository().getJFSRepository();
		ClientLink link = new ClientLink();
		link.setLinkTypeUrl(repository.getUrlString() + DOORS_LINK_TYPE);
		link.setLabel(assoc.getNameInDoors());
		link.addSourceUrl(assoc.getRRCURL());
		link.addTargetUrl(assoc.getDoorsClientURL());
		RestMethodObject rmo = new RestMethodObject();
		LinkServiceClient.post(repository, rmo, link);
		// Only 200 and 201 count as success; the link is set and listeners are told only after
		// that.
		if (rmo.getResponseCode() != 201 && rmo.getResponseCode() != 200) {
			throw new IOException(rmo.getResponseCode() + " " + link.getAbout()); //$NON-NLS-1$
		}
		assoc.setLink(link);
		URL rrcURL = new URL(assoc.getRRCURL());
		ResourceChangeNotifier.getInstance().notifyListeners(
				new DoorsEvent(assoc, rrcURL, project.getName(), DoorsEvent.ADD_ASSOCIATION));
	}

	/**
	 * Deletes the DOORS links of the artifact and tells the listeners that it has no association.
	 */
	public static void removeDoorsAssociation(URL rrcURL) {
		Project project = ProjectUtil.getInstance().getProject(rrcURL);
		if (project == null) {
			return;
		}
		IRequirementsRepository repository = project.getRepository().getJFSRepository();
		// A failed lookup or delete is only logged, and the removal event below is still sent.
		try {
			for (ClientLink link : getDoorsLinks(project, rrcURL)) {
				LinkServiceClient.delete(repository, new RestMethodObject(), link);
			}
		} catch (IOException e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
		DoorsAssociation none = new DoorsAssociation(DoorsConnection.getConnection(project), rrcURL.toString(), null);
		ResourceChangeNotifier.getInstance().notifyListeners(
				new DoorsEvent(none, rrcURL, project.getName(), DoorsEvent.REMOVE_ASSOCIATION));
	}

	/**
	 * The links of the DOORS link type whose source is the artifact.
	 */
	private static List<ClientLink> getDoorsLinks(Project project, URL rrcURL) {
		List<ClientLink> doorsLinks = new ArrayList<ClientLink>();
		IRequirementsRepository repository = project.getRepository().getJFSRepository();
		String linkType = repository.getUrlString() + DOORS_LINK_TYPE;
		try {
			Map<String, ClientLink> links = LinkServiceClient.getLinks(repository, new RestMethodObject(), rrcURL.toString(), null);
			if (links != null) {
				for (ClientLink link : links.values()) {
					// The type must match exactly, the artifact must be a source, and at least one
					// target must exist.
					if (linkType.equals(link.getLinkTypeUrl()) && link.getSourceURLs().contains(rrcURL.toString())
							&& !link.getTargetURLs().isEmpty()) {
						doorsLinks.add(link);
					}
				}
			}
		} catch (IOException e) {
			RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(), e);
		}
		return doorsLinks;
	}
}
