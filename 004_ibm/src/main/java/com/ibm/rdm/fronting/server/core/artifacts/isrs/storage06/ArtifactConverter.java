/*
 * Translates requirement artifacts in both directions between the 0.6 Artifact/Module POJOs, whose
 * values are attribute-definition URIs paired with string values, and repository model items for
 * text, collection, wrapper resource, module and diagram formats. On the inbound path each create
 * method obtains an empty item from the artifact factory, optionally sets its item id, and hands
 * it to the matching update method. That method sets the format, runs the shared
 * convert(contextId, artifact, item) to replay attributes, type, process area, provenance and UID,
 * and then adds the data only that format carries. On the outbound path convert(item, url) builds
 * a POJO from the item's format-specific data, fixed properties, workflow state, enumerated and
 * user values and typed extensions. The injected services are shared by both paths; the
 * retrieveHistory flag only changes how outbound values with unknown attribute types are handled.
 */
package com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.Transitional06Todo;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopyPolicy;
import com.ibm.rdm.fronting.server.common.reqif.Identifiable;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.StringUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.internal.ArtifactLargeAttributeRetrieve;
import com.ibm.rdm.fronting.server.core.jpi.internal.Storage06ServiceResponse;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.types.Workflow;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.internal.WorkflowTypeCache;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.users.IContributorFinder;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.VersionHistoryEntry06;
import com.ibm.rdm.fronting.server.util.DurationFormatter;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.fronting.server.util.FrontingUriHandleUtil;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.service.artifacts.model.IArtifact;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.ICollection;
import com.ibm.rdm.service.artifacts.model.IDiagram;
import com.ibm.rdm.service.artifacts.model.IModule;
import com.ibm.rdm.service.artifacts.model.IRootBindingHandle;
import com.ibm.rdm.service.artifacts.model.IText;
import com.ibm.rdm.service.artifacts.model.IWrapperResource;
import com.ibm.rdm.service.content.IContentConverter;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.datamodel.content.StringValue;
import com.ibm.rdm.service.folders.model.IFolderHandle;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.rdm.service.types.model.IArtifactTypeHandle;
import com.ibm.rdm.service.types.model.IAttributeDefinition;
import com.ibm.rdm.service.types.model.IAttributeDefinitionHandle;
import com.ibm.rdm.service.types.model.IAttributeType;
import com.ibm.rdm.service.types.model.IAttributeTypeHandle;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no per-conversion state apart from retrieveHistory, so one instance can convert many items
 * in turn; subclasses can adjust behaviour through the protected hooks for sameAs lookup, system
 * properties, type info and markup normalization.
 */
public class ArtifactConverter {
	private final static Log log = LogFactory.getLog(ArtifactConverter.class);

	protected final ITypeFactory typeFactory;
	protected final IContentConverter contentConverter;
	protected final ITypeInformationProvider typeInfo;
	protected final IContributorFinder contributorFinder;
	/**
	 * Base URI handed to the large-value fetcher when reading title, description and alternate
	 * spelling, and searched for in stored content when debug logging of the transitional logger
	 * is on.
	 */
	protected final String baseUri;
	protected final IModelItemHandleToUriConverter uriConverter;
	/**
	 * Resolves fronting URIs to typed handles or bare item ids on the inbound path; Optional
	 * results are checked, but item ids from getItemIdFromFrontingUri are used directly.
	 */
	protected final IUriToModelItemHandleConverter uriToHandle;

	/**
	 * Maps an enumeration value URI to the UUID stored in the item's enumerated-values multimap;
	 * an IllegalStateException it throws is caught in setAttributesAndWorkflow and the value is
	 * skipped.
	 */
	final Function<String, UUID> getUuidFromEnumerationUri;

	/**
	 * Correlator passed into primary-text XHTML and diagram XML normalization so that URIs in
	 * markup can be related to the artifact's own URI.
	 */
	private final ICorrelator<String, String> uriCorrelator;

	private final IArtifactFactory artifactFactory;
	
	/**
	 * Starts false and can only be switched on; when true, outbound values whose attribute type is
	 * no longer known are resolved through version history instead of being dropped.
	 */
	private boolean retrieveHistory;

	/**
	 * Stores the collaborators as given with no null checks, so a missing service only shows up
	 * when a conversion reaches it.
	 */
	public ArtifactConverter(
			ICorrelator<String, String> uriCorrelator,
			IModelItemHandleToUriConverter uriConverter,
			IUriToModelItemHandleConverter uriToHandle,
			IContributorFinder contributorFinder, IArtifactFactory artifactFactory,
			ITypeFactory typeFactory, IFolderFactory folderFactory,
			IContentConverter contentConverter, ITypeInformationProvider typeInfo,
			Function<String, UUID> getUuidFromEnumerationUri, String baseUri) {
		this.contributorFinder = contributorFinder;
		this.artifactFactory = artifactFactory;
		this.typeFactory = typeFactory;
		this.contentConverter = contentConverter;
		this.typeInfo = typeInfo;
		this.baseUri = baseUri;
		this.uriConverter = uriConverter;
		this.uriToHandle = uriToHandle;
		this.getUuidFromEnumerationUri = getUuidFromEnumerationUri;

		this.uriCorrelator = uriCorrelator;
	}
	
	/**
	 * One-way switch; it must be called before convert(item, url) to have any effect, and there is
	 * no way to turn it off again on this instance.
	 */
	public void setRetrieveHistory() {
		this.retrieveHistory = true;
	}

	/**
	 * A null name keeps whatever item id the factory assigned; otherwise the given UUID replaces
	 * it before the update runs.
	 */
	public IText createText(UUID contextId, Artifact artifact, UUID name) {
		IText item = artifactFactory.createText();
		if (name != null)
			item.setItemId(name);
		return updateText(contextId, artifact, item);
	}

	/**
	 * Also used for existing items; the format is set before convert so that the shared conversion
	 * works on an item already tagged as text.
	 */
	public IText updateText(UUID contextId, Artifact artifact, IText item) {
		item.setFormat(ArtifactFormat.Text);
		convert(contextId, artifact, item);
		return item;
	}

	public ICollection createCollection(UUID contextId, Artifact artifact, UUID name) {
		ICollection item = artifactFactory.createCollection();
		if (name != null)
			item.setItemId(name);
		return updateCollection(contextId, artifact, item);
	}

	/**
	 * Membership is rebuilt from the POJO in its order: null entries are skipped, and a URI that
	 * does not resolve to an artifact handle is logged and left out, so the result can have fewer
	 * members than the POJO lists.
	 */
	public ICollection updateCollection(UUID contextId, Artifact artifact, ICollection collection) {
		collection.setFormat(ArtifactFormat.Collection);
		convert(contextId, artifact, collection);
		List<String> containedArtifacts = artifact.getContainedArtifacts();
		List<IArtifactHandle> containedArtifactHandles = collection.getArtifacts();
		// Clearing happens only after convert has succeeded, so a type error thrown there leaves
		// the previous membership as it was.
		containedArtifactHandles.clear();
		for (String req : containedArtifacts) {
			if (req == null) {
				continue;
			}
			Optional<IArtifactHandle> ah = uriToHandle.getExpectedHandleFromFrontingUri(
					IArtifactHandle.class, req, null);
			if (ah.isPresent()) {
				containedArtifactHandles.add(ah.get());
			} else {
				log.error(String
						.format("Unable to determine type of item being added to collection. "
								+ "Collection will not include the invalid artifact %s", req));
			}
		}

		return collection;
	}

	public IWrapperResource createWrapperResource(UUID contextId, Artifact artifact, InputStream stream, String contentType, UUID name) {
		IWrapperResource item = artifactFactory.createWrapperResource();
		if (name != null)
			item.setItemId(name);
		return updateWrapperResource(contextId, artifact, item, stream, contentType);
	}

