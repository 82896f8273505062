package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Jena-based client: models are serialized to RDF/XML for POST and PUT, and GET responses are
 * parsed back into a model carrying the RRM, JFS, Dublin Core and DC Terms prefixes.
 */
public class BaseJenaServiceClient extends BaseServiceClient {

	/**
	 * An empty about value is indicated by the use of the reserved word
	 * "http://emptyAboutUrlWorkaround"
	 */
	public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$

	protected static final String EMPTY_STRING = "";
	protected static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";

	/**
	 * An interface to an RRC rest client
	 * This facilitates dual implementations of the RRC rest client, with the "normal" or active implementation
	 * available as a static constant.
	 */
	static public interface RRCRestClientDelegate {

		/**
		 * Default delegate used by every overload without a delegate argument; GET, HEAD and
		 * DELETE build a fresh client per call, while POST and PUT go through the shared INSTANCE.
		 */
		public static final RRCRestClientDelegate DEFAULT = 
				new RRCRestClientDelegate() {

			@Override
			public RestResponse performGet(IRequirementsRepository repository, String resourceUrl,
					Map<String, String> requestHeaderAttributes)
							throws IOException {
				RRCRestClient client = new RRCRestClient();
				return client.performGet(repository, resourceUrl, requestHeaderAttributes);
			}

			@Override
			public RestResponse performPost(IRequirementsRepository repository, String resourceUrl, ByteArrayInputStream in, String mimeType,
					Map<String, String> requestHeaderAttributes) 
							throws IOException {
				return RRCRestClient.INSTANCE.performPost(repository, resourceUrl, in, mimeType, requestHeaderAttributes);
			}

			@Override
			public RestResponse performHead(IRequirementsRepository repository, String resourceUrl,
					Map<String, String> requestHeaderAttributes) 
							throws IOException {
				RRCRestClient client = new RRCRestClient();
				return client.performHead(repository, resourceUrl, requestHeaderAttributes);
			}

			@Override
			public RestResponse performDelete(IRequirementsRepository repository, String url,
					Map<String, String> requestHeaderAttributes) 
							throws IOException {
				RRCRestClient client = new RRCRestClient();
				return client.performDelete(repository, url, requestHeaderAttributes);
			}

			@Override
			public RestResponse performPut(IRequirementsRepository repository,
					String resourceUrl,
					InputStream reviewStream,
					String contentType,
					Map<String, String> requestHeaderAttributes) 
							throws IOException {
				return RRCRestClient.INSTANCE.performPut(repository, resourceUrl, reviewStream, contentType, requestHeaderAttributes);
			}
		};

		public RestResponse performPost(IRequirementsRepository repository, String resourceUrl, ByteArrayInputStream in, String mimeType,
				Map<String, String> requestHeaderAttributes) 
						throws IOException;

		public RestResponse performGet(IRequirementsRepository repository, String resourceUrl,
				Map<String, String> requestHeaderAttributes) 
						throws IOException;

		public RestResponse performHead(IRequirementsRepository repository, String resourceUrl,
				Map<String, String> requestHeaderAttributes) 
						throws IOException;

		public RestResponse performDelete(IRequirementsRepository repository, String url,
				Map<String, String> requestHeaderAttributes) 
						throws IOException;

		public RestResponse performPut(IRequirementsRepository repository,
				String resourceUrl,
				InputStream reviewStream,
				String contentType,
				Map<String, String> requestHeaderAttributes) 
						throws IOException;

	}

	/**
	 * Registers the four namespace prefixes so that serialized output uses short prefixed names;
	 * later calls with the same prefix replace the earlier mapping.
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = ModelFactory.createDefaultModel();

		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping JFSPrefixMapping= rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DC.getURI());
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		return rrmModel;
	}

	/**
	 * 
	 * @param repository IRequirementsRepository where the artifact is to be created
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @param resourceUrl url on which to create the artifact
	 * @param rdfModel Jena model representing the artifact to be created
	 * @param contentType MIME type string for the method content
	 * @throws IOException 
	 */
	public static void createModel(
			IRequirementsRepository repository, 
			RestMethodObject rmo, 
			String resourceUrl,
			Model rdfModel, 
			String contentType)

					throws IOException {
		createModel(RRCRestClientDelegate.DEFAULT, repository, rmo, resourceUrl, rdfModel, contentType);
	}

	/**
	 * Create a method on the requirements repository. The contents of the method are
	 * provided in byte array form. This method allows the contents of the method 
	 * to be pre-processed 
	 * @param repository IRequirementsRepository where the requirement is to be created
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @param resourceUrl url on which to create the requirement
	 * @param rdfModel byte array containing the method content to be created. This byte array
	 * can contain any XML content that can be passed to the requirements repository
	 * @param contentType MIME type string for the method content
	 * @throws IOException 
	 */
	public static void createModel(
			IRequirementsRepository repository, 
			RestMethodObject rmo, 
			String resourceUrl,
			byte[] rdfModel, 
			String contentType)

