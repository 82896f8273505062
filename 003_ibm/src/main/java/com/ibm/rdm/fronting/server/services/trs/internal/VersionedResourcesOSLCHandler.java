/*
 * Builds an OSLC RDF model for one version of a requirements resource, addressed by a
 * versioned-resources request URI. createOSLCModel strips the query, maps the request URI to a
 * version storage URI, and runs a storage check to learn the owning project. It then loads the
 * stored model into a VersionModel, which classifies the version as a module structure, a binding
 * or a plain artifact. Incomplete models are filled in from a SPARQL DESCRIBE query before
 * toOSLCModel copies Dublin Core values, generic attributes, process, component and membership
 * links onto a fresh model. Each step records a state marker in a VersionDebugInfo that the shared
 * Tracer holds as its helper, and each createOSLCModel call replaces that VersionDebugInfo.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import static com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper.SERVICE_PATH_Resources;
import static com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper.SERVICE_PATH_VersionedResources;
import static com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Core;
import static com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Structure;
import static com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper.getLatestSameAs;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMOperation;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.IVersionsOSLCHandler;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.oslc.AccessContextHelper;
import com.ibm.rdm.fronting.server.services.trs.Trs2UtilsHelper;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo;
import com.ibm.rdm.fronting.server.util.VersionDebugInfo.VDIState;

import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;

/**
 * Per-instance state is resourcesURI, typesURI and versionDebugInfo; versionDebugInfo is replaced
 * at the start of every createOSLCModel call, so it always describes the most recent request.
 */
public class VersionedResourcesOSLCHandler implements IVersionsOSLCHandler {

	/**
	 * Prefix that addProperties binds to typesURI in every output model it fills.
	 */
	private static final String	RM_PROPERTY_NS_PREFIX				= "rm_property";

	private static final Log	_logger								= LogFactory.getLog(VersionedResourcesOSLCHandler.class);
	private static final Log	_perfLogger							= PerfLog.getPerfLogger(VersionedResourcesOSLCHandler.class);
	/**
	 * createOSLCModel installs versionDebugInfo as this tracer's helper, and the same tracer is
	 * handed to every VersionModel, so state changes made inside VersionModel land in the same
	 * debug record.
	 */
	private final Tracer		_tracer	= new Tracer(_logger, _perfLogger);

	private final String		resourcesURI;
	/**
	 * Types service base URL with a trailing slash; it is used only as the namespace bound to
	 * RM_PROPERTY_NS_PREFIX.
	 */
	private final String		typesURI							= RRCConstants.Service.Types.getFrontingUrl()
																			+ "/";

	/**
	 * Null until createOSLCModel runs; getVersionDebugInfo exposes it.
	 */
	private VersionDebugInfo	versionDebugInfo;
	
	/**
	 * Container for a model, and metadata about that model.
	 */
	public static class VersionModel {
		private final Tracer		_tracer;
		private final Model			model;
		private Resource			root;	//May be a structure for the case of isStructure,
											//May be an artifact otherwise
		private final String		eTag;						
		private final String		projectURI;					// The target project URI
		private String				conceptURI;					// The RM base resource URI - the artifact or structure
		private final String		coreVersionURI;				// The core version URI for the case of isBinding
		private final String		frontingURI;			// The versioned resource URI
		private final String		versionStorageURI;	// The version stored in the database
		private final boolean		isStructure; 		//True if the frontingURI
													// is a structure version
		private Optional<Boolean>	isBinding		= Optional.absent(); 	//True if versioned resource
																			//is a binding version.
		private Map<String, DescribeResult>	describeMap;
		private final String		moduleURI;	// The module URI. This is only present for isStructure.
		private VersionModel vCore;		//The VersionModel of the core of this binding, if this is binding.

