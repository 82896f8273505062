/*
 * Servlet entry point for SPARQL query requests. It plugs its logger, the shared static
 * SparqlQueryServiceInternal instance and the bundle activator as service provider into
 * RRSRestServiceBase, which dispatches the requests.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet is used for SPARQL query requests
 *
 */
public class SparqlQueryService extends RRSRestServiceBase
{

  /** the logger */
  private static Log logger = LogFactory.getLog(SparqlQueryService.class);

  /** The domain service */
  public static SparqlQueryServiceInternal domainService = new SparqlQueryServiceInternal();

  /**
   * Constructor
   * 
   */
  public SparqlQueryService()
  {

  }

  @Override
  protected Log getLogger()
  {
    return logger;
  }
  
  @Override
  protected IInternalDomainService getInternalRdpDomainService()
  {
    return domainService;
  }

  @Override
  protected IInternalServiceProvider getInternalServiceProvider() {
  	return Activator.getInstance();
  }

  /**
   * Uses the service name already set on the execution context, and falls back to the base class's
   * derivation only when none is set.
   */
  @Override
  protected String getServiceName(IInternalHttpServiceExecutionContext indicator)
  {
    String serviceName = indicator.getServiceName();
    if(serviceName == null)
      serviceName = super.getServiceName(indicator);
    return serviceName;
  }
}
