/*
 * Copies a type-system diff from a source project feed into a target project by writing attribute
 * types, attribute definitions, link types, object types and then link constraints. execute opens
 * a mapping change set, runs every step inside it, and commits it, or rolls it back on any
 * exception. For each change class in classList order, new types are serialized from
 * sourceFeedModel and existing ones are patched in targetFeedModel, then all requests for that
 * class are sent in one bulk call. Responses add source-to-target URI pairs to the shared
 * uriMapping, so requests built for later classes see URIs created for earlier ones. Object types
 * also get link preferences and follow-up updates, and the greatest Last-Modified value seen is
 * returned in the X-Last-Modified-XSD response header.
 */
package com.ibm.rdm.fronting.server.services.types.copy.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinkPreferences;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraints;
import com.ibm.rdm.fronting.server.common.linkPreferences.LinkPreferences;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandBase;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.LinkPreferencesParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.linkConstraints.ILinkConstraintsService;
import com.ibm.rdm.fronting.server.services.linkConstraints.LinkConstraintsParams;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.AttributeDefinitionFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ObjectTypeResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.ResourceFixer;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.linkfixup.TypeFixer;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.types.ITypeService;
import com.ibm.rdm.fronting.server.services.types.TypeParams;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.IAttributeDefinitionResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.IAttributeTypeResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.ILinkConstraintsResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.ILinkTypeResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.IObjectTypeResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.ITypeFeedResourceChange;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.TypeFeedDiffDescriptor;
import com.ibm.rdm.fronting.server.services.types.copy.internal.validation.TypeFeedDiffService;
import com.ibm.rdm.fronting.server.services.types.internal.validation.LinkConstraintsDiffDescriptor;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeDiffDescriptor;
import com.ibm.rdm.fronting.server.services.types.isrs.ActionPropertyISR;
import com.ibm.rdm.fronting.server.services.types.isrs.CreateTypeJAF;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs as a request command: validate does nothing, and execute does all reads and writes.
 */
@SuppressWarnings("nls")
public class TypeSystemCopyCommand extends RRSCommandBase {

	/**
	 * Supplies the per-class change lists and the URI mapping, and its resource URI is turned into
	 * the project context of every request this command builds.
	 */
	private final TypeFeedDiffDescriptor diffDescriptor;

	/**
	 * The descriptor's updated model: existing target types are edited in place here, then
	 * serialized into update requests.
	 */
	private final Model targetFeedModel;

	/**
	 * The descriptor's original model: new types are read from here, and source statements are
	 * looked up to decide how a changed value is written.
	 */
	private final Model sourceFeedModel;

	/**
	 * Source project and configuration are used only to fetch the source link preferences; the
	 * target project also supplies the component slug for new action IDs.
	 */
	private final String sourceProject;
	private final String targetProject;
	private final String sourceConfig;
	private final String targetConfig;

	/**
	 * Source URI to target URI; it grows during the run with new enum entries and with the
	 * previousUrl-to-newUrl pair from each type response.
	 */
	private final Map<String, String> uriMapping;
	private static final Log log = LogFactory.getLog(TypeSystemCopyCommand.class);
	/**
	 * Order of processing: each class is fully written, including its bulk sends, before the next
	 * one starts.
	 */
	private static List<Class<? extends ITypeFeedResourceChange>> classList = new LinkedList<Class<? extends ITypeFeedResourceChange>>();

	static {
		classList.add(IAttributeTypeResourceChange.class);
		classList.add(IAttributeDefinitionResourceChange.class);
		classList.add(ILinkTypeResourceChange.class);
		classList.add(IObjectTypeResourceChange.class);
	}

	/**
	 * Internal request parameter holding the source URL of a type; responses whose request lacks a
	 * value for it are not added to uriMapping.
	 */
	private static final String PREVIOUS_URL_PARAMETER = "previousUrl"; //$NON-NLS-1$

	/**
	 * Stores the projects and configurations and takes the two feed models and the URI mapping
	 * from the descriptor; at debug level it logs the whole mapping and the diff before any write.
	 */
	protected TypeSystemCopyCommand(InternalHttpExecutionContext context, TypeFeedDiffDescriptor diffDescriptor, String sourceProject, String sourceConfig,
			String targetProject, String targetConfig) {
		super(context);
		this.sourceProject = sourceProject;
		this.sourceConfig = sourceConfig;
		this.targetProject = targetProject;
		this.targetConfig = targetConfig;
		this.diffDescriptor = diffDescriptor;
		this.targetFeedModel = diffDescriptor.getUpdatedResource();
		this.sourceFeedModel = diffDescriptor.getOriginalResource();
		this.uriMapping = diffDescriptor.getUriMapping();

		if (log.isDebugEnabled()) {
			log.debug("--------------------------------------");
			log.debug("URI Mapping Details before copy begins");
			log.debug("--------------------------------------");	
			for (String k : this.uriMapping.keySet()) {
				log.debug(k + " -> " + this.uriMapping.get(k));
			}
			log.debug("--------------------------------------");
			log.debug("Diff to apply");
			log.debug(diffDescriptor);
		}
	}

	/**
	 * No checks run before execute.
	 */
	@Override
	protected void validate() throws Exception {
	}

