/*
 * Chooses and builds the compact-information object that describes a resource by trying a chain of
 * static lookup tables that the static initializer fills once. For one URI the chain is an
 * external-URI check, then the first path segment under the front-side URL, then the format value
 * read from the loaded RDF description, then each rdf:type through a factory, and finally a
 * NullCompactInfo placeholder. The artifact factory looks first at the object-type role of the
 * resource's type and then at its artifact-format attribute value. Whatever is chosen has
 * initialize called before it is returned. Single lookups are retried while the result is a
 * placeholder, and a batch variant describes all URIs in one query.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.loader.DataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CompactResourceInfoProvider {

	/**
	 * Class used for content types that need no specialised renderer; each lookup creates a new
	 * instance of it.
	 */
	private static final Class<? extends ICompactResourceInfo> DEFAULT_RESOURCE_RENDERER = ResourceCompactInfo.class;

	/**
	 * One stateless factory instance, registered below under both artifact RDF types.
	 */
	private static final ICompactResourceInfoFactory ARTIFACT_FACTORY = new ArtifactCompactResourceInfoFactory();

	/**
	 * Maps the first path segment after the front-side URL to an info class.
	 */
	private static final Map<String,Class<? extends ICompactResourceInfo>> BY_URI;

	/**
	 * Maps MIME type text to an info class; it is matched against the format value up to its first
	 * semicolon.
	 */
	private static final Map<String,Class<? extends ICompactResourceInfo>> BY_CONTENT_TYPE;

	/**
	 * Maps an rdf:type URI to a factory rather than a class, because the choice needs the graph,
	 * the type system and the request context.
	 */
	private static final Map<String,ICompactResourceInfoFactory> BY_RDF_TYPE;

	/**
	 * Consulted only by the artifact factory, and only after the object-type-role table gives no
	 * match.
	 */
	private static final Map<RRMType.ArtifactFormats,Class<? extends ArtifactCompactInfo>> BY_ARTIFACT_FORMAT;

	/**
	 * Consulted first by the artifact factory; a match here wins over the artifact format.
	 */
	private static final Map<Resource,Class<? extends ArtifactCompactInfo>> BY_OBJECT_TYPE_ROLE;

	static{
		BY_URI = new HashMap<String,Class<? extends ICompactResourceInfo>>();
		BY_CONTENT_TYPE = new HashMap<String,Class<? extends ICompactResourceInfo>>();
		BY_RDF_TYPE = new HashMap<String,ICompactResourceInfoFactory>();
		BY_ARTIFACT_FORMAT = new HashMap<RRMType.ArtifactFormats,Class<? extends ArtifactCompactInfo>>();
		BY_OBJECT_TYPE_ROLE = new HashMap<Resource,Class<? extends ArtifactCompactInfo>>();

		// Segments are compared exactly and case-sensitively against the text between the
		// front-side URL's slash and the next slash.
		registerUri("baselines",BaselineCompactInfo.class);
		registerUri("projects",ProjectCompactInfo.class);
		registerUri("reviews",ReviewCompactInfo.class);

		registerContentType(HttpContentTypes.RRCComment,CommentCompactInfo.class);
		registerContentType(HttpContentTypes.RRCComments,CommentCompactInfo.class);
		registerContentType(HttpContentTypes.RRCReview,ReviewCompactInfo.class);

		registerContentType(HttpContentTypes.RRCPart,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCGlossary,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCCollection,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCScreenFlow,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCActor,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCUseCase,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCStoryboard,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCTerm,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCRichText,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCRequirement,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCSketch,DEFAULT_RESOURCE_RENDERER);

		registerContentType(HttpContentTypes.RRCUseCaseDiagram,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCBusinessProcessDiagram,DEFAULT_RESOURCE_RENDERER);
		registerContentType(HttpContentTypes.RRCSimpleFlowDiagram,DEFAULT_RESOURCE_RENDERER);

		registerRdfType("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement",ARTIFACT_FACTORY);
		registerRdfType(RRMRequirements.artifactType.getURI(),ARTIFACT_FACTORY);

		registerArtifactFormat(ArtifactFormats.Text,TextCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Collection,CollectionCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.WrapperResource,WrapperResourceCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Glossary,GlossaryCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Term,TermCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Document,DocumentCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Sketch,SketchCompactInfo.class);

		registerArtifactFormat(ArtifactFormats.Part,PartCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.ScreenFlow,ScreenFlowCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.Storyboard,StoryboardCompactInfo.class);

		registerArtifactFormat(ArtifactFormats.BusinessProcessDiagram,BusinessProcessDiagramCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.SimpleFlowDiagram,SimpleFlowDiagramCompactInfo.class);
		registerArtifactFormat(ArtifactFormats.UseCaseDiagram,UseCaseDiagramCompactInfo.class);

		// Only the glossary-term role is registered, so any other role falls through to the
		// artifact-format table.
		registerObjectTypeRole(RRMType.objectTypeRolesGlossaryTerm,TermCompactInfo.class);
	}

	/**
	 * Reads the target URI and baseline from the request through CompactRenderer, then delegates
	 * to the retrying single lookup.
	 */
	public static ICompactResourceInfo getCompactInfo(boolean summaryOnly , IInternalHttpServiceExecutionContext context) throws Exception {
		String uri = CompactRenderer.getBaseRequestURI(context);
		String baseline = CompactRenderer.getBaseline(context);
		String hover = RequestUtils.getFirstParameterValue(context.getRequest(),"hover");
		// Only a hover parameter equal to "large", in any case, selects the large form; a missing
		// parameter gives false.
		boolean large = hover != null && hover.equalsIgnoreCase("large") ? true : false;
		return getCompactInfo(summaryOnly , large , context , uri , baseline);
	}

	/**
	 * Resolves each URI on its own, with its own retries, then sorts by the infos' natural
	 * ordering; a duplicate URI yields two entries.
	 */
	public static List<ICompactResourceInfo> getCompactInfo(boolean summaryOnly , boolean large , IInternalHttpServiceExecutionContext context , Collection<String> uris , String baseline) throws Exception {
		List<ICompactResourceInfo> list = new ArrayList();
		for(String resource:uris){
			ICompactResourceInfo info = getCompactInfo(summaryOnly,large,context,resource,baseline);
			list.add(info);
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * With four attempts and a 400 ms pause after each failed one, a resource that never resolves
	 * costs about 1.6 seconds before the placeholder is returned.
	 */
	private final static int MAX_COMPACT_INFO_ATTMEPTS = 4;
	private final static int COMPACT_INFO_ATTEMPT_DELAY = 400; // in ms

	public static ICompactResourceInfo getCompactInfo(boolean summaryOnly , boolean large , IInternalHttpServiceExecutionContext context , String requestURI , String baseline) throws Exception {
		ICompactResourceInfo info = null;
		for(int attempt = 1; attempt <= MAX_COMPACT_INFO_ATTMEPTS; attempt++ ) {
			info = getCompactInfoAttempt(summaryOnly,large,context,requestURI,baseline);
			// An attempt counts only when it yields a real renderer; a NullCompactInfo means no
			// table matched, so the lookup repeats after a pause, and if all attempts fail the
			// last placeholder is returned.
			if (info != null && !(info instanceof NullCompactInfo)) {
				break;
			} else {
				Thread.sleep(COMPACT_INFO_ATTEMPT_DELAY);
			}
		}
		return info;
	}

	private static ICompactResourceInfo getCompactInfoAttempt(boolean summaryOnly , boolean large , IInternalHttpServiceExecutionContext context , String requestURI , String baseline) throws Exception {
		String contentType = null;
		Model resourceGraph = null;
		ICompactResourceInfo compactInfo = null;
		// External URIs skip every table and load no graph, so initialize receives null for both
		// the graph and the content type.
		if (ExternalCompactInfo.isExternalURI(requestURI)) {
			compactInfo = new ExternalCompactInfo();
		} else {
			// The path-segment check needs no data load, so the resource is described only when it
			// fails.
			compactInfo = getRendererBasedUponUri(requestURI);
			if (compactInfo == null) {
				resourceGraph = DataLoader.describeResource(context,requestURI,baseline);
				contentType = getContentType(resourceGraph,requestURI);
				compactInfo = getRendererBasedUponContentType(contentType);
				if (compactInfo == null) {
					// A missing format value gives a null content type, which matches no
					// content-type entry, so the RDF-type factories are tried next.
					compactInfo = getRendererBasedUponRdfType(context,resourceGraph,requestURI);
					if (compactInfo == null) {
						compactInfo = new NullCompactInfo();
					}
				}
			}
		}
		// The graph and content type stay null when the resource was matched by its URI segment.
		compactInfo.initialize(summaryOnly,large,requestURI,resourceGraph,context,contentType);
		return compactInfo;
	}

	/**
	 * Walks the resource's rdf:type values and uses the first one that has a registered factory
	 * whose result is non-null; types without a factory are skipped, and null means none matched.
	 */
	private static ICompactResourceInfo getRendererBasedUponRdfType(IInternalHttpServiceExecutionContext context , Model resourceGraph , String requestURI) throws Exception {
		ICompactResourceInfo compactInfo = null;
		Resource resource = resourceGraph.getResource(requestURI);
		StmtIterator typeStatements = resource.listProperties(RDF.type);
		while(typeStatements.hasNext()){
			Statement rdfTypeStmt = typeStatements.nextStatement();
			// Matching relies on the object's string form equalling a registered type URI exactly.
			String rdfType = rdfTypeStmt.getObject().toString();
			ICompactResourceInfoFactory factory = BY_RDF_TYPE.get(rdfType);
			if (factory == null) {
				continue;
			}
			compactInfo = factory.create(context,rdfType,resourceGraph,resource);
			if (compactInfo != null) {
				break;
			}
		}
		return compactInfo;
	}

	/**
	 * Reads the dcterms format literal and keeps only the text before the first semicolon, so
	 * "text/html; charset=UTF-8" yields "text/html"; returns null when the property is absent.
	 */
	private static String getContentType(Model resourceGraph , String requestURI) {
		String formatElement = "http://purl.org/dc/terms/format";
		Property formatProp = resourceGraph.createProperty(formatElement);
		Resource resource = resourceGraph.getResource(requestURI);
		Statement formatStmt = resource.getProperty(formatProp);
		if (formatStmt != null) {
			String format = formatStmt.getString();
			String[] contentTypeSegments = format.split(";");
			return contentTypeSegments[0];
		} else {
			return null;
		}
	}

	/**
	 * Takes the first path segment after the front-side URL and a slash, so "<front>/projects/abc"
	 * gives "projects"; "<front>/projects" with no further slash, or an unregistered segment,
	 * yields null.
	 */
	private static ICompactResourceInfo getRendererBasedUponUri(String uri) throws Exception {
		String rdmPrefix = Config.getInstance().getRDMFrontSideURL() + "/";
		if (uri.startsWith(rdmPrefix)) {
			String uriPart = uri.substring(rdmPrefix.length());
			int slashIdx = uriPart.indexOf("/");
			if (slashIdx >= 0) {
				uriPart = uriPart.substring(0,slashIdx);
				return createInstance(BY_URI.get(uriPart));
			}
		}
		return null;
	}

	private static ICompactResourceInfo getRendererBasedUponContentType(String contentType) throws Exception {
		return createInstance(BY_CONTENT_TYPE.get(contentType));
	}

	private static ArtifactCompactInfo getRendererBasedUponObjectTypeRole(Resource objectTypeRole) throws Exception {
		return (ArtifactCompactInfo)createInstance(BY_OBJECT_TYPE_ROLE.get(objectTypeRole));
	}

	private static ArtifactCompactInfo getRendererBasedUponArtifactFormat(RRMType.ArtifactFormats artifactFormat) throws Exception {
		return (ArtifactCompactInfo)createInstance(BY_ARTIFACT_FORMAT.get(artifactFormat));
	}

	private static void registerUri(String uriSegment , Class<? extends ICompactResourceInfo> compactInfoClass) {
		BY_URI.put(uriSegment,compactInfoClass);
	}

	private static void registerContentType(HttpContentTypes contentType , Class<? extends ICompactResourceInfo> compactInfoClass) {
		BY_CONTENT_TYPE.put(contentType.getMimeType(),compactInfoClass);
	}

	private static void registerRdfType(String rdfType , ICompactResourceInfoFactory compactInfoFactory) {
		BY_RDF_TYPE.put(rdfType,compactInfoFactory);
	}

	private static void registerArtifactFormat(RRMType.ArtifactFormats artifactFormat , Class<? extends ArtifactCompactInfo> compactInfoClass) {
		BY_ARTIFACT_FORMAT.put(artifactFormat,compactInfoClass);
	}

	private static void registerObjectTypeRole(Resource objectTypeRole , Class<? extends ArtifactCompactInfo> compactInfoClass) {
		BY_OBJECT_TYPE_ROLE.put(objectTypeRole,compactInfoClass);
	}

	/**
	 * Builds a fresh instance on each call through the public no-argument constructor, which every
	 * registered class therefore needs; a null class gives null, which callers read as no match.
	 */
	private static ICompactResourceInfo createInstance(Class<? extends ICompactResourceInfo> clazz) throws Exception {
		if (clazz != null) {
			return clazz.newInstance();
		} else {
			return null;
		}
	}

	/**
	 * Builds a compact info for a resource whose rdf:type matched a registered key; a null result
	 * lets the caller try the resource's next type.
	 */
	interface ICompactResourceInfoFactory {

		ICompactResourceInfo create(IInternalHttpServiceExecutionContext context , String rdfType , Model model , Resource resource) throws Exception;

	}

	static class ArtifactCompactResourceInfoFactory implements ICompactResourceInfoFactory {

		/**
		 * Tries the object-type role first and the artifact format second, with TextCompactInfo as
		 * the last resort, so this factory never returns null and always ends the rdf:type loop.
		 */
		public ICompactResourceInfo create(IInternalHttpServiceExecutionContext context , String rdfType , Model model , Resource resource) throws Exception {
			Resource objectTypeRole = getObjectTypeRole(context,resource);
			ArtifactCompactInfo renderer = getRendererBasedUponObjectTypeRole(objectTypeRole);
			if (renderer == null) {
				ArtifactFormats artifactFormat = getArtifactFormat(context,resource);
				renderer = getRendererBasedUponArtifactFormat(artifactFormat);
			}
			return renderer == null ? new TextCompactInfo() : renderer;
		}

		/**
		 * Resolves the artifact type from the ofType property through the project's type system
		 * and returns its objectTypeRole resource, or null when either ofType or the role is
		 * absent.
		 */
		private Resource getObjectTypeRole(IInternalHttpServiceExecutionContext context , Resource resource) throws Exception {
			Resource objectTypeRole = null;
			// The resource must carry a resourceContext property; getRequiredProperty throws
			// without it, and that happens before the ofType check.
			String projectUri = resource.getRequiredProperty(JFSFoundationVocabulary.resourceContext).getResource().getURI();
			Statement ofTypeStmt = resource.getProperty(RRMRequirements.ofType);
			if (ofTypeStmt == null) {
				return objectTypeRole;
			}
			String artifactTypeUri = ofTypeStmt.getResource().getURI();
			IProjectTypeSystem typeSystem = context.getProjectTypeSystem(projectUri);
			Resource artifactTypeResource = typeSystem.getTypeResource(artifactTypeUri,context);
			if (artifactTypeResource.hasProperty(RRMType.objectTypeRole)) {
				Statement objectTypeRoleStmt = artifactTypeResource.getProperty(RRMType.objectTypeRole);
				objectTypeRole = objectTypeRoleStmt.getResource();
			}
			return objectTypeRole;
		}

		/**
		 * Finds the project's ArtifactFormat attribute definition, then scans the hasAttrVal nodes
		 * for one whose hasAttrDef equals that definition's URI. The fragment after the last '#'
		 * of its value is passed to findArtifactFormat, so "...#Text" passes "Text". Returns null
		 * when the definition is missing or no matching node has a URI value containing '#'.
		 */
		private RRMType.ArtifactFormats getArtifactFormat(IInternalHttpServiceExecutionContext context , Resource resource) throws Exception {
			// The project here comes from the project area service, not from resourceContext as in
			// getObjectTypeRole.
			String project = context.getService(IProjectAreaService.class).getProjectForResource(resource.getURI(),context);
			Resource artifactFormatResource = context.getProjectTypeSystem(project).getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ArtifactFormat,context);
			if (artifactFormatResource != null) {
				StmtIterator hasAttrValStmts = resource.listProperties(RRMRequirements.hasAttrVal);
				while(hasAttrValStmts.hasNext()){
					Statement nextStatement = hasAttrValStmts.nextStatement();
					Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
					// Each hasAttrVal node must have a hasAttrDef, and a matching one must have an
					// rdf:value.
					if (property.getObject().toString().equals(artifactFormatResource.getURI())) {
						Statement propertyVal = nextStatement.getProperty(RDF.value);
						if (propertyVal.getObject().isURIResource()) {
							String uri = propertyVal.getResource().getURI();
							int idx = uri.lastIndexOf("#");
							if (idx >= 0) {
								return RRMType.ArtifactFormats.findArtifactFormat(uri.substring(idx+1));
							}
						}
					}
				}
				return null;
			} else {
				return null;
			}
		}

	}

	/**
	 * One describe query loads all URIs into a single shared model, and each URI then runs the
	 * same lookup chain once with no retries. The result is keyed by URI, so a duplicate URI keeps
	 * its last info.
	 */
	public static Map<String, ICompactResourceInfo> getCompactInfos(boolean summaryOnly , boolean large , IInternalHttpServiceExecutionContext context , List<String> requestURIs) throws Exception {
		String contentType = null;
		Model resourceGraph = QueryServiceUtil.describeAndReturnModel(requestURIs,null,context);
		Map<String, ICompactResourceInfo> compactInfos = new Hashtable<String,ICompactResourceInfo>();
		for(String requestURI:requestURIs){
			// Every URI is stored in the context against the same shared model.
			context.putObject(requestURI,resourceGraph);
			ICompactResourceInfo compactInfo = null;
			if (ExternalCompactInfo.isExternalURI(requestURI)) {
				compactInfo = new ExternalCompactInfo();
			} else {
				compactInfo = getRendererBasedUponUri(requestURI);
				if (compactInfo == null) {
					contentType = getContentType(resourceGraph,requestURI);
					compactInfo = getRendererBasedUponContentType(contentType);
					if (compactInfo == null) {
						compactInfo = getRendererBasedUponRdfType(context,resourceGraph,requestURI);
						if (compactInfo == null) {
							compactInfo = new NullCompactInfo();
						}
					}
				}
			}
			// Unlike the single lookup, the shared graph is passed even for external or
			// URI-matched entries.
			compactInfo.initialize(summaryOnly,large,requestURI,resourceGraph,context,contentType);
			compactInfos.put(requestURI,compactInfo);
		}
		return compactInfos;
	}

}
