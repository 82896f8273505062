/*
 * Serves the Publish service for GET requests only, handing each one to a LegacyPublishService
 * delegate, while POST, DELETE, HEAD and PUT all throw a method-not-allowed exception. It reports
 * itself as the Publish service for any servlet path, requires a license check and refuses data
 * redirects.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;

public class PublishServiceInternal extends InternalDomainServiceBase {
	
	    /**
	     * Created once with this object and reused by every GET it handles.
	     */
	    private LegacyPublishService delegate = new LegacyPublishService();

	    @Override
	    protected RRCConstants.Service getServiceInfo(String servletPath)
    {
        return RRCConstants.Service.Publish;
    }
	
	    @Override
	    public boolean requiresLicenseCheck() {
	        return true;
	    }

	    @Override
	    public boolean allowsDataRedirect()
		{
			return false;
		}

		public PublishServiceInternal(){
	 }
	 
	 /**
	  * Each non-GET handler throws rather than returning, so those requests end with
	  * RRSException's method-not-allowed error.
	  */
	 @Override
	 public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {	 
		 throw RRSException.newMethodNotAllowException();
	 }
	 @Override
	 public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {   
		 throw RRSException.newMethodNotAllowException();
	 }
	 @Override
	 public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception{
		 throw RRSException.newMethodNotAllowException();	 
	 }
	 @Override
	 public void doPutInternal(IInternalHttpServiceExecutionContext iContext) throws Exception {	 
		 throw RRSException.newMethodNotAllowException();
	 }
	 
	 @Override
	 public void doGetInternal(IInternalHttpServiceExecutionContext internalHttpServiceExecutionContext) throws Exception
	{
		// The delegate gets the unchanged execution context and does all the request handling.
		delegate.doGet(internalHttpServiceExecutionContext);
	
	}
	}
