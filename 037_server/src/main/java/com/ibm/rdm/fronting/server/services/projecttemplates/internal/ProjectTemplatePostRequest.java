/*
 * Applies a project template archive (a JAR whose entries carry Resource-Type and Resource-Id
 * attributes) to an empty project in answer to a POST. preValidate must run before execute: it
 * reads the target project from the RDF request body, checks that the project is valid and holds
 * no artifacts, starts progress tracking and confirms the template is reachable with HEAD.
 * applyProjectTemplate then scans the archive bytes once per phase, creating resources in
 * dependency order. manifestToStubMapping records archive id to new URL and is what the
 * ResourceFixer implementations use to rewrite references, so later phases rely on earlier ones
 * having filled it. Errors and warnings gather in two lists that publishFinishedStatus reports as
 * the final status.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.projecttemplates.ProjectTemplate;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.process.internal.WellKnownTypeUtil;
import com.ibm.rdm.fronting.server.services.projecttemplates.ProjectTemplateService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateArchiveHelper.ArchiveResourceType;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPutRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceServiceInternal;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Request command whose fields carry state from preValidate into execute. The progress, error and
 * warning state is kept per instance, so one instance serves one template application.
 */
public class ProjectTemplatePostRequest extends RRSPostRequest {

	/** Non-translatable OK status. */
	private static final String STATUS_OK = "OK"; //$NON-NLS-1$
	/** Non-translatable error status. */
	private static final String STATUS_ERROR = "ERROR"; //$NON-NLS-1$
	/** Non-translatable warning status. */
	private static final String STATUS_WARNING = "WARNING"; //$NON-NLS-1$

	private static Log logger = LogFactory.getLog(ProjectTemplatePostRequest.class);
	
	/**
	 * Target project, read from the request body in preValidate. applyProjectTemplate,
	 * ensureArtifactAttributesAreValid and removeSystemPropertiesInOrderToUpdate use it to reach
	 * the project's type system.
	 */
	private String projectUrl;
	/**
	 * URI of the template being applied, taken from the request URI in preValidate and passed to
	 * applyProjectTemplate by execute.
	 */
	private String templateUrl;
	/**
	 * Member URL that removeMemberFromProject deletes. It stays null, and no deletion happens,
	 * unless setMemberToRemove is called before execute.
	 */
	private String memberToRemove = null;
	/**
	 * Guard so the member is deleted at most once. removeMemberFromProject is reached both near
	 * the end of applyProjectTemplate and from the finally block in execute.
	 */
	private boolean memberRemoved = false;
	
	/** The template being applied. */
	private ProjectTemplate projectTemplate = null;

	/**
	 * Messages that publishFinishedStatus reports. One or more entries makes the completion status
	 * ERROR, whatever the warnings hold.
	 */
	private List<String> templateErrors = new ArrayList<String>();
	/**
	 * Non-fatal messages. They give a WARNING completion status only when templateErrors is empty.
	 */
	private List<String> templateWarnings = new ArrayList<String>();

	/**
	 * Strategy used by importResources and updateStubs to rewrite one parsed archive resource
	 * before it is sent to the server. Implementations edit statements in place through the
	 * mapping; the returned model is the one that gets posted, so a fixer may also hand back a new
	 * model.
	 */
	interface ResourceFixer
	{
		Model fixResource(String resourceUrl, Model model, Resource resource, Map<String, String> manifestToStubMapping);
	}
	
	/**
     * If resources contain links to other internal resources, they need to be fixed up to point 
     * to the newly created stub resources.
	 * Links only: Steps are:
	 * 1. Update rdf:subject/rdf:object/rdf:predicate properties to point at the correct 
	 * resources and for the requirement type and all attributes and urls to point at the 
	 * correct attribute, etc.
	 */
	private final class LinkResourceFixer implements ResourceFixer {
		/**
		 * Archive URLs of enumerated attribute types, plus attribute definitions added in step 3.
		 * The list is shared by reference with the list applyProjectTemplate builds.
		 */
		private final List<String> enumTypes;					
		
		private LinkResourceFixer(List<String> enumTypes) {
			super();
			this.enumTypes = enumTypes;
		}


		/**
		 * Attribute values and ofType are handled first by updateTypeAndAttributes, which also
		 * drops system attribute values. The reified subject, predicate and object are then
		 * remapped by exact lookup in the mapping. Literal objects and URIs missing from the
		 * mapping stay as they are.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource linkResource, Map<String, String> manifestToStubMapping)
		{
			model = updateTypeAndAttributes(manifestToStubMapping, enumTypes, null, resourceUrl, model, linkResource);
			if (linkResource.hasProperty(RDF.subject)) {
				updatePropertyUri(manifestToStubMapping, model, linkResource.getProperty(RDF.subject));
			}						
			if (linkResource.hasProperty(RDF.predicate)) {
				updatePropertyUri(manifestToStubMapping, model, linkResource.getProperty(RDF.predicate));
			}						
			if (linkResource.hasProperty(RDF.object)) {
				updatePropertyUri(manifestToStubMapping, model, linkResource.getProperty(RDF.object));
			}						
			return model;
		}
	}


	/**
     * If resources contain links to other internal resources, they need to be fixed up to point 
     * to the newly created stub resources.
	 * Artifact Templates only: Steps are:
	 *  1. Update all urls for rrm:ofType and dc:source to point at the correct requirement types
	 *  2. Update rrr:artifactFormat url to point at correct requirement type's attributes
	 *  3. Recursively apply Link template and Artifact template fixers
	 */
	private final class ArtifactTemplateResourceFixer implements ResourceFixer {
		private final List<String> enumTypes;						
		
		private ArtifactTemplateResourceFixer(List<String> enumTypes) {
			super();
			this.enumTypes = enumTypes;
		}
		

		/**
		 * Only ofType and dc:source go through determineManifestMapping (relative to the template
		 * id, absolute result); artifact format values keep any fragment or query. Nested link and
		 * artifact templates found anywhere in the same model are then fixed as well.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource templateResource, Map<String, String> manifestToStubMapping)
		{
			//fix ofType requirement types
			StmtIterator ofTypeIterator = templateResource.listProperties(RRMRequirements.ofType);
			// Each statement list is snapshotted with toList before changeObject replaces
			// statements, because changing the model while a live Jena iterator runs over it is
			// not allowed.
			if (ofTypeIterator != null) {
				 List<Statement> statements = ofTypeIterator.toList();
				 for (Statement typeStatement : statements) {
			        RDFNode typeNode = typeStatement.getObject();
			        String typeUrl = typeNode.asNode().getURI();
					String newUrl = determineManifestMapping(manifestToStubMapping, typeUrl, resourceUrl, RelativeUriHelper.getRequirementUrl(), false);
					if (newUrl != null) {
						typeStatement.changeObject(model.createResource(newUrl));
					}
				 }
			}
			//fix dc:source requirement types
			StmtIterator dcSourceiterator = templateResource.listProperties(DCTerms.source);
			if (dcSourceiterator != null) {
				 List<Statement> statements = dcSourceiterator.toList();
				 for (Statement typeStatement : statements) {
			        RDFNode typeNode = typeStatement.getObject();
			        String typeUrl = typeNode.asNode().getURI();
					String newUrl = determineManifestMapping(manifestToStubMapping, typeUrl, resourceUrl, RelativeUriHelper.getRequirementUrl(), false);
					if (newUrl != null) {
						typeStatement.changeObject(model.createResource(newUrl));
					}
				 }
			}
			
			// Artifact format references are matched on the predicate formed from the
			// ArtifactFormat type's namespace. Each one is rewritten by
			// updateResourcePropertyUriWithFragment, so a suffix such as "#fmt" survives the
			// remap.
			StmtIterator artifactFormatIterator = templateResource.listProperties(templateResource.getModel().createProperty(RRMType.WellKnownTypes.ArtifactFormat.getNamespace()));
			if (artifactFormatIterator != null) {
				 List<Statement> statements = artifactFormatIterator.toList();
				 for (Statement typeStatement : statements) {
					 updateResourcePropertyUriWithFragment(manifestToStubMapping, model, typeStatement);
				 }
			}
			
			
			//Recursively apply Link template and Artifact template fixers
			ResIterator listTemplateLinkResources = model.listResourcesWithProperty(RDF.type, RRS30.OutLinkTemplateClass);
			while (listTemplateLinkResources.hasNext()) {
				new LinkResourceFixer(enumTypes).fixResource(resourceUrl, model, listTemplateLinkResources.next(), manifestToStubMapping);
			}
			
			ResIterator listTemplateArtifactResources = model.listResourcesWithProperty(RDF.type, RRS30.ArtifactTemplateClass);
			while (listTemplateArtifactResources.hasNext()) {
				// Artifact templates get the full artifact treatment: system properties removed
				// and collection members remapped. The null oldResourceUrl marks this as a
				// non-update.
				model = new ArtifactResourceFixer(enumTypes, null).fixResource(resourceUrl, model, listTemplateArtifactResources.next(), manifestToStubMapping);
			}			
			
			return model;
		}
	}

	/**
     * If artifacts contain links to other internal resources, they need to be fixed up to point 
     * to the newly created stub resources.
	 * Artifacts only: Steps are: 1. Update the requirement type and all attributes and urls 
	 * to point at the correct attribute, etc.
	 * 2. Remove system properties from the original requirements so they can be 
	 * stored/updated/etc. in the new system
	 * 3. Set collection urls correctly.
	 */
	private final class ArtifactResourceFixer implements ResourceFixer {
		private final List<String> enumTypes;
		private final String oldResourceUrl; //this is only set when updating existing requirements				

		private ArtifactResourceFixer(List<String> enumTypes, String oldResourceUrl) {
			super();
			this.enumTypes = enumTypes;
			this.oldResourceUrl = oldResourceUrl;
		}
		

		/**
		 * Three steps run in order. Type and attribute references are remapped first. The system
		 * properties that RequirementPutRequest lists are then dropped. Last, the rrm collection
		 * artifact members are remapped by exact URI lookup. The returned model is what
		 * updateStubs sends with PUT.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource requirementResource, Map<String, String> manifestToStubMapping)
		{
			model = updateTypeAndAttributes(manifestToStubMapping, enumTypes, oldResourceUrl, resourceUrl, model, requirementResource);
            // remove old system properties from the original requirement stmts
			for (Property systemProperty : RequirementPutRequest.knownSystemProperties) {
            	if (requirementResource.hasProperty(systemProperty)) {
            		model.remove(requirementResource.getProperty(systemProperty));
            	}
            }
			
		    //fix collection urls
		    StmtIterator listProperties = requirementResource.listProperties(RRMCollection.artifact);
	        // Snapshotting with toList lets updatePropertyUri replace statements without
	        // disturbing the iteration.
	        for(Statement statement : listProperties.toList()){ 
					updatePropertyUri(manifestToStubMapping, model, statement); 
	        }   

			return model;
		}
	}

	/**
     * If resources contain links to other internal resources, they need to be fixed up to point 
     * to the newly created stub resources.
	 * Views: For these, go through and search for any URIs in the resource 
	 * model and update any urls we find
	 */
	private final class AllURIResourceFixer implements ResourceFixer {

