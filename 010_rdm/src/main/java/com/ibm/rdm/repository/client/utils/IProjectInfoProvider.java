/*
 * Gives callers one Project through getProject for project-dependent work.
 */
package com.ibm.rdm.repository.client.utils;

import com.ibm.rdm.client.api.Project;

public interface IProjectInfoProvider {
	public Project getProject();
}
