/*
 * Adds link columns to the rows of a view query result. Each row's R1 binding is resolved to a
 * linkable item, and the links of the requested link types are queried for all those items in one
 * configuration. Each link is written back as bindings on every row that holds its source or
 * target: a URI binding, and a direction literal and optional title literal when not bound as
 * OSLC. The requested link types come from the context's multi-value fields and are resolved
 * through the type model, the project type system and sameAs equivalences. When the REST
 * parameters carry a global configuration URI, derived links are also fetched and bound, mostly as
 * incoming links.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.internal.LinkConverter;
import com.ibm.rdm.fronting.server.core.links.internal.util.LinkQueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.OslcViewExecutionRequest;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.core.query.ILinkQueryService;
import com.ibm.rdm.service.provider.ILinkableHandle;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.types.model.ILinkTypeHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances keep state that transform reads: the project type system picked at construction, a
 * link type cache, and the sameAs map filled by getLinkTypeFields.
 */
public class Links06Transformer implements ViewQuerySolutionTransformer {
	/**
	 * Used as the '#out'/'#in' suffix of non-OSLC link field names and as the content of the
	 * direction literal.
	 */
	public static final String LinkDir_OUT = "out";
	public static final String LinkDir_IN = "in";
	private final GenContext genContext;
	/**
	 * Stays null unless both project and configuration URLs are non-blank, so every use below
	 * checks for null first.
	 */
	private IProjectTypeSystem projectTypeSystem;
	private IViewExecutionTypeModel typeModel;
	
	public static ViewQuerySolutionTransformer create(GenContext genContext, IViewExecutionTypeModel typeModel) {
		return new Links06Transformer(genContext, typeModel);
	}
	
