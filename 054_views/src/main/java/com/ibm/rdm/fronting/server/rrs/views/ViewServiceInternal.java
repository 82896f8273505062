/*
 * Handles HTTP verbs for views by turning each request into a chain of commands and running it
 * synchronously. Every do*Internal method first copies the project URL parameter into a header,
 * then asks the matching request factory for a command. If the factory returns null it throws a
 * forbidden error. Otherwise it wraps the command between request and response normalisers using
 * ViewServiceCommandBuilder. getOperationUrl feeds permission checks, turning execution POSTs into
 * GET operations and reading the view scope from creation bodies.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHeadRequest;
import com.ibm.rdm.fronting.server.core.internal.request.RRSServiceCompositeCommandBuilder;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonRequestNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.json.RdfJsonResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriRequestNormaliserCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.OperationRules;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequest;

/**
 * View service
 *
 */
public class ViewServiceInternal extends InternalDomainServiceBase implements IPermissions {

    /**
     * The builder has no state, so one static instance is shared by all requests and instances.
     */
    private static ViewServiceCommandBuilder viewCommandBuilder = new ViewServiceCommandBuilder();
    
	public boolean requiresLicenseCheck() {
		return true;
	}

	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		onStartMethod(context);
		
		IRRSServiceCommand viewGetCommand = ViewGetRequest.create(context, this);
		
		// forbidden() always throws, so a null command never reaches makeCommand.
		if(viewGetCommand == null) {
			forbidden();
		}
		RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewGetCommand);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
		
	}		

	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		onStartMethod(context);
		
		IRRSServiceCommand viewHeadCommand = RRSHeadRequest.create(context, this);
		
		if(viewHeadCommand == null) {
			forbidden();
		}
		RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewHeadCommand);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
	}

	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		onStartMethod(context);
		
		// For POST, ViewPostRequest returns null for unsupported OSLC combinations, and those are
		// rejected here as forbidden.
		IRRSServiceCommand viewPostCommand = ViewPostRequest.create(context, this);
		
		if(viewPostCommand == null) {
			forbidden();
		}
		RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewPostCommand);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
	
	}

	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		onStartMethod(context);
		
		// For PUT, ViewUpdateRequest returns null whenever an OSLC header is present, so OSLC
		// updates are rejected here.
		IRRSServiceCommand viewPutCommand = ViewUpdateRequest.create(context, this);

		if(viewPutCommand == null) {
			forbidden();
		}
		RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewPutCommand);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
		
	}

	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		onStartMethod(context);

		IRRSServiceCommand viewDeleteCommand = ViewDeleteRequest.create(context, this);
		
		if(viewDeleteCommand == null) {
			forbidden();
		}
		RRSCommandComposite rrsCommandComposite = viewCommandBuilder.makeCommand(context, this, viewDeleteCommand);
		runCompositeCommandSynchronously(context, rrsCommandComposite);
	
	}	
	
	/**
	 * The request URI is ignored; every URI maps to the Views service entry.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Views;
	}

   
	static public class ViewServiceCommandBuilder implements RRSServiceCompositeCommandBuilder {
        
        /**
         * The order matters: the JSON and RDF/XML request normalisers run before the command, and
         * the RDF/XML and JSON response normalisers run after it, in reverse. This mirrors the
         * request side so the command sees and produces its normal form.
         */
        public RRSCommandComposite makeCommand( 
                IInternalHttpServiceExecutionContext context,
                IInternalDomainService domainService,
                IRRSServiceCommand command ) {
                        
            List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
            
            commands.add(RdfJsonRequestNormaliserCommand.create(context, domainService));
            commands.add(RdfXmlUriRequestNormaliserCommand.create(context, domainService));
            commands.add(command);
            commands.add(RdfXmlUriResponseNormaliserCommand.create(context, domainService));
            commands.add(RdfJsonResponseNormaliserCommand.create(context, domainService));
            return new RRSCommandComposite( context,  commands );
        }
      
    }
	
	  @Override
	  public void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectContext, byte[] bytes) throws Exception {
			super.checkPermissions(context, projectContext, bytes);
	  }

	  /**
	   * Prior to perform any operations on the request, set the project url by extracting
	   * it from the request's parameters.
	   */
	  protected void onStartMethod(IInternalHttpServiceExecutionContext context) throws Exception{
	    	ProjectUrlUtil.getInstance().setHeaderFromProjectURLRequestParam(context);
	  }
	  
		@Override
		protected String getOperationUrl(IInternalHttpServiceExecutionContext context, byte[] bytes) {
		
			HttpRequest request = context.getRequest();
			String method = request.getRequestLine().getMethod();
			String uri = RequestUtils.getRequestURI(request);
			String namespace = getServiceInfo(uri).getNamespace();
			String alias = getAlias(namespace);
			Scope scope = null;
			// An execution POST only reads views, so it is checked as GET. A creation POST is
			// checked with the scope of the view in the body, so its permission can depend on
			// scope.
			if (method.equals(HttpConstants.HttpMethod.POST.toString())) {
				if(ViewPostRequest.isExecutionRequest(context)){
					method = HttpConstants.HttpMethod.GET.toString();
				}
				else {
					try{
						InputStream stream = context.getBufferedContentProvider().getRequestBodyAsStream();
						// With no body, or a body whose view has no scope, scope stays null and
						// the operation URL is built without one.
						if (stream != null) {
							Model model = RdfXmlConv.getInstance().toModel(stream);
							GridView view = new GridView(model);
							String scopeString = view.getScope();
							if (scopeString != null) {
								scope = Scope.fromValue(scopeString);
							}
						}
					}catch(Exception ex){
						// Any parse failure is rethrown unchecked because this override declares
						// no checked exceptions.
						throw new RuntimeException(ex);
					}
				}
			}
			
			return OperationRules.getOperationUrl(context, alias, method, scope);
		}
	    
	  private void forbidden() throws RRSException
	  {
			throw RRSException.newMethodForbiddenException(ServerMessages.Process_Operation_Forbidden);
	  }

}
