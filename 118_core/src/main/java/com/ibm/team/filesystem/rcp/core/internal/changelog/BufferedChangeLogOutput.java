/*
 * Collects change log lines in memory. Each line gets two spaces per indent level and ends with
 * the platform line separator.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

public class BufferedChangeLogOutput implements IChangeLogOutput {

	int indent = 0;
	StringBuffer buf = new StringBuffer();
	
	private static final String NL = System.getProperty("line.separator"); //$NON-NLS-1$

	public BufferedChangeLogOutput() {
	}
	
	@Override
	public void setIndent(int count) {
		indent = count;
	}

	@Override
	public void writeLine(String line) {
		for (int i = 0; i < indent; i++)
			buf.append("  "); //$NON-NLS-1$
		// The indent applies to the next line only, e.g. setIndent(2) followed by two writes
		// indents the first line by four spaces and the second not at all.
		indent = 0;
		buf.append(line);
		buf.append(NL);
	}
	
	public String getOutput() {
		return buf.toString();
	}

}