		/**
		 * The scan covers every statement in the model, not only those of the given resource.
		 * Statements whose object is a URI resource are collected first and changed afterwards,
		 * because changeObject alters the model being iterated.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource linkResource, Map<String, String> manifestToStubMapping)
		{
			StmtIterator listStatements = model.listStatements();
			List<Statement> statementsToModify = new ArrayList<Statement>();
			while (listStatements.hasNext()) {
				Statement next = listStatements.next();
				if (next.getObject().isURIResource()) {
					statementsToModify.add(next);
				}
			}
			for (Statement stmt : statementsToModify) {
				// Each URI is rewritten keeping its query or fragment; unmapped URIs stay as they
				// are.
				updateResourcePropertyUriWithFragment(manifestToStubMapping, model, stmt);
			}
			return model;
		}
	}

	/**
     * If resources contain links to other internal resources, they need to be fixed up to point 
     * to the newly created stub resources.
	 * Requirement/Link types: Steps are:
	 * 1. Point the attributes of each type at the newly created attribute definitions.
	 * 2. Update the default format and the attribute ordering.
	 */
	private final class ObjectTypeResourceFixer implements ResourceFixer {
		
		/**
		 * Used for both requirement types and link types, in step 4, after the attribute
		 * definitions and types they refer to have been mapped.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource resource, Map<String, String> manifestToStubMapping)
		{
			return fixAttributes(resourceUrl, model, resource, manifestToStubMapping);
		}


		/**
		 * Builds its result in four steps. It remaps hasAttribute and hasSystemAttribute targets
		 * to the new attribute definitions, remaps the default format keeping its fragment, and
		 * rewrites the comma-separated attribute ordering list. Unmapped references are left as
		 * written.
		 */
		private Model fixAttributes(String resourceUrl, Model model, Resource resource, Map<String, String> manifestToStubMapping) 
		{
			
			// Changes are held in a map and applied after iteration, since changeObject replaces
			// statements in the model being listed.
			Map<Statement, String> changes = new HashMap<Statement,String>();
			
			Property[] attributesProperties = {RRMType.hasAttribute, RRMType.hasSystemAttribute};
			
			for (Property attributeProperty : attributesProperties)
			{
				StmtIterator listProperties = resource.listProperties(attributeProperty);
				while (listProperties.hasNext()) {
					Statement statement = listProperties.nextStatement();
					// The object's string form is turned into the full archive URI that the
					// mapping is keyed by before the lookup. Only mapped attributes are recorded
					// for change.
					String attributeURL = statement.getObject().toString();
					String fixedAttributeFullUri = ProjectTemplateArchiveHelper.getInstance().fixRelativeTypeUri(attributeURL,resourceUrl);
					
					String newTypeUrl = manifestToStubMapping.get(fixedAttributeFullUri);
					if (newTypeUrl != null)
					{
						changes.put(statement, newTypeUrl);
					}
				}
			}
			
			for (Statement statement : changes.keySet())
			{
				statement.changeObject(model.createResource(changes.get(statement)));
			}
					
			// getProperty returns a single statement, so one defaultFormat value is remapped.
			if (resource.hasProperty(RRMType.defaultFormat))
			{
				Statement prop = resource.getProperty(RRMType.defaultFormat);
				updateResourcePropertyUriWithFragment(manifestToStubMapping, model, prop);
			}


			//orderingValue
			if (resource.hasProperty(RRMType.attributeOrdering))
			{
				Statement statement = resource.getProperty(RRMType.attributeOrdering);
				if (statement.getObject().isLiteral())
				{
					String orderingValue = statement.getString();
					String[] split = orderingValue.split(",");
					StringBuffer newOrderingValue = new StringBuffer();
					for (int i=0;i<split.length;i++)
					{
						String orderingUri = split[i];
						String fixedAttributeFullUri = ProjectTemplateArchiveHelper.getInstance().fixRelativeTypeUri(orderingUri,resourceUrl);
						
						String newTypeUrl = manifestToStubMapping.get(fixedAttributeFullUri);
						if (newTypeUrl==null)
						{
							newTypeUrl = orderingUri;
						}
						if (i>0)
						{
							newOrderingValue.append(",");
						}
						newOrderingValue.append(newTypeUrl);
					}
					// Passing a String to changeObject stores a plain literal in place of the old
					// value.
					statement.changeObject(newOrderingValue.toString());
					
				}
			}
			
			return model;
		}
		
	}

	/**
	 * Leaves the model unchanged.
	 */
	static final class NoOpResourceFixer implements ResourceFixer {
		/**
		 * Used for tag import, where the parsed archive content is posted unchanged. The
		 * wrapped-resource path in importResources posts raw bytes and never calls the fixer.
		 */
		public Model fixResource(String resourceUrl, Model model, Resource resource, Map<String, String> manifestToStubMapping)
		{
			return model;
		}
	}

	/**
	 * The request body is read at construction and read again through the same call in
	 * preValidate. An IOException here is only printed, so the command is still created.
	 */
	protected ProjectTemplatePostRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
		
		// read the request content up front
		try {
			jfsServices.getRequestContentBytes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Apply the manifest for given template onto the project.
	 * @see com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest#execute()
	 */
	@Override
	protected void execute() throws Exception {		
		
		// The finally block makes sure the member is removed even when applying the template
		// throws. memberRemoved keeps that from repeating the deletion already done inside
		// applyProjectTemplate.
		try {
			applyProjectTemplate(projectUrl, templateUrl, httpContext);
		}
		finally {
			removeMemberFromProject();
		}
	}


	/**
	 * Deletes the member's role assignments and then the member itself. Both steps count as
	 * successful only on status 200. Any other status, or a null response, adds a warning with the
	 * code, or -1 for null, instead of failing the command. Both responses are finalized whatever
	 * the outcome.
	 */
	private void removeMemberFromProject() throws Exception, UnexpectedResponseException {
		if (memberToRemove != null && !memberRemoved)
		{
			// The flag is set before the HTTP calls, so a failure part way through is not retried
			// by a later call.
			memberRemoved = true;
			IHttpClientWrapperService httpClient = httpContext.getService(IHttpClientWrapperService.class);
			HttpResponse deleteResponse = null;
			HttpResponse memberDeleteResponse = null;
			try {
				HttpRequest request = httpContext.getRequest();
				
				deleteResponse = httpClient.deleteResource(memberToRemove + "/role-assignments", "*", request);
				if (deleteResponse== null || deleteResponse.getStatusLine().getStatusCode() != 200) { 
					//optional step. Only warn if fails.
					int resp = -1;
					if (deleteResponse != null) {
						resp = deleteResponse.getStatusLine().getStatusCode();
					}
					String msg = NLS.bind(ServerMessages.ProjectTemplatePostRequest_Could_not_remove_member_role_assign_, resp); 
					logger.warn(msg);
					templateWarnings.add(msg);
				}				
				
				memberDeleteResponse = httpClient.deleteResource(memberToRemove, "*", request);
				if (memberDeleteResponse== null || memberDeleteResponse.getStatusLine().getStatusCode() != 200) { 
					//optional step. Only warn if fails.
					int resp = -1;
					if (memberDeleteResponse != null) {
						resp = memberDeleteResponse.getStatusLine().getStatusCode();
					}
					String msg = NLS.bind(ServerMessages.ProjectTemplatePostRequest_Could_not_remove_member_role_assign_, resp);
					logger.warn(msg);
					templateWarnings.add(msg);
				}
				
			}
			finally
			{
				if (deleteResponse != null) {
					httpClient.finalizeResponse(deleteResponse);
				}
				if (memberDeleteResponse != null) {
					httpClient.finalizeResponse(memberDeleteResponse);
				}
			}
		}
	}
	

    /**
     * Validation is left to the superclass; the project-specific checks live in preValidate.
     */
    @Override
	protected void validate() throws Exception {
		super.validate();
	}
    
    /**
     * Must run before execute, because it sets projectUrl and templateUrl. The security check
     * comes first. Every failed precondition is then turned into one bad-request exception. The
     * progress tracker is started only after the emptiness check passes, and it is closed again if
     * the template HEAD fails.
     */
    public void preValidate() throws Exception {
    	
    	ProjectTemplateUtil.getInstance().checkSecurity(httpContext);

		HttpRequest request = httpContext.getRequest();
		IHttpClientWrapperService httpClient = httpContext.getService(IHttpClientWrapperService.class);
		
    	// The body is parsed with a placeholder base, so a description with an empty rdf:about
    	// resolves to that placeholder and can be looked up by it.
    	Model rrmModel = RRMProjectTemplates.initialiseRRMModel();
		rrmModel.read(new ByteArrayInputStream(jfsServices.getRequestContentBytes()), "http://emptyAboutUrlWorkaround", null);
    	
		Resource resource = rrmModel.getResource("http://emptyAboutUrlWorkaround");
		
		projectUrl = null;
		if (resource != null)
		{
			Statement statement = resource.getProperty(RRMProjectTemplates.projectProperty);
			if (statement != null)
			{
				// A missing project property leaves projectUrl null, which is reported as a bad
				// request below.
				projectUrl = statement.getObject().toString();
			}
		}
	
		String errorMessage = null;
		if (projectUrl == null) {
			errorMessage = ServerMessages.ProjectTemplatePostRequest_2 ;
		}
		else {
			boolean validProject = context.getService(IProjectAreaService.class).isValidProject((IInternalHttpServiceExecutionContext)context, projectUrl);
			if (!validProject) {
				errorMessage = NLS.bind(ServerMessages.ProjectTemplatePostRequest_Must_specify_valid_Project_could_n_, projectUrl); 
			}
			else {
				//check the project is empty
				QueryResults queryResults = QueryServiceUtil.query(
						"resourceContext=<" + projectUrl + "> and rdf:type=<" + RRMRequirements.artifactType.getURI() + ">",  //$NON-NLS-1$//$NON-NLS-2$
						new String[]{"etag","RRS_graph"} ,null, //$NON-NLS-1$ //$NON-NLS-2$
						httpContext, true);
				if (queryResults != null && queryResults.getResults().isEmpty())
				{
					// Registers the project with the status manager over a 0 to 100 range. If
					// start returns false, that is reported as a bad request, and
					// applyProjectTemplate's finally later calls finish for this project.
					boolean started = ProjectTemplateStatusManager.getInstance().start(projectUrl,0,100);
					if (!started) {
						errorMessage = ServerMessages.ProjectTemplatePostRequest_9;
					}
				}
				else
				{
					errorMessage = ServerMessages.ProjectTemplatePostRequest_8 ;
				}
			}	
		}
		
		if (errorMessage != null) {
			throw RRSException.newBadRequestException(errorMessage);
		}
		
		//make sure the template exists and the user can see it
		templateUrl = RequestUtils.getRequestURI(request);
		// HEAD with the caller's request checks that the template exists and is visible to this
		// user. On a non-200 or null response, the tracking begun above is finished before the
		// exception is thrown.
		HttpResponse headResponse = httpClient.headResource(templateUrl, request);
		try {
			if (headResponse== null || headResponse.getStatusLine().getStatusCode() != 200) { 
				ProjectTemplateStatusManager.getInstance().finish(projectUrl);
				throw new UnexpectedResponseException(headResponse);
			}
		}
		finally {
			if (headResponse != null) {
				httpClient.finalizeResponse(headResponse);
			}
		}
    }
    
	/**
	 * Factory taking the domain service explicitly.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new ProjectTemplatePostRequest(context, domainService);
	}


	/**
	 * Convenience factory that supplies a new ProjectTemplateServiceInternal as the domain
	 * service.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		return new ProjectTemplatePostRequest(context, new ProjectTemplateServiceInternal());
	}

	/**
	 * Publishes Running progress whose model has one blank-node resource carrying the phase text
	 * as a typed literal.
	 */
	private void publishRunningStatus(int percent, String phaseMessage) {
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(phaseMessage));
		publishStatus(RRSCommandStatus.Running.getI8NName(), percent, jfsServices, statusModel);
	}	

