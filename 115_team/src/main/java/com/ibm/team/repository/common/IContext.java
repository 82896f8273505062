package com.ibm.team.repository.common;

/**
 * The context ids that are not the id of a project area or team area: items in the
 * <code>PUBLIC</code> context are readable by everyone, and read access to items in the
 * <code>APPLICATION_MANAGED</code> context is decided by the owning application.
 */
public interface IContext {

    /**
     * Both ids are parsed from fixed strings, so they are the same on every run.
     */
    UUID PUBLIC = UUID.valueOf("_PUBLIC_CONTEXT_0000000"); //$NON-NLS-1$

    UUID APPLICATION_MANAGED = UUID.valueOf("_APPMANAGED_CONTEXT_000"); //$NON-NLS-1$
}
