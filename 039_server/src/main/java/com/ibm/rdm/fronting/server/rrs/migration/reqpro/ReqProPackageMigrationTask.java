/*
 * Migrates a list of ReqPro packages into RRS folders, reusing a folder wherever one with the same
 * title already exists. call() indexes the packages by ID and attaches each non-root package to
 * its parent to rebuild the tree. It then walks the root's children depth-first through
 * processFolder. For each package, processFolder either finds an existing subfolder by title or
 * posts a new folder. It then records the folder URL in the caller's GUID and name maps and
 * recurses into the children, passing that folder's own subfolder listing. Any exception stops the
 * walk, is passed to addException, and makes call() return false.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.RqPackage;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class ReqProPackageMigrationTask extends BaseTransformationTask implements Callable<Boolean> {
	
	protected final IInternalHttpServiceExecutionContext context;
	
	protected final List<RqPackage> rqPkgs;
	
//	Key is the rqpackage ID; value is RqPackage object
	Map<String, RqPackage> packagesMap = new HashMap<String, RqPackage> ();
	
	protected final String rrsProjURL;
	
	/**
	 * Supplied by the caller and filled by processFolder with package GUID to folder URL, so the
	 * results stay visible to the caller after call() returns.
	 */
	private final Map<String, String> packagesGUIDMap;
	
	/**
	 * Maps package name to the folder URLs of every processed package with that name, so packages
	 * with duplicate names collect several URLs.
	 */
	private final Map<String, List<String>> packagesNamesMap;
	
	private static Log logger = LogFactory.getLog(ReqProPackageMigrationTask.class);

	/**
	 * @param context - service execution context used to post the folders
	 * @param rqPkgs - the packages to be migrated <br/>
	 * 					<p><i>Note: </i>they have to be "flat" i.e. NO hierarchy
	 * @param statusWriter {@link Writer} used to write the migration status
	 */
	public ReqProPackageMigrationTask(IInternalHttpServiceExecutionContext context,
										List<RqPackage> rqPkgs, Writer statusWriter,
										String rrsProjURL, Map<String, String> pkgGuidsMap,
										Map<String, List<String>> packagesNamesMap) {
		super(statusWriter);
		this.context   = context;
		this.rqPkgs    = rqPkgs;
		this.rrsProjURL = rrsProjURL;
		this.packagesGUIDMap = pkgGuidsMap;
		this.packagesNamesMap = packagesNamesMap;
	}	

	public Boolean call() {
		
		try {
			RqPackage rootPkg = null;
			
			// index the packages by ID and find the root package
			
			for (RqPackage rqPkg: rqPkgs) {
				packagesMap.put(rqPkg.getID(), rqPkg);
				// A package whose parent ID is null or blank is the root. If several qualify, the
				// last one in the list wins. If none does, rootPkg stays null and the status
				// append below throws, which makes call() return false.
				if ((rqPkg.getParentPkgID() == null) || (rqPkg.getParentPkgID().trim().length() == 0)) {
					rootPkg = rqPkg;
				}
			}
			
			// A second pass is needed because a child may come before its parent in the flat list.
			// The root is skipped by identity comparison.
			for (RqPackage rqPkg: rqPkgs) {
				if (rqPkg != rootPkg) {
					// Every non-root parent ID must be the ID of a package in the list. Otherwise
					// get returns null and the resulting exception fails the task.
					packagesMap.get(rqPkg.getParentPkgID()).addPkg(rqPkg);
				}
			}
			
			statusWriter.append("Processing root package: " + rootPkg.getName() + "...\n");
			logger.debug("Processing root package: " + rootPkg.getName());
			
			// Builds the project's root folder URL from the last path segment of the project URL.
			String rootFolderUrl = getRootFolder(this.rrsProjURL);
			Parent parentFolderForChildPkgs = new Parent();
			// The parent is stored as a URI relative to the folders service base, not as the
			// absolute root URL.
			parentFolderForChildPkgs.setResource(RelativeUriUtil.getRelativeUri(rootFolderUrl, RelativeUriHelper.getFolderUrl()));

			// QUERY RRS for folders names
			Map<String, String> foldersMap = getSubFolderResourcesUsingPapi(rootFolderUrl);
			for (RqPackage rqChildPkg : rootPkg.getPkgsList()) {
				logger.debug("Processing package: " + rqChildPkg.getName());
				processFolder(rqChildPkg, parentFolderForChildPkgs, foldersMap);
			}
			
		} catch (Exception e) {
			logger.debug("Exception occurred while processing package: ", e);
			addException(e);
			return false;
		}
		
		return true;
	}
	

	/**
	 * Builds the folder URL as <front-side URL>/<folders namespace>/<uuid>.
	 */
	private String getFolderUrl(String folderUuid) {
		String namespace = RRCConstants.Service.Folders.getName();
		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(namespace).append("/").append(folderUuid).toString();
	}

	/**
	 * For example, a project URL ending in "/abc123" gives <front-side URL>/<folders
	 * namespace>/abc123. A URL with no slash gives lastIndexOf of -1, so the whole string is used
	 * as the id.
	 */
	private String getRootFolder(String projURL) {

		//get the uuid from the RRC Project URI
		String name = projURL.substring(projURL.lastIndexOf("/") + 1);
		String namespace = RRCConstants.Service.Folders.getName();
		return new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(namespace).append("/").append(name).toString();
	}
	
	
	
	public void processFolder(RqPackage rqPkg, Parent parentFolder,  Map<String, String> foldersMap)  throws Exception {

		statusWriter.append("Processing package: " + rqPkg.getName() + "...\n");

		// The package name is first matched exactly against the titles of existing folders under
		// the current parent.
		String existingFolderUrl = foldersMap.get(rqPkg.getName());
		if (existingFolderUrl == null){
			String name = rqPkg.getName();
			if(name != null){
				// retry the lookup with double spaces collapsed to one
				String normalizedName = name.replaceAll("  ", " ");
				existingFolderUrl = foldersMap.get(normalizedName);
			}
		}
		if (existingFolderUrl != null){
			// reuse the existing folder
			logger.debug("Done processing package (reuse): " + rqPkg.getRrsURL());
			rqPkg.setRrsURL(existingFolderUrl);
		} else {

			// create a folder representing the reqpro package
			Folder reqProPkgFolder = new Folder();
			reqProPkgFolder.setTitle(rqPkg.getName()); 
			reqProPkgFolder.setDescription(rqPkg.getDesc());
			reqProPkgFolder.setParent(parentFolder);
	
			// The response starts as 200 OK. doPostFolder is expected to set the real status and
			// the Location header on it, which are checked below.
			HttpResponse folderResponse = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1,1), 200, "OK"));
			
			ProjectContext projectContext = new ProjectContext(this.rrsProjURL);
			this.context.getService(IFolderHelper.class).doPostFolder(
					new ByteArrayInputStream(FolderUtil.serializeFolder(reqProPkgFolder).getBytes("UTF-8")),
					folderResponse , 
					this.context, 
					projectContext,
					new HashMap<String, String> ());
			
			// Only 200 and 201 count as success. Any other status writes the status line and
			// throws, which aborts the whole remaining walk.
			if ((folderResponse.getStatusLine().getStatusCode() != 200)
					&& (folderResponse.getStatusLine().getStatusCode() != 201)) {
				statusWriter.append("Error occurred while migrating the package to folder:" +
						folderResponse.getStatusLine());
				throw new Exception("Error creating folder :" + rqPkg.getName());
			} else {
				// The new folder's URL comes from the Location header. If that header is absent,
				// getFirstHeader returns null and this line throws.
				rqPkg.setRrsURL(folderResponse.getFirstHeader("Location").getValue());
				logger.debug("Done processing package (created): " + rqPkg.getRrsURL());
			}
		}
		
		Parent parentFolderForChildPkgs = new Parent();
		// Child packages are created under this package's folder, again referenced relative to the
		// folders service base.
		parentFolderForChildPkgs.setResource(RelativeUriUtil.getRelativeUri(rqPkg.getRrsURL(), RelativeUriHelper.getFolderUrl()));
		
		// Lists the subfolders of the folder just reused or created, so child packages are matched
		// only among its own children.
		Map<String, String> subFoldersMap = getSubFolderResourcesUsingPapi(rqPkg.getRrsURL());
		packagesGUIDMap.put(rqPkg.getGUID(), rqPkg.getRrsURL());
		
		// A name seen for the first time gets a new single-element list. Later packages with the
		// same name append to that list.
		List<String> pkgsWithName = packagesNamesMap.get(rqPkg.getName());
		if (pkgsWithName == null) {
			pkgsWithName = new ArrayList<String>(1);
			pkgsWithName.add(rqPkg.getRrsURL());
			packagesNamesMap.put(rqPkg.getName(), pkgsWithName);
		} else {
			pkgsWithName.add(rqPkg.getRrsURL());	
		}
		
		for (RqPackage rqChildPkg : rqPkg.getPkgsList()) {
			logger.debug("Processing package: " + rqChildPkg.getName());
			processFolder(rqChildPkg, parentFolderForChildPkgs, subFoldersMap);
		}
	}
	
	/**
	 * Returns a map of subfolder title to folder URI for the given folder. If two subfolders share
	 * a title, the one read later overwrites the earlier, in whatever order the model lists them.
	 */
	protected Map<String, String> getSubFolderResourcesUsingPapi(String folderUrl) throws Exception {
		
		//< folder name, folder resource URL >
		Map<String, String> memberResources = new HashMap<String, String>();
		// Requests only the title and description of each member, which keeps the response small.
		String oslcPropsString = "oslc.properties=rdfs:member{dcterms:title,dcterms:description}";
		Resource subFoldersContainer = getContainerResource(folderUrl, oslcPropsString, RmPublicV10.FolderClass);
		StmtIterator memberStmts = subFoldersContainer.listProperties(RDFS.member);
		Resource folderInfo;
		while (memberStmts.hasNext()) {
			Statement memberStmt = memberStmts.nextStatement();
			folderInfo = memberStmt.getResource();
			String title = MigrationTasksUtil.getPropertyVal(RRMType.title, folderInfo);
			memberResources.put(title, folderInfo.getURI());
		}
		
		return memberResources;
	}
	
	
	
	protected Resource getContainerResource(String folderUrl, String oslcPropsString, Resource resourceType) throws Exception {
		
		// NOTE: the query string params are URL encoded
		String containedResourcesURI = new StringBuilder(String.valueOf(folderUrl)).append("/").append("containedResources").toString();
		String containedResourcesUriWithQuery = getResourceContainerQueryUrl(containedResourcesURI, oslcPropsString, resourceType);
		return getPapi10Resource(containedResourcesUriWithQuery, containedResourcesURI);
	}
	
	protected String getResourceContainerQueryUrl(String containedResourcesURI, String oslcPropsString, Resource resourceType) throws UnsupportedEncodingException {
		
		StringBuilder queryBuilder = new StringBuilder();
		
		
		if (oslcPropsString != null) {
			// The properties clause, when given, is joined to the where clause with "&".
			queryBuilder.append(new StringBuilder(oslcPropsString).append("&").toString());
		}
		
		queryBuilder.append( new StringBuilder("oslc.where=oslc:resourceType=<")
			.append(resourceType.getURI())
			.append(">")
			.toString());
			
		// The whole query string is encoded, including "=", "&" and "<", before it is appended
		// after "?". For example, "<" becomes "%3C".
		String urlEncodedFolderQS = URLEncoder.encode(queryBuilder.toString(), CharSet.Utf8.getJavaNioCanonicalForm());
		return new StringBuilder(String.valueOf(containedResourcesURI)).append("?").append(urlEncodedFolderQS).toString();
	}
	
	/**
	 * Issues a GET with the public 1.0 request-type header and RDF/XML Accept header, parses the
	 * body into a model and returns the resource named by baseResourceUrl.
	 */
	protected static Resource getPapi10Resource(String requestUrl, String baseResourceUrl) throws Exception {
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String> ();
		requestHeaderAttributes.put("DoorsRP-Request-Type", "public 1.0");
		requestHeaderAttributes.put("Accept", HttpContentTypes.RdfXml.getMimeType());
		
		List<Header> headers = new ArrayList<Header>();
		for (String headerName : requestHeaderAttributes.keySet()) {
			headers.add(new BasicHeader(headerName, requestHeaderAttributes.get(headerName)));
		}
		
		IInternalHttpServiceExecutionContext preAuthContextForGET = MigrationTasksUtil.getPreAuthContextForGET(requestUrl, requestHeaderAttributes);
		HttpResponse restResponse = preAuthContextForGET.getService(IPreAuthorizedHttpClientWrapperService.class).
				getResource(requestUrl, preAuthContextForGET.getRequest(), headers );
		
		// A null response or any status other than 200 throws, and the exception propagates up to
		// call().
		if((restResponse != null)&& (200 == restResponse.getStatusLine().getStatusCode())) {
			Model rootServicesModel = RRS30.createModel();
			// The request URL serves as the base URI for resolving relative references in the
			// RDF/XML.
			rootServicesModel.read(restResponse.getEntity().getContent(), requestUrl);
			
			// When no base is given, the resource is looked up under the full request URL, query
			// included.
			if (baseResourceUrl == null) {
				baseResourceUrl = requestUrl;
			}
			
			return rootServicesModel.getResource(baseResourceUrl);
		}
		else {
			throw new Exception("Error occurred while getting the subfolders" + baseResourceUrl);
		}

	}
}
