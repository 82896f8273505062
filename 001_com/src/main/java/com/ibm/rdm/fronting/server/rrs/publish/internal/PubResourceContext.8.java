package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubResourceContext {
	private static final Log logger = LogFactory.getLog(PubResourceContext.class);
	private final Tracer _tracer;
	private boolean isReviewsRequest;
	private final Map<String, Document> loaded = Maps.newHashMap();
	private HashMap<String, String> versionMap;
	
	/**
	 * Resolves each resource URI to a version URI under the applicable configuration, retrieves
	 * all of them in bulk and stores the parsed documents for load(). Null or blank URIs are
	 * skipped, and versionMap is reset on every call.
	 */
	public void startHarvesting(String[] resourceUris) throws Exception {
		String _source =  Tracer.getSource(this, "startHarvesting");
		_tracer.call(_source, resourceUris);
		InternalHttpExecutionContext context = getExecutionContext();
		List<IServiceRequest> actions = Lists.newArrayList();
		List<String> conceptUris = Lists.newArrayList();
		
		versionMap = new HashMap<String, String>();
		for (String resourceUri : resourceUris) {
			ReportingConfiguration scopeConfiguration = getConfiguration();
		    if (!CharUtil.isNullOrBlank(resourceUri)) {
		    	if (OSLC20ContentHandler.isMaterializedViewURI(resourceUri))
		    		resourceUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(resourceUri).toString();
		    	String urlContext = RRCConstants.Service.Resources.getFrontingName();
		    	if (isReviewsRequest())
		    		urlContext = RRCConstants.Service.Reviews.getFrontingName();
		    	// A URI already under the front-side URL is used as is, and its id becomes the
		    	// last path segment including the leading '/'. Any other value is treated as a
		    	// bare id and appended to the front-side URL under the resources or reviews
		    	// context.
		    	String id = resourceUri.startsWith(Config.getInstance().getRDMFrontSideURL()) ? null : resourceUri;
		    	String url = id == null ? resourceUri : Config.getInstance().getRDMFrontSideURL() + "/" + urlContext + "/" + resourceUri;
		    	if (id == null)
		    		id = resourceUri.substring(resourceUri.lastIndexOf('/'));
		    	if (isReviewsRequest()) {
		    		try {
		    			StorageParams sParams = context.getStorageParams().init(new StorageParams());
		    			actions.add(IStorageService.RETRIEVE.create(sParams.setURI(url )));
		    		} catch (Exception ex) {
		    			_tracer.warn(String.format("RETRIEVE review '%s' affected by %s", url, ex.getMessage()));
		    			PublishService.logger.error(ex);
		    		}
		    	}
		    	else {
		    		ReportingConfiguration resourceCfg = null;
		    		try 
		    		{
		    			// A resource with its own opted-out configuration overrides the scope
		    			// configuration; a BadConfigurationException is swallowed so the scope
		    			// configuration stays in effect.
		    			resourceCfg = getConfigurationContextForResourceIfOptOutWithCache(url);
		    		} catch(BadConfigurationException e) {} // do nothing
		    		
		    		if (resourceCfg != null) {
		    			scopeConfiguration = resourceCfg ;
		    		}
		    		
		    		// Local-scope concepts are only collected here and resolved in one batch
		    		// later; global ones are resolved one at a time immediately.
		    		if (scopeConfiguration.isLocal()) {
				    	conceptUris.add(url);
		    		} else {
		    			if (scopeConfiguration.isGlobalDefault()) {
		    				String projectUrl  = getResourceProject(url);
		    				// A global-default scope with no identifiable project skips this
		    				// resource entirely, so it is never retrieved.
		    				if (CharUtil.isNullOrBlank(projectUrl))
		    					continue;
		    				scopeConfiguration = getDefaultConfiguration(projectUrl);
		    			}
		    			String versionUri = getVersionForConcept(url, scopeConfiguration);
			    		if (versionUri == null) {
			    			// defaulting to url (assume that is a repo uri)
			    			logger.warn("Warning! Defaulting to concept " + url); //$NON-NLS-1$
			    			versionUri = url;
			    		}
		    			if (versionUri != null) {
		    				versionMap.put(versionUri, url);
			    			try {
				    			actions.add(
				    					IStorageService.RETRIEVE.create(
				    						
				    						context.getStorageParams().setURI(versionUri )));
				    		} catch (Exception ex) {
				    			_tracer.warn(String.format("RETRIEVE '%s' affected by %s", url, ex.getMessage()));
				    			PublishService.logger.error(ex);
				    		}
		    			}
	    	    	}
		    	}
		    }
		}
		// Batch version lookup for local concepts; an empty list returns an empty map without
		// touching the configuration.
		Map<String, IVersionInfo> versionInfos = getVersionsForConcepts(conceptUris);
		
		for (String conceptUri: conceptUris) {
			IVersionInfo versionInfo = versionInfos.get(conceptUri);
			String versionUri = null;
			if (versionInfo != null) 
				versionUri = versionInfo.getVersion();
			
			// When the batch lookup has no version, a retry is made through the project's default
			// configuration, but only if the request scope is global-default; otherwise the
			// concept is dropped.
			if (versionUri == null) { //trying identify a PIOO config
				String projectUri = getRequestScope().getProjectURL();		
				ReportingConfiguration configuration = getConfiguration(projectUri);
				if (configuration.isGlobalDefault()) {
					String projectUrl  = getResourceProject(conceptUri);
					if (CharUtil.isNullOrBlank(projectUrl))
						continue;
					ReportingConfiguration scopeConfiguration = getDefaultConfiguration(projectUrl);
					versionUri = getVersionForConcept(conceptUri, scopeConfiguration);
				}
			}
			if (versionUri != null) {
				versionMap.put(versionUri, conceptUri);
				try {
	    			actions.add(IStorageService.RETRIEVE.create(
	    					
	    					context.getStorageParams().setURI(versionUri)));
	    		} catch (Exception ex) {
	    			_tracer.warn(String.format("RETRIEVE version '%s' affected by %s", versionUri, ex.getMessage()));
	    			PublishService.logger.error(ex);
	    		}
			}
		}
		    		
		
		// All retrievals run as one bulk call as the preauthorized user. A RuntimeException while
		// parsing one response is logged and skips only that document.
		List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);
		for(IServiceExchange x: loadedArtifacts) {
			try {
				String versionUri = x.getResponse().getServerPathURI();
				// The response path is mapped back to the concept through versionMap; for reviews
				// no entry exists, so the retrieved URI itself is used as the concept.
				String conceptUri = versionMap.get(versionUri);
				if (conceptUri == null && isReviewsRequest())
					conceptUri = versionUri;
				// load the object and associate with URL
				_tracer.debug("Loading " + conceptUri);
				
				// Documents are keyed by the last segment of the concept URI, so two concepts
				// whose URIs end in the same segment overwrite each other here.
				String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
				loaded.put(
					lastSegment,
					PublishServiceUtil.loadDOMInputStream((InputStream) x.getResponse().getAdapter(InputStream.class)));
			} catch(RuntimeException e) {
				_tracer.warn(String.format("Loading document affected by %s", e.getMessage()));
				_tracer.debug(String.format("Exception loading %s", ((StorageParams)x.getRequest().getParameters()).getURI()), e);
			}
		}
		
	}
	
	/**
	 * Returns the version URI of a concept in the given configuration, or null. A resource opt-out
	 * configuration takes priority, and a null or global-default configuration falls back to the
	 * project default. For a global configuration the working local configuration is resolved
	 * first, then the configuration cache is tried, then the execution context.
	 */
	private String getVersionForConcept(String conceptURL, ReportingConfiguration scopeConfiguration) throws BadConfigurationException { 
	
		String _source =  Tracer.getSource(this, "getVersionForConcept");
		_tracer.call(_source, conceptURL, scopeConfiguration);
		
		ReportingConfiguration configuration = scopeConfiguration;
		if (configuration == null)
			configuration = getConfiguration();
		
		// Now deal with the fact that there may be an opt-out context
		ReportingConfiguration resourceCfg = null;
		try {
			resourceCfg = getConfigurationContextForResourceIfOptOutWithCache(conceptURL); 
		} catch (Exception e) {}
		
		if (resourceCfg != null) {
			configuration = resourceCfg ;
		}
		if (configuration == null || configuration.isGlobalDefault()) {
			String projectURL = getResourceProject(conceptURL);
			if (CharUtil.isNullOrBlank(projectURL)) {
				_tracer.warn("Could not identify project for " + conceptURL);
				_tracer.endCall(_source);
				// Returns null without attempting any lookup when the project cannot be
				// determined.
				return null;
			}
			configuration = getDefaultConfiguration(projectURL );
		}
		
		String localConfig = configuration.getLocalUri();
		InternalHttpExecutionContext context = getExecutionContext();
    	if (configuration.isGlobal()) {
			MappingParameters mp = context.getRestParams().init(new MappingParameters());
			mp.setConceptUri(conceptURL);
			mp.setGlobalConfigurationUri(configuration.getGlobalUri());
			IVVCService vvc = (IVVCService)Activator.getInstance().getService(IVVCService.class);
			localConfig = vvc.getWorkingConfiguration(mp);
		}
    	
    	_tracer.debug("getVersion() is using " + localConfig);
    	CoreParams qp =  context.getRestParams().init(new CoreParams());
		qp.setConfigurationUri(localConfig);
		qp.setConceptUri(conceptURL);
		String versionURI = null;
				
		IConfigurationCacheService configCacheService  = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		versionURI = configCacheService.getVersion(qp);
		
		if (CharUtil.isNullOrBlank(versionURI))
			versionURI = context.getVersion(conceptURL);
		
		if (CharUtil.isNullOrBlank(versionURI)) {
			String message = String.format("NULL version for '%s' in '%s'", conceptURL, configuration.getUri());
			_tracer.warn(message);
			logger.error(message);
		}
	
		_tracer.endCall(_source);
		return versionURI;
	}
	
	
	/**
	 * With a local configuration, each URL is queried on its own so that a per-resource opt-out
	 * configuration can replace the local one. With a global configuration, results from every
	 * contributing local configuration are merged; a later configuration overwrites an earlier one
	 * for the same concept, and null values are ignored.
	 */
	protected Map<String, IVersionInfo> getVersionsForConcepts(List<String> urls) {
		if (urls.isEmpty())
    		return Maps.newHashMap();
		
		String projectUri = getRequestScope().getProjectURL();		
		ReportingConfiguration configuration = getConfiguration(projectUri);
		
		String localConfig = configuration.getLocalUri();
		IConfigurationCacheService configCacheService  = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
				
    	if (!CharUtil.isNullOrBlank(localConfig)) {
    		Map<String, IVersionInfo> versionInfoMap = new HashMap<String, IVersionInfo>(urls.size());
    		for (String url: urls) {
		   
    			ReportingConfiguration resCfg = null;	
    			List<String> urlList = new ArrayList<String>(1);
    			urlList.add(url);
    			try {
    				resCfg = getConfigurationContextForResourceIfOptOutWithCache(url);
    			} catch (Exception e){}
    			
		    	if (resCfg != null) {
		    		versionInfoMap.putAll(configCacheService.getVersionsForConcepts(resCfg.getLocalUri(), urlList));
    			}else {
	    			versionInfoMap.putAll(configCacheService.getVersionsForConcepts(localConfig, urlList));
	    		}
    		}
    		return versionInfoMap;
		} 
    	if (configuration.isGlobal()) {
    		IGlobalConfigurationService gcService = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
    		GlobalConfigurationParams gcp = new GlobalConfigurationParams() ;
    		
			gcp.setGlobalConfigurationUri(configuration.getGlobalUri());
			Optional<List<String>> lcs = gcService.getLocalConfigURIsForGC(gcp);
			if (lcs.isPresent()) {
				List<String> lcURIs = lcs.get();
				Map<String, IVersionInfo> unionMap = Maps.newHashMap();
				for (String lcURI : lcURIs) {
					Map<String, IVersionInfo> lcMap = configCacheService.getVersionsForConcepts(lcURI, urls);
					Set<String> keys = lcMap.keySet();
					for (String key : keys) {
						IVersionInfo value = lcMap.get(key);
						if (value != null) // TODO: need to consider if version info is complete i.e., has uses all the fields has a real value?
							unionMap.put(key, value);
					}
				}
				return unionMap;
			}
			else {
				// No local configurations are available for the global configuration, so an empty
				// map is returned.
				PublishService.logger.error("GC application is not available and the request specifies a GC for the scope");
			}
			
    	}
		return Maps.newHashMap();    	
	}
		
	
	/** Binding interface for application ETLs.
	 * 
	 * @param coreId  - Core concept id 
	 * @param bindingId - Binding concept id
	 * @throws Exception
	 */
	public void coreHarvesting(String coreId, String bindingId) throws Exception {
		String _source =  Tracer.getSource(this, "coreHarvesting");
		_tracer.call(_source, coreId, bindingId);
		
		InternalHttpExecutionContext context = getExecutionContext();
		List<IServiceRequest> actions = Lists.newArrayList();
		String url = Config.getInstance().getRDMFrontSideURL() +"/"+RRCConstants.Service.Resources.getFrontingName() +"/" +coreId;
		DescribeInfo bindingInfo = getDescribeInfo(bindingId, true);
		ReportingConfiguration scopeConfiguration = null;
		
		if (bindingInfo == null) {
			String projectUrl  = getResourceProject(url);
			scopeConfiguration = getConfiguration ();
			if (scopeConfiguration == null)
				scopeConfiguration = getDefaultConfiguration(projectUrl);
		} else { 
			scopeConfiguration = bindingInfo.configuration;
		}
		
		_tracer.debug("Getting version for concept", url, scopeConfiguration);
		String versionUri = getVersionForConcept(url, scopeConfiguration);
		if (versionUri == null) {
			// defaulting to url (assume that is a repo uri)
			_tracer.warn("Warning! Defaulting to core concept " + url); //$NON-NLS-1$
			versionUri = url;
		}
			
		if (versionUri != null) {
			versionMap.put(versionUri, url);
			try {
				_tracer.debug("Retrieving version", versionUri);
    			actions.add(
    					IStorageService.RETRIEVE.create(
    						
    						context.getStorageParams().setURI(versionUri).setPreauthorizedUser()));
    		} catch (Exception ex) {
    			_tracer.warn(ex.getMessage());
    			PublishService.logger.error(ex);
    		}
		}
		_tracer.debug("Bulk retrieve");
		List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);
		for(IServiceExchange x: loadedArtifacts) {
			try {
				versionUri = x.getResponse().getServerPathURI();
				String conceptUri = versionMap.get(versionUri);
				String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
				loaded.put(
					lastSegment,
					PublishServiceUtil.loadDOMInputStream(
						(InputStream) x.getResponse().getAdapter(
							InputStream.class)));
			} catch(RuntimeException e) {
				_tracer.warn(String.format("Loading core affected by %s", e.getMessage()));
				_tracer.debug(String.format("Exception loading %s", ((StorageParams)x.getRequest().getParameters()).getURI()), e);
			}
		}		
			
		Document srcDomCore = loaded.get(coreId);
		Document srcDombinding = loaded.get(bindingId);
		if (srcDomCore != null && 
			srcDombinding != null) {
								
			NodeList nodeList = PublishServiceUtil.xPathQuery(
				srcDomCore,
				"/rdf:RDF/rm:Artifact/rm:hasAttrVal");
			
			for(int x = 0;x < nodeList.getLength();x++) {
				Node richtext = nodeList.item(x).cloneNode(true);
				// Targets the second child of the root's first child, which assumes a fixed layout
				// of the binding document, such as a whitespace text node ahead of the artifact
				// element.
				Node artifactNode =srcDombinding.getFirstChild().getFirstChild().getNextSibling();
				// Cloned nodes belong to the core document and must be adopted before they can be
				// appended to the binding document.
				srcDombinding.adoptNode(richtext);
				artifactNode.appendChild(richtext);
				
			}
		}
		_tracer.endCall(_source);
	}	

	/**
	 * Looks up the document by its full key first, then retries with everything up to the last '/'
	 * removed, so both a bare id and a full URL resolve to the entry stored under the last
	 * segment.
	 */
	public  Document load(String resourceId) {
		Document document = loaded.get(resourceId);
		if (document == null) {
			resourceId = resourceId.replaceFirst(".*/", "");
			document = loaded.get(resourceId);
		}
		return document;
	}

	
	/**
	 * Adds two elements to the container: the alternative url and the alternative title (either may be null)
	 * @param qmURL
	 * @param qmLinks
	 */
	protected void getQMLink(String qmURL, ArrayList<String> qmLinks) {
		
		String _source = Tracer.getSource(this, "getQMLink");
		_tracer.call(_source, qmURL, qmLinks);
		
		long startTime = System.currentTimeMillis();
		String qmTitle = null;		
		
		if (isEtlMode()) {
			_tracer.debug("ETL mode detected");
			qmLinks.add(null);
			qmLinks.add(null);
			_tracer.endCall(_source);
			return;
		}
		
		// check cache first
		Map<String, ArrayList<String>> qmAlternativeLinksCache = null;
		qmAlternativeLinksCache = (Map<String, ArrayList<String>>)getExecutionContext().getObject("QMAlternativeLinksCache");
		
		if (qmAlternativeLinksCache == null) {
			qmAlternativeLinksCache = new HashMap<String, ArrayList<String>>();
		} 
		else {
			if (qmAlternativeLinksCache.containsKey(qmURL)) {
				_tracer.debug("QM Alternative link found on cache");
				qmLinks.addAll(qmAlternativeLinksCache.get(qmURL));
				_tracer.endCall(_source);
				return ;
			}
		}		
		String alternative = null;
	
		try {					
			getExecutionContext();
			
			String semiEncoded = URLEncoder.encode(",",
					                               Charsets.UTF_8.toString());
			String uri = null;
			// oslc_qm resources also request dcterms:relation. The comma separating the two
			// properties is URL-encoded.
			if (qmURL.contains("oslc_qm")) {
				uri = qmURL + "?oslc.properties=dcterms:relation" + semiEncoded
						+ "dcterms:title";
			} else {
				uri = qmURL + "?oslc.properties=dcterms:title";
			}
			IServiceResponse response = null;
			RestParams oslcParams = new RestParams();
			
			// we already know context of the project (if included) and need to send this on external apps
			if (getConfiguration().isGlobal()) {
				uri += "&" + "oslc_config.context" + "=" + getConfiguration().getGlobalUri();

			}
			oslcParams.setURI(uri);
			oslcParams.setOSLCVersion("2.0");
			oslcParams.setAccept(HttpContentTypes.RdfXml.getMimeType()); // must get raw xml for
																		 // reading relation attribute
			try {
				_tracer.debug("OSLC GET", oslcParams);
				response = IRestClient.GET.create(oslcParams).execute();
			} catch (Throwable e) {
				_tracer.warn("Could not GET remote resource " + uri);
			}

			if (response != null) {
				Document qmOSLCArtifactDOM = PublishServiceUtil
						.loadDOMInputStream((InputStream) response
								.getAdapter(InputStream.class));
				NodeList relationList = PublishServiceUtil.xPathQuery(
						qmOSLCArtifactDOM, "//*[local-name()='relation']");
				// The relation and title are used only when exactly one match exists; zero or
				// several leave them null.
				if (relationList.getLength() == 1) {
					alternative = relationList.item(0).getAttributes()
							.getNamedItem("rdf:resource").getTextContent();
					// The oslc_config.context query added for global scope may come back in the
					// relation, so it is removed before the link is stored.
					if (alternative != null && alternative.contains("?oslc_config.context")) {   // strip off oslc context parameter we add
						alternative = alternative.substring(0, alternative.indexOf("?oslc_config.context"));
					}
				}
				NodeList titleList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM,
						 	           "//*[local-name()='title']");
				if (titleList.getLength() == 1)
					qmTitle = titleList.item(0).getTextContent();
			}
		} catch (Exception e) {
			_tracer.warn(e.getMessage());
			PublishService.logger.error("Error", e);
		}
		
		qmLinks.add(alternative);
		qmLinks.add(qmTitle);
		_tracer.debug("QM OSLC link retrieved in " + (System.currentTimeMillis() - startTime) + " ms");	
		// cache the result
		if (alternative != null || qmTitle != null) {
			qmAlternativeLinksCache.put(qmURL, qmLinks);
			getExecutionContext().putObject("QMAlternativeLinksCache",
					                        qmAlternativeLinksCache);
			
		}
		_tracer.endCall(_source);
	}
}
