/*
 * Holds the Jena model of a describe and renders it whenever an InputStream is requested,
 * converting it according to the content type. RDF/XML, review and participant-result types go
 * through the data transform service with absolute links based on the server path. Atom XML gets
 * SPARQL JPI mapping when mappings exist, plus optional search post-processing. Other types get
 * the plain RDF/XML and a logged warning.
 */
package com.ibm.rdm.fronting.server.core.jpi.internal;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.query.DescribeResults;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.services.query.internal.SearchResult;
import com.ibm.rdm.fronting.server.services.serverRename.ServerRenameDebugHelper;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.query.ISparqlJPIMappingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The JAF specific service response for the results of a describe
 *
 */
public class JAFDescribeResponse extends ServiceResponse {
	
	/**
	 * Built once when the model is set. DescribeResults adapters get this object, while
	 * InputStream adapters re-render describeModel on each request.
	 */
	private DescribeResults describeResults;
	private Model describeModel;
	
	/**
	 * Must be called before a stream or the model is requested; otherwise renderDescribe fails on
	 * a null model.
	 */
	public JAFDescribeResponse setDescribeResults(Model model, boolean shouldReturnNodes) {
		describeResults = new DescribeResults(StreamUtil.toStream(model));
		describeResults.setReturnNodes(shouldReturnNodes);
		describeModel = model;
		return this;
	}
		
	public <T> T getAdapter(Class<T> clazz){
		if(clazz==DescribeResults.class){
			return (T)describeResults;
 		}
		else if(clazz == InputStream.class){
			return (T)renderDescribe(this.describeModel);
		}
		else if(clazz == Model.class){
			return (T)this.describeModel;
		}
		else{
			return super.getAdapter(clazz);
		}
	}
	private InputStream renderDescribe(Model model)  {
		
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// allowBadURIs lets the writer emit URIs it would otherwise reject, and the null base
		// leaves URIs unrelativized.
		RDFWriter w = model.getWriter("RDF/XML");
		w.setProperty("showXMLDeclaration", "true");
		w.setProperty("allowBadURIs", "true");
		w.write(model, out, null);
		
		InputStream describeStream = new ByteArrayInputStream(out.toByteArray());
		
		// Responses excluded from JPI conversion get the plain RDF/XML and keep their raw stream.
		if(this.isExcludedFromJPIConversion())
			return describeStream;
		
		
		if(HttpContentTypes.RdfXml == HttpContentTypes.fromString(super.getContentType()) || HttpContentTypes.RRCReview == HttpContentTypes.fromString(super.getContentType()) || HttpContentTypes.RRCParticipantResult == HttpContentTypes.fromString(super.getContentType())) {
			// When checkResponse holds, the raw stream is cleared and the untransformed RDF/XML is
			// returned.
			if(checkResponse())
			{
				setRawStream(null);
				return describeStream;
			}

			DataTransformParams loadparams = new DataTransformParams();
			
			loadparams.setStream(describeStream);		
			loadparams.setResultStyle(DataTransformParams.ResultStyle.BYTES);
			loadparams.setValidationPolicy(IDataTransformService.ValidationPolicy.NONE);
			loadparams.setIncludeErrors(false);
			loadparams.setLinkStyle(IDataTransformService.LinkStyle.ABSOLUTE);
			
			// The URI style defaults to URI when none is set on the response.
			if(getURIStyle()==null)
				loadparams.setURIStyle(IDataTransformService.URIStyle.URI);
			else
				loadparams.setURIStyle(getURIStyle());
			
			// The base URL is the server path without query or fragment, so ".../x?q=1#f" becomes
			// ".../x".
			loadparams.setBaseURL(URIUtil.parse(getServerPathURI()).stripFragment().stripQuery().toString());

			IDataTransformService service = (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);

			byte[] bytes = service.transformXMLData(loadparams).getBytes();
			
			if (ServerRenameDebugHelper.isEnabled()) {
				try {
					String rdfResultString = new String(bytes, "UTF-8");
					ServerRenameDebugHelper.checkStringForJPI(rdfResultString);
				} catch (UnsupportedEncodingException e) {
					// Throwables.propagate always throws, so a UTF-8 failure surfaces as an
					// unchecked exception.
					Throwables.propagate(e);
				}
			}

			describeStream  = StreamUtil.toStream(bytes);
			setRawStream(null);
		}
		else if(HttpContentTypes.AtomXml == HttpContentTypes.fromString(super.getContentType())) {
			try {				
				IJPIMappingService jpiMappingService = Config.getInstance().getJPIMappingService();
				if (jpiMappingService.hasMappings()) {
					ISparqlJPIMappingService sparqlService = (ISparqlJPIMappingService) ServiceManager.getService(this, ISparqlJPIMappingService.class);	
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					sparqlService.convertSparqlResultXml(describeStream, CharSet.Utf8.toString(), outStream);
					byte[] byteArray = outStream.toByteArray();

					if (ServerRenameDebugHelper.isEnabled()) {
						String queryResultString = new String(byteArray, "UTF-8");	
						ServerRenameDebugHelper.checkStringForJPI(queryResultString);
					}

					describeStream = StreamUtil.toStream(byteArray);
					
				}
				
				// A missing postProcessResults property counts as false.
				Boolean postProcess = Objects.firstNonNull((Boolean)this.getProperty("postProcessResults"), false);
				if(postProcess)
				{
					Document doc = JTSQueryService.postProcessResults(describeStream);
					// The text search results stored on the response supply the weight bindings
					// added to the post-processed document.
					List<SearchResult> textSearchResults = (List<SearchResult>)this.getProperty("textSearchResults");
					JTSQueryService.updateResponseWithWeightBinding(doc, textSearchResults);
					describeStream = StreamUtil.toStream(XMLUtil.serializeXHTML(doc).getBytes("UTF-8"));
					// Resetting the flag keeps a later render of this response from
					// post-processing again.
					this.setProperty("postProcessResults", false);
				}
				setRawStream(null);
			} catch (Exception e) {
				// Any failure in mapping or post-processing is rethrown unchecked.
				Throwables.propagate(e);
			}
		}
		else
		{
			// Unsupported content types still get the untransformed stream, and the raw stream is
			// left in place.
			ServerRenameDebugHelper.logWarningForResponse(this, "Content type not supported");
		}
		
		return describeStream;
	}
}
