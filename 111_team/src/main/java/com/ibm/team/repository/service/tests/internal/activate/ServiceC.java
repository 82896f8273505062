/*
 * Provides the IServiceC marker service without adding behaviour of its own.
 */
package com.ibm.team.repository.service.tests.internal.activate;

import com.ibm.team.repository.service.AbstractService;

public class ServiceC extends AbstractService implements IServiceC{

   
}
