/*
 * Keeps an artifact's glossary term-info resource in step with the artifact after a PUT to that
 * artifact has been handled, and does nothing unless that PUT returned 200. It loads the artifact
 * model from the request and takes the artifact URI from the response's Content-Location header.
 * It then runs a SPARQL query for term-info resources whose rm:originArtifact is that URI. Whether
 * a match exists, and whether the artifact's type now has the glossary-term role, decides if it
 * creates, updates or deletes the term-info resource through the JFS services.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

public class GlossaryReplaceExternalTermsOnPutCommand extends GlossaryWriteExternalTermsBaseCommand {

	private static Log logger = LogFactory.getLog(GlossaryReplaceExternalTermsOnPutCommand.class);
	
	/**
	 * Callers outside the package use create; subclasses pass their own domain service and
	 * validation flag.
	 */
	protected GlossaryReplaceExternalTermsOnPutCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, boolean shouldValidate) {
		super(context, domainService, shouldValidate);
	}	
	
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		// Each call gets a fresh RequirementServiceInternal and asks for validation.
		return new GlossaryReplaceExternalTermsOnPutCommand(context, new RequirementServiceInternal(), true);
	}

	@Override
	protected void execute() throws Exception {

		// Any other status, such as 409 or 500, means the artifact was not stored, so its term
		// info is left as it was.
		if (HttpStatus.SC_OK != frontingServerResponse.getStatusLine().getStatusCode()) {
			return;
		}
		
		// This must come first, because artifactHasGlossaryTermRole and
		// generateTermInfoResourceBytes both read the artifact model it sets up.
		initializeModel();

		// The command expects the response to carry the stored artifact's location in this header.
		String originArtifactUri = httpContext.getResponse().getFirstHeader("Content-Location").getValue(); //$NON-NLS-1$
		String[] urlSplit = originArtifactUri.split("\\?"); //$NON-NLS-1$
		originArtifactUri = urlSplit[0];
		
		// look up the term info that refers to the origin artifact
		// if found, update it if the artifact has a term role now, or delete it in case the origin artifact no longer has term role
		
		StringBuffer describeBuffer = new StringBuffer();
		describeBuffer.append("PREFIX rm: <").append(RRS30.getURI()).append("> \n");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		describeBuffer.append("SELECT ?uri \n"); //$NON-NLS-1$
		describeBuffer.append("WHERE { \n"); //$NON-NLS-1$
		// The origin URI is inserted verbatim as an IRI, so the query only finds term infos that
		// hold exactly this form of the URI.
		describeBuffer.append("\t?uri rm:originArtifact <").append(originArtifactUri).append(">").append(" .\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		describeBuffer.append("} \n"); // Close the where clause //$NON-NLS-1$
		String selectAssociatedTermInfoQuery = describeBuffer.toString();
		
		QueryResults results = QueryServiceUtil.querySparql(selectAssociatedTermInfoQuery, httpContext, false);
		boolean artifactHasTermRole = artifactHasGlossaryTermRole(httpContext);

		HttpResponse jfsResponse = null;

		try {
			// No term info plus a term role gives a create. No term info and no role does nothing.
			// Existing term info is updated when the role is present and deleted when it is not.
			if (results.getResults().size() == 0) {
				// there was no existing term info 
				
						if (artifactHasTermRole) {
							// A term-role artifact should already have term info, so the gap is
							// logged before a new term info is created to fill it.
							String msg = NLS.bind(ServerMessages.Glossary_Associated_Term_Info_Missing, originArtifactUri);
							logger.warn(msg);
							
							byte[] termInfoBytes = generateTermInfoResourceBytes(originArtifactUri);
							
							// The new term info goes into the glossary storage area that the
							// helper service resolves.
							jfsServices.createResource(getGlossaryStorageAreaMapping(), null, HttpContentTypes.RdfXml.getMimeType(), termInfoBytes); 
							
						}

			} else {
				// we found the term info
				String termInfoUri = results.getResults().get(0).getBindingsMap().get("uri").getUri(); //$NON-NLS-1$
				// The mapping comes from the term info's own URI, so the update or delete targets
				// that existing resource.
				IRRSResourceMapping artifactResMapping = RequestUtils.getResourceMapping(httpContext, termInfoUri);
			
				if (artifactHasTermRole) {
					byte[] termInfoBytes = generateTermInfoResourceBytes(originArtifactUri);
			
					// store it in JFS
					jfsServices.updateResource(artifactResMapping, null, HttpContentTypes.RdfXml.getMimeType(), termInfoBytes); 

				} else {
					// the artifact (possibly) no longer has a term role...so delete the term info
					jfsServices.deleteResource(artifactResMapping , false);
				}

			}
			
		} finally {
			if (jfsResponse != null) {
				httpContext.getJFSServices(null).finalizeResponse(frontingServerResponse);
			}
		}
	}

	/**
	 * This builds the term-info model from the artifact model through the base class helper and
	 * serializes it as abbreviated RDF/XML.
	 */
	private byte[] generateTermInfoResourceBytes(String originArtifactUri) throws Exception {
		
		Model termsModel = super.createTermInfoModel(httpContext, originArtifactUri);
		
		// write the model to a stream
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
		IRRSResourceMapping resourceMapping = getGlossaryStorageAreaMapping();
		// The base URL is the glossary area's fronting URL plus
		// "/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER", so URIs under that base are written relative
		// to it.
		String glossaryTermInfoPlaceHolderUrl = resourceMapping.getRRSFrontingResourceUrl()
				+ TERM_INFO_RESOURCE_URL_PLACEHOLDER;
		
		termsModel.write(bos, "RDF/XML-ABBREV", glossaryTermInfoPlaceHolderUrl); //$NON-NLS-1$
		return bos.toByteArray();
	}
	
}