	/**
	 * A null stream means a metadata-only update that leaves existing content and MIME type
	 * untouched.
	 */
	public IWrapperResource updateWrapperResource(UUID contextId, Artifact artifact, IWrapperResource item, InputStream stream, String contentType)
	{
		item.setFormat(ArtifactFormat.WrapperResource);
		convert(contextId, artifact, item);
		if (stream != null) {
			HashedContent contentItem = contentConverter.buildContentItemFromStream(contextId, stream, contentType);
			item.setContent(contentItem);
			// If the converter returns no content item, the content is set to null and the
			// previous MIME type is kept.
			if (contentItem != null) {
				item.setWrappedResourceMimeType(contentType);
			}
		}
		
		return item;
	}

	/**
	 * The root binding is logged before and after the id change so the two states can be compared
	 * in debug output.
	 */
	public IModule createModule(UUID contextId, Module module, UUID name) {
		IModule item = artifactFactory.createModule();
		log.debug(String.format(
				"Created new IModule with itemId %s, with a root binding %s",
				item.getItemId(), item.getRootBinding()));
		if (name != null) {
			item.setItemId(name);
			log.debug(String
					.format("Updated itemId on IModule to itemId %s, with a root binding %s",
							item.getItemId(), item.getRootBinding()));
		}
		return updateModule(contextId, module, item);
	}

	/**
	 * Steps run in a fixed order: format, shared attribute conversion, asset folder, root binding,
	 * then copy policy, so a MissingArtifactTypeException from convert stops before any
	 * module-specific field changes.
	 */
	public IModule updateModule(UUID contextId, Module module, IModule item) {
		item.setFormat(ArtifactFormat.Module);
		
		convert(contextId, module,  item);
		
		setAssetFolder(module, item);

		// getRoot() is dereferenced without a check, so the Module must carry a root Binding
		// object even when its URL is null.
		String rootBindingUri = module.getRoot().getUrl();
		if (rootBindingUri != null) {
			// For this placeholder literal no handle lookup is made and the item's existing root
			// binding is left unchanged.
			if (!"https://root".equals(rootBindingUri)) {
				Optional<IRootBindingHandle> handle = uriToHandle.getExpectedHandleFromFrontingUri(IRootBindingHandle.class, rootBindingUri, null);
				if (handle.isPresent()) {
					if (log.isDebugEnabled()) {
						log.debug(String.format(
								"Setting root on itemId %s, to %s",
								item.getItemId(), handle.get()));
					}
					item.setRootBinding(handle.get());
				} else {
					log.warn("Unable to get root binding handle for "
							+ rootBindingUri);
				}
			} else {
				log.debug("Module has Binding.PLACEHOLDER_ROOT_URI");
			}
		} else {
			log.warn("Module does not have a root binding URI " + module.getUrl());
		}
		
		// Without a copy policy nothing changes; with one, an RQL filter takes priority over a URL
		// filter, and if both are null the item keeps its old filter while copyLinks is still
		// updated.
		final ModuleCopyPolicy copyPolicy = module.getCopyPolicy();
		if (copyPolicy != null) {
			if (copyPolicy.getReuseOnCopyFilterRQL() != null) {
				item.setCopyOnReuseFilter(copyPolicy.getReuseOnCopyFilterRQL());
			} else if (copyPolicy.getReuseOnCopyFilterURL() != null) {
				item.setCopyOnReuseFilter(copyPolicy.getReuseOnCopyFilterURL().toString());
			}
			item.setCopyLinks(copyPolicy.getIsLinkCopyEnabled());
		}
		
		return item;
	}

	/**
	 * A missing or unresolvable asset folder URI leaves the item's current asset folder as it was;
	 * it is never cleared here.
	 */
	private void setAssetFolder(Module module, IModule item) {
		String uri = module.getAssetFolder();
		if (uri != null) {
			Optional<IFolderHandle> folderUUID = uriToHandle
					.getExpectedHandleFromFrontingUri(IFolderHandle.class,
							uri, null);
			if (folderUUID.isPresent()) {
				item.setAssetFolder(folderUUID.get());
				log.debug(String.format("Set asset folder '%s' on item '%s'.",
						folderUUID.get().getItemId(), item.getItemId()));
			} else {
				log.warn("Unable to determine handle for " + uri);
			}
		} else {
			log.debug(String
					.format("Module pojo '%s' does not have an asset folder, so the item '%s' will have this unset.",
							module.getUrl(), item.getItemId()));
		}
	}

	public IDiagram createDiagram(UUID contextId, Artifact artifact, UUID name) {
		IDiagram item = artifactFactory.createDiagram();
		if (name != null)
			item.setItemId(name);
		return updateDiagram(contextId, artifact, item);
	}

	/**
	 * Diagram content and image are rebuilt only when their hashes differ from what the item
	 * already holds, which avoids creating new content items for unchanged markup.
	 */
	public IDiagram updateDiagram(UUID contextId, Artifact artifact, IDiagram item) {
		item.setFormat(ArtifactFormat.Diagram);
		convert(contextId, artifact, item);

		// We need an absolute starting point to correlate between the front-end
		// and back-end URIs in the diagram XML, so take the URI from the
		// representation.
		String uri;
		// Without a POJO URL the item's own fronting URI serves as the base for correlating URIs
		// inside the diagram XML.
		if (Strings.isNullOrEmpty(artifact.getUrl())) {
			Transitional06Todo.log.warn("Missing URI?");
			// We could generate here
			uri = uriConverter.getFrontingUri(item);
		} else {
			uri = artifact.getUrl();
		}

		final String diagramMarkup;
		// An empty diagram string becomes null before normalization; with no diagram at all the
		// markup is null and the content is cleared below.
		if (artifact.hasDiagram()) {
			final String currentXml = Strings.emptyToNull(artifact.getDiagram());
			String proposedXml = normalizeDiagramXmlForRepository(uriCorrelator, uri, currentXml);
			diagramMarkup = proposedXml; 
		} else {
			diagramMarkup = null;
		}

		// The hash of the normalized markup is compared with the stored one; for example,
		// resubmitting identical XML produces an equal hash and the existing content item is kept.
		if (diagramMarkup != null) {
			HashedContent currentContent = item.getContent();
			if (currentContent == null || !currentContent.hash.equals(ArtifactLargeAttributeRetrieve
					.getHash(contentConverter, diagramMarkup))) {
				HashedContent contentItem = buildContent(contextId, diagramMarkup);
				item.setContent(contentItem);
			}
			// The image is only considered when there is diagram markup; if the POJO has no image
			// entry the stored image stays, while an empty image string clears it.
			if (artifact.hasDiagramImage()) {
				final String currentImageMarkup = Strings.emptyToNull(artifact.getDiagramImage());
				if (currentImageMarkup != null) {
					final String imageMarkup = normalizeDiagramXmlForRepository(uriCorrelator, uri, 
							Strings.emptyToNull(currentImageMarkup));
					HashedContent imageContent = item.getImage();
					if (imageContent == null || !imageContent.hash.equals(ArtifactLargeAttributeRetrieve
							.getHash(contentConverter, imageMarkup))) {
						HashedContent imageItem = buildContent(contextId, imageMarkup);
						item.setImage(imageItem);
					}
				} else {
					item.setImage(null);
				}
			}
		} else {
			// With no diagram markup the content is cleared but the stored image is not touched.
			item.setContent(null);
		}

		return item;
	}

