/*
 * Handles PUT updates to a view. It runs the generic RRSPutRequest validation first and then the
 * view-specific rules from ViewValidator. The validator is taken from the registry that
 * ViewServiceActivator fills, and the cast assumes that registration has happened. The create
 * factory returns null for OSLC requests, which ViewServiceInternal turns into a forbidden error.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPutRequest;
import com.ibm.rdm.fronting.server.rrs.views.validation.ViewValidator;

public class ViewUpdateRequest extends RRSPutRequest {
    
    protected ViewUpdateRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
        super(context, domainService);
    }

    @Override
    protected void validate() throws Exception {

      // Base validation runs before the view rules, so generic PUT problems are reported first.
      super.validate();
        
       IValidatorRegistry validatorRegistry = context.getService(IValidatorRegistry.class);  
       // The cast expects ViewValidator to be registered for RRS30.viewClass, as
       // ViewServiceActivator does.
       ViewValidator viewValidator = (ViewValidator)validatorRegistry.getResourceValidator( RRS30.viewClass ); 
       viewValidator.validateView( httpContext );
    }
    
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		
		boolean oslc = OslcViewExecutionRequest.hasValidOslcHeader(context);
		if( oslc ) {
			//PUT for views is not currently supported for oslc so we force a null command here
			return null;
		}
		return new ViewUpdateRequest(context, domainService);
	}
}
