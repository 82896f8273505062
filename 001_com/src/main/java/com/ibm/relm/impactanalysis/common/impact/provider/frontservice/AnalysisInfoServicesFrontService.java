/*
 * Serves the analysisinfo endpoint. A GET returns the image bytes of an icon, taken from the first
 * registered element info provider that knows the icon's URI. A POST reads a filtered set of
 * property names from the properties query parameter and reads local and server URIs from an RDF
 * request body. It then asks every plain info provider, and after them every REST info provider,
 * for property maps, and turns each map into an rdf:Description under one rdf:RDF root. That root
 * is serialized with the pretty XML writer and converted to JSON when content negotiation picks
 * the RDF JSON type. The factory, parser and writer are created once in the constructor and shared
 * by every request this instance handles.
 */
package com.ibm.relm.impactanalysis.common.impact.provider.frontservice;

import com.ibm.relm.frontservice.jaf.RmpsFrontService;
import com.ibm.relm.impactanalysis.common.IRHConstants;
import com.ibm.relm.impactanalysis.common.frontservice.RHFrontService;
import com.ibm.relm.impactanalysis.common.hostintegration.HostServices;
import com.ibm.relm.impactanalysis.common.impact.provider.AnalysisServicesProviderManager;
import com.ibm.relm.impactanalysis.common.impact.provider.AnalysisServicesProviderManagerFactory;
import com.ibm.relm.impactanalysis.common.impact.provider.IAnalysisElementInfoServicesProvider;
import com.ibm.relm.impactanalysis.common.impact.provider.IInfoElement;
import com.ibm.relm.rmps.frontservice.common.jfsclient.IBasicJfsClient;
import com.ibm.relm.rmps.frontservice.common.jfsclient.JfsException;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.JfsBasicClient;
import com.ibm.relm.rmps.frontservice.jaf.common.jfsclient.RmpsRuntimeException;
import com.ibm.relm.rmpx.common.DateTimeUtils;
import com.ibm.relm.rmpx.common.document.DocumentFactory;
import com.ibm.relm.rmpx.common.document.DocumentParser;
import com.ibm.relm.rmpx.common.document.DocumentWriter;
import com.ibm.relm.rmpx.common.document.ModelElement;
import com.ibm.relm.rmpx.common.document.ModelExtensibleElement;
import com.ibm.relm.rmpx.common.document.ModelFactory;
import com.ibm.relm.rmpx.common.document.ParseException;
import com.ibm.relm.rmpx.common.log.RmpxLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;

/**
 * The frontservice that handles analysis info requests for elements.
 * The /analysisinfo service supports 2 interactions:
 *
 * an icon request by a get: /analysisinfo?icon=icon_uri[&preventCache=...] where
 * 		icon_uri is the uri of the icon; the first registered info provider that knows the icon returns it.
 *
 * a batch properties request as a post: /analysisinfo?properties=prop1,prop2... (or properties=*) where
 * 		prop1... are names of the properties for which the values are requested.
 * 		The uris are written in the body of the post as a RDF document containing local_uri elements
 * 		(with a groupId attribute) and server_uri elements (without groupId):
 * 		<rdf:RDF ...>
 * 			<info:local_uri info:groupId="x">a1/tree/...</info:local_uri>
 * 			<info:server_uri>http://....</info:server_uri>
 * 			...
 * 		</rdf:RDF>
 * 		The response is RDF/XML or RDF/JSON, depending on the Accept header.
 */
public class AnalysisInfoServicesFrontService extends RHFrontService {
	/**
	 * Document helpers obtained once at construction: the factory builds the response elements,
	 * the parser reads POST bodies and the writer serializes the finished rdf:RDF root.
	 */
	private final ModelFactory factory;
	private final DocumentParser parser;
	private final DocumentWriter writer;

	protected static final String PARAMETER_SERVER_ICON_URI = "serverIcon";
	/**
	 * Name of the query parameter read by serviceGetProperties; it is also quoted in the 400
	 * message when the parameter is absent.
	 */
	private static final String	PARAMETER_PROPERTIES		= "properties";
	private static final RmpxLog LOG	= RmpxLog.getLog(AnalysisInfoServicesFrontService.class);
	
	/**
	 * Constructs this frontservice.
	 */
	public AnalysisInfoServicesFrontService() {
		writer = DocumentFactory.getWriterFactory().getWriter("prettyxml");
		parser = DocumentFactory.getParser();
		factory = DocumentFactory.getFactory();
		
		// The same analysisinfo path is registered for both GET and POST, so the HTTP method alone
		// selects icon lookup or batch property lookup.
		registerRmpsService(RmpsFrontService.Method.GET, new String[]{"analysisinfo"});
		registerRmpsService(RmpsFrontService.Method.POST, new String[]{"analysisinfo"});
	}