	private final TransformUtil transformUtil = new TransformUtil();
	private final IUriToModelItemHandleConverter uriToHandleConverter;
	private final IModelItemHandleToUriConverter handleToUriConverter;
	private final ITypeFactory typeFactory;
	/**
	 * Cache from a requested link type URI to its resolved LinkType; a cached null counts as a
	 * miss, so unresolved URIs are looked up again on each call.
	 */
	private HashMap<String, LinkType> mapSameAsToLinkType;
	/**
	 * Filled by getLinkTypeFields: each global link type URI that shares a sameAs with a requested
	 * custom type, mapped to that sameAs URI, so query results can be renamed to the requested
	 * type.
	 */
	private HashMap<String, String> systemUriToSameAsUriForLinkTypesMap = new HashMap<String, String>();


	
	/**
	 * Services are looked up once here and reused for every row and link handled by this instance.
	 */
	private Links06Transformer(GenContext genContext, IViewExecutionTypeModel typeModel) {
		this.genContext = genContext;
		uriToHandleConverter = (IUriToModelItemHandleConverter) Activator.getInstance().getService(IUriToModelItemHandleConverter.class);
		handleToUriConverter = (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
		
		//Initialize from gen context if available
		String projectUrl = genContext.getHttpContext().getProjectContext();
		String configurationUrl = genContext.getHttpContext().getConfiguration();

		// A project type system needs both URLs; if either is blank, sameAs lookups through it are
		// skipped later.
		if (!CharUtil.isNullOrBlank(projectUrl) && !CharUtil.isNullOrBlank(configurationUrl)) {
			this.projectTypeSystem = Activator.getInstance().getProjectTypeSystem(projectUrl, configurationUrl);
		}
		this.typeModel = typeModel;
		this.typeFactory = (ITypeFactory) Activator.getInstance().getService(ITypeFactory.class);
		mapSameAsToLinkType = new HashMap<String, LinkType>();

	}

	/**
	 * Returns without changing anything when the repository is not 06-aware, the list is empty, no
	 * link type resolves, or no row resolves to a handle.
	 */
	public void transform(List<ViewQuerySolution> solutions) {
		if (!RepositoryVersion.is06Aware()) {
			return;
		}
		if (0 == solutions.size()) return;
		
		// Must run before the link query loop, since it fills systemUriToSameAsUriForLinkTypesMap,
		// which the loop reads.
		Set<ILinkTypeHandle> linkTypeFields = getLinkTypeFields(typeModel, genContext, genContext.getMultiValueToFetch());
		if ( linkTypeFields.isEmpty() ) {
			return;
		}
		// The handle map supplies the items to query, and the UUID map routes each link back to
		// its rows; both map one key to many rows.
		HashMultimap<ILinkableHandle, ViewQuerySolution> mapSolutionsByHandle = HashMultimap.create();
		HashMultimap<UUID, ViewQuerySolution> mapSolutionsByUUID = HashMultimap.create();
		Map<UUID, String> boundArtifactMap = new HashMap<UUID, String>(); 
		
		for(ViewQuerySolution solution : solutions) {
			// Rows whose R1 does not resolve to a linkable handle get no link bindings and cannot
			// record a bound artifact.
			ILinkableHandle handle = getFieldHandle(solution, "R1");
			if (null != handle) {
				mapSolutionsByHandle.put(handle, solution);
				mapSolutionsByUUID.put(handle.getItemId(), solution);
				
			}
			// See if we have bound artifact, if we're exporting internal configuration
			Binding boundArtifactBinding = (Binding) solution.get("R1.<" + RRMModules.boundArtifact.getURI() + ">");
			if (null != boundArtifactBinding && null != handle) {
				boundArtifactMap.put(handle.getItemId(), boundArtifactBinding.getUri());
			}
		}
		
		// Add additional links from bound artifact (reuse) - only if there is bound artifact, this is internal configuration and we are exporting links
		if (genContext.isReuseEnabled() && Config.getInstance().getCoreBaseArtifactLinksWhenExporting()) {
			// Scan bound map
			for(Map.Entry<UUID, String> entry : boundArtifactMap.entrySet()) {
				Set<ViewQuerySolution> listSolutions = mapSolutionsByUUID.get(entry.getKey());
				if (null != listSolutions) {
					UUID uuidBoundArtifact = uriToHandleConverter.getItemIdFromFrontingUri(entry.getValue());
					// Map the bound artifact to the same solutions
					mapSolutionsByUUID.putAll(uuidBoundArtifact, listSolutions);
					Optional<IModelItemHandle> handle = uriToHandleConverter.getHandleFromFrontingUri(entry.getValue(), null);
					if (handle.isPresent()) {
						mapSolutionsByHandle.putAll((ILinkableHandle)handle.get(), listSolutions);
					}
				}
			}
		}
		
		if ( mapSolutionsByHandle.isEmpty() ) {
			return;
		}
		// A global configuration resolves through the composite service; otherwise the local
		// configuration URL from the HTTP context is used.
		IConfiguration configuration = null;
		if (genContext.getHttpContext().getGlobalConfiguration() != null) {
			IRmCompositeService composite = ServiceManager.getService(this, IRmCompositeService.class);
			boolean alwaysApplyImplicitGcIfPresent = false;
			// Only an exact match with this literal turns on applying an implicit global
			// configuration.
			if (genContext.getHttpContext().getGlobalConfiguration().equals("http://DEFAULT.GC")) {
				alwaysApplyImplicitGcIfPresent = true;
			}
    	    configuration = composite.getConfigurationForQuery(null, genContext.getHttpContext().getGlobalConfiguration(), null, alwaysApplyImplicitGcIfPresent).get();
		} else {
			configuration = (com.ibm.team.repository.service.vvc.model.IConfiguration) Jaf06Util.getConfigurationByUri(genContext.getHttpContext().getConfiguration()).get();
		}
		
		RestParams restParams = genContext.getHttpContext().getRestParams();
		// In an OSLC request, links are bound under the bare type URI, with no direction suffix
		// and no direction or title literals.
		boolean isOslcRequest = OslcViewExecutionRequest.hasValidOslcHeader(genContext.getHttpContext()) || OslcViewExecutionRequest.isOslcExecutionRequest(restParams);
		
		// Shared by every createLinkBindings call in this transform, keyed by row object URL and
		// field, so repeated fields on a row get increasing suffixes.
		Map<String, Integer> fieldColumnCount = new HashMap<String, Integer>();

		List<String> oslcLinkTypes = OSLCLinkType.getAllOSLCLinkTypesValues();

		// Query for links
		try (IModelDataQueryResult<ILinkQueryService.LinkQueryData> queryResult = queryForLinks(mapSolutionsByHandle.keySet(), linkTypeFields, configuration)) {
			
			while (queryResult.hasNext()) {
				ILinkQueryService.LinkQueryData linkQueryData = queryResult.next();
				String linkTypeUri = handleToUriConverter.getFrontingUri(linkQueryData.predicateItem);
				//Since this is a link and not an attribute, the attribute type might be sameAs equivalence so try and find what this sameAs link type maps to in core or if only equivalence, use that instead
				if (systemUriToSameAsUriForLinkTypesMap.containsKey(linkTypeUri)) {
					String sameAsLinkTypeUri = systemUriToSameAsUriForLinkTypesMap.get(linkTypeUri);
					String localLinkTypeUri = null;
					if (projectTypeSystem != null) {
						localLinkTypeUri = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAsLinkTypeUri, RRMType.LinkType.getURI());
					}
					if (localLinkTypeUri != null) {
						linkTypeUri = localLinkTypeUri;
					} else {
						linkTypeUri = sameAsLinkTypeUri;
					}
				}
				
				IModelItemHandle subjectItem = linkQueryData.subjectItem;
				// Outgoing side: the subject is one of the rows' items. The object URI comes from
				// its handle, or from the raw objectUri when there is no object item.
				if (subjectItem != null) {
					Set<ViewQuerySolution> listUuidSolutions = mapSolutionsByUUID.get(subjectItem.getItemId());
					
					IModelItemHandle objectItem = linkQueryData.objectItem;
					String objectUri;
					if (objectItem != null) {
						objectUri = handleToUriConverter.getFrontingUri(objectItem);
					} else {
						objectUri = linkQueryData.objectUri;
					}
					// References is always bound with a direction even though it is an OSLC type;
					// other OSLC link types lose the suffix. Only this outgoing side passes the
					// link title.
					boolean isOSLCLinkType = oslcLinkTypes.contains(linkTypeUri);
					if (linkTypeUri.equals(OSLCLinkType.References.getWellKnownURI())) {
						isOSLCLinkType = false;
					}
					createLinkBindings(listUuidSolutions, linkTypeUri, LinkDir_OUT, objectUri, isOslcRequest || isOSLCLinkType, linkQueryData.title, fieldColumnCount);
				}
				
				IModelItemHandle objectItem = linkQueryData.objectItem;
				// Incoming side: the object is one of the rows' items. A link between two listed
				// items is bound on both rows, once out and once in.
				if (objectItem != null) {
					Set<ViewQuerySolution> listUuidSolutions = mapSolutionsByUUID.get(objectItem.getItemId());
					
					String subjectUri;
					if (subjectItem != null) {
						subjectUri = handleToUriConverter.getFrontingUri(subjectItem);
					} else {
						subjectUri = linkQueryData.subjectUri;
					}
					
					// The incoming side follows only the request's OSLC flag, not the link type,
					// and passes no title.
					createLinkBindings(listUuidSolutions, linkTypeUri, LinkDir_IN, subjectUri, isOslcRequest, null, fieldColumnCount);
				}					
			}
		}
		
		
		// Derived links are fetched only when the REST parameters carry a global configuration
		// URI.
		if (restParams.getGlobalConfigurationUri() != null) {
			StringBuilder sbForAllArtifacts = new StringBuilder();
			// The counter leaves out the trailing comma: three items give "a,b,c".
			int counter = 0;
			
			for(ILinkableHandle item : mapSolutionsByHandle.keySet()) {
				String sourceUri = handleToUriConverter.getFrontingUri(item);
				sbForAllArtifacts.append(sourceUri);
				counter++;
				if (counter < mapSolutionsByHandle.keySet().size()) {
					sbForAllArtifacts.append(",");
				}
			}
			
			List<String> allLinkTypes = DiscoveredLinksUtil.getLinkTypesToDiscover(restParams.getConfigurationUri());
			List<String> linkTypes = new ArrayList<String>();
			// A link type is kept by its well-known URI when that URI is among the discoverable
			// types. Otherwise it is kept by its sameAs URI, which also happens for a well-known
			// type not in the list. Duplicates are skipped.
			for(ILinkTypeHandle linkHandle : linkTypeFields) {
				Optional<String> optLinkTypeUri = LinkConverter.getWellKnownUri(linkHandle);
				if (optLinkTypeUri.isPresent() && allLinkTypes.contains(optLinkTypeUri.get())) {
						if (!linkTypes.contains(optLinkTypeUri.get())) {
							linkTypes.add(optLinkTypeUri.get());
						}
				} else {
	                                String linkTypeUri = ((IModelItemHandleToUriConverter)Activator.getInstance().getService(IModelItemHandleToUriConverter.class)).getFrontingUri(linkHandle);
	                                LinkType test = getLinkType(linkTypeUri);
	                                if (test != null && test.getSameAs() != null) {
	                                    if (!linkTypes.contains(test.getSameAs())) {
	                                        linkTypes.add(test.getSameAs());
	                                    }
	                                }
	                            }
			}
			
			// The derived link query runs only when there are artifacts and at least one link type
			// to ask about.
			if (sbForAllArtifacts.length() > 0 && linkTypes.size() > 0) {
                                ClientLinkList derivedLinks = null;
                                derivedLinks = LinkQueryUtil.getInstance().getDerivedLinks(sbForAllArtifacts.toString(), restParams, false, linkTypes);
				// Create inverse link bindings for the derived links
				for (ClientLink link : derivedLinks) {
					// The type URI falls back from well-known, to sameAs, to the plain link type
					// URL.
					String linkTypeUri = link.getLinkTypeWellKnownUrl();
					if (linkTypeUri == null) {
						linkTypeUri = link.getLinkTypeSameAsUrl();
						if (linkTypeUri == null) {
							linkTypeUri = link.getLinkTypeUrl();
						}
					}
					
					boolean isOSLCLinkType = oslcLinkTypes.contains(linkTypeUri);
					// For non-OSLC types with no well-known form, a project-local type with this
					// sameAs is used when one exists.
					if (!isOSLCLinkType && projectTypeSystem != null && projectTypeSystem.getWellKnownLinkType(linkTypeUri) == null) {
						// Try to convert to local alias equivalence module one
						String localLinkTypeUri = projectTypeSystem.findGenericTypeDefinitionBySameAs(linkTypeUri, RRMType.LinkType.getURI());
						if (localLinkTypeUri != null) {
							linkTypeUri = localLinkTypeUri;
						}
					}
					
					// Only the first target and source are used: the target picks the rows and the
					// source becomes the bound URI.
					String targetUri = link.getTargetURLs().get(0);
					// Targets whose URI yields no UUID are skipped.
					Optional<UUID> linkSlug = UriDecorator.getUuidMaybeFromDecoratedUri(targetUri);
					if (linkSlug.isPresent()) {
						Set<ViewQuerySolution> listUuidSolutions = mapSolutionsByUUID.get(linkSlug.get());
						String objectUri = link.getSourceURLs().get(0);
						// References and every non-OSLC type are bound as incoming with a
						// direction; other OSLC types are bound under the bare type URI, so the
						// 'out' default never appears in a name.
						boolean noDirection = true;
						String localLinkDirection = LinkDir_OUT;
						if (linkTypeUri.equals(OSLCLinkType.References.getWellKnownURI())) {
							// References is bound with a direction, as incoming
							noDirection = false;
							localLinkDirection = LinkDir_IN;
						}
						if (!oslcLinkTypes.contains(linkTypeUri)) {
							noDirection = false;
							localLinkDirection = LinkDir_IN;
						}
						createLinkBindings(listUuidSolutions, linkTypeUri, localLinkDirection, objectUri, noDirection, null, fieldColumnCount);
					}
				}
			}
		}

		
	}

