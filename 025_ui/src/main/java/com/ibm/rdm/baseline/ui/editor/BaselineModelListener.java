/*
 * Callback for being told a baseline changed; the baseline comes as an untyped Object.
 */
package com.ibm.rdm.baseline.ui.editor;

public interface BaselineModelListener {

	public void notifyBaselineChanged(Object baseline);
}
