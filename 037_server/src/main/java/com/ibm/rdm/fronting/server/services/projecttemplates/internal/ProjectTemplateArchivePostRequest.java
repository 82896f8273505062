/*
 * Builds a jar archive of a project's content for a project template, stores it, and returns the
 * stored archive's front-side URL. createProjectTemplateArchive resolves the project URL and
 * gathers the resource URLs that the template's content flags select, using text and SPARQL
 * queries. It then builds a Manifest whose per-entry attributes record each resource's URL,
 * content type and archive type. populateJarArchive walks those manifest entries, fetches each
 * resource over HTTP, rewrites some RDF bodies and copies them into the jar. The finished bytes
 * are posted to storage, and the returned Location becomes the template's archive URL. The
 * progress field carries the running percentage that publishStatus reports during the copy loop.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.projecttemplates.ProjectTemplateService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateArchiveHelper.ArchiveResourceType;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.resources.IResourcesHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * One instance archives exactly one template: the template given at construction is the one
 * execute works on, and progress is state held per instance.
 */
public class ProjectTemplateArchivePostRequest extends RRSHttpCommandBase {

   

	private static final Log log = LogFactory.getLog(ProjectTemplateArchivePostRequest.class);
	/**
	 * Query parameter name that populateJarArchive appends as "members=true" to each template URL
	 * before fetching it.
	 */
	public static final String FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM = "members"; //$NON-NLS-1$
	/**
	 * Upper bound on how many URLs may go into the single describe call in createManifest;
	 * exceeding it throws unless debug mode is enabled.
	 */
	private static final int MAX_DESCRIBE_SIZE = 5000;

	private ProjectTemplate template;
	/**
	 * Running percentage published while jar entries are copied. It starts at 20 to follow the 10
	 * and 20 already published, and grows by 10 per batch of entries.
	 */
	private int progress = 20;

