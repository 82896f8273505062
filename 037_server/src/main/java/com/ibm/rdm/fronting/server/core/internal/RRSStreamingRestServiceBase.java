package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.core.servlet.IStreamingRestService;

/** 
 * RRSRestServiceBase variant for services that implement IStreamingRestService.
 * 
 * Implementer of actual service should extend one of the classes extending this
 * class.
 */ 
public abstract class RRSStreamingRestServiceBase 
extends RRSRestServiceBase 
implements IStreamingRestService {
}
