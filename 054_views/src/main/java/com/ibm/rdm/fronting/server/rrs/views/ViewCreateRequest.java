/*
 * Handles view creation posts that lack a valid OSLC-Core-Version header, adding view-specific
 * validation on top of the inherited post handling.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.rrs.views.validation.ViewValidator;

public class ViewCreateRequest extends ViewPostRequest 
{
    protected ViewCreateRequest( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
        super( context, domainService );
    }

	public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
		// if the client specified an OSLC protocol version then this post is not matched here
		// because that means they expect OSLC version 2 protocol to be used for the query
    	boolean oslcHeader = OslcViewExecutionRequest.hasValidOslcHeader(context);
    	if (oslcHeader)
    	{
    		return null;
    	}
    	else
    	{
            return new ViewCreateRequest( context, domainService );
    	}
    }    

    @Override
    protected void validate() throws Exception 
    {
        // The inherited checks run first, so the view validator only sees requests that already
        // passed them.
        super.validate();
        
        IValidatorRegistry validatorRegistry = context.getService(IValidatorRegistry.class);
        // The validator registered for the RRS view class is cast to ViewValidator. Registering
        // any other kind of validator for that class would fail here with a ClassCastException.
        ViewValidator viewValidator = (ViewValidator)validatorRegistry.getResourceValidator(RRS30.viewClass);        
        viewValidator.validateView(httpContext);
    }
}
