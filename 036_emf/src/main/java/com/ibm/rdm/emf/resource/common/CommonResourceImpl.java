package com.ibm.rdm.emf.resource.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.base.resource.BaseResourceImpl;
import com.ibm.rdm.client.api.Token;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;

/**
 * Default implementation of {@link CommonResource}.
 */
public class CommonResourceImpl 
	extends BaseResourceImpl 
	implements CommonResource.Internal {

	
	/** the current {@link Token} if any that was used to fetch this resource */
	private Token token;
	
	/** the current RDF {@link Model} if any that was used to fetch this resource */
	private Model rdfModel;


	
	public CommonResourceImpl(URI uri) {
		super(uri);
	}

	public Token getToken() {
		return token;
	}

	/**
	 * Without a resource set, one shared default converter is used.
	 */
	protected URIConverter getURIConverter(){
		return getResourceSet() == null ? CommonURIConverterImpl.DEFAULT_INSTANCE: getResourceSet().getURIConverter();
	}	
	
	/**
	 * Null clears the token, which the content handler then treats as having no saved token.
	 */
	public void setToken(Token token) {
		this.token = token;
	}

	public Model getRDFModel() {
		return rdfModel;		
	}

	public void setRDFModel(Model model) {
		this.rdfModel = model;
	}

}
