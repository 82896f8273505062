package com.ibm.rdm.fronting.server.services.users;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.List;

/**
 * Looks up Jazz users on the JFS users service. Implementations use the supplied context's HTTP
 * client, so calls carry the caller's request.
 */
public interface IJazzUsers 
{
	/**
	 * Given a foaf name, this method performs a JFS search for Jazz Users
	 * whose foaf name matches the provided string
	 * @param context
	 * @param jsc
	 * @param foafName
	 * @return A list of matching JFS URIs corresponding to Jazz Users.
	 * @throws Exception
	 */
    public List<String> getJazzUsersByNameAsUrl(IInternalHttpServiceExecutionContext context, IInternalDomainService jsc, String foafName) throws Exception;

    /**
     * Given a Jazz User resource URI, the corresponding
     * user data will be acquired
     * @param context
     * @param jsc
     * @param jazzUserUri
     * @return The jazz user data as a model
     * @throws Exception
     */
    public Model getJazzUserAsModel(IInternalHttpServiceExecutionContext context, IInternalDomainService jsc, String jazzUserUri) throws Exception;
}
