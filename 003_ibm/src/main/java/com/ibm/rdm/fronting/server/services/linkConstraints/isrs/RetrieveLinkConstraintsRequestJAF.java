/*
 * Serves a request for link constraints as RDF/XML, taking the target URI, project context and
 * generate flag from the request params. When a specific constraint URI is known, the stored
 * resource is fetched through the storage service, at its resolved version if there is one.
 * Otherwise the constraints are either generated from the project's link relationships or returned
 * as a newly constructed constraints model. Only RRSException and UnsupportedEncodingException are
 * caught; each is logged at debug level and rethrown unchecked.
 */
package com.ibm.rdm.fronting.server.services.linkConstraints.isrs;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.linkConstraints.LinkConstraintsGenerated;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.linkConstraints.LinkConstraintsParams;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsQueryUtil;
import com.ibm.rdm.fronting.server.services.vvc.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveLinkConstraintsRequestJAF extends OrdinaryServiceRequest<LinkConstraintsParams>{

	private static final long serialVersionUID = 8170195238261499465L;

	static Log logger = LogFactory
			.getLog(RetrieveLinkConstraintsRequestJAF.class);
	
	
	public RetrieveLinkConstraintsRequestJAF(LinkConstraintsParams params) {
		super(params);
	}
	
	@Override
	public IServiceResponse executeServiceRequest() {
		String uri = params.getURI();
		String resourceContext = params.getProjectContext();
		// A null flag counts as false, so generation happens only on an explicit true.
		boolean generateConstraints = params.getGenerateConstraints() != null ? params.getGenerateConstraints().booleanValue() : false;
		// The content type is set here, but it only reaches the caller on the two branches that
		// return this object rather than the storage response.
		RMRestResponse rmRestResponse = new RMRestResponse();
		rmRestResponse.setContentType(HttpContentTypes.RdfXml.getMimeType());
		// A URI ending in "/linkConstraints" names the generic collection rather than one
		// constraint, so it is cleared and the lookup falls back to the resource context.
		if (uri != null && uri.endsWith("/linkConstraints")) {
			// the uri is just for the generic constraints themselves
			uri = null;
		}
		// At least one way to locate constraints is required; for example a request to
		// ".../linkConstraints" with no project context fails here.
		if (uri == null && resourceContext == null) {
			throw new IllegalArgumentException("Either a specific link constraint URI or a resourceContext parameter is required");
		}
		
		debugRetrievingLinkPref(uri);

		try {
			
			// if there is no uri then query based on the resource context parameters
			if (uri == null) {
				// The query may still find nothing and return null, which leads to the branch
				// below.
				uri = LinkConstraintsQueryUtil.getInstance().getConstraintUri(params.as(RestParams.class));
			}
			
			// With no stored constraint and generation off, the response is the serialization of a
			// freshly constructed model instead of an error.
			if (uri == null && !generateConstraints) {
				
				
				LinkConstraintsGenerated constraints = new LinkConstraintsGenerated();
				String modelString = RDFWriterUtil.serializeModelToString(constraints.getModel());
				// The UTF-8 encoding step is where UnsupportedEncodingException can come from.
				ByteArrayInputStream is = new ByteArrayInputStream(modelString.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				
				rmRestResponse.setStream(is);
				return rmRestResponse;
			
			} 
			
			IServiceResponse sr =null;
			
			// Generation wins even when a stored constraint URI was resolved.
			if (generateConstraints) {
				LinkConstraintsGenerated generatedConstraints = LinkConstraintsQueryUtil.getInstance().getUniqueLinkRelationshipsForProject(params.as(RestParams.class));
				String modelString = RDFWriterUtil.serializeModelToString(generatedConstraints.getModel());
				ByteArrayInputStream is = new ByteArrayInputStream(modelString.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				
				rmRestResponse.setStream(is);
				sr = rmRestResponse;
				
			} else {
				StorageParams cp = params.init(new StorageParams()).setURI(uri);
				cp.setConceptUri(uri);
				// The version lookup uses the concept URI; when it yields null, the concept URI
				// itself is used as the address.
				String versionUri = VersionUtils.getVersion(this, cp);
	            if (versionUri == null)
	            {
	            	versionUri = uri;
	            }				

				// A second params object is built so the resolved version URI is the address while
				// the concept URI stays the unversioned one.
				StorageParams storageParams = params.init(new StorageParams());
				storageParams.setURI(versionUri);
				storageParams.setConceptUri(uri);
		 
				// call the crud retrieve request to return the storage level response
				sr = (ServiceResponse) IStorageService.RETRIEVE.create(storageParams).execute();
				debugRetrievedLinkPref(uri);
			}
			return sr;
		} catch (RRSException ex) {
			errorRetrievingLinkPref(uri, ex);
			// propagate wraps the checked exception in a RuntimeException, since the method
			// declares no checked exceptions.
			throw Throwables.propagate(ex);
		} catch (UnsupportedEncodingException ex) {
			errorGeneratingLinkConstraints(uri, ex);
			throw Throwables.propagate(ex);
		}

	}

	@Override
	protected boolean hasRequestSequence() {
		return false;
	}
	
	private void debugRetrievedLinkPref(String uri) {
		if (logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[RETRIEVED LINK CONSTRAINTS RESOURCE] Url = <")
			   .append(uri)
			   .append(">");
			logger.debug(msg.toString());
		}
	}

	private void errorRetrievingLinkPref(String uri, RRSException ex) {
		if (logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[ERROR RETRIEVING LINK CONSTRAINTS RESOURCE] Url = <")
			   .append(uri)
			   .append(">, Error=")
			   .append(ex.getMessage());
			logger.debug(msg.toString());
		}
		
	}
	
	private void errorGeneratingLinkConstraints(String uri, UnsupportedEncodingException ex) {
		if (logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			msg.append("[ERROR GENERATING LINK CONSTRAINTS RESOURCE] Url = <")
			   .append(uri)
			   .append(">, Error=")
			   .append(ex.getMessage());
			logger.debug(msg.toString());
		}
		
	}

	private void debugRetrievingLinkPref(String uri) {
		if (logger.isDebugEnabled()) {
			StringBuilder msg = new StringBuilder();
			// The value passed in has already been normalized, so it prints null for the generic
			// collection URI.
			msg.append("[RETRIEVING LINK CONSTRAINTS RESOURCE] params.getURI() = <")
			   .append(uri)
			   .append(">");
			logger.debug(msg.toString());
		}
		
	}

}
