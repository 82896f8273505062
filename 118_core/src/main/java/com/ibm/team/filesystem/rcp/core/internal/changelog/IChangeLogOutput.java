/*
 * Sink for change log text: set an indent level, then write a line.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

public interface IChangeLogOutput {
	public void setIndent(int ct);
	public void writeLine(String s);
}
