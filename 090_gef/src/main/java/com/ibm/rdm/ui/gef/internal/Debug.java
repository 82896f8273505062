package com.ibm.rdm.ui.gef.internal;

import com.ibm.rdm.core.Tracing;

/**
 * Debugging constants for this plugin.
 */
public interface Debug {
	public final static String PLUGIN_ID = "com.ibm.rdm.ui.gef"; //$NON-NLS-1$
	public final static String BASE_PLUGIN_ID = "com.ibm.rdm.ui.gef.base"; //$NON-NLS-1$
	// plugin debug flags
	public final static boolean DEBUG = Tracing.getDebugBoolean(PLUGIN_ID + "/debug"); //$NON-NLS-1$
	// debug categories
	public final static boolean TRACE_DOCUMENTS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/documents"); //$NON-NLS-1$
	/**
	 * Trace options are looked up under the PLUGIN_ID prefix, not under BASE_PLUGIN_ID.
	 */
	public final static boolean TRACE_UICONTEXTS = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/uicontexts"); //$NON-NLS-1$

	// tracing messages
	public final static String MSG_DOCUMENT_CREATED = ">>> Document created: "; //$NON-NLS-1$
	public final static String MSG_DOCUMENT_DISPOSED = "<<< Document disposed: "; //$NON-NLS-1$
}
