/*
 * Declares one factory method that wraps a given service command, together with its execution
 * context and domain services, into an RRSCommandComposite. The interface also holds six shared
 * string constants.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public interface RRSServiceCompositeCommandBuilder {

	public static String VALIDATED_MODEL = "VALIDATED_MODEL";
	public static String RELATIVIZED_RDF_XML = "RELATIVIZED_RDF_XML";
	public static final String ABSOLUTIZED_RDF_XML = "ABSOLUTIZED_RDF_XML";
	public static final String STORED_MODEL = "STORED_MODEL";
	public static final String HTTP_STATUS = "HTT_STATUS";
	public static final String RESOURCE_URI = "RESOURCE_URI";

	public RRSCommandComposite makeCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainServices, IRRSServiceCommand command);
}
