/*
 * Static helpers that call a repository's tag REST endpoints to create, read, update and delete
 * tags, list them by scope, project, baseline or tagged resource, add or remove tagged resources,
 * and read tag counts. The list, tagged-resource and count methods only fill a parameter map and
 * pass it to one of four private readers: getTags, doGetTaggedResources, doGetTagsForResource and
 * readInTagCount. Each reader builds the URL, sends a GET with the caller's request headers, hands
 * the response to updateRestMethodObjectWithResponse, and deserializes the body only on HTTP 200.
 * The RestMethodObject passed in is both input and output: its request headers go out with each
 * call, and the response is passed along with it. IOExceptions are printed, not thrown, so callers
 * see failure as a null or empty result.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.tag.TaggedResource;
import com.ibm.rdm.fronting.server.common.tag.TaggedResources;
import com.ibm.rdm.fronting.server.common.tag.Tags;
import com.ibm.rdm.fronting.server.common.tagCount.TagCount;
import com.ibm.rdm.fronting.server.common.tagCount.TagCountUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpStatus;

public class TagServiceClient extends BaseServiceClient {

	/**
	 * Create Tag
	 * 
	 * @param tagPojo
	 * @param irepo
	 * @param restMethodObject
	 */
	public static void createTag(Tag tagPojo, IRequirementsRepository irepo, RestMethodObject restMethodObject)  {

		String postURL = irepo.getUrlString() + "tags";

		RRCRestClient.RestResponse resp = null;

		try {

			// getBytes with a charset name can throw UnsupportedEncodingException, which is an
			// IOException, so serialization sits inside the try. The bytes are sent as UTF-8 with
			// the application/rdf+xml content type.
			byte[] bytes = TagUtil.serializeTag(tagPojo)
					.getBytes("UTF-8");

			Map<String, String> reqHeaders = restMethodObject
					.getRequestHeaderAttributes();

			InputStream content = new ByteArrayInputStream(bytes);

			resp = RRCRestClient.INSTANCE.performPost(irepo, postURL, content,
					"application/rdf+xml", reqHeaders);

			// This method returns nothing, so the RestMethodObject passed here is the only way a
			// caller learns how the POST went.
			updateRestMethodObjectWithResponse(restMethodObject, resp);

		} catch (IOException e) {
			// If serialization or the POST throws, updateRestMethodObjectWithResponse is never
			// reached for this request, and the failure only appears in the printed stack trace.
			e.printStackTrace();
		}
	}


	/**
	 * Retrieve a Tag Instance.
	 * 
	 * @param url
	 * @param repositoryClient
	 * @param restMethodObject
	 * @return
	 */
	public static Tag getTag(String url, IRequirementsRepository repositoryClient, RestMethodObject restMethodObject)  {

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		Tag responseResource = null;

		try {
			RRCRestClient.RestResponse resp = client.performGet(repositoryClient, url,
					reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

			// Only an exact 200 with a body is parsed. A null response, a missing stream or any
			// other status, 201 or 304 included, leaves the result null. By this point the
			// response has already been handed to updateRestMethodObjectWithResponse.
			if (null != resp && null != resp.getStream()
					&& resp.getResponseCode() == HttpStatus.SC_OK) {

				InputStream content = resp.getStream();

				Tag deserializedTag = TagUtil
						.deserializeTag(content);

				// The about value is overwritten with the URL that was fetched. The returned Tag
				// can then go straight to updateTag, which PUTs to getAbout().
				deserializedTag.setAbout(url);

				responseResource = deserializedTag;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseResource;

	}


	/**
	 * update Tag Instance.
	 * 
	 * @param tagPojo
	 * @param irepo
	 * @param restMethodObject
	 */
	public static void updateTag(Tag tagPojo, IRequirementsRepository irepo, RestMethodObject restMethodObject)  {

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		try {

			byte[] bytes = TagUtil.serializeTag(tagPojo, false)
					.getBytes("UTF-8");

			InputStream content = new ByteArrayInputStream(bytes);

			// The PUT target is the tag's own about URL, not one built from the repository, so
			// tagPojo must already carry its resource URL, for example one returned by getTag.
			RRCRestClient.RestResponse resp = client.performPut(irepo, tagPojo.getAbout(),
					content,
					"application/rdf+xml", reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete a tag instance
	 * 
	 * @param url
	 * @param irepo
	 * @param restMethodObject
	 */
	public static void deleteTag(String url, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		RRCRestClient.RestResponse resp = null;

		try {
			Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

			// url is the tag's resource URL and is used exactly as given, with no repository
			// prefix.
			resp = RRCRestClient.INSTANCE.performDelete(irepo, url,
					reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Retrieve all public tags in a project.
	 * 
	 * @param projectUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllPublicTags(String projectUrl, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		// The list methods differ only in which of scope, resourceContext and inBaseline they put
		// in the map. Each key maps to an array of values for buildUrlQueryParameters.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("scope", new String[] { "public" });
		paramMap.put("resourceContext", new String[] { projectUrl });

		return getTags(paramMap, irepo, restMethodObject);

	}


	/**
	 * This is the shared reader for the tag list methods. It GETs {repository}tags plus the query
	 * built from paramMap and returns the deserialized Tags on 200. It returns null on any other
	 * status, on a missing body or on an IOException.
	 */
	private static Tags getTags(Map<String, String[]> paramMap, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		String repoUrl = irepo.getUrlString();

		String requestURL = repoUrl + "tags" + RRCRestClientUtil.buildUrlQueryParameters(paramMap);

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		Tags responseResource = null;

		try {
			RRCRestClient.RestResponse resp = client.performGet(irepo, requestURL, reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

			if (null != resp && null != resp.getStream()
					&& resp.getResponseCode() == HttpStatus.SC_OK) {

				// Message is in content
				InputStream content = resp.getStream();

				Tags deserializedTags = TagUtil
						.deserializeTags(content);

				responseResource = deserializedTags;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseResource;

	}


	/**
	 * Retrieve all public tags in a project showing resources in a baseline.
	 * 
	 * @param projectUrl
	 * @param baseLineUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllPublicTagsInBaseline(String projectUrl, String baseLineUrl, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("scope", new String[] {"public"});
		paramMap.put("resourceContext", new String[] { projectUrl });
		paramMap.put("inBaseline", new String[] { baseLineUrl });

		return getTags(paramMap, irepo, restMethodObject);

	}

	/**
	 * Retrieve all private tags in a project.
	 * 
	 * @param projectUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllPrivateTags(String projectUrl,
			IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("scope", new String[] { "private" });
		paramMap.put("resourceContext", new String[] { projectUrl });

		return getTags(paramMap, irepo, restMethodObject);
	}

	/**
	 * 
	 * Retrieve all private tags in a project showing resources in a baseline.
	 * 
	 * @param projectUrl
	 * @param baseLineUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllPrivateTagsInBaseline(String projectUrl,
			String baseLineUrl, IRequirementsRepository irepo,
			RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("scope", new String[] { "private" });
		paramMap.put("resourceContext", new String[] { projectUrl });
		paramMap.put("inBaseline", new String[] { baseLineUrl });

		return getTags(paramMap, irepo, restMethodObject);

	}


	/**
	 * Retrieve all public and private tags, restricted to a project if one
	 * is given.
	 * 
	 * @param projectUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllTags(String projectUrl,
			IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// A null projectUrl leaves the map empty, so the request goes to the tags URL with only
		// what buildUrlQueryParameters makes of an empty map.
		if (null != projectUrl) {
			paramMap.put("resourceContext", new String[] { projectUrl });
		}

		return getTags(paramMap,irepo,restMethodObject);

	}
	/**
	 * 
	 * Retrieve all public and private tags in a project, showing resources
	 * in a baseline.
	 * 
	 * @param projectUrl
	 * @param baseLineUrl
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	public static Tags getAllTagsInBaseline(String projectUrl,
			String baseLineUrl, IRequirementsRepository irepo,
			RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// Unlike getAllTags, projectUrl is added here even when it is null.
		paramMap.put("resourceContext", new String[] { projectUrl });
		paramMap.put("inBaseline", new String[] { baseLineUrl });

		return getTags(paramMap,irepo,restMethodObject);
	}


	public static TaggedResources getTaggedResources(String tagUrl, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// taggedResources is put with a null value array, and buildUrlQueryParameters decides how
		// that key is written. The request goes to the tag's own URL, not to the repository's tags
		// collection.
		paramMap.put("taggedResources", null);

		return doGetTaggedResources(tagUrl, paramMap, irepo, restMethodObject);

	}

	public static TaggedResources getTaggedResourcesInBaseline(String tagUrl, String baseLineUrl, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("taggedResources", null);
		paramMap.put("inBaseline", new String[] { baseLineUrl });

		return doGetTaggedResources(tagUrl, paramMap, irepo, restMethodObject);

	}

	/**
	 * The query is appended directly to tagUrl. The result is null unless the GET answers 200 with
	 * a body.
	 */
	private static TaggedResources doGetTaggedResources(String tagUrl, Map<String, String[]> paramMap, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		TaggedResources responseResource = null;

		try {

			String requestURL = tagUrl + RRCRestClientUtil.buildUrlQueryParameters(paramMap);

			RRCRestClient.RestResponse resp = client.performGet(irepo, requestURL, reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

			if (null != resp && null != resp.getStream()
					&& resp.getResponseCode() == HttpStatus.SC_OK) {

				InputStream content = resp.getStream();

				TaggedResources deserializedTaggedResources = TagUtil
						.deserializeTaggedResources(content);

				responseResource = deserializedTaggedResources;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseResource;

	}


	/**
	 * This method pass the Resource URL to the Query Parameter and its repo Url.
	 * <p>
	 * <b>Server API</b>
	 * GET {repositoryURL}/tags?taggedResource={requirementsURL}
	 * 
	 * @param resourceUrl the Resource URL for the Requirements Resource
	 * @param irepo the client repository
	 * @param mo the rest method object
	 * @return the Tags owned
	 */
	public static Tags getTagsForResource(String resourceUrl,
			IRequirementsRepository irepo, RestMethodObject mo) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		// The singular taggedResource carries one resource URL as a value and is sent to the
		// repository's tags collection. The plural taggedResources key is only used against a
		// tag's own URL.
		paramMap.put("taggedResource", new String[]{resourceUrl});
		
		return doGetTagsForResource(paramMap, irepo, mo);
		
	}
	
	
	
	public static Tags getTagsForResourceInBaseline(String resourceUrl,
			String baseLineUrl, IRequirementsRepository irepo,
			RestMethodObject mo) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("taggedResource", new String[] { resourceUrl });
		paramMap.put("inBaseline", new String[] { baseLineUrl });
		
		return doGetTagsForResource(paramMap, irepo, mo);
		
		
	}

	private static Tags doGetTagsForResource(Map<String, String[]> paramMap,
			IRequirementsRepository irepo, RestMethodObject mo) {
		
		RRCRestClient client = new RRCRestClient();
		// This reader starts from an empty Tags. A failed, non-200 or bodyless request therefore
		// yields an empty collection rather than the null that getTags returns, so callers of the
		// two families must check results differently.
		Tags responseResource = new Tags();

		Map<String, String> reqHeaders = mo.getRequestHeaderAttributes();

		try {

			String requestURL = irepo.getUrlString() + "tags"
					+ RRCRestClientUtil.buildUrlQueryParameters(paramMap);

			RRCRestClient.RestResponse resp = client.performGet(irepo, requestURL, reqHeaders);

			updateRestMethodObjectWithResponse(mo, resp);

			if (null != resp && null != resp.getStream()
					&& resp.getResponseCode() == HttpStatus.SC_OK) {

				InputStream content = resp.getStream();

				Tags deserializedTaggedResources = TagUtil
						.deserializeTags(content);

				responseResource = deserializedTaggedResources;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseResource;
	}

	public static void addTaggedResources(String tagUrl,
			TaggedResources resourceCln, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		RRCRestClient.RestResponse resp = null;

		try {

			byte[] bytes = TagUtil.serializeTaggedResources(resourceCln)
					.getBytes("UTF-8");

			InputStream content = new ByteArrayInputStream(bytes);

			// The query is the bare word taggedResources with no value, written by hand rather
			// than through buildUrlQueryParameters. The body lists the resources to add,
			// serialized as UTF-8 RDF/XML.
			resp = client.performPost(irepo, tagUrl + "?"
					+ "taggedResources", content,
					"application/rdf+xml", reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Remove the resources from the Tag, one request per resource, stopping
	 * at the first request that does not succeed.
	 * <p>
	 * <b>Server API</b>
	 * 
	 * DELETE {tagURL}?taggedResource={resourceURL}
	 * 
	 * @param tagUrl the Tag URL
	 * @param taggedResources the tagged resources to remove
	 * @param irepo the client Repository
	 * @param restMethodObject the rest method object
  	 */
	public static void removeTaggedResources(String tagUrl,
			TaggedResources taggedResources, IRequirementsRepository irepo, 
			RestMethodObject restMethodObject) {

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		RRCRestClient.RestResponse resp = null;

		try {

			// One DELETE is sent per resource, and updateRestMethodObjectWithResponse is called
			// after each. If the loop breaks early, the last response passed to it is the failing
			// one.
			for (TaggedResource taggedResource : taggedResources
					.getTaggedResource()) {

				// Each resource reference is resolved against tagUrl, so relative references
				// become full URLs, and the result is appended as the taggedResource value.
				String requestURL = tagUrl
						+ "?"
						+ "taggedResource"
						+ "="
						+ RelativeUriUtil.resolveRelativeUri(tagUrl,
								taggedResource.getResource());

				resp = client.performDelete(irepo, requestURL, reqHeaders);

				updateRestMethodObjectWithResponse(restMethodObject, resp);

				// Any status other than 200 stops the loop, including other 2xx codes. For
				// example, with three resources and a 404 on the second, two DELETEs are sent and
				// the third resource is never requested.
				if (resp.getResponseCode() != HttpStatus.SC_OK) {
					break;
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The six count methods mirror the list methods' parameters, but all of them go through
	 * readInTagCount. This one omits scope.
	 */
	public static TagCount getAllTagCount(String projURL,
			IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });

		return readInTagCount(paramMap, irepo, restMethodObject);

	}

	public static TagCount getPublicTagCount(String projURL,
			IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });
		paramMap.put("scope", new String[] { "public" });

		return readInTagCount(paramMap, irepo, restMethodObject);
	}
	
	public static TagCount getPrivateTagCount(String projURL,
			IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });
		paramMap.put("scope", new String[] { "private" });

		return readInTagCount(paramMap, irepo, restMethodObject);
	}

	
	public static TagCount getAllTagCountInBaseline(String projURL,
			String baseLine, IRequirementsRepository irepo,
			RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });
		paramMap.put("inBaseline", new String[] { baseLine });

		return readInTagCount(paramMap, irepo, restMethodObject);

	}
	
	public static TagCount getPublicTagCountInBaseline(String projURL,
			String baseLine, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });
		paramMap.put("scope", new String[] { "public" });
		paramMap.put("inBaseline", new String[] { baseLine });
		
		return readInTagCount(paramMap, irepo, restMethodObject);
		
	}
	
	public static TagCount getPrivateTagCountInBaseline(String projURL,
			String baseLine, IRequirementsRepository irepo, RestMethodObject restMethodObject) {

		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		paramMap.put("resourceContext", new String[] { projURL });
		paramMap.put("scope", new String[] { "private" });
		paramMap.put("inBaseline", new String[] { baseLine });

		return readInTagCount(paramMap, irepo, restMethodObject);

	}
	
	/**
	 * Read in a Tag Count.
	 * @param paramMap
	 * @param irepo
	 * @param restMethodObject
	 * @return
	 */
	private static TagCount readInTagCount(Map<String, String[]> paramMap, IRequirementsRepository irepo, RestMethodObject restMethodObject) {
		
		String repoUrl = irepo.getUrlString();

		String requestURL = repoUrl + "tags" + "/tagCount" + RRCRestClientUtil.buildUrlQueryParameters(paramMap);

		RRCRestClient client = new RRCRestClient();

		Map<String, String> reqHeaders = restMethodObject.getRequestHeaderAttributes();

		TagCount responseResource = null;

		try {
			RRCRestClient.RestResponse resp = client.performGet(irepo, requestURL, reqHeaders);

			updateRestMethodObjectWithResponse(restMethodObject, resp);

			// As in the list readers, only an exact 200 with a body is deserialized. Otherwise the
			// method returns null.
			if (null != resp && null != resp.getStream()
					&& resp.getResponseCode() == HttpStatus.SC_OK) {

				// Message is in content
				InputStream content = resp.getStream();

				 TagCount deserializedTagCount = TagCountUtil.deserializeTagCount(content);

				responseResource = deserializedTagCount;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseResource;

	}
}
