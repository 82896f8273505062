/*
 * Turns a generic bulked sub-request into a module-level operation chosen by HTTP method. It also
 * gives the subclasses shared helpers: one locates the binding a request targets inside a module,
 * and one parses the request body into a Binding at a URI derived from the method.
 * createModuleOperation is the entry point, and each subclass's applyTo makes the actual change to
 * the module.
 */
package com.ibm.rdm.fronting.server.common.modules.bulk.operations;

import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.parsing.BindingParser;
import com.ibm.rdm.fronting.server.common.modules.parsing.IArtifactParser;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.InputStream;

import org.apache.http.HttpEntityEnclosingRequest;

public abstract class ModuleBulkedRequestOperation extends BulkedRequestOperation{

	/**
	 * Slug used when a POST carries no Name header, which gives resourcesBaseUrl/placeholder.
	 */
	private static final String PLACEHOLDER_SLUG = "placeholder";
	
	private String resourcesBaseUrl;
 
	/**
	 * Reuses the request and content ID of the wrapped operation. The base URL is used only to
	 * build URIs for POSTed bindings.
	 */
	protected ModuleBulkedRequestOperation(BulkedRequestOperation bulkedOperation, String resourcesBaseUrl){
		super(bulkedOperation.getRequest(), bulkedOperation.getContentId());
		this.resourcesBaseUrl = resourcesBaseUrl;
	}
	
	
	/**
	 * Dispatches on the method name: POST, DELETE and PUT each map to their own subclass, and any
	 * other method is rejected with IllegalArgumentException.
	 */
	public static ModuleBulkedRequestOperation createModuleOperation(BulkedRequestOperation bulkedOperation, String resourcesBaseUrl){
		
		if(HttpConstants.HttpMethod.POST.name().equals(bulkedOperation.getMethod())){
			return new BulkedModulePOST(bulkedOperation, resourcesBaseUrl);
		}
		if(HttpConstants.HttpMethod.DELETE.name().equals(bulkedOperation.getMethod())){
			return new BulkedModuleDELETE(bulkedOperation, resourcesBaseUrl);
		}
		if(HttpConstants.HttpMethod.PUT.name().equals(bulkedOperation.getMethod())){
			return new BulkedModulePUT(bulkedOperation, resourcesBaseUrl);
		}
		throw new IllegalArgumentException("Bulked Ops for HTTP Mthod ["+bulkedOperation.getMethod()+"] cannot be applied to Modules");
	}
	
	
	/**
	 * 
	 * @param module
	 * @return The resultant Binding, which is where the work is done.
	 */
	public abstract Binding applyTo(Module module);
	
	/**
	 * 
	 * @param module
	 * @return the Binding in the module addressed by the target URL, ignoring any query string
	 */
	protected Binding identifyTargetBinding(Module module){
		
		int queryIndex = this.getTargetUrl().indexOf("?");
		String filteredTargetUrl = queryIndex > 0 ? this.getTargetUrl().substring(0, this.getTargetUrl().indexOf("?")) : this.getTargetUrl();
		
		Binding targetBinding = module.getRoot().find(filteredTargetUrl);
		
		if(targetBinding != null){
			return targetBinding;
		}
		throw new RuntimeException("Could not find targetBinding ["+this.getTargetUrl()+"] in the target Module ["+module.getUrl()+"]");
	}
	
	protected Binding getBindingFromRequest(){
		
		// Only requests that carry an entity have content to parse. All others fall through to the
		// IllegalStateException at the end.
		if(getRequest() instanceof HttpEntityEnclosingRequest){
			HttpEntityEnclosingRequest entityReq = ((HttpEntityEnclosingRequest) getRequest());
			String method = entityReq.getRequestLine().getMethod();
			String uri;
			if(HttpConstants.HttpMethod.POST.name().equals(method)){
				//posts have the slug header and the creationPlace is given by the enclosing resource
				if(entityReq.containsHeader("Name")){
					String slug = entityReq.getFirstHeader("Name").getValue();
					uri = urlFromSlug(slug);
				}else{
					uri = placeholderUrl();
				}
			}else if(HttpConstants.HttpMethod.PUT.name().equals(method)){
				//PUTS should specify a single resourceUrl, which is what we should use here
				uri = getRequest().getRequestLine().getUri();
			}else{
				throw new IllegalStateException("Content is only accepted on POST or PUT requests, the submitted"
												+ " request method was " + method);
			}
			//parse the entity content as a Binding at the resolved URI
			IArtifactParser moduleScopedArtifactParser = new BindingParser();
			try {
				InputStream is = entityReq.getEntity().getContent();
				return (Binding) moduleScopedArtifactParser.parse(uri, is);
			} catch (Exception ex) {
				// Any failure from reading the stream, parsing, or the cast to Binding is wrapped
				// in a single RuntimeException.
				throw new RuntimeException("Exception parsing sub-request content.",ex);
			}
		}
		throw new IllegalStateException("Cannot retrieve a Binding from this request (not an HttpEntityEnclosingRequest), Request:\n" + getRequest());
	}
	
	private String placeholderUrl(){
		return urlFromSlug(PLACEHOLDER_SLUG);
	}
	
	private String urlFromSlug(String slug){
		return this.resourcesBaseUrl + "/" + slug;
	}
}
