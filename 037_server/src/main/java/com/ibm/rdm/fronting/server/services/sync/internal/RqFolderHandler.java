package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Mirrors a requirements-management package tree as folders on the RRC folders service. The folder
 * list is fetched once per transaction and used to resolve existing folder ids before anything is
 * posted, put or deleted.
 */
public class RqFolderHandler {

	/**
	 * Transaction types other than INSERT, UPDATE and DELETE are ignored. For UPDATE, a PUT is
	 * sent only when the create pass reports that nothing was posted.
	 */
	public static void doTransaction(IInternalServiceProvider serviceProvider, RqSyncConnection connection, RqTLog transaction) throws Exception {
		
		Boolean doPost = false;		
		Document xmlDoc = null;
		
		String uri = RqUtils.getFrontsideServerURL()+"/"+RRCConstants.Service.Folders.getName();
		String uriProject = RqUtils.getJFSProjectAreasURL()+"/"+transaction.getProject().getExternalId();
		
		// The folder listing is scoped to the project area through the resourceContext parameter.
		// On any status other than 200, xmlDoc stays null and is passed on as is to the lookups
		// below.
		HttpResponse response = doGet(serviceProvider, uri+"?resourceContext="+uriProject);
		if ((response.getStatusLine().getStatusCode()) == 200) {
			xmlDoc = RqXMLHandler.parseXML(StreamUtil.inputStreamToString(response.getEntity().getContent()));
		}
		
		if (transaction.getTransactionType() == RqTransactionType.INSERT) {
			// checkRRC is true so the root package is first looked up in the existing folders and
			// posted only if it is not found.
			doPost = doFolderPostInternal(serviceProvider, xmlDoc, transaction.getProject().getRootPackage(), true, uri, uriProject);
		} else if (transaction.getTransactionType() == RqTransactionType.UPDATE) {
			// Create the folder in case it doesn't exist
			doPost = doFolderPostInternal(serviceProvider, xmlDoc, transaction.getProject().getRootPackage(), true, uri, uriProject);
			// Update the folder in case it exist
			if (doPost == false) {
				doFolderPutInternal(serviceProvider, xmlDoc, transaction.getProject().getRootPackage(), uri, uriProject);
			}
		} else if (transaction.getTransactionType() == RqTransactionType.DELETE) {
			// Deletes a single folder: the one whose id populatePackageExternalId resolves, not
			// every folder in the tree.
			doFolderDeleteInternal(serviceProvider, xmlDoc, transaction.getProject(), uri);
		}
	}
	
	/**
	 * Returns true only on a 200 response to the DELETE.
	 */
	private static boolean doFolderDeleteInternal(IInternalServiceProvider serviceProvider, Document rrcFolders, RqProject project, String uri) throws Exception {
		
		boolean isOk = false;
		
		// Get the RRC identifiers for the package to delete
		RqPackage deletePackage = populatePackageExternalId(rrcFolders, project.getRootPackage());
		
		// The folder id is appended to the folders service URI. It is whatever the lookup set on
		// the package; when it is empty no request is sent.
		if (deletePackage.getExternalId() == null || deletePackage.getExternalId().isEmpty()) {
			return isOk;
		}
		HttpResponse response = doDelete(serviceProvider, uri+"/"+deletePackage.getExternalId());

		if ((response.getStatusLine().getStatusCode()) == 200) {
			isOk = true;
		}
		
		return isOk;
	}
	
