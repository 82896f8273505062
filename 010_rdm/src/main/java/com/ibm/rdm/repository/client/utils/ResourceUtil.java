package com.ibm.rdm.repository.client.utils;

import com.ibm.icu.text.Collator;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.FullTextSearchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Collection of useful utilities for dealing with RRC Resources.
 * 
 * See {@link BaseResourceUtil} for base resource utilities.
 */
public class ResourceUtil {
	private static final String REVISION_STR = "?revision="; //$NON-NLS-1$
	private static final String REVISION_PATTERN = ".+\\?revision=([^&]+).*"; //$NON-NLS-1$

	/**
	 * Invalid characters for a resource name.  The resource name is invalid if any of these characters are present.
	 */
	public static final String[] INVALID_CHARS = BaseResourceUtil.INVALID_CHARS;

	public static final String[] INVALID_TAG_CHARS = {"<", "&"}; //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final char[] INVALID_REQPRO_CHARS = new char[] { '\''};

	public static final char[] INVALID_DOWNLOAD_HELPER_CHARS = new char[] { '\\', ':', '*','?','"','<','>','|','&','#'};
	
	/**
	 * @return a string containing the invalid ReqPro import characters.
	 */
	public static String getInvalid_ReqPro_Chars() {
		// Joins the INVALID_REQPRO_CHARS entries into one string, in array order.
		StringBuffer charList = new StringBuffer();
		for (char tempChar : INVALID_REQPRO_CHARS) {
			charList.append(tempChar);
		}
		
		return charList.toString();
	}

	/** 
	 * Checks to see if the given url exists
	 * 
	 * @param url
	 * @param ignoreCache, if true, the cache is bypassed
	 * @return true if the url exists, else false
	 */
	public static boolean exists(URL url, boolean ignoreCache) {
		try {
			return existsWithException(url, ignoreCache);
		} catch (IOException e) {
			return false;
		}
	}

	/** 
	 * Checks to see if the given url exists
	 * 
	 * @param url
	 * @param ignoreCache, if true, the cache is bypassed
	 * @return true if the url exists, else false
	 * @throws IOException 
	 */
	public static boolean existsWithException(URL url, boolean ignoreCache) throws IOException {
		RestResponse response = null;
		// A URL that belongs to no known repository counts as not existing, with no request made.
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repo == null)
			return false;

		String urlString = url.toString();
		// Without the cache the HEAD request goes through the plain client against the JFS
		// repository. With the cache it goes through the caching client against whichever
		// repository getRepository selects.
		if(ignoreCache)
			response = RRCRestClient.INSTANCE.performHead(repo.getJFSRepository(), urlString);
		else
			response = CachingRRCRestClient.INSTANCE.performHead(getRepository(repo, urlString), urlString);

		// Only HTTP 410 Gone counts as missing. A null response or any other status, such as 404,
		// returns true.
		if(response != null && response.getResponseCode() == HttpURLConnection.HTTP_GONE)
			return false;

