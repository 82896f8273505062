/*
 * Makes sure each project has the well-known type resources and that the project's types refer to
 * them. A request's project URL is resolved, and a task runs at most once per project URL for the
 * life of the static map. That task queries whether the project has any type resources. If it has
 * none, the task imports them from a setup directory, optionally reindexes the Types storage area,
 * and then rewrites range references to point at the imported types. Concurrent callers for the
 * same project share one FutureTask and block until it finishes, and the owning-context request
 * header is set to the project before imports and queries.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalServiceContextBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.TagServiceUtil;
import com.ibm.rdm.fronting.server.services.types.command.MatchingPropertyAppenderCommand;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class WellKnownTypeUtil {
	
	private static Log logger = LogFactory.getLog(WellKnownTypeUtil.class);
	public static WellKnownTypeUtil INSTANCE = new WellKnownTypeUtil();
	/**
	 * Maps a project URL to the task that checks it; this class only ever adds entries, so a
	 * project that has been checked, even one that failed or was invalid, is not checked again in
	 * this process.
	 */
	private static ConcurrentHashMap<String, Future<?>> projectStatus = new ConcurrentHashMap<String, Future<?>>();

	private WellKnownTypeUtil() {}

	// Formats a URI as a query term, rejecting values that are not well-formed URIs
	private static String uriTerm(String uri) {
		// URI.create throws IllegalArgumentException on a malformed value and NullPointerException
		// on null, and either propagates to the caller.
		return "<" + URI.create(uri).toString() + ">";
	}


	public void reconcileRequest(final IInternalHttpServiceExecutionContext context) {
		String projectUrl = null;
		// The owning context from the request takes priority; the query parameter is only
		// consulted when the request carries none.
		ProjectContext projectContext = new ProjectContext(context.getRequest());
		if (projectContext.getOwningContextUrl() != null) {
			projectUrl = projectContext.getOwningContextUrl();
		}
		if (projectUrl == null) {
			projectUrl = TagServiceUtil.getProjectUrlFromQueryParameter(context);
		}
		
		// The no-argument entry point never asks for a storage reindex.
		reconcileRequest(context, projectUrl, false);
	}

	public void reconcileRequest(final IInternalHttpServiceExecutionContext context, final String projectUrl, final boolean requiresTypeStorageReindex) {
		if (logger.isDebugEnabled()) logger.debug("reconcileRequest: projectUrl="+projectUrl);
		// A null project URL means there is nothing to reconcile, so the call returns without
		// touching the status map.
		if (projectUrl != null) {
			reconcileWellKnownTypes(context, projectUrl, requiresTypeStorageReindex);
		}
	}

	// Ensures that there is only once check per project for well known types
	private void reconcileWellKnownTypes(final IInternalHttpServiceExecutionContext context, final String projectUrl, final boolean requiresTypeStorageReindex) {
		if (logger.isDebugEnabled()) logger.debug("reconcileWellKnownTypes: projectUrl="+projectUrl);
		Future<?> future = projectStatus.get(projectUrl);
		if (future == null) {
			// The task runs on the caller's thread and swallows its own exceptions, so the future
			// normally completes without an ExecutionException.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Pre-auth is forced on for the checks and imports, and the finally block
					// restores the caller's setting because the context object is shared with the
					// rest of the request.
					boolean isPreAuth = context.isPreAuth();
					context.setPreAuth(true);
					try {
						if (requiresWellKnownTypes(context, projectUrl)) {
							addWellKnownTypes(context, projectUrl, requiresTypeStorageReindex);
						}
				 	} 
				 	catch (Exception e) {
						e.printStackTrace();
					} 
					finally {
						context.setPreAuth(isPreAuth);
			 		}
				}
			};
	
			FutureTask<?> futureTask = new FutureTask<Object>(runnable, null);
			
			// Only the thread whose task wins the putIfAbsent race runs it; a losing thread gets
			// the winner's future back and falls through to wait on it.
			future = projectStatus.putIfAbsent(projectUrl, futureTask);
			if (future == null) {
				future = futureTask;
				futureTask.run();
			}
		}

		// The loop keeps waiting after an interrupt rather than returning early, remembers the
		// interrupt, and re-sets the thread's interrupt flag in the finally block so it is not
		// lost.
		boolean interrupt = false;
		try {
			for (;;) {
				try {
					// Cancellation and execution failures end the wait the same way as success;
					// callers get no signal about how the check went.
					future.get();
					return;
				} catch (CancellationException ce) {
					return;
				} catch (ExecutionException ee) {
					return;
				} catch (InterruptedException ie) {
					interrupt = true;
					context.getResponse().setHeader(context.getResponse().getFirstHeader("X-Last-Modified-XSD"));					
				}
			}
		}
		finally {
			if (interrupt) {
				Thread.currentThread().interrupt();
			}
		}
	}
	

	private boolean requiresWellKnownTypes(IInternalHttpServiceExecutionContext context, String projectUrl) throws InvalidQuerySyntax, IOException {
		// The namespace is the front-side URL followed by "/" and the Types service name, and this
		// same string is built again in updateWellKnownReferencesForProperty.
		String namespace = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() ;
		String query = "namespace=<" + namespace + ">"
				+ " and " + "resourceContext" + "=" + uriTerm(projectUrl);
				
		// wait for pending indexing before querying
		ConfigureServiceInternal.waitForIndexing(context);
		QueryResults queryResults = QueryServiceUtil.query(query, 
				new String[] {"owl:sameAs"}, 
				new String[] {"owl="+XmlNamespaces.OWL.getURL()}, 
				context, 
				true);
		
		// Any type resource in the project's Types namespace counts, so import happens only when
		// the project has no types at all.
		boolean requires = queryResults.getResults().isEmpty();
		if (logger.isDebugEnabled()) logger.debug("requiresWellKnownTypes: projectUrl="+projectUrl+", requires="+requires);
		return requires;
	}

	private void addWellKnownTypes(IInternalHttpServiceExecutionContext context, final String projectUrl, boolean requiresTypeStorageReindex) throws Exception {

		if (logger.isDebugEnabled()) logger.debug("addWellKnownTypes: projectUrl="+projectUrl);
		if (projectUrl != null) {
			IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			// For an invalid project nothing is imported, but the future still completes, so the
			// project is treated as checked.
			boolean validProject = projectAreaService.isValidProject(context, projectUrl);
			
			if (logger.isDebugEnabled()) logger.debug("validProject="+validProject);
			if (validProject) {
				// set the owning context to the project
				context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");
				context.getRequest().addHeader("net.galbenia.jfs.owning-context", projectUrl);
				
				// Import well known types
				new ConfigureServiceInternal().createResourcesFromDirectory("setup/projects", context, false, null);

				// The reindex of the "Types" storage area is requested before the references are
				// updated, and updateWellKnownReferences waits for indexing, so its queries can
				// see the imported types.
				if (requiresTypeStorageReindex) {
					IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
					ServiceInfo storage = serviceInfoReg.getServiceInfo("Types");
					rebuildIndex(storage.buildStorageAreaMapping().getJFSStorageAreaResourceUrl(), context);
				}
				
				updateWellKnownReferences(context, projectUrl);
			}
			
		}
	}



	/**
	 * Posts a reindex request scoped to query indexing for one storage area, and fails with the
	 * server's reason phrase unless the POST returns 202 Accepted.
	 */
	public void rebuildIndex(String storageArea, IInternalHttpServiceExecutionContext context) throws Exception {
		
		// Kick off index rebuild of the given storage area
		String content = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<jazz:ReindexRequest\n" +
			"  xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
			"  xmlns:dc=\"http://purl.org/dc/terms/\"\n" +
			"  xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\"\n" +
			"  rdf:about=\"\">\n" +
			" <jazz:indexScope>query</jazz:indexScope>\n" +
			" <dc:isPartOf rdf:resource=\""+storageArea+"\" />\n" +
			"</jazz:ReindexRequest>\n";

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		// The getJFSServerURL base plus "/indexing" is the target of both the POST and the
		// follow-up GET.
		HttpResponse jfsResponse = httpClient.postResource(Config.getInstance().getJFSServerURL()+"/indexing", content, "application/rdf+xml", null, context.getRequest());
		
		try {
			// Check that the request was accepted, then read the indexing resource
			if (jfsResponse.getStatusLine().getStatusCode() != 202) {
				String message = NLS.bind(ServerMessages.Configuration_Error_Rebuilding_Indices, jfsResponse.getStatusLine().getReasonPhrase());
				logger.error(message);
				throw new Exception(message);
			}
			// The POST response is released before the variable is reassigned, so the finally block
			// releases the GET response.
			httpClient.finalizeResponse(jfsResponse);
			jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL()+"/indexing", context.getRequest());
		}
		finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	/**
	 * Waits for indexing once, then applies five fixed pairs; each pair maps a relative range
	 * value used in the imported resources to the sameAs URI of the well-known type that should
	 * replace it.
	 */
	public void updateWellKnownReferences(IInternalHttpServiceExecutionContext context, final String projectUrl) throws Exception {

		ConfigureServiceInternal.waitForIndexing(context);
		
		String relativeValue = "String";
		Property property = RRMType.range;
		String sameAs = "http://www.w3.org/2001/XMLSchema#string";
		updateWellKnownReferencesForProperty(context, projectUrl, relativeValue, sameAs, property);
		
		relativeValue = "ArtifactFormats";
		property = RRMType.range;
		sameAs = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormats";
		updateWellKnownReferencesForProperty(context, projectUrl, relativeValue, sameAs, property);
		
		relativeValue = "DateTime";
		property = RRMType.range;
		sameAs = "http://www.w3.org/2001/XMLSchema#dateTime";
		updateWellKnownReferencesForProperty(context, projectUrl, relativeValue, sameAs, property);

		relativeValue = "UserAttributeType";
		property = RRMType.range;
		sameAs = "http://www.ibm.com/xmlns/rdm/types/UserAttributeType";
		updateWellKnownReferencesForProperty(context, projectUrl, relativeValue, sameAs, property);

		relativeValue = "Integer";
		property = RRMType.range;
		sameAs = "http://www.w3.org/2001/XMLSchema#int";
		updateWellKnownReferencesForProperty(context, projectUrl, relativeValue, sameAs, property);
	}
		
	
	/**
	 * Runs one query for the types whose range names the relative value and rewrites each match;
	 * when the project has no well-known type carrying the sameAs URI, the method does nothing.
	 */
	private void updateWellKnownReferencesForProperty(IInternalHttpServiceExecutionContext context, final String projectUrl, String relativeValue, String sameAs,	Property property) throws Exception {
		// set the owning context to the project
		context.getRequest().removeHeaders("net.galbenia.jfs.owning-context");
		context.getRequest().addHeader("net.galbenia.jfs.owning-context", projectUrl);
		
		String wellKnownUrl = getWellKnownUrl(context, projectUrl, sameAs);
		if (wellKnownUrl == null) {
			return;
		}
		String namespace = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() ;
		// With property range and relative value "Integer", the extra clause is rm:<range's local
		// name>=<namespace/Integer>, so only types still pointing at the placeholder match.
		String query = "namespace=<" + namespace + ">"
				+ " and " + "resourceContext" + "=" + uriTerm(projectUrl)  
				+ " and rm:"+property.getLocalName()+"=<" + namespace + "/" + relativeValue + ">";
		QueryResults queryResults = QueryServiceUtil.query(query, 
				new String[] {"jazz:resourceLocation"}, 
				new String[] {"rm="+XmlNamespaces.RRS30.getURL()}, 
				context, 
				true);
		for (Result result : queryResults.getResults()) {
			String resourceURI = result.getBindingByName("resourceLocation").getUri();
			
			// Read resource
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			byte[] resourceBytes;
			try {
				jfsResponse = httpClient.getResource(resourceURI, context.getRequest());
				// The body is read fully into a string and re-encoded as UTF-8 bytes, so the
				// response can be released in the finally block before parsing.
				resourceBytes = StreamUtil.inputStreamToString(jfsResponse.getEntity().getContent()).getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
			} catch (Exception e1) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			finally {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
			
			// Update reference
			Model model = ModelFactory.createDefaultModel();
			// The empty base keeps the document's own subject addressable as the resource named ""
			// at the next step; a null language lets Jena fall back to its default RDF/XML reader.
			model.read(new ByteArrayInputStream(resourceBytes), "", null);
			
		    Resource resource = model.getResource("");
			List<Statement> stmts = resource.listProperties(property).toList();
			for (Statement stmt : stmts) {
				// Objects are compared by their string form, so a range object exactly equal to
				// "String" is replaced by a resource named after the well-known URL's last
				// segment.
				if (stmt.getObject().toString().equals(relativeValue)) {
					stmt.changeObject(model.createResource(wellKnownUrl));
				}
			}
			
			// Add matching properties
			IInternalServiceExecutionContext matchingPropertyContext = new InternalServiceContextBase(Activator.getInstance()) {
			};
			// The command finds the model under the STORED_MODEL key of its own fresh context, not
			// the request context, and any failure in it is logged so the rewritten range is still
			// saved.
			matchingPropertyContext.putObject("STORED_MODEL", model);
			
			MatchingPropertyAppenderCommand matchingPropertyAppenderCommand = new MatchingPropertyAppenderCommand(matchingPropertyContext);
			try {
				 matchingPropertyAppenderCommand.call();
			} catch (Exception e) {
				logger.error(ServerMessages.WellKnownTypeUtilTypes_Error_Writing_MatchingProperty, e);
			}
			
			String modelString = RDFWriterUtil.serializeModelToString(BaseJenaServiceClient.getWriter(model), model, "");
			
			// Write resource
			try {
				// The X-Last-Modified-XSD header from the PUT response is copied onto the client
				// response, so after several writes the client sees the last one.
				jfsResponse = httpClient.putResource(resourceURI, modelString, HttpContentTypes.RdfXml.getMimeType(), context.getRequest());
				context.getResponse().setHeader(jfsResponse.getFirstHeader("X-Last-Modified-XSD"));
			} catch (Exception e1) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			finally {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
		}
	}


	/**
	 * Returns only the last path segment of the absolute URL, for example "a/types/T1" gives "T1";
	 * a URL without "/" is returned whole because lastIndexOf gives -1 and the substring starts at
	 * 0.
	 */
	public String getWellKnownUrl(IInternalHttpServiceExecutionContext context, String projectUrl, String sameAs ) throws InvalidQuerySyntax, IOException {
		String wellKnownAbsoluteUrl = getWellKnownAbsoluteUrl(context, projectUrl, sameAs);
		if (wellKnownAbsoluteUrl != null) {
			return wellKnownAbsoluteUrl.substring(wellKnownAbsoluteUrl.lastIndexOf("/")+1);
		}
		
		return null;
	}
	
	/**
	 * Finds a type in the Types namespace whose owl:sameAs is the given URI, limited to one
	 * project unless projectUrl is null; only the first result is used and null means none was
	 * found.
	 */
	public String getWellKnownAbsoluteUrl(IInternalHttpServiceExecutionContext context, String projectUrl, String sameAs ) throws InvalidQuerySyntax, IOException {
		StringBuilder query = new StringBuilder(
				"namespace=<" + context.getService(IConfig.class).getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() + ">"
				+ " and owl:sameAs=" + uriTerm(sameAs));
		
		if (projectUrl != null) {
			query.append(" and resourceContext=" + uriTerm(projectUrl));
		}
		QueryResults queryResults = QueryServiceUtil.query(query.toString(), 
				new String[] {"jazz:resourceLocation" }, 
				new String[] {"owl="+XmlNamespaces.OWL.getURL()}, 
				context,
				true);
		
		Iterator<Result> iterator = queryResults.getResults().iterator();
		if (iterator.hasNext()) {
			Result result = iterator.next();
			return result.getBindingByName("resource").getUri();
		}
		
		return null;
	}
	

}