	/**
	 * Sends the folder document to the per-folder URI built from the package's external id.
	 * Returns true only on 200.
	 */
	private static boolean doFolderPutInternal(IInternalServiceProvider serviceProvider, Document rrcFolders, RqPackage rqPackage, String uri, String uriProject) throws Exception {
		
		String parentId = "";
		String putXML = "";
		
		// Get the parent id 
		if (rqPackage.getParent() == null) {
			// Case to store in the root folder
			parentId = getRRCRootFolderId(rrcFolders);
		} else {
			// Here the parent is the bare external id, whereas the POST path builds a full folder
			// URI for it.
			parentId = rqPackage.getParent().getExternalId();
		}
		
		// Generate the body content for the put
		putXML = generateFolderXML(rqPackage, parentId);
		
		// Update the package on RRC
		HttpResponse response = doPut(serviceProvider, putXML, uri+"/"+rqPackage.getExternalId(), uriProject);
		if ((response.getStatusLine().getStatusCode()) == 200) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Depth-first create. When checkRRC is true, the package is posted only if no matching folder
	 * exists. When false, because its ancestor was just posted, it is posted without a lookup.
	 * Each child receives the negation of this package's doPost as its checkRRC. The method returns the result of
	 * the last child visited, or this package's own result if it has no children.
	 */
	private static boolean doFolderPostInternal(IInternalServiceProvider serviceProvider, Document rrcFolders, RqPackage rqPackage, Boolean checkRRC, String uri, String uriProject) throws Exception {
		
		Boolean doPost = false;
		String parentId = "";
		String postXML = "";
		HttpResponse response = null;
		
		if (checkRRC) {
			// Get the parent id, identify if package exist on RRC
			if (rqPackage.getParent() == null) {
				// Case to store in the root folder
				parentId = getRRCRootFolderId(rrcFolders);
			}
			// Only the root package looks up the RRC root folder id. Children rely on their
			// parent's external id, which is set earlier in this same traversal.
			rqPackage.setExternalId(getRRCFolderId(rrcFolders, rqPackage, parentId));
			doPost = (rqPackage.getExternalId() == "") ? true : false;
		} else {
			doPost = true;
		}
		
		if (doPost) {
			// Get the parent id 
			if (rqPackage.getParent() != null) {
				// A child's parent is referenced by full folder URI, e.g. uri + "/" + "f1". For a
				// root package, parentId keeps the root folder id found above, or "" when checkRRC
				// was false.
				parentId = uri+"/"+rqPackage.getParent().getExternalId();
			}
			
			// Generate the body content for the post
			postXML = generateFolderXML(rqPackage, parentId);
			
			// Store the package on RRC
			response = doPost(serviceProvider, postXML, uri, uriProject);
			// 201 Created is the only success. The new id is read from the Location header,
			// stripped of the service prefix, and marked as sent. On any other status the external
			// id is left unchanged.
			if ((response.getStatusLine().getStatusCode()) == 201) {
				String id = RqUtils.getHeaderValue(response, "Location");
				rqPackage.setExternalId(RqUtils.getBaseIdentifier(id, uri+"/"));
				rqPackage.setSentToRRC(true);
			}
		}
		
		// Validate children packages
		Boolean posted = doPost;
		for (RqPackage child : rqPackage.getPackages()) {
			// doPost is overwritten by each child, so the final value reflects only the last
			// branch.
			doPost = doFolderPostInternal(serviceProvider, rrcFolders, child, !posted, uri, uriProject);
		}
		return doPost;
	}
	
	/**
	 * Sets external ids along the whole tree, walking depth-first. Returns the last package
	 * reached: the last child of the last child, and so on down. With no children, it returns the
	 * package passed in.
	 */
	private static RqPackage populatePackageExternalId(Document rrcFolders, RqPackage rqPackage) throws Exception {
		
		RqPackage rqLastPackage = null;
		String parentId = "";
		
		// Validate if package exist on RRC
		rqLastPackage = rqPackage;
		if (rqPackage.getParent() == null) {
			parentId = getRRCRootFolderId(rrcFolders);
		} else {
			parentId = rqPackage.getParent().getExternalId();			
		}
		rqPackage.setExternalId(getRRCFolderId(rrcFolders, rqPackage, parentId));		
		
		// Validate children packages
		for (RqPackage child : rqPackage.getPackages()) {
			rqLastPackage = populatePackageExternalId(rrcFolders, child);
		}
		
		return rqLastPackage;
	}
	
	/**
	 * Builds the RDF/XML body for a folder. Title and description are escaped, while parentId is
	 * inserted into the attribute verbatim.
	 */
	private static String generateFolderXML(RqPackage rqPackage, String parentId) {
		
		StringBuilder xml = new StringBuilder();

		//create xml
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">");
		
		xml.append("<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">");
		xml.append("<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">");
		xml.append(escapeXml(rqPackage.getName()));
		xml.append("</ns:title>");
		
		xml.append("<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">");
		xml.append(escapeXml(rqPackage.getDescription()));
		xml.append("</ns:description>");
		
		xml.append("<ns:parent rdf:resource=\"" + parentId + "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>");
		xml.append("</ns:folder>");
		
		xml.append("</rdf:RDF>");
		
		return xml.toString();
	}
	
	// Escapes markup characters in element text; null is passed through unchanged
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * The RRC root folder is the folder titled and described "root" whose parent resource is a
	 * project area URL. Its own about URI is returned, or "" if any step does not match.
	 */
	private static String getRRCRootFolderId(Document rrcFolders) throws Exception {
		
		String id = "";
		Node node = null;
		Attr attr = null;
		
		// The RqXMLHandler lookup fails on a null document when the initial GET did not return
		// 200.
		node = RqXMLHandler.getXMLNode("./folder[title='root' and description='root']/parent", rrcFolders.getDocumentElement());
		
		if (node != null) {
			attr = (Attr)RqXMLHandler.getXMLNode("@resource", node);
			if (attr != null) {
				if (attr.getTextContent().indexOf("jazz/process/project-areas/") != -1) {
					attr = (Attr)RqXMLHandler.getXMLNode("@about", node.getParentNode());
					if (attr != null) {
						id = attr.getTextContent();
					}
				}
			}
		}
		
		return id;
	}

	/**
	 * Matches a folder by its about URI built from the package's current external id. Returns the
	 * folder id stripped of the service prefix, or "" when no folder matches. The parent id is
	 * computed but not used in the match.
	 */
	private static String getRRCFolderId(Document rrcFolders, RqPackage rqPackage, String rootFolderId) throws Exception {
		
		String id = "";
		Node node = null;
		Attr attr = null;
		
		String uri = RqUtils.getFrontsideServerURL()+"/"+RRCConstants.Service.Folders.getName()+"/"+rqPackage.getExternalId();
		String parentId = (rqPackage.getParent() != null) ? rqPackage.getParent().getExternalId() : rootFolderId;
		
		node = RqXMLHandler.getXMLNode("./folder[@about='"+uri+"']", rrcFolders.getDocumentElement());
		
		if (node != null) {
			attr = (Attr)RqXMLHandler.getXMLNode("@about", node);
			if (attr != null) {
				id = RqUtils.getBaseIdentifier(attr.getTextContent(), RqUtils.getFrontsideServerURL()+"/"+RRCConstants.Service.Folders.getName()+"/");
			}
		}
		
		return id;
	}
	
	private static HttpResponse doGet(IInternalServiceProvider serviceProvider, String uri) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(), uri);
		return restService.submitREST(null, request);
	}

	private static HttpResponse doPost(IInternalServiceProvider serviceProvider, String fileContent, String uri, String uriProject) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new HttpPost(uri);
		// The owning-context header ties the new folder to the project area. PUT sends the same
		// header but no Content-Type.
		request.addHeader("net.galbenia.jfs.owning-context", uriProject);
		request.addHeader("Content-Type", "application/rdf+xml");
		return restService.submitREST(fileContent, request);
	}

	private static HttpResponse doPut(IInternalServiceProvider serviceProvider, String fileContent, String uri, String uriProject) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new HttpPut(uri);
		request.addHeader("net.galbenia.jfs.owning-context", uriProject);
		return restService.submitREST(fileContent, request);
	}

	private static HttpResponse doDelete(IInternalServiceProvider serviceProvider, String uri) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.DELETE.name(), uri);
		return restService.submitREST(null, request);
	}	

}
