/*
 * Caches descriptions and metadata for the resources one publish request works on, optionally read
 * from a baseline snapshot instead of the live data. The constructor reads the snapshotId
 * parameter and, when one is given, calls initializeSnapshotInfo to fill uriMap with the
 * revisioned baseline URI of each referenced folder, resource and tag. Later lookups pass URIs
 * through getResourceUri so baseline copies are used where uriMap has them. The describe, fetch
 * and query methods store what they get in per-instance maps, so repeated calls within the same
 * request reuse earlier results. LinkInfo values take most fields from an attached DescribeInfo
 * and derive relation and alternative URLs from them.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.HttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.publish.PublishService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
 * Holds the context of the artifacts being processed by this service invocation.  These resources could exist in 
 * the live environment or a snapshot baseline.<br><br>
 *
 * Contents of DescribeInfo:<br>
 * [id,uri,eTag,format,title,description,projectAreaId,projectArea,parentFolder,created,modified,creator]
 */

public class PubResourceContext {

	/**
	 * Filled by createDescribeInfo; id is the last path segment of uri, and groups maps each
	 * attribute group key to the name/value pairs whose namespace is that key plus "#".
	 */
	static class DescribeInfo {
		public String id;
		public String eTag;
		public String uri;
		public String format;
		public String title;
		public String description;
		public String projectAreaId;
		public String projectArea;
		public String snapshotId;
		public String parentFolder;
		public String created;
		public String modified;
		public String creator;
		/**
		 * The lists and map start empty rather than null, so callers can add to them directly.
		 */
		public List<String> tags = new ArrayList<String>();
		public List<LinkInfo> outgoing = new ArrayList<LinkInfo>();
		public List<LinkInfo> incoming = new ArrayList<LinkInfo>();
		public Map<String,Map<String,String>> groups = new HashMap<String,Map<String,String>>();
		
	}	
	/**
	 * Shared holder for project area, folder and tag metadata; scope is set only for tags, by
	 * getTagInfos.
	 */
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;		
	}
	static class LinkInfo {
		public String id;
		public String uri;
		public String title;
		public String format;
		
		/*generally only set by incoming and outgoing link elements*/
		public String rel;
		public String type;
		public String revision;
		public String snapshotId;
		
		/*computed fields*/
		public String relation;
		public String alternative;
		
		/**
		 * When set, the getters take id, uri, format, revision (the eTag) and snapshotId from it
		 * instead of this object's own fields.
		 */
		public DescribeInfo info;
		public String getId() {
			return info == null ? id : info.id;
		}
		public String getUri() {
			return info == null ? uri : info.uri;
		}
		public String getTitle() {
			// The local title wins; the attached info's title is used only when the local one is
			// null.
			return (title == null && info != null) ? info.title : title; 
		}
		public String getFormat() {
			return info == null ? format : info.format;
		}
		public String getRel() {
			return rel;
		}
		public String getType() {
			// An explicit type wins; otherwise a "Managed requirement" rel or the requirement
			// format gives ds:reqArtifact, and anything else gives ds:link.
			if (this.type != null) {
				return this.type;
			} else {
				if ("Managed requirement".equals(getRel())) {
					return "ds:reqArtifact";
				}
				return "application/x-com.ibm.rdm.requirement+xml".equals(getFormat()) ? "ds:reqArtifact" : "ds:link";
			}
		}
		public String getRevision() {
			return info == null ? revision : info.eTag;
		}
		public String getSnapshotId() {
			return info == null ? snapshotId : info.snapshotId;
		}
		public String getRelation() {
			// A preset relation is returned unchanged. Otherwise, with uri U, revision R and
			// snapshot S the result is "U?revision=R&rrc:baseline=S", without a revision it is
			// "U?rrc:baseline=S", and with neither it is just U.
			if (this.relation != null) {
				return this.relation;
			}
			String relation = getUri();
			if (getRevision() != null) {
				relation += "?revision="+getRevision();
			}
			if (getSnapshotId() != null) {
				relation += (getRevision() != null) ? "&" : "?";
				relation += "rrc:baseline="+getSnapshotId();
			}				
			return relation;
		}
		public String getAlternative() {	
			// When relation was preset, alternative is returned as it stands, even if null, and no
			// URL is built.
			if (this.relation != null) {
				return this.alternative;
			}			
			if (this.alternative != null) {
				return this.alternative;
			}
			// Example: requirement format, snapshot S, id X gives front-side URL +
			// "/publish/requirements?snapshotId=S&resourceURI=X"; other formats use
			// "/publish/resources".
			String alternative = Config.getInstance().getRDMFrontSideURL()+"/publish/";
			alternative += ("application/x-com.ibm.rdm.requirement+xml".equals(getFormat())) ? "requirements" :"resources";
			if (getSnapshotId() != null) {
				alternative += "?snapshotId="+getSnapshotId()+"&resourceURI="+getId();
			} else {
				alternative += "?resourceURI="+getId();				
			}
			return alternative;
		}
		
	}
	/**
	 * Built by getAttributeGroupsData from one attribute group document; attributes is keyed by
	 * attribute id.
	 */
	static class AttributeGroupStyle {
		public String description;
		public String displayName;
		public String id;
		public String namespace;	
		public Map<String,AttributeStyle> attributes = new HashMap<String,AttributeStyle>();
	}
	static class AttributeStyle {
		public String displayName;
		public String id;
		public String type;
		/**
		 * Maps enumeration literal id to display name; filled only for attributes of type "Enum".
		 */
		public Map<String,String> literals = new HashMap<String,String>();
	}
	
	
	private IInternalHttpServiceExecutionContext executionContext = null;
	/**
	 * Keyed by URI; holds project areas, folders and tags fetched on demand.
	 */
	private Map<String, PubResourceContext.MetaInfo> metaInfoMap = new HashMap<String, PubResourceContext.MetaInfo>();
	/**
	 * Keyed first by project area, then by attribute group namespace.
	 */
	private Map<String, Map<String, PubResourceContext.AttributeGroupStyle>> attributeGroupsDataMap = new HashMap<String, Map<String, PubResourceContext.AttributeGroupStyle>>();
	/**
	 * Keyed by resource id, which is the last path segment of the URI, not the full URI.
	 */
	private Map<String, PubResourceContext.DescribeInfo> describeInfoMap =new HashMap<String, PubResourceContext.DescribeInfo>();
	/**
	 * Loaded on the first isArchivedProject call and reused afterwards.
	 */
	private List<JFSProjectAreaResource> projectAreasList = null;
		
	public PubResourceContext.DescribeInfo snapshotInfo = null; //null if no baseline is specified
	public String snapshotUrl = null; //null if no baseline is specified
	public String snapshotId = null; //null if no baseline is specified
	/**
	 * Starts as an immutable empty map, so without a snapshot every lookup misses and URIs pass
	 * through unchanged; initializeSnapshotInfo replaces it with a fresh HashMap.
	 */
	private Map<String,String> uriMap = Collections.emptyMap(); //maps resource uris to their revisioned uris in the baseline
	private boolean allResources = false;
	/**
	 * Built once by the first getLinkResults call in bulk mode and kept for the life of this
	 * context.
	 */
	private Map<String, List<Result>> linksMap = null;
	
	public PubResourceContext.DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand) throws InvalidQuerySyntax, IOException {		
		// The cache is checked first; a miss leads to a describe call only when fetchOnDemand is
		// true.
		PubResourceContext.DescribeInfo info = describeInfoMap.get(id);
		if (info == null && fetchOnDemand) {
			//describe fetching on demand  
			String uri = Config.getInstance().getRDMFrontSideURL()+"/resources/"+id.replaceAll("@.*","");
			String describeUri = getResourceUri(uri);
			// The snapshot is queried only when uriMap maps this URI; otherwise the live resource
			// is described. createDescribeInfo caches the result and returns null when the
			// describe result is null or has no format.
			DescribeResult r = QueryServiceUtil.describe(uri, describeUri.equals(uri) ? null : snapshotUrl, executionContext);
    		info = createDescribeInfo(uri,r);
		}
		return info;
	}
	public PubResourceContext.DescribeInfo getDescribeInfo(String id) {
		// Cache-only lookup; it never triggers a query.
		return describeInfoMap.get(id);
	}
	public void putDescribeInfo(String id,PubResourceContext.DescribeInfo info) {
		describeInfoMap.put(id,info);
	}
	
	/*
	 * return a collection of describeInfo, describing the elements defined by toDescribe 
	 */
	public Map<String,DescribeInfo> describe(Collection<String> toDescribe) throws Exception {
		// Null or empty input returns an immutable empty map, so callers must not add to it.
		if (toDescribe == null || toDescribe.isEmpty()) {
			return Collections.emptyMap();
		}
		// Used to tell bare ids apart from full resource URIs.
		String resourcesPrefix = Config.getInstance().getRDMFrontSideURL()+"/resources/";
		
		Map<String, PubResourceContext.DescribeInfo> results = new HashMap<String, PubResourceContext.DescribeInfo>();		
		List<String> snapshotToDescribe = new ArrayList<String>();
		List<String> toDescribeCopy = new ArrayList<String>();		
		
		//first, look for these resources in the cache
		for (String d : toDescribe) {
			String td = d;
			PubResourceContext.DescribeInfo info = null;
			// Three cases: a bare id gets the prefix and is looked up in the cache by the id
			// itself; a prefixed URI is looked up by its suffix; any other URL skips the cache and
			// is always described.
			if (!d.startsWith(resourcesPrefix) && d.indexOf(":/")==-1) {
				//the original requirement resource set is not a URL nor a full UUID, assume resource URI is to be constructed   
				td = resourcesPrefix+d;
				info = describeInfoMap.get(d);
			}			
			else if (d.startsWith(resourcesPrefix)) {
				info = describeInfoMap.get(d.substring(resourcesPrefix.length()));
			}
			if (info == null) {
				// On a cache miss, URIs that uriMap maps to a baseline revision are described
				// against the snapshot, and the rest are described live.
				String resourceUri = getResourceUri(td);
				if (resourceUri.equals(td)) {
					//not found in baseline
					toDescribeCopy.add(td);
				}
				else {
					snapshotToDescribe.add(td);	
				}
			} else {
				// Results are keyed by info.id, so inputs naming the same resource collapse into
				// one entry.
				results.put(info.id,info);
			}
		}
		
		//now describe the resources not in the cache
		Map<String,DescribeResult> describeResultsMap = QueryServiceUtil.describe(snapshotToDescribe, snapshotUrl, this.getExecutionContext());
		if (!toDescribeCopy.isEmpty()) {
			describeResultsMap.putAll(QueryServiceUtil.describe(toDescribeCopy, null, this.getExecutionContext()));
		}
		for (Map.Entry<String, DescribeResult> entry : describeResultsMap.entrySet()) {
			// createDescribeInfo returns null for results without a format, and those are left
			// out; every other result is also cached as a side effect.
			PubResourceContext.DescribeInfo info = createDescribeInfo(entry.getKey(),entry.getValue());
			if (info != null) {
				results.put(info.id,info);
			}
		}
		return results;
	}
	
	public boolean hasSnapshot() {
		// True once snapshotUrl has been set by the constructor or by initializeSnapshotInfo.
		if (snapshotUrl != null) {
			return true;
		}
		return false;
	}
	
	
	public PubResourceContext(IInternalHttpServiceExecutionContext executionContext) throws Exception {
		this.executionContext = executionContext;
		HttpRequest request = this.executionContext.getRequest();
		// The same request object is later handed to getResource by the fetch methods, so its
		// conditional headers are removed before any fetch is made.
		request.removeHeaders("If-None-Match");
		request.removeHeaders("If-Modified-Since");				
		snapshotId = RequestUtils.getFirstParameterValue(request,"snapshotId");
		if (snapshotId != null) {
			// The baseline URL is the configured baselines URL plus "/" plus the snapshotId
			// parameter.
			snapshotUrl = Config.getInstance().getJFSBaselinesUrl()+"/"+snapshotId;
			initializeSnapshotInfo(snapshotUrl);
		} 
		
	}
	
	//this will allow us to change the context snapshot after the fact
	public void initializeSnapshotInfo(String snapshotUrl) throws Exception {
		// snapshotId becomes the text after the last "/"; uriMap is reset before the describe, so
		// if describe returns null the map stays empty but hasSnapshot still reports true.
		snapshotId = snapshotUrl.replaceAll(".*/","");
		this.snapshotUrl = snapshotUrl;
		uriMap = new HashMap<String,String>();
		DescribeResult describeResult = QueryServiceUtil.describe(snapshotUrl, null, executionContext);
		if (describeResult != null) {			
			snapshotInfo = createDescribeInfo(snapshotUrl,describeResult);

			for (DescribeEntry reference : describeResult.getDescribeEntries("references")) {
				String referenceUri = reference.getValue();
				// Each reference must start with the storage URL. The remainder is split on "/" or
				// "?", so "ns/abc?rev1" gives namespace "ns", root "abc" and revision "rev1";
				// fewer than three parts throws.
				referenceUri = referenceUri.substring(Config.getInstance().getJFSStorageUrl().length()); //chop off JFS storage url leaving namespace/root/revision
				String[] parts = referenceUri.split("[\\/\\?]");							
				String namespace = parts[0];
				String root = parts[1];
				String revision = parts[2];
				String prefix = null;
				// Only folder, resource and tag namespaces are mapped, each as front-side prefix +
				// root to prefix + root + "?" + revision; other references are skipped.
				if (RRCConstants.Service.Folders.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Folders.getName()+"/"; 				
				} else if (RRCConstants.Service.Resources.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Resources.getName()+"/";
				} else if (RRCConstants.Service.Tags.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Tags.getName()+"/";
				}
				if (prefix != null) {
					uriMap.put(prefix+root, prefix+root+"?"+revision);
				}
			}
		}
	}
	
	
	public IInternalHttpServiceExecutionContext getExecutionContext() {
		return executionContext;
	}
	
	public PubResourceContext.MetaInfo getMetaInfo(String url) {
		return metaInfoMap.get(url);
	}
	
	/**
	 * compute the baseline URL.  This returns the original URI if there is no baseline or the resource is not found in the baseline.  
	 * @param originalUri
	 * @return
	 */
	private String getResourceUri(String originalUri) {
		// The match is by exact string, so a URI that differs in any character, such as an added
		// query, is not translated.
		String resourceUri = uriMap.get(originalUri);
		if (resourceUri == null) {
			return originalUri;
		}
		else {
			return resourceUri;
		}
	}
	
	public PubResourceContext.DescribeInfo createDescribeInfo(String uri, DescribeResult r) {
		// A null result or a missing dc format entry returns null before anything is cached.
		if (r == null) {
			return null;
		}
		PubResourceContext.DescribeInfo info = new PubResourceContext.DescribeInfo();
		// Greedy match, so ".../resources/abc" gives id "abc".
		info.id = uri.replaceFirst(".*/", "");
		info.uri = uri;
		try {	
			DescribeEntry e = r.getFirstDescribeEntryNS("format", "http://purl.org/dc/terms/");
			if (e == null) {
				return null;
			}

			// The etag, resourceContextId, created, modified and creator entries are read without
			// null checks; if one is missing, the exception is logged below and the partly filled
			// info is still cached and returned.
			info.eTag = r.getFirstDescribeEntryNS("etag", "http://galbenia.net/xmlns/foundation/1.0/").getValue();
			// Example: a quoted etag "r5" becomes r5.
			info.eTag = info.eTag.replaceAll("\"", ""); //strip quotes from the etag
			info.format = e.getValue();
			e = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/"); 
			info.title = (e==null) ? null : e.getValue(); 
			e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");			
			info.description = (e==null) ? null : e.getValue();			 		
			info.projectAreaId = r.getFirstDescribeEntry("resourceContextId").getValue();
			// The project area URL is the configured project areas URL plus "/" plus the context
			// id.
			info.projectArea = Config.getInstance().getJFSProjectAreasUrl()+"/"+info.projectAreaId;
			// Every info described while a snapshot is loaded gets its id, whether or not the
			// resource itself was read from the baseline.
			if (snapshotInfo != null) {
				info.snapshotId = snapshotInfo.id;
			}			
			e = r.getFirstDescribeEntryNS("parent", "http://com.ibm.rdm/navigation#");			
			info.parentFolder = (e==null) ? null : e.getValue();
			info.created = r.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/").getValue();
			info.modified = r.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/").getValue();
			info.creator = r.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/").getValue();		
								
			
			for (DescribeEntry tagEntry : r.getDescribeEntriesNS("tag","http://com.ibm.rdm/navigation#") ) {
				info.tags.add(tagEntry.getValue());
			}
			// For each group key K, every entry in the result is scanned and those in namespace K
			// + "#" are collected.
			for (DescribeEntry groupEntry : r.getDescribeEntriesNS("key","http://schema.ibm.com/rdm/2008/Attribute#") ) {
				HashMap<String, String> attribs = new HashMap<String, String>();
				String groupNS = groupEntry.getValue()+"#";				
				for (DescribeEntry attribEntry : r.getDescribeEntryList()) {
					if (groupNS.equals(attribEntry.getNamespace())) {
						attribs.put(attribEntry.getName(), attribEntry.getValue());
					}
				}
				info.groups.put(groupEntry.getValue(), attribs);
			}
		}
		catch (Exception e) {
			PublishService.logger.error("DESCRIBE failure for the following resource : " + uri, e);
		}
		// A later describe of the same id replaces the earlier cached entry.
		putDescribeInfo(info.id,info);
		return info;
	}
	
	public PubResourceContext.MetaInfo getProjectInfo(String projectAreaUri, boolean fetchOnDemand) throws Exception {
		// Cached by URI; on a miss with fetchOnDemand the project area document is fetched and
		// parsed.
		MetaInfo info = getMetaInfo(projectAreaUri);
		if (info == null && fetchOnDemand) {
			//fetch the project definition
			Document projectResourceDOM = null;
			IHttpClientWrapperService httpClient = executionContext.getService(IHttpClientWrapperService.class);
			HttpResponse internalResponse = httpClient.getResource(projectAreaUri, executionContext.getRequest());
			try {
				projectResourceDOM = PublishServiceUtil.loadDOMInputStream(internalResponse.getEntity().getContent());
			} finally {
				// The response is finalized even when loading the DOM throws.
				httpClient.finalizeResponse(internalResponse);
			}
			Node projectNode = projectResourceDOM.getFirstChild();
			info = new PubResourceContext.MetaInfo();
			info.uri = projectAreaUri;
			// The title comes from the jp06:name attribute of the document's first child, and the
			// description from that node's first jp06:description child.
			info.title = projectNode.getAttributes().getNamedItem("jp06:name").getNodeValue();	
			for (Node node = projectNode.getFirstChild(); node != null; node = node.getNextSibling()) {
				if ("jp06:description".equals(node.getNodeName())) {
					info.description = node.getTextContent();
					break;
				}
			}	
			metaInfoMap.put(projectAreaUri, info);		
		}	
		return info;
	}
	
	public PubResourceContext.MetaInfo getFolderInfo(String folderUri, boolean fetchOnDemand) throws Exception {
		PubResourceContext.MetaInfo info = getMetaInfo(folderUri);
		if (info == null && fetchOnDemand) {
    		// The baseline is used only when uriMap maps the folder. A null result leaves info
    		// null and caches nothing, so a later call tries again.
    		DescribeResult result = QueryServiceUtil.describe(folderUri, getResourceUri(folderUri).equals(folderUri) ? null : snapshotInfo.uri, executionContext);
    		if (result != null) {
    			info = new PubResourceContext.MetaInfo();
    			info.uri = folderUri;
    			info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
    			DescribeEntry e = result.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");			
    			info.description = (e==null) ? null : e.getValue();		   			
    			metaInfoMap.put(folderUri, info);
    		}
		}
		return info;
	}
	
	public List<PubResourceContext.MetaInfo> getTagInfos(PubResourceContext.DescribeInfo info) throws Exception {
		List<PubResourceContext.MetaInfo> tags = new ArrayList<PubResourceContext.MetaInfo>();
		List<String> toDescribe = new ArrayList<String>();
		// Cached tags are added first and the uncached ones are described in one batch afterwards,
		// so fetched tags come last in the returned list.
		for (String uri : info.tags) {
			PubResourceContext.MetaInfo tag = getMetaInfo(uri);
			if (tag == null) {
				toDescribe.add(uri);
			}
			else {
				tags.add(tag);
			}
		}
		if (!toDescribe.isEmpty()) {
			// The baseline is used when the describe info carries a snapshotId; each fetched tag
			// is cached by URI.
			for (Map.Entry<String, DescribeResult> tag : QueryServiceUtil.describe(toDescribe, (info.snapshotId == null) ? null : snapshotInfo.uri, executionContext).entrySet()) {
				DescribeResult r = tag.getValue();
				PubResourceContext.MetaInfo tagInfo = new PubResourceContext.MetaInfo();
				tagInfo.uri = tag.getKey();
				tagInfo.title = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
				DescribeEntry e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");			
				tagInfo.description = (e==null) ? null : e.getValue();		  
				tagInfo.scope = r.getFirstDescribeEntryNS("scope", "http://com.ibm.rdm/navigation#").getValue();					
				metaInfoMap.put(tagInfo.uri, tagInfo);
				tags.add(tagInfo);
			}
		}
		return tags;
	}
	public Map<String, PubResourceContext.AttributeGroupStyle> getAttributeGroupsData(String projectArea) {
		// Cache-only; it never queries.
		return attributeGroupsDataMap.get(projectArea);
	}
	public Map<String, PubResourceContext.AttributeGroupStyle> getAttributeGroupsData(String projectArea, boolean fetchOnDemand) throws Exception {
		Map<String, PubResourceContext.AttributeGroupStyle> mapData = getAttributeGroupsData(projectArea);
		if (mapData == null && fetchOnDemand) {
			mapData = new HashMap<String, PubResourceContext.AttributeGroupStyle>();
			// Example condition: dc:isPartOf=<front/attributeGroups> and
			// dc:format="application/x-com.ibm.rdm.attributegroupstyle+xml" and
			// jazz:resourceContext=<P>.
			StringBuilder stringBuilder = new StringBuilder("dc:isPartOf=<" + Config.getInstance().getRDMFrontSideURL() + "/attributeGroups>" + 
											" and dc:format=\"application/x-com.ibm.rdm.attributegroupstyle+xml\"");
			// Restrict the attribute groups to the given project area context.
			stringBuilder.append(" and jazz:resourceContext=<");
			stringBuilder.append(projectArea);
			stringBuilder.append(">");
			// Restricted to the baseline only when the snapshot belongs to the same project area;
			// other project areas are read live.
			if (this.snapshotInfo != null && projectArea.equals(this.snapshotInfo.projectArea)) {
				stringBuilder.append(" and inBaseline=<");
				stringBuilder.append(this.snapshotInfo.uri);
				stringBuilder.append(">");
			}

			QueryResults queryResults = QueryServiceUtil.query(stringBuilder.toString(), null, null , executionContext, true);
			List<Result> results = queryResults.getResults();
			IHttpClientWrapperService httpClient = executionContext.getService(IHttpClientWrapperService.class);
			// Each matching group document is fetched separately and its response is finalized
			// even if parsing fails.
			for (Result r : results) {
				Binding b = r.getBindingByName("resource");
				String uri = b.getUri();
				//fetch the attributegroups definition
				Document attributeGroupResourceDOM = null;
				HttpResponse internalResponse = httpClient.getResource(uri, executionContext.getRequest());
				try {
					attributeGroupResourceDOM = PublishServiceUtil.loadDOMInputStream(internalResponse.getEntity().getContent());
				} finally {
					httpClient.finalizeResponse(internalResponse);
				}
				Node groupNode = attributeGroupResourceDOM.getFirstChild(); //should be named style:attributegroup
				NamedNodeMap attributes = groupNode.getAttributes();
				PubResourceContext.AttributeGroupStyle style = new PubResourceContext.AttributeGroupStyle();
				Node node = attributes.getNamedItem("description");
				style.description = node == null ? null : node.getNodeValue();
				node = attributes.getNamedItem("displayName");
				style.displayName = node == null ? null : node.getNodeValue();
				node = attributes.getNamedItem("id");
				style.id = node == null ? null : node.getNodeValue();
				node = attributes.getNamedItem("namespace");
				style.namespace = node == null ? null : node.getNodeValue();
				for (Node attributeNode = groupNode.getFirstChild(); attributeNode != null; attributeNode = attributeNode.getNextSibling()) {
					// Only attributeStyle and enumerationAttributeStyle children become
					// AttributeStyle entries; other children are skipped.
					if (attributeNode.getNodeName().equals("style:attributeStyle") || attributeNode.getNodeName().equals("style:enumerationAttributeStyle")) {
						NamedNodeMap attributeAttributes = attributeNode.getAttributes();
						PubResourceContext.AttributeStyle attribute = new PubResourceContext.AttributeStyle();
						node = attributeAttributes.getNamedItem("displayName");
						attribute.displayName = node == null ? null : node.getNodeValue();	
						node = attributeAttributes.getNamedItem("id");
						attribute.id = node == null ? null : node.getNodeValue();
						node = attributeAttributes.getNamedItem("type");
						attribute.type = node == null ? null : node.getNodeValue();
						// Literals are read only for type "Enum", and literals without an id are
						// skipped.
						if ("Enum".equals(attribute.type)) {
							for (Node literal = attributeNode.getFirstChild(); literal != null; literal = literal.getNextSibling()) {
								if (literal.getNodeName().equals("style:enumerationLiteralStyle")) {
									node = literal.getAttributes().getNamedItem("id");
									String literalId = node == null ? null : node.getNodeValue();
									node = literal.getAttributes().getNamedItem("displayName");
									String literalDisplayName = node == null ? null : node.getNodeValue();
									if (literalId != null) attribute.literals.put(literalId, literalDisplayName);
								}
							}
						}
						// Attributes are keyed by id, so a later attribute with the same id
						// replaces an earlier one.
						style.attributes.put(attribute.id,attribute);
					}
				}
				mapData.put(style.namespace,style);
			}
			// The map is cached even when empty, so a project area with no groups is not queried
			// again.
			this.attributeGroupsDataMap.put(projectArea, mapData);
			return mapData;
		}	
		return mapData;
	}
	
	public Document getResourceDocument(String uri, List<Header> extraHeaders) throws Exception {
		//get the DOM representation of the resource
		Document resourceDOM = null;
		HttpClientWrapperService httpClient = (HttpClientWrapperService)executionContext.getService(IHttpClientWrapperService.class);
		// The URI is translated through the baseline map first. A 410 status returns null, any
		// other non-200 status throws UnexpectedResponseException, and the response is always
		// finalized.
		HttpResponse internalResponse = httpClient.getResource(getResourceUri(uri), executionContext.getRequest(),extraHeaders);
		try {
			
			if (internalResponse.getStatusLine().getStatusCode() != 200) {
				if (internalResponse.getStatusLine().getStatusCode() == 410) {
					return null;
				}
				throw new UnexpectedResponseException(internalResponse);				
			}
			resourceDOM = PublishServiceUtil.loadDOMInputStream(internalResponse.getEntity().getContent());
		} finally {
			httpClient.finalizeResponse(internalResponse);
		}
		return resourceDOM;
	}
	public Document getResourceDocument(String uri) throws Exception {
		// Same as above with no extra headers.
		return getResourceDocument(uri,null);
	}
	
	private String generateImageAuthSuffix() {
		String imageAuthSuffix = "";		
		// When the request carries an accessToken parameter, this yields
		// "&oauthToken=...&requestTokenSecret=..." with both values percent-encoded; otherwise it
		// yields an empty string.
		OAuthAccessToken accessToken = (OAuthAccessToken) executionContext.getRequest().getParams().getParameter("accessToken");
		if (accessToken != null) {
			imageAuthSuffix += "&oauthToken=" + OAuth.percentEncode(accessToken.token);
			imageAuthSuffix += "&requestTokenSecret=" + OAuth.percentEncode(accessToken.secret);
		}
		return imageAuthSuffix;
	}
	
	public String generateImageRendering(DescribeInfo info) {
		String imageAuthSuffix = generateImageAuthSuffix();
		// "+" is encoded as %2B because a raw "+" in a query string decodes as a space.
		String contentType = info.format.replace("+", "%2B");
		
		// The converter URL is formed by replacing a trailing "/jazz" on the server URL;
		// baselineId is added only when snapshotId is set, and the auth suffix goes last.
		return Config.getInstance().getJFSServerURL().replaceAll("\\/jazz$", "/converter/htmlgen?") + 
		"resourceURL=" + 
		Config.getInstance().getRDMFrontSideURL() + "/resources/" + info.id + ".png" + 
		"&contentType=" + contentType + 
		"&revision=" + info.eTag + 
		"&doSuppressHtmlCreation=true" + (snapshotId == null ? "" : "&baselineId=" + snapshotId) + imageAuthSuffix;
	}
	public boolean isArchivedProject(String resourceContextId) throws Exception {	
		// Archived project areas are included in the list, which is loaded once and searched
		// linearly by id; an unknown id returns false.
		if (this.projectAreasList == null) {
			this.projectAreasList = ProjectAreaUtil.getProjectAreasIncludeArchived(this.getExecutionContext());
		}
		for (Iterator iterator = this.projectAreasList.iterator(); iterator
				.hasNext();) {
			JFSProjectAreaResource projectArea = (JFSProjectAreaResource) iterator.next();
			if (projectArea.getId().equals(resourceContextId)) {
				return projectArea.isArchived();
			}
		}	
		return false;	
	}

	public void setAllResources(boolean allResources) {
		// Must be set before the first getLinkResults call to take effect; once built, linksMap
		// stays in use for as long as the flag is true.
		this.allResources = allResources;
	}
	
	public List<Result> getLinkResults(String resourceUri) throws InvalidQuerySyntax, IOException{
		if(allResources){
			if(linksMap == null){
				linksMap = new HashMap<String, List<Result>>();
				// One query with an empty condition returns every link. Each result is indexed
				// under both its source and its target, so a link from a resource to itself
				// appears twice under that resource.
				String[] properties = new String[] {"OPTIONAL rdfs:label", "links:linkSource", "links:linkTarget", "links:hasLinkType", "RRS_graph"};
				String[] namespaces = new String[] {"rdfs=http://www.w3.org/2000/01/rdf-schema#","links=http://www.ibm.com/xmlns/rrm/1.0/"};
				QueryResults queryResult = QueryServiceUtil.query("", properties, namespaces, getExecutionContext(), true);
				List<Result> results = queryResult.getResults();
				for (Result result : results) {
					String linkSource = result.getBindingByName("linkSource").getUri();
					String linkTarget = result.getBindingByName("linkTarget").getUri();
					List<Result> sourceResult = linksMap.get(linkSource);
					if(sourceResult == null){
						sourceResult = new ArrayList<Result>();						
					}
					sourceResult.add(result);
					linksMap.put(linkSource, sourceResult);
					List<Result> targetResult = linksMap.get(linkTarget);
					if(targetResult == null){
						targetResult = new ArrayList<Result>();						
					}
					targetResult.add(result);
					linksMap.put(linkTarget, targetResult);					
				}
			}
			// An unknown URI gets a new empty list, which is not stored in linksMap.
			List<Result> results = linksMap.get(resourceUri);
			if(results == null){
				results = new ArrayList<Result>();
			}
			return results;
		}
		// Example: for U the query is "links:linkSource=<U> union links:linkTarget=<U>", which
		// returns links in both directions.
		StringBuffer queryBuffer = new StringBuffer("links:linkSource=<");
		queryBuffer.append(resourceUri);
		queryBuffer.append("> union links:linkTarget=<");
		queryBuffer.append(resourceUri);
		queryBuffer.append(">");
		String[] properties = new String[] {"OPTIONAL rdfs:label", "links:linkSource", "links:linkTarget", "links:hasLinkType", "RRS_graph"};
		String[] namespaces = new String[] {"rdfs=http://www.w3.org/2000/01/rdf-schema#","links=http://www.ibm.com/xmlns/rrm/1.0/"};		
		QueryResults queryResult = QueryServiceUtil.query(queryBuffer.toString(), properties, namespaces, getExecutionContext(), true);
		return queryResult.getResults();			
	}
}