	/**
	 * Runs the import in a fixed order, because each phase resolves references through
	 * manifestToStubMapping entries made by earlier ones. Well-known resources, attribute types,
	 * attribute definitions, requirement and link types, tags and wrapped resources come first.
	 * Then come artifact and folder stubs, updates to those stubs, views, links and templates.
	 * Per-resource failures become messages rather than exceptions. Any other exception ends the
	 * run with one error. Either way a finished status is published, and the finally block
	 * releases the archive, the status tracker and the user cache entry.
	 */
	public void applyProjectTemplate(
			String projectUrl, 
			String templateUrl,
			IInternalHttpServiceExecutionContext context
	) 
	{
		JarInputStream archiveFile =null; 
		Map<String, String> wrappedResourceMap;
		Map<String, String> manifestToStubMapping = new HashMap<String, String>();
		
		// The current user is cached for the length of the import and removed in finally. If the
		// lookup fails, user stays null, nothing is cached and the import still goes ahead.
		IProjectTemplateUserService projectTemplateUserCache = context.getService(IProjectTemplateUserService.class);
		String user = null;
		try {
			user = context.getService(IProjectAreaService.class).getCurrentUser(context);
			if (user != null) {
				projectTemplateUserCache.addUserToCache(user);
			}
		} catch (Exception e1) {
			ProjectTemplateService.logger.error(e1);
			user = null;
		}
		try {
			projectTemplate = ProjectTemplateUtil.getInstance().doGetProjectTemplatePojo(templateUrl, context);

			Model model = projectTemplate.getResourceModel();
			Resource resource = model.getResource(templateUrl);
			// Defaults to true: a template without a readable hasFolders flag, where getProperty
			// returns null and the chained call throws, is treated as having folders.
			boolean hasFolders = true;
			try {
				hasFolders = resource.getProperty(RRMProjectTemplates.hasFolders).getBoolean();
			}
			catch (Exception e) {}
			
			
			// The archive is loaded as bytes once. Every later phase opens a new JarInputStream
			// over these bytes, because a jar stream can be read only once from start to end.
			byte[] templateArchiveAsBytes = ProjectTemplateUtil.getInstance().getTemplateArchiveAsBytes(templateUrl, projectTemplate, context);
			archiveFile = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveAsBytes));
			Manifest manifest = archiveFile.getManifest();
			// Without a manifest the import stops with one error. The return still passes through
			// finally, so tracking and the user cache are cleaned up.
			if (manifest == null) {
				templateErrors.add(ServerMessages.ProjectTemplatePostRequest_Project_template_archive_does_not_c_); 
				publishFinishedStatus();
				return;
			} else {
				ProjectTemplateArchiveHelper.getInstance().setManifestVersion(manifest);
			}
			Map<String, Attributes> entryMap = manifest.getEntries();

			IProjectTypeSystem projectTypesystem = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(projectUrl);

			// 1. Map the well-known attribute types, attribute definitions, requirement types and link types
			publishRunningStatus(5, ServerMessages.ProjectTemplatePostRequest_Importing_attribute_type_); 
			// Well-known resources are mapped to resources the project already has before anything
			// is created, so later fixers point at those and not at copies.
			importWellKnownResources(projectUrl, manifestToStubMapping, templateArchiveAsBytes, context, projectTypesystem, ArchiveResourceType.ATTRIBUTE_TYPE_WELL_KNOWN, ArchiveResourceType.ATTRIBUTE_DEFINITION_WELL_KNOWN, ArchiveResourceType.REQUIREMENT_TYPE_WELL_KNOWN, ArchiveResourceType.LINK_TYPE_WELL_KNOWN);

			// 2. Create the attribute types for use in subsequently created resources
			importResources(RRCConstants.Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new ResourceFixer() {

                        public Model fixResource( String resourceUrl, 
									                Model model, 
									                Resource resource, 
									                Map<String, String> manifestToStubMapping) {
							StmtIterator enumStmt = resource.listProperties( RRMType.enumEntries );
							// toList consumes the iterator, but the check is all that is needed
							// here.
							if (enumStmt != null && !enumStmt.toList().isEmpty()) {
								// This is a multi-valued attribute type. We'll need to store the 
								// model (with the enum types) in order to set the enum values 
								// later.	
								ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
								model.write(newModelContent, "RDF/XML-ABBREV", resourceUrl);

								Model typeModel = RRMModel.initialiseRRMModel();
								byte[] byteArray = newModelContent.toByteArray();
		
								typeModel.read(new ByteArrayInputStream(byteArray), "http://emptyAboutUrlWorkaround");
		
								return typeModel;
							} else {
								return model;
							}
						}

                    },
					ArchiveResourceType.ATTRIBUTE_TYPE,
					null);

			// 3. Create the attribute definitions, pointing rdfs:range and enumerated default values 
			//    at the newly created attribute types
			publishRunningStatus(10, ServerMessages.ProjectTemplatePostRequest_Importing_attribute_definitions_and_); 
			// Must follow step 2: it fetches every mapped resource from the server and keeps the
			// archive URLs of those that have enum entries.
			List<String> enumTypes = determineEnumTypes(manifestToStubMapping, context); 
			importResources(RRCConstants.Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
				new ResourceFixer() {
				// Remaps the rdfs range to the new attribute type, made relative to the types URL.
				// When the range is an enumerated type, default values that point into the old
				// type are rebased by text substitution. For example, ".../T1#high", with T1
				// mapped to N7, becomes ".../N7#high".
				public Model fixResource(String resourceUrl, Model model, Resource resource, Map<String, String> manifestToStubMapping)
				{
					String newRangeUrl = null;
					String oldRangeUrl = null;
					Statement rangeStatement = resource.getProperty(RRMType.range);
					if (rangeStatement != null) {
						RDFNode typeNode = rangeStatement.getObject();
						String rangeUri = typeNode.asNode().getURI();
				    	oldRangeUrl = ProjectTemplateArchiveHelper.getInstance().fixRelativeTypeUri(rangeUri,resourceUrl);				        
						newRangeUrl = manifestToStubMapping.get(oldRangeUrl);
						if (newRangeUrl != null) {
				    		String relativeRepoUri = RelativeUriUtil.getRelativeUri(newRangeUrl, RelativeUriHelper.getTypesUrl());
							rangeStatement.changeObject(model.createResource(relativeRepoUri));
						}
					}
										

					StmtIterator listProperties = resource.listProperties(RRMType.defaultValue);
					while (listProperties.hasNext()) {
						Statement defaultStatement = listProperties.next();
						// Defaults are left alone unless the range was mapped.
						if (defaultStatement != null && newRangeUrl != null)
						{
							RDFNode defaultValueObj = defaultStatement.getObject();
							if (defaultValueObj.isResource())
							{
								Resource defaultValueBNode = defaultValueObj.asResource();
								if (defaultValueBNode.hasProperty(RDF.value) 
										&& enumTypes.contains(oldRangeUrl))
								{
									Statement rdfValueStmt = defaultValueBNode.getProperty(RDF.value);
									
									RDFNode rdfValueObj = rdfValueStmt.getObject();
									if (rdfValueObj.isURIResource())
									{
										Resource rdfValueResource = rdfValueObj.asResource();
										String defaultValue = rdfValueResource.getURI();
										defaultValue = defaultValue.replace(oldRangeUrl, newRangeUrl);
										rdfValueStmt.changeObject(model.createResource(defaultValue));
									}
									else if (rdfValueObj.isLiteral())
									{
										Literal literal = rdfValueObj.asLiteral();
										String defaultValue = literal.toString();
										defaultValue = defaultValue.replace(oldRangeUrl, newRangeUrl);
										rdfValueStmt.changeObject(defaultValue);
									}
									else
									{
										// A default value that is neither a URI nor a literal,
										// such as a blank node, is kept as it is and reported as a
										// warning.
										logger.warn(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type,resource.getURI()));
										templateWarnings.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Unexpected_AttrDef_Default_Value_Type,resource.getURI()));
									}
									
									// Records this definition's archive id in the shared enumTypes
									// list, which later phases receive through their fixers.
									enumTypes.add(resourceUrl);
								}
							}
						}
					}
					
					return model;
				}
			}, ArchiveResourceType.ATTRIBUTE_DEFINITION, null);

			// 4. Create requirement and link types with appropriate references to any attributes created in 
			//    the previous steps
			importResources(RRCConstants.Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new ObjectTypeResourceFixer(), 
					ArchiveResourceType.REQUIREMENT_TYPE, 
					null);
			importResources(RRCConstants.Service.Types, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
                    new ObjectTypeResourceFixer(), 
                    ArchiveResourceType.LINK_TYPE, 
                    null);			

			// 5. Create all of the tags required by the template & store the urls that are returned
			//		when the resources are created. They are used in subsequently created resources.
			publishRunningStatus(15, ServerMessages.ProjectTemplatePostRequest_Importing_tag_); 
			// Tags are created without changes. Their new URLs are needed later by the bookmark
			// handling in updateStubs.
			importResources(RRCConstants.Service.Tags, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new NoOpResourceFixer(), ArchiveResourceType.TAG, null);

			// 6. Create all of the wrapped resources (e.g. images, diagrams, etc.) required by the template.
			publishRunningStatus(20, ServerMessages.ProjectTemplatePostRequest_Importing_binary_resource_); 
			// Built from requirement entries that wrap a resource, keyed by the wrapped resource
			// URI, so each wrapped resource is posted with its recorded MIME type.
			Map<String, String> contentTypeMap = buildWrapperContentTypeMap(templateArchiveAsBytes); // returns map of ResourceIds-->mimeTypes
			// The returned map goes from wrapped resource id to the Location of its created
			// resource. updateStubs removes matched entries and validateTemplateApplication
			// reports the rest.
			wrappedResourceMap = importResources(RRCConstants.Service.WrappedResources, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new NoOpResourceFixer(), ArchiveResourceType.WRAPPED_RESOURCE, contentTypeMap);

			// 7. Create stubs for all of the resources that will be updated later in the 
			//		migration. This must be performed to ensure that internal links between 
			//		requirements will work during resource (and other internal link) creation.
			publishRunningStatus(30, ServerMessages.ProjectTemplatePostRequest_Creating_artifact_); 
			// Stubs must exist before the update phase, so that references between artifacts and
			// folders can be remapped while each full artifact is written.
			createStubs(entryMap, manifestToStubMapping, wrappedResourceMap, projectUrl, templateArchiveAsBytes, context, projectTypesystem);
			
