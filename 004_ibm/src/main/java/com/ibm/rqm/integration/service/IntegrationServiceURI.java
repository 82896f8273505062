/*
 * Turns request paths of an integration REST service into a request type, project alias, resource
 * type and id, and turns those parts back into URLs. parse splits the path on '/' and picks a
 * branch by the first segment. It then resolves the project alias to a project-area handle through
 * a static cache shared by every instance, and checks the id and the wildcard parameter. The
 * resolve methods build a new instance with the copy constructor and parse a new path into it,
 * while toString and toURI rebuild a URL from the parsed fields. Query parameters are held
 * URL-decoded in parameterMap. The option accessors read them on first call and keep the answer in
 * nullable fields.
 */
package com.ibm.rqm.integration.service;

import com.ibm.rqm.integration.common.IArtifactLink;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IntegrationServiceURI implements IIntegrationServiceURI, IntegrationFrameworkConstants
{
    /**
     * First path segments that parse accepts, each selecting one branch; they are matched with
     * equals, so case matters and "Resources" is rejected.
     */
    private static final String REQUEST_TYPE_HISTORY			= "history";
    private static final String REQUEST_TYPE_SCHEMA 			= "schema";
	private static final String REQUEST_TYPE_ATTACHMENT 		= "attachment";
	private static final String REQUEST_TYPE_PROJECT 			= "project";
	private static final String REQUEST_TYPE_PROJECTS			= "projects";
	private static final String REQUEST_TYPE_SETTINGS 			= "settings"; 
	private static final String REQUEST_TYPE_RESOURCES			= "resources";
	/**
	 * Not a request kind of its own: right after "resources" this segment marks the request as
	 * JSON and is skipped before the alias is read.
	 */
	private static final String REQUEST_TYPE_JSON 				= "json"; // NOSONAR
    
    private static final String REQUEST_TYPE_UUID				= "UUID"; 
	
    private static final String REQUEST_TYPE_PROCESS_INFO		= "process-info";
	
    /**
     * Maps an alias, in the form parse looked it up, to its project-area handle for every instance
     * and thread; all writes in this class happen inside synchronized (projectAreaCache), and no
     * shown code removes an entry.
     */
    private static final Map<String, IProjectAreaHandle> projectAreaCache = new HashMap<String, IProjectAreaHandle>();
    
	/**
	 * Only this value of the sort parameter, in any letter case, makes isSortDescending true.
	 */
	private static final String REQUEST_TYPE_DESCENDING = "descending";

    /**
     * When null, toString emits the relative form "../<type>/<id>"; when set, everything up to and
     * including the service marker segment is taken from it as the URL prefix.
     */
    String requestURL;
	String resourceType;
	/**
	 * parse stores the alias URL-encoded in UTF-8 form encoding, so "My Proj" is held as
	 * "My+Proj", while setProjectAlias and setProjectAreaHandle store the value they are given.
	 */
	protected String projectAlias;
	/**
	 * May contain '/' when it came from the rest of a path; parse rejects ids over 250 bytes.
	 */
	String id;
	String path;
	/**
	 * Values are URL-decoded once when the map arrives through parse; setParameter stores its
	 * value as given.
	 */
	Map<String, String[]> parameterMap;
    /**
     * Only copied between instances here; parse never assigns it, so hasSection reports what the
     * source instance held.
     */
    String section;
	/**
	 * The part of id after the URN prefix built from resourceType; null when id has no such
	 * prefix.
	 */
	String internalId;
	RequestType requestType;
	
	IProjectAliasService asvc;
	IRepositoryItemService rsvc;

	IProjectAreaHandle projectAreaHandle;
	/**
	 * Reset to null whenever setProjectAreaHandle runs; apart from that only the copy constructor
	 * assigns it.
	 */
	IProjectArea projectArea;
	
	/**
	 * Set only by the resources branch of parse; the copy constructor leaves it false, while clone
	 * carries it over.
	 */
	boolean isJson = false;
	
	/**
	 * Filled lazily from the "revision" parameter by getRevision or directly by setRevision;
	 * toString appends it as a query.
	 */
	protected String revision;
	/**
	 * First value of the "redirect" parameter on a resources request; its presence is what
	 * needsRedirection reports.
	 */
	protected String redirect = null;
	
	protected Log log = LogFactory.getLog(IntegrationServiceURI.class.getName());

	/**
	 * This and the following Boolean, Long and String option fields use null for "not yet read".
	 * The matching accessor reads its parameter on first call and keeps the answer, so parameters
	 * changed afterwards are not seen by that accessor.
	 */
	private Boolean isCalmLinksRequest = null;
	
	private Boolean isOslcLinksRequest = null;

	private Boolean isIncludeArchiveRequest = null;

	private Boolean isDeleteArchived = null;

	private Boolean isSortDescending = null;

	private Boolean isNoSteps = null;

	private Boolean isRichText = null;

	/**
	 * Stays null when the parameter is absent or blank, so getRichtextMaxLength reads the
	 * parameter again on every such call.
	 */
	private Long richTextMaxLengh = null;

	private Boolean isStripRichTextTags = null;

	private Boolean isWebUpload = null;

	private Boolean isStylesheet = null;

	private Boolean isEtlMode = null;

	private Boolean isAbbreviate = null;

	private Boolean isIncludeTestPlanPhases = null;

	private Boolean isStrictFields = null;
	
	/**
	 * As with wildcard and metadata below, this stays null while the parameter is absent, so the
	 * getter looks again on the next call.
	 */
	private String fields = null;
	
	private String wildcard = null;
	
	private String metadata = null;

	private Boolean isDraft = null;

	private Boolean isDefectLinkedStepsRequest = null;

	private Boolean isRequirementLinkedStepsRequest = null;

	private Boolean isPdfMode = null;

	private Boolean isResolveLinkLabels = null;
	
	/**
	 * Per item type, a map from item UUID to prefetched info; read by getCachedItem and null until
	 * setPrefetchCache or getPrefetchCache runs.
	 */
	private Map<IItemType, Map<UUID,ItemInfo>> prefetchMap = null;
	
	/**
	 * Set only through setGlobalConfigurationContext; neither the copy constructor nor clone
	 * carries it.
	 */
	private String gcContext;
	
	private Boolean isNamespaceCleanMode = null;
	

	/**
	 * Creates an empty instance holding just the two services; parse, a resolve method or the
	 * setters must run before the getters return anything but null.
	 */
	public IntegrationServiceURI(IProjectAliasService asvc, IRepositoryItemService rsvc) {
		this.rsvc = rsvc;
		this.asvc = asvc;
	}
	
	/**
	 * Parses the link's target URI straight away, so an invalid target makes the constructor throw
	 * IntegrationServiceURIException.
	 */
	public IntegrationServiceURI(IArtifactLink link, IProjectAliasService asvc, IRepositoryItemService rsvc) throws IntegrationServiceURIException {
		this.rsvc = rsvc;
		this.asvc = asvc;
		parse(link.getLinkTargetURI());
	}
	
	/**
	 * Copies the location fields the resolve methods build on, but not id, internalId, isJson,
	 * revision, redirect, the cached options, the prefetch map or the configuration context. parse
	 * does not reset fields its branch leaves alone. A copy that parses "/schema" therefore keeps
	 * the alias and resource type of its source and looks that alias up again.
	 */
	protected IntegrationServiceURI(IntegrationServiceURI uri) {
		this.asvc = uri.asvc;
		this.requestType = uri.requestType;
		this.path = uri.path;
		this.projectAlias = uri.projectAlias;
		this.projectArea = uri.projectArea;
		this.projectAreaHandle = uri.projectAreaHandle;
		this.requestURL = uri.requestURL;
		this.resourceType= uri.resourceType;
		this.rsvc = uri.rsvc;
		this.section = uri.section;
		// The copy gets its own map, holding the source's values as they are: they were URL-decoded
		// when the source was parsed, so they are not decoded again.
		this.parameterMap = uri.parameterMap != null ? new HashMap<String, String[]>(uri.parameterMap) : null;
	}
	
	/**
	 * Adds id, internalId and isJson on top of the copy constructor. revision is not copied, but
	 * getRevision rebuilds it from the copied "revision" parameter when one is there.
	 */
	@Override
	public IIntegrationServiceURI clone() {
		IntegrationServiceURI uri = new IntegrationServiceURI(this);
		uri.id = this.id;
		uri.internalId = this.internalId;
		uri.isJson = this.isJson;
		return uri;
	}

	/**
	 * A blank or missing parameter leaves revision null, so each later call reads the parameter
	 * again.
	 */
	@Override
	public String getRevision() {
		if (this.revision == null) {
			String revisionParameterValue = getParameter("revision"); //$NON-NLS-1$
			if (revisionParameterValue != null && revisionParameterValue.trim().length() > 0) {
				this.revision = revisionParameterValue;
			}
		}
		return this.revision;
	}

	/**
	 * A null revision is ignored. The value goes into the parameter map through setParameters,
	 * which URL-decodes it, while the field keeps it as passed: "1%2B2" is stored as "1+2" in the
	 * map and as "1%2B2" in the field.
	 */
	public void setRevision(String revision) {
		if (revision != null) {
			setParameters("revision", new String[] {revision});//$NON-NLS-1$
			this.revision = revision;
		}	
	}
	
	@Override
	public RequestType getRequestType() {
		return requestType;
	}
	
	public String getPath()
	{
	    return path;
	}
	
	public boolean hasSection()
	{
	    if (section != null) 
	        return true;
	    return false;
	}
	
	public String getSection() {
	    return section;
	}
	
	/**
	 * Passes an empty immutable map; setParameterMap copies it into a new HashMap, so setParameter
	 * can still add entries afterwards.
	 */
	public void parse(String path) throws IntegrationServiceURIException {
        Map<String, String[]> empty = Collections.emptyMap();
        parse(path, empty);
    }
	
    /**
     * Fills the fields from one path plus its query parameters. Every exception raised inside,
     * checked or not, is logged at debug level and rethrown as IntegrationServiceURIException.
     * Fields assigned before the failure keep their new values.
     */
    @Override
    public void parse(String path, Map<String, String[]> parameterMap) throws IntegrationServiceURIException {
        // Kept raw for getPath, equals and the PROJECTS form of toString.
        this.path = path;
	    
	    // Parameters are set before the branches because the history branch reads its resource
	    // path from them.
	    setParameterMap(parameterMap);
	    
		// OK, let's tear this thing apart
		StringTokenizer st = new StringTokenizer(this.path, "/");    //$NON-NLS-1$
		
		// Holds the alias as written in the path, before urlEncode; the fallback lookup below
		// builds its '+' form from it.
		String originalUncodedAlias = null;
		
		try {
			// StringTokenizer skips empty tokens, so a leading '/' or a doubled slash is ignored;
			// an empty path throws NoSuchElementException, which ends up as
			// IntegrationServiceURIException.
			String sURIKind = st.nextToken();
			
            if (sURIKind.equals(REQUEST_TYPE_HISTORY))
            {
			    requestType = RequestType.HISTORY;

			    // The history branch takes the resource path from a parameter, not from the URL
			    // path. If none of the three keys is present, the NullPointerException on
			    // resourcePaths[0] is wrapped by the catch below.
			    String[] resourcePaths = this.parameterMap.get("http://www.w3.org/1999/02/22-rdf-syntax-ns#about"); //$NON-NLS-1$
			    if (resourcePaths == null) {
			    	// fall back to the about URI with a single slash after the scheme
			    	resourcePaths = this.parameterMap.get("http:/www.w3.org/1999/02/22-rdf-syntax-ns#about"); //$NON-NLS-1$
			    }
			    if (resourcePaths == null) {
			    	resourcePaths = this.parameterMap.get("resourceId"); //$NON-NLS-1$
			    }
			    
			    // Example: "resources/My Proj/testcase/a/b" gives alias "My+Proj", type "testcase"
			    // and id "a/b".
			    StringTokenizer resourcePathSt = new StringTokenizer(resourcePaths[0], "/"); //$NON-NLS-1$
			    resourcePathSt.nextToken(); // skip store "resources"
			    
			    originalUncodedAlias = resourcePathSt.nextToken();
			    projectAlias = urlEncode(originalUncodedAlias);
			    
			    this.resourceType = resourcePathSt.nextToken();
			    
			    if (resourcePathSt.hasMoreTokens()) {
			        // nextToken("") switches to an empty delimiter set, so the whole remainder
			        // comes back as one token with its leading '/', which substring(1) drops;
			        // inner slashes of the id survive.
			        this.id = resourcePathSt.nextToken("").substring(1);  // NOSONAR
	            }
			} else if (sURIKind.equals(REQUEST_TYPE_RESOURCES)) {			    
				// The second segment is an alias only when more segments follow.
				// "/resources/testcase" sets type "testcase" and leaves projectAlias as it was.
				// "/resources/json/P/testcase" sets isJson, alias "P" and type "testcase", and
				// "/resources/P" alone becomes a SCHEMA request.
				String resourceScope = st.nextToken();
				if (st.hasMoreTokens()) { // /resources/<project-alias>/<artifact-type>/...
				    originalUncodedAlias = resourceScope;
					if (originalUncodedAlias.equals(REQUEST_TYPE_JSON)) {
					    isJson = true;
	                    originalUncodedAlias = st.nextToken();
	                }
	                projectAlias = urlEncode(originalUncodedAlias);
	                
	                if (!st.hasMoreTokens()) {  // /resources/<alias>
	                    requestType = RequestType.SCHEMA;
	                } else {
    		            requestType = RequestType.RESOURCES;
    		            this.resourceType = st.nextToken();
    		            if (st.hasMoreTokens()) {  // /resources/<alias>/<type>/<uuid>
    		                // Same remainder read as in the history branch, so
    		                // "/resources/P/testcase/x/y" gives id "x/y".
    		                this.id = st.nextToken("").substring(1); //$NON-NLS-1$
                        }
	                }
				} else { // /resources/<artifact-type>/
					requestType = RequestType.RESOURCES;
					this.resourceType = resourceScope;
				}
				
				// Redirection is only picked up for resources requests; getRedirection later
				// rewrites the URL with it.
				String[] redirects = this.parameterMap.get("redirect");  //$NON-NLS-1$
				if (redirects != null && redirects.length > 0) {
		            redirect = redirects[0];
		        }
			} else if (sURIKind.equals(REQUEST_TYPE_PROJECT)) {
			    requestType = RequestType.PROJECT;
		        // A missing alias or settings segment throws NoSuchElementException, which the
		        // catch wraps like the explicit check below.
		        originalUncodedAlias = st.nextToken();
		        projectAlias = urlEncode(originalUncodedAlias);
		        String settingsString = st.nextToken();
		        if( ! REQUEST_TYPE_SETTINGS.equals(settingsString) ) {
		            throw new IntegrationServiceURIException("Invalid URL.  Project URL must contain setting token."); 
		        }
		        resourceType = settingsString;
		        if (st.hasMoreTokens()) { // /project/<alias>/settings/<id>...
					// Joining the remaining tokens drops empty segments, so
					// "/project/P/settings/a//b" yields id "a/b", unlike the remainder read used
					// by the resources branch.
					StringBuilder buffer = new StringBuilder();
					buffer.append(st.nextToken());
					while(st.hasMoreTokens()) {
						buffer.append("/");
						buffer.append(st.nextToken());
					}
					this.id = buffer.toString();
	            }		        
			} else if (sURIKind.equals(REQUEST_TYPE_PROJECTS)) {
			    requestType = RequestType.PROJECTS;
				resourceType = sURIKind;
				if (st.hasMoreTokens()) {
					// The whole remainder is both the id and the alias: "/projects/My Proj" gives
					// id "My Proj" and alias "My+Proj", and that id still has to pass the
					// external-id check below.
					this.id = st.nextToken("").substring(1); //$NON-NLS-1$
					originalUncodedAlias = this.id;
					projectAlias = urlEncode(originalUncodedAlias);
				}				
			} else if (sURIKind.equals(REQUEST_TYPE_SCHEMA)) {
	            requestType = RequestType.SCHEMA;
	            if (st.hasMoreTokens()) {
	                // Schema ids are rebuilt from all remaining segments joined by '/', so empty
	                // segments drop out as in the project branch.
	                StringBuilder buffer = new StringBuilder();
	                buffer.append(st.nextToken());
	                while (st.hasMoreTokens()) {
	                    buffer.append("/");
	                    buffer.append(st.nextToken());
	                }
	                this.id = buffer.toString();
	            }
	        } else if (sURIKind.equals(REQUEST_TYPE_ATTACHMENT)) {	
	        	requestType = RequestType.ATTACHMENT;
	        	resourceType = REQUEST_TYPE_ATTACHMENT;
	            
	        	// Only the next segment is read; any further segments are ignored.
	        	if (st.hasMoreTokens()) { // /attachment/<id>
					this.id = st.nextToken();
                }
	        } else if (sURIKind.equals(REQUEST_TYPE_UUID)) {
	        	requestType = RequestType.UUID;
	        } else if (sURIKind.equals(REQUEST_TYPE_PROCESS_INFO)) {
	        	requestType = RequestType.PROCESS_INFO;
				// At least one segment must follow. With one segment it is the resource type; with
				// two, the first becomes the encoded alias, and segments after the second are
				// ignored.
				String nextToken = st.nextToken();
				if (st.hasMoreTokens()) { // /process-info/<token-1>/<token-2> - project alias and category id
                    projectAlias = urlEncode(nextToken);
                    resourceType = st.nextToken();
                    
                } else { // /process-info/<resourceType> - resourceType is the category id here
                    resourceType = nextToken;
                }
	        } else {
	            throw new IntegrationServiceURIException("Invalid URL.  Unrecognized format.");  //$NON-NLS-1$
	        }
			
			// Looks the alias up in the shared cache first, then again under the lock so that
			// concurrent parsers of the same alias call the alias service once, and only then asks
			// the service.
			if (projectAlias != null) {
				this.projectAreaHandle = projectAreaCache.get(projectAlias);
				if (this.projectAreaHandle == null) {
					synchronized (projectAreaCache) {
						this.projectAreaHandle = projectAreaCache.get(projectAlias);
						if (this.projectAreaHandle == null) {
				            try {
								this.projectAreaHandle = asvc.getProjectAreaByAlias(projectAlias);
							} catch (TeamRepositoryException e) {
								// Retry with spaces in the alias replaced by '+'
								String savedAlias = projectAlias;
								// Example: alias "A&B C" is tried as "A%26B+C" and then as
								// "A&B+C". The '+' form is cached either way, the encoded form
								// only when the '+' form had to be fetched, and projectAlias keeps
								// the '+' form.
								projectAlias = originalUncodedAlias.replaceAll(" ", "\\+"); //$NON-NLS-1$ //$NON-NLS-2$
								projectAreaHandle = projectAreaCache.get(projectAlias);
								if (projectAreaHandle == null) {
									// If this lookup also throws, the exception leaves the
									// synchronized block and is wrapped by the outer catch.
									projectAreaHandle = asvc.getProjectAreaByAlias(projectAlias);
									projectAreaCache.put(savedAlias, projectAreaHandle);
								}	
							}
							projectAreaCache.put(projectAlias, this.projectAreaHandle);
						}
					}
				}
			}

			if (id != null) // NOSONAR
			{
				// getBytes uses the platform default charset, so a non-ASCII character can count
				// for more than one byte: 250 ASCII characters pass, 251 fail. The
				// IllegalArgumentException is wrapped by the catch below.
				int idLength = id.getBytes().length;
				if (idLength>250) 
				{
					throw new IllegalArgumentException(new StringBuilder().append("byte length of id (").append(idLength).append(") exceeds maximum byte length allowed by database (250)").toString()); //$NON-NLS-1$
				}
				// indexOf finds the URN prefix anywhere in id, not only at its start; with type
				// "testcase", an id made of that prefix followed by "42" gives internalId "42".
				// getPrefix depends on resourceType, so this check must come after the branch set
				// it.
				int beginIndex = id.indexOf(getPrefix());
				if (beginIndex != -1)
				{				
					// found internal ID substring in our ID string
					internalId = id.substring(beginIndex + getPrefix().length());
				} else if (!Util.isValidExternalId(id)) {
					throw new IntegrationServiceURIException("Invalid External Id");  //$NON-NLS-1$
				}					
			}
			// Checked on the decoded value, so "%2A" arrives as "*" and passes, while "ab" is
			// rejected.
			String[] wildcards = this.parameterMap.get("wildcard"); //$NON-NLS-1$
            if (wildcards != null && wildcards.length > 0) {
                if (wildcards[0].length() != 1) {
                    throw new IntegrationServiceURIException("The wildcard must be exactly one character");  //$NON-NLS-1$
                }
            }
		} catch(Exception e)
		{
			if (log.isDebugEnabled()) {
				log.debug("invalid URI "+path, e); //$NON-NLS-1$
			}
			throw new IntegrationServiceURIException(e);
		}
	}

	/**
	 * Builds the URN prefix for the current resourceType, ending in "<type>:"; with a null type
	 * the text "null" is embedded.
	 */
	protected String getPrefix()
	{
		StringBuilder prefix = new StringBuilder();
	    prefix.append("urn:com.ibm.rqm:");
	    prefix.append(resourceType);
        prefix.append(":");
	    
	    return prefix.toString();
	}
	
	@Override
	public String getInternalId() {
		return internalId;
	}
	
	@Override
	public boolean hasId() {
		if (id != null) {
			return true;
		}
		return false;
	}
	
	public boolean hasArtifactType() {
		if (resourceType != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public String getId() {
		return id;
	}
	
	/**
	 * Applies the same prefix and external-id rules as parse but throws IllegalArgumentException
	 * instead; the prefix comes from the current resourceType, so set that first. When the new id
	 * has no prefix, internalId is left as it was; null clears both.
	 */
	public void setId(String id) {
		if (id != null)
		{
			int beginIndex = id.indexOf(getPrefix());
			if (beginIndex != -1) {
				this.internalId = id.substring(beginIndex + getPrefix().length());
			}
			else if (!Util.isValidExternalId(id)) {
				throw new IllegalArgumentException("Invalid External Id");  //$NON-NLS-1$
			}
			
			this.id = id;
		}
		else
		{
			this.internalId = null;
			this.id = null;
		}
	}
	
	/**
	 * An empty internalId counts as absent, which happens when id ends exactly with the prefix;
	 * toString then prints the whole id.
	 */
	@Override
	public boolean hasInternalId()
	{
		if (internalId != null && internalId.length()>0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Create an IIntegrationServiceURI the given artifact link.
	 */
	public IIntegrationServiceURI resolve(IArtifactLink link) throws IntegrationServiceURIException {
		IntegrationServiceURI copy = new IntegrationServiceURI(this);
		try {
		    // For a PROJECTS request the link target is parsed as a complete path; otherwise it is
		    // placed under "resources/<alias>/". The alias is decoded first because parse encodes
		    // it again: alias "My+Proj" and target "testcase/42" become "resources/My
		    // Proj/testcase/42", which parses back to alias "My+Proj".
		    if (requestType == RequestType.PROJECTS) {
                copy.parse(link.getLinkTargetURI());
            }
		    else 
		    {
    			StringBuilder sb = new StringBuilder();
    			sb.append(REQUEST_TYPE_RESOURCES);
    			sb.append("/");
    			
    			if (projectAlias != null) {
    				sb.append(URLDecoder.decode(projectAlias,"UTF-8"));
    				sb.append("/");
    			}
    
    			sb.append(link.getLinkTargetURI());
    			
    			copy.parse(sb.toString());
    		}
		} catch (UnsupportedEncodingException e) {
		    throw new IntegrationServiceURIException(e);
		}
		
		return copy;
	}
	
	
	/**
	 * Create an IIntegrationServiceURI from the given URL.
	 */
	public IIntegrationServiceURI resolve(URL url) throws IntegrationServiceURIException {
		return resolveWithPath(url, null);
	}
	
	/**
	 * Create an IIntegrationServiceURI from the given URL, checking the resource type against validPath if it is set.
	 */
	public IIntegrationServiceURI resolveWithPath(URL url, String validPath) throws IntegrationServiceURIException {
		// Keeps only what follows the service marker segment and its '/', e.g.
		// ".../<marker>/resources/P/testcase/1" becomes "resources/P/testcase/1".
		String path = url.getPath();
		int index = path.indexOf("com.ibm.rqm.integration.service.IIntegrationService");
		if (index > -1 && path.length() > index+1) {
			path = path.substring(index+"com.ibm.rqm.integration.service.IIntegrationService".length() + 1);
		}

		if (validPath != null && validPath.length() > 0) {
			// validPath is compared with the third segment, which for "resources/<alias>/<type>"
			// is the type.
			String[] pathElements = path.split("/"); //$NON-NLS-1$
			if (!validPath.equals(pathElements[2])) {
				String message = MessageFormat.format(Messages.getClientString("IntegrationServiceURI.0"), new Object[]{validPath, path}); //$NON-NLS-1$
				if (log.isTraceEnabled()) {
					log.trace(message);
				}
				throw new IntegrationServiceURIException(message);
			}
		}

		IntegrationServiceURI copy = new IntegrationServiceURI(this);
		// Parameters of this instance go in first and the URL's parameters are added over them, so
		// a key present in both takes the URL's values.
		Map<String, String[]> paramMap = new HashMap<String, String[]>();
		if (parameterMap != null) {
			paramMap.putAll(parameterMap);
		}
		paramMap.putAll(URLUtil.resolveParameterMap(url));
		// Either call has parse copy the map into a new HashMap, so the copy never shares the
		// merged map.
		if(!paramMap.isEmpty()) {
			copy.parse(path, paramMap);
		}else {
			copy.parse(path);
		}
		
		return copy;
	}
	

    public IIntegrationServiceURI resolve(URI uri) throws IntegrationServiceURIException
    {
	    // A relative URI is resolved against toURI() of this instance before parsing:
	    // "../testcase/42" against ".../resources/P/defect/7" gives ".../resources/P/testcase/42".
	    if (uri.isAbsolute()) {
	        return _resolve(uri);
	    } else {
	        return _resolve(this.toURI().resolve(uri));
	    }
    }

    private IIntegrationServiceURI _resolve(URI uri) throws IntegrationServiceURIException 
    {   
        try {
            IIntegrationServiceURI newIURI = new IntegrationServiceURI(this);
            Map<String, String[]> parameterMap = URLUtil.resolveParameterMap(uri);
            String path = extractIntegrationServicePath(uri);
            newIURI.parse(path, parameterMap);
            return newIURI;
        } catch (Exception e) {
            throw new IntegrationServiceURIException("an error occurred while trying to resolve the URI: " + uri + "\n" +
            		"from the IIntegrationServiceURI: " + this, e);
        }
    }
    
    /**
     * Parse out everything after com.ibm.rqm.integration.service.IIntegrationService from the uri.
     * 
     * @param uri - the URI to parse
     * @return the request part of the URI
     * @throws IntegrationServiceURIException 
     */
    private String extractIntegrationServicePath(URI uri) throws IntegrationServiceURIException {
    	// The raw path keeps percent escapes and the decoded path does not; the marker index found
    	// in the raw path is reused on the decoded one, so both must have the same length up to
    	// the marker.
    	final String integrationServicePathRaw = uri.getRawPath(); // NOSONAR
    	final String integrationServicePathDecoded = uri.getPath();
    	final int index = integrationServicePathRaw.indexOf("com.ibm.rqm.integration.service.IIntegrationService");
    
    	if (index != -1 && integrationServicePathRaw.length() >= index + 1) {
    		final StringBuilder pathWithDecodedAlias = new StringBuilder();
    		final String pathRaw = integrationServicePathRaw.substring(index + "com.ibm.rqm.integration.service.IIntegrationService".length() + 1);
    		final String[] partsRaw = pathRaw.split("/"); // NOSONAR

    		final String pathDecoded = integrationServicePathDecoded.substring(index + "com.ibm.rqm.integration.service.IIntegrationService".length() + 1);
    		final String[] partsDecoded = pathDecoded.split("/"); // NOSONAR

    		for (int partNum = 0; partNum < partsRaw.length; partNum++) {
    			if (partNum == 1) {
    				try { // Whatever value is in the 1th index is the alias for the resource and thus should be decoded.
    					// URLDecoder also turns '+' into a space, while the other segments come
    					// from URI.getPath, which leaves '+' alone: raw
    					// "resources/My+Proj/testcase/a+b" becomes "resources/My
    					// Proj/testcase/a+b".
    					pathWithDecodedAlias.append(URLDecoder.decode(partsRaw[partNum], "UTF-8"));
    				} catch (UnsupportedEncodingException e) {
    					throw new RuntimeException(e);
    				}
    			} else {
    				pathWithDecodedAlias.append(partsDecoded[partNum]);
    			}
    			// if not at the destination, add the path separator (i.e. '/')
    			if (partNum < partsRaw.length - 1) {
    				pathWithDecodedAlias.append('/');
    			}
    		}

    		return pathWithDecodedAlias.toString();
    	}
    	throw new IntegrationServiceURIException("the given URI ("+uri+") is not valid.  Either the 'path' "
    			+ "of the URI does not begin with " + "com.ibm.rqm.integration.service.IIntegrationService" + " or " 
    			+ "there is no path following it.");
    }
    
	/**
	 * An empty id makes the link target "<type>/", which, with an alias present, parses with no
	 * id.
	 */
	public IIntegrationServiceURI resolve(String resourceType) throws IntegrationServiceURIException {
		return resolve(resourceType, "");
	}
	
	@Override
	public IIntegrationServiceURI resolve(String resourceType, String resourceId) throws IntegrationServiceURIException {
		// The type serves as both link relation and first segment of the target;
		// resolve(IArtifactLink) then adds the resources prefix and this instance's alias.
		ArtifactLink link = new ArtifactLink();
		link.setRelation(resourceType);
		link.setLinkTargetURI(resourceType+"/"+resourceId);

		return resolve(link);
	}

	public IIntegrationServiceURI resolveWithConfiguration(String resourceType, String resourceId, UUID configurationId) throws IntegrationServiceURIException {
		return null;
	}
	
	/**
	 * Returns the handle held by this instance; nothing is fetched here.
	 */
	@Override
	public IProjectAreaHandle getProjectArea() throws TeamRepositoryException {
		return projectAreaHandle;
	}
	
	@Override
	public IProjectAreaHandle getProjectAreaHandle() {
		return projectAreaHandle;
	}
	
	/**
	 * The alias is asked of the service every time, but the cache gains an entry only when the
	 * alias is not yet a key, so an existing entry keeps its handle. A null handle clears the
	 * alias.
	 */
	@Override
	public void setProjectAreaHandle(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		this.projectAreaHandle = projectAreaHandle;
		projectArea = null;
		if (projectAreaHandle != null) {
			
			this.projectAlias =  asvc.getProjectAreaAlias(projectAreaHandle);
			synchronized (projectAreaCache) {
				if (!projectAreaCache.containsKey(projectAlias)) {
					projectAreaCache.put(projectAlias, projectAreaHandle);
				}
			}
		} else {
			this.projectAlias = null;
		}
	}
	
	@Override
	public String getProjectAlias() {
		return projectAlias;
	}

	/**
	 * The alias is stored as given, without the URL encoding parse applies, and the service is
	 * asked on every call; the cache only gains the entry when the key is new. A value
	 * StringUtils.isSet rejects clears both alias and handle.
	 */
	public void setProjectAlias(String projectAlias) throws TeamRepositoryException {
		if (StringUtils.isSet(projectAlias)) {
			this.projectAlias = projectAlias;
			projectAreaHandle = asvc.getProjectAreaByAlias(projectAlias);
			synchronized (projectAreaCache) {
				if (!projectAreaCache.containsKey(projectAlias)) {
					projectAreaCache.put(projectAlias, projectAreaHandle);
				}
			}
		} else {
			this.projectAlias = null;
			this.projectAreaHandle = null;
		}
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}
	
	@Override
	public String toString() {
	    // toString(false) never adds a query, so the revision always starts it with '?'.
	    String result = toString(false);
	    if (this.revision != null) {
	    	result += "?revision=" + this.revision; //$NON-NLS-1$
	    }
	    return result;
	}
	
	/**
	 * Produces one of three shapes. Without requestURL the result is "../<type>/<id>", with the
	 * URN prefix plus internalId in place of id when there is an internal id; alias and parameters
	 * are left out. With requestURL, PROJECTS requests echo the raw path and HISTORY requests
	 * become "<prefix>/history?resourceId=resources/<alias>/<type>/<id>". All others become
	 * "<prefix>/resources/[<alias>/]<type>[/<id>]".
	 */
	@Override
	public String toString(boolean includeParameters)
	{
		StringBuilder url = new StringBuilder();
		if (requestURL == null) 
		{
			url.append("../");                  //$NON-NLS-1$
			url.append(getResourceType());
			url.append("/");                    //$NON-NLS-1$
			if (hasInternalId()) 
			{
				url.append(getPrefix());
				url.append(getInternalId());
			} 
			else 
			{
				url.append(getId());
			}
		} 
		else if (requestType == RequestType.PROJECTS)
		{
	        final int loc = requestURL.indexOf("com.ibm.rqm.integration.service.IIntegrationService");
	        // A marker at position 0 adds no prefix, and the result then starts with '/'.
	        if (loc > 0)
	        {
	    		String prefix = requestURL.substring(0, loc + "com.ibm.rqm.integration.service.IIntegrationService".length());
	    		url.append(prefix);
	        }
		    url.append("/");
		    url.append(getPath());
		} 
		else if (requestType == RequestType.HISTORY) 
		{
	        final int loc = requestURL.indexOf("com.ibm.rqm.integration.service.IIntegrationService");
	        if (loc > 0)
	        {
	    		String prefix = requestURL.substring(0, loc + "com.ibm.rqm.integration.service.IIntegrationService".length());
	    		url.append(prefix);
	        }
		    url.append("/");
		    url.append(REQUEST_TYPE_HISTORY);
		    url.append("?");
		    url.append("resourceId");
		    url.append("=");
		    url.append(REQUEST_TYPE_RESOURCES);
		    url.append("/");
		    // Spaces in the alias become '+'. An alias from parse has none, since urlEncode
		    // already turned them into '+', but one set through setProjectAlias may. The history
		    // shape needs a non-null alias.
		    url.append(projectAlias.replaceAll(" ", "+")); //$NON-NLS-1$ //$NON-NLS-2$
		    url.append("/");
		    url.append(resourceType);
		    if (hasInternalId()) 
		    {
		        url.append("/");
		        url.append(getPrefix());
		        url.append(getInternalId());  
		    }
		    else if (getId() != null)
		    {
		        url.append("/");
		        url.append(getId());
		    }
			
		} 
		else 
		{
	        final int loc = requestURL.indexOf("com.ibm.rqm.integration.service.IIntegrationService");
	        if (loc > 0)
	        {
	    		String prefix = requestURL.substring(0, loc + "com.ibm.rqm.integration.service.IIntegrationService".length());
	    		url.append(prefix);
	        }
		    url.append("/");
		    url.append(REQUEST_TYPE_RESOURCES);
		    url.append("/");
		    if (projectAlias != null) 
		    {
		        url.append(projectAlias.replaceAll(" ", "+")); //$NON-NLS-1$ //$NON-NLS-2$
		        url.append("/");
		    }
		    url.append(resourceType);
		    if (hasInternalId()) 
		    {
		        url.append('/');
		        url.append(getPrefix());
		        url.append(getInternalId());
		    } 
		    else if (getId() != null) 
		    {
		        url.append('/');
		        url.append(getId());
		    }
	
		    // Parameters follow HashMap iteration order, and blank values are skipped. Each name
		    // and value is URL-encoded, so {"fields": ["a b"]} adds "?fields=a+b", and a name with
		    // several values repeats once per value.
		    if (includeParameters && parameterMap != null)
		    {
		    	boolean parameterIncluded = false;
		    	
		        for (String parameterName : parameterMap.keySet()) {
		            if (parameterName != null) {
		                String[] parameterValues = parameterMap.get(parameterName);
		                if (parameterValues != null) {
		                    for (String parameterValue : parameterValues) {
		                        if (parameterValue != null && parameterValue.trim().length() > 0) {
		                            if (parameterIncluded) {
		                                url.append('&');
		                            } else {
		                                url.append('?');
		                            }
		                            url.append(urlEncode(parameterName));
		                            url.append('=');
		                            url.append(urlEncode(parameterValue));
		                            parameterIncluded = true;
		                        }
		                    }
		                }
		            }
		        }
	        }
		}
		
		return url.toString();
	}
	
	public URI toURI() throws IntegrationServiceURIException {
		Map<String, String[]> empty = Collections.emptyMap();
		return toURI(empty);
	}
	
	public URI toURI(java.util.Map<String,String[]> requestParameters) throws IntegrationServiceURIException {
	    try {
    		// The whole URL, parameters included, is decoded once and split at '?'. Its path and
    		// query are re-encoded below with URIUtil, so a value held as "a b" ends up as "a%20b"
    		// in the URI's query.
    		String[] href = URLDecoder.decode(toString(true), "UTF-8").split("\\?"); //$NON-NLS-1$
    		StringBuilder queryBuilder = null;
    		if (href.length > 1 && ! href[1].isEmpty()) {
    			queryBuilder = new StringBuilder(href[1]);
    		}
    		else {
    			queryBuilder = new StringBuilder();
    		}
    		
    		// Extra request parameters are appended after those of this instance with only their
    		// first value and without encoding of their own; each array must hold at least one
    		// value.
    		for (String key : requestParameters.keySet()) {
    		    if (queryBuilder.length() > 0) {
    		        queryBuilder.append("&"); //$NON-NLS-1$
    		    }
    		    String value = requestParameters.get(key)[0];
    		    queryBuilder.append(key).append("=").append(value); //$NON-NLS-1$
    		}

    		StringBuilder builder = new StringBuilder(URIUtil.encodePath(href[0]));

    		if (queryBuilder.length() > 0) {
    			builder.append("?").append(URIUtil.encodeQuery(queryBuilder.toString())); //$NON-NLS-1$
    		}
    		// URI.create throws IllegalArgumentException on a bad result, which the catch wraps
    		// like every other failure.
    		return  URI.create(builder.toString());
	    } 
	    catch (Exception e) 
	    {
	        throw new IntegrationServiceURIException(e);
	    } 
	}
	
	public IIntegrationServiceURI resolveHref(String href) throws IntegrationServiceURIException {		
		return resolveHrefWithPath(href, null);
	}

	/**
	 * An href that java.net.URL accepts goes through resolveWithPath; anything else is read as
	 * "[../]<type>/<id>[?<key>=<value>]".
	 */
	public IIntegrationServiceURI resolveHrefWithPath(String href, String validPath) throws IntegrationServiceURIException {		
		if (log.isTraceEnabled()) {
            log.trace("ENTRY:" + IIntegrationServiceURI.class + ":resolveHref(" + href + ")");//$NON-NLS-1$ //$NON-NLS-2$
		}

		IIntegrationServiceURI integrationServiceUri;
		
		URL url = null;
		try {
			url = new URL(href);
		} catch (MalformedURLException e) {
			log.debug(e);
		}
		
		if (url != null) {
			integrationServiceUri = resolveWithPath(url, validPath);
		} else {	
			// Example: "../testcase/42?revision=3" gives type "testcase", id "42" and the
			// parameter revision=3.
			if (href.startsWith("../") && href.length() > 3) {
				href = href.substring(3);
			}
			int index = href.indexOf("/");
			
			// A slash at index 0 or 1, or none at all, means a type of at most one character,
			// which is rejected.
			if (index <= 1) {
				if (log.isTraceEnabled()) {
		            log.trace("EXIT:"+IIntegrationServiceURI.class+":resolveHref(" + href + ")");//$NON-NLS-1$ //$NON-NLS-2$
				}
				throw new IntegrationServiceURIException("malformed href:"+href);//$NON-NLS-1$
			}
			String type = href.substring(0, index);
			if (validPath != null && validPath.length() > 0) {
				if (!validPath.equals(type)) {
					String message = MessageFormat.format(Messages.getClientString("IntegrationServiceURI.0"), new Object[]{validPath, type}); //$NON-NLS-1$
					if (log.isTraceEnabled()) {
						log.trace(message);
					}
					throw new IntegrationServiceURIException(message);
				}
			}

			String id = href.substring(index + 1);
			int indexQuestion = id.indexOf('?');
			String params = null;
			if (indexQuestion >= 0) {
				params = id.substring(indexQuestion + 1);
				id = id.substring(0, indexQuestion);
			}
			integrationServiceUri = resolve(type, id);

			// Only one key=value pair is read: a query of four characters or fewer, such as
			// "a=bc", is ignored, and for "a=1&b=2" the key is "a" and the value "1&b=2". The
			// value is stored undecoded by setParameter.
			if (params != null && params.length() > 4) {
				int indexEqual = params.indexOf('=');
				if (indexEqual > 0) {
					String key = params.substring(0, indexEqual);
					String value = params.substring(indexEqual + 1);
					integrationServiceUri.setParameter(key, value);
				}
			}
		}
		if (log.isTraceEnabled()) {
            log.trace("EXIT:"+IIntegrationServiceURI.class+":resolveHref(" + href + ")");//$NON-NLS-1$ //$NON-NLS-2$
		}
		return integrationServiceUri;
	}

	/**
	 * Compares id, internalId, path, alias, request type and resource type; parameters, the JSON
	 * flag and the project-area handle are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		IntegrationServiceURI uri = (IntegrationServiceURI)obj;
		if (!Objects.equals(id, uri.id)) {
			return false;
		}
		if (!Objects.equals(internalId, uri.internalId)) {
			return false;
		}
		if (!Objects.equals(path, uri.path)) {
			return false;
		}
		if (!Objects.equals(projectAlias, uri.projectAlias)) {
			return false;
		}
		if (requestType != uri.requestType) {
			return false;
		}
		if (!Objects.equals(resourceType, uri.resourceType)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Compares the item ids of both project-area handles and throws when they differ; both handles
	 * must be set.
	 */
	public void sameProjectArea(IIntegrationServiceURI uri) throws IntegrationServiceURIException {
		UUID projectArea1 = this.projectAreaHandle.getItemId();
		UUID projectArea2 = uri.getProjectAreaHandle().getItemId();
		if (!projectArea1.equals(projectArea2)) {
			throw new IntegrationServiceURIException("references between resources in different project areas: "+projectArea1+" "+projectArea2); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Return the value of the specified parameter
	 * 
	 * @param name Parameter's name
	 * @return Parameter's value, null if it is not set.
	 */
	@Override
	public String getParameter(String name) {
    	String value = null;
    	if (parameterMap != null) {
    		String[] params = parameterMap.get(name);
    		if (params!=null && params.length>0) {
    			// Only the first value of a multi-valued parameter is returned.
    			value = params[0];
    		}
    	}
    	return value;
    }
	
	/**
	 * Returns the map's own array, so changing its elements changes the stored parameter.
	 */
	public String[] getParameters(String name) {
    	String[] values = null;
    	if (parameterMap != null) {
    		values = parameterMap.get(name);
    	}
    	return values;
    }
	
	/**
	 * Replaces every value of the key with one value, stored as given without URL decoding;
	 * options an accessor already cached do not change.
	 */
	@Override
	public void setParameter(String key, String value) {
		if (parameterMap==null) {
			parameterMap = new HashMap<String,String[]>(); 
		}
		parameterMap.put(key, new String[] {value});
	}
	
    /**
     * The map is copied and its values are URL-decoded once here, into new arrays, so the
     * caller's map and value arrays are left as they were.
     */
    private void setParameterMap(Map<String, String[]> parameterMap) {
        if (parameterMap != null) {
            this.parameterMap = new HashMap<String, String[]>(parameterMap);
            for (Map.Entry<String, String[]> parameterMapEntry : this.parameterMap.entrySet()) {
                String[] parameterMapValues = parameterMapEntry.getValue();
                if (parameterMapValues != null) {
                    parameterMapValues = parameterMapValues.clone();
                    parameterMapEntry.setValue(parameterMapValues);
                    for (int i = 0; i < parameterMapValues.length; i++) {
                        parameterMapValues[i] = urlDecode(parameterMapValues[i]);
                    }
                }
            }
        } else {
            this.parameterMap = null;
        }
    }
    
    /**
     * Values are decoded in place in the caller's array, and that array itself is stored. A map
     * that is not a HashMap is first copied into one so put works whatever map was installed
     * before. A null key or an empty array changes nothing.
     */
    protected void setParameters(String key, String[] values) {
        if (key != null && values != null && values.length != 0) {
            for (int i = 0; i < values.length; i++) {
                values[i] = urlDecode(values[i]);
            } 

            if (!(parameterMap instanceof HashMap)) {
                parameterMap = new HashMap<String, String[]>(parameterMap);
            }
            parameterMap.put(key, values);
        }
    }

	@Override
	public boolean isJsonRequest() {
		return isJson;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case and does not trim, so "yes",
	 * "1" and " true" all give false; the same holds for every option below that parses a Boolean.
	 */
	@Override
	public boolean isDraft() {
		if (this.isDraft == null) {
			String draftParameterValue = getParameter("draft"); //$NON-NLS-1$
			if (draftParameterValue != null && draftParameterValue.trim().length() > 0) {
				this.isDraft = Boolean.parseBoolean(draftParameterValue);
			} else {
				this.isDraft = false;
			}
		}
		return this.isDraft;
	}
	
	/**
	 * With no explicit value, the default is true when a fields parameter or ETL mode is present;
	 * evaluating it may fill the cached fields and ETL-mode values.
	 */
	public boolean isCalmLinksRequest() {
		if (this.isCalmLinksRequest == null) {
			String calmLinksParameterValue = getParameter("calmlinks"); //$NON-NLS-1$
			if (calmLinksParameterValue != null && calmLinksParameterValue.trim().length() > 0) {
				this.isCalmLinksRequest = Boolean.parseBoolean(calmLinksParameterValue);
			} else if (getFields() != null || isEtlMode()) {
			    //if fields parameter or etlmode parameter is set, default value is true
			    this.isCalmLinksRequest = true;
			} else {
				this.isCalmLinksRequest = false;
			}
		}
		return this.isCalmLinksRequest;
	}
	
	/**
	 * Without an explicit value the default follows ETL mode.
	 */
	@Override
	public boolean isOslcLinksRequest() {
		if (this.isOslcLinksRequest == null) {
			String oslcLinksParameterValue = getParameter("oslclinks"); //$NON-NLS-1$
			if (oslcLinksParameterValue != null && oslcLinksParameterValue.trim().length() > 0) {
				this.isOslcLinksRequest = Boolean.parseBoolean(oslcLinksParameterValue);
			} else if (isEtlMode()) {
				//if etlmode parameter is set, default value is true
				this.isOslcLinksRequest = true;
			} else {
				this.isOslcLinksRequest = false;
			}
            
		}
		return this.isOslcLinksRequest;
	}
	
	@Override
	public boolean isIncludeArchived() {
		if (this.isIncludeArchiveRequest == null) {
			String includeArchiveParameterValue = getParameter("includeArchived"); //$NON-NLS-1$
			if (includeArchiveParameterValue != null && includeArchiveParameterValue.trim().length() > 0) {
				this.isIncludeArchiveRequest = Boolean.parseBoolean(includeArchiveParameterValue);
			} else {
				this.isIncludeArchiveRequest = false;
			}
		}
		return this.isIncludeArchiveRequest;
	}
	
	public boolean isDeleteArchived() {
		if (this.isDeleteArchived == null) {
			String deleteArchiveParameterValue = getParameter("deleteArchived"); //$NON-NLS-1$
			if (deleteArchiveParameterValue != null && deleteArchiveParameterValue.trim().length() > 0) {
				this.isDeleteArchived = Boolean.parseBoolean(deleteArchiveParameterValue);
			} else {
				this.isDeleteArchived = false;
			}
		}
		return this.isDeleteArchived;
	}
	
	/**
	 * Any non-blank value other than "descending" gives false even in ETL mode, e.g. "DESC"; only
	 * a missing or blank value falls back to ETL mode.
	 */
	@Override
	public boolean isSortDescending() {
		if (this.isSortDescending == null) {
			String sortParameterValue = getParameter("sort"); //$NON-NLS-1$
			if (sortParameterValue != null && sortParameterValue.trim().length() > 0) {
				this.isSortDescending = REQUEST_TYPE_DESCENDING.equalsIgnoreCase(sortParameterValue);
			} else if (isEtlMode()) {
				//if etlmode parameter is set, default value is true
				this.isSortDescending = true;
			} else {
				this.isSortDescending = false;
			}
		}
		
		return this.isSortDescending.booleanValue();
	}
	
	public boolean isNoSteps() {
		if (this.isNoSteps == null) {
			String noStepsParameterValue = getParameter("nosteps"); //$NON-NLS-1$
			if (noStepsParameterValue != null && noStepsParameterValue.trim().length() > 0) {
				this.isNoSteps = Boolean.parseBoolean(noStepsParameterValue);
			} else {
				this.isNoSteps = false;
			}
		}
		return this.isNoSteps;
	}
	
	/**
	 * Unlike most options here, the default is true, so only an explicit value other than "true"
	 * turns rich text off.
	 */
	@Override
	public boolean isRichText() {
		if (this.isRichText == null) {
			String richTextParameterValue = getParameter("richtext"); //$NON-NLS-1$
			if (richTextParameterValue != null && richTextParameterValue.trim().length() > 0) {
				this.isRichText = Boolean.parseBoolean(richTextParameterValue);
			} else {
				//if richtext parameter is not set, default value is true
				this.isRichText = true;
			}
		}
		return this.isRichText;
	}

	/**
	 * Long.parseLong throws NumberFormatException on text such as "10k"; it is not caught here.
	 */
	@Override
	public Long getRichtextMaxLength() {
		if (this.richTextMaxLengh == null) {
			String richTextMaxLenghParameterValue = getParameter("richtext.maxlength"); //$NON-NLS-1$
			if (richTextMaxLenghParameterValue != null && richTextMaxLenghParameterValue.trim().length() > 0) {
				this.richTextMaxLengh = Long.parseLong(richTextMaxLenghParameterValue);
			}
		}
		return this.richTextMaxLengh;
	}
	
	@Override
	public boolean isStripRichTextTags() {
		if (this.isStripRichTextTags == null) {
			String stripRichTextTagsParameterValue = getParameter("stripRichtextTags"); //$NON-NLS-1$
			if (stripRichTextTagsParameterValue != null && stripRichTextTagsParameterValue.trim().length() > 0) {
				this.isStripRichTextTags = Boolean.parseBoolean(stripRichTextTagsParameterValue);
			} else {
				this.isStripRichTextTags = false;
			}
		}
		return this.isStripRichTextTags;
	}
	
	@Override
	public boolean isWebUpload() {
		if (this.isWebUpload == null) {
			String webUploadParameterValue = getParameter("webUpload"); //$NON-NLS-1$
			if (webUploadParameterValue != null && webUploadParameterValue.trim().length() > 0) {
				this.isWebUpload = Boolean.parseBoolean(webUploadParameterValue);
			} else {
				this.isWebUpload = false;
			}
		}
		return this.isWebUpload;
	}
	
	@Override
	public boolean isStylesheet() {
		if (this.isStylesheet == null) {
			String stylesheetParameterValue = getParameter("stylesheet"); //$NON-NLS-1$
			if (stylesheetParameterValue != null && stylesheetParameterValue.trim().length() > 0) {
				this.isStylesheet = Boolean.parseBoolean(stylesheetParameterValue);
			} else {
				this.isStylesheet = false;
			}
		}
		return this.isStylesheet;
	}
	
	/**
	 * Several option defaults call this, so whichever of them runs first fixes the ETL-mode value
	 * for the rest.
	 */
	@Override
	public boolean isEtlMode() {
		if (this.isEtlMode == null) {
			String etlModeParameterValue = getParameter("etlmode"); //$NON-NLS-1$
			if (etlModeParameterValue != null && etlModeParameterValue.trim().length() > 0) {
				this.isEtlMode = Boolean.parseBoolean(etlModeParameterValue);
			} else {
				this.isEtlMode = Boolean.FALSE;
			}
		}
		return this.isEtlMode;
	}
	
	/**
	 * Without an explicit value the answer is false when fields, ETL mode or an id is present, and
	 * true otherwise. hasId is not cached, so the result depends on id at the first call only.
	 */
	@Override
	public boolean isAbbreviate() {
		if (this.isAbbreviate == null) {
			String abbreviateParameterValue = getParameter("abbreviate"); //$NON-NLS-1$
			if (abbreviateParameterValue != null && abbreviateParameterValue.trim().length() > 0) {
				this.isAbbreviate = Boolean.parseBoolean(abbreviateParameterValue);
			} else if (getFields() != null || isEtlMode() || hasId() ) {
			    //if fields parameter or etlmode parameter is set or there is a uuid
			    //then don't abbreviate the response.
			    this.isAbbreviate = false;
			} else {
			    // otherwise, we should abbreviate
			    this.isAbbreviate = true;
			}
		}
		return this.isAbbreviate;
	}

	/**
	 * The default is true when a fields parameter or ETL mode is present.
	 */
	public boolean isIncludeTestPlanPhases() {
		if (this.isIncludeTestPlanPhases == null) {
			String includeTestPlanPhasesParameterValue = getParameter("includeTestPlanPhases"); //$NON-NLS-1$
			if (includeTestPlanPhasesParameterValue != null && includeTestPlanPhasesParameterValue.trim().length() > 0) {
				this.isIncludeTestPlanPhases = Boolean.parseBoolean(includeTestPlanPhasesParameterValue);
			} else if (getFields() != null || isEtlMode()) {
				//if fields parameter or etlmode parameter is set, default value is true
				this.isIncludeTestPlanPhases = true;
			} else {
				this.isIncludeTestPlanPhases = false;
			}
		}
		return this.isIncludeTestPlanPhases;
	}

	@Override
	public boolean isStrictFields() {
		if (this.isStrictFields == null) {
			String strictFieldsParameterValue = getParameter("strictFields"); //$NON-NLS-1$
			if (strictFieldsParameterValue != null && strictFieldsParameterValue.trim().length() > 0) {						
				this.isStrictFields = Boolean.parseBoolean(strictFieldsParameterValue);
			} else {
				this.isStrictFields = false;
			} 
		}
		return this.isStrictFields;
	}	

	/**
	 * A blank value counts as absent, which also decides the defaults of the calmlinks, abbreviate
	 * and test-plan-phases options.
	 */
	@Override
	public String getFields() {
		if (this.fields == null) {
			String fieldsParameterValue = getParameter("fields"); //$NON-NLS-1$
			if (fieldsParameterValue != null && fieldsParameterValue.trim().length() > 0) {						
				this.fields = fieldsParameterValue;
			}
		}
		return this.fields;
	}

	/**
	 * Without a metadata parameter, ETL mode gives "UUID"; otherwise the field stays null and is
	 * looked up again on the next call.
	 */
	@Override
	public String getMetadata() {
		if (this.metadata == null) {
			String metadataParameterValue = getParameter("metadata"); //$NON-NLS-1$
			if (metadataParameterValue != null && metadataParameterValue.trim().length() > 0) {						
				this.metadata = metadataParameterValue;
			} else if(isEtlMode()){
				//if etlmode parameter is set, default value is uuid
				this.metadata = "UUID"; //$NON-NLS-1$
			}
		}
		return this.metadata;
	}

	/**
	 * parse has already required the first value to be exactly one character long.
	 */
	@Override
	public String getWildcard() {
		if (this.wildcard == null) {
			String wildcardParameterValue = getParameter("wildcard"); //$NON-NLS-1$
			if (wildcardParameterValue != null && wildcardParameterValue.trim().length() > 0) {						
				this.wildcard = wildcardParameterValue;
			}
		}
		return this.wildcard;
	}
	
	public boolean needsRedirection() {
        if (redirect != null) {
            return true;
        }
        return false;
    }
	
	/**
	 * Replaces the first "<marker>/resources" in toString(true) with "<marker>/<redirect>":
	 * redirect "history" turns ".../<marker>/resources/P/testcase/1" into
	 * ".../<marker>/history/P/testcase/1". The marker only appears when requestURL is set; without
	 * it the text comes back as toString(true) built it.
	 */
	public String getRedirection() {
        if (!needsRedirection()) {
            throw new IllegalStateException("The request does not need redirection.");
        }
        
        String requestUrl = this.toString(true);
        String oldPath = "com.ibm.rqm.integration.service.IIntegrationService" + "/resources";
        String newPath = "com.ibm.rqm.integration.service.IIntegrationService" + "/" + redirect;
        return requestUrl.replaceFirst(oldPath, newPath);
    }

	public boolean isDefectLinkedSteps() {
		if (this.isDefectLinkedStepsRequest == null) {
			String defectLinkedStepsParameterValue = getParameter("defectlinkedsteps"); //$NON-NLS-1$
			if (defectLinkedStepsParameterValue != null && defectLinkedStepsParameterValue.trim().length() > 0) {
				this.isDefectLinkedStepsRequest = Boolean.parseBoolean(defectLinkedStepsParameterValue);
			} else {
				this.isDefectLinkedStepsRequest = false;
			}
		}
		return this.isDefectLinkedStepsRequest;
	}

	public boolean isRequirementLinkedSteps() {
		if (this.isRequirementLinkedStepsRequest == null) {
			String requirementLinkedStepsParameterValue = getParameter("requirementlinkedsteps"); //$NON-NLS-1$
			if (requirementLinkedStepsParameterValue != null && requirementLinkedStepsParameterValue.trim().length() > 0) {
				this.isRequirementLinkedStepsRequest = Boolean.parseBoolean(requirementLinkedStepsParameterValue);
			} else {
				this.isRequirementLinkedStepsRequest = false;
			}
		}
		return this.isRequirementLinkedStepsRequest;
	}

	/**
	 * A null map is replaced by an empty one; the result is a read-only view, so it follows later
	 * changes made to the map given to setPrefetchCache.
	 */
	public Map<IItemType, Map<UUID,ItemInfo>> getPrefetchCache()
	{
		if (prefetchMap == null) {
			prefetchMap = Collections.emptyMap();
		}
		return Collections.unmodifiableMap(prefetchMap);
	}

	/**
	 * The given map is kept by reference; null becomes an empty map.
	 */
	public void setPrefetchCache(Map<IItemType, Map<UUID,ItemInfo>> prefetchMap)
	{
		if (prefetchMap == null) {
			this.prefetchMap = Collections.emptyMap();
		} else {
			this.prefetchMap = prefetchMap;
		}
	}

	/**
	 * Null is returned for a null handle, an empty or missing cache, a handle without item type,
	 * or a type or id with no entry.
	 */
	@Override
	public ItemInfo getCachedItem(IItemHandle itemHandle)
	{
		if (itemHandle == null || prefetchMap == null || prefetchMap.equals(Collections.emptyMap())) {
			return null;
		}
		
		IItemType itemType = itemHandle.getItemType();
		if (itemType != null) {
			Map<UUID, ItemInfo> cacheMap = prefetchMap.get(itemType);
			if (cacheMap == null) {
				return null;
			}
			return cacheMap.get(itemHandle.getItemId());
		}
		return null;
	}

	@Override
	public boolean isPdfMode() {
		if (this.isPdfMode == null) {
			String isPdfModeValue = getParameter("pdfmode"); //$NON-NLS-1$
			if (isPdfModeValue != null && isPdfModeValue.trim().length() > 0) {
				this.isPdfMode = Boolean.parseBoolean(isPdfModeValue);
			} else {
				this.isPdfMode = false;
			}
		}
		return this.isPdfMode;
	}

	/**
	 * An explicit setting wins over the parameter, because the accessor reads the parameter only
	 * while the field is null.
	 */
	public void setResolveLinkLabelMode(boolean enable)
	{
		this.isResolveLinkLabels = enable;
	}

	public boolean isResolveLinkLabelMode()
	{
		if (this.isResolveLinkLabels == null)
		{
			String value = getParameter("resolveLinkLabels"); //$NON-NLS-1$
			if (value != null && value.trim().length() > 0) {
				this.isResolveLinkLabels = Boolean.parseBoolean(value);
			} else
			{
				isResolveLinkLabels = false;
			}
		}
		return this.isResolveLinkLabels;
	}
	
	public boolean isNamespaceCleanMode() 
	{
		if (this.isNamespaceCleanMode == null) {
			String isNsCleanModeValue = getParameter("nscleanmode"); //$NON-NLS-1$
			if (isNsCleanModeValue != null && isNsCleanModeValue.trim().length() > 0) {
				this.isNamespaceCleanMode = Boolean.parseBoolean(isNsCleanModeValue);
			} else {
				this.isNamespaceCleanMode = false;
			}
		}
		return this.isNamespaceCleanMode;
	}
	
	/**
	 * Uses UTF-8 form encoding: spaces become '+' and '/' becomes "%2F", so "A/B C" gives
	 * "A%2FB+C". Null and blank strings come back unchanged.
	 */
	private static String urlEncode(String string) {
		if (string != null && !string.trim().isEmpty()) {
			try {
				return URLEncoder.encode(string, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
				return string;
			}
		}
		return string;
	}
	
	/**
	 * Reverses urlEncode, turning '+' into a space; a malformed escape such as "%G1" makes
	 * URLDecoder throw IllegalArgumentException, which is not caught here.
	 */
	private static String urlDecode(String string) {
		if (string != null && !string.trim().isEmpty()) {
			try {
				return URLDecoder.decode(string, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
				return string;
			}
		}
		return string;
	}
	
	@Override
	public String getGlobalConfigurationContext() {
		return gcContext;
	}
	
	public void setGlobalConfigurationContext(String gcContext) {
		this.gcContext = gcContext;
	}
}