	@Override
	protected void relmGet(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		// A request without the icon parameter falls through to the else branch and is answered
		// with 400.
		String elementUri = getFirstParameter(request, "icon");
		if (elementUri != null) {
			if (LOG.isTraceEnabled()){
				// The preventCache value is never read beyond this null check, so it only affects
				// trace logging and acts as a cache-busting query string.
				if (getFirstParameter(request, "preventCache")==null){
					LOG.trace("Icon request made without trying to prevent browser caching.");
				}
			}
			
			// Icon lookups give providers the raw request and an empty INFO_SERVICE_URL, whereas
			// the POST path passes the full service URL.
			Map<String, Object> paramters = new HashMap<String, Object>();
			paramters.put("HTTP_REQUEST", request);
			paramters.put("INFO_SERVICE_URL", "");
			
			AnalysisServicesProviderManager analysisServiceManager = AnalysisServicesProviderManagerFactory.getInstance();
			Map<String, IAnalysisElementInfoServicesProvider> infoservices = analysisServiceManager.getElementInfoProviders();
			IInfoElement icon = null;
			// Providers are tried in the iteration order of the manager's map, and each is
			// initialized just before use. The loop stops at the first non-null image, so
			// providers after it are not initialized at all for this request.
			for (Iterator<IAnalysisElementInfoServicesProvider> it = infoservices.values().iterator(); it.hasNext();) {
				// get the next info provider
				IAnalysisElementInfoServicesProvider infoServiceProvider = it.next();
	
				// initializes the info provider
				infoServiceProvider.init(paramters);
				// we're only interested in the icon
				icon = infoServiceProvider.getImage(elementUri);
				if (icon != null)
					break;
			}

			// Reached when no provider knows the URI or when no providers are registered; both
			// cases become 404.
			if (icon == null) {
				throw new RmpsRuntimeException(HttpStatus.SC_NOT_FOUND, "Icon not found for "+elementUri);
			}
			byte[] imageBytes = icon.getImage();
			String contentType = icon.getImageFormat();
			// The response content type is whatever format the provider reports for the image;
			// nothing here checks it against the bytes.
			ByteArrayEntity entity = new ByteArrayEntity(imageBytes);
			entity.setContentType(contentType);
			response.setEntity(entity);
		} else {
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Missing icon parameter"); 

		}
	}
	
