/*
 * Returns one validation error for every POST or DELETE request whose changes pass through it, and
 * an empty list for any other HTTP method. The method is read from the execution context given to
 * the constructor. The project comes from that context or else from the diffed resource URI, and
 * its type system supplies the wrapper resource artifact format whose URI is named in the error.
 * If that lookup throws, the exception is printed and swallowed, so the error is still produced.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

public class WrapperResourceChangeValidator implements IResourceChangeValidator{
	protected IInternalHttpServiceExecutionContext context;
	
	public WrapperResourceChangeValidator(IInternalHttpServiceExecutionContext context){
		this.context = context;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator#validateChanges(com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor)
	 */
	public List<ValidationError> validateChanges(IResourceDiffDescriptor changes) {
		List<ValidationError> errors = new ArrayList<ValidationError>();
		
		// Only the request method decides the outcome; the descriptor is used solely to find the
		// project.
		if(HttpConstants.HttpMethod.POST.name().equals(context.getRequest().getRequestLine().getMethod()) ||HttpConstants.HttpMethod.DELETE.name().equals(context.getRequest().getRequestLine().getMethod())){
			Resource wrappperResource = null;
			try{
				IProjectTypeSystem projectTypesystem = context.getService(IProjectTypeSystemProvider.class).getProjectTypesystem(  RequirementServiceInternal.getProjectFromContextElseFromTheResource( changes.getResourceUri(), context ) );
				wrappperResource = projectTypesystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, context);
			}catch(Exception e){
				e.printStackTrace();
			}
			// An empty default keeps the message bindable when the lookup threw or returned null.
			String wrapperResourceUri = "";
			if(wrappperResource != null){
				wrapperResourceUri = wrappperResource.getURI();
			}
			errors.add(new RequirementValidationError(NLS.bind(ServerMessages.WrapperResourceChangeValidator_1, wrapperResourceUri)));
		}
		
		
		return errors;
	}

	
}