	/**
	 * Attributes are replayed first because that step can set the identifier, and setUid runs last
	 * so that an id taken from the identifier attribute is available.
	 */
	public void convert(UUID contextId, Artifact artifact, IArtifact item) {
		// This intentionally ignores attributes not recognized as part of the
		// artifact. The 0.6 xsd defines a very generic type (basically using
		// <attr>s with generic <attrDef>s and <type>s. As a consequence we end
		// up with a lot of things that are part of this structure but not
		// actually part of the artifact.
		setAttributesAndWorkflow(contextId, item, artifact);
		
		final List<String> artifactTypes = artifact.getOfTypeList();
		
		// Exactly one type is required: an empty list or two type URIs both end in
		// MissingArtifactTypeException, as does a single null entry.
		if (artifactTypes.size() == 1) {
			
			final String artifactType = artifactTypes.get(0);
			if (artifactType != null) {
				// An unresolvable type URI is passed to getOrThrow together with the URI and
				// logger rather than being skipped.
				IArtifactTypeHandle type = FrontingUriHandleUtil.getOrThrow(
						uriToHandle.getExpectedHandleFromFrontingUri(IArtifactTypeHandle.class, artifactType, null),
						artifactType, log);
				item.setType(type);
			} else {
				log.warn("The artifact type is null for " + artifact);
				throw MissingArtifactTypeException.noType("Null artifact type for artifact " + artifact);
			}
			
		} else {
			log.warn("Unable to determine artifact type from " + artifact);
			throw MissingArtifactTypeException.noType("Artifact must have exactly one type " + artifact);
		}
		
		item.setHasServerGeneratedTitle(artifact.hasServerGeneratedTitle());

		String processArea = artifact.getProcessArea();
		if (processArea != null) {
			// Only the last path segment of the process area URI is used, and it must parse as a
			// UUID.
			item.setProcessAreaId(UUID.valueOf(URIUtil.parse(processArea).toLastSegment()));
		}
		
		String artifactSrcConfiguration = artifact.getSourceConfigurationUrl();
		if (artifactSrcConfiguration != null) {
			UUID srcConfigId = UUID.valueOf(URIUtil.parse(artifactSrcConfiguration).toLastSegment());
			// A provenance id equal to the one already set is unexpected and logged, but the value
			// is still written.
			if (srcConfigId.equals(item.getItemProvenanceId())) {
				log.warn(String.format(
						"Unexpected setting of ItemProvenanceId with same configuration id as predecessor. Configuration Id: %s, Item Id: %s.",
						srcConfigId.getUuidValue(), 
						item.getItemId() == null ? "null" : item.getItemId().getUuidValue()));
			}
			item.setItemProvenanceId(srcConfigId);
		}
		setUid(artifact, item);
	}

	/**
	 * The counter run is closed by try-with-resources, so timing stops even when conversion
	 * throws.
	 */
	public Artifact convert(final IArtifact item, final String url) {
		try (TimeCounter.Run r = Counters.convertModelItemToPojo.start()) {
			return convertModelItemToPojo(item, url);
		}
	}

	/**
	 * IModule items get a Module POJO so that the later casts to Module in the module branch
	 * succeed.
	 */
	protected Artifact convertModelItemToPojo(final IArtifact item, final String url) {
		Artifact artifact;

		if (item instanceof IModule) {
			artifact = new Module();
		} else {
			artifact = new Artifact();
		}
		artifact.setUrl(url);

		// Exactly one type URI is added; setWorkflowIdAndState later reads entry zero of this
		// list.
		artifact.addOfType(uriConverter.getFrontingUri(item.getType()));
		
		// Primary text is read in its absolute-URI form relative to the item's own fronting URI
		// and stored as an XML literal under the well-known primary text definition; a null result
		// adds nothing.
		if (item instanceof IText) {
			ArtifactLargeAttributeRetrieve lvc = new ArtifactLargeAttributeRetrieve(uriConverter.getFrontingUri(item), contentConverter, item);
			final String normalizedPrimaryText = lvc.getAbsolutePrimaryText();
			if (normalizedPrimaryText != null) {
				final AttributeDefinition attrDef = typeInfo.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText);
				artifact.addAttrVal(attrDef.getUrl(), normalizedPrimaryText,
						XMLLiteralType.theXMLLiteralType);
			}
		}

		if (item instanceof ICollection) {
			ICollection collection = (ICollection) item;
			for (IArtifactHandle artifactHandle : collection.getArtifacts()) {
				// use containedArtifacts in URI format. In loosely formatted requests, an artifact can be referenced by its UID or even its title, but
				// in the Artifact POJO, the containedArtifacts field is a list of URIs.
				artifact.addContainedArtifact(uriConverter.getFrontingUri(artifactHandle));
			}
		}

		// Two URIs are produced: one with no state id for the resource in general, and one built
		// from the state or proposed state id for this revision of its contents.
		if (item instanceof IWrapperResource) {
			IWrapperResource wrapperResource = (IWrapperResource) item;
			// URI of the wrapped resource without a specific revision.
			String wrappedResourceUri = uriConverter.getFrontingUriOfWrappedResource(wrapperResource, null);
			artifact.setWrappedResourceContentType(wrapperResource.getWrappedResourceMimeType());
			artifact.setWrappedResourceUrl(wrappedResourceUri);
			// Set the revision-specific URI of the wrapped resource's
			// contents.
			UUID stateId = item.ensureHasStateOrProposedStateId();
			artifact.setWrappedResourceRevisionUrl(uriConverter.getFrontingUriOfWrappedResource(wrapperResource,stateId));
		}

		if (item instanceof IModule) {
			IModule module = (IModule) item;
			IFolderHandle assetFolder = module.getAssetFolder();
			if (assetFolder != null) {
				((Module) artifact).setAssetFolder(uriConverter
						.getFrontingUri(module.getAssetFolder()));
			}
			// If the stored filter is not a valid URL the constructor throws and the module is
			// returned without any copy policy, link-copy flag included.
			try {
				final ModuleCopyPolicy copyPolicy = new ModuleCopyPolicy(new URL(url), new URL(module.getCopyOnReuseFilter()));
				copyPolicy.setIsLinkCopyEnabled(module.getCopyLinks());
				((Module) artifact).setCopyPolicy(copyPolicy);
			} catch (MalformedURLException e) {				
				log.warn("Could not create a ModuleCopyPolicy for module " + url);
			}

			// The root Binding is rebuilt with the composite artifact type, the module's URI as
			// owner and the root binding's own URI.
			IRootBindingHandle rootBindingHandle = module.getRootBinding();
			if (rootBindingHandle != null) {
				Binding binding = new Binding();
				binding.setArtifactType(RRMModules.compositeArtifactType.getURI());
				binding.setModule(uriConverter.getFrontingUri(item));
				// The binding gets the URI of the root binding itself.
				binding.setUrl(uriConverter.getFrontingUri(rootBindingHandle));
				((Module) artifact).setRoot(binding);
			}
		}

		if (item instanceof IDiagram) {
			IDiagram diagram = (IDiagram) item;
			HashedContent content = diagram.getContent();
			// When content exists but retrieval returns null, neither diagram nor image is set;
			// only the no-content branch writes the empty-string marker.
			if (content != null) {
				final String diagramContent;
				try (final TimeCounter.Run r = Counters.diagramRetrieveTime.start()) {
					diagramContent = contentConverter.retrieveContentItemString(content.content);
				}
				if (diagramContent != null) {
					artifact.setDiagram(diagramContent);
					HashedContent image = diagram.getImage();
					if (image != null) {
						final String diagramImageContent;
						try (final TimeCounter.Run r = Counters.diagramRetrieveTime.start()) {
							diagramImageContent = contentConverter.retrieveContentItemString(image.content);							
						}
						if (diagramImageContent != null) {
							artifact.setDiagramImage(diagramImageContent);
						}
					}
				}
			} else {
				/*
				 * If we leave it unset, we cannot tell the difference between
				 * unset and deliberately set to stop reading from cache.
				 */
				artifact.setDiagramImage("");
			}
		}

		// The process area is always set, whatever getProcessAreaUri returns for the item's id.
		String processAreaUri = Jaf06Util.getProcessAreaUri(item.getProcessAreaId());
		artifact.setProcessArea(processAreaUri);

		// When the provenance id cannot be mapped to a URI the source configuration URL is set to
		// null rather than left at a prior value.
		if (item.getItemProvenanceId() != null) {
			Optional<String> srcConfigUrl = getConfigurationOfProvenanceId(item.getItemProvenanceId());
			if (!srcConfigUrl.isPresent()) {
				log.warn(
						"Unable to determine URI of provenance itemId.  Will be left unset in the representation." +
						" artefact=" + url +
						", prov=" + item.getItemProvenanceId());
				// TODO work out how to notify general consumer, can't add to warnings list
			}
			artifact.setSourceConfigurationUrl(srcConfigUrl.orNull());
		}

		// Fixed properties go first, then workflow state, enumerated and user values, and finally
		// typed extensions, which fixes the order of values in the POJO's attribute list.
		addProperties(item, artifact);
		
