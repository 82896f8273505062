/*
 * Defines the RDF vocabulary used to report migration progress: a fixed namespace with the prefix
 * mg, and one Jena Property for each counter, status or timing value. These cover phase, project
 * area, storage area, resource, dashboard and indexing figures, plus enter and exit times. There
 * is no instance state; everything is static. A single shared Jena model is built first by
 * initialiseModel, and every Property constant is then created from it while the class loads.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class MigrationProgress {
	
	public static final String PREFIX = "mg";
	/**
	 * Property URIs are this namespace plus the local name, so phaseTotal becomes the RRM base URL
	 * followed by migration/phaseTotal; the trailing slash keeps the local name apart from the
	 * path segment.
	 */
	public static final String NAMESPACE = XmlNamespaces.RRMBase.getURL() + "migration" + "/";//$NON-NLS-1$
	
	/**
	 * Must stay above the Property fields, because static initialisers run in textual order and
	 * each Property below calls createProperty on this model; moved further down it would still be
	 * null, and class loading would fail with an ExceptionInInitializerError.
	 */
	protected static Model m_model = initialiseModel();
	
	/**
	 * Jena properties compare equal by URI, so each constant matches any Property with the same
	 * namespace and local name, whichever model created it.
	 */
	public static final Property phaseCurrent = m_model.createProperty(NAMESPACE, "phaseCurrent"); //$NON-NLS-1$
	public static final Property phaseCompleted = m_model.createProperty(NAMESPACE, "phaseCompleted"); //$NON-NLS-1$
	public static final Property phaseTotal = m_model.createProperty(NAMESPACE, "phaseTotal"); //$NON-NLS-1$
	public static final Property projectAreaCurrent = m_model.createProperty(NAMESPACE, "projectAreaCurrent"); //$NON-NLS-1$
	public static final Property projectAreaCompleted = m_model.createProperty(NAMESPACE, "projectAreaCompleted"); //$NON-NLS-1$
	public static final Property projectAreaTotal = m_model.createProperty(NAMESPACE, "projectAreaTotal"); //$NON-NLS-1$
	public static final Property storageAreaCurrent = m_model.createProperty(NAMESPACE, "storageAreaCurrent"); //$NON-NLS-1$
	public static final Property storageAreaCompleted = m_model.createProperty(NAMESPACE, "storageAreaCompleted"); //$NON-NLS-1$
	public static final Property storageAreaTotal = m_model.createProperty(NAMESPACE, "storageAreaTotal"); //$NON-NLS-1$
	public static final Property resourcesCompleted = m_model.createProperty(NAMESPACE, "resourcesCompleted"); //$NON-NLS-1$
	public static final Property resourcesCreated = m_model.createProperty(NAMESPACE, "resourcesCreated"); //$NON-NLS-1$
	public static final Property resourcesDeleted = m_model.createProperty(NAMESPACE, "resourcesDeleted"); //$NON-NLS-1$
	public static final Property resourcesInError = m_model.createProperty(NAMESPACE, "resourcesInError"); //$NON-NLS-1$
	public static final Property resourcesTotal = m_model.createProperty(NAMESPACE, "resourcesTotal"); //$NON-NLS-1$
	public static final Property resourcesUpdated = m_model.createProperty(NAMESPACE, "resourcesUpdated"); //$NON-NLS-1$
	public static final Property resourcesMoved = m_model.createProperty(NAMESPACE, "resourcesMoved"); //$NON-NLS-1$
	public static final Property dashboardStatus = m_model.createProperty(NAMESPACE, "dashboardStatus"); //$NON-NLS-1$
	public static final Property dashboardTotal = m_model.createProperty(NAMESPACE, "dashboardTotal"); //$NON-NLS-1$
	public static final Property dashboardCompleted = m_model.createProperty(NAMESPACE, "dashboardCompleted"); //$NON-NLS-1$
	public static final Property dashboardErrors = m_model.createProperty(NAMESPACE, "dashboardErrors"); //$NON-NLS-1$
	public static final Property dashboardDuration = m_model.createProperty(NAMESPACE, "dashboardDuration"); //$NON-NLS-1$
	public static final Property indexingQueryDuration = m_model.createProperty(NAMESPACE, "indexingQueryDuration"); //$NON-NLS-1$
	public static final Property indexingQueryEstimate = m_model.createProperty(NAMESPACE, "indexingQueryEstimate"); //$NON-NLS-1$
	public static final Property indexingSearchDuration = m_model.createProperty(NAMESPACE, "indexingSearchDuration"); //$NON-NLS-1$
	public static final Property indexingSearchEstimate = m_model.createProperty(NAMESPACE, "indexingSearchEstimate"); //$NON-NLS-1$
	public static final Property enterTime = m_model.createProperty(NAMESPACE, "enterTime"); //$NON-NLS-1$
	public static final Property exitTime = m_model.createProperty(NAMESPACE, "exitTime"); //$NON-NLS-1$


	/**
	 * Initialises a model for the Resource Migration Progress vocabulary.
	 * 
	 */
	public static Model initialiseModel() {
		// Each call builds a fresh, empty in-memory model; the static field keeps the one made
		// during class loading, so later calls return separate models that share nothing with it.
		Model model = ModelFactory.createDefaultModel();
		// Registers mg as the prefix for NAMESPACE so that serialised output can shorten the URIs,
		// for example to mg:phaseCurrent.
		PrefixMapping migrationMapping = model.setNsPrefix(PREFIX, NAMESPACE);
		model.setNsPrefixes(migrationMapping);
		return model;
	}

}