	/**
	 * The change set is committed only after every class and the link constraints succeed; on any
	 * exception it is rolled back and the exception is rethrown, with checked exceptions wrapped
	 * by Throwables.propagate.
	 */
	@Override
	protected void execute() throws Exception {
		IMappingService mappingService = Activator.getInstance().getService(IMappingService.class);
		// Opens a new mapping change set; its id is passed to every type request so that all
		// mapping changes commit or roll back together.
		String mappingCS = mappingService.createMappingChangeSet(null);

		try{
			executeInMappingChangeSet(mappingCS);
			MappingParameters mp = new MappingParameters();
			mp.setMappingChangeSet(mappingCS);
			mappingService.commit(mp);
		}
		catch(Exception e){
			MappingParameters mp = new MappingParameters();
			mp.setMappingChangeSet(mappingCS);
			mappingService.rollbackMappings(mp);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Folds the Last-Modified value of every class step and of the link-constraint step into one
	 * value, and adds the header only when at least one response reported a time.
	 */
	private void executeInMappingChangeSet(String mappingCS) throws Exception{
		String latestLastModifiedHeader = null ;
		for (Class<? extends ITypeFeedResourceChange> clazz : classList) {
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, processChangesOfClass(clazz, mappingCS));
		}
		// Link constraints run after every type class has been sent.
		latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, processLinkConstraintsChanges(mappingCS));
		if (latestLastModifiedHeader != null) {
			context.getResponse().addHeader("X-Last-Modified-XSD", latestLastModifiedHeader); //$NON-NLS-1$
		}
	}