					throws IOException {
		createModel(RRCRestClientDelegate.DEFAULT, repository, rmo, resourceUrl, rdfModel, contentType);
	}

	/**
	 * 
	 * @param restClientDelegate client interface onto the RRC rest client
	 * @param repository IRequirementsRepository where the artifact is to be created
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @param resourceUrl url on which to create the artifact
	 * @param rdfModel Jena model representing the artifact to be created
	 * @param contentType MIME type string for the method content
	 * @throws IOException 
	 */
	public static void createModel(
			RRCRestClientDelegate restClientDelegate,
			IRequirementsRepository repository, 
			RestMethodObject rmo, 
			String resourceUrl,
			Model rdfModel, 
			String contentType)

					throws IOException {

		// Serialization removes the empty-about placeholder before the text is turned into UTF-8
		// bytes, so the byte count sent as Content-Length matches the final body.
		String adaptedModelContentString = serialize(rdfModel);		
		byte[] adaptedModelBytes = adaptedModelContentString.getBytes(CharSet.Utf8.toString());
		createModel(restClientDelegate, repository, rmo, resourceUrl, adaptedModelBytes, contentType);
	}

	/**
	 * An empty base URI is passed, so relative forms are chosen only as the writer's relativeURIs
	 * setting allows; every occurrence of the placeholder text is then deleted, leaving
	 * rdf:about="".
	 */
	public static String serialize(Model rdfModel) {
		String newModelContentString = RDFWriterUtil.serializeModelToString(getWriter(rdfModel),
				rdfModel, 
				"");
		// Strip the placeholder that stands for an empty rdf:about value.
		return newModelContentString.replaceAll(EMPTY_URL_PLACEHOLDER, "");
	}

	/**
	 * Create a method on the requirements repository. The contents of the method are
	 * provided in byte array form. This method allows the contents of the method 
	 * to be pre-processed. Additionally this method accepts a client interface onto
	 * its delegate.
	 * @param restClientDelegate client interface onto the RRC rest client
	 * @param repository IRequirementsRepository where the requirement is to be created
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @param resourceUrl url on which to create the requirement
	 * @param content byte array containing the method content to be created. This byte array
	 * can contain any XML content that can be passed to the requirements repository
	 * @param contentType MIME type string for the method content
	 * @throws IOException 
	 */
	public static void createModel(
			RRCRestClientDelegate restClientDelegate,
			IRequirementsRepository repository, 
			RestMethodObject rmo, 
			String resourceUrl,
			byte[] content, 
			String contentType)

					throws IOException {

		ByteArrayInputStream in = new ByteArrayInputStream(content);

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// Content-Type and Content-Length are put first, so applyHeaders can still overwrite them
		// with values from the RestMethodObject; content must not be null, since its length is
		// read here.
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(content.length));
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse response = restClientDelegate.performPost(repository, resourceUrl, in, HttpContentTypes.RdfXml.getMimeType(), requestHeaderAttributes);