		setWorkflowIdAndState(item, artifact);

		setEnumAndUserAttributeValues(item, artifact);

		setNonEnumAttributeValues(item, artifact);

		return artifact;
	}

	/**
	 * Adds identifier, format, title, description and, when present, alternate spelling, each
	 * under its well-known attribute-definition URI.
	 */
	protected void addProperties(IArtifact item, Artifact artifact) {
		// TODO check that these are valid URI strings.
		artifact.setId(Long.toString(item.getId()));
		String idAttrDef = typeInfo
				.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier)
				.getUrl();
		artifact.addAttrVal(idAttrDef,
				Long.toString(item.getId()), XSDDatatype.XSDinteger);

		// This needs to use the static mapping between 0.6 types and 1.0
		// artifact formats.
		String formatAttrDef = typeInfo
				.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
		RRMType.ArtifactFormats format;
		// WrapperResource is mapped explicitly; every other format goes through
		// ArtifactFormats.valueOf on the item's format.
		if (com.ibm.rdm.service.types.model.ArtifactFormat.WrapperResource == item.getFormat()) {
			format = RRMType.ArtifactFormats.WrapperResource;
		} else {
			format = RRMType.ArtifactFormats.valueOf(item.getFormat());
		}
		String artifactFormat = typeInfo.getWellKnownArtifactFormat(format);
		artifact.addAttrVal(formatAttrDef, artifactFormat, Attribute.Type.RESOURCE);

		// Unlike the primary-text fetcher, this one is built with the configured base URI rather
		// than the item's URI.
		ArtifactLargeAttributeRetrieve largeValueFetcher = new ArtifactLargeAttributeRetrieve(baseUri, contentConverter, item);

		String titleAttrDefUri = typeInfo
				.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title)
				.getUrl();
		// Title and description are added even when the fetcher returns no text, whereas alternate
		// spelling is added only when non-empty.
		artifact.addAttrVal(titleAttrDefUri,
				largeValueFetcher.getTitle(), XSDDatatype.XSDstring);
		artifact.setServerGeneratedTitle(item.isHasServerGeneratedTitle());

		String descAttrDefUri = typeInfo
				.getWellKnownAttributeDefinition(
						RRMType.WellKnownAttributeDefinition.Description).getUrl();
		artifact.addAttrVal(descAttrDefUri,
				largeValueFetcher.getDescription(), XSDDatatype.XSDstring);

		String altSpellingAttrDef = typeInfo.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.AlternateSpelling).getUrl();
		String completeAltSpelling = largeValueFetcher.getAlternateSpelling();
		if (!Strings.isNullOrEmpty(completeAltSpelling)) {
			artifact.addAttrVal(altSpellingAttrDef, completeAltSpelling);
		}
	}

	/**
	 * Each multimap entry becomes one RESOURCE value, so an attribute definition with three
	 * enumerated values yields three values in the POJO.
	 */
	protected void setEnumAndUserAttributeValues(IArtifact item,
			Artifact artifact) {
		Multimap<UUID, UUID> values = item.getEnumeratedAttributeValues();
		if (values != null) {
			for (Map.Entry<UUID, UUID> entry : values.entries()) {
				UUID uuid = entry.getValue();
				String adUri = uriConverter.getFrontingUri(typeFactory
						.createAttributeDefinitionHandle(entry.getKey()));
				AttributeType at = typeInfo
						.getAttributeTypeFromAttributeDefinitionRange(adUri);
				if (at != null) {
					String dataType = at.getValueType();
					final String value;
					// User-typed values become contributor URIs; any other value is the type URL,
					// "#", then the value's UUID, so type URL T with value U gives "T#U".
					if (RRMType.WellKnownTypes.UserAttributeType.getURI().equals(dataType)) {
						value = Jaf06Util.getContributorUri(uuid);
					} else {
						value = at.getUrl() + "#" + uuid.getUuidValue();
					}
					artifact.addAttrVal(adUri, value, Attribute.Type.RESOURCE);
				} else {

					// The attribute type is unknown in the current type system; with history
					// retrieval on, the deleted definition is looked up, otherwise the value is
					// dropped.
					if (retrieveHistory) {
						setDeletedAttributeValues(adUri, artifact, uuid, null);
					} 
					else {
						log.debug("Artifact " + artifact.getUrl()
							+ " has attribute " + adUri + " whose type cannot "
							+ "be determined.  That attribute will be skipped.");
					}
				}
			}
		}
	}

	/**
	 * Reconstructs a value whose attribute definition or type no longer exists by reading their
	 * last non-deleted revisions from version history; either uuid (enumerated or user value) or
	 * date (timestamp value) is given, and any lookup failure just logs and returns without adding
	 * a value.
	 */
	private void setDeletedAttributeValues(String adUri, Artifact artifact, UUID uuid, Date date) 
	{

		// Requires the type information provider to be a ProjectTypeSystem; any other
		// implementation fails this cast.
		String configurationUri = ((ProjectTypeSystem)typeInfo).getConfiguration();
		IVersionHistoryEntry vhEntry = getLastNonDeletedVersion(adUri, configurationUri);
		if (vhEntry == null) {
			log.debug("setDeletedAttributeValues: Could not find attribute definition in history: " + adUri);
			return;
		}
		
		String adRevisionUri = vhEntry.getVersion();
		Storage06ServiceResponse retrieveResponse = null;
		try {
			// Retrieval failures of any kind are swallowed here because a missing historical
			// revision must not break the outbound conversion.
			retrieveResponse = retrieveRevision(adRevisionUri);
		} catch (Exception e) {
			log.debug("setDeletedAttributeValues: Could not retrieve attribute definition revision: " + adRevisionUri);
			return;
		}

		IModelItem adModelItem = (IModelItem) retrieveResponse.getItem();
		if (!(adModelItem instanceof IAttributeDefinition)) {
			log.debug("setDeletedAttributeValues: Could not retrieve attribute definition revision: " + adRevisionUri);
			return;
		}
		
		IAttributeDefinition adItem = (IAttributeDefinition) adModelItem;
		IAttributeTypeHandle atHandle = adItem.getType();
		if (atHandle == null) {
			log.debug("setDeletedAttributeValues: attribute definition didn't have attribute type: " + adRevisionUri);
			return;
		}
		String atUri = uriConverter.getFrontingUri(atHandle);
		AttributeType at = typeInfo.getAttributeType(atUri);
		String dataType;
		// The value type comes from the current attribute type when it still exists, and otherwise
		// from that type's last non-deleted revision.
		if (at != null) {
			dataType = at.getValueType();
		} else {
			vhEntry = getLastNonDeletedVersion(atUri, configurationUri);
			if (vhEntry == null) {
				log.debug("setDeletedAttributeValues: Could not find attribute type in history: " + atUri);
				return;
			}
			
			String atRevisionUri = vhEntry.getVersion();

			try {
				retrieveResponse = retrieveRevision(atRevisionUri);
			} catch (Exception e) {
				log.debug("setDeletedAttributeValues: Could not retrieve attribute type revision: " + atRevisionUri);
				return;
			}
			
			IModelItem atModelItem = (IModelItem) retrieveResponse.getItem();
			if (!(atModelItem instanceof IAttributeType)) {
				log.debug("setDeletedAttributeValues: Could not retrieve attribute type revision: " + atRevisionUri);
				return;
			}
			IAttributeType atItem = (IAttributeType) atModelItem;
			
			dataType = atItem.getValueType().getUri();
		}
		
		XSDDatatype xsdType = null;
		String value = null;
		// A uuid always wins: user types give a contributor URI and others "type URI#uuid";
		// without a uuid the date is formatted as xsd date, dateTime or time, and any other type
		// adds nothing but a warning.
		if (uuid != null && RRMType.WellKnownTypes.UserAttributeType.getURI().equals(dataType)) {
			value = Jaf06Util.getContributorUri(uuid);
		} else if (uuid != null) {
			value = atUri + "#" + uuid.getUuidValue();
		} else if (XSDDatatype.XSDdate.getURI().equals(dataType)) {
			value = DateFormatUtil.format("yyyy-MM-dd", date);
			xsdType = XSDDatatype.XSDdate;
		} else if (XSDDatatype.XSDdateTime.getURI().equals(dataType)) {
			value = DateFormatterUtil.formatTimeXSD(date);
			xsdType = XSDDatatype.XSDdateTime;
		} else if (XSDDatatype.XSDtime.getURI().equals(dataType)) {
			value = DateFormatUtil.format("HH:mm:ss", date);
			xsdType = XSDDatatype.XSDtime;
		} 
		if (value != null) {
			if (xsdType != null) {
				artifact.addAttrVal(adUri, value, xsdType);
			} else {
				artifact.addAttrVal(adUri, value, Attribute.Type.RESOURCE);				
			}
		} else {
			log.warn("setDeletedAttributeValues: Passed type it did not recognize: " + dataType);
		}
		
	}

	/**
	 * Builds retrieve parameters for one revision URI with no configuration, the check-retrieve
	 * changeset and item markers, and no precondition, runs it as a preauthorized user and casts
	 * the response to the 0.6 response type.
	 */
	private Storage06ServiceResponse retrieveRevision(String revisionUri) {
		Storage06Params storageParams = Storage06Params.builder()
				.configurationUri(Storage06Params.makeConfigSpecNoConfigProvided())
				.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.precondition(Storage06Params.noPreconditionGiven())
				.uri(revisionUri)
				.item(Storage06Params.CHECK_RETRIEVE_ITEM)
				.build();
		storageParams.setPreauthorizedUser();
		return (Storage06ServiceResponse) IStorageService.RETRIEVE.create(storageParams).execute();
	}
	
	/**
	 * Returns the first entry in the list's order that is not marked deleted, or null when every
	 * entry is deleted or the list is empty; each entry must be a VersionHistoryEntry06 for the
	 * cast to succeed.
	 */
	private IVersionHistoryEntry getLastNonDeletedVersion(String conceptUri, String configurationUri) {
		
		IConfigurationCacheService configCacheService = (IConfigurationCacheService)(Activator.getInstance().getService(IConfigurationCacheService.class));
		List<IVersionHistoryEntry> listVersionHistory = configCacheService.getVersionHistoryInConfiguration(configurationUri, conceptUri);
		IVersionHistoryEntry vhEntry = null;
		for (IVersionHistoryEntry vh : listVersionHistory){
			if (!((VersionHistoryEntry06)vh).isDeleted()) {
				vhEntry = vh;
				break;
			}
		}
		return vhEntry;
	}

	/**
	 * Reads the artifact's first type, which must be an ObjectType or null; without a workflow
	 * attribute on that type, or without a stored state, nothing is added.
	 */
	protected void setWorkflowIdAndState(IArtifact item, Artifact artifact) {
		ObjectType type = (ObjectType)typeInfo.getType(artifact.getOfTypeList().get(0));
		if (type == null) {
			log.warn("Cannot set workflow ID as artifact has no type " + artifact.getUrl());
			return;
		}
		String workflowAttr = type.getHasWorkflowAttribute();
		if (workflowAttr != null) {
			String workflowIdAndState = item.getWorkflowIdAndState();
			if (workflowIdAndState != null) {
				UUID projectId = WorkflowTypeCache.getProjectUUIdFromWorkflowAttrDefUrl(workflowAttr);
				Workflow.WorkflowIdAndStateId was = new Workflow.WorkflowIdAndStateId(projectId, workflowIdAndState); 
				// When the state's workflow differs from the one encoded in the attribute URL, a
				// new attribute URL is built from the project and the state's workflow, so the
				// stored state decides which attribute is reported.
				if (!WorkflowTypeCache.getWorkflowIdFromWorkflowAttrDefUrl(workflowAttr).equals(was.getWorkflowId())) {
					log.warn("Mismatch between workflow attribute and state: " + workflowAttr + " and " + workflowIdAndState);
					// Make an effort to fix up. Think if this could fix up more
					// than it creates problems?
					workflowAttr = WorkflowTypeCache.generateAttrDefUrl(projectId, was.getWorkflowId());
				}
				artifact.addAttrVal(workflowAttr, was.asUri(), Attribute.Type.RESOURCE);
			}
		}
	}

	/**
	 * Each extension key is a UUID string naming an attribute definition; the first kind set for a
	 * key wins, checked in the order medium string, string, large string, int, long, float,
	 * boolean, timestamp, and no other kind is reported here.
	 */
	protected void setNonEnumAttributeValues(IArtifact item,
			Artifact artifact) {
		Set<String> extensionKeys = item.getExtensionKeys();
		ImmutableMap<UUID, HashedContent> largeAttributes = item.getLargeAttributeStringValues();
		for (String extensionKey : extensionKeys) {
			Attribute.Type type = Attribute.Type.NONE;
			RDFDatatype datatype = null;
			UUID extensionKeyUuid = UUID.valueOf(extensionKey);
			IAttributeDefinitionHandle typeHandle = typeFactory
					.createAttributeDefinitionHandle(extensionKeyUuid);
			String attrDef = uriConverter.getFrontingUri(typeHandle);
			// Process is kept simple to begin with. May need to collapse
			// together the "large" string type into actually the same attribute
			// in the future.
			String stringValue = null;

			// A medium string may be a trimmed form of a longer value, so the complete text is
			// taken from the large attribute content when there is an entry for this key.
			if (item.isMediumStringExtensionSet(extensionKey)) {
				stringValue = getCompleteAttributeValueFromItem(item, largeAttributes, extensionKeyUuid);
				datatype = XSDDatatype.XSDstring;
			} else if (item.isStringExtensionSet(extensionKey)) {
				stringValue = item.getStringExtension(extensionKey);
				datatype = XSDDatatype.XSDstring;
			} else if (item.isLargeStringExtensionSet(extensionKey)) {
				stringValue = item.getLargeStringExtension(extensionKey);
				datatype = XSDDatatype.XSDstring;
			} else if (item.isIntExtensionSet(extensionKey)) {
				stringValue = Integer.toString(item.getIntExtension(extensionKey));
				datatype = XSDDatatype.XSDint;
			} else if (item.isLongExtensionSet(extensionKey)) {
				// Long values are durations or plain longs depending on the attribute type; when
				// the type is unknown the value is dropped, since stringValue stays null.
				AttributeType attrType = typeInfo.getAttributeTypeFromAttributeDefinitionRange(attrDef);
				if (attrType != null) {
					String valueType = attrType.getValueType();
					RRMType.WellKnownAttributeType wellKnownAttrType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(valueType);
					if (RRMType.WellKnownAttributeType.Duration.equals(wellKnownAttrType)) {
						stringValue = DurationFormatter.parseLong(item.getLongExtension(extensionKey));
						datatype = XSDDatatype.XSDduration;
					} else {
						stringValue = Long.toString(item.getLongExtension(extensionKey));
						datatype = XSDDatatype.XSDlong;
					}
				} else {
					log.debug("Artifact " + artifact.getUrl() + " has (long) attribute "
							+ attrDef + " whose type cannot be determined.  That attribute will be skipped.");
				}
			} else if (item.isFloatExtensionSet(extensionKey)) {
				stringValue = Float.toString(item.getFloatExtension(extensionKey));
				datatype = XSDDatatype.XSDfloat;
			} else if (item.isBooleanExtensionSet(extensionKey)) {
				stringValue = Boolean.toString(item.getBooleanExtension(extensionKey));
				datatype = XSDDatatype.XSDboolean;
			} else if (item.isTimestampExtensionSet(extensionKey)) {
				Timestamp ts = item.getTimestampExtension(extensionKey);
				Date date = new Date(ts.getTime());
				AttributeType attrType = typeInfo
						.getAttributeTypeFromAttributeDefinitionRange(attrDef);
				if (attrType != null) {
					String dataType = attrType.getValueType();
					if (XSDDatatype.XSDdate.getURI().equals(dataType)) {
						stringValue = DateFormatUtil.format("yyyy-MM-dd", date);
						datatype = XSDDatatype.XSDdate;
					} else if (XSDDatatype.XSDdateTime.getURI().equals(dataType)) {
						stringValue = DateFormatterUtil.formatTimeXSD(date);
						datatype = XSDDatatype.XSDdateTime;
					} else if (XSDDatatype.XSDtime.getURI().equals(dataType)) {
						stringValue = DateFormatUtil.format("HH:mm:ss", date);
						datatype = XSDDatatype.XSDtime;
					}
				} else {
					// With history retrieval on, the value type of the deleted definition decides
					// how the timestamp is formatted.
					if (retrieveHistory) {
						setDeletedAttributeValues(attrDef, artifact, null, date);
					} else {
						log.debug("Artifact " + artifact.getUrl() + " has (timestamp) attribute " + attrDef + " whose type cannot "
								+ "be determined.  That attribute will be skipped.");
					}
				}
			}
			if (stringValue != null) {
				if (datatype == null) {
					artifact.addAttrVal(attrDef, stringValue, type);	
				} else {
					artifact.addAttrVal(attrDef, stringValue, datatype);
				}
			}
		}
	}

	/**
	 * Large content takes precedence; without a large entry for the key, the medium string
	 * extension is returned as it stands.
	 */
	private String getCompleteAttributeValueFromItem(IArtifact item,
				ImmutableMap<UUID, HashedContent> largeAttributes,
				UUID contentKey) {
		String completeAttributeValue;
		HashedContent hc = largeAttributes.get(contentKey);
		if (hc == null) {
			completeAttributeValue = item.getMediumStringExtension(contentKey.getUuidValue());
		} else {
			try (TimeCounter.Run r = Counters.itemLargeAttributeRetrieveTime.start()) {
				completeAttributeValue = contentConverter.retrieveContentItemString(hc.content);
			}
		}
		return completeAttributeValue;
	}

	/**
	 * A null result sends the attribute to the generic typed-value branch in
	 * setAttributesAndWorkflow, since it matches none of the well-known sameAs URIs.
	 */
	protected String getSameAs(Attribute attr) {
		String attrDefUrl = attr.getAttrDef();
		AttributeDefinition attrDef = typeInfo.getAttributeDefinition(attrDefUrl);
		if (attrDef != null) {
			return attrDef.getSameAs();
		}
		log.warn("Unable to locate attribute definition.  Proceeding on the basis that this attribute definition does not have a sameAs " + attrDefUrl);
		return null;
	}

	/**
	 * Attributes that count as index properties are routed to setSystemProperty instead of being
	 * stored as values.
	 */
	protected boolean isSystemProperty(Attribute attr) {
		return typeInfo.isJfsIndexProperty(attr.getAttrDef());
	}

	/**
	 * Holds the three facts about an attribute's type that the inbound dispatch needs, copied out
	 * of AttributeType.
	 */
	protected static class AttrTypeInfo {

		public final boolean isEnumeration;
		public final String dataType;
		public final String sameAs;

		public AttrTypeInfo(boolean isEnumeration, String dataType, String sameAs) {
			this.isEnumeration = isEnumeration;
			this.dataType = dataType;
			this.sameAs = sameAs;
		}
	}

	/**
	 * Absent when the attribute definition has no resolvable range type; the caller then skips the
	 * attribute.
	 */
	protected Optional<AttrTypeInfo> getTypeInfo(Attribute attr) {
		final String attrDefUrl = attr.getAttrDef();
		AttributeType attrType = typeInfo.getAttributeTypeFromAttributeDefinitionRange(attrDefUrl);
		if (attrType == null) {
			log.warn(
					"No type information available for attrdef " + attrDefUrl + 
					", whilst processing " + attr
					);
			return Optional.absent();
		}
		return Optional.of(new AttrTypeInfo(attrType.isEnumeration(), attrType.getValueType(), attrType.getSameAs()));
	}

	/**
	 * An empty value becomes null before normalization, so empty and missing primary text are
	 * handled alike.
	 */
	protected String normalizePrimaryTextXhtml(String artifactUri, String primaryTextValue) {
		return ArtifactLargeAttributeRetrieve.normalizeXhtmlForRepository(uriCorrelator, artifactUri,
				Strings.emptyToNull(primaryTextValue));
	}

	/**
	 * Overridable hook around the shared static normalization, used for both diagram markup and
	 * diagram image markup.
	 */
	protected String normalizeDiagramXmlForRepository(ICorrelator<String, String> uriCorrelator, 
			String uri, String diagramXml) {
		
		return ArtifactLargeAttributeRetrieve
				.normalizeDiagramXmlForRepository(uriCorrelator, uri, diagramXml);
	}
	
	/**
	 * Rewrites an item's value state from the POJO's attribute list: workflow state and all
	 * extensions are cleared first, enumerated values and large strings are rebuilt into fresh
	 * collections, and well-known text fields absent from the list are cleared at the end.
	 */
	private void setAttributesAndWorkflow(UUID contextId, IArtifact item, Artifact artifact) {

		// Clearing first means an artifact with no workflow attribute ends with no workflow state
		// rather than a stale one.
		clearWorklfowState(item);

		List<Attribute> attributes = artifact.getAttrValList();
		ArrayListMultimap<UUID, UUID> multimap = ArrayListMultimap.create();

		// Read before anything changes so that large content whose hash still matches can be
		// carried into the new map instead of rebuilt.
		Map<UUID, HashedContent> currentLargeStringValues = item.getLargeAttributeStringValues();
		// The proposed large string values replace all of the current ones.
		Map<UUID, HashedContent> proposedLargeStringValues = new HashMap<UUID, HashedContent>();

		// Unsetting every extension up front is what removes values for attributes the POJO no
		// longer lists.
		unsetExtensions(item);
		boolean processedDescription = false, processedAlternateSpelling = false, processedTitle = false,
					processedPrimaryText = false;
		
		for (Attribute a: attributes) {
			final Attribute attr = a;

			final String attrDef = attr.getAttrDef();
			final String attrValue = attr.getAttrValue();
			final String sameAs = getSameAs(attr);

			// The system-property hook does nothing in this class, so such attributes are consumed
			// without effect unless a subclass overrides it.
			if (isSystemProperty(attr)) {
				setSystemProperty(item, sameAs, attrValue, artifact);
			} else {
				if (RRMType.WellKnownAttributeDefinition.PrimaryText.getResource()
						.getURI().equals(sameAs)) {
					processedPrimaryText = true;
					if (item instanceof IText) { // both the Attribute and IText
													// are bit over-loaded with
													// concepts
						IText itemText = (IText) item;

						String uri;
						// We need an absolute starting point to correlate
						// between the front-end and back-end URIs in the HTML.
						if (Strings.isNullOrEmpty(artifact.getUrl())) {
							Transitional06Todo.log.warn("Missing URI?");
							// We could generate here
							uri = uriConverter.getFrontingUri(itemText);
						} else {
							uri = artifact.getUrl();
						}
						String proposedXml = normalizePrimaryTextXhtml(uri,
								attrValue);
						// Primary text that normalizes to empty clears the content entirely.
						if (Strings.isNullOrEmpty(proposedXml)) {
							itemText.setContent(null);
						} else {
							StringValue current = itemText.getContent();
							// Content is rebuilt only when it differs; when the value had to be
							// trimmed, the trimmed text is stored with full content alongside it,
							// otherwise the text alone is stored.
							if (ArtifactLargeAttributeRetrieve.hasDifferentContent(contentConverter, current, proposedXml)) {
								Pair<Boolean, String> trimmedResult = StringUtil
										.trimToMediumSmallStringLength(proposedXml);
								String proposed = trimmedResult.getRight();
								HashedContent proposedContent;
								if (trimmedResult.getLeft()) {
									proposedContent = buildContent(contextId, proposedXml);
								} else {
									proposedContent = null;
								}
								itemText.setContent(StringValue.full(proposed, proposedContent));
							}
						}
					} else {
						log.debug("Unexpected primaryText attrdef/attrval found Artifact being converted to an "
								+ item.getClass().getName()
								+ ". This attrval will not be converted.");
					}
				} else if (DCTerms.title.getURI().equals(sameAs)) {
					// Title, description and alternate spelling follow the same pattern as primary
					// text, except that a null trimmed value is stored as an empty string.
					processedTitle = true;
					StringValue current = item.getTitle();
					if (ArtifactLargeAttributeRetrieve.hasDifferentContent(contentConverter, current, attrValue)) {
						Pair<Boolean, String> trimmedResult = StringUtil
								.trimToMediumSmallStringLength(attrValue);
						String proposed = trimmedResult.getRight();
						HashedContent proposedContent;
						if (trimmedResult.getLeft()) {
							proposedContent = buildContent(contextId, attrValue);
						} else {
							proposedContent = null;
						}
						item.setTitle(StringValue.full(Strings
								.nullToEmpty(proposed), proposedContent));
					}
				} else if (DCTerms.description.getURI().equals(sameAs)) {
					processedDescription = true;
					StringValue current = item.getDescription();
					if (ArtifactLargeAttributeRetrieve.hasDifferentContent(contentConverter, current, attrValue)) {
						Pair<Boolean, String> trimmedResult = StringUtil
								.trimToMediumSmallStringLength(attrValue);
						String proposed = trimmedResult.getRight();
						HashedContent proposedContent;
						if (trimmedResult.getLeft()) {
							proposedContent = buildContent(contextId, attrValue);
						} else {
							proposedContent = null;
						}
						item.setDescription(StringValue.full(Strings
								.nullToEmpty(proposed), proposedContent));
					}
				} else if (DCTerms.identifier.getURI().equals(sameAs)) {
					// The identifier must parse as an int; setUid at the end of convert sets the
					// id again from artifact.getId().
					item.setId(Integer.parseInt(attrValue));
				} else if  (RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().
						getURI().equals(sameAs)) {
					processedAlternateSpelling = true;
					StringValue current = item.getAlternateSpelling();
					if (ArtifactLargeAttributeRetrieve.hasDifferentContent(contentConverter, current, attrValue)) {
						Pair<Boolean, String> trimmedResult = StringUtil
								.trimToMediumSmallStringLength(attrValue);
						String proposed = trimmedResult.getRight();
						HashedContent proposedContent;
						if (trimmedResult.getLeft()) {
							proposedContent = buildContent(contextId, attrValue);
						} else {
							proposedContent = null;
						}
						item.setAlternateSpelling(StringValue.full(Strings
								.nullToEmpty(proposed), proposedContent));
					}
				} else if (!RRMType.WellKnownAttributeDefinition.ArtifactFormat
						.getResource().getURI().equals(sameAs)
						&& !attrValue
								.startsWith(RRMType.WellKnownAttributeDefinition.ArtifactFormat
										.getResource().getURI())) {

					// Attributes naming the artifact format, or whose value begins with the format
					// URI, are not values and fall out above; the remaining ones need type
					// information.
					Optional<AttrTypeInfo> attrTypeInfo = getTypeInfo(attr);
					if (!attrTypeInfo.isPresent()) {
						log.warn("Skipping attribute because type information is not available " + attr);
						continue;
					}

					// A user-defined attribute definition whose type is ArtifactFormats is skipped
					// rather than parsed.
					if (RRMType.WellKnownTypes.ArtifactFormats.getURI().equals(attrTypeInfo.get().sameAs)) {
						// Do not try to get the attribute value and parse it
						// as an ArtifactFormat; a user-defined attribute
						// definition of type "ArtifactFormats" is skipped.
                		log.warn(String.format("Skipping attribute because value is of user-defined attrdef '%s' and has type 'ArtifactFormats'", attrDef));
						continue;
					}
					

					String dataType = attrTypeInfo.get().dataType;

					// Only one workflow state is held, so when several workflow attributes appear
					// the last one processed wins.
					if (WorkflowTypeCache.isWorkflowAttrDefUrl(attrDef)) {
						setWorkflowState(item, attrDef, attrValue);
					} else {
						if (attrTypeInfo.get().isEnumeration) {
							try {
								// Values go into the fresh multimap, so repeated values for one
								// definition are all kept.
								setEnumeratedAttribute(multimap, attrDef, attrValue);
							} catch (IllegalStateException e) {
								log.warn(String.format("Skipping enumeration attribute '%s' because the value is invalid: '%s'", attrDef, attrValue));
							}
						} else if (RRMType.WellKnownTypes.UserAttributeType.getURI().equals(dataType)) {
							setUserAttribute(multimap, attrDef, attrValue);
						} else {
							// try attaching as an extension
							UUID attrDefId = uriToHandle
									.getItemIdFromFrontingUri(attrDef);
							// The extension key is the string form of the attribute definition's
							// item id, matching the keys read back in setNonEnumAttributeValues.
							String key = attrDefId.getUuidValue();
							// Null or empty values and untyped definitions add nothing, and since
							// extensions were unset above the attribute ends up unset.
							if (dataType != null && attrValue != null
									&& attrValue.length() > 0) {
								if (XSDDatatype.XSDboolean.getURI().equals(
										dataType)) {
									item.setBooleanExtension(key,
											Boolean.valueOf(attrValue));
								} else if (XSDDatatype.XSDdate.getURI().equals(
										dataType)) {
									// A date that cannot be parsed is logged and skipped; the item
									// keeps no value for it.
									try {
										Date date = Formatter
												.dateFromXsdString(attrValue);
										Timestamp timestamp = new Timestamp(
												date.getTime());
										item.setTimestampExtension(key,
												timestamp);
									} catch (RuntimeException e) {
										log.warn(String.format(
												"Skipping date attribute '%s' because the value is invalid: '%s'",
												attrDef, attrValue));
									}
								} else if (XSDDatatype.XSDdateTime.getURI()
										.equals(dataType)) {
									Timestamp timestamp = xsdDateTimeOrDateStringToTimestamp(attrValue);
									item.setTimestampExtension(key, timestamp);
								} else if (XSDDatatype.XSDduration.getURI()
										.equals(dataType)) {
									long duration = DurationFormatter.parseString(attrValue);
									item.setLongExtension(key, duration);
								} else if (XSDDatatype.XSDfloat.getURI().equals(
										dataType)) {
									Float value;
									try {
										// A value that does not parse as a float is retried after
										// Identifiable.removeDataType; a second failure
										// propagates.
										value = Float.valueOf(attrValue);
									} catch (NumberFormatException e) {
										value = Float.valueOf(Identifiable.removeDataType(attrValue));
									}
									item.setFloatExtension(key, value);
								} else if (XSDDatatype.XSDint.getURI().equals(
										dataType)) {
									int value;
									try {
										value = Integer.parseInt(attrValue);
									} catch (NumberFormatException e) {
										value = Integer.parseInt(Identifiable.removeDataType(attrValue));
									}
									item.setIntExtension(key, value);
								} else if (XSDDatatype.XSDstring.getURI()
										.equals(dataType)) {
									// Strings are stored as medium extensions; when trimming was
									// needed, the full text goes into large content, reusing the
									// current content when its hash matches and building new
									// content otherwise.
									Pair<Boolean, String> trimmedResult = StringUtil
											.trimToMediumSmallStringLength(attrValue);
									item.setMediumStringExtension(key,
											trimmedResult.getRight());
									if (trimmedResult.getLeft()) {
										HashedContent current = currentLargeStringValues
												.get(attrDefId);
										if (current == null) {
											log.debug("Value for "
													+ attrDefId
													+ " was trimmed and is different.  Creating a new large string value.");
											updateLargeContent(contextId,
													proposedLargeStringValues,
													attrDefId, attrValue);
										} else if (!current.hash
												.equals(ArtifactLargeAttributeRetrieve
														.getHash(
																contentConverter,
																attrValue))) {
											log.debug("Value for "
													+ attrDefId
													+ " was trimmed and is different.  Creating a new large string value.");
											updateLargeContent(contextId,
													proposedLargeStringValues,
													attrDefId, attrValue);
										} else {
											// Carrying the unchanged entry over is needed because
											// the proposed map replaces all large values at the
											// end.
											proposedLargeStringValues.put(
													attrDefId, current);
										}
									}
								} else if (XSDDatatype.XSDtime.getURI().equals(
										dataType)) {
									Date date = Formatter
											.timeFromXsdString(attrValue);
									Timestamp timestamp = new Timestamp(
											date.getTime());
									item.setTimestampExtension(key, timestamp);
								} else {
									// Unknown data types are logged and the value is dropped.
									String msg = "Unknown/unsupported data type "
											+ dataType
											+ " of artifact "
											+ artifact.getUrl();
									log.warn(msg);
								}
							}
						}
					}
				}
			}
		}
		// A well-known text field not seen in the attribute list is cleared; for example a POJO
		// with no description attribute leaves the item with a null description.
		if (! processedDescription) {
			item.setDescription(null);
		}
		if (! processedAlternateSpelling) {
			item.setAlternateSpelling(null);
		}
		if (! processedTitle) {
			item.setTitle(null);
		}
		if (! processedPrimaryText) {
			if (item instanceof IText) { // both the Attribute and IText are bit over-loaded with concepts
				IText itemText = (IText) item;
				itemText.setContent(null);
			}
				
		}
		// Both collections replace the item's previous ones wholesale, so definitions missing from
		// this POJO lose their enumerated and large values.
		item.setEnumeratedAttributeValues(multimap);
		item.setLargeAttributeStringValues(proposedLargeStringValues);
	}

	/**
	 * A null content item removes the key, so no stale large value stays behind for that
	 * definition.
	 */
	private void updateLargeContent(UUID contextId,
			Map<UUID, HashedContent> largeStringValues, UUID uuid,
			String attrValue) {
		HashedContent untrimmed = buildContent(contextId, attrValue);
		if (untrimmed != null) {
			largeStringValues.put(uuid, untrimmed);
		} else {
			largeStringValues.remove(uuid);
		}
	}

	/**
	 * Hook for setting artifact system properties on the item. Does nothing
	 * here.
	 */
	protected void setSystemProperty(IArtifact item, String attrDefSameAs,
			String attrValue, Artifact artifact) {
		// TODO Set as _something_ with "execution context/module" and
		// "permissions" parts.
	}

	/**
	 * Tries the full dateTime form first; on failure a "Z" is appended unless already present and
	 * the value is parsed as a date, and if that also fails the exception propagates to the
	 * caller.
	 */
	private Timestamp xsdDateTimeOrDateStringToTimestamp(String attrValue) {
		Timestamp timestamp;
		try {
			timestamp = Jaf06Util.xsdDateTimeStringToTimestamp(attrValue);
		} catch (Exception e) {
			log.info("Unable to parse " + attrValue + " as dateTime, trying "
					+ "as date");
			attrValue = attrValue.endsWith("Z") ? attrValue : attrValue + "Z";
			Date date = Formatter.dateFromXsdString(attrValue);
			timestamp = new Timestamp(date.getTime());
		}
		return timestamp;
	}

	/**
	 * The attribute value is a state URI; only the workflow id and state part extracted from it is
	 * stored.
	 */
	private void setWorkflowState(IArtifact item, String attrDef,
			String attrValue) {
		String workflowState = WorkflowTypeCache
				.getWorkflowIdAndStateFromUri(attrValue);
		item.setWorkflowIdAndState(workflowState);
	}

	/**
	 * Called at the start of attribute replay so workflow state always reflects only the current
	 * POJO.
	 */
	private void clearWorklfowState(IArtifact item) {
		item.setWorkflowIdAndState(null);
	}

	/**
	 * The attribute definition id comes from its fronting URI and the value id from the injected
	 * mapping.
	 */
	private void setEnumeratedAttribute(Multimap<UUID, UUID> enumValues,
			String attrDef, String attrValue) {
		UUID ad = uriToHandle.getItemIdFromFrontingUri(attrDef);
		UUID enumId = getUuidFromEnumerationUri.apply(attrValue);
		enumValues.put(ad, enumId);
	}

	/**
	 * A contributor is looked up by URI first and then by the URI's last segment as a user id; if
	 * neither lookup finds one, the value is logged and skipped.
	 */
	private void setUserAttribute(Multimap<UUID, UUID> enumValues,
			String attrDef, String attrValue) {
		Optional<IContributorHandle> contributor = contributorFinder.findByUri(attrValue);
		if (!contributor.isPresent()) {
			String userId = Jaf06Util.uriToLastSegment(attrValue);
			contributor = contributorFinder.findById(userId);
		}
		if (contributor.isPresent()) {
			UUID ad = uriToHandle.getItemIdFromFrontingUri(attrDef);
			enumValues.put(ad, contributor.get().getItemId());
		} else {
			log.warn("Could not find contributor " + attrValue
					+ " when setting attribute of type user.  Attribute value will be skipped. ");
		}
	}

	/**
	 * Only the first kind found set for a key is unset, checked in a fixed order that includes
	 * BigDecimal.
	 */
	private void unsetExtensions(IArtifact item) {
		Set<String> extensionKeys = item.getExtensionKeys();
		if (!extensionKeys.isEmpty()) {
			for (String extensionKey : extensionKeys) {
				if (item.isBigDecimalExtensionSet(extensionKey)) {
					item.unsetBigDecimalExtension(extensionKey);
				} else if (item.isFloatExtensionSet(extensionKey)) {
					item.unsetFloatExtension(extensionKey);
				} else if (item.isBooleanExtensionSet(extensionKey)) {
					item.unsetBooleanExtension(extensionKey);
				} else if (item.isIntExtensionSet(extensionKey)) {
					item.unsetIntExtension(extensionKey);
				} else if (item.isLargeStringExtensionSet(extensionKey)) {
					item.unsetLargeStringExtension(extensionKey);
				} else if (item.isLongExtensionSet(extensionKey)) {
					item.unsetLongExtension(extensionKey);
				} else if (item.isMediumStringExtensionSet(extensionKey)) {
					item.unsetMediumStringExtension(extensionKey);
				} else if (item.isStringExtensionSet(extensionKey)) {
					item.unsetStringExtension(extensionKey);
				} else if (item.isTimestampExtensionSet(extensionKey)) {
					item.unsetTimestampExtension(extensionKey);
				}
			}
		}
	}

	/**
	 * Only active when the transitional logger has debug on; it warns when stored content contains
	 * the absolute base URI.
	 */
	private void validateRelativeLinks(String content) {
		if (Transitional06Todo.log.isDebugEnabled()) {
			if (content.contains(baseUri)) {
				Transitional06Todo.log.warn("Content contains an absolute link");
			}
		}
	}

	/**
	 * Null content yields null, which callers treat as no content item.
	 */
	private HashedContent buildContent(UUID contextId, String content) {
		if (content == null) {
			return null;
		}
		validateRelativeLinks(content);
		return contentConverter.buildContentItemFromString(contextId, content);
	}

	/**
	 * When the POJO has no id, the value of its identifier attribute, looked up by the well-known
	 * URI, is used; if there is still none, checkNotNull throws with "UID must be specified", and
	 * a non-numeric id fails Long.parseLong.
	 */
	protected void setUid(final Artifact artifact, final IArtifact item) {
		if (artifact.getId() == null) {
			Attribute attr = artifact.getAttributeIfExists(RRMType.WellKnownAttributeDefinition.Identifier
					.getResource().getURI());
			if (attr != null) {
				artifact.setId(attr.getAttrValue());
			}
		}
		Preconditions.checkNotNull(artifact.getId(),
				"UID must be specified");
		item.setId(Long.parseLong(artifact.getId()));
	}

	/**
	 * @return The URI of the configuration of the changeset that the
	 *         {@code itemProvenanceId} is from, if this can be determined.
	 */
	private Optional<String> getConfigurationOfProvenanceId(UUID itemProvenanceId) {
		// Any exception while resolving the configuration falls back to a changeset URL built from
		// the provenance id, which may itself be absent.
		try {
			return Optional.fromNullable(Jaf06Util.getConfigurationUri(itemProvenanceId));
		} catch (Exception ex) {
			// A changeset ID is not guaranteed to resolve to a configuration
			// ID; fall back to the changeset URL.
			return Jaf06Util.getChangesetUrlFromFinalSegmentOfId(itemProvenanceId);
		}
		
	}
}
