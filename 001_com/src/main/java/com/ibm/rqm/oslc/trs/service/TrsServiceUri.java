/*
 * Parses TRS request URLs into a service URL, a request type of TRS, base or change log, a TRS
 * version, an optional base id, a change entry order and a page number, and toString renders base
 * and change log requests back to URLs. The one-string create splits a full URL at its /trs2/ or
 * /trs/ alias and hands the parts to the five-argument create, which reads pageNum and matches the
 * path. A page number of -1 means none was given. getPageNumFromRequestHeader uses the same
 * parsing on the URL of a Link header with a next relation.
 */
package com.ibm.rqm.oslc.trs.service;

import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.TrsServiceUriException;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.repository.common.UUID;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.osgi.util.NLS;

/**
 * TRS service instance URLs have two forms:
 * 
 * If you specify just the TRS service URL as in `{repository_url}/trs or
 * `{repository_url}/trs2`, you get that service's baseURL. Otherwise, if you
 * offer a path and query, you resolve to an entry point within the service or
 * point to a specific change log.
 */
public class TrsServiceUri implements ITrsServiceUri, IOslcConstants {
	/**
	 * After binding, the pattern is /base/?([^/]+)?: the slash after base and the id are both
	 * optional, so base, base/ and base followed by an id all match; group 1 is the id or null.
	 */
	private static final Pattern BASE_PATTERN = Pattern.compile(NLS.bind("{0}/base/{1}", new String[] { "", "?([^/]+)?" }));
	/**
	 * Becomes /changeLog/ followed by one or more digits, captured as group 1.
	 */
	private static final Pattern CHANGELOG_PATTERN = Pattern.compile(NLS.bind("{0}/changeLog/{1}", new String[] {"", "([\\d]+)" }));
    /**
     * Matches a Link value made of a URL in angle brackets, a semicolon and rel= in any letter
     * case; group 1 is the URL and group 2 the relation text.
     */
    private final static Pattern LINK_PATTERN = Pattern.compile("<(.*)>;[\\s]*[Rr][Ee][Ll]=(.*)");
    private static final String HTTP_LINK_HEADER = "Link";

	private String serviceUrl;
	private RequestType requestType;
	private TrsVersion trsVersion;
	private UUID baseId;
	private long changeEntryOrder;
	private boolean isLDX;
	/**
	 * -1 means no page number; toString appends a page number only for base requests that have a
	 * base id.
	 */
	private int pageNum = -1;

	private TrsServiceUri() {
	}

	/**
	 * Parses a full TRS URL. The endpoint is recognized by the "/trs2/" or
	 * "/trs/" alias in the URL: everything up to the alias becomes the service
	 * URL and the remainder the path, e.g. "base/1234" or "changeLog/5678".
	 * A pageNum query parameter is kept as the page number.
	 * 
	 * @param trsUrlString
	 * @param isLDX
	 * @return the parsed TRS service URI
	 * @throws TrsServiceUriException
	 */
	public static ITrsServiceUri create(String trsUrlString, boolean isLDX) throws TrsServiceUriException {
		try {
			URL trsUrl = new URL(trsUrlString);
			String trsQueryBaseUrl = URLUtil.resolveQueryBaseUrl(trsUrlString);

			String trsServiceAlias = null;
			TrsVersion trsVersion = TrsVersion.V1;

			// A URL containing /trs2/ selects V2; /trs/ is tried only when /trs2/ is absent, and a
			// URL with neither is an error.
			int prefixIndex = trsQueryBaseUrl.indexOf("/trs2/");
			if (prefixIndex == -1) {
				prefixIndex = trsQueryBaseUrl.indexOf("/trs/");
				if (prefixIndex != -1) {
					trsServiceAlias = "/trs/";
				}
			} else {
				trsServiceAlias = "/trs2/";
				trsVersion = TrsVersion.V2;
			}
			if (trsServiceAlias == null || prefixIndex == -1) {
				throw new TrsServiceUriException("URL does not contain TRS service prefix: ".concat(trsUrlString));
			}

			// Example: for a query base ending in /qm/trs2/base/X, serviceUrl ends in /qm/trs2,
			// without the alias's final slash, and path is base/X.
			String serviceUrl = trsQueryBaseUrl.substring(0, prefixIndex + trsServiceAlias.length() - 1);
			String path = trsQueryBaseUrl.substring(prefixIndex + trsServiceAlias.length());
			Map<String, String[]> reqParms = null;
			// Parameters come from the URL's own query; with no query, reqParms stays null and the
			// page number stays -1.
			String queryString = trsUrl.getQuery();
			if (StringUtils.isSet(queryString)) {
				reqParms = URLUtil.resolveParameterMap(queryString);
			}

			return create(serviceUrl, path, reqParms, trsVersion, isLDX);

		} catch (MalformedURLException e) {
			throw new TrsServiceUriException(e);
		}
	}