		return true;
	}
	
	private static IRequirementsRepository getRepository(Repository repo, String url) {
		com.ibm.rdm.client.api.Repository rrsRepository = repo.getJFSRepository();
		// URLs under the nested JFS repository's base URL go to that repository; all other URLs go
		// to the outer repository.
		return url.startsWith(rrsRepository.getJfsRepository().getUrlString()) ? rrsRepository.getJfsRepository() : rrsRepository;
	}

	public static boolean exists(URL url) {
		return exists(url, false);
	}

	public static boolean existsWithException(URL url) throws IOException {
		return existsWithException(url, false);
	}

	/**
	 * Identifies a valid resource name.  
	 * 
	 * @param string, name to check.  
	 * @return true if valid name, else false
	 */
	public static boolean isValidResourceName(String string) {
		return BaseResourceUtil.isValidResourceName(string);
	}
	
	/**
	 * Identifies a valid ReqPro resource name. If the value is an invalid ReqPro
	 * character, return false
	 * 
	 * @param value
	 *            character to check
	 * @return true if valid character, else false
	 */
	public static boolean isValidReqProResourceName(char value){
		for (int i = 0; i < INVALID_REQPRO_CHARS.length; i++) {
			if(value == INVALID_REQPRO_CHARS[i]){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Identifies a valid resource name to tag
	 * 
	 * @param string, name to check.  
	 * @return true if valid name, else false
	 */
	public static boolean isValidTagResourceName(String string) {
		for (int i = 0; i < INVALID_TAG_CHARS.length; i++) {
			// A null string throws NullPointerException here.
			if(string.contains(INVALID_TAG_CHARS[i])){
				return false;
			}
		}
		return true;
	}
	
	private static Comparator<Resource> resourceComparator;

	/**
	 * retrieve a middle ground comparator usable in all cases for resource
	 */
	public static Comparator<Resource> getComparator() {
		if (resourceComparator == null)
			resourceComparator = new Comparator<Resource>() {

				public int compare(Resource o1, Resource o2) {
					// If either side is null the pair compares as equal, so nulls are not ordered.
					// Names are compared with the default locale's ICU Collator, created on each
					// call.
					if (o1 == null || o2 == null)
						return 0;
					return Collator.getInstance().compare(o1.getName(), o2.getName());
				}
			};
		return resourceComparator;
	}

	/**
	 * Identifies a url as containing a revision value. eg ?revision=
	 */
	public static boolean isRevision(String url) {
		return BaseResourceUtil.isRevision(url);
	}
	
	/** a route to avoid stringifying the uri on the caller's part, thus keeping it all contained in the lib of URI manipulation. */
	public static String getRevisionValue(URL url) {
		String retVal = null;
		Pattern p = Pattern.compile(REVISION_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(url.toString());
		if (m.matches())
			retVal = m.group(1);
		return retVal;
	}
	
	public static String getUriWithoutRevision(String url) {
		// This lookup is case-sensitive and exact, unlike getRevisionValue. Any query parameters
		// before "?revision=" are kept, and anything after it is cut off.
		int index = url.indexOf(REVISION_STR);
		if (index >= 0)
			return url.substring(0, index);
		return url;
	}
	
	public static String getRevisionUri(String url, String revisionId) {
		// The revision is always appended with "?revision=", even if the URL already has a query.
		// A null URL becomes the text "null".
		return new StringBuilder(String.valueOf(url)).append(REVISION_STR).append(revisionId).toString();
	}
	
	public static boolean isLatestRevision(URL url, String revision){
		return isLatestRevision(url.toString(), revision);
	}
	
	public static boolean isLatestRevision(String url, String revision){
		String latestRevision = null;
		Date latestDate = null;
		
		List<Entry> entries = RevisionUtil.getRevisions(url);
		
		// Keeps the first entry that has the strictly latest last-modified date, so on a tie the
		// earlier entry wins. With no entries latestRevision stays null, and the method returns
		// false for any non-null revision.
		for (Entry entry : entries){
			if (latestDate != null && !entry.getLastModifiedDate().after(latestDate)){
				continue;
			}
			
			latestDate = entry.getLastModifiedDate();
			latestRevision = getRevisionValue(entry.getUrl());
		}
		return revision.equals(latestRevision);
		
	}
	
	public static QueryProperty[] SUPPORTED_RESOURCE_FETCH_PROPERTIES = new QueryProperty[]{
		ResourceProperties.ETAG,
		ResourceProperties.CONTENT_TYPE,
		ResourceProperties.URL,
		ResourceProperties.CREATED_BY,
		ResourceProperties.LAST_MODIFIED,
		ResourceProperties.LAST_MODIFIED_BY,
		ResourceProperties.CREATED,
		ResourceProperties.NAME,
		ResourceProperties.DESCRIPTION,
		ResourceProperties.PARENT_FOLDER,
		ResourceProperties.RESOURCE_CONTEXT,
		ResourceProperties.RESOURCE_CONTEXT_ID,
		ResourceProperties.TITLE,
		ResourceProperties.RESOURCE_REVISION,
		ResourceProperties.COMMENT_COUNT,
		FullTextSearchProperties.SCORE,
	};

}
