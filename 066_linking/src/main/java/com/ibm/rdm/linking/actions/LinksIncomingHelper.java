/*
 * getIncomingLinks must run first. It finds the repository from the part of the URI before
 * "resources/", runs the IncomingLinksQueryManager query, and stores each link's property table in
 * linksTable. The name, mime type, modifier and date getters read that table, so a link that no
 * earlier query returned gives a NullPointerException.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper for providing incoming links to a resource. Incoming links reference the current resource,
 * but exist in other resources of the repository holding it. The links are found by a query
 * on that repository.
 *
 */
public class LinksIncomingHelper extends AbstractLinksIncomingHelper {

	/**
	 * Filled by each getIncomingLinks call and never cleared, so entries from earlier queries
	 * stay.
	 */
	private Map<ILink, Properties> linksTable = new HashMap<ILink, Properties>();

	public LinksIncomingHelper(URI uri) {
		super(uri);
	}
	
	
	@Override
	public List<ILink> getIncomingLinks() {

		List<ILink> list = new ArrayList<ILink>();
		int index;

		String uriStr = uri.toString();
		Repository repository = null;
		// For a URI of the form P/resources/X, the repository is looked up by P/. A URI without
		// "resources/" leaves repository null, and null is passed on.
		if ((index = uriStr.indexOf("resources/")) > -1) {
			repository = RepositoryList.getInstance().findRepository(uriStr.substring(0, index)).getJFSRepository();
		}

		Map<ILink, Properties> results = IncomingLinksQueryManager.getInstance().getAllIncomingLinksForURI(uri, repository);
		linksTable.putAll(results);
		list.addAll(results.keySet());
		
		return list;
	}


	/**
	 * The name property may read "artifact#element": "Spec#Section 2" gives artifact name "Spec"
	 * here, and getSourceName gives "Section 2". A name without '#' is returned whole by both.
	 */
	public String getArtifactName(ILink link) {
		
		Properties value = linksTable.get(link);
		String nameProperty = value.getProperty("name");
		int indexOfFragment = nameProperty.indexOf("#");
		if(indexOfFragment > -1){
			nameProperty = nameProperty.substring(0, indexOfFragment);
		}
		return nameProperty;
	}
	
	public ImageDescriptor getArtifactImageDescriptor(ILink link) {
		
		URI uri = getSourceURI(link);
		MimeType mimeType = getSourceMimeType(link);
		return LinkUtil.getImageDescriptor(uri, mimeType);
		
	}
	
	@Override
	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		return null;
	}


	@Override
	public String getSourceName(ILink link) {

		Properties value = linksTable.get(link);
		String nameProperty = value.getProperty("name");
		int indexOfFragment = nameProperty.indexOf("#");
		if(indexOfFragment > -1){
			nameProperty = nameProperty.substring(indexOfFragment + 1);
		}
		return nameProperty;
	}

	
	@Override
	public URI getSourceURI(ILink link) {
		return URI.createURI(link.getHREF());
	}

	
	public MimeType getSourceMimeType(ILink link) {
		Properties value = linksTable.get(link);
		// The stored mime type string is mapped to its registered name, and that name back to a
		// MimeType.
		return MimeTypeRegistry.findMimeTypeForName(MimeTypeRegistry.findNameForMimeType(value.getProperty("mime_type")));
	}

	
	
	//Opens the linking resource in its editor
	@Override
	public void highlightLinkElement(ILink link) {
		EditorInputHelper.openEditor(getSourceURI(link), link.getLinkObject());
	}

	
	public String getLastModifiedBy(ILink link) {
		Properties value = linksTable.get(link);
		return value.getProperty("modified_by");
	}


	public Date getLastModifiedDate(ILink link) {
		Properties value = linksTable.get(link);
		try {
			// A date that fails to parse gives the current time instead.
			return IncomingLinksQueryManager.DATE_FORMAT.parse(value.getProperty("modified_date"));
		} catch (ParseException e) {
		}
		return new Date();
	}
	
}
