package com.ibm.rdm.fronting.server.rrs.views.execution.types;

/**
 * Answers questions about well-known uris on the uri string alone, with no project context.
 */
public interface IViewExecutionWellKnownTypeModel {

	public abstract boolean isWellKnownUri(String uri);

	public abstract boolean isWellKnownEnumUri(String uri);
	
	public abstract boolean isWellKnownLinkTypeUri(String uri);
	
	public boolean isWellKnownMultiValuedTypeUri(String uri);
	
	/**
	 * Determines whether the uri specifies an internal type (i.e. type reflection)
	 * @param uri
	 * @return
	 */
	public abstract boolean isInternalType(String uri);

}
