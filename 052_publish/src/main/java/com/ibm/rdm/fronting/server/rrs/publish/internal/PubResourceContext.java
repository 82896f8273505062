/*
 * Fetches and caches the publication metadata that one publish request needs: resource describes,
 * project area, folder, tag and link type info, attribute definitions, link query results and
 * change history. The constructor strips conditional headers from the incoming request. When the
 * request has a snapshotId parameter, it loads the baseline and fills uriMap, which maps each root
 * URI to its revisioned URI. getResourceUri reads that map, and a URI found there is described
 * against the snapshot instead of the live repository. Each lookup stores its result in a
 * per-instance map, so sharing one instance across the request avoids repeated describes. Callers
 * set the mode flags, and createDescribeInfo reads them through isETLLinkOnlyMode.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.History;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.HttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Each instance is tied to one execution context and at most one snapshot. The mode and
 * allResources flags should be set before the lookups that read them, because results are cached
 * under the mode in force when they were first fetched.
 */
public class PubResourceContext {
	
	/**
	 * Used as the "not set" marker by HistoryInfo and in the rendering URL.
	 */
	private static final String EMPTY_STR = ""; //$NON-NLS-1$

	/**
	 * Optional filters for addHistory. The constructor joins the non-null, non-empty contributor
	 * URIs with commas, so {"a", null, "", "b"} gives "a,b". If none qualify, contributorURI stays
	 * empty and hasContributorURI returns false.
	 */
	static class HistoryInfo {
		private String startDate = null;
		private String endDate = null;
		private String contributorURI = EMPTY_STR;
		public HistoryInfo(String startDate, String endDate, String [] contributorURI) {
			this.startDate = startDate;
			this.endDate = endDate;
			// Set once any URI has been appended, so the trailing comma is trimmed only when there
			// is one.
			boolean hasLastComa = false;
		    if (contributorURI != null ) { 
			    for (int i = 0; i < contributorURI.length; i++) {
			    	if (contributorURI[i] != null && (!contributorURI[i].equals(EMPTY_STR))) {
			    		this.contributorURI += contributorURI[i] + ","; //$NON-NLS-1$
			    		hasLastComa = true;
			    	}
			    }
			    if (hasLastComa){
			    	// Drops the final comma, turning "a,b," into "a,b".
			    	this.contributorURI =  this.contributorURI.substring(0,this.contributorURI.length()-1);
			    }
		    }
		}
		public String getStartDate() {
			return startDate;
		}
		/**
		 * An empty string means no start filter. The field is dereferenced, so it must be non-null
		 * when this is called.
		 */
		public boolean hasStartDate() {
			if (startDate.equals(EMPTY_STR)) {
				return false;
			}
			return true;
		}
		public String getEndDate() {
			return endDate;
		}
		/**
		 * Same rule as hasStartDate: the empty string means absent, and the value must be
		 * non-null.
		 */
		public boolean hasEndDate() {
			if (endDate.equals(EMPTY_STR)) {
				return false;
			}
			return true;
		}
		public String getContributorURI() {
			return contributorURI;
		}
		public boolean hasContributorURI() {
			if (contributorURI.equals(EMPTY_STR)) {
				return false;
			}
			return true;
		}
		
	}
	
	/**
	 * Flat record filled by createDescribeInfo. attributes is keyed by object type URI, then by
	 * attribute definition URI, and holds the value entries. nodes collects node-binding values in
	 * describe(), and addDescribeNodeInfo resolves them.
	 */
	static class DescribeInfo {
		public String id, eTag, uri, format, title, description, identifier, projectAreaId, projectArea,
			snapshotId, parentFolder, created, modified, creator, primaryText, objectType, objectTypeRole;
		public List<String> tags = new ArrayList<String>();
		public List<LinkInfo> outgoing = new ArrayList<LinkInfo>();
		public List<LinkInfo> incoming = new ArrayList<LinkInfo>();
		public List<String> nodes = new ArrayList<String>();
		public HashMap<String, Map<String, List<DescribeEntry>>> attributes= new HashMap<String, Map<String, List<DescribeEntry>>>();
	}

