package com.ibm.rdm.requirement.util;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.emf.resource.common.CommonResourceImpl;

import org.eclipse.emf.common.util.URI;

/**
 * EMF resource used to represent a requirement resource.
 * 
 * Adopted resources should be of media type application/x-com.ibm.rdm.requirement+xml
 */
public class RequirementResourceImpl extends CommonResourceImpl implements RequirementResource {

	/**
	 * Kept in sync with the media type save option set by RequirementResourceFactoryImpl.
	 */
	public static final String CONTENT_TYPE = "application/x-com.ibm.rdm.requirement+xml"; //$NON-NLS-1$
	
	/**
	 * Held only in memory; it is never saved or loaded with the resource and stays null until
	 * setToken is called.
	 */
	private Token token;
	
	public RequirementResourceImpl(URI uri) {
		super(uri);
	}
	
	public Token getToken()
	{
		return token;
	}
	
	public void setToken(Token token)
	{
		this.token = token;
	}

	@Override
	public String getMediaType() {
		// Fixed for every instance, whatever the URI or contents.
		return CONTENT_TYPE; 
	}

}
