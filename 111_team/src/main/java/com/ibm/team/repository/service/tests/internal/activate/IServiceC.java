package com.ibm.team.repository.service.tests.internal.activate;

/**
 * Pure marker interface
 */
public interface IServiceC {

}
