/*
 * Wraps one repository resource, either an existing one known by URL or a new one held as name,
 * bytes and content type until create posts it. create stores the returned Location as
 * resourceUrl, and later calls such as delete, getContents, updateContent and the metadata getters
 * all address that URL, so a new resource must be created before they are used. Metadata comes
 * from a fresh describeResource query on each call, except the content type, which is cached once
 * found. Each operation makes its own RRCRestClient and returns the HTTP status or the data it
 * read.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This API is not thread safe
 *
 */
public class ClientResource implements IClientResource {
	
	/**
	 * Package-visible mutable state. resourceUrl is replaced by create, and contentType is filled
	 * lazily.
	 */
	Repository repository;
	String resourceUrl;
	String contentType;
	String project;
	byte[] contents;
	String name;
	
	
	
	/**
	 * Starts with no content type, so getContentType looks it up from the server the first time it
	 * is called.
	 */
	protected ClientResource(Repository repository, String resourceUrl, String project){
		this.repository = repository;
		this.resourceUrl = resourceUrl;
		this.project = project;
	}
	
	/**
	 * resourceUrl stays null until create succeeds and the server returns a Location header.
	 */
	protected ClientResource(Repository repository, String name, byte[] contents, String contentType, String project){
		this.repository = repository;
		this.name = name;
		this.contents = contents;
		this.contentType = contentType;
		this.project = project;
	}


	@Override
	public String[] getComments() {
		return null;
	}

