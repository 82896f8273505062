/*
 * Serves the requirements-parsing operation over HTTP. A POST on the service root creates an
 * operation state, seeded with the user's saved parser configuration or with defaults. POST and
 * PUT on sub-paths upload configuration or source documents, and POST on preview and save
 * schedules the parsing and persisting tasks. GET returns the operation or one of its stored
 * children with RDF content negotiation, and DELETE removes data or the whole operation. Each
 * handler strips the service base URL from the request URI, treats the first remaining segment as
 * the operation id and the rest as a path inside the loaded OperationState, which persists changes
 * only on commit. The migration method runs the create, load, configure, preview and save steps in
 * that order in-process, by building internal request contexts and calling these same handlers.
 */
package com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.hp.hpl.jena.rdf.arp.DOM2Model;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil.RDFLanguage;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
import com.ibm.rdm.fronting.server.core.internal.CSRFCheck;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.state.ResourceData;
import com.ibm.rdm.fronting.server.core.state.ResourceObject;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ConversionScheduler;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.RequirementsUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.RequirementsParserService;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.OperationState.PState;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.parsing.PreviewRequirementsTask;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.persistence.PersistRequirementsTask;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.SanitizingFileUploader;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.resource.format.JsonRdfEmitter;
import com.ibm.team.jfs.app.resource.format.JsonRdfParser;
import com.ibm.team.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handlers keep no per-request fields; each call rebuilds its paths from its own request, so the
 * logger is the only instance state.
 */
public class InternalRequirementsParserService extends InternalDomainServiceBase {

	/**
	 * Always asks for the service-level license check; PUT and POST also check the save-artifact
	 * license themselves.
	 */
	@Override
    public boolean requiresLicenseCheck() {
        return true;
    }

	private Log logger = LogFactory.getLog(InternalRequirementsParserService.class);
	
	/**
	 * The request URI is ignored: every path under this service maps to the same service
	 * descriptor.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.RequirementsParsingOperation;
	}

	/**
	 * Builds the public service URL from the front-side URL and the fronting name. With null it
	 * yields the base that handlers strip from request URIs; with a relative path such as
	 * op1/data/x7 those segments are appended after the fronting name.
	 */
	private String makeServicePath(String opId) {
		ParsedURI uri = URIUtil.parse(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.RequirementsParsingOperation.getFrontingName());
		if (opId != null) {
			uri = uri.appendPath(opId);
		}
		return uri.toString();
	}
	
