/*
 * Static helpers that read and change folders on a requirements repository over REST, turning
 * RDF/XML bodies into Folder, Folders and ContainedResources objects and back. Several public
 * methods come in pairs: a plain form that catches IOException, prints the stack trace and returns
 * null or nothing, and a WithException form that lets the exception reach the caller. Each request
 * takes its headers from the RestMethodObject, and once the call returns, the response is passed
 * to updateRestMethodObjectWithResponse, so status details reach callers through that object
 * rather than through the return value. Reads return null unless the response has a stream and
 * code 200.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.RRCRestClient.RestResponse;
import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Folders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "nls"})
public class FolderServiceClient extends BaseServiceClient {
	/**
	 * @param folderUrl - we assume a folder Url looks like
	 * https://host:port/rdm/folders/2
	 */
	public static Folder getFolder(String folderUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// Stays null when the fetch throws, so callers cannot tell an I/O failure from a non-200
		// response.
		Folder folderPojo = null;
		try {
			folderPojo = getFolderWithException(folderUrl, repository, restMethodObject);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folderPojo;
	}
	
	// Performs a GET on folderUrl itself; any code other than 200, or a missing stream, yields
	// null rather than an exception, so a 404 returns null just as the plain form does after a
	// failure.
	public static Folder getFolderWithException(String folderUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
		Folder folderPojo = null;
		// serviceClientGet records the response on restMethodObject before the status is checked
		// here, so the caller can inspect failure codes.
		RestResponse restResponse = serviceClientGet(folderUrl, repository, restMethodObject, requestHeaderAttributes);
		if (restResponse != null && restResponse.getStream() != null) {
			if (restResponse.getResponseCode() == 200) {
				InputStream folderResourceStream = restResponse.getStream();
				// The request URL is passed along with the stream, unlike the parent-folder read,
				// which deserializes from the stream alone.
				Folder folder = FolderUtil.deserializeFolder(folderResourceStream, folderUrl);
				
				folderPojo = folder;
			}	
		}
		return folderPojo;
	}
	
	public static Folders getFolders(String projectUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		Folders folders = null;
		try {
			folders = getFoldersWithException(projectUrl, repository, restMethodObject);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folders;
	}
	
	public static Folders getFoldersWithException(String projectUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		// With a null projectUrl the map stays empty and the resourceContext parameter is left out
		// of the query entirely.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (projectUrl != null) {
			paramMap.put("resourceContext", new String[] { projectUrl });
		}
		
		return doGetFolders(paramMap, repository, restMethodObject);
	}
	
	public static Folders getFoldersInBaseline(String projectUrl, String baselineUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		Folders folders = null;
		try {
			folders = getFoldersInBaselineWithException(projectUrl, baselineUrl, repository, restMethodObject);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return folders;
	}
	
	public static Folders getFoldersInBaselineWithException(String projectUrl, String baselineUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (projectUrl != null) {
			paramMap.put("resourceContext", new String[] { projectUrl });
		}
		
		// Unlike projectUrl, baselineUrl is not null-checked and is always put into the map.
		paramMap.put("inBaseline", new String[] { baselineUrl });
		return doGetFolders(paramMap, repository, restMethodObject);
	}
	
	// Shared by both folder-list queries, which differ only in the query parameters they build.
	protected static Folders doGetFolders(Map<String, String[]> queryParams, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		RRCRestClient client = new RRCRestClient();

		// Appends "folders" with no separator, so this is a folders collection URL only if
		// getUrlString ends with a slash.
		String foldersUrl = repository.getUrlString() + "folders";
		foldersUrl = foldersUrl + RRCRestClientUtil.buildUrlQueryParameters(queryParams);
		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
		Folders foldersPojo = null;
		RestResponse restResponse = client.performGet(repository, foldersUrl, requestHeaderAttributes);
		// Recorded before the status check so a failed listing still updates restMethodObject.
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);

		if (restResponse != null && restResponse.getStream() != null) {
			if (restResponse.getResponseCode() == 200) {
				InputStream folderResourceStream = restResponse.getStream();
				// Deserialized from the stream alone, with no URL argument.
				Folders folders = FolderUtil.deserializeFolders(folderResourceStream);
				foldersPojo = folders;
			}	
		}
		
		return foldersPojo;
	}
	
	public static void createFolder(Folder folderPojo, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		try {
			createFolderWithException(folderPojo, repository, restMethodObject);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// The server's answer, such as the new folder's location, is not returned; it is reachable
	// only through restMethodObject after doBasePost records it.
	public static void createFolderWithException(Folder folderPojo, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		String url = repository.getUrlString() + "folders";
		byte[] contents = FolderUtil.serializeFolder(folderPojo).getBytes("UTF-8");
		// POSTs to the folders collection, the same URL that the list queries start from.
		doBasePost(repository, restMethodObject, url, contents);
	}
	
	public static void updateFolder(Folder folderPojo, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// The folder's about URL is the PUT target; this line sits outside the try, so a null
		// folderPojo throws rather than being printed.
		String url = folderPojo.getAbout();
		RestResponse response = null;
		try {
			byte[] contents;
			// Uses the two-argument serializeFolder form with false, whereas creation uses the
			// one-argument form.
			contents = FolderUtil.serializeFolder(folderPojo, false).getBytes("UTF-8");
			
			Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
			InputStream inputStream = new ByteArrayInputStream(contents);
			// Goes through the shared RRCRestClient.INSTANCE, while the read methods each create a
			// new RRCRestClient.
			response = RRCRestClient.INSTANCE.performPut(repository, url, inputStream, "application/rdf+xml", requestHeaderAttributes);
			updateRestMethodObjectWithResponse(restMethodObject, response);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// url is the folder's own URL; failures are only printed, so the outcome is visible only
	// through restMethodObject.
	public static void deleteFolder(String url, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		RestResponse response = null;
		try {
			Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
			response = RRCRestClient.INSTANCE.performDelete(repository, url, requestHeaderAttributes);
			updateRestMethodObjectWithResponse(restMethodObject, response);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the parent folder of a resource url...
	 * 
	 * @param resourceUrl - we assume a valid resource url which looks like
	 * https://host:port/rdm/folders/n/resources/m
	 * 
	 * @return null if the parent folder can not be determined else the parent folder pojo
	 * @throws IOException 
	 */
	public static Folder getParentFolder(String resourceUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		// A null resourceUrl leaves the containedResource filter out, so the query then carries no
		// resource at all.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (resourceUrl != null) {
			paramMap.put("containedResource", new String[] { resourceUrl });
		}
		
		return doGetParentFolder(resourceUrl, paramMap, repository, restMethodObject);
	}
	
	public static Folder getParentFolderInBaseline(String resourceUrl, String baselineUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (resourceUrl != null) {
			paramMap.put("containedResource", new String[] { resourceUrl });
		}
		
		// baselineUrl is put unchecked, as in getFoldersInBaselineWithException.
		paramMap.put("inBaseline", new String[] { baselineUrl });
		return doGetParentFolder(resourceUrl, paramMap, repository, restMethodObject);
	}
	
	protected static Folder doGetParentFolder(String resourceUrl, Map<String, String[]> queryParams, IRequirementsRepository repository, RestMethodObject restMethodObject) throws IOException {
		RRCRestClient client = new RRCRestClient();

		Folder folderPojo = null;
		String foldersUrl = repository.getUrlString() + "folders";
		// Queries the folders collection with the containedResource filter and reads the answer as
		// a single folder.
		RestResponse restResponse = client.performGet(repository, foldersUrl + RRCRestClientUtil.buildUrlQueryParameters(queryParams), restMethodObject.getRequestHeaderAttributes());
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		if (restResponse != null && restResponse.getStream() != null) {
			if (restResponse.getResponseCode() == 200) {
				InputStream folderStream = restResponse.getStream();
				// Deserialized without a URL, unlike getFolderWithException.
				folderPojo = FolderUtil.deserializeFolder(folderStream);	
			}
		}
		
		return folderPojo;
	}
	
	/**
	 * Returns the contained resources for the specified folder.
	 * 
	 * @param folderUrl - we assume a folder Url looks like
	 * https://host:port/rdm/folders/1
	 */
	public static ContainedResources getContainedResources(String folderUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// The key is mapped to a null array, marking a parameter with no value; how it is written
		// into the URL depends on buildUrlQueryParameters.
		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		queryParams.put("containedResources", null);
		return doGetContainedResourcesInBaseline(folderUrl, queryParams, repository, restMethodObject);
	}
	
	/**
	 * Returns the contained resources for the specified folder and baseline.
	 * 
	 * @param folderUrl - we assume a folder Url looks like
	 * https://requirementsRepositoryHostAndPort/rdm/folders/1 
	 */
	public static ContainedResources getContainedResourcesInBaseline(String folderUrl, String baselineUrl, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		queryParams.put("inBaseline", new String[] { baselineUrl });
		// Both the baseline filter and the valueless containedResources key go into the same map.
		queryParams.put("containedResources", null);
		
		return doGetContainedResourcesInBaseline(folderUrl, queryParams, repository, restMethodObject);
	}
	
	// Serves both the baseline and non-baseline lookups; the query is appended to the folder URL
	// itself, not to the folders collection.
	private static ContainedResources doGetContainedResourcesInBaseline(String folderUrl, Map<String, String[]> queryParams, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
		ContainedResources containedResources = null;
		RestResponse restResponse;
		try {
			restResponse = client.performGet(repository, folderUrl + RRCRestClientUtil.buildUrlQueryParameters(queryParams), requestHeaderAttributes);
			updateRestMethodObjectWithResponse(restMethodObject, restResponse);
			
			if (restResponse != null && restResponse.getStream() != null) {
				if (restResponse.getResponseCode() == 200) {
					InputStream containedResourcesStream = restResponse.getStream();
					containedResources = FolderUtil.deserializeContainedResources(containedResourcesStream);	
				}	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return containedResources;
	}
	
	public static void addContainedResources(String folderUrl, ContainedResources containedResources, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
		RestResponse restResponse = null;
		try {
			byte[] contents;
			// Serialized and encoded as UTF-8 before the POST; an encoding or transport failure is
			// only printed.
			contents = FolderUtil.serializeContainedResources(containedResources).getBytes("UTF-8");
			InputStream inputStream = new ByteArrayInputStream(contents);
			// The containedResources query is written by hand here, while the readers build it
			// through buildUrlQueryParameters.
			restResponse = client.performPost(repository, folderUrl + "?" + "containedResources", inputStream, "application/rdf+xml", requestHeaderAttributes);
			updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// Shared GET helper for single-folder reads; it records the response before returning it, so
	// callers need not do so.
	private static RestResponse serviceClientGet(String folderUrl, IRequirementsRepository repository, RestMethodObject restMethodObject, Map<String, String> requestHeaderAttributes) throws IOException {
		RRCRestClient client = new RRCRestClient();
		RestResponse restResponse = client.performGet(repository, folderUrl, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		return restResponse;
	}
	
	// Wraps the already encoded body in a fresh stream per call and POSTs it as
	// application/rdf+xml, recording the response afterwards.
	private static void doBasePost(IRequirementsRepository repository, RestMethodObject restMethodObject, String url, byte[] contents) throws IOException {
		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();

		InputStream inputStream = new ByteArrayInputStream(contents);

		RestResponse response = RRCRestClient.INSTANCE.performPost(repository, url, inputStream, "application/rdf+xml", requestHeaderAttributes);

		updateRestMethodObjectWithResponse(restMethodObject, response);
	}
}
