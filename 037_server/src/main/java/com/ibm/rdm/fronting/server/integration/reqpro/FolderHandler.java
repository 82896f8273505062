/*
 * Mirrors a project's local package tree as folders on a REST folder service. doTransaction
 * fetches the project's folder listing with a GET and parses it, then acts on the log's
 * transaction type. Insert posts the folders the listing lacks. Update does the same and, when
 * that walk returns false, PUTs the root package. Delete resolves IDs across the whole tree and
 * deletes one folder. Listing lookups run XPath through XMLHandler, and every HTTP call goes
 * through the IRESTService from the provider. External IDs are written back onto Package objects,
 * so children depend on their parents being resolved first.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FolderHandler {


	public static void doTransaction(IInternalServiceProvider serviceProvider, RecProSyncConnection connection, TLog log) throws Exception{

		Boolean doPost = false;
		Document xmlDoc = null;

		// Base URL of the folder service: the GET and POST target, the prefix of each folder's
		// about URL, and the prefix stripped from Location headers.
		String uri = Utils.getFrontsideServerURL() + "/" + RRCConstants.Service.Folders.getName();
		String uriProject = Config.getInstance().getJFSProjectAreasUrl() + "/" + log.getProject().getExternalId();
		HttpResponse response = doGet(serviceProvider, uri + "?resourceContext=" + uriProject);
		
		// Only a 200 response is parsed; any other status leaves xmlDoc null for the steps below.
		if(response.getStatusLine().getStatusCode()==200){
			
			xmlDoc = XMLHandler.parseXML(Utils.getStringFromInputStream(response.getEntity().getContent()));
			
		}
		
		if(log.getTransactionType()==TransactionType.INSERT){
		
			doPost = doFolderPostInternal(serviceProvider, xmlDoc, log.getProject().getRootPackage(), true,uri,uriProject);
			
		}else if(log.getTransactionType()==TransactionType.UPDATE){
			
			doPost = doFolderPostInternal(serviceProvider, xmlDoc, log.getProject().getRootPackage(), true,uri,uriProject);
			
			// The walk returns the result of the last package it visited, not of the root; false
			// leads to a PUT of the root package.
			if(!doPost){
				doFolderPutInternal(serviceProvider, xmlDoc, log.getProject().getRootPackage(), uri, uriProject);
			}
			
		}else if(log.getTransactionType()==TransactionType.DELETE){
			
			doFolderDeleteInternal(serviceProvider, xmlDoc, log.getProject(), uri);
			
		}
		
	}
	
	/**
	 * Deletes only the package returned by populatePackageExternalId, the last one in depth-first
	 * order. Returns true only on status 200; doTransaction ignores the result.
	 */
	private static boolean doFolderDeleteInternal(IInternalServiceProvider serviceProvider, Document rrcFolders, Project project, String uri) throws Exception{
		
		boolean isOk = false;
		
		Package deletePackage = populatePackageExternalId(rrcFolders, project.getRootPackage());
		
		HttpResponse response = doDelete(serviceProvider, uri + "/" + deletePackage.getExternalId());
		
		if(response.getStatusLine().getStatusCode()==200){
			
			isOk = true;
			
		}
		
		return isOk;
		
	}
	
	/**
	 * PUTs one folder to its own URL. The parent is the listing's root-folder id for a root
	 * package, otherwise the parent's bare external ID. Returns true only on status 200.
	 */
	private static boolean doFolderPutInternal(IInternalServiceProvider serviceProvider, Document rrcFolders,
			Package rqPackage, String uri, String uriProject) throws Exception {

		String parentId = "";
		String putXML = "";

		if(rqPackage.getParent() == null){
		
			parentId = getRRCRootFolderId(rrcFolders);
			
		}else{
			
			parentId = rqPackage.getParent().getExternalId();
			
		}

		putXML = generateFolderXML(rqPackage, parentId);

		HttpResponse response = doPut(serviceProvider, putXML, uri + "/" + rqPackage.getExternalId(),uriProject);

		if (response.getStatusLine().getStatusCode() == 200) {
			
			return true;

		}

		return false;

	}

	/**
	 * Walks the tree depth-first. With checkRRC, the package's external ID is refreshed from the
	 * listing, and a post happens only when no folder matches; without checkRRC it always posts.
	 * Example: root found and child A missing means root is not posted, A is posted, and A's
	 * children are posted with checkRRC false.
	 */
	private static boolean doFolderPostInternal(
			IInternalServiceProvider serviceProvider, Document rrcFolders,
			Package rqPackage, Boolean checkRRC,String uri, String uriProject) throws Exception {

		Boolean doPost = false;
		String parentId = "";
		String postXML = "";
		HttpResponse response = null;

		if (checkRRC) {

			if (rqPackage.getParent()==null) {
				
				parentId = getRRCRootFolderId(rrcFolders);
				
			}	
				
			rqPackage.setExternalId(getRRCFolderId(rrcFolders, rqPackage, parentId));
				
			// The reference test holds when getRRCFolderId returns its untouched initial id,
			// meaning no folder matched.
			doPost = (rqPackage.getExternalId() == "");
			
				
		} else {

			doPost = true;

		}

		if (doPost) {

			// A child names its parent by full folder URL; a root keeps the id found above, which
			// is set only when checkRRC was true.
			if (rqPackage.getParent() != null) {
				parentId = uri + "/" + rqPackage.getParent().getExternalId();
			}

			postXML = generateFolderXML(rqPackage, parentId);

			response = doPost(serviceProvider, postXML, uri,uriProject);

			// On 201 the new ID is the Location header minus the uri + "/" prefix; on any other
			// status the package keeps its old external ID and is not marked as sent.
			if (response.getStatusLine().getStatusCode() == 201) {

				rqPackage.setExternalId(Utils
						.getBaseIdentifier(Utils.getHeaderValue(response,
								"Location"), uri + "/"));
				rqPackage.setSentToRRC(true);
				
			}

		}

		// Saved because the loop below overwrites doPost with each child's result.
		Boolean posted = doPost;
		for (Package child : rqPackage.getPackages()) {

			// The children of a folder just posted are posted without a look-up
			doPost = doFolderPostInternal(serviceProvider, rrcFolders, child,
					!posted,uri,uriProject);

		}

		// Example: root found (false) with one missing child (true) returns true, so an update
		// skips its PUT.
		return doPost;

	}
	
	/**
	 * Sets each package's external ID from the listing in pre-order and returns the last package
	 * visited. Example: root with children A (holding A1) and B returns B; a root with no children
	 * returns itself.
	 */
	private static Package populatePackageExternalId(Document rrcFolders, Package rqPackage) throws Exception{
		
		Package rqLastPackage = null;
		String parentId = "";
		
		rqLastPackage = rqPackage;
		
		if(rqPackage.getParent()==null){
			
			parentId = getRRCRootFolderId(rrcFolders);
			
		}else{
			
			parentId = rqPackage.getParent().getExternalId();
			
		}
		
		rqPackage.setExternalId(getRRCFolderId(rrcFolders, rqPackage, parentId));
		
		for(Package child : rqPackage.getPackages()){
			
			rqLastPackage = populatePackageExternalId(rrcFolders, child);
			
		}
		
		return rqLastPackage;
		
	}

	/**
	 * Builds the RDF/XML body for POST and PUT; name and description are escaped, while the parent
	 * ID goes into the attribute as given.
	 */
	private static String generateFolderXML(Package rqPackage, String parentId) {

		StringBuilder xml = new StringBuilder();
		
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">");
		xml.append("<ns:folder xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">");
		xml.append("<ns:title xmlns:ns=\"http://purl.org/dc/terms/\">");
		xml.append(escapeXml(rqPackage.getName()));
		xml.append("</ns:title>");
		xml.append("<ns:description xmlns:ns=\"http://purl.org/dc/terms/\">");
		xml.append(escapeXml(rqPackage.getDescription()));
		xml.append("</ns:description>");
		xml.append("<ns:parent rdf:resource=\"" + parentId + "\" " + "xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>");
		xml.append("</ns:folder></rdf:RDF>");

		return xml.toString();

	}

	// Escapes XML markup characters in element text
	private static String escapeXml(String value) {

		if (value == null) {
			return null;
		}

		// & is replaced first so the ampersands added by &lt; and &gt; are not escaped again.
		// Example: a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

	}

	/**
	 * Finds the folder titled and described 'root' whose parent resource contains the
	 * project-areas path. Returns that folder's full about URL, unstripped, or an empty id when
	 * any step finds nothing.
	 */
	private static String getRRCRootFolderId(Document rrcFolders)
			throws Exception {

		String id = "";
		Node node = null;
		Attr attr = null;

		node = XMLHandler
				.getXMLNode(
						"./folder[title='root' and description='root']/parent",
						rrcFolders.getDocumentElement());

		if (node != null) {

			attr = (Attr) XMLHandler.getXMLNode("@resource", node);

			if (attr != null) {

				if (attr.getTextContent().indexOf(
						"jazz/process/project-areas/") != -1) {

					attr = (Attr) XMLHandler.getXMLNode("@about", node.getParentNode());

					if (attr != null) {

						id = attr.getTextContent();

					}

				}

			}

		}

		return id;

	}

	/**
	 * Matches the folder whose about URL is built from the package's current external ID, so the
	 * package must already carry that ID. Example: external ID f1 matches <base>/f1 and returns
	 * f1; no match returns an empty id.
	 */
	private static String getRRCFolderId(Document rrcFolders,
			Package rqPackage, String rootFolderId) throws Exception {

		String id = "";
		String uri = Utils.getFrontsideServerURL() + "/" + RRCConstants.Service.Folders.getName() + "/" + rqPackage.getExternalId();
		String parentId = "";

		if (rqPackage.getParent() != null) {
			parentId = rqPackage.getParent().getExternalId();

		}

		Node node = XMLHandler.getXMLNode("./folder[@about='" + uri + "']",
				rrcFolders.getDocumentElement());

		if (node != null) {

			Attr attr = (Attr) XMLHandler.getXMLNode("@about", node);

			if (attr != null) {

				id = Utils.getBaseIdentifier(attr.getTextContent(), Utils.getFrontsideServerURL() + "/" + RRCConstants.Service.Folders.getName() + "/");

			}

		}

		return id;

	}
	
	private static HttpResponse doGet(IInternalServiceProvider serviceProvider, String uri) throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException{
		
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		
		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(), uri);
		
		return restService.submitREST(null, request);
		
				
	}
	
	/**
	 * Sends the body with the project-area URL in the owning-context header and an
	 * application/rdf+xml content type.
	 */
	private static HttpResponse doPost(IInternalServiceProvider serviceProvider, String xml, String uri, String uriProject) throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException{
		
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		
		HttpRequest request = new HttpPost(uri);
		
		request.addHeader("net.galbenia.jfs.owning-context", uriProject);
		request.addHeader("Content-Type","application/rdf+xml");
		
		return restService.submitREST(xml, request);
		
	}
	
	/**
	 * Unlike doPost, sets only the owning-context header.
	 */
	private static HttpResponse doPut(IInternalServiceProvider serviceProvider, String xml, String uri, String uriProject) throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException{
		
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		
		HttpRequest request = new HttpPut(uri);
		
		request.addHeader("net.galbenia.jfs.owning-context", uriProject);
		
		return restService.submitREST(xml, request);
		
	}
	
	private static HttpResponse doDelete(IInternalServiceProvider serviceProvider, String uri) throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException{
		
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		
		HttpRequest request = new BasicHttpRequest(HTTP.Method.DELETE.name(), uri);
		
		return restService.submitREST(null, request);
		
	}
	
	
}
