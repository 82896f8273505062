package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.base.Preconditions;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PubCustomAttrDetails;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A context object used to lookup meta information about a resource. The purpose is to decouple
 * services from this meta information lookup and facilitate reuse of already retrieved meta information.
 */
public class PubResourceContext {
	
	static class PubAttributeTypeEnum {
		private final String label;
		private final String uri;
		private final String value;
		
		public PubAttributeTypeEnum(String uri, String label, String value) {
			this.label = label;
			this.uri = uri;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}

		public String getUri() {
			return uri;
		}
		
		public String getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			StringBuilder attributeTypeEnum = new StringBuilder("Label:");
			
			attributeTypeEnum.append(label);
			attributeTypeEnum.append("\nURI:").append(uri);
			attributeTypeEnum.append("\nValue:").append(value);
		
			return attributeTypeEnum.toString();
		}
	}
	
	/**
	 * Populate the returned describe info with the workflow attribute of the resource, taken from the
	 * describe result.
	 */
	private void addWorkflowAttr(DescribeInfo info,DescribeResult r) throws BadConfigurationException{
		final String _source = Tracer.getSource(this,"addWorkflowAttr");
		_tracer.call(_source,info,r);
		
		List<String> requestedAttributes = requestFilters.getAttributeIDs();
		DescribeEntry objectTypeEntry = r.getFirstDescribeEntry("ofType");
				
		IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
		if(null!=objectTypeEntry){
			ObjectType objectType = typeSystem.getObjectType(objectTypeEntry.getValue());
			if(null!=objectType){
				if (objectType.getHasWorkflowAttribute() != null) {
					String workflowAttrUri = objectType.getHasWorkflowAttribute();
					// A null filter means every attribute is requested; otherwise the workflow
					// attribute is added only when its URI is listed.
					if(null==requestedAttributes||(requestedAttributes.contains(workflowAttrUri))){
						AttributeDefinition attrDef = typeSystem.getAttributeDefinition(workflowAttrUri);
						AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
						String matchingPropUrl = attrDef.getMatchingProperty();
						// The describe entry is keyed by the last part of the matching property,
						// after a "#" first and then after a "/" if that part finds nothing.
						DescribeEntry customAttrValBinding = r.getFirstDescribeEntry(matchingPropUrl.substring(matchingPropUrl.lastIndexOf("#") + 1));
						if(customAttrValBinding==null)
							customAttrValBinding = r.getFirstDescribeEntry(matchingPropUrl.substring(matchingPropUrl.lastIndexOf("/") + 1));
						if(customAttrValBinding !=null){
							String attrVal = customAttrValBinding.getValue();
							List<ListItem> enumEntries = attrType.getListItems();
							for(ListItem enumEntry : enumEntries){
								// Only the fragment after "#" of the value is compared with the
								// list item value, and the first match wins.
								if(enumEntry.getValue().equals(attrVal.substring(attrVal.lastIndexOf("#") + 1))){
									PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(attrDef.getTitle(), 
																									  workflowAttrUri, 
																									  attrDef.getRange(), 
																									  attrType.getValueType(), 
																									  attrVal, 
																									  enumEntry.getTitle(),
																									  enumEntry.getValue(),
																									  attrDef.isMultiValued(), 
																									  attrType.isEnumeration());
									info.customAttrs.add(customAttrDetails);
									break;
								}
							}
						}
					}else{
						_tracer.debug("Workflow not requested");
					}
				}
			}
		}
		_tracer.endCall(_source);
	}
	
	/**
	 * Populate the returned describe info with the custom attributes for the resource retrieved from the
	 * server.
	 */
	private void addCustomAttrs(DescribeInfo info, DescribeResult r) throws BadConfigurationException {
		final String _source = Tracer.getSource(this,"addCustomAttrs");
		_tracer.call(_source,info,r);
		
		List<String> requestedAttributes = requestFilters.getAttributeIDs();
		ReportingConfiguration cfg = getRequestScope().getConfiguration();
		// A global configuration is turned into the concrete configuration used for this resource,
		// either the project default or the working configuration that the global one selects,
		// before any attribute definitions are read.
		if(cfg!=null && cfg.isGlobal()){
			if(cfg.isGlobalDefault()){
				cfg=getDefaultConfiguration(info.projectArea);
			}else{
				cfg=getWorkingConfiguration(cfg.getGlobalUri(), info.uri);
			}
		}
		Map<String,MatchingAttrDefDetails> matchingAttrDefDetailsMap = getMatchingAttrDefDetails(info.projectArea, cfg);
		Map<String,PubAttributeTypeEnum> attrTypeEnumDetails = getAttrTypeEnumDetails(info.projectArea, cfg);
		Map<String,MatchingAttrDefDetails> relatedStringAttrDefDetailsMap = new HashMap<String,MatchingAttrDefDetails>();
		DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
		IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
		Set<String> relatedAttrs = Collections.emptySet();
		if(null!=objectType){
			relatedAttrs = typeSystem.getObjectTypeAttributes(Arrays.asList(objectType.getValue()));
		}
		for(String matchingPropUrl : matchingAttrDefDetailsMap.keySet()){
			MatchingAttrDefDetails matchingAttrDefDetails = matchingAttrDefDetailsMap.get(matchingPropUrl);
			// The map may hold null values, so an entry with no details is skipped rather than
			// reported.
			if(matchingAttrDefDetails==null){
				continue;
			}
			// The attribute filter holds UUIDs, so the definition URI is reduced to its UUID
			// before the check; a null filter means every attribute is wanted.
			if(null!=requestedAttributes&&!requestedAttributes.contains(PubUtils.getInstance().getUUIDFromURL(matchingAttrDefDetails.getUri()))){
				continue;
			}
			// be sure we can restrict to only handling servers own rm attribute namespace
			if(	matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL()) || 
				matchingPropUrl.startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI())){
				MatchingAttrDefDetails value = matchingAttrDefDetailsMap.get(matchingPropUrl);
				// String attributes that belong to this object type are remembered so that, if the
				// describe result carries no value for them, they can be read from the resource
				// itself further down.
				if(value.getValueType().equalsIgnoreCase(XmlNamespaces.Xsd.getURL()+"string") && relatedAttrs.contains(value.getUri())){
					relatedStringAttrDefDetailsMap.put(value.getUri(),value);
				}
				// One describe entry is returned per value, so a multi-valued attribute adds one
				// custom attribute detail for each value.
				DescribeEntry[] customAttrValBindings = r.getDescribeEntries(PublishServiceUtil.getSlug(matchingPropUrl));
				for(DescribeEntry customAttrValBinding:customAttrValBindings){
					if(customAttrValBinding !=null){
						String attrVal = customAttrValBinding.getValue();
						String enumLabel = null;
						String enumValue = null;
						if(matchingAttrDefDetails.isEnum()){
							// Enum values are looked up by the full value URI; when no match is
							// found, the label and value stay null but the attribute is still
							// added.
							PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrVal);
							if(pubAttributeTypeEnum!=null){
								enumLabel = pubAttributeTypeEnum.getLabel();
								enumValue = pubAttributeTypeEnum.getValue();
							}
						}
						PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matchingAttrDefDetails.getLabel(), 
																						  matchingAttrDefDetails.getUri(), 
																						  matchingAttrDefDetails.getType(), 
																						  matchingAttrDefDetails.getValueType(), 
																						  attrVal, 
																						  enumLabel, 
																						  enumValue, 
																						  matchingAttrDefDetails.isMultiValued(),
																						  matchingAttrDefDetails.isEnum());
						info.customAttrs.add(customAttrDetails);
					}
				}
			}
		}
		// Get the related custom attributes for all relatedStringAttrDefDetails
		for(PubCustomAttrDetails attDet: info.customAttrs){
			if(relatedStringAttrDefDetailsMap.containsKey(attDet.getUri())){
				relatedStringAttrDefDetailsMap.remove(attDet.getUri());
			}
		}
		// The resource is fetched only when at least one related string attribute still lacks a
		// value.
		if(relatedStringAttrDefDetailsMap.size()>0){
			RestParams params = getExecutionContext().getRestParams().init(new RestParams());
			String projectUrl = info.projectArea;
			ReportingConfiguration configuration = info.configuration;
			if(CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = getResourceProject(info.uri);
			}
			params.setProjectContext(projectUrl);
			// A local configuration that belongs to another project than the resource is replaced
			// by that project's default configuration; an unknown or blank owning project keeps
			// the configuration as it is.
			if(configuration.isLocal()) {
				IConfigurationCacheService configCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
				String configProject = configCache.findProjectForConfiguration(configuration.getUri());
				if(!(CharUtil.isNullOrBlank(configProject) || configProject.equals(projectUrl))) {
					configuration = getDefaultConfiguration(projectUrl); 
				}
			}
			configuration.apply(params);
			IServiceRequest isr = IRestClient.GET.create(params.setURI(info.uri));					
			IServiceResponse response = null;
			try {
				_tracer.debug("Executing GET",info.uri,params);
				response=isr.execute();
			} catch (NotFoundException nfe) {
				_tracer.warn(nfe.getMessage());
				PublishService.logger.error(nfe.getMessage());
			}
			// A resource that cannot be found ends the call quietly, and only the attributes
			// gathered so far are kept.
			if(response==null){
				_tracer.endCall(_source);
				return;
			}
			
			Model resModel = (Model) response.getAdapter(Model.class);
		
			Property pHasAttrDef = resModel.createProperty("http://www.ibm.com/xmlns/rdm/rdf/hasAttrDef");
			Property pValue = resModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value");
			
			for(String mapKey : relatedStringAttrDefDetailsMap.keySet()){
				MatchingAttrDefDetails matAttr = relatedStringAttrDefDetailsMap.get(mapKey);	
			
				// The iterator is rebuilt for each attribute because a ResIterator can be walked
				// only once.
				ResIterator ite = resModel.listResourcesWithProperty(pHasAttrDef);
				while(ite.hasNext()){
					Resource rAttr = ite.next();
					String rVal = RDFUtil.getValue(rAttr, pHasAttrDef);
					// Every resource whose hasAttrDef matches adds a detail, so repeated values
					// yield repeated entries.
					if(rVal.equals(matAttr.getUri())){
						String attrValue = RDFUtil.getValue(rAttr, pValue);
						String enumLabel = null;
						String enumValue = null;
						if(matAttr.isEnum()){
							PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrValue);
							if(pubAttributeTypeEnum!=null){
								enumLabel = pubAttributeTypeEnum.getLabel();
								enumValue = pubAttributeTypeEnum.getValue();
							}
						}
						PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matAttr.getLabel(), 
								  matAttr.getUri(), 
								  matAttr.getType(), 
								  matAttr.getValueType(), 
								  attrValue, 
								  enumLabel, 
								  enumValue, 
								  matAttr.isMultiValued(),
								  matAttr.isEnum());
						info.customAttrs.add(customAttrDetails);
					}
				}
			}
		}
		_tracer.endCall(_source);
	}
	
	private final Tracer _tracer;
	private static final Log logger = LogFactory.getLog(PubResourceContext.class);
	
	private final InternalHttpExecutionContext executionContext;
	private final Map<String,MetaInfo> metaInfoMap = new HashMap<String,MetaInfo>();
	private final RequestFilters requestFilters;
	
	private final Map<String,String> resourceProject = new HashMap<String,String>();
	
	private IProjectAreaService projectService = null;
	
	/**
	 * Results are cached per identifier, and a null project is cached as well; since a null hit
	 * falls through, the lookup is simply retried on the next call. Synchronized because the cache
	 * is a plain HashMap.
	 */
	public synchronized String getResourceProject(String identifier) {
		final String _source = Tracer.getSource(this,"getResourceProject");
		_tracer.call(_source,identifier);
		
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(identifier),"Null resource identifier not accepted");
		
		String project = resourceProject.get(identifier);
		if(project!=null) {
			_tracer.endCall(_source);
			return project;
		}
		String uri = getUriIfUUID(identifier);
		
		IProjectAreaService service = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		// Materialized view URIs are first converted to their view URI, because the project lookup
		// is made against the view.
		if (OSLC20ContentHandler.isMaterializedViewURI(identifier)) {
			project = service.getProjectForResource(OSLC20ContentHandler.convertMaterializedViewURIToViewURI(identifier).toURI2().toString(),new RestParams().setPreauthorizedUser() );
		}
		else {
			// search cache for resource first
			try{
				// Looks only in the cache, so finding the project never starts a fresh describe.
				boolean DESCRIBE_IF_NOT_PRESENT_IN_CACHE = false;
				DescribeInfo existingInfo = this.getDescribeInfo(identifier, DESCRIBE_IF_NOT_PRESENT_IN_CACHE);
				if(existingInfo!=null){
					logger.debug("PubResourceContext - getResourceProject - existingInfo componentURI ["+existingInfo.componentURI+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo id ["+existingInfo.id+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo identifier ["+existingInfo.identifier+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo objectType ["+existingInfo.objectType+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo uri ["+existingInfo.uri+"]");
					List<PubCustomAttrDetails> customAttrs = existingInfo.customAttrs;
					if (customAttrs!=null){
						for (PubCustomAttrDetails pcad : customAttrs){
						logger.debug("PubResourceContext - getResourceProject - existingInfo customAttr ["+pcad.toString()+"]");
							
						}
					}
				}
				if(existingInfo!=null && !CharUtil.isNullOrBlank(existingInfo.projectArea)){
					resourceProject.put(identifier, existingInfo.projectArea);
					// An early return here skips the trace endCall.
					return existingInfo.projectArea;
				}
			}catch(Exception e){
				_tracer.warn(e.getMessage());
			}
			// resource is not in the cache so ask the project area service
			project = service.getProjectForResource(uri, new RestParams().setPreauthorizedUser());
		}
		if (project == null) {
			_tracer.warn("Could not identify project for "+uri);
		}
		resourceProject.put(identifier, project);
		
		_tracer.endCall(_source);
		return project;
	}
	
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;
	}
	static class LinkTypeInfo {
		public String uri;
		public String title;
		public String subjectToObjectLabel;
		public String objectToSubjectLabel;
		public String sameAs;
	}

	/**
	 * Returns null when the project is not cached and fetchOnDemand is false. The entry is cached
	 * under the given URI, while its uri field holds the converted root project area URI.
	 */
	public MetaInfo getProjectInfo(String projectAreaUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(projectAreaUri);
		if(info==null && fetchOnDemand){
			IProjectAreaService projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
			String rootProjectAreaUri = PublishServiceUtil.convertToJTSProjectUrl(projectAreaUri);
			IJAFProjectArea project = projectService.getProjectArea(rootProjectAreaUri);
			info = new MetaInfo();
			info.uri = rootProjectAreaUri;
			info.title = project.getName();
			info.description = project.getDescription();
			metaInfoMap.put(projectAreaUri, info);
		}
			
		return info;
	}
	
	public MetaInfo getComponentInfo(String componentUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(componentUri);
		if(info==null && fetchOnDemand){
			IRMComponentService componentService = (IRMComponentService) Activator.getInstance().getService(IRMComponentService.class);
			ComponentInfo componentInfo = componentService.getComponent(new ComponentParams().setComponentUrl(URIUtil.parse(componentUri)));
			info = new MetaInfo();
			info.uri = componentUri;
			info.title = componentInfo.componentTitle;
			info.description = componentInfo.componentDescription;
			metaInfoMap.put(componentUri, info);
		}
		return info;
	}
	
	/**
	 * Returns null when the folder describe yields no result; a missing title entry fails with an
	 * exception, whereas a missing description becomes null.
	 */
	public MetaInfo getFolderInfo(String folderUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(folderUri);
		if(info==null && fetchOnDemand){
			RestParams restParams = getRequestScope().getRestParams();
			DescribeResult result = QueryServiceUtil.describe(folderUri,restParams).getFirstDescribeResult();
			if(result!=null){
				info = new MetaInfo();
				info.uri = folderUri;
				info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
				DescribeEntry e = result.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
				info.description = e== null ? null : e.getValue();
				metaInfoMap.put(folderUri, info);
			}
		}
		return info;
	}
	
	/**
	 * Tags already cached are returned first, and the rest are described together in a single
	 * batch request, so the order of the returned list may differ from info.tags.
	 */
	public List<MetaInfo> getTagInfos(DescribeInfo info) throws Exception {
		// use caches first
		List<MetaInfo> tags = new ArrayList<MetaInfo>();
		List<String> toDescribe = new ArrayList<String>();
		for(String uri : info.tags){
			MetaInfo tag = getMetaInfo(uri);
			if(tag ==null){
				toDescribe.add(uri);
			}else{
				tags.add(tag);
			}
		}
		if(!toDescribe.isEmpty()){
			Map<String, DescribeResult> describeResults = QueryServiceUtil.describe(toDescribe, executionContext).getDescribeResultMap();
			for(Map.Entry<String,DescribeResult> tag : describeResults.entrySet()){
				DescribeResult r = tag.getValue();
				MetaInfo tagInfo = new MetaInfo();
				tagInfo.uri = tag.getKey();
				tagInfo.title = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
				DescribeEntry e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
				tagInfo.description = e== null ? null : e.getValue();
				// Tags require both a title and a scope entry; a missing one fails with an
				// exception.
				tagInfo.scope = r.getFirstDescribeEntryNS("scope", "http://com.ibm.rdm/navigation#").getValue();
				metaInfoMap.put(tagInfo.uri, tagInfo);
				tags.add(tagInfo);
			}
		}
		return tags;
	}
	
	/**
	 * Calls the four-argument overload with true as the last argument.
	 */
	public LinkTypeInfo getLinkTypeInfo(String typeUri, String resourceContext, boolean fetchOnDemand) throws Exception {
		return getLinkTypeInfo(typeUri,resourceContext,fetchOnDemand,true);
	}
	
	
	
}
