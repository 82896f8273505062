/*
 * Writes change log lines to a PrintStream, indenting two spaces per level. writeLine applies the
 * indent once and resets it to zero, while writeLn keeps it for later lines.
 */
package com.ibm.team.filesystem.rcp.core.internal.changelog;

import java.io.PrintStream;

public class ChangeLogStreamOutput implements IChangeLogOutput {

	final PrintStream out;
	int indent = 0;

	public ChangeLogStreamOutput(PrintStream out) {
		this.out = out;
	}

	@Override
	public void setIndent(int ct) {
		this.indent = ct;
	}

	@Override
	public void writeLine(String s) {
		for (int i = 0; i < indent; i++)
			out.print("  "); //$NON-NLS-1$
		indent = 0;
		out.print(s);
		out.println();
	}

	public void writeLn(String s) {
		for (int i = 0; i < indent; i++)
			out.print("  "); //$NON-NLS-1$
		out.print(s);
		out.println();
	}
}
