/*
 * Empty abstract base for compact renderer factories; subclasses implement both interface methods.
 */
package com.ibm.rdm.fronting.server.compact.internal;

public abstract class CompactRendererFactory implements ICompactRendererFactory {

}