	/**
	 * For each row, adds a URI binding for the linked item and, when isOSLCRequest is false, a
	 * direction literal and a title literal if a title is given. A null row set adds nothing. For
	 * a non-OSLC outgoing link of type T, the names are "R1.<T#out>" and "R1.<T#out>.<dir>". A
	 * second such link on the same row gets "R1.<T#out>_1".
	 */
	private void createLinkBindings(Set<ViewQuerySolution> listUuidSolutions, String linkTypeUri, String direction, String linkedUri, boolean isOSLCRequest, String linkTitle, Map<String, Integer> fieldColumnCount) {
		if (listUuidSolutions != null) {
			for(ViewQuerySolution solution : listUuidSolutions) {
				Binding bindingLinkUri = new Binding();
				String field = null;
				if (isOSLCRequest) {
					field = "<" + linkTypeUri + ">";
				} else {
					field = "<" + linkTypeUri + "#" + direction + ">";
				}
				String name = buildMultiValueName(fieldColumnCount, "R1", solution.getObjectUrl(), field);
				bindingLinkUri.setName(name);
				bindingLinkUri.setBindingType(Binding.BINDING_TYPE.URI);
				bindingLinkUri.setUri(linkedUri);
				solution.setValue(bindingLinkUri.getName(), bindingLinkUri);

				if (!isOSLCRequest) {
					Binding bindingLinkDir = new Binding();
					String directionField = field + ".<" + "http://www.ibm.com/xmlns/rdm/rql/dir" + ">";
					String nameForDirection = buildMultiValueName(fieldColumnCount, "R1", solution.getObjectUrl(), directionField);
					bindingLinkDir.setName(nameForDirection);
					bindingLinkDir.setBindingType(Binding.BINDING_TYPE.LITERAL);
					Literal literalDir = new Literal();
					literalDir.setContent(direction);
					literalDir.setDatatype(XSD.xstring.getURI());
					bindingLinkDir.setLiteral(literalDir);
					solution.setValue(bindingLinkDir.getName(), bindingLinkDir);


					if (null != linkTitle) {
						Binding bindingLinkTitle = new Binding();
						String linkTitleField = field + ".<" + DCTerms.title.getURI() + ">";
						String nameForLinkTitle = buildMultiValueName(fieldColumnCount, "R1", solution.getObjectUrl(), linkTitleField);
						bindingLinkTitle.setName(nameForLinkTitle);
						bindingLinkTitle.setBindingType(Binding.BINDING_TYPE.LITERAL);
						Literal literalTitle = new Literal();
						literalTitle.setContent(linkTitle);
						literalTitle.setDatatype(XSD.xstring.getURI());
						bindingLinkTitle.setLiteral(literalTitle);
						solution.setValue(bindingLinkTitle.getName(), bindingLinkTitle);
					}
				}
			}
		}
	}

	
	/**
	 * The first use of a field on a row keeps the plain "R1.field" name; later uses get "_1", "_2"
	 * and so on, so earlier bindings are not overwritten.
	 */
	private String buildMultiValueName(Map<String, Integer> fieldColumnCount, String objVar, String uri, String field) {
		int count = incAndRetrieveFieldColumnCount(fieldColumnCount, uri, field); 
		String name = objVar;
		if(null != field) {
			name = name +"."+ field;
		}
		if(count > 0) {
			name = makeDistinct(name, count);
		}
		return name;
	}
	
