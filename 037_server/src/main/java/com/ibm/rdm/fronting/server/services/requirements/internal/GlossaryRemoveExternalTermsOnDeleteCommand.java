package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Remove the denormalized resource for the external glossary terms. <br>
 * This command is invoked when an glossary term is deleted via DELETE. It
 * deletes the term info resource associated with the deleted artifact.
 * 
 */
public class GlossaryRemoveExternalTermsOnDeleteCommand extends RRSHttpCommandBase {

	private static Log logger = LogFactory.getLog(GlossaryRemoveExternalTermsOnDeleteCommand.class);

	protected GlossaryRemoveExternalTermsOnDeleteCommand(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService, boolean shouldValidate) {
		super(context, domainService);
	}

	/**
	 * Create an instance of the GlossaryRemoveExternalTermsOnDeleteCommand
	 * 
	 * @param context
	 * @return
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		boolean shouldValidate = true;
		return new GlossaryRemoveExternalTermsOnDeleteCommand(context, new RequirementServiceInternal(), shouldValidate);
	}

	@Override
	protected void validate() throws Exception {
		// Nothing to do
	}

	@Override
	protected void execute() throws Exception {

		// Run this command only if the delete operation succeeded.
		if ( 200 != frontingServerResponse.getStatusLine().getStatusCode())
			return;

		// Get the URI of the artifact being deleted from the request
		String originArtifactUri = RequestUtils.getBaseUri(httpContext, false);

		// Now look up the original term info for this artifact
		String selectAssociatedTermInfoQuery;

		StringBuffer describeBuffer = new StringBuffer();
		describeBuffer.append("PREFIX rm: <").append(RRS30.getURI()).append("> \n");
		describeBuffer.append("SELECT ?uri \n");
		describeBuffer.append("WHERE { \n");
		// The artifact URI is inserted directly into the SPARQL text as an IRI.
		describeBuffer.append("\t?uri rm:originArtifact <").append(originArtifactUri).append(">").append(" .\n");
		describeBuffer.append("} \n");
		selectAssociatedTermInfoQuery = describeBuffer.toString();

		QueryResults results = QueryServiceUtil.querySparql(selectAssociatedTermInfoQuery, httpContext, false);
		// A missing term info is logged as a warning, not treated as an error, so the delete still
		// succeeds.
		if (results.getResults().size() == 0) {
			String msg = NLS.bind(ServerMessages.Glossary_Associated_Term_Info_Missing, originArtifactUri);
			logger.warn(msg);
			return;
		}

		// Get the term info URI
		String termInfoUri = results.getResults().get(0).getBindingsMap().get("uri").getUri();
		IRRSResourceMapping artifactResMapping = RequestUtils.getResourceMapping(httpContext, termInfoUri);

		// Delete the associated term info removing the link to the glossary
		HttpResponse jfsResponse = null;
		try {
			 jfsResponse = jfsServices.deleteResource(artifactResMapping, true);
		} finally {
			if (jfsResponse != null)
				httpContext.getJFSServices(null).finalizeResponse(jfsResponse);
		}
	}

	/**
	 * Returns true if the object type of the artifact has the role of defining a resource of type
	 * GlossaryDefinedTerm or false otherwise.
	 * 
	 * @param httpCtxt
	 * @param artifactResource
	 * @return
	 * @throws RRSException
	 */
	public boolean artifactHasGlossaryTermRole(IInternalHttpServiceExecutionContext httpCtxt, Resource artifactResource)
			throws Exception, RRSException {
		// Assumes the artifact has an ofType property; without one, getURI is called on null.
		String objectTypeUri = artifactResource.getPropertyResourceValue(RRMRequirements.ofType).getURI();

		Resource objectTypeResource = super.getProjectTypeSystem().getTypeResource(objectTypeUri, httpCtxt);

		return objectTypeResource.hasProperty(RRMType.objectTypeRole,
				RRMType.objectTypeRolesGlossaryTerm);
	}

}
