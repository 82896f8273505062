/*
 * Defines a service type that adds no members, so all its behavior comes from ServiceBase.
 */
package com.ibm.rdm.fronting.server.services;

public class ProjectDownloadService extends ServiceBase {

}
