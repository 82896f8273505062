/*
 * Server-side entry point that runs one test method named by class and method, and prints
 * messages.
 */
package com.ibm.team.repository.service.tests.remotetests;

import java.lang.reflect.InvocationTargetException;

public interface IRemoteTestService {
    public void run(String classname, String methodname) throws InvocationTargetException;
    
    public void printMessage(String message);
}