	@Override
	protected void relmPost(HttpRequest request, HttpResponse response) throws JfsException, RmpsRuntimeException {
		// This check runs before content negotiation and before the request body is read.
		checkForInternalRestCall(request);
		// The default is application/rdf+xml, and the two arrays group the accepted XML-like and
		// JSON-like media types. Only a negotiated value equal to application/rdf+json switches
		// the output to JSON.
		String responseType = checkAcceptHeader(request, "application/rdf+xml",
				new String[][]{{"application/rdf+xml", "application/xml", "*/*"},
				{"application/rdf+json", "application/json", "text/rdf+json", "text/json"}});
		boolean produceJson = "application/rdf+json".equals(responseType);
		
		// I/O failures from reading the body or writing the response are rethrown wrapped in the
		// framework's runtime exception.
		try {
			serviceGetProperties(request, response, produceJson);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/**
	 * Fills the caller's set in place, keeping only trimmed names listed in
	 * IRHConstants.INFO_PROPERTY_TYPES and silently dropping others. For example, "a , b" yields
	 * the tokens "a" and "b", and each is kept only if listed. A value of exactly "*" adds
	 * nothing, so the set stays empty. An empty string also yields an empty set without error. A
	 * "*" inside a list is treated as an ordinary token, and only a null parameter is rejected,
	 * with 400.
	 */
	private void parseRequestedProperties(Set<String> pRequestedProperties,
											String propertiesParam) throws RmpsRuntimeException {
		if (propertiesParam != null) {
			Set<String> requestedProperties = pRequestedProperties;
			if (!"*".equals(propertiesParam)) {
				StringTokenizer st = new StringTokenizer(propertiesParam, ",");
				while (st.hasMoreTokens()) {
					String property = st.nextToken().trim();
					if (IRHConstants.INFO_PROPERTY_TYPES.contains(property))
						requestedProperties.add(property);
				}
			}
		} else {
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Missing " + PARAMETER_PROPERTIES + " parameter");
		}
	}

	/**
	 * Fills the caller's list with every URI in document order and the caller's map with local URI
	 * to groupId. The cast assumes the request carries an entity, which holds for POST. The whole
	 * body is buffered before parsing.
	 */
	private void parseRequestedWorkspaceAndServerURIs(HttpRequest request,
														List<String> pAllRequestedUris,
														Map<String, String> pWorkspaceUris)
														throws JfsException,
														RmpsRuntimeException,
														IOException {
		List<String> allRequestedUris = pAllRequestedUris;
		Map<String, String> workspaceUris = pWorkspaceUris;
		HttpEntity requestEntity = ((HttpEntityEnclosingRequest) request).getEntity();
		BufferedInputStream is = new BufferedInputStream(requestEntity.getContent());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Copies the body byte by byte into memory; the finally block closes the input stream
			// even if a read fails.
			int b = is.read();
			while (b != -1) {
				baos.write(b);
				b = is.read();
			}
		} finally {
			is.close();
		}
		byte[] xmlEnvelope = baos.toByteArray();

		try {
			// Only direct children of the document root are examined. Elements other than
			// local_uri and server_uri are skipped, and each URI is the element text with
			// surrounding whitespace trimmed.
			ModelElement requestElement = parser.parse(new ByteArrayInputStream(xmlEnvelope)).getRoot();
			ModelElement infoElement = requestElement.getFirstChild();
			while (infoElement != null) {
				String uriAsString = infoElement.getText().trim();
				QName infoElementQname = infoElement.getQName();
				// A local_uri's groupId is stored even when null. A duplicate local URI appears
				// twice in the list, while the map keeps the groupId of the last occurrence.
				if (infoElementQname.equals(IRHConstants.QN_INFO_LOCAL_URI)) {
					String groupId = infoElement.getAttributeValue(IRHConstants.QN_INFO_GROUP_ID);
					workspaceUris.put(uriAsString, groupId);
					allRequestedUris.add(uriAsString);
				} else if (infoElementQname.equals(IRHConstants.QN_INFO_SERVER_URI)) {
					String groupId = infoElement.getAttributeValue(IRHConstants.QN_INFO_GROUP_ID);
					if (groupId != null)
						throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "No groupId attribute accepted for server uris");
					allRequestedUris.add(uriAsString);
				}
				infoElement = infoElement.getNextSibling();
			}
		} catch (ParseException e) {
			// Malformed XML and invalid URIs are both mapped to 400, the latter with a generic
			// message.
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new RmpsRuntimeException(HttpStatus.SC_BAD_REQUEST, "Invalid URI in request body");
		}
	}