	@Override
	public int create() throws IOException{
		if(project != null && contents != null) {
			
		}
		RRCRestClient client = new RRCRestClient();
		StringBuffer urlBuffer = new StringBuffer(repository.getResourcesUrl());
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", contentType); //$NON-NLS-1$
		// contents must be non-null, since its length is sent as Content-Length.
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length)); //$NON-NLS-1$
		// The project is looked up by name. If no project matches, the owning-context header is
		// left out.
		Project projectObject = repository.getProject(project);
		if(projectObject != null)
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projectObject.getUrl()); //$NON-NLS-1$
		// The name is only offered as a Slug; the server decides the final URL.
		if(name != null)
			requestHeaderAttributes.put("Slug", name); //$NON-NLS-1$
		InputStream inputStream = new ByteArrayInputStream(contents);
		RRCRestClient.RestResponse response = client.performPost(repository, urlBuffer.toString(), inputStream, contentType, requestHeaderAttributes);
		Map<String, String> responseHeaderAttributes = response.getResponseHeaders();
		// The old resourceUrl is replaced by the Location header, or by null if the response has
		// none. The status code is returned whether or not it shows success.
		resourceUrl = responseHeaderAttributes.get("Location"); //$NON-NLS-1$
		return response.getResponseCode();
	}

	@Override
	public int delete() throws IOException{
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		RRCRestClient.RestResponse response = client.performDelete(repository, resourceUrl, requestHeaderAttributes);
		return response.getResponseCode();
	}

	@Override
	public String getContentType() {
		// Once a format has been found it is reused, so later calls make no request.
		if(contentType == null) {
			RestMethodObject rmo = new RestMethodObject();
			//force strip off any old query parameters...
			String baseUrl = resourceUrl;
			// Any query part is dropped before the describe call, so "abc?x=1" is described as
			// "abc".
			int queryIndex = baseUrl.indexOf('?');
			if(-1 != queryIndex) {
				baseUrl = baseUrl.substring(0, queryIndex);
			}
			// If the describe result or its "format" entry is missing, contentType stays null and
			// the next call tries again.
			DescribeResult describeResource = QueryServiceClient.describeResource(baseUrl, repository, rmo);
			if(describeResource != null) {
				DescribeEntry firstDescribeEntry = describeResource.getFirstDescribeEntry("format"); //$NON-NLS-1$
				if(firstDescribeEntry != null) {
					contentType = firstDescribeEntry.getValue();
				}
			}
		}
		return contentType;
	}
	
	@Override
	public ResourceContent getContents() throws IOException{
		Token token = null;
		RRCRestClient client = new RRCRestClient();
		RRCRestClient.RestResponse response = client.performGet(repository, resourceUrl, null);
		// Only a 200 response yields a stream, a concurrency token and the content length; any
		// other status yields null bytes and a null token.
		if(200 == response.getResponseCode()) {
			token = Token.createForResponse(response, new URL(resourceUrl));
			return new IClientResource.ResourceContent(response.getStream(), token, response.getContentLength());
		}
		return new IClientResource.ResourceContent((byte[])null, token);
	}



	@Override
	public String getName() {
		RestMethodObject rmo = new RestMethodObject();
		// Unlike getContentType, this describes the URL with any query part left on it and does
		// not cache the title.
		DescribeResult describeResource = QueryServiceClient.describeResource(resourceUrl, repository, rmo);
		DescribeEntry firstDescribeEntry = describeResource.getFirstDescribeEntry("title"); //$NON-NLS-1$
		if(firstDescribeEntry != null) {
			return firstDescribeEntry.getValue();
		}
		return null;
	}

	public String getProject() {
		return project;
	}

	public Repository getRepository() {
		return repository;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	@Override
	public String[] getIncomingLinks() {
		return null;
	}

	@Override
	public String getParentFolderUrl() {
		RestMethodObject rmo = new RestMethodObject();
		DescribeResult describeResource = QueryServiceClient.describeResource(resourceUrl, repository, rmo);
		// Returns the "parent" describe entry, or null when there is none.
		DescribeEntry firstDescribeEntry = describeResource.getFirstDescribeEntry("parent"); //$NON-NLS-1$
		if(firstDescribeEntry != null) {
			return firstDescribeEntry.getValue();
		}
		return null;
	}

	/**
	 * Walks up the parent chain. Each step records the current folder's title, and the folder
	 * whose description is "root" is recorded as the project name instead. The list is then
	 * reversed. For example, a resource in B inside A inside root, with separator "/", gives
	 * "project/A/B". If the chain ends without a root folder, the project name is left out.
	 */
	@Override
	public String getFolderHierarchy(String separator) throws IOException {
		boolean hitRoot = false;
		List<String> folders = new ArrayList<String>();
		RestMethodObject restMethodObject = new RestMethodObject();
		Folder folderPojo = FolderServiceClient.getParentFolder(getResourceUrl(), this.repository, restMethodObject);
		
		String folderName = null;
		Folder folder = null;
		
		/*
		 *  List out all parent folders and then reverse so that we can build the folder hierarchy
		 */
		
		while(folderPojo != null) {
			if (folderPojo.getDescription() != null && folderPojo.getDescription().equals("root") ||
				(folder != null && folder.getDescription() != null && folder.getDescription().equals("root"))) {
				folderName = this.getProject();
				folderPojo = null;
				hitRoot = true;
			}
			if (!hitRoot){
				folder = FolderServiceClient.getParentFolder(folderPojo.getAbout(), this.repository, restMethodObject);
				folderName = folderPojo.getTitle();
				folderPojo = folder;
			}
				
			folders.add(folderName);
		}
		
		StringBuffer buf = new StringBuffer();
		// The list runs from the nearest folder to the farthest, so it is read backward to put the
		// outermost folder first.
		for(int i=folders.size()-1; i>=0; i--) {
			String thisFolder = folders.get(i);
			if(buf.length() > 0) {
				buf.append(separator);
			}
			buf.append(thisFolder);
		}
		return buf.toString();
	}

	@Override
	public int updateContent(ResourceContent content) throws IOException {
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// getContentType may make a describe request here and cache the result into contentType,
		// which performPut reads below.
		requestHeaderAttributes.put("Content-Type", getContentType()); //$NON-NLS-1$
		requestHeaderAttributes.put("Content-Length", String.valueOf(content.getContentLength())); //$NON-NLS-1$
		Project projectObject = repository.getProject(project);
		if(projectObject != null)
			requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projectObject.getUrl()); //$NON-NLS-1$
		String ifMatch;
		// With a token, the PUT carries its ETag so the server can refuse it if the resource has
		// changed since it was read; without a token, "*" matches any current version.
		if(content.getToken() != null) {
			ifMatch = content.getToken().getETag();
		} else {
			ifMatch = "*";//$NON-NLS-1$
		}
		requestHeaderAttributes.put("If-Match", ifMatch); //$NON-NLS-1$
		InputStream inputStream = content.getStream();
		RRCRestClient.RestResponse response = client.performPut(repository, resourceUrl, inputStream, contentType, requestHeaderAttributes);
		return response.getResponseCode();
	}

	@Override
	public int updateParentFolder(String folderUrl) throws IOException {
	return 0;
	}

	
}