	/**
	 * Protected, so instances are normally obtained through create.
	 */
	protected ProjectTemplateArchivePostRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, ProjectTemplate template) {
		super(context, domainService);
		this.template = template;
	}

	@Override
	protected void execute() throws Exception {
		// This request object is later handed to the storage post and to every resource fetch, so
		// the header is removed before any of those calls.
		httpContext.getRequest().removeHeaders("net.galbenia.jfs.owning-context"); //$NON-NLS-1$

		// The returned URL is ignored here; it reaches the template through setArchive inside the
		// call.
		createProjectTemplateArchive(template, httpContext);
	}

	@Override
	protected void validate() throws Exception {
		try{
			// The template-level security check runs first; if it throws for any reason, the
			// permission check below decides instead.
			ProjectTemplateUtil.getInstance().checkSecurity(httpContext);
		}catch(Exception e){
			((InternalDomainServiceBase)domainService).checkPermissions((IInternalHttpServiceExecutionContext) context, getProjectContext(), null);
		}

	}
	
	/**
	 * Factory that only wraps the protected constructor.
	 */
	public static ProjectTemplateArchivePostRequest create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, ProjectTemplate template){
		return new ProjectTemplateArchivePostRequest(context, domainService, template);
	}
	
	/**
	 * Runs the whole flow: resolve the project, collect URLs, build the manifest, write the jar in
	 * memory, then post it. Any failure, RRSException included, is logged and rethrown wrapped in
	 * a RuntimeException. On success the front-side archive URL is both returned and set on the
	 * template.
	 */
	public String createProjectTemplateArchive(ProjectTemplate template, IInternalHttpServiceExecutionContext context) throws RRSException{
		String resposeURL = null;
		
		JarOutputStream jarOut = null;
		
		try {
			String projectUrl = template.getProjectUrl();
			
			// The template's project URL may be relative. It is resolved against the
			// project-template base URL so the type-system lookup and every query use an absolute
			// URL.
			projectUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getProjectTemplateUrl(), projectUrl);
			
			IProjectTypeSystemProvider service = context.getService(IProjectTypeSystemProvider.class);
			IProjectTypeSystem projectTypeSystem = service.getProjectTypesystem(projectUrl);

			
			// This must run before createManifest, because manifest entries, and therefore jar
			// entries, are made only for the URLs in this list.
			List<String> resources = determineProjectTemplateResources(projectTypeSystem, projectUrl, template, context);
			
			publishStatus(RRSCommandStatus.Running.getI8NName(), 10);

			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			

			Manifest manifest = createManifest(resources,template, projectUrl, projectTypeSystem, context);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			
			// JarOutputStream writes the manifest as soon as it is constructed, so the manifest
			// must be complete here. populateJarArchive only reads its entries afterwards.
			jarOut = new JarOutputStream(output,manifest);
			populateJarArchive(projectTypeSystem, jarOut, manifest, context);
			jarOut.close();
			// Nulled after a successful close so that the catch block does not close the stream a
			// second time.
			jarOut = null;
			
			// The whole archive is held in memory, so its size grows with the total size of the
			// fetched resources.
			byte[] data = output.toByteArray();
			//Store the archive in the Jazz File System (JFS)
			HttpResponse response = null;
			try {
				// Posted to the configured storage URL plus the project-templates namespace, with
				// the jar MIME type and the incoming request passed along.
				response = httpClient.postResource(Config.getInstance().getJFSStorageUrl() +
						RRCConstants.Service.ProjectTemplates.getNamespace(),
						data, data.length, HttpContentTypes.Jar.getMimeType(), null, context.getRequest());
				
				// Only 201 Created counts as success. Any other status, 200 included, throws, and
				// the finally block still releases the response.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
					throw new UnexpectedResponseException(response);
				}
				
				// The Location of the new stored resource is converted to its front-side form
				// before it is recorded on the template.
				resposeURL = response.getFirstHeader("Location"). getValue(); //$NON-NLS-1$
				
				resposeURL = ProjectTemplateUtil.getInstance().getFrontSideUrl(resposeURL);
				
				template.setArchive(resposeURL);

			} finally {
				if (response != null) {
					// Releases the response whether or not the status check passed.
					httpClient.finalizeResponse(response);
				}
			}
			
		} catch (Exception e) {
			// The stream is non-null here only when the failure happened between opening the jar
			// and the successful close above.
			if (jarOut != null) {
				try {
					jarOut.close();
				} catch (IOException e1) {
					log.error(e1);
				}
			}
			log.error(e);
			// Every exception, RRSException included, leaves this method as a RuntimeException.
			throw new RuntimeException(e);
		}
		return resposeURL;
	}
	
	
	/**
	 * Gets the version of the build being used.
	 * 
	 * @param config	The configuration used to locate the build file
	 * 
	 * @return Returns the content of the build file without white space, or null if the file can not be found.
	 */
	private String getBuildVersion(IConfig config)
	{
		// Stays null when config is null or the file is missing. A null result leaves the manifest
		// without version attributes.
		String result = null;

		if (config != null)
		{
			final String buildFilePath = "/build/built-on.txt";
			// The path is resolved through the config's app-context file lookup, not the working
			// directory.
			File builtOnFile = config.getAppContextConfigFile(buildFilePath);
			
			if (builtOnFile != null && builtOnFile.exists())
			{
				// read the version from the file; trim all white space e.g. line return, etc
				String version = config.getTextFromFile(builtOnFile);
				if (version != null)
				{
					int len = version.length();
					StringBuilder buffer = new StringBuilder(len);
					// Strips whitespace anywhere in the text, not only at the ends. For example,
					// "ab c\n" becomes "abc".
					for (int i = 0; i < version.length(); i++)
					{
						char c = version.charAt(i);
						if (!Character.isWhitespace(c))
							buffer.append(c);
					}
					result = buffer.toString();
				}
				else
				{
					// Null file text gives an empty string rather than null, so the manifest still
					// gets version attributes, with an empty implementation version.
					result = "";
				}
			}
			else
			{
				// A missing file is only logged, and the method returns null.
				ProjectTemplateService.logger.error("Error: Can not find file: " + buildFilePath);
			}
		}
			
		return result;
	}

	/**
	 * Produces a Manifest file given the list of resouce URI's
	 * @param resourceUrls list of resouce URI's
	 * @throws IOException 
	 */
	private Manifest createManifest(List<String> resourceUrls, ProjectTemplate template, String projectUrl, IProjectTypeSystem projectTypeSystem, IInternalHttpServiceExecutionContext context) throws IOException{
		// The manifest's named entries become the jar's directory markers and resource entries.
		// Their attributes are what populateJarArchive reads back when it fetches content.
		Manifest manifest = new Manifest();
		
		IConfig config = context.getService(IConfig.class);
		String version = getBuildVersion(config);
		// Both main attributes are set only when a build version was found. With no build file,
		// the main section is left empty.
		if (version != null) {
			manifest.getMainAttributes().put(Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
			manifest.getMainAttributes().put(Name.IMPLEMENTATION_VERSION, version);
		}
		
		// add an empty directory entry for each kind of content the project template includes
		addFoldersToManifest(manifest, template); 
		
		// The caller's type system, looked up with the resolved projectUrl.
		List<String> artifactFormatValues = getWellKnownFormats(context, projectTypeSystem);
		
		// URLs filtered out here have no describe result, so the loop below gives them the RDF/XML
		// media type, and determineResourceType classifies them from their URL alone.
		List<String> resourcesToDescribe = getResourcesToDescribe(resourceUrls, context);
		
		// on debug enabled infrastructure, will not limit count
		if (resourcesToDescribe.size() > MAX_DESCRIBE_SIZE && !Config.getInstance().getRDMDebugEnabled()) {
			// The message is bound with the resolved project URL.
			throw new RuntimeException(NLS.bind(ServerMessages.ProjectTemplateArchivePostRequest_There_are_too_many_resources_to_be_, projectUrl));
		}
		
		// One describe call covers all filtered URLs, and the map is keyed by URL.
		// determineResourceType also looks up attribute-value node URLs in this map and skips any
		// that are missing.
		Map<String, DescribeResult> descriptionMap = QueryServiceUtil.describe(resourcesToDescribe, null, context, true);
		
		publishStatus(RRSCommandStatus.Running.getI8NName(), 2 * 10);

		// Media type per resource: a described resource with a format entry takes that value; a
		// described resource without one is skipped entirely; an undescribed resource defaults to
		// RDF/XML.
		for(String resourceUrl : resourceUrls) {
			String mediaType = null;
			DescribeResult result = descriptionMap.get(resourceUrl);
			
			if (result != null) {
				DescribeEntry entry = result.getFirstDescribeEntry("format"); //$NON-NLS-1$
				if(entry == null) {
					continue;
				} else {
					mediaType = entry.getValue();
				}
			} else {
				mediaType = HttpContentTypes.RdfXml.getMimeType();
			}
			
			// Takes the last path segment, so ".../ns/abc" gives "abc", and the entry name becomes
			// the type string plus "/abc". Two resources of the same type with the same last
			// segment map to one name, and the later one replaces the earlier.
			String relativeUri = resourceUrl.substring(resourceUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
			// A null type means the resource does not belong in the archive, so no manifest entry
			// is made for it.
			ArchiveResourceType resourceType = determineResourceType(resourceUrl,artifactFormatValues,projectUrl, descriptionMap,context);
			if (resourceType == null) {
				continue;
			}
			
			String fullUri = resourceType + "/" + relativeUri; //$NON-NLS-1$
			// The full resource URL is stored as Resource-Id, and populateJarArchive fetches that
			// URL.
			addManifestEntry(manifest, fullUri, resourceUrl, mediaType, resourceType);	
		}
		return manifest;
	}
	
	/**
	 * Given a list of resources, filter out those that are not needed for the describe query
	 * @param resourceUrls
	 */
	private List<String> getResourcesToDescribe(List<String> resourceUrls, IInternalHttpServiceExecutionContext context) {
		// Returns the described subset of the input, in its original order.
		List<String> requestList = new ArrayList<String>();
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		
		// resources stored in the templates, views, tags, bookmarks, links and folders
		// storage areas are not described
		for (int i = 0; i < resourceUrls.size(); i++) {
			boolean describe = true;
			try {
				// The storage-area URL comes from the registry mapping. Its namespace is the path
				// segment between the last two slashes.
				IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrls.get(i), false);
				String jfsStorageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();
				if (jfsStorageAreaUrl != null) {
					int last = jfsStorageAreaUrl.lastIndexOf("/"); //$NON-NLS-1$
					// Needs a slash that is not the final character. For ".../ns/id", last points
					// at the slash before "id" and secondToLast at the slash before "ns", giving
					// "ns". A URL ending in "/" is not filtered and so gets described.
					if ((last != -1) && (last < jfsStorageAreaUrl.length() -1)) {
						int secondToLast = jfsStorageAreaUrl.lastIndexOf("/", last - 1); //$NON-NLS-1$
						if (secondToLast != -1) {
							String namespace = jfsStorageAreaUrl.substring(secondToLast + 1, last);
							if (RRCConstants.Service.Templates.getNamespace().equals(namespace) ||
								RRCConstants.Service.Views.getNamespace().equals(namespace) ||
								RRCConstants.Service.Tags.getNamespace().equals(namespace) ||
								RRCConstants.Service.Bookmarks.getNamespace().equals(namespace) ||
								RRCConstants.Service.Links.getNamespace().equals(namespace) ||
								RRCConstants.Service.Folders.getNamespace().equals(namespace)) {
								// Resources in these storage areas are not described, so
								// determineResourceType must classify them from their URL segment.
								describe = false;
							} else if (RRCConstants.Service.Resources.getNamespace().equals(namespace)) {
								// If debug is enabled we do not describe resources,
								// otherwise we describe to determine if they are the right content type
								if (Config.getInstance().getRDMDebugEnabled()) {
									// In debug mode resources are left undescribed.
									// determineResourceType then classifies any undescribed
									// resource-area URL as REQUIREMENT without checking its
									// format.
									describe = false;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// an error here will cause this resource to not be filtered
				ProjectTemplateService.logger.error(e);
			}
			// Reached with describe still true whenever the mapping lookup threw or the namespace
			// was not recognised.
			if (describe) {
				requestList.add(resourceUrls.get(i));
			}
		}
		return requestList;
	}
	
	/**
	 * Walks the manifest's named entries. Entries without Resource-Id, which are the directory
	 * markers from addFoldersToManifest, get no jar entry. Order follows the entries map, not
	 * insertion order; Manifest-Index keeps the insertion position.
	 */
	private void populateJarArchive(IProjectTypeSystem projectTypeSystem, JarOutputStream out, Manifest manifest, IInternalHttpServiceExecutionContext context) throws Exception, IOException{
		IResourcesHelper resourcesHelper = context.getService(IResourcesHelper.class);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		byte buffer[] = new byte[ProjectTemplateArchiveHelper.bufferSize];
		Map<String, Attributes> entries = manifest.getEntries();
		
		// Batch size for progress updates. For example, 30 entries give 30/7 = 4, while fewer than
		// 7 entries keep it at 1.
		int numEntries = 1;
		
		if(entries.size() >= 7){
			numEntries = entries.size()/7;
		}
		
		int counter = 0;
		for (Iterator<String> i = entries.keySet().iterator(); i.hasNext();) {
			String key = i.next();
			Attributes attributes = entries.get(key);
			
			String url = attributes.getValue("Resource-Id"); //$NON-NLS-1$
			if(url == null) {
				continue;
			}
			
			// Parses the string written by addManifestEntry, which must match an enum constant
			// name or valueOf throws.
			ArchiveResourceType resourceType = ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); //$NON-NLS-1$
			
			if(ArchiveResourceType.TAG_ASSOCIATIONS.equals(resourceType) ){
				// A tag-association entry stores the requirement's bookmark URL, so it is mapped
				// to the bookmark's storage location before fetching.
				url = BookmarkUtil.getBookmarkStorageLocation(url); // resolve tag association url	
			}
			
			if(ArchiveResourceType.TEMPLATE.equals(resourceType) ){
				// Appended with "?", so ".../x" becomes ".../x?members=true".
				url += "?"+FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM + "=true"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			// The status is not checked here; whatever body comes back is what gets copied into
			// the jar.
			HttpResponse response = httpClient.getResource(url, context.getRequest()); 
			
			try {
				// The entry is named by its manifest key, for example "TAG/abc", so jar paths
				// match the manifest sections.
				JarEntry entry = new JarEntry(key);
				out.putNextEntry(entry);
				
				int nr = -1;
				InputStream in = response.getEntity().getContent();
				
				// Requirement bodies are parsed into an RRM-initialised model with the URL as
				// base. Attribute definitions that the object type does not define are removed,
				// then the model is re-serialised as abbreviated RDF/XML. The rewritten bytes
				// replace the HTTP stream.
				if(ArchiveResourceType.REQUIREMENT.equals(resourceType)) {
					Model model = RRMModel.initialiseRRMModel();
					model.read(in, url);

					resourcesHelper.removeAttributeDefinitionsNotDefinedByObjectType(context, projectTypeSystem, model);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					RDFWriter writer  = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
					writer.write(model, os, "RDF/XML-ABBREV"); //$NON-NLS-1$
					
					in = new ByteArrayInputStream(os.toByteArray());
				}
				
				// Template bodies get the same parse, prune and re-serialise treatment as
				// requirements.
				if(ArchiveResourceType.TEMPLATE.equals(resourceType)) {
					Model model = RRMModel.initialiseRRMModel();
					model.read(in, url);
					resourcesHelper.removeAttributeDefinitionsNotDefinedByObjectType(context, projectTypeSystem, model);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					RDFWriter writer  = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
					writer.write(model, os, "RDF/XML-ABBREV"); //$NON-NLS-1$
					
					in = new ByteArrayInputStream(os.toByteArray());
				}
				
				// Requirement types are pruned of attribute definitions that no longer exist in
				// the project type system, rather than by object type.
				if(ArchiveResourceType.REQUIREMENT_TYPE.equals(resourceType)){
					Model model = RRMModel.initialiseRRMModel();
					model.read(in, url);
					resourcesHelper.removeNonExistentAttributeDefinitions(context, projectTypeSystem, model);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					RDFWriter writer  = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
					writer.write(model, os, "RDF/XML-ABBREV"); //$NON-NLS-1$
					
					in = new ByteArrayInputStream(os.toByteArray());
				}
				
				if(ArchiveResourceType.ATTRIBUTE_DEFINITION.equals(resourceType)){
					Model model = RRMModel.initialiseRRMModel();
					model.read(in, url);
					// The first resource that has an rdf:type is taken as the attribute
					// definition. If there is none, next() throws and the whole archive fails.
					Resource attrDef = model.listResourcesWithProperty(RDF.type).next();
					if (attrDef.hasProperty(RRMType.matchingProperty)) {
						// The matching property is dropped from the stored definition before
						// re-serialising.
						attrDef.removeAll(RRMType.matchingProperty);
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						RDFWriter writer  = model.getWriter("RDF/XML-ABBREV"); //$NON-NLS-1$
						writer.write(model, os, "RDF/XML-ABBREV"); //$NON-NLS-1$
						
						in = new ByteArrayInputStream(os.toByteArray());				
					} else {
						// When the property is absent, the problem is only logged, and the jar
						// entry is still created under its key.
						ProjectTemplateService.logger.error("Attribute definition " + url + " did not contain required attribute " + RRMType.matchingProperty.getLocalName() + 
								".  Resource content not included in template.");
					}
				}
				
				// Copies the current stream through the single buffer shared by all entries.
				while( (nr = in.read(buffer)) != -1) {
					out.write(buffer, 0, nr);
				}
				out.closeEntry();
			}finally{
				if (response != null) {
					// Each response is released after its entry, even when copying fails.
					httpClient.finalizeResponse(response);
				}
			}
			
			// The counter is compared before it is incremented. With numEntries 4, a status is
			// published on every fifth copied entry, each time adding 10. Skipped marker entries
			// do not advance the counter.
			if(counter++ >= numEntries){
				progress += 10;
				publishStatus(RRSCommandStatus.Running.getI8NName(), progress);
				counter = 0;
			}
		}
	}
	
	//Look at the concrete project template (members) to determine the URI's to pack

	private List<String> determineProjectTemplateResources(IProjectTypeSystem projectTypeSystem, String projectUrl, ProjectTemplate template,IInternalHttpServiceExecutionContext context) throws RRSException{
		// List order: requirements each followed by their public bookmark, then folders, tags,
		// types, wrapped resources, views, templates, link types and links. Duplicates are not
		// removed.
		List<String> resources = new ArrayList<String>();
		try {
			// Each content flag on the template gates one query. An absent flag means that kind of
			// content is never looked up.
			List<Property> members = template.getContents();
			
		
			List<Result> allResults = new ArrayList<Result>();
			//Process Folders
			if(members.contains(RRMProjectTemplates.hasFolders)){
				// Every query is restricted to the resolved project through jazz:resourceContext.
				// This one selects the project's folder-storage members.
				QueryResults results = QueryServiceUtil.query("dc:isPartOf=<"+ Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Folders.getName()+ "> and jazz:resourceContext=<"+projectUrl+">", new String[] {"dc:format"}, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

				allResults.addAll(results.getResults());
				
			}
			
			//Process Tags
			if(members.contains(RRMProjectTemplates.hasTags)){
				// Only tags with public scope are included.
				QueryResults results = QueryServiceUtil.query("dc:isPartOf=<"+ Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Tags.getName()+ "> and jazz:resourceContext=<"+projectUrl+"> and nav:scope=\"public\"", new String[] {"dc:format"}, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

				allResults.addAll(results.getResults());
				
			}
			
			//Capture the AttributeDefintions, AttributeTypes, ObjectTypes
			if(members.contains(RRMProjectTemplates.hasRequirementTypes)){
				
				String typeStorageArea = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName();  //$NON-NLS-1$
				String query = makeTypesQuery(typeStorageArea,projectUrl);
				// The SPARQL query from makeTypesQuery returns object types, attribute types and
				// attribute definitions, but no link types.
				QueryResults results = QueryServiceUtil.querySparql(query, context, true);

				
				allResults.addAll(results.getResults());
			}
			
			if(members.contains(RRMProjectTemplates.hasRequirements)){
				//Determine the Artifact Formats (out-of-the-box and custom)
				
				Resource artifactFormat = null;
				try {
					artifactFormat = projectTypeSystem.getWellKnownAttributeDefinition(WellKnownAttributeDefinition.ArtifactFormat, context);
				} catch (Exception e) {
					log.error(e);
					// A failed lookup of the artifact-format definition aborts the whole archive.
					throw new RuntimeException(e);
				}
				String artifactFormatUrl = artifactFormat.getURI();
				
				List<String> artifactFormatValues = getWellKnownFormats(context, projectTypeSystem);

				// Selects resources whose artifact-format attribute has one of the well-known
				// format URIs.
				String query = makeResourcesQuery(artifactFormatUrl, artifactFormatValues.toArray(new String[0]),projectUrl);
				QueryResults results = QueryServiceUtil.querySparql(query, context, true);
				
				// also capture the public bookmark of each requirement
				for(Result result : results.getResults()) {
					String s = result.getBindingByName("resource").getUri(); //$NON-NLS-1$
					resources.add(s);
					// Returns null when the requirement has no public bookmark.
					String url = BookmarkUtil.getBookmarkUrl(s, Scope.PUBLIC, context);

					// only add the bookmark when one exists
					if (url != null) {
						resources.add(BookmarkUtil.getBookmarkFrontsideLocation(url));
					}
				}
				
				
				//Process other resources that may exist
				QueryResults wrappedResourceResults = QueryServiceUtil.query("dc:isPartOf=<"+ Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.WrappedResources.getName()+ "> and jazz:resourceContext=<"+projectUrl+">", null, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				
				// Wrapped resources are gathered only when requirements are part of the template.
				allResults.addAll(wrappedResourceResults.getResults());
				
			}
			
			//Process Views
			if(members.contains(RRMProjectTemplates.hasViews)){
				// Views are matched by rdf:type rather than storage area, and only public ones are
				// included.
				QueryResults results = QueryServiceUtil.query("rdf:type=<"+ XmlNamespaces.RRS30.getURL() + "View> and jazz:resourceContext=<"+projectUrl+"> and nav:scope=\"public\"", null, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

				allResults.addAll(results.getResults());
			
			}
			
			//Process Templates
			if(members.contains(RRMProjectTemplates.hasTemplates)){
				// Template-storage members, with the RRS_graph property requested.
				QueryResults results = QueryServiceUtil.query("dc:isPartOf=<"+ Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Templates.getName()+ "> and jazz:resourceContext=<"+projectUrl+">", new String[] {"RRS_graph"}, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				allResults.addAll(results.getResults());
			}

			//Process Link Types
			if(members.contains(RRMProjectTemplates.hasLinkTypes)){
				// Link types live in the types storage area but are selected here by rdf:type.
				// makeTypesQuery excludes LinkType, so the two queries do not overlap.
				QueryResults results = QueryServiceUtil.query("dc:isPartOf=<"+ Config.getInstance().getRDMFrontSideURL() + "/" 
						+ RRCConstants.Service.Types.getName()+ "> and jazz:resourceContext=<"+projectUrl+">"
						+ " and rdf:type = <" +  RRMType.RmType.LinkType.getResource() + ">", new String[] {"dc:format"}, null, context, true);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				allResults.addAll(results.getResults());
				
			}
			
			//Process Links
			if(members.contains(RRMProjectTemplates.hasLinks)){
				String linkStorageArea = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();  //$NON-NLS-1$
				String query = makeLinksQuery(linkStorageArea, projectUrl);
				
				// The links SPARQL query is scoped to the links storage area and the project.
				QueryResults results = QueryServiceUtil.querySparql(query, context, true);

				allResults.addAll(results.getResults());
			}
			
			//Need to construct the Resources by extracting 
			//the "resource" URI binding for each of the results
			for(Result result : allResults) {
				// Each collected result is expected to bind "resource".
				String s = result.getBindingByName("resource").getUri(); //$NON-NLS-1$
				resources.add(s);
			}
		
		} catch (Exception e) {
			log.error(e);
			// Any failure while querying becomes a RuntimeException.
			throw new RuntimeException(e);
		}
		
		return resources;
	}
	
	/**
	 * Builds the requirements query. For formats {A, B}, the value constraint is "{ ?RRC_NODE_1
	 * rdf:value <A> } UNION { ?RRC_NODE_1 rdf:value <B> }". An empty array adds no value
	 * constraint at all. URLs are inserted verbatim between angle brackets.
	 */
	private String makeResourcesQuery(String artifactFormatsUrl,String[] artifactFormatValues, String resourceContext) {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");  //$NON-NLS-1$
		buffer.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");  //$NON-NLS-1$
		buffer.append("SELECT ?resource \n");  //$NON-NLS-1$
		buffer.append("WHERE {\n");  //$NON-NLS-1$
		buffer.append("    ?resource rm:hasAttrVal ?RRC_NODE_1 .\n");  //$NON-NLS-1$
		buffer.append("    ?RRC_NODE_1 rm:hasAttrDef <");  //$NON-NLS-1$
		buffer.append(artifactFormatsUrl);  
		buffer.append("> .\n"); //$NON-NLS-1$
		
		for(int i = 0; i < artifactFormatValues.length; i++){
			if(i > 0){
				buffer.append("    UNION \n"); //$NON-NLS-1$
			}
			buffer.append("    { \n"); //$NON-NLS-1$
			buffer.append("       ?RRC_NODE_1 rdf:value <");  //$NON-NLS-1$ 
			buffer.append(artifactFormatValues[i]);  
			buffer.append("> \n"); //$NON-NLS-1$ 
			buffer.append("    } \n"); //$NON-NLS-1$
		}
		
		buffer.append("    ?resource jazz:resourceContext <");  //$NON-NLS-1$
		buffer.append(resourceContext);  
		buffer.append("> .\n"); //$NON-NLS-1$
		// Also requires the resource's rm:ofType to be typed as ObjectType.
		buffer.append("    ?resource rm:ofType ?o .\n"); //$NON-NLS-1$
		buffer.append("    ?o rdf:type <http://www.ibm.com/xmlns/rdm/rdf/ObjectType> .\n"); //$NON-NLS-1$
		
		buffer.append("}\n"); //$NON-NLS-1$
		return buffer.toString();
	}
	
	/**
	 * Both branches of this query require the types storage area, the project context and a
	 * dc:format value.
	 */
	private String makeTypesQuery(String typeStorageUrl, String resourceContext) {
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");  //$NON-NLS-1$
		buffer.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX dc: <http://purl.org/dc/terms/>\n");  //$NON-NLS-1$
		
		buffer.append("SELECT ?resource \n");  //$NON-NLS-1$
		buffer.append("WHERE\n");  //$NON-NLS-1$
		buffer.append("{   \n");  //$NON-NLS-1$
		buffer.append("  {\n");  //$NON-NLS-1$
		
		// The first branch returns ObjectTypes and AttributeTypes,
		// the second branch returns AttributeDefinitions whose range is an AttributeType.
		buffer.append("       ?resource dc:isPartOf <");  //$NON-NLS-1$
		buffer.append(typeStorageUrl);  
		buffer.append("> .\n"); //$NON-NLS-1$
		buffer.append("       ?resource jazz:resourceContext <");  //$NON-NLS-1$
		buffer.append(resourceContext);  
		buffer.append("> .\n"); //$NON-NLS-1$
		
		buffer.append("       ?resource rdf:type ?type .\n");  //$NON-NLS-1$
		buffer.append("       ?resource dc:format ?format .\n"); //$NON-NLS-1$
		buffer.append("       FILTER ( ?type != <http://www.ibm.com/xmlns/rdm/rdf/LinkType> && ");  //$NON-NLS-1$
		buffer.append("(?type = <http://www.ibm.com/xmlns/rdm/rdf/ObjectType>\n"); //$NON-NLS-1$
		buffer.append("          || ?type = <http://www.ibm.com/xmlns/rdm/rdf/AttributeType> ))\n"); //$NON-NLS-1$
		buffer.append("    } UNION {\n"); //$NON-NLS-1$
		buffer.append("       ?resource dc:isPartOf <");  //$NON-NLS-1$
		buffer.append(typeStorageUrl);  
		buffer.append("> .\n"); //$NON-NLS-1$
		buffer.append("       ?resource jazz:resourceContext <");  //$NON-NLS-1$
		buffer.append(resourceContext);  
		buffer.append("> .\n"); //$NON-NLS-1$
			
		buffer.append("       ?resource rdf:type ?type .\n");  //$NON-NLS-1$
		buffer.append("       ?resource rm:range ?a .\n");  //$NON-NLS-1$
		buffer.append("       ?a        rdf:type <http://www.ibm.com/xmlns/rdm/rdf/AttributeType> .\n"); //$NON-NLS-1$
		buffer.append("       ?resource dc:format ?format .\n"); //$NON-NLS-1$
		// The second branch keeps only AttributeDefinitions whose rm:range is an AttributeType.
		buffer.append("       FILTER ( ?type != <http://www.ibm.com/xmlns/rdm/rdf/LinkType> && ?type = <http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>)\n"); //$NON-NLS-1$
		buffer.append("    }\n"); //$NON-NLS-1$
		
		buffer.append("}\n"); //$NON-NLS-1$
		return buffer.toString();
	}
	
	
	//The query returns Links whose rdf:subject, rdf:object and rdf:predicate are typed
	//OR whose rdf:predicate is owl:sameAs <http://www.ibm.com/xmlns/rdm/types/External> and
	//whose rdf:subject is typed
	private String makeLinksQuery(String linkStorageUrl, String resourceContext){
		// Both branches require the links storage area and the project context. The second branch
		// needs neither a typed object nor a dc:format.
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");  //$NON-NLS-1$
		buffer.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX dc: <http://purl.org/dc/terms/>\n");  //$NON-NLS-1$
		buffer.append("PREFIX owl: <http://www.w3.org/2002/07/owl#>\n");  //$NON-NLS-1$
		
		buffer.append("SELECT ?resource \n");  //$NON-NLS-1$
		buffer.append("WHERE {\n");  //$NON-NLS-1$
		buffer.append(" {\n");  //$NON-NLS-1$
		buffer.append("      ?resource dc:isPartOf <");  //$NON-NLS-1$
		buffer.append(linkStorageUrl);  
		buffer.append("> .\n"); //$NON-NLS-1$
		buffer.append("\t    ?resource jazz:resourceContext <");  //$NON-NLS-1$
		buffer.append(resourceContext);  
		buffer.append("> .\n");  //$NON-NLS-1$
		buffer.append("\t    ?resource rdf:subject ?subject .\n");  //$NON-NLS-1$
		buffer.append("\t    ?subject  rdf:type ?subjectType .\n");  //$NON-NLS-1$
	
		buffer.append("\t    ?resource rdf:object ?object .\n");  //$NON-NLS-1$
		buffer.append("\t    ?object   rdf:type ?objectType .\n");  //$NON-NLS-1$
		
		buffer.append("\t    ?resource rdf:predicate ?predicate .\n");  //$NON-NLS-1$
		buffer.append("\t    ?predicate  rdf:type ?predicateType .\n");  //$NON-NLS-1$
		buffer.append("\t    ?resource dc:format ?format .\n"); //$NON-NLS-1$
		buffer.append("} UNION { \n");  //$NON-NLS-1$
		buffer.append("      ?resource dc:isPartOf <");  //$NON-NLS-1$
		buffer.append(linkStorageUrl);  
		buffer.append("> .\n"); //$NON-NLS-1$
		buffer.append("\t    ?resource jazz:resourceContext <");  //$NON-NLS-1$
		buffer.append(resourceContext);  
		buffer.append("> .\n");  //$NON-NLS-1$
	
		buffer.append("\t    ?resource rdf:subject ?subject .\n");  //$NON-NLS-1$
		buffer.append("\t    ?subject  rdf:type ?subjectType .\n");  //$NON-NLS-1$
		
		buffer.append("\t    ?resource rdf:predicate ?predicate .\n");  //$NON-NLS-1$
		buffer.append("\t    ?predicate owl:sameAs <http://www.ibm.com/xmlns/rdm/types/External> .\n"); //$NON-NLS-1$
		buffer.append(" }\n"); //$NON-NLS-1$
		buffer.append("}\n"); //$NON-NLS-1$
		
		return buffer.toString();
	}
	
	/**
	 * Returns one URI per ArtifactFormats constant, in declaration order. Any failed lookup aborts
	 * through a RuntimeException. It is called once while collecting resources and again while
	 * building the manifest.
	 */
	private List<String> getWellKnownFormats(IInternalHttpServiceExecutionContext context,IProjectTypeSystem projectTypeSystem) throws IOException {
		List<String> artifactFormatValues = new ArrayList<String>();
		
		for (ArtifactFormats format : ArtifactFormats.values()) {
			Resource artifactFormat = null;
			try {
				artifactFormat = projectTypeSystem.getWellKnownArtifactFormat(format, context);
			} catch (Exception e) {
				log.error(e);
				throw new RuntimeException(e);
			}
			artifactFormatValues.add(artifactFormat.getURI());
		}
		return artifactFormatValues;
	}
	
	/**
	 * Returns null for anything it does not recognise, and createManifest then leaves that
	 * resource out.
	 */
	private ArchiveResourceType determineResourceType(String resourceUrl, List<String> artifactFormatValues, String projectUrl, Map<String, DescribeResult> descriptionMap, IInternalHttpServiceExecutionContext context) {
		DescribeResult result = descriptionMap.get(resourceUrl);
		DescribeEntry entry = null;
		if (result != null) {
			// When a describe result exists, its isPartOf entry is preferred over parsing the
			// resource URL.
			entry = result.getFirstDescribeEntry("isPartOf"); //$NON-NLS-1$
		}
		ArchiveResourceType type = null;
		
		String archiveType = null;
		if (entry != null) {
			String isPartOfUrl = entry.getValue();
			// Takes the last segment of the isPartOf URL, so ".../x/ns" gives "ns".
			archiveType = isPartOfUrl.substring(isPartOfUrl.lastIndexOf("/")+1); //$NON-NLS-1$
		} else {
			// without a description, take the namespace segment from the resource URL
		
			int last = resourceUrl.lastIndexOf("/"); //$NON-NLS-1$
			// For ".../ns/id" this yields "ns". A URL ending in "/" or holding a single slash
			// leaves archiveType null, and so yields a null type.
			if ((last != -1) && (last < resourceUrl.length() -1)) {
				int secondToLast = resourceUrl.lastIndexOf("/", last - 1); //$NON-NLS-1$
				if (secondToLast != -1) {
					String namespace = resourceUrl.substring(secondToLast + 1, last);
					archiveType = namespace;
				}
			}
		}
		
		if (archiveType != null) {
			// Types are told apart by their described rdf type. A sameAs entry selects the
			// WELL_KNOWN variant of each kind. A type matching none of the four leaves the result
			// null.
			if(RRCConstants.Service.Types.getName().equals(archiveType)) {// types
				String typeValue = result.getFirstDescribeEntry("type").getValue(); //$NON-NLS-1$
				DescribeEntry lmEntry = result.getFirstDescribeEntry("sameAs"); //$NON-NLS-1$
				
				if(RRMType.RmType.AttributeType.getResource().getURI().equals(typeValue)) { // attribute type
					type = lmEntry == null ? ArchiveResourceType.ATTRIBUTE_TYPE : ArchiveResourceType.ATTRIBUTE_TYPE_WELL_KNOWN;
				} else if(RRMType.RmType.AttributeDefinition.getResource().getURI().equals(typeValue)) { // attribute definition
					type = lmEntry == null ? ArchiveResourceType.ATTRIBUTE_DEFINITION : ArchiveResourceType.ATTRIBUTE_DEFINITION_WELL_KNOWN;
				} else if(RRMType.RmType.ObjectType.getResource().getURI().equals(typeValue)) { // requirement type
					type = lmEntry == null ? ArchiveResourceType.REQUIREMENT_TYPE : ArchiveResourceType.REQUIREMENT_TYPE_WELL_KNOWN;
				} else if(RRMType.RmType.LinkType.getResource().getURI().equals(typeValue)) { // link type
					type = lmEntry == null ? ArchiveResourceType.LINK_TYPE : ArchiveResourceType.LINK_TYPE_WELL_KNOWN;
				}
			} else if (RRCConstants.Service.Bookmarks.getName().equals(archiveType)) { // tag associations
				type = ArchiveResourceType.TAG_ASSOCIATIONS;
			} else if (RRCConstants.Service.Views.getName().equals(archiveType)) { // views
				type = ArchiveResourceType.VIEW;
			} else if (RRCConstants.Service.Templates.getName().equals(archiveType)) { // templates
				type = ArchiveResourceType.TEMPLATE;
			} else if (RRCConstants.Service.Folders.getName().equals(archiveType)){
				// The project id is the last segment of the project URL. A folder URL ending with
				// it is the root folder; for example, project ".../p1" and folder ".../f/p1" give
				// ROOT_FOLDER.
				String projectId = projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
				if (resourceUrl.endsWith(projectId))
					type = ArchiveResourceType.ROOT_FOLDER;
				else 
					type = ArchiveResourceType.FOLDER; // folders
			} else if (RRCConstants.Service.Tags.getName().equals(archiveType)) { // tags
				type = ArchiveResourceType.TAG;
			} else if (RRCConstants.Service.Resources.getName().equals(archiveType)){
				// This pairs with getResourcesToDescribe, which skips describing resources in
				// debug mode.
				if (result == null && Config.getInstance().getRDMDebugEnabled()){
					// if we did not describe the resource (returns result == null)
					// and we are using debug infrastructure
					// process it as a requirement
					type = ArchiveResourceType.REQUIREMENT;
				} else {
					// A described resource counts as a requirement only if one of its
					// attribute-value nodes, found in descriptionMap, has a value among the
					// artifact-format URIs. The first match wins. With no match the type stays
					// null and the resource is excluded.
					DescribeEntry[] entries = result.getDescribeEntries("hasAttrVal"); //$NON-NLS-1$
					if(entries != null) {						
						for(DescribeEntry e : entries) {
							String nodeRef = e.getValue();
							DescribeResult nodeResult = descriptionMap.get(nodeRef);
							if (nodeResult == null) {
								continue;
							}
							try{
								DescribeEntry descriptionEntry = nodeResult.getFirstDescribeEntry("value"); //$NON-NLS-1$
								if(descriptionEntry != null) {
									String val = descriptionEntry.getValue();
									if(artifactFormatValues.contains(val)) {
										type = ArchiveResourceType.REQUIREMENT;
										break;
									}
								}
							}catch(Exception ex){
								log.error(ex);
								// A failure reading a node's value aborts the whole archive.
								throw new RuntimeException(ex);
							}
						}
					}
				}
			} else if (RRCConstants.Service.Links.getName().equals(archiveType)){
				type = ArchiveResourceType.LINK;
			} else if(RRCConstants.Service.WrappedResources.getName().equals(archiveType)){
				type = ArchiveResourceType.WRAPPED_RESOURCE;
			}
		}
		
		return type;
	}
	
	
	/**
	 * For each content flag, adds a marker entry named only by the type string and carrying no
	 * Resource-Id, so populateJarArchive skips it. The requirement-types flag adds three markers.
	 */
	private void addFoldersToManifest(Manifest manifest, ProjectTemplate template) {
		List<Property> members = template.getContents();
		if (members.contains(RRMProjectTemplates.hasFolders)){ // folders
			addManifestEntry(manifest, ArchiveResourceType.FOLDER.toString(), null, null, null);
		}
		if (members.contains(RRMProjectTemplates.hasRequirementTypes)) { // attribute types, attribute definitions, object types
			addManifestEntry(manifest, ArchiveResourceType.ATTRIBUTE_TYPE.toString(), null, null, null);
			addManifestEntry(manifest, ArchiveResourceType.ATTRIBUTE_DEFINITION.toString(), null, null, null);
			addManifestEntry(manifest, ArchiveResourceType.REQUIREMENT_TYPE.toString(), null, null, null);
		}
		if (members.contains(RRMProjectTemplates.hasRequirements)){
			addManifestEntry(manifest, ArchiveResourceType.REQUIREMENT.toString(), null, null, null);
		}
		if (members.contains(RRMProjectTemplates.hasTags)){
			addManifestEntry(manifest, ArchiveResourceType.TAG.toString(), null, null, null);

		}
		if(members.contains(RRMProjectTemplates.hasTemplates)){
			addManifestEntry(manifest, ArchiveResourceType.TEMPLATE.toString(), null, null, null);
		}
		if(members.contains(RRMProjectTemplates.hasLinks)){
			addManifestEntry(manifest, ArchiveResourceType.LINK.toString(), null, null, null);
		}
		if(members.contains(RRMProjectTemplates.hasLinkTypes)){
			addManifestEntry(manifest, ArchiveResourceType.LINK_TYPE.toString(), null, null, null);		}
		if(members.contains(RRMProjectTemplates.hasViews)){
			addManifestEntry(manifest, ArchiveResourceType.VIEW.toString(), null, null, null);
		}
	}
	/**
	 * Manifest-Index is the entry count before insertion, so the first entry gets 0 and the next
	 * gets 1. createManifest passes the full resource URL as relativeUri; the markers pass null
	 * for everything after the name.
	 */
	private void addManifestEntry(Manifest manifest, String name, String relativeUri, String mediaType, ArchiveResourceType resourceType) {
		Attributes attribs = new Attributes();
		if (relativeUri != null)
			attribs.putValue("Resource-Id", relativeUri); //$NON-NLS-1$
		if (mediaType != null)
			attribs.putValue("Content-Type", mediaType); //$NON-NLS-1$
		attribs.putValue("Manifest-Index", String.valueOf(manifest.getEntries().size()));
		if (resourceType != null) {
			attribs.putValue("Resource-Type", resourceType.toString()); //$NON-NLS-1$
			attribs.putValue("Directory", resourceType.toString()); //$NON-NLS-1$
		}
		// Putting an existing name replaces that entry without increasing the count.
		manifest.getEntries().put(name, attribs);


	}	
}