	private String makeDistinct(String name, int count) {
		return name + "_" + count;
	}
	
	
	/**
	 * Returns the count before incrementing, so the first call for a key gives 0 and the next
	 * gives 1. Row URL and field are joined with '|' to form the key.
	 */
	private int incAndRetrieveFieldColumnCount(Map<String, Integer> columnCount, String uri, String field) {
		String key = uri + "|" + field;   
		Integer count = columnCount.get(key);
		if(null == count) {
			count = 0;
		}
		columnCount.put(key, count + 1);
		return count;
	}

	
	/**
	 * Returns links where any given handle is source or target, restricted to the given link
	 * types; the caller closes the result.
	 */
	private IModelDataQueryResult<ILinkQueryService.LinkQueryData> queryForLinks(Set<ILinkableHandle> listUuids, Set<ILinkTypeHandle> linkTypeHandles, IConfiguration configuration)  {
		ILinkQueryService linkQueryService = (ILinkQueryService) Activator.getInstance().getService(ILinkQueryService.class);
		return linkQueryService.getLinksFromSourceOrTarget(configuration, listUuids, linkTypeHandles);
	}

	/**
	 * Returns null when the field is unbound, its URI is missing or fails transformUtil's check,
	 * or the URI does not resolve to a linkable handle.
	 */
	private ILinkableHandle getFieldHandle(ViewQuerySolution solution, String sFieldName) {
		Binding binding = (Binding) solution.get(sFieldName);
		if(null != binding) {
			String sUri = binding.getUri();
			if(null != sUri && transformUtil.isValidFrontUri(sUri)) {
				Optional<ILinkableHandle> handle = uriToHandleConverter.getExpectedHandleFromFrontingUri(ILinkableHandle.class, sUri, null);
				if (handle.isPresent()) {
					return (ILinkableHandle) handle.get();
				}				
			}
		}
		return null;
	}
	
	
	/**
	 * Builds the set of link type handles to query from the multi-value fields, each link type URI
	 * handled once. Well-known types map to a handle by their UUID. A custom type with a sameAs,
	 * when a global configuration is set, expands to every global link type sharing that sameAs,
	 * and each is recorded in systemUriToSameAsUriForLinkTypesMap. Any other custom type resolves
	 * from its own URL.
	 */
	private Set<ILinkTypeHandle> getLinkTypeFields(IViewExecutionTypeModel typeModel, GenContext genContext, List<String> multiValueToFetch) {
		IProjectTypeSystem globalProjectTypeSystem = null;
		Set<ILinkTypeHandle> linkTypeFields = Sets.newHashSet(); 
		//Let's not process same link type more than once
		List<String> alreadyProcessedLinkTypes = new ArrayList<String>();
		for (String sFieldName : multiValueToFetch) {
			FieldValue fv = getFieldValueIfFilterable(sFieldName);
			if (null != fv) {
				String uri = extractUriFromField(fv);
				if (alreadyProcessedLinkTypes.contains(uri)) continue;
				alreadyProcessedLinkTypes.add(uri);
				LinkType linkType = getLinkType(uri);
				if (null != linkType) {
					if (RRMType.isUriOfWellKnownType(linkType.getUrl())) {
						//If well-known link type, package it and pass it in.
						UUID linkTypeUUID = LinkConverter.getWellKnownLinkTypes().get(linkType.getUrl());
						linkTypeFields.add(typeFactory.createLinkTypeHandle(linkTypeUUID));
					} else {
						//Can assume it is a CUSTOM attribute type
						boolean alreadySearched = false;
						if (linkType.getSameAs() != null) {
							String globalConfigurationUri = genContext.getHttpContext().getGlobalConfiguration();
							if (globalConfigurationUri != null) {
								// The global type system is loaded on first need and reused for
								// the remaining fields in this call.
								if (null == globalProjectTypeSystem) {
									//Load the global configuration type system once
									IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
									globalProjectTypeSystem = typeSystemProvider.getProjectTypesystemGlobal(null, null, globalConfigurationUri);
								}
								//Scan the global configuration type system and add every link type that is sameAs this one
								List<String> allLinkTypeUris = globalProjectTypeSystem.findAllGenericTypeDefinitionBySameAs(linkType.getSameAs(), null);
								for(String linkUri : allLinkTypeUris) {
									systemUriToSameAsUriForLinkTypesMap.put(linkUri, linkType.getSameAs());
									Optional<ILinkTypeHandle> handle = uriToHandleConverter.getExpectedHandleFromFrontingUri(ILinkTypeHandle.class, linkUri, null);
									if (handle.isPresent() && !linkTypeFields.contains(handle.get())) {
										linkTypeFields.add((ILinkTypeHandle)handle.get());
									}
								}
								alreadySearched= true;
							}
						}
						if (!alreadySearched) {
							Optional<ILinkTypeHandle> handle = uriToHandleConverter.getExpectedHandleFromFrontingUri(ILinkTypeHandle.class, linkType.getUrl(), null);
							if (handle.isPresent()) {
								linkTypeFields.add((ILinkTypeHandle)handle.get());
							}
						}						
					}
				}
			}
		}
		return linkTypeFields;
	}
	
