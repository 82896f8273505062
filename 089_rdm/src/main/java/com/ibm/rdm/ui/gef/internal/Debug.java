/*
 * Holds the plugin ID and tracing switches read when the interface is initialized. Each trace flag
 * is on only when the general debug flag is also on, and two prefixes are provided for document
 * created and disposed messages.
 */
package com.ibm.rdm.ui.gef.internal;

import com.ibm.rdm.core.Tracing;

public interface Debug {
    public static final String PLUGIN_ID = "com.ibm.rdm.ui.gef"; //$NON-NLS-1$

    public static final boolean DEBUG = Tracing.getDebugBoolean(PLUGIN_ID + "/debug"); //$NON-NLS-1$

    public static final boolean TRACE_DOCUMENTS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/documents"); //$NON-NLS-1$

    public static final boolean TRACE_UICONTEXTS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/uicontexts"); //$NON-NLS-1$

    public static final String MSG_DOCUMENT_CREATED = ">>> Document created: "; //$NON-NLS-1$

    public static final String MSG_DOCUMENT_DISPOSED = "<<< Document disposed: "; //$NON-NLS-1$
}
