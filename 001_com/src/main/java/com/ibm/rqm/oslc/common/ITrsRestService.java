package com.ibm.rqm.oslc.common;

import com.ibm.team.repository.service.IJazzRestResource;

/**
 * 
 * Base interface for the TRS related REST services
 * 
 */

public interface ITrsRestService extends IJazzRestResource {
}
