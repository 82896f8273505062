/*
 * Base class for commands that write glossary term-info resources derived from an artifact. It
 * holds the artifact's Jena model and builds it at most once in initializeModel. That method
 * reuses a model already stored in the execution context, or otherwise parses the request body.
 * Subclasses must call initializeModel before the role check or the term-info model builder, since
 * both read artifactModel. Building the term-info model and resolving the glossary storage area
 * are delegated to the IGlossaryWriteExternalTermsHelper service from the context.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.requirements.IGlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

abstract class GlossaryWriteExternalTermsBaseCommand extends RRSHttpCommandBase {

	/**
	 * This path is appended to the glossary storage area's fronting URL to form the base URI used
	 * when term-info models are serialized.
	 */
	protected static final String TERM_INFO_RESOURCE_URL_PLACEHOLDER = "/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER";	//$NON-NLS-1$
	
	/**
	 * This stays null until initializeModel runs, and after that it is reused by every method that
	 * needs the artifact data.
	 */
	protected Model artifactModel;
	private String resourceURI;

	protected GlossaryWriteExternalTermsBaseCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, boolean shouldValidate) {
		super(context, domainService);
	}	

	/**
	 * Generate the model for a term info file, based on the data in the associated glossary terms.
	 * 
	 * @param httpCtxt
	 * @param originArtifactUri The requirement (or other artifact) resource URI
	 * @throws Exception
	 */
	
	protected Model createTermInfoModel(IInternalHttpServiceExecutionContext httpCtxt, String originArtifactUri) throws Exception {
		
		// The helper is taken from this command's context, but the httpCtxt argument is the one
		// passed on to it.
		IGlossaryWriteExternalTermsHelper helper = httpContext.getService(IGlossaryWriteExternalTermsHelper.class); 

		return helper.createTermInfoModel(httpCtxt, super.getProjectTypeSystem(), originArtifactUri, artifactModel);
	}
	
	protected IRRSResourceMapping getGlossaryStorageAreaMapping() throws Exception {
		IGlossaryWriteExternalTermsHelper helper = httpContext.getService(IGlossaryWriteExternalTermsHelper.class); 

		// The term-info resources are created under the storage-area mapping that the helper
		// returns.
		return helper.getGlossaryStorageAreaMapping(httpContext);
	}		
	
	/**
	 * Find out if the artifact in the model has the Glossary Term role
	 * @param httpCtxt
	 * @throws Exception
	 */
	
	protected boolean artifactHasGlossaryTermRole(IInternalHttpServiceExecutionContext httpCtxt) throws Exception {
	
		// Only the first resource typed as an RRM artifact is checked.
		Resource artifactResource = artifactModel.listResourcesWithProperty(RDF.type, RRMType.Artifact).nextResource();
		if (artifactResource == null) {
			return false;
		}
		
		// An artifact with no ofType has no type to carry a role, so it counts as not a glossary
		// term.
		Resource ofType = artifactResource.getPropertyResourceValue(RRMRequirements.ofType);
		if (ofType == null) {
			return false;			
		}
		String objectTypeUri = ofType.getURI();
		// The type URI is resolved through the project type system. The answer is true only when
		// that type resource lists the glossary-term object-type role.
		Resource objectTypeResource = super.getProjectTypeSystem().getTypeResource(objectTypeUri, httpCtxt);
		return objectTypeResource.hasProperty(RRMType.objectTypeRole, RRMType.objectTypeRolesGlossaryTerm);
	}
	
	/**
	 * This is intentionally empty, so these commands do no request validation of their own.
	 */
	@Override
	protected void validate() throws Exception {
	}

	protected void initializeModel() throws IOException, RRSException {
		// Repeat calls return at once, so callers can invoke this before each use.
		if (artifactModel != null) {
			return;
		}
		String requestUriFromContext = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)context).getRequest());
		resourceURI = requestUriFromContext;

		// A model already parsed for this request is reused from the context, which avoids reading
		// the request body stream a second time.
		artifactModel = (Model) ((IInternalHttpServiceExecutionContext)context).getObject(IInternalHttpServiceExecutionContext.JENA_MODEL);

		if (artifactModel == null) {
			HttpRequest request = ((IInternalHttpServiceExecutionContext)context).getRequest();
			// On this path the request must carry an entity body holding the artifact's RDF.
			InputStream content = ((BasicHttpEntityEnclosingRequest) request).getEntity().getContent();

			artifactModel = RRMRequirements.initialiseRRMModel();

			try {
				// The request URI is the base, so relative references such as rdf:about="" resolve
				// to the artifact being PUT.
				artifactModel.read(content, resourceURI, null);

			RRMModelUtil.normaliseNamespaces(artifactModel);
				
			} catch (Exception e) {
				// Any parse failure becomes a validation-error exception that carries the parser's
				// message.
				throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError(NLS
					.bind(ServerMessages.RequirementCommandHelper_12, e.getMessage())));
			}

		}
	}
}
