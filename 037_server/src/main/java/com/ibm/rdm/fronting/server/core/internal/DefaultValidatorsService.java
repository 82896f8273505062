/*
 * Chooses a change validator for an updated resource by the rdf:type named in its diff descriptor,
 * and builds the method-forbidden exceptions that report validation failures. Review and
 * participant-result changes need extra context: the current user from the project area service,
 * and whether that user may modify any review, which is settled by a permission check that either
 * returns or throws. For a participant result, the associated review is first fetched from JFS
 * storage over HTTP and parsed into a Jena model, so that its validator works against the stored
 * review. Type-definition, requirement and project-template changes get validators built from the
 * execution context alone.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.process.Operation;
import com.ibm.rdm.fronting.server.common.reviews.ParticipantResultChangeValidator;
import com.ibm.rdm.fronting.server.common.reviews.ReviewChangeValidator;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.CurrentParticipantResultUserInfo;
import com.ibm.rdm.fronting.server.common.validation.CurrentReviewUserInfo;
import com.ibm.rdm.fronting.server.common.validation.ICurrentParticipantResultUserInfo;
import com.ibm.rdm.fronting.server.common.validation.ICurrentReviewUserInfo;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.OperationRules;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation.ProjectTemplateCreationValidator;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation.ProjectTemplateUpdateValidator;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementChangeValidator;
import com.ibm.rdm.fronting.server.services.types.internal.validation.TypeChangeValidator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;

public class DefaultValidatorsService
	implements IValidatorsService
	{
	  private static Log logger = LogFactory.getLog(DefaultValidatorsService.class);
	  
	/**
	 * The type is tested in a fixed order: review, participant result, the four type-definition
	 * types, requirement artifact, then project template. A null diff or a diff without a type
	 * throws IllegalArgumentException, but an unmatched type returns null rather than throwing.
	 */
	@Override
	public IResourceChangeValidator getValidatorForResourceChanges(IInternalHttpServiceExecutionContext context,
			RRCConstants.Service callingService, IResourceDiffDescriptor diffs)  throws Exception {
		
		IResourceChangeValidator validator = null;
		
		
		if(diffs==null) {throw new IllegalArgumentException("Argument diffs cannot be null");}
		
		String uriTypeValue = diffs.getResourceTypeUri();
		
		if(uriTypeValue == null) {throw new IllegalArgumentException("The given diffs object did not specify the rdf:type of the changed resource..");}
		
		
		
		if(RRMReviews.reviewClass.getURI().equals(uriTypeValue)){
			//verify that the changed resource has an rdm:Review as its type
			ResIterator reviewResIter = diffs.getUpdatedResource().listResourcesWithProperty(RDF.type, RRMReviews.reviewClass);
			// If several resources carry the Review type, only the first one the iterator yields
			// is validated.
			if(!reviewResIter.hasNext()) {throw new RuntimeException("Expected a Resource with rdf:type = <" + RRMReviews.reviewClass.getURI() + ">");}
			Resource updatedReview = reviewResIter.nextResource();
			
			IProjectAreaService projAreaSrvc = context.getService(IProjectAreaService.class);
			String currentUser = projAreaSrvc.getCurrentUser(context);
			
			// canUserModifyAnyReview makes its own permission call, so each review or
			// participant-result change costs one extra permission check.
			ICurrentReviewUserInfo currentUserInfo = new CurrentReviewUserInfo(diffs, currentUser, updatedReview, canUserModifyAnyReview(context));
			validator = new ReviewChangeValidator(currentUserInfo);
		
		} else if(RRMReviews.participantResultClass.getURI().equals(uriTypeValue)){
			//get the associated review and make a call to JFS so i can build the "untouched" version of it 
			NodeIterator nodeIter = diffs.getUpdatedResource().listObjectsOfProperty(RRMReviews.associatedReview);
			if(!nodeIter.hasNext()) {throw new IllegalArgumentException("The participant resource in the given diffs param did not assert an associated review.");}
			
			String reviewUrl = nodeIter.nextNode().toString();
			
			//discover the URI that JFS maps the associatedReview onto and use that uri in construction
			reviewUrl = reviewUrl.replace("/results", "");
			// Trace: an associated review of ".../reviews/42/results" becomes ".../reviews/42",
			// and the id is "42". replace removes every occurrence of "/results" in the string,
			// not only a trailing one.
			String id = reviewUrl.substring(reviewUrl.lastIndexOf("/") + 1);
			
			// The JFS URL is built from the configured storage URL, the calling service's
			// namespace and the id, so the host in the review URI plays no part in it.
			String jfsReviewURL = Config.getInstance().getJFSStorageUrl() + callingService.getNamespace() + "/" + id;
			
			
			
			//invoke the HTTPClientWrapper with the correct URL of the review on JFS
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			
			HttpResponse resp = null;
			
			byte[] reviewBytes = null;
			
			try{
				resp = httpClient.getResource(jfsReviewURL, context.getRequest());
				// Any status other than 200, including other 2xx codes, is raised as an
				// RRSException that carries the JFS status. The finally block still releases the
				// response.
				if(200 != resp.getStatusLine().getStatusCode()) {throw new RRSException("Could not retrieve Participant Rsult's associated review from JFS", resp.getStatusLine().getStatusCode());}
				InputStream stream = resp.getEntity().getContent();
				String reviewString = StreamUtil.inputStreamToString(stream);
				// The body is copied into a byte array here because the finally block releases the
				// response before the model is parsed.
				reviewBytes = reviewString.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
				
			} finally{
				if(resp != null) {
					// If getResource itself throws, resp stays null and there is nothing to
					// release.
					httpClient.finalizeResponse(resp);
				}
			}
			
			Model reviewModel = RRMReviews.initialiseRRMModel();
			
			// The stripped reviewUrl is the base URI, so relative references resolve against it
			// and getResource(reviewUrl) below finds the review node. A null language leaves
			// Jena's default syntax in force.
			reviewModel.read(new ByteArrayInputStream(reviewBytes), reviewUrl, null);
			
			//now, all we have remaining to determine is whether or not the current user is in fact a reviewer associated with the given review uri
			
			IProjectAreaService projAreaSrvc = context.getService(IProjectAreaService.class);
			String currentUser = projAreaSrvc.getCurrentUser(context);
			ICurrentParticipantResultUserInfo currentUserInfo = new CurrentParticipantResultUserInfo(diffs, currentUser, reviewModel.getResource(reviewUrl), canUserModifyAnyReview(context));
			
			validator = new ParticipantResultChangeValidator(reviewModel.getResource(reviewUrl), currentUserInfo);
		
		} else if(RRMType.RmType.ObjectType.getResource().getURI().equals(uriTypeValue) || RRMType.RmType.AttributeDefinition.getResource().getURI().equals(uriTypeValue)
				|| RRMType.RmType.AttributeType.getResource().getURI().equals(uriTypeValue) || RRMType.RmType.LinkType.getResource().getURI().equals(uriTypeValue)){
			
			
			validator = new TypeChangeValidator(context);
		} else if(RRMRequirements.artifactType.getURI().equals(uriTypeValue)) {
			validator = new RequirementChangeValidator(context, false);
		} else if(RRMProjectTemplates.projectTemplateType.getURI().equals(uriTypeValue)){
		    // A PUT is treated as an update of an existing template, and any other method, such as
		    // POST, gets the creation validator.
		    if(HttpConstants.HttpMethod.PUT.name().equals(context.getRequest().getRequestLine().getMethod())){
		        validator = new ProjectTemplateUpdateValidator(context);
            } else {
                validator = new ProjectTemplateCreationValidator(context);
            }
		} else {
			// Callers receive null here and must handle a missing validator themselves.
			logger.warn("No Validator found for given rdf:type " + uriTypeValue + ". Returning null");
		}
		
		return validator;		
	}
	
	/**
	 * Determines whether the current user has the permission to modify any review in the owning project area.
	 * A 403 from the permission check means the user lacks it.
	 * @param context
	 * @return
	 * @throws Exception 
	 */
	private boolean canUserModifyAnyReview(IInternalHttpServiceExecutionContext context) throws Exception{
		IProjectAreaService projAreaSrvc = context.getService(IProjectAreaService.class);
		
		ProjectContext projAreaContext = new ProjectContext(context.getJfsOwningContext());
		
		String ownerUrl = OperationRules.getOperationUrl(context, Operation.OperationInfo.ModifyAnyReview);

		boolean canUserModifyAnyReview = false;
		// Permission counts as granted only when checkPermissions returns normally. Any
		// RRSException gives false, and codes other than 403 are also logged. Exceptions of other
		// types propagate to the caller.
		try{
			 projAreaSrvc.checkPermissions(context, ownerUrl, projAreaContext);
			 canUserModifyAnyReview = true;
			 
		} catch(RRSException ex){
			if(403 != ex.getErrorCode())
				logger.warn("Permission check for modifying any review failed with error code " + ex.getErrorCode());
			canUserModifyAnyReview = false;
		}
		
		return canUserModifyAnyReview;
	}
	
	/**
	 * Each message is followed by a newline, so errors "A" and "B" give "A\nB\n". An empty list
	 * gives an exception with an empty message.
	 */
	public static RRSException buildValidationErrorException(List<ValidationError> validationErrors){
		if(validationErrors.size() > 0){
			StringBuilder errorMsgBuilder = new StringBuilder();
			for(ValidationError validationError : validationErrors){
				errorMsgBuilder.append(validationError.getMessage() + "\n");
			}
			return RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
		}
		return RRSException.newMethodForbiddenException("");
	}
	
	/**
	 * A null error yields an exception with an empty message instead of failing.
	 */
	public static RRSException buildValidationErrorException(ValidationError validationError){
		if(null != validationError)
			return RRSException.newMethodForbiddenException(validationError.getMessage());
		return RRSException.newMethodForbiddenException("");
	}

	@Namespaces(@Namespace(prefix = "jp06", uri = "http://galbenia.net/xmlns/prod/jazz/process/0.6/"))
	public interface ProjectMemberBinding {
		@XPathLocation(path = "/jp06:member/jp06:role-assignments/jp06:role-assignment/jp06:role-url")
		List<String> roleUrls();
	}
}
