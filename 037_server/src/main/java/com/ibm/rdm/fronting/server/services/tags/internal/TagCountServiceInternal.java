/*
 * Serves GET requests for a project's tag counts and rejects every other HTTP method. GET is also
 * rejected when tag counting is off in configuration. A GET must name the project in a
 * resourceContext parameter; that project is added to the shared periodic TagCountWorker and the
 * worker's timer is started if needed, before TagCountServiceUtil writes the counts. An optional
 * scope parameter selects private or public counts, and leaving it out returns all counts.
 * getInBaseline and getScope read the inBaseline and scope parameters on their own; doGetInternal
 * does not call them.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.TagCountServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.Map;

import org.apache.http.HttpRequest;

public class TagCountServiceInternal extends InternalDomainServiceBase {

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Every request URI maps to the same service entry, whatever its path.
		return RRCConstants.Service.TagCount;
	}
	
	@Override
	public boolean requiresLicenseCheck(){
		return true;
	}

	@Override
	public void doGetInternal( IInternalHttpServiceExecutionContext context ) throws Exception {
		// This check runs before any parameter is read, so a disabled configuration answers
		// method-not-allowed even for a malformed request.
		if(!Config.getInstance().getRDMTagCountEnabled()) {
			throw RRSException.newMethodNotAllowException(); 
		}
		
		HttpRequest request = context.getRequest();
		Map<String,String[]> params = RequestUtils.getParameterMap( request );

		String projectUrl = null;
		
		if( params.containsKey( "resourceContext" ) ) { //$NON-NLS-1$
			String[] projectValue = params.get( "resourceContext" ); //$NON-NLS-1$
			// Only the first resourceContext value is used; an empty value array leaves projectUrl
			// null, which the next check turns into a bad request.
			if( projectValue.length > 0 ) {
				projectUrl = projectValue[0];
			}
		}
		
		if(projectUrl == null){
			throw RRSException.newBadRequestParametersException();
		}
		
		//Register the project with the periodic tag count worker
		TagCountWorker.INSTANCE.addProjToList(projectUrl);
		// Registration happens before scope is validated, so a request later rejected for a bad
		// scope still adds its project to the worker. addProjToList ignores duplicate URLs, and
		// schedule creates the timer only once.
		TagCountWorker.INSTANCE.schedule();
		
		if( params.containsKey( "scope" ) ) { //$NON-NLS-1$
			String[] scopeValue = params.get( "scope" ); //$NON-NLS-1$
			// The match is case-sensitive: scope=private or scope=public is accepted, while
			// "Private" or an empty value array ends in a bad request.
			if( ( scopeValue.length > 0 ) && ( "private".equals(scopeValue[0]) )) {
				TagCountServiceUtil.doGetPrivateTagCount(context,projectUrl);
			} else if ((scopeValue.length > 0) && ( "public".equals(scopeValue[0]))) {
				TagCountServiceUtil.doGetPublicTagCount(context,projectUrl);
			}else{
				throw RRSException.newBadRequestParametersException();
			}
		}else{//get all tag counts
			TagCountServiceUtil.doGetAllTagCount(context,projectUrl);
		}		
	}

	@Override
	public void doDeleteInternal( IInternalHttpServiceExecutionContext context ) throws Exception {
		// DELETE, HEAD, POST and PUT all throw method-not-allowed, so GET is the only method
		// served.
		throw RRSException.newMethodNotAllowException(); 
	}

	@Override
	public void doHeadInternal( IInternalHttpServiceExecutionContext context ) throws Exception {
		throw RRSException.newMethodNotAllowException(); 
	}

	@Override
	public void doPostInternal( IInternalHttpServiceExecutionContext context ) throws Exception {
		throw RRSException.newMethodNotAllowException(); 
	}

	@Override
	public void doPutInternal( IInternalHttpServiceExecutionContext context ) throws Exception {
		throw RRSException.newMethodNotAllowException(); 
	}
	
	
	protected String getInBaseline( 
			IInternalHttpServiceExecutionContext context ) throws Exception {
		HttpRequest request = context.getRequest();
		String inBaseline = RequestUtils.getFirstParameterValue(request,"inBaseline");

		/* Reject an empty inBaseline value */
		if (inBaseline != null && inBaseline.length() == 0) {
			throw RRSException.newBadRequestException(ServerMessages.FolderServiceInternal_5);
		}

		return inBaseline;
	}
	
	public Scope getScope( IInternalHttpServiceExecutionContext context ) throws RRSException{
		HttpRequest request = context.getRequest();
		Map<String,String[]> params = RequestUtils.getParameterMap( request );
		// This PUBLIC value is never returned as a default: each branch below replaces it, and an
		// absent scope returns null.
		Scope scope = Scope.PUBLIC;
		if( params.containsKey( "scope" ) ) { //$NON-NLS-1$
			String[] scopeValue = params.get( "scope" ); //$NON-NLS-1$
			if( ( scopeValue.length > 0 ) && ( "private".equals(scopeValue[0]) )) {
				scope = Scope.PRIVATE;
			} else if ((scopeValue.length > 0) && ( "public".equals(scopeValue[0]))) {
				scope = Scope.PUBLIC;
			}else{
				// Unlike doGetInternal, this rejection carries a message for an unrecognised scope
				// value.
				throw RRSException.newBadRequestException(ServerMessages.TagCountServiceInternal_1);  
			}
		}else{
			scope = null;
		}
		return scope;
	}

}
