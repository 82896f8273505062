package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeDefinitionDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Base of the loaders that read the data shown in compact renderings. Besides the abstract load
 * it offers the reads they share: describing or fetching resources as models, and turning
 * attribute definitions, types and values into their display form.
 */
public abstract class DataLoader<T> {

	private static Log logger = LogFactory.getLog(DataLoader.class);

	/**
	 * Loads the data for the resource whose URI is in the context.
	 */
	public abstract T load(IInternalHttpServiceExecutionContext context) throws Exception;

	/**
	 * Runs a SPARQL DESCRIBE of the resource against the query URL of the given baseline (the
	 * current data when the baseline is null) and returns the described model.
	 */
	public static Model describeResource(IInternalHttpServiceExecutionContext context, String requestURI, String baseline) throws Exception {
		String describeQuery = "DESCRIBE <" + requestURI + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		String queryUrl = baseline != null ? Config.getInstance().getJFSQueryUrl(context, baseline) : Config.getInstance().getJFSQueryUrl();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse queryResponse = null;
		try {
			queryResponse = httpClient.query(queryUrl, describeQuery, context.getRequest());
			Model model = ModelFactory.createDefaultModel();
			// With a null language the response is read as RDF/XML, and no base URI is given.
			model.read(queryResponse.getEntity().getContent(), null, null);
			return model;
		} finally {
			if (queryResponse != null) {
				httpClient.finalizeResponse(queryResponse);
			}
		}
	}