	/**
	 * Accepts only names starting with "R1.<" and keeps text up to the first '>', so "R1.<T>.<P>"
	 * becomes "R1.<T>". Returns null unless the result has exactly one field part.
	 */
	private static FieldValue getFieldValueIfFilterable(String fieldName) {
		if (fieldName.startsWith("R1.<")) {
			int idx = fieldName.indexOf(">");
			if (idx >= 0) {
				String fieldPart = fieldName.substring(0, idx + 1);
				FieldValue fv = new FieldValue(fieldPart);
				if (fv.getFieldParts().size() == 1) {
					return fv;
				}
			}
		}
		return null;
	}
	
	/**
	 * Drops the suffix so the same link type reached through different field spellings compares
	 * equal in the dedupe list.
	 */
	private static String extractUriFromField(FieldValue fv) {
		//Convert to UriValue to drop the suffix
		String uri = fv.getField();
		UriValue uriValue = new UriValue(uri);
		return uriValue.getWithoutSuffix();		
	}
	
	/**
	 * Tries the type model with the URI as given. When that fails and a project type system
	 * exists, it maps the URI through sameAs to an internal type, then tries the type model and
	 * then the project type system. Whatever is found, including null, is cached under the
	 * original URI.
	 */
	private LinkType getLinkType(String uri) {
		if (mapSameAsToLinkType.get(uri) != null) {
			return mapSameAsToLinkType.get(uri);
		} else {
			LinkType linkType = typeModel.getLinkType(uri, genContext);
			if (linkType == null && projectTypeSystem != null) {
				String internalUri = projectTypeSystem.findGenericTypeDefinitionBySameAs(uri, RRMType.LinkType.getURI());
				if (!CharUtil.isNullOrBlank(internalUri)) {
					//Try model store first since that will help in case of Global Configurations
					linkType = typeModel.getLinkType(internalUri, genContext);
					if (linkType == null) {
						linkType = projectTypeSystem.getLinkType(internalUri);
					}
				}
		
			}
			mapSameAsToLinkType.put(uri, linkType);
			return linkType;
		}
	}


}