	/**
	 * Builds the batch response in a fixed order: parse properties, parse the body, query plain
	 * providers, query REST providers, then serialize. All descriptions are appended to one root,
	 * and descriptions from different providers for the same URI are not merged.
	 */
	private void serviceGetProperties(HttpRequest request, 
										HttpResponse response,
										boolean produceJson) throws JfsException, RmpsRuntimeException, IOException {
		// Created up front but used only for the XML to JSON conversion at the end.
		IBasicJfsClient jfsClient = JfsBasicClient.create(request);
		// The service's own public URL, formed as the host's front-side URL plus "/analysisinfo",
		// is passed to providers as INFO_SERVICE_URL.
		String analysisInfoURI = HostServices.getHostConfig().getFrontSideUrl() + "/" + "analysisinfo";
		
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("HTTP_REQUEST", request);
		parameters.put("INFO_SERVICE_URL", analysisInfoURI);
		
		Set<String> requestedProperties = new HashSet<String>();
		// get the properties to calculate
		String properties = getFirstParameter(request, PARAMETER_PROPERTIES);
		// Properties are validated before the body is read, so a missing properties parameter
		// fails with 400 without the body being consumed.
		parseRequestedProperties(requestedProperties, properties);

		List<String> allRequestedUris = new ArrayList<String>();
		Map<String, String> workspaceUris = new HashMap<String, String>();
		// get the list of requested uris, contained in the body of the request
		parseRequestedWorkspaceAndServerURIs(request, allRequestedUris, workspaceUris);

		ModelExtensibleElement rdfElement = factory.newExtensionElement(IRHConstants.QN_RDF);
		
		AnalysisServicesProviderManager analysisServiceManager = AnalysisServicesProviderManagerFactory.getInstance();
		Map<String, IAnalysisElementInfoServicesProvider> infoservices = analysisServiceManager.getElementInfoProviders();

		//this will iterate through the list of providers in the system
		for (Iterator<IAnalysisElementInfoServicesProvider> it = infoservices.values().iterator(); it.hasNext();) {
			IAnalysisElementInfoServicesProvider infoServiceProvider = it.next();
			infoServiceProvider.init(parameters);
			
			//this returns, per requested uri, a list of property maps
			Map<String, List<Map<String, String>>> descriptions = infoServiceProvider.calculateProperties(allRequestedUris, requestedProperties);

			for (String originalUri : allRequestedUris) {
				List<Map<String, String>> propertiesForUris = descriptions.get(originalUri);
				if (propertiesForUris == null) {
					continue;
				}

				for (Map<String, String> propertiesForUri : propertiesForUris) {
					ModelElement element = constructRdfElementForProperties(originalUri, propertiesForUri);
					rdfElement.addExtension(element);
				}
			}
		}
		
		// REST providers are queried after the plain ones, so their descriptions follow in the
		// output. Besides the URI list and property set, they also receive the local URI to
		// groupId map.
		Map<String, IAnalysisElementInfoServicesProvider> infoRestservices = analysisServiceManager.getElementInfoRestProviders();

		//this will iterate through the list of rest providers in the system
		for (Iterator<IAnalysisElementInfoServicesProvider> it = infoRestservices.values().iterator(); it.hasNext();) {
			IAnalysisElementInfoServicesProvider infoServiceProvider = it.next();
			infoServiceProvider.init(parameters);
			
			//this returns, per requested uri, a list of property maps
			Map<String, List<Map<String, String>>> descriptions = infoServiceProvider
			        .calculateProperties(allRequestedUris, workspaceUris, requestedProperties);

			for (String originalUri : allRequestedUris) {
				List<Map<String, String>> propertiesForUris = descriptions.get(originalUri);
				if (propertiesForUris == null) {
					continue;
				}

				for (Map<String, String> propertiesForUri : propertiesForUris) {
					ModelElement element = constructRdfElementForProperties(originalUri, propertiesForUri);
					rdfElement.addExtension(element);
				}
			}
		}
		
		try {
			StringWriter responseStringWriter = new StringWriter();
			// The tree is first written as pretty XML; JSON output is produced by converting that
			// XML string rather than by writing JSON directly.
			writer.writeTo(rdfElement, responseStringWriter);
			responseStringWriter.flush();
			String result = responseStringWriter.toString();
			if (produceJson){
				result = jfsClient.xmlToJson(result);
			}
			if (produceJson){
				response.addHeader("Content-Type", "application/rdf+json");
			}else{
				response.addHeader("Content-Type", "application/rdf+xml");
			}
			// Last-Modified is always the time of this response, not the modification time of any
			// described element.
			response.setHeader("Last-Modified", DateTimeUtils.rfc1123Date(new Date()));
			// Content-Length is taken from the entity, which holds the UTF-8 encoded bytes, so
			// multibyte characters are counted correctly. The content type is also set on both the
			// header and the entity.
			StringEntity entity = new StringEntity(result, "UTF-8"); //$NON-NLS-1$
			if (produceJson){
				entity.setContentType("application/rdf+json");
			}else{
				entity.setContentType("application/rdf+xml");
			}
			response.setHeader("Content-Length", String.valueOf(entity.getContentLength()));
			response.setEntity(entity);
		} catch (IOException e) {
			throw new RmpsRuntimeException(e);
		}
	}

	/**
	 * This method returns an rdf:Description element with the given properties.
	 * The rdf:about attribute is the server uri of the property map; each known
	 * property present in the map is added as a child element.
	 * @param requestedUri
	 * @param propertiesForUri a map containing a property name as keys and the values of the property as returned value 
	 * @return ModelElement
	 */
	
	private ModelElement constructRdfElementForProperties(String requestedUri, Map<String,String> propertiesForUri){
		ModelExtensibleElement description = factory.newExtensionElement(IRHConstants.QN_RDF_DESCRIPTION);
		// rdf:about comes from the map's serverUri entry, not from the URI the client sent.
		description.setAttributeValue(IRHConstants.QN_RDF_ABOUT, propertiesForUri.get("serverUri"));
		
		// Each block below emits a child only when its key is present with a non-null value, and
		// map keys not listed here are ignored. Children always appear in this code order,
		// regardless of map order. URI-like values become rdf:resource attributes and the rest
		// become element text.
		String localUri = propertiesForUri.get("localUri");
		if (localUri != null) {
			ModelElement workspaceUriElement = factory.newElement(IRHConstants.QN_INFO_LOCAL_URI);
			workspaceUriElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, localUri);
			description.addExtension(workspaceUriElement);
		}
		