	/**
	 * Fetches the resource and reads it as RDF/XML. Any failure is logged with failError (an NLS
	 * pattern whose {0} is the URI) and gives null.
	 */
	public static Model getResourceAsModel(IInternalHttpServiceExecutionContext context, String requestURI, String failError) {
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = null;
		try {
			response = httpClient.getResource(requestURI, context.getRequest());
			// A status other than 200, or a response without a body, gives null just like a failed
			// read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
				logger.warn(NLS.bind(failError, requestURI));
				return null;
			}
			Model model = ModelFactory.createDefaultModel();
			model.read(response.getEntity().getContent(), requestURI, null);
			return model;
		} catch (Exception e) {
			logger.warn(NLS.bind(failError, requestURI), e);
			return null;
		} finally {
			if (response != null) {
				try {
					httpClient.finalizeResponse(response);
				} catch (Exception e) {
					logger.debug(e);
				}
			}
		}
	}

	/**
	 * Fetches each resource as a model; the result has one entry per URI, in the same order, and
	 * an entry is null where that resource could not be read.
	 */
	public static List<Model> getResourcesAsModel(IInternalHttpServiceExecutionContext context, List<String> requestURIs, String failError) {
		// Sized to the URI count, since exactly one entry is added per URI.
		List<Model> models = new ArrayList<Model>(requestURIs.size());
		for (String requestURI : requestURIs) {
			models.add(getResourceAsModel(context, requestURI, failError));
		}
		return models;
	}

	/**
	 * Reads an artifact through the resource service, as a GET of its URI would. Returns null
	 * when the artifact cannot be read.
	 */
	protected Artifact loadArtifact(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		IInternalExecutionService executionService = context.getService(IInternalExecutionService.class);
		// A separate command context for a GET, carrying the caller's access token and correlation
		// id and no parameters.
		IInternalHttpServiceExecutionContext getContext = executionService.createCommandContextForGet(
				executionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources,
				resourceURI, new HashMap<String, String>(), executionService.getCorrelationIdFromRequest(context.getRequest()));
		IRRSServiceCommand getRequest = RequirementGetRequest.create(getContext, new RequirementServiceInternal());
		// The command writes its result into getContext, whose response is read next.
		getRequest.call();
		HttpResponse response = getContext.getResponse();
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
			logger.warn(NLS.bind("Could not read the artifact {0}", resourceURI)); //$NON-NLS-1$
			return null;
		}
		Model model = ModelFactory.createDefaultModel();
		model.read(response.getEntity().getContent(), resourceURI, null);
		return Artifact.fromModel(model, resourceURI);
	}

	/**
	 * Loads the details of an attribute definition from the project type system; null when the
	 * type system does not know the URI.
	 */
	protected AttributeDefinitionDetails loadAttributeDefinition(IInternalHttpServiceExecutionContext context, String attrDefUri) throws Exception {
		IProjectTypeSystem typeSystem = context.getProjectTypeSystem();
		Resource attributeDef = typeSystem.getAttributeDefinition(context, attrDefUri);
		if (attributeDef == null) {
			return null;
		}
		AttributeDefinitionDetails ad = new AttributeDefinitionDetails();
		ad.setUri(attrDefUri);
		Statement title = attributeDef.getProperty(RRMModel.title);
		if (title != null) {
			ad.setTitle(title.getString());
		}
		Statement sameAs = attributeDef.getProperty(OWL.sameAs);
		// A literal sameAs value is ignored; only a URI is kept.
		if (sameAs != null && sameAs.getObject().isURIResource()) {
			ad.setSameAs(sameAs.getResource().getURI());
		}
		ad.setMandatory(isTrue(attributeDef.getProperty(RRMType.mandatory)));
		ad.setMultiValued(isTrue(attributeDef.getProperty(RRMType.multiValued)));
		return ad;
	}

	private static boolean isTrue(Statement flag) {
		// A missing flag counts as false. parseBoolean gives true only for "true", in any letter
		// case.
		return flag != null && Boolean.parseBoolean(flag.getString());
	}

	/**
	 * Loads the model of a type (artifact type, attribute type or link type) from the project
	 * type system; null when it cannot be read.
	 */
	protected Model loadAttributeType(IInternalHttpServiceExecutionContext context, String uri) {
		try {
			return context.getProjectTypeSystem().getTypeResource(uri, context, true);
		} catch (Exception e) {
			logger.debug(NLS.bind("Could not load the type {0}", uri), e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * The URIs of the attribute definitions of the given artifact type; empty when the type
	 * cannot be read.
	 */
	protected Set<String> getAttributes(IInternalHttpServiceExecutionContext context, String ofTypeUri) {
		Set<String> attributes = new HashSet<String>();
		Model typeModel = loadAttributeType(context, ofTypeUri);
		if (typeModel != null) {
			StmtIterator hasAttribute = typeModel.getResource(ofTypeUri).listProperties(RRMType.hasAttribute);
			while (hasAttribute.hasNext()) {
				Statement statement = hasAttribute.next();
				// Literal objects of hasAttribute are skipped.
				if (statement.getObject().isURIResource()) {
					attributes.add(statement.getResource().getURI());
				}
			}
		}
		return attributes;
	}

	/**
	 * Formats an attribute value for display: a user becomes a link to the user, an enumeration
	 * entry its title, and dates and times the compact date format. Other values are shown as
	 * they are, without their datatype.
	 */
	protected String formatValue(IInternalHttpServiceExecutionContext context, Attribute attr, String value) throws Exception {
		// A missing value is shown as the empty string.
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		// The datatype suffix is removed first, so the checks below see the bare value.
		value = Formatter.removeDataType(value);
		RDFDatatype datatype = attr.getDatatype();
		if (attr.getType() == Attribute.Type.RESOURCE) {
			// Users are checked before enumerations, so a user URL is never loaded as a type.
			if (value.startsWith(UserDataLoader.USER_URL_PREFIX)) {
				return UserDataLoader.buildUser(context, value);
			}
			String enumTitle = getEnumValueName(context, value);
			// A resource that is no enumeration entry is shown as its URI.
			return enumTitle != null ? enumTitle : value;
		}
		// The date checks go by the attribute's datatype, not by the form of the value.
		if (XSDDatatype.XSDdateTime.equals(datatype)) {
			Date date = Formatter.dateTimeFromXsdString(value);
			return Formatter.formatCompactRenderDateTime(date);
		}
		if (XSDDatatype.XSDdate.equals(datatype)) {
			Date date = Formatter.dateFromXsdString(value);
			return Formatter.formatCompactRenderDate(date);
		}
		if (XSDDatatype.XSDtime.equals(datatype)) {
			Date date = Formatter.timeFromXsdString(value);
			return Formatter.formatCompactRenderTime(date);
		}
		return value;
	}

	/**
	 * The title of an enumeration entry: entries are named "typeUri#entry", so the part before
	 * the last "#" is the attribute type that lists them. Null when the value is no entry of a
	 * type of this server.
	 */
	private String getEnumValueName(IInternalHttpServiceExecutionContext context, String url) {
		// Only URLs under the front side URL are looked up, so a URL of another server never
		// causes a type load.
		if (!url.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			return null;
		}
		// Example: "…/types/T#e1" gives the type "…/types/T" and the entry is looked up in that
		// type's model.
		int hashIdx = url.lastIndexOf('#');
		if (hashIdx < 0) {
			return null;
		}
		Model typeModel = loadAttributeType(context, url.substring(0, hashIdx));
		if (typeModel == null) {
			return null;
		}
		Statement title = typeModel.getResource(url).getProperty(RRMModel.title);
		return title != null ? title.getString() : null;
	}

	/**
	 * Builds the "of type" attribute of an artifact, whose value is the title of the artifact
	 * type; null when the type or its title cannot be found.
	 */
	protected AttributeValue buildOfTypeAttribute(IInternalHttpServiceExecutionContext context, String ofTypeUri, ArtifactCompactInfo info) throws Exception {
		Model typeModel = loadAttributeType(context, ofTypeUri);
		if (typeModel == null) {
			return null;
		}
		Statement typeTitle = typeModel.getResource(ofTypeUri).getProperty(RRMModel.title);
		if (typeTitle == null) {
			return null;
		}
		AttributeDefinitionDetails ofTypeAd = new AttributeDefinitionDetails();
		// The "of type" attribute is identified by the ofType property itself, both as URI and as
		// sameAs.
		ofTypeAd.setUri(RRMType.ofType.getURI());
		ofTypeAd.setSameAs(RRMType.ofType.getURI());
		ofTypeAd.setTitle(Messages.ArtifactDataLoader_1);
		AttributeValue av = new AttributeValue(ofTypeAd, typeTitle.getString());
		// The value carries the artifact's icon.
		av.setImage(info.getIconUrl());
		return av;
	}
}
