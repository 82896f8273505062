/*
 * Stand-in for the file-system client library's IShareable: a file or folder in a sandbox (copy file area) that
 * can be shared with the repository.
 */
package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IPath;

public interface IShareable {

	/** The location of the file or folder on disk. */
	IPath getFullPath();
}