		String isMainElement = propertiesForUri.get("isMainElement");
		if (isMainElement != null) {
			// Typed as an xsd:boolean literal, but the provider's string is copied without
			// checking that it is true or false.
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_IS_MAIN_ELEMENT);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_DATATYPE,"http://www.w3.org/2001/XMLSchema#boolean");
			simpleElement.setText(isMainElement);
			description.addExtension(simpleElement);
		}

		String mainElement = propertiesForUri.get("mainElement");
		if (mainElement != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_MAIN_ELEMENT);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, mainElement);
			description.addExtension(simpleElement);
		}

		// Unlike the entries before it, diagramName is written as plain text, not as a resource
		// reference.
		String diagramNameElement = propertiesForUri.get("diagramName");
		if (diagramNameElement != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_DIAGRAM_NAME);
			simpleElement.setText(diagramNameElement);
			description.addExtension(simpleElement);
		}

		String iconUri = propertiesForUri.get("iconUri");
		if (iconUri != null) {
			ModelElement iconUriElement = factory.newElement(IRHConstants.QN_INFO_ICON_URI);
			iconUriElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, iconUri);
			description.addExtension(iconUriElement);
		}

		String shortName = propertiesForUri.get("shortName");
		if (shortName != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_SHORT_NAME);
			simpleElement.setText(shortName);
			description.addExtension(simpleElement);
		}

		String type = propertiesForUri.get("type");
		if (type != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_TYPE);
			simpleElement.setText(type);
			description.addExtension(simpleElement);
		}

		String typeName = propertiesForUri.get("typeName");
		if (typeName != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_TYPE_NAME);
			simpleElement.setText(typeName);
			description.addExtension(simpleElement);
		}

		String xmlNamespace = propertiesForUri.get("xmlNamespace");
		if (xmlNamespace != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_XML_NAMESPACE);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, xmlNamespace);
			description.addExtension(simpleElement);
		}

		String groupUri = propertiesForUri.get("groupUri");
		if (groupUri != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_GROUP_URI);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, groupUri);
			description.addExtension(simpleElement);
		}

		String modifierUri = propertiesForUri.get("modifierUri");
		if (modifierUri != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_MODIFIER_URI);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, modifierUri);
			description.addExtension(simpleElement);
		}

		String creatorUri = propertiesForUri.get("creatorUri");
		if (creatorUri != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_CREATOR_URI);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_RESOURCE, creatorUri);
			description.addExtension(simpleElement);
		}

		String modificationTime = propertiesForUri.get("modificationTime");
		if (modificationTime != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_MODIFICATION_TIME);
			// Both timestamps are typed as xsd:dateTime literals, and the provider's string is
			// used verbatim with no formatting or validation here.
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_DATATYPE, "http://www.w3.org/2001/XMLSchema#dateTime");
			simpleElement.setText(modificationTime);
			description.addExtension(simpleElement);
		}

		String creationTime = propertiesForUri.get("creationTime");
		if (creationTime != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_CREATION_TIME);
			simpleElement.setAttributeValue(IRHConstants.QN_RDF_DATATYPE, "http://www.w3.org/2001/XMLSchema#dateTime");
			simpleElement.setText(creationTime);
			description.addExtension(simpleElement);
		}

		String appId = propertiesForUri.get("appId");
		if (appId != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_APP_ID);
			simpleElement.setText(appId);
			description.addExtension(simpleElement);
		}

		String resourceContext = propertiesForUri.get("resourceContext");
		if (resourceContext != null) {
			ModelElement simpleElement = factory.newElement(IRHConstants.QN_INFO_RESOURCE_CONTEXT);
			simpleElement.setText(resourceContext);
			description.addExtension(simpleElement);
		}

		// longName, displayType and appName follow the same plain-text pattern as shortName, so
		// the last three children of a description are plain-text values.
		String longName = propertiesForUri.get("longName");
		if (longName != null) {
			ModelElement longNameElement = factory.newElement(IRHConstants.QN_INFO_LONG_NAME);
			longNameElement.setText(longName);
			description.addExtension(longNameElement);
		}
		
		String displayType= propertiesForUri.get("displayType");
		if (displayType != null) {
			ModelElement displayTypeElement = factory.newElement(IRHConstants.QN_INFO_DISPLAY_TYPE);
			displayTypeElement.setText(displayType);
			description.addExtension(displayTypeElement);
		}
		
		String appName = propertiesForUri.get("appName");
		if (appName != null) {
			ModelElement domainNameElement = factory.newElement(IRHConstants.QN_INFO_APP_NAME);
			domainNameElement.setText(appName);
			description.addExtension(domainNameElement);
		}
		return description;
	}
}
