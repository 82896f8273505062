package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;

/**
 * Create a denormalized resource for the external glossary terms. <br>
 * This command is invoked when an artifact is created via POST. It does
 * denormalization using the data in the artifact resource.
 * 
 */
public class GlossaryCreateExternalTermsOnPostCommand extends GlossaryWriteExternalTermsBaseCommand {

	protected GlossaryCreateExternalTermsOnPostCommand(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, boolean shouldValidate) {
		super(context, domainService, shouldValidate);
	}

	/**
	 * Create an instance of the GlossaryCreateExternalTermsOnPostCommand
	 * 
	 * @param context
	 * @return
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		boolean shouldValidate = true;
		return new GlossaryCreateExternalTermsOnPostCommand(context, new RequirementServiceInternal(), shouldValidate);
	}

	@Override
	protected void execute() throws Exception {
		// Run this command only if the create operation succeeded
		if (201 != frontingServerResponse.getStatusLine().getStatusCode())
			return;

		initializeModel();
		// Determine if the created artifact is a glossary term
		if (!artifactHasGlossaryTermRole(httpContext))
			return;

		// The Location header of the create response gives the new artifact URI that the term info
		// points to.
		String originArtifactUri = httpContext.getResponse().getFirstHeader("Location").getValue();
		Model termsModel = super.createTermInfoModel(httpContext, originArtifactUri);

		IRRSResourceMapping resourceMapping = getGlossaryStorageAreaMapping();

		// The term info does not exist yet, so its RDF is written against a placeholder URL for
		// relative references.
		String glossaryTermInfoPlaceHolderUrl = resourceMapping.getRRSFrontingResourceUrl()
				+ "/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		termsModel.write(bos, "RDF/XML-ABBREV", glossaryTermInfoPlaceHolderUrl);

		HttpResponse jfsResponse = null;
		try {
			jfsResponse = jfsServices.createResource(resourceMapping, null,
					HttpContentTypes.RdfXml.getMimeType(), bos.toByteArray());
		} finally {
			// The upstream response is finalised only if the create call returned one.
			if (jfsResponse != null)
				httpContext.getJFSServices(null).finalizeResponse(jfsResponse);
		}
	}

}
