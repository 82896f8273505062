/*
 * Base for OSLC resources: holds the context that gives a resource its path and a type string, and
 * supplies defaults for caching, representation and deletion. The URI is derived lazily from the
 * context's path and reused afterwards. Representations are chosen by
 * ResourceRepresentationRegistry, value resources built by ResourceHandlerRegistry. Subclasses
 * override getETag, getLastModified and delete, which by default report no validators and refuse
 * deletion.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceRepresentationRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;

public abstract class Resource implements IResource {

	private final ResourceContext fContext;
	private final String fType;
	/**
	 * Filled by getURI on first use, which is why it is not final.
	 */
	private URI fURI;

	public Resource(ResourceContext context, String type) {
		fContext= context;
		fType= type;
	}

	protected ResourceContext getContext() {
		return fContext;
	}

	public String getType() {
		return fType;
	}
	
	public URI getURI() {
		try {
			if(fContext == null) return null/* No context */;
			if(fURI == null) {
				// Only the path part is set, so the URI has no scheme or host. A syntax failure
				// returns null without caching, so the next call tries again.
				fURI = new URI(null, null, fContext.getPath().toString(), null);
			}
			return fURI;
		} catch (URISyntaxException e) {
		}
		return null;
	}

	public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
		return ResourceRepresentationRegistry.getInstance().getRepresentation(this, request);
	}
	
	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
	public int getMaxAge() {
		return HttpUtils.maxAgeDefault();
	}
	
	@Override
	public void delete() throws TeamRepositoryException, BadRequestException {
		// Deletion is refused unless a subclass overrides this method.
		throw new UnsupportedOperationException();
	}

	/**
	 * Looks up a resource for a type and value through the shared handler registry.
	 */
	protected IResource getResource(String type, Object value) {
		return ResourceHandlerRegistry.getInstance().getResource(type, value);
	}
	
	protected boolean isLQERequest(RequestParameters parameters) {
		return ResourceUtils.isLQERequest(parameters);
	}
	
}