	/**
	 * Title and description of a project area, folder or tag, cached by URI in metaInfoMap. Only
	 * getTagInfos sets scope.
	 */
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;
	}

	/**
	 * One end of a link. When info is set, the id, URI, format, revision and snapshot come from
	 * the described resource. The title prefers the link's own value and falls back to info.
	 */
	static class LinkInfo {
		public String id, uri, title, format, rel, type, linktype, revision, snapshotId, relation, alternative, label;

		public DescribeInfo info;

		public String getId() {
			return (info == null) ? id : info.id;
		}

		public String getUri() {
			return (info == null) ? uri : info.uri;
		}

		public String getTitle() {
			return (title == null && info != null) ? info.title : title;
		}

		public String getFormat() {
			return (info == null) ? format : info.format;
		}

		public String getRel() {
			return rel;
		}
		
		/**
		 * An explicit type wins. Otherwise a rel of "Managed requirement" or the requirement MIME
		 * format gives "reqArtifact", and anything else gives "Link".
		 */
		public String getType() {
			if(type != null) {
				return type;
			}else {
				return "Managed requirement".equals(getRel())?
						"reqArtifact" : 
						("application/x-com.ibm.rdm.requirement+xml".equals(getFormat())?
								"reqArtifact":
								"Link");
			}
		}
		
		public String getLinkType() {
			return linktype;
		}		
		
		public String getRevision() {
			return (info == null) ? revision : info.eTag;
		}

		public String getSnapshotId() {
			return (info == null) ? snapshotId : info.snapshotId;
		}

		/**
		 * Without an explicit relation, the resource URI itself serves as the relation.
		 */
		public String getRelation() {
			return (relation != null) ? relation : getUri();
		}

		/**
		 * With an explicit relation, the stored alternative is returned as is and may be null.
		 * Otherwise a stored alternative wins, or a publish URL is built. For example, requirement
		 * format, snapshot "S1" and id "R1" give
		 * <front>/publish/requirements?snapshotId=S1&resourceURI=R1.
		 */
		public String getAlternative() {
			if(relation != null) {
				return alternative;
			}else {
				if(alternative != null) {
					return alternative;
				}else {
					String alternative = Config.getInstance().getRDMFrontSideURL() + "/publish/" + //$NON-NLS-1$
							("application/x-com.ibm.rdm.requirement+xml".equals(getFormat())? 
							"requirements" : "resources"); //$NON-NLS-1$ 
					
					// The snapshot comes from info when it is set, so a described resource carries
					// the context snapshot into the link.
					if (getSnapshotId() != null) {
						alternative += "?snapshotId=" + getSnapshotId() + "&resourceURI=" + getId(); //$NON-NLS-1$
					} else {
						alternative += "?resourceURI=" + getId();
					}
					
					return alternative;
				}
			}
		}
	}

	/**
	 * Built and cached by getLinkTypeInfo. sameAs holds an enum constant name, not a URI.
	 */
	static class LinkTypeInfo {
		public String uri, title, subjectToObjectLabel, objectToSubjectLabel, sameAs;
	}
	/**
	 * Built by getAttributeInfo. type stays null when the definition has no resolvable value type.
	 */
	static class PubAttributeDefinition {
		public String label;
		public String uri;
		public String type;

		public PubAttributeDefinition(String label, String uri, String type) {
			this.label = label;
			this.uri = uri;
			this.type = type;
		}

		/**
		 * Produces "URI: u, Label: l, Type: t".
		 */
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append("URI: ");
			s.append(uri);
			s.append(", ");
			s.append("Label: ");
			s.append(label);
			s.append(", ");
			s.append("Type: ");
			s.append(type);
			return s.toString();
		}

		public String getLabel() {
			return label;
		}

		public String getUri() {
			return uri;
		}

		public String getType() {
			return type;
		}
	}

	/**
	 * Object type from getPostResources. The two-argument constructor leaves attributes as the
	 * empty map created by the field initializer.
	 */
	static class PubObjectTypes {
		public String uri;
		public String name;
		public Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();

		public PubObjectTypes(String objectUri, String name, Map<String, PubAttributeDefinition> attributes) {
			this.uri = objectUri;
			this.name = name;
			this.attributes = attributes;
		}
		public PubObjectTypes(String objectUri, String name) {
			this.uri = objectUri;
			this.name = name;		
		}
		
		public String getUri() {
			return uri;
		}

		public String getName() {
			return name;
		}

		public Map<String, PubAttributeDefinition> getAttributes() {
			return attributes;
		}
	}
	
	
	/**
	 * Describe record of the baseline itself. It stays null when there is no snapshot or the
	 * baseline describe returns nothing.
	 */
	public DescribeInfo snapshotInfo = null;
	/**
	 * A non-null value here is what hasSnapshot tests.
	 */
	public String snapshotUrl = null;

	public String snapshotId = null;

	/**
	 * Stays an immutable empty map until initializeSnapshotInfo replaces it. It maps a front-side
	 * root URI to the same URI plus "?revision".
	 */
	private Map<String, String> uriMap = Collections.emptyMap();

	private IInternalHttpServiceExecutionContext executionContext;

	/**
	 * Project area, folder and tag infos, keyed by URI.
	 */
	private Map<String, MetaInfo> metaInfoMap = new HashMap<String, MetaInfo>();

	private Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();

	/**
	 * Keyed by resource id, the last path segment of the URI.
	 */
	private Map<String, DescribeInfo> describeInfoMap = new HashMap<String, DescribeInfo>();

	/**
	 * Loaded once, on the first isArchivedProject call.
	 */
	private List<JFSProjectAreaResource> projectAreasList = null;
	
	private boolean allResources = false;
	
	// etl gets ONLY the ETL computed properties
	// none etl gets the basic publish properties
	private boolean etlMode = false;
	
	// linksOnlyMode -
	// etlMode == false && linksOnly == true gets missing link properties like hasLinkTypeInfo and hasSourceArtifact
    // etlMode == false && linksOnly == false - the default state (getPubLinkElementInfo)
	// etlMode == true && linksOnly == true - only the ETL computed elements are returned
	private boolean linksOnlyMode = false;
	// noLinksMode gets the definition, resource and collection elements without links
	private boolean noLinksMode = false;

	/**
	 * Built on the first getLinkResults call in allResources mode. It lists each link under both
	 * its subject and its object URI.
	 */
	private Map<String, List<Result>> linksMap = null;
	
	/**
	 * Keyed by the last path segment of the attribute definition URL.
	 */
	private Map<String, PubAttributeDefinition> attributesCache = new HashMap<String, PubAttributeDefinition>();
	
	private HistoryInfo historyInfo = null;
	
	/**
	 * Checks the cache by id. On a miss with fetching allowed, it strips any "@..." suffix and
	 * builds the resources URI, so "R1@x" becomes <front>/resources/R1. The resource is described
	 * against the snapshot only if uriMap contains that URI. The new entry is cached under "R1".
	 */
	public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand) throws InvalidQuerySyntax, IOException {
		DescribeInfo info = describeInfoMap.get(id);
		if (info == null && fetchOnDemand) {
			String uri = Config.getInstance().getRDMFrontSideURL() + "/resources/" + id.replaceAll("@.*", "");
			String describeUri = getResourceUri(uri); 
			Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describe(Arrays.asList(uri),
					describeUri.equals(uri) ? null : snapshotUrl, executionContext, true);
			info = createDescribeInfo(uri, describeResultsMap);
		}
		return info;
	}

	/**
	 * Cache-only lookup. It never issues a describe.
	 */
	public DescribeInfo getDescribeInfo(String id) {
		return describeInfoMap.get(id);
	}

	public void putDescribeInfo(String id, DescribeInfo info) {
		this.describeInfoMap.put(id, info);
	}
	
	/**
	 * Describe a given set of ids/uris. Entries that cannot be described are left out of the result.
	 * 
	 * @param toDescribe
	 *            the set of ids/uris to describe
	 * @return a map of resource id -> describe info
	 * @throws Exception
	 */
	public Map<String, DescribeInfo> describe(Collection<String> toDescribe) throws Exception {
		if (toDescribe == null || toDescribe.isEmpty())
			return Collections.emptyMap();

		String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + "/resources/";
		Map<String, DescribeInfo> results = new HashMap<String, DescribeInfo>();
		List<String> snapshotToDescribe = new ArrayList<String>();
		List<String> toDescribeCopy = new ArrayList<String>();

		// Null entries are skipped. Every other entry is either served from the cache or queued
		// for exactly one of the two describe batches.
		for (String d : toDescribe) {
			if (d == null)
				continue;
			String td = d;
			DescribeInfo info = null;
			// A bare id, with no resources prefix and no ":/", is expanded to a resources URI:
			// "R1" becomes <front>/resources/R1. A full resources URI is looked up by its trailing
			// part. Any other absolute URI is never found in the cache and is always described.
			if (!d.startsWith(resourcesPrefix) && d.indexOf(":/") == -1) { //$NON-NLS-1$
				td = resourcesPrefix + d;
				info = describeInfoMap.get(d);
			} else if (d.startsWith(resourcesPrefix)) {
				info = describeInfoMap.get(d.substring(resourcesPrefix.length()));
			}
			if (info == null) {
				String resourceUri = getResourceUri(td); 
				// A URI that uriMap leaves unchanged goes to the live batch. A mapped URI goes to
				// the snapshot batch.
				if (resourceUri.equals(td)) {
					toDescribeCopy.add(td);
				} else {
					snapshotToDescribe.add(td);
				}
			} else {
				results.put(info.id, info);
			}
		}

		// The snapshot batch is described against snapshotUrl and the live batch with no snapshot.
		// The live results are merged into the snapshot map, so a key present in both takes the
		// live result.
		Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describe(snapshotToDescribe, snapshotUrl,
				getExecutionContext(), true);
		if (!toDescribeCopy.isEmpty()) {
			describeResultsMap.putAll(QueryServiceUtil.describe(toDescribeCopy, null, getExecutionContext()));
		}

		// Every key of the merged map is tried, including the attribute and node results returned
		// alongside the resources. createDescribeInfo returns null for any result without a
		// dc:terms format entry, and those are skipped.
		for (Map.Entry<String, DescribeResult> entry : describeResultsMap.entrySet()) {
			DescribeInfo info = createDescribeInfo(entry.getKey(), describeResultsMap);
			if (info != null) {
				for (DescribeEntry de : entry.getValue().getDescribeEntryList()) {
					// Node bindings are collected here so that addDescribeNodeInfo can look them
					// up in the same map.
					if (DescribeEntry.BINDING_TYPE.NODE.equals(de.getBindingType())) {
						info.nodes.add(de.getValue());
					}
				}
			}
			if (info != null) {
				addDescribeNodeInfo(describeResultsMap, info);
				// Results are keyed by the id, so two URIs with the same last segment end up as
				// one entry.
				results.put(info.id, info);
			}
		}
		
		return results;
	}

	/**
	 * For each collected node, reads its hasAttrDef and value entries, with the last entry of each
	 * name winning. If the definition is the RRM title or description, it overrides the value
	 * createDescribeInfo set. The updated info is then cached again.
	 */
	private void addDescribeNodeInfo(Map<String, DescribeResult> describeResultsMap, DescribeInfo info) {
		for (String node : info.nodes) {
			DescribeResult result = describeResultsMap.get(node);
			String nodeName = null;
			String nodeValue = null;
			for (DescribeEntry de : result.getDescribeEntryList()) {
				if ("hasAttrDef".equals(de.getName())) { //$NON-NLS-1$
					nodeName = de.getValue();
				}else if ("value".equals(de.getName())) { //$NON-NLS-1$
					nodeValue = de.getValue();
				}				
			}
			if (RRMModel.title.getURI().equals(nodeName)) {
				info.title = nodeValue;
			}else if (RRMModel.description.getURI().equals(nodeName)) {
				info.description = nodeValue;
			}			
		}		
		putDescribeInfo(info.id, info);
	}

	public boolean hasSnapshot(){
		if(this.snapshotUrl != null){
			return true;
		}
		return false;
	}
	
	/**
	 * Removing If-None-Match and If-Modified-Since matters because the internal GETs and POSTs
	 * below are passed this same request and would otherwise carry those headers. A snapshotId
	 * parameter becomes <baselines>/<id>, and its snapshot info is loaded immediately.
	 */
	public PubResourceContext(IInternalHttpServiceExecutionContext executionContext) throws Exception {
		this.executionContext = executionContext;
		 HttpRequest request = this.executionContext.getRequest();
		 request.removeHeaders("If-None-Match"); //$NON-NLS-1$
		 request.removeHeaders("If-Modified-Since");
		 this.snapshotId = RequestUtils.getFirstParameterValue(request, "snapshotId");
		 if(this.snapshotId != null){
			 this.snapshotUrl = Config.getInstance().getJFSBaselinesUrl() + "/" + this.snapshotId;
			 initializeSnapshotInfo(this.snapshotUrl);
		 }
	}
	
	/**
	 * The id is the last path segment of the URL. uriMap is replaced with a new mutable map before
	 * any references are read.
	 */
	public void initializeSnapshotInfo(String snapshotUrl) throws Exception {
		this.snapshotId = snapshotUrl.replaceAll(".*/","");
		this.snapshotUrl = snapshotUrl;
		uriMap = new HashMap<String, String>();
		
		Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describe(Arrays.asList(snapshotUrl), null,
				executionContext, true);
		DescribeResult describeResult = describeResultsMap.get(snapshotUrl);
		// If the baseline describe has no result, snapshotInfo is left unchanged and uriMap stays
		// empty, so every URI resolves to the live repository.
		if(describeResult != null){
			snapshotInfo = createDescribeInfo(snapshotUrl, describeResultsMap);
			
			for (DescribeEntry reference : describeResult.getDescribeEntries("references")) {
				String referenceUri = reference.getValue();
				// Each reference is expected to start with the storage URL and to have at least
				// three segments after it.
				referenceUri = referenceUri.substring(Config.getInstance().getJFSStorageUrl().length());
				
				// Splits on '/' or '?': "<storage>ns/root?rev" gives [ns, root, rev]. Only the
				// folders, resources and tags namespaces are mapped. For those, <front>/<service
				// name>/root maps to <front>/<service name>/root?rev.
				String[] parts = referenceUri.split("[\\/\\?]");
				String namespace = parts[0];
				String root = parts[1];
				String revision = parts[2];
				String prefix = null;
				if (RRCConstants.Service.Folders.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName()
							+ "/";
				} else if (RRCConstants.Service.Resources.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName()
							+ "/";
				} else if (RRCConstants.Service.Tags.getNamespace().equals(namespace)) {
					prefix = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName()
							+ "/";
				}
				if (prefix != null) {
					uriMap.put(prefix + root, prefix + root +"?" + revision); //$NON-NLS-1$
				}
			}
		}

	}
	
	
	public IInternalHttpServiceExecutionContext getExecutionContext() {
		return executionContext;
	}

	public MetaInfo getMetaInfo(String url) {
		return metaInfoMap.get(url);
	}

	private LinkTypeInfo getLinkTypeInfo(String url) {
		return linkTypeInfoMap.get(url);
	}

	/**
	 * Falls back to the input itself. Callers compare the result with the input to decide whether
	 * to describe against the snapshot.
	 */
	private String getResourceUri(String originalUri) {
		String resourceUri = uriMap.get(originalUri); 
		if (resourceUri == null) {
			return originalUri;
		} else {
			return resourceUri;
		}
	}
	
	/**
	 * Describe results of object type URIs, reused across all createDescribeInfo calls on this
	 * instance.
	 */
	private Map<String, DescribeResult> attrDescribesCache = new HashMap<String, DescribeResult>(); 

	/**
	 * Returns null when the URI has no result or no dc:terms format entry. Otherwise the id is the
	 * last path segment. Any later failure is logged, and the partly filled info is still cached
	 * and returned.
	 */
	private DescribeInfo createDescribeInfo(String uri, Map<String, DescribeResult> describeResultsMap) {
			DescribeResult r = describeResultsMap.get(uri);
			
			if (r == null) {
				return null;
			}
			
			DescribeInfo info = new DescribeInfo();
			info.id = uri.replaceFirst(".*/", "");
			info.uri = uri;

			try {
				DescribeEntry e = r.getFirstDescribeEntryNS("format", "http://purl.org/dc/terms/");
				DescribeEntry projectURL = r.getFirstDescribeEntryNS(
						JFSFoundationVocabulary.resourceContext.getLocalName(), XmlNamespaces.Jfs.getURL());
				// The dc:terms format entry only decides whether the result is a resource. The
				// stored format comes from the artifact format attribute below.
				if (e == null) {
					return null;
				}
				// In ETL link-only mode, the basic publish properties are skipped.
				if (!this.isETLLinkOnlyMode()) {
					info.eTag = r.getFirstDescribeEntryNS("etag", "http://galbenia.net/xmlns/foundation/1.0/").getValue();
					// Removes the surrounding quotes, so "\"abc\"" becomes "abc".
					info.eTag = info.eTag.replaceAll("\"", "");
					info.projectAreaId = r.getFirstDescribeEntry("resourceContextId").getValue();
					info.projectArea = Config.getInstance().getJFSProjectAreasUrl() + "/" + info.projectAreaId;
					if (snapshotInfo != null) {
						info.snapshotId = snapshotInfo.id;
					}
					e = r.getFirstDescribeEntryNS("parent", "http://com.ibm.rdm/navigation#");
					info.parentFolder = e == null ? null : e.getValue();
					info.created = PubUtils.getInstance().convertDateToLocale(r.getFirstDescribeEntryNS(
							"created", "http://purl.org/dc/terms/").getValue());
					info.modified = PubUtils.getInstance().convertDateToLocale(r.getFirstDescribeEntryNS(
							"modified", "http://purl.org/dc/terms/").getValue());
					info.creator = r.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/").getValue();
					for (DescribeEntry tagEntry : r.getDescribeEntriesNS("tag", "http://com.ibm.rdm/navigation#")) {
						info.tags.add(tagEntry.getValue());
					}
				}
				DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
				DescribeEntry[] attributeEntries = r.getDescribeEntries("hasAttrVal");

				HashMap<String, List<DescribeEntry>> attribs = new HashMap<String, List<DescribeEntry>>();
				String artifactFormat = "";
				
				// The type system is chosen by the resource's project resource context value. It
				// supplies the definition URIs used to recognize the well-known attributes below.
				IProjectTypeSystemProvider typeSystemProvider = getExecutionContext()
						.getService(IProjectTypeSystemProvider.class);
				IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectURL.getValue());
				Resource artifactFormatDefinition = null;
				Resource titleDefinition = null;
				Resource descriptionDefinition = null;
				Resource identifierDefinition = null;
				Resource primaryTextDefinition = null;
				try {
					artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(
							RRMType.WellKnownAttributeDefinition.ArtifactFormat, getExecutionContext());
					titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title,
							getExecutionContext());
					descriptionDefinition = typeSystem.getWellKnownAttributeDefinition(
							RRMType.WellKnownAttributeDefinition.Description, getExecutionContext());
					identifierDefinition = typeSystem.getWellKnownAttributeDefinition(
							RRMType.WellKnownAttributeDefinition.Identifier, getExecutionContext());
					primaryTextDefinition = typeSystem.getWellKnownAttributeDefinition(
							RRMType.WellKnownAttributeDefinition.PrimaryText, getExecutionContext());
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// Each hasAttrVal value names another result in the same map. The title,
				// description and primary text go only into fields. The identifier goes both into
				// its field and into attribs. Everything else is grouped in attribs by definition
				// URI.
				for (DescribeEntry attribEntry : attributeEntries) {
					DescribeResult attributeInfo = describeResultsMap.get(attribEntry.getValue());
					DescribeEntry attributeType = attributeInfo.getFirstDescribeEntry("hasAttrDef");
					DescribeEntry attributeValue = attributeInfo.getFirstDescribeEntry("value");
					if (attributeValue != null) {
						if (attributeType.getValue().equals(artifactFormatDefinition.getURI())) {
							// Keeps the text after '#', so "x#y" gives "y". A value without '#' is
							// kept whole, because indexOf returns -1.
							artifactFormat = attributeValue.getValue().substring(
									attributeValue.getValue().indexOf("#") + 1);
						} else if (attributeType.getValue().equals(titleDefinition.getURI())) {
							info.title = attributeValue.getValue();

						} else if (attributeType.getValue().equals(descriptionDefinition.getURI())) {
							info.description = attributeValue.getValue();
						} else if (attributeType.getValue().equals(identifierDefinition.getURI())) {
							info.identifier = attributeValue.getValue();
							List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
							if (desEntries == null) {
								desEntries = new ArrayList<DescribeEntry>(1);
								attribs.put(attributeType.getValue(), desEntries);
							}
							desEntries.add(attributeValue);
						} else if (attributeType.getValue().equals(primaryTextDefinition.getURI())) {
							info.primaryText = attributeValue.getValue();
						} else {
							List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
							if (desEntries == null) {
								desEntries = new ArrayList<DescribeEntry>(1);
								attribs.put(attributeType.getValue(), desEntries);
							}
							desEntries.add(attributeValue);
						}
					}
				}
				// Also skipped in ETL link-only mode. The type's title and role come from
				// describing the type URI, and that describe is cached in attrDescribesCache.
				if (objectType != null && !this.isETLLinkOnlyMode()) {
					info.attributes.put(objectType.getValue(), attribs);
					String key = objectType.getValue();
					if (null != key) {
						List<String> resourceURIs = Arrays.asList(key);
						Map<String, DescribeResult> describe = null;
						DescribeResult describeResult = null;
						try {
							describeResult = attrDescribesCache.get(key); 
							if (describeResult == null) {
								describe = QueryServiceUtil.describe(resourceURIs, getExecutionContext());
								describeResult = describe.get(key);
								attrDescribesCache.put(key, describeResult);
							}
							info.objectType = describeResult.getFirstDescribeEntry("title").getValue();
							DescribeEntry role = describeResult.getFirstDescribeEntry("objectTypeRole");
							if (role != null) {
								info.objectTypeRole = role.getValue();
							}
						} catch (Exception e1) {
							PublishService.logger.error("Describe failed for URIs:" + resourceURIs.toString());
						}
					}	
				}
				// The format is an empty string when no artifact format attribute was found.
				info.format = artifactFormat;
			} catch (Exception e) {
				PublishService.logger.error(
						"DESCRIBE failure for the following resource : " + uri, e);
			}

			// Cached even when only partly populated, so later getDescribeInfo calls return this
			// same object.
			putDescribeInfo(info.id, info);
			return info;
		}
	
	/**
	 * On a cache miss, GETs the project area XML through the incoming request. The name comes from
	 * the "jp06:name" attribute of the document's first child, and the description from the first
	 * "jp06:description" child element. The DOM is built before the response is released in the
	 * finally block.
	 */
	public MetaInfo getProjectInfo(String projectAreaUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(projectAreaUri);
		if (info == null && fetchOnDemand) {
			Document projectResourceDOM = null;
			IHttpClientWrapperService httpClient = executionContext
					.getService(IHttpClientWrapperService.class);
			HttpResponse internalResponse = httpClient.getResource(projectAreaUri, executionContext.getRequest());
			try {
				projectResourceDOM = PublishServiceUtil.loadDOMInputStream(internalResponse.getEntity().getContent());
			} finally {
				httpClient.finalizeResponse(internalResponse);
			}
			Node projectNode = projectResourceDOM.getFirstChild();
			info = new MetaInfo();
			info.uri = projectAreaUri;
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

	/**
	 * The folder is described against the snapshot only when uriMap contains its URI. A null
	 * result is not cached, so a later call tries again.
	 */
	public MetaInfo getFolderInfo(String folderUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(folderUri);
		if (info == null && fetchOnDemand) {
			DescribeResult result = QueryServiceUtil.describe(folderUri,
					getResourceUri(folderUri).equals(folderUri) ? null : snapshotInfo.uri, executionContext);
			if (result == null) { 
				return null;
			}  
			info = new MetaInfo();
			info.uri = folderUri;
			info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
			DescribeEntry e = result.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
			info.description = (e == null) ? null : e.getValue();
			metaInfoMap.put(folderUri, info);
		}
		return info;
	}

	/**
	 * Cached tags come first, then newly described tags in describe-map order, so the result order
	 * can differ from info.tags. Here the snapshot is chosen by info.snapshotId rather than by
	 * uriMap.
	 */
	public List<MetaInfo> getTagInfos(DescribeInfo info) throws Exception {
		List<MetaInfo> tags = new ArrayList<MetaInfo>();
		List<String> toDescribe = new ArrayList<String>();
		for (String uri : info.tags) {
			MetaInfo tag = getMetaInfo(uri);
			if (tag == null) {
				toDescribe.add(uri);
			} else {
				tags.add(tag);
			}
		}
		if (toDescribe.isEmpty()) {
			return tags;
		}
		for (Map.Entry<String, DescribeResult> tag : QueryServiceUtil.describe(toDescribe,
				info.snapshotId == null ? null : this.snapshotInfo.uri, executionContext).entrySet()) {
			DescribeResult r = tag.getValue();
			MetaInfo tagInfo = new MetaInfo();
			tagInfo.uri = tag.getKey();
			tagInfo.title = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
			DescribeEntry e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
			tagInfo.description = (e == null) ? null : e.getValue();
			// Tags are expected to carry a navigation scope entry, and its value is dereferenced
			// directly.
			tagInfo.scope = r.getFirstDescribeEntryNS("scope", "http://com.ibm.rdm/navigation#").getValue();

			metaInfoMap.put(tagInfo.uri, tagInfo);
			tags.add(tagInfo);
		}

		return tags;
	}

	/**
	 * With no owl:sameAs entry, sameAs becomes the RRM "Link" name. Otherwise the OSLC well-known
	 * type name is used if one matches, and then the RRM well-known link type name.
	 */
	public LinkTypeInfo getLinkTypeInfo(String typeUri, boolean fetchOnDemand) throws Exception {
		LinkTypeInfo info = getLinkTypeInfo(typeUri);
		if (info == null && fetchOnDemand) {
			DescribeResult result = QueryServiceUtil.describe(typeUri, getResourceUri(typeUri).equals(typeUri) ? null
					: this.snapshotInfo.uri, executionContext);
			if (result == null) { 
				return null;
			}  

			info = new LinkTypeInfo();
			info.uri = typeUri;
			info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
			DescribeEntry e = result.getFirstDescribeEntryNS("sameAs", "http://www.w3.org/2002/07/owl#");
			String sameAsUri = (e == null) ? null : e.getValue();
			if (sameAsUri == null) {
				info.sameAs = RRMType.WellKnownLinkType.Link.name();
			} else {
				OSLCLinkType lnkType = OSLCLinkType.findWellKnownType(sameAsUri);
				info.sameAs = lnkType == null ? null : lnkType.name();
				if (info.sameAs == null) {
					info.sameAs = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUri).name();
				}
			}
			e = result.getFirstDescribeEntryNS("subjectToObjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
			info.subjectToObjectLabel = (e == null) ? null : e.getValue();

			e = result.getFirstDescribeEntryNS("objectToSubjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
			info.objectToSubjectLabel = (e == null) ? null : e.getValue();

			linkTypeInfoMap.put(typeUri, info);
		}
		return info;
	}
	
	/**
	 * Each definition is keyed by its last path segment, so ".../A1" is keyed "A1". Any exception
	 * drops that URL, so the result can have fewer entries than urls.
	 */
	public Map<String, PubAttributeDefinition> getAttributeInfo(String ... urls) {
		HashMap<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
		for(String url : urls) {
			String uri = url.substring(url.lastIndexOf('/')+1);
			// A cache hit issues no describe.
			if(attributesCache.containsKey(uri)) {
				attributes.put(uri, attributesCache.get(uri));
			}else {
				String label = null;
				String type = null;
				List<String> resourceURLs = Arrays.asList(url);
				Map<String, DescribeResult> describe = null;
				DescribeResult describeResult = null;		
				try {
					describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext());
					describeResult = describe.get(url);
					label = describeResult.getFirstDescribeEntry("title").getValue();
					// The range is described once. If the definition's type does not end in
					// "AttributeDefinition", or the range has no valueType, type stays null; a
					// null describe result throws and the attribute is silently left out.
					if(describeResult.getFirstDescribeEntry("type").getValue().endsWith("AttributeDefinition")) {
						String range = describeResult.getFirstDescribeEntry("range").getValue();
						resourceURLs = Arrays.asList(range);
						describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext());
						describeResult = describe.get(range);			
						try {
							type = describeResult.getFirstDescribeEntry("valueType").getValue();
						}catch (NullPointerException e) {
							type = null;
						}
					}						
					// Only successful lookups are cached, so a failed URL is described again on
					// the next call.
					PubAttributeDefinition attribute = new PubAttributeDefinition(label, uri, type);
					attributes.put(uri, attribute);
					attributesCache.put(uri, attribute);
				}catch (Exception e) {
					// ignore
				}
			}
		}
		return attributes;
	}

	/**
	 * POSTs the query as text/plain and parses the body as RDF. Each resource with a hasAttribute
	 * property becomes an entry keyed by its local name, with its title. When describeAttributes
	 * is set, each hasAttribute object is resolved through getAttributeInfo and its cache.
	 */
	public Map<String, PubObjectTypes> getPostResources(String url, String query,String name, Map<String, String> extraHeaders, boolean describeAttributes ) throws Exception {
	    Map<String, PubObjectTypes> objectTypes = new HashMap<String, PubObjectTypes>();
		// Cast to the concrete class to reach the postResource overload that accepts extra
		// headers.
		HttpClientWrapperService httpClient = (HttpClientWrapperService) executionContext
		.getService(IHttpClientWrapperService.class);
		HttpResponse internalResponse = httpClient.postResource(url, query, HttpContentTypes.TextPlain.getMimeType(), name, executionContext.getRequest(), extraHeaders);
		try {
			if (internalResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// 410: the resource has been deleted, fail silently
				if (internalResponse.getStatusLine().getStatusCode() == HttpStatus.SC_GONE) {
					return null;
				}
				throw new UnexpectedResponseException(internalResponse);
			}
			Model model = ModelFactory.createDefaultModel();
			InputStream in = internalResponse.getEntity().getContent();
			model.read(in, null);		
			ResIterator iter = model.listResourcesWithProperty(RRMType.hasAttribute);
			while(iter.hasNext()) {
				Resource hasAttributeResource = iter.next();
				String objectUri = hasAttributeResource.getLocalName();
			    // Every resource that has attributes is expected to carry an RRM title, and it is
			    // dereferenced directly.
			    String title= hasAttributeResource.getProperty(RRMType.title).getString();
			    if(describeAttributes) {
			    	StmtIterator stmtIterator = hasAttributeResource.listProperties(RRMType.hasAttribute);
				    Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
				   while(stmtIterator.hasNext()){
					   Statement hasPropertyStatement = stmtIterator.next();
					   attributes.putAll(getAttributeInfo(((Resource)hasPropertyStatement.getObject()).getURI()));
				   }
				   objectTypes.put(objectUri, new PubObjectTypes(objectUri, title, attributes));	
			    }else {
			    	objectTypes.put(objectUri, new PubObjectTypes(objectUri, title));	
			    }
			}
		} finally {
			httpClient.finalizeResponse(internalResponse);
		}
		return objectTypes;
}

	
	/**
	 * GETs the snapshot-mapped URI, so a root URI inside a snapshot fetches its "?revision" form.
	 * Any non-200 status returns null. A status other than 410 is also logged as an error. The DOM
	 * is parsed before the response is released.
	 */
	public Document getResourceDocument(String uri,List <Header> extraHeaders) throws Exception{
		Document resourceDOM = null;
		HttpClientWrapperService httpClient = (HttpClientWrapperService) executionContext
				.getService(IHttpClientWrapperService.class);
			HttpResponse internalResponse = httpClient.getResource(getResourceUri(uri), executionContext
					.getRequest(), extraHeaders);
			try {
				if (internalResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// 410: the resource has been deleted, fail silently
					if (internalResponse.getStatusLine().getStatusCode() == HttpStatus.SC_GONE) {
						return null;
					}
					PublishService.logger.error("GET failure for the following resource : " + uri,
							new UnexpectedResponseException(internalResponse));
					return null;
				}

				resourceDOM = PublishServiceUtil.loadDOMInputStream(internalResponse.getEntity().getContent());
			
			} finally {
				httpClient.finalizeResponse(internalResponse);
			}
		return resourceDOM;
	
	}
	
	/**
	 * Sends no extra headers.
	 */
	public Document getResourceDocument(String uri) throws Exception {
		return getResourceDocument(uri, null);
	}
	
	/**
	 * For format F, URI U, eTag E and no snapshot, this gives
	 * <front>/<converter>/render?resourceURL=U&contentType=%23F&revision=E&doSuppressHtmlCreation=true&private=true&accept.
	 * %23 is the encoded '#'. U itself is appended without encoding.
	 */
	public String generateImageRendering(DescribeInfo info) {
		String contentType = info.format;
		return Config.getInstance().getRDMFrontSideURL() + "/"
				+ RRCConstants.Service.ConverterProxy.getName() 
				+ "/render?resourceURL=" + info.uri + "&contentType=%23" 
				+ contentType
				+ "&revision=" + info.eTag
				+ "&doSuppressHtmlCreation=true" 
				+ (snapshotId == null ? EMPTY_STR : "&baselineId=" + snapshotId) + "&private=true&accept";
	}

	/**
	 * The list includes archived project areas and is fetched once per instance. An id that is not
	 * in the list gives false.
	 */
	public boolean isArchivedProject(String resourceContextId) throws Exception{
		if(projectAreasList == null){
			projectAreasList = getExecutionContext().getService(IProjectAreaService.class)
					.getProjectAreasIncludeArchived(getExecutionContext());
		}
		for(JFSProjectAreaResource projectArea : projectAreasList){
			if(projectArea.getId().equals(resourceContextId)){
				return projectArea.isArchived();
			}
		}
		return false;
	}
	
	/**
	 * Must be set before the first getLinkResults call, because the bulk link index is built only
	 * once.
	 */
	public void setAllResources(boolean allResources){
		this.allResources = allResources;
	}
	
	/**
	 * In allResources mode, one query fetches every Link and indexes it by subject and object. The
	 * list returned is the cached one itself. Otherwise the query is "rdf:subject=<U> and
	 * type=<…Link> union rdf:object=<U> and type=<…Link>".
	 */
	public List<Result> getLinkResults(String resourceUri) throws InvalidQuerySyntax, IOException{
		if(this.allResources){
			if(linksMap == null){
				linksMap = new HashMap<String, List<Result>>();
				String[] properties = new String[] { "rdf:subject", "rdf:object", "rdf:predicate", "RRS_graph" };
				String[] namespaces = new String[] { "rdf=http://www.w3.org/1999/02/22-rdf-syntax-ns#" };
				String query = "type=<http://www.ibm.com/xmlns/rdm/rdf/Link>";
				QueryResults queryResult = QueryServiceUtil.query(query, properties, namespaces, this.getExecutionContext(), true);
				for(Result result : queryResult.getResults()){
					String linkSource = result.getBindingByName("subject").getUri();
					String linkTarget = result.getBindingByName("object").getUri();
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
					// A link whose subject equals its object is added twice under that URI.
					linksMap.put(linkTarget, targetResult);
				}
			}
			List<Result> results = linksMap.get(resourceUri);
			if(results == null){
				// A URI with no links gets a fresh empty list, which is not cached.
				return new ArrayList<Result>();
			}
			return results;
		}else{
			String queryRdfType = "type=<http://www.ibm.com/xmlns/rdm/rdf/Link>";
			StringBuffer queryBuffer = new StringBuffer();
			queryBuffer.append("rdf:subject=<");
			queryBuffer.append(resourceUri);
			queryBuffer.append(">");
			queryBuffer.append(" and ");
			queryBuffer.append(queryRdfType);
			queryBuffer.append(" union ");
			queryBuffer.append("rdf:object=<");
			queryBuffer.append(resourceUri);
			queryBuffer.append(">");
			queryBuffer.append(" and ");
			queryBuffer.append(queryRdfType);
			String[] properties = new String[] { "rdf:subject", "rdf:object", "rdf:predicate", "RRS_graph" };
			String[] namespaces = new String[] { "rdf=http://www.w3.org/1999/02/22-rdf-syntax-ns#" };
			QueryResults queryResult = QueryServiceUtil.query(queryBuffer.toString(), properties, namespaces, this
					.getExecutionContext(), true);

			return queryResult.getResults();
		}
		
	}
	
	
	public void setHistoryInfo(HistoryInfo historyInfo) {
		this.historyInfo = historyInfo;
	}
	
	public boolean hasHistoryInfo() {
		if (historyInfo != null) {
			return true;
		}
		return false;
	}
	/**
	 * Builds <front>/<history service>?details=full&uri=U and appends any filters unencoded, for
	 * example &startDate=S&contributor=a,b. The GET runs in a new execution context marked
	 * private, not the incoming one. Each change log is appended under element.
	 */
	public void addHistory(String artifactURI, PubElement element ) {
		
		StringBuilder historyUrl = new StringBuilder();
		historyUrl.append(Config.getInstance().getRDMFrontSideURL());
		historyUrl.append("/");
		historyUrl.append(RRCConstants.Service.History.getName());
		historyUrl.append("?details=full&uri=");
		historyUrl.append(artifactURI);
		
		
		// Optional history filters
		if (this.hasHistoryInfo()) {
			if (this.historyInfo.hasStartDate()) {
				historyUrl.append("&startDate=");
				historyUrl.append(this.historyInfo.getStartDate());
			}
			if (this.historyInfo.hasEndDate()) {
				historyUrl.append("&endDate=");
				historyUrl.append(this.historyInfo.getEndDate());
			}
			if (this.historyInfo.hasContributorURI()) {
				historyUrl.append("&contributor=");
				historyUrl.append(this.historyInfo.getContributorURI());
			}			
		}
		PublishService.logger.debug("Getting history " + historyUrl.toString());
		// The synthetic 200 response and the GET request only seed the new execution context. The
		// actual server answer is jfsResponse.
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK")); //$NON-NLS-1$ //$NON-NLS-2$
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(), historyUrl.toString());
		
		IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(
	    	Activator.getInstance(), request, response, true);
		// Added before the request is sent through context.getRequest().
		request.addHeader("DoorsRP-Request-Type", "private");

		InputStream input = null;
		IHttpClientWrapperService httpClientUtil = null;
		HttpResponse jfsResponse = null;
		try {
		  httpClientUtil = context.getService(IHttpClientWrapperService.class);
		  jfsResponse = httpClientUtil.getResource(historyUrl.toString(), context.getRequest());
		  if(jfsResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			  PublishService.logger.debug("Get history request returned " + jfsResponse.getStatusLine().getStatusCode());
		  }else{
			  input = jfsResponse.getEntity().getContent();
		  }
		} catch (IllegalStateException e) {
		      PublishService.logger.debug("Unable to get history", e);
		}catch (IOException e) {
			PublishService.logger.debug("Unable to get history", e);
		}catch (Exception e) {
			PublishService.logger.debug("Error while performing GET history", e);
		}
		// Non-200 responses and request errors are only logged at debug level; the element is then
		// left without history, and a response that was received is released here.
		if (input == null) {
			if (jfsResponse != null) {
				finalizeHistoryResponse(httpClientUtil, jfsResponse);
			}
			return;
		}
		
		// The model is read with artifactURI as its base. The response is released in the finally
		// block even if parsing throws.
		Model historymodel = RRMRequirements.initialiseRRMModel();
		try {
			historymodel.read(input, artifactURI, null);
		} finally {
			finalizeHistoryResponse(httpClientUtil, jfsResponse);
		}
		History history = History.deserializeHistoryFromModel(historymodel);
		PublishService.logger.debug(Integer.toString(history.getChangeLogs().size()) + " history entries returned");
		// Adds one history:changeLog per log, carrying its creator and modified date. Each entry
		// becomes a nested history:changeEntry with event and type attributes, and gets a title or
		// value child only when that value is non-null.
		for(ChangeLog changeLog : history.getChangeLogs()) {
			PubElement change = element.addPubElement("history:changeLog", null);
			change.addPubElement("rrm:creator", changeLog.getContributor());
			change.addPubElement("rrm:modified", changeLog.getModified());
			for(ChangeEntry changeEntry : changeLog.getChangeEntries()) {
				PubElement entry = change.addPubElement("history:changeEntry", null);
				entry.addAttribute("history:changeEvent", changeEntry.getChangeEvent().name());
				entry.addAttribute("history:eventType", changeEntry.getChangeType().toString());
				if(changeEntry.getChangeSubjectTitle() != null) {
					entry.addPubElement("rrm:title", changeEntry.getChangeSubjectTitle());
				}
				if(changeEntry.getValueTitle() != null) {
					entry.addPubElement("rrm:value", changeEntry.getValueTitle());
				}
			}
		}
		
	}

	/**
	 * A failure to release the response is logged at debug level and swallowed, so it never aborts
	 * the publish.
	 */
	private void finalizeHistoryResponse(IHttpClientWrapperService httpClientUtil, HttpResponse jfsResponse) {
		try {
			httpClientUtil.finalizeResponse(jfsResponse);
		} catch (Exception e) {
			PublishService.logger.debug("Unable to release history response", e);
		}
	}

	public boolean isEtlMode() {
		return etlMode;
	}

	/**
	 * True only when both etlMode and linksOnlyMode are set. createDescribeInfo uses this to skip
	 * the basic properties and the object type.
	 */
	public boolean isETLLinkOnlyMode() {
		if (this.etlMode && this.linksOnlyMode) {
			return true;
		}
		return false;
	}

	/**
	 * Exactly the negation of isEtlMode. It ignores linksOnlyMode.
	 */
	public boolean isNonEtlMode() {
		return !etlMode;
	}

	public void setEtlMode(boolean etlMode) {
		this.etlMode = etlMode;
	}

	public boolean isLinksOnlyMode() {
		return linksOnlyMode;
	}

	public void setLinksOnlyMode(boolean linksOnlyMode) {
		this.linksOnlyMode = linksOnlyMode;
	}

	public boolean isNoLinksMode() {
		return noLinksMode;
	}

	public void setNoLinksMode(boolean noLinksMode) {
		this.noLinksMode = noLinksMode;
	}

	
}
