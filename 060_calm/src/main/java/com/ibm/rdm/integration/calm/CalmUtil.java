/*
 * Fetches and caches the cross-server link configuration that a requirements project uses to reach
 * CALM servers. Links documents are kept per project URL and friends documents per friends service
 * URL. A document is cached only after a 200 response, so failed fetches are tried again on the
 * next call. Link filtering and picker-dialog discovery both read the cached links document. The
 * static matcher pairs a remote URI with the known base URI that shares its scheme, host and port
 * and the longest leading run of path segments.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.jfs.FriendsDocument;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceDescriptorDocument;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CalmUtil {
	
	/**
	 * Created lazily on the first getInstance call and shared afterwards.
	 */
	private static CalmUtil instance;
	
	/**
	 * Keyed by project URL; filled by getLinksDocument.
	 */
	private Map<String, LinksDocument> linksDocuments;
	/**
	 * Keyed by the repository's jd:friends service URL; filled by getRootServicesURI.
	 */
	private Map<String, FriendsDocument> friendsDocuments;
	
	private CalmUtil(){
		this.linksDocuments = new HashMap<String, LinksDocument>();
		this.friendsDocuments = new HashMap<String, FriendsDocument>();
	}
	
	public static CalmUtil getInstance(){
		if (instance == null)
			instance = new CalmUtil();
		return instance;
	}
	
	
	/**
	 * False if the links document could not be fetched, as getLinksForType is then empty.
	 */
	public boolean hasLinksForType(Project project,OSLCLinkType type){
		if (getLinksForType(project, type).size() > 0)
			return true;
		return false;
	}
	
	/**
	 * Walks every known repository and reads its friends document, fetching it when it is not
	 * cached. Returns the first non-null closest match among that repository's friends' root
	 * services URIs, or null when no repository yields one.
	 */
	public URI getRootServicesURI(URI uri){
		URI rootservices = null;
		for(Repository repository:RepositoryList.getInstance().getRepositories()){
			String friendsUrl = repository.getJFSRepository().getServiceFor("jd:friends");
			FriendsDocument friends = this.friendsDocuments.get(friendsUrl);
			if (friends == null) {
				Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
				requestHeaderAttributes.put("Accept", "text/xml");
				try {
					RestResponse response = RRCRestClient.INSTANCE.performGet(
							repository.getJFSRepository().getJfsRepository(),
							friendsUrl, requestHeaderAttributes);
					if (response.getResponseCode() == 200){
						friends = new FriendsDocument(response.getStream());
						this.friendsDocuments.put(friendsUrl,friends);
					}
				} catch (IOException e) {
					RDMPlatform.log("com.ibm.rdm.integration.calm", e);
				}
			}
			if (friends != null){
				List<URI> uris = new LinkedList<URI>();
				for(FriendsDocument.Friend friend:friends.getFriends())
					uris.add(friend.getRootServicesURI());
				// A repository whose friends give no match moves the search on to the next
				// repository rather than ending it.
				rootservices = CalmUtil.getClosestMatchingURI(uri, uris);
				if (rootservices != null)
					return rootservices;
			}
		}
		return rootservices;
	}
	
	/**
	 * Only ImplementedBy and ValidatedBy map to a link kind; any other type yields an empty list.
	 * A failed fetch also yields an empty list.
	 */
	public List<LinksDocument.Link> getLinksForType(Project project,OSLCLinkType type){
		List<LinksDocument.Link> links = new LinkedList<LinksDocument.Link>();
		LinksDocument linksDoc = getLinksDocument(project);
		if (linksDoc == null)
			return links;
		for(LinksDocument.Link link:linksDoc.getLinks()){
			if ((type == OSLCLinkType.ImplementedBy && link.getLinkType() == LinksDocument.LinkType.IMPLEMENTED_BY) ||
					(type == OSLCLinkType.ValidatedBy && link.getLinkType() == LinksDocument.LinkType.VALIDATED_BY))
				links.add(link);
		}
		return links;
	}
	
	
	
	/**
	 * For each link of the requested type, it finds or creates the CALM repository for the link's
	 * services URI and reads that repository's service descriptor. It adds one entry when the
	 * descriptor offers at least one selection or creation dialog.
	 */
	public List<ProjectAreaDialogs> getLinkPickerDialogs(URL resourceUrl,OSLCLinkType type){
		List<ProjectAreaDialogs> dialogList = new LinkedList<ProjectAreaDialogs>();
		Project project = ProjectUtil.getInstance().getProject(resourceUrl).getJFSProject();
		LinksDocument linksDoc = getLinksDocument(project);
		if (linksDoc == null)
			return dialogList;
		for(LinksDocument.Link link:linksDoc.getLinks()){
			if ((type == OSLCLinkType.ImplementedBy && link.getLinkType() == LinksDocument.LinkType.IMPLEMENTED_BY) ||
					(type == OSLCLinkType.ValidatedBy && link.getLinkType() == LinksDocument.LinkType.VALIDATED_BY)){
				URI remoteUri = link.getServiceProvider().getServices();
				// May create and register a new repository, which opens a connection to the remote
				// server.
				CalmRepository calmRepo = CalmRepositoryRegistry.findRepositoryFor(remoteUri,type);			
				List<ProjectAreaDialogs> dialogsList = new LinkedList<ProjectAreaDialogs>();		 
				// the repository is null when it could not be connected
				ServiceDescriptorDocument doc = calmRepo != null ? calmRepo.getServiceDescriptorDocument(remoteUri) : null;
				if (doc!=null && (doc.getSelectionDialogs().size()>0 || doc.getCreationDialogs().size()>0)){
					dialogsList.add(new ProjectAreaDialogs(remoteUri,link.getLinkType(),doc.getTitle(),doc.getSelectionDialogs(),doc.getCreationDialogs()));
				}				
				dialogList.addAll(dialogsList);
			}
		}
		return dialogList;

	}

	
	/**
	 * Returns the cached document or fetches it with an XML Accept header. It returns null on a
	 * non-200 response or an IOException, and the IOException is logged.
	 */
	public LinksDocument getLinksDocument(Project project){
		LinksDocument linkDocument = this.linksDocuments.get(project.getUrl());
		if (linkDocument == null){
			IRequirementsRepository repo = project.getRepository().getJfsRepository();
			String url = project.getLinksUrl();
			Map<String, String> map = new HashMap<String, String>();
			map.put("Accept", "text/xml");
			try {
				RestResponse response = RRCRestClient.INSTANCE.performGet(repo, url, map);
				if (response.getResponseCode() == 200) {
					linkDocument = new LinksDocument(response.getStream());
					linksDocuments.put(project.getUrl(),linkDocument);
				}
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.integration.calm", e);
			}			
		}
		return linkDocument; 		
	}
	
	public static URI getClosestMatchingURI(URI target, List<URI> uris) {
		int matchingSegments = -1;
		URI closest = null;
		String[] targetSegments = getPathSegments(target.getPath());
		for (URI uri : uris) {
			// Null candidates are skipped. The host test ignores case, and the path segments are
			// lower-cased, so the whole comparison ignores case.
			if (uri != null && CalmUtil.doPortAndSchemeMatch(target, uri) && target.getHost().equalsIgnoreCase(uri.getHost())) {
				String[] uriSegments = getPathSegments(uri.getPath());
				int i;
				// Counts the leading segments that are equal.
				for (i = 0; i < targetSegments.length &&
						i < uriSegments.length &&
						targetSegments[i].equals(uriSegments[i]); i++);
				// The first eligible candidate always wins here because the count starts at -1. A
				// later candidate replaces it only by sharing more segments.
				if (i > matchingSegments) {
					matchingSegments = i;
					closest = uri;
				} else if (matchingSegments == 0 && uriSegments[0].equals("")) {
					closest = uri;
				} else if (matchingSegments > 0 && i == matchingSegments &&
						target.getHost().equalsIgnoreCase(uri.getHost()))
					closest = uri;
			}
		}
		return closest;
	}
	
	
    private static boolean doPortAndSchemeMatch(URI target, URI uri) {
    	boolean retVal = false;
        if (uri.getScheme().equals(target.getScheme())) {
            retVal = uri.getPort() == target.getPort();
            if (!retVal) { // Maybe one URL is including the port and the other one isn't?
	        	try {
	        		URL targetURL = target.toURL();
	        		URL uriURL = uri.toURL();
	        		retVal = (targetURL.getPort() == -1 && uriURL.getPort() == uriURL.getDefaultPort()) || (uriURL.getPort() == -1 && targetURL.getPort() == targetURL.getDefaultPort());
	        	} catch (MalformedURLException e) { }
            }
        }
        return retVal;
    }	
	
	/**
	 * Example: "/Jazz/RM" gives [jazz, rm]. A null or empty path gives a single empty segment, so
	 * callers can always read the first element.
	 */
	private static String[] getPathSegments(String path) {
		String[] pathSegments = null;
		if ( null != path && !path.equals("") ) {
			if ( path.charAt(0) == '/' ) {
				path = path.substring(1);
			}
			pathSegments = path.toLowerCase().split(RDMConstants.FORWARD_SLASH);
		} else {
			pathSegments = new String[] { "" };
		}
		return pathSegments;
	}
	
	
}
