/*
 * Holds the keys of the option map used by project creation and the localized display names of the
 * three templates. It also maps each display name to a template folder URI inside the UI plug-in's
 * bundle.
 */
package com.ibm.rdm.ui.projects;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.osgi.framework.Bundle;

public class ProjectCreationConstants {
	public static final String PROJECT_REPO = "project.repository"; //$NON-NLS-1$
	public static final String PROJECT_NAME = "project.name"; //$NON-NLS-1$
	public static final String PROJECT_DESCRIPTION = "project.description"; //$NON-NLS-1$
	public static final String PROJECT_TEMPLATE = "project.template"; //$NON-NLS-1$
	public static final String PROJECT_TEMPLATE_CD_CLASSICS = RDMUIMessages.ProjectCreationConstants_classics_cd;
	/**
	 * Made of the starter label followed by its description in parentheses, and this whole string
	 * is the map key for the project-starter folder.
	 */
	public static final String PROJECT_TEMPLATE_PROJECT_STARTER = RDMUIMessages.ProjectCreationConstants_starter +
			" (" +
			RDMUIMessages.ProjectCreationConstants_starter_description + ")";
	public static final String PROJECT_TEMPLATE_BASE = RDMUIMessages.ProjectCreationConstants_base;
	
	/**
	 * Keys are the localized display strings, so two templates with identical names would share
	 * one entry and the later put would win.
	 */
	public final static Map<String, URI> TEMPLATE_LOCATION_MAP;
	static {
		// Filled once, when the class is first loaded, from entries of the running plug-in's
		// bundle.
		TEMPLATE_LOCATION_MAP = new HashMap<String, URI>();
		Bundle bundle = RDMUIPlugin.getDefault().getBundle();
		TEMPLATE_LOCATION_MAP.put(PROJECT_TEMPLATE_BASE, URI.createURI(bundle.getEntry("templates/base").toExternalForm())); //$NON-NLS-1$
		TEMPLATE_LOCATION_MAP.put(PROJECT_TEMPLATE_CD_CLASSICS, URI.createURI(bundle.getEntry("templates/cdclassics").toExternalForm())); //$NON-NLS-1$
		TEMPLATE_LOCATION_MAP.put(PROJECT_TEMPLATE_PROJECT_STARTER, URI.createURI(bundle.getEntry("templates/project-starter").toExternalForm())); //$NON-NLS-1$		
	}
}