	public static ITrsServiceUri create(String serviceUrl, String path, Map<String,String[]> reqParms, TrsVersion trsVersion, boolean isLDX)
			throws TrsServiceUriException {
		// A null path or service URL is rejected; a null version falls back to V1.
		if (path == null)
			throw new TrsServiceUriException("path cannot be null");
		if (serviceUrl == null)
			throw new TrsServiceUriException("repositoryUrl cannot be null");
		if (trsVersion == null) {
			trsVersion = TrsVersion.V1;	
		}

		TrsServiceUri uri = new TrsServiceUri();
		uri.serviceUrl = serviceUrl;
		uri.setTrsVersion(trsVersion);
		uri.setIsLDX(isLDX);
		
		if (reqParms != null) {
			// Handle parameters.
			String[] pageNumParameter = reqParms.get("pageNum");
			// Only the first pageNum value is used.
			if (pageNumParameter != null && pageNumParameter.length > 0) {
				uri.setPageNum(Integer.valueOf(pageNumParameter[0]));
			}
		}
		
		// Handle paths.
		Matcher baseMatcher = BASE_PATTERN.matcher("/" + path);
		Matcher changelogMatcher = CHANGELOG_PATTERN.matcher("/" + path);

		try {
			// An empty path is the feed root. Base is tested before change log; a base path
			// without an id leaves baseId null, and an id that is not a valid UUID fails.
			if ("".equals(path)) {
				uri.requestType = RequestType.TRS;
			
			} else if (baseMatcher.find()) {
				uri.requestType = RequestType.BASE;
				String baseId = baseMatcher.group(1);
				if (StringUtils.isSet(baseId)){
					try {
						uri.baseId = UUID.valueOf(baseId);
					} catch (Exception e) {
						throw new TrsServiceUriException(e);
					}
				}
			
			} else if (changelogMatcher.find()) {
				uri.requestType = RequestType.CHANGELOG;
				String changeLogOrderStr = changelogMatcher.group(1);
				try {
					uri.changeEntryOrder = Long.valueOf(changeLogOrderStr);
				} catch (Exception e) {
					throw new TrsServiceUriException(e);
				}
				
			} else {
				// An unmatched path throws here and, like every failure in this block, is rethrown
				// as a TrsServiceUriException by the catch below.
				throw new IllegalArgumentException("invalid path: ".concat(path));
			}
				
		} catch (Exception e) {
			throw new TrsServiceUriException(e);
		}

		return uri;
	}

	@Override
	public int getPageNum() {
		return this.pageNum;
	}

	@Override
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}
	
	/**
	 * Scans every Link header, and when several carry a next relation the last one wins. Its URL
	 * is parsed with create and its pageNum returned, for example 3 for a next link whose query
	 * has pageNum=3. With no next link, with a URL that create rejects with
	 * TrsServiceUriException, or with no pageNum, the result is -1. The parse is marked LDX when
	 * the User-Agent contains LDX/1.0.
	 */
	public int getPageNumFromRequestHeader(HttpServletRequest request) {
        final Enumeration<String> headers = request.getHeaders(HTTP_LINK_HEADER);
        String userAgent = request.getHeader("User-Agent");
        boolean isLDX = false;
        if (userAgent != null && userAgent.contains("LDX/1.0")) {
        	isLDX = true;
        }
        
        Matcher matcher;
        String nextPageUrl = null;
        while (headers.hasMoreElements()) {
            final String link = headers.nextElement();
            if ((matcher = LINK_PATTERN.matcher(link)).matches()) {
                final String nextUrl = matcher.group(1);
                final String rel = matcher.group(2);
                // The relation is lowercased and only checked to contain next, so a quoted value
                // such as "next" also counts.
                if (rel.toLowerCase(Locale.ROOT).contains("next")) {
                    nextPageUrl = nextUrl;
                }
            }
        }
        
        if (nextPageUrl != null) {
        	try {
				ITrsServiceUri nextPage = create(nextPageUrl, isLDX);
				return nextPage.getPageNum();
			} catch (TrsServiceUriException e) {
				return -1;
			}
        }
		return -1;
	}

	@Override
	public RequestType getRequestType() {
		return requestType;
	}

	@Override
	public TrsVersion getTrsVersion() {
		return this.trsVersion;
	}

	public void setTrsVersion(TrsVersion trsVersion) {
		this.trsVersion = trsVersion;
	}


	@Override
	public long getChangeEntryOrder() {
		return changeEntryOrder;
	}
	
	@Override
	public UUID getBaseId() {
		return baseId;
	}
	
	@Override
	public boolean isLDX() {
		return this.isLDX;
	}

	public void setIsLDX(boolean isLDX) {
		this.isLDX = isLDX;
	}


	@Override
	public String toString() {
		// Appends /base, /base/ with the id and an optional pageNum query, or /changeLog/ with the
		// order; a TRS request is the service URL alone, and neither version nor LDX is encoded.
		// Example: a base request with an id and page 0 gives serviceUrl/base/id?pageNum=0.
		StringBuilder sb = new StringBuilder(serviceUrl);
		if (requestType == RequestType.BASE) {	
			sb.append("/");
			sb.append("base");
			if (baseId != null) {
				sb.append("/");
				sb.append(baseId.getUuidValue());
				if (pageNum != -1) {
					sb.append("?");
					sb.append("pageNum");
					sb.append("=");
					sb.append(pageNum);
				}
				
			}
		} else if (requestType == RequestType.CHANGELOG) {
			sb.append("/");
			sb.append("changeLog");
			sb.append("/");
			sb.append(changeEntryOrder);
		} 
		
		return sb.toString();
	}
}
