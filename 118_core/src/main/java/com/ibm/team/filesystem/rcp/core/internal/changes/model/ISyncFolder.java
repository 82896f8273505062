/*
 * Base for folder nodes, providing only a path string.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

public interface ISyncFolder {
	public String getPath();
}
