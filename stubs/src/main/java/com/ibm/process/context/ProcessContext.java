/*
 * Stand-in for the process advisor's plain process context (com.ibm.process.context, a host plug-in that
 * is not on Maven Central): a context named by the text the advisor looks guidance up with.
 */
package com.ibm.process.context;

public class ProcessContext implements IProcessContext {

	private final String name;

	public ProcessContext(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