		/**
		 * Classifies the version from its arguments. A non-null moduleConceptURI makes it a
		 * structure, and a non-null coreVersionURI fixes isBinding to true; otherwise isBinding
		 * stays absent and is computed lazily by isBinding(). The root is chosen before any other
		 * method can run, because getConceptURI, getComponent and completeModel all read it.
		 */
		public VersionModel(final Tracer _tracer,
			Model model, String frontingURI, String versionStorageURI, 
			String eTag, String projectURI,
			String moduleConceptURI, String coreVersionURI) {
			this._tracer = _tracer;
			this.model = model;
			this.isStructure = moduleConceptURI != null;
			this.moduleURI = moduleConceptURI;
			this.eTag = eTag;
			this.projectURI = projectURI;
			this.frontingURI = frontingURI;
			this.versionStorageURI = versionStorageURI;
			this.coreVersionURI = coreVersionURI;
			if (coreVersionURI != null) {
				//If you know the core version, you know it's a binding
				this.isBinding = Optional.of(Boolean.TRUE);
			}

			if (isStructure()) {
				// For a structure the concept URI is derived from the module URL, and the root is
				// looked up by that URI; Jena returns a resource object even when no triple
				// mentions it.
				this.conceptURI = ModuleResourceUris.getStructureConceptFromModuleUrl(moduleConceptURI);
				this.root = model.getResource(conceptURI);
			} else {
				// For non-structures the root is the first resource typed RRMType.Artifact; with
				// several such resources, the iterator's order decides. A model with none is
				// rejected as a bad request naming the fronting URI.
				ResIterator it = model.listResourcesWithProperty(RDF.type, RRMType.Artifact);
				if (!it.hasNext()) {
					throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedResources_Request4NonArtifact,
						frontingURI));
				}
				this.root = it.nextResource();
			}
		}

		public Model getModel() {
			return model;
		}

		public String getETag() {
			return eTag;
		}

		public String getProjectURI() {
			return projectURI;
		}

		/**
		 * The constructor sets conceptURI only for structures, so for artifacts and bindings it is
		 * taken from the root URI on first call and then cached.
		 */
		public String getConceptURI() {
			if (conceptURI == null) {
				if (root != null)
					conceptURI = root.getURI();
			}
			return conceptURI;
		}
		/**
		 * A root without OslcConfig.component yields null; addKnownOSLCProperties passes that null
		 * to OriginalComponentCache, and createOSLCModel skips the component check for a blank
		 * value.
		 */
		public String getComponent() {
			Statement stmtComponent = root.getProperty(OslcConfig.component);
			if (null == stmtComponent) {
				// If requesting resource without component info, return null
				return null;
			} else {
				return stmtComponent.getResource().getURI();
			}
		}

		public String getFrontingURI() {
			return frontingURI;
		}

		public String getVersionStorageURI() {
			return versionStorageURI;
		}

		public boolean isStructure() {
			return isStructure;
		}
		
		/**
		 * An absent flag is resolved once from the model and then cached. The concept resource
		 * counts as a binding when its boundArtifact object has a URI; a blank-node object has a
		 * null URI and gives false.
		 */
		public boolean isBinding() {
			if (isBinding.isPresent()) {
				return isBinding.get();
			} else {
				Resource base = model.getResource(getConceptURI());
				Statement s = base.getProperty(RRMModules.boundArtifact);
				isBinding = Optional.of(s != null && s.getResource().getURI() != null);
				return isBinding.get();
			}
		}

		/**
		 * Every binding counts as incomplete, so completeModel always runs for bindings. Other
		 * versions run it only when at least one of the six listed properties is missing from the
		 * root.
		 */
		public boolean isIncomplete() {
			if (isBinding()) return true;

			boolean missing = 
				!root.hasProperty(DCTerms.created) ||
				!root.hasProperty(DCTerms.creator) ||
				!root.hasProperty(DCTerms.contributor) ||
				!root.hasProperty(DCTerms.modified) ||
				!root.hasProperty(DCTerms.identifier) ||
				!root.hasProperty(RRMType.ofType);
		
			return missing;
		}

	
		/**
		 * Fills in missing root properties from a DESCRIBE of the stored version, or of the core
		 * version for a binding, and never replaces a value already present. The describe map is
		 * fetched only while describeMap is null and then kept for later calls. A property that
		 * cannot be found is logged as a warning instead of failing the request.
		 */
		public void completeModel(RestParams context) throws Exception {
			final String source = Tracer.getSource(this, "completeModel");
			_tracer.call(source, context);

			String[] uris = new String[] { getVersionStorageURI() };
			if (describeMap == null) {
				_tracer.getHelper().setState(VDIState.VDI012_DESCRIBE_VERSION);
				// The query parameters are copied from the incoming context, then scoped to this
				// version's project and the SPARQL UTF-8 content type.
				QueryParams descp = context.copy(new QueryParams());
				if (isBinding()) {
					uris[0] = coreVersionURI;
				}
				descp.setURIs(uris);
				descp.setProjectContext(getProjectURI());
				descp.setContentType(HttpContentTypes.SparqlUtf8.getMimeType());
				_tracer.debug("Describing " + (isBinding() ? "core" : "resource") + " version " + uris[0], descp);
				TrsEnvironment.instance().waitForIndexer();
				IServiceResponse response = IQueryService.DESCRIBE.create(descp).execute();
				DescribeResults results = (DescribeResults) response.getAdapter(DescribeResults.class);
				this.describeMap = results.getDescribeResultMap();
			}

			String describeTarget = uris[0];
			// Map.get returns null when the results hold no entry for this URI; getEntry then
			// returns null for every name, so each missing property only produces a warning.
			DescribeResult descrResult = this.describeMap.get(uris[0]);

			DescribeEntry entry;

			// do not overwrite - just fill in missing values
			if (!root.hasProperty(DCTerms.created)) {
				entry = getEntry(descrResult, DCTerms.created.getLocalName());
				if (entry != null) {
					// created and modified are added as plain string literals here;
					// addKnownOSLCProperties later retypes them as xsd:dateTime.
					root.addProperty(DCTerms.created, entry.getValue());
				} else {
					_tracer.warn("Created not found in describe results for " +
								 (isBinding() ? "core " : "") + "version " + describeTarget);
				}
			}

			if (!root.hasProperty(DCTerms.creator)) {
				entry = getEntry(descrResult, DCTerms.creator.getLocalName());
				if (entry != null) {
					// creator, contributor and ofType become resource objects built from the entry
					// value, while the date values stay literals.
					root.addProperty(DCTerms.creator, model.createResource(entry.getValue()));
				} else {
					_tracer.warn("Creator not found in describe results for " +
								 (isBinding() ? "core " : "") + "version " + describeTarget);
				}
			}

			if (!root.hasProperty(DCTerms.contributor)) {
				entry = getEntry(descrResult, DCTerms.contributor.getLocalName());
				if (entry != null) {
					root.addProperty(DCTerms.contributor, model.createResource(entry.getValue()));
				} else {
					_tracer.warn("Contributor not found in describe results for " +
								 (isBinding() ? "core " : "") + "version " + describeTarget);
				}
			}

			if (!root.hasProperty(DCTerms.modified)) {
				entry = getEntry(descrResult, DCTerms.modified.getLocalName());
				if (entry != null) {
					root.addProperty(DCTerms.modified, entry.getValue());
				} else {
					_tracer.warn("Modified not found in describe results for " +
								 (isBinding() ? "core " : "") + "version " + describeTarget);
				}
			}

			// Structures skip identifier and type completion; only artifact and binding roots get
			// those.
			if (!isStructure()) {
				String message = null;
				if (!root.hasProperty(DCTerms.identifier)) {
					// For a binding, the boundIdentifier on the binding root is tried before the
					// describe results.
					if (isBinding()) {
						//Look for an RRM core identifier
						Statement bindingId = root.getProperty(RRMModules.boundIdentifier);
						if (bindingId != null) {
							root.addProperty(DCTerms.identifier, bindingId.getString());
						} else {
							message =
							"Identifier not found in resource model for binding version " + getVersionStorageURI();
						}
					} else {
						Statement id = root.getProperty(DCTerms.identifier);
						if (id != null) {
							root.addProperty(DCTerms.identifier, id.getString());
						} else {
							message =
							"Identifier not found in resource model for version " + getVersionStorageURI();
						}
					}
				}

				// The describe results are tried whenever the root still lacks an identifier; a
				// hit clears any earlier message, so only the final outcome is logged.
				if (!root.hasProperty(DCTerms.identifier)) {
					entry = getEntry(descrResult, DCTerms.identifier.getLocalName());
					
					if (entry != null) {
						root.addProperty(DCTerms.identifier, entry.getValue());
						message = null;
					} else {
						//Describe results are the last source for the identifier
						message = "Identifier not found in describe results for version " + describeTarget;
					}
				}

				if (message != null) {
					_tracer.warn(message);
				}

				// Type lookup order: the describe entry first, then, for bindings only, the core
				// version model; the warning and the type-missing flag are set only when both
				// fail.
				if (!root.hasProperty(RRMType.ofType)) {
					entry = getEntry(descrResult, RRMType.ofType.getLocalName());
					if (entry != null) {
						root.addProperty(RRMType.ofType, model.createResource(entry.getValue()));
					} else {
						//Try to get the type from the core version. If
						//that doesn't lead anywhere, warn the user:
						boolean showWarning = true;
						// getVCore loads the core model on demand, using coreVersionURI. Only a
						// binding has a core version, so it is consulted only for bindings.
						VersionModel coreVersion = isBinding() ? getVCore() : null;
						if (coreVersion != null) {
							Model coreModel = coreVersion.getModel();
							if (coreModel != null) {
								// Takes the first ofType object of any subject in the core model;
								// if that object is a literal, nothing is added and the warning
								// still fires.
								NodeIterator it = coreModel.listObjectsOfProperty(RRMType.ofType);
								if (it != null && it.hasNext()) {
									RDFNode node = it.next();
									if (node.isResource()) {
										//We got it!
										root.addProperty(RRMType.ofType, node);
										showWarning = false;
									}
								}
							}
						}
						if (showWarning) {
							_tracer.getHelper().setTypeMissing(true);
							_tracer.warn("RM type not found in describe results for " +
										 (isBinding() ? "core " : "") + "version " + uris[0]);
						}
					}
				}
			}
			
			_tracer.endCall(source);
		}

		/**
		 * Returns null for a null result, so callers can pass a missing map entry straight in.
		 */
		private static DescribeEntry getEntry(DescribeResult describeResult, String name) {
			if (describeResult == null) return null;
			return describeResult.getFirstDescribeEntry(name);
		}

		public String getModuleURI() {
			return moduleURI;
		}

		public Resource getRoot() {
			return root;
		}
		
		/**
		 * Loads the core version once, through the static getModel with no module or core URI, so
		 * the core is treated as a plain artifact version; if the core itself classified as a
		 * binding, getModel would reject it. The load uses a preauthorized RestParams whose URI is
		 * the core version URI, and this version's project as the fallback project. Callers reach
		 * it only for bindings, where coreVersionURI is set.
		 */
		public Resource getCore() throws Exception {
			final String _source = Tracer.getSource(this, "getCore");
			_tracer.call(_source);
			if (vCore == null) {
				vCore = getModel(_tracer, coreVersionURI, null, null, getProjectURI(), new RestParams()
					.setPreauthorizedUser()
					.setURI(coreVersionURI));
			}
			Model mCore = vCore.getModel();
			try {
				// The returned resource is the core's concept, which is the core root's URI.
				return mCore.getResource(vCore.getConceptURI());
			} finally {
				_tracer.endCall(_source);
			}
		}

		/**
		 * Same lazy load as getCore, but returns the whole core VersionModel, for example so
		 * addProperties can read the core's model and root.
		 */
		public VersionModel getVCore() throws Exception {
			if (vCore == null) {
				getCore();
			}
			return vCore;
		}

		/**
		 * Calling isBinding() here can trigger the lazy binding check and cache its result as a
		 * side effect of logging.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("VersionModel {");
			sb.append("\nmodel: "); sb.append(model == null ? "null" : "Model");
			sb.append("\nroot: "); sb.append(root == null ? (Object) root : root.toString());
			sb.append("\nfrontingURI: "); sb.append(this.frontingURI);
			sb.append("\nversionStorageURI: "); sb.append(this.versionStorageURI);
			sb.append("\nprojectURI: "); sb.append(this.projectURI);
			sb.append("\nconceptURI: "); sb.append(this.conceptURI);
			sb.append("\ncoreVersionURI: "); sb.append(this.coreVersionURI);
			sb.append("\nStructure? "); sb.append(isStructure);
			sb.append("\nBinding? "); sb.append(isBinding());
			sb.append("\nmoduleURI: "); sb.append(moduleURI);
			sb.append("\neTag: "); sb.append(this.eTag);
			sb.append("\nvCore: "); sb.append(vCore == null ? (Object) vCore : vCore.toString());
			sb.append("\n}");
			return sb.toString();
		}
	}
	

	public VersionedResourcesOSLCHandler() {
		// Resources service base URL with a trailing slash; storage and module concept URIs are
		// built by appending a UUID to it.
		resourcesURI = RRCConstants.Service.Resources.getFrontingUrl() + "/";
	}

	public void traceErrors() {
		this._tracer.traceError();
	}

	/**
	 * Returns the OSLC model and writes the stored version's ETag into outEtag[0], so callers must
	 * pass an array with at least one slot. The order of steps matters: the project is checked
	 * before loading, the component after loading, and completion before transformation, because
	 * toOSLCModel reads the completed root.
	 */
	public Model createOSLCModel(final RestParams context, String[] outEtag) throws Exception {
		final String _source = Tracer.getSource(this, "createOSLCModel");
		_tracer.call(_source, context);

		String requestURI = validateRequestURI(context);

		// A fresh debug record is installed on the tracer before any state is set, since every
		// later step, including VersionModel, calls _tracer.getHelper().
		versionDebugInfo = new VersionDebugInfo(requestURI, getClass());
		_tracer.setHelper(versionDebugInfo);

		// Organizational information and request information
		
		versionDebugInfo.setState(VDIState.VDI001_COMPUTE_VERSION);
		String versionStorageURI = getVersionStorageURI(requestURI);
		versionDebugInfo.setIdentifiedVersionStorageURL(versionStorageURI);
		versionDebugInfo.setState(VDIState.VDI002_CHECK_STORAGE);
		String projectUrl = checkProjectStatus(context, versionStorageURI);
		
		versionDebugInfo.setState(VDIState.VDI003_CHECK_IF_STRUCTURE);
		// A structure request carries the structure segment; the module concept URI is then built
		// from the text between the service path and that segment.
		boolean isStructure = requestURI.contains(URISEGMENT_VERSIONEDRESOURCES_Structure);
		versionDebugInfo.setStructure(isStructure);

		String moduleConceptURI = null;
		if (isStructure) {
			moduleConceptURI = getModuleConceptURI(requestURI);
		}

		versionDebugInfo.setState(VDIState.VDI004_CHECK_IF_BINDING);
		// A binding request carries the core segment; the core version's storage URI is
		// resourcesURI plus the last segment that URIUtil parses from the request.
		boolean isBinding = requestURI.contains(URISEGMENT_VERSIONEDRESOURCES_Core);
		versionDebugInfo.setBinding(isBinding);
		
		String coreVersionStorageURI = null;
		if (isBinding) {
			coreVersionStorageURI = resourcesURI + URIUtil.parse(requestURI).toLastSegment();
		}


		versionDebugInfo.setState(VDIState.VDI005_GET_STORAGE_MODEL);
		VersionModel vModel = getModel(_tracer, versionStorageURI, moduleConceptURI, coreVersionStorageURI, projectUrl, context);
		// The ETag comes from the storage retrieve, or from the structure storage state for
		// structures.
		outEtag[0] = vModel.getETag();
		
		// need to check that component is hosted by TRS 
		versionDebugInfo.setState(VDIState.VDI019_CHECK_COMPONENT);
		String componentUrl = vModel.getComponent();
		// A blank component skips the check. An invalid component optionally queues a TRS delete
		// event for the query-stripped request URI before the not-found exception is raised.
		if (!CharUtil.isNullOrBlank(componentUrl) && !TrsEnvironment.instance().isValidComponent(componentUrl)) {
			if (Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
				Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{requestURI});
			}
			throw RRSException.newNotFoundException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCContentHandler_Invalid_Component, componentUrl));
		}
		
		// Completion must run before toOSLCModel, because addKnownOSLCProperties reads created,
		// modified, identifier and ofType straight from the root.
		if (vModel.isIncomplete()) {
			versionDebugInfo.setState(VDIState.VDI011_COMPLETE_MODEL);
			vModel.completeModel(context);
			versionDebugInfo.setCompleteModel(vModel.getModel());
		}
		
		try {
			versionDebugInfo.setState(VDIState.VDI013_TRANSFORM_MODEL);
			return toOSLCModel(vModel, context);
		} finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * Runs a storage CHECK on the version to learn its project. A failure is logged with the
	 * storage URI and rethrown unchanged. A blank project skips validation and is returned as is;
	 * getModel later prefers the project from the retrieve response and uses this value only as a
	 * fallback.
	 */
	private String checkProjectStatus(RestParams context, String versionStorageURI) {
		final String _source = Tracer.getSource(this, "checkProjectStatus");
		_tracer.call(_source, context, versionStorageURI);
		
		// verify the project is valid
		StorageParams sParams = context.initOauth(new StorageParams());
		sParams.setURI(versionStorageURI);
		String projectUrl = null;
		try {
			IServiceResponse response = IStorageService.CHECK.create(sParams).execute();
			projectUrl = response.getProjectContext();
			versionDebugInfo.setProjectURL(projectUrl);
		} catch(Exception checkException) {
			_logger.error("IStorageService.CHECK error for " + versionStorageURI);
			_logger.error(checkException.getMessage(), checkException);
			throw(checkException);
		}
		
		_tracer.getHelper().setState(VDIState.VDI024_CHECK_PROJECT_STATE);
		if (!CharUtil.isNullOrBlank(projectUrl) && !TrsEnvironment.instance().isValidProject(projectUrl)) {
			if (Config.getInstance().autoDeleteTRS2ResourcesFromArchived()) {
				//If configured to delete TRS resources whose external resources are archived, queue the delete event.
				Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(new String[]{context.getURI().toString()});
			}
			throw RRSException.newNotFoundException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCContentHandler_Invalid_Project, projectUrl));
		}
		
		_tracer.endCall(_source);
		return projectUrl;
	}
	
	/**
	 * Builds the output in a fresh model. A version resource at the fronting URI is linked to the
	 * concept and given access context, and an OSLC resource is made at the module URI for
	 * structures or at the concept URI otherwise. Artifacts and bindings receive known and generic
	 * properties; every kind then receives membership links, which are the only content a
	 * structure gets.
	 */
	private Model toOSLCModel(VersionModel vModel, RestParams context) throws Exception {
		final String _source = Tracer.getSource(this, "toOSLCModel");
		_tracer.call(_source, vModel, context);

		Model oslcModel = OSLCModel.initializeRRMModel20();

		//Create/add a row for the versioned resource:
		Resource versionResource = oslcModel.createResource(vModel.getFrontingURI());
		versionResource.addProperty(DCTerms.isVersionOf, oslcModel.createResource(vModel.getConceptURI()));
		versionResource.addProperty(OSLCModel.rdfTypeWORKAROUND, OslcConfig.VersionResourceClass);
		_tracer.debug("Adding access context info to versioned resource", versionResource, vModel.getProjectURI());
		AccessContextHelper.addAccessContextInfo(versionResource, vModel.getProjectURI());
			
		Resource oslcResource = oslcModel.createResource(vModel.isStructure() ? vModel.getModuleURI() : vModel.getConceptURI());

		if (!vModel.isStructure()) {
			_tracer.getHelper().setState(VDIState.VDI014_KNOWN_PROPERTIES);
			// Known properties go first, so the hasProperty check in addProperties can skip
			// out-of-the-box attributes such as identifier and title that are already set.
			addKnownOSLCProperties(context, oslcResource, vModel);
			_tracer.getHelper().setState(VDIState.VDI015_ADD_PROPERTIES);
			addProperties(context, oslcResource, vModel);
		}
		_tracer.getHelper().setState(VDIState.VDI016_ADD_MEMBERSHIP);
		addCollectionMembershipInfo(context, oslcResource, vModel);
		

		_tracer.endCall(_source);
		return oslcModel;
	}

	/**
	 * Adds all generic attributes (aka properties) onto the target resource.
	 * 
	 * @param context
	 * @param targetResource
	 * @param versionModel
	 * @throws Exception
	 */
	private void addProperties(RestParams context, Resource targetResource, VersionModel versionModel) throws Exception {
		final String _source = Tracer.getSource(this, "addProperties");
		_tracer.call(_source, context, targetResource, versionModel);
		
		Model targetModel = targetResource.getModel();

		// The prefixes only shorten serialized names; they do not change any statement.
		targetModel.setNsPrefix(RM_PROPERTY_NS_PREFIX, typesURI);
		targetModel.setNsPrefix(XmlNamespaces.Public_RM_10.getPrefix(), XmlNamespaces.Public_RM_10.getURL());

		VersionModel vModel = versionModel;
		Resource oslcTypeResource;
		if (vModel.isBinding()) {
			//Must get information about the artifact type from the core version:
			vModel = vModel.getVCore();
		}
		Model sourceModel = vModel.getModel();

		//The OSLC type is derived from the artifact format rather than copied from the RM model.
		oslcTypeResource = vModel.isBinding() ?
				OSLCModel.requirementClass20 :
				FormatResource.getResourceType(sourceModel, vModel.getConceptURI());

		if (oslcTypeResource == null) {
			NotFoundException nfe = new NotFoundException();
			nfe.setMessage("Unable to detect the base type of " + vModel.getFrontingURI());
			throw nfe;
		}
		targetResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcTypeResource);

		Resource sourceResource = vModel.getRoot();

		String projectURI = vModel.getProjectURI();
		// Keys are attribute definition URIs, each with one or more value resources.
		Multimap<String, Resource> attributes = RDFUtil.getAttributes(sourceResource);
		for (String attrDefURI : attributes.keySet()) {
			_tracer.debug("Processing attribute " + attrDefURI, versionModel.getVersionStorageURI());
			Collection<Resource> values = attributes.get(attrDefURI);

			String attrDefSameAsVal = null;
			// The latest sameAs of the attribute definition within the project decides whether the
			// attribute is out-of-the-box and whether it gets special handling.
			Optional<String> latest = getLatestSameAs(attrDefURI, projectURI);
			if (latest.isPresent()) attrDefSameAsVal = latest.get();
				
			_tracer.debug("Latest sameAs for attribute: " + attrDefSameAsVal);
			boolean procesingPrimarytext = false;
			boolean processingArtifactFormat = false;
			// A sameAs ending in PrimaryText sends the values to jazz_rm primary text; one ending
			// in ArtifactFormat turns the attribute into an extra rdf:type instead of a property.
			if (!CharUtil.isNullOrBlank(attrDefSameAsVal)) { 
				// this is a out-of-the-box property - don't change its name, under certain conditions
				if (attrDefSameAsVal != null && attrDefSameAsVal.endsWith("PrimaryText"))
					procesingPrimarytext = true;
				else if (attrDefSameAsVal != null && attrDefSameAsVal.endsWith("ArtifactFormat"))
					processingArtifactFormat = true;
				
				//also makes sure that rm:identifier, dcterms:title are not over-written
				if (targetResource.hasProperty(targetModel.createProperty(attrDefSameAsVal))) continue;
			}



			// For a collection or module type the existing type statement is added again, and
			// Jena's set semantics make that a no-op. Otherwise the format name is appended to the
			// external RM namespace; for example, a format URI ending in #F adds the type
			// EXTERNAL_RM + F.
			if (processingArtifactFormat) {
				//Collections only get their OSLC collection type
				if (OSLCModel.requirementCollectionClass20.equals(oslcTypeResource)) {
					targetResource.addProperty(OSLCModel.rdfTypeWORKAROUND, oslcTypeResource);
					continue;
				}

				String formatName = FormatResource.getFormatName(sourceModel, sourceResource);
				_tracer.debug("Retrieved the ArtifactFormat name: " + formatName);
				if (formatName != null) {
					String externalUri = XmlNamespaces.EXTERNAL_RM.getURL() + formatName;
					targetResource.addProperty(OSLCModel.rdfTypeWORKAROUND, targetModel.createResource(externalUri));
				}

				continue;
			}


			// Every value resource contributes the object of its rdf:value, either under primary
			// text or under the attribute definition URI itself as the predicate.
			for (Resource valueResource : values) {
				RDFNode valueObject = RDFUtil.getValueObject(valueResource, RDF.value);
				_tracer.debug(String.format("Value object for resource %s: %s", valueResource, valueObject), versionModel.getVersionStorageURI());

				if (procesingPrimarytext) {
					targetResource.addProperty(OSLCModel.jazz_rmPrimarytext, valueObject);
				} else {
					targetResource.addProperty(targetModel.createProperty(attrDefURI), valueObject);
				}
			}
		}

		//Get content type/wrapped resource info(if it exists)
		StmtIterator listProperties = sourceResource.listProperties();
		while (listProperties.hasNext()) {
			Statement next = listProperties.next();
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceMimeType)) {
				targetResource.addProperty(RmPublicV10.wrappedResourceContentType, next.getString(), XSDDatatype.XSDstring);
			}
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceURI)) {
				targetResource.addProperty(RmPublicV10.wrappedResource, next.getObject());
			}
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceRevisionURI)) {
				targetResource.addProperty(RmPublicV10.wrappedResourceRevision, next.getObject());
			}
			if (next.getPredicate().equals(RRMRequirements.rrcContentType)) {
				targetResource.addProperty(RRMRequirements.rrcContentType, next.getObject().toString());
			}
			if (next.getPredicate().equals(RRMRequirements.diagramType)) {
				targetResource.addProperty(RRMRequirements.diagramType, next.getObject().toString());
			}
			if (next.getPredicate().equals(RRMRequirements.diagramImageType)) {
				targetResource.addProperty(RRMRequirements.diagramImageType, next.getObject().toString());
			}
		}
		
		_tracer.endCall(_source);
	}

	/**
	 * Adds all of the known properties that the RM provides
	 * 
	 * @param context
	 * @param targetResource
	 * @param vModel
	 * @throws Exception
	 */
	private void addKnownOSLCProperties(RestParams context, Resource targetResource, VersionModel vModel) throws Exception {
		final String	_source =
			Tracer.getSource(this, "addKnownOSLCProperties");
		_tracer.call(_source, context, targetResource, vModel);

		Resource sourceResource = vModel.getRoot();
		Model targetModel = targetResource.getModel();

		//Add the dublin core elements. If they are missing, log an issue
		Resource contributor = sourceResource.getPropertyResourceValue(DCTerms.contributor);
		if (contributor != null) {
			targetResource.addProperty(DCTerms.contributor, contributor);
		} else {
			_tracer.warn("No contributor property in the artifact model for " + targetResource.getURI());
		}

		Resource creator = sourceResource.getPropertyResourceValue(DCTerms.creator);
		if (creator != null) {
			targetResource.addProperty(DCTerms.creator, creator);
		} else {
			_tracer.warn("No creator property in the artifact model for " + targetResource.getURI());
		}

		Statement createdStmt = sourceResource.getProperty(DCTerms.created);
		if (createdStmt != null) {
			// The literal's Java value is turned into a string and retyped, so a date added as a
			// plain string by completeModel comes out typed as xsd:dateTime.
			targetResource.addProperty(DCTerms.created, createdStmt.getObject().asLiteral().getValue().toString(),
				XSDDatatype.XSDdateTime);
		} else {
			_tracer.warn("No created property in the artifact model for " + targetResource.getURI());
		}

		Statement modifiedStmt = sourceResource.getProperty(DCTerms.modified);
		if (modifiedStmt != null) {
			targetResource.addProperty(DCTerms.modified, modifiedStmt.getObject().asLiteral().getValue().toString(),
				XSDDatatype.XSDdateTime);
		} else {
			_tracer.warn("No modified property in the artifact model for " + targetResource.getURI());
		}

		Statement identifierStmt = sourceResource.getProperty(DCTerms.identifier);
		if (identifierStmt != null) {
			// The identifier is likewise restated as an xsd:string literal, whatever its stored
			// type.
			targetResource.addProperty(DCTerms.identifier, identifierStmt.getObject().asLiteral().getValue().toString(),
				XSDDatatype.XSDstring);
		} else {
			_tracer.warn("No identifier property in the artifact model for " + targetResource.getURI());
		}

		// After this switch, instance shape and process properties are read from the core for
		// bindings as well, while the component is still read from the binding root.
		if (vModel.isBinding()) {
			//The descriptions and titles will live on the core.
			sourceResource = vModel.getCore();
		}

		Statement descriptionStmt = sourceResource.getProperty(DCTerms.description);
		if (descriptionStmt != null) {

			// escaped as an XML literal
			targetResource.addProperty(DCTerms.description,
				targetModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(descriptionStmt
					.getObject()
					.asLiteral()
					.getValue()
					.toString()), XMLLiteralType.theXMLLiteralType));
		}

		Statement titleStmt = sourceResource.getProperty(DCTerms.title);
		if (titleStmt != null) {

			// escaped as an XML literal
			targetResource.addProperty(DCTerms.title,
				targetModel.createTypedLiteral(XMLUtil.escapeStringForXMLIgnoreQuotes(titleStmt.getObject()
					.asLiteral()
					.getValue()
					.toString()), XMLLiteralType.theXMLLiteralType));
		} else {
			_tracer.warn("No title property in the artifact model for " + sourceResource.getURI());
		}
		// Fall back to the RM type as instance shape
		String projectURI = vModel.getProjectURI();
		// A freshly created target has no instanceShape yet, so the RM ofType is used. If ofType
		// is absent, no instance shape is added.
		if (!targetResource.hasProperty(OSLCModel.instanceShape)) {
			_tracer.getHelper().setState(VDIState.VDI020_SET_INSTANCE_SHAPE);
			//Get the ofType property, and set the instance shape equal to it:
			Resource ofType = sourceResource.getPropertyResourceValue(RRMType.ofType);
			if (ofType != null) {
				targetResource.addProperty(OSLCModel.instanceShape, ofType);
			}
		}
		

		// Examine data for project and use those to build URIs.
		String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(projectURI);
		if (serviceProviderUrl != null) {
			targetResource.addProperty(OSLCModel.serviceProvider, targetModel.createResource(serviceProviderUrl));
		}

		TrsEnvironment trsEnv = TrsEnvironment.instance();

		// Access control
		_tracer.getHelper().setState(VDIState.VDI021_SET_ACP);
		// The access control URL is the project URI made relative to the JFS project areas URL and
		// then placed under the RM access control service.
		String accessControlUrl =
			trsEnv.buildRmFrontingServiceUrl(RRCConstants.Service.AccessControl,
				RelativeUriUtil.getRelativeUri(projectURI, trsEnv.getJFSProjectAreasUrl()));
		targetResource.addProperty(OSLCModel.accessControl, targetModel.createResource(accessControlUrl));

		// Process-specific properties
		_tracer.getHelper().setState(VDIState.VDI022_SET_PROCESS_PROPERTIES);
		addProcessProperties(targetResource, sourceResource, projectURI);

		String componentUri;
		_tracer.getHelper().setState(VDIState.VDI023_SET_COMPONENT);
		// A null component is handed to OriginalComponentCache together with the project URI, so
		// the target always gets a component link.
		componentUri =  OriginalComponentCache.convertNullToOriginalComponent(vModel.getComponent(), projectURI);
		targetResource.addProperty(OslcConfig.component, targetModel.createResource(componentUri));

		_tracer.endCall(_source);

	}

	/**
	 * Adds the process-specific properties onto targetResource
	 * 
	 * @param targetResource
	 * @param sourceResource
	 * @param projectURI
	 */
	private void addProcessProperties(Resource targetResource, Resource sourceResource, String projectURI) {
		final String _source =
			Tracer.getSource(this, "addProcessProperties");
		_tracer.call(_source, targetResource, sourceResource, projectURI);

		Resource process = sourceResource.getPropertyResourceValue(RRMOperation.processArea);
		String processURI;
		if (process == null) {
			_tracer.warn(sourceResource.getURI() + " is missing the processArea triple");
			if (CharUtil.isNullOrBlank(projectURI)) {
				processURI = TrsEnvironment.instance().getProjectForResource(sourceResource.getURI());
			} else {
				processURI = projectURI;
			}
		} else { //The nominal case - grab the process info from the RM
			processURI = process.getURI();
		} 

		boolean isTeamAreaUri = processURI.contains("/team-areas/");
		String teamAreaUri = null;
		if (isTeamAreaUri) {
			_tracer.debug("Process area value was identified as team area: " + processURI);
			teamAreaUri = processURI;
		}

		Model model = targetResource.getModel();

		Property processArea = model.createProperty(XmlNamespaces.Process.getURL(), "projectArea");
		targetResource.addProperty(processArea, model.createResource(projectURI));
		if (teamAreaUri != null) {
			Property teamArea = model.createProperty(XmlNamespaces.Process.getURL(), "teamArea");
			targetResource.addProperty(teamArea, model.createResource(teamAreaUri));
		}

		_tracer.endCall(_source);
	}

	/**
	 * Chooses membership by kind. A structure lists each URL of its module structure binding as
	 * oslc:uses, except the structure's own URL. A collection gets one uses link per collection
	 * artifact. Bindings, modules and other artifacts get none. Elapsed milliseconds appear only
	 * in debug logs.
	 */
	private void addCollectionMembershipInfo(RestParams context, Resource oslcResource, VersionModel vModel) {
		final String _source =
			Tracer.getSource(this, "addCollectionMembershipInfo");
		_tracer.call(_source, context, oslcResource, vModel);
	
		long startTime = System.currentTimeMillis();
		_tracer.debug("BEGIN-read of \n\tconcept: " + vModel.getConceptURI() + "\n\tversion: " +
						vModel.getVersionStorageURI());
		Model sourceModel = vModel.getModel();

		if (vModel.isStructure()) {
			_tracer.getHelper().setState(VDIState.VDI017_STRUCTURE_MEMBERSHIP);
			Module module = Module.fromModel(sourceModel, vModel.getModuleURI());
			Binding structure = module.getStructure();
			Set<String> members = structure.toUrls();
			String structureUrl = structure.getUrl();
			Model model = oslcResource.getModel();
			for (String member : members) {
				// The structure's own URL is skipped so the resource does not list itself as a
				// member.
				if (!member.equals(structureUrl)) {
					oslcResource.addProperty(OSLCModel.uses, model.createResource(member));
				}
			}
			_tracer.debug("END---read of \n\tconcept: " + vModel.getConceptURI() + "\n\tversion: " +
			 vModel.getVersionStorageURI() + "\n\ttype: STRUCTURE\n\ttime: " +
			 (System.currentTimeMillis() - startTime));

			_tracer.endCall(_source);
			return;
		}

		if (vModel.isBinding()) {
			_tracer.debug("END---read of \n\tconcept: " + vModel.getConceptURI() + "\n\tversion: " +
			 vModel.getVersionStorageURI() + "\n\ttype: BINDING\n\ttime: " + (System.currentTimeMillis() - startTime));
			_tracer.endCall(_source);
			return;
		}

		// For non-structures the concept URI is the root's URI, so this is the same resource the
		// constructor picked.
		Resource sourceResource = sourceModel.getResource(vModel.getConceptURI());
		FormatResource fr = new FormatResource(sourceModel, sourceResource);
		if (fr.isModule()) {
		_tracer.debug("END---read of \n\tconcept: " + vModel.getConceptURI() + "\n\tversion: " +
			 vModel.getVersionStorageURI() + "\n\ttype: MODULE\n\ttime: " + (System.currentTimeMillis() - startTime));
			_tracer.endCall(_source);
			return;
		} else if (fr.isCollection()) {
			_tracer.debug("END---read of \n\tconcept: " + vModel.getConceptURI() + "\n\tversion: " +
			 vModel.getVersionStorageURI() + "\n\ttype: COLLECTION\n\ttime: " + (System.currentTimeMillis() - startTime));
			_tracer.getHelper().setState(VDIState.VDI018_COLLECTION_MEMBERSHIP);
			addCollectionMembers(context, oslcResource, sourceResource);
		}

		_tracer.endCall(_source);
	}

	/**
	 * Adds an oslc uses link for each collection artifact of the source resource
	 * 
	 * @param context
	 * @param targetResource
	 * @param sourceResource
	 */
	private void addCollectionMembers(RestParams context, Resource targetResource, Resource sourceResource) {
		final String _source =
			Tracer.getSource(this, "addCollectionMembers");
		_tracer.call(_source, context, targetResource, sourceResource);
		
		StmtIterator listProperties = sourceResource.listProperties(RRMCollection.artifact);
		while (listProperties.hasNext()) {
			Statement next = listProperties.next();
			RDFNode object = next.getObject();
			String targetURI = object.asResource().getURI();
			if (CharUtil.isNullOrBlank(targetURI)) {
				continue;
			}
			targetResource.addProperty(OSLCModel.uses, targetResource.getModel().createResource(targetURI));
		}
		
		_tracer.endCall(_source);
	}

	/**
	 * Determines the module UUID from the request, and then builds the module concept URI
	 * 
	 * @param requestURI
	 * @return module concept URI
	 */
	private String getModuleConceptURI(String requestURI) {
		final String _source =
			Tracer.getSource(this, "getModuleConceptURI");
		_tracer.call(_source, requestURI);
		
		int idxStart =
			requestURI.indexOf(SERVICE_PATH_VersionedResources) + SERVICE_PATH_VersionedResources.length();
		int idxEnd =
			requestURI.indexOf(URISEGMENT_VERSIONEDRESOURCES_Structure);
		String moduleUUID = requestURI.substring(idxStart, idxEnd);
		_tracer.endCall(_source);
		return resourcesURI + moduleUUID;
	}

	/**
	 * Get the RM model from storage and put it into a VersionModel container.
	 * 
	 * @param _tracer the current tracer, passed in since this method is static
	 * @param versionStorageURI The .../resources/UUID of the stored version
	 * @param moduleConceptURI The URI to the module
	 * @param coreVersionStorageURI Null unless the resource is a binding, in which case it's the
	 * .../resources/UUID of the core version.
	 * @param storageProjectUrl The value of the projectUrl in storageparams
	 * @param context The RestParams we're going to use for the storage request
	 * @return the VersionModel container for the requested resource.
	 * @throws Exception
	 */
	protected static VersionModel getModel(final Tracer _tracer, String versionStorageURI, String moduleConceptURI,
		String coreVersionStorageURI, String storageProjectUrl, RestParams context) throws Exception {
		// Structures go to getModelForStructure before any storage retrieve. Otherwise the version
		// is retrieved with OAuth-initialized parameters, an invalid project raises a gone
		// exception, and a model that cannot be adapted raises an internal server error. A model
		// classified as a binding but loaded without a core URI is rejected, so a binding can only
		// be served through a core-segment request URI.
		String _source = "VersionedResourcesOSLCHandler::getModel";
		_tracer.call(_source, versionStorageURI, moduleConceptURI, coreVersionStorageURI, storageProjectUrl, context);

		VersionModel vModel;
		if (moduleConceptURI != null) {
			// The trace call is closed before delegating, because getModelForStructure opens and
			// closes its own.
			_tracer.endCall(_source);
			_tracer.getHelper().setState(VDIState.VDI008_GET_STRUCTURE_STORAGE);
			return getModelForStructure(_tracer, context, moduleConceptURI, versionStorageURI, storageProjectUrl);
		} 
	
		StorageParams sParams = context.initOauth(new StorageParams());
		sParams.setURI(versionStorageURI);
	
		IServiceResponse response = IStorageService.RETRIEVE.create(sParams).execute();
		_tracer.getHelper().setETag(response.getEtag());
		
	
		// Fall back to the project URL from the storage check when the response has none.
		String projectUrl = response.getProjectContext();
		if (CharUtil.isNullOrBlank(projectUrl)) {
			projectUrl = storageProjectUrl;
		}
		
		_tracer.getHelper().setState(VDIState.VDI006_STORAGE_PROJECT);
		_tracer.getHelper().setProjectURL(projectUrl);
		// The project is validated again here because the retrieve response's project may differ
		// from the one the storage check returned.
		if (!TrsEnvironment.instance().isValidProject(projectUrl)) 
			throw RRSException.newGoneException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).OSLCContentHandler_Invalid_Project, projectUrl));
	
		// The fronting URI is the full context URI, query included, and becomes the subject of the
		// version resource in the output.
		String versionFrontingURI =  context.getURI().toString();
		
		Model storageModel;
		try { 
			_tracer.getHelper().setState(VDIState.VDI007_PARSE_STORAGE_MODEL);
			// Any adapter exception is collapsed to null, so parse failures surface as the
			// internal server error below rather than as their original exception.
			storageModel = (Model) response.getAdapter(Model.class);
		} catch (Exception e) {
			storageModel = null;
		}
		_tracer.getHelper().setStorageModel(storageModel);
		if (storageModel == null) {
			String msg =
				NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedResources_CannotRetrieveResourceModel,
					versionStorageURI);
			throw RRSException.newInternalServerErrorException(msg);
		}
		vModel = new VersionModel(_tracer, storageModel, versionFrontingURI, versionStorageURI, response.getEtag(),
							projectUrl, moduleConceptURI, coreVersionStorageURI);
		_tracer.getHelper().setState(VDIState.VDI010_CALCULATED_BINDING);
		boolean isBinding = vModel.isBinding();
		_tracer.getHelper().setIdentifiedConceptURL(vModel.getConceptURI());
		_tracer.getHelper().setCalculatedBinding(isBinding);

		if (coreVersionStorageURI == null && isBinding) {
			throw RRSException.newBadRequestException(NLS.bind(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).VersionedResources_BindingWithoutCore, versionFrontingURI));
		}
		_tracer.endCall(_source);
		return vModel;	
}

