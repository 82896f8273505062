/*
 * Project abstraction whose only contract is reaching its owning repository.
 */
package com.ibm.rdm.repository.client;

public interface IProject {
	IRepository getRepositoryBase();
}
