/*
 * Builds the RDF response for a change-history request by copying a stored change log into a new
 * model and decorating its change entries with human-readable names and text diffs.
 * createBaseChangeLog copies the log through addProperties, which drops filtered entries and
 * records, per change event kind, which attribute, type, link, tag, folder, collection or
 * requirement URIs still need names. updateChangeLog then resolves those URIs, first from the
 * project type system and then through one batched multipart GET and a SPARQL query. It writes
 * displayName and diff properties onto the entries and serialises the model into the HTTP
 * response. All of this goes through the instance maps, so callers must run clearMaps between
 * change logs or requests.
 */
package com.ibm.rdm.fronting.server.services.history.internal;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.RRMHistory;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.history.HistoryService;
import com.ibm.rdm.fronting.server.services.history.internal.textdiff.TextDifferencer;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.MultiValueAttributeHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.IRequirementAttributePropertyChange;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementDiffService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Base class for history GET handlers: holds the per-request filters and lookup maps, and the
 * copy, resolve, annotate and write steps that subclasses call in order.
 */
public class BaseHistoryGetRequest extends RRSGetRequest {
	/**
	 * Values of the "details" request parameter; within this class only DETAILS_ALL is compared
	 * against, and it turns on the primary-text work.
	 */
	protected static final String DETAILS = "details";
	protected static final String DETAILS_MINIMAL = "minimal";
	protected static final String DETAILS_COMPACT = "compact";
	protected static final String DETAILS_DISPLAY = "display";
	protected static final String DETAILS_ALL = "all";
	protected static final String DETAILS_FULL = "full";
	/**
	 * Request parameter names whose values feed the change-entry filters held in the fields below.
	 */
	protected static final String PARAM_CHANGE_EVENT = "changeEvent";
	protected static final String PARAM_CHANGE_EVENT_TYPE = "changeEventType";
	protected static final String PARAM_CHANGE_SUBJECT = "changeSubject";
	
	/**
	 * Resolved enumeration entry: name is the entry's title and value is its rdf:value literal,
	 * which serves as the sort key when several enum values are shown together.
	 */
	protected class EnumInfo {
		NodeValue value;
		String name;
	}
	/**
	 * Lookup record for one URI named in the history; complete becomes true once a title or label
	 * has been found, and any entry still incomplete is queued for the bulk request.
	 */
	protected class Info {
		String changeLogUri;
		String name;  //used for title displays etc.
		String fromName;  //used for link from name
		String primaryText; //used for primary text changes
		RRMHistory.CHANGE_EVENT changeEvent; //used for distinguishing link from and to
		/**
		 * Until resolution an enum id maps to null, which marks it as needed but not yet named.
		 */
		HashMap<String, EnumInfo> typeEnumMap; //This holds enum info for attribute enums keyed by enum id
		boolean complete = false; //used to signify if this Info object has all the info it needs
	}
	
	/**
	 * Keyed by the URI exactly as it appears in the history; besides attribute definitions this
	 * map also holds enum types, object types, link types and requirement revisions (REQUIREMENT)
	 * whose primary text or title is wanted.
	 */
	HashMap<String, Info> attributeMap = new HashMap<String, Info>(); //attribute uris we need to retrieve values for
	HashMap<String,Info> tagMap = new HashMap<String, Info>(); //tag uris we need to retrieve values for
	HashMap<String,Info> folderMap = new HashMap<String, Info>(); //folder uris we need to retrieve values for
	HashMap<String,Info> collectionMap = new HashMap<String, Info>(); //collection uris we need to retrieve values for
	/**
	 * Per enum type (base URI without fragment), maps each full enum-value URI to its order value;
	 * it is handed to MultiValueAttributeHelper and persists until clearMaps.
	 */
	HashMap<String,Map<String,NodeValue>> multiValueSort = new HashMap<String,Map<String,NodeValue>>(); //keep track of multivaluetypes referenced during enum order sorting
		
	/**
	 * Defaults to DETAILS_ALL, so primary-text fetching and diffs happen unless a subclass narrows
	 * it.
	 */
	protected String details = DETAILS_ALL;
	/**
	 * Set by createBaseChangeLog from the change log's owning project and reused later by
	 * createDiffForPrimaryTextChanges.
	 */
	protected IProjectTypeSystem projectTypeSystem = null;
	
	/**
	 * Filters read by shouldFilterChangeEntry; a non-empty URI list takes precedence over the
	 * event list, and null or empty lists disable that filter.
	 */
	protected ArrayList<String> changeEntryUrisToInclude = null;
	protected ArrayList<String> changeEventsToInclude = null;
	protected String changeEventType = null;
	protected String changeSubject = null;
	/**
	 * Artifact whose history is shown; in updateChangeLogsWithDetails a link whose rdf:object
	 * equals it is labelled with the link type's reverse name.
	 */
	protected String artifactUri = null;
	
	public static final String ARTIFACT_URI = "uri";
	
