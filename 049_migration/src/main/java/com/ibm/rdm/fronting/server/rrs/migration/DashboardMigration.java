/*
 * Defines the Jena properties for dashboards that fail migration and their error messages, in a
 * "dashboard-migration/" namespace under the RRM base URL, on a model that carries the "dashboard"
 * prefix.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class DashboardMigration {
	
    public static final String PREFIX = "dashboard"; //$NON-NLS-1$
    public static final String NAMESPACE = XmlNamespaces.RRMBase.getURL() + PREFIX + "-migration/"; //$NON-NLS-1$	    
	
	/**
	 * Static fields initialise in textual order, so NAMESPACE must come before this line and this
	 * model before the properties below; moving it after them would leave it null when they are
	 * created.
	 */
	protected static Model m_model = initialiseModel();
	
    public static Model initialiseModel() {
        Model model = ModelFactory.createDefaultModel();
        PrefixMapping migrationMapping = model.setNsPrefix(PREFIX, NAMESPACE);
        model.setNsPrefixes(migrationMapping);
        return model;
    }
    
    public static final Property errorMessage = m_model.createProperty(NAMESPACE, "errorMessage"); //$NON-NLS-1$
    public static final Property failedDashboard = m_model.createProperty(NAMESPACE, "failedDashboard"); //$NON-NLS-1$
}