			// 8. Update the created stubs with the actual contents.
			publishRunningStatus(50, ServerMessages.ProjectTemplatePostRequest_Updating_artifacts_and_fixing_up_li_); 
			
			// The project root folder is looked up only for templates without folders. updateStubs
			// then uses it as the parent of bookmarks whose parent folder is unmapped.
			String rootFolderURI = null;
			if (!hasFolders)
			{
				try {
					rootFolderURI = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
					rootFolderURI = context.getService(IFolderHelper.class).getFrontSideUrl(rootFolderURI);
				}
				catch (Exception e) {
					throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_0);
				}	
			}
			
			// A copy of the mapping. updateStubs removes each artifact it updates with status 200,
			// so what remains marks stubs that were never filled in.
			HashMap<String,String> resourcesNotUpdated = new HashMap<String,String>(manifestToStubMapping);
			int updateFailures = updateStubs(templateUrl, manifestToStubMapping, enumTypes, projectUrl, 
					rootFolderURI, templateArchiveAsBytes, context, wrappedResourceMap, resourcesNotUpdated);
			
			// 9. Create any views that refer to any of the resources created in 
			//		the previous steps.
			publishRunningStatus(90, ServerMessages.ProjectTemplatePostRequest_Creating_view_); 
			// Views come after all artifacts, because AllURIResourceFixer rewrites every URI
			// object in a view and needs the full mapping.
			importResources(RRCConstants.Service.Views, projectUrl, manifestToStubMapping, 
					templateArchiveAsBytes, new AllURIResourceFixer(), ArchiveResourceType.VIEW, null);

			// 10. Create any links that refer to any of the resources created in the previous steps.
			publishRunningStatus(95, ServerMessages.CreatingLinks); 
			// Links come after views and artifacts so that both ends of each link can be remapped.
			importResources(RRCConstants.Service.Links, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new LinkResourceFixer(enumTypes), ArchiveResourceType.LINK, null);
				
			// 11. Create any link templates, artifact templates and any other infrastructure.
			publishRunningStatus(96, ServerMessages.ProjectTemplatePostRequest_Creating_artifact_template_); 
			// Templates go last. They may embed link templates and artifact templates that refer
			// to any resource created earlier.
			importResources(RRCConstants.Service.Templates, projectUrl, manifestToStubMapping, templateArchiveAsBytes, 
					new ArtifactTemplateResourceFixer(enumTypes), 
					ArchiveResourceType.TEMPLATE, 
					null);

			
			//Remove the member from the project
			removeMemberFromProject();

			// Update statuses to say we are finishing up - 
			publishRunningStatus(98, ServerMessages.ProjectTemplatePostRequest_Waiting_for_artifacts_to_complete_i_); 
			// Waits for the server's index before checking results, so the artifacts just written
			// are indexed before completion is reported.
			ConfigureServiceInternal.waitForIndexing(context);

			// Turns unmatched wrapped resources and unupdated artifact stubs into errors before
			// the final status is built.
			validateTemplateApplication(wrappedResourceMap, resourcesNotUpdated, updateFailures);
			