	protected BaseHistoryGetRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	/**
	 * Follows parentProperty to its resource, reads associatedValueProperty, and only when that
	 * value is a URI resource adds a displayName for it without the from-name and without
	 * appending; a null parentProperty is ignored.
	 */
	private void addDisplayName(Statement parentProperty, Property associatedValueProperty, HashMap<String,Info> infoMap){
		if(parentProperty != null){
			Statement resourceProperty = parentProperty.getResource().getProperty(associatedValueProperty);
			if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
				String uri = resourceProperty.getResource().getURI();
				addDisplayName(parentProperty, infoMap, false, uri, false);
			}
		}
	}
	
	/**
	 * Adds a displayName to parentProperty's resource for uri. URIs with a fragment are treated as
	 * enum values and looked up in attributeMap by their base URI, whatever infoMap is passed.
	 * Other URIs are looked up in infoMap, and fromName is preferred when useFromName is set and
	 * present. With update, an existing displayName is extended instead of a second one being
	 * added.
	 */
	private void addDisplayName(Statement parentProperty, HashMap<String,Info> infoMap, boolean useFromName, String uri, boolean update){
		if(uri != null){
			Info info = null;
				if(uri.contains("#")) { //must be enum uri fragment
					String enumDisplayVal = null;
					// Example: for "T#high" the lookup key is "T" and the enum id is "high".
					String baseUri = stripOffFragment(uri);
					String enumId = uri.substring(uri.lastIndexOf('#') + 1);
					info = attributeMap.get(baseUri);
					if(info != null){
						if(info.typeEnumMap != null){
							EnumInfo enumInfo = info.typeEnumMap.get(enumId);
							if(enumInfo != null){
								enumDisplayVal = enumInfo.name;
								// With update set, a second value joins the first on one display
								// name: "High" then "Low" gives "High, Low";
								// updateChangeLogsWithDetails relies on this for multi-valued
								// attributes.
								if(update && parentProperty.getResource().hasProperty(RRMHistory.displayNameProperty)){
									Statement property = parentProperty.getResource().getProperty(RRMHistory.displayNameProperty);
									String stringVal = property.getString();
									String newVal = stringVal+", "+enumDisplayVal;
									property.changeObject(newVal);
								} else {
									parentProperty.getResource().addProperty(RRMHistory.displayNameProperty,enumDisplayVal);
								}
							}
						} else if (enumDisplayVal == null) {
							if(info.name != null){
								parentProperty.getResource().addProperty(RRMHistory.displayNameProperty,info.name);
							}
						}
					}
				} else {
					info = infoMap.get(uri);
					if(info != null){
						if(useFromName && info.fromName != null){
							parentProperty.getResource().addProperty(RRMHistory.displayNameProperty,info.fromName);
						} else if (info.name != null){
							parentProperty.getResource().addProperty(RRMHistory.displayNameProperty,info.name);
						}
					}
				}
		}
	}
	
	/**
	 * Recursively copies every statement of sourceResource onto newResource in rrmModel.
	 * Blank-node objects become fresh blank nodes whose content is copied the same way, and change
	 * entries that shouldFilterChangeEntry rejects are skipped with their whole subtree. After
	 * each blank node is copied, getInformationToRetrieve inspects the source statement so the
	 * URIs it names can be resolved later.
	 */
	protected void addProperties(Model rrmModel, Resource sourceResource, Resource newResource, IProjectTypeSystem projectTypeSystem, Resource wellKnownStringType, String resourceUri){
		StmtIterator listProperties = sourceResource.listProperties();
		while(listProperties.hasNext()){
			Statement next = listProperties.next();
			RDFNode object = next.getObject();
			if(object.isAnon()){
				if(RRMHistory.changeEntryProperty.equals(next.getPredicate())){
					// A dropped entry is neither copied nor inspected, so none of its URIs are
					// queued for name lookup.
					boolean entryHasBeenFiltered = shouldFilterChangeEntry(next);
					if(entryHasBeenFiltered)
						continue;
				}
				Resource createResource = rrmModel.createResource();
				addProperties(rrmModel, next.getObject().asResource(), createResource, projectTypeSystem, wellKnownStringType, resourceUri);
				newResource.addProperty(next.getPredicate(), createResource);
				getInformationToRetrieve(sourceResource, projectTypeSystem, wellKnownStringType, next,
						createResource, newResource, resourceUri);
			} else {
				// Resource-valued statements whose object is changeLogType, and resource-valued
				// owningContext statements, are left out of the copy; literals and other resources
				// are copied as they are.
				if(next.getObject().isResource() && (next.getResource().equals(RRMHistory.changeLogType) || next.getPredicate().equals(RRMHistory.owningContext)))
					continue;
				
				newResource.addProperty(next.getPredicate(), next.getObject());
			}
		}
	}
	
	/**
	 * Returns true when a change entry should be dropped. With a URI list, only entries whose
	 * dcterms:identifier URI is listed survive. Otherwise, with an event list, only entries whose
	 * changeEvent literal is listed survive, and if changeEventType is set a present type literal
	 * must equal it; an entry without a type literal is kept. Entries that survive must then also
	 * pass the changeSubject check.
	 */
	private boolean shouldFilterChangeEntry(Statement changeEntry){
		boolean shouldFilter = false;
		if(changeEntryUrisToInclude != null && !changeEntryUrisToInclude.isEmpty()){
			shouldFilter = true;
			Statement resourceProperty = changeEntry.getObject().asResource().getProperty(DCTerms.identifier);
			if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
				String uri = resourceProperty.getResource().getURI();
				if(changeEntryUrisToInclude.contains(uri)){
					shouldFilter = false;
				}
			}
		} else if(changeEventsToInclude != null && !changeEventsToInclude.isEmpty()){
			shouldFilter = true;
			
			Statement resourceProperty = changeEntry.getObject().asResource().getProperty(RRMHistory.changeEventProperty);
			if(resourceProperty != null && resourceProperty.getObject().isLiteral()){
				String changeEvent = resourceProperty.getString();
				if(changeEventsToInclude.contains(changeEvent)){
					shouldFilter = false;
					
					// A missing or non-literal event type leaves shouldFilter false, so the entry
					// is kept.
					if(changeEventType != null && changeEventType.length() > 0){
						//check for change event type now
						resourceProperty = changeEntry.getObject().asResource().getProperty(RRMHistory.changeEventTypeProperty);
						if(resourceProperty != null && resourceProperty.getObject().isLiteral()){
							String ceType = resourceProperty.getString();
							if(ceType == null || !ceType.equals(changeEventType)){
								shouldFilter = true;
							}
						}
					}
				}
			}
		}
		
		//add check for changeSubject
		if(!shouldFilter && changeSubject != null && changeSubject.length() > 0){
			shouldFilter = true;
			if(changeEntry.getObject().asResource().hasProperty(RRMHistory.changeSubjectProperty)){
				//should contain resource -> attribute
				Statement resourceProperty = changeEntry.getObject().asResource().getProperty(RRMHistory.changeSubjectProperty);
				if(resourceProperty.getObject().isResource() &&
						resourceProperty.getObject().asResource().hasProperty(RRMHistory.resourceProperty)){
					Statement property = resourceProperty.getObject().asResource().getProperty(RRMHistory.resourceProperty);
					if(property.getObject().isURIResource()){
						String uri = property.getObject().asResource().getURI();
						if(uri != null && uri.startsWith(changeSubject)){
							shouldFilter = false;
						}
					}
				}
			
			}
		}
		
		return shouldFilter;
	}

	/**
	 * Sends a HEAD request to the storage-area URL mapped from baseUri, using the incoming
	 * request, and throws UnexpectedResponseException only on status 403. Any other status passes,
	 * a null baseUri skips the check, and the response is finalised in every case.
	 */
	protected void checkIfUserIsAuthorized(String baseUri) throws Exception,
			RRSException {
		if(baseUri != null){
			IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
			IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(baseUri, false);
			IHttpClientWrapperService httpClientService = context.getService(IHttpClientWrapperService.class);
			HttpResponse headResource = null;
			try {
				headResource = httpClientService.headResource(
						resourceMapping.getJFSStorageAreaResourceUrl(), ((IInternalHttpServiceExecutionContext)context).getRequest());
				if (headResource != null && headResource.getStatusLine().getStatusCode() == 403) {
					throw new UnexpectedResponseException(headResource);
				}
			} finally {
				if (headResource != null) {
					httpClientService.finalizeResponse(headResource);
				}
			}
		}
	}

	/**
	 * Routes a copied change entry to the collector for its changeEvent literal; a missing literal
	 * becomes the empty string and matches no branch. ATTRIBUTE is tested on its own before the
	 * chain for the other kinds begins.
	 */
	private void getInformationToRetrieve(Resource sourceResource,
			IProjectTypeSystem projectTypeSystem, Resource wellKnownStringType, Statement next,
			Resource createResource, Resource newResource, String resourceUri) {
		if(RRMHistory.changeEntryProperty.equals(next.getPredicate())){
			Statement changeEvent = next.getObject().asResource().getProperty(RRMHistory.changeEventProperty);
			String changeEventStr = "";
			if(changeEvent != null && changeEvent.getLiteral() != null){
				changeEventStr = changeEvent.getLiteral().toString();
			}
			if(RRMHistory.CHANGE_EVENT.ATTRIBUTE.toString().equals(changeEventStr)){
				getAttributeInformationToRetrieve(sourceResource, projectTypeSystem, wellKnownStringType,
						next, createResource);
			}
			if(RRMHistory.CHANGE_EVENT.OBJECT_TYPE.toString().equals(changeEventStr)){
				getObjectTypeInformationToRetrieve(sourceResource, projectTypeSystem, wellKnownStringType,
						next, createResource);
			} else if(RRMHistory.CHANGE_EVENT.FOLDER.toString().equals(changeEventStr)){
				getFolderInformationToRetrieve(sourceResource, next);
			} else if(RRMHistory.CHANGE_EVENT.TAG.toString().equals(changeEventStr)){
				getTagInformationToRetrieve(sourceResource, next);
			} else if(RRMHistory.CHANGE_EVENT.LINK_TO.toString().equals(changeEventStr) || 
						RRMHistory.CHANGE_EVENT.LINK_FROM.toString().equals(changeEventStr) ||
						RRMHistory.CHANGE_EVENT.LINK.toString().equals(changeEventStr)){
				getLinkInformationToRetrieve(sourceResource, projectTypeSystem, next, resourceUri, createResource);
			} else if(RRMHistory.CHANGE_EVENT.ARTIFACT.toString().equals(changeEventStr)){
				getCollectionInformationToRetrieve(sourceResource, next);
			}
		}
	}

	/**
	 * Records the rdf:value URI of an ARTIFACT entry's value in collectionMap; these names come
	 * later from the SPARQL query, not from the type system or the bulk request.
	 */
	private void getCollectionInformationToRetrieve(Resource sourceResource, Statement next) {
		Statement valueProp = next.getObject().asResource().getProperty(RRMHistory.valueProperty);
		if(valueProp != null && valueProp.getObject().isResource()){
			Statement rdfval = valueProp.getObject().asResource().getProperty(RDF.value);
			if(rdfval != null && rdfval.getObject().isURIResource()){
				String uri = rdfval.getObject().asResource().getURI();
				Info info = new Info();
				info.changeEvent = RRMHistory.CHANGE_EVENT.ARTIFACT;
				info.changeLogUri = sourceResource.getURI();
				collectionMap.put(uri, info);
			}
		}
	}

	/**
	 * Records the attribute definition named by the entry's change subject. For each rdf:value of
	 * the new and previous values, it keeps the literal text and registers enum-value URIs under
	 * their type URI with a null placeholder. When the attribute's range is the well-known string
	 * type, a plain-text diff is added to the entry. Under DETAILS_ALL, a primary-text change also
	 * queues the entry's current and previous source URIs as REQUIREMENT so their primary text can
	 * be fetched.
	 */
	protected void getAttributeInformationToRetrieve(Resource sourceResource,
			IProjectTypeSystem projectTypeSystem, Resource wellKnownStringType, Statement next,
			Resource changeEntryResource) {
		Statement changeSubjectProp = next.getObject().asResource().getProperty(RRMHistory.changeSubjectProperty);
		if(changeSubjectProp != null){
			Statement resourceProperty = changeSubjectProp.getResource().getProperty(RRMHistory.resourceProperty);
			if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
				String uri = resourceProperty.getResource().getURI();
				if(uri != null){
					String attributeDefinition = resourceProperty.getResource().getURI();
					Info info = new Info();
					info.changeEvent = RRMHistory.CHANGE_EVENT.ATTRIBUTE;
					info.changeLogUri = sourceResource.getURI();
					// Replaces any Info already stored for this definition URI by an earlier
					// entry.
					attributeMap.put(attributeDefinition, info);
					Resource attributeTypeFromAttributeDefinitionRange = null;
					try {
						// Type-system failures here are printed and abandon only the diff work;
						// the definition stays queued and the primary-text step below still runs.
						attributeTypeFromAttributeDefinitionRange = projectTypeSystem.getAttributeTypeFromAttributeDefinitionRange((IInternalHttpServiceExecutionContext)context, attributeDefinition);
						String newVal = null;
						String oldVal = null;
						Statement valueProp = next.getObject().asResource().getProperty(RRMHistory.valueProperty);
						if(valueProp != null && valueProp.getObject().isResource()){
							StmtIterator listProperties = valueProp.getObject().asResource().listProperties(RDF.value);
							while(listProperties.hasNext()){
								Statement rdfval = listProperties.next();
								if(rdfval != null && rdfval.getObject().isLiteral()){
									// When several literal values are present, only the last one
									// iterated is kept for the diff.
									newVal = rdfval.getLiteral().getValue().toString();
								} else if(rdfval != null && rdfval.getObject().isURIResource()){
									String typeEnum = rdfval.getObject().asResource().getURI();
									if(typeEnum.contains("#")) {
										String baseUri = stripOffFragment(typeEnum);
										String enumId = typeEnum.substring(typeEnum.lastIndexOf('#') + 1);
										// An enum type seen before keeps its Info, so ids from
										// many entries collect in one typeEnumMap and one fetch
										// resolves them all.
										info = attributeMap.get(baseUri);
										if(info == null) {
											info = new Info();
											info.changeEvent = RRMHistory.CHANGE_EVENT.ATTRIBUTE;
											info.changeLogUri = sourceResource.getURI();
										}
										if(info.typeEnumMap == null) info.typeEnumMap = new HashMap<String,EnumInfo>();
										info.typeEnumMap.put(enumId, null);
										attributeMap.put(baseUri, info);
									}
								}
							}
						}
						Statement previousValueProp = next.getObject().asResource().getProperty(RRMHistory.previousValueProperty);
						if(previousValueProp != null && previousValueProp.getObject().isResource()){
							StmtIterator listProperties = previousValueProp.getObject().asResource().listProperties(RDF.value);
							while(listProperties.hasNext()){
								Statement rdfval = listProperties.next();
								if(rdfval != null && rdfval.getObject().isLiteral()){
									oldVal = rdfval.getLiteral().getValue().toString();
								} else if(rdfval != null && rdfval.getObject().isURIResource()){
									String typeEnum = rdfval.getObject().asResource().getURI();
									if(typeEnum.contains("#")) {
										String baseUri = stripOffFragment(typeEnum);
										String enumId = typeEnum.substring(typeEnum.lastIndexOf('#') + 1);
										info = attributeMap.get(baseUri);
										if(info == null){
											info = new Info();
											info.changeEvent = RRMHistory.CHANGE_EVENT.ATTRIBUTE;
											info.changeLogUri = sourceResource.getURI();
										}
										if(info.typeEnumMap == null)
											info.typeEnumMap = new HashMap<String,EnumInfo>();
										info.typeEnumMap.put(enumId, null);
										attributeMap.put(baseUri, info);
									}
								}
							}
						}
						if(attributeTypeFromAttributeDefinitionRange != null && 
								wellKnownStringType != null && wellKnownStringType.equals(attributeTypeFromAttributeDefinitionRange)){
							if(newVal != null || oldVal != null){
								// Argument order is new then old; false requests HTML escaping of
								// the text.
								String diff = getDiff(newVal, oldVal, false);
								changeEntryResource.addProperty(RRMHistory.diffProperty, diff);
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(details.equals(DETAILS_ALL)){
						try {
							Resource wellKnownPrimaryTextType = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, (IInternalHttpServiceExecutionContext)context);
							// stripOffParamOnly drops a query part but keeps any fragment, so a
							// definition URI carrying parameters still matches the well-known
							// primary-text definition.
							if(wellKnownPrimaryTextType != null && wellKnownPrimaryTextType.getURI().equals(stripOffParamOnly(attributeDefinition))){
								resourceProperty = next.getObject().asResource().getProperty(RRMHistory.sourceUriProperty);
								Statement previousResourceProperty = next.getObject().asResource().getProperty(RRMHistory.previousSourceUriProperty);
								if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
									String sourceUri = resourceProperty.getResource().getURI();
									info = new Info();
									info.changeEvent = RRMHistory.CHANGE_EVENT.REQUIREMENT;
									info.changeLogUri = sourceResource.getURI();
									attributeMap.put(sourceUri, info);
								}
								if(previousResourceProperty != null && previousResourceProperty.getObject().isURIResource()){
									String previousSourceUri = previousResourceProperty.getResource().getURI();
									info = new Info();
									info.changeEvent = RRMHistory.CHANGE_EVENT.REQUIREMENT;
									info.changeLogUri = sourceResource.getURI();
									attributeMap.put(previousSourceUri, info);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds an HTML fragment describing the change from oldVal to newVal. For example, old null
	 * and new "a<b" gives "<ins>a&lt;b</ins>", and old "x" with new null gives "<del>x</del>".
	 * Equal values, two nulls, or a one-sided empty string give "". Two different values go to
	 * TextDifferencer. Escaping is skipped when isRichText is set.
	 */
	private String getDiff(String newVal, String oldVal, boolean isRichText) {
		String diff = "";
		if(oldVal == null && newVal != null){
			if(newVal.length() > 0){
				diff = "<ins>"+(isRichText? newVal:StringEscapeUtils.escapeHtml(newVal))+"</ins>";
			}
		} else if (oldVal != null && newVal == null){
			if(oldVal.length() > 0){
				diff = "<del>"+(isRichText? oldVal:StringEscapeUtils.escapeHtml(oldVal))+"</del>";
			}
		} else {
			if(newVal != null && oldVal != null && !newVal.equals(oldVal)){
				diff = TextDifferencer.diff(oldVal, newVal, new NullProgressMonitor(), isRichText);
			}
		}
		return diff;
	}

	/**
	 * Records the rdf:value URIs of both the new and the previous object type under OBJECT_TYPE so
	 * their titles can be resolved.
	 */
	private void getObjectTypeInformationToRetrieve(Resource sourceResource,
			IProjectTypeSystem projectTypeSystem, Resource wellKnownStringType, Statement next,
			Resource changeEntryResource) {
		Statement valueProp = next.getObject().asResource().getProperty(RRMHistory.valueProperty);
		if(valueProp != null && valueProp.getObject().isResource()){
			Statement rdfval = valueProp.getObject().asResource().getProperty(RDF.value);
			if(rdfval != null && rdfval.getObject().isURIResource()){
				String uri = rdfval.getObject().asResource().getURI();
				Info info = new Info();
				info.changeEvent = RRMHistory.CHANGE_EVENT.OBJECT_TYPE;
				info.changeLogUri = sourceResource.getURI();
				attributeMap.put(uri, info);
			}
		}
		valueProp = next.getObject().asResource().getProperty(RRMHistory.previousValueProperty);
		if(valueProp != null && valueProp.getObject().isResource()){
			Statement rdfval = valueProp.getObject().asResource().getProperty(RDF.value);
			if(rdfval != null && rdfval.getObject().isURIResource()){
				String uri = rdfval.getObject().asResource().getURI();
				Info info = new Info();
				info.changeEvent = RRMHistory.CHANGE_EVENT.OBJECT_TYPE;
				info.changeLogUri = sourceResource.getURI();
				attributeMap.put(uri, info);
			}
		}
	}
	
	/**
	 * Records the link type named by the entry's change subject, and works out the direction
	 * relative to resourceUri. When the artifact is the rdf:object, the entry becomes LINK_FROM
	 * and gets a value node pointing at the subject. When it is the subject, the entry becomes
	 * LINK_TO with the object. The other end is queued as REQUIREMENT for its title. With a null
	 * resourceUri the type stays LINK_TO and no value node is added.
	 */
	private void getLinkInformationToRetrieve(Resource sourceResource,
			IProjectTypeSystem projectTypeSystem, Statement next, String resourceUri, Resource changeEntryResource) {
		Statement changeSubjectProp = next.getObject().asResource().getProperty(RRMHistory.changeSubjectProperty);
		if(changeSubjectProp != null){
			Statement resourceProperty = changeSubjectProp.getResource().getProperty(RRMHistory.resourceProperty);
			if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
				String uri = resourceProperty.getResource().getURI();
				if(uri != null){ // this value is the referenced uri - store 
					Info info = new Info();
					info.changeEvent = RRMHistory.CHANGE_EVENT.LINK_TO;
					info.changeLogUri = sourceResource.getURI();
					//This is a link - are we retrieving from or to?
					if(resourceUri != null){
						Statement object = next.getObject().asResource().getProperty(RDF.object);
						Statement subject = next.getObject().asResource().getProperty(RDF.subject);
						String subjectUri = null, objectUri = null;
						if(subject != null) subjectUri = subject.getResource().getURI();
						if(object != null) objectUri = object.getResource().getURI();
						if(objectUri != null && subjectUri != null && objectUri.equals(resourceUri)){
							info.changeEvent = RRMHistory.CHANGE_EVENT.LINK_FROM;
							Resource valueResource = changeEntryResource.getModel().createResource();
							changeEntryResource.addProperty(RRMHistory.valueProperty, valueResource);
							valueResource.addProperty(RDF.value, changeEntryResource.getModel().createResource(subjectUri));
							Info linkTargetRsourceInfo = new Info();
							linkTargetRsourceInfo.changeEvent = RRMHistory.CHANGE_EVENT.REQUIREMENT;
							linkTargetRsourceInfo.changeLogUri = sourceResource.getURI();
							attributeMap.put(subjectUri, linkTargetRsourceInfo);
						}
						// If subject and object both equal resourceUri, both branches run: two
						// value nodes are added and LINK_TO wins.
						if(subjectUri != null && objectUri != null && subjectUri.equals(resourceUri)){
							info.changeEvent = RRMHistory.CHANGE_EVENT.LINK_TO;
							Resource valueResource = changeEntryResource.getModel().createResource();
							changeEntryResource.addProperty(RRMHistory.valueProperty, valueResource);
							valueResource.addProperty(RDF.value, changeEntryResource.getModel().createResource(objectUri));
							Info linkTargetRsourceInfo = new Info();
							linkTargetRsourceInfo.changeEvent = RRMHistory.CHANGE_EVENT.REQUIREMENT;
							linkTargetRsourceInfo.changeLogUri = sourceResource.getURI();
							attributeMap.put(objectUri, linkTargetRsourceInfo);
						}
					}
					String attributeDefinition = resourceProperty.getResource().getURI();
				
					// The link type Info is stored last, so its changeEvent reflects the direction
					// chosen above, and resolution then picks reverse or forward labels from it.
					attributeMap.put(attributeDefinition, info);
				}
			}
		}
	}
	
	/**
	 * Queues the new and previous folder URIs from the entry's rdf:value nodes in folderMap.
	 */
	private void getFolderInformationToRetrieve(Resource sourceResource, Statement next) {
			Statement valueProp = next.getObject().asResource().getProperty(RRMHistory.valueProperty);
			if(valueProp != null && valueProp.getObject().isResource()){
				Statement rdfval = valueProp.getObject().asResource().getProperty(RDF.value);
				if(rdfval != null && rdfval.getObject().isURIResource()){
					String uri = rdfval.getObject().asResource().getURI();
					Info info = new Info();
					info.changeEvent = RRMHistory.CHANGE_EVENT.FOLDER;
					info.changeLogUri = sourceResource.getURI();
					folderMap.put(uri, info);
				}
			}
			Statement previousValueProp = next.getObject().asResource().getProperty(RRMHistory.previousValueProperty);
			if(previousValueProp != null && previousValueProp.getObject().isResource()){
				Statement rdfval = previousValueProp.getObject().asResource().getProperty(RDF.value);
				if(rdfval != null && rdfval.getObject().isURIResource()){
					String uri = rdfval.getObject().asResource().getURI();
					Info info = new Info();
					info.changeEvent = RRMHistory.CHANGE_EVENT.FOLDER;
					info.changeLogUri = sourceResource.getURI();
					folderMap.put(uri, info);
				}
			}
	}

	/**
	 * Queues the new and previous tag URIs from the entry's rdf:value nodes in tagMap.
	 */
	private void getTagInformationToRetrieve(Resource sourceResource, Statement next) {
		Statement valueProp = next.getObject().asResource().getProperty(RRMHistory.valueProperty);
		if(valueProp != null && valueProp.getObject().isResource()){
			Statement rdfval = valueProp.getObject().asResource().getProperty(RDF.value);
			if(rdfval != null && rdfval.getObject().isURIResource()){
				String uri = rdfval.getObject().asResource().getURI();
				Info info = new Info();
				info.changeEvent = RRMHistory.CHANGE_EVENT.TAG;
				info.changeLogUri = sourceResource.getURI();
				tagMap.put(uri, info);
			}
		}
		Statement previousValueProp = next.getObject().asResource().getProperty(RRMHistory.previousValueProperty);
		if(previousValueProp != null && previousValueProp.getObject().isResource()){
			Statement rdfval = previousValueProp.getObject().asResource().getProperty(RDF.value);
			if(rdfval != null && rdfval.getObject().isURIResource()){
				String uri = rdfval.getObject().asResource().getURI();
				Info info = new Info();
				info.changeEvent = RRMHistory.CHANGE_EVENT.TAG;
				info.changeLogUri = sourceResource.getURI();
				tagMap.put(uri, info);
			}
		}
	}

	/**
	 * Sends the serialised bytes as an RDF/XML entity, with Content-Length taken from the array
	 * length.
	 */
	protected void setResponseEntity(HttpResponse outgoingFrontServerResponse, byte[] absoluteByteArray)
			throws UnsupportedEncodingException {
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(absoluteByteArray));
		outgoingFrontServerResponse.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		outgoingFrontServerResponse.setHeader("Content-Length", String.valueOf(absoluteByteArray.length));
	}

	/**
	 * Resolves the queued URIs into names. It first tries the project type system, then posts one
	 * multipart request holding a GET for every entry still incomplete. Each response part is read
	 * into its own model and dispatched on rdf:type to fill in names, labels, enum titles or
	 * requirement text. A part that fails or is not 200 is logged or printed and the rest
	 * continue. Collection names are queried last in every case, even when no parts were sent.
	 */
	protected void retrieveAdditionalInformationInBulkRequest(Model rrmModel, IProjectTypeSystem projectTypeSystem,IInternalHttpServiceExecutionContext context,
			IServiceInfoRegistry serviceInfoRegistry) {
		HashMap<String,HttpRequestPart> multiJFSRequests = new HashMap<String,HttpRequestPart>();
		retrieveInformationFromCacheIfAvailable(projectTypeSystem, context, serviceInfoRegistry, multiJFSRequests);
		if(!multiJFSRequests.isEmpty()){
			IHttpClientWrapperService httpClientService = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			try {
				jfsResponse = httpClientService.postMultiRequest(context.getRequest(), multiJFSRequests.values(),new HashMap<>());
				MultiResponseEntityParser mre = new MultiResponseEntityParser(jfsResponse);
				while(mre.hasNext()){
					IResponsePartDescriptor rp = mre.next();
					HttpResponse res = rp.getResponse();
					if(res.getStatusLine().getStatusCode() != 200){
						HistoryService.logger.error("Could not retrieve audit history record");
					} else {
						InputStream content = res.getEntity().getContent();
						Model model = RRMModel.initialiseRRMModel();
						// The part's content ID leads back to the GET that produced it, which
						// gives the storage URI this response describes.
						HttpRequestPart httpRequestPart = multiJFSRequests.get(rp.getContentID());
						HttpRequest request = ((HttpRequestPartBody)httpRequestPart.getBody()).getRequest();
						String storageUri = request.getRequestLine().getUri();
						String uri = storageUri;
						// Parsing with the fronting URL as base makes model.getResource(uri) find
						// the resource; without a mapping the storage URI is used for both.
						IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(storageUri, false);
						if(resourceMapping != null) uri = resourceMapping.getRRSFrontingResourceUrl();
						try {
							model.read(content, uri, null);
							Resource resource = model.getResource(uri);
							Statement property = resource.getProperty(RDF.type);
							if(RRMType.AttributeType.getURI().equals(property.getObject().asResource().getURI())){
								//we have an enum
								Statement propEnums = resource.getProperty(RRMType.enumEntries);
								Seq seq = propEnums.getSeq();
								NodeIterator iterator = seq.iterator();
								Info info = attributeMap.get(uri);
								// Maps are keyed by whichever URI form the history used, so the
								// fronting URL is tried first and the storage URI second.
								if(info == null) info = attributeMap.get(storageUri);
								while(iterator.hasNext()){
									RDFNode next = iterator.next();
									if(next.isResource() && next.asResource().getURI() != null
											&& info.typeEnumMap != null){
										for(String enumId : info.typeEnumMap.keySet()){
											// An entry matches only when its URI is the type URI
											// plus "#" and the enum id; info.name ends up holding
											// the last matched title.
											if(next.asResource().getURI().equals(uri+"#"+enumId)){
												Statement titleProp = next.asResource().getProperty(RRMType.title);
												String rangeTitle = "";
												if(titleProp != null){
													RDFNode titleObject = titleProp.getObject();
													if(titleObject != null){
														rangeTitle = titleProp.getString();
														info.name = rangeTitle;
														EnumInfo enumInfo = new EnumInfo();
														enumInfo.name = rangeTitle;
														addEnumValue(next, enumInfo);
														info.typeEnumMap.put(enumId, enumInfo);
														info.complete = true;
														break;
													}
												}
											}
										}
									}
								}
							} else if(RRMType.AttributeDefinition.getURI().equals(property.getObject().asResource().getURI())){
								//we have an attribute definition
								Statement propTitle = resource.getProperty(RRMType.title);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										Info info = attributeMap.get(uri);
										if(info == null) info = attributeMap.get(storageUri);
										if(info != null){
											info.name = title;
											info.complete = true;
										}
									}
								}
							} else if(property != null && RRMType.ObjectType.getURI().equals(property.getResource().getURI())){
								//we have an object type
								Statement propTitle = resource.getProperty(RRMType.title);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										Info info = attributeMap.get(uri);
										if(info == null) info = attributeMap.get(storageUri);
										title = propTitle.getString();
										info.name = title;
										info.complete = true;
									}
								}
							} else if(RRMType.LinkType.getURI().equals(property.getResource().getURI())){
								//we have an link type
								Info info = attributeMap.get(uri);
								if(info == null) info = attributeMap.get(storageUri);
								if(info != null){
									// Links seen from either end get both labels: fromName from
									// objectToSubjectLabel and name from subjectToObjectLabel.
									if(info.changeEvent == RRMHistory.CHANGE_EVENT.LINK_FROM || info.changeEvent == RRMHistory.CHANGE_EVENT.LINK_TO){
										Statement propTitle = resource.getProperty(RRS30.objectToSubjectLabel);
										String title = "";
										if(propTitle != null){
											RDFNode titleObject = propTitle.getObject();
											if(titleObject != null){
												title = propTitle.getString();
												info.fromName = title;
												info.complete = true;
											}
										}
										propTitle = resource.getProperty(RRS30.subjectToObjectLabel);
										title = "";
										if(propTitle != null){
											RDFNode titleObject = propTitle.getObject();
											if(titleObject != null){
												title = propTitle.getString();
												info.name = title;
												info.complete = true;
											}
										}
									} else {
										Statement propTitle = resource.getProperty(RRMType.title);
										String title = "";
										if(propTitle != null){
											RDFNode titleObject = propTitle.getObject();
											if(titleObject != null){
												title = propTitle.getString();
												info.name = title;
												info.complete = true;
											}
										}
									}
								}
							} else if((XmlNamespaces.RRMNavigation.getURL()+"folder").equals(property.getObject().asResource().getURI())){
								//we have an folder
								Statement propTitle = resource.getProperty(RRMType.title);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										Info info = folderMap.get(uri);
										if(info == null) info = folderMap.get(storageUri);
										if(info != null){
											info.name = title;
											info.complete = true;
										}
									}
								}
							} else if((XmlNamespaces.RRMNavigation.getURL()+"tag").equals(property.getObject().asResource().getURI())){
								//we have an tag
								Statement propTitle = resource.getProperty(RRMType.title);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										Info info = tagMap.get(uri);
										if(info == null) info = tagMap.get(storageUri);
										if(info != null){
											info.name = title;
											info.complete = true;
										}
									}
								}
							} else if(RRMRequirements.artifactType.getURI().equals(property.getResource().getURI())){
								//we have a reqiurement - iterate through model to retrieve the titles etc. that have changed
								Resource wellKnownPrimaryTextType = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, context);
								Resource wellKnownTitleType = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
								Resource wellKnownIdentifierType = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context);
								IResourceDiffService diffService = new RequirementDiffService();
								IResourceDiffDescriptor diffDescriptor = diffService.getCreationDescriptor(model);
								for(IRequirementAttributePropertyChange propertyChange : diffDescriptor.getChanges(IRequirementAttributePropertyChange.class)){
									String attributeTypeUri = propertyChange.getPropertyUri();
									if(wellKnownPrimaryTextType != null && wellKnownPrimaryTextType.getURI().equals(stripOffParamOnly(attributeTypeUri))){
										Statement toStatment = propertyChange.getFirstToStatment();
										if(toStatment != null){
											
											String primaryText = toStatment.getLiteral().getString();
											
											Info info = attributeMap.get(uri);
											if(info == null) info = attributeMap.get(storageUri);
											if(info != null){
												info.primaryText = primaryText;
												info.complete = true;
											}
										}
									} else if(wellKnownTitleType != null && wellKnownTitleType.getURI().equals(stripOffParamOnly(attributeTypeUri))){
										Statement toStatment = propertyChange.getFirstToStatment();
										if(toStatment != null){
											String name = toStatment.getLiteral().getString();
											Info info = attributeMap.get(uri);
											if(info == null) info = attributeMap.get(storageUri);
											if(info != null){
												if(info.name != null){
													String name1 = info.name;
													info.name = info.name = name1+name;
												} else {
													info.name = name;
												}
												info.complete = true;
											}
										}
									} else if(wellKnownIdentifierType != null && wellKnownIdentifierType.getURI().equals(stripOffParamOnly(attributeTypeUri))){
										Statement toStatment = propertyChange.getFirstToStatment();
										if(toStatment != null){
											String id = toStatment.getLiteral().getString();
											Info info = attributeMap.get(uri);
											if(info == null) info = attributeMap.get(storageUri);
											if(info != null){
												if(info.name != null){
													info.name = id+": "+info.name;
												} else {
													info.name = id+": ";
												}
												info.complete = true;
											}
										}
									}
								}
							}
						} catch (Throwable e){
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (jfsResponse != null) {
					try {
						httpClientService.finalizeResponse(jfsResponse);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Collection artifacts are named by query rather than by the multipart request.
		executeQueryForCollectionArtifactNames();
	}
	
	/**
	 * Runs the collection query and, for each result whose resource is in collectionMap and that
	 * has a title, sets the name to "identifier: title", or just the title when the identifier is
	 * empty. For example, identifier "7" and title "Scope" give "7: Scope". Query and I/O errors
	 * are printed and leave the names unset.
	 */
	private void executeQueryForCollectionArtifactNames() {
		if(!collectionMap.isEmpty()){
			String queryString = getCollectionArtifactsQuery();
			try {
				QueryResults queryResults = QueryServiceUtil.querySparql(queryString, (IInternalHttpServiceExecutionContext) context, null, true, true);
				if(queryResults != null){
					List<Result> results = queryResults.getResults();
					if(results != null && !results.isEmpty()){
						for(Result result : results){
							Binding binding = result.getBindingByName("title");
							if(binding != null){
								String name = binding.getLiteral().getContent();
								if(name != null){
									String uri = result.getBindingByName("resource").getUri();
									if(uri != null){
										Info info = collectionMap.get(uri);
										if(info != null){
											binding = result.getBindingByName("identifier");
											if(binding != null){
												String id = binding.getLiteral().getContent();
												if(id != null && id.length() > 0){
													name = id + ": "+ name;
												}
											}
											info.name = name;
										}
									}
								}
							}
						}
					}
				}
			} catch (InvalidQuerySyntax e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Builds one SELECT whose WHERE clause holds one sub-select per collection URI, joined by
	 * UNION, each fixing that URI as ?resource and reading its dc:title and dc:identifier. A
	 * single collection produces no UNION. URIs are inserted between angle brackets exactly as
	 * stored.
	 */
	private String getCollectionArtifactsQuery() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		stringBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		stringBuilder.append("SELECT ?resource ?identifier ?title \n");
		
		stringBuilder.append("WHERE {\n");
		boolean first = true;
		for(String artifact : collectionMap.keySet()){
			if(!first){
				stringBuilder.append(" UNION \n");
			} 
			stringBuilder.append(" { \n");
			stringBuilder.append("  SELECT (<"+artifact+"> as ?resource) ?title ?identifier\n");
			stringBuilder.append("  WHERE {\n");
			stringBuilder.append("    GRAPH ?g\n");	 		
			stringBuilder.append("    {\n");					 		
			stringBuilder.append("       ?resource dc:title ?title . \n");
			stringBuilder.append("       ?resource dc:identifier ?identifier . \n");
			stringBuilder.append("    }\n");							 		
			stringBuilder.append("  }\n");	
			stringBuilder.append(" } \n");
			first = false;
		}
		stringBuilder.append("}\n");

		return stringBuilder.toString();
	}

	/**
	 * For a URI under the front-side types service, returns the fronting URL of that type's
	 * current revision with the original fragment re-attached, or null if the URI is elsewhere, no
	 * revision mapping exists, or the lookup fails. For example, "T#e1" with current revision "R"
	 * gives "R#e1".
	 */
	protected String getCachedRevisionedTypeUri(IProjectTypeSystem projectTypeSystem, String attributeTypeUri) throws Exception {
		String cachedUri = null;
		if(attributeTypeUri != null){
			IConfig config = context.getService(IConfig.class);
			String typeService =  config.getRDMFrontSideURL()  + "/"
					+ RRCConstants.Service.Types.getName();
			if (attributeTypeUri.startsWith(typeService)) { //first need to get itemId from our uri
				String attUri = attributeTypeUri;
				int fragmentIndex = attUri.lastIndexOf("#");
				String fragment = "";
				if(fragmentIndex != -1){
					fragment = attUri.substring(fragmentIndex);
					attUri = attUri.substring(0, fragmentIndex);
				}
				try {
					ProjectTypeSystem.TypeAccessor currentEntryAccessor = projectTypeSystem.getCurrentEntryAccessor(attUri, (IInternalHttpServiceExecutionContext)context);
					if(currentEntryAccessor != null){
						IRRSResourceMapping revisionedResourceMapping = currentEntryAccessor.getRevisionedResourceMapping();
						String revisionedTypeUri = null;
						if(revisionedResourceMapping != null) revisionedTypeUri = revisionedResourceMapping.getRRSFrontingResourceUrl();
						if(revisionedTypeUri != null ){
							cachedUri = revisionedTypeUri;
							if(cachedUri != null) cachedUri += fragment;
						}
					}
				} catch (Exception e) {
					HistoryService.logger.error("Could not retrieve cached type info for: "+attributeTypeUri, e);
					e.printStackTrace();
				}
			}
		}
		return cachedUri;
	}

	/**
	 * Fills Info entries from the project type system where it can and queues a request part for
	 * each entry still incomplete. REQUIREMENT entries bypass the type system, and tags and
	 * folders are queued whenever incomplete, so only attribute-side types are served from the
	 * cache. Failures are printed per URI, and an entry that cannot be queued stays unnamed.
	 */
	private void retrieveInformationFromCacheIfAvailable(IProjectTypeSystem projectTypeSystem,
			IInternalHttpServiceExecutionContext context,
			IServiceInfoRegistry serviceInfoRegistry,
			HashMap<String, HttpRequestPart> multiJFSRequests) {
		for(String uri: attributeMap.keySet()){			
			Info info = attributeMap.get(uri);
			if(info != null && info.changeEvent != RRMHistory.CHANGE_EVENT.REQUIREMENT){
				//look up the type in the project type system first
				try {
					String baseUri = stripOffFragmentAndParam(uri);
					String cachedRevisionedTypeUri = getCachedRevisionedTypeUri(projectTypeSystem, baseUri);
					String currentRevisionUri = stripOffFragment(uri);
					// The type system is used when there is no cached revision, the URI carries no
					// "revision" marker, or it already names the current revision; a history URI
					// naming another revision skips this and is fetched instead.
					if(cachedRevisionedTypeUri == null || currentRevisionUri == null || !currentRevisionUri.contains("revision") || currentRevisionUri.equals(cachedRevisionedTypeUri)){
						
						Resource typeResource = projectTypeSystem.getTypeResource(baseUri, context);
						Statement property = typeResource.getProperty(RDF.type);
						if(property != null && RRMType.AttributeType.getURI().equals(property.getResource().getURI())){
							//we have an enum
							Statement propEnums = typeResource.getProperty(RRMType.enumEntries);
							Seq seq = propEnums.getSeq();
							NodeIterator iterator = seq.iterator();
							
							while(iterator.hasNext()){
								RDFNode next = iterator.next();
								if(next.isResource() && next.asResource().getURI() != null
										&& info.typeEnumMap != null){
									for(String enumId : info.typeEnumMap.keySet()){
										if(next.asResource().getURI().equals(baseUri+"#"+enumId)){
											Statement titleProp = next.asResource().getProperty(RRMType.title);
											String rangeTitle = "";
											if(titleProp != null){
												RDFNode titleObject = titleProp.getObject();
												if(titleObject != null){
													rangeTitle = titleProp.getString();
													info.name = rangeTitle;
													EnumInfo enumInfo = new EnumInfo();
													enumInfo.name = rangeTitle;
													addEnumValue(next, enumInfo);
													info.typeEnumMap.put(enumId, enumInfo);
													info.complete = true;
													break;
												}
											}
										}
									}
								}
							}
						} else if(property != null && RRMType.AttributeDefinition.getURI().equals(property.getResource().getURI())){
							//we have an attribute definition
							Statement propTitle = typeResource.getProperty(RRMType.title);
							String title = "";
							if(propTitle != null){
								RDFNode titleObject = propTitle.getObject();
								if(titleObject != null){
									title = propTitle.getString();
									info.name = title;
									info.complete = true;
								}
							}
						} else if(property != null && RRMType.ObjectType.getURI().equals(property.getResource().getURI())){
							//we have an object type
							Statement propTitle = typeResource.getProperty(RRMType.title);
							String title = "";
							if(propTitle != null){
								RDFNode titleObject = propTitle.getObject();
								if(titleObject != null){
									title = propTitle.getString();
									info.name = title;
									info.complete = true;
								}
							}
						} else if(property != null && RRMType.LinkType.getURI().equals(property.getResource().getURI())){
							if(info.changeEvent == RRMHistory.CHANGE_EVENT.LINK_FROM || info.changeEvent == RRMHistory.CHANGE_EVENT.LINK_TO){
								Statement propTitle = typeResource.getProperty(RRS30.objectToSubjectLabel);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										info.fromName = title;
										info.complete = true;
									}
								}
								propTitle = typeResource.getProperty(RRS30.subjectToObjectLabel);
								title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										info.name = title;
										info.complete = true;
									}
								}
							} else {
								Statement propTitle = typeResource.getProperty(RRMType.title);
								String title = "";
								if(propTitle != null){
									RDFNode titleObject = propTitle.getObject();
									if(titleObject != null){
										title = propTitle.getString();
										info.name = title;
										info.complete = true;
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Entries the type system could not complete, including every REQUIREMENT, become GET
			// parts keyed by content ID.
			if(!info.complete){
				//ok, the uri isn't in cache so get it from jfs architectural connection
				try {
					HttpRequestPart bp = getJfsRequestPart(serviceInfoRegistry, uri);
					multiJFSRequests.put(bp.getContentID(), bp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for(String uri: tagMap.keySet()){
			Info info = tagMap.get(uri);
			if(!info.complete){
				//ok, the uri isn't in cache so get it from jfs architectural connection
				try {
					HttpRequestPart bp = getJfsRequestPart(serviceInfoRegistry, uri);
					multiJFSRequests.put(bp.getContentID(), bp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		for(String uri: folderMap.keySet()){
			Info info = folderMap.get(uri);
			if(!info.complete){
				//ok, the uri isn't in cache so get it from jfs architectural connection
				try {
					HttpRequestPart bp = getJfsRequestPart(serviceInfoRegistry, uri);
					multiJFSRequests.put(bp.getContentID(), bp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Rebuilds the enum entry's rdf:value literal as a NodeValue, keeping lexical form, language
	 * and datatype so the sort helper can compare values by type; entries without rdf:value keep a
	 * null value.
	 */
	private void addEnumValue(RDFNode next, EnumInfo enumInfo) {
		if(next.asResource().hasProperty(RDF.value)){
			Statement valueStmt = next.asResource().getProperty(RDF.value);
			if(valueStmt != null && valueStmt.getLiteral() != null){
				Literal order = valueStmt.getLiteral();
				NodeValue nv =  NodeValue.makeNode(Node.createLiteral(order.getLexicalForm(), order.getLanguage(), order.getDatatype())); 
				enumInfo.value = nv;
			}
		}
	}

	/**
	 * Removes everything from the last '#' onward: "a#b#c" gives "a#b"; null and fragment-free
	 * URIs come back unchanged.
	 */
	private String stripOffFragment(String uri) {
		if(uri != null){
			int index = uri.lastIndexOf("#");
			if(index != -1){
				uri = uri.substring(0,index);
			}
		}
		return uri;
	}
	
	/**
	 * Fragment first, then query: "T?r=1#e" gives "T".
	 */
	private String stripOffFragmentAndParam(String uri){
		uri = stripOffFragment(uri);
		uri = stripOffParamOnly(uri);
		return uri;
	}
	
	/**
	 * Removes the query part after the last '?' but keeps a fragment that follows it. "a?r=1#e"
	 * gives "a#e", "a?r=1" gives "a", and "a#e?x", where the '#' comes first, gives "a#e".
	 */
	private String stripOffParamOnly(String uri){
		if(uri != null){
			int paramIndex = uri.lastIndexOf("?");
			int hashIndex = uri.lastIndexOf("#");
			if(paramIndex != -1){
				if(hashIndex == -1){						
					uri = uri.substring(0,paramIndex);
				} else if (hashIndex > paramIndex){
					uri = uri.substring(0,paramIndex)+uri.substring(hashIndex);
				} else {
					uri = uri.substring(0,paramIndex);
				}
			}
		}
		return uri;
	}

	/**
	 * Walks every change entry in rrmModel and attaches displayName properties from the resolved
	 * maps, chosen by change event kind; attribute entries also get a primary-text diff. It must
	 * run after retrieveAdditionalInformationInBulkRequest, or the Info names and primary texts it
	 * reads are still empty.
	 */
	protected void updateChangeLogsWithDetails(Model rrmModel)  {
		NodeIterator listObjectsOfProperty = rrmModel.listObjectsOfProperty(RRMHistory.changeEntryProperty);
		while(listObjectsOfProperty.hasNext()){
			RDFNode next = listObjectsOfProperty.next();
			Statement changeEvent = next.asResource().getProperty(RRMHistory.changeEventProperty);
			if(changeEvent != null && changeEvent.getLiteral() != null){
				if(RRMHistory.CHANGE_EVENT.ATTRIBUTE.toString().equals(changeEvent.getLiteral().toString())){
					addDisplayName(next.asResource().getProperty(RRMHistory.changeSubjectProperty), RRMHistory.resourceProperty, attributeMap);
					if(next.asResource().hasProperty(RRMHistory.valueProperty)){
						Statement prop = next.asResource().getProperty(RRMHistory.valueProperty);
						if(prop != null){
							StmtIterator listProperties = prop.getResource().listProperties(RDF.value);
							List<String> uris = new ArrayList<String>();
							while(listProperties.hasNext()){
								Statement nextProp = listProperties.next();
								if(nextProp != null && nextProp.getObject().isURIResource()){
									String uri = nextProp.getResource().getURI();
									if(uri != null){
										uris.add(uri);
									}
								}
							}
							// Sorting first makes the comma-joined display name follow the enum's
							// defined order rather than the order of the statements.
							sortEnumValuesList(uris);
							for(String uri : uris){
								addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), attributeMap, false, uri,true);
							}
						}
					}
					if(next.asResource().hasProperty(RRMHistory.previousValueProperty)){
						Statement prop = next.asResource().getProperty(RRMHistory.previousValueProperty);
						if(prop != null){
							StmtIterator listProperties = prop.getResource().listProperties(RDF.value);
							List<String> uris = new ArrayList<String>();
							while(listProperties.hasNext()){
								Statement nextProp = listProperties.next();
								if(nextProp != null && nextProp.getObject().isURIResource()){
									String uri = nextProp.getResource().getURI();
									if(uri != null){
										uris.add(uri);
									}
								}
							}
							sortEnumValuesList(uris);
							for(String uri : uris){
								addDisplayName(next.asResource().getProperty(RRMHistory.previousValueProperty), attributeMap, false, uri,true);
							}
						}
					}
					createDiffForPrimaryTextChanges(next);
				} else if (RRMHistory.CHANGE_EVENT.OBJECT_TYPE.toString().equals(changeEvent.getLiteral().toString())){
					addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), RDF.value, attributeMap);
					addDisplayName(next.asResource().getProperty(RRMHistory.previousValueProperty), RDF.value, attributeMap);
				} else if (RRMHistory.CHANGE_EVENT.FOLDER.toString().equals(changeEvent.getLiteral().toString())){
					addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), RDF.value, folderMap);
					addDisplayName(next.asResource().getProperty(RRMHistory.previousValueProperty), RDF.value, folderMap);
				} else if (RRMHistory.CHANGE_EVENT.TAG.toString().equals(changeEvent.getLiteral().toString())){
					addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), RDF.value, tagMap);
					addDisplayName(next.asResource().getProperty(RRMHistory.previousValueProperty), RDF.value, tagMap);
				} else if(RRMHistory.CHANGE_EVENT.LINK_TO.toString().equals(changeEvent.getLiteral().toString()) || 
						RRMHistory.CHANGE_EVENT.LINK_FROM.toString().equals(changeEvent.getLiteral().toString()) ||
						RRMHistory.CHANGE_EVENT.LINK.toString().equals(changeEvent.getLiteral().toString())){
					Statement object = next.asResource().getProperty(RDF.object);
					String objectUri = null;
					if(object != null) objectUri = object.getResource().getURI();
					// When the shown artifact is the link target, the change subject's display
					// name uses the link type's fromName.
					if(objectUri != null && objectUri.equals(artifactUri)){
						//the artifact is the link target, so use the 'from' name of the link type
						Statement resourceProperty = next.asResource().getProperty(RRMHistory.changeSubjectProperty).getResource().getProperty(RRMHistory.resourceProperty);
						if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
							String uri = resourceProperty.getResource().getURI();
							addDisplayName(next.asResource().getProperty(RRMHistory.changeSubjectProperty), attributeMap, true, uri, false);
						}
					} else {
						addDisplayName(next.asResource().getProperty(RRMHistory.changeSubjectProperty), RRMHistory.resourceProperty, attributeMap);
					}
					addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), RDF.value, attributeMap);
				} else if(RRMHistory.CHANGE_EVENT.ARTIFACT.toString().equals(changeEvent.getLiteral().toString())){
					addDisplayName(next.asResource().getProperty(RRMHistory.valueProperty), RDF.value, collectionMap);
				}
			}
		}
	}

	/**
	 * Orders enum-value URIs by their enum order values. Zero or one URI is left as is. Each
	 * resolved enum URI's value is stored once in multiValueSort under its type URI, and the
	 * helper then sorts the whole list using the type of the first URI.
	 */
	private void sortEnumValuesList(List<String> uris) {
		if(uris.isEmpty() || uris.size() <= 1) return; //no need to sort
		for(String uri : uris){
			if(uri != null){
				Info info = null;
				if(uri.contains("#")) { //must be enum uri fragment
					String baseUri = stripOffFragment(uri);
					String enumId = uri.substring(uri.lastIndexOf('#') + 1);
					info = attributeMap.get(baseUri);
					if(info != null){
						if(info.typeEnumMap != null){
							EnumInfo enumInfo = info.typeEnumMap.get(enumId);
							if(enumInfo != null){
								Map<String, NodeValue> sortMap = multiValueSort.get(baseUri);
								if(sortMap == null){
									sortMap = new HashMap<String, NodeValue>();
									multiValueSort.put(baseUri, sortMap);
								}
								if(!sortMap.containsKey(uri)) sortMap.put(uri, enumInfo.value);
							}
						}
					}
				}
			}
		}
		String baseUri = stripOffFragment(uris.get(0));
		MultiValueAttributeHelper.sortMultiValueList(multiValueSort, baseUri, uris, baseUri, (IInternalHttpServiceExecutionContext)context);
	}

	/**
	 * Under DETAILS_ALL, for a primary-text attribute change, diffs the XML-escaped primary text
	 * of the previous source revision against the current one, as fetched in bulk, and stores the
	 * result as the entry's diff property. Errors are printed and leave the entry without a diff.
	 */
	private void createDiffForPrimaryTextChanges(RDFNode next) {
		if(details.equals(DETAILS_ALL)){ //only do on this on more complex details=all history
			try {
				Resource wellKnownPrimaryTextType = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, (IInternalHttpServiceExecutionContext)context);
				Statement parentProperty = next.asResource().getProperty(RRMHistory.changeSubjectProperty);
				if(parentProperty != null){
					Statement resourceProperty = parentProperty.getResource().getProperty(RRMHistory.resourceProperty);
					if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
						String attributeDefinition = resourceProperty.getResource().getURI();
						if(wellKnownPrimaryTextType.getURI().equals(stripOffParamOnly(attributeDefinition))){
							resourceProperty = next.asResource().getProperty(RRMHistory.sourceUriProperty);
							Statement previousResourceProperty = next.asResource().getProperty(RRMHistory.previousSourceUriProperty);
							String revision1 = null;
							String previousRevision = null;
							if(resourceProperty != null && resourceProperty.getObject().isURIResource()){
								String sourceUri = resourceProperty.getResource().getURI();
								Info info = attributeMap.get(sourceUri);
								// The Info looked up here is the REQUIREMENT entry queued by
								// getAttributeInformationToRetrieve for the same source URI.
								revision1 = info.primaryText;
								if(info.primaryText != null) revision1 = XMLUtil.escapeStringForXML(info.primaryText);
							}
							if(previousResourceProperty != null && previousResourceProperty.getObject().isURIResource()){
								String previousSourceUri = previousResourceProperty.getResource().getURI();
								Info infoPrevious = attributeMap.get(previousSourceUri);
								previousRevision = infoPrevious.primaryText;
								if(infoPrevious.primaryText != null) previousRevision = XMLUtil.escapeStringForXML(infoPrevious.primaryText);
							}
							if(revision1 != null || previousRevision != null){
								String diff = getDiff(revision1, previousRevision, true);
								next.asResource().addProperty(RRMHistory.diffProperty, diff);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts building the response: types the new change log resource in rrmModel, loads the
	 * project type system and well-known string type from the stored log's owningContext, then
	 * deep-copies the stored log, collecting the URIs to resolve. Without an owningContext the
	 * type-system field keeps its previous value and the string type stays null, so no string
	 * diffs are produced.
	 */
	protected void createBaseChangeLog(Model rrmModel, Model changeLogResourceModel, String changeLogUri, String resourceUri) throws Exception{
		Resource persistedChangeLogResource =  changeLogResourceModel.getResource(changeLogUri);
		Resource newChangeLogResource = rrmModel.getResource(changeLogUri);
		newChangeLogResource.addProperty(RDF.type, RRMHistory.changeLog);
		Resource wellKnownStringType = null;
		Statement property = persistedChangeLogResource.getProperty(RRMHistory.owningContext);
		if(property != null && property.getObject().isURIResource()){
			String projectUrl = property.getResource().getURI();
			projectTypeSystem = ((IInternalHttpServiceExecutionContext)context).getProjectTypeSystem(projectUrl);
			wellKnownStringType = projectTypeSystem.getWellKnownAttributeType(RRMType.WellKnownAttributeType.String, (IInternalHttpServiceExecutionContext)context);
							
		}
		addProperties(rrmModel, persistedChangeLogResource, newChangeLogResource, projectTypeSystem, wellKnownStringType, resourceUri);
	}
	
	/**
	 * When an event filter has removed every change entry from a log, strips the log's properties
	 * and removes it from the hasChangeLogs sequence on the root resource. Sequence indices start
	 * at 1, and the method returns after the first match.
	 */
	private void removeEmptyChangeLogs(Model rrmModel, Resource newChangeLogResource) {
		if(changeEventsToInclude != null && !changeEventsToInclude.isEmpty() && !newChangeLogResource.hasProperty(RRMHistory.changeEntryProperty)){ //have we filtered the changeLog down to nothing?
			newChangeLogResource.removeProperties();
		    Resource resource1 = rrmModel.getResource("http://emptyAboutUrlWorkaround");
		    if(resource1 != null && resource1.hasProperty(RRMHistory.hasChangeLogsProperty)){
		    	Statement property2 = resource1.getProperty(RRMHistory.hasChangeLogsProperty);
		    	Seq seq = property2.getSeq();
		    	if(seq != null){
			    	for(int i=1; i < (seq.size()+1); i++){
			    		Resource resource11 = seq.getResource(i);
			    		if(resource11.getURI().equals(newChangeLogResource.getURI())){
			    			seq.remove(i);
			    			return;
			    		}
			    	}
		    	}
		    }
		}
	}

	/**
	 * Returns the first value of a String[] request parameter, or null when the map, the parameter
	 * or its values are missing or empty.
	 */
	protected String getParam(Map<?, ?> paramMap, String paramName) {
		if(paramMap != null){
			String[] param = (String[]) paramMap.get(paramName);
			String p = null;
			if(param != null && param.length > 0){
				p = param[0];
			}
			return p;
		}
		return null;
	}

	/**
	 * Resets all lookup state; Info entries otherwise carry over into the next change log.
	 */
	protected void clearMaps(){
		attributeMap.clear();
		tagMap.clear();
		folderMap.clear();
		collectionMap.clear();
		multiValueSort.clear();
	}

	/**
	 * Resolution must precede annotation, which must precede serialisation, because each step
	 * reads what the previous one wrote into the maps or the model.
	 */
	protected void updateChangeLog(IServiceInfoRegistry serviceInfoRegistry, Model rrmModel,
			IProjectTypeSystem projectTypeSystem) throws UnsupportedEncodingException {
		retrieveAdditionalInformationInBulkRequest(rrmModel, projectTypeSystem, (IInternalHttpServiceExecutionContext)context, serviceInfoRegistry);
		updateChangeLogsWithDetails(rrmModel);
		writeModelToResponse(rrmModel);
	}

	/**
	 * URIs in the model are made absolute against the fixed root resource URI before the bytes
	 * become the response entity.
	 */
	protected void writeModelToResponse(Model rrmModel) throws UnsupportedEncodingException {
		byte[] absoluteByteArray = RRMModelUtil.convertModelURIsToAbsolute((IInternalHttpServiceExecutionContext)context, "http://emptyAboutUrlWorkaround", rrmModel);
		setResponseEntity(((IInternalHttpServiceExecutionContext)context).getResponse(), absoluteByteArray);
	}
	
	/**
	 * Wraps a GET of the resource's storage-area URL, looked up from the registry, in a multipart
	 * request part; callers key the part by its content ID to match it with its response later.
	 */
	public static HttpRequestPart getJfsRequestPart(IServiceInfoRegistry serviceInfoRegistry,String resourceUri) throws Exception{
		String storageResourceUri = null;
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUri, false);
		if(resourceMapping != null){
			storageResourceUri = resourceMapping.getJFSStorageAreaResourceUrl();
		}
	    HttpUriRequest multiRequest = new HttpGet(storageResourceUri);
	    HttpRequestPartBody body = new HttpRequestPartBody(multiRequest);
	    return new HttpRequestPart(body);
	}
	
}
