package com.ibm.rdm.core.dependency;

import com.ibm.rdm.core.Tracing;

/**
 * A collection of tracing constants used to control debugging of the dependency service.  Each
 * entry has a corresponding option for turning tracing for that particular aspect on and off
 * in the options file
 */
public interface Debug {
    
    /**
     * Master switch; the other flags and scoped values below are only enabled when this is true.
     */
    public boolean DEBUG = Tracing.getDebugBoolean("com.ibm.rdm.core.dependency/debug"); //$NON-NLS-1$
    
    /**
     * Scoped by DEBUG with a default of 0, so the startup perf target only applies while
     * debugging.
     */
    public int PERF_STARTUP_TARGET = Tracing.getDebugScopedInteger(
            "com.ibm.rdm.core.dependency/perf/startup", DEBUG, 0); //$NON-NLS-1$
    
    public int PERF_INDEX_TARGET = Tracing.getDebugScopedInteger(
            "com.ibm.rdm.core.dependency/perf/indexFile", DEBUG, 0); //$NON-NLS-1$
    
    public String MESSAGE_RECORD_CREATE = "Dependency Service: Creating Record for:"; //$NON-NLS-1$
    
    public String MESSAGE_RECORD_DELETE = "Dependency Service: Deleting empty record:"; //$NON-NLS-1$
    
    public String MESSAGE_PERF_STARTUP = "Dependency Service"; //$NON-NLS-1$
    
    public String MESSAGE_PERF_INDEX = "Indexing File"; //$NON-NLS-1$
    
    /**
     * The && short-circuits, so this option is never read unless DEBUG is on.
     */
    public boolean TRACE_CHANGES = DEBUG && Tracing.getDebugBoolean("com.ibm.rdm.core.dependency/trace/resourceChanges"); //$NON-NLS-1$
    
    public boolean TRACE_RECORDS = DEBUG && Tracing.getDebugBoolean("com.ibm.rdm.core.dependency/trace/recordUpdates"); //$NON-NLS-1$
    
}