/**
 * Initializes and returns a VersionModel for structures.
 * 
 * @param _tracer
 * @param context
 * @param moduleConceptURI
 * @param versionStorageURI
 * @param storageProjectUrl
 * @return
 * @throws Exception
 */
private static VersionModel getModelForStructure(final Tracer _tracer, RestParams context, String moduleConceptURI,
		String versionStorageURI, String storageProjectUrl) throws Exception {
		// Reads the module structure at the given version through module storage under a fake,
		// preauthorized context for the module URI rather than the caller's context. The
		// VersionModel gets a null core URI, so its binding flag is computed lazily from the
		// structure model.
		String _source = "VersionedResourcesOSLCHandler::getModelForStructure";
		_tracer.call(_source, context, moduleConceptURI, versionStorageURI, storageProjectUrl);

		FakeContext ctx = FakeContext.fakeContext(new RestParams().setPreauthorizedUser().setURI(moduleConceptURI));
		IModuleStorage storage = ModuleStorage.create(ctx);
		IModuleStructureStorage sStorage = storage.getModuleStructureStorage();
		Module m = sStorage.getModuleStructureByVersion(moduleConceptURI, versionStorageURI, false);

		// The ETag is read from the structure storage state after the structure has been loaded.
		String eTag = sStorage.getStorageState().getEtag();
		_tracer.getHelper().setETag(eTag);

		// A missing process area or a team area means the project has to be looked up.
		String processArea = m.getProcessArea();
		boolean needToFindProject = processArea == null || (processArea.contains("/team-areas/"));
		if (needToFindProject) {
			processArea = TrsEnvironment.instance().getProjectForResource(moduleConceptURI);
		}
		// The storage check's project is the last fallback; for example, a team-area process area
		// whose project lookup returns blank ends up using storageProjectUrl.
		if (CharUtil.isNullOrBlank(processArea)) {
			processArea = storageProjectUrl;
		}
		_tracer.getHelper().setProjectURL(processArea);

		String requestURI = context.getURI().toString();

		try {
			_tracer.getHelper().setState(VDIState.VDI009_STRUCTURE_MODEL);
			Model model = m.getModel();
			_tracer.getHelper().setStorageModel(model);
			return new VersionModel(_tracer, model, requestURI, versionStorageURI, eTag, processArea, moduleConceptURI, null);
		} finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * Gets the structure - or non versioned resource - version storage URI from a versioned resource's
	 * requestURI.
	 * 
	 * @param requestURI versioned resource request URI
	 * @return version storage URI
	 * @throws MalformedURLException
	 */
	private String getVersionStorageURI(String requestURI) throws MalformedURLException {
		// Three cases, checked in order. With the structure segment, the result is resourcesURI
		// plus the UUID after it, and a blank UUID raises MalformedURLException. With the core
		// segment, the text before it has its service path swapped. Otherwise the whole request
		// URI is swapped. A URI carrying both segments is treated as a structure.
		final String _source =
			Tracer.getSource(this, "getVersionStorageURI");
		_tracer.call(_source, requestURI);
		
		// extract structure UUID
		if (requestURI.contains(URISEGMENT_VERSIONEDRESOURCES_Structure)) {
			int idx = requestURI.indexOf(URISEGMENT_VERSIONEDRESOURCES_Structure);
			String structureUUID = requestURI.substring(idx + URISEGMENT_VERSIONEDRESOURCES_Structure.length());
			if (CharUtil.isNullOrBlank(structureUUID)) {
				_tracer.warn("Missing structure version UUID following "
					+ URISEGMENT_VERSIONEDRESOURCES_Structure);
				throw new MalformedURLException("Expected UUID not found following "
					+ URISEGMENT_VERSIONEDRESOURCES_Structure);
			}
			
			_tracer.endCall(_source);
			return resourcesURI + structureUUID;
		}
		// for the core of a binding, use the part of the URI before the core segment
		if (requestURI.contains(URISEGMENT_VERSIONEDRESOURCES_Core)) {
			int idx = requestURI.indexOf(URISEGMENT_VERSIONEDRESOURCES_Core);
			_tracer.endCall(_source);
			return versionedToResources(requestURI.substring(0, idx));
		}
		try {
			// use the versioned resource URI as-is.
			return versionedToResources(requestURI);
		} finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * String.replace is literal and replaces every occurrence of the versioned service path with
	 * the resources path; a null URI fails fast with a NullPointerException from Preconditions.
	 */
	public static String versionedToResources(String uri) {
		Preconditions.checkNotNull(uri, "Null URI passed to versionedToResources");
		
		return uri.replace(SERVICE_PATH_VersionedResources, SERVICE_PATH_Resources);
	}
	
	
	/**
	 * Validates the request URI is a versioned resource uri - other types are not supported.
	 * 
	 * @param context the request context
	 * @return the requestURI without its query
	 */
	private String validateRequestURI(RestParams context) {
		final String _source =
			Tracer.getSource(this, "validateRequestURI");
		_tracer.call(_source, context);
		
	
		// this is expected to be a versioned resource URI at this point
		String uri = context.getURI().toString();
		String requestURI = Iterables.get(Splitter.on('?').split(uri), 0);
		boolean isVersionedResourceRequest = requestURI.contains(SERVICE_PATH_VersionedResources);
		if (!isVersionedResourceRequest) throw RRSException.newInternalServerErrorException("Only versioned resources URIs are supported at this time"); 

		_tracer.endCall(_source);
		return requestURI;
	}
	

	/**
	 * Reads an artifact's format name from the RRS30 ArtifactFormat property and compares it with
	 * the ArtifactFormats names to classify collections and modules.
	 */
	private static class FormatResource {
		public final String formatName;

		public FormatResource(Model sourceModel, Resource sourceResource) {
			this.formatName = getFormatName(sourceModel, sourceResource);
		}

		public FormatResource(Model sourceModel, String conceptURI) {
			Preconditions.checkNotNull(sourceModel, "sourceModel parameter cannot be null");
			Resource sourceResource = sourceModel.getResource(conceptURI);
			this.formatName = getFormatName(sourceModel, sourceResource);
		}
			
		public boolean isCollection() {
			return ArtifactFormats.Collection.getName().equals(formatName);
		}

		public boolean isModule() {
			return ArtifactFormats.Module.getName().equals(formatName);
		}

		/**
		 * Returns null when the property is absent. Otherwise it returns the text after the first
		 * '#' of the format URI; for example, ns#Collection gives Collection. With no '#', indexOf
		 * gives -1 and substring(0) returns the whole URI.
		 */
		public static String getFormatName(Model sourceModel, Resource sourceResource) {
			Resource formatResource = sourceResource.getPropertyResourceValue(
			 sourceModel.getProperty(XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat"));

			if (formatResource == null) {
				return null;
			}

			String uri = formatResource.getURI();
			int idx = uri.indexOf('#');
			return uri.substring(idx + 1);
		}

		/**
		 * Never returns null: collections and modules map to the collection class and anything
		 * else, including a missing format, maps to the requirement class.
		 */
		public static Resource getResourceType(Model sourceModel, String conceptURI) {
			FormatResource fr = new FormatResource(sourceModel, conceptURI);
			//Special case for the collections:
			if (fr.isCollection() || fr.isModule())
				return OSLCModel.requirementCollectionClass20;
			return OSLCModel.requirementClass20;
		}
	}

	/**
	 * Null before the first createOSLCModel call; afterwards it is the record of the most recent
	 * request.
	 */
	public VersionDebugInfo getVersionDebugInfo() {
		return versionDebugInfo;
	}
}
