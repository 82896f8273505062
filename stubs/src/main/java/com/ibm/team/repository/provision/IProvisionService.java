/*
 * Stand-in for com.ibm.team.repository.provision.IProvisionService of the team server platform,
 * which can't be had: the OSGi service the platform registers once it has provisioned the
 * application's bundles. The repository's service registry waits for it (it is only handed over,
 * no member of it is called).
 */
package com.ibm.team.repository.provision;

public interface IProvisionService {
}