		updateRestMethodObjectWithResponse(rmo, response);
	}

	/**
	 *  Get a URL that is already specified
	 *  <p>
	 *  Reads the review specified by the URL into a Jena model and returns the model. 
	 *  </p>
	 * @param resourceUrl complete URL used to retrieve the model
	 * @param repository IRequirementsRepository the model is being retrieved from
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static Model getModel(
			String resourceUrl,
			IRequirementsRepository repository, 
			RestMethodObject rmo)

					throws IOException, IllegalArgumentException {
		return getModel(RRCRestClientDelegate.DEFAULT, resourceUrl, repository, rmo);
	}

	/**
	 *  Get a URL that is already specified
	 *  <p>
	 *  Reads the review specified by the URL into a Jena model and returns the model. 
	 *  </p>
	 *  @param restClientDelegate client interface onto the RRC rest client
	 * @param resourceUrl complete URL used to retrieve the model
	 * @param repository IRequirementsRepository the model is being retrieved from
	 * @param rmo RestMethodObject to obtain additional request headers and fill in response headers
	 * @throws IOException
	 * @throws IllegalArgumentException
	 */
	public static Model getModel(
			RRCRestClientDelegate restClientDelegate, 
			String resourceUrl,
			IRequirementsRepository repository, 
			RestMethodObject rmo)

					throws IOException, IllegalArgumentException {

		// Parameters are checked before any request is made; a null resourceUrl is rejected too,
		// because it also serves as the base URI when the response is parsed.
		validateStandardParamters(repository, rmo);

		if (resourceUrl == null)
			throw new IllegalArgumentException("parameter reviewUrl cannot be null");

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse restResponse = restClientDelegate.performGet(repository, resourceUrl, requestHeaderAttributes);

		Model reviewModel=null;

		// Only a 200 response is parsed; any other code returns null while still copying the
		// response into rmo, so callers should check the status there.
		if (200 == restResponse.getResponseCode())
		{
			InputStream reviewStream = restResponse.getStream();

			reviewModel = initialiseRRMModel();
			readStreamIntoModel(resourceUrl, reviewModel,
					reviewStream);
		}

		updateRestMethodObjectWithResponse(rmo, restResponse);
		return reviewModel;
	}

	public static void readStreamIntoModel(String resourceUrl,
			Model reviewModel, InputStream reviewStream) {
		RDFReader reader = reviewModel.getReader();
		// Lax mode lets the parser continue past recoverable RDF/XML errors rather than failing on
		// the first one.
		reader.setProperty("error-mode", "lax");
		reader.read(reviewModel, reviewStream, resourceUrl);
	}


	public static void head(
			String resourceUrl,
			IRequirementsRepository repository, 
			RestMethodObject rmo)

					throws IOException, IllegalArgumentException {
		head(RRCRestClientDelegate.DEFAULT, resourceUrl, repository, rmo);
	}

	public static void head(
			RRCRestClientDelegate restClientDelegate, 
			String resourceUrl,
			IRequirementsRepository repository, 
			RestMethodObject rmo)

					throws IOException, IllegalArgumentException {

		// Unlike getModel, a null resourceUrl is not rejected here and is passed straight to the
		// delegate.
		validateStandardParamters(repository, rmo);

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse restResponse = restClientDelegate.performHead(repository, resourceUrl, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, restResponse);
	}

	public static void delete(
			IRequirementsRepository repository, 
			RestMethodObject rmo,
			String url)

					throws IOException {
		delete(RRCRestClientDelegate.DEFAULT, repository, rmo, url);
	}

	public static void delete(
			RRCRestClientDelegate restClientDelegate, 
			IRequirementsRepository repository, 
			RestMethodObject rmo,
			String url)

					throws IOException {

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse response = restClientDelegate.performDelete(repository, url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);
	}

	public static void updateModel(
			IRequirementsRepository repository, 
			RestMethodObject rmo,
			String resourceUrl, 
			String contentType, 
			Model model)

					throws IOException, IllegalArgumentException {
		updateModel(RRCRestClientDelegate.DEFAULT, repository, rmo, resourceUrl, contentType, model);
	}

	public static void updateModel(
			RRCRestClientDelegate restClientDelegate, 
			IRequirementsRepository repository, 
			RestMethodObject rmo,
			String resourceUrl, 
			String contentType, 
			Model model)

					throws IOException, IllegalArgumentException {

		String[] resourcePathSegments = resourceUrl.split("/");
		String resourceId = resourcePathSegments[resourcePathSegments.length-1];

		String replaceString = "rdf:about=\""+resourceId+"\"";
		// Serialize relative to the resource URL, then turn the resource's own
		// relative about value into an empty one.
		String modelContent = RDFWriterUtil.serializeModelToString(getUpdateWriter(model), model, resourceUrl);     
		modelContent = modelContent.replace(replaceString, "rdf:about=\"\"");
		// The placeholder is stripped only after the about substitution; replaceAll treats it as a
		// regex, where its dots match any character.
		modelContent = modelContent.replaceAll(EMPTY_URL_PLACEHOLDER, "");

		byte[] modelContentBytes = modelContent.getBytes(CharSet.Utf8.toString());
		InputStream reviewStream = new ByteArrayInputStream(modelContentBytes);

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// Content-Length is taken from the UTF-8 bytes, not the character count, so it stays
		// correct for non-ASCII content.
		requestHeaderAttributes.put("Content-Length", String.valueOf(modelContentBytes.length));
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse response = restClientDelegate.performPut(repository, resourceUrl, reviewStream, contentType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);
	}

	public static RDFWriter getWriter(Model model) {
		RDFWriter w = model.getWriter(RDF_XML_ABBREV);
		// same-document and absolute are allowed here, unlike the update writer, which is limited
		// to relative, parent and grandparent forms so the about substitution in updateModel can
		// match.
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
		// Bad URIs are allowed so that the placeholder and other non-conforming values can still
		// be written.
		w.setProperty("allowBadURIs", "true");
		return w;
	}

	public static RDFWriter getUpdateWriter(Model model) {
		RDFWriter w = model.getWriter(RDF_XML_ABBREV);
		w.setProperty("relativeURIs", "relative, parent, grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}

	/**
	 * Perform some basic input validation in common function
	 * @param repository
	 * @param rmo
	 */
	protected static void validateStandardParamters(
			IRequirementsRepository repository, RestMethodObject rmo)
	{

		if (repository == null)
			throw new IllegalArgumentException("repository cannot be null");
		if (rmo == null)
			throw new IllegalArgumentException("rmo cannot be null");
	}

}