			publishFinishedStatus();
			
		} catch (Exception t) {
			t.printStackTrace();
			templateErrors.add(ServerMessages.ProjectTemplatePostRequest_10 + ": " + t.getLocalizedMessage()); 
			publishFinishedStatus();
			return;
		} 
		finally {
			if (archiveFile != null) {
				try {
					archiveFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Always finishes progress tracking for the project, on success, early return or
			// failure alike.
			ProjectTemplateStatusManager.getInstance().finish(projectUrl);
			if (user != null)
			{
				projectTemplateUserCache.removeUserFromCache(user);
			}

		}
	}

	/**
	 * Picks the completion state in order of precedence: any error gives ERROR, otherwise any
	 * warning gives WARNING, otherwise OK. Each message is added as its own property. It is
	 * published under the Running status name at 100 percent, and the completion state is carried
	 * in the taskCompletionStatus property.
	 */
	private void publishFinishedStatus() {
		Model statusModel = RRMModel.initialiseRRMModel();
		Resource rootResource = statusModel.createResource();
		String taskCompletionStatus = STATUS_OK;
		String msg = ServerMessages.Completed;
		if (!templateErrors.isEmpty()) {
			msg = ServerMessages.ProjectTemplatePostRequest_Completed_with_error_; 
			taskCompletionStatus = STATUS_ERROR;
		}
		else if (!templateWarnings.isEmpty()) {
			msg = ServerMessages.ProjectTemplatePostRequest_Completed_with_warning_; 
			taskCompletionStatus = STATUS_WARNING;
		}
		rootResource.addProperty(ProjectTemplateProgress.taskPhase, statusModel.createTypedLiteral(msg));
		rootResource.addProperty(ProjectTemplateProgress.taskCompletionStatus, statusModel.createTypedLiteral(taskCompletionStatus));
		for (String errorMsg : templateErrors) {
			// Null error entries are skipped; warnings are added without a null check.
			if (errorMsg != null) {
				rootResource.addProperty(ProjectTemplateProgress.error, statusModel.createTypedLiteral(errorMsg));
			}
		}
		for (String warningMsg : templateWarnings) {
			rootResource.addProperty(ProjectTemplateProgress.warning, statusModel.createTypedLiteral(warningMsg));
		}
		publishStatus(RRSCommandStatus.Running.getI8NName(), 100, jfsServices, statusModel);
	}
	
	/**
	 * Any wrapped resources still left in wrappedResourceMap had no requirement entry matched to
	 * them in updateStubs, and each becomes an error. From the leftover mapping, only entries
	 * whose new URL contains "/resources/" are reported, which limits the check to artifact stubs
	 * and leaves types, tags and folders out.
	 */
	private void validateTemplateApplication(
			Map<String, String> wrappedResourceMap,
			HashMap<String, String> leftoverResources, int updateFailures) {
		// updateFailures is only logged and does not add to templateErrors, so by itself it does
		// not turn the final status to ERROR.
		if (updateFailures > 0) {
			ProjectTemplateService.logger.error("All resources could not be properly updated");
		}
		
		for (String originalWrappedResourceUri : wrappedResourceMap.keySet()) {
			String newWrapperResourceURI = wrappedResourceMap.get(originalWrappedResourceUri);
			String msg = NLS.bind(ServerMessages.ProjectTemplatePostRequest_Corresponding_wrapper_for_template_, originalWrappedResourceUri, newWrapperResourceURI);
			ProjectTemplateService.logger.error("Corresponding wrapper for template wrapped resource " + originalWrappedResourceUri + " was not found; stub wrapper " + newWrapperResourceURI + " resource created only.");
			templateErrors.add(msg);
		}
		
		for (String key : leftoverResources.keySet()) {
			String val = leftoverResources.get(key);
			if (val.contains("/resources/")) {
				String msg = key + ": " + val + " was not updated; stub resource created only.";
				ProjectTemplateService.logger.error(msg);
				templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_0_was_not_updated_stub_resource_, val));
			}
		}
	}

	/**
	 * Fetches the new resource for every mapping entry present at this point, skipping the
	 * REQ_TYPE_STUB key. Those entries are the well-known resources and the attribute types. A 200
	 * response whose placeholder-based resource has enum entries adds the archive URL. Fetch or
	 * parse failures are printed and that entry is skipped.
	 */
	private List<String> determineEnumTypes(Map<String, String> manifestToStubMapping, IInternalHttpServiceExecutionContext context) {
		HttpResponse typeResponse = null;
		List<String> enumTypes = new ArrayList<String>();
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		for (String oldUrl : manifestToStubMapping.keySet())
		{
			if (oldUrl.equals("REQ_TYPE_STUB"))
			{
				continue;
			}
			String newUrl = manifestToStubMapping.get(oldUrl);
			try {
				IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(newUrl);
				typeResponse = jfsServices.getResource(resourceMapping);
				
				if (typeResponse.getStatusLine().getStatusCode() == 200) { 
					Model typeModel = RRMModel.initialiseRRMModel();
		
					// The body is parsed with the placeholder base, so the response's empty-about
					// resource can be fetched by that URI.
					typeModel.read(typeResponse.getEntity().getContent(), "http://emptyAboutUrlWorkaround");
		
					Resource attributeType = typeModel.getResource("http://emptyAboutUrlWorkaround");
					StmtIterator enumStmt = attributeType.listProperties( RRMType.enumEntries );
		
					if (enumStmt != null && !enumStmt.toList().isEmpty()) {
						enumTypes.add(oldUrl);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (typeResponse != null) {
					jfsServices.finalizeResponse(typeResponse);
				}
			}
		}
		return enumTypes;
	}

	/**
	 * Nothing is posted here. An entry of one of the given types that has owl:sameAs is mapped to
	 * the project's existing type system resource for that well-known URI, or to a computed
	 * well-known URL when the type system has none. Entries without sameAs, or with no URL found,
	 * stay unmapped and get created by the later phases.
	 */
	private void importWellKnownResources(String projectUrl, Map<String, String> manifestToStubMapping,
			byte[] templateArchiveBytes, IInternalHttpServiceExecutionContext context, IProjectTypeSystem projectTypeSystem, ArchiveResourceType... targetType) throws IOException {
		JarInputStream jarInputStream = null;

		try { 
			List<ArchiveResourceType> typeList = Arrays.asList(targetType);

			jarInputStream = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
			JarEntry jarEntry; 
			String resourceId = null;
			for( jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry() ) { 
				try {
					Attributes attributes = jarEntry.getAttributes();
					if (attributes == null) { 
						continue;
					}
					// valueOf throws for a missing or unknown Resource-Type. Any entry that
					// carries attributes but a bad type is therefore logged as a failed well-known
					// import and the loop moves on.
					ArchiveResourceType resourceType = ProjectTemplateArchiveHelper.ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); 
					resourceId = attributes.getValue("Resource-Id"); 
					
					if (typeList.contains(resourceType)) {
						long[] contentLength = new long[1];
						
						byte[] content = ProjectTemplateArchiveHelper.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);
						
						Model model = RRMModel.initialiseRRMModel();
						// Parsing with resourceId as base makes an empty or relative rdf:about
						// resolve to the id, so getResource can find the described resource.
						model.read(new ByteArrayInputStream(content), resourceId);
						
						Resource resource = model.getResource(resourceId);
						
						Statement sameAsStatement = resource.getProperty(OWL.sameAs);
						
						String resourceUrl;
						if (sameAsStatement != null) {
							String sameAs = sameAsStatement.getObject().asNode().getURI();
							
							resourceUrl = null;
							
							Resource typeSystemResourceByWellKnownUri = projectTypeSystem.getTypeSystemResourceByWellKnownUri(sameAs, context);
							
							if (typeSystemResourceByWellKnownUri == null) {
								resourceUrl = WellKnownTypeUtil.INSTANCE.getWellKnownAbsoluteUrl(context, projectUrl, sameAs);
							} else {
								resourceUrl = typeSystemResourceByWellKnownUri.getURI();
							}
							
							if (resourceUrl != null)
								manifestToStubMapping.put(resourceId, resourceUrl);
						}
						
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					String msg = NLS.bind(ServerMessages.ProjectTemplatePostRequest_Import_Well_Known_Resource_Failed, resourceId); 
					ProjectTemplateService.logger.error(msg, e);
					templateErrors.add(msg);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ProjectTemplateService.logger.error(e);
		}
		finally {
			if (jarInputStream != null) {
				jarInputStream.close();
			}
		}
	}

	/**
	 * Imports every archive entry of one resource type through one service. Entries of other types
	 * are skipped without being read. A non-wrapped resource is parsed, passed through modelFixer
	 * and posted, and its Location is recorded under its archive id. A wrapped resource is posted
	 * as raw bytes, and the URI taken from the response is recorded. The returned map gets entries
	 * only from wrapped resources: archive id to Location. A failure in one entry is recorded and
	 * the rest continue.
	 */
	private Map<String, String> importResources(RRCConstants.Service service, String projectUrl, Map<String, String> manifestToStubMapping,
												byte[] templateArchiveBytes, ResourceFixer modelFixer, ArchiveResourceType targetType, Map<String, String> contentTypesMap) throws IOException {
		
		JarInputStream jarInputStream = null;
		String resourceId = null;		
		Map<String,String> dataMap = new HashMap<String,String>();
	        
		try { 
			// Find the resources in the jar file and execute the supplied modelFixer on the model before writing out as a stub
			jarInputStream = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
			JarEntry jarEntry; 
			for( jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry() ) { 
				try {
					Attributes attributes = jarEntry.getAttributes();
					if (attributes == null) { 
						continue;
					}
					ArchiveResourceType resourceType = ProjectTemplateArchiveHelper.ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); 
					resourceId = attributes.getValue("Resource-Id"); 

					if (targetType.equals(resourceType))
					{
						// Wrapped content is sent as raw bytes with the type found by
						// buildWrapperContentTypeMap, falling back to RDF/XML. Only a 201 response
						// is used; any other status maps nothing and adds no error.
						if (targetType == ArchiveResourceType.WRAPPED_RESOURCE) {
							long[] contentLength = new long[1];
							byte[] content = ProjectTemplateArchiveHelper.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);
							String contentType = null;

							if (contentTypesMap != null)
								contentType = contentTypesMap.get(resourceId);
							
							if (contentType == null) {
								//default to rdf+xml
								contentType = HttpContentTypes.RdfXml.getMimeType();
							}
							HttpResponse internallyPostReturnResponse = internallyPostReturnResponse(content, projectUrl, contentType, service, httpContext);
							try {
								if (internallyPostReturnResponse.getStatusLine().getStatusCode() == 201) {
									String location = internallyPostReturnResponse.getFirstHeader("Location").getValue();
									// The mapping gets the wrapped resource URI extracted from the
									// Location and body. The returned map keeps the Location
									// itself, which is what createStubs maps wrapper requirements
									// to.
									String wrappedResourceURIFromResponse = WrappedResourceServiceInternal.getWrappedResourceURIFromResponse(
											location, internallyPostReturnResponse.getEntity().getContent());
									if (wrappedResourceURIFromResponse != null)
									{
										manifestToStubMapping.put(resourceId, wrappedResourceURIFromResponse);
									}
									else {
										ProjectTemplateService.logger.error(ServerMessages.ProjectTemplatePostRequest_15); 
										templateErrors.add(ServerMessages.ProjectTemplatePostRequest_15);
									}
									dataMap.put(resourceId, location);
								}
							}
							finally {
								// The response is finalized even when reading the Location or body
								// throws.
								HttpResponseUtil.finalize(internallyPostReturnResponse);
							}
						}
						else {
							long[] contentLength = new long[1];
							byte[] content = ProjectTemplateArchiveHelper.getInstance().getBytesForJarEntry(jarInputStream, jarEntry, contentLength);
							
							Model model = RRMModel.initialiseRRMModel();
							model.read(new ByteArrayInputStream(content), resourceId);
							
							Resource objectType = model.getResource(resourceId);
							
							Model fixedModel = modelFixer.fixResource(resourceId, model, objectType, manifestToStubMapping);
							
							try {
								// Passing resourceId makes internallyPostModel blank the rdf:about
								// that names the archive id. A null Location, for example from a
								// non-201 answer, leaves the id unmapped.
								String location = internallyPostModel(fixedModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), service, httpContext, resourceId);
								if (location != null)
									manifestToStubMapping.put(resourceId, location);
							}
							catch (RRSException rre) {
								// A post failure is recorded for this entry only; the loop
								// continues with the next entry.
								rre.printStackTrace();
								templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Importing_Resource_Failed, resourceId));
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Importing_Resource_Failed, resourceId), e);				
					templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Importing_Resource_Failed, resourceId));
				}
			}
		}
		catch (Exception e) {
			// Reached only for failures outside a single entry, such as opening the jar. The
			// message then names the last id read.
			e.printStackTrace();
			ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Importing_Resources_Failed, resourceId), e);			
			templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Importing_Resources_Failed, resourceId));
		}
		finally {
			if (jarInputStream != null) {
				jarInputStream.close();
			}
		}
				
		return dataMap;
	}

	/*
	 * Create stubs for all requirement and folder resources listed in the archive.
	 * Return true on success; false otherwise
	 */
	private boolean createStubs(Map<String, Attributes> manifestEntries, Map<String, String> manifestToStubMapping,
			Map<String, String> wrappedResourceMap, String projectUrl, byte[] templateArchiveBytes, IInternalHttpServiceExecutionContext context, IProjectTypeSystem projectTypesystem) throws Exception {
		// Stubs are created in three ways. Requirement entries get a minimal text-format artifact,
		// except wrappers, which are mapped to the Location their wrapped resource was posted to.
		// Folder entries get a placeholder folder under the project root. The root folder entry
		// maps to the project's existing root. success turns false when any entry fails, and each
		// failure is also recorded as an error.
		boolean success = true;

		String rootFolder;
		try {
			
			// Both the root folder URL and its front-side form must resolve; otherwise the whole
			// import stops with a bad request.
			rootFolder = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
			rootFolder = context.getService(IFolderHelper.class).getFrontSideUrl(rootFolder);
		}
		catch (Exception e) {
			throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_0);
		}	
		String relativeRootFolder = null;
		if (rootFolder != null) {
			// Folder stubs are given the root as parent in this relative form; updateStubs later
			// sets the real parent.
			relativeRootFolder = RelativeUriUtil.getRelativeUri( rootFolder,
                                                                 RelativeUriHelper.getFolderUrl() );
		}
		
		
		ProjectContext projectContext = new ProjectContext(projectUrl); 

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		Resource projectScopedArtifactFormatDef = null;
		Resource textFormat = null;
		
		
		try {
			// Stub artifacts carry one attribute value, the project's artifact format definition
			// set to the text format, taken from the project's own type system.
			projectScopedArtifactFormatDef = projectTypesystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
			textFormat = projectTypesystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context);
			projectTypesystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String artifactFormatUrl = projectScopedArtifactFormatDef.getURI();
		String artifactFormatValue = textFormat.getURI();
			
		// The request thread is held for the indexing wait and then a fixed five seconds more
		// before any stub is created.
		ConfigureServiceInternal.waitForIndexing(context);
		
		Thread.sleep(5000); //plus wait 5 seconds
		
		JarInputStream jarInputStream = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
		JarEntry jarEntry;
		String resourceId = null;
		for( jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry() ) {
			Attributes attributes = jarEntry.getAttributes();
			if (attributes == null) { 
				continue;
			}
			try {
				ArchiveResourceType resourceType = ProjectTemplateArchiveHelper.ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); 
				resourceId = attributes.getValue("Resource-Id"); 
				if (ArchiveResourceType.REQUIREMENT.equals(resourceType)) {
					String resourceUrl = resourceId; 
	
					long[] contentLength = new long[1];
					InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

					Model model = RRMRequirements.initialiseRRMModel();
                    RDFReader reader = model.getReader();
                    // Lax error mode lets the RDF/XML reader accept requirement documents with
                    // recoverable errors instead of rejecting them.
                    reader.setProperty("error-mode","lax"); 
					reader.read(model, inputStream, resourceId);

					Resource requirementResource = model.getResource(resourceId);
					
					boolean createStub = true;
					// A wrapper requirement gets no stub of its own. Its archive id maps to the
					// Location stored for its wrapped resource. If that resource was never posted,
					// the mapping value is null, and updateStubs skips the entry.
					if (requirementResource.hasProperty(RRMWrapperResource.wrappedResourceURI))
					{
						Statement prop = requirementResource.getProperty(RRMWrapperResource.wrappedResourceURI);
						String uri = prop.getResource().getURI();
		
						String postedWrapperResourceURI = wrappedResourceMap.get(uri);
						manifestToStubMapping.put(resourceUrl, postedWrapperResourceURI);
						createStub = false;
					}
					if (createStub) {
						Model reqModel = RRMRequirements.initialiseRRMModel();
			    		// The stub's subject uses the placeholder URI, which internallyPostModel
			    		// strips so the body describes the resource being created.
			    		Resource reqResource = reqModel.createResource("http://emptyAboutUrlWorkaround", RRMRequirements.artifactType); //$NON-NLS-1$
			            
			            Resource hasAttrDefResource = reqModel.createResource();
			            reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
			            hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, reqModel.createResource(artifactFormatUrl));
	
			            hasAttrDefResource.addProperty(RDF.value, reqModel.createResource(artifactFormatValue));
		
			    		// Resources service posts go through the in-process requirement command in
			    		// internallyPost. A null Location leaves the requirement unmapped, so
			    		// updateStubs skips it.
			    		String location = internallyPostModel(reqModel, projectUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, context, null);
			    		if (location != null)
			    			manifestToStubMapping.put(resourceId, location);
					}
				} else if (ArchiveResourceType.FOLDER.equals(resourceType))
				{
					Folder folder = new Folder();

					// Folder stubs have a placeholder title; updateStubs replaces the whole folder
					// with its archive form.
					folder.setTitle("FOLDER_STUB"); //$NON-NLS-1$
					Parent parent = new Parent();
					parent.setResource(relativeRootFolder);
			    	folder.setParent(parent);
		    	   	String serializeFolder = FolderUtil.serializeFolder(folder, false);
				    
					try {
						// The folder helper writes into the shared context response, and the
						// Location header of a 201 there is the new folder. Any failure is
						// rethrown as an UnexpectedResponseException, which the per-entry catch
						// records.
						context.getService(IFolderHelper.class).doPostFolder(new ByteArrayInputStream(serializeFolder.getBytes(CharSet.Utf8.toString())),context.getResponse(),context,projectContext);
						if (context.getResponse().getStatusLine().getStatusCode() == 201) { 
							String location = context.getResponse().getFirstHeader("Location").getValue(); 
							manifestToStubMapping.put(resourceId, location);
						}
					} catch (Exception e) {
						throw new UnexpectedResponseException(context.getResponse());
					} finally {
						httpClient.finalizeResponse(context.getResponse());
					}
				} else if (ArchiveResourceType.ROOT_FOLDER.equals(resourceType))
				{
					manifestToStubMapping.put(resourceId, rootFolder);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Create_Stub_Failed, resourceId), e);
				templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Create_Stub_Failed, resourceId));
				success = false;
			}		    			
		}

		return success;
	}

	/**
	 * Reads every requirement entry and, for wrappers that record both a wrapped resource URI and
	 * a MIME type, maps that URI to the type. Entries lacking either value add nothing. Parse
	 * failures are recorded as stub-creation errors, because this runs during the same archive
	 * pass.
	 */
	private Map<String, String> buildWrapperContentTypeMap(byte[] templateArchiveBytes) throws Exception {
		Map<String, String> contentTypeMap = new HashMap<String, String>();
		
		JarInputStream jarInputStream = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
		JarEntry jarEntry;
		String resourceId = null;
		for( jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry() ) {
			Attributes attributes = jarEntry.getAttributes();
			if (attributes == null) { 
				continue;
			}
			try {
				ArchiveResourceType resourceType = ProjectTemplateArchiveHelper.ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); 
				resourceId = attributes.getValue("Resource-Id"); 
				if (ArchiveResourceType.REQUIREMENT.equals(resourceType)) {
					long[] contentLength = new long[1];
					InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);
		
					Model model = RRMRequirements.initialiseRRMModel();
                    RDFReader reader = model.getReader();
                    reader.setProperty("error-mode","lax"); 
					reader.read(model, inputStream, resourceId);

					Resource requirementResource = model.getResource(resourceId);
					if (requirementResource.hasProperty(RRMWrapperResource.wrappedResourceURI))
					{
						Statement prop = requirementResource.getProperty(RRMWrapperResource.wrappedResourceURI);
						String uri = null;
						if (prop != null)
							uri = prop.getResource().getURI();
						if (uri != null) {
							prop = requirementResource.getProperty(RRMWrapperResource.wrappedResourceMimeType);
							String wrappedResourceMimeType = null;
							if (prop != null) {
								wrappedResourceMimeType = prop.getLiteral().getString();
								contentTypeMap.put(uri, wrappedResourceMimeType);
							}	
						}
					} 
				} 
			}
			catch (Exception e) {
				e.printStackTrace();
				ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Create_Stub_Failed, resourceId), e);
				templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Create_Stub_Failed, resourceId));
			}		    			
		}		
		return contentTypeMap;
	}

	/*
	 * Update stubs with correct information (adjusted, if necessary during import process)    
	 * Return number of failures to update stubs
	 */
	private int updateStubs(String templateUrl, Map<String, String> manifestToStubMapping, List<String> enumTypes,
			String projectUrl, String rootFolderUrl, byte[] templateArchiveBytes, IInternalHttpServiceExecutionContext context, Map<String, String> wrappedResourceMap, HashMap<String,String> resourcesToBeUpdated) {

		// Every exception, per entry or for the whole pass, adds one to this count. Failures are
		// logged but not added to templateErrors; unupdated artifacts are reported later through
		// the leftover map.
		int failureCount = 0;
		JarInputStream jarInputStream = null;
		String resourceId = null;

		//since many attributes are  duplicated, we will store the attrs for each object type within the map
		HashMap<String, HashMap<String, Object>> attributeMap= new HashMap<String,HashMap<String,Object>>();

		
		try {
			jarInputStream = ProjectTemplateArchiveHelper.getInstance().getJarInputStream(new ByteArrayInputStream(templateArchiveBytes));
			JarEntry jarEntry;
			for( jarEntry = jarInputStream.getNextJarEntry(); jarEntry != null; jarEntry = jarInputStream.getNextJarEntry() ) {
				Attributes attributes = jarEntry.getAttributes();
				if (attributes == null) { 
					continue;
				}
				try {
					ArchiveResourceType resourceType = ProjectTemplateArchiveHelper.ArchiveResourceType.valueOf(attributes.getValue("Resource-Type")); 
					resourceId = attributes.getValue("Resource-Id"); 					
					// Entries that were never mapped go to the else branch. Only tag associations
					// are processed there; link entries are handled later by importResources.
					String repoUrl = manifestToStubMapping.get(resourceId); 
					if (repoUrl != null) {
						if (ArchiveResourceType.REQUIREMENT.equals(resourceType)) {
							String resourceUrl = resourceId; 
							long[] contentLength = new long[1];
							InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);
							
							Model model = RRMRequirements.initialiseRRMModel();
                            RDFReader reader = model.getReader();
                            reader.setProperty("error-mode","lax"); 
							reader.read(model, inputStream, resourceId);
				            
							Resource requirementResource = model.getResource(resourceId);
							
							//if the resource is a wrapper
							if (requirementResource.hasProperty(RRMWrapperResource.wrappedResourceURI))
							{
								//remove from the wrapper map to keep track of which ones we missed later
								String newWrapperResourceURI = manifestToStubMapping.get(resourceUrl);
								for (String originalWrappedResourceUri : wrappedResourceMap.keySet()) {
									String val = wrappedResourceMap.get(originalWrappedResourceUri);
									if (val != null && val.equals(newWrapperResourceURI)) {
										wrappedResourceMap.remove(originalWrappedResourceUri);
										break;
									}
								}
							}
							
							// Remaps types, attributes and collection members and drops system
							// properties before the PUT.
							model = new ArtifactResourceFixer(enumTypes, repoUrl).fixResource(resourceUrl, model, requirementResource, manifestToStubMapping);
							
							//remove attribute values whose definitions are not valid for the artifact's type
							ensureArtifactAttributesAreValid(context, model, requirementResource, attributeMap);
							
							// Rewrites XHTML content links through the mapping and sends the
							// result with PUT to the stub. Only status 200 removes the artifact
							// from the leftover map.
							int status = internallyPutModel(model, projectUrl, repoUrl, resourceUrl, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Resources, context, true, manifestToStubMapping);
							if (status == 200) {
								resourcesToBeUpdated.remove(resourceUrl);
							}
						} 
						else if (ArchiveResourceType.FOLDER.equals(resourceType)) {
							long[] contentLength = new long[1];

							InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);
							// The folder is parsed against its new URL. Its parent is remapped
							// relative to the folder URL, and when the parent is unmapped it is
							// kept as written.
							Folder deserializeFolder = FolderUtil.deserializeFolder(inputStream, repoUrl);
							Parent parent = deserializeFolder.getParent();
							String newReferenceRepoUrl = determineManifestMapping(manifestToStubMapping, parent.getResource(), resourceId, RelativeUriHelper.getFolderUrl(), true);
							if (newReferenceRepoUrl != null)
							{
								parent.setResource(newReferenceRepoUrl);
							}
							context.getService(IFolderHelper.class).doPutFolder(repoUrl,new ByteArrayInputStream(FolderUtil.serializeFolder(deserializeFolder, false).getBytes(CharSet.Utf8.toString())),context.getResponse(), context, new ProjectContext(projectUrl));
						}		
						
						else if (ArchiveResourceType.ATTRIBUTE_TYPE.equals(resourceType))
                        {
                            long[] contentLength = new long[1];

                            InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);
                            
                            Model typeModel = RRMModel.initialiseRRMModel();
            
                            typeModel.read(inputStream, resourceId);
		            
                            Resource attributeType = typeModel.getResource(resourceId);
                            // Only enumerated attribute types are sent again with PUT, using their
                            // archive content with the stub's mapped URL as target. Other
                            // attribute types keep what step 2 created.
                            StmtIterator enumStmt = attributeType.listProperties(RRMType.enumEntries);
                
                            if (enumStmt != null && !enumStmt.toList().isEmpty()) {
                                ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
                                typeModel.write(newModelContent,"RDF/XML-ABBREV",resourceId);
                                internallyPutModel(typeModel, projectUrl, repoUrl, resourceId, HttpContentTypes.RdfXml.getMimeType(), RRCConstants.Service.Types, context, false, null);
                            }

                        }

						
					} else {

						// Tag associations were never created, so the whole bookmark is rebuilt
						// here. Its resource, parent folder and tag references are remapped
						// relative to the bookmark URL, and the result is created as a new
						// bookmark.
						if (ArchiveResourceType.TAG_ASSOCIATIONS.equals(resourceType)) {
							String bookmarkUrl = resourceId; 
							long[] contentLength = new long[1];

							InputStream inputStream = ProjectTemplateArchiveHelper.getInstance().getInputStreamForJarEntry(jarInputStream, jarEntry, contentLength);

							Bookmark bookmark = new Bookmark(bookmarkUrl, inputStream);
							
							//null resourceUrl means it should be the same url
							String newAbout = determineManifestMapping(manifestToStubMapping, bookmark.getResourceUrl(), bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
							if (newAbout != null) {
								bookmark.setResourceUrl(newAbout);
							}
							
							// handle correcting parentFolder references
							String newParent = determineManifestMapping(manifestToStubMapping, bookmark.getParentFolder(), bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
							if (newParent != null) {
								bookmark.setParentFolder(newParent);
							} else if (rootFolderUrl != null) {
								// unmapped parent references are associated with the project root
								rootFolderUrl = RelativeUriUtil.getRelativeUri( rootFolderUrl,
                                                                                RelativeUriHelper.getBookmarkUrl() );
			                    bookmark.setParentFolder(rootFolderUrl);
							}
							
							// Iterates a copy because the loop removes and adds tag URLs on the
							// bookmark itself.
							List<String> tagUrls = new ArrayList<String>(bookmark.getTagUrls());
							//handle correcting tag references
							for (String tag : tagUrls) {
								String newTag = determineManifestMapping(manifestToStubMapping, tag, bookmarkUrl, RelativeUriHelper.getBookmarkUrl(), true);
								if (newTag != null) {
									bookmark.removeTagUrls(tag);
									bookmark.addTagUrls(newTag);
								}
								else {
									// A missing tag is only warned about when the template's
									// hasFolders flag is true or cannot be read; false leaves the
									// old tag reference without a warning.
									boolean hasTags = true;
									//check the template's hasFolders flag
									if (projectTemplate != null) {
										try {	
											Model model = projectTemplate.getResourceModel();
											Resource resource = model.getResource(templateUrl);
											hasTags = resource.getProperty(RRMProjectTemplates.hasFolders).getBoolean();
										}
										catch (Exception e) {}
									}

									if (hasTags) {
										String msg = "Tag reference " + tag + " in original bookmark " + bookmarkUrl + " could not be found; not updated";    //$NON-NLS-1$
										ProjectTemplateService.logger.warn(msg);
										templateWarnings.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Tag_reference_0_in_original_bookm_, tag, bookmarkUrl));
									}
								}
							}
							BookmarkUtil.createBookmark(bookmark,context, new ProjectContext(projectUrl), null);
						}
						else if (ArchiveResourceType.LINK.equals(resourceType)) {
							
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Update_Stub_Failed, resourceId), e);
					failureCount++;
				}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Update_Stubs_Failed, resourceId), ioe);
			failureCount++;
		}
		catch (Exception e) {
			e.printStackTrace();
			ProjectTemplateService.logger.error(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Update_Stubs_Failed, resourceId), e);
			failureCount++;
		}
		finally {
			if (jarInputStream != null) {
				try {
					jarInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return failureCount;
	}

	/**
	 * Exact lookup of a URI object in the mapping, with no relative resolution and no fragment
	 * handling. Literal objects and unmapped URIs are left alone.
	 */
	private void updatePropertyUri(Map<String, String> manifestToStubMapping,
            Model model, Statement prop) {
        String newRepoUrl = null;
        if (prop.getObject().isURIResource()) {
            newRepoUrl = manifestToStubMapping.get(prop.getResource()
                    .getURI());
        }
        if (newRepoUrl != null) {
            prop.changeObject(model.createResource(newRepoUrl));
        }
    }
	

	/**
	 * Looks up the URI without its query and fragment and, when the URI matches the suffix rule
	 * below, without the suffix. The mapped URL is then substituted back into the full value, so
	 * suffixes survive. For example, ".../types/T1#fmt", with ".../types/T1" mapped to
	 * ".../types/N9", becomes ".../types/N9#fmt". A longer id ending in "_SUB" comes out as
	 * ".../types/N9_SUB".
	 */
	private void updateResourcePropertyUriWithFragment(
			Map<String, String> manifestToStubMapping, Model model, Statement prop) {
	    String oldValue = prop.getObject().asNode().getURI();
	    String oldUrl = oldValue;
	    // The id is taken from the full value before any query or fragment is removed.
	    String oldId = oldUrl.substring(oldUrl.lastIndexOf('/')+1);
	    int index = oldValue.lastIndexOf("?");
	    if (index > -1) {
	    	oldUrl = oldUrl.substring(0, index);
	    }
	    index = oldUrl.lastIndexOf("#");
	    if (index > -1) {
	    	 oldUrl = oldUrl.substring(0, index);
	    }
	    // type ids may carry an _OBJ/_SUB/_BI suffix; strip it before looking up the mapping
	    boolean isObjSuffix = oldId != null 
	                          && oldUrl.contains("types")
	                          && oldId.length() > 21
	                          && (oldId.endsWith("_OBJ") 
	                              || oldId.endsWith("_SUB")
	                              || oldId.endsWith("_BI"));
	    if (isObjSuffix) {
	        oldUrl = oldUrl.replaceAll("_OBJ|_SUB|_BI$", "");
	    }
		String newRepoUrl = manifestToStubMapping.get(oldUrl);
		if (newRepoUrl != null) {
		    // String replace swaps every occurrence of the base URL in the value, not only the
		    // first.
		    String newValue = oldValue.replace(oldUrl, newRepoUrl);
			prop.changeObject(model.createResource(newValue));
		}
	}


	/**
	 * Maps each ofType to the new artifact type. For each attribute value whose definition is
	 * mapped, it rewrites the definition keeping its fragment. An enumerated value is rebased onto
	 * the new enum type. Any other value is remapped by substituting the definition URL. If
	 * neither changes it, the value is rebased onto the JFS server URL when it holds the jazz
	 * context root. System attribute values are stripped last.
	 */
	private Model updateTypeAndAttributes(Map<String, String> manifestToStubMapping, List<String> enumTypes, 
			String oldResourceUrl, String resourceUrl, Model model, Resource requirementResource) 
	{
		StmtIterator ofTypeIterator = requirementResource.listProperties(RRMRequirements.ofType);
		if (ofTypeIterator != null) {
			
			 List<Statement> statements = ofTypeIterator.toList();
			 for (Statement typeStatement : statements) {
		        RDFNode typeNode = typeStatement.getObject();
		        String typeUrl = typeNode.asNode().getURI();
				String newUrl = determineManifestMapping(manifestToStubMapping, typeUrl, resourceUrl, RelativeUriHelper.getRequirementUrl(), false);
				if (newUrl != null) {
					typeStatement.changeObject(model.createResource(newUrl));
				}
			 }
		}
		
        StmtIterator listProperties = requirementResource.listProperties(RRMRequirements.hasAttrVal);
		for (Statement statement : listProperties.toList()) {
			if (statement.getResource().hasProperty(RRMRequirements.hasAttrDef))
			{
	            
	            Statement attributeDefinitionStatement = statement.getProperty(RRMRequirements.hasAttrDef);
	            if (attributeDefinitionStatement != null)
	            {
		            String oldUrl = attributeDefinitionStatement.getObject().asNode().getURI();
		            if (oldUrl != null) {
		            	String onlyOldUrl = oldUrl;
		            	// Mapping keys carry no fragment, so the definition is looked up without
		            	// it; the fragment is put back by replace.
		            	if (oldUrl.indexOf("#") > -1)
		            	{
		            		onlyOldUrl = oldUrl.substring(0, oldUrl.indexOf("#"));
		            	}
		            	String newUrl = manifestToStubMapping.get(onlyOldUrl);
		            	if (newUrl != null) {
		            		attributeDefinitionStatement.changeObject(model.createResource(oldUrl.replace(onlyOldUrl, newUrl)));
		            		
		            		Statement valueStatement = statement.getProperty(RDF.value);
		        	    	
		        	    	if (valueStatement != null && valueStatement.getObject().isURIResource()) {
		        	    		
		        	    		String oldValue = valueStatement.getObject().asNode().getURI();
		        	    		String newValue = oldValue;
		        	    		
		        	    		String oldValueUrl = oldValue;
		        	        	if (oldValueUrl.indexOf("#") > -1)
		        	        	{
		        	        		oldValueUrl = oldValueUrl.substring(0, oldValueUrl.indexOf("#"));
		        	        	}
		        	        	
		            	    	// Enum membership is checked on the value's URL without its
		            	    	// fragment. For example, ".../T1#high", with T1 an enum type
		            	    	// mapped to N7, becomes ".../N7#high".
		            	    	if (enumTypes.contains(oldValueUrl))
		            	    	{
		        				   	String newAttrType = manifestToStubMapping.get(oldValueUrl);
		        				   	if (newAttrType != null)
		        				   	{
		        				   		newValue = oldValue.replace(oldValueUrl, newAttrType);
		        				   	}
		            	    	}
		            	    	else
		            	    	{
		        	        		newValue = oldValue.replace(oldUrl, newUrl);
		            	    	}

	        				   	if (oldValue != null && oldValue.equals(newValue))
	        				   	{
	        				   		//Not a link to one of the types. Possibly an attachment, which is rebased from the jazz context root onto the JFS server url
	        				   		String webuiString = "/" + Config.getInstance().getJazzContextRoot() + "/";
	        				   		int indexOf = oldValue.indexOf(webuiString);
	        				   		if (indexOf != -1)
	        				   		{
	        				   			String jfsServerUrl = Config.getInstance().getJFSServerURL();
	        				   			newValue = jfsServerUrl + "/" + oldValue.substring(indexOf + webuiString.length());
	        				   		}
	        					   	else
        				   			{
	        					   		indexOf = oldValue.indexOf("/jazz/");
	        					   		if (indexOf != -1)
	        					   		{
	        					   			String jfsServerUrl = Config.getInstance().getJFSServerURL();
	        					   			newValue = jfsServerUrl + "/" + oldValue.substring(indexOf+"/jazz/".length());
	        					   		}
	        				   			
        				   			}
	        				   		
	        				   	}
		            	    	
								valueStatement.changeObject(model.createResource(newValue));
		        	    	}
		            	}
		            }
	            }
			}
        }
		
		//remove all of the system type property values because they will be autocreated
		model = removeSystemPropertiesInOrderToUpdate(model, requirementResource);
		
		return model;

	}

	/**
	 * Each ofType's attribute set is fetched once and cached. An attribute value whose definition
	 * is not in that set is removed together with its definition and rdf:value, unless the type
	 * system recognises the definition as well known. Attribute values with no definition at all
	 * are removed outright. Removals are collected first and applied after the scans.
	 */
	private void ensureArtifactAttributesAreValid(IInternalHttpServiceExecutionContext context, Model reqModel, Resource requirmentModelResource,HashMap<String, HashMap<String, Object>> attributeMap) throws UnexpectedResponseException, IOException, Exception 
	{
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl);
				
				StmtIterator requirementsTypes = requirmentModelResource.listProperties(RRMRequirements.ofType);
				
				List<Statement> statementsToRemove = new ArrayList<Statement>(); 
				
				while (requirementsTypes.hasNext()) {
					
				    Statement s = requirementsTypes.nextStatement();
				    
				    String typeUrl = s.getObject().toString();
				    
				    HashMap<String,Object>attributes = attributeMap.get(typeUrl);
				    
				    //get the attributes for the object if they have not already been fetched
				    if (attributes == null){
				    	attributes = getAttributesForObjectType(context, attributeMap, typeUrl,projectTypeSystem); 
				    }
				    			    
				    //check that each attribute in the requirement is defined on its type
				    StmtIterator attributeStatements = requirmentModelResource.listProperties(RRMRequirements.hasAttrVal);
				    while (attributeStatements.hasNext())
				    {
				    	Statement attrValStmt = attributeStatements.nextStatement();
				    	String attrDefURL = null; 
				    	if (attrValStmt.getResource().hasProperty(RRMRequirements.hasAttrDef)){	
				    		Statement attrDefProperty = attrValStmt.getProperty(RRMRequirements.hasAttrDef);
				    		attrDefURL = attrDefProperty.getObject().toString();
				    		// Well-known definitions are kept even when the type does not list
				    		// them. A lookup failure counts as not well known, so the value is
				    		// removed.
				    		if (!(attributes.get(attrDefURL) != null)){
				    			Resource attributeDefinition = null;
				    			RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null; 
				    			try {
				    				
				    				attributeDefinition = projectTypeSystem.getTypeResource(attrDefURL, context);
				    				wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(context, new RequirementServiceInternal(), attributeDefinition);
				    			}
				    			catch (Exception e) {
				    				e.printStackTrace();
								}
				    			
				    			boolean isWellKnownAttributeDefinition = wellKnownAttributeDefinition != null;
				    			
				    			if (!isWellKnownAttributeDefinition)
				    			{
					    			//remove it because it does not exist on the object type where it is being used
					    			statementsToRemove.add(attrDefProperty);
							    	statementsToRemove.add(attrValStmt);
							    	if (attrValStmt.getResource().hasProperty(RDF.value))
							    	{
							    		Statement rdfValue = attrValStmt.getProperty(RDF.value);
									    if (rdfValue != null)
									    {
									    	statementsToRemove.add(rdfValue);
									    }
							    	}
				    			}
				    		}
				    	}
				    	else if (attrValStmt.getObject().isResource())
				    	{
				    		//This is for incorrectly encoded artifacts without an attribute definition.
				    		if (attrValStmt.getResource().hasProperty(RDF.value))
					    	{
				    			Statement rdfValue = attrValStmt.getProperty(RDF.value);
							    if (rdfValue != null)
							    {
							    	statementsToRemove.add(rdfValue);
							    }
					    	}
				    		statementsToRemove.add(attrValStmt);
				    	}
				    }
				}
				//remove the problematic statements
				for (Statement stmt : statementsToRemove)
				{
					reqModel.remove(stmt);
				}
			}

	/**
	 * The empty set is cached before the type is fetched. If the fetch throws, later artifacts of
	 * that type see an empty set. Only hasAttribute links are collected, not hasSystemAttribute,
	 * and the map values are placeholders used only for presence checks.
	 */
	private HashMap<String, Object> getAttributesForObjectType(IInternalHttpServiceExecutionContext context, HashMap<String, HashMap<String, Object>> attributeMap, String typeUrl,IProjectTypeSystem projectTypeSystem)
			throws Exception {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributeMap.put( typeUrl, attributes );
		
		
		Resource typeResource = projectTypeSystem.getTypeResource(typeUrl, context);
		
		if (typeResource != null) {
			StmtIterator typeAttributeStatements = typeResource.listProperties(RRMType.hasAttribute);
			while (typeAttributeStatements.hasNext()) {
				Statement s = typeAttributeStatements.nextStatement();
				String attributeURL = s.getObject().toString();
				Object existingAttribute = attributes.get( attributeURL );
				if ( existingAttribute == null ) {
					attributes.put(attributeURL, new Object());
				}
			}
		}
		return attributes;
	}


	/**
	 * Serializes with an empty base. It blanks any rdf:about that names originalUri and strips the
	 * placeholder URI, so the posted body describes the resource the server is about to create.
	 * Returns the Location from internallyPost, or null.
	 */
	private String internallyPostModel(Model model, String projectUrl, String contentType, Service service, IInternalHttpServiceExecutionContext context, String originalUri) throws UnsupportedEncodingException, Exception {
		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, "");
        if (originalUri != null) {
        	rdfXML = rdfXML.replaceAll("rdf:about=\"" + originalUri + "\"", "rdf:about=\"\"");
        }
        
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		return internallyPost(rdfXML, projectUrl, contentType, service, context);

	}

	/**
	 * Routes by service. Views and templates are posted over HTTP to the front-side URL, templates
	 * with import=true. Resources run RequirementPostRequest in process. Other services use the
	 * internal execution service. A Location is returned only after a 201. HTTP post exceptions
	 * are printed and give null.
	 */
	private String internallyPost(String contents, String projectUrl, String contentType, Service service, IInternalHttpServiceExecutionContext context) throws UnsupportedEncodingException, Exception {
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken accessTokenFromRequest = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl());
        String locationUrl = null;
		HttpResponse doPost = null;
		try {
			if (service == RRCConstants.Service.Views) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				
				String location = Config.getInstance().getRDMFrontSideURL() + "/" + service.getName(); 
				
				try {
					doPost = httpClient.postResource(location, contents, contentType, null, context.getRequest(), headers);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (service == RRCConstants.Service.Templates) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				
				String location = Config.getInstance().getRDMFrontSideURL() + "/" + service.getName(); 
				location += "?import=true";
				
				try {
					doPost = httpClient.postResource(location, contents, contentType, null, context.getRequest(), headers);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if (service == RRCConstants.Service.Resources) {
                IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost( internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, contents.getBytes("UTF-8"), contentType, headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()) );
								
				RequirementPostRequest.create(commandContext, false).call();
				HttpResponseUtil.finalize( commandContext.getResponse() );
				// A non-201 from the requirement command adds an error but no exception, and the
				// caller sees a null Location.
				if (commandContext.getResponse().getStatusLine().getStatusCode() != 201)
				{
					String msg = "Unexpected response while creating requirement: " + commandContext.getResponse().getStatusLine().toString();   //$NON-NLS-1$
					RequirementService.logger.error(msg);
					templateErrors.add(NLS.bind(ServerMessages.ProjectTemplatePostRequest_Unexpected_response_while_creating_, commandContext.getResponse().getStatusLine().toString()));   //$NON-NLS-1$
				} else {
					Header locationHeader = commandContext.getResponse().getFirstHeader( "Location" );
					if (locationHeader != null) {
						locationUrl = locationHeader.getValue();
					}
				}				
			} else {
				doPost = internalExecutionService.doPost(accessTokenFromRequest, service, RDFWriterUtil.getUTF8(contents), HttpContentTypes.RdfXml.getMimeType(), headers, correlationId);
			}
			if (doPost != null && doPost.getStatusLine().getStatusCode() == 201)
			{
				Header locationHeader = doPost.getFirstHeader("Location");
				if (locationHeader != null) {
					locationUrl = locationHeader.getValue();
				}
			}
		}
		finally {
			if (doPost != null) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				httpClient.finalizeResponse(doPost);
			}
		}
		return locationUrl;
	}
	
	/**
	 * Returns the raw response, which the caller must finalize, as importResources does.
	 */
	private HttpResponse internallyPostReturnResponse(byte[] bytes, String projectUrl, String contentType, Service service, IInternalHttpServiceExecutionContext context) throws UnsupportedEncodingException, Exception {
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken accessTokenFromRequest = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl());
		if (contentType == null) {
			//default to rdf+xml
			contentType = HttpContentTypes.RdfXml.getMimeType();
		}
        
		return internalExecutionService.doPost(accessTokenFromRequest, service, bytes, contentType, headers, correlationId);	
	}	

	
	
	/**
	 * Serializes with the archive id as base, so references under it become relative, and strips
	 * the placeholder. When asked, it rewrites content links from the archive URLs to the new
	 * ones. The PUT goes to newLocation, the status code is returned and exceptions propagate.
	 */
	private int internallyPutModel(Model model, String projectUrl, String newLocation, String oldLocation, String contentType, Service service, IInternalHttpServiceExecutionContext context, boolean updateContentLinks, Map<String, String> manifestToStubMapping) throws UnsupportedEncodingException, Exception {
	
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());

		String rdfXML = RDFWriterUtil.serializeModelToString(RRMProjectTemplates.getWriter(model), model, oldLocation);
        
		rdfXML = rdfXML.replace("http://emptyAboutUrlWorkaround", "");
		
		if (updateContentLinks && manifestToStubMapping != null)
		{
			rdfXML = updateContentLinks(newLocation, oldLocation, manifestToStubMapping, rdfXML);
		}
		
        OAuthAccessToken accessTokenFromRequest = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", contentType);
		headers.put("net.galbenia.jfs.owning-context", new ProjectContext(projectUrl).getOwningContextUrl());
		int statusCode;
		HttpResponse doPut = null;
		try {
			doPut = internalExecutionService.doPut(accessTokenFromRequest, service, newLocation, rdfXML.getBytes(CharSet.Utf8.toString()), HttpContentTypes.RdfXml.getMimeType(), headers, correlationId);
			statusCode = doPut.getStatusLine().getStatusCode();
		}
		finally {
			if (doPut != null) {
				IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
				httpClient.finalizeResponse(doPut);
			}
		}
		return statusCode;
	}
	
	/**
	 * Rewrites the XHTML links in the RDF/XML as absolute URLs through the mapping. On any failure
	 * it logs and returns the input unchanged, so the PUT still goes ahead with the original
	 * links.
	 */
	private String updateContentLinks(String newLocation, String oldLocation,
			Map<String, String> manifestToStubMapping, String rdfXML) {
		try {
	
		//Now need to calculate the correct values for all of the XHTML links, etc. in req's content
		XhtmlLinkFilter xhtmlLinkFilter = new XhtmlLinkReplaceFilter(newLocation, oldLocation, 
																	 XhtmlLinkFilter.LinkStyle.absolute, 
																	 manifestToStubMapping);
		RrsXhtmlProcessor  xhtmlProcessor = new RrsXhtmlProcessor();
		xhtmlProcessor.setDefaultLinkFilter(xhtmlLinkFilter);
		
		ByteArrayOutputStream transformedStream = xhtmlProcessor.processRequest( new ByteArrayInputStream(rdfXML.getBytes("UTF-8")), newLocation );
		String updatedRequestBodyString = transformedStream.toString(CharSet.Utf8.toString());

		rdfXML = updatedRequestBodyString;
		}
		catch (SAXException sxe)    
		{
			RequirementService.logger.error(ServerMessages.ProjectTemplatePostRequest_Error_Updating_Content_Links, sxe); 
			sxe.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			RequirementService.logger.error(ServerMessages.ProjectTemplatePostRequest_Error_Updating_Content_Links, e); 
			e.printStackTrace();
		} catch (Exception e) {
			RequirementService.logger.error(ServerMessages.ProjectTemplatePostRequest_Error_Updating_Content_Links, e); 
			e.printStackTrace();
		} 
		return rdfXML;
	}

	/**
	 * Uses the projectUrl field, not an argument, to reach the type system. System attribute
	 * values are removed together with their definition and rdf:value statements. When the check
	 * itself fails, the value is kept and a warning is added.
	 */
	private Model removeSystemPropertiesInOrderToUpdate(Model model,
			Resource reqResource) {
		IProjectTypeSystemProvider typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUrl);
		
		StmtIterator hasAttrValStmts = reqResource.listProperties(RRMRequirements.hasAttrVal);
		List<Statement> statementsToRemove = new ArrayList<Statement>();
		while (hasAttrValStmts.hasNext())
		{
			Statement nextStatement = hasAttrValStmts.nextStatement();
			if (nextStatement.getResource().hasProperty(RRMRequirements.hasAttrDef))
			{
				Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
				String attrDefUrl = property.getObject().toString();
				try {
					if (typeSystem.isSystemAttribute(attrDefUrl, (IInternalHttpServiceExecutionContext)context))
					{
						statementsToRemove.add(nextStatement);
						statementsToRemove.add(property);
						Statement rdfValue = nextStatement.getProperty(RDF.value);
					    if (rdfValue != null)
					    {
					    	statementsToRemove.add(rdfValue);
					    }
					}
				} catch (Exception e) {
					RequirementService.logger.error(ServerMessages.ProjectTemplatePostRequest_34 + attrDefUrl, e);
					templateWarnings.add(ServerMessages.ProjectTemplatePostRequest_34 + attrDefUrl);
					e.printStackTrace();
				}
			}
		}
		
		for (Statement stmt : statementsToRemove)
		{
			model.remove(stmt);
		}
		return model;
	}

	/**
	 * Resolves oldResourceUrl against oldBaseUrl before the lookup. When returnRelative is set,
	 * the mapped URL is made relative to newBaseUrl. Returns null when nothing is mapped, and
	 * callers then keep the original value.
	 */
	private String determineManifestMapping(
			Map<String, String> manifestToStubMapping, String oldResourceUrl, String oldBaseUrl, String newBaseUrl, boolean returnRelative) {
		oldResourceUrl = RelativeUriUtil.resolveRelativeUri( oldBaseUrl, oldResourceUrl );
		String newRepoUrl = manifestToStubMapping.get(oldResourceUrl);
		if (newRepoUrl != null && returnRelative) {
			newRepoUrl = RelativeUriUtil.getRelativeUri( newRepoUrl,
                                                       newBaseUrl );
		}
		return newRepoUrl;
	}

	public String getMemberToRemove() {
		return memberToRemove;
	}


	/**
	 * Must be set before execute runs, or no member is removed.
	 */
	public void setMemberToRemove(String memberToRemove) {
		this.memberToRemove = memberToRemove;
	}
	
}
