/*
 * Callback that ProjectControl calls each time a project gets selected.
 */
package com.ibm.rdm.ui.repository;

public interface ProjectControlListener {
	public void projectChanged(ProjectControlEvent mcEvent);
}
