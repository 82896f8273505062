/*
 * Stand-in for the process advisor's context type (com.ibm.process.context, a host plug-in that is not
 * on Maven Central): a process context is what the advisor looks guidance up for.
 */
package com.ibm.process.context;

public interface IProcessContext {
}