	@Override
	public void doGetInternal(InternalHttpExecutionContext context) throws Exception {
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		String leadingPath = makeServicePath(null);
		// Assumes the request URI starts with the service base. The remainder, e.g.
		// /op1/data/file, becomes the path whose first segment is the operation id.
		String servicePrefix = requestURI.substring(leadingPath.length());
		ParsedURI uri = URIUtil.parse(servicePrefix).stripQuery().stripFragment();
		Path relativePath = new Path(uri.path);
		// A request on the service root has no operation to return.
		if (relativePath.segmentCount() <= 0) {
			context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		// segment(1) is null for a one-segment path, so a bare operation GET passes this check;
		// preview and save are action endpoints served only by POST.
		String resourceId = relativePath.segment(1);
		if ("preview".equals(resourceId) || "save".equals(resourceId)) {
			context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
			return;
		}
		
		String operationId = relativePath.segment(0);
		
		try {
			// A load or lookup failure falls through to the catch at the end and becomes 404.
			OperationState state = OperationState.load(uri, context);
			// Beyond the operation id, the rest of the path (e.g. data/file) addresses stored data
			// or configuration inside the operation.
			if (relativePath.segmentCount() > 1) {
				String path = relativePath.removeFirstSegments(1).toString();
				ResourceObject object = state.getChildByPath(path, context);
				if (object != null) {
					ResourceData data = object.getData(context);
					if (data == null) {
						//Not valid
						context.getResponse().setStatusCode(HttpStatus.SC_NOT_FOUND);
					} else {
						//Negotiate RDF on HTTP_ACCEPT
						if (data.getContentType() == HttpContentTypes.RdfXml) {
							// Stored RDF/XML is rewritten so its subject is the request URI, then
							// serialized in the format the Accept header picks.
							HttpEntity e = negotiateRDFResponse(context.getRequest(), object.getDataLocation(context), data);
							context.getResponse().setEntity(e);
							if (data.getETag() != null) {
								context.getResponse().setHeader("ETag", data.getETag());
							}
						} else {
							// Content that is not RDF/XML is streamed back as stored, with its
							// stored media type.
							BasicHttpEntity e = new BasicHttpEntity();
							e.setContent(data.getStream());
							e.setContentType(data.getContentType().getMimeType());
							context.getResponse().setEntity(e);
							if (data.getETag() != null) {
								context.getResponse().setHeader("ETag", data.getETag());
							}
						}
						// Lists the URLs of the object's children in the Location header so a
						// client can walk down the tree.
						setChildrenLocation(context, relativePath, Collections.singleton(object));
					}
					
				}
			} else {
					//negotiate on HTTP_ACCEPT
					Model model = state.toPublicOperationInstance(URIUtil.parse(requestURI).stripFragment().stripQuery().toString());
					// With only the operation id, the public description built for the request URI
					// is negotiated the same way; passing null selects the Model overload, which
					// does not read its data argument.
					HttpEntity entity = negotiateRDFResponse(context.getRequest(), null, model);
					context.getResponse().setEntity(entity);
			}

		} catch (Exception e) {
			// Every failure, an unknown operation id included, is reported as not found rather
			// than as a server error.
			context.getResponse().setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
	}


	/**
	 * Parses the stored RDF/XML into a DOM and replaces every rdf:about equal to the storage
	 * location with the request URI minus query and fragment, so the served model describes the
	 * public URL. The edited DOM is loaded into a fresh model and handed to the Model overload.
	 * Failures are rethrown unchecked, and doGetInternal's catch turns them into 404.
	 */
	private HttpEntity negotiateRDFResponse(HttpRequest request, ParsedURI location, ResourceData data) {
		StringEntity e;

		//Point the rdf:about of the stored location at the request URI
		try {
			Document doc = XMLUtil.parse(data.getStream());
			List<Node> nodes = XPathParser.nodeListToList(XPathParser
					.findNodes("//*/@rdf:about[.='" + location.toString()
							+ "']", doc));
			for (Node node : nodes) {
				node.setNodeValue(URIUtil.parse(request.getRequestLine().getUri()).stripFragment().stripQuery().toString());
			}
			Model model = ModelFactory.createDefaultModel();
			DOM2Model d2m = DOM2Model.createD2M("", model);
			d2m.load(doc);
			e = negotiateRDFResponse(request, data, model);
			return e;
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * The first media type the Accept header allows wins, checked in this fixed order:
	 * application/json, text/json, application/ntriples, application/rdf+xml,
	 * application/x-turtle, text/turtle. With no Accept header, none of them acceptable, or an
	 * exception while checking or writing, the model is written as abbreviated RDF/XML. The data
	 * argument is not read, and the body is always encoded as UTF-8.
	 */
	private StringEntity negotiateRDFResponse(HttpRequest request, ResourceData data, Model model)
			throws IOException, UnsupportedEncodingException {
		StringEntity e;
		StringBuilder sb = new StringBuilder();
		
		String responseContentType = null;
		
		if (request.containsHeader(HttpHeaders.ACCEPT)) {
			try {
				if (HttpParseUtil.isMimeTypeAcceptable(request, "application/json", null)) {
					JsonRdfEmitter emitter = new JsonRdfEmitter();
					emitter.write(model, sb);
					responseContentType = "application/json";
				} else if (HttpParseUtil.isMimeTypeAcceptable(request, "text/json", null)) {
					JsonRdfEmitter emitter = new JsonRdfEmitter();
					emitter.write(model, sb);
					responseContentType = "text/json";
				} else if (HttpParseUtil.isMimeTypeAcceptable(request, "application/ntriples", null)) {
					sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.N3TRIPLE), model, ""));
					responseContentType =  "application/ntriples";
				} else if (HttpParseUtil.isMimeTypeAcceptable(request, "application/rdf+xml", null)) {
					sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.RDFXMLABBREV), model, ""));
					responseContentType =  "application/rdf+xml";
				} else if (HttpParseUtil.isMimeTypeAcceptable(request, "application/x-turtle", null)) {
					sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.TURTLE), model, ""));
					responseContentType =  "application/x-turtle";
				} else if (HttpParseUtil.isMimeTypeAcceptable(request, "text/turtle", null)) {
					sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.TURTLE), model, ""));
					responseContentType =  "text/turtle";
				} 
				else{
					//use default RDF_XML
					sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.RDFXMLABBREV), model, ""));
					responseContentType =  "application/rdf+xml";
				} 
			}
			catch (Exception ete) {
				sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.RDFXMLABBREV), model, ""));
				responseContentType =  "application/rdf+xml";
			}
		}
		else {
			sb.append(RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(RDFWriterUtil.RDFLanguage.RDFXMLABBREV), model, ""));
			responseContentType =  "application/rdf+xml";
		}
		e = new StringEntity(sb.toString(), "UTF-8");
		e.setContentType(responseContentType);
		return e;
	}

	/**
	 * Converts uploaded Turtle, N-Triples or JSON RDF into RDF/XML, so later steps such as the
	 * configuration check in PUT only meet one RDF format. RDF/XML and every non-RDF media type
	 * are returned unchanged.
	 */
	private ResourceData normalizeUploadedRDF(ResourceData upload) {
		//If it is an RDF format we care about then parse and output as RDF/XML
		String uploadMimeType = upload.getContentType().getMimeType();
		RDFLanguage language = null;
		if ("application/rdf+xml".equals(uploadMimeType)){ 
			return upload;
		}
		else if ("text/turtle".equals(uploadMimeType)||"application/x-turtle".equals(uploadMimeType)) {
			language = RDFLanguage.TURTLE;
		}
		else if ("application/ntriples".equals(uploadMimeType)){
			language = RDFLanguage.NTRIPLE;
		}
		else if("text/json".equals(uploadMimeType) || "application/json".equals(uploadMimeType)) {
			 
			try {
				// JSON is read as UTF-8, turned into a model and re-serialized on this branch; any
				// parse error is rethrown unchecked.
				JSONObject obj = JSONObject.parse(new InputStreamReader(upload.getStream(),"utf-8")); 
				JsonRdfParser parser = new JsonRdfParser();
				Model m = parser.parse(obj);
				byte[] bytes = RDFWriterUtil.serializeModelToUTF8(
						RDFWriterUtil.createCommonWriter(), m, "");
				return new ResourceData(HttpContentTypes.RdfXml, StreamUtil.toStream(bytes));
			}
			catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		else {  
			return upload;
		}	
		// Reached only after the Turtle or N-Triples branch has set language; the model is written
		// back as UTF-8 RDF/XML with an empty base URI.
		Model m = ModelFactory.createDefaultModel();
		language.createReader().read(m, upload.getStream(), ""); 
		byte[] bytes = RDFWriterUtil.serializeModelToUTF8(
				RDFWriterUtil.createCommonWriter(), m, "");
		return new ResourceData(HttpContentTypes.RdfXml, StreamUtil.toStream(bytes));
	}

	/**
	 * Sends the service URL of each object's full public path, comma-joined, in one Location
	 * header; with no objects the header value is empty.
	 */
	private void setLocation(InternalHttpExecutionContext context, Iterable<ResourceObject> objects) {
		List<String> uris = new ArrayList<String>();
		for (ResourceObject object: objects) {
			String serviceURI = makeServicePath(object.getFullPublicPath());
			uris.add(serviceURI);
		}
		context.getResponse().addHeader(HttpHeaders.LOCATION, Joiner.on(',').join(uris));
	}
	
	/**
	 * Each child's URL is the request's relative path plus the last segment of the child's stored
	 * location. For relativePath op1/data and a child stored at .../x7, the URL ends in
	 * op1/data/x7.
	 */
	private void setChildrenLocation(InternalHttpExecutionContext context, Path relativePath, Iterable<ResourceObject> objects) {
		List<String> uris = new ArrayList<String>();
		for (ResourceObject object: objects) {
			Collection<ResourceObject> children = object.getChildren(context);
			for (ResourceObject child : children) {
				Path p = new Path(child.getLocation().toString());
				String serviceURI = makeServicePath(relativePath.append(p.lastSegment()).toString());
				uris.add(serviceURI);
			}
		}
		context.getResponse().addHeader(HttpHeaders.LOCATION, Joiner.on(',').join(uris));
	}
	
	@Override
	public void doDeleteInternal(InternalHttpExecutionContext context) throws Exception {
		// If-Match and If-None-Match are removed, so nothing that reads this request later sees
		// conditional headers.
		context.getRequest().removeHeaders(HttpHeaders.IF_MATCH);
		context.getRequest().removeHeaders(HttpHeaders.IF_NONE_MATCH);

		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		String leadingPath = makeServicePath(null);
		String servicePrefix = requestURI.substring(leadingPath.length());
		ParsedURI uri = URIUtil.parse(servicePrefix).stripQuery().stripFragment();
		Path relativePath = new Path(uri.path);
		if (relativePath.segmentCount() <= 0) {
			context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		String operationId = relativePath.segment(0);
		String resourceId = relativePath.segment(1);
		if ("preview".equals(resourceId) || "save".equals(resourceId)) {
			context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Everything after the operation id; empty when the whole operation is addressed.
		String path = relativePath.removeFirstSegments(1).toString();
		
		IServiceInfoRegistry serviceInfoReg = Activator.getInstance().getService(IServiceInfoRegistry.class);
		
		IRRSResourceMapping mapping = serviceInfoReg.getResourceMapping(makeServicePath(operationId), false);
		
		// Loaded outside the try, so a failed load propagates to the caller instead of mapping to
		// a status.
		OperationState state = OperationState.load(uri, context);
		try {
			// Deleting the configuration puts the state back to CONFIGURED, and deleting loaded
			// data puts it back to LOADED, before the user data at that path is removed.
			if (path.trim().length() > 0) {
				if (state.isConfig(path)) {
					state.changeState(PState.CONFIGURED);
				} else if (state.isLoad(path)) {
					state.changeState(PState.LOADED);
				}
				state.deleteUserData(path, context);
			} else {
				// An empty path deletes the whole operation state.
				state.delete();
			}
			
			// Nothing is persisted until commit; 200 only follows a successful commit.
			state.commit(context);
			context.getResponse().setStatusCode(HttpStatus.SC_OK);
		} catch (NotFoundException e) {
			//A delete of something that is not there is done!
			context.getResponse().setStatusCode(HttpStatus.SC_OK);
		} catch (Exception e) {
			// Every other failure is reported as method not allowed.
			context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
		}
	}

	@Override
	public void doPutInternal(InternalHttpExecutionContext context) throws Exception {
		boolean shouldSanitizeHtml = true;
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		String leadingPath = makeServicePath(null);
		String servicePrefix = requestURI.substring(leadingPath.length());
		ParsedURI uri = URIUtil.parse(servicePrefix).stripQuery().stripFragment();
		Path relativePath = new Path(uri.path);
		// PUT needs a target inside an operation: the id plus at least one more segment, e.g.
		// op1/config.
		if (relativePath.segmentCount() <= 1) {
			context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		String operationId = relativePath.segment(0);
		String resourceId = relativePath.segment(1);
		if ("preview".equals(resourceId) || "save".equals(resourceId)) {
			context.getResponse().setStatusCode(HttpStatus.SC_METHOD_NOT_ALLOWED);
			return;
		}
		
		// The save-artifact license is checked only after the path has been validated.
		LicenseCheckUtil.checkLicense(context, "com.ibm.rrs.team.saveArtifact");
		
		String path = relativePath.removeFirstSegments(1).toString();
		
		relativePath.removeFirstSegments(1).segment(0);
		OperationState state = OperationState.load(uri, context);
		// Configuration uploads skip HTML sanitizing, so the parser settings reach the state as
		// sent.
		if (state.isConfig(path)) {
			shouldSanitizeHtml = false;
		}
		// At most one upload is accepted; two or more make the helper throw, and that exception
		// propagates out of this method.
		List<ResourceData> data = getUploadResourceData(context, true, shouldSanitizeHtml);
		if (!data.isEmpty()) {
			try {
				ResourceData upload = data.get(0);
				upload = normalizeUploadedRDF(upload);
				
				if (state.isConfig(path)) {
					
					// After normalization, configuration must be RDF/XML; any other type is
					// answered with 400.
					if (HttpContentTypes.RdfXml != upload.getContentType()) {
						context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
						return;
					}
					
					
					// The body stream can be read only once, so it is buffered into bytes and two
					// fresh streams are made: one for the user's saved settings and one for the
					// operation state.
					byte[] copy = StreamUtil.toBytes(upload.getStream());
					
					ResourceData settingsData = new ResourceData(upload.getContentType(), StreamUtil.toStream(copy));
					upload = new ResourceData(upload.getContentType(), StreamUtil.toStream(copy));
					
					// Finds the current user's most recently modified saved settings in this
					// component, or null.
					String userSettingsURI = locateUserSettings(context);
						if(userSettingsURI==null){
						//create a new user setting resource.
							IServiceInfoRegistry service = Activator.getInstance()
									.getService(IServiceInfoRegistry.class);
							// No saved settings exist yet, so a new resource is created under the
							// internal state service.
							settingsData.create(context, RRCConstants.Service.InternalState.getServiceMapping(),null);
					}else{
						//Save settingsData @ userSettingsFileLocation
						//locateUserSettings will return userSettings location, save parsed settings to that location
							settingsData.update(context,userSettingsURI);
					}
					
					// Saving a configuration moves the operation to CONFIGURED; uploading to the
					// load path moves it to LOADED.
					state.changeState(PState.CONFIGURED);
				} else if(state.isLoad(path)) {
					state.changeState(PState.LOADED);
				} 
				
				// Stores the upload, normalized if it was RDF, at the path and persists the state;
				// any failure in this block becomes 404.
				state.updateData(path, upload, context);
				state.commit(context);
				context.getResponse().setStatusCode(HttpStatus.SC_OK);
			} catch (Exception e) {
				context.getResponse().setStatusCode(HttpStatus.SC_NOT_FOUND);
			}	
		} else {
			//the put needs a body
			context.getResponse().setStatusCode(HttpStatus.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Gathers uploads from two sources: multipart file items in the body, parsed only when a
	 * Content-Type header is present, and the resource URIs listed in the Location header, each
	 * fetched from the server. With expectSingleOrNone, more than one item in total throws. An
	 * RRSException writes an error body and returns whatever was collected; other checked
	 * exceptions are rethrown unchecked.
	 */
	private List<ResourceData> getUploadResourceData(InternalHttpExecutionContext context, boolean expectSingleOrNone, boolean shouldSanitizeHtml) {
		List<ResourceData> uploaded = new ArrayList<ResourceData>();
		SanitizingFileUploader uploader = new SanitizingFileUploader();
		uploader.setShouldSanitizeHtml(shouldSanitizeHtml);
		List<FileItem> fileItems = Collections.emptyList();
		try {
			Header ctH = context.getRequest().getFirstHeader(HttpHeaders.CONTENT_TYPE);
			if (ctH != null) {//Bad client.  Has a body but not Content-Type
				
				fileItems = uploader.parseDojoRequest((HttpEntityEnclosingRequest) context.getRequest());
				if (expectSingleOrNone && fileItems.size() > 1) {
					throw new Exception("more than one file");
				}
									
				// A form field named filename, in any case, overrides each file item's own name.
				// It is URL-decoded as UTF-8, so my%20spec.docx becomes my spec.docx, and if the
				// field occurs twice the last one wins.
				String decodedFileName = null;
				for (FileItem fileItem : fileItems) {
					if (fileItem.isFormField()) {
						String fieldName = fileItem.getFieldName();
						if (fieldName != null && fieldName.equalsIgnoreCase("filename")) {
							decodedFileName = URLDecoder.decode(
									fileItem.getString(), "UTF-8");
						}
					}
				}
													
				for (FileItem fileItem : fileItems) {
					
					// Form fields were consumed above; only file parts become uploads.
					if (!fileItem.isFormField()) {	
						HeaderElement ct = BasicHeaderValueParser.parseHeaderElement(fileItem.getContentType(), null);
						
						// An empty RDF/XML part is skipped silently, while any other empty part is
						// rejected as a bad request.
						if (fileItem.getSize() == 0) {
							if(ct != null && ct.getName().equals(HttpContentTypes.RdfXml.getMimeType())){			
								continue;					
							}else{
								String message = RRSNLS.getNLS(ServerMessages.class).DocumentConverterPostRequest_Empty_file_uploaded;
								throw RRSException.newBadRequestException(message);
							}
						}
						
						String path = null;
						if (decodedFileName != null) { // get the file name from form field element.
							path = decodedFileName;
						}
						else{
							path = fileItem.getName();
						}
						
						try {
							// Only the last path segment is kept, so a client path such as
							// C:/docs/spec.docx becomes spec.docx.
							if( path != null ){							
								IPath p = new Path(path);
								if (p != null) {
									path = p.lastSegment();
								}
							}
						 	else{
								path = ""; // case that cut-paste content to text area(set mime-type to HttpContentTypes.TEXT)
						 	}							
						}catch(Exception e) {
							//The name is kind of invalid, but lets just run with it and
							//if we have problems converting then we error out
							path = "";
						}
						
						// The part's media type, without its parameters, selects the content type;
						// no ETag is set.
						uploaded.add(new ResourceData(HttpContentTypes.fromString(ct.getName()), fileItem.getInputStream(), null, path));
					}
				}
			} 
			
			// Location values are split on commas with empty entries dropped, so a header of a,,b
			// yields two URIs.
			String[] locations = Iterables.toArray(Splitter.on(',').omitEmptyStrings().split(HttpParseUtil.getHeaderValue(context.getRequest().getHeaders(HttpHeaders.LOCATION))), String.class);
			// The single-upload limit counts every parsed multipart item, form fields included,
			// together with the Location URIs.
			if (expectSingleOrNone && fileItems.size() + locations.length > 1) {
				throw new Exception("more than one file");
			}
			
			for (String sourceURI : locations) {
				
				// Each URI is fetched and read as a model keyed by that URI.
				ResourceData sourceContent = ResourceData.retrieve(context, sourceURI);
				Model preliminaryModel = RequirementsUtil.getModel(sourceContent, sourceURI);
				String boundArtifactUrl = "";
				Statement boundArtifactProperty = preliminaryModel.getResource(sourceURI).getProperty(RRMModules.boundArtifact);
				Statement nodeTypeProperty = preliminaryModel.getResource(sourceURI).getProperty(RRMModules.nodeType);
				//If the node type is an artifact and there is a bound artifact, we retrieve the bound artifact instead of the artifact
				if (boundArtifactProperty != null && nodeTypeProperty != null && nodeTypeProperty.getResource().getURI().equals("http://www.ibm.com/xmlns/rdm/rdf/Artifact")) {
					// From here on the loop works on the bound artifact: its URI replaces the
					// source URI and its model replaces the preliminary one.
					boundArtifactUrl = boundArtifactProperty.getResource().getURI();
					sourceContent = ResourceData.retrieve(context,boundArtifactUrl);
					preliminaryModel = RequirementsUtil.getModel(sourceContent, boundArtifactUrl);
					sourceURI = boundArtifactUrl;
					
				}	
				Model model =  preliminaryModel;
			    // A non-null result means the resource wraps a file stored at another URI.
			    String unwrappedURI = WrapperResourceUtil.getWrappedResourceURIFromModel(sourceURI, model);
			    IProjectTypeSystem types = Activator.getInstance().getProjectTypeSystem(context.getProjectContext(), context.getConfiguration());
			    // The title attribute is resolved through the project type system for the current
			    // project and configuration, and the title becomes the upload's name.
			    String titleDef = types.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
			    Artifact artifact = Artifact.fromModel(model, sourceURI);
			    String title = artifact.getAttributeIfExists(titleDef).getAttrValue();
				if (unwrappedURI == null) {
					//If it is a model, then we need to extract the parts we are interested in
					//from the backing store and then 'print out' the model and post that
					//as the uploaded content.  This allows us to convert
					//Type models and the artfact models
					sourceContent = new ResourceData(HttpContentTypes.RdfXml, StreamUtil.toStream(RDFWriterUtil.serializeModelToUTF8(model, "")), null, title);
					// The serialized model keeps the resource's URI as its source URL for later
					// steps.
					sourceContent.setSourceURL(sourceURI);
				} else {
					//Set the title into our aggregator document but use the wrapper title for searching
					Statement property = model.getResource(sourceURI).getProperty(RRMWrapperResource.wrappedResourceMimeType);
					if (property!=null){
						HttpContentTypes.fromString(property.getString());
					}
					
					// The wrapper's ETag goes onto the response before the content is swapped for
					// the wrapped file.
					context.getResponse().setHeader(HttpHeaders.ETAG, sourceContent.getETag());
					sourceContent = ResourceData.retrieve(context, unwrappedURI);
					if(title != null){
						// When the wrapper has a title, the wrapped file's data is rebuilt to
						// carry that title and the wrapper URI.
						sourceContent = new ResourceData(sourceContent.getContentType(), sourceContent.getStream(),sourceContent.getETag(), title, sourceURI);
					}
				}
				uploaded.add(sourceContent);
			}
			return uploaded;
		} catch (RRSException rrse) {
			// The error is written as an HTML-wrapped JSON body, and the list collected so far,
			// possibly empty, is still returned to the caller.
			setErrorResponseBody(context, RDMStatus.OK, new RDMStatus(rrse.getErrorCode(), rrse.getMessage(), "ERROR"));
		} catch(RuntimeException re) { 
			throw re;
		} catch(Exception e) { 
			throw new RuntimeException(e);
		}
		 return uploaded;	
	}

	/**
	 * Serializes bodyStatus as JSON under a Status key inside a textarea of a minimal HTML page
	 * and sets that as the response body. The status line is then replaced with responseStatus's
	 * code and message on the request's protocol version.
	 */
	private void setErrorResponseBody(InternalHttpExecutionContext context, RDMStatus responseStatus, RDMStatus bodyStatus) {
		try {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("Status", bodyStatus.toJSON());
			
			StringWriter writer = new StringWriter();
			jsonResponse.serialize(writer);
			
			StringBuilder ioResponse = new StringBuilder();
			ioResponse.append("<html>");
			ioResponse.append("<body>");
			ioResponse.append("<textarea>");
			ioResponse.append(writer.toString());
			ioResponse.append("</textarea>");
			ioResponse.append("</body>");
			ioResponse.append("</html>");
			
			HttpClientUtil.setStringResponse(context.getResponse(), ioResponse.toString());
			
			BasicStatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), responseStatus.getCode(), responseStatus.getMessage());
			context.getResponse().setStatusLine(statusLine);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Finds the newest saved settings of the current user in the current component. The ARQ query
	 * selects internal-state resources created by that user for that component, sorted by modified
	 * time descending. The first row's URI is mapped to its storage-area URL; null comes back when
	 * the query has no rows or the URI has no mapping.
	 */
	public static String locateUserSettings(InternalHttpExecutionContext context)throws Exception, IOException {
			//return the uri that points to StateData from jfs 
			//or null if not exist
		    //filtered by current user
			String user = Activator.getInstance().getService(IProjectAreaService.class).getCurrentUser();
			String componentUri = context.getComponentUri();
			StringBuilder userSpecificQuery = new StringBuilder();
			userSpecificQuery.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
			userSpecificQuery.append("PREFIX config: <http://open-services.net/ns/config#> \n");
			userSpecificQuery.append("SELECT ?resource WHERE {\n");
			userSpecificQuery.append("\t\t?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() +  "/" +  RRCConstants.Service.InternalState.getName()+ "> .\n"); 
			userSpecificQuery.append("    \t?resource dc:creator <"+ user+"> .\n");
			userSpecificQuery.append("\t\t?resource config:component <"+ componentUri+"> .\n");
			userSpecificQuery.append("    \t?resource dc:modified ?modified .\n");
			userSpecificQuery.append("} ORDER BY DESC(?modified)");
			QueryParams queryParams = new QueryParams();
			queryParams.setQuery(userSpecificQuery.toString());
			queryParams.setSyntax("ARQ");
			queryParams.setComponent(componentUri);
			// The query runs scoped to the same component that its filter names.
			QueryResults results = (QueryResults) Activator.getInstance().getService(IQueryService.class).query(queryParams).getAdapter(QueryResults.class);
			if (results.getResults().isEmpty()) {
				return null;
			}
			// Only the first row, the most recently modified one, is used.
			String uri = ((Result) results.getResults().get(0)).getBindingByName("resource").getUri(); //we want to get the index denoting "resource" field
		IServiceInfoRegistry serviceInfoReg = Activator.getInstance().getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(uri, false);
		if (resourceMapping != null) {
				return resourceMapping.getJFSStorageAreaResourceUrl();
		}
		return null;	
	}
	
	/**
	 * Requests that fail the CSRF check are logged with their request line and headers and
	 * rejected before any work. Then the save-artifact license is checked and the shared POST
	 * logic runs asynchronously.
	 */
	@Override
	public void doPostInternal(InternalHttpExecutionContext context) throws Exception {
		if (!CSRFCheck.isCsrfSafe(context.getRequest())) {
			RequirementsParserService.logger.warn(NLS.bind(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability_Request_Log, new String[] {context.getRequest().getRequestLine().toString(), CSRFCheck.buildHeaderString(context.getRequest())}));
			throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).CSRF_Vulnerability);
		}

		LicenseCheckUtil.checkLicense(context, "com.ibm.rrs.team.saveArtifact");
		doPostWork(context, false);
		
	}
	
	/**
	 * POST logic shared by HTTP requests and by the in-process migration chain; the returned
	 * status lets in-process callers see the outcome. With sync true, preview and save wait for
	 * their task's result; otherwise they return at once with a monitoring URL.
	 */
	public RDMStatus doPostWork(InternalHttpExecutionContext context, boolean sync) throws Exception {	
		boolean shouldSanitizeHtml = true;
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		
		String leadingPath = makeServicePath(null);
		String servicePrefix = requestURI.substring(leadingPath.length());
		ParsedURI uri = URIUtil.parse(servicePrefix).stripQuery().stripFragment();
		Path relativePath = new Path(uri.path);

		// Zero segments means a POST on the service root, which creates a new operation.
		if (relativePath.segmentCount() == 0) {

			//create
			OperationState state = OperationState.create(Activator.getInstance().getService(IServiceInfoRegistry.class));
			//Use the user's saved parser configuration if there is one, otherwise the defaults
			String userConfig = locateUserSettings(context);
			
			// Without saved settings the defaults are used; saved settings that fail to load or
			// parse also fall back to the defaults.
			if(userConfig == null){
				ParserConfiguration settings = ParserConfiguration.create();
				state.setConfig(settings);
			} else {
				try{
					ResourceData data = ResourceData.retrieve(context, userConfig);
					// Settings are parsed against their public fronting URL rather than the
					// storage URL they were read from.
					String configUri = Activator.getInstance().getService(IServiceInfoRegistry.class).getResourceMapping(userConfig).getRRSFrontingResourceUrl();
					ParserConfiguration settings = ParserConfiguration.parse(configUri , data.getStream());
					state.setConfig(settings);
				} catch (Exception e) {
					// settings failed to parse, create default settings
					ParserConfiguration settings = ParserConfiguration.create();
					state.setConfig(settings);
				}
			}
			// A new operation starts CONFIGURED because both branches above attach a
			// configuration.
			state.setPState(PState.CONFIGURED);
			// Commit persists the state and returns its stored location; the last segment of that
			// location becomes the operation id in the public URL.
			ParsedURI commit = state.commit(context);
			
			Path p = new Path(commit.path);
			String id = p.lastSegment();
			
			String opUrl = makeServicePath(id);
			

			Model model = state.toPublicOperationInstance(opUrl);
			HttpEntity e = negotiateRDFResponse(context.getRequest(), null, model);
			context.getResponse().setEntity(e);
			context.getResponse().setStatusCode(HttpStatus.SC_CREATED);
			// Responds 201 with the operation URL and ETag, and with its description in the
			// negotiated RDF format as the body.
			context.getResponse().addHeader(HttpHeaders.LOCATION, opUrl);
			context.getResponse().addHeader(HttpHeaders.ETAG, state.getETag());
			return new RDMStatus(200,"", "");
				
		}
		// With a single segment, resourceId is null and path is empty, so the request falls
		// through to the upload branch below.
		String operationId = relativePath.segment(0);
		String resourceId = relativePath.segment(1);
		String path = relativePath.removeFirstSegments(1).toString();
		OperationState state = OperationState.load(uri, context);
		// Preview runs only once the state is READY, and save only once it is PARSED; any other
		// state throws.
		if ("preview".equals(resourceId)) {
			if (state.getPState() == PState.READY) {
				ParserConfiguration settings = state.getConfig();
				
				if (logger.isDebugEnabled()) {
					logger.debug("Text import preview for project " + context.getProjectContext());
					if (context.getConfiguration() != null) {
						IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
						logger.debug("Text import preview for configuration " + configurationCacheService.getConfigurationTitle(context.getConfiguration()));
					}
					if (context.getRestParams().getComponent() != null) {
						IRMComponentService componentService = (IRMComponentService) ServiceManager.getService(this, IRMComponentService.class);
						ComponentParams cp = new ComponentParams();
						cp.setComponentUrl(URIUtil.parse(context.getRestParams().getComponent()));
						ComponentInfo componentInfo = componentService.getComponent(cp);
						logger.debug("Text import preview for component " + componentInfo.componentTitle);
					}
				}
				
				ConversionScheduler.INSTANCE.logRunningTasks();
				Task task = new PreviewRequirementsTask(state, context);
				// Synchronous callers block on the task's future and get its status back.
				if (sync) {
					ListenableFuture<RDMStatus> wait = task.schedule();
					return wait.get();
				} else {
					// Asynchronous callers return at once: the task is queued with no delay on the
					// conversion executor, and Location is replaced by the task's monitoring URI,
					// which the client polls.
					task.schedule(0, TimeUnit.MILLISECONDS, ConversionScheduler.INSTANCE.getExecutorService());
					context.getResponse().removeHeaders(HttpHeaders.LOCATION);
					context.getResponse().addHeader(HttpHeaders.LOCATION, task.getMonitoringURI().toString());
					setAcceptedStatusLineOnResponse(context);
					
					return new RDMStatus(200,"", "");
				}
			} else {
				throw new RRSException("Invald state");
			}
		} else if ("save".equals(resourceId)) {
			if (state.getPState() == PState.PARSED) {
				if (logger.isDebugEnabled()) {
					logger.debug("Text import for project " + context.getProjectContext());
					if (context.getConfiguration() != null) {
						IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
						logger.debug("Text import for configuration " + configurationCacheService.getConfigurationTitle(context.getConfiguration()));
					}
					if (context.getRestParams().getComponent() != null) {
						IRMComponentService componentService = (IRMComponentService) ServiceManager.getService(this, IRMComponentService.class);
						ComponentParams cp = new ComponentParams();
						cp.setComponentUrl(URIUtil.parse(context.getRestParams().getComponent()));
						ComponentInfo componentInfo = componentService.getComponent(cp);
						logger.debug("Text import for component " + componentInfo.componentTitle);
					}
				}
				
				ConversionScheduler.INSTANCE.logRunningTasks();
				Task task = new PersistRequirementsTask(state, context);
				if (sync) {
					ListenableFuture<RDMStatus> wait = task.schedule();
					return wait.get();
				} else {
					task.schedule(0, TimeUnit.MILLISECONDS, ConversionScheduler.INSTANCE.getExecutorService());
					context.getResponse().removeHeaders(HttpHeaders.LOCATION);
					context.getResponse().addHeader(HttpHeaders.LOCATION, task.getMonitoringURI().toString());
					setAcceptedStatusLineOnResponse(context);
					
					return new RDMStatus(200,"", "");
				}
			} else {
				throw new RRSException("Invald state");
			}
		} else {
			//data add / config add
			
			if (state.isConfig(path)) {
				shouldSanitizeHtml = false;
			}
			
			
			List<ResourceObject> objects = new ArrayList<ResourceObject>();
			// Any number of uploads is allowed here.
			List<ResourceData> uploadResourceData = getUploadResourceData(context, false, shouldSanitizeHtml);
			for (ResourceData data : uploadResourceData) { 
				// Each upload to the load path sets the state back to LOADED.
				if (state.isLoad(path)) {
					state.changeState(PState.LOADED);
				}
				IPath uploadedName = new Path(data.getName());
				logger.debug("Text import uploaded file " +uploadedName.lastSegment()); //strip the path, else it is logging the local file system too
				// A .zip upload, in any case, becomes an empty zip resource at the path, and its
				// doc, docx, rtf and odt entries become that resource's children.
				if ("zip".equalsIgnoreCase(uploadedName.getFileExtension())) {
					ResourceData zipFile = new ResourceData(HttpContentTypes.ApplicationZip, new ByteArrayInputStream(new byte[0]));
					ResourceObject resourceObj = state.createData(path, zipFile, context);
					objects.add(resourceObj);
					ZipInputStream zipStream = new ZipInputStream(data.getStream());
					ZipEntry entry;
					// Each entry is keyed by its last path segment.
					while ((entry = zipStream.getNextEntry()) != null) {
						String name = entry.getName();
						try {
							IPath p = new Path(name);
							name = p.lastSegment();
						}catch(Exception e) {
							e.printStackTrace();
						}
						// The extension is the text after the last dot: Reqs/Spec.DOCX gives docx,
						// which maps to the newer Word type. A name without a dot yields the whole
						// name, which matches none of the four types, so the entry is skipped.
						String ext = com.google.common.collect.Iterables.getLast(Splitter.on('.').split(name));
						if (ext != null) {
							ext = ext.toLowerCase(Locale.ROOT);
							HttpContentType ct = null;
							if (ext.equals("doc")) {
								ct = HttpContentTypes.MSWord;
							} else if (ext.equals("docx")) {
								ct = HttpContentTypes.MSWordX;
							} else if (ext.equals("rtf")) {
								ct = HttpContentTypes.MSRTF;
							} else if (ext.equals("odt")) {
								ct = HttpContentTypes.OODocument;
							}
							
							if (ct != null) {
								logger.debug("Text import: processing file " + name + " from inside zip");
								// The entry is copied out of the shared zip stream before the loop
								// moves on, because the next getNextEntry call repositions that
								// stream.
								InputStream copy = StreamUtil.copy(zipStream, false);
								ResourceData zipEntry = new ResourceData(ct, copy);
								// Children keep the source URL of the zip they came from.
								zipEntry.setSourceURL(data.getSourceURL());
								
								resourceObj.setChild(name, zipEntry, context);
							}
							
							zipStream.closeEntry();
						}
					}
				} else {
					// Named uploads become children, under the upload's name, of the resource at
					// the path; unnamed ones are created as new data at that path.
					if (data.getName() != null) {
						ResourceObject resourceObj = state.getChildByPath(path, context).setChild(data.getName(), data, context);
						objects.add(resourceObj);
					} else {  //no name
						ResourceObject resourceObj = state.createData(path, data, context);
						objects.add(resourceObj);
					}
				}
			}
			 // All uploads are committed together, then their URLs are listed in Location with a
			 // 201 status.
			 state.commit(context);
			 setLocation(context, objects);
			context.getResponse().setStatusCode(HttpStatus.SC_CREATED);
			
			return new RDMStatus(200,"", "");
		}

	}
	
/**
 * Runs a whole module import in-process for one document. It creates an operation, posts the file
 * to its source, puts a module-mode configuration, then runs preview and save synchronously,
 * returning the status of the first step whose severity is 4. The caller's context must address
 * the service root, because creation needs zero path segments.
 */
public RDMStatus migrateReqProWordDocument2Module(InternalHttpExecutionContext context, String targetURI,
			Map<String, String> bookmarkURImap, Map<String, String> bookmarkTextMap, String noReqUriType,
			String moduleTypeUri, String headingTypeUri, String imagesTypeUri, 
			Map<String, String> headers, byte[] fileContent, String folderPath) throws Exception {
		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}
		if (targetURI == null) {
			throw new IllegalArgumentException("targetURI can not be null");
		}
		
		// The creator and contributor values are read before those headers are removed from both
		// the request and the headers map, so no internal request carries them; they reach only
		// the save step, through its context objects.
		Header contributorHeader = context.getRequest().getFirstHeader("X-Jazz-Contributor");
		Header creatorHeader = context.getRequest().getFirstHeader("X-Jazz-Creator");
		
		context.getRequest().removeHeaders("X-Jazz-Creator");
		context.getRequest().removeHeaders("X-Jazz-Contributor");
		headers.remove("X-Jazz-Creator");
		headers.remove("X-Jazz-Contributor");
		// Creates the operation; its response gives the operation URL and the RDF description read
		// below.
		RDMStatus status = doPostWork(context, false);
		if (status.getSeverity() == 4) {
			return status;
		}
		String initLocation = context.getResponse().getFirstHeader(HttpHeaders.LOCATION).getValue();
		InputStream responseBytes = context.getResponse().getEntity().getContent() ;
		
		Model model = ModelFactory.createDefaultModel();
		model = model.read(responseBytes, initLocation);
		
		Property configProperty = model.createProperty("http://www.ibm.com/xmlns/rdm/rdf/", "config");
		Property sourceProperty = model.createProperty("http://www.ibm.com/xmlns/rdm/rdf/", "source");
		
		ResIterator resources = model.listResourcesWithProperty(configProperty);
		// Takes the first resource with a config property and reads the config and source URIs it
		// points to.
		Resource res = resources.next();
		
		String parsingURI = res.getURI();
		// Get the URIs needed to update the parser configuration and bind it with a resource to be loaded.
		String configURL = res.getProperty(configProperty).getResource().getURI();
		String sourceURL = res.getProperty(sourceProperty).getResource().getURI();
		
		IInternalExecutionService internalExecutionService = Activator.getInstance().getService(IInternalExecutionService.class);
	    // Posts the file bytes to the source URI, so the upload branch of doPostWork stores them
	    // in the operation.
	    InternalHttpExecutionContext contextForLoad = internalExecutionService.createCommandContextForPost(RRCConstants.Service.RequirementsParsingOperation,
	    		sourceURL, fileContent, HttpContentTypes.RRCWrapperResource.getMimeType(), headers, null, null, context.getConfiguration());
	
	    status = doPostWork(contextForLoad,false);
		if (status.getSeverity() == 4) {
			return status;
		}
		
		// The module name comes from the caller's fileName parameter, with a fixed default when it
		// is missing or blank.
		String moduleName = (String)context.getRequest().getParams().getParameter("fileName");
		if(moduleName==null || moduleName.trim().length()==0)
			moduleName = "ImportedFromRequisitePro";
		
		ParserConfiguration settings = ParserConfiguration.create();
		settings.setOutputMode(ParserConfiguration.OutputMode.MODULE);
		settings.setImageURI(imagesTypeUri);
		settings.setModuleName(moduleName);
		settings.setModuleTypeURI(moduleTypeUri);
		settings.setNonRequirementType(headingTypeUri);
		settings.setRequirementType(noReqUriType);
		settings.setOutputFolder(folderPath);
		settings.setBatchmodeNamingPolicy(ParserConfiguration.BatchModeNamingPolicy.AUTO_NUMBER);
		
		// The settings are serialized as RDF/XML and put to the config URI through doPutInternal,
		// which for a configuration path also saves them as the user's settings.
		String settingsString = RDFWriterUtil.serializeModelToString(RDFWriterUtil.createCommonWriter(), settings.toModel(), "");
		byte[] fileCfgContent = settingsString.getBytes();
		
		InternalHttpExecutionContext getContext4Config = internalExecutionService.createCommandContextForPut(configURL, fileCfgContent,
				HttpContentTypes.RdfXml.getMimeType(), headers, null, null, context.getConfiguration());
	    doPutInternal(getContext4Config);
	    
	    InternalHttpExecutionContext getContextForParsing = internalExecutionService.createCommandContextForPost(RRCConstants.Service.RequirementsParsingOperation,
	    		parsingURI + "/preview", fileCfgContent, HttpContentTypes.RRCWrapperResource.getMimeType(), headers, null, null, context.getConfiguration());
	    // Bookmark maps are passed to the preview step only when they are non-empty.
	    if (bookmarkURImap != null && bookmarkURImap.size() > 0)
	    	getContextForParsing.contextObjects.put("bookmarkURImap", bookmarkURImap);
	    if (bookmarkTextMap != null && bookmarkTextMap.size() > 0)
	    	getContextForParsing.contextObjects.put("bookmarkTextMap", bookmarkTextMap);
	    
	    // Preview runs synchronously, so parsing has finished before save is requested.
	    status = doPostWork(getContextForParsing, true);
		if (status.getSeverity() == 4) {
			return status;
		}

		InternalHttpExecutionContext getContextForSave = internalExecutionService.createCommandContextForPost(RRCConstants.Service.RequirementsParsingOperation,
	    		parsingURI + "/save", fileCfgContent, HttpContentTypes.RRCWrapperResource.getMimeType(), headers, null, null, context.getConfiguration());
		
	    if (contributorHeader != null && contributorHeader.getValue() != null && contributorHeader.getValue().trim().length() > 0) {
			getContextForSave.contextObjects.put("ReqProUserContributor", contributorHeader.getValue().trim());
		}
		if (creatorHeader != null && creatorHeader.getValue() != null && creatorHeader.getValue().trim().length() > 0) {
			getContextForSave.contextObjects.put("ReqProUserCreator", creatorHeader.getValue().trim());
		}
		
	    // Save also runs synchronously and returns the task's own status.
	    status = doPostWork(getContextForSave, true);
		if (status.getSeverity() == 4) {
			return status;
		}

		// The save task leaves reference and bookmark maps in its context; both are copied back to
		// the caller's context only when the references map exists.
		Object referencesMap = getContextForSave.contextObjects.get("referencesMap");
		Object urlToBookMarkMap = getContextForSave.contextObjects.get("urlToBookMarkMap");
		if (referencesMap != null){
			context.contextObjects.put("referencesMap", referencesMap);
    		context.contextObjects.put("urlToBookMarkMap", urlToBookMarkMap);
		}
		
	    return new RDMStatus(0, "Done", "");
	}
}