	/**
	 * Merges every copied link constraint into the target project's constraints and stores them;
	 * returns null and makes no storage call when the diff has no link-constraint changes.
	 */
	private String processLinkConstraintsChanges(String mappingCS) throws Exception {
		String latestLastModifiedHeader = null;
		List<ILinkConstraintsResourceChange> changes = diffDescriptor.getChanges(ILinkConstraintsResourceChange.class);
		if (changes.isEmpty()) {
			return latestLastModifiedHeader;
		}
		InternalHttpExecutionContext httpContext = getContext();
		ILinkConstraintsService storage = Activator.getInstance().getService(ILinkConstraintsService.class);
		// Storage location used only when the target has no constraints yet and a new constraints
		// resource must be created.
		String requestURI = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.LinkConstraints.getStorageName();

		RestParams rp = httpContext.getRestParams().init(new RestParams());
		rp.setContentType(HttpContentTypes.RdfXml.getMimeType());
		String projectContext = httpContext.getProjectContext();
		// Constraints are looked up and stored under the JTS project area derived from the
		// component project URI of the request.
		projectContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectContext);
		rp.setProjectContext(projectContext);
		Optional<LinkConstraints> localLinkConstraints = LinkConstraintsUtil.getInstance().getLinkConstraintsForProject(rp);
		// With no existing constraints, an empty set is filled and later created rather than
		// updated.
		LinkConstraints existingTargetLinkConstraints = localLinkConstraints.isPresent() ? localLinkConstraints.get() : new LinkConstraints();
		// add every copied constraint, with its URIs mapped into the target, to the target's constraints
		for(ILinkConstraintsResourceChange change : changes){
			LinkConstraintsDiffDescriptor typeDiff = change.getTypeDiffDescriptor();
			existingTargetLinkConstraints.addSubjectPredicateObjectTriple(getMappedValueOrKeepCurrentIfNotMapped(typeDiff.getSourceUri()), 
					getMappedValueOrKeepCurrentIfNotMapped(typeDiff.getLinkTypeUri()),
					getMappedValueOrKeepCurrentIfNotMapped(typeDiff.getTargetUri()));
		}
		// The constraint parameters inherit the request settings copied into rp, including the
		// project context set above.
		LinkConstraintsParams lpParams = rp.init(new LinkConstraintsParams());
		lpParams.setLinkConstraints(existingTargetLinkConstraints);
		lpParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
		IServiceResponse serviceResponse;
		// Existing constraints are updated at their own URL, given as both concept URI and request
		// URI; otherwise a new resource is created at requestURI.
		if (localLinkConstraints.isPresent()) {
			lpParams.setConceptUri(localLinkConstraints.get().getUrl());
			lpParams.setURI(localLinkConstraints.get().getUrl());
			serviceResponse = storage.updateLinkConstraints(lpParams);
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, serviceResponse.getLastModifiedTime());
		} else {
			lpParams.setURI(requestURI);
			serviceResponse = storage.createLinkConstraints(lpParams);
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, serviceResponse.getLastModifiedTime());
		}
		return latestLastModifiedHeader;
	}

	/**
	 * Returns the mapped URI when the descriptor's mapping has the key, else the input unchanged;
	 * e.g. with mapping S1 to T1, S1 gives T1 and X gives X.
	 */
	private String getMappedValueOrKeepCurrentIfNotMapped(String uri) {
		return (diffDescriptor.getUriMapping().containsKey(uri)) ? diffDescriptor.getUriMapping().get(uri) : uri;
	}

	/**
	 * Builds and sends requests for one change class in three bulk rounds: type creates and
	 * updates, then link-preference creates and updates for object types, then follow-up updates
	 * of types with preferred module content. Returns the greatest Last-Modified string of all
	 * three rounds, or null.
	 */
	private String processChangesOfClass(Class<? extends ITypeFeedResourceChange> clazz, String mappingCS) throws Exception {

		List<IServiceRequest> actions = new ArrayList<IServiceRequest>();
		Set<SecondaryUpdate> secondaryUpdateSet= new HashSet<TypeSystemCopyCommand.SecondaryUpdate>();
		InternalHttpExecutionContext httpContext = getContext();
		String latestLastModifiedHeader = null;

		for (ITypeFeedResourceChange change : diffDescriptor.getChanges(clazz)) {
			TypeDiffDescriptor typeDiff = change.getTypeDiffDescriptor();
			List<IRDFPropertyValueChange> propertyChanges = typeDiff.getChanges(IRDFPropertyValueChange.class);

			String resourceUri = typeDiff.getResourceUri();
			log.debug("Looking at typeDiffs for Type " + resourceUri);
			// A change with no original resource is a type the target lacks, so it is created from
			// the source model.
			if (typeDiff.getOriginalResource() == null) {
				log.debug("Creating new type resource for " + resourceUri);
				// Resource is new. Create it in the target feed and write it out
				Resource resource = sourceFeedModel.getResource(resourceUri);
				// This strips workflow attributes from the resource inside sourceFeedModel itself,
				// before it is serialized.
				removeWorkflowAttributesFromObjectType(resource);
				// The source URI is passed as oldUrl, so the create response later maps it to the
				// URI the target assigned.
				actions.add(createServiceRequest(resource, typeDiff, uriMapping, true, secondaryUpdateSet, mappingCS , resource.getURI()));
			} else {
				// Existing types must already have an entry in uriMapping; the target resource is
				// found through it.
				Resource targetResource = targetFeedModel.getResource(uriMapping.get(resourceUri));
				Resource sourceResource = sourceFeedModel.getResource(resourceUri);
				// Creation and modification metadata and workflow-attribute links are dropped from
				// the changes, so these properties are never copied onto an existing target type.
				Set<IRDFPropertyValueChange> toRemove = Sets.newHashSet();
				for(IRDFPropertyValueChange propChange : propertyChanges){
					if(propChange.getPropertyUri().equals(DCTerms.created.getURI())){
						toRemove.add(propChange);
					}
					if(propChange.getPropertyUri().equals(DCTerms.creator.getURI())){
						toRemove.add(propChange);
					}
					if(propChange.getPropertyUri().equals(DCTerms.modified.getURI())){
						toRemove.add(propChange);
					}
					if(propChange.getPropertyUri().equals(DCTerms.contributor.getURI())){
						toRemove.add(propChange);
					}
					if(propChange.getPropertyUri().equals(RRMType.hasWorkflowAttribute.getURI())){
						toRemove.add(propChange);
					}
				}
				
				propertyChanges.removeAll(toRemove);

				// An update request is sent only if at least one change survives the filtering
				// above; otherwise no request is built for this type.
				if (propertyChanges != null && !propertyChanges.isEmpty()) {
					propertyChangeLoop :
					for (IRDFPropertyValueChange propertyChange : propertyChanges) {
						if (log.isDebugEnabled()) {
							log.debug("Type difference found " + propertyChange);
						}
						// Null when the source has no value for the property, which makes the
						// generic update path below remove the target's values.
						Statement sourceStmt = sourceResource.getProperty(sourceFeedModel.createProperty(propertyChange.getPropertyUri()));
						if (propertyChange.getPropertyUri().equals(RRMType.defaultValue.getURI())) {
							setNewDefaultValue(propertyChange.getTo(), propertyChange.getFrom(), sourceStmt, targetResource);
						} else if (propertyChange.getPropertyUri().equals(RRMType.enumEntry.getURI())) {
							Resource valueTypeResource = targetResource.getProperty(RRMType.valueType).getResource();
							XSDDatatype datatype = AttributeType.getXSDDatatype(valueTypeResource.getURI());
							Seq enumEntriesSeq = targetResource.getProperty(RRMType.enumEntries).getSeq();
							Resource liResource = targetFeedModel.createResource(propertyChange.getResourceUri())
									.addProperty(RDF.type, RRMType.enumEntry)
									.addProperty(RRMType.title, propertyChange.getTo());
							// The entry keeps its source URI in the target model, so this mapping
							// entry maps the URI to itself.
							uriMapping.put(propertyChange.getResourceUri(), liResource.getURI());
							// The loop has no end condition; it leaves only through the continue
							// once a free index is found.
							for (int i = 1; ; i++) {
								if (!enumEntriesSeq.hasProperty(RDF.li(i))) {
									if (valueTypeResource.getURI().equals(XSD.xint.getURI())) {
										liResource.addProperty(RDF.value, String.valueOf(i - 1), datatype);
									} else {
										liResource.addProperty(RDF.value, propertyChange.getTo(), datatype);
									}
									enumEntriesSeq.addProperty(RDF.li(i), liResource);
									continue propertyChangeLoop;
								}
							}

						} else if (propertyChange.getPropertyUri().equals(RRMType.range.getURI()) || 
								propertyChange.getPropertyUri().equals(RRMType.valueType.getURI())) {
							//valueType and range value should not change for existing attributes
							continue;
							
						} else if (propertyChange.getPropertyUri().equals(RRMType.multiValued.getURI()))  {
							// Multi-valued is switched off only when the source is single-valued
							// and the target multi-valued; every other combination sets the target
							// to true.
							boolean sourceMultiVal = sourceResource.getProperty(RRMType.multiValued).getBoolean();
							boolean targetMultiVal = targetResource.getProperty((RRMType.multiValued)).getBoolean();
							if (!sourceMultiVal && targetMultiVal) {
								//we can't turn on multiple for the artifact, that would potentially violate the constraints
								//but we can turn it off so let's do that but only if we're okay with the artifact changes happening to support this.
								if (TypeFeedDiffService.checkForArtifactsWithMultipleValues(httpContext, targetResource.getURI())) {
									continue;
								}
								targetResource.getProperty(RRMType.multiValued).changeLiteralObject(false);
								//when changing to multivalue false we'll also need to update any defaultValue we have to the single value we had before
								targetResource.removeAll(RRMType.defaultValue);
								//now also update default value if we had one for the source (the only default value node)
								if (sourceResource.hasProperty(RRMType.defaultValue)) {
									sourceStmt = sourceResource.getProperty(RRMType.defaultValue);
									String propertyTo = defaultValueText(sourceStmt.getResource().getProperty(RDF.value).getObject());
									setNewDefaultValue(propertyTo, null, sourceStmt, targetResource);
								}
							} else {
								//the source is false or it's true, so just always change it.
								targetResource.getProperty(RRMType.multiValued).changeLiteralObject(true);
							}
						} else if (!propertyChange.getResourceUri().equals(resourceUri)) {
							// This is actually an enum property update
							if (propertyChange.getResourceUri().startsWith(resourceUri)) {
								// The child's target node comes through uriMapping; the source
								// statement is null when the source child lacks the property,
								// which removes the property on the target.
								Resource enumValue = targetFeedModel.getResource(uriMapping.get(propertyChange.getResourceUri()));
								Resource sourceEnumValue = sourceFeedModel.getResource(propertyChange.getResourceUri());
								Statement enumSourceStatement = 
										(sourceEnumValue == null) ? null : sourceEnumValue.getProperty(sourceFeedModel.createProperty(propertyChange.getPropertyUri()));
										updateTargetResourceToMatchSourceStatement(enumValue, enumSourceStatement, propertyChange);
							}

						} else {
							updateTargetResourceToMatchSourceStatement(targetResource, sourceStmt, propertyChange);
						}
					}

					actions.add(createServiceRequest(targetResource, typeDiff, uriMapping, false, secondaryUpdateSet, mappingCS, sourceResource.getURI() ));
				}
			}
		}

		CoreParams coreParams = ((CoreParams)httpContext.getParams()).init(new CoreParams());
		// First bulk round: the creates and updates for every changed type of this class.
		List<IServiceExchange> responses = CoreServices.bulk(coreParams, actions);

		for (IServiceExchange ise : responses) {
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, ise.getResponse().getLastModifiedTime());
		}

		// We should firstly retrieve link preferences information for all the referenced link types. 

		Set<String> referencedLinkTypes = new HashSet<String>();
		for (IServiceExchange response : responses) {
			String previousUrl = (String) response.getRequest().getParameters().internalGetParameter(PREVIOUS_URL_PARAMETER);
			referencedLinkTypes.add(previousUrl);
		}

		HashMap<String, LinkPreferences> sourceLinkPreferencesMap = null;
		HashMap<String, LinkPreferences> targetLinkPreferencesMap = null;
		// Link preferences are fetched only for object types; for other classes both maps stay
		// null and are not read below.
		if (clazz.equals(IObjectTypeResourceChange.class)) {
			sourceLinkPreferencesMap = getLinkPreferencesForArtifactTypes(referencedLinkTypes, this.sourceProject, this.sourceConfig);
			targetLinkPreferencesMap = getLinkPreferencesForArtifactTypes(referencedLinkTypes, this.targetProject, this.targetConfig);
		}
		List<IServiceRequest> linkPrefsCreateActions = new ArrayList<IServiceRequest>();
		for (IServiceExchange response : responses) {
			// The previousUrl returned is the old source feed URL that needs to be remapped.
			IServiceResponse res = response.getResponse();
			String previousUrl = (String) response.getRequest().getParameters().internalGetParameter(PREVIOUS_URL_PARAMETER);
			// For updates the new URL is the concept URI sent; for creates it is the response URI
			// cut before "?revision", e.g. T9?revision=3 gives T9.
			if (previousUrl != null) {
				TypeParams tp = (TypeParams) response.getRequest().getParameters();
				String newUrl = tp.getConceptUri();
				if (response.getRequest() instanceof CreateTypeJAF) {
					newUrl = res.getURI().substring(0,res.getURI().indexOf("?revision"));
				}
				log.debug("Adding new uri mapping entry " + previousUrl + " -> " + newUrl);	
				uriMapping.put(previousUrl, newUrl);	
			} else {
				//Skip this element. It is for a response that is not directly applicable to the copy mapping for type resources. 
				// i.e. It relates to a secondary update for link preferences associated with the type
				continue;
			}
			// The new preferences copy the source ones for this type with every link type passed
			// through uriMapping, so link types created earlier in this run point at their target
			// URIs.
			if (clazz.equals(IObjectTypeResourceChange.class)) {
				// Get source link preferences for previousUrl. 
				// Map the list canBeObjectOf and canBeSubjectOf using the newly updated uriMapping
				LinkPreferences oldLinkPreferences = sourceLinkPreferencesMap.get(previousUrl);
				LinkPreferences linkPreferences = new LinkPreferences();
				if (oldLinkPreferences != null) {
					for(String link : oldLinkPreferences.getCanBeObjectOfLinkTypes()){
						String newLink = uriMapping.containsKey(link) ? uriMapping.get(link) : link;
						linkPreferences.addCanBeObjectOfLinkTypes(new String[]{newLink});
					}
					for(String link : oldLinkPreferences.getCanBeSubjectOfLinkTypes()){
						String newLink = uriMapping.containsKey(link) ? uriMapping.get(link) : link;
						linkPreferences.addCanBeSubjectOfLinkTypes( new String[]{newLink});
					}
				}
				// if link preferences already exist in the target, update them; otherwise create them
				LinkPreferences targetLinkPreferences = targetLinkPreferencesMap.get(newUrl);
				// With no target preferences, new ones are created for the type under the project
				// area of the descriptor.
				if(targetLinkPreferences == null){
					linkPreferences.setArtifactTypeUrl(newUrl);
					IRRSResourceMapping mapping = RRCConstants.Service.LinkPreferences.getServiceURI();

					LinkPreferencesParams lpsParams = ((CoreParams)httpContext.getStorageParams()).init(new LinkPreferencesParams());
					
					lpsParams.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(diffDescriptor.getResourceUri()));
					lpsParams.setLinkPreferences(linkPreferences);
					lpsParams.setURI(mapping);
					lpsParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
					linkPrefsCreateActions.add(ILinkPreferencesService.CREATE.create(lpsParams));
				}else{
					for(String objType : linkPreferences.getCanBeObjectOfLinkTypes()){
						if(!targetLinkPreferences.getCanBeObjectOfLinkTypes().contains(objType)){
							targetLinkPreferences.addCanBeObjectOfLinkTypes(new String[] {objType});
						}
					}
					for(String objType : linkPreferences.getCanBeSubjectOfLinkTypes()){
						if(!targetLinkPreferences.getCanBeSubjectOfLinkTypes().contains(objType)){
							targetLinkPreferences.addCanBeSubjectOfLinkTypes(new String[] {objType});
						}
					}



					LinkPreferencesParams lpsParams = ((CoreParams)httpContext.getStorageParams()).init(new LinkPreferencesParams());
					lpsParams.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(diffDescriptor.getResourceUri()));
					lpsParams.setLinkPreferences(targetLinkPreferences);
					lpsParams.setURI(targetLinkPreferences.getUrl());
					lpsParams.setConceptUri(targetLinkPreferences.getUrl());
					lpsParams.setContentType(HttpContentTypes.RdfXml.getMimeType());
					linkPrefsCreateActions.add(ILinkPreferencesService.UPDATE.create(lpsParams));
				}
			}
		}

		coreParams = ((CoreParams)httpContext.getParams()).init(new CoreParams());
		// Second bulk round: link-preference creates and updates built above, whose times also
		// feed the returned header.
		List<IServiceExchange> exchanges = CoreServices.bulk(coreParams, linkPrefsCreateActions);
		//Just grab the latest from this
		for (IServiceExchange ise : exchanges) {
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, ise.getResponse().getLastModifiedTime());
		}

		List<IServiceRequest> secondaryUpdateActions = new ArrayList<IServiceRequest>();

		// Each object type with preferred module content is sent again, after its first write, as
		// an update at its new URL.
		for (SecondaryUpdate update : secondaryUpdateSet) {
			// The new URL comes from the mapping entry added after the first round, so this round
			// must follow it.
			String newUrl = uriMapping.get(update.resource.getURI());
			ObjectType ot = ObjectType.deserialize(update.resource);
			ot.setUrl(newUrl);
			Resource targetResource = ot.getModel().getResource(newUrl);
			TypeDiffDescriptor typeDiff = update.typeDiff;
			// Any action ID is removed first, so a freshly made one for the target component is
			// always added below.
			targetResource.removeAll(RRMType.actionId);
			if (!targetResource.hasProperty(RRMType.actionId)) {
				String actionId = "";
				actionId = ActionPropertyISR.makeActionID(ComponentProjectUris.componentSlugFrom(targetProject));
				targetResource.addProperty(RRMType.actionId, actionId);
			}
			// A null oldUrl keeps these responses out of the mapping step, and an empty set means
			// no further follow-up updates are collected.
			secondaryUpdateActions.add(createServiceRequest(targetResource,typeDiff, uriMapping, false, new HashSet<SecondaryUpdate>(), mappingCS, null ));
		}
		coreParams = ((CoreParams)httpContext.getParams()).init(new CoreParams());
		exchanges = CoreServices.bulk(coreParams, secondaryUpdateActions);
		//Just grab the latest from this
		for (IServiceExchange ise : exchanges) {
			latestLastModifiedHeader = getLatestHeader(latestLastModifiedHeader, ise.getResponse().getLastModifiedTime());
		}

		return latestLastModifiedHeader;
	}

	/**
	 * Object type copy needs to not copy over workflow attributes.
	 * @param resource
	 */
	private void removeWorkflowAttributesFromObjectType(Resource resource) {
		StmtIterator stiter = resource.listProperties(RRMType.hasWorkflowAttribute);
		Set<RDFNode> toRemove = Sets.newHashSet();
		while (stiter.hasNext()) {
			Statement stmt = stiter.next();
			toRemove.add(stmt.getObject());
		}
		resource.removeAll(RRMType.hasWorkflowAttribute);
		//now delete any hasAttribute on the same object node
		List<Statement> stmtsToRemove = Lists.newArrayList();
		if(!toRemove.isEmpty()){
			stiter = resource.listProperties(RRMType.hasAttribute);
			while (stiter.hasNext()) {
				Statement stmt = stiter.next();
				if(toRemove.contains(stmt.getObject())){
					stmtsToRemove.add(stmt);
				}
			}
		}
		resource.getModel().remove(stmtsToRemove);
	}

	/**
	 * Writes the change's new value onto the target: a null source statement removes every value
	 * of the property; otherwise the value becomes a resource or a literal to match the source
	 * object's kind. An existing value is replaced only when the target has the property and the
	 * change has a from value; otherwise the new value is added beside any existing ones.
	 */
	private void updateTargetResourceToMatchSourceStatement(Resource targetResource, Statement sourceStmt, IRDFPropertyValueChange propertyChange) {
		RDFNode replacementObject = null ;
		if (sourceStmt != null) {
			if (sourceStmt.getObject().isResource()) {
				replacementObject = targetFeedModel.createResource(propertyChange.getTo());
			} else {
				replacementObject = targetFeedModel.createLiteral(propertyChange.getTo());
			}
			if (targetResource.hasProperty(targetFeedModel.createProperty(propertyChange.getPropertyUri())) && propertyChange.getFrom() != null) {
				targetResource.getProperty(targetFeedModel.createProperty(propertyChange.getPropertyUri())).changeObject(replacementObject);
			} else {
				targetResource.addProperty(targetFeedModel.createProperty(propertyChange.getPropertyUri()), replacementObject);
			}
		} else {
			targetResource.removeAll(targetFeedModel.createProperty(propertyChange.getPropertyUri()));
		}
	}

	/**
	 * Keeps whichever of two header strings is larger by String.compareTo, treating null as
	 * absent: null and B give B, A and null give A, A and B give B.
	 */
	private String getLatestHeader(String currentLMH,String newLMH){
		if (newLMH == null) {
			return currentLMH; 
		}
		if (currentLMH == null) {
			return newLMH ; 
		} 
		return (newLMH.compareTo(currentLMH) > 0) ? newLMH : currentLMH;
	}

	/**
	 * Retrieves all link preferences of a project and configuration and keys them by artifact type
	 * URL, skipping entries with neither canBeSubjectOf nor canBeObjectOf. Every link type they
	 * name is added to the caller's referencedLinkTypes set, and a later entry for the same
	 * artifact type replaces an earlier one.
	 */
	private HashMap<String, LinkPreferences> getLinkPreferencesForArtifactTypes(Set<String> referencedLinkTypes,
			String projectUri, String configurationUri) throws Exception, IOException {
		HashMap<String, LinkPreferences> linkPreferencesMap = new HashMap<String, LinkPreferences>();
		LinkPreferencesParams linkPreferencesParams = getRestParams().init(new LinkPreferencesParams());
		linkPreferencesParams.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUri));
		linkPreferencesParams.setConfigurationUri(configurationUri);
		IServiceResponse response = ILinkPreferencesService.RETRIEVE.create(linkPreferencesParams).execute();
		Model model = (Model) response.getAdapter(Model.class);
		ResIterator resIterator = model.listResourcesWithProperty(RRMLinkPreferences.artifactType);
		while (resIterator.hasNext()) {
			Resource linkPref = (Resource) resIterator.next();
			if (!linkPref.hasProperty(RRMLinkPreferences.canBeSubjectOf) && !linkPref.hasProperty(RRMLinkPreferences.canBeObjectOf)) {
				continue;
			}
			LinkPreferences linkPreferences =  LinkPreferences.fromModel(linkPref.getModel(), linkPref.getURI());
			String artifactTypeUrl = linkPreferences.getArtifactTypeUrl();
			linkPreferencesMap .put(artifactTypeUrl, linkPreferences);
			List<String> canBeObjectOfLinkTypes = linkPreferences.getCanBeObjectOfLinkTypes();
			for (String linkType : canBeObjectOfLinkTypes) {
				if (!referencedLinkTypes.contains(linkType)){	
					referencedLinkTypes.add(linkType);
				}
			}
			List<String> canBeSubjectOfLinkTypes = linkPreferences.getCanBeSubjectOfLinkTypes();
			for (String linkType : canBeSubjectOfLinkTypes) {
				if (!referencedLinkTypes.contains(linkType)){	
					referencedLinkTypes.add(linkType);
				}
			}
		}
		return linkPreferencesMap;
	}
	/**
	 * The text a default value is compared by: the URI of a resource, or the string of a literal.
	 */
	private static String defaultValueText(RDFNode value) {
		return value.isResource() ? value.asResource().getURI() : value.asLiteral().getString();
	}

	/**
	 * Handles setting the default value if the propertyFrom or propertyTo is different from the default value.
	 * If they were the same then there would be no change.
	 * @param propertyTo can be null
	 * @param propertyFrom can be null 
	 * @param sourceStmt
	 * @param targetResource
	 */
	private void setNewDefaultValue(String propertyTo, String propertyFrom, Statement sourceStmt, Resource targetResource) {
		RDFNode valueTo = null;
		if(propertyTo != null){
			// A new value that is a source URI with a mapping entry is replaced by its target URI.
			if (this.uriMapping.get(propertyTo) != null) {
				propertyTo = this.uriMapping.get(propertyTo);
			}

			// The new default node copies the shape of the source default's rdf:value: a resource,
			// a typed literal with the same datatype, or a plain literal. sourceStmt must be
			// non-null whenever propertyTo is given.
			if (sourceStmt.getResource().getProperty(RDF.value).getObject().isResource()) {
				valueTo = targetFeedModel.createResource().addProperty(RDF.value, targetFeedModel.createResource(propertyTo));
			} else if (sourceStmt.getResource().getProperty(RDF.value).getLiteral().getDatatype() != null) {
				valueTo = targetFeedModel.createResource().addProperty(RDF.value, propertyTo, sourceStmt.getResource().getProperty(RDF.value).getLiteral().getDatatype());
			} else {
				valueTo =targetFeedModel.createResource().addProperty(RDF.value, propertyTo);
			}
		}
		// Three cases: a from value with no to value removes matching defaults, both values
		// replace a matching default, and no from value adds the new default.
		if(propertyFrom != null){
			if(valueTo == null){
				//no object to add, remove it
				//remove any with the same from
				Set<Statement> toRemove = Sets.newHashSet();
				// Removes both the defaultValue link and the node's rdf:value statement for each
				// default whose text equals propertyFrom.
				StmtIterator defaults = targetResource.listProperties(RRMType.defaultValue);
				while (defaults.hasNext()) {
					Statement stmt = defaults.next();
					Statement valueStmt = stmt.getResource().getProperty(RDF.value);
					if(propertyFrom.equals(defaultValueText(valueStmt.getObject()))){
						toRemove.add(stmt);
						toRemove.add(valueStmt);
					}
				}
				if(!toRemove.isEmpty()){
					for(Statement s : toRemove){
						s.remove();
					}
				}

			} else {
				//change it from to to
				Statement toChange = null;
				// The last default whose text matches propertyFrom is replaced; with no match the
				// target's first listed default is replaced instead.
				StmtIterator defaults = targetResource.listProperties(RRMType.defaultValue);
				while (defaults.hasNext()) {
					Statement stmt = defaults.next();
					if (propertyFrom.equals(defaultValueText(stmt.getResource().getProperty(RDF.value).getObject()))) {
						toChange = stmt;
					}
				}
				if (toChange == null) {
					toChange = targetResource.getProperty(RRMType.defaultValue);
				}
				toChange.changeObject(valueTo);
			}
		}else{
			//property from null, meaning add
			Preconditions.checkNotNull(propertyTo);
			targetResource.addProperty(RRMType.defaultValue, valueTo);
		}
	}



	/**
	 * Builds one type request with validation skipped, carrying the mapping change set and oldUrl
	 * as previousUrl. New types become a CREATE whose concept URI is the fronting types URL plus a
	 * fixed segment, with link-preference creation turned off because processChangesOfClass writes
	 * preferences itself. Existing types become an UPDATE at their own URI, pinned to the current
	 * configuration version from the configuration cache.
	 */
	private IServiceRequest createServiceRequest(Resource resource, TypeDiffDescriptor typeDiff, Map<String, String> uriMapping, boolean isNewConcept,
			Set<SecondaryUpdate> secondaryUpdateSet, String mappingCS, String oldUrl) {
		InternalHttpExecutionContext httpContext = getContext();
		StorageParams sParams = httpContext.getStorageParams();
		TypeParams params = sParams.init(new TypeParams());
		params.setSkipValidationDuringTypeImport(true);
		if (isNewConcept) {
			String resourceURI = RRCConstants.Service.Types.getFrontingUrl() + "/" + "EMPTY_TYPE_PLACEHOLDER";
			InputStream stream = fixResourceReturnStream(resource, typeDiff, uriMapping, isNewConcept, secondaryUpdateSet);
			Model theModel = RRMModelUtil.makeNormalizedModel(stream, resourceURI);
			params.setConceptUri(resourceURI);
			params.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(this.diffDescriptor.getResourceUri()));
			// After normalization against the fixed concept URI, the type is read from the model's
			// empty-URI resource.
			params.setType(theModel.getResource(""));
			params.setContentType(HttpContentTypes.RdfXml.getMimeType());
			params.internalSetParameter(PREVIOUS_URL_PARAMETER, oldUrl);
			params.setMappingChangeSet(mappingCS);
			params.setSkipLinkPreferencesCreation(true);
			return ITypeService.CREATE.create(params);
		} else {
			InputStream stream = fixResourceReturnStream(resource, typeDiff, uriMapping, isNewConcept, secondaryUpdateSet);

			Model theModel = RdfXmlConv.getInstance(resource.getURI()).toModel(stream);
			params.setProjectContext(ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(this.diffDescriptor.getResourceUri()));
			params.setType(theModel.getResource("http://emptyAboutUrlWorkaround"));
			params.setContentType(HttpContentTypes.RdfXml.getMimeType());
			params.internalSetParameter(PREVIOUS_URL_PARAMETER, oldUrl);
			params.setMappingChangeSet(mappingCS);
			params.setConceptUri(resource.getURI());
			IConfigurationCacheService configurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
			String curVersion = configurationCacheService.getVersion(params.init(new QueryScopeParameters()));
			params.setVersionLocation(curVersion);
			return ITypeService.UPDATE.create(params);
		}
	}

	/**
	 * Deserializes the resource by its RM type, fixes its references with a fixer chosen for that
	 * type, and returns the model serialized as UTF-8 RDF. Object types with preferred module
	 * content are also recorded in secondaryUpdateSet for a later update.
	 */
	private InputStream fixResourceReturnStream(Resource resource, TypeDiffDescriptor typeDiff, Map<String, String> uriMapping, boolean isNewConcept,
			Set<SecondaryUpdate> secondaryUpdateSet) {
		Model typeModel = null;
		ResourceFixer typeFixer = null;
		switch (RRMType.RmType.findByResourceUri(typeDiff.getResourceTypeUri())) {
		case AttributeDefinition :
			AttributeDefinition attrDef = AttributeDefinition.deserialize(resource);
			typeModel = attrDef.getModel();
			// The attribute-definition fixer receives the current uriMapping keys as a list copied
			// at this moment.
			typeFixer = new AttributeDefinitionFixer(this.diffDescriptor.getResourceUri(), this.context.getConfiguration(), new ArrayList<String>(),
					new ArrayList<String>(uriMapping.keySet()));
			break;
		case AttributeType :
			AttributeType attrType = AttributeType.deserialize(resource);
			typeModel = attrType.getModel();
			typeFixer = new TypeFixer();
			break;
		case LinkType :
			LinkType linkType = LinkType.deserialize(resource);
			typeModel = linkType.getModel();
			typeFixer = new ObjectTypeResourceFixer(this.diffDescriptor.getResourceUri(), this.context.getConfiguration(), new ArrayList<String>());
			break;
		case ObjectType :
			ObjectType objType = ObjectType.deserialize(resource);
			typeModel = objType.getModel();
			typeFixer = new ObjectTypeResourceFixer(this.diffDescriptor.getResourceUri(), this.context.getConfiguration(), new ArrayList<String>());
			if (objType.getPreferredModuleContent() != null) {
				SecondaryUpdate update = new SecondaryUpdate(resource, typeDiff);
				secondaryUpdateSet.add(update);
			}
			break;
		default :
			// Other types: start from a fresh, empty RRM model.
			typeModel = RRMModel.initialiseRRMModel();
			typeFixer = new TypeFixer();
			break;
		}

		// Rebinds the resource into the deserialized model so the fixes below change the model
		// that gets serialized.
		resource = typeModel.getResource(resource.getURI());
		if (typeFixer instanceof TypeFixer) {
			typeModel = ((TypeFixer) typeFixer).fixResource(resource.getURI(), typeModel, resource, uriMapping, true);
		} else {
			// Action IDs are set unless the model contains the link-type resource and the
			// resource's dcterms:type reads CALM. New concepts always get a fresh action ID;
			// existing ones get one only when they lack it.
			if(!typeModel.containsResource(RRMType.RmType.LinkType.getResource()) || !(resource.hasProperty(DCTerms.type)) || !(String.valueOf(resource.getProperty(DCTerms.type).getObject())).equals("CALM")){
				if (isNewConcept) {
					resource.removeAll(RRMType.actionId);
				}
				if (!resource.hasProperty(RRMType.actionId)) {
					String actionId = "";
						actionId = ActionPropertyISR.makeActionID(ComponentProjectUris.componentSlugFrom(this.targetProject));
						resource.addProperty(RRMType.actionId, actionId);
				}
			}
			typeModel = typeFixer.fixResource(resource.getURI(), typeModel, resource, uriMapping);
		}
		return RDFWriterUtil.serializeModelToUTF8Stream(typeModel, resource.getURI());
	}

	/**
	 * A type to be updated again after its first write. Equality and hash use only the resource
	 * URI, so the set keeps one entry per URI, the first one added.
	 */
	private static class SecondaryUpdate {
		private final Resource resource;
		private final TypeDiffDescriptor typeDiff;

		public SecondaryUpdate(Resource resource, TypeDiffDescriptor typeDiff) {
			this.resource = resource;
			this.typeDiff = typeDiff;
		}

		@Override
		public int hashCode () {
			return resource.getURI().hashCode();
		}

		@Override
		public boolean equals (Object other) {
			if (other == null) {
				return false; 
			}
			if (!(other instanceof SecondaryUpdate)) {
				return false;
			}
			SecondaryUpdate otherUpdate = (SecondaryUpdate) other;
			return this.resource.getURI().equals(otherUpdate.resource.getURI());
		}
	}
}
