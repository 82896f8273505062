package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseRRMMigrationTask;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *         This task is responsible for replicating the file system in the
 *         destination project area It does this by doing a depth first
 *         traversal of the nodes in the source file system.
 * 
 */
public class RRCProjectMigrationTask extends BaseRRCMigrationTask implements
		Callable<Boolean> {
	private static Log logger = LogFactory
			.getLog(RRCProjectMigrationTask.class);

	/**
	 * used to track the parent of the current node when recursing through the
	 * RRC file system
	 */
	private final Stack<Folder> folderStack = new Stack<Folder>();

	/**
	 * The name of the project being migrated.
	 */
	protected final String projectName;

	/**
	 * prefix of the keys used to look up migrated types and attribute
	 * definitions
	 */
	protected final String resourceContextId;

	protected final TypeSystemMigrationTask typeSytemMigrationTask;

	/**
	 * table mapping rrc mime types to rrm types
	 */
	private final static Map<String, Resource> RRC_MIMETYPE_TO_RRMTYPE_MAP = new HashMap<String, Resource>();
	static {
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCActor.getMimeType(), RRMType.Actor);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCBusinessProcessDiagram.getMimeType(),
				RRMType.BPDiagram);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCGlossary.getMimeType(), RRMType.Glossary);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCPart.getMimeType(), RRMType.UIPart);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCRequirement.getMimeType(),
				RRMType.Requirement);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCRichText.getMimeType(), RRMType.RTDoc);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCScreenFlow.getMimeType(),
				RRMType.Screenflow);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCSketch.getMimeType(), RRMType.UISketch);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCStoryboard.getMimeType(),
				RRMType.Storyboard);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCTerm.getMimeType(), RRMType.Term);
		RRC_MIMETYPE_TO_RRMTYPE_MAP.put(
				HttpContentTypes.RRCUseCase.getMimeType(), RRMType.UseCase);
	}

	/**
	 * table mapping rrc mime types to the element holding their rich text
	 */
	private final static Map<String, String> RRC_MIMETYPE_TO_RICHTEXT_TYPE = new HashMap<String, String>();
	static {
		RRC_MIMETYPE_TO_RICHTEXT_TYPE.put(
				HttpContentTypes.RRCActor.getMimeType(), "actor:details");
		RRC_MIMETYPE_TO_RICHTEXT_TYPE.put(
				HttpContentTypes.RRCRequirement.getMimeType(),
				"requirement:richTextBody");
		RRC_MIMETYPE_TO_RICHTEXT_TYPE.put(
				HttpContentTypes.RRCRichText.getMimeType(), "h:body");
		RRC_MIMETYPE_TO_RICHTEXT_TYPE.put(
				HttpContentTypes.RRCTerm.getMimeType(), "term:definition");
		RRC_MIMETYPE_TO_RICHTEXT_TYPE.put(
				HttpContentTypes.RRCUseCase.getMimeType(), "usecase:details");
	}

	public RRCProjectMigrationTask(IInternalHttpServiceExecutionContext context,
			String projectName, String resourceContextId,
			TypeSystemMigrationTask typeSytemMigrationTask, Writer statusWriter,
			RRCDataProvider rrcDataProvider) {
		super(context, statusWriter, rrcDataProvider);
		this.projectName = projectName;
		this.resourceContextId = resourceContextId;
		this.typeSytemMigrationTask = typeSytemMigrationTask;
	}

	@Override
	public Boolean call()  {
		String newProjectUrl = "";
		// Create the Project if the createProject flag is set to true
		// else assume that the project is already created and get it's url
		if (rrcDataProvider.isCreateProject()) {
			// Any failure while creating or looking up the project is recorded and ends the
			// migration of this project.
			try {
				newProjectUrl = createProjectArea(context, projectName);
			} catch (Exception e) {
				e.printStackTrace();
				addException(e);
				return false;
			}
		} else {
			newProjectUrl = rrcDataProvider.getProjectUrl(projectName);
		}

		ProjectContext projectContext = new ProjectContext(newProjectUrl);

		try {
			StringBuffer sb = new StringBuffer();
			sb.append("\n\n");
			String msg = NLS.bind(
					Messages.RRCProjectMigrationTask_1,
					new String[] { projectName });
			sb.append(msg);
			sb.append("...");
			statusWriter.append(sb.toString());
			logger.info(msg);
			Folder rootFolder = rrcDataProvider.getRootFolder(projectName);
			processFolder(rootFolder,rootFolder.getAbout(), newProjectUrl, true,projectContext);
		} catch (Exception e) {
			e.printStackTrace();
			addException(e);
			return false;
		}
		return true;
	}
	
	private String createProjectArea(
			IInternalHttpServiceExecutionContext content, String projectName) throws Exception{
		Map<String, String> customHeaders = new HashMap<String, String>();
		List<JFSProjectAreaResource> projectAreas = context
				.getService(IProjectAreaService.class).getProjectAreas(content);
		JFSProjectAreaResource tempJFSProjectAreaResource = null;
		for (JFSProjectAreaResource projectArea : projectAreas) {
			// A project area with the same name is reused, so rerunning the task does not create a
			// second project.
			if(projectName.equals(projectArea.getName()))
			{
				return projectArea.getUrl();
			}
		}
		
		tempJFSProjectAreaResource = context
				.getService(IProjectAreaService.class)
				.createAndInitializeProjectArea(projectName, "", "", context,
						customHeaders);
		
		String projectUrl = tempJFSProjectAreaResource.getUrl();
	    // The task waits five seconds after creating a new project area before anything is written
	    // into it.
	    Thread.sleep(5000L);
		return projectUrl;
	}

	/**
	 * This method processes the folder returned from the rrc file system If the
	 * folder is the root folder it gets mapped to the root folder of the
	 * project area Otherwise the folder is created in RRM if folder creation
	 * is enabled. The resources contained in the folder are classified based
	 * on mime type and processed accordingly, then the contained folders are
	 * processed recursively and the updated contained resources are written as
	 * bookmarks of the folder.
	 * 
	 * @param folder
	 *            - the folder to process
	 * @param originalParentUrl
	 *            url used to locate the contained folders in the source
	 * @param newParentUrl
	 *            the parent of the folder in the destination
	 * @param isRoot
	 *            a root folder is the root of the source project
	 * @param projectContext
	 *            supplies the owning context of the created resources
	 * @return the url of the folder in the destination
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	protected String processFolder(Folder folder,
			String originalParentUrl, String newParentUrl, boolean isRoot,ProjectContext projectContext)
			throws SAXException, ParserConfigurationException, IOException {
		// Contained resources are read from the source before the folder's about URL is replaced
		// for the root, so the lookup uses the source URL.
		ContainedResources containedResources = rrcDataProvider
				.getContainedResources(folder.getAbout());
		StringBuffer indent = new StringBuffer();
		// display the path of the resource line by line
		for (int i = 0; i < folderStack.size(); i++) {
			indent.append("/");
			indent.append(folderStack.get(i).getTitle());
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n");
		String msg = NLS
				.bind(Messages.RRCProjectMigrationTask_2,
						new String[] { indent.toString() });
		sb.append(msg);
		sb.append("...");
		statusWriter.append(sb.toString());
		logger.info(msg);
		// make the folder a child of the folder uri passed in

		
		folder.getParent().setResource(newParentUrl);
		String currentFolderUrl = "";
		if (isRoot) {
			// The root of the source maps to the existing root folder of the destination project.
			// That folder is found as a resource whose nav:parent is the project URL, and the
			// first binding of the first result is taken. An empty result makes get(0) throw.
			String queryStr = new StringBuilder(
					"PREFIX nav: <http://com.ibm.rdm/navigation#>\n")
					.append("SELECT ?resource \n")
					.append("WHERE {\n").append("    ?resource nav:parent <")
					.append(newParentUrl).append("> \n")
					.append("}\n").append("LIMIT 1024\n").toString();
			QueryResults queryResults = QueryServiceUtil.querySparql(queryStr,
					context, true);
			String rootFolderUri = queryResults.getResults().get(0)
					.getBindings().get(0).getUri();
			folder.setAbout(rootFolderUri);
			currentFolderUrl = rootFolderUri;
		} else {
			if(rrcDataProvider.isCreateFolders())
			{
				// serialize out the folder to rdf/xml
				String folderXml = FolderUtil.serializeFolder(folder, false);
				// determine the slug for this folder by determining the last
				// segment of the folder url
				String folderSlug = folder.getAbout().substring(
						folder.getAbout().lastIndexOf("/") + 1);
				// set up a headers
				Map<String, String> folderHeaders = new HashMap<String, String>();
				// set the owing context header
				folderHeaders.put("net.galbenia.jfs.owning-context",projectContext.getOwningContextUrl());
				// write the folder to the RRM server with the project
				// as value of the owning context http header 
				currentFolderUrl = writeRMResource(folderXml.getBytes(CharSet.Utf8.toString()),
						HttpContentTypes.RRCFolder.getMimeType(), folderSlug,
						RRCConstants.Service.Folders, folderHeaders);
			}
			else 
			{
				currentFolderUrl = folder.getAbout();
			}
		}
		// now we process the files referenced as children of the folder
		// we process the resource based on mime type
		// the items are then added to the updatedContainedResources
		// once the parent folder has been added to the rrm server
		// the containedResources are then serialized and posed to
		// RRCConstants.Service.Bookmarks, folderId
		ContainedResources updatedContainedResources = new ContainedResources();
		for (ContainedResource containedResource : containedResources
				.getContainedResource()) {
			// get the resource url from the rdf - a relative uri
			String remoteResourceUrl = RelativeUriUtil.resolveRelativeUri(
					folder.getAbout(), containedResource.getResource());
			// get the input stream of the resource to be processed
			InputStream responseStream = rrcDataProvider
					.getResourceStream(remoteResourceUrl);			
			String contentTypeHeaderValue = rrcDataProvider
					.getHeaders(remoteResourceUrl).get("Content-Type");
			// split the content type header into a mime type and a char set
			String[] contentTypeParts = contentTypeHeaderValue.split(";");
			String contentType = contentTypeParts[0].trim();
			String charset = CharSet.Utf8.toString();
			if (contentTypeParts.length > 1 && contentTypeParts[1] != null) {
				charset = contentTypeParts[1].replaceFirst("charset=", "");
			}
			// determine the slug value for the resource being processed 
			String slug = remoteResourceUrl.substring(remoteResourceUrl
					.lastIndexOf('/') + 1);
			// The bookmark URL is the Bookmarks service sibling of the folder's service, resolved
			// from "../<bookmarks service name>/<slug>" against the folder URL.
			String bookmarkUrl = RelativeUriUtil.resolveRelativeUri(
					folder.getAbout(),
					new StringBuilder("../")
							.append(RRCConstants.Service.Bookmarks.getName())
							.append("/").append(slug).toString());
			// the headers carry attributes such as the creator
			Map<String, String> headers = rrcDataProvider
					.getHeaders(remoteResourceUrl);
			// set the owing context header
			headers.put("net.galbenia.jfs.owning-context",projectContext.getOwningContextUrl());

			// requirements are parsed from XML into RDF before they are added
			// to RRM
			if (contentType.equals(HttpContentTypes.RRCRequirement
					.getMimeType())) {
				String location = processRequirement(contentType, charset,
						responseStream, headers, slug);
				// Only the last segment of the returned location is kept as the id, e.g.
				// ".../resources/r42" gives "r42". This id is prefixed with the relative storage
				// path and used as the bookmark slug.
				String resourceId = location.substring(location
						.lastIndexOf('/') + 1);
				containedResource.setResource(new StringBuilder(
						BaseRRMMigrationTask.REQUIREMENTS_RELATIVE_STORAGE)
						.append(resourceId).toString());
				makeBookmark(folder, resourceId,
						RRCConstants.Service.Resources, bookmarkUrl);
				// some resources are parsed from XML into RDF before
				// they are added to RRM
			} else if (contentType.equals(HttpContentTypes.RRCActor
					.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCGlossary
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCRichText
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCTerm
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCUseCase
							.getMimeType())) {
				// These types get no bookmark here, unlike requirements and structured data.
				String location = processRRCSchema(contentType, charset,
						responseStream, headers, slug);
				String resourceId = location.substring(location
						.lastIndexOf('/') + 1);
				containedResource.setResource(new StringBuilder(
						BaseRRMMigrationTask.RESOURCES_RELATIVE_STORAGE)
						.append(resourceId).toString());
				// structured data keeps its markup as the content of the
				// RRM resource
			} else if (contentType.equals(HttpContentTypes.RRCBusinessProcessDiagram
					.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCPart
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCScreenFlow
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCSketch
							.getMimeType())
					|| contentType.equals(HttpContentTypes.RRCStoryboard
							.getMimeType())) {
				String location = processStructuredData(contentType, charset,
						responseStream, headers, slug);
				String resourceId = location.substring(location
						.lastIndexOf('/') + 1);
				containedResource.setResource(new StringBuilder(
						BaseRRMMigrationTask.RESOURCES_RELATIVE_STORAGE)
						.append(resourceId).toString());
				// if the resource is being migrated
				if (rrcDataProvider.isMigrateResources()) {
					// make a bookmark for it
					makeBookmark(folder, resourceId,
							RRCConstants.Service.Resources, bookmarkUrl);
				}
			} else if (contentType.equals(HttpContentTypes.RRCFolder.getMimeType())
					|| contentType.equals("application/x-com.ibm.rdm.upload+xml")
					|| contentType.equals("application/x-com.ibm.rdm.attributegroupstyle+xml")) {
				// Remove the Folder from the resource provider and remove the corresponding bookmark
				rrcDataProvider.resourceRemoved(remoteResourceUrl);
				// the containedResource is dropped from the folder
				containedResource = null;
				rrcDataProvider.resourceRemoved(bookmarkUrl);
			} else {
				// otherwise the file is to be loaded (migrated) as a binary
				// file and wrapped in a "wrapper file" RDFXML bookmark file
				if (rrcDataProvider.isMigrateResources()) {
					String location = processWrappedResource(contentType,
							charset, responseStream, headers, slug);
					String resourceId = location.substring(location
							.lastIndexOf('/') + 1);
					containedResource.setResource(new StringBuilder(
							BaseRRMMigrationTask.RESOURCES_RELATIVE_STORAGE)
							.append(resourceId).toString());
					makeBookmark(folder, resourceId,
							RRCConstants.Service.Resources, bookmarkUrl);
				}
			}
			if (containedResource != null) {
				updatedContainedResources.getContainedResource().add(
					containedResource);
			}
			
		}
		
		// Handle contained folders
		// 1) loop through contained folders and get the uri 
		// 2) walk down to that folder at the source and process that folder
		//     - use the currentFolderUrl of the folder being processed as the
		//       parent of the sub folder
		// 3) Similarly what you get back in the new Url - set that in the appropriate slug part of the updated containedFolder
		
		for (ContainedFolder containedFolder : containedResources
				.getContainedFolder()) {
			// the sub folder url is built by replacing the last segment of the
			// original parent url with the id of the contained folder
			String relativeParentUrl=currentFolderUrl.substring(currentFolderUrl.lastIndexOf("/")+1);
			String originalFolderId=originalParentUrl.substring(originalParentUrl.lastIndexOf("/")+1);
			// The source URL of a sub folder is the parent's source URL with its id replaced by
			// the contained folder's id, e.g. ".../folders/p1" with child "c7" gives
			// ".../folders/c7". String.replace swaps every occurrence of the id, not just the last
			// segment.
			String folderUrl=originalParentUrl.replace(originalFolderId, containedFolder.getResource());
			

			
			Folder folderObject=rrcDataProvider
					.getFolder(folderUrl);
			if(folderObject!=null){
				// The current folder is pushed only for the recursive call and popped afterwards,
				// so folderStack always holds exactly the ancestors of the folder being processed.
				// The indented path in the status output depends on this.
				folderStack.push(folder);
				String newSubFolderUrl = processFolder(folderObject,originalParentUrl, relativeParentUrl,
						false,projectContext);
				String newId= newSubFolderUrl.substring(newSubFolderUrl.lastIndexOf("/")+1);
				// The contained folder is re-pointed at the id the sub folder got in the
				// destination, so the bookmark list written below refers to migrated folders. A
				// folder the provider cannot find keeps its source id.
				containedFolder.setResource(newId);
				folderStack.pop();
			}
			updatedContainedResources.getContainedFolder().add(containedFolder);
		}
		// lastly - write the updated contained resources of the folder to RRM
		String containedResourcesXml = FolderUtil
				.serializeContainedResources(updatedContainedResources);
		// The folder's bookmark list is written under the last segment of the folder's destination
		// URL, e.g. ".../folders/abc" gives slug "abc". This happens after all children are
		// processed, so it holds their migrated ids.
		String relativeParentUrl=currentFolderUrl.substring(currentFolderUrl.lastIndexOf("/")+1);
		writeRMResource(containedResourcesXml.getBytes(CharSet.Utf8.toString()),
				HttpContentTypes.RdfXml.getMimeType(), relativeParentUrl,
				RRCConstants.Service.Bookmarks, new HashMap<String, String>());
		return currentFolderUrl;
	}

	/**
	 * Helper method writing a bookmark that points the given folder to the
	 * migrated resource
	 * @see BaseRRMMigrationTask
	 * @throws IOException
	 */
	private String makeBookmark(Folder folder, String resourceId,
			RRCConstants.Service service, String bookmarkUrl) throws IOException {
		try {
			Bookmark bookmark = rrcDataProvider.getBookmark(bookmarkUrl);
			// The bookmark points at the front-side URL plus "/<service name>/<resourceId>". It is
			// written under resourceId as its slug.
			bookmark.setResourceUrl(new StringBuilder(String.valueOf(Config.getInstance()
					.getRDMFrontSideURL())).append("/").append(service.getName())
					.append("/").append(resourceId).toString());
			bookmark.setParentFolder(folder.getAbout());
			String content = bookmark.serialize();
			return writeRMResource(
					content.getBytes(CharSet.Utf8.toString()),
					HttpContentTypes.RdfXml.getMimeType(), resourceId,
					RRCConstants.Service.Bookmarks, new HashMap<String, String>());

		} catch (UnsupportedEncodingException e) {
			throw new TransformationTaskException(
					Messages.RRCProjectMigrationTask_0, e);
		}
	}

	/**
	 * This method writes the wrapper resource of the RRC resource to the
	 * wrapped resources and the RRC resource itself to the resources of RRM
	 * 
	 * @param contentType
	 *            mime type of the RRC resource
	 * @param charset
	 *            char set of the RRC resource
	 * @param contentStream
	 *            RRC resource stream
	 * @param headers
	 *            The header associated with the RRC resource
	 * @param slug
	 *            the last segment of the RRC resource url
	 * @return the location of the wrapper resource
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	private String processWrappedResource(String contentType, String charset,
			InputStream contentStream, Map<String, String> headers, String slug)
			throws SAXException, ParserConfigurationException, IOException {
		InputStream wrapperResourceStream = rrcDataProvider
				.getWrapperResourceStream(slug);
		byte[] wrapperResource = StreamUtil.toBytes(wrapperResourceStream);
		byte[] binaryResource = StreamUtil.toBytes(contentStream);
		// The wrapper is written before the binary, and its location is the one returned. Both
		// writes share the slug and headers.
		String wrapperLocation = writeRMResource(wrapperResource,
				"x-com.ibm.rdm.reference/rdf+xml", slug,
				RRCConstants.Service.WrappedResources, headers);
		writeRMResource(binaryResource, contentType, slug,
				RRCConstants.Service.Resources, headers);
		return wrapperLocation;
	}

	private String processRRCSchema(String contentType, String charset,
			InputStream contentStream, Map<String, String> headers, String slug)
			throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		RRCSchemaHandler rrcSchemaHandler = new RRCSchemaHandler(contentType,
				headers, slug);
		// The whole document is read into memory before parsing, so the source stream is fully
		// drained even if parsing fails early.
		byte[] bytes = StreamUtil.toBytes(contentStream);
		contentStream = new ByteArrayInputStream(bytes);
		parser.parse(contentStream, rrcSchemaHandler);
		return rrcSchemaHandler.getLocation();
	}

	private String processRequirement(String contentType, String charset,
			InputStream contentStream, Map<String, String> headers, String slug)
			throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		RequirementHandler requirementHandler = new RequirementHandler(
				contentType, headers, slug);
		byte[] bytes = StreamUtil.toBytes(contentStream);
		System.out.println(new String(bytes));
		contentStream = new ByteArrayInputStream(bytes);
		parser.parse(contentStream, requirementHandler);
		return requirementHandler.getLocation();
	}

	private String processStructuredData(String contentType, String charset,
			InputStream contentStream, Map<String, String> headers, String slug)
			throws SAXException, ParserConfigurationException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = factory.newSAXParser();
		ResourceHandler resourceHandler = new ResourceHandler(contentType,
				headers, slug);
		// Here the stream is parsed directly, without buffering it into memory first.
		parser.parse(contentStream, resourceHandler);
		return resourceHandler.getLocation();
	}

	/**
	 * this handler collects the rich text markup of an RRC object
	 */
	class MarkupHandler extends DefaultHandler {
		/**
		 * Rich text is collected only between the start and end of the element named by
		 * getRichTextQName. The base class names none, so it never collects.
		 */
		private boolean inRichText = false;
		private CharArrayWriter xhtmlBuffer = new CharArrayWriter();

		protected String getRichTextQName() {
			return "";
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			String richTextQName = getRichTextQName();
			if (richTextQName != null && richTextQName.equals(qName)) {
				inRichText = true;
				// The buffer is cleared when a rich text element opens, so getMarkup returns only
				// the most recent rich text element.
				xhtmlBuffer.reset();
			}
			if (isInRichText()) {
				try {
					xhtmlBuffer.write("<");
					// The rich text root element is always renamed to h:body whatever its source
					// name, e.g. <term:definition> becomes <h:body>. Inner elements keep their
					// qualified names.
					xhtmlBuffer.write(getRichTextQName().equals(qName) ? "h:body"
							: qName);
					for (int i = 0; i < attributes.getLength(); ++i) {
						xhtmlBuffer.write(" ");
						xhtmlBuffer.write(attributes.getQName(i));
						xhtmlBuffer.write("=\"");
						// Attribute values and text are XML-escaped again because SAX hands them
						// over already unescaped.
						String content = StringEscapeUtils.escapeXml(attributes
								.getValue(i));
						xhtmlBuffer.write(content);
						xhtmlBuffer.write("\"");
					}
					xhtmlBuffer.write(">");
				} catch (IOException e) {
					throw new TransformationTaskException(
							Messages.RRCProjectMigrationTask_38, e);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (isInRichText()) {
				try {
					xhtmlBuffer.write("</");
					xhtmlBuffer.write(getRichTextQName().equals(qName) ? "h:body"
							: qName);
					xhtmlBuffer.write(">");
				} catch (IOException e) {
					throw new TransformationTaskException(
							Messages.RRCProjectMigrationTask_38, e);
				}
			}
			if (getRichTextQName() != null && getRichTextQName().equals(qName)) {
				inRichText = false;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (inRichText) {
				String content;
				try {
					content = StringEscapeUtils.escapeXml(new String(ch, start,
							length));
					xhtmlBuffer.write(content);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		protected boolean isInRichText() {
			return inRichText;
		}

		protected String getMarkup() {
			return xhtmlBuffer.toString();
		}
	}

	/**
	 * this handler creates an RRM object from an RRC object
	 */
	class RRCSchemaHandler extends MarkupHandler {

		private StringBuffer buffer;

		protected Resource rrcSchemaResource;

		private Resource domainTypeClass;

		protected final String contentType;

		protected final Map<String, String> headers;

		protected final String slug;

		private String currentGroupName;

		protected String location;

		RRCSchemaHandler(String contentType, Map<String, String> headers,
				String slug) {
			// buffer collects plain text outside rich text. It is replaced on every start tag, so
			// at an end tag it holds only the text since the last opening tag, as needed for
			// dc:title and dc:description.
			buffer = new StringBuffer();
			this.contentType = contentType;
			this.headers = headers;
			this.slug = slug;
			Model model = RRMModel.initialiseRRMModel();
			// Migrated type, attribute and link URIs are built from this resource's URI or
			// namespace, based on TYPES_RELATIVE_STORAGE.
			domainTypeClass = model
					.createResource(BaseRRMMigrationTask.TYPES_RELATIVE_STORAGE);

		}

		protected String getRichTextQName() {
			// Null for mime types not in RRC_MIMETYPE_TO_RICHTEXT_TYPE, in which case no rich text
			// is collected.
			return RRC_MIMETYPE_TO_RICHTEXT_TYPE.get(contentType);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (!isInRichText()) {
				buffer.append(ch, start, length);
			}

		}

		@Override
		public void startDocument() throws SAXException {
			Model model = RRMModel.initialiseRRMModel();
			// The resource is created with an empty URI, i.e. relative to the document that gets
			// written. Header values such as title and creator are copied as XML literals.
			rrcSchemaResource = model.createResource("",
					RRC_MIMETYPE_TO_RRMTYPE_MAP.get(contentType));
			rrcSchemaResource.addProperty(DC.title,
					model.createLiteral(headers.get("title"), true));
			rrcSchemaResource.addProperty(DC.creator,
					model.createLiteral(headers.get("creator"), true));
			rrcSchemaResource.addProperty(DCTerms.created,
					model.createLiteral(headers.get("created"), true));
			rrcSchemaResource.addProperty(DC.contributor,
					model.createLiteral(headers.get("contributor"), true));
			rrcSchemaResource.addProperty(DCTerms.modified,
					model.createLiteral(headers.get("modified"), true));

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// processing a link
			if ("base:link".equals(qName)) {
				Model linkModel = RRMModel.initialiseRRMModel();
				Resource linkResource = linkModel.createResource("",
						RRMType.Link);
				// An empty href links the resource to itself through its slug.
				String destResource = attributes.getValue("href").equals("") ? slug
						: attributes.getValue("href");
				String title = attributes.getValue("title") == null ? ""
						: attributes.getValue("title");
				linkResource.addProperty(DC.title,
						linkModel.createLiteral(title, true));
				linkResource.addProperty(DC.creator,
						linkModel.createLiteral("", true));
				linkResource.addProperty(DCTerms.created,
						linkModel.createLiteral("", true));
				linkResource.addProperty(DC.contributor,
						linkModel.createLiteral("", true));
				linkResource.addProperty(DCTerms.modified,
						linkModel.createLiteral("", true));
				String objectTypeUri = "";
				// Targets starting with "http" become external links with the target URI as is.
				// Anything else is taken as a migrated resource id under the types storage, and
				// typed as an internal link.
				if (destResource.startsWith("http")) {
					linkResource.addProperty(RDF.object,
							linkModel.createResource(destResource));
					objectTypeUri = domainTypeClass.getURI()
							+ TypeSystemMigrationTask.BASIC_EXTERNAL_LINK;
				} else {
					linkResource.addProperty(RDF.object, linkModel
							.createResource(domainTypeClass.getURI()
									+ destResource));
					objectTypeUri = domainTypeClass.getURI()
							+ TypeSystemMigrationTask.BASIC_INTERNAL_LINK;
				}

				linkResource.addProperty(
						RDF.subject,
						linkModel.createResource(domainTypeClass.getURI()
								+ slug));
				linkResource.addProperty(RDF.predicate,
						linkModel.createResource(objectTypeUri));
				try {
					String location = writeRMResource(linkModel,
							HttpContentTypes.RdfXml.getMimeType(), null,
							RRCConstants.Service.Links, headers);
					// A link is written as soon as its element opens, and the name map entry for
					// the slug is overwritten by the link's location. endDocument later overwrites
					// it again with the resource's location.
					getNameToLocationMap().put(slug, location);
				} catch (Exception e) {
					throw new TransformationTaskException(
							Messages.RRCProjectMigrationTask_82, e);
				}
			} else if ("attribute:attributeGroup".equals(qName)) {
				currentGroupName = attributes.getValue("key").replaceAll(
						"http://com.ibm.rdm.attribute.group.", "");
				String typeKey = resourceContextId
						+ "-object-type-"
						+ currentGroupName;
				String objectTypeUri = domainTypeClass.getNameSpace()
						+ typeSytemMigrationTask.getAttributeGroupMap().get(
								typeKey);
				rrcSchemaResource.addProperty(RRMType.ofType,
						rrcSchemaResource.getModel().createResource(
								objectTypeUri));

			} else if ("attribute:enumerationAttribute".equals(qName)) {

				String attrDefUriKey = resourceContextId
						+ "-attribute-definition-"
						+ attributes.getValue("key").replaceAll(
								"http://com.ibm.rdm.attribute.group.", "");
				String attrDefUri = domainTypeClass.getNameSpace()
						+ typeSytemMigrationTask.getAttributeGroupMap().get(
								attrDefUriKey);

				String attrTypeUriKey = resourceContextId
						+ "-attribute-type-"
						+ attributes.getValue("key").replaceAll(
								"http://com.ibm.rdm.attribute.group.", "");

				String attrTypeUri = domainTypeClass.getNameSpace()
						+ typeSytemMigrationTask.getAttributeGroupMap().get(
								attrTypeUriKey);

				// Enumeration values become URI fragments, so spaces and apostrophes turn into
				// underscores, e.g. "High Risk" gives "<type uri>#High_Risk". A missing value
				// gives an empty fragment.
				String value = attributes.getValue("value") == null ? ""
						: attributes.getValue("value").replace(" ", "_")
								.replace("'", "_");
				rrcSchemaResource
						.addProperty(
								RRMType.hasAttrVal,
								rrcSchemaResource
										.getModel()
										.createResource()
										.addProperty(
												RDF.value,
												rrcSchemaResource
														.getModel()
														.createResource(
																attrTypeUri
																		+ "#"
																		+ value))
										.addProperty(
												RRMType.hasAttrDef,
												rrcSchemaResource.getModel()
														.createResource(
																attrDefUri)));
			} else if ("attribute:stringAttribute".equals(qName)) {
				String attrDefUriKey = resourceContextId
						+ "-attribute-definition-"
						+ attributes.getValue("key").replaceAll(
								"http://com.ibm.rdm.attribute.group.", "");
				String attrDefUri = domainTypeClass.getNameSpace()
						+ typeSytemMigrationTask.getAttributeGroupMap().get(
								attrDefUriKey);
				rrcSchemaResource
						.addProperty(
								RRMType.hasAttrVal,
								rrcSchemaResource
										.getModel()
										.createResource()
										.addProperty(
												RDF.value,
												rrcSchemaResource.getModel().createLiteral(attributes.getValue("value"),true))
										.addProperty(
												RRMType.hasAttrDef,
												rrcSchemaResource.getModel()
														.createResource(
																attrDefUri)));
			} else if ("attribute:dateAttribute".equals(qName)
					|| "attribute:integerAttribute".equals(qName)
					|| "attribute:decimalAttribute".equals(qName)
					|| "attribute:booleanAttribute".equals(qName)
					|| "attribute:URIAttribute".equals(qName)) {
				XSDDatatype xsdDataType;
				if ("attribute:dateAttribute".equals(qName)) {
					xsdDataType = XSDDatatype.XSDdate;
				} else if ("attribute:integerAttribute".equals(qName)) {
					xsdDataType = XSDDatatype.XSDinteger;
				} else if ("attribute:decimalAttribute".equals(qName)) {
					// Decimal attributes are typed as xsd:float.
					xsdDataType = XSDDatatype.XSDfloat;
				} else if ("attribute:booleanAttribute".equals(qName)) {
					xsdDataType = XSDDatatype.XSDboolean;
				} else if ("attribute:URIAttribute".equals(qName)) {
					xsdDataType = XSDDatatype.XSDanyURI;
				} else {
					throw new IllegalArgumentException(NLS.bind(Messages.RRCProjectMigrationTask_3, new String[] {qName}));
				}
				String attrDefUriKey = resourceContextId
						+ "-attribute-definition-"
						+ attributes.getValue("key").replaceAll(
								"http://com.ibm.rdm.attribute.group.", "");
				String attrDefUri = domainTypeClass.getNameSpace()
						+ typeSytemMigrationTask.getAttributeGroupMap().get(
								attrDefUriKey);
				rrcSchemaResource
						.addProperty(
								RRMType.hasAttrVal,
								rrcSchemaResource
										.getModel()
										.createResource()
										.addProperty(
												RDF.value,
												rrcSchemaResource.getModel().createTypedLiteral(attributes.getValue("value"),xsdDataType))
										.addProperty(
												RRMType.hasAttrDef,
												rrcSchemaResource.getModel()
														.createResource(
																attrDefUri)));				
			}
			// Cleared on every start tag, including those inside rich text.
			buffer = new StringBuffer();
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			boolean wasInRichText = isInRichText();
			super.endElement(uri, localName, qName);
			if (!wasInRichText) {
				if ("dc:title".equals(qName)) {
					rrcSchemaResource.addProperty(DC.title, rrcSchemaResource
							.getModel().createLiteral(buffer.toString()));
				} else if ("dc:description".equals(qName)) {
					rrcSchemaResource.addProperty(DC.description,
							rrcSchemaResource.getModel().createLiteral(
									buffer.toString()));
				}
			} else {
				// When the rich text element closes, its collected markup is stored as the
				// composer content of the resource.
				if (getRichTextQName().equals(qName)) {
					String content = getMarkup();
					rrcSchemaResource.addProperty(RRMType.composerContent,
							rrcSchemaResource.getModel().createLiteral(
									content, true));
				}
			}

		}

		@Override
		public void endDocument() {
			try {
				// Writing happens at the end of the document, so all properties gathered during
				// parsing are included. Failures are rethrown as TransformationTaskException,
				// which the parser passes to the caller.
				location = writeRMResource(rrcSchemaResource.getModel(),
						HttpContentTypes.RdfXml.getMimeType(), slug,
						RRCConstants.Service.Resources, headers);
				getNameToLocationMap().put(slug, location);
			} catch (Exception e) {
				throw new TransformationTaskException(
						Messages.RRCProjectMigrationTask_124, e);
			}
		}

		public String getLocation() {
			return location;
		}

	}

	class RequirementHandler extends RRCSchemaHandler {

		public RequirementHandler(String contentType,
				Map<String, String> headers, String slug) {
			super(contentType, headers, slug);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("requirement:richTextBody".equals(qName)) {
				System.out.println();
			}
			super.startElement(uri, localName, qName, attributes);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("requirement:richTextBody".equals(qName)) {
				System.out.println();
			}
			boolean wasInRichText = isInRichText();
			super.endElement(uri, localName, qName);

			// The requirement body is stored twice: as composer content by the super call, and as
			// the well-known PrimaryText attribute value.
			if (wasInRichText && "requirement:richTextBody".equals(qName)) {
				String content = getMarkup();
				rrcSchemaResource
						.addProperty(
								RRMType.hasAttrVal,
								rrcSchemaResource
										.getModel()
										.createResource()
										.addProperty(
												RDF.value,
												rrcSchemaResource.getModel()
														.createLiteral(content,
																true))
										.addProperty(
												RRMType.hasAttrDef,
												RRMType.WellKnownAttributeDefinition.PrimaryText
														.getResource()));
			}
		}

		@Override
		public void endDocument() {

			RDFWriter rdfWriter = rrcSchemaResource.getModel().getWriter(
					"RDF/XML-ABBREV");
			rdfWriter.write(rrcSchemaResource.getModel(), System.out,
					"RDF/XML-ABBREV");
			System.out.println();
			try {
				location = writeRMResource(rrcSchemaResource.getModel(),
						HttpContentTypes.RdfXml.getMimeType(), slug,
						RRCConstants.Service.Resources, headers);
				getNameToLocationMap().put(slug, location);
			} catch (Exception e) {
				throw new TransformationTaskException(
						Messages.RRCProjectMigrationTask_61, e);
			}
		}

	}

	class ResourceHandler extends RRCSchemaHandler {

		private CharArrayWriter contentBuffer = new CharArrayWriter();

		/**
		 * This records whether rich text was active after the last start tag. endElement uses it
		 * to splice the collected rich text markup into contentBuffer when that element closes.
		 */
		private boolean currentInRichText = false;

		public ResourceHandler(String contentType, Map<String, String> headers,
				String slug) {
			super(contentType, headers, slug);
		}

		@Override
		public void startDocument() throws SAXException {
			Model model = RRMModel.initialiseRRMModel();
			rrcSchemaResource = model.createResource("",
					RRC_MIMETYPE_TO_RRMTYPE_MAP.get(contentType));
			rrcSchemaResource.addProperty(DC.title,
					model.createLiteral(headers.get("title"), true));
			rrcSchemaResource.addProperty(DC.creator,
					model.createLiteral(headers.get("creator"), true));
			rrcSchemaResource.addProperty(DCTerms.created,
					model.createLiteral(headers.get("created"), true));
			rrcSchemaResource.addProperty(DC.contributor,
					model.createLiteral(headers.get("contributor"), true));
			rrcSchemaResource.addProperty(DCTerms.modified,
					model.createLiteral(headers.get("modified"), true));
			contentBuffer.reset();

		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			currentInRichText = isInRichText();
			// Everything outside rich text is copied into contentBuffer as escaped markup, so the
			// whole document except rich text bodies becomes the content.
			if (!isInRichText()) {
				try {
					System.out.println(qName);
					contentBuffer.write("<");
					contentBuffer.write(qName);
					for (int i = 0; i < attributes.getLength(); i++) {
						contentBuffer.write(" ");
						contentBuffer.write(attributes.getQName(i));
						contentBuffer.write("=\"");
						String content = StringEscapeUtils.escapeXml(attributes
								.getValue(i));
						contentBuffer.write(content);
						contentBuffer.write("\"");
					}
					contentBuffer.write(">");
				} catch (IOException e) {
					throw new TransformationTaskException(
							Messages.RRCProjectMigrationTask_38, e);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			if (!isInRichText()) {
				if (currentInRichText) {
					// The rich text element has just closed; its markup, end tag included, takes
					// its place.
					contentBuffer.append(getMarkup());
					currentInRichText = false;
					return;
				}
				try {
					contentBuffer.write("</");
					contentBuffer.write(qName);
					contentBuffer.write(">");
				} catch (IOException e) {
					throw new TransformationTaskException(
							Messages.RRCProjectMigrationTask_38, e);
				}
			}

		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);

			if (!isInRichText()) {
				String content;
				try {
					content = StringEscapeUtils.escapeXml(new String(ch, start,
							length));
					contentBuffer.write(content);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void endDocument() {
			// The markup must be added before super.endDocument writes the model, or it would be
			// missing from the written resource.
			rrcSchemaResource.addProperty(RRMType.composerContent,
					rrcSchemaResource.getModel().createLiteral(
							contentBuffer.toString(), true));
			super.endDocument();
		}
	}
}
